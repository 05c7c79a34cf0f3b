package ncase.query;

import java.util.Hashtable;
import java.util.StringTokenizer;

import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

/**
 * The HL7WorklistQuery reads the worklist orders from the OrderTable
 * It extends the <code>HL7ListModel</code> class
 */
public class HL7WorklistQuery extends HL7ListModel
{
	/** Default field set names */
	public static String[] defaultFieldNames = {
					"Patient ID", "Patient Name", "DOB", "Sex",
					"Other Patient IDs","Address", "Postcode", "Phone",
					"Other Patient Names","Accession Number",
					"Procedure Code", "Procedure", "Station", "Station AE",
					"Study Date","Study Time","Site", "Request Date",
					"Booked Date", "Referrer Code","Referrer","Status",
					"Modalities", "Study UID","Coding Scheme",
					"Study ID","Referral Source","Study Comments",
					"Booked By", "Confirmed By","Duration","External Ref" };

	/** Default Field set group */
	public static String[] defaultFields = {
					"0,31","32,71","72,81","82,91",                //4
					"92,115","116,215","216,231","232,295",        //8
					"296,327","328,343","344,359","360,391",       //12
					"392,423","424,439","440,453", 			   //15
					"454,463", "464,495", "496,509",			   //18
					"510,523", "524,539", "540,563",		       //21
					"564,587", "588,619", "620,683",		       //24
					"684,715", "716,731", "732,795",		   	   //27
					"796,923","924,987","988,1051",			       //30
					"1052,1067", "1068,1099"						       //32
	};

	/** Create a new <code>HL7WorklistQuery</code> object for an empty query
	 *
	 * @param theURL (String)URL to the database
	 */
	public HL7WorklistQuery(String theURL)
	{
		super (theURL, null);
	}

	/** Create a new <code>HL7WorklistQuery</code> object for a specific query
	 *
	 * @param theURL (String)URL to the database
	 * @param theParams (Hastable) Query parameters
	 */
	public HL7WorklistQuery(String theURL, Hashtable theParams)
	{
		super(theURL, theParams);
	}

	/** DataModel type of HL7 query */
 	public String getQueryProcess() { return "hl7-wl"; }

	/** Level of the query returns (PATIENT, STUDY, SERIES, <b> or IMAGE</b>) */
	public int getLevel() { return 2; }

	/** returns true as the query is for a list of studies */
	public boolean isStudyList() { return true; }

	/**
	 * Default HL7 is not expandable
	 * @return false
	 */
	public boolean isExpandable() { return false; }

	/**
	 * Default HL7 is not expandable
	 * @param item (String) the item's UID (or null)
	 * @return false
	 */
	public boolean isExpandable(String item) { return false; }

	/** Initialise fieldnames and order for the list header */
	public void initFields()
	{
		// Field names and ranges are paired by position. Both arrays must keep the same length and
		// order, and getDBFieldIndex relies on the order of the names.
		initFields(defaultFields, defaultFieldNames);
	}

	/**
	 * Carry out a HL7 query.
	 * @param update (String) the query to run, null if disposed
	 * @throws QueryException if an error occurs during the query, the
	 *  cause is passed up
	 */
	public void doQuery(String update) throws QueryException
	{
		// A null query is taken to mean the model was disposed. It returns before any state
		// changes, so the previous results stay.
		if (update == null) {
			NCaseUI.trace("HL7WorklistQuery", "doQuery is null, disposed?", 3);
			return; //we're probably disposed
		}
		long start = System.currentTimeMillis();
		percentThru = 0;
		setUpdating(true);
		// Old rows are cleared before the new query runs, so a failed query leaves the list empty.
		removeAllElements(); //clear the previous results
		setQuery(update);
		//make sure our syncronisation is ok
		synchronized (lock) {
			if (codeCache == null) {
				listProcedures(); //fill the code cache
			}
		}
		//read the search parameters, missing values count as empty
		String patParent = getParameter("[0x0010][0x0020]");
		// The literal text "null", blanks and missing values all mean no filter. For modality and
		// station a lone "*" also means no filter, and for DOB a lone "-" does too.
		if (patParent == null || patParent.equals("null") || patParent.trim().length() == 0) {
			patParent = ""; //default for searching
		}
		String patMatch = getParameter("[0x0010][0x0010]");
		if (patMatch == null || patMatch.equals("null") || patMatch.trim().length() == 0) {
			patMatch = ""; //default for searching
		}
		String pAddr = getParameter("[0x0010][0x1040]");
		if (pAddr == null || pAddr.equals("null") || pAddr.trim().length() == 0) {
			pAddr = ""; //default for searching
		}
		String pPhone = getParameter("[0x0010][0x2154]");
		if (pPhone == null || pPhone.equals("null") || pPhone.trim().length() == 0) {
			pPhone = ""; //default for searching
		}
		String birDate = getParameter("[0x0010][0x0030]");
		if (birDate == null || birDate.equals("null") || birDate.equals("-") || birDate.trim().length() == 0) {
			birDate = ""; //default for searching
		}
		String stuDate = getParameter("[0x0008][0x0020]");
		if (stuDate == null || stuDate.equals("null") || stuDate.trim().length() == 0) {
			stuDate = ""; //default for searching
		}
		String refDate = getParameter("[0x0040][0x2004]");
		if (refDate == null || refDate.equals("null") || refDate.trim().length() == 0) {
			refDate = ""; //default for searching
		}
		String modality = getParameter("[0x0008][0x0060]");
		if (modality == null || modality.equals("null") || "*".equals(modality) || modality.trim().length() == 0) {
			modality = ""; //default for searching
		}
		String aeTarget = getParameter("[0x0040][0x0001]");
		if (aeTarget == null || aeTarget.equals("null") || "*".equals(aeTarget) || aeTarget.trim().length() == 0) {
			aeTarget = ""; //default for searching
		}
		String status = getParameter("[0x0040][0x0020]");
		if (status == null || status.equals("null") || status.trim().length() == 0) {
			status = ""; //default for searching
		}
		String stuID = getParameter("[0x0020][0x0010]");
		if (stuID == null || stuID.equals("null") || stuID.trim().length() == 0) {
			stuID = ""; //default for searching
		}
		String accNo = getParameter("[0x0008][0x0050]");
		if (accNo == null || accNo.equals("null") || accNo.trim().length() == 0) {
			accNo = ""; //default for searching
		}
		String procCode = getParameter("[0x0040][0x1001]");
		if (procCode == null || procCode.equals("null") || procCode.trim().length() == 0) {
			procCode = ""; //default for searching
		}
		String procName = getParameter("[0x0032][0x1060]");
		if (procName == null || procName.equals("null") || procName.trim().length() == 0) {
			procName = ""; //default for searching
		}
		//used to expand proc name to Exam table search
		String searchProcName = null;
		String sel = ""; //add dynamically
		if (patParent.length() > 0) {
			if (patParent.indexOf("*") >= 0) {
				sel += " AND OrderTable.PatParent LIKE '"+
					StringUtil.getEscString(patParent, getApostropheEscapeChar()).replace('*', '%') +"'";
			}
			else {
				sel += " AND OrderTable.PatParent='"+
					StringUtil.getEscString(patParent, getApostropheEscapeChar())+"'";
			}
		}
		if (patMatch.length() > 0) {
			sel += " AND UPPER( PatientLevel.PatNam ) LIKE '"+
				StringUtil.getEscString(patMatch, getApostropheEscapeChar()).replace('*', '%').toUpperCase()+"'";
		}
		if (modality.length() > 0) {
			// A '|' list becomes OR'd clauses in brackets, each either exact or LIKE. The check is
			// for an index > 0, so a value that starts with '|' falls through to the single LIKE
			// branch.
			if (modality.indexOf("|") > 0) {
				sel += " AND (";
				StringTokenizer stk = new StringTokenizer(modality, "|");
				int count = 0;
				while (stk.hasMoreTokens()) {
					String item = StringUtil.getEscString(stk.nextToken(), getApostropheEscapeChar());
					if (count > 0) {
						sel += " OR";
					}
					count ++;
					if (item.indexOf("*") >= 0) {
						sel += " OrderTable.Modalities LIKE '"+item.replace('*', '%')+"'";
					}
					else {
						sel += " OrderTable.Modalities='"+item+"'";
					}
				}
				sel += ")";
			}
			else if (modality.startsWith("!")) {
				modality = StringUtil.getEscString(modality.substring(1), getApostropheEscapeChar());
				sel += " AND OrderTable.Modalities NOT LIKE '"+modality.replace('*', '%')+"'";
			}
			else {
				sel += " AND OrderTable.Modalities LIKE '"+
					StringUtil.getEscString(modality, getApostropheEscapeChar()).replace('*', '%')+"'";
			}
		}
		if (pAddr.length() > 0) {
			// An address in square brackets searches the postcode, without the brackets. Any other
			// address searches the full address text.
			if (pAddr.startsWith("[") && pAddr.endsWith("]")) {
				sel += " AND UPPER(PatientLevel.Postcode) LIKE '"+
					StringUtil.getEscString(pAddr.substring(1, pAddr.length() - 1), getApostropheEscapeChar()).
						replace('*', '%').toUpperCase(NCaseUI.getSystemLocale()) +"'";
			}
			else {
				sel += " AND UPPER(PatientLevel.PatAddr) LIKE '"+
					StringUtil.getEscString(pAddr, getApostropheEscapeChar()).
						replace('*', '%').toUpperCase(NCaseUI.getSystemLocale()) +"'";
			}
		}
		if (pPhone.length() > 0) {
			sel += " AND PatientLevel.Phones LIKE '"+
				StringUtil.getEscString(pPhone, getApostropheEscapeChar()).replace('*', '%')+"'";
		}
		// A length over 1 is required, so a one-character DOB adds no filter. A lone "-" was
		// already cleared above.
		if (birDate.length() > 1) {
			String from = null, to = null;
			int indexOfSep=-1;
			if ((indexOfSep = birDate.indexOf("-")) >= 0) {
				// "-date" means born on or before the date, "date-" means on or after it, and
				// "a-b" means an inclusive range. Each normalised date must parse as an int, or
				// the filter is dropped with only a trace.
				if (birDate.startsWith("-")) {
					String oneday = birDate.substring(indexOfSep+1);
					String startDate = NCaseUI.getNormalizedDate(oneday, null);
					try {
						Integer.parseInt(startDate);
						sel += " AND PatientLevel.PatBirDat<="+startDate;
					}
					catch (Exception startErr) {
						NCaseUI.trace("HL7WorkListQuery", "doQuery: Invalid DOB="+birDate+" Ignored", 3);
					}
				}
				else if (birDate.endsWith("-")) {
					String oneday = birDate.substring(0, indexOfSep);
					String endDate = NCaseUI.getNormalizedDate(oneday, null);
					try {
						Integer.parseInt(endDate);
						sel += " AND PatientLevel.PatBirDat>="+endDate;
					}
					catch (Exception startErr) {
						NCaseUI.trace("HL7WorkListQuery", "doQuery: Invalid DOB="+birDate+" Ignored", 3);
					}
				}
				else {
					String startDate = birDate.substring(0, indexOfSep);
					String endDate = birDate.substring(indexOfSep+1);
					startDate = NCaseUI.getNormalizedDate(startDate, null);
					endDate = NCaseUI.getNormalizedDate(endDate, null);
					try {
						Integer.parseInt(startDate);
						Integer.parseInt(endDate);
						sel += " AND PatientLevel.PatBirDat>="+startDate+" AND PatientLevel.PatBirDat<="+endDate;
					}
					catch (Exception betweenErr) {
						NCaseUI.trace("HL7WorkListQuery", "doQuery: Invalid DOB="+birDate+" Ignored", 3);
					}
				}
			}
			else {
				String normalDate = NCaseUI.getNormalizedDate(birDate, null);
				try {
					Integer.parseInt(normalDate);
					sel += " AND PatientLevel.PatBirDat="+normalDate;
				}
				catch (Exception noDash) {
					NCaseUI.trace("HL7WorkListQuery", "doQuery: Invalid DOB="+birDate+" Ignored", 3);
				}
			}
		}
		if (accNo.length() > 0) {
			accNo = StringUtil.getEscString(accNo, getApostropheEscapeChar());
			if (accNo.indexOf("*") >= 0) {
				sel += " AND OrderTable.AccNum LIKE '"+accNo.replace('*', '%')+"'";
			}
			else {
				sel += " AND OrderTable.AccNum='"+accNo+"'";
			}
		}
		if (procCode.length() > 0) {
			procCode = StringUtil.getEscString(procCode, getApostropheEscapeChar());
			if (procCode.indexOf("*") >= 0) {
				sel += " AND OrderTable.ProcCode LIKE '"+procCode.replace('*', '%') +"'";
			}
			else {
				sel += " AND OrderTable.ProcCode='"+procCode+"'";
			}
		}
		if (stuID.length() > 0) {
			stuID = StringUtil.getEscString(stuID, getApostropheEscapeChar());
			if (stuID.indexOf("*") >= 0) {
				sel += " AND OrderTable.StuID LIKE '"+stuID.replace('*', '%')+"'";
			}
			else {
				sel += " AND OrderTable.StuID='"+stuID+"'";
			}
		}
		// Orders whose TargetAE is '*' match every requested station.
		if (aeTarget.length() > 0) {
			sel += " AND (OrderTable.TargetAE='"+StringUtil.getEscString(aeTarget, getApostropheEscapeChar())+
				"' OR OrderTable.TargetAE='*')";
		}
		if (status.length() > 0) {
			if (status.indexOf("|") > 0) {
				sel += " AND (";
				StringTokenizer stk = new StringTokenizer(status, "|");
				int count = 0;
				while (stk.hasMoreTokens()) {
					String item = StringUtil.getEscString(stk.nextToken(), getApostropheEscapeChar());
					if (count > 0) {
						sel += " OR";
					}
					count ++;
					if (item.indexOf("*") >= 0) {
						sel += " OrderTable.Status LIKE '"+item.replace('*', '%')+"'";
					}
					else {
						sel += " OrderTable.Status='"+item+"'";
					}
				}
				sel += ")";
			}
			else if (status.startsWith("!")) {
				status = StringUtil.getEscString(status.substring(1), getApostropheEscapeChar());
				sel += " AND OrderTable.Status NOT LIKE '"+status.replace('*', '%')+"'";
			}
			else {
				sel += " AND OrderTable.Status LIKE '"+
					StringUtil.getEscString(status, getApostropheEscapeChar()).replace('*', '%')+"'";
			}
		}
		// The same open or closed range rules apply to study dates, but through getNumericDate
		// without normalising. For example, "20200101-" adds only StuDat>=20200101. A bad bound
		// drops only that bound.
		if (stuDate.length() > 0 && !"-".equals(stuDate)) {
			int index = stuDate.indexOf("-");
			if (index >= 0) {
				if (index > 0) {
					String date = getNumericDate(stuDate.substring(0, index));
					if (date != null) {
						sel += " AND OrderTable.StuDat>="+date;
					}
					else {
						NCaseUI.trace("HL7WorkListQuery", "doQuery: Invalid Study Date="+stuDate+" Ignored", 3);
					}
				}
				String date = stuDate.substring(index+1);
				if (date.length() > 0) {
					String endDate = getNumericDate(date);
					if (endDate != null) {
						sel += " AND OrderTable.StuDat<="+endDate;
					}
					else {
						NCaseUI.trace("HL7WorkListQuery", "doQuery: Invalid Study Date="+stuDate+" Ignored", 3);
					}
				}
			}
			else {
				String date = getNumericDate(stuDate);
				if (date != null) {
					sel += " AND OrderTable.StuDat="+date;
				}
				else {
					NCaseUI.trace("HL7WorkListQuery", "doQuery: Invalid Study Date="+stuDate+" Ignored", 3);
				}
			}
		}
		if (refDate.length() > 0 && !"-".equals(refDate)) {
			int index = refDate.indexOf("-");
			if (index >= 0) {
				if (index > 0) {
					String date = getNumericDate(refDate.substring(0, index));
					if (date != null) {
						sel += " AND OrderTable.RefDat>="+date;
					}
					else {
						NCaseUI.trace("HL7WorkListQuery", "doQuery: Invalid Request Date="+refDate+" Ignored", 3);
					}
				}
				String date = refDate.substring(index+1);
				if (date.length() > 0) {
					String endDate = getNumericDate(date);
					if (endDate != null) {
						sel += " AND OrderTable.RefDat<="+endDate;
					}
					else {
						NCaseUI.trace("HL7WorkListQuery", "doQuery: Invalid Request Date="+refDate+" Ignored", 3);
					}
				}
			}
			else {
				String date = getNumericDate(refDate);
				if (date != null) {
					sel += " AND OrderTable.RefDat="+date;
				}
				else {
					NCaseUI.trace("HL7WorkListQuery", "doQuery: Invalid Request Date="+refDate+" Ignored", 3);
				}
			}
		}
		if (procName.length() > 0) {
			if (procName.indexOf("*") >= 0) {
				sel += " AND UPPER(ExamTable.Description) LIKE '"+
					StringUtil.getEscString(procName, getApostropheEscapeChar()).replace('*', '%').toUpperCase(NCaseUI.getSystemLocale())+"'";
			}
			else {
				sel += " AND ExamTable.Description='"+StringUtil.getEscString(procName, getApostropheEscapeChar())+"'";
			}
			// The column order here must match getDBFieldIndex and the fixed indexes 10 and 18
			// used in getDBFieldValue. ExamTable is joined only when a procedure name is searched,
			// and its Description goes last so the earlier indexes stay the same.
			searchProcName = "SELECT PatientLevel.PatID,PatientLevel.PatNam,PatientLevel."+
				"PatBirDat,PatientLevel.PatSex,PatientLevel.OtherIDs,PatientLevel."+
				"PatAddr,PatientLevel.Postcode,PatientLevel."+
				"Phones,PatientLevel.OtherNames,OrderTable.AccNum,OrderTable.ProcCode,"+
				"OrderTable.TargetName,OrderTable.TargetAE,OrderTable.StuDat,"+
				"OrderTable.StuTim,OrderTable.SiteCode,OrderTable.RefDat,"+
				"OrderTable.ChkDat,OrderTable.Referrer,OrderTable.Status,"+
				"OrderTable.Modalities,"+
				"OrderTable.StuInsUID,OrderTable.StuID,OrderTable.Source,"+
				"OrderTable.Comments,"+
				"OrderTable.Booker,OrderTable.Checker,OrderTable.bookedDuration,"+
				"OrderTable.ExtRefNum,ExamTable.Description"+
				" FROM PatientLevel,OrderTable,ExamTable WHERE"+
				" OrderTable.PatParent=PatientLevel.PatID AND"+
				" OrderTable.ProcCode=ExamTable.ProcCode";
		}
		else {
			// Same columns as the ExamTable variant, without Description. Keep the two lists in
			// step.
			searchProcName = "SELECT PatientLevel.PatID,PatientLevel.PatNam,PatientLevel."+
				"PatBirDat,PatientLevel.PatSex,PatientLevel.OtherIDs,PatientLevel."+
				"PatAddr,PatientLevel.Postcode,PatientLevel."+
				"Phones,PatientLevel.OtherNames,OrderTable.AccNum,OrderTable.ProcCode,"+
				"OrderTable.TargetName,OrderTable.TargetAE,OrderTable.StuDat,"+
				"OrderTable.StuTim,OrderTable.SiteCode,OrderTable.RefDat,"+
				"OrderTable.ChkDat,OrderTable.Referrer,OrderTable.Status,OrderTable.Modalities,"+
				"OrderTable.StuInsUID,OrderTable.StuID,OrderTable.Source,"+
				"OrderTable.Comments,"+
				"OrderTable.Booker,OrderTable.Checker,OrderTable.bookedDuration,"+
				"OrderTable.ExtRefNum"+
				" FROM PatientLevel,OrderTable WHERE"+
				" OrderTable.PatParent=PatientLevel.PatID";
		}
		if (sel.length() > 0) {
			searchProcName = searchProcName+sel;
		}

		// Results are always sorted by study date, then by study time.
		searchProcName = searchProcName+" ORDER BY OrderTable.StuDat,OrderTable.StuTim";

		// The failure is held until progress and the updating flag are reset, so the UI never
		// stays in the updating state. Other exceptions are wrapped in a QueryException.
		QueryException queryErr = null;
		percentThru = 2;

		try { fireQuery(searchProcName); }
		catch (QueryException qEx) { queryErr = qEx; }
		catch (Exception ex) {
			queryErr = new QueryException("HL7WorkListQuery query failed", ex);
		}

		percentThru = 100;
		// The time is in seconds and includes building the query.
		lastQueryTook = (System.currentTimeMillis() - start)/1000.0;
		setUpdating(false);
		//rethrow any failure of the query
		if (queryErr != null) {
			throw queryErr;
		}
	}

	/**
	 * Returns the trimmed date if it is a plain number, otherwise null.
	 * @param date (String) the date text
	 */
	private static String getNumericDate(String date)
	{
		// Accepts only values within int range after trimming, so an 8-digit date passes. Returns
		// null for any other text.
		String value = date.trim();
		try {
			Integer.parseInt(value);
			return value;
		}
		catch (NumberFormatException numErr) {
			return null;
		}
	}

	/**
	 * Override the given DB field value lookup to resolve the referrer and
	 * procedure names and the formatted duration.
	 * @param workListField (String) the HL-7 worklist field name
	 * @param result (String[]) the result set from the OT and/or ET tables
	 */
	protected String getDBFieldValue(String workListField, String[] result)
	{
		// Referrer shares column 18 (OrderTable.Referrer) with Referrer Code and is turned into a
		// name here. The check on the row length guards against short rows, which return an empty
		// string instead of throwing.
		if ("Referrer".equalsIgnoreCase(workListField)) {
			if (result.length < 19) {
				//dump the row for tracing
				String out = "";
				for (int i=0; i<result.length; i++) {
					out += result[i] + "|";
				}
				NCaseUI.trace("HL7WorklistQuery",
					"getDBFieldValue not such column in result[18/"+result.length+"/Referrer"+
					"]="+out, 2);
				return "";
			}
			return getReferrersName(result[18]);
		}
		else if ("Procedure".equalsIgnoreCase(workListField)) {
			// Procedure reuses column 10 (OrderTable.ProcCode), the same column as Procedure Code,
			// and looks up its name.
			if (result.length < 11) {
				//dump the row for tracing
				String out = "";
				for (int i=0; i<result.length; i++) {
					out += result[i] + "|";
				}
				NCaseUI.trace("HL7WorklistQuery",
					"getDBFieldValue not such column in result[18/"+result.length+"/Referrer"+
					"]="+out, 2);
				return "";
			}
			return getNameOfProcedure(result[10]);
		}
		else if ("Coding Scheme".equalsIgnoreCase(workListField)) {
			// Coding Scheme has no column in either SELECT, so it is always empty.
			return "";
		}
		//default pass on!
		String value = super.getDBFieldValue(workListField, result);
		// A stored duration of null, "0" or empty falls back to the procedure's default duration,
		// looked up by ProcCode in column 10.
		if ("Duration".equals(workListField)) {
			if (value == null || "0".equals(value) || "".equals(value)) {
				//use the value in the procedure table instead!
				if (result.length < 11) {
					//dump the row for tracing
					String out = "";
					for (int i=0; i<result.length; i++) {
						out += result[i] + "|";
					}
					NCaseUI.trace("HL7WorklistQuery",
						"getDBFieldValue not such column in result[10/"+result.length+"/Duration"+
						"]="+out, 2);
					return "";
				}
				value = getProcedureDuration(result[10]);
			}
			else {
				// Any other value must parse as an int. A non-numeric stored duration throws
				// NumberFormatException to the caller.
				value = getFormattedDuration(Integer.parseInt(value));
			}
		}
		return value;
	}

	/**
	 * Getting the DB index is a bit tricky!
	 * @param workListField (String) the HL-7 worklist field name
	 */
	protected int getDBFieldIndex(String workListField)
	{
		// Maps a header field name to its column in the SELECT built by doQuery. Referrer,
		// Procedure and Coding Scheme have no column of their own, so they are skipped when
		// counting. With the default fields, Station (header position 12) becomes column 11,
		// OrderTable.TargetName. Referrer Code (19) becomes column 18, OrderTable.Referrer. Status
		// (21) becomes column 19.
		ListFields fields = getOriginalFields();
		int shiftedIndex = -1;
		for (int idx=0; idx<fields.getNumberOfFields(); idx++) {
			String colName = fields.getFieldNameAt(idx);
			if ("Referrer".equalsIgnoreCase(colName)) {
				//ignore, we double up on a column
			}
			else if ("Procedure".equalsIgnoreCase(colName)) {
				//again ignore...
			}
			else if ("Coding Scheme".equalsIgnoreCase(colName)) {
				//again ignore...
			}
			else {
				//one more column got here so we can shift this one
				shiftedIndex++;
			}
			// The match is checked after the counter moves, so shiftedIndex already counts the
			// matched column itself.
			if (colName.equalsIgnoreCase(workListField)) {
				if ("Referrer".equalsIgnoreCase(colName) || "Procedure".equalsIgnoreCase(colName)
						|| "Coding Scheme".equalsIgnoreCase(colName)) {
					// Callers must treat -1 as "no database column". getDBFieldValue works out
					// these three fields from other columns.
					return -1; //we're not actually mapping!
				}
				else {
					return shiftedIndex;
				}
			}
		}
		return -1;
	}

	/**
	 * Create a copy of this query with its parameters and query details
	 */
	public Object clone()
	{
		// The parameters table is cloned so the copy can change its parameters without touching
		// this query.
		HL7WorklistQuery newQuery = new HL7WorklistQuery(getLastQuery(), (Hashtable) getParameters().clone());
		copyQueryDetails(newQuery);
		return newQuery;
	}

	/**
	 * Return a formatted string of the HL7WorklistQuery settings
	 */
	public String toString()
	{
		return new StringBuffer().append("Hl7WorklistQuery[").append(super.toString()).append("]").toString();
	}

}
