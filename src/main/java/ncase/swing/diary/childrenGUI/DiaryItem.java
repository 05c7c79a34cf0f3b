package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.swing.Extender;
import ncase.swing.MouseHandler;
import ncase.tree.Thumbnail;
import ncase.util.DicomName;
import ncase.util.NCaseUI;

/**
 * Panel showing one diary item (a scheduled procedure or a pending request) by its field names
 * and values; the day model renders every item with one of these and the day opens a fresh one
 * to edit. A request item may stand for a group: the other procedures of the same patient and
 * study, each with its own values and request id.
 */
public class DiaryItem extends JPanel implements DiaryItemRenderer, Cloneable {

	private static final long serialVersionUID = 1L;

	public static final int MIN_WIDTH_FOR_IMAGE = 40;
	private static final Font DEFAULT_FONT = new Font("Arial", Font.BOLD, 11);
	private static Image locked, unlocked;

	private String[] keys = new String[0];
	private String[] values = new String[0];
	private int id = -1;
	private int startTime, endTime, xLocation;
	private int[] displayFields = new int[0];
	private JLabel[] fields = new JLabel[0];
	private Image image;
	private Extender startExtender, endExtender;
	private MouseHandler mh;
	private boolean paintable = true;
	private boolean changable = true;
	private Color borderCol = Color.gray;
	// The other members of a request group: String[] keys, String[] values, Integer id.
	private Vector group = new Vector();

	public DiaryItem() {
		setLayout(null);
		setOpaque(false);
		startExtender = new Extender();
		add(startExtender);
		endExtender = new Extender(2);
		add(endExtender);
		// The lock icons are static, so the first item built loads them for all items.
		if (locked == null) {
			locked = new Thumbnail(NCaseUI.getIcon("locked.gif")).getImage();
			unlocked = new Thumbnail(NCaseUI.getIcon("unlocked.gif")).getImage();
		}
	}

	/**
	 * The same item, values, bounds, icon and handler in a new panel.
	 */
	public Object clone() {
		DiaryItem copy = new DiaryItem();
		// The values are copied so that setValue on the copy leaves this item's values alone. The
		// keys array stays shared.
		copy.setValues(keys, values.clone(), id, startTime, endTime);
		copy.setDisplayFields(displayFields);
		copy.image = image;
		copy.changable = changable;
		copy.paintable = paintable;
		// This must come after setValues, which clears the group. The Vector is cloned, but the
		// member arrays inside it are shared.
		copy.group = (Vector) group.clone();
		copy.setBounds(getBounds());
		if (mh != null)
			copy.setMouseHandler(mh);
		return copy;
	}

	public void setValues(String[] keys, String[] values, int id, int start, int end) {
		// Null arrays become empty, so lookups never meet null.
		this.keys = (keys == null) ? new String[0] : keys;
		this.values = (values == null) ? new String[0] : values;
		this.id = id;
		startTime = start;
		endTime = end;
		// New values make a new item, so earlier group members are dropped.
		group.clear();
		setBackground(getStatusColor(getField("Status")));
		fillFields();
	}

	public void setDisplayFields(int[] fieldNamePtrs) {
		displayFields = (fieldNamePtrs == null) ? new int[0] : fieldNamePtrs;
		for (int i = 0; i < fields.length; i++)
			remove(fields[i]);
		fields = new JLabel[displayFields.length];
		Font font = NCaseUI.getFont("Diary.Item.Font", DEFAULT_FONT);
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new JLabel();
			fields[i].setFont(font);
			add(fields[i]);
		}
		fillFields();
	}

	public int[] getDisplayFields() {
		return displayFields;
	}

	private void fillFields() {
		for (int i = 0; i < fields.length; i++) {
			int f = displayFields[i];
			// A field index outside the values, or a null value, shows as an empty label.
			String t = (f >= 0 && f < values.length && values[f] != null) ? values[f] : "";
			if (f >= 0 && f < keys.length && "Patient Name".equalsIgnoreCase(keys[f]))
				t = DicomName.getFormattedName(t);
			fields[i].setText(t);
		}
	}

	/**
	 * The value of the named field, matched without regard to case, or "" when it has none.
	 */
	public String getField(String key) {
		// Only indices present in both arrays are searched, and the first matching key wins.
		for (int i = 0; i < keys.length && i < values.length; i++) {
			if (keys[i] != null && keys[i].equalsIgnoreCase(key))
				return (values[i] == null) ? "" : values[i];
		}
		return "";
	}

	/**
	 * An unknown key is ignored; no field is added.
	 */
	public void setValue(String key, String value) {
		for (int i = 0; i < keys.length && i < values.length; i++) {
			if (keys[i] != null && keys[i].equalsIgnoreCase(key)) {
				values[i] = value;
				// A new status also changes the background colour.
				if ("Status".equalsIgnoreCase(key))
					setBackground(getStatusColor(value));
				fillFields();
				return;
			}
		}
	}

	public String[] getKeys() {
		return keys;
	}

	public String[] getValues() {
		return values;
	}

	public int getID() {
		return id;
	}

	/**
	 * Adds another procedure of the same request group.
	 */
	public void addToGroup(String[] groupKeys, String[] groupValues, int groupID) {
		group.addElement(new Object[] {groupKeys, groupValues, new Integer(groupID)});
	}

	/**
	 * The modalities of each procedure in the group, this item first.
	 */
	public String[] getModalitiesInGroup() {
		// Entry j is member j: entry 0 is this item, and entry j is the (j-1)th group member
		// added. A member with no Modalities key gets "", and a repeated key gives its last value.
		String[] mods = new String[group.size() + 1];
		for (int j = 0; j < mods.length; j++) {
			String[] k = getKeys(j), v = getValues(j);
			mods[j] = "";
			for (int i = 0; i < k.length && i < v.length; i++)
				if ("Modalities".equalsIgnoreCase(k[i]) && v[i] != null)
					mods[j] = v[i];
		}
		return mods;
	}

	public String[] getKeys(int member) {
		// Member 0 is this item. Member n is the nth one passed to addToGroup.
		return (member == 0) ? keys : (String[]) ((Object[]) group.elementAt(member - 1))[0];
	}

	/**
	 * A copy, so a caller may change the values it schedules.
	 */
	public String[] getValues(int member) {
		String[] v = (member == 0) ? values : (String[]) ((Object[]) group.elementAt(member - 1))[1];
		return v.clone();
	}

	public int getUngroupedID(int member) {
		return (member == 0) ? id : ((Integer) ((Object[]) group.elementAt(member - 1))[2]).intValue();
	}

	/**
	 * In pin mode (on unless Diary.pinmode is false) only an unlocked booking,
	 * SCHEDULED&amp;EDITABLE, may be moved.
	 */
	public boolean isChangable() {
		// Without pin mode, only the changable flag counts.
		if (NCaseUI.getBoolean("Diary.pinmode", true))
			return changable && getField("Status").startsWith("SCHEDULED&EDIT");
		return changable;
	}

	/**
	 * Locked in pin mode, but a booking or a finished procedure that may be unlocked.
	 */
	public boolean isUnlockable() {
		if (!NCaseUI.getBoolean("Diary.pinmode", true))
			return false;
		String status = getField("Status");
		// An editable booking is already unlocked. Every other status starting with "SC" counts as
		// a locked booking.
		if (status.startsWith("SCHEDULED&EDIT"))
			return false;
		return status.startsWith("SC") || "FINISHED".equals(status);
	}

	public void setChangable(boolean changable) {
		this.changable = changable;
	}

	public void setPaintable(boolean paintable) {
		this.paintable = paintable;
	}

	public boolean isPaintable() {
		return paintable;
	}

	/**
	 * The icon of the field's value, from Diary.Symbol.&lt;field&gt;.&lt;value&gt; ("*" for no
	 * value); none when that is not set.
	 */
	public void setIconField(String field) {
		image = null;
		if (field == null)
			return;
		String value = getField(field);
		// An empty value reads the key ending in "*".
		String icon = NCaseUI.getString("Diary.Symbol." + field + "." + (value.length() > 0 ? value : "*"));
		if (icon != null && NCaseUI.getIcon(icon) != null)
			image = NCaseUI.getIcon(icon).getImage();
	}

	public void setIcon(Image icon) {
		image = icon;
	}

	public Image getIcon() {
		return image;
	}

	public void setMouseHandler(MouseHandler handler) {
		// The old handler is removed first, so no handler is registered twice on this item.
		if (mh != null) {
			removeMouseListener(mh);
			removeMouseMotionListener(mh);
		}
		mh = handler;
		if (mh != null) {
			addMouseListener(mh);
			addMouseMotionListener(mh);
		}
	}

	public MouseHandler getMouseHandler() {
		return mh;
	}

	/**
	 * The top and bottom edges become resize handles reporting to this handler.
	 */
	public void addDragBoundsListener(MouseHandler handler) {
		startExtender.addMouseListener(handler);
		startExtender.addMouseMotionListener(handler);
		endExtender.addMouseListener(handler);
		endExtender.addMouseMotionListener(handler);
	}

	public void setBorderCol(Color col) {
		borderCol = col;
	}

	public void setTimeLimits(int start, int end) {
		startTime = start;
		endTime = end;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public int getDuration() {
		return endTime - startTime;
	}

	public void setPanelXLocation(int x) {
		xLocation = x;
	}

	/**
	 * Keeps the height and the x given by setPanelXLocation, with this width.
	 */
	public void setPanelSize(int width) {
		// The x comes from setPanelXLocation, not from the current location.
		setBounds(xLocation, getY(), width, getHeight());
	}

	/**
	 * Colours by status, as the scheduler's items are coloured.
	 */
	private static Color getStatusColor(String status) {
		// status must not be null, and getField never returns null. The exact SCHEDULED&...
		// matches must come before the "SC" prefix test, which would also catch them. Pending,
		// confirmed and finished items are opaque; the rest use alpha 140.
		int alpha = 140;
		if ("SCHEDULED&ATTENDED".equals(status))
			return new Color(255, 255, 21, alpha);
		if ("SCHEDULED&STARTED".equals(status))
			return new Color(109, 255, 109, alpha);
		if (status.startsWith("SC"))
			return new Color(109, 143, 255, alpha);
		if ("PENDING".equals(status) || "CONFIRMED".equals(status))
			return new Color(170, 129, 255);
		if ("FINISHED".equals(status))
			return new Color(255, 248, 232);
		if ("COMPLETED".equals(status) || "CM".equals(status) || "REPORTED".equals(status))
			return new Color(0, 255, 0, alpha);
		if (status.startsWith("CA"))
			return new Color(255, 0, 0, alpha);
		return new Color(180, 180, 180, alpha);
	}

	public void doLayout() {
		Dimension size = getSize();
		// Labels move 20 pixels right to leave room for the 16-pixel icon or lock drawn by paint,
		// but only on an item wider than MIN_WIDTH_FOR_IMAGE.
		int left = (size.width > MIN_WIDTH_FOR_IMAGE && (image != null || isUnlockable() || getField("Status").startsWith("SC"))) ? 20 : 4;
		// The 5-pixel strips at the top and bottom are the resize handles.
		startExtender.setBounds(0, 0, size.width, 5);
		endExtender.setBounds(0, size.height - 6, size.width, 5);
		int y = 3;
		for (int i = 0; i < fields.length; i++) {
			int h = fields[i].getPreferredSize().height;
			// A label that would run past the bottom gets zero size, and paint skips it.
			if (y + h > size.height)
				fields[i].setBounds(left, y, 0, 0);
			else
				fields[i].setBounds(left, y, size.width - left - 2, h);
			y += h;
		}
	}

	public void paint(Graphics g) {
		// An unpaintable item draws nothing, not even its labels.
		if (!paintable)
			return;
		Dimension size = getSize();
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(getBackground());
		g2.fillRoundRect(0, 0, size.width, size.height, 10, 10);
		boolean big = size.width > MIN_WIDTH_FOR_IMAGE && size.height > 12;
		if (big && image != null)
			g2.drawImage(image, 2, 2, 16, 16, null);
		String status = getField("Status");
		if (big && status.startsWith("SC") && NCaseUI.getBoolean("Diary.pinmode", true)) {
			Image lock = status.startsWith("SCHEDULED&EDIT") ? unlocked : locked;
			if (lock != null)
				g2.drawImage(lock, 2, (image == null) ? 2 : 20, 16, 16, null);
		}
		// This paint does not call the superclass, so the labels are painted here, each clipped to
		// its own bounds. The extenders are never drawn.
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c instanceof JLabel && c.getWidth() > 0) {
				Graphics cg = g.create(c.getX(), c.getY(), c.getWidth(), c.getHeight());
				c.paint(cg);
				cg.dispose();
			}
		}
		// An item that may be moved gets a green border; any other item takes borderCol.
		g2.setColor(isChangable() ? new Color(64, 128, 64) : borderCol);
		g2.drawRoundRect(0, 0, size.width - 1, size.height - 1, 10, 10);
	}
}
