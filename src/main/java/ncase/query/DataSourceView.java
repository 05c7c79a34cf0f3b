/*
 * Shows one DataSource as a two-row panel: an icon and translated name on top, and a search check
 * box and translated description below. setDataSource picks the icon and description from the
 * source's type, name and query string, and syncs the check box with ds.search. A click on the
 * check box goes through setSelected, which writes ds.search, saves the source via flushDataSource
 * and then tells the single registered ItemListener. doLayout and getPreferredSize share the same
 * two-row geometry with 4-pixel gaps.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import ncase.util.DataSource;
import ncase.util.NCaseUI;

/**
 *
 * A view of a {@link DataSource} for query UIs. Shows a protocol
 * icon, the {@link DataSource} name, a description, and a check
 * for choosing between using the source in the search.
 *
 */
public class DataSourceView extends JPanel
																implements 
	ActionListener,
	ItemSelectable {
	private DataSource ds;
	private Icon protocol;
	private JCheckBox jcb;
	private JLabel icon;
	private JLabel name;
	private JLabel description;
	/**
	 * Holds at most one listener; a second registration replaces the first rather than adding to
	 * it.
	 */
	private ItemListener groupView;
	
	public DataSourceView(DataSource ds) {
		setLayout(null);
		setBackground(Color.white);
		setFont(NCaseUI.getFont("Query.font", new Font("MS Sans Serif", 0, 11)));
		setBorder(new LineBorder(Color.lightGray));
		jcb = new JCheckBox();
		jcb.setToolTipText(NCaseUI.getTranslation("Search this data source"));
		jcb.setFont(getFont());
		jcb.setBackground(getBackground());
		jcb.addActionListener(this);
		add(jcb);
		icon = new JLabel();
		add(icon);
		name = new JLabel();
		name.setFont(getFont());
		add(name);
		description = new JLabel();
		description.setFont(getFont());
		add(description);
		setDataSource(ds);
	}
	
	public void addItemListener(ItemListener il) {
		// Replaces any earlier listener, so only the last one registered receives item events.
		groupView = il;
	}

	public void removeItemListener(ItemListener il) {
		if (groupView == il) groupView = null;
	}

	/**
	 * Returns this view alone when the box is checked, and null rather than an empty array when it
	 * is not.
	 */
	public Object[] getSelectedObjects() {
		if (jcb.isSelected()) {
			return new Object[] {this};
		}
		return null;
	}

	/**
	 * Writes into the check box and labels, so it needs them built first; the constructor calls it
	 * last for that reason. A null ds throws at the first line.
	 */
	public void setDataSource(DataSource ds) {
		this.ds = ds;
		jcb.setSelected(this.ds.search);
		// Default text, kept for a null type and for Local and File sources; in the fallback
		// branch it also stays when the query string matches none of the listed prefixes.
		String deescription = "A Local Archive";
			 // choose the icon and description by source type
		if (this.ds.type == null) {
			protocol = NCaseUI.getIcon("dicom/UN.gif");
		} else if (this.ds.type.equalsIgnoreCase("Local")) {
			// The exact name "Local DataBase" is tested before the substring checks, and "DVD"
			// before "CD", so a name such as "Local DVD" gets the DVD icon.
			if (this.ds.name == null) protocol = NCaseUI.getIcon("dicom/UN.gif");
			else if (this.ds.name.equals("Local DataBase")) protocol = NCaseUI.getIcon("query/database.gif");
			else if (this.ds.name.indexOf("DVD") >= 0) protocol = NCaseUI.getIcon("query/dvd.gif");
			else if (this.ds.name.indexOf("CD") >= 0) protocol = NCaseUI.getIcon("query/cd.gif");
			else protocol = NCaseUI.getIcon("query/studies.gif");
		} else if (this.ds.type.equalsIgnoreCase("Mail")) {
			protocol = NCaseUI.getIcon("query/mail.gif");
			deescription = "An Email Service";
		} else if (this.ds.type.equalsIgnoreCase("File")) {
			if (this.ds.name == null) protocol = NCaseUI.getIcon("dicom/UN.gif");
			else if (this.ds.name.indexOf("DVD") >= 0) protocol = NCaseUI.getIcon("query/dvd.gif");
			else if (this.ds.name.indexOf("CD") >= 0) protocol = NCaseUI.getIcon("query/cd.gif");
			else protocol = NCaseUI.getIcon("query/files.gif");
		} else if (this.ds.type.equalsIgnoreCase("Ris")) {
			protocol = NCaseUI.getIcon("query/ris.gif");
			if (this.ds.queryString == null) deescription = "An Unknown RIS";
			else if (this.ds.queryString.startsWith("cris")) deescription = "A CRIS RIS";
			else if (this.ds.queryString.startsWith("pjris")) deescription = "A PJ RIS Connection";
			else deescription = "A RIS Connection";
		} else if (this.ds.type.equalsIgnoreCase("SQL")) {
			protocol = NCaseUI.getIcon("query/database.gif");
			deescription = "An SQL Database";
		} else if (this.ds.type.equalsIgnoreCase("Dicom_s")) {
			protocol = NCaseUI.getIcon("query/studies.gif");
			deescription = "A DICOM Study Database";
		} else if (this.ds.type.equalsIgnoreCase("Dicom_w")) {
			protocol = NCaseUI.getIcon("query/worklist.gif");
			deescription = "A DICOM Worklist Query";
		} else if (this.ds.type.equalsIgnoreCase("Dicom")) {
			protocol = NCaseUI.getIcon("query/patients.gif");
			deescription = "A DICOM Patient Database";
		} else if (this.ds.type.equalsIgnoreCase("hl7")) {
			protocol = NCaseUI.getIcon("query/message.gif");
			deescription = "An HL7 Broker";
		} else {
			protocol = NCaseUI.getIcon("query/legacy.gif");
			if (this.ds.queryString == null) deescription = "An Unspecified Archive";
			else if (this.ds.queryString.startsWith("https")) deescription = "A Secure Web Archive";
			else if (this.ds.queryString.startsWith("http")) deescription = "A Web Archive";
			else if (this.ds.queryString.startsWith("ftp")) deescription = "An FTP Archive";
		}

		icon.setIcon(protocol);
		name.setText(NCaseUI.getTranslation(this.ds.name));
		description.setText(NCaseUI.getTranslation(deescription));
	}

	public DataSource getDataSource() {
		return ds;
	}
	
	/**
	 * Called on each check-box change and by the organiser after a group move. Sources whose query
	 * string is "system" are skipped, so they are never written to the local properties.
	 */
	public void flushDataSource() {
		// don't try to save non-queryable sources...
		if ("system".equals(ds.queryString)) return; // <-- CANCEL
		// Reads the box back into ds.search so the saved value matches what the user sees.
		ds.search = jcb.isSelected();
		NCaseUI.updateDataSource(this, ds, false);
		NCaseUI.flushDataSources();
		// A failed save is only traced, not rethrown, so the in-memory change stays even when
		// nothing reaches disk.
		try{ NCaseUI.saveLocalProps(); } catch (Exception e) {
			NCaseUI.trace("DataSourcePanel", "saveLocalProps=>" + e, 2);
		}
	}

	/**
	 * The check box has already toggled when this fires, so its state is the new selection.
	 */
	public void actionPerformed(ActionEvent ae) {
		setSelected(jcb.isSelected());
	}

	public boolean isSelected() {
		return ds.search;
	}
	
	public void setSelected(boolean selection){
		jcb.setSelected(selection);
		ds.search = selection;
		// Saving happens before the listener is told, so the listener sees the stored state.
		flushDataSource();
		if (null != groupView) {
			int state = ItemEvent.DESELECTED;
			if (selection) state = ItemEvent.SELECTED;
			// The view itself is both source and item; SELECTED or DESELECTED mirrors the new
			// selection.
			groupView.itemStateChanged(new ItemEvent(this,ItemEvent.ITEM_STATE_CHANGED,this,state));
		}
	}
	
	public void doLayout() {
		int x_offset = 4, y_offset = 4, row_height = 0;
		
		// do the icon
		Dimension icon_size = icon.getPreferredSize();
		row_height = icon_size.height;
		icon.setLocation(x_offset,y_offset);
		icon.setSize(icon_size);
		x_offset += icon_size.width + 4;
		// do the text, centred against the icon
		Dimension text_size = name.getPreferredSize();
		// Centres the name on the icon's height: an icon 16 high and text 12 high give y = 4 + 2 =
		// 6. Text taller than the icon gives a negative offset and sits above row one.
		name.setLocation(x_offset,y_offset + (row_height - text_size.height) / 2);
		name.setSize(text_size);
		// start the second row
		x_offset = 4;
		// Row two starts below the icon height plus a 4-pixel gap, not below the name.
		y_offset += row_height + 4;
		// do the check
		Dimension check_size = jcb.getPreferredSize();
		row_height = check_size.height;
		jcb.setLocation(x_offset,y_offset);
		jcb.setSize(check_size);
		x_offset += check_size.width + 4;
		// do the description, centred against the check
		text_size = description.getPreferredSize();
		description.setLocation(x_offset,y_offset + (row_height - text_size.height) / 2);
		description.setSize(text_size);
	}

	/**
	 * Widths add within a row and heights take the row's tallest part. Then the wider row wins,
	 * the heights add, and 12 pixels are added each way for the three 4-pixel gaps. For example,
	 * an icon 16x16 and a name 60x14 give 76x16; a check 20x20 and a description 90x14 give
	 * 110x20; the result is 122x48.
	 */
	public Dimension getPreferredSize() {
		Dimension row1 = new Dimension();
		Dimension row2 = new Dimension();
		
		// get the size of the icon
		Dimension icon_size = icon.getPreferredSize();
		row1.width += icon_size.width;
		if (icon_size.height > row1.height) row1.height = icon_size.height;
		// get the size of the text
		Dimension text_size = name.getPreferredSize();
		row1.width += text_size.width;
		if (text_size.height > row1.height) row1.height = text_size.height;
		
		// get the size of the check
		Dimension check_size = jcb.getPreferredSize();
		row2.width += check_size.width;
		if (check_size.height > row2.height) row2.height = check_size.height;
		// get the size of the description
		text_size = description.getPreferredSize();
		row2.width += text_size.width;
		if (text_size.height > row2.height) row2.height = text_size.height;
		
		row1.width = Math.max(row1.width,row2.width);
		row1.height += row2.height;
		
		row1.width += (4 * 3);
		row1.height += (4 * 3);

		return row1;
	}
}
