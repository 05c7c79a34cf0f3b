/*
 * Lists one event's exams as fixed-width text rows, read over JDBC from the exams table.
 * SQLCrisEventList.getExpansionInstance builds it with the event's key in the CRIS.EventKey
 * parameter, and it is the leaf level, so expand does nothing. doQuery pads thirteen columns to
 * the widths recorded in defaultFields and then appends nine more columns joined by '|'.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.util.ListFields;
import ncase.util.QueryException;

public class SQLCrisExamList extends SQLListModel
{
	public SQLCrisExamList(String name)
	{
		super(name,null);
	}

	public SQLCrisExamList(String name, Hashtable params)
	{
		super(name,params);
	}

	public String getQueryProcess() { return "sql-cris-exams"; }

	public int getLevel() { return 4; }

	public boolean isStudyList() { return false; }

	public boolean isExpandable() { return false; }

	public static String[] defaultFieldNames =
	{
		"Exam Key",
		"Procedure",
		"Station",
		"Radiologist",
		"Study Date",
		"Start Time",
		"End Time",
		"Radiographer",
		"Requested Time",
		"Site",
		"Procedure Duration",
		"Requested Date",
		"Order Key",
		"DB Details"
	};

	/**
	 * Inclusive character ranges of each column in a row built by doQuery; each length matches its
	 * padField width (13 gives 40-52), and 136,235 spans 100 characters of the unpadded tail.
	 */
	public static String[] defaultFields =
	{
		"0,9",
		"10,19",
		"20,29",
		"30,39",
		"40,52",
		"53,62",
		"63,72",
		"73,82",
		"83,92",
		"93,102",
		"103,112",
		"113,125",
		"126,135",
		"136,235"
	};

	public void initFields()
	{
		initFields(defaultFields, defaultFieldNames);
		// Exam Key, Order Key and DB Details are hidden from view.
		fields.setFieldVisible(0,false);
		fields.setFieldVisible(12,false);
		fields.setFieldVisible(13,false);
	}

	/**
	 * Exams have no child level, which matches isExpandable returning false.
	 */
	public void expand(DefaultMutableTreeNode node, int instance) {}

	public void doQuery(String query) throws QueryException
	{
		removeAllElements();
		setQuery(query);

		String eventKey = getParameter("CRIS.EventKey");
		// Null, the literal text "null" and blank all count as no key and lead to the "no
		// EVENT_KEY" exception.
		if ((eventKey == null) || (eventKey.equals("null")) || (eventKey.trim().length()==0))
		{
			eventKey = "";
		}

		Connection con = null;
		try
		{
			if (eventKey.length() > 0)
			{
				// the event key is placed unquoted into the SQL, so only plain numbers are accepted
				if (!eventKey.trim().matches("-?\\d+"))
				{
					throw new QueryException("SQLCrisExamList: invalid EVENT_KEY");
				}

				// Unlike the events query, deleted rows are not filtered out here; their deleted
				// flag ends up last in the DB details. Rows are ordered by date and then booked
				// time.
				String sql = "SELECT * FROM exams " +
					"WHERE event_key="+eventKey+" " +
					"ORDER BY date,booked_time;";

				// lastQuery holds the JDBC URL; for an expanded list it comes from the event
				// list's last query.
				con = DriverManager.getConnection(lastQuery,getLoginName(),getPassword());
				Statement st = con.createStatement();
				// A false result means no result set, so no rows are added.
				boolean ok = st.execute(sql);

				if (ok)
				{
					ResultSet results = st.getResultSet();
					while (results.next())
					{
						// Each padded column is placed at the range given for it in defaultFields,
						// so a change to a width here must also change the ranges.
						String out = "";
						out += ListFields.padField(results.getString("exam_key"),10);
						out += ListFields.padField(results.getString("examination"),10);
						out += ListFields.padField(results.getString("room"),10);
						out += ListFields.padField(results.getString("radiologist"),10);
						out += ListFields.padField(results.getString("date"),13);
						out += ListFields.padField(results.getString("start_time"),10);
						out += ListFields.padField(results.getString("end_time"),10);
						out += ListFields.padField(results.getString("radiographer_1"),10);
						out += ListFields.padField(results.getString("booked_time"),10);
						out += ListFields.padField(results.getString("appt_site"),10);
						out += ListFields.padField(results.getString("appt_mins"),10);
						out += ListFields.padField(results.getString("booked_date"),13);
						out += ListFields.padField(results.getString("order_key"),10);
						out += results.getString("appt_commit")+"|"+
							results.getString("appt_printed")+"|"+
							results.getString("appt_prevdate")+"|"+
							results.getString("appt_prevtime")+"|"+
							results.getString("status")+"|"+
							results.getString("accession")+"|"+
							results.getString("creation_date")+"|"+
							results.getString("creation_time")+"|"+
							results.getString("deleted");
						addFixedElement(out);
					}
				}
			}
			else
			{
				// This is raised inside the try, so the catch rewraps it with the generic "sql
				// statement failed" message.
				throw new QueryException("SQLCrisExamList: no EVENT_KEY");
			}
		}
		catch (Exception e)
		{
			// con is null if the failure came before connecting; the failing close is then
			// ignored.
			try { con.close(); } catch (Exception eee) { }
			throw new QueryException("SQLCrisExamList:sql statement failed",e);
		}
		// Closing the connection on success is the only cleanup of the statement and result set.
		try { con.close(); } catch (Exception e) { }
	}
}
