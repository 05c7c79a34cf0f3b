package ncase.forms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import ncase.query.QueryFactory;
import ncase.swing.ButtonBar;
import ncase.swing.ButtonBarContainer;
import ncase.swing.LabelledPanel;
import ncase.swing.diary.CheckBoxNodeEditor;
import ncase.tree.CheckBoxNode;
import ncase.tree.CheckBoxNodeRenderer;
import ncase.tree.RisListModel;
import ncase.util.EntityInfo;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.SiteInfo;

/**
 * This is for displaying a Room Selector in the UI for usage with <code>DiaryForm</code>. <p>
 * It implements three interfaces: <code>ActionListener, LocaleListener, Runnable</code>. <P>
 *
 */

public class DiaryRoomSelector extends LabelledPanel implements ActionListener, LocaleListener, Runnable {


	// Objects

	/**
	 * The <code>JPanel</code> used by the <code>JScrollPane</code> that holds the diary check boxes, one below the other.
	 */
	private DiaryList dlist;			
	
	/**
	 * The <code>JScrollPanel</code> that encases the list of <code>dlist: DiaryList</code>.
	 */
	private JScrollPane scrollablelist;
	
	/**
	 * This is the singular Diary that encapsulates all Other Diaries in one, not listed in <code>hshEntities:Hashtable</code>.
	 */
	private DiaryListCheckBox singleDiary;
	
	/**
	 * This is the Other Diary that is selectable.
	 */	
	private DiaryListCheckBox otherDiary;
	
	/**
	 * The <code>controls: Controls</code> creation button bar.
	 */
	protected Controls controls;
	
	/**
	 * This is the container which encapsulates the <code>controls: Controls</code> button bar.
	 */
	protected ButtonBarContainer bars;
	
	/**
	 * The <code>hshEntities: Hashtable</code> holds a list of the available/selectable entities.
	 */
	private Hashtable hshEntities;
	
	/**
	 * The <code>hshSelection: Hashtable</code> holds a list of actively selected/highlighted entities.
	 */
	private Hashtable hshSelection;
	
	/**
	 * The <code>hshListed: Hashtable</code> holds, for each entity, whether it is shown in the list.
	 */	
	private Hashtable hshListed;
	
	/**
	 * The <code>hshOrgLevels: Hashtable</code> holds a list of <code>Vector</code>'s which list an orgin Entity's organizational Levels.
	 */
	private Hashtable hshOrgLevels;
	
	/**
	 * The <code>treeFrame: JFrame</code> is the <code>JFrame</code> that the CheckBoxTree entity selector is displayed in.
	 */
	private JFrame treeFrame;

	// Flags
	
	/**
	 * The <code>treeExists: boolean</code> is used to determine whether we have already made a CheckBoxTree before.
	 */
	private boolean treeExists = false;
	
	/**
	 * This is the <code>boolean byModality</code> that determines whether to look up only by modality or not.
	 */
	private boolean byModality = false;

	// Other

	/**
	 * This is the <code>al: ActionListener</code> that sends out notifications (actionPerformed()) that the selections have changed.
	 */
	private ActionListener al;
	
	/**
	 * This is the <code>modality: String</code> whose entities get selected when <code>byModality</code> is on.
	 */
	private String modality = "";
	
	/**
	 * This is the <code>Dimension</code> that helps collapse or expand the list view.
	 */	
	private Dimension origSize = null;


	/**
	 * The Constructor. Use the <code>ActionListener</code> to send out actionPerformed() notifications that the selection has changed.
	 */
	public DiaryRoomSelector(ActionListener al) {

		super("Diaries");
		
		// A null layout means every child is placed by hand in doLayout.
		setLayout(null);
		this.al = al;
	
		bars = new ButtonBarContainer();
		controls = new Controls(this, this);
		controls.selectSmallButtons(true);
		controls.setHandlesEnabled(false);
	
		bars.addButtonBar(controls, "Controls", 0);
		
		controls.addBarButton("Clear", "delpage", "mbbclear", this, true, "main");
		controls.addBarButton("All", "world", "mbball", this, true, "main");
		controls.addBarButton("Room Selector", "room", "mbbselector", this, true, "main");
		controls.addBarButton("All Selected Modality", "triangulate", "mbbbymodality", this, true, "main");
		controls.addBarButton("Show/Hide Rooms", "splitscreen", "mbbshowhide", this, true, "main");
		controls.addBarButton("Go", "go", "selectdiaries", this, true, "main");
		
		add(bars);

		this.dlist = new DiaryList(this, this);
		dlist.setOpaque(true);
		dlist.setBackground(new Color(200, 200, 255));
		
		// The General Diary is added first, so it is always component 0 of the list. The list
		// methods that walk backwards stop before index 0 and rely on this.
		singleDiary = new DiaryListCheckBox(this, "Show the \"General Diary\"", "all", true);
		singleDiary.addCBActionListener(this);
		singleDiary.setActionCommand("generaldiary");
		singleDiary.setOpaque(true);
		singleDiary.setBackground(new Color(200, 200, 255));
		singleDiary.setSelected(true);
		dlist.add(singleDiary);
		
		otherDiary = new DiaryListCheckBox(this, "Show the \"Other Diary\"", "other", true);
		otherDiary.addCBActionListener(this);
		otherDiary.setActionCommand("otherdiary");
		otherDiary.setOpaque(true);
		otherDiary.setBackground(new Color(200, 200, 255));
		otherDiary.setSelected(false);
		dlist.add(otherDiary);		

		scrollablelist = new JScrollPane(dlist);
		scrollablelist.setVisible(true);
		
		add(scrollablelist);
	}
	
	
	/**
	 * Load the available/selectable <code>EntityInfo</code>'s in new <code>Thread</code>.
	 */
	public void loadEntities() {

		// The entity query runs off the calling thread. The entities it returns are then added one
		// by one on the event thread.
		new Thread(this).start();		
	}
	
	
	/** 
	 * This loads all the available/selectable <code>EntityInfo</code> by querying the <code>ris: RisListModel</code>.
	 */
	public void run() {

		RisListModel ris = QueryFactory.getRisConnection();
	
		try {

			// A failed query is only traced, and the list keeps whatever was added before the
			// failure.
			final EntityInfo [] entities = ris.listEntities("*");
			if (entities != null) {
			
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							for (int k = 0; k < entities.length; k++) {
				
								addDiaryEntity(entities[k], false);
							}
						}
						catch (Exception exception) {
					
							NCaseUI.trace("DiaryRoomSelector", "Query Entities failed:" + exception, 2);
						}
					}
				});
			}
		}
		catch (Exception exception) {
	
			NCaseUI.trace("DiaryRoomSelector", "Query Entities failed:" + exception, 2);
		}
	}

	
	/**
	 * Notification for when the menus, buttons, and UI gets changed, you can call this to update the display of its labels.
	 */
	public void updateUILocale() {

		singleDiary.updateUILocale();
		otherDiary.updateUILocale();
	}
	
	/**
	 * This method is used to determine whether or not a Diary has been selected. It is best to call before <code>getSelection()</code>.
	 *
	 * @return <code>int - amount of Diaries selected</code>
	 */
	
	public int getDiarySelectionCount () {
		
		return dlist.getDiarySelectionCount();
	}
	

	/**
	 * This method is used get the available/selectable <code>EntityInfo</code>'s.
	 *
	 * @return <code>EntityInfo []</code> array of available/selectable EntityInfo's
	 */
	
	public EntityInfo [] getAvailableEntities() {
	
		if (hshEntities != null) {
			
			// The order of the result follows the Hashtable and is not the order in which entities
			// were added.
			EntityInfo [] allentities = new EntityInfo[hshEntities.size()];

			Enumeration elements = hshEntities.elements();
			for (int i = 0; elements.hasMoreElements(); i++) {
				
				allentities[i] = (EntityInfo) elements.nextElement();
			}
			
			return allentities;
		}
		else {
		
			return new EntityInfo [] {};
		}
	}

	/**
	 * This method is used to determine the selected room.
	 *
	 * @return <code>EntityInfo []</code> array of EntityInfo
	 */
	
	public EntityInfo [] getSelection() {
		
		EntityInfo[] selection = null;
		
		// The General Diary wins over any individual choice, and an empty choice falls back to it.
		// Either way the result is one wildcard entity.
		if (singleDiary.isSelected() || getDiarySelectionCount() < 1) {
			
			selection = new EntityInfo[1];
			selection[0] = new EntityInfo(0, "*", NCaseUI.getTranslation("The Diary"), "*", "*", "*");
		}
		else {
			
			// This count includes the Other Diary when it is checked; the singleDiary is never
			// counted here because this branch runs only while it is unchecked.
			int count = getDiarySelectionCount();
			selection = new EntityInfo[count];
			count = 0;
			
			for (int i = 0; i < dlist.getComponentCount(); i++) {
	
				Component component = dlist.getComponent(i);
				
				// The Other Diary is skipped in this loop so that its reserved slot stays free for
				// the wildcard "Other" entity set below.
				if (
					(((DiaryListCheckBox)component).isSelected()) &&
					(otherDiary != ((DiaryListCheckBox)component))
				) {
					
					selection[count++] = ((EntityInfo) ((DiaryListCheckBox)component).getCBClientProperty("ei"));
				}
			}
			
			if (otherDiary.isSelected()) {
					
				// The last slot is the one kept free for the Other Diary. With two rooms and Other
				// checked, count is 3: the rooms fill slots 0 and 1 and "Other" goes into slot 2.
				selection[selection.length-1] = new EntityInfo(0, "*", NCaseUI.getTranslation("Other"), "*", "*", "*");
			}
		}
		
		return selection;
	}
	
	
	/**
	 * Add an <code>EntityInfo</code> to the <code>DiaryRoomSelector</code>.
	 */
	public void addDiaryEntity(EntityInfo ei, boolean isSelected) {
		
		addDiaryEntity(ei, isSelected, true);
	}
	
	
	/**
	 * Add an <code>EntityInfo</code> to the <code>DiaryRoomSelector</code> that may or may not be listed.
	 */
	public void addDiaryEntity(EntityInfo ei, boolean isSelected, boolean isListed) {
	
		if ((ei != null) && (ei.id != null)) {
	
			if (hshEntities != null) {
				
				hshEntities.put(ei.id, ei);
			}
			else {
				
				hshEntities = new Hashtable();
				hshEntities.put(ei.id, ei);
			}
	
			// All three tables are keyed by the entity id, so adding an id a second time replaces
			// the earlier values.
			Boolean bselection = new Boolean(isSelected);
			Boolean blisted = new Boolean(isListed);
			
			if (hshSelection != null) {
				
				hshSelection.put(ei.id, bselection);
			}
			else {
				
				hshSelection = new Hashtable();
				hshSelection.put(ei.id, bselection);
			}
	
			if (hshListed != null) {
				
				hshListed.put(ei.id, blisted);
			}
			else {
				
				hshListed = new Hashtable();
				hshListed.put(ei.id, blisted);
			}
			
			String myOrg = NCaseUI.getTranslation("My Org"); // Used when the location is unknown
			Vector orgLevels = new Vector();
	
			RisListModel ris = QueryFactory.getRisConnection();
			if (ris != null) {
				
				// Location
				SiteInfo site = null;
				// Without a usable location, the first level stays the translated "My Org".
				if ((ei.location != null) && (ei.location.trim().length() > 0)) {
				
					site = ris.getSiteInfo(ei.location);
				
					if (site != null) {
						
						myOrg = site.name + " (" + site.code + ")";
					}
				}
				
				orgLevels.addElement(myOrg);
				
				// Parent sites up to the top level
				while ((site != null) && (site.parentCode != null) && (site.parentCode.trim().length() > 0) && (!"ALL".equals(site.parentCode))) {
					
					site = ris.getSiteInfo(site.parentCode);
					
					if (site != null) {
						
						orgLevels.addElement(site.name + " (" + site.code + ")");
					}
					else {
						
						break;
					}
				}
				
				if (hshOrgLevels != null) {
				
					hshOrgLevels.put(ei.id, orgLevels);
				}
				else {
				
					hshOrgLevels = new Hashtable();
					hshOrgLevels.put(ei.id, orgLevels);
				}
			}
			
			// Unlisted entities are still stored here, so they can appear in the tree and be
			// listed later from it.
			if (isListed) {
	
				dlist.addToList(ei, this);
			}
		}
	}


	/**
	 * Layout() - called by Swing to place the children.
	 */
	public void doLayout() {

		Dimension size = getSize();
		Insets insets = getInsets();
		int x = insets.left;
		int y = insets.top;
		int w = size.width - (insets.left + insets.right);

		bars.setBounds(x, y+2, w+1, bars.getPreferredSize().height);
		bars.doLayout();
		y = y + bars.getPreferredSize().height;
		int h = size.height - (y + 12);
		
		// When the list is hidden, the full size is remembered and the panel shrinks to the button
		// bar. When the list is shown again, that size is restored once and then forgotten.
		if (!scrollablelist.isVisible()) {
			
			origSize = size;
			y = y + insets.bottom + 2;
			setSize(size.width, y);
		}
		else {
			
			if (origSize != null) {
				
				setSize(origSize);
				h = origSize.height - (y + 12);
				origSize = null;
			}
		}
		
		scrollablelist.setBounds(x, y + 4, w, h);
		scrollablelist.doLayout();
		scrollablelist.repaint();
	}
	

	/**
	 * Standard Swing calls this to calculate the desired size.
	 */
	public Dimension getPreferredSize() {

		Insets insets = getInsets();

		Dimension pref = new Dimension(0, 0);

		for (int i=0; i < getComponentCount(); i++) {

			Dimension d = getComponent(i).getPreferredSize();
			
			if (d.width > pref.width) {
				
				pref.width = d.width;
			}
			
			pref.height += d.height;
		}

		pref.width = pref.width + insets.left + insets.right;
		// The extra 28 pixels leave room beyond the stacked children for the title and the spacing
		// used in doLayout.
		pref.height = pref.height + insets.top + insets.bottom + 28;

		return pref;
	}
	
	
	/**
	 * This method handles the check boxes and the commands of the button bar.
	 */
	public void actionPerformed(ActionEvent actionEvent) {

		String buttoncheck = actionEvent.getActionCommand();

		Object obj = actionEvent.getSource();
		if (obj instanceof JCheckBox) {

			JCheckBox cb = (JCheckBox)obj;
			
			// Checking or unchecking any box other than the General Diary turns the General Diary
			// off. The fallback at the end of this method turns it back on if nothing else is left
			// selected.
			if (!"generaldiary".equals(cb.getActionCommand())) {
			
				singleDiary.setSelected(false);
			}
			
			String cbtype = (String) cb.getClientProperty("cb");
			
			if ("treeNode".equals(cbtype)) {
				
				// Tree node labels are built in createEntityTree as "description : aets : ID[id]",
				// so the entity id is the text between "ID[" and the next "]". For "Room A : AE1 :
				// ID[42]" this yields "42", the key into hshEntities.
				String tmpID = buttoncheck.substring(buttoncheck.indexOf("ID["));
				tmpID = tmpID.substring(tmpID.indexOf("[") + 1, tmpID.indexOf("]"));
				
				EntityInfo ei = (EntityInfo) hshEntities.get(tmpID);
				
				// An unchecked tree node removes the room from the visible list and a checked one
				// adds it. The list is laid out again at once so the scroll pane shows the change.
				if (cb.isSelected() != true) {
		
					dlist.removeFromList(ei, this);
					doLayout();
				}
				else {
	
					dlist.addToList(ei, this);
					doLayout();
				}
			}
			else if ("listItem".equals(cbtype)) {
				
				EntityInfo ei = (EntityInfo) cb.getClientProperty("ei");
				
				// The remembered selection is what addToList restores when the same room is listed
				// again later.
				hshSelection.put(ei.id, new Boolean(cb.isSelected()));
			}
		}
		
		if ("generaldiary".equals(buttoncheck)) {

			Component[] components = dlist.getComponents();
			
			for (int i = 0; i < components.length; i++) {
	
				// While the General Diary is checked, uncheck all the other diaries
				
				if (components[i] instanceof DiaryListCheckBox) {
				
					DiaryListCheckBox tmp = (DiaryListCheckBox)components[i];
					
					if (tmp == singleDiary) {
					
						// This keeps the General Diary as it is while every other box is cleared
						// below.
						singleDiary.setSelected(singleDiary.isSelected());
					}
					else {
					
						if (singleDiary.isSelected()) {
							
							tmp.setSelected(false);
						}
					}
				}
			}
		}
		
		if ("mbbsettings".equals(buttoncheck)) {
			
			JDialog dialog = new JDialog();
			dialog.setSize(200, 200);
			dialog.setVisible(true);
		}
		else if ("mbbclear".equals(buttoncheck)) {
			
			Component[] components = dlist.getComponents();
			
			for (int i = 0; i < components.length; i++) {
			
				if (components[i] instanceof DiaryListCheckBox) {
			
					DiaryListCheckBox tmp = (DiaryListCheckBox)components[i];
						
					// Every box is cleared first and then the General Diary is checked again, so
					// "Clear" always leaves exactly the General Diary selected.
					tmp.setSelected(false);
					
					if (tmp == singleDiary) {
						
						singleDiary.setSelected(true);
					}
				}
			}
		}
		else if ("mbball".equals(buttoncheck)) {
			
			Component[] components = dlist.getComponents();
			
			for (int i = 0; i < components.length; i++) {
			
				if (components[i] instanceof DiaryListCheckBox) {
			
					DiaryListCheckBox tmp = (DiaryListCheckBox)components[i];
						
					// This is the mirror of "Clear": every box is checked and then the General
					// Diary is unchecked, so it does not override the individual rooms.
					tmp.setSelected(true);

					if (tmp == singleDiary) {
						
						singleDiary.setSelected(false);
					}
				}
			}
		}
		else if ("mbbdefault".equals(buttoncheck)) {
			
			// Nothing to do for the default command.
		}
		else if ("mbbselector".equals(buttoncheck)) {
			
			// The tree is built only once, from the entities known at that moment. After that the
			// button just toggles the frame's visibility.
			if (treeExists != true) {
			
				createEntityTree();
			}
			
			treeFrame.setVisible(!treeFrame.isVisible());
		}
		else if ("mbbbymodality".equals(buttoncheck)) {
		
			// The pressed state is flipped on the button first and then read back, so byModality
			// always matches what the button shows.
			controls.setPressed(buttoncheck, !byModality);
			byModality = controls.isPressed(buttoncheck);
		}
		else if ("mbbshowhide".equals(buttoncheck)) {
			
			scrollablelist.setVisible(!scrollablelist.isVisible());
			doLayout();
		}
		else if ("selectdiaries".equals(buttoncheck)) {
		
			// The owner's listener is never told about an empty selection. If nothing is checked,
			// the General Diary is chosen first.
			if ((getDiarySelectionCount() == 0) && (otherDiary.isSelected() != true) && (singleDiary.isSelected() != true)) {
				
				// Select a diary if there is none selected
				singleDiary.setSelected(true);
			}
			
			// This returns early so the fallback below cannot change the selection after the
			// listener has already been notified.
			al.actionPerformed(actionEvent);
			// Return before manipulating the singleDiary check.
			return;
		}
		
		// Fall back to the "General Diary" when no other diary is selected.
		
		if (!singleDiary.isSelected()) {
		
			// When the General Diary is off and no other box is checked, it is turned back on so
			// that a diary is always selected.
			int selectionCount = getDiarySelectionCount();
			singleDiary.setSelected(selectionCount == 0);
		}
	}
	
	
	/**
	 * This method is used to create the JTree for the room selection.
	 */
	
	public void createEntityTree() {
		
		// orgsHash maps location to modality, then modality to a table of check box nodes, and
		// each node maps to its entity. mainTree nests the organizational levels with the top
		// level outermost, and the lowest level reuses the location's table from orgsHash when its
		// name matches.
		EntityInfo [] allentities = getAvailableEntities();
		
		String location = null;
		String modality = null;
		boolean listed = false;
		
		Hashtable orgsHash = null;
		
		Hashtable mainTree = new Hashtable();
		
		String myOrg = NCaseUI.getTranslation("My Org");
		for (int i = 0; i < allentities.length; i++) {
			
			// hshOrgLevels holds an entry only for entities added while a RIS connection was
			// available.
			Vector orgLevels = (Vector)hshOrgLevels.get(allentities[i].id);
			if ((allentities[i].location != null) && !myOrg.equals(orgLevels.elementAt(0))) {
				
				location = allentities[i].organization + " (" + allentities[i].location + ")";
			}
			else {
				
				location = myOrg;
			}
			
			if (allentities[i].modalities != null) {
			
				modality = allentities[i].modalities;
			}
			else {
				
				// Entities without modalities are grouped under "OT".
				modality = "OT";
			}
			
			if (allentities[i].id != null) {
			
				listed = ((Boolean)hshListed.get(allentities[i].id)).booleanValue();
			}
			
			// Build the Organizational tree from an non-existent, existent, or blank hashtable.
			Hashtable modalitiesHash = null;
			
			if (orgsHash != null) {
				
				Object finder = orgsHash.get(location);
				
				if ((finder != null) && (finder instanceof Hashtable)) {
				
					modalitiesHash = (Hashtable)finder;
					
					Object tmpfinder = modalitiesHash.get(modality);
				
					if ((tmpfinder != null) && (tmpfinder instanceof Hashtable)) {
					
						((Hashtable)tmpfinder).put(new CheckBoxNode(allentities[i].description + " : " + allentities[i].aets + " : ID[" + allentities[i].id + "]", listed), allentities[i]);
					}
					else {
					
						final Hashtable tmpmodalHash = new Hashtable();
						tmpmodalHash.put(new CheckBoxNode(allentities[i].description + " : " + allentities[i].aets + " : ID[" + allentities[i].id + "]", listed), allentities[i]);
						modalitiesHash.put(modality, tmpmodalHash);
					}
				}
				else {
				
					modalitiesHash = new Hashtable();
					final Hashtable tmpmodalHash = new Hashtable();
					modalitiesHash.put(new CheckBoxNode(allentities[i].description + " : " + allentities[i].aets + " : ID[" + allentities[i].id + "]", listed), allentities[i]);
					tmpmodalHash.put(modality, modalitiesHash);
					orgsHash.put(location, tmpmodalHash);
				}
			} else {
			
				modalitiesHash = new Hashtable();
				final Hashtable tmpmodalHash = new Hashtable();
				orgsHash = new Hashtable();
				modalitiesHash.put(new CheckBoxNode(allentities[i].description + " : " + allentities[i].aets + " : ID[" + allentities[i].id + "]", listed), allentities[i]);
				tmpmodalHash.put(modality, modalitiesHash);
				orgsHash.put(location, tmpmodalHash);
			}
			
			// Walk the organizational levels from the top one down, creating the missing nodes.
			// The lowest level takes the location's node from orgsHash, if there is one.
			Hashtable modOrgs = new Hashtable();
			boolean zeroTokenDone = false;
			// orgLevels holds the entity's own site at index 0 and its parents at higher indices,
			// so the walk starts at the top. For [Ward, Hospital, Region] the result is Region,
			// then Hospital, then Ward.
			int p = orgLevels.size() - 1;
			boolean atRoot = true;
			
			while ((!zeroTokenDone) && (p >= 0)) {

				if (atRoot) {
					
					// Root level  - non-existant, existant, or created for a zero token
					Object finder = mainTree.get(orgLevels.elementAt(p));
					
					// If the top level already exists, the walk moves down into it instead of
					// replacing it.
					if ((finder != null) && (finder instanceof Hashtable)) {
						
						modOrgs = (Hashtable)finder;
						p--;
						atRoot = false;
						continue;
					}
					
					// When there is only one level, it is both root and lowest, so it takes the
					// orgsHash table for that name if one exists.
					if (p == 0) {
						
						Object tmpfinder = orgsHash.get(orgLevels.elementAt(p));
						if ((tmpfinder != null) && (tmpfinder instanceof Hashtable)) {
						
							modOrgs = (Hashtable)tmpfinder;
						}
						else {
						
							modOrgs = new Hashtable();
						}
						
						zeroTokenDone = true;
					}
					else {

						modOrgs = new Hashtable();
					}
					
					// The loop continues without changing p, so the next pass finds the root node
					// it just created and steps down into it.
					mainTree.put(orgLevels.elementAt(p), modOrgs);
					continue;
				}
					
				Object finder = modOrgs.get(orgLevels.elementAt(p));
				
				if ((finder != null) && (finder instanceof Hashtable)) {
					
					modOrgs = (Hashtable)finder;
					p--;
					continue;
				}
				
				Hashtable childOrgs;
				if (p == 0) {

					Object tmpfinder = orgsHash.get(orgLevels.elementAt(p));

					if ((tmpfinder != null) && (tmpfinder instanceof Hashtable)) {
					
						childOrgs = (Hashtable)tmpfinder;
					}
					else {

						childOrgs = new Hashtable();
					}

					zeroTokenDone = true;
				}
				else {
					
					childOrgs = new Hashtable();
				}
				
				// The loop runs again with the same p, so the next pass finds this new child and
				// steps down into it. The walk stops once the lowest level has been placed.
				modOrgs.put(orgLevels.elementAt(p), childOrgs);
			}
		}
		
		
		// Create the JTree
		final JTree tree = new JTree(mainTree);
		
		expandAll(tree);
		
		tree.setCellRenderer(new CheckBoxNodeRenderer());
		tree.setCellEditor(new CheckBoxNodeEditor(tree, this));
		tree.setEditable(true);
		
		treeFrame = new JFrame("Diary Entity Tree");
		final JScrollPane scrollpane = new JScrollPane(tree);
		treeFrame.getContentPane().add(scrollpane, "Center");
		treeFrame.setSize(500, 500);
		treeFrame.setVisible(false);
		
		treeExists = true;
	}
	
	
	// Expands all rows of the tree.

	public void expandAll(JTree tree) {
		
		// getRowCount grows as rows are expanded, so this loop also reaches the rows that each
		// expansion reveals.
		for(int i=0; i < tree.getRowCount(); i++) {
			
			tree.expandRow(i);
		}
	}
	
	
	// Set the modality to look for when selecting all entities of the modality.
	public void setModality(String mod) {
		
		modality = mod;
	
		if (byModality) {
		
			dlist.selectByModality(modality);
		}
	}
	
	
	// Swing's way of letting you know that it should change the active/inactive state of the panel.
	public void setEnabled(boolean state) {

		super.setEnabled(state);
		controls.setButtonsEnabled(state, false);
		
		for (int i = 0; i < dlist.getComponentCount(); i++) {

			dlist.getComponent(i).setEnabled(state);
		}
	}


	// Makes sure we don't have leaky references or anything after we aren't needed anymore.
	public void dispose() {
		
		dlist = null;
		scrollablelist = null;
		singleDiary = null;
		otherDiary = null;
		controls = null;
		bars = null;
		
		// Each clear is wrapped so that a map that was never created does not stop the rest of the
		// cleanup.
		try {
			
			hshEntities.clear();
		}
		catch (Exception exception) {
		
		}
		
		hshEntities = null;
		
		try {
			
			hshSelection.clear();
		}
		catch (Exception exception) {
		
		}
		
		hshSelection = null;
		
		try {
			
			hshListed.clear();
		}
		catch (Exception exception) {
		
		}
		
		hshListed = null;
		
		try {
			
			hshOrgLevels.clear();
		}
		catch (Exception exception) {
		
		}
		
		hshOrgLevels = null;
		
		treeFrame = null;
		al = null;
		modality = null;
		
		this.removeAll();
	}		


	/**
	 * This is the extension of the <code>ButtonBar</code> for adding the buttons to create the UI for the <code>DiaryRoomSelector</code>. <p>
	 */
	protected static class Controls extends ButtonBar {
	
		// Objects
		
		/** 
		 * This is the object pointer to the owner.
		 */
		private final DiaryRoomSelector owner;

 		
		/**
		 * The Constructor, passed the owner and an ActionListener to send actionPeformed()'s to.
		 */
		public Controls(DiaryRoomSelector owner, ActionListener actionadapter) {
			
			super (actionadapter);
			this.owner = owner;
		}
		
		
		/**
		 * This creates a new button and adds it to the given group.
		 */
		public void addBarButton(String caption, String type, String command, ActionListener actionadapter, boolean enable, String group) {

			BarButton button = new BarButton(this, caption, type, command, actionadapter, enable);

			button.setEnabled(enable);
			addButton(button, group);
		}


		/**
		 * This queries to see if the button has been selected.
		 */
		public boolean isPressed(String actionCommand) {

			return getButton(actionCommand).isSelected();
		}


		/**
		 * This allows setting whether a button should be selected or not.
		 */		 		
		public void setPressed(String actionCommand, boolean enabled) {

			getButton(actionCommand).setPressed(enabled);
		}
	}
	
	
	/**
	 * This is the list of <code>EntityInfo</code>'s, represented by <code>DiaryListCheckBox</code>'s.
	 */	
	private static class DiaryList extends JPanel {


		// Objects

		/** 
		 * This is the object pointer to the owner.
		 */
		private final DiaryRoomSelector owner;


		/**
		 * The Constructor, passed the owner and an ActionListener to send actionPeformed()'s to.
		 */
		public DiaryList(DiaryRoomSelector owner, ActionListener actionadapter) {
	
			this.owner = owner;
	
			setOpaque(false);
			setLayout(null);
		}
		
		
		public int getDiarySelectionCount() {
			
			int count = 0;

			for (int i = 0; i < getComponentCount(); i++) {
	
				DiaryListCheckBox comp = (DiaryListCheckBox)getComponent(i);

				if (comp.isSelected()) {
				
					count++;
				}
			}
			
			return count;
		}


		public void doLayout() {
	
			int y = 0;
			Dimension size = getSize();
	
			for (int i = 0; i < getComponentCount(); i++) {
	
				Component comp = getComponent(i);
				Dimension d = comp.getPreferredSize();
				
				comp.setBounds(0, y, size.width, d.height);
				y = y + d.height;
			}
		}
	
	
		public Dimension getPreferredSize() {
		
			Dimension pref = new Dimension(0, 0);

			for (int i = 0; i < getComponentCount(); i++) {

				Dimension d = (getComponent(i)).getPreferredSize();
				
				if (d.width > pref.width) {
				
					pref.width = d.width; // Finds the widest component (PreferredSize wize).
				}
				
				pref.height = pref.height + d.height; // Adds all the preferred sizes in one column together.
			}
	
			return pref;
		}
	
	
		/**
		 * This method is used to add a new entry/item to the list. 
		 * @param entityinfo
		 * @param actionadapter
		 */
	
		public void addToList(EntityInfo entityinfo, ActionListener actionadapter) {
	
			if (entityinfo.organization == null) {
			    String orgloc = entityinfo.location;
			}
	
			final DiaryListCheckBox cb = new DiaryListCheckBox(owner, entityinfo.description + " [" + entityinfo.modalities + "]", entityinfo.id);
			cb.setOpaque(true);
			cb.setBackground(new Color(200, 200, 255));
			// The box takes the selection remembered for this id, so addDiaryEntity must already
			// have been called for the entity.
			cb.setSelected(((Boolean)owner.hshSelection.get(entityinfo.id)).booleanValue());
			cb.putCBClientProperty("ei", entityinfo);
			cb.putCBClientProperty("cb", "listItem");
			cb.addCBActionListener(actionadapter);
	
			cb.setCBToolTipText(
				NCaseUI.getTranslation("Organization") + " : " + entityinfo.organization + " | " +
				NCaseUI.getTranslation("Description") + " : " + entityinfo.description + " | " +
				NCaseUI.getTranslation("Location") + " : " + entityinfo.location + " | " +
				NCaseUI.getTranslation("Modality") + " : " + entityinfo.modalities + " | " +
				NCaseUI.getTranslation("AETs") + " : " + entityinfo.aets
			);
			
			// A preselected room turns the General Diary off, because the General Diary overrides
			// any individual selection.
			if (cb.isSelected()) {
			    	owner.singleDiary.setSelected(false);
			}
			
			add(cb);
			scrollRectToVisible(cb.getBounds());
		}
	
	
		public void removeFromList(EntityInfo entityinfo, ActionListener actionadapter) {
	
			// Don't remove the first one...
			for (int i = (getComponentCount() - 1); i > 0; i--) {
	
				final Component tmpcomp = getComponent(i);
	
				if (tmpcomp instanceof DiaryListCheckBox) {

					final DiaryListCheckBox tmpdch = (DiaryListCheckBox)tmpcomp;
					
					if ((!"generaldiary".equals(tmpdch.getActionCommand())) && (!"otherdiary".equals(tmpdch.getActionCommand()))) {
	
						final EntityInfo tmpei = (EntityInfo)tmpdch.getCBClientProperty("ei");
		
						if ((null != tmpei) && (entityinfo.id.equals(tmpei.id))) {
		
							remove(tmpdch);
							// After a removal, the previous entry is scrolled into view.
							scrollRectToVisible(getComponent(i-1).getBounds());
						}
	
					}
	
				}
			}
			
		}
		
		public void selectByModality(String mod) {
			
			boolean foundOne = false;
			
			// Skip the first entry, the General Diary
			for (int i = (getComponentCount() - 1); i > 0; i--) {
	
				final Component tmpcomp = getComponent(i);
	
				if (tmpcomp instanceof DiaryListCheckBox) {

					final DiaryListCheckBox tmpdch = (DiaryListCheckBox)tmpcomp;
		
					final EntityInfo tmpei = (EntityInfo)tmpdch.getCBClientProperty("ei");
					
					if (null != tmpei) {

						// Matching requires the whole modalities string to be equal, so an entity
						// listing several modalities does not match a single one.
						if (mod.equals(tmpei.modalities)) {
						
							tmpdch.setSelected(true);
							foundOne = true;
						}
						else {
							
							tmpdch.setSelected(false);
						}
					}
				}
			}
			
			// If no room matches, the General Diary is selected so the selection never ends up
			// empty.
			if (foundOne == true) {

				owner.singleDiary.setSelected(false);
			}
			else {
				
				owner.singleDiary.setSelected(true);
			}
			
			// The listener gets the same "selectdiaries" command as the Go button, with this list
			// as the source.
			ActionEvent selectionEvent = new ActionEvent(
				(Object)this,
				0,
				"selectdiaries"
			);

			owner.al.actionPerformed(selectionEvent);
		}
	}
	
	
	/**
	 * This is a the CheckBox which represents the <code>EntityInfo</code>'s, with a label showing its organizational levels.
	 */
	private static class DiaryListCheckBox extends JPanel implements LocaleListener {


		// Objects

		/**
		 * This is the <code>JCheckBox</code> relations for the <code>DiaryListCheckBox</code>.
		 */
		private JCheckBox cb;
	
		/** 
		 * This is the <code>JLabel</code> relation for the organizational location of the <code>EntityInfo</code>.
		 */
		private JLabel jl;
		
		/** 
		 * This is the untranslated text for the <code>JCheckBox</code>.
		 */
		private String originalText;

		/** 
		 * This is the object pointer to the owner.
		 */
		private final DiaryRoomSelector owner;


		/**
		 * The Constructor, passed a String value as test for the <code>JCheckBox</code>.
		 */
		public DiaryListCheckBox(DiaryRoomSelector owner, String text, String source) {
	
			this(owner, text, source, false);
		}


		/**
		 * The Constructor, passed a String value as test for the <code>JCheckBox</code>, when set as translatable.
		 * @param translatable
		 */
		public DiaryListCheckBox(DiaryRoomSelector owner, String text, String source, boolean translatable) {
	
			this.owner = owner;
			originalText = null;
			
			if (translatable) {
				
				// Only translatable text is kept, so updateUILocale changes only the General Diary
				// and Other Diary labels.
				originalText = text;	// Save this to possibly retranslate later
				cb = new JCheckBox(NCaseUI.getTranslation(text));
			}
			else {
				
				cb = new JCheckBox(text);
			}
			
			checkCBFont();

			cb.setOpaque(true);
			cb.setBackground(new Color(200, 200, 255));
	
			cb.setHorizontalTextPosition(JCheckBox.LEFT);
			cb.setHorizontalAlignment(JLabel.RIGHT);
	
			add(cb);
	
			if (!"all".equals(source) && !"other".equals(source)) {
				
				// source is the entity id, and its org levels must already be stored. The label is
				// built from the top level down, joined with " - ".
				Vector tmp = (Vector)owner.hshOrgLevels.get(source);
				String jlText = "";
				
				for (int i = (tmp.size() - 1); i >=0 ; i--) {
				
					String location = (String)tmp.elementAt(i);

					// Strips the "(P-...)" code from the site name
					int pos;
					// pos - 1 also drops the space before the code, so "North Wing (P-12)" becomes
					// "North Wing".
					if ((pos = location.indexOf("(P-")) >= 0) {
						
						location = location.substring(0, pos - 1);
					}
	
					if ("".equals(jlText)) {
						
						jlText = location;
					}
					else {
						
						jlText = jlText + " - " + location;
					}
				}
	
				jl = new JLabel(jlText);
				jl.setOpaque(true);
				jl.setBorder(new EmptyBorder(0,0,0,20));
				jl.setBackground(new Color(200, 200, 255));
	
				jl.setHorizontalAlignment(JLabel.RIGHT);
	
				add(jl);
			}
		}
	
		
		public void setEnabled(boolean setting) {
			
			super.setEnabled(setting);
			
			if (jl != null) jl.setEnabled(setting);
			if (cb != null) cb.setEnabled(setting);
		}
		

		private void checkCBFont() {
			
			// Check the JCheckBox for foreign language support
			// Try to fallback to a working font
			
			Font font = new Font("Arial", Font.BOLD, 12);
			String text = cb.getText();
			
			// canDisplayUpTo returns -1 when the font can draw the whole text, so another font is
			// looked for only when some character cannot be drawn.
			if (font.canDisplayUpTo(text) >= 0) {
		
				// Find one that can
				font = NCaseUI.getCapableFont(
					"DiarySelector.font",
					text,
					font
				);
			}

			// Add support for the foreign characters, if necessary
			cb.setFont(font);
		}


		public void updateUILocale() {
			
			// Retranslate the text
			if (originalText != null) {
				
				cb.setText(NCaseUI.getTranslation(originalText));
				
				// Adjust to support a font that can display the text
				checkCBFont();
			}
		}

	
		/* Forwarding methods to the inner JCheckBox. */

		private void setSelected(boolean state) {	
			
			cb.setSelected(state);
		}
		
		private Object getCBClientProperty(Object propobj) {
			
			return cb.getClientProperty(propobj);
		}
		
		private void putCBClientProperty(Object key, Object propobj) {
			
			cb.putClientProperty(key,propobj);
		}
		
		private void addCBActionListener(ActionListener actionadapter) {
			
			cb.addActionListener(actionadapter);
		}
		
		private void setCBToolTipText(String tip) {
	
			cb.setToolTipText(tip);
		}
		
		
		private boolean isSelected() {
		
			return cb.isSelected();
		}


		private String getActionCommand() {
		
			return cb.getActionCommand();
		}


		private void setActionCommand(String tmpactiontext) {
		
			cb.setActionCommand(tmpactiontext);
		}	
	
	
		public void doLayout() {
	
			int y = 0;
			Dimension size = getSize();
	
			for (int i = 0; i < getComponentCount(); i++) {
	
				Component comp = getComponent(i);
				Dimension d = comp.getPreferredSize();
				
				comp.setBounds(0, y, size.width, d.height);
				y = y + d.height;
			}
		}
	
	
		public Dimension getPreferredSize() {
		
			Dimension pref = new Dimension(0, 0);

			for (int i = 0; i < getComponentCount(); i++) {

				Dimension d = (getComponent(i)).getPreferredSize();
				
				if (d.width > pref.width) {
				
					pref.width = d.width;	// Finds the widest component (PreferredSize wize).
				}
				
				pref.height = pref.height + d.height;	// Adds all the preferred sizes in one column together.
			}
	
			return pref;
		}
	}
}
