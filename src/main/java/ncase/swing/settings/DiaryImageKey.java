package ncase.swing.settings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ncase.util.NCaseUI;

/**
 * Diary symbols: the field whose value picks the symbol drawn over scheduled items
 * (Diary.symbolField) and, for each value of that field met in the diary, its icon
 * (Diary.Symbol.&lt;field&gt;.&lt;value&gt;=diary/&lt;n&gt;.png). The diaries hand the values they
 * show to setExampleValues; each field given there becomes a symbol set.
 */
public class DiaryImageKey extends WidgetPaneLoader {

	private static final long serialVersionUID = 1L;

	private static final String FIELD_KEY = "Diary.symbolField";
	private static final String DEFAULT_FIELD = "Modalities";
	private static final int ICON_COUNT = 20;

	// Fields met so far, in the order first met, each with its example values.
	private static Vector fields = new Vector();
	/**
	 * Parallel to fields: the element at index i holds the values of the field at index i. Both
	 * are static, so every pane and diary shares them.
	 */
	private static Vector examples = new Vector();

	private JComboBox cboField;
	private JPanel valuePane;
	private JScrollPane scroller;

	public DiaryImageKey(Dimension dim) {
		super(dim);
		setTitle("Diary Symbols");

		String field = getCurrentSymbolField();
		// A copy, so inserting the current field below leaves the shared list unchanged.
		Vector names = new Vector(fields);
		// The stored field is listed even before any diary has reported it.
		if (!names.contains(field))
			names.insertElementAt(field, 0);
		cboField = new JComboBox(names);
		// Any field of the diary may be typed in; its values show once the diary has listed them.
		cboField.setEditable(true);
		cboField.setSelectedItem(field);
		cboField.setSize(200, 20);
		cboField.setLocation(10, 40);
		cboField.addActionListener(this);
		add(cboField);

		valuePane = new JPanel(null);
		valuePane.setBackground(getPaneBackgroundColor());
		scroller = new JScrollPane(valuePane);
		add(scroller);
		loadValues(field);
	}

	public static String getCurrentSymbolField() {
		return NCaseUI.getString(FIELD_KEY, DEFAULT_FIELD);
	}

	/**
	 * Makes the symbol set at this index (the fields in the order setExampleValues met them) the
	 * current one. An index outside them is ignored.
	 */
	public static void setCurrentSymbolIndex(int index) {
		if (index >= 0 && index < fields.size())
			NCaseUI.addProperty(FIELD_KEY, fields.elementAt(index));
	}

	/**
	 * The values of this field now shown in a diary; they replace any given before.
	 */
	public static void setExampleValues(String field, String[] values) {
		// A null field or a null list changes nothing.
		if (field == null || values == null)
			return;
		int index = fields.indexOf(field);
		// A new field is appended to both vectors together, keeping their indexes in step.
		if (index < 0) {
			fields.addElement(field);
			examples.addElement(values);
		}
		else
			examples.setElementAt(values, index);
	}

	private void loadValues(String field) {
		valuePane.removeAll();
		int index = fields.indexOf(field);
		// A field that no diary has reported shows no rows.
		String[] values = (index < 0) ? new String[0] : (String[]) examples.elementAt(index);
		// Choice 0 is the empty name, meaning no symbol; choices 1 to ICON_COUNT are diary/1.png
		// to diary/20.png.
		String[] icons = new String[ICON_COUNT + 1];
		icons[0] = "";
		for (int i = 1; i <= ICON_COUNT; i++)
			icons[i] = "diary/" + i + ".png";
		for (int i = 0; i < values.length; i++) {
			// An empty value is labelled "*", the same name its property key uses.
			JLabel lbl = new JLabel(values[i].length() > 0 ? values[i] : "*");
			lbl.setFont(new Font("Arial", Font.BOLD, 12));
			lbl.setBounds(5, 5 + i * 30, 150, 24);
			valuePane.add(lbl);

			JComboBox cbo = new JComboBox(icons);
			cbo.setRenderer(new IconRenderer());
			// An item with no value is looked up as "*".
			String key = "Diary.Symbol." + field + "." + (values[i].length() > 0 ? values[i] : "*");
			cbo.setSelectedItem(NCaseUI.getString(key, ""));
			// The key travels with the combo box, so actionPerformed knows which setting changed.
			cbo.putClientProperty("key", key);
			cbo.setBounds(160, 5 + i * 30, 80, 24);
			// Added after the stored choice is selected, so loading writes nothing.
			cbo.addActionListener(this);
			valuePane.add(cbo);
		}
		// Rows are 30 px apart, and the preferred height lets the scroller reach all of them; for
		// example, 4 values need 130 px.
		valuePane.setPreferredSize(new Dimension(250, 10 + values.length * 30));
		valuePane.revalidate();
		repaint();
	}

	public void doLayout() {
		super.doLayout();
		Dimension d = getSize();
		// The scroller fills the pane below the field box with 10 px margins, and is never smaller
		// than 50 by 50.
		scroller.setBounds(10, 70, Math.max(d.width - 20, 50), Math.max(d.height - 105, 50));
	}

	public void actionPerformed(ActionEvent ae) {
		super.actionPerformed(ae);
		Object src = ae.getSource();
		if (src == cboField) {
			// Typed text is trimmed. An empty field, or the current one, changes nothing.
			String field = String.valueOf(cboField.getSelectedItem()).trim();
			if (field.length() > 0 && !field.equals(getCurrentSymbolField())) {
				NCaseUI.addProperty(FIELD_KEY, field);
				loadValues(field);
			}
		}
		else if (src instanceof JComboBox) {
			// Any other combo box is a symbol choice. The empty choice removes the key, so that
			// value has no symbol.
			JComboBox cbo = (JComboBox) src;
			String key = (String) cbo.getClientProperty("key");
			String icon = (String) cbo.getSelectedItem();
			if (icon == null || icon.length() == 0)
				NCaseUI.removeProperty(key);
			else
				NCaseUI.addProperty(key, icon);
		}
	}

	/**
	 * Shows each symbol by its icon, or by its name while the icon cannot be loaded.
	 */
	private static class IconRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			String name = (String) value;
			javax.swing.ImageIcon icon = (name == null || name.length() == 0) ? null : NCaseUI.getIcon(name);
			// An icon 0 px wide counts as not loaded, and the name is shown in its place.
			if (icon != null && icon.getIconWidth() > 0) {
				setIcon(icon);
				setText("");
			}
			else
				setText(name == null || name.length() == 0 ? "none" : name);
			return this;
		}
	}
}
