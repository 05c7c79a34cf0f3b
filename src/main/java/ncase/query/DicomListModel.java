/*
 * Runs DICOM network queries and retrievals for a list model whose rows are fixed-width text
 * lines, and reads studies back from a local on-disk cache. A query or fetch opens one association
 * at a time through openAssociation, which fills the shared socket and myService fields;
 * closeAssociation or abortAssociation clears them again. Query replies flow through findResult
 * and readQueryResults into addMessageItem, which formats each reply into padded columns.
 * fetchFiles returns cached images when present, otherwise pulls them with C-GET, or through
 * cMoveFiles with C-MOVE into a local receiving service, and then finds the stored files with
 * findNextPath and findFilePath. Edits, deletes and status changes use private service classes,
 * and edit progress returns through editResult and dataUpdate.
 */
package ncase.query;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ncase.dicom.DicomCacheService;
import ncase.dicom.DicomException;
import ncase.dicom.DicomFileEditor;
import ncase.dicom.DicomListener;
import ncase.dicom.DicomPDU;
import ncase.dicom.DicomServiceManager;
import ncase.net.SSLSocketMaker;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomDir;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.ProtocolUI;
import ncase.util.RaidStatus;
import ncase.util.Sequence;
import ncase.util.TextFile;

/**
 * Abstract list model whose rows are strings compared as whole lines, so two replies that format
 * to the same text appear only once.
 */
abstract public class DicomListModel extends DefaultListModel implements DicomListener, DataFileListener
{
	/**
	 * Process value for a DICOM patient query.
	 */
	public static final String VALUE_PROCESS_DICOM_LIST_PATIENTS = "dicom_list_patients";
	/**
	 * Process value for a DICOM study query.
	 */
	public static final String VALUE_PROCESS_DICOM_LIST_STUDIES = "dicom_list_studies";
	/**
	 * Process value for a DICOM series query.
	 */
	public static final String VALUE_PROCESS_DICOM_LIST_SERIES = "dicom_list_series";
	/**
	 * Process value for a DICOM image query.
	 */
	public static final String VALUE_PROCESS_DICOM_LIST_IMAGES = "dicom_list_images";
	/**
	 * Process value for a dicom_s study query.
	 */
	public static final String VALUE_PROCESS_DICOM_S_LIST_STUDIES = "dicom_s_list_studies";
	/**
	 * Process value for a DICOM modality worklist query.
	 */
	public static final String VALUE_PROCESS_DICOM_MOD_WORKLIST = "dicom_modality_worklist";
	/**
	 * The column headers for a Study Root DICOM data model list.
	 */
	public static String[] studyRootNames = {
		"Patient Name","Patient ID",
		"Study ID","Accession Number",
		"Study Date","Sex",
		"DOB","Study UID",
		"Modalities","Source",
		"AEs","Procedure",
		"Study Description","Study Status",
		"Study Time",
		"Total Series","Total Images",
		"Insert Date","Insert Time",
		"Other Patient IDs",
		"Patient Address",
		"Path"
		};
	/**
	 * The character ranges of the columns named in studyRootNames.
	 */
	public static String[] studyRootFields = {
		"0,29","30,51",
		"52,71","72,91",
		"92,101","102,105",
		"106,116","117,216",
		"217,236","237,286",
		"287,326","327,346",
		"347,410","411,434",
		"435,446",
		"447,452","453,458",
		"459,469","470,479",
		"480,511","512,711",
		"712,911"
		};
	/**
	 * Defaults used when the query string is a path or file URL, or when the constructor cannot
	 * parse a DICOM URL; 104 is also the port used when the URL names none.
	 */
	protected String host = "localhost",callingAE = "PJ_SCU",calledAE = "PJ_SCP";
	protected int port = 104;
	/**
	 * Non-null while an association is open; openAssociation refuses to open a second one, and
	 * closeAssociation and abortAssociation set it back to null.
	 */
	protected Socket socket;
	/**
	 * Chooses patient-root rather than study-root service UIDs for the find, get and move requests
	 * in the fetch methods.
	 */
	protected boolean patientRootQuery;
	/**
	 * Progress object of the last fetchFiles call; moveResult writes image counts into it.
	 */
	protected ProgressInfo progress;
	/**
	 * Service manager of the open association, shared by the query, fetch and edit methods;
	 * closeAssociation disposes and clears it.
	 */
	protected DicomServiceManager myService;
	/**
	 * Once hasReadRights is true, canDeleteServerInstances returns canDeleteInstances without
	 * asking the server again.
	 */
	protected boolean hasReadRights = false,canDeleteInstances,UIDstripdots;
	protected int UIDpathlength;
	protected DicomDir dicomDir;
	/**
	 * The fetch paths only run their series and image-level find steps when this is above 3.
	 */
	protected int maxQueryLevel = 4;
	/**
	 * Thread finishing a remote edit; getEditing reports whether it is still alive.
	 */
	private EditListener edListener;
	
	/**
	 * Query progress from 0 to 100: findResult keeps it at or below 80 while replies arrive, and
	 * readQueryResults moves it from 80 to 100 while it formats the table.
	 */
	protected int percentThru;
	
	/**
	 * When set, the only storage root used for cache lookups, cache clearing and disk properties,
	 * in place of the configured local roots; it is also handed to each service manager.
	 */
	protected String studyRoot = null;
	
	public DicomListModel(String qs, Hashtable query) {
		this(qs, query, false);
	}
	public DicomListModel(String qs, Hashtable query, boolean patientRootQuery) {
		super(qs, query);
		this.patientRootQuery = patientRootQuery;
		if (qs.equalsIgnoreCase("path") || isFileURL(qs))
			return;
		try {
			int prefixlen = qs.indexOf("://") + 3;
			int slash = qs.indexOf("/", prefixlen);
			host = qs.substring(prefixlen,slash);
			int colon = host.indexOf(":");
			if (colon > 0) {
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			} else
				port = 104;
			int nextslash = qs.indexOf("/",slash + 1);
			calledAE = qs.substring(slash + 1,nextslash);
			callingAE = qs.substring(nextslash + 1);
		} catch (Exception e) {
			// A URL missing a slash makes substring throw; fields already assigned keep their
			// parsed values, the rest keep their defaults, and only a trace records it.
			NCaseUI.trace("DicomListModel","malformed DICOM url:" + qs + "=>" + e, 2);
		}
	}
	public String getCallingAE() { return callingAE; }
	protected void setPatientRootQuery(boolean queryLevel) {
		patientRootQuery = queryLevel;
	}
	public boolean getPatientRootQuery() {
		return patientRootQuery;
	}
	public void setMaxQueryLevel(int level) {
		maxQueryLevel = level;
	}
	/**
	 * @see #openAssociation()
	 */
	public DicomServiceManager openDicomAssociation() throws DicomException	{ return openAssociation(); }
	/**
	 * These overloads fill in the default abstract syntax and transfer syntax UIDs shown, with
	 * debug and fetch off unless passed.
	 */
	protected DicomServiceManager openAssociation() throws DicomException	{ 
		return openAssociation("1.2.840.10008.5.1.4.1.2.1.1",false,false,"1.2.840.10008.1.2"); }
	protected DicomServiceManager openAssociation(boolean debug) throws DicomException {
		return openAssociation("1.2.840.10008.5.1.4.1.2.1.1",debug,false,"1.2.840.10008.1.2"); }
	protected DicomServiceManager openAssociation(String uid) throws DicomException	{ 
		return openAssociation(uid,false,false,"1.2.840.10008.1.2"); }
	protected DicomServiceManager openAssociation(String uid, boolean debug) throws DicomException {
		return openAssociation(uid,debug,false,"1.2.840.10008.1.2"); }
	public DicomServiceManager openAssociation(String uid, boolean debug, boolean fetch) throws DicomException {
		return openAssociation(uid,debug,fetch,"1.2.840.10008.1.2"); }
	public DicomServiceManager openAssociation(String uid, boolean debug, boolean fetch, String transferSyntaxUID) throws DicomException {
		DicomPDU pdu = null;
		// Socket setup is serialized per query source through a shared lock, and a socket already
		// set means this model has an open association, so a second one is refused instead of
		// replacing it.
		synchronized (NCaseUI.getSourceLock(lastQuery)) {
			if (socket != null)
				throw new DicomException("DicomListModel.openAssociation: Socket in use");
			try {
				// For a fetch with a storage URL configured, the association goes to that storage
				// server with the AE pair from its URL, and the PDU built here is used instead of
				// one from callingAE and calledAE.
				if (fetch) {
					String loc = getStorageURL();
					if (loc != null && loc.trim().length() > 0) {
						DicomURL config = new DicomURL(loc);
						if (config.isOverSSL())
							socket = SSLSocketMaker.createSocket(config.getServer(),config.getPort());
						else
							socket = new Socket(config.getServer(),config.getPort());
						pdu = new DicomPDU(1,config.getCallingAE(),config.getCalledAE(),transferSyntaxUID);
					}
				}
				// Otherwise connect to the host and port parsed from the query URL, using SSL when
				// the last query URL asks for it.
				if (socket == null) {
					if (new DicomURL(getLastQuery()).isOverSSL())
						socket = SSLSocketMaker.createSocket(host,port);
					else
						socket = new Socket(host,port);
				}
			} catch (Exception e) {
				// Any connection failure, including a malformed storage URL, is rethrown as a
				// DicomException.
				throw new DicomException("DicomListModel openAssociation: " + e);
			}
		}
		try {
			// This one private service class gets no read timeout (0 waits without limit); every
			// other association uses the configured timeout.
			if ("1.2.826.0.1.3680043.2.526.5.1.5.1".equals(uid))
				socket.setSoTimeout(0);
			else
				socket.setSoTimeout(getTimeoutInMillis());
			myService = new DicomServiceManager(socket,NCaseUI.getBoolean("DicomService.strictIODs"));
			myService.setStudyRoot(studyRoot);
			myService.setDebug(debug);
			if (pdu == null)
				pdu = new DicomPDU(1,callingAE,calledAE,transferSyntaxUID);
			// The digested option turns on digest mode in both the service manager and the PDU so
			// both sides of the exchange agree.
			if (getServiceOptionBoolean("digested",false)) {
				myService.setDigestMode(true);
				pdu.setDigestMode(true);
			}
			pdu.setAbstractSyntax(uid);
			// associate returns true when the association is refused; the status and comment are
			// read before closing because closeAssociation(false) disposes the service manager,
			// and the release step is skipped since no association exists.
			if (myService.associate(pdu)) {
				String msg = myService.getLastErrorComment();
				int status = myService.getLastStatus();
				closeAssociation(false);
				throw new DicomException("DicomListModel: Association failed[" + callingAE + " to " + calledAE + "]: "
					+ "0x" + Integer.toHexString(status) + " " + msg);
			}
		} catch (Exception e) {
			closeAssociation(false);	// for failed association
			throw new DicomException("DicomListModel: " + e);
		}
		return myService;
	}
	/**
	 * Sends an abort instead of a release, then closes the socket and disposes the service; each
	 * step has its own catch so a failure in one still lets the later ones run.
	 */
	public void abortAssociation() {
		try {
			if (myService != null)
				myService.abort();
		} catch (Exception e) {e.printStackTrace();}
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {e.printStackTrace();}
		try {
			if (myService != null)
				myService.dispose();
		} catch (Exception e) {e.printStackTrace();}
		socket = null;
	}
	public void closeAssociation() {
		closeAssociation(true);
	}
	/**
	 * With freeService true the association is released before the socket closes; false skips the
	 * release, as used after a refused or failed exchange. Does nothing when no socket is open,
	 * and leaves both fields null afterwards.
	 */
	public void closeAssociation(boolean freeService) {
		if (socket == null)
			return;
		try {
			if (freeService && myService != null)
				myService.release();
		} catch (Exception e) {e.printStackTrace();}
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {e.printStackTrace();}
		try {
			if (myService != null)
				myService.dispose();
		} catch (Exception e) {e.printStackTrace();}
		socket = null;
		myService = null;
	}
	/**
	 * Closes any open association without a release before the superclass abort runs.
	 */
	public void abort() {
		if (socket != null || myService != null)
			closeAssociation(false);
		super.abort();
	}
	/**
	 * @see #readQueryResults(DicomServiceManager,boolean)
	 */
	protected void readQueryResults(DicomServiceManager service) throws DicomException	{ readQueryResults(service,false); }
	public int getPercentThru() {
		return percentThru;
	}
	/**
	 * <p>Reads in the query results.
	 * @param service	A DicomServiceManager for the socket
	 */
	protected void readQueryResults(DicomServiceManager service, boolean debug) throws DicomException {
		percentThru = 1;
		Vector mytable = service.readServiceObject(this);
		try {
			// Remembers this reply count so that findResult can scale its progress on the next
			// query.
			lasttidemark = mytable.size();
			// runs until elementAt goes past the end
			for (int idx = 0; true; ) {
				if (idx > 0)
					percentThru = 80 + (idx * 20 / mytable.size());
				MessageItem mi = (MessageItem)mytable.elementAt(idx++);
				if (debug) System.out.println("DicomListModel readQ results:"+mi);
				if (mi == null)
					continue;
				addMessageItem(mi,debug);
			}
		} catch (Exception e) {
		}
		percentThru = 100;
	}
	/**
	 * Turns one reply into a row. Without field definitions the row is the item's own line.
	 * Otherwise each field is padded to its width and appended; if no field had a value, the row
	 * falls back to the item's own line rather than all blanks. A row equal to an existing one is
	 * dropped.
	 */
	protected void addMessageItem(MessageItem mi,boolean debug) {
		String line = "",field;
		ListFields flds = getFields();
		int flength;
		if (flds == null || flds.getNumberOfFields() < 1) {
			line = mi.toLine();
			if (debug) System.out.println(line);
			if (!contains(line))
				addElement(line);
			return;
		}
		boolean hasValue = false;
		for (int fcptr = 0; fcptr < flds.getNumberOfFields(); fcptr++) {
			field = flds.getFieldNameAt(fcptr);
			flength = flds.getFieldWidthAt(fcptr);
			if ("Postcode".equalsIgnoreCase(field)) {
				// the postcode is taken from the end of the patient address
				String adrs = null;
				String a = mi.getString("[0x0010][0x1040]");
				if (a != null) {
					a = a.trim();
					// Example: for 12 High Street, Town AB1 2CD, jj is the last comma and ii moves
					// from the last space to the space before AB1, which lies after the comma, so
					// adrs becomes AB1 2CD. It is kept because it holds a space, has at most 8
					// characters and the character after its space is a digit; otherwise the
					// postcode column stays empty.
					int jj = a.lastIndexOf(",");
					int ii = a.lastIndexOf(" ");
					if (ii > 0)
						ii = a.substring(0, ii).trim().lastIndexOf(" ");
					if (ii > jj)
						jj = ii;
					if (jj > 0) {
						adrs = a.substring(jj + 1).trim();
						if ((ii = adrs.indexOf(" ")) >= 0 && adrs.length() <= 8) {
							char c = adrs.charAt(ii + 1);
							if (c < '0' || c > '9')
								adrs = null;
						} else
							adrs = null;
					} else
						adrs = null;
				}
				line += ListFields.padField(adrs,flength);
			} else {
				// Other fields are looked up by their DICOM tag; string types fall back to a
				// related tag when empty, US values are read as a short, and any other type leaves
				// the column empty.
				String ftag = DicomDict.getDicomName(field);
				String fstring = null;
				String ftype = DicomDict.getDicomType(ftag);
				try {
					if (DicomDict.isStringType(ftype)) {
						fstring = mi.getString(ftag);
						if (fstring == null || "null".equals(fstring)) {
							if ("[0x0008][0x0061]".equals(ftag))	// modalities in study
								fstring = mi.getString("[0x0008][0x0060]");
							else if ("[0x0040][0x0245]".equals(ftag))	// start time
								fstring = mi.getString("[0x0008][0x0030]");
							else if ("[0x300e][0x0002]".equals(ftag))	// approval status
								fstring = mi.getString("[0x0032][0x000a]");	// study status
						}
					} else if ("US".equals(ftype))
						fstring = "" + mi.getShort(ftag);
				} catch (Exception e) {
					// A conversion failure leaves this column empty but still builds the row.
					NCaseUI.trace("DicomListModel","readQueryResults - item conversion failed "+ftype+" tag = " + ftag + ":" + e, 2);
				}
				if (fstring != null && !"null".equals(fstring))
					hasValue = true;
				else
					fstring = "";
				line += ListFields.padField(fstring.trim(),flength);
			}
		}
		if (!hasValue) {
			line = mi.toLine();
		}
		if (debug) System.out.println(line);
		if (!contains(line)) {
			addElement(line);
			// The sequence in tag (0088,0200), when present as raw bytes, is cached against the
			// row just added, at index size()-1.
			Object value = mi.getValue("[0x0088][0x0200]");
			if (value instanceof byte[])
				setCachedObject(new Sequence("[0x0088][0x0200]",(byte[])value),size()-1);
		}
	}
	/**
	 * Reads the move reply without keeping it; only a thrown error reaches the caller.
	 */
	protected void readMoveResults(DicomServiceManager service, boolean debug) throws DicomException {
		service.readServiceObject();
	}
	/**
	 * Reads the store reply without keeping it; only a thrown error reaches the caller.
	 */
	protected void readStoreResults(DicomServiceManager service, boolean debug) throws DicomException {
		service.readServiceObject();
	}
	/**
	 * Returns null here; this class resolves no file for a single row.
	 */
	public DataFile getDataFile(int idx, ProgressInfo progress) {
		return null;
	}
	public DataFile[] getDataFiles(int idx, ProgressInfo progress) {
		return null;
	}
	/**
	 * The AE to be used for local caching;
	 * a "server" option of the form AE:port overrides the default.
	 */
	public String getCacheAE() {
		// Example: a server option CACHE:11112 gives CACHE; without that option, or with no colon
		// after the first character, the configured DicomCache.ae is used, defaulting to
		// callingAE.
		String ae = NCaseUI.getString("DicomCache.ae",callingAE);
		String svr = getServiceOption("server");
		if (svr != null) {
			int clx = svr.indexOf(":");
			if (clx > 0)
				ae = svr.substring(0,clx);
		}
		return ae;
	}
	/**
	 * Deletes the cached copy of one study from every storage root, or only from studyRoot when
	 * that is set.
	 */
	public void clearCache(String studyuid) {
		String ae = getCacheAE();
		String[] roots;
		if (studyRoot != null) {
			roots = new String[1];
			roots[0] = studyRoot;
		} else	// can be more roots
			roots = NCaseUI.getLocalStorageRoots();
		for (int rootPtr = 0; rootPtr < roots.length; rootPtr++) {
			String root = roots[rootPtr];
			// The study cache lives at root/cacheAE/calledAE/study directory; a failure in one root is
			// traced and the other roots are still tried.
			root += NCaseUI.getFileSeparator() + ae + NCaseUI.getFileSeparator() + calledAE
				+ NCaseUI.getFileSeparator() + NCaseUI.uidToDirectory(studyuid);
			try {
				deleteDirs(root,false);
			} catch (Exception e) {
				NCaseUI.trace("DicomListModel","clearCache failed:"+e,3);
			}
		}
	}
	/**
	 * Lock keyed by host, whereas openAssociation locks on the last query string.
	 */
	public Object getLock() {
		return NCaseUI.getSourceLock(host);
	}
	/**
	 * Shorthands that fetch with no properties and an unknown image count of -1.
	 */
	protected DataFile[] fetchFiles(String studyuid, String seriesuid, ProgressInfo progress)
		{ return fetchFiles(studyuid, seriesuid, null, progress, null, -1); }
	protected DataFile[] fetchFiles(String studyuid, String seriesuid, String imageuid, ProgressInfo progress)
		{ return fetchFiles(studyuid, seriesuid, imageuid, progress, null, -1); }
	protected DataFile[] fetchFiles(String studyuid, String seriesuid, String imageuid, ProgressInfo progress, Hashtable props)
		{ return fetchFiles(studyuid, seriesuid, imageuid, progress, props, -1); }

	/**
	 * Background thread that opens a listening socket on the local port and runs a
	 * DicomServiceManager on it to receive images sent by a C-MOVE. getServiceRunning stays false
	 * until run has built the service, which cMoveFiles polls for.
	 */
	protected static class ServerInstance extends Thread {
		private DicomServiceManager service;
		private ServerSocket ss;
		private String myRoot;
		private int port;
		private int timeout;
		public ServerInstance(DicomListModel dlm, int port, int timeout) {
			super("DicomListModel.ServerInstance");
			myRoot = null;
			this.port = port;
			this.timeout = timeout;
		}
		public void run() {
			try {
				// The second argument is the accept backlog, from DicomCache.maxConnections with a
				// default of 5; accept waits are limited by timeout.
				ss = new ServerSocket(port,NCaseUI.getInteger("DicomCache.maxConnections",5));
				ss.setSoTimeout(timeout);
if (NCaseUI.getBoolean("DicomService.debug"))
System.out.println("DicomListModel start DICOM service on port "+port
	+" strict="+NCaseUI.getBoolean("DicomService.strictIODs"));
				service = new DicomServiceManager(ss,NCaseUI.getBoolean("DicomService.strictIODs"));
				// setStudyRoot must be called before start, because the root is handed to the
				// service only here.
				service.setStudyRoot(myRoot);
			} catch (Exception e) {
				// If the socket or service cannot be created the thread ends and getServiceRunning
				// stays false, so the caller's wait times out.
				NCaseUI.trace("DicomListModel","run Server: "+e,99);
				return;
			}
			service.start();
		}
		public boolean getServiceRunning() {
			if (service == null)
				return false;
			return service.getServiceRunning();
		}
		public void setStudyRoot(String rtn) {
			myRoot = rtn;
		}
		public DicomServiceManager getService() {
			return service;
		}
		/**
		 * Closes the listening socket first so no further connections are accepted, then flushes,
		 * closes and disposes the service.
		 */
		public void closeService() {
			try {
				ss.close();
			} catch (Exception e) {}
			ss = null;
			abortService();
		}
		/**
		 * Each step is guarded separately, so a failing flush or close still lets dispose run;
		 * service is null afterwards.
		 */
		public void abortService() {
			try {
				try {
					service.flushService(true);
				} catch (Exception e) {}
				try {
					service.close();
				} catch (Exception e) {}
				try {
					service.dispose();
				} catch (Exception e) {}
				service = null;
			} catch (Exception e) {}
		}
		}
	/**
	 * Get the image(s)<br>
	 * If the imageid is set, fetch that image only.
	 * Otherwise, if series is specified, fetch that, 
	 * otherwise we have a study.
	 */
	public DataFile[] fetchFiles(String studyuid, String seriesuid, String imageuid, ProgressInfo progress, Hashtable props, int nimages) {
		// Waits for a running update, tries the cache for a single image UID, and otherwise
		// retrieves by C-GET when getProxy is true or by C-MOVE through cMoveFiles when it is not.
		// Listeners get a start event and events as files arrive. Failures return null or a
		// one-element array holding a TextFile with the message.
		this.progress = progress;
		// Waits in 500 ms steps while an update runs; the 40th check gives up after 39 sleeps,
		// about 19.5 seconds, and clears the updating flag.
		int period = 500,timeoutperiod = 40;
		int itr = 0;
		while (getUpdating()) {
			itr++;
			if (itr == timeoutperiod) {	// timeout
				NCaseUI.trace("DicomListModel","fetchFiles block timeout",3);
				setUpdating(false);
				return null;
			}
			try {
				Thread.sleep(period);
			} catch (Exception xx) {
				NCaseUI.trace("DicomListModel","fetchFiles aborted",3);
				setRetrieving(false);
				return null;
			}
		}
		setRetrieving(true);
		// From here every return in this method and in cMoveFiles first calls
		// setRetrieving(false).
		if (studyuid == null) {
			NCaseUI.trace("DicomListModel","fetchFiles null study",2);
			setRetrieving(false);
			return null;
		}
		// Patient keys come from the current query parameters and narrow the find and move
		// requests.
		String patientid = getParameter("[0x0010][0x0020]");
		String patientname = getParameter("[0x0010][0x0010]");
		String cacheAE = getCacheAE();
		// Study directory in the cache under cacheAE/calledAE, found by matching existing
		// directory names or built from the UID when none matches.
		String pathto = findNextPath(cacheAE,calledAE,null,studyuid);
		DataFile[] rs;
		DataFileEvent dfe = new DataFileEvent(this,progress,0,0,1,1);
		dfe.studyid = studyuid;
		dfe.seriesid = seriesuid;
		dfe.imageid = imageuid;
		informDataFileListeners(dfe);
		// A backslash marks several UIDs in one value, so only a single image UID is looked up in
		// the cache here.
		if (imageuid != null && imageuid.indexOf("\\") < 0) {
			String pathtosop = seriesuid + "+" + imageuid;
			DataFile df = null;
			try {
				// IO and parse failures are traced and treated as a cache miss, so the image is
				// fetched from the server instead.
				df = getCachedCopy(pathto,seriesuid,imageuid);
			} catch (IOException e) {
				NCaseUI.trace("DicomListModel","fetchFiles cache IO error ="+pathto+"/"+seriesuid+"/"+imageuid+" =>"+e,2);
			} catch (Exception e) {
				NCaseUI.trace("DicomListModel","fetchFiles cache corruption ="+pathto+"/"+seriesuid+"/"+imageuid+" =>"+e,2);
			}
			if (df != null) {
			    rs = new DataFile[1];
			    rs[0] = df;
				setRetrieving(false);
				addSourceId(rs);
			    DataFileEvent dfe2 = new DataFileEvent(this,df.path,100,0,1,1);
				dfe2.studyid = studyuid;
				dfe2.seriesid = seriesuid;
				dfe2.imageid = imageuid;
				informDataFileListeners(dfe2);
				return rs;
			}
		}
		DicomServiceManager sdu = null;
		Vector x;
		// getProxy selects C-GET over the query association; otherwise cMoveFiles asks the server
		// to send the files to a local receiver.
		if (getProxy()) {
			String[] tsuids = null;
			// For a series or study with no image UID, the image UIDs are listed first when the
			// option checked below is set or the server cannot get a whole series; tsuids then
			// drives the per-image branch. The association uses the patient-root or study-root
			// find UID.
			if (imageuid == null && maxQueryLevel > 3) {
				try {
					if (sdu == null)
						sdu = getPatientRootQuery() ? openAssociation("1.2.840.10008.5.1.4.1.2.1.1",false) 
							: openAssociation("1.2.840.10008.5.1.4.1.2.2.1",false);
					if (getServiceOptionBoolean("centricity1",false) || !sdu.supportsGetSeries()) {
						// list the image uids of the series
						sdu.find(patientid,patientname,null,null,
							studyuid,seriesuid,3,
							getPatientRootQuery());
						x = sdu.readServiceObject();
						tsuids = new String[x.size()];
						// Each reply item supplies its SOP instance UID, tag (0008,0018).
						for (int i = 0; i < tsuids.length; i++) {
							tsuids[i] = ((MessageItem)x.elementAt(i)).getString("[0x0008][0x0018]");
						}
					}
				} catch (Exception e) {
					// A failed listing returns null rather than an error file.
					NCaseUI.trace("DicomListModel","fetchFiles could not expand series",1);
					setRetrieving(false);
					closeAssociation();
					return null;
				}
			} else if (imageuid != null) {
				tsuids = new String[1];
				tsuids[0] = imageuid;
			}
			DicomFile[] dfa;
			int nRaw = 0;
			// No UID list: the whole series or study is retrieved in one get. If progress is
			// tracked and no image count was given, the images are counted first with finds so
			// progress can show a total.
			if (tsuids == null) {
				if (progress != null && maxQueryLevel > 3 && nimages <= 0) {
					try {
						informDataFileListeners(new DataFileEvent(10,studyuid,seriesuid,null,5));
						if (sdu == null)
						{
							sdu = getPatientRootQuery() ? openAssociation("1.2.840.10008.5.1.4.1.2.1.1",false) 
								: openAssociation("1.2.840.10008.5.1.4.1.2.2.1",false);
						}
						informDataFileListeners(new DataFileEvent(10,studyuid,seriesuid,null,20));
						Vector v;
						if (seriesuid == null) {
							sdu.find(patientid,patientname,null,null,
								studyuid,null,2,
								getPatientRootQuery());
							Vector series = sdu.readServiceObject();
							informDataFileListeners(new DataFileEvent(10,studyuid,seriesuid,null,22));
							v = new Vector();
							// Progress between 20 and 40 is split over the series: with 3 series
							// step is 20/4 = 5, giving events at 20, 25 and 30.
							int step = 20 / (1 + series.size());
							for (int j = 0; j < series.size(); j++) {
									String suid = ((MessageItem)series.elementAt(j)).getString("[0x0020][0x000e]");
									sdu.find(patientid,patientname,null,null,
										studyuid,suid,3,
										getPatientRootQuery());
									informDataFileListeners(new DataFileEvent(10,studyuid,suid,null,20+j*step));
									Vector v2 = sdu.readServiceObject();

									for (int k = 0; k < v2.size(); k++) {
										v.addElement(v2.elementAt(k));
									}

								}
							} else {
								sdu.find(patientid,patientname,null,null,
									studyuid,seriesuid,3,
									getPatientRootQuery());
								informDataFileListeners(new DataFileEvent(10,studyuid,seriesuid,null,40));
								v = sdu.readServiceObject();
							}
						informDataFileListeners(new DataFileEvent(10,studyuid,seriesuid,null,98));
						progress.numberOfImages = v.size();
						progress.imageNumber = 0;
					} catch (Exception e) {
						NCaseUI.trace("DicomListModel","C-GET query requested series:"+e,3);
					}
				} else if (progress != null && nimages > 0) {
					progress.numberOfImages = nimages;
					progress.imageNumber = 0;
				}
				// The find association is closed before one with the get UID is opened, since only
				// one association can be open at a time.
				closeAssociation();
				try {
					if (getPatientRootQuery())
						sdu = openAssociation("1.2.840.10008.5.1.4.1.2.1.3",false);
					else
						sdu = openAssociation("1.2.840.10008.5.1.4.1.2.2.3",false);
					// Registered as storage listener only while the get runs, so storage events
					// for this study and series reach this model.
					NCaseUI.addStorageListener(this,studyuid,seriesuid,null);
					DataFileEvent dfe2 = new DataFileEvent(this,progress,2,0,1,1);
					dfe2.studyid = studyuid;
					dfe2.seriesid = seriesuid;
					dfe2.imageid = null;
					informDataFileListeners(dfe2);
					sdu.getSeries(null,studyuid,seriesuid,getPatientRootQuery());
					x = sdu.readServiceObject(this);
					NCaseUI.removeStorageListener(this);
					if (x.size() == 0) {
						NCaseUI.trace("DicomListModel","C-GET no result for requested series",3);
						closeAssociation();
						setRetrieving(false);
						return makeErrorTFL("C-GET no result for requested series");
					}
					// Replies may be DicomFile objects or plain message items, which are wrapped;
					// images whose autoSize protocol value is below their width get that preferred
					// width, and nRaw counts them.
					dfa = new DicomFile[x.size()];
					for (int k = 0; k < x.size(); k++) {
						Object dfx = x.elementAt(k);
						if (dfx instanceof DicomFile)
							dfa[k] = (DicomFile)dfx;
						else
							dfa[k] = new DicomFile((MessageItem)dfx);
						int pw = checkAutoReduce(dfa[k]);
						if (pw > 0) {
							dfa[k].setPreferredWidth(pw);
							nRaw ++;
						}
					}
					// The reply vector is cleared to drop its references before the cache copies
					// are written.
					x.clear();
					x = null;
					// The files are kept in the local cache, where a C-MOVE leaves them, and each takes
					// its path there (a study's path is what the MAPS pages read).
					DicomCacheService cache = new DicomCacheService();
					for (int k = 0; k < dfa.length; k++) {
						String series = dfa[k].getString("[0x0020][0x000e]").trim();
						cache.storeDicomMessage(NCaseUI.getAvailableStudyRoot(studyuid) + NCaseUI.getFileSeparator() + cacheAE
							+ NCaseUI.getFileSeparator() + calledAE + NCaseUI.getFileSeparator() + NCaseUI.uidToDirectory(studyuid)
							+ NCaseUI.getFileSeparator() + NCaseUI.uidToDirectory(series), dfa[k].toDicomMessage());
						// The path is then taken from the file just found in the cache, so it
						// matches where later cache lookups look.
						dfa[k].path = getCachedCopy(findNextPath(cacheAE,calledAE,null,studyuid),series,dfa[k].getString("[0x0008][0x0018]").trim()).path;
					}
				} catch (Exception e) {
					NCaseUI.trace("DicomListModel","C-GET series Exception:"+e,2);
					closeAssociation();
					setRetrieving(false);
					return makeErrorTFL("C-GET series Exception:" + e);
				}
			} else {
				// Per-image branch: each UID is served from the cache when possible and otherwise
				// fetched with its own get, on one shared association opened at first need.
				Vector glue = new Vector();
				closeAssociation();
				sdu = null;
				int nSeries = 0;
				try {
					for (int k = 0; k < tsuids.length; k++) {
						String tsu = tsuids[k];
						// nSeries sums the value count of each UID string and serves as the
						// expected total in progress events.
						nSeries += DicomDict.countValues(tsu);
						DataFile qdfx = null;
						// Only UIDs without a backslash after their first character are tried in
						// the cache.
						if (tsu.indexOf("\\") <= 0) {
							try {
								qdfx = getCachedCopy(pathto,seriesuid,tsu);
							} catch (IOException e) {
								NCaseUI.trace("DicomListModel","fetchFiles cache corruption ="+pathto+"/"+seriesuid+"/"+tsu+" =>"+e,2);
							}
						}
						if (qdfx != null) {
							glue.addElement(qdfx);
							informDataFileListeners(new DataFileEvent(this,qdfx.path,100,0,glue.size(),nSeries));
						}
							else {
								if (sdu == null) {
									if (getPatientRootQuery())
										sdu = openAssociation("1.2.840.10008.5.1.4.1.2.1.3",false);
									else
										sdu = openAssociation("1.2.840.10008.5.1.4.1.2.2.3",false);
								}
								NCaseUI.addStorageListener(this,studyuid,seriesuid,tsu);
								sdu.getImage(null,studyuid,seriesuid,tsu,getPatientRootQuery());
								x = sdu.readServiceObject();
								NCaseUI.removeStorageListener(this);
								// The event reports the files gathered so far, including this
								// reply, against the expected total.
								DataFileEvent dfe2 = new DataFileEvent(this,progress,100,0,glue.size()+x.size(),nSeries);
								dfe2.studyid = studyuid;
								dfe2.seriesid = seriesuid;
								dfe2.imageid = tsu;
								informDataFileListeners(dfe2);
								// An empty reply for any one image ends the whole fetch with an
								// error file, and images already gathered are not returned.
								if (x.size() == 0) {
									NCaseUI.trace("DicomListModel","C-GET no result for requested sop",2);
									closeAssociation();
									setRetrieving(false);
									return makeErrorTFL("C-GET no result for requested sop");
								}
									for (int idx = 0; idx < x.size(); idx++) {
										Object dfx = x.elementAt(idx);
										DicomFile df;
										if (dfx instanceof DicomFile)
											df = (DicomFile)dfx;
										else
											df = new DicomFile((MessageItem)dfx);
										glue.addElement(df);
										int pw = checkAutoReduce(df);
										if (pw > 0) {
											df.setPreferredWidth(pw);
											nRaw ++;
										}
									}
									x = null;
								}
							}
							dfa = new DicomFile[glue.size()];
							for (int i = 0; i < dfa.length; i++) {
								dfa[i] = (DicomFile)glue.elementAt(i);
							}
							glue.clear();
							glue = null;
						} catch (Exception e) {
							setRetrieving(false);
							closeAssociation();
								return makeErrorTFL("C-GET Exception retrieving requested sop:"+e);
						}
			}
			closeAssociation();
			setRetrieving(false);
			// Forces a collection when images were given a reduced width.
			if (nRaw > 0)
				NCaseUI.gc();
			addSourceId(dfa);
			return dfa;
		}
		else
			return cMoveFiles(studyuid,seriesuid,imageuid,progress,props,nimages);
	}
	/**
	 * Retrieves with C-MOVE: a local receiving service is started on getLocalPort unless one is
	 * already registered there, the server is asked to move the files to cacheAE at that port, and
	 * the stored files are then read back from the cache with allMatchingFiles.
	 */
	protected DataFile[] cMoveFiles(String studyuid, String seriesuid, String imageuid, ProgressInfo progress, Hashtable props, int nimages) {
		DicomServiceManager sdu = null;
		String patientid = getParameter("[0x0010][0x0020]");
		String patientname = getParameter("[0x0010][0x0010]");
		String cacheAE = getCacheAE();
		int localport = getLocalPort();
		ServerInstance si = null;
		// start local service
		if (NCaseUI.getService(localport) == null) {
			// 60000 ms is the accept timeout on the receiver's socket.
			si = new ServerInstance(this,localport,60000);
			si.setStudyRoot(studyRoot);
			int timeout = 0;
			try {
				si.start();
			} catch (Exception e) {
				NCaseUI.trace("DicomListModel","fetchFiles start DICOM server failed:"+e,2);
				setRetrieving(false);
				return null;
			}
			boolean st = true;
			// Polls every 100 ms for up to 5000 ms until the receiver reports it is running; an
			// interrupt ends the wait as a failure.
			while (!(st = si.getServiceRunning()) && timeout < 5000) {
				timeout += 100;
				try {
					Thread.sleep(100);
				} catch (Exception xy) {
					st = false;
					break;
				}
			}
			if (!st) {
				NCaseUI.trace("DicomListModel","fetchFiles start DICOM server failed: timeout",2);
				setRetrieving(false);
				return null;
			}
		}
		try {
			if (getPatientRootQuery())
				sdu = openAssociation("1.2.840.10008.5.1.4.1.2.1.2");
			else
				sdu = openAssociation("1.2.840.10008.5.1.4.1.2.2.2",false);
			// The listener is registered only for the move, so storage events for these UIDs reach
			// this model.
			NCaseUI.addStorageListener(this,studyuid,seriesuid,imageuid);
			sdu.move(patientid,studyuid,seriesuid,imageuid,cacheAE,getPatientRootQuery(),localport,props);
			sdu.readServiceObject(this);
			NCaseUI.removeStorageListener(this);
		} catch (Exception e) {
			// On failure the listener is removed and a receiver started by this call is shut down
			// before the error file is returned.
			e.printStackTrace();
			NCaseUI.removeStorageListener(this);
			setRetrieving(false);
			closeAssociation();
			if (si != null)
				si.closeService();
			return makeErrorTFL("fetchFiles C-MOVE aborted :"+e);
		}
		// Only a receiver started by this call is stopped, after waiting up to 5 s for its service
		// thread to end; a service already registered on the port keeps running.
		if (si != null) {
			try {
				si.getService().join(5000);
			} catch (Exception xa) {}
			si.closeService();
		}
		closeAssociation();
		setRetrieving(false);
		// The study counts as present when its cache directory holds seriesdb.hd.
		String pathto = findNextPath(cacheAE,calledAE,null,studyuid);
		if (!new File(pathto + "/" + "seriesdb.hd").exists()) {
			// the study arrived under another uid; look it up in the study database
			String studyid = getParameter("[0x0020][0x0010]");
			String studydate = getParameter("[0x0008][0x0020]");
			studyuid = findStudyUID(cacheAE,calledAE,patientname,patientid,studyid,studydate);
			if (studyuid == null)
				return makeErrorTFL("fetchFiles could not identify the sent study for "
					+ patientname+"/"+patientid+"/"+studyid+"/"+studydate);
			pathto = findNextPath(cacheAE,calledAE,null,studyuid);
		}
		
		DataFile[] rs = allMatchingFiles(pathto,seriesuid,imageuid);
		addSourceId(rs);
		return rs;
	}
	/**
	 * Example: DicomCache.port defaults to 5002, and a server option CACHE:11112 gives 11112.
	 * Without a colon clx is -1 and the whole option is parsed; a non-numeric value leaves the
	 * configured port.
	 */
	public int getLocalPort() {
		int localport = NCaseUI.getInteger("DicomCache.port",5002);
		String svr = getServiceOption("server");
		if (svr != null) {
			int clx = svr.indexOf(":");
			try {
				localport = Integer.parseInt(svr.substring(clx + 1));
			} catch (Exception e) {}
		}
		return localport;
	}
	/**
	 * Wraps an error message in a one-element result so callers receive text to show instead of
	 * null.
	 */
	protected DataFile[] makeErrorTFL(String errtext) {
		NCaseUI.trace("DicomListModel","tfl=>" + errtext,2);
		TextFile tf = new TextFile();
		tf.setText(errtext);
		DataFile[] errfile = new DataFile[1];
		errfile[0] = tf;
		return errfile;
	}
	/**
	 * Searches studydb.hd in each root's callingAE/calledAE directory for a record whose patient
	 * name (ignoring case), patient ID, study ID and study date match; study IDs compare on their
	 * first 16 characters. A second match in one root returns null at once, and a root with no
	 * match moves on to the next.
	 */
	protected String findStudyUID(String callingAE, String calledAE, String patientname, String patientid,
		String examid, String studydate) {
		if (examid == null)
			examid = "";
		else if (examid.length() > 16)
			examid = examid.substring(0,16);
		String[] roots;
		if (studyRoot != null) {
			roots = new String[1];
			roots[0] = studyRoot;
		} else	// can be more roots
			roots = NCaseUI.getLocalStorageRoots();
		for (int rootPtr = 0; rootPtr < roots.length; rootPtr++) {
			String reqPath = roots[rootPtr];
			reqPath += NCaseUI.getFileSeparator() + callingAE + NCaseUI.getFileSeparator() + calledAE
				+ NCaseUI.getFileSeparator();
			if (!new File(reqPath + "studydb.hd").exists()) {
				NCaseUI.trace("DicomListModel","findStudyUID no database in "+reqPath,2);
				continue;
			}
			try {
				Hdr h3 = new Hdr(reqPath + "studydb.hd");
				Enumeration duids = h3.keys();
				Enumeration vs = h3.elements();
				int nfound = 0;
				String foundKey = null;
				// Records are fixed-width lines split with studyRootFields and studyRootNames,
				// whose 22 adjacent ranges line up with the 22 names by index.
				ListFields flds = makeFields(studyRootFields,studyRootNames);
				while (duids.hasMoreElements()) {
					String dicomUID = (String)duids.nextElement();
					String record = (String)vs.nextElement();
					String pn = flds.getFieldValue(record,"Patient Name").trim();
					String pid = flds.getFieldValue(record,"Patient ID").trim();
					if (!patientname.equalsIgnoreCase(pn) || !patientid.equals(pid)) {
						continue;
					}
					// now the study date and id
					String sd = flds.getFieldValue(record,"Study Date").trim();
					String si = flds.getFieldValue(record,"Study ID").trim();
					if (si.length() > 16)
						si = si.substring(0,16);
					if (examid.equals(si) && studydate.equals(sd)) {
						if (nfound > 0){
							NCaseUI.trace("DicomListModel","findStudyUID not unique study id",2);
							return null;
						}
						foundKey = dicomUID;
						nfound++;
					}
				}
				if (nfound == 1)
					return foundKey;
			} catch (Exception e) {
				NCaseUI.trace("DicomListModel","findStudyUID Exception "+e,2);
			}
		}
		return null;
	}
	/**
	 * Collects the cached images of a study directory, keeping series and images whose UIDs pass
	 * grep against the given ones when those are non-null. Each file is read in its .gz form
	 * first, then plain.
	 */
	protected DataFile[] allMatchingFiles(String reqPath, String seriesuid, String imageuid) {
		Vector df = new Vector();
		DicomFile rdf;
		Vector seriesPaths = new Vector();
		Hdr h6 = null;
		try {
			h6 = new Hdr(reqPath + "/" + "seriesdb.hd");
			for (Enumeration eh = h6.keys(); eh.hasMoreElements(); ) {
				String suid = (String)eh.nextElement();
				if (seriesuid != null && !grep(suid, seriesuid))
					continue;
				String spath = findNextPath(reqPath,suid);
				seriesPaths.addElement(spath);
				Hdr h5 = new Hdr(reqPath + "/" + spath + "/" + "imagedb.hd");
				for (Enumeration eh2 = h5.keys(); eh2.hasMoreElements(); ) {
					String iuid = (String)eh2.nextElement();
					if (imageuid != null && !grep(iuid, imageuid))
						continue;
					String fpath = findFilePath(reqPath,iuid);
					String pathtosop = reqPath + "/" + spath + "/" + fpath;
					// Example: a stored name abc becomes abc.dcm and is tried as abc.dcm.gz, then
					// as abc.dcm.
					if (!pathtosop.endsWith(".dcm.gz") && !pathtosop.endsWith(".dcm"))
						pathtosop += ".dcm";
					try {
						rdf = new DicomFile(pathtosop + ".gz");
						int pw = checkAutoReduce(rdf);
						if (pw > 0)
							rdf.setPreferredWidth(pw);
						df.addElement(rdf);
					} catch (Exception e) {
						try {
							rdf = new DicomFile(pathtosop);
							int pw = checkAutoReduce(rdf);
							if (pw > 0)
								rdf.setPreferredWidth(pw);
							df.addElement(rdf);
						} catch (Exception e2) {
							NCaseUI.trace("DicomListModel","allMatchingFiles could not read file = "+pathtosop+" =>"+e2,2);
						}
					}
				}
			}
		} catch (Exception e) {
			// Once this error file is added the list is no longer empty, so the fallback pass
			// below does not run.
			String msg = "allMatchingFiles terminated by Exception:"+e;
			NCaseUI.trace("DicomListModel",msg,2);
			TextFile tf = new TextFile();
			tf.setText(msg);
			df.addElement(tf);
		}
		if (df.size() == 0) {
			// nothing matched: read every image of the listed series
			try {
					// With no series matched, every series listed in seriesdb.hd is read instead.
					if (seriesPaths.size() == 0) {
						Enumeration eee = h6.keys();
						while (eee.hasMoreElements())
							seriesPaths.addElement(findNextPath(reqPath,(String)eee.nextElement()));
					}
					for (int i = 0; i < seriesPaths.size(); i++) {
						String sdir = (String)seriesPaths.elementAt(i);
						sdir = reqPath + NCaseUI.getFileSeparator() + sdir;
						for (Enumeration efg = new Hdr(sdir + NCaseUI.getFileSeparator() + "imagedb.hd").keys(); efg.hasMoreElements(); ) {
							String imuid = (String)efg.nextElement();
							String file = sdir + NCaseUI.getFileSeparator() + findFilePath(sdir,imuid);
							try {
								rdf = new DicomFile(file + ".gz");
								int pw = checkAutoReduce(rdf);
								if (pw > 0)
									rdf.setPreferredWidth(pw);
								df.addElement(rdf);
							} catch (Exception e3) {
								try {
									rdf = new DicomFile(file);
									int pw = checkAutoReduce(rdf);
									if (pw > 0)
										rdf.setPreferredWidth(pw);
									df.addElement(rdf);
								} catch (Exception e3x) {
									NCaseUI.trace("DicomListModel","allMatchingFiles: read file = "+file+" =>"+e3x,2);
								}
							}
						}
					}
			} catch (Exception e2) {
				NCaseUI.trace("DicomListModel","allMatchingFiles could not read all files => "+e2,2);
			}
		}
		// The result is never empty: with nothing found it holds a TextFile saying so.
		if (df.size() == 0) {
			String msg = "No matching files";
			NCaseUI.trace("DicomListModel",msg,2);
			TextFile tf = new TextFile();
			tf.setText(msg);
			df.addElement(tf);
		}
		// The array is created as DataFile[], so the cast on return succeeds; the copy loop ends
		// when elementAt throws past the last index.
		Object[] dfa = new DataFile[df.size()];
		for (int i = 0; true; ) {
			try {
				dfa[i] = df.elementAt(i);
			} catch (Exception e3) {
				break;
			}
			
			i++;
		}
		return (DataFile[])dfa;
	}
	/**
	 * Resolves the series directory inside pathto and the image file inside it by name matching,
	 * then prefers the .gz file; returns null when neither exists.
	 */
	private DataFile getCachedCopy(String pathto, String seriesuid, String imageuid) throws IOException, Exception {
		pathto += NCaseUI.getFileSeparator() + findNextPath(pathto,seriesuid);
		String q = pathto + NCaseUI.getFileSeparator() + findFilePath(pathto,imageuid);
		if (new File(q + ".gz").exists())
			return new DicomFile(q + ".gz");
		if (new File(q).exists())
			return new DicomFile(q);
		else return null;
	}
	/**
	 * Move progress callback. The image number becomes imagePtr + nSeries and is advanced by one
	 * after the event, up to nImages. Without a progress object only an event with the raw
	 * counters is sent.
	 */
	public void moveResult(int nImages, int imagePtr, int nSeries, int seriesno) {
		if (progress == null) {
			informDataFileListeners(new DataFileEvent(this,null,99,0,imagePtr,nImages));
			return;
		}
		progress.imageNumber = imagePtr + nSeries;
		progress.numberOfImages = nImages;
		informDataFileListeners(new DataFileEvent(this,progress,99,0,imagePtr,nImages));
		if (progress.imageNumber < nImages)
			progress.imageNumber++;
	}
	/**
	 * dicomlistener method
	 */
	public void findResult(Object source, MessageItem mi) {
		addMessageItem(mi,false);
		long currentTime = System.currentTimeMillis();
		if (currentTime - lasttick > 1000) {
			if (lasttidemark > 0) {
				percentThru = 2 + (size() * 78 / lasttidemark);
				if (percentThru > 80)
					percentThru = 80;
			} else {
				percentThru++;
				if (percentThru > 80)
					percentThru = 50;
			}
			lasttick = currentTime;
		}
		// Only while no reply count is known are query listeners told of each new row.
		if (lasttidemark == 0)
			informQueryResultListeners(false);
	}
	/**
	 * Time of the last progress refresh in findResult, in milliseconds.
	 */
	private long lasttick = 0l;
	/**
	 * Reply count of the last readQueryResults, zero until one has run.
	 */
	private int lasttidemark = 0;
	/**
	 * dicomlistener method
	 */
	public void editResult(int mN, int mark) {
		int pct = 0;
		if (mN > 0 && mN >= mark)
			pct = (mark * 100) / mN;
		informDataFileListeners(new DataFileEvent(this,null,pct,13,mark,mN));
	}
	/**
	 * Events 12 and 14 become event 13 with a percentage, so 3 of 12 images gives 25; other events
	 * pass on unchanged. Event 15 also requeues the query so the list shows edited values.
	 */
	public void dataUpdate(DataFileEvent dfe) {
		if (dfe.eventId != 12 && dfe.eventId != 14)
			informDataFileListeners(dfe);
		else {
			int nimages = dfe.imagen;
			int totalimages = dfe.totalImages;
			int pct = 0;
			if (totalimages > 0)
				pct = (nimages * 100) / totalimages;
			informDataFileListeners(new DataFileEvent(this,null,pct,13,nimages,totalimages));
		}
		if (dfe.eventId == 15) {
			try {
				scheduleQuery();
			} catch (Exception e) {NCaseUI.trace("DicomListModel","requery after edit failed:"+e,3);}
		}
	}
	/**
	 * Loads the UID-to-path length (default 33) and the strip flag (default true) used when
	 * directory names are built from UIDs.
	 */
	protected void getUIDConversionSettings(Hdr h, String patid) {
			UIDpathlength = NCaseUI.getInteger("UIDToPathLength",33);
			UIDstripdots = NCaseUI.getBoolean("UIDToPathIsStripped",true);
	}
	/**
	 * Overloads fill in the configured length and strip flag; findNextPath resolves directories,
	 * and findFilePath resolves files with stripok true.
	 */
	public String findNextPath(String pathfrom, String curdir) {
		return findNextPath(null,null,pathfrom,curdir,NCaseUI.getInteger("UIDToPathLength",33),
			NCaseUI.getBoolean("UIDToPathIsStripped",true),false);
	}
	public String findNextPath(String callingAE, String calledAE, String pathfrom, String curdir) {
		return findNextPath(callingAE,calledAE,pathfrom,curdir,NCaseUI.getInteger("UIDToPathLength",33),
			NCaseUI.getBoolean("UIDToPathIsStripped",true),false);
	}
	public String findNextPath(String callingAE, String calledAE, String pathfrom, String curdir, int len, boolean strip) {
		return findNextPath(callingAE,calledAE,pathfrom,curdir,len,strip,false);
	}
	/**
	 * If pathfrom is null, look in all storage roots.
	 */
	public String findNextPath(String callingAE, String calledAE, String pathfrom,
		String curdir, int len, boolean strip, boolean stripok) {
		String suffix;
		String prefix = NCaseUI.getFileSeparator();
		String[] roots;
		if (pathfrom != null) {
			roots = new String[1];
			roots[0] = pathfrom;
		} else {
			if (studyRoot != null) {
				roots = new String[1];
				roots[0] = studyRoot;
			} else	// can be more roots
				roots = NCaseUI.getLocalStorageRoots();
			for (int i = 0; i < roots.length; i++) {
				suffix = roots[i];
				// Without pathfrom, each root is narrowed to its callingAE/calledAE directory.
				suffix += NCaseUI.getFileSeparator() + callingAE + NCaseUI.getFileSeparator() + calledAE;
				roots[i] = suffix;
			}
		}
		// The match form always uses length 64; len only shapes the name built when nothing
		// matches.
		suffix = NCaseUI.uidToDirectory(curdir,64,strip);
		// look for the longest existing entry matching the uid
		int maxlen = 0;
		String maxpath = null;
		try {
			for (int i = 0; i < roots.length; i++) {
				String[] lst = new File(roots[i]).list();
				if (lst == null)
					continue;
				for (int j = 0; j < lst.length; j++) {
					String lj_prefix = lst[j];
					// For files the .dcm.gz (7 characters) or .dcm (4) ending is cut before
					// comparing, but the returned name keeps it.
					if (stripok) {
						if (lj_prefix.endsWith(".dcm.gz"))
							lj_prefix = lj_prefix.substring(0,lj_prefix.length() - 7);
						else if (lj_prefix.endsWith(".dcm"))
							lj_prefix = lj_prefix.substring(0,lj_prefix.length() - 4);
					}
					if (lj_prefix.length() >= suffix.length()) {
						if (lj_prefix.endsWith(suffix) && lj_prefix.length() > maxlen) {
							if (pathfrom == null)
								maxpath = roots[i] + prefix + lst[j];
							else
								maxpath = lst[j];
							maxlen = lj_prefix.length();
						}
					} else if (suffix.endsWith(lj_prefix) && lj_prefix.length() > maxlen) {
						if (pathfrom == null)
							maxpath = roots[i] + prefix + lst[j];
						else
							maxpath = lst[j];
						maxlen = lj_prefix.length();
					}
				}
			}
			if (maxlen > 0)
				return maxpath;
		} catch (Exception saveus) {}
		String s;
		if (stripok)
			s = NCaseUI.uidToFilename(curdir,len,strip);
		else
			s = NCaseUI.uidToDirectory(curdir,len,strip);
		// The built name is placed under the root that getAvailableStudyRoot chooses.
		if (pathfrom == null)
			s = NCaseUI.getAvailableStudyRoot(curdir) + prefix + s;
		return s;
	}
	public String findFilePath(String pathfrom, String curfile) {
		return findNextPath(null,null,pathfrom,curfile,NCaseUI.getInteger("UIDToPathLength",33),
			NCaseUI.getBoolean("UIDToPathIsStripped",true),true);
	}
	public String findFilePath(String callingAE, String calledAE, String pathfrom, String curfile) {
		return findNextPath(callingAE,calledAE,pathfrom,curfile,NCaseUI.getInteger("UIDToPathLength",33),
			NCaseUI.getBoolean("UIDToPathIsStripped",true),true);
	}
	public String findFilePath(String callingAE, String calledAE, String pathfrom, String curfile, int len, boolean strip) {
		return findNextPath(callingAE,calledAE,pathfrom,curfile,len,strip,true);
	}
	/**
	 * The AE title of the DICOMDIR, the last folder of a file URL, or the cache AE.
	 */
	public String getAETitle() {
		if (dicomDir != null) {
			return dicomDir.getString("[0x0002][0x0016]",super.getAETitle());
		} else if (lastQuery == null)
			return "PJ_UNDEFINED";
		else if (lastQuery.startsWith("file:"))
		{
			String s;
			if (lastQuery.startsWith("file:/"))
				s = lastQuery.substring(6);
			else
				s = lastQuery.substring(5);
			if (s.endsWith("/") || s.endsWith("\\"))
				s = s.substring(0,s.length() - 1);
			int sl = s.lastIndexOf("/");
			int sl2 = s.lastIndexOf("\\");
			if (sl2 > sl)
				sl = sl2;
			if (sl >= 0 && sl < s.length() - 2)
				return s.substring(sl + 1);
		}
		return getCacheAE();
	}
	/**
	 * File URLs and an unset query report local disk properties; for a network query a private
	 * status request is sent with the login and password, failures are printed, and the
	 * association is closed either way.
	 */
	public Hdr getQueryProperties() {
		Hdr h = new Hdr();
		if (lastQuery == null || isFileURL(lastQuery)) {
			addLocalDiskProperties(h);
			return h;
		}
		try {
			DicomServiceManager dsm = openAssociation("1.2.826.0.1.3680043.2.526.5.1.4.2");
char[] pw = null;
String passwd = getPassword();
if (passwd != null)
	pw = passwd.toCharArray();
			dsm.queryStatus(getLoginName(),pw);
			dsm.readServiceObject();
		} catch (Exception e) {
			System.out.println("DicomListModel no status = "+e);
		}
		try {
			closeAssociation();
		} catch (Exception e2) {}
		return h;
	}
	/**
	 * Answered from the stored flag after the first check. Only dicom:, sdicom: and dicom_s:
	 * queries ask the server, and only a provider whose name starts with the checked prefix is
	 * asked for rights; the first reply item grants deletion when tag (0009,1002) is 1. Any
	 * failure counts as no right and is stored as well.
	 */
	public boolean canDeleteServerInstances() {
		if (hasReadRights)
			return canDeleteInstances;
		else if (lastQuery == null)
			return false;
		else if (!lastQuery.startsWith("dicom:") && !lastQuery.startsWith("sdicom:") && !lastQuery.startsWith("dicom_s:"))
			return false;
		Vector status = null;
		boolean test = false;
		try {
			DicomServiceManager dsm = openAssociation("1.2.826.0.1.3680043.2.526.5.1.4.3");
			if (dsm == null)
				return false;
			String serviceProvider = dsm.getServiceProvider();
			if (serviceProvider != null && serviceProvider.startsWith("DEX")) {
				String passwd = getPassword();
				if (passwd == null)
					passwd = "";
				char[] pw = passwd.toCharArray();
				dsm.queryRights(getLoginName(),pw);
				status = dsm.readServiceObject();
				if (status != null && status.size() > 0) {
					Object so = status.elementAt(0);
					if (so instanceof MessageItem) {
						MessageItem mi = (MessageItem)so;
						test = "1".equals(mi.getString("[0x0009][0x1002]"));
					}
				}
			}
		} catch (Exception e) {
			NCaseUI.trace("DicomListModel","canDeleteServerInstances["+lastQuery+"]"+":"+e,2);
		}
		try {
			closeAssociation();
		} catch (Exception e2) {}
		hasReadRights = true;
		canDeleteInstances = test;
		return canDeleteInstances;
	}
	public void editSelection(String dicomlevel, Hdr changes, String uid, boolean local) throws DicomException {
		editSelection(dicomlevel,changes,uid,local,null);
	}
	/**
	 * Builds the keys from the chosen row line, parsed with the list fields, and the query
	 * parameters: image and series levels use the current study and series, other levels the
	 * patient fields, with the study UID added at STUDY level. Local edits run on a
	 * DicomFileEditor thread; remote edits need the checked provider and finish on an EditListener
	 * thread.
	 */
	public void editSelection(String patlevel, Hdr changed, String imlineRef, boolean edit_local,
		String sourceId) throws DicomException {
		String stdin = changed.toLinesString();
		Hashtable patKeys = new Hashtable();
		if ("IMAGE".equals(patlevel)) {
			patKeys.put("[0x0020][0x000d]",getParameter("[0x0020][0x000d]"));	// study uid
			patKeys.put("[0x0020][0x000e]",getParameter("[0x0020][0x000e]"));	// series uid
			patKeys.put("[0x0008][0x0018]",getFields().getFieldValue(imlineRef,"Image UID").trim());
		} else if ("SERIES".equals(patlevel)) {
			patKeys.put("[0x0020][0x000d]",getParameter("[0x0020][0x000d]"));
			patKeys.put("[0x0020][0x000e]",getFields().getFieldValue(imlineRef,"Series UID").trim());
		} else {
			patKeys.put("[0x0010][0x0020]",getFields().getFieldValue(imlineRef,"Patient ID").trim());
			if ("STUDY".equals(patlevel)) {
				patKeys.put("[0x0020][0x000d]",getFields().getFieldValue(imlineRef,"Study UID").trim());
			}
			// The birth date is normalized before it is sent.
			patKeys.put("[0x0010][0x0030]",NCaseUI.getNormalizedDate(getFields().getFieldValue(imlineRef,"DOB").trim(),null));
			patKeys.put("[0x0010][0x0010]",getFields().getFieldValue(imlineRef,"Patient Name").trim());
			patKeys.put("[0x0010][0x1040]",getFields().getFieldValue(imlineRef,"Patient Address"));
			patKeys.put("[0x0010][0x1000]",getFields().getFieldValue(imlineRef,"Other Patient IDs"));
			patKeys.put("[0x0010][0x1001]","");	// Other Patient Names
			patKeys.put("[0x0010][0x0040]",getFields().getFieldValue(imlineRef,"Sex").trim());
		}
		DicomException de = null;
		try {
			if (edit_local) {
				localEditRequest(patlevel,patKeys,stdin,sourceId);
			} else {
				DicomServiceManager dsm = openAssociation("1.2.826.0.1.3680043.2.526.5.1.4.6",false);
					if (dsm.getServiceProvider().startsWith("DEX")) {
char[] pw = null;
String passwd = getPassword();
if (passwd != null)
	pw = passwd.toCharArray();
		dsm.editHeader(getLoginName(),pw,patlevel,patKeys,stdin,edit_local);
					// the listener reads the results and closes the association
					edListener = new EditListener(this,dsm,this);
					edListener.start();
				// Returns without closing, since the EditListener thread still reads the replies
				// on this association.
				return;
				}
			} 
			} catch (Exception e) {
			NCaseUI.trace("DicomListModel","failure in dlm.editSelection:"+e,2);

				de = new DicomException("DicomListModel.editSelection:"+e);
			}
			// Reached when the provider check fails or the request throws: the association is
			// closed and any error rethrown afterwards.
			try {
				closeAssociation();
			} catch (Exception e2) {}
			if (de != null)
				throw de;
	}
	/**
	 * Packs the level, the change lines and the optional source id into one message item with the
	 * keys each level needs; PATIENT and STUDY carry the patient keys, STUDY adds the study UID,
	 * and SERIES and other levels carry the UIDs down to their own level.
	 */
	private void localEditRequest(String patlevel, Hashtable patKeys, String stdin,
		String sourceId) throws DicomException {
		MessageItem mi = new MessageItem();
		mi.addString("[0x0008][0x0052]",patlevel);
		mi.addString("[0x0007][0x0013]",stdin);
		if (sourceId != null)
			mi.addString("[0x0009][0x4000]",sourceId);
		if ("PATIENT".equals(patlevel)) {
			mi.addString("[0x0010][0x0030]",(String)patKeys.get("[0x0010][0x0030]"));
			mi.addString("[0x0010][0x0010]",(String)patKeys.get("[0x0010][0x0010]"));
			mi.addString("[0x0010][0x1001]",(String)patKeys.get("[0x0010][0x1001]"));
			mi.addString("[0x0010][0x0020]",(String)patKeys.get("[0x0010][0x0020]"));
			mi.addString("[0x0010][0x1000]",(String)patKeys.get("[0x0010][0x1000]"));
		} else if ("STUDY".equals(patlevel)) {
			mi.addString("[0x0010][0x0030]",(String)patKeys.get("[0x0010][0x0030]"));
			mi.addString("[0x0010][0x0010]",(String)patKeys.get("[0x0010][0x0010]"));
			mi.addString("[0x0010][0x1001]",(String)patKeys.get("[0x0010][0x1001]"));
			mi.addString("[0x0010][0x0020]",(String)patKeys.get("[0x0010][0x0020]"));
			mi.addString("[0x0010][0x1000]",(String)patKeys.get("[0x0010][0x1000]"));
			mi.addString("[0x0020][0x000d]",(String)patKeys.get("[0x0020][0x000d]"));
		} else if ("SERIES".equals(patlevel)) {
			mi.addString("[0x0020][0x000d]",(String)patKeys.get("[0x0020][0x000d]"));
			mi.addString("[0x0020][0x000e]",(String)patKeys.get("[0x0020][0x000e]"));
		} else {
			mi.addString("[0x0020][0x000d]",(String)patKeys.get("[0x0020][0x000d]"));
			mi.addString("[0x0020][0x000e]",(String)patKeys.get("[0x0020][0x000e]"));
			mi.addString("[0x0008][0x0018]",(String)patKeys.get("[0x0008][0x0018]"));
		}
		doLocalEdit(mi);
	}
	/**
	 * The editor runs on its own thread with this model registered as its edit listener.
	 */
	private void doLocalEdit(MessageItem mi) {
		DicomFileEditor dfe = new DicomFileEditor(mi,true);
		dfe.addEditListener(this);
		dfe.start();
	}
	public void deleteUID(String dicomlevel, String uid) throws DicomException {
		deleteUID(dicomlevel,uid,null);
	}
	/**
	 * Keys are the UID at the given level plus the current study and series above it; a patient ID
	 * in props overrides the query parameter. The delete request is sent only to the checked
	 * provider.
	 */
	public void deleteUID(String dicomlevel, String uid, Hdr props) throws DicomException {
		Hashtable patKeys = new Hashtable();
		if ("IMAGE".equals(dicomlevel)) {
			patKeys.put("[0x0020][0x000d]",getParameter("[0x0020][0x000d]"));	// study uid
			patKeys.put("[0x0020][0x000e]",getParameter("[0x0020][0x000e]"));	// series uid
			patKeys.put("[0x0008][0x0018]",uid);
		} else if ("SERIES".equals(dicomlevel)) {
			patKeys.put("[0x0020][0x000d]",getParameter("[0x0020][0x000d]"));
			patKeys.put("[0x0020][0x000e]",uid);
		} else
			patKeys.put("[0x0020][0x000d]",uid);
		String pid = getParameter("[0x0010][0x0020]");
		if (props != null)
			pid = props.getString("[0x0010][0x0020]",pid);
		if (pid != null)
			patKeys.put("[0x0010][0x0020]",pid);
		DicomServiceManager dsm = null;
		try {
			dsm = openAssociation("1.2.826.0.1.3680043.2.526.5.1.4.4");
			if (dsm.getServiceProvider().startsWith("DEX")) {
				String passwd = getPassword();
char[] pw = null;
if (passwd != null)
	pw = passwd.toCharArray();
					dsm.deleteUID(getLoginName(),pw,dicomlevel,patKeys);
				dsm.readServiceObject();
			}
		} catch (Exception e) {
			// An exception after the association is opened closes it before it is reported.
			if (dsm != null) closeAssociation(false);
			throw new DicomException("DicomListModel.deleteUID:"+e);
		}
		try {
			closeAssociation();
		} catch (Exception e2) {}
	}
	/**
	 * Adds file system properties for the file URL, the studyRoot, or each configured root,
	 * indexed by position, then the RAID status.
	 */
	private void addLocalDiskProperties(Hdr h) {
		String[] roots;
		if (lastQuery != null && isFileURL(lastQuery)) {
			roots = new String[1];
			roots[0] = lastQuery;
		} else if (studyRoot != null) {
			roots = new String[1];
			roots[0] = studyRoot;
		} else	// can be more roots
			roots = NCaseUI.getLocalStorageRoots();
		for (int i = 0; i < roots.length; i++)
			addFileSystemProperties(h,roots[i],i);
		(new RaidStatus()).addToProps(h);
	}
	public void setStorageRoot(String rtn) {
		studyRoot = rtn;
	}
	/**
	 * Returns the protocol's autoSize value when it is below the image width dimension[0], else
	 * -1. Example: autoSize 512 on a 1024-wide image gives 512, on a 256-wide image -1. A
	 * non-numeric value is traced and gives -1.
	 */
	public static int checkAutoReduce(DataFile df) {
		ProtocolUI ui = new ProtocolUI(df);
		String a = ui.getValue("autoSize");
		if (a != null) {
			try {
				int i = Integer.parseInt(a);
				if (i < df.dimension[0])
					return i;
				else
					return -1;
			} catch (Exception e) {
				NCaseUI.trace("DicomSeriesList","getDataFiles - auto reduce to "+a+">>"+e,2);
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Sets the deletion right directly and marks it known, so no server check follows.
	 */
	public void setCanDeleteInstances(boolean b) {
		canDeleteInstances = b;
		hasReadRights = true;
	}
	/**
	 * True while a remote edit's listener thread is still running.
	 */
	public boolean getEditing() {
		return edListener != null && edListener.isAlive();
	}
	/**
	 * Reads the Study UID column of the row; a blank or missing UID returns false without
	 * contacting the server.
	 */
	public boolean changeStudyStatus(String line, String status) throws DicomException {
		String studyuid = getFields().getFieldValue(line,"Study UID");
		if (studyuid != null && studyuid.trim().length() >= 1)
			return changeStudyUIDStatus(studyuid,status);
		return false;
	}
	public boolean changeStudyUIDStatus(String studyuid, String status) throws DicomException {
		return changeUIDStatus(studyuid,null,status);
	}
	public boolean changeSeriesUIDStatus(String studyuid, String seriesuid, String status) throws DicomException {
		return changeUIDStatus(studyuid,seriesuid,status);
	}
	/**
	 * Sends an N-SET on a private service: a study change sets the study status tag at STUDY
	 * level, a series change sets tag (0100,0410) at SERIES level. The association is released
	 * after success and closed without release after a failed set.
	 */
	protected boolean changeUIDStatus(String studyuid, String seriesuid, String status) throws DicomException {
		DicomServiceManager dsm;
		try {
			dsm = openAssociation("1.2.826.0.1.3680043.2.526.5.1.4.7",false);
		} catch (Exception e) {
			throw new DicomException("changeStudyStatus:Could not open association:"+e);
		}
		if (dsm == null)
			return false;
		Hashtable patKeys = new Hashtable();
		patKeys.put("[0x0020][0x000d]",studyuid);
		if (seriesuid == null) {
			patKeys.put("[0x0008][0x0052]","STUDY");
			patKeys.put("[0x0032][0x000a]",status);
		} else {
			patKeys.put("[0x0020][0x000e]",seriesuid);
			patKeys.put("[0x0008][0x0052]","SERIES");
			patKeys.put("[0x0100][0x0410]",status);
		}
char[] pw = null;
String passwd = getPassword();
if (passwd != null)
	pw = passwd.toCharArray();
		String loginName = getLoginName();
		try {
			dsm.doNSet(loginName,pw,patKeys);
		} catch (Exception e) {
			closeAssociation(false);
			throw new DicomException("changeStudyStatus doNSet:"+e);
		}
		closeAssociation(true);
		return true;
	}
	/**
	 * Column index of Study Status in the current fields, or -1 when no fields are set.
	 */
	public int getStatusField() {
		if (fields == null)
			return -1;
		return fields.getFieldIndex("Study Status");
	}
	/**
	 * Drops the edit listener reference and disposes the service manager before the superclass
	 * cleanup; a null service is absorbed by the catch.
	 */
	public void dispose() {
		edListener = null;
		try {
			myService.dispose();
		} catch (Exception e) {}
		myService = null;
		super.dispose();
	}
	/**
	 * Thread that completes a remote edit: it reads the replies with the model as listener,
	 * releases and closes the association, requeues the query and then sends event 15 carrying the
	 * error text, or null on success. Each step is guarded so a failure does not skip the rest.
	 */
	protected static class EditListener extends Thread {
		private DicomServiceManager sdu;
		private DicomListModel dlm;
		public EditListener(DicomListModel dlm, DicomServiceManager sdu, DicomListModel source) {
			this.sdu = sdu;
			this.dlm = source;
		}
		public void run() {
			String errMsg = null;
			try {
				sdu.readServiceObject(dlm);
			} catch (Exception e3) {
				NCaseUI.trace("DicomListModel","EditListener read results failed: "+e3,3);
				errMsg = e3.toString();
			}
			try {
				sdu.release();
			} catch (Exception e3) {
				NCaseUI.trace("DicomListModel","EditListener release failed: "+e3,3);
			}
			try {						
				dlm.closeAssociation();
			} catch (Exception e2) {}
			try {
				dlm.scheduleQuery();
			} catch (Exception e2) {}
			try {
				dlm.informDataFileListeners(new DataFileEvent(dlm,errMsg,100,
				15,0,0));
			} catch (Exception e3) {
				NCaseUI.trace("DicomListModel","EditListener update:"+e3,3);
			}
		}
		}
}
