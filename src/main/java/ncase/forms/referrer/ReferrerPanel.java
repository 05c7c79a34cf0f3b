/*
 * Builds a Swing panel for finding, browsing and editing referrers held in an organization tree,
 * and for passing a chosen referrer back to registered listeners. The search bar and the tree fill
 * a three-column table of matches. Selecting a row or a tree node fills the GPGroup panel. The
 * option buttons and the toolbar raise action commands that actionPerformed dispatches to dialogs
 * and then to OrganizationTree updates. The fields lastSearch, tree and gpGroup are shared by
 * these paths. The adjustingGPSelection flag stops the tree listener from undoing a selection made
 * from the table. Chart loading and CSV import run behind dialogs that report progress through
 * OrgTreeListener callbacks.
 */
package ncase.forms.referrer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

import ncase.swing.AddOrgDialog;
import ncase.swing.AddressPanel;
import ncase.swing.ButtonBar;
import ncase.swing.ButtonBarContainer;
import ncase.swing.DelOrgDialog;
import ncase.swing.LabelledPanel;
import ncase.swing.MappingDialog;
import ncase.swing.Monitor;
import ncase.swing.OrgTreeEvent;
import ncase.swing.OrgTreeListener;
import ncase.swing.OrganizationTree;
import ncase.swing.ReferrerSearchBar;
import ncase.swing.TreeActionProgressPanel;
import ncase.tree.RisListModel;
import ncase.tree.Thumbnail;
import ncase.util.DicomName;
import ncase.util.EmptyStringTokenizer;
import ncase.util.GPInfo;
import ncase.util.NCaseUI;
import ncase.util.SiteInfo;

//* This class implements the panel containing search for a
//* GP referrer functionality.
//*
public class ReferrerPanel extends JPanel implements ActionListener, ListSelectionListener, TreeSelectionListener, OrgTreeListener
{
	/**
	 * Names of the button groups in RefControls. disableAllEditButtons switches the whole
	 * EDIT_GROUP off in one call through setButtonGroupEnabled.
	 */
	protected static final String EDIT_GROUP = "Edit";
	protected static final String IMPORT_GROUP = "Import";
	protected static final String PUBLISH_GROUP = "Publish";
	protected static final String DISPLAY_GROUP = "Display";


	/**
	 * Holds the controls bar and the search bar. Its preferred height sets the height of the top
	 * strip in doLayout, and the split panes take the rest.
	 */
	private ButtonBarContainer bars;
	/**
	 * Set while a chart load is in progress. The end event in organizationUpdate and
	 * collapseDialog set it back to null. showLoadingDialog and gpsDeleted do nothing while it is
	 * null, and setOrgTreeEnabled starts a new load only when it is null.
	 */
	private LoadingDialog ld = null;
	/**
	 * Kept after an import starts so that isLoading and collapseDialog can see whether the import
	 * dialog is still showing.
	 */
	private ImportCSVDialog jd = null;
	/**
	 * Created on the first "showmap" command and reused afterwards, with only its title changed.
	 * collapseDialog hides it but keeps the reference.
	 */
	private MappingDialog md = null;
	/**
	 * Chooses two things. In setRis it decides whether the chart loads through a background
	 * LoadingDialog or directly. In the first doLayout it decides whether the tree column starts
	 * at a quarter of the width or at zero.
	 */
	private boolean orgTreeEnabled = true;
	/**
	 * The model last given to setRis. It is compared by reference to skip repeated calls, and
	 * openConnection reopens it.
	 */
	private RisListModel rlm = null;
	/**
	 * Makes doLayout place the split dividers only once, on the first pass with a non-zero size,
	 * so that a user's later divider moves are not reset.
	 */
	private boolean splitInitialized = false;
	/**
	 * The constructor replaces this with the split pane's own divider width. setOrgTreeEnabled can
	 * then restore it after hiding the tree set the divider size to 0.
	 */
	private int dividersize = 5;

	//## Top row of screen
	private ReferrerSearchBar searchbar;
	private RefControls controls;

	//## Second row of the screen
	// -> Tree editing & search panel
	private OrganizationTree tree;

	// -> Tree editing Table
	private Vector listeners;
	/**
	 * Rows are added as {name, code, address} from lastSearch. The code that fills the table
	 * builds row i from lastSearch[i].
	 */
	private DefaultTableModel gpTableModel;
	private ReferrerTable gpTable;
	private JScrollPane scrollableTable;
	private JSplitPane splitTree; // tree and tree-menu
	private JSplitPane gpData; // table and group editor
	/**
	 * Lower half of the gpData split. It shows the selected practice or group, its referrers, and
	 * the option buttons. The "addref" and "edit*" commands read their inputs from its current
	 * state.
	 */
	private GPGroup gpGroup;

	//## Privately stored info
	// rowIndex->GPInfo
	private GPInfo[] lastSearch = null;
	private boolean adjustingGPSelection; // this panel is calling set commands

	/**
	 * The two button bars are created before the tree and table. The whole layout is then done by
	 * hand in doLayout rather than by a layout manager.
	 */
	public ReferrerPanel()
	{
		super();
		listeners = new Vector();

		bars = new ButtonBarContainer();
		controls = new RefControls(this, this);
		controls.selectMediumButtons(true);
		bars.addButtonBar(controls, "Controls", 0);

		searchbar = new ReferrerSearchBar(this);
		searchbar.selectSmallButtons(true);
		bars.addButtonBar(searchbar, "Search", 1);
		add(bars);

		tree = new OrganizationTree(null);
		tree.addTreeSelectionListener(this);

		gpTableModel = new DefaultTableModel();
		gpTableModel .addColumn( NCaseUI.getTranslation("Name"));
		gpTableModel .addColumn( NCaseUI.getTranslation("ID"));
		gpTableModel .addColumn( NCaseUI.getTranslation("Address"));
		gpTable = new ReferrerTable(this, gpTableModel);
		gpTable.getTableHeader().setReorderingAllowed(true);
		scrollableTable = new JScrollPane( gpTable );
		gpGroup = new GPGroup(this, this);
		gpData = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollableTable, gpGroup);
		splitTree = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tree, gpData);

		// Remembered to restore the divider when the tree is shown again
		dividersize = splitTree.getDividerSize();
		add(splitTree);

		// With single selection, getMinSelectionIndex is the one selected row. This is the only
		// row that valueChanged and the delete command read.
		ListSelectionModel slect = gpTable.getSelectionModel();
		slect.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		slect.addListSelectionListener(this);
	}

	/**
	 * Passing the same model object again does nothing. When the tree is enabled, the chart loads
	 * on the LoadingDialog's thread and progress comes back through organizationUpdate. Otherwise
	 * setRisListModel is called directly on the calling thread.
	 */
	public void setRis( RisListModel in)
	{
		if( in == rlm) return;
		rlm = in;
		if( orgTreeEnabled)
		{
			// Looks for the nearest java.awt.Dialog that contains this panel. The class is found
			// once and cached in dialogClass. The result becomes the owner of the new
			// LoadingDialog.
			Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
			ld = new LoadingDialog(this, dlg, tree, rlm, this);
			ld.load();
			controls.setEditingOrg(true);
		} else
		{
			// Errors are only traced at level 2, so a failed open leaves the tree without a model
			// and gives no message to the user.
			try{ tree.setRisListModel(rlm, rlm.getApostropheEscapeChar(), this, false); }
			catch(Exception e)
			{ NCaseUI.trace("ReferrerPanel", "setRis failed to open ris:"+e, 2); }
			controls.setEditingOrg(false);
		}
	}

	/**
	 * Releases the tree's model. openConnection can reattach the same rlm later.
	 */
	public void closeConnection()
	{
		tree.closeRisListModel();
	}

	/**
	 * Reattaches the model last given to setRis. Any exception is only printed.
	 */
	public void openConnection()
	{
		if( rlm == null)
		{
			NCaseUI.trace("ReferrerPanel", "openConnection -  no Ris defined", 2);
			return;
		}
		try{ tree.setRisListModel(rlm, rlm.getApostropheEscapeChar(), this, false); }
		catch( Exception e){ e.printStackTrace(); }
	}

	//* Table selection listener:
	//* shows the practice of the selected referrer
	//*
	public void valueChanged(ListSelectionEvent qw)
	{
		// Intermediate events from a drag of the selection are skipped. The panel reacts once, to
		// the final selection.
		if( qw.getValueIsAdjusting()) return;

		int selected = gpTable.getSelectionModel().getMinSelectionIndex();
		if( selected < 0) return;

		// While this is true, valueChanged(TreeSelectionEvent) returns at once. Any tree selection
		// change caused by the calls below therefore leaves the table and lastSearch as they are.
		adjustingGPSelection = true;

		gpTable.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Assumes lastSearch has at least selected+1 entries. This holds when the table rows were
		// built from lastSearch.
		tree.makeReferrerVisible( lastSearch[selected]);
		SiteInfo g = tree.getGroupInfo(lastSearch[selected].practice);

		// List other referrers in the practice
		GPInfo[] ref = null;
		if( g != null) ref = tree.listGPsInPractice(
			lastSearch[selected].practice, g.address);

		// When the practice is unknown or lists nobody, only the selected referrer is shown.
		// Adding and deleting are switched off because there is no practice list to refresh.
		if( ref == null || ref.length < 1)
		{
			ref = new GPInfo[1];
			ref[0] = lastSearch[selected];
			controls.setAddReferrerEnabled(false);
			controls.setDeleteEnabled(false);
		} else
		{
			controls.setAddReferrerEnabled(true);
			controls.setDeleteEnabled(true);
		}

		// setGPList clears the current referrer, so setGPOfInterest has to come after it to select
		// and show the chosen one.
		gpGroup.setGPList(g, ref);
		gpGroup.setGPOfInterest( lastSearch[selected]);

		adjustingGPSelection = false;
		gpTable.setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	//* Tree selection listener:
	//* if a GP Practice is selected its GPs are listed
	//*
	public void valueChanged(TreeSelectionEvent ee)
	{
		// Tree selection that this panel causes itself while handling a table row is ignored.
		if( adjustingGPSelection) return;

		TreePath base = tree.getSelectionPath();
		if( base == null)
		{
			disableAllEditButtons();
			return;
		}

		// Clearing the search shows that the table now follows the tree rather than a query.
		searchbar.clearSearch();

		// has clicked on the same group again
		if( lastSearch != null)
		{
			// If the table's selected referrer already belongs to the node just chosen (its
			// practice equals the node code), the click is treated as the same group again. The
			// table is left untouched.
			int selectedRow = gpTable.getSelectionModel().getMinSelectionIndex();
			if( selectedRow >= 0 && selectedRow < lastSearch.length)
			{
				if( lastSearch[ selectedRow].practice.equals(
					tree.getCodeOfTail(base))) return;
			}
		}

		disableAllEditButtons();
		boolean listGPs = false;

		// The node type picks the enabled buttons. Types 2 and 99 allow adding organizations,
		// folders, practices and groups. Types 3 and 10 list their referrers and allow adding one.
		// Any other type only gets the delete button below.
		int pt = tree.getTypeOfTail(base);
		// Clears the old rows and the old lastSearch before the new node is examined, so a node
		// without referrers leaves an empty table.
		gpTableModel.setNumRows(0);
		lastSearch = null;
		switch( pt)
		{
			case 2:
			case 99:
				controls.setAddOrgEnabled(true);
				controls.setAddGroupEnabled(true);
				break;
			case 3:
			case 10:
				listGPs = true;
				controls.setAddReferrerEnabled(true);
				break;
		}

		// Any node below the root (path count above 1) can be deleted. The root never can.
		if( base.getPathCount() > 1)
			controls.setDeleteEnabled(true);

		if( !listGPs)
			gpGroup.setGPList( null, null);
		else
		{
			// List the GPs in the group and their addresses
			String codeOfTail = tree.getCodeOfTail(base);
			// When no SiteInfo exists for the code, lastSearch stays null. The group panel is then
			// cleared and no rows are added.
			SiteInfo g = tree.getGroupInfo(codeOfTail);
			if( g == null)
			{
				System.out.println("ReferrerPanel no practice for "+codeOfTail);
			} else lastSearch = tree.listGPsInPractice(codeOfTail, g.address);

			gpGroup.setGPList( g, lastSearch);
		}

		if( lastSearch != null)
		{
			// One array is reused for every row. DefaultTableModel.addRow copies the values into a
			// new row vector, so later writes do not change rows already added.
			String [] row = new String[3];
			for( int xe=0; xe < lastSearch.length; xe++)
			{
				row[0] = lastSearch[xe].name;
				row[1] = lastSearch[xe].code;
				row[2] = lastSearch[xe].address;
				gpTableModel.addRow(row);
			}
		}
	}

	/**
	 * Switches off every button in EDIT_GROUP: add folder, organization, practice, group, referrer
	 * and delete. The callers then enable the ones that fit the current selection.
	 */
	protected void disableAllEditButtons()
	{
		controls.setButtonGroupEnabled( EDIT_GROUP, false);
	}

	//* ActionListener interface
	//*
	public void actionPerformed(ActionEvent etype)
	{
		// The command strings come from RefControls, the option buttons, the select/cancel pair
		// and the search bar. Any command with no branch here is only printed.
		final String name = etype.getActionCommand();

		if( "importcsv".equals(name))
		{
			// The import dialog is modal, so show() returns only once it has been closed. jd is
			// kept so isLoading and collapseDialog can find it.
			Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
			jd = new ImportCSVDialog( this, dlg, NCaseUI.getTranslation("Import CSV"), tree);
			jd.pack();
			jd.show();
		} else
		if( "editorg".equals(name))
		{
			// Each of these two commands flips its own state, taken from the pressed state of its
			// toolbar button.
			setOrgTreeEnabled( !controls.isEditingOrg());
		} else
		if( "edittree".equals(name))
		{
			setTreeEditable( !controls.isEditingTree());
		} else
		if( "addref".equals(name))
		{
			// the selected GP shows the values to add.
			// can be a dummy one
			String groupID = gpGroup.getPracticeCode();

			// Groups and practices are of different types,
			// to determine if the added GP is a partner
			SiteInfo group = tree.getGroupInfo(groupID);

			// referrer is a record to add
			String refID = tree.getUniqueReferrerID();

			// open dialog to add a new referrer
			Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
			// Opens the dialog in add mode with a blank name, type "GP" and the senior box
			// unticked. Address and phones are prefilled from the group panel, which uses the
			// selected referrer's details or, if none is selected, the practice's.
			AddReferrerDialog jd = new AddReferrerDialog(
				this, dlg, false,
				refID, "",
				"GP", false, // new
				NCaseUI.getTranslation("Add Referrer"),
				gpGroup.getPracticeDescription(), group.siteType,
				gpGroup.getPracticeAddress(),
				gpGroup.getPracticePhones()
			);
			jd.pack();
			jd.show();

			// AddReferrerDialog is modal, so the code below runs after the user closes it.
			// getCancelled is true unless the Add button closed it.
			if( !jd.getCancelled())
			{
				refID = jd.getID();
				String name_ = jd.getName();
				String type = jd.getReferrerType();
				boolean isPartner = jd.getIsSenior();
				final String OP = "INSERTED";
				String status = OP;

				// A leading "P" marks a senior partner. For example "P/INSERTED" is read back by
				// getGPIsSenior and by the list renderer's icon and label.
				if( isPartner) status = "P/"+status;

				try
				{
					// The new referrer goes into the practice currently shown, under that
					// practice's parent. On success the group list is reloaded from the tree so
					// that it includes the new entry.
					tree.addReferrer( type, refID,
						name_, groupID, jd.getAddress(), jd.getPhones(),
						gpGroup.getPracticeParent(),
						status);

					// refresh
					searchbar.clearSearch();
					GPInfo[] gpList = tree.listGPsInPractice(groupID);
					gpGroup.setGPList( group, gpList);
					// Switching the edit buttons off after a successful change stops the same add
					// from being sent twice until the user selects something again.
					disableAllEditButtons(); // prevent double entry
				} catch( Exception ee)
				{ NCaseUI.trace("ReferrerPanel", "addReferrer failed:"+ee, 2); }
			}
		} else
		if( "showmap".equals(name))
		{
			// The postcode is taken from the practice address only. Without a practice it is null.
			String post = gpGroup.getPracticePostcode();
			// The map dialog is created once. On later calls it is only retitled for the practice
			// now shown.
			if( md == null)
			{
				Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
				md = new MappingDialog(dlg, gpGroup.getPracticeDescription(), true);
			} else md.setTitle( gpGroup.getPracticeDescription());

			md.setPostcode( post, gpGroup.getPracticeAddr());
			md.setVisible(true);
		} else
		if( "editsite".equals(name))
		{
			String groupID = gpGroup.getPracticeCode();
			SiteInfo group = tree.getGroupInfo(groupID);

			String dialogtitle = "Edit GP Practice";
			String type = "PRACTICE";
			// Site type 10 opens the dialog as a referrer group with type "GROUP". Every other
			// type is edited as "PRACTICE".
			if( group.siteType == 10)
			{
				dialogtitle = "Edit Referrer Group";
				type = "GROUP";
			}

			Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
			// The dialog is prefilled from the tree's SiteInfo for the shown code, not from the
			// group panel's labels.
			AddOrgDialog ado = new AddOrgDialog( dlg, true,
				group.code, group.name, group.address, group.phones,
				NCaseUI.getTranslation(dialogtitle),
				type, group.parentCode);
			ado.pack();
			ado.show();

			if( !ado.getCancelled())
			{
				String id = ado.getID();
				String name_ = ado.getName();

				try
				{
					// After the update, both lastSearch and the group panel are reloaded from the
					// tree, so they show the saved values.
					tree.updatePracticeOrGroup( id, name_, type, ado.getAddress(), ado.getPhones(), group.parentCode);

					// refresh
					searchbar.clearSearch();
					lastSearch = tree.listGPsInPractice(id);
					gpGroup.setGPList( tree.getGroupInfo(id), lastSearch);
					disableAllEditButtons(); // prevent double entry
				} catch( Exception ee)
				{ NCaseUI.trace("ReferrerPanel", "updatePractice failed:"+ee, 2); }
			}
		} else
		if( "editreferrer".equals(name))
		{
			// referrer is a record to add
			String groupID = gpGroup.getPracticeCode();
			SiteInfo group = tree.getGroupInfo(groupID);

			// edited referrer
			Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
			// Edit mode, with the ID field read-only. The dialog is prefilled with the current
			// referrer's ID, name, type and senior flag. Without a current referrer these are "",
			// "", "GP" and false.
			AddReferrerDialog jd = new AddReferrerDialog(
				this, dlg, true, // edit
				gpGroup.getGPID(), gpGroup.getGPName(),
				gpGroup.getReferrerType(), gpGroup.getGPIsSenior(),
				NCaseUI.getTranslation("Edit Referrer"),
				gpGroup.getPracticeDescription(), group.siteType,
				gpGroup.getPracticeAddress(),
				gpGroup.getPracticePhones());
			jd.pack();
			jd.show();

			if( !jd.getCancelled())
			{
				String id = jd.getID();
				String name_ = jd.getName();
				String type = jd.getReferrerType();
				boolean isPartner = jd.getIsSenior();
				final String OP = "UPDATED";
				String status = OP;

				// The same "P/" prefix rule as for adding, here on "UPDATED". The GP icon in the
				// list checks for either word.
				if( isPartner) status = "P/"+status;

				try
				{
					tree.updateReferrer(type, id,
						name_, groupID, jd.getAddress(), jd.getPhones(),
						gpGroup.getPracticeParent(),
						status);

					// refresh
					searchbar.clearSearch();
					GPInfo[] gpList = tree.listGPsInPractice(groupID);
					gpGroup.setGPList( group, gpList);
					disableAllEditButtons(); // prevent double entry
				} catch( Exception ee)
				{ NCaseUI.trace("ReferrerPanel", "updateReferrer failed:"+ee, 2); }
			}
		} else
		if( "addorg".equals(name))
		{
			Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
			// The new node gets an ID from tree.getUniqueOrgID. The selected node's name is passed
			// to the dialog.
			AddOrgDialog ado = new AddOrgDialog( dlg, false,
				tree.getUniqueOrgID(), "", "", "",
				NCaseUI.getTranslation("Add Organization"),
				"ORGANIZATION", tree.getSelectedNodeName());
			ado.pack();
			ado.show();

			if( !ado.getCancelled())
			{
				String id = ado.getID();
				String name_ = ado.getName();

				try
				{
					// Stored with type "ORG" as a child of the selected node's code.
					tree.addOrg( id, name_,
						"ORG", ado.getAddress(), tree.getSelectedNodeCode());
					// refresh
					searchbar.clearSearch();
				} catch( Exception ee)
				{ NCaseUI.trace("ReferrerPanel", "addOrganization failed:"+ee, 2); }
			}
		} else
		if( "addfolder".equals(name))
		{
			Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
			AddOrgDialog ado = new AddOrgDialog( dlg, false,
				tree.getUniqueOrgID(), "", "", "",
				NCaseUI.getTranslation("Add Folder"),
				"FOLDER", tree.getSelectedNodeName());
			ado.pack();
			ado.show();

			if( !ado.getCancelled())
			{
				String id = ado.getID();
				String name_ = ado.getName();

				try
				{
					// Folders use the same add call as organizations, with the type "FOLDER".
					tree.addOrg( id, name_,
						"FOLDER", ado.getAddress(), tree.getSelectedNodeCode());
					// refresh
					searchbar.clearSearch();
				} catch( Exception ee)
				{ NCaseUI.trace("ReferrerPanel", "addFolder failed:"+ee, 2); }
			}
		} else
		if( "addpractice".equals(name) || "addgrp".equals(name))
		{
			// Both commands share one dialog. "addgrp" switches the stored type to "GROUP" and
			// changes the title.
			String type = "PRACTICE";
			String dialogTitle = "Add GP Practice";
			if( "addgrp".equals(name))
			{
				type = "GROUP";
				dialogTitle = "Add Referrer Group";
			}

			Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
			AddOrgDialog ado = new AddOrgDialog( dlg, false,
				tree.getUniqueOrgID(), "", "", "",
				NCaseUI.getTranslation(dialogTitle),
				type, tree.getSelectedNodeName());
			ado.pack();
			ado.show();

			if( !ado.getCancelled())
			{
				String id = ado.getID();
				String name_ = ado.getName();

				try
				{
					// For example, a selected code "abc.gps" loses its last four characters and
					// becomes "abc". The new practice is then added to that node.
					String pco = tree.getSelectedNodeCode();

					// .gps is a virtual node for listing referrers
					// do not add to this, but to the parent.
					if( pco.endsWith(".gps"))
						pco = pco.substring(0, pco.length() - 4);

					tree.addPracticeOrGroup( id, name_,
						type, ado.getAddress(), ado.getPhones(), pco);
					// refresh
					searchbar.clearSearch();
					// The new practice is then shown in the group panel, with its referrer list
					// loaded from the tree.
					lastSearch = tree.listGPsInPractice(id);
					gpGroup.setGPList( tree.getGroupInfo(id), lastSearch);
				} catch( Exception ee)
				{ NCaseUI.trace("ReferrerPanel", "addPractice failed:"+ee, 2); }
			}
		} else
		if( "delete".equals(name))
		{
			// The referrer chosen in the group panel comes first. The selected table row is only
			// used when the group panel has no current referrer.
			GPInfo delgp = gpGroup.getGP();

			if( delgp == null)
			{
				int selectedRow = gpTable.getSelectionModel().getMinSelectionIndex();
				if( selectedRow >= 0)
					delgp = lastSearch[ selectedRow];
			}

			// single GP selected
			if( delgp != null)
			{
				String rname = delgp.name;
				int ret = JOptionPane.showConfirmDialog(
					this, "Are you sure you want to delete Referrer\n"
					+rname+"\nfrom your Organization?",
					"Confirm Delete",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
				// YES_OPTION is 0. Any other answer, or closing the box, returns without deleting.
				if( 0 != ret) return;

				// Switching delete off before the tree call stops a second delete of the same
				// entry while this one is in progress.
				controls.setDeleteEnabled(false);

				try
				{
					// After deleting, the tree selection and group panel are cleared. The table is
					// rebuilt by running the search bar's current query again.
					tree.deleteReferrer(delgp.code);
					gpTableModel.setNumRows(0);
					tree.setSelectionPath(null);
					gpGroup.setGPList( null, new GPInfo[0] );

					lastSearch = tree.findGPs(searchbar.getQuery());
					if( lastSearch != null)
					{
						String [] row = new String[3];
						for( int xe=0; xe< lastSearch.length; xe++)
						{
							row[0] = lastSearch[xe].name;
							row[1] = lastSearch[xe].code;
							row[2] = lastSearch[xe].address;
							gpTableModel.addRow(row);
						}
					}

				} catch( Exception ee)
				{ NCaseUI.trace("ReferrerPanel", "delete failed:"+ee, 2); }
				return;
			}

			// Nothing selected
			TreePath path = tree.getSelectionPath();
			if( path == null) return;
			// A path with fewer than two elements is the root, which is never deleted.
			if( path.getPathCount() < 2) return;

			// something in the tree is selected
			int ret = JOptionPane.showConfirmDialog(
				this, "Are you sure you want to delete \n"+tree.getSelectedNodeName()+"\nfrom your Organization?",
				"Confirm Delete",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
			if( 0 != ret) return;

			controls.setDeleteEnabled(false);

			// Deleting a node goes through DelOrgDialog, given the selected node's code and the
			// tree. The dialog carries out the removal.
			Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
			DelOrgDialog deldlg = new DelOrgDialog( dlg,
				NCaseUI.getTranslation("Delete"), tree, tree.getSelectedNodeCode());
			deldlg.pack();
			deldlg.show();
		} else
		if( "fullscreen".equals(name))
		{
			// Uses the first monitor whose bounds fully contain the dialog. If none contains it,
			// only the button state below is flipped.
			Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
			Rectangle dlgRect = dlg.getBounds();
			int mcount = Monitor.getMonitorCount();

			for( int xm=0; xm<mcount; xm++)
			{
				Rectangle mon = Monitor.getScreenBounds(xm);
				if( !mon.contains(dlgRect)) continue;

				// A pressed button means the dialog is currently fullscreen. Pressing again
				// restores the saved size, centred on that monitor. Otherwise the current size is
				// saved and the dialog fills the monitor.
				if( controls.getButtonPressed("fullscreen"))
				{
					int width = NCaseUI.getInteger("ReferrerManagement.width", 640);
					int height = NCaseUI.getInteger("ReferrerManagement.height", 480);

					// Example: on a monitor at 0,0 of 1920x1080 with the default 640x480, the
					// dialog goes to 640,300.
					dlg.setBounds(mon.x + (mon.width - width)/2,
						mon.y + (mon.height - height)/2,
						width, height);
				} else
				{
					// The panel's current size is stored as a property and read back when leaving
					// fullscreen. The first restore falls back to 640x480.
					Dimension dmn = getSize();
					NCaseUI.addProperty("ReferrerManagement.width", ""+dmn.width);
					NCaseUI.addProperty("ReferrerManagement.height", ""+dmn.height);

					dlg.setBounds(mon.x, mon.y,
						mon.width, mon.height);
				}
				break;
			}
			// The pressed state flips after the resize, so the next click takes the other branch.
			controls.setButtonPressed("fullscreen", !controls.getButtonPressed("fullscreen"));
		} else
		if( "search".equals(name))
		{
			// Clearing the tree selection fires valueChanged(TreeSelectionEvent), which returns
			// early when the path is null. The table is then refilled from the query.
			gpTableModel.setNumRows(0);
			tree.setSelectionPath(null);

			lastSearch = tree.findGPs(searchbar.getQuery());
			if( lastSearch != null)
			{
				String [] row = new String[3];
				for( int xe=0; xe< lastSearch.length; xe++)
				{
					row[0] = lastSearch[xe].name;
					row[1] = lastSearch[xe].code;
					row[2] = lastSearch[xe].address;
					gpTableModel.addRow(row);
				}
				// The widths are taken from the table's current width, split a quarter, a quarter
				// and a half. An 800-pixel table gives 200, 200 and 400.
				Dimension tsize = gpTable.getSize();
				gpTable.getColumnModel().getColumn(0).setPreferredWidth(tsize.width/4);
				gpTable.getColumnModel().getColumn(1).setPreferredWidth(tsize.width/4);
				gpTable.getColumnModel().getColumn(2).setPreferredWidth(tsize.width/2);
				gpTable.doLayout();
			}
		} else
		if( "select".equals(name))
		{
			// Only the group panel's current referrer is sent. With none selected,
			// notifyDataSelected does nothing.
			notifyDataSelected();
		} else
		if( "cancel".equals(name))
		{
			notifyCancel();
		} else System.out.println("ReferrerPanel command="+name);
	}

	/**
	 * Each listener receives the code, name, address, phones and practice code of the current
	 * referrer, in the order they were registered.
	 */
	protected void notifyDataSelected()
	{
		GPInfo sel = gpGroup.getGP();
		if( sel == null) return;

		for( int xe = 0; xe < listeners.size(); xe++)
		{
			ReferrerListener list = (ReferrerListener)listeners.elementAt(xe);
			list.dataSelected( sel.code, sel.name, sel.address, sel.phones, sel.practice);
		}
	}

	/**
	 * A cancel is sent as dataSelected with every argument null. Listeners tell it from a real
	 * selection by the null values.
	 */
	protected void notifyCancel()
	{
		for( int xe = 0; xe < listeners.size(); xe++)
		{
			ReferrerListener list = (ReferrerListener)listeners.elementAt(xe);
			list.dataSelected( null, null, null, null, null);
		}
	}

	/**
	 * Adding a listener that is already registered does nothing, so one listener is never called
	 * twice for one event.
	 */
	public void addReferrerListener( ReferrerListener list)
	{ if( !listeners.contains(list)) listeners.addElement(list); }

	public void removeReferrerListener( ReferrerListener list)
	{ listeners.remove(list); }

	public void removeAllReferrerListeners()
	{ listeners.clear(); }

	/**
	 * The bars take their preferred height at the top and the tree/table split fills the rest.
	 * Example: at 800x600 with 60-pixel bars, the split gets 800x540.
	 */
	public void doLayout()
	{
		Dimension r = getSize();
		Dimension dim;

		dim = bars.getPreferredSize();
		bars.setBounds(0,0, r.width,dim.height);

		splitTree.setBounds(0, dim.height, r.width, r.height-dim.height);

		// The dividers are placed once, when the panel first has a real size. Example: 800 wide
		// gives a tree divider at 200 (or 0 if the tree is hidden). A 540 high area gives a
		// table/group divider at 180.
		if( !splitInitialized && r.width > 0 && r.height > 0)
		{
			if( orgTreeEnabled)
				splitTree.setDividerLocation( r.width/4);
			else splitTree.setDividerLocation(0);

			gpData.setDividerLocation(
				(r.height - dim.height)/3);

			splitInitialized = true;
		}
	}

	/**
	 * The width is at least 640, and 480 is added below the bars. For example, bars of 500x60 give
	 * 640x540.
	 */
	public Dimension getPreferredSize()
	{
		Dimension m = bars.getPreferredSize();

		// At least 640 wide
		if( m.width < 640) m.width = 640;

		return new Dimension(m.width, m.height + 480);
	}

	// add search values to criteria
	public void searchByReferrerName( String gpName)
	{
		// Puts the name into the search bar and runs the same query and column sizing as the
		// "search" command, without any button press.
		searchbar.setReferrerName( gpName);

		gpTableModel.setNumRows(0);
		tree.setSelectionPath(null);

		lastSearch = tree.findGPs(searchbar.getQuery());
		if( lastSearch != null)
		{
			String [] row = new String[3];
			for( int xe=0; xe< lastSearch.length; xe++)
			{
				row[0] = lastSearch[xe].name;
				row[1] = lastSearch[xe].code;
				row[2] = lastSearch[xe].address;
				gpTableModel.addRow(row);
			}
			Dimension tsize = gpTable.getSize();
			gpTable.getColumnModel().getColumn(0).setPreferredWidth(tsize.width/4);
			gpTable.getColumnModel().getColumn(1).setPreferredWidth(tsize.width/4);
			gpTable.getColumnModel().getColumn(2).setPreferredWidth(tsize.width/2);
			gpTable.doLayout();
		}
	}

	//* org change listener implementation
	//*
	public void organizationUpdate(OrgTreeEvent evt)
	{
		// Event type 2 drops the loading dialog reference and enables Import CSV. For any other
		// event the loading dialog is shown, if one exists.
		if( evt.getEventType() == 2)
		{
			ld = null;
			controls.setButtonEnabled("importcsv", true);
			return;
		}

		if( ld == null) return; // not showing yet
		showLoadingDialog();
	}

	//* show GP deletion to user
	//*
	public void gpsDeleted( SiteInfo site, int cnt)
	{
		// The dialog is shown only while this panel is on screen. Deletions reported during
		// loading then become visible to the user.
		if( ld == null) return; // not showing yet
		if( isShowing() && !ld.isVisible())
			ld.show();

		showLoadingDialog();
	}

	//* show GP added or updated to user
	//*
	public void gpsAdded( SiteInfo site, int cnt)
	{ showLoadingDialog(); }

	/**
	 * Centres the loading dialog on the owning dialog the first time it must appear. Exceptions
	 * from the dialog calls are swallowed, so progress display never stops a load.
	 */
	protected void showLoadingDialog()
	{
		if( ld == null) return;

		Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);

		try{
			if( isShowing() && !ld.isVisible())
			{
				if( dlg != null)
				{
					Rectangle dlgRect = dlg.getBounds();
					Dimension ldsz = ld.getSize();
					// Example: an owner at 100,100 of 800x600 and a 300x100 loading dialog place
					// it at 350,350.
					ld.setLocation(
						dlgRect.x+(dlgRect.width - ldsz.width)/2,
						dlgRect.y+(dlgRect.height - ldsz.height)/2);
				} // set location
				ld.show();
			}
		} catch(Exception e){} // dialog problems
	}

	//* shows or hides the organization tree
	//*
	public void setOrgTreeEnabled(boolean in)
	{
		// Turning the tree on may start a chart load. That happens only when a model is set, no
		// load is running, and the tree reports no chart loaded.
		orgTreeEnabled = in;

		if( orgTreeEnabled && rlm != null && ld == null && !tree.getChartLoaded())
		{
			Dialog dlg = (Dialog)SwingUtilities.getAncestorOfClass( dialogClass==null? (dialogClass=classForName("java.awt.Dialog")):dialogClass, this);
			ld = new LoadingDialog(this, dlg, tree, rlm, this);
			ld.load();
		}

		if( orgTreeEnabled)
		{
			Dimension r = splitTree.getSize();
			int loc = splitTree.getLastDividerLocation();
			// A remembered divider at or below 0, or beyond half the width, is replaced by a
			// quarter. For an 800-wide split, a last location of 500 becomes 200.
			if( loc <= 0 || loc > r.width/2) loc = r.width/4;
			splitTree.setDividerLocation(loc);
			splitTree.setDividerSize(dividersize);
		} else
		{
			// Hiding sets both the divider location and its size to zero, so neither the tree nor
			// the divider can be seen or dragged.
			splitTree.setDividerLocation(0);
			splitTree.setDividerSize(0);
		}

		// Keeps the "Show Tree" button pressed state and the enabled state of "Edit Tree" in step
		// with the new value.
		controls.setEditingOrg(orgTreeEnabled);
	}

	/**
	 * Editing the tree and the "Edit Tree" button's pressed state are always set together.
	 */
	public void setTreeEditable( boolean in)
	{ tree.setEditable(in); controls.setEditingTree(in); }

	/**
	 * Passed through the group panel to show or hide the Select button.
	 */
	public void setSelectionMode( boolean in)
	{
		gpGroup.setSelectionMode(in);
	}

	//## Check if the loading or import dialogs are showing
	public boolean isLoading()
	{ return ((ld != null && ld.isVisible()) || (jd != null && jd.isVisible())); }

	//## Hide the map, loading and import dialogs
	public synchronized void collapseDialog()
	{
		// The map dialog is only hidden and kept for reuse. The loading and import dialogs are
		// dropped once hidden, so each new load or import builds a fresh one.
		if( md != null) md.setVisible(false);

		// and collapse the loading/import dialogs
		if( ld != null && ld.isVisible())
		{ ld.setVisible(false); ld = null; } // not used any more

		if( jd != null && jd.isVisible())
		{ jd.setVisible(false); jd = null; } // not used any more
	}

	/**
	 * Shows one practice or group: an address title on top, its referrer list on the left two
	 * thirds, and the option panel on the right. It holds the practice and the current referrer
	 * that the add, edit and map commands read.
	 */
	private static class GPGroup extends JPanel implements ListSelectionListener
	{
		private AddressPanel title;
		private JScrollPane scrollablelist;
		private JList list;
		private GPPrefsAndStatus contactDetails;
		private GPListPanel listPanel;
		/**
		 * Null when no practice is shown. The getters then return "", null or the listed defaults.
		 */
		private SiteInfo practice; // selected practice or group
		private final ReferrerPanel owner;

		public GPGroup(ReferrerPanel pp, ActionListener listen)
		{
			super();
			owner = pp;

			// With no layout manager, the children are placed only by this class's doLayout.
			setLayout(null); // manual setting
			practice = null;
			setBackground(  new Color(232, 233, 254));

			title = new AddressPanel( NCaseUI.getTranslation("Practice/Group"));
			add(title);

			list = new JList();
			list.addListSelectionListener(this);
			list.setCellRenderer(new GPCellRenderer(pp));
			scrollablelist = new JScrollPane( list);
			listPanel = new GPListPanel( pp, scrollablelist);
			add( listPanel);

			contactDetails = new GPPrefsAndStatus(pp, true, listen);
			add(contactDetails);
		}

		/**
		 * Passes the list's final selection to the option panel. An empty selection clears the
		 * current referrer there.
		 */
		public void valueChanged(ListSelectionEvent ee)
		{
			if( ee.getValueIsAdjusting()) return;
			if( list.getSelectedIndex() < 0) contactDetails.setGP(null);
			else
			{
				GPInfo g = (GPInfo)list.getSelectedValue();
				contactDetails.setGP(g);
			}
		}

		/**
		 * The current referrer is held by the option panel. Every getter that reads referrer
		 * fields goes through it.
		 */
		public GPInfo getGP()
		{ return contactDetails.getGP(); }

		public void setSelectionMode( boolean in)
		{
			contactDetails.setSelectionMode(in);
		}

		public String getGPID()
		{
			GPInfo gp = contactDetails.getGP();
			if( gp == null) return "";
			return gp.code;
		}

		public String getGPName()
		{
			GPInfo gp = contactDetails.getGP();
			if( gp == null) return "";
			return gp.name;
		}

		/**
		 * Falls back to "GP" when no referrer is current. This is the type an add dialog starts
		 * with.
		 */
		public String getReferrerType()
		{
			GPInfo gp = contactDetails.getGP();
			if( gp == null) return "GP";

			return gp.type;
		}

		public String getPracticeDescription()
		{ return title.getLine(0); }

		/**
		 * Takes the text after the last comma, trimmed, and accepts it only if it is 4 to 9
		 * characters long. Example: "a,b,ABC 123" gives "ABC 123". An address with no comma, or a
		 * last part of 3 characters, gives null.
		 */
		public String getPracticePostcode()
		{
			if( practice != null)
			{
				try
				{
					int lastIx = practice.address.lastIndexOf(",");
					if( lastIx < 0) return null;

					String p2 = practice.address.substring(lastIx+1).trim();
					if( p2.length() < 4 || p2.length() > 9) return null;
					return p2;
				} catch(Exception e){}

			}
			return null;
		}

		public String getPracticeCode()
		{
			if( practice != null) return practice.code;
			return "";
		}

		/**
		 * Without a practice this falls back to 3.
		 */
		public int getGroupType()
		{
			if( practice != null) return practice.siteType;
			return 3;
		}

		public String getPracticeParent()
		{
			if( practice != null) return practice.parentCode;
			return "";
		}

		/**
		 * True when the current referrer's status starts with "P", as in the "P/INSERTED" and
		 * "P/UPDATED" statuses written by this panel.
		 */
		public boolean getGPIsSenior()
		{
			GPInfo gp = contactDetails.getGP();
			if( gp == null) return false;

			return gp.status.startsWith("P");
		}

		/**
		 * Uses the referrer's phones when they are set. Otherwise it uses the practice's phones.
		 */
		public String getPracticePhones()
		{
			GPInfo gp = contactDetails.getGP();
			if( gp == null)
			{
				if( practice != null) return practice.phones;
				return "";
			}

			String ph = gp.phones;
			// Phones of 2 characters or fewer count as unset. For example ",,", the value
			// getPhones returns when phone, fax and mobile are all blank, falls back to the
			// practice.
			if( ph == null || ph.length() <= 2)
			{
				if( practice != null) ph = practice.phones;
				else ph = "";
			}
			return ph;
		}

		// address of the selected GP, or of the practice if none is selected
		public String getPracticeAddr()
		{
			GPInfo gp = contactDetails.getGP();
			String addr = "";

			if( gp == null)
			{
				if( practice == null) return "";
				addr = practice.address;
			} else addr = gp.address;

			return addr;
		}

		/**
		 * The address of the current referrer, or of the practice if there is none, split at
		 * commas into exactly six strings. Missing parts are "". The result lines up with
		 * AddReferrerPanel's six address fields.
		 */
		public String[] getPracticeAddress()
		{
			GPInfo gp = contactDetails.getGP();
			String addr;

			if( gp == null)
			{
				if( practice == null) return null;
				addr = practice.address;
			} else addr = gp.address;

			String[] tok = new String[6];
			EmptyStringTokenizer sel = new EmptyStringTokenizer( addr, ",");
			for( int xe = 0; xe < tok.length; xe++)
			{
				if( sel.hasMoreTokens()) tok[xe] = sel.nextToken();
				else tok[xe] = "";
			}

			return tok;
		}

		// list takes two thirds of the width
		public void doLayout()
		{
			// Title across the top, then the list on two thirds of the width and the options on
			// the rest. Example: 900 wide gives a 600-pixel list and 300 for the options.
			Dimension r = getSize();
			Dimension dim;

			dim = title.getPreferredSize();
			title.setBounds(0, 0, r.width, dim.height);
			title.doLayout();

			listPanel.setBounds(0, dim.height, (r.width*2)/3, r.height - dim.height);
			listPanel.doLayout();

			contactDetails.setBounds( (r.width*2)/3, dim.height, r.width - (r.width*2)/3,
				r.height - dim.height);
			contactDetails.doLayout();
		}

		public Dimension getPreferredSize()
		{ return new Dimension(1024, 150); }

		/**
		 * A null practice clears the title and disables the practice buttons. A null list shows an
		 * empty list.
		 */
		public void setGPList( SiteInfo practice, GPInfo[] gplist)
		{
			// The current referrer is cleared first, so a referrer from the previous practice can
			// never be edited or selected against the new one.
			contactDetails.setGP(null);
			contactDetails.setPractice(practice);
			this.practice = practice;
			if( gplist == null) list.setListData(new GPInfo[0]);
			else list.setListData(gplist);

			// The title reads "name (code)," followed by the address. The first line of the title
			// becomes the practice description used in dialog titles.
			if( practice != null) title.setAddress(
				practice.name + " (" + practice.code + "),"+ practice.address);
			else title.setAddress("");

			doLayout();
			repaint();
		}

		/**
		 * Selects the referrer in the list, scrolls it into view, and makes it the current one in
		 * the option panel.
		 */
		public void setGPOfInterest( GPInfo gp)
		{ list.setSelectedValue(gp, true); contactDetails.setGP( gp); }
	}

	/**
	 * Frames the scrolled referrer list with a titled border. It lays out its single child by hand
	 * to fill the space inside the insets.
	 */
	private static class GPListPanel extends LabelledPanel
	{
		private final ReferrerPanel owner;

		public GPListPanel(ReferrerPanel pp, Component c)
		{
			super( NCaseUI.getTranslation("Referrers in Group"));

			owner = pp;
			setOpaque(false);

			setLayout(null);
			add(c);
		}

		//## There is only 1 component which never changes
		public void doLayout()
		{
			// Sizing does nothing until the child has been added.
			if( getComponentCount() < 1) return;
			Dimension r = getSize();
			Insets ins = getInsets();

			getComponent(0).setBounds(ins.left, ins.top,
				r.width - (ins.left+ins.right), r.height - (ins.top+ins.bottom));
		}

		//## The panel has 1 component which never changes
		public Dimension getPreferredSize()
		{
			// The child's preferred size plus the border insets.
			if( getComponentCount() < 1) return new Dimension(0,0);
			Insets ins = getInsets();
			Dimension c = getComponent(0).getPreferredSize();

			c.width += (ins.left + ins.right);
			c.height += (ins.top + ins.bottom);

			return c;
		}
	}

	//### class GPCellRenderer
	//### for listing gps names, codes and dates

	private static class GPCellRenderer extends JPanel implements ListCellRenderer
	{
		/**
		 * One panel is reused to paint every cell in the list. Each call sets all four labels, so
		 * nothing is left over from the previous cell.
		 */
		private JLabel picture, name, dates, code;
		//## Need to highlight the selected entry
		private Color highlight;
		private final ReferrerPanel owner;

		public GPCellRenderer(ReferrerPanel pp)
		{
			super();
			owner = pp;

			setLayout(null);
			setOpaque(true);
			setBorder( BorderFactory.createLineBorder(Color.black));

			highlight = new Color(202,202,254); // light blue
			picture = new JLabel();
			add(picture);
			name = new JLabel();
			add(name);
			code = new JLabel();
			add(code);
			dates = new JLabel();
			add(dates);
		}

		//## implement interface
		//## list type: GPInfo
		public Component getListCellRendererComponent(
			JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
		{
			// Only the background changes with selection. Text stays black either way.
			if( isSelected)
			{
				setBackground(highlight);
				name.setForeground(Color.black);
				dates.setForeground(Color.black);
			} else
			{
				setBackground(Color.white);
				name.setForeground(Color.black);
				dates.setForeground(Color.black);
			}

			if( value instanceof GPInfo)
			{
				GPInfo gp = (GPInfo)value;
				picture.setIcon(getGPPicture(gp, null));
				String tname = gp.name;
				// Names containing "^" are reformatted through DicomName before they are shown.
				if( tname.indexOf("^") >= 0) tname = DicomName.getFormattedName(tname, false, true);

				// A status starting with "P" adds the translated "Senior Partner" to the name.
				if( gp.status != null && gp.status.startsWith("P"))
				{
					name.setText(tname+" ("+NCaseUI.getTranslation("Senior Partner")+")");
				} else name.setText( tname);

				code.setText( gp.code);

				// dates with removal date
				String dates_ = "From "+NCaseUI.getFormattedDate( gp.joinedPracticeDate);

				// Text after "-D" in the status is formatted as the end date. For example, a
				// status "X-D<date>" shows "From <joined> until <date>".
				int ea = -1;
				if( gp.status != null && (ea = gp.status.indexOf("-D")) >= 0)
				{
					dates_ += " until "+ NCaseUI.getFormattedDate(
						gp.status.substring(ea+2));
				}
				dates.setText( dates_);
			} else
			{
				picture.setIcon(null);
				name.setText(value.toString());
				code.setText("");
				dates.setText("");
			}

			return this;
		}

		/**
		 * Icon on the left, then three rows of equal height for name, code and dates. For a
		 * 40-pixel cell each row is 12 pixels high, starting at 2, 14 and 26.
		 */
		public void doLayout()
		{
			Dimension r = getSize();
			Dimension dim;
			int xe=0, ey=2, height;

			dim = picture.getPreferredSize();
			picture.setBounds( 0,4, dim.width, dim.height);
			xe = dim.width+6;

			height = (r.height - 4)/3;
			name.setBounds( xe, ey, r.width - (xe + 2), height);
			ey += height;
			code.setBounds( xe, ey, r.width - (xe + 2), height);
			ey += height;
			dates.setBounds( xe, ey, r.width - (xe + 2), height);
		}

		/**
		 * The icon's width plus the wider of the name and dates labels plus 8. The height is the
		 * icon height plus 8, with a minimum of 32.
		 */
		public Dimension getPreferredSize()
		{
			Dimension pdim = picture.getPreferredSize();
			Dimension ndim = name.getPreferredSize();
			Dimension ddim = dates.getPreferredSize();

			int hi=ndim.width;
			if( ddim.width > hi) hi = ddim.width;
			pdim.width += hi+8;
			pdim.height += 8;
			if( pdim.height < 32) pdim.height = 32;
			return pdim;
		}

		// icon for the referrer's status and type
		public Thumbnail getGPPicture( GPInfo top, Dimension sz)
		{
			// The checks run in a fixed order. A "-D" status gives the grey retired icon first.
			// Next, a "P" status gives the chief icon. After that the type is matched
			// case-insensitively, so "Consultant" from the add dialog matches CONSULTANT, while
			// "Other Medic" gets the fallback icon.
			Thumbnail thm=null;

			if( top.status != null && top.status.indexOf("-D") >= 0)
			{
				thm = new Thumbnail(NCaseUI.getIcon("retired.gif"));
				thm.setMonochrome(true);
			} else
			if( top.status != null && top.status.startsWith("P"))
			{
				thm = new Thumbnail(NCaseUI.getIcon("chief.gif"));
			} else
			if( "CONSULTANT".equalsIgnoreCase(top.type))
			{
				thm = new Thumbnail(NCaseUI.getIcon("consultant.gif"));
			} else
			if( "NMQR".equalsIgnoreCase(top.type))
			{
				thm = new Thumbnail(NCaseUI.getIcon("nmqr.gif"));
			} else
			if( "GP".equalsIgnoreCase(top.type))
			{
				// GPs whose status records an insert or update from this panel get a different
				// icon from other GPs.
				if( top.status != null &&
					(top.status.indexOf("INSERTED") >= 0 || top.status.indexOf("UPDATED") >= 0))
					thm = new Thumbnail(NCaseUI.getIcon("doctorok.gif"));
				else thm = new Thumbnail(NCaseUI.getIcon("doctor.gif"));
			} else
			{
				thm = new Thumbnail(NCaseUI.getIcon("otherreferrer.gif"));
			}

			if( sz != null) thm.setPreferredSize(sz);
			return thm;
		}
	}

	/**
	 * The right-hand option column: four command buttons and, when built with showSOrC, a
	 * Select/Cancel pair at the bottom. It holds the current referrer for the whole group panel.
	 */
	private static class GPPrefsAndStatus extends LabelledPanel
	{
		private TwoLabelsOneButton[] button;
		private SelectOrCancel sorc;
		private boolean selectMode;
		private GPInfo currentGP;
		private final ReferrerPanel owner;

		public GPPrefsAndStatus(ReferrerPanel pp, boolean showSOrC, ActionListener listen)
		{
			super( NCaseUI.getTranslation("Options"));

			owner = pp;
			sorc = null;
			currentGP = null;
			selectMode = showSOrC;
			setOpaque(false);

			setLayout(null);
			// These four arrays are parallel. Index i gives the label lines, command and icon of
			// button i, so button[2] is always "editreferrer".
			String lines[] =
			{
				"Practice/Group",
				"Practice Location",
				"Referrer",
				"Group & Referrer"
			};

			String lines2[] =
			{
				"Details & Preferences",
				"Maps & Directions",
				"Details & Preferences",
				"Stats"
			};

			String cmds[] =
			{
				"editsite",
				"showmap",
				"editreferrer",
				"stats"
			};

			String iconname[] =
			{
				"editsite",
				"showmap",
				"editperson",
				"stats"
			};

			// All buttons start disabled. setPractice and setGP enable the ones that apply.
			button = new TwoLabelsOneButton[cmds.length];
			Font f = new Font("Arial", Font.BOLD, 12);
			for( int xe = 0; xe < button.length; xe++)
			{
				button[xe] = new TwoLabelsOneButton(pp, iconname[xe], lines[xe], lines2[xe], cmds[xe], listen);
				button[xe].setFont(f);

				button[xe].setEnabled(false);
				add(button[xe]);
			}

			// sorc is created only in selection mode. setGP and setSelectionMode call it without a
			// null check.
			if( selectMode)
			{
				sorc = new SelectOrCancel( pp, listen);
				add(sorc);
			}
		}

		/**
		 * Editing and selecting are both allowed only for a referrer whose status has no "-D"
		 * marker. Select follows the edit button's state.
		 */
		public void setGP( GPInfo p)
		{
			currentGP = p;
			button[2].setEnabled( p != null && p.status.indexOf("-D") < 0);
			// sorc exists only when the panel was built with showSOrC true, which is how GPGroup
			// builds it. A referrer can be selected when one is shown, as it can be edited.
			sorc.setSelectEnabled(button[2].getEnabled());
		}

		public void setSelectionMode( boolean in)
		{ sorc.setSelectVisible(in); }

		public GPInfo getGP()
		{ return currentGP; }

		/**
		 * The practice and map buttons need a practice. The map button also needs street maps to
		 * be enabled.
		 */
		public void setPractice( SiteInfo p)
		{
			button[0].setEnabled( p != null);
			button[1].setEnabled( p != null && NCaseUI.getStreetmapsEnabled());
		}

		// intentionally ignored
		public void addActionListener(ActionListener al)
		{}

		/**
		 * The buttons are stacked from the top, each at its preferred height up to a shared limit,
		 * with 4 pixels between them. The Select/Cancel pair is pinned to the bottom.
		 */
		public void doLayout()
		{
			Dimension r = getSize();
			Insets ins = getInsets();
			Dimension dim;

			int ey = ins.top;
			int hi = r.height - ( ins.top + ins.bottom);
			int split = button.length;
			if( sorc != null)
			{
				dim = sorc.getPreferredSize();
				// The limit shares the height left after the select bar among the four buttons.
				// Example: 300 pixels inside and a 60-pixel bar give (300-64)/4-4 = 55.
				split = (hi - (dim.height+4))/button.length - 4;
			} else split = hi / button.length - 4;
			if( split < 1) return; // very small

			for( int xe=0; xe < button.length; xe++)
			{
				dim = button[xe].getPreferredSize();
				// A button taller than the limit is squeezed to the limit. The height it gives up
				// is not passed to the other buttons.
				if( dim.height > split)
				{
					button[xe].setBounds( ins.left, ey, r.width - (ins.left + ins.right), split);
					ey += split + 4;
				} else
				{
					button[xe].setBounds( ins.left, ey, r.width - (ins.left + ins.right), dim.height);
					ey += dim.height + 4;
				}
			}
			if( sorc != null)
			{
				dim = sorc.getPreferredSize();
				sorc.setBounds( ins.left, r.height - (dim.height+ins.bottom),
					r.width - (ins.left + ins.right), dim.height);
			}
		}
	}

	/**
	 * Select and Cancel buttons with icons. Both report to the given listener, which in this panel
	 * is the ReferrerPanel itself. Select starts disabled until a referrer that can be edited is
	 * current.
	 */
	private static class SelectOrCancel extends JPanel
	{
		private JButton select, cancel;
		private final ReferrerPanel owner;

		public SelectOrCancel(ReferrerPanel pp, ActionListener listen)
		{
			super();
			owner = pp;

			setLayout(null);
			setOpaque(false);

			Dimension iconSize = new Dimension(32, 32);

			Thumbnail sgp = new Thumbnail(NCaseUI.getIcon("referrer.gif"));
			sgp.setPreferredSize(iconSize);
			select = new JButton( NCaseUI.getTranslation("Select"), sgp);
			select.setActionCommand("select");
			select.setHorizontalTextPosition(JButton.CENTER);
			select.setVerticalTextPosition(JButton.BOTTOM);

			Thumbnail sgpro = new Thumbnail(NCaseUI.getIcon("referrerro.gif"));
			select.setRolloverIcon(sgpro);
			select.setRolloverEnabled(true);

			Thumbnail sgpd = new Thumbnail(NCaseUI.getIcon("referrer.gif"));
			sgpd.setPreferredSize(iconSize);
			sgpd.setEnabled(false);
			select.setDisabledIcon(sgpd);
			select.setEnabled(false);

			if( listen != null) select.addActionListener(listen);
			add(select);

			Thumbnail cgp = new Thumbnail(NCaseUI.getIcon("refcancel.gif"));
			cgp.setPreferredSize(iconSize);
			cancel = new JButton( NCaseUI.getTranslation("Cancel"), cgp);
			cancel.setActionCommand("cancel");
			cancel.setHorizontalTextPosition(JButton.CENTER);
			cancel.setVerticalTextPosition(JButton.BOTTOM);

			Thumbnail cgpro = new Thumbnail(NCaseUI.getIcon("refcancelro.gif"));
			cancel.setRolloverIcon(cgpro);
			cancel.setRolloverEnabled(true);

			if( listen != null) cancel.addActionListener(listen);
			add(cancel);
		}

		/**
		 * The two buttons side by side plus 12 pixels of spacing. The height is the select
		 * button's height plus 8.
		 */
		public Dimension getPreferredSize()
		{
			Dimension pdim, cdim;
			pdim = select.getPreferredSize();
			cdim = cancel.getPreferredSize();

			return new Dimension(pdim.width + cdim.width+12, pdim.height+8);
		}

		public void doLayout()
		{
			Dimension r = getSize();
			Dimension pdim, cdim;
			int space;

			cdim = cancel.getPreferredSize();
			// When Select is hidden, only Cancel is placed, in the bottom-right corner.
			if( !select.isVisible())
			{
				cancel.setBounds( r.width - (cdim.width + 4), r.height - (cdim.height+4),
					cdim.width, cdim.height);
				return;
			}

			pdim = select.getPreferredSize();
			// The free width is split in three. Example: 300 wide with 80 and 70-pixel buttons
			// gives 50, so Cancel sits at x=50 and Select at x=170. A non-positive value shrinks
			// both to a fifth of the width. A value wider than Cancel puts them together at the
			// right.
			space = (r.width - ( pdim.width + cdim.width))/3;

			// Too narrow
			if( space <= 0)
			{
				int align = r.width/5;
				cancel.setBounds( align, r.height - (align+4),
					align, align);
				select.setBounds( r.width - (align*2), r.height - (align+4),
					align, align);
			} else
			if( space > cdim.width)
			{
				cancel.setBounds( r.width - (cdim.width + 4), r.height - (cdim.height+4),
					cdim.width, cdim.height);
				select.setBounds( r.width - (cdim.width + pdim.width + 8), r.height - (pdim.height+4),
					pdim.width, pdim.height);
			} else
			{
				cancel.setBounds( space, r.height - (cdim.height+4),
					cdim.width, cdim.height);
				select.setBounds( r.width - (space + pdim.width), r.height - (pdim.height+4),
					pdim.width, pdim.height);
			}
		}

		public void setSelectEnabled(boolean in)
		{ select.setEnabled(in); }

		public void setSelectVisible(boolean in)
		{ select.setVisible(in); }
	}

	/**
	 * An icon button with two text lines beside it. Clicking a label fires the button, and
	 * hovering over any part turns the labels blue.
	 */
	private static class TwoLabelsOneButton extends JPanel implements MouseListener
	{
		private JLabel top, bot;
		private JButton button;
		private Thumbnail btn, robtn, disbtn;
		private Dimension pbsz;
		private Font pf, pfsm;
		private final ReferrerPanel owner;

		public TwoLabelsOneButton( ReferrerPanel pp, String iconName, String line1, String line2, String cmd, ActionListener l)
		{
			super();
			owner = pp;

			setLayout(null);
			setOpaque(false);
			pfsm = new Font("Arial", Font.PLAIN, 10);

			// The largest icon size. doLayout shrinks the icon to the panel height when the panel
			// is shorter.
			pbsz = new Dimension( 48, 48);

			btn = new Thumbnail(NCaseUI.getIcon(iconName+".gif"));
			button = new JButton( btn);
			button.setActionCommand( cmd);
			if( l != null) button.addActionListener(l);
			button.setContentAreaFilled( false);
			button.setBorderPainted( false);
			button.setFocusPainted(false);

			robtn = new Thumbnail(NCaseUI.getIcon(iconName+"ro.gif"));
			button.setRolloverIcon( robtn);
			button.setRolloverEnabled(true);

			disbtn = new Thumbnail(NCaseUI.getIcon(iconName+".gif"));
			disbtn.setEnabled(false);
			button.setDisabledIcon( disbtn);

			// The button and both labels share this listener, so the hover colour and the click
			// forwarding cover the whole row.
			button.addMouseListener(this);
			add( button);

			top = new JLabel( NCaseUI.getTranslation(line1));
			top.addMouseListener(this);
			add( top);

			bot = new JLabel( NCaseUI.getTranslation(line2));
			bot.addMouseListener(this);
			add( bot);

			setTheFont( null);
		}

		public void mousePressed(MouseEvent mv){}

		public void mouseClicked(MouseEvent mv)
		{
			// A click on either label is turned into a button click. Clicks on the button itself
			// already fire it.
			if( mv.getSource() != button) button.doClick();
		}

		public void mouseReleased(MouseEvent mv){}
		public void mouseExited(MouseEvent mv)
		{ top.setForeground(Color.black); bot.setForeground(Color.black); }

		public void mouseEntered(MouseEvent mv)
		{ top.setForeground(Color.blue); bot.setForeground(Color.blue); }

		/**
		 * The font given here is remembered in pf. doLayout can then return to it after it has
		 * switched to the small font.
		 */
		public void setFont( Font pft)
		{ pf = pft; setTheFont(pft); }

		// if pft ==null then the label's current font is used
		private void setTheFont( Font pft)
		{
			// setFont can run from the JPanel constructor before the labels exist. Nothing is done
			// until then.
			if( top == null) return;

			Font use = pft;
			if( use == null) use = top.getFont();

			// canDisplayUpTo returns -1 when the font can show all the text. Any other value asks
			// NCaseUI for a font that can, starting from the one in use.
			int rx = use.canDisplayUpTo(top.getText());
			if( rx >= 0) use = NCaseUI.getCapableFont( "referrer.font", top.getText(), use);
			top.setFont( use);

			// new font
			rx = use.canDisplayUpTo(bot.getText());
			if( rx >= 0) use = NCaseUI.getCapableFont( "referrer.font", bot.getText(), use);
			bot.setFont( use);
		}

		//## button square plus the wider label
		public Dimension getPreferredSize()
		{
			// Width is the 48-pixel icon plus the wider label plus 4. Height is the icon's 48.
			Dimension tdim = top.getPreferredSize();
			Dimension bdim = bot.getPreferredSize();
			Dimension bnsz = new Dimension( pbsz.width, pbsz.height); // must be clone

			if( tdim.width > bdim.width)
				bnsz.width += tdim.width;
			else bnsz.width += bdim.width;

			bnsz.width += 4;
			return bnsz;
		}

		/**
		 * Enables or disables the labels with the button, so a disabled option looks greyed across
		 * the whole row.
		 */
		public void setEnabled( boolean in)
		{
			button.setEnabled(in);

			if( top == null) return; // still being created

			top.setEnabled( in);
			bot.setEnabled( in);
		}

		public boolean getEnabled()
		{ return button.isEnabled(); }

		/**
		 * The icon is the smaller of the panel height and 48, and the text goes to its right.
		 */
		public void doLayout()
		{
			Dimension r = getSize();
			int height, need;

			height = r.height < pbsz.height? r.height: pbsz.height;

			Dimension bnsz = new Dimension(height, height); // must be clone
			btn.setPreferredSize(bnsz);
			robtn.setPreferredSize(bnsz);
			disbtn.setPreferredSize(bnsz);
			button.setBounds(0, 0, height, height);

			Font of = top.getFont();
			Dimension tdim;

			// Two lines need twice the font size plus 2. A 12-point font needs 28. In a 24-pixel
			// row this switches to the 10-point font, and hides the second line if two lines of
			// the label still do not fit.
			need = (of.getSize() + 2) * 2;
			if( pf != null)	need = (pf.getSize() + 2) * 2;

			if( need > height)
			{
				// try a small font size
				if( of.getSize() > 10)
				{
					setTheFont( pfsm);
					tdim = top.getPreferredSize();

					if( 2*tdim.height > height)
					{
						bot.setVisible(false);
					}
				} else
				{
					tdim = top.getPreferredSize();
					bot.setVisible(false);
				}
			}  else
			{
				// both labels fit
				bot.setVisible(true);
				// When both lines fit again, the font set by setFont is brought back after an
				// earlier switch to the small one.
				if( pf != null && !of.equals(pf)) setTheFont( pf);
				tdim = top.getPreferredSize();
			}

			// The second label goes directly below the first, one label height lower. When hidden
			// it still has bounds.
			top.setBounds( height+4, 4,
				r.width - (height+4), tdim.height);

			bot.setBounds( height+4, tdim.height+4,
				r.width - (height+4), tdim.height);
		}
	}

	/**
	 * The same renderer and editor are used for every cell, so all columns look alike and no cell
	 * can be edited.
	 */
	private static class ReferrerTable extends JTable
	{
		private ReferrerTCR tcr = null;
		private ReferrerTCE tce = null;
		private final ReferrerPanel owner;

		public ReferrerTable( ReferrerPanel pp, TableModel mod)
		{
			super(mod);
			owner = pp;

			// The renderer and editor are inner classes of ReferrerPanel, so they are created
			// through the panel instance.
			tcr = pp.new ReferrerTCR();
			tce = pp.new ReferrerTCE();
		}

		// implement interface
		//
		public TableCellRenderer getCellRenderer(int row, int col)
		{
			return tcr;
		}

		public TableCellEditor getCellEditor(int row, int col)
		{
			return tce;
		}
	}

	//### Cell editor that never allows editing
	//#######################
	private class ReferrerTCE implements TableCellEditor
	{
		/**
		 * The label is only returned if editing starts, and isCellEditable below always refuses.
		 */
		private JLabel cell;

		public ReferrerTCE()
		{
			cell = new JLabel();
			cell.setFont(new Font("Arial", Font.PLAIN, 12));
			cell.setForeground( Color.DARK_GRAY);
			cell.setBackground( Color.ORANGE);
		}

		//## interface implementation
		public Component getTableCellEditorComponent(JTable table,
			Object value, boolean isSelected, int row, int column)
		{
			// The cast expects string cell values, as the table model rows hold.
			cell.setText((String)value);
			return cell;
		}

		public void addCellEditorListener( CellEditorListener list){}
		public void removeCellEditorListener(CellEditorListener list){}

		// prevent popping up of temp editors
		public boolean isCellEditable(EventObject event){ return false; }
		/**
		 * With both checks false, clicks and key presses never start editing, and the editor never
		 * takes part in selection.
		 */
		public boolean shouldSelectCell(EventObject event){ return false; }

		public void cancelCellEditing(){}
		public Object getCellEditorValue(){ return null; }

		public boolean stopCellEditing(){ return false; }
	}
	//### Cell renderer
	//#######################
	private class ReferrerTCR
		implements TableCellRenderer
	{
		/**
		 * One label is reused to paint every cell.
		 */
		private JLabel cell = null;

		public ReferrerTCR()
		{
			cell = new JLabel();
			cell.setFont(new Font("Arial", Font.PLAIN, 12));
			cell.setForeground(Color.DARK_GRAY);
			cell.setBackground(Color.ORANGE);
		}

		//## implements interface
		//## names in the first column are formatted
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
		{
			String val = (String)value;
			// Only the name column is reformatted through DicomName, and only when the value holds
			// a "^".
			if( column == 0 && val.indexOf("^")>= 0)
			{
				DicomName dn = new DicomName( val);
				val = dn.getFormattedName(false);
			}

			cell.setText( val);
			// The label's orange background is painted only when it is opaque. Selected rows
			// therefore show orange, and the others let the table background show through.
			if( isSelected) cell.setOpaque(true);
			else cell.setOpaque(false);

			return cell;
		}
	}

	//############ Add Referrer Dialog
	private static class AddReferrerDialog extends JDialog implements ActionListener
	{
		/**
		 * Starts false. Only a button command other than "cancel" sets it, so closing the window
		 * any other way counts as cancelled.
		 */
		private boolean notCancelled;
		private final ReferrerPanel owner;

		//## Shows the referrer fields in text entries
		//## allowing editing of ID and fields
		public AddReferrerDialog( ReferrerPanel pp, Dialog p, boolean edit, String id, String name, String type, boolean isPartner, String title, String practice,
			int siteType, String [] addr, String phones)
		{
			// Modal with the owning dialog as parent. The caller's show() blocks until the dialog
			// is closed.
			super( p, title, true);
			owner = pp;

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			AddReferrerPanel panel = new AddReferrerPanel( pp, edit,
				id, name, type, isPartner, practice, siteType, this, addr, phones);
			setContentPane( panel);
			notCancelled = false;
		}

		// add or cancel
		public void actionPerformed(ActionEvent ee)
		{
			String cmd = ee.getActionCommand();
			// Any button hides and disposes the dialog. The caller then reads the values through
			// the getters, from the content pane that is kept.
			if( !"cancel".equals(cmd)) notCancelled = true;
			setVisible(false);
			dispose();
		}

		public String getID()
		{ return ((AddReferrerPanel)getContentPane()).getID(); }

		public boolean getIsSenior()
		{ return ((AddReferrerPanel)getContentPane()).getIsSenior(); }

		public String getName()
		{ return ((AddReferrerPanel)getContentPane()).getName(); }

		public String getReferrerType()
		{ return ((AddReferrerPanel)getContentPane()).getType(); }

		public String[] getAddress()
		{ return ((AddReferrerPanel)getContentPane()).getAddress(); }

		public String getPhones()
		{ return ((AddReferrerPanel)getContentPane()).getPhones(); }

		public boolean getCancelled()
		{ return (!notCancelled); }
	}

	private static class ImportCSVDialog extends JDialog implements ActionListener, OrgTreeListener
	{
		/**
		 * Set true once an import starts. It is never set back, even when the import ends.
		 */
		private boolean notCancelled;
		private OrganizationTree tree; // null once disposed
		private final ReferrerPanel owner;

		public ImportCSVDialog( ReferrerPanel pp, Dialog p, String title, OrganizationTree tree)
		{
			super( p, title, true);
			owner = pp;
			this.tree = tree;

			setContentPane( new ImportCSVPanel( pp, this));
			notCancelled = false;
		}

		//######## ACTION LISTENER
		// Cancel or import
		public void actionPerformed(ActionEvent ee)
		{
			// Cancel hides the dialog, stops the tree's loader and disposes it. Any other command
			// starts the import from the entered folder.
			String cmd = ee.getActionCommand();
			if( "cancel".equals(cmd))
			{
				setVisible(false);
				tree.cancelNACSLoader();
				dispose();
			} else
			{
				notCancelled = true;
				((ImportCSVPanel)getContentPane()).setLoading(true);

				String path = ((ImportCSVPanel)getContentPane()).getPath();
				// The path is saved as a local property before loading, so the next import dialog
				// opens with the same folder. Save errors are ignored.
				NCaseUI.addProperty( "ReferrerManager.importPath", path);
				try{
					NCaseUI.saveLocalProps();
				} catch(Exception e){}

				// This dialog is passed as the progress listener. Its organizationUpdate and
				// gpsAdded callbacks then update the panel.
				tree.loadNACSFiles( path, this);
			}
		}

		//######## ORG TREE LISTENER
		// shows each added site, closes when loading completes
		public void organizationUpdate( OrgTreeEvent evt)
		{
			// Events arriving once the dialog is hidden are dropped.
			if( !isVisible()) return;

			// After dispose has cleared tree, or on event type 2, the dialog hides and disposes.
			// Other events show the name of the site just added.
			if( tree == null || evt.getEventType() == 2)
			{
				setVisible(false);
				dispose();
			} else ((ImportCSVPanel)getContentPane()).addSite(evt.getSiteInfo());
		}

		public void gpsDeleted(SiteInfo site, int cnt){}

		//## show GP and referrers added
		public void gpsAdded( SiteInfo site, int cnt)
		{
			if( !isVisible()) return;
			((ImportCSVPanel)getContentPane()).addGPs(cnt);
		}

		/**
		 * Clears tree after disposing, so a later organizationUpdate that finds it visible closes
		 * the dialog instead of using the tree.
		 */
		public void dispose()
		{
			super.dispose();
			tree = null;
		}

		// add or cancel
		public boolean getCancelled()
		{ return (!notCancelled); }
	}

	/**
	 * The form behind AddReferrerDialog. The Add/Update button is enabled only while both the name
	 * and the ID have non-blank text.
	 */
	private static class AddReferrerPanel extends JPanel implements DocumentListener, ActionListener
	{
		private JLabel icon, practiceOrGroup;
		private JLabel refTypeLabel, idLabel;
		private JTextField id;
		private JLabel nameLabel;
		private JTextField name;
		private JButton addb, cancelb;
		private JComboBox refType;
		private JLabel[] addrLabel;
		private JTextField[] addr;
		private JLabel phoneLabel;
		private JTextField phone;
		private JLabel faxLabel;
		private JTextField fax;
		private JLabel mobLabel;
		private JTextField mob;
		private JLabel emailLabel;
		private JTextField email;
		private JCheckBox seniorPartner;
		private final ReferrerPanel owner;

		public AddReferrerPanel( ReferrerPanel pp, boolean edit, String id, String name, String type, boolean isPartner, String practice, int siteType,
			ActionListener listen, String[] addr, String phones)
		{
			super();
			owner = pp;

			setLayout(null);
			setBackground(Color.white);

			// Site type 3 gets one icon, any other type the group icon.
			if( siteType == 3)
				icon = new JLabel(NCaseUI.getIcon("editsitero.gif"));
			else icon = new JLabel(NCaseUI.getIcon("group.gif"));
			add(icon);

			refTypeLabel = new JLabel( NCaseUI.getTranslation("Referrer Type"));
			add( refTypeLabel);

			String [] refTypes =
			{
				"GP",
				"Consultant",
				"Other Medic",
				"NMQR"
			};
			refType = new JComboBox( refTypes);
			// The type passed in selects the matching entry. The combo box holds "GP",
			// "Consultant", "Other Medic" and "NMQR".
			refType.setSelectedItem(type);
			refType.addActionListener(this);
			add( refType);

			if( edit) practiceOrGroup = new JLabel(
				NCaseUI.getTranslation("At")+":"+practice);
			else practiceOrGroup = new JLabel(
				NCaseUI.getTranslation("To")+":"+practice);
			add( practiceOrGroup);

			seniorPartner = new JCheckBox(NCaseUI.getTranslation("Senior Partner"));
			seniorPartner.setOpaque(false);
			seniorPartner.setSelected(isPartner);
			seniorPartner.addActionListener(this);
			add(seniorPartner);

			nameLabel = new JLabel( NCaseUI.getTranslation("Name"));
			add( nameLabel);
			this.name = new JTextField( name);
			this.name.getDocument().addDocumentListener( this);
			this.name.setBackground( Color.yellow);
			add( this.name);

			idLabel = new JLabel( NCaseUI.getTranslation("ID"));
			add( idLabel);
			this.id = new JTextField( id);
			// In edit mode the ID cannot change, since it names the record to update. In add mode
			// it is highlighted in yellow like the name.
			if( edit) this.id.setEditable(false);
			else this.id.setBackground( Color.yellow);
			this.id.getDocument().addDocumentListener( this);
			add( this.id);

			String[] addrLabels =
			{
				"Address 1",
				"Address 2",
				"Address 3",
				"Town/City",
				"County",
				"Postcode"
			};

			addrLabel = new JLabel[addrLabels.length];
			this.addr = new JTextField[addrLabels.length];
			for( int xe=0; xe<this.addr.length; xe++)
			{
				addrLabel[xe] = new JLabel( NCaseUI.getTranslation(addrLabels[xe]));
				add( addrLabel[xe]);

				// Each given address part is trimmed into its field. Missing parts leave the field
				// empty.
				if( addr != null && addr.length > xe)
				{
					this.addr[xe] = new JTextField( addr[xe].trim());
				} else this.addr[xe] = new JTextField();

				this.addr[xe].getDocument().addDocumentListener(this);
				add( this.addr[xe]);
			}

			phoneLabel = new JLabel( NCaseUI.getTranslation("Phone"));
			add( phoneLabel);
			phone = new JTextField();
			phone.getDocument().addDocumentListener(this);
			add( phone);

			faxLabel = new JLabel( NCaseUI.getTranslation("Fax"));
			add( faxLabel);
			fax = new JTextField();
			fax.getDocument().addDocumentListener(this);
			add( fax);

			mobLabel = new JLabel( NCaseUI.getTranslation("Mobile"));
			add( mobLabel);
			mob = new JTextField();
			mob.getDocument().addDocumentListener(this);
			add( mob);

			emailLabel = new JLabel( NCaseUI.getTranslation("Email"));
			emailLabel.setEnabled(false);
			add( emailLabel);
			email = new JTextField();
			email.getDocument().addDocumentListener(this);
			email.setEnabled(false);
			add( email);

			// Phones are read as "phone,fax,mobile". An exception from the tokenizer stops the
			// filling, leaving the later fields empty.
			if( phones != null)
			{
				EmptyStringTokenizer st = new EmptyStringTokenizer( phones, ",");
				try{
					phone.setText( st.nextToken());
					fax.setText( st.nextToken());
					mob.setText( st.nextToken());
				} catch(Exception e){}
			}

			Dimension iconSize = new Dimension(32,32);

			Thumbnail sgp = new Thumbnail(NCaseUI.getIcon("addperson.gif"));
			sgp.setPreferredSize( iconSize);
			if( edit) addb = new JButton( NCaseUI.getTranslation("Update"), sgp);
			else addb = new JButton( NCaseUI.getTranslation("Add"), sgp);

			addb.setActionCommand("add");
			addb.setHorizontalTextPosition( JButton.CENTER);
			addb.setVerticalTextPosition( JButton.BOTTOM);
			addb.addActionListener( listen);

			Thumbnail sgpd = new Thumbnail(NCaseUI.getIcon("addperson.gif"));
			sgpd.setEnabled(false);
			addb.setDisabledIcon( sgpd);
			sgpd.setPreferredSize( iconSize);
			addb.setEnabled(false);

			add( addb);

			Thumbnail cgp = new Thumbnail(NCaseUI.getIcon("cancelperson.gif"));
			cgp.setPreferredSize( iconSize);
			cancelb = new JButton( NCaseUI.getTranslation("Cancel"), cgp);
			cancelb.setActionCommand("cancel");
			cancelb.setHorizontalTextPosition( JButton.CENTER);
			cancelb.setVerticalTextPosition( JButton.BOTTOM);
			cancelb.addActionListener( listen);
			add( cancelb);
		}

		// comboBox
		//disable if empty
		public void actionPerformed(ActionEvent ee)
		{
			// Listeners can fire before the button is built. Afterwards each change re-checks that
			// the trimmed name and ID are both non-empty.
			if( addb == null) return; // still being created
			addb.setEnabled(
				name.getText().trim().length() > 0 &&
				id.getText().trim().length() > 0);
		}

		// disable if empty
		public void removeUpdate( DocumentEvent ee)
		{
			if( addb == null) return; // still being created
			addb.setEnabled(
				name.getText().trim().length() > 0 &&
				id.getText().trim().length() > 0);
		}

		public void insertUpdate( DocumentEvent ee)
		{
			if( addb == null) return; // still being created
			addb.setEnabled(
				name.getText().trim().length() > 0 &&
				id.getText().trim().length() > 0);
		}

		public void changedUpdate( DocumentEvent ee)
		{
			if( addb == null) return; // still being created
			addb.setEnabled(
				name.getText().trim().length() > 0 &&
				id.getText().trim().length() > 0);
		}

		public String getID()
		{ return id.getText(); }

		public boolean getIsSenior()
		{ return seniorPartner.isSelected(); }

		public String getName()
		{ return name.getText(); }

		public String getType()
		{ return (String)refType.getSelectedItem();}

		/**
		 * Returns the six address fields untrimmed, in the same order as getPracticeAddress.
		 */
		public String[] getAddress()
		{
			String []lines = new String[addr.length];
			for (int x = 0; x < lines.length; x++)
				lines[x] = addr[x].getText();

			return lines;
		}

		/**
		 * Joins the three numbers with commas, so blank fields give ",,". getPracticePhones treats
		 * that as unset.
		 */
		public String getPhones()
		{ return phone.getText() + ","+ fax.getText() + ","+ mob.getText(); }

		/**
		 * The icon and practice line go on top. Below it, every label is right-aligned to a column
		 * 16 pixels wider than the widest label. Fields stretch from there to the right edge, and
		 * the two buttons sit in the bottom-right corner.
		 */
		public void doLayout()
		{
			Dimension r = getSize();
			Dimension idim, dim;
			int ex=2, ey=4, dw;

			idim = icon.getPreferredSize();
			icon.setBounds(ex,ey, idim.width, idim.height);

			dim = practiceOrGroup.getPreferredSize();
			practiceOrGroup.setBounds( ex+idim.width+2, ey, dim.width, dim.height);
			ey +=  (idim.height+12);

			int ex2 = 0;
			for( int xe=0; xe < getComponentCount(); xe++)
			{
				Component c = getComponent(xe);
				if( c instanceof JLabel && c != icon && c != practiceOrGroup)
				{
					dim = c.getPreferredSize();
					if( dim.width > ex2) ex2 = dim.width;
				}
			}
			// Example: a widest label of 70 pixels puts the label/field boundary at 86, and fields
			// start at 88.
			ex = ex2 + 16;

			dim = refTypeLabel.getPreferredSize();
			dw = dim.width;
			refTypeLabel.setBounds(ex-dw, ey, dim.width, dim.height);
			dim = refType.getPreferredSize();
			refType.setBounds( ex+2, ey, dim.width, dim.height);
			dim = seniorPartner.getPreferredSize();
			seniorPartner.setBounds( ex+refType.getPreferredSize().width+8, ey, dim.width, dim.height);
			ey += (refType.getPreferredSize().height + 2);

			Dimension cdim = id.getPreferredSize();
			dim = idLabel.getPreferredSize();
			idLabel.setBounds( ex-dim.width, ey, dim.width, cdim.height);
			id.setBounds(ex+2, ey, r.width-(ex+4), cdim.height);
			ey += (cdim.height + 2);

			dim = nameLabel.getPreferredSize();
			nameLabel.setBounds( ex-dim.width, ey, dim.width, cdim.height);
			name.setBounds(ex+2, ey, r.width-(ex+4), cdim.height);
			ey += (cdim.height + 2);

			for( int xe=0; xe < addr.length; xe++)
			{
				dim = addrLabel[xe].getPreferredSize();
				addrLabel[xe].setBounds( ex-dim.width, ey, dim.width, cdim.height);
				addr[xe].setBounds(ex+2, ey, r.width-(ex+4), cdim.height);
				ey += (cdim.height + 2);
			}

			dim = phoneLabel.getPreferredSize();
			phoneLabel.setBounds( ex-dim.width, ey, dim.width, cdim.height);
			phone.setBounds(ex+2, ey, r.width-(ex+4), cdim.height);
			ey += (cdim.height + 2);

			dim = faxLabel.getPreferredSize();
			faxLabel.setBounds( ex-dim.width, ey, dim.width, cdim.height);
			fax.setBounds(ex+2, ey, r.width-(ex+4), cdim.height);
			ey += (cdim.height + 2);

			dim = mobLabel.getPreferredSize();
			mobLabel.setBounds( ex-dim.width, ey, dim.width, cdim.height);
			mob.setBounds(ex+2, ey, r.width-(ex+4), cdim.height);
			ey += (cdim.height + 2);

			dim = emailLabel.getPreferredSize();
			emailLabel.setBounds( ex-dim.width, ey, dim.width, cdim.height);
			email.setBounds(ex+2, ey, r.width-(ex+4), cdim.height);

			// Cancel uses the Add button's size and is placed just to its left.
			dim = addb.getPreferredSize();
			addb.setBounds(
				r.width-(dim.width+2), r.height-(dim.height+2),
				dim.width, dim.height);

			cancelb.setBounds( r.width-(2*dim.width+6), r.height-(dim.height+2),
				dim.width, dim.height);
		}

		public Dimension getPreferredSize()
		{ return new Dimension(370, 430); }
	}

	/**
	 * Form inside ImportCSVDialog. It collects a folder path, then shows progress text in place of
	 * the path once loading starts.
	 */
	private static class ImportCSVPanel extends JPanel implements ActionListener
	{
		private JLabel icon, pathLabel;
		private JTextField path;
		private JLabel aSite;
		private JButton gob, cancelb, browse;
		private int totalGPs;
		private final ReferrerPanel owner;

		public ImportCSVPanel( ReferrerPanel pp, ActionListener listen)
		{
			super();
			owner = pp;
			totalGPs = 0;

			setLayout(null);
			setBackground(Color.white);

			icon = new JLabel(NCaseUI.getIcon("editsitero.gif"));
			add(icon);

			pathLabel = new JLabel( NCaseUI.getTranslation("Path"));
			add( pathLabel);

			// Defaults to the last folder saved by ImportCSVDialog, with "E:" used when no
			// property is set.
			String pathValue = NCaseUI.getString("ReferrerManager.importPath","E:");
			path = new JTextField( pathValue);
			add( path);

			aSite = new JLabel();
			aSite.setVisible(false);
			add(aSite);

			Dimension iconSize = new Dimension(32,32);

			Thumbnail sgp = new Thumbnail(NCaseUI.getIcon("addperson.gif"));
			sgp.setPreferredSize( iconSize);
			gob = new JButton( NCaseUI.getTranslation("Import"), sgp);
			gob.setActionCommand("import");
			gob.setHorizontalTextPosition( JButton.CENTER);
			gob.setVerticalTextPosition( JButton.BOTTOM);
			gob.addActionListener( listen);

			Thumbnail sgpd = new Thumbnail(NCaseUI.getIcon("addperson.gif"));
			sgpd.setEnabled(false);
			sgpd.setPreferredSize( iconSize);
			gob.setDisabledIcon( sgpd);
			add( gob);

			Thumbnail cgp = new Thumbnail(NCaseUI.getIcon("cancelperson.gif"));
			cgp.setPreferredSize( iconSize);
			cancelb = new JButton( NCaseUI.getTranslation("Cancel"), cgp);
			cancelb.setActionCommand("cancel");
			cancelb.setHorizontalTextPosition( JButton.CENTER);
			cancelb.setVerticalTextPosition( JButton.BOTTOM);
			cancelb.addActionListener( listen);
			add( cancelb);

			Thumbnail rgp = new Thumbnail(NCaseUI.getIcon("filestore.gif"));
			rgp.setPreferredSize( iconSize);
			browse = new JButton( NCaseUI.getTranslation("Browse"), rgp);
			browse.setActionCommand("browse");
			browse.setHorizontalTextPosition( JButton.CENTER);
			browse.setVerticalTextPosition( JButton.BOTTOM);
			browse.addActionListener( this);

			Thumbnail rgpd = new Thumbnail(NCaseUI.getIcon("filestore.gif"));
			rgpd.setEnabled(false);
			rgpd.setPreferredSize( iconSize);
			browse.setDisabledIcon( rgpd);
			add( browse);
		}

		// Browse for the import folder
		public void actionPerformed( ActionEvent ee)
		{
			// Only Browse is wired here. The chooser opens at the current path and accepts folders
			// only, and approving fills in the path field.
			JFileChooser fc = new JFileChooser( path.getText());
			fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY);
			if( fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			{ path.setText( fc.getSelectedFile().getPath()); }
		}

		// swaps the path entry for the progress label
		public void setLoading( boolean in)
		{
			// While loading, Import and Browse are disabled and the path row is swapped for the
			// progress label. Cancel stays usable.
			gob.setEnabled(!in);
			browse.setEnabled(!in);
			path.setVisible(!in); pathLabel.setVisible( !in);
			aSite.setVisible( in);
		}

		public void addSite( SiteInfo si)
		{ aSite.setText("Added:"+ si.name); }

		/**
		 * Adds each batch to a running total, so the label shows the sum across all callbacks.
		 */
		public void addGPs( int cnt)
		{
			totalGPs += cnt;
			aSite.setText("GPs & Referrers Added:"+ totalGPs);
		}

		public String getPath()
		{ return path.getText();}

		/**
		 * All three buttons use Browse's preferred size. From the right edge they are Import,
		 * Cancel and Browse, each 4 pixels apart.
		 */
		public void doLayout()
		{
			Dimension r = getSize();
			Dimension idim, dim;
			int ex=2, ey=4, dw;

			idim = icon.getPreferredSize();
			icon.setBounds(ex,ey, idim.width, idim.height);
			ey +=  (idim.height+4);

			dim = pathLabel.getPreferredSize();
			Dimension cdim = path.getPreferredSize();

			dw = dim.width + 16;
			pathLabel.setBounds(ex, ey, dim.width, cdim.height);
			path.setBounds(dw+2, ey, r.width-(dw+4), cdim.height);
			aSite.setBounds(ex, ey, r.width-(ex+4), dim.height);

			dim = browse.getPreferredSize();
			gob.setBounds(
				r.width-(dim.width+2), r.height-(dim.height+2),
				dim.width, dim.height);

			cancelb.setBounds( r.width-(2*dim.width+6), r.height-(dim.height+2),
				dim.width, dim.height);

			browse.setBounds( r.width-(3*dim.width+10), r.height-(dim.height+2),
				dim.width, dim.height);
		}

		public Dimension getPreferredSize()
		{ return new Dimension(404, 200); }
	}

	/**
	 * A non-modal progress dialog that loads the chart on its own thread. It passes every callback
	 * on to the panel's listener and closes itself on the end event.
	 */
	private static class LoadingDialog extends JDialog implements OrgTreeListener, Runnable
	{
		private TreeActionProgressPanel tapp;
		private OrganizationTree tree;
		private RisListModel rlm;
		private Thread loader;
		private OrgTreeListener listener;
		private final ReferrerPanel owner;

		public LoadingDialog( ReferrerPanel pp, Dialog p, OrganizationTree t, RisListModel rlm, OrgTreeListener listener)
		{
			// Non-modal, so the panel stays usable and can show or hide it while loading runs.
			super( p, NCaseUI.getTranslation("Loading Organization Chart")+"...", false);

			owner = pp;
			setResizable(false);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			tree = t;
			this.rlm = rlm;
			this.listener = listener;

			tapp = new TreeActionProgressPanel( NCaseUI.getTranslation("Loaded"), null);
			setContentPane( tapp);
			setSize( tapp.getPreferredSize());
		}

		/**
		 * Synchronized, and it returns once a thread exists, so a dialog starts at most one load.
		 */
		public synchronized void load()
		{
			if( loader != null) return;
			loader = new Thread(this);
			loader.start();
		}

		//## Loads the chart, reporting progress to this dialog
		public void run()
		{
			// Runs on the loader thread. Tree updates and the callbacks below therefore arrive off
			// the Swing event thread.
			try{ tree.setRisListModel(rlm, rlm.getApostropheEscapeChar(), this);}
			catch( Exception e){ e.printStackTrace(); }
		}

		public void organizationUpdate( OrgTreeEvent evt)
		{
			if( tree == null) return; // disposed
			// The panel's listener is told first, because dispose below clears listener. Event
			// type 2 then closes this dialog, and other events update the progress panel.
			if( listener != null) listener.organizationUpdate(evt);

			if( evt.getEventType() == 2)
			{
				dispose();
				setVisible(false);
				if( tree != null) tree.removeTreeListener(this);
			} else if( tapp != null) tapp.organizationUpdate( evt);
		}

		public void gpsDeleted(SiteInfo site, int cnt)
		{
			if( listener != null) listener.gpsDeleted(site, cnt);
			tapp.gpsDeleted(site, cnt);
		}

		public void gpsAdded( SiteInfo site, int cnt)
		{
			if( listener != null) listener.gpsAdded(site, cnt);
			tapp.gpsAdded(site, cnt);
		}

		/**
		 * Clears every reference after disposing. organizationUpdate then sees a null tree and
		 * ignores later events.
		 */
		public void dispose()
		{
			super.dispose();
			tapp = null;
			tree = null;
			rlm = null;
			loader = null;
			listener = null;
		}
	}
	//## Container of actions
	private static class RefControls extends ButtonBar
	{
		/**
		 * The toolbar. Buttons in the same named group are enabled or disabled together, and
		 * actions go to the listener given to the constructor.
		 */
		private final ReferrerPanel owner;

		public RefControls( ReferrerPanel pp, ActionListener listen)
		{
			super(listen);
			owner = pp;
			BarButton bb;

			// Every edit button starts disabled. valueChanged(TreeSelectionEvent) enables them by
			// node type.
			bb = new BarButton(
				RefControls.this, "Add Folder", "filestore", "addfolder", listen, true);
			bb.setEnabled(false);
			addButton( bb, EDIT_GROUP);

			bb = new BarButton(
				RefControls.this, "Add Organization", "org", "addorg", listen, true);
			bb.setEnabled(false);
			addButton( bb, EDIT_GROUP);

			bb = new BarButton(
				RefControls.this, "Add Practice", "room", "addpractice", listen, true);
			bb.setEnabled(false);
			addButton( bb, EDIT_GROUP);

			bb = new BarButton(
				RefControls.this, "Add Group", "group", "addgrp", listen, true);
			bb.setEnabled(false);
			addButton( bb, EDIT_GROUP);

			bb = new BarButton(
				RefControls.this, "Add GP/Referrer", "doctor", "addref", listen, true);
			bb.setEnabled(false);
			addButton( bb, EDIT_GROUP);

			bb = new BarButton(
				RefControls.this, "Delete", "trash", "delete", listen, true);
			bb.setEnabled(false);
			addButton( bb, EDIT_GROUP);

			bb = new BarButton(
				RefControls.this, "Import CSV", "csv", "importcsv", listen, true);
			bb.setEnabled(false);
			addButton( bb, IMPORT_GROUP);

			bb = new BarButton(
				RefControls.this, "Download CSV", "csvdownload", "ftpcsv", listen, true);
			bb.setEnabled(false);
			addButton( bb, IMPORT_GROUP);

			bb = new BarButton(
				RefControls.this, "Show Tree", "orgedit", "editorg", listen, true);
			addButton( bb, PUBLISH_GROUP);

			bb = new BarButton(
				RefControls.this, "Edit Tree", "orgtreeedit", "edittree", listen, true);
			addButton( bb, PUBLISH_GROUP);

			bb = new BarButton(
				RefControls.this, "Publish Organization", "publishorg", "publish", listen, true);
			bb.setEnabled(false);
			addButton( bb, PUBLISH_GROUP);

			bb = new BarButton(
				RefControls.this, "Fullscreen", "fullscreen", "fullscreen", listen, true);
			addButton( bb, DISPLAY_GROUP);
		}

		/**
		 * "Edit Tree" can only be used while the tree is shown.
		 */
		public void setEditingOrg( boolean in)
		{
			setButtonPressed( "editorg", in);
			setButtonEnabled( "edittree", in);
		}

		public void setEditingTree( boolean in)
		{ setButtonPressed( "edittree", in); }

		public boolean isEditingOrg()
		{ return getButtonPressed( "editorg"); }

		public boolean isEditingTree()
		{ return getButtonPressed( "edittree"); }

		/**
		 * Adding an organization and adding a folder are always enabled together, and so are
		 * adding a group and a practice.
		 */
		public void setAddOrgEnabled( boolean in)
		{
			setButtonEnabled("addorg",in);
			setButtonEnabled("addfolder",in);
		}

		public void setAddGroupEnabled( boolean in)
		{
			setButtonEnabled("addgrp", in);
			setButtonEnabled("addpractice", in);
		}

		public void setAddReferrerEnabled( boolean in)
		{
			setButtonEnabled("addref", in);
		}

		public void setDeleteEnabled( boolean in)
		{ setButtonEnabled("delete", in); }
	}

	//## Dialog class, looked up once for ancestor searches
	static Class dialogClass;
	/**
	 * A missing class is rethrown as NoClassDefFoundError, so callers need no checked exception
	 * handling.
	 */
	static Class classForName(String name)
	{
		try{ return Class.forName(name); }
		catch( ClassNotFoundException cnfe){ throw new NoClassDefFoundError( cnfe.getMessage()); }
	}
}
