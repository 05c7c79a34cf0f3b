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
 * The FontsPanel.
 *
 * Controls the settings/Fonts panel of the Settings Gateway.
 * Each setting is a leaf under its group; selecting it shows its description and its selector.
 */
public class FontsPanel extends PrefsTreePanel implements TreeSelectionListener {

	private static final long serialVersionUID=1L;
	/** group, setting, purpose, property */
	private static final String[][] SETTINGS = {
		{ "Patient List", "Main Font", "The font of the entries of the patient list.", "PatientTree.font" },
		{ "Patient List", "Title Font", "The font of the titles of the patient list.", "PatientTreeTitle.font" },
		{ "Patient Registration", "Main Font", "The font of the fields of the patient registration form.", "PatRegForm.font" },
		{ "Patient Registration", "Title Font", "The font of the titles of the patient registration form.", "PatRegFormTitle.font" },
		{ "Image", "Annotation Font", "The font of the annotations on the image display window.", "TV.annotationFont" }
	};
	private JTree tree;
	private DefaultMutableTreeNode top;

	public FontsPanel(){
		super();
		top = new DefaultMutableTreeNode("Fonts");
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
		case 0: return new PatientListFont(size).settingsSelectorPane();
		case 1: return new PatientListTitleFont(size).settingsSelectorPane();
		case 2: return new PatRegNormFont(size).settingsSelectorPane();
		case 3: return new PatRegTitleFont(size).settingsSelectorPane();
		case 4: return new TVAnnotationFontSelector(size).settingsSelectorPane();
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
							"Fonts - " + SETTINGS[i][0] + " - " + SETTINGS[i][1],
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
