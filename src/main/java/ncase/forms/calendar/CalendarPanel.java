/*
 * Shows a month grid with a month combo box and a year spinner, all placed by hand in doLayout.
 * Changing either selector, or turning the mouse wheel, calls generateDayPanel to refill the 42
 * day labels for the chosen month and year. Clicking a day label builds a Calendar from the
 * selected year, the selected month and that label's number, then sends it to every registered
 * CalendarListener. updateUILocale rebuilds every child through createUI, so month and weekday
 * names follow the current default locale.
 */
package ncase.forms.calendar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ncase.swing.LabelledPanel;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class CalendarPanel extends LabelledPanel implements ActionListener, ChangeListener, MouseListener, MouseWheelListener, LocaleListener {

	/**
	 * Registered CalendarListener objects in order of registration; stays null until the first
	 * addCalendarListener call.
	 */
	private ArrayList		listeners;

	/**
	 * Day cells indexed [column][row]: column 0 is Monday and column 6 is Sunday, and rows are the
	 * six week lines of the month.
	 */
	private JLabel[][]	dayLabel;
	private JLabel[]		daysOfWeek;
	private JComboBox		monthSelect;
	private JSpinner		yearSpinner;
	private Border			dayBorder;

	public CalendarPanel(String title, Color bgColor)	{
		super(title);

		listeners = null;

		setBgColor(bgColor);

		// Null layout: doLayout sets every child's bounds itself from the panel size.
		setLayout(null);

		// Wheel turns over the panel itself step the month and roll the year; see mouseWheelMoved.
		addMouseWheelListener(this);

		createUI();
	}

	// :::::::::::::::::::::::::::::::::::::::::::::::
	// Protected methods
	// :::::::::::::::::::::::::::::::::::::::::::::::
	protected void createUI()	{
		// Starts from today, so the selectors open on the current month and year; this also runs
		// again on each locale change, which resets any earlier selection.
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		// Pinning the day to 1 keeps each month change below valid: with day 31, setting the month
		// to February would roll over into March.
		calendar.set(Calendar.DATE, 1);

		// Create JComboBox for the months
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
		String[] months = new String[12];
		Font monthFont = NCaseUI.getFont("calendar.font", new Font("Arial", Font.BOLD, 12));
		for (int j = 0; j < months.length; j++)	{
			calendar.set(Calendar.MONTH, j);
			months[j] = monthFormat.format(calendar.getTime());
			// canDisplayUpTo returns -1 only when the font can draw the whole name, so any other
			// value means a glyph is missing and another font is requested by key and sample text.
			if (monthFont.canDisplayUpTo(months[j]) >= 0)
				monthFont = NCaseUI.getCapableFont("calendar.font", months[j], monthFont);
		}
		monthSelect = new JComboBox(months);
		monthSelect.setFont(monthFont);
		monthSelect.setForeground(Color.DARK_GRAY);
		monthSelect.setOpaque(false);
		monthSelect.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		monthSelect.setSelectedIndex(month);
		monthSelect.addActionListener(this);
		monthSelect.addMouseWheelListener(this);
		add(monthSelect);

		// Create JSpinner for the year
		yearSpinner = new JSpinner();
		// The pattern shows the year as plain digits with no grouping separator.
		yearSpinner.setEditor(new JSpinner.NumberEditor(yearSpinner, "0000"));
		yearSpinner.setFont(monthFont);
		yearSpinner.setForeground(Color.DARK_GRAY);
		yearSpinner.setOpaque(false);
		yearSpinner.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		yearSpinner.setValue(new Integer(year));
		yearSpinner.addChangeListener(this);
		yearSpinner.addMouseWheelListener(this);
		add(yearSpinner);

		// Create the labels for the days of the week
		daysOfWeek = new JLabel[7];
		SimpleDateFormat weekFormat = new SimpleDateFormat("EEE");
		// Starting at day 1 of the current month, the loop walks seven consecutive days, so each
		// weekday is formatted once whatever weekday the month begins on.
		String language = Locale.getDefault().getLanguage();
		Date date = calendar.getTime();
		for (int j = 0; j < daysOfWeek.length; j++)	{
			// Maps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) to a Monday-first column: Monday
			// (2+5)%7 = 0, Saturday (7+5)%7 = 5, Sunday (1+5)%7 = 6.
			int idx = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % daysOfWeek.length;
			String dayOfWeek = weekFormat.format(date);
			String d;
			// For these languages the header is the last character of the short weekday name; for
			// all others it is the first.
			if ("iw".equals(language) || "ar".equals(language) || "fa".equals(language) || "ur".equals(language) || "zh".equals(language))
				d = dayOfWeek.substring(dayOfWeek.length() - 1);
			else
				d = dayOfWeek.substring(0, 1);
			daysOfWeek[idx] = new JLabel(d);
			daysOfWeek[idx].setFont(monthFont);
			// Columns 5 and 6, Saturday and Sunday, are drawn red.
			if (idx > 4)
				daysOfWeek[idx].setForeground(Color.RED);
			else
				daysOfWeek[idx].setForeground(Color.DARK_GRAY);
			daysOfWeek[idx].setHorizontalAlignment(JLabel.CENTER);
			daysOfWeek[idx].setVerticalAlignment(JLabel.CENTER);
			add(daysOfWeek[idx]);
			// Advances one day of 86,400,000 ms and feeds it back to the calendar, so the next
			// pass reads DAY_OF_WEEK from the new date.
			date.setTime(date.getTime() + 24 * 60 * 60 * 1000);
			calendar.setTime(date);
		}

		// Create the calendar's 42 days
		dayBorder = BorderFactory.createLineBorder(Color.GRAY);
		// Six rows of seven fit any month: a 31-day month starting on Sunday fills rows 0 to 5.
		dayLabel = new JLabel[7][6];
		for (int i = 0; i < 6; i++)	{
			for (int j = 0; j < 7; j++)	{
				dayLabel[j][i] = new JLabel();
				dayLabel[j][i].setFont(monthFont);
				dayLabel[j][i].setHorizontalAlignment(JLabel.CENTER);
				dayLabel[j][i].setVerticalAlignment(JLabel.CENTER);
				dayLabel[j][i].addMouseListener(this);
				add(dayLabel[j][i]);
			}
		}

		// Must run after all labels exist, because it writes into dayLabel.
		generateDayPanel(year, month);

		setSize(getPreferredSize());
	}

	// :::::::::::::::::::::::::::::::::::::::::::::::
	// Public methods
	// :::::::::::::::::::::::::::::::::::::::::::::::
	public Dimension getPreferredSize()	{
		// Fixed 200x200; createUI sizes the panel to this before any layout.
		return new Dimension(200, 200);
	}

	public void doLayout()	{

		// Resize Calendar
		Dimension size = getSize();
		Insets insets = getInsets();

		// Seven rows share the height: the weekday header plus six weeks, after the insets and a
		// 24-pixel strip (20-pixel selectors plus a 4-pixel gap). Seven columns take width/8 each,
		// so half a column stays free on each side.
		int h = (size.height - (insets.top + insets.bottom + 6 * 4)) / 7;
		int w = (size.width - (insets.left + insets.right)) / 8;
		// Skips layout while the panel is too small for usable cells, for example before it has
		// been given a size.
		if (w <= 4 || h <= 4)
			return;

		// The month combo gets five ninths of the width left after the side margins. With a
		// 200x200 panel and no insets: w = 25, h = (200-24)/7 = 25, mw = 5*175/9 = 97 and cw = 12,
		// so the year spinner starts at x 109 and is 200-(24+97) = 79 wide.
		int mw = 5 * (size.width - (insets.left + insets.right + w)) / 9;
		int ch = insets.top + 4;
		int cw = insets.left + w / 2;

		// Resize the month and year selectors
		monthSelect.setBounds(cw, ch, mw, 20);
		yearSpinner.setBounds(cw + mw, ch, size.width - (2 * cw + mw), 20);

		// Resize the day labels
		ch += 24;

		for (int j = 0; j < 7; j++)	{
			daysOfWeek[j].setBounds(cw + j * w, ch, w, h);
			for (int i = 0; i < 6; i++)
				dayLabel[j][i].setBounds(cw + j * w, ch + (i + 1) * h, w, h);
		}
	}

	// :::::::::::::::::::::::::::::::::::::::::::::::
	// Private methods
	// :::::::::::::::::::::::::::::::::::::::::::::::
	private int getYearValue()	{
		// Every setValue in this class passes an Integer, matching this cast.
		return ((Integer) yearSpinner.getValue()).intValue();
	}

	/**
	 * month is 0-based, like Calendar.MONTH and the combo index.
	 */
	private void generateDayPanel(int year, int month)	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, 1);
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int x = 0;
		int y = 0;
		// Clears and hides every cell first, so cells outside the month, including a sixth row the
		// previous month used, keep no old numbers.
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 7; j++)	{
				dayLabel[j][i].setText("");
				dayLabel[j][i].setVisible(false);
			}
		// Places day i+1 in its weekday column and moves to the next row only after a Sunday. A
		// month beginning on Sunday puts the 1st alone at the end of row 0 and the 2nd at row 1,
		// column 0.
		for (int i = 0; i < days; i++)	{
			int day = calendar.get(Calendar.DAY_OF_WEEK);
			// Monday-first columns, Sunday ends the row
			x = (day == 1) ? 6 : day - 2;
			dayLabel[x][y].setText(calendar.get(Calendar.DATE) + "");
			dayLabel[x][y].setVisible(true);
			y = (day == 1) ? y + 1 : y;
			// Sets the next day number directly; on the last pass this is one past the month's
			// end, which the lenient Calendar rolls into the next month but is never read.
			calendar.set(Calendar.DATE, i + 2);
		}
	}

	/**
	 * Nothing is built when no listener was ever added. The Calendar keeps the current time of
	 * day; only year, month and day come from the selectors and the clicked label.
	 */
	private void fireCalendarEvent(int date)	{
		if (listeners != null)	{
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, getYearValue());
			calendar.set(Calendar.MONTH, monthSelect.getSelectedIndex());
			calendar.set(Calendar.DATE, date);

			// Each listener gets its own CalendarEvent, but all of them are made from the same
			// Calendar instance.
			for (int j = 0; j < listeners.size(); j++)	{
				CalendarListener listener = (CalendarListener) listeners.get(j);
				listener.calendarOutput(new CalendarEvent(calendar, this));
			}
		}
	}

	// :::::::::::::::::::::::::::::::::::::::::::::::
	// Event Listener registration methods
	// :::::::::::::::::::::::::::::::::::::::::::::::
	public void setDate(int year, int month)	{
		// month is 1-based here, unlike the combo index. Each change notifies actionPerformed or
		// stateChanged, which redraws the grid.
		monthSelect.setSelectedIndex(month - 1);
		yearSpinner.setValue(new Integer(year));
	}

	/**
	 * Creates the list on first use; a listener already present is not added twice, and that call
	 * returns false.
	 */
	public boolean addCalendarListener(CalendarListener listener)	{
		if (listeners == null)
			listeners = new ArrayList();
		if (!listeners.contains(listener))
			return (listeners.add(listener));
		return false;
	}

	/**
	 * Returns false when no listener was ever added or this one is not registered.
	 */
	public boolean removeCalendarListener(CalendarListener listener)	{
		if (listeners == null)
			return false;
		return (listeners.remove(listener));
	}

	// :::::::::::::::::::::::::::::::::::::::::::::::
	// Interfaces implementation
	// :::::::::::::::::::::::::::::::::::::::::::::::
	public void actionPerformed(ActionEvent evt)	{
		Object source = evt.getSource();
		// Refills the grid from the current year and the newly selected month.
		if (source.equals(monthSelect))
			generateDayPanel(getYearValue(), monthSelect.getSelectedIndex());
	}

	public void stateChanged(ChangeEvent evt)	{
		Object source = evt.getSource();
		if (source.equals(yearSpinner))
			generateDayPanel(getYearValue(), monthSelect.getSelectedIndex());
	}

	public void mouseWheelMoved(MouseWheelEvent evt)	{

		Object source = evt.getSource();

		// The month steps by the rotation, and wrapping past either end also moves the year by the
		// rotation: December (11) turned one notch gives 12, which becomes January (0) of the next
		// year.
		if (source.equals(this))	{

			int val = monthSelect.getSelectedIndex() + evt.getWheelRotation();

			if (val < 0)	{
				val = 11;
				yearSpinner.setValue(new Integer(getYearValue() + evt.getWheelRotation()));
			}
			else if (val > 11)	{
				val = 0;
				yearSpinner.setValue(new Integer(getYearValue() + evt.getWheelRotation()));
			}

			monthSelect.setSelectedIndex(val);

		}
		else if (source.equals(monthSelect))	{

			// Wheel over the month combo wraps the month within the same year and leaves the year
			// spinner unchanged.
			int val = monthSelect.getSelectedIndex() + evt.getWheelRotation();

			if (val < 0)
				val = 11;
			else if (val > 11)
				val = 0;

			monthSelect.setSelectedIndex(val);

		}
		else if (source.equals(yearSpinner))
			yearSpinner.setValue(new Integer(getYearValue() + evt.getWheelRotation()));

	}

	public void mouseClicked(MouseEvent evt)	{

		if (!isEnabled())
			return;

		Object source = evt.getSource();

		if (source instanceof JLabel)	{
			// Day labels are registered with this listener in createUI, and their text is the day
			// number written by generateDayPanel.
			int day = Integer.parseInt(((JLabel) source).getText());
			fireCalendarEvent(day);
		}

	}

	public void mouseEntered(MouseEvent evt)	{

		if (!isEnabled())
			return;

		Object source = evt.getSource();

		// The hover frame marks the day under the pointer; mouseExited removes it again.
		if (source instanceof JLabel)
			((JLabel) source).setBorder(dayBorder);

	}

	public void mouseExited(MouseEvent evt)	{

		if (!isEnabled())
			return;

		Object source = evt.getSource();

		if (source instanceof JLabel)
			((JLabel) source).setBorder(null);

	}

	public void mousePressed(MouseEvent evt)	{

		super.mousePressed(evt);

	}

	public void mouseReleased(MouseEvent evt)	{}

	/**
	 * Rebuilds every child from scratch so names are formatted in the new default locale;
	 * registered listeners are kept because the list is not touched.
	 */
	public void updateUILocale()	{
		removeAll();
		createUI();
		// Lays out the new children at once, since they start with no bounds.
		doLayout();
		repaint();
	}

	public void dispose()	{
		// The catch absorbs the NullPointerException thrown when no listener was ever added and
		// the list is still null.
		try	{
			listeners.clear();
		}
		catch (Exception ex)	{}
		listeners = null;
		// Detaches the panel from each day label before dropping the references.
		try	{
			for (int i = 0; i < 6; i++)
				for (int j = 0; j < 7; j++)	{
					dayLabel[j][i].removeMouseListener(this);
					dayLabel[j][i] = null;
				}
		}
		catch (Exception ex)	{}
		dayLabel = null;
		daysOfWeek = null;
		monthSelect = null;
		yearSpinner = null;
		dayBorder = null;
		removeAll();
	}
	
	/**
	 * Propagates to every child. The mouse handlers also check isEnabled, so a disabled panel
	 * ignores clicks and hover.
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		
		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setEnabled(b);
		}
	}

}
