/*
 * Converts and compares dates held as yyyyMMdd strings, producing epoch milliseconds, shifted
 * dates, day counts, age labels and short timestamp codes. Parsing uses SimpleDateFormat in the
 * default time zone. Formatting and time-string conversion are passed to NCaseUI. Many methods
 * absorb parse failures and return a fallback, such as -1, false, the input or an empty string.
 */
package ncase.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil
{
	public static String dicomDateFormat = "yyyyMMdd";

	private DateUtil() {} // prevent instantiation

	/**
	 * The date is parsed as local midnight; null or unparsable input gives -1.
	 */
	public static long convertDicomDateToSystemTime(String dicomDate)
	{
		long ret;
		SimpleDateFormat sdf2;

		sdf2 = new SimpleDateFormat(dicomDateFormat);
		try
		{
			ret = sdf2.parse(dicomDate).getTime();
		}
		catch(Exception e)
		{
			ret = -1;
		}
		return ret;
	}
	public static long convertDicomDateToSystemTime(String dicomDate,String dicomTime)
	{
		return convertDicomDateToSystemTime(dicomDate) +
			NCaseUI.getTimeInMillisecs(dicomTime);
	}
	/**
	 * The value is split after its eight date digits, and a short time part is right-padded with
	 * zeros, so "1430" becomes "143000". Null input, or input of eight characters or fewer, gives
	 * -1.
	 */
	public static long convertDicomDateTimeToSystemTime(String dicomDateTime)
	{
		String timeString;

		if(dicomDateTime != null && dicomDateTime.length() > 8)
		{
			timeString = dicomDateTime.substring(8);
			if(timeString.length() < 6)
			{
				timeString = (timeString + "000000").substring(0,6);
			}
			return convertDicomDateToSystemTime
				( dicomDateTime.substring(0,8),
					timeString);
		}
		else
			return -1;
	}
	/**
	 * Shifting through Calendar lets month and year boundaries roll over; on a parse failure the
	 * method logs and returns the input.
	 */
	public static String relativeDate(String yyyymmdd,int numDays)
	{
		String ret = "";
		SimpleDateFormat sdf;
		Date d;

		sdf = new SimpleDateFormat(dicomDateFormat);
		try
		{
			d = sdf.parse(yyyymmdd);
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			cal.add(Calendar.DAY_OF_MONTH, numDays);
			ret = NCaseUI.getNormalizedDate(cal.getTime());
		}
		catch(Exception e)
		{
			System.out.println("DateUtil.relativeDate <"
				+yyyymmdd+","+numDays+"> "+e);
			ret = yyyymmdd;
		}
		return ret;
	}
	/**
	 * Fixed-width yyyyMMdd integers sort in date order, so an integer comparison decides. Null,
	 * empty or non-numeric input gives false.
	 */
	public static boolean isHistoric(String yyyymmdd)
	{
		try
		{
			if(yyyymmdd == null || yyyymmdd.length() < 1)
				return false;
			int iYYYYMMDD = Integer.parseInt(yyyymmdd);
			return iYYYYMMDD < Integer.parseInt(today());
		}
		catch(Exception e)
		{
			NCaseUI.trace("DateUtil", "isHistoric["+yyyymmdd+"]", 3);
			return false;
		}
	}
	public static boolean dayIsBefore(String yyyymmdd1, String yyyymmdd2)
	{
		try
		{
			int i1 = Integer.parseInt(yyyymmdd1);
			int i2 = Integer.parseInt(yyyymmdd2);
			return i1 < i2;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	public static Date relativeTime(String dicomDate, String dicomTime, int secondsPast)
	{
		long 	ret;

		ret =	convertDicomDateToSystemTime(dicomDate, dicomTime);
		// Widening to long before multiplying lets 3,000,000 seconds become 3,000,000,000 ms
		// without wrapping past the int limit of 2,147,483,647.
		return new Date(ret + (1000 * (long) secondsPast));
	}
	public static String today()
	{
		String ymd;

		ymd = NCaseUI.getNormalizedDate(new Date(System.currentTimeMillis()));

		return ymd;
	}
	public static String currentTime()
	{
		String hms;

		hms = NCaseUI.getNormalizedTime(new Date(System.currentTimeMillis()));

		return hms;
	}
	public static String now()
	{
		String ret;
		Date now;

		// A single clock read feeds both parts, so the date and the time cannot fall on opposite
		// sides of midnight.
		now = new Date(System.currentTimeMillis());
		ret =
			NCaseUI.getNormalizedDate(now)+
			NCaseUI.getNormalizedTime(now);

		return ret;
	}
	public static String yesterday(String dateString)
	{	
		return relativeDate(dateString, -1);
	}
	public static String tomorrow(String dateString)
	{
		return relativeDate(dateString, 1);
	}
	public static boolean isToday(String dicomDate)
	{
		String today;
		boolean ret;

		today = NCaseUI.getNormalizedDate(
			new Date(System.currentTimeMillis()));

		ret = today.equals(dicomDate);

		return ret;
	}
	public static boolean isToday(Date date)
	{
		return isToday(NCaseUI.getNormalizedDate(date));
	}

	/**
	 * Counts days inclusively. Null gives 0, and no dash or a leading dash gives 1. A side that
	 * fails to parse counts as now. Because of abs, order does not matter: consecutive days give 1
	 * + 1 = 2.
	 */
	public static int getDateRange(String dateRangeString)
	{
		int ret, dash;
		long dStart, dEnd;
		SimpleDateFormat sdf2;

		if(dateRangeString == null)
			return 0;

		ret = 0;
		if((dash = dateRangeString.indexOf("-")) <= 0)
			return 1;

		dStart = dEnd = System.currentTimeMillis();

		sdf2 = new SimpleDateFormat(dicomDateFormat);
		try
		{
			dStart = sdf2.parse(dateRangeString.substring(0, dash)).getTime();
		} catch(Exception e) { }
		try
		{
			dEnd = sdf2.parse(dateRangeString.substring(dash+1)).getTime();
		} catch(Exception e) { }

		// The zone offsets are added so that a daylight saving change in the span does not leave it
		// an hour short of whole days.
		TimeZone tz = TimeZone.getDefault();
		ret = (int) Math.abs(((double) (dEnd + tz.getOffset(dEnd) - dStart - tz.getOffset(dStart))) / (24*60*60*1000)) + 1;

		return ret;
	}
	public static Date getTimeOfDay(String HHmmss, long millisecsPast)
	{
		Date ret;
		long ts;
		SimpleDateFormat sdf2;

		sdf2 = new SimpleDateFormat(dicomDateFormat);
		try
		{
			ts = sdf2.parse(HHmmss).getTime();
			ret = new Date(ts + millisecsPast);
		} catch(Exception e) { ret = null; }

		return ret;
	}

	/**
	 * If no Date comes back, setTime(null) throws inside the try and the calendar keeps the
	 * current time.
	 */
	public static Calendar getCalendar(String yyyymmdd)
	{
		Calendar cal = Calendar.getInstance();
		try
		{
			Date d = getTimeOfDay(yyyymmdd, 0);
			cal.setTime(d);
		} catch (Exception e) { }
		return cal;
	}


	/**
	 * Returns whole seconds, positive when lagTime is later.
	 */
	public static int timeDifference(String leadTime, String lagTime)
	{
		int diff;

		diff = (int)((NCaseUI.getTimeInMillisecs(lagTime)
				-
			NCaseUI.getTimeInMillisecs(leadTime))/1000);

		return diff;
	}

	public static String getHexEncodedTimeStamp()
	{
		return getHexEncodedTimeStamp(false);
	}
	/**
	 * Encodes year modulo 50, month, day, hour and minute as one character each, and adds a sixth
	 * from time characters 4 to 6 when the flag is set.
	 */
	public static String getHexEncodedTimeStamp(boolean millisecs)
	{
		String ret;
		String today;

		today = today();
		ret = getCharEncodedNumber(Integer.parseInt(today.substring(2, 4)) % 50);
		ret += getCharEncodedNumber(Integer.parseInt(today.substring(4,6)));
		ret += getCharEncodedNumber(Integer.parseInt(today.substring(6)));
		today = NCaseUI.getNormalizedTime(
			new Date(System.currentTimeMillis()));
		ret += getCharEncodedNumber(Integer.parseInt(today.substring(0, 2)));
		ret += getCharEncodedNumber(Integer.parseInt(today.substring(2, 4)));
		if(millisecs)
			ret += getCharEncodedNumber(Integer.parseInt(today.substring(4, 6)));

		return ret;
	}

	/**
	 * 0 to 9 become digits, 10 to 35 become letters from 'A', and 36 and up become lowercase
	 * letters from 'b', with I, O, i, l and o replaced. So 12 gives "C" and 36 gives "b".
	 */
	private static String getCharEncodedNumber(int i)
	{
		String ret;

		if(i > 9)
		{
			i -= 10;
			if(i > 25)
			{ // start lowercase
				i -= 25;
				char c[] = new char[1];
				c[0] = (char)('a'+i);
				if(c[0] == 'i') c[0] = 'w';	// get rid of confusing ones
				else if(c[0] == 'l') c[0] = 'x';
				else if(c[0] == 'o') c[0] = 'y';

				ret = new String(c);
			}
			else
			{
				char c[] = new char[1];;
				c[0] = (char)('A'+i);
				if(c[0] == 'I') c[0] = 'W';	// but zero will stay
				else if(c[0] == 'O') c[0] = 'X';

				ret = new String(c);
			}
		}
		else
		{
			ret = ""+i;
		}
		return ret;
	}

	/**
	 * Ages are compared as year*12 + month totals, so the day is ignored. A birth in month index
	 * 10 with now in index 1 of the next year gives diff 3, which shows months. Ages of 1 to 119
	 * years show years. Unparsable dates, the current month, future dates and ages of 120 years or
	 * more give "".
	 */
	public static String getAgeString( String dicomBirthDate ) {
		String returnString = "";
		SimpleDateFormat dicomFormat = new SimpleDateFormat( NCaseUI.dicomDateFormat );
		Date birthDate = null;
		try {
			birthDate = dicomFormat.parse( dicomBirthDate );
		} catch( Exception e ) { birthDate = null; }

		// If we were able to parse the birthdate, try and generate the age string.
		if( birthDate != null ) {
			Calendar nowCal = Calendar.getInstance();
			Calendar birthCal = Calendar.getInstance();
			birthCal.setTime( birthDate );

			int nowCombined = (nowCal.get( Calendar.YEAR )*12)+nowCal.get( Calendar.MONTH);
			int birthCombined = (birthCal.get( Calendar.YEAR )*12)+birthCal.get( Calendar.MONTH);

			int diff = nowCombined - birthCombined;
			int years = diff / 12;

			// Create strings for age.
			if( years > 0 && years < 120 )
				returnString = NCaseUI.getTranslation( "Age" )+": "+years;
			else if( years == 0 ) {
				if( diff > 0 && diff < 12 )
					returnString = NCaseUI.getTranslation( "Age" )+": "+diff+" "+NCaseUI.getTranslation( "Months" );
				else if( diff == 0 && nowCombined > birthCombined )
					returnString = " "+NCaseUI.getTranslation( "Age" )+": "+NCaseUI.getTranslation( "Less than 1 Month" );
			}
		}
		return returnString;
	}
}
