package ncase.query;
import java.io.FileInputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;
import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Message;
import ncase.hl7.Hl7ServiceManager;
import ncase.net.SSLSocketMaker;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.DicomURL;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.MessageException;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

public class PJRisClient
	extends SQLListModel
	implements RisListModel, EventRecorder
{
	private Connection encapsulationConnection = null;
	protected static int messageNum = 0;


	private Hl7ServiceManager makeHl7Connection(DicomStudyRootList reply)
	{
		try {
			DicomURL dURL = new DicomURL(reply.getLastQuery());
			Socket s;
			if(dURL.isOverSSL())
				s = SSLSocketMaker.createSocket(
					dURL.getServer(), dURL.getPort());
			else
				s = new Socket(dURL.getServer(), dURL.getPort());
			return new Hl7ServiceManager(s);
			}
		catch(Exception e) {
			NCaseUI.trace("PJRisClient","makeHL7Connection failed:"+e,2);
			return(null);
			}
		}


	protected Hdr getPatientDetails(String patientID) throws SQLException
	{
		String NAME   = "[0x0010][0x0010]";
		String DOB    = "[0x0010][0x0030]";
		String SEX    = "[0x0010][0x0040]";
		String OTHRID = "[0x0010][0x1000]";
		String ADDR   = "[0x0010][0x1040]";
		String ONAMES = "[0x0010][0x1001]";

		Hdr ret      = new Hdr();
		Connection c = openConnection();

		if(c==null) return(null);
		String query =
			"SELECT PatNam,PatBirDat,PatSex,OtherIDs,PatAddr,OtherNames" +
			" FROM PatientLevel WHERE PatID=?";

		PreparedStatement s  = c.prepareStatement(query);
		s.setString(1, patientID);
		if(s.execute()) {
			ResultSet rs = s.getResultSet();
			if(rs.next()) {
				ret.put(NAME,   rs.getString(1));
				ret.put(DOB,    rs.getString(2));
				ret.put(SEX,    rs.getString(3));
				ret.put(OTHRID, rs.getString(4));
				ret.put(ADDR,   rs.getString(5));
				ret.put(ONAMES, rs.getString(6));
				}
			rs.close();
			}
		s.close();
		try { c.close(); }
		catch (Exception e) {
			}
		return(ret);
		}

	private String getFillerForPlacer(String placerID, String studyID,
		String filePath)
	{
		Connection c = null;
		PreparedStatement  s = null;
		String query =
			"SELECT AccNum from EventTable WHERE EventUID=?";
		String ret   = null;

		if(filePath==null) filePath = "";
		try {
			c = openConnection();
			if(c==null) return(getNextAccession());

			s = c.prepareStatement(query);
			s.setString(1, studyID+"/"+placerID);
			if(s.execute()) {
				ResultSet rs = s.getResultSet();
				if(rs.next())
					ret = rs.getString(1);
				rs.close();
				}
			s.close();

			if(ret==null) {
				ret =  getNextAccession();

				Date now = new Date(System.currentTimeMillis());

				String sDate = NCaseUI.getNormalizedDate(now);
				String sTime = NCaseUI.getNormalizedTime(now);
				String sNum  = (new Double(sTime)).doubleValue()+"";

				query =
					"INSERT into EventTable Values("+sDate+","+sNum+",?"+
					",'ALLOC','ALLOC','ALLOC','RIS',?"+
					",'','',0,'',?,?"+
					",'','','',"+sDate+","+sNum+",'RIS','RIS',?)";
				s = c.prepareStatement(query);
				s.setString(1, studyID+"/"+placerID);
				s.setString(2, studyID);
				s.setString(3, ret);
				s.setString(4, placerID);
				s.setString(5, filePath);
				try { s.executeUpdate(); }
				catch (Exception e) {
					NCaseUI.trace("PJRisClient","getFillerForPlacer.addEvent[ALLOC]<"+
						query+">:"+e,2);
					}
				try { s.close(); }
				catch (Exception e) {
					}
				}
			}
		catch(Exception e) {
			NCaseUI.trace("PJRisClient","getFillerForPlacer["+placerID+
				"] failed:"+e,2);
			}
		try { c.close(); }
		catch (Exception e) {
			}
		return((ret==null) ? getNextAccession() : ret);
		}



	/** Get the Filler Accession no for a given placer order no.
	 *  Will return the placer no if the filler cannot be found.
	 */
	private String getProxyFillerForPlacer(String placerID, String studyID,
		String filePath)
	{
		Connection c = null;
		PreparedStatement  s = null;
		String query =
			"SELECT AccNum from EventTable WHERE EventUID=?";
		String ret   = null;

		if(filePath==null) filePath = "";
		try {
			c = openConnection();
			if(c==null) return(placerID);

			s = c.prepareStatement(query);
			s.setString(1, studyID+"/"+placerID);
			if(s.execute()) {
				ResultSet rs = s.getResultSet();
				if(rs.next())
					ret = rs.getString(1);
				rs.close();
				}
			s.close();
		}
		catch(Exception e) {
			NCaseUI.trace("PJRisClient","getProxyFillerForPlacer["+placerID+
				"] failed:"+e,2);
			}
		try { c.close(); }
		catch (Exception e) {
			}
		return((ret==null) ? placerID : ret);
		}



	private boolean checkForPlacerConfirmedEvent(String EMPI, String placerID,
		String studyID, String status)
	{
		String query =
			"SELECT AccNum,ProcCode,Status,Owner FROM OrderTable" +
			" WHERE PatParent=? AND StuID=?";
		Connection c  = null;
		int found     = 0;
		String genID  = null;

		try {
			c = openConnection();

			PreparedStatement s = c.prepareStatement(query);
			s.setString(1, EMPI);
			s.setString(2, placerID);
			if(s.execute()) {
				ResultSet  rs = s.getResultSet();
				while(rs.next()) {
					String accNum = rs.getString(1);
					String pCode  = rs.getString(2);
					String sta    = rs.getString(3);
					String own    = rs.getString(4);

					String pName  = getBodyPartForProcedure(pCode);
					if("GENERIC".equals(pName)) {
						genID=accNum;
						found++;
						}

					if(sta.startsWith("CA")) continue;  // cancelled
					if("REJECTED".equals(sta)) continue;
					}
				rs.close();
				}
			s.close();
			}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient","checkForPlacerConfirmEvent["+placerID+
				"] failed:"+e,2);
			}
		try { c.close(); }
		catch (Exception ee) {
			}
		if(found>1) {
			NCaseUI.trace("PJRisClient","checkForPlacerConfirmEvent["+placerID+
				"] Found more than 1 generic for placer="+found+
				", this is not advisable",3);
			return(false);
			}
		else if(found<1) return(false);

		byte[] origMsg = getOriginalPlacerMessage(placerID,genID);
		if(origMsg==null) return(false);

		try {
			Hl7Message msg = new Hl7Message(origMsg);

			String s1 = msg.getString("MSH",3);
			String s2 = msg.getString("MSH",4);
			String s3 = msg.getString("MSH",5);
			String s4 = msg.getString("MSH",6);

			if(NCaseUI.getBoolean("ris.placer.confirmwith.orr",true)) {
				msg.putValue("MSH",9,"ORR^O02");
				String[] segHL7 = { "AA",msg.getMessageId(),"","","F","" };
				msg.addSegment("MSA",segHL7,1);
				}

			msg.putValue("MSH",3,s3);
			msg.putValue("MSH",4,s4);
			msg.putValue("MSH",5,s1);
			msg.putValue("MSH",6,s2);

			String date = ncase.util.DateUtil.today();
			String time = NCaseUI.getNormalizedTime(new java.util.Date());

			// drop the fractional seconds
			int x = time.indexOf(".");
			if(x>0) time = time.substring(0,x);
			msg.putValue("MSH",7,(date+time));

			String ts  = DateUtil.getHexEncodedTimeStamp(true)+"-"+(++messageNum);

			msg.putValue("MSH",10,ts);

			if(NCaseUI.getBoolean("ris.placer.confirmwith.orr",true))
				msg.putValue("ORC",1,"OK");
			else
				msg.putValue("ORC",1,"SC");
			msg.putValue("ORC",5,"SC");

			if(NCaseUI.getBoolean("ris.placer.confirmwith.orr",true)) {
				msg.deleteSegment("PV1");
				msg.deleteSegment("NTE");
				msg.deleteSegment("OBR");
				}

			NCaseUI.getBroker().sendMessage(msg,null);
			}
		catch(Exception e) {
			NCaseUI.trace("PJRisClient","checkForPlacerConfirmEvent["+placerID+
				"] failed to convert & queue original placer message:"+e,
				2);
			}
		return(true);
		}


	private boolean checkForPlacerCancelEvent(String EMPI, String placerID,
		String ownerSAE, String studyID, String status)
	{
		String query =
			"SELECT AccNum,ProcCode,Status,Owner FROM OrderTable" +
			" WHERE PatParent=? AND StuID=?";
		Connection c  = null;
		int found     = 0;
		String genID  = null;
		boolean succ  = true;

		try {
			c = openConnection();

			PreparedStatement s = c.prepareStatement(query);
			s.setString(1, EMPI);
			s.setString(2, placerID);
			if(s.execute()) {
				ResultSet  rs = s.getResultSet();
				while(rs.next()) {
					String accNum = rs.getString(1);
					String pCode  = rs.getString(2);
					String sta    = rs.getString(3);
					String own    = rs.getString(4);

					if((own!=null)&&own.equals(ownerSAE)) {
						if(sta.startsWith("CA")) continue;  // cancelled
						if("REJECTED".equals(sta)) continue;
						}

					String pName  = getBodyPartForProcedure(pCode);
					if("GENERIC".equals(pName)) {
						genID=accNum;
						found++;
						}

					if(sta.startsWith("CA")) continue;  // cancelled
					if("REJECTED".equals(sta)) continue;
					if("GENERIC".equals(pName)) continue;

					succ = false;
					break;
					}
				rs.close();
				}
			s.close();
			}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient","checkForPlacerCancelEvent["+placerID+
				"] failed:"+e,2);
			}
		try { c.close(); }
		catch (Exception ee) {
			}
		if(found>1) {
			NCaseUI.trace("PJRisClient","checkForPlacerCancelEvent["+placerID+
				"] Found more than 1 generic for placer="+found+
				", this is not advisable",3);
			}
		if(succ&&(found==1)) {
			byte[] origMsg = getOriginalPlacerMessage(placerID,genID);
			if(origMsg!=null) {
				try {
					Hl7Message msg = new Hl7Message(origMsg);

					String s1 = msg.getString("MSH",3);
					String s2 = msg.getString("MSH",5);
					String s3 = msg.getString("MSH",4);
					String s4 = msg.getString("MSH",6);

					if(NCaseUI.getBoolean("ris.placer.cancelwith.orr",true)) {
						msg.putValue("MSH",9,"ORR^O02");
						String[] segHL7 = { "AA",msg.getMessageId(),"","","F","" };
						msg.addSegment("MSA",segHL7,1);
						}

					msg.putValue("MSH",3,s2);
					msg.putValue("MSH",5,s1);
					msg.putValue("MSH",4,s4);
					msg.putValue("MSH",6,s3);

					String date = ncase.util.DateUtil.today();
					String time = NCaseUI.getNormalizedTime(new java.util.Date());

					// drop the fractional seconds
					int x = time.indexOf(".");
					if(x>0) time = time.substring(0,x);
					msg.putValue("MSH",7,(date+time));

					String ts  = DateUtil.getHexEncodedTimeStamp(true)+"-"+(++messageNum);
					msg.putValue("MSH",10,ts);

					if(NCaseUI.getBoolean("ris.placer.cancelwith.orr",true))
						msg.putValue("ORC",1,"UA");
					else
						msg.putValue("ORC",1,"CA");

					msg.putValue("ORC",5,"CA");
					msg.putValue("ORC",16,status);

					if(NCaseUI.getBoolean("ris.placer.cancelwith.orr",true)) {
						msg.deleteSegment("PV1");
						msg.deleteSegment("NTE");
						msg.deleteSegment("OBR");
						}

					NCaseUI.getBroker().sendMessage(msg,null);
					}
				catch(Exception e) {
					NCaseUI.trace("PJRisClient","checkForPlacerCancelEvent["+placerID+
						"] failed to convert & queue original placer message:"+e,
						2);
					}
				}
			else {
				NCaseUI.trace("PJRisClient","checkForPlacerCancelEvent["+placerID+
					"] failed to read original placer message:"+"Message unavailable",
					2);
				}
			}
		return(succ);
		}


	private byte[] getOriginalPlacerMessage(String studyID, String fillerID)
	{
		Connection c = null;
		String query =
			"SELECT EventData FROM EventTable" +
			" WHERE EventType='ALLOC' AND AccNum=? AND "+
			"StuID=?";
		byte[] ret = null;

		try {
			c = openConnection();

			PreparedStatement s = c.prepareStatement(query);
			s.setString(1, fillerID);
			s.setString(2, studyID);
			if(s.execute()) {
				ResultSet  rs = s.getResultSet();
				if(rs.next()) {
					String msgFile = rs.getString(1);
					if((msgFile!=null)&&(msgFile.length()>0)) {
						try {
							FileInputStream fis = new FileInputStream(msgFile);
							int len = fis.available();
							ret     = new byte[len];
							fis.read(ret);
							fis.close();
							}
						catch(Exception e) {
							NCaseUI.trace("PJRisClient","getOriginalPlacerMessage["+
								studyID+"] read failed:"+e,2);
							}
						}
					}
				rs.close();
				}
			s.close();
			}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient","getOriginalPlacerMessage["+studyID+
				"] failed:"+e,2);
			}
		try { c.close(); }
		catch (Exception ex) {
			}
		return(ret);
		}




	protected void attendPatient(Object comm, String EMPI, Hdr dsRef, Hl7Message msg)
		throws Hl7Exception, MessageException
	{
		Connection c  = null;
		String today  = DateUtil.today();
		String AETick = msg.getCallingAE();
		Vector accNos = new Vector();

		String query =
			"SELECT AccNum FROM OrderTable WHERE PatParent=?"+
			" AND StuDat<="+today+" AND " +
			"(Status='SCHEDULED' OR Status='SCHEDULED&EDITABLE' OR "+
			"Status='SC' OR Status='SCHEDULED&ATTENDED'";
		if("PJ+WEBCLIENT".equals(AETick))
			query += " OR Status='SCHEDULED&STARTED')";
		else
			query += ")";
		try {
			c = openConnection();
			PreparedStatement s = c.prepareStatement(query);
			s.setString(1, EMPI);
			s.execute();
			ResultSet rs = s.getResultSet();
			while(rs.next())
				accNos.addElement(rs.getString(1));
			rs.close();
			s.close();
			}
		catch(Exception e) {
			try { c.close(); } catch (Exception ex) { }
			NCaseUI.trace("PJRisClient","attendPatient <"+EMPI+
				"> query failed:"+e,2);
			throw new Hl7Exception("PJRisClient attendPatient Failed: "+e);
			}

		if(accNos.size()<1) {
			NCaseUI.trace("PJRisClient","attendPatient <"+EMPI+
				"> Has no Scheduled Exams",3);
			throw new Hl7Exception("PJRisClient attendPatient<"+EMPI+
				">: Has No Scheduled Exams booked today OR Exam is already in progress");
			}

		query =
			"UPDATE OrderTable SET Status='SCHEDULED&ATTENDED'" +
			" WHERE PatParent=? AND StuDat<="+today+" AND " +
			"(Status='SCHEDULED' OR Status='SCHEDULED&EDITABLE' OR "+
			"Status='SC'";
		if("PJ+WEBCLIENT".equals(AETick))
			query += " OR Status='SCHEDULED&STARTED')";
		else
			query += ")";
		try {
			PreparedStatement s = c.prepareStatement(query);
			s.setString(1, EMPI);
			s.executeUpdate();
			s.close();
			}
		catch(Exception e) {
			try { c.close(); } catch(Exception ex) { }
			NCaseUI.trace("PJRisClient","attendPatient <"+EMPI+
				"> failed:"+e,2);
			throw new Hl7Exception("PJRisClient attendPatient Failed: "+e);
			}
		try { c.close(); } catch (Exception ee) { }

		String sDate = msg.getString("MSH",7);
		String sNum  = "0";

		if(sDate.length()>8) {
			sNum  = sDate.substring(8);
			if(sNum.length()>6) sNum = sNum.substring(0,6);
			sDate = sDate.substring(0,8);
			}

		// order id from ORC-2
		String THsyOrdId=msg.getComponent(0,"ORC",2,0,0);

		for(int i=0;i<accNos.size();i++) {
			String aNo = (String)accNos.elementAt(i);
			addEvent(sDate,sNum,"ATTEND,"+msg.getMessageClass(),
				"Attended["+(accNos.size())+"] from HL7 message",
				"SCHEDULED&ATTENDED",
				dsRef.getString("[0x0008][0x1070]","BROKER"),
				((Hl7ServiceManager)comm).getRemoteConnection(),
				dsRef.getString("[0x0010][0x0010]",""),
				EMPI,dsRef.getString("[0x0010][0x0030]","0"),
				"*",aNo,THsyOrdId,"","","",AETick,msg.getCalledAE(),(""+msg.getInstancePath()));
			}
		}


	/** Send an encapsulated Query string
	 *  @param sql The SQL Query
	 */
	public Vector doEncapsulatedQuery(String sql)
		throws QueryException
	{
		return(doEncapsulatedQuery(sql,false));
		}


	/** Send an encapsulated Query string
	 *  @param sql The SQL Query
	 *  @param keepLink True to keep the connection open for later calls
	 *  @return Vector of results (String[])
	 */
	public Vector doEncapsulatedQuery(String sql, boolean keepLink)
		throws QueryException
	{
		Vector out = new Vector();

		try {
			if(encapsulationConnection==null)
				encapsulationConnection = openConnection();
			Statement s = encapsulationConnection.createStatement();
			if(isSQLQuery(sql)) {
				boolean had = s.execute(sql);
				if(had) {
					ResultSet rs  = s.getResultSet();
					int cols      = rs.getMetaData().getColumnCount();
					while(rs.next()) {
						String[] str = new String[cols];
						for(int i=0;i<str.length;i++) str[i] = rs.getString(i+1);
						out.add(str);
						}
					rs.close();
					}
				}
			else {
				int updates = s.executeUpdate(sql);
				String[] aRow = { updates+" rows effected" };
				out.add(aRow);
				}
			s.close();
			s = null;
			}
		catch(Exception e) {
			try { encapsulationConnection.close(); } catch(Exception ex) { }
			encapsulationConnection = null;
			throw new QueryException("PJRisClient doEncapsulatedQuery:"+e);
			}
		if(!keepLink) {
			try { encapsulationConnection.close(); } catch (Exception ex) { }
			encapsulationConnection = null;
			}
		return(out);
		}


	/** Send an encapsulated Update string
	 *  @param sql The SQL statement
	 */
	public int doEncapsulatedUpdate(String sql)
		throws QueryException
	{
		return(doEncapsulatedUpdate(sql,false));
		}
	}
