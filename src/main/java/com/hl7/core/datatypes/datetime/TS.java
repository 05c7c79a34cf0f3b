package com.hl7.core.datatypes.datetime;

import com.hl7.core.DataManager;

import java.util.Calendar;

import ncase.util.NCaseUI;

/**
 * This class implements Time Stamp datatype.
 */
public class TS
{
	private static final String CLASSNAME = "TS";
	
	// variables for message has been parsed
	private boolean original = false;
	// variables 
	private int	year = 0;
	private int	month = 0;
	private int	day = 0;
	private int	hour = 0;
	private int	minute = 0;
	private int	second = 0;
	/**
	 * Unlike DT, these fields start at 0, so year only differs from -1 when it is passed in.
	 */
	private int	miSecond = 0;
	private String timezone = "+0000";
	private String degree = null;
	// value for cached string after called getHL7String
	private String field = null;

	private TS()
	{
		setTimeStamp(Calendar.getInstance(), null, null);
	}
	
	/**
	 * Constructor for creating HL7 message instance
	 */
	public TS(String timezone, String degree)
	{
		setTimeStamp(Calendar.getInstance(), timezone, degree);
	}
	
	/**
	 * Constructor for parsing HL7 message instance
	 */
	public TS(String value, String compSP, String subCompSP)
	{
		parseMessage(value, compSP, subCompSP);
	}
	
	public TS(int year, int month, int day, int hour, int minute, int second, int miSecond, String timezone, String degree)
	{
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.miSecond = miSecond;
		this.timezone = timezone;
		this.degree = degree;
	}

	private void parseMessage(String message, String compSP, String subCompSP)
	{
		if (message != null)
		{
			original = true;
			field = message;
			// Component 1 is the precision, and component 0 is the date and time text.
			String[] result = DataManager.split(message, compSP);
			if (result.length > 1)
				degree = result[1];
			if (result.length > 0)
			{
				int length = result[0].length();
				try
				{
					// get year
					if (length > 3)
					{
						year = Integer.parseInt(result[0].substring(0,4));
					}
					// get month
					if (length > 5)
					{
						month = Integer.parseInt(result[0].substring(4,6));
					}
					// get day
					if (length > 7)
					{
						day = Integer.parseInt(result[0].substring(6,8));
					}
					// get hour and minute
					if (length > 11)
					{
						hour = Integer.parseInt(result[0].substring(8,10));
						minute = Integer.parseInt(result[0].substring(10,12));
					}
					// get second
					if (length > 13)
					{
						second = Integer.parseInt(result[0].substring(12,14));
					}
					// get time zone
					int start = -1;
					// The "+" offset is looked for first. A "-" is only searched for when no "+"
					// is found.
					if ((start = result[0].indexOf("+")) > -1 || (start = result[0].indexOf("-")) > -1)
					{
						timezone = result[0].substring(start);
					}
					// get millisecond
					int end = -1;
					if ((end = result[0].indexOf(".")) > -1) 
					{
						// When there is an offset, the fraction ends where the offset begins:
						// "20240307101500.25+0100" gives miSecond 250.
						String fraction;
						if (start > 0)
						{
							// remove time zone
							fraction = result[0].substring(end+1, start);
						}
						else
							fraction = result[0].substring(end+1);
						miSecond = Integer.parseInt(fraction);
						for (int i = fraction.length(); i < 3; i++)
							miSecond *= 10;
					}
						
				} catch (Exception e)
				{
					// Fields parsed before the failure keep their values, and later fields keep
					// their defaults.
					NCaseUI.trace(CLASSNAME, "parseMessage:" + e, 3);
				}
			}
			
			result = null;
		}
	}
	
	private void setTimeStamp(Calendar calendar, String timezone, String degree)
	{
		if (calendar == null)
			calendar = Calendar.getInstance();
		this.year = calendar.get(Calendar.YEAR);
		this.month = calendar.get(Calendar.MONTH)+1;
		this.day = calendar.get(Calendar.DAY_OF_MONTH); 
		this.hour = calendar.get(Calendar.HOUR_OF_DAY); 
		this.minute = calendar.get(Calendar.MINUTE); 
		this.second = calendar.get(Calendar.SECOND); 
		this.miSecond = calendar.get(Calendar.MILLISECOND);
		// The timezone may be null here, and encoding then leaves it out.
		this.timezone = timezone; 
		this.degree = degree;
	}

	/**
	 * Return year of the timestamp
	 */
	public int getYear()
	{
		return year;
	}
	
	/**
	 * Return month of the timestamp
	 */
	public int getMonth()
	{
		return month;
	}
	
	/**
	 * Return date of the timestamp
	 */
	public int getDay()
	{
		return day;
	}
	
	/**
	 * Return hour of the timestmap
	 */
	public int getHour()
	{
		return hour;
	}
	
	/**
	 * Return minute of the timestamp
	 */
	public int getMinute()
	{
		return minute;
	}
	
	/**
	 * Return second of the timestamp
	 */
	public int getSecond()
	{
		return second;
	}
	
	/**
	 * Return millisecond of the timestamp
	 */
	public int getMiSecond()
	{
		return miSecond;
	}
	
	/**
	 * Return time zone of the timestamp
	 */
	public String getTimezone()
	{
		return timezone;
	}
	
	/**
	 * Return degree of precision of the timestamp
	 */
	public String getDegree()
	{
		return degree;
	}
	
	/**
	 * Encode data of this timestamp to HL7 message string, appropriate string building
	 * will be applied if the string is not a parsed message, or return parsed string
	 * 
	 * @param Component separator
	 * @para Sub-component separator  (not used)
	 */
	public String getHL7String(String compSP, String subCompSP)
	{
		if (original)
			return field;
		
		if (year != -1)
		{
			field = year+"";
			field += (month < 10 ? "0"+month : month+"");
			field += (day < 10 ? "0"+day : day+"");
			field += (hour < 10 ? "0"+hour : hour+"");
			field += (minute < 10 ? "0"+minute : minute+"");
			field += (second < 10 ? "0"+second : second+"");
			// format miliseconds
			if (miSecond < 10)
				field += ".00" + miSecond+"0";
			else if (miSecond < 100)
				field += ".0" + miSecond+"0";
			else if (miSecond < 1000)
				field += "." + miSecond+"0";
			else
				field += "." + miSecond+"";
			// add timezone
			if (timezone != null)
				field += timezone;
			// add degree
			if (degree != null)
				field += compSP + degree;
		} else
		{
			return "\"\"";
		}
		
		return field;
	}
	
	// Factory method to create instances of TS
	public static TS newInstance()
	{
		return new TS();
	}
	
	// Factory method to create instances of TS
	public static TS newInstance(String date, String compSP, String subCompSP)
	{
		// All three strings must be non-null, or the result is null.
		if (date != null && compSP != null && subCompSP != null)
			return new TS(date, compSP, subCompSP);
		
		return null;
	}
	
	// Factory method to create instances of TS
	public static TS newInstance(String timezone, String degree)
	{
		return new TS(timezone, degree);
	}

	public static TS newInstance(int year, int month, int day, int hour, int minute,
				 		   		int second, int miSecond, String timezone, String degree)
	{
		return new TS(year, month, day, hour, minute, second, miSecond, timezone, degree);
	}

	/**
	 * Main methods for testing only
	 */
	public static void main(String args[])
	{
	}

}
