package ncase.pop;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for mail header values.
 */
public class Utilities
{
	/**
	 * Strips one pair of enclosing double quotes, e.g. "a b" gives a b.
	 */
	public static String removeQuotes(String s)
	{
		// A lone quote character is left as it is, because two characters are needed.
		if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
			return s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * An RFC 822 date, e.g. Wed, 07 Dec 2005 13:51:26 +0000.
	 */
	public static String getFormattedDate(Date date)
	{
		// Locale.US keeps the day and month names in English whatever the default locale. The
		// offset is that of the default time zone.
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(date);
	}
}
