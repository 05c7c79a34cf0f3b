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
 * The DicomPanel.
 *
 * Controls the settings/Dicom panel of the Settings Gateway.
 * Each setting is a leaf under its group; selecting it shows its description and its selector.
 */
public class DicomPanel extends PrefsTreePanel implements TreeSelectionListener {

	private static final long serialVersionUID=1L;
	/** group, setting, purpose, property */
	private static final String[][] SETTINGS = {
		{ "Encoding", "YBR Encoding", "The YBR photometric interpretation written for colour images: YBR_FULL_422 or YBR_PARTIAL_422.", "YBREncoding.Full422.enabled" }
	};
	private JTree tree;
	private DefaultMutableTreeNode top;

	public DicomPanel(){
		super();
		top = new DefaultMutableTreeNode("Dicom");
		tree = new JTree(top);
		tree.addTreeSelectionListener(this);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		addTree(tree);

		DefaultMutableTreeNode category = null;
		for (int i = 0; i < SETTINGS.length; i++) {
			if (category == null || !category.toString().equals(SETTINGS[i][0])) {
				category = new DefaultMutableTreeNode(SETTINGS[i][0]);
				top.add(category);
			}
			category.add(new DefaultMutableTreeNode(SETTINGS[i][1]));
		}
	}

	/**
	 * The selector of a setting, by its index in SETTINGS.
	 */
	private JPanel createSelector(int setting, Dimension size) {
		switch (setting) {
		case 0: return new YBRSelector(size).settingsSelectorPane();
		}
		return new JPanel();
	}

	/*
	 * Required by TreeSelectionListener interface.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

		if(node == null) return;

		TreeNode[] path = node.getPath();
		if (path.length == 3) {
			for (int i = 0; i < SETTINGS.length; i++) {
				if (path[1].toString().equals(SETTINGS[i][0]) && path[2].toString().equals(SETTINGS[i][1])) {
					displayAbstractDoc(new String[] {
							"Dicom - " + SETTINGS[i][0] + " - " + SETTINGS[i][1],
							SETTINGS[i][2],
							"",
							"The option sets the " + SETTINGS[i][3] + " property."
					});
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
