package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

/**
 * Procedure details beside the day view: the shown fields of the selected booking, with its date,
 * start time and duration, all editable; Update hands them back through getValues.
 */
public class DiarySIPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final int ROW = 22;

	/** Whether the details of a booking are shown. */
	public boolean visible = false;
	/** The diary's list position of the booking shown. */
	public int id = -1;
	public DiaryButton updateButton;

	private String[] fieldNames = new String[0];
	private String[] displayNames;
	private boolean hasDuration;
	private String[] letters;
	private JLabel[] labels = new JLabel[0];
	private JTextField[] texts = new JTextField[0];
	private int[] fieldIndex = new int[0];
	private JTextField date = new JTextField(), time = new JTextField(), duration = new JTextField();
	private JLabel dateLabel = new JLabel("Date"), timeLabel = new JLabel("Start Time"), durationLabel = new JLabel("Duration");

	public DiarySIPanel() {
		setLayout(null);
		setOpaque(false);
		updateButton = new DiaryButton("UPDATE");
		updateButton.setButSize(100, 25);
		add(updateButton);
		add(dateLabel);
		add(date);
		add(timeLabel);
		add(time);
		add(durationLabel);
		add(duration);
		setPanelVisibility(false);
	}

	public void addHandler(ActionHandler actionHandler) {
		updateButton.addActionListener(actionHandler);
	}

	/**
	 * The booking's field names; withDuration when the diary keeps a duration.
	 */
	public void setFieldNames(String[] names, boolean withDuration) {
		fieldNames = (names == null) ? new String[0] : names;
		hasDuration = withDuration;
		buildRows();
	}

	public void setDisplayFieldNames(String[] names) {
		displayNames = names;
		buildRows();
	}

	private void buildRows() {
		// Old rows come off before new ones are added; labels and texts always have the same
		// length.
		for (int i = 0; i < labels.length; i++) {
			remove(labels[i]);
			remove(texts[i]);
		}
		Vector idx = new Vector();
		String[] shown = (displayNames != null) ? displayNames : fieldNames;
		// Rows follow the order of the shown names. A shown name matching no field gets no row,
		// and fields equal ignoring case each get one.
		for (int n = 0; n < shown.length; n++)
			for (int i = 0; i < fieldNames.length; i++)
				if (fieldNames[i].equalsIgnoreCase(shown[n]))
					idx.add(new Integer(i));
		// Built aside and then swapped in, as the diary may set the fields from its query thread.
		int[] newIndex = new int[idx.size()];
		JLabel[] newLabels = new JLabel[newIndex.length];
		JTextField[] newTexts = new JTextField[newIndex.length];
		Font font = NCaseUI.getFont("Diary.dateFont", new Font("Arial", Font.PLAIN, 12));
		for (int i = 0; i < newIndex.length; i++) {
			newIndex[i] = ((Integer) idx.get(i)).intValue();
			newLabels[i] = new JLabel(fieldNames[newIndex[i]]);
			newLabels[i].setFont(font);
			newTexts[i] = new JTextField();
			add(newLabels[i]);
			add(newTexts[i]);
		}
		fieldIndex = newIndex;
		labels = newLabels;
		texts = newTexts;
		// New rows take the panel's current visibility, so they do not appear on a hidden panel.
		setPanelVisibility(visible);
		doLayout();
	}

	/**
	 * Shows the booking at this list position: its values and its date, time and duration.
	 */
	public void setFieldValue(int index, String[] letters, String[] dates) {
		id = index;
		this.letters = letters;
		for (int i = 0; i < fieldIndex.length; i++) {
			// A row whose field lies past the end of the booking's values shows blank.
			String v = (letters != null && fieldIndex[i] < letters.length) ? letters[fieldIndex[i]] : null;
			texts[i].setText(v == null ? "" : v);
		}
		date.setText(dates != null && dates.length > 0 ? dates[0] : "");
		time.setText(dates != null && dates.length > 1 ? dates[1] : "");
		duration.setText(dates != null && dates.length > 2 ? dates[2] : "");
	}

	/**
	 * Element 0: the booking's values with the edits; element 1: date, start time and, when kept,
	 * duration.
	 */
	public Vector getValues() {
		// The booking's array is copied, so edits never write into the array given to
		// setFieldValue. Without values, fields with no row come back null.
		String[] out = (letters == null) ? new String[fieldNames.length] : letters.clone();
		for (int i = 0; i < fieldIndex.length; i++)
			if (fieldIndex[i] < out.length)
				out[fieldIndex[i]] = texts[i].getText();
		// The duration is returned only when the diary keeps one.
		String[] dates = hasDuration ? new String[] {date.getText(), time.getText(), duration.getText()}
			: new String[] {date.getText(), time.getText()};
		Vector v = new Vector();
		v.add(out);
		v.add(dates);
		return v;
	}

	public void setPanelVisibility(boolean show) {
		visible = show;
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setVisible(show);
		// Showing everything above also showed the duration, so it is hidden again when the diary
		// keeps none.
		duration.setVisible(show && hasDuration);
		durationLabel.setVisible(show && hasDuration);
		repaint();
	}

	public Dimension getPreferredSize() {
		// Each row is a label plus a field, 2 * ROW high; the three date rows come first and 60 px
		// is left for the button. With 4 fields: (4 + 3) * 44 + 60 = 368.
		return new Dimension(200, (labels.length + 3) * 2 * ROW + 60);
	}

	public void doLayout() {
		int w = getWidth() - 20;
		int y = 10;
		JLabel[] ls = {dateLabel, timeLabel, durationLabel};
		JTextField[] ts = {date, time, duration};
		// Local copies keep a swap in buildRows from mixing old and new arrays mid-layout.
		JLabel[] lb = labels;
		JTextField[] tx = texts;
		for (int i = 0; i < 3 + Math.min(lb.length, tx.length); i++) {
			JLabel l = (i < 3) ? ls[i] : lb[i - 3];
			JTextField t = (i < 3) ? ts[i] : tx[i - 3];
			// While shown, hidden rows (the duration when not kept) take no space; while hidden,
			// every row is laid out.
			if (!t.isVisible() && visible)
				continue;
			l.setBounds(10, y, w, ROW);
			t.setBounds(10, y + ROW, w, ROW);
			y += 2 * ROW;
		}
		updateButton.setLocation(10, y + 10);
	}

	public void paintComponent(Graphics g) {
		g.setColor(new Color(255, 255, 255, 200));
		g.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
	}

	public void dispose() {
		letters = null;
		removeAll();
	}
}
