/*
 * Builds a list of fixed-width result rows for MICAS studies, header files and subdirectories
 * found under a local directory or an FTP directory. doQuery picks the local or FTP branch from
 * the query prefix. Each branch turns entries into rows through addMicasStudy, addMicasHdr,
 * addSubDirectory or addMicas, and caches each row by path in micasDetails, a header database
 * loaded by getLocalDB. FTP headers not yet cached show as placeholder rows and are queued for a
 * FileChecker thread, which reads them and replaces the placeholder in place. Non-study
 * subdirectories are recursed into only when the "recurse" service option is set, through child
 * MicasList instances whose rows are merged into this list.
 */
package ncase.query;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPTransferType;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MicasFile;
import ncase.util.MicasHdr;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.TextFile;

public class MicasList extends DefaultListModel {
	/**
	 * Paths of header files waiting for the background reader; queueForReading ignores a path
	 * already in it.
	 */
	private Vector queue = new Vector();
	/**
	 * Only when true does queueForReading start a FileChecker for this list.
	 */
	private boolean myQueue = true;
	/**
	 * Row cache keyed by path, loaded on the first doQuery and written back with flush after study
	 * and header rows are added.
	 */
	private Hdr micasDetails;

	/**
	 * Connection handed in by a parent list; when set, doQuery uses it and never calls quit on it.
	 */
	private FTPClient pftpc;

	private FileChecker fileChecker;

	public static String[] dbNames = {"Filename","Patient Name",
		"Patient ID","Study ID",
		"Study Date","Sex","DOB",
		"Modality",
		"Procedure",
		"Operator",
		"Source",
		"Path"
	};
	/**
	 * Inclusive start,end character ranges of each column in dbNames order, matching the padField
	 * widths used to build rows: "0,29" is the 30-character Filename, and
	 * 30+30+22+20+10+4+10+20+20+20+20 = 206 puts the 200-character Path at "206,405".
	 */
	public static String[] dbFields = {"0,29","30,59","60,81","82,101","102,111",
		"112,115","116,125","126,145","146,165","166,185","186,205","206,405"
	};

	public MicasList(String queryPath) {
		super(queryPath);
	}
	/* lists built with these constructors never start their own file checker */
	public MicasList(String queryPath, Vector files) {
		super(queryPath);
		queue = queue;
		myQueue = false;
	}
	public MicasList(String queryPath, FTPClient pftpc, Vector files) {
		super(queryPath);
		this.pftpc = pftpc;
		queue = queue;
		myQueue = false;
	}
	public MicasList(String queryPath, Hashtable servers) {
		super(queryPath, servers);
	}

	public String getQueryProcess() {
		return "micas";
	}

	public int getLevel() {
		return 2;
	}
	public void initFields() {
		initFields(dbFields,dbNames);
	}

	public boolean isDataList() {
		return false;
	}

	/**
	 * Rows whose Path ends in ".hd" (case-sensitive) are single header files; study and
	 * subdirectory rows expand.
	 */
	public boolean isExpandable(String queryResult) {
		String path = getFields().getFieldValue(queryResult,"Path");
		if (path.endsWith(".hd"))
			return false;
		return true;
	}

	/**
	 * Any failure, such as a node that is not a PatientTreeNode or a null expansion, is only
	 * traced at level 2 and the node stays unexpanded.
	 */
	public void expand(DefaultMutableTreeNode node, int level) {
		PatientTreeNode nodeP;
		QueryListModel evenMore;

		try {
			nodeP = (PatientTreeNode) node;
			evenMore = getExpansionInstance(nodeP.toString());

			expanding((DefaultListModel) evenMore,nodeP,level);
		} catch (Exception e) {
			NCaseUI.trace("MicasList","expand: Not Expandable " + 
					node,2);
		}
	}

	public QueryListModel getExpansionInstance(String queryResult) {
		String path =getFields().getFieldValue(queryResult,"Path");
		DefaultListModel moreStuff;

		// An empty Path yields null; getDataFiles checks for this before querying the child.
		if (path == null || path.trim().length() < 1) {
			NCaseUI.trace("MicasList","getExpansionInstance" +
					" for " + queryResult + " results in empty path",3);
			return null;
		}

		if ("-".equals(getFields().getFieldValue(node.toString(),"Study ID"))) {
			moreStuff = new MicasList(path);
		} else 
			moreStuff = new MicasFileList(path);

		// The child gets this list's parameters, login, services and name so it queries the same
		// source the same way.
		moreStuff.setParameters(getParameters());
		moreStuff.setLogin(login);
		moreStuff.setServices(services);
		moreStuff.setName(getName());

		return (QueryListModel) moreStuff;
	}

	public void doQuery(String queryString) throws QueryException {
		/* get list of mic patients in this directory (computers) */
		String newPath;
		// Progress runs 0, then 1 after connecting and 2 after login, then 5 to 95 while walking
		// entries, and 100 at the end.
		percentThru = 0;

		if (queryString == null)
			throw new QueryException("MicasList: null query");
		setUpdating(true);

		if (micasDetails == null)
			micasDetails = getLocalDB();
		lastQuery = queryString;

		// Each query rebuilds the rows from scratch; cached rows are re-added from micasDetails.
		removeAllElements();

		if (queryString.startsWith("ftp://")) {
			int getFileAt = "ftp://".length();
			FTPClient ftpd;
			String hostFileSep = "/";
			String host, directory;
			try {
				host = queryString.substring(getFileAt,queryString.indexOf(hostFileSep,getFileAt));
				directory = queryString.substring(getFileAt +
						host.length() + hostFileSep.length());
			} catch (Exception e) {
				setUpdating(false);
				throw new QueryException("MicasList: Malformed URL");
			}

			ftpd = pftpc;
			if (ftpd == null) {
				try {
					ftpd = new FTPClient(host);
					/* connecting raises the host server exception */
					percentThru = 1;
					ftpd.login(getLoginName(),getPassword());
					percentThru = 2;

					ftpd.setType(FTPTransferType.BINARY);
				} catch (Exception ftpe) {
					setUpdating(false);
					throw new QueryException("MicasList.doQuery, connect",ftpe);
				}
			}
			try {
				doFtpQuery(ftpd,directory);
			} catch (Exception e) {
				// Only a connection opened by this call is closed; a parent's connection stays
				// open for its other entries.
				if (pftpc == null) {
					try {
						ftpd.quit();
					} catch (Exception ftpq) {
					}
				}
				setUpdating(false);
				throw new QueryException("MicasList.doQuery",e);
			}
			if (pftpc == null) {
				try {
					ftpd.quit();
				} catch (Exception doNotCareToo) {
				}
			}
		} else if (!queryString.startsWith("file:/") && queryString.indexOf(":/") >= 0) {
			setUpdating(false);
			throw new QueryException("MicasList: Unsupported protocol " + queryString);
		} else {
			// Plain paths get "file:/" added and then stripped, so "file:/home/x" and "home/x"
			// both become "home/x".
			if (!queryString.startsWith("file:/")) {
				queryString = "file:/" + queryString;
			}
			queryString = queryString.substring("file:/".length());

			try {
				File fd = new File(queryString);
				// File.list returns null for a non-directory; files.length then throws, and the
				// query fails with a file io QueryException.
				String[] files = fd.list();
				for (int i =0; i<files.length; i++) {
					// With 10 entries, entry 4 gives 5 + 4*95/10 = 43 percent.
					percentThru = 5 + i * 95 / files.length;
					newPath = queryString + NCaseUI.getFileSeparator() + files[i];
					File ftml = new File(newPath);

					int ptInt = files[i].lastIndexOf(".");

					/* directories and names without an extension */
					if (ptInt <= 0 || ftml.isDirectory()) {
						try {
							if (ftml.isDirectory()) {
								// A directory that holds details.hd is a study and becomes one
								// row.
								if (isMicasStudy(ftml)) {
									addMicasStudy(ftml.getPath());
								} else if (getAutoRecurse()) {
									// The child's header-file rows are re-added here through
									// addMicas with their directory part, and its other rows are
									// copied as they are.
									MicasList mfd = new MicasList(newPath,queue);
									mfd.setParameters(getParameters());
									mfd.setServices(services);
									mfd.initFields();
									try {
										mfd.doQuery(newPath);
									} catch (Exception e) {
										NCaseUI.trace("MicasList","doQuery could not auto expand " + newPath + " >>" + e,
												3);
									}

									ListFields listed = mfd.getFields();
									for (int ii = 0; ii < mfd.size(); ii++) {
										String res = (String) mfd.getElementAt(ii);
										if (!mfd.isExpandable(res)) {
											String fullPath = listed.getFieldValue(res,"Filename");
											String dirPath = listed.getFieldValue(res,"Path");
											// Assumes Path ends with Filename:
											// "file:/data/s1/a.hd" minus "a.hd" leaves
											// "file:/data/s1/", trailing separators are stripped,
											// then the "file:/" prefix, giving "data/s1".
											dirPath =
												dirPath.substring(0,dirPath.length()-fullPath.length());
											while (dirPath.endsWith("\\") || dirPath.endsWith("/")) 
												dirPath = dirPath.substring(0,dirPath.length()-1);
											if (dirPath.startsWith("file:/"))
												dirPath = dirPath.substring("file:/".length());
											addMicas(dirPath,fullPath);
										} else
											addFixedElement(res);
									}
								} else {
									addSubDirectory(files[i],"file:/" + newPath,
											NCaseUI.getNormalizedDate(new Date(ftml.lastModified())));
								}
							} else {
								// Entries without an extension that are not directories are
								// skipped.
								continue;
							}
						} catch (Exception e) {
							// A failure on one entry drops only that entry; the rest of the
							// listing is still processed.
							continue;
						}
					} else {
						if ("hd".equalsIgnoreCase(files[i].substring(ptInt + 1).trim())) {
							String fileName = files[i].toLowerCase();
							// details.hd is skipped, and so is any header whose lowercase name
							// contains neither "view" nor "dump": "rest_view.hd" is kept and
							// "notes.hd" skipped.
							if (fileName.endsWith("details.hd") || (fileName.indexOf("view") < 0 && fileName.indexOf("dump") < 0))
								continue;
							MicasHdr h = new MicasHdr(newPath);
							addMicasHdr(queryString,files[i],h);
						}
					}
				}
			} catch (Exception ex) {
				setUpdating(false);
				throw new QueryException("MicasList: file io:" + ex);
			}
		}
		percentThru = 100;
		// Filtering runs once, after every row has been added.
		filterResults();
		setUpdating(false);
	}

	/**
	 * Uploads the local micasdb.hd cache to the FTP directory of the last query; local queries do
	 * nothing, and failures are only traced.
	 */
	protected void flushServerDB() {
		if (!lastQuery.startsWith("ftp://"))
			return;

		String host;
		String directory;
		int getFileAt = "ftp://".length();
		FTPClient ftpc = null;

		try {
			String hostFileSep = "/";
			host = lastQuery.substring(getFileAt,lastQuery.indexOf(hostFileSep,getFileAt));
			directory = lastQuery.substring(getFileAt +
					host.length() + hostFileSep.length());

			ftpc = new FTPClient(host);
			ftpc.login(getLoginName(),getPassword());
			ftpc.setType(FTPTransferType.BINARY);
			ftpc.put(NCaseUI.getLocalDbCache(getHost()) + "/micasdb.hd",
					directory + "/micasdb.hd");

			try {
				ftpc.quit();
			} catch (Exception ignored) {
			}
		} catch (Exception e) {
			// If the failure came before ftpc was assigned, quit throws here too and is swallowed.
			try {
				ftpc.quit();
			} catch (Exception ignored) {
			}
			NCaseUI.trace("MicasList","flushServerDB:" + e,3);
		}
	}

	/* add details from a file header */
	protected void addMicasHdr(String directory, String fileName, MicasHdr details) {
		String queryResult;
		String fileSep = NCaseUI.getFileSeparator();

		// FTP paths always use "/"; local ones use the platform separator and get a "file:/"
		// prefix, so the cache key has the same form as the Path column.
		if (directory.startsWith("ftp:")) {
			fileSep = "/";
		} else if (!directory.startsWith("file:"))
			directory = "file:/" + directory;

		String path = directory + fileSep + fileName;
		// A cached row is reused without reading the header.
		queryResult = ((String) micasDetails.get(path));
		if (queryResult != null) {
			addFixedElement(queryResult);
			return;
		}

		// Patient name, ID, sex and DOB columns are "-"; Study ID, date, modality, procedure,
		// operator and source come from the header's Label, Date, Type, Annotation, Operator and
		// History.
		queryResult = ListFields.padField(fileName,30) +
			ListFields.padField("-",30) + ListFields.padField("-",22) +
			ListFields.padField(details.getString("Label"),20) +
			ListFields.padField(details.getString("Date"),10) +
			ListFields.padField("-",4) +
			ListFields.padField("-",10) +
			ListFields.padField(details.getString("Type"),20) +
			ListFields.padField(details.getString("Annotation"),20) +
			ListFields.padField(details.getString("Operator"),20) +
			ListFields.padField(details.getString("History"),20) +
			ListFields.padField(directory + fileSep + fileName,200);

		// The cache is flushed at once; a flush error is ignored so the row is still shown.
		micasDetails.put(path,queryResult);
		try {
			micasDetails.flush();
		} catch (Exception ignoredException) {
		}

		// A row already holding this Path, such as a placeholder from the FTP addMicas, is
		// replaced in place instead of being duplicated.
		for (int i = 0; i < size(); i++) {
			String qres = (String) getElementAt(i);
			if (!path.equals(fields.getFieldValue(qres,"Path")))
				continue;
			setElementAt(convertOriginalFields(queryResult,getFields()),i);
			return;
		}

		addFixedElement(queryResult);
	}

	protected void addSubDirectory(String subName, String dirPath,String date) {
		String queryResult = ListFields.padField(subName,30) +
			ListFields.padField("-",30) + ListFields.padField("-",22) +
			ListFields.padField("-",20) +
			ListFields.padField(date,10) +
			ListFields.padField("-",4) +
			ListFields.padField("",10) +
			ListFields.padField("-",20) +
			ListFields.padField("-",20) +
			ListFields.padField("-",20) +
			ListFields.padField("-",20) +
			ListFields.padField(dirPath,200);

		addFixedElement(queryResult);
		// Subdirectory rows are cached but not flushed here; the DOB column is left blank rather
		// than "-".
		micasDetails.put(dirPath,queryResult);
	}

	/* read the file header and add its details */
	protected void addMicas(String directory, String fileName) {
		String queryResult;

		String path = directory + NCaseUI.getFileSeparator() +
			fileName;

		queryResult = ((String) micasDetails.get(directory));
		if (queryResult != null) {
			addFixedElement(queryResult);
			return;
		}

		try {
			addMicasHdr(directory,fileName,new MicasHdr(path));
		} catch (Exception e) {
			// An unreadable header still gets a row marked "Unreadable", and the error is traced.
			queryResult = ListFields.padField(fileName,32) +
				ListFields.padField("Unreadable",32);
			addFixedElement(queryResult);
			NCaseUI.trace("MicasList","addMicasHdr " + 
					fileName + " in " + directory + " Exception:" +
					e + "<" + queryResult + ">",2);
		}
	}

	/* just queue for reading */
	protected void addMicas(FTPClient ftpc, String fileName,String path) {
		String queryResult;

		queryResult = ((String) micasDetails.get(path));
		if (queryResult != null) {
			addFixedElement(queryResult);
			return;
		}

		// "scan.view.hd" gives "scan.view"; a name with no dot, or with its only dot at position
		// 0, is kept whole.
		int ptInt = fileName.lastIndexOf(".");
		String shortName;
		if (ptInt > 0) {
			shortName = fileName.substring(0,ptInt);
		} else
			shortName = fileName;

		// Placeholder row shown until the background reader calls addMicasHdr with the real
		// header: the name in 30 characters, the name without its extension padded to 176, then
		// the path.
		addFixedElement(ListFields.padField(fileName,30) +
				ListFields.padField(shortName,176) + path);

		// The header is read later by FileChecker, which calls addMicasHdr for this path.
		queueForReading(path);
	}

	protected void doFtpQuery(FTPClient ftpc, String directory) 
		throws FTPException, IOException {
			String[] dirStrings;
			int ptInt;
			/* get a directory listing */
			dirStrings = ftpc.dir(directory,true);

			for (int ii = 0; ii < dirStrings.length; ii++) {
				percentThru = 5 + ii * 95 / dirStrings.length;

				// The name is the last space-separated token and then its last "/" segment:
				// "drwxr-xr-x 2 u g 512 Jan 5 2001 s1" gives "s1".
				String s = dirStrings[ii].trim();
				String file = s;
				String fileType = "";

				int lastSpace = file.lastIndexOf(" ");
				if (lastSpace >= 0)
					file = file.substring(lastSpace + 1);

				int lastSlash = file.lastIndexOf("/");
				if (lastSlash >= 0)
					file = file.substring(lastSlash + 1);

				ptInt = file.lastIndexOf(".");
				if (ptInt >= 0)
					fileType = file.substring(ptInt + 1);

				String path = directory + "/" + file;
				// Database files are never listed as results.
				if ("micasdb.hd".equalsIgnoreCase(file) || "details.hd".equalsIgnoreCase(file)) {
					continue;
				} else if (micasDetails.get(path) != null) {
					addFixedElement((String) micasDetails.get(path));
				} else if ("hd".equalsIgnoreCase(fileType)) {
					try {
						MicasHdr h = new MicasHdr(ftpc,path);
						addMicasHdr(lastQuery,file,h);
					} catch (Exception e) {
					}
				} else if (s.startsWith("dr") && !file.startsWith(".")) {
					/* its a directory */
					if (isMicasStudy(path, ftpc)) {
						addMicasStudy(path, ftpc);
					} else if (getAutoRecurse()) {
						// The child shares this connection, so it neither opens nor closes one.
						MicasList mfd = new MicasList(lastQuery + "/" +
								file,ftpc,queue);
						mfd.setParameters(getParameters());
						mfd.setLogin(login);
						mfd.setServices(services);
						mfd.initFields();
						try {
							mfd.doQuery(lastQuery + "/" +
									file);
						} catch (Exception e) {
							NCaseUI.trace("MicasList","doFtpQuery could not auto expand " + file + " >>" + e,
									3);
						}

						ListFields listed = mfd.getFields();
						// Every child row is treated as a header file: addMicas uses its cached
						// row or adds a placeholder and queues it.
						for (int ii2 = 0; ii2 < mfd.size(); ii2++) {
							String str = (String) mfd.getElementAt(ii2);
							addMicas(ftpc,
									listed.getFieldValue(str,"Filename"),
									listed.getFieldValue(str,"Path"));
						}
					} else {
						/* subdirectory */
						String adate = "";
						try {
							// The date is read from the three tokens before the name: for "... Jan
							// 5 2001 s1" the year is "2001", the day "05", and the month comes
							// from NCaseUI.getMonthValue, padded to two digits, concatenated as
							// year+month+day.
							s = s.substring(0,lastSpace).trim();

							lastSpace = s.lastIndexOf(" ");
							String year, month, day;

							year = s.substring(lastSpace + 1);
							// A time such as "12:30" stands in for the year; the year is then the
							// last four characters of NCaseUI.getPastDate(0L).
							if (year.indexOf(":") >= 0)  {
								String pdate = NCaseUI.getPastDate(0L);
								year = pdate.substring(pdate.length() - 4);
							}

							s = s.substring(0,lastSpace).trim();
							lastSpace = s.lastIndexOf(" ");
							day = s.substring(lastSpace + 1);
							if (day.length()==1)
								day = "0" + day;

							s = s.substring(0,lastSpace).trim();
							lastSpace = s.lastIndexOf(" ");
							month = s.substring(lastSpace + 1);
							month = NCaseUI.getMonthValue(month) + "";
							if (month.length()==1)
								month = "0" + month;

							adate = year + month + day;
						} catch (Exception e) {
							NCaseUI.trace("MicasList","get date :" + e +
									"<" + s + ">",3);
						}

						addSubDirectory(file,lastQuery + "/" + file,adate);
					}
				}
			}
		}

	/* datafile corresponding to i th element */	
	public DataFile getDataFile(int i, ProgressInfo progress) {
		MicasFile dataSets;
		MicasHdr ahdr = null;
		try {
			Object element = getElementAt(i);
			String file = getFields().getFieldValue(((String) element),"Path");

			boolean createWarning = true;
			String warning = "";
			try {
				String detailsString = "details.hd";
				int ptInt1 = file.lastIndexOf("/");
				int ptInt2 = file.lastIndexOf("\\");
				if (ptInt2 >= 0 && ptInt2 > ptInt1)
					ptInt1 = ptInt2;
				if (ptInt1 >= 0)
					detailsString = file.substring(0,ptInt1 + 1) + "details.hd";

				System.out.println("MicasList details are " + detailsString);
				ahdr = new MicasHdr(detailsString,getLoginName(),getPassword());
				createWarning = false;
			} catch (Exception mhe) {
				warning = "No details.hd:" + mhe;
			}
			dataSets = new MicasFile(file,getLoginName(),getPassword(),ahdr);
			if (createWarning)
				dataSets.addWarning("Micas Importer",warning);
		} catch (Exception e) {
			TextFile tf = new TextFile();
			tf.setText("MicasList getDataFile Exception:" + e);
			return tf;
		}
		return dataSets;
	}

	/**
	 * Expandable rows run the child's query and join its results in order: arrays of 2 and 3 give
	 * 5, earlier rows first. Returns null when nothing is found, or whatever was gathered before
	 * an error.
	 */
	public DataFile[] getDataFiles(int i, ProgressInfo progress) {

		if (isExpandable(((String) getElementAt(i)))) {
			DefaultListModel mfl = (DefaultListModel) 
				getExpansionInstance(((String) getElementAt(i)));

			if (mfl == null) {
				NCaseUI.trace("MicasList","getDataFiles from expansion failed:Null Expansion",2);
				return null;
			}
			DataFile[] alldfiles = null;
			try {
				mfl.doQuery();
				for (int ki = 0; ki < mfl.size(); ki++) {
					DataFile[] dfiles = mfl.getDataFiles(ki,progress);
					if (dfiles == null)
						continue;
					if (alldfiles == null)
						alldfiles = dfiles;
					else {
						DataFile[] tmpDfiles = new DataFile[dfiles.length + alldfiles.length];
						System.arraycopy(alldfiles,0,
								tmpDfiles,0,alldfiles.length);
						System.arraycopy(dfiles,0,
								tmpDfiles,alldfiles.length,dfiles.length);
						alldfiles = tmpDfiles;
					}
				}
			} catch (Exception e) {
				NCaseUI.trace("MicasList","getDataFiles from expansion failed:" + e,2);
			}
			return alldfiles;
		} else {
			DataFile dfile = getDataFile(i,progress);
			if (dfile != null) {
				DataFile[] dfiles = new DataFile[1];
				dfiles[0] = dfile;
				return dfiles;
			}
		}
		return null;
	}

	public boolean getAutoRecurse() {
		// Recursion is off unless the "recurse" service option is true.
		return getServiceOptionBoolean("recurse",false);
	}

	public void dispose() {
		super.dispose();

		// abort only sets a flag; the thread stops after its current item or sleep.
		if (fileChecker != null)
			fileChecker.abort();
		fileChecker = null;
	}

	private void queueForReading(String path) {
		if (queue.contains(path))
			return;

		queue.addElement(path);
		// The reader is started once, on the first queued path; later paths join the same queue.
		if (myQueue && fileChecker == null) {
			fileChecker = new FileChecker(this,queue,getLoginName(),getPassword());
			fileChecker.start();
		}
	}

	/**
	 * Builds the row cache for this source: entries from micasdb.hd at the query location, if
	 * readable, are copied over the local cache file. That file lives under
	 * NCaseUI.getLocalDbCache for the host, in a subfolder named after the FTP directory, or after
	 * the local path with ':' turned into '_' ("file:/C:/data" gives "C_/data"). A missing cache
	 * starts empty with its folder created; a failure here aborts the query with "No cache".
	 */
	private Hdr getLocalDB() throws QueryException {
		Hdr dbs;
		Hdr pass = null;
		String anotherdb = lastQuery;
		try {
			pass = new Hdr(lastQuery + "/micasdb.hd",getLoginName(),getPassword());
		} catch (Exception e){
		}

		String db = NCaseUI.getLocalDbCache(getHost());
		String fname = anotherdb;
		 if (fname.startsWith("ftp:")) {
			 fname = fname.substring("ftp://".length());
			 int ptInt = fname.indexOf("/");
			 if (ptInt > 0)
				 db = db + fname.substring(ptInt + 1) + NCaseUI.getFileSeparator();
		} else if (fname.startsWith("file:/")) {
			int ptInt = "file:/".length();
			db = db + fname.substring(ptInt).replace(':','_') + NCaseUI.getFileSeparator();
		}

		String dbPath = db + "micasdb.hd";

		try {
			File fd = new File(dbPath);
			if (fd.exists()) {
				dbs = new Hdr(dbPath);
			} else {
				fd = new File(db);
				if (!fd.isDirectory())
					fd.mkdirs();
				dbs = new Hdr();
				dbs.path = dbPath;
			}
		} catch (Exception e) {
			NCaseUI.trace("MicasList","getLocalDB - failed to init cache = " +
					db + " =>" + e,2);
			throw new QueryException("MicasList: No cache");
		}
		if (pass != null)
			dbs.copy(pass);
		return dbs;
	}

	private String getHost() {
		try {
			if (!lastQuery.startsWith("ftp://"))
				return "localhost";

			return lastQuery.substring("ftp://".length(),
					lastQuery.indexOf("/","ftp://".length() + 1));
		} catch (Exception e) {
			return "localhost";
		}
	}

	public boolean isMicasStudy(File f) {
		try {
			File dhff = new File(f,"details.hd");
			if (dhff.exists()) {
				return true;
			}
		} catch (Exception e){
		}

		return false;
	}

	/**
	 * Uses a short listing of the directory; any entry ending in details.hd marks a study, and a
	 * failed listing means not a study.
	 */
	public boolean isMicasStudy(String path, FTPClient ftpc) {
		String parts[];

		try {
			parts = ftpc.dir(path,false);
		} catch (Exception e) {
			NCaseUI.trace("MicasList","isMicasStudy:" + e,2);
			return false;
		}
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].endsWith("details.hd"))
				return true;
		}

		return false;
	}

	public void addMicasStudy(String path) {
		addMicasStudy(path,null);
	}

	/**
	 * Builds a study row from the directory's details.hd, read over FTP when ftpc is given. A
	 * cached row is reused, and an unreadable details file adds no row at all.
	 */
	public void addMicasStudy(String path, FTPClient ftpc) {
		Hdr dhdr;

		String line = (String) micasDetails.get(path);
		if (line != null) {
			addFixedElement(line);
			return;
		}

		try {
			if (ftpc != null) {
				dhdr = new Hdr(ftpc,path + "/" + "details.hd");
			} else {
				dhdr = new Hdr(path + 
						NCaseUI.getFileSeparator() + "details.hd");
			}
		} catch (Exception e) {
			NCaseUI.trace("MicasList","addMicasStudy:" + e,2);
			return;
		}
		// The short name follows the last separator of either kind, so "data\\s1" and "data/s1"
		// both give "s1".
		int ptInt = path.lastIndexOf("/");
		int ptInt2 = path.lastIndexOf("\\");
		if (ptInt2 >= 0 && ptInt2 > ptInt)
			ptInt = ptInt2;
		String shortName = path;
		if (ptInt >= 0)
			shortName = path.substring(ptInt + 1);

		// The Source column falls back to "micas" when Original host is empty.
		String mine = dhdr.getString("Original host");
		if (mine == null || mine.trim().length() == 0) {
			mine = "micas";
		} 
		// The name is "Last First" with commas in the first name turned into spaces; modality is
		// fixed to "NM", and Path is the last query plus the short name.
		line = ListFields.padField(shortName,30) +
			ListFields.padField(dhdr.getString("Last name","") + " " + dhdr.getString("First name","").replace(',',' '),30) +
			ListFields.padField(dhdr.getString("Hosp number"),22) +
			ListFields.padField(shortName,20) +
			ListFields.padField(dhdr.getString("Study date"),10) +
			ListFields.padField(dhdr.getString("Sex"),4) +
			ListFields.padField(dhdr.getString("D.O.B"),10) +
			ListFields.padField("NM",20) +
			ListFields.padField(dhdr.getString("Study type"),20) +
			ListFields.padField(dhdr.getString("Operator"),20) +
			ListFields.padField(mine,20) +
			ListFields.padField(lastQuery + "/" + shortName,200);

		micasDetails.put(path,line);
		try {
			micasDetails.flush();
		} catch (Exception ignoredException) {
		}

		for (int i = 0; i < size(); i++) {
			String qres = (String) getElementAt(i);
			if (!path.equals(fields.getFieldValue(qres,"Path")))
				continue;
			setElementAt(convertOriginalFields(line,getFields()),i);
			return;
		}

		addFixedElement(line);
	}

	/**
	 * Background reader that drains the queue one path at a time. When the queue is empty and the
	 * "save" option is on, it uploads the cache once per burst of work; otherwise it polls every
	 * 250 ms.
	 */
	private static class FileChecker extends Thread {
		private Vector queue;
		private String user;
		private String password;
		private boolean aborted;
		private final MicasList owner;

		public FileChecker(MicasList owner,Vector queue,String user,String password) {
			this.owner = owner;
			this.queue = queue;
			this.user = user;
			this.password = password;
		}

		public void run() {
			boolean wantFlush = true;
			while (!aborted) {
				if (queue.size() > 0) {
					wantFlush = true;
					try {
						String file = ((String) queue.elementAt(0));
						MicasHdr h = new MicasHdr(file,user,password);
						// Splitting at the last "/" lets addMicasHdr rebuild the same path and
						// replace the placeholder row; a path with no "/" throws here and is only
						// traced.
						int divPoint = file.lastIndexOf("/");
						String waddir = file.substring(0,divPoint);
						String wadfil = file.substring(divPoint + 1);

						owner.addMicasHdr(waddir,wadfil,h);
						owner.informQueryResultListeners();
					} catch (Exception e) {
						NCaseUI.trace("MicasList","fileChecker: " + e,
								2);
					}
					// The head item is removed even after a failure, so one bad file cannot block
					// the queue.
					queue.removeElementAt(0);
					try { Thread.sleep(20);
					} catch (Exception ee) {
					}
				} else {
					if (owner.getServiceOptionBoolean("save",false) &&
						wantFlush) {
							owner.flushServerDB();
							wantFlush = false;
						} else {
							try { 
								Thread.sleep(250);
							} catch (Exception e) {
							}
						}
				}
			}
			// Pending paths are dropped once the reader is aborted.
			queue.removeAllElements();
		}

		public void abort() {
			aborted = true;
		}
	}
}
