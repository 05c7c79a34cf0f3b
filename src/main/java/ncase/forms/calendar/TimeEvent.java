/*
 * Holds the hour (0-23) and minute taken from a Calendar, plus the event source, for delivery to
 * TimeListener callbacks.
 */
package ncase.forms.calendar;

import java.util.Calendar;

public class TimeEvent	{

	private Object	source;
	private int	 	hour;
	private int	 	minute;

	public TimeEvent(Calendar calendar, Object source)	{

		this.source = source;

		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

	}

	public int getHour()	{

		return hour;

	}

	public int getMinute()	{

		return minute;

	}

	/**
	 * Zero-pads both fields, e.g. hour 9 and minute 5 give "09:05".
	 */
	public String getDigital24HourTime()	{

		String h = "";
		String m = "";

		if (hour < 10)
			h = "0" + hour;
		else
			h = hour + "";

		if (minute < 10)
			m = "0" + minute;
		else
			m = minute + "";

		return h + ":" + m;

	}

	/**
	 * Packs the time as HHMMSS with seconds 0, e.g. hour 9 and minute 5 give 90500.
	 */
	public int getDicomTime()	{

		return (hour * 10000 + minute * 100);

	}

	public Object getSource()	{

		return source;

	}

}
