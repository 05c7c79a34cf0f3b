/*
 * Lists one patient's exams from OrderTable as fixed-width text records, and on expansion builds a
 * child event list for a chosen exam. doQuery turns the inherited query parameters into a WHERE
 * clause plus a parallel vector of bind values. It then runs the query and assembles each row from
 * the columns and from inherited lookup helpers for the procedure name, duration, site and
 * referrer, at widths that match the ranges in defaultFields. expand passes a PatientTreeNode's
 * text to getExpansionInstance. That method reads the accession from the text and creates a
 * PJRisEventList carrying parameters, proxy, login, services and name, which is then handed to
 * expanding.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

/**
 * A list of exams (from the PJRis database: OrderTable).
 *
 */
public class PJRisExamList extends PJRisClient
{	
	public PJRisExamList(String query)
	{ super(query, null); }
	
	public PJRisExamList(String query, Hashtable params)
	{ super(query, params); }
		
	public String getQueryProcess()
	{ return "pjris-exams"; }
	
    public int getLevel()
    { return 2; }	// parent is PatientList=1, StudyList=2, EventList=3

    public boolean isStudyList()
    { return true; }
	
	public boolean isExpandable()	// will expand if asked to expand
	{ return true; }
	
	public static String[] defaultFieldNames =
	{
		"Accession Number",  
		"Procedure Code",
		"Procedure",
		"Station",
		"Station AE",
		"Study Date",
		"Start Time",
		"Duration",
		"Site",
		"Request Date",
		"Booked Date",
		"Referrer Code",
		"Referrer",
		"Status",
		"Modalities",
		"Study UID",
		"Coding Scheme",
		"Study ID",
		"Referral Source",
		"Study Comments",
		"Booked By",
		"Confirmed By"
	};
	/**
	 * Inclusive "start,end" character ranges matching doQuery's pad widths, e.g. "284,315" is 32
	 * characters for modalities. The coding scheme range is always blank because doQuery pads ""
	 * there.
	 */
	public static String[] defaultFields =
	{
		"0,15",			// accNum
		"16,31",		// procCode
		"32,63",		// procedure name
		"64,95",		// targetName
		"96,111",		// targetAE
		"112,125",		// studyDate
		"126,135",		// studyTime
		"136,151",		// duration
		"152,183",		// site
		"184,197",		// requestDate
		"198,211",		// bookedDate
		"212,227",		// ref Code
		"228,251",		// ref Name
		"252,283",		// status,
		"284,315",		// modalities
		"316,379",		// study UID
		"380,411",		// coding scheme
		"412,427",		// study ID
		"428,491",		// Referral Source
		"492,619",		// study comments
		"620,683",		// booked by
		"684,747"		// confirmed by
	};

	public void initFields()
	{ initFields(defaultFields, defaultFieldNames); }
	/**
	 * Perform the specified expansion on the from of the node (if possible).
	 * If possible, the substructure will be expanded n levels down.
	 */
	public void expand(DefaultMutableTreeNode node, int level)
	{
		// Nodes of any other type are ignored without error.
		if (!(node instanceof PatientTreeNode)) return;		// can't expand w/o parent

		PatientTreeNode parent = (PatientTreeNode)node;	// this is the parent node
		QueryListModel client;
		
		String parentText = parent.toString();
		if (parentText.trim().length() < 1) return;			// no parent data, can't expand

		client = getExpansionInstance(parentText);
		if (client == null) return;
		expanding((SQLListModel)client, parent, level);
	}
	/**
	 * Instantiate the appropriate query client of the next level.
	 */
	public QueryListModel getExpansionInstance(String parent)	// string containing all contents of parent PatientTreeNode
	{
		Hashtable params = getParamsCopy();
		// The accession is cut from the parent's text by the "Accession Number" range (0-15),
		// trimmed, and stored under the key that PJRisEventList.doQuery reads.
		params.put("[0x0008][0x0050]", 
		(getFields().getFieldValue(parent, "Accession Number")).trim());
		QueryListModel subList = new PJRisEventList(getLastQuery(), params);	// same query but with the right params!
		subList.setProxy(getProxy());				// so these don't get lost upon expansion
		subList.setLogin(login);
		subList.setServices(services);
		subList.setName(getName());
		return subList;
	}
	
	public void doQuery(String query)
	throws QueryException
	{
		// Start time for lastQueryTook, e.g. 2500 ms elapsed gives 2.5 seconds.
		long then = System.currentTimeMillis();
		percentThru = 0;
		setUpdating(true);
		
		removeAllElements();
		setQuery(query);
	
		// Each parameter becomes "" (no filter) when null, literal "null" or blank; modality and
		// station also treat a lone "*" as no filter.
		String patientID = getParameter("[0x0010][0x0020]");
		if ((patientID == null) || "null".equals(patientID) || (patientID.trim().length() == 0))
			patientID = "";

		String studyDate = getParameter("[0x0008][0x0020]");
		if ((studyDate == null) || "null".equals(studyDate) || (studyDate.trim().length() == 0))
			studyDate = "";

		String modality = getParameter("[0x0008][0x0060]");
		if ((modality == null) || "null".equals(modality) || ("*".equals(modality)) || (modality.trim().length() == 0))
			modality = "";
		
		String spsStation		= getParameter("[0x0040][0x0001]");
		if ((spsStation == null) || "null".equals(spsStation) || ("*".equals(spsStation)) || (spsStation.trim().length() == 0))
			spsStation = "";

		String spsStatus		= getParameter("[0x0040][0x0020]");
		if ((spsStatus == null) || "null".equals(spsStatus) || (spsStatus.trim().length() == 0))
			spsStatus = "";

		String accNum = getParameter("[0x0008][0x0050]");
		if ((accNum == null) || "null".equals(accNum) || (accNum.trim().length() == 0))
			accNum = "";

		Connection connection = null;
		try
		{
			// Patient id is the only required filter; every other condition is optional.
			if (patientID.length() <= 0) throw(new QueryException("PJRisExamList: no Patient id"));

			// values bound to the '?' placeholders, in order
			Vector queryParams = new Vector();

			// The row loop reads these columns in order by incrementing index, so any change here
			// must be mirrored there.
			String queryStr =
				"SELECT AccNum,ProcCode,TargetAE,TargetName,StuDat,StuTim,SiteCode,RefDat,ChkDat,Referrer,Status,Modalities,StuInsUID,StuID,Source,Comments,Booker,Checker";

			if (usesExamDuration())
			{ queryStr += ",bookedDuration"; }
				
			queryStr += " FROM OrderTable WHERE PatParent=?";
			// Values are appended in the same order as their '?' placeholders, because they are
			// bound by position further down.
			queryParams.addElement(patientID);

			if (modality.length() > 0)
			{
				queryStr += " AND Modalities LIKE ?";
				// "*" is mapped to the SQL wildcard, e.g. "CT*" becomes LIKE "CT%".
				queryParams.addElement(modality.replace('*', '%'));
			}
			
			if (accNum.length() > 0)
			{
				// An accession containing "*" is matched with LIKE, otherwise exactly.
				if (accNum.indexOf("*") >= 0)
				{
					queryStr += " AND AccNum LIKE ?";
					queryParams.addElement(accNum.replace('*', '%'));
				}
				else
				{
					queryStr += " AND AccNum=?";
					queryParams.addElement(accNum);
				}
			}
			
			if (spsStation.length() > 0)
			{
				// Matches orders for the given station and also orders whose TargetAE is the
				// literal '*'.
				queryStr += " AND (TargetAE=? " + "OR " + "TargetAE='*'" + ")";
				queryParams.addElement(spsStation);
			}
			
			if (spsStatus.length() > 0)
			{
				// A "|" after the first character selects REGEXP, e.g. "A|B". That value is placed
				// in the SQL text rather than bound, so it adds no queryParams entry; a "|" at
				// index 0 falls through to the other branches.
				if (spsStatus.indexOf("|") > 0)
				{
					spsStatus = processRegexp(StringUtil.getEscString(spsStatus));
					queryStr += " AND Status REGEXP '" + spsStatus + '\'';
				}
				else if (spsStatus.startsWith("!"))
				{
					// A leading "!" negates the match, e.g. "!DONE*" becomes NOT LIKE "DONE%".
					spsStatus = spsStatus.substring(1);
					spsStatus = spsStatus.replace('*', '%');
					queryStr += " AND Status NOT LIKE ?";
					queryParams.addElement(spsStatus);
				}
				else
				{
					queryStr += " AND Status LIKE ?";
					queryParams.addElement(spsStatus.replace('*', '%'));
				}				
			}
			
			// may be several formats of studyDate field
			if ((studyDate.length() > 0) && !"-".equals(studyDate))
			{
				// "D1-D2" gives a range, "D1-" means from D1, "-D2" means up to D2, and a plain
				// value is an exact date; a lone "-" was skipped above.
				int dashAt = studyDate.indexOf("-");
				if (dashAt >= 0)
				{
					if (dashAt > 0)	// "since this date"
					{
						String dateBegin = studyDate.substring(0, dashAt);
						queryStr += " AND StuDat>=?";
						queryParams.addElement(dateBegin);
					}
					String dateEnd = studyDate.substring(dashAt + 1);
					if (dateEnd.length() > 0)	// "until this date"
					{
						queryStr += " AND StuDat<=?";
						queryParams.addElement(dateEnd);
					}
				}
				else
				{
					queryStr += " AND StuDat=?";
					queryParams.addElement(studyDate);
				}
			}
			
			queryStr += " ORDER BY StuDat,StuTim";
		
			connection = openConnection();
			PreparedStatement statement = connection.prepareStatement(queryStr);
			// JDBC parameter indexes start at 1.
			for (int i = 0; i < queryParams.size(); i++)
			{ statement.setString(i + 1, (String)queryParams.elementAt(i)); }
			
			// Progress moves 0, 1, 90, 100 as the query proceeds.
			percentThru = 1;			// to open the connection
			boolean gotResults = statement.execute();
			
			ResultSet resultSet;
			if (gotResults)
			{
				percentThru = 90;		// to get the query
				
				resultSet = statement.getResultSet();
				while (resultSet.next())
				{
					int index = 0;
					String element = ListFields.padField(resultSet.getString(++index), 16);	// accNum
					String procCode = resultSet.getString(++index);
					element += ListFields.padField(procCode, 16);		// procCode
					element += ListFields.padField(getNameOfProcedure(procCode), 32);	// procedure name
					
					// TargetAE is selected before TargetName, but the record stores the name
					// first, so the AE is held until then.
					String targetAE = resultSet.getString(++index);						// targetAE
					element += ListFields.padField(resultSet.getString(++index), 32);	// targetName
					element += ListFields.padField(targetAE, 16);									// targetAE

					element += ListFields.padField(resultSet.getString(++index), 14);				// study date
					
					String value = resultSet.getString(++index);						// studyTime
					// pad the integer part to six digits, keeping any fraction
					if (NCaseUI.isNormalizedTime(value))
					{
						int periodAt;
						String tail = null;
						
						// Example: "93000.5" splits into tail ".5" and "93000", is padded to
						// "093000", then rejoined as "093000.5". Values that fail isNormalizedTime
						// keep their original form.
						if ((periodAt = value.indexOf(".")) > 0)
						{
							tail = value.substring(periodAt);
							value = value.substring(0, periodAt);							
						}
						
						if (value.length() < 6)
						{ value = "000000".substring(0, 6 - value.length()) + value; }
						
						if (tail != null)
						{ value += tail; }

					}
					element += ListFields.padField(value, 10);

					// bookedDuration is the last selected column when present
					if (usesExamDuration())
					{
						// bookedDuration comes after the 18 fixed columns, so it is read as column
						// 19 without moving index. Zero, which getInt also returns for SQL NULL,
						// falls back to the procedure's default duration.
						int minutes = resultSet.getInt(19);
						if (minutes == 0)
						{ element += ListFields.padField(getProcedureDuration(procCode), 16); }
						else
						{
							value = getFormattedDuration(minutes);
							element += ListFields.padField(value, 16);	// duration
						}							
					}
					else
					{ element += ListFields.padField(getProcedureDuration(procCode), 16); }

					String site = resultSet.getString(++index);							// siteCode
					element += ListFields.padField(getTargetLocation(site), 32);		// site name
					
					// RefDat then ChkDat, in SELECT order.
					element += ListFields.padField(resultSet.getString(++index), 14);				// refDat (request date)
					element += ListFields.padField(resultSet.getString(++index), 14);				// chkDat (booked date)
					
					String refCode = resultSet.getString(++index);						// refCode
					element += ListFields.padField(refCode, 16);
					element += ListFields.padField(getReferrersName(refCode), 24);					// Referrer
					
					element += ListFields.padField(resultSet.getString(++index), 32);				// status
					element += ListFields.padField(resultSet.getString(++index), 32);				// modalities
					element += ListFields.padField(resultSet.getString(++index), 64);				// studyInsUID
					// No column is selected for the coding scheme, so index is not advanced here.
					element += ListFields.padField("", 32);										// coding scheme
					element += ListFields.padField(resultSet.getString(++index), 16);				// study ID
					element += ListFields.padField(resultSet.getString(++index), 64);				// referral source
					element += ListFields.padField(resultSet.getString(++index), 128);				// comments
					element += ListFields.padField(resultSet.getString(++index), 64);				// booker
					element += ListFields.padField(resultSet.getString(++index), 64);				// checker

					addFixedElement(element);
				}
			}
		}
		catch (Exception ex)
		{
			// On failure the updating flag is cleared, but percentThru and lastQueryTook keep
			// their earlier values.
			try { connection.close(); } catch (Exception ex2) { }
			setUpdating(false);
			throw(new QueryException("PJRisExamList:sql statement failed",  ex));
		}
		try { connection.close(); } catch (Exception ex2) { }
		
		percentThru = 100;
		lastQueryTook = (System.currentTimeMillis() - then) / 1000.0;	// seconds
		setUpdating(false);
	}
		
	public Object clone()
	{
		// The new list is built from the last query and a clone of the parameter table;
		// copyQueryDetails then carries the other query settings across.
		PJRisExamList list = new PJRisExamList(getLastQuery(), (Hashtable)getParameters().clone());
		copyQueryDetails(list);
		return list;
	}
}
