/*
 * Lists exams from OrderTable as fixed-width rows and lets each exam row be expanded into an
 * HL7EventQuery of its events. doQuery turns the patient ID, study date, modality, station AE,
 * status and accession parameters into an SQL WHERE clause, then hands the statement to fireQuery
 * while maintaining percentThru, the updating flag and lastQueryTook. getDBFieldValue and
 * getDBFieldIndex map display field names onto the SELECT columns, with Referrer, Procedure and
 * Coding Scheme computed instead of read. maxQueryLevel, set in initFields from the Query.maxLevel
 * option, decides whether rows expand at all.
 */
package ncase.query;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

public class HL7ExamQuery extends HL7ListModel
{
	public static String[] defaultFieldNames = new String[]{"Accession Number", "Procedure Code", "Procedure", "Station", "Station AE",
	 "Study Date", "Study Time", "Site", "Request Date", "Booked Date", "Referrer Code", "Referrer", "Status", "Modalities",
	 "Study UID", "Coding Scheme", "Study ID", 
	 "Referral Source", "Study Comments", "Booked By", "Confirmed By", "Duration"};

	/**
	 * Ranges line up by position with defaultFieldNames; each is an inclusive character range into
	 * a row.
	 */
	public static String[] defaultFields = new String[]{"0,15", "16,31", "32,63", "64,95", "96,111", "112,125", "126,135", 
	 "136,167", "168,181", "182,267", "268,283", "284,307", "308,331", "332,363", 
		"364,427", "428,459", "460,475", "476,539", "540,667","668,731", "732,795", "796,811"};
	
	/**
	 * This list is level 2 and its event lists level 3, so any value of 2 or less turns expansion
	 * off.
	 */
	protected int maxQueryLevel = 3;
	
	public HL7ExamQuery(String query)
	{
		super(query, null);
	}

	public HL7ExamQuery(String query, Hashtable params)
	{
		super(query, params);
	}

	public String getQueryProcess()
	{
		return("hl7-exams");
	}

	public int getLevel()
	{
		return(2);
	}

	public boolean isStudyList()
	{
		return(true);
	}

	public boolean isExpandable(){  return(true);}
	
	public boolean isExpandable(String label)
	{
		if (maxQueryLevel <= 2)
			return(false);
		return(true);
	}

	public void initFields()
	{
		initFields(defaultFields, defaultFieldNames);
		String maxLevel = getServiceOption("Query.maxLevel");
		if ((maxLevel != null) && (maxLevel.length() > 0))
		{
			try
			{
				maxQueryLevel = Integer.parseInt(maxLevel);
				// A value below 2 is only traced; it is still kept and therefore disables
				// expansion.
				if (maxQueryLevel < 2)
				{
					NCaseUI.trace("HL7ExamQuery",
					 "initFields maximum query level cannot be below 2 ["+
					 maxQueryLevel+"]",
					 3);
				}
			}
			catch (Exception e)
			{
				// parseInt fails before the assignment, so a non-numeric option leaves the
				// previous level (3 by default).
				NCaseUI.trace("HL7ExamQuery",
				 "initFields could not set maximum query level with ["+
				 maxLevel+"]",
				 3);
			}
		}
	}
	
	/** Add children from the next expansion level.
	 */
	public void expand(DefaultMutableTreeNode node, int level)
	{
		
		if (!(node instanceof PatientTreeNode))
			return; //not responsible for this node
		
		PatientTreeNode pstn = (PatientTreeNode)node;
		String masterLine = pstn.toString();
		if (masterLine.trim().length() < 1)
			return;
		
		// Null here means expansion is disabled by maxQueryLevel.
		QueryListModel qlm = getExpansionInstance(masterLine);
		if (qlm == null)
			return;
		
		// The cast holds because getExpansionInstance only ever builds an HL7EventQuery.
		expanding((HL7ListModel)qlm, pstn, level);
	}

	/** Return a QueryListModel list */
	public QueryListModel getExpansionInstance(String masterLine)
	{
		if (maxQueryLevel <= 2)
			return(null);
		
		Hashtable params = getParamsCopy();
		// The chosen row's accession, cut out by its column range and trimmed of padding, replaces
		// any accession parameter so the child lists only that exam's events; the child also takes
		// this list's proxy, login, services and name.
		params.put("[0x0008][0x0050]", getFields().getFieldValue(masterLine, "Accession Number").trim());
		QueryListModel list = new HL7EventQuery(getLastQuery(), params);
		list.setProxy(getProxy());
		list.setLogin(login);
		list.setServices(services);
		list.setName(getName());
		return(list);
	}

	public void doQuery(String query)
	  throws QueryException
	{
		long millis = System.currentTimeMillis();
		percentThru = 0;
		setUpdating(true);
		removeAllElements();
		setQuery(query);
		String pid = getParameter("[0x0010][0x0020]");
		if ((pid == null) || (pid.equals("null")) || (pid.trim().length() == 0))
			pid = "";
		String sdat = getParameter("[0x0008][0x0020]");
		if ((sdat == null) || (sdat.equals("null")) || (sdat.trim().length() == 0))
			sdat = "";
		String mod = getParameter("[0x0008][0x0060]");
		// For modality and station AE a lone "*" also means no filter.
		if ((mod == null) || (mod.equals("null")) || ("*".equals(mod)) || (mod.trim().length() == 0))
			mod = "";
		String aeTitle = getParameter("[0x0040][0x0001]");
		if ((aeTitle == null) || (aeTitle.equals("null")) || ("*".equals(aeTitle)) || (aeTitle.trim().length() == 0))
			aeTitle = "";
		String status = getParameter("[0x0040][0x0020]");
		if ((status == null) || (status.equals("null")) || (status.trim().length() == 0))
			status = "";
		String acc = getParameter("[0x0008][0x0050]");
		if ((acc == null) || (acc.equals("null")) || (acc.trim().length() == 0))
			acc = "";
		String sql;
		String where = "";
		// Every condition is appended with a leading " AND"; a "*" in the PID switches to LIKE, so
		// "12*" becomes LIKE '12%', with escaping done before the replacement.
		if (pid.length() > 0)
		{
			if (pid.indexOf("*") >= 0)
			{
				where += " AND OrderTable.PatParent LIKE '"+
					StringUtil.getEscString(pid, getApostropheEscapeChar()).replace('*', '%') +"'";
			}
			else
			{
				where += " AND OrderTable.PatParent='"+StringUtil.getEscString(pid, getApostropheEscapeChar()) +"'";
			}
		}
		// Modality always uses LIKE, so a value without "*" still matches exactly.
		if (mod.length() > 0)
		{
			where += " AND OrderTable.Modalities LIKE '"+
			StringUtil.getEscString(mod, getApostropheEscapeChar()).replace('*', '%') +"'";
		}
		if (acc.length() > 0)
		{
			if (acc.indexOf("*") >= 0)
			{
				where += " AND OrderTable.AccNum LIKE '"+StringUtil.getEscString(acc, getApostropheEscapeChar()).replace('*', '%')+"'";
			}
			else
			{
				where += " AND OrderTable.AccNum='"+StringUtil.getEscString(acc, getApostropheEscapeChar())+"'";
			}
		}
		// Orders whose TargetAE is "*" match any requested station.
		if (aeTitle.length() > 0)
		{
			where += " AND (OrderTable.TargetAE='"+StringUtil.getEscString(aeTitle, getApostropheEscapeChar())+"' OR "+
			 "OrderTable.TargetAE='*')";       
		}
		if (status.length() > 0)
		{//as many as there are ' | ' make multiple OR conditional  
			// Only a "|" after the first character takes this branch; "A|B*" yields " AND (
			// OrderTable.Status='A' OR OrderTable.Status LIKE 'B%')", while a value starting with
			// "|" goes to the single-value branch.
			if (status.indexOf("|") > 0)
			{
				where += " AND (";
				StringTokenizer stoker = new StringTokenizer(status, "|");
				int tokenCnt = 0;
				while(stoker.hasMoreTokens())
				{
					String aStatus = stoker.nextToken();
					if (tokenCnt > 0)
						where +=" OR";
					tokenCnt++;
					if (aStatus.indexOf("*") >= 0)
					{
						where += " OrderTable.Status LIKE '"+
							StringUtil.getEscString(aStatus, getApostropheEscapeChar()).replace('*', '%')+"'";
					}
					else
					{
						where += " OrderTable.Status='"+
						StringUtil.getEscString(aStatus, getApostropheEscapeChar())+"'";
					}
				}
				where +=")";
			}
			else
			{
				// A leading "!" negates a single status, so "!DONE" becomes NOT LIKE 'DONE'.
				if (status.startsWith("!"))
				{
					status = status.substring(1);
					where +=" AND OrderTable.Status NOT LIKE '"+
						StringUtil.getEscString(status, getApostropheEscapeChar()).replace('*', '%')+"'";
				}
				else
				{
					where +=" AND OrderTable.Status LIKE '"+
						StringUtil.getEscString(status, getApostropheEscapeChar()).replace('*', '%')+"'";
				}
			}
		}
		// A lone "-" means an unbounded range and adds no filter; "A-B" adds StuDat>=A and
		// StuDat<=B, "-B" only the upper bound and "A-" only the lower. Dates go in unquoted, so
		// getNumericDate must reject anything but digits.
		if ((sdat.length() > 0) && (!"-".equals(sdat)))
		{//date ranges are allowed
			int dashDex = sdat.indexOf("-");
			if(dashDex >= 0)
			{
				if (dashDex > 0)
				{
					String dat  = sdat.substring(0, dashDex);
					where +=" AND OrderTable.StuDat>="+getNumericDate(dat);
				}
				String dat = sdat.substring(dashDex+1);
				if (dat.length() > 0)
				{
					where +=" AND OrderTable.StuDat<="+getNumericDate(dat);
				}
			}
			else
			{
				where += " AND OrderTable.StuDat="+getNumericDate(sdat);
			}
		}
		sql = "SELECT OrderTable.AccNum,OrderTable.ProcCode,"
		 +"OrderTable.TargetName,OrderTable.TargetAE,"
		 +"OrderTable.StuDat,OrderTable.StuTim,"
		 +"OrderTable.SiteCode,OrderTable.RefDat,OrderTable.ChkDat,"
		 +"OrderTable.Referrer,OrderTable.Status,OrderTable.Modalities,"
		 +"OrderTable.StuInsUID,OrderTable.StuID,OrderTable.Source,"
		 +"OrderTable.Comments,OrderTable.Booker,OrderTable.Checker,"
		 +"OrderTable.bookedDuration"
		 +" FROM OrderTable";
		// substring(4) drops the " AND" that starts the first condition.
		if (where.length() > 0)
			sql += " WHERE " + where.substring(4);
		sql += " ORDER BY OrderTable.StuDat,OrderTable.StuTim";
		// Failures are held rather than thrown at once so progress, timing and the updating flag
		// are reset first.
		QueryException thrown = null;
		percentThru = 2;
		try
		{
			fireQuery(sql);
		}
		catch (QueryException e)
		{
			thrown = e;
		}
		catch (Exception e)
		{
			thrown = new QueryException("HL7PatientList query failed", e);
		}
		percentThru = 100;
		// Elapsed time is stored in seconds, with fractions.
		lastQueryTook = (System.currentTimeMillis() - millis) / 1000.0;
		setUpdating(false);
		if (thrown != null)
			throw(thrown);
	}
	
	/** Returns the study date as a string of digits for use in a query. */
	private String getNumericDate(String dat)
	  throws QueryException
	{
		String d = dat.trim();
		// The date must be non-empty and all digits. Because doQuery calls this before its try
		// block, the progress and updating state is reset here before throwing.
		boolean valid = d.length() > 0;
		for (int i = 0; valid && i < d.length(); i++)
		{
			char c = d.charAt(i);
			if ((c < '0') || (c > '9'))
				valid = false;
		}
		if (!valid)
		{
			percentThru = 100;
			setUpdating(false);
			throw(new QueryException("HL7ExamQuery: invalid study date ["+dat+"]"));
		}
		return(d);
	}

	/** Returns the value of the named field from the array of
	 * basic 'database' field values, in the order requested 
	 * of the underlying SQL DB 
	 */
	protected String getDBFieldValue(String fullFieldName, String[] dbVals)
	{
		// dbVals follows the SELECT order, where index 9 is Referrer and index 1 is ProcCode.
		if ("Referrer".equalsIgnoreCase(fullFieldName))
			return(getReferrersName(dbVals[9]));
		if ("Procedure".equalsIgnoreCase(fullFieldName))
			return(getNameOfProcedure(dbVals[1]));
		if ("Coding Scheme".equalsIgnoreCase(fullFieldName))
			return(""); //overriding super
		String val = super.getDBFieldValue(fullFieldName, dbVals);
		// An absent or zero booked duration falls back to the procedure's own duration; any other
		// value must parse as an integer before formatting.
		if ("Duration".equals(fullFieldName)) 
		{
			if ((val == null) || ("0".equals(val)) ||("".equals(val)))
				val = getProcedureDuration(dbVals[1]);
			else
				val = getFormattedDuration(Integer.parseInt(val));
		}
			
		return(val);
	}

	/** returns index of DB field NOT Actual columns in original query
	 * fullName, "Referrer" is a special case. It returns a value
	 * that is not a column of the query result.
	 */
	protected int getDBFieldIndex(String fullFieldName)
	{
		// Computed fields are skipped when counting, so indices match SELECT columns; with the
		// default fields, Station (field 3) maps to index 2, TargetName, because Procedure is
		// skipped, and Referrer Code maps to index 9, Referrer.
		ListFields fields = getOriginalFields();
		int recDex = -1;
		for (int i =0; i < fields.getNumberOfFields(); i++)
		{
			String name = fields.getFieldNameAt(i);
			if (("Referrer".equalsIgnoreCase(name)) ||
			   ("Procedure".equalsIgnoreCase(name)) ||
			   ("Coding Scheme".equalsIgnoreCase(name)))
			{
				if (name.equalsIgnoreCase(fullFieldName))
					return(-1);
			}
			else
			{
				recDex++;
				if (name.equalsIgnoreCase(fullFieldName))
					return(recDex);
			}
		}
		return (-1);
	}
	
	public Object clone()
	{
		// The clone is an HL7ExamQuery built from this query's last query and a copy of its
		// parameters.
		HL7ExamQuery qlm = new HL7ExamQuery(getLastQuery(), (Hashtable)getParameters().clone());
		copyQueryDetails(qlm);
		return(qlm);
	}
}
