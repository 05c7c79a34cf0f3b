package ncase.dicom;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;
import ncase.query.SQLListModel;
import ncase.query.SQLStudyRootList;
import ncase.query.SQLImageList;
import ncase.query.SQLSeriesList;
import ncase.query.SQLPatientList;
import ncase.util.DataFileListener;
import ncase.util.DicomFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Statement;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.Sequence;
import ncase.util.SequenceItem;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;
import ncase.util.DataFile;
import ncase.util.DicomConflict;
import ncase.util.ImageFile;
import java.util.Date;
import ncase.util.DefaultEventRecorder;
import ncase.util.Kvp;
import ncase.util.SimpleLockManager;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.zip.GZIPOutputStream;
import ncase.hl7.Hl7Message;
import ncase.swing.BasicListModel;
import ncase.util.DataFileEvent;
import ncase.util.DicomCharsets;
import ncase.util.DicomURL;
import ncase.util.HL7Charsets;
import ncase.util.Hdr;
import com.jaltetia.dicom.util.fs.ArchiveFS;
import ncase.util.Encoding;
import java.io.InputStream;
import ncase.query.DefaultListModel;
import ncase.util.ListFields;
import ncase.query.LocalDataBase;
import java.net.InetAddress;
import java.sql.SQLException;
import ncase.query.SQLTableExistsException;
import com.jaltetia.dicom.util.fs.DicomFileFilter;
import com.jaltetia.dicom.util.fs.DicomFilesAgedBetweenFilter;
import com.jaltetia.dicom.util.fs.DicomFilesOlderThanFilter;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;
import ncase.util.DicomHdr;
import ncase.util.StringUtil;
import com.hl7.util.HL7Factory;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import ncase.hl7.Hl7Exception;
import ncase.util.JPegDataFile;
import ncase.util.MemoryOutputStream;

/**
 * A DICOM Service for storage of objects in a database backed cache.
 */
public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener {

  /** statistics gathered over a series of sequential adds */
  private class DbReport {
    public String path;
    public boolean compressed;
    public boolean uncompressed;
    public boolean pathExtended;
    public boolean copied;
    public boolean existed;
    public boolean recover;
    public boolean indexingFailed;
    public int errors;
    public int conflicts;
    public int duplicates;
    public int missing;
    public int allocatedPIDs;
    public int allocatedUIDs;
    public int newFiles;
    public int newPatients;
    public int newStudies;
    public int newSeries;
    public int newImages;
    public int newInstances;
    public int updateFiles;
    public int updatePatients;
    public int updateStudies;
    public int updateSeries;
    public int updateImages;
    public int updateInstances;
    public int deletedFiles;
    public int deletedPatients;
    public int deletedStudies;
    public int deletedSeries;
    public int deletedImages;
    public int deletedInstances;
    public double startSize;
    public double size;

    public DbReport() {}
  }//DbReport

  /** store result status values */
  public static final int STORE_OK = 0;
  /**
   * 49408 is 0xC100 in hex, the failure status returned when a file cannot be read or parsed.
   */
  public static final int STORE_FAILED = 49408;

  /** tags compared to decide whether two entries are the same file / series / study / patient */
  public static String[] EQUAL_FILE_KEYS = {"[0x0008][0x0018]", "[0x0008][0x0008]", "[0x0008][0x0023]",
          "[0x0008][0x0033]", "[0x0054][0x0400]", "[0x0020][0x1041]", "[0x0008][0x0060]"};
  /**
   * Each key array lists the tags compared at its level. An entry is treated as a match only when
   * these tags agree.
   */
  public static String[] EQUAL_SERIES_KEYS = {"[0x0020][0x000e]", "[0x0008][0x0021]", "[0x0020][0x0011]",
          "[0x0018][0x0015]", "[0x0008][0x103e]", "[0x0008][0x0060]"};
  public static String[] EQUAL_STUDY_KEYS = {"[0x0020][0x000d]", "[0x0008][0x0020]", "[0x0008][0x0050]",
          "[0x0020][0x0010]", "[0x0008][0x1030]"};
  public static String[] EQUAL_PATIENT_KEYS = {"[0x0010][0x0020]", "[0x0010][0x0010]", "[0x0010][0x0030]"};
  /** tags used to generate a patient id */
  public static String[] GENERATE_PATIENT_ID_KEYS = {"[0x0010][0x0010]", "[0x0010][0x0030]", "[0x0010][0x0020]"};
  private static final String[] THUMB_TAGS = {"[0x0020][0x1041]", "[0x0020][0x0013]", "[0x0054][0x1330]",
          "[0x0008][0x0033]", "[0x0020][0x0030]", "[0x0020][0x0032]", "[0x0020][0x0037]", "[0x0028][0x0030]",
          "[0x0028][0x1053]", "[0x0028][0x1052]", "[0x0028][0x0002]", "[0x0018][0x1063]", "[0x0018][0x1088]",
          "[0x0008][0x0008]", "[0x0008][0x0060]", "[0x0028][0x0004]"};
  private static Vector studyInfo = new Vector();
  private static Hashtable replacementUIDS = new Hashtable();
  private static long MAX_REPLACEMENT_UID_AGE = 48L;   //Hours to hold Levels 1-4
  private static int LOW_REPLACEMENT_USAGE = 1000;  //Mininum length before we do ageOut
  private static int HIGH_REPLACEMENT_USAGE = 5000;  //Above this length heavy usage is reported
  private static int VERY_HIGH_REPLACEMENT_USAGE = 20000; //After this length check to free non study
  private static Hashtable replacementUIDTimes = new Hashtable(); //List of times for replacement UIDS
  private static long REPLACEMENT_USAGE_CHECK = 60L;   //Mininum interval in minutes to check replacementUIDs
  private static long lastClearOut = 0L;

  /** DB and connector for accessing cache db */
  protected String db;
  /** the SQL connector of the cache database */
  protected SQLListModel sqlConnector;
  /** reuse of DB connectors, keyed by db
   * @see SQLListModel
   */
  protected static Hashtable connectors = new Hashtable();

  /**
   * public no-arg default constructor
   */
  public DicomCacheService() {
    initCacheService();
  }

  /**
   * public constructor with explicit db property
   */
  public DicomCacheService(String db) {
    initCacheService(db);
  }

  /**
   * public constructor for DicomScp
   * @param stream the active @see ncase.dicom.DicomStream
   */
  public DicomCacheService(DicomStream stream) {
    super(stream);
    // open database connection from properties
    initCacheService();
  }

  protected void initCacheService() {
    initCacheService(null);
  }

  protected void initCacheService(String db) {
    // open database connection from properties
    if (db != null) this.db = db;
    else this.db = NCaseUI.getString("DicomService.db");
    // With no db configured, the service stays without a connector and nothing is added to the
    // shared pool.
    if (this.db == null) return;
    // Connectors are shared across all instances with the same db string; this lookup has no
    // synchronization.
    Object sc = connectors.get(this.db);
    if (sc != null) {
      sqlConnector = (SQLListModel)sc;
      return;
    }
    // Only reached on the first use of a db name. A new connector gets its credentials from
    // properties, with built-in defaults when those are not set.
    sqlConnector = new SQLListModel(this.db, null, false,
          NCaseUI.getString("DicomService.storageuser", "admin"),
          NCaseUI.getString("DicomService.storagepw", "changeme"));
    try {
      // Opens a test connection only to check that the db is reachable, then closes it. The
      // connector is cached only after this check succeeds, so a failed db is tried again on the
      // next construction.
      Connection con = sqlConnector.openConnection();
      // A null connection counts as a failure, the same as an exception: db and sqlConnector are
      // cleared so later calls can tell there is no cache db.
      if (con == null) {
        this.db = null;
        sqlConnector.dispose();
        sqlConnector = null;
        return;
      }
      con.close();
      connectors.put(this.db, sqlConnector);
    }
    catch (Exception e) {
      NCaseUI.trace("DicomCacheService", "DB Connection ("+this.db+") Failed:"+e, 2);
      this.db = null;
      sqlConnector.dispose();
      sqlConnector = null;
    }
  }

  /**
   * This class implements filename filter to create a list of the
   * expected object file types in the dicom files directory
   * @param filename a candidate file name from the parent directory
   */
  public boolean accept(File dir, String filename) {
    // Matches the extension in any letter case, so ".DCM" is accepted as well. The directory
    // argument is ignored.
    if (filename.toLowerCase().endsWith(".dcm")) return true;
    return false;
  }

  /**
   * Stores a DICOM file as a new/known entity using the main
   * DICOM storage service
   * @param sourcePath full path for data file
   * @return store result status value 0 => success
   */
  protected int dicomStore(String sourcePath) {
    // A fresh report per call means the statistics cover only this one file. Pass a shared
    // DbReport to total figures over a series of adds.
    return dicomStore(sourcePath, new DbReport());
  }
  /**
   * Stores a DICOM Part10 file as a new/known entity using the main
   * DICOM storage service.
   * @param sourcePath full path for data file
   * @return store result status value 0 => success
   */
  protected int dicomStore(String sourcePath, DbReport report) {
    // Walks three directory levels up from the file; that directory's name becomes the calling AET
    // and its parent's name the called AET. The path must have at least four levels, or
    // getParentFile() returns null and the store fails.
    File callah = new File(sourcePath).getParentFile().getParentFile().getParentFile();
    try {
      DicomFile dicomFile = new DicomFile(sourcePath);
      MessageItem message = dicomFile.toDicomMessage();
      return dicomStore(message, callah.getName(), callah.getParentFile().getName(),
                        false, sourcePath, true, report);
    }
    catch (Exception e) {
      // Any read or parse error, including a null parent directory, is logged at level 2 and
      // reported as STORE_FAILED rather than thrown.
      NCaseUI.trace("DicomCacheService", "dicomStore Exception: "+e+" @ "+sourcePath, 2);
      return STORE_FAILED;
    }
  }

  /**
   * Main interface allowing items to be entered into cache
   */
  public int dicomStore(DicomMessage message) {
    return dicomStore(message, null, false);
  }

  /**
   * Main interface allowing items to be entered into cache
   */
  public int dicomStore(DicomMessage message, boolean compress) {
    return dicomStore(message, null, compress);
  }

  /**
   * Main interface for save items to cache
   * Uses the message's calling AET when no explicit one is given
   */
  public int dicomStore(DicomMessage message, String callingAE, boolean compress) {
    MessageItem item = message.getObjectMessage();
    // doPart10 and part10Syntax are reset on every store, so the transfer syntax of an earlier
    // message never carries over to this one.
    doPart10 = false;
    part10Syntax = "1.2.840.10008.1.2";
    String sopclass = item.getString("[0x0008][0x0016]");
    // Part 10 handling is turned on only when the association accepted a non-default transfer
    // syntax for this SOP class. A missing SOP class or no accept PDU keeps the default
    // "1.2.840.10008.1.2".
    if (acceptPDU != null && sopclass != null) {
      int contextId = acceptPDU.getPresentationId(sopclass, true);
      // A context id of 0 or less means no accepted presentation context was found, so the default
      // syntax stays.
      if (contextId > 0) {
        String synt = acceptPDU.getTransferSyntax(contextId);
        if (synt != null && !"1.2.840.10008.1.2".equals(synt)) {
          doPart10 = true;
          part10Syntax = synt;
        }
      }
    }
    // An explicit callingAE takes priority. The called AE always comes from the message.
    if (callingAE == null) callingAE = message.getCallingAE();
    return dicomStore(item, callingAE, message.getCalledAE(), compress);
  }

  /**
   * Main interface for save items to cache
   */
  public int dicomStore(MessageItem item, String callingAE, String calledAE, boolean compress) {
    return dicomStore(item, callingAE, calledAE, compress, null, false);
  }

  /**
   * Store with a "known" file path
   * @param item DICOM MessageItem
   * @param callingAE explicit calling AET
   * @param calledAE explicit called AET
   * @param sourcePath given data file path
   * @param fromFile true when the item was read from sourcePath
   * @return store result status value 0 => success
   */
  protected int dicomStore(MessageItem item, String callingAE, String calledAE,
                        boolean compress, String sourcePath, boolean fromFile) {
    return dicomStore(item, callingAE, calledAE, compress, sourcePath, fromFile, new DbReport());
  }

  /**
   * Store collecting statistics in the given report
   */
  protected int dicomStore(MessageItem item, String callingAE, String calledAE,
                        boolean compress, String sourcePath, boolean fromFile, DbReport report) {
    // The recover flag defaults to false when it is not given.
    return dicomStore(item, callingAE, calledAE, compress, sourcePath, fromFile, report, false);
  }

  /**
   * Store with a fresh report and an explicit recover flag
   */
  protected int dicomStore(MessageItem item, String callingAE, String calledAE,
                        boolean compress, String sourcePath, boolean fromFile, boolean recover) {
    return dicomStore(item, callingAE, calledAE, compress, sourcePath, fromFile, new DbReport(), recover);
  }

	
	/*
	 * Write a sop instance from MessageItem to the DICOM cache directory.
	 * Use <AE>-CACHE when the database is unreachable and <AE>-ERR on a DB conflict.
	 */
	protected  int dicomStore(
			MessageItem dcm,
			String callingApp, String originSite,
			boolean	exemption, String filePath, boolean stored,
			DbReport result,
			boolean forceFileUpdate
	) {
		// Make sure we have everything
		if (result== null) result=  new DbReport();
		if (callingApp== null)	{NCaseUI.trace("DicomCacheService", "dicomStore null callingAE", 2);callingApp= "UNKNOWN";}
		if (originSite == null)	{NCaseUI.trace("DicomCacheService", "dicomStore null calledAE", 2);originSite= "NONE";}

		if (getDebug()) NCaseUI.trace("DicomCacheService","dicomStore for "
				+ callingApp + " Proxy=" + exemption + " MI=" + dcm, 99);
			
		// Apply rule based substitutions before validating the identifiers
		doRuleBasedSubstitution(dcm, callingApp, 0);
		// ---------------------------------------
		// Validate the Study UID...
		// ---------------------------------------
		String studyUID= dcm.getUID("[0x0020][0x000d]");
		if (studyUID== null|| !DicomDict.isUID(studyUID))
		{
			studyUID= getNewUIDFor(dcm, 3); // Study
			result.allocatedUIDs++;
			NCaseUI.trace("DicomCacheService","dicomStore with missing or illegal Study UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
					+ dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " has been allocated UID="	+ studyUID, 2);
			dcm.addString("[0x0020][0x000d]", studyUID);
		}
		String studyFS= NCaseUI.uidToDirectory(studyUID);
		// ---------------------------------------
		// Validate the Series UID
		// ---------------------------------------
		String seriesUID= dcm.getUID("[0x0020][0x000e]");
		if (seriesUID== null || !DicomDict.isUID(seriesUID))
		{
			seriesUID= getNewUIDFor(dcm, 2); // Series
			result.allocatedUIDs++;
			NCaseUI.trace("DicomCacheService","dicomStore with no Series UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
					+ dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " has been allocated UID="+ seriesUID, 2);
			dcm.addString("[0x0020][0x000e]", seriesUID);
		}
		String seriesFS= NCaseUI.uidToDirectory(seriesUID);
		// ----------------------------------------
		// Validate PatientID if it is specified
		// ----------------------------------------
		String patientUID= dcm.getString("[0x0010][0x0020]", null);
		String patientID;
		if (patientUID== null
				|| patientUID.trim().length()< 1)
		// Check for previously allocated Patient ID
		{
			patientID= (String)getAllocatedPatID(dcm);
			if (patientID== null)
			{
				result.allocatedPIDs++;
				// Get us a Patient ID that is like this person except for the PatientID
				patientID= getUniquePatientID(dcm, false);	// search for an alias for this patient
				NCaseUI.trace("DicomCacheService","dicomStore with no Patient ID for "
						+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
						+ dcm.getString("[0x0008][0x0080]", "Somewhere")
						+ " has been allocated PID="+ patientID, 2);
			}
			patientUID= patientID;
			// Update the dicom we're working with
			dcm.addString("[0x0010][0x0020]", patientID);
		}
		else	{
			patientID= (String)getAllocatedPatID(dcm);
			if (patientID != null)
			{	replacePatID(dcm, patientID);	// if we know the PatientID, replace it.
				NCaseUI.trace("DicomCacheService","dicomStore translate Patient ID for "
						+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
						+ dcm.getString("[0x0008][0x0080]", "Somewhere")
						+ " to "+ patientID
						+ " from "+ patientUID, 3);
				patientUID= patientID;
			}
		}
		patientID= patientUID.trim();
		String directoryName= filePath;
		String fileSep= NCaseUI.getFileSeparator();

		String aTarget;
		if (studyRoot != null)	aTarget= escapeBackslashes(studyRoot);
		else aTarget= escapeBackslashes(NCaseUI.getAvailableStudyRoot(studyUID));
		if (getDebug()) 
			NCaseUI.trace("DicomCacheService","SAN volume for Study UID="+ studyUID + " =" + aTarget, 99);

		if (!staysWithin(aTarget, fileSep, originSite) || !staysWithin(aTarget, fileSep, callingApp))
		{
			NCaseUI.trace("DicomCacheService","dicomStore rejected AE path outside "
					+ aTarget + " for " + originSite + fileSep + callingApp, 2);
			return 0xC100;
		}

		if (directoryName == null)
		directoryName= aTarget + fileSep + originSite
				 + fileSep + callingApp +fileSep
				 + studyFS + fileSep +seriesFS;

		if (getDebug()) NCaseUI.trace("DicomCacheService","dicomStore @ "
				+ directoryName + "["+ stored + "]....", 99);
		if (!stored) // If it's already stored, this sort of activity won't help.
		{
			directoryName= resolveConflicts(directoryName, dcm, callingApp);
			seriesUID= dcm.getUID("[0x0020][0x000e]");
			studyUID= dcm.getUID("[0x0020][0x000d]");
		}
		
		// Without a database only the file is written
		if (sqlConnector == null)
		{
			if (getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "
					+ directoryName + " .......", 99);

			if (storeDicomMessage(directoryName, dcm, true, stored || forceFileUpdate, callingApp, originSite, true))
			{
				if (getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "
						+ directoryName + " OK", 99);
				return 0;
			}
			else
			{
				if (getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "
						+ directoryName + " FAILED", 99);
				return 0xC100;
			}
		}

		// SQL SERVER exists, get a connection
		Connection conn= null;
		Statement stmt= null;
		int mLevel= -1;
		try
		{
			if (getDebug()) NCaseUI.trace("DicomCacheService","Get SQL connection to "
					+ db, 99);
			conn= sqlConnector.openConnection();
			if (getDebug()) NCaseUI.trace("DicomCacheService","SQL connection to "
					+ db + " is OK", 99);
		}
		catch (Exception e)
		{
			NCaseUI.trace("DicomCacheService","No database access to "
					+ db + " = " + e, 2);
			// We need to put the object somewhere useful...
			String errDirectory= aTarget + fileSep + originSite + "-CACHE"
					+ fileSep + callingApp+ fileSep + studyFS + fileSep +seriesFS;
			try
			{
				storeDicomMessage(errDirectory, dcm, true, stored || forceFileUpdate, callingApp, originSite, true);
			}
			catch (Exception ex)
			{
				NCaseUI.trace("DicomCacheService","No database access and save failed "
						+ errDirectory + " = " + ex, 2);
				return 0xC100;
			}
			return 0;
		}

		if (getDebug()) NCaseUI.trace("DicomCacheService","SQL dicomStore @ "
				+ directoryName	+ " SQL Connection ready...", 99);
		// CHECKPOINT for allocated Patient ID not unique
		int clash= isPIDClash(conn, patientID, dcm);
		if (clash> 0)
		{
			patientID= (String)getAllocatedPatID(dcm);
			if (patientID == null)
			{
				result.allocatedPIDs++;
				patientID= getUniquePatientID(dcm, false);	// search for an alias for this patient
				NCaseUI.trace("DicomCacheService","Generated temp Patient ID for "
						+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
						+ dcm.getString("[0x0008][0x0080]", "Somewhere")
						+ " ="+ patientID, 3);
			}
			else
			{
				clash= isPIDClash(conn, patientID, dcm);
				if (clash > 0)
				{
					NCaseUI.trace("DicomCacheService","Multiple Identities for "
							+ dcm.getName("[0x0010][0x0010]", "NoName"), 3);
					patientID= getUniquePatientID(dcm, true);	// search for an alias for this patient
				}
				else
					NCaseUI.trace("DicomCacheService","Using temp Patient ID for "
							+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
							+ dcm.getString("[0x0008][0x0080]", "Somewhere")
							+ " ="+ patientID, 3);
			}
			replacePatID(dcm, patientID);
			if (stored) // this is an existing problem so ditch the copy first
			{
				// Re-write the object into the new cache
				try	{
					storeDicomMessage(directoryName, dcm, false, true, callingApp, originSite, true);	// Just update it
					result.updateFiles++;
				}	
				catch(Exception io) {
					NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"
							+ io, 2);
					result.errors++;
				}
			}
		}

		// CHECKPOINT for allocated Study UID not unique WITHIN THIS PATIENT
		// that is, for NO patient, but for THE CURRENT PATIENT...
		clash= isStudyUIDClash(conn, patientID, studyUID, dcm);
		if (clash> 0)
		{
			studyUID= getNewUIDFor(dcm, 3);	// Replacement Study UID
			result.allocatedUIDs++;
			NCaseUI.trace("DicomCacheService","replaced Study UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName")
					+ " from " + dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " ="+ studyUID, 3);
			dcm.addString("[0x0020][0x000d]", studyUID);
			studyFS= NCaseUI.uidToDirectory(studyUID);
			// Compute new output directory if/when we know how.
			String oldDirectoryName= directoryName;	// for deleting old instance
			directoryName= getSopFilePath(aTarget + fileSep + originSite + fileSep
					+ callingApp +fileSep + studyFS + fileSep +seriesFS, dcm);

			if (stored) // this is an existing problem so ditch the copy first
			{
				// Re-write the object into the new cache
				try	{
					// update the message file to the new place
					storeDicomMessage(directoryName, dcm, false, true, callingApp, originSite, true);	// Just update it
					deleteFile(new File(oldDirectoryName));
					result.updateFiles++;
				}
				catch(Exception io) {
					NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"
							+ io, 2);
					result.errors++;
				}
			}
		}

		// CHECKPOINT for allocated Series UID not unique WITHIN THIS PATIENT
		// AND WITHIN THIS STUDY - That is, NO STUDY, but THIS STUDY...
		clash= isSeriesUIDClash(conn, patientID, studyUID,	seriesUID, dcm);
		if (clash> 0)
		{
			seriesUID= getNewUIDFor(dcm, 2);	// Replacement Series UID
			result.allocatedUIDs++;
			NCaseUI.trace("DicomCacheService","Replace Series UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
					+ dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " ="+ seriesUID, 3);
			dcm.addString("[0x0020][0x000e]", seriesUID);
			seriesFS= NCaseUI.uidToDirectory(seriesUID);
			// Compute new output directory if/when we know how.
			String oldDirectoryName= directoryName;	// for deleting old instance
			directoryName= getSopFilePath(aTarget + fileSep + originSite + fileSep
					+ callingApp +fileSep + studyFS + fileSep +seriesFS, dcm);

			if (stored)	{	// this is an existing problem so ditch the copy first
				try	{
					// Re-write the updated object into the new cache space.
					storeDicomMessage(directoryName, dcm, false, true, callingApp, originSite, true);
					deleteFile(new File(oldDirectoryName));
					result.updateFiles++;
				}	catch(Exception io)	{
					NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"
							+ io, 2);
					result.errors++;
				}
			}
		}

		// CHECKPOINT for a missing, over-long or clashing Image UID
		String imageUID= dcm.getUID("[0x0008][0x0018]");
		boolean needImageUID= false;
		// We have a UID but is it maybe more than 64 characters?
		if (imageUID== null || imageUID.length()> 64) needImageUID= true;

		if (needImageUID || (clash= isImageUIDClash(conn, patientID, studyUID, seriesUID,	imageUID, dcm)) > 0)
		{
			result.allocatedUIDs++;
			String goodUID= imageUID;
			imageUID= getNewUIDFor(dcm, 1); // replacement Image UID
			if (goodUID== null || goodUID.length() > 64)
				NCaseUI.trace("DicomCacheService","Replaced Image UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName")
					+ " from " + dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " ="+ imageUID
					+ " was > 64 chars <" + goodUID +">", 3);
			else
				NCaseUI.trace("DicomCacheService","Replaced Image UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName")
					+ " from " + dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " ="+ imageUID
					+ " was <" + goodUID	+ ">", 3);
			dcm.addString("[0x0008][0x0018]", imageUID);
			// Compute new output directory if/when we know how.
			String oldDirectoryName= directoryName;	// for deleting old instance
			directoryName= getSopFilePath(aTarget + fileSep + originSite
										+ fileSep + callingApp +fileSep
										+ studyFS + fileSep +seriesFS, dcm);
			if (stored) {	// this is an existing problem so ditch the copy first
				try	{
					storeDicomMessage(directoryName, dcm, false, true, callingApp, originSite, true);	// Just update it
					deleteFile(new File(oldDirectoryName));
					result.updateFiles++;
				}	catch(Exception io)	{
					NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"
						+ io, 2);
					result.errors++;
				}
			}
		}

		// Ensure that the STORAGE of the COPY TO CACHE is allowed
		// If that fails, stash the message in the ERR directory tree
		int canStore;
		try
		{	canStore= checkStorageAllowed(conn, directoryName, patientID,
                                        studyUID, seriesUID,	dcm);
		}
		catch (Exception e)
		{
			result.conflicts++;
			result.errors++;
			NCaseUI.trace("DicomCacheService","dicomStore write["
					+ directoryName + "] DB Conflict = " + e, 2);
			if (conn != null) { try { conn.close(); } catch (Exception e5) {} }
			// Write it into the ERR directory tree with CALLING APP used.
			String errDirectory= aTarget + fileSep + originSite
								+ "-ERR" + fileSep + callingApp+ fileSep
								+ studyFS + fileSep +seriesFS;
			try {
				storeDicomMessage(errDirectory, dcm, true, stored || forceFileUpdate, callingApp, originSite, true);
				return 0;
			}
			catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","dicomStore CACHE[" + errDirectory + "] = " + ex, 2);
				return 0xC100;
			}

		}	// end of catch Storage Allowed exception
		if (getDebug()) NCaseUI.trace("DicomCacheService","SQL dicomStore @ "
				+ directoryName + " stored =" + stored
				+ " sql level=" + canStore, 99);

		// Now we know we can store it - we write the file if we don't already have it
		if (!stored)
		{
			if (!storeDicomMessage(directoryName, dcm, false, stored || forceFileUpdate, callingApp, originSite, true))
			{
				if (conn != null) { try { conn.close(); } catch (Exception e6) {} }
				NCaseUI.trace("DicomCacheService","dicomStore "
						+ directoryName + " Failed", 2);
				return 0xC100;
			}
			result.newFiles++;
		}
		int updateLevel= addToDB(conn, canStore, directoryName, dcm, patientID, studyUID, seriesUID,
				originSite, callingApp, result);
		if (updateLevel != 0)
		{
			NCaseUI.trace("DicomCacheService","dicomStore "
					+ directoryName + " addToDB failed", 2);
			if (conn != null) { try { conn.close(); } catch (Exception e7) {} }
			return 0xC100;
		}

		// Check matrix adjustments; an adjusted copy is stored and registered as well.
		MessageItem newMessage= doMatrixAdjustment(dcm, callingApp);
		Statement ajustedStatement= null;
		int retVal= 0;
		if (newMessage != null)
		{
			// We have the matrix changed message. Write the new object into the DICOM cache
			// to the PROPER PLACE based on the NEW identifying UIDs.
			if (getDebug()) System.out.println("DicomCacheService:doMatrixAdjustment "
					+ newMessage.getName("[0x0010][0x0010]", "NoName")
					+ " from " + newMessage.getString("[0x0008][0x0080]", "Somewhere")
					+ " ="+ seriesUID);
			String newSeriesUID= newMessage.getUID("[0x0020][0x000e]");
			String newSeriesFS= NCaseUI.uidToDirectory(newSeriesUID);
			// New directory name will be relocated according to new series UID
			String newDirectory= getSopFilePath(aTarget + fileSep + originSite
												+ fileSep + callingApp +fileSep
												+ studyFS + fileSep +newSeriesFS, newMessage);

			if (!storeDicomMessage(newDirectory, newMessage, false, forceFileUpdate, callingApp, originSite))
			{
				NCaseUI.trace("DicomCacheService",	"dicomStore Matrix adjusted "
						+ newDirectory + " Failed", 2);
				retVal= 0xC100;
			}
			else try
			{
				// Now ready to write into the cache
				canStore= checkStorageAllowed(conn, newDirectory, patientID,
													studyUID, newSeriesUID, newMessage);
				retVal=	addToDB(conn, canStore, newDirectory, newMessage, patientID,
									studyUID, newSeriesUID, originSite, callingApp, result);
			}	catch (Exception e5)
			{
				NCaseUI.trace("DicomCacheService","dicomStore Matrix adjusted addToDB "
						+ newDirectory + " Failed:" + e5, 2);
				retVal= 0xC100;
			}
		}
		if (conn != null)
		{
			try {
				conn.close();
			} catch (Exception e3) {}
		}
		return retVal;
	}

	private int addToDB
	(
			Connection conn, int startLevel,
			String directoryName,
			MessageItem dcm,
			String pUID, String sUID, String suUID,
			String from, String app,
			DbReport result
	) {
		if (getDebug()) NCaseUI.trace("DicomCacheService","SQL update @level=" + startLevel, 99);
		// Everything exists already, only check for updates
		if (startLevel >= 4)
		{
			checkForDBUpdate(conn, directoryName, dcm, from, app, result);
			return 0;
		}
		// Log success or failure of all SQL updates we can think of.
		String simpleSQL= "";
		try	{
			// If the parent directory record is already in place we don't need to update
			// the patient record.
			Statement stmt;
			if (startLevel < 0) {
				stmt= conn.createStatement();
				simpleSQL= getPatientInsert(dcm, pUID, from, app);
				// A duplicate insert is counted and the remaining levels are still inserted.
				try	{
					stmt.executeUpdate(simpleSQL);
					result.newPatients++;
				} catch (Exception e3) {
					if (e3.toString().indexOf("Duplicate entry") < 0) throw e3;
					else result.duplicates++;
				}
				stmt.close();
			}
			if (startLevel < 1)
			{
				stmt= conn.createStatement();
				simpleSQL= getStudyInsert(dcm, pUID, sUID, from, app);
				try	{
					stmt.executeUpdate(simpleSQL);
					result.newStudies++;
				}  catch (Exception e4) {
					if (e4.toString().indexOf("Duplicate entry") < 0) throw e4;
					else	result.duplicates++ ;
				}
				stmt.close();
			}
			// Do updates to the series and image tables
			if (startLevel < 2) {
				stmt= conn.createStatement();
				simpleSQL= getSeriesInsert(dcm, sUID, suUID, from, app);
				try	{
					stmt.executeUpdate(simpleSQL);
					result.newSeries++;
				} catch (Exception e4) {
					if (e4.toString().indexOf("Duplicate entry") < 0) throw e4;
					else result.duplicates++;
				}
				stmt.close();
			}
			if (startLevel < 3) {
				stmt= conn.createStatement();
				simpleSQL= getImageInsert(dcm, suUID, from, app);
				try	{
					stmt.executeUpdate(simpleSQL);
					result.newImages++;
				} catch (Exception e4) {
					if (e4.toString().indexOf("Duplicate entry") < 0) throw e4;
					else result.duplicates++;
				}
				stmt.close();
			}
			// Last statement in the series is the instance update
			stmt= conn.createStatement();
			simpleSQL= getInstanceInsert(dcm, directoryName, from, app);
			stmt.executeUpdate(simpleSQL);
			stmt.close();
			result.newInstances++;
		}
		catch (Exception e1)
		{
			if (e1.toString().indexOf("Duplicate entry") < 0)
			{
				result.errors++;
				NCaseUI.trace("DicomCacheService","db update exception to "
						+ db + "[" + simpleSQL + "] = " + e1, 2);
				return 0xC100;
			}
			else result.duplicates++;
		}
		if (startLevel > 0) {	// we need  update as something else already existed
			checkForDBUpdate(conn, directoryName, dcm, from, app, result);
		}
		return 0;
	}

	private static boolean staysWithin(String base, String sep, String segment)
	{
		try {
			Path root= Paths.get(base + sep).toAbsolutePath().normalize();
			Path child= Paths.get(base + sep + segment).toAbsolutePath().normalize();
			return child.startsWith(root);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	private void replacePatID(MessageItem dcm, String newPid)
	{
		String oldPid= dcm.getString("[0x0010][0x0020]");
		byte[] oldData= dcm.getValue("[0x0010][0x1002]");
		// It's possible that we don't have any existing sequence!
		Sequence seq1;
		if (oldData instanceof byte[])	{
			seq1= new Sequence("[0x0010][0x1002]", oldData);
		}
		else seq1= new Sequence("[0x0010][0x1002]");
		SequenceItem sit= Sequence.createItem();
		sit.put("[0x0010][0x0020]", oldPid);
		sit.put("[0x0009][0x0010]", "Pukka-J PACS");
		sit.put("[0x0009][0x4001]", "Conflicting Value");
		sit.put("[0x0009][0x4020]", DateUtil.today());
		sit.put("[0x0009][0x4021]", DateUtil.currentTime());
		seq1.addItem(sit);
		dcm.putValue("[0x0010][0x1002]", seq1.getBytes());
		dcm.addString("[0x0010][0x0020]", newPid);
	}

	
	/**
	 * Per-study tally of images keyed by series UID; one entry per series, so the number of keys is
	 * the number of series.
	 */
	private class StudyCounter {
		private Hashtable counters;
		
		public StudyCounter() {
			counters = new Hashtable();
		}
		/**
		 * Stores the image count per series UID; a repeated UID replaces the earlier count.
		 */
		public void setNumImages(String serUID, int num) {
			counters.put(serUID,new Integer(num));
		}
		/**
		 * Unknown series give 0 because the null lookup throws and is caught.
		 */
		public int getNumImages(String serUID) {
			try {
				Integer in = (Integer)counters.get(serUID);
				return (in.intValue());
			}
			catch(Exception e) {
				return (0);
			}
		}	
		public int getNumSeries() {
			return(counters.size());
		}
		/**
		 * Sums the image counts of all series, i.e. the study's image total.
		 */
		public int getTotalImages() {
			int tI = 0;
			Enumeration en = counters.elements();
			while (en.hasMoreElements())
				tI+= ((Integer)en.nextElement()).intValue();
			return(tI);
		}
	}
	
	
	protected void doRuleBasedSubstitution(MessageItem item,String desc,int ruleSet) {
		Hashtable rules = NCaseUI.getDicomRuleSet(ruleSet);
		if (rules.size() == 0)
			return;
		Enumeration keys = rules.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// Keys of 22 characters or fewer are skipped and stay in the rule set, so they apply
			// to every desc.
			if (key.length() <= 22)
				continue;
			String remKey = key;
			try {
				// A key with no "." or no "[...]" throws here and is then removed as a bad rule.
				remKey = remKey.substring(0, remKey.indexOf("."));
				String keyDesc = remKey.substring(remKey.lastIndexOf("[") + 1,remKey.lastIndexOf("]")); 
				// Keys for "*" or a matching desc are kept; every other key is removed from the
				// returned table before the rules are applied.
				if ("*".equals(keyDesc) || desc.equalsIgnoreCase(keyDesc)) 
					continue;
			}
			catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","doRuleBasedSubstitution - bad rule["+key+"]:"+ex,2);
			}
			// Remove key from rules
			rules.remove(key);
		}
		if (getDebug())
			System.out.println("DicomCacheService - apply tag rules "+rules);
		
		item.applyTagRules(rules);
	}
	
	
	protected MessageItem doMatrixAdjustment(MessageItem item,String desc) {
		if (getDebug())
			System.out.println("DicomCacheService - check for matrix adjustment");
		
		String modality = item.getString("[0x0008][0x0060]","").trim();
		if (modality.length() < 2) {
			if (getDebug())
				System.out.println("DicomCacheService - NO matrix adjustment,No Modality");
			return(null);
		}
		String series = item.getString("[0x0008][0x103e]","").trim();
		if (series.length() < 1) {
			if (getDebug())
				System.out.println("DicomCacheService - NO matrix adjustment for "+modality+", No Series Description");
			return(null);
		}
		
		// Rule key of form "Dicom.makeCopy[desc][modality][series description]", value "newSize,newDescription"
		String ruleKey = "Dicom.makeCopy[";
		ruleKey += desc+"][";
		ruleKey += modality +"][";
		ruleKey += series +"]"; 
		String anyKey = "Dicom.makeCopy[*][";
		anyKey += modality +"][";
		anyKey += series +"]"; 
		
		// A rule for this exact desc takes precedence; the "*" rule is the fallback for any desc.
		String rule = NCaseUI.getString(ruleKey,NCaseUI.getString(anyKey));
		if (rule == null) {
			if (getDebug())
				System.out.println("DicomCacheService - NO matrix adjustment for "+modality+","+series);
			return(null);
		}
		if (getDebug())
			System.out.println("DicomCacheService - Matrix adjustment rule for "+modality+","+series+"="+rule);
		
		String photometric = item.getString("[0x0028][0x0004]","");
		
		int bitsAllocated = item.getShort("[0x0028][0x0100]");
		// Only 16 bit greyscale images can be resampled, since the pixel data is read as shorts
		// and written back as little endian shorts.
		if (!photometric.startsWith("MONOCHROME") || bitsAllocated != 16) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment - "+photometric+","+bitsAllocated+" Cannot be resized",3);
			return(null);
		}
		// A comma before index 2 means the size part of "newSize,newDescription" has fewer than
		// two characters, so single digit sizes are rejected as parse errors.
		int comma = rule.indexOf(",");
		if (comma < 2) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment Rule="+rule+" =>Parse error",3);
			return(null);
		}
		String nDesc = rule.substring(comma+1);
		if (nDesc.trim().length() < 1) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment Rule="+rule+" =>New Description cannot be empty",3);
			return(null);
		}
		
		int w1Size = 0;
		try {
			// New number of columns
			w1Size = Integer.parseInt(rule.substring(0,comma));
		}
		catch (Exception pse) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment Rule="+rule+" =>Parse New size error:"+pse,3);
			return(null);
		}
		
		// Current number of columns
		int z1 = item.getShort("[0x0028][0x0011]");
		
		// The rule size must divide the current column count and be at least a quarter of it, e.g.
		// 512 columns allow 256 or 128 but not 384 or 100; the w1Size >= z1 test comes first, so a
		// zero or negative size is rejected before the modulo.
		if (w1Size < (z1/4) || w1Size >= z1 || z1%w1Size != 0) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment Rule="+rule+" => Resize not possible from "+z1+"=>"+w1Size,3);
			return(null);
		}
		
		// Columns and rows are reduced by the same scale
		short[] pixData = item.getShortArray("[0x7fe0][0x0010]");
		if (pixData == null) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment -  No Pixel Data",3);
			return(null);
		}
		
		int sf = z1/w1Size;
		int w2Size = w1Size;
		int x1Size = z1; // loop variable used for 2D decimation
		int ySize = item.getShort("[0x0028][0x0010]");
		
		// Header sizes are rewritten before the pixels are resampled; every later failure returns
		// null, and the caller must then not use this partly modified item.
		item.addShort("[0x0028][0x0011]",w2Size);
		// Rows are divided by the same factor as columns, e.g. 512x400 with sf 2 becomes 256x200.
		item.addShort("[0x0028][0x0010]",ySize/sf);
		// Modify series descriptions
		item.addString("[0x0008][0x103e]",nDesc);
		
		String[] pixelSpacingTags = {"[0x0028][0x0030]","[0x0018][0x1164]","[0x3002][0x0011]"};
		for (int i=0;i<pixelSpacingTags.length;i++) {
			String oldPixelSpacing = item.getString(
					pixelSpacingTags[i]);
			if (oldPixelSpacing == null || oldPixelSpacing.trim().length() < 1) 
				continue;
			try {
				StringTokenizer pst = new StringTokenizer(oldPixelSpacing,"\\");
				// Spacing grows by the reduction factor because each output pixel spans sf input
				// pixels, e.g. "0.5\0.5" with sf 2 becomes "1\1", written with at most four
				// decimals.
				double dw1 = Double.valueOf(pst.nextToken()).doubleValue()*sf;
				double dw2 = Double.valueOf(pst.nextToken()).doubleValue()*sf;
				// The spacing text is formatted with the system locale, so the decimal separator
				// follows that locale rather than always being a point.
				NumberFormat nf = NumberFormat.getNumberInstance(
						NCaseUI.getSystemLocale());
				nf.setMaximumFractionDigits(4);
				String newPixelSpacing = "";
				newPixelSpacing += nf.format(dw1)+"\\"+nf.format(dw2);
				item.addString(pixelSpacingTags[i],
						newPixelSpacing);
			}
			catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","doMatrixAdjustment pixelSpacing"
						+oldPixelSpacing+" =>Rescale error:"+ex,3);
				return(null);
			}
		}
		
		// Pixel representation: 1 = signed
		int signed = item.getShort("[0x0028][0x0103]");
		if (signed == 1) {
			signed = 1;
		}
		else {
			signed = 0;
		}
		
		// Resample 2D for x, y
		int w3 = 1;
		try {
			String nfs = item.getString("[0x0028][0x0008]");
			w3 = Integer.parseInt(nfs);
		}
		catch (Exception e) {/* Assume single frame */}
		
		// Decimation assumes exactly columns x rows x frames shorts; any other length would make
		// the reduce calls walk the wrong pixels, so the item is left unresized.
		if (pixData.length != z1*ySize*w3) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment"+
					" pixel data does not match width,height & frames",3);
			return(null);
		}
		
		// Each pass halves both columns and rows, so the loop only reaches w2Size when the scale
		// factor is a power of two; e.g. 512 to 128 takes two passes, while 384 to 128 (sf 3)
		// would pass the divisibility check but overshoot to 96.
		while (x1Size > w2Size) {
			if (signed == 0)
				pixData = DataFile.reduceUnSignedBy2(pixData,x1Size,ySize,w3);
			else
				pixData = DataFile.reduceSignedBy2(pixData,x1Size,ySize,w3);
			x1Size /= 2;
			ySize /= 2;
		}
		
		item.putValue("[0x7fe0][0x0010]",ImageFile.doShortsToLittleEndianBytes(pixData));

		// Remove any private tags
		item.removeAllPrivateTags();
		// Mark as processed and give the copy new series and instance UIDs
		item.addString("[0x0020][0x4000]",NCaseUI.getTranslation("Auto Reduced Matrix"));
		// The reduced copy gets new series and instance UIDs so it is stored beside the source
		// image instead of replacing it.
		item.addString("[0x0020][0x000e]",getNewUIDFor(item,2));
		item.addString("[0x0008][0x0018]",getNewUIDFor(item,1));
		return(item);
	}
	
	
	/**
	 * Brings the instance, image, study and series rows of the database in
	 * line with the given item and its storage location.
	 * 
	 * @param c	DB connection
	 * @param physicalLocation location of the stored item
	 * @param contents MessageItem to refer to when updating
	 * @param group Group for the image
	 * @param owner Owner for the image
	 * @param dbReport report to count updates and errors in
	 * @return No of updates
	 */
	private int checkForDBUpdate(Connection c,String physicalLocation,
			MessageItem contents,String group,String owner, DbReport dbReport) {
		
		int updates = 0;
		// The path is built from the location and the item so it can be compared with the stored
		// path as a File; differing spellings of the same file may still count as a move.
		String path = getSopFilePath(physicalLocation,contents);
		String instanceUID = getInstanceUID(contents);
		
		// Now check DB# in table with a select
		boolean updateDB = false;
		String myMedium = getHostSpec();
		PreparedStatement s = null;
		String dbWhere = null;

		try {
			s = c.prepareStatement("SELECT Medium,Path from InstanceTable WHERE ImageUID=?");
			s.setString(1,instanceUID);
			boolean success = s.execute();
			if (success) {
				ResultSet rS = s.getResultSet();
				if (rS.next()) {
					String medium = rS.getString(1);
					String olePath = rS.getString(2);						
					// Compare stored location with current one
					File oP = new File(olePath);
					File nP = new File(path);
					if (!oP.equals(nP) || !medium.equals(myMedium)) {
						// Location changed - update store
						dbWhere = "UPDATE InstanceTable SET Medium=?,";
						dbWhere += "Path=? WHERE ImageUID=?";
						updateDB = true;
					}
				}
				rS.close();
				
			}
		}
		catch (Exception eE) {/* Update anyway */}

		try {
			// s is null if prepareStatement threw; the NullPointerException is swallowed here.
			s.close();
		}
		catch (Exception eE) {/* Cant close */}
		
		if (updateDB) {
			try {
				s = c.prepareStatement(dbWhere);
				s.setString(1,myMedium);
				s.setString(2,path);
				s.setString(3,instanceUID);
				boolean success = s.execute();
				if (success) {
					updates++;
					dbReport.updateInstances++;
				}
			}
			catch (Exception e) {
				dbReport.errors++;
				NCaseUI.trace("DicomCacheService","checkDBUpdate(InstanceTable): "+e,2);
			}

			try {
				s.close();
			}
			catch (Exception eE) {/* Cant close */}
		}

		// Fill in insert details if the image has none yet
		dbWhere = null;
		int imageInsertDate = 0;
		float imageInsertTime = 0;
		String sliceLoc = null;
		String frames = null;
		String label = null;
		try {
			s = c.prepareStatement("SELECT InsertDate from ImageTable WHERE SOPInsUID=?");
			s.setString(1,instanceUID);
			boolean success = s.execute();
			if (success) {
				ResultSet rS = s.getResultSet();
				// Insert details are written only once, when the stored InsertDate is still 0.
				if (rS.next() && rS.getInt("InsertDate") == 0) {
					// Generate update query
					imageInsertDate = contents.getInstanceDate();
					imageInsertTime = contents.getInstanceTime();
					dbWhere = "UPDATE ImageTable SET InsertDate=?,";
					dbWhere += "InsertTime=?,";
					dbWhere += "Owner=?,";
					dbWhere += "Group=?";

					if (sqlConnector.usesOtherIDs()) {
						// Add other columns
						sliceLoc = contents.getString("[0x0020][0x1041]","");
						frames = contents.getString("[0x0028][0x0008]","1");
						label = getImageLabel(contents);
						dbWhere += ",SliceLoc=?,";
						dbWhere += "Frames=?,";
						dbWhere += "Label=?";
					}
					
					// WHERE InstanceUID
					dbWhere += " WHERE SOPInsUID=?";
				}
			}
		}
		catch (Exception eE) {/* Update anyway */}

		try {
			s.close();
		}
		catch (Exception eE) {/* Cant close */}

		if (dbWhere != null) {
			try {
				s = c.prepareStatement(dbWhere);
				int p = 1;
				s.setInt(p++,imageInsertDate);
				s.setFloat(p++,imageInsertTime);
				s.setString(p++,owner);
				s.setString(p++,group);
				// frames is only set when the other ID columns were added, so it decides whether
				// the three extra parameters are bound; a non numeric frame count fails the whole
				// image update.
				if (frames != null) {
					s.setString(p++,sliceLoc);
					s.setInt(p++,Integer.parseInt(frames.trim()));
					s.setString(p++,label);
				}
				s.setString(p++,instanceUID);
				boolean success = s.execute();
				if (success) {
					updates++;
					dbReport.updateImages++;
				}
			}
			catch (Exception e) {
				dbReport.errors++;
				NCaseUI.trace("DicomCacheService","checkDBUpdate(ImageTable): "+e,2);
			}

			try {
				s.close();
			}
			catch (Exception eE) {/* Cant close */}
		}

		String modalitiesInStudy = null;
		int cStudy = 0;
		int cSeries = 0;
		StudyCounter pTd = null;

		try {
			String serUID = contents.getString("[0x0020][0x000e]").trim();
			String studyUID  = contents.getString("[0x0020][0x000d]").trim();
			String mS = contents.getString("[0x0008][0x0060]","").trim();

			// Check study counts and modality list
			s = c.prepareStatement("SELECT NumStuRelSer,NumStuRelIma,"
					+"modalities from StudyLevel WHERE StuInsUID=?");
			s.setString(1,studyUID);
			boolean success = s.execute();
			if (success) {
				ResultSet rS = s.getResultSet();
				if (rS.next()) {
					modalitiesInStudy = rS.getString(3);
					if (modalitiesInStudy == null)
						modalitiesInStudy = "";
					// Is the modality already listed for the study
					boolean contained = false;
					// A multi valued modality (comma or backslash) is treated as already listed,
					// so it is never added.
					if (mS.indexOf(",") < 0 && mS.indexOf("\\") < 0) {
						StringTokenizer mSt = new StringTokenizer(modalitiesInStudy,",");
						while (mSt.hasMoreTokens()) {
							String na = mSt.nextToken();
							if (na.equalsIgnoreCase(mS)) {
								contained = true;
								break;
							}
						}
					}
					else {
						// Multiple modalities - assume already present
						contained = true;
					}
					// Read StudyLevel
					cSeries = rS.getInt(1);
					cStudy = rS.getInt(2);
										
					// Count the series and images actually present
					pTd = getStudyCounts(c,studyUID,serUID);
					
					int cImages = pTd.getNumImages(serUID);
					int tSeries = pTd.getNumSeries();
					int tStudies = pTd.getTotalImages();

					// The series image count is only rewritten when a study level change is found
					// as well.
					if (!contained || tSeries != cSeries || tStudies != cStudy) {
						dbWhere = "UPDATE StudyLevel SET NumStuRelSer="+tSeries+",";
						dbWhere += "NumStuRelIma="+tStudies;
						String nM = null;
						if (!contained) {
							// Add new modality to comma delimited list
							nM = mS;
							if (modalitiesInStudy.length() > 0) {
								// PT is put at the front of the list, other modalities are
								// appended.
								if ("PT".equalsIgnoreCase(mS))
									nM = "PT,"+modalitiesInStudy;
								else
									nM = modalitiesInStudy+","+mS; 
							}
							dbWhere += ",modalities=?";
						}
						dbWhere += " WHERE StuInsUID=?";
						try {
							PreparedStatement uS = c.prepareStatement(dbWhere);
							int p = 1;
							if (nM != null)
								uS.setString(p++,nM);
							uS.setString(p++,studyUID);
							success = uS.execute();
							if (success) {
								updates++;
								dbReport.updateStudies++;
							}
							try {
								uS.close();
							}
							catch (Exception eE) {/* Cant close */}
						}
						catch (Exception e) {
							dbReport.errors++;
							NCaseUI.trace("DicomCacheService","checkDBUpdate(StudyLevel): "+e,2);
						}
						// Update the image count of the series
						try {
							PreparedStatement uS = c.prepareStatement("UPDATE SeriesLevel SET NumSerRelIma="+cImages
									+" WHERE SerInsUID=?");
							uS.setString(1,serUID);
							success = uS.execute();
							if (success) {
								updates++;
								dbReport.updateSeries++;
							}
							try {
								uS.close();
							}
							catch (Exception eE) {/* Cant close */}
						}
						catch (Exception e) {
							dbReport.errors++;
							NCaseUI.trace("DicomCacheService","checkDBUpdate(SeriesLevel): "+e,2);
						}
					}
				}
				try {
					rS.close();
				}
				catch (Exception eE) {/* Cant close */}
			}
			try {
				s.close();
			}
			catch (Exception eE) {/* Cant close */}
		}
		catch (Exception e) {
			NCaseUI.trace("DicomCacheService","checkforDBUpdate could not"+
					" check modality update:"+e,3);
		}

		return(updates);
	}


	/**
	 * Regenerates UIDs from the given level down to the instance: level 3 study, 2 series, 1
	 * instance; each level moves the path to match the new UID.
	 */
	private String getNonConflictingUID(String physicalLocation,MessageItem 
			contents,int initialRegenLevel,String physicalMoveDir) {

		int regenerateUIDs = initialRegenLevel;
		while (regenerateUIDs > 0) {
			File newAttempt = new File(physicalLocation);
			String nUID = getNewUIDFor(contents,regenerateUIDs);
			if (regenerateUIDs == 1) {
				contents.addString("[0x0008][0x0018]",nUID);
				String extension = "dcm";
				if (physicalLocation.endsWith(".gz"))
					extension += ".gz";
				// New file name in the same series directory
				physicalLocation = newAttempt.getParentFile().getPath()+NCaseUI.getFileSeparator()+
						NCaseUI.uidToFilename(nUID,extension);
			}
			else {
				if (regenerateUIDs == 2) {
					contents.addString("[0x0020][0x000e]",nUID);
					physicalLocation = newAttempt.getParentFile().getParentFile().getPath()+
							NCaseUI.getFileSeparator()+NCaseUI.uidToDirectory(nUID)+
							NCaseUI.getFileSeparator()+newAttempt.getName();
				}
				else // STUDY_LEVEL
				{
					contents.addString("[0x0020][0x000d]",nUID);
					physicalLocation = newAttempt.getParentFile().getParentFile().
							getParentFile().getPath()+NCaseUI.getFileSeparator()+
							NCaseUI.uidToDirectory(nUID)+
							NCaseUI.getFileSeparator()+newAttempt.getParentFile().getName()+
							NCaseUI.getFileSeparator()+newAttempt.getName();
				}
			}

			regenerateUIDs--;

			// Conflicts are only checked after the instance level has been regenerated.
			if (regenerateUIDs > 0)
				continue;

			// All levels regenerated - check the new location for conflicts
			int nOk = -1;
			DicomConflict[] cC = checkLocationOk(physicalLocation,contents,physicalMoveDir);
			if (cC != null && cC.length > 0)
				nOk = cC[0].conflictLevel;

			// A conflict after regeneration restarts the loop at the reported level; the second
			// check call passes true, for tracing.
			if (nOk > 0) {
				NCaseUI.trace("DicomCacheService","getNonConflictingUID - unexpected failure @"+
						physicalLocation+" level="+nOk,2);
				checkLocationOk(physicalLocation,contents,physicalMoveDir,true);
			}

			regenerateUIDs = nOk;
		}
		
		return(physicalLocation);
	}


	/**
	* Applies the fix action of each conflict to the incoming message, the cache database
	* and (for fixes that apply to all files) the other files of the study or series.
	* Level 3 is study, 2 is series, 1 is image.
	* @return the path to store the message at
	*/
	private String fixConflictingUID(String path, MessageItem data, int level, String user, DicomConflict[] conflicts) {
		// Cases that keep the incoming value queue it for the database and, with fixAll, for the
		// other files; cases that keep the expected value only change the incoming message. An
		// unknown fix action, or values that cannot be compared, send the message to a
		// non-conflicting path.
		if (getDebug())
			System.out.println("DicomCacheService fix conflicts to "+path);
		Vector fileFixes = new Vector();
		Vector dbFixes = new Vector();
		for (int c = 0; c < conflicts.length; c++) {
			if (getDebug())
				System.out.println("DicomCacheService fix "+conflicts[c]+"...");
			if (conflicts[c].logFix) {
				NCaseUI.trace("DicomCacheService",
					"fixConflictingUID["+(c+1)+"] <"+conflicts[c]+"> for PatID="+data.getString("[0x0010][0x0020]","NOID")
					+" PatNam="+data.getString("[0x0010][0x0010]","NONAME")+" Path="+path, 3);
			}
			switch (conflicts[c].fixAction) {
				case 1: {
					// use the expected value in the incoming message
					byte[] bytes;
					// A null expected value clears the tag in the message instead of leaving the
					// conflicting value.
					if (conflicts[c].expectedValue == null)
						bytes = new byte[0];
					else
						bytes = conflicts[c].expectedValue.getBytes();
					data.putValue(conflicts[c].tagID, bytes);
					break;
				}
				case 2: {
					// keep the incoming value
					String value;
					// A null incoming value is stored as an empty string so the database and files
					// get a definite value.
					if (conflicts[c].value == null)
						value = "";
					else
						value = conflicts[c].value;
					dbFixes.addElement(new Kvp(conflicts[c].tagID, value));
					if (conflicts[c].fixAll)
						fileFixes.addElement(new Kvp(conflicts[c].tagID, value));
					break;
				}
				case 3: {
					// use the newer value
					if ((conflicts[c].timeOfExpectedValue > 0L)&&(conflicts[c].timeOfExpectedValue >= conflicts[c].timeOfValue)) {
						byte[] bytes;
						if (conflicts[c].expectedValue == null)
							bytes = new byte[0];
						else
							bytes = conflicts[c].expectedValue.getBytes();
						data.putValue(conflicts[c].tagID, bytes);
						break;
					}
					String value;
					if (conflicts[c].value == null)
						value = "";
					else
						value = conflicts[c].value;
					dbFixes.addElement(new Kvp(conflicts[c].tagID, value));
					if (conflicts[c].fixAll)
						fileFixes.addElement(new Kvp(conflicts[c].tagID, value));
					break;
				}
				case 4: {
					// use the older value
					if ((conflicts[c].timeOfExpectedValue > 0L)&&(conflicts[c].timeOfExpectedValue <= conflicts[c].timeOfValue)) {
						// A zero time of the expected value always falls through to keeping the
						// incoming value, so a missing timestamp never counts as older.
						byte[] bytes;
						if (conflicts[c].expectedValue == null)
							bytes = new byte[0];
						else
							bytes = conflicts[c].expectedValue.getBytes();
						data.putValue(conflicts[c].tagID, bytes);
						break;
					}
					String value;
					if (conflicts[c].value == null)
						value = "";
					else
						value = conflicts[c].value;
					dbFixes.addElement(new Kvp(conflicts[c].tagID, value));
					if (conflicts[c].fixAll)
						fileFixes.addElement(new Kvp(conflicts[c].tagID, value));
					break;
				}
				case 5:
					// use the longest value
					try {
						// A null expected value throws here and lands in the outer catch, which
						// keeps the incoming value if it exists; a null incoming value throws
						// inside and the expected value is used.
						int length = conflicts[c].expectedValue.length();
						try {
							if (length >= conflicts[c].value.length()) {
								data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
								break;
							}
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e) {
							data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
							break;
						}
					} catch (Exception e) {
						try {
							// This call only tests for null; if both values are null the conflict
							// cannot be resolved and the message is stored at a fresh path
							// instead.
							conflicts[c].value.length();
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e1) {
							NCaseUI.trace("DicomCacheService",
								"fixConflictingUID USE_LONGEST fix = "+conflicts[c]+" no values<"+conflicts[c].expectedValue
								+","+conflicts[c].value+">", 3);
							return getNonConflictingUID(path, data, level, user);
						}
					}
				// No break ends case 5: every path inside it either breaks out of the try or
				// returns, so control never reaches this label from above.
				case 6:
					// use the shortest value
					try {
						int length = conflicts[c].expectedValue.length();
						try {
							if (length <= conflicts[c].value.length()) {
								data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
								break;
							}
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e) {
							data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
							break;
						}
					} catch (Exception e) {
						try {
							conflicts[c].value.length();
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e1) {
							NCaseUI.trace("DicomCacheService",
								"fixConflictingUID USE_SHORTEST fix = "+conflicts[c]+" no values<"+conflicts[c].expectedValue
								+","+conflicts[c].value+">", 3);
							return getNonConflictingUID(path, data, level, user);
						}
					}
				case 7: {
					// use the highest number
					double expected = 0.0;
					double actual = 0.0;
					try {
						// Both values must parse as numbers; one that does not parse (or is null)
						// loses to the other, and if neither parses the message goes to a fresh
						// path. Example: "12" against "9.5" keeps "12".
						double doubleValue = new Double(conflicts[c].expectedValue);
						try {
							if (doubleValue >= new Double(conflicts[c].value)) {
								data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
								break;
							}
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e) {
							data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
							break;
						}
					} catch (Exception e) {
						try {
							// Parsed only to prove the incoming value is numeric; the result is
							// discarded.
							new Double(conflicts[c].value).doubleValue();
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e1) {
							NCaseUI.trace("DicomCacheService",
								"fixConflictingUID USE_HIGHEST fix = "+conflicts[c]+" no numbers<"+conflicts[c].expectedValue
								+","+conflicts[c].value+">", 3);
							return getNonConflictingUID(path, data, level, user);
						}
					}
				}
				// Every path of case 7 breaks or returns, so this label is only reached by a
				// fixAction of 8.
				case 8: {
					// use the lowest number
					double expected = 0.0;
					double actual = 0.0;
					try {
						double doubleValue = new Double(conflicts[c].expectedValue);
						try {
							if (doubleValue <= new Double(conflicts[c].value)) {
								data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
								break;
							}
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e) {
							data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
							break;
						}
					} catch (Exception e) {
						try {
							new Double(conflicts[c].value).doubleValue();
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e1) {
							NCaseUI.trace("DicomCacheService",
								"fixConflictingUID USE_LOWEST fix = "+conflicts[c]+" no numbers<"+conflicts[c].expectedValue
								+","+conflicts[c].value+">", 3);
							return getNonConflictingUID(path, data, level, user);
						}
					}
				}
				// Code 999 leaves this conflict as it is.
				case 999:
					break;
				default:
					NCaseUI.trace("DicomCacheService",
						"fixConflictingUID unsupported fix = "+conflicts[c].fixAction, 3);
					return getNonConflictingUID(path, data, level, user);
			}
		}
		// Database fixes run before file fixes, so a failed study or series update reroutes the
		// message to a fresh path and leaves the stored files untouched.
		if (dbFixes.size() > 0) {
			if (getDebug())
				System.out.println("DicomCacheService update db - fix "+dbFixes.size()+" conflicts for "+path+" at "+level+" Level");
			if (level == 3) {
				try {
					updateStudyDB(path, data, dbFixes);
				} catch (Exception e) {
					NCaseUI.trace("DicomCacheService","fixConflictingUID - study db update failed:"+e, 2);
					return getNonConflictingUID(path, data, level, user);
				}
			} else if (level == 2) {
				try {
					updateSeriesDB(path, data, dbFixes);
				} catch (Exception e) {
					NCaseUI.trace("DicomCacheService","fixConflictingUID - series db update failed:"+e, 2);
					return getNonConflictingUID(path, data, level, user);
				}
			} else if (level == 1) {
				try {
					updateImageDB(path, data, dbFixes);
				} catch (Exception e) {
					NCaseUI.trace("DicomCacheService","fixConflictingUID - image db update failed:"+e, 2);
					// At image level a failed update keeps the original path instead of choosing a
					// fresh one.
					return path;
				}
			}
		}
		// Fixes that only put the expected value into the message, or that lack fixAll, need no
		// file rewrite.
		if (fileFixes.size() < 1)
			return path;
		if (getDebug())
			System.out.println("DicomCacheService update files - fix "+fileFixes.size()+" conflicts for "+path+" at "+level+" Level");
		String[] files = null;
		int lockLevel = 0;
		// Study fixes touch every file of the study, taken from the database when there is one,
		// else from the grandparent directory of the path; series fixes touch the files of the
		// path's directory. Image level rewrites no other files.
		if (level == 3) {
			if (sqlConnector == null)
				files = listAllDicomFiles(new File(path).getParentFile().getParent());
			else
				files = listAllFilesInStudy(data.getString("[0x0020][0x000d]"));
			lockLevel = 2;
		} else if (level == 2) {
			files = listAllDicomFiles(new File(path).getParent());
			lockLevel = 1;
		}
		if ((files != null)&&(files.length >= 1)) {
			Object lock;
			int f;
			try {
				// One lock covers the whole rewrite loop; it is released after the loop, even when
				// single files fail, but an exception that escapes the loop would leave it held.
				lock = SimpleLockManager.getLock(lockLevel, data.getString("[0x0020][0x000d]").trim(),
					data.getString("[0x0020][0x000e]").trim(), data.getString("[0x0008][0x0018]").trim());
				f = 0;
			} catch (Exception e) {
				NCaseUI.trace("DicomCacheService","fixConflictingUID file update failed:No lock:"+e, 2);
				return path;
			}
			for (; f < files.length; f++) {
				try {
					DicomFile file = new DicomFile(files[f]);
					// previous values are kept in the "other patient ids" sequence
					Object history = file.get("[0x0010][0x1002]");
					Sequence sequence;
					// An existing history is extended, so earlier replaced values survive each
					// later fix.
					if (history instanceof byte[])
						sequence = new Sequence("[0x0010][0x1002]", (byte[])history);
					else
						sequence = new Sequence("[0x0010][0x1002]");
					SequenceItem oldValues = Sequence.createItem();
					for (int k = 0; k < fileFixes.size(); k++) {
						Kvp kvp = (Kvp)fileFixes.elementAt(k);
						Object oldValue = file.get(kvp.key);
						// Only values that really change are recorded, so a rerun of the same fix
						// adds no empty history item.
						if ((oldValue != null)&&(!oldValue.equals(kvp.value)))
							oldValues.put(kvp.key, oldValue);
						file.put(kvp.key, kvp.value);
					}
					if (oldValues.size() > 0) {
						sequence.addItem(oldValues);
						file.put("[0x0010][0x1002]", sequence.getBytes());
					}
					// Each file is flushed on its own; a failure on one file is traced and the
					// loop goes on with the next.
					file.flush();
					try {
						DefaultEventRecorder.getRecorderInstance().addEvent(DateUtil.today(), NCaseUI.getNormalizedTime(new Date()), "AUTOFIX",
							"Auto Fix values", "OK", data.getString("[0x0008][0x1070]", "").trim(),
							hisAddress.toString(), file.getString("[0x0010][0x0010]", ""),
							file.getString("[0x0010][0x0020]", ""), file.getString("[0x0010][0x0030]", ""),
							file.getString("[0x0008][0x0080]", ""), file.getString("[0x0008][0x0050]", ""),
							file.getString("[0x0020][0x0010]", ""), file.getString("[0x0020][0x000d]", ""),
							file.getString("[0x0020][0x000e]", ""), file.getString("[0x0008][0x0018]", ""), "*", user,
							file.path);
					} catch (Exception e) {
						NCaseUI.trace("DicomCacheService","Add AutoFix Event Failed:"+e, 3);
					}
					// Resending fixed files is off unless the setting is turned on.
					if (NCaseUI.getBoolean("dicomservice.resendautofixes", false))
						NCaseUI.getBroker().arrivalEvent(file, user, "PJFIX", file.path);
				} catch (Exception e) {
					NCaseUI.trace("DicomCacheService","fixConflictingUID file update failed:"+e+" ["+files[f]+"]", 2);
				}
			}
			if (lock != null)
				SimpleLockManager.releaseLock(lock);
			return path;
		}
		return path;
	}

  /**
	* Store a DicomMessage to the
	* Cache Service. The DicomMessage will be placed
	* in its proper directory structure based on its
	* patient, study, series and image uid.
	* @param m a DicomMessage
	* @return 'true' if the message was stored
	*/
	public boolean storeDicomMessage(String path, DicomMessage m) {
		// The overloads fill in defaults: replace existing files, not a retry, no user or address.
		return storeDicomMessage(path,m,true);
	}

	public boolean storeDicomMessage(String path, DicomMessage m, boolean replaceExisting) {
		return storeDicomMessage(path,m.getObjectMessage(),replaceExisting);
	}

	public boolean storeDicomMessage(String path, MessageItem data) {
		return storeDicomMessage(path,data,true);
	}

	public boolean storeDicomMessage(String path, MessageItem data, boolean replaceExisting) {
		return storeDicomMessage(path,data,replaceExisting,false,null,null);
	}

	public boolean storeDicomMessage(String path, MessageItem data, boolean replaceExisting, boolean isRetry) {
		return storeDicomMessage(path,data,replaceExisting,isRetry,null,null);
	}

	public boolean storeDicomMessage(String path, MessageItem data, boolean replaceExisting, boolean isRetry, String user, String ipaddress) {
		return storeDicomMessage(path,data,replaceExisting,isRetry,user,ipaddress,false);
	}


	public boolean storeDicomMessage(String imagefile, MessageItem item,
			boolean localIndex, boolean noForward, String srcAEH,
			String destAEH, boolean doingDupe) {

		// Strips a file URL prefix so the rest of the method works on a plain path. With "file:/"
		// the slash is dropped as well, so "file:/a/b" becomes "a/b".
		if (imagefile.startsWith("file:/"))
			imagefile = imagefile.substring(6);
		else if (imagefile.startsWith("file:"))
			imagefile = imagefile.substring(5);
		// Duplicate copies (mirrors and the pre-forward cache) are passed an item that the first
		// call has already resolved, so they skip conflict resolution.
		if (!doingDupe) {

			// check element conflicts
			imagefile = resolveConflicts(imagefile, item, srcAEH);
		}
		imagefile = getSopFilePath(imagefile, item);
		String imagedir = new File(imagefile).getParent();
		boolean zipFile = imagefile.endsWith(".gz");
		if (getDebug())
			NCaseUI.trace("DicomCacheService", "storeDicomMessage: "
					+ imagefile + " local index = " + localIndex, 99);
		boolean firstInStudy = false;
		boolean alarmsChecked = true;
		// check alarms before storing
		if (!noForward) {
			// Alarm checking is done only for messages that will be forwarded. A failure here does
			// not stop storage. It only clears alarmsChecked, which later sends the copy to the
			// pre-forward cache instead of raising the arrival event.
			String alarmURLToCheck = NCaseUI.getString("AlarmService.url");
			if (alarmURLToCheck != null) {
				Hdr alarmContext = new Hdr();
				String patName = item.getString("[0x0010][0x0010]");
				if (patName != null) {
					alarmContext.put("[0x0010][0x0010]", patName);
				}
				String patDOB = item.getString("[0x0010][0x0030]");
				if (patDOB != null) {
					alarmContext.put("[0x0010][0x0030]", patDOB);
				}
				String patID = item.getString("[0x0010][0x1000]");
				if (patID != null) {
					alarmContext.put("[0x0010][0x1000]", patID);
				}
				String accNumber = item.getString("[0x0008][0x0050]");
				if (accNumber != null) {
					alarmContext.put("[0x0008][0x0050]", accNumber);
				}
				try {
					DicomAlarmChecker dac = new DicomAlarmChecker(
							alarmURLToCheck);
					String alarmsRaised = dac.doAlarmCollection(item
							.getString("[0x0010][0x0020]"), alarmContext);
					if (alarmsRaised != null
							&& alarmsRaised.trim().length() > 0) {
						String oldComment = item.getString("[0x0010][0x2000]");
						// Any existing comment is kept, and the raised alarms are appended after a
						// backslash, the DICOM value separator.
						if (oldComment != null
								&& oldComment.trim().length() > 0)
							alarmsRaised = oldComment + "\\" + alarmsRaised;
						item.addString("[0x0010][0x2000]", alarmsRaised);
					}
				} catch (Exception e) {
					alarmsChecked = false;
				}
			}
		}

		try {
			// This must run before mkdirs below. If the directory above the image directory does
			// not exist yet, this is taken to be the first image of the study.
			firstInStudy = !(new File(imagedir).getParentFile().isDirectory());
			if (getDebug())
				NCaseUI.trace("DicomCacheService",
						"storeDicomMessage First image in study= "
								+ firstInStudy + " @ " + imagedir, 99);

			File idir = new File(imagedir);
			if (!idir.isDirectory()) {
				if (!idir.mkdirs()) {
					NCaseUI
							.trace("DicomCacheService",
									"storeDicomMessage mkdirs failed. Too many subdirs?",
									2);
				}
				if (getDebug())
					NCaseUI.trace("DicomCacheService",
							"storeDicomMessage created folders for " + imagedir,
							99);
			}
			// Builds the Part 10 file meta group. The storage class and instance UIDs are copied
			// from the dataset, and a fresh instance UID is used only if the dataset has none.
			if (doPart10) {
				byte[] mgc = { 0, 1 };

				item.putValue("[0x0002][0x0001]", mgc);
				// Media Storage Class UID, use the ones from the original image
				item.addString("[0x0002][0x0002]", item.getString(
						"[0x0008][0x0016]", ""));
				// Media Storage Instance UID
				item.addString("[0x0002][0x0003]", item.getString(
						"[0x0008][0x0018]", DicomDict.uniqueInstanceID(this)));
				// The encoding is set before the meta elements that follow are added.
				item.setEncoding(true, false);
				// Set Transfer Syntax
				item.addString("[0x0002][0x0010]", part10Syntax);
				// Set Implementation Class UID
				item.addString("[0x0002][0x0012]", DicomDict.getCompanyUID()
						+ "." + NCaseUI.getVersion());
				// Set Implementation Version Name
				item.addString("[0x0002][0x0013]", NCaseUI.getVersionId());
			}
			OutputStream ostr = null;
			byte[] fileBytes = null;
			if (zipFile) {
				GZIPOutputStream gos = new GZIPOutputStream(
						new BufferedOutputStream(new FileOutputStream(
								imagefile), 32768));
				ostr = gos;
			} else {
				ostr = new FileOutputStream(imagefile);
			}
			if (doPart10) {
				// The header is a 128-byte zero preamble followed by the 4-byte "DICM" marker, 132
				// bytes in all.
				byte[] hdr = new byte[132];

				// put DICM at 128
				System.arraycopy("DICM".getBytes(), 0, hdr, 128, 4);
				ostr.write(hdr);

				// The order matters here. The full message is encoded first. For the private
				// syntax that encoding is put into the private element, everything after that
				// element is removed, the pixel data is emptied, and the item is encoded again.
				// Note that this changes the caller's item in place.
				fileBytes = item.toStream();
				// for this private transfer syntax, the encoded message goes
				// into a private element, the tags after it are dropped and
				// the pixel data is written with zero length
				if ("1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2"
						.equals(part10Syntax)) {
					item.putValue("[0x0007][0x0005]", fileBytes);
					item.deleteAllTagsAfter("[0x0007][0x0005]");
					item.putValue("[0x7fe0][0x0010]", new byte[0]);
					fileBytes = item.toStream();
				}
			} else {
				fileBytes = item.toStream();
			}
			ostr.write(fileBytes);
			ostr.close();
			if (localIndex) {
				if (getDebug())
					NCaseUI.trace("DicomCacheService",
							"storeDicomMessage: " + imagefile
									+ " Stored OK, write local index ....", 99);
				// The index is written only after the file has been closed, so an index entry
				// never points at a partly written file.
				this.addImageIndex(imagefile, item);
			}
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "storeDicomMessage write["
					+ imagefile + "] = " + e, 2);
			e.printStackTrace();
			return false;
		}
		if (getDebug())
			NCaseUI.trace("DicomCacheService", "storeDicomMessage: "
					+ imagefile + " Stored ok NOW forward = " + (!noForward),
					99);

		// Mirror destinations are read from DicomSan.mirror[0], [1] and so on, stopping at the
		// first index that is missing, so a gap ends the list. Each copy is made with noForward
		// and doingDupe set, so it neither recurses nor forwards nor resolves conflicts again. A
		// path rejected by checkInsideFolder skips only that mirror.
		if (!noForward) {
			int mcounter = 0;
			while (true) {
				String mirrorPath = NCaseUI.getString("DicomSan.mirror["
						+ (mcounter++) + "]");
				if (mirrorPath == null)
					break;
				try {
					this.storeDicomMessage(this.getMirrorPath(mirrorPath,
							imagefile), item, false, true, srcAEH, destAEH,
							true);
				} catch (IllegalArgumentException e) {
					NCaseUI.trace("DicomCacheService", "storeDicomMessage mirror: "
							+ e.getMessage(), 2);
				}
			}

			// When alarms could not be checked, forwarding is held back. The message is copied
			// into the pre-forward cache and no arrival event is raised.
			if (!alarmsChecked) {
				NCaseUI.trace("DicomCacheService", "Forward delayed (Alarms not Checked) for "+imagefile, 3);
				try {
					this.storeDicomMessage(this.getPreForwardCachePath(imagefile),
							item, false, true, srcAEH, destAEH, true);
				} catch (IllegalArgumentException e) {
					NCaseUI.trace("DicomCacheService", "storeDicomMessage pre-forward: "
							+ e.getMessage(), 2);
				}
			} else {
				NCaseUI.getBroker().arrivalEvent(item, srcAEH, destAEH,
						imagefile);
				// a copy in the forward cache for each forwarding rule that matches
				String[] forwardPaths = this.getForwardPaths(imagefile, item);
				for (int f = 0; forwardPaths != null && f < forwardPaths.length; f++)
					this.storeDicomMessage(forwardPaths[f], item, false, true,
							srcAEH, destAEH, true);

				/**
				 * send HL7 message for SR document
				 */
				String sop = item.getString("[0x0008][0x0016]", "").trim();
				// An HL7 ORU is produced only when the option is enabled, the SOP class matches
				// this value, and all three status elements hold exactly these values.
				if (NCaseUI.getBoolean("DicomService.forward.sr.to.hl7", false)
						&& "1.2.840.10008.5.1.4.1.1.88.11".equals(sop)
						&& "APPROVED".equals(item
								.getString("[0x300e][0x0002]"))
						&& "COMPLETE".equals(item
								.getString("[0x0040][0xa491]"))
						&& "VERIFIED".equals(item
								.getString("[0x0040][0xa493]"))) {
					String cache = NCaseUI.getMessageCache();
					String dHIS = destAEH;
					String dOR = "RIS";
					String dSys = dOR + "+" + dHIS;
					String sRIS = srcAEH;
					String sSys = "PACS";
					String sHIS = sSys + "+" + sRIS;
					// The hour-level format puts the messages for each hour into one folder under
					// cache/destination+RIS/source+PACS. The file name combines the current
					// milliseconds and the instance UID.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
					String pathS = cache + NCaseUI.getFileSeparator() + dHIS
							+ "+" + dOR + NCaseUI.getFileSeparator() + sRIS
							+ "+" + sSys + NCaseUI.getFileSeparator()
							+ sdf.format(new Date(System.currentTimeMillis()));
					String msgFile = pathS + NCaseUI.getFileSeparator()
							+ System.currentTimeMillis() + "-"
							+ item.getString("[0x0008][0x0018]", "").trim()
							+ ".dat";
					try {
						// Throws IllegalArgumentException when the path would leave the message
						// cache. The outer catch then skips the HL7 step, and the DICOM store
						// still counts as successful.
						checkInsideFolder(cache, msgFile);
						File fs = new File(pathS);
						if (!fs.exists())
							fs.mkdirs();
						Hl7Message hmsg = this.convertSRToORU(item, sSys, sRIS,
								dOR, dHIS);

						String cs = item.getString("[0x0008][0x0005]");
						// The HL7 charset and MSH-18 are set only when the DICOM character set has
						// a primary charset.
						if (cs != null) {
							DicomCharsets dcs = new DicomCharsets(cs);
							String dp = dcs.getPrimary();
							if (dp != null) {
								hmsg.setCharset(dp);
								hmsg.putValue("MSH", 18, HL7Charsets
										.getHL7Name(dp));
							}
						}
						hmsg.flush(msgFile);
						NCaseUI.getBroker().arrivalEvent(hmsg, sSys + "+"
								+ sRIS, dOR + "+" + dHIS, msgFile);
						try {
							DefaultEventRecorder
									.getRecorderInstance()
									.addEvent(
											DateUtil.today(),
											NCaseUI
													.getNormalizedTime(new Date()),
											"CREATE",
											"C-STORE",
											"CREATE-ORU-OK",
											item.getString("[0x0008][0x1070]", "")
													.trim(),
											hisAddress.toString(),
											item.getString(
													"[0x0010][0x0010]", "")
													.trim(),
											item.getString("[0x0010][0x0020]", "")
													.trim(),
											item.getString("[0x0010][0x0030]",
													"").trim(),
											item.getString("[0x0008][0x0080]", "")
													.trim(),
											item.getString("[0x0008][0x0050]",
													"").trim(),
											item.getString("[0x0020][0x0010]", "")
													.trim(),
											item.getString("[0x0020][0x000d]",
													"").trim(),
											item.getString("[0x0020][0x000e]",
													"").trim(),
											item.getString("[0x0008][0x0018]", "")
													.trim(), dSys, sHIS, msgFile);
						} catch (Exception e) {
							NCaseUI
									.trace(
											"DicomCacheService",
											"Generate ORU Creation Event Failed:" + e,
											3);
						}
					} catch (Exception e) {
						NCaseUI.trace("DicomCacheService","Convert & Forward SR as HL7 failed:" + e, 2);
					}
				}
			}
		}
		// The study-level event is raised only once per study, on its first image, and only for
		// forwarded stores. The per-file event below is raised for every stored copy, mirrors
		// included.
		if (firstInStudy && !noForward) {
			NCaseUI.storeEvent(item, imagefile, srcAEH, destAEH, this);
		}
		DataFileEvent dfe = new DataFileEvent(item
				.getUID("[0x0020][0x000d]"), item
				.getUID("[0x0020][0x000e]"), item
				.getUID("[0x0008][0x0018]"), 100, imagefile, srcAEH, destAEH,
				this);
		NCaseUI.storeEvent(dfe);
		return true;
	}

	/**
	 * Writes the header key/value pairs to a separate header file. Returns false instead of
	 * throwing on any failure.
	 */
	public boolean storeDicomHdr(String imagefile, MessageItem item) {
		String hdrfile = getHdrFilePath(imagefile, item);
		try {
			RandomAccessFile raf = new RandomAccessFile(hdrfile, "rw");
			raf.setLength(0);
			item.writeKVPsToFile(raf);
			raf.close();
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "storeDicomHdr write["
					+ hdrfile + "] = " + e, 2);
			return false;
		}
		return true;
	}

	/**
	 * The layout is preForwardCache/calledAE/callingAE/path, which matches the layout used for
	 * forward and mirror paths.
	 */
	public String getPreForwardCachePath(String urlpath) {
		DicomURL durl = new DicomURL(urlpath);
		String pfcDir = NCaseUI.getLocalPreForwardCache();
		String calledAE = durl.getCalledAE();
		String callingAE = durl.getCallingAE();
		String queryArea = durl.getPath();
		String filePath = pfcDir + NCaseUI.getFileSeparator() + calledAE
				+ NCaseUI.getFileSeparator() + callingAE
				+ NCaseUI.getFileSeparator() + queryArea;
		return checkInsideFolder(pfcDir, filePath);
	}

	/**
	 * Both sides are canonicalised, so ".." and links are resolved before the comparison. A
	 * separator is appended to root so that a sibling such as "/cache2" does not pass as inside
	 * "/cache". The original path is returned, not the canonical one. A failure is always reported
	 * as IllegalArgumentException.
	 */
	private static String checkInsideFolder(String base, String path) {
		try {
			String root = new File(base + NCaseUI.getFileSeparator())
					.getCanonicalPath();
			if (!root.endsWith(File.separator))
				root += File.separator;
			String target = new File(path).getCanonicalPath();
			if (!target.startsWith(root))
				throw new IllegalArgumentException("Path outside folder "
						+ base + ": " + path);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot resolve path " + path
					+ ": " + e);
		}
		return path;
	}
	
	public String[] getForwardPaths(String urlpath) {
		return getForwardPaths(urlpath,null);
	}
	/**
	 * Returns null when no enabled rule matched. Returns an empty array when rules matched but
	 * every target path was rejected. Disabled rules (forwardOn false) are skipped, and the
	 * default is enabled.
	 */
	public String[] getForwardPaths(String urlpath,MessageItem item) {
		int count = NCaseUI.getVectorSize("DicomCache.forwardFrom");
		DicomURL durl = new DicomURL(urlpath);
		String fwdDir = NCaseUI.getLocalForwardCache();
		String calledAE = durl.getCalledAE();
		String callingAE = durl.getCallingAE();
		String queryArea = durl.getPath();
		boolean anyMatch = false;
		Vector allPaths = new Vector();
		for (int ii = 0; ii < count; ii++) {
			if (!NCaseUI.getBoolean("DicomCache.forwardOn[" + ii + "]", true))
				continue;
			String checkString = NCaseUI.getString("DicomCache.forwardFrom[" + ii
					+ "]");
			String isStringClause = NCaseUI.getString("DicomCache.forwardIf["
					+ ii + "]");
			String isNotStringClause = NCaseUI
					.getString("DicomCache.dontForwardIf[" + ii + "]");
			// A rule is written as "callingAE/calledAE", and either side may be "*". Matching
			// ignores case.
			int slashPos = checkString.indexOf("/");
			if (slashPos < 0) {
				NCaseUI.trace("DicomCacheService", "getForwardPaths bad spec: "
						+ checkString, 3);
				continue;
			}
			String clgAEH = checkString.substring(0, slashPos);
			String cldAEH = checkString.substring(slashPos + 1);
			String newCallingAE = callingAE;
			String newCalledAE = calledAE;
			boolean mightForward = true;
			if (("*".equals(cldAEH) || calledAE.equalsIgnoreCase(cldAEH))
					&& ("*".equals(clgAEH) || callingAE.equalsIgnoreCase(clgAEH))) {
				try {
					// forward only if every listed element is present in the
					// message and matches its pattern
					if (item != null && isStringClause != null && isStringClause.length()>1) {
						StringTokenizer componentData = new StringTokenizer(isStringClause, ",");
						while (componentData.hasMoreTokens()) {
							String nm = componentData.nextToken();
							String occurs = componentData.nextToken();
							String messageComponentValue = item.getString(nm);
							if (messageComponentValue == null) {
								mightForward = false;
								break;
							}
							if (!BasicListModel.grep(messageComponentValue.toLowerCase(), occurs.toLowerCase())) {
								mightForward = false;
								break;
							}
						}
					}
				} catch (Exception e) {
				}

				try {
					// don't forward if any listed element is present in the
					// message and matches its pattern
					if (mightForward && item != null && isNotStringClause != null && isNotStringClause.length()>1) {
						StringTokenizer componentData = new StringTokenizer(isNotStringClause, ",");
						while (componentData.hasMoreTokens()) {
							String nm = componentData.nextToken();
							String occurs = componentData.nextToken();
							String messageComponentValue = item
									.getString(nm);
							if (messageComponentValue != null) {
								if (BasicListModel.grep(messageComponentValue.toLowerCase(),
										occurs.toLowerCase())) {
									mightForward = false;
									break;
								}
							}
						}
					}
				} catch (Exception e) {
				}
				if (!mightForward)
					continue;
				// anyMatch is set even if the target path is rejected below, which is what
				// separates the null result from an empty array.
				anyMatch = true;
				// one part of the check ok, so now change target AE's and find
				// path, to be returned
				String targAEH = NCaseUI.getString("DicomCache.forwardTo[" + ii
						+ "]");
				try {
					int cfStart = targAEH.indexOf("/", targAEH.indexOf("//") + 2);
					int cfEnd = targAEH.indexOf("/", cfStart + 1);
					newCalledAE = targAEH.substring(cfStart + 1, cfEnd);
					newCallingAE = targAEH.substring(cfEnd + 1);
				} catch (Exception e) {
					// fall out with original data
				}
				String filePath = fwdDir + NCaseUI.getFileSeparator()
						+ newCalledAE + NCaseUI.getFileSeparator() + newCallingAE
						+ NCaseUI.getFileSeparator() + queryArea;
				try {
					checkInsideFolder(fwdDir, filePath);
				} catch (IllegalArgumentException e) {
					NCaseUI.trace("DicomCacheService", "getForwardPaths: "
							+ e.getMessage(), 2);
					continue;
				}
				allPaths.addElement(filePath);
			}
		}
		if (!anyMatch)
			return null;
		String[] forPaths = new String[allPaths.size()];
		for (int ii = 0; ii < forPaths.length; ii++) {
			forPaths[ii] = (String) allPaths.elementAt(ii);
		}
		return forPaths;
	}
	
	/**
	 * Rebuilds the stored path under the mirror root mardir. It throws IllegalArgumentException if
	 * the result would leave mardir.
	 */
	protected String getMirrorPath(String mardir, String locpath) {
		DicomURL originalURL = new DicomURL(locpath);
		String fs = NCaseUI.getFileSeparator();
		String calledAE = originalURL.getCalledAE();
		String clngAE = originalURL.getCallingAE();
		String queryArea = originalURL.getPath();
		return checkInsideFolder(mardir, mardir + fs + calledAE + fs + clngAE
				+ fs + queryArea);
	}
	
	/**
	 * Returns -1 if the patient ID is unknown, 0 if name and birth date match or were adopted from
	 * the database, and 1 for a real clash. The comparison key is name+"+"+birthdate, ignoring
	 * case.
	 */
	private int isPIDClash(Connection con, String pid, MessageItem item) {

		String storedName = getPatientIdentifier(con, pid);
		if (storedName == null)
			return -1;

		storedName = NCaseUI.fromUnicode(storedName);

		// normalise the birth date to a plain number, or 0
		String pdob = item.getString("[0x0010][0x0030]", "0").trim();
		// Birth dates are reduced to a plain number so they compare equal to the stored form.
		// "00120" becomes "120", and an empty or non-numeric value becomes "0".
		if (pdob.length() < 1) {
			pdob = "0";
		} else {
			try {
				int idx = Integer.parseInt(pdob);
				pdob = idx + "";
			} catch (Exception e) {
				pdob = "0";
			}
		}

		String itemName = item.getName("[0x0010][0x0010]", "");
		String nameToStore = itemName + "+" + pdob;

		if (!nameToStore.equalsIgnoreCase(storedName)) {

			// if suspiciously the same, then convert the input patient name to
			// the one stored
			if (couldEqual(nameToStore, storedName)) {

				PreparedStatement l_Luna = null;
				int matched = 0;
				String oldName = itemName;
				try {
					l_Luna = con
							.prepareStatement("SELECT PatNam from PatientLevel WHERE PatId=?");
					l_Luna.setString(1, pid);
					boolean ok = l_Luna.execute();
					if (ok) {
						ResultSet apps = l_Luna.getResultSet();
						if (apps.next()) {
							String dbName = apps.getString(1);

							// for Audit trail, record original name
							dbName = NCaseUI.fromUnicode(dbName);
							if (NCaseUI.getBoolean(
									"DicomService.recordAutoNameChanges", true)) {
								byte[] v = item.getValue("[0x0010][0x1002]");
								Sequence orig;
								if (v instanceof byte[]) {
									orig = new Sequence(
											"[0x0010][0x1002]", v);
								} else {
									orig = new Sequence(
											"[0x0010][0x1002]");
								}
								SequenceItem it = Sequence.createItem();
								it.put("[0x0010][0x0010]", oldName);
								it.put("[0x0009][0x0010]", "Pukka-J PACS");
								it.put("[0x0009][0x4001]", "Conflicting Value");
								it.put("[0x0009][0x4020]", DateUtil
										.today());
								it.put("[0x0009][0x4021]", DateUtil
										.currentTime());
								orig.addItem(it);
								item.putValue("[0x0010][0x1002]", orig
										.getBytes());

							}
							item.addString("[0x0010][0x0010]", dbName);
							matched = 1;
						}
						apps.close();
					}
				} catch (Exception e) {
					NCaseUI.trace("DicomCacheService",
							"isPIDClash: Could not read name:" + e, 2);
				}
				try {
					l_Luna.close();
				} catch (Exception f) {
				}
				// matched stays 0 when no database row was found or the read failed. In that case
				// the name is left unchanged and a clash is reported.
				if (matched != 0) {
					return 0;
				}
			}
			NCaseUI.trace("DicomCacheService",
					"isPIDClash: More than one identity for Patient ID = "
							+ pid + " In db as " + storedName
							+ " (storage attempt as " + nameToStore + ")", 2);
			return 1;
		} else
			return 0;
	}

	/**
	 * Returns -1 if the study is unknown, 0 if it belongs to the same patient ID (ignoring case),
	 * and 1 otherwise.
	 */
	private int isStudyUIDClash(Connection con, String pid, String studyUID,
			MessageItem item) {
		String storedPID = getStudyOwner(con, studyUID);
		if (storedPID == null)
			return -1;

		if (!pid.equalsIgnoreCase(storedPID)) {
			NCaseUI.trace("DicomCacheService",
					"isStudyUIDClash: More than one owner for Study UID = "
							+ studyUID + " In db as " + storedPID
							+ " (storage attempt as " + pid + ")", 3);
			return 1;
		} else
			return 0;
	}

	/**
	 * Returns -1 when there is no series row or the query fails. Returns 1 when the series belongs
	 * to another study or studyUID is null, and 0 otherwise. UIDs are compared after trimming and
	 * are case-sensitive.
	 */
	private int isSeriesUIDClash(Connection con, String pid, String studyUID,
			String seriesUID, MessageItem item) {
		PreparedStatement l_Luna;
		String seriesStudyUID = null;
		try {
			l_Luna = con
					.prepareStatement("SELECT StuParent from SeriesLevel WHERE SerInsUID=?");
			l_Luna.setString(1, seriesUID);
			boolean ok = l_Luna.execute();
			if (ok) {
				ResultSet apps = l_Luna.getResultSet();
				if (apps.next()) {
					seriesStudyUID = apps.getString(1).trim();
				}
				apps.close();
			}
			l_Luna.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (seriesStudyUID != null) {
			// check the two UID's are the same
			if (studyUID == null || !seriesStudyUID.equals(studyUID.trim())) {
				return 1;
			}
		} else {
			return -1;
		}
		return 0;
	}

	/**
	 * Returns -1 if the image is unknown, 0 if it is stored under the same series UID (ignoring
	 * case), and 1 otherwise.
	 */
	private int isImageUIDClash(Connection con, String pid, String studyUID,
			String seriesUID, String imageUID, MessageItem item) {

		String storedSeries = getImageIdentifier(con, pid, studyUID, seriesUID,
				imageUID);

		if (storedSeries == null)
			return -1;
		if (!storedSeries.equalsIgnoreCase(seriesUID)) {
			NCaseUI.trace("DicomCacheService",
					"isImageUIDClash: More than one identity for Image UID = "
							+ imageUID + " In db as " + storedSeries
							+ " (storage attempt as " + seriesUID + ")", 2);
			return 1;
		} else
			return 0;
	}


    /**
     * Check the identity of an object against those already managed by
     * this archive, at patient, study, series and image level.
     *
     * return -1 when the patient check rejects the object, 0 for the study,
     * 1 for the series, 2 for the image, 3 when the SOP instance is not yet
     * in the db and 4 when it is already there.
     * THROW=more than one identity for the patient or study, or no SOP Instance UID
     */
    protected int checkStorageAllowed(
        Connection conn, String ae,
        String patientId, String studyInsUid, String seriesInsUid, MessageItem mi
    )
        throws DicomException {

        int r;

        if ((r = isPIDClash(conn, patientId, mi)) > 0)
            throw new DicomException(
                "DicomCacheService.checkStorageAllowed: "
                + "More than one identity for Patient ID = "
                + patientId);
        else if (r < 0)
            return -1;

        if ((r = isStudyUIDClash(conn, patientId, studyInsUid, mi)) > 0)
            throw new DicomException(
                "DicomCacheService.checkStorageAllowed: "
                + "More than one identity for Study UID = " + studyInsUid);
        else if (r < 0)
            return 0;

        if ((r = isSeriesUIDClash(conn, patientId, studyInsUid, seriesInsUid, mi)) > 0)
            NCaseUI.trace("DicomCacheService",
                "checkStorageAllowed: Allowing More than one identity for Series UID = "
                + seriesInsUid, 2);
        else if (r < 0)
            return 1;

        String sopUid = mi.getUID("[0x0008][0x0018]");
        if (sopUid == null || sopUid.length() < 1)
			throw new DicomException("DicomCacheService.checkStorageAllowed: Missing SOP Instance UID");

        if ((r = isImageUIDClash(conn, patientId, studyInsUid, seriesInsUid, sopUid, mi)) > 0)
            NCaseUI.trace("DicomCacheService",
                "checkStorageAllowed: Allowing More than one identity for Image UID = "
                + sopUid, 2);
        else if (r < 0)
            return 2;

        // Note - check if sop uid exists in the db
        String filePath = null;
        
        PreparedStatement sqls = null;

        try {
            sqls = conn.prepareStatement("SELECT Path from InstanceTable WHERE "
                    + "ImageUID=?");
            sqls.setString(1, sopUid);
            if (sqls.execute()) {

                ResultSet rst = sqls.getResultSet();
                if (rst.next())
                    filePath = rst.getString(1);

                rst.close();
            }
        } catch (Exception x) {
        }

        try {
            sqls.close();
        } catch (Exception x) {
        }
        
        return (filePath == null ? 3 : 4);
    }

    /**
     * Static function for comparing Patient Names.
     *
     * @param a Patient Name 1 in DICOM format (last^first^middle+suffix)
     * @param b Patient Name 2 in DICOM format (last^first^middle+suffix)
     */
    public static boolean couldEqual(String a, String b) {

        if (a.equalsIgnoreCase(b))
            return true;

        String aFirst = "";
        String aSuffix = "";
        int i;

        if ((i = a.indexOf("+")) < 0) {
            a = a.trim().toLowerCase();
        } else {
            aSuffix = (a.substring(i + 1));
            a = a.substring(0, i).trim().toLowerCase();
        }

        a = a.replace('^', ' ').trim();

        String bFirst = "";
        String bSuffix = "";

        if ((i = b.indexOf("+")) < 0) {
            b = b.trim().toLowerCase();
        } else {
            bSuffix = (b.substring(i + 1));
            b = b.substring(0, i).trim().toLowerCase();
        }

        b = b.replace('^', ' ').trim();

        if (!a.equals(b)) {
                
            String patientB = a;
            String patientA = b;
                
            if (b.length() > a.length()) {
                patientB = b;
                patientA = a;
            }
                
            String strOKA = patientB;
                
            /* Each part of the longer name must also appear in the shorter one */
            StringTokenizer tokens = new StringTokenizer(patientB, " .-,^");
                
            Vector ans = new Vector();
            boolean found;
            while (tokens.hasMoreTokens()) {
                String qa = tokens.nextToken();
                    
                // Allow redundent gender part.
                if (qa.equals("mrs") || qa.equals("mr") || qa.equals("ms"))
                    continue;
                    
                StringTokenizer tokens1 = new StringTokenizer(patientA, " .-,^");
                found = false;
                while (tokens1.hasMoreTokens()) {
                    String qc = tokens1.nextToken();
                    if (ans.contains(qc)) {
                        continue;
                    } else if (qa.equals(qc)) {
                        found = true;
                        ans.addElement(qc);
                        break;
                    }
                }
                if (!found) {
                    if (ans.size() >= 2) {
                        /* Break validation */
                        NCaseUI.trace("DicomCacheService",
                                      "couldEqual is allowing [" + strOKA		+ "] to equal [" + patientA + "," + strOKA + "] qa=" + ans.size(), 3);
                        break;
                    } else
                        return false;
                }
            }
        }

        if (aSuffix.equals(bSuffix)) {
            return true;
        } else {
            try {
                if (aSuffix.trim().length() < 1 || Integer.parseInt(aSuffix) == 0)
                    return true;
            } catch (Exception x) {
            }
            try {
                if (bSuffix.trim().length() < 1 || Integer.parseInt(bSuffix) == 0)
                    return true;
            } catch (Exception x) {
            }
        }
        
        return false;
    }
    
    protected boolean dicomMove(DicomMessage dm) throws DicomException {
        throw new DicomException("DicomCacheService - move disabled");
    }

    protected boolean dicomGet(DicomMessage dm) throws DicomException {
        return dicomGet(dm, dm.getCalledAE(), false);
    }

    protected boolean dicomZGet(DicomMessage dm) throws DicomException {
        return dicomGet(dm, dm.getCalledAE(), false);
    }
    
    protected boolean dicomGet(DicomMessage dm, String remoteAE) throws DicomException {
        return dicomGet(dm, dm.getCalledAE(), true);
    }

    protected boolean dicomGet(DicomMessage dm, String remoteAE, boolean withDestAE)
        throws DicomException {
        String[] sopList = findMoveInstances(dm.getObjectMessage());
        
        for (int ii = 0; ii < sopList.length; ii++) {
            // send sopList[ii] back on this association, pending until the last one
            try { 
                if (sendGetResult(dm, sopList[ii], ii < sopList.length - 1))
                    throw new DicomException("DicomCacheService: sendGetResult closed");
            } catch (Exception x) { 
                NCaseUI.trace("DicomCacheService", "dicomGet:" + x, 2);
                throw new DicomException( "DicomCacheService: sendGetResult:" + x);
            }
        }
        return true;
    }
        
    /**
     * Send a GET Result (response followed by the data PDUs).
     * @param dm The DicomMessage received by the service
     * @param fileName The local file holding the object to send
     * @param isPending true when more results follow
     */
    protected boolean sendGetResult(DicomMessage dm, String fileName, boolean isPending)
        throws DicomException, IOException , Exception {

        DicomFile df = new DicomFile(true, fileName);
        return sendGetResult(dm, df, isPending);
    }

    protected boolean sendGetResult(DicomMessage dm, byte[] fileBytes, boolean isPending)
        throws DicomException , IOException {

        if (this.stream == null)
            throw new DicomException("DicomCacheService sendGetResult : null stream");

        int segSize = dm.getMaxPDU() - 6;
        if (segSize <= 0)
            segSize = 65536;

        int remaining = fileBytes.length;
        if (remaining <= 0)
            throw new DicomException("DicomCacheService sendGetResult : empty cache file");

        // response
        MessageItem response = new MessageItem();
        response.addString("[0x0000][0x0002]", dm.getServiceMessage().getString("[0x0000][0x0002]"));
        response.addShort("[0x0000][0x0100]", 0x8F10); // Z-GET response
        response.addShort("[0x0000][0x0110]", dm.getServiceMessage().getShort("[0x0000][0x0110]")); // id 
        response.addShort("[0x0000][0x0800]", 0x0102); // data set follows
        int status = 0;
        if (isPending)
            status = 0xff00;
        response.addShort("[0x0000][0x0900]", status); // status
        
        DicomPDU pdu = new DicomPdvPDU(dm.getCallingAE(), dm.getCalledAE(),
            dm.getPresentationId(), response);
        if (getDebug()) {
            System.out.println("CACHE Z-GET-RP is.....\n" + response.toString());
        }
        pdu.writePDU(stream);
        
        if (getDebug())
            System.out.println("OUT >>" + pdu.toString());

        /*
         * Wrap data in PDVs. The last segment of the collection has
         * the DICOM bit 1 set otherwise 0
         */
        byte[] bb = new byte[segSize];
        int offset = 0;
        while (remaining > 0) {
            if (remaining <= segSize)
                bb = new byte[remaining];
            try {
                System.arraycopy(fileBytes, offset, bb, 0, bb.length);
            } catch (Exception x) {
                throw new DicomException("DicomCacheService: sendGetResult:" + x);
            }
            pdu = new DicomPdvPDU(dm.getCallingAE(), dm.getCalledAE(),
                                  dm.getPresentationId(), bb);

            remaining -= bb.length;
            offset += bb.length;
            if (remaining <= 0)
                pdu.data[5] = 2;
            else
                pdu.data[5] = 0; // not last segment

            pdu.writePDU(stream);
            if (getDebug())
                System.out.println("OUT >>" + pdu.toString());
        }
        return false;
    }
    
    protected boolean sendGetResult(DicomMessage dm, DicomFile localFile, boolean isPending)
        throws DicomException , IOException {

        MessageItem cachedFile = localFile.toDicomMessage();
        String ts = localFile.getPreferredSyntax();
        // an object kept in explicit VR goes out as it is: name its syntax
        if (cachedFile.getExplicit() && (ts == null || "1.2.840.10008.1.2".equals(ts.trim())))
            ts = "1.2.840.10008.1.2.1";

        return sendGetResult(dm, cachedFile, isPending, ts);
    }

    protected boolean sendGetResult(DicomMessage dm, MessageItem mi, boolean isPending)
        throws DicomException , IOException {
        
        return sendGetResult(dm, mi, isPending, null);
    }

    protected boolean sendGetResult(DicomMessage dm, MessageItem mi, boolean isPending,
                                    String ts)
        throws DicomException , IOException {

        if (this.stream == null)
            throw new DicomException("DicomCacheService sendGetResult(mi) : null stream");

        doRuleBasedSubstitution(mi, dm.getCallingAE(), 1);
        
        byte[] fileBytes = mi.toStream();
        
        int segSize = dm.getMaxPDU() - 6;
        if (segSize <= 0)
            segSize = 65536;

        int remaining = fileBytes.length;
        if (remaining <= 0)
            throw new DicomException("DicomCacheService sendGetResult(mi) : empty cache file");

        // response
        MessageItem response = new MessageItem();
        response.addString("[0x0000][0x0002]", dm.getServiceMessage().getString("[0x0000][0x0002]"));
        response.addShort("[0x0000][0x0100]", 0x8010); // GET response
        response.addShort("[0x0000][0x0110]", dm.getServiceMessage().getShort("[0x0000][0x0110]")); // id 
        response.addShort("[0x0000][0x0800]", 0x0102); // data set follows
        int status = 0;
        if (isPending)
            status = 0xff00;
        response.addShort("[0x0000][0x0900]", status); // status
        if (ts != null && !"1.2.840.10008.1.2".equals(ts.trim()))
            response.addString("[0x0000][0x0003]", ts); // trans uid
        
        DicomPDU pdu = new DicomPdvPDU(dm.getCallingAE(), dm.getCalledAE(),
            dm.getPresentationId(), response);
        if (getDebug()) {
            System.out.println("CACHE C-GET-RP(MI) is.....\n" + response.toString());
        }
        pdu.writePDU(stream);
        
        if (getDebug())
            System.out.println("OUT >>" + pdu.toString());

        /*
         * Wrap data in PDVs. The last segment of the collection has
         * the DICOM bit 1 set otherwise 0
         */
        byte[] bb = new byte[segSize];
        int offset = 0;
        while (remaining > 0) {
            if (remaining <= segSize)
                bb = new byte[remaining];
            try {
                System.arraycopy(fileBytes, offset, bb, 0, bb.length);
            } catch (Exception x) {
                throw new DicomException("DicomCacheService:sendGetResult(mi):" + x);
            }
            pdu = new DicomPdvPDU(dm.getCallingAE(), dm.getCalledAE(),
                                  dm.getPresentationId(), bb);

            remaining -= bb.length;
            offset += bb.length;
            if (remaining <= 0)
                pdu.data[5] = 2;
            else
                pdu.data[5] = 0; // not last segment

            pdu.writePDU(stream);
            if (getDebug())
                System.out.println("OUT >>" + pdu.toString());
        }

        return false;
    }

    /** 
     * Perform a QUERY operation.
     */
    protected boolean dicomFind(DicomMessage dm) throws DicomException  {
        try {
            if (getDebug()) {
                System.out.println("FIND >>\n" + printEnv(dm));
            }
        } catch (Exception x) {
            System.out.println(x.toString());
            return false;
        }

        // query the cache database at the requested level
        String level = dm.getObjectMessage().getString("[0x0008][0x0052]", "STUDY").trim();
        SQLListModel r = "PATIENT".equals(level) ? new SQLPatientList(db)
            : "SERIES".equals(level) ? new SQLSeriesList(db)
            : "IMAGE".equals(level) ? (SQLListModel) new SQLImageList(db) : new SQLStudyRootList(db);
        r.setLogin(NCaseUI.getString("DicomService.storageuser", "admin") + ":"
            + NCaseUI.getString("DicomService.storagepw", "changeme"));
        r.setParameters(makeQuery(dm));
        try {
            r.doQuery();
        } catch (Exception x) {
            NCaseUI.trace("DicomCacheService", "dicomFind: " + x, 2);
        }

        if (getDebug()) {
            System.out.println("FIND RESULTS>>");
            System.out.println("==============\n" + r);
            System.out.println("==============");
        }
        
        // For each entry of r, send a list pdu
        for (int i = 0; i < r.getSize(); i++) {
                // pending list response
                DicomPDU pdu = makeListResponsePDU(dm, false, 0);
                try {
                    pdu.writePDU(stream);
                } catch (Exception x) {
                    if (getDebug())
                        System.out.println(x.toString());
                    return false;
                }
                // the matching object
                pdu = makeListObjectPDU(dm, r, i);
                try {
                    pdu.writePDU(stream);
                } catch (Exception x) {
                    if (getDebug())
                        System.out.println(x.toString());
                    return false;
                }
                if (getDebug())
                    System.out.println("OUT >>" + pdu.toString());
        }
        try {
            // final list response
            DicomPDU pdu = makeListResponsePDU(dm, true, 0);
            pdu.writePDU(stream);
            if (getDebug())
                System.out.println("OUT >>" + pdu.toString());
            return true;
        } catch (Exception x) {
            if (getDebug())
                System.out.println(x.toString());
            
        }
        return false;
    }

    /**
     * Delete the requested instances and record the delete event.
     */
    public Status dicomDelete(DicomMessage dm) throws DicomException {
        String affSopClass = dm.getServiceMessage().getString("[0x0000][0x0002]", "").trim();
        if (!"1.2.826.0.1.3680043.2.526.5.1.4.4".equals(affSopClass))
            throw new DicomException(
                "DicomCacheService: dicomDelete failed, wrong function class="
                + affSopClass);

        MessageItem mi = dm.getObjectMessage();
        String studyUid = mi.getString("[0x0020][0x000d]").trim();
        String seriesUid = mi.getString("[0x0020][0x000e]", "").trim();
        String sopUid = mi.getString("[0x0008][0x0018]", "").trim();
        
        QueryLevel lvl = QueryLevel.getQueryLevel(mi.getString("[0x0008][0x0052]", "").trim());
        if (null == lvl)
            throw new DicomException(
                "DicomCacheService: dicomDelete failed, no level specified");
        
        //Record delete event to DefaultEventRecorder.

        String pName = mi.getString("[0x0008][0x1070]");
        if (pName  == null)
            throw new DicomException(
                "DicomCacheService: dicomDelete cannot be anonymous");

        pName = new String(Encoding.decode(pName.getBytes()));

        if (sqlConnector != null) {
            Status st = delete(lvl, studyUid, seriesUid, sopUid, this);
            try{
                DefaultEventRecorder.getRecorderInstance().addEvent(
                                                                    DateUtil.today(),                  //Event Date
                                                                    DateUtil.now(),                    //Event Time
                                                                    "DELETE",                          //Event Type         
                                                                    "N-DELETE",                        //Event Detail
                                                                    "Delete instances request",        //Event Doc
                                                                    pName,                             //Operator                                                                  
                                                                    this.hisAddress.toString(),        //Issued by
                                                                    mi.getString("[0x0010][0x0010]", "").trim(),  //Patient Name          
                                                                    mi.getString("[0x0010][0x0020]", "").trim(), //Patient ID          
                                                                    mi.getString("[0x0010][0x0030]", "").trim(), //Patient DOB          

                                                                    mi.getString("[0x0008][0x0080]", "").trim(), //Institution

                                                                    mi.getString("[0x0008][0x0050]", "").trim(), //Accession Number

                                                                    mi.getString("[0x0020][0x0010]", "").trim(), //Study ID
                                                                    studyUid,
                                                                    seriesUid,
                                                                    sopUid,

                                                                    dm.getCalledAE(),                  //Affected AE
                                                                    dm.getCallingAE(),                  //Performed AE
                                                                    st.toString());                     //Result
               
            }catch (Exception e) {
                NCaseUI.trace("DicomCacheService", "dicomDelete record Event Failed:" + e, 3);
            }
            
            return st;
                
        }
        
        String studyRootDir	= (this.studyRoot != null
                      ? this.studyRoot			// Use local copy to provide alternate cache
                      : NCaseUI.getLocalStudyRoot());	// Use global factory cache
        
        return new ArchiveFS(studyRootDir).delete(lvl, studyUid, seriesUid, sopUid, this);
    }
    
    public boolean dicomNSet(DicomMessage dm) throws DicomException {
        
        if (this.sqlConnector == null) {
            setErrorComment("NSET only for db");
            return false;
        }
        MessageItem mi = dm.getObjectMessage();
        String level = mi.getString("[0x0008][0x0052]", "NONE").trim();
        if (!"STUDY".equals(level) && !"SERIES".equals(level)) {
            setErrorComment("Unsupported NSET level:" + level);
            return false;
        }
        String studyUid = mi.getString("[0x0020][0x000d]", "").trim();
        if (studyUid.length() < 1 || !DicomDict.isUID(studyUid)) {
            setErrorComment("NSET invalid study uid:" + studyUid);
            return false;
        }
        String status = null;
        String seriesUid = null;
        if ("SERIES".equals(level)) {
            status = mi.getString("[0x0100][0x0410]"); // SOP Instance Status
            seriesUid = mi.getString("[0x0020][0x000e]", "").trim();
            if (!DicomDict.isUID(seriesUid)) {
                setErrorComment("NSET invalid series uid:" + seriesUid);
                return false;
            }
        } else { // must be STUDY
            status = mi.getString("[0x0032][0x000a]"); // Study Status ID
        }
        if (status == null) {
            setErrorComment("NSET invalid study status id:" + status);
            return false;
        }
        Connection conn = null;
        try {
            conn = sqlConnector.openConnection();
        } catch (Exception x) {
            setErrorComment("NSET no db:" + x);
            return false;
        }
        try {
            PreparedStatement sqls;
            if ("SERIES".equals(level)) {
                sqls = conn.prepareStatement("UPDATE SeriesLevel SET Priv=?"
                             + " WHERE StuParent=?"
                             + " AND SerInsUID=?");
                sqls.setString(1, status.trim());
                sqls.setString(2, studyUid);
                sqls.setString(3, seriesUid);
            } else {
                sqls = conn.prepareStatement("UPDATE StudyLevel SET Priv=?"
                             + " WHERE StuInsUID=?");
                sqls.setString(1, status.trim());
                sqls.setString(2, studyUid);
            }
            sqls.execute();
            
        } catch (Exception x) {
            try {
                conn.close();
            } catch (Exception x2) {
            }
            setErrorComment("NSET db update failed:" + x);
            return false;
        }
        
        try {
            conn.close();
        } catch (Exception x) {
        }
        return true;
	}

    public boolean dicomEdit(DicomMessage dm) throws DicomException {

        if (getDebug()) {
            NCaseUI.trace("DicomCacheService", "Edit Started " + dm, 99);
        }

        DicomFileEditor reader = new DicomFileEditor(dm, false);
        reader.addEditListener(this);
        reader.start();
        
        while (reader.isAlive()) {
			try {
				Thread.sleep(250);
			} catch (Exception e) {
			    setErrorComment(e.toString());
			    return false;
			}
        }
        
        setErrorComment(reader.getError());
        if (reader.getError() == null)
            return true;
        return false;
    }
    
    protected String printEnv(DicomMessage dm) {
        return printEnv(dm, null);
    }
    
    protected String printEnv(DicomMessage dm, String defaultMoveTo) {
        String r = "\tdisk=" + dm.getCalledAE();
        r += "\n\tfs=" + dm.getCallingAE();
        MessageItem mi = dm.getObjectMessage();
        String v = mi.getString("[0x0008][0x0052]");
        if (v != null) r += "\n\tLevel=" + v;
        v = mi.getString("[0x0010][0x0020]");
        if (v != null) r += "\n\tpid=" + v;
        v = mi.getString("[0x0020][0x0010]");
        if (v != null) r += "\n\tstudy=" + v;
        v = mi.getUID("[0x0020][0x000d]");
        if (v != null) r += "\n\tuid=" + v;
        v = mi.getUID("[0x0020][0x000e]");
        if (v != null) r += "\n\tseries=" + v;
        v = mi.getString("[0x0010][0x0010]");
        if (v != null) r += "\n\tpatient=" + v;
        v = mi.getUID("[0x0008][0x0018]");
        if (v != null) r += "\n\tsop uid=" + v;
        v = mi.getUID("[0x0008][0x0016]");
        if (v != null) r += "\n\tsop class=" + v;
        String moveTo = dm.getServiceMessage().getString("[0x0000][0x0600]");
        if (moveTo == null)
            moveTo = defaultMoveTo;
        if (moveTo != null) r += "\n\tmove to AE=" + moveTo;
        return r;
    }

	
    /**
     * Return the DIMSE reply PDU for a list request.
     * @return the reply PDU
     * @param message the request
     * @param ok false to reply without a data set
     * @param status status passed to the DIMSE reply; 0 also adds a command status
     */

    protected DicomPDU makeListResponsePDU(DicomMessage message,
					 boolean ok,
					 int status) throws DicomException {
    	
	MessageItem message2=makeDIMSEReply(0x8020,message.getServiceMessage().getShort("[0x0000][0x0110]"),
			status,null);

	message2.putValue("[0x0000][0x0002]",message.getServiceMessage().getValue("[0x0000][0x0002]"));
	// If bad status requested return just a DIMSE reply
	if (!ok) message2.addShort("[0x0000][0x0800]",0x102);
	if (status==0) {
		// Success when ok, otherwise pending
		if (ok) message2.addShort("[0x0000][0x0900]",0);
		else message2.addShort("[0x0000][0x0900]",0xFF00);
    	}
	DicomPDU pdu=new DicomPdvPDU(message,message2);
	// Byte 5 of the PDU is set to 0x03 here, while C-FIND object replies use 2.
	pdu.data[5]=0x03;
	return pdu;
    }

    /**
    * Return the DIMSE reply PDU for a delete request.
    * @param message the request
    * @param ok false to reply without a data set
    * @param status status passed to the DIMSE reply; 0 also adds a command status
    */
    protected DicomPDU makeDelResponsePDU(DicomMessage message,
					 boolean ok,
					 int status) throws DicomException {
			    	
	MessageItem message2=makeDIMSEReply(0x8150,message.getServiceMessage().getShort("[0x0000][0x0110]"),
				status,null);

	message2.putValue("[0x0000][0x0002]",message.getServiceMessage().getValue("[0x0000][0x0002]"));

		
	// If bad status requested return just a DIMSE reply
	if (!ok) message2.addShort("[0x0000][0x0800]",0x102);
	if (status==0) {
		// Success when ok, otherwise pending
		if (ok) message2.addShort("[0x0000][0x0900]",0);
		else  message2.addShort("[0x0000][0x0900]",0xFF00);
    	}
	DicomPDU pdu=new DicomPdvPDU(message,message2);
	pdu.data[5]=0x03;
	return pdu;
	
    }
 
    /**
    * Return the DIMSE reply PDU for an EDIT request.
    * @param message the request
    * @param ok false to reply without a data set
    * @param status value of (0000,1020)
    * @param lastId value of (0000,1021)
    */
    protected DicomPDU  makeEditResponsePDU(DicomMessage message,
					 boolean ok,
					 int status,
					 int lastId) throws DicomException {
    	
	MessageItem message2=makeDIMSEReply(0x8120,message.getServiceMessage().getShort("[0x0000][0x0110]"),
			0x0000,!ok,message);
	// Status and last ID are sent as (0000,1020) and (0000,1021); the reply status passed to
	// makeDIMSEReply is always 0.
	message2.addShort("[0x0000][0x1020]", status);
    	message2.addShort("[0x0000][0x1021]", lastId);
		
	return new DicomPdvPDU(message,message2);	
    }

    /**
     * Send the EDIT response PDU.
    */
    protected void  sendEditResponsePDU(DicomMessage message,
					 boolean ok,
					 int status,
					 int lastId) throws DicomException {
    	
	DicomPDU pdu=makeEditResponsePDU(message,ok,status,lastId);
      	pdu.writePDU(stream);    	
    	if (getDebug()==true) System.out.println("DicomService Sent EDIT response");
    }

    /**
    * Build a single C-FIND response holding the given UID at the query level
    * of the request.
    * @param uid series UID on the SERIES level, otherwise used as study ID and study UID
    */
     protected DicomPDU makeListObjectPDU(DicomMessage message,String uid) throws DicomException {
	     MessageItem message2=makeFindMessageReply(message.getObjectMessage());
	     String level=message.getObjectMessage().getString("[0x0008][0x0052]").trim();
	     message2.addString("[0x0008][0x0052]",level);
	     // Anything other than SERIES is answered with the same value as both study ID and study
	     // UID.
	     if (level.equals("SERIES")) {
		 // Series UID
		 message2.addString("[0x0020][0x000e]",uid);
	     } else {
		 // Study ID
		 message2.addString("[0x0020][0x0010]",uid);
		 // Study UID
		 message2.addString("[0x0020][0x000d]",uid);
	     }

	     if (getDebug()==true) System.out.println("FIND-RSP["+level+"]=\n"+message2.toString());
	     DicomPDU pdu=new DicomPdvPDU(message,message2);
	     pdu.data[5]=2;
	     return pdu;
     }
    
    /**
    * Build the C-FIND response for entry n of the list. Each requested key
    * is filled from a fixed response, from the list entry or from the request;
    * on SERIES and IMAGE level an icon image sequence is returned if asked for.
    */
    protected DicomPDU makeListObjectPDU(DicomMessage message,DefaultListModel list, int n) throws DicomException  {
	    String uid=null;
	    
    	try {
    		// Any failure, such as n out of range or an element that isn't a String, is reported
    		// as a missing element.
    		uid=(String)list.getElementAt(n);
    	} catch (Exception ex) {
    		throw new DicomException("makeListObjectPDU: No such element");
    	}
	    MessageItem request=message.getObjectMessage();
    	MessageItem message2=makeFindMessageReply(request);
    	int charSetFixed=0;

    	// The charset set for the calling AE wins over the global dicomservice.charset.
    	String charSet=NCaseUI.getString("dicomservice.charsets["+message.getCallingAE()+"]",
		NCaseUI.getString("dicomservice.charset"));
		// "*" or no setting at all leaves the charset open, so the name check below may still
		// switch to UTF-8.
		if (charSet!=null&&!"*".equals(charSet)) {
			message2.addString("[0x0008][0x0005]",charSet);
			message2.setCharSet(new DicomCharsets(charSet).getPrimary());
			charSetFixed=1;
		}

    	String level=request.getString("[0x0008][0x0052]").trim();
    	message2.addString("[0x0008][0x0052]",level);
    	
    	try {
    	int idx=0;
    	// Runs until getKeyAt goes past the last key
    	while (true) {
    		String keyName=request.getKeyAt(idx);
    		// Keys in element 0x0000 or 0x0001 are skipped and not copied to the reply.
    		if (keyName.endsWith("[0x0000]")) idx++;
    		else if (keyName.endsWith("[0x0001]")) idx++;
    		else {
    			if (keyName.equals("[0x0008][0x0052]")) {
    				// Level has been filled in already
    				idx++;
    				continue;
    			}
    			if (charSetFixed==1&&keyName.equals("[0x0008][0x0005]")) {
    				// Configured character set already declared
    				idx++;
    				continue;
    			}
    			if (("SERIES".equals(level)||"IMAGE".equals(level))&&
    					"[0x0088][0x0200]".equals(keyName)) {
    				// Reply with image icon if possible
    				idx++;

    				String imageUID=null;
    				String seriesUID=null;
    				String studyUID=null;

    				// Returned on all query types
    				studyUID=request.getString("[0x0020][0x000d]");
    				if ("SERIES".equals(level)) {
    					seriesUID=list.getFieldValue(uid,"Series UID");
    				}else {
    					// Assume image
    					seriesUID=request.getString("[0x0020][0x000e]");
    					imageUID=list.getFieldValue(uid,"Image UID");
    				}

    				// Generate sequence from existing file
    				if ("1.2.826.0.1.3680043.2.526".equals(message.getImplementation())) {
    					Sequence seq=getImageIconSequence(studyUID,seriesUID,imageUID,128,true);
    					if (seq!=null) {
    						message2.putValue(keyName,seq.getBytes());
    					} else {
    						message2.putValue(keyName,new byte[0]);
    					}
    				} else {
    					Sequence seq=getImageIconSequence(studyUID,seriesUID,imageUID,64,false);
    					if (seq!=null) message2.putValue(keyName,seq.getBytes());
    					else message2.putValue(keyName,new byte[0]);    					
    				}
    				continue;
    			}
    			// Map the key through the lookup table, then check for a fixed response
 				String keyName2=
 					NCaseUI.getString("DicomService.FindLut."+keyName,keyName);
 				if (getDebug()&&!keyName2.equals(keyName)) {
 					System.out.println("DicomCacheService C-FIND lookup for "+keyName+" is "+keyName2);
 				}
 				// A configured fixed value wins over any value from the list entry.
 				String value=NCaseUI.getString("DicomService.find."+keyName2);
 				if (value!=null) {
 					if (getDebug()) System.out.println("DicomCacheService found fixed C-FIND reponse for "
 							+keyName+"("+keyName2+")="+value);
 				} else {
 					// Take the value from the list entry
 					if (!("[0x0008][0x0061]".equals(keyName2)||
 							("[0x0008][0x0060]".equals(keyName2)&&"STUDY".equals(level)))) {
 						if ("[0x0008][0x0054]".equals(keyName2)) {
 							// Part of the AEs field before the '/'
 							value=list.getFieldValue(uid,"AEs");
 							if (value!=null) {
 								// pos>0 leaves a value without a '/', or starting with one,
 								// unchanged, so the whole AEs field is returned.
 								int pos=value.indexOf("/");
 								if (pos>0) value=value.substring(0,pos);
 							}
 						} else if ("[0x0040][0x0241]".equals(keyName2)) {
 							// Part of the AEs field after the '/'
 							value=list.getFieldValue(uid,"AEs");
 							if (value!=null) {
 								int pos=value.indexOf("/");
 								if (pos>0) value=value.substring(pos+1);
 							}
 						} else {
 							// Default get mapped field
 							value=list.getFieldValue(uid,keyName2);
 						}
 					} else {
						// Modalities are stored comma separated
						value=list.getFieldValue(uid,"[0x0008][0x0061]");
						if (value!=null) value=value.replace(',','\\');
					}
    			}
				byte[] reqField=request.getValueAt(idx);
				if (reqField!=null&&reqField.length>0&&getDebug()) {
					System.out.println("Find match @"+keyName+"("+keyName2+")="+new String(reqField)+"/"+value);
				}
 				if (value!=null) {
 					// Reformat in case it differs from the stored format
					if (DicomDict.isDate(keyName2)) {
						value=NCaseUI.getNormalizedDate(value,null);
					} else if (DicomDict.isTime(keyName2)) {
						value=NCaseUI.getNormalizedTime(value);
					} else if (DicomDict.isName(keyName2)&&charSetFixed==0&&NCaseUI.getBoolean("dicomservice.useutf[" +
							message.getCallingAE()+"]",NCaseUI.getBoolean("dicomservice.useutf",true))) {
						// Switch to UTF-8 if the name holds any non-ASCII character
						for (int i=0; i<value.length();i++) {
							int c=value.charAt(i);
							// Control characters below 0x20 count as well as anything above 0x7F;
							// one such character is enough to set the reply charset for the whole
							// response.
							if ((c<0x20||(c)>0x7F)) {
								message2.addString("[0x0008][0x0005]","ISO_IR 192");
								message2.setCharSet("utf-8");
								break;
							}
						}
					}
					// US keys are sent as binary shorts; text that won't parse as an int gives a
					// zero-length value instead of failing the response.
					if ("US".equals(DicomDict.getDicomType(keyName2))) {
						try {
							message2.addShort(keyName,Integer.parseInt(value));
						} catch (Exception ex) {
							// Insert a 0 length match if can't parse
							message2.putValue(keyName,new byte[0]);
						}
					} else {
						message2.addString(keyName,value);
					}
				} else {
 					// Private tags requested in the reponse
 					if ((DicomDict.getDicomGroup(keyName)&1)!=0) {
 						if (NCaseUI.getBoolean("DicomService.stripPrivatesInCFind",true)) {
 							if (getDebug()) NCaseUI.trace("DicomCacheService","strip private tag "+keyName+" from C-FIND response",99);
 							message2.deleteValue(keyName);
 						} else if (NCaseUI.getBoolean("DicomService.preservePrivatesInCFind",true)) {
 							byte[] ref=request.getValue(keyName);
 							if (ref==null) ref=new byte[0];
 							if (getDebug()) NCaseUI.trace("DicomCacheService","preserve private tag "+keyName+" in C-FIND response",99);
 							message2.putValue(keyName,ref);
 						} else {
 							// Tag degrades to just return match of zero length
 							if (getDebug()) NCaseUI.trace("DicomCacheService","send empty reponse to private tag "+keyName+" in C-FIND response",99);
 							message2.putValue(keyName,new byte[0]);
 						}
 					} else {
 						// For a non-private tag where no value was fixed or looked up
 						// reply with the requested value or a zero-length value
 						byte[] ref=request.getValue(keyName);
 						if (ref!=null&&ref.length>0) message2.putValue(keyName,ref);
 						else message2.putValue(keyName,new byte[0]);
 					}
 				}
 				idx++;
	       	}
    	}
    	} catch (ArrayIndexOutOfBoundsException ex) {
    		// End of the requested keys
    	} catch (Exception ex) {
    		// Other failures end the key loop early; the keys filled in so far are still sent.
    		System.out.println("DicomCacheService unexpected end of list="+ex);
    		ex.printStackTrace();
    	}

    	// Group lengths are removed when the request came without them, so the reply matches the
    	// request's form.
    	if (!request.hasGroupLengths()) {
    		if (getDebug()) NCaseUI.trace("DicomCacheService","C-FIND response remove group lengths",99);
    		message2.removeGroupLengths();
    	}

    	if (getDebug()==true) System.out.println("FIND-RSP["+level+"]=\n"+message2.toString());    	
    	DicomPDU pdu=new DicomPdvPDU(message,message2);
    	pdu.data[5]=2;
    	return pdu;
    }


    protected String readStdout(InputStream io) {
	// Bytes are gathered in 4096-byte blocks and decoded with the platform charset; a read
	// exception is treated as end of stream.
	String str="";
	byte[] data=new byte[4096];
	int cnt=0,len=data.length;
	int value=0;
	while (true) {
	    try {
		value=io.read();
	    }   catch (Exception ex) {
		value=-1;
	    }
	    if (value==-1) break;
	    data[cnt++]=(byte)value;
	    if (cnt==len) {
		// Each block is decoded on its own, so a multi-byte character split across a block
		// boundary is decoded in two pieces.
		str=str+(new String(data,0,cnt));
		cnt=0;
            }
	}
	str+=new String(data,0,cnt);
	return str;
   }

	protected boolean doStore(String callingAE,String key,String name) throws DicomException {
          DicomStoreListener lis = getStoreListener();
          // Without a store listener no store can be performed, so the request fails.
          if (lis==null) throw new DicomException("DicomCacheService: MOVE not valid");
          return lis.doStoreRequest(callingAE,key,name);
        }


	/**
	 * Adds an image file to the image, series and study indexes of its
	 * image, series and study folders.
	 * @param absolutePath path of the image file
	 * @param header header of the image
	 */
	protected void addImageIndex(String absolutePath, MessageItem header) throws IOException {
		
		if (getDebug()) NCaseUI.trace("DicomCacheService","addImageIndex...",99);
		
		// All three index files are updated under the same source lock, so concurrent stores can't
		// interleave their updates to the same index.
		synchronized (NCaseUI.getSourceLock("localhost")) {
			
			if (getDebug()) NCaseUI.trace("DicomCacheService","addImageIndex has lock",99);
			
			File f=(new File(absolutePath)).getParentFile();
			// The image folder is created if missing; a failed mkdirs is only traced, and the
			// later table writes may then fail.
			if (!f.exists()||!f.isDirectory()) {
				NCaseUI.trace("DicomCacheService","localDBUpdate before file written @ "+f,3);
				try {
					f.mkdirs();
				} catch (Exception ex) {
					NCaseUI.trace("DicomCacheService","localDBUpdate create folder error:"+ex+" @"+f,3);
				}
			}
			Hdr imageTable=getTable(f.getPath()+NCaseUI.getFileSeparator()+"imagedb.hd");
			String imageHeader=makeImageDBEntry(header);
			String key=header.getUID("[0x0008][0x0018]");
			if (key==null) {
				key=(new File(absolutePath)).getName();
				// Without a SOP Instance UID the file name is the key, cut before the first
				// ".dcm"; "abc.dcm" gives "abc".
				int pos=key.indexOf(".dcm");
				if (pos>0) key=key.substring(0,pos);
			}
			imageTable.put(key,imageHeader);
			imageTable.flush();
			
			// Series folder
			f=f.getParentFile();
			Hdr seriesTable=getTable(f.getPath()+NCaseUI.getFileSeparator()+"seriesdb.hd");
			String seriesHeader=makeSeriesDBEntry(header);
			key=header.getUID("[0x0020][0x000e]");
			// Without a Series UID the image folder name is the series key.
			if (key==null) key=(new File(absolutePath)).getParentFile().getName();
			seriesTable.put(key,seriesHeader);
			seriesTable.flush();
			
			// Study folder
			f=f.getParentFile();
			Hdr studyTable=getTable(f.getPath()+NCaseUI.getFileSeparator()+"studydb.hd");
			String studyHeader=null;
			key=header.getUID("[0x0020][0x000d]");
			// The existing study row is passed in so makeStudyDBEntry can merge with it; with no
			// Study UID there is nothing to look up, and the study folder name becomes the key.
			if (key!=null) studyHeader=(String)studyTable.get(key);
			// The study path is the name of the study folder's parent and the study folder's own
			// name, joined by '/'.
			studyHeader=makeStudyDBEntry(header,f.getParentFile().getName()+"/"+f.getName(),studyHeader);
			if (key==null) key=(new File(absolutePath)).getParentFile().getParentFile().getName();
			studyTable.put(key,studyHeader);
			studyTable.flush();
		}
	}
	
	protected Hdr getTable(String table) throws IOException {
		Hdr existingTable=null;
		// A missing index file gives an empty table that keeps its path, so flush can write it at
		// that path.
		if ((new File(table)).exists()) existingTable=new Hdr(table);
		else {
			existingTable=new Hdr();
			existingTable.path=table;
		}
		return existingTable;
	}
	
	/**
	 * Builds a row of the image folder's index:<br>
	 *<ul>
	 *	<li>Instance Number
	 *	<li>Cols
	 *	<li>Rows
	 *	<li>#Frames
	 *	<li>SOP Instance UID
	 *	<li>Image ID
	 *</ul>
	 */
	protected String makeImageDBEntry(MessageItem messageItem) {
		// Unobfuscate the data if already there
		String x;
		String x0;
		// When a (0007,0005) value is present, the row is built from the item parsed out of it; if
		// parsing fails, the outer header is used.
		byte[] obfus=messageItem.getValue("[0x0007][0x0005]");
		if (obfus!=null) {
			try {
				messageItem=new MessageItem(obfus,0,true,false,false,false);
			} catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","makeImageDBEntry.unobfuscate failed:"+ex,3);
			}
		}
		x0=messageItem.getString("[0x0020][0x0013]");
		// Instance Number and Number of Frames default to "1" when missing; a getString that
		// returns the text "null" is treated as missing.
		if (x0==null||"null".equals(x0)) x0="1";
		// Each field is padded to a fixed width, 5+5+5+5+80+32 = 132 characters, so fields are
		// found by position.
		x=ListFields.padField(x0.trim(),5);
		x+=ListFields.padField(""+messageItem.getShort("[0x0028][0x0011]"),5);
		x+=ListFields.padField(""+messageItem.getShort("[0x0028][0x0010]"),5);
		x0=messageItem.getString("[0x0028][0x0008]");
		if (x0==null||"null".equals(x0)) x0="1";
		x+=ListFields.padField(x0.trim(),5);
		x+=ListFields.padField(messageItem.getUID("[0x0008][0x0018]"),80);
		x0=messageItem.getString("[0x0054][0x0400]");
		if (x0==null||"null".equals(x0)) x0="";
		x+=ListFields.padField(x0.trim(),32);
		return x;
	}
	
	/**
	 * Builds a row of the series folder's index:<br>
	 *<ul>
	 *	<li>Description
	 *	<li>Modality
	 *	<li>Series UID
	 *	<li>(empty)
	 *	<li>Requested procedure description
	 *	<li>Body part
	 *	<li>Date
	 *	<li>Time
	 *</ul>
	 * @param messageItem the image header
	 */
	protected String makeSeriesDBEntry(MessageItem messageItem) {
		// Unobfuscate the data if already there
		String x;
		String x0;
		byte[] obfus=messageItem.getValue("[0x0007][0x0005]");
		if (obfus!=null) {
			try {
				messageItem=new MessageItem(obfus,0,true,false,false,false);
			} catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","makeSeriesDBEntry.unobfuscate failed:"+ex,3);
			}
		}
		x=messageItem.getString("[0x0008][0x103e]");
		if (x==null||"null".equals(x)) x="";
		x=ListFields.padField(x.trim(),30);
		x0=messageItem.getString("[0x0008][0x0060]");
		// Modality defaults to "OT" when missing.
		if (x0==null||"null".equals(x0)) x0="OT";
		x+=ListFields.padField(x0.trim(),10);
		// Widths are 30, 10, 100, 200 (empty), 20, 20, 10, 10, 400 characters in all.
		x+=ListFields.padField(messageItem.getUID("[0x0020][0x000e]"),100);
		x+=ListFields.padField(null,200);
		x0=messageItem.getString("[0x0032][0x1060]");
		if (x0==null||"null".equals(x0)) x0="";
		x+=ListFields.padField(x0.trim(),20);
		x0=messageItem.getString("[0x0018][0x0015]");
		if (x0==null||"null".equals(x0)) x0="";
		x+=ListFields.padField(x0.trim(),20);
		x0=messageItem.getString("[0x0008][0x0021]");
		if (x0==null||"null".equals(x0)) x0="";
		x+=ListFields.padField(x0.trim(),10);
		x0=messageItem.getString("[0x0008][0x0031]");
		if (x0==null||"null".equals(x0)) x0="";
		x+=ListFields.padField(x0.trim(),10);
		return x;
	}
	
	/**
	 * Builds a row of the study folder's index without a previous entry.
	 */
	protected String makeStudyDBEntry(MessageItem messageItem,String path) {
		return makeStudyDBEntry(messageItem,path,null);
	}


    protected String makeStudyDBEntry(MessageItem msg, String root, String forcedModality) {
        // When this tag carries a value, that value is parsed as a whole replacement message and
        // all later fields are read from it. If parsing fails, the trace is logged and the message
        // passed in is used unchanged.
        byte[] uv = msg.getValue("[0x0007][0x0005]");
        if (uv != null) {
            try {
                msg = new MessageItem(uv, 0, true, false, false, false);
            } catch (Exception e) {
                NCaseUI.trace("DicomCacheService", "makeStudyDBEntry.unobfuscate failed:" + e, 3);
            }
        }
        String tempString;
        tempString = msg.getName("[0x0010][0x0010]", "");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        // Only the text before the first comma is kept. For example, "SMITH,JOHN" becomes "SMITH".
        int split = tempString.indexOf(",");
        if (split >= 0) {
            tempString = tempString.substring(0, split);
        }
        tempString = escapeAllUnicode(tempString);
        tempString = ListFields.padField(tempString, 30);
        // Builds one fixed-width study record in a fixed column order: name 30, patient id 22,
        // study id 20, accession 20, date 10, sex 4, birth date 11, study UID 100, modality 20,
        // institution 50, root 40, then 20, 64, status 16, time 12, 6 and 6. addPatientStudyRoots
        // reads the patient id at columns 30-52, so widths ahead of it must not change.
        String columnEntry = tempString;
        tempString = msg.getString("[0x0010][0x0020]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 22);
        tempString = msg.getString("[0x0020][0x0010]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 20);
        tempString = msg.getString("[0x0008][0x0050]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 20);
        tempString = msg.getString("[0x0008][0x0020]");
        if (tempString == null || "null".equals(tempString)) {
            // Missing study and birth dates fall back to eight zeros rather than blanks, so the
            // date columns always hold something.
            tempString = "00000000";
        }
        columnEntry += ListFields.padField(tempString.trim(), 10);
        tempString = msg.getString("[0x0010][0x0040]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 4);
        tempString = msg.getString("[0x0010][0x0030]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "00000000";
        }
        columnEntry += ListFields.padField(tempString.trim(), 11);
        tempString = msg.getUID("[0x0020][0x000d]");
        columnEntry += ListFields.padField(tempString, 100);
        tempString = msg.getString("[0x0008][0x0060]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        // The forced modality list is used only when a forcedModality is given and the message has
        // a non-blank modality. Otherwise the raw modality is written.
        if (forcedModality != null && tempString.trim().length() > 0) {
            try {

                LocalDataBase ldb = new LocalDataBase();
                ldb.initFields();
                boolean found = false;
                // The list looked up under forcedModality is read as comma-separated modality
                // codes and compared without regard to case.
                String lv = ldb.getFields().getFieldValue(forcedModality, "Modalities");
                if (lv != null) {
                    StringTokenizer st = new StringTokenizer(lv, ",");
                    while (st.hasMoreTokens()) {
                        if (tempString.equalsIgnoreCase(st.nextToken())) {
                            found = true;
                            break;
                        }
                    }
                    if (found == false) {
                        //The modality is not in the forced modality list
                        //PT exams are listed first
                        if ("PT".equalsIgnoreCase(tempString)) {
                            columnEntry += ListFields.padField("PT," + lv, 20);
                        } else {
                            columnEntry += ListFields.padField(lv + "," + tempString, 20);
                        }
                    } else {
                        //We need to use the forced modality list
                        columnEntry += ListFields.padField(lv, 20);
                    }
                } else {
                    //We can just list this modality by itself
                    columnEntry += ListFields.padField(tempString.trim(), 20);
                }
            } catch (Exception e) {
                //Use the modality because of some error
                columnEntry += ListFields.padField(tempString.trim(), 20);
            }
        } else {
            //Just use whatever modality we've got
            columnEntry += ListFields.padField(tempString.trim(), 20);

        }


        tempString = msg.getString("[0x0008][0x0080]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 50);
        columnEntry += ListFields.padField(root, 40);
        tempString = msg.getString("[0x0032][0x1060]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 20);
        tempString = msg.getString("[0x0008][0x1030]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 64);
        // The status column is always written as COMPLETED.
        columnEntry += ListFields.padField("COMPLETED", 16);
        tempString = msg.getString("[0x0008][0x0030]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 12);
        tempString = msg.getString("[0x0020][0x1206]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString, 6);
        tempString = msg.getString("[0x0020][0x1208]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString, 6);
        return columnEntry;
    }

    /**
     * Turns the identifier of an incoming find request into a map from tag to filter value. Only
     * the tags in the list below are kept. A blank value means the key is present with no filter.
     */
    protected Hashtable makeQuery(DicomMessage quest) {
        MessageItem msg = quest.getObjectMessage();
        String uv;
        Hashtable rval = new Hashtable();
        int i = 0;
        try {
            // runs until getKeyAt fails past the last key
            while (true) {
                // The index is incremented here, so the value for this key is read at i - 1 below.
                // The loop ends only when getKeyAt throws past the last key, and the empty catch
                // turns that into a normal return.
                uv = msg.getKeyAt(i++);
                //Translate externally used values
                String tempName = NCaseUI.getString("DicomService.FindLut." + uv);
                if (tempName != null) {

                    if (getDebug()) {
                        System.out.println("DicomCacheService Query Translation " + uv + "=>" + tempName);
                    }
                    uv = tempName;
                }

                if (!(uv.equals("[0x0010][0x0010]")
                        || uv.equals("[0x0010][0x0020]")
                        || uv.equals("[0x0010][0x0030]")
                        || uv.equals("[0x0010][0x0040]")
                        || uv.equals("[0x0010][0x1000]")
                        || uv.equals("[0x0010][0x1040]")
                        || uv.equals("[0x0010][0x1001]")
                        || uv.equals("[0x0010][0x2154]")
                        || uv.equals("[0x0008][0x0050]")
                        || uv.equals("[0x0008][0x0054]")
                        || uv.equals("[0x0020][0x0010]")
                        || uv.equals("[0x0020][0x000d]")
                        || uv.equals("[0x0008][0x0020]")
                        || uv.equals("[0x0008][0x0030]")
                        || uv.equals("[0x0020][0x1206]")
                        || uv.equals("[0x0020][0x1208]")
                        || uv.equals("[0x0032][0x000a]")
                        || uv.equals("[0x0008][0x0060]")
                        || uv.equals("[0x0008][0x0061]")
                        || uv.equals("[0x0008][0x0080]")
                        || uv.equals("[0x0008][0x1030]")
                        || uv.equals("[0x0018][0x0015]")
                        || uv.equals("[0x0032][0x1060]")
                        || uv.equals("[0x0008][0x0090]")
                        || uv.equals("[0x0008][0x103e]")
                        || uv.equals("[0x0020][0x000e]")
                        || uv.equals("[0x0020][0x0011]")
                        || uv.equals("[0x0040][0x0241]")
                        || uv.equals("[0x0020][0x1209]")
                        || uv.equals("[0x0088][0x0200]")
                        || uv.equals("[0x0008][0x0012]")
                        || uv.equals("[0x0008][0x0013]")
                        || uv.equals("[0x0028][0x0011]")
                        || uv.equals("[0x0028][0x0010]")
                        || uv.equals("[0x0028][0x0008]")
                        || uv.equals("[0x0054][0x0400]")
                )) {
                    continue;
                }
                String sv = "";
                byte[] mv = msg.getValueAt(i - 1);
                // A blank value never replaces an entry already present. This keeps a real filter
                // from being wiped out by a second, empty mapping to the same tag.
                if (mv.length == 0) {
                    if (rval.containsKey(uv)) {
                        System.out.println("DicomCacheService Find translation to " + uv + " already in " +
                                "Search terms - blank value skipped");
                        continue;
                    }
                    rval.put(uv, sv);
                    continue;
                }

                sv = new String(mv).trim();
                Object ov = rval.get(uv);

                if (ov == null) {
                    rval.put(uv, sv);
                    continue;
                }

                String ovs = (String) ov;
                // A blank entry stored earlier is upgraded by the first non-blank value. After
                // that, the first non-blank value wins and any differing value is traced and
                // dropped.
                if (ovs.length() < 1) {
                    rval.put(uv, sv);
                    continue;
                }

                if (!ovs.equals(sv)) {
                    NCaseUI.trace("DicomCacheService", "makeQuery - the Find Tag Mapping for " + uv
                            + " results in two filter values. In as " + ov + ", new value is " +
                            sv + " Ignoring new value", 3);
                    continue;
                }
            }
        } catch (Exception e) {
        }

        return rval;
    }

    protected void closeFind(DicomMessage as, int maxlen) {
        try {
            DicomPDU crqpdu = makeListResponsePDU(as, true, maxlen);
            crqpdu.writePDU(stream);
            if (getDebug())
                NCaseUI.trace("DicomCacheService", "closeFind OUT >>" + crqpdu.toString(), 99);
        } catch (Exception e) {
            NCaseUI.trace("DicomCacheService", "closeFind: " + e, 2);
        }
    }

    /** The files a C-GET sends: those of findLocalSOPInstances (the archive's version walks every series of a study). */
    protected String[] findMoveInstances(MessageItem u) throws DicomException {
        return findLocalSOPInstances(u);
    }

    /**
     * Resolves the study and then the series directory on local storage. It returns every .dcm or
     * .dcm.gz file in the series when the message has no image UID, or the single matching file
     * when it does. Every failure to resolve is raised as a DicomException.
     */
    protected String[] findLocalSOPInstances(MessageItem u) throws DicomException {
        String su = u.getUID("[0x0020][0x000d]");
        su = NCaseUI.uidToDirectory(su);
        if (su == null) {
            throw new DicomException("DicomCacheService: findLocalSOPInstances null Study UID");
        }
        String seruid = u.getUID("[0x0020][0x000e]");
        seruid = NCaseUI.uidToDirectory(seruid);
        if (seruid == null) {
            throw new DicomException("DicomCacheService: findLocalSOPInstances null Series UID");
        }
        File sp = null;
        String sstr = findLocalStudy(su);
        if (sstr == null) {
            throw new DicomException("DicomCacheService: findLocalSOPInstances Study not Found");
        }
        // Depth 0 checks the study directory itself and its immediate subdirectories only.
        sstr = findPath(sstr, seruid, 0);
        // A series stored under another called AE (a report to RIS.REPORTS) is in that AE's folder
        // of the study: root/AE/caller/study/series.
        String[] roots = (studyRoot != null) ? new String[] { studyRoot } : NCaseUI.getLocalStorageRoots();
        for (int i = 0; sstr == null && i < roots.length; i++) {
            sstr = findPath(roots[i].startsWith("file:/") ? roots[i].substring(6) : roots[i], seruid, 3);
        }
        if (sstr == null) {
            throw new DicomException("DicomCacheService: findLocalSOPInstances Series not Found");
        }
        String[] slist = null;
        String imguid = u.getUID("[0x0008][0x0018]");
        imguid = NCaseUI.uidToFilename(imguid);
        if (imguid == null) {
            try {
                sp = new File(sstr);
                File[] sa = sp.listFiles();
                Vector slv = new Vector();
                for (int i = 0; i < sa.length; i++) {
                    if (!(sa[i].toString().endsWith(".dcm") || sa[i].toString().endsWith(".dcm.gz")))
                        continue;
                    slv.addElement(sa[i].toString());
                }

                slist = new String[slv.size()];
                for (int i = 0; i < slv.size(); i++) {
                    slist[i] = (String) slv.elementAt(i);
                }
            } catch (Exception e) {
                throw new DicomException("DicomCacheService: findLocalSOPInstances List Series:" + e);
            }
        } else {
            String fn = findFilePath(sstr, imguid);
            if (fn == null) {
                throw new DicomException("DicomCacheService: findLocalSOPInstances Image not Found");
            }
            slist = new String[1];
            slist[0] = fn;
        }
        return slist;
    }

    /**
     * An explicit studyRoot takes the place of the configured local storage roots. The same rule
     * is used by findLocalStudy and findLocalStudiesForPatient.
     */
    protected void deleteAllStudyRecords(String forcedModality) {
        String[] ar = null;
        if (studyRoot != null) {
            ar = new String[1];
            ar[0] = studyRoot;
        } else {
            ar = NCaseUI.getLocalStorageRoots();
        }
        for (int i = 0; i < ar.length; i++) {
            deleteAllStudyRecords(ar[i], forcedModality);
        }
    }

    protected void deleteAllStudyRecords(String ar, String forcedModality) {
        File fd = null;
        try {
            fd = new File(ar);
            if (!fd.isDirectory())
                return;
            // The scan descends depth-first. Once studydb.hd is found, the loop breaks, so entries
            // later in that directory listing, including subdirectories, are not visited. Any
            // exception quietly ends the scan of this subtree.
            File[] fa = fd.listFiles();
            for (int i = 0; i < fa.length; i++) {
                if (fa[i].isDirectory()) {
                    deleteAllStudyRecords(fa[i].getPath(), forcedModality);
                } else if (fa[i].getName().equals("studydb.hd")) {
                    deleteRecordEndingWith(fa[i].getParentFile(), forcedModality);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * With a database, only the first series and the first image of that series are used. The
     * study directory is taken as the grandparent of that image's stored path, on the layout
     * study/series/file. Without a database, the local file tree is searched instead.
     */
    protected String findStudyPath(String stuid) {
        Connection M = null;
        PreparedStatement s = null;
        ResultSet rs = null;

        String ret = null;
        if (sqlConnector != null) {
            try {
                M = sqlConnector.openConnection();
                s = M.prepareStatement("Select SerInsUID FROM SeriesLevel WHERE StuParent = ?");
                s.setString(1, stuid.trim());
                if (!s.execute()) {
                    return ret;
                }
                rs = s.getResultSet();

                if (!rs.next()) {
                    return ret;
                }
                String seriesid = rs.getString(1);
                s = M.prepareStatement("Select SopInsUID FROM ImageLevel WHERE SerParent = ?");
                s.setString(1, seriesid.trim());
                if (!s.execute()) {
                    return ret;
                }
                rs = s.getResultSet();
                if (!rs.next()) {
                    return ret;
                }
                String imageid = rs.getString(1);
                s = M.prepareStatement("Select Path FROM InstanceTable WHERE ImageUID = ?");
                s.setString(1, imageid);
                if (!s.execute()) {
                    return ret;
                }
                rs = s.getResultSet();
                if (!rs.next()) {
                    NCaseUI.trace("DicomCacheService", "findStudyPath failed: no match found", 2);
                    return ret;
                }
                String petitname = rs.getString(1);
                File f = new File(petitname);
                String parentname = f.getParent();
                f = new File(parentname);
                parentname = f.getParent();
                return parentname;
            } catch (Exception e) {
                NCaseUI.trace("DicomCacheService", "findStudyPath failed: " + e, 2);
            }
        } else {
            //Search locally
            return findLocalStudy(stuid);
        }
        return ret;
    }

    /**
     * Works like findStudyPath but walks every series, using the first image of each. Duplicate
     * study directories are collapsed, and null is returned when nothing is found.
     */
    public String[] findStudyPaths(String stuid) {
        Connection M = null;
        PreparedStatement s = null;
        ResultSet rs = null;
        PreparedStatement t;
        ResultSet et;
        PreparedStatement u;
        ResultSet ut;

        Vector vret = new Vector();
        if (sqlConnector != null) {
            try {
                M = sqlConnector.openConnection();
                s = M.prepareStatement("Select SerInsUID FROM SeriesLevel WHERE StuParent = ?");
                s.setString(1, stuid.trim());
                if (s.execute()) {
                    rs = s.getResultSet();
                    while (rs.next()) {
                        String seriesid = rs.getString(1);
                        t = M.prepareStatement("Select SopInsUID FROM ImageLevel WHERE SerParent = ?");
                        t.setString(1, seriesid.trim());
                        if (t.execute()) {
                            et = t.getResultSet();
                            if (et.next()) {
                                u = M.prepareStatement("Select Path FROM InstanceTable WHERE ImageUID = ?");
                                String imageid = et.getString(1);
                                u.setString(1, imageid);
                                if (u.execute()) {
                                    ut = u.getResultSet();
                                    if (ut.next()) {
                                        String petitname = ut.getString(1);
                                        File f = new File(petitname);
                                        String parentname = f.getParent();
                                        f = new File(parentname);
                                        parentname = f.getParent();
                                        if (!vret.contains(parentname)) {
                                            vret.addElement(parentname);
                                        }
                                    }
                                    try {
                                        ut.close();
                                    } catch (Exception ee) {
                                    }
                                }
                                try {
                                    u.close();
                                } catch (Exception ue) {
                                }
                            }
                            try {
                                et.close();
                            } catch (Exception ee) {
                            }
                        }
                        try {
                            t.close();
                        } catch (Exception te) {
                        }
                    }
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    s.close();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                NCaseUI.trace("DicomCacheService", "findStudyPaths failed: " + e, 2);
            }
        } else {
            //Search locally
            String tstr = findLocalStudy(stuid);
            if (tstr != null) {
                vret.addElement(tstr);
            }
        }
        if (vret.size() < 1) {
            return null;
        }


        String[] smret = new String[vret.size()];
        for (int i = 0; i < vret.size(); i++) {
            smret[i] = (String) vret.elementAt(i);
        }


        try {
            M.close();
        } catch (Exception m) {
        }
        return smret;
    }

    /**
     * Roots are tried in order, and the first one that resolves the study wins.
     */
    protected String findLocalStudy(String stuuid) {
        String[] ar = null;
        if (studyRoot != null) {
            ar = new String[1];
            ar[0] = studyRoot;
        } else {
            ar = NCaseUI.getLocalStorageRoots();
        }
        String tstr = null;
        for (int i = 0; i < ar.length; i++) {
            tstr = findLocalStudy(ar[i], stuuid);
            if (tstr != null)
                break;
        }
        return tstr;
    }


    /**
     * Searches for the studies of a particular patient.
     * This works by scanning the local cache for studies which belong to the patient. The patient subdirectory
     * must be populated with a studydb.hd file which will list the studies in the root.
     * @param patid the patient id to look for
     * @return the paths of the patient's studies, empty if none are found
     */
    public Vector findLocalStudiesForPatient(String patid) {

        Vector ret = new Vector();
        if (patid == null) return ret;
        String[] ar = null;
        if (studyRoot != null) {
            ar = new String[1];
            ar[0] = studyRoot;
        } else {
            ar = NCaseUI.getLocalStorageRoots();
        }
        File lf = null;
        for (int i = 0; i < ar.length; i++) {
            String sa = ar[i];
            // A leading "file:/" (six characters) is stripped so the root can be used as a plain
            // file path.
            if (sa.startsWith("file:/")) {
                sa = sa.substring(6);
            }
            lf = new File(sa);
            //Now in our shared directory, get a listing of the directories
            try {
                File[] fa = lf.listFiles();
                // Patient study roots are looked for exactly two directory levels below each
                // storage root. Anything deeper or shallower is not examined here.
                for (int j = 0; j < fa.length; j++) {
                    //Each of these directories should contain a studydb.hd file
                    if (fa[j].isDirectory()) {
                        File[] fia = fa[j].listFiles();
                        for(int jsub = 0; jsub<fia.length; jsub++){
                        if (fia[jsub].isDirectory()) {
                            addPatientStudyRoots(ret, fia[jsub], patid);
                        }}
                    }

                }
            } catch (Exception e) {
                NCaseUI.trace("DicomCacheService", "findLocalStudiesForPatient Failed:" + e, 2);
            }


        }
        return ret;
    }

    /**
     * Adds each study whose record holds this patient id, provided that study's directory can be
     * found under f. Paths already in the list are not added again. A directory without a readable
     * studydb.hd is skipped.
     */
    private void addPatientStudyRoots(Vector studies, File f, String patientid) {
        Hdr h = null;
        try {
            File hf = new File(f, "studydb.hd");
            h = new Hdr(hf.getPath());
        } catch (Exception e) {
            return;
        }
        // Keys and elements are read side by side, which assumes both enumerations come back in
        // the same order.
        Enumeration ke = h.keys();
        Enumeration ee = h.elements();
        String validatedPath = null;
        while (ke.hasMoreElements()) {
            String k = (String) ke.nextElement();
            String e = (String) ee.nextElement();
            try {
                // columns 30-52 of a study record hold the patient id
                if (e.substring(30, 52).trim().equals(patientid)) {
                    validatedPath = findLocalStudy(f.getPath(), k);
                    if (validatedPath != null) {
                        if (!studies.contains(validatedPath)) {
                            studies.add(validatedPath);
                        }
                    }
                }
            } catch (Exception dig) {
            }

        }

    }

    protected String findLocalStudy(String root, String stuuid) {
        if (getDebug())
            NCaseUI.trace("DicomCacheService", "findLocalStudy from " + root + " named " + stuuid, 99);
        String aroot = root;
        if (root.startsWith("file:/")) {
            aroot = root.substring(6);
        }
        return findPath(aroot, NCaseUI.uidToDirectory(stuuid));
    }

    /**
     * The default depth of 2 searches the prefix directory and up to three levels below it.
     */
    protected String findPath(String prefix, String uid) {
        return findPath(prefix, uid, 2);
    }

    protected String findPath(String prefix, String uid, int depth) {
        try {
            File f = new File(prefix);
            // A directory whose name is only the tail of the UID also counts as a match, so
            // directory names cut short from the front are still found. That case is traced.
            if (uid.equals(f.getName())) {
                return f.toString();

            } else if (uid.endsWith(f.getName())) {
                NCaseUI.trace("DicomCacheService", "findPath truncated uid " + uid + " found " + f.getName(), 3);
                return f.toString();

            } else if (f.isDirectory()) {
                File[] fa = f.listFiles();
                String tdir;
                for (int i = 0; i < fa.length; i++) {
                    if (!fa[i].isDirectory())
                        continue;

                    // Children are still tested by name at depth -1, but the recursion goes no
                    // deeper than that.
                    if (depth < 0)
                        continue;

                    tdir = findPath(fa[i].toString(), uid, depth - 1);
                    if (tdir != null)
                        return tdir;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }


    /** searches a directory for a file that matches the search string, with or without .gz */
    protected String findFilePath(String path, String search) {
        try {
            File directory = new File(path);
            if (!directory.isDirectory()) return null;
            File [] dirlist = directory.listFiles();
            for (int i=0; i<dirlist.length; i++) {
                if (dirlist[i].isDirectory()) continue;

                if (dirlist[i].getName().equals(search))
                    return (dirlist[i].toString());

                if (search.endsWith(dirlist[i].getName()))
                    return (dirlist[i].toString());

                if (search.endsWith(".gz"))
                    search = search.substring(0, search.length()-3);
                else
                    search += ".gz";

                if (dirlist[i].getName().equals(search))
                    return (dirlist[i].toString());

                if (search.endsWith(dirlist[i].getName()))
                    return (dirlist[i].toString());
            }
        }
        catch (Exception e) {
        }
        return null;
    }

	/** format the patient insert command */
    protected String getPatientInsert(MessageItem msg, String patientID,
                        String filename, String sourceType) {
        String dob = msg.getString("[0x0010][0x0030]", "0").trim();
        if (dob.length() < 1) dob = "0";
        try {
            Integer.parseInt(dob);
        }
        catch (Exception e) {
			String nDob = NCaseUI.getNormalizedDate(dob, null);
			try {
				Integer.parseInt(nDob);
			}
			catch (Exception e2) {
				nDob = "000000";
			}
			NCaseUI.trace("DicomCacheService", "getPatientInsert - DOB not a DICOM date - "+dob+
								" converted to "+nDob, 3);
			dob = nDob;
        }
         String tob = msg.getString("[0x0010][0x0032]", "0").trim();
		if (tob.length() < 1) tob = "0";
        try {
            new Double(tob);
        }
        catch (Exception e) {
            NCaseUI.trace("DicomCacheService", "getPatientInsert - Time of Birth not a time - "+tob, 3);
            tob = "0";
        }

        String pname = msg.getName("[0x0010][0x0010]", "");
        if (pname == null || "null".equals(pname)) pname = "";
        int n = pname.indexOf(",");
        if (n >= 0) pname = pname.substring(0, n); 
		
		pname = getSQLString(escapeAllUnicode(pname, true));

        String sql = "INSERT into PatientLevel Values('"+pname+"',"+  // truncated at first ,
                                    "'"+getSQLString(patientID)+"',"+
                                    dob+","+
                                    tob+","+
                                    "'"+getSQLString(msg, "[0x0010][0x0040]")+"',"+
                                    getNumPatStudies(patientID)+","+
                                    getNumPatSeries(patientID)+","+
                                    getNumPatImages(patientID)+","+
                                    msg.getInstanceDate()+","+
                                    msg.getInstanceTime()+","+
                                    "'"+sourceType+"',"+
                                    "'"+filename+"',"+
                                    "'"+getPatientAttributes(msg)+"'";
        if (sqlConnector.usesOtherIDs())
            sql += ",'"+getSQLString(msg.getName("[0x0010][0x1000]", ""))+"'";
		
        if (sqlConnector.usesPatAddress()) {
			String address = msg.getName("[0x0010][0x1040]", "");
           sql += ",'"+getSQLString("")+"'";
		   sql += ",'"+getSQLString(msg.getString("[0x0010][0x2154]", ""))+"'";
		   sql += ",'"+getSQLString(address)+"'";
		   
			String opn = msg.getName("[0x0010][0x1001]", "");
			if (opn == null || "null".equals(opn)) opn = "";
			n = opn.indexOf(",");
			if (n >= 0) opn = opn.substring(0, n); 
			String ptName = getSQLString(escapeAllUnicode(opn, true));
			if (ptName.length() > 64) {
				NCaseUI.trace("DicomCacheService", "getPatientInsert Other Name is too long["+
					ptName.length()+">64]="+ptName+" Truncated", 3);
				ptName = ptName.substring(0, 64);
			}
			sql += ",'"+ptName+"'";
		   sql += ",'"+getSQLString(msg.getString("[0x0010][0x21c0]", ""))+"'";
		   double weight = 0.0d;
		   try {
			   weight = (new Double(msg.getString("[0x0010][0x1030]", "0.0"))).doubleValue();
			   if (weight > 0 && (weight < Float.MIN_VALUE || weight > Float.MAX_VALUE)) {
				   NCaseUI.trace("DicomCacheService", "Patient Weight Requires a Double Value not FLOAT = "+
						msg.getString("[0x0010][0x1030]"),3);
				   weight = 0.0d;
			   }
			   else if (weight < 0) {
				   NCaseUI.trace("DicomCacheService", "Patient Weight cannot be negative = "+
						msg.getString("[0x0010][0x1030]"),3);
				   weight = 0.0d;
			   }
		   }
		   catch (Exception ex) {}
		   sql += ","+weight;
		   
		   double height = 0.0d;
		   try {
			   height = (new Double(msg.getString("[0x0010][0x1020]", "0.0"))).doubleValue();
			   if (height > 0 && (height < Float.MIN_VALUE || height > Float.MAX_VALUE)) {
				   NCaseUI.trace("DicomCacheService", "Patient Height Requires a Double Value not FLOAT = "+
						msg.getString("[0x0010][0x1020]"),3);
				   height = 0.0d;
			   }
			   else if (height < 0) {
				   NCaseUI.trace("DicomCacheService", "Patient Height cannot be negative = "+
						msg.getString("[0x0010][0x1020]"),3);
				   height = 0.0d;
			   }
		   }
		   catch (Exception ex) {}
		   sql += ","+height;
		   
		   sql += ",'"+getSQLString(msg, "[0x0040][0x3001]")+"'";
		   sql += ",'"+getSQLString(msg, "[0x0010][0x2110]")+"'";
		   sql += ",'"+getSQLString(msg, "[0x0010][0x2000]")+"'";
			sql += ",'"+getSQLString(msg, "[0x0038][0x0500]")+"'";
			sql += ",'"+getSQLString(msg, "[0x0010][0x4000]")+"'";
        }

        return sql+")";
	}

	/** format the study insert command  */
    protected String getStudyInsert(MessageItem msg, String patientID, String subdir,
                        String filename, String sourceType) {
         String sdt = msg.getString("[0x0008][0x0020]", "0").trim();
		if (sdt.length() < 1) sdt = "0";
        try {
            Integer.parseInt(sdt);
        }
        catch (Exception e) {
			String nSdt = NCaseUI.getNormalizedDate(sdt, null);
			try {
				Integer.parseInt(nSdt);
			}
			catch (Exception e2) {
				nSdt = "000000";
			}
			NCaseUI.trace("DicomCacheService", "getStudyInsert bad Study date: "+sdt+" converted to "+nSdt, 3);
           sdt = nSdt;
        }
		
         String stm = msg.getString("[0x0008][0x0030]", "0").trim();
       	if (stm.length() < 1) stm = "0";
        try {
            Double.valueOf(stm);
        }
        catch (Exception e) {
 			String nStm = NCaseUI.getNormalizedTime(stm);
			try {
				Double.valueOf(nStm);
			}
			catch (Exception e2) {
				nStm = "0";
			}
           NCaseUI.trace("DicomCacheService", "getStudyInsert bad Study time: "+stm+" converted to "+nStm, 3);
           stm = nStm;
       }

        String sql = "INSERT into StudyLevel Values("+
                        sdt+","+stm+","+
                        "'"+getSQLString(msg, "[0x0008][0x0050]")+"',"+
                        "'"+getSQLString(msg, "[0x0020][0x0010]")+"'"+","+
                        "'"+subdir+"',"+
                        "'"+getSQLString(msg.getName("[0x0008][0x0090]", ""))+"',"+
                        "'"+getSQLString(escapeAllUnicode(msg.getString("[0x0008][0x1030]", ""), true))+"',"+
                        "'"+getSQLString(msg, "[0x0010][0x1010]")+"',"+
                        "'"+getSQLString(msg, "[0x0010][0x1020]")+"',"+
                        "'"+getSQLString(msg, "[0x0010][0x1030]")+"',"+
                        getNumSeries(subdir)+","+
                        getNumImages(subdir)+","+
                        msg.getInstanceDate()+","+
                        msg.getInstanceTime()+","+
                        "'"+sourceType+"',"+
                        "'"+filename+"',"+
                        "'"+getStudyAttributes(msg)+"',"+
                        "'"+getSQLString(patientID)+"'";
        if (sqlConnector.usesModalities() || sqlConnector.usesModality())
            sql += ",'"+getSQLString(msg, "[0x0008][0x0060]")+"',"+
                    "'"+getSQLString(msg, "[0x0008][0x0080]")+"'";
        if (sqlConnector.usesProcedure()) {
			String ptName = getSQLString(escapeAllUnicode(msg.getString("[0x0032][0x1060]", ""), true));
			if (ptName.length() > 64) {
				NCaseUI.trace("DicomCacheService", "getStudyInsert Procedure is too long["+
					ptName.length()+">64]="+ptName+" Truncated<"+msg.getString("[0x0020][0x000d]","")+">", 3);
				ptName = ptName.substring(0, 64);
			}
            sql += ",'"+ptName+"'";
		}
        if (sqlConnector.usesPatAddress())
            sql += ",'"+getSQLString(msg, "[0x0032][0x4000]")+"'";
        return sql+")";
    }

	/** get the source specific attributes for the study */
    protected String getStudyAttributes(MessageItem msg) {
        return "---------";
    }
    /** get the source specific attributes for the patient */
    protected String getPatientAttributes(MessageItem msg) {
        return "---------";
    }

    /** get the source specific attributes for the series */
    protected String getSeriesAttributes(MessageItem msg) {
        return "---------";
    }

    /** get the source specific attributes for this image */
    protected String getImageAttributes(MessageItem msg) {
        return "---------";
    }

    /** get the number of studies in the directory */
    protected int getNumPatStudies(String subdir) {
        return 1;
    }

    /** get the number of series in the directory */
    protected int getNumSeries(String subdir) {
        return 1;
    }

    /** get the number of series in the patient directory */
    protected int getNumPatSeries(String subdir) {
        return 1;
    }

    /** get the number of images in this directory  */
    protected int getNumImages(String subdir) {
        return 1;
    }

    protected int getNumImages(String studyID, String seriesID) {
        return 1;
    }

    /** get the number of images in this Patient  */
    protected int getNumPatImages(String subdir) {
        return 1;
    }
	
	/** gets an ImageLabel value for this image */
	protected String getImageLabel(MessageItem msg) {
		String modality = msg.getString("[0x0008][0x0060]", "");
		String ret = null;
		if ("NM".equals(modality)) {
			ret = msg.getString("[0x0054][0x0400]");
			if (ret != null)
				return ret;
	  	}
		else if ("SR".equals(modality))
			return "REPORT";
		if ("CT".equals(modality) || "MR".equals(modality)) {
			ret = msg.getString("[0x0008][0x0008]", "");
			if (ret.length() > 64) {
				NCaseUI.trace("DicomCacheService", "getImageLabel truncated label[image type] for db", 3);
				ret = ret.substring(0, 64);
			}
			return ret;
		}
		ret = msg.getString("[0x0020][0x4000]", "");
		if (ret.length() > 64) {
			NCaseUI.trace("DicomCacheService", "getImageLabel truncated label[comments] for db", 3);
			ret = ret.substring(0, 64);
		}
		return ret;
	}
	
	/** format the series insert command */
	protected String getSeriesInsert(MessageItem msg, String subdir,
					String seriesID, String filename, String sourceType) {
		
		String vPos = getSQLString(msg, "[0x0018][0x5101]");
		if (vPos.length() > 16) {
			NCaseUI.trace("DicomCacheService","getSeriesInsert View Position is too long["+
				vPos.length()+">16]="+vPos+" Truncated<"+subdir+","+seriesID+">", 3);
			vPos = vPos.substring(0, 16);
		}
		String bPart = getSQLString(msg, "[0x0018][0x0015]");
		if (bPart.length() > 16) {
			NCaseUI.trace("DicomCacheService","getSeriesInsert Body Part is too long["+
				bPart.length()+">16]="+bPart+" Truncated<"+subdir+","+seriesID+">", 3);
			bPart = bPart.substring(0, 16);
		}
		String pName = getSQLString(escapeAllUnicode(msg.getString("[0x0032][0x1060]", ""), true));
		if (pName.length() > 64) {
			NCaseUI.trace("DicomCacheService","getSeriesInsert Procedure Name is too long["+
				pName.length()+">64]="+pName+" Truncated<"+subdir+","+seriesID+">", 3);
			pName = pName.substring(0, 64);
		}
		String sDes = getSQLString(escapeAllUnicode(msg.getString("[0x0008][0x103e]", ""), true));
		if (sDes.length() > 64) {
			NCaseUI.trace("DicomCacheService","getSeriesInsert Series Description is too long["+
				sDes.length()+">64]="+sDes+" Truncated<"+subdir+","+seriesID+">", 3);
			sDes = sDes.substring(0, 64);
		}
		
		String sql = "INSERT into SeriesLevel Values('"+
				getSQLString(msg.getString("[0x0008][0x0060]", "OT").trim())+"',"+
				"'"+getSQLString(msg.getString("[0x0020][0x0011]", "0").trim())+"',"+
				"'"+seriesID+"',"+
				"'"+pName+"',"+
				"'"+sDes+"','"+
				bPart+"',"+
				"'"+vPos+"',"+
				getNumImages(subdir, seriesID)+","+
				msg.getInstanceDate()+","+
				msg.getInstanceTime()+","+
				"'"+sourceType+"',"+
				"'"+filename+"',"+
				"'"+getSeriesAttributes(msg)+"',"+
				"'"+subdir+"'";
		if (sqlConnector.usesSeriesDate()) {
			String sdt = msg.getString("[0x0008][0x0021]", "0");
			try {
				Integer.parseInt(sdt);
			}
			catch (Exception e) {
				sdt = "0";
			}
			sql += "," + sdt +","+(int) NCaseUI.todToSecondsSinceMidnight(msg.getString("[0x0008][0x0031]", ""));
		}
		return sql+")";
	}
	
    /** format the insert command  */
    protected String getImageInsert(MessageItem msg, String seriesID,
                                        String filename, String sourceType) {
        String sql = "INSERT into ImageLevel Values('"+
                        getSQLString(msg.getString("[0x0020][0x0013]", "1").trim())+"',"+
                        "'"+getInstanceUID(msg)+"',"+
                        "'"+getSQLString(msg, "[0x0008][0x0016]")+"',"+
                        msg.getShort("[0x0028][0x0002]")+","+
                        "'"+getSQLString(msg, "[0x0028][0x0004]")+"',"+
                        msg.getShort("[0x0028][0x0010]")+","+
                        msg.getShort("[0x0028][0x0011]")+","+
                        msg.getShort("[0x0028][0x0100]")+","+
                        msg.getShort("[0x0028][0x0101]")+","+
                        msg.getShort("[0x0028][0x0103]")+","+
                        "'"+getSQLString(msg, "[0x0020][0x0020]")+"',"+
                        msg.getInstanceDate()+","+
                        msg.getInstanceTime()+","+
                        "'"+sourceType+"',"+
                        "'"+filename+"',"+
                        "'"+getImageAttributes(msg)+"',"+
                        "'"+seriesID+"'";
	    if (sqlConnector.usesOtherIDs()) {
			String frames = msg.getString("[0x0028][0x0008]", "1").trim();
			try {
				Integer.parseInt(frames);
			}
			catch (Exception e) {
				frames = "1";
			}
	        sql += ",'"+getSQLString(msg.getString("[0x0020][0x1041]", ""))+"',"+
						frames+",'"+
						getSQLString(getImageLabel(msg))+"'";
	    }
	    return sql+")";
    }
	
	private String getHostSpec() {
		/** strip the domain from the host name, keeping the ip number */
		String hostspec = null;
		try  {
			hostspec = InetAddress.getLocalHost().toString();
			int j = hostspec.indexOf("/");
			if (j > 0) {
				int k = hostspec.indexOf(".");
				if (k < j)
					hostspec = hostspec.substring(0, k)+hostspec.substring(j);
			}
		}
		catch (Exception ex) {
			hostspec = "localhost";
		}
		return hostspec;
	}
	
	/** format the instance insert command */
	protected String getInstanceInsert(MessageItem msg, String fp, String seriesID, String sourceType) {
		String hostspec = getHostSpec();
		String filepath = escapeBackslashes(getSopFilePath(fp, msg));
		if (filepath.length() > 255)
			NCaseUI.trace("DicomCacheService","getInstanceInsert path length is "+
					filepath.length()+" (>255)", 2);
		return "INSERT into InstanceTable Values('"+
				getInstanceUID(msg)+"',"+
				"'"+seriesID+"',"+
				"'"+hostspec+"',"+
				"'"+filepath+"',"+
				msg.size()+","+
				"'"+sourceType+"')";
	}
	
	/** gets the SOP Instance UID, creating and storing one if it is missing or invalid */
	protected static String getInstanceUID(MessageItem msg) {
		String ret = msg.getUID("[0x0008][0x0018]");
		if (ret == null || !DicomDict.isUID(ret)) {
			ret = DicomDict.uniqueInstanceID(msg);
			msg.addString("[0x0008][0x0018]", ret);
		}
		return ret;
	}
	
    protected String getSopFilePath(String filepath, MessageItem msg) {
		if (filepath.indexOf(".dcm") > 0) return filepath; // already a file name
        String fname = NCaseUI.uidToFilename(getInstanceUID(msg));
        if (doGzip) return filepath+NCaseUI.getFileSeparator()+fname+".gz"; // compress data
        return filepath+NCaseUI.getFileSeparator()+fname;
    }

    protected String getHdrFilePath(String filepath, MessageItem msg) {
        // the header text file sits beside the data file
		int k = filepath.indexOf(".dcm");
		if (k > 0) {
			filepath = filepath.substring(0, k);
			return filepath+".txt";
		}
		else {
			String fname = NCaseUI.uidToFilename(getInstanceUID(msg), "txt");
        	return filepath+NCaseUI.getFileSeparator()+fname;
		}
    }
	
	private String getPatientIdentifier(Connection con, String patID) {
		Statement stat = null;
		String ret = null;
		try {
			stat = con.createStatement();
			if (stat.execute("SELECT PatNam,PatBirDat from PatientLevel WHERE PatId='"+
					getSQLString(patID)+"'")) {
				ResultSet res = stat.getResultSet();
				if (res.next()) {
					ret = NCaseUI.fromUnicode(res.getString(1)).replace('^', ' ').trim()+
									"+"+res.getInt(2);
				}
				res.close();
			}
		}
		catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "getPatientIdentifier failed:"+e, 2);
		}
		try {
			stat.close();
		}
		catch (Exception ex) {}
		return ret;
	}
	
		private String getStudyOwner(Connection con, String stuID) {
		Statement stat = null;
		String ret = null;
		try {
			stat = con.createStatement();
			if (stat.execute("SELECT PatParent from StudyLevel WHERE StuInsUID='"+getSQLString(stuID)+"'")) {
				ResultSet res = stat.getResultSet();
				if (res.next()) {
					ret = res.getString(1);
					ret = ret.trim();
				}
				res.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stat.close();
		}
		catch (Exception ex) {}
		return ret;
	}


	/** Retrieve full id of a series: description, series number and parent study uid.
	 * @param connection A valid db connection
	 * @param series_uid The textual uid of the series
	 * @param studyUid the uid of the study
	 * @param instanceUid the series instance uid looked up in the db
	 * @return description>+<series number>+<study uid, or null if not found
	 * @throw DicomException if the series has a different parent study.
	 */
	private String getSeriesIdentifier(Connection connection,String series_uid,String studyUid, String instanceUid) throws DicomException
	{
		// Any SQL failure is printed and yields null, so callers cannot tell "not found" from
		// "query failed".
		PreparedStatement stmt=null;
		String identifier=null;
		try {
			String qry =
				"SELECT SerNum,SerDes,StuParent from SeriesLevel WHERE SerInsUID=?";
			stmt =connection.prepareStatement(qry);
			stmt.setString(1,instanceUid);
			if (stmt.execute() ) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					// StuParent is trimmed before comparing, so trailing padding from char columns
					// does not cause a false mismatch; a null StuParent raises an exception that
					// the outer catch swallows, giving null.
					String s = rs.getString(3).trim();// this study_uid replaces that in series table!
					if (!s.equals(studyUid))
					{
						// The statement is closed here because the thrown DicomException is caught
						// by the catch below, logged, and the method then returns null rather than
						// propagating it.
						try { stmt.close(); } catch(Exception e) {}
						throw new DicomException("DicomCacheService:A series can only have one parent study uid["
										+instanceUid+" has "+s+" not "+studyUid);
					}
					String serNum=rs.getString(1).trim();
					s = rs.getString(2).trim();
					// A literal "null" description is stored for missing values and is shown as an
					// empty string, so an example result is ">+<3>+<1.2.3" for series 3 of study
					// 1.2.3.
					if ("null".equals(s))
						s="";
					// The ">+<" separator joins description, series number and study uid; callers
					// splitting this must use the same token.
					identifier = s+">+<"+serNum+">+<"+studyUid;
					rs.close();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		try { stmt.close(); } catch(Exception e) {} // no failure should lead to exception
		return identifier;
	}

	/** Retrieve the parent series of an image.
	 * @param connection A valid db connection
	 * @param sopInstanceUid the SOP instance uid looked up in the db
	 * @return the SerParent of that image, or null if not found
	 */
	private String getImageIdentifier(Connection connection,String seriesIdentifier,String studyUid,String seriesUid,String sopInstanceUid)
	{
		String imageIdentifier = null;
		PreparedStatement stmt=null;
		try {
			String qry =
				"SELECT SerParent from ImageLevel WHERE SopInsUID=?";
			stmt =connection.prepareStatement(qry);
			stmt.setString(1,sopInstanceUid);
			if (stmt.execute() )
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) { // found one
					// Only the first matching row is used; duplicate SopInsUID rows are ignored.
					imageIdentifier = rs.getString(1).trim();
				}
			}
		}catch (Exception e2) {e2.printStackTrace();}
		// stmt is null if prepareStatement failed; the close then throws and is swallowed.
		try { stmt.close(); } catch(Exception e) {} // no failure should lead to exception
		return imageIdentifier;
	}

	/** Not implemented; always reports failure.
	 */
	public boolean makeLocalDb()
	{
		System.out.println("DicomCacheService.makeLocalDb not implemented");
		return false;
	}

	// maintain required tables in DB
	public boolean checkDBVersion()
	{
		if (sqlConnector == null) return false;
		Statement stmt=null;
		Connection connection;
		boolean modified = false;
		try { connection =sqlConnector.openConnection();
		} catch (Exception e) {
			return false; // no db
		}

		// version 1.1
		boolean upgrade11=true;
		try {
			stmt =connection.createStatement();
			// The WHERE value matches no row; the query is run only to get result metadata so
			// findColumn can test for the Label column.
			if (stmt.execute("SELECT * from ImageLevel WHERE SerParent='NOSUCHID'")) {
				ResultSet rs = stmt.getResultSet();
				try{
					// findColumn throws when the column is absent, leaving upgrade11 true; it
					// never returns a negative index.
					if( rs.findColumn("Label") >= 0) upgrade11=false;
				}catch(Exception e){}
				try{
				rs.close();
				}catch(Exception e){}
			}
		}catch (Exception e) {
			System.out.println("DICOM Db update check(1.1):"+e);
			// If the probe query itself fails the table is taken as unusable and the upgrade is
			// skipped rather than attempted.
			upgrade11=false;
		}
		try{stmt.close();}catch(Exception e){}
		// Every column is added in its own statement so one failure, such as a column already
		// present, does not stop the rest.
		if (upgrade11) {
			System.out.println("DICOM Db update 1.1...");
			// could check if each exists but this way reruns ok (& checks all updated even if one column was present)
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE ImageLevel ADD (SliceLoc char(32))");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add SliceLoc:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE ImageLevel ADD (Frames int)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Frames:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE ImageLevel ADD (Label char(64))");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Label:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE SeriesLevel ADD (SerDat int)");
				// modified is set only when the ALTER succeeds, because the assignment follows
				// execute.
				modified=true;	
			}catch (Exception e) {
				System.out.println("DICOM Db Add SerDat:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE SeriesLevel ADD (SerTim int)");
				modified=true;	
			}catch (Exception e) {
				System.out.println("DICOM Db Add SerTim:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE StudyLevel ADD (proc char(64))");
				modified=true;	
			}catch (Exception e) {
				System.out.println("DICOM Db Add proc:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE PatientLevel ADD (OtherIDs varchar(255))");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add OtherIDs:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}
		// version 1.2
		boolean upgrade12=true;
		try {
			stmt =connection.createStatement();
			if (stmt.execute("SELECT * from SeriesLevel WHERE StuParent='NOSUCHID'")) {
				ResultSet rs = stmt.getResultSet();
				try{
					if( rs.findColumn("Modality") >= 0) upgrade12=false;
				}catch(Exception e){}
				try{
				rs.close();
				}catch(Exception e){}
			}
		}catch (Exception e) {
			System.out.println("DICOM Db update check(1.2):"+e);
			upgrade12=false;
		}
		try{stmt.close();}catch(Exception e){}
		if (upgrade12) {
			System.out.println("DICOM Db update 1.2...");
			// rename of series Mod field
			try {
				stmt =connection.createStatement();
				// The Mod rename must run before the StudyLevel Modality rename is relied on; the
				// probe checks SeriesLevel.Modality, which only the first rename creates.
				stmt.execute("ALTER TABLE SeriesLevel CHANGE Mod Modality char(16) NOT NULL");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change Mod->Modality:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			// rename of Modality to Modalities
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE StudyLevel CHANGE Modality Modalities varchar(255) NOT NULL");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change Modality->Modalities:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}

		// version 5.0
		boolean upgrade50=true;
		try {
			stmt =connection.createStatement();
			if (stmt.execute("SELECT * from PatientLevel WHERE PatID='NOSUCHID'")) {
				ResultSet rs = stmt.getResultSet();
				try{
					if( rs.findColumn("OtherNames") >= 0) upgrade50=false;
				}catch(Exception e){}
				try{
				rs.close();
				}catch(Exception e){}
			}
		}catch (Exception e) {
			System.out.println("DICOM Db update check(5.0):"+e);
			upgrade50=false;
		}
		try{stmt.close();}catch(Exception e){}
		if (upgrade50) {
			System.out.println("DICOM Db update 5.0...");
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Postcode char(16))");
				modified=true;
			}catch (Exception e) {
				// Duplicate-column errors are expected when some of these columns already exist,
				// so only other errors are printed.
				if (e.toString().indexOf("Duplicate column")<0)
					System.out.println("DICOM Db Add Postcode:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Phones char(64))");
				modified=true;
			}catch (Exception e) {
				if (e.toString().indexOf("Duplicate column")<0)
					System.out.println("DICOM Db Add Phones:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (PatAddr varchar(255))");
				modified=true;
			}catch (Exception e) {
				if (e.toString().indexOf("Duplicate column")<0)
					System.out.println("DICOM Db Add PatAddr:"+e);
			}
			try{stmt.close();}catch(Exception e){}

			try {
				stmt =connection.createStatement();
				// These columns are NOT NULL with no default, so the ALTER depends on the database
				// filling existing rows with an implicit default.
				stmt.execute("ALTER TABLE PatientLevel ADD (OtherNames char(64) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add OtherNames:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Pregnant char(3) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Pregnant:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Weight real not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Weight:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Height real not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Height:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Confidentiality char(16) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Confidentiality:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Allergies char(64) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Allergies:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Alerts char(64) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Alerts:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (State char(16) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add State:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Comments char(128) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Comments:"+e);
			}
			try{stmt.close();}catch(Exception e){}

			try {
				stmt =connection.createStatement();
				// Indexes are added after their columns; an index on a missing column fails and is
				// only logged.
				stmt.execute("ALTER TABLE PatientLevel ADD INDEX PL_OtherIDs_index (OtherIDs)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Index OtherIDs:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD INDEX PL_PatAddr_index (PatAddr)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Index PatAddr:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD INDEX PL_Phones_index (Phones)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Index Phones:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD INDEX PL_Postcode_index (Postcode)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Index Postcode:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			// and now same for study
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE StudyLevel ADD (Comments char(128) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Study Comments:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}

		// create RIS tables; existing ones are left as they are
		try{
			// The RIS tables are created before the 5.1 and later probes, which query OrderTable
			// and DiaryTable and would otherwise fail and skip those upgrades.
			sqlConnector.createTable(connection, "EntityTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"ExamTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"OrderTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"EventTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"OrgTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"ReferGroupTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"ReferTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"DiaryTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		// 5.1 new field OrderTable bookedDuration int
		boolean upgrade512=true;
		try {
			stmt =connection.createStatement();
			// PatParent is used only to get an empty result whose metadata shows whether
			// bookedDuration exists.
			if (stmt.execute("SELECT * from OrderTable WHERE PatParent='NOSUCHID'")) {
				ResultSet rs = stmt.getResultSet();
				try{
					if( rs.findColumn("bookedDuration") >= 0) upgrade512=false;
				}catch(Exception e){}
				try{
				rs.close();
				}catch(Exception e){}
			}
		}catch (Exception e) {
			System.out.println("DICOM Db update check(5.1):"+e);
			upgrade512=false;
		}
		try{stmt.close();}catch(Exception e){}
		if (upgrade512) {
			System.out.println("DICOM Db update 5.1...");
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE OrderTable ADD (bookedDuration int)");
				modified=true;	
			}catch (Exception e) {
				System.out.println("DICOM Db Add bookedDuration:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}

		// 5.1.5 rename DiaryTable User column to EventUser
		boolean upgrade515=true;
		try {
			stmt =connection.createStatement();
			if (stmt.execute("SELECT * from DiaryTable WHERE EventUID='NOSUCHID'")) {
				ResultSet rs = stmt.getResultSet();
				try{
					if( rs.findColumn("EventUser") >= 0) upgrade515=false;
				}catch(Exception e){}
				try{
				rs.close();
				}catch(Exception e){}
			}
		}catch (Exception e) {
			System.out.println("DICOM Db update check(5.1.5):"+e);
			upgrade515=false;
		}
		try{stmt.close();}catch(Exception e){}
		if (upgrade515) {
			System.out.println("DICOM Db update 5.1.5...");
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE DiaryTable CHANGE User EventUser varchar(64) NOT NULL");
				modified=true;	
			}catch (Exception e) {
				System.out.println("DICOM Db Change User->EventUser:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}

		// 5.2.2 add Ris table
		boolean upgrade522=true;
		try {
			stmt =connection.createStatement();
			// Unlike the column probes, this only checks that the query runs; any failure is taken
			// to mean RisTable is missing.
			stmt.execute("SELECT * from RisTable WHERE Token='0'");
			upgrade522=false;	// table exists
		}catch (Exception e) {
			// assume we've not got Ris table
		}
		try{stmt.close();}catch(Exception e){}
		// MySQL alters a column type with MODIFY and no keyword, other databases with ALTER ...
		// SET DATA TYPE; for example OrgTable.Name becomes "ALTER TABLE OrgTable MODIFY Name
		// VARCHAR(128)" on MySQL.
		String when="ALTER";
		String how=" SET DATA TYPE ";
		if (sqlConnector.isMysql()) {
			when="MODIFY";how="";
		}
		// The widening is tied to the RisTable probe, so it runs once, in the same pass that first
		// creates RisTable.
		if (upgrade522) {
			System.out.println("DICOM Db update 5.2.2...");
			// widen name, status and group fields of the RIS tables
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE OrgTable "+when+" Name "+how+"VARCHAR(128)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change OrgTable.Name->varchar(128):"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE ReferTable "+when+" Status "+how+"VARCHAR(16)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change ReferTable.Status->varchar(16):"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE ReferGroupTable "+when+" GroupName "+how+"VARCHAR(32)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change ReferGroupTable.GroupName->varchar(32):"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE ReferTable "+when+" GroupName "+how+"VARCHAR(32)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change ReferTable.GroupName->varchar(32):"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE OrgTable "+when+" GroupName "+how+"VARCHAR(32)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change OrgTable.GroupName->varchar(32):"+e);
			}
			try{stmt.close();}catch(Exception e){}

			try{
				// RisTable is created last, so a run that fails before this point repeats the
				// widening on the next call.
				sqlConnector.createTable(connection,"RisTable",false);
				modified=true;
			}catch(SQLTableExistsException e) {}
			catch(SQLException e){
				System.out.println("DICOM Db Add RisTable:"+e);
			}
		}
		// 5.3.3 add ForwardTable & OrderTable.ExtRefNum field
		boolean upgrade533=true;
		try {
			stmt =connection.createStatement();
			// As with RisTable, any failure of this probe is treated as the table being absent,
			// which also triggers adding OrderTable.ExtRefNum.
			stmt.execute("SELECT * from ForwardTable WHERE JobUID='UNMATCHABLE'");
			upgrade533=false;
		}catch (Exception e) {
			//by default assume we've not got fwd table
		}
		try{stmt.close();}catch(Exception e){}
		if (upgrade533) {
			System.out.println("DICOM Db update 5.3.3...");
			try{
				sqlConnector.createTable(connection,"ForwardTable",false);
				modified=true;
			}catch(SQLTableExistsException e) {}
			catch(SQLException e){
				System.out.println("DICOM Db Add ForwardTable:"+e);
			}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE OrderTable ADD ExtRefNum varchar(32)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add ExtRefNum:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}

		// The connection opened above is never closed in this method.
		return modified;
	}

	
	/**
	 * Returns one report per root. A set studyRoot limits the check to that root; otherwise all
	 * local storage roots are checked.
	 */
	public String[][] checkLocalDb(){
		String[] roots;
		if(studyRoot!=null){
			roots = new String[]{studyRoot};
		}else{
			roots = NCaseUI.getLocalStorageRoots();
		}
		String[][] reports = new String[roots.length][];
		for(int i=0;i<roots.length;i++){
			reports[i] = checkLocalFS(roots[i]);
		}
		return reports;
	}
	
	/**
	 * Returns seven lines: the oldest file, the size change, file actions, allocations, creations,
	 * updates, and finally deletions, with folder cleanup appended to the last line.
	 */
	public String[] checkLocalFS(String root){
		String[] report = new String[7];
		long end = System.currentTimeMillis();
		// Returns the current time when the root holds no older file or cannot be listed, which
		// gives exactly one ten-day pass.
		long start = getOldestFile(root);
		// files are checked in periods of ten days, newest first
		long period = 10L*24*60*60*1000;
		report[0] = root+" =>Oldest File: "+new Date(start);
		DbReport r = null; 
		double origLength=0;
		double compressLength=0;
		int totalFiles = 0;
		int errors = 0;
		int unchanged = 0;
		int compressed = 0;
		int uncompressed = 0;
		int copied = 0;
		int deleted = 0;
		int alreadyDeleted = 0;
		int pathExtended =0;
		int alreadyCreated =0;
		int recovered = 0;
		int notIndexed = 0;
		int conflicts = 0;
		int duplicates = 0;
		int allocatedPIDs =0;
		int allocatedUIDs =0;

		int createdFiles = 0;
		int createdPatients = 0;
		int createdStudies = 0;
		int createdSeries = 0;
		int createdImages = 0;
		int createdInstances = 0;

		int updatedFiles = 0;
		int updatedPatients = 0;
		int updatedStudies = 0;
		int updatedSeries = 0;
		int updatedImages = 0;
		int updatedInstances = 0;

		System.out.println("Phase 1 Check all Files("+root+")...");

		// Windows of ten days are walked back from now until the window end passes the oldest file
		// time, so the oldest file still falls in the last window processed.
		while(start<=end){			
			
			String[] list = listAllDCMs(root,end,period);

			if(list!=null){

				System.out.println("Phase 1, Total files in period "+new java.util.Date(end-period)+"=>"+new java.util.Date(end)+"="+list.length);
				
				for(int i=0;i<list.length;i++){
					++totalFiles;
					File f = new File(list[i]);
					// The period lists are built before the loop, so a file can vanish before it
					// is reached; it counts as already deleted.
					if(!f.exists()){
						++alreadyDeleted;
						continue;
					}
					try{
						r = reAnalyzeAndFile(list[i]);
						origLength+= r.startSize;
						compressLength+= r.size;
						errors += r.errors;
						conflicts += r.conflicts;
						duplicates += r.duplicates;
						deleted += r.deletedFiles;
						allocatedPIDs += r.allocatedPIDs;
						allocatedUIDs += r.allocatedUIDs;

						createdFiles += r.newFiles;
						createdPatients += r.newPatients;
						createdStudies += r.newStudies;
						createdSeries  += r.newSeries;
						createdImages += r.newImages;
						createdInstances += r.newInstances;
						updatedFiles += r.updateFiles;
						updatedPatients += r.updatePatients;
						updatedStudies += r.updateStudies;
						updatedSeries  += r.updateSeries;
						updatedImages += r.updateImages;
						updatedInstances += r.updateInstances;
						
						// Only files that reAnalyzeAndFile copied to a new location are cleaned
						// up. If indexing of the copy failed, the copy at r.path is deleted and
						// the source is kept; otherwise the source is deleted.
						if(r.copied){
							++copied;
							if(r.compressed)++compressed;
							if(r.uncompressed)++uncompressed;
							if(r.pathExtended)++pathExtended;
							if(r.existed)++alreadyCreated;
							if(r.recover)++recovered;
							if(r.indexingFailed){
								++notIndexed;
								File f2 = new File(r.path);
								boolean delete = f2.delete();
								if(delete)++deleted;
							}else{
								boolean delete = deleteFile(new File(list[i]));
								if(delete)++deleted;
							}
						}else{
							if(r.indexingFailed)++notIndexed;
							++unchanged;
						}
						
					}catch(Exception e){
						++errors;
						NCaseUI.trace("DicomCacheService","checkLocalDB Exception: "+e, 2);
					}

				}
			}

			report[2] ="Total files="+totalFiles
			+", Compressed="+compressed
			+", Uncompressed="+uncompressed
			+", Unchanged="+unchanged
			+", Extended path="+pathExtended
			+", Already Created="+alreadyCreated
			+", Copied="+copied
			+", Deleted="+deleted
			+", Already Deleted="+alreadyDeleted
			+", Recovered="+recovered
			+", Not Indexed="+notIndexed
			+", Errors="+errors;
			
			report[3] ="Allocated pids="+allocatedPIDs
			+", Allocated uids="+allocatedUIDs
			+", Conflicts="+conflicts
			+", Duplicates="+duplicates
			
			;

			report[4] ="New Files="+createdFiles
			+", New Patients="+createdPatients
			+", New Studies="+createdStudies
			+", New Series="+createdSeries
			+", New Images="+createdImages
			+", New Instances="+createdInstances

			;

			report[5] ="Updated Files="+updatedFiles
			+", Updated Patients="+updatedPatients
			+", Updated Studies="+updatedStudies
			+", Updated Series="+updatedSeries
			+", Updated Images="+updatedImages
			+", Updated Instances="+updatedInstances

			;
			
			// Report lines 2 to 5 are rebuilt on every pass, so after the loop they hold the
			// totals across all periods.
			end-=period;
			
			if(start<=end)System.out.println("Interim report<"+" from "+new Date(end)+">="+report[2]);
			
		}
			
			// Original and new sizes are summed only over files that reanalyzed without an
			// exception; if none did, origLength is 0 and the percentage divides 0.0 by 0.0, which
			// is NaN and casts to 0.
			report[1] ="Original Size = "+origLength
			+", New Size = "+compressLength
			+" ("+((int) (compressLength * 100.0 / origLength) )+"%)";


			System.out.println("Phase 2 Check DB...");
			DbReport rem = removeEmptyFileReferences();
			report[6] ="Deleted Files="+rem.deletedFiles

			+", Deleted Patients="+rem.deletedPatients
			+", Deleted Studies="+rem.deletedStudies
			+", Deleted Series="+rem.deletedSeries
			+", Deleted Images="+rem.deletedImages
			+", Deleted Instances="+rem.deletedInstances
			+", Missing References="+rem.missing
			;

			System.out.println("Phase 3 Clean up file system...");
			int foldersDeleted = removeEmptyFolders();
			report[6] += ", Deleted Folders="+foldersDeleted;
		
			return report;
		}


	/**
	 * Delete folders below the storage roots which hold no files with 'dcm'
	 * in their name, skipping folders modified in the last 10 minutes.
	 */
	private int removeEmptyFolders(){
		String[] roots;
		int totalDeleted=0;
		if(studyRoot!=null){
			roots = new String[]{studyRoot};
		}else{
			roots = NCaseUI.getLocalStorageRoots();
		}
		for(int i=0;i<roots.length;i++){
			totalDeleted += removeEmptyFolders(roots[i],true);
		}
		return totalDeleted;
		
	}

	private int removeEmptyFolders(String name,boolean top){
		return removeEmptyFolders(new File(name),top);
	}
	private int removeEmptyFolders(File file,boolean top){
		String list[];
		int fileCount;
		int totalDeleted=0;
		long age;
		boolean delete;
		try{
			list = file.list();
			if(list==null || list.length<1){
				// The storage root itself is never deleted, even when it is empty.
				if(top) return totalDeleted;
				delete = file.delete();
				if(delete)totalDeleted++;
				return totalDeleted;
			}
			fileCount=0;
			for(int i=0;i<list.length;i++){
				File f = new File(file,list[i]);
				if(f.isDirectory()){
					age = System.currentTimeMillis()-f.lastModified();
					// Subfolders touched within the last ten minutes (600000 ms) are counted as
					// content and not descended into, so a folder still being filled is never
					// removed.
					if(age<600000L){
						fileCount++;
						continue;
					}
					totalDeleted+=removeEmptyFolders(f,false);
				}else if(list[i].toLowerCase(NCaseUI.getSystemLocale()).indexOf("dcm") >=0){
					fileCount++;
				}else if(list[i].endsWith(".hd")){
					continue;
				}else{
					NCaseUI.trace("DicomCacheService","removeEmptyFolders found unexpected file = "+list[i]+" in "+file, 3);
					fileCount++;
				}
			}
			// When nothing counted, every remaining entry is deleted one by one; any entry that
			// fails to delete is counted again, and the folder is kept.
			if(fileCount==0){
				 // delete all remaining files and folders, none of them has a 'dcm' in the name.
				list = file.list();
				if(list!=null && list.length>0){
					for(int i=0;i<list.length;i++){
						delete = (new File(file,list[i])).delete();
						if(!delete){
							fileCount++;
						}
					}
				}
				if(fileCount==0){
					delete = file.delete();
					if(delete)totalDeleted++;
				}
			}
		}catch(Exception ex){
			NCaseUI.trace("DicomCacheService","removeEmptyFolders failed:"+ex, 2);
		}
		return totalDeleted;
	}

	/**
	 * With no connector or no connection, an empty report is returned. Every query failure is
	 * swallowed, so a failed pass just leaves counts at zero.
	 */
	private DbReport removeEmptyFileReferences(){
		String imageUID;
		String path;
		String parentUID;
		Connection con = null;
		Statement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		DbReport report = new DbReport();
		boolean noChildren;
		if(sqlConnector==null){
			return report;
		}
		try{
			con = sqlConnector.openConnection();
		}catch(Exception e){
			return report;
		}
		
		// Instances whose file no longer exists on disk are removed from both InstanceTable and
		// ImageLevel.
		try{
			stmt = con.createStatement();
			stmt.execute("SELECT ImageUID,Path from InstanceTable");
			rs = stmt.getResultSet();
			while(rs.next()){
				imageUID = rs.getString(1);
				path = rs.getString(2);
				// Stored paths may carry a "file:/" prefix; stripping six characters leaves a path
				// that File can resolve, so "file:/data/a.dcm" becomes "data/a.dcm".
				if(path.startsWith("file:/"))path = path.substring(6);
				try{
					if(!(new File(path)).exists()){
						report.missing++;
						removeInstanceFromDb(con, imageUID,path,report);
					}
				}catch(Exception e){
					continue;
				}
			}
			rs.close();
		}catch(Exception e){
		}
		try{stmt.close();}catch(Exception e2){}
		// Empty levels are pruned bottom-up: series first, then studies, then patients. A study
		// only becomes childless after its last series is removed above, so reordering these
		// passes would leave empty parents for the next run.
		try{
			stmt = con.createStatement();
			stmt.execute("SELECT SerInsUID from SeriesLevel");
			rs = stmt.getResultSet();
			while(rs.next()){
				stmt2 = null;
				parentUID = rs.getString(1);
				try{
					stmt2 = con.prepareStatement("SELECT SOPInsUID from ImageLevel WHERE SerParent=?");
					stmt2.setString(1, parentUID);
					stmt2.execute();
					rs2 = stmt2.getResultSet();
					noChildren = (!rs2.next());
					if(noChildren){
						removeSeriesFromDb(con,parentUID,report);
					}
					rs2.close();
				}catch(Exception e){
				}
				try{stmt2.close();}catch(Exception e3){}
			}
		}catch(Exception e){
		}
		try{stmt.close();}catch(Exception e2){}
		try{
			stmt = con.createStatement();
			stmt.execute("SELECT StuInsUID from StudyLevel");
			rs = stmt.getResultSet();
			while(rs.next()){
				stmt2 = null;
				parentUID = rs.getString(1);
				try{
					stmt2 = con.prepareStatement("SELECT SerInsUID from SeriesLevel WHERE StuParent=?");
					stmt2.setString(1, parentUID);
					stmt2.execute();
					rs2 = stmt2.getResultSet();
					noChildren = (!rs2.next());
					if(noChildren){
						removeStudyFromDb(con,parentUID,report);
					}
					rs2.close();
				}catch(Exception e){
				}
				try{stmt2.close();}catch(Exception e3){}
			}
		}catch(Exception e){
		}
		try{stmt.close();}catch(Exception e2){}
		try{
			stmt = con.createStatement();
			stmt.execute("SELECT PatID from PatientLevel");
			rs = stmt.getResultSet();
			while(rs.next()){
				stmt2 = null;
				parentUID = rs.getString(1);
				try{
					stmt2 = con.prepareStatement("SELECT StuInsUID from StudyLevel WHERE PatParent=?");
					stmt2.setString(1, parentUID);
					stmt2.execute();
					rs2 = stmt2.getResultSet();
					noChildren = (!rs2.next());
					if(noChildren){
						removePatientFromDb(con,parentUID,report);
					}
					rs2.close();
				}catch(Exception e){
				}
				try{stmt2.close();}catch(Exception e3){}
			}
		}catch(Exception e){
		}
		try{stmt.close();}catch(Exception e2){}

		return report;
	}

		
	private boolean removeInstanceFromDb(Connection con, String imageUID, String path,DbReport report){
		PreparedStatement stmt = null;
		boolean deleted = false;
		try{
			stmt = con.prepareStatement("Delete from InstanceTable WHERE ImageUID=?");
			stmt.setString(1, imageUID);
			stmt.execute();
			// The counters rise after execute returns, whether or not any row matched.
			report.deletedInstances++;
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","removeInstanceFromDb failed:"+e, 3);
		}
		try{stmt.close();}catch(Exception e3){}
		try{
			stmt = con.prepareStatement("Delete from ImageLevel WHERE SOPInsUID=?");
			stmt.setString(1, imageUID);
			stmt.execute();
			report.deletedImages++;
			deleted = true;
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","removeImageFromDb failed:"+e, 3);
		}
		try{stmt.close();}catch(Exception e3){}
		return deleted;
		
	}

	private boolean removeSeriesFromDb(Connection con, String parentUID,DbReport report){
		PreparedStatement stmt = null;
		boolean deleted = false;
		try{
			stmt = con.prepareStatement("Delete from SeriesLevel WHERE SerInsUID=?");
			stmt.setString(1, parentUID);
			stmt.execute();
			report.deletedSeries++;
			deleted = true;
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","removeSeriesFromDb failed:"+e, 3);
		}
		try{stmt.close();}catch(Exception e3){}
		return deleted;
		
	}

	private boolean removeStudyFromDb(Connection con, String parentUID,DbReport report){
		PreparedStatement stmt = null;
		boolean deleted = false;
		try{
			stmt = con.prepareStatement("Delete from StudyLevel WHERE StuInsUID=?");
			stmt.setString(1, parentUID);
			stmt.execute();
			report.deletedStudies++;
			deleted = true;
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","removeStudyFromDb failed:"+e, 3);
		}
		try{stmt.close();}catch(Exception e3){}
		return deleted;
	}

	private boolean removePatientFromDb(Connection con, String parentUID,DbReport report){
		PreparedStatement stmt = null;
		boolean deleted = false;
		try{
			stmt = con.prepareStatement("Delete from PatientLevel WHERE PatID=?");
			stmt.setString(1, parentUID);
			stmt.execute();
			report.deletedPatients++;
			deleted = true;
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","removePatientFromDb failed:"+e, 3);
		}
		try{stmt.close();}catch(Exception e3){}
		return deleted;
	}

	private long getOldestFile(String root){
		long currentTime = System.currentTimeMillis();
		long oldestTime = currentTime;
		File[] files = null;
		File oldest = null;
		long nextLimit;
		try{
			files = (new File(root)).listFiles(new DicomFilesOlderThanFilter(currentTime));
			// A null listing (missing root) throws here, is swallowed, and the current time is
			// returned.
			for(int i=0; i<files.length;i++){
				if(files[i].lastModified()<oldestTime){
					if(files[i].isDirectory()){
						nextLimit = getOldestFile( files[i].getPath());
						// Directories are recursed into only if their own modification time is
						// older than the best so far, so an old file below a recently modified
						// directory is not seen.
						if(nextLimit<oldestTime){
							oldestTime=nextLimit;
							oldest = files[i];
						}
					}else{
						oldest = files[i];
						oldestTime = oldest.lastModified();
					}
				}
			}
		}catch(Exception e){
		}
		return oldestTime;
		
	}

	/**
	 * Returns null for a null uid, no connector, or no matching rows, never an empty array.
	 */
	private String[] listAllFilesInStudy(String uid){
		if(uid==null)return null;
		if(sqlConnector==null)return null;
		uid = uid.trim();
		String paths[];
		Vector vpaths = new Vector();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			con = sqlConnector.openConnection();
			stmt = con.prepareStatement(
				"SELECT InstanceTable.Path "
				+"FROM SeriesLevel,ImageLevel,InstanceTable "
				+"WHERE SeriesLevel.StuParent=? AND "
				+"SeriesLevel.SerInsUID=ImageLevel.SerParent AND "
				+"ImageLevel.SopInsUID=InstanceTable.ImageUID"
				);
			stmt.setString(1, uid);
			if(stmt.execute()){
				rs = stmt.getResultSet();
				while(rs.next()){
					vpaths.addElement(rs.getString(1));
				}
				rs.close();
			}
			stmt.close();
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","listAllFilesInStudy failed["+uid+"]:"+e, 2);
		}
		// The connection is closed here, even when the query failed.
		try{con.close();}catch(Exception e2){}
		if(vpaths.size()<1) return null;
		paths = new String[vpaths.size()];
		for(int i=0; i<paths.length;i++){
			paths[i]=(String) vpaths.elementAt(i);
		}

		return paths;
	}
	
	private String[] listAllDicomFiles(String root){
		return listAllDCMs(root, new DicomFileFilter(true));
	}
	/**
	 * Subdirectory results are gathered as String[] and files as String in one Vector, then
	 * flattened in two passes: a count, then a copy. Any failure, including a missing root,
	 * returns null, and a subtree that fails is silently left out.
	 */
	private String[] listAllDCMs(String root, FileFilter ff){
		
		try{
			File[] files = (new File(root)).listFiles(ff);
			Vector v = new Vector();
			for(int i=0;i<files.length;i++){
				if(files[i].isDirectory()){
					String[] temp = listAllDCMs(files[i].getPath(),ff);
					if(temp!=null)v.addElement(temp);
				}else{
					v.addElement(files[i].getPath());
				}
			}
			int count=0;
			Object o;
			for(int i=0; i<v.size();i++){
				o = v.elementAt(i);
				if(o instanceof String){
					++count;
				}else{
					count+=((String[])o).length;
				}
			}
			String[] list = new String[count];
			int y=0;
			for(int i=0; i<v.size();i++){
				o = v.elementAt(i);
				if(o instanceof String){
					list[y++]=(String)o;
				}else{
					String[] l2 = (String[])o;
					for(int k=0;k<l2.length;k++){
						list[y++]=l2[k];
					}
				}
			}
			return list;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * The filter is given the window as (end, end - delta), newest bound first.
	 */
	private String[] listAllDCMs(String root, long end, long delta){
		return listAllDCMs(root, new DicomFilesAgedBetweenFilter(end,end-delta));
	}

	private DbReport reAnalyzeAndFile(String path) throws IOException, DicomException, Exception {
		DbReport report	= new DbReport();
		DicomFile dcm;
		try { dcm = new DicomFile(true, path); }
		catch (Exception ex) {
			report.errors++;
			File file	= new File(path);
			long r		= System.currentTimeMillis();
			long dt		= r - file.lastModified();
			// Removes a file only if it is shorter than 132 bytes and was last changed over an
			// hour ago (3600000 ms). 132 is the 128-byte preamble plus the 4-byte "DICM" marker.
			if (132L > file.length() && 3600000L < dt && file.delete()) {                       /** old file too short to be DICOM*/
				NCaseUI.trace("DicomCacheService","reAnalyzeAndFile - delete bad file "+path,2);
				report.deletedFiles++;
				return report;
			}
			// Files changed in the last 30 s may still be being written, so they are not flagged;
			// the next scan will look at them again.
			if (30000L < dt) {                                                                /** not just being written*/
				report.indexingFailed = true;
				NCaseUI.trace("DicomCacheService","reAnalyzeAndFile - left bad file "+path,2);
			}
			return report;
		}
		report.path			= path;
		report.startSize	= new File(path).length();
		String newPath		= getUpdatedPath(path, dcm);
		if (!(new File(path).equals(new File(newPath)))) {
			if (new File(newPath).exists()) report.existed = true;
			copyDBFile(path, newPath);
			report.copied	= true;
			report.path		= newPath;
			// Moving a file out of a "-ERR" tree into the normal tree counts as a recovery, not as
			// a rename or compression change.
			if ((0 < path.indexOf("-ERR")) && (0 > newPath.indexOf("-ERR"))) {
				report.size		= new File(newPath).length();
				report.recover	= true;
			}
			else if (newPath.endsWith(".dcm")) {
				if (path.endsWith(".dcm")) {
					report.pathExtended = newPath.length() > path.length();
					report.size = report.startSize;
				}
				else {	// new file is DICOM name, original must have been compressed
					report.uncompressed = true;
					// The source ends in ".gz" (3 characters) and the target does not, so 3 is
					// taken off the old length before checking whether the name grew.
					report.pathExtended = newPath.length() > path.length() - 3;
					report.size = new File(newPath).length();
				}
			}
			else if (path.endsWith(".dcm")) {	// new file is compressed
				report.compressed = true;
				// Same rule in reverse: the target has 3 extra characters for ".gz", so those do
				// not count as an extended path.
				report.pathExtended = newPath.length() > path.length() + 3;
				report.size = new File(newPath).length();
			}
			else {
				report.pathExtended = newPath.length() > path.length();
				report.size = report.startSize;
			}
		}
		else report.size = report.startSize;
		File newFile		= new File(newPath);
		File dayDir			= newFile.getParentFile().getParentFile().getParentFile();
		// A non-zero result from dicomStore means indexing failed; the file has still been copied
		// to newPath.
		if (0 != dicomStore(dcm.toDicomMessage(), dayDir.getName(), dayDir.getParentFile().getName(), false, newPath, true, report, true)) report.indexingFailed = true;      // failed to add to DB
		return report;
	}//reAnalyzeAndFile(path)


	/**
	 * Builds <root>/<study dir>/<series dir>/<instance file>[.gz] from the Study, Series and SOP
	 * Instance UIDs. The root is the day directory three levels above the current file, with the
	 * first "-ERR" removed from it.
	 */
	private String getUpdatedPath(String path, DicomFile dcm) {
		String key	= NCaseUI.uidToDirectory(dcm.getString("[0x0020][0x000d]"))
						+ NCaseUI.getFileSeparator()
						+ NCaseUI.uidToDirectory(dcm.getString("[0x0020][0x000e]"))
						+ NCaseUI.getFileSeparator()
						+ NCaseUI.uidToFilename(dcm.getString("[0x0008][0x0018]"));
		if (doGzip)	key	+= ".gz";
		String suffixKey	= new File(path).getParentFile().getParentFile().getParent();
		int p	= suffixKey.indexOf("-ERR");
		// Only the first "-ERR" is removed, and only when it is not at index 0. For example,
		// "/db/2x-ERR/day" becomes "/db/2x/day".
		if (0 < p) suffixKey	= suffixKey.substring(0, p)+suffixKey.substring(p+4);
		return suffixKey + NCaseUI.getFileSeparator() + key;
	}//getUpdatedPath(path,dcm)

	/** copyDbFile:copy File within db, options for <-> gzip.*/
	private File copyDBFile(String oldPath, String newPath) throws IOException {
		// Buffer for the copy loop; 64 KiB per read, so a 200 KiB file takes four reads.
		int bufferSize	= 65536;
		boolean retry;
		File newFile	= new File(newPath);
		RandomAccessFile newRaf;
		// If the target already exists, keep it when it is the same object; if it is unreadable,
		// delete it and write over it.
		if (newFile.exists()) {
			try {
				DicomFile existing	= new DicomFile(newPath);
				try {
					// A readable target that differs from the source is an error, so an existing
					// image is never overwritten by another one.
					if (!(new DicomFile(oldPath).equals(existing)))
						throw new IOException("File already exists (other IOD): "+newPath);
					return new File(newPath);
				}
				catch(Exception ex) { throw new IOException("File already exists: "+newPath); }
			}
			catch (Exception ex) {                                                                    /** replace the existing file*/
				newFile.delete();
				newRaf	= new RandomAccessFile(newFile, "rw");
				retry	= true;
			}
		}
		else {
			newFile.getParentFile().mkdirs();
			newRaf	= new RandomAccessFile(newFile, "rw");
			retry	= true;
		}
		FileOutputStream oldRaf				= null;
		InputStream input					= null;
		OutputStream output					= null;
		try {
			oldRaf	= new FileOutputStream(newFile);
			if (oldPath.endsWith(".gz") && !newPath.endsWith(".gz")) { /** decompress*/
				input	= new GZIPInputStream(new FileInputStream(oldPath));
				output	= oldRaf;
			}
			else if (newPath.endsWith(".gz") && !oldPath.endsWith(".gz")) {                          /**compress*/
				input	= new FileInputStream(oldPath);
				output	= new GZIPOutputStream(oldRaf);
			}
			else	{                                                                                     /** copy*/
				input	= new FileInputStream(oldPath);
				output	= oldRaf;
			}
			byte[] ba = new byte[bufferSize];
			int n	= 0;
			// The loop stops as soon as available() reports 0, not when read() returns -1.
			while (0 < input.available()) {
				n	= input.read(ba);
				if (0 < n) output.write(ba, 0, n);
			}
			output.flush();
			output.close();
			// When compressing, closing the GZIP stream also closes the file stream under it, so
			// that stream is only closed by hand when it is not wrapped.
			if (output != oldRaf) oldRaf.close();
			try { newRaf.close(); } catch (Exception ex) {}
			try { input.close(); } catch (Exception ex) {}
			return newFile;
		}
		catch (IOException io) {
			try { input.close(); } catch (Exception ex) {}
			try { output.close(); } catch (Exception ex) {}
			try { oldRaf.close(); } catch (Exception ex) {}
			try { newRaf.close(); } catch (Exception ex) {}
			// retry is set on every path that reaches this point, so a failed copy always removes
			// the partial target.
			if (retry)	try { newFile.delete(); } catch (Exception ex) {}
			throw io;
		}
	}//copyDBFile(oldPath,newPath)

	/** deleteFile:Delete image file and up to two parent dirs which hold only .hd files.
	 */
	private boolean deleteFile(File file) {
		File parentDir	= file.getParentFile();
		// If the delete fails, nothing else changes and false is returned.
		if (!file.delete()) return false;                                                  /** main point - delete the file*/
		String uid		= file.getName();
		// Removes ".dcm.gz" (7 characters) or ".dcm" (4 characters) so the UID matches the record
		// names.
		if (uid.endsWith(".dcm.gz"))		uid	= uid.substring(0, uid.length()-7);
		else if (uid.endsWith(".dcm"))	uid	= uid.substring(0, uid.length()-4);
		try {
			File dir	= parentDir;
			// Goes up at most two levels, the series directory and then the study directory. On
			// the second level the record to drop is named after the series directory.
			for (int i = 0; i < 2; i++) {
				File[] kids = dir.listFiles();
				if (null != kids) {
					for (int z=0; z<kids.length; z++){
						// Any sub-directory, or any file that is not ".hd", means the directory is
						// still in use, so it is kept.
						if (kids[z].isDirectory() || !kids[z].getName().endsWith(".hd")) {  // dir still in use: only drop the record
							deleteRecordEndingWith(dir,uid);
							return	true;
						}
					}
				}
				// If deleteDir fails, it stops without going higher. Files it already removed
				// before failing stay removed.
				if(!deleteDir(dir))
					return true;
				uid = dir.getName();
				dir = dir.getParentFile();
			}
			return	true;
		} catch (Exception ex) { return true; }
	}//deleteFile(File)

	/** Delete directory if it has no sub-dirs.
	 */
	private boolean editDir(File dir) throws IOException { return editDir(dir, false); }

	/** Delete directory, and empty sub-dirs if recursive; files are not deleted.
	 */
	private boolean editDir(File dir, boolean recursive) throws IOException {
		// Stops with false at the first sub-directory it cannot delete (always when not
		// recursive). The directory's own delete fails if files remain in it.
		File kids[] = dir.listFiles();
		if (null != kids)
			for (int i = 0; i < kids.length; i++) {
				if (kids[i].isDirectory()) {
					if (!recursive
					|| !editDir(kids[i], recursive))
						return	false;
				}
			}
		return dir.delete();
	}//editDir(File,recursive)

	/** Delete directory and its files, not recursive.*/
	private boolean deleteDir(File dir) throws IOException { return deleteDir(dir, false); }

	/** deleteDir:Delete directory with its files, and sub-dirs if recursive.*/
	private boolean deleteDir(File dir, boolean recursive) throws IOException {
		// Stops with false at the first child that cannot be deleted. Children already deleted
		// before that stay deleted.
		File kids[] = dir.listFiles();
		if (null != kids)
			for (int i = 0; i < kids.length; i++) {
				if (kids[i].isDirectory()) {
					if (!recursive
					|| !deleteDir(kids[i], recursive))
						return	false;
				}
				else if (!kids[i].delete())
					return	false;
			}
		return dir.delete();
	}//deleteDir(File,recursive)


	/**
	 * Getting first DCM under the path
	 */
	private DicomHdr getFirstDCMUnderPath(String path) throws IOException, Exception {
		DicomFileFilter filter	= new DicomFileFilter(true);
		File kids[] = new File(path).listFiles(filter);
		DicomHdr dcmHdr;
		// Depth-first search following listFiles order. A plain file at this level is returned as
		// soon as it is reached, even if sub-directories come after it.
		if(null != kids)
			for (int i = 0; i < kids.length; i++) {
				if(kids[i].isDirectory()){
					dcmHdr = getFirstDCMUnderPath(kids[i].getPath());
					if(null != dcmHdr)
						return dcmHdr;
				} else{
					return new DicomHdr(kids[i].getPath());
				}
			}
		return null;
	}//getFirstDCMUnderPath(path)

	/** checkLocationOk: null if destination filepath ok, otherwise the conflicts found.
	 */
	private DicomConflict[] checkLocationOk(String filepath, MessageItem item, String peerHostnameID) {
		return	checkLocationOk(filepath, item, peerHostnameID, false);
	}//checkLocationOk(filepath,item,peerHostname)
	private DicomConflict[] checkLocationOk(String filepath, MessageItem item, String peerHostnameID, boolean traceFlag) {
		File file = new File(filepath);
		// If a file already exists at the target, it is checked from the smallest level to the
		// largest: identical file, then study, series, and finally image.
		if (file.exists()) {
			DicomHdr hdr;
			try {
				hdr = new DicomHdr(filepath);
			}
			catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","checkLocationOk: Unreadable file: "+filepath,3);
				// Conflict level 1 (image) is built from the incoming item's SOP Instance UID,
				// with zero sizes.
				DicomConflict[] conflict = new DicomConflict[1];	// unreadable destination counts as image level conflict
				conflict[0] = new DicomConflict(1,
												"[0x0008][0x0018]",
												item.getUID("[0x0008][0x0018]"),
												DicomDict.uniqueInstanceID(item),
												0L, 0L,
												0,
												peerHostnameID, true, false);
				return	conflict;
			}
			if (equivalentFiles(hdr, item, traceFlag))
				return	null;
			if (!equivalentStudy(hdr, item, traceFlag))
				return	listStudyConflicts(hdr, item, peerHostnameID);
			if (!equivalentSeries(hdr, item, traceFlag))
				return	listSeriesConflicts(hdr, item, peerHostnameID);
			return	listImageConflicts(hdr, item, peerHostnameID);
		}
		try {
			File parentDir = file.getParentFile();
			File[] kids = parentDir.listFiles();
			// With no file at the target, the first .dcm or .dcm.gz sibling stands for the series.
			// Only study and series are compared against it.
			if (null != kids) {                                                                         // compare with the first image in the series dir
				for (int i=0; i<kids.length; i++) {
					String child= kids[i].toString();
					if (child.endsWith(".dcm")
					|| child.endsWith(".dcm.gz")) {
						if (kids[i].isDirectory()) {
							NCaseUI.trace("DicomCacheService","checkLocationOk Found .dcm directory! ="+kids[i],3);
							// A directory with a .dcm name is removed and the scan goes on to the
							// next sibling.
							deleteDir(kids[i]); }
						else{
							DicomHdr hdr = new DicomHdr(child);
							if (!equivalentStudy(hdr, item, traceFlag))
								return	listStudyConflicts(hdr, item, peerHostnameID);
							if (!equivalentSeries(hdr, item, traceFlag))
								return	listSeriesConflicts(hdr, item, peerHostnameID);
							return	null;
						}
					}
				}
			}
			if (getDebug() || traceFlag)
				System.out.println("DicomCacheService - checkLocationOK - No images in series, checking study for first available image.");
			DicomHdr hdr = getClosestImageInStudy(parentDir.getParent(),item);
			if(null != hdr){
				String seUID = hdr.getString("[0x0020][0x000e]", "");
				// Trims the incoming Series UID so the comparison is not broken by padding. It
				// stays null if the item has none.
				String siUID = item.getString("[0x0020][0x000e]")!= null? item.getString("[0x0020][0x000e]").trim():item.getString("[0x0020][0x000e]");
				if(seUID.equals(siUID)){
					if(!equivalentSeries(hdr, item, traceFlag)){
						if (getDebug() || traceFlag)
							System.out.println("DicomCacheService - checkLocationOK - Conflict with first found image in series.");
						return listSeriesConflicts(hdr, item, peerHostnameID);
					}
				}
				if (!equivalentStudy(hdr, item, traceFlag)){
					if (getDebug() || traceFlag)
						System.out.println("DicomCacheService - checkLocationOK - Conflict with first found image in study.");
					return listStudyConflicts(hdr, item, peerHostnameID);
				}else if(traceFlag){
					System.out.println("DicomCacheService - checkLocationOK - No conflict with 1st image in study.");
				}
			}else if(getDebug() || traceFlag){
				System.out.println("DicomCacheService - checkLocationOK - No images in study.");
			}
		}
		catch (Exception ex) {
			// Errors are logged only if the target appeared during the check; in every case the
			// result is "no conflict".
			if (file.exists()) {
				NCaseUI.trace("DicomCacheService","checkLocationOk ["+file+"]:"+ex,3);
			} }
		return	null;
	}//checkLocationOk(filepath,item,peerHostnameID,traceFlag)

	private String resolveConflicts(String sopUID, MessageItem item,
	String peerHostname) {
		String destination	= getSopFilePath(sopUID, item);
		DicomConflict[] msgs	= null;
		int checklocResult	= -1;
		int fixLevel		= 0;
		if (getDebug())
			NCaseUI.trace("DicomCacheService","resolveConflicts SOP "+destination+" check location....",99);
		// The level of the first conflict decides the case below: 1 is image, 2 is series, and
		// anything else is study.
		if (null != (msgs = checkLocationOk(destination, item, peerHostname)) && 0 < msgs.length) {
			checklocResult = msgs[0].conflictLevel;
			// Under strict matching, any conflict forces new UIDs at that level.
			if (NCaseUI.getBoolean("DicomServer.strictMatching", false)) {
				System.out.println("DicomCacheService Strict policy for "+msgs.length+" Conflicts at level="+checklocResult);
				fixLevel = 1;
			}
			else {
				if (getDebug()) System.out.println("DicomCacheService analyze "+msgs.length+" Conflicts at level="+checklocResult);
				for (int i = 0; i < msgs.length; i++) {
					if (getDebug()) System.out.println("DicomCacheService conflict["+i+"]="+msgs[i]);
					// A fixAction of 0 anywhere forces new UIDs. Without debug, the loop stops at
					// the first one found.
					if (0 == msgs[i].fixAction) {                                                         // conflict needs new uids
						fixLevel = 1;
						if (!getDebug()) break;
						System.out.println("DicomCacheService conflict["+i+"] requires new uids");
					}
				}
			}
		}
		if (getDebug()) NCaseUI.trace("DicomCacheService","resolveConflicts SOP "+destination+" check location="+checklocResult,99);
		switch (checklocResult) {
		case -1 :	// no conflicts
		case  0 :	break;
		case  1 :                                                                        //Image
			if (0 != fixLevel) {
				sopUID		= getNonConflictingUID(destination, item, 1, peerHostname);
				NCaseUI.trace("DicomCacheService","resolveConflicts Conflicting UID - changed SOPID for "+destination,2);
				dumpConflicts(msgs);
			}
			else {
				String newSOP	= fixConflictingUID(destination, item, 1, peerHostname, msgs);
				// Compared as references on purpose: any new String returned counts as a path
				// change.
				if (newSOP != sopUID) {
					NCaseUI.trace("DicomCacheService","resolveConflicts Conflicting SOP UID - unexpected path change for "+destination,2);
					dumpConflicts(msgs);
					sopUID = newSOP;
				}
			}
			break;
		case  2 :			                                                              //Series
			if (0 != fixLevel) {
				sopUID = getNonConflictingUID(destination, item, 2, peerHostname);
				NCaseUI.trace("DicomCacheService","resolveConflicts Conflicting UID-changed Series UID for "+destination,2);
				dumpConflicts(msgs);
			}
			else
				sopUID = fixConflictingUID(destination, item, 2, peerHostname, msgs);
			break;
		default :	// study
			if (0 != fixLevel) {
				sopUID = getNonConflictingUID(destination, item, 3, peerHostname);
				NCaseUI.trace("DicomCacheService","resolveConflicts Conflicting UID-changed Study UID for "+destination,2);
				dumpConflicts(msgs);
			}
			else
				sopUID = fixConflictingUID(destination, item, 3, peerHostname, msgs);
			break;
		}
		return	sopUID;
	}//resolveConflicts(sopUID,item,peerHostname)

	private void dumpConflicts(DicomConflict[] msgs) {
		if (null == msgs
		|| 1 > msgs.length)	return;
		System.out.println("DICOM UID Conflict Summary...");
		for (int i = 0; i < msgs.length; i++)
			System.out.println("\t("+(i+1)+") "+msgs[i]);
	}//dumpConflicts(msgs)

	/**
	 * Each level also requires every level above it: file, then series, study, patient.
	 */
	private boolean equivalentFiles(Hdr hdr, MessageItem item, boolean traceFlag) { return checkEqual(hdr, item, EQUAL_FILE_KEYS, traceFlag) && equivalentSeries(hdr, item, traceFlag); }

	private boolean checkEqual(Hdr hdr, MessageItem item, String[] keys, boolean traceFlag) {
		for (int k=0; k < keys.length; k++) {
			// Missing keys read as "" on both sides and are compared after trimming, so two
			// missing values match.
			String a	= hdr.getString(keys[k], "").trim();
			String b	= item.getString(keys[k], "").trim();
			if (!a.equals(b)) {
				// A patient name that differs only in formatting is reported as a possible match
				// and does not fail the comparison.
				if ("[0x0010][0x0010]".equals(keys[k])                                                  // name might be formatted differently
				&& couldEqual(a+"+0", b+"+0"))	// possible match
					System.out.println("DicomCacheService checkEqual MAYBE<"+keys[k]+"> "+b+" is "+a+" @"+hdr.path);
				else {
					if (traceFlag)	System.out.println("DicomCacheService checkEqual NO<"+keys[k]+"> "+b+" is "+a+" @"+hdr.path);
					return	false;
				}
			}
		}
		return	true;
	}//checkEqual(hdr,item,keys,traceFlag)

	private boolean equivalentSeries(Hdr hdr, MessageItem item, boolean traceFlag) { return (checkEqual(hdr, item, EQUAL_SERIES_KEYS, traceFlag) && equivalentStudy(hdr, item, traceFlag)); }

	private boolean equivalentStudy(Hdr hdr, MessageItem item, boolean traceFlag) { return checkEqual(hdr, item, EQUAL_STUDY_KEYS, traceFlag) && equivalentPatient(hdr, item, traceFlag); }

	private boolean equivalentPatient(Hdr hdr, MessageItem item, boolean traceFlag) {
		return checkEqual(hdr, item, EQUAL_PATIENT_KEYS, traceFlag);
	}

	private DicomConflict[] listStudyConflicts(Hdr hdr, MessageItem item, String peerHostname) {
		// A study conflict lists both the patient keys and the study keys.
		return listConflicts(3, new String[][] { EQUAL_PATIENT_KEYS, EQUAL_STUDY_KEYS }, hdr, item, peerHostname);
	}

	private DicomConflict[] listSeriesConflicts(Hdr hdr, MessageItem item, String peerHostname) {
		return listConflicts(2, new String[][] { EQUAL_SERIES_KEYS }, hdr, item, peerHostname);
	}

	private DicomConflict[] listImageConflicts(Hdr hdr, MessageItem item, String peerHostname) {
		return listConflicts(1, new String[][] { EQUAL_FILE_KEYS }, hdr, item, peerHostname);
	}


    /**
    * Compares the given keys of the stored header with the instance and
    * lists a conflict for every differing value.
    * @param level int value 2 = series, other values use study date/time
    * @return the conflicts found, or null if there are none
    */
    private DicomConflict[] listConflicts(int level, String[][] matchProperties, Hdr message, MessageItem instance, String conflictRules)
    {
        Vector updateData = new Vector();
        for(int i = 0; i < matchProperties.length; i++) {
            for(int j = 0; j < matchProperties[i].length; j++)
            {
                String mageValue = message.getString(matchProperties[i][j], "").trim();
                String instanceValue = instance.getString(matchProperties[i][j], "").trim();
                // Values are trimmed first, so differences only in leading or trailing spaces
                // never produce a conflict.
                if(mageValue.equals(instanceValue)) continue;
                else if(DicomDict.isName(matchProperties[i][j]) && couldEqual(mageValue+"+0", instanceValue+"+0")) continue;
                else {
                    //Get the correction rule
                    DicomConflict conflictRule = DicomConflict.getRule(conflictRules, matchProperties[i][j], level);
                    //find the present time in an epoch length
                    long instanceModTime = 0;
                    long mageModTime = 0;
                    String[] dateValue = null;
                    String[] timeValue = null;
                    if(DicomDict.isDate(matchProperties[i][j])) {
                            dateValue = new String[1];
                            timeValue = new String[1];
                            dateValue[0] = matchProperties[i][j];
                            // Series-level (2) conflicts pair a date with series time and a time
                            // with series date; every other level uses the study date and time
                            // tags.
                            if(level == 2) timeValue[0] = "[0x0008][0x0031]";
                            else           timeValue[0] = "[0x0008][0x0030]";
                    }
                    else if(DicomDict.isTime(matchProperties[i][j])) {
                        dateValue = new String[1];
                        timeValue = new String[1];
                        timeValue[0] = matchProperties[i][j];
                        if(level == 2) dateValue[0] = "[0x0008][0x0021]";
                        else           dateValue[0] = "[0x0008][0x0020]";
                    }
                    else {
                            dateValue = new String[2];
                            timeValue = new String[2];
                            dateValue[0] = "[0x0008][0x0021]";
                            dateValue[1] = "[0x0008][0x0020]";
                            timeValue[0] = "[0x0008][0x0031]";
                            timeValue[1] = "[0x0008][0x0030]";
                    }
                    SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
                    String itemValue = "";
                    // Only the first date key that parses as yyyyMMdd is added; an unparsable or
                    // missing value leaves the date part 0. The parsed date uses the default time
                    // zone.
                    for(int k = 0; k < dateValue.length; k++) {
                        itemValue = message.getString(dateValue[k]);
                        try {
                            java.util.Date currentTime = formatter.parse(itemValue);
                            mageModTime += currentTime.getTime();
                            break;
                        }
                        catch(Exception e3) { /* try the next date key */ }
                    }
                    for(int k = 0; k < timeValue.length; k++) {
                        try {
                            // A time that is zero, negative or not a number is skipped and the
                            // next key is tried. Once a positive time is found, the loop always
                            // stops, even if the normalised text then fails to parse.
                            if((new Double((message.getString(timeValue[k]))).doubleValue()) <= 0) continue;
                            itemValue = NCaseUI.getNormalizedTime(message.getString(timeValue[k]));
                            //add hr/min/sec to epoch time
                            try {
                                // The normalised time is read as HHMMSS.fraction. For example
                                // "143005.5" adds 14*3,600,000 + 30*60,000 + 5.5*1000 = 52,205,500
                                // ms to the date.
                                mageModTime += (long)(Integer.parseInt(itemValue.substring(0,2)))*60*60*1000;
                                mageModTime += (long)(Integer.parseInt(itemValue.substring(2,4)))*60*1000;
                                mageModTime += (long)((new Double(itemValue.substring(4))).doubleValue()*1000);
                                break;
                            }
                            catch(Exception e4) { /* Do not compute time */ break; }
                        }
                        catch(Exception e6) { /* try the next time key */ }
                    }
                    // The instance time is built the same way as the stored message time, so the
                    // two values in each conflict can be compared directly.
                    for(int k = 0; k < dateValue.length; k++) {
                        itemValue = instance.getString(dateValue[k]);
                        try {
                            java.util.Date currentTime = formatter.parse(itemValue);
                            instanceModTime += currentTime.getTime();
                            break;
                        }
                        catch(Exception e3) { /* try the next date key */ }
                    }
                    for(int k = 0; k < timeValue.length; k++) {
                        try {
                            if((new Double((instance.getString(timeValue[k]))).doubleValue()) <= 0) continue;
                            itemValue = NCaseUI.getNormalizedTime(instance.getString(timeValue[k]));
                            //add hr/min/sec to epoch time
                            try {
                                instanceModTime += (long)(Integer.parseInt(itemValue.substring(0,2)))*60*60*1000;
                                instanceModTime += (long)(Integer.parseInt(itemValue.substring(2,4)))*60*1000;
                                instanceModTime += (long)((new Double(itemValue.substring(4))).doubleValue()*1000);
                                break;
                            }
                            catch(Exception e4) { /* Do not compute time */ break; }
                        }
                        catch(Exception e6) { /* try the next time key */ }
                    }
                    // The instance value comes before the stored value, and the instance time
                    // before the stored time, in the DicomConflict arguments.
                    updateData.add(new DicomConflict(level, matchProperties[i][j], instanceValue, mageValue, instanceModTime, mageModTime, conflictRule.fixAction, conflictRules,  conflictRule.logFix, conflictRule.fixAll));
                }
            }
        }
        // An empty result is returned as null, not as an empty array; callers must test for null.
        if(updateData.size() < 1) return null;
        DicomConflict[] updateFields = new DicomConflict[updateData.size()];
        for(int i = 0; i < updateFields.length; i++ ) updateFields[i] = (DicomConflict)updateData.elementAt(i);
        return updateFields;
    }

    private boolean deleteRecordEndingWith(File dbRoot, String recordID)
    {
        // Only the first database found is used, checked in study, series, image order, so a study
        // database hides any series or image database in the same directory.
        File database = new File(dbRoot, "studydb.hd");
        if(database.exists()) {
            System.out.println("DicomCacheService delete study rec="+recordID);
        }
        else if((database = new File(dbRoot, "seriesdb.hd")).exists())
        {
            System.out.println("DicomCacheService delete series rec="+recordID);
        }
        else if((database = new File(dbRoot, "imagedb.hd")).exists())
        {
            System.out.println("DicomCacheService delete image rec="+recordID);
        }
        else
        {
            System.out.println("DicomCacheService: No db found in "+dbRoot);
            return false;
        }
        try
        {
            Hdr db = new Hdr(database.getPath());
            // The record ID is trimmed before lookup; the file is flushed only when a record was
            // actually removed.
            if(db.containsKey(recordID.trim())) {
                db.remove(recordID.trim());
                db.flush();
                return true;
            }
        }
        catch(Exception e)
        {
            System.out.println("DicomCacheService: db update error for " +database+ " => "+e);
        }
        return false;
    }

    private String escapeBackslashes(String s) {
        return StringUtil.escapeBackslashes(s);
    }
    private String getSQLString(MessageItem message, String key) {
        return getSQLString(message.getString(key, "").trim());
    }
    private String getSQLString(String s) {
        String escChar = getApostropheEscapeChar();
        return StringUtil.getEscString(s, escChar);
    }
    private String getApostropheEscapeChar() {
        // Derby escapes an apostrophe by doubling it; every other database URL, and a null one,
        // gets a backslash.
        if(   (db != null && db.startsWith("jdbc:derby"))
                              ) return "'";
        return "\\";
    }
    public String toString()
    {
        return "DicomCacheService["+serviceUID+"]";
    }
    protected boolean dbIsUnicode() {
        if(sqlConnector != null) {
            return sqlConnector.dbIsUnicode();
        }
        // With no SQL connector the database is treated as Unicode, so escapeAllUnicode returns
        // its text unchanged.
        return true;
    }
    protected String escapeAllUnicode(String s) {
        return escapeAllUnicode(s, false);
    }
    protected String escapeAllUnicode(String s, boolean escapeNonSQLCompliant) {
        if(dbIsUnicode()) return s;
        return StringUtil.escapeAllUnicode(s, escapeNonSQLCompliant);
    }

    // state: 1 = image, 2 = series, 3 = study, 4 = patient
    private String getNewUIDFor(MessageItem message, int state) {
        String UID = DicomDict.uniqueInstanceID(message);
        String uidRecordKey = null;
        switch(state) {
            case 1: {
                // Values are joined with commas, so a comma inside a tag value can make two
                // different tag sets produce the same key.
                uidRecordKey = "IMAGE<"+appendKeys(message, EQUAL_FILE_KEYS)+","+appendKeys(message, EQUAL_SERIES_KEYS)+","+appendKeys(message, EQUAL_STUDY_KEYS)+","+appendKeys(message, EQUAL_PATIENT_KEYS)+">";
                break;
            }
            case 2: {
                uidRecordKey = "SERIES<"+appendKeys(message, EQUAL_SERIES_KEYS)+","+appendKeys(message, EQUAL_STUDY_KEYS)+","+appendKeys(message, EQUAL_PATIENT_KEYS)+">";
                break;
            }
            case 3: {
                uidRecordKey = "STUDY<"+appendKeys(message, EQUAL_STUDY_KEYS)+","+appendKeys(message, EQUAL_PATIENT_KEYS)+">";
                break;
            }
            case 4: {
                uidRecordKey = "PATIENT<"+appendKeys(message, GENERATE_PATIENT_ID_KEYS)+">";
                // A patient replaces the instance-based UID with a suffixed patient ID, keyed by
                // GENERATE_PATIENT_ID_KEYS, so its keys differ in order from EQUAL_PATIENT_KEYS.
                UID = addSuffixToPatID(message);
                break;
            }
            // Any state other than 1-4 leaves uidRecordKey null, so the freshly generated UID is
            // returned without being remembered.
            default: {
                break;
            }
        }
        if(uidRecordKey != null) {
            // The record key is built from the tag values of this level and every level above it.
            // Identical values at all those levels map to the UID first allocated for them, so
            // repeated messages of one object share a replacement UID until it ages out.
            Object testRecord = replacementUIDS.get(uidRecordKey);
            if(testRecord != null) UID = (String)testRecord;
            else {
                //age out old entries before adding a new one
                ageOutReplacementUIDs();
                replacementUIDS.put(uidRecordKey, UID);
                replacementUIDTimes.put(uidRecordKey,new Long(System.currentTimeMillis()));
            }
        }
        return UID;
    }
    private String appendKeys(MessageItem message, String keys[]) {
        String keyValues = "";
        for(int k = 0; k < keys.length; k++) {
            if(k > 0) keyValues += ",";
            keyValues += message.getString(keys[k], "").trim();
        }
        return keyValues;
    }
    private void ageOutReplacementUIDs() {
        // Below LOW_REPLACEMENT_USAGE (1000) entries nothing is aged out, so small caches keep
        // every mapping regardless of age.
        if(replacementUIDTimes.size() < LOW_REPLACEMENT_USAGE) return;
        //clear at most once per REPLACEMENT_USAGE_CHECK minutes so this method can be called multiple times
        long now = System.currentTimeMillis();
        // With REPLACEMENT_USAGE_CHECK = 60 this is 60*60*1000 = 3,600,000 ms, so a full scan runs
        // at most once an hour however often a new UID is allocated. lastClearOut is shared by
        // every instance because it is static.
        if((now - lastClearOut)<(REPLACEMENT_USAGE_CHECK*60*1000)) return;
        lastClearOut = now;
        //Check underlying list
        for(Enumeration keyList = replacementUIDTimes.keys(), epochTimes = replacementUIDTimes.elements(); keyList.hasMoreElements(); ) {
            String key = (String)keyList.nextElement();
            long epochTime = ((Long)epochTimes.nextElement()).longValue();
            long dif = (now - epochTime);
            // MAX_REPLACEMENT_UID_AGE = 48 hours gives 48*60*60*1000 = 172,800,000 ms; an entry
            // older than that is dropped from both tables.
            if((dif > (MAX_REPLACEMENT_UID_AGE*60*60*1000))) {
                //out of date record
                replacementUIDS.remove(key);
                replacementUIDTimes.remove(key);
            }
        }
        int currentUsage = replacementUIDTimes.size();
        if(currentUsage > HIGH_REPLACEMENT_USAGE) {
            NCaseUI.trace("DicomCacheService", "ageOutReplacementUIDS:heavy usage = "+ currentUsage, 3);
            // Past VERY_HIGH_REPLACEMENT_USAGE (20000) every mapping except study-level ones is
            // dropped, whatever its age. The same source image, series or patient may then be
            // given a different replacement UID on its next arrival.
            if(currentUsage > VERY_HIGH_REPLACEMENT_USAGE) {
                NCaseUI.trace("DicomCacheService", "ageOutReplacementUIDS:very heavy usage = "+ currentUsage + " Forced to dump non study uids", 2);
                for(Enumeration keyList = replacementUIDTimes.keys(); keyList.hasMoreElements(); ) {
                    String key = (String)keyList.nextElement();
                    // Only keys built by getNewUIDFor case 3 start with "STUDY<", so study
                    // mappings outlive the forced dump.
                    if(key.startsWith("STUDY<")) continue;
                    //replacement record
                    replacementUIDS.remove(key);
                    replacementUIDTimes.remove(key);
                }
                currentUsage = replacementUIDTimes.size();
                NCaseUI.trace("DicomCacheService", "ageOutReplacementUIDS:dump to = "+ currentUsage, 2);
            }
        }
    }


    private String getUniquePatientID(MessageItem message, boolean override)  {
        if(override)  {
            // With override the newly generated patient ID replaces any mapping held under the
            // same key, and later getNewUIDFor(message, 4) calls return it. No aging is run here.
            String UID = DicomDict.uniquePatientID(message);
            String uidRecordKey = "PATIENT<"+appendKeys(message, GENERATE_PATIENT_ID_KEYS)+">";
            replacementUIDS.put(uidRecordKey, UID);
            replacementUIDTimes.put(uidRecordKey,new Long(System.currentTimeMillis()));
            return UID;
        }
        else  {
            return getNewUIDFor(message, 4);
        }
    }
    private Object getAllocatedPatID(MessageItem message)  {
        String uidRecordKey = "PATIENT<"+appendKeys(message, GENERATE_PATIENT_ID_KEYS)+">";
        // Returns null when no patient ID has yet been allocated for these name, birth date and ID
        // values.
        return replacementUIDS.get(uidRecordKey);
    }
    /**
    * the data has auto updated
    */
    public void dataUpdate(DataFileEvent event)
    {
        if(event.data instanceof DicomMessage)
        {
            try {
                // For event 12 the image count is taken as imagen-1 done with totalImages-imagen+1
                // left; event 14 counts imagen as done. Other event IDs send nothing.
                if(event.eventId == 12) sendEditResponsePDU((DicomMessage)event.data, false, (event.totalImages-event.imagen+1), (event.imagen-1));
                else if (event.eventId == 14) {
                    sendEditResponsePDU((DicomMessage)event.data, false, (event.totalImages-event.imagen), event.imagen);
                }
            } catch(Exception e) {
                NCaseUI.trace("DicomCacheService","DICOM Edit Client is not getting updates:"+e , 3);
            }
        }
    }

    private void updateStudyDB(String db, MessageItem originalTag, Vector updateTag) throws IOException, SQLException {
        String SUID = originalTag.getUID("[0x0020][0x000d]");
        if(sqlConnector != null) {
            Connection con = null;
            try {
                String updateStatement = "UPDATE StudyLevel SET ";
                Vector params = new Vector();
                boolean anyReplaceFound = false;
                String replacedField = getUpdateValue(updateTag, "[0x0008][0x1030]");
                if(replacedField != null) {
                    anyReplaceFound = true;
                    updateStatement += "StuDes=?";
                    params.add(replacedField);
                }
                replacedField = getUpdateValue(updateTag, "[0x0008][0x0050]");
                if(replacedField != null) {
                    if(anyReplaceFound) updateStatement += ",";
                    else anyReplaceFound = true;
                    updateStatement += "AccNum=?";
                    params.add(replacedField);
                }
                replacedField = getUpdateValue(updateTag, "[0x0020][0x0010]");
                if(replacedField != null) {
                    if(anyReplaceFound) updateStatement += ",";
                    else anyReplaceFound = true;
                    updateStatement += "StuID=?";
                    params.add(replacedField);
                }
                replacedField = getUpdateValue(updateTag, "[0x0008][0x0020]");
                if(replacedField != null) {
                    // Date and time values are put into the SQL text, not bound, so anything that
                    // does not parse as a number is replaced by "0" first. The date must parse as
                    // an int, the time as a double.
                    try {Integer.parseInt(replacedField);} catch(Exception ei) {replacedField="0";}
                    if(anyReplaceFound) updateStatement += ",";
                    else anyReplaceFound = true;
                    updateStatement += "StuDat="+replacedField;
                }
                replacedField = getUpdateValue(updateTag, "[0x0008][0x0030]");
                if(replacedField != null) {
                    try {new Double(replacedField);} catch(Exception ei) {replacedField="0";}
                    if(anyReplaceFound) updateStatement += ",";
                    else anyReplaceFound = true;
                    updateStatement += "StuTim="+replacedField;
                }
                // When no field changed, the method returns before any connection is opened.
                if(!anyReplaceFound) {
                    NCaseUI.trace("DicomCacheService","updateStudyDB no fields to update for "+SUID, 3);
                    return;
                }
                // The WHERE parameters are added after the SET parameters, so their order in
                // params matches the ? positions in the statement.
                String testStatement = updateStatement + " WHERE StuInsUID=?";
                params.add(SUID);
                con = sqlConnector.openConnection();
                PreparedStatement sql = con.prepareStatement(testStatement);
                try {
                    for(int p = 0; p < params.size(); p++) sql.setString(p+1, (String)params.elementAt(p));
                    sql.execute();
                }
                catch(Exception err) {
                    NCaseUI.trace("DicomCacheService","updateStudyDB["+testStatement+"] failed:"+err , 2);
                }
                sql.close();
            }
            catch(Exception e) {}
            finally {
                try {con.close();} catch(Exception ei) {}
            }
        }
        else {
            addImageIndex(db, originalTag);
        }
    }
    private void updateSeriesDB(String db, MessageItem originalTag, Vector updateTag) throws IOException, SQLException {
        String SUID = originalTag.getUID("[0x0020][0x000d]");
        String SeriesUID = originalTag.getUID("[0x0020][0x000e]");
        if(sqlConnector != null) {
            Connection con = null;
            try {
                String updateStatement = "UPDATE SeriesLevel SET ";
                Vector params = new Vector();
                boolean anyReplaceFound = false;
                String replacedField = getUpdateValue(updateTag, "[0x0008][0x103e]");
                if(replacedField != null) {
                    anyReplaceFound = true;
                    updateStatement += "SerDes=?";
                    params.add(replacedField);
                }
                replacedField = getUpdateValue(updateTag, "[0x0018][0x0015]");
                if(replacedField != null) {
                    if(anyReplaceFound) updateStatement += ",";
                    else anyReplaceFound = true;
                    updateStatement += "BodParExa=?";
                    params.add(replacedField);
                }
                // Series date and time are only written when the connector reports that it stores
                // them.
                if(sqlConnector.usesSeriesDate()) {
                    replacedField = getUpdateValue(updateTag, "[0x0008][0x0021]");
                    if(replacedField != null) {
                        try {Integer.parseInt(replacedField);} catch(Exception ei) {replacedField="0";}
                        if(anyReplaceFound) updateStatement += ",";
                        else anyReplaceFound = true;
                        updateStatement += "SerDat="+replacedField;
                    }
                    replacedField = getUpdateValue(updateTag, "[0x0008][0x0031]");
                    if(replacedField != null) {
                        try {new Double(replacedField);} catch(Exception ei) {replacedField="0";}
                        if(anyReplaceFound) updateStatement += ",";
                        else anyReplaceFound = true;
                        updateStatement += "SerTim="+replacedField;
                    }
                }
                if(!anyReplaceFound) {
                    NCaseUI.trace("DicomCacheService","updateSeriesDB no fields to update for "+SUID+","+SeriesUID, 3);
                    return;
                }
                // A series row is matched by its own UID and its parent study UID together.
                String testStatement = updateStatement + " WHERE SerInsUID=? AND "+"StuParent=?";
                params.add(SeriesUID);
                params.add(SUID);
                con = sqlConnector.openConnection();
                PreparedStatement sql = con.prepareStatement(testStatement);
                try {
                    for(int p = 0; p < params.size(); p++) sql.setString(p+1, (String)params.elementAt(p));
                    sql.execute();
                }
                catch(Exception err) {
                    NCaseUI.trace("DicomCacheService","updateSeriesDB["+testStatement+"] failed:"+err , 2);
                }
                sql.close();
            }
            catch(Exception e) {}
            finally {
                try {con.close();} catch(Exception ei) {}
            }
        }
        else {
            addImageIndex(db, originalTag);
        }
    }
    private void updateImageDB(String db, MessageItem originalTag, Vector updateTag) throws IOException, SQLException {
        originalTag.getUID("[0x0020][0x000d]");
        String SeriesUID = originalTag.getUID("[0x0020][0x000e]");
        String SOPUID = originalTag.getUID("[0x0008][0x0018]");
        if(sqlConnector != null) {
            Connection con = null;
            try {
                String updateStatement = "UPDATE ImageLevel SET ";
                Vector params = new Vector();
                boolean anyReplaceFound = false;
                // The label comes from the first of the two tags that has an update; the second is
                // looked at only when the first has none.
                String replacedField = getUpdateValue(updateTag, "[0x0054][0x0400]");
                if(replacedField != null) {
                    anyReplaceFound = true;
                    updateStatement += "Label=?";
                    params.add(replacedField);
                }
                else {
                    replacedField = getUpdateValue(updateTag, "[0x0020][0x4000]");
                    if(replacedField != null) {
                        anyReplaceFound = true;
                        updateStatement += "Label=?";
                        params.add(replacedField);
                    }
                }
                // Unlike the study and series updates, nothing is traced when there is no field to
                // change.
                if(!anyReplaceFound) {
                    return;
                }
                // An image row is matched by its SOP instance UID and its parent series UID.
                String testStatement = updateStatement + " WHERE SOPInsUID=? AND "+"SerParent=?";
                params.add(SOPUID);
                params.add(SeriesUID);
                con = sqlConnector.openConnection();
                PreparedStatement sql = con.prepareStatement(testStatement);
                try {
                    for(int p = 0; p < params.size(); p++) sql.setString(p+1, (String)params.elementAt(p));
                    sql.execute();
                }
                catch(Exception err) {
                    NCaseUI.trace("DicomCacheService","updateImageDB["+testStatement+"] failed:"+err , 2);
                }
                sql.close();
            }
            catch(Exception e) {}
            finally {
                try {con.close();} catch(Exception ei) {}
            }
        }
        else {
            addImageIndex(db, originalTag);
        }
    }


    /**
     * Returns the value of the first Kvp whose key equals the given key, or null when none matches
     * or the vector is empty.
     */
    private String getUpdateValue(Vector updateValues, String key)
    {
        // search the vector of updates for the match.
        for (int i=0; i<updateValues.size(); i++)
        {
            Kvp val = (Kvp)updateValues.elementAt(i);
            if (val.key.equals(key))
                return (String)val.value;
        }

        return null;
    }
    
  // search the database for any addressing suffixes for this patient ID
  // and append a sufficient value onto the base ID to make it unique.
  private String addSuffixToPatID(MessageItem msg)
  {
        if (sqlConnector == null)
            return DicomDict.uniquePatientID(msg);
                
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
            // The patient ID is trimmed so padding in the stored element does not become part of
            // the suffixed name.
            String baseName = msg.getString("[0x0010][0x0020]", "").trim();

            // give up at 99 clashes!
            for (int suffix = 1; suffix<=99; suffix++)
            {
                String tryName = baseName + "-" + suffix;
                if (isPIDClash(conn, tryName, msg) > 0)
                    continue;

                try
                {
                    // The connection is closed before returning because this path leaves the
                    // method without reaching the later close.
                    conn.close();
                }
                catch (Exception e) 
                {
                }

                return baseName + "-" + suffix;
            }
                    
            // Reached only after all 99 suffixes clash; the method then falls back to the same ID
            // the no-database path uses.
            NCaseUI.trace("DicomCacheService", "addSuffixToPatID giving up at " + 100, 3);

            try
            {
                conn.close();
            }
            catch (Exception e) 
            {
            }
        }
        catch (Exception e)
        {
            try
            {
                conn.close();
            }
            catch (Exception ee) 
            {
            }
        }

        // Any database failure, or running out of suffixes, ends here with the generated unique
        // ID.
        return DicomDict.uniquePatientID(msg);
  }
    
  
    /**
     * Returns the parent study UID of a series, or null when there is no database, the UID is
     * null, no row matches, or the query fails.
     */
    public String getStudyUIDForSeries(String seriesUID)
    {
        if (sqlConnector == null || seriesUID == null)
            return null;

        String studyUID = null;
        String sql = null;
        PreparedStatement stmt = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
      
            sql = "SELECT StuParent from SeriesLevel where SerInsUID=?";

            // create statement and execute query
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, seriesUID.trim());
            if (stmt.execute())
            {
                ResultSet rs = stmt.getResultSet();
                if (rs.next())
                {
                    studyUID = rs.getString(1);
                }
                rs.close();
            }
            stmt.close();
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", "getStudyUIDForSeries: " + e, 2);
        }

        // Runs whether or not the query failed; if openConnection threw, conn is null and the
        // close error is swallowed.
        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return studyUID;
    }

  
    /**
     * Returns the parent series UID of an image, or null under the same conditions as
     * getStudyUIDForSeries.
     */
    public String getSeriesUIDForSOP(String sopUID)
    {
        if (sqlConnector == null || sopUID == null)
            return null;

        String seriesUID = null;
        String sql = null;
        PreparedStatement stmt = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
      
            sql = "SELECT SerParent from ImageLevel where SOPInsUID=?";

            // create statement and execute query
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sopUID.trim());
            if (stmt.execute())
            {
                ResultSet rs = stmt.getResultSet();
                if (rs.next())
                {
                    seriesUID = rs.getString(1);
                }
                rs.close();
            }
            stmt.close();
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", "getSeriesUIDForSOP: " + e, 2);
        }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return seriesUID;
    }
  

    /**
     * Returns a per-study counter, reusing a cached one when found and otherwise building one from
     * SeriesLevel counts; statements are closed here but the connection belongs to the caller.
     */
    private StudyCounter getStudyCounts(Connection conn, String StudyUID, 
                                        String SeriesUID) 
        throws SQLException
  {
    PreparedStatement stmt = null;
    StudyCounter counter;

    // default maximum entries to keep in cache
    int maxEntries = 50;      

    // studyInfo holds StudyCounter objects, not UID strings, so indexOf on a study UID string
    // matches only if equals treats them alike; for StudyCounter it uses identity, so in the shown
    // code this lookup finds nothing and the else branch runs on every call.
    int ind = studyInfo.indexOf(StudyUID);
    if (ind >= 0)
    {
      counter = (StudyCounter)studyInfo.elementAt(ind);
      // move to the front of the list if not in the first half of entries
      if (ind > maxEntries/2)       
      {
        studyInfo.removeElementAt(ind);
        studyInfo.insertElementAt(counter, 0);
      }

      // just update the info about this series
      String SQL = "SELECT Count(SopInsUID) from ImageLevel WHERE SerParent=?";
      stmt = conn.prepareStatement(SQL);
      stmt.setString(1, SeriesUID);
      if (stmt.execute())
      {
        ResultSet Images = stmt.getResultSet();
        if (Images.next())
        {
                counter.setNumImages(SeriesUID, Images.getInt(1));
        }
        Images.close();
      }
      try
      {
        stmt.close();
      }
      catch (Exception e) 
      {
      }
    }

    else
    {
        // keep up to maxEntries
        if (studyInfo.size() >= maxEntries)
            studyInfo.removeElementAt(maxEntries - 1);

        // we will save info about these series
        counter = new StudyCounter();
        studyInfo.insertElementAt(counter, 0);

        String ssuid;
        int simages;
        String SQL = "SELECT SerInsUID,NumSerRelIma from SeriesLevel WHERE StuParent=?"; 
        stmt = conn.prepareStatement(SQL);
        stmt.setString(1, StudyUID);
        if (stmt.execute())
        {
            ResultSet Series = stmt.getResultSet();
            while (Series.next())
            {
                ssuid = Series.getString(1);
                simages = Series.getInt(2);
                // A stored count of zero is taken as unknown and the series being updated may have
                // grown, so both are recounted from ImageLevel; every other series trusts
                // NumSerRelIma.
                if ((simages == 0) || (ssuid.equals(SeriesUID)))
                {
                    String SQL2 = "SELECT Count(SopInsUID) from ImageLevel WHERE SerParent=?";

                    PreparedStatement stmt2 = conn.prepareStatement(SQL2);
                    stmt2.setString(1, ssuid);
                    if (stmt2.execute())
                    {
                        ResultSet Images = stmt2.getResultSet();
                        if (Images.next())
                        {
                                counter.setNumImages(ssuid, Images.getInt(1));
                        }
                        Images.close();
                    }
                    try
                    {
                        stmt2.close();
                    }
                    catch (Exception e) 
                    {
                    }
                }
                else
                    counter.setNumImages(ssuid, simages);
            }
        }
      try
      {
        stmt.close();
      }
      catch (Exception e) 
      {
      }
    }

    return counter;
  }
  
    public boolean supportsAddressAtPatientLevel()
    {
        if (sqlConnector == null)
            return false;

        return sqlConnector.usesPatAddress();
    }

    // return the path to this image on its medium.
    public String getImagePath(String sopUID)
    {
        if (sopUID == null)
            return null;

        sopUID = sopUID.trim();

        // if we don't have a database connection
        if (sqlConnector == null)
        {
            String root = studyRoot;
            if (root == null)
                root = NCaseUI.getLocalStudyRoot();

            return findFilePath(root, NCaseUI.uidToFilename(sopUID));
        }

        String path = null;
        String sql = null;
        PreparedStatement stmt = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
            // A null connection returns at once, before the close below, since there is nothing to
            // close.
            if (null == conn)
                return null;

            sql = "Select Path FROM InstanceTable WHERE ImageUID = ?";
 
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sopUID);
            if (stmt.execute())
            {
                ResultSet rs = stmt.getResultSet();
                if (rs.next())
                {
                    path = rs.getString(1);
                }
                try
                {
                    rs.close();
                }
                catch (Exception e) 
                {
                }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", 
                          "getImagePath: " + sopUID + " =>" + e, 2);
        }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        // patch pathnames that don't include the device name to something usable
        if (path != null && path.startsWith("\\\\"))
        {
          String drive = "C:";
          NCaseUI.trace("DicomCacheService", 
                        "getImagePath db path should not be " + path
                        + " - set DicomCache.path",
                        3);
          path = drive + path;
        }

        return path;
    }

  /**
   * Get the pathname to the directory where the files for this study are stored.
   * @param studyUName The requested studies UID.
   * @return Pathname to the study directory.
   */
  public String getPathToStudy(String studyUName)
  {
        if (studyUName == null)
            return null;

        // getSeriesInStudy returns an empty array, not null, when there is no database, so the
        // loop then just ends and null is returned.
        String[] series = getSeriesInStudy(studyUName.trim());
        String imagePath = null;

        for (int i=0; i<series.length; i++)
        {
            imagePath = getPathToSeries(series[i]);
            if (null != imagePath) {
              File seriesDir = new File(imagePath);
              return seriesDir.getParent();
            }
        }
        return null;
  }

    public String[] getSeriesInStudy(String studyUID)
    {
        if (studyUID == null)
            return null;

        if (sqlConnector == null)
        {
            NCaseUI.trace("DicomCacheService", "getSeriesInStudy Failed to get series for study: " + studyUID+ " : No DB Connection", 2);
            return new String[0];
        }
        

        String SQL = null;
        studyUID = studyUID.trim();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        Vector series = new Vector();
        try
        {
            conn = sqlConnector.openConnection();
            if (null == conn)
            {            
                NCaseUI.trace("DicomCacheService", "getSeriesInStudy Failed to get series for study: " + studyUID+ " : No DB Driver?", 2);
                return new String[0];
            }

 
            SQL = "Select SerInsUID FROM SeriesLevel WHERE StuParent = ?";

            // create statement and execute query
            stmt = conn.prepareStatement(SQL);
            stmt.setString(1, studyUID);
            if (stmt.execute())
            {
                rs = stmt.getResultSet();
                while (rs.next())
                {
                    series.add(rs.getString(1));
                }
                try
                {
                    rs.close();
                }
                catch (Exception e) 
                {
                }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
          }
          catch (Exception e)
          {
                NCaseUI.trace("DicomCacheService", 
                                          "getSeriesInStudy Failed to get series for study: " + studyUID + " : " + e, 2);
            }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        // Returns whatever rows were read before any failure, so an error can give a partial list
        // rather than null.
        return (String[])series.toArray(new String[series.size()]);
    }

  /**
   * Get the pathname to the directory where the files for this series are stored.
   * @param seriesUID The requested series UID.
   * @return Pathname to the series directory.
   */
  public String getPathToSeries(String seriesUID)
  {
        if (seriesUID == null)
            return null;

        String images[] = getImagesInSeries(seriesUID.trim());

        // this is a compromise to allow path to series to
        // return the parent dir of 1st instance fileObject in the series.
        // It works in a simple case where the files are in the series
        // directory, since this is true. The problem is that when the 
        // files are stored further down the study tree in dirs belonging 
        // to other series, then the 1st file will resolve to that series 
        // directory making this method fragile. 
        if (images.length != 0)
        {
            String imagePath = getImagePath(images[0]);
            if (imagePath == null)
                return null;
            File firstImage = new File(imagePath);
            return firstImage.getParent();
        }
        else
            // Question - should the absence of images be an exception?
            return null;
  }
  
    /**
    * Get the sopUIDs of the images associated wit this seriesUID.
    * @param seriesUID The requested series UID.
    * @return array of UIDS to the series images.
    */
    public String[] getImagesInSeries(String seriesUID)
    {
        if (seriesUID == null)
            return null;

        if (sqlConnector == null)
        {
        NCaseUI.trace("DicomCacheService", "getImagesInSeries Failed to get images for series: " + seriesUID+ " : No DB Connection", 2);
        return new String[0];
        }

        String SQL = null;
        seriesUID = seriesUID.trim();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        Vector images = new Vector();
        try
        {
        conn = sqlConnector.openConnection();
        if (null == conn)
        {            
            NCaseUI.trace("DicomCacheService", "getImagesInSeries Failed to get images for series: " + seriesUID + " : No DB Driver?", 2);
            return new String[0];
        }
     
            SQL = "Select SOPInsUID FROM ImageLevel WHERE SerParent=?";

            // create statement and execute query
            stmt = conn.prepareStatement(SQL);
            stmt.setString(1, seriesUID);
            if (stmt.execute())
            {
                rs = stmt.getResultSet();
                while (rs.next())
                {
                    images.add(rs.getString(1));
                }
                try
                {
                    rs.close();
                }
                catch (Exception e) 
                {
                }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", 
                          "getImagesInSeries Failed to get images for series: " + seriesUID + " : " + e, 2);
        }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return (String[])images.toArray(new String[images.size()]);
    }

  /**
   * Get all the instances inserted before a cetrain cutoff time.
   * @param cutoff The inserttion cutoff date.
   * @return Impl specific set of instances.
   */

  // get instances older than this date, or on this date but an earlier time.
    public Vector getInstancesInsertedBefore(Date cutoff)
    {
        // 2000 rows is the default fetch size hint passed to the driver.
        return getInstancesInsertedBefore(cutoff, 2000);
    }

  // get instances older than this date, or on this date but an earlier time.
    public Vector getInstancesInsertedBefore(Date cutoff, int fetchSize)
    {
        Vector instances = new Vector();

        if (sqlConnector == null)
        {
            NCaseUI.trace("DicomCacheService", "getInstancesInsertedBefore " + cutoff + " : No DB Connection", 2);
            return instances;
        }

        String cutoffDate = NCaseUI.getNormalizedDate(cutoff);
        String cutoffTime = NCaseUI.getNormalizedTime(cutoff);
        // The normalized time must parse as a number; a value that does not parse throws here,
        // before the database is opened.
        double ctime = new Double(cutoffTime).doubleValue();

        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
            if (null == conn)
            {
                NCaseUI.trace("DicomCacheService", "getInstancesInsertedBefore " + cutoff + " : No DB Driver?", 2);
                return instances;
            }

            // get all instances inserted on or before the cutoff date
            stmt = conn.createStatement();
            // The date is compared in SQL only to the day; rows on the cutoff day itself are
            // filtered by time in the loop below.
            String SQL = "SELECT SeriesLevel.StuParent,ImageLevel.SerParent,ImageLevel.sopinsuid,ImageLevel.InsertDate,ImageLevel.InsertTime,InstanceTable.medium,InstanceTable.path FROM SeriesLevel,ImageLevel,InstanceTable WHERE ImageLevel.sopinsuid=InstanceTable.imageuid  AND SeriesLevel.SerInsUID=ImageLevel.SerParent  AND ImageLevel.InsertDate>0  AND ImageLevel.InsertDate<=" + cutoffDate;

            boolean hasResult = false;
            if (fetchSize > 0)
                stmt.setFetchSize(fetchSize);

            hasResult = stmt.execute(SQL);
            if (hasResult)
            {
                rs = stmt.getResultSet();
                while (rs.next())
                {
                    // grab all the values into an array
                    String[] vals = new String[7];
                    for (int i=0; i<vals.length; i++)
                        vals[i] = rs.getString(i + 1).trim();

                    // skip if inserted after the cutoff time on the cutoff date
                    if (cutoffDate.equals(vals[3]) && ctime < new Double(vals[4]).doubleValue())
                        continue;

                    // save instances inserted before the cutoff
                    instances.add(vals);
                }
            try
            {
                rs.close();
            }
            catch (Exception e) 
            {
            }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", "Failed to get instances inserted before: " + cutoffDate + " : " + e, 2);
        }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return instances;
    }

  /**
   * Get the list of all instances older than this date. 
   * @param cutoff The in date cutoff date.
   * @param fetchSize the fetch size.
   * @return Impl specific set of instances.
   */

    // get instances older than this date, or on this date but an earlier time.
    public Vector getInstancesAgedBefore(Date cutoff, int fetchSize)
    {
        Vector instances = new Vector();

        if (sqlConnector == null)
        {
            NCaseUI.trace("DicomCacheService", "getInstancesAgedBefore " + cutoff + " : No DB Connection", 2);
            return instances;
        }

        String cutoffDate = NCaseUI.getNormalizedDate(cutoff);
        String cutoffTime = NCaseUI.getNormalizedTime(cutoff);
        double ctime = new Double(cutoffTime).doubleValue();

        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
            if (null == conn)
            {              
                NCaseUI.trace("DicomCacheService", "getInstancesAgedBefore " + cutoff + " : No DB Driver?", 2);
                return instances;
            }

            stmt = conn.createStatement();
            // Unlike getInstancesInsertedBefore, this selects by study date and time, and the
            // sixth value is the image owner rather than the medium.
            String SQL = "SELECT StudyLevel.StuInsUID,ImageLevel.SerParent,ImageLevel.sopinsuid,StudyLevel.StuDat,StudyLevel.StuTim,ImageLevel.Owner,InstanceTable.path FROM StudyLevel,SeriesLevel,ImageLevel,InstanceTable WHERE ImageLevel.sopinsuid=InstanceTable.imageuid  AND SeriesLevel.SerInsUID=ImageLevel.SerParent  AND SeriesLevel.StuParent=StudyLevel.StuInsUID  AND StudyLevel.StuDat>0  AND StudyLevel.StuDat<=" + cutoffDate;

            boolean hasResult = false;
            if (fetchSize > 0)
                stmt.setFetchSize(fetchSize);

            hasResult = stmt.execute(SQL);
            if (hasResult)
            {
                rs = stmt.getResultSet();
                while (rs.next())
                {
                    // grab all the values into an array
                    String[] vals = new String[7];
                    for (int i=0; i<vals.length; i++)
                        vals[i] = rs.getString(i + 1).trim();

                    // skip if the study is later than the cutoff time on the cutoff date
                    if (cutoffDate.equals(vals[3]) && ctime < new Double(vals[4]).doubleValue())
                        continue;

                    // save instances of studies that are older than cutoff
                    instances.add(vals);
                }
            try
            {
                rs.close();
            }
            catch (Exception e) 
            {
            }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", "Failed to get instances older than: " + cutoffDate + " : " + e, 2);
        }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return instances;
    }

    public String getDBUrl()
    {
        return db;
    }

  /**
   * Delete the instance specfied by a SOP instance UID.
   * @param sopUID The instance to delete.
   */
    public boolean deleteInstance(String sopUID)
    {
        if (sqlConnector == null)
        {
            NCaseUI.trace("DicomCacheService", "deleteInstance " + sopUID + " : No DB Connection", 2);
            return false;
        }

        String sql = null;
        PreparedStatement stmt = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
            if (null == conn)
            {
              NCaseUI.trace("DicomCacheService", "deleteInstance " + sopUID + " : No DB Driver?", 2);
              return false;
            }

            // The ImageLevel row goes first and the InstanceTable row second, each in its own
            // statement; if the second fails the first is not undone by this code.
            sql = "Delete FROM ImageLevel where SOPInsUID=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sopUID);
            stmt.execute();
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }

            sql = "Delete FROM InstanceTable where ImageUID=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sopUID);
            stmt.execute();
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }
        
        catch (SQLException e)
        {
          NCaseUI.trace("DicomCacheService", "deleteInstance["+ sopUID+ "] failed<" + sql + ">: " + e, 2);
          try
          {
            conn.close();
          }
          catch (Exception ee) 
          {
          }

          return false;

        }

        try
        {
          conn.close();
        }
        catch (Exception e) 
        {
        }

        // True means both deletes ran without an SQL error, not that a row existed for the UID.
        return true;
    }

  /**
   * Delete the instance specified by a SOP instance UID.
   * @param sopUID The instance to delete.
   * @param cascade If true, then delete dependents as necessary.
   */
    public boolean deleteInstance(String sopUID, boolean cascade)
    {
        // The series is looked up before the delete because the ImageLevel row holding it is
        // removed by the delete.
        String seriesUID = getSeriesUidForInstance(sopUID);
        if (null != seriesUID)
        {
            boolean ok = deleteInstance(sopUID);
            // With cascade set, a series left with no images is deleted too, and the cascade flag
            // is passed on to that delete.
            if (ok && cascade && !seriesHasImages(seriesUID))
                deleteSeries(seriesUID, cascade);

            return ok;
        }

        // An instance with no known series is not deleted and false is returned.
        return false;
    }

    /**
    * Get the seriesUID that this sopUID belongs to.
    * @param sopUID The instance UID.
    */
    public String getSeriesUidForInstance(String sopUID)
    {
        String seriesUID = null;

        if (sqlConnector == null)
        {
            NCaseUI.trace("DicomCacheService", "getSeriesUidForInstance " + sopUID + " : No DB Connection", 2);
        return seriesUID;
        }
    

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        String sql = null;
        try
        {
            conn = sqlConnector.openConnection();
            if (null == conn)
            {
              NCaseUI.trace("DicomCacheService", "getSeriesUidForInstance " + sopUID + " : No DB Driver?", 2);
              return seriesUID;
            }

            sql = "SELECT SerParent FROM ImageLevel WHERE SOPInsUID=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sopUID);

            if (stmt.execute())
            {
                rs = stmt.getResultSet();
                if (rs.next())
                    seriesUID = rs.getString(1);
              try
              {
                rs.close();
              }
              catch (Exception e) 
              {
              }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }

        catch (SQLException e)
        {
          NCaseUI.trace("DicomCacheService", "getSeriesUidForInstance["
                               + sopUID + "] failed<" + sql + ">: " + e, 2);
        }
        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return seriesUID;
    }


	/**
	 * Get studyUID for series ID
	 * 
	 * @param 	seriesUID 	The series UID
	 * @return	studyUID of the parent study 	
	 */
	public String getStudyUidForSeries( String seriesUID ) {
		String studyUID = null;
		if( sqlConnector==null ) {
			NCaseUI.trace("DicomCacheService", "getStudyUidForSeries "+seriesUID+" : No DB Connection", 2);
			return studyUID;
		}
		Connection c = null;
		String query=null;
		try {
			c = sqlConnector.openConnection();
			if( null == c ) {
				NCaseUI.trace("DicomCacheService", "getStudyUidForSeries "+seriesUID+" : No DB Driver?", 2);
				return studyUID;
			}
			query = "SELECT StuParent FROM SeriesLevel WHERE SerInsUID=?";
			PreparedStatement st = c.prepareStatement(query);
			st.setString(1, seriesUID);
			if( st.execute() ) {
				ResultSet rs = st.getResultSet();
				if( rs.next() ) {
					studyUID = rs.getString(1);
				}
				try{
					rs.close();
				} catch(Exception ex) {}
			}
			try{
				st.close();
			} catch(Exception ex) {}
		} catch(SQLException sqe) {
			NCaseUI.trace("DicomCacheService", "getStudyUidForSeries["+seriesUID+"] failed<"+query+">: "+sqe, 2);
		}
		// c is still null if openConnection threw; the NullPointerException from close() is
		// swallowed here.
		try {
			c.close();
		}catch(Exception ex){}
		return studyUID;
	}

	/**
	 * check if series has any image level entries
	 * 
	 * @param 	seriesUID 	The series UID
	 * @return	true if it has any images 	
	 */
	public boolean seriesHasImages( String seriesUID ) {
		// Defaults to true so that, without a database or on a query error, the series is treated
		// as non-empty and callers never delete its parent on uncertain information.
		boolean ret = true;
		if( sqlConnector==null ) {
			NCaseUI.trace("DicomCacheService", "seriesHasImages "+seriesUID+" : No DB Connection", 2);
			return ret;
		}
		Connection c = null;
		try {
			c = sqlConnector.openConnection();
			if( null == c ) {
				NCaseUI.trace("DicomCacheService", "seriesHasImages "+seriesUID+" : No DB Driver?", 2);
				return ret;
			}
			PreparedStatement st = c.prepareStatement("Select * FROM ImageLevel where SerParent=?");
			st.setString(1, seriesUID);
			if( st.execute() ) {
				ResultSet rs = st.getResultSet();
				ret = rs.next();
				try{
					rs.close();
				} catch(Exception ex) {}
			}
			try {
				st.close();
			} catch(Exception ex) {}
		} catch(SQLException sqe) {
			NCaseUI.trace("DicomCacheService", "Cannot determine if series has images: "+sqe, 2);
		}
		try {
			c.close();
		}catch(Exception ex){}
		return ret;
	}

	/**
	 * check if study contain series
	 * 
	 * @param 	studyUID 	The study UID
	 * @return	true if it contains any series	
	 */
	public boolean studyHasSeries( String studyUID ) {
		// Defaults to true for the same reason: an unknown answer must not make deleteSeries(uid,
		// true) remove the parent study.
		boolean ret = true;
		if( sqlConnector==null ) {
			NCaseUI.trace("DicomCacheService", "studyHasSeries "+studyUID+" : No DB Connection", 2);
			return ret;
		}
		Connection c = null;
		try {
			c = sqlConnector.openConnection();
			if( null == c ) {
				NCaseUI.trace("DicomCacheService", "studyHasSeries "+studyUID+" : No DB Driver?", 2);
				return ret;
			}
			PreparedStatement st = c.prepareStatement("Select * FROM SeriesLevel where StuParent=?");
			st.setString(1, studyUID);
			if( st.execute() ) {
				ResultSet rs = st.getResultSet();
				ret = rs.next();
				try{
					rs.close();
				} catch(Exception ex) {}
			}
			try {
				st.close();
			} catch(Exception ex) {}
		} catch(SQLException sqe) {
			NCaseUI.trace("DicomCacheService", "Cannot determine if study has series: "+sqe, 2);
		}
		try {
			c.close();
		}catch(Exception ex){}
		return ret;
	}



	/**
	 * delete series database entry from folder/data sources.
	 * 
	 * The referenced image files must be deleted separately if required. 
	 * 
	 * @param 	SeriesUID	the series uid
	 * @return	True if series is deleted successfully
	 */
	public boolean deleteSeries( String SeriesUID ) {
		if( sqlConnector==null ) {
			NCaseUI.trace("DicomCacheService", "deleteSeries "+SeriesUID+" : No DB Connection", 2);
			return false;
		}

		String query = null;
		Connection c = null;
		try {
			c = sqlConnector.openConnection();
			if( null == c ) {
				NCaseUI.trace("DicomCacheService", "deleteSeries "+SeriesUID+" : No DB Driver?", 2);
				return false;
			}

			// First of all, delete all the images reference by this series
			query = "SELECT SopInsUID FROM ImageLevel WHERE SerParent=?";
			PreparedStatement st = c.prepareStatement(query);
			st.setString(1, SeriesUID);
			if( st.execute() ) {
				ResultSet rs = st.getResultSet();
				while (rs.next()) {
					String imageUID = rs.getString(1);
					if (!deleteInstance(imageUID))
						return false;
				}
				try{
					rs.close();
				} catch(Exception ex) {}
			}
			
			try{
				st.close();
			} catch(Exception ex){}
			
			query = "Delete FROM SeriesLevel where SerInsUID=?";
			st = c.prepareStatement(query);
			st.setString(1, SeriesUID);
			st.execute();
			
			try {
				st.close();
			} catch(Exception ex) {}
			
		} catch(SQLException sqe) {
			try {
				c.close();
			}catch(Exception ex){}
			NCaseUI.trace("DicomcacheService", "deleteSeries["+SeriesUID+"] failed<"+query+">: "+sqe, 2);
			return false;
		}
		try {
			c.close();
		}catch(Exception ex){}
		return true;
	}

	
	/**
	 * delete series database entry from all folder/data  sources.
	 * then delete the parent study, if there  are no more series found.
	 * 
	 * The referenced image files must be deleted separately if required. 
	 * 
	 * @param 	SeriesUID
	 * @param 	deleteStudyIfEmpty if true, also delete parent study if all series deleted
	 * @return	True if series is deleted successfully
	 */
	public boolean deleteSeries( String SeriesUID, boolean deleteStudyIfEmpty ) {
		// The parent study must be read before the series row is deleted, since StuParent is lost
		// once the row is gone. A series with no recorded study is not deleted and yields false.
		String studyUID = getStudyUidForSeries(SeriesUID);
		if( null != studyUID ) {
			boolean ret = deleteSeries(SeriesUID);
			if( ret && deleteStudyIfEmpty ) {
				// The study is removed only after a successful series delete and only when
				// studyHasSeries reports no remaining series; a failed check counts as "has
				// series".
				if( ! studyHasSeries( studyUID ) )
					deleteStudy( studyUID );
			}
			return ret;
		}
		return false;
	}

	/**
	 * delete study database entry from all folder/data sources.
	 * The referenced image files must be deleted separately if required.
	 * The referenced series database entry is also deleted  from all folder/data sources.
	 * 
	 * @param 	StudyUID
	 * @return	True if study is deleted successfully
	 */
	public boolean deleteStudy( String StudyUID ) {
		if( sqlConnector==null ) {
			NCaseUI.trace("DicomCacheService", "deleteStudy "+StudyUID+" : No DB Connection", 2);
			return false;
		}
		
		String query = null;
		Connection c = null;
		try {
			c = sqlConnector.openConnection();
			if( null == c ) {
				NCaseUI.trace("DicomCacheService", "deleteStudy "+StudyUID+" : No DB Driver?", 2);
				return false;
			}

			// First of all delete all the series referenced by this study
			query = "SELECT SerInsUID FROM SeriesLevel WHERE StuParent=?";
			PreparedStatement st = c.prepareStatement(query);
			st.setString(1, StudyUID);
			if( st.execute() ) {
				ResultSet rs = st.getResultSet();
				while (rs.next()) {
					String seriesUID = rs.getString(1);
					if (!deleteSeries(seriesUID))
					{
						NCaseUI.trace("DicomCacheService", "deleteStudy: Unabled to delete contained series ["+ seriesUID +"]", 2);
						try {st.close();}catch(Exception e){}
						try {rs.close();}catch(Exception e){}
						try {c.close();}catch(Exception e){}
						return false;
					}
				}
				try{
					rs.close();
				} catch(Exception ex) {}
			}
			
			try{
				st.close();
			} catch(Exception ex){}
			
			query = "Delete FROM StudyLevel where StuInsUID=?";
			st = c.prepareStatement(query);
			st.setString(1, StudyUID);
			st.execute();
			
			try {
				st.close();
			} catch(Exception ex) {}
			
		} catch(SQLException sqe) {
			try {
				c.close();
			}catch(Exception ex){}
			NCaseUI.trace("DicomCacheService", "deleteStudy["+StudyUID+"] failed<"+query+">: "+sqe, 2);
			return false;
		}
		try {
			c.close();
		}catch(Exception ex){}
		return true;
	}

	/**
	 * Check if the  database is accessible
	 * if the database is not accessible then it is  better to not do any delete ops
	 */
	public boolean checkConnection( ) {
		try {
			Connection c = sqlConnector.openConnection();
			if( null == c )
				return false;
			try {
				c.close();
			} catch(Exception ex) {}
			return true;
		}catch(Exception ex) {
			return false;
		}
	}

	/**
	 * Delete - Deletes the record. Do not abort for non-existant records
	 *
	 * @param level - The level of the delete query
	 *
	 * @param studyUID - The unique Study UID
	 * @param seriesUID - The unique Series UID
	 * @param sopUID - The unique SOP instance UID
	 * @param err - receives the error comment on failure
	 *
	 * @return status
	 *
	 */
	public Status delete(
			QueryLevel level,
			String studyUID,
			String seriesUID,
			String sopUID,
			DicomErrorListener err) throws DicomException {

		QueryLevel ql = level;
		boolean cont = true;
		String studyPath, seriesPath=null, instancePath=null;

		// A missing study folder ends the call with OK after dropping the study rows, so a
		// repeated delete of the same study stays harmless.
		studyPath = getPathToStudy(studyUID);
		if( null == studyPath ) {
			NCaseUI.trace("DicomCacheService","Study folder not found during delete for: "+studyUID, 3);
			// Let the database be in synch if possible, because this condition is already alarming ?
			deleteStudy(studyUID);
			return Status.OK; // There is nothing to delete anyway
		}

		// resolve the appropriate path to start removing source files
		if ( 2 > level.getLevel() ) seriesPath = getPathToSeries(seriesUID);
		if ( 1 > level.getLevel() ) instancePath = getImagePath(sopUID);

		// Now delete each level moving from Instance to Study
		while (cont && ql != null)
		{
			// delete all children in decreasing order
			try {
				switch(ql.getLevel())
				{
				case 3: // patient
					err.setErrorComment("Patient level delete not allowed.");
					return Status.PERMISSION_DENIED;

				case 2: // study
					// The return value is ignored; the folder is removed even if the database
					// delete failed.
					deleteStudy(studyUID); // This should delete all contained series in it already.
					NCaseUI.trace("DicomCacheService","delete study uid: "+studyUID+" Ok", 3);
					File fso = new File(studyPath);
					// A failed directory delete counts as failure only if the folder still exists;
					// a folder that was already gone is logged and treated as done.
					if( !deleteDir(fso, true) ) {
						if( fso.exists() ) {
							err.setErrorComment("Unable to delete study directory "+ studyUID +" - Delete failed for "+studyPath);
							return Status.FAILED;
						}
						NCaseUI.trace("DicomCacheService","Study folder not found during delete: "+studyPath, 3);
					}
					cont = false;
					break;

				case 1: // series
					deleteSeries(seriesUID); // This should delete all contained images in it
					NCaseUI.trace("DicomCacheService","delete series uid: "+seriesUID+" Ok", 3);
					// The database rows are already gone, so study counters are refreshed before
					// reporting the missing folder.
					if( null == seriesPath ) {
						// Dont cancel the operation if the folder was not found. The DB delete was successfull
						NCaseUI.trace("DicomCacheService","Series not found during delete: "+seriesUID, 3);
						err.setErrorComment("Series not found "+ seriesUID);
						updateModalitiesInStudy(studyUID);
						updateSeriesAndImageCountInStudy(studyUID, null);
						return Status.FIND_NO_STUDY;
					}
					File fs =  new File(seriesPath);
					if( !deleteDir( fs, true) ) {
						if( fs.exists() ) {
							err.setErrorComment("Unable to delete series "+ seriesUID);
							return Status.FAILED;
						}
						NCaseUI.trace("DicomCacheService","Series folder not found during delete: "+seriesPath, 3);
					}
					// The series delete emptied the study, so the loop climbs to the study level
					// and removes it as well; otherwise only the study's cached modalities and
					// counts are refreshed.
					if( isEmptyStudy(studyUID, studyPath) ) {
						// TODO: Check and Delete/update modalities string 
						ql = ql.getNextLevel();
						cont = true;
						break;
					}
					updateModalitiesInStudy(studyUID);
					updateSeriesAndImageCountInStudy(studyUID,null);
					cont = false;
					break;

				case 0: // image
					deleteInstance(sopUID);
					NCaseUI.trace("DicomCacheService","delete sop uid: "+sopUID+" Ok", 3);
					if( null == instancePath ) {
						// Dont cancel the operation if the file was not found. The DB delete was successfull
						NCaseUI.trace("DicomCacheService","Instance not found during delete: "+sopUID, 3);
						err.setErrorComment("Instance not found "+ sopUID);
						return Status.FIND_NO_STUDY;
					}
					File fi = new File(instancePath);
					// Same rule as for folders: a failed delete is an error only while the file
					// still exists.
					if( !fi.delete() ) {
						if( fi.exists() ) {
							err.setErrorComment("Unable to delete instance "+ sopUID);
							return Status.FAILED;
						}
						NCaseUI.trace("DicomCacheService","Instance not found during delete: "+instancePath, 3);
					}
					// seriesPath is used only when there is no database; it is non-null here
					// because an image-level delete resolves the series path too.
					if( isEmptySeries(seriesUID, seriesPath) ) {
						ql = ql.getNextLevel();
						cont = true;
						break;
					}
					// Passing seriesUID forces that series' image count to be recounted and
					// stored, since it just lost an image.
					updateSeriesAndImageCountInStudy(studyUID,seriesUID);
					cont = false;
					break;

				default:
					NCaseUI.trace("DicomCacheService","Unknown query level reached on delete: "+ql.getLevel(), 3);
					err.setErrorComment("Delete failed : Unknown query level "+ql);
					return Status.FAILED;
				}
			} catch (Exception dx) {
				err.setErrorComment("Delete failed : "+dx);
				return Status.FAILED;
			}
		}
		return Status.OK;
	}

	/**
	 * Reports whether the folder holds anything besides ".hd" database files and "~" backup files;
	 * any subdirectory counts. listFiles returns null for a missing or unreadable path, which
	 * would throw here.
	 */
	private boolean isAnythingOtherThanDbFilesLeft( String path ) {
		File folder =  new File(path);
		File[] list = folder.listFiles();
		for ( int i = 0 ; i < list.length ; i++ ) {
			if ( list[i].isDirectory()
				 || ( list[i].getName().endsWith(".hd") == false && list[i].getName().endsWith("~") == false ) )
				return true;
		}
		return false;
	}

	private boolean isEmptyStudy( String StudyUID, String path ) {
		if( sqlConnector==null ) {
			return ( ! isAnythingOtherThanDbFilesLeft(path) );
		}
		Connection c = null;
		// Starts false, so a failed or unavailable check reports "not empty" and delete stops
		// climbing instead of removing the parent.
		boolean ret = false;
		try {
			c = sqlConnector.openConnection();
			if( null != c ) {
				String query = "SELECT * FROM SeriesLevel WHERE StuParent=?";
				PreparedStatement st = c.prepareStatement(query);
				st.setString(1, StudyUID.trim());
				st.execute();
				ResultSet rs = st.getResultSet();
				ret = ! rs.next() ;
				try{st.close();}catch(Exception ex){}
			}
		} catch(Exception sqe) {
			NCaseUI.trace("DicomCacheService", "isEmptyStudy ["+StudyUID+"] Check failed:"+sqe, 2);
		}
		try{c.close();} catch(Exception ex){}
		return ret;
	}

	private boolean isEmptySeries( String SeriesUID, String path ) {
		if( sqlConnector==null ) {
			return ( ! isAnythingOtherThanDbFilesLeft(path) );
		}
		Connection c = null;
		boolean ret = false;
		try {
			c = sqlConnector.openConnection();
			if( null != c ) {
				String query = "SELECT * FROM ImageLevel WHERE SerParent=?";
				PreparedStatement st = c.prepareStatement(query);
				st.setString(1, SeriesUID.trim());
				st.execute();
				ResultSet rs = st.getResultSet();
				ret = ! rs.next() ;
				try{st.close();}catch(Exception ex){}
			}
		} catch(Exception sqe) {
			NCaseUI.trace("DicomCacheService", "isEmptySeries ["+SeriesUID+"] Check failed:"+sqe, 2);
		}
		try{c.close();}catch(Exception ex){}
		return ret;
	}

	public void updateModalitiesInStudy( String Uid ) {
		Connection c = null;
		String query="";
		// Null modalities means there is nothing to store, so the method returns before touching
		// the database.
		String modalities = this.getModalitiesInStudy(Uid);
		if( modalities==null ) {
			return;
		}
		if( sqlConnector == null ) {
			// TODO: update the exif.db in study folder
			System.out.println("DicomCacheService update local studydb.hd with modalities="+modalities+" Unsupported op");
			return;
		}
		try {
			c = sqlConnector.openConnection();
			if( null != c ) {
				query = "UPDATE StudyLevel Set modalities=? WHERE StuInsUID=?";
				PreparedStatement st = c.prepareStatement(query);
				st.setString(1, modalities);
				st.setString(2, Uid.trim());
				st.executeUpdate();
				try{st.close();}catch(Exception ex){}
			}
		} catch(Exception sqe) {
			NCaseUI.trace("DicomCacheService", "updateModalities in Study: "+Uid+" Updated failed["+query+"]:"+sqe, 2);
		}
		try{c.close();}catch(Exception ex){}
	}

	/**
	 * Recomputes NumStuRelSer and NumStuRelIma for a study from its series rows. A stored
	 * NumSerRelIma of 0 is taken as "not set" and recounted from ImageLevel; the series equal to
	 * limitUID is always recounted. Recounted values are written back only when limitUID is
	 * non-null, e.g. limitUID = "A" with series A stored 5 and real 4, B stored 3: A is recounted
	 * to 4 and saved, and the study gets 2 series, 7 images.
	 */
	private void updateSeriesAndImageCountInStudy( String studyUID, String limitUID ) {
		Connection c = null;
		if( sqlConnector==null ) {
			// TODO: update the exif.db in study folder
			return;
		}
		try {
			// No null check on the connection; a null connection throws inside the try and is only
			// logged.
			c = sqlConnector.openConnection();
			int nSeries=0;
			int nImages=0;
			ResultSet rs = null;
			String seriesUID;
			int numImagesOfSeries;
			PreparedStatement to = c.prepareStatement("SELECT SerInsUID,NumSerRelIma from SeriesLevel WHERE StuParent=?");
			to.setString(1, studyUID);
			if( to.execute() ) {
				rs = to.getResultSet();
				while( rs.next() ) {
					seriesUID = rs.getString(1);
					numImagesOfSeries = rs.getInt(2);
					// numImagesOfSeries is reset per row from column 2, so a count from an earlier
					// series never carries over.
					if( numImagesOfSeries==0 || ( limitUID!=null && limitUID.equals(seriesUID) ) ) {
						// this field is not set.. so determine it ? - slow ops.
						PreparedStatement tp = c.prepareStatement("SELECT Count(SopInsUID) from ImageLevel WHERE SerParent=?");
						tp.setString(1, seriesUID);
						if( tp.execute() ) {
							ResultSet rr = tp.getResultSet();
							if( rr.next() )
								numImagesOfSeries = rr.getInt(1);
							rr.close();
						}
						try{
							tp.close();
						} catch(Exception ex) {}
						if( limitUID!=null ) {
							// we can update the value
							tp = c.prepareStatement("UPDATE SeriesLevel SET NumSerRelIma=? WHERE SerInsUID=?");
							tp.setInt(1, numImagesOfSeries);
							tp.setString(2, seriesUID);
							tp.execute();
							try{
								tp.close();
							}catch(Exception ve){}
						}
					}
					nImages += numImagesOfSeries;
					nSeries++;
				}
				try{
					to.close();
				} catch(Exception ops) {}
			}
			// Written even when the select returned no result set, in which case the study gets 0
			// series and 0 images.
			to = c.prepareStatement("UPDATE StudyLevel SET NumStuRelSer=?,NumStuRelIma=? WHERE StuInsUID=?");
			to.setInt(1, nSeries);
			to.setInt(2, nImages);
			to.setString(3, studyUID);
			to.executeUpdate();
			try{to.close();}catch(Exception xol){}
		} catch(Exception sqe) {
			NCaseUI.trace("DicomCacheService", "updateSeriesAndImageCount in Study: "+studyUID+" Update failed:"+sqe, 2);
		}
		try{c.close();}catch(Exception ex){}
	}




  /**
   * Returns the comma separated modalities of a study, PT and NM first.
   * Falls back to reading the image files when the database yields nothing.
   */
  public
  String getModalitiesInStudy(String studyUID)
  {
    if(studyUID==null || studyUID.trim().length()<1)
      {
        NCaseUI.trace("DicomCacheService","getModalitiesInStudy: No study UID",3);
        return null;
      }
    Vector modalities=new Vector();
    Connection con=null;
    String modality=null;
    boolean gotData=false;
    if(sqlConnector!=null)
      {
        try
          {
            con=sqlConnector.openConnection();
            if(con!=null)
              {
                String qry="SELECT Modality FROM SeriesLevel WHERE StuParent=?";
                PreparedStatement stm=con.prepareStatement(qry);
                stm.setString(1,studyUID.trim());
                if(stm.execute())
                  {
                    gotData=true;
                    ResultSet rs=stm.getResultSet();
                    while(rs.next())
                      {
                        modality=rs.getString(1);
                        if(!modalities.contains(modality)) modalities.addElement(modality);
                      }
                    try{rs.close();}catch(Exception ioex){}
                  }
                try{stm.close();}catch(Exception ioex){}
              }
          }
        catch(Exception ex)
          {
            NCaseUI.trace("DicomCacheService","getModalitiesInStudy: DB Query failed:"+ex,3);
          }
        try{con.close();}catch(Exception ioex){}
      }
    if(!gotData && modalities.size()==0)
      {
       String[] studyPaths=findStudyPaths(studyUID);
       if(studyPaths==null || studyPaths.length<1)
         {
           NCaseUI.trace("DicomCacheService","getModalitiesInStudy: No study Paths for "+studyUID,3);
           return null;
         }
       for(int studyIx=0;studyIx<studyPaths.length;studyIx++)
         {
           try
             {
               File studyFl=new File(studyPaths[studyIx]);
               File[] serFls=studyFl.listFiles();
               if(serFls==null) continue;
               for(int serIx=0;serIx<serFls.length;serIx++)
                 {
                   if(serFls[serIx].isDirectory())
                     {
                       File[] dcmFls=serFls[serIx].listFiles();
                       if(dcmFls!=null)
                         {
                           for(int fIx=0;fIx<dcmFls.length;fIx++)
                             {
                               String dcmPath=dcmFls[fIx].getPath();
                               if(dcmPath.endsWith(".dcm.gz")||
                                  dcmPath.endsWith(".dcm"))
                                 {
                                   try
                                     {
                                       DicomHdr hdr=new DicomHdr(dcmPath);
                                       modality=hdr.getString("[0x0008][0x0060]");
                                       if(modality!=null && modality.length()>1)
                                         {
                                           if(!modalities.contains(modality)) modalities.addElement(modality);
                                           break;
                                         }
                                     }
                                   catch(Exception e)
                                     {
                                       NCaseUI.trace("DicomCacheService","getModalitiesInStudy: "+studyUID+" Unreadable dicom["+dcmPath+"]:"+e,2);
                                     }
                                 }
                             }
                         }
                     }
                 }
             }
           catch(Exception ex)
             {
               NCaseUI.trace("DicomCacheService","getModalitiesInStudy: "+studyUID+" Listing failed:"+ex,2);
             }
         }
      }
    String ret="";
    for(int bIx=0;bIx<modalities.size();bIx++)
      {
        modality=(String)modalities.elementAt(bIx);
        if(bIx==0) ret=modality;
        else
          {
            if("PT".equals(modality)||"NM".equals(modality)) ret=modality+","+ret;
            else ret=ret+","+modality;
          }
      }
    return ret;
  }



  protected
  Sequence getImageIconSequence(String uid,String serUid,String sopUid,int width,boolean estimatePixels)
  {
    String seriesPath=null;
    if(!DicomDict.isUID(serUid))
      {
        NCaseUI.trace("DicomCacheService","getImageIconSequence - Does not support study level:"+uid,3);
        return null;
      }
    seriesPath=getPathToSeries(serUid);
    if(seriesPath==null)
      {
        NCaseUI.trace("DicomCacheService","getImageIconSequence - Not a Series:"+uid+"/"+serUid,3);
        return null;
      }
    Sequence seq=new Sequence("[0x0088][0x0200]");
    if(DicomDict.isUID(sopUid))
      {
        SequenceItem itm=createThumbnailSqItem(seriesPath,sopUid,width,estimatePixels);
        if(itm!=null) seq.addItem(itm);
        return seq;
      }
    // Whole series thumbnails are cached in the series directory
    String fn="thumbs"+width+".sq";
    if(estimatePixels) fn="gz"+fn;
    File sqFl=new File(seriesPath,fn);
    if(sqFl.exists())
      {
        try
          {
            FileInputStream fis=new FileInputStream(sqFl);
            byte[] data=new byte[fis.available()];
            fis.read(data);
            fis.close();
            return new Sequence("[0x0088][0x0200]",data);
          }
        catch(Exception ex)
          {
            NCaseUI.trace("DicomCacheService","getImageIconSequence - failed to read prebuilt:"+ex,3);
          }
      }
    String[] imageNames=getImagesInSeries(serUid);
    if(imageNames==null || imageNames.length<1) return null;
    for(int iIx=0;iIx<imageNames.length;iIx++)
      {
        SequenceItem sqItm=createThumbnailSqItem(seriesPath,imageNames[iIx],width,estimatePixels);
        if(sqItm!=null) seq.addItem(sqItm);
      }
    try
      {
        FileOutputStream fos=new FileOutputStream(sqFl);
        fos.write(seq.getBytes());
        fos.close();
      }
    catch(Exception ex)
      {
        NCaseUI.trace("DicomCacheService","failed to cache thumbs "+sqFl+":"+ex,3);
      }
    return seq;
  }



  private
  SequenceItem createThumbnailSqItem(String seriesPath,String uid,int maxEdge,boolean estimatePixels)
  {
    SequenceItem ret=Sequence.createItem();
    Object data=null;
    MessageItem msret=null;
    if(estimatePixels) msret=new MessageItem();
    int width=maxEdge;
    int height=maxEdge;
    int frameCount=1;
    double slope=1.0;
    double intercept=0;
    int spp=1;
    String vr="OW";
    String phint="MONOCHROME2";
    String transferSyntax=null;
    try
      {
        String imgPath=seriesPath+NCaseUI.getFileSeparator()+NCaseUI.uidToFilename(uid);
        if(new File(imgPath+".gz").exists()) imgPath=imgPath+".gz";
        DicomFile df=new DicomFile(imgPath);
        for(int i=0;i<THUMB_TAGS.length;i++)
          {
            String s=df.getString(THUMB_TAGS[i]);
            if(s==null) continue;
            if(msret!=null) msret.addString(THUMB_TAGS[i],s);
            else ret.put(THUMB_TAGS[i],s.getBytes());
          }
        df.getString("[0x0008][0x0060]","");
        phint=df.getString("[0x0028][0x0004]","MONOCHROME2");
        if(df.getData()!=null)
          {
            df.setPreferredWidth(maxEdge,true);
            width=df.dimension[0];
            height=df.dimension[1];
            frameCount=df.dimension[2];
            int max=df.getMaximum();
            int min=df.getMinimum();
            data=df.getData();
            if(data instanceof short[])
              {
                // Scale to 8 bits, keeping slope and intercept to restore the values
                slope=255.0 / (max-min);
                int len=((short[])data).length;
                byte[] bite=new byte[len];
                int val=0;
                for(int i=0;i<bite.length;i++)
                  {
                    val=(((short[])data)[i] & 0x0000FFFF)-min;
                    bite[i]=(byte)((double)val*slope);
                  }
                slope=1.0/slope;
                intercept=df.getIntercept() + (double)min;
                data=bite;
                if(maxEdge>64 && JPegDataFile.writesWavelet())
                  {
                    try
                      {
                        BufferedImage bfr=new BufferedImage(df.dimension[0]
                          ,df.dimension[1],BufferedImage.TYPE_BYTE_GRAY);
                        DataBuffer dbf=bfr.getRaster().getDataBuffer();
                        System.arraycopy(bite,0,((DataBufferByte)dbf).getData(),0,bite.length);
                        byte[] jpg2000=JPegDataFile.createJPeg2000(bfr,false,0.8);
                        byte[][] rawJpg=new byte[1][];
                        rawJpg[0]=jpg2000;
                        data=DicomFile.makeFragmentedStream(rawJpg,false);
                        transferSyntax="1.2.840.10008.1.2.4.91";
                      }
                    catch(Exception ex)
                      {
                        ex.printStackTrace();
                      }
                  }
              }
            else if(data instanceof byte[]) vr="OB";
            else if(data instanceof int[])
              {
                spp=3;
                vr="OB";
                // Split packed RGB pixels into three bytes
                int len=((int[])data).length;
                byte[] bite=new byte[len*3];
                int bix=0;
                for(int i=0;i<len;i++)
                  {
                    bite[bix++]=(byte)(((int[])data)[i] >> 16 & 0xFF);
                    bite[bix++]=(byte)(((int[])data)[i] >> 8 & 0xFF);
                    bite[bix++]=(byte)(((int[])data)[i] & 0xFF);
                  }
                data=bite;
              }
            else NCaseUI.trace("DicomCacheService","createThumbnailSqItem unexpected data type:"+data,3);
          }
        df.dispose();
      }
    catch(Exception ex)
      {
        NCaseUI.trace("DicomCacheService","createThumbnailSqItem failed:"+ex,2);
      }
    if(data==null) data=new byte[width*height];
    // Raw elements are put into the item unless the gzipped message item was stored
    boolean lightPack=true;
    if(msret!=null)
    {
      msret.addIdentifier("[0x0008][0x1155]",uid);
      msret.addShort("[0x0028][0x0011]",width);
      msret.addShort("[0x0028][0x0010]",height);
      msret.addShort("[0x0028][0x0100]",8);
      msret.addShort("[0x0028][0x0101]",8);
      msret.addShort("[0x0028][0x0102]",7);
      msret.addShort("[0x0028][0x0002]",spp);
      msret.addShort("[0x0028][0x0006]",0);
      msret.putValue("[0x7fe0][0x0010]",data,vr);
      if(intercept!=0) msret.addString("[0x0028][0x1052]",intercept+"");
      if(frameCount>1) msret.addString("[0x0028][0x0008]",frameCount+"");
      msret.addString("[0x0028][0x0004]",phint);
      if(transferSyntax!=null)
        {
          msret.addString("[0x0009][0x3101]",transferSyntax);
          msret.addString("[0x0009][0x3100]",slope+"");
        }
      try
        {
          MemoryOutputStream mos=new MemoryOutputStream();
          GZIPOutputStream gzos=new GZIPOutputStream(mos);
          byte[] msBytes=msret.toStream();
          gzos.write(msBytes);
          gzos.flush();
          gzos.close();
          ret.put("[0x0009][0x3000]",mos.getOutput());
          lightPack=false;
        }
      catch(Exception ex)
        {
          ex.printStackTrace();
          lightPack=true;
        }
      }
      if(lightPack)
        {
          ret.put("[0x0008][0x1155]",uid);
          ret.put("[0x0028][0x0011]",new byte[]{(byte)(width & 0xFF),(byte)((width >> 8) & 0xFF)});
          ret.put("[0x0028][0x0010]",new byte[]{(byte)(height & 0xFF),(byte)((height >> 8) & 0xFF)});
          ret.put("[0x0028][0x0100]","\08\0".getBytes());
          ret.put("[0x0028][0x0101]","\08\0".getBytes());
          ret.put("[0x0028][0x0102]","\u0007\0".getBytes());
          ret.put("[0x0028][0x0006]","\0\0".getBytes());
          ret.put("[0x0028][0x0002]",new byte[]{(byte)spp,0});
          ret.put("[0x0028][0x0004]",phint.getBytes());
          if(intercept!=0) ret.put("[0x0028][0x1052]",(intercept+"").getBytes());
          if(transferSyntax!=null)
            {
              ret.put("[0x0009][0x3101]",transferSyntax.getBytes());
              ret.put("[0x0009][0x3100]",(slope+"").getBytes());
            }
          ret.put("[0x7fe0][0x0010]",data);
        }
    return ret;
  }



  /**
   * Prefers an image of the same series as dcm, else the first image of the study;
   * falls back to the first file under the study path.
   */
  private
  DicomHdr getClosestImageInStudy(String studyPath,MessageItem dcm)
  {
    if(sqlConnector==null)
      {
        try{return getFirstDCMUnderPath(studyPath);}
        catch(Exception ex){ex.printStackTrace();return null;}
      }
    Connection con=null;
    String imgPath=null;
    String serUid=dcm.getString("[0x0020][0x000e]");
    if(serUid!=null) serUid=serUid.trim();
    try
      {
        con=sqlConnector.openConnection();
        String qry="SELECT SeriesLevel.SerInsUID,InstanceTable.Medium,InstanceTable.Path"+
                  " FROM StudyLevel,SeriesLevel,ImageLevel,InstanceTable"+
                  " WHERE StudyLevel.StuInsUID=? AND SeriesLevel.StuParent=StudyLevel.StuInsUID AND "+
                  "ImageLevel.SerParent=SeriesLevel.SerInsUID AND "+
                  "InstanceTable.ImageUID=ImageLevel.SopInsUID";
        PreparedStatement stm=con.prepareStatement(qry);
        stm.setString(1,dcm.getString("[0x0020][0x000d]").trim());
        if(stm.execute())
          {
            ResultSet rs=stm.getResultSet();
            while(rs.next())
              {
                if(rs.getString(1).equals(serUid))
                  {
                    imgPath=rs.getString(3);
                    break;
                  }
                if(imgPath==null) imgPath=rs.getString(3);
              }
            rs.close();
          }
        stm.close();
      }
    catch(Exception ex)
      {
        NCaseUI.trace("DicomCacheService","getClosestImageInStudy failed:"+ex,2);
      }
    try{con.close();}
      catch(Exception ioe){}
    if(imgPath!=null)
      {
        try{return new DicomHdr(imgPath);}
        catch(Exception ex)
          {
            NCaseUI.trace("DicomCacheService","getClosestImageInStudy failed to read hdr:"+ex,2);
          }
      }
    try{return getFirstDCMUnderPath(studyPath);}
    catch(Exception ex){ex.printStackTrace();return null;}
  }



  /**
   * Reads patient and study description of a study from the database
   */
  protected
  Hdr getStudyDetails(String studyUID)
  {
    Connection con=null;
    Hdr ret=null;
    try
      {
        con=sqlConnector.openConnection();
        String qry="SELECT PatientLevel.PatNam,PatientLevel.PatID,PatientLevel.OtherIDs,PatientLevel.PatSex"+
                  ",PatientLevel.PatBirDat,PatientLevel.PatAddr,StudyLevel.StuDes"+
                  " FROM StudyLevel,PatientLevel"+
                  " WHERE PatientLevel.PatID=StudyLevel.PatParent AND StudyLevel.StuInsUID=?";
        PreparedStatement stm=con.prepareStatement(qry);
        stm.setString(1,studyUID);
        if(stm.execute())
          {
            ResultSet rs=stm.getResultSet();
            if(rs.next())
              {
                ret=new Hdr();
                ret.put("[0x0010][0x0010]",NCaseUI.fromUnicode(rs.getString(1)));
                ret.put("[0x0010][0x0020]",rs.getString(2));
                ret.put("[0x0010][0x1000]",rs.getString(3));
                ret.put("[0x0010][0x0040]",rs.getString(4));
                ret.put("[0x0010][0x0030]",rs.getString(5));
                ret.put("[0x0010][0x1040]",NCaseUI.fromUnicode(rs.getString(6)));
                ret.put("[0x0008][0x1030]",NCaseUI.fromUnicode(rs.getString(7)));
              }
            rs.close();
          }
        stm.close();
      }
    catch(Exception ex)
      {
        NCaseUI.trace("DicomCacheService","getStudyDetails failed:"+ex,2);
      }
    try{con.close();}
      catch(Exception ioe){}
    return ret;
  }



  private
  Hl7Message convertSRToORU(MessageItem msg,String sendApp,String sendFac,String rcvApp, String rcvFac)
    throws Hl7Exception
  {
    return new Hl7Message(HL7Factory.createORUMessage(msg.getSet(),rcvApp,rcvFac,sendApp,sendFac).toString(),false);
  }



  /**
   * Writes the stored study date and time into every image file of the studies
   * matching the patient ID and study ID. Returns the number of files updated.
   * @throws DicomException
   */
  public
  int updateStudiesForPlacer(String pid,String an)
    throws DicomException
  {
    if(sqlConnector==null) throw new DicomException("DicomCacheService:updateStudiesForPlacer:No DB!");
    Connection con=null;
    int ct=0;
    try
      {
        con=sqlConnector.openConnection();
        String qry="SELECT StudyLevel.StuDat,StudyLevel.StuTim,InstanceTable.Path"+
                  ",StudyLevel.StuInsUID,SeriesLevel.SerInsUID,ImageLevel.SopInsUID"+
                  " FROM StudyLevel,SeriesLevel,ImageLevel,InstanceTable"+
                  " WHERE StudyLevel.PatParent=? AND StudyLevel.StuID=?"+
                  " AND StudyLevel.StuInsUID=SeriesLevel.StuParent AND SeriesLevel.SerInsUID=ImageLevel.SerParent"+
                  " AND ImageLevel.SopInsUID=InstanceTable.ImageUID";
        PreparedStatement stm=con.prepareStatement(qry);
        stm.setString(1,pid);
        stm.setString(2,an);
        if(stm.execute())
          {
            ResultSet rs=stm.getResultSet();
            while(rs.next())
              {
                String sdat=rs.getString(1);
                String stim=rs.getString(2);
                String path=rs.getString(3);
                String suid=rs.getString(4);
                String euid=rs.getString(5);
                String iuid=rs.getString(6);
                System.out.println("DicomCacheService updateStudiesForPlacer["+pid+","+an+","+sdat+","+stim+"] @ "+path);
                Object sLock=null;try{sLock=SimpleLockManager.getLock(0,suid,euid,iuid);}
                  catch(Exception lErr){NCaseUI.trace("DicomCacheService","updateStudiesForPlacer["+pid+","+an+"]:No lock:"+lErr,2);}
                try{DicomFile df=new DicomFile(path);
                df.put("[0x0008][0x0020]",sdat);
                df.put("[0x0008][0x0030]",stim);
                df.flush();}
                finally{if(sLock!=null) SimpleLockManager.releaseLock(sLock);}
                ct++;
              }
            rs.close();
          }
        stm.close();
      }
    catch(Exception ex)
      {
        try{con.close();}
          catch(Exception ioe){}
        throw new DicomException("DicomCacheService:updateStudiesForPlacer:"+ex);
      }
    try{con.close();}
      catch(Exception ioe){}
    return ct;
}

}
