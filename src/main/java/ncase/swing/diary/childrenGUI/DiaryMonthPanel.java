package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * The diary's month view: one cell per day, Monday first, listing the start time and title of
 * each booking. Clicking a day sends "date=yyyyMMdd" to the action handler, which opens that day.
 */
public class DiaryMonthPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final int TITLE_HEIGHT = 24;

	private Calendar month;
	private ActionListener actionHandler;
	// Bookings by day of the month, each a list of "HH:MM title" lines in start order.
	private ArrayList[] days = new ArrayList[32];

	public DiaryMonthPanel(Calendar calendar) {
		setPanelDate(calendar);
		setBackground(Color.white);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int day = getDayAt(e.getX(), e.getY());
				if (day > 0 && actionHandler != null)
					actionHandler.actionPerformed(new ActionEvent(DiaryMonthPanel.this,
							ActionEvent.ACTION_PERFORMED, "date=" + getNormalizedDate(day)));
			}
		});
	}

	public void setActionHandler(ActionListener handler) {
		actionHandler = handler;
	}

	public void setPanelDate(Calendar calendar) {
		month = (Calendar) calendar.clone();
		// The month is kept at its first day, so DAY_OF_WEEK gives the first day's column.
		month.set(Calendar.DAY_OF_MONTH, 1);
		// A new month drops the previous month's bookings.
		days = new ArrayList[32];
		repaint();
	}

	/**
	 * Maps with SCHE_DATE (yyyyMMdd), SCHE_ST (start time), SCHE_TITLE; those of other months are
	 * left out.
	 */
	public void loadSchedule(ArrayList schedules) {
		days = new ArrayList[32];
		// This is the yyyyMM of the shown month; dates of any other month are skipped.
		String prefix = getNormalizedDate(1).substring(0, 6);
		for (int i = 0; i < schedules.size(); i++) {
			HashMap map = (HashMap) schedules.get(i);
			String date = (String) map.get("SCHE_DATE");
			if (date == null || date.length() < 8 || !date.startsWith(prefix))
				continue;
			int day = Integer.parseInt(date.substring(6, 8));
			String line = NCaseUI.getFormattedTime((String) map.get("SCHE_ST")) + " " + map.get("SCHE_TITLE");
			if (days[day] == null)
				days[day] = new ArrayList();
			// Lines are inserted in text order, which begins with the start time. Equal lines keep
			// the order they arrived in.
			int at = 0;
			while (at < days[day].size() && ((String) days[day].get(at)).compareTo(line) <= 0)
				at++;
			days[day].add(at, line);
		}
		repaint();
	}

	private String getNormalizedDate(int day) {
		Calendar c = (Calendar) month.clone();
		c.set(Calendar.DAY_OF_MONTH, day);
		return NCaseUI.getNormalizedDate(c.getTime());
	}

	/**
	 * Column of the first day: Monday 0 to Sunday 6.
	 */
	private int getFirstColumn() {
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Adding 5 mod 7 gives Monday 0 and Sunday
		// 6.
		return (month.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/**
	 * The day of the month under this point, or 0 outside the month's cells.
	 */
	int getDayAt(int x, int y) {
		Dimension size = getSize();
		// Two title rows (the month, then the weekday names) sit above six week rows, which is
		// enough for any month.
		int w = size.width / 7, h = (size.height - 2 * TITLE_HEIGHT) / 6;
		if (w < 1 || h < 1 || y < 2 * TITLE_HEIGHT)
			return 0;
		// Math.min puts the leftover pixels right of the seventh column into Sunday.
		int col = Math.min(x / w, 6), row = (y - 2 * TITLE_HEIGHT) / h;
		// If the month starts in column 2 (Wednesday), row 0 column 2 is day 1 and row 1 column 0
		// is day 6.
		int day = row * 7 + col - getFirstColumn() + 1;
		return (day >= 1 && day <= month.getActualMaximum(Calendar.DAY_OF_MONTH)) ? day : 0;
	}

	public void paintComponent(Graphics g) {
		Dimension size = getSize();
		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);
		int w = size.width / 7, h = (size.height - 2 * TITLE_HEIGHT) / 6;
		Font font = NCaseUI.getFont("Diary.dateFont", new Font("Arial", Font.PLAIN, 12));
		g.setFont(font.deriveFont(Font.BOLD, 14f));
		g.setColor(Color.darkGray);
		g.drawString(new SimpleDateFormat("MMMM yyyy").format(month.getTime()), 5, TITLE_HEIGHT - 6);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		Calendar c = (Calendar) month.clone();
		SimpleDateFormat dayName = new SimpleDateFormat("EEE");
		for (int col = 0; col < 7; col++) {
			// Each column is named after one of the first seven days. With first column 2, column
			// 0 uses day 6, a Monday.
			c.set(Calendar.DAY_OF_MONTH, 1 + (col - getFirstColumn() + 7) % 7);
			g.drawString(dayName.format(c.getTime()), col * w + 4, 2 * TITLE_HEIGHT - 6);
		}
		int first = getFirstColumn(), last = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= last; day++) {
			int cell = first + day - 1;
			int x = (cell % 7) * w, y = 2 * TITLE_HEIGHT + (cell / 7) * h;
			// Columns 5 and 6, Saturday and Sunday, are tinted red.
			g.setColor(cell % 7 > 4 ? new Color(255, 235, 235) : new Color(230, 238, 255));
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
			g.setColor(Color.gray);
			g.drawRect(x, y, w, h);
			g.setColor(Color.darkGray);
			g.drawString("" + day, x + 3, y + fm.getAscent());
			ArrayList lines = days[day];
			// These are the text rows left under the day number.
			int rows = (h - fm.getHeight()) / fm.getHeight();
			// With 3 rows and 5 bookings, two lines show and the third reads "+3...".
			for (int i = 0; lines != null && i < lines.size() && i < rows; i++) {
				// The last row that fits tells how many are left out.
				String text = (i == rows - 1 && lines.size() > rows) ? "+" + (lines.size() - i) + "..." : (String) lines.get(i);
				g.drawString(text, x + 3, y + fm.getAscent() + (i + 1) * fm.getHeight());
			}
		}
	}

	public void dispose() {
		actionHandler = null;
		days = null;
	}
}
