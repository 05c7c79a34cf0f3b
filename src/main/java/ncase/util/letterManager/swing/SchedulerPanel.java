/*
 * Lets the user pick a schedule date and time. Two buttons toggle a calendar panel and a time
 * panel shown below each, and those panels report choices back through calendarOutput and
 * clockOutput. The chosen values are kept in dicomDate and dicomTime and echoed in the button
 * text, which updateUILocale rebuilds from them after a language change. Layout stacks only the
 * visible children, so showing or hiding a picker changes the panel's height.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import ncase.forms.calendar.CalendarEvent;
import ncase.forms.calendar.CalendarListener;
import ncase.forms.calendar.CalendarPanel;
import ncase.forms.calendar.TimeEvent;
import ncase.forms.calendar.TimeListener;
import ncase.forms.calendar.TimePanel;
import ncase.util.LocaleListener;

public class SchedulerPanel extends JPanel implements ActionListener, CalendarListener, TimeListener, LocaleListener
{
	protected CalendarPanel cal;
	protected TimePanel time;
	protected JButton dateSelect;
	protected JButton timeSelect;
	/**
	 * Empty until a time is chosen; updateUILocale treats an empty string as no time set.
	 */
	protected String dicomTime= "";
	/**
	 * Holds a normalized date once one is chosen; updateUILocale shows it only if
	 * NCaseUI.isNormalizedDate accepts it.
	 */
	protected String dicomDate= "";
	private Font preferredFont;

	public SchedulerPanel()
	{
		setLayout(null);
		setBackground(Color.white);
		preferredFont = new Font("Arial",1, 12);
		dateSelect = new JButton(ncase.util.NCaseUI.getTranslation("Select Date Schedule") + "...");
		dateSelect.addActionListener(this);
		timeSelect = new JButton(ncase.util.NCaseUI.getTranslation("Select Time Schedule") + "...");
		timeSelect.addActionListener(this);
		cal = new CalendarPanel("Date", new Color(202, 202, 254));
		cal.addCalendarListener(this);
		cal.setVisible(false);
		time = new TimePanel("Time", new Color(202, 202, 254));
		time.addTimeListener(this);
		time.setVisible(false);
		// Child order matters: each picker sits directly under the button that toggles it.
		add(dateSelect);
		add(cal);
		add(timeSelect);
		add(time);
	}

	public void updateUILocale()
	{
		cal.updateUILocale();
		if (ncase.util.NCaseUI.isNormalizedDate(dicomDate))
		{	
			dateSelect.setText(ncase.util.NCaseUI.getTranslation("Scheduled date") + " : " +  ncase.util.NCaseUI.getFormattedDate(dicomDate));
		}
		else
		{
			dateSelect.setText(ncase.util.NCaseUI.getTranslation("Select Date Schedule") + "...");		
		}
		if (dicomTime.length() > 0)
		{	
			timeSelect.setText(ncase.util.NCaseUI.getTranslation("Scheduled time") + " : " +  ncase.util.NCaseUI.getFormattedTime(dicomTime));
		}
		else
		{
			timeSelect.setText(ncase.util.NCaseUI.getTranslation("Select Time Schedule") + "...");		
		}
	}


	public Dimension getPreferredSize()
	{
		Dimension d = new Dimension(0, 0);
		for (int i = 0; i < getComponentCount(); i++)
		{
			Component comp = getComponent(i);
			if (comp.isVisible())
			{
				Dimension cd = comp.getPreferredSize();
				if (cd.width > d.width)
				{
					d.width = cd.width;
				}
				d.height += cd.height;
			}
		}
		// The gap allowance counts every child, hidden ones included, plus one, so with four
		// children 20 pixels are added even when both pickers are hidden.
		d.height += (getComponentCount() + 1) * 4;
		// Add in window borders
		d.width += 5 + 5;
		return d;
	}

	public void doLayout()
	{
		Dimension d = getSize();
		int y = 4;
		for (int i = 0; i < getComponentCount(); i++)
		{
			Component comp = getComponent(i);
			if (comp.isVisible())
			{
				Dimension cd = comp.getPreferredSize();
				// Each visible child spans the width less 5 pixels on each side at its preferred
				// height, with rows 4 pixels apart starting at y = 4.
				comp.setBounds(5, y, d.width - 10, cd.height);
				y += cd.height + 4;
			}
		}
	}

	public void calendarOutput(CalendarEvent e)
	{
		dicomDate = e.getNormalizedDate();
		dateSelect.setText(ncase.util.NCaseUI.getTranslation("Scheduled date") + " : " + e.getFormattedDate());
	}

	public void clockOutput(TimeEvent te)
	{
		// Appending to an empty string turns the time value into its string form for storage and
		// formatting.
		dicomTime = te.getDicomTime() + "";
		timeSelect.setText(ncase.util.NCaseUI.getTranslation("Scheduled time") + " : " + ncase.util.NCaseUI.getFormattedTime(dicomTime));
	}

	protected void setAllEnabled(boolean b)
	{
		dateSelect.setEnabled(b);
		timeSelect.setEnabled(b);
	}

	protected void setDateTime(String date, String time)
	{
		// The date is normalized before it is stored, the time is stored as given, and both button
		// labels switch to the scheduled form.
		dicomDate = ncase.util.NCaseUI.getNormalizedDate(date, null);
		dateSelect.setText(ncase.util.NCaseUI.getTranslation("Scheduled date") + " : " +  ncase.util.NCaseUI.getFormattedDate(dicomDate));
		dicomTime = time;
		timeSelect.setText(ncase.util.NCaseUI.getTranslation("Scheduled time") + " : " +  ncase.util.NCaseUI.getFormattedTime(dicomTime));
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource().equals(dateSelect))
		{
			cal.setVisible(!cal.isVisible());
		}
		if (e.getSource().equals(timeSelect))
		{
			time.setVisible(!time.isVisible());
		}
	}

}
