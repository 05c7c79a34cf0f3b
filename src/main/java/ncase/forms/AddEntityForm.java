/*
 * Swing panel for building an organization tree of organizations, folders, imaging sites and
 * mobile sites, and for managing the rooms and modalities of each site. Buttons on the top bar and
 * on the devices tab send action commands to actionPerformed. That method opens a dialog and
 * writes the result either through the tree (MyOrg) or through the RisListModel backend. Every
 * tree selection change runs selectionChanged, which switches the edit buttons off, turns back on
 * those that suit the selected node's type, and refills the details panel. Until setRisConnection
 * supplies a backend, the room and modality actions return without doing anything.
 */
package ncase.forms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import ncase.swing.AddModalityOrRoomDialog;
import ncase.swing.AddOrgDialog;
import ncase.swing.AddressPanel;
import ncase.swing.ButtonBar;
import ncase.swing.DelOrgDialog;
import ncase.swing.LabelledPanel;
import ncase.swing.MapDisplay;
import ncase.swing.MapListener;
import ncase.swing.MappingDialog;
import ncase.swing.OrgTreeEvent;
import ncase.swing.OrgTreeListener;
import ncase.swing.OrganizationTree;
import ncase.swing.TabbedMenuPane;
import ncase.tree.RisListModel;
import ncase.tree.Thumbnail;
import ncase.util.Address;
import ncase.util.DialogGenerator;
import ncase.util.EntityInfo;
import ncase.util.NCaseUI;
import ncase.util.SiteInfo;
import ncase.util.StringUtil;

/**
 * Form which displays the entity controls and an OrganizationTree
 **/
public class AddEntityForm extends JPanel implements ActionListener, TreeSelectionListener, DialogGenerator, OrgTreeListener
{
	/**
	 * Background colour for the working-hours panels; the static nested OpeningTimes reads it
	 * through the form reference it is given.
	 */
	private Color activeFormArea=Color.yellow;

	/**
	 * Button group names used when EntityControls registers its buttons; disableAllEditButtons
	 * switches off the whole EDIT_GROUP, while the Map button in UTIL_GROUP is set only through
	 * setMappingEnabled.
	 */
	private static final String	EDIT_GROUP="Edit Org";
	private static final String	UTIL_GROUP="Edit Util";


	private EntityControls controls;
	private MyOrg theOrg;
	private DetailsPanel theDetails;
	/**
	 * Created on the first "showmap" action and reused afterwards, so collapseDialog can hide the
	 * same dialog.
	 */
	private MappingDialog md;
	/**
	 * Stays null until setRisConnection; the add, edit and delete room or modality branches test
	 * it and return early while it is null.
	 */
	private RisListModel theRis;

	/**
	 * Constructor
	 **/
	public AddEntityForm()
	{

		// Set layout for this component
		setLayout(null);

		// Set background color (light purple)
		Color mainBackground = NCaseUI.getColor("AddEntity.bg",new Color(232,233,254));
		Color mainForeground = NCaseUI.getColor("AddEntity.fg",Color.black);
		setBackground(mainBackground);

		// Create EntityControls
		controls=new EntityControls(this,this);
		// The form is passed as the action listener, so every bar button's command ends up in
		// actionPerformed.
		add(controls);

		// Create Main Organization Tree
		theOrg=new MyOrg(this);
		theOrg.setBackground(mainBackground);
		theOrg.setForeground(mainForeground);
		// Tree selection changes reach valueChanged, which delegates to selectionChanged.
		theOrg.addTreeSelectionListener(this);
		add(theOrg);

		// Create the details panel
		theDetails=new DetailsPanel(this,NCaseUI.getTranslation("Details"),this);
		// Hidden until a node is selected; selectionChanged decides when to show it.
		theDetails.setVisible(false);
		add(theDetails);

	}

	/**
	 * Set backend for the main tree.
	 * We pass the listener through here, because the form builds necessary components. 
	 **/
	public void setRisConnection(RisListModel ris)
	{
		// The field is assigned before the call, so theRis keeps the new model even if
		// setRisListModel throws; with a null ris the NullPointerException from
		// getApostropheEscapeChar is caught in the same block.
		theRis=ris;
		try
		{
			theOrg.setRisListModel(theRis,ris.getApostropheEscapeChar(),this,true,false);
		}
		catch(Exception e)
		{
			// Failures are only traced at level 2; no message reaches the user.
			NCaseUI.trace("AddEntityForm","setRisConnection failed: "+e,2);
		}
	}

	/**
	 **/
	public void doLayout()
	{
		// The button bar spans the full width at its preferred height; the tree gets a third of
		// the remaining width and the details panel the rest, with 10 pixel margins. Example:
		// 620x500 with a 40 pixel bar gives left=200, tree at (10,60,200,430) and details at
		// (220,60,390,430), ending 10 pixels short of the right edge.
		Dimension d=getSize();
		Dimension p=controls.getPreferredSize();
		controls.setBounds(0,0,d.width,p.height);

		int left=(d.width-20)/3;
		theOrg.setBounds(10,20+p.height,left,d.height-(p.height+30));
		theDetails.setBounds(20+left,20+p.height,d.width-(left+30),d.height-(p.height+30));
	}

	/**
	 * @return size
	 **/
	public Dimension getPreferredSize()
	{
		// Fixed size, independent of the children's own preferred sizes.
		return(new Dimension(300,200));
	}

	/**
	 * Add a new form listener
	 * @param fe form listener
	 **/
	public void addFormListener(FormListener fe)
	{
	}

	/** 
	 * Handle edit menu items
	 **/
	public void actionPerformed(ActionEvent e)
	{
		// Dispatches on the command string; a command that matches no branch has no effect.
		String action=e.getActionCommand();
		if ("showmap".equals(action))
		{
			// A null postcode leaves the map closed; the Map button is normally enabled only when
			// the address has a valid postcode.
			String pc=theDetails.getPostcode();
			if (pc != null)
			{
				if (md==null)
				{
					md=new MappingDialog(NCaseUI.getParentFrame(this),theDetails.getTitle(),true);
				}
				else
				{
					md.setTitle(theDetails.getTitle());
				}
				// The dialog receives both the postcode and the full formatted address of the node
				// currently shown in the details.
				md.setPostcode(pc,theDetails.getAddress());
				md.setVisible(true);
			}
		}
		else if ("addorg".equals(action))
		{
			// Add an organization
			AddOrgDialog aod=new AddOrgDialog(NCaseUI.getParentFrame(this),false,theOrg.getUniqueOrgID(),"","","",NCaseUI.getTranslation("Add Organization"),"ORG",theOrg.getSelectedNodeName());
			aod.pack();
			aod.show();
			// A cancelled dialog writes nothing to the tree.
			if (!aod.getCancelled())
			{
				String code=aod.getID();
				String name=aod.getName();

				try
				{
					theOrg.addOrg(code,name,"ORG",aod.getAddress(),theOrg.getSelectedNodeCode());
				}
				catch(Exception x)
				{
					// The exception text is passed through makeLines with 50 before it is shown,
					// and it is also traced.
					JOptionPane.showMessageDialog(this,"Add Organization Failed:"+StringUtil.makeLines(x.toString(),50));
					NCaseUI.trace("AddEntityForm","addOrganization failed:"+x,2);
				}
			}
		}
		else if ("addfolder".equals(action))
		{
			// Add a folder
			AddOrgDialog aod=new AddOrgDialog(NCaseUI.getParentFrame(this),false,theOrg.getUniqueOrgID(),"","","",NCaseUI.getTranslation("Add Folder"),"FOLDER",theOrg.getSelectedNodeName());
			aod.pack();
			aod.show();
			if (!aod.getCancelled())
			{
				String code=aod.getID();
				String name=aod.getName();

				try
				{
					theOrg.addOrg(code,name,"FOLDER",aod.getAddress(),theOrg.getSelectedNodeCode());
				}
				catch(Exception x)
				{
					NCaseUI.trace("AddEntityForm","addFolder failed:"+x,2);
				}
			}
		}
		else if ("addmobile".equals(action))
		{
			// Add mobile site
			AddOrgDialog aod=new AddOrgDialog(NCaseUI.getParentFrame(this),false,theOrg.getUniqueOrgID(),"","","",NCaseUI.getTranslation("Add Mobile"),"MOBILE",theOrg.getSelectedNodeName());
			aod.pack();
			aod.show();
			if (!aod.getCancelled())
			{
				String code=aod.getID();
				String name=aod.getName();

				try
				{
					theOrg.addOrg(code,name,"MOBILE",aod.getAddress(),theOrg.getSelectedNodeCode());
				}
				catch(Exception x)
				{
					NCaseUI.trace("AddEntityForm","addMobile failed:"+x,2);
				}
			}
		}
		else if ("addsite".equals(action))
		{
			// The loop repeats the dialog after each failed add, so the user can correct an id
			// without starting over.
			boolean again=true;
			while (again)
			{
				// Add an imaging centre, asking again until it succeeds or is cancelled
				AddOrgDialog aod=new AddOrgDialog(NCaseUI.getParentFrame(this),false,theOrg.getUniqueOrgID(),"","","",NCaseUI.getTranslation("Add Imaging Centre"),"SITE",theOrg.getSelectedNodeName());
				aod.pack();
				aod.show();
				// Cancelling is the only other way out of this loop; the add-organization, folder
				// and mobile branches make a single attempt, and folder and mobile only trace failures.
				if (aod.getCancelled()) break;
				String code=aod.getID();
				String name=aod.getName();
				try
				{
					theOrg.addOrg(code,name,"SITE",aod.getAddress(),theOrg.getSelectedNodeCode());
					// Reached only when addOrg returned without throwing, which ends the loop.
					again=false;
				}
				catch(Exception x)
				{
					// Exception text containing "uplicate" after its first character is reported
					// as an id that already exists, without a trace; any other failure shows the
					// wrapped text and is traced.
					if (x.toString().indexOf("uplicate") > 0)
					{
						JOptionPane.showMessageDialog(this,"Add Site Failed:An organization already exists with id="+code);	
					}
					else
					{
						JOptionPane.showMessageDialog(this,"Add Site Failed:"+StringUtil.makeLines(x.toString(),50));	
						NCaseUI.trace("AddEntityForm","addSite failed:"+x,2);
					}
				}
			}
		}
		else if ("addmodality".equals(action) || "addroom".equals(action))
		{
            // Both commands need a backend and a selected node that carries site info; otherwise
            // nothing happens.
            if (theRis == null) return;

			SiteInfo si=theOrg.getTailSiteInfo(theOrg.getSelectionPath());
			if (si == null) return;

			EntityInfo ei;
			String title;
			if ("addmodality".equals(action))
			{
				// The dialog is prefilled with the selected site's code and name; type 0 starts it
				// as a modality and type 1 as a room.
				ei=new EntityInfo(0,"","",si.code,si.name,"","");
				title="Add Modality";
			}
			else
			{
				ei=new EntityInfo(1,"","",si.code,si.name,"","");
				title="Add Room";
			}

			AddModalityOrRoomDialog ador=new AddModalityOrRoomDialog(NCaseUI.getParentFrame(this),false,NCaseUI.getTranslation(title),ei);
			ador.pack();
			ador.show();
			if (!ador.getCancelled())
			{
				EntityInfo eii=ador.getInfo();
				String type="DEVICE";
				// EntityInfo type 1 is stored as ROOM and every other type as DEVICE; the same
				// mapping is used in the "editroom" branch.
				if (eii.type == 1) type="ROOM";

				// The list is refreshed only when addEntity reports success, and it is reloaded
				// for the location the dialog returned.
				if (theRis.addEntity(type,eii.id,eii.description,eii.location,eii.organization,eii.aets,eii.modalities))
				{
                	theDetails.refreshDeviceList(theRis,eii.location);
				}
			}		
		}
        else if ("edittree".equals(action))
        {
            // The pressed state of the "edittree" button is the only record of edit mode; each
            // command flips it and applies the new value to the tree.
            boolean edit=!(controls.isEditingTree());
            theOrg.setEditable(edit);
            controls.setEditingTree(edit);

        }
		else if ("delete".equals(action))
		{
			TreePath tp=theOrg.getSelectionPath();
			// A null path means no selection, and a path count of 1 is the root alone, so the root
			// can never be deleted.
			if (tp == null || tp.getPathCount() < 2) return;

			int sure=JOptionPane.showConfirmDialog(this,"Are you sure you want to delete \n"+
											theOrg.getSelectedNodeName()+"\n"+
											"from your Organization?","Confirm Delete",
											JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE);
			if (sure == JOptionPane.YES_OPTION)
			{
				// The delete button is switched off before the dialog runs; it comes back on only
				// when selectionChanged enables it again.
				controls.setDeleteEnabled(false);
				DelOrgDialog dod=new DelOrgDialog(NCaseUI.getParentFrame(this),NCaseUI.getTranslation("Delete"),theOrg,theOrg.getSelectedNodeCode());
				dod.pack();
				dod.show();
			}
		}
		else if ("editsite".equals(action))
		{
			TreePath tp=theOrg.getSelectionPath();
			SiteInfo si=theOrg.getTailSiteInfo(tp);
			if (si == null) return;

			String title="Edit Site Details";
			String type="SITE";
			// siteType 1 is edited as MOBILE and 2 as ORG; every other value is edited as SITE.
			// The existing code, name, address, phones and parent code prefill the dialog.
			if (si.siteType == 1)
			{
				// Edit mobile site details
				title="Change Mobile Details";
				type="MOBILE";
			}
			else if (si.siteType == 2)
			{
				// Edit organization details
				title="Change Organization Details";
				type="ORG";
			}

			AddOrgDialog aod=new AddOrgDialog(NCaseUI.getParentFrame(this),true,si.code,si.name,si.address,si.phones,NCaseUI.getTranslation(title),type,si.parentCode);
			aod.pack();
			aod.show();

			if (!aod.getCancelled())
			{
				String code=aod.getID();
				String name=aod.getName();
				try
				{
					// The parent code is passed back unchanged, and the details address is updated
					// from the dialog only if updateOrg did not throw.
					theOrg.updateOrg(code,name,type,aod.getAddress(),aod.getPhones(),si.parentCode);
					theDetails.setAddress(aod.getAddress());
				}
				catch(Exception x)
				{
					NCaseUI.trace("AddEntityForm","updateOrg failed:"+x,2);
				}
			}

		}
		else if ("delroom".equals(action))	
		{
			// Delete a room or modality
			if (theRis==null) return;
			// Deleting needs a row selected in the devices list; with none, nothing is asked or
			// deleted.
			EntityInfo ei=theDetails.getSelectedEntity();
			if (ei==null)
			{
				return;
			}

			// Confirm
			int sure=JOptionPane.showConfirmDialog(this,"Are you sure you want to delete \n"+
											ei.description+"\n"+
											"from "+ei.organization+"?","Confirm Delete",
											JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE);
			if (sure == JOptionPane.YES_OPTION)
			{
				// Delete it
				try
				{
					theRis.deleteEntity(ei.id);
				}
				catch(Exception x)
				{
					NCaseUI.trace("AddEntityForm","delete Entity failed:"+x,2);
				}
                // The refresh runs even when deleteEntity threw, so the list shows whatever the
                // backend now holds for that location.
                theDetails.refreshDeviceList(theRis,ei.location);
			}
		}
		else if ("editroom".equals(action))
		{
			// Edit a room or modality
            if (theRis == null) return;
			// The entity to edit is the row selected in the devices list; type 1 is titled as a
			// room and everything else as a modality.
			EntityInfo ei=theDetails.getSelectedEntity();
            if (ei == null) return;
			String title="Edit Modality";
			if (ei.type == 1) title="Edit Room";

			AddModalityOrRoomDialog ador=new AddModalityOrRoomDialog(NCaseUI.getParentFrame(this),true,NCaseUI.getTranslation(title),ei);
			ador.pack();
			ador.show();
			if (!ador.getCancelled())
			{
				EntityInfo eii=ador.getInfo();
                String type="DEVICE";
                if (eii.type == 1) type="ROOM";

				// As with adding, the list is reloaded only when updateEntity reports success.
				if (theRis.updateEntity(type,eii.id,eii.description,eii.location,eii.organization,eii.aets,eii.modalities))
                {
                    theDetails.refreshDeviceList(theRis,eii.location);
                }
			}
		}
	}

	/**
	 * Handle tree valued change
	 **/
	public void valueChanged(TreeSelectionEvent e)
	{
		selectionChanged();
	}

	/**
	 * Called when a site is selected
	 **/
	public void selectionChanged()
	{
        // Switch off edit controls
        disableAllEditButtons();

        // See what's been selected
        TreePath nodeName = theOrg.getSelectionPath();

        // Clear info box if there is no selection
        if (nodeName == null)
        {
			// With no selection the details are cleared and hidden, and the tree-editing button
			// stays off because disableAllEditButtons covered it.
			theDetails.setTitle(NCaseUI.getTranslation("Details"));
			controls.setMappingEnabled(false);
			theDetails.setSite(theRis,null);
			theDetails.setVisible(false);
        }
        else
        {
			// Enable tree editing
			controls.allowTreeEditing(true);

			// Display name and info
            theDetails.setTitle(theOrg.getNameOfTail(nodeName));
			// Buttons are re-enabled per tail type. Example: selecting an organization (type 2)
			// directly under the root gives a path count of 2, shows the details, and enables the
			// add organization, folder, site and mobile buttons plus delete and edit site.
			// Selecting the root (type 99, path count 1) enables the add buttons but not delete or
			// edit site. Other types not listed leave the details visibility as it was.
			int tailType=theOrg.getTypeOfTail(nodeName);
			SiteInfo fullSi=theOrg.getTailSiteInfo(nodeName);
			theDetails.setSite(theRis,fullSi);
			Address fullAddress=new Address(fullSi.address);
			// The Map button follows whether the selected node's address has a valid postcode.
			controls.setMappingEnabled(fullAddress.hasValidPostcode());

			switch(tailType)
			{
				case 0:
					// Site (e.g. imaging centre)
                    theDetails.setVisible(true);
					break;  
				case 1:
					// Mobile site
                    theDetails.setVisible(true);
                    // Mobile sites never get the Map button, whatever their postcode.
                    controls.setMappingEnabled(false);
					break;  
				case 2:
					// Organization
                    theDetails.setVisible(true);
                    controls.setAddOrgEnabled(true);
                    controls.setAddSiteEnabled(true);
					break;
				case 99:
					// Top level, root node is for display only
                    theDetails.setVisible(false);
                    controls.setAddOrgEnabled(true);
                    controls.setAddSiteEnabled(true);
					break;
				default:
					break;
			}

            // Enable delete and edit controls below the root
            if (nodeName.getPathCount()>1)
            {
                controls.setDeleteEnabled(true);
                // The root type never enables edit site, even on a deeper path.
                if (tailType!=99)
                {
					controls.setButtonEnabled("editsite", true);
                }
            }
		}
	}

	/**
	 * All edit buttons off 
	 **/
	protected void disableAllEditButtons()
	{
		// Switches off every button registered under EDIT_GROUP, including "edittree" and
		// "delete".
		controls.setButtonGroupEnabled(EDIT_GROUP,false);
	}


	/**
	 * Hides the map dialog if one was ever created; it is not disposed, so the next "showmap"
	 * reuses it.
	 */
	public synchronized void collapseDialog()
	{
		if (md != null)
		{
			md.setVisible(false);
		}
	}

	/**
	 * Called when the tree changes
	 **/
	public void organizationUpdate(OrgTreeEvent oe)
	{
		// The whole tree is expanded after every change, and the selection is redrawn only when
		// the event carries site info.
		theOrg.expandAll(true);

		// Refresh selection (if necessary)
		if (oe.getSiteInfo() != null)
		{
			selectionChanged();
		}

	}

	/**
	 **/
	public void gpsDeleted(SiteInfo site,int gpsId)
	{
	}

	/**
	 **/
	public void gpsAdded(SiteInfo site,int gpsId)
	{
	}

	/**
		Panel used to display details about an object
	**/
	private static class DetailsPanel extends LabelledPanel
	{
		/**
		 * Address display above a three-tab pane. The tab order is devices (index 0), working day
		 * (index 1), mobile schedule (index 2), and setSite enables tabs by these indexes.
		 */
		AddressPanel address;
		TabbedMenuPane tabs;
		private Devices devices;
		private MobileSchedule mobloc;

		/**
		Constructor
		**/
		public DetailsPanel(AddEntityForm form, String title, ActionListener ae)
		{
			super(title);
			setLayout(null);

			// Create address panel
			address=new AddressPanel(null);
			address.setFont(new Font("Arial",Font.BOLD,12));
			add(address);

			// Create tabbed menu pane for devices, opening times, that sort of thing
			tabs=new TabbedMenuPane();
			// All tab icons are 24x24 thumbnails.
			Dimension is=new Dimension(24,24);

			// Devices tab
			devices=new Devices(form,ae);
			Thumbnail tn=new Thumbnail(NCaseUI.getIcon("door.gif"));
			tn.setPreferredSize(is);
			tabs.addTab(NCaseUI.getTranslation("Rooms & Modalities"),tn,devices,NCaseUI.getTranslation("Add/Remove Rooms & Modalities"));
			// The disabled icon is set on getTabCount()-1, so it applies to the tab just added;
			// the same pattern follows each tab.
			tn=new Thumbnail(NCaseUI.getIcon("door.gif"));tn.setEnabled(false);tn.setPreferredSize(is);
			tabs.setDisabledIconAt(tabs.getTabCount()-1,tn);

			first:
			{
				// Imaging hours tab
				tn=new Thumbnail(NCaseUI.getIcon("diary.gif"));
				tn.setPreferredSize(is);
				tabs.addTab(NCaseUI.getTranslation("Working Day"),tn,new OpeningTimes(form),NCaseUI.getTranslation("Change Working Hours"));
				tn=new Thumbnail(NCaseUI.getIcon("diaryro.gif"));tn.setEnabled(false);tn.setPreferredSize(is);
				tabs.setDisabledIconAt(tabs.getTabCount()-1,tn);
			}

			second:
			{
				// Mobile schedule tab
				mobloc=new MobileSchedule(form);
				tn=new Thumbnail(NCaseUI.getIcon("showmapro.gif"));
				tn.setPreferredSize(is);
				tabs.addTab(NCaseUI.getTranslation("Scheduled Location"),tn,mobloc,NCaseUI.getTranslation("Change Mobile Schedule"));
				tn=new Thumbnail(NCaseUI.getIcon("showmap.gif"));tn.setEnabled(false);tn.setPreferredSize(is);
				tabs.setDisabledIconAt(tabs.getTabCount()-1,tn);
			}

			// Add tabbed menu pane
			add(tabs);
		}

		/** 
		 * Set mobile site information (if appropriate)
		 **/
		public void setSite(RisListModel rl, SiteInfo si)
		{
			// A null site clears the address and hides the tabs; the early return keeps the
			// site-type checks below from reading a null.
			if (si==null)
			{
				address.setAddress("");
				tabs.setVisible(false);
				return;
			}
			
			// Set address
			address.setAddress(si.address);

			// Get selected tab
			tabs.getSelectedIndex();

			// Mobile sites hide the address and offer devices and schedule with working hours
			// disabled. Imaging sites (type 0) show the address with devices and working hours and
			// the schedule disabled. Both select the devices tab first.
			if (si.siteType==1)
			{
				address.setVisible(false); 

				tabs.setEnabledAt(0,true);
				tabs.setSelectedIndex(0);
				tabs.setEnabledAt(1,false);
				tabs.setEnabledAt(2,true);

				// The device list is loaded by the site's code, the same key the add and delete
				// branches refresh with.
				refreshDeviceList(rl,si.code);
				
				// Set location of mobile
				mobloc.setMobile(rl,si);

				tabs.setVisible(true);
			}
			else if (si.siteType==0)
			{
				address.setVisible(true);
				tabs.setEnabledAt(0,true);
				tabs.setSelectedIndex(0);
				tabs.setEnabledAt(1,true);
				tabs.setEnabledAt(2,false);

				refreshDeviceList(rl,si.code);

				// Enable tabs
				tabs.setVisible(true);
			}
			else
			{
				// Anything else only shows the address
				address.setVisible(true);
				tabs.setVisible(false);
			}
		}

		/**
		Refresh the list of devices 
		@param rl RisListModel
		@param site site code
		**/
		public void refreshDeviceList(RisListModel rl, String site)
		{
			// On failure the list is replaced with an empty one instead of keeping the previous
			// site's entries.
			try
			{
				EntityInfo arr[]=rl.listEntities(site);
				devices.setList(arr);
			}
			catch(Exception e)
			{
				NCaseUI.trace("AddEntityForm","listEntities failed: "+e,2);
				devices.setList(null);
			}
		}

		/** 
		Set the address displayed by the panel
		@param fields address fields
		**/
		public void setAddress(String fields[])
		{
			address.setAddress(fields);
		}

		/**
		Get the address being shown
		@return formatted address
		**/
		public String getAddress()
		{
			return(address.getAddress());
		}

		/**
		Return the current postcode for the selected entity
		@return postcode
		**/
		public String getPostcode()
		{
			return(address.getPostcode());
		}

		/**
		Get currently selected entity (if any)
		**/
		public EntityInfo getSelectedEntity()
		{
			return(devices.getSelectedEntity());
		}

		/** 
		Layout
		**/
		public void doLayout()
		{
			// When the address is visible it takes 64 pixels plus an 8 pixel gap, and the tabs
			// fill the remaining height. Example: top inset 20 puts the address at y=28 and the
			// tabs at y=100.
			Dimension d=getSize();
			Insets i=getInsets();

			int y=i.top+8;
			if (address.isVisible())
			{
				address.setBounds(i.left,y,d.width-(i.left+i.right),64);
				y+=72;
			}

			tabs.setBounds(i.left,y,d.width-(i.left+i.right),d.height-(y+i.bottom));
		}
	}

	// MobileSchedule
	private static class MobileSchedule extends GenericForm implements MapListener, ListSelectionListener
	{
		/**
		 * Two-area form (FORM2x1): the location diary on the left and a 512x512 map in a scroll
		 * pane on the right. A selection in the diary list moves the map, and the map calls
		 * locationVisible to scroll itself.
		 */
		private MobileLocation ml;
		private JScrollPane scrollableMap;
		private MapDisplay md;

		/**
		Constructor
		**/
		public MobileSchedule(AddEntityForm form)
		{
			Color leftPanelBackground = new Color(232,233,254);
			Color rightPanelBackground = new Color(202,202,254);

			setFormLayout(GenericForm.FORM2x1);
			setBackground(leftPanelBackground);

			addFormArea("Location Diary",leftPanelBackground);
			ml=new MobileLocation(form,this);
			addComponent("Location Diary",ml);
			setAreaTitle("Location Diary",null);

			addFormArea("Site Map",rightPanelBackground);
			md=new MapDisplay();
			md.setSize(new Dimension(512,512));
			md.setPreferredSize(new Dimension(512,512));
			// Registers this panel so the map can call locationVisible with a position to centre.
			md.addMapListener(this);
			scrollableMap=new JScrollPane(md);
			addComponent("Site Map",scrollableMap);
			setAreaTitle("Site Map",null);
		}

		/**
		 **/
		public Dimension getPreferredSize()
		{
			return(new Dimension(1024,300));
		}

		/**
		 **/
		public MapDisplay getMap()
		{
			return(md);
		}

		/**
		 **/
		public JScrollPane getScrollableMap()
		{
			return(scrollableMap);
		}

		/**
		Update map for selected location
		**/
		public void updateMap(Object selected)
		{
		}

		/**
		Map listener interface
		**/
		public void locationVisible(Object ml, double x, double y)
		{
			// Centre map on this location...
			JScrollBar v=scrollableMap.getVerticalScrollBar();
			// x and y are taken as fractions of the scroll range, and half the visible amount is
			// subtracted to centre the point. Example: y=0.5, maximum 512 and visible 200 give
			// 256-100=156. JScrollBar.setValue clamps values outside the range.
			v.setValue( (int)(y*(double)v.getMaximum()) - v.getVisibleAmount()/2);

			JScrollBar h=scrollableMap.getHorizontalScrollBar();
			h.setValue( (int)(x*(double)h.getMaximum()) - h.getVisibleAmount()/2);
		}

		/**
		Set mobile
		**/
		public void setMobile(RisListModel rlm, SiteInfo si)
		{
			ml.setMobile(rlm,si);
		}

		/**
		 * Respond to value change event
		 **/
		public void valueChanged(ListSelectionEvent e)
		{
			// Events during an ongoing selection are skipped, so the map is moved once per final
			// selection; with no selection the map is cleared.
			if (e.getValueIsAdjusting()) return;

			// Display selected location:
			SiteInfo si=ml.getSelectedLocation();
			if (si==null)
			{
				md.clear();
			}
			else
			{
				md.setPostcode(si.getPostcode(),si.address);
			}
		}


	}

	// MobileLocation
	private static class MobileLocation extends JPanel
	{
		/**
		 * Title above a scrolling schedule list. The list exists only after setMobile, so
		 * getSelectedLocation returns null before then, and the listener given in ears is attached
		 * to each list setMobile creates.
		 */
		private JLabel title;
		private JList scheduleList;
		private JScrollPane list;
		private ScheduleCellRenderer renderer;
		private ListSelectionListener ears;
		private AddEntityForm form;

		/**
		Constructor
		**/
		public MobileLocation(AddEntityForm form, ListSelectionListener ears)
		{
			this.form=form;
			setLayout(null);
			setOpaque(false);
			this.ears=ears;

			// Create and add the title label
			Font  f=new Font("Arial",Font.BOLD,16);
			title=new JLabel("Schedule");
			title.setFont(f);
			add(title);

			// Create a renderer
			renderer=new ScheduleCellRenderer(form);

			// Create scrollable for the list display
			list=new JScrollPane();
			add(list);
		}

		/**
		Set mobile site
		**/
		public void setMobile(RisListModel rlm, SiteInfo si)
		{
			// Fettle some bogus locations and information
			String postcodes[]=
			{
				"SN10 3NX",
				"N18 2YJ",
				"N22 5SR",
				"SW6 1HS",
				"SW6 1DU",
				"M40 2BS",
				"M40 2AG",
				"SE16 5PR",
				"SE1 5TY",
				"BN1 1AD",
				"BN1 2RP",
				"IP2 8AJ"
			};

			// Builds one entry per postcode in the fixed list; rlm and si are not read. Each entry
			// lasts one day, and the next starts two days after the previous start. Example: entry
			// 0 runs now to now+1 day, entry 1 runs now+2 days to now+3 days.
			ScheduledLocation schedule[]=new ScheduledLocation[postcodes.length];
			long from=System.currentTimeMillis();
			long dayLen=24*60*60*1000;
			for(int i=0;i<schedule.length;i++)
			{
				// ScheduledLocation is a non-static inner class, so it needs the form instance to
				// construct it.
				schedule[i]=form.new ScheduledLocation(new SiteInfo("SITE."+i,"A Name",9,postcodes[i]),from,from+dayLen);
				from+=(dayLen*2);
			}

			// Create the schedule list
			scheduleList=new JList(schedule);
			if (ears != null)
			{
				scheduleList.addListSelectionListener(ears);
			}
			scheduleList.setCellRenderer(renderer);
			list.setViewportView(scheduleList);
		}

		public SiteInfo getSelectedLocation()
		{
			if (scheduleList==null) return(null);
			ScheduledLocation sl=(ScheduledLocation)scheduleList.getSelectedValue();
			if (sl==null) return(null);
			return(sl.getInfo());
		}

		/**
		Layout
		**/
		public void doLayout()
		{
			Dimension d=getSize();
			Dimension tsize=title.getPreferredSize();

			title.setBounds(0,0,tsize.width,tsize.height);
			// The list fills the height left under the title label.
			list.setBounds(0,tsize.height,d.width,d.height-tsize.height);
			list.doLayout();
		}
	}

	/**
	 * One panel reused to draw every row of the schedule list: a place line with a mobile icon and
	 * a date-range line, yellow when selected.
	 */
	private static class ScheduleCellRenderer extends JPanel implements ListCellRenderer
	{
		private JLabel place;
		private JLabel dates;

		public ScheduleCellRenderer(AddEntityForm form)
		{
			setLayout(null);
			setOpaque(true);
			setBackground(Color.white);
			setBorder(BorderFactory.createEtchedBorder());

			// Create and add place and date labels
			place=new JLabel();
			add(place);

			dates=new JLabel();
			add(dates);
		}

		/**
		 * Because the same panel is returned for every cell, both the background and all label
		 * texts are reset on each call, so no earlier row's values carry over.
		 */
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean selected,boolean hasFocus)
		{
			if (selected)
			{
				setBackground(Color.yellow);
			}
			else
			{
				setBackground(Color.white);
			}

			if (value instanceof ScheduledLocation)
			{
				ScheduledLocation si=(ScheduledLocation)value;
				place.setIcon(getSiteIcon(si,new Dimension(16,16)));
				place.setText(si.getInfo().address);
				dates.setText(si.getFormattedDateRange());
			}
			else
			{
				place.setIcon(null);
				place.setText(value.toString());
				dates.setText("");
			}
			return(this);
		}

		public void doLayout()
		{
			Dimension d=getSize();
			// Each line gets half the height less 8 pixels. Example: height 40 gives hqh=16, place
			// at y=2 and dates at y=20.
			int hqh=((d.height-8)/2);
			place.setBounds(0,2,d.width,hqh);
			dates.setBounds(0,d.height-(hqh+4),d.width,hqh);
		}

		public Dimension getPreferredSize()
		{
			// Height is the two labels' heights plus 8, and width is the wider of the two labels.
			Dimension p=place.getPreferredSize();
			Dimension d=dates.getPreferredSize();
			p.height+=d.height+8;
			if (d.width>p.width) p.width=d.width;
			return(p);
		}

		/**
		 * The same mobile icon is used for every entry, whatever site it holds.
		 */
		public Thumbnail getSiteIcon(ScheduledLocation site,Dimension id)
		{
			// Create mobile icon
			Thumbnail lab=new Thumbnail(NCaseUI.getIcon("mobile.gif"));
			if (id != null) lab.setPreferredSize(id);
			return(lab);
		}
	}

	/**
	 * One panel reused to draw each entity row: an icon, the modality text in a large font, and
	 * name and description stacked to the right.
	 */
	private static class EntityCellRenderer extends JPanel implements ListCellRenderer
	{
		private JLabel icon;
		private JLabel name;
		private JLabel modality;
		private JLabel description;

		public EntityCellRenderer(AddEntityForm form)
		{
			setLayout(null);
			setOpaque(true);
			setBorder(BorderFactory.createEtchedBorder());

			// Create header font
			Font  f=new Font("Arial",Font.BOLD,14);
			Font  mod=new Font("Arial",Font.BOLD,28);

			// Create and add icon label
			icon=new JLabel();
			add(icon);

			// Create and add name label
			name=new JLabel();
			name.setFont(f);
			add(name);

			// Create and add modality label
			modality=new JLabel();
			modality.setFont(mod);
			add(modality);

			// Create and add description label
			description=new JLabel();
			add(description);
		}

		public Component getListCellRendererComponent(JList list,Object value,int index,boolean selected,boolean hasFocus)
		{
			if (selected)
			{
				setBackground(Color.yellow);
			}
			else
			{
				setBackground(Color.white);
			}

			if (value instanceof EntityInfo)
			{
				EntityInfo ei=(EntityInfo)value;
				icon.setIcon(getEntityIcon(ei,new Dimension(32,32)));
				name.setText(ei.id);
				modality.setText(ei.modalities);

				// For rooms (type 1) the aets field is labelled as the diary; for other types it
				// is labelled AET.
				if (ei.type==1)
				{
					description.setText(ei.description+", Diary="+ei.aets);
				}
				else
				{
					description.setText(ei.description+", AET="+ei.aets);
				}
			}
			else
			{
				icon.setIcon(null);
				name.setText(value.toString());
				modality.setText("*");
				description.setText("");
			}
			return(this);
		}

		/**
		 * A square icon as tall as the row less 8, then the modality at its preferred width, and
		 * name and description in the remaining width. Example: 300x40 with a 50 pixel modality
		 * gives hqh=16, icon at (2,2,32,32), modality at x=42, then name at (96,2,202,16) and
		 * description at (96,20,202,16).
		 */
		public void doLayout()
		{
			Dimension d=getSize();
			int hqh=((d.height-8)/2);
			Dimension p=null;

			int x=2;
			icon.setBounds(x,2,d.height-8,d.height-8);
			x+=d.height;

			p=modality.getPreferredSize();
			modality.setBounds(x,2,p.width,d.height-4);
			x+=(p.width+4);

			name.setBounds(x,2,d.width-(x+2),hqh);
			description.setBounds(x,d.height-(hqh+4),d.width-(x+2),hqh);
		}

		public Dimension getPreferredSize()
		{
			Dimension n=name.getPreferredSize();
			Dimension d=description.getPreferredSize();
			Dimension m=modality.getPreferredSize();
			n.height=40;				// TODO: make this dynamic
			// Width is the wider of name and description, plus the icon width and the modality
			// width plus 8.
			if (d.width>n.width) n.width=d.width;

			n.width+=icon.getPreferredSize().width;
			n.width+=m.width+8;
			return(n);
		}

		/**
		 * Type 1 gets the room icon; every other type gets the modality icon.
		 */
		public Thumbnail getEntityIcon(EntityInfo ei,Dimension id)
		{
			Thumbnail lab;
			if (ei.type==1)
			{
				lab=new Thumbnail(NCaseUI.getIcon("room.gif"));
			}
			else
			{
				lab=new Thumbnail(NCaseUI.getIcon("modality.gif"));
			}

			if (id != null) lab.setPreferredSize(id);
			return(lab);
		}
	}

	/**
	 * One schedule entry: a site and a time span in epoch milliseconds, as built in
	 * MobileLocation.setMobile.
	 */
	private class ScheduledLocation
	{
		private SiteInfo site;
		private long from, to;

		public ScheduledLocation(SiteInfo site, long from, long to)
		{
			this.site=site;
			this.from=from;
			this.to=to;
		}

		public SiteInfo getInfo()
		{
			return(site);
		}

		public String getFormattedDateRange()
		{
			// Both ends are formatted by NCaseUI.getFormattedDate and joined with " to ".
			return(NCaseUI.getFormattedDate(new Date(from))+" to "+NCaseUI.getFormattedDate(new Date(to)));
		}

		public String toString()
		{
			return("ScheduledLocation["+site.name+", "+getFormattedDateRange()+"]");
		}
	}

	// Devices
	private static class Devices extends JPanel implements ListSelectionListener
	{
		/**
		 * Scrolling list of a site's rooms and modalities, with a 40-pixel column of buttons to
		 * its right. The buttons send their commands to the listener passed in, which is the form.
		 */
		private JScrollPane scrollableList;
		private JList devList;
		private JButton addm, addr, del,edit;
		private EntityCellRenderer renderer;

		public Devices(AddEntityForm form, ActionListener ae)
		{
			setBackground(Color.white);
			setLayout(null);

			// Create a renderer
			renderer=new EntityCellRenderer(form);
			scrollableList=new JScrollPane();
			add(scrollableList);

			addm=new DeviceButton(form,"modalityadd.gif","addmodality",ae,"Add a Modality");
			add(addm);
			addr=new DeviceButton(form,"room.gif","addroom",ae,"Add a Room");
			add(addr);

			edit=new DeviceButton(form,"preferences.gif","editroom",ae,"Edit");
			edit.setEnabled(false);
			add(edit);

			del=new DeviceButton(form,"trash.gif","delroom",ae,"Delete Room or Modality");
			del.setEnabled(false);
			add(del);

		}

		/** 
		Set the list of devices being displayed
		@param arr list of devices/rooms, null for an empty list
		**/
		public void setList(EntityInfo arr[])
		{
			// Create and add the device list
			devList=new JList(arr != null ? arr : new EntityInfo[0]);
			devList.addListSelectionListener(this);
			devList.setCellRenderer(renderer);
			scrollableList.setViewportView(devList);
		}

		public void doLayout()
		{
			Dimension d=getSize();
			scrollableList.setBounds(0,0,d.width-40,d.height);
			// The buttons are stacked 40 pixels apart from the top: add modality at 0, add room at
			// 40, edit at 80 and delete at 120.
			addm.setBounds(d.width-40,0,40,40);
			addr.setBounds(d.width-40,40,40,40);
			edit.setBounds(d.width-40,80,40,40);
			del.setBounds(d.width-40,120,40,40);
		}

		public void valueChanged(ListSelectionEvent e)
		{
			if (e.getValueIsAdjusting()) return;
			// Edit and delete are enabled only while a row is selected.
			boolean b=devList.getSelectedIndex() >= 0;
			del.setEnabled(b);
			edit.setEnabled(b);
		}

		public EntityInfo getSelectedEntity()
		{
			EntityInfo ei=null;
			try
			{
				// devList is null until the first setList; the resulting exception is caught and
				// null is returned, which the form's edit and delete branches treat as no
				// selection.
				ei=(EntityInfo)devList.getSelectedValue();
			}
			catch(Exception e)
			{
			}
			return(ei);
		}
	}

	// Button whose icon expands from a small to a normal small icon
	// on rollover
	private static class DeviceButton extends JButton
	{
		/**
		 * The icon is drawn at 32 pixels normally and 38 on rollover, and a disabled thumbnail is
		 * used while the button is off. The command string must match a branch in the form's
		 * actionPerformed.
		 */
		public DeviceButton(AddEntityForm form,String fn,String command,ActionListener ae, String ttip)
		{
			Dimension d=new Dimension(32,32);
			Dimension r=new Dimension(38,38);

			Thumbnail t=new Thumbnail(NCaseUI.getIcon(fn));
			t.setPreferredSize(d);
			setIcon(t);

			t=new Thumbnail(NCaseUI.getIcon(fn));
			t.setPreferredSize(r);
			setRolloverIcon(t);

			setRolloverEnabled(true);

			t=new Thumbnail(NCaseUI.getIcon(fn));
			t.setEnabled(false);
			t.setPreferredSize(d);
			setDisabledIcon(t);

			setActionCommand(command);
			addActionListener(ae);

			setToolTipText(NCaseUI.getTranslation(ttip));
		}
	}


	/**
	 * EntityControls class
	 **/
	private static class EntityControls extends ButtonBar
	{
		/**
		 * Constructor
		 **/
		public EntityControls(AddEntityForm form,ActionListener ae)
		{
			// Each command string added here is both the key that setButtonEnabled and
			// setButtonPressed look up and the branch name in actionPerformed, so renaming one
			// requires renaming the other.
			super(ae);

			// Edit tree group
			BarButton bb=new BarButton(this,"Add Folder","filestore","addfolder",ae,false);addButton(bb,EDIT_GROUP);
			bb=new BarButton(this,"Add Organization","org","addorg",ae,false);addButton(bb,EDIT_GROUP);
			bb=new BarButton(this,"Add Site","addsite","addsite",ae,false);addButton(bb,EDIT_GROUP);
			bb=new BarButton(this,"Edit Site","editsite","editsite",ae,false);addButton(bb,EDIT_GROUP);
			bb=new BarButton(this,"Add Mobile","mobile","addmobile",ae,false);addButton(bb,EDIT_GROUP);
			bb=new BarButton(this,"Delete","trash","delete",ae,false);addButton(bb,EDIT_GROUP);

			bb=new BarButton(this,"Edit Tree","orgtreeedit","edittree",ae,false);addButton(bb,EDIT_GROUP);

			// Utility buttons
			bb=new BarButton(this,"Map","showmap","showmap",ae,false);addButton(bb,UTIL_GROUP);

			// Select medium sized buttons
			selectMediumButtons(true);
		}

        /**
         * Enable/disable tree editing buttons
         **/
         public void allowTreeEditing(boolean enable)
         {
            setButtonEnabled("edittree",enable);
         }

         public void setEditingTree(boolean edit)
         {
            setButtonPressed("edittree",edit);
         }

         public boolean isEditingTree()
         {
            return(getButtonPressed("edittree"));
         }

        /**
         * Enable/disable add organization buttons
         **/
         public void setAddOrgEnabled(boolean enable)
         {
            setButtonEnabled("addorg",enable);
            setButtonEnabled("addfolder",enable);
         }

        /**
         * Enable/disable add site buttons
         **/
         public void setAddSiteEnabled(boolean enable)
         {
            setButtonEnabled("addsite",enable);
			setButtonEnabled("addmobile",enable);
         }

         public void setMappingEnabled(boolean enable)
         {
            setButtonEnabled("showmap",enable);
         }

         public void setDeleteEnabled(boolean enable)
         {
			setButtonEnabled("delete",enable);
         }
	}

	/**
		Working hours panel
	**/
	private static class OpeningTimes extends JPanel
	{
		/**
		 * Title above seven rows, one per weekday, each a day label beside its open and close
		 * fields.
		 */
		private JLabel title, days[];
		private OpenClose times[];

		/**
		Constructor
		**/
		public OpeningTimes(AddEntityForm form)
		{
			setLayout(null);
			setOpaque(true);
			setBackground(form.activeFormArea);

			// Create and add title
			Font  f=new Font("Arial",Font.BOLD,18);
			title=new JLabel("Imaging Hours");
			title.setFont(f);
			add(title);

			// Create days of the week
			String d[]=
			{
				"Monday",
				"Tuesday",
				"Wednesday",
				"Thursday",
				"Friday",
				"Saturday",
				"Sunday"
			};

			Font  df=new Font("Arial",Font.BOLD,16);
			days=new JLabel[d.length];
			times=new OpenClose[d.length];
			for(int i=0;i<d.length;i++)
			{
				days[i]=new JLabel(d[i]);
				days[i].setFont(df);
				add(days[i]);

				times[i]=new OpenClose(form);
				times[i].setFont(df);

				// Set default times
				String base="Diary.workingweek["+(i+1)+"]";
				// Each day's times are read from Diary.workingweek[n] with n from 1 to 7, falling
				// back to 080000.0 and 210000.0 when the keys are absent.
				String start=NCaseUI.getString(base+".starttime","080000.0");
				String stop=NCaseUI.getString(base+".endtime","210000.0");
				times[i].setOpeningTimes(start,stop);

				// Set closed days
				boolean closed=NCaseUI.getBoolean(base+".enabled",i<6);
				// The ".enabled" setting defaults to i<6, so with no configuration Monday to
				// Saturday are open and Sunday is closed; the value is inverted because setClosed
				// takes the opposite sense.
				times[i].setClosed(closed ? false : true);

				add(times[i]);
			}
		}

		/**
		Layout
		**/
		public void doLayout()
		{
			Dimension d=getSize();
			int top=2;

			// Move title to the top left
			Dimension p=title.getPreferredSize();
			title.setBounds(2,top,p.width,p.height);
			top+=(p.height+4);

			// Divide remaining space
			int midWay=((d.width-4)/3);
			// The title sits at the top, and the rest of the height is split evenly over the seven
			// rows, with the labels in the first third of the width. Example: 400x300 with a 22
			// pixel title gives top=28, midWay=132 and rowHeight=(300-30)/7=38.
			int rowHeight=(d.height-(top+2))/days.length;
			for(int i=0;i<days.length;i++)
			{
				days[i].setBounds(2,top,midWay-2,rowHeight);
				times[i].setBounds(midWay,top,d.width-(midWay+2),rowHeight);
				top+=rowHeight;
			}
		}
	}

	// Opening and closing time fields
	private static class OpenClose extends JPanel
	{
		/**
		 * Open and close fields side by side, with a "Closed" label covering the same area;
		 * setClosed shows either the fields or the label.
		 */
		private JTextField open, close;
		private JLabel shut;

		/**
		Constructor
		**/
		public OpenClose(AddEntityForm form)
		{
			setLayout(null);
			setOpaque(false);

			// Create and add shut message
			shut=new JLabel("Closed");
			shut.setVisible(false);
			add(shut);

			// Create and add clocks
			open=new JTextField("08:00");
			add(open);

			close=new JTextField("17:30");
			add(close);
		}

		/**
		 * The superclass constructor can call setFont before these fields are assigned, so each
		 * one is null-checked.
		 */
		public void setFont(Font f)
		{
			super.setFont(f);
			if (open != null) open.setFont(f);
			if (close != null) close.setFont(f);
			if (shut != null) shut.setFont(f);
		}

		/** 
		Layout
		**/
		public void doLayout()
		{
			Dimension d=getSize();
			shut.setBounds(0,0,d.width,d.height);
			open.setBounds(0,0,d.width/2,d.height);
			close.setBounds(d.width/2,0,d.width-d.width/2,d.height);
		}

		/**
		Set whether they are closed or not
		**/
		public void setClosed(boolean closed)
		{
			open.setVisible(!closed);
			close.setVisible(!closed);
			shut.setVisible(closed);
		}

		/**
		Set opening times from RIS format
		@param open RIS open time
		@param close RIS close time
		**/
		public void setOpeningTimes(String open,String close)
		{
			// Converts the stored RIS time strings with NCaseUI.getFormattedTime, replacing the
			// initial 08:00 and 17:30 texts.
			this.open.setText(NCaseUI.getFormattedTime(open));
			this.close.setText(NCaseUI.getFormattedTime(close));
		}
	}

	/**
	 * OrganizationTree 
	 **/
	private static class MyOrg extends OrganizationTree
	{

		/**
		 * Constructor
		 **/
		public MyOrg(AddEntityForm form)
		{
			// Tree showing the organization hierarchy, given a fixed root node by getDefaultRoot.
			super(null);
			setBorder(null);
			// Expand initial branch
			expandAll(true);
		}

		/**
		 * Return the default root site info
		 **/
	   protected OrgTreeNode getDefaultRoot()
		{
			// The root uses code ALL and type 99, the type selectionChanged treats as the
			// display-only root that can gain organizations and sites but cannot be deleted or
			// edited.
			SiteInfo si=new SiteInfo("ALL","My Organization",99,"");
			return(new OrgTreeNode(this,si));
		}

	}
}
