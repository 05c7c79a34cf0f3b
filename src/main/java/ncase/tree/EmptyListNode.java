package ncase.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A leaf node standing for a list that returned no results.
 */
public class EmptyListNode extends DefaultMutableTreeNode {
  
  private QueryListModel forList; 
  
  /**
   * Constructor
   * @param forList The query list model that returned no results.
   */
  public EmptyListNode(QueryListModel forList) {
    // The empty user object keeps this node from showing text of its own.
    super("");
    this.forList = forList;
    // Marked as a leaf so no children can be added below it.
    setAllowsChildren(false);
  }

  /**
   * Accessor
   * @return The query list model that returned no results.
   */
  public QueryListModel getListModel() {
    return forList;
  }

}
