/*
 * Lists one patient's events from an SQL database as fixed-width text rows and expands a selected
 * event into its exams. doQuery reads the patient id parameter and runs a SELECT on the events
 * table over JDBC, with lastQuery as the connection URL. It pads each column so that the row's
 * character ranges match defaultFields. expand reads the Event Key back out of a PatientTreeNode's
 * row text and hands it, with this list's parameters, proxy, login and services, to a new
 * SQLCrisExamList. defaultFields and the padding widths in doQuery must describe the same layout.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.QueryException;

public class SQLCrisEventList extends SQLListModel
{
	public SQLCrisEventList(String name)
	{
		super(name,null);
	}

	public SQLCrisEventList(String name, Hashtable params)
	{
		super(name,params,false);
	}

	public String getQueryProcess()
	{
		return "sql-cris-events";
	}

	public int getLevel()
	{
		return 3;
	}

	public boolean isStudyList() { return true; }

	public boolean isExpandable() { return true; }

	public static String[] defaultFieldNames =
	{
		"Event Key",
		"Arrival Date",
		"Arrival Time",
		"Ward",
		"Site",
		"Referral Source",
		"Patient Type",
		"Request Type",
		"Referrer",
		"Attended",
		"Booked by",
		"Last Menstrual Period",
		"Date on Worklist",
		"Booking Mode",
		"Order Booked",
		"Order Received",
		"Attendance Num",
		"Booking Type",
		"Actioned by",
		"DB Details"
	};

	/**
	 * Inclusive start,end character ranges of each column; each range's length equals the padField
	 * width used in doQuery (10 gives 0-9, 13 gives 10-22), and the last range covers the unpadded
	 * '|'-joined tail.
	 */
	public static String[] defaultFields =
	{
		"0,9",
		"10,22",
		"23,32",
		"33,40",
		"41,49",
		"50,59",
		"60,69",
		"70,79",
		"80,89",
		"90,99",
		"100,109",
		"110,122",
		"123,135",
		"136,145",
		"146,158",
		"159,171",
		"172,181",
		"182,191",
		"192,201",
		"202,251"
	};

	public void initFields()
	{
		initFields(defaultFields, defaultFieldNames);
		// Event Key is hidden here but is still read by name in getExpansionInstance.
		fields.setFieldVisible(0,false);
		fields.setFieldVisible(3,false);
		fields.setFieldVisible(6,false);
		fields.setFieldVisible(7,false);
		fields.setFieldVisible(11,false);
		fields.setFieldVisible(12,false);
		fields.setFieldVisible(13,false);
		fields.setFieldVisible(17,false);
		fields.setFieldVisible(18,false);
		fields.setFieldVisible(19,false);
	}

	public void expand(DefaultMutableTreeNode node, int instance)
	{
		// Any other node type is ignored.
		if (!(node instanceof PatientTreeNode)) return;

		PatientTreeNode pnode = (PatientTreeNode)node;
		// The node's string is the fixed-width row, which getExpansionInstance parses to find the
		// event.
		SQLListModel model = (SQLListModel)
			getExpansionInstance(pnode.toString());
		expanding(model,pnode,instance);
	}

	public QueryListModel getExpansionInstance(String fixed)
	{
		Hashtable props = getParamsCopy();
		// The exam list's doQuery reads this trimmed Event Key as its CRIS.EventKey parameter.
		props.put("CRIS.EventKey",
			getFields().getFieldValue(fixed,"Event Key").trim());
		// The last query string, which doQuery uses as the JDBC URL, is passed on as the new
		// list's name argument.
		SQLCrisExamList qlm = new SQLCrisExamList(getLastQuery(),props);
		qlm.setProxy(getProxy());
		qlm.setLogin(login);
		qlm.setServices(services);
		qlm.setName(getName());
		return qlm;
	}

	public void doQuery(String query) throws QueryException
	{
		// Old rows are cleared first, so a failed query leaves the list empty.
		removeAllElements();
		setQuery(query);

		String pidKey 	= "[0x0010][0x0020]";

		String pid = getParameter(pidKey);
		// Null, the literal text "null" and blank all count as no pid, which ends in the "no pid"
		// exception.
		if ((pid == null) || (pid.equals("null")) || (pid.trim().length()==0))
		{
			pid = "";
		}

		Connection con = null;
		try
		{
			if (pid.length() > 0)
			{
				// the pid is placed unquoted into the SQL, so only plain numbers are accepted
				if (!pid.trim().matches("-?\\d+"))
				{
					throw new QueryException("SQLCrisEventList: invalid pid");
				}

				// Deleted events are excluded, and the rows come ordered by date and then time.
				String sql = "SELECT * FROM events " +
					"WHERE computer_number="+pid+" " +
					"AND deleted='N' " +
					"ORDER BY date,time;";

				// lastQuery holds the JDBC connection URL.
				con = DriverManager.getConnection(lastQuery,getLoginName(),getPassword());
				Statement st = con.createStatement();
				// execute returns true only when the statement yields a result set; false adds no
				// rows.
				boolean ok = st.execute(sql);

				if (ok)
				{
					ResultSet results = st.getResultSet();
					while (results.next())
					{
						// Nineteen padded columns are followed by five DB detail columns, joined
						// by '|' without padding.
						String out = "";
						out += ListFields.padField(results.getString("event_key"),10);
						out += ListFields.padField(results.getString("date"),13);
						out += ListFields.padField(results.getString("time"),10);
						out += ListFields.padField(results.getString("ward"),8);
						out += ListFields.padField(results.getString("site"),9);
						out += ListFields.padField(results.getString("referal_source"),10);
						out += ListFields.padField(results.getString("patient_type"),10);
						out += ListFields.padField(results.getString("request_cat"),10);
						out += ListFields.padField(results.getString("referrer"),10);
						out += ListFields.padField(results.getString("attended"),10);
						out += ListFields.padField(results.getString("booked_by"),10);
						out += ListFields.padField(results.getString("lmp_date"),13);
						out += ListFields.padField(results.getString("date_on_wl"),13);
						out += ListFields.padField(results.getString("book_mode"),10);
						out += ListFields.padField(results.getString("date_booked"),13);
						out += ListFields.padField(results.getString("request_date"),13);
						out += ListFields.padField(results.getString("at_no"),10);
						out += ListFields.padField(results.getString("booking_type"),10);
						out += ListFields.padField(results.getString("actioned_by"),10);
						out += results.getString("creation_date")+"|"+
							results.getString("creation_time")+"|"+
							results.getString("mutation_date")+"|"+
							results.getString("mutation_time")+"|"+
							results.getString("deleted");
						addFixedElement(out);
					}
				}
			}
			else
			{
				// This is thrown inside the try, so the catch below rewraps it as "sql statement
				// failed" with this exception as its cause.
				throw new QueryException("SQLCrisEventList: no pid");
			}
		}
		catch (Exception e)
		{
			// con is still null if the failure came before connecting; the resulting
			// NullPointerException from close is swallowed.
			try { con.close(); } catch (Exception eee) { }
			throw new QueryException("SQLCrisEventList:sql statement failed",e);
		}
		// Closing the connection is the only cleanup for the statement and result set on success.
		try { con.close(); } catch (Exception e) { }
	}
}
