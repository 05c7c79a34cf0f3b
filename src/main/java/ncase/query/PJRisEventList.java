/*
 * Builds a flat list of fixed-width text records, one for each EventTable row that matches a
 * single accession number, ordered by insert date and time. doQuery reads the accession from the
 * inherited query parameters and runs a prepared statement. It then joins padded column values
 * into one string per row, with widths that line up with the character ranges in defaultFields.
 * initFields hands those ranges and their display names to the base class. The list sits at level
 * 3 and never expands or shows in a tree view.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.util.ListFields;
import ncase.util.QueryException;

/**
 * A list of events (from the PJRis database: EventTable).
 *
 */
public class PJRisEventList extends SQLListModel
{	
	public PJRisEventList(String query)
	{ super(query, null); }
	
	public PJRisEventList(String query, Hashtable params)
	{ super(query, params); }
		
	public String getQueryProcess()
	{ return "pjris-events"; }
	
    public int getLevel()
    { return 3; }	// parent is PatientList=1, StudyList=2, EventList=3

    public boolean isStudyList()
    { return false; }
	
	public boolean isExpandable(String startsAt)	// will never expand
	{ return false; }
	
	public boolean isDisplayable(String startsAt)	// is it to be displayed in a treeview?
	{ return false; }
	
	public static String[] defaultFieldNames =
	{
		"Accession Number",  
		"Owner",
		"Source",
		"Event Date",
		"Event Time",
		"Event Type",
		"Insert Date",
		"Insert Time",
		"Event User",
		"Status",
		"Description",
		"Comments"
	};
	/**
	 * Each entry is an inclusive "start,end" character range in a record built by doQuery, e.g.
	 * "16,47" spans 32 characters and matches padField(owner, 32). Ranges and pad widths must
	 * change together.
	 */
	public static String[] defaultFields =
	{
		"0,15",			// accNum
		"16,47",		// owner
		"48,111",		// source
		"112,125",		// eventDate
		"126,135",		// eventTime
		"136,167",		// eventType
		"168,181",		// insertDate
		"182,191",		// insertTime
		"192,215",		// user
		"216,231",		// status
		"232,359",		// description
		"360,614"		// data
	};

	public void initFields()
	{ initFields(defaultFields, defaultFieldNames); }
	
	public void expand(DefaultMutableTreeNode node, int threads)
	{ }
	
	public void doQuery(String query)
	throws QueryException
	{
		removeAllElements();
		setQuery(query);
	
		// A null, literal "null" or blank accession becomes "", which makes the query below fail.
		String accNum = getParameter("[0x0008][0x0050]");
		if ((accNum == null) || "null".equals(accNum) || (accNum.trim().length() == 0))
			accNum = "";
		
		Connection connection = null;
		try
		{
			// Thrown inside the try, so the catch wraps it as "sql statement failed"; connection
			// is still null at that point and the failed close is swallowed.
			if (accNum.length() <= 0) throw(new QueryException("PJRisEventList: no Accession"));

			String queryStr = "SELECT " +
								"Owner,EventSrc,EventDat,EventTim,EventType,InsertDate,InsertTime,EventUser,EventStatus,EventDesc,EventData " +
				"FROM EventTable WHERE AccNum=?" +
				" ORDER BY InsertDate,InsertTime";
		
			connection = openConnection();
			PreparedStatement statement = connection.prepareStatement(queryStr);
			statement.setString(1, accNum);
			boolean gotResults = statement.execute();
			
			ResultSet resultSet;
			if (gotResults)
			{
				resultSet = statement.getResultSet();
				while (resultSet.next())
				{
					int index = 0;
					// The SELECT returns no AccNum column, so the record starts with the accession
					// taken from the parameter.
					String element = ListFields.padField(accNum, 16);
					element += ListFields.padField(resultSet.getString(++index), 32);	// owner
					element += ListFields.padField(resultSet.getString(++index), 64);	// source
					element += ListFields.padField(resultSet.getString(++index), 14);	// eventDate
					
					String value = resultSet.getString(++index);				// eventTime
					// pad the integer part to an even number of characters: -1.0 --> -01.0
					int periodAt = value.indexOf(".");
					// Example: "93000" has no period and odd length 5, giving "093000"; "1.5" has
					// its period at odd index 1, giving "01.5"; "12.5" (period at 2) is unchanged.
					// A null time throws here and is reported through the catch.
					if (((periodAt > 0) && ((periodAt & 0x01) == 1)) ||
						(periodAt < 0) && ((value.length() & 0x01) == 1))
					{ value = "0" + value; }
					element += ListFields.padField(value, 10);

					element += ListFields.padField(resultSet.getString(++index), 32);	// eventType
					element += ListFields.padField(resultSet.getString(++index), 14);	// insertDate
					
					value = resultSet.getString(++index);				// insertTime
					// pad the integer part to an even number of characters: -1.0 --> -01.0
					periodAt = value.indexOf(".");
					if (((periodAt > 0) && ((periodAt & 0x01) == 1)) ||
						(periodAt < 0) && ((value.length() & 0x01) == 1))
					{ value = "0" + value; }
					element += ListFields.padField(value, 10);

					element += ListFields.padField(resultSet.getString(++index), 24);	// user
					element += ListFields.padField(resultSet.getString(++index), 16);	// status
					element += ListFields.padField(resultSet.getString(++index), 128);	// description
					element += ListFields.padField(resultSet.getString(++index), 255);	// data
				
					addFixedElement(element);
				}
			}
		}
		catch (Exception ex)
		{
			// Closes before rethrowing so a failed query does not leave the connection open; the
			// success path closes below.
			try { connection.close(); } catch (Exception ex2) { }
			throw(new QueryException("PJRisEventList:sql statement failed",  ex));	// let the caller handle the exception
		}
		try { connection.close(); } catch (Exception ex2) { }
	}
}
