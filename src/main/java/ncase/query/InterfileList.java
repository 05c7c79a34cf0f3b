package ncase.query;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPTransferType;
import ncase.tree.PatientTreeNode;
import ncase.util.DataFile;
import ncase.util.Hdr;
import ncase.util.Interfile;
import ncase.util.InterfileHdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.TextFile;

/**
* InterfileList
* <br><br>
* lists the Interfile headers found in a local folder or an ftp directory
*/

public class InterfileList extends DefaultListModel {
	/**
	 * Column titles, in the same order as the column ranges in dbFields.
	 */
	public static String[] dbNames = {
		"Filename", "Patient Name", "Patient ID", "Study ID", "Study Date",
		"Sex", "DOB", "Modality", "Source", "Path"};
	/**
	 * Inclusive start,end character ranges of each column in a row; every row builder pads to
	 * these widths (30, 30, 22, 20, 10, 4, 10, 20, 20, 200), so Path always starts at character
	 * 166.
	 */
	public static String[] dbFields = {
		"0,29",
		"30,59",
		"60,81",
		"82,101",
		"102,111",
		"112,115",
		"116,125",
		"126,145",
		"146,165",
		"166,365"};

	/**
	 * Remote file paths waiting for their header to be read; child lists get the parent's vector
	 * so all files land in one queue.
	 */
	private Vector queue = new Vector();
	/**
	 * Only the list that created its own queue starts a FileChecker for it; lists given a vector
	 * only append to it.
	 */
	private boolean myQueue = true;
	/**
	 * Path-keyed cache of finished rows, loaded by getLocalDB on the first doQuery and shared with
	 * the FileChecker thread.
	 */
	private Hdr ifDetails;
	/**
	 * Connection lent by a parent list; when set, doQuery neither logs in nor quits.
	 */
	private FTPClient pftpc;
	/**
	 * Set while getDataFiles runs so that doQuery returns without touching the list.
	 */
	private boolean isRetrieving = false;
	private FileChecker fileChecker;

	public InterfileList(String q) {
		super(q);
	}

	/**
	 * Child list for a local subfolder: reuses the caller's queue and never starts its own reader
	 * thread.
	 */
	public InterfileList(String q, Vector filesToCheck) {
		super(q);
		queue = filesToCheck;
		myQueue = false;
	}

	/**
	 * Child list for an FTP subfolder: reuses the caller's open connection and queue.
	 */
	public InterfileList(String q, FTPClient ftpc, Vector filesToCheck) {
		super(q);
		pftpc = ftpc;
		queue = filesToCheck;
		myQueue = false;
	}

	public InterfileList(String q, Hashtable p) {
		super(q,p);
	}

	public String getQueryProcess() {
		return "interfiles";
	}

	public int getLevel() {
		return 4;
	}

	public void initFields() {
		initFields(dbFields, dbNames);
	}

	public boolean isDataList() {
		return false;
	}

	/**
	 * sub directories carry "*" as their modality
	 */
	public boolean isExpandable(String rec) {
		if ("*".equals(getFields().getFieldValue(rec, "Modality"))) {
			return true;
		}
		return false;
	}

	/**
	* expand(node):
	* provides a new model for the populated cell
	* @param node PatientTreeNode cell
	* @param caller which listener expanded this node: (ie QueryResultListeners)
	**/
	public void expand(DefaultMutableTreeNode node, int caller) {
		try {
			PatientTreeNode rootNode = ((PatientTreeNode)node);
			// The row's Path column becomes the query of the child list, so a folder row expands
			// into that folder's contents.
			String node0 = getFields().getFieldValue(rootNode.toString(), "Path");
			if (node0 == null || node0.trim().length() < 1) {
				NCaseUI.trace("InterfileList", "expand node = "+rootNode+" results in empty path", 3);
				return;
			}

			InterfileList iFileList = new InterfileList(node0);
			// The child gets this list's parameters, login and services so that options such as
			// ext and recurse carry over.
			iFileList.setParameters(getParameters());
			iFileList.setLogin(login);
			iFileList.setServices(services);
			expanding(iFileList, rootNode, caller);
		} catch (Exception ex) {
			NCaseUI.trace("InterfileList", "expand: Not Expandable "+node, 2);
		}
	}

	/**
	* doQuery
	* @param lastQuery_ queryString
	**/
	public void doQuery(String lastQuery_) throws QueryException {
		// A query during a data load is silently dropped rather than clearing the rows being read.
		if (isRetrieving) {
			NCaseUI.trace("InterfileList", "doQuery skip on busy "+lastQuery_, 99);
			return;
		}
		if (lastQuery_ == null) {
			throw new QueryException("InterfileList: null query");
		}
		long mS=System.currentTimeMillis();
		percentThru = 0;
		setUpdating(true);
		// The cache is loaded once per list and kept for later queries.
		if (ifDetails == null) ifDetails = getLocalDB();
		lastQuery = lastQuery_;
		removeAllElements();
		if (lastQuery.startsWith("ftp://")) {
			String host, path;
			try {
				host = lastQuery.substring(6, lastQuery.indexOf("/", 6));
				path = lastQuery.substring(6+host.length()+1);
			} catch (Exception ex) {
				lastQueryTook = (System.currentTimeMillis()-mS)/1000.;
				setUpdating(false);
				throw new QueryException("InterfileList: Malformed URL");
			}
			FTPClient ftpClient = pftpc;
			if (pftpc == null) {
				try {
					ftpClient = new FTPClient(host);
					ftpClient.login(getLoginName(),getPassword());
					ftpClient.setType(FTPTransferType.BINARY);
				} catch (Exception badConnect) {
					lastQueryTook = (System.currentTimeMillis()-mS)/1000.;
					setUpdating(false);
					throw new QueryException("InterfileList.doQuery, connect", badConnect);
				}
			}
			try {
				doFtpQuery(ftpClient, path);
			} catch (Exception ex) {
				// Only a connection opened here is closed; a lent one belongs to the parent.
				if (pftpc == null) try {ftpClient.quit();} catch (Exception fx) {}
				lastQueryTook = (System.currentTimeMillis()-mS)/1000.;
				setUpdating(false);
				throw new QueryException("InterfileList.doQuery", ex);
			}
			if (pftpc == null) try {ftpClient.quit();} catch (Exception fx) {}
		} else if (lastQuery.startsWith("file:/") || lastQuery.indexOf(":/") < 0) {
			if (!lastQuery.startsWith("file:/")) lastQuery = "file:/"+lastQuery;
			String path = lastQuery.substring(6);
			String[] ext = getExtensionList();
			try {
				String list[] = new File(path).list();
				String totalPath;
				for (int i=0; i<list.length; i++) {
					totalPath = path+NCaseUI.getFileSeparator()+list[i];
					try {
						File f = new File(totalPath);
						if (f.isDirectory()) {
							if (getAutoRecurse()) {
								//auto expand
								InterfileList autoList = new InterfileList(totalPath, queue);
								autoList.setParameters(getParameters());
								autoList.setServices(services);
								autoList.initFields();
								try {
									autoList.doQuery(totalPath);
								} catch (Exception ex) {
									NCaseUI.trace("InterfileList", "doQuery could not auto expand "+totalPath+" >>"+ex, 3);
								}
								for (int j=0; j<autoList.size(); j++) {
									addFixedElement((String)autoList.getElementAt(j));
								}
							} else {
								//just add the folder
								addSubDirectory(list[i], "file:/"+totalPath, NCaseUI.getNormalizedDate(new Date(f.lastModified())));
							}
							// Directories never reach the extension check below.
							continue;
						}
					} catch (Exception notDir) {
						NCaseUI.trace("InterfileList", "file io:"+notDir, 2);
						continue;
					}
					int pi = list[i].lastIndexOf(".");
					// pi > 0 skips names with no dot as well as names starting with a dot.
					if (pi > 0) {
						String pre = list[i].substring(pi+1).trim();
						if (isHermesArchiveFile(list[i]) || isInterfileExtension(ext, pre)) {
							addInterfile(path, list[i]);
						}
					}
				}
			} catch (Exception ex) {
				setUpdating(false);
				lastQueryTook = (System.currentTimeMillis()-mS)/1000.;
				throw new QueryException("InterfileList:"+ex);
			}
		}
		// Set to 99 before filterResults and to 100 after it, so listeners see the filter step as
		// the last part of the query.
		percentThru = 99;
		filterResults();
		percentThru = 100;
		lastQueryTook = (System.currentTimeMillis()-mS)/1000.;
		setUpdating(false);
	}

	/**
	 * this flushes the ifdb to the ftp server if it is a remote list
	 */
	protected void flushServerDB() {
		if (!lastQuery.startsWith("ftp://")) return;
		FTPClient ftpc = null;
		String host, path;
		try  {
			host = lastQuery.substring(6, lastQuery.indexOf("/", 6));
			path = lastQuery.substring(6+host.length()+1);
			ftpc = new FTPClient(host);
			ftpc.login(getLoginName(),getPassword());
			ftpc.setType(FTPTransferType.BINARY);
			// Uploads the local cache file into the queried directory, where getLocalDB looks for
			// it on the next query.
			ftpc.put(NCaseUI.getLocalDbCache(getHost())+"/"+"ifdb.hd",
				path+"/"+"ifdb.hd");
			try{ftpc.quit();}catch(Exception ex){}
		} catch (Exception till) {
			// Errors are only traced; a flush that fails is tried again the next time the reader
			// thread goes idle.
			try{ftpc.quit();}catch(Exception ex){}
			NCaseUI.trace("InterfileList", "flushServerDB:"+till, 3);
		}
	}

	/**
	* addInterfileHdr:
	*
	**/
	protected void addInterfileHdr(String foldr, String n, InterfileHdr ihdr) {
		String separator = NCaseUI.getFileSeparator();
		// FTP paths always use "/" so that the built path matches the path stored in the
		// placeholder row; local paths get a file:/ prefix to match the cache keys used by
		// addInterfile.
		if (foldr.startsWith("ftp:")) {
			separator = "/";
		} else {
			if (!foldr.startsWith("file:")) foldr = "file:/"+foldr;
		}
		String filePath = foldr+separator+n;

		String entry = "";
		String DICOM_SOURCE = ihdr.getString("[0x0008][0x0080]");
		// The Source column falls back through two header keys and then the conversion program
		// entry, using the first one that is non-blank.
		if (DICOM_SOURCE == null || DICOM_SOURCE.trim().length() == 0) {
			DICOM_SOURCE = ihdr.getString("[0x0008][0x1010]");
			if (DICOM_SOURCE == null || DICOM_SOURCE.trim().length() == 0) {
				DICOM_SOURCE = ihdr.getString("conversion program");
			}
		}
		entry = ListFields.padField(n, 30) +
			ListFields.padField(ihdr.getString("[0x0010][0x0010]"), 30) +
			ListFields.padField(ihdr.getString("[0x0010][0x0020]"), 22)+
			ListFields.padField(ihdr.getString("[0x0020][0x0010]"), 20)+
			ListFields.padField(ihdr.getString("[0x0008][0x0020]"), 10)+
			ListFields.padField(ihdr.getString("[0x0010][0x0040]"), 4)+
			ListFields.padField(ihdr.getString("[0x0010][0x0030]"), 10)+
			ListFields.padField(ihdr.getString("[0x0008][0x0060]"), 20)+
			ListFields.padField(DICOM_SOURCE, 20)+
			ListFields.padField(filePath, 200);
		// Cached under the full path and flushed at once, so a header is read only once even
		// across sessions.
		ifDetails.put(filePath, entry);
		try {ifDetails.flush();} catch (Exception froth) {}
		// A placeholder row with the same Path is replaced in place; with no such row, the new row
		// is appended.
		for (int k=0; k<size(); k++) {
			String rec = (String)getElementAt(k);
			String p = fields.getFieldValue(rec, "Path");
			if (filePath.equals(p)) {
				setElementAt(entry, k);
				return;
			}
		}
		addFixedElement(entry);
	}

	/**
	* add SubDirectory
	**/
	protected void addSubDirectory(String n, String fP, String lastModified) {
		// The Modality column holds "*", which is what isExpandable tests, and the Path column
		// holds the folder URL used by expand.
		String entry = ListFields.padField(n, 30)+
			ListFields.padField("-", 30)+
			ListFields.padField("-", 22)+
			ListFields.padField("-", 20)+
			ListFields.padField(lastModified, 10)+
			ListFields.padField("-", 4)+
			ListFields.padField("", 10)+
			ListFields.padField("*", 20)+
			ListFields.padField("-", 20)+
			ListFields.padField(fP, 200);
		addFixedElement(entry);
		// Subfolder rows are cached but never flushed here; they are written out with the next
		// addInterfileHdr flush.
		ifDetails.put(fP, entry);
	}

	/**
	 * addInterFile
	 */
	protected void addInterfile(String path, String n) {
		String filePath = path+NCaseUI.getFileSeparator()+n;
		Object e;
		// Cache keys carry the file:/ prefix that addInterfileHdr adds, so a header seen before is
		// not reread.
		if ((e = ifDetails.get("file:/"+filePath)) != null) {
			addFixedElement((String)e);
			return;
		}
		try {
			addInterfileHdr(path,n, new InterfileHdr(filePath));
		} catch (Exception ex) {
			// A header that fails to parse still gets a row marked UNREADABLE, but the row is not
			// cached, so the next query tries to read it again.
			String entry = ListFields.padField(n, 30) +
				ListFields.padField("UNREADABLE", 30) +
				ListFields.padField("-", 22)+
				ListFields.padField("-", 20)+
				ListFields.padField("-", 10)+
				ListFields.padField("-", 4)+
				ListFields.padField("-", 10)+
				ListFields.padField("-", 20)+
				ListFields.padField("-", 20)+
				ListFields.padField(filePath, 200);
			addFixedElement(entry);
			NCaseUI.trace("InterfileList", "addInterfileHdr Exception:"+ex+"<"+entry+">", 2);
		}
	}

	/**
	* addInterfile:
	**/
	protected void addInterfile(FTPClient ftpClient, String n, String fP) {
		Object e;
		if ((e = ifDetails.get(fP)) != null) {
			addFixedElement((String)e);
			return;
		}
		String entry = "";
		String extensionLess = n;
		int pi = n.lastIndexOf(".");
		if (pi > 0) extensionLess = n.substring(0,pi);

		// Placeholder row: the name without extension, padded to 136, fills columns 30 to 165, so
		// fP starts exactly at the Path column (30 + 136 = 166) and the FileChecker can later
		// match it.
		entry = ListFields.padField(n, 30) +
			ListFields.padField(extensionLess, 136)+
			fP;
		addFixedElement(entry);
		queueForReading(fP);
	}

	/**
	* doFtpQuery
	**/
	protected void doFtpQuery(FTPClient ftpClient, String dir)
	throws FTPException, IOException {
		String[] directoryList = ftpClient.dir(dir, true);
		String rec, name, extension;
		int spaceIndex, slashIndex, dotIndex;
		String[] ext = getExtensionList();
		for (int i=0; i<directoryList.length; i++) {
			// Progress runs from 4 to 98: with 10 entries, entry 5 gives 4 + 475/10 = 51.
			percentThru = 4 + (i*95)/directoryList.length;
			rec = directoryList[i].trim();
			// The name is taken as the last space-separated token of the listing line, minus any
			// leading directory part.
			spaceIndex = rec.lastIndexOf(" ");
			name = rec;
			if (spaceIndex >= 0) {
				name = rec.substring(spaceIndex+1);
			}
			slashIndex = name.lastIndexOf("/");
			if (slashIndex >= 0) {
				name = name.substring(slashIndex+1);
			}
			dotIndex = name.lastIndexOf(".");
			extension = "";
			if (dotIndex >= 0) {
				extension = name.substring(dotIndex+1);
			}
			if (isHermesArchiveFile(name) || isInterfileExtension(ext, extension)) {
				addInterfile(ftpClient, name, lastQuery+"/"+name);
				continue;
			}
			// Directory lines are recognised by a listing that starts with "dr"; hidden entries
			// such as "." and ".." are skipped.
			if (rec.startsWith("dr") && !name.startsWith(".")) {
				if (getAutoRecurse()) {
					InterfileList autoList = new InterfileList(lastQuery+"/"+name, ftpClient, queue);
					autoList.setParameters(getParameters());
					autoList.setLogin(login);
					autoList.setServices(services);
					autoList.setName(getName());
					autoList.initFields();
					String fp = NCaseUI.getString("Fields["+getName()+"]["+autoList.getLevel()+"]");
					if (fp != null) autoList.setFieldPreferences(fp);
					try {
						autoList.doQuery(lastQuery+"/"+name);
					} catch (Exception ex) {
						NCaseUI.trace("InterfileList", "doFtpQuery could not auto expand "+name+" >>"+ex, 3);
					}
					ListFields autoLF = autoList.getFields();
					// Each child row is passed back through addInterfile, so it is either taken
					// from this list's cache or queued by path.
					for (int j=0; j<autoList.size(); j++) {
						String rec1 = (String)autoList.getElementAt(j);
						addInterfile(ftpClient, autoLF.getFieldValue(rec1, "Filename"),
							autoLF.getFieldValue(rec1, "Path"));
					}
				} else {
					String date = "";
					try {
						// Walks backwards through the tokens before the name: year or time, then
						// day, then month; a time such as 14:30 is replaced by the last four
						// characters of getPastDate(0).
						rec = rec.substring(0,spaceIndex).trim();
						spaceIndex = rec.lastIndexOf(" ");
						date = rec.substring(spaceIndex+1);
						if (date.indexOf(":")>=0) {
							date = NCaseUI.getPastDate(0);
							date = date.substring(date.length()-4);
						}
						rec = rec.substring(0, spaceIndex).trim();
						spaceIndex = rec.lastIndexOf(" ");
						String day = rec.substring(spaceIndex+1);
						// One-digit day and month values are zero-padded, so day 5 becomes 05 and
						// the date is built as year, month, day; on a parse error the partly built
						// value is kept and traced.
						if (day.length() == 1) day = "0"+day;
						rec = rec.substring(0, spaceIndex).trim();
						spaceIndex = rec.lastIndexOf(" ");
						String month = rec.substring(spaceIndex+1);
						month = NCaseUI.getMonthValue(month)+"";
						if (month.length() == 1) month = "0"+month;
						date = date+month+day;
					} catch (Exception ex) {
						NCaseUI.trace("InterfileList", "get date :"+ex+"<"+rec+">", 3);
					}
					addSubDirectory(name, lastQuery+"/"+name, date);
				}
			}
		}
	}

	/**
	* getDataFiles: loads all series of the interfile at listIndex
	* @param listIndex the list entry to load
	* @param pi progress information
	* @return the DataFile[] set, or a single TextFile holding the error
	**/
	public DataFile[] getDataFiles(int listIndex, ProgressInfo pi) {
		isRetrieving = true;
		DataFile[] df;
		try {
			String f = (String)getElementAt(listIndex);
			String filePath = getFields().getFieldValue(f, "Path");
			// The Path column is handed to Interfile with this list's credentials, and the invert
			// option flips each series vertically.
			df = new Interfile(filePath, getLoginName(), getPassword(), this.getAutoMirrorY()).getAllSeries();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Errors come back as a single TextFile holding the message instead of an exception,
			// so callers always get a non-empty array.
			df = new DataFile[1];
			df[0] = new TextFile();
			((TextFile)df[0]).setText("InterfileList getDataFile Exception:"+ex);
		}
		isRetrieving = false;
		return df;
	}

	public DataFile getDataFile(int listIndex, ProgressInfo pi) {
		isRetrieving = true;
		DataFile[] df = getDataFiles(listIndex, pi);
		isRetrieving = false;
		if (df != null && df.length > 0) return df[0];
		else return null;
	}

	public boolean getAutoMirrorY() {
		return getServiceOptionBoolean("invert", false);
	}

	public boolean getAutoRecurse() {
		return getServiceOptionBoolean("recurse", false);
	}

	/**
	 * getExtensionList
	 */
	private String[] getExtensionList() {
		String allPossibleExtensions = getServiceOption("ext");
		if (allPossibleExtensions == null) {
			return new String[] {"hdr"};
		}
		// Option "img, .I#" becomes {"hdr", "img", "i#"}: the text is lower-cased, split on spaces
		// and commas and stripped of leading dots, and hdr is put in front when missing.
		allPossibleExtensions = allPossibleExtensions.trim().toLowerCase(NCaseUI.getSystemLocale());
		StringTokenizer t = new StringTokenizer(allPossibleExtensions, " ,");
		boolean hasHdr = false;
		String[] ext = new String[t.countTokens()];
		String token;
		for (int k=0; k<ext.length; k++) {
			token = t.nextToken();
			if (token.startsWith(".")) token = token.substring(1);
			if ("hdr".equals(token)) hasHdr = true;
			ext[k] = token;
		}
		if (!hasHdr) {
			String[] nExt = new String[ext.length+1];
			System.arraycopy(ext, 0, nExt, 1, ext.length);
			nExt[0] = "hdr";
			ext = nExt;
		}
		return ext;
	}

	private boolean isInterfileExtension(String[] ext, String extension) {
		if (extension.equalsIgnoreCase("hdr")) return true;
		if (ext == null) return false;
		for (int k=0; k<ext.length; k++) {
			// "#" on its own accepts any extension that parses as an integer, such as 001.
			if ("#".equals(ext[k])) {
				try {
					Integer.parseInt(extension);
					return true;
				} catch (Exception numFormatEx) { //! not a num
				}
			} else if (ext[k].endsWith("#")) {
				// A pattern ending in "#" needs its prefix and then an integer: i# accepts I12,
				// but rejects a bare "i" because an empty string does not parse.
				if (extension.toLowerCase(NCaseUI.getSystemLocale()).startsWith(ext[k].substring(0, ext[k].length()-1).toLowerCase(NCaseUI.getSystemLocale()))) {
					try {
						Integer.parseInt(extension.substring(ext[k].length()-1));
						return true;
					} catch (Exception numFormatEx) { //! not a num
					}
				}
			} else if (extension.equalsIgnoreCase(ext[k])) {
				return true;
			}
		}
		return false;
	}

	public void dispose() {
		super.dispose();
		if (fileChecker != null) {
			fileChecker.abort();
		}
		fileChecker = null;
	}

	/**
	 * queues a remote file for background header reading
	 */
	private void queueForReading(String fP) {
		// Duplicate paths are ignored, so a file listed twice is read only once.
		if (queue.contains(fP)) return;
		queue.addElement(fP);
		if (!myQueue) return;
		if (fileChecker == null) {
			// The reader thread is started lazily, on the first queued file, and runs until
			// dispose aborts it.
			fileChecker = new FileChecker(this, queue, getLoginName(), getPassword());
			fileChecker.start();
		}
	}

	/**
	 * @return ifdb.hd from cache (combined with any ifdb.hd found on server ftp_dir(url))
	 **/
	private Hdr getLocalDB() throws QueryException {
		Hdr server = null;
		try {
			// A server-side ifdb.hd in the queried directory is optional; if it is missing or
			// unreadable, only the local cache is used.
			server = new Hdr(lastQuery+"/"+"ifdb.hd", getLoginName(), getPassword());
		} catch (Exception ex) {
			//! ifdb.hd not on server
		}
		Hdr local = null;
		String localDir = NCaseUI.getLocalDbCache(getHost());
		// Each host gets its own cache folder, created when needed; if it cannot be set up, the
		// query fails with No cache.
		String localDB = localDir+"ifdb.hd";
		try {
			if (!(new File(localDB)).exists()) {
				File f = new File(localDir);
				if (!f.isDirectory()) f.mkdirs();
				local = new Hdr();
				local.path = localDB;
			} else {
				local = new Hdr(localDB);
			}
		} catch (Exception ex) {
			NCaseUI.trace("InterfileList", "getLocalDB - failed to init cache = "+localDir+" =>"+ex, 2);
			throw new QueryException("InterfileList: No cache");
		}
		if (server != null) {
				// Server entries are merged into the local cache.
				local.copy(server);
		}
		return local;
	}

	/**
	 * @return hostname (either from url or localhost)
	 */
	private String getHost() {
		String host = "localhost";
		try {
			if (lastQuery.startsWith("ftp://")) {
				// Any failure to cut out the host leaves localhost, so the local cache folder is
				// used.
				host = lastQuery.substring(6, lastQuery.indexOf("/", 7));
			}
		} catch (Exception notUrl) {
		}
		return host;
	}

	/**
	 * @return true if name is a number with the extension .a
	 */
	private boolean isHermesArchiveFile(String name) {
		// Matches an integer name with an .a extension, for example 123.a; abc.a is rejected.
		if (name.toUpperCase(NCaseUI.getSystemLocale()).endsWith(".A")) {
			try {
				Integer.parseInt(name.substring(0, name.length()-2));
				return true;
			} catch (Exception val) {
				//! not pic.a
			}
		}
		return false;
	}

	/**
	 * FileChecker
	 */
	private static class FileChecker extends Thread {
		private Vector q;
		private String u, p;
		private boolean aborted;
		private final InterfileList interfileList;

		public FileChecker(InterfileList interfileList, Vector q, String u, String p) {
			this.interfileList = interfileList;
			this.q = q;
			this.u = u;
			this.p = p;
		}

		public void run() {
			// Starts true, so the first idle pass flushes once even if nothing was read; after
			// that it flushes only after new files have been read.
			boolean serverFlush = true;
			while (!aborted) {
				if (q.size() > 0) {
					serverFlush = true;
					try {
						String fP = (String)q.elementAt(0);
						InterfileHdr ifhdr = new InterfileHdr(fP, u, p);
						int ls = fP.lastIndexOf("/");
						// The folder and file name are split at the last "/", so addInterfileHdr
						// rebuilds exactly fP and replaces the matching placeholder row.
						String foldr = fP.substring(0, ls);
						String filePart = fP.substring(ls+1);
						interfileList.addInterfileHdr(foldr, filePart, ifhdr);
						interfileList.informQueryResultListeners();
					} catch (Exception ex) {
						NCaseUI.trace("InterfileList", "fileChecker: "+ex, 2);
					}
					// The head is removed even when reading fails, so a bad file cannot block the
					// queue.
					q.removeElementAt(0);
					try {
						sleep(20);
					} catch (Exception sleepy) {
					}
				} else {
					// When the queue is empty and the save option is on, the cache is pushed to
					// the server once; otherwise the thread polls every 250 ms.
					if (interfileList.getServiceOptionBoolean("save", false) && serverFlush) {
						interfileList.flushServerDB();
						serverFlush = false;
					} else {
						try {
							sleep(250);
						} catch (Exception sleepy) {
						}
					}
				}
			}
			// Clears the queue on abort, so child lists sharing it stop seeing pending paths.
			q.removeAllElements();
		}

		public void abort() {
			aborted = true;
		}
	}
}
