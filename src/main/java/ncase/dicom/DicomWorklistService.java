package ncase.dicom;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ncase.query.PJRisExamList;
import ncase.query.QueryFactory;
import ncase.tree.RisListModel;
import ncase.util.DicomCharsets;
import ncase.util.DicomDict;
import ncase.util.Kvp;
import ncase.util.ListFields;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.Sequence;
import ncase.util.SequenceItem;

/**
 * DICOM services for Modality Worklist services (PS 3.4 K)
 * <br>Implements method FIND
 */
public class DicomWorklistService extends ncase.dicom.DicomService {

	/**
	 * Default constructor
	 */
	public DicomWorklistService () {
		
		super();
	}
	
	/**
	 * Constructor
	 * @param st DicomStream stream on which to send messages
	 */
	public DicomWorklistService (DicomStream st) {
		
		super(st);
	}
	
	/*================== DIMSE Operation Handlers =======================*/
	/* NON-STATIC SERVICES */

	/**
	 * NOT IMPLEMENTED
	 * @param msg DicomMessage worklist request
	 * @exception DicomException always, MOVE is not supported
	 */
	protected boolean dicomMove (DicomMessage msg) throws DicomException {
		
		throw new DicomException("DicomWorklist does not support MOVE");
	}
	/**
	 * NOT IMPLEMENTED
	 * @param msg DicomMessage that triggered this event
	 * @exception DicomException always, DELETE is not supported
	 */
	protected Status dicomDelete (DicomMessage msg) throws DicomException {
		
		throw new DicomException("DicomWorklist does not support DELETE");
	}
	/**
	 * NOT IMPLEMENTED
	 * @param msg DicomMessage that triggered this event
	 * @exception DicomException always, EDIT is not supported
	 */
	protected boolean dicomEdit (DicomMessage msg) throws DicomException {

		throw new DicomException("DicomWorklist does not support EDIT");
	}
	/**
	 * NOT IMPLEMENTED
	 * @param msg DicomMessage that triggered this event
	 * @exception DicomException always, GET is not supported
	 */
	protected boolean dicomGet (DicomMessage msg) throws DicomException {
		
		throw new DicomException("DicomWorklist does not support GET");
	}
	/**
	 * NOT IMPLEMENTED
	 * @param msg DicomMessage that triggered this event
	 * @exception DicomException always, ZGET is not supported
	 */
	protected boolean dicomZGet (DicomMessage msg) throws DicomException {
		
		throw new DicomException("DicomWorklist does not support ZGET");
	}
	/**
	 * Serve a worklist request.
	 * Perform the query and return each found element to the client.
	 * Always returns 'true', the response is delivered in full.
	 * @param msg DicomMessage with Query parameters
	 * @exception DicomException if communication fails or is invalid
	 */
	protected boolean dicomFind (DicomMessage msg) throws DicomException {
		
		Hashtable ht = makeQuery(msg);
		
		/* perform query */
		RisListModel ris = QueryFactory.getRisConnection();
		ris.setParameters(ht);			
		try {
			ris.doQuery();
		}
		catch (Exception e) {
			NCaseUI.trace("DicomModalityWorklistService", "dicomFind: "+e, 2);
			/* send NULL find result */
			closeFind(msg, 49168);
			return true;
		}
		if (getDebug()==true) {
			NCaseUI.trace("DicomModalityWorklistService", "dicomFind send results: "+ris, 99);
		}
		/* return query result */
		try {
			// Use same MessageID structure as the originating message
			DicomPDU rsp = makeListResponsePDU(msg, false, 0);

			/* process results */
			int rows = ris.getSize();
			for (int i=0; i<rows; i++) {
				String element = (String)ris.getElementAt(i);
				/* get the exams for this entry */
				PJRisExamList risExams = (PJRisExamList)ris.getExpansionInstance(element);
				// The date, time, modality, accession and station AE filters from the request are
				// pushed down to the per-entry exam query, so exams get filtered as well as
				// patients.
				if (ht.get("[0x0008][0x0020]")!=null) {
					risExams.setParameter("[0x0008][0x0020]", (String)ht.get("[0x0008][0x0020]"));
				}
				if (ht.get("[0x0008][0x0030]")!=null) {
					risExams.setParameter("[0x0008][0x0030]", (String)ht.get("[0x0008][0x0030]"));
				}
				if (ht.get("[0x0008][0x0060]")!=null) {
					risExams.setParameter("[0x0008][0x0060]", (String)ht.get("[0x0008][0x0060]"));
				}
				if (ht.get("[0x0008][0x0050]")!= null) {
					risExams.setParameter("[0x0008][0x0050]", (String)ht.get("[0x0008][0x0050]"));
				}
				if (ht.get("[0x0040][0x0001]")!= null) {
					risExams.setParameter("[0x0040][0x0001]", (String)ht.get("[0x0040][0x0001]"));
				}
				// Only exams whose status matches the "SC*" pattern are listed; this mirrors the
				// status filter that makeQuery puts on the main query.
				risExams.setParameter("[0x0040][0x0020]", "SC*");
				try {
					risExams.doQuery();
				}
				catch (Exception e) {
					NCaseUI.trace("DicomWorklistService", "dicomFind-> failed while querying exams for "+element+" exception: "+e.getMessage(), 2);
					// An entry whose exam query fails is skipped, and the remaining entries are
					// still reported.
					continue;
				}
				if (getDebug())	System.out.println("DMWLService analyze find ("+risExams.getSize()+" exams)>"+element);

				for (int ii=0; ii<risExams.getSize(); ii++) {
					String accession = (String)risExams.getElementAt(ii);
					if (getDebug())	System.out.println("\t"+accession);

					/* prepare a list object message for this exam */
					DicomPDU pdu = makeListObjectPDU(msg, ris, i, risExams, ii);
					// A null PDU means the entry did not match the sequence criteria, so it is
					// left out without ending the response.
					if (pdu==null) {
						continue;
					}
					/* send tagged object */
					try {
						// A fresh pending response is written before each matching object, so
						// every identifier goes out as its own pending C-FIND-RSP with "Identifier
						// Follows" set, always in that order.
						rsp.writePDU(stream);
						pdu.writePDU(stream);
					}
					catch (Exception e) {
						/* broken or timed out socket */
						if (e.toString().indexOf("Socket closed") < 0 && e.toString().indexOf("Broken pipe") < 0) {
							NCaseUI.trace("DicomArchiveService", "dicomFind reply: "+e, 2);
							closeFind(msg, 50688);
						}
						return true;
					}
				}
			}
		}
		catch (Exception e) {}

		/* close query */
		closeFind(msg, 0);
		return true;
	}

	private String debugQuery(Hashtable ht) {
		StringBuffer sb = new StringBuffer();
		try {
			Enumeration keys = ht.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String vr = DicomDict.getDicomType(key);
				Object value = ht.get(key);
				byte[] ba = null;
				if (value instanceof byte[]) {
					ba = (byte[])value;
				}
				else if (value instanceof String) {
					ba = ((String)value).getBytes();
				}
				sb.append("\n\t");sb.append(DicomDict.toString(key,vr, ba));
			}
		}
		catch (Exception e) {}
		return sb.toString();
	}
	/**
	 * Create the list query for searching the database from the given message.
	 * @param msg DicomMessage being processed
	 * @return Hashtable DICOM query
	 */
	protected Hashtable makeQuery(DicomMessage msg) {

		MessageItem  msgd  = msg.getObjectMessage();
		String arguingEntity = msg.getCallingAE();
		Hashtable ht = new Hashtable();

		/* handle search elements */
		try {
			// This loop has no end condition; it stops when getKeyAt throws past the last key.
			// Because of that, the defaults below run in the catch block and are applied on every
			// call.
			for (int i=0; ; i++) {
				String key  = msgd.getKeyAt(i);
				// Only these keys become search criteria; every other key in the request is
				// ignored for matching.
				if (key.equals("[0x0010][0x0010]")||key.equals("[0x0010][0x0020]")||key.equals("[0x0010][0x1000]")||
						key.equals("[0x0010][0x0030]")||key.equals("[0x0008][0x0050]")||key.equals("[0x0040][0x1001]")||
						key.equals("[0x0020][0x000d]")||key.equals("[0x0040][0x0100]")||key.equals("[0x0008][0x0060]")||
						key.equals("[0x0008][0x0061]")||key.equals("[0x0008][0x0020]")||key.equals("[0x0008][0x0030]")) {

					// Special case - check for SCHEDULED PROCEDURE STEP SEQUENCE,  and extract Modality, Scheduled Station AE
					// No range matching for Date/Time components at this stage
					if (key.equals("[0x0040][0x0100]")) {
						// Only the first Scheduled Procedure Step item is looked at, and any
						// further items are ignored.
						Sequence seq = new Sequence(key, msgd.getValueAt(i));
						if (seq.size()>0) {
							SequenceItem seqItem = seq.getItem(0);
							Object value = seqItem.get("[0x0040][0x0002]");
							if (null != value) {
								String proposedStartDate = null;
								if (value instanceof byte[]) {
									proposedStartDate = new String((byte[])value).trim();
								}
								else if (value instanceof String) {
									proposedStartDate = ((String)value).trim();
								}
								else {
									NCaseUI.trace("DicomWorklistService", "Scheduled Procedure Start Date type not recognized: "+value.getClass().getName(), 2);
								}
								if (null != proposedStartDate) {
									// Values taken from the scheduled step take the place of the
									// top-level Study Date and Time; the branches below only fill
									// those keys when they are still empty. This holds regardless
									// of the order of the tags.
									ht.put("[0x0008][0x0020]", proposedStartDate);
								}
							}
							value = seqItem.get("[0x0040][0x0003]");
							if (null != value) {
								String proposedStartTime = null;
								if (value instanceof byte[]) {
									proposedStartTime = NCaseUI.getNormalizedTime(new String((byte[])value).trim());
								}
								else if (value instanceof String) {
									proposedStartTime = NCaseUI.getNormalizedTime(((String)value).trim());
								}
								else {
									NCaseUI.trace("DicomWorklistService", "Scheduled Procedure Start Time type not recognized: "+value.getClass().getName(), 2);
								}
								if (null != proposedStartTime) {
									ht.put("[0x0008][0x0030]", proposedStartTime);
								}
							}
							value =  seqItem.get("[0x0008][0x0060]");
							if (null != value) {
								String proposedModality = null;
								if (value instanceof byte[]) {
									proposedModality = new String((byte[])value).trim();
								}
								else if (value instanceof String) {
									proposedModality = ((String)value).trim();
								}
								else {
									NCaseUI.trace("DicomWorklistService", "Scheduled Procedure Modality type not recognized: "+value.getClass().getName(), 2);
								}
								if (null != proposedModality) {
									ht.put("[0x0008][0x0060]", proposedModality);
								}
							}

							// When AE matching is turned on for this client, a missing or empty
							// Scheduled Station AE is replaced by the calling AE, so each modality
							// only sees its own work.
							if (dmwlClientMatchesAE(arguingEntity)) {
								Object stationAEO = seqItem.get("[0x0040][0x0001]");
								if (null!=stationAEO) {
									String station = null;
									if (stationAEO instanceof byte[]) {
										station = new String((byte[])stationAEO).trim();
									}
									else if (stationAEO instanceof String) {
										station = ((String)stationAEO).trim();
									}
									else {
										NCaseUI.trace("DicomWorklistService", "Scheduled Station AE type not recognized: "+stationAEO.getClass().getName(), 2);
									}
									if ((null==station) || (station.length()<1)) {
										// No specific station was requested - use the calling AE
										if (getDebug()) {
											System.out.println("DicomWorklistService force AE for "+arguingEntity);
										}
										ht.put("[0x0040][0x0001]", arguingEntity);
									}
									else {
										ht.put("[0x0040][0x0001]",station);
									}
								}
								else {
										// No specific station was requested - use the calling AE
									System.out.println("DicomWorklistService force scheduled AE for "+arguingEntity);
										ht.put("[0x0040][0x0001]",arguingEntity);
								}
							}
							if (dmwlClientMatchesStation(arguingEntity)) {
								Object stationNameO = seqItem.get("[0x0040][0x0010]");
								if (null!=stationNameO) {
									String stationName = null;
									if (stationNameO instanceof byte[]) {
										stationName = new String((byte[])stationNameO).trim();
									}
									else if (stationNameO instanceof String) {
										stationName = ((String)stationNameO).trim();
									}
									else {
										NCaseUI.trace("DicomWorklistService", "Scheduled Station Name type not recognized: "+stationNameO.getClass().getName(), 2);
									}
									if (null!=stationName) {
										ht.put("[0x0040][0x0010]",stationName);
									}
								}
							}
						}
					}
					// Study date only taken if not set from the scheduled procedure step
					else if (key.equals("[0x0008][0x0020]")) {
						NCaseUI.trace("DicomWorklistService", "Found Study Date field in Worklist query.", 3);
						String date = (String)ht.get("[0x0008][0x0020]");
						if ((date==null)||("".equals(date))) {
							String val = "";
							byte[] buf = msgd.getValueAt(i);
							if(buf.length != 0) {
								val = new String(buf).trim();
							}
							ht.put(key,val);
						}
					}
					// Study time only taken if not set from the scheduled procedure step
					else if (key.equals("[0x0008][0x0030]")) {
						NCaseUI.trace("DicomWorklistService", "Found Study Time field in Worklist query.", 3);
							String sTime = (String)ht.get("[0x0008][0x0030]");
							if ((sTime==null)||("".equals(sTime))) {
								String val = "";
								byte[] buf = msgd.getValueAt(i);
								if(buf.length != 0) {
									val = new String(buf).trim();
								}
								ht.put(key,val);
							}
					}
					// All others are taken as they are
					else {
						String val = "";
						byte[] buf = msgd.getValueAt(i);
						if(buf.length != 0) {
							val = new String(buf).trim();
						}
						ht.put(key,val);
					}
				}
			}
		}
		catch (Exception e) { // end of message - no more tags to search on, or unexpected error
			// If no date was given, or it is empty or "-", the query is limited to today's date.
			// This is on unless the forceDate setting is turned off.
			if (NCaseUI.getBoolean("DicomWorklistService.forceDate", true)) {
				String proposedStartDate = (String)ht.get("[0x0008][0x0020]");
				if ((null == proposedStartDate) || ("".equals(proposedStartDate.trim())) || ("-".equals(proposedStartDate.trim()))){
					ht.put("[0x0008][0x0020]",NCaseUI.getNormalizedDate(new Date()));
				}
			}
			// An optional setting that forces the station AE to the caller for every client,
			// whatever the per-client matchAE setting says.
			if (NCaseUI.getBoolean("DicomWorklistService.forceStationAE", false)) {
				String proposedStationAE = (String)ht.get("[0x0040][0x0001]");
				if ((null == proposedStationAE) || ("".equals(proposedStationAE.trim()))){
					ht.put("[0x0040][0x0001]",msg.getCallingAE());
				}
			}

			/* only scheduled entries */
			ht.put("[0x0040][0x0020]", "SC*");
		}

		return ht;
	}
	/**
	 * Close query for the given message with an error status.
	 * @param msg DicomMessage with Query parameters
	 * @param status int error status to return
	 */
	protected void closeFind (DicomMessage msg, int status) {

		try {
			DicomPDU rsp = makeListResponsePDU (msg, true, status);
			rsp.writePDU(stream);
			if (getDebug()==true) {
				NCaseUI.trace("DicomModalityWorklistService", "closeFind OUT >>"+rsp.toString(), 99);
			}
		}
		catch (Exception e) {
			NCaseUI.trace("DicomModalityWorklistService", "closeFind: "+e, 2);
		}
	}

	/* response PDUs */

	/**
	 * Make message for list response service.
	 * @param msg DicomMessage with Query parameters
	 * @param complete boolean for partial or complete response
	 * @param status int error status to return
	 * @return DicomPDU wrapper for the response
	 * @exception DicomException if communication fails or is invalid
	 */
	protected DicomPDU makeListResponsePDU (DicomMessage msg,
			boolean complete, int status) throws DicomException {

		/* make C-FIND-RSP message  */
		MessageItem rsp = makeDIMSEReply(32800, msg.getServiceMessage().getShort("[0x0000][0x0110]"), status, null);
		// The affected SOP class is copied from the request, and it is also used to look up the
		// presentation context for the reply.
		byte[] ba = msg.getServiceMessage().getValue("[0x0000][0x0002]");
		rsp.putValue("[0x0000][0x0002]", ba);
		String sopClass = new String(ba).trim();
		if (!complete) {
			// 258 is the "Identifier Follows" value used in the C-FIND request built in
			// sendFindRequest; here it is only set on pending responses.
			rsp.addShort("[0x0000][0x0800]", 258); // Identifier Follows
		}
		// A status value is only added here when status is 0. For other values, makeDIMSEReply is
		// expected to carry the status.
		if (status == 0) {
			if (complete == true) {
				rsp.addShort("[0x0000][0x0900]", 0);
			}
			else {
				rsp.addShort("[0x0000][0x0900]", 65280); // pending
			}
		}

		// Fallback order for the presentation context: first the message's context for this SOP
		// class, then the association's context for the class, then the message's default context.
		// A value of 0 or less means none was found.
		int prn = msg.getPresentationId(sopClass);
		if (prn <=0) {
			if (assocPDU != null) {
				prn = assocPDU.getPresentationId(sopClass);
			}
			if (prn <= 0) {
				prn = msg.getPresentationId();
			}
		}
		else {
			if (getDebug()) NCaseUI.trace("DicomWorklistService", "makeListResponsePDU - presentation context for FIND class = "+
					sopClass+" is "+prn, 99);

		}
		msg.setPresentationId(prn);
		/* return response as a command PDV, last fragment */
		DicomPDU pdu = new DicomPdvPDU(msg, rsp);
		// Byte 5 of the PDU marks this PDV as a command and as its last fragment, so 3 sets both
		// flags; the object PDUs use 2, which marks a dataset rather than a command.
		pdu.data[5] = 3;

		return pdu;
	}
	/**
	 * Make object response for list response service.
	 * @param msg DicomMessage with Query parameters
	 * @param ris RisListModel result set from RIS
	 * @param recId int index into result set
	 * @param accessions RisListModel with exam accessions to schedule for this RIS entry
	 * @param examIndex index within the accessions model identifying the exam to schedule
	 * @return DicomPDU wrapper for the response, or null if the entry does not match
	 * @exception DicomException if communication fails or is invalid
	 */
	protected DicomPDU makeListObjectPDU (DicomMessage msg, RisListModel ris, int recId, RisListModel accessions, int examIndex) throws DicomException {
		
	    boolean setSet = false;

		MessageItem  query = msg.getObjectMessage();
		/* prepare new object */
		MessageItem qcf = makeFindMessageReply(query);
		// A charset configured for the calling AE takes precedence over the global setting. The
		// value "*" means nothing is enforced, which lets the UTF-8 switch further down apply.
		String charSet = NCaseUI.getString("dicomservice.charsets["+msg.getCallingAE()+"]", NCaseUI.getString("dicomservice.charset"));
		if (charSet!=null&&!"*".equals(charSet)) { // Enforce current AE charset specified
			qcf.addString("[0x0008][0x0005]", charSet);
			DicomCharsets sc = new DicomCharsets(charSet);
			qcf.setCharSet(sc.getPrimary());
			setSet= true;
		}
		ListFields rfs=null;
		ListFields efs=null;
		String key = null;
		String eid;
		String aid;

		try {
			rfs = ris.getFields();
			eid = (String)ris.getElementAt(recId);
			efs = accessions.getFields();
			aid = (String)accessions.getElementAt(examIndex);
		}
		catch (Exception e) {
			throw new DicomException("makeListObjectPDU: No such element");
		}
		String arguingEntity = msg.getCallingAE();
		
		try {
			for (int i=0; ;i++) {
				key = query.getKeyAt(i);

				Object value = null;
				// Keys longer than 16 characters are nested elements, for example
				// "[0x0040][0x0100][0].x". Only top-level tags in the exact "[0xgggg][0xeeee]"
				// form are answered.
				if (key.length()>16) { /* skip nested sequence elements */
					continue;
				}
				// Group-length elements (ending in 0000) are not copied into the reply.
				if (key.endsWith("[0x0000]")) {
					continue;
				}
				// Elements ending in 0001 are not copied into the reply.
				if (key.endsWith("[0x0001]")) {
					continue;
				}
				if ("[0x0008][0x0052]".equals(key)) {
					continue;  // query/retrieve level is not returned
				}
				if (setSet && "[0x0008][0x0005]".equals(key)) {
					continue;  // configured character set already declared
				}
				if ("SQ".equals(DicomDict.getDicomType(key))) { // SQ type, we do special handling on Scheduled Procedure Step, otherwise return nothing
					if ("[0x0040][0x0100]".equals(key)) {
						// Build scheduled Procedure Step Item( {0}) from passed in item, and handed over data
						Sequence seqQuery = new Sequence(key, query.getValue(key));
						MessageItem f = new MessageItem ();
						// The sequence bytes are decoded again as a flat item, so that the step
						// builder can tell which sub-keys the client asked for.
						f.decodeSequence (query.getBigEndian(), query.getExplicit(), null, query.getValue(key), 0, -1,false);
						Sequence seqDb = buildScheduledProcedureStepSequence(rfs, eid, efs, aid, arguingEntity, f);
						if (doSequenceMatching(seqQuery, seqDb)) {
							value = seqDb.getBytes();
						}
						else {
							// Returning null tells the caller to leave out this exam.
							return null;
						}
					}
					else if ("[0x0032][0x1064]".equals(key)) {  // REQUESTED_PROC_CODES
						String procedureCode = efs.getFieldValue(aid,"Procedure Code");
						if ((procedureCode==null) || (procedureCode.equals("null")) || (procedureCode.trim().length()==0)) {
							procedureCode="";
						}

						String procedure = efs.getFieldValue(aid,"Procedure");
						if ((procedure==null) || (procedure.equals("null")) || (procedure.trim().length()==0)) {
							procedure="";
						}

						String scheme = "";
						String version ="";

						String codeScheme = efs.getFieldValue(aid,"Coding Scheme");
						if ((codeScheme!= null) && (!codeScheme.equals("null")) && (codeScheme.trim().length()!=0)) {
							// A coding scheme stored as "LOCAL 1.0" splits into the scheme "LOCAL"
							// and the version "1.0". A value without a space gets the version
							// "0.0".
							int splitter = codeScheme.indexOf(" "); // holding < scheme> <space> <version>
							if (splitter>0) {
								scheme = codeScheme.substring(0,splitter);
								version = codeScheme.substring(splitter+1);
							}
							else {
								scheme = codeScheme;
								version = "0.0";
							}
						}
						else {
							version=getProcedureCodingVersion();
							scheme=getProcedureCodingScheme();
						}
						value = buildProcedureCodeSequence(key, procedureCode,version,scheme, procedure).getBytes();
					}
				}
				else {
					value = getValueFromQueries(key, rfs, eid, efs, aid);
				}
				if (value==null) {
					value = new byte[0];
				}
				else if ((value instanceof String) && ((String)value).length() > 16) {
					if ("LO".equals(DicomDict.getDicomType(key))) {
						if(((String)value).length() > 64) {
							value = ((String)value).substring(0, 64);
							if (getDebug()) System.out.println("DicomWorklistService truncate "+key+" to "+value+" [LO type,"+((String)value).length()+"]");
						}
					}
				}
				/* Final filter - check for group parity */
				String grp = key.substring(3,7);
				int gru = Integer.parseInt(grp,16);
				boolean isPrivate = ((gru&1) == 1);
				if (isPrivate) {
					System.out.println("DicomWorklistService skip private tag="+key);
					continue;
				}

				//  Charset treatment for NAME type elements:
				//  (if configured)
				if ((DicomDict.isName(key)) && (value instanceof String) && (!setSet)&& (NCaseUI.getBoolean("dicomservice.useutf["+msg.getCallingAE()+"]",  NCaseUI.getBoolean("dicomservice.useutf", true)))) {
					String test = (String)value;
					for (int j=0;j<test.length();j++) {
						int nextChar = (test.charAt(j)&0xFFFF);
						//  Check for printable ASCII 32..127
						if ((nextChar<32)||(nextChar>127)) {  // switch to UTF-8 if non-printable characters are encountered
							qcf.addString("[0x0008][0x0005]","ISO_IR 192");
							qcf.setCharSet("utf-8");
							// off we go, leave this loop
							break;
						}
					}
				}
				
				/* enter element for this tag */
				putValue(qcf, key, value);
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// end of message - no more tags to search on
		}
		catch (Exception e) {
			System.out.println("DicomWorklistService unexpected end of list="+e);
			e.printStackTrace();
		}
		if (getDebug()) {
			System.out.println("FIND-RSP[DMWL]=\n"+qcf.toString());
		}

		DicomPDU pdu = new DicomPdvPDU(msg, qcf);
		// Flag value 2 marks this PDV as the last fragment of a dataset, as opposed to the command
		// PDV built by makeListResponsePDU, which uses 3.
		pdu.data[5] = 2;
		return pdu;
	}

	private Object getValueFromQueries(String key, ListFields qFields, String risId, ListFields qExams, String accessionId) {
		
		// The key is mapped to a field name, and the patient record is searched before the exam
		// record. Some keys return fixed values directly, and unknown keys return an empty value.
		String fid = null;
		if ("[0x0010][0x0010]".equals(key)) {
			fid = "Patient Name";
		}
		else if ("[0x0010][0x0020]".equals(key)) {
			fid  = "Patient ID";
		}
		else if ("[0x0038][0x0010]".equals(key)) {
			fid = "Patient ID";
		}
		else if ("[0x0010][0x1000]".equals(key)) {
			fid = "Other Patient IDs";
		}
		else if ("[0x0010][0x0030]".equals(key)) {
			fid = "DOB";
		}
		else if ("[0x0010][0x0040]".equals(key)) {
			fid = "Sex";
		}
		else if ("[0x0010][0x1040]".equals(key)) {
			fid = "Address";
		}
		else if ("[0x0010][0x1030]".equals(key)) {
			fid = "Weight";
		}
		else if ("[0x0040][0x1005]".equals(key)) {
			fid = "Location";
		}
		else if ("[0x0032][0x1020]".equals(key)) {
			fid = "Site";
		}
		else if ("[0x0038][0x0500]".equals(key)) {
			fid = "Patient State";
		}
		else if ("[0x0010][0x21c0]".equals(key)) {
			fid = "Pregnant";
		}
		else if ("[0x0008][0x0050]".equals(key)) {
			fid = "Accession Number";
		}
		else if ("[0x0008][0x0090]".equals(key)) {
			fid = "Referrer";
		}
		else if ("[0x0032][0x1032]".equals(key)) {
			fid = "Referrer";
		}
		else if ("[0x0008][0x0060]".equals(key)) {
			fid  = "Modalities";
		}
		else if ("[0x0008][0x0061]".equals(key)) {
			fid  = "Modalities";
		}
		else if ("[0x0020][0x000d]".equals(key)) {
			fid  = "Study UID";
		}
		else if ("[0x0020][0x0010]".equals(key)) {
			fid  = "Study ID";
		}
		else if ("[0x0010][0x2000]".equals(key)) {
			fid  = "Alerts";
		}
		else if ("[0x0038][0x0050]".equals(key)) {
			fid  = "Patient Comments";
		}
		else if ("[0x0040][0x2001]".equals(key)) {
			fid  = "Comments";
		}
		else if ("[0x0040][0x1002]".equals(key)) {
			fid  = "Comments";
		}
		else if ("[0x0040][0x0280]".equals(key)) {
			fid  = "Comments";
		}
		else if ("[0x0010][0x4000]".equals(key)) {
			fid  = "Patient Comments";
		}
		else if ("[0x0040][0x0400]".equals(key)) {
			fid  = "Comments";
		}
		else if ("[0x0040][0x1400]".equals(key)) {
			fid  = "Comments";
		}
		else if ("[0x0040][0x2400]".equals(key)) {
			fid  = "Comments";
		}
		else if ("[0x0040][0x0020]".equals(key)) {
			fid  = "Status";
		}
		else if ("[0x0040][0x3001]".equals(key)) {
			fid  = "Confidentiality Constraints";
		}
		else if ("[0x0040][0x1008]".equals(key)) {
			fid  = "Confidentiality Constraints";
		}
		else if ("[0x0010][0x2110]".equals(key)) {
			fid  = "Allergies";
		}
		else if ("[0x0032][0x1060]".equals(key)) {
			fid  = "Procedure";
		}
		else if ("[0x0008][0x1030]".equals(key)) {
			fid  = "Procedure";
		}
		else if ("[0x0040][0x1001]".equals(key)) {
			fid  = "Procedure Code";
		}
		else if ("[0x0008][0x0005]".equals(key)) {
			return "ISO_IR 100";
		}
		else if ("[0x0040][0x1003]".equals(key)) {
			return "ROUTINE";
		}
		else if ("[0x0040][0x1009]".equals(key)) {
			return "ROUTINE";
		}
		else if ("[0x0038][0x0300]".equals(key)) {
			return "UNSPECIFIED";
		}
		else if ("[0x0040][0x1004]".equals(key)) {
			return "";
		}
		else if ("[0x0040][0x2009]".equals(key)) {
			return "";
		}
		else if ("[0x0032][0x1033]".equals(key)) {
			return "WORKLIST";
		}
		else if ("[0x0008][0x1080]".equals(key)) {
			return "";
		}
		else if ("[0x0010][0x1001]".equals(key)) {
			fid  = "Other Patient Names";
		}
		else if ("[0x0010][0x1010]".equals(key)) {
			return "";
		}
		else if ("[0x0010][0x1020]".equals(key)) {
			return "";
		}
		else if ("[0x0010][0x2180]".equals(key)) {
			return "";
		}
		else if ("[0x0010][0x21b0]".equals(key)) {
			return "";
		}
		else if ("[0x0010][0x2160]".equals(key)) {
			return "";
		}
		else if ("[0x0040][0x1010]".equals(key)) {
			fid  = "Referrer";
		}
		else if ("[0x0040][0x2004]".equals(key)) {
			fid  = "Request Date";
		}
		else if ("[0x0040][0x2005]".equals(key)) {
			return "";
		}
		else if ("[0x0040][0x2008]".equals(key)) {
			fid  = "Booked By";
		}
		else if ("[0x0040][0x2017]".equals(key)) {
			fid  = "Accession Number";
		}
		else if ("[0x0040][0x2016]".equals(key)) {
			fid  = "Study ID";
		}
		else if ("[0x0008][0x0080]".equals(key)) {
			return NCaseUI.getLocalInstitutionName();
		}
		else if ("[0x0008][0x0081]".equals(key)) {
			return NCaseUI.getLocalInstitutionAddress();
		}
		else if ("[0x0038][0x0011]".equals(key)) {
			return NCaseUI.getLocalInstitutionName();
		}
		else if ("[0x0010][0x1080]".equals(key)) {
			return "";
		}
		else if ("[0x0010][0x21a0]".equals(key)) {
			return "";
		}
		else if ("[0x0010][0x21d0]".equals(key)) {
			return "";
		}
		if (fid == null) {
			if (getDebug()) {
				System.out.println("DicomWorkListService getValue - no lookup for "+key);
			}
			return new byte[0];
		}
		// If the RIS entry does not have the field, the value falls back to the exam record's
		// field; if neither has it, the value is empty.
		String value = qFields.getFieldValue(risId, fid);
		if (null == value) {
			value = qExams.getFieldValue(accessionId, fid);
			if (null == value) {
				return new byte[0];
			}
		}
		return value;
	}
	
	private void putValue(MessageItem mf, String key, Object value) {
		
		// Only keys exactly 16 characters long, in the form "[0xgggg][0xeeee]", are encoded; any
		// other key is removed from the message.
		if (key.length()!= 16) {   // Invalid key, do not add to any message
			mf.deleteValue(key);
		}
		else {
			if (null == value) {
				mf.putValue(key,new byte[0]);
			}
			else { // value present, push for appropriate encoding form
				String type = DicomDict.getDicomType(key);

				// All string types encode the same way
				if ((DicomDict.isStringType(type)) || ("US".equals(type))) {
					if (value instanceof byte[]) {
						value = new String((byte[])value);
					}
					putValue(mf, key, (String)value);
				}
				//   Use the byte encoder and return to caller
				else {
					// "simple types"
					if (value instanceof String) {
						value = ((String)value).getBytes();
					}
					// sequence types
					else if (value instanceof Sequence) {
						value = ((Sequence)value).getBytes();
					}
					putValue(mf,key, (byte[])value);
				}
			}
		}
	}
	
	/**
	 * Encode an element with the given string data.
	 * Dates and times are normalized, US elements are encoded as short integers.
	 * @param mf MessageItem source message
	 * @param key String key for this element
	 * @param data String value
	 */
	private void putValue(MessageItem mf, String key, String data) {
		
		if( DicomDict.isDate(key) ){
			data = NCaseUI.getNormalizedDate(data,null);
		}
		else if( DicomDict.isTime(key) ){
			data = NCaseUI.getNormalizedTime(data);
		}
		String type = DicomDict.getDicomType(key);
		if ("US".equals(type)) {
			try {
				// If a US value is not numeric, it is encoded as an empty element instead of
				// failing the reply.
				mf.addShort(key,Integer.parseInt(data));
			}
			catch(Exception e) {
				mf.putValue(key, new byte[0]);
			}
			return;
		}
		mf.addString(key,data);
	}
	/**
	 * Encode an element with the given raw data.
	 * @param mf MessageItem source message
	 * @param key String key for this element
	 * @param data byte[] value
	 */
	private void putValue(MessageItem mf, String key, byte[] data) {
		mf.putValue(key,data);
	}
	// Default coding scheme for procedure codes
	private String getProcedureCodingVersion() {
		return "1.0";
	}
	private String getProcedureCodingScheme() {
		return "LOCAL";
	}

	private Sequence buildScheduledProcedureStepSequence(ListFields qFields, String risId, ListFields qExams, String accessionId, String arguingEntity, MessageItem queryElements) {

		Sequence seqDb = new Sequence("[0x0040][0x0100]");
		SequenceItem seqItem = Sequence.createItem();
		seqDb.addItem(seqItem);
		if (queryElements.containsKey("[0x0008][0x0060]")) {
			String modality = qExams.getFieldValue(accessionId, "Modalities");
			if ((modality==null)||(modality.equals("null"))||(modality.trim().length()==0)) {
				modality="";
			}
			seqItem.put("[0x0008][0x0060]",modality);
		}
		// By default, the scheduled station AE is the calling AE. It is replaced only by a
		// concrete AE from the query, meaning one that is not empty and has no wildcard.
		String stationAE = arguingEntity;
		if (queryElements.containsKey("[0x0040][0x0001]")) {
			stationAE = queryElements.getString("[0x0040][0x0001]", "");
			if ((stationAE.length()<1)||(stationAE.indexOf("*")>=0)) {
				qExams.getFieldValue(accessionId,"Station AE");
				// the calling AE is reported as scheduled station
				stationAE = arguingEntity;
			}
			seqItem.put("[0x0040][0x0001]",stationAE);
		}
		if (queryElements.containsKey("[0x0040][0x0002]")) {
			String startDate =  qExams.getFieldValue(accessionId, "Study Date");
			if ((startDate==null)||(startDate.equals("null"))||(startDate.trim().length()==0)||(startDate.trim().equals("-"))) {
				startDate = "";
			}
			seqItem.put("[0x0040][0x0002]",startDate);
		}
		if (queryElements.containsKey("[0x0040][0x0004]")) {
			String endDate =  qExams.getFieldValue(accessionId, "Study Date");
			if ((endDate==null)||(endDate.equals("null"))||(endDate.trim().length()==0)||(endDate.trim().equals("-"))) {
				endDate = "";
			}
			seqItem.put("[0x0040][0x0004]",endDate);
		}
		if (queryElements.containsKey("[0x0040][0x0003]")) {
			String startTime = qExams.getFieldDisplayVal(accessionId,"Start Time");
			if ((startTime==null)||(startTime.equals("null"))||(startTime.trim().length()==0)||(startTime.trim().equals("-"))) {
				startTime = "";
			}
			else {
				startTime = NCaseUI.getNormalizedTime(startTime);
			}
			seqItem.put("[0x0040][0x0003]",startTime);
		}
		if (queryElements.containsKey("[0x0040][0x0005]")) {
			String endTime = qExams.getFieldValue(accessionId,"Start Time");
			if ((endTime==null)||(endTime.equals("null"))||(endTime.trim().length()==0)||(endTime.trim().equals("-"))) {
				endTime = "";
			}
			// The end time is always sent empty, whatever the exam record holds.
			seqItem.put("[0x0040][0x0005]","");
		}
		if (queryElements.containsKey("[0x0040][0x0010]")) {
			String stationCode = queryElements.getString("[0x0040][0x0010]","");
			// A station name that is empty or has a wildcard is filled from the exam's Station
			// field. A stored value of "*" is reported as the station AE.
			if ((stationCode.length()<1)||(stationCode.indexOf("*")>=0)) {
				stationCode = qExams.getFieldValue(accessionId,"Station");
				if ((stationCode!=null)&&(!stationCode.equals("null")) && (stationCode.trim().length()!=0)) {
					if ("*".equals(stationCode)) {
						stationCode = stationAE;
					}
				}
				else {
					stationCode = "";
				}
			}
			seqItem.put("[0x0040][0x0010]",stationCode);
		}
		if (queryElements.containsKey("[0x0040][0x0011]")) {
			String stationName = qExams.getFieldValue(accessionId,"Station");
			if ((stationName!=null)&&(!stationName.equals("null")) && (stationName.trim().length()!=0)) {
				if ("*".equals(stationName)) {
					stationName = stationAE;
				}
			}
			else {
				stationName = "";
			}
			seqItem.put("[0x0040][0x0011]",stationName);
		}
		if (queryElements.containsKey("[0x0032][0x1020]")) {
			String location = qExams.getFieldValue(accessionId,"Site");
			if ((location==null)||(location.equals("null")) || (location.trim().length()==0)||("*".equals(location))) {
				location = NCaseUI.getLocalInstitutionName();
			}
			seqItem.put("[0x0032][0x1020]",location);
		}
		if (queryElements.containsKey("[0x0040][0x0020]")) {
			String status  = qExams.getFieldValue(accessionId,"Status");
			if ((status==null)||(status.equals("null")) || (status.trim().length()==0)) {
				status = "";
			}
			// The step status is always reported as SCHEDULED, which matches the "SC*" filter
			// applied to the query.
			seqItem.put("[0x0040][0x0020]", "SCHEDULED");
		}
		if (queryElements.containsKey("[0x0040][0x0400]")) {
			seqItem.put("[0x0040][0x0400]", "");
		}
		if (queryElements.containsKey("[0x0040][0x0006]")) {
			seqItem.put("[0x0040][0x0006]","");
		}
		if (queryElements.containsKey("[0x0040][0x0012]")) {
			seqItem.put("[0x0040][0x0012]","");
		}
		String procedureCode = qExams.getFieldValue(accessionId,"Procedure Code");
		if ((procedureCode==null)||(procedureCode.equals("null")) || (procedureCode.trim().length()==0)) {
			procedureCode="";
		}
		if (queryElements.containsKey("[0x0040][0x0009]")) {
			seqItem.put("[0x0040][0x0009]",procedureCode);
		}
		String procedure = qExams.getFieldValue(accessionId,"Procedure");
		if ((procedure==null)||(procedure.equals("null")) || (procedure.trim().length()==0)) {
			procedure="";
		}

		if (queryElements.containsKey("[0x0040][0x0008]")) {
			String scheme = "";
			String version = "";
			String codeScheme = qExams.getFieldValue(accessionId,"Coding Scheme");
			if ((codeScheme==null)||(codeScheme.equals("null")) || (codeScheme.trim().length()==0)) {
				version=getProcedureCodingVersion();
				scheme=getProcedureCodingScheme();
			}
			else {
				int splitter = codeScheme.indexOf(" "); // holding < scheme> <space> <version>
				if (splitter > 0) {
					scheme = codeScheme.substring(0,splitter);
					version = codeScheme.substring(splitter+1);
				}
				else {
					scheme=codeScheme;
					version = "0.0";
				}
			}
			seqItem.put("[0x0040][0x0008]", buildProcedureCodeSequence("[0x0040][0x0008]",procedureCode,version,scheme,procedure).getBytes());
		}
		if (queryElements.containsKey("[0x0040][0x0007]")) {
			seqItem.put("[0x0040][0x0007]", procedure);
		}

		// Now get all elements that are present in the request and push them on the reply if they dont exist yet
		Kvp[] ta = seqDb.getEntries();
		Vector keys = queryElements.getAllKeys();
		String key = null;
		for (int i=0; i<keys.size(); i++) {
			key = (String)keys.elementAt(i);
			if (containsTag(ta, "[0x0040][0x0100][0]."+key)) {
				continue;
			}
			if (DicomDict.isString(key)) {
				if ("[0x0032][0x1070]".equals(key)) {
					if (getDebug()) {
						System.out.println("DMWL Build Scheduled Procedure SQ needs Contrast Agent");
					}
				}
				else {
					if (getDebug()) {
						System.out.println("DMWL Build Scheduled Procedure SQ needs "+key);
					}
				}
				seqItem.put(key, new byte[0]);  // There is nothing where we can get a reference for this value
			}
			else {  // non-string tags are not added
				System.out.println("DMWL Build Scheduled Procedure SQ ignored "+key);
			}
		}
		return seqDb;
	}

	private boolean containsTag(Kvp[] ta, String val) {
		boolean rc = false;
		try {
			int i = 0;
			// The scan ends when an index goes out of bounds, which is caught below; a missing tag
			// gives false.
			while (true) {
				if (val.equals(ta[i++].key)) {
					rc = true;
					break;
				}
			}
		}
		catch (Exception e) {
		}
		return rc;
	}
	private String getTagValueFromArray(Kvp[] ta, String val) {
		String rc = "";
		try {
			int i = 0;
			while (true) {
				// A missing tag, or a value that is not a String, gives "".
				if (val.equals(ta[i].key)) {
					rc = (String)ta[i].value;
					break;
				}
				i++;
			}
		}
		catch (Exception e) {}
		return rc;
	}


	private Sequence buildProcedureCodeSequence (String target, String code, String version, String scheme, String description) {

		Sequence seqDb = new Sequence(target);
		SequenceItem seqItem = Sequence.createItem();
		seqDb.addItem(seqItem);
		seqItem.put("[0x0008][0x0100]", code);
		if (version!=null) {
			seqItem.put("[0x0008][0x0103]",version);
		}
		else {
			seqItem.put("[0x0008][0x0103]", "");
		}
		if (scheme!=null) {
			seqItem.put("[0x0008][0x0102]", scheme);
		}
		else {
			seqItem.put("[0x0008][0x0102]", "");
		}
		seqItem.put("[0x0008][0x0104]", description);
		return seqDb;
	}
	private boolean doSequenceMatching(Sequence qSeq, Sequence rSeq) {
		// no matching on sequence contents, every entry is returned
		return true;
	}
	
	/**
	 * Make a find response by copying the incoming top level data fields to a new message.
	 * @param qcf MessageItem source message
	 * @return MessageItem abstraction for the response message
	 */
	protected MessageItem makeFindMessageReply (MessageItem qcf) {
		
		MessageItem mf = new MessageItem();
		try {
			// The loop ends when getKeyAt throws past the last key. Only top-level 16-character
			// keys are copied, so nested sequence sub-keys are dropped.
			for(int i=0; ;i++) {
				String key =null;
				key = qcf.getKeyAt(i);
				if (key.length()==16) {
					mf.putValue(key, qcf.getValueAt(i));
				}
			}
		}
		catch(Exception e) {}
		return mf;
	}
	
	/**
	 * Whether the scheduled station name of the query is used for matching for this client.
	 * @param arguingEntity String calling AE
	 */
	private boolean dmwlClientMatchesStation(String arguingEntity) {

	    // A per-client setting overrides the global one, and station matching is off by default.
	    return NCaseUI.getBoolean("dmwl.client["+arguingEntity+"].matchStation", 
		        NCaseUI.getBoolean("dmwl.client.matchStation", false));
	}
	private boolean dmwlClientMatchesAE(String arguingEntity) {

	/* Special case - no AE matching for the WEB client */
		if ("WEBCLIENT".equals(arguingEntity)) {
			return false;
	    }
		// A per-client setting overrides the global one, and AE matching is on by default.
		return NCaseUI.getBoolean("dmwl.client["+arguingEntity+"].matchAE", 
		        NCaseUI.getBoolean("dmwl.client.matchAE", true));
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DicomWorklistService[");
		sb.append(serviceUID);sb.append("]");
		return(sb.toString());
	}
	/**
	 * NOT IMPLEMENTED
	 * @param msg DicomMessage with Query parameters
	 * @exception DicomException always, NSET is not supported
	 */
	public boolean dicomNSet(DicomMessage msg) throws DicomException {
		
		throw new DicomException("DicomWorklist does not support NSET");
	}

	public void sendFindRequest (int requestCount, 
			String patid, String patname, String accession, String studyID, String studyUID, 
			String modality, int worklistID, boolean isPrivate, Hashtable moreData) throws DicomException {
		
		/* Make C-FIND-RQ PDU */
		DicomMessage contextMessage = contexts[requestCount];
		MessageItem msg = new MessageItem();
		msg.addString("[0x0000][0x0002]", "1.2.840.10008.5.1.4.31");
		msg.addShort("[0x0000][0x0100]", 32);
		msg.addShort("[0x0000][0x0110]", 	1);
		msg.addShort("[0x0000][0x0700]", 	0);
		// 258 means a dataset follows the command. It is sent as its own PDV, right after this
		// one.
		msg.addShort("[0x0000][0x0800]", 258);
		DicomPDU cmd = new DicomPdvPDU(contextMessage.getCallingAE(), contextMessage.getCalledAE(), contextMessage.getPresentationId(), msg);
		
		if (getDebug()) {
			System.out.println("Worklist QUERY to "+contextMessage.getCalledAE()+" from "+contextMessage.getCallingAE()+" ="+contextMessage.getPresentationId());
			System.out.println("Worklist QUERY is.....\n"+msg.toString());
		}
		
		cmd.writePDU(stream);			/* send command */
		
		if (getDebug()==true) {
			System.out.println("OUT >>"+cmd.toString());
		}
		/* send message object */
		MessageItem dob = new MessageItem();
		if (moreData != null) {
			Enumeration enumKeys = moreData.keys();
			Enumeration enumVals = moreData.elements();
			try {
				// Keys and values are read in matching order from the same Hashtable. The loop
				// ends when nextElement throws once the entries run out.
				while (true) {
					String key = (String)enumKeys.nextElement();
					Object val = enumVals.nextElement();
					if (val instanceof byte[]) {
						dob.putValue(key,val);
					}
					else if (val instanceof String) {
						String data = (String)val;
						// An empty string, or the literal "null", is sent as a zero-length
						// element, which acts as a return key rather than a filter.
						if ((data.length()<1)||(data.equals("null"))) {
							dob.putValue(key,new byte[0]);
						}
						else {
							dob.addString(key,data);
						}						
					}

				}
			}
			catch (Exception e) {}
		}
		// A null patient ID, patient name, study UID or study ID is sent as an empty element. This
		// overrides any value for the same key in moreData, because these are written afterwards.
		if (patid!=null) {
			dob.addString("[0x0010][0x0020]", patid);
		}
		else {
			dob.putValue("[0x0010][0x0020]", new byte[0]);
		}
		if (patname!=null) {
			dob.addString("[0x0010][0x0010]",patname);
		}
		else {
			dob.putValue("[0x0010][0x0010]", new byte[0]);
		}
		// The level is always STUDY, even if moreData gave a different value.
		dob.addString("[0x0008][0x0052]","STUDY");
		if (studyUID!=null) {
			dob.addString("[0x0020][0x000d]",studyUID);
		}
		else {
			dob.putValue("[0x0020][0x000d]",new byte[0]);
		}
		if (studyID!=null) {
			dob.addString("[0x0020][0x0010]",studyID);
		}
		else {
			dob.putValue("[0x0020][0x0010]",new byte[0]);
		}
		DicomPDU pdu = new DicomPdvPDU(contextMessage.getCallingAE(), contextMessage.getCalledAE(), contextMessage.getPresentationId(), dob);
		pdu.data[5] = 2;
		pdu.writePDU(stream);
		
		if (getDebug()) {
			System.out.println("Worklist QUERY sent ok =\n"+dob.toString());
			System.out.println("OUT >>"+pdu.toString());
		}
	}

}
