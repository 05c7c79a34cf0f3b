package ncase.tree;

/**
 * A root node in a <CODE>PatientTree</CODE>.
 *
 * <P>A root node has no list model of its own; the model it was created
 * with is returned as the model of its children.
 */
public class PatientRootNode extends PatientTreeNode {

  /**
   * Constructor
   * @param name The display name.
   * @param forList The query list model.
   * @param level The level of this node.
   */
  public PatientRootNode(String name, QueryListModel forList, int level) {
    super(name, forList, level);
  }
  
  /**
   * Constructor
   * @param name The display name.
   * @param forList The query list model.
   */
  public PatientRootNode(String name, QueryListModel forList) {
    super(name, forList);
  }
    
  /**
   * @return true
   */
  public boolean isRootNode() {
    return true;
  }
    
  public QueryListModel getListModel() {
        // A root node reports no list model of its own, so code asking a node for its model gets
        // null here.
        return null;
  }
    
  public QueryListModel getChildModel() {
    // Children use the model this root was created with, held in the inherited field.
    return fromList;
  }
    
  
}
