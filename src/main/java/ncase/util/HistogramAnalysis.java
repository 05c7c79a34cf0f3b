package ncase.util;

import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class HistogramAnalysis{

	// key is date of first entry...
	public long startTime;

	public int[]			totalBooked;
	public int[]			totalAttended;
	public int[]			totalScanned;
	public Vector[]			uniqueReferrers;

	/**
	 * Keeps one slot per day for duration days counted from firstDate.
	 */
	public HistogramAnalysis(Date firstDate, int duration){

		totalBooked = new int[duration];
		totalAttended = new int[duration];
		totalScanned = new int[duration];
		uniqueReferrers = new Vector[duration];
		startTime = firstDate.getTime();
	}

	/**
	 * Adds one event to the totals of its day; events outside the range are ignored.
	 */
	public void addEvent(	String refPhysician,
							boolean eventBooked, boolean eventAttended, boolean eventScanned,
							Date eventDate){

		try{
			// Whole days since startTime on the local clock (daylight saving shifts taken out),
			// rounded down; for example an event 1 hour before startTime gives day -1, which is
			// out of range and so ignored.
			TimeZone tz = TimeZone.getDefault();
			int day = (int)Math.floor((eventDate.getTime() + tz.getOffset(eventDate.getTime())
				- startTime - tz.getOffset(startTime)) / 86400000.0);

			if(eventBooked)		totalBooked[day] = totalBooked[day]+1;
			if(eventAttended)	totalAttended[day] = totalAttended[day]+1;
			if(eventScanned)	totalScanned[day] = totalScanned[day]+1;

			// Blank or null referrers are not counted; each name is counted once per day.
			if( refPhysician!=null &&
				refPhysician.trim().length() > 0){

				Vector v = uniqueReferrers[day];
				if(v == null){

					v = new Vector();
					uniqueReferrers[day] = v;
				}
				if(!v.contains(refPhysician)) v.addElement(refPhysician);
			}
		}catch(Exception ex){
		}
	}
}
