/*
 * Shows two spinners, hours 0 to 23 and minutes 0 to 55 in steps of 5, both starting from the
 * current clock time, with a colon label between them, all placed by hand in doLayout. Every
 * change of either spinner builds a Calendar for now at the chosen hour and minute and hands each
 * registered TimeListener its own TimeEvent of it.
 */
package ncase.forms.calendar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ncase.swing.LabelledPanel;
import ncase.util.NCaseUI;

/**
 * Time picker beside CalendarPanel: an hour and a minute spinner. Each change is passed to the
 * TimeListeners as a TimeEvent.
 */
public class TimePanel extends LabelledPanel implements ChangeListener {

	/**
	 * Created by the first addTimeListener; while it is null, spinner changes are not reported to
	 * anyone.
	 */
	private ArrayList		listeners;

	private JSpinner		hourSpinner;
	private JSpinner		minuteSpinner;
	private JLabel			separator;

	public TimePanel(String title, Color bgColor)	{
		super(title);

		listeners = null;

		setBgColor(bgColor);

		setLayout(null);

		Font font = NCaseUI.getFont("calendar.font", new Font("Arial", Font.BOLD, 12));
		Calendar now = Calendar.getInstance();

		hourSpinner = new JSpinner(new SpinnerNumberModel(now.get(Calendar.HOUR_OF_DAY), 0, 23, 1));
		hourSpinner.setEditor(new JSpinner.NumberEditor(hourSpinner, "00"));
		hourSpinner.setFont(font);
		hourSpinner.addChangeListener(this);
		add(hourSpinner);

		separator = new JLabel(":");
		separator.setFont(font);
		separator.setHorizontalAlignment(JLabel.CENTER);
		add(separator);

		// Minutes move in 5 minute steps, as in the diary's working week settings.
		minuteSpinner = new JSpinner(new SpinnerNumberModel(5 * (now.get(Calendar.MINUTE) / 5), 0, 55, 5));
		minuteSpinner.setEditor(new JSpinner.NumberEditor(minuteSpinner, "00"));
		minuteSpinner.setFont(font);
		minuteSpinner.addChangeListener(this);
		add(minuteSpinner);

		setSize(getPreferredSize());
	}

	public Dimension getPreferredSize()	{
		return new Dimension(200, 60);
	}

	public void doLayout()	{
		Dimension size = getSize();
		Insets insets = getInsets();
		// The two spinners share the width left after the insets and the 20 pixel separator; e.g.
		// width 200 with zero insets gives 90 each, the colon at x 90 and the minute spinner at x
		// 110.
		int w = (size.width - (insets.left + insets.right + 20)) / 2;
		int y = insets.top + 4;
		hourSpinner.setBounds(insets.left, y, w, 20);
		separator.setBounds(insets.left + w, y, 20, 20);
		minuteSpinner.setBounds(insets.left + w + 20, y, w, 20);
	}

	/**
	 * Returns false for a listener that is already registered, so no listener is called twice for
	 * one change.
	 */
	public boolean addTimeListener(TimeListener listener)	{
		if (listeners == null)
			listeners = new ArrayList();
		if (!listeners.contains(listener))
			return (listeners.add(listener));
		return false;
	}

	public void stateChanged(ChangeEvent evt)	{
		if (listeners == null)
			return;
		// Starts from the present moment, so the date, seconds and milliseconds are the current
		// ones; only the hour and minute come from the spinners.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, ((Integer) hourSpinner.getValue()).intValue());
		calendar.set(Calendar.MINUTE, ((Integer) minuteSpinner.getValue()).intValue());
		for (int j = 0; j < listeners.size(); j++)
			((TimeListener) listeners.get(j)).clockOutput(new TimeEvent(calendar, this));
	}

}
