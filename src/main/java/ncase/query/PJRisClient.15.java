package ncase.query;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import ncase.dicom.DicomCacheService;
import ncase.hl7.Hl7Field;
import ncase.tree.RisListModel;
import ncase.util.EntityInfo;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.MessageException;
import ncase.util.NCaseUI;
import ncase.util.OrderSummary;
import ncase.util.StringUtil;

/**
 *A SQL client object used to query a RIS database for orders, studies and entities.
 */
public class PJRisClient extends SQLListModel implements RisListModel, EventRecorder
{
	/**Remembered details of entities*/
	protected static Hashtable entities = null;

	/**Override this method for subtypes of PJRisClient to translate the Orgs*/
	protected String getTargetOrg(String orgID)
	{
		return orgID;
	}

	/**Get the full name of the location in which this scan is taking place*/
	protected String getTargetLocation(String entityID)
	{
		// The first call only creates the cache; later calls return a cached entity without a
		// database lookup.
		if (entities == null)
		{
			entities = new Hashtable();
		}
		else
		{
			Object o = entities.get(entityID);

			if (o != null)
			{
				String val = ((Hdr)o).getString("[0x0032][0x1020]", entityID);

				if (val.trim().length() < 1)
				{
					return entityID;
				}

				return val;
			}
		}

		Hdr details = new Hdr();

		try
		{
			details = getEntityDetails(entityID);

			// Only details that were found are cached, so an unknown entity is looked up again on
			// every call.
			if (details.size() > 0)
			{
				entities.put(entityID, details);
			}
		}
		catch (Exception e)
		{
			ncase.util.NCaseUI.trace("PJRisClient", "getTargetLocation failed:" + e, 2);
		}

		// Falls back to the entity id when the location is absent or blank, including when the
		// lookup failed.
		String val = details.getString("[0x0032][0x1020]", entityID);

		if (val.trim().length() < 1)
		{
			return entityID;
		}

		return val;
	}

	/**Get the AE title of this entity*/
	protected String getTargetAES(String entityID)
	{
		// A blank or null entity id gives "*" and the cache is never read or written.
		if ((entityID == null) || (entityID.trim().length() < 1))
		{
			return("*");
		}

		if (entities == null)
		{
			entities = new Hashtable();
		}
		else
		{
			Object o = entities.get(entityID);

			if (o != null)
			{
				String val = ((Hdr)o).getString("[0x0032][0x1021]", entityID);

				if (val.trim().length() < 1)
				{
					return entityID;
				}

				return val;
			}
		}

		Hdr details = new Hdr();

		try
		{
			details = getEntityDetails(entityID);

			if (details.size() > 0)
			{
				entities.put(entityID, details);
			}
		}
		catch (Exception e)
		{
			ncase.util.NCaseUI.trace("PJRisClient", "getTargetAES failed:" + e, 2);
		}

		// Falls back to the entity id when the AE title is absent or blank.
		String val = details.getString("[0x0032][0x1021]", entityID);

		if (val.trim().length() < 1)
		{
			return entityID;
		}

		return val;
	}

	/**Get the station description of this entity*/
	protected String getTargetDescription(String entityID)
	{
		return getStationDescription(entityID);
	}

	/**Should we attempt to look up a specific alias to match patient IDs against in audits and order searches?
	 * Defined in preferences as HL7.preference[-source-].usePatientAlias or HL7.preference.usePatientAlias
	 */
	protected boolean usePatientAlias(String msgSource)
	{
		// The preference for this source wins, then the general preference, then false.
		return NCaseUI.getBoolean("HL7.preference[" + msgSource + "].usePatientAlias",
			NCaseUI.getBoolean("HL7.preference.usePatientAlias", false));
	}

	/**List the study instance UIDs with this accession number for this patient*/
	private String[] listStudiesWithAccessionNum(String patientID, String acc)
	{
		Connection c = null;
		java.util.Vector vals = new java.util.Vector();

		try
		{
			c = openConnection();

			if (c == null)
			{
				return null;
			}

			PreparedStatement s = c.prepareStatement("SELECT StuInsUID FROM StudyLevel WHERE AccNum=? AND PatParent=?");
			s.setString(1, acc);
			s.setString(2, patientID);

			if (s.execute())
			{
				ResultSet rs = s.getResultSet();
				String val = null;

				while ((rs != null) && rs.next())
				{
					vals.addElement(rs.getString(1));
				}

				try
				{
					rs.close();
				}
				catch (Exception e)
				{;
				}

				rs = null;
			}
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			ncase.util.NCaseUI.trace("PJRisClient", "listStudiesWithAccession<" + acc + "> Query failed:" + e, 2);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		// No matching rows, a failed query or no connection all give null, never an empty array.
		if (vals.size() == 0)
		{
			return null;
		}

		String[] results = new String[vals.size()];

		for (int i = 0; i < results.length; i++)
		{
			results[i] = (String)vals.elementAt(i);
		}
		vals = null;

		return results;
	}

	/**List the study instance UIDs of the orders with this accession number for this patient*/
	private String[] listOrdersWithAccessionNum(String patientID, String acc)
	{
		Connection c = null;
		java.util.Vector vals = new java.util.Vector();

		try
		{
			c = openConnection();

			if (c == null)
			{
				return null;
			}

			PreparedStatement s = c.prepareStatement("SELECT StuInsUID FROM OrderTable WHERE AccNum=? AND PatParent=?");
			s.setString(1, acc);
			s.setString(2, patientID);

			if (s.execute())
			{
				ResultSet rs = s.getResultSet();
				String val = null;

				while ((rs != null) && rs.next())
				{
					vals.addElement(rs.getString(1));
				}

				try
				{
					rs.close();
				}
				catch (Exception e)
				{;
				}

				rs = null;
			}
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			ncase.util.NCaseUI.trace("PJRisClient", "listOrdersWithAccession<" + acc + "> Query failed:" + e, 2);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		if (vals.size() == 0)
		{
			return null;
		}

		String[] results = new String[vals.size()];

		for (int i = 0; i < results.length; i++)
		{
			results[i] = (String)vals.elementAt(i);
		}
		vals = null;

		return results;
	}

	/**Get details of this study*/
	private Hdr getStudyDetails(String id)
	{
		Connection c = null;
		Hdr hdr = new Hdr();

		try
		{
			c = openConnection();

			if (c == null)
			{
				return hdr;
			}

			PreparedStatement s = c.prepareStatement("SELECT StuID,StuDes,GroupName,Owner from StudyLevel WHERE " +
					"StuInsUID=?");
			s.setString(1, id);

			if (s.execute())
			{
				ResultSet rs = s.getResultSet();
				String val = null;

				// When several rows share the UID, the last row's values win.
				while ((rs != null) && rs.next())
				{
					hdr.put("[0x0020][0x0010]", rs.getString(1));
					hdr.put("[0x0008][0x1030]", rs.getString(2));
					hdr.put("calledAE", rs.getString(3));
					hdr.put("callingAE", rs.getString(4));
				}

				try
				{
					rs.close();
				}
				catch (Exception e)
				{;
				}

				rs = null;
			}
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			ncase.util.NCaseUI.trace("PJRisClient", "getStudyDetails<" + id + "> Query failed:" + e, 2);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		return hdr;
	}

	/**Get details of this order*/
	private Hdr getOrderDetails(String id)
	{
		Connection c = null;
		Hdr hdr = new Hdr();

		try
		{
			c = openConnection();

			if (c == null)
			{
				return hdr;
			}

			PreparedStatement s = c.prepareStatement("SELECT StuID,ProcCode from OrderTable WHERE " +
					"StuInsUID=?");
			s.setString(1, id);

			if (s.execute())
			{
				ResultSet rs = s.getResultSet();
				String val = null;

				while ((rs != null) && rs.next())
				{
					hdr.put("[0x0020][0x0010]", rs.getString(1));
					String proc = rs.getString(2);
					hdr.put("[0x0040][0x1001]", proc);
					hdr.put("[0x0008][0x1030]", getNameOfProcedure(proc));
				}

				try
				{
					rs.close();
				}
				catch (Exception e)
				{;
				}

				rs = null;
			}
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			ncase.util.NCaseUI.trace("PJRisClient", "getOrderDetails<" + id + "> Query failed:" + e, 2);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		return hdr;
	}

	/**Describe the local host*/
	private String getLocalSourceDetails()
	{
		try
		{
			return InetAddress.getLocalHost().toString();
		}
		catch (Exception e)
		{
		}

		return "localhost";
	}

	/**Check whether two names could be equal*/
	private boolean isNameMatch(String name1, String name2)
	{
		return DicomCacheService.couldEqual(name1, name2);
	}

	/**Get a mapping from resource properties that should have the format:
	 *Hl7ToDicom<mappingName>[source]=Hl7FieldKey
	 */
	protected Hl7Field getHl7ToDicomMapping(String source, String mappingName)
	{
		return getHl7ToDicomMapping(source, mappingName, null);
	}

	/**Get a mapping from resource properties that should have the format:
	 *Hl7ToDicom<mappingName>[source].childKey=Hl7FieldKey
	 *falling back to the part of childKey before '^', then to the source and the general mapping
	 */
	protected Hl7Field getHl7ToDicomMapping(String source, String mappingName, String childKey)
	{
		String localMapping = null;

		if (childKey != null)
		{
			int dot = -1;

			// A child key such as "A^B" is looked up in full, then as "A", then by source alone,
			// then as the general mapping; a '^' at position 0 skips the "A" step.
			if ((dot = childKey.indexOf("^")) > 0)
			{
				localMapping = NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]." + childKey,
					NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]." + childKey.substring(0, dot),
						NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]", NCaseUI.getString("Hl7ToDicom" + mappingName))));
			}
			else
			{
				localMapping = NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]." + childKey,
					NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]", NCaseUI.getString("Hl7ToDicom" + mappingName)));
			}
		}
		else
		{
			localMapping = NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]",
					NCaseUI.getString("Hl7ToDicom" + mappingName));
		}

		// A mapping that is blank or not set at all gives null and no Hl7Field.
		if ((localMapping == null) || (localMapping.trim().length() < 1))
		{
			return null;
		}

		return new Hl7Field(localMapping);
	}

	/**Get the formatted duration of this procedure*/
	protected String getProcedureDuration(String id)
	{
		int seconds = getDurationOfProcedure(id);

		return getFormattedDuration(seconds);
	}

	/**Format a number of seconds as days followed by H:m:s,
	 *naming the unit when only one of hours, minutes or seconds is shown
	 */
	protected String getFormattedDuration(int seconds)
	{
		int remSeconds = seconds;
		int days = 0;
		int hours = 0;
		int minutes = 0;
		int secs = 0;
		String text = "";

		// Zero would give an empty string through the steps below, so it returns "0" here.
		if (seconds == 0)
		{
			return ("0");
		}

		// Splits into days, hours, minutes and seconds; for example 90061 seconds gives 1 day, 1
		// hour, 1 minute and 1 second, written "1 Day 1:1:1".
		days = remSeconds / (24 * 60 * 60);
		remSeconds -= (days * (24 * 60 * 60));

		// Calculate Hours
		hours = remSeconds / (60 * 60);
		remSeconds -= (hours * (60 * 60));

		// Calculate Minutes
		minutes = remSeconds / 60;
		remSeconds -= (minutes * 60);

		// Calculate Seconds
		secs = remSeconds;

		// Format the Text String
		boolean isHours = false;
		boolean isMinutes = false;

		if (days > 0)
		{
			text += days + " Day";

			if (days > 1)
			{
				text += "s";
			}
		}

		// Hours are shown whenever days are shown with a smaller part, even at zero, so 86401
		// seconds gives "1 Day 0:0:1".
		if ((hours > 0) || ((days > 0) && ((minutes > 0) || (secs > 0))))
		{
			isHours = true;

			if (days > 0)
			{
				text += " ";
			}
			text += hours;

			// A unit name is added only when the number stands alone, so 7200 gives "2 Hours" and
			// 3660 gives "1:1".
			if ((days == 0) && (minutes == 0) && (secs == 0))
			{
				text += " Hour";
				if (hours > 1)
				{
					text += "s";
				}
			}
		}

		if ((minutes > 0) || (isHours && (secs > 0)))
		{
			isMinutes = true;

			if (isHours)
			{
				text += ":";
			}
			text += minutes;

			if (!isHours && (secs == 0))
			{
				text += " Minute";
				if (minutes > 1)
				{
					text += "s";
				}
			}
		}

		if (secs > 0)
		{
			if (isMinutes)
			{
				text += ":";
			}
			text += secs;

			if (!isHours && !isMinutes)
			{
				text += " Second";
				if (secs > 1)
				{
					text += "s";
				}
			}
		}

		return text;
	}

	/**Implement clone on this type to allow cloning of this object*/
	public Object clone()
	{
		// The parameter table is cloned so the copy does not share it with this client.
		PJRisClient clone = new PJRisClient(this.getLastQuery(), (Hashtable)this.getParameters().clone());
		this.copyQueryDetails(clone);
		return clone;
	}

	/**The order being collected by getNextOrderSummary*/
	private OrderSummary nextOrder = null;

	/**Get the next order summary*/
	private OrderSummary getNextOrderSummary(ResultSet rs) throws SQLException
	{
		if (rs == null)
		{
			return null;
		}

		// Rows must arrive ordered by accession number, because one order is built from
		// consecutive rows with the same accession and a change of accession closes it.
		while (rs.next())
		{
			// Extract the details
			String acc = rs.getString(9);
			String name = rs.getString(4);
			String id = rs.getString(10);
			String status = rs.getString(2);
			String state = rs.getString(13);
			String rdate = rs.getString(6);
			String bdate = rs.getString(5);
			String adate = rs.getString(7);
			String atime = rs.getString(8);
			rs.getString(12);
			String scanTime = rs.getString(11);
			String sdate = rs.getString(3);
			String stime = rs.getString(1);

			// nextOrder carries the first row of the following group between calls, so calls with
			// different result sets must not overlap on one client.
			if (nextOrder == null)
			{
				// if this is the first group then add it
				nextOrder = new OrderSummary(acc, name, id, scanTime);
				this.updateOrderSummary(nextOrder, status, state, adate, atime, rdate, bdate, sdate, stime);
			}
			else if (!nextOrder.accession.equals(acc))
			{
				// if this is not the next group then return the last order
				// then create a new one
				OrderSummary o = nextOrder;
				nextOrder = new OrderSummary(acc, name, id, scanTime);
				this.updateOrderSummary(nextOrder, status, state, adate, atime, rdate, bdate, sdate, stime);
				// The row just read already belongs to the new order, so it is stored in nextOrder
				// and the finished order is returned.
				return o;
			}
			else
			{
				// same accession, so add this record to the current order
				this.updateOrderSummary(nextOrder, status, state, adate, atime, rdate, bdate, sdate, stime);
			}
		}
		// at the end of the record list return the last order
		OrderSummary o = nextOrder;
		nextOrder = null;
		return o;
	}

	private void updateOrderSummary(OrderSummary o, String status, String state, String adate, String atime, String rdate, String bdate, String sdate, String stime)
	{
		// The study, referral and booking details come from the first row of the group only; a
		// currentStatus of null marks an order no row has filled yet.
		if (o.currentStatus == null)
		{
			o.studyDate = sdate;
			o.studyTime = stime;
			o.currentStatus = status;
			o.referralDate = rdate;
			o.bookedDate = bdate;
		}

		if ("SCHEDULED&ATTENDED".equals(state))
		{
			// Each event time is taken from the first row of that state, with "0" meaning the time
			// is still unset.
			if ("0".equals(o.attendDate))
			{
				o.attendDate = adate;
				o.attendTime = atime;
			}
		}
		else if ("SCHEDULED&STARTED".equals(state))
		{
			if ("0".equals(o.startScanDate))
			{
				o.startScanDate = adate;
				o.startScanTime = atime;
			}
		}
		else if ("COMPLETED".equals(state))
		{
			if ("0".equals(o.completeDate))
			{
				o.completeDate = adate;
				o.completeTime = atime;
			}
		}
	}

	/**Create the named table on this connection*/
	public void createTable(Object connection, String tableName, boolean dropFirst) throws Exception
	{
		if (!(connection instanceof Connection))
		{
			throw new SQLException("PJRisClient:Unsupported Connection=" + connection);
		}

		createTable((Connection)connection, tableName, dropFirst);
	}

	/**Change the status of all orders part of this accession*/
	public void changeOrderGroupStatus(String episode, String accNum, String newState, String reason) throws Exception
	{
		Connection c = null;

		try
		{
			c = openConnection();

			if (c == null)
			{
				return;
			}

			String sql = "UPDATE OrderTable SET Status=? WHERE PatParent=? AND StuID=?";

			// Setting an order to PENDING only changes orders whose status begins with SC.
			if ("PENDING".equals(newState))
			{
				sql += " AND Status LIKE 'SC%'";
			}

			PreparedStatement s = c.prepareStatement(sql);
			s.setString(1, newState);
			s.setString(2, episode);
			s.setString(3, accNum);

			try
			{
				s.executeUpdate();
			}
			catch (Exception e)
			{
				ncase.util.NCaseUI.trace("PJRisClient", "changeOrderGroupStatus:" + e, 2);
				throw e;
			}

			s.close();
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			c = null;
			// Any failure, including a statement that could not be prepared, is rethrown as a
			// MessageException after the connection is closed.
			throw new MessageException("PJRisClient changeOrderGroupStatus:" + e);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;
	}

	/**Delete all orders with this status once the group id has been checked*/
	public void deleteOrderGroupStatus(String episode, String newState) throws Exception
	{
		// The group id is only checked here; the delete removes every order with this status,
		// whatever the group.
		if ((episode == null) || (episode.trim().length() < 1) || ("0".equals(episode)))
		{
			throw new MessageException("deleteOrderGroupStatus: Bad group id=" + episode);
		}

		Connection c = null;

		try
		{
			c = openConnection();

			if (c == null)
			{
				return;
			}

			// Every row whose status matches is deleted across the whole table.
			PreparedStatement s = c.prepareStatement("DELETE FROM OrderTable WHERE Status=?");
			s.setString(1, newState);

			try
			{
				s.executeUpdate();
			}
			catch (Exception e)
			{
				ncase.util.NCaseUI.trace("PJRisClient", "deleteOrderGroupStatus:" + e, 2);
				throw e;
			}

			s.close();
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			c = null;
			throw new MessageException("PJRisClient deleteOrderGroupStatus:" + e);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;
	}

	/**List the entities entries at this location*/
	public EntityInfo[] listEntities(String location) throws SQLException
	{
		Connection c = openConnection();

		if (c == null)
		{
			return null;
		}

		String sql = null;

		// A null location or "*" lists every entity; any other value is bound as the Location
		// filter.
		if ((location == null) || ("*".equals(location)))
		{
			sql = "SELECT * FROM EntityTable";
		}
		else
		{
			sql = "SELECT * FROM EntityTable WHERE Location=?";
		}

		PreparedStatement s = c.prepareStatement(sql);

		if ((location != null) && !("*".equals(location)))
		{
			s.setString(1, location);
		}

		Vector vals = new Vector();

		if (s.execute())
		{
			EntityInfo info = null;
			ResultSet rs = s.getResultSet();

			while (rs.next())
			{
				// 1 marks a room, 0 any other entity
				int type = 0;

				// The first column decides the type: 1 for "ROOM", 0 for anything else.
				if ("ROOM".equals(rs.getString(1)))
				{
					type = 1;
				}

				info = new EntityInfo(type, rs.getString(2), rs.getString(3),
					rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7));
				vals.addElement(info);
			}

			rs.close();
			rs = null;
		}

		s.close();
		s = null;

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		EntityInfo[] values = new EntityInfo[vals.size()];

		for (int i = 0; i < values.length; i++)
		{
			values[i] = (EntityInfo)vals.elementAt(i);
		}

		return values;
	}

	/**Delete the entity with this id*/
	public void deleteEntity(String id) throws Exception
	{
		Connection c = null;
		PreparedStatement s = null;
		String sql = null;

		c = openConnection();

		if (c == null)
		{
			return;
		}

		sql = "DELETE FROM EntityTable WHERE EntityID=?";

		// A failure is held until the statement and connection are closed, then rethrown.
		Exception x = null;

		try
		{
			s = c.prepareStatement(sql);
			s.setString(1, id);
			s.executeUpdate();
		}
		catch (Exception e)
		{
			x = e;
		}

		try
		{
			s.close();
		}
		catch (Exception e)
		{;
		}
		s = null;

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		if (x != null)
		{
			throw (x);
		}
	}

	/**Change HL7 \E\.br\E\ line breaks into new lines*/
	private String convertHl7Text(String s)
	{
		String out = "";
		int index = -1;

		// Each nine-character break sequence becomes a new line; for example "a\E\.br\E\b" gives
		// "a", new line, "b".
		while ((index = s.indexOf("\\E\\.br\\E\\")) >= 0)
		{
			out += s.substring(0, index) + "\n";
			s = s.substring(index + 9);
		}

		out += s;

		return out;
	}

	// Get the next number from the RIS sequence
	public int getNextRisNumber()
	{
		Connection c = null;
		Statement s = null;
		// The token is the current time in milliseconds plus the host address, hashed with MD5 and
		// cut to its last 16 hex characters, so two callers are unlikely to insert the same marker
		// row at once.
		String token = "" + System.currentTimeMillis();

		try
		{
			c = openConnection();

			if (c == null)
			{
				return -1;
			}

			try
			{
				token += InetAddress.getLocalHost().getHostAddress();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				token += "127.0.0.1";
			}

			try
			{
				MessageDigest m = MessageDigest.getInstance("MD5");
				m.update(token.getBytes());

				token = StringUtil.toHex(m.digest());
			}
			catch (Exception e)
			{;
			}

			// An MD5 digest in hex is 32 characters, so only the last 16 are kept; if hashing
			// failed the raw token is cut the same way.
			if (token.length() > 16)
			{
				token = token.substring(token.length() - 16);
			}

			// Insert a reference token
			s = c.createStatement();
			s.executeUpdate("INSERT INTO RisTable(Token) VALUES('" + token + "')");
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}

			// Now take this reference and find out where it was in the sequence
			s = c.createStatement();
			// The database assigns the id when the marker row is inserted, so reading it back by
			// token gives this caller's place in the sequence; the marker row is deleted
			// afterwards.
			s.execute("SELECT id FROM RisTable WHERE Token='" + token + "'");
			ResultSet rs = s.getResultSet();

			rs.next();

			String ref = token;
			token = rs.getString(1);

			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}

			// Now delete the reference record
			s = c.createStatement();
			s.executeUpdate("DELETE FROM RisTable WHERE Token='" + ref + "'");
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}
		}
		catch (SQLException e)
		{
			ncase.util.NCaseUI.trace("PJRisClient", "getNextRisNumber failed[" + token + "]:" + e, 2);
		}

		try
		{
			s.close();
		}
		catch (Exception e)
		{;
		}
		s = null;

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		try
		{
			// On success token now holds the id read back; if any SQL step failed it still holds
			// the hex marker or the raw time string, which fails to parse and gives -1. An id too
			// large for an int also gives -1.
			return Integer.parseInt(token);
		}
		catch (Exception e)
		{;
		}

		return -1;
	}
}
