/*
 * Holds a fixed table of cancellation reasons, each row giving a code, a category and a display
 * text, and two static lookups over it. getCancelReasons lists the texts of one category in table
 * order, and getCodeForCancelReason maps a text, optionally prefixed by a bracketed category, back
 * to its code. It falls back to CAG0 when no row matches.
 */
package ncase.query;

import java.util.Vector;

import ncase.util.NCaseUI;

public class RisConstants
{
	private RisConstants()
	{
	}

	/**
	 * Texts repeat across categories ("Pregnant" appears under referrer, dept, patient and
	 * relation), so a lookup has to match category and text together.
	 */
	public static final String CancellationReasons[][] =
	{
		{"CAG1","other","Did Not Attend"},
		{"CAG2","other","Bad Weather"},
		{"CAG3","other","Act of God"},
		{"CAG4","other","Other"},
		{"CAV1","hold","On Hold (Insufficient Clinical info)"},
		{"CAV2","reject","Inappropriate"},
		{"CAV4","reject","Not Justified"},
		{"CAV11","reject","Patient Under Age"},
		{"CAV12","reject","Exam Not In Contract Casemix"},
		{"CAR1","referrer","Pregnant"},
		{"CAR2","referrer","No Longer Required"},
		{"CAR3","referrer","Ill Health"},
		{"CAR4","referrer","Alternative Arranged"},
		{"CAR5","referrer","Death"},
		{"CAR6","referrer","Other"},
		{"CAD1","dept","Equipment Unavailable"},
		{"CAD2","dept","Staff Unavailable"},
		{"CAD3","dept","Pharma Unavailable"},
		{"CAD4","dept","Pregnant"},
		{"CAD5","dept","Not Required"},
		{"CAD6","dept","Not Appropriate"},
		{"CAD7","dept","Not Possible"},
		{"CAD8","dept","Alternative Arranged"},
		{"CAD9","dept","Death"},
		{"CAD10","dept","Other"},
		{"CAP1","patient","Transport Problem"},
		{"CAP2","patient","Ill Health"},
		{"CAP3","patient","Pregnant"},
		{"CAP4","patient","Forgot Appointment"},
		{"CAP5","patient","Got Lost"},
		{"CAP6","patient","Refused"},
		{"CAP7","patient","Claustrophobia"},
		{"CAP8","patient","No Longer Required"},
		{"CAP9","patient","Alternative Arranged"},
		{"CAP10","patient","Other"},
		{"CAC1","relation","Transport Problem"},
		{"CAC2","relation","Ill Health"},
		{"CAC3","relation","Pregnant"},
		{"CAC4","relation","Refused"},
		{"CAC5","relation","No Longer Required"},
		{"CAC6","relation","Death"},
		{"CAC7","relation","Other"},
		{"CAG0","other","Unexpected Reason"},
	};

	public static String getCodeForCancelReason(String reason)
	{
		// Without a bracketed prefix the category stays "other", so "Bad Weather" alone gives
		// CAG2, while "Pregnant" alone matches no row.
		String category = "other";

		if (reason.startsWith("["))
		{
			int end = reason.indexOf("]");
			// A missing ']' gives -1, so the whole string, bracket included, is then matched under
			// category "other".
			if (end > 0)
			{
				category = reason.substring(1,end);
				// Skips the ']' and one character after it, so "[dept] Death" gives category
				// "dept" and reason "Death", which resolves to CAD9; if nothing follows ']',
				// substring throws StringIndexOutOfBoundsException.
				reason = reason.substring(end+2);
			}
		}

		for (int i=0; i<CancellationReasons.length; i++)
		{
			String r[] = CancellationReasons[i];
			if ((r[1].equalsIgnoreCase(category)) &&
				(r[2].equalsIgnoreCase(reason)))
			{
				return r[0];
			}
		}
		NCaseUI.trace("RisConstants",
			"getCodeForCancelReason<"+category+","+reason+"> Is Unknown",3);
		// CAG0 is itself a row in the table ("other", "Unexpected Reason").
		return "CAG0";
	}

	/**
	 * The category is matched case-insensitively, and an unknown category gives an empty array
	 * rather than null.
	 */
	public static String[] getCancelReasons(String category)
	{
		Vector results = new Vector();
		for (int i=0; i<CancellationReasons.length; i++)
		{
			String r[] = CancellationReasons[i];
			if (r[1].equalsIgnoreCase(category))
			{
				results.addElement(r[2]);
			}
		}
		String reasons[] = new String[results.size()];
		for (int i=0; i<reasons.length; i++)
		{
			reasons[i] = (String)results.elementAt(i);
		}
		return reasons;
	}
}
