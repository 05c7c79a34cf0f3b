/*
 * Runs the shared DICOM association and message logic for both the requesting and the answering
 * side of a connection. Incoming PDUs enter actOnPDU. It keeps association PDUs and per-context
 * reassembly state in the contexts array, and passes each complete message to dicomSOP, which
 * calls the abstract handlers a subclass supplies and then writes the matching response. As
 * requester, associate, the send*Request methods and readServiceObject write command and data set
 * PDVs to the shared stream and read replies until a final status arrives. Partial transfers raise
 * progress events, and a static table of active stores lets a newer store of the same instance
 * abort an older one. The stream, assocPDU and acceptPDU fields are shared by all these paths, so
 * the stream and context slots must be set before any request that reads them.
 */
package ncase.dicom;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.ftp.FTPClient;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DataSource;
import ncase.util.DateUtil;
import ncase.util.DefaultEventRecorder;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.LdapAuthenticator;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;
import ncase.util.UserUtil;

/**
 * Subclasses decide what storing, finding, moving, getting, deleting and editing mean. This base
 * class does the PDU framing, status checks and responses around those decisions, and returning
 * true from its dispatch methods tells the connection owner to close.
 */
public abstract class DicomService implements DicomErrorListener {

	/**
	 * Reason codes that sendAbort writes into byte 3 of an A-ABORT PDU. Within this class, only
	 * ABORT_UNRECOGNIZED_PDU is passed explicitly; the other abort calls here pass 0.
	 */
	public static final int ABORT_NO_REASON = 0;
	public static final int ABORT_UNRECOGNIZED_PDU = 1;
	public static final int ABORT_UNEXPECTED_PDU = 2;
	public static final int ABORT_UNRECOGNIZED_PDU_PARAM = 4;
	public static final int ABORT_UNEXPECTED_PDU_PARAM = 5;
	public static final int ABORT_INVALID_PDU_PARAM = 6;

	/**
	 * DIMSE status values. FAILED is used for failed N-SET, C-FIND and C-GET responses.
	 * SOP_CLASS_NOT_SUPPORTED, PERMISSION_DENIED and CONFIG_ENCODING_ERROR are chosen by
	 * sendNActionResponse.
	 */
	public static final int OK = 0x0000;
	public static final int SOP_CLASS_NOT_SUPPORTED = 0x0122;
	public static final int FAILED = 0xc000;
	public static final int FIND_FAILED = 0xc010;
	public static final int FIND_NO_STUDY_UID = 0xc100;
	public static final int FIND_NO_STUDY = 0xc200;
	public static final int FIND_NO_SERIES_UID = 0xc210;
	public static final int CONFIG_ENCODING_ERROR = 0xc400;
	public static final int PERMISSION_DENIED = 0xc500;
	public static final int SEND_ERROR = 0xc600;

	protected String studyRoot=null;
    /**
     * One-shot error text: getErrorComment returns it and resets it to null, so a message set by a
     * handler reaches at most one response.
     */
    private String lastError=null;
	public String GE_ENTEGRA_UID="1.2.840.113619.6.112";
	public String MERGE_EFILM="1.2.804.114118.3";

	/**
	 * Read from configuration once per instance. When true, checkAssociation runs digest checks
	 * for callers that have no configured data source, and every successful user validation also
	 * registers a session response for the peer's address.
	 */
	protected boolean digestEnabled =
		NCaseUI.getBoolean("dicomservice.digestenabled", false);

    /**
     * The single connection used for every read and write. Null means closed or not yet attached,
     * and most response writers return silently when it is null.
     */
    protected DicomStream stream;
    /**
     * Only read in this class: while it is true, the C-FIND path writes no failure response and no
     * abort to the peer.
     */
    protected boolean streamWasClosed;
	private boolean debug = false;
    /**
     * Indexed by presentation context id. Each slot holds the DicomMessage that reassembles PDVs
     * for that context. There are 256 slots so that any one-byte context id fits, and a send
     * method using an empty slot has no AE titles to work with.
     */
    protected DicomMessage[] contexts;

    /**
     * The most recent A-ASSOCIATE-RQ, either received or set by a caller. It seeds a context slot
     * that first sees P-DATA, supplies AE titles to progress events and sendAbort(int), and is the
     * fallback for finding a presentation id in sendStoreRequest.
     */
    protected DicomPDU assocPDU;
	/**
	 * The A-ASSOCIATE-AC for this connection: read from the peer in associate, or built locally by
	 * replyToAssociation. sendStoreRequest checks its presentation ids against it before storing.
	 */
	protected DicomPDU acceptPDU = null;

	private DicomStoreListener manager;

	/**
	 * Zero until associate copies it from the peer's accept. sendStoreRequest falls back to the
	 * message's own value when it is still zero, and uses it to size each data PDV.
	 */
	private int maxPduLength = 0;
	protected InetAddress myAddress, hisAddress;
	private ReportGenerator reportGenerator;

	/**
	 * Shared by every service in the JVM, keyed by SOP instance UID, with the service currently
	 * receiving that instance as the value. Entries are added in partialSOP and removed in
	 * dicomSOP once the store has been answered.
	 */
	private static final Hashtable activeStores = new Hashtable();

	/**
	 * Kept non-negative by setMaxResults; checkAssociation sets it from the caller's "maxq"
	 * service option.
	 */
	protected int maxQueryResults = 0;
    protected String serviceUID;
   	protected long startTime;
	protected boolean allowDelete = false;
	/**
	 * Defaults from configuration but is forced to false by initService or doCompress when the JVM
	 * cannot gzip.
	 */
	protected boolean doGzip =
		NCaseUI.getBoolean("DicomCache.gzip", true);
	protected boolean doPart10 = false;
	protected String part10Syntax= "1.2.840.10008.1.2.1";
	/**
	 * Static, so the warning throttle is shared by all instances. The test uses the value before
	 * the increment, so warnings are traced on calls 1, 101, 201 and so on.
	 */
	protected static int gzipWarnings = 0;
 /**
  * Creates an inactive Service with no stream.
  *
  */
   	public DicomService() {
    	// Without a stream, only local work such as localStoreRequest is useful until a stream is
    	// attached elsewhere.
    	initService();
	}
 /**
  * Creates an active Service with a stream.
  *
  * @param stream the stream used as the communication media
  */
    public DicomService(DicomStream stream) {
    	this.stream = stream;
    	initService();
    }

	/**
	 * Both constructors call this, so every instance starts with an empty 256-slot context table,
	 * its own unique id for toString, and a gzip flag that matches what the JVM can actually do.
	 */
	protected void initService() {
    	contexts = new DicomMessage[256];
    	serviceUID = DicomDict.uniqueInstanceID(this);
    	startTime = System.currentTimeMillis();
		if (doGzip && !NCaseUI.jvmSupportsGZip()) {
			// Example: the first failing instance sees gzipWarnings 0, traces the message with the
			// value 1, and stores 1. The next 99 instances stay silent, and the one that sees 100
			// traces again.
			if ((gzipWarnings++%100) == 0) {
				NCaseUI.trace("DicomService",
					"Warning this JVM does not GZIP["+gzipWarnings+"]",3);
			}
			doGzip = false;
		}
	}
 /**
  * Turn on internal PDU level dumping.
  *
  * @param flag true if debug mode is on
  */
    public void setDebug(boolean flag) {
    	debug = flag;
    }

	public void allowDeleteAllUsers(boolean b) { allowDelete = b; }
	public void setAcceptPDU(DicomPDU pdu) { acceptPDU = pdu; }
	/**
	 * The same throttled warning as initService. Asking for compression on a JVM without gzip
	 * leaves doGzip false instead of true.
	 */
	public void doCompress(boolean b) {
		if (b && !NCaseUI.jvmSupportsGZip()) {
			if ((gzipWarnings++%100) == 0) {
				NCaseUI.trace("DicomService",
					"Warning this JVM does not compress["+gzipWarnings+"]",3);
			}
			this.doGzip = false;
		} else {
			this.doGzip = b;
		}
	}
	public void writePart10Files(boolean b) { doPart10 = b; }
	public void setPart10Syntax(String p10Syntax) {part10Syntax=p10Syntax;}

 /**
  * The state of the debug info.
  *
  * @return flag true if debug mode is on
  */
    public boolean getDebug() {
    	return debug;
    }
 /**
  * Listen on this Service for store actions which are to be sent
  * on to the appropriate storage manager
  *
  * @param manager the storage manager that will receive the data
  */
    public void addStoreListener(DicomStoreListener manager) {
    	this.manager = manager;
    }
 /**
  * Get the store manager which is listening to this Service
  *
  * return DicomStoreListener the manager
  */
  	public DicomStoreListener getStoreListener() {
		return this.manager;
	}
/**
 * Release all resources held.
 *
 */
	public void dispose() {
		if (reportGenerator != null) {
			reportGenerator.close();
			reportGenerator = null;
		}
		studyRoot = null;
		stream = null;
		contexts = null;
		manager = null;
		myAddress = null;
		hisAddress = null;
		assocPDU = null;
	}
/**
 * set the max number of results in a query list
 *
 */
   	public void setMaxResults(int val) {
		// Example: setMaxResults(50) stores 50, while setMaxResults(0) or setMaxResults(-5) stores
		// 0.
		if (val > 0) {
    		maxQueryResults = val;
    	} else {
    		maxQueryResults = 0;
    	}
    }
/**
 * simply remember this PDU.
 *
 */
    public void setAssociationPDU(DicomPDU pdu) {
    	assocPDU = pdu;
    }

/**
 * This is the main service workhorse. Input stream read here.
 *
 * Return false means do nothing, true means close this connection.
 *
 * @param pdu the current PDU to act on
 * @param disconnect true(default) is it's okay to disconnect
 * @return flag true not to send another message
 */
    public boolean actOnPDU(DicomPDU pdu, boolean disconnect)
    	throws DicomException {
    	// The PDU's presentation id picks the contexts slot. An id outside 0..255 throws
    	// ArrayIndexOutOfBoundsException wherever the slot is indexed, which the first two cases
    	// turn into DicomException.
    	int id = pdu.getPresentationId();
		if (debug) {
			System.out.println("DicomService actOnPDU = "+pdu);
		}
    	// PDU types handled: 1 A-ASSOCIATE-RQ, 2 A-ASSOCIATE-AC, 4 P-DATA-TF, 5 A-RELEASE-RQ, 6
    	// A-RELEASE-RP. Any other type, including reject and abort, falls through and returns
    	// false, so the caller keeps reading.
    	switch(pdu.PDUType) {
		case 1: // A-ASSOCIATE-RQ
    		assocPDU = pdu;
    		// Zero accepts the association. Any other value is passed to replyToAssociation as the
    		// reject reason, which writes it into byte 3 of the A-ASSOCIATE-RJ.
    		int status = checkAssociation(pdu);
    		if (status == 0) {
    			try {
    				contexts[id] = new DicomMessage(pdu, debug);
    			} catch(Exception e) {
    				throw new DicomException("DicomService:"+
    					"DicomPDU Associate Request: bad id");
    			}
    			// Sends the A-ASSOCIATE-AC, which also records acceptPDU. The method then returns
    			// false so the caller goes on to read P-DATA.
    			replyToAssociation(pdu, false, 0, disconnect);
    		} else {
    			try {
    				// Clearing the slot ensures a rejected association leaves no message behind.
    				// Write failures during rejection are ignored because the connection is closed
    				// anyway by returning true.
    				contexts[id] = null;
    				replyToAssociation(pdu, true, status, disconnect);
    			} catch (Exception e) {}
    			return true;
    		}
    		break;
		case 2: // A-ASSOCIATE-AC
    		try {
    			// The accept does not repeat what was proposed, so the requested contexts are
    			// taken from the stored request. If that is missing, they come from the message
    			// already in this slot; if neither exists, the accept is still stored, but without
    			// request contexts.
    			Vector oldContexts = null;
    			if (assocPDU != null) {
    				oldContexts = assocPDU.getRQContexts();
    			} else {
    				try {
	    				DicomMessage myMsg = contexts[id];
						oldContexts =
							myMsg.getAssociationPDU().getRQContexts();
    				} catch(Exception ee) {
						NCaseUI.trace("DicomService",
							"actOnPDU accept pdu on different association?",3);
    				}
    			}
    			contexts[id] =  new DicomMessage(pdu, debug);
				if (oldContexts != null) {
    				//bring the old (request) contexts over to the new reply
					contexts[id].getAssociationPDU().setContexts(oldContexts);
				}
    		} catch(Exception e) {
    			throw new DicomException("DicomService: Associate Ack: bad id");
    		}
    		return false;
		// P-DATA: a slot seen for the first time is seeded from assocPDU. The presentation id is
		// set again on every PDU because one message may be reused across PDUs.
		case 4: // P-DATA-TF

        	try {
    			if (contexts[id] == null) {
    				contexts[id] = new DicomMessage(assocPDU, debug);
    			}
    			contexts[id].setPresentationId(pdu.getPresentationId());
    		} catch(Exception e) {
    			if (debug) {
    				System.out.println("DicomService setPresentationId:"+e);
    			}
    			throw new DicomException("DicomService: "+
						"setPresentationId:"+e);
        	}

    		try {
    			contexts[id].addPDVs(pdu.getPDVs());
    		} catch(Exception e) {
    			if (debug) {
    				System.out.println("DicomService addPDVS:"+e);
    			}
    			throw new DicomException("DicomService: addPDVs:"+e);
    		}

			if (debug)
    		System.out.println("DicomService check SOP = "+contexts[id]);
    		DicomMessage message = contexts[id];

    		// A message is complete once both its command and any announced data set have arrived.
    		// Until then, each PDU only updates the progress display.
    		if (message.completeSOP()) {
				if (debug) {
    			System.out.println("DicomService has SOP");
    			}
    			int svcId = message.getServiceMessage().getCommandField();
    			// C-FIND-RSP, C-MOVE-RSP, N-SET-RSP
    			if (svcId == 0x8020 ||
    				svcId == 0x8021 ||
    				svcId == 0x8120) {
    				int rspStatus = message.getServiceMessage().getShort(
						"[0x0000][0x0900]");
    				contexts[id].clearSOP();
    				if (rspStatus != 0) {
    					return false;
    				} else {
    					return true;
    				}
    			}
    			// Any other complete message is handled and answered by dicomSOP, whose return
    			// value decides whether the connection closes.
    			return this.dicomSOP(message);
			} else {
				partialSOP(message);
			}
			break;
		case 5: // A-RELEASE-RQ
			// Order matters: the subclass release hook runs first, then the A-RELEASE-RP is
			// written, then the thread pauses so the peer can read the reply before the caller
			// closes the socket.
			release();
			if (debug) {
				System.out.println("DicomService: received release rq\n"+pdu);
			}
			replyToAssociation(pdu, false, 0, disconnect);
			if (debug) {
				System.out.println("DicomService: sent release rp");
			}
			// The delay defaults to 500 ms. A configured DicomService.disconnectDelay replaces it
			// only when positive, so 0 or a negative value still waits 500 ms, while 2000 waits
			// two seconds.
			int wait = 500;
			int defaultWait=NCaseUI.getInteger("DicomService.disconnectDelay", wait);
			if (defaultWait > 0) {
				if (debug) {
					System.out.println("DicomService: Disconnect delay msecs="+
						defaultWait);
				}
				wait = defaultWait;
			}
			try { Thread.sleep(wait);
			} catch(Exception e) {}
			if (debug) {
				System.out.println("DicomService: close after release rp");
			}
			return true;
		case 6: // A-RELEASE-RP
    		return true;
    	default:
    	}
    	return false;
    }

    /**
     * Nulls the field after closing, so a later close() sees no stream and returns without sending
     * anything.
     */
    public void waitForReleaseResponse() {
    	waitForReleaseResponse(stream);
		stream = null;
    }

    public void waitForReleaseResponse(DicomStream stream) {
		if (debug) {
    		System.out.println("DicomService wait for release...");
    	}
    	try {
	    	// Reads exactly one PDU and closes the stream whatever happens. An exception whose
	    	// text contains "eof" is treated as the peer having hung up and is not traced.
	    	DicomPDU pdu = new DicomPDU(stream);
	    	if (pdu.PDUType != 6) {
	    		NCaseUI.trace("DicomService",
					"waitForReleaseResponse got unexpected PDU "+pdu.PDUType,2);
			} else {
				if (debug) {System.out.println("DicomService released OK");}
			}
    	} catch(Exception e) {
    		if (e.toString().indexOf("eof") < 0) {
				NCaseUI.trace("DicomService",
					"waitForReleaseResponse unexpected result:"+e,2);
    		}
    	}
    	try {stream.close();} catch(Exception e) {}
    }
/**
 * A store in the middle of happening (prolly)
 *
 */
	public void partialSOP(DicomMessage m)
		throws DicomException {
		// Turns a partly received message into a progress percentage for the UI. Only Z-GET-RSP,
		// C-STORE-RQ and C-GET-RSP messages produce events, and all failures end quietly because
		// progress must never stop a transfer.
		if (debug) {System.out.println("Partial sop @ "+m.size());}
		int notifyMsgs=0;
		int msgType = 0;
		// A message whose command is not yet parseable yields no event.
		try {
			msgType = m.getServiceMessage().getCommandField();
		} catch(Exception e) {return;
		} if (debug) {
			System.out.println("Partial sop is 0x"+Integer.toHexString(msgType));
		}
		if (msgType == 0x8f10)  { // Z-GET-RSP
			// For Z-GET-RSP, the first 512 bytes are enough to read the expected total size, an
			// int at [0x0021][0x0000]. A missing or non-positive size produces no event.
			MessageItem part = m.getPartialMessage(512);
			if (part == null) { return; }
			int sz = part.getInt("[0x0021][0x0000]");
			if (sz <= 0) {return;}
			// Example: 300000 bytes received of an expected 1000000 gives 30. Values of 100 or
			// more are capped at 99 so that only completion reports 100.
			int w = (m.size() * 100) / sz;
			if (w >= 100) {w = 99;}
			if (assocPDU != null) {
			NCaseUI.storeEvent(
				new DataFileEvent(
					part.getUID("[0x0020][0x000d]"),
					part.getUID("[0x0020][0x000e]"),
					part.getUID("[0x0008][0x0018]"),
					w, part, assocPDU.getCallingAE(),
					assocPDU.getCalledAE(), this));
			} else {
			NCaseUI.storeEvent(
				new DataFileEvent(
					part.getUID("[0x0020][0x000d]"),
					part.getUID("[0x0020][0x000e]"),
					part.getUID("[0x0008][0x0018]"),
					w, part, null,
					null, this));
			}
			return;
		} else if (msgType != 0x0001 && // C-STORE-RQ
			msgType != 0x8010) { return; } // C-GET-RSP
		// Other types parse up to 8192 bytes of the data set to reach the image attributes used
		// below.
		MessageItem part = m.getPartialMessage(8192);
		if (part == null) { return; }
		String iuid = part.getUID("[0x0008][0x0018]");
		if (iuid == null) { return; }
		// Only incoming C-STORE-RQ takes part in duplicate detection. Dead entries are pruned
		// first. If another live service is storing the same instance UID, its listener is told to
		// abort, and then this service takes over the entry.
		if (msgType == 0x0001) {
			clearActiveStores();
			DicomService oldGuy = (DicomService) activeStores.get(iuid);
			if (oldGuy != null && oldGuy != this) {
				DicomStoreListener guy = oldGuy.getStoreListener();
				if (guy instanceof java.lang.Thread && ((Thread)guy).isAlive()) {
					guy.abortStoreOfSOP(
						iuid,
						"SOP["+iuid+" is being stored by another process<"+
						oldGuy+">");
					NCaseUI.trace("DicomCacheService",
						"SOP["+iuid+"] was being stored by "+oldGuy,3);
				}
			}
			activeStores.put(iuid, this);
		}
		int numFrames = 0;
		// The frame count defaults to 1 when number of frames [0x0028][0x0008] is absent or
		// unparseable.
		int sz = 1;
		try {
			String h = part.getString("[0x0028][0x0008]");
			if (h != null) {
				sz =  Integer.parseInt(h.trim());
			}
		} catch(Exception e) {}

		// columns * rows * frames
		sz = part.getShort("[0x0028][0x0011]") *
			part.getShort("[0x0028][0x0010]") * sz;
		// The pixel estimate is scaled by photometric interpretation. Example: 512 x 512 x 1 frame
		// MONOCHROME2 with more than 8 bits allocated gives 262144 x 2 = 524288 bytes, and RGB of
		// the same size gives 786432. The YBR divisors are applied as written.
		String uncompressedPhotometric = part.getString("[0x0028][0x0004]");
		String snippet = null;
		if (uncompressedPhotometric != null) {
			snippet = uncompressedPhotometric.trim();
			if (snippet.startsWith("MONOCHROME")) {
				if (part.getShort("[0x0028][0x0100]") > 8) { sz *= 2; }
			} else {
				if ("RGB".equals(snippet) ||
					"CMYK".equals(snippet) ||
					"HSV".equals(snippet)) { sz *= 3;
				} else if ("YBR_FULL".equals(snippet) ||
					"YBR_FULL_422".equals(snippet) ||
					"YBR_PARTIAL_422".equals(snippet)) { sz /= 5;
				} else if ("YBR_PARTIAL_420".equals(snippet)) { sz /= 20;
				}
			}
		}
		// Adds 8192 bytes for the header allowance. Example: 266240 bytes received of 524288 +
		// 8192 = 532480 gives 50.0. The result is kept between 2 and 99 so a started store always
		// shows movement but never claims completion.
		double w = (m.size() * 100.0) / (sz + 8192);
		if (w >= 100.0) { w = 99.0;
		} else if (w < 2.0) { w = 2.0; }
		// Without a stored association request, the event carries null AE titles.
		if (assocPDU != null) {
		NCaseUI.storeEvent(new DataFileEvent(
				part.getUID("[0x0020][0x000d]"),
				part.getUID("[0x0020][0x000e]"),
				iuid,
				(int) w, part, assocPDU.getCallingAE(),
				assocPDU.getCalledAE(), this));
		} else {
		NCaseUI.storeEvent(new DataFileEvent(
				part.getUID("[0x0020][0x000d]"),
				part.getUID("[0x0020][0x000e]"),
				iuid,
				(int) w, part, null,
				null, this));
		}
		return;
	}

/**
 * Get the current DicomMessage of the current presentation context
 *
 * @param id presentationId
 * @return DicomMessage the current DicomMessage of that context
 */
 	public DicomMessage getDicomMessage(int id) {return contexts[id];}
/**
 * Set the current DicomContext of the presentation context for this PDU
 *
 * @param id presentationId
 * @param pdu the context to be set
 */
	public void setContext(int id, DicomPDU pdu) {
		// The send*Request methods read AE titles and presentation ids from contexts[id], so a
		// slot must be filled here or by actOnPDU before sending on that id.
		contexts[id] = new DicomMessage(pdu, debug);
	}
/**
 * send an associate pdu.
 *
 * @param pdu the associaton PDU
 * @return boolean true(default) if an error occures
 */
    public boolean associate(DicomPDU pdu) {
    	// Note the inverted result: false means accepted, true means write failure, read failure,
    	// rejection or any unexpected reply. The context slots are not filled here.
    	try {
    		pdu.writePDU(stream);
    	} catch(DicomException e) {
			NCaseUI.trace("DicomService",
				"associate write Exception: "+e,2);
    		return true;
    	}
		if (debug)
			System.out.println("OUT >>"+pdu.toString());

    	try {
    		pdu = new DicomPDU(stream);
    	} catch(Exception e) {
			NCaseUI.trace("DicomService",
				"associate read Exception: "+e,2);
    		return true;
   		}
    	// On acceptance, the peer's maximum PDU length and the accept PDU are kept;
    	// sendStoreRequest uses both later.
    	if (pdu.PDUType == 2) { // A-ASSOCIATE-AC
    		maxPduLength = pdu.getMaxPDU();
			if (debug)
    		System.out.println("Association Accepted: IN"+
    			"["+maxPduLength+"] "+">>"+pdu.toString());
    		acceptPDU = pdu;
    		return false;
    	} else if (pdu.PDUType == 3) { // A-ASSOCIATE-RJ
			if (debug)
				System.out.println("Association Rejected:"+pdu.toString());
			return true;
 		}
 		return true;
    }

	public int getMaxPduLength() {return maxPduLength;}

	public Vector readServiceObject(DicomPDU pdu)
		throws DicomException {
		// Releases the association after reading, as the overload does when disconnect is true.
		return readServiceObject(pdu, true);
	}

/**
 * This is the main response action routine.
 * Input stream read here for the object.
 *
 * @param inpdu the initialization PDU
 * @param disconnect true to release the association when done
 * @exception DicomException when something goes wrong
 * @return Vector the vector containing the object
 */
	public Vector readServiceObject(DicomPDU inpdu, boolean disconnect)
		throws DicomException {
		if (debug) {
				NCaseUI.trace("DicomService","readServiceObject...",99);
		}
		DicomPDU pdu = null;
    	// The release request at the end always uses context slot 1 for its AE titles, so slot 1
    	// must be filled when disconnect is true.
    	int id = 1;
    	Vector v = new Vector();
    	// One message, built from inpdu, reassembles every response on this association in turn;
    	// clearSOP empties it between responses.
    	DicomMessage m = new DicomMessage(inpdu, debug);

		while(true) {
			try {
				// A failed read, including the peer closing, ends the loop normally and returns
				// what was collected.
				pdu = new DicomPDU(stream);
				if (debug) {
   					System.out.println("IN  >>"+pdu.toString());
				}
			} catch(Exception e) {
					NCaseUI.trace("DicomService",
						"readServiceObject: End of Stream = "+e,2);
					break;
			}
			if (pdu.PDUType == 4) { // P-DATA-TF
				m.addPDVs(pdu.getPDVs());
				if (m.completeSOP()) {
					MessageItem item = null;
					item = m.getObjectMessage();
    				int svcId = m.getServiceMessage().getCommandField();
					if (item != null) {
						// Every data set returned, for example each C-FIND match or retrieved
						// object, is collected in arrival order.
						v.addElement(item);
						if (svcId == 0x8010 ||
							svcId == 0x8f10) {
							// Retrieved objects (C-GET-RSP or Z-GET-RSP) raise a 100 percent event
							// with event id 9 and the study, series and instance UIDs.
							NCaseUI.storeEvent(
								new DataFileEvent(
								9,
								item.getUID("[0x0020][0x000d]"),
								item.getUID("[0x0020][0x000e]"),
								item.getUID("[0x0008][0x0018]"),
								100));
						}
					}
					// For these response types the status decides the loop. 0 ends it, 0xff00 and
					// 0xff01 keep reading, and anything else is traced and thrown. A complete
					// message of any type not listed here is cleared, and reading continues.
					if (svcId == 0x8020 ||
						svcId == 0x8010 ||
						svcId == 0x8f10 ||
						svcId == 0x8001 ||
						svcId == 0x8130 ||
						svcId == 0x8021 ||
						svcId == 0x8120) {
						int status = m.getServiceMessage().getShort(
							"[0x0000][0x0900]");
						if (status != 0 &&
							status != 0xff00 &&
							status != 0xff01) {
						NCaseUI.trace("DicomService",
							"readServiceObject SOP Error status = 0x"+
								Integer.toHexString(status)+
								" From "+inpdu.getCalledAE()+
								" To "+inpdu.getCallingAE()+
								" In response type 0x"+
								Integer.toHexString(svcId),
								2);
							throw new DicomException(
								"readServiceObject SOP status = 0x"+
									Integer.toHexString(status));
						}
						// pending statuses keep reading
						if (status != 0xff00 && status != 0xff01) {
							break;
						}
					} else if (svcId == 0x8030) { // C-ECHO-RSP
						break;
					}
					// Empties the reassembly state so the next response on the same association
					// starts fresh.
					m.clearSOP();
				} else {
					try {
						partialSOP(m);
					} catch(Exception e) {}
				}
				continue;
			} else {
				NCaseUI.trace("DicomService",
					"readServiceObject: Unexpected pdu type = "+
					pdu.PDUType,2);
				// Any PDU other than P-DATA, such as an abort or a release, ends the loop without
				// an exception.
				break;
			}

        }
		if (debug) {
				NCaseUI.trace("DicomService",
				"readServiceObject Done, disconnect="+disconnect,99);
		}
    	if (disconnect) {
    		// Releasing closes and nulls the stream through waitForReleaseResponse, so this
    		// service cannot send again afterwards.
    		sendReleaseRequest(id);
    		waitForReleaseResponse();
			if (debug) {
				NCaseUI.trace("DicomService",
				"readServiceObject disconnected",99);
			}
		}
    	return v;
    }

/**
 * initiate a release.
 */
	public void sendReleaseRequest(int id)
    	throws DicomException {
    	// Requires an open stream, and contexts[id] must hold a message because its AE titles fill
    	// the A-RELEASE-RQ.
    	if (stream == null) {
    		throw new DicomException("sendReleaseRequest: null stream");
    	}
        try {
        	// If the timeout cannot be set, the release is still sent and only a warning is
        	// traced.
        	stream.setTimeout(10000);
        } catch(Exception e) {
			NCaseUI.trace("DicomService",
				"sendReleaseRequest timeout is potentially infinite:"+e,3);
        } //Don't wait for a release response forever

      	DicomMessage m = contexts[id];
    	DicomPDU pdu = new DicomPDU(5,
    		m.getCallingAE(), m.getCalledAE());

    	pdu.writePDU(stream);
		if (debug) {
			System.out.println("SendRelReq ( "+m.getCalledAE()+
			"->"+m.getCallingAE()+" ) >>"+pdu.toString());
		}
	}

    /**
     * The overloads without an id use context slot 1, and the one without a flag also sends a
     * release request.
     */
    public void close(boolean release) {
        close(1, release);
    }

    public void close() {
        close(1, true);
    }

    public void close(int id) {
        close(id, true);
    }

    public void close(int id, boolean release) {
    	// Release errors and close errors are ignored, and the field is nulled, so a second close
    	// is a no-op.
    	if (stream == null) { return; }
    	if (release) {
    		try {sendReleaseRequest(id);
    		} catch(Exception e) {}
    	}
    	try {
    		stream.close();
    	} catch(Exception e) {}
    	stream = null;
    }

/**
 * send a C-FIND PDU.
 *
 * @param id the current PDU presentation context id
 * @param patientId the patient id
 * @param patientName the patient name
 * @param studyDate the study date
 * @param studyId the study id
 * @param studyUid the study uid
 * @param seriesUid the series uid
 * @param queryLevel 0 patient, 1 study, 2 series, 3 image; negative to derive it
 * @param patientRoot true for the patient root model
 * @param extraAttributes additional attribute required
 * @exception DicomException when something goes wrong
 */
	public void sendFindRequest(
		int id,
		String patientId,
		String patientName,
		String studyDate,
		String studyId,
		String studyUid,
		String seriesUid,
		int queryLevel,
		boolean patientRoot,
		Hashtable extraAttributes)
		throws DicomException {

		// A negative level is inferred from the keys. An exact study id or study UID gives 2
		// (series). Otherwise an exact patient id, any study key, or the study-root model gives 1
		// (study). Only a patient-root query with no exact keys gives 0. Example: studyUid "1.2.3"
		// gives 2, while studyId "*" gives 1.
		if (queryLevel < 0) {
			if ((studyId != null && studyId.indexOf("*") < 0) ||
				(studyUid != null && studyUid.indexOf("*") < 0)) {
				queryLevel = 2;
			} else {
				if ((patientId != null && patientId.indexOf("*") < 0) ||
					studyId != null ||
					studyUid != null ||
					!patientRoot) {
					queryLevel = 1;
				} else {
					queryLevel = 0;
				}
			}
		}

		// Logs the chosen level only. Levels outside 0..3 are still accepted and are built as
		// series queries by the default branch below.
		switch(queryLevel) {
		case 0:
			if (debug) System.out.println("Find at PATIENT level");
			break;
		case 1:
			if (debug) System.out.println("Find at STUDY level");
			break;
		case 2:
			if (debug) System.out.println("Find at SERIES level");
			break;
		case 3:
			if (debug) System.out.println("Find at IMAGE level");
		}

    	DicomMessage m = contexts[id];

    	MessageItem item;
    	item = new MessageItem();
			// Patient level, or patientRoot true, uses the Patient Root C-FIND class; study,
			// series or image level with patientRoot false uses the Study Root class.
			if (queryLevel == 0) {
    			item.addString("[0x0000][0x0002]",
					"1.2.840.10008.5.1.4.1.2.1.1");
			} else {
				if (patientRoot) {
    				item.addString("[0x0000][0x0002]",
						"1.2.840.10008.5.1.4.1.2.1.1");
				} else {
    				item.addString("[0x0000][0x0002]",
						"1.2.840.10008.5.1.4.1.2.2.1");
				}
			}
    	// Message id 1, priority 0, and data set type 0x102. Any value other than 0x0101 tells the
    	// peer that an identifier data set follows this command.
    	item.addShort("[0x0000][0x0100]", 0x0020); // C-FIND-RQ
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0700]", 0);
    	item.addShort("[0x0000][0x0800]", 0x102);
    	DicomPDU pdu = new DicomPdvPDU(m.getCallingAE(),
    		m.getCalledAE(), m.getPresentationId(), item);

		if (debug) {
			System.out.println("QUERY to "+m.getCalledAE() +" from "+
					m.getCallingAE()+" ="+m.getPresentationId());
			System.out.println("QUERY is.....\n"+item.toString());
		}
    	pdu.writePDU(stream);

  		if (debug) {
			System.out.println("OUT >>"+pdu.toString());
		}
		String dn;
    	MessageItem qItem = new MessageItem();

    	// Caller extras go first. An empty value or the text "null" becomes a zero-length element,
    	// which asks the peer to return that attribute. The loop ends when nextElement throws past
    	// the last entry, and the catch swallows it.
    	if (extraAttributes != null) {
    		Enumeration keys = extraAttributes.keys();
    		Enumeration values = extraAttributes.elements();
    		try {
    		while (true) {
    			dn = (String) keys.nextElement();
    			String dv = (String) values.nextElement();
				if (dv.length() < 1 || dv.equals("null")) {
					qItem.putValue(dn, new byte[0]);
				} else {
					qItem.addString(dn, dv);
				}
    		}
    		} catch(Exception e) {}
    	}
	// An empty patient id is requested only at patient and study levels; series and image queries
	// omit it unless a value was given.
	if (patientId != null) {
		qItem.addString("[0x0010][0x0020]", patientId);
	} else if (queryLevel < 2) {
		qItem.putValue("[0x0010][0x0020]", new byte[0]);
	}

		// Each level adds its own query/retrieve level keyword and matching or return keys. The
		// default branch handles level 2 and any other unexpected value as SERIES.
		switch(queryLevel) {
		case 0:
    			qItem.addString("[0x0008][0x0052]","PATIENT");
				if (patientName != null) {
					qItem.addString("[0x0010][0x0010]", patientName);
				} else {
					qItem.putValue("[0x0010][0x0010]", new byte[0]);
				}
				// Unlike the study level, a patient-level query sends the study date only when it
				// has more than one character and never asks for it empty.
				if (studyDate != null && studyDate.length() > 1) {
					qItem.addString("[0x0008][0x0020]", studyDate);
				}
				break;
			case 1:
    			qItem.addString("[0x0008][0x0052]","STUDY");
				if (studyDate != null) {
    				qItem.addString("[0x0008][0x0020]", studyDate);
    			} else {
    				qItem.putValue("[0x0008][0x0020]", new byte[0]);
    			}
    			// At study level, the patient name key is added only when the patient id cannot
    			// identify the patient exactly: study-root model, or a patient id that is null,
    			// empty or contains a wildcard.
    			if (!patientRoot || patientId == null ||
					patientId.indexOf("*") >= 0 || patientId.length() < 1) {
    				if (patientName != null) {
	    				qItem.addString("[0x0010][0x0010]", patientName);
    				} else {
	    				qItem.putValue("[0x0010][0x0010]", new byte[0]);
    				}
    			}
    			if (studyUid != null) {
    				qItem.addString("[0x0020][0x000d]", studyUid);
    			} else {
    				qItem.putValue("[0x0020][0x000d]", new byte[0]);
    			}
    			if (studyId != null) {
    				qItem.addString("[0x0020][0x0010]", studyId);
    			} else {
    				qItem.putValue("[0x0020][0x0010]", new byte[0]);
    			}
				break;
			case 3:
    			qItem.addString("[0x0008][0x0052]","IMAGE");
    			qItem.addString("[0x0020][0x000d]", studyUid);
    			if (seriesUid != null) {
    				qItem.addString("[0x0020][0x000e]", seriesUid);
    			} else {
    				qItem.putValue("[0x0020][0x000e]", new byte[0]);
    			}
   				qItem.putValue("[0x0020][0x0013]", new byte[0]);
   				qItem.putValue("[0x0008][0x0018]", new byte[0]);
   				qItem.putValue("[0x0028][0x0010]", new byte[0]);
   				qItem.putValue("[0x0028][0x0011]", new byte[0]);
   				qItem.putValue("[0x0028][0x0008]", new byte[0]);
				break;
			default:
    			qItem.addString("[0x0008][0x0052]","SERIES");
    			if (studyUid != null) {
    				qItem.addString("[0x0020][0x000d]", studyUid);
    			} else {
    				qItem.putValue("[0x0020][0x000d]", new byte[0]);
    			}
				// Modality is requested empty unless the caller passed its own modality key in
				// extraAttributes.
				if (extraAttributes == null ||
					extraAttributes.get("[0x0008][0x0060]") == null) {
    				qItem.putValue("[0x0008][0x0060]", new byte[0]);
				}
   				qItem.putValue("[0x0020][0x000e]", new byte[0]);
   				qItem.putValue("[0x0008][0x103e]", new byte[0]);
				break;
			}
			// A per-AE property such as DicomService[PACS1].FindWithGroupLengths overrides the
			// global one, which defaults to true. When the result is false, group length elements
			// are stripped before sending.
			if (!NCaseUI.getBoolean("DicomService["+m.getCalledAE()+"].FindWithGroupLengths",
				NCaseUI.getBoolean("DicomService.FindWithGroupLengths", true))) {
				if (debug) { System.out.println("DicomService send find request to "+
					m.getCalledAE()+" without group lengths");
				}
				qItem.removeGroupLengths();
			}
    		pdu =
    			new DicomPdvPDU(m.getCallingAE(),
    			m.getCalledAE(), m.getPresentationId(),
    			qItem);
			// The identifier is always sent as a single PDV. The existing comments treat this byte
			// as the last-packet flag; 0x02 marks the final fragment of a data set.
			pdu.data[5] = (byte) 0x02; //Last packet always

			pdu.writePDU(stream);
			if (debug) {
				System.out.println("QUERY sent ok =\n"+qItem.toString());
				System.out.println("OUT >>"+pdu.toString());
			}
		}

	public void sendGetRequest(int presentationId,
			String patientId, String studyUid, String seriesUid,
			boolean patientLevel) throws DicomException {
		sendGetRequest(presentationId, patientId, studyUid, seriesUid, null, patientLevel, null);
	}

	public void sendGetRequest(int presentationId,
			String patientId, String studyUid,
			String seriesUid, String imageUid, boolean patientLevel)
		throws DicomException {
			sendGetRequest(presentationId, patientId, studyUid, seriesUid, imageUid, patientLevel, null);
	}

    public void sendGetRequest(int id, String patientId, String studyUid,
		String seriesUid, String imageUid, boolean patientLevel,
		String preferredSyntax)
    	throws DicomException {

    	// The level is the most specific UID given: image UID gives IMAGE, otherwise series UID
    	// gives SERIES, otherwise STUDY.
    	String type;
    	type = "STUDY";
    	if (imageUid != null) {
    		type = "IMAGE";
    	} else if (seriesUid != null) {
    		type = "SERIES";
    	}
    	DicomMessage m = contexts[id];

    	MessageItem item = new MessageItem();
    	// patientLevel chooses between the Patient Root and Study Root C-GET classes.
    	if (patientLevel) {
    				item.addString("[0x0000][0x0002]",
					"1.2.840.10008.5.1.4.1.2.1.3");
    	} else {
			item.addString("[0x0000][0x0002]",
				"1.2.840.10008.5.1.4.1.2.2.3");
		}

		// Z-GET is used only when the peer reports the matching implementation and a version of at
		// least 0x204, and DicomService.useZGET is not false; otherwise a standard C-GET is sent.
		if (otherServiceIsAtLeastPJ(m, 0x204) &&
			NCaseUI.getBoolean("DicomService.useZGET", true)) {
    		item.addShort("[0x0000][0x0100]", 0x0f10); // Z-GET-RQ
			if (preferredSyntax == null) {
				preferredSyntax = NCaseUI.getString("preferredsyntax["+
					m.getCalledAE()+"][0]");
			}
			// A preferred syntax, either given or taken from preferredsyntax[calledAE][0], is sent
			// only if it lies under the 1.2.840.10008.1.2.4. transfer syntax prefix; any other
			// value is dropped.
			if (preferredSyntax != null &&
				preferredSyntax.startsWith("1.2.840.10008.1.2.4.")) {
				item.addString("[0x0009][0x3101]", preferredSyntax);
			}
		} else {
    		item.addShort("[0x0000][0x0100]", 0x0010); // C-GET-RQ
		}

    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0700]", 0);
    	item.addShort("[0x0000][0x0800]", 0x102);
    	DicomPDU pdu;
    	// If the command PDU cannot be built, the method returns without sending anything and
    	// without throwing.
    	try {
    		pdu = new DicomPdvPDU(m.getCallingAE(),
    	    	m.getCalledAE(), m.getPresentationId(),
    	    	item);
    	} catch(Exception e) {
    		if (debug) {
    			System.out.println(e.toString());
    		}
    		return;
    	}
    	pdu.writePDU(stream);
		if (debug) {
			System.out.println("OUT >>"+pdu.toString());
		}

    	MessageItem qItem = new MessageItem();
    	qItem.addString("[0x0008][0x0052]",type);
		// The requesting user is added only for peers that pass the same implementation check at
		// version 0x217 or above.
		if (this.otherServiceIsAtLeastPJ(m, 0x217)) {
			qItem.addString("[0x0008][0x1070]", NCaseUI.getUser());
		}

		if (patientId != null) {
			qItem.addString("[0x0010][0x0020]", patientId);
		} else {
			qItem.putValue("[0x0010][0x0020]", new byte[0]);
		}
		if (studyUid != null) {
			qItem.addString("[0x0020][0x000d]", studyUid);
		} else {
			qItem.putValue("[0x0020][0x000d]", new byte[0]);
		}
    	// SERIES and IMAGE requests add the series UID, and IMAGE adds the instance UID as well,
    	// matching the level chosen above.
    	if (!type.equals("STUDY")) {
			qItem.addString("[0x0020][0x000e]",
				seriesUid);
    	}
    	if (type.equals("IMAGE")) {
    		qItem.addString("[0x0008][0x0018]",
				imageUid);
    	}
    	pdu = new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    qItem);
		pdu.data[5] = (byte) 0x02; //Last packet always
    	pdu.writePDU(stream);
		if (debug) {
			System.out.println("OUT >>"+pdu.toString());
		}
    }

	/**
	 * Send a ping-like request (CECHO )
	 *
	 */
	public void sendPing(int ctx) throws DicomException {
    	// Sends only a command PDV for the Verification class. Data set type 0x101 means no data
    	// set follows, so nothing else is written.
    	DicomMessage m = contexts[ctx];
    	MessageItem item = new MessageItem();
		item.addString("[0x0000][0x0002]",
			"1.2.840.10008.1.1");
    	item.addShort("[0x0000][0x0100]", 0x0030); // C-ECHO-RQ
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0800]", 0x101);
    	DicomPDU pdu =
    	    new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    item);
    	pdu.writePDU(stream);
		if (debug) {
			System.out.println("OUT >>"+pdu.toString());
		}
	}
/**
* Send the proprietary status request 1.2.826.0.1.3680043.2.526.5.1.4.2
* @param ctx context
* @param userName user's full name
* @param psck the user key
*/
	public void sendStatusRequest(int ctx, String userName, char[] psck)
		throws DicomException {
		/* item =
		   [0x0000][0x0002] = 1.2.826.0.1.3680043.2.526.5.1.4.2
		   [0x0000][0x0100] = COMMAND_FIELD = 0x0110
		   [0x0000][0x0110] = MESSAGE_ID = 1;
		   [0x0000][0x0800] = DATA_SET_TYPE =0
		   [0x0000][0x1005] = REQUESTED PROPERTY LIST = [0x0009][0x1001]
		*/
    	DicomMessage m = contexts[ctx];
    	// Asks for attribute [0x0009][0x1001] by an N-GET-style command on the private class. The
    	// credentials travel in a second PDV, which the answering side decodes in
    	// sendNGetResponse.
    	MessageItem item = new MessageItem();
		item.addString("[0x0000][0x0002]",
			"1.2.826.0.1.3680043.2.526.5.1.4.2");
    	item.addShort("[0x0000][0x0100]", 0x0110);
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0800]", 0);
    	item.addAttributeTags(
			"[0x0000][0x1005]", "[0x0009][0x1001]");
    	DicomPDU pdu =
    	    new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    item);
    	pdu.writePDU(stream);

		if (debug) { System.out.println("OUT >>"+pdu.toString()); }

		//VALUES for the dataset  =
		//T1. X-USER-ID
		//T2. X-PSCK
		//T3. X-SESSION-KEY

		MessageItem qItem = new MessageItem();

		// The user name, key and session id are each passed through Encoding.encode;
		// sendNGetResponse and sendNActionResponse read the same three tags back through
		// Encoding.decode.
		qItem.addString("[0x0008][0x1070]",
			new String(Encoding.encode(userName.getBytes())));

		qItem.addString("[0x0400][0x0120]",
			new String(Encoding.encode((new String(psck)).getBytes())));

		qItem.addString("[0x0400][0x0404]",
			new String(Encoding.encode(
				NCaseUI.getString("SessionID","").getBytes())));

		pdu = new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    qItem);

		pdu.data[5] = (byte) 0x02; //Last packet always
    	pdu.writePDU(stream);
		if (debug) { System.out.println("OUT >>"+pdu.toString());}
	}

	public void sendListenRequest(int ctx)
		throws DicomException {
		/* item =
		   [0x0000][0x0002] = 1.2.826.0.1.3680043.2.526.5.1.4.5
		   [0x0000][0x0100] = COMMAND_FIELD = 0x0100
		   [0x0000][0x0110] = MESSAGE_ID = 1;
		   [0x0000][0x0800] = DATA_SET_TYPE =0x0102
		*/
    	DicomMessage m = contexts[ctx];
    	// Command 0x0100 is the one dicomSOP routes to sendReports on the answering side, which
    	// then streams one pending C-FIND-style report per completed storage event.
    	MessageItem item = new MessageItem();
		item.addString("[0x0000][0x0002]",
			"1.2.826.0.1.3680043.2.526.5.1.4.5");
    	item.addShort("[0x0000][0x0100]", 0x0100);
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0800]", 0x102);
    	DicomPDU pdu =
    		new DicomPdvPDU(m.getCallingAE(),
    		m.getCalledAE(), m.getPresentationId(),
    	    item);
    	pdu.writePDU(stream);
		if (debug) {
			System.out.println("OUT >>"+pdu.toString());
		}
		MessageItem qItem = new MessageItem();
    	// Empty study and series UIDs act as return keys; the report identifier is built by
    	// copying this request's data set.
    	qItem.addString("[0x0020][0x000d]", "");
    	qItem.addString("[0x0020][0x000e]", "");
    	pdu = new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    qItem);
		pdu.data[5] = (byte) 0x02; //Last packet always
    	pdu.writePDU(stream);
		if (debug) {
			System.out.println("OUT >>"+pdu.toString());
		}
	}

		/* item =
		   [0x0000][0x0002] = 1.2.826.0.1.3680043.2.526.5.1.4.3
		   [0x0000][0x0100] = COMMAND_FIELD = 0x0110
		   [0x0000][0x0110] = MESSAGE_ID = 1;
		   [0x0000][0x0800] = DATA_SET_TYPE =0
		   [0x0000][0x1005] = [0x0009][0x1002]
		*/

	public void sendQueryRightsRequest(int ctx, String userName, char[] psck)
		throws DicomException {
    	// Requests [0x0009][0x1002]. On the answering side, getAttributeValues replies "1" when
    	// deletion is allowed for everyone or the user has admin rights, and "0" otherwise.
    	DicomMessage m = contexts[ctx];
    	MessageItem item = new MessageItem();
		item.addString("[0x0000][0x0002]",
			"1.2.826.0.1.3680043.2.526.5.1.4.3");
    	item.addShort("[0x0000][0x0100]", 0x0110);
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0800]", 0);
    	item.addAttributeTags("[0x0000][0x1005]",
    		"[0x0009][0x1002]");
    	DicomPDU pdu =
    	    new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    item);

    	pdu.writePDU(stream);

		if (debug)
		System.out.println("OUT >>"+pdu.toString());

  		//VALUES for the dataset  =
		//T1. X-USER-ID
		//T2. X-PSCK
		//T3. X-SESSION-KEY

		MessageItem qItem = new MessageItem();

		// A missing user name is sent as NOBODY, and a null key leaves the key element out
		// entirely.
		if (userName == null) {
			userName = "NOBODY";
		}
		qItem.addString("[0x0008][0x1070]",
			new String(Encoding.encode(userName.getBytes())));

		if (psck != null) {
			qItem.addString("[0x0400][0x0120]",
			new String(Encoding.encode((new String(psck)).getBytes())));
		}

		qItem.addString("[0x0400][0x0404]",
			new String(Encoding.encode(
			NCaseUI.getString("SessionID","").getBytes())));

		pdu = new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    qItem);

		pdu.data[5] = (byte) 0x02; //Last packet always
    	pdu.writePDU(stream);
		if (debug)
		System.out.println("OUT >>"+pdu.toString());
	}

	public boolean sendNSetRequest(int ctx, String userName, char[] psck,
		Hashtable ht)
		throws DicomException {
		/* item =
		   [0x0000][0x0002] = 1.2.826.0.1.3680043.2.526.5.1.4.7
		   [0x0000][0x0100] = COMMAND_FIELD = 0x0120
		   [0x0000][0x0110] = MESSAGE_ID = 1;
		   [0x0000][0x0800] = DATA_SET_TYPE =0
		*/

		if (debug) { NCaseUI.trace("DicomService","Send NSet request:", 99); }
    	// Returns false without writing anything when the peer fails the implementation check at
    	// version 0x20a. True means both PDVs were written, not that the peer accepted the change.
    	DicomMessage m = contexts[ctx];
		if (!otherServiceIsAtLeastPJ(m, 0x20a)) {
			if (debug) { NCaseUI.trace("DicomService",
                "Send NSet request not supported by other end",99);}
			return false;
		}
    	MessageItem item = new MessageItem();
		item.addString("[0x0000][0x0002]",
			"1.2.826.0.1.3680043.2.526.5.1.4.7");
    	item.addShort("[0x0000][0x0100]", 0x0120);
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0800]", 0);

    	DicomPDU pdu =
    	    new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    item);

    	pdu.writePDU(stream);

		if (debug)
   		System.out.println("OUT >>"+pdu.toString());

  		//VALUES for the dataset  =
		//T1. X-USER-ID
		//T2. X-PSCK
		//T3. X-SESSION-KEY

		MessageItem qItem = new MessageItem();

		if (userName == null) {
			userName = "NOBODY";
		}
		qItem.addString("[0x0008][0x1070]",
			new String(Encoding.encode(userName.getBytes())));

		if (psck != null) {
			qItem.addString("[0x0400][0x0120]",
			new String(Encoding.encode((new String(psck)).getBytes())));
		}

		qItem.addString("[0x0400][0x0404]",
			new String(Encoding.encode(NCaseUI.getString("SessionID","").getBytes())));

		// Every caller entry is sent as a string attribute after the credentials.
		Enumeration keys = ht.keys();
		Enumeration values = ht.elements();
		while (keys.hasMoreElements()) {
			qItem.addString((String) keys.nextElement(),
							(String) values.nextElement());
		}

		pdu = new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    qItem);

		pdu.data[5] = (byte) 0x02; //Last packet always
    	pdu.writePDU(stream);
		if (debug)
   		System.out.println("NSET OUT >>"+pdu.toString());
		return true;
	}

/**
 * send_original_edit
 * 1.2.826.0.1.3680043.2.526.5.1.4.6
 *
 * @param ctx context ID
 * @param userName the user name
 * @param psck the user key
 * @param type the query/retrieve level of the edit
 * @param rec the attributes of the record
 * @param requestingUser the user asking for the edit
 * @param local true to edit locally instead of sending
 */
	public void sendEditRequest(int ctx, String userName, char[] psck,
		String type, Hashtable rec, String requestingUser, boolean local)
		throws DicomException {
		// Builds an N-SET on the edit class. When local is true, nothing is written to the stream;
		// the same command and data set are handed to a DicomFileEditor in this process instead.
		if (debug) { NCaseUI.trace("DicomService",
				"Ready To Send Edit:", 99); }

    	DicomMessage m = contexts[ctx];
    	MessageItem item = new MessageItem();
		item.addString("[0x0000][0x0002]",
			"1.2.826.0.1.3680043.2.526.5.1.4.6");
    	item.addShort("[0x0000][0x0100]", 0x0120);
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0800]", 0);
    	DicomPDU pdu = null;
		if (!local) {
    		pdu = new DicomPdvPDU(m.getCallingAE(),
    	    	m.getCalledAE(), m.getPresentationId(),
    	    	item);

			pdu.writePDU(stream);

			if (debug)
				System.out.println("OUT >>"+pdu.toString());
		}

  		//VALUES for the dataset  =
		//T1. X-USER-ID
		//T2. X-PSCK
		//T3. X-SESSION-KEY
		//T4. query/retrieve level
		//T5. requesting user
		//T6. record attributes

		MessageItem qItem = new MessageItem();
		// The data set declares ISO_IR 192 and a utf-8 charset so that edited names with non-ASCII
		// characters are encoded consistently.
		qItem.addString("[0x0008][0x0005]", "ISO_IR 192");
		qItem.setCharSet("utf-8");

		if (userName == null) { userName = "NOBODY";	}
		qItem.addString("[0x0008][0x1070]",
			new String(Encoding.encode(userName.getBytes())));

		if (psck != null) {
			qItem.addString("[0x0400][0x0120]",
			new String(Encoding.encode((new String(psck)).getBytes())));
		}

		qItem.addString("[0x0400][0x0404]",
			new String(Encoding.encode(
				NCaseUI.getString("SessionID","").getBytes())));

		qItem.addString("[0x0008][0x0052]", type);
		qItem.addString("[0x0007][0x0013]", requestingUser);

		// The level decides the attributes copied from rec. PATIENT and STUDY send the patient
		// demographics, STUDY also sends the study UID, SERIES sends study and series UIDs, and
		// any other level sends all three instance-level UIDs.
		if ("STUDY".equals(type) ||
			"PATIENT".equals(type)) {

			qItem.addString("[0x0010][0x0030]", (String) rec.get("[0x0010][0x0030]"));
			qItem.addString("[0x0010][0x0010]", (String) rec.get("[0x0010][0x0010]"));
			qItem.addString("[0x0010][0x1040]", (String) rec.get("[0x0010][0x1040]"));
			qItem.addString("[0x0010][0x1001]", (String) rec.get("[0x0010][0x1001]"));
			qItem.addString("[0x0010][0x0020]", (String) rec.get("[0x0010][0x0020]"));
			qItem.addString("[0x0010][0x1000]", (String) rec.get("[0x0010][0x1000]"));
			qItem.addString("[0x0010][0x0040]", (String) rec.get("[0x0010][0x0040]"));

			if ("STUDY".equals(type)) {
			    qItem.addString("[0x0020][0x000d]", (String) rec.get("[0x0020][0x000d]"));
			}
		} else if ("SERIES".equals(type)) {
		    qItem.addString("[0x0020][0x000d]", (String) rec.get("[0x0020][0x000d]"));
		    qItem.addString("[0x0020][0x000e]", (String) rec.get("[0x0020][0x000e]"));
		} else {
		 	qItem.addString("[0x0020][0x000d]",
				(String) rec.get("[0x0020][0x000d]"));
		 	qItem.addString("[0x0020][0x000e]",
				(String) rec.get("[0x0020][0x000e]"));
		 	qItem.addString("[0x0008][0x0018]",
				(String) rec.get("[0x0008][0x0018]"));
		}

		if (local) {
			// The local edit takes the association PDU from the context slot, because no network
			// association carries it.
			doLocalEdit(new DicomMessage(m.getAssociationPDU(), item, qItem));
		} else {
			pdu = new DicomPdvPDU(m.getCallingAE(),
    	    	m.getCalledAE(), m.getPresentationId(),
    	    	qItem);
			pdu.data[5] = (byte) 0x02; //Last packet always
    		pdu.writePDU(stream);
			if (debug)
			System.out.println("N-SET OUT >>"+pdu.toString());
		}
	}

	private void doLocalEdit(DicomMessage m) {
		// Blocks the caller until the editor thread finishes, checking once per second. An
		// interrupt during sleep is only printed in debug mode and does not stop the wait.
		DicomFileEditor dfe = new DicomFileEditor(m, true);
		Thread t = new Thread(dfe);
		t.start();
		int sleep = 1000;
		int loops = 0;
		while (t.isAlive()) {
			try { Thread.sleep(sleep);
			} catch(Exception e) {
				if (getDebug()) {
					System.out.println(e.toString());
				}
			}
		}
	}

	public void sendDeleteRequest(int ctx, String userName, char[] psck,
		String type, Hashtable rec)
		throws DicomException {

    	// Sends an N-DELETE (0x0150) on the private delete class. The answering side runs
    	// dicomDelete and replies with its status and any error comment.
    	DicomMessage m = contexts[ctx];
    	MessageItem item = new MessageItem();
		item.addString("[0x0000][0x0002]",
			"1.2.826.0.1.3680043.2.526.5.1.4.4");
    	item.addShort("[0x0000][0x0100]", 0x0150);
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0800]", 0);
    	DicomPDU pdu =
    	    new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    item);

    	pdu.writePDU(stream);

		if (debug)
   		System.out.println("OUT >>"+pdu.toString());

  		//VALUES for the dataset  =
		//T1. X-USER-ID
		//T2. X-PSCK
		//T3. X-SESSION-KEY
		//T4. level and uids of the item to delete

		MessageItem qItem = new MessageItem();

		if (userName == null) {
			userName = "NOBODY";
		}
		qItem.addString("[0x0008][0x1070]",
			new String(Encoding.encode(userName.getBytes())));

		if (psck != null) {
			qItem.addString("[0x0400][0x0120]",
			new String(Encoding.encode((new String(psck)).getBytes())));
		}

		qItem.addString("[0x0400][0x0404]",
			new String(Encoding.encode(NCaseUI.getString("SessionID","").getBytes())));

		qItem.addString("[0x0008][0x0052]", type);
		// As in sendEditRequest, the level picks which UIDs identify the target; anything other
		// than STUDY or SERIES is treated as a single instance.
		if ("STUDY".equals(type)) {
			 qItem.addString("[0x0020][0x000d]",
				(String) rec.get("[0x0020][0x000d]"));
		} else if ("SERIES".equals(type)) {
			 qItem.addString("[0x0020][0x000d]",
				(String) rec.get("[0x0020][0x000d]"));
			 qItem.addString("[0x0020][0x000e]",
				(String) rec.get("[0x0020][0x000e]"));
		} else {
		 qItem.addString("[0x0020][0x000d]",
				(String) rec.get("[0x0020][0x000d]"));
		 qItem.addString("[0x0020][0x000e]",
				(String) rec.get("[0x0020][0x000e]"));
		 qItem.addString("[0x0008][0x0018]",
				(String) rec.get("[0x0008][0x0018]"));
		}

		// The patient id is forwarded only when rec contains one.
		String patId = (String) rec.get("[0x0010][0x0020]");
		if (patId != null) {
			qItem.addString("[0x0010][0x0020]", patId);
		}

    	pdu = new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    qItem);
		pdu.data[5] = (byte) 0x02; //Last packet always
    	pdu.writePDU(stream);

    	if (debug)
   		System.out.println("N-DELETE OUT >>"+pdu.toString());
	}

	/** Proprietary configuration request:
    [0x0000][0x0002] - Affected sop class = 1.2.826.0.1.3680043.2.526.5.1.4.1
    [0x0000][0x0100] - Command Field = 0x0110
    [0x0000][0x0110] - Message ID = 1;
    [0x0000][0x0800] - have dataset
    [0x0000][0x1005] - the requested attribute tags
    where the dataset is:
    	[0x0008][0x1070] X-USER-ID
    	[0x0400][0x0120] X-PSCK
		[0x0400][0x0404] X-SESSION-ID
	*/
	public void sendConfigRequest(int id, String s, char[] psck)
		throws DicomException {
		// Defaults to requesting [0x0009][0x1000]. For that tag, getAttributeValues returns the
		// full server properties to administrators and the user's own properties to other valid
		// users.
		sendConfigRequest(id, s, psck, "[0x0009][0x1000]");
	}

	public void sendConfigRequest(int id, String userName, char[] psck,
		String attributeTags)
		throws DicomException {
    	DicomMessage m = contexts[id];
    	MessageItem item = new MessageItem();
		item.addString("[0x0000][0x0002]",
			"1.2.826.0.1.3680043.2.526.5.1.4.1");
    	item.addShort("[0x0000][0x0100]", 0x0110);
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0800]", 0);
    	item.addAttributeTags("[0x0000][0x1005]",
    		attributeTags);
    	DicomPDU pdu =
    	    new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    item);

    	pdu.writePDU(stream);

		if (debug)
   		System.out.println("OUT >>"+pdu.toString());

  		//VALUES for the dataset  =
		//T0. X-USER-ID
		//T1. X-PSCK
		//T2. X-SESSION-KEY

		MessageItem qItem = new MessageItem();

		// Unlike the query, set and delete requests, this method has no fallback for a null user
		// name or key, so both must be non-null.
		qItem.addString("[0x0008][0x1070]",
			new String(Encoding.encode(userName.getBytes())));

		qItem.addString("[0x0400][0x0120]",
			new String(Encoding.encode((new String(psck)).getBytes())));

		qItem.addString("[0x0400][0x0404]",
			new String(Encoding.encode(
			 NCaseUI.getString("SessionID","").getBytes())));

		pdu = new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    qItem);
		pdu.data[5] = (byte) 0x02; //Last packet always
    	pdu.writePDU(stream);
		if (debug)
   		System.out.println("OUT >>"+pdu.toString());
	}

	/**
	 * Send configuration properties to the other end (N-ACTION).
	 */
	public void sendConfig(int id, String userName, char[] psck, Hdr props)
		throws DicomException {
    	// Sends an N-ACTION with action type 1 on the config class. sendNActionResponse only
    	// applies the properties for a user with admin rights, except on the user-properties
    	// context, where any valid user may update their own properties.
    	DicomMessage m = contexts[id];
    	MessageItem item = new MessageItem();
		item.addString("[0x0000][0x0002]",
			"1.2.826.0.1.3680043.2.526.5.1.4.1");
    	item.addShort("[0x0000][0x0100]", 0x0130); // N-ACTION-RQ
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0800]", 0);
    	item.addString("[0x0000][0x0003]",
			"1.2.826.0.1.3680043.2.526.5.1.4.1");
    	item.addShort("[0x0000][0x1008]", 1); // action type
    	DicomPDU pdu =
    	    new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    item);

    	pdu.writePDU(stream);

		if (debug)
   		System.out.println("OUT >>"+pdu.toString());

		MessageItem qItem = new MessageItem();

		qItem.addString("[0x0008][0x1070]",
			new String(Encoding.encode(userName.getBytes())));

		qItem.addString("[0x0400][0x0120]",
			new String(Encoding.encode((new String(psck)).getBytes())));

		qItem.addString("[0x0400][0x0404]",
			new String(Encoding.encode(
			 NCaseUI.getString("SessionID","").getBytes())));

		// Adds the runtime report to the caller's Hdr before serialising it, so the caller's
		// object keeps the extra "PJRuntime" entry afterwards.
		props.put("PJRuntime", PJRuntime.getReport());
		qItem.addString("[0x0009][0x1000]",
			new String(Encoding.encode(props.toLinesString().getBytes())));

		pdu = new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    qItem);
		pdu.data[5] = (byte) 0x02; //Last packet always
    	pdu.writePDU(stream);
		if (debug)
   		System.out.println("OUT >>"+pdu.toString());
	}

	public String getImplementation(int id) {
		try {
			// Returns null when the slot is empty, as well as when the message has no value.
			return contexts[id].getImplementation();
		} catch(Exception e) {}
		return null;
	}

	public String getServerVersion(int id) {
		try {
			return contexts[id].getServerVersion();
		} catch(Exception e) {}
		return null;
	}
/**
 * send a dicom store request
 *
 * @param id the current PDU context id
 * @param data the pixel/image data
 * @param classUid the SOP class uid
 * @param sopUid the SOP instance uid
 * @exception DicomException when something goes wrong
 */
	public void sendStoreRequest(
    	int id, byte[] data, String classUid, String sopUid)
    	throws DicomException {

    	// Sends one command PDV, then the data split into PDVs that fit the peer's maximum PDU. An
    	// empty or null payload is rejected before anything is written.
    	if (data == null || data.length == 0) {
    		throw new DicomException(
				"DicomService.sendStoreRequest: No Data");
    	}
    	DicomMessage m = contexts[id];
    	MessageItem item = new MessageItem();

    	item.addString("[0x0000][0x0002]",
    		classUid);
    	item.addShort("[0x0000][0x0100]", 0x0001); // C-STORE-RQ
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0700]", 0);
    	// Data set type 0 tells the peer that the object data follows this command.
    	item.addShort("[0x0000][0x0800]", 0);
    	item.addString("[0x0000][0x1000]", sopUid);
    	DicomPDU pdu = null;

		int newId=-1;
		// The presentation id is looked up by SOP class, first in the context's message and then
		// in the stored association request. It must also be accepted by acceptPDU unless
		// DicomService.storeWithoutContext is set.
		int id2 = m.getPresentationId(classUid);
		DicomPDU aPdu = null;
		if (id2 <= 0 && assocPDU != null) {
			aPdu = assocPDU;
			id2 = assocPDU.getPresentationId(classUid);
		}
		if (id2 > 0) {
			if (acceptPDU != null) {
				aPdu = acceptPDU;
				if (acceptPDU.containsPresentationId(id2, true)) {
					newId = id2;
				} else if (NCaseUI.getBoolean(
					"DicomService.storeWithoutContext")) {
					NCaseUI.trace("DicomService",
						"sendStoreRequest, abstract syntax["+id2+
						"] was NOT accepted as "+classUid+
						" by "+acceptPDU.getCallingAE()+
						" but this will be ignored", 3);
					newId = id2;
				} else {
					NCaseUI.trace("DicomService",
						"sendStoreRequest, abstract syntax["+id2+
						"] was NOT accepted as "+classUid+
						" by "+acceptPDU.getCallingAE(), 3);
				}
			} else if (NCaseUI.getBoolean(
				"DicomService.storeWithoutContext")) {
				//Error but store anyway.
				newId = id2;
			}
		} else {
			NCaseUI.trace("DicomService",
				"sendStoreRequest, abstract syntax["+
				classUid+"] is unknown to "+NCaseUI.getVersion(), 2);
		}

		// With no usable context id, the store is refused with DicomException. If
		// storeWithoutContext is true, the store goes out on the caller's id instead.
		if (newId <= 0) {
			NCaseUI.trace("DicomService",
				"sendStoreRequest - no presentation context for class = "+
				classUid+" in "+aPdu,2);
			if (!NCaseUI.getBoolean("DicomService.storeWithoutContext")) {
    			throw new DicomException("No Accepted Context for SOP Class "+
    				classUid);
    		} else {
				newId = id;
			}
		}
		// The chosen id is recorded on the message as well as used for every PDV below.
		m.setPresentationId(newId);

    	pdu = new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), newId, item);

		if (debug) {
			System.out.println("STORE[max pdu = "+m.getMaxPDU()+
				", Presentation ctx = "+newId+
				"] is.....\n"+item.toString());
		}
    	pdu.writePDU(stream);
		if (debug) {
			System.out.println("OUT["+item.size()+"] >>"+pdu.toString());
		}

		// max pdu is set by the other side.
		if (maxPduLength == 0) {
			maxPduLength = m.getMaxPDU();
		}
    	// allow for headers
    	int maxSize = maxPduLength - 6;
    	// An unknown or tiny maximum sends the whole payload as a single PDV.
    	if (maxSize <= 0) { maxSize = data.length; }
    	int plength = data.length;

		if (debug) {
			System.out.println("STORE data["+data.length+"]");
		}

    	while(plength > 0) {
    		byte[] pdv = null;
    		if (plength <= maxSize) {
    			pdv = new byte[plength];
    		} else if (pdv == null) {
    			pdv = new byte[maxSize];
    		}
			if (debug) {
				System.out.println("OUT[max="+maxSize+
					"] remaining = "+plength+" send "+pdv.length);
			}
    		try {
    			// Copies from the offset of the bytes not yet sent (data.length minus remaining).
    			// A copy failure is printed and the method returns without throwing, leaving the
    			// store unfinished on the wire.
    			System.arraycopy(
					data, data.length-plength, pdv, 0, pdv.length);
    		} catch(Exception e) {
    			System.out.println("DicomService: sendStoreRequest array: "+
    				e.getMessage());
				return;
    		}

			pdu = new DicomPdvPDU(m.getCallingAE(),
    		    m.getCalledAE(), newId, pdv);
			plength = plength - pdv.length;

    		// 0x02 marks the final fragment of the data set, while 0x00 marks an intermediate one;
    		// the peer reassembles until it sees the final flag.
    		if (plength <= 0) {
				// Last one should be 0x02
	    		pdu.data[5] = (byte) 0x02;
    		} else {
				// intermediate is 0x00
    			pdu.data[5] = (byte) 0x00;
			}

    		pdu.writePDU(stream);
			if (debug) {
				System.out.println("OUT["+pdv.length+"] >>"+pdu.toString());
			}
        }
    }

	public void sendMoveRequest(
		int ctx,
		String patientId,
		String studyUid,
		String destinationAE)
		throws DicomException {
		// Study-level, patient-root move with no port, so the calling AE is sent unmodified.
		sendMoveRequest(ctx, "STUDY", patientId, studyUid, null, null, destinationAE, true, -1);
	}

	public void sendMoveRequest(int ctx, String level,
		String patientId, String studyUid, String seriesUid, String imageUid,
		String destinationAE, boolean patientLevel, int port)
		throws DicomException {
		sendMoveRequest(ctx, level,
		patientId, studyUid, seriesUid, imageUid,
		destinationAE, patientLevel, port, null);
	}

	public void sendMoveRequest(int ctx, String level,
		String patientId, String studyUid, String seriesUid, String imageUid,
		String destinationAE, boolean patientLevel, int port, Hashtable ht)
		throws DicomException {
    	DicomMessage m = contexts[ctx];
    	MessageItem item = new MessageItem();
    	// patientLevel chooses the Patient Root or Study Root C-MOVE class.
    	if (patientLevel) {
    		item.addString("[0x0000][0x0002]",
				"1.2.840.10008.5.1.4.1.2.1.2");
    	} else	{
    		item.addString("[0x0000][0x0002]",
				"1.2.840.10008.5.1.4.1.2.2.2");
    	}
    	item.addShort("[0x0000][0x0100]", 0x0021); // C-MOVE-RQ
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addString("[0x0000][0x0600]",
    		destinationAE);
		String callingAE = m.getCallingAE();
    	// With a port and a known local address, the calling AE gains "/" + InetAddress.toString()
    	// + "/" + port. That string already contains its own slash between host name and address.
    	if (port > 0 && myAddress != null) {
    			callingAE = callingAE +
					"/" + myAddress.toString() + "/" + port;
    	}
		String impl = m.getImplementation();
    	// Only a peer reporting this exact implementation UID gets [0x0000][0x0120] set to the
    	// context id and [0x0000][0x1030] set to the possibly extended calling AE.
    	if ("1.2.826.0.1.3680043.2.526".equals(impl)) {
			item.addShort("[0x0000][0x0120]", ctx);
			item.addString("[0x0000][0x1030]", callingAE);
		}
    	item.addShort("[0x0000][0x0700]", 0);
    	item.addShort("[0x0000][0x0800]", 0x102);
    	DicomPDU pdu =
    	    new DicomPdvPDU(m.getCallingAE(),
    	    m.getCalledAE(), m.getPresentationId(),
    	    item);
		if (debug) {
			System.out.println("MOVE to "+destinationAE +
				" via "+m.getCallingAE()+
				" from "+m.getCalledAE()+" ="+m.getPresentationId());
			System.out.println("MOVE is.....\n"+item.toString());
		}

    	pdu.writePDU(stream);

		if (debug) {
		System.out.println("OUT >>"+pdu.toString());
		}

    	MessageItem qItem = new MessageItem();
		// Caller-supplied attributes go in first; the level and UID keys follow.
		if (ht != null) {
			Enumeration keys = ht.keys();
			Enumeration values = ht.elements();
			while (keys.hasMoreElements()) {
				qItem.addString((String) keys.nextElement(),
							(String) values.nextElement());
			}
		}
		qItem.addString("[0x0008][0x0052]", level);

    	if (patientLevel && patientId != null) {
	    	qItem.addString("[0x0010][0x0020]", patientId);
		}
    	if (studyUid != null) {
    		qItem.addString("[0x0020][0x000d]", studyUid);
    	} else {
    		qItem.putValue("[0x0020][0x000d]", new byte[0]);
    	}
    	// Series and image moves add the series UID, or an empty key. IMAGE adds the instance UID;
    	// SERIES asks for series number [0x0020][0x0011] instead. The empty modality key is added
    	// only when the implementation UID equals MERGE_EFILM.
    	if (level.equals("SERIES") ||
			level.equals("IMAGE")) {
			if (MERGE_EFILM.equals(impl)) {
		    	qItem.putValue("[0x0008][0x0060]", new byte[0]);
		    }

    		if (seriesUid != null) {
    			qItem.addString("[0x0020][0x000e]", seriesUid);
    		} else {
    			qItem.putValue("[0x0020][0x000e]", new byte[0]);
    		}
        	if (level.equals("IMAGE")) {
    	 		qItem.addString("[0x0008][0x0018]", imageUid);
    		} else {
    			qItem.putValue("[0x0020][0x0011]", new byte[0]);
			}
   		}
    	if (debug) {
			System.out.println(
				"MOVE detail is.....\n"+qItem.toString());
    	}
    	pdu = new DicomPdvPDU(m.getCallingAE(),
    		m.getCalledAE(), m.getPresentationId(), qItem);
		pdu.data[5] = (byte) 0x02; //Last packet always
    	pdu.writePDU(stream);
		if (debug) {
			System.out.println(
				"OUT >>"+pdu.toString());
		}
	}

	public void localStoreRequest(int id, String path, String classUid)
		throws DicomException {
		// Reads the whole file into memory. A missing, unreadable or empty file returns silently
		// and stores nothing.
		byte[] data = null;
 		try {
   			RandomAccessFile raf =
				new RandomAccessFile(path,"r");
 			data = new byte[(int) raf.length()];
 			raf.read(data);
 			raf.close();
		} catch(Exception e) {
		}

    	if (data == null || data.length == 0) {
			if (debug) {
				System.out.println("File "+path+" "+
					"Does not exist or is 0 length");
			}
			return;
		}
    	DicomMessage m = contexts[id];
    	MessageItem item = new MessageItem();

    	item.addString("[0x0000][0x0002]",
    		classUid);
    	item.addShort("[0x0000][0x0100]", 0x0001); // C-STORE-RQ
    	item.addShort("[0x0000][0x0110]", 1);
    	item.addShort("[0x0000][0x0800]", 0x102);
		// Without a received association, the context's own association PDU supplies the AE titles
		// for the synthetic message.
		if (this.assocPDU == null) {
			assocPDU = m.getAssociationPDU();
		}
		// Calls the subclass store handler directly with a locally built C-STORE message, without
		// any network I/O, and then asks it to flush.
		dicomStore(new DicomMessage(this.assocPDU, item,
			new MessageItem(data,0, debug)));
		flushCache(false);
	}

	/**
	 * A no-op hook; subclasses that buffer stores override it.
	 */
	public void flushCache(boolean b) throws DicomException { return; }

/**
 * Dispatch a complete SOP to its handler and send the matching response.
 *
 * Supported messages are PING, STORE, QUERY, RETRIEVE, DELETE, NSET,
 * N-GET, N-CREATE, N-ACTION and reports.
 *
 * @return true if the connection should be closed
 */
    private boolean dicomSOP(DicomMessage m)
    	throws DicomException {

    	// For each request type, the handler runs first, then the response is written. The message
    	// is cleared only when the request is fully handled, and a true return tells actOnPDU's
    	// caller to close the connection.
    	MessageItem svcMsg = m.getServiceMessage();
    	int svcId = svcMsg.getCommandField();
    	if (debug) {
			System.out.println(
			"ACTION >>0x"+Integer.toHexString(svcId));
		}
    	switch(svcId) {
		case 0x0001: // C-STORE-RQ
			int status = 0;
			if (debug) { System.out.println(
					"ACTION >>C-STORE-RQ");
				m.showCommand();
			}
			// The store handler's int result becomes the C-STORE-RSP status. The finally block
			// removes this instance from activeStores only if this service still owns the entry,
			// even when the handler throws.
			try {
				sendStoreResponse(m, dicomStore(m));
			} finally {
				String storedUid = svcMsg.getUID("[0x0000][0x1000]");
				if (storedUid != null) activeStores.remove(storedUid, this);
			}
			m.clearSOP();
			break;
		case 0x0f10: // Z-GET-RQ
			if (debug) { System.out.println(
					"ACTION >>Z-GET-RQ");
				m.showCommand();
			}
			// The get handlers return true once finished. sendGetResponse writes a failure only
			// when the result is false, and only then is the message kept uncleared.
			boolean doneSend = dicomZGet(m);
			sendGetResponse(m, doneSend);
			if (doneSend) {
				m.clearSOP();
			}
			break;
		case 0x0010: // C-GET-RQ
			//Fetch
			if (debug) { System.out.println(
					"ACTION >>C-GET-RQ");
				m.showCommand();
			}
			doneSend = dicomGet(m);
			sendGetResponse(m, doneSend);
			if (doneSend) {
				m.clearSOP();
			}
			break;
		case 0x0021: // C-MOVE-RQ
			//Send
			if (debug) { System.out.println(
					"ACTION >>C-MOVE-RQ");
				m.showCommand();
			}
			// The move handler writes its own pending and final responses through
			// sendMoveResponse, so its result is ignored and the message is always cleared.
			dicomMove(m);
			m.clearSOP();
			break;
		case 0x0030: // C-ECHO-RQ
			//Ping
			sendEchoResponse(m);
			break;
		// Command 0x0100 starts streaming storage reports; sendReports blocks this thread until
		// the report generator is closed.
		case 0x0100:
			sendReports(m);
			break;
		case 0x0020: // C-FIND-RQ
		    if (debug) { System.out.println(
					"ACTION >>C-FIND-RQ");
				MessageItem sm = m.getServiceMessage();
				System.out.println("\tLength="+
					sm.getInt("[0x0000][0x0000]"));
				System.out.println("\tAffectedSOP="+
					sm.getString("[0x0000][0x0002]"));
				System.out.println("\tMessageID="+
					sm.getShort("[0x0000][0x0110]"));
				System.out.println("\tPriority="+
					sm.getShort("[0x0000][0x0700]"));
				System.out.println("\tDataSetType="+
					sm.getShort("[0x0000][0x0800]"));
				System.out.println("\tObject="+
					m.getObjectMessage());
			}
			// A C-FIND on the Modality Worklist FIND class is answered by a separate
			// DicomWorklistService on the same stream instead of dicomFind.
			boolean worklist = false;
		    try {
				String tempSyntax = svcMsg.getString("[0x0000][0x0002]");
				worklist = "1.2.840.10008.5.1.4.31".equals(tempSyntax.trim());
		    } catch(Exception e) {}
		    try {
		    	if (worklist) {
					if (getDebug()) {
						NCaseUI.trace("DicomService",
							"actOnPDU - Worklist service should be specified "+
							"with a worklist AET not "+m.getCalledAE(),3);
					}
		    		DicomWorklistService wlService =
						new DicomWorklistService(this.stream);
					wlService.setDebug(getDebug());
		    		doneSend = wlService.dicomFind(m);
		    	} else {
					doneSend = dicomFind(m);
				}
				if (debug) {
					System.out.println("RESULT <<C-FIND-RQ="+doneSend);
				}

				if (!streamWasClosed && !doneSend) {
					try { sendFindResponse(m, true);
					} catch(Exception e) {
						NCaseUI.trace("DicomService",
							"dicomFind client did not wait for find to close"+
								e,3);
						return true;
					}
				}
			} catch(DicomException e) {
				NCaseUI.trace("DicomService",
					"dicomFind send abort because:"+e,2);
				if (!streamWasClosed) {
					try { sendAbort(m, 0);
					} catch(Exception ee) {}
				}
				try {stream.close();
				} catch(Exception ee) {}
				return true;
			} catch(Exception e) {
				NCaseUI.trace("DicomService",
					"dicomFind Exception:"+e,2);
				if (!streamWasClosed) {
					sendFindResponse(m, false);
				}
				status=1;
				try {stream.close();} catch(Exception ee) {}
				return true;
			}
			if (doneSend) {
				m.clearSOP();
			}
			break;
		case 0x0110: // N-GET-RQ
			//Get Attributes
			if (debug) { System.out.println(
					"ACTION >>N-GET-RQ");
				m.showCommand();
			}
			sendNGetResponse(m);
			m.clearSOP();
			break;
		case 0x0140: // N-CREATE-RQ
			//Create
			if (debug) { System.out.println(
					"ACTION >>N-CREATE-RQ");
				m.showCommand();
			}
			sendNCreateResponse(m);
			m.clearSOP();
			break;
		case 0x0130: // N-ACTION-RQ
			//Action
			if (debug) { System.out.println(
					"ACTION >>N-ACTION-RQ");
				m.showCommand();
			}
			sendNActionResponse(m);
			m.clearSOP();
			break;
		case 0x0120: // N-SET-RQ
			boolean nsetReply;
			// The N-SET target is chosen by the context's abstract syntax, not by the command. The
			// NSet class goes to dicomNSet and the edit class to dicomEdit, and any other syntax
			// throws DicomException to the caller.
			String syntax = m.getAbstractSyntax();
			if ("1.2.826.0.1.3680043.2.526.5.1.4.7".equals(syntax)) {
				nsetReply = dicomNSet(m);
				if (debug)
				System.out.println("RESULT(nset) <<N-SET-RQ="+nsetReply);
				this.sendSetResponse(m, nsetReply, getErrorComment());
			} else if ("1.2.826.0.1.3680043.2.526.5.1.4.6".equals(syntax)) {
				try {
					nsetReply = dicomEdit(m);
					if (debug)
					System.out.println("RESULT(edit) <<N-SET-RQ="+nsetReply);
					// The handler's last error comment is consumed here and sent only when the
					// handler reported failure.
					this.sendSetResponse(m, nsetReply, getErrorComment());
				} catch(DicomException e) {
					NCaseUI.trace("DicomService",
						"dicomEdit send abort because:"+e,2);
					try { sendAbort(m, 0);
					} catch(Exception ee) {}
					return true;
				} catch(Exception e) {
					NCaseUI.trace("DicomService",
						"dicomEdit Exception:"+e,2);
					this.sendSetResponse(m, false, e.toString());
					// A non-DicomException from the edit handler is answered with a failure
					// carrying the exception text. The message is then cleared as if handled, so
					// the request is not retried.
					nsetReply = true;
				}
			} else {
				throw new DicomException(
					"DicomService nset in wrong context:"+syntax);
			}
			if (nsetReply) { m.clearSOP();
			}
			break;
		case 0x0150: // N-DELETE-RQ
			//Delete
			Status delStatus = Status.OK;
			try {
				delStatus = dicomDelete(m);
				if (debug)
				System.out.println(
					"RESULT <<N-DEL-RQ="+delStatus);
				// Any status other than Status.OK keeps the message uncleared; the response
				// carries the handler's last error comment.
				this.sendDeleteResponse(m, delStatus, getErrorComment());
			} catch(DicomException e) {
				NCaseUI.trace("DicomService",
					"dicomDelete send abort because:"+e,2);
				try { sendAbort(m, 0);
				} catch(Exception ee) {}
				return true;
			} catch(Exception e) {
				NCaseUI.trace("DicomService",
					"dicomDelete exception :"+e,2);
				this.sendDeleteResponse(m, Status.FAILED, e.getMessage());
				status = 1;
			}
			if (delStatus == Status.OK) {
				m.clearSOP();
			}
			break;
		default:
			NCaseUI.trace("DicomService",
				"dicomSOP: Unsupported SOP = 0x"+
				Integer.toHexString(svcId), 2);
			// Unknown command fields abort the association with reason ABORT_UNRECOGNIZED_PDU, and
			// the connection closes.
			this.sendAbort(m, ABORT_UNRECOGNIZED_PDU);
			return true;
		}
		return false;
	}

    /**
     * By default no store is accepted: the exception propagates out of dicomSOP after its finally
     * block has freed the activeStores entry. Subclasses return the status for the C-STORE-RSP.
     */
    protected int dicomStore(DicomMessage m)
    	throws DicomException {
    	throw new DicomException("DicomService - store unsupported");
    }

    /**
     * The move handler's return value is ignored by dicomSOP. The find, get and Z-GET handlers
     * return true when nothing further, in particular no failure response, needs to be sent.
     */
    protected abstract boolean dicomMove(DicomMessage m)
   		throws DicomException;

    protected abstract boolean dicomFind(DicomMessage m)
   		throws DicomException;

	protected abstract Status dicomDelete(DicomMessage m)
		throws DicomException;

	/**
	 * For N-SET and edit, true becomes a success status, and false a FAILED status carrying the
	 * handler's error comment.
	 */
	protected abstract boolean dicomNSet(DicomMessage m)
		throws DicomException;

	protected abstract boolean dicomEdit(DicomMessage m)
		throws DicomException;

    protected abstract boolean dicomGet(DicomMessage m)
    	throws DicomException;

    protected abstract boolean dicomZGet(DicomMessage m)
    	throws DicomException;

	protected int checkAssociation(DicomPDU pdu) {
		// Returns 0 to accept, or a non-zero reject reason (99 or 3 here). Digest checks apply
		// only when digests are enabled and the caller has no configured data source; a caller
		// with a data source always goes through the promiscuous and permission branch.
		DataSource dataSource =
			NCaseUI.getDataSource(pdu.getCallingAE());
		if (digestEnabled && dataSource == null) {
	    	// In digest mode, the association's role item must exist, the peer address must be
	    	// known, and UserUtil must accept the pair. Query, retrieve or storage proposals also
	    	// require database access for that user.
	    	String role = pdu.getRoleItem();
			if (role == null) {
				NCaseUI.trace("DicomService",
					"checkAssociation[" +
						pdu.getCallingAE()+"/"+hisAddress+
						"]:Rejected, no digest", 2);
	    		return 99;
			}
			if (hisAddress == null) {
				NCaseUI.trace("DicomService",
					"checkAssociation[" +
						pdu.getCallingAE()+"/"+hisAddress+
						"]:Rejected, no ip address", 2);
	    		return 99;
			}
			if (!UserUtil.checkValidConnection(
				hisAddress.getHostAddress(), role)) {
				NCaseUI.trace("DicomService",
					"checkAssociation[" +
						pdu.getCallingAE()+"/"+hisAddress+
						"]:Rejected, incorrect digest", 2);
				return 99;
			}
			boolean b =
				UserUtil.checkUserHasDBAccess(hisAddress.getHostAddress(), role);
			if (pdu.includesQueryProposal() ||
				pdu.includesRetrieveProposal() ||
				pdu.includesStorageProposal()) {
				if (!b)	{
					NCaseUI.trace("DicomService",
						"checkAssociation[" +
						pdu.getCallingAE()+"/"+hisAddress+
						"]:Rejected, user not validated", 2);
					return 99;
				}
			}
			if (getDebug()) {
				NCaseUI.trace("DicomService",
					"checkAssociation: digestEnabled: digest ok", 99);
			}
		} else {
			// In non-promiscuous mode (the default is promiscuous), the caller's AE must have a
			// data source, and the peer's address or host name must equal the server in that
			// source's DicomURL.
			if (!NCaseUI.getBoolean("DicomService.promiscuous", true)) {
				if (dataSource == null) {
					NCaseUI.trace("DicomService",
						"checkAssociation: No dicom service specified for "+
						pdu.getCallingAE(), 2);
					return 3;
				}
				if (hisAddress == null) {
					NCaseUI.trace("DicomService",
						"checkAssociation[" +
						pdu.getCallingAE()+"/"+hisAddress+
						"]:Rejected, no ip address to match", 2);
					return 3;
				}
				try {
				    DicomURL url = new DicomURL(dataSource.queryString);
					if (!url.getServer().equals(hisAddress.getHostAddress()) &&
						!url.getServer().equals(hisAddress.getHostName())) {
							NCaseUI.trace("DicomService",
							"checkAssociation[" +
							pdu.getCallingAE()+"/"+hisAddress+
							"]:Rejected, "+
							"ip address does not match our record="+
								dataSource.queryString, 2);
								return 3;
					}
				} catch(Exception e) {
					NCaseUI.trace("DicomService",
							"checkAssociation[" +
							pdu.getCallingAE()+"/"+hisAddress+
							"]:Rejected, "+
							"ip address not verified:"+e, 2);
					return 3;
				}
				try {
				    // Permissions are letters in the "perms" service option. Exactly "QRS" grants
				    // everything; otherwise each proposed service needs its letter. Example: perms
				    // "QR" accepts query and retrieve proposals but rejects a storage proposal
				    // with 3.
				    String perm = getServiceOption(dataSource.services,"perms");
					if ("QRS".equals(perm)) {
						if (getDebug()) {
							NCaseUI.trace("DicomService",
								"checkAssociation: "+
								"Full permissions specified for "+
								pdu.getCallingAE(), 99);
						}
		    			return 0;
					}
					if (pdu.includesQueryProposal()) {
						if (perm == null || perm.indexOf("Q") < 0) {
							NCaseUI.trace("DicomService",
								"checkAssociation: Query not allowed ["+perm+
								"] for "+pdu.getCallingAE(), 2);
		    				return 3;
						}
					}
					if (pdu.includesRetrieveProposal()) {
						if (perm == null || perm.indexOf("R") < 0) {
							NCaseUI.trace("DicomService",
								"checkAssociation: Fetch not allowed ["+perm+
								"] for "+pdu.getCallingAE(), 2);
		    				return 3;
						}
					}
					if (pdu.includesStorageProposal()) {
						if (perm == null || perm.indexOf("S") < 0) {
							NCaseUI.trace("DicomService",
								"checkAssociation: Store not allowed ["+perm+
								"] for "+pdu.getCallingAE(), 2);
		    				return 3;
						}
					}
				} catch(Exception e) {
					NCaseUI.trace("DicomService",
							"checkAssociation: Check permissions Exception for "+
							pdu.getCallingAE()+" =>"+e, 2);
					return 3;
				}
			} else if (getDebug()) {
				NCaseUI.trace("DicomService",
					"checkAssociation: ok - promiscuous mode connection", 99);
			}
		}
		try {
			// max query results
			String service = getServiceOption(dataSource.services,"maxq");
			int i = Integer.parseInt(service);
			setMaxResults(i);
		} catch(Exception e) {}
		return 0;
	}

	protected MessageItem getAttributeValues(
		MessageItem messageItem,
		String user, String acct, String key)
    	throws DicomException {

    	// Answers an N-GET attribute list one key at a time, skipping group-length keys. The loop
    	// has no explicit end: it stops at the first exception, whether from running past the last
    	// key or from the "Invalid User" throw, and the item built so far is returned.
    	MessageItem item = new MessageItem();
		try {
			int i = 0;
			String keyItem;
			while (true) {
			    keyItem = messageItem.getKeyAt(i++);
			    if (keyItem.endsWith("[0x0000]")) { continue;}

			    if (debug) {
			    	NCaseUI.trace("DicomService",
			    			"getAttributeValues "+keyItem, 99);
			    }

				// [0x0009][0x1000] returns the full serialised server properties, including a
				// fresh runtime report, to administrators. Other valid users get only their own
				// properties.
				if ("[0x0009][0x1000]".equals(keyItem)) {
		    		if (hasAdminRights(user, acct, key)) {
						// store the runtime report with the properties
		    			NCaseUI.addProperty("PJRuntime",
							PJRuntime.getReport());
						item.putValue(keyItem, NCaseUI.getSerializedProps());
					} else if (isValidUser(user, acct, key)) {
						item.putValue(keyItem, getUserProps(user, key));
					} else {
						throw new DicomException("Invalid User");
					}
			     } else if ("[0x0009][0x1002]".equals(keyItem)) {
					if (allowDelete || hasAdminRights(user, acct, key)) {
			     		item.putValue(keyItem, "1".getBytes());
			     	} else {
			     		item.putValue(keyItem, "0".getBytes());
			     	}
				} else if ("[0x0009][0x1003]".equals(keyItem)) {
					if (isValidUser(user, acct, key)) {
						item.putValue(keyItem, getUserProps(user, key));
					} else {
						throw new DicomException("Invalid User");
					}
				} else {
			     // Any attribute this service does not know is answered with an empty value.
			     item.putValue(keyItem, new byte[0]);
				}
			}
		} catch(Exception e) {}
		return item;
	}

	protected MessageItem makeFindMessageReply(MessageItem messageItem) {
		// Copies every key and value pair by index until the lookup throws past the end, which the
		// catch treats as the normal end of the loop.
		MessageItem retItem = new MessageItem();
		try {
			int i = 0;
			while (true) {
				retItem.putValue(messageItem.getKeyAt(i),
					messageItem.getValueAt(i++));
			}
		} catch(Exception e) {}
		return retItem;
	}

	protected MessageItem makeDIMSEReply(int dimseType, int messageId, int status, DicomMessage m) {
		return makeDIMSEReply(dimseType, messageId, status, false, m);
	}
/**
 * Make a DIMSE reply command
 *
 * @param dimseType the Dimse type
 * @param messageId the message id being responded to
 * @param status the status code
 * @param multi true for a pending (more to come) status
 * @param m the current Dicom message
 * @return MessageItem the reply command
 */
	protected MessageItem makeDIMSEReply(int dimseType, int messageId, int status, boolean multi, DicomMessage m) {
		// Only these response types get the affected SOP class copied from the request. C-FIND and
		// N-service responses must add it themselves, and because 0x8020 is not in this list,
		// sendReport can pass a null message.
		boolean isReply = dimseType==0x8001 ||
						  dimseType==0x8010 ||
						  dimseType==0x8f10 ||
						  dimseType==0x8030 ||
						  dimseType==0x8021 ||
						  dimseType==0x8120;
		MessageItem retItem = new MessageItem();
		retItem.addShort("[0x0000][0x0100]", dimseType);
		if (isReply && getDebug()) {
			System.out.println("DicomService.makeDIMSEReply["+status+"]: using id = "+messageId+" for input sop src id = "+
				m.getServiceMessage().getShort("[0x0000][0x0120]")+", originator id = "+
				m.getServiceMessage().getShort("[0x0000][0x1031]"));
		}
		retItem.addShort("[0x0000][0x0120]", messageId);
		// 0x101 declares that no data set follows. Responses that do send one, such as N-CREATE
		// and N-GET, call addShort on [0x0000][0x0800] again with 0x102.
		retItem.addShort("[0x0000][0x0800]", 0x101);
		if (isReply) {
			retItem.addString("[0x0000][0x0002]",
							  m.getServiceMessage().getString("[0x0000][0x0002]"));
		}
		if (dimseType == 0x8001) {
			retItem.addString("[0x0000][0x1000]",
							  m.getServiceMessage().getString("[0x0000][0x1000]"));
		}
		// When multi is true, the pending status 0xff00 replaces whatever status was passed in.
		if (multi) {
			retItem.addShort("[0x0000][0x0900]", 0xff00);
		} else {
			retItem.addShort("[0x0000][0x0900]", status);
		}
		return retItem;
	}

/**
 * Internal Reply
 *
 * @param pdu the type of PDU which used to sending
 * @param reject boolean true(default) if this connection has been denied
 * @exception DicomException when something wrong
 */
	protected void replyToAssociation(DicomPDU pdu, boolean reject,
		int reasonCode, boolean disconnect)
		throws DicomException {
		// Without a stream nothing is written, which lets actOnPDU run on services that are not
		// connected.
		if (stream == null) {
			return;
		}
		DicomPDU p = null;
		switch (pdu.PDUType) {
		case 1: // A-ASSOCIATE-RQ
			// The accept echoes the request's contexts and is remembered as acceptPDU for later
			// store context checks. A rejection carries reasonCode in byte 3.
			if (!reject) {
				p = new DicomPDU(
					2,
					pdu.getCalledAE(),
					pdu.getCallingAE(),
					0,
					pdu.getContexts(), disconnect);
				p.setPresentationId(pdu.getPresentationId(),disconnect);
				this.acceptPDU = p;
			} else {
				p = new DicomPDU(
					3,
					pdu.getCalledAE(),
					pdu.getCallingAE());
				p.setPresentationId(pdu.getPresentationId());
				p.data[3] = (byte) reasonCode;
			}
			break;
		case 5: // A-RELEASE-RQ
			if (debug) {
				System.out.println(
					"DicomService release request pdu is..\n"+pdu);
			}
			// The release reply is written inside its own try block, so a peer that has already
			// closed is only reported in debug mode and never fails the release.
			try {
				DicomPDU rp =  new DicomPDU(
						6,
						pdu.getCalledAE(),
						pdu.getCallingAE());

				// The presentation id is copied only when it differs from 1.
				int id = pdu.getPresentationId();
				if (id != 1) {
					rp.setPresentationId(id);
				}
				if (debug) {
				System.out.println(
					"DicomService release response pdu is..\n"+rp);
				}
				rp.writePDU(stream);
				} catch(Exception e) {
						if (debug) {
							System.out.println("DicomService - "+
								pdu.getCallingAE()+"=>"+pdu.getCalledAE()+
								" client did not wait "+
								"for the release response=>"+e);
						}
			}
			break;
		}
		if (p != null) {
			p.writePDU(stream);
			if (debug) {
				System.out.println(
					"A-OUT >>" + p.toString());
			}
		}
	}

	public void sendAbort(int code)
		throws DicomException {
		// Uses the stored association's AE titles and does nothing without them or without a
		// stream. The abort is always printed to standard output, debug mode or not.
		if (assocPDU == null || stream == null) {
			return;
		}
		DicomPDU p = new DicomPDU(7,
			assocPDU.getCalledAE(),
			assocPDU.getCallingAE());
		p.data[3] = (byte) code;
		p.writePDU(stream);
		System.out.println(
			"sendABORT["+code+"]>>"+p.toString());
	}

	public void sendAbort(DicomMessage m, int code)
    	throws DicomException {

    	if (stream == null) { return;
    	}

		// This overload takes the AE titles from the message instead of the stored association.
		DicomPDU p = new DicomPDU(7,
			m.getCalledAE(),
			m.getCallingAE());
		p.data[3] = (byte) code;
		p.writePDU(stream);
		System.out.println(
			"sendABORT >>"+p.toString());
		return;
	}

	private void sendEchoResponse(DicomMessage m)
		throws DicomException {
		if (stream == null) { return;
		}
		if (debug) {
			System.out.println(
				"C-ECHO from "+ m.getCallingAE());
		}

		// Echo always answers with status 0 and the request's message id.
		MessageItem replyItem = makeDIMSEReply(
				0x8030, // C-ECHO-RSP
				m.getServiceMessage().getShort("[0x0000][0x0110]"),
				0, m);
		DicomPDU p = new DicomPdvPDU(m, replyItem);
		p.writePDU(stream);
		if (debug) { System.out.println("OUT >>"+p.toString());}
	}

	private void sendDeleteResponse(DicomMessage m, Status status, String errorMsg)
		throws DicomException {
		if (stream == null) { return;
		}
		if (debug) {
			System.out.println(
				"N-DEL from "+ m.getCallingAE());
		}

		MessageItem replyItem = makeDIMSEReply(
				0x8150, // N-DELETE-RSP
				m.getServiceMessage().getShort("[0x0000][0x0110]"),
				status.getStatus(), m);
		// The error comment is attached only to a non-OK delete response, and only when there is
		// one.
		if (Status.OK != status && errorMsg != null) {
			replyItem.addString("[0x0000][0x0902]", errorMsg);
		}
		DicomPDU p = new DicomPdvPDU(m, replyItem);
		p.writePDU(stream);
		if (debug) { System.out.println("OUT >>"+p.toString());}
	}

	private void sendSetResponse(DicomMessage m, boolean success, String errorMsg)
		throws DicomException {
		if (stream == null) { return;
		}
		MessageItem replyItem;
		if (success) {
			replyItem = makeDIMSEReply(
				0x8120, // N-SET-RSP
				m.getServiceMessage().getShort("[0x0000][0x0110]"),
				0, m);
		} else {
			// Any failed N-SET is reported with the single FAILED status, whatever the cause; the
			// cause travels only in the error comment.
			replyItem = makeDIMSEReply(
				0x8120,
				m.getServiceMessage().getShort("[0x0000][0x0110]"),
				FAILED, m);
		}
		if (!success && errorMsg != null) {
			replyItem.addString("[0x0000][0x0902]", errorMsg);
		}
		DicomPDU p = new DicomPdvPDU(m, replyItem);
		p.writePDU(stream);
		if (debug) { System.out.println("OUT >>"+p.toString());}
	}

	private void sendNCreateResponse(DicomMessage m)
		throws DicomException {
		if (stream == null) { return;
		}
		// Echoes the requested class and instance UIDs, then writes the request's own data set
		// back. A value at [0x2010][0x0500] is first copied into [0x2010][0x0510].
		MessageItem replyItem = makeDIMSEReply(
			0x8140, // N-CREATE-RSP
			m.getServiceMessage().getShort("[0x0000][0x0110]"),
				0, m);
		replyItem.addString("[0x0000][0x0002]",
			m.getServiceMessage().getString("[0x0000][0x0002]"));
		replyItem.addString("[0x0000][0x1000]",
			m.getServiceMessage().getString("[0x0000][0x1000]"));
		replyItem.addShort("[0x0000][0x0800]", 0x102);

		DicomPDU p = new DicomPdvPDU(m, replyItem);
		p.writePDU(stream);
		if (debug) { System.out.println("OUT >>"+p.toString()); }
		MessageItem item = m.getObjectMessage();

		byte[] clientId = item.getValue("[0x2010][0x0500]");
		if (clientId != null) {
			item.putValue("[0x2010][0x0510]",clientId);
		}

		p =	new DicomPdvPDU(m, item);
		p.data[5] = (byte) 0x02;
		p.writePDU(stream);
		if (debug) { System.out.println("OUT >>"+p.toString());}
	}
/**
 * N-GET response
 *
 * Get data Set... uses string lists
 *
 * @exception DicomException when something wrong
 */
	private void sendNGetResponse(DicomMessage m)
		throws DicomException {
		if (stream == null) {
			return;
		}
		MessageItem serviceItem = m.getServiceMessage();
		// The reply's affected class and instance come from the request's requested class
		// [0x0000][0x0003] and requested instance [0x0000][0x1001], as an N-GET response needs.
		MessageItem replyItem = makeDIMSEReply(
			0x8110, // N-GET-RSP
			serviceItem.getShort("[0x0000][0x0110]"),
			0, m);
		replyItem.addString("[0x0000][0x0002]",
			serviceItem.getString("[0x0000][0x0003]"));
		replyItem.addString("[0x0000][0x1000]",
			serviceItem.getString("[0x0000][0x1001]"));
		replyItem.addShort("[0x0000][0x0800]", 0x102);

		DicomPDU p =
			new DicomPdvPDU(m, replyItem);
		p.writePDU(stream);

		if (debug) {
			System.out.println("N-GET OUT >>"+p.toString());
			System.out.println( replyItem.toString() );
		}
		MessageItem attributeMsg = null;

		String toGet =
			serviceItem.getUID("[0x0000][0x0003]");
		if (debug) {
			System.out.println("N-GET requested class UID="+toGet);
		}
		// A request for the Printer class is answered with fixed status values instead of looking
		// up attributes.
		if ("1.2.840.10008.5.1.1.16".equals(toGet)) {
			if (debug) { System.out.println("N-GET Printer status..."); }
			attributeMsg = new MessageItem();
			attributeMsg.addString("[0x2110][0x0010]", "NORMAL");
			attributeMsg.addString("[0x2110][0x0020]", "NORMAL");
			attributeMsg.addString("[0x2110][0x0030]", "PJDCMPRINTSIM");
		} else {
			MessageItem item = m.getObjectMessage();
			if (debug) {
				System.out.println("DicomService.sendNGetResponse for "+
				m+" values="+item);
			}
			String user = null;
			String acct = null;
			String key = null;
			// If decoding fails, the remaining credentials stay null, and getAttributeValues then
			// treats the caller as neither admin nor valid user.
			try {
				user = new String(Encoding.decode(
					item.getString("[0x0008][0x1070]","").getBytes()));
				acct = new String(Encoding.decode(
					item.getString("[0x0400][0x0120]","").getBytes()));
				key = new String(Encoding.decode(
					item.getString("[0x0400][0x0404]","").getBytes()));
			} catch(Exception e) {
			}

			// The requested attribute tag list is expanded into a MessageItem whose keys
			// getAttributeValues walks in order.
			MessageItem indexAttributes =
				serviceItem.expandList("[0x0000][0x1005]");
			attributeMsg = getAttributeValues(
				indexAttributes, user, acct, key);
		}
		if (debug) {
			System.out.println("DicomService.sendNGetResponse for "+m+" attributes="+attributeMsg);
		}
		//Always force a packet
		p =	new DicomPdvPDU(m, attributeMsg);
		p.data[5] = (byte) 0x02;
		p.writePDU(stream);
		if (debug) { System.out.println("N-GET OUT >>"+p.toString()); }
	}
/**
 * N_ACTION_RQ
 * PRIVATE_SOP_CONFIG='1.2.826.0.1.3680043.2.526.5.1.4.1';
 * PRIVATE_SOP_FLUSH_USERS='1.2.826.0.1.3680043.2.526.5.1.6.1';
 *
 */
	private void sendNActionResponse(DicomMessage m)
		throws DicomException {

		if (stream == null) {
			return;
		}

		MessageItem svcMsg = m.getServiceMessage();
		String affectedSop =
			svcMsg.getString("[0x0000][0x0003]");

		int status = 0;
		int actionType =
			svcMsg.getShort("[0x0000][0x1008]");

		// A missing class or an action type other than 1 sets SOP_CLASS_NOT_SUPPORTED, but this
		// check does not skip the class-specific handling below, which may still apply properties
		// or overwrite the status.
		if (affectedSop == null ||
			actionType != 1) {
			status = SOP_CLASS_NOT_SUPPORTED;
			NCaseUI.trace("DicomService",
				"sendNActionResponse to unsupported op Class = "+
				affectedSop+" action type + "+actionType, 2);
		}

		// A request on the Storage Commitment class, or on any class other than the config class,
		// changes nothing and gets a plain reply with the status above.
		if (affectedSop != null &&
			!"1.2.840.10008.1.20.1".equals(affectedSop.trim())) {
			if ("1.2.826.0.1.3680043.2.526.5.1.4.1".equals(affectedSop.trim())) {
				String syntax = m.getAbstractSyntax();
				MessageItem messageItem = m.getObjectMessage();
				String user =
					new String(Encoding.decode(
						messageItem.getString("[0x0008][0x1070]","").getBytes()));
				String acct =
					new String(Encoding.decode(
						messageItem.getString("[0x0400][0x0120]","").getBytes()));
				String key =
					new String(Encoding.decode(
						messageItem.getString("[0x0400][0x0404]","").getBytes()));

				// On the user-properties context, any valid user may replace their own properties.
				// Otherwise only an administrator may update the server configuration.
				if ("1.2.826.0.1.3680043.2.526.5.1.6.1".equals(syntax)) {
					if (!isValidUser(user, acct, key)) {
						status = PERMISSION_DENIED;
					} else {
						try {
							String configData =
							new String(Encoding.decode(
								messageItem.getValue("[0x0009][0x1000]")));
							Hdr h = new Hdr();
							h.loadFromText(configData);
							UserUtil.setUserProps(user, h);
						} catch(Exception e) {
							NCaseUI.trace("DicomService",
								"sendNActionRespose:"+
								"Flush USER props Exception=>" + e, 2);
							status = CONFIG_ENCODING_ERROR;
						}
					}
				} else if (hasAdminRights(user, acct, key)) {
					try {
						String configData =
						new String(Encoding.decode(
							messageItem.getValue("[0x0009][0x1000]")));
						Hdr h = new Hdr();
						h.loadFromText(configData);
						// updateProps returns a description of what changed, or null. Only a real
						// change is written to the event recorder, and a recording failure is
						// traced without failing the action.
						String changes = NCaseUI.updateProps(h, true);
						if (changes != null) {
							try {
								DefaultEventRecorder.getRecorderInstance().addEvent
									(DateUtil.today(), NCaseUI.getNormalizedTime(new Date()),
									"CONFIG", "Update server config",
									"OK", user, hisAddress.toString(),
									"", "", "", "", "", "", "", "", "",
									m.getCalledAE(),m.getCallingAE(),changes);
							} catch(Exception e) {
								NCaseUI.trace("DicomService",
									"Record Config Update:"+e,3);
							}
						}
					} catch(Exception e) {
						NCaseUI.trace("DicomService",
							"sendNActionRespose:"+
							"Flush received props Exception=>" + e, 2);
						status = CONFIG_ENCODING_ERROR;
					}
				} else {
					status = PERMISSION_DENIED;
				}
			}
		}

		MessageItem replyItem = makeDIMSEReply(
			0x8130, // N-ACTION-RSP
			svcMsg.getShort("[0x0000][0x0110]"),
			status, m);

		DicomPDU p = new DicomPdvPDU(m, replyItem);
		p.writePDU(stream);
		if (debug) { System.out.println("OUT >>"+p.toString()); }
	}

/**
 * C-STORE response
 */
	public void sendStoreResponse(DicomMessage m, int storeStatus)
		throws DicomException {
	    if (stream == null) {
			return;
	    }
	    // The store status comes straight from dicomStore. The message is cleared right after the
	    // write, so dicomSOP's later clear has nothing left to do.
	    MessageItem replyItem = makeDIMSEReply(
			0x8001, // C-STORE-RSP
			m.getServiceMessage().getShort("[0x0000][0x0110]"),
			storeStatus, m);
	    DicomPDU p = new DicomPdvPDU(m, replyItem);

		if (debug) {
			NCaseUI.trace("DicomService",
				"sendStoreResponse P-DATA-TF PDU(PDVS=1 ctx id="+
				m.getPresentationId()+")="+replyItem, 99);
		}
		p.writePDU(stream);
		m.clearSOP();
	}

	protected void sendMoveResponse(
			DicomMessage m, boolean isFinalResponse, int numRemaining, int numCompleted, int numFailed)
			throws DicomException {

	    if (stream == null) {
			return;
		}

		// Intermediate responses are pending (0xff00) and the final one is status 0. The
		// sub-operation counts are remaining, completed, warning (always 0) and failed.
		MessageItem replyItem = makeDIMSEReply(
			0x8021, // C-MOVE-RSP
			m.getServiceMessage().getShort("[0x0000][0x0110]"),
			0, !isFinalResponse, m);

		replyItem.addShort("[0x0000][0x1020]", numRemaining);
		replyItem.addShort("[0x0000][0x1021]", numCompleted);
		replyItem.addShort("[0x0000][0x1023]", 0);
		replyItem.addShort("[0x0000][0x1022]", numFailed);

		new DicomPdvPDU(m, replyItem).writePDU(stream);

		if (debug) {
			System.out.println("DicomService Sent MV response >>");
			replyItem.dump(true);
		}
	}

	protected void sendMoveErrorResponse(
		DicomMessage m, Status status, String errorMsg, int numRemaining, int numCompleted, int numFailed)
			throws DicomException {

	    if (stream == null) {
			return;
		}

		// Unlike sendMoveResponse, this always sends the given status, never pending, and adds the
		// error comment even when it is null.
		MessageItem replyItem = makeDIMSEReply(
			0x8021, // C-MOVE-RSP
			m.getServiceMessage().getShort("[0x0000][0x0110]"),
			status.getStatus(), m);

		replyItem.addShort("[0x0000][0x1020]", numRemaining);
		replyItem.addShort("[0x0000][0x1021]", numCompleted);
		replyItem.addShort("[0x0000][0x1023]", 0);
		replyItem.addShort("[0x0000][0x1022]", numFailed);
		replyItem.addString("[0x0000][0x0902]", errorMsg);

		new DicomPdvPDU(m, replyItem).writePDU(stream);

		if (debug) {
			System.out.println("DicomService Sent MV Error response >>");
			replyItem.dump(true);
		}
	}

/**
 * Send a failed C-FIND response when the find did not succeed.
 *
 * @param success true if nothing has to be sent
 * @exception DicomException when something goes wrong
 */
	private void sendFindResponse(DicomMessage m, boolean success)
		throws DicomException {
		// Writes nothing when success is true; only a failure produces a C-FIND-RSP, carrying
		// FAILED and the request's affected class.
		if (success || stream == null) {
			return;
		}
		MessageItem replyItem = makeDIMSEReply(
			0x8020, // C-FIND-RSP
			m.getServiceMessage().getShort("[0x0000][0x0110]"),
			FAILED, m);
		replyItem.putValue(
			"[0x0000][0x0002]",
			m.getServiceMessage().getValue("[0x0000][0x0002]"));
		DicomPDU p = new DicomPdvPDU(m, replyItem);
		p.writePDU(stream);
		if (debug) { System.out.println("OUT >>"+p.toString()); }
	}


/**
 * Process server events as reports
 *
 * @exception DicomException when something goes wrong
 */
	private void sendReports(DicomMessage m)	throws DicomException {
		if (stream == null) {
			return;
		}
		// Keeping the generator in a field lets dispose close it. start() blocks this dispatch
		// thread until the generator is closed.
		reportGenerator = new ReportGenerator(this, m);
		reportGenerator.start();
	}

/**
 * Send/Fetch response
 *
 * @exception DicomException when something goes wrong
 */

	public void sendGetResponse(DicomMessage m, boolean success)
		throws DicomException {
		// Same rule as sendFindResponse: only failure produces a response, with status FAILED.
		if (success || stream == null) {
			return;
		}
		MessageItem replyItem =
			makeDIMSEReply(
				0x8010, // C-GET-RSP
				m.getServiceMessage().getShort("[0x0000][0x0110]"),
				FAILED, m);
		replyItem.putValue(
			"[0x0000][0x0002]",
			m.getServiceMessage().getValue("[0x0000][0x0002]"));
		DicomPDU p = new DicomPdvPDU(m, replyItem);
		p.writePDU(stream);
		if (debug) { System.out.println("OUT >>"+p.toString()); }
	}

    public void setStudyRoot(String path) {
        studyRoot = path;
    }

    public String getStudyRoot() {
        return studyRoot;
    }

	public void setLocalAddress(InetAddress address) {
    	myAddress = address;
   	}
	public void setRemoteAddress(InetAddress address) {
    	hisAddress = address;
  	}

	public static String getServiceOption(String syntax, String wanted) {
		// Parses "key=value;key=value" text with keys matched ignoring case and trimmed values.
		// The token loop ends by an exception at the last token. Example: ("perms=QR; maxq=100",
		// "maxq") gives "100".
		try { StringTokenizer st = new StringTokenizer(syntax, ";");
			int i;
			String token;
			while (true) {
				token = st.nextToken();
				if ((i = token.indexOf("=")) > 0) {
					if (token.substring(0, i).trim().
						equalsIgnoreCase(wanted)) {
						return token.substring(i+1).trim();
					}
				}
			}
		} catch(Exception e) {
			// For "server" only, text with no '=' at all is returned whole, so ("host1", "server")
			// gives "host1" while ("perms=QR", "server") gives null.
			if ("server".equals(wanted) && syntax != null) {
				if (syntax.indexOf("=")>= 0) return null;
				return syntax;
			}
			return null;
		}
	}

/**
 * Return true or false depending on if this user has adminstration
 * privelages.
 */
	protected boolean hasAdminRights(String user, String acct, String key) {
		// The configured storage user and password always count as admin. Anyone else must first
		// pass isValidUser and then list "admin" among the comma-separated DicomUser[user].groups;
		// in digest mode a session response must also be registered for the peer's address.
		if (user == null || acct == null) {
			return false;
		}
		if (user.equals(NCaseUI.getString(
			"DicomService.storageUser")) &&
			acct.equals(NCaseUI.getString("DicomService.storagePW")))
		{
			if (digestEnabled) {
				try {
					UserUtil.setSessionResponse(
						hisAddress.getHostAddress(),
						key, "DICOMV", true, user);
				} catch(Exception e) {
					NCaseUI.trace("DicomService",
						"hasAdminRights: validate user="+user+
						" No valid session for this IP="+
						hisAddress,2);
					return false;
				}
			}
			return true;
		}
		if (!isValidUser(user, acct, key)) {
			return false;
		}
		String group = NCaseUI.getString(
			"DicomUser["+user+"].groups");
		try {
			StringTokenizer st = new StringTokenizer(group, ",");
			while (st.hasMoreTokens()) {
				String tok = st.nextToken();
				if ("admin".equalsIgnoreCase(tok)) {
					if (digestEnabled) {
						try {
							UserUtil.setSessionResponse(
								hisAddress.getHostAddress(),
								key, "DICOMV", true, user);
						} catch(Exception e) {
							NCaseUI.trace("DicomService",
								"hasAdminRights: validate user="+user+
								" No valid session for this IP="+
								hisAddress,2);
							return false;
						}
					}
					return true;
				}
			}
		} catch(Exception e) {
			return false;
		}
		return false;
	}
/**
 * This may not be a "local" user, do they exist in one of our authorized
 * sources?
 */
	protected boolean isValidUser(String user, String acct, String key) {
		if (user == null || acct == null) {
			return false;
		}
		// see if this user is defined by another ldap or ftp source
		String validator =
			NCaseUI.getString("login.validator","");
		String group = NCaseUI.getString(
			"dicomuser["+user+"].groups");
		if (group != null && group.indexOf(",") < 0) {
			String groupValidator = NCaseUI.getString(
				"login.validator["+group+"]");
			if (groupValidator != null) {
				validator = groupValidator;
			}
		}
		if (validator.startsWith("ldap://")) {
				String ldapUrl = validator;
				String domain = "";
				group = "";
			try {
				int a = 7;
				a = validator.indexOf("/",a);
				int p = validator.indexOf("/",a+1);
				domain = validator.substring(a+1,p);
				group = validator.substring(p+1);
			if ("$group".equalsIgnoreCase(group)) {
				group = NCaseUI.getString("dicomuser["+user+"].groups");
				if (group == null) {
					NCaseUI.trace("DicomService",
						"isValidUser: Check Active Directory[" +
						validator+
						"] failed for "+
						user+" in domain ("+domain+")"+
						" user is not in any IIS group", 3);
					return false;
				} else {
					p = group.indexOf(",");
					if (p > 0) {
						NCaseUI.trace("DicomService",
							"isValidUser: Check Active Directory[" +
							validator+
							"] User <"+user+"> is in more than one group:"+
							group, 3);
						group = group.substring(0,p);
					}
				}
			}
				boolean b = LdapAuthenticator.isValidUser(
							validator.substring(0, a),
							domain,
							user,
							acct,
							group);
				if (b) {
					if (digestEnabled) {
						try {
							UserUtil.setSessionResponse(
								hisAddress.getHostAddress(),
								key, "DICOMV", true, user);
						} catch(Exception e) {
							NCaseUI.trace("DicomService",
								"isValidUser: validate user="+user+
								" User is valid[" +validator+
								"] but No valid session for this IP="+
								hisAddress,2);
							return false;
						}
					}
					return true;
				}
				NCaseUI.trace("DicomService",
					"isValidUser: Check Active Directory[" +
					validator+
					"] failed for "+
					user+" in domain ("+domain+") & group ("+
					group+") reason: "+
					LdapAuthenticator.getErrString(),
					3);
			} catch(Exception e) {
				NCaseUI.trace("DicomService",
					"isValidUser: Check Active Directory[" +
					validator+
					"] failed for "+
					user+" in domain ("+domain+") & group ("+
					group+") Exception: "+e,
					2);
			}
			return false;
		} else if (validator.startsWith("ftp://")) {
				try {
					FTPClient ftpClient =
						new FTPClient(
						validator.substring(6));
					ftpClient.login(user, acct);
					ftpClient.quit();
					if (!digestEnabled) {
						return true;
					} else {
						try {
						UserUtil.setSessionResponse(
							hisAddress.getHostAddress(),
							key,
							"DICOMV",
							true,
							user);
						return true;
					 	} catch(Exception e) {
							NCaseUI.trace("DicomService",
							"isValidUser: validate user="+user+
								" No valid session for this IP="+
								hisAddress,2);
						}
						return false;
					}
				} catch(Exception e) {
					NCaseUI.trace("DicomService",
						"isValidUser: validation["+
						validator+"] for "+
						user+"@"+hisAddress+
						" failed:"+e, 3);
					return false;
				}
		} else if (!"local".equalsIgnoreCase(validator) &&
			validator.trim().length() > 0 &&
			!"ftp".equals(validator)) {
			NCaseUI.trace("DicomService",
				"isValidUser: validation url="+validator+
				" for "+
				hisAddress+" is not supported by this server",3);
		}
		// The configured storage user and password are accepted first.
		if (user.equals(NCaseUI.getString(
			"DicomService.storageUser")) &&
			acct.equals(NCaseUI.getString(
				"DicomService.storagePW")))
		{
			if (digestEnabled) {
				try {
					UserUtil.setSessionResponse(
						hisAddress.getHostAddress(),
						key, "DICOMV", true, user);
				} catch(Exception e) {
					NCaseUI.trace("DicomService",
						"isValidUser: validate user="+user+
						" No valid session for this IP="+
						hisAddress,2);
					return false;
				}
			}
			return true;
		}
		// Otherwise acct must equal DicomUser[user].pw. A stored value of "*" accepts any non-null
		// account string.
		String realPW = NCaseUI.getString("DicomUser["+user+"].pw");
		boolean retValue = false;
		if ("*".equals(realPW)) {
			retValue = true;
		} else {
			retValue = acct.equals(realPW);
		}

		// In digest mode a session is registered only when the peer address is known. Failure to
		// register turns a correct password into false.
		if (retValue && hisAddress != null	&& digestEnabled) {
			try {
				UserUtil.setSessionResponse(
						hisAddress.getHostAddress(),
						key,
						"DICOMV",
						true,
						user);
				} catch(Exception e) {
					NCaseUI.trace("DicomService",
						"isValidUser: validate user="+user+
						" No valid session for this IP="+
						hisAddress,2);
					return false;
				}
		}
		return retValue;
	}

	private void clearActiveStores() {
		String id;
		// Clean out dead services
		Enumeration e = activeStores.keys();
		Enumeration svcs = activeStores.elements();
		// Drops every entry whose service has no store listener that is a running Thread, so
		// entries from finished or listener-less stores do not block later ones.
		while (e.hasMoreElements()) {
			id = (String) e.nextElement();
			DicomService t = (DicomService) svcs.nextElement();
			DicomStoreListener guy = t.getStoreListener();
			if (!(guy instanceof java.lang.Thread) || !((Thread)guy).isAlive()) {
				activeStores.remove(id);
			}
		}
	}

	public String toString() {
		return "DicomService["+serviceUID+"]";
	}

	/**
	 * Hook run by actOnPDU before the release reply is written; this class does nothing here.
	 */
	protected void release() throws DicomException { }

	public DicomFile tryToFixNonGZippedFile(String path, boolean gzip) {
		// Only paths ending in ".gz" or ".gz.edited" are handled. Example: "x.dcm.gz.edited" is
		// renamed to "x.dcm", opened as a DicomFile with the requested gzip flag, pointed back at
		// the original path and flushed. On failure the rename is undone and null is returned.
		if (!path.endsWith(".gz") &&
			!path.endsWith(".gz.edited")) {
			return null;
		}
		String newpath = path.substring(0, path.lastIndexOf(".gz"));
		try {
			File f = new File(path);
			f.renameTo(new File(newpath));
			DicomFile file = new DicomFile(gzip, newpath);
			file.path = path;
			file.flush();
			NCaseUI.trace("DicomService",
				"fixed file "+path+" was not a GZIP format file",3);
			return file;
		} catch(Exception e){
			try {
				File f = new File(newpath);
				f.renameTo(new File(path));
			} catch(Exception ee) {}
		}
		return null;
	}

    public void setErrorComment(String msg) { this.lastError=msg; }
    public String getErrorComment() {
    	// Reading clears the comment, so a second call returns null until a handler sets a new
    	// one.
    	String retValue = this.lastError;
        this.lastError = null;
        return retValue;
    }


    /** check the other end's implementation and server revision is at least rev */
	private boolean otherServiceIsAtLeastPJ(DicomMessage m, int rev) {
		// True only for a peer with this exact implementation UID whose version, from its fourth
		// character on, parses as a decimal integer at least equal to rev. Example: "XYZ520" gives
		// 520, which passes the 0x204 (516) check but fails 0x217 (535).
		String impl = m.getImplementation();
		if (impl == null) { return false; }
		if (!impl.equals("1.2.826.0.1.3680043.2.526")) {
			return false;
		}
		String version = m.getServerVersion();
		int i = 0; //undef
		try {
			i = Integer.parseInt(version.substring(3));
		} catch(Exception e) {
    		NCaseUI.trace("DicomService",
    			"otherService is (PJ?) "+impl+" version "+version,2);
    		return false;
		}
		return i >= rev;

	}

	private byte[] getUserProps(String user, String txt) {
		// The peer's address is passed to UserUtil as "noip" when unknown. The result combines
		// UserUtil's and NCaseUI's properties through Hdr.copy and is serialised as lines of text.
		Hdr h = NCaseUI.getUserProperties(user);
		String ip = "noip";
		if (hisAddress != null) {
			ip = hisAddress.getHostAddress();
		}
		Hdr hIn = UserUtil.getUserProps(user, ip, txt);
		hIn.copy(h);
		return hIn.toLinesString().getBytes();
	}
/**
 * Sends a report to the caller for every completed storage event
 * until closed.
 */
	private class ReportGenerator implements DataFileListener  {
		/**
		 * The request that started the reports; its message id, affected class and data set are
		 * reused in every report.
		 */
		private DicomMessage assoc;
		private boolean closed;
		private DicomService parent;

		public ReportGenerator(DicomService parent, DicomMessage m) {
			this.parent = parent;
			assoc = m;
		}
/**
 * Register for storage events and sleep until closed.
 */
	public void start() throws DicomException {
		// Registers for all storage events (no filters), then sleeps in 10-second steps until
		// closed is set or the sleep is interrupted.
		int id = 0;
		NCaseUI.addStorageListener(this, null, null, null);
		while (true) {
			if (closed) {break;}
			try { Thread.sleep(10000);
			} catch(Exception e) {
				break;
			}
		}
	}
	/**
	 * A store event occured.
	 */
	public void dataUpdate(DataFileEvent evt) {
		// Only event id 0 at 100 percent with String data becomes a report. A failed send closes
		// the generator, so one broken connection stops further reports.
		if (evt.eventId != 0 ||
			evt.percentThru != 100) { return; }
		if (evt.data == null || !(evt.data instanceof String)) {
			return;
		}
		try {
			sendReport((String) evt.data, evt.fromAE, evt.toAE);
		} catch(Exception e) {
			close();
			System.out.println("DicomService send report:"+e);
		}
	}
/**
 * Send one report as a pending C-FIND response
 *
 * @exception DicomException when something goes wrong
 */
	private void sendReport(String text, String from, String to)
		throws DicomException {
		// Each report is a pending C-FIND-RSP command flagged 0x03 (last fragment of a command),
		// followed by a data set flagged 0x02. The data set copies the request identifier and adds
		// the level, a fixed study UID, "from/to" AE titles and the report text.
		MessageItem replyItem =
			makeDIMSEReply(
				0x8020, // C-FIND-RSP
				assoc.getServiceMessage().getShort("[0x0000][0x0110]"),
				0, null);
		replyItem.putValue(
			"[0x0000][0x0002]",
			assoc.getServiceMessage().getValue("[0x0000][0x0002]"));
		replyItem.addShort("[0x0000][0x0800]", 0x102);
		replyItem.addShort("[0x0000][0x0900]", 0xff00);

		DicomPDU p = new DicomPdvPDU(assoc, replyItem);
		p.data[5] = (byte) 0x03;
		p.writePDU(stream);

		MessageItem bodyItem = makeFindMessageReply(assoc.getObjectMessage());
		bodyItem.addString("[0x0008][0x0052]", "IMAGE");
		bodyItem.addString("[0x0020][0x000d]", "1.2.826.0.1.3680043.2.526");

		// Missing AE titles are sent as UNKNOWN so the combined from/to value is always present.
		if (from == null) { from = "UNKNOWN"; }
		if (to == null) { to = "UNKNOWN"; }
		bodyItem.addString("[0x0032][0x1021]", from+"/"+to);
		bodyItem.addString("[0x0089][0x0130]", text);

		p = new DicomPdvPDU(assoc, bodyItem);
		p.data[5] = (byte) 0x02;
		p.writePDU(stream);

		if (debug) {
			System.out.println(
				"REPORT out>>"+bodyItem);
		}
	}

	/**
	 * Interrupts the calling thread. When close runs on the thread sleeping in start, it wakes at
	 * once; from any other thread, start notices the flag at its next 10-second wake-up.
	 */
	public void close() {
		closed = true;
		NCaseUI.removeStorageListener(this);
		Thread.currentThread().interrupt();
	}
	}
}
