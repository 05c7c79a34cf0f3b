package ncase.query;
import com.jaltetia.dicom.util.SrCode;
import com.jaltetia.dicom.util.StructuredReport;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.dicom.DicomCacheService;
import ncase.dicom.DicomException;
import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Field;
import ncase.hl7.Hl7Message;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.NHSNumber;
import ncase.util.ProcedureCode;
import ncase.util.StatusInfo;

public class PJRisClient extends SQLListModel implements RisListModel, EventRecorder {

	protected static ProcedureCode [] codeCache =null;

	/**
	 * Get a local code that corresponds to a DICOM SR Header in an HL7 OBX segment.
	 */
	private String getSRConceptFromOBXHeading(String s) { 
		
		return SrCode.IMPRESSIONS.getMeaning(); }

	/**
	 * Save the Structured report for each study, and update the study status.
	 * Previous reports of a study that was already reported are marked as superseded.
	 */
	private void saveStructuredReport(StructuredReport sr, String callAE, String calledAE, String [] uids) throws DicomException{
		String sourceAE = "PJRisClient";
		DicomCacheService service = new DicomCacheService();
		service.setDebug(NCaseUI.getBoolean("DicomService.debug") || NCaseUI.getBoolean("Hl7Service.debug"));

		// The same sr object is reused for every study, so study-level fields copied from an
		// earlier uid stay in it unless this study's details overwrite them.
		for(int i=0; i<uids.length; i++){ sr.put("[0x0020][0x000d]", uids[i]);
			Hdr studyDetails = getStudyDetails(uids[i]);
			// Study details and AE titles are taken only when the study has a Study ID; otherwise
			// the AE values passed in or found earlier are used.
			if(studyDetails.get("[0x0020][0x0010]") != null) { sr.copy(studyDetails); // copy in study-level details
				String aet = (String) studyDetails.get("callingAE");
				if(aet != null && aet.length() > 0) { callAE = aet; } 
				aet = (String) studyDetails.get("calledAE");
				if(aet != null && aet.length() > 0) { calledAE = aet; } }
			else { NCaseUI.trace(sourceAE, "Store SR with no Study ID for "+uids[i], 3); }
			// Each SR gets new series and instance UIDs, taken from the service identity, the loop
			// index and the current time.
			String num = DicomDict.uniqueInstanceID(service.toString()+"+"+i+"+"+System.currentTimeMillis()); // Generate a new series uid
			sr.put("[0x0020][0x000e]", num); // SeriesInstanceUID
			sr.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(num+"."+i)); // SOPInstanceUID
			// Any status other than 0 stops the loop, so studies later in the array are not
			// stored.
			int status = service.dicomStore(sr.toDicomMessage(), callAE, calledAE, false);
			if(status != 0) { throw new DicomException("PJRisClient SR store returned 0x"+Integer.toHexString(status)+" Comment:"
				+service.getErrorComment()); }
			Connection con = null;
			try { // try to alter the study status by toggling the appropriate element of the 'Priv' string..
				con = openConnection();
				// With no database connection, the SR has already been stored, but the status
				// update is skipped for this study.
				if(con == null) { continue; }
				PreparedStatement st = con.prepareStatement("SELECT Priv from StudyLevel WHERE StuInsUID=?"); boolean isSuper = false;
				st.setString(1, uids[i]);
				if(st.execute()) {
					ResultSet rs = st.getResultSet();
					if(rs.next()) {
						// In Priv, '-' works as an empty slot; it is turned into a space and
						// trimmed before letters are tested or added, so the stored value loses
						// its dashes.
						String priv = rs.getString(1).replace('-',' ').trim();
						// 'R' marks the study as reported; if it is already there, this SR
						// replaces an earlier report, and the older SR series are marked
						// superseded below.
						if(priv.indexOf("R") < 0) { priv+="R"; } else { isSuper = true; }
						// When ORU reports count as approved, 'a' is added and any 'v' flag is
						// removed; otherwise 'v' may be added if they count only as verified.
						if(NCaseUI.getBoolean("orusareapproved", true)) { if(priv.indexOf("a") < 0) { priv+="a"; }
							int n = priv.indexOf("v");
							// This removes only the first 'v', working at the start, middle or end
							// of the string.
							if(n>=0) { if(n>0) { if(n < priv.length()-1) { priv = priv.substring(0, n)+priv.substring(n+1); } else { priv = priv.substring(0, n); } } else { priv = priv.substring(1); } } }
						else if(NCaseUI.getBoolean("orusareverified")) { if(priv.indexOf("v") < 0) { priv+="v"; } }
						PreparedStatement up = con.prepareStatement("UPDATE StudyLevel SET Priv=? WHERE StuInsUID=?");
						up.setString(1, priv); up.setString(2, uids[i]);
						int rows = up.executeUpdate(); up.close();
						if(rows == 0) {
							NCaseUI.trace(sourceAE, "Store SR Could not update status to reported for "+uids[i]+": Rows=0", 3); }
						}
					rs.close();
					}
				st.close();
				// This runs after the Priv update so that only the newly stored series, num, keeps
				// the 'Structured Report' description.
				if( isSuper ) { try{ markReportsAsSuperseded(con, uids[i], num); } catch (Exception x) {
					NCaseUI.trace(sourceAE, "Store SR Could not Supersede previous reports for "+uids[i]+":"+x, 3); } } }
			catch (Exception x) {
				NCaseUI.trace(sourceAE, "Store SR Could not update status to reported for "+uids[i]+":"+x, 3); }
			// The connection is closed on every path, including after continue; a null con just
			// raises an exception that is ignored.
			try { con.close(); } catch (Exception x) {}
			}
		}

	/**
	 * change the SerDes of the other SR series of the study so that they are not selected as Primary.
	 * @param con Connection to use.
	 * @param stuUid StudyUID to visit.
	 * @param serUid SeriesUID to omit.
	 * @throws SQLException
	 */
	private void markReportsAsSuperseded(Connection con, String stuUid, String serUid) throws SQLException {
		PreparedStatement st = con.prepareStatement("UPDATE SeriesLevel SET SerDes='Superseded Report'"
				+ " WHERE StuParent=? AND SerInsUID<>?"
				+ " AND SerDes='Structured Report' AND Modality='SR'");
		st.setString(1, stuUid); st.setString(2, serUid);
		if(st.executeUpdate() > 0){ }
		st.close(); }

	/* 
	 * @return list of exams available (String){code, description, modality,bodypart,scheme,revision,duration}
	 */
	public String [] [] listKnownProcedures(boolean refresh) throws Hl7Exception{
		// The cache is static and shared by every instance; when it is served, scheme, revision
		// and the first description columns come back as empty strings.
		if(refresh) { codeCache = null; }
		if(codeCache != null) {
			String [][] rc = new String[codeCache.length][];
			for(int i=0; i<rc.length; i++){
				rc[i] = new String[7];
				rc[i][0] = codeCache[i].code; rc[i][1] = codeCache[i].name; rc[i][2] = codeCache[i].modality; 
				rc[i][3] = codeCache[i].bodypart; rc[i][4] = ""; rc[i][5] = ""; rc[i][6] = ""+codeCache[i].duration; }
			return rc; }
		Connection con = null;
		Vector v = new Vector();
		try{ con = openConnection();
			if(con == null) { return null; }
			Statement st = con.createStatement();
			if(st.execute("SELECT ProcCode,Description,Modality,BodyPart,CodeScheme,CodeRevision,ExpectedDuration"
					+" FROM ExamTable")) { 
				ResultSet rs = st.getResultSet();
				rs.getMetaData();
				while(rs.next()) { String [] m = new String[7]; m[0] = rs.getString(1); m[1] = rs.getString(2); m[2] = rs.getString(3); 
					m[3] = rs.getString(4); m[4] = rs.getString(5); m[5] = rs.getString(6); m[6] = ""+rs.getInt(7); v.addElement(m); }
				try { rs.close(); } catch (Exception x) {} }
			try { st.close(); } catch (Exception x) {} } 
		catch (Exception x) { try { con.close(); } catch (Exception y){}
			throw new Hl7Exception("PJRisClient list known procedures:"+x); }
		try { con.close(); } catch (Exception x) {}
		String [][] rc = new String[v.size()][];
		// The cache is rebuilt only after a successful query; a failed query throws and leaves the
		// old cache alone.
		codeCache = new ProcedureCode[rc.length];
		for(int i=0; i<rc.length; i++){ rc[i] = (String []) v.elementAt(i); 
		int ExamDuration = 0;
		// A duration that cannot be parsed is recorded as 0 and logged, not treated as an error.
		try{ ExamDuration = Integer.parseInt(rc[i][6]); } 
		catch (Exception x){ NCaseUI.trace("PJRisClient", "Exam duration = "+rc[i][6]+" =>"+x , 2); }
		codeCache[i] = new ProcedureCode(rc[i][0], rc[i][1], rc[i][2], rc[i][3], ExamDuration); }
		return rc; }

	public StatusInfo [] listStatusCodes(){ return new StatusInfo[0];}

	public java.util.Hashtable listGPs(){ return new java.util.Hashtable(); }

	protected String getNextPatId() { 
		String sitePrefix = NCaseUI.getLocalInstitutionCode() + NCaseUI.getString("Department.prefix", "X");
		String ys = NCaseUI.getNormalizedDate(new java.util.Date(System.currentTimeMillis())); // YYYYMMDD
		String num = sitePrefix + ys.substring (2,4); // prefix + YY
		// Month 1 to 9 stays a digit and 10 to 12 become 'A' to 'C', so the month always takes one
		// character; for example 2024-11-05 gives YY "24", then 'B', then '5'.
		int mn = Integer.parseInt(ys.substring (4,6)); if(mn > 9) { num += new String(new char[]{(char)('A'+(mn-10))}); } else { num += mn; }   // months 10-12 as A-C
		// Day 10 gives 'A' and day 31 gives 'V', so the date part is always three characters after
		// YY.
		int dy = Integer.parseInt(ys.substring (6)); if(dy > 9) { num += new String(new char[]{(char)('A'+(dy-10))}); } else { num += dy; }   // days 10-31 as A-V
		// The random suffix length is kept between 2 and 6 digits, whatever the setting says.
		int sz = NCaseUI.getInteger("patid.rndsize", 3); if (sz<2) { sz=2; } else if (sz>6) { sz=6; }
		// This gives 10^sz - 1, so for sz=3 mx is about 999; because exp/log can land a little
		// under the true power, the cast may cut it one lower.
		int mx = (int) Math.exp (Math.log(10)*sz) - 1;
		// Prefixing six zeros and keeping the last sz characters left-pads the random value, so 42
		// with sz=3 becomes "042".
		int guid = (int)(Math.random()*mx); String ppp = "000000"+guid;
		num += ppp.substring(ppp.length()-sz);
		return num; }

	protected String getNextAccession() {
		String sitePrefix = NCaseUI.getString("Institution.code", "X");
		sitePrefix += "-" + NCaseUI.getString ("Department.prefix", "");
		String ts = DateUtil.getHexEncodedTimeStamp();
		sitePrefix += ts;
		String seq = "";
		// A negative value means no RIS sequence number is available, so a random number of 2 to 6
		// digits is used instead.
		int rc = getNextRisNumber();
		if(rc < 0){ int sz = NCaseUI.getInteger("accession.rndsize", 4); if (sz<2) { sz=2; } else if (sz>6) { sz=6; }
			int mx = (int) Math.exp (Math.log(10)*sz) - 1; int guid = (int)(Math.random()*mx); String ppp = "000000"+guid;
			seq += ppp.substring(ppp.length()-sz); } // zero-padded random digits
		else   seq += rc;
		String rn = sitePrefix + seq;
		// Accession numbers are held to 16 characters; if the result is longer, the prefix is kept
		// and only the last m characters of the sequence remain.
		if(rn.length() > 16) { int m = 16 - sitePrefix.length();
			// When fewer than 3 characters would be left for the sequence, the timestamp and
			// sequence are kept whole and the fixed prefix is shortened instead.
			if(m < 3) { NCaseUI.trace("PJRisClient", "getNextAccessionNum:"
					+ "Site prefix must be too long<"+sitePrefix+">", 3); 
				sitePrefix = sitePrefix.substring(0, sitePrefix.length()-ts.length());
				// This keeps 16 - (ts + seq) characters of the prefix, so prefix + ts + seq comes
				// to exactly 16.
				sitePrefix = sitePrefix.substring(0, 16- (ts.length()+seq.length()));
				rn = sitePrefix + ts +seq; }
			else { String s = seq.substring(seq.length() - m); rn = sitePrefix + s; } }
		return rn; }
	
	/**
	 * get the patient id from the mapped HL7 field, or else from PID-3, PID-2 or PID-4,
	 * in standard form where it is flagged as an NHS number.
	 * @see #getHl7ToDicomMapping
	 */
	protected String getPatientId(Hl7Message msg){ String id = "", auth="", type="";
		Hl7Field fld = getHl7ToDicomMapping(msg.getCallingFacApp(), "[0x0010][0x0020]", msg.getMessageClass());
		if(fld != null) { if(fld.getComponentCount() > 0) { id = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), fld.getComponent(0)); }
		else id = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), 0); }
		if (fld == null) {
			id = msg.getComponent("PID", 3, 0, 0); auth = msg.getComponent("PID", 3, 0, 3); type = msg.getComponent("PID", 3, 0, 4);
			if(id.length() < 1) { id = msg.getComponent("PID", 2, 0, 0); auth = msg.getComponent("PID", 2, 0, 3); type = msg.getComponent("PID", 2, 0, 4);
								if(id.length() < 1) { id = msg.getComponent("PID", 4, 0, 0); auth = msg.getComponent("PID", 4,0,3); type = msg.getComponent("PID", 4,0,4);
								if(id.length() > 0) {
									NCaseUI.trace("PJRisClient", "getPatientID only found alternate id="+id+" in "+msg.getInstancePath(), 2); } } } }
		// Ids of one character are never normalised; longer ones are put in NHS standard form when
		// flagged by the authority or type, or when the setting forces it.
		if(id.length() > 1 && (auth.startsWith("NHS") || type.startsWith("NHS") || NCaseUI.getBoolean("ris.primaryid.usenhs")) ) {
			try { id = new NHSNumber(id).getStandardForm(); }
			catch (Exception x) { NCaseUI.trace("PJRisClient", "getPatientID - Id Should be an NHS Number:"+id+
					" but fails:"+x+" @"+msg.getInstancePath(), 2); } }
		return id; }

	protected String getAllNotes(Hl7Message msg) {
		String rc = ""; int nte = msg.getSegmentRepeatCount("NTE");
		if(nte < 1) { return rc; }
		for(int i=0; i<nte; i++){
			String sc = msg.getComponent(i, "NTE", 3, 0, 0);
			rc += sc + "\n"; }
		return rc; }

	/**
	 * get a Hdr with basic patient data (+ some defaults)
	 * checks that nhs no is valid if masquerading as the patid
	 */
	protected Hdr getPatientDetails(Hl7Message msg) { Hdr pat = new Hdr();
		String goo = getPatientId(msg); pat.put("[0x0010][0x0020]", goo);
		String str = "", type = "", auth = "";
		Hl7Field fld = getHl7ToDicomMapping(msg.getCallingFacApp(), "[0x0010][0x1000]", msg.getMessageClass());
		if(fld != null) { if(fld.getComponentCount() > 0) { str = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), fld.getComponent(0)); }
		else str = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), 0); }
		else { str = msg.getComponent("PID", 4, 0, 0); auth = msg.getComponent("PID", 4, 0, 3); type = msg.getComponent("PID", 4, 0, 4);
		if(str.length() < 1) { str = msg.getComponent("PID", 2, 0, 0); auth = msg.getComponent("PID", 2, 0, 3); type = msg.getComponent("PID", 2, 0, 4); } }
		if(str.length() > 1 && (auth.startsWith("NHS") || type.startsWith("NHS")) ) {
			try { str = new NHSNumber(str).getStandardForm(); }
			catch (Exception x) { NCaseUI.trace("PJRisClient", "getPatientDetails - Other Id Claims its an NHS Number:"+str+
					" but fails:"+x+" @"+msg.getInstancePath(), 2); } }
		else { if(str.length() < 1 && ( NCaseUI.isGB() || NCaseUI.getBoolean("nhs.number.mandatory") ) ) {
			// The patient id is used as the NHS number only if NHSNumber accepts it; otherwise the
			// field is left empty.
			try { new NHSNumber(goo); str = goo; } catch (Exception x) { } } } // set nhs num to patid if valid & not already present
		pat.put("[0x0010][0x1000]", str);
		str = ""; fld = getHl7ToDicomMapping(msg.getCallingFacApp(), "[0x0010][0x0010]", msg.getMessageClass());
		if(fld != null) { if(fld.getComponentCount() > 0) { str = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), fld.getComponent(0)); }
		else str = msg.getString(fld.getSeg(), fld.getField(), fld.getRepeatIndex()); }
		else { if(usePatientAlias(msg.getCallingAE())) { str = msg.getString("PID", 9); }
			else str = msg.getString("PID", 5); }
		pat.put("[0x0010][0x0010]", convertHL7NameToDicom(str, msg.getVersion()));
		str = ""; fld = getHl7ToDicomMapping(msg.getCallingFacApp(), "[0x0010][0x1001]", msg.getMessageClass());
		if(fld != null) { if(fld.getComponentCount() > 0) { str = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), fld.getComponent(0)); }
		else str = msg.getString(fld.getSeg(), fld.getField(), fld.getRepeatIndex()); }
		else { if(usePatientAlias(msg.getCallingAE())) { str = msg.getString("PID", 5); }
			else str = msg.getString("PID", 9); }
		pat.put("[0x0010][0x1001]", convertHL7NameToDicom(str, msg.getVersion()));
		// A birth date shorter than 8 characters is stored as "0"; a longer one is cut to
		// YYYYMMDD.
		str = msg.getString("PID", 7); if(str.length() < 8) { str = "0"; } else { str = str.substring(0, 8); }
		pat.put("[0x0010][0x0030]", str); 
		str = msg.getComponent("PID", 11, 0, 0);
		// In version 2.4, street text after '&' is dropped.
		if("2.4".equals(msg.getVersion()) && str.indexOf("&")> 0) { str = str.substring(0, str.indexOf("&")); }
		int n = new StringTokenizer(str, ",").countTokens();
		String t = msg.getComponent("PID", 11, 0, 1);
		if(t.trim().length() > 1) { str += ","+t; n++; }
		// The address is padded to at least three comma fields before the city, state and country
		// parts are added, and the postcode comes last.
		while(n < 3) { str += ","; n++; }
		t = msg.getComponent("PID", 11, 0, 2); str += ","+t;
		t = msg.getComponent("PID", 11, 0, 3); str += ","+t;
		String pcd = msg.getComponent("PID", 11, 0, 4); 
		t = msg.getComponent("PID", 11, 0, 5); str += ","+t; // country
		str += ","+pcd;
		pat.put("[0x0010][0x1040]", str); pat.put("POSTCODE", pcd);
		str = parsePhoneNumber(msg.getString("PID", 13), msg);
		t = msg.getString("PID", 14); str += ","+parsePhoneNumber(t, msg);
		pat.put("[0x0010][0x2154]", str);
		str = msg.getString("PID", 8); pat.put("[0x0010][0x0040]", str);
		str = msg.getString("EVN", 5); if(str.length() > 0) { pat.put("[0x0008][0x1070]", str); } // may be in some ADT events (the ones that record actions by the op)
		return pat; }

	}
