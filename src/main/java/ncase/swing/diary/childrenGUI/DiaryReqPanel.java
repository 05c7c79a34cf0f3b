/*
 * Shows pending requests as DiaryItem panels stacked in a null-layout list and scrolled by a
 * vertical scroll bar that doLayout reads to place each item. loadRequest clears the list, merges
 * requests that share a patient ID and a non-empty study ID into one item, and registers the
 * diary's scroll handler once. A press on an item records it in selected, which the
 * getRequestPanel methods then report for the drag onto the diary. Registered action listeners
 * receive a sort command whenever the order box changes.
 */
package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import ncase.swing.LabelledPanel;
import ncase.swing.MouseHandler;

/**
 * The pending requests beside the diary, one DiaryItem each, to be dragged onto a day. The
 * procedures of one patient's study make one item (a group); they are booked one after another,
 * or all at once when "Parallel" is ticked. The order box asks the diary for a new order
 * ("sort=&lt;field&gt;").
 */
public class DiaryReqPanel extends LabelledPanel implements ActionListener, AdjustmentListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Each item's slot in pixels; items are drawn 2 pixels shorter, leaving a gap between them.
	 */
	private static final int ITEM_HEIGHT = 50;
	private static final String[] ORDER_FIELDS = {"Request Date", "Procedure", "Patient Name", "Modalities"};

	private Vector listeners = new Vector();
	private JComboBox orderBy = new JComboBox(ORDER_FIELDS);
	private JCheckBox parallel = new JCheckBox("Parallel");
	private JPanel list = new JPanel(null);
	/**
	 * The initial extent and maximum of 1 are placeholders; doLayout resets value, extent and
	 * maximum from the list's content height.
	 */
	private JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 1, 0, 1);
	private DiaryItem selected;
	private AdjustmentListener diaryAdjustment;
	// Selects the pressed item and shows the press to the list's own listeners.
	private MouseListener selector = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			selected = (DiaryItem) e.getSource();
			// Converting the event puts its point in list coordinates, so list listeners see the
			// same position as for a press on the list itself.
			list.dispatchEvent(SwingUtilities.convertMouseEvent(selected, e, list));
		}
	};

	public DiaryReqPanel() {
		super("Pending");
		setBgColor(new Color(230, 238, 255));
		orderBy.setSelectedItem(ncase.util.NCaseUI.getString("ris.diary.request.order.field", "Request Date"));
		orderBy.addActionListener(this);
		parallel.setOpaque(false);
		list.setOpaque(false);
		scrollBar.addAdjustmentListener(this);
		add(orderBy);
		add(parallel);
		add(list);
		add(scrollBar);
	}

	public void addActionListener(ActionListener l) {
		// A listener added twice is kept once, so one order change sends it one sort event.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	/**
	 * Mouse listeners hear presses on the list as well.
	 */
	public synchronized void addMouseListener(MouseListener l) {
		super.addMouseListener(l);
		// Field initialisers run after the superclass constructor, so a call made during it finds
		// list still null.
		if (list != null)
			list.addMouseListener(l);
	}

	public Component getList() {
		return list;
	}

	public void actionPerformed(ActionEvent e) {
		// The command carries the box's text, for example "sort=Patient Name".
		ActionEvent sort = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "sort=" + orderBy.getSelectedItem());
		for (int i = 0; i < listeners.size(); i++)
			((ActionListener) listeners.get(i)).actionPerformed(sort);
	}

	/**
	 * One item per request group from the maps REQU_ID, REQU_KEYS, REQU_VALS and REQU_DISPLAY.
	 */
	public void loadRequest(AdjustmentListener adjustmentHandler, MouseHandler mouseHandler, ArrayList requests) {
		cleanList(mouseHandler);
		// Only the first non-null handler is added, so repeated loads never attach the diary's
		// handler to the scroll bar twice.
		if (diaryAdjustment == null && adjustmentHandler != null) {
			diaryAdjustment = adjustmentHandler;
			scrollBar.addAdjustmentListener(adjustmentHandler);
		}
		HashMap groups = new HashMap();
		for (int i = 0; i < requests.size(); i++) {
			HashMap map = (HashMap) requests.get(i);
			String[] keys = (String[]) map.get("REQU_KEYS");
			String[] vals = (String[]) map.get("REQU_VALS");
			int id = ((Integer) map.get("REQU_ID")).intValue();
			String study = getValue(keys, vals, "Study ID");
			// The group key joins patient and study IDs with a backslash, for example "P1\S7".
			String group = getValue(keys, vals, "Patient ID") + "\\" + study;
			// Requests with an empty study ID are never merged; each gets its own item, although
			// it still overwrites the map entry for its key.
			DiaryItem item = (study.length() > 0) ? (DiaryItem) groups.get(group) : null;
			if (item != null) {
				item.addToGroup(keys, vals, id);
				continue;
			}
			item = new DiaryItem();
			item.setValues(keys, vals, id, 0, 0);
			Object display = map.get("REQU_DISPLAY");
			// Without an int[] display list, only field 0 is shown.
			item.setDisplayFields((display instanceof int[]) ? (int[]) display : new int[] {0});
			item.addMouseListener(selector);
			if (mouseHandler != null)
				item.setMouseHandler(mouseHandler);
			list.add(item);
			groups.put(group, item);
		}
		// Layout resizes the scroll bar for the new item count and places the items.
		doLayout();
		repaint();
	}

	private static String getValue(String[] keys, String[] vals, String name) {
		// A null key simply fails the match; a missing field gives "".
		for (int i = 0; i < keys.length && i < vals.length; i++)
			if (name.equalsIgnoreCase(keys[i]))
				return (vals[i] == null) ? "" : vals[i];
		return "";
	}

	public void cleanList(MouseHandler mouseHandler) {
		// Every child is a DiaryItem, because loadRequest is the only code that adds to the list.
		for (int i = 0; i < list.getComponentCount(); i++) {
			DiaryItem item = (DiaryItem) list.getComponent(i);
			item.removeMouseListener(selector);
			item.setMouseHandler(null);
		}
		list.removeAll();
		selected = null;
		repaint();
	}

	public void setTaskIcon(String field) {
		for (int i = 0; i < list.getComponentCount(); i++)
			((DiaryItem) list.getComponent(i)).setIconField(field);
		list.repaint();
	}

	public boolean isRequestPanelAction(Object source) {
		// Only items directly in this list count, so diary items elsewhere are not mistaken for
		// requests.
		return source instanceof DiaryItem && ((Component) source).getParent() == list;
	}

	public Object getRequestPanelSelection() {
		return selected;
	}

	public Integer getRequestPanelID() {
		// Null when nothing has been pressed since the last load.
		return (selected == null) ? null : new Integer(selected.getID());
	}

	public Dimension getRequestPanelSize() {
		return (selected == null) ? new Dimension() : selected.getSize();
	}

	/**
	 * Where the selected item lies, in the given container's coordinates.
	 */
	public Point getRequestPanelFrameLocation(Container c) {
		if (selected == null)
			return new Point();
		return SwingUtilities.convertPoint(list, selected.getLocation(), c);
	}

	public void setRequestPanelVisibility(boolean show) {
		if (selected != null)
			selected.setVisible(show);
	}

	/**
	 * The modalities of the selected request.
	 */
	public String getModalityCode() {
		return (selected == null) ? "" : selected.getField("Modalities");
	}

	public boolean getDropGroupInParallel() {
		return parallel.isSelected();
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		doLayout();
	}

	public Dimension getPreferredSize() {
		return new Dimension(200, 320);
	}

	public void doLayout() {
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		orderBy.setBounds(in.left, in.top, w, 22);
		parallel.setBounds(in.left, in.top + 24, w, 20);
		// 46 pixels cover the 22-pixel order box, a 2-pixel gap, the 20-pixel checkbox and another
		// 2-pixel gap.
		int listH = Math.max(h - 46, 0);
		int total = list.getComponentCount() * ITEM_HEIGHT;
		// For example, 10 items give a total of 500; with listH 300 the value is clamped to at
		// most 200, the extent is 300 and the maximum 500. When the items fit, the maximum is
		// listH and the value becomes 0.
		scrollBar.setValues(Math.min(scrollBar.getValue(), Math.max(total - listH, 0)), listH, 0, Math.max(total, listH));
		scrollBar.setBounds(in.left + w - 16, in.top + 46, 16, listH);
		list.setBounds(in.left, in.top + 46, w - 16, listH);
		for (int i = 0; i < list.getComponentCount(); i++) {
			Component c = list.getComponent(i);
			// With a scroll value of 120, item 3 sits at y 30; the width w-18 leaves 2 pixels
			// before the scroll bar.
			c.setBounds(0, i * ITEM_HEIGHT - scrollBar.getValue(), w - 18, ITEM_HEIGHT - 2);
			c.doLayout();
		}
	}

	public void dispose() {
		cleanList(null);
		listeners.clear();
		removeAll();
	}
}
