package ncase.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Implemented by objects that can expand a DefaultMutableTreeNode.
 */
public interface Expandable {
  
  /**
   * Do the expand processing for a node.
   * @param node An expandable node.
   * @param indexOffset The index of the first child to be inserted
   * when expanding this node.
   */
  public void expand(DefaultMutableTreeNode node, int indexOffset);
  
  /**
   * Allow the expander to do processing immediately after a node has been
   * created, typically to initialize the new node.
   * @param node The newly created node. Need not be expandable.
   */
  public void nodeCreated(DefaultMutableTreeNode node);
}
