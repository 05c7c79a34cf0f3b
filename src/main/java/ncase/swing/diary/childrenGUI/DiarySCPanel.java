package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import ncase.swing.MouseHandler;
import ncase.util.NCaseUI;

/**
 * Schedule confirmation: the values of the procedure being booked or changed and the slot chosen
 * for it, which the diary reads back with getPanelValues when OK is pressed or a drop is
 * confirmed.
 */
public class DiarySCPanel extends JPanel {

	/**
	 * Pressing OK or CANCEL is reported to the ActionHandler given to addHandler; the panel starts
	 * hidden.
	 */
	private static final long serialVersionUID = 1L;

	public DiaryButton okButton;
	public DiaryButton cancelButton;

	private Dimension bgSize;
	private String[] fieldNames;
	private String[] displayNames;
	private String[] keys;
	private String[] values;
	// Date (yyyyMMdd), start time (normalized) and duration in minutes of the slot.
	private String[] slot;
	private boolean update = false;
	private int updateIndex = -1;
	private JLabel title = new JLabel("SCHEDULE", JLabel.CENTER);
	private JTextArea details = new JTextArea();

	public DiarySCPanel(Dimension size) {
		bgSize = size;
		setSize(size);
		setPreferredSize(size);
		setLayout(null);
		setOpaque(false);
		title.setBounds(0, 0, size.width, 20);
		details.setEditable(false);
		details.setBounds(15, 30, size.width - 30, size.height - 90);
		okButton = new DiaryButton("OK");
		okButton.setButSize(100, 30);
		// The two 100-px buttons sit 10 px apart around the centre: left edge at centre - 105,
		// right button at centre + 5.
		okButton.setLocation(size.width / 2 - 105, size.height - 45);
		cancelButton = new DiaryButton("CANCEL");
		cancelButton.setButSize(100, 30);
		cancelButton.setLocation(size.width / 2 + 5, size.height - 45);
		add(title);
		add(details);
		add(okButton);
		add(cancelButton);
		setVisible(false);
	}

	public void addHandler(ActionHandler actionHandler, MouseHandler mouseHandler) {
		okButton.addActionListener(actionHandler);
		cancelButton.addActionListener(actionHandler);
		// Pressing and dragging the panel itself moves it.
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
	}

	/**
	 * The names of the diary's schedule fields.
	 */
	public void setFieldNames(String[] names) {
		fieldNames = names;
	}

	/**
	 * The fields listed on the panel.
	 */
	public void setDisplayFieldNames(String[] names) {
		displayNames = names;
		showDetails();
	}

	public void setFieldValue(String[] keys, String[] values) {
		this.keys = keys;
		this.values = values;
		showDetails();
	}

	public String[] getKeys() {
		return keys;
	}

	/**
	 * The slot from startMins to endMins past midnight on the calendar's day.
	 */
	public void setPanelValues(int startMins, int endMins, Calendar calendar) {
		// The duration is end minus start. For example, 570 to 630 gives start "9:30" and duration
		// "60". Minutes are not padded before normalizing, so 545 becomes "9:5".
		slot = new String[3];
		slot[0] = NCaseUI.getNormalizedDate(calendar.getTime());
		slot[1] = NCaseUI.getNormalizedTime("" + (startMins / 60) + ":" + (startMins % 60));
		slot[2] = "" + (endMins - startMins);
		showDetails();
	}

	/**
	 * Element 0 holds the values in the order of getKeys (empty without values), element 1 the
	 * date, start time and duration. Null until a slot is set.
	 */
	public Vector getPanelValues() {
		if (slot == null)
			return null;
		Vector v = new Vector();
		// Both arrays are handed out as copies, so a caller editing them does not change what the
		// panel shows.
		v.add((values == null) ? new String[0] : values.clone());
		v.add(slot.clone());
		return v;
	}

	/**
	 * isUpdate: the index is of a booking being changed, else of the request being booked.
	 */
	public void setUpdate(boolean isUpdate, int index) {
		update = isUpdate;
		updateIndex = index;
	}

	public boolean isUpdate() {
		return update;
	}

	public int getUpdateIndex() {
		return updateIndex;
	}

	/**
	 * Field names and display names survive this, so the panel can be reused for the next booking;
	 * dispose clears them as well.
	 */
	public void cleanField() {
		keys = null;
		values = null;
		slot = null;
		update = false;
		updateIndex = -1;
		details.setText("");
	}

	private void showDetails() {
		StringBuffer text = new StringBuffer();
		// The slot line comes first, then one line for each field in display order.
		if (slot != null)
			text.append(NCaseUI.getFormattedDate(slot[0]) + " " + NCaseUI.getFormattedTime(slot[1]) + " (" + slot[2] + " min)\n");
		// Without display names, every schedule field is listed.
		String[] names = (displayNames != null) ? displayNames : fieldNames;
		// The inner loop stops at the shorter of keys and values. A name with no matching key, or
		// with a null value, gives no line, and a key listed twice gives two lines.
		for (int n = 0; names != null && keys != null && n < names.length; n++)
			for (int i = 0; i < keys.length && i < values.length; i++)
				if (names[n].equalsIgnoreCase(keys[i]) && values[i] != null)
					text.append(names[n] + ": " + values[i] + "\n");
		details.setText(text.toString());
	}

	public void paintComponent(Graphics g) {
		g.setColor(new Color(255, 255, 255, 200));
		g.fillRoundRect(0, 0, bgSize.width, bgSize.height, 10, 10);
		g.setColor(Color.lightGray);
		// The outline is one pixel smaller than the fill so its right and bottom edges fall inside
		// the panel.
		g.drawRoundRect(0, 0, bgSize.width - 1, bgSize.height - 1, 10, 10);
	}

	public void dispose() {
		cleanField();
		fieldNames = null;
		displayNames = null;
		removeAll();
	}
}
