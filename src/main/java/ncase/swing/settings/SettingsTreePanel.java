package ncase.swing.settings;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

/**
 * A settings panel of the Settings Gateway (Fonts, Colors, Dicom) given as a table: each setting
 * is a leaf under its group; selecting it shows its description and its selector.
 */
public abstract class SettingsTreePanel extends PrefsTreePanel implements TreeSelectionListener {

	private static final long serialVersionUID=1L;
	/** group, setting, purpose, property */
	private final String[][] settings;
	private final String title;
	private JTree tree;
	private DefaultMutableTreeNode top;

	protected SettingsTreePanel(String title, String[][] table){
		super();
		this.title = title;
		settings = table;
		top = new DefaultMutableTreeNode(title);
		tree = new JTree(top);
		tree.addTreeSelectionListener(this);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		addTree(tree);

		DefaultMutableTreeNode category = null;
		for (int i = 0; i < settings.length; i++) {
			// A new group node starts whenever the group column changes, so rows of one group must
			// be adjacent. A group that repeats after another group gets a second node.
			if (category == null || !category.toString().equals(settings[i][0])) {
				category = new DefaultMutableTreeNode(settings[i][0]);
				top.add(category);
			}
			category.add(new DefaultMutableTreeNode(settings[i][1]));
		}
	}

	/**
	 * The selector of a setting, by its index in settings.
	 */
	protected abstract JPanel createSelector(int setting, Dimension size);

	/*
	 * Required by TreeSelectionListener interface.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

		if(node == null) return;

		TreeNode[] path = node.getPath();
		// Only a path of three nodes (root, group, setting) is a setting. Clicks on the root or a
		// group fall through to the empty pane below.
		if (path.length == 3) {
			for (int i = 0; i < settings.length; i++) {
				// Matched on group and setting together, since setting names such as "Main Font"
				// repeat across groups.
				if (path[1].toString().equals(settings[i][0]) && path[2].toString().equals(settings[i][1])) {
					displayAbstractDoc(new String[] {
							title + " - " + settings[i][0] + " - " + settings[i][1],
							settings[i][2],
							"",
							"The option sets the " + settings[i][3] + " property."
					});
					// The selector is built afresh on each selection, sized to the options pane,
					// and the divider stays where it is.
					super.setOptionsPane(createSelector(i, super.getOptionsPane().getSize()),
							super.getTreeSplitPane().getDividerLocation());
					return;
				}
			}
		}

		//CATCH NODE CLICKED
		displayAbstractDoc(new String[]{});
		super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());

		if(getDebugStatus())System.out.println(node.getUserObject().toString());
	}
}
