package ncase.dicom;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;
import ncase.query.SQLListModel;
import ncase.util.DataFileListener;
import ncase.util.DicomFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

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
  }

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
  private static long MAX_REPLACEMENT_UID_AGE = 48L;
  private static int LOW_REPLACEMENT_USAGE = 1000;
  private static int HIGH_REPLACEMENT_USAGE = 5000;
  private static int VERY_HIGH_REPLACEMENT_USAGE = 20000;
  private static Hashtable replacementUIDTimes = new Hashtable();
  private static long REPLACEMENT_USAGE_CHECK = 60L;
  private static long lastClearOut = 0L;

  /** DB and connector for accessing cache db */
  protected String db;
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
      DicomMessage message = dicomFile.toDicomMessage();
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

}
