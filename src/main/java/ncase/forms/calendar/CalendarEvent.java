package ncase.forms.calendar;

import java.util.Calendar;

import ncase.util.NCaseUI;

/**
 * Holds the date of a calendar at creation time; the source is the picker.
 */
public class CalendarEvent	{

	private Calendar	calendar;

	public CalendarEvent(Calendar calendar, Object source)	{

		// A copy, so later changes to the caller's calendar do not move this date.
		this.calendar = (Calendar) calendar.clone();

	}

	public Calendar getCalendar()	{

		// Another copy, so a caller cannot change the date this event holds.
		return (Calendar) calendar.clone();

	}

	public int getYear()	{

		return calendar.get(Calendar.YEAR);

	}

	/**
	 * One-based, 1 is January.
	 */
	public int getMonth()	{

		// Calendar.MONTH counts from 0, so 1 is added.
		return calendar.get(Calendar.MONTH) + 1;

	}

	public int getDayOfMonth()	{

		return calendar.get(Calendar.DAY_OF_MONTH);

	}

	/**
	 * The date as yyyymmdd, for example 2 March 2007 gives 20070302.
	 */
	public String getNormalizedDate()	{

		int month = getMonth();
		int day = getDayOfMonth();

		// Month and day are padded to two digits; without it, 2 March 2007 would give 200732.
		return getYear() + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day;

	}

	/**
	 * The date in the user's date format.
	 */
	public String getFormattedDate()	{

		return NCaseUI.getFormattedDate(calendar.getTime());

	}

}
