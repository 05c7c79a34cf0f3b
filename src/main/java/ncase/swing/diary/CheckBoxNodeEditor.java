package ncase.swing.diary;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

import ncase.tree.CheckBoxNode;
import ncase.tree.CheckBoxNodeRenderer;

/**  This is a JTree cell editor that provides a JCheckBox as a
*   leaf node in the tree structure.<br>
***/

public class CheckBoxNodeEditor extends AbstractCellEditor implements TreeCellEditor {

  /**
  * The renderer for the cells.
  **/
  CheckBoxNodeRenderer renderer = new CheckBoxNodeRenderer();

  /**
  * The tree control, used to check if this editor can be applied.
  **/
  private JTree tree;

  /**
  * The listener to handle the checkbox's action events.
  **/
  private ActionListener al;

  /**
  * This constructor sets the tree control and the listener for this editor.
  **/
  public CheckBoxNodeEditor( JTree tree, ActionListener l ) {
    // isCellEditable uses this tree, not the one passed to later calls, to find the clicked path.
    this.tree = tree;
    this.al = l;
  }

  /**
  * Get the component for editing the data.
  **/
  public Component getTreeCellEditorComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row ) {

    // get the default renderer component
    Component editor = renderer.getTreeCellRendererComponent( tree, value, true, expanded, leaf, row, true );

    // add the ActionListener so the checkbox can actually be used
    // but only needs to be added once
    ActionListener editorListener = new ActionListener() {
      public void actionPerformed( ActionEvent evt ) {
        // The constructor's listener hears the click only after editing stops. A null listener
        // makes the first click throw.
        if ( stopCellEditing() ) {
          // collect the changed value
          fireEditingStopped();
          // spawn an event to notify that it changed
          // this is so the user can program behaviour for when a checkbox changes
          al.actionPerformed( evt );
        }
      }
    };

    // Only a checkbox gets the listener, and only when it has no action listeners at all, so any
    // listener already on it blocks this one. A new listener object is still built on every call.
    if ( editor instanceof JCheckBox ) {
      ActionListener[] editorListeners = ((JCheckBox) editor).getActionListeners();
      if ( editorListeners == null || editorListeners.length == 0 ) {
        ((JCheckBox) editor).addActionListener( editorListener );
      }
    }

    return editor;
  }

  /**
  * This method is used to retrieve that data that was changed by the checkbox.
  **/
  public Object getCellEditorValue() {
    // The value is rebuilt from the renderer's leaf checkbox, so it carries that checkbox's
    // current text and selection rather than the node's earlier object.
    JCheckBox checkbox = renderer.getLeafRenderer();
    return new CheckBoxNode( checkbox.getText(), checkbox.isSelected() );
  }

  /**
  * Only a mouse event on a leaf node holding a CheckBoxNode starts editing.<br>
  **/
  public boolean isCellEditable( EventObject event ) {
    boolean editable = false;

    // Keyboard and programmatic edit requests are never editable. Only a click on a leaf whose
    // user object is a CheckBoxNode is.
    if ( event instanceof MouseEvent ) {

      MouseEvent mouseEvent = (MouseEvent) event;
      // This is null when the click falls outside every row, which leaves editable false.
      TreePath path = tree.getPathForLocation( mouseEvent.getX(), mouseEvent.getY() );

      // get the selected tree item
      if ( path != null ) {
        Object item = path.getLastPathComponent();

        // only selected a node if a tree leaf node
        if ( item != null && item instanceof DefaultMutableTreeNode ) {

          DefaultMutableTreeNode node = (DefaultMutableTreeNode) item;
          Object obj = node.getUserObject();
          editable = ( node.isLeaf() && obj instanceof CheckBoxNode );
        }
      }
    }
    return editable;
  }

}

/* end of class CheckBoxNodeEditor */
