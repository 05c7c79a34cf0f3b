package ncase.swing.schedule;

import java.util.Calendar;
import java.util.Date;

import ncase.util.DateUtil;
import ncase.util.NCaseUI;

public class DateWindow {
	private long start;
	private int days;
	
	public DateWindow(){
		this(DateUtil.today(),1);
	}
	
	public DateWindow(long start,int days){
		// Passes through the normalized string so the stored start is reparsed as a date, dropping
		// any time of day.
		this(NCaseUI.getNormalizedDate(new Date(start)),days);
	}

	public DateWindow(String yyyymmdd,int days){
		start = DateUtil.convertDicomDateToSystemTime(yyyymmdd);
		this.days = days;
	}
	
	public DateWindow(Calendar cal,int days){
		this(NCaseUI.getNormalizedDate(cal.getTime()),days);
	}
	
	public Calendar getCalendarDate(){
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(start));
		return cal;
	}

	/** Normalized start date. */	
	public String getNormalizedStartDate(){
		return NCaseUI.getNormalizedDate(new Date(start));
	}
	
	/** Normalized end date (start of the last day in the window). */	
	public String getNormalizedEndDate(){
		// Offset is (days-1) calendar days, so a 1-day window gives the start date itself.
		return DateUtil.relativeDate(getNormalizedStartDate(), days-1);
	}

	public long getStart(){
		return start;
	}

	/** End of the window, exclusive: the start of the day after its last day. */
	public long getEnd(){
		Calendar end = getCalendarDate();
		end.add(Calendar.DAY_OF_MONTH, days);
		return end.getTimeInMillis();
	}
	
	public void setStartTime(Calendar cal){
		start = cal.getTime().getTime();
	}

	public int getDays() {		return days;	}
	
	public DateWindow stepDays(int inc){
		// Steps in 86400000 ms days; the long literal keeps the product from overflowing int.
		return new DateWindow(start + (inc * 86400000L),days);
	}
	
	public void setDays(int days) {		this.days = days;	}
	
	public boolean contains(String date){
		long millis = DateUtil.convertDicomDateToSystemTime(date);
		// End bound is start plus the full days count, exclusive, so a date exactly one window
		// length past start is not contained.
		return  millis >= start && millis < getEnd();
	}
}
