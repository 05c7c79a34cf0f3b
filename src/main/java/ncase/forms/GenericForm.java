package ncase.forms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import ncase.swing.LabelledPanel;
import ncase.util.Hdr;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.NHSNumber;

/**
 * A form builder: a panel of titled areas laid out in columns, each holding labelled fields with
 * their values aligned, or any other components. Field values come and go as an Hdr keyed
 * "area.label"; a GenericForm placed in an area lends its fields to this form.
 */
public class GenericForm extends JPanel implements LocaleListener {

	/** two columns of one area each */
	public static final String FORM2x1 = "2*1";
	/** two columns of two areas, filled column by column */
	public static final String FORM2x2C = "2*2C";

	/** field kinds for addValueAlignedField: a date, an NHS number */
	public static final int TEXT = 0, DATE = 2, NHS_NUMBER = 3;

	/** placeholder of a choice with nothing chosen */
	private static final String NO_CHOICE = "Select";

	protected Font formFont = new Font("Arial", Font.PLAIN, 14);
	protected Font formTitleFont = new Font("Arial", Font.BOLD, 18);

	private int columns = 1;
	private int rows = 0; // 0 = as many as needed
	private boolean byColumn = false;
	private Vector areas = new Vector();
	private Vector fields = new Vector();
	private Vector formListeners = new Vector();

	public GenericForm() {
		super();
		setLayout(null);
	}

	/**
	 * Sets the grid of areas as "columns*rows", rows a number or N for as many as needed; a
	 * trailing C fills the grid column by column, else row by row.
	 */
	public void setFormLayout(String spec) {
		// The spec must contain '*'. "2*N" gives two columns with as many rows as needed, and
		// "2*2C" gives two columns of two, filled downwards.
		String s = spec.trim().toUpperCase();
		byColumn = s.endsWith("C");
		if (byColumn) s = s.substring(0, s.length() - 1);
		int star = s.indexOf('*');
		columns = Math.max(1, Integer.parseInt(s.substring(0, star).trim()));
		String r = s.substring(star + 1).trim();
		// Zero rows means the column length comes from the number of areas; see getColumns.
		rows = "N".equals(r) ? 0 : Integer.parseInt(r);
		revalidate();
	}

	public void addFormArea(String name, Color background) {
		addFormArea(null, name, background, false);
	}

	/**
	 * @param stretch the area takes the spare height of its column
	 */
	public void addFormArea(String name, Color background, boolean stretch) {
		addFormArea(null, name, background, stretch);
	}

	/**
	 * @param titleComponent shown in the title bubble before the name
	 */
	public void addFormArea(Component titleComponent, String name, Color background, boolean stretch) {
		FormArea area = new FormArea(titleComponent, name, stretch);
		area.setBgColor(background);
		area.setTitleFont(formTitleFont);
		areas.addElement(area);
		add(area);
		revalidate();
	}

	/**
	 * @return the named area, null if there is none
	 */
	public LabelledPanel getFormArea(String name) {
		for (int i = 0; i < areas.size(); i++) {
			FormArea area = (FormArea)areas.elementAt(i);
			// Area names are matched exactly, while field keys are matched ignoring case.
			if (area.name.equals(name)) return area;
		}
		return null;
	}

	/**
	 * Sets the shown title of an area; null shows none.
	 */
	public void setAreaTitle(String name, String title) {
		LabelledPanel area = getFormArea(name);
		if (area != null) {
			area.setTitle(title);
			area.revalidate();
		}
	}

	/**
	 * Adds a component below the area's fields; it gets the area's spare room.
	 */
	public void addComponent(String areaName, Component comp) {
		// The area must already exist.
		FormArea area = (FormArea)getFormArea(areaName);
		// Kept in others so that layout, clearing and the sub-form lookups find it. A GenericForm
		// added here lends its fields to this form.
		area.others.addElement(comp);
		area.add(comp);
		area.revalidate();
	}

	public void addValueAlignedField(String area, String label, int width, DocumentListener l) {
		addValueAlignedField(area, label, width, l, false, TEXT);
	}

	public void addValueAlignedField(String area, String label, int width, DocumentListener l,
			boolean mandatory) {
		addValueAlignedField(area, label, width, l, mandatory, TEXT);
	}

	/**
	 * @param width in columns
	 * @param kind TEXT, DATE or NHS_NUMBER: a filled field of a kind must read as one
	 */
	public void addValueAlignedField(String area, String label, int width, DocumentListener l,
			boolean mandatory, int kind) {
		JTextField text = new JTextField(width);
		if (l != null) text.getDocument().addDocumentListener(l);
		addField(new Field(area, label, text, text.getDocument(), mandatory, kind));
	}

	public void addValueAlignedChoice(String area, String label, String[] choices,
			DocumentListener l, boolean mandatory) {
		addValueAlignedChoice(area, label, choices, l, mandatory, false);
	}

	/**
	 * A choice reports its changes to the document listener like a text field does.
	 * @param editable other values may be typed in
	 */
	public void addValueAlignedChoice(String area, String label, String[] choices,
			DocumentListener l, boolean mandatory, boolean editable) {
		final JComboBox box = new JComboBox();
		// The placeholder sits at index 0 and reads as an empty value. setValue falls back to it
		// when no item matches.
		if (!editable) box.addItem(NO_CHOICE);
		for (int i = 0; i < choices.length; i++) box.addItem(choices[i]);
		box.setEditable(editable);
		final Document doc;
		if (editable) {
			// An editable box's editor document already changes as the user types, so listeners
			// attach to it directly.
			doc = ((JTextComponent)box.getEditor().getEditorComponent()).getDocument();
		}
		else {
			// the chosen item is mirrored in a document so listeners see it change
			doc = new PlainDocument();
			box.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// A new selection also fires DESELECTED for the old item. Only the new
					// selection is copied, so the document changes once per choice.
					if (e.getStateChange() != ItemEvent.SELECTED) return;
					try {
						doc.remove(0, doc.getLength());
						doc.insertString(0, choiceValue(box), null);
					}
					catch (Exception ex) { }
				}
			});
		}
		if (l != null) doc.addDocumentListener(l);
		addField(new Field(area, label, box, doc, mandatory, TEXT));
	}

	private void addField(Field f) {
		// The area must be added before its fields.
		FormArea area = (FormArea)getFormArea(f.area);
		fields.addElement(f);
		f.label.setFont(formFont);
		f.value.setFont(formFont);
		f.label.setForeground(f.mandatory ? Color.red.darker() : Color.black);
		area.fields.addElement(f);
		area.add(f.label);
		area.add(f.value);
		area.revalidate();
	}

	private static String choiceValue(JComboBox box) {
		Object item = box.isEditable() ? box.getEditor().getItem() : box.getSelectedItem();
		if (item == null || NO_CHOICE.equals(item)) return "";
		return item.toString();
	}

	private Field getField(String key) {
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field)fields.elementAt(i);
			// Keys use the untranslated label, so they stay fixed when updateUILocale changes the
			// shown text.
			if ((f.area + "." + f.name).equalsIgnoreCase(key)) return f;
		}
		return null;
	}

	/** the forms placed in this form's areas */
	private Vector getSubForms() {
		Vector v = new Vector();
		for (int i = 0; i < areas.size(); i++) {
			Vector others = ((FormArea)areas.elementAt(i)).others;
			for (int j = 0; j < others.size(); j++) {
				if (others.elementAt(j) instanceof GenericForm) v.addElement(others.elementAt(j));
			}
		}
		return v;
	}

	/**
	 * Marks a field, keyed "area.label", as one that must be filled.
	 */
	public void setMandatory(String key, boolean mandatory) {
		Field f = getField(key);
		if (f != null) {
			f.mandatory = mandatory;
			f.label.setForeground(mandatory ? Color.red.darker() : Color.black);
		}
	}

	public void setFormFont(Font font) {
		formFont = font;
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field)fields.elementAt(i);
			f.label.setFont(font);
			f.value.setFont(font);
		}
		revalidate();
		repaint();
	}

	public void setFormTitleFont(Font font) {
		formTitleFont = font;
		for (int i = 0; i < areas.size(); i++) {
			((FormArea)areas.elementAt(i)).setTitleFont(font);
		}
		revalidate();
		repaint();
	}

	/**
	 * @return the filled fields, keyed "area.label", with those of the forms in the areas
	 */
	public Hdr getFormValues() {
		Hdr values = new Hdr();
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field)fields.elementAt(i);
			String v = f.getValue();
			// Empty fields are left out, so a missing key and an empty field look the same to the
			// caller.
			if (v.length() > 0) values.put(f.area + "." + f.name, v);
		}
		Vector subs = getSubForms();
		for (int i = 0; i < subs.size(); i++) {
			values.copy(((GenericForm)subs.elementAt(i)).getFormValues());
		}
		return values;
	}

	/**
	 * Shows the values keyed "area.label", here and in the forms in the areas; a field with no
	 * value is emptied.
	 */
	public void putFormValues(Hdr values) {
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field)fields.elementAt(i);
			// A key missing from values empties its field.
			f.setValue(values.getString(f.area + "." + f.name, ""));
		}
		Vector subs = getSubForms();
		for (int i = 0; i < subs.size(); i++) {
			((GenericForm)subs.elementAt(i)).putFormValues(values);
		}
	}

	/**
	 * Sets one field, keyed "area.label", here or in a form in an area.
	 */
	public void setFormValue(String key, String value) {
		Field f = getField(key);
		// A field of this form ends the search. Otherwise every sub-form holding the key is set.
		if (f != null) {
			f.setValue(value);
			return;
		}
		Vector subs = getSubForms();
		for (int i = 0; i < subs.size(); i++) {
			((GenericForm)subs.elementAt(i)).setFormValue(key, value);
		}
	}

	/**
	 * Empties every field and text component, here and in the forms in the areas.
	 */
	public void clearForm() {
		for (int i = 0; i < fields.size(); i++) {
			((Field)fields.elementAt(i)).setValue("");
		}
		for (int i = 0; i < areas.size(); i++) {
			Vector others = ((FormArea)areas.elementAt(i)).others;
			for (int j = 0; j < others.size(); j++) {
				Object o = others.elementAt(j);
				if (o instanceof GenericForm) ((GenericForm)o).clearForm();
				else if (o instanceof JTextComponent) ((JTextComponent)o).setText("");
			}
		}
	}

	/**
	 * @return the label of the field holding the document, null if none does
	 */
	public String getFormDocumentOwner(Document doc) {
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field)fields.elementAt(i);
			// Documents are compared by identity. The label returned is the untranslated one.
			if (f.doc == doc) return f.name;
		}
		Vector subs = getSubForms();
		for (int i = 0; i < subs.size(); i++) {
			String who = ((GenericForm)subs.elementAt(i)).getFormDocumentOwner(doc);
			if (who != null) return who;
		}
		return null;
	}

	/**
	 * @return true when every mandatory field is filled and every filled date or NHS number reads
	 * as one
	 */
	public boolean isCompletedOK() {
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field)fields.elementAt(i);
			// Trimmed, so a mandatory field holding only spaces counts as empty.
			String v = f.getValue().trim();
			if (v.length() == 0) {
				if (f.mandatory) return false;
				continue;
			}
			if (f.kind == DATE
					&& !NCaseUI.isNormalizedDate(NCaseUI.getNormalizedDate(v, null))) {
				return false;
			}
			if (f.kind == NHS_NUMBER) {
				// A number the constructor rejects fails the whole form.
				try { new NHSNumber(v); }
				catch (Exception e) { return false; }
			}
		}
		Vector subs = getSubForms();
		for (int i = 0; i < subs.size(); i++) {
			if (!((GenericForm)subs.elementAt(i)).isCompletedOK()) return false;
		}
		return true;
	}

	public void addFormListener(FormListener l) {
		// A listener added twice is told only once.
		if (!formListeners.contains(l)) formListeners.addElement(l);
	}

	public void notifyFormListeners(FormEvent event) {
		// Copied so a listener may add or remove listeners while being told.
		Vector v = (Vector)formListeners.clone();
		for (int i = 0; i < v.size(); i++) {
			((FormListener)v.elementAt(i)).formUpdate(event);
		}
	}

	/** translates the labels */
	public void updateUILocale() {
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field)fields.elementAt(i);
			f.label.setText(NCaseUI.getTranslation(f.name));
		}
		revalidate();
		repaint();
	}

	public void dispose() {
		formListeners.removeAllElements();
		fields.removeAllElements();
		areas.removeAllElements();
		removeAll();
	}

	/** the area's columns: the given number, fewer when there are fewer areas */
	private Vector[] getColumns() {
		int n = areas.size();
		// There are never more columns than areas. With 5 areas and "2*N", perColumn is (5 + 2 -
		// 1) / 2 = 3.
		int cols = Math.max(1, Math.min(columns, n));
		int perColumn = (rows > 0) ? rows : (n + cols - 1) / cols;
		Vector[] v = new Vector[cols];
		for (int c = 0; c < cols; c++) v[c] = new Vector();
		for (int i = 0; i < n; i++) {
			// Filling by column, area i goes to column i / perColumn, capped at the last, so 5
			// areas in "2*2C" land in columns 0,0,1,1,1. Filling by row, they alternate 0,1,0,1,0.
			int c = byColumn ? Math.min(i / Math.max(1, perColumn), cols - 1) : i % cols;
			v[c].addElement(areas.elementAt(i));
		}
		return v;
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Vector[] cols = getColumns();
		Insets ins = getInsets();
		Dimension d = new Dimension(0, 0);
		for (int c = 0; c < cols.length; c++) {
			Dimension cd = getColumnSize(cols[c]);
			d.width += cd.width;
			d.height = Math.max(d.height, cd.height);
		}
		d.width += ins.left + ins.right;
		d.height += ins.top + ins.bottom;
		return d;
	}

	private Dimension getColumnSize(Vector column) {
		Dimension d = new Dimension(0, 0);
		for (int i = 0; i < column.size(); i++) {
			Dimension ad = ((Component)column.elementAt(i)).getPreferredSize();
			d.width = Math.max(d.width, ad.width);
			d.height += ad.height;
		}
		return d;
	}

	/**
	 * Each column stacks its areas at their preferred heights; the spare height goes to its
	 * stretching areas, or to the last one. The spare width is shared by the columns.
	 */
	public void doLayout() {
		Vector[] cols = getColumns();
		Insets ins = getInsets();
		Dimension size = getSize();
		int width = size.width - ins.left - ins.right;
		int height = size.height - ins.top - ins.bottom;
		int[] widths = new int[cols.length];
		int total = 0;
		for (int c = 0; c < cols.length; c++) {
			widths[c] = getColumnSize(cols[c]).width;
			total += widths[c];
		}
		int x = ins.left;
		for (int c = 0; c < cols.length; c++) {
			// The spare width is split evenly, and the last column takes what is left, rounding
			// included. A width of 500 with columns of 200 and 180 gives 260 and 240.
			int w = (c == cols.length - 1) ? ins.left + width - x
					: widths[c] + (width - total) / cols.length;
			Vector column = cols[c];
			int stretchers = 0;
			for (int i = 0; i < column.size(); i++) {
				if (((FormArea)column.elementAt(i)).stretch) stretchers++;
			}
			// This is negative when the form is shorter than the column. The stretching areas, or
			// the last area, then shrink, but never below zero height.
			int spare = height - getColumnSize(column).height;
			int y = ins.top;
			for (int i = 0; i < column.size(); i++) {
				FormArea area = (FormArea)column.elementAt(i);
				int h = area.getPreferredSize().height;
				if (stretchers > 0 ? area.stretch : i == column.size() - 1) {
					// Each stretcher gets spare / stretchers. The remainder of the division is
					// left unused at the bottom.
					h += spare / Math.max(1, stretchers);
				}
				area.setBounds(x, y, w, Math.max(0, h));
				y += h;
			}
			x += w;
		}
	}

	/** a labelled field of the form */
	private static class Field {
		String area;
		String name;
		JLabel label;
		JComponent value;
		Document doc;
		boolean mandatory;
		int kind;

		Field(String area, String name, JComponent value, Document doc, boolean mandatory, int kind) {
			this.area = area;
			this.name = name;
			this.value = value;
			this.doc = doc;
			this.mandatory = mandatory;
			this.kind = kind;
			label = new JLabel(NCaseUI.getTranslation(name));
		}

		String getValue() {
			if (value instanceof JComboBox) return choiceValue((JComboBox)value);
			return ((JTextComponent)value).getText();
		}

		void setValue(String v) {
			if (value instanceof JTextComponent) {
				((JTextComponent)value).setText(v);
				return;
			}
			JComboBox box = (JComboBox)value;
			if (box.isEditable()) {
				box.setSelectedItem(v);
				return;
			}
			for (int i = 0; i < box.getItemCount(); i++) {
				// Matching ignores case. When nothing matches, the placeholder at index 0 is
				// selected.
				if (box.getItemAt(i).toString().equalsIgnoreCase(v)) {
					box.setSelectedIndex(i);
					return;
				}
			}
			box.setSelectedIndex(0);
		}
	}

	/** an area: a titled box of fields with their values aligned, then other components */
	private static class FormArea extends LabelledPanel {
		String name;
		boolean stretch;
		Vector fields = new Vector();
		Vector others = new Vector();

		FormArea(Component titleComponent, String name, boolean stretch) {
			super(titleComponent, name);
			this.name = name;
			this.stretch = stretch;
			setBorderColor(null);
		}

		private int getLabelWidth() {
			int w = 0;
			for (int i = 0; i < fields.size(); i++) {
				w = Math.max(w, ((Field)fields.elementAt(i)).label.getPreferredSize().width);
			}
			return w;
		}

		public Dimension getPreferredSize() {
			if (isPreferredSizeSet()) return super.getPreferredSize();
			Insets ins = getInsets();
			int labelWidth = getLabelWidth();
			Dimension d = new Dimension(0, 0);
			for (int i = 0; i < fields.size(); i++) {
				Field f = (Field)fields.elementAt(i);
				Dimension vd = f.value.getPreferredSize();
				// There are 8 pixels between the label column and the values. Each row adds a
				// 4-pixel gap, matching doLayout.
				d.width = Math.max(d.width, labelWidth + 8 + vd.width);
				d.height += Math.max(vd.height, f.label.getPreferredSize().height) + 4;
			}
			for (int i = 0; i < others.size(); i++) {
				Dimension od = ((Component)others.elementAt(i)).getPreferredSize();
				d.width = Math.max(d.width, od.width);
				d.height += od.height;
			}
			// This adds 4 pixels on each side and 2 above and below, because doLayout starts its
			// first row at ins.left + 4, ins.top + 2.
			d.width += ins.left + ins.right + 8;
			d.height += ins.top + ins.bottom + 4;
			return d;
		}

		public void doLayout() {
			Insets ins = getInsets();
			Dimension size = getSize();
			int labelWidth = getLabelWidth();
			int x = ins.left + 4;
			int y = ins.top + 2;
			int width = size.width - ins.left - ins.right - 8;
			for (int i = 0; i < fields.size(); i++) {
				Field f = (Field)fields.elementAt(i);
				Dimension vd = f.value.getPreferredSize();
				int h = Math.max(vd.height, f.label.getPreferredSize().height);
				// Every label gets the widest label's width, so the values of all fields line up.
				f.label.setBounds(x, y, labelWidth, h);
				f.value.setBounds(x + labelWidth + 8, y,
						Math.min(vd.width, width - labelWidth - 8), h);
				y += h + 4;
			}
			int bottom = size.height - ins.bottom - 2;
			for (int i = 0; i < others.size(); i++) {
				Component c = (Component)others.elementAt(i);
				// The last of the other components takes the rest of the height, down to the
				// bottom margin.
				int h = (i == others.size() - 1) ? bottom - y : c.getPreferredSize().height;
				c.setBounds(x, y, width, Math.max(0, h));
				y += h;
			}
		}
	}
}
