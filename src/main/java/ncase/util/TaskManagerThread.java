package ncase.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Superclass for s/w monitoring, notification or management operations
 */

public class TaskManagerThread extends Thread {

	private Calendar cal = null;
	protected boolean finishThread = false;
	protected boolean isRunning = false;
	/**
	 * In milliseconds: 90000 ms is 90 seconds.
	 */
	protected int refreshRate = 90000; // every 90 secs
	protected boolean debug = false;

	public void setRefreshRate(int i) {
		refreshRate = i;
	}

	public int getRefreshRate() {
		return refreshRate;
	}

	public void finishThread(boolean b) {
		finishThread=b;
	}

	public boolean isRunning() {
		return isRunning;
	}

	// just gets the current date and time as a Date
	protected Date getNow () {
		cal = Calendar.getInstance () ;
		return (cal.getTime());
	}

	// Gets the normalized date
	protected String getNowDate (Date d) {

		return(NCaseUI.getNormalizedDate(d));
	}

	// Gets the normalized time without the fractional part
	protected String getNowTime (Date d) {

		String s = NCaseUI.getNormalizedTime(d);
		// Drops fractional seconds, e.g. "12:30:05.123" becomes "12:30:05".
		if(s.indexOf(".") > -1)
			s = s.substring(0,s.indexOf("."));

		return(s);
	}

	public void setDebug(boolean b) { debug=b; }
}
