/*
 * Builds a list of event rows for one accession number or, failing that, one patient ID, by
 * querying EventTable and packing each result row into a fixed-width line. doQuery reads the two
 * parameters, picks the WHERE column, runs the statement through doEncapsulatedQuery and passes
 * each padded line to addFixedElement. The list is a leaf: every label is neither expandable nor
 * displayable, and expand does nothing.
 */
package ncase.query;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.util.ListFields;
import ncase.util.QueryException;
import ncase.util.StringUtil;

public class HL7EventQuery extends HL7ListModel
{
	public static String[] defaultFieldNames = new String[]{"Accession Number", "Owner", "Source", "Event Date",
	   "Event Time", "Event Type", "Insert Date", "Insert Time", "Event User", "Status", "Description", "Comments"};
	/**
	 * Each "start,end" pair is an inclusive character range into a row, matching the padField
	 * widths in doQuery by position; for example "0,15" holds the 16-character accession and
	 * "364,618" the 255-character event data.
	 */
	public static String[] defaultFields = new String[]{"0,15", "16,47", "48,111", "112,125", "126,135", "136,167", "168,181", "182,191", "192,215", "216,235", "236,363", "364,618"};
	
	public HL7EventQuery(String query)
	{
		super(query, null);
	}

	public HL7EventQuery(String query, Hashtable params)
	{
		super(query, params);
	}

	public String getQueryProcess()
	{
		return("hl7-events");
	}

	public int getLevel()
	{
		return(3);
	}

	public boolean isStudyList()
	{
		return(false);
	}

	public boolean isExpandable(String label){  return false;}

	public boolean isDisplayable(String label){ return false;}

	public void initFields()
	{
		initFields(defaultFields, defaultFieldNames);
	}
	
	public void expand(DefaultMutableTreeNode node, int level)
	{
		return;
	}

	public void doQuery(String query)
	   throws QueryException
	{
		removeAllElements();
		setQuery(query);
		String acc = getParameter("[0x0008][0x0050]");
		// Null, the literal text "null" and blank input all count as absent, so a query missing
		// both parameters fails below.
		if ((acc == null) || (acc.equals("null")) || (acc.trim().length() == 0))
			acc = "";
		String pid = getParameter("[0x0010][0x0020]");
		if ((pid == null) || (pid.equals("null")) || (pid.trim().length() == 0))
			pid = "";
		try
		{
			if ((acc.length() <= 0) && (pid.length() <= 0))
				throw(new QueryException("HL7EventQuery: no Accession or PID"));
			String sql;
			// The accession takes precedence when both are given; apostrophes in the value are
			// escaped with the model's escape character before it is quoted.
			if (acc.length() > 0)
			{
				sql = "SELECT Owner,EventSrc,EventDat,EventTim,EventType,InsertDate,InsertTime,EventUser,EventStatus,EventDesc,EventData"
				   +" FROM EventTable WHERE AccNum='"+StringUtil.getEscString(acc, getApostropheEscapeChar())+"'" +" ORDER BY InsertDate,InsertTime";
			}
			else
			{
				sql = "SELECT Owner,EventSrc,EventDat,EventTim,EventType,InsertDate,InsertTime,EventUser,EventStatus,EventDesc,EventData"
				   +" FROM EventTable WHERE PatID='"+StringUtil.getEscString(pid, getApostropheEscapeChar())+"'" +" ORDER BY InsertDate,InsertTime";
			}
			Vector rows = doEncapsulatedQuery(sql);
			for (int i = 0; i < rows.size(); i++)
			{
				String[] dbcols = (String[])rows.elementAt(i);
				// The first column repeats the accession parameter rather than a database value,
				// so a PID-only query fills it from an empty string.
				String row = ListFields.padField(acc, 16);
				row += ListFields.padField(dbcols[0], 32);
				row += ListFields.padField(dbcols[1], 64);
				row += ListFields.padField(dbcols[2], 14);
				//times with an odd number of leading digits get a leading zero
				String eventTime = dbcols[3];
				int dotDex = eventTime.indexOf(".");
				// For example "93015" (five digits, no dot) becomes "093015", and "93015.5" (dot
				// at index 5) becomes "093015.5"; a dot at index 0 leaves the value unchanged.
				if (((dotDex > 0) && ((dotDex & 1) == 1)) || ((dotDex < 0) && ((eventTime.length() & 1) == 1)))
					eventTime = "0" + eventTime;
				row += ListFields.padField(eventTime, 10);
				row += ListFields.padField(dbcols[4], 32);
				row += ListFields.padField(dbcols[5], 14);
				String insertTime = dbcols[6];
				int insertDotDex = insertTime.indexOf(".");
				if (((insertDotDex > 0) && ((insertDotDex & 1) == 1)) || ((insertDotDex < 0) && ((insertTime.length() & 1) == 1)))
					insertTime = "0" + insertTime;
				row += ListFields.padField(insertTime, 10);
				row += ListFields.padField(dbcols[7], 24);
				row += ListFields.padField(dbcols[8], 20);
				row += ListFields.padField(dbcols[9], 128);
				row += ListFields.padField(dbcols[10], 255);
				addFixedElement(row.toString());
			}
		}
		catch (Exception e)
		{
			// The missing-parameter exception thrown inside the try is also caught here, so
			// callers always see this wrapped QueryException with the cause attached.
			throw(new QueryException("HL7EventQuery: failed", e));
		}
	}
}
