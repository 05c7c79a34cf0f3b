/*
 * Applies a list of DICOM header edits to stored image files at patient, study, series or image
 * level, then carries the same changes into the archive database (remote mode) or into the local
 * studydb.hd, seriesdb.hd and imagedb.hd index files (local mode). As a thread, run calls
 * editRecords, which finds the folders for the level and walks them with editFolder. Each file
 * goes through doFileEdit, which writes the changes into a ".edited" copy and records the path in
 * pathList. Once the database step succeeds, copyToDbFile moves each copy over its original under
 * a SimpleLockManager lock keyed on the study UID; on failure the copies are deleted instead.
 * Methods share headerValues, the unpacked identifiers, pathList and sqlc, which editRecords opens
 * before the *DB helpers run and closes after them.
 */
package ncase.dicom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.query.DicomImageList;
import ncase.query.DicomListModel;
import ncase.query.DicomSeriesList;
import ncase.query.SQLListModel;
import ncase.util.Address;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomHdr;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.Sequence;
import ncase.util.SequenceItem;
import ncase.util.SimpleLockManager;
import ncase.util.StringUtil;

/**
  * Edit Dicom file headers
  */

public class DicomFileEditor extends Thread {
    /**
     * Set only by the DicomMessage constructor; passed as the payload of per-file progress events,
     * so those events carry null when another constructor was used.
     */
    DicomMessage   theMessage = null;
    /**
     * Cache service used for study and series path lookup, the debug flag, GZIP repair and
     * modality queries; created by every constructor.
     */
    DicomCacheService dcs = null;
    /**
     * Opened in editRecords only after all file edits succeed, and closed there on every exit from
     * the database step; editImageDB, editSeriesDB, editStudyDB, editPatientDB and their helpers
     * all assume it is open.
     */
    Connection     sqlc = null;
    /**
     * Request item the edit was unpacked from; null for the Hdr-based constructor, in which case
     * doFileEdit leaves the file's character set alone.
     */
    MessageItem    spec = null;
    /**
     * Rows of {tag, new value} in request order; getEditedHeaderInfo returns the first row for a
     * tag, so a duplicate tag's later value is written to files by doFileEdit but never reaches
     * the database.
     */
    String[][]     headerValues; 
    /**
     * Expected to be "PATIENT", "STUDY", "SERIES" or "IMAGE"; any other value makes editRecords
     * log and return false before any file is touched.
     */
    String         theLevel = null;
    /**
     * Pre-edit patient ID used to find the patient's studies and database rows; editPatientDB may
     * replace it with a longer stored ID found by findTruncatedPatientID.
     */
    String         patientID = null;
    /**
     * Pre-edit demographics; editPatientDB uses them as fallbacks when the request does not edit a
     * field and as the name and birth date that patientExists matches.
     */
    String         patientName = null;
    String         otherPatNames = null;
    String         otherPatID = null;
    String         patientDOB = null;
    String         patientSex = null;
    String         patientAddress = null;
    /**
     * Study instance UID; the two-argument updateHeaderFile overwrites it for each study during
     * local patient-wide edits, so it reflects the last study handled afterwards.
     */
    String         studyId = null;
    String         studyDate = null;
    String         seriesID = null;
    /**
     * Filled only at IMAGE level, from the request's SOP instance UID; used to build the file
     * name, the imagedb.hd key and the ImageLevel WHERE clause.
     */
    String         sopID = null;
    /**
     * File path from the request with any "file:/" prefix removed, or null when the request had
     * none; when non-null it is used instead of looking the study up.
     */
    String         localPath = null;
    boolean        isLocal = false;
    /**
     * Set by updateHeaderFile when a local series edit changes Modality; editRecords then
     * refreshes the study's Modalities field in studydb.hd.
     */
    boolean        modalityUpdate = false;
    /**
     * Progress marker: 0 at start, 80 when the database step begins, 99 after the database
     * updates, 100 once editRecords finishes.
     */
    int            status = 0;
    /**
     * Holds the exception text only when run caught a failure from editRecords; stays null
     * otherwise.
     */
    String         error  = null;
    /**
     * Instance date and time are written into any new PatientLevel row by insertPatient.
     */
    int            instanceDate;
    float          instanceTime;
    int            numSeries = 0;
    int            numImages = 0;
    /**
     * Every file path queued for editing, in the order edited; drives the final rename, the
     * cleanup of ".edited" copies and the single-file check at IMAGE level.
     */
    Vector         pathList = new Vector();
    /**
     * Only one listener is kept; addEditListener replaces any earlier one.
     */
    private DataFileListener editListener = null;
    /**
     * Created only for remote edits; local edits never open a database connection.
     */
    private SQLListModel     sqlConnector = null;

    /**
     * New Object To Edit Runtime Object 
     * @param spec - edited request
     * @param isLocal - true => edit dicomCache, false => edit dicomArchive
     */
    public DicomFileEditor(
        MessageItem spec, boolean isLocal) {
        // Remote mode builds the connector from the database name and storage credentials in
        // NCaseUI settings, with fallbacks when a setting is absent; no connection is opened until
        // editRecords.
        super("DicomFileEditor");
        dcs = new DicomCacheService();
        this.isLocal = isLocal;
        if (!this.isLocal) {
            this.sqlConnector = new SQLListModel(
                NCaseUI.getString("DicomService.db"), null, false,
                NCaseUI.getString("DicomService.storageuser", "admin"),
                NCaseUI.getString("DicomService.storagepw", "CHANGE_ME"));
        }
            
        this.spec = spec;
        // Must follow the spec assignment, since unpackData reads every edit field from spec.
        unpackData();
    }

    public DicomFileEditor(
        DicomMessage theMessage, boolean isLocal) {
        super("DicomFileEditor");
        dcs = new DicomCacheService();
        this.isLocal = isLocal;
        if (!this.isLocal) {
            this.sqlConnector = new SQLListModel(
                NCaseUI.getString("DicomService.db"), null, false,
                NCaseUI.getString("DicomService.storageuser", "admin"),
                NCaseUI.getString("DicomService.storagepw", "CHANGE_ME"));
        }
        // The message is kept so per-file progress events can carry it; the edit request itself is
        // its object message.
        this.theMessage = theMessage;
        this.spec = theMessage.getObjectMessage();
        unpackData();
    }
    /**
     * New Object To Edit
     * @param header - edited request
     */
    public DicomFileEditor(Hdr header, Hdr patientHeader) {
        // Builds a patient-level remote edit straight from header maps, without a request item.
        super("DicomFileEditor");
        dcs = new DicomCacheService();
        // Files and database rows are both changed; updateHeaderFile is never reached because
        // isLocal is false.
        isLocal = false;  // ONLY DO REMOTE EDITS
        theLevel = "PATIENT";
        // The current date and time take the place of the request's instance date and time;
        // insertPatient writes them into any new PatientLevel row.
        instanceDate = Integer.parseInt(DateUtil.today());
        instanceTime = new Double(NCaseUI.getNormalizedTime(
            new Date())).floatValue();
        this.sqlConnector = new SQLListModel(
            NCaseUI.getString("DicomService.db"), null, false,
            NCaseUI.getString("DicomService.storageuser", "admin"),
            NCaseUI.getString("DicomService.storagepw", "CHANGE_ME"));
        // Current demographics come from patientHeader, while the new values come from header
        // below; a missing tag becomes "".
        patientID = patientHeader.getString(
            "[0x0010][0x0020]", "").trim();
        patientName = patientHeader.getString(
            "[0x0010][0x0010]", "").trim();
        otherPatNames = patientHeader.getString(
            "[0x0010][0x1001]", "").trim();
        otherPatID = patientHeader.getString(
            "[0x0010][0x1000]", "").trim();
        patientDOB = patientHeader.getString(
            "[0x0010][0x0030]", "").trim();
        patientSex = patientHeader.getString(
            "[0x0010][0x0040]", "").trim();
        patientAddress = patientHeader.getString(
            "[0x0010][0x1040]", "").trim();
        // Study, series and path stay blank because patient-level edits find studies by patient
        // ID, not by UID or path.
        studyId = "";
        studyDate = "";
        seriesID = "";
        this.theMessage = null;
        spec = null;

        // Only keys that DicomDict recognises as DICOM tags become edits, so any other key in
        // header is dropped.
        Vector keys = new Vector();
        for (Enumeration keyEnum = header.keys(); keyEnum.hasMoreElements(); )  {
            String key = (String) keyEnum.nextElement();

            if (!DicomDict.isDicomTag(key)) continue;

            keys.addElement(key);
        }

        // One row per kept key, in the order header.keys() enumerated them, each paired with its
        // value from header.
        headerValues = new String[keys.size()][2];
        for (int i = 0; i < headerValues.length; i++) {
            headerValues[i][0] = (String) keys.elementAt(i);
            headerValues[i][1] = header.getString(headerValues[i][0], "");
        }
    }


    /**
     * Copies every field the edit needs out of spec into instance state; the constructors call it
     * once spec is set.
     */
    private void unpackData() {
        instanceDate = spec.getInstanceDate();
        instanceTime = spec.getInstanceTime();
        // The level string chooses which branch of editRecords and updateHeaderFile runs.
        theLevel = spec.getString("[0x0008][0x0052]", "").trim();
        // The edit list arrives as newline-separated "tag: value" lines; fromLinesString turns
        // them into the headerValues rows.
        headerValues = fromLinesString(  // Header/Values to Edit
            spec.getString("[0x0007][0x0013]", "").trim());
        patientID = spec.getString(
            "[0x0010][0x0020]", "").trim();
        patientName = spec.getString(
            "[0x0010][0x0010]", "").trim();
        otherPatNames = spec.getString(
            "[0x0010][0x1001]", "").trim();
        otherPatID = spec.getString(
            "[0x0010][0x1000]", "").trim();
        patientDOB = spec.getString(
            "[0x0010][0x0030]", "").trim();
        patientSex = spec.getString(
            "[0x0010][0x0040]", "").trim();
        patientAddress = spec.getString(
            "[0x0010][0x1040]", "").trim();
        studyId = spec.getString(
            "[0x0020][0x000d]", "").trim();
        studyDate = spec.getString(
            "[0x0008][0x0020]", "").trim();
        seriesID = spec.getString(
            "[0x0020][0x000e]", "").trim();
        // For example "file:/C:/cache/a.dcm" becomes "C:/cache/a.dcm"; a blank value becomes null
        // so editRecords looks the study up instead.
        localPath = spec.getString("[0x0009][0x4000]", "").trim();
        if (localPath.length() > 0) {
            if (localPath.startsWith("file:/")) {
                localPath = localPath.substring(6);  // remove preceding root
            }
        } else {
            localPath = null;
        }
    }

    /**
     * Set edit listener
     */
    public void addEditListener(DataFileListener editListener) {
        this.editListener = editListener;
    }
    /**
     * Get Status
     */
    protected int getStatus() { return(status); }

    /**
     * This is the thread method. 
     * It runs the edit and reports the end to the edit listener.
     */
    public void run() {
        // Any exception from editRecords is logged and kept in error rather than thrown, and a
        // final event goes to the listener whether or not the edit succeeded.
        if (dcs.getDebug()) {
            NCaseUI.trace("DicomFileEditor", "Editing Started...", 99);
        }
        try {
            editRecords();
        } catch (Exception e) {
            NCaseUI.trace("DicomFileEditor", "Editing Failed:" + e, 2);
            error = e.toString();
        }
        // End Editing 
        informEditListeners(new DataFileEvent(this, spec,
            100, 15, 1, 1));
        if (dcs.getDebug()) {
            NCaseUI.trace("DicomFileEditor", "...Editing Stopped", 99);
        }
    }
    /**
     * editRecords
     */
    public boolean editRecords() throws DicomException, IOException {
        // Runs the whole edit: resolve folders for the level, write ".edited" copies, update the
        // database (remote) or index files (local), then commit or discard the copies. Returns
        // false for an unknown level or an unsuccessful edit; most failures throw DicomException.
        status = 0;
        boolean ok = false;
        if (dcs.getDebug()) {
            NCaseUI.trace("DicomFileEditor", "Edit Records[" + theLevel + "]", 99);
        }
        // For non-patient levels a study UID without a local path is looked up: locally as one
        // study folder, remotely as possibly several cache folders. localPath is used when it is
        // set or the lookup found nothing.
        String[] roots = null;
        if (!"PATIENT".equals(theLevel)) {
            if (localPath == null &&
                studyId != null && studyId.length() > 0) {
                if (isLocal) {
                   String studyPath = dcs.findLocalStudy(studyId);
                   if (studyPath != null) {
                       roots = new String[1];
                       roots[0] = studyPath;
                   }
                } else {  // could be in more than one cache
                   roots = dcs.findStudyPaths(studyId);
                }
            }
            if (roots == null && localPath != null) {
                roots = new String[1];
                roots[0] = localPath;
            }
        }
        // Patient-level edits find their own folders through editAllStudiesForPatient, so roots is
        // not used here.
        if ("PATIENT".equals(theLevel)) {
            if (dcs.getDebug()) {
                NCaseUI.trace("DicomFileEditor", "Doing Patient Level Edit", 99);
            }
            // Its return value is not checked; ok is set true once it returns, and failures show
            // up only as exceptions.
            editAllStudiesForPatient();
            ok = true;

        } else if ("STUDY".equals(theLevel)) {
            // Deal with reparenting at patient level
            if (roots == null) {
                throw new DicomException("DicomFileEditor: editRecords Study not Found=" + 
                     studyId);
            }
            // Holds the requested new patient ID, or null when the request does not edit it.
            String editedHeaderInfo = getEditedHeaderInfo("[0x0010][0x0020]");
            getEditedHeaderInfo("[0x0010][0x1000]");
            getEditedHeaderInfo("[0x0010][0x0010]");
            getEditedHeaderInfo("[0x0010][0x1001]");
            getEditedHeaderInfo("[0x0010][0x0030]");
            getEditedHeaderInfo("[0x0010][0x0040]");
            getEditedHeaderInfo("[0x0010][0x1040]");
            getEditedHeaderInfo("[0x0010][0x2154]");
            getEditedHeaderInfo("[0x0010][0x4000]");
            if (dcs.getDebug()) {
                NCaseUI.trace("DicomFileEditor", "Doing Study Level Edit has " +
                    roots.length + " roots", 99);
            }
            // When the patient ID changes, each root is counted separately (total -1 lets
            // editFolder count), so progress restarts per root.
            if (editedHeaderInfo != null &&   // may be changed
                !editedHeaderInfo.equals(patientID)) {   // may not have been
                for (int i = 0; i < roots.length; i++) {
                    String root = roots[i];
                    // A root beginning with two backslashes gets "C:" prepended before use, and
                    // the conversion is traced.
                    if (root.startsWith("\\\\")) {
                        NCaseUI.trace("DicomFileEditor","editRecords is " +
                            "DicomCache.pathset for file " + root, 3);
                        root = "C:" + root;
                    }
                    // editFolder returns the number of files edited; a root with none throws,
                    // stopping any later roots.
                    ok = editFolder(root, 0, -1) > 0;
                    if (!ok) {
                        throw new DicomException(
                         "DicomFileEditor did not edit study " + root);
                    }
                    // Local edits rewrite this study's record in the studydb.hd found at or above
                    // the root.
                    if (isLocal) {
                        updateHeaderFile(root);
                    }
                }
            } else {  // same Patient, only possible change is at lower levels
                // Same patient: files are counted across all roots once, so progress runs straight
                // through. For roots holding 3 and 5 files, events read 1..3 of 8 and then 4..8 of
                // 8, because done carries the offset.
                int countAllEditableFiles = 
                    countAllEditableFiles(roots);  // assume they don't change
                int done = 0;
                for (int i = 0; i < roots.length; i++) {
                    String root = roots[i];
                    if (root.startsWith("\\\\")) {
                        NCaseUI.trace("DicomFileEditor","editRecords is " +
                            "DicomCache.pathset for file " + root, 3);
                        root = "C:" + root;
                    }
                    int editedCount;  
                    ok = (editedCount = editFolder(
                        root, done, countAllEditableFiles)) > 0;
                    if (!ok) {
                        throw new DicomException(
                         "DicomFileEditor did not edit study " + root);
                    }
                    // done feeds the next root's offset so numbering continues instead of
                    // restarting at 1.
                    done += editedCount;
                    if (isLocal) {
                        updateHeaderFile(root);
                    }
                }
            }

        } else if ("SERIES".equals(theLevel)) {
            // With a local path, that path is taken as the series folder itself; otherwise each
            // study root is searched for the folder named by NCaseUI.uidToDirectory(seriesID).
            String[] seriesPaths = null;
            if (localPath != null) {
                seriesPaths = new String[1];
                seriesPaths[0] = localPath;
            } else {
                if (seriesID == null) {
                    throw new DicomException("DicomFileEditor: " +
                        "editRecords Series UID is null");
                }
                for (int i = 0; i < roots.length; i++) {
                    String root = roots[i];
                    if (root.startsWith("\\\\")) {
                        NCaseUI.trace("DicomFileEditor","editRecords is " +
                            "DicomCache.pathset for file " + root, 3);
                        root = "C:" + root;
                    }
                    String foundPath = dcs.findPath(root,
                        NCaseUI.uidToDirectory(seriesID), 0);
                    // Matches from several caches are collected in an array that grows by one per
                    // hit, keeping the roots' order.
                    if (foundPath != null) {
                        if (seriesPaths == null) {
                            seriesPaths = new String[1];
                            seriesPaths[0] = foundPath;
                        } else {
                            String[] grown = new String[seriesPaths.length + 1];
                            System.arraycopy(seriesPaths, 0, grown, 0, seriesPaths.length);
                            grown[seriesPaths.length] = foundPath;
                            seriesPaths = grown;
                        }
                    }
                }
            }
            // A series found in no root aborts before any file is copied.
            if (seriesPaths == null) {
                throw new DicomException( // No Series For This one
                    "DicomFileEditor: editRecords Series not Found:" + seriesID);
            }
            // More than one folder means the same series is held in several caches; this is traced
            // even without debug.
            if (seriesPaths.length > 1 || dcs.getDebug()) {
                NCaseUI.trace("DicomFileEditor", "Series Level Edit found " +
                    seriesPaths.length + " Folders", 99);
            }
            for (int i = 0; i < seriesPaths.length; i++) {
                String folder = seriesPaths[i];
                if (folder.startsWith("\\\\")) {
                    NCaseUI.trace("DicomFileEditor","editRecords is " +
                        "DicomCache.pathset for file " + folder, 3);
                    folder = "C:" + folder;
                }
                // Every matching folder must yield at least one edited file or the edit throws.
                ok = editFolder(folder, 0, -1) > 0;
                if (!ok) {
                    throw new DicomException("DicomFileEditor did not edit series " +
                            folder);
                }
                // Local edits rewrite the series record in the nearest seriesdb.hd.
                if (isLocal) {
                    updateHeaderFile(folder);
                }
            }

        } else if ("IMAGE".equals(theLevel)) {
            if (dcs.getDebug()) {
                NCaseUI.trace("DicomFileEditor", "Doing Image Level Edit", 99);
            }
            String[] imageFolders = null;
            // IMAGE level is the only level that reads the SOP instance UID, and it reads it from
            // spec.
            sopID = spec.getString("[0x0008][0x0018]", "").trim();
            // A local path here names the image file itself, so its parent folder is the one
            // searched.
            if (localPath != null) {
                String localPath = this.localPath;
                imageFolders = new String[1];
                imageFolders[0] = new File(localPath).getParent();
            } else {
                // Without a local path, the image is looked for in the series folder under every
                // study root.
                for (int i = 0; i < roots.length; i++) {
                    String root = roots[i];
                    if (root.startsWith("\\\\")) {
                        NCaseUI.trace("DicomFileEditor","editRecords is " +
                            "DicomCache.pathset for file " + root, 3);
                        root = "C:" + root;
                    }
                    String foundPath = dcs.findPath(root,
                        NCaseUI.uidToDirectory(seriesID), 0);
                    if (foundPath != null) {
                        if (imageFolders == null) {
                            imageFolders = new String[1];
                            imageFolders[0] = foundPath;
                        } else {
                            String[] grown = 
                                new String[imageFolders.length + 1];
                            System.arraycopy(imageFolders, 0, 
                                grown, 0, imageFolders.length);
                            grown[imageFolders.length] = foundPath;
                            imageFolders = grown;
                        }
                    }
                }
            }
            if (imageFolders == null) {
                // No Image Folder For This one
                throw new DicomException(
                    "DicomFileEditor: editRecords Editing Image path not Found");
            }
            // The file name is derived from the SOP UID and joined to each candidate folder.
            String fileName = NCaseUI.uidToFilename(sopID);
            for (int i = 0; i < imageFolders.length; i++) {
                String folder = imageFolders[i];
                if (folder.startsWith("\\\\")) {
                    NCaseUI.trace("DicomFileEditor","editRecords is " +
                        "DicomCache.pathset for file " + folder, 3);
                    folder = "C:" + folder;
                }

                // Candidates that are not directories are skipped rather than failing the edit.
                if (!new File(folder).isDirectory()) {
                    continue;
                }
                String filePath = 
                    folder + NCaseUI.getFileSeparator() + fileName; 
                // Falls back between compressed and plain names: if "x.dcm" is missing but
                // "x.dcm.gz" exists the latter is used; if a ".gz" name is missing, the name
                // without ".gz" is tried; a folder with neither is skipped.
                if (!new File(filePath).exists()) {
                    if (new File(filePath + ".gz").exists()) {
                        filePath += ".gz";
                    } else if (filePath.endsWith(".gz") &&
                        new File(filePath.substring(0,filePath.length() - 3)).exists()) {
                        filePath = filePath.substring(0,filePath.length() - 3);
                    } else {
                        continue;
                    }
                }
                if (dcs.getDebug()) {
                    NCaseUI.trace("DicomFileEditor", "Image Level Edit = " +
                        filePath, 99);
                }
                try {
                    // registerEdit is true because this path bypasses editFolder, which is what
                    // adds paths to pathList at other levels.
                    informEditListeners(new DataFileEvent(this, theMessage,
                        0, 12, 1, 1));
                    ok = doFileEdit(filePath, true);
                    informEditListeners(new DataFileEvent(this, theMessage,
                        100, 14, 1, 1));
                } catch (Exception e) {
                    throw new DicomException("DicomFileEditor failed for " +
                        filePath + ":" + e);
                }
                if (!ok) {
                    // Couldnt Edit File
                    throw new DicomException("DicomFileEditor did not edit " +
                            filePath);
                }
                // Local edits rewrite this image's record in the nearest imagedb.hd.
                if (isLocal) {
                    updateHeaderFile(filePath);
                }
            }
        } else {     // Level is Wrong
            // An unknown level returns false without setting status to 100 and without touching
            // files.
            NCaseUI.trace("DicomFileEditor",
                "edit unexpected level = " + theLevel, 2);
            return(false);
        }
        // The database step runs only for remote edits whose file edits all succeeded; the
        // originals are still untouched at this point.
        if (!isLocal && ok) {  // Only Do Server Edits
            status = 80;
            try {
                // If no connection can be opened, every ".edited" copy is removed so the originals
                // stay as they were.
                sqlc = sqlConnector.openConnection();
            } catch (Exception e) {
                NCaseUI.trace("DicomFileEditor", "editDB: No access to " + 
                    dcs.db + " = " + e, 2);
                deleteAllEditedFiles(pathList);
                throw new DicomException("DicomFileEditor db update: " + e);
            }
            // NOW UPDATE RDBMS TOO
            try {
                // IMAGE level needs exactly one edited file; an image found in more than one cache
                // folder aborts the database step.
                if ("IMAGE".equals(theLevel)) {
                    if (pathList.size() != 1) {
                        throw new IOException(
                            "DicomFileEditor:More than one instance at IMAGE Level!");
                    }
                    ok = editImageDB((String)pathList.elementAt(0));
                } else if ("SERIES".equals(theLevel)) {
                    // A successful series update also refreshes the study's modality list in the
                    // database.
                    ok = editSeriesDB();
                    if (ok) {
                        dcs.updateModalitiesInStudy(studyId);
                    }
                } else if ("STUDY".equals(theLevel)) {
                    // Study edits pass the study UID so editPatientDB reparents only this study
                    // when the patient ID changes.
                    ok = editStudyDB();
                    if (ok) {
                        editPatientDB(studyId);
                    }
                } else {
                    // Patient-level edits pass no study UID, so a patient ID change moves every
                    // study of the old patient and deletes the old PatientLevel row.
                    ok = editStudyDB();
                    editPatientDB();
                }
                status = 99;
            } catch (DicomException e) {
                try { sqlc.close(); } catch (Exception e1) {}
                throw e;
            } catch (Exception e) {
                try { sqlc.close(); } catch (Exception e1) {}
                NCaseUI.trace("DicomFileEditor", "editDB: update db failed:" + e, 2);
                throw new DicomException("DicomFileEditor: Update db failed:" + e);
            }
            try { sqlc.close(); } catch (Exception e) {}
        }
        // Rename if necessary to original name 
        if (ok) {
            // Commit step: each ".edited" copy replaces its original while holding a
            // SimpleLockManager lock keyed on the study UID read from the file's header.
            Object lock = null; // get the group lock to rename files 
            for (int i = 0; i < pathList.size(); i++) {
                String path = (String) pathList.elementAt(i);
                try {
                    DicomHdr fileHeader = new DicomHdr(path);
                    String studyUid = fileHeader.getString(
                        "[0x0020][0x000d]");
                    // Any previously held lock is released before a new one is taken.
                    if (lock == null || !studyUid.equals(lock)) {
                        if (lock != null) {
                            SimpleLockManager.releaseLock(lock);
                        }
                        lock = SimpleLockManager.getLock(
                            2, studyUid, null, null);
                    }
                } catch (Exception e) {
                    NCaseUI.trace("DicomFileEditor", "rename edited file<" +
                            path + "> Get Lock Failed:" + e, 2);
                    if (lock != null) SimpleLockManager.releaseLock(lock);
                    lock = null;
                }
                try {
                    // A failed rename is only logged, so the other files are still committed.
                    copyToDbFile(path);
                } catch (Exception e) {
                    NCaseUI.trace("DicomFileEditor", "rename edited file<" +
                        path + ">:" + e, 2);
                }
            }
            if (lock != null) SimpleLockManager.releaseLock(lock);
        } else {
            deleteAllEditedFiles(pathList);
        }
        // LOCAL FILE ALSO
        if (ok && isLocal && "SERIES".equals(theLevel) &&
            modalityUpdate) {
            String modalitiesInStudy = 
                dcs.getModalitiesInStudy(studyId);
            if (modalitiesInStudy != null) {
                String localStudy = dcs.findLocalStudy(studyId);
                if (localStudy != null) {
                    String studyDbFile = findDBFile(localStudy, "studydb.hd");
                    try {
                        Hdr hdr = new Hdr(studyDbFile);
                        String studyLevelInfo = hdr.getString(studyId);
                        if (studyLevelInfo != null) {
                            studyLevelInfo = replaceStudyValue(studyLevelInfo, 
                               "Modalities", modalitiesInStudy);
                            // The record is replaced by removing the key and putting the rebuilt
                            // string, then flushed to disk.
                            hdr.remove(studyId);
                            hdr.put(studyId, studyLevelInfo);
                            hdr.flush();
                        }
                    } catch (Exception e) {
                        NCaseUI.trace("DicomFileEditor", "Local Modalities Update<" +
                            studyDbFile + ">:" + e, 2);
                    }
                }
            }
        }
        status = 100;
        return(ok);
    }

    /**
     * Removes each path's ".edited" sibling; a missing copy is skipped, and a failed delete is
     * logged without stopping the loop.
     */
    private void deleteAllEditedFiles(Vector paths) {
        if (paths == null) return;
        for (int i = 0; i < paths.size(); i++) {
            try {
                File file = new File((String)paths.elementAt(i) + ".edited");
                if (file.exists()) {
                    if (!file.delete()) {
                        NCaseUI.trace("DicomFileEditor", "deleteAllEditedFiles: " +
                            "delete failed for " + file, 3);
                    }
                }
            } catch (Exception e) {
                NCaseUI.trace("DicomFileEditor", "deleteAllEditedFiles: " + e, 3);
            }
        }
    }

    /**
     * Edits every study listed in the studydb.hd at or above path whose record holds the current
     * patient ID, then rewrites each study's record. Returns the result of the last matching
     * folder, or false if the index cannot be read.
     */
    private boolean editAllLocalStudiesForPatient(String path)
        throws DicomException, IOException {

        boolean ok = false;
        String studyDbFile = findDBFile(path, "studydb.hd");

        Hdr hdr;
        try {
            hdr = new Hdr(studyDbFile);
            hdr.toLinesString();
        }catch (Exception e){
            NCaseUI.trace("DicomFileEditor: editAllLocalStudies", "ERROR: Could not open .hd file "+e, 2);
            return(false);
        }
        String parent = new File(studyDbFile).getParent();
        Enumeration keys = hdr.keys();
        Enumeration values = hdr.elements();

        while(keys.hasMoreElements()) {
            String nextKey = (String) keys.nextElement();
            String nextValue = (String) values.nextElement(); 
            StringBuffer temp = new StringBuffer(nextValue);
            char [] patid = new char[22];
            String pid;
            try {
                temp.getChars(30,51,patid, 0);
                pid = new String(patid).trim();
            } catch (Exception e) {
                NCaseUI.trace("DicomFileEditor: updateHeaderFile", "ERROR: Could not get patID "+e, 2);
                return(false);
            }
            if (patientID.equals(pid)) {  
                String studyFolder = parent + NCaseUI.getFileSeparator() +
                    NCaseUI.uidToDirectory(nextKey);
                ok = editFolder(studyFolder, 0, -1) > 0;
                // The two-argument form sets studyId to this record's key before rewriting, so the
                // STUDY-level branch of updateHeaderFile can match it.
                updateHeaderFile(studyFolder, nextKey);
            }
        }
        return(ok);
    }

    /**
     * Collects all study folders for the current patient ID, edits them with one shared progress
     * count, and returns true when any file was edited.
     */
    private boolean editAllStudiesForPatient()
        throws DicomException, IOException {

        Vector paths;
        int done = 0;

        // Local mode asks the cache service for the patient's study folders; remote mode lists the
        // patient's study UIDs from StudyLevel and expands each into its cache folders.
        if (isLocal) {
            paths = dcs.findLocalStudiesForPatient(patientID);
        } else {
            paths = new Vector();
            Statement statement = null;
            ResultSet resultSet;
            Connection connection = null;
            try {
                connection = sqlConnector.openConnection();
                statement = connection.createStatement();
                if (statement.execute("SELECT StuInsUID FROM StudyLevel WHERE "
                    + "PatParent='" + StringUtil.getEscString(patientID) + "'")) {
                     // Get list of all paths for this study
                    resultSet = statement.getResultSet();
                    while (resultSet.next()) {
                        String studyId = resultSet.getString(1);
                        String[] studyPaths = dcs.findStudyPaths(studyId);
                        if (studyPaths != null) {
                            for (int i = 0; i < studyPaths.length; i++) {
                                paths.add(studyPaths[i]);
                            }
                        }
                    }
                    try { resultSet.close(); } catch (Exception e) { }
                }
            } catch (Exception e) {
                try { statement.close(); } catch (Exception e1) {}
                try { connection.close(); } catch (Exception e1) {}
                throw new DicomException(
                    "DicomFileEditor editAllStudiesForPatient Failed:" + e);
            }
            try { statement.close(); } catch (Exception e) {}
            try { connection.close(); } catch (Exception e) {}
        }
        // Counting every folder first lets progress run from 1 to N over all studies rather than
        // restarting per folder.
        int countAllEditableFiles = countAllEditableFiles(paths);
        try {
            for (int i = 0; i < paths.size(); i++) {
                String path = (String)paths.elementAt(i);
                if (path.startsWith("\\\\")) {
                    NCaseUI.trace("DicomFileEditor",
                        "editAllStudiesForPatient is " +
                        "DicomCache.pathset for file " + path, 3);
                    path = "C:" + path;
                }
                // Each folder continues the numbering from done; any failure is wrapped and stops
                // the remaining folders.
                int editedCount = editFolder(
                    path, done, countAllEditableFiles);
                if (isLocal) updateHeaderFile(path);
                done += editedCount;
            }
        } catch (Exception e) {
            throw new DicomException(
                "DicomFileEditor editAllStudiesForPatient edit Failed:" + e);
        }
        return(done > 0);
    }

    /**
     * Recursively edits every ".dcm" and ".dcm.gz" file under path. offset is how many files the
     * whole run has edited before this folder, and total is the progress denominator; total <= 0
     * means count this tree. Returns the number edited here and below; a subfolder with no
     * editable file throws.
     */
    private int editFolder(
        String path, int offset, int total)
          throws DicomException, IOException {
        int editedHere = 0;

        File file = new File(path);
        if (total <= 0) {
            total = countAllEditableFiles(file);
        }
        File[] files = file.listFiles();
        // Other file types are ignored, but each subfolder must yield at least one edit or the
        // whole edit aborts.
        for (int k = 0; k < files.length; k++) {
            if (files[k].isDirectory()) {
                if (dcs.getDebug()) {
                    NCaseUI.trace("DicomFileEditor", "Found Folder " +
                        files[k].getName(), 99);
                }
                int editedCount = 
                    editFolder(files[k].getPath(), offset + editedHere, total);
                if (editedCount == 0) {
                    throw new DicomException(
                        "DicomFileEditor:No edits for Folder " +
                        files[k].getPath());
                }
                editedHere += editedCount;
            } else if (files[k].getName().endsWith(".dcm") ||
                files[k].getName().endsWith(".dcm.gz")) {
                // The path is queued before editing, so doFileEdit is called with registerEdit
                // false to avoid adding it twice.
                pathList.add(files[k].getPath());
                if (dcs.getDebug()) {
                    NCaseUI.trace("DicomFileEditor", "Start Edit File < " +
                        (offset + editedHere + 1) + " of " + total + "> " +
                        files[k].getPath(), 99);
                }
                // Progress event before each file: with offset 3 and two files already edited
                // here, the next file is reported as 6 of total. files.length replaces the total
                // only if the count was still not positive.
                if (total <= 0) {
                    informEditListeners(new DataFileEvent(this, theMessage, 0,
                        12, offset + editedHere + 1, 
                        files.length));
                } else {
                    informEditListeners(new DataFileEvent(this, theMessage, 0,
                        12, offset + editedHere + 1, 
                        total));
                }
                try {
                    if (!doFileEdit(files[k].getPath(), false)) {
                        throw new DicomException(
                            "DicomFileEditor:Edit failed for " +
                             files[k].getPath());
                    }
                } catch (Exception e) {
                    throw new DicomException(
                        "DicomFileEditor:Edit failed for " +
                         files[k].getPath() + ":" + e);
                }
                // The count rises only after a successful edit; a failure has already thrown.
                editedHere += 1;
                if (total <= 0) {
                    informEditListeners(new DataFileEvent(this, theMessage,
                        100, 14,
                        offset + editedHere, files.length));
                } else {
                    informEditListeners(new DataFileEvent(this, theMessage,
                        100, 14,
                        offset + editedHere, total));
                }
            }
        }
        return(editedHere);
    }

    /**
     * Sets one named field in a fixed-width imagedb.hd record using the field layout that
     * DicomImageList defines.
     */
    private String replaceImageValue(String instrHd, String instrField, String instrValue) {
        String shd = instrHd;

        // Get the image field list
        DicomImageList limAl = new DicomImageList(""); 
        limAl.initFields();

        // Use the field list to set the value in the record
        shd = limAl.getFields().setFieldValue(instrHd, instrField, instrValue);
        return(shd);
    }

    /**
     * Writes instrValue into the fixed columns that DicomSeriesList assigns to instrField in a
     * seriesdb.hd record. defaultFields holds inclusive "start,end" pairs aligned by index with
     * defaultFieldNames. An empty value returns the record unchanged, so a field cannot be blanked
     * this way.
     */
    private String replaceSeriesValue(String instrHd, String instrField, String instrValue) {
        String shd = instrHd;

        if( instrValue.length() == 0 ) {
            return(shd);
        }

        // Get the array of default field names
        String [] defFields = DicomSeriesList.defaultFieldNames;
        // Create the int array for storing start and end
        int startLen[][] = new int[DicomSeriesList.defaultFields.length][2];
        // Get the array of default field positions
        String [] defVals = DicomSeriesList.defaultFields;

        // Must parse the string for beginning and end position
        for( int i = 0; i < defVals.length; i++) {
            // For a layout entry "10,19", start is 10 and end is 19, giving a 10-character field.
            StringTokenizer st = new StringTokenizer(defVals[i],",");
            startLen[i][0] = Integer.valueOf(st.nextToken());
            startLen[i][1] = Integer.valueOf(st.nextToken());
        }

        StringBuffer modSDB = new StringBuffer(instrHd);
        String sFillVal = " ";
        int sPos, ePos, len;

        // Get the index for the field name desired
        for( int i = 0; i < defFields.length; i++) {
        	if( defFields[i].equals(instrField)) {
                sPos = startLen[i][0];
                ePos = startLen[i][1];
                len  = ePos - sPos + 1;
                StringBuffer modBuf = new StringBuffer(len);
                // The buffer is first filled with len spaces so that short values are padded to
                // the field width.
                for(int k = 0; k < len; k++) {
                    modBuf.replace(k,k,sFillVal);
                }
                // Value "CT" into a 10-space buffer gives "CT" plus 8 spaces; a 12-character value
                // replaces all 10 positions, grows the buffer to 12, and setLength cuts it back to
                // 10.
                modBuf.replace(0,instrValue.length(),instrValue);
                modBuf.setLength(len);
                try {
                    // A record shorter than the field end is padded with spaces so the replace
                    // lands at the correct columns.
                    while( modSDB.length() < ePos + 1 ) {
                        // Pad out the buffer to accomodate
                        modSDB.append(" ");
                    }
                	// Every layout entry with a matching name is overwritten; if the replace
                	// fails, the original record is returned.
                	modSDB.replace(sPos, ePos + 1, modBuf.toString());
                } catch(Exception e) {
                	NCaseUI.trace("DicomFileEditor",
                		"Could not update serieshd file with new value[" +
                		modBuf + "]:" + e,2);
                    return(instrHd);
                }
        	}
        }
        return(modSDB.toString());
    }

    /**
     * Same fixed-column rewrite as replaceSeriesValue but for studydb.hd records, with positions
     * from DicomListModel.studyRootFields and names from studyRootNames. An empty new value leaves
     * the record unchanged.
     */
    private String replaceStudyValue(String instrHd, String fieldName, String newStudyValue) {
        if( newStudyValue.length() == 0 ) {
            return(instrHd);
        }

        // Get the array of default field names
        String [] defaultFields = DicomListModel.studyRootNames;  // this has the names of record
        // Create the int array for storing start and end
        int startLen[][] = new int[DicomListModel.studyRootFields.length][2];
        // Get the array of default field positions
        String [] defFldStartPos = DicomListModel.studyRootFields; // this has the positions

        // Must parse the string for beginning and end position
        for( int i = 0; i < defFldStartPos.length; i++) {
            // Each entry is an inclusive "start,end" pair, so "30,51" gives a 22-character field.
            StringTokenizer st = new StringTokenizer(defFldStartPos[i],",");
            startLen[i][0] = Integer.valueOf(st.nextToken());
            startLen[i][1] = Integer.valueOf(st.nextToken());
        }

        StringBuffer modSDB = new StringBuffer(instrHd); // Mod Study Data Buffer
        String sFillVal = " ";
        int sPos, ePos, len;

        // Get the index for the field name desired
        for( int i = 0; i < defaultFields.length; i++) {
            if( defaultFields[i].equals(fieldName)) {
                sPos = startLen[i][0];
                ePos = startLen[i][1];
                len  = ePos + 1 - sPos;
                StringBuffer modBuf = new StringBuffer(len);
                for(int k = 0; k < len; k++) {
                    modBuf.replace(k,k,sFillVal);
                }
                // The value is placed at the start of a space-filled field and then cut to the
                // field width, as in replaceSeriesValue.
                modBuf.replace(0,newStudyValue.length(),newStudyValue);
                modBuf.setLength(len);
                try {
                    while( modSDB.length() < ePos + 1 ) {
                        // Pad out the buffer to accomodate
                        modSDB.append(" ");
                    }
                    // A record too short to hold the field was padded above; if the replace still
                    // fails, the unmodified record is returned.
                    modSDB.replace(sPos, ePos + 1, modBuf.toString());
                } catch(Exception e) {
                    NCaseUI.trace("DicomFileEditor",
                        "Could not update study hd file with new value[" +
                        modBuf + "]:" + e,2);
                    return(instrHd);
                }
            }
        }
        return(modSDB.toString());
    }

    /**
     * Sets studyId as lasting instance state before delegating, so later calls see the last UID
     * passed.
     */
    private void updateHeaderFile(String editedFileName, String theUID) 
         throws DicomException {
        studyId = theUID;
        updateHeaderFile(editedFileName);
    }

    /**
     * Rewrites the local index record matching the edit: studydb.hd for STUDY and PATIENT,
     * seriesdb.hd for SERIES, imagedb.hd for IMAGE. The index is searched from the edited path
     * upward. A missing index throws; an unreadable one is logged and skipped.
     */
    private void updateHeaderFile(String editedFileName) throws DicomException {
        String dbfn = "studydb.hd";
        if (theLevel.equals("SERIES")){
            dbfn = "seriesdb.hd";
        } else if (theLevel.equals("IMAGE")){
            dbfn = "imagedb.hd";
        }
        String dbFile = findDBFile(editedFileName, dbfn);
        if (dbFile == null) {
            throw new DicomException(
                "DicomFileEditor db file not found: " + dbfn + 
                " searching from " + editedFileName);
        }

        Hdr hdr;
        try {
           hdr = new Hdr(dbFile);
           hdr.toLinesString();
        }catch (Exception e){
            NCaseUI.trace("DicomFileEditor: updateHeaderFile", 
                "ERROR: Could not open .hd file "+e, 2);
            return;
        }

        Enumeration keys = hdr.keys();
        Enumeration values = hdr.elements(); 

        // Study indexes are scanned record by record; the patient ID is taken from columns 30-51
        // of each value.
        if (theLevel.equals("STUDY") ||
            theLevel.equals("PATIENT")){
            while(keys.hasMoreElements()) {
                String nextKey = (String) keys.nextElement();
                String nextValue = (String) values.nextElement(); 
                String recordPatID = "noid";
                try {
                    // A record too short for that field keeps "noid" as its patient ID.
                    recordPatID = nextValue.substring(30,52).trim();
                } catch (Exception e) {
                }
                // PATIENT level rewrites every record whose patient ID equals the current one;
                // only ID, other IDs, name, birth date and sex are mapped here, and other edited
                // tags are ignored.
                if (theLevel.equals("PATIENT") &&
                    patientID.equals(recordPatID)) {
                  for (int i = 0; i < headerValues.length; i++) {
                    if (headerValues[i][0].equals("[0x0010][0x0020]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Patient ID", headerValues[i][1]);
                    } else if (headerValues[i][0].equals("[0x0010][0x1000]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Other Patient IDs", headerValues[i][1]);
                    } else if (headerValues[i][0].equals("[0x0010][0x0010]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Patient Name", headerValues[i][1]);
                    } else if (headerValues[i][0].equals("[0x0010][0x0030]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "DOB", headerValues[i][1]);
                    } else if (headerValues[i][0].equals("[0x0010][0x0040]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Sex", headerValues[i][1]);
                    }
                  }
                  // Each changed record is written back as "key:=value" and the index is flushed
                  // straight away, one flush per record.
                  try {
                    hdr.remove(nextKey);
                    hdr.addLine(nextKey + ":=" + nextValue);
                    hdr.flush();
                  }catch (Exception e){
                    NCaseUI.trace("DicomFileEditor: updateHeaderFile", 
                        "ERROR: Could not flush .hd file "+e, 2);
                  }
                } else if (theLevel.equals("STUDY") &&
                           nextKey.equals(studyId)) {
                  for (int i = 0; i < headerValues.length; i++) {
                    if (headerValues[i][0].equals("[0x0010][0x0020]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Patient ID", headerValues[i][1]);
                    } else if (headerValues[i][0].equals("[0x0010][0x1000]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Other Patient IDs", headerValues[i][1]);
                    } else if (headerValues[i][0].equals("[0x0010][0x0010]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Patient Name", headerValues[i][1]);
                    } else if (headerValues[i][0].equals("[0x0010][0x0030]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "DOB", headerValues[i][1]);
                    } else if (headerValues[i][0].equals("[0x0010][0x0040]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Sex", headerValues[i][1]);
                    }  else if (headerValues[i][0].equals("[0x0008][0x0050]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Accession Number", headerValues[i][1]);
                    } else if (headerValues[i][0].equals("[0x0020][0x0010]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Study ID", headerValues[i][1]);
                    } else if (headerValues[i][0].equals("[0x0008][0x0020]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Study Date", headerValues[i][1]);
                    } else if (headerValues[i][0].equals("[0x0008][0x1030]")) {
                        nextValue = replaceStudyValue(nextValue, 
                            "Study Description", headerValues[i][1]);
                    }
                  }
                  try {
                    hdr.remove(nextKey);
                    hdr.addLine(nextKey + ":=" + nextValue);
                    hdr.flush();
                  }catch (Exception e){
                    NCaseUI.trace("DicomFileEditor: updateHeaderFile", 
                        "ERROR: Could not flush .hd file "+e, 2);
                  }
               }
           }
        }
        else if (theLevel.equals("SERIES")){
            // SERIES level rewrites only the record keyed by seriesID and stops after it; tags are
            // matched as exact strings, so "[0x0008][0x103e]" must use that lowercase spelling.
            while(keys.hasMoreElements()) {
                String nextKey = (String) keys.nextElement();
                String nextValue = (String) values.nextElement(); 
                if (!nextKey.equals(seriesID)) continue;
                for (int i = 0; i < headerValues.length; i++) {
                    if (headerValues[i][0].equals(
                        "[0x0008][0x103e]")) {
                        nextValue = replaceSeriesValue(nextValue, 
                            "Series Description", headerValues[i][1]);
                    } else if (headerValues[i][0].equals(
                        "[0x0008][0x0060]")) {
                        nextValue = replaceSeriesValue(nextValue, 
                            "Modality", headerValues[i][1]);
                        // Marks that Modality changed so editRecords refreshes the study's
                        // Modalities field afterwards.
                        modalityUpdate = true;
                    } else if (headerValues[i][0].equals(
                        "[0x0018][0x0015]")) {
                        nextValue = replaceSeriesValue(nextValue, 
                            "Body Part Examined",
                            headerValues[i][1]);
                    }
                }

                try {
                    hdr.remove(nextKey);
                    hdr.addLine(nextKey + ":=" + nextValue);
                    hdr.flush();
                }catch (Exception e){
                    NCaseUI.trace("DicomFileEditor: updateHeaderFile", 
                        "ERROR: Could not flush .hd file "+e, 2);
                }
                break;
            }
        }
        else if (theLevel.equals("IMAGE")){
            // IMAGE level rewrites only the record keyed by sopID; the only field it maps is the
            // one named "Label".
            while(keys.hasMoreElements()) {
                String nextKey = (String) keys.nextElement();
                String nextValue = (String) values.nextElement(); 
                if (!nextKey.equals(sopID)) continue;
                for (int i = 0; i < headerValues.length; i++) {
                    if (headerValues[i][0].equals("[0x0054][0x0400]")) {
                        nextValue = replaceImageValue(nextValue, "Label", headerValues[i][1]);
                    }
                }
                // rewrite the record and flush the file
                try {
                    hdr.remove(nextKey);
                    hdr.addLine(nextKey+":="+nextValue);
                    hdr.flush();
                }catch (Exception e){
                    NCaseUI.trace("DicomFileEditor: updateHeaderFile", 
                        "ERROR: Could not flush .hd file "+e,2);
                }
                break;
            }
        }
        return;
    }

    /**
     * Applies headerValues to a copy of the file: the original is copied to path + ".edited", the
     * copy is opened and changed, and the previous values are appended as one history item under
     * [0x0010][0x1002]. The original is replaced later by copyToDbFile. Returns true or throws.
     */
    private boolean doFileEdit(
        String path, boolean registerEdit) 
          throws IOException, DicomException {
        DicomFile file;
        // Only the IMAGE-level caller registers here; editFolder has already queued its paths.
        if (registerEdit) pathList.add(path);
        if (dcs.getDebug()) {
            NCaseUI.trace("DicomFileEditor", "Editing File " + 
                path, 99);
        }
        copyToEditedFile(path);
        try {
            file = new DicomFile(path + ".edited");
        } catch (Exception e) {
            file = null;
            // A file whose name promises GZIP but whose content is not compressed fails with this
            // message; the cache service then tries to repair the copy, and a failed repair
            // throws.
            if (e.toString().indexOf("Not in GZIP format") >= 0) {
                file = dcs.tryToFixNonGZippedFile(
                       path + ".edited", false);
            }
            if (file == null) {
                throw new DicomException(
                    "DicomFileEditor could not read " + path + ".edited:" + e);
            }
        }

        // The request's character set is copied into the file, except that "ISO_IR 192" (UTF-8 in
        // DICOM) is written only while DicomService.useUTF is true, its default.
        if (spec != null) {  // set specific character set for file
            String specificCharSet = 
                spec.getString("[0x0008][0x0005]");
            if (specificCharSet != null) {
                if ("ISO_IR 192".equals(specificCharSet)) {
                    if (NCaseUI.getBoolean("DicomService.useUTF", true)) {
                        file.put("[0x0008][0x0005]", specificCharSet);
                    }
                } else {
                    file.put("[0x0008][0x0005]", specificCharSet);
                }
            }
        }

        // Existing history is parsed from its byte form when present; otherwise a new empty
        // sequence is started.
        Object oldEdits = file.get("[0x0010][0x1002]");
        Sequence sequence;
        if (oldEdits instanceof byte[]) {
            sequence = new Sequence(
                "[0x0010][0x1002]", (byte[]) oldEdits);
        } else {
            sequence = new Sequence("[0x0010][0x1002]");
        }
        Sequence oldEditsSequence = sequence;
        SequenceItem oldValues = Sequence.createItem();
        for (int i = 0; i < headerValues.length; i++) {
            // For private tags the new value, not the old one, is recorded, and the file itself is
            // not changed.
            if (DicomDict.isPrivateTag(headerValues[i][0])) {
                oldValues.put(headerValues[i][0], headerValues[i][1]);
                continue;
            }

            // SAVE CURRENT FOR TRACKING
            String saveValue = file.getString(headerValues[i][0], "");
            // The value before the edit is kept, so each edit adds one item holding the previous
            // values of every edited tag.
            oldValues.put(headerValues[i][0], saveValue);

            // Drop the raw form of edited names
            if (headerValues[i][0].equals("[0x0010][0x0010]")) {
                // The ".raw" companion of an edited name is removed so it cannot survive alongside
                // the new value.
                file.remove(headerValues[i][0] + ".raw");
            } else if (headerValues[i][0].equals("[0x0010][0x1001]")) {
                file.remove(headerValues[i][0] + ".raw");
            }
            file.put(headerValues[i][0], headerValues[i][1]);
        }
        oldEditsSequence.addItem(oldValues);  // SAVE ALL STATE FOR LATER USE IF DESIRED
        // The sequence is stored back as a byte array, the same form it is read in above.
        file.put("[0x0010][0x1002]", 
            oldEditsSequence.getBytes());  // KEEP BYTE ARRAY FORM
        // flush writes the changes into the ".edited" copy, never into the original.
        file.flush();
        return(true);
    }

    /**
     * Copies path byte for byte into path + ".edited" in 4 KB chunks, replacing any earlier copy.
     * Both streams are closed on every path, and an IOException is rethrown after cleanup.
     */
    private boolean copyToEditedFile(String path) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(path);
            os = new FileOutputStream(path + ".edited");
            byte[] newbuf = new byte[4096];
            int len;
            while ((len = is.read(newbuf)) >= 0) {
                if (len > 0) {
                    os.write(newbuf, 0, len);
                }
            }
        } catch (IOException e) {
            try { is.close(); } catch (Exception e1) {}
            try { os.close(); } catch (Exception e1) {}
            throw(e);
        }
        try { is.close(); } catch (Exception e1) {}
        try { os.close(); } catch (Exception e1) {}
        return(true);
    }

    /**
     * Moves path + ".edited" over path in up to three steps: a plain rename; if that fails, delete
     * the original and rename again; if that also fails, copy the bytes and then delete the
     * ".edited" file. A missing ".edited" file throws IOException.
     */
    private boolean copyToDbFile(String path) throws IOException {
        boolean copied = false;

        try {  // First Try Simple Case
            copied = new File(path + ".edited").renameTo(
                new File(path));
        } catch (Exception e) { }
        if (copied) return(true);

        // DELETE THE ORIGINAL AND RENAME AGAIN
        if (new File(path + ".edited").exists()) {
            try {
                new File(path).delete();
                copied = new File(
                    path + ".edited").renameTo(new File(path));
            } catch (Exception e) { 
                NCaseUI.trace("DicomFileEditor", "copyToDbFile failed: " + 
                    e, 2);
            }
            if (copied) return(true);
        } else {
            throw new IOException(
                "DicomFileEditor.copyToDbFile:No edited file for " + path);
        }

        // RENAME FAILED, COPY THE CONTENT
        InputStream is = null;
        OutputStream os = null;
        try {
            // The original is opened for writing first, which truncates it before the copy begins.
            os = new FileOutputStream(path);
            is = new FileInputStream(path + ".edited");
            byte[] newbuf = new byte[4096];
            int len;
            while ((len = is.read(newbuf)) >= 0) {
                if (len > 0) {
                    os.write(newbuf, 0, len);
                }
            }
        } catch (IOException e) {
            try { is.close(); } catch (Exception e1) {}
            try { os.close(); } catch (Exception e1) {}
            throw(e);
        }
        try { is.close(); } catch (Exception e1) {}
        try { os.close(); } catch (Exception e1) {}
        // REMOVE THE .EDITED FILE
        try {
            // Removes the copy once its content is in place; a failed delete is ignored.
            new File(path + ".edited").delete();
        } catch (Exception e) {}
        return(true);
    }

    /**
     * Parses "tag: value" lines into {tag, value} rows. Each line splits at its first colon, and
     * one character after the colon is dropped as the separator space: "[0x0010][0x0010]:
     * DOE^JOHN" gives value "DOE^JOHN", and "[0x0008][0x0060]:" gives "". Blank lines are skipped,
     * an empty input yields zero rows, and a line without a colon throws
     * StringIndexOutOfBoundsException.
     */
    public static String[][] fromLinesString(String stringInstr) {
        String[][] hdr; // return value 

        StringTokenizer st = new StringTokenizer(stringInstr, "\n");
        int count = st.countTokens();
        String[] lines = new String[count];
        int i = 0;
        while (st.hasMoreTokens()) {
            lines[i] = st.nextToken();
            i++;
        }
        hdr = new String[count][2];
        for (i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            hdr[i][0] = lines[i].substring(0, colon);
            String value = lines[i].substring(colon + 1);
            hdr[i][1] = value.length() > 0 ? value.substring(1) : "";
        }
        return(hdr);
    }

    /**
     * Builds one UPDATE of ImageLevel for the edited label and SOP class of the image sopID. With
     * both edited it reads "UPDATE ImageLevel SET Label='a',SOPClaUID='b' WHERE SOPInsUID='...'".
     * Nothing runs when neither is edited; a failed update returns false, and editRecords then
     * discards the edited copies.
     */
    private boolean editImageDB(String editedPath) {
        String [][] imageDBKeys = {
            {"[0x0054][0x0400]", "Label"},
            {"[0x0008][0x0016]", "SOPClaUID"}
        };

        String statement = "UPDATE ImageLevel SET ";
        int changes = 0;

        for( int i = 0; i < imageDBKeys.length; i++ ) {
            String [] tagItem = imageDBKeys[i];
            String editedHeaderInfo =
                getEditedHeaderInfo(tagItem[0]);
            if (editedHeaderInfo != null) {
                // A comma goes before every column after the first one added.
                if (changes++ > 0) statement += ",";
                statement += tagItem[1] + "='" + 
                    StringUtil.getEscString(editedHeaderInfo.trim()) + "'";
            }
        }

        if (changes > 0) {
            String sql = statement + " WHERE SOPInsUID='" +
                StringUtil.getEscString(sopID) + "'";
            try {
                Statement st = sqlc.createStatement();
                System.out.println("DicomFileEditor SQL series update=" + sql);
                st.executeUpdate(sql);
            } catch (Exception e) {
                NCaseUI.trace("DicomFileEditor", "editSeriesDB[" + sql + "] failed: " +
                   e, 2);
                return(false);
            }
        }
        return(true);

    }

    /**
     * Updates the SeriesLevel row for seriesID with any edited body part, description and modality
     * in one statement. An edited SOP class is also pushed to every ImageLevel row of that series.
     * Either failure returns false.
     */
    private boolean editSeriesDB() {
        String
         [][] seriesDBKeys = {
            {"[0x0018][0x0015]", "BodParEXa"},
            {"[0x0008][0x103e]", "SerDes"},
            {"[0x0008][0x0060]", "Modality"}
        };

        String statement = "UPDATE SeriesLevel SET ";
        int changes = 0;

        for( int i = 0; i < seriesDBKeys.length; i++ ) {
            String [] tagItem = seriesDBKeys[i];
            String editedHeaderInfo =
                getEditedHeaderInfo(tagItem[0]);
            if (editedHeaderInfo != null) {
                if (changes++ > 0) statement += ",";
                statement += tagItem[1] + "='" + 
                    StringUtil.getEscString(editedHeaderInfo.trim()) + "'";
            }
        }

        String sql;
        if (changes > 0) {
            sql = statement + " WHERE SerInsUID='" +
                StringUtil.getEscString(seriesID) + "'";
            try {
                Statement st = sqlc.createStatement();
                st.executeUpdate(sql);
            } catch (Exception e) {
                NCaseUI.trace("DicomFileEditor", "editSeriesDB[" + sql + "] failed: " +
                   e, 2);
                return(false);
            }
        }

        // SOP Class 
        String sopClass = getEditedHeaderInfo("[0x0008][0x0016]");
        // A blank SOP class is ignored, so edits can change image rows but not clear them.
        if (sopClass != null && sopClass.trim().length() > 0) {
            sql = "UPDATE ImageLevel SET SopClaUID='" + StringUtil.getEscString(sopClass) +
                "' WHERE SerParent='" + StringUtil.getEscString(seriesID) + "'";
            try {
                Statement st = sqlc.createStatement();
                st.executeUpdate(sql);
            } catch (Exception e) {
                NCaseUI.trace("DicomFileEditor", "editSeriesDB - SOP Class[" + sql + "] failed: " +
                   e, 2);
                return(false);
            }
        }

        return(true);
    }

    /**
     * Updates the study's accession number, study ID, description and date as four separate
     * statements. Each failure is logged and ignored, so the method always returns true.
     */
    private boolean editStudyDB() {
        String sql;

        String editedHeaderInfo = getEditedHeaderInfo("[0x0008][0x0050]");
        if (editedHeaderInfo != null) {
            sql = "UPDATE StudyLevel SET AccNum='" + StringUtil.getEscString(editedHeaderInfo) + "'" +
                  " WHERE StuInsUID='" + StringUtil.getEscString(studyId) + "'";
            try { sqlc.createStatement().execute(sql); } catch (Exception e) {
                NCaseUI.trace("DicomFileEditor", "editDB Accession Number: " + e, 2);
            }
        }

        editedHeaderInfo = getEditedHeaderInfo("[0x0020][0x0010]");
        if (editedHeaderInfo != null) {
            sql = "UPDATE StudyLevel SET StuID='" + StringUtil.getEscString(editedHeaderInfo) + "'" +
                  " WHERE StuInsUID='" + StringUtil.getEscString(studyId) + "'";
            try { sqlc.createStatement().execute(sql); } catch (Exception e) {
                NCaseUI.trace("DicomFileEditor", "editDB: Study ID not updated: " + e, 2);
            }
        }

        editedHeaderInfo = getEditedHeaderInfo("[0x0008][0x1030]");
        if (editedHeaderInfo != null) {
            sql = "UPDATE StudyLevel SET StuDes='" + StringUtil.getEscString(editedHeaderInfo) + "'" +
                  " WHERE StuInsUID='" + StringUtil.getEscString(studyId) + "'";
            try { sqlc.createStatement().execute(sql); } catch (Exception e) {
                NCaseUI.trace("DicomFileEditor", "editDB: Study Description not updated: " + e, 2);
            }
        }

        // A date that is not all digits makes Long.parseLong throw, which is logged, and StuDat is
        // left unchanged.
        editedHeaderInfo = getEditedHeaderInfo("[0x0008][0x0020]");
        if (editedHeaderInfo != null) {
            try {
                // study date is stored as a number
                sql = "UPDATE StudyLevel SET StuDat=" + Long.parseLong(editedHeaderInfo.trim()) +
                      " WHERE StuInsUID='" + StringUtil.getEscString(studyId) + "'";
                sqlc.createStatement().execute(sql);
            } catch (Exception e) {
                NCaseUI.trace("DicomFileEditor", "editDB: Study Date not updated: " + e, 2);
            }
        }
        return(true);
    }

    /**
     * Returns true only when pid is non-null and, after trimming, differs from the current patient
     * ID; name is not consulted.
     */
    private boolean newPatient(String pid, String name) {
        if (pid == null) return(false);
        if (!pid.trim().equals(patientID.trim())) {  // ID CHANGE
           return(true);
        }
        return(false);
    }

    /**
     * With no study UID, a patient ID change moves every study of the patient and deletes the old
     * patient row.
     */
    private void editPatientDB() throws DicomException {
        editPatientDB(null);
    }   

    /**
     * Brings PatientLevel in line with the edits. The current patient must exist first, or be
     * found under a longer stored ID. If the ID changes, studies and orders move to the new or
     * existing patient (limited to studyUid when given). Otherwise the demographics on the current
     * row are updated.
     */
    private void editPatientDB(String studyUid) throws DicomException {
        Statement st = null;
        String sql = null;

        String editedHeaderInfo = getEditedHeaderInfo("[0x0010][0x0020]");
        String patId1 = getEditedHeaderInfo("[0x0010][0x1000]");
        String patDatOfBir = getEditedHeaderInfo("[0x0010][0x0030]");
        String patNam = getEditedHeaderInfo("[0x0010][0x0010]");
        String patSex = getEditedHeaderInfo("[0x0010][0x0040]");
        String patNames = getEditedHeaderInfo("[0x0010][0x1001]");
        String patAddr = getEditedHeaderInfo("[0x0010][0x1040]");
        String patPhones = getEditedHeaderInfo("[0x0010][0x2154]");
        String comments = getEditedHeaderInfo("[0x0010][0x4000]");

        // patientExists throws on a name or birth-date conflict; a missing patient is tried as a
        // truncated ID before giving up.
        if (!patientExists(patientName, patientID, patientDOB)) {
            String newId;
            if ((newId = findTruncatedPatientID(
                patientName, patientID, patientDOB)) != null) {
                NCaseUI.trace("DicomFileEditor", "editDB: Found Truncated " +
                    "Patient ID " + patientID + " in edit request for " +
                    "real id=" + newId, 3);
                patientID = newId;
            } else {
                throw new DicomException("DicomFileEditor - editPatientDB no Patient:" + 
                    patientID + "," + patientName);
            }
        }
        // Birth date falls back from the edit to the current value and then to "0"; any
        // non-numeric result becomes "0" because it is written unquoted into SQL.
        if (patDatOfBir == null) {
            patDatOfBir = patientDOB;
            if (patDatOfBir == null) {
                patDatOfBir = "0";
            }
        }
        try { // force an int for db to protect from bad date
            Integer.parseInt(patDatOfBir);
        } catch (Exception e) {
            patDatOfBir = "0";
        }
        // Sex falls back to the current value and then to "O"; name, other names, other IDs and
        // address fall back to the current values.
        if (patSex == null) {
            patSex = patientSex;
            if (patSex == null) {
                patSex = "O";
            }
        }

        if (patNam == null) patNam = patientName;
        if (patNames == null) patNames = otherPatNames;
        if (patId1 == null) patId1 = otherPatID;
        if (patAddr == null) {
            patAddr = patientAddress;
            if (patAddr == null) patAddr = "";
        }

        if (editedHeaderInfo != null &&
            !editedHeaderInfo.equals(patientID)) {
            // The new ID already belongs to a patient, so only the parent pointers move; otherwise
            // a new patient row is inserted first.
            if (patientExists(patNam, editedHeaderInfo, patDatOfBir)) {
                if (!reparentStudies(
                    patientID, editedHeaderInfo, studyUid)) {  // CHANGE PARENT PTR
                    throw new DicomException("DicomFileEditor.editPatienDB <" +
                        patientID + "=>" + editedHeaderInfo + "> Reparent Failed"); 
                }
                // Order reparenting failures are only logged, whereas study reparenting failures
                // abort.
                if (!reparentOrders(patientID, editedHeaderInfo, studyUid)) {
                    NCaseUI.trace("DicomFileEditor", "reparent Orders failed for " +
                    patientID + "=>" + editedHeaderInfo, 2);
                }
            } else {
                if (!insertPatient(patNam, editedHeaderInfo,  // NEW ID
                    patDatOfBir, patSex, patNames, patAddr, patId1)) {
                    throw new DicomException("DicomFileEditor.editPatienDB <" +
                        editedHeaderInfo + "," + patNam + "> Insert Failed"); 
                }
                if (!reparentStudies(
                    patientID, editedHeaderInfo, studyUid)) {  // CHANGE PARENT PTR
                    throw new DicomException("DicomFileEditor.editPatienDB <" +
                        patientID + "=>" + editedHeaderInfo + "> Reparent Failed"); 
                }
                if (!reparentOrders(patientID, editedHeaderInfo, studyUid)) {
                    NCaseUI.trace("DicomFileEditor", "reparent Orders failed for " +
                        patientID + "=>" + editedHeaderInfo, 2);
                }
            }
            // The old patient row is deleted only for patient-wide moves; a single-study move may
            // leave other studies under the old ID.
            if (studyUid == null || studyUid.length() < 1) {
                try {
                    st = sqlc.createStatement();
                    sql = "DELETE from PatientLevel WHERE PatID='" +
                      StringUtil.getEscString(patientID) + "'";
                    st.execute(sql);
                } catch (Exception e) {
                      NCaseUI.trace("DicomFileEditor", "editDB: Old Patient entry " +
                          "not deleted<" + sql + ">:" + e, 2);
                }
                try { st.close(); } catch (Exception e) {}
            }
        } else {  // UPDATE NEW INFO
            // Same ID: the existing row's demographics are overwritten, with the connector's own
            // apostrophe escape character used for every quoted value.
            try {
                st = sqlc.createStatement();
                sql =
                    "UPDATE PatientLevel" +
                    " SET PatSex='" + StringUtil.getEscString(patSex,
                        sqlConnector.getApostropheEscapeChar()) + "'" +
                    ",PatNam='" + StringUtil.getEscString(patNam,
                        sqlConnector.getApostropheEscapeChar()) + "'" +
                    ",OtherNames='" + StringUtil.getEscString(patNames,
                        sqlConnector.getApostropheEscapeChar()) + "'" +
                    ",OtherIDs='" + StringUtil.getEscString(patId1,
                        sqlConnector.getApostropheEscapeChar()) + "'" +
                    ",PatBirDat=" + patDatOfBir;
                // Address and postcode are set only when an address is known; the postcode comes
                // from parsing the address with Address.
                if (patAddr != null && patAddr.length() > 0) {
                    Address limAddr = new Address(patAddr);
                    sql += ",PatAddr='" + StringUtil.getEscString(patAddr,
                        sqlConnector.getApostropheEscapeChar()) + "'";
                    sql += ",Postcode='" + StringUtil.getEscString(
                        limAddr.getPostcode(),
                        sqlConnector.getApostropheEscapeChar()) + "'";
                }
                if (patPhones != null && patPhones.length() > 0) {
                    // Backslash-separated phone values are stored comma-separated, so "123\456"
                    // becomes "123,456".
                    sql += ",Phones='" + StringUtil.getEscString(
                        patPhones.replace('\\',','),
                        sqlConnector.getApostropheEscapeChar()) + "'";
                }
                if (comments != null && comments.length() > 0) {
                    sql += ",Comments='" + StringUtil.getEscString(comments,
                        sqlConnector.getApostropheEscapeChar()) + "'";
                }
                sql += " WHERE PatID='" + StringUtil.getEscString(
                    patientID, sqlConnector.getApostropheEscapeChar()) + "'";
                st.execute(sql);
            } catch (Exception e) {
                try { st.close(); } catch (Exception e1) {}
                throw new DicomException("DicomFileEditor.editPatientDB <" +
                    sql + "> Failed:" + e);
            }
        }
        try { st.close(); } catch (Exception e) {}
        return;
    }

    /**
     * Replaces each character outside printable ASCII (codes 32 to 126) with NCaseUI.toUnicode of
     * that character. The human-readable form prefixes each replacement with a backslash, so "A"
     * followed by a non-ASCII letter becomes "A\" plus that letter's toUnicode form.
     */
    protected String escapeAllUnicode(String name) {
        return(escapeAllUnicode(name, false));
    }
    protected String escapeAllUnicode(String name, boolean humanReadableFormat) {
        String out = "";
        for (int ch = 0; ch < name.length(); ch++) {
            String letter = name.substring(ch, ch+1);
            int value = name.charAt(ch);
            value &= 0xFFFF;
            if (value < 32 || value >= 127) {
                if (humanReadableFormat) {
                    out += "\\" + NCaseUI.toUnicode(letter);
                } else {
                    out += NCaseUI.toUnicode(letter);
                }
            } else {
                out += letter;
            }
        }
        return(out);
    }

    /**
     * Points StudyLevel rows from the old patient ID to the new one, limited to studyUid when it
     * is non-empty. Returns false and logs on failure.
     */
    private boolean reparentStudies(
        String oldpar, String newpar, String studyUid) {
        Statement st = null;
        String sql = null;
        boolean ok = false;
        try {
           st = sqlc.createStatement();
           if (studyUid != null && studyUid.length() > 0) {
               sql = 
                  "UPDATE StudyLevel SET PatParent='" + 
                   StringUtil.getEscString(newpar) + "'" + 
                  " WHERE PatParent='" + 
                   StringUtil.getEscString(oldpar) + "'" + 
                  " AND StuInsUID='" + StringUtil.getEscString(studyUid) + "'";
           } else {
               sql = 
                  "UPDATE StudyLevel SET PatParent='" + 
                   StringUtil.getEscString(newpar) + "'" + 
                  " WHERE PatParent='" + 
                  StringUtil.getEscString(oldpar) + "'";
           }
           st.execute(sql);
           ok = true;
       } catch (Exception e2) {
           NCaseUI.trace("DicomFileEditor", "editDB: Reparent studies failed<" + 
              sql + ">: " + e2, 2);
       }
       try { st.close(); } catch (Exception e2) {}
       return(ok);
    }

    /**
     * Same reparenting as reparentStudies, applied to OrderTable rows; failures return false.
     */
    private boolean reparentOrders(
        String oldpar, String newpar, String studyUid) {
        Statement st = null;
        String sql = null;
        boolean ok = false;
        try {
           st = sqlc.createStatement();
           if (studyUid != null && studyUid.length() > 0) {
               sql = 
                  "UPDATE OrderTable SET PatParent='" + 
                   StringUtil.getEscString(newpar) + "'" + 
                  " WHERE PatParent='" + 
                   StringUtil.getEscString(oldpar) + "'" + 
                  " AND StuInsUID='" + StringUtil.getEscString(studyUid) + "'";
           } else {
               sql = 
                  "UPDATE OrderTable SET PatParent='" + 
                   StringUtil.getEscString(newpar) + "'" + 
                  " WHERE PatParent='" + 
                   StringUtil.getEscString(oldpar) + "'";
           }
           st.execute(sql);
           ok = true;
       } catch (Exception e2) {
           NCaseUI.trace("DicomFileEditor", "editDB: Reparent orders failed<" + 
              sql + ">: " + e2, 2);
       }
       try { st.close(); } catch (Exception e2) {}
       return(ok);
    }

    /**
     * Looks up the first PatientLevel row for patId. No row returns false; a row whose name and
     * birth date, joined as "name+date", DicomCacheService.couldEqual accepts returns true; any
     * other row, or a query failure, throws DicomException. A blank birth date is compared as "0".
     */
    private boolean patientExists(
        String patNam, String patId, String patBir) throws DicomException {
        Statement st = null;
        String sql = null;
        String exception = null;

        boolean exists = false;
        if (patBir == null || patBir.trim().length() < 1) {
            patBir = "0";
        }
        //Check to see if associated pat name and dob match our 
        //db's record for pat id
        try {
            st = sqlc.createStatement();
            sql = "SELECT PatNam,PatBirDat FROM PatientLevel WHERE PatID='" +
                StringUtil.getEscString(patId) + "'";
            st.execute(sql);
            ResultSet r = st.getResultSet();
            while (r.next()) {
                String patNam2 = r.getString(1);
                // Stored names are decoded with NCaseUI.fromUnicode before comparing with the
                // request's name.
                patNam2 = NCaseUI.fromUnicode(patNam2);
                String patBir2 = r.getString(2);
                if (!DicomCacheService.couldEqual(
                    patNam + "+" + patBir, patNam2 + "+" + patBir2)) {
                   exception = "DicomFileEditor:editDB: Patient ID conflict " +
                       "for ID=" + patId + " is " +
                        patNam + "/" + patNam2 + "," + patBir +
                        "/" + patBir2;
                } else {
                   exists = true;
                }
                break;
            }
            try { r.close(); } catch (Exception e) {}
            } catch (Exception e) {
                exception = "DicomFileEditor:editDB: Failed To Search for Patient: " + e;
            }
            try { st.close(); } catch (Exception e) {}
            if (exception != null) {
                throw new DicomException(exception);
            }
        return(exists);

    }

    /**
     * Finds the full stored ID when patId may be a truncated prefix. Only IDs of at least 16
     * characters are tried. The first row whose ID starts with patId must match the name
     * (case-insensitive, with '^' read as a space) and birth date ("0" counts as blank). A second
     * matching row makes the result ambiguous, so null is returned.
     */
    private String findTruncatedPatientID(
        String patNam, String patId, String patBir) {
        Statement st = null;
        String sql = null;
        String patId2 = null;

        if (patId == null || patId.trim().length() < 16) {
            return(patId2);  // MAYBE STILL TRUNCATED BUT CANT BE SURE
        }

        try {
            st = sqlc.createStatement();
            sql = "SELECT PatID,PatNam,PatBirDat from PatientLevel " +
                "WHERE PatID LIKE '" + StringUtil.getEscString(patId) + "%'";
            st.execute(sql);
            ResultSet r = st.getResultSet();
            if (r.next()) {
                String patId3 = r.getString(1);
                String patNam2 = r.getString(2);
                patNam2 = NCaseUI.fromUnicode(patNam2);
                patNam2 = patNam2.replace('^',' ');
                String patBir2 = r.getString(3);
                if (patBir2.trim().equals("0")) patBir2 = "";
                if (patBir.trim().equals("0")) patBir = "";
                if (patNam2.equalsIgnoreCase(
                    patNam.replace('^',' ')) && patBir2.equals(patBir)) {
                   try {
                       // A second row with the same prefix means the choice is uncertain, so no ID
                       // is returned.
                       if (r.next()) {  // MORE THEN ONE COULD BE ISSUE
                           NCaseUI.trace("DicomFileEditor", 
                               "findTruncatedPatientID More than 1 match for " +
                               patId, 3);
                       } else {
                           patId2 = patId3;
                       }
                   } catch (Exception e) {
                      patId2 = patId3;
                   }
                }
            }
            try { r.close(); } catch (Exception e) {}
        } catch (Exception e) {
            NCaseUI.trace("DicomFileEditor", 
                "findTruncatedPatientID error <" + sql + ">: " + e, 2);
        }
        try { st.close(); } catch (Exception e) {}
        return(patId2);
    }
 
    /**
     * Inserts a new PatientLevel row by column position, so the value order must follow the
     * table's column order. The RIS-compliant schema takes extra columns (address, other names and
     * placeholders); the other schema stops after the other IDs. Returns false and logs on
     * failure.
     */
    private boolean insertPatient(
        String sPatNam, String sPatID, String sPatBirDat,
        String sPatSex, String sOtherNames, String sPatAddr,
        String sOtherIDs) {
        Statement st = null;
        boolean ok = false;
        String sql = null;

        String mediaFSID = "EDITOR_SCU";
        String FSAE = "EDITOR_SCP";
        String blank1 = "";
        String blank2 = "";
        String blank3 = "";
        double zero1 = 0.0;
        double zero2 = 0.0;
        String blank4 = "";
        String blank5 = "";
        String blank6 = "";
        String blank7 = "";
        String blank8 = "";

        try {
            st = sqlc.createStatement();
            if (isRisDBCompliant()) {
                // The name is stored with non-ASCII characters escaped in human-readable form; the
                // birth date goes in unquoted and the editor markers identify the row's source.
                sql = "INSERT into PatientLevel Values('" +
                    StringUtil.getEscString(escapeAllUnicode(sPatNam,true)) + "'," +
                    "'" + StringUtil.getEscString(sPatID) + "'," + sPatBirDat + ",0," +
                    "'" + StringUtil.getEscString(sPatSex) + "'," +
                    "0,0,0," + instanceDate + "," + instanceTime + "," +
                    "'" + mediaFSID + "','" + FSAE + "','" +
                    "EDITED','" + StringUtil.getEscString(sOtherIDs) + "'," +
                    "'" + StringUtil.getEscString(blank1) + "'," +
                    "'" + StringUtil.getEscString(blank2) + "'," +
                    "'" + StringUtil.getEscString(sPatAddr) + "'," +
                    "'" + StringUtil.getEscString(sOtherNames) + "'," +
                    "'" + StringUtil.getEscString(blank3) + "'," +
                    zero1 + "," + zero2 + "," +
                    "'" + StringUtil.getEscString(blank4) + "'," +
                    "'" + StringUtil.getEscString(blank5) + "'," +
                    "'" + StringUtil.getEscString(blank6) + "'," +
                    "'" + StringUtil.getEscString(blank7) + "'," +
                    "'" + StringUtil.getEscString(blank8) + "'" +
                    ")";
            } else {
                sql = "INSERT into PatientLevel Values('" +
                    StringUtil.getEscString(escapeAllUnicode(sPatNam,true)) + "'," +
                    "'" + StringUtil.getEscString(sPatID) + "'," + sPatBirDat + ",0," +
                    "'" + StringUtil.getEscString(sPatSex) + "'," +
                    "0,0,0," + instanceDate + "," + instanceTime + "," +
                    "'" + mediaFSID + "','" + FSAE + "','" +
                    "EDITED','" + StringUtil.getEscString(sOtherIDs) + "'" +
                    ")";
            }
            st.execute(sql);
            ok = true;
        } catch (Exception e) {
            NCaseUI.trace("DicomFileEditor", "editDB: Failed To Insert New " + "Patient<" + sql + ">: " +
                e, 2);
        }
        try { st.close(); } catch (Exception e) {}
        return(ok);
    }
    
    /**
     * Returns the requested new value for tag, or null when the tag is not edited; an edit to ""
     * returns "" so blanking stays distinct from no edit. Matching is exact and case-sensitive.
     */
    String getEditedHeaderInfo(String tag) {
        for (int i = 0; i < headerValues.length; i++) {
            if (headerValues[i][0].equals(tag)) {
                return(headerValues[i][1]);
            }
        }
        return(null);
    }

    /**
     * Do we have a error string
     */
    public String getError() {
        // Set only when run caught an exception; calling editRecords directly leaves it untouched.
        return(error);
    }

    /**
     * Listener exceptions are logged and swallowed so a failing listener cannot stop an edit.
     */
    private void informEditListeners(DataFileEvent fileEvent) {
        if (editListener != null) {
            try {
                editListener.dataUpdate(fileEvent);
            } catch (Exception e) {
                NCaseUI.trace("DicomFileEditor",
                    "Crash in edit listener:" + e,3);
            }
        }
    }

    /**
     * Counts ".dcm" and ".dcm.gz" files anywhere under folder, using the same name test as
     * editFolder so progress totals match the files edited.
     */
    private int countAllEditableFiles(File folder) throws IOException {
        int count = 0;
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                count += countAllEditableFiles(files[i]);
            } else {
                 String name = files[i].getName();
                 if (name.endsWith(".dcm.gz") || name.endsWith(".dcm")) {
                     count++;
                 }
            }
        }
        return(count);
    }

    /**
     * The loop ends when indexing past the array throws; any other failure also ends it early,
     * returning the partial count, and a null array gives 0.
     */
    private int countAllEditableFiles(String[] folders) {
        int count = 0;
        try {
            for (int i = 0; true; i++) {
                count += countAllEditableFiles(new File(folders[i]));
            }
        } catch (Exception e) { }
        return(count);
    }

    /**
     * Same stopping rule as the array version: elementAt past the end throws and ends the loop.
     */
    private int countAllEditableFiles(Vector folders) {
        int count = 0;
        try {
            for (int i = 0; true; i++) {
                count += countAllEditableFiles(new File(
                     (String) folders.elementAt(i)));
            }
        } catch (Exception e) { }
        return(count);
    }

    /**
     * Looks for dbFileName in path's folder (or a file's parent) and at most two ancestors. For
     * "/c/p/st/se/img.dcm" it checks se, st, then p. Returns the first hit or null, including when
     * the walk runs past the root.
     */
    private String findDBFile(String path, String dbFileName) {
        String returnStr = null;
        try {
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                file = file.getParentFile(); // strip last name first
            }
            for (int i = 0; i < 3; i++) {
               if (new File(file, dbFileName).exists()) {
                   return(new File(file, dbFileName).getPath());
               }
               file = file.getParentFile();
            }
        } catch (Exception e) { }
        return(returnStr);
    }

    /**
     * Cached for every instance: the first instance to ask decides the schema answer reused by all
     * later calls.
     */
    private static boolean hasCheckedDB = false;
    private static boolean isRisDB = false;
    protected boolean isRisDBCompliant() {
        if (hasCheckedDB) return(isRisDB);
        hasCheckedDB = true;
        // The answer comes from whether the cache service reports that patient-level addresses are
        // supported.
        if (dcs != null) {
            isRisDB = dcs.supportsAddressAtPatientLevel();
        } else {
            isRisDB = new DicomCacheService().supportsAddressAtPatientLevel();
        }
        return(isRisDB);
    } 
}
