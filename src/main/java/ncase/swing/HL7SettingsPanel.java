/*
 * Edits the list of HL7 nodes kept in the Hdr settings under the indexed key hl7node, with one
 * table row per node holding facility, application, host, port and SSL columns. The static
 * getAllKnownNodes reads the stored entries into fac+app=host/port/ssl strings, which the inner
 * table model splits into parallel column arrays. Each cell write, added row or deletion updates
 * those strings, rewrites the hl7node entries and notifies listeners, and the panel forwards each
 * such change to a single node-change listener. Add, Remove and Advanced buttons act on the table
 * selection, and an open text edit is committed when the panel loses focus.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import ncase.util.HL7Node;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class HL7SettingsPanel extends JPanel implements ActionListener, ListSelectionListener, TableModelListener, FocusListener {
	/**
	 * Static, so it is shared by every panel in the JVM and default names keep counting up across
	 * panels; only addNewRow reads and advances it.
	 */
	private static int nextNodeNum = 1;

	private HL7SettingsTableModel model;
	private JTable table;
	private JScrollPane jsp;
	private JButton addNode, remove, advanced;
	/**
	 * Settings store holding the hl7node entries; the table model writes its rows back into this
	 * same object.
	 */
	private Hdr props;
	/**
	 * Only one listener is kept; addNodeChangeListener replaces any earlier one.
	 */
	private ActionListener nodeChangeListener;


	public HL7SettingsPanel(Hdr props) {
		this.props = props;
		// Null layout: the buttons get fixed bounds here and doLayout places the scroll pane.
		setLayout(null);
		addFocusListener(this);
		table = new JTable();
		model = new HL7SettingsTableModel(this.props);
		// The panel listens to its own model so that each change can be forwarded as a Node
		// Changed action.
		model.addTableModelListener(this);
		table.setModel(model);
		table.setRowHeight(20);
		// The selection decides which of Advanced and Remove are enabled, see valueChanged.
		table.getSelectionModel().addListSelectionListener(this);
		table.getColumnModel().getColumn(0).setPreferredWidth(50);
		table.getColumnModel().getColumn(1).setPreferredWidth(50);
		table.getColumnModel().getColumn(2).setPreferredWidth(50);
		table.getColumnModel().getColumn(3).setPreferredWidth(20);
		table.getColumnModel().getColumn(4).setPreferredWidth(20);
		// The SSL column uses a checkbox both to edit and to draw, through two separate SSLEditor
		// instances; only the editor instance is told its table, row and column by the JTable.
		table.getColumnModel().getColumn(4).setCellEditor(new SSLEditor(this, false));
		table.getColumnModel().getColumn(4).setCellRenderer(new SSLEditor(this, false));
		jsp = new JScrollPane(table);
		add(jsp);

		advanced = new JButton(NCaseUI.getTranslation("Advanced"));
		advanced.setActionCommand("advanced");
		advanced.addActionListener(this);
		advanced.setBounds(212, 244, 80, 24);
		// Stays disabled until exactly one row is selected.
		advanced.setEnabled(false);
		add(advanced);

		addNode = new JButton(NCaseUI.getTranslation("Add"));
		addNode.setActionCommand("add");
		addNode.addActionListener(this);
		addNode.setBounds(300, 244, 64, 24);
		add(addNode);

		remove = new JButton(NCaseUI.getTranslation("Remove"));
		remove.setActionCommand("remove");
		remove.addActionListener(this);
		remove.setBounds(372, 244, 80, 24);
		// Stays disabled until at least one row is selected.
		remove.setEnabled(false);
		add(remove);
	}

	/** Returns a Vector of <facility>+<application>=<host>/<port>/<ssl> Strings. */
	public static Vector getAllKnownNodes(Hdr props) {
		// Keyed by the upper-cased facility+application, so entries differing only in case
		// collapse into one and a later index overwrites an earlier one.
		Hashtable mapping = new Hashtable();
		int max = props.getNumIndexedEntries("hl7node");
		for (int i = 0; i < max; i++) {
			String key = props.getString("hl7node", i);
			// Reading stops at the first missing index even if the count reports more entries.
			if (key == null) {
				break;
			}
			try {
				// An entry whose parsing throws is traced at level 3 and skipped, so it gets no
				// row.
				HL7Node node = new HL7Node(key);
				String name = node.getFacApp();
				String spec = node.getSpec();
				name = name.toUpperCase(NCaseUI.getSystemLocale());
				mapping.put(name, spec);
			}
			catch (Exception e) {
				NCaseUI.trace("Hl7Settings", "getAllKnownNodes - bad Node: " + e, 3);
			}
		}

		// add a default entry for the DICOM Explorer itself
		if (!mapping.containsKey("JALTETIA+DICOMEXPLORER")) {
			// Added only when the stored entries do not already define this facility+application;
			// its port is the wildcard *.
			mapping.put("JALTETIA+DICOMEXPLORER", "localhost/*/ssl-off");
		}

		// convert to a more easily manipulated Vector
		Vector nodes = new Vector();
		// The key and value enumerations are read in step to pair each name with its spec, so rows
		// follow the Hashtable's enumeration order, not the stored index order.
		Enumeration nameLups = mapping.keys();
		Enumeration specLups = mapping.elements();
		while (specLups.hasMoreElements()) {
			String name = (String) nameLups.nextElement();
			String spec = (String) specLups.nextElement();
			nodes.addElement(name + "=" + spec);
		}

		return nodes;
	}

	public void doLayout() {
		// Only the scroll pane is placed here; it sits above the row of buttons at y 244.
		jsp.setBounds(14, 14, 436, 220);
	}

	/**
	 * Commits a text edit still open in the table without ending it, as focusLost does; an
	 * unchanged value is not written, since each setValueAt rewrites all hl7node settings and
	 * fires a table event.
	 */
	public void flush() {
		if (table.isEditing()) {
			int rowIndex = table.getEditingRow();
			int columnIndex = table.getEditingColumn();
			Component editor = table.getEditorComponent();
			// Only text-field editors are handled here; the SSL checkbox editor writes its value
			// itself on each toggle.
			if (editor instanceof JTextField) {
				String val = ((JTextField) editor).getText();
				if (!val.equals(model.getValueAt(rowIndex, columnIndex).toString())) {
					model.setValueAt(val, rowIndex, columnIndex);
				}
			}
		}
	}


	// implementation of java.awt.event.ActionListener

	/**
	 * Invoked when an action occurs.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		int[] rows = table.getSelectedRows();
		if ("remove".equals(cmd)) {
			// Editing is ended first so the open editor writes to its own row before deleteRows
			// shifts the row indices.
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			model.deleteRows(rows);
		}
		else if ("add".equals(cmd)) {
			// The selection is cleared first so the toggle below leaves only the new last row
			// selected, which enables Remove and Advanced.
			table.clearSelection();
			model.addNewRow();
			// New rows are always appended, so the new one is the last row.
			int newrow = table.getRowCount() - 1;
			table.changeSelection(newrow, 0, true, false);
		}
		else if ("advanced".equals(cmd)) {
			rows = table.getSelectedRows();
			// Matches the enabled state of the button: the dialog works on exactly one node.
			if ((rows == null) || (rows.length != 1)) {
				return;
			}
			String fac = model.getValueAt(rows[0], 0).toString();
			String app = model.getValueAt(rows[0], 1).toString();
			String ip = model.getValueAt(rows[0], 2).toString();
			boolean isRemote = true;
			if (("localhost".equalsIgnoreCase(ip)) || ("127.0.0.1".equals(ip))) {
				isRemote = false;
			}
			// The nearest enclosing JDialog becomes the dialog owner, null when there is none; the
			// Class object is looked up once and cached in jdialogClass.
			JDialog hostFrame = (JDialog) SwingUtilities.getAncestorOfClass(jdialogClass == null ?
						(jdialogClass = classForName("javax.swing.JDialog")) : jdialogClass, this);
			HL7AdvancedSettingsDialog dialog = new HL7AdvancedSettingsDialog(hostFrame, props,
						fac + "+" + app, isRemote);
			dialog.setVisible(true);
		}
	}

	/**
	 *
	 * Implementation of javax.swing.event.TableModelListener
	 *
	 */

	/**
	 * This fine grain notification tells listeners the exact range
	 * of cells, rows, or columns that changed.
	 */
	public void tableChanged(TableModelEvent e) {
		// Each model change, down to a single cell write, produces one Node Changed action.
		if (nodeChangeListener != null) {
			nodeChangeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Node Changed"));
		}
	}

	public void addNodeChangeListener(ActionListener al) {
		nodeChangeListener = al;
	}

	/**
	 *
	 * Implementation of java.awt.event.FocusListener
	 *
	 */
	public void focusGained(FocusEvent fe) {
	}

	public void focusLost(FocusEvent fe) {
		// Saves an open text edit when the panel loses focus.
		flush();
	}

	/**
	 *
	 * Implementation of javax.swing.event.ListSelectionListener
	 *
	 */

	/**
	 * Called whenever the value of the selection changes.
	 */
	public void valueChanged(ListSelectionEvent e) {
		int[] rows = table.getSelectedRows();
		if ((rows != null) && (rows.length >= 1)) {
			// Advanced needs exactly one row, while Remove works on any number of rows.
			advanced.setEnabled(rows.length == 1);
			remove.setEnabled(true);
		}
		else {
			remove.setEnabled(false);
			advanced.setEnabled(false);
		}
	}


	//
	// Helpers
	//

	private static Class jdialogClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error so the lookup can sit
	 * inside an expression.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}


	/**
	 * Keeps knownNodes, one fac+app=host/port/ssl string per row, next to five parallel column
	 * arrays of the same length; cells are read from the arrays, and writes update both before the
	 * whole list is saved back to props.
	 */
	private class HL7SettingsTableModel implements TableModel {
		private Hdr props;
		private Vector listeners;
		private String[] columns = {"Facility",
			"Application",
			"IP Address",
			"Port",
			"SSL"};
		private Vector knownNodes;
		private String[] facility;
		private String[] application;
		private String[] ip;
		private String[] port;
		private String[] ssl;

		protected HL7SettingsTableModel(Hdr props) {
			this.props = props;
			listeners = new Vector();
			// list of <facility>+<application>=<ip>/<port>/<ssl>
			knownNodes = HL7SettingsPanel.getAllKnownNodes(this.props);
			// The column arrays are built from the strings here; deleteRows rebuilds them the same
			// way, while setValueAt and addNewRow update both forms directly.
			initTableData();
		}

		//
		// Implementation of javax.swing.table.TableModel
		//

		/**
		 * classes coming in seem to be from java.lang.String
		 */
		public Class getColumnClass(int columnIndex) {
			try {
				// Every column reports String, including the SSL column whose values are ssl-on or
				// ssl-off.
				return Class.forName("java.lang.String");
			}
			catch (Exception e) {
				return null;
			}
		}

		public int getColumnCount() {
			return columns.length;
		}

		public int getRowCount() {
			// The row count comes from knownNodes, so that list must stay the same length as the
			// column arrays.
			return knownNodes.size();
		}

		public String getColumnName(int columnIndex) {
			try {
				return columns[columnIndex];
			}
			catch (Exception e) {
				// An out-of-range index gets a generated name instead of an exception.
				return "Column " + columnIndex;
			}
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// An out-of-range row or unknown column returns the text null rather than throwing; a
			// row skipped by initTableData returns a real null.
			Object ret = "null";
			switch (columnIndex) {
			case 0: {
					try {
						ret = facility[rowIndex];
					}
					catch (Exception e) {
					}
					break;
				}
			case 1: {
					try {
						ret = application[rowIndex];
					}
					catch (Exception e) {
					}
					break;
				}
			case 2: {
					try {
						ret = ip[rowIndex];
					}
					catch (Exception e) {
					}
					break;
				}
			case 3: {
					try {
						ret = port[rowIndex];
					}
					catch (Exception

				e) {
					}
					break;
				}
			case 4: {
					try {
						ret = ssl[rowIndex];
					}
					catch (Exception e) {
					}
					break;
				}
			}
			return ret;
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0: {
					try {
						facility[rowIndex] = aValue.toString();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			case 1: {
					try {
						application[rowIndex] = aValue.toString();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			case 2: {
					try {
						ip[rowIndex] = aValue.toString();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			case 3: {
					try {
						port[rowIndex] = aValue.toString();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			case 4: {
					try {
						ssl[rowIndex] = aValue.toString();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
			// The row's whole string is rebuilt from the arrays, e.g. port 6000 written into
			// FAC+APP=localhost/5000/ssl-off gives FAC+APP=localhost/6000/ssl-off; a null aValue
			// is printed and the row is rebuilt with its old value.
			String newval = facility[rowIndex] + "+" + application[rowIndex] +
						"=" + ip[rowIndex] + "/" + port[rowIndex] + "/" + ssl[rowIndex];
			knownNodes.setElementAt(newval, rowIndex);
			fireModelUpdated();
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Every cell, facility and application included, can be edited in place.
			return true;
		}

		public void addTableModelListener(TableModelListener l) {
			if (listeners == null) {
				listeners = new Vector();
			}
			// Duplicates are ignored, so a listener is told of each change once.
			if (!listeners.contains(l)) {
				listeners.addElement(l);
			}
		}

		public void removeTableModelListener(TableModelListener l) {
			if (listeners != null) {
				listeners.removeElement(l);
			}
		}


		//
		// Actions implementation
		//

		public synchronized void deleteRows(int[] rows) {
			// Walks from the last row down so removing one entry does not shift rows still to be
			// checked; e.g. selected rows 1 and 3 remove row 3 first, then row 1.
			for (int i = knownNodes.size() - 1; i >= 0; i--) {
				for (int j = 0; j < rows.length; j++) {
					if (rows[j] == i) {
						knownNodes.removeElementAt(i);
						break;
					}
				}
			}
			// The column arrays are rebuilt from the shorter list, then fireModelUpdated clears
			// the surplus hl7node indexes.
			initTableData();
			fireModelUpdated();
		}

		public synchronized void addNewRow() {
			// Default names use the shared counter, e.g. a counter of 1 gives FACILITY1 and
			// APPLICATION1 and leaves the counter at 2.
			String fac = "FACILITY" + nextNodeNum;
			String app = "APPLICATION" + (nextNodeNum++);
			// Each column array is replaced by a copy one longer with the default at the end,
			// keeping all five the same length as knownNodes.
			String[] tmp = new String[facility.length + 1];
			System.arraycopy(facility, 0, tmp, 0, facility.length);
			tmp[tmp.length - 1] = fac;
			facility = tmp;
			tmp = new String[application.length + 1];
			System.arraycopy(application, 0, tmp, 0, application.length);
			tmp[tmp.length - 1] = app;
			application = tmp;
			tmp = new String[ip.length + 1];
			System.arraycopy(ip, 0, tmp, 0, ip.length);
			tmp[tmp.length - 1] = "localhost";
			ip = tmp;
			tmp = new String[port.length + 1];
			System.arraycopy(port, 0, tmp, 0, port.length);
			tmp[tmp.length - 1] = "5000";
			port = tmp;
			tmp = new String[ssl.length + 1];
			System.arraycopy(ssl, 0, tmp, 0, ssl.length);
			tmp[tmp.length - 1] = "ssl-off";
			ssl = tmp;
			// Same defaults as the arrays: localhost, port 5000, SSL off.
			String newval = fac + "+" + app + "=" + "localhost/5000/ssl-off";
			knownNodes.addElement(newval);
			fireModelUpdated();
		}

		private void initTableData() {
			// Fresh arrays sized to the list; a row skipped below keeps null in every column.
			facility = new String[knownNodes.size()];
			application = new String[knownNodes.size()];
			port = new String[knownNodes.size()];
			ip = new String[knownNodes.size()];
			ssl = new String[knownNodes.size()];
			for (int i = 0; i < knownNodes.size(); i++) {
				String key = (String) knownNodes.elementAt(i);
				// Splits at the first =, e.g. AB+CD=host/104/ssl-on becomes AB+CD and
				// host/104/ssl-on.
				int equalsIdx = key.indexOf("=");
				if (equalsIdx < 0) {
					// this should never happen, say it in case it does
					NCaseUI.trace("HL7SettingsPanel", "initTableData bad node spec=" +
								key, 2);
					continue;
				}
				String spec = key.substring(0, equalsIdx);
				String compgroup = key.substring(equalsIdx + 1);
				try {
					// With no + the indexOf is -1 and substring throws, so the catch puts the
					// whole name into both facility and application.
					facility[i] = spec.substring(0, spec.indexOf("+"));
					application[i] = spec.substring(spec.indexOf("+") + 1);
				}
				catch (Exception e) {
					NCaseUI.trace("HL7SettingsPanel", "initTableData bad node=" +
								spec, 2);
					facility[i] = spec;
					application[i] = spec;
				}
				// StringTokenizer skips empty pieces, so host//ssl-on puts ssl-on in the port
				// column and the SSL flag falls back to ssl-off.
				StringTokenizer st = new StringTokenizer(compgroup, "/");
				try {
					ip[i] = st.nextToken();
				}
				catch (Exception

				e) {
					// A missing host or port becomes the wildcard *, and a missing SSL flag
					// becomes ssl-off.
					ip[i] = "*";
				}
				try {
					port[i] = st.nextToken();
				}
				catch (Exception

				e) {
					port[i] = "*";
				}
				try {
					ssl[i] = st.nextToken();
				}
				catch (Exception

				e) {
					ssl[i] = "ssl-off";
				}
			}
		}

		/**
		 * Writes each row to props by list position as fac+app/host/port/ssl, replacing = with /,
		 * clears the indexes past the end of the list, then sends one event to each listener.
		 */
		private void fireModelUpdated() {		// write new values
			for (int i = 0; i < knownNodes.size(); i++) {
				String key = (String) knownNodes.elementAt(i);
				props.putString("hl7node", i, key.replace('=', '/'));
			}
			// remove any remaining values
			for (int i = knownNodes.size(); props.getString("hl7node", i) != null; i++) {
				props.remove("hl7node[" + i + "]");
			}
			// A TableModelEvent with only a source marks all rows as changed, so the JTable
			// redraws everything.
			TableModelEvent e = new TableModelEvent(this);
			for (int i = 0; i < listeners.size(); i++) {
				((TableModelListener) listeners.elementAt(i)).tableChanged(e);
			}
		}
	}

	/**
	 * Centres a checkbox on a white panel and serves as both cell editor and renderer of the SSL
	 * column, mapping a checked box to ssl-on and an unchecked one to ssl-off.
	 */
	private static class SSLEditor extends JPanel implements TableCellEditor, TableCellRenderer, ActionListener {
		private Vector listeners;
		private JCheckBox cb;
		private JTable table;
		/**
		 * Row and column of the cell being edited, set by getTableCellEditorComponent and used
		 * when the box is toggled.
		 */
		private int row;
		private int column;
		/**
		 * Background for selected cells.
		 */
		private Color tedbg;
		private final HL7SettingsPanel owner;

		public SSLEditor(HL7SettingsPanel owner, boolean initialVal) {
			this.owner = owner;
			listeners = new Vector();
			tedbg = new Color(0x33, 0x99, 0xFF);
			setLayout(null);
			setBackground(Color.white);
			cb = new JCheckBox();
			cb.setBackground(Color.white);
			cb.setSelected(initialVal);
			cb.setActionCommand("perms");
			// The editor reacts to each toggle by writing straight into the model.
			cb.addActionListener(this);
			add(cb);
		}

		public void doLayout() {
			Dimension sz = getSize();
			Dimension pref = cb.getPreferredSize();
			// Centres the box within whatever size the table gives the cell.
			cb.setBounds((sz.width - pref.width) / 2, (sz.height - pref.height) / 2, pref.width, pref.height);
		}

		public void addActionListener(ActionListener al) {
			cb.addActionListener(al);
		}

		public boolean getSelected() {
			return cb.isSelected();
		}


		/**
		 * Invoked when an action occurs.
		 */
		public void actionPerformed(ActionEvent e) {
			// Writes the new flag into the model on each click, so the change is saved without
			// waiting for stopCellEditing; any exception, such as table not yet being set, is
			// dropped.
			try {
				TableModel model = table.getModel();
				if (getSelected()) {
					model.setValueAt("ssl-on", row, column);
				}
				else {
					model.setValueAt("ssl-off", row, column);
				}
			}
			catch (Exception ex) {
			}
		}

		// implementation of javax.swing.table.TableCellEditor

		public void addCellEditorListener(CellEditorListener l) {
			if (!listeners.contains(l)) {
				listeners.addElement(l);
			}
		}

		public void removeCellEditorListener(CellEditorListener l) {
			listeners.removeElement(l);
		}

		public void cancelCellEditing() {
			// Cancel also reports editingStopped, so the JTable takes getCellEditorValue as the
			// new value just as it does on stop.
			fireEditingStopped();
		}

		public boolean stopCellEditing() {
			fireEditingStopped();
			return true;
		}

		public Object getCellEditorValue() {
			Object ret = "ssl-off";
			if (cb.isSelected()) {
				ret = "ssl-on";
			}
			return ret;
		}

		public Component getTableCellEditorComponent
		(JTable that,
		 Object value,
		 boolean selected,
		 int row,
		 int column) {
			// The box starts from the cell text; anything other than ssl-on shows unchecked.
			cb.setSelected("ssl-on".equals(value.toString()));
			this.table = that;
			this.row = row;
			this.column = column;
			// The box is opaque only when selected, so an unselected cell shows the panel's white.
			cb.setOpaque(selected);
			if (selected) {
				setBackground(tedbg);
				cb.setBackground(tedbg);
			}
			else {
				setBackground(Color.white);
			}
			return this;
		}

		// implementation of javax.swing.table.TableCellRenderer
		public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
			// Same mapping as the editor, but no table, row or column is stored on this path.
			cb.setSelected("ssl-on".equals(value.toString()));
			cb.setOpaque(isSelected);
			if (isSelected) {
				setBackground(tedbg);
				cb.setBackground(tedbg);
			}
			else {
				setBackground(Color.white);
			}
			return this;
		}

		public boolean isCellEditable(EventObject eo) {
			return true;
		}

		public boolean shouldSelectCell(EventObject eo) {
			return true;
		}

		private void fireEditingStopped() {
			// A new ChangeEvent is built for each listener.
			for (int index = 0; index < listeners.size(); index++) {
				((CellEditorListener) listeners.elementAt(index)).editingStopped(new ChangeEvent(this));
			}
		}
	}

}
