/*
 * Runs a background thread that scans a forward-cache directory tree for DICOM files, decides for
 * each file whether it is due, and forwards it either by a DICOM network store or by e-mail,
 * deleting the file once it has been sent. The run loop asks getNextQueuedJob for the next due
 * file; that method walks the tree with doRecursiveListFiles (oldest first), filters through
 * isScheduled and getForwardURL, and doJob then parses the file and hands it to processJob, which
 * picks sendDicom or sendEmail by URL scheme. Failures are kept in badFileList (path to reason
 * text) and retries (path to last retry time), and retryAllowed reads both to decide when a failed
 * file may be listed again. deleteIfOlderThan removes expired or finished files and also drops
 * their entries from the imagedb.hd, seriesdb.hd or studydb.hd index beside them. The static
 * mailedJobs table is shared by every instance and groups e-mailed files into sessions keyed by
 * calling AE, called AE and series UID.
 */
package ncase.dicom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.pop.ImageMailer;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomHdr;
import ncase.util.DicomURL;
import ncase.util.EmailDataDestination;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

public class DicomForwarder extends Thread {
	/**
	 * Set by abort() from another thread; it ends the run loop, and a send that sees it returns
	 * false without recording the file as bad.
	 */
	private boolean aborted = false;
	private boolean debug = NCaseUI.getBoolean("DicomForwarder.debug", false);
	/**
	 * These status prefixes head each entry from getJobsStatus, and clearQueue matches the
	 * no-retry text as a prefix.
	 */
	public static final String FAILED_RETRY = "FAILED (retry allowed)";
	public static final String FAILED_NO_RETRY = "FAILED (no retry allowed)";
	public static final String SENDING = "SENDING";
	public static final String QUEUED = "QUEUED";
	/**
	 * Units differ: MIN_AGE, RETRY_SECS and IDLE_SECS are seconds, MAX_AGE is hours, and
	 * MAX_EMAIL_SESSION, MAX_UNREADABLE_AGE and MAX_EMPTY_FOLDER_AGE are minutes, matching the
	 * fields they seed.
	 */
	public static final double MIN_AGE = 30;
	public static final double MAX_AGE = 72;
	public static final double MAX_EMAIL_AGE = 4;
	public static final double MAX_EMAIL_SESSION = 2;
	public static final double RETRY_SECS = 300;
	public static final double IDLE_SECS = 30;
	public static final double MAX_UNREADABLE_AGE = 30;
	public static final double MAX_EMPTY_FOLDER_AGE = 20;
	/**
	 * Holds the job being sent only while processJob runs and is null otherwise; getJobsStatus
	 * compares against it to report SENDING.
	 */
	private QueuedJob currentJob;
	/**
	 * Snapshot of due-file candidates from one tree scan, with nextDcm as the cursor; a new scan
	 * happens only after every entry has been consumed.
	 */
	protected String dcmList[] = null;
	protected int nextDcm = 0;
	private String defaultRoute = null;
	private boolean defaultRouteDigested = false;
	private String forwardCacheRoot = null;
	/**
	 * Maps a file path to the reason text of its last failure; retryAllowed searches this text for
	 * network or delete failures.
	 */
	private Hashtable badFileList = new Hashtable();
	/**
	 * Maps a file path to the millisecond time at which its retry wait last started.
	 */
	private Hashtable retries = new Hashtable();
	private double minAgeSecs = MIN_AGE;
	private double maxAgeHours = MAX_AGE;
	private double retrySecs = RETRY_SECS;
	private double emptyFolderMaxAgeMins = MAX_EMPTY_FOLDER_AGE;
	protected double idleSecs = IDLE_SECS;
	/**
	 * A nonzero millisecond deadline makes the idle loop poll every 5 seconds until it passes;
	 * finding a job clears it.
	 */
	protected long stayAwakeTill = 0;
	protected boolean isSleeping;
/**
 * A negative value turns off deletion of files that cannot be parsed (see doJob).
 */
private double maxUnreadableFileAgeMins = MAX_UNREADABLE_AGE ;

	/**
	 * Minutes a mail session may span; MailedJob.addFile and the session expiry in
	 * getNextQueuedJob both use it.
	 */
	private double maxSessionTime = NCaseUI.getDouble("Forwarder.sessionMins",
			MAX_EMAIL_SESSION);
	private static int mailNum = 1;
/**
 * The service manager of the store in progress; abort() closes and disposes it to break off a
 * blocked transfer.
 */
protected DicomServiceManager sm;
	protected boolean lockFileWhenStoring=false;

	public DicomForwarder() {
		super("DicomForwarder");
	}
	public DicomForwarder(String threadName) {
		super(threadName);
	}

	public void setDefaultRoute(String url) {
		defaultRoute = url;
	}
	public void setDefaultRouteDigested(boolean defaultRouteDigested) {
		this.defaultRouteDigested = defaultRouteDigested;
	}

	/**
	 * When left null, getRoot falls back to the configured local forward cache.
	 */
	public void setRoot(String forwardCacheRoot) {
		this.forwardCacheRoot = forwardCacheRoot;
	}
	public void useFileLocking(boolean lockFileWhenStoring) {
		this.lockFileWhenStoring  = lockFileWhenStoring;
		if (lockFileWhenStoring) System.out.println( "DicomForwarder is in file locking mode");
	}
	public String getRoot() {
		if (forwardCacheRoot != null) {
			return forwardCacheRoot;
		} else {
			return NCaseUI.getLocalForwardCache();
		}
	}

	public void setRetrySecs(double d) {
		retrySecs = d;
	}
	public void setIdleSecs(double d) {
		idleSecs = d;
	}
	public void setFileMinAge(double d) {
		minAgeSecs = d;
	}
	public void setFileMaxAge(double d) {
		maxAgeHours = d;
	}
	public void setMaxAgeUnreadableFiles(double d){
	    maxUnreadableFileAgeMins = d;
	}
	public void run() {
		while (!aborted) {
			QueuedJob job;
			if ((job = getNextQueuedJob()) != null) {
			    // Work was found, so any pending fast-poll deadline is dropped.
			    stayAwakeTill = 0;
				Thread.currentThread().setName(
						"DicomForwarder - " + job.dcmPath);
				try {
					doJob(job);
				} catch (Exception e) {
					NCaseUI.trace("DicomForwarder", "Exit from doJob " + this
							+ ":" + e, 2);
				}
			} else {
				// When there is no work, the thread sleeps for the configured check interval,
				// shortened to 5 seconds while a stay-awake deadline is in the future.
				int sleepMs = getCheckInterval();
				// while a stay-awake deadline is pending, poll more often
				if (stayAwakeTill > 0) {
					if (System.currentTimeMillis() > stayAwakeTill) {
						stayAwakeTill = 0;
					} else {
						sleepMs = 5000; // poll every 5 seconds
					}
				}
				isSleeping = true;
				try {
					sleep(sleepMs);
				} catch (Exception ignore) {
				}
				isSleeping = false;
			}
		}
	}

	/**
	 * Converts the configured seconds to milliseconds, e.g. the default idleSecs of 30 gives
	 * 30000.
	 */
	protected int getCheckInterval() {
		return NCaseUI.getInteger("Forwarder.checkInterval", (int)idleSecs)*1000;
	}

	/*
	 * 
	 * @param job
	 * 
	 * @return boolean true if done, false if try again later
	 */
	protected boolean doJob(QueuedJob job) {
		// A job may arrive with its DicomFile already parsed; otherwise the file is parsed here,
		// and a parse failure returns false so the file is seen again on a later scan.
		DicomFile dfl = job.dfl;
		if (dfl == null) {
			try {
				boolean forceBINVR = NCaseUI.getBoolean("DicomForwarder.preserveiod");
				String fileUrlExists = job.dcmPath;
				dfl = new DicomFile(forceBINVR,fileUrlExists);
			} catch (Exception e) {
				// An unreadable file is deleted only once it is older than the limit, e.g. 30
				// minutes gives 1800 seconds, so a file still being written gets time to complete.
				if (maxUnreadableFileAgeMins >=0){
				deleteIfOlderThan(job.dcmPath,maxUnreadableFileAgeMins*60, "UnReadable file");
				}
				return false;
			}
		}
		return processJob(job, dfl);
	}

	/**
	 * return a list of jobs we currently know are running and good/bad
	 */
	public String[] getJobsStatus() {
		// Lists with overRetryLimit set so failed files are reported too, not only those currently
		// eligible.
		String dcmList[] = doRecursiveList(getRoot(), true, true);
		if (dcmList==null || dcmList.length==0) return null;
		String statusList[] = new String[dcmList.length];
		for (int i=0; i<dcmList.length; i++) {
			String status = QUEUED;
			if (badFileList.containsKey(dcmList[i])) {
				// listMode lets network failures report retry-allowed without starting or
				// advancing a retry wait.
				if (retryAllowed(dcmList[i], true)) {
					status="FAILED (retry allowed)";
				} else {
					status= "FAILED (no retry allowed)";
				}
			} else {
				try {
					// currentJob is null when nothing is sending; the resulting exception is
					// swallowed and the file stays QUEUED.
					if (dcmList[i].equals(currentJob.dcmPath)) {
						status = SENDING;
					}
				} catch (Exception ignore) {}
			}
			statusList[i] = status + " " +dcmList[i];
		}
		return statusList;
	}

	public boolean clearQueue() {
		return clearQueue(30, 5);
	}

	// waits until the queue is empty, a file fails without retry, or the timeout passes
	public boolean clearQueue(double overallTimeoutSecs,
			int freeThreadCheckInterval) {
		getRoot();
		long startMillis = System.currentTimeMillis();
		long checkTime = startMillis;
		while (true) {
			if ((checkTime-startMillis)/1000d < overallTimeoutSecs) {
				String statusList[] = getJobsStatus();
				if (statusList==null || statusList.length==0) {
					return true;
				}
				for (int i=0; i<statusList.length; i++) {
					if (statusList[i].startsWith("FAILED (no retry allowed)")) {
						return false;
					}
				}
				try {
					// sleep is static, so this pauses the calling thread, not the forwarder
					// thread.
					sleep(freeThreadCheckInterval*1000);
				} catch (Exception e) {
					return false;
				}
				checkTime = System.currentTimeMillis();
			} else {
				break;
			}
		}
		return false;
	}

	protected boolean processJob(QueuedJob newJob, DicomFile dfl) {
		String calledAE = "";
		String callingAE = "";
		currentJob = newJob;
		boolean success = false;
		try {
			// Only dicom: and smtp: destinations are handled; any other scheme leaves success
			// false and the file in place.
			if (currentJob.destinationURL.startsWith("dicom:")) {
				DicomURL url = new DicomURL(newJob.destinationURL);
				calledAE = url.getCalledAE();
				callingAE = url.getCallingAE();
				success = sendDicom(newJob, dfl, calledAE, callingAE);
			} else if (currentJob.destinationURL.startsWith("smtp:")) {
				success = sendEmail(newJob, dfl);
			}
		} catch (Exception e) {
			// An aborted send is not recorded as a failure, so the file is retried normally later.
			if (aborted) {
				if (getDebug())
					System.out.println("DicomForwarder " + getName()
							+ " (send was aborted):" + e);
				return false;
			}
			NCaseUI.trace("DicomForwarder", "Failed to forward[" + callingAE
					+ "=>" + calledAE + "," + newJob.destinationURL + "]:" + e, 2);
			// The reason includes the exception text, which retryAllowed later searches to tell
			// network errors from other failures.
			addBadFile(currentJob.dcmPath, "failed to forward["+callingAE+"=>"+calledAE+","+newJob.destinationURL+"]: "+e);
			try {
				// A one-minute pause after any failure holds this worker before it picks the next
				// job.
				sleep(60000);
			} catch (Exception ignore) {
			}
		}
		currentJob = null;
		return success;
	}
	public boolean sendDicom(QueuedJob newJob, DicomFile dfl, String calledAE, String callingAE) throws Exception {
		File fileThere = new File(newJob.dcmPath);
		// A file that is already gone counts as sent, which also stops a duplicate send of a job
		// finished earlier.
		if (!fileThere.exists()) {
			NCaseUI.trace("DicomForwarder", "Store found job done!<"
					+ newJob.dcmPath + ">", 3);
			return true;
		}

		DicomURL url = new DicomURL(newJob.destinationURL);

		int port = url.getPort();
		String host = url.getServer();
		String hostPort = host + ":" + port;

		Socket socket = new Socket(host, port);
		try {
			// The read timeout comes from configuration in seconds, default 60.
			socket.setSoTimeout(NCaseUI
					.getInteger("DicomForwarder.timeout", 60) * 1000);
		} catch (Exception ignore) {
		}
		// The outgoing connection is registered with PJRuntime and removed again on both the
		// failure and the success path.
		PJRuntime.addOutConnection(hostPort);
		sm = new DicomServiceManager(socket, false);
		sm.setDigestMode(isURLDigested(newJob.destinationURL));
		FileLock fileLock = null;
		FileOutputStream fos = null;
		try {
			if (lockFileWhenStoring) {
				// Opening in append mode leaves the contents intact; tryLock asks for an exclusive
				// lock on the whole file, and a null result means another holder owns it, so the
				// store is refused.
				fos = new FileOutputStream(newJob.dcmPath, true);
				fileLock = fos.getChannel().tryLock(0, Long.MAX_VALUE, false);
				if (fileLock==null) {
					throw new IOException("Cannot Store Locked File");
				}
			}
			sm.doStore(dfl, callingAE, calledAE);
		} catch (Exception e) {
			sm.dispose();
			PJRuntime.removeOutConnection(hostPort);
			try {
				fileLock.release();
			} catch (Exception ignore) {
			}
			try {
				fos.close();
			} catch (Exception ignore) {
			}
			NCaseUI.trace("DicomForwarder", "Store failed<" + newJob.dcmPath
					+ ">:" + e, 2);
			// Rethrown so processJob records the file as bad.
			throw new DicomException("doStore: " + e);
		}
		// abort() has already closed and disposed the manager, and the file is kept so it is sent
		// again.
		if (aborted) {
			return false; // need to do retransmit...
		}
		sm.dispose();
		sm = null;
		PJRuntime.removeOutConnection(hostPort);
		if (fileLock !=null) {
			try {
				fileLock.release();
			} catch (Exception ignore) {
			}
			fos.close();
		}
		// Age 0 deletes the file as soon as the store completes; a failed delete is recorded as a
		// bad file by deleteIfOlderThan.
		if (deleteIfOlderThan(newJob.dcmPath, 0, "Job Done")) {
			NCaseUI.trace("DicomForwarder", "doJob sent " + newJob.dcmPath
					+ " OK", 99);
		} else {
			NCaseUI.trace("DicomForwarder", "doJob sent " + newJob.dcmPath
					+ " OK (NOT DELETED!)", 99);
		}
		return true;
	}
	public boolean sendEmail(QueuedJob newJob, DicomFile dfl) {
		dfl.getString("[0x0008][0x0018]", "" + mailNum++);
		String callingAE = getCallingAE(newJob.dcmPath);
		String calledAE = getCalledAE(newJob.dcmPath);
		String seriesUid = dfl.getString("[0x0020][0x000e]", "NOUID");
		// Files from the same AE pair and series share one mail session and therefore one series
		// UID in the outgoing mail.
		String mailSessionKey = callingAE+"-"+calledAE+"-"+seriesUid;
		MailedJob mailedJob = (MailedJob)mailedJobs.get(mailSessionKey);
		if (null != mailedJob) {
			// addFile refuses a file that changed after being mailed or that arrives too long
			// after the session's last file; a fresh session then replaces the old one under the
			// same key.
			if (!mailedJob.addFile(newJob.dcmPath)) {
				System.out.println("DicomForwarder mail not in this job="+mailedJob+" using key="+mailSessionKey);
				mailedJob = null;
			}
		}
		if (null == mailedJob) {
			mailedJob = new MailedJob(callingAE, calledAE, mailSessionKey);
			mailedJobs.put(mailSessionKey,mailedJob);
			mailedJob.addFile(newJob.dcmPath);
		}
		String useSeriesUID = mailedJob.uid +
			"-"
			+ "-X";
		int startHost = newJob.destinationURL.indexOf("//");
		int endHost = newJob.destinationURL.indexOf("/", startHost + 2);
		String key = newJob.destinationURL.substring(startHost + 2, endHost);
		EmailDataDestination mailer = (EmailDataDestination)NCaseUI.getAllEmailAliases().get(key);
		if (null != mailer) {
			ImageMailer im = new ImageMailer(mailer);
			try {
				im.send(dfl , useSeriesUID );
				NCaseUI.trace("DicomForwarder", "doJob sent email "
						+ newJob.dcmPath + " OK", 99);
				return deleteIfOlderThan(newJob.dcmPath, 0, "Job Done");
			} catch (Exception e) {
				NCaseUI
						.trace("DicomForwarder", "doJob failed to send email "
								+ newJob.dcmPath + "<" + e + ">", 2);
				addBadFile(newJob.dcmPath, "failed to send email: " + e);
				return false;
			}
		} else {
			// With no matching alias the file is neither sent nor marked bad, so it is offered
			// again on the next scan.
			return false;
		}
	}

	// abort, called from other threads...
	public void abort() {
		// Breaking the socket via the service manager and interrupting the thread ends a blocked
		// transfer or sleep promptly.
		aborted = true;
		if (sm != null) {
			try {
				sm.close();
			} catch (Exception ignore) {
			}
			try {
				sm.dispose();
			} catch (Exception ignore) {
			}
			sm = null;
		}
		try {
			interrupt();
		} catch (Exception ignore) {
		}
	}


	protected QueuedJob getNextQueuedJob() {
		String dcmPath, forwardURL;
		String root = getRoot();
		// Expires mail sessions before scanning, but only those whose files have all been deleted;
		// a session still holding files is kept and only reported in debug mode.
		if (mailedJobs.size()>0) {
			long now = System.currentTimeMillis();
			Enumeration jobs = mailedJobs.elements();
			MailedJob mjob;
			// Cutoff time for sessions, e.g. a 2-minute maxSessionTime drops sessions last touched
			// more than 120000 ms ago.
			long sessionTimeout = now - (long)(1000*60*maxSessionTime);
			while (jobs.hasMoreElements()) {
				mjob = (MailedJob)jobs.nextElement();
				if (mjob.timeStamp < sessionTimeout) {
					if (mjob.hasRealFiles()) {
						if (getDebug()) {
							System.out.println("DicomForwarder mail not cleared within session limits..");
						}
						// 14400000 ms is four hours.
						if (mjob.timeStamp < now-14400000 && getDebug()) {
							System.out.println("DicomForwarder old mail..");
						}

					} else {
						// it's expired and there are no real files in the session
						NCaseUI.trace("DicomForwarder", "getNextQueuedJob cleared sessionId for "+mjob.getKey()+" expired OK", 99);
						mailedJobs.remove(mjob.getKey());
					}
				}
			}
		}

		// A new scan happens only when the previous list is used up, so each file is considered at
		// most once per pass.
		if (dcmList == null || nextDcm >= dcmList.length) {
			dcmList = doRecursiveList(root, true);
			nextDcm = 0;
		}

		while (dcmList.length > nextDcm) {
			dcmPath = dcmList[nextDcm++];
			// Skipped files are not retried until the next scan.
			if (!isScheduled(dcmPath)) {
				continue; // ignore unscheduled files
			}
			forwardURL = getForwardURL(dcmPath);
			getForwardCompression(dcmPath);
			if (forwardURL != null) {
				return new QueuedJob(dcmPath, forwardURL);
			} else {
				// A file with no route is marked bad and removed once it is older than
				// maxAgeHours, e.g. 72 hours gives 259200 seconds.
				addBadFile(dcmPath, "getNextQueuedJob no destination");
				deleteIfOlderThan(dcmPath, maxAgeHours * 60 * 60, "No destination");

			}
		}
		return null;
	}

	/**
	 * Returns true when the file is gone afterward (already missing or deleted) and false when it
	 * is still there, either too young or undeletable.
	 */
	private boolean deleteIfOlderThan(String filename, double ageSecs, String why) {
		// cleanup any stuff we don't want...
		try {
			File file = new File(filename);
			if (!file.exists()) return true;
			long lastModified = file.lastModified();
			// File.lastModified gives 0 when the time cannot be read; the file is then marked
			// "Delete Failed", which retryAllowed treats as a delete still to do.
			if (lastModified == 0) {
				if (ageSecs > 0) {
					NCaseUI.trace("DicomForwarder", "deleteIfOlder("+why+"["+ageSecs+"]) Failed to get file time stamp", 3);
				}
				// record the failure so the file is treated as a bad file
				addBadFile(filename, "Delete Failed");
				return false;
			}
			long now = System.currentTimeMillis();
			// With ageSecs 0 any existing file qualifies, which is how finished jobs are removed
			// at once.
			if ((now - lastModified) / 1000.0 > ageSecs) {
				if (badFileList.containsKey(filename)) {
					System.out.println("DicomForwarder deleting a bad file:"+filename);
				}
				File dataDir =file.getParentFile();
				// only do db cleaning for the expected cache structure
				if (isDicomFile(filename)) {
					File db = new File(dataDir,"imagedb.hd");
					if (db.exists()) {
						try {
							Hdr imgdb = new Hdr(dataDir.getPath()+NCaseUI.getFileSeparator()+"imagedb.hd");
							String key = getUIDOf(imgdb,filename,true);
							if (key!=null) imgdb.remove (key);
							if (imgdb.size()<1) {
								new File(dataDir,"imagedb.hd").delete();
							}
						} catch (Exception se) {
							NCaseUI.trace("DicomForwarder", "deleteIfOlderThan db update failed: "+se+" for "+filename, 2);
						}
					}
				} else if (file.isDirectory()) {
					// Data Directory...remove its entry from the parent db
					File seriesdb = new File(dataDir, "seriesdb.hd");
					if (seriesdb.exists()) {
						try {
						Hdr seridb = new Hdr(dataDir.getPath()+NCaseUI.getFileSeparator()+"seriesdb.hd");
						String key = getUIDOf (seridb, filename, true);
						if (key!=null) seridb.remove(key);
						if (seridb.size()<1) {
							new File(dataDir,"seriesdb.hd").delete();
						}
						} catch (Exception se) {
								NCaseUI.trace("DicomForwarder", "deleteIfOlderThan series db update failed: "+se+" for "+filename, 2);
						}
					} else {
						File studydb = new File(dataDir, "studydb.hd");
						if (studydb.exists()) {
							try {
							Hdr studdb = new Hdr(dataDir.getPath()+NCaseUI.getFileSeparator()+"studydb.hd");
							String key = getUIDOf(studdb,filename,true);
							if (key!=null) studdb.remove(key);
							if (studdb.size()<1) {
								new File(dataDir,"studydb.hd").delete();
							}
							} catch (Exception se) {
								NCaseUI.trace("DicomForwarder", "deleteIfOlderThan study db update failed: "+se+" for "+filename, 2);
							}
						}
					}
				}
				if (file.delete() || !file.exists()) {
					// delete succeeded, or nothing there
					removeBadFile(filename);
					return true;
				} else {
					// first delete failed
					try {
						// A second delete attempt follows after 20 seconds; the sleep blocks the
						// calling thread for that time.
						sleep (20000); // give OS/aplication a while to relinquish the file handle...
					} catch (Exception ignore) {}
					if (file.delete() || !file.exists()) {
						// delete succeeded, or nothing there
						removeBadFile(filename);
						return true;
					} else {
						NCaseUI.trace("DicomForwarder", "deleteIfOlder (" + why + ") failed after 2 attempts", 3);
						addBadFile(filename, "Delete Failed");
						return false;
					}
				}
			}
			return false;
		} catch (Exception ignore) {
			// Only DICOM files are recorded as bad here, so stray non-DICOM files do not fill the
			// bad-file table.
			if (isDicomFile(filename)) {
				addBadFile(filename, "Delete Exception:"+ignore);
			}
			return false;
		}
	}
	/**
	 * Logs only on the first failure of a path; clearing the retry time means the next
	 * retryAllowed call starts a fresh wait rather than retrying at once.
	 */
	public void addBadFile(String filename, String reason) {
		if (!badFileList.containsKey(filename)) {
			NCaseUI.trace("DicomForwarder", "addBadFile["+badFileList.size()+","+retries.size()+"]: "+reason+
				" for "+filename, 2);
		}
		retries.remove(filename);
		badFileList.put(filename, reason);
	}

	/**
	 * Called after a successful delete so neither table keeps the path.
	 */
	public void removeBadFile(String filename) {
		retries.remove(filename);
		badFileList.remove(filename);
	}

	private String[] doRecursiveList(String dir, boolean includeDirs) {
		return doRecursiveList(dir, includeDirs, false);
	}
	/**
	 * Returns only DICOM files, oldest first; while walking it deletes empty data directories,
	 * index files left alone in a folder, and any other unexpected files.
	 */
	private File[] doRecursiveListFiles(String dir, boolean includeDirs,
			boolean overRetryLimit) {
		Vector result = new Vector();
		try {
			File fdir = new File(dir);
			File flist[] = fdir.listFiles();
			// If the directory cannot be listed, flist is null and the exception is swallowed,
			// giving an empty result.
			for (int i = 0;i < flist.length;i++) {
				String file = dir + NCaseUI.getFileSeparator()
						+ flist[i].getName();
				// bad files are skipped unless a retry is allowed or overRetryLimit is set

				if (badFileList.containsKey(file)
						&& !(retryAllowed(file) || overRetryLimit)) {
					continue;
				}
				File f = new File(file);
				if (f.isDirectory()) {
					File l2[] = doRecursiveListFiles(file, false, overRetryLimit);
					// A data directory with nothing to send is deleted only if it is truly empty
					// and older than emptyFolderMaxAgeMins, e.g. 20 minutes gives 1200 seconds;
					// one still holding bad or index files stays.
					if (l2.length==0 && isDataDir(file)) {
						// an empty series directory, e.g. after unexpected files were removed
						//  or while the listener is still waiting on images:
						//  delete it once it is older than emptyFolderMaxAgeMins
						String ll[] = f.list();
						if (null == ll || ll.length < 1) {
							deleteIfOlderThan(file, emptyFolderMaxAgeMins*60, "Empty Series");
						}						
					} else {
						// otherwise recursively fill the result list
						for (int i2 = 0;i2 < l2.length;i2++) {
							result.addElement(l2[i2]);
						}
					}
				} else if (isDicomFile(file)) {
					result.addElement(f);
				} else if (isDbFile(file)) {
					// if the list has exactly one element and it is a database file
					//  this means we have an empty series dir?...delete after 30 seconds
					if (flist.length==1) {
						deleteIfOlderThan(file, 30 , "Database file in empty folder");
					}
					// do not delete non-empty db's
				} else {
					if (f.exists()) {
						NCaseUI
								.trace(
										"DicomForwarder",
										"doRecursiveList Unexpected file="
												+ file, 3);
						// Anything that is not DICOM, an index file or a directory is deleted at
						// once.
						deleteIfOlderThan(file, 0, "Unexpected file");
					}
				}
			}
		} catch (Exception ignore) {
		}
		// sort by lastModified
		Collections.sort(result, new LastModifiedOrder());
		File[] array = new File[result.size()];
		for (int index=0; index<array.length; index++) {
			array[index] = (File)result.get(index);
		}

		return array;
	}
	private String[] doRecursiveList(String dir, boolean includeDirs,
			boolean overRetryLimit) {
		File[] flists = doRecursiveListFiles(dir,includeDirs,overRetryLimit);
		String[] pathList = new String[flists.length];
		for (int i=0; i<pathList.length; i++) {
			pathList[i] = flists[i].getPath();
		}
		return pathList;
	}

	private boolean retryAllowed(String dicomFile) {
		 return retryAllowed(dicomFile, false);
	}
	/**
	 * Returns whether a file listed in badFileList may be tried again now; in scan mode an expired
	 * file is deleted instead and reported as not allowed.
	 */
	private boolean retryAllowed(String dicomFile, boolean listMode) {
		// decides whether a previously failed file may be retried now;
		//  files older than maxAgeHours are deleted instead
		String errorMsg = (String) badFileList.get(dicomFile);
		if (errorMsg == null) {
			// never failed...
			return true;
		} else {
				// Network failures are recognized only by these texts inside the recorded
				// exception message.
				if (errorMsg.indexOf("NoRouteToHostException") >= 0
						|| errorMsg.indexOf("Connection refused") >= 0
						|| errorMsg.indexOf("timed out") >= 0) {
					// no point hammering network, call it retry OK after...
					if (listMode)
						return true;
					else if (deleteIfOlderThan(dicomFile, maxAgeHours * 60 * 60,
							"File expired after repeated errors")) {
						NCaseUI.trace("DicomForwarder",
								"file has expired after repeated errors:"
										+ dicomFile + " <" + errorMsg + ">", 2);
						return false;
					}

					// The first check after a failure starts the wait and refuses; e.g. with
					// retrySecs 300, a check at t=0 stores t, a check at t=200 refuses, and a
					// check at t=310 allows and restarts the wait, so the next retry is another
					// 300 seconds on.
					Long nextTry = (Long) retries.get(dicomFile);
					if (nextTry == null) {
						retries.put(dicomFile, new Long(System
								.currentTimeMillis()));
						return false;
					}

					if ((System.currentTimeMillis() - nextTry.longValue())
							/ 1000.0 >= retrySecs) {
						retries.put(dicomFile, new Long(System
								.currentTimeMillis()));
						return true;
					} else {
						// not yet...
						return false;
					}
				} else if (errorMsg.indexOf("Delete Failed") >= 0) {
					System.out.println("DicomForwarder[" + badFileList.size()
							+ "] Delete undeleted file:" + dicomFile);
					if (deleteIfOlderThan(dicomFile, 0,
							"Previous Delete Failed")) {
						System.out.println("DicomForwarder["
								+ badFileList.size()
								+ "] Deleted Undeleted file OK:" + dicomFile);
					}
					return false;
				} else {
					// repeated unexpected failure on sending file...
					if (deleteIfOlderThan(dicomFile, maxAgeHours * 60 * 60,
							"Unexpected Error:" + errorMsg)) {
						NCaseUI.trace("DicomForwarder",
								"file has expired after repeated errors:"
										+ dicomFile + " <" + errorMsg + ">", 2);
						return false;
					}
					if (listMode)
						return true;

					Long nextTry = (Long) retries.get(dicomFile);
					if (nextTry == null) {
						retries.put(dicomFile, new Long(System
								.currentTimeMillis()));
						return false;
					}

					if ((System.currentTimeMillis() - nextTry.longValue())
							/ 1000.0 >= retrySecs) {
						retries.put(dicomFile, new Long(System
								.currentTimeMillis()));
						return true;
					} else {
						// not yet...
						return false;
					}
				}
		}
	}

	/**
	 * True when the path has at least three non-empty segments below the root (called AE, calling
	 * AE, then a study-level folder); with fewer, nextToken throws and the result is false, e.g.
	 * root/A/B is false and root/A/B/C is true.
	 */
	private boolean isDataDir(String filename) {
		String root = getRoot();
		try {
			String dirPart = filename.substring(root.length());
			StringTokenizer st = new StringTokenizer(dirPart, "/\\");
			String part = null;
			while (part == null || part.length() < 1) {
				part = st.nextToken();
			} // skip Called
			part = null;
			while (part == null || part.length() < 1) {
				part = st.nextToken();
			} // skip Calling
			part = null;
			while (part == null || part.length() < 1) {
				part = st.nextToken();
			} // should be study uid...
			return true;
		} catch (Exception ignore) {
			// not deep enough to be a data directory
			return false;
		}
	}
	/**
	 * Decides whether a file is due now, in this order: unreadable time gives false, 23 hours or
	 * older gives true, younger than minAgeSecs gives false, and otherwise the schedule configured
	 * for its AE pair decides.
	 */
	protected boolean isScheduled(String dicomFile) {
		long now = System.currentTimeMillis();
		long arrival;
		try {
			arrival = new File(dicomFile).lastModified();
			if (arrival == 0) {
				// triggers "Failed to get file time stamp"...
				return false;
			}
			if ((now - arrival) / (60 * 60 * 1000d) >= 23) {
				if (getDebug())
					NCaseUI
							.trace(
									"DicomForwarder",
									"isScheduled found unsent file "
											+ dicomFile
											+ " <Sending unscheduled,"
											+ ((now - arrival) / 60000) + ","
											+ new Date(arrival).toString()
											+ "," + new Date(now).toString()
											+ ">", 3);
				return true;
			}
			// The minimum age gives a file still being written time to finish, e.g. 30 seconds.
			if ((now - arrival) < minAgeSecs * 1000) {
				return false;
			}
		} catch (Exception e) {
			NCaseUI.trace("DicomForwarder",
					"isScheduled could not get arrival time for " + dicomFile
							+ "<" + e + ">", 3);
			return true;
		}
		boolean match = false;
		// With no schedule the "-" default fails the fixed-position parse below, which the outer
		// catch turns into true, so the file is sent immediately.
		String forwardAt = "-";
		int index = 0;
		String callingAE = getCallingAE(dicomFile);
		String calledAE = getCalledAE(dicomFile);
		try {
			while (true) {
				// Configuration entries are indexed from 0 and scanning stops at the first missing
				// index; the first matching forwardat wins, except that a later immediate "-"
				// returns true at once.
				String url = NCaseUI.getString("dicomcache.forwardto[" + index
						+ "]");
				if (url == null) {
					break;
				}
				DicomURL durl = new DicomURL(url);
				if (callingAE.equals(durl.getCallingAE())
						&& calledAE.equals(durl.getCalledAE())) {
					String time = NCaseUI.getString("dicomcache.forwardat["
							+ index + "]");
					if (time != null) {
						if (match) {
							if (!forwardAt.equals(time)) {
								if ("-".equals(time)) {
									NCaseUI
											.trace(
													"DicomForwarder",
													"isScheduled found conflict for "
															+ url
															+ " Using Immediate "
															+ time
															+ " was using "
															+ forwardAt, 3);
									return true;
								} else {
									NCaseUI
											.trace(
													"DicomForwarder",
													"getForwardCompression found conflict for "
															+ url
															+ " Requested "
															+ time
															+ " but already set "
															+ forwardAt, 3);
								}
							}
						} else {
							match = true;
							forwardAt = time;
						}
					}
				}
				index++;
			}
		} catch (Exception ignore) {
		}
		try {
			// "+H[:M]" is relative: e.g. "+2:30" gives 2*3600000 + 30*60000 = 9000000 ms, and the
			// file is due once the directory two levels above it was last modified more than that
			// long ago.
			if (forwardAt.startsWith("+")) {
				// forward hours[:minutes] after the series folder was last modified
				long seriesStart = arrival;
				try {
					seriesStart = new File(dicomFile).getParentFile()
							.getParentFile().lastModified();
				} catch (Exception ignore) {
					try {
						seriesStart = new File(dicomFile).getParentFile()
								.lastModified();
					} catch (Exception ign2) {
					}
				}
				long after = 0;
				try {
					StringTokenizer st = new StringTokenizer(forwardAt
							.substring(1), ":,.");
					String hr = st.nextToken();
					after +=1000*60*60*Integer.parseInt(hr);
					try {
						String min = st.nextToken();
						after +=1000*60*Integer.parseInt(min);
					} catch (Exception ignore) {

					}
				} catch (Exception ignore) {

				}
				// if less than threshold, keep waiting...
				if ((now - seriesStart) > after) {
					return true;
				} else {
					return false;
				}
			} else {
				// Absolute windows use fixed positions, "HH:MM-HH:MM", with minutes from midnight,
				// e.g. "22:00-06:00" gives start 1320 and end 360.
				int hours = Integer.parseInt(forwardAt.substring(0, 2));
				int min = Integer.parseInt(forwardAt.substring(3, 5));
				int start = hours * 60 + min;
				int end;
				Calendar calNow = Calendar.getInstance();
				int nowMin = calNow.get(Calendar.HOUR_OF_DAY) * 60
						+ calNow.get(Calendar.MINUTE);
				try {
					hours = Integer.parseInt(forwardAt.substring(6, 8));
					min = Integer.parseInt(forwardAt.substring(9, 11));
					end = hours * 60 + min;
					// the window may wrap past midnight
					if (start < end) {
						if (nowMin >= start && nowMin < end) {
							return true;
						} else {
							return false;
						}
					} else {
						// A wrapped window refuses only between end and start, so with 1320 and
						// 360 the file is held from 06:00 to 21:59.
						if (nowMin < start && nowMin >= end) {
							return false;
						} else {
							return true;
						}
					}
				} catch (Exception ignore) {
					// ignore any problems and assume only start time
					//   known and only forward once per day
					Date fileDate = new Date(arrival);
					Calendar calFile = Calendar.getInstance();
					calFile.setTime(fileDate);
					if (calFile.get(Calendar.DAY_OF_MONTH) != calNow
							.get(Calendar.DAY_OF_MONTH)) {
						// must be previous day at least..
						return true;
					} else {
						if (nowMin >= start) {
							return true;
						} else {
							return false;
						}
					}
				}
			}
		} catch (Exception ignore) {
			// bad parse, has to be client config error
			//  so yes, approximate behaviour is to always send
			return true;
		}
	}

	/**
	 * Uses the same configuration scan as isScheduled; the default is "1:1", the first matching
	 * forwardz value is taken, and a later conflicting "1:1" replaces it while other conflicts
	 * keep the first.
	 */
	protected String getForwardCompression(String dicomFile) {
		String compStr = "1:1";
		int index = 0;
		boolean match = false;

		String callingAE = getCallingAE(dicomFile);
		String calledAE = getCalledAE(dicomFile);
		try {
			while (true) {
				String url = NCaseUI.getString("dicomcache.forwardto[" + index
						+ "]");
				if (url == null) {
					break;
				}
				DicomURL durl = new DicomURL(url);
				if (callingAE.equals(durl.getCallingAE())
						&& calledAE.equals(durl.getCalledAE())) {
					String val = NCaseUI.getString("dicomcache.forwardz["
							+ index + "]");
					if (val != null) {
						if (match) {
							if (!compStr.equals(val)) {
								if ("1:1".equals(val)) {
									NCaseUI
											.trace(
													"DicomForwarder",
													"getForwardCompression found conflict for "
															+ url
															+ " Using Requested "
															+ val
															+ " was using "
															+ compStr, 3);
									compStr = val;
								} else {
									NCaseUI
											.trace(
													"DicomForwarder",
													"getForwardCompression found conflict for "
															+ url
															+ " Requested "
															+ val
															+ " but already set "
															+ compStr, 3);
								}
							}
						} else {
							match = true;
							compStr = val;
						}
					}
				}
				index++;
			}
		} catch (Exception ignore) {
		}
		return compStr;
	}

	protected String getForwardURL(String dicomFile) {
		if (defaultRoute != null) {
			return defaultRoute;
		} else {
			String callingAE = getCallingAE(dicomFile);
			String calledAE = getCalledAE(dicomFile);
			EmailDataDestination mailer = (EmailDataDestination)NCaseUI.getAllEmailAliases().get(calledAE);
			if (null != mailer) { // a mail alias is forwarded by e-mail
				return mailer.getUrlString();
			}
			if (callingAE == null || calledAE == null) {
				return null;
			}
			String hostPort = NCaseUI.getHostPort(calledAE);
			if (hostPort == null) {
				System.out.println("DicomForwarder:Get forward URL for "
						+ calledAE + " not found");
				return null;
			} else {
				return "dicom://" + hostPort + "/" + calledAE + "/" + callingAE;
			}
		}
	}

	/**
	 * The AE titles come from the file path via DicomURL unless a default route is set, in which
	 * case every file uses the route's AEs.
	 */
	private String getCalledAE(String dicomFile) {
		if (defaultRoute != null) {
			return new DicomURL(defaultRoute).getCalledAE();
		} else {
			return new DicomURL(dicomFile).getCalledAE();
		}
	}

	private String getCallingAE(String dicomFile) {
		if (defaultRoute != null) {
			return new DicomURL(defaultRoute).getCallingAE();
		} else {
			return new DicomURL(dicomFile).getCallingAE();
		}
	}

	/**
	 * A path that does not exist is never DICOM; known extensions decide without reading, and
	 * other files count as DICOM only if a header parses.
	 */
	private boolean isDicomFile(String filename) {
		File f = new File(filename);
		if (!f.exists()) {
			return false;
		}
		if (filename.endsWith(".dcm") || filename.endsWith(".dcm.gz")) {
			return true;
		} else if (filename.endsWith(".hd")) {
			return false;
		} else if (new File(filename).isDirectory()) {
			return false;
		} else {
			try {
				new DicomHdr(filename);
				return true;
			} catch (Exception ignore) {
				return false;
			}
		}
	}

	private boolean isDbFile(String filename) {
		if (filename.endsWith("imagedb.hd") || filename.endsWith("studydb.hd")
				|| filename.endsWith("seriesdb.hd")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Returns the first index key whose file-name (or directory-name) form starts the given file's
	 * name, or null when none matches.
	 */
	private String getUIDOf(Hdr idb, String filename, boolean file) {
		String key = null;
		String uid;
		String filepart;
		Enumeration keys = idb.keys();
		String fname = new File(filename).getName();
		while (keys.hasMoreElements()) {
			uid = (String)keys.nextElement();
			if (file) {
				filepart = NCaseUI.uidToFilename(uid);
			} else {
				filepart = NCaseUI.uidToDirectory(uid);
			}
			if (fname.startsWith(filepart)) {
				key = uid;
				break;
			}
		}
		return key;
	}
	/**
	 * Orders files by ascending modification time for oldest-first forwarding.
	 */
	private class LastModifiedOrder implements Comparator {
		public int compare(Object ob1, Object ob2) {
			File f1 = (File)ob1;
			File f2 = (File)ob2;
			long t1 = f1.lastModified();
			long t2 = f2.lastModified();
			// A zero lastModified (unreadable time stamp) sorts after all others.
			if (t1 == t2) {
				return 0;
			} else if (t1 == 0) {
				return 1;
			} else if (t2 == 0) {
				return -1;
			} else if (t1 < t2) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	public boolean getDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Static, so all forwarder instances share one set of mail sessions.
	 */
	private static Hashtable mailedJobs = new Hashtable();
	protected class MailedJob {
		/**
		 * Latest file modification time seen in the session, or its creation time.
		 */
		private long timeStamp = System.currentTimeMillis();
		private String key;
		private Vector mailedFiles;
		private String uid;


		public MailedJob(String callingAE, String calledAE, String key) {
			this.key = key;
			// The session's UID is derived from its key and used in the outgoing series UID.
			uid = DicomDict.uniqueInstanceID(this.key);
			this.mailedFiles = new Vector();
		}
		public String getKey() {
			return key;
		}

		/**
		 * A repeated path is accepted only if unchanged since the session time; a new path is
		 * refused when the session already has files and the new file is newer by more than
		 * maxSessionTime, e.g. 3 minutes newer with a 2-minute limit starts a separate mail.
		 */
		public boolean addFile(String filePath) {
			if (mailedFiles.contains(filePath)) {
				try {
					File mf = new File(filePath);
					if (mf.lastModified() <= timeStamp ) return true; // not changed so still assume same mail
					System.out.println("DicomForwarder repeated mail?");
					return false;
				} catch (Exception e) {
					return true; // couldn't get, so assume same
				}
			} else {
				// file not yet in this session
				try {
					File mf = new File(filePath);
					long ts = mf.lastModified();
					if (ts > timeStamp ) {
						if (mailedFiles.size()>0 && ts-timeStamp > 1000 * 60 * maxSessionTime ) {
							if (getDebug()) System.out.println("DicomForwarder force separate mails");
							return false;
						}
						timeStamp = ts;
					}
				} catch (Exception e) {
					timeStamp = System.currentTimeMillis();
				}
				return mailedFiles.add(filePath);
			}
		}
		/**
		 * True while at least one mailed file still exists on disk, which keeps the session from
		 * expiring.
		 */
		public boolean hasRealFiles() {
			if (null==mailedFiles) return false;
			int sz = mailedFiles.size();
			for (int i=0; i<sz; i++) {
				if ((new File((String)mailedFiles.elementAt(i))).exists()) {
					return true;
				}
			}
			return false;
		}
	}
	/**
	 * Only the default route can be digested; every per-file route is sent undigested.
	 */
	private boolean isURLDigested(String destinationURL) {
		if (defaultRoute!=null) {
			return defaultRouteDigested;
		}
		return false;
	}
}
