/*
 * Builds a Swing editor for the user and group entries of a server configuration. It fetches the
 * configuration over a DICOM association on a worker thread and splits the dicomgroup[...] and
 * dicomuser[...] keys into a group list with a permission tree and a per-group user list. When
 * Apply is pressed it rebuilds the key set and sends it back. The outer panel is the one
 * ActionListener for the toolbar, the groups panel and the users panel, and it routes each command
 * string to the inner panels. GroupsPanel holds each group's permission arrays, while UsersPanel
 * holds group membership and the configuration table that user edits write into. setPacsConnection
 * has to run first, because both loading and saving open their association with the stored
 * connection name.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeCellEditor;

import ncase.dicom.DicomServiceManager;
import ncase.swing.BasicListModel;
import ncase.swing.ButtonBar;
import ncase.swing.LabelledComponent;
import ncase.swing.LabelledPanel;
import ncase.swing.PropertyTree;
import ncase.tree.Thumbnail;
import ncase.util.DataSource;
import ncase.util.DataSourceEvent;
import ncase.util.DataSourceListener;
import ncase.util.Hdr;
import ncase.util.MemoryInputStream;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.UserUtil;

/**
 * Top-level panel, used as a Runnable in two passes. On a worker thread run fetches and parses the
 * configuration, then posts itself to the event thread with invokeLater, where run finds theProps
 * set and fills the panels.
 */
public class UsersAndGroups extends JPanel implements Runnable, ActionListener {
	/**
	 * Shared background colour for the outer panel, the toolbar and the data source panel.
	 */
	private static final Color CREAM = new Color(0xff, 0xf8, 0xe8);

	private Toolbar tb;
	private GroupsPanel gp;
	private LabelledComponent lgp;
	private UsersPanel up;
	private JButton apply;	
	/**
	 * Connection name given to DicomStudyRootList for both loading and saving; it stays null until
	 * setPacsConnection accepts a non-empty value.
	 */
	private String pacs = null;
	/**
	 * The configuration as last loaded from the server, or null until a load succeeds; while it is
	 * null, Apply and the data source button do nothing. On save every key that is not a user or
	 * group entry is copied from it.
	 */
	private Hdr theProps;
	/**
	 * Search state: the group key of the last match and the user index inside that group; a null
	 * group makes the next search start from the first group.
	 */
	private String	lastGroupFound;	// Used in free text search
	private int	lastUserFound;
	/**
	 * Chooses whether the user detail tree shows a password row; set here from the server-wide
	 * validator and reset for each group by UsersPanel.setCurrentGroup.
	 */
	private boolean needsLocalPasswords = true;

	/**
	 * Button group keys passed to ButtonBar.addButton, one for the add and search buttons and one
	 * for the delete buttons.
	 */
	private static final String ADD_GROUP = "adduag";
	private static final String DEL_GROUP = "deluag";

        /**
         * Builds the toolbar, the labelled groups panel, the users panel and the save button. The
         * groups panel reports selection changes to this object, which then drives the users
         * panel. Every child is positioned by doLayout below.
         */
        public UsersAndGroups() {
		setBackground(CREAM);
		tb = new Toolbar(this, this);
		add(tb);

		gp = new GroupsPanel(this);
		gp.addActionListener(this);
		lgp = new LabelledComponent("Groups", gp);
		add(lgp);

		up = new UsersPanel(this, this);
		add(up);
		// The save button shows one 32x32 icon normally and a second one on rollover; its "apply"
		// command comes back to actionPerformed.
		Thumbnail t = new Thumbnail(NCaseUI.getIcon("save.gif"));
		t.setPreferredSize(new Dimension(32, 32));
		apply = new JButton(t);
		Thumbnail t2 = new Thumbnail(NCaseUI.getIcon("savero.gif"));
		t2.setPreferredSize(new Dimension(32, 32));
		apply.setActionCommand("apply");
		apply.setRolloverIcon(t2);
		apply.setRolloverEnabled(true);
		apply.setToolTipText(NCaseUI.getTranslation("Apply"));
		apply.addActionListener(this);
		add(apply);
	}

	/**
	 * The toolbar takes its preferred height across the top, and the rest is split in half with
	 * groups on the left and users on the right. The users panel is shortened by the button height
	 * plus 8 so that the save button fits in the bottom-right corner with a 4 pixel margin.
	 * Example at 640x480 with a 40 high toolbar and a 36x36 button: groups 0,40,320,440; users
	 * 320,40,320,396; button at 600,440.
	 */
	public void doLayout() {
		Dimension s = getSize();
		Dimension ps;

		ps = tb.getPreferredSize();
		tb.setBounds(0, 0, s.width, ps.height);
		int y = ps.height;
		
		int x = s.width / 2;
		
		Dimension applySize = apply.getPreferredSize();
		lgp.setBounds(0, y, x, s.height - y);
		up.setBounds(x, y, s.width - x, 	s.height - (y + applySize.height + 8));
		apply.setBounds(s.width - applySize.width - 4, 
				s.height - applySize.height -4,
				applySize.width, applySize.height);

	}

	/**
	 * Stores the connection name and starts loading on a new thread. A null or empty name is only
	 * traced at level 3, and nothing is loaded.
	 */
	public void setPacsConnection(String pacs) {
		if (pacs == null || pacs.length() < 1) {
                	NCaseUI.trace("UsersAndGroups", "setPacsConnection - undefined", 3);
			return;
		}
		this.pacs = pacs;
        	new Thread(this).start();
	}

	/**
	 * First pass (worker thread): query the server and parse the configuration. Second pass (event
	 * thread, via invokeLater): theProps is already set, so it only fills the panels.
	 */
	public void run() {
		// Second pass: the configuration is already parsed, so only the Swing work remains, and
		// that runs here on the event thread.
		if (theProps != null) {
			setUsersAndGroups(theProps);
			return;
		}
		// The query logs in as the current user with that user's password; a blank password stops
		// the load with a level 3 trace.
		String pwd = NCaseUI.getPassword();
		if (pwd == null || pwd.trim().length() < 1) {
                	NCaseUI.trace("UsersAndGroups", 
					"Load user config failed:No password", 
					3);
			return;
		}
		DicomServiceManager svMgr = null;
		try {
			// The association is opened with the "digested" service option set; saveConfig repeats
			// these same steps to send the edited set.
			DicomStudyRootList qsc = new DicomStudyRootList(pacs);
			qsc.setServiceOption("digested", 
								"true");
			svMgr = qsc.openAssociation("1.2.826.0.1.3680043.2.526.5.1.4.1", false, 
						    false);
	
			svMgr.queryConfig(NCaseUI.getUser(), 
					  pwd.toCharArray());
			// All reply messages are read and the association released before any of them is
			// parsed.
			Vector msgs = svMgr.readServiceObject();
			svMgr.release();
			for (int i = 0; i < msgs.size(); i++) {
				MessageItem msg = (MessageItem)msgs.elementAt(i);
				// The first message that carries this element wins; its string value is parsed as
				// Java properties text, and later messages are not examined.
				String cfg = msg.getString("[0x0009][0x1000]");
				if (cfg != null) {
					// A configuration item 
					// for the client.
					Properties props = new Properties();
					MemoryInputStream ins =
                                                new MemoryInputStream(
							cfg.getBytes());
					props.load(ins);
					// theProps is assigned on the worker thread before invokeLater is called, and
					// the second pass depends on it being non-null.
					theProps = new Hdr();
					theProps.copy(props);
					ins.close();
					// Schedules the second pass of run on the event thread, so the panels are only
					// changed there.
					SwingUtilities.invokeLater(this);
					break;
				}
			}
		} catch (Exception ex) {
                	NCaseUI.trace("UsersAndGroups", 
				"Load user config failed:" + ex, 3);
		}
		// close is attempted even after a failure; any exception from it, including when no
		// association was opened, is swallowed.
		try { svMgr.close(); } catch (Exception ex2) {}
	}

	/**
	 * Fills both panels from a loaded configuration in two scans of the keys. The first scan
	 * registers every group and its permission arrays; the second assigns every user to the groups
	 * listed in its groups entry.
	 */
	private void setUsersAndGroups(Hdr props) {
		String method = props.getString("server.login.validator", "");
		// An empty or "local" server validator means passwords are kept in this configuration; any
		// other value is shown in the users panel as the proxy method.
		if ("".equals(method) || "local".equalsIgnoreCase(method)) {
			needsLocalPasswords = true;
		} else {
			needsLocalPasswords = false;
			up.setAuthMethod(method);
		}

		// The users panel keeps this same Hdr object, so its later user and permission edits write
		// straight into theProps.
		up.setConfig(props);
		Vector startedGroups = new Vector();
		Vector startedUsers = new Vector();
		// A group appears under several keys (its perm[n] entries and others), so startedGroups
		// keeps each group from being added twice.
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			if (!key.startsWith("dicomgroup[")) {
				continue;
			}
			// 11 is the length of "dicomgroup["; for example "dicomgroup[admin].perm[2]" gives
			// "admin".
			String g = key.substring(11, key.indexOf("]"));
			if (startedGroups.contains(g)) {
				continue;
			}
			up.addGroup(g);
                        startedGroups.addElement(g);
			addGroupProperties(g, props);
		}
		Enumeration e2 = props.keys();
		while (e2.hasMoreElements()) {
			String key = (String)e2.nextElement();
			if (!key.startsWith("dicomuser[")) {
				continue;
			}
			// 10 is the length of "dicomuser["; for example "dicomuser[bob].groups" gives "bob".
			String u = key.substring(10, key.indexOf("]"));
			if (startedUsers.contains(u)) {
				continue;
			}
                        startedUsers.addElement(u);
			addUserProperties(u, props);
		}
		// selectFirstEntry fires GROUP= back to actionPerformed only when that group has stored
		// permissions, so the explicit setCurrentGroup call also covers a group that has none.
		gp.selectFirstEntry();
		up.setCurrentGroup(gp.getSelectedGroup());
		checkToolbarButtons();
	}

	// Add users to a group. dicomuser[user].groups = Physician
	//		 dicomuser[user].groups = Physician,admin
	private void addUserProperties(String u, Hdr props) {
		// Without a groups key the user goes into "default". Tokens are not trimmed, so "a, b"
		// names a second group " b"; addUserToGroup matches group names ignoring case.
		String gss = props.getString("dicomuser[" + u + "].groups", "default");	
		StringTokenizer st = new StringTokenizer(gss, ",");
		while (st.hasMoreTokens()) {
			String g = st.nextToken();
			up.addUserToGroup(g, u);
		}	
	}

	/**
	 * Collects one group's permissions as four parallel lists (key, description, type, value) and
	 * hands them to the groups panel.
	 */
	private void addGroupProperties(String g, Hdr props) {
		int inc = 0;
		Vector propNames = new Vector();
		Vector propNamesDesc = new Vector();
		Vector propTypes = new Vector();
		Vector propValues = new Vector();

		// Reads perm[0], perm[1] and so on until the first missing index, so a gap in the
		// numbering ends the list.
		while (true) {
			String gPerm = props.getString("dicomgroup[" + g + "].perm[" +
						(inc++) + "]");
			if (gPerm == null) {
				break;
			}
			int eq = gPerm.indexOf("=");
			// An entry with no '=' or with '=' first is skipped; inc was already advanced inside
			// the key expression, so the loop still moves on to the next index.
			if (eq <= 0) {
				continue;
			}
			String capName = gPerm.substring(0, eq);
			String capValue = gPerm.substring(eq + 1);
			// Both edit permissions get type "booleank", any other value that is exactly true or
			// false gets "boolean", and everything else gets "string".
			String capType = "string";
			if ("explorertool.users.edit".equalsIgnoreCase(capName) ||
			    "explorertool.risconfig.edit".equalsIgnoreCase(capName)) {
				capType = "booleank";
			} else if ("false".equals(capValue) || "true".equals(capValue)) {
				capType = "boolean";
			}
			propNames.addElement(capName);
			propNamesDesc.addElement(UserUtil.getPropertyDescription(capName));
			propValues.addElement(capValue);
			propTypes.addElement(capType);
		} 
		// A group with no usable permission entries gets no groups panel entry, so it is missing
		// from the group list even though the users panel knows it.
		if (propNamesDesc.size() < 1) {
			return;
		}
		String[] names = new String[propNamesDesc.size()];
		String[] nameDesc = new String[propNamesDesc.size()];
		String[] types = new String[propNamesDesc.size()];
		String[] values = new String[propNamesDesc.size()];
		for (int i = 0; i < nameDesc.length; i++) {
			names[i] = (String) propNames.elementAt(i);
			nameDesc[i] = (String) propNamesDesc.elementAt(i);
			types[i] = (String) propTypes.elementAt(i);
			values[i] = (String) propValues.elementAt(i);
		}
		// The four arrays are parallel: index i of each describes the same permission.
		gp.addPropertyGroup(g, names, nameDesc, types, values);
	}

	/**
	 * Creates a group from UserUtil's full permission list, where each row holds name, default
	 * value and description in that order; types follow the same rule as addGroupProperties.
	 */
	private void addNewGroup(String name, String desc) {
		String[][] caps = UserUtil.getCompletePropertyList();
		String[] names = new String[caps.length];
		String[] nameDesc = new String[caps.length];
		String[] propTypes = new String[caps.length];
		String[] values = new String[caps.length];
		for (int i = 0; i < caps.length; i++) {
			names[i] = caps[i][0];
			values[i] = caps[i][1];
			String capType = "string";
			if ("explorertool.users.edit".equalsIgnoreCase(names[i]) ||
		    "explorertool.risconfig.edit".equalsIgnoreCase(names[i])) {
				capType = "booleank";
			} else if ("false".equals(values[i]) || "true".equals(values[i])) {
				capType = "boolean";
			}
			nameDesc[i] = caps[i][2];
			propTypes[i] = capType;
		}
		gp.addPropertyGroup(name, names, nameDesc, propTypes, values);
		// The users panel writes the default user properties into the configuration as this
		// group's perm entries and makes the group current.
		up.addGroup(name, UserUtil.getDefaultUserPropertyList());
		// Selecting the new name rebuilds the permission tree and fires GROUP= back to
		// actionPerformed.
		gp.selectGroup(name);
	}

	/**
	 * Adds the login to group g with the full name uDesc, then shows that group and selects the
	 * user.
	 */
	private void addNewUser(String g, String u, String uDesc, char[] pwd) {
		up.addUserToGroup(g, u, uDesc);
		up.setCurrentGroup(g);
		up.setCurrentUser(u);
	}

	/**
	 * Finds the next user whose login contains s and continues after the last match.
	 * getNextOccurence returns x as the user index and y as the group's position in the Hashtable
	 * enumeration; y < 0 means no match from the start point onward. Example, with the enumeration
	 * yielding admin {bob} then Physician {ann, bert} and a search for "b": the first call finds
	 * bob (0,0), the next finds bert (1,1), and the third misses, wraps to the first group and
	 * finds bob again.
	 */
	private void searchNext(String s) {
		int indexCtl = 0;
		boolean searchedAll = false;

		// First search: start at group 0 with index -1 so the scan starts at user 0. indexCtl = 1
		// makes the first miss final, because that scan already covered every group.
		if (lastGroupFound == null) {
			lastGroupFound = up.getGroup(0);
			lastUserFound = -1;
			indexCtl = 1;
		}
		Point p = new Point(0,0);
		while (true) {
			p = up.getNextOccurence(s, lastGroupFound, 
						lastUserFound + 1);
			if (p.y >= 0) {
				break;
			}
			// A continued search gets one wrap-around to the first group; a second miss clears the
			// position and ends the loop.
			if (searchedAll) {
				indexCtl = 1;
				lastGroupFound = null;
			} else {
				// Wrap around to the first group.
				lastGroupFound = up.getGroup(0);
				lastUserFound = -1;
			}
			searchedAll = true;
			if (indexCtl == 1) {
				break;
			}
		}
		// Group positions are valid only while the membership table is unchanged, because
		// getGroup(p.y) walks the same enumeration that produced p.y.
		if (p.y >= 0) {
			lastGroupFound = up.getGroup(p.y);
			// The group is selected in both panels first, so the user list is rebuilt before the
			// match is selected by its index within it.
			gp.selectGroup(lastGroupFound);
			up.setCurrentGroup(lastGroupFound);
			lastUserFound = p.x;
			up.setCurrentUser(lastUserFound);
		} else {
			lastGroupFound = null;
			up.setCurrentUser(-1);
        		JOptionPane.showMessageDialog(this, 
				s + " " + NCaseUI.getTranslation("Not Found"));
		}
	}

	/**
	 * Dispatches commands from the toolbar, the groups panel (GROUP=name and NOGROUP), the users
	 * panel (SelUser and mvuser...) and the save button. Every path that does not return early
	 * ends by refreshing the toolbar buttons.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.startsWith("GROUP=")) {
			// 6 is the length of "GROUP="; the rest is the group name.
			String g = command.substring(6);
			up.setCurrentGroup(g);
		} else if ("NOGROUP".equals(command)) {
			up.setCurrentGroup(null);
		} else if ("apply".equals(command)) {
			saveConfig();
		} else if ("addgroup".equals(command)) {
			// The dialog is modal, so show blocks until Add or Cancel hides it; closing the window
			// leaves it marked cancelled.
			AddGroupDialog dlg = new AddGroupDialog(this, NCaseUI.getParentFrame(this));
			dlg.show();
			if (dlg.getCancelled()) {
				return;
			}
			String grp = dlg.getGroup();	
			if (grp.trim().length() < 1) {
				return;
			}
			// Group names are compared ignoring case; an existing match is selected and reported
			// instead of being added again.
			if (up.groupExists(grp)) {
				gp.selectGroup(grp);
				up.setCurrentGroup(grp);
				up.setCurrentUser(null);
                        	JOptionPane.showMessageDialog(this, 
					NCaseUI.getTranslation("Group") + " " 
					+ grp + " " +
					NCaseUI.getTranslation("Already Exists !"), 
						NCaseUI.getTranslation("Error"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			addNewGroup(grp, dlg.getDescription());
		} else if ("delgroup".equals(command)) {
			// Check if users in group.
			String g = gp.getSelectedGroup();	
			// Only a group that still has members needs confirmation; deleting removes both its
			// permissions and its membership list.
			int uc = up.getNumUsersInGroup(g);
			if (uc > 0) {
				// Pluralises the noun for the prompt, giving for example "has 1 user" or "has 3
				// users".
				String sayUser = "user";
				if (uc > 1) {
					sayUser += "s";
				}
				if (JOptionPane.showConfirmDialog(this, 
				  	"The group " + g + " has " + uc + 
					" " + 
					sayUser + ",really delete it?",
					NCaseUI.getTranslation("Delete Group"), 
						JOptionPane.YES_NO_OPTION) != 
					JOptionPane.YES_OPTION) {
						return;
				}
			}
			gp.delGroup(g);
			up.delGroup(g);
			up.setCurrentGroup(null);
		} else if ("adduser".equals(command)) {
			AddUserDialog dlg = new AddUserDialog(this, NCaseUI.getParentFrame(this));
			dlg.show();
			if (dlg.getCancelled()) {
				return;
			}
			String u = dlg.getUser();	
			if (u.trim().length() < 1) {
				return;
			}
                        // "admin" is refused as a new login in any letter case and is reported as
                        // already existing.
                        if ("admin".equalsIgnoreCase(u)) {
                                JOptionPane.showMessageDialog(this, 
                                        NCaseUI.getTranslation("User") + " " + 
					u + " " +
                                        NCaseUI.getTranslation("Already Exists !"), 
                                                NCaseUI.getTranslation("Error"), JOptionPane.WARNING_MESSAGE);
                                return;
                        }
			// Logins are unique across all groups, compared ignoring case; an existing login is
			// shown in its group together with the warning.
			String g = up.getUserGroup(u);
			if (g != null) {
				gp.selectGroup(g);
				up.setCurrentGroup(g);
				up.setCurrentUser(u);
                        	JOptionPane.showMessageDialog(this, 
                                	NCaseUI.getTranslation("User") + " " 
					+ u + " " +
					NCaseUI.getTranslation("Already Exists !"), 
                                                NCaseUI.getTranslation("Error"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			String uDesc = dlg.getLongName();
			char[] pwd = dlg.getPassword();
			// The new user joins the group selected in the groups list.
			addNewUser(gp.getSelectedGroup(), u, uDesc, pwd);
		} else if ("addds".equals(command)) {
			if (theProps == null) {
				return;
			}
			// The dialog edits the group.ds[group].* keys of theProps; on Apply, flushProps writes
			// them back into that same table.
			GroupDataSourceDialog dlg = new GroupDataSourceDialog(this,
									NCaseUI.getParentFrame(this),
									NCaseUI.getTranslation("Data Sources for Group") + " " +
									gp.getSelectedGroup(),
									true,
									gp.getSelectedGroup(),
									theProps);
			dlg.show();
			if (dlg.getCancelled()) {
				return;
			}
			System.out.println("usersAndGroups new group data sources");
			return;
		} else if ("deluser".equals(command)) {
			// The user is removed only from the group currently shown.
			String u = up.getCurrentUser();	
			if (JOptionPane.showConfirmDialog(this, 
				  	"Delete User " + u + "?",
					NCaseUI.getTranslation("Delete User"), 
						JOptionPane.YES_NO_OPTION) != 
					JOptionPane.YES_OPTION) {
						return;
				}
			up.delUser(u);
		} else if ("search".equals(command)) {
			String s = tb.getSearchText();
			// Each Find press or Enter continues from the previous match.
			searchNext(s);
		} else if (command.startsWith("mvuser")) {
		}
		checkToolbarButtons();
	}

	/**
	 * Builds a fresh table to send: group permissions from the groups panel, then user groups,
	 * names and passwords from the users panel, then every other key copied unchanged from
	 * theProps. It runs on the event thread under a wait cursor, so the window stays busy until
	 * the send finishes or fails.
	 */
	private void saveConfig() {
		if (theProps == null) {
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The groups go in first, and the users panel then adds its user entries to the same
		// table.
		Hdr newg = gp.flushGroups();
		up.flushUsers(newg);

		//
		// Move over all non user or group data
		//
		Enumeration e = theProps.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			// dicomuser[ and dicomgroup[ keys are taken only from the panels, so entries the
			// panels do not hold are not carried over from theProps.
			if (key.startsWith("dicomuser[") ||
			    key.startsWith("dicomgroup[")) {
				continue;
			}
			newg.put(key, theProps.get(key));
		}
		
		DicomServiceManager svMgr = null;
		try {
			DicomStudyRootList qsc = new DicomStudyRootList(pacs);
			qsc.setServiceOption("digested", "true");
			svMgr = qsc.openAssociation("1.2.826.0.1.3680043.2.526.5.1.4.1", false, false);
			// Sent with the current user's login and password; the reply is read but its content
			// is not used.
			svMgr.sendConfig(NCaseUI.getUser(), 
					  NCaseUI.getPassword().toCharArray(), newg);
			svMgr.readServiceObject();
			svMgr.release();
		} catch (Exception ex) {
                	NCaseUI.trace("UsersAndGroups", "saveConfig failed:" + ex, 2);
		}
		// dispose is attempted after success or failure; any exception from it is swallowed.
		try { svMgr.dispose(); } catch (Exception ex2) {}
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * "deluser" follows whether a user is selected. When a group is selected, "adduser" and
	 * "addds" are enabled, and "delgroup" is enabled unless the name matches a default role
	 * ignoring case; in that case the red warning is shown.
	 */
	private void checkToolbarButtons() {
		tb.setButtonEnabled("deluser", up.getUserSelected());
		String g = gp.getSelectedGroup();
		if (g != null) {
			tb.setButtonEnabled("adduser", true);
			tb.setButtonEnabled("addds", true);
			boolean baseGroup = false;
			// Default roles cannot be deleted.
			for (int i = 0; i < UserUtil.defaultRoles.length; i++) {
				if (g.equalsIgnoreCase(UserUtil.defaultRoles[i])){
					baseGroup = true;
					break;
				}	
			}
			tb.setButtonEnabled("delgroup", !baseGroup);
			tb.setWarningVisible(baseGroup);
		} else {
			tb.setButtonEnabled("delgroup", false);
			tb.setButtonEnabled("adduser", false);
			tb.setButtonEnabled("addds", false);
			tb.setWarningVisible(false);
		}
	}

    	/**
    	 * Fixed preferred size, whatever the children ask for.
    	 */
    	public Dimension getPreferredSize() {
        	return new Dimension(640, 480);
    	}

	/**
	 * Button bar whose buttons send their commands to the given listener, plus a user search field
	 * and a red warning shown with bracket labels around it.
	 */
	private static class Toolbar extends ButtonBar {
		private JTextField userSearch;
		private final UsersAndGroups owner;
		private JLabel warning; // Warn group cannot be removed.
		private JLabel lb, rb;

		public Toolbar(final UsersAndGroups owner, final ActionListener listener) {
			super(listener);
			this.owner = owner;
			setBackground(CREAM);
			setBorder(null);
			// Permanent
			addButton(new BarButton(this, "Add Group", "addgroup", "addgroup", listener, true), ADD_GROUP);
			addButton(new BarButton(this, "Add Group Data Source", "diaryselect", "addds", listener, false), ADD_GROUP);
			addButton(new BarButton(this, "Add User", "adduser", "adduser", listener, false), ADD_GROUP);
			// User can click search to search for user in all groups.
			add(new JLabel(NCaseUI.getTranslation("User") + ":"));
			userSearch = new JTextField(20);
			// The field reports to this toolbar rather than to the listener, and actionPerformed
			// turns Enter into a "search" command.
			userSearch.addActionListener(this);
			add(userSearch);
			addButton(new BarButton(this, "Find User", "go", "search", listener, true), ADD_GROUP);
			addButton(new BarButton(this, "Delete Group", "delgroup", "delgroup", listener, false), DEL_GROUP);
			addButton(new BarButton(this, "Delete User", "deluser", "deluser", listener, false), DEL_GROUP);
			// The brackets use a 24 point font so that they frame the warning icon and text.
			Font f = new Font("Arial", Font.PLAIN, 24);
			lb = new JLabel(" (");
			lb.setForeground(Color.red);
			lb.setFont(f);
			lb.setVisible(false);
			add(lb);
			Thumbnail t = new Thumbnail(NCaseUI.getIcon("reportcpd.gif"));
			t.setPreferredSize(new Dimension(28, 28));
			t.setEnabled(false);
			warning = new JLabel(NCaseUI.getTranslation("Role Based Groups Cannot Be Deleted"), t, JLabel.LEFT);
			warning.setForeground(Color.red);
			warning.setVisible(false);
			add(warning);
			rb = new JLabel(")");
			rb.setForeground(Color.red);
			rb.setFont(f);
			rb.setVisible(false);
			add(rb);
			selectMediumButtons(true);
		}

		/**
		 * Enter in the search field is resent to the listener as a "search" command with the field
		 * as source; every other event gets ButtonBar's own handling.
		 */
		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() == userSearch) {
				listener.actionPerformed(new ActionEvent(userSearch, Event.ACTION_EVENT, "search"));
				return;
			}
                	super.actionPerformed(ae);
        	}

		public String getSearchText() {
			return userSearch.getText();
		}

		/**
		 * The warning and its two bracket labels are always shown or hidden together.
		 */
		public void setWarningVisible(boolean on) {
			warning.setVisible(on);
			lb.setVisible(on);
			rb.setVisible(on);
		}

	}

	/**
	 * Form for a login name and a full name, with Add and Cancel buttons whose "apply" and
	 * "cancel" commands go to the dialog; it places its children by hand.
	 */
	private static class AddUserPanel extends JPanel {
		private JLabel grpLabel;
		private JTextField grpName;
		private JLabel longLabel;
		private JTextField longName;
		private JButton addb;
		private JButton cancelb;
		private final UsersAndGroups owner;

		public AddUserPanel(final UsersAndGroups owner, ActionListener listener) {
			this.owner = owner;
			setLayout(null);
			grpLabel = new JLabel(NCaseUI.getTranslation("Login Name") + ":");
			add(grpLabel);
			grpName = new JTextField(16);
			add(grpName);
			longLabel = new JLabel(NCaseUI.getTranslation("Fullname") + ":");
			add(longLabel);
			longName = new JTextField(20);
			add(longName);
			addb = new JButton(NCaseUI.getTranslation("Add"));
			addb.setActionCommand("apply");
			addb.addActionListener(listener);
			add(addb);
			cancelb = new JButton(NCaseUI.getTranslation("Cancel"));
			cancelb.setActionCommand("cancel");
			cancelb.addActionListener(listener);
			add(cancelb);
		}

		public String getUser() {
			return grpName.getText();
		}

		public String getLongName() {
			return longName.getText();
		}

		public char[] getPassword() {
			return null;
		}

		/**
		 * Width is the full name field plus the wider label plus 16; height is both field heights
		 * plus the button height plus 16. Example with labels 70 and 60 wide, 220x20 fields and a
		 * 25 high button: 306x81.
		 */
		public Dimension getPreferredSize() {
			Dimension ps1 = grpLabel.getPreferredSize();
			Dimension ps2 = grpName.getPreferredSize();
			Dimension ps3 = longLabel.getPreferredSize();
			Dimension ps4 = longName.getPreferredSize();
			if (ps1.width > ps3.width) {
				ps4.width += ps1.width; 
			} else {
				ps4.width += ps3.width;
			}
			ps4.height += ps2.height;
			ps4.width += 16;
			Dimension ps5 = cancelb.getPreferredSize();
			ps4.height += ps5.height + 16;
			return ps4;
		}

		/**
		 * Both labels end 2 pixels left of a shared column x2, which is the wider label width plus
		 * 4, and the fields stretch to 4 pixels from the right edge. Example with labels 70 and 60
		 * wide: x2 = 74, the first label at x 2 and the second at x 12.
		 */
		public void doLayout() {
			Dimension s = getSize();
			// Get the label sizes.
			Dimension d = grpLabel.getPreferredSize();
			Dimension d2 = grpName.getPreferredSize();
			Dimension d3 = longLabel.getPreferredSize();
			int x2 = d.width;
			if (d3.width > d.width) {
				x2 = d3.width;
			}
			x2 += 4;
			int y = 4;
			grpLabel.setBounds(x2 - (d.width + 2), y, d.width, d.height);
			grpName.setBounds(x2, y, s.width - (x2 + 4), d2.height);
			y += d2.height + 4;
			Dimension ps4 = cancelb.getPreferredSize();
			// y2 is the top of the button strip; the buttons are placed at y2 + 4, which leaves 4
			// pixels below them, and Cancel is right-aligned with Add 4 pixels to its left.
			int y2 = s.height - (ps4.height + 8);
			longLabel.setBounds(x2 - (d3.width + 2), y, d3.width, d3.height);
			Dimension ps5 = longName.getPreferredSize();
			longName.setBounds(x2, y, s.width - (x2 + 4), ps5.height);
			int x3 = s.width - (4 + ps4.width);
			cancelb.setBounds(x3, y2 + 4, ps4.width, ps4.height);
			Dimension ps6 = addb.getPreferredSize();
			int x4 = x3 - (ps6.width + 4);
			addb.setBounds(x4, y2 + 4, ps6.width, ps6.height);
		}
	}

	/**
	 * Form for a group name and a multi-line description, with Add and Cancel buttons whose
	 * commands go to the dialog.
	 */
	private static class AddGroupPanel extends JPanel {
		private JLabel grpLabel;
		private JTextField grpName;
		private JButton addb;
		private JButton cancelb;
		private JLabel longLabel;
		private JTextArea longName;
		private final UsersAndGroups owner;
		
		public AddGroupPanel(final UsersAndGroups owner, ActionListener listener) {
			this.owner = owner;
			setLayout(null);
			grpLabel = new JLabel(NCaseUI.getTranslation("Group Name") + ":");
			add(grpLabel);
			grpName = new JTextField(16);
			add(grpName);
			longLabel = new JLabel(NCaseUI.getTranslation("Description") + ":");
			add(longLabel);
			longName = new JTextArea();
			add(longName);
			addb = new JButton(NCaseUI.getTranslation("Add"));
			addb.setActionCommand("apply");
			addb.addActionListener(listener);
			add(addb);
			cancelb = new JButton(NCaseUI.getTranslation("Cancel"));
			cancelb.setActionCommand("cancel");
			cancelb.addActionListener(listener);
			add(cancelb);
		}
	
		public String getGroup() {
			return grpName.getText();
		}

		public String getDescription() {
			return longName.getText();
		}

		public Dimension getPreferredSize() {
			Dimension ps1 = grpLabel.getPreferredSize();
			Dimension ps2 = grpName.getPreferredSize();
			Dimension ps3 = longLabel.getPreferredSize();
			// Starts from a fixed 240x60 for the description area instead of a field's preferred
			// size.
			Dimension ps4 = new Dimension(240, 60);
			if (ps1.width > ps3.width) {
				ps4.width += ps1.width; 
			} else {
				ps4.width += ps3.width;
			}
			ps4.height += ps2.height;
			ps4.width += 16;
			Dimension ps5 = cancelb.getPreferredSize();
			ps4.height += ps5.height + 16;
			return ps4;
		}

		public void doLayout() {
			Dimension s = getSize();
			// Get the label sizes.
			Dimension d = grpLabel.getPreferredSize();
			Dimension d2 = grpName.getPreferredSize();
			Dimension d3 = longLabel.getPreferredSize();
			int x2 = d.width;
			if (d3.width > d.width) {
				x2 = d3.width;
			}
			x2 += 4;
			int y = 4;
			grpLabel.setBounds(x2 - (d.width + 2), y, d.width, d.height);
			grpName.setBounds(x2, y, s.width - (x2 + 4), d2.height);
			y += d2.height + 4;
			Dimension ps4 = cancelb.getPreferredSize();
			int y2 = s.height - (ps4.height + 8);
			longLabel.setBounds(x2 - (d3.width + 2), y, d3.width, d3.height);
			// The description area fills the height between the name field and the button strip.
			longName.setBounds(x2, y, s.width - (x2 + 4), y2 - y);
			int x3 = s.width - (4 + ps4.width);
			cancelb.setBounds(x3, y2 + 4, ps4.width, ps4.height);
			Dimension ps6 = addb.getPreferredSize();
			int x4 = x3 - (ps6.width + 4);
			addb.setBounds(x4, y2 + 4, ps6.width, ps6.height);
		}
	}

	/**
	 * Right-hand panel. The upper half shows the current group's users in a MultiColumnList, the
	 * lower half a property tree with the selected user's personal data or the group's user-class
	 * permissions, and a label along the bottom shows the authentication mode. Membership is held
	 * as group name to Vector of logins.
	 */
	private static class UsersPanel extends LabelledPanel 
								    implements 
									ActionListener {
		/**
		 * Membership: group key to a Vector of logins. The list widget is given this same Vector
		 * for the current group.
		 */
		private Hashtable groups;
		private JScrollPane jsp;
		private MultiColumnList mcl;
		private LabelledComponent userProps;
		private PropertyTree tree;
		private JLabel authMethod;	

		/**
		 * Parallel arrays holding the key, description, type and value of each user-class
		 * permission of the current group.
		 */
		private String[] guprops  = null;
		private String[] gunames  = null;	
		private String[] gutypes  = null;
		private String[] guvals   = null;
		/**
		 * Configuration table that edits write into. It is null until setConfig; while it is null,
		 * addUserToGroup records membership only and tree edits change only the tree.
		 */
		private Hdr userdb = null;
		/**
		 * Group whose users are shown; null shows an empty list, and delUser and permission edits
		 * act on this group.
		 */
		private String currentGroup = null;

		private ActionListener selListener = null;
		private final UsersAndGroups owner;

		public UsersPanel(final UsersAndGroups owner, ActionListener listener) {
			super(NCaseUI.getTranslation("Users"));
			this.owner = owner;
			mcl = null; 
			currentGroup = null;
			selListener = listener;
			Color c0 = new Color(232,233,254);
			setBgColor(c0);
			groups = new Hashtable();
			setLayout(null);
			JPanel t = new JPanel();
			t.setBackground(c0);
			jsp = new JScrollPane(t);
			jsp.setBorder(null);
			add(jsp);	
			tree = new PropertyTree("");
			tree.setOpaque(false);
			tree.addEditListener(this);
			JScrollPane jsp2 = new JScrollPane(tree);
			jsp2.getViewport().setBackground(Color.white);
			jsp2.setBorder(null);
			userProps = new LabelledComponent("User Properties", jsp2);
			add(userProps);
			authMethod = new JLabel(NCaseUI.getTranslation("Passwords Required"));
			add(authMethod);
			// Default roles exist as empty groups before any configuration is loaded.
			String[] defRoles = UserUtil.defaultRoles;

			for (int i = 0; i < defRoles.length; i++) {
				addGroup(defRoles[i]);
			}
		}

		public void setConfig(Hdr db) {
			userdb = db;
		}

		public void setAuthMethod(String m) {
			authMethod.setText(NCaseUI.getTranslation("Proxy Authentication") + ":" + m +
						" (" + NCaseUI.getTranslation("Passwords not managed here") + ")");
		}

		public void setInbuiltAuthMethod() {
			authMethod.setText(NCaseUI.getTranslation("Passwords Required"));
		}

		public void addUserToGroup(String g, String u) {
			addUserToGroup(g, u, null);
		}

		public void addUserToGroup(String gName, String uName, String uDesc) {
			// A name matching an existing group in any letter case is stored under that group's
			// key. Other lookups in this class use the name as given.
			String key = groupKey(gName);
			if (key != null) gName = key;
			// A new group key is created on first use, so a user can name a group that was never
			// registered.
			Vector usrs = (Vector)groups.get(gName);
			if (usrs == null) {
				usrs = new Vector();
				groups.put(gName, usrs);
			}
			// Logins within a group are compared exactly, so adding the same login twice keeps one
			// entry.
			if (!usrs.contains(uName)) {
				usrs.addElement(uName);
			}
			if (userdb == null) {
				// No editing.
				return;
			}
			// The full name is stored only when it is not blank; otherwise any existing name entry
			// is left as it is.
			if (uDesc != null && uDesc.trim().length() > 0) {
				userdb.put("dicomuser[" + uName + "].name", uDesc);
			}
		}

		/**
		 * Returns 0 for a null or unknown group name; lookup is case-sensitive.
		 */
		public int getNumUsersInGroup(String gName) {
			if (gName == null) {
				return 0;
			}
			Vector v = (Vector)groups.get(gName);
			if (v == null) {
				return 0;
			}
			return v.size();
		}

		/**
		 * Returns the key at position pos in the Hashtable's key enumeration, or null past the
		 * end. It agrees with the positions getNextOccurence counts as long as the table does not
		 * change between the two calls.
		 */
		public String getGroup(int pos) {
			Enumeration e = groups.keys();
			int c = 0;
			while (e.hasMoreElements()) {
				String s = (String)e.nextElement();
				if (c == pos) {
					return s;
				}
				c++;
			}
			return null;
		}

		/**
		 * Writes a groups, name and pw entry for every member, with the name defaulting to the
		 * login and the password to an empty string. Each put replaces an earlier value for the
		 * same key, so a login listed in several groups keeps the group enumerated last.
		 */
		public void flushUsers(Hdr props) {
			if (userdb == null) {
				return;
			}
			Enumeration e = groups.keys();	
			while (e.hasMoreElements()) {
				String g = (String)e.nextElement();
				Vector usrs = (Vector)groups.get(g);
				for (int i = 0; i < usrs.size(); i++) {
					String u = (String)usrs.elementAt(i);
					props.put("dicomuser[" + u + "].groups", g);
					props.put("dicomuser[" + u + "].name", 
							userdb.getString("dicomuser[" + u + "].name",  u));
					props.put("dicomuser[" + u + "].pw", 
							userdb.getString("dicomuser[" + u + "].pw",  ""));
				}
			}
		}

		/**
		 * Writes each {name, value} row as perm[0], perm[1] and so on, replacing any entries
		 * already at those indices, then registers the group and makes it current.
		 */
		public void addGroup(String g, String[][] props) {
			if (userdb != null) {
				for (int i = 0; i < props.length; i++) {
					String[] nvp = props[i];
					userdb.put("dicomgroup[" + g + "].perm[" + i + "]", 
						nvp[0] + "=" + nvp[1]);	
				}
			}
			addGroup(g);
			setCurrentGroup(g);
		}

		/**
		 * An existing key, compared case-sensitively, is left with its members.
		 */
		public void addGroup(String s) {
			if (!groups.containsKey(s)) {
				groups.put(s, new Vector());
			}
		}

		/**
		 * The group's member list goes with it, so its users are no longer listed anywhere unless
		 * they belong to another group.
		 */
		public void delGroup(String s) {
			groups.remove(s);
		}

		public boolean userExists(String u) {
			return getUserGroup(u) != null;
		}

		public boolean groupExists(String s) {
			return groupKey(s) != null;
		}

		/** The key of the group named s in any letter case, or null. */
		private String groupKey(String s) {
			Enumeration e = groups.keys();
			while (e.hasMoreElements()) {
				String g = (String)e.nextElement();
				if (g.equalsIgnoreCase(s)) {
					return g;
				}
			}
			return null;
		}

		/**
		 * Returns the first group in enumeration order that has login u ignoring case, or null.
		 */
		public String getUserGroup(String u) {
			Enumeration e = groups.keys();
			while (e.hasMoreElements()) {
				String g = (String)e.nextElement();
				Vector usrs = (Vector)groups.get(g);	
				for (int i = 0; i < usrs.size(); i++) {
					String usr = (String)usrs.elementAt(i);
					if (usr.equalsIgnoreCase(u)) {
						return g;
					}
				}
			}
			return null;
		}

		/**
		 * Scans groups in enumeration order. Group g is searched from index sp; every later group,
		 * and every group when g is "*", is searched from 0. Names are trimmed and lower-cased,
		 * and the search text is lower-cased, before BasicListModel.grep. The result is Point(user
		 * index, group position) or (-1,-1). Groups before g are skipped but still counted in gc,
		 * so y stays a position in the full enumeration.
		 */
		public Point getNextOccurence(String lookFor, String g, int sp) {
			Enumeration e = groups.keys();
			int gc = 0;
			while (e.hasMoreElements()) {
				String gn = (String)e.nextElement();
				if ("*".equals(g)) {
					// Any group will do.
				} else if (!gn.equals(g)) {
					gc++;
					continue;
				}
				Vector usrs = (Vector)groups.get(gn);	
				// Start index past the end of this group: move on to the next group from its first
				// user.
				if (sp >= usrs.size()) {
					sp = 0;
					g = "*";
					gc++;
					continue;
				}
				for (int i = sp; i < usrs.size(); i++) {
					String str = (String)usrs.elementAt(i);
					str = str.trim().toLowerCase();
					if (BasicListModel.grep(str, lookFor.toLowerCase())) {
						return new Point(i, gc);
					}
				}
				sp = 0;
				g = "*";
				gc++;
			}
			return new Point(-1, -1);
		}

		/**
		 * The mode label takes its preferred height at the bottom with an 8 pixel indent, and the
		 * rest is split in half between the user list and the property tree; the tree gets any odd
		 * pixel. Example: inner height 401 with a 17 high label leaves 384, 192 each.
		 */
		public void doLayout() {	
			Insets i = getInsets();
			Dimension s = getSize();
			s.height -= i.top + i.bottom;
			s.width -= i.left + i.right;

			Dimension sreq = authMethod.getPreferredSize();
			authMethod.setBounds(i.left + 8, 
					s.height + i.top - sreq.height,
					s.width - 8, sreq.height);
			s.height -= sreq.height;
			jsp.setBounds(i.left, i.top, s.width, s.height / 2);
			userProps.setBounds(i.left, i.top + (s.height / 2), 
					s.width, s.height - (s.height / 2));
		}

		/**
		 * Handles three kinds of event: a finished property tree edit, the right-click and
		 * move-user commands, and, for anything else, a selection change in the user list.
		 */
		public void actionPerformed(ActionEvent ae) {
			// A finished tree edit: the editor value has the form "key=value", split at the first
			// '='.
			if (ae.getSource() instanceof TreeCellEditor) {
				TreeCellEditor tce = (TreeCellEditor)ae.getSource();	
				String prop = (String)tce.getCellEditorValue();
				int eq = prop.indexOf("=");		
				String k = prop.substring(0, eq);
				String v = prop.substring(eq + 1);
				tree.setPropertyValue(k, v);
				if (userdb == null) {
					// Operating as a layout
					return;
				}
				// Personal data keys are stored as they are. Any other key is a group permission
				// and replaces the matching perm[n] entry of the current group; if none matches,
				// the table is left unchanged.
				if (k.startsWith("dicomuser[") ) {
					userdb.put(k, v);
				} else {
					int inc = 0;
					while (true) {
						String gPval = userdb.getString("dicomgroup[" + currentGroup +
							"].perm[" + inc + "]");  
						if (gPval == null) {
							break;
						}
						String key = gPval.substring(0, gPval.indexOf("="));
						if (key.equals(k)) {
							userdb.put("dicomgroup[" + currentGroup +
								"].perm[" + inc + "]", k + "=" + v);
							break;
						}
						inc++;
					}
				}
				return;
			}
        		String command = ae.getActionCommand();
			// Command format is "switchgroup[login]=x,y", and 12 is the length of "switchgroup[".
			// The popup lists every group except the current one, and each item sends
			// "mvuser[login]=group" back to this method.
			if (command != null && command.startsWith("switchgroup")) {
				int pos = command.indexOf("]");
				String us = command.substring(12, pos);
				JPopupMenu popup = new JPopupMenu();
				JMenu popopups = new JMenu(NCaseUI.getTranslation("Change Group/Role For") + " " + us + " ...");
				Enumeration grs = groups.keys();
				while (grs.hasMoreElements()) {
					String g = (String)grs.nextElement();
					if (g.equals(currentGroup)) {
						continue;
					}
					JMenuItem jmi = new JMenuItem(g);
					jmi.setActionCommand("mvuser[" + us + "]=" + g);
					jmi.addActionListener(this);
					popopups.add(jmi);
				}
				popup.add(popopups);
				// +2 skips "]="; for example "switchgroup[bob]=15,40" gives bob and the point
				// 15,40.
				int ep = command.indexOf("]") + 2;
				String sub = command.substring(ep);
				int mp = sub.indexOf(",");	
				int x = Integer.parseInt(sub.substring(0, mp));
				int y = Integer.parseInt(sub.substring(mp + 1));
				// The source is the right-clicked JList, so x and y are relative to it.
				popup.show((JList)ae.getSource(), x, y);
				return;
			} else if (command != null && command.startsWith("mvuser")) {
				int pos = command.indexOf("]");
				// 7 is the length of "mvuser["; pos + 2 skips "]=" to reach the target group.
				String us = command.substring(7, pos);
				String ug = command.substring(pos + 2);
				// The user's groups entry is set to the single target group.
				userdb.put("dicomuser[" + us + "].groups", ug);
				// Add membership to its new group.
				Vector usrs = (Vector)groups.get(ug);
				if (usrs == null) {
					usrs = new Vector();
					groups.put(ug, usrs);
				}
				usrs.addElement(us);
				// Remove membership from its old one.
				delUser(us);
                        	// Forwarded so that the outer panel refreshes its toolbar buttons.
                        	selListener.actionPerformed(
                                	new ActionEvent(this, Event.ACTION_EVENT, 
							command));
				return;
			}
			// Any other event is a selection change from the list. The edit in progress is stopped
			// before the tree is rebuilt for the newly selected user, and the outer panel is told
			// with SelUser.
			String s = mcl.getSelection();	
			tree.stopEditing();
			addUserDetails(s);
                        selListener.actionPerformed(
                                new ActionEvent(this, Event.ACTION_EVENT, 
						"SelUser"));
		}

		/**
		 * Selects the login in every column and shows its details; null clears both.
		 */
		public void setCurrentUser(String s) {
			mcl.setSelectedValue(s);	
			addUserDetails(s);
		}

		/**
		 * Replaces the "Personal Data" branch. With null only the title changes. Otherwise it
		 * shows the full name and, when local passwords are used, a "password" typed row. Values
		 * are read from the configuration table, so setConfig must have run before a user is
		 * shown.
		 */
		private void addUserDetails(String s) {
			tree.removePropertyGroup("Personal Data");
			if (s == null) {
				if (currentGroup == null) {
					userProps.setTitle(NCaseUI.getTranslation("User Properties"));
				} else {
					userProps.setTitle(NCaseUI.getTranslation("Default User Properties in the ") + " " + 
								currentGroup + " " +
								NCaseUI.getTranslation("Group"));
				}
				return;
			}
			userProps.setTitle(s);
			String[] names;
			String[] desc;
			String[] types;
			String[] vals;
			if (owner.needsLocalPasswords) {
				names = new String[2];
				desc = new String[2];
				types = new String[2];
				vals = new String[2];
			} else {
				names = new String[1];
				desc = new String[1];
				types = new String[1];
				vals = new String[1];
			}
			names[0] = "dicomuser[" + s + "].name";
			if (names.length > 1) {
				names[1] = "dicomuser[" + s + "].pw";
			}
			desc[0] = "Fullname";
			if (desc.length > 1) {
				desc[1] = "Password";
			}
			types[0] = "string";
			if (types.length > 1) {
				types[1] = "password";
			}
			vals[0] = userdb.getString("dicomuser[" + s + "].name", "");
			if (vals.length > 1) {
				vals[1] = userdb.getString("dicomuser[" + s + "].pw", "");
			}
			tree.addPropertyGroup(0, "Personal Data", true, names, desc, types, vals);
			tree.expandAll(true);
		}

		/**
		 * Only the current group's list is changed; with no current group, or an unknown one,
		 * nothing happens.
		 */
		public void delUser(String u) {
			if (currentGroup == null) {
				return;
			}
			Vector usrs = (Vector)groups.get(currentGroup);
			if (usrs == null) {
				return;
			}
			usrs.remove(u);
			// group refresh.
			setCurrentGroup(currentGroup);
		}

		/**
		 * Selects by index across all columns taken as one sequence; see setSelectedIndex in
		 * MultiColumnList.
		 */
		public void setCurrentUser(int pos) {
			mcl.setSelectedIndex(pos);
		}

		public boolean getUserSelected() {
			return mcl.getSelection() != null;
		}

		public String getCurrentUser() {
			return mcl.getSelection();
		}

		/**
		 * Resets the view for group g: clears the tree, goes back to local-password mode and
		 * rebuilds the user list. For a named group, a per-group login.validator[g] entry takes
		 * precedence over server.login.validator, and any value other than "local" hides the
		 * password row and shows the method. The lower tree then shows the group's perm entries
		 * whose property class is "User".
		 */
		public void setCurrentGroup(String g) {
			tree.clear();
			currentGroup = g;
			owner.needsLocalPasswords = true;
			setInbuiltAuthMethod();
			if (g == null) {
				owner.up.setTitle(NCaseUI.getTranslation("Users"));
				userProps.setTitle(NCaseUI.getTranslation("User Properties"));
				// With no group, an empty list replaces the previous one, so no user stays
				// selected.
				mcl = new MultiColumnList(owner, new Vector(), this);
				mcl.setBackground(getBgColor());
				jsp.setViewportView(mcl);
				return;
			}
			// Check whether users of this group log in 
			// with local passwords.
			String method = userdb == null ? null : userdb.getString("login.validator[" + g + "]");
			if (method != null) {
				if (!"local".equalsIgnoreCase(method)) {
					owner.needsLocalPasswords = false;	
					setAuthMethod(method);
				}
			} else if (userdb != null) {
				// For default.
				method = userdb.getString("server.login.validator", "").trim();
				if ("".equals(method) || "local".equalsIgnoreCase(method)) {
					// Do nothing.
				} else {
					owner.needsLocalPasswords = false;	
					setAuthMethod(method);
				}
			}
			owner.up.setTitle(NCaseUI.getTranslation("Users in the") + " " + g + " " + NCaseUI.getTranslation("Group"));
			userProps.setTitle(NCaseUI.getTranslation("Default User Properties in the ") + " " + 
						currentGroup + " " +
						NCaseUI.getTranslation("Group"));
			Vector usrs = (Vector)groups.get(g);
			if (usrs == null) {
				usrs = new Vector();
			}
			// The list widget keeps a reference to the group's Vector rather than a copy.
			mcl = new MultiColumnList(owner, usrs, this);
			mcl.setBackground(getBgColor());
			jsp.setViewportView(mcl);
			// Add the group properties.
			Vector propNames = new Vector();
			Vector propNamesDesc = new Vector();
			Vector propTypes = new Vector();
			Vector propValues = new Vector();

			if (userdb != null) {
				int inc = 0;
				while (true) {
					// Same perm[n] scan and type rule as addGroupProperties: a gap ends the scan
					// and entries without a usable '=' are skipped.
					String gPerm = userdb.getString("dicomgroup[" + g +
							"].perm[" + (inc++) + "]");
					if (gPerm == null) {
						break;
					}
					int eq = gPerm.indexOf("=");
					if (eq <= 0) {
						continue;
					}
					String capName = gPerm.substring(0, eq);
					String capValue = gPerm.substring(eq + 1);
					String capType = "string";
					if ("explorertool.users.edit".equalsIgnoreCase(capName) ||
					    "explorertool.risconfig.edit".equalsIgnoreCase(capName)) {
						capType = "booleank";
					} else if ("false".equals(capValue) || "true".equals(capValue)) {
						capType = "boolean";
					}
					// Only user-class permissions are shown here; the groups panel shows the other
					// classes.
					String uc = UserUtil.getPropertyClass(capName);
					if (!"User".equalsIgnoreCase(uc)) {
						// Group property.
						continue;
					}
					propNames.addElement(capName);
					propNamesDesc.addElement(UserUtil.getPropertyDescription(capName));
					propValues.addElement(capValue);
					propTypes.addElement(capType);
				}
			}
			if (propNamesDesc.size() > 0) {
				guprops = new String[propNamesDesc.size()];
				gunames = new String[propNamesDesc.size()];
				gutypes = new String[propNamesDesc.size()];
				guvals = new String[propNamesDesc.size()];
				for (int i = 0; i < gunames.length; i++) {
					guprops[i] = (String) propNames.elementAt(i);
					gunames[i] = (String) propNamesDesc.elementAt(i);
					gutypes[i] = (String) propTypes.elementAt(i);
					guvals[i] = (String) propValues.elementAt(i);
				}
				tree.addPropertyGroup("Restrictions", true, guprops, gunames, gutypes, guvals);
				tree.expandAll(true);
			}
			// Lays out again so that the new list and tree are sized at once.
			doLayout();
		}
	}

	/**
	 * Left panel: the group names occupy the left third, and a property tree shows the selected
	 * group's permissions with one branch per application role. Each group's permissions are kept
	 * as a String[4][] of parallel arrays (names, descriptions, types, values). Tree edits change
	 * the values array in place, and flushGroups turns the arrays back into perm entries.
	 */
	private static class GroupsPanel extends JPanel implements	ListSelectionListener,
									ActionListener {
		private JScrollPane groups;
		private JList list;
		private JScrollPane props;
		private PropertyTree tree;
		private Hashtable groupProps;
		private ActionListener theListener;
		private final UsersAndGroups owner;
	
		public GroupsPanel(final UsersAndGroups owner) {
			this.owner = owner;
			setOpaque(false);
			groupProps = new Hashtable();
			// Starts with the default role names; once addPropertyGroup or delGroup runs, the list
			// shows only the groups held in groupProps.
			list = new JList(UserUtil.defaultRoles);
			list.addListSelectionListener(this);
			groups = new JScrollPane(list);
			groups.setBorder(null);
			add(groups);
			tree = new PropertyTree("Group Properties");
			tree.setOpaque(false);
			tree.addEditListener(this);
			props = new JScrollPane(tree);
			props.getViewport().setBackground(Color.white);
			props.setBorder(null);
			add(props);
		}

		public void doLayout() {
			Dimension s = getSize();
			// The list gets the left third less a 16 pixel gap, and the tree gets the rest.
			int x = s.width / 3;
			groups.setBounds(0, 0, x - 16, s.height);
			props.setBounds(x, 0, s.width - x, s.height);
		}

		/**
		 * Selects the first row and builds its tree; with an empty list the selection is null, and
		 * makeTree fires NOGROUP.
		 */
		public void selectFirstEntry() {
			list.setSelectedIndex(0);
			makeTree((String)list.getSelectedValue());
		}

		/**
		 * The tree is rebuilt here explicitly as well as through valueChanged, so it follows the
		 * list's selection after the call.
		 */
		public void selectGroup(String g) {
			list.setSelectedValue(g, true);
			makeTree((String)list.getSelectedValue());
		}

		public String getSelectedGroup() {
			return (String)list.getSelectedValue();
		}

		/**
		 * Writes a longname entry equal to the group name and renumbers the perm entries from 0 in
		 * stored order. Example: names [a, b] with values [true, x] give perm[0]=a=true and
		 * perm[1]=b=x.
		 */
		public Hdr flushGroups() {
			Hdr groups = new Hdr();
			Enumeration e = groupProps.keys();
			while (e.hasMoreElements()) {
				String g = (String)e.nextElement();
				String[][] caps = (String[][])groupProps.get(g);
				groups.put("dicomgroup[" + g + "].longname", g);
				for (int i = 0; i < caps[0].length; i++) {
					groups.put("dicomgroup[" + g + "].perm[" + i + "]", 
						caps[0][i] + "=" + caps[3][i]);
				}
			}
			return groups;
		}

		// Property Tree edit.
		public void actionPerformed(ActionEvent ae) {
			// Updates the value in the selected group's arrays; a key not found there changes only
			// the tree.
			TreeCellEditor tce = (TreeCellEditor)ae.getSource();	
			String prop = (String)tce.getCellEditorValue();
			int eq = prop.indexOf("=");		
			String k = prop.substring(0, eq);
			String v = prop.substring(eq + 1);
			tree.setPropertyValue(k, v);
			String g = getSelectedGroup();
			String caps[][] = (String[][])groupProps.get(g);
			if (caps == null) {
				return;
			}
			for (int i = 0; i < caps[0].length; i++) {
				if (k.equals(caps[0][i])) {
					caps[3][i] = v;
					break;
				}
			}
		}

		public void addPropertyGroup(String g, String[] capNames, String[] capDesc,
					String[] capTypes, String[] capValue) {
			// Row order 0 to 3 is names, descriptions, types, values; getCaps and flushGroups
			// index by this order.
			String[][] vals = new String[4][];
			vals[0] = capNames;	
			vals[1] = capDesc;	
			vals[2] = capTypes;	
			vals[3] = capValue;	
			groupProps.put(g, vals);
			makeGroupList();
		}

		public void delGroup(String key) {
			groupProps.remove(key);
			makeGroupList();
		}

		/**
		 * Replaces the JList with a new one built from the groupProps keys in Hashtable order. The
		 * new list has no selection, so callers select a group again afterwards.
		 */
		private void makeGroupList() {
			Vector v = new Vector();
			Enumeration e0 = groupProps.keys();
			while (e0.hasMoreElements()) {
				v.addElement(e0.nextElement());
			}
			list = new JList(v);
			list.addListSelectionListener(this);
			groups.setViewportView(list);
		}

		public void valueChanged(ListSelectionEvent lse) {
			if (lse.getValueIsAdjusting()) {
				return;
			}
			// Any cell edit is stopped before the tree is cleared and rebuilt for the new
			// selection.
			tree.stopEditing();
			makeTree((String)list.getSelectedValue());
		}

		/**
		 * Fires NOGROUP when there is no selection. Otherwise, if the group has stored
		 * permissions, it adds one branch per application role except "User" and fires GROUP=name.
		 * A selected group without stored permissions fires nothing and leaves the tree empty.
		 */
		private void makeTree(String g) {
			tree.clear();
			if (g == null) {
				if (theListener != null) { 
					theListener.actionPerformed(
						new ActionEvent(this, Event.ACTION_EVENT, "NOGROUP"));
				}
				return;
			}
			String caps[][] = (String[][])groupProps.get(g);
			if (caps == null) {
				return;
			}
			String roles[][] = new String[UserUtil.applicationRoles.length][];
			for (int i = 0; i < roles.length; i++) {
				// Do not manage user property, this done separately.
				if ("User".equals(UserUtil.applicationRoles[i])) {
					continue;
				}
				String[][] vals = getCaps(UserUtil.applicationRoles[i], caps);
				tree.addPropertyGroup(UserUtil.applicationRoles[i], true, vals[0], vals[1], vals[2], vals[3]);
			}
			tree.expandAll(true);
			if (theListener != null) { 
				theListener.actionPerformed(
					new ActionEvent(this, Event.ACTION_EVENT, "GROUP=" + g));
			}
		}

		/**
		 * Returns the four parallel arrays narrowed to the permissions whose property class equals
		 * role; a role with none gives four empty arrays.
		 */
		private String[][] getCaps(String role, String[][] caps) {
			Vector names = new Vector();
			Vector desc = new Vector();
			Vector types = new Vector();
			Vector values = new Vector();

			for (int i = 0; i < caps[0].length; i++) {
				String cRole = UserUtil.getPropertyClass(caps[0][i]);
				if (!role.equals(cRole)) {
					continue;
				}
				names.addElement(caps[0][i]);
				desc.addElement(caps[1][i]);
				types.addElement(caps[2][i]);
				values.addElement(caps[3][i]);
			}
			String[][] vals = new String[4][];
			String[] n = new String[desc.size()];
			String[] d = new String[desc.size()];
			String[] t = new String[desc.size()];
			String[] v = new String[desc.size()];
			for (int i = 0; i < d.length; i++) {
				n[i] = (String) names.elementAt(i);
				d[i] = (String) desc.elementAt(i);
				t[i] = (String) types.elementAt(i);
				v[i] = (String) values.elementAt(i);
			}
			vals[0] = n;
			vals[1] = d;
			vals[2] = t;
			vals[3] = v;
			return vals;
		}

		public void addActionListener(ActionListener ae) {
			theListener = ae;
		}
	}

	/**
	 * Shows logins as one JList or as several side-by-side JLists, splitting into columns when one
	 * list would be taller than the visible scroll area. The selected login is kept in
	 * currentSelection so that it survives column rebuilds, changes are reported to ears as
	 * MCL.SelChange, and right-clicks become switchgroup commands.
	 */
	private static class MultiColumnList extends JPanel 
							implements 
								ListSelectionListener, 
								MouseListener {
		private Vector list;
		private Dimension lastSize;
		private String currentSelection;
		private ActionListener ears;
		private final UsersAndGroups owner;
	
		public MultiColumnList(final UsersAndGroups owner, Vector list, ActionListener ears) {
			this.owner = owner;
			currentSelection = null;
			setLayout(null);
			this.list = list;
			this.ears = ears;
			lastSize = new Dimension(0, 0);
		}

		/**
		 * Columns get equal widths and the last one takes the remainder; for example width 301
		 * with 3 columns gives 100, 100, 101.
		 */
		public void doLayout() {
			int cols = getComponentCount();
			if (cols < 1) {
				return;
			}
			Dimension s = getSize();
			int w = s.width / cols;
			int x = 0;
			for (int i =0; i < cols; i++) {
				Component c = getComponent(i);
				c.getPreferredSize();
				if (i == cols - 1) {
					c.setBounds(x, 0, s.width - x, s.height);
				} else {
					c.setBounds(x, 0, w, s.height);
					x += w;
				}
			}
		}

		/**
		 * calcColumns runs first, so columns are rebuilt whenever the scroll pane asks for the
		 * size. Width is the widest column times the column count, and height is the tallest
		 * column.
		 */
		public Dimension getPreferredSize() {
			calcColumns();
			Dimension d = new Dimension(0, 0);
			int cols = getComponentCount();
			if (cols < 1) {
				return d;
			}
			for (int i =0; i < cols; i++) {
				Component c = getComponent(i);
				Dimension ps = c.getPreferredSize();
				if (ps.width > d.width) {
					d.width = ps.width;
				}
				if (ps.height > d.height) {
					d.height = ps.height;
				}
			}	
			d.width *= cols;
			return d;
		}

		public void mouseEntered(MouseEvent me){}
		public void mouseReleased(MouseEvent me){}
		public void mouseExited(MouseEvent me){}
		public void mouseClicked(MouseEvent me){}

		/**
		 * A right-press on a list that has a selection sends "switchgroup[login]=x,y"; the login
		 * is the row already selected, not the row under the pointer.
		 */
		public void mousePressed(MouseEvent me){
			if (!SwingUtilities.isRightMouseButton(me)) {
				return;
			}
			Object o = me.getSource();		
			if (!(o instanceof JList)) {
				return;
			}
			JList jl = (JList)o;
			String us = (String)jl.getSelectedValue();
			if (us == null) {
				return;
			}
			ears.actionPerformed(new ActionEvent(o, 
					Event.ACTION_EVENT, "switchgroup[" + us + "]=" + me.getX() + "," + me.getY()));
		}

		/**
		 * Rebuilds only when the enclosing scroll pane has a non-zero width that differs from the
		 * last one seen. Row width is measured with the prototype "A very long name", so every
		 * column has the same width.
		 */
		private void calcColumns() {
			if (list == null) {
				return;
			}
			JScrollPane sp = (JScrollPane)SwingUtilities
				.getAncestorOfClass(JScrollPane.class, this);
			if (sp == null) {
				return;
			}
			Dimension visible = sp.getSize();
			if (visible.width <= 0) {
				return;
			}
			if (visible.equals(lastSize)) {
				return;
			}
			lastSize = visible;
			removeAll();
			DefaultListModel tModel = new DefaultListModel();
			for (int i =0; i < list.size(); i++) {
				tModel.addElement(list.elementAt(i));
			}
			JList testList = new JList(tModel); 
			testList.addMouseListener(this);
			testList.setPrototypeCellValue("A very long name"); 
			Dimension testSize = testList.getPreferredSize();
			// Everything fits or columns are too wide, use a single column.
			if (testSize.height < visible.height ||
			    testSize.width > (visible.width / 2)) {
				testList.addListSelectionListener(this);
				testList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				testList.setCellRenderer(new UserCellRenderer(owner));
				testList.setBackground(getBackground());
				if (currentSelection != null) {
					testList.setSelectedValue(currentSelection, true);
				}
				add(testList);
				return;
			}
			// The single-column test guarantees here that a column is at most half the visible
			// width, so there are at least 2 columns. Rows are dealt in order, and the first size
			// % colCount columns get one extra; for example 10 users in 3 columns gives 4, 3, 3.
			int colCount = visible.width / testSize.width;	
			int selPoint = 0;
			int modCount = list.size() / colCount;
			int modCountAdd = list.size() % colCount;
			for (int i = 0; i < colCount; i++) {
				DefaultListModel listModel = 
						new DefaultListModel();
				int setCount = modCount;
				int foo = 0;
				if (modCountAdd > 0) {
					foo = 1;
					modCountAdd--;
				}
				for (int ic = 0; ic < setCount + foo && selPoint < list.size(); ic++) {
					listModel.addElement(list.elementAt(selPoint++));	
				}
				JList cList = new JList(listModel);
				cList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				cList.setCellRenderer(new UserCellRenderer(owner));
				cList.addListSelectionListener(this);
				cList.setBackground(getBackground());
				if (currentSelection != null) {
					cList.setSelectedValue(currentSelection, true);
				}
				add(cList);
				// Stops making columns once every login is placed, so short lists can get fewer
				// columns than colCount.
				if (selPoint >= list.size()) {
					break;
				}
			}
		}

		/**
		 * Keeps one selection across all columns. The others are cleared with this listener
		 * detached so that clearing them does not fire back here; an empty selection reports null.
		 */
		public void valueChanged(ListSelectionEvent lse) {
			if (lse.getValueIsAdjusting()) {
				return;
			}
			JList jl = (JList)lse.getSource();
			if (jl.getSelectedIndex() < 0) {
				fireSelectionEvent(null);
				return;
			}
			for (int i = 0; i < getComponentCount(); i++) {
				JList other = (JList)getComponent(i);	
				if (other != jl) {
					other.removeListSelectionListener(this);
					other.getSelectionModel().clearSelection();
					other.addListSelectionListener(this);
				}
			}
			fireSelectionEvent((String)jl.getSelectedValue());
		}

		/**
		 * Remembered so that a later column rebuild can restore it, then applied to every column;
		 * columns without that login do not show it as selected.
		 */
		public void setSelectedValue(String s) {
			currentSelection = s;
			for (int i = 0; i < getComponentCount(); i++) {
				JList jl = (JList)getComponent(i);	
				jl.setSelectedValue(s, true);
			}
		}

		/**
		 * Treats the columns as one sequence and selects in the one that holds index sel. Example
		 * with columns of 4, 3, 3 and sel 5: the first column is cleared and sel becomes 1, the
		 * second selects its index 1, and the third is cleared.
		 */
		public void setSelectedIndex(int sel) {
			for (int i = 0; i < getComponentCount(); i++) {
				JList jl = (JList)getComponent(i);	
				DefaultListModel dlm = (DefaultListModel)jl.getModel(); 
				if (sel < dlm.size()) {
					jl.setSelectedIndex(sel);
					sel = -1;
				} else {
					jl.setSelectedIndex(-1);
					sel -= dlm.size();
				}
			}
		}

		public String getSelection() {
			return currentSelection;
		}

		private void clearSelection() {
			currentSelection =  null;
		}
	
		/**
		 * Stores the selection before notifying ears, so that getSelection already returns the new
		 * login.
		 */
		private void fireSelectionEvent(String g) {
			currentSelection = g;
			ears.actionPerformed(new ActionEvent(this, Event.ACTION_EVENT, "MCL.SelChange"));
		}

	}

	/**
	 * A single label is reused for every row; it shows the icon and login with a white background
	 * when selected and a lavender one otherwise.
	 */
	private static class UserCellRenderer extends JLabel 
									implements ListCellRenderer {
		private Color bg;
		private final UsersAndGroups owner;

  		public UserCellRenderer(final UsersAndGroups owner) {
			this.owner = owner;
			Thumbnail t = new Thumbnail(NCaseUI.getIcon("patient.gif"));
			t.setPreferredSize(new Dimension(16, 16));
			setOpaque(true);
			setIcon(t);
			bg = new Color(232,233,254);
    		}

    		public Component getListCellRendererComponent(
			JList list,	
			Object value,   
			int index,      
			boolean isSelected,
			boolean cellHasFocus) {

			setText(value.toString());
			if (isSelected) {
				setBackground(Color.white);
			} else {
				setBackground(bg);	
			}
       			return this;
    		}
	}

	/**
	 * Modal dialog around AddUserPanel. cancelled starts true and only the Add button clears it;
	 * either button hides the dialog.
	 */
	private static class AddUserDialog extends JDialog implements ActionListener {
		private AddUserPanel au;
		private boolean cancelled;
		private final UsersAndGroups owner;
		
		public AddUserDialog(final UsersAndGroups owner, Frame frame) {
			super(frame, NCaseUI.getTranslation("Add User"), true);
			this.owner = owner;
			cancelled = true;
			au = new AddUserPanel(owner, this);
			setContentPane(au);
			pack();
			setResizable(false);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		}

		public void actionPerformed(ActionEvent ae) {
			String command = ae.getActionCommand();
			if ("apply".equals(command)) {
				cancelled = false;
			}
			setVisible(false);
		}
	
		public boolean getCancelled() {
			return cancelled;
		}
	
		public String getUser() {
			return au.getUser();
		}
	
		public String getLongName() {
			return au.getLongName();
		}

		public char[] getPassword() {
			return au.getPassword();
		}
		
	}

	/**
	 * Modal dialog around AddGroupPanel with the same cancelled rule as AddUserDialog.
	 */
	private static class AddGroupDialog extends JDialog implements ActionListener {
		private AddGroupPanel agp;
		private boolean cancelled;
		private final UsersAndGroups owner;
		
		public AddGroupDialog(final UsersAndGroups owner, Frame frame) {
			super(frame, NCaseUI.getTranslation("Add Group"), true);
			this.owner = owner;
			cancelled = true;
			agp = new AddGroupPanel(owner, this);
			setContentPane(agp);
			pack();
			setResizable(false);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		}

		public void actionPerformed(ActionEvent ae) {
			String command = ae.getActionCommand();
			if ("apply".equals(command)) {
				cancelled = false;
			}
			setVisible(false);
		}
	
		public boolean getCancelled() {
			return cancelled;
		}
	
		public String getGroup() {
			return agp.getGroup();
		}
	
		public String getDescription() {
			return agp.getDescription();
		}
	}

	/**
	 * Edits data sources stored under group.ds[group].* keys. The constructor copies them, with
	 * the prefix removed, into editCopy for the DataSourceEditor, and flushProps replaces all of
	 * the group's keys in the master table with the edited copy.
	 */
	private static class GroupDataSourcePanel extends JPanel 
										implements
											DataSourceListener {

		private DataSourceEditor editor;
		private JButton apply, cancel;
		private JLabel icon;
		private JLabel title1, title2;
		private Hdr masterCopy;
		private Hdr editCopy;
		private String group;
		private final UsersAndGroups owner;

		public GroupDataSourcePanel(final UsersAndGroups owner, String group, Hdr currentProps, ActionListener listener) {
			this.owner = owner;
			this.group = group;
			setBackground(CREAM);
			setOpaque(true);
			setLayout(null);
			Thumbnail t = new Thumbnail(NCaseUI.getIcon("datasource.gif"));
			t.setPreferredSize(new Dimension(32, 32));
			icon = new JLabel(t);
			add(icon);
			title1 = new JLabel(NCaseUI.getTranslation("Data Sources defined here are part of this groups profile"));
			add(title1);
			title2 = new JLabel(NCaseUI.getTranslation("They will normally be proxy services through this IIS"));
			add(title2);
			// masterCopy is the caller's table itself, so flushProps changes theProps directly.
			masterCopy = currentProps;
			editCopy = getGroupSources(masterCopy, group);
			editor = new DataSourceEditor(this, false, false, editCopy);
			editor.setDenyAdvanced(true);
			editor.setBackground(CREAM);
			add(editor);

			cancel = new JButton(NCaseUI.getTranslation("Cancel"));
			cancel.setActionCommand("cancel");
			cancel.addActionListener(listener);
			add(cancel);
			apply = new JButton(NCaseUI.getTranslation("Apply"));
			apply.setActionCommand("apply");
			apply.addActionListener(listener);
			add(apply);
		}

		// group.ds[G].LN.KEY
		// group.ds[Studies].localhost.url=http://127.0.0.1:9443/IIS
		// group.ds[Studies].localhost.name=Localhost
		// group.ds[Studies].localhost.user=desktop
		// group.ds[Studies].localhost.pwd-obscured=<password>
		private Hdr getGroupSources(Hdr props, String group) {
			// Walks keys() and elements() in step and relies on both yielding entries in the same
			// order.
			Hdr copy = new Hdr();
			String sn = "group.ds[" + group + "].";
			Enumeration e = props.keys();
			Enumeration v = props.elements();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				Object value = v.nextElement();
				if (!key.startsWith(sn)) {
					continue;
				}
				String shortKey = key.substring(sn.length());
				copy.put(shortKey, (String)value);
			}
			return copy;
		}

		/**
		 * editor.flush runs first so that the editor's current fields reach editCopy before it is
		 * copied. Old keys are removed before the edited ones are added back under the prefix, so
		 * sources deleted in the editor disappear from the master table.
		 */
		public void flushProps() {
			editor.flush();	
			String sn = "group.ds[" + group + "].";
			Enumeration e = masterCopy.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				if (key.startsWith(sn)) {
					masterCopy.remove(key);
				}
			}
			// Add work copy back.
			e = editCopy.keys();
			Enumeration v = editCopy.elements();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				String value = (String)v.nextElement();
				masterCopy.put(sn + key, value);
			}
		}

		/**
		 * Titles sit to the right of the icon, the editor fills the middle, and the buttons are
		 * 96x27 along the bottom. Example with content width 500: widthEach = 105, startX = 137,
		 * Cancel at x 141 and Apply at x 246.
		 */
		public void doLayout() {
			Dimension s = getSize();

			int y2 = 2;
			icon.setBounds(2, y2, 34, 34);
			Dimension d = title1.getPreferredSize();	
			int x2 = 38;	
			title1.setBounds(x2, y2, d.width, d.height);
			y2 += d.height + 2;
			d = title2.getPreferredSize();	
			title2.setBounds(x2, y2, d.width, d.height);

			editor.setBounds(24, 30, s.width - 32, s.height - 60);

			int widthEach = (s.width - 80) / 4;
			int rightSideButtons = s.height - 30;
			int startX = widthEach + 32;
			cancel.setBounds(startX + (widthEach - 96) / 2, 
					 rightSideButtons, 
					 96, 27);
			apply.setBounds(startX + widthEach + ((widthEach - 96) / 2), 
					 rightSideButtons, 
					 96, 27);
		}


        public void dataSourceUpdate(DataSourceEvent dse) {
               DataSource ds = (DataSource)dse.src;
		}
	}

	/**
	 * Apply flushes the edits into the shared table before the dialog hides. notCancelled starts
	 * false and is set only by Apply, so closing the window counts as cancelled.
	 */
	private static class GroupDataSourceDialog extends JDialog implements ActionListener {
		private GroupDataSourcePanel gdp;
		private boolean notCancelled;
		private final UsersAndGroups owner;
		
		public GroupDataSourceDialog(final UsersAndGroups owner, 
							Frame frame, String title, boolean modal,
							String group, Hdr props) {
			super(frame, title, modal);
			this.owner = owner;
			notCancelled = false;
			gdp = new GroupDataSourcePanel(owner, group, props, this);
			setContentPane(gdp);
			// Fixed size instead of pack, and not resizable.
			setSize(512, 360);
			setResizable(false);
		}

		public void actionPerformed(ActionEvent ae) {
			String command = ae.getActionCommand();
			if ("apply".equals(command)) {
				gdp.flushProps();
				notCancelled = true;
			}
			setVisible(false);
		}
	
		public boolean getCancelled() {
			return !notCancelled;
		}
	}
}
