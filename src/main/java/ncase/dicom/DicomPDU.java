/*
 * Builds and parses the DICOM upper-layer protocol units: association request, accept and reject,
 * data transfer, release and abort. One constructor reads a unit from a DicomStream and decodes
 * its body. The others build a unit for sending and fill the inherited data buffer from the type
 * and the application entity titles. Association bodies are laid out with the variable fields at
 * offset 68, after version, called and calling titles and reserved bytes. Presentation contexts
 * are kept as Vectors of [Byte id, abstract syntax, transfer syntaxes...]: rqContexts holds the
 * proposed set and contexts the decoded or accepted set. Lookups walk these lists until elementAt
 * runs past the end and the exception is caught.
 */
package ncase.dicom;

import java.net.SocketException;
import java.util.Vector;

import ncase.util.DicomUID;
import ncase.util.NCaseUI;
import ncase.util.UserUtil;

/**
 * One object per protocol unit; the data bytes inherited from PDUItem hold the body after the
 * unit's own type and length header.
 */
public class DicomPDU
extends PDUItem {

	// pdu types
	public static final int A_ASSOCIATE_RQ = 0x01;
	/**
	 * Unit type codes; values 1 to 7 double as indexes into the protocol name table, where index 0
	 * is only a placeholder.
	 */
	public static final int A_ASSOCIATE_AC = 0x02;
	public static final int A_ASSOCIATE_RJ= 0x03;
	public static final int P_DATA_TF	  = 0x04;
	public static final int A_RELEASE_RQ  = 0x05;
	public static final int A_RELEASE_RP  = 0x06;
	public static final int A_ABORT		  = 0x07;

	// names of pdus
	private static final String protocol[] = {
		"EMPTY PDU",
		"A-ASSOCIATE-RQ PDU",
		"A-ASSOCIATE-AC PDU",
		"A-ASSOCIATE-RJ PDU",
		"P-DATA-TF PDU",
		"A-RELEASE-RQ PDU",
		"A-RELEASE-RP PDU",
		"A-ABORT PDU"
	};

	// sub items
	public static final int APPLICATION_CONTEXT_ITEM	 = 0x10;
	/**
	 * Item type codes used inside association bodies; 0x20 is a proposed context in a request and
	 * 0x21 an answered context in an accept.
	 */
	public static final int PRESENTATION_CONTEXT_ITEM	 = 0x20;
	public static final int AC_PRESENTATION_CONTEXT_ITEM = 0x21;
	public static final int ABSTRACT_SYNTAX_ITEM		 = 0x30;
	public static final int TRANSFER_SYNTAX_ITEM		 = 0x40;
	public static final int USER_CONTEXT_ITEM			 = 0x50;
	public static final int MAX_LENGTH_ITEM				 = 0x51;
	public static final int IMPLEMENTATION_CLASS_ITEM	 = 0x52;
	public static final int ASYNC_OPERATIONS_ITEM 		 = 0x53;
	public static final int SCU_SCP_ROLE_ITEM			 = 0x54;
	public static final int VERSION_NAME_ITEM			 = 0x55;

	// return codes for associate-rejected PDU
	public static final int ASSOCIATION_OK=0;
	/**
	 * Reason codes written to byte 3 of a reject body and translated back to text by toString.
	 */
	public static final int RJ_NO_REASON_GIVEN=0x01;
	public static final int RJ_BAD_CONTEXT=0x02;
	public static final int RJ_BAD_CALLING_AE=0x03;
	public static final int RJ_BAD_CALLED_AE=0x07;

	// additional reason codes extending NEMA std
	public static final int PJ_RJ_PERMISSION_DENIED=99;

	//==============================================

	private String pduName,calledAE,callingAE;
	/**
	 * Decoded or accepted presentation contexts, each a Vector of [Byte id, abstract syntax,
	 * transfer syntax...]; lookups by id read this list.
	 */
	private Vector contexts;
	/**
	 * Proposed presentation contexts in the same Vector layout; a non-null value on an accept
	 * selects the per-context answer built by makeAssociateRpPDU.
	 */
	private Vector rqContexts=null;
	private String applicationContextName="1.2.840.10008.3.1.1.1";
	/**
	 * Context id reported by this unit; reset while decoding to the first usable context of an
	 * association, or to the id of the last PDV of a data transfer.
	 */
	protected int presentationId=1;
	/**
	 * Text carried in the role user item; set by setDigestMode or taken from a decoded
	 * association, and encoded only when non-null.
	 */
	private String roleItem=null;

	/**
	 * 0x0040000 is 262144 bytes, the default maximum P-DATA length proposed to a peer.
	 */
	public static final int MAXPDULENGTH = 0x0040000;
	/**
	 * Value we propose; the constructor replaces it from the MaxPDUSize properties.
	 */
	private int proposePDULength=MAXPDULENGTH;
	/**
	 * Value received from the peer's max length user item; stays at the default if the peer sends
	 * none.
	 */
	private int maxPDULength = MAXPDULENGTH;

	private String transferSyntaxName="1.2.840.10008.1.2";
	/**
	 * When true, a storage or retrieve request is built with only its own context instead of one
	 * context per storage class.
	 */
	protected boolean simpleStorage=false;
	
	/**
	 * Abstract syntax for the first context of a request; decoding overwrites it with the last
	 * abstract syntax read.
	 */
	private String abstractSyntaxName="1.2.840.10008.1.1";		// add the DICOM default verification clsid
	/**
	 * Set while decoding a request when any proposed abstract syntax is a storage, query or
	 * retrieve class.
	 */
	private boolean proposedStorage=false, proposedRetrieve=false, proposedQuery=false;
	private String implementationClassUID="1.2.826.0.1.3680043.2.526";
	/**
	 * Local version text, encoded in outgoing units and replaced by the peer's value, or "none",
	 * after decoding.
	 */
	private String versionName=NCaseUI.getVersionId();

	/**
	 * Message fragments of a decoded data transfer, each a byte array of one PDV's body without
	 * the context id byte.
	 */
	private Vector PDVVector;

	// constructor to build a PDU
	public DicomPDU(int type, String callingAE, String calledAE,int dataLength) throws DicomException {
		// A data length of 0 here only matters for P-DATA; association units get their size from
		// the items built.
		this(type, callingAE, calledAE,dataLength, null, false,null);
	}

	public DicomPDU(int type, String callingAE, String calledAE) throws DicomException {
		this(type, callingAE, calledAE, 0, null, false, null);
	}

	public DicomPDU(int type, String callingAE, String calledAE, String ts) throws DicomException {
		this(type, callingAE, calledAE, 0, null, false, ts);
	}

	// getting abort source
	private int abortsource;
	private int abortreason;

	// constructor to invoke on read
	public DicomPDU(DicomStream dcs) throws SocketException,DicomException {
		// The PDUItem read constructor is relied on to fill PDUType and data, since both are
		// checked and decoded right after.
		super(dcs, 4);
		// Bounds the type to 1..7 so the protocol name lookup below stays in range.
		if (PDUType <= 0 || PDUType > A_ABORT) {
			throw new DicomException("DicomPDU: unsupported type");
		}
		contexts = new Vector();
		// Read here too, so the flag matches the one a building constructor would use.
		simpleStorage=NCaseUI.getBoolean("DicomService.simple");
		pduName=protocol[PDUType];
		decodePDU();
	}

	public DicomPDU(int type, String callingAE, String calledAE, int dataLength, Vector rqContexts, boolean strictPermit) throws DicomException{
		this(type, callingAE, calledAE, dataLength, rqContexts, strictPermit,null);
	}
		
	// primary constructor to build a PDU
	public DicomPDU(int type, String callingAE, String calledAE,int dataLength, Vector rqContexts, boolean strictPermit,
						String ts) throws DicomException {
		// A request starts numbering its contexts at 1; makeAssociatePDU also hard-codes 1 for the
		// first context.
		if(type==A_ASSOCIATE_RQ) {
			presentationId=1;
		}
		this.rqContexts=rqContexts;

		// Checked before indexing protocol[type], which has entries 0..7.
		if (type <= 0 || type > A_ABORT) {
			throw new DicomException("DicomPDU: Unsupported PDU type 0x" + Integer.toHexString(type));
		}

		// A null ts keeps the implicit little endian default for the first proposed context.
		if(ts!=null) {
			transferSyntaxName=ts;
		}

		// property settable PDU maximum that preempts the definition in this class
		int maxPDU=NCaseUI.getInteger("MaxPDUSize", MAXPDULENGTH);
		proposePDULength=NCaseUI.getInteger("MaxPDUSize"+"."+calledAE, maxPDU);
		simpleStorage=NCaseUI.getBoolean("DicomService.simple");

		// Must exist before makeAssociatePDU runs, since the accept path appends accepted contexts
		// to it.
		contexts = new Vector();
		setLengthField(4);
		PDUType=type;
		pduName=protocol[type];
		this.callingAE=callingAE;
		this.calledAE=calledAE;
		// Association types fill data here; the other types only get a zeroed body for the caller
		// to fill.
		switch (PDUType) {
		case A_ASSOCIATE_AC:
		case A_ASSOCIATE_RQ: {		// build associate
					makeAssociatePDU(type, strictPermit); 
					break;
				 }
		case A_ASSOCIATE_RJ: {		// build reject
					makeRejectPDU();
					break;
				 }
		case P_DATA_TF: {		// build data transfer
					// The caller writes PDV bytes into this buffer; a length of 0 gives an empty
					// body.
					data = new byte[dataLength];
					break;
				 }
		case A_RELEASE_RQ:
		case A_RELEASE_RP: {		// build release
					// Release units carry four reserved zero bytes.
					data=new byte[4];
					break;
				 }
		case A_ABORT: {				// build abort
					data=new byte[4];
					break;
				 }
		// Unreachable while the range check above accepts only 1..7, as each of those values has a
		// case.
		default: throw new DicomException("DicomPDU: Cannot make PDU type");
		}
	}

	public String getCallingAE() {
		return callingAE;
	}

	public String getCalledAE() {
		return calledAE;
	}

	public String getImplementation(){
		return this.implementationClassUID;
	}

	public String getServerVersion(){
		return this.versionName;
	}

	public int getMaxPDU(){
		return this.maxPDULength;
	}

	public String getAbstractSyntax() {
		return abstractSyntaxName;
	}

	/**
	 * Searches the decoded contexts for the id; if none matches, or contexts is empty, the loop
	 * ends on the caught index exception and the last decoded abstract syntax is returned.
	 */
	public String getAbstractSyntax(int ctxId) {
		Vector v;
		String as=abstractSyntaxName;
		try {
			for(int ix=0; (v=(Vector)contexts.elementAt(ix++))!=null; ) {
				if((((Byte)v.elementAt(0)).intValue()&0xFF)==ctxId){
					as= (String)v.elementAt(1);
					break;
				}
			}
		} catch(Exception e) {
		}
		return as;
	}

	/**
	 * Each setter rebuilds the whole body through makeAssociatePDU so the encoded bytes match the
	 * new values; any exception from the rebuild is swallowed.
	 */
	public void setAbstractSyntaxAndId(String abs, int presentationId) {
		this.abstractSyntaxName=abs;
		this.presentationId=presentationId;
		try {makeAssociatePDU(PDUType,false);} catch(Exception e) {}
	}
	public void setAbstractSyntax(String abs) {
		this.abstractSyntaxName=abs;
		try {makeAssociatePDU(PDUType,false);} catch(Exception e) {}
	}

	public void setPresentationId(int presentationId) {
		setPresentationId(presentationId,false);
	}
	/**
	 * makeAC is passed as strictPermit; it only matters when rqContexts is set and the type is an
	 * accept, where it stops standard classes from being accepted without a listed match.
	 */
	public void setPresentationId(int presentationId,boolean makeAC) {
		this.presentationId=presentationId;
		try {makeAssociatePDU(PDUType,makeAC);} catch(Exception e) {}
	}

	public Vector getPDVs() {
		return (PDVVector);
	}

	public Vector getContexts() {
		return contexts;
	}

	public Vector getRQContexts() {
		return rqContexts;
	}

	public void setContexts(Vector rqContexts) {
		this.rqContexts=rqContexts;
	}

	public String toString() {
		// Association units list their contexts; every listing return happens in the catch, once
		// indexing past the end of contexts throws.
		switch(PDUType) {

		case A_ASSOCIATE_AC:
		case A_ASSOCIATE_RQ: {
			String contextInfo="";
			Vector ctxt;
			String s;
			// An outgoing unit has no decoded contexts, so the proposed set is listed instead, or
			// the single default context when there is no proposed set.
			if(contexts.size()==0) {
				s=contextInfo+"Presentation Context[1]="+abstractSyntaxName;
				if(rqContexts!=null) {
					contextInfo="";
					for(int i=0;i<rqContexts.size();i++) {
						ctxt=(Vector)rqContexts.elementAt(i);
						if(!contextInfo.equals("")){
							contextInfo+="\n";
						}
						contextInfo+="\tPresentation Context["+(((Byte)ctxt.elementAt(0)).byteValue()&0x0FF)+"]="+ctxt.elementAt(1);
						int x=2;
						while(x<ctxt.size()) {
							contextInfo=contextInfo+"\n\t\tTransfer Syntax="+ctxt.elementAt(x);
							x++;
						}
					}
				} else {
					contextInfo=s+"\n\t\tTransfer Syntax="+transferSyntaxName;
				}

			}
			// Walks contexts with an index that throws past the end; the inner loop ends the same
			// way after the last transfer syntax.
			int ctxtId=0;
			try {
				while(true) {		// PDU
					ctxt=(Vector)contexts.elementAt(ctxtId++);
					if(ctxtId>1) {
						contextInfo+="\n";
					}
					contextInfo+="\tPresentation Context["+(((Byte)ctxt.elementAt(0)).byteValue()&0x0FF)+"]="+(String)ctxt.elementAt(1);
					try {
						int xferCnt=2;
						while(true) {
							contextInfo+="\n\t\tTransfer Syntax="+(String)ctxt.elementAt(xferCnt++);
						}
					} catch(Exception inner_e) {
					}
				}
			} catch(Exception e) {
				// A request reads calling to called and shows our proposed size; an accept reads
				// the other way and shows the size received from the peer.
				if(PDUType==A_ASSOCIATE_RQ) {
					return(pduName+"("+callingAE+"->"+calledAE+" ctx id="+presentationId+")"
							+"\n\tApplication Context = "+applicationContextName
							+"\n"+contextInfo
							+"\n\tProposed Max P-DATA PDU size = "+proposePDULength
							+"\n\tImplementation UID = "+implementationClassUID
							+"\n\tVersion Name = "+versionName
						);
				} else {
					return(pduName+"("+calledAE+"->"+callingAE+" ctx id="+presentationId+")"
							+"\n\tApplication Context = "+applicationContextName
							+"\n"+contextInfo
							+"\n\tMax P-DATA PDU size = "+maxPDULength
							+"\n\tImplementation UID = "+implementationClassUID
							+"\n\tVersion Name = "+versionName
				);
				}
			}
		}

		case A_ASSOCIATE_RJ: {
			String respInfo="Rejection=";
			try {
				// Byte 2 is the rejection source and byte 3 the reason; the switch compares the
				// signed byte, which works because every listed code is below 128.
				respInfo=pduName+"[src="+data[2]+", reason="+data[3]+"]=";
				switch (data[3]) {
					case RJ_NO_REASON_GIVEN:
						return(respInfo+"No reason given");
					case RJ_BAD_CONTEXT:
						return(respInfo+"Application unsupported");
					case RJ_BAD_CALLING_AE:
						return(respInfo+"Calling AE unsupported("+callingAE+")");
					case RJ_BAD_CALLED_AE:
						return(respInfo+"=Called AE unsupported("+calledAE+")");
					case PJ_RJ_PERMISSION_DENIED:
						return(respInfo+"Permission Denied");
				}
			} catch(Exception inner_e){}
			// Reached for reasons not in the switch, such as 0x04 or 0x05.
			return(respInfo+"Unknown error condition="+data[3]);
		}

		case P_DATA_TF: {
			// PDVVector is null on a built data unit and filled only by decoding.
			if(PDVVector == null)
				return(pduName+"(PDVS=0"+" ctx id="+presentationId+")");
			else
				return(pduName+"(PDVS="+PDVVector.size()+" ctx id="+presentationId+")");
		}

		case A_RELEASE_RQ:
		case A_RELEASE_RP: {
				return(pduName+" [Release negotiation]");
		}


		default: return(super.toString());
		}
	}


	//======= PRIVATE METHODS =======================

	private void makeRejectPDU() throws DicomException {
		// Byte 1 is the result and byte 2 the source, both set to 1; byte 3 gets the reason, which
		// callers can overwrite.
		data=new byte[4];
		data[1]=0x01;
		data[2]=0x01;
		data[3]=RJ_NO_REASON_GIVEN;
	}
	
	/**
	 * Answers each proposed context in rqContexts with one 0x21 item carrying result 0, 3 or 4 and
	 * one transfer syntax, then adds the user information. Contexts that get result 0 are appended
	 * to contexts, and vecSize counts them.
	 */
	private void makeAssociateRpPDU(int acseType, boolean strictPermit) throws DicomException {
		Vector vUser_Context_Items;
		int vecSize = 0;

		PDUItem contextItem, transferItem, userItem;
		PDUItem pduItem;
		Vector ctxt; 
		
		// add application context
		int totalLength = 0;
		int sublen = applicationContextName.length();
		PDUItem applicationItem = new PDUItem(APPLICATION_CONTEXT_ITEM, sublen);
		applicationItem.insertString(0, applicationContextName.length(), applicationContextName);

		vUser_Context_Items = new Vector();
		
		if (contexts==null) contexts = new Vector();

		// now propose all of the contexts in the AC of an AC
		int pduType=PRESENTATION_CONTEXT_ITEM;
		if(PDUType==A_ASSOCIATE_AC) {
			pduType=AC_PRESENTATION_CONTEXT_ITEM;
		}

		int rqIndex=0;
		// Each proposal Vector is [Byte id, abstract syntax, transfer syntax...], the layout
		// decodePresentationContext builds.
		while(rqIndex<rqContexts.size()){
			ctxt=(Vector)rqContexts.elementAt(rqIndex++);
			boolean acceptedWeirdity=false;
			String rq_abs=((String)ctxt.elementAt(1)).trim();

			// standard sop classes are accepted unless strictPermit is set
			if(rq_abs.startsWith("1.2.840.10008") && !strictPermit) {
				// Any class under the standard root passes unless strictPermit is set; with
				// strictPermit it must pass one of the later checks.
				acceptedWeirdity=true;

			} else 

			if ("PJ".equals(DicomUID.getClassType(rq_abs))) {
				// Accepted when DicomUID classifies the class as type "PJ".
				acceptedWeirdity=true;

			} else if(isAcceptedPrivateSopClass(rq_abs)) {
				acceptedWeirdity=true;

			} else {
				// Last chance: an exact match against the first column of DicomUID.allClasses.
				for(Object[] list:DicomUID.allClasses){
					if(rq_abs.equals(list[0])){
						acceptedWeirdity=true;
						break;
					}
				}
			}

			// Accepted classes then need a transfer syntax both sides allow.
			if(acceptedWeirdity) {
				boolean foundEm=false;
				// check for a transfer syntax that we find acceptable
				SyntaxReEvaluationLoop:
				for(int cas=0; cas<acceptedSyntaxes.length; cas++) {

					// see if it is configured "denied"
					if(NCaseUI.getBoolean("syntax.deny["+acceptedSyntaxes[cas]+"]["+this.getCalledAE()+"]",
											NCaseUI.getBoolean("syntax.deny["+acceptedSyntaxes[cas]+"][*]")) == true
					) {
						// A per-peer entry such as syntax.deny[1.2.840.10008.1.2.4.50][STORE1]
						// wins; without one, the [*] entry decides.
						continue SyntaxReEvaluationLoop;
					}

					// see if the proposal includes it
					for(int ts=2; ts<ctxt.size(); ts++) {
						// Outer loop is our preference order, inner loop the proposal, so our
						// order wins: a proposal of big endian then explicit little endian gets
						// explicit little endian.
						String s=(String)ctxt.elementAt(ts);
						if(s.equals(acceptedSyntaxes[cas])) {
							foundEm=true;
							sublen = acceptedSyntaxes[cas].length();
							transferItem = new PDUItem(TRANSFER_SYNTAX_ITEM, sublen);
							transferItem.insertString(0, sublen, acceptedSyntaxes[cas]);
							// Item body: context id at byte 0, result at byte 2, and the transfer
							// syntax item from byte 4, so its size is 4 plus that item.
							contextItem = new PDUItem(pduType, 4+ transferItem.size());
							contextItem.data[0] = ((Byte)ctxt.elementAt(0)).byteValue();
							contextItem.data[2] = 0; /* acceptance ok */
							transferItem.writePDU(contextItem.data, 4);
							vUser_Context_Items.addElement(contextItem);
							// Only accepted contexts enter contexts, so later id lookups see just
							// what was agreed.
							contexts.addElement(ctxt);	// save a list of usable contexts 
							totalLength += contextItem.size();
							vecSize++;
							break;

						}
					}
					if(foundEm) {
						break SyntaxReEvaluationLoop;
					}
				}

				// no acceptable transfer syntax was proposed
				if(!foundEm) {
					// With no agreed syntax, the reply still names one: the first proposed, or
					// implicit little endian when the proposal listed none.
					String ctxtVal="1.2.840.10008.1.2";
					if(ctxt.size()>2) {
						ctxtVal=(String)ctxt.elementAt(2);
					}
					sublen = ctxtVal.length();
					transferItem = new PDUItem(TRANSFER_SYNTAX_ITEM, sublen);
					transferItem.insertString(0, sublen, ctxtVal);
					contextItem = new PDUItem(pduType, 4+ transferItem.size());
					contextItem.data[0] = ((Byte)ctxt.elementAt(0)).byteValue();
					contextItem.data[2] = 0x04;	//PS3.8 9.3.3.2 proposed transfer items not supported/ no mutual agreement incorporated
					transferItem.writePDU(contextItem.data, 4);
					vUser_Context_Items.addElement(contextItem);
					totalLength += contextItem.size();
				}

			} else {	// abstract syntax of proposal not accepted
				// Rejected abstract syntax: the same item shape with result 3 and a syntax echoed
				// from the proposal.
				String ctxtVal="1.2.840.10008.1.2";
				if(ctxt.size()>2) {
					ctxtVal=(String)ctxt.elementAt(2);
				}
				sublen = ctxtVal.length();
				transferItem = new PDUItem(TRANSFER_SYNTAX_ITEM, sublen);
				transferItem.insertString(0, sublen, ctxtVal);
				contextItem = new PDUItem(pduType, 4+ transferItem.size());
				contextItem.data[0] = ((Byte)ctxt.elementAt(0)).byteValue();
				contextItem.data[2] = 0x03;	// PS3.8 9.3.3.2 abstract syntax not supported
				transferItem.writePDU(contextItem.data, 4);
				vUser_Context_Items.addElement(contextItem);
				totalLength += contextItem.size();
			}
		}

		// vecSize counts accepted contexts; with zero, the accept is still built and all its
		// contexts carry rejections.
		if(vecSize<1) {
			NCaseUI.trace("DicomPDU", "No acceptable transfer syntax from "+callingAE+" to "+calledAE, 3);
			System.out.println("No Acceptable Syntax ! =>\n" + this.toString());
		}

		// add user context
		sublen = 4; /* 4 bytes of user data */
		userItem = new PDUItem(MAX_LENGTH_ITEM, sublen);
		// Four bytes big endian; 262144 (0x00040000) encodes as 00 04 00 00.
		userItem.data[0] = (byte)((proposePDULength >> 24) & 0xFF);
		userItem.data[1] = (byte)((proposePDULength >> 16) & 0xFF);
		userItem.data[2] = (byte)((proposePDULength >>  8) & 0xFF);
		userItem.data[3] = (byte)((proposePDULength)       & 0xFF);

		// add implementation id
		sublen = implementationClassUID.length();
		pduItem = new PDUItem(IMPLEMENTATION_CLASS_ITEM, sublen);
		pduItem.insertString(0, implementationClassUID.length(), implementationClassUID);

		PDUItem roleItemObj=null;
		int roleLength=0;
		if(roleItem!=null) {
			sublen = roleItem.length();
			roleItemObj = new PDUItem(SCU_SCP_ROLE_ITEM, sublen);
			roleItemObj.insertString(0, roleItem.length(), roleItem);
			roleLength=roleItemObj.size();
		}

		// add version
		sublen = versionName.length();
		PDUItem versionItem = new PDUItem(VERSION_NAME_ITEM, sublen);
		versionItem.insertString(0, versionName.length(), versionName);

		// add the items into a user context item
		sublen = userItem.size() + roleLength +pduItem.size() + versionItem.size();
		// Sub-items go in this order: max length, implementation class, optional role, version;
		// the offsets passed to writePDU below must follow the same order and sizes.
		PDUItem contextUserItem = new PDUItem(USER_CONTEXT_ITEM, sublen);

		// populate the user context item
		userItem.writePDU(contextUserItem.data, 0);
		pduItem.writePDU(contextUserItem.data, userItem.size());
		if(roleItemObj!=null) {
			roleItemObj.writePDU(contextUserItem.data, userItem.size()+pduItem.size());
		}
		versionItem.writePDU(contextUserItem.data, roleLength+userItem.size() + pduItem.size());

		// add the application context + presentation contexts + user context to the PDU
		byte[] acseData = new byte[68+ applicationItem.size() + totalLength +contextUserItem.size()];
		
		// Bytes 0 to 67 are the fixed fields; items are written from 68 on in the order that
		// decodeAssociation reads them.
		int insertPosition=68;
		applicationItem.writePDU(acseData, insertPosition);
		insertPosition += applicationItem.size();
		PDUItem vucItem;
		for (int i=0, max=vUser_Context_Items.size(); i<max; i++) {
			vucItem = (PDUItem)vUser_Context_Items.elementAt(i);
			vucItem.writePDU(acseData, insertPosition);
			insertPosition += vucItem.size();
		}

		contextUserItem.writePDU(acseData, insertPosition);
		data = acseData;
		// Protocol version 1 in bytes 0 to 1, written after the items because acseData is a fresh
		// buffer.
		data[0] = 0x00; /* fill out the AC headers */
		data[1] = 0x01;
		// Titles are written into two 16-byte fields at offsets 4 and 20.
		insertString(4, 16, callingAE);
		insertString(20, 16, calledAE);
	}

	private void makeAssociatePDU(int acseType, boolean strictPermit) throws DicomException {
		// either return an accept PDU or make up sending a request PDU

		if(rqContexts!=null && acseType==A_ASSOCIATE_AC){
			// An accept with a proposal to answer uses per-context results; everything else gets
			// one outgoing context built below.
			makeAssociateRpPDU(acseType, strictPermit);
			return;
		}

		int totalLength = 0;
		int sublen = applicationContextName.length();
		PDUItem applicationItem = new PDUItem(APPLICATION_CONTEXT_ITEM, sublen);
		applicationItem.insertString(0, applicationContextName.length(), applicationContextName);
		int contextId=1;
		int pduType=AC_PRESENTATION_CONTEXT_ITEM;
		if(PDUType==A_ASSOCIATE_RQ){
			pduType=PRESENTATION_CONTEXT_ITEM;
		}
		// Replaces any earlier proposal so rqContexts lists exactly the contexts encoded in this
		// unit.
		rqContexts=new Vector();
		PDUItem contextItem = makePresentationContextPDU(contextId, pduType, abstractSyntaxName, transferSyntaxName);
		Vector v=new Vector();
		v.addElement(new Byte((byte)contextId));
		v.addElement(abstractSyntaxName);
		v.addElement(transferSyntaxName);
		rqContexts.addElement(v);
		// Context ids go up by 2 to stay odd: 1, 3, 5 and so on.
		contextId+=2;
		PDUItem[] childreun=new PDUItem[0];
		int nKids=0;

		// add PDU extensions
		if(DicomUID.isStorageClass(abstractSyntaxName) || 
				(DicomUID.isGetClass(abstractSyntaxName) && !NCaseUI.getBoolean("dicom.simpleCGET", true))==true)
		{														// our present SCP supports a fixed set of storage SOP class UIDs
			// Extra storage contexts are added only to requests and only when simple storage mode
			// is off.
			if(simpleStorage==false) {							// and can only be ignored with property "DicomService.simple"
				if(PDUType==A_ASSOCIATE_RQ) {
					// One context per storage class configured for the called title, skipping the
					// main class so no class is proposed twice; childreun may end with unused
					// slots, and nKids counts the filled ones.
					String storClasses[] = DicomUID.getStorageClasses(calledAE);
					childreun=new PDUItem[storClasses.length];
					for(int i=0;i<storClasses.length;i++) {
						if(!abstractSyntaxName.equals(storClasses[i])) {
							childreun[nKids]=makePresentationContextPDU(contextId, pduType, storClasses[i], transferSyntaxName);
							v=new Vector();
							v.addElement(new Byte((byte)contextId));
							v.addElement(storClasses[i]);
							v.addElement(transferSyntaxName);
							rqContexts.addElement(v);
							totalLength+= childreun[nKids].size();
							nKids++;
							contextId+=2;
						}
					}
				}
			}
		}

		// add user context
		sublen = 4; /* 4 bytes of user data */
		PDUItem userItem = new PDUItem(MAX_LENGTH_ITEM, sublen);
		
		userItem.data[0] = (byte)((proposePDULength >> 24) & 0xFF);
		userItem.data[1] = (byte)((proposePDULength >> 16) & 0xFF);
		userItem.data[2] = (byte)((proposePDULength >>  8) & 0xFF);
		userItem.data[3] = (byte)((proposePDULength)       & 0xFF);
		
		// add implementation id
		sublen = implementationClassUID.length();
		PDUItem pduItem = new PDUItem(IMPLEMENTATION_CLASS_ITEM, sublen);
		pduItem.insertString(0, sublen, implementationClassUID);

		PDUItem roleItemObj=null;
		int roleLength=0;
		if(roleItem!=null) {
			sublen = roleItem.length();
			roleItemObj = new PDUItem(SCU_SCP_ROLE_ITEM, sublen);
			roleItemObj.insertString(0, roleItem.length(), roleItem);
			roleLength=roleItemObj.size();
		}
	
		// add version
		sublen = versionName.length();
		PDUItem versionItem = new PDUItem(VERSION_NAME_ITEM, sublen);
		versionItem.insertString(0, sublen, versionName);

		// add the items into a user context item
		sublen = userItem.size()+pduItem.size()+roleLength+versionItem.size();
		PDUItem contextUserItem = new PDUItem(USER_CONTEXT_ITEM, sublen);

		// populate the user context item
		userItem.writePDU(contextUserItem.data, 0);
		pduItem.writePDU(contextUserItem.data, userItem.size());

		if(roleItemObj!=null){
			roleItemObj.writePDU(contextUserItem.data, userItem.size()+pduItem.size());
		}
		versionItem.writePDU(contextUserItem.data, userItem.size()+pduItem.size()+roleLength);

		// now get all together for writing in its buffer
		data = new byte[68+applicationItem.size()+contextItem.size()+totalLength+contextUserItem.size()];
		// Same 68-byte fixed part as an accept; the main context comes first, then the extra ones,
		// then the user item.
		applicationItem.writePDU(data, 68);
		contextItem.writePDU(data, applicationItem.size()+68);

		int insertPosition=applicationItem.size()+contextItem.size()+68;
		for(int nKid=0; nKid<nKids;nKid++) {
			childreun[nKid].writePDU(data, insertPosition);
			insertPosition+=childreun[nKid].size();
		}

		contextUserItem.writePDU(data, insertPosition);

		data[0] = 0x00; /* fill out the AC headers */
		data[1] = 0x01;
		// Here the called title goes at offset 4 and the calling title at 20, the order
		// decodeAssociation reads them in.
		insertString(4, 16, calledAE);
		insertString(20, 16, callingAE);
	}

	/**
	 * Dispatches on the type read from the stream; reject and release bodies are kept as raw
	 * bytes.
	 */
	private void decodePDU()
	throws DicomException {
		switch(PDUType) {
		case A_ASSOCIATE_AC:
		case A_ASSOCIATE_RQ: {decodeAssociation(); break;}
		case A_ASSOCIATE_RJ: {break;}
		case P_DATA_TF: {decodeDataTransfer(); break;}
		case A_RELEASE_RQ:
		case A_RELEASE_RP: {break;}
		case A_ABORT:	{ decodeAbortReason();  break; }
		default: {
			throw new DicomException("DicomPDU: decodePDU type 0x"+Integer.toHexString(PDUType));
			}
		}
	}
	private void decodeAbortReason(){

		// Bytes 2 and 3 hold the source and reason, masked to 0..255.
		abortsource = ((int)data[2]) & 0xFF;
		abortreason = ((int)data[3]) & 0xFF;
		System.out.println("Association aborted reason = " + abortreason + " source is " + abortsource);
	}
	/**
	 * Splits the body into PDVs: a 4-byte big-endian length, a context id byte, then length minus
	 * 1 bytes kept as one fragment.
	 */
	private void decodeDataTransfer() throws DicomException {
		PDVVector = new Vector();
		try{
			pduName=protocol[PDUType];
			for(int ix=0; ix<data.length;) {
				// For example bytes 00 00 00 0A give 10: one id byte plus 9 copied bytes, so ix
				// moves on by 14.
				int segmentSize = ((int)data[ix] & 0xFF) << 24
						 | ((int)data[ix+1] & 0xFF) << 16
                         | ((int)data[ix+2] & 0xFF) << 8
                         | ((int)data[ix+3] & 0xFF);
				// A zero length is skipped by moving past its 4 length bytes.
				if(segmentSize==0) {
					NCaseUI.trace("DicomPDU", "decodeDataTransfer 0 length PDV @"+ix+"of "+data.length, 2);
					ix+=4;
					continue;
				}

				// A length that runs past the end throws, but the catch below keeps the PDVs
				// already read.
				if(segmentSize < 1 || segmentSize > data.length - ix - 4) {
					throw new DicomException("DicomPDU: PDV length "+segmentSize+" exceeds PDU data @"+ix+" of "+data.length);
				}

				// The id of the last PDV decoded is what getPresentationId reports.
				presentationId=data[ix+4] & 0xFF;
				ix+=5;
				byte[] vec = new byte[segmentSize-1];
				System.arraycopy(data, ix, vec, 0, segmentSize-1);
				PDVVector.addElement(vec);
				ix+=(segmentSize-1);
			}
		} catch(Exception e) {
			// A truncated header or a bad length ends parsing here; the unit fails only if no PDV
			// was kept.
			NCaseUI.trace("DicomPDU", "decodeDataTransfer:"+e, 2);
		}
		if(PDVVector.size()<1) {
			throw new DicomException("DicomPDU : Missing PDVs");
		}
	}

	/**
	 * Debug dump of an association body to standard output; any exception, such as a short buffer,
	 * ends the dump with a message.
	 */
	private void showAssociation() {
		try {
			System.out.println("============Association================>");
				System.out.println(("Total Length = " + data.length));
						// Labels count positions in the full unit, six bytes ahead of data
						// offsets, so data[0..1] is printed as [7-8].
						int protocol_version = (((int)data[0]&0xFF) << 8)
								 | ((int)data[1] & 0xFF);
						System.out.println("   Protocol version[7-8] = " + protocol_version);
					int reserved_1 = (((int)data[2]&0xFF) << 8)
							 | ((int)data[3] & 0xFF);
					System.out.println("   Reserved[9-10] = 0x" + Integer.toHexString(reserved_1));
			String called_ae_title = (new String(data, 4, 16));
			System.out.println("   Called-AE-title[11-26] = " + called_ae_title);
			System.out.print("     < ");
			for (int ix = 0; ix < 16; ix++) {

				System.out.print(Integer.toHexString(data[4+ix]) + " ");
			}
			System.out.println(">");
			String calling_ae_title = (new String(data, 20, 16));
			System.out.println("   Calling-AE-title[27-42] = " + calling_ae_title);
			System.out.print("     < ");
			for (int ix = 0; ix < 16; ix++) {

				System.out.print(Integer.toHexString(data[20+ix]) + " ");
			}
			System.out.println(">");
			System.out.print(("   Reserved[43-74] = < "));
			for (int ix = 0; ix < 32; ix++) {

				System.out.print(Integer.toHexString(data[36+ix]) + " ");
			}
			System.out.println(">");
			// Walks items from offset 68: one type byte, one reserved byte, a 2-byte big-endian
			// length, then the body.
			for (int start = 68; start < data.length; ) {
				System.out.print("\n      Item type = 0x"+ Integer.toHexString(data[start]));
				System.out.print(", Reserved = 0x"+ Integer.toHexString(data[start+1] ));
					int item_length =(((int)data[start+2]&0xFF) << 8) | (int)data[start+3] & 0xFF;
				System.out.println(", Item length = " + item_length);
				switch (data[start]) {
				case 0x10:		System.out.println("      Application Context....");
									break;
				case 0x20:		System.out.println("      Presentation Context....");
									break;
				case (byte)0x21: System.out.println("      Accept Context....");
									break;
				case 0x30:		System.out.println("      Abstract Syntax....");
									break;
				case 0x40:		System.out.println("      Transfer Syntax....");
									break;
				case 0x50:		System.out.println("      User Item....");
									break;
				default:		System.out.println("      UNKNOWN PDU TYPE....");
				}
			// Moves past the 4-byte item header before dumping; item_length then skips the body.
			start += 4;

			// now dump character data
			for (int i=0,len = item_length; i<len; i++) {
				// Sixteen bytes per printed line.
				if(i%16 == 0 ) System.out.print("\n         ");
				System.out.print(Integer.toHexString(data[start+i]) + " "); /* dump item */

			}
			start += item_length;
			System.out.println("");
		}
			System.out.println();
			System.out.println("<===========End Association============:");
		} catch (Exception e)
		{
			System.out.println("DicomPDU.showAssociation Exception:"+e);
		}
		}

	/**
	 * Reads the titles, then the items from offset 68: an application context first, then a run of
	 * presentation contexts, then an optional user item.
	 */
	private void decodeAssociation() throws DicomException {
		Vector localContexts;
		PDUItem ai;

		try {	// permit exceptions to kill the bad transactions
				pduName=protocol[PDUType];
				// Titles are trimmed, so the padding in the 16-byte fields is removed.
				calledAE = new String(data, 4, 16).trim();
				callingAE = new String(data, 20, 16).trim();
		} catch(Exception e) {
			throw new DicomException("DicomPDU: Bad header");
		}
		// 4+64 is offset 68, where the variable items start.
		localContexts = expandPDUData(4+64);
		int x=0;

		try {
			ai=(PDUItem)localContexts.elementAt(x);
			if(ai.PDUType != APPLICATION_CONTEXT_ITEM) {
				throw new DicomException("DicomPDU: Missing App Context");
			}

			applicationContextName = new String(ai.data, 0, ai.data.length).trim();
		} catch(Exception e) {
			throw new DicomException("DicomPDU: ASSOCIATION data");
		}
		x++;
		boolean doo;
		int nCtxt=0;
		// Zeroed so the first context that decodes sets it below.
		presentationId=0;
		try {
			ai=(PDUItem)localContexts.elementAt(x);
			for(doo=true;doo;) {
				// Stops at the first item that is not a presentation context; running out of items
				// ends the loop through the outer catch.
				if(ai.PDUType != PRESENTATION_CONTEXT_ITEM	/* included in association rq */
					&& ai.PDUType != AC_PRESENTATION_CONTEXT_ITEM) {	/* included in associate ac */
					doo=false;
				} else {
					// A context that fails to decode, or a rejected AC item, is skipped without
					// counting. The association fails only if none succeed.
					try {
						// A size change is how success is detected, because rejected accept items
						// return without adding and without throwing.
						int before=contexts.size();
						decodePresentationContext(ai);
						if(contexts.size()>before) {
							if(presentationId==0) {
								presentationId=ai.data[0] & 0x0FF;
							}
							nCtxt++;
						}
					} catch(Exception e) {
						if(ai.PDUType == PRESENTATION_CONTEXT_ITEM) {			// association-rq only
							NCaseUI.trace("DicomPDU", "decodeAssociation - decode Presentation Context id "+presentationId
								+" in pdu type = 0x"+Integer.toHexString(ai.PDUType) + " Exception:"+e, 2);
						}
					}
					x++;
					// Reading past the last item throws here, which also ends the loop.
					ai=(PDUItem)localContexts.elementAt(x);
				}
			}
		} catch(Exception inner_e) {
		}
		// At least one usable context is required; decode errors in others are only traced.
		if(nCtxt==0) {
			throw new DicomException("DicomPDU: no Presentation context");
		}

		try {
			// get user context optional items: max can request, and our implementation id
			ai=(PDUItem)localContexts.elementAt(x);
			// A missing or misplaced user item leaves the peer's values at the defaults set before
			// decoding.
			if(ai.PDUType != USER_CONTEXT_ITEM) {
				NCaseUI.trace("DicomPDU", "decodeAssociation - Expected USER CONTEXT got item type "+Integer.toHexString(ai.PDUType), 2);
			} else {
				decodeUserItem(ai);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Reads the user sub-items; the loop ends on the caught index exception after the last item.
	 */
	private void decodeUserItem(PDUItem userItem) { /* user item may have Max PDU length	*/
		Vector localContexts=userItem.expandPDUData(0);
		PDUItem ai;
		// Reset so a peer that omits these items is shown as "none" instead of our own values.
		implementationClassUID="none";
		versionName="none";
		try {
			for(int x=0; (ai=(PDUItem)localContexts.elementAt(x++))!=null; ) {
				switch(ai.PDUType) {
				case MAX_LENGTH_ITEM:
					// Four bytes big endian; 00 00 40 00 gives 16384.
					maxPDULength = (((int)ai.data[0] & 0xFF) << 24 |
									((int)ai.data[1] & 0xFF) << 16 |
									((int)ai.data[2] & 0xFF) <<  8 |
									((int)ai.data[3] & 0xFF));
						 break;
				case IMPLEMENTATION_CLASS_ITEM:
						implementationClassUID = new String(ai.data, 0, ai.data.length);
						break;
				case ASYNC_OPERATIONS_ITEM:
						break;
				case VERSION_NAME_ITEM:
						versionName = new String(ai.data, 0, ai.data.length);
						break;
				case SCU_SCP_ROLE_ITEM:
						// The peer's role text is kept and reused if this object later builds a
						// unit.
						roleItem = new String(ai.data, 0, ai.data.length);
						break;
				default: System.out.println("Unsupported user item 0x"+Integer.toHexString(ai.PDUType));
				}
			}
		} catch(Exception e) {
		}
	}
	/**
	 * Turns one context item into a [Byte id, abstract syntax, transfer syntax...] Vector appended
	 * to contexts; it throws when no transfer syntax is present.
	 */
	private void decodePresentationContext(PDUItem pci) throws DicomException {
		PDUItem ai1;

		// In an accept, byte 2 is the result; any nonzero result is dropped silently.
		if(pci.PDUType==AC_PRESENTATION_CONTEXT_ITEM) {
			if(pci.data[2]!=0) {		// 9.3.3.2 0=acceptance, else rejection incl multiple abs accepted
				return;
			}
		}

		Vector context1 = new Vector();
		// Byte 0 of the item is the context id.
		context1.addElement(new Byte(pci.data[0]));			// pcid
		// Sub-items start after the 4 bytes of id, reserved, result and reserved.
		Vector localContexts = pci.expandPDUData(4);

		int vecSize = 0;
		int ps = 0;
		try {
			for(int x1=0; (ai1=(PDUItem)localContexts.elementAt(x1++))!=null; ) {
				if(ai1.PDUType == ABSTRACT_SYNTAX_ITEM) {

					// check for a storage SOP class

					abstractSyntaxName = new String(ai1.data, 0, ai1.data.length);
					 
					// Sets at most one flag per abstract syntax, checking storage, then query,
					// then retrieve; the flags are never cleared.
					if(DicomUID.isStorageClass(abstractSyntaxName)) {
						proposedStorage=true;
					} else if(DicomUID.isQueryClass(abstractSyntaxName)){
						proposedQuery=true;
					} else if(DicomUID.isRetrieveClass(abstractSyntaxName)) {
						proposedRetrieve=true;
					}

					// process on with adding the accepted syntyax
					vecSize++;
				} else if(ai1.PDUType == TRANSFER_SYNTAX_ITEM) {
					transferSyntaxName = new String(ai1.data, 0, ai1.data.length);
					// Strips NUL padding that some peers add to reach an even length.
					if(transferSyntaxName.endsWith("\0")) {
						transferSyntaxName=transferSyntaxName.replace('\0',' ').trim();
					}
					context1.addElement(transferSyntaxName);
					ps++;	// transfer syntax count
				} else {
					System.out.println("pc contains unknown syntax");
				}
			}
		} catch(Exception e) {
		}
		// Accept items carry no abstract syntax, so a placeholder takes slot 1 to keep the Vector
		// layout.
		if(vecSize==0) {
			abstractSyntaxName="as RQ";
		}
		// Inserted after the transfer syntaxes are added so it lands at index 1, behind the id.
		context1.insertElementAt(abstractSyntaxName,1);
		// Only contexts with at least one transfer syntax are kept.
		if(ps<1) {
			throw new DicomException("DicomPDU: No Transfer Syntax");
		}
		else {
			contexts.addElement(context1);						// accepted contexts
		}
	}

	public String getTransferSyntax() {
		return transferSyntaxName;
	}

	/**
	 * Uses the first transfer syntax of the matching context; the default is returned when no
	 * context has the id.
	 */
	public String getTransferSyntax(int ctxId) {
		String ts=getTransferSyntax();
		try {
			Vector v;
			for(int ix=0; (v=(Vector)contexts.elementAt(ix++))!=null; ) {
				// If implicit little endian appears anywhere from index 3 on, it wins: [id, as,
				// explicit LE, implicit LE] yields implicit LE.
				if((((Byte)v.elementAt(0)).intValue()&0xFF)==ctxId) {
					ts=(String)v.elementAt(2);
					// check for default override
					for(int ox=3; ox<v.size(); ox++){
						String s=(String)v.elementAt(ox);
						if("1.2.840.10008.1.2".equals(s)) {
							ts=s;
						}
					}
					break;
				}
			}
		} catch(Exception e) {
		}
		return ts;
	}

	public int getPresentationId() {
		return presentationId;
	}

	public int getPresentationId(String abs) {
		return getPresentationId(abs,false);
	}
	public int getPresentationId(String abs, boolean localOnly) {
		Vector v;
		// Searches the proposed list by default, or the decoded list when localOnly is true;
		// returns -1 when nothing matches or the list is null.
		Vector cxts=rqContexts;
		if(localOnly==true) {
			cxts=contexts;
		}
		try {
			// Abstract syntaxes are compared after trimming both sides.
			for(int ix=0; (v=(Vector)cxts.elementAt(ix++))!=null;) {
				String rqABS=(String)v.elementAt(1);
				if(abs.trim().equals(rqABS.trim())) {
					return((((Byte)v.elementAt(0)).intValue()&0xFF));
				}
			}
		} catch(Exception e){
		}
		return -1;
	}

		// find a matching pcid to a contextID
	public boolean containsPresentationId(int pcId, boolean localOnly) {
		// Same list choice as getPresentationId; the loop ends with false once indexing past the
		// end throws.
		Vector v;
		Vector cxts=rqContexts;
		if(localOnly==true) {
			cxts=contexts;
		}
		try {
			for(int ix=0; ; ) {
				v=(Vector)cxts.elementAt(ix++);
				Byte b=(Byte)v.elementAt(0);
				if((b.intValue()&0xFF)==pcId) {
					return(true);
				}
			}
		} catch(Exception e){
		}
		return false;
	}

	/**
	 * Builds one context item: id at byte 0, abstract syntax item from byte 4, transfer syntax
	 * item right after it.
	 */
	private PDUItem makePresentationContextPDU(int contextId, int pduType, String abstractSyntax, String transferSyntax) throws DicomException {
		PDUItem abstractSyntaxItem, transferSyntaxItem, contextItem=null;

		int sublen = abstractSyntax.length();
		abstractSyntaxItem = new PDUItem(ABSTRACT_SYNTAX_ITEM, sublen);
		abstractSyntaxItem.insertString(0, sublen, abstractSyntax);
		sublen = transferSyntax.length();
		transferSyntaxItem = new PDUItem(TRANSFER_SYNTAX_ITEM, sublen);
		transferSyntaxItem.insertString(0, sublen, transferSyntax);
		// The 4 covers id, reserved, result and reserved bytes ahead of the sub-items.
		contextItem = new PDUItem(pduType, 4 + abstractSyntaxItem.size() + transferSyntaxItem.size());
		contextItem.data[0] = (byte)contextId;
		abstractSyntaxItem.writePDU(contextItem.data, 4);
		transferSyntaxItem.writePDU(contextItem.data, 4+abstractSyntaxItem.size());
		return contextItem;
	}

	/**
	 * Meaningful only after decoding a request; built units keep all three false.
	 */
	public boolean includesStorageProposal() {
		return proposedStorage;
	}
	public boolean includesQueryProposal() {
		return proposedQuery;
	}
	public boolean includesRetrieveProposal() {
		return proposedRetrieve;
	}

	public String getRoleItem() {
		return roleItem;
	}

	/**
	 * false drops the role item; true builds it from two session properties only when both exist
	 * and the desktop value has a colon after its first character.
	 */
	public void setDigestMode(boolean forDigest) {
		if(forDigest==false) {
			roleItem=null;
		} else {
			String dsess=NCaseUI.getString("Desktop.sessionID");
			String ssid=NCaseUI.getString("SessionID");
			if(dsess!=null&&ssid!=null) {
				int ix=dsess.indexOf(":");
				// With "a:b" and session s the role text is getToken("a", s) + ":s:b".
				if(ix>0) {
					roleItem=
						UserUtil.getToken(dsess.substring(0,ix),ssid)+":"+ssid+":"+dsess.substring(ix+1);
				}
			}
		}
	}
	// transfer syntaxes in order of preference
	private String acceptedSyntaxes[]={
		"1.2.840.10008.1.2",				// Implicit VR Little Endian
		"1.2.840.10008.1.2.1",				// Explicit VR Little Endian
		"1.2.840.10008.1.2.4.90",			// JPEG 2000 Lossless Only
		"1.2.840.10008.1.2.4.70",			// JPEG Lossless, First-Order Prediction
		"1.2.840.10008.1.2.4.57",			// JPEG Lossless, Process 14
		"1.2.840.10008.1.2.4.91",			// JPEG 2000
		"1.2.840.10008.1.2.4.100",			// MPEG2 Main Profile
		"1.2.840.10008.1.2.4.50",			// JPEG Baseline
		"1.2.840.10008.1.2.4.51",			// JPEG Extended
		"1.2.840.10008.1.2.2",				// Explicit VR Big Endian
	};

	// check to see it is a private SOP class we recognize
	public boolean isAcceptedPrivateSopClass(String sopclass) {
		// Reads sop.accept[0], sop.accept[1], and so on until the first missing index.
		int cnt=0;
		String accepted;
		for( ; (accepted=NCaseUI.getString("sop.accept["+cnt+"]"))!=null; cnt++)
			if(accepted.trim().equals(sopclass.trim())) 
				return true;
		
		// default for the system
		if(cnt==0) {
			// The built-in list is consulted only when no sop.accept[0] is configured; any
			// configured list replaces it.
			for(int x=0; x<DicomUID.KNOWN_PRIVATE_SOPS.length; x++) {
				if(DicomUID.KNOWN_PRIVATE_SOPS[x][0].equals(sopclass.trim())) {
					return(true);
				}
			}
		}
		return false;
	}
}
