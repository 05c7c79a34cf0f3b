package ncase.tree;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws leaves that hold a CheckBoxNode as a check box, and every other node as usual. The one
 * leaf check box is shared, so CheckBoxNodeEditor edits with it; it carries the client property
 * "cb" = "treeNode" by which DiaryRoomSelector tells its events apart.
 */
public class CheckBoxNodeRenderer implements TreeCellRenderer {

	/**
	 * One check box serves every leaf and is reset on each call, so a component handed out here is
	 * only valid until the next paint.
	 */
	private JCheckBox leafRenderer = new JCheckBox();
	private DefaultTreeCellRenderer nonLeafRenderer = new DefaultTreeCellRenderer();

	public CheckBoxNodeRenderer() {
		leafRenderer.putClientProperty("cb", "treeNode");
		leafRenderer.setFont(UIManager.getFont("Tree.font"));
		leafRenderer.setFocusPainted(false);
	}

	public JCheckBox getLeafRenderer() {
		return leafRenderer;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Only a DefaultMutableTreeNode can carry a CheckBoxNode; any other node goes to the plain
		// renderer.
		Object userObject = (value instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode) value).getUserObject() : null;
		if (leaf && userObject instanceof CheckBoxNode) {
			CheckBoxNode node = (CheckBoxNode) userObject;
			leafRenderer.setText(node.getText());
			leafRenderer.setSelected(node.isSelected());
			// A disabled tree greys its check boxes too.
			leafRenderer.setEnabled(tree.isEnabled());
			// Colours are read from the look and feel on every call, so a changed theme shows at
			// the next paint.
			if (selected) {
				leafRenderer.setForeground(UIManager.getColor("Tree.selectionForeground"));
				leafRenderer.setBackground(UIManager.getColor("Tree.selectionBackground"));
			}
			else {
				leafRenderer.setForeground(UIManager.getColor("Tree.textForeground"));
				leafRenderer.setBackground(UIManager.getColor("Tree.textBackground"));
			}
			return leafRenderer;
		}
		return nonLeafRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	}
}
