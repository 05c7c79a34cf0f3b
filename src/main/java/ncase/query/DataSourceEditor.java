/*
 * Lets the user browse, add, delete and edit data sources in a Swing form, then write the edits
 * back on flush(). hup() loads the sources into the sources vector and puts the visible names into
 * the list model. Selecting a row stores the form into the source shown so far, then shows the
 * newly selected one. New and Delete change both vectors and report the change through inform().
 * current and currentIndex tie the form to one source and its row, and getListed maps a list row
 * back to the full vector, since names leaves out sources that isListed rejects.
 */
package ncase.query;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.util.DataSource;
import ncase.util.DataSourceEvent;
import ncase.util.DataSourceListener;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Edits a list of data sources: the desktop's own (NCaseUI.getDataSources) or, when a Hdr is
 * given, the "datasource[i]." entries of that Hdr (a group's or the server's proxies).
 * Sources added or removed are reported to the DataSourceListener; flush() keeps the edits.
 */
public class DataSourceEditor extends JPanel implements ActionListener, ListSelectionListener {

	/**
	 * Order matters: the first entry is the type of a new source and the default the form shows
	 * when empty.
	 */
	private static final String[] types = {
		QueryFactory.QUERY_DICOM_S, QueryFactory.QUERY_DICOM, QueryFactory.QUERY_DICOM_W,
		QueryFactory.QUERY_LOCAL, QueryFactory.QUERY_FILE, QueryFactory.QUERY_SQL,
		QueryFactory.QUERY_RIS, QueryFactory.QUERY_HL7, QueryFactory.QUERY_MAPS,
		QueryFactory.QUERY_ADAC, QueryFactory.QUERY_MICAS, QueryFactory.QUERY_INTERFILE,
		QueryFactory.QUERY_ECAT, QueryFactory.QUERY_MAIL
	};

	private DataSourceListener listener;
	private boolean showMail;
	private boolean showSearch;
	private Hdr props;
	/**
	 * Holds every source, hidden mail ones included, while names holds only the listed ones, so
	 * the two are indexed differently.
	 */
	private Vector sources;
	/**
	 * The source whose values the form shows and into which store() writes; null when the form is
	 * empty.
	 */
	private DataSource current;
	/**
	 * Row of current in names, -1 when nothing is shown; store() uses it to rename the row and
	 * Delete to remove it.
	 */
	private int currentIndex = -1;

	private DefaultListModel names = new DefaultListModel();
	private JList list = new JList(names);
	private JTextField name = new JTextField(12);
	private JComboBox type = new JComboBox();
	private JTextField url = new JTextField(12);
	private JTextField description = new JTextField(12);
	private JTextField group = new JTextField(12);
	private JTextField login = new JTextField(12);
	private JTextField services = new JTextField(12);
	private JTextField storeURL = new JTextField(12);
	private JTextField timeout = new JTextField(12);
	private JTextField refresh = new JTextField(12);
	private JCheckBox search = new JCheckBox(NCaseUI.getTranslation("Search"));
	private JCheckBox proxy = new JCheckBox(NCaseUI.getTranslation("Proxy"));
	private JCheckBox readOnly = new JCheckBox(NCaseUI.getTranslation("Read only"));
	private JPanel form = new JPanel(new GridLayout(0,2,4,2));
	/**
	 * Label and component pairs that setDenyAdvanced hides or shows together.
	 */
	private Vector advanced = new Vector();

	public DataSourceEditor(DataSourceListener listener, boolean showMail, boolean showSearch) {
		this(listener,showMail,showSearch,null);
	}

	public DataSourceEditor(DataSourceListener listener, boolean showMail, boolean showSearch, Hdr props) {
		this.listener = listener;
		this.showMail = showMail;
		this.showSearch = showSearch;
		this.props = props;
		setLayout(new BorderLayout(4,4));
		// The mail type is left out of the combo unless showMail is set.
		for (int i=0;i<types.length;i++)
			if (showMail || types[i] != QueryFactory.QUERY_MAIL)
				type.addItem(types[i]);
		addRow("Name",name,false);
		addRow("Type",type,false);
		addRow("URL",url,false);
		addRow("Description",description,false);
		addRow("Group",group,false);
		addRow("Login",login,false);
		addRow("Timeout (s)",timeout,false);
		addRow("Refresh (s)",refresh,true);
		addRow("Services",services,true);
		addRow("Store URL",storeURL,true);
		// Without showSearch this row is absent and store() keeps the source's search flag as it
		// was.
		if (showSearch)
			addRow(null,search,false);
		addRow(null,proxy,true);
		addRow(null,readOnly,true);
		JPanel buttons = new JPanel(new GridLayout(1,2,4,0));
		buttons.add(button("New","new"));
		buttons.add(button("Delete","delete"));
		JPanel left = new JPanel(new BorderLayout(2,2));
		left.add(new JScrollPane(list),BorderLayout.CENTER);
		left.add(buttons,BorderLayout.SOUTH);
		add(left,BorderLayout.WEST);
		add(new JScrollPane(form),BorderLayout.CENTER);
		list.addListSelectionListener(this);
		// Runs last, once the list listener is attached, so that selecting row 0 shows the first
		// source.
		hup();
	}

	private void addRow(String label, Component c, boolean isAdvanced) {
		JLabel l = new JLabel(label == null ? "" : NCaseUI.getTranslation(label));
		form.add(l);
		form.add(c);
		if (isAdvanced) {
			advanced.addElement(l);
			advanced.addElement(c);
		}
	}

	private JButton button(String label, String command) {
		JButton b = new JButton(NCaseUI.getTranslation(label));
		b.setActionCommand(command);
		b.addActionListener(this);
		return b;
	}

	public void setFont(Font f) {
		super.setFont(f);
		// form is null when the superclass constructor sets a font, because field initializers
		// have not yet run.
		if (form != null)
			for (int i=0;i<form.getComponentCount();i++)
				form.getComponent(i).setFont(f);
	}

	/** Hide the settings that only an administrator should change. */
	public void setDenyAdvanced(boolean deny) {
		for (int i=0;i<advanced.size();i++)
			((Component)advanced.elementAt(i)).setVisible(!deny);
		form.revalidate();
	}

	/** Reload the list from where it is kept, dropping edits not flushed. */
	public void hup() {
		// Cleared first so that selecting a row of the reloaded list stores nothing into a source
		// from the dropped list, and so that valueChanged sees a change.
		current = null;
		// A new Vector, so adding or removing sources here leaves the returned collection alone
		// until flush.
		sources = new Vector(props == null ? NCaseUI.getDataSources() : NCaseUI.getDataSources(props));
		names.clear();
		for (int i=0;i<sources.size();i++)
			if (isListed((DataSource)sources.elementAt(i)))
				names.addElement(((DataSource)sources.elementAt(i)).name);
		if (names.size() > 0)
			list.setSelectedIndex(0);
		else
			show(null);
	}

	private boolean isListed(DataSource ds) {
		return showMail || !QueryFactory.QUERY_MAIL.equalsIgnoreCase(ds.type);
	}

	/**
	 * n counts listed sources only. With sources [A, mail M, B] and showMail false, index 1
	 * returns B. An index of -1 never matches and gives null.
	 */
	private DataSource getListed(int index) {
		for (int i=0,n=-1;i<sources.size();i++)
			if (isListed((DataSource)sources.elementAt(i)) && ++n == index)
				return (DataSource)sources.elementAt(i);
		return null;
	}

	/** Keep the edits: in the data sources themselves, and in the Hdr when there is one. */
	public void flush() {
		// Pending form edits must reach the current source before anything is written.
		store();
		if (props == null) {
			// Without a Hdr, every source in the vector, hidden ones included, goes to
			// NCaseUI.updateDataSource.
			for (int i=0;i<sources.size();i++)
				NCaseUI.updateDataSource(this,(DataSource)sources.elementAt(i),false);
			return;
		}
		// Old keys go first. Entries are renumbered by position, so after deleting one of three
		// sources only datasource[0] and datasource[1] remain, with no stale datasource[2].
		props.removeAllKeysStartingWith("datasource[");
		for (int i=0;i<sources.size();i++) {
			DataSource ds = (DataSource)sources.elementAt(i);
			String p = "datasource["+i+"].";
			// value and name are always written, as "" when null, while the optional fields below
			// are written only when set.
			props.put(p+"value",ds.queryString == null ? "" : ds.queryString);
			props.put(p+"type",ds.type);
			props.put(p+"name",ds.name == null ? "" : ds.name);
			put(p+"description",ds.description);
			put(p+"group",ds.group);
			put(p+"login",ds.login);
			put(p+"services",ds.services);
			put(p+"storeurl",ds.storeURL);
			put(p+"configFile",ds.configFile);
			put(p+"charset",ds.charset);
			props.put(p+"selected",""+ds.selected);
			props.put(p+"proxy",""+ds.isProxy);
			props.put(p+"readOnly",""+ds.readOnly);
			props.put(p+"refreshTime",""+ds.refreshTime);
			props.put(p+"defaultQuery",""+ds.defaultQuery);
			props.put(p+"timeout",""+ds.timeout);
			props.put(p+"editable",""+ds.editable);
			props.put(p+"searchable",""+ds.search);
			props.put(p+"wildcardScheme",""+ds.wildcardScheme);
		}
	}

	private void put(String key, String value) {
		if (value != null)
			props.put(key,value);
	}

	private void show(DataSource ds) {
		current = ds;
		// Taken from the list selection, so show must be called while the row of ds is selected.
		currentIndex = ds == null ? -1 : list.getSelectedIndex();
		name.setText(ds == null ? "" : ds.name);
		type.setSelectedItem(ds == null ? types[0] : ds.type);
		url.setText(ds == null ? "" : ds.queryString);
		description.setText(ds == null ? "" : ds.description);
		group.setText(ds == null ? "" : ds.group);
		login.setText(ds == null ? "" : ds.login);
		services.setText(ds == null ? "" : ds.services);
		storeURL.setText(ds == null ? "" : ds.storeURL);
		timeout.setText(ds == null ? "" : ""+ds.timeout);
		refresh.setText(ds == null ? "" : ""+ds.refreshTime);
		search.setSelected(ds != null && ds.search);
		proxy.setSelected(ds != null && ds.isProxy);
		readOnly.setSelected(ds != null && ds.readOnly);
	}

	/** Copy the form into the data source shown. */
	private void store() {
		// With nothing shown there is nothing to copy.
		DataSource ds = current;
		if (ds == null)
			return;
		ds.name = name.getText().trim();
		ds.type = (String)type.getSelectedItem();
		ds.queryString = url.getText().trim();
		ds.description = text(description);
		ds.group = text(group);
		ds.login = text(login);
		ds.services = text(services);
		ds.storeURL = text(storeURL);
		// Empty or non-numeric text leaves the previous timeout or refresh value.
		try { ds.timeout = Integer.parseInt(timeout.getText().trim()); } catch (Exception e) { }
		try { ds.refreshTime = Integer.parseInt(refresh.getText().trim()); } catch (Exception e) { }
		ds.search = showSearch ? search.isSelected() : ds.search;
		ds.isProxy = proxy.isSelected();
		ds.readOnly = readOnly.isSelected();
		// Updates the list row only if the name changed. The bound check covers a list that shrank
		// after currentIndex was set.
		if (currentIndex >= 0 && currentIndex < names.size() && !ds.name.equals(names.elementAt(currentIndex)))
			names.setElementAt(ds.name,currentIndex);
	}

	/**
	 * Blank fields become null, so flush leaves their keys out.
	 */
	private static String text(JTextField f) {
		String s = f.getText().trim();
		return s.length() == 0 ? null : s;
	}

	/**
	 * A listener takes every event. Without one, desktop sources are added or removed directly,
	 * and a Hdr-backed list is only recorded at flush.
	 */
	private void inform(DataSource ds, int type) {
		if (listener != null)
			listener.dataSourceUpdate(new DataSourceEvent(this,ds,type));
		else if (props == null) {
			if (type == DataSourceEvent.CREATED)
				NCaseUI.addDataSource(ds);
			else
				NCaseUI.removeDataSource(ds);
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting())
			return;
		// A cleared selection gives index -1 and so null, which stores the form and then empties
		// it.
		DataSource ds = getListed(list.getSelectedIndex());
		// Reselecting the source already shown neither stores nor reloads the form.
		if (ds != current) {
			store();
			show(ds);
		}
	}

	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if ("new".equals(cmd)) {
			store();
			DataSource ds = new DataSource();
			ds.type = types[0];
			// The number counts all sources, hidden ones too: with two existing sources the name
			// ends in 3.
			ds.name = NCaseUI.getTranslation("New Source")+" "+(sources.size()+1);
			ds.queryString = "dicom://$SERVER:104/PJ_SCP/"+NCaseUI.getString("DicomService.ae","PJ_SCU");
			ds.search = true;
			ds.editable = true;
			ds.timeout = 300;
			sources.addElement(ds);
			names.addElement(ds.name);
			// The previous source was stored just above. Clearing current makes the selection
			// listener skip a second store and show the new source.
			current = null;
			list.setSelectedIndex(names.size()-1);
			inform(ds,DataSourceEvent.CREATED);
		}
		else if ("delete".equals(cmd)) {
			DataSource ds = current;
			if (ds == null)
				return;
			// Cleared so that the following selection does not store the form into the removed
			// source.
			current = null;
			sources.removeElement(ds);
			// Uses the row shown, which show() recorded when this source was selected.
			names.removeElementAt(currentIndex);
			inform(ds,DataSourceEvent.REMOVED);
			if (names.size() > 0)
				list.setSelectedIndex(0);
			else
				show(null);
		}
	}
}
