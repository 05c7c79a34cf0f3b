/*
 * Builds a fixed tree of menu and toolbar options. When the user selects a leaf, it swaps in that
 * option's help text and its settings widget. The constructor creates the root and tree, registers
 * this panel as the tree's own single-selection listener, hands the tree to the inherited addTree,
 * and only then fills in the nodes. valueChanged walks the selected node's path from the root and
 * matches each level by its label text, so every label built in createNodes has a matching string
 * compare in valueChanged. Selecting the root, the category or either subcategory clears the text
 * and shows an empty options panel.
 */
package ncase.swing.settings;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

import ncase.util.NCaseUI;

/** The <code>MenusPanel</code> class provides a panel where users can edit
 *	preferences associated with menus and toolbars.
 */

public class MenusPanel extends PrefsTreePanel implements TreeSelectionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * The tree and its root are created together in initialisePanel; top is the root, so every
	 * node's path starts with it at index 0 and its level counts steps below it.
	 */
	private JTree tree;
  private DefaultMutableTreeNode top;
  
  public MenusPanel() {
  	
  	// Order matters: initialisePanel creates tree and top, which setFurniture, addFurniture and
  	// createNodes all dereference, so calling any of them first would throw a
  	// NullPointerException.
  	initialisePanel();
  	setFurniture();
  	addFurniture();
  	// The nodes are attached after the tree has been created and handed to addTree, and they are
  	// added straight to the node objects rather than through a tree model.
  	createNodes(top);
  }
  
  /** Method to initialise panel objects. */
  private void initialisePanel() {
  	
  	// The root's label is never compared in valueChanged, because matching starts at path index 1.
  	top = new DefaultMutableTreeNode("Menus & Toolbars");
  	tree = new JTree(top);
  }
  
  /** Method to set objects furniture. */
  private void setFurniture() {
  	
  	//Listen for when the selection changes.
    tree.addTreeSelectionListener(this);
    // With single selection, the last selected path component is the one selected node, which
    // valueChanged relies on.
    tree.getSelectionModel().setSelectionMode
        										(TreeSelectionModel.SINGLE_TREE_SELECTION);
  }
  
  /** Method to add objects to panel. */
  private void addFurniture() {
  	
  	// The tree is placed through the superclass's addTree rather than added to this panel
  	// directly.
  	addTree(tree);
  }
  
  /** This method creates nodes for the tree. */
  private void createNodes(DefaultMutableTreeNode top) {
    
    // The three locals are reused, with leaf and subcategory reassigned for each new node; earlier
    // nodes stay in the tree because add keeps its own reference to each child.
    DefaultMutableTreeNode leaf = null;
    DefaultMutableTreeNode category = null;
    DefaultMutableTreeNode subcategory = null;
    
    //Menu Bar file options
    category = new DefaultMutableTreeNode("Dicom Explorer GUI");
    // Resulting shape: root, then the Dicom Explorer GUI category, then two subcategories:
    // Explorer Tool with four leaves and Navigation Bar with three or four.
    top.add(category);
    subcategory = new DefaultMutableTreeNode("Explorer Tool");
    category.add(subcategory);
    leaf = new DefaultMutableTreeNode("Menu Bar");
    subcategory.add(leaf);
    leaf = new DefaultMutableTreeNode("Autohide");
    subcategory.add(leaf);
    leaf = new DefaultMutableTreeNode("Search Bar");
    subcategory.add(leaf);
    leaf = new DefaultMutableTreeNode("Diary");
    subcategory.add(leaf);
    subcategory = new DefaultMutableTreeNode("Navigation Bar");
    category.add(subcategory);
    leaf = new DefaultMutableTreeNode("RIS");
    subcategory.add(leaf);
    // The Mail leaf is created only if mail settings may be changed when this panel is built; the
    // check is not repeated later, so the Mail branch in valueChanged is reachable only in that
    // case.
    if (NCaseUI.canMailSettingsBeChanged()) {
    	leaf = new DefaultMutableTreeNode("Mail");
    	subcategory.add(leaf);
    }
    leaf = new DefaultMutableTreeNode("Report");
    subcategory.add(leaf);
    leaf = new DefaultMutableTreeNode("Stats");
    subcategory.add(leaf);
  }
  
  /** This method displays settings window when a different node is selected. */
  public void valueChanged(TreeSelectionEvent e) {
  	
  	// text holds the label of the path element being tested at the current depth and is
  	// overwritten as the walk goes deeper.
  	String text = null;
  	DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                           tree.getLastSelectedPathComponent();
  	// A null node means nothing is selected, so the displayed text and options pane are left as
  	// they were.
  	if (node == null) {
  		return;
  	}
     
  	// The user object is only used by the debug print at the end.
  	Object nodeInfo = node.getUserObject();

  	// getPath lists nodes from the root down to the selection and getLevel counts steps below the
  	// root, so nodes[level] is the selected node; for Menu Bar the path is root, Dicom Explorer
  	// GUI, Explorer Tool, Menu Bar and the level is 3.
  	TreeNode[] nodes = node.getPath();
  	int path = node.getLevel();
  	// Each deeper index is read only after the level check, so nodes[1], nodes[2] and nodes[3] are
  	// never read past the end of the path.
  	if (path > 0) {
	  	// A tree node's toString gives the label passed to its constructor in createNodes, so
	  	// renaming a label there means changing the compare here as well.
	  	text = new String(nodes[1].toString());
	  	if (text.equals("Dicom Explorer GUI")) {			
	  		
	  		if (path > 1) {
		  		text = new String(nodes[2].toString());
		  		if (text.equals("Explorer Tool")) {
		  			
		  			if (path > 2) {
			  			text = new String(nodes[3].toString());
			  			if (text.equals("Menu Bar")) {
			  				
			  				// Each doc array passed to displayAbstractDoc holds a heading line, a
			  				// description, an empty line, and a line naming the property the
			  				// widget writes.
			  				String[] doc = new String [] {
			  						"Menus - DEGUI - Explorer Tool - Menu Bar ",
			  						"This options setting relates to the explorer tool " 
			  						+"on the main graphical user interface (GUI). " 
			  						+"This option allows the user to define whether "
			  						+"there is a file menu at the top of the browser. ",
			  						"",
			  						"The option sets the ExplorerTool.menu.enabled property "
			  						+"to be either true or false. Selecting to \"Turn on\" "
			  						+"sets the property to true and shows the file menu "
			  						+"system at the top of the Dicom Explorer Window, "
			  						+"whereas selecting \"Turn off\" sets the property to false "
			  						+"and the file menu is not used."
			  						};
			  				displayAbstractDoc(doc);
			  				// The current pane's size is read before the pane is replaced, so the
			  				// new selector is built at the same size; the divider location is read
			  				// back and passed on so the swap keeps the user's split position.
			  				Dimension size = super.getOptionsPane().getSize();
			  				super.setOptionsPane
			  					(new ExplorerToolSelector( size ).settingsSelectorPane(),
			  					 super.getTreeSplitPane().getDividerLocation());	
			  			}
			  			else if (text.equals("Autohide")) {
			  				
			  				String[] doc = new String [] {
			  						"Menus - DEGUI - Explorer Tool - Autohide",
			  						"This options setting relates to the "
			  						+" explorer tool on the main graphical user "
			  						+"interface (GUI).  This option allows the user "
			  						+"to define whether the file menu at the top of " 
			  						+"the browser autohides if it is enabled. ",
			  						"",
			  						"The option sets the ExplorerTool.autohide property "
			  						+"to be either true or false.  Selecting to \"Turn on\" " 
			  						+"sets the property to true and autohides the file "
			  						+"menu system at the top of the Dicom Explorer " 
			  						+"Window, whereas selecting \"Turn off\" sets the property "
			  						+"to false and the file menu is not automatically hidden."	
			  						};
			  				displayAbstractDoc(doc);
			  				Dimension size = super.getOptionsPane().getSize();
			  				super.setOptionsPane
			  					(new ExplorerToolAutohideEnabler( size ).settingsSelectorPane(),
			  					 super.getTreeSplitPane().getDividerLocation());	
			  			}
			  			else if (text.equals("Search Bar")) {
			  				
			  				String[] doc = new String [] {
			  						"Menus - DEGUI - Explorer Tool - Search Bar",
			  						"This options setting relates to the "
			  						+" explorer tool on the main graphical user "
			  						+"interface (GUI).  This option allows the user "
			  						+"to define whether there is a search bar tool at the top of " 
			  						+"the browser. ",
			  						"",
			  						"The option sets the ExplorerTool.search.enabled property "
			  						+"to be either true or false.  Selecting to \"Turn on\" " 
			  						+"sets the property to true and shows the search "
			  						+"bar at the top of the Dicom Explorer " 
			  						+"Window, whereas selecting \"Turn off\" sets the property "
			  						+"to false and the search bar is not used."	
			  						};
			  				displayAbstractDoc(doc);
			  				Dimension size = super.getOptionsPane().getSize();
			  				super.setOptionsPane
  			  				(new ExplorerSearchToolEnabler( size ).settingsSelectorPane(),
		  					 super.getTreeSplitPane().getDividerLocation());
			  			}
			  			else if (text.equals("Diary")) {
			  				
			  				String[] doc = new String [] {
			  						"Menus - DEGUI - Explorer Tool - Diary Bar",
			  						"This options setting relates to the "
			  						+" explorer tool on the main graphical user "
			  						+"interface (GUI).  This option allows the user "
			  						+"to define whether there is a diary bar tool at the top of " 
			  						+"the browser when the diary tool is selected " 
			  						+"from the file menu (if enabled).",
			  						"",
			  						"The option sets the ExplorerTool.diary.enabled property "
			  						+"to be either true or false.  Selecting to \"Turn on\" " 
			  						+"sets the property to true and shows the diary "
			  						+"bar at the top of the Dicom Explorer " 
			  						+"Window when the diary is started, whereas selecting \"Turn off\" sets the property "
			  						+"to false and the diary bar is not used."	
			  						};
			  				displayAbstractDoc(doc);
			  				Dimension size = super.getOptionsPane().getSize();
			  				super.setOptionsPane
			  					(new DiaryBarEnabler( size ).settingsSelectorPane(),
			  					 super.getTreeSplitPane().getDividerLocation());	
			  			
			  			}
			  			else if (text.equals("")) {
			  				
			  			}
		  			}
		  			else {
		  				// Explorer Tool itself was selected (level 2): the help text is cleared
		  				// and an empty panel is shown.
		  				displayAbstractDoc(new String [] {});
		  				super.setOptionsPane(new JPanel(),
		  														 super.getTreeSplitPane().getDividerLocation());
		  			}
		  		}

		  		else if (text.equals("Navigation Bar")) {
		  			
		  			if (path > 2) {
			  			text = new String(nodes[3].toString());
			  			if (text.equals("RIS")) {
			  				
			  				// Same steps as the Explorer Tool leaves: help text first, then a
			  				// selector sized to the current pane.
			  				String[] doc = new String [] {
			  						"Menus - DEGUI - Functions Button Bar - Ris",
			  						"This options setting relates to the "
			  						+" top button bar on the main graphical user "
			  						+"interface (GUI) that displays different " 
			  						+"functions of Dicom Explorer.  This option allows " 
			  						+"the user to define whether there is a \"Patients\" " 			  						 
			  						+"button on the bar that starts the Worklist Manager. ",
			  						"",
			  						"The option sets the Ris.enabled property to be " 
			  						+"either true or false.  Selecting to \"Turn on\" " 
			  						+"sets the property to true and shows the button " 
			  						+"on the Dicom Explorer top button bar, whereas " 
			  						+"selecting \"Turn off\" sets the property to false " 
			  						+"and the button is not used."	
			  						};
			  				displayAbstractDoc(doc);
			  				Dimension size = super.getOptionsPane().getSize();
			  				super.setOptionsPane
		  					(new RISEnabler( size ).settingsSelectorPane(),
		  					 super.getTreeSplitPane().getDividerLocation());
			  			}
			  			else if (text.equals("Mail")) {
			  				
			  				// Reached only when the Mail leaf was created in createNodes.
			  				String[] doc = new String [] {
			  						"Menus - DEGUI - Functions Button Bar - Mail",
			  						"This options setting relates to the "
			  						+" top button bar on the main graphical user "
			  						+"interface (GUI) that displays different " 
			  						+"functions of Dicom Explorer.  This option allows " 
			  						+"the user to define whether there is a \"Mail\" " 
			  						+"button on the bar that starts the E-Mail tool " 
			  						+"for teleradiology.",
			  						"",
			  						"The option sets the Mail.to.enabled property to be " 
			  						+"either true or false.  Selecting to \"Turn on\" " 
			  						+"sets the property to true and shows the button " 
			  						+"on the Dicom Explorer top button bar, whereas " 
			  						+"selecting \"Turn off\" sets the property to false " 
			  						+"and the button is not used."	
			  						};
			  				displayAbstractDoc(doc);
			  				Dimension size = super.getOptionsPane().getSize();
			  				super.setOptionsPane
		  					(new MailEnabler( size ).settingsSelectorPane(),
		  					 super.getTreeSplitPane().getDividerLocation());

			  			}
			  			else if (text.equals("Report")) {
			  				
			  				String[] doc = new String [] {
			  						"Menus - DEGUI - Functions Button Bar - Report",
			  						"This options setting relates to the "
			  						+" top button bar on the main graphical user "
			  						+"interface (GUI) that displays different " 
			  						+"functions of Dicom Explorer.  This option allows " 
			  						+"the user to define whether there is a \"Report\" " 
			  						+"button on the bar that starts the reporting tool. <",
			  						"",
			  						"The option sets the Reprot.enabled property to be " 
			  						+"either true or false.  Selecting to \"Turn on\" " 
			  						+"sets the property to true and shows the button " 
			  						+"on the Dicom Explorer top button bar, whereas " 
			  						+"selecting \"Turn off\" sets the property to false " 
			  						+"and the button is not used."	
			  						};
			  				displayAbstractDoc(doc);
			  				Dimension size = super.getOptionsPane().getSize();
			  				super.setOptionsPane
		  					(new ReportingEnabler( size ).settingsSelectorPane(),
		  					 super.getTreeSplitPane().getDividerLocation());
			  			}
			  			else if (text.equals("Stats")) {
			  				
			  				String[] doc = new String [] {
			  						"Menus - DEGUI - Functions Button Bar - Stats",
			  						"This options setting relates to the "
			  						+" top button bar on the main graphical user "
			  						+"interface (GUI) that displays different " 
			  						+"functions of Dicom Explorer.  This option allows " 
			  						+"the user to define whether there is a \"Stats\" " 
			  						+"button on the bar that starts the stats tool. <",
			  						"",
			  						"The option sets the Stats.enabled property to be " 
			  						+"either true or false.  Selecting to \"Turn on\" " 
			  						+"sets the property to true and shows the button " 
			  						+"on the Dicom Explorer top button bar, whereas " 
			  						+"selecting \"Turn off\" sets the property to false " 
			  						+"and the button is not used."	
			  						};
			  				displayAbstractDoc(doc);
			  				Dimension size = super.getOptionsPane().getSize();
			  				super.setOptionsPane
		  					(new StatsEnabler( size ).settingsSelectorPane(),
		  					 super.getTreeSplitPane().getDividerLocation());
			  			}
			  			else if (text.equals("")) {
			  				
			  			}  			
		  			}
		  			else {
		  				// Navigation Bar itself was selected (level 2), so the text and options
		  				// are cleared.
		  				displayAbstractDoc(new String [] {});
		  				super.setOptionsPane(new JPanel(), 
													super.getTreeSplitPane().getDividerLocation());
		  			}
		  		}
		  		else if (text.equals("")) {
	  				
	  			
	  			}
	  		}
	  		else {
	  			// Level 1: the Dicom Explorer GUI category node was selected.
	  			displayAbstractDoc(new String [] {});
	  			super.setOptionsPane(new JPanel(), 
											super.getTreeSplitPane().getDividerLocation());
	  		}
	  	}
	  	else if (text.equals("")) {
  			
  		}		
	  	
	  	
  	}
  	else {
  		// Level 0: only the root reaches here.
  		displayAbstractDoc(new String [] {});
  		super.setOptionsPane(new JPanel(),
											 super.getTreeSplitPane().getDividerLocation());
  		
  	}
     
    // nodeInfo is printed only when the inherited debug status is on.
    if (getDebugStatus()) {
      System.out.println(nodeInfo.toString());
    }
  }
}
