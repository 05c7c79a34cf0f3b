/*
 * Runs a filtered search over joined patient, study and series tables for series in the
 * RIS.LETTERS group, and fills the inherited list with one fixed-width text row per series.
 * doQuery reads each filter from the query parameters and appends a WHERE clause for each
 * non-empty one, collecting bind values in matching order. It then executes a prepared statement
 * and pads each result column to a set width. defaultFields gives each column's character range
 * within a row and defaultFieldNames its label; initFields passes both to the superclass, so the
 * widths used in doQuery must line up with those ranges. The list cannot be expanded into child
 * lists.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

/**
 * PJ-specific subclass to query letter series items.
 */
public class PJLetterQuery extends PJRisClient
{
	/**
	 * Column labels, parallel by index to defaultFields: entry i names the slice described by
	 * defaultFields[i].
	 */
	public static String [] defaultFieldNames =
	{
		"Patient Name",
		"DOB",
		"Patient ID",

		"Accession Number",
		"Study UID",

		"Series UID",
		"Series Status",
		"Body Part",
		"Series Date",
		"Series Time",
		"Series Description",
		"Series View",
		"Procedure",
		"Modality",

		"Study Status",

		"Other Patient IDs"
	};
	/**
	 * "start,end" character offsets, inclusive at both ends, of each column within a row built in
	 * doQuery. For example, "0,31" covers the name padded to 32 characters and "32,43" the DOB
	 * padded to 12. Each start is the previous end plus one, so a row is 474 characters long.
	 */
	public static String [] defaultFields =
	{
		"0,31",
		"32,43",
		"44,67",

		"68,91",
		"92,155",

		"156,219",
		"220,235",
		"236,251",
		"252,263",
		"264,273",
		"274,337",
		"338,353",
		"354,417",
		"418,433",

		"434,449",

		"450,473"
	};

	public PJLetterQuery(String serverName)
	{
		// No property table is passed on to the superclass.
		super(serverName, null);
	}
	public PJLetterQuery(String serverName, Hashtable props)
	{
		super(serverName, props);
	}

	public String getQueryProcess()
	{
		return "pjris-letters";
	}
	public int getLevel()
	{
		return 3;
	}
	public boolean isStudyList()
	{
		return false;
	}

	// This list cannot be expanded:
	public boolean isExpandable()
	{
		return false;
	}
	public boolean isExpandable(String query)
	{
		return false;
	}
	/**
	 * A no-op, matching isExpandable returning false; getExpansionInstance likewise returns no
	 * child list.
	 */
	public void expand(DefaultMutableTreeNode parentNode, int pos)
	{
	}
	public QueryListModel getExpansionInstance(String query)
	{
		return null;
	}

	public void initFields()
	{
		// Hands the fixed column layout and labels to the superclass.
		initFields(defaultFields, defaultFieldNames);
	}

	// update the contents of this list by executing the SQL query -- this is
	// where the work is done.
	public void doQuery(String query) throws QueryException
	{
		// Start time for lastQueryTook, computed at the end of a successful run.
		long startTime = System.currentTimeMillis();
		// Progress moves through 0, 1, 90 and 100 as the query is built, executed, read and
		// finished.
		percentThru = 0;

		// The list is marked as updating and cleared before the query runs. The flag is reset on
		// success and before a QueryException is thrown.
		setUpdating(true);
		removeAllElements();
		setQuery(query);

		// Every filter counts as absent when it is missing, the literal text "null", or blank.
		// Normalizing it to "" lets each later check test only length() > 0.
		String patID = getParameter("[0x0010][0x0020]");
		if (patID == null || patID.equals("null") || patID.trim().length() == 0)
		{
			patID = "";
		}
		String otherIDs = getParameter("[0x0010][0x1000]");
		if (otherIDs == null || otherIDs.equals("null") || otherIDs.trim().length() == 0)
		{
			otherIDs = "";
		}
		String accessionNumber = getParameter("[0x0008][0x0050]");
		if (accessionNumber == null || accessionNumber.equals("null") || accessionNumber.trim().length() == 0)
		{
			accessionNumber = "";
		}
		String patName = getParameter("[0x0010][0x0010]");
		if (patName == null || patName.equals("null") || patName.trim().length() == 0)
		{
			patName = "";
		}
		String patAddr = getParameter("[0x0010][0x1040]");
		if (patAddr == null || patAddr.equals("null") || patAddr.trim().length() == 0)
		{
			patAddr = "";
		}
		String patPhones = getParameter("[0x0010][0x2154]");
		if (patPhones == null || patPhones.equals("null") || patPhones.trim().length() == 0)
		{
			patPhones = "";
		}
		String patDOB = getParameter("[0x0010][0x0030]");
		// A lone "-" is also treated as absent for DOB, since it is a range with neither end.
		if (patDOB == null || patDOB.equals("null") || patDOB.equals("-") || patDOB.trim().length() == 0)
		{
			patDOB = "";
		}
		String patSex = getParameter("[0x0010][0x0040]");
		if (patSex == null || patSex.equals("null") || patSex.trim().length() == 0)
		{
			patSex = "";
		}
		String serDat = getParameter("[0x0008][0x0021]");
		if (serDat == null || serDat.equals("null") || serDat.trim().length() == 0)
		{
			serDat = "";
		}
		// the modality is matched against the study's modalities:
		String modality = getParameter("[0x0008][0x0060]");
		// A bare "*" would match any modality, so it is dropped like an empty filter.
		if (modality == null || modality.equals("null") || "*".equals(modality) || modality.trim().length() == 0)
		{
			modality = "";
		}
		String refPhys = getParameter("[0x0008][0x0090]");
		if (refPhys == null || refPhys.equals("null") || refPhys.trim().length() == 0)
		{
			refPhys = "";
		}
		String studyDes = getParameter("[0x0008][0x1030]");
		if (studyDes == null || studyDes.equals("null") || studyDes.trim().length() == 0)
		{
			studyDes = "";
		}
		String bodyPart = getParameter("[0x0018][0x0015]");
		if (bodyPart == null || bodyPart.equals("null") || bodyPart.trim().length() == 0)
		{
			bodyPart = "";
		}
		String stuPriv = getParameter("[0x0032][0x000a]");
		if (stuPriv == null || stuPriv.equals("null") || stuPriv.trim().length() == 0)
		{
			stuPriv = "";
		}
		String serPriv = getParameter("[0x0100][0x0410]");
		if (serPriv == null || serPriv.equals("null") || serPriv.trim().length() == 0)
		{
			serPriv = "";
		}

		// This sql query joins together all three levels:
		Connection conn = null;
		try
		{
			// The 16 selected columns are read back by position when rows are built, so their
			// order here fixes the order of the padded fields. Every filter below is appended as
			// another AND condition.
			String sql = "SELECT "+
				"PatientLevel.PatNam,"+
				"PatientLevel.PatBirDat,"+
				"PatientLevel.PatID,"+
				"StudyLevel.AccNum,"+
				"StudyLevel.StuInsUID,"+
				"SeriesLevel.SerInsUID,"+
				"SeriesLevel.Priv,"+
				"SeriesLevel.BodParExa,"+
				"SeriesLevel.SerDat,"+
				"SeriesLevel.SerTim,"+
				"SeriesLevel.SerDes,"+
				"SeriesLevel.ViePos,"+
				"SeriesLevel.ProNam,"+
				"SeriesLevel.Modality,"+
				"StudyLevel.Priv,"+
				"PatientLevel.OtherIDs"+
				" FROM PatientLevel,StudyLevel,SeriesLevel"+
				" WHERE SeriesLevel.StuParent=StudyLevel.StuInsUID"+
				" AND StudyLevel.PatParent=PatientLevel.PatID"+
				" AND SeriesLevel.GroupName='RIS.LETTERS'";
			// Values are bound in the order they are added, so each appended "?" must be paired
			// with exactly one addElement at the same point.
			Vector params = new Vector();
			if (patID.length() > 0)
			{
				// A "*" anywhere switches to LIKE with "%" wildcards; for example, "12*" becomes
				// LIKE '12%'. Otherwise the match is exact equality.
				if (patID.indexOf("*") >= 0)
				{
					sql += " AND PatientLevel.PatID LIKE ?";
					params.addElement(patID.replace('*', '%'));
				}
				else
				{
					sql += " AND PatientLevel.PatID=?";
					params.addElement(patID);
				}
			}
			if (otherIDs.length() > 0)
			{
				if (otherIDs.indexOf("*") >= 0)
				{
					sql += " AND PatientLevel.OtherIDs LIKE ?";
					params.addElement(otherIDs.replace('*', '%'));
				}
				else
				{
					sql += " AND PatientLevel.OtherIDs=?";
					params.addElement(otherIDs);
				}
			}
			if (patName.length() > 0)
			{
				// Name, address and phones always use LIKE, with both sides upper-cased, so a
				// value without "*" still needs an exact but case-insensitive match.
				sql += " AND UPPER( PatientLevel.PatNam ) LIKE ?";
				params.addElement(patName.replace('*', '%').toUpperCase());
			}
			if (patAddr.length() > 0)
			{
				sql += " AND UPPER( PatientLevel.PatAddr ) LIKE ?";
				params.addElement(patAddr.replace('*', '%').toUpperCase());
			}
			if (patPhones.length() > 0)
			{
				sql += " AND UPPER( PatientLevel.Phones ) LIKE ?";
				params.addElement(patPhones.replace('*', '%').toUpperCase());
			}
			if (patSex.length() > 0)
			{
				sql += " AND PatientLevel.PatSex=?";
				params.addElement(patSex.toUpperCase());
			}
			if (bodyPart.length() > 0)
			{
				int n;
				// "|" separates alternatives that are ORed inside parentheses. For example,
				// "CHEST|HAND*" yields AND ( BodParExa=? OR BodParExa LIKE ?) with the params
				// CHEST and HAND%.
				if (bodyPart.indexOf("|") > 0)
				{
					sql += " AND (";
					StringTokenizer st = new StringTokenizer(bodyPart, "|");
					for (n = 0; st.hasMoreTokens(); ++n)
					{
						String token = st.nextToken();
						if (n > 0)
							sql += " OR";
						if (token.indexOf("*") >= 0)
						{
							sql += " SeriesLevel.BodParExa LIKE ?";
							params.addElement(token.replace('*', '%'));
						}
						else
						{
							sql += " SeriesLevel.BodParExa=?";
							params.addElement(token);
						}
					}
					sql += ")";
				}
				else
				{
					if (bodyPart.indexOf("*") >= 0)
					{
						sql += " AND SeriesLevel.BodParExa LIKE ?";
						params.addElement(bodyPart.replace('*', '%'));
					}
					else
					{
						sql += " AND SeriesLevel.BodParExa=?";
						params.addElement(bodyPart);
					}
				}
			}
			// Values of one character are ignored, so a DOB filter needs at least two characters.
			if (patDOB.length() > 1)
			{
				String afterDate = null;
				String beforeDate = null;

				int n;
				// Accepted forms are "-D" (upper bound), "D-" (lower bound), "D1-D2" (inclusive
				// range) and a plain D (equality). The dates are normalized and inlined into the
				// SQL text rather than bound, and the parseInt checks gate what gets inlined. A
				// value that fails to parse is traced and its condition dropped, so the search
				// continues without a DOB filter.
				if ((n = patDOB.indexOf("-")) >= 0)
				{
					if (patDOB.startsWith("-"))
					{
						afterDate = NCaseUI.getNormalizedDate(patDOB.substring(n + 1), null);
						try
						{
							// The parsed number is discarded; only the exception matters.
							Integer.parseInt(afterDate);
							sql += " AND PatientLevel.PatBirDat<="+ afterDate;
						}
						catch (Exception ex)
						{
							NCaseUI.trace("PJLetterQuery", "doQuery: Invalid DOB="+ patDOB +" Ignored", 3);
						}
					}
					else if (patDOB.endsWith("-"))
					{
						beforeDate = NCaseUI.getNormalizedDate(patDOB.substring(0, n), null);
						try
						{
							Integer.parseInt(beforeDate);
							sql += " AND PatientLevel.PatBirDat>="+ beforeDate;
						}
						catch (Exception ex)
						{
							NCaseUI.trace("PJLetterQuery", "doQuery: Invalid DOB="+ patDOB +" Ignored", 3);
						}
					}
					else
					{
						// The value is split at the first dash, so "19800101-19891231" gives
						// PatBirDat>= the first normalized date AND <= the second.
						beforeDate = NCaseUI.getNormalizedDate(patDOB.substring(0, n), null);
						afterDate = NCaseUI.getNormalizedDate(patDOB.substring(n + 1), null);
						try
						{
							Integer.parseInt(beforeDate);
							Integer.parseInt(afterDate);
							sql += " AND PatientLevel.PatBirDat>="+ beforeDate +
								" AND PatientLevel.PatBirDat<="+ afterDate;
						}
						catch (Exception ex)
						{
							NCaseUI.trace("PJLetterQuery", "doQuery: Invalid DOB="+ patDOB +" Ignored", 3);
						}
					}
				}
				else
				{
					String theDate = NCaseUI.getNormalizedDate(patDOB, null);
					try
					{
						Integer.parseInt(theDate);
						sql += " AND PatientLevel.PatBirDat="+ theDate;
					}
					catch (Exception ex)
					{
						NCaseUI.trace("PJLetterQuery", "doQuery: Invalid DOB="+ patDOB +" Ignored", 3);
					}
				}
			}
			if (accessionNumber.length() > 0)
			{
				if (accessionNumber.indexOf("*") >= 0)
				{
					sql += " AND StudyLevel.accnum LIKE ?";
					params.addElement(accessionNumber.replace('*', '%'));
				}
				else
				{
					sql += " AND StudyLevel.accnum=?";
					params.addElement(accessionNumber);
				}
			}
			if (studyDes.length() > 0)
			{
				sql += " AND StudyLevel.StuDes LIKE ?";
				params.addElement(studyDes.replace('*', '%'));
			}
			if (stuPriv.length() > 0)
			{
				// A value with "|" becomes a single REGEXP pattern built by processRegexp. A
				// leading "!" negates the match only in the single-pattern branch, where it is
				// stripped and NOT LIKE is used.
				if (stuPriv.indexOf("|") > 0)
				{
					sql += " AND StudyLevel.Priv REGEXP ?";
					params.addElement(processRegexp(stuPriv));
				}
				else
				{
					if (stuPriv.startsWith("!"))
					{
						String stuPrivFind = stuPriv.substring(1);
						sql += " AND StudyLevel.Priv NOT LIKE ?";
						params.addElement(stuPrivFind.replace('*', '%'));
					}
					else
					{
						sql += " AND StudyLevel.Priv LIKE ?";
						params.addElement(stuPriv.replace('*', '%'));
					}
				}
			}
			if (serPriv.length() > 0)
			{
				if (serPriv.indexOf("|") > 0)
				{
					sql += " AND SeriesLevel.Priv REGEXP ?";
					params.addElement(processRegexp(serPriv));
				}
				else
				{
					if (serPriv.startsWith("!"))
					{
						String serPrivFind = serPriv.substring(1);
						sql += " AND SeriesLevel.Priv NOT LIKE ?";
						params.addElement(serPrivFind.replace('*', '%'));
					}
					else
					{
						sql += " AND SeriesLevel.Priv LIKE ?";
						params.addElement(serPriv.replace('*', '%'));
					}
				}
			}
			if (refPhys.length() > 0)
			{
				// The referring physician filter uses REGEXP for "|" alternatives, and LIKE for a
				// single value with "*" replaced by "%".
				if (refPhys.indexOf("|") > 0)
				{
					sql += " AND StudyLevel.RefPhyNam REGEXP ?";
					params.addElement(processRegexp(refPhys));
				}
				else
				{
					sql += " AND StudyLevel.RefPhyNam LIKE ?";
					params.addElement(refPhys.replace('*', '%'));
				}
			}
			if (modality.length() > 0)
			{
				int n;
				// Alternatives are ORed as for body part. Here a token uses LIKE only when its "*"
				// is after the first character; otherwise it is compared with "=".
				if (modality.indexOf("|") > 0)
				{
					sql += " AND (";
					StringTokenizer st = new StringTokenizer(modality, "|");
					for (n = 0; st.hasMoreTokens(); ++n)
					{
						String token = st.nextToken();
						if (n > 0)
							sql += " OR";
						if (token.indexOf("*") > 0)
						{
							sql += " StudyLevel.Modalities LIKE ?";
							params.addElement(token.replace('*', '%'));
						}
						else
						{
							sql += " StudyLevel.Modalities=?";
							params.addElement(token);
						}
					}
					sql += ")";
				}
				else
				{
					if (modality.indexOf("*") > 0)
					{
						sql += " AND StudyLevel.Modalities LIKE ?";
						params.addElement(modality.replace('*', '%'));
					}
					else
					{
						sql += " AND StudyLevel.Modalities=?";
						params.addElement(modality);
					}
				}
			}
			// The forms are "D1-D2", "D1-" and "-D2", or a single date. Unlike DOB, these values
			// are bound as given with no normalization. For example, "20200101-" adds only
			// SerDat>=? with 20200101.
			if (serDat.length() > 0 && !"-".equals(serDat))
			{
				int n;
				if ((n = serDat.indexOf("-")) >= 0)
				{
					String min = null;
					String max = null;
					if (n > 0)
					{
						min = serDat.substring(0, n);
						sql += " AND SeriesLevel.SerDat>=?";
						params.addElement(min);
					}
					max = serDat.substring(n + 1);
					if (max.length() > 0)
					{
						sql += " AND SeriesLevel.SerDat<=?";
						params.addElement(max);
					}
				}
				else
				{
					sql += " AND SeriesLevel.SerDat=?";
					params.addElement(serDat);
				}
			}
			// The connection is opened only after the SQL and its params are fully built.
			conn = openConnection();
			PreparedStatement statement = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); ++i)
			{
				// JDBC parameter indices start at 1.
				statement.setString(i + 1, (String) params.elementAt(i));
			}
			percentThru = 1;
			// If execute reports no result set, the list stays empty but the run still completes
			// normally.
			boolean hasResultSet = statement.execute();
			if (hasResultSet == true)
			{
				percentThru = 90;
				ResultSet rs = statement.getResultSet();
				while (rs.next())
				{
					// read a record of information:
					String time = NCaseUI.secondsSinceMidnightToTOD(rs.getInt(10));
					// Each width here must equal the length of the matching defaultFields range,
					// so changing one means changing the other.
					String entry = ListFields.padField(rs.getString(1), 32); // NAME=
					entry += ListFields.padField(rs.getString(2), 12); // DOB=
					entry += ListFields.padField(rs.getString(3), 24); // MRN=

					entry += ListFields.padField(rs.getString(4), 24); // ACC
					entry += ListFields.padField(rs.getString(5), 64); // STUUID=

					entry += ListFields.padField(rs.getString(6), 64); // SERUID=
					entry += ListFields.padField(rs.getString(7), 16); // STATUS=
					entry += ListFields.padField(rs.getString(8), 16); // BODYPART=
					entry += ListFields.padField(rs.getString(9), 12); // SERDATE=
					entry += ListFields.padField(time, 10); // SERTIME=
					entry += ListFields.padField(rs.getString(11), 64); // SDESC=
					entry += ListFields.padField(rs.getString(12), 16); // VIEWPOS=
					entry += ListFields.padField(rs.getString(13), 64); // PROC=
					entry += ListFields.padField(rs.getString(14), 16); // MODALITY=
					entry += ListFields.padField(rs.getString(15), 16); // STUSTATUS=

					entry += ListFields.padField(rs.getString(16), 24); // OTHER=
					// Adds the finished 474-character row to the list.
					addFixedElement(entry);
				}
				try
				{
					rs.close();
				}
				catch (Exception ignore)
				{
				}
			}
			try
			{
				statement.close();
			}
			catch (Exception ignore)
			{
			}
		}
		catch (Exception e)
		{
			// If openConnection was never reached, conn is null and the resulting exception is
			// swallowed here. The updating flag is cleared before rethrowing so the list is not
			// left marked as updating.
			try
			{
				conn.close();
			}
			catch (Exception ignore)
			{
			}
			setUpdating(false);
			throw new QueryException("PJLetterQuery:sql statement failed", e);
		}
		try
		{
			// Closes the connection after a successful run; close failures are ignored.
			conn.close();
		}
		catch (Exception ignore)
		{
		}

		percentThru = 100;
		// Elapsed time in seconds as a double; for example, 2350 ms gives 2.35.
		lastQueryTook = (System.currentTimeMillis() - startTime) / 1000.0;
		setUpdating(false);
	}
}
