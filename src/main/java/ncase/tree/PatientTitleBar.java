/*
 * Shows a row of sortable column headings above a patient tree, using a JTableHeader whose column
 * model is built from the visible fields of a QueryListModel. setTitleModel must be called before
 * any mouse or ordering action, because those read the model. A right-click on a heading opens a
 * popup of sort orders suited to the field's DICOM type, and a double left-click applies the first
 * offered order at once. Either way setOrder updates the model, marks that heading and notifies
 * the ColumnChangeListeners, which also receive column width changes and column moves.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import ncase.util.DicomDict;
import ncase.util.ListField;
import ncase.util.NCaseUI;

public class PatientTitleBar extends JPanel implements PropertyChangeListener, TableColumnModelListener, MouseListener, ActionListener {
	private QueryListModel model;
	/**
	 * ColumnChangeListeners, notified in the order they were added.
	 */
	private Vector listeners;
	/**
	 * Pixels per character of a field's preferred length, used when the field has no explicit
	 * width; a length of 10 gives 120 px.
	 */
	private int unitWidth = 12;
	/**
	 * Space left below the header; read from NCaseUI in the constructor with a default of 4.
	 */
	private int tableMargin;
	/**
	 * Space left above the header; read from NCaseUI in the constructor with a default of 4.
	 */
	private int titleMargin;
	private JPopupMenu menu;
	private JTable table;
	private JTableHeader header;

	private boolean typeIconVisible = true;

	public static final int NO_BORDER = 0;
	public static final int BEVEL = 1;
	public static final int LINE = 2;
	/**
	 * One of NO_BORDER, BEVEL or LINE; setTitleModel reads it when it sets each renderer's border.
	 */
	private int fieldBorderStyle = BEVEL;

	public static final Border bevelBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.gray);
	public static final Border lineBorder = BorderFactory.createLineBorder(Color.black);

	/**
	 * Renderer of the single starting column; setFont reaches only this one.
	 */
	private PatientTitleFieldRenderer renderer;

	/**
	 * Starts with one placeholder column so the header has something to render. The null layout
	 * leaves all positioning to doLayout.
	 */
	public PatientTitleBar() {
		setLayout(null);
		setOpaque(false);

		titleMargin = NCaseUI.getInteger("PatientTree.titleMargin", 4);
		tableMargin = NCaseUI.getInteger("PatientTree.tableMargin", 4);

		header = new JTableHeader();
		header.setResizingAllowed(true);
		header.setReorderingAllowed(true);
		header.setOpaque(false);
		header.addMouseListener(this);

		TableColumnModel m = new DefaultTableColumnModel();
		TableColumn c = new TableColumn(0);
		renderer = new PatientTitleFieldRenderer();
		c.setHeaderRenderer(renderer);
		m.addColumn(c);
		m.addColumnModelListener(this);

		header.setColumnModel(m);

		// The table is never added to the panel; it only shares the column model with the header.
		table = new JTable();
		table.setColumnModel(m);
		header.setTable(table);

		add(header);

		listeners = new Vector();
	}

	/**
	 * Insets the header by both margins only when the height exceeds them by more than 8 px. With
	 * margins 4 and 4, a height of 20 gives y=4 and height 12, while a height of 16 fills the
	 * panel.
	 */
	public void doLayout() {
		Dimension d = getSize();
		if (d.height > titleMargin + tableMargin + 8) {
			header.setBounds(0,titleMargin,d.width,d.height - (titleMargin+tableMargin));
		}
		else {
			header.setBounds(0,0,d.width,d.height);
		}
	}

	/**
	 * Handles clicks on the popup items built in mousePressed, which carry the field, order and
	 * icon as client properties.
	 */
	public void actionPerformed(ActionEvent e) {
		JComponent c = (JComponent)e.getSource();
		int order = ((Integer)c.getClientProperty("Order")).intValue();
		setOrder((String)c.getClientProperty("Field"), order, (Icon)c.getClientProperty("Icon"));
	}

	public void setTypeIconsVisible(boolean f) {
		typeIconVisible = f;
	}

	public void setBorderStyle(int s) {
		fieldBorderStyle = s;
	}

	/**
	 * Returns without change when this field already has this order. Otherwise it maps the field
	 * to its visible column, clears every heading, and marks only that heading with the order
	 * icon.
	 */
	public void setOrder(String field, int order, Icon icon) {
		if (model.getOrder() == order && model.getOrderField().equals(field))
			return;
		if (model.getFields() == null)
			return;
		model.setOrder(field,order);

		int index = 0;
		index = model.getFields().getVisibleFieldIndex(field);
		TableColumn col = header.getColumnModel().getColumn(index);
		TableCellRenderer r = col.getHeaderRenderer();

		deselectAllHeadings();

		if (r instanceof PatientTitleFieldRenderer) {
			((PatientTitleFieldRenderer)r).setSelected(true);
			((PatientTitleFieldRenderer)r).setIcon(icon);
		}

		// Runs until elementAt throws past the last listener, and the empty catch ends the loop; a
		// listener that throws also stops the ones after it.
		try {
			int i = 0;
			do {
				ColumnChangeListener cl = (ColumnChangeListener)listeners.elementAt(i++);
				cl.columnOrdered(header,model,order);
			} while (true);
		}
		catch (Exception e) {}
	}

	/**
	 * Paints nothing while the column model has no columns.
	 */
	public void paint(Graphics g) {
		if (header.getColumnModel().getColumnCount() < 1) return;
		super.paint(g);
	}

	/**
	 * Walks the columns until getColumn throws past the end, clearing each heading's selected mark
	 * and icon.
	 */
	public void deselectAllHeadings() {
		try {
			TableColumnModel m = header.getColumnModel();
			int index = 0;
			do {
				TableColumn col = m.getColumn(index++);
				TableCellRenderer r = col.getHeaderRenderer();
				((PatientTitleFieldRenderer)r).setSelected(false);
				((PatientTitleFieldRenderer)r).setIcon(null);
			} while (true);
		}
		catch (Exception e) {}
	}

	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {}
	/**
	 * A double left-click applies an order directly, a right-click builds a menu, and any other
	 * press is ignored.
	 */
	public void mousePressed(MouseEvent e) {
		ImageIcon icon;
		boolean menubycommand = false;
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1)
			menubycommand = true;
		else if (!SwingUtilities.isRightMouseButton(e))
			return;
		Point p = new Point(e.getX(), e.getY());

		try {
			int index = 0;
			do {
				// Scans the headings from the left for the one under the press.
				if (header.getHeaderRect(index).contains(p)) {
					String field = model.getFields().getVisibleFieldName(index);
					int order = model.getOrder();
					String orderField = model.getOrderField();
					// When another field is the sort field, order becomes -1, so no option for
					// this field is held back.
					if (orderField != null && !orderField.equals(field))
						order = -1;
					// The DICOM type picks the options. "DA" offers orders 1 and 2, numerical
					// types offer 5 and 6, and all others offer 3, 4 and default 0. For a "DA"
					// column sorted with order 1, the menu offers only Reverse Date, and a
					// double-click sets 2.
					String type = DicomDict.getDicomType(DicomDict.getDicomName(field));
					if (!menubycommand)
						menu = new JPopupMenu();
					if (type.equals("DA")) {
						if (order != 1) {
							icon = NCaseUI.getIcon("ForwardDate.gif");
							if (menubycommand) {
								setOrder(field,1,icon);
								return;
							}
							else {
								JMenuItem forwardDate = new JMenuItem(NCaseUI.getTranslation("Forward Date"),icon);
								forwardDate.setActionCommand("ForwardDate");
								forwardDate.addActionListener(this);
								forwardDate.putClientProperty("Field",field);
								forwardDate.putClientProperty("Icon",icon);
								forwardDate.putClientProperty("Order",new Integer(1));
								menu.add(forwardDate);
							}
						}
						if (order != 2) {
							icon = NCaseUI.getIcon("ReverseDate.gif");
							if (menubycommand) {
								setOrder(field,2,icon);
								return;
							}
							else {
								JMenuItem reverseDate = new JMenuItem(NCaseUI.getTranslation("Reverse Date"),icon);
								reverseDate.setActionCommand("ReverseDate");
								reverseDate.addActionListener(this);
								reverseDate.putClientProperty("Field",field);
								reverseDate.putClientProperty("Icon",icon);
								reverseDate.putClientProperty("Order",new Integer(2));
								menu.add(reverseDate);
							}
						}
					}
					else if (DicomDict.isNumericalType(type)) {
						if (order != 5) {
							icon = NCaseUI.getIcon("increasing.gif");
							if (menubycommand) {
								setOrder(field,5,icon);
								return;
							}
							else {
								JMenuItem increaseDate = new JMenuItem(NCaseUI.getTranslation("Increasing"),icon);
								increaseDate.addActionListener(this);
								increaseDate.putClientProperty("Field",field);
								increaseDate.putClientProperty("Icon",icon);
								increaseDate.putClientProperty("Order",new Integer(5));
								menu.add(increaseDate);
							}
						}
						if (order != 6) {
							icon = NCaseUI.getIcon("decreasing.gif");
							if (menubycommand) {
								setOrder(field,6,icon);
								return;
							}
							else {
								JMenuItem decreaseDate = new JMenuItem(NCaseUI.getTranslation("Decreasing"),icon);
								decreaseDate.setActionCommand("ReverseNumerical");
								decreaseDate.addActionListener(this);
								decreaseDate.putClientProperty("Field",field);
								decreaseDate.putClientProperty("Icon",icon);
								decreaseDate.putClientProperty("Order",new Integer(6));
								menu.add(decreaseDate);
							}
						}
					}
					else {
						if (order != 3) {
							icon = NCaseUI.getIcon("Alphabetical.gif");
							if (menubycommand) {
								setOrder(field,3,icon);
								return;
							}
							else {
								JMenuItem alphabetical = new JMenuItem(NCaseUI.getTranslation("Alphabetical"),icon);
								alphabetical.setActionCommand("Alphabetical");
								alphabetical.addActionListener(this);
								alphabetical.putClientProperty("Field",field);
								alphabetical.putClientProperty("Icon",icon);
								alphabetical.putClientProperty("Order",new Integer(3));
								menu.add(alphabetical);
							}
						}
						if (order != 4) {
							icon = NCaseUI.getIcon("ReverseAlphabetical.gif");
							if (menubycommand) {
								setOrder(field,4,icon);
								return;
							}
							else {
								JMenuItem reverseAlphabetical = new JMenuItem(NCaseUI.getTranslation("Reverse Alphabetical"),icon);
								reverseAlphabetical.setActionCommand("ReverseAlphabetical");
								reverseAlphabetical.addActionListener(this);
								reverseAlphabetical.putClientProperty("Field",field);
								reverseAlphabetical.putClientProperty("Icon",icon);
								reverseAlphabetical.putClientProperty("Order",new Integer(4));
								menu.add(reverseAlphabetical);
							}
						}
						if (order != 0) {
							icon = NCaseUI.getIcon("DefaultOrder.gif");
							if (menubycommand) {
								setOrder(field,order,icon);
								return;
							}
							else {
								JMenuItem defaultOrder = new JMenuItem(NCaseUI.getTranslation("Default"),icon);
								defaultOrder.setActionCommand("Default");
								defaultOrder.addActionListener(this);
								defaultOrder.putClientProperty("Field",field);
								defaultOrder.putClientProperty("Icon",icon);
								defaultOrder.putClientProperty("Order",new Integer(0));
								menu.add(defaultOrder);
							}
						}
					}
					// Shown only on the right-click path; the double-click path has already
					// returned through setOrder.
					menu.show(this,e.getX(),e.getY());
					return;
				}
				index++;
			} while (true);
		}
		catch (Exception ex) {}
	}
	public void mouseReleased(MouseEvent e) {}

	public void setUnitWidth(int w) {
		unitWidth = w;
	}

	public void addColumnChangeListener(ColumnChangeListener l) {
		listeners.addElement(l);
	}
	public void removeColumnChangeListener(ColumnChangeListener l) {
		listeners.removeElement(l);
	}

	/**
	 * Reuses existing columns by position and creates one whenever getColumn throws. Each visible
	 * field fills the next column, and surplus columns are removed afterward. A field with no
	 * preferred width and a length of 8 gets 8 × unitWidth = 96 px.
	 */
	public void setTitleModel(QueryListModel m) {
		model = m;
		if (model == null || model.getFields() == null) return;

		TableColumnModel colModel = header.getColumnModel();
		int index = 0;
		int visibleFields = 0;
		int num = model.getFields().getNumberOfFields();
		for (int inc = 0; inc < num; ++inc) {
			if (model.getFields().getFieldVisible(inc)) {
				TableColumn c;
				PatientTitleFieldRenderer r;
				try {
					c = colModel.getColumn(visibleFields);
					r = (PatientTitleFieldRenderer)c.getHeaderRenderer();
				} catch (Exception e) {
					c = new TableColumn(visibleFields);
					r = new PatientTitleFieldRenderer();
					c.setHeaderRenderer(r);
					colModel.addColumn(c);
				}
				if (fieldBorderStyle == BEVEL)
					r.setBorder(bevelBorder);
				else if (fieldBorderStyle == LINE)
					r.setBorder(lineBorder);
				else r.setBorder(null);
				String name = model.getFields().getFieldName(inc);
				c.setHeaderValue(name);
				c.addPropertyChangeListener(this);
				c.setResizable(true);
				int pw = model.getFields().getPreferredFieldWidth(inc);
				if (pw <= 0)
					pw = model.getFields().getPreferredFieldLength(inc) * unitWidth;
				r.setPreferredWidth(pw);
				r.setModel(model,inc);
				r.setText(name);
				String iconName = null;
				// The sort field's heading shows its current order's icon. Any order value other
				// than 1, 2, 3, 5 or 6 gets the ReverseAlphabetical icon.
				if (name.equals(model.getOrderField())) {
					int order = model.getOrder();
					if (order == 1)
						iconName = "ForwardDate";
					else if (order == 2)
						iconName = "ReverseDate";
					else if (order == 5)
						iconName = "increasing";
					else if (order == 6)
						iconName = "decreasing";
					else if (order == 3)
						iconName = "Alphabetical";
					else
						iconName = "ReverseAlphabetical";
				}
				else if (typeIconVisible) {
					if (name.startsWith("ERROR"))
						iconName = "noentry";
					else if ("subject".equalsIgnoreCase(name))
						iconName = "subject";
					else if ("data".equalsIgnoreCase(name))
						iconName = "subject";
					else if ("VM".equalsIgnoreCase(name))
						iconName = "dicom/VM";
					else if ("VR".equalsIgnoreCase(name))
						iconName = "dicom/VR";
					else if ("Value".equalsIgnoreCase(name))
						iconName = "dicom/VALUE";
					else {
						String type = DicomDict.getDicomType(DicomDict.getDicomName(name));
						iconName = "dicom/" + type;
					}
				}
				if (iconName != null) {
					Thumbnail t = new Thumbnail(NCaseUI.getIcon(iconName + ".gif"));
					t.setPreferredSize(new Dimension(18,18));
					r.setIcon(t);
				}
				else
					r.setIcon(null);
				c.setWidth(pw);
				c.setPreferredWidth(pw);
				visibleFields++;
			}
		}
		// Removes columns from the end down to the visible count; with 5 columns and 3 visible
		// fields, columns 4 and then 3 are removed.
		index = visibleFields;
		int nc = colModel.getColumnCount();
		while (--nc >= index) {
			colModel.removeColumn(colModel.getColumn(nc));
		}

		table.setColumnModel(colModel);
		if (colModel !=  header.getColumnModel()) header.setColumnModel(colModel);
	}

	public QueryListModel getTitleModel() {
		return model;
	}

	public void updateColumnModel() {
		updateColumnModel(true);
	}

	/**
	 * Refreshes the names and widths of the existing columns from the visible fields without
	 * adding or removing columns. When resize is true it then sizes the panel to its preferred
	 * size.
	 */
	public void updateColumnModel(boolean resize) {
		ListField f;
		TableColumn c;
		PatientTitleFieldRenderer r;

		TableColumnModel colModel = header.getColumnModel();
		int index = 0;
		int nc = colModel.getColumnCount();
		int pw;
		while (index < nc) {
			f = model.getFields().getVisibleField(index);
			c = colModel.getColumn(index);
			r = (PatientTitleFieldRenderer)c.getHeaderRenderer();
			pw = f.preferredWidth();
			if (pw <= 0) pw = f.getPreferredLength() * unitWidth;
			r.setText(f.getName());
			r.setPreferredWidth(pw);
			c.setWidth(pw);
			c.setPreferredWidth(pw);
			index++;
		}
		if (resize) {
			setSize(getPreferredSize());
			return;
		}
	}

	/**
	 * The header's preferred size plus both margins in height.
	 */
	public Dimension getPreferredSize() {
		Dimension d = header.getPreferredSize();
		d.height += titleMargin+tableMargin;
		return d;
	}

	/**
	 * Forwards only the width property names to the listeners, passing the new value as an int.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String name = e.getPropertyName();
		if (!"width".equals(name) && !"columWidth".equals(name))
			return;

		try {
			int index = 0;
			int width = ((Integer)e.getNewValue()).intValue();
			do {
				ColumnChangeListener l = (ColumnChangeListener)listeners.elementAt(index++);
				l.columnWidthChanged(e.getSource(),model,width);
			} while (true);
		}
		catch (Exception ex) {}
	}
	public void columnAdded(TableColumnModelEvent e) {}
	public void columnMarginChanged(ChangeEvent e) {}
	/**
	 * Passes the model's from and to indices on to every listener.
	 */
	public void columnMoved(TableColumnModelEvent e) {
		int index1 = e.getFromIndex();
		int index2 = e.getToIndex();
		try {
			int index = 0;
			do {
				ColumnChangeListener l = (ColumnChangeListener)listeners.elementAt(index++);
				l.columnSwapped(e.getSource(),model,index1,index2);
			} while (true);
		}
		catch (Exception ex) {}
	}
	public void columnRemoved(TableColumnModelEvent e) {}
	public void columnSelectionChanged(ListSelectionEvent e) {}

	/**
	 * Sets the font of the starting renderer only; the panel's own font and the other columns'
	 * renderers are left unchanged.
	 */
	public void setFont(Font f) {
		if (renderer != null) renderer.setFont(f);
	}

	/**
	 * Converts a heading's rectangle to this panel's coordinates by adding the header's offset;
	 * with titleMargin 4, y rises by 4.
	 */
	public Rectangle getColumnHeaderBounds(int index) {
		Point p = header.getLocation();
		Rectangle r = header.getHeaderRect(index);
		r.x += p.x;
		r.y += p.y;
		return r;
	}

}
