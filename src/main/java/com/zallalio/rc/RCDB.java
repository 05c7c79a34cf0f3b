/*
 * Holds the recorder's settings as mutable static fields shared across the program, and moves them
 * between three forms: a key=value file on disk, a single '#'-separated string, and the fields
 * themselves. setRCDB must run first to point the home, log and config paths at the chosen
 * directory, create its subfolders and load the file, or write defaults when loading fails.
 * loadProperties and saveProperties read and write the file with the same key names that getInfo
 * and updateInfo use for the string, and updateInfo saves after each update. The class also opens
 * JDBC connections from the stored database settings, issues time-based unique suffixes and sends
 * notification mail through PostMan using the stored mail fields.
 */
package com.zallalio.rc;

import com.zallalio.mail.MailMessage;
import com.zallalio.mail.PostMan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * All members are static, so every caller reads and changes one shared set of settings; there is
 * no instance state.
 */
public class RCDB {
	/**
	 * Starts as the user's home directory; setRCDB replaces it with the path it is given when that
	 * path is not null.
	 */
	public static String DIR_HOME = System.getProperty("user.home");
	public static String DIR_SPRT = System.getProperty("file.separator");
	/**
	 * setRCDB appends the first entry listed in this directory when the directory exists, and a
	 * DIR_PJHM value loaded from the config file afterwards overrides that result.
	 */
	public static String DIR_PJHM = "C:/Program Files/Examplesoft/Dicom Explorer";
	/**
	 * The initial value nests under mds and then rc, but setRCDB recomputes it as DIR_HOME plus rc
	 * only, so after setup the mds level is no longer part of the path.
	 */
	public static String MDS_HOME = DIR_HOME + DIR_SPRT + "mds" + DIR_SPRT
			+ "rc";
	
	/**
	 * Computed once from the initial MDS_HOME; setRCDB recomputes it together with DIR_LOG because
	 * static initializers do not follow later changes to MDS_HOME.
	 */
	public static String DIR_CNF = MDS_HOME +DIR_SPRT +"mdsrc.cnf";
	/**
	 * Subfolder names under MDS_HOME; setRCDB creates each one that is missing.
	 */
	public static final String DIR_COPY = "cds";
	public static final String DIR_IMAG = "img";
	public static final String DIR_ORDR = "ord";
	public static final String DIR_LABL = "lab";

	public static String DIR_LCOV = "C:/Rimage/Labels/Examplesoft.btw";
	public static String DIR_XML = "C:/Rimage/XML/";
	
	public static String DIR_LOG = MDS_HOME +DIR_SPRT +"service.log";
	

	// Dicom Server Parameters
	public static int DS_TIMOUT = 36000;
	/**
	 * The DS fields are written and read under their own field names in both the config file and
	 * the info string.
	 */
	public static String DS_NAME = "MDSRECORDER";
	public static String DS_QUERY = "dicom://localhost:104/MDSREADER/EXAMPLESOFT";
	public static String DS_TYPE = "Dicom_s";
	public static String DS_LOGIN = "admin:CHANGE_ME";

	// Recorder Mode
	public static final int STUDY_MODE = 0;
	public static final int PATIENT_MODE = 1;
	/**
	 * Holds STUDY_MODE (0) or PATIENT_MODE (1); loading goes through Integer.parseInt, so any
	 * other integer in the file is accepted as it stands.
	 */
	public static int MODE = STUDY_MODE;

	// Send Order Fields
	public static final String FED_PNM = "Patient Name";
	/**
	 * Fixed label texts; none of the persistence methods here reads or writes them.
	 */
	public static final String FED_PID = "Patient ID";
	public static final String FED_SID = "Study ID";
	public static final String FED_ANO = "Accession Number";
	public static final String FED_SEX = "Sex";
	public static final String FED_DOB = "DOB";
	public static final String FED_UID = "Study UID";
	public static final String FED_MOD = "Modalities";
	public static final String FED_SRC = "Source";
	public static final String FED_AES = "AEs";
	public static final String FED_PRC = "Procedure";
	public static final String FED_SDE = "Study Description";
	public static final String FED_SST = "Study Status";
	public static final String FED_STM = "Study Date";
	public static final String FED_PAH = "Path";
	
	// Labeling Restrict
	public static boolean LAB_PNM = false;
	/**
	 * Persisted by name; loadProperties sets a flag true only for the exact lowercase text true,
	 * while updateInfo also accepts other letter cases through Boolean.
	 */
	public static boolean LAB_PID = true;
	public static boolean LAB_SID = false;
	public static boolean LAB_ANO = false;
	public static boolean LAB_SEX = false;
	public static boolean LAB_DOB = true;
	public static boolean LAB_UID = false;
	public static boolean LAB_SRC = false;
	public static boolean LAB_AES = false;
	public static boolean LAB_PRC = false;
	public static boolean LAB_SDE = false;
	public static boolean LAB_SST = false;
	public static boolean LAB_STM = false;
	public static boolean LAB_PAH = false;
	public static boolean LAB_MOD = true;
	public static boolean LAB_REF = true;
	
	// Recorder Database
	public static String RDB_DRIV = "com.mysql.jdbc.Driver";
	/**
	 * Read by establishDBConnection together with the driver class, user and password fields.
	 */
	public static String RDB_STRI = "jdbc:mysql://localhost:3306/dicom";
	public static String RDB_USER = "admin";
	public static String RDB_PWRD = "CHANGE_ME";

	// Recorder Site Specific Parameters
	public static long DF_ACCP = 120000L;
	/**
	 * Neither stored format escapes values, so backslashes and spaces in this path are kept
	 * verbatim.
	 */
	public static String DF_STUD = "C:\\data1\\examplesoft\\study";
	public static boolean DVD_FUN = false;
	public static long CDR_SIZE = 681574400L;
	public static long DVD_SIZE = 4089446400L;

	// Encryption and Anonymizing
	public static boolean BOL_ENCR = false;
	public static boolean BOL_PWD = false;
	public static boolean BOL_VIEW = true;
	public static boolean BOL_ANOY = false;
	public static String STR_PWD = "CHANGE_ME";
	public static String STR_ANNM = "Examplesoft_MDS";
	public static String STR_ANID = "Recorder";

	// Circulating
	public static long CIR_TIME = 120000L;

	// Remote Control
	public static String RC_CID = "PJMDSRecorder";
	/**
	 * Kept as text and never parsed here, so the port is stored exactly as given.
	 */
	public static String RC_HOST = "localhost";
	public static String RC_PORT = "4664";
	
	//Print Bin Number
	public static int NUM_BIN = 1;
	
	//Mail Server
	public static boolean MAIL_ON = false;
	/**
	 * Null until set; saveProperties writes a null field as the text null, and on load only
	 * MAIL_USER and MAIL_PWD are turned back into null.
	 */
	public static boolean MAIL_AUTH = false;
	public static String MAIL_SERVER = null;
	public static String MAIL_FROM = null;
	public static String MAIL_TO = null;
	public static String MAIL_USER = null;
	public static String MAIL_PWD = null;

	// Just for UID generation
	private static String lastUID = "";
	
	// Sets the Windows hidden attribute on the file
	private static void hiddenFile(File f) {
		// Only Windows is handled: the check matches any os.name containing windows in any letter
		// case, and on other systems the call does nothing.
		if (System.getProperty("os.name").toLowerCase()
				.indexOf("windows") >= 0) {

			try {
				// Runs attrib as a separate process without waiting for it, so the attribute may
				// change after this returns; saveProperties polls for that.
				Runtime.getRuntime().exec(
						"attrib +H \"" + f.getAbsolutePath() + "\"");
			} catch (Exception e) {
				// A failure to start the command is printed and then ignored, and the caller
				// carries on.
				e.printStackTrace();
			}

		}
	}

	// Clears the Windows hidden attribute on the file
	private static void unhiddenFile(File f) {
		// Same platform check as hiddenFile; exec returns before attrib has finished.
		if (System.getProperty("os.name").toLowerCase()
				.indexOf("windows") >= 0) {
			try {
				Runtime.getRuntime().exec(
						"attrib -H \"" + f.getAbsolutePath() + "\"");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 

	/**
	 * Loads the driver class named by RDB_DRIV, then connects with RDB_STRI, RDB_USER and RDB_PWRD
	 * as they stand at call time, so settings changed through updateInfo take effect on the next
	 * connection.
	 */
	public static Connection establishDBConnection()
			throws ClassNotFoundException, SQLException {
		Class.forName(RDB_DRIV);
		return DriverManager.getConnection(RDB_STRI, RDB_USER,
				RDB_PWRD);
	}

	/**
	 * A null argument throws NullPointerException here.
	 */
	public static void closeDBConnection(Connection con) throws SQLException {
		con.close();
		con = null;
	}
	
	// Appends a UTC timestamp to the prefix; waits until it differs from the last one issued
	public static synchronized String getUID(String uid_prefix) {
		String uid_suffix = "";
		// Loops until the clock moves into a new millisecond, so two calls within the same
		// millisecond still get different suffixes; it spins rather than sleeps.
		do {
			// The pattern yields 18 characters, 4+2+2+2+2+2 for the date and time plus 4 for the
			// zero-padded milliseconds, so 7 ms shows as 0007; formatting in UTC keeps the suffix
			// independent of the local time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			uid_suffix = sdf.format(new Date());
		} while (uid_suffix.equals(lastUID));
		
		// The next call compares against this value; synchronized stops two threads from reading
		// the same lastUID and returning equal results.
		lastUID = uid_suffix;
		return uid_prefix + uid_suffix;
	}

	// For Configuration
		public static boolean setRCDB(String home) {
			File file=null;
			
		// With a null home the current DIR_HOME is kept and only the paths under it are rebuilt.
		if(home!=null) {
			file = new File(home);
			
			// mkdirs also creates missing parent folders; its result is not checked.
			if(!file.exists()) file.mkdirs();
			
			DIR_HOME = home;
		}
		
		// Order matters: MDS_HOME must be set before DIR_LOG and DIR_CNF, which are built from it,
		// and DIR_CNF must be set before loadProperties reads it.
		MDS_HOME = DIR_HOME + DIR_SPRT +"rc"; 
		
		DIR_LOG = MDS_HOME +DIR_SPRT +"service.log";
		
		DIR_CNF = MDS_HOME +DIR_SPRT +"mdsrc.cnf";
		
		// Creates the rc folder and then the four subfolders, each only when absent, so repeated
		// calls leave existing data alone.
		file = new File(MDS_HOME);
		if(!file.exists()) file.mkdirs();
		
		file = new File(MDS_HOME+DIR_SPRT+DIR_COPY);
		if(!file.exists()) file.mkdirs();
		
		file = new File(MDS_HOME+DIR_SPRT+DIR_IMAG);
		if(!file.exists()) file.mkdirs();
		
		file = new File(MDS_HOME+DIR_SPRT+DIR_ORDR);
		if(!file.exists()) file.mkdirs();
		
		file = new File(MDS_HOME+DIR_SPRT+DIR_LABL);
		if(!file.exists()) file.mkdirs();

		File pjhmDir = new File(DIR_PJHM);
		if (pjhmDir.exists() && pjhmDir.isDirectory()) {
			// File.list gives no defined order, so in a folder with several entries the one picked
			// depends on the file system; with a single entry named v2 the path becomes DIR_PJHM,
			// separator, v2.
			String[] pjhml = pjhmDir.list();
			if (pjhml.length > 0)
				DIR_PJHM = DIR_PJHM + DIR_SPRT + pjhml[0];
		}
		file = null;
		
		
		// A missing or unreadable config file makes loadProperties return false, and the defaults
		// now held in the fields are written out as a new file; the method returns true either
		// way.
		if (loadProperties() == false){
			saveProperties();
		}
		return true;
	}

	public static boolean loadProperties() {
		try {
			FileReader fr = new FileReader(DIR_CNF);
			BufferedReader br = new BufferedReader(fr);

			// Reads one key=value line per pass while the reader reports available input; each key
			// is compared against every known name, so a key that appears twice keeps its last
			// value and unknown keys are skipped.
			while (br.ready() == true) {
				String str = br.readLine();
				// A limit of 2 splits only at the first '=', so a value holding more '=' signs,
				// such as a URL with parameters, stays whole; a blank line gives a single empty
				// key that matches nothing.
				String[] ts = str.split("=", 2);
				if (ts[0].equals("DIR_PJHM"))
					DIR_PJHM = ts[1];
				if (ts[0].equals("DIR_LCOV"))
					DIR_LCOV = ts[1];
				if (ts[0].equals("DIR_XML"))
					DIR_XML = ts[1];
				if (ts[0].equals("DS_QUERY"))
					DS_QUERY = ts[1];
				if (ts[0].equals("DS_NAME"))
					DS_NAME = ts[1];
				if (ts[0].equals("DS_TYPE"))
					DS_TYPE = ts[1];
				if (ts[0].equals("DS_LOGIN"))
					DS_LOGIN = ts[1];
				if (ts[0].equals("DS_TIMOUT"))
					DS_TIMOUT = Integer.parseInt(ts[1]);
				if (ts[0].equals("MODE"))
					MODE = Integer.parseInt(ts[1]);
				if (ts[0].equals("RDB_DRIV"))
					RDB_DRIV = ts[1];
				if (ts[0].equals("RDB_STRI"))
					RDB_STRI = ts[1];
				if (ts[0].equals("RDB_USER"))
					RDB_USER = ts[1];
				if (ts[0].equals("RDB_PWRD"))
					RDB_PWRD = ts[1];
				if (ts[0].equals("DF_ACCP"))
					DF_ACCP = Integer.parseInt(ts[1]);
				if (ts[0].equals("DF_STUD"))
					DF_STUD = ts[1];
				if (ts[0].equals("CDR_SIZE"))
					CDR_SIZE = Long.parseLong(ts[1]);
				if (ts[0].equals("DVD_SIZE"))
					DVD_SIZE = Long.parseLong(ts[1]);
				if (ts[0].equals("DVD_FUN"))
					DVD_FUN = ts[1].equals("true");
				if (ts[0].equals("BOL_ENCR"))
					BOL_ENCR = ts[1].equals("true");
				if (ts[0].equals("BOL_PWD"))
					BOL_PWD = ts[1].equals("true");
				if (ts[0].equals("BOL_VIEW"))
					BOL_VIEW = ts[1].equals("true");
				if (ts[0].equals("BOL_ANOY"))
					BOL_ANOY = ts[1].equals("true");
				if (ts[0].equals("STR_PWD"))
					STR_PWD = ts[1];
				if (ts[0].equals("STR_ANNM"))
					STR_ANNM = ts[1];
				if (ts[0].equals("STR_ANID"))
					STR_ANID = ts[1];
				if (ts[0].equals("CIR_TIME"))
					CIR_TIME = Long.parseLong(ts[1]);
				if (ts[0].equals("RC_CID"))
					RC_CID = ts[1];
				if (ts[0].equals("RC_HOST"))
					RC_HOST = ts[1];
				if (ts[0].equals("RC_PORT"))
					RC_PORT = ts[1];
				if (ts[0].equals("LAB_PNM"))
					LAB_PNM = ts[1].equals("true");
				if (ts[0].equals("LAB_PID"))
					LAB_PID = ts[1].equals("true");
				if (ts[0].equals("LAB_SID"))
					LAB_SID = ts[1].equals("true");
				if (ts[0].equals("LAB_ANO"))
					LAB_ANO = ts[1].equals("true");
				if (ts[0].equals("LAB_SEX"))
					LAB_SEX = ts[1].equals("true");
				if (ts[0].equals("LAB_DOB"))
					LAB_DOB = ts[1].equals("true");
				if (ts[0].equals("LAB_UID"))
					LAB_UID = ts[1].equals("true");
				if (ts[0].equals("LAB_SRC"))
					LAB_SRC = ts[1].equals("true");
				if (ts[0].equals("LAB_AES"))
					LAB_AES = ts[1].equals("true");
				if (ts[0].equals("LAB_PRC"))
					LAB_PRC = ts[1].equals("true");
				if (ts[0].equals("LAB_SDE"))
					LAB_SDE = ts[1].equals("true");
				if (ts[0].equals("LAB_SST"))
					LAB_SST = ts[1].equals("true");
				if (ts[0].equals("LAB_STM"))
					LAB_STM = ts[1].equals("true");
				if (ts[0].equals("LAB_PAH"))
					LAB_PAH = ts[1].equals("true");
				if (ts[0].equals("LAB_MOD"))
					LAB_MOD = ts[1].equals("true");
				if (ts[0].equals("LAB_REF"))
					LAB_REF = ts[1].equals("true");
				if (ts[0].equals("NUM_BIN"))
					NUM_BIN = Integer.parseInt(ts[1]);
				if (ts[0].equals("MAIL_ON"))
					MAIL_ON = ts[1].equals("true");
				if (ts[0].equals("MAIL_AUTH"))
					MAIL_AUTH = ts[1].equals("true");
				if (ts[0].equals("MAIL_SERVER"))
					MAIL_SERVER = ts[1];
				if (ts[0].equals("MAIL_FROM"))
					MAIL_FROM = ts[1];
				if (ts[0].equals("MAIL_TO"))
					MAIL_TO = ts[1];
				if (ts[0].equals("MAIL_USER"))
					MAIL_USER = ts[1];
				if (ts[0].equals("MAIL_PWD"))
					MAIL_PWD = ts[1];
				// Repeats the plain assignment for this key with one addition: the text null,
				// which saveProperties writes for a null field, becomes a Java null again.
				if (ts[0].equals("MAIL_USER")){
					MAIL_USER=ts[1];
					if(MAIL_USER.equals("null")){
						MAIL_USER=null;
					}
				}
				if (ts[0].equals("MAIL_PWD")){
					MAIL_PWD=ts[1];
					if(MAIL_PWD.equals("null")){
						MAIL_PWD=null;
					}
				}

				ts = null;
			}

			br.close();
			br = null;
			fr.close();
			fr = null;
			return true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		// File-not-found and read errors both end here, and setRCDB takes false as the cue to
		// write defaults.
		return false;
	}

	public static boolean saveProperties() {
		try {
			File file = new File(DIR_CNF);
			// The last save left the hidden attribute set on Windows, and opening a hidden file
			// for writing can be refused there, so the attribute is cleared first.
			if (file.exists())
				unhiddenFile(file);
			// Because attrib runs asynchronously, this polls once a second until the attribute is
			// gone; on other systems isHidden depends on a leading dot, which mdsrc.cnf lacks, so
			// the loop does not run.
			while (file.isHidden())
				Thread.sleep(1000);
			// false means truncate: the whole file is rewritten on each save, always in the same
			// key order.
			FileWriter fw = new FileWriter(file, false);
			BufferedWriter bw = new BufferedWriter(fw);
			// Each key written must match a name that loadProperties checks, or the value is
			// stored but never read back.
			bw.write("DIR_PJHM=" + DIR_PJHM);
			bw.newLine();
			bw.write("DIR_LCOV=" + DIR_LCOV);
			bw.newLine();
			bw.write("DIR_XML=" + DIR_XML);
			bw.newLine();
			bw.write("DS_QUERY=" + DS_QUERY);
			bw.newLine();
			bw.write("DS_NAME=" + DS_NAME);
			bw.newLine();
			bw.write("DS_TYPE=" + DS_TYPE);
			bw.newLine();
			bw.write("DS_LOGIN=" + DS_LOGIN);
			bw.newLine();
			bw.write("DS_TIMOUT=" + DS_TIMOUT);
			bw.newLine();
			bw.write("MODE=" + MODE);
			bw.newLine();
			bw.write("RDB_DRIV=" + RDB_DRIV);
			bw.newLine();
			bw.write("RDB_STRI=" + RDB_STRI);
			bw.newLine();
			bw.write("RDB_USER=" + RDB_USER);
			bw.newLine();
			bw.write("RDB_PWRD=" + RDB_PWRD);
			bw.newLine();
			bw.write("DF_ACCP=" + DF_ACCP);
			bw.newLine();
			bw.write("DF_STUD=" + DF_STUD);
			bw.newLine();
			bw.write("CDR_SIZE=" + CDR_SIZE);
			bw.newLine();
			bw.write("DVD_SIZE=" + DVD_SIZE);
			bw.newLine();
			bw.write("DVD_FUN=" + DVD_FUN);
			bw.newLine();
			bw.write("BOL_ENCR=" + BOL_ENCR);
			bw.newLine();
			bw.write("BOL_PWD=" + BOL_PWD);
			bw.newLine();
			bw.write("BOL_VIEW=" + BOL_VIEW);
			bw.newLine();
			bw.write("BOL_ANOY=" + BOL_ANOY);
			bw.newLine();
			bw.write("STR_PWD=" + STR_PWD);
			bw.newLine();
			bw.write("STR_ANNM=" + STR_ANNM);
			bw.newLine();
			bw.write("STR_ANID=" + STR_ANID);
			bw.newLine();
			bw.write("CIR_TIME=" + CIR_TIME);
			bw.newLine();
			bw.write("RC_CID=" + RC_CID);
			bw.newLine();
			bw.write("RC_HOST=" + RC_HOST);
			bw.newLine();
			bw.write("RC_PORT=" + RC_PORT);
			bw.newLine();
			bw.write("LAB_PNM=" + LAB_PNM);
			bw.newLine();
			bw.write("LAB_PID=" + LAB_PID);
			bw.newLine();
			bw.write("LAB_SID=" + LAB_SID);
			bw.newLine();
			bw.write("LAB_ANO=" + LAB_ANO);
			bw.newLine();
			bw.write("LAB_SEX=" + LAB_SEX);
			bw.newLine();
			bw.write("LAB_DOB=" + LAB_DOB);
			bw.newLine();
			bw.write("LAB_UID=" + LAB_UID);
			bw.newLine();
			bw.write("LAB_SRC=" + LAB_SRC);
			bw.newLine();
			bw.write("LAB_AES=" + LAB_AES);
			bw.newLine();
			bw.write("LAB_PRC=" + LAB_PRC);
			bw.newLine();
			bw.write("LAB_SDE=" + LAB_SDE);
			bw.newLine();
			bw.write("LAB_SST=" + LAB_SST);
			bw.newLine();
			bw.write("LAB_STM=" + LAB_STM);
			bw.newLine();
			bw.write("LAB_PAH=" + LAB_PAH);
			bw.newLine();
			bw.write("LAB_MOD=" + LAB_MOD);
			bw.newLine();
			bw.write("LAB_REF=" + LAB_REF);
			bw.newLine();
			bw.write("NUM_BIN=" + NUM_BIN);
			bw.newLine();
			bw.write("MAIL_ON=" + MAIL_ON);
			bw.newLine();
			bw.write("MAIL_AUTH=" + MAIL_AUTH);
			bw.newLine();
			bw.write("MAIL_SERVER=" + MAIL_SERVER);
			bw.newLine();
			bw.write("MAIL_FROM=" + MAIL_FROM);
			bw.newLine();
			bw.write("MAIL_TO=" + MAIL_TO);
			bw.newLine();
			bw.write("MAIL_USER=" + MAIL_USER);
			bw.newLine();
			bw.write("MAIL_PWD=" + MAIL_PWD);
			bw.newLine();
			bw.close();
			bw = null;
			fw.close();
			fw = null;
			// Re-hides the file only after both streams are closed, so hiding does not overlap
			// with writing.
			hiddenFile(file);
		} catch (Exception e) {
			// Any exception, including an interrupted sleep, ends in false without being rethrown;
			// the callers in this class ignore the result.
			return false;
		}

		return true;
	}

	public static String getInfo() {
		String info = "";
		// Builds key=value entries joined by '#'; values are not escaped, so a '#' inside a value
		// would split it into two entries when updateInfo parses the string.
		info = info + "DIR_PJHM=" + DIR_PJHM + "#";
		info = info + "DIR_LCOV=" + DIR_LCOV + "#";
		info = info + "DIR_XML=" + DIR_XML + "#";
		info = info + "DS_QUERY=" + DS_QUERY + "#";
		info = info + "DS_NAME=" + DS_NAME + "#";
		info = info + "DS_TYPE=" + DS_TYPE + "#";
		info = info + "DS_LOGIN=" + DS_LOGIN + "#";
		info = info + "DS_TIMOUT=" + DS_TIMOUT + "#";
		info = info + "MODE=" + MODE + "#";
		info = info + "RDB_DRIV=" + RDB_DRIV + "#";
		info = info + "RDB_STRI=" + RDB_STRI + "#";
		info = info + "RDB_USER=" + RDB_USER + "#";
		info = info + "RDB_PWRD=" + RDB_PWRD + "#";
		info = info + "DF_ACCP=" + DF_ACCP + "#";
		info = info + "DF_STUD=" + DF_STUD + "#";
		info = info + "CDR_SIZE=" + CDR_SIZE + "#";
		info = info + "DVD_SIZE=" + DVD_SIZE + "#";
		info = info + "DVD_FUN=" + DVD_FUN + "#";
		info = info + "BOL_ENCR=" + BOL_ENCR + "#";
		info = info + "BOL_PWD=" + BOL_PWD + "#";
		info = info + "BOL_VIEW=" + BOL_VIEW + "#";
		info = info + "BOL_ANOY=" + BOL_ANOY + "#";
		info = info + "STR_PWD=" + STR_PWD + "#";
		info = info + "STR_ANNM=" + STR_ANNM + "#";
		info = info + "STR_ANID=" + STR_ANID + "#";
		info = info + "CIR_TIME=" + CIR_TIME + "#";
		info = info + "RC_CID=" + RC_CID + "#";
		info = info + "RC_HOST=" + RC_HOST + "#";
		info = info + "RC_PORT=" + RC_PORT + "#";
		info = info + "LAB_PNM=" + LAB_PNM + "#";
		info = info + "LAB_PID=" + LAB_PID + "#";
		info = info + "LAB_SID=" + LAB_SID + "#";
		info = info + "LAB_ANO=" + LAB_ANO + "#";
		info = info + "LAB_SEX=" + LAB_SEX + "#";
		info = info + "LAB_DOB=" + LAB_DOB + "#";
		info = info + "LAB_UID=" + LAB_UID + "#";
		info = info + "LAB_SRC=" + LAB_SRC + "#";
		info = info + "LAB_AES=" + LAB_AES + "#";
		info = info + "LAB_PRC=" + LAB_PRC + "#";
		info = info + "LAB_SDE=" + LAB_SDE + "#";
		info = info + "LAB_SST=" + LAB_SST + "#";
		info = info + "LAB_STM=" + LAB_STM + "#";
		info = info + "LAB_PAH=" + LAB_PAH + "#";
		info = info + "LAB_MOD=" + LAB_MOD + "#";
		info = info + "LAB_REF=" + LAB_REF + "#";
		
		// The last entry has no trailing '#'; with MAIL_ON false the string ends at NUM_BIN with
		// no mail fields, and MAIL_ON itself is never included.
		if(MAIL_ON){
			info = info + "NUM_BIN=" + NUM_BIN + "#";
			info = info + "MAIL_AUTH=" + MAIL_AUTH + "#";
			info = info + "MAIL_SERVER=" + MAIL_SERVER + "#";
			info = info + "MAIL_FROM=" + MAIL_FROM + "#";
			info = info + "MAIL_TO=" + MAIL_TO + "#";
			info = info + "MAIL_USER=" + MAIL_USER + "#";
			info = info + "MAIL_PWD=" + MAIL_PWD;
		}else{
			info = info + "NUM_BIN=" + NUM_BIN;
		}

		return info;
	}

	public static void updateInfo(String info) {
		// Accepts the getInfo format: '#' between entries and the first '=' between key and value,
		// with keys in any order and any subset; unrecognised keys fall through the chain
		// untouched.
		String[] infos = info.split("#");
		for (int i = 0; i < infos.length; i++) {
			// An entry with no '=' yields a one-element array; this does no harm unless its text
			// equals a known key, in which case reading temp[1] throws.
			String[] temp = infos[i].split("=", 2);
			if (temp[0].equals("DIR_PJHM")) {
				DIR_PJHM = temp[1];
			} else if (temp[0].equals("DIR_LCOV")) {
				DIR_LCOV = temp[1];
			} else if (temp[0].equals("DIR_XML")) {
				DIR_XML = temp[1];
			} else if (temp[0].equals("DS_QUERY")) {
				DS_QUERY = temp[1];
			} else if (temp[0].equals("DS_NAME")) {
				DS_NAME = temp[1];
			} else if (temp[0].equals("DS_TYPE")) {
				DS_TYPE = temp[1];
			} else if (temp[0].equals("DS_LOGIN")) {
				DS_LOGIN = temp[1];
			} else if (temp[0].equals("DS_TIMOUT")) {
				DS_TIMOUT = Integer.parseInt(temp[1]);
			} else if (temp[0].equals("MODE")) {
				MODE = Integer.parseInt(temp[1]);
			} else if (temp[0].equals("RDB_DRIV")) {
				RDB_DRIV = temp[1];
			} else if (temp[0].equals("RDB_STRI")) {
				RDB_STRI = temp[1];
			} else if (temp[0].equals("RDB_USER")) {
				RDB_USER = temp[1];
			} else if (temp[0].equals("RDB_PWRD")) {
				RDB_PWRD = temp[1];
			} else if (temp[0].equals("DF_ACCP")) {
				// new Long throws NumberFormatException on non-numeric text, which is not caught,
				// so earlier entries stay applied but the save at the end is skipped.
				DF_ACCP = new Long(temp[1]).longValue();
			} else if (temp[0].equals("DF_STUD")) {
				DF_STUD = temp[1];
			} else if (temp[0].equals("CDR_SIZE")) {
				CDR_SIZE = new Long(temp[1]).longValue();
			} else if (temp[0].equals("DVD_SIZE")) {
				DVD_SIZE = new Long(temp[1]).longValue();
			} else if (temp[0].equals("DVD_FUN")) {
				// new Boolean gives true only for the text true in any letter case; anything else,
				// including yes or 1, gives false.
				DVD_FUN = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("BOL_ENCR")) {
				BOL_ENCR = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("BOL_PWD")) {
				BOL_PWD = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("BOL_VIEW")) {
				BOL_VIEW = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("BOL_ANOY")) {
				BOL_ANOY = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("STR_PWD")) {
				STR_PWD = temp[1];
			} else if (temp[0].equals("STR_ANNM")) {
				STR_ANNM = temp[1];
			} else if (temp[0].equals("STR_ANID")) {
				STR_ANID = temp[1];
			} else if (temp[0].equals("CIR_TIME")) {
				CIR_TIME = new Long(temp[1]).longValue();
			} else if (temp[0].equals("RC_CID")) {
				RC_CID = temp[1];
			} else if (temp[0].equals("RC_HOST")) {
				RC_HOST = temp[1];
			} else if (temp[0].equals("RC_PORT")) {
				RC_PORT = temp[1];
			} else if (temp[0].equals("LAB_PNM")) {
				LAB_PNM = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_PID")) {
				LAB_PID = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_SID")) {
				LAB_SID = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_ANO")) {
				LAB_ANO = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_SEX")) {
				LAB_SEX = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_DOB")) {
				LAB_DOB = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_UID")) {
				LAB_UID = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_SRC")) {
				LAB_SRC = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_AES")) {
				LAB_AES = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_PRC")) {
				LAB_PRC = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_SDE")) {
				LAB_SDE = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_SST")) {
				LAB_SST = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_STM")) {
				LAB_STM = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_PAH")) {
				LAB_PAH = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_MOD")) {
				LAB_MOD = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("LAB_REF")) {
				LAB_REF = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("NUM_BIN")) {
				NUM_BIN = Integer.parseInt(temp[1]);
			} else if (temp[0].equals("MAIL_ON")) {
				MAIL_ON = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("MAIL_AUTH")) {
				MAIL_AUTH = new Boolean(temp[1]).booleanValue();
			} else if (temp[0].equals("MAIL_SERVER")) {
				MAIL_SERVER = temp[1];
			} else if (temp[0].equals("MAIL_FROM")) {
				MAIL_FROM = temp[1];
			} else if (temp[0].equals("MAIL_TO")) {
				MAIL_TO = temp[1];
			} else if (temp[0].equals("MAIL_USER")){
				MAIL_USER=temp[1];
				if(MAIL_USER.equals("null")){
					MAIL_USER=null;
				}
			} else if (temp[0].equals("MAIL_PWD")) {
				MAIL_PWD = temp[1];
				if(MAIL_PWD.equals("null")){
					MAIL_PWD=null;
				}
			}
		}

		// Writes every field, not only the changed ones, so the file always holds the full current
		// state.
		saveProperties();
	}

	public static void setMail(String mailInfo) {
		// Mail is switched on first, so the file saved below records that together with the new
		// server settings.
		MAIL_ON = true;
		// Expects auth#server#from#to, plus user#pwd as fifth and sixth parts when auth is the
		// text true; with any other auth value the user and password keep their previous values,
		// so "false#S#F#T" sets only the server, sender and recipients.
		String[] info = mailInfo.split("#");
		if (info[0].equals("true")) {
			MAIL_AUTH = true;
			MAIL_USER = info[4];
			MAIL_PWD = info[5];
		} else {
			MAIL_AUTH = false;
		}

		MAIL_SERVER = info[1];
		MAIL_FROM = info[2];
		MAIL_TO = info[3];

		// Saves before sending, so the settings persist even if the confirmation mail fails.
		saveProperties();
		String info0="Important MDS information will deliver to this address";
		// Sends a confirmation text to every recipient in MAIL_TO right away, which also tests the
		// new server settings.
		postMail(info0);
	}

	public static void postMail(String text) {
		// Recipients are separated by ';' and empty pieces are skipped, so T1;;T2; sends two
		// mails.
		String[] Mail_To = MAIL_TO.split(";");
		PostMan pm = new PostMan();
		for (int i = 0; i < Mail_To.length; i++) {
			if (Mail_To[i].length() > 0) {
				// Each mail gets a fresh getUID("") value, which differs from the one issued just
				// before it.
				MailMessage mm = MailMessage.newMail(MAIL_FROM, Mail_To[i],
						MAIL_FROM, Mail_To[i], "[MDS][Information]", text,
						getUID(""), MAIL_USER, MAIL_PWD);
				// Opens and closes a session on port 25 for each recipient while reusing one
				// PostMan object for all of them.
				pm.connectServer(MAIL_SERVER, 25);
				pm.sendMail(mm);
				pm.disconnectServer();
			}
		}
	}

}
