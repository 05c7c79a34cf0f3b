package ncase.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;
import ncase.tree.RisListModel;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.MessageException;
import ncase.util.NCaseUI;

/**
 * RIS client on top of the SQL list model: diary events, event recording and orders.
 */
public class PJRisClient extends SQLListModel implements RisListModel , EventRecorder
{
	/**
	 * Shared by every instance of this class. addEvent starts it on demand, so it may still be
	 * null before the first event is recorded.
	 */
	protected static EventOutputQ eventRecorder = null;

//------------------------------------------------------------------------------
//	add a diary event to the DB
//------------------------------------------------------------------------------
  public void addDiaryEvent(String eventUID,String linkToAccNum,
							String owner,String aet,
							String startDate,String startTime,String endDate,
							String user,String rules,String status,String comment,
							String type,String style,String location,int duration)
					throws MessageException
	{
		// Stays null until openConnection succeeds. The outer catch below only closes it after
		// that point.
		Connection con = null;

        	// The date is written into the SQL without quotes, so it must parse as an integer. An
        	// empty, null or unparsable value is stored as 0 instead.
        	if(endDate != null && endDate.trim().length() >= 1)
		{
                	try
                	{
					Integer.parseInt(endDate);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
									"addDiaryEvent: Bad end Date="+endDate,3);
					endDate="0"; // prevent update of broken data
				}
			}
        	else endDate="0";

        	// Same rule as the end date: only an integer goes into the unquoted SQL, and anything
        	// else becomes 0.
        	if(startDate != null && startDate.trim().length() >= 1)
		{
                	try
                	{
					Integer.parseInt(startDate);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
									"addDiaryEvent:Bad start Date="+startDate,3);
					startDate="0"; // prevent update of broken data
				}
			}
        	else startDate="0";

        	// The start time may carry a fraction, so it is checked as a Double rather than an
        	// int. An empty or unparsable value becomes 0.
        	if(startTime != null && startTime.trim().length() >= 1)
		{
                	try
                	{
					Double start_time=new Double(startTime);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
								"addDiaryEvent: Bad start Time="+startTime,3);
					startTime="0"; // prevent update of broken data
				}
			}
        	else startTime="0";
		
		try
		{
			con = openConnection();
			// With no connection the insert is skipped silently. The caller gets no exception.
			if(con == null)	return;
    		Statement st           	= null;

			// The current date and time are stored with the row as its creation stamp.
			Date tod=new Date(System.currentTimeMillis());
                String datStr=NCaseUI.getNormalizedDate(tod);
                String timStr=NCaseUI.getNormalizedTime(tod);
			
			st = con.createStatement();
			// Values are positional and must match the DiaryTable column order. The numeric fields
			// go in unquoted, and the text fields are escaped and single-quoted.
			String lst = "INSERT into DiaryTable Values("+
						startDate+","+startTime+
						",'"+getEscString(linkToAccNum)+"'"+
              ",'"+getEscString(user)+"'"+
              ",'"+getEscString(rules)+"'"+
              ",'"+getEscString(type)+"'"+
						",'"+getEscString(eventUID)+"'"+
						","+endDate+
              ",'"+getEscString(comment)+"'"+
						","+datStr+
                    ","+timStr+
                    ",'"+getEscString(aet)+"'"+
                    ",'"+getEscString(owner)+"'"+
                    ",'"+getEscString(style)+"'"+
                    ",'"+getEscString(status)+"'"+
                    ",'"+getEscString(location)+"'"+
                    ","+duration;
                   
			lst = lst+")";
	try
	{
			st.executeUpdate(lst);
	}
	catch(Exception e)
	{
		// The failing SQL is traced here before rethrowing, because the wrapping MessageException
		// below carries only the error text.
		NCaseUI.trace("PJRisClient","addDiaryEvent:"+
					  e+" ["+lst+"]",2);
		throw e;
	}
			try{st.close();}catch(Exception e){}
		}
		catch(Exception e)
		{
			// Any failure closes the connection and is reported to the caller as a
			// MessageException.
			try{con.close();}catch(Exception e2){}
			throw new MessageException("PJRisClient addDiaryEvent:"+e);
		}
		try{con.close();}catch(Exception e){}
		}

//------------------------------------------------------------------------------
//	update a diary event in the DB
//------------------------------------------------------------------------------
  public void updateDiaryEvent(String eventUID,String linkToAccNum,
               String startDate,String startTime,String endDate,
               String type,String style,String user,String rules,String status,
               String comment,int duration)
			throws MessageException
	{
		Connection con = null;

        	// The numeric fields are checked exactly as in addDiaryEvent, because they also go
        	// into the SQL unquoted.
        	if(endDate != null && endDate.trim().length() >= 1)
		{
                	try
                	{
					Integer.parseInt(endDate);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
									"updateDiaryEvent: Bad end Date="+endDate,3);
					endDate="0"; // prevent update of broken data
				}
			}
        	else endDate="0";

        	if(startDate != null && startDate.trim().length() >= 1)
		{
                	try
                	{
					Integer.parseInt(startDate);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
									"updateDiaryEvent:Bad start Date="+startDate,3);
					startDate="0"; // prevent update of broken data
				}
			}
        	else startDate="0";

        	if(startTime != null && startTime.trim().length() >= 1)
		{
                	try
                	{
					Double start_time=new Double(startTime);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
								"updateDiaryEvent: Bad start Time="+startTime,3);
					startTime="0"; // prevent update of broken data
				}
			}
        	else startTime="0";
		
		try
		{
			con = openConnection();
			// With no connection the update is skipped silently.
			if(con == null)	return;
    		Statement st           	= null;

			Date tod=new Date(System.currentTimeMillis());
                String datStr=NCaseUI.getNormalizedDate(tod);
                String timStr=NCaseUI.getNormalizedTime(tod);
			
			st = con.createStatement();
			// Owner, AET and Location are not part of the SET list, so they keep the values set at
			// insert time.
			String lst = "UPDATE DiaryTable SET"+
				 " StartDat="+startDate+
				 ",StartTim="+startTime+
				 ",LinkToAccNum='"+getEscString(linkToAccNum)+"'"+
		 		 ",EventType='"+getEscString(type)+"'"+
		 		 ",EventStyle='"+getEscString(style)+"'"+
				 ",EventRules='"+getEscString(rules)+"'"+
				 ",EndDat="+endDate+
				 ",EventUser='"+getEscString(user)+"'"+
				 ",Status='"+getEscString(status)+"'"+
				 ",Comments='"+getEscString(comment)+"'"+
				 ",Duration="+duration;

				// Rows are matched by EventUID. An unknown UID updates nothing and raises no
				// error.
				lst = lst+" WHERE EventUID='"+getEscString(eventUID)+"'";

			try{
				st.executeUpdate(lst);
				}
			catch(Exception e)
			{
				NCaseUI.trace("PJRisClient","updateDiaryEvent:"+
							  e+" ["+lst+"]",2);
				throw e;
			}
			try{st.close();}catch(Exception e){}
		}
		catch(Exception e)
		{
			try{con.close();}catch(Exception e2){}
			throw new MessageException("PJRisClient updateDiaryEvent:"+e);
		}
		try{con.close();}catch(Exception e){}
		}

//------------------------------------------------------------------------------
//	delete a diary event in the DB
//------------------------------------------------------------------------------
  public boolean deleteDiaryEvent(String eventUID)
	{
		Connection con = null;

		String	lst		    = null;
		boolean ok		    = false;
		
		try
		{
			con = openConnection();
			if(con == null) return ok;

			lst = "DELETE FROM DiaryTable WHERE EventUID='"+getEscString(eventUID)+"'";

			Statement st = con.createStatement();

			st.executeUpdate(lst);
			ok = true;

			try{st.close();}catch(Exception e){}
		}
		catch(Exception e) 
		{ NCaseUI.trace("PJRisClient","deleteDiaryEvent failed: "+e+
							" for <"+lst+">",2);
		}

		try{con.close();}catch(Exception e){}

		return ok;
  }

//------------------------------------------------------------------------------
//  List Diary Events for a given day
//------------------------------------------------------------------------------
  public Vector queryDiaryEvents(String dicomStartDate,String dicomEndDate,
									String user,String AET)
 	{
        	Vector list = new Vector();

		// The start date must be exactly eight characters. Anything else returns an empty list
		// without touching the database.
		if(dicomStartDate == null || dicomStartDate.length() != 8)
		{
			NCaseUI.trace("PJRisClient","queryDiaryEvents requires a DICOM start date NOT <"+
										dicomStartDate+">",3);
			return list;
		}

		// With no end date, the range is the start date alone.
		if(dicomEndDate == null || dicomEndDate.trim().length() < 1)
										dicomEndDate=dicomStartDate;

		Connection con = null;
        	String sql = null;

        	try
		{
			con = openConnection();
			if(con == null) return list;

			// Both dates are compared as integers. A non-numeric start date fails here, and the
			// first pass is then only traced.
			sql = "SELECT EventUID,Comments,EventType,EventStyle,EventRules,StartDat,"+
										"StartTim,EndDat,EventUser,Duration,Owner FROM DiaryTable WHERE "+
								"Status='ACTIVE' AND "+
								"StartDat>="+Integer.parseInt(dicomStartDate.trim())+" AND "+
								"EndDat<="+Integer.parseInt(dicomEndDate.trim());

	    		Statement st=con.createStatement();
			if(st.execute(sql))
			{
				ResultSet rs = st.getResultSet();
				boolean found = false;
				while(rs.next())
				{
					// don't add duplicate event 
					found=false;
					String eventUID=rs.getString(1);
					for(int ei=0;ei<list.size();++ei)
						if(eventUID.equals(((Hdr)list.elementAt(ei)).getString("Event UID")))
						{
							found=true;
							break;
						}
					if(!found)
					{
						Hdr hdr  = new Hdr();

						hdr.put("Event UID",              eventUID);
						hdr.put("Event Comments",         rs.getString(2));
						hdr.put("Event Type",             rs.getString(3));
						hdr.put("Event Style",            rs.getString(4));
						hdr.put("Event Repeat Rules",     rs.getString(5));
						hdr.put("Event Start Date",       ""+rs.getInt(6));
						// The stored start time is cut down to an int before formatting, so any
						// fractional part is dropped.
						hdr.put("Event Start Time",       NCaseUI.getNormalizedTime(
																	""+(int)rs.getDouble(7)));
						hdr.put("Event End Date",         ""+rs.getInt(8));
						hdr.put("Event Author",           rs.getString(9));
						hdr.put("Event Duration", ""+rs.getInt(10));
                        // The Owner column is exposed under the "Event AET" key.
                        hdr.put("Event AET",             rs.getString(11));

						list.addElement(hdr);
					}
				}
				try{rs.close();}catch(Exception e){}
			}
			
			try{st.close();}catch(Exception e){}
        	}
 		catch(Exception e)
		{ 
					NCaseUI.trace("PJRisClient","list diary bg events failed: "+e+
									" <"+sql+">",2);
		}
// now get repeating events
        try
        {
            sql = "SELECT EventUID,Comments,EventType,EventStyle,EventRules,StartDat,"+
									"StartTim,EndDat,EventUser,Duration,Owner FROM DiaryTable WHERE "+
									"Status='ACTIVE' AND "+
									"StartDat<="+Integer.parseInt(dicomStartDate.trim())+" AND EndDat=0";

	    		Statement st=con.createStatement();
			if(st.execute(sql))
			{
				ResultSet rs = st.getResultSet();
				boolean found = false;
				while(rs.next())
				{
					found=false;
					String eventUID=rs.getString(1);

					for(int ei=0;ei<list.size();++ei)
						if(eventUID.equals(((Hdr)list.elementAt(ei)).getString("Event UID")))
						{
							found=true;
							break;
						}

					if(!found)
					{
						Hdr hdr  = new Hdr();

						hdr.put("Event UID",              eventUID);
						hdr.put("Event Comments",         rs.getString(2));
						hdr.put("Event Type",             rs.getString(3));
						hdr.put("Event Style",            rs.getString(4));
						hdr.put("Event Repeat Rules",     rs.getString(5));
						hdr.put("Event Start Date",       ""+rs.getInt(6));
						hdr.put("Event Start Time",       NCaseUI.getNormalizedTime(
																	""+(int)rs.getDouble(7)));
						hdr.put("Event End Date",         ""+rs.getInt(8));
						hdr.put("Event Author", 			rs.getString(9));
						hdr.put("Event Duration", ""+rs.getInt(10));
                        hdr.put("Event AET",             rs.getString(11));

						list.addElement(hdr);
					}
				}
				try{rs.close();}catch(Exception e){}
			}
			
			try{st.close();}catch(Exception e){}
		}
		catch(Exception e)
		{
					NCaseUI.trace("PJRisClient","list diary repeating events failed: "+e+
									" <"+sql+">",2);
		}
		// The list may hold only the results of the pass that succeeded. Failures are traced, not
		// thrown.
		try{con.close();}catch(Exception e){}
		return list;
 }

//-------------------------------------------------------------------
//	queue an event with the event recorder
//------------------------------------------------------------------------------
	public void addEvent(String eventDate,String eventTime,
						 String eventType,String user,
						 String eventStatus,String eventUser,
						 String source,String patientName,String patientID,
						 String patientSex,String bodyPart,String accessionNumber,String studyID,
						 String studyUID,String patientIdExported,String weight,
						 String creator,String sender, String info)	throws MessageException
	{
		try
		{
			// Makes sure the shared queue exists before use. Any failure, including the queue's
			// own, comes back as a MessageException.
			ensureEventOutputQRunning();

			eventRecorder.addEvent(eventDate,eventTime,
								   eventType,user,
								   eventStatus,eventUser,
								   source,patientName,patientID,
								   patientSex,bodyPart,accessionNumber,studyID,
								   studyUID,patientIdExported,weight,
								   creator,sender,info);
		}
		catch(Exception e)
		{
			throw new MessageException("addEventToQ:"+e);
		}
  }

//-------------------------------------------------------------------
	public void updateOrder(Hdr orderData) throws MessageException
	{
		// Fixed branch and user values identify orders created through this client.
		String branchCode						= "RIS";
		String accessionNumber 		= orderData.getString("[0x0008][0x0050]");
		String userName 					= "RISCLIENT";
		
		// An order without an accession number gets a newly allocated one. The same number is then
		// used in the audit event.
		if(accessionNumber == null || accessionNumber.trim().length() < 1)
					accessionNumber = getNextAccession();

		String procedureCode			= orderData.getString("[0x0040][0x1001]","");
		int duration=0;

		String placerOrderNumber	= orderData.getString("[0x0040][0x2016]",""); // Placers Order number

		// Duration is expected in seconds. If the value is not a plain integer, it is read as
		// minutes and converted, so 30 minutes becomes 1800.
		String durstr = orderData.getString("Duration"); // study duration in seconds
    	try
		{
			duration=Integer.parseInt(durstr);
		}
		catch(Exception e)
		{
			String tmp=orderData.getString("Duration");
			duration=NCaseUI.getDurationMins(tmp)*60;
		}
		// A zero duration, whether given or derived, falls back to the procedure's default
		// duration.
		if(duration == 0)
		{
			duration=getDurationOfProcedure(procedureCode);
		}

		String referrerCode				= orderData.getString("Referrer Code","");

		String referrerTiming			= orderData.getString("[0x0032][0x1033]"); 
		// Referral timing falls back in order: the referrer's type if a referrer code is given,
		// otherwise the local source details.
		if(referrerTiming == null || referrerTiming.trim().length() < 1)
		{
			if(referrerCode.length() > 0)
			{
						referrerTiming=getGPInfo(referrerCode).type;
			}
			else
			{
				referrerTiming=getLocalSourceDetails();
			}
		}

		int requestPriority=0;
		// The numbered comments follow the parameter positions of the 24-argument overload.
		// Reordering values here shifts them into the wrong fields.
		updateOrder(
			accessionNumber,											// 1
	    	branchCode,													// 2
	    	userName,													// 3
	    	orderData.getString("[0x0010][0x0020]"),	// 4
	    	orderData.getString("[0x0008][0x0020]"),	// 5
			orderData.getString("[0x0008][0x0030]"),	// 6
			referrerCode,															// 7
			orderData.getString("[0x0040][0x2004]","0"),	// 8
			orderData.getString("[0x0032][0x0032]","0"),	// 9
			orderData.getString("[0x0020][0x0010]","0"),	// 10
			procedureCode,														// 11
			orderData.getString("[0x0008][0x0080]",""),// 12
			referrerTiming,														// 13
			orderData.getString("[0x0008][0x1048]",""),// 14
			orderData.getString("[0x0040][0x2008]",""),// 15 Special Needs
			orderData.getString("[0x0008][0x0060]","OT"),// 16
			orderData.getString("[0x0032][0x1021]",orderData.getString("[0x0040][0x0001]","*")),// 17 Req. Physician ID
			orderData.getString("[0x0032][0x1020]",orderData.getString("[0x0008][0x1010]","")),// 18 Requesting location
			orderData.getString("[0x0032][0x000a]","PENDING"),// 19 Study Status
			orderData.getString("[0x0032][0x4000]",""),// 20 Study Comments
			placerOrderNumber,  // 21
			duration,						// 22 seconds
			orderData.getString("[0x0020][0x000d]"),// 23 Study UID for study
			orderData.getString("[0x0038][0x0008]")  // 24 Study arrival Date/Time
			);
			
					//
					// add event to audit trail
					//
				Date tod=new Date(System.currentTimeMillis());
				String datStr=NCaseUI.getNormalizedDate(tod);
				String timStr=NCaseUI.getNormalizedTime(tod);

			// The order update has already run by this point. A failure to record the audit event
			// is only traced and does not undo the order.
			try
			{ 
				addEvent(datStr,timStr, 								 // Date, Time
					"NEWR,HDR",  // Type
					"Update Order from Client",
					orderData.getString("[0x0032][0x000a]","ROR"), // Status
					orderData.getString("[0x0008][0x1070]",NCaseUI.getUser()), // User
					getLocalSourceDetails(), // Source
					orderData.getString("[0x0010][0x0010]",""),	
					orderData.getString("[0x0010][0x0020]",""),	
					orderData.getString("[0x0010][0x0030]","0"),	
					orderData.getString("[0x0032][0x1020]",""),	
					accessionNumber,	
					orderData.getString("[0x0020][0x0010]","0"),	
					orderData.getString("[0x0020][0x000d]",""),	
					"",
					"",	
					userName, // Creator
					branchCode,  // Sender/Receiver
					orderData.getString("[0x0038][0x0008]","")  // Study Arrival Date/Time
					);
			}
			catch(Exception e)
			{
				NCaseUI.trace("PJRisClient","updateOrder from Hdr failed to record event:"+e,2);
			}
	}

//-------------------------------------------------------------------
	public void updateOrder(
						String accessionNumber,	// 1 Accession Number
				    	String userName,	// 2 User
				    	String branchCode,	// 3 Branch Code
				    	String patientID,	// 4 Patients ID
				    	String patientAge,	// 5 Patient Age
						String patientSex,// 6 Patient Gender 
						String referrerCode,	// 7 Requesting code 
						String registrationDate, // 8 Order Date
						String requestDate,	// 9 Request Date/Time
						String studyID,	// 10 External Study Identifier
						String icdCodes,	// 11 Procedure Code
						String requestType,	// 12 Request Type 
						String referreralTiming,// 13 Referral Timing
						String insurerNumber,	// 14 Insurer Number
						String clinicalHistory,	//	 15 Special Needs
						String modality,// 16
						String requestingPhysicianID,	//17
						String requestingLocation,	//18
						String orderStatus,	//19
						String orderComments,	//20
						String placerOrderNumber,  // 21 placer order number
						String studyInstanceUID
					    )	throws MessageException
	{
		// Duration is taken from the procedure code, and no arrival date/time is passed.
		updateOrder(accessionNumber,userName,branchCode,patientID,patientAge,patientSex,
						referrerCode,registrationDate,requestDate,studyID,icdCodes,requestType,
						referreralTiming,insurerNumber,clinicalHistory,modality,
						requestingPhysicianID,requestingLocation,orderStatus,
						orderComments,placerOrderNumber,getDurationOfProcedure(icdCodes),
						studyInstanceUID,null);
	}

//-------------------------------------------------------------------
	public void updateOrder(
						String accessionNumber,	// 1 Accession Number
				    	String userName,	// 2 User
				    	String branchCode,	// 3 Branch Code
				    	String patientID,	// 4 Patients ID
				    	String patientAge,	// 5 Patient Age
						String patientSex,// 6 Patient Gender 
						String referrerCode,	// 7 Requesting code 
						String registrationDate, // 8 Order Date
						String requestDate,	// 9 Request Date/Time
						String studyID,	// 10 External Study Identifier
						String icdCodes,	// 11 Procedure Code
						String requestType,	// 12 Request Type 
						String referreralTiming,// 13 Referral Timing
						String insurerNumber,	// 14 Insurer Number
						String clinicalHistory,	//	 15 Special Needs
						String modality,// 16
						String requestingPhysicianID,	//17
						String requestingLocation,	//18
						String orderStatus,	//19
						String orderComments,	//20
						String placerOrderNumber,  // 21 placer order number
						int duration,
						String studyInstanceUID
					    )	throws MessageException
	{
		// Same as the call above, but with the caller's duration in seconds.
		updateOrder(accessionNumber,userName,branchCode,patientID,patientAge,patientSex,
						referrerCode,registrationDate,requestDate,studyID,icdCodes,requestType,
						referreralTiming,insurerNumber,clinicalHistory,modality,
						requestingPhysicianID,requestingLocation,orderStatus,
						orderComments,placerOrderNumber,duration,studyInstanceUID,null);
	}
}
