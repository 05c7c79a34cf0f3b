/*
 * Maps single-letter status codes to display names, icon files and a category through the
 * ATTRIBUTES table, whose rows hold code, name and category. The lookups scan that table in order.
 * getStatusNames and getStatusIcons turn a string of codes into arrays ordered by table position,
 * and getUserAttributes filters rows by category. The lookups are static and share only the
 * constant table.
 */
package ncase.swing;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.Icon;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * Handles a list of status attributes
 */

public class StatusAttributes {

	// --- Constants ---

	private static final String SYSTEM_ATTR = "sys";
	/**
	 * Category tags stored in the third column of each ATTRIBUTES row; getUserAttributes filters
	 * on them.
	 */
	private static final String USER_ATTR = "user";
	private static final String REPORT_ATTR = "report";
	private static final String REPORT_STATUS_ATTR = "status";
	private static final String LETTER_ATTR = "letter";
	private static final String SERIES_ATTR = "series";

	// --- Usable Attributes ---

	public static final String PROCESSED = "A";
	/**
	 * Codes are case-sensitive, so upper- and lower-case letters are distinct statuses, such as
	 * "R" for REPORTED and "r" for READ.
	 */
	public static final String BURNED = "B";
	public static final String DISPATCHED = "D";
	public static final String FAILED = "F";
	public static final String MDT = "M";
	public static final String PROTECTED = "P";
	public static final String REPORTED = "R";
	public static final String APPOINTMENT = "S";
	public static final String TEACHING = "T";
	public static final String UNREAD = "U";
	public static final String ACCOUNTED = "V";
	public static final String PENDING = "W";
	public static final String URGENT = "X";

	public static final String APPROVED = "a";
	public static final String CANCELLED = "c";
	public static final String SUPERCEDED = "d";
	public static final String POST_PROCESSED = "f";
	public static final String NEW = "n";
	public static final String PRELIM_REPORT = "p";
	public static final String RETRY = "q";
	public static final String READ = "r";
	public static final String SCHEDULED = "s";
	public static final String VERIFIED = "v";
	public static final String REFERRED = "x";

	// --- Limits ---

	public static final int MAX_STUDY_ATTRIBUTES = 9;
	public static final int MAX_SERIES_ATTRIBUTES = 9;

	// --- Defaults ---

	/**
	 * The list of statuses.
	 */

	private static final String[][] ATTRIBUTES = {//
			{ URGENT, "Urgent", USER_ATTR }, // #1
			{ POST_PROCESSED, "Post Processed", USER_ATTR }, // #2
			{ REPORTED, "Has Report", REPORT_ATTR}, // #3
			{ PRELIM_REPORT, "Report is Interim", REPORT_STATUS_ATTR}, // #4
			{ APPROVED, "Report is Approved", REPORT_STATUS_ATTR}, // #5
			{ TEACHING, "Report is Teaching", REPORT_STATUS_ATTR}, // #6
			{ VERIFIED, "Report is Verified", REPORT_STATUS_ATTR}, // #7
			{ MDT, "MDT", USER_ATTR}, // #8
			{ REFERRED, "Referred", USER_ATTR}, // #9
			{ PENDING, "Pending", LETTER_ATTR}, // #10
			{ SCHEDULED, "Scheduled", LETTER_ATTR}, // #11
			{ FAILED, "Failed", LETTER_ATTR}, // #12
			{ PROCESSED, "Processed", LETTER_ATTR}, // #13
			{ RETRY, "Retry", LETTER_ATTR}, // #14
			{ CANCELLED, "Cancelled", LETTER_ATTR}, // #15
			{ SUPERCEDED, "Superceded", SERIES_ATTR}, // #16
			{ PROTECTED, "Protected", SYSTEM_ATTR}, // #17
			{ UNREAD, "Unread", SYSTEM_ATTR}, // #18
			{ READ, "Read", SYSTEM_ATTR}, // #19
			{ NEW, "New", SYSTEM_ATTR}, // #20
			{ ACCOUNTED, "Accounted", SYSTEM_ATTR}, // #21
			{ APPOINTMENT, "Appointment Made", SYSTEM_ATTR}, // #22
			{ BURNED, "Burned to cd", SYSTEM_ATTR}, // #23
			{ DISPATCHED, "Report Sent", SYSTEM_ATTR}, // #24
	};

	// --- Constructor ---

	/**
	 * Creates a new list of attributes
	 */

	public StatusAttributes(String source) {
		super();
	}

	// --- LIST MANIPULATION ---

	/**
	 * Gets a list of user attributes
	 * 
	 * @param argIncludeReport include report statuses?
	 */

	public static String[][] getUserAttributes(boolean argIncludeReport) {
		// Rows keep table order. With false only Urgent, Post Processed, MDT and Referred remain;
		// with true the Has Report row and the four report-status rows join in their table places.
		// The returned rows are the table's own arrays, so changing them changes later lookups.
		Vector vec = new Vector();
		String[] tmp;
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			tmp = ATTRIBUTES[i];
			if (USER_ATTR.equals(tmp[2])
					|| (argIncludeReport && (REPORT_ATTR.equals(tmp[2]) || REPORT_STATUS_ATTR
							.equals(tmp[2])))) {
				vec.addElement(tmp);
			}
		}
		String[][] ret = new String[vec.size()][];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (String[]) vec.elementAt(i);
		}
		return ret;
	}

	/**
	 * Gets array of status names from a string of status codes
	 */

	public static String[] getStatusNames(String argStatusCodes) {
		if (argStatusCodes == null) {
			return null;
		}
		// There is one slot per input character, filled in table order rather than input order, so
		// "rX" gives Urgent then Read. A repeated code yields its name once per occurrence, and a
		// code absent from the table fills no slot, which leaves a null at the end of the array.
		String[] ret = new String[argStatusCodes.length()];
		String code;
		int idx = 0;
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			for (int j = 0; j < ret.length; j++) {
				code = argStatusCodes.substring(j, j + 1);
				if (code.equals(ATTRIBUTES[i][0])) {
					ret[idx] = getNameOf(code);
					if (ret[idx] == null) {
						ret[idx] = "Unknown";
					}
					idx++;
				}
			}
		}
		return ret;
	}

	/**
	 * Gets array of status icons from a string of status codes
	 */

	public static Icon[] getStatusIcons(String argStatusCodes) {
		if (argStatusCodes == null) {
			return null;
		}
		Icon[] ret = new Icon[argStatusCodes.length()];
		String code;
		// Slots follow the same table order and trailing-null rule as getStatusNames. Each icon
		// found is wrapped in an 18 by 18 Thumbnail, and a missing icon leaves a null in its slot.
		Dimension d = new Dimension(18, 18);
		int idx = 0;
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			for (int j = 0; j < ret.length; j++) {
				code = argStatusCodes.substring(j, j + 1);
				if (code.equals(ATTRIBUTES[i][0])) {
					ret[idx] = getIconFor(code);
					if (ret[idx] != null) {
						ret[idx] = new Thumbnail(ret[idx]);
						((Thumbnail) ret[idx]).setPreferredSize(d);
					}
					idx++;
				}
			}
		}
		return ret;
	}

	/**
	 * Gets the icon for an attribute
	 */

	public static Icon getIconFor(String argCode) {
		String[] tmp = getEntryFor(argCode);
		if (tmp == null) {
			// Every code not in the table shares one fallback icon.
			return NCaseUI.getIcon("status/unknown.gif");
		}
		// The file name is the lower-cased display name, so URGENT gives "status/urgent.gif" and
		// POST_PROCESSED gives "status/post processed.gif", space included.
		return NCaseUI.getIcon("status/" + tmp[1].toLowerCase() + ".gif");
	}

	/**
	 * Gets the pretty name of an attribute
	 */

	public static String getNameOf(String argCode) {
		String[] tmp = getEntryFor(argCode);
		if (tmp == null) {
			// Unknown codes come back unchanged as their own name.
			return argCode;
		} else {
			return tmp[1];
		}
	}

	/**
	 * Gets the entry for a status
	 */

	private static String[] getEntryFor(String argCode) {
		String[] tmp;
		// The first row whose code equals argCode wins, and a null argCode matches no row.
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			tmp = ATTRIBUTES[i];
			if (tmp[0].equals(argCode)) {
				return tmp;
			}
		}
		return null;
	}

}
