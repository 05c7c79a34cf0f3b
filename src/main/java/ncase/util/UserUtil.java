/*
 * Keeps an in-memory table of client sessions keyed by normalized IP and nonce, and builds each
 * user's permission and settings Hdr from group membership, global configuration and saved
 * per-user files. The session half works as a chain: addClient creates a ClientStatus record, the
 * setters and checkValidConnection refresh its timestamp, and purgeExpiredConnections drops
 * records idle past the configured limit. The property half starts getUserProps from the DENY_ALL
 * baseline and merges in the permissions of each of the user's groups. It then adds data sources
 * built from the session host, the global and per-modality settings, and finally the settings
 * saved in the user's props.hdr. The users table, the group database flag and the idle limit are
 * static state shared by all callers.
 */
package ncase.util;

import java.io.File;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class UserUtil {

	/**
	 * Rows are {key, value that denies the feature, description, class}; getDenyAllProps copies
	 * column 1 as is, getAllowAllProps flips its true/false values, and the lookups at the end of
	 * the class read columns 2 and 3.
	 */
	private static final String[][] DENY_ALL = { 
			{ "patienttree.show", "false", "Show Query Results", "PACS" }, 
			{ "patienttree.autoshow", "false", "Auto Query", "PACS" },
			{ "query.show", "false", "Show the Query Page", "PACS" },
			{ "query.showsources", "false", "Show the List Of Query Nodes", "PACS" }, 
			{ "query.only", "true", "Allow Queries But No Images", "PACS" }, 
			{ "query.only.fetch","true", "Allow Image Details But No Images", "PACS" }, 
			{ "dicomcache.show", "false","Enable A Local Database", "PACS" }, 
			{ "settingschange.enabled","false", "Allow Settings Changes", "Admin" }, 
			{ "mail.to.enabled", "false","Enable Email Options", "PACS" }, 
			{ "mirror.enabled", "false", "Images Can be Mirrored", "PACS" }, 
			{ "rotate.enabled", "false", "Images Can be Rotated", "PACS" }, 
			{ "mpr.enabled", "false", "Images Can be Triangulated", "PACS" },
			{ "edit.allowed", "false", "Images Can Be Edited", "PACS" }, 
			{ "print.allowed", "false", "Print Enabled", "PACS" }, 
			{ "cdburning.allowed","false", "CD/DVD Burning Enabled", "PACS" }, 
			{ "ris.enabled", "false", "RIS Access Enabled", "RIS" }, 
			{ "desktop.ris.autoshow", "true", "Start in the RIS Home page", "RIS" }, 
			{ "ris.order.filter", "bodypart=none", "Only Show Orders Matching", "RIS" },
			{ "report.enabled", "false", "Can Write Reports", "PACS" }, 
			{ "stats.enabled", "false", "Can Generate Stats", "RIS" }, 
			{ "splash.save.enabled", "false", "Can Save Splash Pages", "PACS" }, 
			{ "chosensubset.enabled", "false", "Can Select Key Objects", "PACS" }, 
			{ "chosensubset.autosavescreen", "true", "Key Object is a Screenshot", "PACS" }, 
			{ "chosensubset.autosave", "true", "Auto save Key Objects to PACS", "PACS" }, 
			{ "explorertool.menu.enabled", "false", "Menubar Enabled", "Admin" }, 
			{ "explorertool.search.enabled","false", "Searchbar Enabled", "PACS" }, 
			{ "explorertool.diary.enabled", "false", "Diary Enabled", "RIS" }, 
			{ "explorertool.referrer.edit", "false", "Can Edit Referrers", "RIS" },
			{ "explorertool.templates.edit", "false", "Can Edit Letter Templates", "Admin" }, 
			{ "explorertool.services.edit", "false", "Can Edit Services", "Admin" }, 
			{ "explorertool.exams.edit", "false", "Can Edit Procedures", "RIS" }, 
			{ "explorertool.users.edit", "false", "Can Edit Users", "Admin" }, 
			{ "explorertool.risconfig.edit", "false", "Can Change IIS Config", "Admin" },
			{ "explorertool.patient.edit", "false", "Can Edit Patient Details", "RIS" }, 
			{ "explorertool.address.edit", "false", "Can Edit Addresses", "RIS" },
			{ "explorertool.patient.register", "false", "Can Register Patients", "RIS" }, 
			{ "explorertool.canpostprocess", "false", "Can Post Process Images", "PACS" }, 
			{ "explorertool.canaddscanneddocs","false", "Can Scan Documents", "RIS" }, 
			{ "explorertool.canviewreports", "false", "Can View Reports", "RIS" },
			{ "explorertool.canunverifyreport", "false", "Can UNVERIFY Reports", "RIS" }, 
			{ "explorertool.canverifyreport", "false", "Can Verify Reports", "RIS" }, 
			{ "explorertool.canchangeorder", "false", "Can Change Exam Orders", "RIS" }, 
			{ "ris.cmd.enabled", "false", "Command Prompt Enabled", "Admin" }, 
			{ "plugin.installer.enabled","false", "Can Install Plugins", "Admin" }, 
			{ "plugin.creator.enabled", "false", "Can Create Plugins", "Admin" }, 
			{ "explorertool.autohide", "true", "Autohide Toolbars", "PACS" }, 
			{ "desktop.timeout", "10", "Desktop timeout (Secs)", "Admin" }, 
			{ "search.fields","[0x0010][0x0010]", "Toolbar Search Fields", "PACS" }, 
			{ "patienttree.style","0", "Query Results Style", "PACS" }
			};

	/**
	 * Rows have only three columns {key pattern, default, description}, so getPropertyDescription
	 * reads index 2 here but never asks for a class.
	 */
	private static final String[][] USER_DEFAULTS = {
			{ "dicomuser[*].modality", "", "Restrict Modalities to" }, 
			{ "dicomuser[*].referrer", "", "Restrict Referrer to" } };

	/**
	 * Set to true at the very start of initGroupDB, so the group database is pushed into the
	 * configuration once per class load, on the first getUserProps call.
	 */
	private static boolean groupDBLoaded = false;

	public static final String[] defaultRoles = { "admin", "clinical admin","radiologist", "radiographer", "secretarial", "pacs guest", "sonographer" };

	/**
	 * The first three are the class values used in DENY_ALL column 3; "User" is what
	 * getPropertyClass returns for any key not in that table.
	 */
	public static final String[] applicationRoles = { "RIS", "PACS", "Admin", "User" };

	private UserUtil() {
	}

	/**
	 * One record per issued nonce: several records can carry the same sessionID, and
	 * checkValidConnection reads the session ID from one record and checks the response against
	 * another.
	 */
	private static class ClientStatus {
		public String lastNonce;
		public String sessionID;
		public long timeStamp;
		public String user;
		public String response;
		private String host;
		private boolean isSSL;
		private boolean dbValidated = false;

		/**
		 * The timestamp starts at creation time, so a record that is never touched again expires
		 * sessionIdleExpireSecs later.
		 */
		public ClientStatus(String sessionID, String lastNonce, String user) {
			this.lastNonce = lastNonce;
			this.sessionID = sessionID;
			this.timeStamp = System.currentTimeMillis();
			this.user = user;
			this.response = null;
		}

		public void setSSL(boolean isSSL) {
			this.isSSL = isSSL;
		}

		public boolean getSSL() {
			return this.isSSL;
		}

		/**
		 * Set only through setSessionResponse; checkUserHasDBAccess reads it back for either nonce
		 * of a nonce-response string.
		 */
		public void setDbAccessAllowed(boolean dbValidated) {
			this.dbValidated = dbValidated;
		}

		public boolean getDbAccessAllowed() {
			return this.dbValidated;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public String getHost() {
			return this.host;
		}

	}

	/**
	 * Maps "normalizedIP:nonce" to ClientStatus; Hashtable rejects null keys and values, and
	 * addClient always builds a non-null key from a non-empty nonce.
	 */
	private static final Hashtable users = new Hashtable();

	/**
	 * Used only as a monitor object for the check-and-set of purging.
	 */
	private static final Boolean purgeLock = new Boolean(false);

	/**
	 * True while a purge sweep runs, so a second caller returns at once instead of sweeping the
	 * table at the same time.
	 */
	private static boolean purging = false;

	/**
	 * Default 5 * 60.0 = 300 seconds; setIdleExpireSecs replaces it for all later purges.
	 */
	private static double sessionIdleExpireSecs = 5 * 60.0;

	/**
	 * Return the client status for the given current request ip address and
	 * nonce from the clients previous request.
	 */
	public static Object getClientStatus(String ip, String nonce) {
		// The key must be built exactly as addClient builds it, so the loopback form is normalized
		// here too; a null nonce gives the key "ip:null", which addClient never stores.
		String ipa = getNormalizedIP(ip) + ":" + nonce;
		return users.get(ipa);
	}

	// ////////////////////////////////////////////////////
	// // SESSION HANDLING
	// //

	/**
	 * find a client based on the given ip and last nonce
	 */
	private static ClientStatus findClient(String ip, String lastNonce) {
		// The cast holds because addClient is the only place that puts values into users.
		return (ClientStatus) getClientStatus(ip, lastNonce);
	}

	/**
	 * Return the session id for the given current request ip address and nonce
	 * from the clients previous request. Return <code>null</code> if this is
	 * not connected.
	 */
	public static String getSessionID(String ip, String lastNonce) {
		// A missing record and a record with no session ID both come back as null.
		ClientStatus cs = findClient(ip, lastNonce);
		if (cs == null)
			return null;
		return cs.sessionID;
	}

	/**
	 * Return the user name for the given current request ip address and
	 * nonce from the clients previous request. Return <code>null</code> if
	 * this is not connected.
	 */
	public static String getUserName(String ip, String lastNonce) {
		ClientStatus cs = findClient(ip, lastNonce);
		if (cs == null)
			return null;
		return cs.user;
	}


	
	/**
	 * Overwrites only the user name; unlike setSessionResponse it leaves the timestamp as it is,
	 * so the session's idle time is not reset.
	 */
	public static void setUserName(String ip, String lastNonce, String userName) throws Exception{
		ClientStatus cs = findClient(ip, lastNonce);
		if (cs == null)
			throw new Exception("UserUtil.setUserName: no session for "
					+ ip);
		cs.user = userName;
	}
	
	/**
	 * Return the session response for the given current request ip address and
	 * nonce from the clients previous request. Return <code>null</code> if
	 * this is not connected.
	 */
	public static String getSessionResponse(String ip, String lastNonce) {
		ClientStatus cs = findClient(ip, lastNonce);
		if (cs == null)
			return null;
		return cs.response;
	}

	/**
	 * Set the session response for the given ip/nonce for a valid session. Note
	 * that if the session does not exist, this throws an exception.
	 */
	public static void setSessionResponse(String ip, String lastNonce,
			String response, boolean hasAccess, String userName)
			throws Exception {
		// Replaces the user, response and database-access flag in one call and resets the idle
		// clock.
		ClientStatus cs = findClient(ip, lastNonce);
		if (cs == null)
			throw new Exception("UserUtil.setSessionResponse: no session for "
					+ ip);
		cs.user = userName;
		cs.response = response;
		cs.setDbAccessAllowed(hasAccess);
		cs.timeStamp = System.currentTimeMillis();
	}

	/**
	 * Update the session timestamp for a valid session. Note that if the
	 * session does not exist, this throws an exception.
	 */
	public static void updateTimeStamp(String ip, String lastNonce)
			throws Exception {

		ClientStatus cs = findClient(ip, lastNonce);
		if (cs == null)
			throw new Exception("UserUtil.updateTimeStamp: no session for "
					+ ip);
		cs.timeStamp = System.currentTimeMillis();
	}

	private static String getNormalizedIP(String ip) {
		if ("0:0:0:0:0:0:0:1".equals(ip))
			return "127.0.0.1";
		return ip;
	}

	/**
	 * Link an nonce to a session ID for the given ip.
	 */
	public static void addClient(String ip, String sessionID, String nonce,
			String user, String host) throws Exception {
		addClient(ip, sessionID, nonce, user, host, false);
	}

	/**
	 * Link an nonce to a session ID for the given ip.
	 */
	public static void addClient(String ip, String sessionID, String nonce,
			String user, String host, boolean isSSL) throws Exception {
		// Nonces of only whitespace are rejected too, since such a key would make session lookups
		// match on a blank nonce.
		if (nonce == null || nonce.trim().length() < 1)
			throw new Exception("UserUtil.addClient: nonceless");
		ClientStatus cs = new ClientStatus(sessionID, nonce, user);
		cs.setHost(host);
		cs.setSSL(isSSL);
		// Putting a key that already exists replaces the old record, so reusing a nonce for the
		// same IP discards the earlier session state.
		users.put(getNormalizedIP(ip) + ":" + nonce, cs);
	}

	public static void setIdleExpireSecs(double seconds) {
		sessionIdleExpireSecs = seconds;
	}

	/**
	 * The flag is checked once without the lock as a fast exit, then again under the lock so only
	 * one thread switches it to true.
	 */
	public static void purgeExpiredConnections() {
		if (purging)
			return;
		synchronized (purgeLock) {
			if (purging)
				return;
			purging = true;
		}
		// The key and element enumerations of the same Hashtable are walked in step, so each key
		// is paired with its own ClientStatus.
		Enumeration k = users.keys();
		Enumeration c = users.elements();
		while (k.hasMoreElements()) {
			String key = (String) k.nextElement();
			ClientStatus status = (ClientStatus) c.nextElement();
			// Idle time is in seconds: with the default 300, a record last touched 301000 ms ago
			// has idle 301.0 and is removed, one touched 299000 ms ago stays.
			double idle = (System.currentTimeMillis() - status.timeStamp) / 1000.0;
			if (idle > sessionIdleExpireSecs) {
				users.remove(key);
			}
		}
		// Reset outside the lock; the next caller may start a new sweep from here on.
		purging = false;
	}

	/**
	 * return true if the nonce-response is valid
	 */
	public static boolean checkValidConnection(String ip, String nr) {
		// Expects "nonce:lastNonce:currentNonce"; for example "ab12:n1:n2" splits into nonce
		// "ab12", lastNonce "n1" and the record key "n2".
		if (nr == null)
			return false;
		// indexOf returning 0 or -1 both fail here, so an empty first field or a string without a
		// colon is rejected.
		int cIndex = nr.indexOf(":");
		if (cIndex <= 0)
			return false;
		String nonce = nr.substring(0, cIndex);
		nr = nr.substring(cIndex + 1);
		cIndex = nr.indexOf(":");
		if (cIndex <= 0)
			return false;
		String lastNonce = nr.substring(0, cIndex);
		// The record found by the third field supplies the session ID the token must be computed
		// from; its timestamp is refreshed even if the later checks fail.
		ClientStatus cs = findClient(ip, nr.substring(cIndex + 1));
		if (cs == null)
			return false;
		cs.timeStamp = System.currentTimeMillis();
		String sessionID = cs.sessionID;
		// The previous nonce must also still be a live record for this IP, so a response to a
		// purged or never-issued challenge fails.
		cs = findClient(ip, lastNonce);
		if (cs == null)
			return false;
		cs.timeStamp = System.currentTimeMillis();
		// check the response is for the current challenge issued...
		String t = getToken(sessionID, lastNonce);
		// The first field must equal MD5(sessionID:lastNonce:suffix) in hex as produced by
		// getToken; a null token from getToken also fails here.
		if (!nonce.equals(t))
			return false;
		return true;
	}

	/**
	 * return true if either nonce of the nonce-response belongs to a session
	 * with database access
	 */
	public static boolean checkUserHasDBAccess(String ip, String nr) {
		if (nr == null)
			return false;
		int cIndex = nr.indexOf(":");
		if (cIndex <= 0)
			return false;
		String nonce = nr.substring(0, cIndex);
		nr = nr.substring(cIndex + 1);
		cIndex = nr.indexOf(":");
		if (cIndex <= 0)
			return false;

		// Only the second and third fields are looked up; the first field is parsed but not used,
		// and no timestamps are refreshed.
		ClientStatus cs = findClient(ip, nr.substring(0, cIndex));
		if (cs != null && cs.getDbAccessAllowed())
			return true;
		cs = findClient(ip, nr.substring(cIndex + 1));
		if (cs != null && cs.getDbAccessAllowed())
			return true;
		return false;
	}

	/**
	 * Get the client host from the last nonce
	 */
	public static String getSessionHost(String ip, String lastNonce) {
		// Blank nonces are rejected before lookup, so getUserProps then finds no host and skips
		// adding data sources.
		if (lastNonce == null || lastNonce.trim().length() < 1)
			return null;
		ClientStatus cs = findClient(ip, lastNonce);
		if (cs != null) {
			return cs.getHost();
		}
		return null;
	}

	/**
	 * Get whether the client session uses SSL from the last nonce
	 */
	public static boolean getSessionUsesSSL(String ip, String lastNonce) {
		if (lastNonce == null || lastNonce.trim().length() < 1)
			return false;
		ClientStatus cs = findClient(ip, lastNonce);
		if (cs != null) {
			return cs.getSSL();
		}
		return false;
	}

	/**
	 * Returns null when either input is null or when the digest or hex conversion throws, which
	 * callers treat as a failed check.
	 */
	public static String getToken(String c, String nonce) {
		if (c == null || nonce == null)
			return null;
		try {
			MessageDigest d = MessageDigest.getInstance("MD5");
			// The digest input is "c:nonce:" plus a fixed suffix, encoded with the platform
			// default charset by getBytes().
			d.update((c + ":" + nonce + ":" + "SALT_PLACEHOLDER")
					.getBytes());
			return StringUtil.toHex(d.digest());
		} catch (Exception e) {
		}
		return null;
	}

	// ////////////////////////////////////////////////////
	// // PROPERTY HANDLING
	// //
	
	/**
	 * update user Props on the file system
	 */
	public static void setUserProps(String user , Hdr props){
		
		// The target is <user cache>/<user>/props.hdr, the same file getUserProps reads back.
		File cacheDir = new File(NCaseUI.getUserCache());
		File userHome = new File(cacheDir,user);
		File out = new File(userHome,"props.hdr");

		// Nothing is written unless the name passes isUserDirName and the home directory already
		// exists; getUserProps is the method that creates it.
		if(isUserDirName(user) && userHome.isDirectory()) {	
			try {
				// The Hdr's own path is repointed at the user's file before flushing, so the
				// caller's object keeps that path afterwards.
				props.path = out.getPath();
				props.flush();
			}catch(Exception e){
				NCaseUI.trace("UserUtil", "setUserProps: flush failed:" + e, 2);
			}
		}else{
			NCaseUI.trace("UserUtil", "setUserProps: user home does not exist:" + userHome, 2);
		}
	}


	/**
	 * Get the user settings in the Hdr
	 */
	public static Hdr getUserProps(String user, String ip, String lastNonce) {
		
		// A null or blank user gets no settings at all rather than the deny-all defaults.
		if (user == null || user.trim().length() < 1)
			return null;
		
		// Group permissions must be in the configuration before getGroupPerms reads the
		// dicomgroup[...].perm entries below.
		if(!groupDBLoaded)
			initGroupDB();
		
		File cacheDir = new File(NCaseUI.getUserCache());
		File userHome = new File(cacheDir,user);
		
		// The directory is created only for names accepted by isUserDirName; mkdirs reports
		// failure by returning false, and that result is ignored, so the trace runs only if it
		// throws.
		if(isUserDirName(user) && !userHome.isDirectory()){
			try{
				userHome.mkdirs();
			}catch(Exception e){
				NCaseUI.trace("UserUtil", "getUserProps: Could not make user home=" + userHome, 2);
			}
		}
		
		// Groups are a comma-separated list such as "radiologist,secretarial".
		String groups = NCaseUI.getString("dicomuser[" + user + "].groups", "");
		if("".equals(groups)){
			// A user with no groups who is the configured storage user is treated as an admin; any
			// other groupless user keeps only the deny-all and global settings.
			if(user.equals(NCaseUI.getString("dicomservice.storageuser"))){
				groups = "admin";
			}
		}
		// Every later step writes on top of this baseline, so any permission no group grants keeps
		// its DENY_ALL value.
		Hdr ret = getDenyAllProps();
		// The NHS branch wins whenever either test holds; the BSN branch is reached only when
		// neither NHS test holds.
		if(NCaseUI.isGB()||(NCaseUI.getString("nhs.number.mandatory")!=null)) {
			ret.put("nhs.number.mandatory",NCaseUI.getString("nhs.number.mandatory","true")); // Use NHS numbers NOT bsn.
			ret.put("ris.primaryid.usenhs",NCaseUI.getString("ris.primaryid.usenhs","true"));
			ret.put("search.fields","[0x0010][0x0010],[0x0010][0x1000]");
		}else if(NCaseUI.isHolland()||(NCaseUI.getString("bsn.number.mandatory")!=null)) { // Holland
			ret.put("bsn.number.mandatory",NCaseUI.getString("bsn.number.mandatory","false")); // BSN numbers
			ret.put("ris.primaryid.usebsn",NCaseUI.getString("ris.primaryid.usebsn","false"));
			ret.put("search.fields","[0x0010][0x0010],[0x0010][0x1000]");
		}
		ret.put("desktop.saveprofile", NCaseUI.getString("client.saveprofile","true"));//Allow save of changes.
			
		boolean admin = false;
		StringTokenizer toks = new StringTokenizer(groups, ",");
		String group = "";
		// Several groups are still processed; only a trace is emitted.
		if(toks.countTokens()>1){
			NCaseUI.trace("UserUtil", "getUserProps[" + user + "] " + " user is in more than 1 group - not advisable", 3);
		}
		
		// Groups are merged in list order, and group keeps the last token, which is the only group
		// passed on to addUserDataSources.
		while (toks.hasMoreTokens()) {
			group = toks.nextToken();
			if ("admin".equals(group))
				admin = true;
			// The user name is passed so that group-specific per-user restrictions, such as the
			// sonographer modality filter, are keyed to this user.
			Hdr props = getGroupPerms(group, user);
			ret.copy(props);
		}		
		
		// The host comes from the session record for this IP and nonce; with no session, the
		// result has no datasource entries from the server.
		String host = getSessionHost(ip, lastNonce);
		if (host != null){	
			addUserDataSources(ret, host, group, user, admin, getSessionUsesSSL(ip, lastNonce));
		}else{
			NCaseUI.trace("UserUtil", "No session host for " + user +"@"+ ip +" using " + lastNonce, 3);
		}
		
		// Entries are indexed from 0 in the order getUsersInGroup returns them and hold display
		// names, not login names.
		String[] secretaries = UserUtil.getUsersInGroup("secretarial");
		for(int i=0;i<secretaries.length;i++) {
			ret.put("secretary name["+ i + "]", secretaries[i]);
		}
		
		String[] reporters = UserUtil.getUsersInGroup("radiologist");
		for(int i=0;i<reporters.length;i++) {
			ret.put("reporter name["+ i + "]", reporters[i]);
		}
		
		// Forced true after all groups are merged; because it is already set, the saved-settings
		// merge below cannot change it either.
		ret.put("explorertool.canaddscanneddocs","true");

		// Institution props.
		ret.put("institution.name", NCaseUI.getLocalInstitutionName());
		ret.put("institution.shortname", NCaseUI.getLocalInstitutionName(true));
		ret.put("institution.address", NCaseUI.getLocalInstitutionAddress());
		ret.put("institution.code", NCaseUI.getLocalInstitutionCode());
		
		// Get any MASTER and global props required.
		String[] props = new String[]{"postprocessing.recordkvp"
				,"postprocessing.recordmas"
				,"postprocessing.recordma"
				,"postprocessing.recordtime"
				,"postprocessing.recorddose"
				,"postprocessing.recorddap"
				,"postprocessing.recordreporter"
				,"postprocessing.showauthorisedby"
				,"postprocessing.numberofops"
				,"postprocessing.usemanualdateentry"
				,"institution.otheridname"
				,"ris.complete.requiresstudy"
				,"ris.autopostprocess"
				,"login.bg.html"
				,"login.font"
				,"login.color"
				,"scanner.showoptions"
				,"letter.report"
				,"letter.appointment"
				,"letter.dateformat"
				,"ris.letteron.report.verified"
				,"ris.confirmorder.maxdaysallowed"
				,"ris.diary.dropgroupsinparallel"
				,"ris.diary.request.order.field"
				,"ris.diary.request.order.type"
				,"ris.diary.grouprequests"
				,"exam.defaultduration"
				};
		// Only keys that exist in the global configuration are copied; an absent key stays absent
		// rather than becoming null.
		for(int i=0;i<props.length;i++){
			String val = NCaseUI.getString(props[i]);
			if(val != null)
				ret.put(props[i], val);
		}

		// Per-modality keys are looked up for each primary modality, for example
		// "postprocessing.prescantime.CT" if CT is one of them.
		String[] prescanmodtimes = Modality.getPrimaryModalities();
		for(int i=0;i<prescanmodtimes.length;i++) {
			String val = NCaseUI.getString("postprocessing.prescantime."+prescanmodtimes[i]);
			if(val != null) {
				ret.put("postprocessing.prescantime."+prescanmodtimes[i], val);
			}
			val = NCaseUI.getString("letter.report["+prescanmodtimes[i]+"]");
			if(val != null) {
				ret.put("letter.report["+prescanmodtimes[i]+"]", val);
			}
			val = NCaseUI.getString("letter.appointment["+prescanmodtimes[i]+"]");
			if(val != null) {
				ret.put("letter.appointment["+prescanmodtimes[i]+"]", val);
			}
		}
		
		//Grouped Procedures (global)
		String[] gpProps ={"code","name","type","description","procs","icon","duration"};

		// Grouped procedures are read from index 0 upwards until one has no code.
		int gpIndex = 0;
		boolean gpFound = true;
		String gpkey = "";
		String gpfull = "";
		String gpval = "";
		
		while(gpFound){
			gpkey = "groupedproc["+ gpIndex +"].";
			for(int i=0;i<gpProps.length;i++){
				gpfull = gpkey+gpProps[i]; 
				gpval = NCaseUI.getString(gpfull);
				// A missing code ends the scan: with groupedproc[0].code and groupedproc[1].code
				// set but groupedproc[2].code missing, indexes 0 and 1 are copied; a missing later
				// field in a found entry is sent as "".
				if(gpval == null){
					if(i==0){
						gpFound = false;
						break;
					}else{
						gpval = "";
					}
				}
				ret.put(gpfull, gpval);				
			}
			gpIndex++;
		}
		
		String[] diaryProps = new String[]{"enabled","starttime","endtime","pretime","posttime"};
		String dikey = "";
		// Days run 1 to 7 inclusive, and each of the five fields is copied only when configured.
		for(int day=1; day<8;day++){
					dikey = "diary.workingweek[" + day + "].";
					for(int j=0;j<diaryProps.length;j++){
						String val = NCaseUI.getString(dikey+diaryProps[j]);
						if(val != null){
							ret.put(dikey+diaryProps[j], val);
						}
					}
		}
		
		//The User's Full Name
		String fullname = NCaseUI.getString("dicomuser[" + user + "].name");
		//Check for builtin admin
		if(fullname == null) {
			// The built-in admin account, matched case-insensitively, gets a display name even
			// without a dicomuser[admin].name entry.
			if("admin".equalsIgnoreCase(user)) fullname = "System Admin";
		}
		if(fullname!=null) ret.put("user.fullname",fullname);//Send to browser
		
		//append any saved settings
		File cacheDir2 = new File(NCaseUI.getUserCache());
		File userHome2 = new File(cacheDir2,user);
		File f = new File(userHome2,"props.hdr");
		
		// The saved file is read only for names that pass isUserDirName and only if props.hdr is
		// present.
		if (isUserDirName(user) && f.exists()) {
			try {
				Hdr h = new Hdr(f.getPath());
				Enumeration enu = h.keys();
				while (enu.hasMoreElements()) {
					String sKey = (String) enu.nextElement();
					// Keys are lowercased with the system locale before the checks below, so the
					// prescribed and field-list tests see lowercase names.
					sKey = sKey.toLowerCase(NCaseUI.getSystemLocale());
					//keys ending in .fields or starting with fields[ are field lists
					boolean isFieldKeylist = sKey.endsWith(".fields") || sKey.startsWith("fields[");
					// Field lists are taken even if prescribed, and always overwrite; other keys
					// must not be prescribed and only fill keys not yet set; datasource keys are
					// never copied here because the merge below handles them by name.
					boolean r = (isFieldKeylist || !NCaseUI.isPrescribed(sKey))
							&& !sKey.startsWith("datasource[");
					//other keys are only taken if not already set
					if (!(r && (ret.get(sKey) == null || isFieldKeylist)))
						continue;
					//put it in
					Object o = h.get(sKey);
					ret.put(sKey, o);
				}
				
				// Properties copied for a saved data source whose name matches none already in the
				// result; others from the saved file are ignored.
				String keys[] = new String[] { "selected", "proxy", "readOnly",
						"searchable", "editable", "timeout", "type",
						//basic
						"name", "Source", "description", "group", "login",
						//client specific
						"services", "defaultQuery", "value",
						//cms/cacheclient specific
						"configFile", "refreshTime", "storeurl",
						//cdmc client specific
						"charset", "wildcardScheme"//
				};
				
				//set the prefs or add the node!
				int i = countDataSources(h);
				// j starts at the count of existing sources, so appended sources get the next free
				// indexes; with two server sources, the first new one becomes datasource[2].
				int j = countDataSources(ret);
				
				// Saved sources are matched by exact name against the result built so far,
				// including any appended earlier in this loop.
				for (int k = 0; k < i; k++) {
					String name = h.getString("datasource[" + k + "].name");
					if (name == null) break;
					int l = 0;
					boolean found = false;
					//search target list for the same name
					while (true) {
						String name2 = ret.getString("datasource[" + l + "].name");
						if (name2 == null) {
							break;
						}
						if (name.equals(name2)) {
							//all settings may change unless not editable
							boolean doAll = true;
							// When the matching source is marked editable=false, only searchable,
							// timeout, charset and wildcardScheme may be replaced; login, services
							// and storeurl keep the server's values.
							String editable = ret.getString("datasource[" + l
									+ "].editable");
							//if set false, just do searchable
							//to prevent fatal trashing of comms settings
							if (editable != null
									&& editable.equalsIgnoreCase("false"))
								doAll = false;

							String v = ret.getString("datasource[" + l
									+ "].searchable");
							String v2 = h.getString("datasource[" + k
									+ "].searchable");
							// Each field is replaced only when the saved value exists and differs,
							// so a missing saved value never erases a server value.
							if (v2 != null && !v2.equals(v)) {
								ret.put("datasource[" + l + "].searchable", v2);
							}
							if (doAll) {
								//do login
								String login = ret.getString("datasource[" + l + "].login");
								String login2 = h.getString("datasource[" + k + "].login");
								//setting these fields will record the login
								if (login2 != null && !login2.equals(login))ret.put("datasource[" + l+ "].login",
												login2);

								//do services
								String services = ret.getString("datasource[" + l+ "].services");
								String services2 = h.getString("datasource[" + k + "].services");
								//setting these fields will record the services
								if (services2 != null && !services2.equals(services))
									ret.put("datasource[" + l+ "].services", services2);

								//do storeurl
								String storeurl = ret.getString("datasource[" + l	+ "].storeurl");
								String storeurl2 = h.getString("datasource[" + k + "].storeurl");
								//setting these fields will record the storeurl
								if (storeurl2 != null && !storeurl2.equals(storeurl))
									ret.put("datasource[" + l + "].storeurl", storeurl2);
							}
							//do timeout
							String timeo = ret.getString("datasource[" + l
									+ "].timeout");
							String timeo2 = h.getString("datasource[" + k
									+ "].timeout");
							if (timeo2 != null && !timeo2.equals(timeo))
								ret.put("datasource[" + l + "].timeout",
										timeo2);
							//do charset
							String charset = ret.getString("datasource[" + l
									+ "].charset");
							String charset2 = h.getString("datasource[" + k
									+ "].charset");
							if (charset2 != null && !charset2.equals(charset))
								ret.put("datasource[" + l + "].charset",
										charset2);
							//do wildcards
							String wc = ret.getString("datasource[" + l
									+ "].wildcardScheme");
							String wc2 = h.getString("datasource[" + k
									+ "].wildcardScheme");
							if (wc2 != null && !wc2.equals(wc))
								ret.put("datasource[" + l + "].wildcardScheme",
										wc2);
							found = true;
							break;
						}//end found
						l++;
					}//end while
					// An unmatched saved source is appended with each listed property it defines;
					// properties it lacks stay unset.
					if (!found) {
						//append this node
						//all props
						for (int m = 0; m < keys.length; m++) {
							String o = h.getString("datasource[" + k + "]."	+ keys[m]);
							if (o != null) {
								ret.put("datasource[" + j + "]." + keys[m], o);
							}
						}
						j++;
					}
				}//end append nodes

			}//end append settings
			catch (Exception ioe) {
				// Any failure reading or merging the file is traced and the settings built so far
				// are still returned, possibly partly merged.
				NCaseUI.trace("UserUtil", "getUserProps: Could not read user props=" + f, 2);
			}
		}
		
		return ret;

	}

	/**
	 * Accepts a name only if it is non-empty, not "." or "..", and has no forward slash, backslash
	 * or platform separator, so new File(cacheDir, user) names a single entry directly under the
	 * cache directory.
	 */
	private static boolean isUserDirName(String user) {
		if (user == null || user.length() < 1 || ".".equals(user) || "..".equals(user))
			return false;
		return user.indexOf('/') < 0 && user.indexOf('\\') < 0
				&& user.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Counts consecutive entries from datasource[0] that have a name, stopping at the first gap;
	 * with names at 0, 1 and 3 it returns 2.
	 */
	private static int countDataSources(Hdr h) {
		int ret = 0;
		for(;;ret++){
			if(h.get("datasource[" + ret + "].name")==null)break;
		}	
		return ret;
	}
	
	/**
	 * Writes every group's built-in and configured permissions into the live configuration as
	 * numbered dicomgroup[<group>].perm[n] = "key=value" entries.
	 */
	private static void initGroupDB(){
		
		// Set before the work, so a failure partway through is not retried by later getUserProps
		// calls.
		groupDBLoaded = true;
		
		String[] groups = listAllGroups();
		for(int i=0;i<groups.length;i++){	
			// A null user leaves out per-user entries such as the sonographer modality and study
			// date, so they are never stored as group permissions.
			Hdr hdr = getGroupPerms(groups[i],null);
			
			Enumeration enu = hdr.keys();
			int index =0;
			
			while(enu.hasMoreElements()){
				String key = (String)enu.nextElement();
				// Keys that are already dicomgroup[...] properties, such as the long name, are
				// stored under their own name rather than as a perm entry.
				if(key.startsWith("dicomgroup[")){
					NCaseUI.addProperty(key, hdr.getString(key,""));
				}else{					
					// Permissions are renumbered from 0 in Hdr enumeration order; since
					// getGroupPerms itself reads the existing perm list, configured values end up
					// rewritten here with any built-in ones.
					NCaseUI.addProperty("dicomgroup[" + groups[i] + "].perm[" + (index++) + "]", key + "=" + hdr.getString(key, ""));
				}
			}
			
			//tear down any excess props
			String val;			
			// Entries left from a longer earlier list are removed: if 12 entries existed and 9
			// were written, perm[9] to perm[11] are deleted.
			while((val = NCaseUI.getString("dicomgroup[" + groups[i] + "].perm["+(index)+"]"))!=null){
				NCaseUI.removeProperty("dicomgroup[" + groups[i] + "].perm["+(index++)+"]");
			}
		}
		
		// An empty or "ftp" validator (case-insensitive) is published as "local"; any other value
		// is published as configured, trimmed.
		String val = NCaseUI.getString("login.validator","").trim();
		if("".equals(val) || "ftp".equalsIgnoreCase(val))
			val = "local";
		NCaseUI.addProperty("server.login.validator", val);	
	}
	
	
	/**
	 * Returns the seven default roles first, then any other group names found in the group set,
	 * without duplicates.
	 */
	private static String[] listAllGroups(){
		
		Enumeration enu = NCaseUI.getGroupsSet().keys();
		Vector v = new Vector();
		while(enu.hasMoreElements()){
			String key = (String)enu.nextElement();
			
			// The group is the text between the first '[' and the first ']'; a> 0 requires at
			// least one character before the bracket, so "dicomgroup[ward]" yields "ward".
			int a = key.indexOf("[");
			int b = key.indexOf("]");
			if(a>0 && b>a){
				
				String group = key.substring(a+1,b);
				
				// Default roles are matched case-insensitively, so "Radiologist" is not listed
				// twice, while the duplicate check among extra groups is case-sensitive.
				boolean isDefault = false;
				for(int i=0;i<defaultRoles.length;i++){
					if(defaultRoles[i].equalsIgnoreCase(group)){
						isDefault = true;
						break;
					}
				}
				
				if(!isDefault && !v.contains(group))
					v.addElement(group);
			}			
		}
		
		// With no extra groups the shared defaultRoles array itself is returned, not a copy.
		if(v.size()<1)return defaultRoles;
		String[] out = new String[v.size()+defaultRoles.length];
		System.arraycopy(defaultRoles, 0, out, 0, defaultRoles.length);
		for(int i=0;i<v.size();i++)
			out[defaultRoles.length+i] = (String)v.elementAt(i);
		return out;
	}

	/**
	 * Builds one group's permissions: a fixed base, then the built-in overrides for known role
	 * names, then the configured dicomgroup[<group>].perm entries, which are applied last and win.
	 */
	private static Hdr getGroupPerms(String group, String user) {
		Hdr ret;
		// Admin returns early, so configured perm entries for the admin group are not applied
		// here.
		if ("admin".equals(group)) {
			ret = getAllowAllProps();
			ret.put("dicomgroup[admin].longname", NCaseUI.getTranslation("System Administrators"));
			//make sure we know what this is
			ret.put("desktop.ris.autoshow", "true");
			//spoof this in admin to ensure filter page shows
			ret.put("patienttree.autoshow", "true");
			return ret;
		}

		// Every non-admin group, including unknown ones, starts from these five settings; keys not
		// set here are left to the deny-all baseline in getUserProps.
		ret = new Hdr();
		//basic props
		ret.put("patienttree.show", "true");
		ret.put("patienttree.autoshow", "true");
		ret.put("desktop.ris.autoshow", "true");
		ret.put("query.only", "true");
		ret.put("explorertool.canviewreports", "true");

		// generic groups
		ret.put("dicomgroup[" + group + "].longname", NCaseUI
				.getTranslation(group));
		// Role names are compared case-sensitively, so a group named "Radiographer" gets only the
		// base settings and its configured perms.
		if ("radiographer".equals(group)) {
			ret.put("query.only", "false");
			ret.put("ris.enabled", "true");//disk
			ret.put("explorertool.search.enabled", "true");//disk
			ret.put("explorertool.diary.enabled", "true");//disk
			ret.put("cdburning.allowed", "true");
			ret.put("print.allowed", "true");//disk
			ret.put("query.show", "true");
			ret.put("query.showSources", "false");
			ret.put("desktop.timeout", "-1");
			ret.put("explorertool.canpostprocess", "true");//disk
			ret.put("explorertool.users.edit", "false");//disk
			ret.put("explorertool.risconfig.edit", "false");//disk
			ret.put("explorertool.exams.edit", "true");//disk
			ret.put("explorertool.services.edit", "false");//disk
			ret.put("explorertool.templates.edit", "true");//disk
			ret.put("explorertool.address.edit", "true");//disk
			ret.put("explorertool.canchangeorder", "true");
			ret.put("explorertool.canverifyreport", "true");
			ret.put("mirror.enabled", "false");			
			ret.put("rotate.enabled", "false");			
			ret.put("mpr.enabled", "true");
		}
		
		if ("sonographer".equals(group)) {
			ret.put("query.only", "false");
			ret.put("ris.enabled", "true");//disk
			ret.put("explorertool.search.enabled", "true");//disk
			ret.put("explorertool.diary.enabled", "true");//disk
			ret.put("cdburning.allowed", "true");
			ret.put("print.allowed", "true");//disk
			ret.put("query.show", "true");
			ret.put("query.showSources", "false");
			ret.put("report.enabled", "true"); // ACTUALLY says if can edit reports...
			ret.put("explorertool.canverifyreport", "true");
			ret.put("chosensubset.enabled", "true");
			ret.put("chosensubset.autosave", "true");
			ret.put("chosensubset.autosavescreen", "true");
			ret.put("desktop.timeout", "-1");
			ret.put("explorertool.canpostprocess", "true");//disk
			ret.put("explorertool.users.edit", "false");//disk
			ret.put("explorertool.risconfig.edit", "false");//disk
			ret.put("explorertool.exams.edit", "true");//disk
			ret.put("explorertool.address.edit", "true");//disk
			ret.put("explorertool.services.edit", "false");//disk
			ret.put("explorertool.templates.edit", "true");//disk
			ret.put("explorertool.canchangeorder", "true");
			ret.put("mirror.enabled", "false");			
			ret.put("rotate.enabled", "false");			
			ret.put("mpr.enabled", "false");
			// These per-user entries restrict the modalities and set today's date as the study
			// date for this user only.
			if(user != null) {
				ret.put("dicomuser[" + user + "].modality","*US*|*SR*|*SC*|*OT*");
				ret.put("dicomuser[" + user + "].study date",DateUtil.today());
			}
		}
		
		if ("radiologist".equals(group)) {
			ret.put("query.only", "false");
			ret.put("ris.enabled", "true");//disk
			ret.put("explorertool.search.enabled", "true");//disk
			ret.put("explorertool.diary.enabled", "false");//disk
			ret.put("cdburning.allowed", "true");
			ret.put("print.allowed", "true");//disk
			ret.put("report.enabled", "true");
			ret.put("settingschange.enabled", "false");//disk
			ret.put("chosensubset.enabled", "true");
			ret.put("chosensubset.autosave", "true");
			ret.put("chosensubset.autosavescreen", "true");
			ret.put("explorertool.menu.enabled", "true");//disk
			ret.put("query.show", "true");
			ret.put("query.showSources", "true");
			ret.put("edit.allowed", "true");
			ret.put("explorertool.canpostprocess", "true");//disk
			ret.put("explorertool.referrer.edit", "true");//disk
			ret.put("explorertool.users.edit", "false");//disk
			ret.put("explorertool.risconfig.edit", "false");//disk
			ret.put("explorertool.exams.edit", "true");//disk
			ret.put("explorertool.address.edit", "true");//disk
			ret.put("explorertool.services.edit", "false");//disk
			ret.put("explorertool.templates.edit", "false");//disk
			ret.put("mirror.enabled", "true");
			ret.put("rotate.enabled", "true");
			ret.put("mpr.enabled", "true");
			ret.put("desktop.timeout","-1");
		}
		
		if ("clinical admin".equals(group)) {
			ret.put("query.only.fetch", "true");
			ret.put("ris.enabled", "true");//disk
			ret.put("stats.enabled", "true");//disk
			ret.put("explorertool.diary.enabled", "true");//disk
			ret.put("explorertool.search.enabled", "true");//disk
			ret.put("explorertool.referrer.edit", "true");//disk
			ret.put("cdburning.allowed", "true");
			ret.put("edit.allowed", "true");
			ret.put("desktop.timeout", "600");
			ret.put("explorertool.canpostprocess", "true");//disk
			ret.put("explorertool.referrer.edit", "true");//disk
			ret.put("explorertool.users.edit", "false");//disk
			ret.put("explorertool.risconfig.edit", "false");//disk
			ret.put("explorertool.exams.edit", "true");//disk
			ret.put("explorertool.services.edit", "true");//disk
			ret.put("explorertool.templates.edit", "true");//disk
			ret.put("explorertool.patient.register", "true");//disk
			ret.put("explorertool.patient.edit", "true");//disk
			ret.put("explorertool.address.edit", "true");//disk
		}
		
		if ("secretarial".equals(group)) {
			ret.put("query.only.fetch","true");
			ret.put("ris.enabled", "true");//disk
			ret.put("explorertool.search.enabled", "true");//disk
			ret.put("explorertool.diary.enabled", "true");//disk
			ret.put("explorertool.patient.register", "true");//disk
			ret.put("explorertool.patient.edit", "true");//disk
			ret.put("explorertool.templates.edit", "false");//disk
			ret.put("explorertool.address.edit", "true");//disk
			ret.put("explorertool.users.edit", "false");//disk 
			ret.put("explorertool.risconfig.edit", "false");//disk 
			ret.put("explorertool.exams.edit", "false");//disk 
			ret.put("explorertool.services.edit", "false"); 
			ret.put("desktop.timeout", "600");
			ret.put("ris.order.filter","bodypart=generic"); 
			ret.put("patienttree.style","1");
		}
		
		if ("pacs guest".equals(group)) {
			ret.put("ris.enabled", "false");
			ret.put("explorertool.search.enabled", "true");//disk
			ret.put("explorertool.diary.enabled", "false");//disk
			ret.put("explorertool.patient.register", "false");//disk
			ret.put("explorertool.patient.edit", "false");//disk
			ret.put("explorertool.templates.edit", "false");//disk
			ret.put("explorertool.address.edit", "false");//disk
			ret.put("explorertool.users.edit", "false");//disk
			ret.put("explorertool.risconfig.edit", "false");//disk
			ret.put("explorertool.exams.edit", "false");//disk
			ret.put("explorertool.services.edit", "false");//disk
			ret.put("desktop.timeout", "300");
			ret.put("ris.order.filter","bodypart=generic");
			ret.put("patienttree.autoshow", "true");//disk
			ret.put("query.only", "false");
			ret.put("query.show", "true");
			ret.put("query.showSources", "false");
			ret.put("cdburning.allowed", "false");
			ret.put("print.allowed", "true");
			ret.put("mirror.enabled", "false");			
			ret.put("rotate.enabled", "false");			
			ret.put("mpr.enabled", "true");
			if(NCaseUI.isGB()||(NCaseUI.getString("nhs.number.mandatory")!=null)) { 
				ret.put("search.fields","[0x0008][0x0020],[0x0010][0x0010],[0x0010][0x1000]");
			}
			else {
				ret.put("search.fields","[0x0008][0x0020],[0x0010][0x0010],[0x0010][0x0020]");
			}
		}

		//do group perms
		int basePermCount = 0;
		// The perm list is read only when getVectorSize reports entries, then from index 0 until
		// the first missing one.
		int permCount = NCaseUI.getVectorSize("dicomgroup["+ group + "].perm");
		if (permCount > 0) {
			for (;;) {
				String perm = NCaseUI.getString("dicomgroup["+ group + "].perm[" + basePermCount + "]");
				if (perm == null)break;
				// Entries must be "key=value" with a non-empty key; an entry such as "=x" or one
				// without '=' is skipped, and the split is at the first '=' so values may contain
				// '='.
				int i2 = perm.indexOf("=");
				if (i2 > 0)ret.put(perm.substring(0, i2), perm.substring(i2 + 1));
				basePermCount++;
			}
		}
		return ret;
	}

	/**
	 * Returns a new Hdr each call, so callers can change it without touching DENY_ALL.
	 */
	private static Hdr getDenyAllProps() {
		Hdr ret = new Hdr();
		for (int i = 0; i < DENY_ALL.length; i++) {
			String s[] = DENY_ALL[i];
			ret.put(s[0], s[1]);
		}
		return ret;
	}

	/**
	 * Starts from the inverse of the deny table: "true" becomes "false" and vice versa, for
	 * example query.only "true" becomes "false"; non-boolean values such as search.fields are
	 * kept.
	 */
	private static Hdr getAllowAllProps() {
		Hdr ret = new Hdr();
		for (int i = 0; i < DENY_ALL.length; i++) {
			String s[] = DENY_ALL[i];
			String value = s[1];
			if ("true".equals(value))value = "false";
			else if("false".equals(value))value = "true";			
			ret.put(s[0], value);
		}
		
		// These two are set after the flip because their deny values are not true/false flips of
		// what admin needs.
		ret.put("explorertool.autohide","true");
		ret.put("desktop.timeout","-1");
		
		//override this to allow admin to configure filter
		ret.remove("ris.order.filter");
		
		// Without ris.order.filter in the admin result, the deny-all value set in getUserProps is
		// what remains for it after merging.
		return ret;
	}

	/**
	 * Add all database sources based on user and host type
	 */
	protected static void addUserDataSources(Hdr h, String host, String group,
			String user, boolean isAdmin, boolean usessl) {

		// Writes the server-side data sources into h, numbered from datasource[0] in this order:
		// PACS, RIS, worklist, then group-defined sources.
		h.put("dicomservice.strictiods","true");
		
		int index = 0;
		// Host and port default to localhost and 80, or 443 when the session used SSL;
		// "server:8443" splits into "server" and "8443", and a host with no colon keeps the
		// default port.
		String ihost = "localhost";
		String port = "80";
		if (usessl)port = "443";
		if (host != null) {
			int ix = host.indexOf(":");
			if (ix > 0) {
				ihost = host.substring(0, ix);
				port = host.substring(ix + 1);
			}else{
				ihost = host;
			}
		}
		
		String type = NCaseUI.getString("client.ris.type","HL7");
		
		// isPacsUser always returns true, so the PACS source is always datasource[0] when this
		// method runs.
		if (isPacsUser(h,user)||isDocScanner(h,user)) {
			String prefix = "datasource[" + index + "].";
			index++;
			h.put(prefix + "name", NCaseUI.getString("pacs.name", "PACS"));
			// The URL scheme follows the global usessl setting, while the port default above
			// follows the session's SSL flag.
			if (NCaseUI.getBoolean("usessl"))h.put(prefix + "value","sdicom://" + ihost + ":" + port + "/IIS/WEBCLIENT");
			else h.put(prefix + "value", "dicom://" + ihost+ ":" + port+ "/IIS/WEBCLIENT");
			h.put(prefix + "type", "dicom_s");
			//basic pub props for a node
			h.put(prefix + "proxy", "true");
			h.put(prefix + "editable", "false");
			// These flags are evaluated against h as merged so far, so group permissions already
			// copied in getUserProps decide them.
			h.put(prefix + "searchable", "" + isPacsUser(h,user));
			h.put(prefix + "selected", "" + isPacsUser(h,user));
			// The PACS source is writable only for admins or when ris.enabled is true.
			h.put(prefix + "readonly", "" + !(isAdmin || isDocScanner(h,user)));
			h.put(prefix + "refreshtime", "300");
			h.put(prefix + "timeout", "1800");
			h.put(prefix + "defaultquery", "1");
			h.put(prefix + "description", "ExampleVendor IIS/PACS");
			// Optional capabilities are appended with ';': wavelet streaming when the JPEG writer
			// supports it, and "digested=true" only when digest is enabled.
			String services = "Query.studystate=true;Query.serdat=true;Query.sertim=true";
			if(JPegDataFile.writesWavelet())  
				services+=";StreamsWavelet=true";
			if (getDicomDigestEnabled()){ 
				h.put(prefix + "services", services + ";digested=true;hl7=true;zstream=true");
			}
			else { 
				h.put(prefix + "services", services + ";hl7=true;zstream=true");
			}
			//Any PATIENTTREE
			h.put("defaultpacsservice",NCaseUI.getString("pacs.name","PACS"));
			if(NCaseUI.isGB()||(NCaseUI.getString("nhs.number.mandatory")!=null)) { 
				h.put("fields[pacs][2]","Other Patient IDs,132,Patient Name,186,DOB,99,Sex,56,Modalities,91,Study Description,182,Study Status,140,Study Date,107,Study Time,106,Accession Number,144,Total Series,84,Total Images,90,Study ID,104,Patient ID,198");
			}
		}
		// The RIS source needs ris.enabled plus either settings changes or query.only false; a
		// radiographer with only the built-in values gets it, a secretarial user does not.
		if (canQueryRis(h,user)) {
			String prefix = "datasource[" + index + "].";
			index++;
			h.put(prefix + "name", NCaseUI.getString("ris.name", "RIS"));
			if("SQL".equals(type)){
				String dburl = NCaseUI.getString("DicomService.db");
				String driverPrefix = "pjris:jdbc:mysql://";
				String dbSuffix = ":3306/dicom";
				if(dburl!=null){
					int ix = dburl.indexOf("://");
					if(ix>0){
						driverPrefix = "pjris:" + dburl.substring(0,ix+3);
						String s = dburl.substring(ix+3);
						
						// Without a port the suffix starts at the first '/', so "db1/ris" gives
						// "/ris"; with neither, the ":3306/dicom" default is kept.
						int jx = s.indexOf(":");
						if(jx >0){
							dbSuffix = s.substring(jx);
						}else{
							jx = s.indexOf("/");
							if(jx >0){
								dbSuffix = s.substring(jx);
							}
						}
					}
				}
				h.put(prefix + "value",""+ driverPrefix + ihost +dbSuffix); 
			}else{			
				if (NCaseUI.getBoolean("usessl"))h.put(prefix + "value","shl7://" + ihost + ":" + port + "/IIS/RIS/PJ/WEB");
				else h.put(prefix + "value", "hl7://" + ihost+ ":" + port+ "/IIS/RIS/PJ/WEB");			
			}
			h.put(prefix + "type", "ris");
			//basic pub props for a node
			h.put(prefix + "editable", "false");
			h.put(prefix + "searchable", "true");
			h.put(prefix + "selected", "true");//always selected
			h.put(prefix + "refreshtime", "300");
			h.put(prefix + "timeout", "3000");
			h.put(prefix + "defaultquery", "1");
			h.put(prefix + "description", "ExampleVendor IIS/RIS");
			h.put(prefix + "login", NCaseUI.getString("RisService.user", "admin")+ ":"+ NCaseUI.getString("RisService.pw", "PASSWORD_PLACEHOLDER"));
			if(NCaseUI.isGB()||(NCaseUI.getString("nhs.number.mandatory")!=null)) { 
				h.put("fields[ris][1]","Other Patient IDs,130,Patient Name,185,DOB,100,Sex,59,Postcode,85,Address,184,Comments,243,Phone,117,Other Patient Names,156,Patient ID,249");
			}
		}
		 
		// RIS service settings go to separate risservice.* keys, not into the datasource list, and
		// depend only on the diary flag.
		if (isRisUser(h,user)) {
			//not in datasource array
			if("SQL".equals(type)){
				String dburl = NCaseUI.getString("DicomService.db");
				String driverPrefix = "pjris:jdbc:mysql://";
				String dbSuffix = ":3306/dicom";
				if(dburl!=null){
					int ix = dburl.indexOf("://");
					if(ix>0){
						driverPrefix = "pjris:" + dburl.substring(0,ix+3);
						String s = dburl.substring(ix+3);
						
						int jx = s.indexOf(":");
						if(jx >0){
							dbSuffix = s.substring(jx);
						}else{
							jx = s.indexOf("/");
							if(jx >0){
								dbSuffix = s.substring(jx);
							}
						}
					}
				}
				h.put("risservice.db", "" + driverPrefix + ihost + dbSuffix);
				h.put("risservice.user",NCaseUI.getString("RisService.user", "admin"));
				h.put("risservice.pw",NCaseUI.getString("RisService.pw", "PASSWORD_PLACEHOLDER"));				
			}else{			
				if (NCaseUI.getBoolean("usessl"))h.put("risservice.db","shl7://" + ihost + ":" + port + "/IIS/RIS/PJ/WEB");
				else h.put("risservice.db", "hl7://" + ihost+ ":" + port+ "/IIS/RIS/PJ/WEB");
				// The chosen HL7 charset is written both into the user's settings and into the
				// live configuration.
				if(NCaseUI.getBoolean("ris.client.hl7.encoding.utf", true)) {
					h.put("hl7charset[JALTETIA+RIS]","UTF8");  
					h.put("hl7charset[PJ+WEBCLIENT]","UTF8");  
					NCaseUI.addProperty("hl7charset[PJ+WEBCLIENT]","UTF8"); 
					NCaseUI.addProperty("hl7charset[JALTETIA+RIS]","UTF8");
				}else{
					h.put("hl7charset[JALTETIA+RIS]", NCaseUI.getDefaultCharset());  
					h.put("hl7charset[PJ+WEBCLIENT]", NCaseUI.getDefaultCharset());  
					NCaseUI.addProperty("hl7charset[PJ+WEBCLIENT]", NCaseUI.getDefaultCharset()); 
					NCaseUI.addProperty("hl7charset[JALTETIA+RIS]",NCaseUI.getDefaultCharset());
				}
			}

			//Letter Manager
			h.put("lettermanager.queryhost",ihost);
			h.put("lettermanager.queryport",""+port);
			h.put("lettermanager.storehost",ihost);
			h.put("lettermanager.storeport",""+port);
			h.put("lettermanager.calledae","LM_SCP");
			h.put("lettermanager.callingae","LM_WEBCLIENT");
			h.put("lettermanager.owningaet","LM_WEBCLIENT");

		}
		
		// Uses the same test as canQueryRis, so the worklist and RIS sources are either both added
		// or both left out.
		if (isWorklistUser(h,user)) {
			String prefix = "datasource[" + index + "].";
			index++;
			h.put(prefix + "name", NCaseUI.getString("worklist.name", "Modality Worklist"));
			if (NCaseUI.getBoolean("usessl"))h.put(prefix + "value","sdicom://" + ihost + ":" + port + "/PJWL/WEBCLIENT");
			else h.put(prefix + "value", "dicom://" + ihost+ ":" + port+ "/PJWL/WEBCLIENT");
			h.put(prefix + "type", "dicom_w");
			//basic pub props for a node
			h.put(prefix + "proxy", "true");
			h.put(prefix + "editable", "false");
			h.put(prefix + "searchable", "true");
			h.put(prefix + "selected", "true");//always selected
			h.put(prefix + "readonly", "true");
			h.put(prefix + "refreshtime", "300");
			h.put(prefix + "timeout", "1800");
			h.put(prefix + "defaultquery", "1");
			h.put(prefix + "description", "ExampleVendor IIS/WORKLIST");
			if (getDicomDigestEnabled())h.put(prefix + "services", "digested=true");
			//Any PATIENT Query
			h.put("defaultwlservice","Modality Worklist");
			if(NCaseUI.isGB()||(NCaseUI.getString("nhs.number.mandatory")!=null)) { 
				h.put("fields[modality worklist][2]","Other Patient IDs,131,Patient Name,183,DOB,101,Sex,56,Modality,89,Study Description,183,Scheduled Date,108,Scheduled Time,108,Accession Number,144,Scheduled Location,175,Procedure Code,144,Patient ID,144,Station AE,144,Study ID,216,Referrer,216,Address,1152,Study UID,576");
			}
		}

		//any * group props
		String groupProps = "group.ds["+group+"].datasource[";
		// Sources come from group.ds[<group>].datasource[n] for the last group only, read from
		// index 0 until a name is missing, and are numbered after the built-in sources.
		for(int groupIndex = 0;;groupIndex++){
			String name = NCaseUI.getString(groupProps+groupIndex+"].name");
			if(name == null)break;
			String prefix = "datasource[" + index + "].";
			index++;
			for(int i=0;i<DataSource.propNames.length;i++){
				String v = NCaseUI.getString(groupProps+groupIndex+"]."+DataSource.propNames[i]);
				// services is always written: an existing non-blank value gets ";digested=true"
				// appended, and a missing or blank one becomes "digested=true".
				if("services".equalsIgnoreCase(DataSource.propNames[i])){
					if(v!=null && v.trim().length()>=1) v +=";";
					else v="";
					v += "digested=true";
				}			
				if(v!= null)h.put(prefix+DataSource.propNames[i],v);
			}			
		}

		//done
		h.put("dicomcache.visible","false");
	}	
	
	/**
	 * Reads the global dicomservice.digestenabled flag, which adds "digested=true" to the PACS and
	 * worklist services.
	 */
	protected static boolean getDicomDigestEnabled() {
		return NCaseUI.getBoolean("dicomservice.digestenabled");
		
	}
	/**
	 * Returns true for every user, so the PACS source is never skipped.
	 */
	protected static boolean isPacsUser(Hdr h, String user) {
		return true;
	}
	
	/**
	 * True exactly when ris.enabled is true in the merged settings.
	 */
	protected static boolean isDocScanner(Hdr h, String user) {
		boolean ret = h.getBoolean("ris.enabled");
		if (!ret)return false;
			return true;
	}
	
	/**
	 * ris.enabled must be true, and then either settingschange.enabled is true or query.only is
	 * false.
	 */
	protected static boolean canQueryRis(Hdr h, String user) {
		boolean ret = h.getBoolean("ris.enabled");
		if (!ret)return false;
			return h.getBoolean("settingschange.enabled")
					|| !h.getBoolean("query.only");
	}

	/**
	 * Depends only on the diary flag, so a user can get risservice.* settings without a RIS
	 * datasource entry.
	 */
	protected static boolean isRisUser(Hdr h, String user) {
		return h.getBoolean("explorertool.diary.enabled");
	}
	
	protected static boolean isWorklistUser(Hdr h, String user) {
		boolean ret = h.getBoolean("ris.enabled");
		if (!ret) {
			return false;
		} else {
			return h.getBoolean("settingschange.enabled")
					|| !h.getBoolean("query.only");
		}
	}

	/**
	 * Case-insensitive lookup of the class column; keys not in DENY_ALL, including USER_DEFAULTS
	 * keys, report "User".
	 */
	public static String getPropertyClass(String key) {
		for (int i = 0; i < DENY_ALL.length; i++) {
			String s[] = DENY_ALL[i];
			if (s[0].equalsIgnoreCase(key))
				return s[3];
		}
		return "User";
	}

	/**
	 * Case-insensitive lookup in DENY_ALL, then USER_DEFAULTS; an unknown key is returned
	 * unchanged as its own description.
	 */
	public static String getPropertyDescription(String key) {
		for (int i = 0; i < DENY_ALL.length; i++) {
			String s[] = DENY_ALL[i];
			if (s[0].equalsIgnoreCase(key))
				return s[2];
		}
		for (int i = 0; i < USER_DEFAULTS.length; i++) {
			String s[] = USER_DEFAULTS[i];
			if (s[0].equalsIgnoreCase(key))
				return s[2];
		}
		return key;
	}

	/**
	 * Scans every configuration name of the form dicomuser[<id>].groups and returns display names
	 * of users listing the group, compared case-insensitively.
	 */
	public static String[] getUsersInGroup(String group) {
		Vector v = new Vector();
		Enumeration names = NCaseUI.getPropertyNames();
		while(names.hasMoreElements()) {
			String key = (String)names.nextElement();
			if(key.startsWith("dicomuser[") && key.endsWith(".groups")) {
				// 10 is the length of "dicomuser[", so "dicomuser[jdoe].groups" yields "jdoe".
				String user = key.substring(10,key.indexOf("]"));
				String val = NCaseUI.getString(key);
				StringTokenizer st = new StringTokenizer(val,",");
				while(st.hasMoreTokens()) {
					String nxt = st.nextToken(); 
					// The break adds each user at most once, even if the group appears twice in
					// their list; the name falls back to the login id when no name is set.
					if(group.equalsIgnoreCase(nxt)) { 
						String realname = NCaseUI.getString("dicomuser["+user+"].name",user);
						v.addElement(realname);
						break;
					}
				}
			}
		}
		String[] rets = new String[v.size()];
		for(int i=0;i<v.size();i++) {
			rets[i] = (String)v.elementAt(i);
		}
		return rets;
	}
	
	/**
	 * Returns the same array object used by getDenyAllProps and getAllowAllProps, so writes
	 * through it change later defaults.
	 */
	public static String[][] getCompletePropertyList() {
		return DENY_ALL;
	}

	public static String[][] getDefaultUserPropertyList() {
		return USER_DEFAULTS;
	}

}
