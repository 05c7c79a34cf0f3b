package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

import ncase.util.DataSource;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/**
 *
 * This is the widget that organises the groupings of {@linkplain DataSourceGroup}.
 *
 */
public class DataSourceOrganiser extends JPanel implements MouseListener, 
																  MouseMotionListener, 
																  ActionListener,
																  LocaleListener {
	private Hashtable groups  = new Hashtable(); // key = group name; element = DataSourceGroup
	private Hashtable sources = new Hashtable(); // key = source name; element = DataSourceView
	// cache of system DataSources for later reloading
	private Hashtable systemSources = new Hashtable();
	private DataSourceGroup defaultGroup = new DataSourceGroup();
	private JLabel title;
	private JPanel sourcePanel;
	private boolean includeMailSources;
	
  /**
   *
   * Create a default panel that only allows selection of regular sources.
   */
	public DataSourceOrganiser() {
		this(false);
	}
  /**
   *
   * Create panels where mail sources may be selected for search, too.
   * @param includeMail Whether the user will be allowed to select mail sources.
   */
	public DataSourceOrganiser(boolean includeMail) {
		// Mail sources are offered only when both the caller asks for them and the mail service is
		// enabled.
		includeMailSources = includeMail && NCaseUI.mailReadServiceEnabled();
		setLayout(null);
		title = new JLabel(NCaseUI.getTranslation("Searchable Places"));
		add(title);
		setBorder(new LineBorder(Color.black));
		sourcePanel = new GroupList(this);
		sourcePanel.setBackground(Color.white);
		sourcePanel.setBorder(null);
		JScrollPane jsp = new JScrollPane(sourcePanel);
		jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		JScrollBar bar = jsp.getVerticalScrollBar();
		// Scrolls ten times the default unit step per click.
		bar.setUnitIncrement(bar.getUnitIncrement() * 10);
		add(jsp);
		// add the default group (ungrouped items go here)
		sourcePanel.add(defaultGroup);
		// add a system group to hold system sources
		DataSourceGroup systemGroup = new DataSourceGroup("System");
		// The System group is registered before init, so system-group sources join this group
		// instead of creating a second one.
		groups.put("System",systemGroup);
		sourcePanel.add(systemGroup);
		init();
	}

	/**
	 * Get the mailEnabled
	 * @return Value of mailEnabled.
	 */
	public boolean getMailEnabled() {
		return includeMailSources;
	}
	
	private void init() {
		Vector sources = NCaseUI.getDataSources();
		DataSource source = null;
		for (int source_count = 0; source_count < sources.size(); source_count++) {
			source = (DataSource) sources.get(source_count);
			// Only sources marked selected are shown, and MAIL sources only when mail was allowed.
			if (source.selected && (!"MAIL".equalsIgnoreCase(source.type) || this.includeMailSources)) {
				addDataSource(source);
			}
		}
	}
	
	/**
	 * Refresh the data source panel when the data-sources change
	 */
	public void refresh () {
		removeAllDataSources();
		init();
		invalidate();
	}
	
	/**
	 *
	 * Removes all {@link DataSource} from the display AND the {@link DataSourceGroup}
	 * display groupings.
	 */
	public void removeAllDataSources() {
		// Groups themselves stay in the table and on the panel; only their contents are emptied.
		Enumeration groupkeys = groups.keys();
		String key = null;
		while (groupkeys.hasMoreElements()) {
			key = (String) groupkeys.nextElement();
			DataSourceGroup group = (DataSourceGroup) groups.get(key);
			group.removeAllDataSources();
		}
		defaultGroup.removeAllDataSources();
		sources.clear();
		// re-add the system sources cache
		addAllDataSources(systemSources);
		invalidate();
	}
	
	private void addAllDataSources(Hashtable ht) {
		Enumeration dsenum = ht.elements();
		DataSource ds = null;
		while (dsenum.hasMoreElements()) {
			ds = (DataSource) dsenum.nextElement();
			addDataSource(ds);
		}
	}
	

  /**
   * Add a {@link DataSource} that represents the user's GUI.  This
   * will not be save to the user's local properties file.
   * @param name The string key into the i18n files to get the title from.
   * @param description The string key to get a description from.
   * @param selected Whether the source is selected for search.
   * @return <em>true</em> if added, <em>false</em> if a source
   * by this name already exists.
   */
  public boolean addSystemDataSource(String name, String description, 
  																 boolean selected) {
  	// Returns false before the cache is touched, so an existing name is never replaced in
  	// systemSources.
  	if (sources.containsKey(name)) return false; // <-- CANCEL
	  DataSource ds = new DataSource();
	  ds.name = name;
	  ds.description = description;
	  ds.group = "System";
	  ds.search = selected;
	  ds.queryString = "system"; // ensure the type
	  // Cached so removeAllDataSources can re-add system sources after the regular ones are
	  // cleared.
	  systemSources.put(name,ds);
	  return addDataSource(ds);
  }
  	
  /**
   * Remove a system {@link DataSource} previously added.
   * @param name The name of the system source to remove.
   */
  public void removeSystemDataSource(String name) {
  	systemSources.remove(name); // remove from the cache
	  DataSourceView view = (DataSourceView) sources.get(name);
	  if (null != view) {
		  view.removeMouseListener(this);
		  DataSourceGroup group = (DataSourceGroup) groups.get("System");
		  group.removeDataSource(view);
		  sources.remove(name);
	  }
  }

	private boolean addDataSource(DataSource ds) {
		// Names are unique across all groups: a second source with a name already shown is
		// ignored, so the first one added keeps its group and view.
		if (sources.containsKey(ds.name)) return false; // <-- CANCEL
		DataSourceView dsv = new DataSourceView(ds);
		dsv.addMouseListener(this);
		dsv.addMouseMotionListener(this);
		sources.put(ds.name,dsv);
		if (null != ds.group) {
			// is the group stored already?
			if (groups.containsKey(ds.group)) {
				// the target group is in the Hashtable
				DataSourceGroup dsg = (DataSourceGroup) groups.get(ds.group);
				dsg.addDataSource(dsv);
			} else {
				// the target group is NOT IN the Hashtable
				DataSourceGroup dsg = new DataSourceGroup(ds.group);
				groups.put(ds.group,dsg);
				dsg.addDataSource(dsv);
				sourcePanel.add(dsg);
			}
		} else {
				// the data source canditate has a null groupname
				defaultGroup.addDataSource(dsv);
		}
		return true;
	}

	/**
	 * Lay out the title label and the scrolling source list.
	 */
	public void doLayout() {
		Dimension size = getSize();
		Insets borders = getInsets();
		
		for (int comp_count = 0; comp_count < getComponentCount(); comp_count++) {
			Component comp = getComponent(comp_count);

			if (comp instanceof JLabel) {
				// The title occupies the top 24 pixels; every other child, the scroll pane, fills
				// the rest.
				comp.setBounds(8 + borders.left, 2,
										 size.width - 8 - borders.right, 24);
			} else {
				comp.setBounds(4 + borders.left, 24,
										 size.width - 6 - borders.right, size.height - 28);
			}
		}
	}
	
	/**
	 *
	 * Get a Vector with all of the {@link DataSource} being proposed for 
	 * this query.  By default, this does not include <em>system</em> sources that
	 * do not represent remote databases.
	 * 
	 * @return A Vector populated by {@link DataSource}.
	 */
	public Vector getDataSources(){
		return getDataSources(false);
	}
	
	/**
	 *
	 * Get a Vector with all of the {@link DataSource} being proposed for 
	 * this query.
	 * @param includeSystem Does a query require system <em>DataSources</em>?
	 * @return A Vector populated by {@link DataSource}.
	 */
	public Vector getDataSources(boolean includeSystem){
		Vector identifiers = new Vector();
		DataSource current = null;
		Enumeration dsenum = sources.elements();
		while (dsenum.hasMoreElements()) {
			current = ((DataSourceView) dsenum.nextElement()).getDataSource();
			// System sources are marked by queryString "system"; a null queryString would throw
			// here.
			if (current.search && 
				 (!current.queryString.equals("system") || includeSystem)) {
				identifiers.add(current);
			}
		}
		return identifiers;
	}
	
  /**
	 * Get a list of the {@link DataSource#name} being selected for this search
	 * @return String[] Array of {@link DataSource#name} for searching
	 */
	public String[] getSelection() {
		Vector identifiers = new Vector();
		DataSource current = null;
		Enumeration dsenum = sources.elements();
		while (dsenum.hasMoreElements()) {
			current = ((DataSourceView) dsenum.nextElement()).getDataSource();
			// Unlike getDataSources, system sources are included.
			if (current.search) identifiers.add(current.name);
		}
		String[] ids = new String[identifiers.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = (String)identifiers.elementAt(i);
		}
		return ids;
	}
	
  /**
	 * Set which places are selected for this search
	 * @param selected String[] Array of {@link DataSource#name} for searching
	 */
	public void setSelection(String[] selected) {
		DataSource current = null;
		Enumeration dsenum = sources.elements();
		while (dsenum.hasMoreElements()) {
			DataSourceView dv = (DataSourceView)dsenum.nextElement();
			current = dv.getDataSource();
			// Every source is cleared first, so a null or empty array deselects all.
			current.search = false;
			if (selected != null) {
				for (int i = 0; i < selected.length; i++) {
					if (current.name.equals(selected[i])) {
						current.search = true;
						break;
					} // end IF
				} // end FOR
			} // end IF
			dv.setDataSource(current);
		}
	}
	
	/**
	 * Select all the data sources in the query
	 */
	public void selectAll() {
		DataSource current = null;
		Enumeration dsenum = sources.elements();
		while (dsenum.hasMoreElements()) {
			DataSourceView dv = (DataSourceView)dsenum.nextElement();
			current = dv.getDataSource();
			current.search = true;
			dv.setDataSource(current);
		}
	}
	
	/**
	 * Find out whether a {@link DataSource} is enabled
	 * @param sourceName String name for the place being inspected
	 * @param defReturn boolean default return if the place can't be found.
	 * @return boolean <em>true</em> if selected for search; <em>false</em> otherwise.
	 */
	public boolean isDataSourceEnabled(String sourceName, boolean defReturn) {
		if (!sources.containsKey(sourceName)) return defReturn;
		return ((DataSourceView)sources.get(sourceName)).getDataSource().search;
	}
	
	/**
	 * Check if the current {@link DataSource} {@link Vector} includes email account.
	 * @return boolean <em>true</em> if Mail is in the list.
	 */
	public boolean includesMailAccount() {
		Enumeration dsenum = sources.elements();
		while (dsenum.hasMoreElements()) {
			// Counts any MAIL source shown, whether or not it is selected.
			if (
					("MAIL".equalsIgnoreCase(((DataSourceView)dsenum.nextElement()).getDataSource().type))
			) return true;
		}
		return false;
	}
	
	/**
	 *
	 * Show whether a group is visible or not.
	 * @param groupName The name of the previously added {@link DataSourceGroup}.
	 * @param showIt Whether the {@link DataSourceGroup} will be <em>made visible</em>.
	 */
	public void setGroupVisible(String groupName, boolean showIt) {
		DataSourceGroup group = (DataSourceGroup) groups.get(groupName);
		if (null != group) group.setVisible(showIt);
	}
	
	/**
	 * Set whether a {@link DataSourceView} is visible.
	 * @param sourceName The {@link DataSource#name} to be <em>hidden/shown</em>
	 * @param showIt Whether the {@link DataSourceView} will be <em>shown</em> 
	 */
	public void setSourceVisible(String sourceName, boolean showIt) {
		DataSourceView view = (DataSourceView) sources.get(sourceName);
		if (null != view) view.setVisible(showIt);
	}

  /**
   * Reset which group a {@link DataSource} uses.
   * @param sourceName The name of a {@link DataSource} to move.
   * @param groupName The name of the <em>new</em> {@link DataSourceGroup} or null.
   */
  public void setGroup(String sourceName, String groupName) {
	  DataSourceView view = (DataSourceView) sources.get(sourceName);
	  if (null != view) {
		  String oldGroup = view.getDataSource().group;
		  // make sure we're not trying to move the source to the same place
		  if (!(null == groupName || !groupName.equals(oldGroup))) return; // <-- abort
		  // Moving from no group to no group does nothing.
		  if (!(null == oldGroup && null == groupName)) { // <-- abort
			  // Sources may neither leave nor join the System group, so system entries stay where
			  // addSystemDataSource put them.
			  if (!(null != oldGroup && oldGroup.equals("System") || 
			  			 null != groupName && groupName.equals("System"))) { // <-- abort
				  // set the new group on the DataSource/View in memory
				  view.getDataSource().group = groupName;
				  // remove the view from its old group
				  DataSourceGroup oldContainer = defaultGroup;
				  if (null != oldGroup) 
					  oldContainer = (DataSourceGroup) groups.get(oldGroup);
				  oldContainer.removeDataSource(view);
					// retrieve (or create) the new group for the view
					DataSourceGroup newContainer = defaultGroup;
			  	if (null != groupName) {
						// This tests the group just written to the DataSource, which equals
						// groupName at this point.
						if (groups.containsKey(view.getDataSource().group)){
							// the target group is in the Hashtable
							newContainer = (DataSourceGroup) groups.get(groupName);
						} else {
							// the target group is NOT IN the Hashtable
							newContainer = new DataSourceGroup(groupName);
							groups.put(groupName,newContainer);
							sourcePanel.add(newContainer);
						}
			  	}
				  // A null groupName lands the view back in the default group.
				  newContainer.addDataSource(view);
				  validate();
				  // save the new group in the local properties
				  view.flushDataSource();
		  	}
	  	}
  	}
  }

	public void mousePressed(MouseEvent me) {
		if (me.isPopupTrigger()) triggerPopup(me);
	}
	
	public void mouseReleased(MouseEvent me) {
		if (me.isPopupTrigger()) triggerPopup(me);
	}

	public void mouseMoved(MouseEvent me) {
		NCaseUI.notDead = true;
	}

	public void mouseDragged(MouseEvent me) {}

	public void mouseClicked(MouseEvent me) {}

	public void mouseEntered(MouseEvent me) {}

	public void mouseExited(MouseEvent me) {}
	
	private void triggerPopup(MouseEvent me) {
		DataSource ds = ((DataSourceView) me.getSource()).getDataSource();
		// System sources get no popup, so they can never be moved by the user.
		if (ds.queryString.equals("system")) return; // <-- CANCEL (system DataSource)
		JPopupMenu jpum = new JPopupMenu("Organise Sources");
		JMenu move = new JMenu("Move to group");
		jpum.add(move);
		JMenuItem jmi = new JMenuItem("No group");
		// Command "move[name=]" with an empty group means "no group"; actionPerformed turns the
		// empty string into null.
		jmi.setActionCommand(new StringBuffer().append("move[").
												 append(ds.name).append("=]").toString());
		if (ds.group == null) jmi.setEnabled(false);
		jmi.addActionListener(this);
		move.add(jmi);
		
		Enumeration	groupNameEnum = groups.keys();
		String								groupName  = null;
		while (groupNameEnum.hasMoreElements()) {
			groupName = (String)groupNameEnum.nextElement();
			if (groupName.equals("System")) continue; // the System group is not a move target
			jmi = new JMenuItem(groupName);
			jmi.setActionCommand(new StringBuffer().append("move[").append(ds.name).
													 append("=").append(groupName).append("]").toString());
			if (null != ds.group) {
				if (ds.group.equals(groupName)) jmi.setEnabled(false);
			}
			jmi.addActionListener(this);
			move.add(jmi);
		}
		jmi = new JMenuItem("New Group");
		jmi.setActionCommand(new StringBuffer().append("create[").append(ds.name).append("]").toString());
		jmi.addActionListener(this);
		move.add(jmi);
		jpum.show(((DataSourceView)me.getSource()), me.getX(), me.getY());
	}
	
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.startsWith("move[")) {
			// lastIndexOf("=") is used, so a group name containing "=" is split wrongly, while "="
			// in the source name is kept.
			String target = command.substring(command.indexOf("[")+1,
																				command.lastIndexOf("="));
			String groupName = command.substring(command.lastIndexOf("=")+1,
																				command.lastIndexOf("]"));
			if (groupName.equals("")) groupName = null;
			setGroup(target, groupName);
		} else if (command.startsWith("create[")) {
			String target = command.substring(command.indexOf("[")+1,
																				command.lastIndexOf("]"));
			String groupName = JOptionPane.showInputDialog(this, 
																										 "Name the new group.");
			if (groupName == null) return; // dialog cancelled
			// Rejected in any case, although setGroup only blocks exactly "System".
			if (groupName.equalsIgnoreCase("system")) {
				JOptionPane.showMessageDialog(this, 
																			groupName+
																			" is a protected group name.");
				return;
			}
			setGroup(target, groupName);
		}
	}

	/**
	 * Update localized strings.
	 */
	public void updateUILocale() {
		if (title != null) title.setText(NCaseUI.getTranslation("Searchable Places"));
		if (defaultGroup != null) defaultGroup.updateUILocale();
		if (groups != null) {
			String key = null;
			Enumeration keys = groups.keys();
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				DataSourceGroup group = (DataSourceGroup) groups.get(key);
				group.updateUILocale();
			}
		}
		// refresh rebuilds all views, so their text is retranslated too.
		refresh();
	}
	
	// ********************************** STATIC CALSSES **************************************//
	
	private static class GroupList extends JPanel {
		private final DataSourceOrganiser iv;
		public GroupList(DataSourceOrganiser iv) {
			this.iv = iv;
			setLayout(null);
		}
		
		public void doLayout() {
			// Stacks children top to bottom at full width minus 4 pixels each side, starting 4
			// pixels down.
			int y = 4;
			Dimension size = getSize();
			for (int c = 0; c < getComponentCount(); c++) {
				JComponent comp = (JComponent) getComponent(c);
				Dimension compSize = comp.getPreferredSize();
				comp.setBounds(4,y,size.width - 8,compSize.height);
				y += compSize.height;
			}
		}
		
		public Dimension getPreferredSize() {
			// 8 pixels of vertical and horizontal padding match the 4-pixel margins used in
			// doLayout.
			Dimension size = new Dimension(0,8);
			Dimension compSize = null;
			for (int c = 0; c < getComponentCount(); c++) {
				compSize = ((JComponent) getComponent(c)).getPreferredSize();
				if (compSize.width > size.width) size.width = compSize.width;
				size.height += compSize.height;
			}
			size.width += 8;
			return size;
		}
	}
}
