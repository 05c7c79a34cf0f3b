package com.zallalio.rd.importer;

import com.zallalio.log.MDSLogger;
import com.zallalio.msg.MessageServer;
import com.zallalio.rd.RDDB;

import java.io.File;
import java.util.Vector;

import ncase.query.DicomStudyRootList;
import ncase.query.QueryFactory;
import ncase.util.DataSource;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
 * A worker thread that imports queued paths under RDDB.DIR_TMP into the data source, one job at a
 * time, and tells listeners after each job.
 */
public class Importer extends Thread {

	private final static String className		= "Importer";

	/** Ready flag */
	private boolean					ready							= false;
	/**
	 * Read under syncObj by pushJob, to decide whether a wake-up is needed.
	 */
	private boolean					sleeping						= false;
	
	/** Synchronise object */
	private Object					syncObj							= null;
	private Vector					jobQueue						= null;
	private Vector					listeners						= null;
	
	/**
	 * Constructor
	 * 
	 * @param name
	 *            String
	 * @param queryString
	 *            String
	 * @param type
	 *            String
	 * @param login
	 *            String
	 * @param timeout
	 *            int
	 */
	public Importer(String name, String queryString, String type, String login, int timeout) {
		syncObj = new Object();
		initialImporter(name, queryString, type, login, timeout);
	}

	/**
	 * get a proxy dataSource
	 * 
	 * @param name
	 *            String
	 * @param queryString
	 *            String
	 * @param type
	 *            String
	 * @param timeout
	 *            int
	 * @param login
	 *            String
	 * @return DataSource
	 */
	private static DataSource getDataSource(String name, String queryString, String type, int timeout, String login) {
		DataSource dataSource = new DataSource();
		dataSource.name = name;
		dataSource.queryString = queryString;
		dataSource.type = type;
		dataSource.timeout = timeout;
		dataSource.login = login;
		dataSource.isProxy = true;

		return dataSource;
	}

	/**
	 * Creating the query checks that the data source can be used. On a QueryException, ready stays
	 * false and startImporter does nothing.
	 */
	private void initialImporter(String name, String queryString, String type, String login, int timeout) {
		try {
			DataSource dataSource = getDataSource(name, queryString, type, timeout, login);
			QueryFactory.createQuery(dataSource);
			ready = true;
		} catch (QueryException ex) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "initialImporter():" + ex.toString());
		}
	}

	/**
	 * sleeping
	 */
	private void sleeping() {
		synchronized (syncObj) {
			sleeping = true;
			try {
				// a job pushed since the last pull is not waited for
				if (jobQueue == null || jobQueue.isEmpty()) {
					syncObj.wait();
				}
			} catch (InterruptedException ex) {
			}
			sleeping = false;
		}
	}

	/**
	 * sleeping
	 * 
	 * @param timeout
	 *            long
	 */
	private void sleeping(long timeout) {
		// This locks the thread object, not syncObj, so pushJob cannot cut the pause short.
		synchronized (this) {
			try {
				wait(timeout);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * import a file or directory tree into the data source, deleting it afterwards; a file whose
	 * store fails is kept
	 * 
	 * @param name
	 *            String
	 * @param dataSource
	 *            DataSource
	 */
	private void importData(String name, DataSource dataSource) {
		try {
			File file = new File(name);
			if (file.exists()) {
				if (file.isDirectory()) {
					// list() gives null if the directory cannot be read. The exception that
					// follows is logged below and the tree is left in place.
					String[] fileList = file.list();
					for (int i = 0; i < fileList.length; i++) {
						importData(name + RDDB.DIR_SPRT + fileList[i], dataSource);
					}
					// A directory that still holds a kept file is not removed.
					file.delete();
				} else {
					String lowerName = name.toLowerCase();
					// DICOMDIR and the listed suffixes are skipped with message 035 but are still
					// deleted. The suffix test runs on the whole lower-cased path.
					if (!file.getName().toLowerCase().equals("dicomdir") && !lowerName.endsWith(".exe") && !lowerName.endsWith(".jar") && !lowerName.endsWith(".inf") && !lowerName.endsWith(".gif") && !lowerName.endsWith(".txt") && !lowerName.endsWith(".htm") && !lowerName.endsWith(".html") && !lowerName.endsWith(".js") && !lowerName.endsWith(".class") && !lowerName.endsWith(".ico") && !lowerName.endsWith(".jpg") && !lowerName.endsWith(".bat") && !lowerName.endsWith(".com") && !lowerName.endsWith(".hd") && !lowerName.endsWith(".mdb") && !lowerName.endsWith(".dll") && !lowerName.endsWith(".chm") && !lowerName.endsWith(".pdf") && !lowerName.endsWith(".java") && !lowerName.endsWith(".doc") && !lowerName.endsWith(".docx") && !lowerName.endsWith(".rar") && !lowerName.endsWith(".zip") && !lowerName.endsWith(".css") && !lowerName.endsWith(".bmp")) {
						DicomFile dicomFile = new DicomFile(name);
						// patient ID (0010,0020) and patient name (0010,0010)
						String pid = dicomFile.getString("[0x0010][0x0020]");
						String pname = dicomFile.getString("[0x0010][0x0010]");
						// A file without both values is deleted without being stored or reported.
						if(pid != null && pname != null){
							try {
								DicomStudyRootList list = (DicomStudyRootList) QueryFactory.createQuery(dataSource);
								list.openDicomAssociation().doStore(dicomFile, "JALTETIA", RDDB.DS_NAME);
								MessageServer.pushMessage("003", "036", lowerName);
							} catch (Exception ex) {
								MDSLogger.pushLog(MDSLogger.ERO, className, "importData():" + ex.toString() + "->PID:" + pid);
								// Returning skips the delete, so the failed file is kept. Its
								// sibling files are still processed by the caller.
								return;
							}
						}
					} else {
						MessageServer.pushMessage("003", "035", lowerName);
					}
					file.delete();
				}
			}
		} catch (Exception ex) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "importData():" + ex.toString());
		}
	}

	/**
	 * fire event
	 */
	private void fireMediaFinishEvent() {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				ImporterListener listener = (ImporterListener) listeners.get(i);
				// Runs on the importer thread, once per job, even when some files failed.
				listener.finishCopy();
			}
		}
	}
	
	/**
	 * push a job into stack to work
	 * 
	 * @param job
	 *            String
	 * @return boolean
	 */
	public boolean pushJob(String job) {
		synchronized (syncObj) {
			if (jobQueue == null) {
				jobQueue = new Vector();
			}
			boolean flag = jobQueue.add(job);
			// The flag and the queue are both checked under syncObj in sleeping(), so a job pushed
			// before the wait is never missed.
			if (sleeping) {
				syncObj.notify();
			}
			return flag;
		}
	}

	/**
	 * get a job from stack
	 * 
	 * @return String
	 */
	public String pullJob() {
		synchronized (syncObj) {
			String result = null;
			if (jobQueue != null && jobQueue.size() > 0) {
				// Jobs are taken oldest first. The result is null when the queue is empty.
				result = (String) jobQueue.elementAt(0);
				jobQueue.remove(0);
			}
			return result;
		}
	}

	/**
	 * start the importer thread if it is ready
	 */
	public void startImporter() {
		if (ready) {
			// Thread.start() throws if it is called a second time.
			start();
		}
	}

	/**
	 * add listener
	 * 
	 * @param listener
	 *            ImporterListener
	 * @return boolean
	 */
	public boolean addImporterListener(ImporterListener listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		return listeners.add(listener);
	}

	/**
	 * remove listener
	 * 
	 * @param listener
	 *            ImporterListener
	 * @return boolean
	 */
	public boolean removeImporterListener(ImporterListener listener) {
		if (listeners == null) {
			return false;
		} else {
			return listeners.remove(listener);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		while (ready) {
			String job = pullJob();
			if (job != null) {
				MessageServer.pushMessage("003", "034", job);

				// A fresh data source is built from the RDDB settings for every job. The
				// constructor's arguments only decide readiness.
				DataSource dataSource = getDataSource(RDDB.DS_NAME, RDDB.DS_QUERY, RDDB.DS_TYPE, RDDB.DS_TIMOUT, RDDB.DS_LOGIN);
				// The job is appended to DIR_TMP with no separator added.
				importData(RDDB.DIR_TMP + job, dataSource);

				fireMediaFinishEvent();
				// Pauses 5000 ms after each job before taking the next one.
				sleeping(5000l);
				NCaseUI.gc();
			} else {
				sleeping();
			}
		}
	}
}
