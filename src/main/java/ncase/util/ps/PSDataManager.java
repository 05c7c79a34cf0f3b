package ncase.util.ps;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import ncase.util.DataSource;

/**
 * The data sources of the study statistics and the totals of the running search: studies and
 * images, study dates (yyyyMMdd), ages, sexes, studies by modality and by month ("Jan 2008").
 */
public class PSDataManager {

	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
			"Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	/** Upper ends of the age groups 0-3, 3-7, 7-12, 12-19, 19-25, 25-35, 35-50, 50-90; then 90+. */
	private static final int[] AGE_LIMITS = { 3, 7, 12, 19, 25, 35, 50, 90 };

	/**
	 * Keyed by name; a source added under an existing name replaces it.
	 */
	private static Hashtable sources = new Hashtable();

	public static String maxDate, minDate;
	public static int maxAge, minAge, mValue, fValue, oValue, qlmSize, imgSize;
	public static HashMap modMap, dateMap;
	public static int[] ageGrp;

	static {
		resetData();
	}

	public static synchronized void resetData() {
		maxDate = null;
		minDate = null;
		maxAge = -1;
		minAge = -1;
		mValue = 0;
		fValue = 0;
		oValue = 0;
		qlmSize = 0;
		imgSize = 0;
		modMap = new HashMap();
		dateMap = new HashMap();
		ageGrp = null;
	}

	/**
	 * Add a source: its name, query string, type, user, password and timeout.
	 */
	public static void addDataSource(String name, String queryString, String type, String user,
			String password, int timeout) {
		DataSource d = new DataSource();
		d.name = name;
		d.queryString = queryString;
		d.type = type;
		// The login is kept as "user:password".
		d.login = user + ":" + password;
		d.timeout = timeout;
		addDataSource(d);
	}

	public static void addDataSource(DataSource d) {
		sources.put(d.name, d);
	}

	public static DataSource getSource(String name) {
		return (DataSource) sources.get(name);
	}

	/**
	 * Count one study: Patient Name, Patient ID, Study ID, Accession Number, Sex, DOB, Study UID,
	 * Modalities, Source, AEs, Procedure, Study Description, Study Status, Study Date, Study
	 * Time, Path, Total Images.
	 */
	public static synchronized void increaseList(String[] study) {
		qlmSize++;
		// Nine counters: one per upper limit, plus 90 and over.
		if (ageGrp == null)
			ageGrp = new int[AGE_LIMITS.length + 1];
		try {
			// An image count that is not a number is skipped; the study still counts.
			imgSize += Integer.parseInt(study[16]);
		} catch (NumberFormatException e) {
		}

		// Anything but M or F, including an empty sex, counts as other.
		if (study[4].startsWith("M"))
			mValue++;
		else if (study[4].startsWith("F"))
			fValue++;
		else
			oValue++;

		// Modalities may be separated by backslash, slash, comma or space, e.g. "CT\PT" counts CT
		// and PT once each.
		StringTokenizer st = new StringTokenizer(study[7], "\\/, ");
		while (st.hasMoreTokens())
			count(modMap, st.nextToken());

		String date = study[13];
		// Without a full date, the date, month and age totals skip this study, though it is
		// counted above.
		if (date.length() < 8)
			return;
		// yyyyMMdd strings compare in date order.
		if (maxDate == null || date.compareTo(maxDate) > 0)
			maxDate = date;
		if (minDate == null || date.compareTo(minDate) < 0)
			minDate = date;
		int year = Integer.parseInt(date.substring(0, 4));
		int month = Integer.parseInt(date.substring(4, 6));
		count(dateMap, getMonth(month) + " " + year);

		String dob = study[5];
		if (dob.length() < 8)
			return;
		int age = year - Integer.parseInt(dob.substring(0, 4));
		// One year less while the birthday is still to come: study 20080315, birth 19800601 give
		// 28 - 1 = 27.
		if (date.substring(4, 8).compareTo(dob.substring(4, 8)) < 0)
			age--;
		if (maxAge < 0 || age > maxAge)
			maxAge = age;
		if (minAge < 0 || age < minAge)
			minAge = age;
		int g = 0;
		// An age equal to a limit goes to the next group: 3 counts in 3-7, 90 in 90+; a negative
		// age falls in the first group.
		while (g < AGE_LIMITS.length && age >= AGE_LIMITS[g])
			g++;
		ageGrp[g]++;
	}

	private static void count(HashMap map, String key) {
		Integer n = (Integer) map.get(key);
		map.put(key, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
	}

	/** The short name of a month, 1 to 12. */
	public static String getMonth(int month) {
		// month must be 1 to 12; 0 or 13 throws ArrayIndexOutOfBoundsException.
		return MONTHS[month - 1];
	}
}
