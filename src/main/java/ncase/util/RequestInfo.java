/*
 * Accumulates booking counts and request-to-booking times for one code, then renders them as one
 * table row whose cells line up with BookingsHeadings.
 */
package ncase.util;

/**
 * <p>Utility access class for maintaining booking data.</p>
 */

public class RequestInfo
{
	/**
	 * The order of these values is the same as the headings.
	 */
	
	public static final String[] BookingsHeadings =
	{
		"Code",
		"Description",
		"Requested",
		"Booked",
		"Rejected",
		"Cancelled",
		"Waiting",
		"Date Errors",
		"Average Request To Booking Time (Days)",
	};

	public String code;
	public String name;
	public String modality;
	public int totalRequested;
	public int totalBooked;
	public int totalRejected;
	public int totalCancelled;
	public int totalWaiting;
	public int errors;
	
	public double timeFromReqToBooked = 0.0;
	public double longestTimeFromReqToBooked = 0.0;
	
	public RequestInfo(String code, String name, String modality)
	{
		this.code = code;
		this.name = name;
		
		// The code UCORA always gets modality ECHO, whatever modality was passed in.
		if ("UCORA".equals(code))
			modality = "ECHO";
			
		this.modality = modality;
	}
	
	public String[] getFields()
	{
		String[] fields = new String[BookingsHeadings.length];
		fields[0] = code;
		fields[1] = name;
		fields[2] = totalRequested+""; 
		fields[3] = totalBooked+"";
		fields[4] = totalRejected+"";
		fields[5] = totalCancelled+"";
		fields[6] = totalWaiting+"";
		fields[7] = errors+"";
				
		// The average is total days divided by bookings and truncated, e.g. 25.0 over 4 bookings
		// gives "6 (Max=...)"; with no bookings the cell stays blank instead of dividing by zero.
		if (totalBooked>0)
			fields[8] = ""+(int)(timeFromReqToBooked/totalBooked)+" (Max="+longestTimeFromReqToBooked+")"; 
		else
			fields[8] = ""; 
	
		return fields;
	}
}
