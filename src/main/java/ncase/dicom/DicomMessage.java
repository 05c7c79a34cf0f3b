package ncase.dicom;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * DicomMessages are pieces of Dicom protocol information
 * that include a set/series of PDUs and PDVS that match the
 * given association and presentation context Id.
 * They may be initialized with PDVS from a DicomPDU.
 * 
 * Most DicomMessages are actually based on a DicomPDU
 * that defines the Association that the message is
 * taking place over.
 *
 * A Dicom message is defined as the collection of PDVS
 * that match a presentation Id and contain the SOP
 * from all the PDUs that define the fragmented message.
 * NOTE: Presentation contexts may not interleave.
 *
 */
public class DicomMessage {
    
    private DicomPDU association;    // defines association attached
    private MessageItem command;     // command associated with this DicomMessage
    private MessageItem data;        // data attached to this DicomMessage
    private DicomFile dfldata;       // data in DicomFile format
    private MessageItem partialMessage = null; // partial dicom message to makeup a reasonable chunk
    private int presentationId;      // associated presentation context ID
    private boolean presentationIdValid = false;
    private byte[] datastream;       // assembled datastream
    private byte[] commandstream;    // assembled command stream
    private boolean debug = false;
    private boolean commandComplete = false;
    private boolean dataComplete = false;

    /// partial PDU data chunks storage
    private Vector fragments;  // accumulated partial PDU data

    public static final int C_STORE_RQ  = 1;
    public static final int C_ECHO_RQ  = 0x30;
    public static final int C_GET_RQ  = 0x10;
    public static final int Z_GET_RQ = 0x0f10;   // C_GET_RQ for a Z stream
    public static final int Z_GET_RP = 0x8f10;   // C_GET_RP for a Z stream
    public static final int N_GET_RP = 0x8110;
    public static final int C_FIND_RQ  = 0x20;
    public static final int C_MOVE_RQ  = 0x21;
    public static final int N_REPORT_RQ  = 0x0100;
    public static final int N_GET_RQ  = 0x0110;
    public static final int N_ACTION_RQ  = 0x0130;
    public static final int N_CREATE_RQ  = 0x0140;
    public static final int N_DELETE_RQ  = 0x0150;
    public static final int N_SET_RQ  = 0x0120;
    public static final int C_STORE_RP = 0x8001;
    public static final int C_ECHO_RP  = 0x8030;
    public static final int C_FIND_RP  = 0x8020;
    public static final int C_MOVE_RP  = 0x8021;
    public static final int C_GET_RP  = 0x8010;
    public static final int N_REPORT_RP = 0x8100;
    public static final int N_ACTION_RP = 0x8130;
    public static final int N_CREATE_RP = 0x8140;
    public static final int N_DELETE_RP = 0x8150;
    public static final int N_SET_RP = 0x8120;
    public static final int C_CANCEL_RQ  = 0x0fff;

    /** initialize a DICOM message.
     * @param association Dicom association associated with the message.
     **/
    public DicomMessage(DicomPDU association, boolean debug) {
	this.association = association;
	this.debug = debug;
    }

    /** initialize a DICOM message.
     * @param association Dicom association associated with the message.
     **/
    public DicomMessage(DicomPDU association) {
	this(association,false);
    }

    /** Constructor for internal MessageItems
     *
     **/
    public DicomMessage(DicomPDU aPDU, MessageItem command, 
			MessageItem data){
	association = aPDU;
	this.command = command;
	commandComplete = true;
	try {
	    // Serialization failures are ignored, leaving the stream zero-filled or null, yet both
	    // parts are still marked complete.
	    commandstream = new byte[this.command.size()];
	    this.command.write(commandstream, 0);
	} catch (Exception e) { }
	this.data = data;
	dataComplete = true;
	try {
	    datastream = new byte[this.data.size()];
	    this.data.write(datastream, 0);
	} catch (Exception e) { }
    }

    /**  reset sop
     **/
    public void clearSOP() {
	command = null;
	data = null;
	dfldata = null;
	commandstream = null;
	datastream = null;
	commandComplete = false;
	dataComplete = false;
	// Dropping the fragments and the cached partial item readies the message for the next SOP over
	// the same association.
	fragments = null;
	partialMessage = null;
    }

    public void appendDataStream(RandomAccessFile raf) throws IOException {
	if(data != null){
	    data.appendToFile(raf);
	} else {
	    throw new IOException("DicomMessage: appendDataStream: null");
	}
    }

    /** get the data from this DICOM message as a byte array.
     * this is used for debugging, uncompressing messages
     * and other byte stream processing tasks.
     **/
    public byte[] getDataStream() throws IOException {
	// A stream is built from data only when none has been cached; otherwise any queued fragments
	// are flushed onto what was already joined.
	if ((datastream == null) && (data != null)) {
	    datastream = new byte[data.size()];
	    data.write(datastream, 0);
	} else if (fragments != null) {
	    NCaseUI.trace("DicomMessage","getDataStream incomplete read",3);
	    try {
		datastream = joinPDVS(datastream,null,true);
	    } catch (Exception e) {
		throw new IOException("DicomMessage.getDataStream: "+e);
	    }
	}
	if (datastream == null) {
	    throw new IOException("DicomMessage.getDataStream: null stream");
	}
	return datastream;
    }

    /** returns the attached data item as a MessageItem
     **/
    public MessageItem getObjectMessage(){
	// The MessageItem is built from dfldata on the first call and cached, and SQ values still held
	// as raw bytes are expanded into sequences.
	if ((data == null) && (dfldata != null)) {
	    data = dfldata.toDicomMessage();
	    Enumeration e = dfldata.keys();
	    while (e.hasMoreElements()) {
		String key = (String) e.nextElement();
		if (DicomDict.isDicomTag(key)) {
		    String vr = dfldata.getString("vr."+key);
		    if ("SQ".equals(vr)) {
			Object value = dfldata.get(key);
			if (value instanceof byte[]) {
			    // This may fail
			    try {
				data.decodeSequence(key,(byte[]) value);
			    } catch (Exception ignored) {
				NCaseUI.trace("DicomMessage","getObjectMessage expand seq["+key+"] failed:"+ignored,3);
			    }
			}
		    }
		}
	    }
	}
	return(data);
    }

    /** returns the attached structured data as a DicomFile
     **/
    public DicomFile getDicomFile(){
	return(dfldata);
    }

    /** returns the Service message/command group 0x0000
     **/
    public MessageItem getServiceMessage() {
	return(command);
    }

    /** return the abstract syntax associated with this DICOM Message.
     * @return the String corresponding to the abstract syntax.
     **/
    public String getAbstractSyntax(int pcid) {
	if (association == null) {
	    return(null);
	}
	return(association.getAbstractSyntax(pcid));
    }

    /** return the abstract syntax associated with this DICOM Message.
     * uses the presentation context ID
     * @return the String corresponding to the abstract syntax.
     **/
    public String getAbstractSyntax() {
	if (association == null) {
	    return(null);
	}
	return(association.getAbstractSyntax());
    }

    /** return the Server AETitle for this Dicom session **/
    public String getCalledAE() {
	if (association == null) {
	    return(null);
	}
	return(association.getCalledAE());
    }

    /** return the Client AETitle for this Dicom session **/
    public String getCallingAE() {
	if (association == null) {
	    return(null);
	}
	return(association.getCallingAE());
    }

    /** return the maximum size PDU allowed by the client.
    **/
    public int getMaxPDU() {
	if (association == null) {
	    // Without an association, 65536 is used as the maximum PDU size.
	    return(65536);
	}
	return(association.getMaxPDU());
    }

    /** string implementing this Dicom service **/
    public String getImplementation() {
	if (association == null) {
	    return(null);
	}
	return(association.getImplementation());
    }

    /** server version string of this Dicom service **/
    public String getServerVersion() {
	if (association == null) {
	    return(null);
	}
	return(association.getServerVersion());
    }

    /** return the DicomPDU associated with this message **/
    public DicomPDU getAssociationPDU() {
	return(association);
    }

    /**
     * set the PresentationId for this DicomMessage overriding
     * any information in the association.
     **/
    public void setPresentationId(int pcid){
	this.presentationId = pcid;
	presentationIdValid = true;
    }

    /** return the presentation context Id in use for this PDV.
     **/
    public int getPresentationId() {
	if(presentationIdValid)
	    return(presentationId);
	else if (association == null) {
	    // -1 means neither an explicit id nor an association is available.
	    return(-1);
	}
	return(association.getPresentationId());
    }

    /** return the presentation context Id in use for this PDV.
     **/
    public int getPresentationId(String abstractSyntax) {
	return(getPresentationId(abstractSyntax,false));
    }

    /** return the presentation context Id in use for this PDV.
     **/
    public int getPresentationId(String abstractSyntax,
				 boolean strict) {
	if (association == null) {
	    return(getPresentationId());
	}
	return(association.getPresentationId(abstractSyntax,strict));
    }

    /**
     * add a Vector of PDVS to this DicomMessage.
     **/
    public void addPDVs(Vector PDVS) throws DicomException {
	if (PDVS == null) {
	    if (debug) {
		System.out.println("DicomMessage.addPDVs null list");
	    }
	    return;
	}
	for (int ix = 0; ix < PDVS.size(); ix++) {
	    try {
		byte[] PDV = (byte[]) PDVS.elementAt(ix);
		decodePDV(PDV);
	    } catch (Exception e) {
		throw new DicomException("DicomMessage.addPDVs - decode "
					 +ix+">>"+e);
	    }
	}
    }

    /** dump the command information for the current sop **/
    public void showCommand() {
	try {
	    System.out.println("\tAffected SOPClassUID = "+
			       new String(command.getValue("[0x0000][0x0002]")));
	} catch (Exception e) {
	}
	try {
	    System.out.println("\tRequested SOPClassUID = "+
			       new String(command.getValue("[0x0000][0x0003]")));
	} catch (Exception e) {
	}
	try {
	    System.out.println("\tAffected SOPInstanceUID = "+
			       new String(command.getValue("[0x0000][0x1000]")));
	} catch (Exception e) {
	}
	try {
	    System.out.println("\tRequested SOPInstanceUID = "+
			       new String(command.getValue("[0x0000][0x1001]")));
	} catch (Exception e) {
	}
	try {
	    System.out.println("\tDIMSE_Command = 0x"+
			       Integer.toHexString(command.getShort("[0x0000][0x0100]")));
	} catch (Exception e) {
	}
	try {
	    System.out.println("\tmessageID = 0x"+
			       Integer.toHexString(command.getShort("[0x0000][0x0110]")));
	} catch (Exception e) {
	}
    }

    /** returns true if a complete sop has been read **/
    public boolean completeSOP(){
	return(dataComplete && commandComplete);
    }

    /**
     * decode a single PDV, and add to message
     **/
    private void decodePDV(byte[] pdv) throws DicomException {
	// The first byte of each PDV is its message control header: bit 0 set means a command
	// fragment, bit 1 set means the last fragment, so 0x03 is the last command fragment and 0x02
	// the last data fragment.
	byte b = pdv[0];
	if ((b&3) == 0x3) {
	    // Completing the command stream flushes every fragment held in the shared fragments
	    // vector, so command and data fragments must not interleave within one message.
	    commandstream = joinPDVS(commandstream, pdv, true);
	    command = new MessageItem(commandstream, 0, debug);
	    commandComplete = true;
	    int command_field = command.getCommandField();
	    int dataset_type = command.getShort("[0x0000][0x0800]");
	    // Data set type 0x0101 means no data set follows, so the message is complete as soon as
	    // the command is.
	    if (dataset_type == 0x0101)
		dataComplete = true;
	    if (debug) {
		System.out.println("SOP CMD = 0x"+
				   Integer.toHexString(command_field)+
				   " Attached = 0x"+
				   Integer.toHexString(dataset_type));
	    }
	} else if((b&1) != 0) {
	    // command fragment
	    commandComplete = false;
	    commandstream = joinPDVS(commandstream, pdv, false);
	} else if((b&2) != 0) {
	    // terminate data stream
	    datastream = joinPDVS(datastream, pdv, true);
	    boolean bigendian = false;
	    boolean explicitVR = false;
	    String syntax = null;
	    if (association != null) { 
		// The transfer syntax comes from the presentation context, and an explicit
		// setPresentationId takes precedence over the association's own id.
		syntax = association.getTransferSyntax(getPresentationId());
	    }
	    // check if this is an inbound Z_get_rp
	    if (command != null) {
		String reqSyntax = command.getString("[0x0000][0x0003]");
		if (reqSyntax != null) {
		    reqSyntax = reqSyntax.trim();
		    int cmdField = command.getCommandField();
		    switch(cmdField) {
		    case DicomMessage.Z_GET_RP:
		    case DicomMessage.C_GET_RP:
			// force the syntax from the message
			if (debug && (syntax != null) && (!reqSyntax.equals(syntax))) {
			    NCaseUI.trace("DicomMessage","decodePDV - Syntax Switch= "+reqSyntax,99);
			}
			// For C_GET_RP and Z_GET_RP the syntax named in the command's [0x0000][0x0003] value
			// replaces the negotiated one.
			syntax = reqSyntax;
			break;
		    default:
			// assume all others are as negotiated
			break;
		    }
		}
	    }
	    // defaults to implicitvr littleendian
	    if (syntax != null) {
		if (debug) {
		    NCaseUI.trace("DicomMessage","decodePDV - object Syntax = "+
				       syntax,99);
		}
		if ("1.2.840.10008.1.2.1".equals(syntax)) {
		    explicitVR = true;
		} else if ("1.2.840.10008.1.2.2".equals(syntax)) {
		    explicitVR = true; bigendian = true;
		} else if (syntax.startsWith("1.2.840.10008.1.2.4.")) {
		    explicitVR = true; // jpeg
		}
	    }

	    // check for z_get
	    boolean zgetrp = false;
	    if (command != null) {
		switch(command.getCommandField()) {
		case DicomMessage.Z_GET_RP:
		    zgetrp = true; break;
		default:
		    break;
		}
	    }
	    try {
		if (zgetrp) {
		    try {
			// This is a Z_GET_RP zlib stream
			data = new MessageItem(datastream, 0, explicitVR, bigendian,debug); 
			// A Z_GET_RP payload carries its object inside element [0x0021][0x3151], which is
			// handed to DicomFile; data is then cleared so getObjectMessage rebuilds it lazily
			// from dfldata.
			dfldata = 
			    new DicomFile(data.getValue("[0x0021][0x3151]"),true);
			data = null;
		    } catch (Exception e) {
			NCaseUI.trace("DicomMessage","decodePDV - Z stream corrupt?",2);
			throw new DicomException("DicomMessage: create MessageItem from Z stream:"+
						 e);
		    }
		} else {
		    // ----> Construct a Message Item
		    data = new MessageItem(datastream, 0, 
					   explicitVR, bigendian, debug);
		}
	    } catch (ArrayIndexOutOfBoundsException e) {
		if (debug) {
		    NCaseUI.trace("DicomMessage","decodePDV - Message is Corrupt "+
				       datastream.length,99);
		}
		// Only index overruns from a short or corrupt stream are wrapped here; other runtime
		// exceptions pass through unchanged.
		throw new DicomException("DicomMessage: create MessageItem:"+
					 e);
	    }
	    dataComplete = true;
	} else {
	    int size = 0;
	    int len = 0;
	    if (fragments != null) {
		size = fragments.size();
	    }
	    if (datastream != null)  {
		len = datastream.length;
	    }
	    dataComplete = false;
	    // Intermediate data fragments are only queued; datastream stays unchanged until the last
	    // fragment joins them.
	    datastream = joinPDVS(datastream, pdv, false);
	}
    }

    /** find a string for tag in the maximum amount of incoming data **/
    public String findObjectString(String tag, int maxlength) {
	// When data is complete this reads the full item; with no complete command yet nothing is
	// parsed and null is returned.
	if (dataComplete) {
	    MessageItem item = getObjectMessage();
	    return((item != null) ? item.getString(tag) : null);
	} else if (!commandComplete) {
	    return(null);
	} else {
	    MessageItem partial = getPartialMessage(maxlength);
	    if (partial != null) {
		return(partial.getString(tag));
	    } else {
		return(null);
	    }
	}
    }

    /** find a short for tag in the maximum amount of incoming data **/
    public int findObjectShort(String tag, int maxlength) {
	if (dataComplete) {
	    // A return of 0 is indistinguishable from a missing tag or an incomplete command.
	    MessageItem item = getObjectMessage();
	    return((item != null) ? item.getShort(tag) : 0);
	} else if (!commandComplete) {
	    return(0);
	} else {
	    MessageItem partial = getPartialMessage(maxlength);
	    if (partial != null) {
		return(partial.getShort(tag));
	    } else {
		return(0);
	    }
	}
    }

    /**
     * return a sufficient MessageItem, 
     * Upto maxlength bytes of data will be examined in attempting
     * to construct the message.
     **/
    public MessageItem getPartialMessage(int maxlength) {
	// A cached partial result is returned whatever maxlength is passed later, until clearSOP
	// resets it.
	if (partialMessage != null) {
	    return(partialMessage);
	} else {
	    int size = 0;
	    int ofs;
	    int ix = 0;
	    try {
		// Whole fragments are summed until maxlength is reached, minus one header byte each, so
		// the size can exceed maxlength: with maxlength 100 and fragments of 61 bytes, size
		// becomes 60 then 120.
		while (size < maxlength) {
		    byte[] fragment = (byte[]) fragments.elementAt(ix++);
		    size += fragment.length - 1;
		}
	    } catch (Exception ignored) { }
	    if (size == 0) {
		return(null);
	    }
	    byte[] buffer = new byte[size];
	    ix = 0;
	    ofs = 0;
	    try {
		while (ofs < size) {
		    byte[] fragment = (byte[]) fragments.elementAt(ix++);
		    System.arraycopy(fragment, 1, buffer, ofs, fragment.length-1);
		    ofs += fragment.length - 1;
		} 
	    } catch (Exception ignored) { }

	    // now try to instantiate a message item
	    MessageItem result = new MessageItem();
	    result.setIsPartial(true);
	    boolean bigendian = false;
	    boolean explicitVR = false;
	    String syntax = null;
	    if (association != null) { 
		syntax = association.getTransferSyntax();
	    }
	    // check for accompanying DicomPDU
	    if (command != null) {
		String reqSyntax = command.getString("[0x0000][0x0003]");
		if (reqSyntax != null) {
		    int cmdField = command.getCommandField();
		    switch(cmdField) {
		    case DicomMessage.Z_GET_RP:
		    case DicomMessage.C_GET_RP:
			// force the syntax from the message
			if (debug && (syntax != null) && (!reqSyntax.equals(syntax))) {
			    NCaseUI.trace("DicomMessage","getPartialMessage - Syntax Switch= "+reqSyntax,99);
			}
			syntax = reqSyntax;
			break;
		    default:
			// assume all others are as negotiated
			break;
		    }
		}
	    }
	    // defaults to implicitvr littleendian
	    if (syntax != null) {
		if ("1.2.840.10008.1.2.1".equals(syntax)) {
		    explicitVR = true;
		} else if ("1.2.840.10008.1.2.2".equals(syntax)) {
		    explicitVR = true; bigendian = true;
		} else if (syntax.startsWith("1.2.840.10008.1.2.4.")) {
		    explicitVR = true; // jpeg
		}
	    }
	    try {
		result.init(buffer,0,explicitVR,bigendian,debug);
	    } catch (Exception ignored) { }
	    // cache the previous result
	    if (size >= maxlength) {
		partialMessage = result;
	    }
	    return(result);
	}
    }

    /** join PDV data fragments **/
    private byte[] joinPDVS(byte[] current, 
			    byte[] dataFragment,
			    boolean lastFragment) 
	throws DicomException
    {
	// All fragments share one vector, stored with their header byte still in place.
	if (fragments == null) {
	    fragments = new Vector();
	}
	if (dataFragment != null) {
	    fragments.addElement(dataFragment);
	}
	if (lastFragment) {
	    // we need to flush all the accumulations
	    int size = partialSize();
	    // The result is current followed by each fragment without its first byte, so fragments of
	    // 5 and 9 bytes after a 10-byte current yield 10+4+8 = 22 bytes.
	    if (current != null) size += current.length;
	    byte[] result = new byte[size];
	    int ofs = 0;
	    if (current != null) {
		System.arraycopy(current, 0, result, 0, current.length);
		ofs = current.length;
	    }
	    try {
		int ix = 0;
		while (ix < fragments.size()) {
		    byte[] fragment = (byte[]) fragments.elementAt(ix++);
		    // A fragment of one byte holds only a header and adds nothing.
		    if (fragment.length >= 2) {
			System.arraycopy(fragment, 1, result, ofs, fragment.length-1);
			ofs += fragment.length - 1;
		    }
		} 
	    } catch (Exception e) { 
		throw new DicomException("DicomMessage.joinPDVS @ "+ofs+
					 "/"+size+" :"+e);
	    }
	    // After the flush the queue is empty, so later fragments start a new accumulation.
	    fragments = null;
	    current = result;
	} 
	// For consistency don't return partial message
	return(current);
    }

    /** return the size of the accumulated fragments **/
    public int partialSize() {
	int size = 0;
	if (fragments == null) {
	    return(0);
	}

	int ix = 0;
	try {
	    // The loop ends through the exception thrown past the last element.
	    while (true) {
		byte[] fragment = (byte[]) fragments.elementAt(ix++);
		size += fragment.length - 1;
	    }
	} catch (Exception ignored) { }
	return(size);
    }

    /** join PDV data fragments **/
    private byte[] joinPDVS(byte[] current, 
			    byte[] dataFragment) 
	throws DicomException
    {
	byte[] result = null;
	try {
	    if (current == null) {
		// This overload does not queue; it appends one fragment directly after dropping its header
		// byte.
		result = new byte[dataFragment.length-1];
		System.arraycopy(dataFragment, 1, result, 0, dataFragment.length-1);
	    } else {
		result = 
		    new byte[current.length + dataFragment.length-1];
		System.arraycopy(current, 0, result, 0, current.length);
		System.arraycopy(dataFragment, 1, result, current.length, 
				 dataFragment.length-1);
	    }
	} catch (Exception e) {
	    throw new DicomException("DicomMessage: Unfragment failed");
	}
	return(result);
    }

    public int size() {
	int tsize = 0;
	if (data != null) {
	    tsize += data.size();
	}
	if (command != null) {
	    tsize += command.size();
	}
	// Queued fragments count without their header bytes.
	return(tsize + partialSize());
    }
}
