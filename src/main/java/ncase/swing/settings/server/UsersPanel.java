/*
 * Swing settings screen that lists users and lets them be added, edited and removed, assigned to
 * groups, and lets groups be defined with per-group feature switches. All screens share one panel:
 * every component is added once and placed by hand in doLayout, and the set...Vis methods turn
 * whole screens on and off while actionPerformed routes each button command to the screen it leads
 * to. User and group rows live in UsersTableModel and GroupsTableModel, and form input is
 * validated in storeUserProfile and storeGroupProfile before being written back through editRows.
 * The nested GroupPropsPanel reads and writes group switches directly in the shared Hdr store,
 * using keys built from the short name of the group picked in the combo box, which UsersPanel
 * exposes through getSelectedGroup.
 */
package ncase.swing.settings.server;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * One instance listens to its own buttons, both table models, the users and groups table
 * selections, the category list and the group combo box, so every handler tells events apart by
 * action command or by event source.
 */
public class UsersPanel extends JPanel implements
                        					ActionListener,
                        					TableModelListener,
                        					ListSelectionListener,
							ItemListener {
	
	private static final long serialVersionUID = 0x1L;
	
	/**
	 * Gap in pixels between buttons and around the panel edge; doLayout derives every button width
	 * and most offsets from it.
	 */
	private int intButtonGap           = 4;
	/**
	 * Number of buttons sharing the bottom row; with a width of 800 and a gap of 4 each button
	 * gets (800 - (4*4 + 4)) / 4 = 195 pixels.
	 */
	private int intNumButtons          = 4;
	/**
	 * Gap between label and field rows on the user and group forms, and between the two form
	 * columns.
	 */
	private int intTxfAndLblGap        = 10;
	/**
	 * Together with intNumUserLabels this sets how many gaps doLayout subtracts before it splits
	 * the form height into six rows.
	 */
	private int intNumUserFields       = 3;
	private int intNumUserLabels       = 3;

	/**
	 * Written by the store methods when validation fails and shown by actionPerformed through
	 * getErrorMessage; it holds only the last message written.
	 */
	private String strErrorMessage     = null;
	/**
	 * Login of the user loaded into the form, so the uniqueness check in storeUserProfile lets
	 * that user keep their own login.
	 */
	private String strLoadedLogin      = null;
	/**
	 * Long and short names recorded by setGroupProfile; storeGroupProfile ignores clashes with
	 * these two, so an edited group may keep its own names.
	 */
	private String strLoadedLngGrpName = null;
	private String strLoadedShtGrpName = null;

	private Font FT_ARIAL_P_12         = new Font("Arial", Font.PLAIN, 12);
	private Font FT_ARIAL_B_14         = new Font("Arial", Font.BOLD, 14); 
	
	/**
	 * Shared key/value store: both table models are built from it, and GroupPropsPanel reads and
	 * writes group switches in it through get, put and remove.
	 */
	private Hdr props;
	private EnabledEditor ed;
	private EnabledEditor rend;
	/**
	 * Short name of the group picked in the combo box, set in itemStateChanged and read by
	 * GroupPropsPanel when it builds property keys.
	 */
	private String strSelectedGroup;

	private JScrollPane scpTable;
	private JTable tblUsers;
	/**
	 * Model behind the users table; setUserProfile reads column 0 as the full name, column 1 as
	 * the login and column 3 as comma-separated short group names.
	 */
	private UsersTableModel usersModel;
	private JButton btnAdd;
	private JButton btnRem;
	private JButton btnGroups;
	private JButton btnEdit;

// -------------------------------  
// ---Add & Edit User Components---
// -------------------------------  
	
	private JButton	btnStoreUser;
	private JButton btnCancelNewUser;
	private JButton btnCancelEditUser;
	private JLabel lblFullName;
	private JLabel lblLoginName;
	private JLabel lblPassword;
	private JLabel lblGroups;
	private JTextField txfFullName;
	private JTextField txfLoginName;
	private JPasswordField txfPassword;
	private JScrollPane scpGroupTable;
	private JTable tblGroups;
	/**
	 * Model behind the group table; column 0 is read as the long name and column 1 holds the
	 * strings "true" or "false" marking the groups ticked for the user being edited.
	 */
	private GroupsTableModel groupsModel;
	
// ---------------------------------  
// --- Define Group Components -----  
// ---------------------------------  
	
	private JButton btnNewGroup;
	private JButton btnStoreGroups;
	private JButton btnDeleteGroup;
	private JButton btnEditGroup;
	private JLabel lblCboEdGrpTitle;
	/**
	 * Item 0 is a placeholder; item k for k of 1 or more shows the long name stored at index k-1
	 * of vctDefGrpLongName.
	 */
	private JComboBox cboEditGroups;
	private JSplitPane jspGroupProps;
	private JScrollPane scrLeftGroupPane;
	private JScrollPane scrRightGroupPane;
	/**
	 * Property editor shown in the right half of the split pane; it calls back into this panel for
	 * getSelectedGroup and for the info popup.
	 */
	private GroupPropsPanel gpbPanel; 
	private JList lstGroupList;
	private DefaultListModel dlm;
	/**
	 * Category names listed in lstGroupList; position i selects case i in valueChanged, so
	 * reordering them changes which GroupPropsPanel category each entry shows.
	 */
	private String[] strGrpPropsCats   = {"Buttons", "Query", "Explorer", "Tools","Misc"};
	/**
	 * Read-only popup that shows a property's info text while the mouse is over its icon; it is
	 * added at child index 0 so it draws above the split pane it overlaps.
	 */
	private JTextArea txtInfoPopup;

	/**
	 * Snapshot of the defined groups taken by addGroupComboItems; the code reads its keys as short
	 * names and its values as long names.
	 */
	private Hashtable hshDefinedGrps   = new Hashtable();
	/**
	 * Parallel to vctDefGrpLongName: entry i in both vectors comes from the same group and belongs
	 * to combo item i+1.
	 */
	private Vector vctDefGrpShortName;
	private Vector vctDefGrpLongName;

	/**
	 * Set by the edit group command and cleared after a save from the edit screen succeeds; while
	 * true, save group takes the path that can ask for confirmation before a rename.
	 */
	private boolean isEditting         = false;
	/**
	 * Short name as it was loaded for editing; save group compares the field with it to detect a
	 * rename.
	 */
	private String strPreEditShortName;

	private JButton btnSaveGroup;
	private JButton btnCancelNewGroup;
	private JButton btnCancelEditGroup;
	private JLabel	lblLongGrpName;
	private JLabel	lblShortGrpName;
	private JTextField		txfLongGrpName;
	private JTextField		txfShortGrpName;
		
	/**
	 * Builds the components, styles and wires them, adds them to the panel, then shows only the
	 * user list screen. The order is required: setFurniture uses the objects made in initialise,
	 * and the visibility calls hide components that addFurniture has already placed.
	 */
	public UsersPanel(Hdr props) {
		
		this.props = props;
		initialise();
		setFurniture();
		addFurniture();
		
		setUserListVis(true);
		setAddUserVis (false);
		setEditUserVis (false);
		setGroupVis   (false);
		setAddGroupVis(false);
		setEditGroupVis   (false);
		
	}
	
	/////////////////////////////////////////
	/// initialise and set components c/o ///
	/// empty constructors and set them   ///
	/// ready to add to UsersPane         ///
	/////////////////////////////////////////
	
	private void initialise() {

		tblUsers = new JTable();
		usersModel = new UsersTableModel(props);
		scpTable = new JScrollPane(tblUsers);
		
		btnAdd = new JButton("Add User");
		btnRem = new JButton("Remove User");
		btnGroups = new JButton("Define Groups");
		btnEdit = new JButton("Edit User");
		
		// add/edit user components
		
		btnStoreUser = new JButton("Store User");
		btnCancelNewUser = new JButton("Cancel");
		btnCancelEditUser = new JButton("Cancel");
		lblFullName= new JLabel();
		lblLoginName= new JLabel();
		lblPassword= new JLabel();
		lblGroups= new JLabel();
		txfFullName= new JTextField();
		txfLoginName= new JTextField();
		txfPassword= new JPasswordField();
		
		// define groups components
		
		btnNewGroup = new JButton("New Group");
		btnStoreGroups = new JButton("Store Groups");
		btnDeleteGroup = new JButton("Delete Group");
		btnEditGroup = new JButton("Edit Group");
		lblCboEdGrpTitle = new JLabel();
		cboEditGroups = new JComboBox();
		
		dlm = new DefaultListModel();
		lstGroupList = new JList();
		// Passes this panel as owner so the property panel can call getSelectedGroup and
		// viewTxtInfoArea; 325 by 400 becomes its fixed size.
		gpbPanel = new GroupPropsPanel(this, new Dimension(325,400), props);
		jspGroupProps = new JSplitPane();
		txtInfoPopup = new JTextArea();
		
		btnSaveGroup = new JButton("Save");
		btnCancelNewGroup = new JButton("Cancel");
		btnCancelEditGroup = new JButton("Cancel");
		lblLongGrpName= new JLabel();
		lblShortGrpName= new JLabel();
		txfLongGrpName= new JTextField();
		txfShortGrpName= new JTextField();
	
		
	}
	
	/////////////////////////////////////
	/// set up all visual aspects e.g.///
	/// layout, font, colour etc of   ///
	/// components                    ///
	/////////////////////////////////////
	
	private void setFurniture() {
		
		btnAdd.setActionCommand("add");
		btnAdd.addActionListener(this);
		
		btnEdit.setActionCommand("edit user");
		btnEdit.addActionListener(this);
		// Edit and Remove start disabled; valueChanged enables them once users are selected in the
		// table.
		btnEdit.setEnabled(false);

		btnRem.setActionCommand("remove");
		btnRem.addActionListener(this);
		btnRem.setEnabled(false);

		btnGroups.setActionCommand("define group");
		btnGroups.addActionListener(this);
		
		// tableChanged has an empty body, so model changes cause no extra work in this panel.
		usersModel.addTableModelListener(this);
		tblUsers.setModel(usersModel);
		tblUsers.setRowHeight(20);
		// All four columns ask for the same preferred width, so they start out equally wide.
		tblUsers.getColumnModel().getColumn(0).setPreferredWidth(50);
		tblUsers.getColumnModel().getColumn(1).setPreferredWidth(50);
		tblUsers.getColumnModel().getColumn(2).setPreferredWidth(50);
		tblUsers.getColumnModel().getColumn(3).setPreferredWidth(50);
		// Selection changes in the users table reach valueChanged, which keeps Edit and Remove
		// enabled only for a fitting number of selected rows.
		tblUsers.getSelectionModel().addListSelectionListener(this);
		
		// add/edit user set up
				
		btnStoreUser.setActionCommand("store user");
		btnStoreUser.addActionListener(this);
		
		btnCancelNewUser.setActionCommand("cancel new user");
		btnCancelNewUser.addActionListener(this);
		
		btnCancelEditUser.setActionCommand("cancel edit user");
		btnCancelEditUser.addActionListener(this);
		
		lblFullName.setText("Full name of user:");
		lblFullName.setFont(FT_ARIAL_B_14);
		
		lblLoginName.setText("Login name of user:");
		lblLoginName.setFont(FT_ARIAL_B_14);
		
		lblPassword.setText("User password:");
		lblPassword.setFont(FT_ARIAL_B_14);
		
		lblGroups.setText("Available groups for user:");
		lblGroups.setFont(FT_ARIAL_B_14);

		// formatting textfields
				
		txfFullName.setFont(FT_ARIAL_B_14);
		txfLoginName.setFont(FT_ARIAL_B_14);
		txfPassword.setFont(FT_ARIAL_B_14);
		
		// define groups set up
		
		defineGroupsTab();
		
		btnNewGroup.setActionCommand("new group");
		btnNewGroup.addActionListener(this);
		
		btnStoreGroups.setActionCommand("store groups");
		btnStoreGroups.addActionListener(this);
		
		btnDeleteGroup.setActionCommand("delete group");
		btnDeleteGroup.addActionListener(this);
		
		btnEditGroup.setActionCommand("edit group");
		btnEditGroup.addActionListener(this);
		
		// combo box setup
		
		lblCboEdGrpTitle.setText("Current Groups : ");
		lblCboEdGrpTitle.setFont(FT_ARIAL_B_14);
		lblCboEdGrpTitle.setSize(140,20);
		
		cboEditGroups.setBackground(Color.white);
		cboEditGroups.setSize(200,20);
		// The listener is attached before addGroupComboItems fills the box, so the placeholder
		// selection made there already runs itemStateChanged and disables Edit Group and Delete
		// Group.
		cboEditGroups.addItemListener(this);
		
		addGroupComboItems();
		
		// Fills the category list in the order of strGrpPropsCats, which valueChanged relies on.
		for (int int_i=0; int_i<strGrpPropsCats.length; int_i++) {
			
			dlm.addElement(strGrpPropsCats[int_i]);
						
		}
		
		lstGroupList.setModel(dlm);
		lstGroupList.setForeground(Color.black);
		lstGroupList.setFont(FT_ARIAL_B_14);
		lstGroupList.setFixedCellHeight(30);
		lstGroupList.setSize(300,300);
		// Category clicks reach valueChanged, which shows the matching GroupPropsPanel section.
		lstGroupList.addListSelectionListener(this);

		
		// jscrollpanes 'housing' list and groups panel
		
		scrLeftGroupPane  = new JScrollPane( lstGroupList, 
											 ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
											 ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrLeftGroupPane.setMinimumSize(new Dimension(100,218));
		scrRightGroupPane = new JScrollPane( gpbPanel, 
											 ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
											 ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		// Left side holds the category list and right side the property panel; the divider at 100
		// pixels gives the list its starting width.
		jspGroupProps.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		jspGroupProps.setLeftComponent(scrLeftGroupPane);
		jspGroupProps.setRightComponent(scrRightGroupPane);
		jspGroupProps.setDividerLocation(100);
		
		txtInfoPopup.setFont(FT_ARIAL_P_12);
		txtInfoPopup.setEditable(false);
		txtInfoPopup.setLineWrap(true);
		txtInfoPopup.setWrapStyleWord(true);
		txtInfoPopup.setSize(270,180);
		// Hidden until the mouse enters an info icon in GroupPropsPanel.
		txtInfoPopup.setVisible(false);
		// White with alpha 230 of 255, so the popup is slightly translucent.
		txtInfoPopup.setBackground(new Color(255,255,255,230));
		txtInfoPopup.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray,2), 
																  BorderFactory.createEmptyBorder(10,10,10,10)));
		
		btnSaveGroup.setActionCommand("save group");
		btnSaveGroup.addActionListener(this);
		
		btnCancelNewGroup.setActionCommand("cancel new group");
		btnCancelNewGroup.addActionListener(this);
		
		btnCancelEditGroup.setActionCommand("cancel edit group");
		btnCancelEditGroup.addActionListener(this);
		
		lblLongGrpName.setText("Long Group Name:");
		lblLongGrpName.setFont(FT_ARIAL_B_14);
		
		lblShortGrpName.setText("Short Group Name:");
		lblShortGrpName.setFont(FT_ARIAL_B_14);

		// formatting textfields
				
		txfLongGrpName.setFont(FT_ARIAL_B_14);
		txfShortGrpName.setFont(FT_ARIAL_B_14);		

	}
	
	///////////////////////////////////////////
	/// method to add all current define    ///
	/// to group combo box                  ///
	///////////////////////////////////////////
	
	private void addGroupComboItems() {
		
		// Fresh vectors are built on every call so deleted groups drop out, and removeAllItems
		// clears the old combo entries before refilling.
		vctDefGrpShortName = new Vector();
		vctDefGrpLongName  = new Vector();
		cboEditGroups.removeAllItems();

		// Replaces the cached table with the model's current defined groups.
		hshDefinedGrps = groupsModel.getDefinedGroups();
		Enumeration enmDefGrpShortName = hshDefinedGrps.keys();
		Enumeration enmDefGrpLongName = hshDefinedGrps.elements();
		
		// Keys and values advance one step each per pass, so position i in both vectors comes from
		// the same step; the combo and itemStateChanged rely on that pairing.
		while (enmDefGrpLongName.hasMoreElements()) {
			
			vctDefGrpShortName.addElement((String)enmDefGrpShortName.nextElement());
			vctDefGrpLongName.addElement((String)enmDefGrpLongName.nextElement());
			
		}

		// The placeholder takes index 0, so every real group sits one index higher in the combo
		// than in the vectors, e.g. combo index 3 is vector index 2.
		cboEditGroups.addItem("Please Select Group...");

		for (int int_i=0; int_i<vctDefGrpLongName.size(); int_i++) { 
			
			cboEditGroups.addItem(vctDefGrpLongName.elementAt(int_i));
			
		}
		
		// The placeholder is left selected; selecting it runs the else branch of itemStateChanged,
		// which disables Edit Group and Delete Group and hides the property categories until a
		// group is picked again.
		cboEditGroups.setSelectedIndex(0);
		
		
	}
	
	/////////////////////////////////////////////////////////////////
	/// method to show or hide the info popup with the given text ///
	/////////////////////////////////////////////////////////////////
	
	public void viewTxtInfoArea(boolean bool, String str) {
		
		// Called by GroupPropsPanel on mouse enter and exit; the text is set before the visibility
		// changes, so the popup appears with the new text.
		txtInfoPopup.setText(str);
		txtInfoPopup.setVisible(bool);
	}
	
	/////////////////////////////////////////////////////////////////
	/// method to add new group table to UsersPanel.              ///
	/////////////////////////////////////////////////////////////////
	
	private void defineGroupsTab() {

		// Each call builds a new table, model and scroll pane; setUserProfile calls this again, so
		// these fields always point at the newest set and the visibility methods act on that one.
		tblGroups = new JTable();
		groupsModel = new GroupsTableModel(props);
		scpGroupTable = new JScrollPane(tblGroups);
		
		groupsModel.addTableModelListener(this);
		tblGroups.setModel(groupsModel);
		tblGroups.setRowHeight(20);

		ed = new EnabledEditor(true);
		ed.addActionListener(this);
		
		rend = new EnabledEditor(true);
		
		// Column 0 gets 90 and column 1 gets 10 as preferred widths, so the name column takes most
		// of the space.
		tblGroups.getColumnModel().getColumn(0).setPreferredWidth(90);
		tblGroups.getColumnModel().getColumn(1).setPreferredWidth(10);				
		tblGroups.getColumnModel().getColumn(1).setCellEditor(ed);
		tblGroups.getColumnModel().getColumn(1).setCellRenderer(rend);

		// Group table selections also reach valueChanged; there they only cause the users table
		// buttons to be rechecked.
		tblGroups.getSelectionModel().addListSelectionListener(this);
				
		// Adding the pane here puts a table rebuilt from setUserProfile on the panel too;
		// addFurniture adds the first one again, which in Swing moves an existing child to the end
		// rather than duplicating it.
		add(scpGroupTable);
		
	}
	
	/////////////////////////////////////
	/// method to add furniture c/o   ///
	/// add( object ) to View panel   ///
	/////////////////////////////////////
	
	private void addFurniture() {
		
		// Components are added once and never removed; screens differ only in which of them are
		// visible, and several share the same positions on the panel.
		add(btnAdd);
		add(btnRem);
		add(btnGroups);
		add(btnEdit);
		add(scpTable);
		add(btnStoreUser);
		add(btnCancelNewUser);
		add(btnCancelEditUser);
		add(lblFullName);
		add(lblLoginName);
		add(lblPassword);
		add(lblGroups);
		add(txfFullName);
		add(txfLoginName);
		add(txfPassword);
		add(scpGroupTable);
		// Adding at index 1 inserts in front of every later child; after these seven calls and the
		// popup at index 0 the child list starts popup, Add User, split pane, combo, combo title,
		// Edit Group, Delete Group, Store Groups, New Group.
		add(btnNewGroup, 1);
		add(btnStoreGroups, 1);
		add(btnDeleteGroup, 1);
		add(btnEditGroup, 1);
		add(lblCboEdGrpTitle, 1);
		add(cboEditGroups, 1);
		add(jspGroupProps, 1);
		// Swing paints the child at index 0 on top, so the popup covers the split pane beneath it.
		add(txtInfoPopup, 0);
		add(btnSaveGroup);
		add(btnCancelNewGroup);
		add(btnCancelEditGroup);
		add(lblLongGrpName);
		add(lblShortGrpName);
		add(txfLongGrpName);
		add(txfShortGrpName);
	
	}
	
	//////////////////////////////////////////
	//default users table list panel view/////
	//////////////////////////////////////////
	
	private void setUserListVis(boolean bool) {
		
		// User list screen: the users table and its four buttons.
		scpTable.setVisible(bool);
		btnAdd.setVisible(bool);
		btnEdit.setVisible(bool);
		btnRem.setVisible(bool);
		btnGroups.setVisible(bool);
		
		
	}
	
	//////////////////////////////////////////
	//Add user panel view/////////////////////
	//////////////////////////////////////////
	
	private void setAddUserVis(boolean bool) {
		
		// The add and edit user screens share the labels, fields, group table and Store User
		// button and differ only in their Cancel button, so when switching screens the true setter
		// must be called last, as actionPerformed does.
		btnStoreUser.setVisible(bool);
		btnCancelNewUser.setVisible(bool);
		lblFullName.setVisible(bool);
		lblLoginName.setVisible(bool);
		lblPassword.setVisible(bool);
		lblGroups.setVisible(bool);
		txfFullName.setVisible(bool);
		txfLoginName.setVisible(bool);
		txfPassword.setVisible(bool);
		scpGroupTable.setVisible(bool);
		
	}

	//////////////////////////////////////////
	//Edit user panel view////////////////////
	//////////////////////////////////////////
	
	private void setEditUserVis(boolean bool) {
		
		btnStoreUser.setVisible(bool);
		btnCancelEditUser.setVisible(bool);
		lblFullName.setVisible(bool);
		lblLoginName.setVisible(bool);
		lblPassword.setVisible(bool);
		lblGroups.setVisible(bool);
		txfFullName.setVisible(bool);
		txfLoginName.setVisible(bool);
		txfPassword.setVisible(bool);
		scpGroupTable.setVisible(bool);
		
	}
	
	///////////////////////////////////////////
	/// define groups control panel view///////
	///////////////////////////////////////////
	
	private void setGroupVis(boolean bool) {

		// Define groups screen: combo, category split pane and four buttons; whether Edit Group
		// and Delete Group are enabled is decided separately in itemStateChanged.
		btnNewGroup.setVisible(bool);
		btnStoreGroups.setVisible(bool);
		btnDeleteGroup.setVisible(bool);
		btnEditGroup.setVisible(bool);
		lblCboEdGrpTitle.setVisible(bool);
		cboEditGroups.setVisible(bool);
		jspGroupProps.setVisible(bool);
			
		
	}
	
	///////////////////////////////////////////
	/// New Group control panel view///////////
	///////////////////////////////////////////
	
	private void setAddGroupVis(boolean bool) {

		// The new and edit group forms share everything but their Cancel button, the same pattern
		// as the user forms, so the true setter must again come last.
		btnSaveGroup.setVisible(bool);
		btnCancelNewGroup.setVisible(bool);
		lblLongGrpName.setVisible(bool);
		lblShortGrpName.setVisible(bool);
		txfLongGrpName.setVisible(bool);
		txfShortGrpName.setVisible(bool);
		
	}
	
	///////////////////////////////////////////
	/// Edit Group control panel view//////////
	///////////////////////////////////////////
	
	private void setEditGroupVis(boolean bool) {

		btnSaveGroup.setVisible(bool);
		btnCancelEditGroup.setVisible(bool);
		lblLongGrpName.setVisible(bool);
		lblShortGrpName.setVisible(bool);
		txfLongGrpName.setVisible(bool);
		txfShortGrpName.setVisible(bool);
		
	}
	
	///////////////////////////////////////////
	///set and store group profile info////////
	///////////////////////////////////////////
	
	private void setGroupProfile() {
		
		// Loads the selected group row into the name fields; both new group and edit group call
		// this first, and storeGroupProfile depends on the loaded names it records.
		int int_curRow       = tblGroups.getSelectedRow();
		
		txfLongGrpName.setText((String)tblGroups.getValueAt(int_curRow,0));
		txfShortGrpName.setText(groupsModel.getShortGroupName(int_curRow));
		
		// Kept apart from the loaded short name so save group can tell whether the short name was
		// changed.
		strPreEditShortName = groupsModel.getShortGroupName(int_curRow);
		strLoadedLngGrpName = txfLongGrpName.getText();
		strLoadedShtGrpName = txfShortGrpName.getText();

		
	}
		
	/**
	 * Validates the name fields and writes them to the selected group row; when any check fails it
	 * returns false with strErrorMessage set and leaves the model unchanged.
	 */
	private boolean storeGroupProfile() {
		
		int int_curRow       = tblGroups.getSelectedRow();
		Hashtable hsh_defGrpShort = groupsModel.getDefinedGroups();
		Hashtable hsh_preGrpShort = groupsModel.getPresetGroups();

		String str_logLongGrpName       = txfLongGrpName.getText();
		String str_logShortGrpName      = txfShortGrpName.getText();
		
		boolean bln_isValid          = true;
		
		// An empty long or short name fails at once; the loops below then do no work because they
		// test bln_isValid.
		if (str_logLongGrpName.equals("") || str_logShortGrpName.equals("") ||
			str_logLongGrpName.equals(null) || str_logShortGrpName.equals(null)) {
			
			strErrorMessage = "Empty long or short group names are not permitted!";
            bln_isValid = false;
            
		}
		
		// Check unique input
		
		Enumeration preGrpShortName = hsh_preGrpShort.keys();
		Enumeration preGrpLongName = hsh_preGrpShort.elements();
		
		// The loop stops after the pass that found a clash; if both names clash in that pass, the
		// short-name message overwrites the long-name one.
		while (preGrpLongName.hasMoreElements() && bln_isValid) {
			
			String str_preGrpSN = (String)preGrpShortName.nextElement();
			String str_preGrpLN = (String)preGrpLongName.nextElement();
			
			if (str_preGrpLN.toLowerCase().equals(str_logLongGrpName.toLowerCase()) || str_logLongGrpName.toLowerCase().equals("Default".toLowerCase())) {
				
				strErrorMessage = "Enterred parameters clash with already preset long group name!";
		        bln_isValid = false;
				
			}
			if (str_preGrpSN.toLowerCase().equals(str_logShortGrpName.toLowerCase())) {
				
				strErrorMessage = "Enterred parameters clash with already preset short group name!";
		        bln_isValid = false;
				
			}
			
		}
		
		// User-defined groups may only be matched by the group's own loaded names, so saving a
		// group under its current names in other case passes, e.g. loaded rad and typed RAD.
		Enumeration defGrpShortName = hsh_defGrpShort.keys();
		Enumeration defGrpLongName = hsh_defGrpShort.elements();
		
		while (defGrpLongName.hasMoreElements() && bln_isValid) {
			
			String str_defGrpSN = (String)defGrpShortName.nextElement();
			String str_defGrpLN = (String)defGrpLongName.nextElement();
			
			if (str_defGrpLN.toLowerCase().equals(str_logLongGrpName.toLowerCase()) 
												  && !str_logLongGrpName.toLowerCase().equals(strLoadedLngGrpName.toLowerCase())) {
				
				strErrorMessage = "Enterred parameters clash with already user defined long group name!";
		        bln_isValid = false;
				
			}
			if (str_defGrpSN.toLowerCase().equals(str_logShortGrpName.toLowerCase()) 
					                              && !str_logShortGrpName.toLowerCase().equals(strLoadedShtGrpName.toLowerCase())) {
				
				strErrorMessage = "Enterred parameters clash with already user defined short group name!";
		        bln_isValid = false;
								
			}
			
		}
		
		// The model is written only after every check has passed, using the row captured at entry.
		if (bln_isValid) {
		
			groupsModel.editRows(int_curRow, txfLongGrpName.getText(), txfShortGrpName.getText());
			
		}
		
		return bln_isValid;
		
	}
	
	///////////////////////////////////////////
	///errormessage display and message////////
	///////////////////////////////////////////
	
	private String getErrorMessage() {
		
		return strErrorMessage;
		
	}
	
	/**
	 * Shows the message as a modal warning titled Input Error; the form stays open as it was so
	 * the input can be corrected.
	 */
	private void displayErrorMessage(String message) {
			
			JOptionPane.showMessageDialog(this, message, "Input Error", JOptionPane.WARNING_MESSAGE);
			
	}
			
	////////////////////////////////////////////////////
	///set up and store user info in rows of users//////
	///profile table. store method also ensures unique//
	///inputs.                                        //
	////////////////////////////////////////////////////
	
	private void setUserProfile() {
		
		// Fills the user form from the selected users row and ticks that user's groups; both add
		// and edit user call it after a row has been selected.
		int int_curRow = tblUsers.getSelectedRow();
		
		txfFullName.setText((String)tblUsers.getValueAt(int_curRow,0));
		txfLoginName.setText((String)tblUsers.getValueAt(int_curRow,1));
		// The password comes from the model rather than from a table column.
		txfPassword.setText(usersModel.getPW(int_curRow));
		// Recorded so storeUserProfile can let this user keep the same login.
		strLoadedLogin = txfLoginName.getText();
		
		String str_curRowUserGroups = (String)tblUsers.getValueAt(int_curRow,3);
		
		// Rebuilds the group table first, so the ticks below are applied to a newly built model
		// rather than the one used for the previous user.
		defineGroupsTab();
		
		if (str_curRowUserGroups != null) {
			
			// Column 3 holds short group names separated by commas; e.g. admin,rad gives two
			// tokens, and each is compared with the short name of every group row.
			StringTokenizer stk_groups = new StringTokenizer(str_curRowUserGroups,",");
					
			int countTok = stk_groups.countTokens();
			String[] strValues = new String[countTok];
			int int_itemCount=0;
			
			while (stk_groups.hasMoreTokens()) {
				
				String str = stk_groups.nextToken();
				strValues[int_itemCount++] = str;
				
			}
			
			
			// Matching is exact and case-sensitive; a token with no matching row ticks nothing.
			for (int int_i=0; int_i<strValues.length; int_i++) {
				
				for (int int_j=0; int_j<tblGroups.getRowCount(); int_j++) {
					
					if (strValues[int_i].equals(groupsModel.getShortGroupName(int_j))) { 
						
						tblGroups.setValueAt("true", int_j, 1); 
						
					}
					
				}
				
			}
			
		} else {
			
			// A user with no groups gets row 0 ticked and every other row unticked, so a newly
			// added user starts in the first group.
			for (int int_i=0; int_i<tblGroups.getRowCount(); int_i++) {
				
				if (int_i == 0) {
					
					tblGroups.setValueAt("true", int_i, 1);
					
				} else {
					
					tblGroups.setValueAt("false", int_i, 1);
					
				}
			
			}
			
		}
			
	
	}
	
	/**
	 * Validates the user form and writes it to the selected users row; on failure it returns false
	 * with strErrorMessage set and writes nothing.
	 */
	private boolean storeUserProfile() {
		
		int int_curRow          = tblUsers.getSelectedRow();
		
		String str_addGroups    = null;
		
		String[] strUserNames   = usersModel.getLogins();
		String str_userLoginName= txfLoginName.getText();
		char[] chr_password     = txfPassword.getPassword();
		String str_userPW       = "";
		
		String str_name         = txfFullName.getText();
		
		boolean bln_isValid     = true;
		
		// Rebuilds the password text from the char array returned by the password field.
		for (int int_i=0; int_i<chr_password.length; int_i++) {
		
			str_userPW = str_userPW + Character.toString(chr_password[int_i]);
			
		}
		
		// Any empty login, password or full name fails first.
		if ((str_userLoginName.equals("")) || str_userLoginName.equals(null) ||
			(str_userPW.equals(""))        || str_userPW.equals(null)        ||
			(str_name.equals(""))          || str_name.equals(null)) {
			
			strErrorMessage = "Empty fields for user details are not permitted!";
            bln_isValid = false;
            
		}
		// A password made of the single character * is refused; longer passwords that contain *
		// pass this check.
		if (str_userPW.equals("*") && bln_isValid) {
			
			strErrorMessage = "* is a reserved password digit!";
			bln_isValid = false;
			
		}
		
		// Logins must be unique ignoring case, except for the login loaded into the form, so
		// editing bob and saving it as BOB passes.
		for (int int_i=0; bln_isValid && int_i<strUserNames.length; int_i++) {
		
			if (strUserNames[int_i].toLowerCase().equals(str_userLoginName.toLowerCase()) 
												         && !strUserNames[int_i].toLowerCase().equals(strLoadedLogin.toLowerCase())) {
				
				strErrorMessage = "Enterred parameters clash with already defined user login!";
		        bln_isValid = false;
				
			}
			
		}
		
		if (bln_isValid) {
		
			// Joins the short names of the ticked groups with commas in table order, e.g. rows 0
			// and 2 ticked with short names admin and rad give admin,rad; with nothing ticked the
			// value stays null.
			for (int int_i=0; int_i<tblGroups.getRowCount(); int_i++) {
				
				if (tblGroups.getValueAt(int_i, 1).equals("true")) {
					
					if (str_addGroups != null) {
						
						str_addGroups = str_addGroups + "," + groupsModel.getShortGroupName(int_i);
						
					} else {
						
						str_addGroups = groupsModel.getShortGroupName(int_i);
						
					}
					
					
				}
				
			}
					
             // Name, login, password and group list are written in one call to the row captured at
             // entry.
             usersModel.editRows(int_curRow, str_name, str_userLoginName, str_userPW, str_addGroups);			
		}
				
		return bln_isValid;
		
	}
	
	/////////////////////////////////////////
	/// layout method for the UsersPanel  ///
	/////////////////////////////////////////
	
	public void doLayout() {
		
		// Every screen is laid out on every call with absolute coordinates, whichever screen is
		// visible; the worked numbers below assume an 800 by 600 panel.
		int int_width         = getSize().width;
		int int_height        = getSize().height;
		// With a width of 800: (800 - (4*4 + 4)) / 4 = 195, so four buttons and five gaps of 4
		// fill the width exactly.
		int int_buttonWidth   = (int_width - ( ( intNumButtons * intButtonGap ) + intButtonGap ) ) / intNumButtons;
		int int_buttonHeight  = 24;

		// The table fills the panel less a 4-pixel margin and the button row: 792 wide and 600 -
		// (24 + 12) = 564 high.
		scpTable.setSize(int_width - ( 2 * intButtonGap ), 
				         int_height - ( int_buttonHeight + ( 3 * intButtonGap) )  );
		scpTable.setLocation(intButtonGap, intButtonGap);
		
		// Buttons are placed right to left starting from Add User at x 601, then Edit at 402,
		// Remove at 203 and Define Groups at 4, all at y 572.
		btnAdd.setSize( int_buttonWidth, int_buttonHeight );
		btnAdd.setLocation(int_width - btnAdd.getSize().width - intButtonGap, 
				                   int_height - btnAdd.getSize().height - intButtonGap);
		
		btnEdit.setSize( int_buttonWidth, int_buttonHeight );
		btnEdit.setLocation(btnAdd.getLocation().x - btnEdit.getSize().width - intButtonGap, 
		        int_height - btnEdit.getSize().height - intButtonGap);

		btnRem.setSize( int_buttonWidth, int_buttonHeight );
		btnRem.setLocation(btnEdit.getLocation().x - btnRem.getSize().width - intButtonGap, 
		        int_height - btnRem.getSize().height - intButtonGap);
		
		btnGroups.setSize( int_buttonWidth, int_buttonHeight );
		btnGroups.setLocation(btnRem.getLocation().x - btnGroups.getSize().width - intButtonGap, 
		        int_height - btnGroups.getSize().height - intButtonGap);
		
		///////////////////////////////////////////
		/// add user panel                     ////
		///////////////////////////////////////////
		
		int int_labAndTxfWidth = (int_width - ( 3 * intTxfAndLblGap ) ) / 2; 
		// Six rows share the height left after seven gaps of 10, the Store User button and two
		// button gaps; with the button 24 high that is (600 - 70 - 24 - 8) / 6 = 83. The button
		// height is read before its setSize below, so the first pass sees 0 and gets 87.
		int int_labAndTxfDepth = (int_height - ( intTxfAndLblGap * ( intNumUserFields + intNumUserLabels + 1 ) )
				                                - btnStoreUser.getSize().height - ( intButtonGap * 2 ) ) / 6;
		
		btnStoreUser.setSize(int_buttonWidth, int_buttonHeight);
		// Store User takes the leftmost bottom slot and the Cancel buttons the next one at x 195 +
		// 8 = 203; the two Cancel buttons overlap and only one of them is visible at a time.
		btnStoreUser.setLocation(intButtonGap, int_height - btnStoreUser.getSize().height - intButtonGap);
		
		btnCancelNewUser.setSize(int_buttonWidth, int_buttonHeight);
		btnCancelNewUser.setLocation(int_buttonWidth + (2 * intButtonGap), int_height - btnCancelNewUser.getSize().height - intButtonGap);
		
		btnCancelEditUser.setSize(int_buttonWidth, int_buttonHeight);
		btnCancelEditUser.setLocation(int_buttonWidth + (2 * intButtonGap), int_height - btnCancelEditUser.getSize().height - intButtonGap);
		
		// In the left column each label sits directly on top of its field, with an extra 20 pixels
		// between pairs; with a depth of 83 the full name label is at y 10, its field at 93 and
		// the login label at 196.
		lblFullName.setSize(int_labAndTxfWidth, int_labAndTxfDepth);
		lblFullName.setLocation(intTxfAndLblGap, intTxfAndLblGap);
		txfFullName.setSize(int_labAndTxfWidth, int_labAndTxfDepth);
		txfFullName.setLocation(lblFullName.getLocation().x,lblFullName.getLocation().y + int_labAndTxfDepth);
		lblLoginName.setSize(int_labAndTxfWidth, int_labAndTxfDepth);
		lblLoginName.setLocation(lblFullName.getLocation().x, txfFullName.getLocation().y + int_labAndTxfDepth + ( 2 * intTxfAndLblGap ));
		txfLoginName.setSize(int_labAndTxfWidth, int_labAndTxfDepth);
		txfLoginName.setLocation(lblFullName.getLocation().x, lblLoginName.getLocation().y + int_labAndTxfDepth);
		lblPassword.setSize(int_labAndTxfWidth, int_labAndTxfDepth);
		lblPassword.setLocation(lblFullName.getLocation().x, txfLoginName.getLocation().y + int_labAndTxfDepth + ( 2 * intTxfAndLblGap) );
		txfPassword.setSize(int_labAndTxfWidth, int_labAndTxfDepth);
		txfPassword.setLocation(lblFullName.getLocation().x, lblPassword.getLocation().y + int_labAndTxfDepth);
		
		lblGroups.setSize(int_labAndTxfWidth, int_labAndTxfDepth);
		// The group label starts the right column at x 10 + 10 + 385 = 405, level with the full
		// name label.
		lblGroups.setLocation(lblFullName.getLocation().x + intTxfAndLblGap + int_labAndTxfWidth, lblFullName.getLocation().y);
		
		// The group table is five rows plus ten button gaps tall: 83*5 + 40 = 455 pixels.
		scpGroupTable.setSize(int_labAndTxfWidth, ( int_labAndTxfDepth * 5 ) + ( intButtonGap * 10 ));
		scpGroupTable.setLocation(lblGroups.getLocation().x, lblGroups.getLocation().y + int_labAndTxfDepth);
		
		//////////////////////////////////////////
		/// Define groups panel                ///
		//////////////////////////////////////////

		lblCboEdGrpTitle.setLocation(intButtonGap,intButtonGap);
		cboEditGroups.setLocation(lblCboEdGrpTitle.getSize().width + ( 2 * intButtonGap ) , intButtonGap);
		
		// The define-groups buttons run left to right: New at 4, Edit at 203, Delete at 402 and
		// Store at 601, the same slots the user list fills from the right.
		btnNewGroup.setSize(int_buttonWidth, int_buttonHeight);
		btnNewGroup.setLocation(intButtonGap, int_height - btnNewGroup.getSize().height - intButtonGap);
		
		btnEditGroup.setSize(int_buttonWidth, int_buttonHeight);
		btnEditGroup.setLocation(int_buttonWidth + (2 * intButtonGap), int_height - btnStoreGroups.getSize().height - intButtonGap);
		
		btnDeleteGroup.setSize(int_buttonWidth, int_buttonHeight);
		btnDeleteGroup.setLocation(int_buttonWidth * 2 + (3 * intButtonGap), int_height - btnStoreGroups.getSize().height - intButtonGap);
		
		btnStoreGroups.setSize(int_buttonWidth, int_buttonHeight);
		btnStoreGroups.setLocation(int_buttonWidth * 3 + (4 * intButtonGap), int_height - btnStoreGroups.getSize().height - intButtonGap);
		
		// The split pane fills the space between the combo and the button row: 572 - 4 - 20 - 8 =
		// 540 high, starting at y 4 + 20 + 4 = 28.
		jspGroupProps.setSize(int_width - ( 2 * intButtonGap ), 
				              btnNewGroup.getLocation().y - cboEditGroups.getLocation().y - cboEditGroups.getSize().height - ( 2 * intButtonGap ));
		jspGroupProps.setLocation(intButtonGap,cboEditGroups.getLocation().y + cboEditGroups.getSize().height + intButtonGap);
		
		// The popup follows the property panel's scroll pane, 20 to the right and 50 down; that
		// location is read in the split pane's own coordinates.
		txtInfoPopup.setLocation(jspGroupProps.getRightComponent().getLocation().x + 20,
								 jspGroupProps.getRightComponent().getLocation().y + 50);
		//////////////////////////////////
		/// new and edit group control ///
		//////////////////////////////////
		
		btnSaveGroup.setSize(int_buttonWidth, int_buttonHeight);
		btnSaveGroup.setLocation(intButtonGap, int_height - btnSaveGroup.getSize().height - intButtonGap);
		
		btnCancelNewGroup.setSize(int_buttonWidth, int_buttonHeight);
		btnCancelNewGroup.setLocation(int_buttonWidth + (2 * intButtonGap), int_height - btnCancelNewUser.getSize().height - intButtonGap);
		
		btnCancelEditGroup.setSize(int_buttonWidth, int_buttonHeight);
		btnCancelEditGroup.setLocation(int_buttonWidth + (2 * intButtonGap), int_height - btnCancelEditUser.getSize().height - intButtonGap);
		
		// The group name form reuses the left-column geometry of the user form, so the long name
		// sits where the full name does and the short name where the login does.
		lblLongGrpName.setSize(int_labAndTxfWidth, int_labAndTxfDepth);
		lblLongGrpName.setLocation(intTxfAndLblGap, intTxfAndLblGap);
		txfLongGrpName.setSize(int_labAndTxfWidth, int_labAndTxfDepth);
		txfLongGrpName.setLocation(lblLongGrpName.getLocation().x,lblLongGrpName.getLocation().y + int_labAndTxfDepth);
		lblShortGrpName.setSize(int_labAndTxfWidth, int_labAndTxfDepth);
		lblShortGrpName.setLocation(lblLongGrpName.getLocation().x, txfLongGrpName.getLocation().y + int_labAndTxfDepth + ( 2 * intTxfAndLblGap ));
		txfShortGrpName.setSize(int_labAndTxfWidth, int_labAndTxfDepth);
		txfShortGrpName.setLocation(lblLongGrpName.getLocation().x, lblShortGrpName.getLocation().y + int_labAndTxfDepth);
		
		
		
	}
	
	/////////////////////////////////////
	/// action listener ////////////////
	/////////////////////////////////////
	
	public void actionPerformed(ActionEvent action) {
		
		// Button commands and the "perms" command all arrive here; each branch checks one command
		// and most end by switching screens, calling the true visibility setter last because the
		// add and edit screens share components.
		String str_Command = action.getActionCommand();
		// Captured before any branch runs, so cancel new user removes the rows selected when
		// Cancel was pressed, which is the row created by add.
		int[ ] selectedRows = tblUsers.getSelectedRows( );
		
		if ( "perms".equals(str_Command) ) {
			
			// The value is written to the cell currently being edited in the group table.
			int row = tblGroups.getEditingRow( );
			int col = tblGroups.getEditingColumn( );
			
			groupsModel.setValueAt( ed.getSelected()+"", row, col );
		}
		
		if (str_Command.equals("define group")) {
		
		// Refreshes the combo from the model before the groups screen appears, which also resets
		// it to the placeholder.
		addGroupComboItems();
		setUserListVis(false);        
		setAddUserVis(false);         
		setEditUserVis(false);        
		setAddGroupVis(false);
		setEditGroupVis(false);
		setGroupVis(true);
		
		}
		
		if (str_Command.equals("edit user")) {
			
		// Loads the selected user before the form is shown; Edit User is only enabled while
		// exactly one row is selected.
		setUserProfile();	
		setUserListVis(false);        
		setAddUserVis(false);
		setGroupVis(false);        
		setAddGroupVis(false);
		setEditGroupVis(false);
		setEditUserVis(true);
		
		}
		
		if (str_Command.equals("remove")) {
	
		// Deletes every selected row; Remove is enabled once at least one row is selected.
		usersModel.deleteRows(selectedRows);
		
		}
		
		if (str_Command.equals("add")) {
		
		// A blank row is appended, made the only selection and loaded into the form, so store user
		// later writes into that new row.
		tblUsers.clearSelection();
		usersModel.addNewRow();
		int int_curRow = tblUsers.getRowCount() - 1;
		// With the selection cleared, toggling the last row selects it alone.
		tblUsers.changeSelection(int_curRow, 0, true, false);
		setUserProfile();
		setUserListVis(false);        
		setEditUserVis(false);
		setGroupVis(false);        
		setAddGroupVis(false);
		setEditGroupVis(false);
		setAddUserVis(true);
		
		}
		
		if (str_Command.equals("store user")) {
			
			String str_addGroups    = null;
			
			for (int int_i=0; int_i<tblGroups.getRowCount(); int_i++) {
				
				if (tblGroups.getValueAt(int_i, 1).equals("true")) {
					
					if (str_addGroups != null) {
						
						str_addGroups = str_addGroups + "," + groupsModel.getShortGroupName(int_i);
						
					} else {
						
						str_addGroups = groupsModel.getShortGroupName(int_i);
						
					}
					
					
				}
				
			}
				
			
			// On success the user list returns; on failure the form stays open and shows the
			// message set by storeUserProfile.
			if (storeUserProfile()) {
			
			setEditUserVis(false);
			setAddUserVis(false);
			setGroupVis(false);        
			setAddGroupVis(false);
			setEditGroupVis(false);
			setUserListVis(true);
			
			} else { displayErrorMessage(getErrorMessage()); }
			
		}
		
		if (str_Command.equals("cancel new user")) {
		
		
		setAddUserVis(false);
		setEditUserVis(false);
		setGroupVis(false);        
		setAddGroupVis(false);
		setEditGroupVis(false);
		setUserListVis(true);
		
		// The row added by add is still selected, so deleting the selection discards it.
		usersModel.deleteRows(selectedRows); 
		
		
		}
		
		if (str_Command.equals("cancel edit user")) {
			
			// No store call is made; only the screen switches back to the user list.
			setEditUserVis(false);
			setAddUserVis(false);
			setGroupVis(false);        
			setAddGroupVis(false);
			setEditGroupVis(false);
			setUserListVis(true);

			
		}
		
		if (str_Command.equals("new group")) {
			
			// Mirrors add user: a blank group row is appended, selected and loaded so save group
			// writes into it, and isEditting stays false so saving needs no confirmation.
			tblGroups.clearSelection();
			groupsModel.addNewRow();
			int int_curRow = tblGroups.getRowCount() - 1;
			tblGroups.changeSelection(int_curRow, 0, true, false);
			setGroupProfile();
			setUserListVis(false);        
			setEditUserVis(false);  
			setAddUserVis(false);
			setGroupVis(false);        
			setEditGroupVis(false);
			setAddGroupVis(true);
			
		}
		
		if (str_Command.equals("edit group")) {
			
			// Edits the group row that itemStateChanged selected when the combo choice was made.
			isEditting = true;
			setGroupProfile();
			setUserListVis(false);        
			setEditUserVis(false);  
			setAddUserVis(false);
			setGroupVis(false);        
			setAddGroupVis(false);
			setEditGroupVis(true);
			
		}
		
		if (str_Command.equals("store groups")) {
			
			// Group switches are written to props as soon as they change in GroupPropsPanel, so
			// this branch only returns to the user list.
			setAddUserVis(false);
			setEditUserVis(false);
			setGroupVis(false);        
			setAddGroupVis(false);
			setEditGroupVis(false);
			setUserListVis(true);
			
		}
		
		if (str_Command.equals("delete group")) {
						
			// Deletes the group row selected through the combo after a yes/no confirmation;
			// answering no leaves everything unchanged.
			int selectedOption = JOptionPane.showConfirmDialog(this, 
					"This will affect all users already assigned to this group.  Continue?", 
					"Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			
			if (selectedOption == JOptionPane.YES_OPTION) {
			
			int[ ] RowToDel= new int[1];
			RowToDel[0] = tblGroups.getSelectedRow();
			groupsModel.deleteRows(RowToDel);
			addGroupComboItems();
			setUserListVis(false);        
			setEditUserVis(false);  
			setAddUserVis(false);
			setAddGroupVis(false);
			setEditGroupVis(false);
			setGroupVis(true);
			
			}
			
		}
		
		if (str_Command.equals("save group")) {
			
			if (isEditting) {
				
				// A changed short name needs confirmation because users' group lists in column 3
				// name groups by short name; the comparison is exact, so a change of case also
				// asks, while an unchanged short name saves at once.
				if (!strPreEditShortName.equals(txfShortGrpName.getText())) {
					
					
					int selectedOption = JOptionPane.showConfirmDialog(this, 
							"This will affect all users already assigned to this group.  Continue?", 
							"Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					
					if (selectedOption == JOptionPane.YES_OPTION) {
						
						if (storeGroupProfile()) {
							
							addGroupComboItems();
							setUserListVis(false);        
							setEditUserVis(false);  
							setAddUserVis(false);
							setAddGroupVis(false);
							setEditGroupVis(false);
							setGroupVis(true);
							// isEditting is cleared only when the save succeeds; after a
							// validation error the edit screen stays open.
							isEditting = false;
							
							} else { displayErrorMessage(getErrorMessage()); }	
						
					}
					
				} else {
					
					if (storeGroupProfile()) {
						
						addGroupComboItems();
						setUserListVis(false);        
						setEditUserVis(false);  
						setAddUserVis(false);
						setAddGroupVis(false);
						setEditGroupVis(false);
						setGroupVis(true);
						isEditting = false;
						
					} else { displayErrorMessage(getErrorMessage()); }
										
				}

			} else {
				
				// A new group saves without confirmation; on success the combo is rebuilt so it
				// lists the new group.
				if (storeGroupProfile()) {
							
					addGroupComboItems();
					setUserListVis(false);        
					setEditUserVis(false);  
					setAddUserVis(false);
					setAddGroupVis(false);
					setEditGroupVis(false);
					setGroupVis(true);
					
					} else { displayErrorMessage(getErrorMessage()); }
									
			}
			
		}
		
		if (str_Command.equals("cancel new group")) {
			
			// Removes the blank row added by new group, which is still the selected row.
			int int_curRow = tblGroups.getSelectedRow();
			groupsModel.deleteRow(int_curRow);
			addGroupComboItems();
			setUserListVis(false);        
			setEditUserVis(false);  
			setAddUserVis(false);
			setAddGroupVis(false);
			setEditGroupVis(false);
			setGroupVis(true);
			
		}
		
		if (str_Command.equals("cancel edit group")) {
			
			// Returns to the groups screen without storing the name fields.
			setUserListVis(false);        
			setEditUserVis(false);  
			setAddUserVis(false);
			setAddGroupVis(false);
			setEditGroupVis(false);
			setGroupVis(true);
			
		}
		
	}
	
	////////////////////////
	/// table model     ///
	/// listener .      ///
	////////////////////////
	
	public void tableChanged(TableModelEvent event) {
		
		
		
	}
	
	////////////////////////////
	/// method to return the ///
	/// selected/loaded user ///
	/// group.               ///
	////////////////////////////
	
	public String getSelectedGroup() {
		
		// Null until a group has been picked in the combo box; afterwards it keeps the last pick
		// even when the placeholder is selected again.
		return strSelectedGroup;
		
	}

	////////////////////////////
	/// list selection       ///
	/// listener for the     ///
	/// group category list  ///
	/// and the users table  ///
	////////////////////////////
	
	public void valueChanged(ListSelectionEvent le) {
		
		// Serves the category list, the users table and the group table; only category list events
		// change the property panel, but every call rechecks the Edit and Remove buttons.
		if (le.getSource().equals(lstGroupList)) {
			
			// Index i shows the shared Active and Info headings plus category i (0 Buttons, 1
			// Query, 2 Explorer, 3 Tools, 4 Misc) and hides the rest, but only while a real group
			// is chosen; -1, meaning no selection, hides everything.
			switch (lstGroupList.getSelectedIndex()) {
			
			// booPaint makes GroupPropsPanel draw its heading lines the next time it paints.
			case 0: if (cboEditGroups.getSelectedIndex() != 0) {gpbPanel.setGenCatVis(true); gpbPanel.setButCatVis(true); gpbPanel.setQryCatVis(false); gpbPanel.setExpCatVis(false); gpbPanel.setTlsCatVis(false); gpbPanel.setMscCatVis(false); gpbPanel.booPaint = true;} break;
			case 1: if (cboEditGroups.getSelectedIndex() != 0) {gpbPanel.setGenCatVis(true); gpbPanel.setButCatVis(false); gpbPanel.setQryCatVis(true); gpbPanel.setExpCatVis(false); gpbPanel.setTlsCatVis(false); gpbPanel.setMscCatVis(false); gpbPanel.booPaint = true;} break;
			case 2: if (cboEditGroups.getSelectedIndex() != 0) {gpbPanel.setGenCatVis(true); gpbPanel.setButCatVis(false); gpbPanel.setQryCatVis(false); gpbPanel.setExpCatVis(true); gpbPanel.setTlsCatVis(false); gpbPanel.setMscCatVis(false); gpbPanel.booPaint = true;} break;
			case 3: if (cboEditGroups.getSelectedIndex() != 0) {gpbPanel.setGenCatVis(true); gpbPanel.setButCatVis(false); gpbPanel.setQryCatVis(false); gpbPanel.setExpCatVis(false); gpbPanel.setTlsCatVis(true); gpbPanel.setMscCatVis(false); gpbPanel.booPaint = true;} break;
			case 4: if (cboEditGroups.getSelectedIndex() != 0) {gpbPanel.setGenCatVis(true); gpbPanel.setButCatVis(false); gpbPanel.setQryCatVis(false); gpbPanel.setExpCatVis(false); gpbPanel.setTlsCatVis(false); gpbPanel.setMscCatVis(true); gpbPanel.booPaint = true;} break;
			default: {gpbPanel.setGenCatVis(false); gpbPanel.setButCatVis(false); gpbPanel.setQryCatVis(false); gpbPanel.setExpCatVis(false); gpbPanel.setTlsCatVis(false); gpbPanel.setMscCatVis(false); gpbPanel.booPaint=false; break;}
			
			}
			
		}
		
		int[ ] selectedRows = tblUsers.getSelectedRows( );
		
		// Remove needs at least one selected user and Edit needs exactly one.
		if ( selectedRows != null && selectedRows.length >= 1 ) {
			btnRem.setEnabled( true ); 
		} else {
			btnRem.setEnabled( false ); 
		}
		
		if ( selectedRows.length == 1) {
			btnEdit.setEnabled( true ); 
		} else { 
			btnEdit.setEnabled( false ); 
			}
	}
	
	////////////////////
	//items listener  //
	////////////////////
	
	public void itemStateChanged (ItemEvent ie) {
		
		// Only SELECTED events act; the DESELECTED event for the previous item is ignored.
		if (ie.getSource()==cboEditGroups &&
			ie.getStateChange() == ItemEvent.SELECTED) {
		
			// For a real group this shows the Buttons category, records the short name, selects
			// the group's table row for edit and delete, enables those buttons and loads the
			// group's switches into the property panel.
			if (cboEditGroups.getSelectedIndex() != 0) {
				
			// The calls below set the same view directly, since selecting an index that is already
			// selected fires no list event.
			lstGroupList.setSelectedIndex(0);
			gpbPanel.setGenCatVis(true);
			gpbPanel.setButCatVis(true); 
			gpbPanel.setQryCatVis(false); 
			gpbPanel.setExpCatVis(false); 
			gpbPanel.setTlsCatVis(false); 
			gpbPanel.setMscCatVis(false); 
			gpbPanel.booPaint = true;
			// Combo index k maps to vector index k-1 because of the placeholder; e.g. the second
			// real group, at combo index 2, is vctDefGrpShortName[1].
			strSelectedGroup = (String)vctDefGrpShortName.elementAt(cboEditGroups.getSelectedIndex()-1);
			// Finds the table row with that short name and makes it the only selection, since edit
			// group and delete group act on the selected row.
			for (int int_i=0; int_i<tblGroups.getRowCount(); int_i++) {
				
				if (strSelectedGroup.equals(groupsModel.getShortGroupName(int_i))) { 
					
					tblGroups.clearSelection();
					tblGroups.changeSelection(int_i, 0, true, false);
					
				}
				
			}
			btnEditGroup.setEnabled(true);
			btnDeleteGroup.setEnabled(true);
			// Runs last, after strSelectedGroup is set, because preLoadProps builds its keys from
			// getSelectedGroup.
			gpbPanel.preLoadProps();
			
			} else {
				
				// With the placeholder chosen the buttons are disabled and every category hidden;
				// strSelectedGroup keeps its previous value.
				btnEditGroup.setEnabled(false);
				btnDeleteGroup.setEnabled(false);
				gpbPanel.setGenCatVis(false); 
				gpbPanel.setButCatVis(false); 
				gpbPanel.setQryCatVis(false); 
				gpbPanel.setExpCatVis(false); 
				gpbPanel.setTlsCatVis(false); 
				gpbPanel.setMscCatVis(false); gpbPanel.booPaint = false;
				
			}
			
		}
		
	}
	
	///////////////////////////////////////////
	///// nested class GroupPropsPanel ////////
	///////////////////////////////////////////
	
	private static class GroupPropsPanel extends JPanel implements
																   MouseListener,
															       ItemListener {
		
		private static final long serialVersionUID = 0x1L;
		
		/**
		 * Owning UsersPanel; it supplies the selected group's short name for property keys and
		 * shows the info popup for this panel.
		 */
		private final UsersPanel owner;
				
		/**
		 * Fixed size applied in initPanel as the current, preferred, minimum and maximum size.
		 */
		private Dimension dim;
		private Font FT_ARIAL_P_12        = new Font("Arial", Font.PLAIN, 12);
		private Font FT_ARIAL_B_12        = new Font("Arial", Font.BOLD, 12); 
		private Color LINE_LT_GRAY        = new Color( 245, 245, 245);
		private Color LINE_DK_GRAY        = new Color( 50, 50, 50);
		private Color LIGHT_YELLOW        = new Color(255, 255, 200);
		
		private String strActiveTitle     = "Active";
		private String strInfoTitle       = "Info";
		
		private JLabel lblActive;
		private JLabel lblInfo;
	
		/**
		 * Set by the owner; when true, paint draws the heading lines.
		 */
		protected boolean booPaint        = false;
		/**
		 * True only while preLoadProps runs, so the item events raised by its setSelected calls do
		 * not write back to props.
		 */
		protected boolean booPreLoad      = false;
		
		private Hdr props;
		
		private String strButCatHeading   = "Define status of switchable buttons for this user group.";
		/**
		 * Buttons category: row i shows strButtonCatFields[i], is stored under strButPropNames[i]
		 * and is explained by strInfoBut[i], so these three arrays must keep the same length and
		 * order.
		 */
		private String[] strButtonCatFields = new String[] 	
														 { "Settings Button", 
													       "Reporting Button", 
													       "DMWL Button ",
													       "Mail Button", 
													  	 }; 
		
		/**
		 * Each name is appended to "dicomgroup[<short name>]." to form the key; e.g. group rad and
		 * the second entry give dicomgroup[rad].report.enabled.
		 */
		private String[] strButPropNames  = new String[] 	
														 { "settingsChange.enabled", 
													       "report.enabled", 
													       "ris.enabled",
													       "mail.to.enabled" 
													   	 };
		
		private JLabel lblButCatHeading;
		private JLabel[] lblButtonCatFields;
		private JCheckBox[] chkButPropSelect;
		private ImageIcon[] icnButInfoIcon;
		private JLabel[] lblButInfoIcon;
		
		/**
		 * Holds 2n buttons for n rows: index i is On and index i+n is Off for row i, the two
		 * sharing bgpButGroups[i]; with four rows, row 2 pairs indices 2 and 6.
		 */
		private JRadioButton[] rdoButOnOff;
		private ButtonGroup[] bgpButGroups;
		
		/**
		 * Row count of the category; every array of the category is sized from it and every loop
		 * over it uses it.
		 */
		private int intButProps           = strButtonCatFields.length;
		
		private String[] strInfoBut       = new String[] 
														{"Settings Button \n\nThis setting defines whether the user has access to " + 
												             "the settings button when logged on. \n\nIf the active box is checked, " + 
												             "this setting allows the user access if set to \"On\" and denies access " + 
												             "if set to \"Off\", otherwise the user receives the default setting.",
												             "Reporting Button \n\nThis setting defines whether the user has access " + 
												             "to the reporting button when logged on. \n\nIf the active box is checked, " + 
												             "this setting allows the user access if set to \"On\" and denies access " + 
												             "if set to \"Off\", otherwise the user receives the default setting.",
												             "Dicom Modality Worklist Button \n\nThis setting defines whether the user " +
												             "has access to the DMWL button when logged on. \n\nIf the active box is " +
												             "checked, this setting allows the user access if set to \"On\" and " +
												             "denies access if set to \"Off\", otherwise the user receives the " + 
												             "default setting.",
												             "Mail Button \n\nThis setting defines whether the user " +
												             "has access to the Mail button when logged on. \n\nIf the active box is " +
												             "checked, this setting allows the user access if set to \"On\" and " +
												             "denies access if set to \"Off\", otherwise the user receives the " + 
												             "default setting."
												 
														};
		
		
		private String strQryCatHeading   = "Define status of query parameters for this user group.";
		/**
		 * Query category, laid out in the same parallel arrays as Buttons but with a single row.
		 */
		private String[] strQueryCatFields = new String[] 	
														 { "Query Only", 
															}; 
		
		private String[] strQryPropNames  = new String[] 	
																  { "query.Only", 
																	};
		
		private JLabel lblQryCatHeading;
		private JLabel[] lblQueryCatFields;
		private JCheckBox[] chkQryPropSelect;
		private ImageIcon[] icnQryInfoIcon;
		private JLabel[] lblQryInfoIcon;
		private JRadioButton[] rdoQryOnOff;
		private ButtonGroup[] bgpQryGroups;
		
		private int intQryProps           = strQueryCatFields.length;
		
		private String[] strInfoQry       = new String[] 
																{"Query Only \n\nThis setting " +
																	"determines whether the user can view images returned by a query. \n\n" + 
													             "If the active box is checked, this setting restricts the user from viewing " + 
													             "images if set to \"On\" and allows viewing if set to \"Off\", otherwise " + 
													             "the user receives the default setting."
																 
																 					};
		
		private String strExpCatHeading   = "Define status of explorer tool parameters for this user group.";
		/**
		 * Explorer category: three rows in the same parallel-array layout.
		 */
		private String[] strExplorerCatFields = new String[] 	
														 { "Search", 
														   "Diary", 
														   "Menu",
														  }; 
		
		private String[] strExpPropNames  = new String[] 	
														 { "ExplorerTool.search.enabled", 
													       "ExplorerTool.diary.enabled", 
													       "ExplorerTool.menu.enabled" 
																	   };
		
		private JLabel lblExpCatHeading;
		private JLabel[] lblExplorerCatFields;
		private JCheckBox[] chkExpPropSelect;
		private ImageIcon[] icnExpInfoIcon;
		private JLabel[] lblExpInfoIcon;
		private JRadioButton[] rdoExpOnOff;
		private ButtonGroup[] bgpExpGroups;
		
		private int intExpProps           = strExplorerCatFields.length;
		
		private String[] strInfoExp       = new String[] 
												{"Search \n\nThis setting determines " +
													"whether the search tool is available in the explorer tool. \n\n" + 
										             "If the active box is checked, this setting enables the tool if set to \"On\" " + 
										             "and disables the tool if set to \"Off\", otherwise the user receives " + 
										             "the default setting.",
									             "Diary \n\nThis setting determines " +
									             	"whether the diary tool is available in the explorer tool. \n\n" + 
										             "If the active box is checked, this setting enables the tool if set to \"On\" " + 
										             "and disables the tool if set to \"Off\", otherwise the user receives " + 
										             "the default setting.",
									             "Menu \n\nThis setting determines " +
								             		"whether the file menu tool is available in the explorer tool. \n\n" + 
										             "If the active box is checked, this setting enables the tool if set to \"On\" " + 
										             "and disables the tool if set to \"Off\", otherwise the user receives " + 
										             "the default setting."
																
																 					};
		
		private String strTlsCatHeading   = "Define status of explorer tool parameters for this user group.";
		/**
		 * Tools category: four rows in the same parallel-array layout.
		 */
		private String[] strToolsCatFields = new String[] 	
														 { "Chosen Subset", 
														   "H.Protocol Cache", 
														   "H.Protocol Save",
														   "H.Protocol Edit"
														  }; 
		
		private String[] strTlsPropNames  = new String[] 	
														 { "chosenSubset.enabled", 
													       "HangingProtocol.cacheEnabled", 
													       "HangingProtocol.saveEnabled",
													       "HangingProtocol.editEnabled"
																	   };
		
		private JLabel lblTlsCatHeading;
		private JLabel[] lblToolsCatFields;
		private JCheckBox[] chkTlsPropSelect;
		private ImageIcon[] icnTlsInfoIcon;
		private JLabel[] lblTlsInfoIcon;
		private JRadioButton[] rdoTlsOnOff;
		private ButtonGroup[] bgpTlsGroups;
		
		private int intTlsProps           = strToolsCatFields.length;
		
		private String[] strInfoTls       = new String[] 
												{"Chosen Subset \n\nThis setting determines " +
													"whether the chosen subset tool is available. \n\n" + 
										             "If the active box is checked, this setting enables the tool if set to \"On\" " + 
										             "and disables the tool if set to \"Off\", otherwise the user receives " + 
										             "the default setting.",
									             "Hanging Protocol Cache \n\nThis setting determines " +
									             	"whether the hanging protocol cache is enabled. \n\n" + 
									             	"If the active box is checked, this setting enables the tool if set to \"On\" " + 
									             	"and disables the tool if set to \"Off\", otherwise the user receives " + 
									             	"the default setting.",
									             "Hanging Protocol Save \n\nThis setting determines " +
							             		"whether the hanging protocol save function is enabled. \n\n" + 
										             "If the active box is checked, this setting enables the tool if set to \"On\" " + 
										             "and disables the tool if set to \"Off\", otherwise the user receives " + 
										             "the default setting.",
									             "Hanging Protocol Edit \n\nThis setting determines " +
								             		"whether the hanging protocol edit function is enabled. \n\n" + 
									             	"If the active box is checked, this setting enables the tool if set to \"On\" " + 
									             	"and disables the tool if set to \"Off\", otherwise the user receives " + 
									             	"the default setting."
																
																 					};
		
		private String strMscCatHeading   = "Define status of query parameters for this user group.";
		/**
		 * Misc category: two rows in the same parallel-array layout.
		 */
		private String[] strMiscCatFields = new String[] 	
														 { "Save Profile", 
														   "Allow Demo", 
														  }; 
		
		private String[] strMscPropNames  = new String[] 	
														 { "Desktop.saveProfile", 
													       "allowDemo", 
																	   };
		
		private JLabel lblMscCatHeading;
		private JLabel[] lblMiscCatFields;
		private JCheckBox[] chkMscPropSelect;
		private ImageIcon[] icnMscInfoIcon;
		private JLabel[] lblMscInfoIcon;
		private JRadioButton[] rdoMscOnOff;
		private ButtonGroup[] bgpMscGroups;
		
		private int intMscProps           = strMiscCatFields.length;
		
		private String[] strInfoMsc       = new String[] 
																 {"Save Profile \n\nThis setting determines " +
																	"whether the users settings are cached locally. \n\n" + 
														             "If the active box is checked, this setting store settings locally if set " + 
														             "to \"On\" and doesn't store locally if set to \"Off\", otherwise the user " + 
														             "receives the default setting.",
														             "Allow Demo \n\nThis setting determines " +
												             		"whether the demo is available for use. \n\n" + 
										             		"If the active box is checked, the demo may be used if set to \"On\" " + 
										             		"and the demo is off if set to \"Off\", otherwise the user receives " + 
												             	"the default setting.",
										
																 					};
		
		
		/**
		 * The order matters: initPanel sizes the panel, initialise creates the arrays, setPanel
		 * styles them and registers this panel as their listener, and addFurniture pairs the radio
		 * buttons and adds everything.
		 */
		public GroupPropsPanel (UsersPanel owner, Dimension dim, Hdr props) {
			
			this.owner     = owner;
			this.dim = dim;
			this.props = props;
			initPanel();
			initialise();
			setPanel();
			addFurniture();

		}
		
		private void initPanel() {
			
			// Setting current, preferred, minimum and maximum to the same size keeps the panel at
			// 325 by 400, so the surrounding scroll pane scrolls once its half of the split pane
			// is smaller than that.
			setSize(dim);
			setPreferredSize(dim);
			setMaximumSize(dim);
			setMinimumSize(dim);
			// No layout manager is used; doLayout places every child.
			setLayout(null);
			setBackground(LIGHT_YELLOW);
			
		}
		
		private void initialise() {
			
			lblActive = new JLabel();
			lblInfo = new JLabel();		
			
			//////////////
			// Buttons ///
			//////////////
			
			lblButCatHeading = new JLabel();
			// All five categories are built the same way, one loop each, creating n labels, check
			// boxes, icons and button groups and 2n radio buttons.
			lblButtonCatFields = new JLabel[intButProps];
			chkButPropSelect = new JCheckBox[intButProps];
			icnButInfoIcon = new ImageIcon[intButProps];
			lblButInfoIcon = new JLabel[intButProps];
			rdoButOnOff = new JRadioButton[intButProps * 2]; 
			bgpButGroups = new ButtonGroup[intButProps];
			
			for (int int_i=0; int_i<intButProps; int_i++) {
				
				lblButtonCatFields[int_i] = new JLabel();
				chkButPropSelect[int_i] = new JCheckBox();
				icnButInfoIcon[int_i] = NCaseUI.getIcon("splash.gif");
				lblButInfoIcon[int_i] = new JLabel(icnButInfoIcon[int_i]);
				rdoButOnOff[int_i] = new JRadioButton();
				// The Off button for row i is stored n places after its On button.
				rdoButOnOff[int_i+intButProps] = new JRadioButton();
				bgpButGroups[int_i] = new ButtonGroup();
				
			}
			
			///////////
			// Query //
			///////////

			lblQryCatHeading = new JLabel();
			lblQueryCatFields = new JLabel[intQryProps];
			chkQryPropSelect = new JCheckBox[intQryProps];
			icnQryInfoIcon = new ImageIcon[intQryProps];
			lblQryInfoIcon = new JLabel[intQryProps];
			rdoQryOnOff = new JRadioButton[intQryProps * 2]; 
			bgpQryGroups = new ButtonGroup[intQryProps];
			
			for (int int_i=0; int_i<intQryProps; int_i++) {
				
				lblQueryCatFields[int_i] = new JLabel();
				chkQryPropSelect[int_i] = new JCheckBox();
				icnQryInfoIcon[int_i] = NCaseUI.getIcon("splash.gif");
				lblQryInfoIcon[int_i] = new JLabel(icnQryInfoIcon[int_i]);
				rdoQryOnOff[int_i] = new JRadioButton();
				rdoQryOnOff[int_i+intQryProps] = new JRadioButton();
				bgpQryGroups[int_i] = new ButtonGroup();
				
			}
			
			/////////////
			// Explore //
			/////////////

			lblExpCatHeading = new JLabel();
			lblExplorerCatFields = new JLabel[intExpProps];
			chkExpPropSelect = new JCheckBox[intExpProps];
			icnExpInfoIcon = new ImageIcon[intExpProps];
			lblExpInfoIcon = new JLabel[intExpProps];
			rdoExpOnOff = new JRadioButton[intExpProps * 2]; 
			bgpExpGroups = new ButtonGroup[intExpProps];
			
			for (int int_i=0; int_i<intExpProps; int_i++) {
				
				lblExplorerCatFields[int_i] = new JLabel();
				chkExpPropSelect[int_i] = new JCheckBox();
				icnExpInfoIcon[int_i] = NCaseUI.getIcon("splash.gif");
				lblExpInfoIcon[int_i] = new JLabel(icnExpInfoIcon[int_i]);
				rdoExpOnOff[int_i] = new JRadioButton();
				rdoExpOnOff[int_i+intExpProps] = new JRadioButton();
				bgpExpGroups[int_i] = new ButtonGroup();
				
			}
			
			//////////
			// Tool //
			//////////

			lblTlsCatHeading = new JLabel();
			lblToolsCatFields = new JLabel[intTlsProps];
			chkTlsPropSelect = new JCheckBox[intTlsProps];
			icnTlsInfoIcon = new ImageIcon[intTlsProps];
			lblTlsInfoIcon = new JLabel[intTlsProps];
			rdoTlsOnOff = new JRadioButton[intTlsProps * 2]; 
			bgpTlsGroups = new ButtonGroup[intTlsProps];
			
			for (int int_i=0; int_i<intTlsProps; int_i++) {
				
				lblToolsCatFields[int_i] = new JLabel();
				chkTlsPropSelect[int_i] = new JCheckBox();
				icnTlsInfoIcon[int_i] = NCaseUI.getIcon("splash.gif");
				lblTlsInfoIcon[int_i] = new JLabel(icnTlsInfoIcon[int_i]);
				rdoTlsOnOff[int_i] = new JRadioButton();
				rdoTlsOnOff[int_i+intTlsProps] = new JRadioButton();
				bgpTlsGroups[int_i] = new ButtonGroup();
				
			}
			
			////////////////
			// Miscellany //
			////////////////

			lblMscCatHeading = new JLabel();
			lblMiscCatFields = new JLabel[intMscProps];
			chkMscPropSelect = new JCheckBox[intMscProps];
			icnMscInfoIcon = new ImageIcon[intMscProps];
			lblMscInfoIcon = new JLabel[intMscProps];
			rdoMscOnOff = new JRadioButton[intMscProps * 2]; 
			bgpMscGroups = new ButtonGroup[intMscProps];
			
			for (int int_i=0; int_i<intMscProps; int_i++) {
				
				lblMiscCatFields[int_i] = new JLabel();
				chkMscPropSelect[int_i] = new JCheckBox();
				icnMscInfoIcon[int_i] = NCaseUI.getIcon("splash.gif");
				lblMscInfoIcon[int_i] = new JLabel(icnMscInfoIcon[int_i]);
				rdoMscOnOff[int_i] = new JRadioButton();
				rdoMscOnOff[int_i+intMscProps] = new JRadioButton();
				bgpMscGroups[int_i] = new ButtonGroup();
				
			}
			
			
		}
		
		private void setPanel() {
			
			// Every component starts hidden; the set...CatVis methods reveal one category at a
			// time.
			lblActive.setText(strActiveTitle);
			lblActive.setSize(50,20);
			lblActive.setFont(FT_ARIAL_B_12);
			lblActive.setVisible(false);
			
			lblInfo.setText(strInfoTitle);
			lblInfo.setSize(30,20);
			lblInfo.setFont(FT_ARIAL_B_12);
			lblInfo.setVisible(false);
			
			///////////////
			//  Buttons  //
			///////////////
			
			lblButCatHeading.setText(strButCatHeading);
			lblButCatHeading.setFont(FT_ARIAL_B_12);
			// Headings span the panel width less 5 pixels.
			lblButCatHeading.setSize(dim.width - 5, 20);
			lblButCatHeading.setVisible(false);
			
			for (int int_i=0; int_i<intButProps; int_i++) {
				
			lblButtonCatFields[int_i].setText(strButtonCatFields[int_i]);
			lblButtonCatFields[int_i].setFont(FT_ARIAL_P_12);
			lblButtonCatFields[int_i].setSize(100,20);
			lblButtonCatFields[int_i].setVisible(false);
			
			chkButPropSelect[int_i].setBackground(getBackground());
			chkButPropSelect[int_i].setSize(20,20);
			chkButPropSelect[int_i].setSelected(false);
			chkButPropSelect[int_i].setVisible(false);
			// Check box changes go to itemStateChanged, which enables the row's radio buttons and
			// creates or removes its property.
			chkButPropSelect[int_i].addItemListener(this);
			
			lblButInfoIcon[int_i].setSize(20,20);
			lblButInfoIcon[int_i].setVisible(false);
			// Hovering over the icon shows the info text in the owner's popup through mouseEntered
			// and mouseExited.
			lblButInfoIcon[int_i].addMouseListener(this);
			
			rdoButOnOff[int_i].setSize(50, 20);
			rdoButOnOff[int_i+intButProps].setSize(50, 20);
			rdoButOnOff[int_i].setText("On");
			rdoButOnOff[int_i+intButProps].setText("Off");
			rdoButOnOff[int_i].setFont(FT_ARIAL_B_12);
			rdoButOnOff[int_i+intButProps].setFont(FT_ARIAL_B_12);
			rdoButOnOff[int_i].setBackground(getBackground());
			rdoButOnOff[int_i+intButProps].setBackground(getBackground());
			
			rdoButOnOff[int_i].setHorizontalTextPosition(JRadioButton.RIGHT);
			rdoButOnOff[int_i+intButProps].setHorizontalTextPosition(JRadioButton.RIGHT);
			// The On and Off buttons stay disabled until the row's check box is ticked or
			// preLoadProps finds the property set.
			rdoButOnOff[int_i].setEnabled(false);
			rdoButOnOff[int_i+intButProps].setEnabled(false);
			rdoButOnOff[int_i].setVisible(false);
			rdoButOnOff[int_i+intButProps].setVisible(false);
			// Radio selections write true or false for the row's property through
			// itemStateChanged.
			rdoButOnOff[int_i].addItemListener(this); 
			rdoButOnOff[int_i+intButProps].addItemListener(this);
				
			}

			///////////
			// Query //
			///////////
			
			lblQryCatHeading.setText(strQryCatHeading);
			lblQryCatHeading.setFont(FT_ARIAL_B_12);
			lblQryCatHeading.setSize(dim.width - 5, 20);
			lblQryCatHeading.setVisible(false);
			
			for (int int_i=0; int_i<intQryProps; int_i++) {
				
			lblQueryCatFields[int_i].setText(strQueryCatFields[int_i]);
			lblQueryCatFields[int_i].setFont(FT_ARIAL_P_12);
			lblQueryCatFields[int_i].setSize(100,20);
			lblQueryCatFields[int_i].setVisible(false);
			
			chkQryPropSelect[int_i].setBackground(getBackground());
			chkQryPropSelect[int_i].setSize(20,20);
			chkQryPropSelect[int_i].setSelected(false);
			chkQryPropSelect[int_i].setVisible(false);
			chkQryPropSelect[int_i].addItemListener(this);
			
			lblQryInfoIcon[int_i].setSize(20,20);
			lblQryInfoIcon[int_i].setVisible(false);
			lblQryInfoIcon[int_i].addMouseListener(this);
			
			rdoQryOnOff[int_i].setSize(50, 20);
			rdoQryOnOff[int_i+intQryProps].setSize(50, 20);
			rdoQryOnOff[int_i].setText("On");
			rdoQryOnOff[int_i+intQryProps].setText("Off");
			rdoQryOnOff[int_i].setFont(FT_ARIAL_B_12);
			rdoQryOnOff[int_i+intQryProps].setFont(FT_ARIAL_B_12);
			rdoQryOnOff[int_i].setBackground(getBackground());
			rdoQryOnOff[int_i+intQryProps].setBackground(getBackground());
			
			rdoQryOnOff[int_i].setHorizontalTextPosition(JRadioButton.RIGHT);
			rdoQryOnOff[int_i+intQryProps].setHorizontalTextPosition(JRadioButton.RIGHT);
			rdoQryOnOff[int_i].setEnabled(false);
			rdoQryOnOff[int_i+intQryProps].setEnabled(false);
			rdoQryOnOff[int_i].setVisible(false);
			rdoQryOnOff[int_i+intQryProps].setVisible(false);
			rdoQryOnOff[int_i].addItemListener(this); 
			rdoQryOnOff[int_i+intQryProps].addItemListener(this);
							
			}
			
			/////////////
			// Explore //
			/////////////
			
			lblExpCatHeading.setText(strExpCatHeading);
			lblExpCatHeading.setFont(FT_ARIAL_B_12);
			lblExpCatHeading.setSize(dim.width - 5, 20);
			lblExpCatHeading.setVisible(false);
			
			for (int int_i=0; int_i<intExpProps; int_i++) {
				
			lblExplorerCatFields[int_i].setText(strExplorerCatFields[int_i]);
			lblExplorerCatFields[int_i].setFont(FT_ARIAL_P_12);
			lblExplorerCatFields[int_i].setSize(100,20);
			lblExplorerCatFields[int_i].setVisible(false);
			
			chkExpPropSelect[int_i].setBackground(getBackground());
			chkExpPropSelect[int_i].setSize(20,20);
			chkExpPropSelect[int_i].setSelected(false);
			chkExpPropSelect[int_i].setVisible(false);
			chkExpPropSelect[int_i].addItemListener(this);
			
			lblExpInfoIcon[int_i].setSize(20,20);
			lblExpInfoIcon[int_i].setVisible(false);
			lblExpInfoIcon[int_i].addMouseListener(this);
			
			rdoExpOnOff[int_i].setSize(50, 20);
			rdoExpOnOff[int_i+intExpProps].setSize(50, 20);
			rdoExpOnOff[int_i].setText("On");
			rdoExpOnOff[int_i+intExpProps].setText("Off");
			rdoExpOnOff[int_i].setFont(FT_ARIAL_B_12);
			rdoExpOnOff[int_i+intExpProps].setFont(FT_ARIAL_B_12);
			rdoExpOnOff[int_i].setBackground(getBackground());
			rdoExpOnOff[int_i+intExpProps].setBackground(getBackground());
			
			rdoExpOnOff[int_i].setHorizontalTextPosition(JRadioButton.RIGHT);
			rdoExpOnOff[int_i+intExpProps].setHorizontalTextPosition(JRadioButton.RIGHT);
			rdoExpOnOff[int_i].setEnabled(false);
			rdoExpOnOff[int_i+intExpProps].setEnabled(false);
			rdoExpOnOff[int_i].setVisible(false);
			rdoExpOnOff[int_i+intExpProps].setVisible(false);
			rdoExpOnOff[int_i].addItemListener(this); 
			rdoExpOnOff[int_i+intExpProps].addItemListener(this);
							
			}
			
			//////////
			// Tool //
			//////////
			
			lblTlsCatHeading.setText(strTlsCatHeading);
			lblTlsCatHeading.setFont(FT_ARIAL_B_12);
			lblTlsCatHeading.setSize(dim.width - 5, 20);
			lblTlsCatHeading.setVisible(false);
			
			for (int int_i=0; int_i<intTlsProps; int_i++) {
				
			lblToolsCatFields[int_i].setText(strToolsCatFields[int_i]);
			lblToolsCatFields[int_i].setFont(FT_ARIAL_P_12);
			lblToolsCatFields[int_i].setSize(100,20);
			lblToolsCatFields[int_i].setVisible(false);
			
			chkTlsPropSelect[int_i].setBackground(getBackground());
			chkTlsPropSelect[int_i].setSize(20,20);
			chkTlsPropSelect[int_i].setSelected(false);
			chkTlsPropSelect[int_i].setVisible(false);
			chkTlsPropSelect[int_i].addItemListener(this);
			
			lblTlsInfoIcon[int_i].setSize(20,20);
			lblTlsInfoIcon[int_i].setVisible(false);
			lblTlsInfoIcon[int_i].addMouseListener(this);
			
			rdoTlsOnOff[int_i].setSize(50, 20);
			rdoTlsOnOff[int_i+intTlsProps].setSize(50, 20);
			rdoTlsOnOff[int_i].setText("On");
			rdoTlsOnOff[int_i+intTlsProps].setText("Off");
			rdoTlsOnOff[int_i].setFont(FT_ARIAL_B_12);
			rdoTlsOnOff[int_i+intTlsProps].setFont(FT_ARIAL_B_12);
			rdoTlsOnOff[int_i].setBackground(getBackground());
			rdoTlsOnOff[int_i+intTlsProps].setBackground(getBackground());
			
			rdoTlsOnOff[int_i].setHorizontalTextPosition(JRadioButton.RIGHT);
			rdoTlsOnOff[int_i+intTlsProps].setHorizontalTextPosition(JRadioButton.RIGHT);
			rdoTlsOnOff[int_i].setEnabled(false);
			rdoTlsOnOff[int_i+intTlsProps].setEnabled(false);
			rdoTlsOnOff[int_i].setVisible(false);
			rdoTlsOnOff[int_i+intTlsProps].setVisible(false);
			rdoTlsOnOff[int_i].addItemListener(this); 
			rdoTlsOnOff[int_i+intTlsProps].addItemListener(this);
							
			}
			
			///////////////
			// Miscellan //
			///////////////
			
			lblMscCatHeading.setText(strMscCatHeading);
			lblMscCatHeading.setFont(FT_ARIAL_B_12);
			lblMscCatHeading.setSize(dim.width - 5, 20);
			lblMscCatHeading.setVisible(false);
			
			for (int int_i=0; int_i<intMscProps; int_i++) {
				
			lblMiscCatFields[int_i].setText(strMiscCatFields[int_i]);
			lblMiscCatFields[int_i].setFont(FT_ARIAL_P_12);
			lblMiscCatFields[int_i].setSize(100,20);
			lblMiscCatFields[int_i].setVisible(false);
			
			chkMscPropSelect[int_i].setBackground(getBackground());
			chkMscPropSelect[int_i].setSize(20,20);
			chkMscPropSelect[int_i].setSelected(false);
			chkMscPropSelect[int_i].setVisible(false);
			chkMscPropSelect[int_i].addItemListener(this);
			
			lblMscInfoIcon[int_i].setSize(20,20);
			lblMscInfoIcon[int_i].setVisible(false);
			lblMscInfoIcon[int_i].addMouseListener(this);
			
			rdoMscOnOff[int_i].setSize(50, 20);
			rdoMscOnOff[int_i+intMscProps].setSize(50, 20);
			rdoMscOnOff[int_i].setText("On");
			rdoMscOnOff[int_i+intMscProps].setText("Off");
			rdoMscOnOff[int_i].setFont(FT_ARIAL_B_12);
			rdoMscOnOff[int_i+intMscProps].setFont(FT_ARIAL_B_12);
			rdoMscOnOff[int_i].setBackground(getBackground());
			rdoMscOnOff[int_i+intMscProps].setBackground(getBackground());
			
			rdoMscOnOff[int_i].setHorizontalTextPosition(JRadioButton.RIGHT);
			rdoMscOnOff[int_i+intMscProps].setHorizontalTextPosition(JRadioButton.RIGHT);
			rdoMscOnOff[int_i].setEnabled(false);
			rdoMscOnOff[int_i+intMscProps].setEnabled(false);
			rdoMscOnOff[int_i].setVisible(false);
			rdoMscOnOff[int_i+intMscProps].setVisible(false);
			rdoMscOnOff[int_i].addItemListener(this); 
			rdoMscOnOff[int_i+intMscProps].addItemListener(this);
							
			}
			
		}
				
		private void addFurniture() {
			
			// All categories are added at the same coordinates; visibility decides which one is
			// seen.
			add(lblActive);
			add(lblInfo);
			
			add(lblButCatHeading);
			for (int int_i=0; int_i<intButProps; int_i++) {
			add(chkButPropSelect[int_i]);
			add(lblButtonCatFields[int_i]);
			add(lblButInfoIcon[int_i]);
			// Grouping each On/Off pair means selecting one clears the other, so at most one of a
			// pair is selected.
			bgpButGroups[int_i].add(rdoButOnOff[int_i]);
			bgpButGroups[int_i].add(rdoButOnOff[int_i+intButProps]);
			add(rdoButOnOff[int_i]);
			add(rdoButOnOff[int_i+intButProps]);
			}
			
			add(lblQryCatHeading);
			for (int int_i=0; int_i<intQryProps; int_i++) {
			add(chkQryPropSelect[int_i]);
			add(lblQueryCatFields[int_i]);
			add(lblQryInfoIcon[int_i]);
			bgpQryGroups[int_i].add(rdoQryOnOff[int_i]);
			bgpQryGroups[int_i].add(rdoQryOnOff[int_i+intQryProps]);
			add(rdoQryOnOff[int_i]);
			add(rdoQryOnOff[int_i+intQryProps]);
			}
			
			add(lblExpCatHeading);
			for (int int_i=0; int_i<intExpProps; int_i++) {
			add(chkExpPropSelect[int_i]);
			add(lblExplorerCatFields[int_i]);
			add(lblExpInfoIcon[int_i]);
			bgpExpGroups[int_i].add(rdoExpOnOff[int_i]);
			bgpExpGroups[int_i].add(rdoExpOnOff[int_i+intExpProps]);
			add(rdoExpOnOff[int_i]);
			add(rdoExpOnOff[int_i+intExpProps]);
			}
			
			add(lblTlsCatHeading);
			for (int int_i=0; int_i<intTlsProps; int_i++) {
			add(chkTlsPropSelect[int_i]);
			add(lblToolsCatFields[int_i]);
			add(lblTlsInfoIcon[int_i]);
			bgpTlsGroups[int_i].add(rdoTlsOnOff[int_i]);
			bgpTlsGroups[int_i].add(rdoTlsOnOff[int_i+intTlsProps]);
			add(rdoTlsOnOff[int_i]);
			add(rdoTlsOnOff[int_i+intTlsProps]);
			}
			
			add(lblMscCatHeading);
			for (int int_i=0; int_i<intMscProps; int_i++) {
			add(chkMscPropSelect[int_i]);
			add(lblMiscCatFields[int_i]);
			add(lblMscInfoIcon[int_i]);
			bgpMscGroups[int_i].add(rdoMscOnOff[int_i]);
			bgpMscGroups[int_i].add(rdoMscOnOff[int_i+intMscProps]);
			add(rdoMscOnOff[int_i]);
			add(rdoMscOnOff[int_i+intMscProps]);
			}
			
		}
		
		/////////////////////////////////////////////////
		///method to preload selected group props  //////
		///into the panel if props have been set; the ///
		///'booPreLoad' flag stops the itemstate     ////
		///listener from activating. /////////////////////
		/////////////////////////////////////////////////

		protected void preLoadProps() {
			
			// Set first so the setSelected calls below do not write back through itemStateChanged;
			// cleared again at the end.
			booPreLoad = true;
			
			for (int int_i=0; int_i<intButProps; int_i++) {
			
				// The key is "dicomgroup[" + selected short name + "]." + property name; a missing
				// key leaves the row inactive.
				String str_prop = (String)props.get("dicomgroup[" + owner.getSelectedGroup() + "]." + strButPropNames[int_i]);
				
				if (str_prop != null) {
					 chkButPropSelect[int_i].setSelected(true);
					 rdoButOnOff[int_i].setEnabled(true);
					 rdoButOnOff[int_i+intButProps].setEnabled(true);
					 // new Boolean(String) is true only for "true" in any case, so any other
					 // stored text selects Off.
					 rdoButOnOff[int_i].setSelected(new Boolean(str_prop).booleanValue());
					 rdoButOnOff[int_i+intButProps].setSelected( !(new Boolean(str_prop).booleanValue()) );
				} else {
					// An absent property unticks the row and disables its buttons but leaves their
					// previous selection as it was.
					chkButPropSelect[int_i].setSelected(false);
					rdoButOnOff[int_i].setEnabled(false);
					rdoButOnOff[int_i+intButProps].setEnabled(false);
				}
							
			}
		
			for (int int_i=0; int_i<intQryProps; int_i++) {
				
				String str_prop = (String)props.get("dicomgroup[" + owner.getSelectedGroup() + "]." + strQryPropNames[int_i]);
				
				if (str_prop != null) {
					 chkQryPropSelect[int_i].setSelected(true);
					 rdoQryOnOff[int_i].setEnabled(true);
					 rdoQryOnOff[int_i+intQryProps].setEnabled(true);
					 rdoQryOnOff[int_i].setSelected(new Boolean(str_prop).booleanValue());
					 rdoQryOnOff[int_i+intQryProps].setSelected( !(new Boolean(str_prop).booleanValue()) );
				} else {
					chkQryPropSelect[int_i].setSelected(false);
					rdoQryOnOff[int_i].setEnabled(false);
					rdoQryOnOff[int_i+intQryProps].setEnabled(false);
				}
							
			}
			
			for (int int_i=0; int_i<intExpProps; int_i++) {
				
				String str_prop = (String)props.get("dicomgroup[" + owner.getSelectedGroup() + "]." + strExpPropNames[int_i]);
				
				if (str_prop != null) {
					 chkExpPropSelect[int_i].setSelected(true);
					 rdoExpOnOff[int_i].setEnabled(true);
					 rdoExpOnOff[int_i+intExpProps].setEnabled(true);
					 rdoExpOnOff[int_i].setSelected(new Boolean(str_prop).booleanValue());
					 rdoExpOnOff[int_i+intExpProps].setSelected( !(new Boolean(str_prop).booleanValue()) );
				} else {
					chkExpPropSelect[int_i].setSelected(false);
					rdoExpOnOff[int_i].setEnabled(false);
					rdoExpOnOff[int_i+intExpProps].setEnabled(false);
				}
							
			}

			for (int int_i=0; int_i<intTlsProps; int_i++) {
				
				String str_prop = (String)props.get("dicomgroup[" + owner.getSelectedGroup() + "]." + strTlsPropNames[int_i]);
				
				if (str_prop != null) {
					 chkTlsPropSelect[int_i].setSelected(true);
					 rdoTlsOnOff[int_i].setEnabled(true);
					 rdoTlsOnOff[int_i+intTlsProps].setEnabled(true);
					 rdoTlsOnOff[int_i].setSelected(new Boolean(str_prop).booleanValue());
					 rdoTlsOnOff[int_i+intTlsProps].setSelected( !(new Boolean(str_prop).booleanValue()) );
				} else {
					chkTlsPropSelect[int_i].setSelected(false);
					rdoTlsOnOff[int_i].setEnabled(false);
					rdoTlsOnOff[int_i+intTlsProps].setEnabled(false);
				}
							
			}
			
			for (int int_i=0; int_i<intMscProps; int_i++) {
				
				String str_prop = (String)props.get("dicomgroup[" + owner.getSelectedGroup() + "]." + strMscPropNames[int_i]);
				
				if (str_prop != null) {
					 chkMscPropSelect[int_i].setSelected(true);
					 rdoMscOnOff[int_i].setEnabled(true);
					 rdoMscOnOff[int_i+intMscProps].setEnabled(true);
					 rdoMscOnOff[int_i].setSelected(new Boolean(str_prop).booleanValue());
					 rdoMscOnOff[int_i+intMscProps].setSelected( !(new Boolean(str_prop).booleanValue()) );
				} else {
					chkMscPropSelect[int_i].setSelected(false);
					rdoMscOnOff[int_i].setEnabled(false);
					rdoMscOnOff[int_i+intMscProps].setEnabled(false);
				}
							
			}
			
			booPreLoad = false;
			
		}
		
		/**
		 * Shows or hides the Active and Info column headings shared by every category.
		 */
		protected void setGenCatVis(boolean bool) {
			
			lblActive.setVisible(bool);      
			lblInfo.setVisible(bool);        
		}
		
		/**
		 * Shows or hides the whole Buttons category; valueChanged and itemStateChanged call one
		 * category setter with true and the rest with false.
		 */
		protected void setButCatVis(boolean bool) {
			
			lblButCatHeading.setVisible(bool);
			for (int int_i=0; int_i<intButProps; int_i++) {
			lblButtonCatFields[int_i].setVisible(bool);
			chkButPropSelect[int_i].setVisible(bool);
			lblButInfoIcon[int_i].setVisible(bool);
			rdoButOnOff[int_i].setVisible(bool);
			rdoButOnOff[int_i+intButProps].setVisible(bool);
			}		
		}
	
		protected void setQryCatVis(boolean bool) {
			
			lblQryCatHeading.setVisible(bool);
			for (int int_i=0; int_i<intQryProps; int_i++) {
			lblQueryCatFields[int_i].setVisible(bool);
			chkQryPropSelect[int_i].setVisible(bool);
			lblQryInfoIcon[int_i].setVisible(bool);
			rdoQryOnOff[int_i].setVisible(bool);
			rdoQryOnOff[int_i+intQryProps].setVisible(bool);
			}		

		}
		
		protected void setExpCatVis(boolean bool) {
			
			lblExpCatHeading.setVisible(bool);
			for (int int_i=0; int_i<intExpProps; int_i++) {
			lblExplorerCatFields[int_i].setVisible(bool);
			chkExpPropSelect[int_i].setVisible(bool);
			lblExpInfoIcon[int_i].setVisible(bool);
			rdoExpOnOff[int_i].setVisible(bool);
			rdoExpOnOff[int_i+intExpProps].setVisible(bool);
			}		

		}
		
		protected void setTlsCatVis(boolean bool) {
			
			lblTlsCatHeading.setVisible(bool);
			for (int int_i=0; int_i<intTlsProps; int_i++) {
			lblToolsCatFields[int_i].setVisible(bool);
			chkTlsPropSelect[int_i].setVisible(bool);
			lblTlsInfoIcon[int_i].setVisible(bool);
			rdoTlsOnOff[int_i].setVisible(bool);
			rdoTlsOnOff[int_i+intTlsProps].setVisible(bool);
			}		

		}
		
		protected void setMscCatVis(boolean bool) {
			
			lblMscCatHeading.setVisible(bool);
			for (int int_i=0; int_i<intMscProps; int_i++) {
			lblMiscCatFields[int_i].setVisible(bool);
			chkMscPropSelect[int_i].setVisible(bool);
			lblMscInfoIcon[int_i].setVisible(bool);
			rdoMscOnOff[int_i].setVisible(bool);
			rdoMscOnOff[int_i+intMscProps].setVisible(bool);
			}				

		}

		public void doLayout() {
				
			// Every category uses the same positions: heading at y 0 and row i at y 50 + 30i, so
			// the fourth row sits at y 140.
			int int_width   = getSize().width;
			
			lblActive.setLocation(5, 22);
			// The Info heading sits 30 pixels from the right edge and the info icons 10 pixels in
			// from it.
			lblInfo.setLocation(int_width - 30 , 22);
						
			lblButCatHeading.setLocation(5, 0);
			for (int int_i=0; int_i<intButProps; int_i++) {
			chkButPropSelect[int_i].setLocation(10, 50 + ( 30 * int_i ) );
			lblButInfoIcon[int_i].setLocation(int_width - lblButInfoIcon[int_i].getSize().width - 10, 50 + ( 30 * int_i ));
			// The row label starts after the Active column at x 5 + 50 = 55; with its width of
			// 100, On sits at x 155 and Off at 205.
			lblButtonCatFields[int_i].setLocation(5 + lblActive.getSize().width, chkButPropSelect[int_i].getLocation().y);
			rdoButOnOff[int_i].setLocation(lblButtonCatFields[int_i].getLocation().x + lblButtonCatFields[int_i].getSize().width, 
					                           lblButtonCatFields[int_i].getLocation().y);
			rdoButOnOff[int_i + intButProps].setLocation(rdoButOnOff[int_i].getLocation().x + rdoButOnOff[int_i].getSize().width, 
					                           rdoButOnOff[int_i].getLocation().y);
			}
			
			lblQryCatHeading.setLocation(5, 0);
			for (int int_i=0; int_i<intQryProps; int_i++) {
			chkQryPropSelect[int_i].setLocation(10, 50 + ( 30 * int_i ) );
			lblQryInfoIcon[int_i].setLocation(int_width - lblQryInfoIcon[int_i].getSize().width - 10, 50 + ( 30 * int_i ));
			lblQueryCatFields[int_i].setLocation(5 + lblActive.getSize().width, chkQryPropSelect[int_i].getLocation().y);
			rdoQryOnOff[int_i].setLocation(lblQueryCatFields[int_i].getLocation().x + lblQueryCatFields[int_i].getSize().width, 
					                           lblQueryCatFields[int_i].getLocation().y);
			rdoQryOnOff[int_i + intQryProps].setLocation(rdoQryOnOff[int_i].getLocation().x + rdoQryOnOff[int_i].getSize().width, 
					                           rdoQryOnOff[int_i].getLocation().y);
			}
			
			lblExpCatHeading.setLocation(5, 0);
			for (int int_i=0; int_i<intExpProps; int_i++) {
			chkExpPropSelect[int_i].setLocation(10, 50 + ( 30 * int_i ) );
			lblExpInfoIcon[int_i].setLocation(int_width - lblExpInfoIcon[int_i].getSize().width - 10, 50 + ( 30 * int_i ));
			lblExplorerCatFields[int_i].setLocation(5 + lblActive.getSize().width, chkExpPropSelect[int_i].getLocation().y);
			rdoExpOnOff[int_i].setLocation(lblExplorerCatFields[int_i].getLocation().x + lblExplorerCatFields[int_i].getSize().width, 
					                           lblExplorerCatFields[int_i].getLocation().y);
			rdoExpOnOff[int_i + intExpProps].setLocation(rdoExpOnOff[int_i].getLocation().x + rdoExpOnOff[int_i].getSize().width, 
					                           rdoExpOnOff[int_i].getLocation().y);
			}
			
			lblTlsCatHeading.setLocation(5, 0);
			for (int int_i=0; int_i<intTlsProps; int_i++) {
			chkTlsPropSelect[int_i].setLocation(10, 50 + ( 30 * int_i ) );
			lblTlsInfoIcon[int_i].setLocation(int_width - lblTlsInfoIcon[int_i].getSize().width - 10, 50 + ( 30 * int_i ));
			lblToolsCatFields[int_i].setLocation(5 + lblActive.getSize().width, chkTlsPropSelect[int_i].getLocation().y);
			rdoTlsOnOff[int_i].setLocation(lblToolsCatFields[int_i].getLocation().x + lblToolsCatFields[int_i].getSize().width, 
					                           lblToolsCatFields[int_i].getLocation().y);
			rdoTlsOnOff[int_i + intTlsProps].setLocation(rdoTlsOnOff[int_i].getLocation().x + rdoTlsOnOff[int_i].getSize().width, 
					                           rdoTlsOnOff[int_i].getLocation().y);
			}
			
			lblMscCatHeading.setLocation(5, 0);
			for (int int_i=0; int_i<intMscProps; int_i++) {
			chkMscPropSelect[int_i].setLocation(10, 50 + ( 30 * int_i ) );
			lblMscInfoIcon[int_i].setLocation(int_width - lblMscInfoIcon[int_i].getSize().width - 10, 50 + ( 30 * int_i ));
			lblMiscCatFields[int_i].setLocation(5 + lblActive.getSize().width, chkMscPropSelect[int_i].getLocation().y);
			rdoMscOnOff[int_i].setLocation(lblMiscCatFields[int_i].getLocation().x + lblMiscCatFields[int_i].getSize().width, 
					                           lblMiscCatFields[int_i].getLocation().y);
			rdoMscOnOff[int_i + intMscProps].setLocation(rdoMscOnOff[int_i].getLocation().x + rdoMscOnOff[int_i].getSize().width, 
					                           rdoMscOnOff[int_i].getLocation().y);
			}
			
		}
				
		/**
		 * Lines are drawn after super.paint, so they appear over the children: a dark line with a
		 * light line one pixel below it at y 20 and 21 across the width, and short ones at y 42
		 * and 43 beneath Active (0 to 50) and Info (the last 40 pixels).
		 */
		public void paint(Graphics grf) {
			
			super.paint(grf);
		
			if (booPaint) {
				
				int int_width  = getSize().width;
				grf.setColor(LINE_LT_GRAY);
				grf.drawLine(0,21,int_width,21);
				grf.drawLine(0,43,lblActive.getSize().width,43);
				grf.drawLine(int_width - 40,43,int_width,43);
							
				grf.setColor(LINE_DK_GRAY);
				grf.drawLine(0,20,int_width,20);
				grf.drawLine(0,42,lblActive.getSize().width,42);
				grf.drawLine(int_width - 40,42,int_width,42);
				
			}
			
		}

		public void mouseClicked(MouseEvent mev) {}

		/////////////////////////////
		///mouse entered/exited /////
		///show and hide the    /////
		///info popup           ///// 
		/////////////////////////////
		
		public void mouseEntered(MouseEvent mev) {
						
			// The event source is compared with every icon of every category, and the info text
			// with the same index as the matching icon is shown.
			for (int int_i=0; int_i<intButProps; int_i++) {
			
				if (mev.getSource().equals(lblButInfoIcon[int_i])) {
				
					owner.viewTxtInfoArea(true, strInfoBut[int_i]);
				
				}
			
			}
			
			for (int int_i=0; int_i<intQryProps; int_i++) {
				
				if (mev.getSource().equals(lblQryInfoIcon[int_i])) {
				
					owner.viewTxtInfoArea(true, strInfoQry[int_i]);
				
				}
			
			}
			
			for (int int_i=0; int_i<intExpProps; int_i++) {
				
				if (mev.getSource().equals(lblExpInfoIcon[int_i])) {
				
					owner.viewTxtInfoArea(true, strInfoExp[int_i]);
				
				}
			
			}
			
			for (int int_i=0; int_i<intTlsProps; int_i++) {
				
				if (mev.getSource().equals(lblTlsInfoIcon[int_i])) {
				
					owner.viewTxtInfoArea(true, strInfoTls[int_i]);
				
				}
			
			}
			
			for (int int_i=0; int_i<intMscProps; int_i++) {
				
				if (mev.getSource().equals(lblMscInfoIcon[int_i])) {
				
					owner.viewTxtInfoArea(true, strInfoMsc[int_i]);
				
				}
			
			}
					
		}
		
		/**
		 * Leaving any info icon hides the popup and clears its text.
		 */
		public void mouseExited(MouseEvent mev) {
						
			for (int int_i=0; int_i<intButProps; int_i++) {
			
				if (mev.getSource().equals(lblButInfoIcon[int_i])) {
				
					owner.viewTxtInfoArea(false, "");
				
				}
			
			}
		
			for (int int_i=0; int_i<intQryProps; int_i++) {
				
				if (mev.getSource().equals(lblQryInfoIcon[int_i])) {
				
					owner.viewTxtInfoArea(false, "");
				
				}
			
			}
			
			for (int int_i=0; int_i<intExpProps; int_i++) {
				
				if (mev.getSource().equals(lblExpInfoIcon[int_i])) {
				
					owner.viewTxtInfoArea(false, "");
				
				}
			
			}

			for (int int_i=0; int_i<intTlsProps; int_i++) {
				
				if (mev.getSource().equals(lblTlsInfoIcon[int_i])) {
				
					owner.viewTxtInfoArea(false, "");
				
				}
			
			}
			
			for (int int_i=0; int_i<intMscProps; int_i++) {
				
				if (mev.getSource().equals(lblMscInfoIcon[int_i])) {
				
					owner.viewTxtInfoArea(false, "");
				
				}
			
			}
			
		}

		public void mousePressed(MouseEvent mev) {}

		public void mouseReleased(MouseEvent mev) {}
		
		public void itemStateChanged(ItemEvent ie) {
			
			// All handling is skipped while preLoadProps fills the panel.
			if (!booPreLoad) {
			
			/////////////////
			// check boxes //
			/////////////////
			
			for (int int_i=0; int_i<intButProps; int_i++) {
				
			// Ticking enables the pair, selects On and stores true; unticking disables the pair
			// and removes the property.
			if (ie.getSource().equals(chkButPropSelect[int_i])) {
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					rdoButOnOff[int_i].setEnabled(true);
					rdoButOnOff[int_i+intButProps].setEnabled(true);
					// Selecting "On" fires no event when the radio is still "On" from before, so
					// ticking the box stores the explicit On here itself.
					rdoButOnOff[int_i].setSelected(true);
					props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strButPropNames[int_i], "true");
				} else if (ie.getStateChange() == ItemEvent.DESELECTED) {
					
					rdoButOnOff[int_i].setEnabled(false);
					rdoButOnOff[int_i+intButProps].setEnabled(false);
					props.remove(("dicomgroup[" + owner.getSelectedGroup() + "]." + strButPropNames[int_i]).toLowerCase(NCaseUI.getSystemLocale()));	
				}
				
			}			
				
			}
			
			// Query, Explorer, Tools and Misc check boxes follow the Buttons handling above with
			// their own arrays.
			for (int int_i=0; int_i<intQryProps; int_i++) {
				
				if (ie.getSource().equals(chkQryPropSelect[int_i])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						rdoQryOnOff[int_i].setEnabled(true);
						rdoQryOnOff[int_i+intQryProps].setEnabled(true);
						rdoQryOnOff[int_i].setSelected(true);
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strQryPropNames[int_i], "true");
					} else if (ie.getStateChange() == ItemEvent.DESELECTED) {
						
						rdoQryOnOff[int_i].setEnabled(false);
						rdoQryOnOff[int_i+intQryProps].setEnabled(false);
						props.remove(("dicomgroup[" + owner.getSelectedGroup() + "]." + strQryPropNames[int_i]).toLowerCase(NCaseUI.getSystemLocale()));	
					}
					
				}			
					
				}
			
			for (int int_i=0; int_i<intExpProps; int_i++) {
				
				if (ie.getSource().equals(chkExpPropSelect[int_i])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						rdoExpOnOff[int_i].setEnabled(true);
						rdoExpOnOff[int_i+intExpProps].setEnabled(true);
						rdoExpOnOff[int_i].setSelected(true);
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strExpPropNames[int_i], "true");
					} else if (ie.getStateChange() == ItemEvent.DESELECTED) {
						
						rdoExpOnOff[int_i].setEnabled(false);
						rdoExpOnOff[int_i+intExpProps].setEnabled(false);
						props.remove(("dicomgroup[" + owner.getSelectedGroup() + "]." + strExpPropNames[int_i]).toLowerCase(NCaseUI.getSystemLocale()));	
					}
					
				}			
					
			}
			
			for (int int_i=0; int_i<intTlsProps; int_i++) {
				
				if (ie.getSource().equals(chkTlsPropSelect[int_i])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						rdoTlsOnOff[int_i].setEnabled(true);
						rdoTlsOnOff[int_i+intTlsProps].setEnabled(true);
						rdoTlsOnOff[int_i].setSelected(true);
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strTlsPropNames[int_i], "true");
					} else if (ie.getStateChange() == ItemEvent.DESELECTED) {
						
						rdoTlsOnOff[int_i].setEnabled(false);
						rdoTlsOnOff[int_i+intTlsProps].setEnabled(false);
						props.remove(("dicomgroup[" + owner.getSelectedGroup() + "]." + strTlsPropNames[int_i]).toLowerCase(NCaseUI.getSystemLocale()));	
					}
					
				}			
					
			}
			
			for (int int_i=0; int_i<intMscProps; int_i++) {
				
				if (ie.getSource().equals(chkMscPropSelect[int_i])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						rdoMscOnOff[int_i].setEnabled(true);
						rdoMscOnOff[int_i+intMscProps].setEnabled(true);
						rdoMscOnOff[int_i].setSelected(true);
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strMscPropNames[int_i], "true");
					} else if (ie.getStateChange() == ItemEvent.DESELECTED) {
						
						rdoMscOnOff[int_i].setEnabled(false);
						rdoMscOnOff[int_i+intMscProps].setEnabled(false);
						props.remove(("dicomgroup[" + owner.getSelectedGroup() + "]." + strMscPropNames[int_i]).toLowerCase(NCaseUI.getSystemLocale()));	
					}
					
				}			
					
			}
			
			/////////////////
			//radio buttons//
			/////////////////
			
			for (int int_i=0; int_i<intButProps; int_i++) {
				
				// Selecting On stores true and selecting Off stores false; deselection events are
				// ignored because the partner's selection event carries the change.
				if (ie.getSource().equals(rdoButOnOff[int_i])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strButPropNames[int_i], "true");
					}
					
				}
				
				if (ie.getSource().equals(rdoButOnOff[int_i + intButProps])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strButPropNames[int_i], "false");
					}
					
				}
				
			}
			
			// The remaining categories follow the same On/Off handling with their own arrays and
			// property names.
			for (int int_i=0; int_i<intQryProps; int_i++) {
				
				if (ie.getSource().equals(rdoQryOnOff[int_i])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strQryPropNames[int_i], "true");
					}
					
				}
				
				if (ie.getSource().equals(rdoQryOnOff[int_i + intQryProps])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strQryPropNames[int_i], "false");
					}
					
				}
				
			}
			
			for (int int_i=0; int_i<intExpProps; int_i++) {
				
				if (ie.getSource().equals(rdoExpOnOff[int_i])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strExpPropNames[int_i], "true");
					}
					
				}
				
				if (ie.getSource().equals(rdoExpOnOff[int_i + intExpProps])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strExpPropNames[int_i], "false");
					}
					
				}
				
			}
			
			for (int int_i=0; int_i<intTlsProps; int_i++) {
				
				if (ie.getSource().equals(rdoTlsOnOff[int_i])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strTlsPropNames[int_i], "true");
					}
					
				}
				
				if (ie.getSource().equals(rdoTlsOnOff[int_i + intTlsProps])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strTlsPropNames[int_i], "false");
					}
					
				}
				
			}
			
			for (int int_i=0; int_i<intMscProps; int_i++) {
				
				if (ie.getSource().equals(rdoMscOnOff[int_i])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strMscPropNames[int_i], "true");
					}
					
				}
				
				if (ie.getSource().equals(rdoMscOnOff[int_i + intMscProps])) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						props.put("dicomgroup[" + owner.getSelectedGroup() + "]." + strMscPropNames[int_i], "false");
					}
					
				}
				
			}
			
			}
			
		}
		
	}
}
