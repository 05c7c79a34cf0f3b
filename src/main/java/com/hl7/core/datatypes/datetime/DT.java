package com.hl7.core.datatypes.datetime;

import com.hl7.core.DataManager;

import java.util.Calendar;

/**
 * This class implements Date datatype.
 */
public class DT
{
	private static final String CLASSNAME = "DT";
	
	// variables for message has been parsed
	private boolean original = false;
	// variables 
	private int	year = -1;
	/**
	 * Each of year, month and day stays -1 until set, and getHL7String treats a year of -1 as "no
	 * value".
	 */
	private int	month = -1;
	private int	day = -1;
	// value for cached string after called getHL7String
	private String field = null;
	
	/**
	 * Default constructor
	 */
	protected DT()
	{
	}
	
	/**
	 * Constructor for parsing message
	 */
	protected DT(String date)
	{
		// A null date leaves every part at -1 and original false, so encoding gives the HL7 null
		// "".
		parseMessage(date);
	}
	
	/**
	 * Constructor for HL7 message
	 */
	public DT(int year, int month, int day)
	{
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	/**
	 * Constructor for HL7 message
	 */
	public DT(Calendar calendar)
	{
		if (calendar == null)
			calendar = Calendar.getInstance();
		
		this.year = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added to keep the month in the range 1 to 12.
		this.month = calendar.get(Calendar.MONTH)+1;
		this.day = calendar.get(Calendar.DAY_OF_MONTH); 
	}
	
	private void parseMessage(String date)
	{
		if (date != null)
		{
			original = true;
			field = date;
			int length = date.length();
			try
			{
				// Parts are read in order as YYYY, MM, DD, so "2024" sets only the year and
				// "202403" sets the year and month.
				if (length > 3)
					year = Integer.parseInt(date.substring(0,4));
				if (length > 5)
					month = Integer.parseInt(date.substring(4,6));
				if (length > 7)
					day = Integer.parseInt(date.substring(6));
			} catch (Exception e)
			{
				DataManager.logging("EXPT", CLASSNAME, "parseMessage", "Fail to parse string to integer");
				if (DataManager.DEBUG)
				{
					DataManager.logging("EXPT", CLASSNAME, "parseMessage", "Excpetion Message Start =================");
					e.printStackTrace();
					DataManager.logging("EXPT", CLASSNAME, "parseMessage", "Excpetion Message End ===================");
				}
			}
		}
	}
	
	/**
	 * Return year of the day
	 */
	public int getYear()
	{
		return year;
	}
	
	/**
	 * Return month of the day
	 */
	public int getMonth()
	{
		return month;
	}
	
	/**
	 * Return date of the day
	 */
	public int getDay()
	{
		return day;
	}
	
	/**
	 * Encode data of this date to HL7 message string, appropriate string building
	 * will be applied if the string is not a parsed message, or return parsed string
	 * 
	 * @param Component separator
	 * @para Sub-component separator  (not used)
	 */
	public String getHL7String(String compSP, String subCompSP)
	{
		// A parsed value is given back exactly as it was received, whatever the getters return.
		if (original)
			return field;
		
		if (year != -1)
		{
			field = year+"";
			if (month != -1)
			{
				// The month and day are padded to two digits, so year 2024, month 3 and day 7
				// encode as "20240307".
				field += (month < 10 ? "0"+month : month+"");
				if (day != -1)
					field += (day < 10 ? "0"+day : day+"");
			}
		} else
		{
			return "\"\"";
		}
		
		return field;
	}
	
	
	// Factory method to create instances of DT
	public static DT newInstance()
	{
		return new DT(Calendar.getInstance());
	}

	/**
	 * Factory method to create instances of DT
	 */
	public static DT newInstance(String date)
	{
		// A null date gives null, not an empty DT.
		if (date != null)
			return new DT(date);
		
		return null;
	}
	
	// Factory method to create instances of DT
	public static DT newInstance(int year, int month, int day)
	{
		return new DT(year, month, day);
	}

	
	/**
	 * Main methods for testing only
	 */
	public static void main(String args[])
	{
	}

}
