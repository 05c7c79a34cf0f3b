/*
 * Talks HL7 to the server named by the model's last query, and runs SQL on that server's RIS
 * database by wrapping it in EQQ query messages. sendMessage opens a new socket for each message,
 * over SSL when the URL asks for it. doEncapsulatedQuery builds the EQQ, checks the
 * acknowledgement and splits each DSP segment into a row of cells. The rest of the class builds
 * SQL on top of it for procedures, referrers, sites, entities, RIS numbers and diary events.
 * Procedure codes, GPs and apostrophe escapes sit in static tables shared by every instance;
 * entity locations are cached per instance.
 */
package ncase.query;

import com.hl7.core.messages.EQQ;
import com.hl7.core.segments.DSP;
import com.hl7.util.HL7Factory;

import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Message;
import ncase.hl7.Hl7ServiceManager;
import ncase.net.SSLSocketMaker;
import ncase.util.Address;
import ncase.util.DateUtil;
import ncase.util.EntityInfo;
import ncase.util.GPInfo;
import ncase.util.HL7URL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MessageException;
import ncase.util.NCaseUI;
import ncase.util.ProcedureCode;
import ncase.util.QueryException;
import ncase.util.SiteInfo;
import ncase.util.StatusInfo;
import ncase.util.StringUtil;

/**
 * Base of the RIS list models reached over HL7 (hl7://host:port/CalledFac/CalledApp/CallingFac/CallingApp,
 * shl7:// over SSL). Queries are SQL carried in an EQQ^Q04 message; ncase.hl7.Hl7Server runs it
 * on its RIS database and answers with an EDR whose DSP rows hold the columns joined by "|".
 * Other messages (ADT, ORM) are sent as they are and the ACK is returned.
 * The helpers are those of PJRisClient, with the SQL sent over HL7 instead of JDBC.
 */
public class HL7ListModel extends DefaultListModel {

	protected static SimpleDateFormat ddf = new SimpleDateFormat("yyyyMMdd");
	protected static SimpleDateFormat stf = new SimpleDateFormat("yyyyMMdd HHmmss");
	/**
	 * Shared by all instances; filled by listKnownProcedures, and cleared only when a refresh is
	 * asked for.
	 */
	protected static ProcedureCode[] codeCache = null;
	protected static Object lock = new Object();
	/**
	 * Referrer details keyed on code, loaded from the local file once and then extended by server
	 * answers; setGPLookup replaces the whole table.
	 */
	protected static Hashtable gps = null;
	/**
	 * Gives EQQ control IDs Q1, Q2 and so on, counted across all instances.
	 */
	protected static int messageNum = 0;
	/** apostrophe escape per server, learnt from the server's "SELECT METADATA" */
	private static Hashtable escapes = new Hashtable();
	/**
	 * Location per entity ID, created on first use by getTargetLocation.
	 */
	protected Hashtable entities = null;
	protected boolean useRequestDate = false;

	public HL7ListModel(String query) {
		this(query,null);
	}
	public HL7ListModel(String query, Hashtable params) {
		super(query,params);
	}
	public HL7ListModel(String query, Hashtable params, String login, String services) {
		super(query,params);
		this.login = login;
		this.services = services;
	}

	/** Send one HL7 message (MLLP framed) to the server of this model and return its reply. */
	public Hl7Message sendMessage(String msg) throws Exception {
		// Parsed again for each message, so the target follows the latest query.
		HL7URL url = new HL7URL(getLastQuery());
		Socket s;
		if (url.isOverSSL())
			s = SSLSocketMaker.createSocket(url.getServer(),url.getPort());
		else
			s = new Socket(url.getServer(),url.getPort());
		Hl7ServiceManager sm = new Hl7ServiceManager(s);
		try {
			return sm.sendMessage(msg);
		}
		finally {
			// Runs whether sendMessage returns or throws.
			sm.dispose();
		}
	}

	/**
	 * Run SQL on the RIS database behind the HL7 server.
	 * @return Vector of rows (String[])
	 */
	public Vector doEncapsulatedQuery(String sql) throws QueryException {
		return doEncapsulatedQuery(sql,false);
	}
	public Vector doEncapsulatedQuery(String sql, boolean keepLink) throws QueryException {
		Vector out = new Vector();
		Hl7Message reply;
		try {
			HL7URL url = new HL7URL(getLastQuery());
			// The counter is incremented first, so the first message is Q1. The SQL is the query's
			// only parameter, and the facilities and applications come from the URL.
			EQQ eqq = HL7Factory.createEQQMessage("Q"+(++messageNum),"D","SQL",new String[] { sql },
				url.getCalledFac(),url.getCalledApp(),url.getCallingFac(),url.getCallingApp());
			reply = sendMessage(eqq.toString());
		}
		catch (Exception e) {
			// Any failure to build, send or receive becomes a QueryException carrying the cause's
			// text.
			throw new QueryException("HL7ListModel doEncapsulatedQuery:"+e);
		}
		// Only AA and CA count as success; otherwise MSA-3 and ERR-1 go into the exception text.
		String ack = reply.getComponent("MSA",1,0,0);
		if (!"AA".equals(ack) && !"CA".equals(ack))
			throw new QueryException("HL7ListModel doEncapsulatedQuery:"+reply.getComponent("MSA",3,0,0)+" "+reply.getComponent("ERR",1,0,0));
		for (int i=0;i<reply.getSegmentCount();i++) {
			String seg = reply.getSegment(i);
			// Only DSP segments carry result rows; all other segments are skipped.
			if (seg == null || !seg.startsWith("DSP"))
				continue;
			String line = new DSP(seg).getDataLine();
			// The trailing separator is dropped so it adds no empty column. The -1 limit keeps
			// empty cells, so "A||C" gives three cells.
			if (line.endsWith("|"))
				line = line.substring(0,line.length()-1);
			String[] row = line.split("\\|",-1);
			for (int c=0;c<row.length;c++)
				row[c] = NCaseUI.fromUnicode(row[c]);
			out.addElement(row);
		}
		return out;
	}

	/** @return the number of rows changed, 1 when the server does not say */
	public int doEncapsulatedUpdate(String sql) throws QueryException {
		return doEncapsulatedUpdate(sql,false);
	}
	public int doEncapsulatedUpdate(String sql, boolean mustReturnData) throws QueryException {
		Vector result = doEncapsulatedQuery(sql,mustReturnData);
		try {
			// Reads the count before the first space of the first cell, so "3 rows" gives 3. A
			// missing row, a missing space or a non-number gives 1.
			String msg = ((String[])result.elementAt(0))[0];
			return Integer.parseInt(msg.substring(0,msg.indexOf(" ")));
		}
		catch (Exception e) {
			return 1;
		}
	}

	/** each message has its own connection */
	public void closeEncapsulationChannel() { }

	/** Run the query and fill the list, one row in the layout of the original fields. */
	protected void fireQuery(String sql) throws QueryException {
		Vector rows = doEncapsulatedQuery(sql);
		ListFields of = getOriginalFields();
		// The field layout is built on first use so that rows can be mapped to it.
		if (of == null) {
			initFields();
			of = getOriginalFields();
		}
		for (int r=0;r<rows.size();r++) {
			String[] row = (String[])rows.elementAt(r);
			String line = "";
			for (int i=0;i<of.getNumberOfFields();i++) {
				// Each value is found by name, placed by its position among the original fields,
				// and padded to that field's width.
				String val = getDBFieldValue(of.getFieldNameAt(i),row);
				line += ListFields.padField(val == null ? "" : val,of.getFieldWidthAt(i));
			}
			addFixedElement(line);
			// Runs from 2 up to 100: with four rows, the second row gives 2+98*2/4 = 51.
			percentThru = 2+(98*(r+1))/rows.size();
		}
	}

	/** Value of the named field in a row of the query, by its place among the original fields. */
	protected String getDBFieldValue(String fullFieldName, String[] dbVals) {
		int i = getDBFieldIndex(fullFieldName);
		// An unknown name, a short row or a null cell all give "".
		if (i < 0 || i >= dbVals.length || dbVals[i] == null)
			return "";
		return dbVals[i];
	}
	protected int getDBFieldIndex(String fullFieldName) {
		ListFields of = getOriginalFields();
		for (int i=0;of != null && i<of.getNumberOfFields();i++)
			if (of.getFieldNameAt(i).equalsIgnoreCase(fullFieldName))
				return i;
		return -1;
	}

	/** apostrophe for derby, backslash otherwise (asked once of each server) */
	public String getApostropheEscapeChar() {
		String q = getLastQuery();
		if (q == null)
			return "\\";
		// Keyed on the query string and kept in a static table, so each distinct query asks only
		// once.
		String esc = (String)escapes.get(q);
		if (esc == null) {
			try {
				Vector meta = doEncapsulatedQuery("SELECT METADATA");
				// A first metadata cell starting with DERBY selects the apostrophe. A failure is
				// not cached, so the next call asks again.
				esc = ((String[])meta.elementAt(0))[0].startsWith("DERBY") ? "'" : "\\";
				escapes.put(q,esc);
			}
			catch (Exception e) {
				NCaseUI.trace("HL7ListModel","getApostropheEscapeChar:"+e,3);
				return "\\";
			}
		}
		return esc;
	}
	protected String getEscString(String s) {
		return StringUtil.getEscString(s,getApostropheEscapeChar());
	}

	// procedures ------------------------------------------------------------------

	/** @return list of exams (String){code, description, modality,bodypart,scheme,revision,duration} */
	public String[][] listKnownProcedures(boolean refresh) throws Hl7Exception {
		if (refresh)
			codeCache = null;
		// The cache holds no scheme or revision, so those columns come back empty.
		if (codeCache != null) {
			String[][] rc = new String[codeCache.length][];
			for (int i=0;i<rc.length;i++)
				rc[i] = new String[] { codeCache[i].code, codeCache[i].name, codeCache[i].modality,
					codeCache[i].bodypart, "", "", ""+codeCache[i].duration };
			return rc;
		}
		Vector v;
		try {
			v = doEncapsulatedQuery("SELECT ProcCode,Description,Modality,BodyPart,CodeScheme,CodeRevision,ExpectedDuration FROM ExamTable");
		}
		catch (Exception x) {
			throw new Hl7Exception("HL7ListModel list known procedures:"+x);
		}
		String[][] rc = new String[v.size()][];
		ProcedureCode[] codes = new ProcedureCode[rc.length];
		for (int i=0;i<rc.length;i++) {
			rc[i] = (String[])v.elementAt(i);
			int duration = 0;
			// A missing or non-numeric duration is logged and taken as 0.
			try { duration = Integer.parseInt(rc[i][6]); }
			catch (Exception x) { NCaseUI.trace("HL7ListModel","Exam duration = "+rc[i][6]+" =>"+x,2); }
			codes[i] = new ProcedureCode(rc[i][0],rc[i][1],rc[i][2],rc[i][3],duration);
		}
		// The cache is replaced only after every row has been converted; a failed query leaves it
		// as it was.
		codeCache = codes;
		return rc;
	}
	/** @return all procedure codes, or null if they cannot be listed */
	protected ProcedureCode[] listProcedures() {
		if (codeCache != null)
			return codeCache;
		try {
			listKnownProcedures(false);
		}
		catch (Exception e) {
			NCaseUI.trace("HL7ListModel","listProcedures failed:"+e,2);
			return null;
		}
		return codeCache;
	}
	private ProcedureCode getProcedure(String code) {
		if (codeCache == null) {
			codeCache = listProcedures();
			// An empty array is cached after a failed listing, so lookups stop asking until
			// listKnownProcedures(true).
			if (codeCache == null)
				codeCache = new ProcedureCode[0];
		}
		for (int i=0;i<codeCache.length;i++)
			if (codeCache[i].code.equals(code))
				return codeCache[i];
		return null;
	}
	public int getTotalKnownProcedures() {
		// Passing null only loads the cache; no code matches it.
		getProcedure(null);
		return codeCache.length;
	}
	public boolean isProcedureDefined(String key) {
		return getProcedure(key) != null;
	}
	public String getNameOfProcedure(String code) {
		ProcedureCode pc = getProcedure(code);
		return pc == null ? code : pc.name;
	}
	public String getModalityOfProcedure(String code) {
		ProcedureCode pc = getProcedure(code);
		return pc == null ? "OT" : pc.modality;
	}
	public int getDurationOfProcedure(String code) {
		ProcedureCode pc = getProcedure(code);
		// Unknown codes get the Exam.defaultDuration setting, 900 by default.
		return pc == null ? NCaseUI.getInteger("Exam.defaultDuration",900) : pc.duration;
	}
	protected String getProcedureDuration(String id) {
		return getFormattedDuration(getDurationOfProcedure(id));
	}
	/** Format a number of seconds as days followed by H:m:s, naming the unit of a lone number, as PJRisClient does */
	protected String getFormattedDuration(int seconds) {
		// Minutes and seconds are not zero-padded. 3600 gives "1 Hour", 900 gives "15 Minutes",
		// 86400 gives "1 Day", and 90061 gives "1 Day 1:1:1".
		if (seconds == 0)
			return "0";
		int days = seconds/86400, hours = (seconds/3600)%24, minutes = (seconds/60)%60, secs = seconds%60;
		String text = "";
		boolean isHours = false, isMinutes = false;
		if (days > 0)
			text += days+" Day"+(days > 1 ? "s" : "");
		if (hours > 0 || (days > 0 && (minutes > 0 || secs > 0))) {
			isHours = true;
			text += (days > 0 ? " " : "")+hours;
			if (days == 0 && minutes == 0 && secs == 0)
				text += " Hour"+(hours > 1 ? "s" : "");
		}
		if (minutes > 0 || (isHours && secs > 0)) {
			isMinutes = true;
			text += (isHours ? ":" : "")+minutes;
			if (!isHours && secs == 0)
				text += " Minute"+(minutes > 1 ? "s" : "");
		}
		if (secs > 0) {
			text += (isMinutes ? ":" : "")+secs;
			if (!isHours && !isMinutes)
				text += " Second"+(secs > 1 ? "s" : "");
		}
		return text;
	}

	// referrers, sites and entities -----------------------------------------------------

	/** The GP cache, keyed on code, loaded once from localgpcache.hd in the user root. */
	public Hashtable loadLocalGPCache() {
		// Loaded once. A missing or unreadable file leaves an empty table cached, and later calls
		// return it without reading the file again.
		if (gps != null)
			return gps;
		gps = new Hashtable();
		try {
			Hdr gpdb = new Hdr(NCaseUI.getUserRoot()+NCaseUI.getFileSeparator()+"localgpcache.hd");
			for (Enumeration e=gpdb.elements();e.hasMoreElements();) {
				// Each value is split on ";". The third token is skipped and the sixth is passed
				// as the second GPInfo argument. Values with fewer than six tokens are dropped by
				// the inner catch.
				StringTokenizer st = new StringTokenizer((String)e.nextElement(),";");
				try {
					String code = st.nextToken();
					String name = st.nextToken();
					st.nextToken();
					String grpCode = st.nextToken();
					String orgCode = st.nextToken();
					gps.put(code,new GPInfo(code,st.nextToken(),name,grpCode,orgCode));
				}
				catch (Exception ex) { }
			}
		}
		catch (Exception ex) { }
		return gps;
	}
	public GPInfo getGPInfo(String referrerCode) {
		// A null code is looked up as "".
		GPInfo gpi = (GPInfo)loadLocalGPCache().get(referrerCode == null ? "" : referrerCode);
		if (gpi != null)
			return gpi;
		try {
			String c = getEscString(referrerCode);
			// First asks for the referrer joined with its organisation, to get the address and
			// phones. If that finds no row, a plain ReferTable query follows.
			Vector v = doEncapsulatedQuery("SELECT ReferTable.Type,ReferTable.Name,ReferTable.GroupParent,ReferTable.OrgParent,OrgTable.Name,ReferTable.Addr_01,ReferTable.Addr_02,ReferTable.Addr_03,ReferTable.Addr_04,ReferTable.Addr_05,ReferTable.Postcode,ReferTable.Phones FROM ReferTable,OrgTable WHERE ReferTable.Code='"+c+"' AND ReferTable.OrgParent=OrgTable.Code");
			if (v.size() > 0) {
				String[] r = (String[])v.elementAt(0);
				Address addr = new Address(r[5],r[6],r[7],r[8],r[9],"",r[10]);
				gpi = new GPInfo(referrerCode,r[0],r[1],r[2],r[3],r[4],null,"0",addr.getAddress(),r[11]);
			}
			else {
				v = doEncapsulatedQuery("SELECT Type,Name,GroupParent,OrgParent FROM ReferTable WHERE Code='"+c+"'");
				if (v.size() > 0) {
					String[] r = (String[])v.elementAt(0);
					gpi = new GPInfo(referrerCode,r[0],r[1],r[2],r[3],"");
				}
			}
			// Only referrers the server knows are cached; unknown codes are asked for again on
			// each call.
			if (gpi != null)
				gps.put(referrerCode,gpi);
		}
		catch (Exception xx) {
			NCaseUI.trace("HL7ListModel","getReferrerDetails<"+referrerCode+"> Failed:"+xx,2);
		}
		// getGPInfo never returns null; an unknown code yields a GPInfo built from the code alone.
		if (gpi == null)
			gpi = new GPInfo(referrerCode,referrerCode,"","","");
		return gpi;
	}
	public String getReferrersName(String code) {
		GPInfo details = getGPInfo(code);
		if (details.name == null || details.name.length() < 1)
			return code;
		return details.name;
	}
	public Hashtable listGPs() { return new Hashtable(); }
	public int getNumGPs() { return loadLocalGPCache().size(); }
	public void setGPLookup(Hashtable gpMap) { gps = gpMap; }
	public void setUseRequestDate(boolean b) { useRequestDate = b; }
	public StatusInfo[] listStatusCodes() { return new StatusInfo[0]; }
	public Vector getSites() { return new Vector(); }

	public SiteInfo getSiteInfo(String code) {
		try {
			Vector v = doEncapsulatedQuery("SELECT * FROM OrgTable WHERE Code='"+getEscString(code)+"'");
			if (v.size() < 1)
				return null;
			String[] r = (String[])v.elementAt(0);
			String address = "";
			// Depends on OrgTable's column order: column 1 is the name, columns 2 to 7 are joined
			// with commas, and column 11 is passed last.
			for (int i=2;i<=7;i++)
				address += (i > 2 ? "," : "")+(r[i] == null ? "" : r[i]);
			return new SiteInfo(code,r[1],0,address,r[11]);
		}
		catch (Exception xx) {
			NCaseUI.trace("HL7ListModel","getSiteInfo failed["+code+"]:"+xx,2);
		}
		return null;
	}
	/** @return "Name (Code)" of each PCT, or null if none */
	public String[] listAllPCTS() {
		Vector v;
		try {
			v = doEncapsulatedQuery("SELECT Name,Code from OrgTable WHERE Owner='NACS.PCT' ORDER BY Name");
		}
		catch (Exception e) {
			NCaseUI.trace("HL7ListModel","getAllPCTs error:"+e,2);
			return null;
		}
		// No PCT gives null, not an empty array.
		if (v.size() < 1)
			return null;
		String[] pa = new String[v.size()];
		for (int i=0;i<pa.length;i++) {
			String[] r = (String[])v.elementAt(i);
			pa[i] = r[0]+" ("+r[1]+")";
		}
		return pa;
	}

	public EntityInfo[] listEntities(String location) throws Exception {
		String sql = "SELECT * FROM EntityTable";
		// null or "*" lists the entities of every location.
		if (location != null && !"*".equals(location))
			sql += " WHERE Location='"+getEscString(location)+"'";
		Vector v = doEncapsulatedQuery(sql);
		EntityInfo[] values = new EntityInfo[v.size()];
		for (int i=0;i<values.length;i++) {
			String[] r = (String[])v.elementAt(i);
			// A first column of "ROOM" gives kind 1, anything else 0; the next six columns pass
			// straight through.
			values[i] = new EntityInfo("ROOM".equals(r[0]) ? 1 : 0,r[1],r[2],r[3],r[4],r[5],r[6]);
		}
		return values;
	}
	/** Get the full name of the location in which this scan is taking place */
	protected String getTargetLocation(String entityID) {
		if (entities == null)
			entities = new Hashtable();
		String val = (String)entities.get(entityID);
		// Missing rows are not cached, so they are queried again. A blank location is cached but
		// still answered with the entity ID.
		if (val == null) {
			try {
				Vector v = doEncapsulatedQuery("SELECT Location FROM EntityTable WHERE EntityID='"+getEscString(entityID)+"'");
				if (v.size() > 0) {
					val = ((String[])v.elementAt(0))[0];
					entities.put(entityID,val);
				}
			}
			catch (Exception e) {
				NCaseUI.trace("HL7ListModel","getTargetLocation failed:"+e,2);
			}
		}
		if (val == null || val.trim().length() < 1)
			return entityID;
		return val;
	}

	// numbers ------------------------------------------------------------------

	/** Get the next number from the RIS sequence, -1 if there is none */
	public int getNextRisNumber() {
		// Builds a unique token from the time and the host address, lets the database assign an id
		// to a row holding it, reads that id back and deletes the row.
		String token = ""+System.currentTimeMillis();
		try {
			token += InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e) {
			token += "127.0.0.1";
		}
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(token.getBytes());
			token = StringUtil.toHex(m.digest());
		}
		catch (Exception e) { }
		// Keeps the last 16 characters, whether or not the MD5 digest succeeded.
		if (token.length() > 16)
			token = token.substring(token.length()-16);
		try {
			doEncapsulatedUpdate("INSERT INTO RisTable(Token) VALUES('"+token+"')");
			Vector v = doEncapsulatedQuery("SELECT id FROM RisTable WHERE Token='"+token+"'");
			doEncapsulatedUpdate("DELETE FROM RisTable WHERE Token='"+token+"'");
			// Any failure, including no row found, ends in -1.
			return Integer.parseInt(((String[])v.elementAt(0))[0]);
		}
		catch (Exception e) {
			NCaseUI.trace("HL7ListModel","getNextRisNumber failed["+token+"]:"+e,2);
		}
		return -1;
	}
	/** site prefix, YY, month (1-9,A-C), day (1-9,A-V) and patid.rndsize random digits, as PJRisClient */
	protected String getNextPatId() {
		String ys = NCaseUI.getNormalizedDate(new Date(System.currentTimeMillis()));
		// Expects a yyyyMMdd date: characters 2 and 3 give the year, month 11 becomes B, and day
		// 25 becomes P.
		String num = NCaseUI.getLocalInstitutionCode()+NCaseUI.getString("Department.prefix","X")+ys.substring(2,4);
		int mn = Integer.parseInt(ys.substring(4,6));
		num += mn > 9 ? ""+(char)('A'+(mn-10)) : ""+mn;
		int dy = Integer.parseInt(ys.substring(6));
		num += dy > 9 ? ""+(char)('A'+(dy-10)) : ""+dy;
		return num+randomDigits(NCaseUI.getInteger("patid.rndsize",3));
	}
	private static String randomDigits(int sz) {
		// The size is clamped to 2..6. The value is below 10^sz-1, left-padded with zeros and cut
		// to sz digits, so sz 3 can give "007".
		sz = Math.max(2,Math.min(6,sz));
		String padded = "000000"+(int)(Math.random()*(Math.pow(10,sz)-1));
		return padded.substring(padded.length()-sz);
	}
	/** institution, department, time stamp and RIS number, at most 16 characters, as PJRisClient */
	protected String getNextAccession() {
		String sitePrefix = NCaseUI.getString("Institution.code","X")+"-"+NCaseUI.getString("Department.prefix","");
		String ts = DateUtil.getHexEncodedTimeStamp();
		sitePrefix += ts;
		int rc = getNextRisNumber();
		// With no RIS number, accession.rndsize random digits are used, 4 by default.
		String seq = rc < 0 ? randomDigits(NCaseUI.getInteger("accession.rndsize",4)) : ""+rc;
		String rn = sitePrefix+seq;
		if (rn.length() > 16) {
			// m is the room left for the sequence. For a 10-character prefix with stamp and
			// sequence 1234567, m is 6 and the result ends in 234567.
			int m = 16-sitePrefix.length();
			if (m < 3) {
				// With fewer than three places left, the prefix loses its stamp and is cut so that
				// the prefix, stamp and sequence fill 16 characters.
				sitePrefix = sitePrefix.substring(0,sitePrefix.length()-ts.length());
				rn = sitePrefix.substring(0,16-(ts.length()+seq.length()))+ts+seq;
			}
			else
				rn = sitePrefix+seq.substring(seq.length()-m);
		}
		return rn;
	}

	// diary ------------------------------------------------------------------

	private static String number(String v, String what) {
		// Blank or non-numeric input becomes "0"; numeric text goes into the SQL unquoted.
		if (v == null || v.trim().length() < 1)
			return "0";
		try {
			Double.parseDouble(v.trim());
			return v.trim();
		}
		catch (Exception e) {
			NCaseUI.trace("HL7ListModel","diary: Bad "+what+"="+v,3);
			return "0";
		}
	}
	public void addDiaryEvent(String eventUID,String linkToAccNum,String owner,String aet,
			String startDate,String startTime,String endDate,String user,String rules,String status,
			String comment,String type,String style,String location,int duration) throws MessageException {
		Date tod = new Date(System.currentTimeMillis());
		try {
			// No column list is given, so the values must follow DiaryTable's column order. The
			// creation date and time come from tod.
			doEncapsulatedUpdate("INSERT into DiaryTable Values("+number(startDate,"start Date")+","+number(startTime,"start Time")+
				",'"+getEscString(linkToAccNum)+"','"+getEscString(user)+"','"+getEscString(rules)+"','"+getEscString(type)+
				"','"+getEscString(eventUID)+"',"+number(endDate,"end Date")+",'"+getEscString(comment)+"',"+
				NCaseUI.getNormalizedDate(tod)+","+NCaseUI.getNormalizedTime(tod)+",'"+getEscString(aet)+"','"+getEscString(owner)+
				"','"+getEscString(style)+"','"+getEscString(status)+"','"+getEscString(location)+"',"+duration+")");
		}
		catch (Exception e) {
			throw new MessageException("HL7ListModel addDiaryEvent:"+e);
		}
	}
	public void updateDiaryEvent(String eventUID,String linkToAccNum,String startDate,String startTime,
			String endDate,String type,String style,String user,String rules,String status,
			String comment,int duration) throws MessageException {
		try {
			doEncapsulatedUpdate("UPDATE DiaryTable SET StartDat="+number(startDate,"start Date")+",StartTim="+number(startTime,"start Time")+
				",LinkToAccNum='"+getEscString(linkToAccNum)+"',EventType='"+getEscString(type)+"',EventStyle='"+getEscString(style)+
				"',EventRules='"+getEscString(rules)+"',EndDat="+number(endDate,"end Date")+",EventUser='"+getEscString(user)+
				"',Status='"+getEscString(status)+"',Comments='"+getEscString(comment)+"',Duration="+duration+
				" WHERE EventUID='"+getEscString(eventUID)+"'");
		}
		catch (Exception e) {
			throw new MessageException("HL7ListModel updateDiaryEvent:"+e);
		}
	}
	public boolean deleteDiaryEvent(String eventUID) {
		try {
			doEncapsulatedUpdate("DELETE FROM DiaryTable WHERE EventUID='"+getEscString(eventUID)+"'");
			return true;
		}
		catch (Exception e) {
			NCaseUI.trace("HL7ListModel","deleteDiaryEvent failed: "+e,2);
		}
		return false;
	}
	/** The active diary events from the start to the end date, and the repeating ones begun by then. */
	public Vector queryDiaryEvents(String dicomStartDate,String dicomEndDate,String user,String AET) {
		Vector list = new Vector();
		// Needs an eight-character start date, or no events are returned.
		if (dicomStartDate == null || dicomStartDate.length() != 8) {
			NCaseUI.trace("HL7ListModel","queryDiaryEvents requires a DICOM start date NOT <"+dicomStartDate+">",3);
			return list;
		}
		// A blank end date limits the query to the start day.
		if (dicomEndDate == null || dicomEndDate.trim().length() < 1)
			dicomEndDate = dicomStartDate;
		String sel = "SELECT EventUID,Comments,EventType,EventStyle,EventRules,StartDat,StartTim,EndDat,EventUser,Duration,Owner"+
			" FROM DiaryTable WHERE Status='ACTIVE' AND ";
		try {
			int start = Integer.parseInt(dicomStartDate.trim());
			int end = Integer.parseInt(dicomEndDate.trim());
			// The first query finds events lying within the range. The second finds open-ended
			// events (EndDat 0) begun by the start date.
			addDiaryEvents(list,doEncapsulatedQuery(sel+"StartDat>="+start+" AND StartDat<="+end+" AND EndDat<="+end));
			addDiaryEvents(list,doEncapsulatedQuery(sel+"StartDat<="+start+" AND EndDat=0"));
		}
		catch (Exception e) {
			// A failure keeps whatever the first query already added.
			NCaseUI.trace("HL7ListModel","list diary events failed: "+e,2);
		}
		return list;
	}
	private void addDiaryEvents(Vector list, Vector rows) {
		// The labelled continue skips rows whose UID is already in the list, so an event found by
		// both queries appears once.
		next: for (int r=0;r<rows.size();r++) {
			String[] row = (String[])rows.elementAt(r);
			for (int ei=0;ei<list.size();ei++)
				if (row[0].equals(((Hdr)list.elementAt(ei)).getString("Event UID")))
					continue next;
			Hdr hdr = new Hdr();
			hdr.put("Event UID",row[0]);
			hdr.put("Event Comments",row[1]);
			hdr.put("Event Type",row[2]);
			hdr.put("Event Style",row[3]);
			hdr.put("Event Repeat Rules",row[4]);
			// Numbers are parsed as doubles and truncated, so a value such as 930.0 becomes 930.
			// The cells follow the SELECT order of queryDiaryEvents.
			hdr.put("Event Start Date",""+(int)Double.parseDouble(row[5]));
			hdr.put("Event Start Time",NCaseUI.getNormalizedTime(""+(int)Double.parseDouble(row[6])));
			hdr.put("Event End Date",""+(int)Double.parseDouble(row[7]));
			hdr.put("Event Author",row[8]);
			hdr.put("Event Duration",""+(int)Double.parseDouble(row[9]));
			hdr.put("Event AET",row[10]);
			list.addElement(hdr);
		}
	}
}
