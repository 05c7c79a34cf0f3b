/*
 * Accumulates statistics for one procedure: booked, attended and scanned counts, raw wait and scan
 * durations, and per-referrer counts kept in separate GP and non-GP tables. Callers fill the
 * public counters and arrays directly and call the three referrer methods as bookings, attendances
 * and scans occur. getFields first recomputes the averages, then formats one row whose columns
 * match ProcedureHeadings.
 */
package ncase.util;

import java.util.Hashtable;

public class ProcedureInfo
{
	/**
	 * Column order must match the indexes written by getFields, which sizes its result from this
	 * array.
	 */
	public static final String[] ProcedureHeadings = new String[]{"Code","Description","Booked",
		"Attended","Scanned","Wait Weeks","Time Errors","Wait Mins","Scan Mins","Total Mins"};

	public String code;
	public String name;
	public String modality;
	public int totalBooked;
	public int totalAttended;
	public int totalScanned;
	public double avWeeks =0;
	public double avWait=0;
	public double avScan=0;
	public double avTotalTime=0;
	public int scannedBeforeArrived=0;
	public int scanEndBeforeStart=0;
	public int[] waitTimes = new int[0];
	public int[] scanTimes = new int[0];
	public double[] waitWeeks = new double[0];
	// referrer -> int[3] counts: {booked, attended, scanned}
	private Hashtable gpReferrers;
	private Hashtable otherReferrers;


	public ProcedureInfo(String code, String name, String modality)
	{
		this.code=code;
		this.name=name;
		// Code UCORA always gets modality ECHO, whatever modality was passed in.
		if ("UCORA".equals(code)) modality = "ECHO";
		this.modality=modality;
	}

	public String toString()
	{
		return "Procedure="+code+","+name+",Booked="+totalBooked+",Attended="+
			totalAttended+",Scanned="+totalScanned;
	}

	/**
	 * Adds one to the booked slot (index 0) for the referrer, in the GP table when refType is
	 * exactly "GP" and otherwise in the other table; a null or blank referrer is ignored.
	 */
	public void addReferrer(String referrer, String refType)
	{
		boolean isGP = "GP".equals(refType);
		if (referrer == null || referrer.trim().length() == 0) return;
		Hashtable h = otherReferrers;
		if (isGP) h = gpReferrers;
		int[] data = new int[3];
		// The table is created lazily on first use; the local only becomes the field through the
		// assignment at the end of the method.
		if (h == null)
		{
			h = new Hashtable();
			data[0] = 1;
			h.put(referrer, data);
		}
		else
		{
			Object o = h.get(referrer);
			if (o == null)
			{
				data[0] = 1;
				h.put(referrer, data);
			}
			else 
			{
				data = (int[])o;
				data[0]++;
			}	
		}
		if (isGP) gpReferrers = h;
		else otherReferrers = h;
	}

	/**
	 * Returns null until a GP referrer has been recorded.
	 */
	public Hashtable getGPReferrers() { return gpReferrers; }

	/**
	 * Same as addReferrer but counts scans in index 2; a referrer first seen here gets an entry
	 * whose booked count is 0.
	 */
	public void referrerScanned(String referrer, String refType)
	{
		boolean isGP = "GP".equals(refType);
		if (referrer == null || referrer.trim().length() == 0) return;
		Hashtable h = otherReferrers;
		if (isGP) h = gpReferrers;
		int[] data = new int[3];
		if (h == null)
		{
			h = new Hashtable();
			data[2] = 1;
			h.put(referrer, data);
		}
		else
		{
			Object o = h.get(referrer);
			if (o == null)
			{
				data[2]= 1;
				h.put(referrer, data);
			}
			else 
			{
				data = (int[])o;
				data[2]++;
			}	
		}
		if (isGP) gpReferrers = h;
		else otherReferrers = h;
	}

	/**
	 * Counts attendances in index 1, with the same table choice and lazy creation as addReferrer.
	 */
	public void referrerAttended(String referrer, String refType)
	{
		boolean isGP = "GP".equals(refType);
		if (referrer == null || referrer.trim().length() == 0) return;
		Hashtable h = otherReferrers;
		if (isGP) h = gpReferrers;
		int[] data = new int[3];
		if (h == null)
		{
			h = new Hashtable();
			data[1] = 1;
			h.put(referrer, data);
		}
		else
		{
			Object o = h.get(referrer);
			if (o == null)
			{
				data[1]= 1;
				h.put(referrer, data);
			}
			else 
			{
				data = (int[])o;
				data[1]++;
			}
		}
		if (isGP) gpReferrers = h;
		else otherReferrers = h;
	}

	public String[] getFields()
	{
		calcAverages();
		String[] res = new String[ProcedureHeadings.length];
		res[0]=this.code;
		res[1]=this.name;
		res[2]=""+totalBooked;
		res[3]=""+totalAttended;
		res[4]=""+totalScanned;
		// Averages are truncated, not rounded, so 12.9 is shown as 12.
		res[5]=""+(int)avWeeks;
		// The Time Errors column joins two counts, so 2 and 0 give "2/0".
		res[6]=""+scannedBeforeArrived+"/"+scanEndBeforeStart;
		res[7]=""+(int)avWait;
		res[8]=""+(int)avScan;
		res[9]=""+(int)avTotalTime;
		return res;
	}

	// times are held in milliseconds; averages are in minutes
	private void calcAverages()
	{
		// When an array is empty, its average keeps its previous value, which starts at 0.
		if (waitWeeks.length > 0)
		{
			double tot = 0;
			for (int i=0; i<waitWeeks.length; i++) tot+=waitWeeks[i];
			avWeeks = tot / (double)waitWeeks.length;
		}

		if (waitTimes.length > 0)
		{
			double tot = 0;
			for (int i=0; i<waitTimes.length; i++) tot+=(double)waitTimes[i];
			// Converts milliseconds to minutes, so waits of 600000 and 1200000 give 1800000 /
			// (60000*2) = 15.
			avWait = (tot / (1000.0*60*waitTimes.length));
		}

		if (scanTimes.length > 0)
		{
			double totScan = 0;
			for (int i=0; i<scanTimes.length; i++) totScan+=(double)scanTimes[i];
			avScan = (totScan / (1000.0*60*scanTimes.length));
		}
		// The total is the sum of the two averages, not an average of per-record totals.
		avTotalTime = avScan + avWait;
	}
}
