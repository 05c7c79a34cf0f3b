package ncase.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A leaf node holding the title of a list.
 */
public class PatientListTitleNode extends DefaultMutableTreeNode {
  
  private QueryListModel forList = null; 
  
  /**
   * Constructor
   * @param forList The query list model this title belongs to.
   */
  public PatientListTitleNode(QueryListModel forList) {
    // Empty user object; the title comes from the list model.
    super("");
    this.forList = forList;
    setAllowsChildren(false);
  }

  /**
   * Constructor without a list model.
   * @param dummy Not used.
   */
  public PatientListTitleNode(String dummy) {
    // This node has no list model, so getListModel returns null.
    setAllowsChildren(false);
  }

  /**
   * Accessor
   * @return The query list model
   */
  public QueryListModel getListModel() {
    return forList;
  }

}
