package ncase.swing.settings;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

/**
* The ImagePanel.
*
* Controls functionality associated with the settings/Image panel on the Settings Gateway.
* Deifnes the contents of the settings tree and matches these definitions to actions carried out by the software.
*
*/


public class ImagePanel extends PrefsTreePanel implements TreeSelectionListener {

	private static final long serialVersionUID=1L;
	private JTree tree;
	private DefaultMutableTreeNode top;

	/**
	 * Constructor
	 */
	public ImagePanel(){	
		super();

		// Order matters: the tree and root must exist before the listener is attached, the tree is
		// added and the nodes are filled in.
		initialisePanel();
		setFurniture();
		addFurniture();
		createNodes(top);
	}

	/**
	 * initalise the splitPane and JTree
	 */
	private void initialisePanel(){

		top =new DefaultMutableTreeNode("Image");

		tree = new JTree(top);
	}


	/**
	 * Set the furniture
	 */
	private void setFurniture(){

		//Listen for when the selection changes
		tree.addTreeSelectionListener(this);
		//set single selection mode	
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

	}

	/**
	 * add the furniture
	 */
	private void addFurniture(){

		//set the JTree of the treePanel
		addTree(tree);
	}

	/**
	 * create the nodes
	 * 
	 * @param top (DefaultMutableTreeNode)
	 * the root node
	 */
	private void createNodes(DefaultMutableTreeNode top) {

		DefaultMutableTreeNode category = null;
		DefaultMutableTreeNode book = null;
		DefaultMutableTreeNode shelf = null;

		// The labels here must match the strings tested in valueChanged exactly; renaming a node
		// here without changing it there stops its options pane from appearing.
		category = new DefaultMutableTreeNode("Tools");
		top.add(category);

		//original Tree Item
		book = new DefaultMutableTreeNode("Measurements");
		category.add(book);
		shelf = new DefaultMutableTreeNode("Multi Option");
		book.add(shelf);

		//original Tree Item
		book = new DefaultMutableTreeNode("Cine");
		category.add(book);
		shelf = new DefaultMutableTreeNode("Master Clock");
		book.add(shelf);
		shelf = new DefaultMutableTreeNode("Default Frame Rate");
		book.add(shelf);

		//original Tree Item
		book = new DefaultMutableTreeNode("Fusion");
		category.add(book);
		shelf = new DefaultMutableTreeNode("Autorun");
		book.add(shelf);
		shelf = new DefaultMutableTreeNode("SPECT Autorun");
		book.add(shelf);

	}

	/*
	 * Required by TreeSelectionListener interface.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		// With single selection mode, the last selected path component is the only selected node.
		// It is null when the selection is cleared, so that case is ignored.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

		if(node == null) return;

		Object nodeInfo = node.getUserObject();

		/*
		 * Associates options actions with components.
		 * Set abstract using String list
		 *  [0]: Title
		 *  [1]: Purpose
		 *  [2]: Options
		 *  [3]: Consequences (and or associated preferences option(s)) 
		 */
		TreeNode[] path = node.getPath();

		// Depth 0 is the root "Image" node, 1 is a category, 2 is a tool and 3 is a setting. The
		// path array holds depth + 1 entries, so each path[n] is read only after checking depth >
		// n - 1.
		int depth =  node.getLevel();


		//=== take action ===

		if(depth > 0){

			//TOOLS
			if(path[1].toString().equals("Tools")){
				if(depth > 1){

					//MEASUREMENTS
					if(path[2].toString().equals("Measurements")){
						if(depth > 2){
							
							if(path[3].toString().equals("Multi Option")){

								// displayAbstractDoc takes title, purpose, options and
								// consequences in that order; the options slot is left empty
								// because the options pane below supplies it.
								displayAbstractDoc( new String[]{

										"Image - Tools - Measurements - Multi Option",
										"This options setting relates to the  measurement tool on the image display window.  " +
										"This option allows the user to define whether the measurement tool allows multiple " +
										"measurements on screen.",
										"",
										"The option sets the TV.OneShotMeasurements property to be either true or false.  " +
										"Selecting \"Single\" sets the property to true and limits the number of screen measurements to one, " +
										"whereas selecting \"Multi\" sets the property to false and allows multiple measurements."
								});
								//set the option menu for Multi Option
								super.setOptionsPane(
										new MultiMeasurementSelector( super.getOptionsPane().getSize() ).settingsSelectorPane(),
										super.getTreeSplitPane().getDividerLocation());
							}

							else if(path[3].toString().equals("")){

							}
						}

						//CATCH NODE CLICKED
						else{

							// Clicking a tool node with no setting selected clears the description
							// and shows an empty options pane.
							displayAbstractDoc(new String[]{});

							//set catch node specific option menu
							super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());

						}
					}

					else if(path[2].toString().equals("Cine")){
						// Unlike Measurements, clicking the Cine node itself has no else branch,
						// so the previous description and options pane stay on screen.
						if(depth > 2){

							if(path[3].toString().equals("Master Clock")){

								displayAbstractDoc( new String[]{

										"Image - Tools - Cine - Master Clock",									
										"This options setting relates to the cine tool on the image display window.  " +
										"This option allows the user to define how often the software master clock ticks in milliseconds.",									
										"",
										"The accuracy of the cine rate depends upon the timer resolution of the OS upon which the software is running.  " +
										"It is recomended that the master clock is not set to tick below every 10ms unless the computer upon which " +
										"the software is being used a high spec machine.  In order to get accurate timing, set the master clock speed " +
										"at half the cine speed (1000/frame rate).  Setting the master clock speed to 1ms will give accurate timing for " +
										"all cine speeds but puts a heavy load on the processor.\n",									
										"The option sets the TV.MasterClockSpeed property to be an integer."
								});

								//set the option menu for Master Clock
								super.setOptionsPane(new MasterClockSelector(super.getOptionsPane().getSize()).settingsSelectorPane(),
										super.getTreeSplitPane().getDividerLocation());
							}

							else if(path[3].toString().equals("Default Frame Rate")){

								displayAbstractDoc( new String[]{

										"Image - Tools - Cine - Default Frame Rate",									
										"This options setting relates to the cine tool on the image display window.  " +
										"This option allows the user to define the default framerate for the case where it is " +
										"not specified in the Dicom Header.",									
										"",
										"The accuracy of the cine rate depends upon the timer resolution of the OS upon which the software is running.  " +
										"It is recomended that the master clock is not set to tick below every 10ms unless the computer upon which " +
										"the software is being used a high spec machine.  In order to get accurate timing, set the master clock speed " +
										"at half the cine speed (1000/frame rate).  Setting the master clock speed to 1ms will give accurate timing for " +
										"all cine speeds but puts a heavy load on the processor.\n",									
										"The option sets the TV.DefaultFrameRate property to be an integer between on and 30."
								});

								//set the option menu for Default Frame Rate
								super.setOptionsPane(new DefaultFrameRateSelector(super.getOptionsPane().getSize()).settingsSelectorPane(),
										super.getTreeSplitPane().getDividerLocation());
							}

							else if(path[3].toString().equals("")){

							}
						}
					}

					else if(path[2].toString().equals("Fusion")){
						if(depth > 2){
							
							if(path[3].toString().equals("Autorun")){

								displayAbstractDoc( new String[]{

										"Image - Tools - Fusion - Autorun",
										"This options setting relates to the fusion tool.  " +
										"This option allows the user to define whether or not the fusion tool autoruns when " +
										"an associated icon is double clicked.",
										"",
										"The option sets the BuiltinFusion.autorun property.  If \"on\" is selected, the " +
										"property is set to true, whereas if \"off\" is selected, the property is set to false."
								});
								//set the option menu for Fusion Autorun
								super.setOptionsPane(new BuiltInFusionEnabler(super.getOptionsPane().getSize()).settingsSelectorPane(),
										super.getTreeSplitPane().getDividerLocation());
							}

							else if(path[3].toString().equals("SPECT Autorun")){

								// The text names the same property as Autorun, but the options
								// pane comes from BuiltInNMFusionEnabler.
								displayAbstractDoc( new String[]{

										"Image - Tools - Fusion - SPECT Autorun",
										"This options setting relates to the fusion tool.  " +
										"This option allows the user to define whether or not the SPECT/CT fusion tool autoruns when " +
										"an associated icon is double clicked.",
										"",
										"The option sets the BuiltinFusion.autorun property.  If \"on\" is selected, the " +
										"property is set to true, whereas if \"off\" is selected, the property is set to false."
								});
								//set the option menu for SPECT Autorun
								super.setOptionsPane(new BuiltInNMFusionEnabler(super.getOptionsPane().getSize()).settingsSelectorPane(),
										super.getTreeSplitPane().getDividerLocation());
							}

							else if(path[3].toString().equals("")){

							}
						}
					}

					else if(path[2].toString().equals("")){

					}
				}

				//CATCH NODE CLICKED
				else{

					// Clicking the category node itself clears the description and options pane.
					displayAbstractDoc(new String[]{});

					//set catch node specific option menu
					super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());

				}
			}

			else if(path[1].toString().equals("")){

				if(path[1].toString().equals("")){

				}
			}

			else if(path[1].toString().equals("")){

				if(path[1].toString().equals("")){	

				}
			}
		}

		//CATCH NODE CLICKED
		else{

			// Clicking the root node clears the description and options pane.
			displayAbstractDoc(new String[]{});

			//set catch node specific option menu
			super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());

		}

		//=== if in debug mode, write out which tree item was last selected ===

		if(getDebugStatus())System.out.println(nodeInfo.toString());

	}
}
