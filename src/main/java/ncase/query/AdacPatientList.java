package ncase.query;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPTransferType;
import ncase.tree.PatientTreeNode;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/** 
	Simple list based ADAC query process - reads images
	from a remote FTP server. ADAC query : A simple flat list of records based on a database read of a pegsys database.

	ADAC patient lists are patient records of a specific form.

	In the ADAC database there is a list element associated with each
	patient with a title that looks like this : Name, Birthdate(ISO),
	StudyUID, imgFilenames\n
 */


public class AdacPatientList extends AdacListModel {

	/**
	 * Background thread that fills the local DB when the cache lacks some rows. While it is alive,
	 * this list reports itself as updating and shows its progress.
	 */
	protected AdacList dbBuilder;
	protected Hdr localDB;
	protected Hashtable studies = new Hashtable ();

	// FTP client to the server
	protected FTPClient ftpc = null;
	/**
	 * Checked between the connect, login and listing steps and once per row in addDetails. Reset
	 * at the start of every doQuery.
	 */
	protected boolean isAborted = false;

	/**
	 * The query string is passed to the superclass unchanged.
	 */
	public AdacPatientList (String query) throws QueryException {
		super (query);
	}

	public AdacPatientList (String query, Hashtable services) throws QueryException {
		super (query, services);
	}

	public String getQueryProcess() {
		return "adac_patient_list";
	}
	public int getLevel () {
		return 2;
	}

	public void initFields () {
		initFields (patientFields, patientNames);

		for (int i=0; i<seriesFields.length; i++) {
			// Each seriesFields entry is an inclusive "first,last" column pair. For example
			// "10,29" gives a width of 20.
			int firstField = Integer.parseInt (seriesFields[i].substring (0, seriesFields[i].indexOf (",")));
			int lastField = Integer.parseInt (seriesFields[i].substring (seriesFields[i].indexOf (",") + 1));
			int width = lastField - firstField + 1;

			appendField (seriesNames[i], width, true);
		}
		// Snapshot taken after the series columns are appended, so it holds patient and series
		// fields together.
		originalFields = (ListFields) fields.clone();
	}

	/**
	 * Expands the given patient node into the series list of its study.
	 */
	public void expand (DefaultMutableTreeNode node, int maxLevels) {
		if (!(node instanceof PatientTreeNode)) {
			NCaseUI.trace ("AdacPatientList","expand: Not a PatientTreeNode = "+node, 2);
			return;
		}
		PatientTreeNode ptn = (PatientTreeNode) node;

		// get studyUID of selected element
		String studyUID = getFields().getFieldValue (ptn.toString(), "Study UID");
		if (studyUID == null)
			return;

		// get AdacSeriesList for the study
		Object q = studies.get (studyUID);
		if (q == null)
			return;
		AdacSeriesList aseries = (AdacSeriesList) q;
		// Passes on whether the listing needed the leading slash stripped from the root.
		aseries.setRelativeAddressing (relativeAddress);

		// create sub nodes for recursive or prefetch expanding
		expanding (aseries, ptn, maxLevels);
	}

	/**
	 * Determine whether the given list entry is expandable.
	 */
	public boolean isExpandable (String entry) {
		try {
			ListFields fields = getFields();
			String StudyUID = fields.getFieldValue (entry, "Study UID");
			if (StudyUID == null) {
				return false;
			}

			Object q = studies.get (StudyUID);
			return (q != null);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * whether or not query is still running.
	 */
	public boolean getUpdating() {
		if (dbBuilder != null && dbBuilder.isAlive())
			return true;
		return super.getUpdating();
	}

	/**
	 * percent (0..100) of the query done.
	 */
	public int getPercentThru() {
		if (dbBuilder != null && dbBuilder.isAlive())
			return dbBuilder.getPercentThru();
		return percentThru;
	}


	public void doQuery (String serviceQuery) throws QueryException {
		// While the builder is running, a repeat of the same query does nothing. A different query
		// throws instead of interrupting it.
		if (dbBuilder != null && dbBuilder.isAlive()) {
			if (!serviceQuery.equals (lastQuery))
				throw new QueryException ("AdacPatientList - query changed");
			return;
		}

		if (!serviceQuery.startsWith ("ftp://"))
			throw new QueryException ("AdacPatientList: only FTP supported");

		// Updating may still be set by the superclass. abort stops the builder and quits the
		// connection.
		if (getUpdating())
			abort ();
		isAborted = false;

		lastQuery = serviceQuery;
		percentThru = 1;
		setUpdating (true);

		if (localDB == null)
			localDB = getLocalDB ();

		// clear the list
		removeAllElements ();

		String root = getPatientRoot ();
		String hostName = getHost();
		percentThru = 2;

		try {
			percentThru = 3;
			ftpc = new FTPClient (hostName);

			// An abort that arrives while connecting takes effect here, before login.
			if (isAborted) {
				try {ftpc.quit ();}catch (Exception ex){;}
				ftpc = null;
				percentThru = 100;
				setUpdating (false);
				return;
			}

			// set socket timeout if one is configured
			int timeoutInMillis = getTimeoutInMillis();
			if(timeoutInMillis > 0) {
				ftpc.setTimeout (timeoutInMillis);
			}

			ftpc.login (getLoginName(), getPassword());
			ftpc.setType (FTPTransferType.BINARY);
			percentThru = 4;

			if (!isAborted)
				doFtpQuery (ftpc, root);
		}
		catch (Exception ex) {
			// If the constructor threw, ftpc is null. The quit attempt fails and is ignored.
			try {ftpc.quit ();}catch (Exception e2){;}
			ftpc = null;
			throw new QueryException ("AdacPatientList.doQuery", ex);
		}
		percentThru = 10;

		try {
			// If every row was found in the local cache, the connection is closed here. Otherwise
			// it is handed to AdacList, which also closes it.
			if (addDetails()) {
				// done, may quit server
				try {ftpc.quit ();}catch (Exception e2){;}
				ftpc = null;
				filterResults();
			}
			else {
				// must update the local DB
				dbBuilder = new AdacList (hostName, ftpc, localDB, this);
				dbBuilder.start ();
				// AdacList owns the ftpc - don't use here on out
				ftpc = null;
			}
		}
		catch (Exception e) {
		}
		percentThru = 100;
		setUpdating (false);
	}


	// complete details (i.e. NewFilenames etc) from local cached DB
	// returns true if all details were found
	protected boolean addDetails () throws QueryException {
		int size = getSize();
		ListFields fields = getFields();
		boolean knewAll = true;
		// total stays at the starting size while rows are removed. For 20 rows with 10 found,
		// progress is 10 + 10*90/20 = 55.
		for (int i=0,work=0,total=size; i < size; i++) {
			if (isAborted)
				throw new QueryException ("AdacPatientList addDetails aborted");

			String entry = (String) getElementAt (i);

			String instanceFilenames = fields.getFieldValue (entry, "Filenames");
			if (instanceFilenames == null || instanceFilenames.trim().length() < 1)
				throw new QueryException ("AdacPatientList: null image <"+entry+">");

			String newEntry = localDB.getString (instanceFilenames);
			if (newEntry != null) {
				newEntry = convertOriginalFields (newEntry, fields);
				if (updateEntry (i, newEntry)) {
					// study UID was all here : element was removed
					i--;
					size--;
				}

				// 10-100% for updating
				work++;
				percentThru = 10 + work * 90 / total;
			}
			else {
				knewAll = false;
			}
		}
		return knewAll;
	}


	protected void doFtpQuery (FTPClient ftpc, String rootDirectory) throws FTPException, java.io.IOException {
		initDataBase (ftpc, rootDirectory);
	}


	// ftp server directory format is like this : 
	// -rw-rw-rw-  1 owner    group      1595392 Sep 18 2000 1.2.996.101.7.2.19500825.23124.1000.19971104.12.out
	// drw-rw-rw-  1 owner    group         8192 Aug 31 06:56 archive
	// we're only interested in the date and name portions
	protected void initDataBase (FTPClient ftpc, String rootDirectory) throws FTPException, java.io.IOException {
		// A null folder means the root listing, which may recurse into subfolders.
		initDataBase (ftpc, rootDirectory, null);
	}
	protected void initDataBase (FTPClient ftpc, String rootDirectory, String imageFolder) throws FTPException, java.io.IOException {

		String rd = rootDirectory;
		if (imageFolder != null)
			rd = rootDirectory + "/" + imageFolder;

		getFields();

		boolean useEXEC = true;

		String[] files = ftpc.dir (rd, useEXEC);

		// set 5 % done for progress indicator update
		if (imageFolder == null)
			percentThru = 5;

		// If the absolute path lists nothing, it is retried without the leading slash. Success
		// switches the list to relative addressing.
		if (files == null || files.length < 1) {
			if (rootDirectory.startsWith ("/")) {
				files = ftpc.dir (rd.substring (1), useEXEC);
			if (files != null && files.length > 0)
				relativeAddress = true;
			}
		}

		// A single line containing "No such " is the server reporting a missing directory.
		if (files.length == 1 && files[0].indexOf ("No such ") >= 0) {
			throw new java.io.IOException ("AdacPatientList: "+files[0]);
		}

		// use the current year for files listed with a time instead of a year
		String currentDate = NCaseUI.getPastDate (0);
		currentDate = currentDate.substring (currentDate.length() - 4);

		// Each row is a fixed-width record of 62 blank columns, then yyyymmdd (8), then 84 blank,
		// then the file name padded to 100, then 272 blank. That is 526 columns, with the file
		// name starting at column 154.
		String emptyHeader = ListFields.makeEmptyField (62);
		String emptyBody = ListFields.makeEmptyField (84);
		String emptyTail = ListFields.makeEmptyField (272);

		try {
			// The loop has no bound. It ends when files[i++] runs past the end or any line fails
			// to parse, and the catch below handles both.
			for (int i=0;;) {
				String line = files[i++];
				// add all the subdirectories containing image files
				if (line.startsWith ("dr") && imageFolder == null) {
					String folder = line.substring (line.lastIndexOf (" ") + 1);
					if (folder.startsWith (".")) // ignore files starting with dots
						continue;
					try {
						// A failing subfolder is traced and skipped, and the rest of the root
						// listing goes on.
						initDataBase (ftpc, rootDirectory, folder);
					}
					catch (Exception e) {
						NCaseUI.trace ("AdacPatientList", "initDataBase - add Dir "+line+"["+e+"]", 3);
					}
					continue;
				}

				if (!line.endsWith (".img"))
					continue;

				// dirSlice is the portion before the fileName
				int slicePoint = line.lastIndexOf (" ");
				String fileName = line.substring (slicePoint + 1);
				// The folder prefix keeps the name relative to the root directory.
				if (imageFolder != null)
					fileName = imageFolder + "/" + fileName;
				String dirSlice = line.substring (0, slicePoint).trim();

				// If timeField contains a colon, it is a time and the year is missing. Use current year as best guess.
				slicePoint = dirSlice.lastIndexOf (" ");
				String timeField = dirSlice.substring (slicePoint + 1);
				// "06:56" in place of a year is replaced by the current year.
				if (timeField.indexOf (":") >= 0)
					timeField = currentDate;
				dirSlice = dirSlice.substring (0, slicePoint).trim();

				// day of the month
				slicePoint = dirSlice.lastIndexOf (" ");
				// pad with a zero if necessary
				String dayField = "";
				if (slicePoint >= 0)
					dayField = dirSlice.substring (slicePoint + 1);
				else
					dayField = dirSlice;
				if (dayField.length() == 1)
					dayField = "0" + dayField;
				dirSlice = dirSlice.substring (0, slicePoint).trim();

				// MON
				slicePoint = dirSlice.lastIndexOf (" ");
				String monthField = dirSlice.substring (slicePoint + 1);
				// Single-digit day and month values are zero padded. "Sep 18 2000" becomes "2000",
				// then the two-digit month, then "18".
				monthField = "" + NCaseUI.getMonthValue (monthField);
				if (monthField.length() == 1)
					monthField = "0" + monthField;

				String newEntry = emptyHeader + timeField + monthField + dayField + 
						emptyBody + ListFields.padField (fileName, 100) + emptyTail;
				addFixedElement (newEntry);
			}
		}
		catch (Exception ex) {
			// The listing always finishes here and leaves progress at 6.
			percentThru = 6;
			return;
		}
	}


	/**
	 * if running, halt service request.
	 * May be safely called even if no request is running.
	 *
	 * If the FTP connection was use at time of abort, the connection may become 
	 * invalid. Kill the current service request, the FTP connection,
	 * and dispose all (synchronously).
	 */
	public void dispose () {
		killQuery ();
		super.dispose ();
	}
	public void killQuery () {
		if (dbBuilder != null && dbBuilder.isAlive()) {
			System.out.println ("AdacPatientList kill query...!");
			dbBuilder.abortListing ();
			// Waits at most one second, then drops the reference whether or not the thread ended.
			try {dbBuilder.join (1000);}catch (Exception e){;}
			dbBuilder = null;
		}

		if (ftpc != null) {
			System.out.println ("AdacPatientList kill query quit ftp "+ftpc);
			try {ftpc.quit ();}catch (Exception ex){;}
			ftpc = null;
		}
	}

	/**
	 * Stops outstanding I/O and closes the channel.
	 */
	public void abort () {
		// Repeated calls do nothing until doQuery clears the flag.
		if (isAborted)
			return;
		isAborted = true;
		killQuery ();
	}

	private Hdr getLocalDB () throws QueryException {
		Hdr localHDB = null;
		Hdr remoteHDB = null;

		String dir = NCaseUI.getLocalDbCache (getHost());
		String fileName = dir + "pegdb.hd";

		try {
			File fd = new File (fileName);
			if (fd.exists())
				localHDB = new Hdr (fileName);
			else {
				// make sure that the directory is there
				fd = new File (dir);
				if (!fd.isDirectory())
					fd.mkdirs ();
				localHDB = new Hdr();
				localHDB.path = fileName;
				// init from remote if requested
				if (getServiceOptionBoolean ("save", false))
					try {
						String dbSource = lastQuery + "/pegdb.hd";
						remoteHDB = new Hdr (dbSource, getLoginName(), getPassword());
					}
					catch (Exception ignore) {
					}
			}
		}
		catch (Exception e) {
			NCaseUI.trace ("AdacPatientList", "getLocalDB - failed to init cache = "+dir+" =>"+e, 2);
			throw new QueryException ("AdacPatientList: No cache");
		}

		if (remoteHDB != null) {
			// overwrite with a remote copy if it's available
			localHDB.copy (remoteHDB);
		}
		return localHDB;
	}

	public boolean isDataList () {
		return false;
	}
	public boolean isStudyList () {
		return true;
	}

	/**
	 * Note an AdacList real time listing has detected that the list 
	 * element at 'row' contains image filenames etc for a study.
	 *
	 * Detect dupes in the server data base : a single user will not be 
	 * comfortable with multiple image sources here.
	 * The image info should be accessed hierarchically from the study list. 
	 * Note that the new entry will be a duplicate when images are added !
	 * Returns true if the row was removed.
	 */
	public boolean updateEntry (int row, String newEntry) throws QueryException {
		// Returns true only when the row was removed, and callers must then step back one index.
		ListFields myFields = getFields();
		String studyUID = myFields.getFieldValue (newEntry, "Study UID");
		String filenames = myFields.getFieldValue (newEntry, "Filenames");
		if (filenames == null || filenames.trim().length() == 0)
			throw new QueryException ("AdacPatientList: update entry");

		// does this entry have a list of series?
		Object q = studies.get (studyUID);
		boolean needsUpdate = false;

		// new series list element
		String newListElement = "";
		// The series row is built from the series columns in seriesNames order. Each column is
		// padded to the parent field's width.
		for (int i=0; i<seriesNames.length; i++) {
			int fieldIndex = myFields.getFieldIndex (seriesNames[i]);
			if ("Filenames".equals (seriesNames[i])) {
					newListElement += ListFields.padField (filenames, 
							myFields.getFieldWidth (fieldIndex));
			}
			else {
				String fieldVal = myFields.getFieldValue (newEntry, fieldIndex);
				newListElement += ListFields.padField (fieldVal, 
						myFields.getFieldWidth (fieldIndex));
			}
		}


		// NO list of series - first time, just add the formatted entry
		if (q == null) {
			ncase.query.AdacSeriesList aseries = new ncase.query.AdacSeriesList (getLastQuery());
			aseries.setLogin (this.login);
			aseries.setServices (this.services);
			aseries.setName (getName());
			aseries.initFields ();

			// single image in the series - add it ...
			aseries.addFixedElement (newListElement);

			// must flush the images from the parent entry before replacing
			studies.put (studyUID, aseries);
			// The parent row loses its Filenames, so images are reached only through the series
			// list. The cleared row is kept as the parent entry.
			newEntry = myFields.setFieldValue (newEntry, "Filenames", "");
			setElementAt (newEntry, row);
			aseries.setParentEntry (newEntry);
		}
		else {
			// append the formatted info to the original list
			ncase.query.AdacSeriesList aseries = (ncase.query.AdacSeriesList) q;
			// The row is converted to the series layout before the contains check, so identical
			// rows are not added twice.
			newListElement = aseries.convertOriginalFields (newListElement, aseries.getFields());
			if (!aseries.contains (newListElement))
				aseries.addElement (newListElement);

			// remove this row if the parent entry is already listed,
			// otherwise replace it with the parent entry
			String parentEntry = aseries.getParentEntry();
			// If the parent entry is already shown at another row, this row is a duplicate and is
			// removed.
			needsUpdate = (indexOf (parentEntry) >= 0);
			if (needsUpdate)
				removeElementAt (row);
			else
				setElementAt (parentEntry, row);
		}

		return needsUpdate;
	}

	protected void flushServerDB () {
		if (!lastQuery.startsWith ("ftp://"))
			return;

		FTPClient ftpc = null;
		try {
			String host = lastQuery.substring (6, lastQuery.indexOf ("/", 6));
			String rootDir = lastQuery.substring (6 + host.length() + 1);

			ftpc = new FTPClient (host);
			ftpc.login (getLoginName(), getPassword());
			ftpc.setType (ncase.ftp.FTPTransferType.BINARY);

			String dir = NCaseUI.getLocalDbCache (getHost());
			String fileName = dir + "pegdb.hd";
			String destName = rootDir + "/pegdb.hd";
			ftpc.put (fileName, destName);

			try {ftpc.quit ();}catch (Exception ignore){;}
		}
		catch (Exception e) {
			// ftpc is null if the constructor threw, and the failed quit is ignored.
			try {ftpc.quit ();}catch (Exception ignore){;}
			NCaseUI.trace ("AdacPatientList", "flushServerDB:"+e, 3);
		}
	}

}
