package ncase.hl7;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import ncase.util.HL7Charsets;
import ncase.util.NCaseUI;

public class Hl7Message {

	// Global Message Segment Control Characters
	public static int		START_BLOCK		= 0x0B;
	public static int		CR				= 0x0D;
	public static int		END_BLOCK		= 0x1C;
	public static int		MAX_MESSAGE_SIZE	= 20*1024*1024; //20MB
	public String	segmentEnd		= "\r";
	public String	fieldEnd		= "|";
	public String	compEnd	     	= "^"; 
	public String	repeatChar		= "~"; 
	public String	escapeChar		= "\\";
	public String	subCompEnd		= "&";
	private boolean debug = false;

	// Message Segment Content
	private Vector segments = null;
	private Hashtable fields = null;
	private String	callingApp		= "PJ_SCU";
	private String	fromFacility	= "PJF";
	private String callingAE	    = "PJ_SCU";
	private String	calledApp		= "PJ_SCP";
	private String	toFacility		= "PJT";	
	private String calledAE			= "PJ_SCP";
	private String instancePath		= null;
	private String charSet			= NCaseUI.getDefaultCharset();

	/**
	  C'tor from input stream
	  **/
	public Hl7Message (Hl7Stream stream) throws SocketException, Hl7Exception {
	    // Peek at header
	    if ( !syncOnStartOfMessage(stream) ) {
	      NCaseUI.trace("Hl7Message", "init from Stream out of sync!", 3);
	      throw new Hl7Exception("Message stream is not synchronized");
	    }

	    // Read rest of message
	    byte[] buff = null;
		int nbytes = 0;
		while(true) {
			if(nbytes >= MAX_MESSAGE_SIZE) throw new Hl7Exception("Hl7Message max message size");
	        int n = stream.getBytesAvailable();
			if(nbytes+n > MAX_MESSAGE_SIZE) { // will read more than max!
				throw new Hl7Exception("Hl7Message max message size");
			}
			else if(n >= 0) { // data ready
				if(n == 0) n++;  // avoid zero-length read
				byte[] block = new byte[n];
				n = stream.read(block);
				if(n < 0) { // No more
					throw new Hl7Exception("Hl7Message eof");
				}
				else if(n == 0) continue;
				for(int i=(buff == null) ? 0 : -1; i<n-1; ++i) {
					if((i < 0 ? buff[nbytes-1] : block[i]) == END_BLOCK) {
						if(block[i+1] != CR) {
							NCaseUI.trace("Hl7Message", "End Block in Message?", 3);
						}
						else {
							byte[] tmp = null;
							if(buff == null) { 
								if(i+2 == block.length) tmp=block;
								else {
									tmp = new byte[i+2];
									System.arraycopy(block, 0, tmp, nbytes, i+2); 
								}
							}
							else {
								tmp = new byte[buff.length+i+2];
								System.arraycopy(buff, 0, tmp, 0, buff.length);
								System.arraycopy(block, 0, tmp, nbytes, i+2); 
							}
							buff = tmp;
							nbytes += (i+2);
							if(i+2 < block.length) stream.pushBack(block, i+2, block.length-(i+2));
							parseMessage(buff,0,nbytes); // Throws Exception
							callingApp = getString("MSH", 3);
							fromFacility = getString("MSH", 4);
							setCallingAE(fromFacility + "+" + callingApp);
							calledApp = getString("MSH", 5);
							toFacility = getString("MSH", 6);
							setCalledAE(toFacility + "+" + calledApp);
							return;
						}
					}
				}
				if(buff == null) { 
					if(n == block.length)
						buff=block;
					else {
						buff = new byte[n];
						System.arraycopy(block, 0, buff, 0, n);
					}
				}
				else {
					byte[] tmp = new byte[buff.length+n];
					System.arraycopy(buff, 0, tmp, 0, buff.length);
					buff = tmp;
					System.arraycopy(block, 0, buff, nbytes, n); 
				}
				nbytes += n;
			}
			else if(n < 0) throw new Hl7Exception("Hl7Message eof");
		}
	}
	/**
	  C'tor
	  **/
	public Hl7Message () {
		this("");
	}
	/**
	  C'tor
	  **/
	public Hl7Message (String prefix) {
		fields = new Hashtable();
		segments = new Vector();	

		// ensure our default communicants
		addSegment("MSH", 
			new String[] {getEncodingCharacters(), getSendingApplication(), 
			getSendingFacility(), getReceivingApplication(), getReceivingFacility(), 
			getDateTimeNow(), "", prefix});
	} 
	/**
	  C'tor 
	  **/
	public Hl7Message(byte[] message) throws Hl7Exception {
		this(message, false);
	}
	/**
	  C'tor 
	  **/
	public Hl7Message (byte[] message, boolean debug) throws Hl7Exception {
		this.debug = debug;

		fields = new Hashtable();
		segments = new Vector();
		parseMessage(message, 0, message.length);
	}
	/**
	  C'tor
	  **/
	public Hl7Message (String message, boolean debug) throws Hl7Exception {
		this.debug = debug;
		fields = new Hashtable();
		segments = new Vector();	
		message = removeMLLP(message);
		parseMessage(message);
		charSet = getHl7CharSet(getSegment(0), false);
	}
	/**
	  C'tor
	  **/
	public Hl7Message (File file) throws Hl7Exception {
		fields = new Hashtable();
		segments = new Vector();	
		byte[] buff = null;

		try 
		{
			FileInputStream pin = new FileInputStream(file);
			buff = new byte[pin.available()];
			pin.read( buff );
			pin.close();
			instancePath = file.getPath();
		}
		catch(Exception e) {
			throw new Hl7Exception("Hl7Message init(File): "+e);
		}

		// Parse message
		if ( buff != null && buff.length > 0 ) {
			parseMessage(buff, 0, buff.length);
		}
		else
			throw new Hl7Exception("Hl7Message init(File): Empty");
	}

	/**
	  Return byte array containing the HL7 message bytes, optionally adding MLLP

	  @param addMLLP  Adds Minimum Lower Level Protocol bytes
	  @return Hl7 encapsulated in byte array
	  **/
	public byte[] serialize (boolean addMLLP) throws Hl7Exception {
		byte[] pkt = null;
		String record = null;
		int i, j = 0;
		if(debug)
			System.out.println("Hl7Message serialize using charset="+charSet);
		try
		{
			byte[] segEnd = segmentEnd.getBytes(charSet);
			int l = segEnd.length;
			int messageLength = 0;
			for (i=0; i<segments.size(); i++)
			{
				// Build segment record
				record = (String)segments.elementAt(i);
				byte[] segment = record.getBytes(charSet);
				messageLength += segment.length + l;
			}

			if (addMLLP) {
				byte[] s = "\u000b".getBytes(charSet);  // 1 byte
				byte[] e = "\u001C\r".getBytes(charSet); // 2 bytes
				pkt = new byte[messageLength + s.length + e.length]; 
				System.arraycopy(s, 0, pkt, 0, s.length);
				System.arraycopy(e, 0, pkt, pkt.length-e.length, e.length);
				j = s.length;
			}
			else {
				pkt = new byte[messageLength]; 
				j = 0;
			}

			for (i=0; i<segments.size(); i++)
			{
				// Build segment record
				record = (String)segments.elementAt(i);
				byte[] segment = record.getBytes(charSet);
				System.arraycopy(segment, 0, pkt, j, segment.length);
				j += segment.length;

				// Append segment end char
				System.arraycopy(segEnd, 0, pkt, j, l);
				j+=l;
			}
			if(debug)
				System.out.println("Hl7Message serialized as <"+pkt.length+">");
			return pkt;
		}
	   	catch (UnsupportedEncodingException e)
		{
			throw new Hl7Exception("Serialize with unsupported charset["+charSet+"]:"+e);
		}
	}

	public void flush (String filename) throws IOException, Hl7Exception {
		byte[] pkt = serialize(false);
		FileOutputStream s = new FileOutputStream(filename);
		s.write(pkt);
		s.flush();
		s.close();
		instancePath = filename;
	}

	/**
	  Return the path to the instance of HL7 loaded in this file. 
	  Returns null if the message was neither loaded from nor flushed to a file.

	  @return Path to HL7 file
	  **/
	public String getInstancePath () {
		return instancePath;
	}

	/**
	  Return the string value of the first repetition of a field within
	  the first occurrence of a segment.

	  @param  seg     HL7 segment identifier
	  @param  idx     1-based field index
	  **/
	public String getString (String seg, int idx) {
		return getString(0, seg, idx, 0);
	}
	public String getString (int rep, String seg, int idx) {
		return getString(rep, seg, idx, 0);
	}
	/**
	  Return the field value, including all repetitions
	  **/
	public String getFieldValue (int rep, String seg, int idx) {
		String[][] fvals = null;
		Object o = fields.get(seg+"["+rep+"]");
		if (o == null) return "";
		else {
			fvals = (String[][])o;
		}
		// Determine 0-based index into field set array
		if (seg.equals("MSH")) {	
			if (idx == 1) 
				return fieldEnd;
			if (idx > 0) 
				idx--;
		}

		if (idx < 0 || idx >=  fvals.length) 
			return "";
		String[] flds = fvals[idx];
		String val = "";
		for (int i=0; i<flds.length; i++){
			if (i > 0)
				val += repeatChar;
			val += flds[i];
		}
		return val;
	}
	/**
	  Return the string value for the parameter. Parameter is represented
	  as: SEG.99, where SEG is the segment name and 99 is the 1-based
	  field number.

	  @param  parm   HL7 field reference
	  **/
	public String getString (String parm) {
		String seg = null;
		String fld = null;
		int i = parm.indexOf(".");
		try 
		{
			seg = parm.substring(0, i);
			if (!containsSegment(seg))
				return null;
			fld = parm.substring(i+1);
			return getString(seg, Integer.parseInt(fld));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	  Return string value of first repetition for the segment and field.

	  @param  seg     HL7 segment identifier
	  @parm	  idx     1-based field index
	  **/
	public String getString (String seg, int idx, int iComp) {
		return getString(0, seg, idx, iComp);
	}

	/**
	  String value of specific repetition of field within a segment
	  If repetition value unavailable, returns an empty string

	  @param  rep     Nth repetition, zero is first
	  @param  seg     HL7 segment identifier
	  @parm	  idx     1-based field index
	  **/
	public String getString (int rep, String seg, int idx, int iComp){
		String[][] fvals = null;
		Object o = fields.get(seg+"["+rep+"]");
		if (o == null) return "";
		else {
			fvals = (String[][])o;
		}
		// Determine 0-based index into field set array
		if (seg.equals("MSH")) {	
			if (idx == 1) 
				return fieldEnd;
			if (idx > 0) 
				idx--;
		}

		if (idx >=  fvals.length)
			return "";

		String[] flds = fvals[idx];
		if (iComp >= flds.length)
			return "";

		String val = flds[iComp];
		if ("\"\"".equals(val)) //Empty field 
			val = "";
		return val;
	}
	/**
	  Return the component of a field within a segment

	  @param  seg     HL7 segment identifier
	  @parm	  idx     1-based field index
	  @param  iComp   0-based field repetition index
	  @param  icomp   0-based component index
	  **/
	public String getComponent (String seg, int idx, int iComp, int icomp) {
		return getComponent(0, seg, idx, iComp, icomp); 
	}
	/**
	  Return the component of a field within a segment

	  @param  rep     0-based repetition index
	  @param  seg     HL7 segment identifier
	  @parm	  idx     1-based field index
	  @param  iComp   0-based field repetition index
	  @param  icomp   0-based component index
	  **/
	public String getComponent (int rep, String seg, int idx, int iComp, int icomp) {
		String val = getString(rep, seg, idx, iComp);
		Hl7Tokenizer tok = new Hl7Tokenizer(val, compEnd, escapeChar);
		if (icomp >= tok.countTokens())
			return "";
		val = "";
		for (int i=0; i<=icomp; i++)
			val = tok.nextToken();
		if ("\"\"".equals(val)) //Empty field 
			val = "";
		return val;
	}
	/**
	  True if the message contains any segment of the given name

	  @param  seg   HL7 segment identifier
	  **/
	public boolean containsSegment (String seg) {
		Object o = fields.get(seg+"[0]");
		return (o != null);
	}
	/**
	  Add/append a new segment to this HL7 message. Does not replace existing segments

	  @param seg     HL7 segment name
	  @param flds    array of field values
	  **/
	public void addSegment (String seg, String[] flds) {
		addSegment(seg, flds, -1);
	}
	/**
	  Add/insert a new segment to this HL7 message. Does not replace existing segments

	  @param seg     HL7 segment name
	  @param flds    array of field values for this segement
	  @param i       Seg index where to insert this segment (0 for first segment). -1 appends to end.
	  **/
	public void addSegment (String seg, String[] flds, int i) {
		String[][] vals = new String[flds.length+1][]; //Index starts at 1, so add 1 to length
		for (int k=0; k<vals.length; k++){
			String[] a = new String[1];
			if (k == 0)
				a[0] = seg;
			else
				a[0] = flds[k-1];
			vals[k] = a;
		}
		addSegment(seg, vals, i);
	}
	/**
	  Add/append a new segment to this HL7 message. Does not replace existing segments

	  @param seg     HL7 segment name
	  @param flds    2D array of field reps
	  **/
	public void addSegment (String seg, String[][] flds) {
		addSegment(seg, flds, -1);
	}

	/**
	  Add/insert a new segment to this HL7 message. Does not replace existing segments

	  @param seg     HL7 segment name
	  @param flds    2D array of field reps
	  @param i       Seg index where to insert this segment (0 for first segment). -1 appends to end.
	  **/
	public void addSegment (String seg, String[][] flds, int i) {
		String record = makeSegment(seg, flds);
		if (i < 0 || i >= segments.size())
			i = segments.size();
		segments.insertElementAt(record, i);
		int rep = countSegmentRepeats(seg, i);
		for (int k=getSegmentRepeatCount(seg)-1; k>=rep; k--) {
			Object prev = fields.get(seg+"["+(k-1)+"]");
			if (prev != null)
				fields.put(seg+"["+k+"]", prev);
			else
				fields.remove(seg+"["+k+"]");
		}
		fields.put(seg+"["+(rep-1)+"]", flds);
	}
	/**
	  Count segments in message
	  **/
	public int getSegmentCount (){
		return segments.size();
	}
	/**
	  Return the Nth segment of this HL7 Msssage. 
	  @param  i   Zero-based segment index. Value of zero is first segment.

	  @return String representation of segment or null if out of bounds
	  **/
	public String getSegment (int i) {
		if (i >= 0 && i < segments.size()) 
			return (String)segments.elementAt(i);
		else
			return null;
	}
	/**
	  Return the number of fields within the segment at offset i
	  @param  i   0-based segment index. Value of zero is first segment.
	  @return Number of fields within segment[i] or zero if out of bounds
	  **/
	public int getFieldCount (int i) {
		String[][] flds = null;
		int rep = 0;
		String seg = null;
		Object o = null;

		if (i < 0 || i >= segments.size())
			return 0;
		seg = (String)segments.elementAt(i); 
		seg = getSegmentName(seg);
		// Return the NthRepetition of this segment
		rep = countSegmentRepeats(seg, i-1);
		o = fields.get(seg+"["+rep+"]");
		if (o == null) return 0;
		else {
			flds = (String[][])o;
		}
		if (seg.equals("MSH")) {
			return flds.length+1;
		}
		else {
			return flds.length;
		}
	}
	/**
	  Return the field value of the field at offset j within the segment
	  at offset i
	  @param  i   0-based segment index. Value of zero is first segment.
	  @param  j   0-based field index, 0 is segment name. 
	  **/
	public String getFieldValue (int i, int j) {
		String val = "";
		String[][] flds = null;
		int rep = 0;
		String seg = null;
		Object o = null;

		if (i < 0 || i >= segments.size())
			return "";
		seg = (String)segments.elementAt(i); 
		seg = getSegmentName(seg);
		// Return the NthRepetition of this segment
		rep = countSegmentRepeats(seg, i-1);
		o = fields.get(seg+"["+rep+"]");
		if (o == null) return "";
		else {
			flds = (String[][])o;
		}
		if (seg.equals("MSH")) {	
			if (j == 1) 
				return fieldEnd;
			if (j > 0) 
				j--;
		}

		if (j < 0 || j >= flds.length) 
			return "";
		String[] a = flds[j];
		for (int k=0; k<a.length; k++){
			if (k > 0)
				val += repeatChar;
			val += a[k];
		}
		return val;
	}
	public void putValue (String seg, int idx, String val) {
		String[][] fvals = null;
		Object o = fields.get(seg+"[0]");
		if (o == null) {
			NCaseUI.trace("Hl7Message", 
				"putValue<"+seg+"."+idx+"="+val+"> No such segment", 2);
				return;
		}
		else {
			fvals = (String[][])o;
		}
		// Determine 0-based index into field set array
		if (seg.equals("MSH")) {	
			if (idx == 1) {
				NCaseUI.trace("Hl7Message", 
					"putValue<"+seg+"."+idx+"="+val+"> Not allowed to replace field end char", 2);
				return;
			}
			else if (idx > 0) 
				idx--;
		}
		String[][] v = null;
		if (idx >= fvals.length) { 
			v = new String[idx+1][];
			System.arraycopy(fvals, 0, v, 0, fvals.length); 
			for (int i=fvals.length; i<v.length; i++) {
				String[] a = new String[1];
				if(i == v.length-1) 
					a[0] = val;
				else
					a[0] = "";
				v[i] = a;
			}
		}
		else {
			v = fvals;
			String[] a = new String[1]; // single val set
			a[0] = val;
			v[idx] = a;
		}
		fields.put(seg+"[0]", v);
		updateSegment(seg, v);
	}
	/**
	  Update segment with new values
	  **/
	protected void updateSegment (String seg, String[][] vals) {
		String record = makeSegment(seg, vals);
		boolean isUpdated = false;
		for (int i=0; i<segments.size(); i++){
			String s = (String)segments.elementAt(i);
			if (s.startsWith(seg)) {
				isUpdated = true;
				segments.setElementAt(record, i);
				break;
			}
		}
		if (!isUpdated)
			NCaseUI.trace("Hl7Message", 
				"updateSegment["+seg+"]"+" Does not exist", 2);	
	}
	/**
	  Count the segments starting with the given name, up to and including
	  the segment at index seg_i.
	  @param seg    Segment name (HL7 message)
	  @param seg_i  0-based index of the last segment to consider
	  @return Number of matching segments
	  **/
	protected int countSegmentRepeats (String seg, int seg_i) {
		int count = 0;
		for (int i=0; i<=seg_i; i++) {
			if (i >= segments.size())
				break;
			String s = (String)segments.elementAt(i);
			if (s.startsWith(seg)) {
				count++;
			}
		}
		return count;
	}
	/**
	  Returns count of segments with the given name within this message
	  @param seg    Segment name
	  @return Number of occurances
	  **/
	public int getSegmentRepeatCount (String seg) {
		return countSegmentRepeats(seg, segments.size()-1);
	}
	/**
	  Returns the number of occurances of the 'fld' index within the
	  'rep' segment repetition of 'seg'.

	  @param seg name of segment to count in
	  @param rep zero-based segment repetition index
	  @param fld 1 based field index
	  **/
	public int getFieldRepeatCount (String seg, int rep, int fld) {
		String[][] fvals = null;
		Object o = fields.get(seg+"["+rep+"]");
		if (o == null) return 0;
		else {
			fvals = (String[][])o;
		}
		if (seg.equals("MSH")) 
		{	// MSH-1 is the field separator itself
			if (fld == 1)
				return 1;
			if (fld > 0)
				fld--;
		}

		if (fld < 0 || fld >= fvals.length)
			return 0;
		String[] flds = fvals[fld];
		return flds.length;
	}
	/**
	  Returns the number of occurances of a segment within the Observation Request (OBR) 
	  segment repetition.

	  @param obrIdx   zero-based index of observation <code>(i-th OBR)</code>
	  @param segName  name of segment <code>(OBX,NTE)</code>
	  @return      segment repetitions within this observation
	  **/
	public int getObservationSegmentCount (int obrIdx, String segName) {
		String s;
		int obrIndex = -1;
		int segCount = 0;
		for (int i=0; i<segments.size(); i++){
			s = (String)segments.elementAt(i);
			if (s.startsWith("OBR")) {
				obrIndex++;
				if (obrIndex > obrIdx)
					break;
				continue;
			}
			if (s.startsWith(segName) && obrIndex == obrIdx)
				segCount++;
		}
		return segCount;
	}
	/**
	  Format string representation of segment record for HL7 
	  Assigns field delimiter char to each valued field.

	  @return HL7 string representation of this segment
	  **/
	protected String makeSegment (String seg, String[][] flds){
		String record = "";
		for (int i=0; i<flds.length; i++){
			String[] a = flds[i];
			String s = "";
			for (int k=0; k<a.length; k++){
				if (k > 0)
					s += repeatChar;
				s += a[k];
			}
			if (i > 0)
				record += fieldEnd;
			record += s;
		}
		if (record.length() > 0)
			record += fieldEnd;
		return record;
	}
	/**
	  Return the message type (MSH-9, first component)
	  @return Message type or an empty string
	  **/
	public String getMessageType() {
		return getComponent("MSH", 9, 0, 0);
	}
	/**
	  Return the message event type (MSH-9, second component)
	  @return Event type or an empty string
	  **/
	public String getEventType() {
		return getComponent("MSH", 9, 0, 1);
	}
	/**
	  Return the message Class with an effort towards normalization
	  @return Valid message class.
	  **/
	public String getMessageClass() {
		return getMessageType() + "^" + getEventType();
	}
	/**
	  Return the message identifier
	  @return message identifier or an empty string
	  **/
	public String getMessageId() {
		return getString("MSH", 10);
	}
	/**
	  Return the ISO encoded date of this HL7 message
	  @return Date in ISO format
	  **/
	public String getMessageDate() {
		String s = getString("MSH", 7);
		if (s.length() > 8)
			s = s.substring(0, 8);
		else if(s.length() == 0)
			s = "0";
		return s; 
	}
	/**
	  Return the time part (I.E. HHMMSS) of this HL7 message's date/time
	  @return Time part or "0"
	  **/
	public String getMessageTime () {
		String s = getString("MSH", 7);
		if (s.length() > 8)
			s = s.substring(8);
		else
			s = "0";
		return s;
	}

	/**
	  Read the first byte of the stream. If it is not a start block, skip
	  the rest of the current message up to an end block followed by a
	  Carriage Return.

	  @param  sock   stream to read
	  @return true if message header noted at start of stream, false otherwise.
	  **/
	private boolean syncOnStartOfMessage (Hl7Stream sock) throws Hl7Exception {
		int nbytes = 0;
		byte[] b = new byte[1];

		try 
		{
			int cc = 0;
			int lastCC = 0;
			while (cc != CR || lastCC != END_BLOCK)
			{
				int n = sock.read(b);
				if ( n < 0 )
				{
					throw (new IOException("Hl7Message EOF"));
				}
				if ( n == 0 )
					continue;
				++nbytes;
				// Check char
				lastCC = cc;
				cc = b[0] & 0xff;
				if ( nbytes == 1 && cc == START_BLOCK )
					break;
			}
		} 
		catch (Exception io) {
			// Problem in read 
			throw (new Hl7Exception("Hl7Message - read start block@"+nbytes+" :"+io));
		} 
		return ( nbytes == 1 );
	}
	/**
		Parse the given HL7 message into fields

		@param  data 
		@param  offset within byte array
		@param  len Number of valid bytes
		@exception Hl7Exception data empty or not HL7 format
	**/
	private void parseMessage (byte[] data, int offset, int len) throws Hl7Exception { 
		String message;
		if(data == null || len < 1) throw new Hl7Exception("Empty Message");
		charSet = getHl7CharSet(data, offset, len);
	    try {
			if(debug)
				System.out.println("Hl7Message parseMessage using charset="+charSet);
			message = new String(data, offset, len, charSet).trim();
	    }
	    catch(UnsupportedEncodingException e) {
			NCaseUI.trace("Hl7Message", "parseMessage unsupported charset="+charSet+":"+e, 2);
			message = new String(data, offset, len).trim();
	    }
		if(debug)
          NCaseUI.trace("Hl7Message", "parseMessage input="+message, 99);	
		parseMessage(message);
	}
	private void parseMessage (String message) throws Hl7Exception { 
		if (message == null || message.length() < 9) 
		{ //MSH|^~\& = 9
			throw new Hl7Exception("Incomplete Message<"+message+">");
		} 
		else if (!message.startsWith("MSH")) 
		{
			throw new Hl7Exception("Message without MSH hdr<"+message+">");
		}
		fieldEnd = message.substring(3, 4);
		if(!"|".equals(fieldEnd))
			NCaseUI.trace("Hl7Message", "parseMessage<"+message+"> Unexpected Field Separator="+fieldEnd, 3);

		//Verify encoding otherwise throw exception 
		if(message.indexOf(fieldEnd, 4) != 8) {
			throw new Hl7Exception("Message control chars<"+message+">");
		}
		else if(!message.startsWith("MSH|^~\\&|")) {
			// non-standard encoding chars
		  if(debug)
	        NCaseUI.trace("Hl7Message", "parseMessage<"+message.substring(0,9)+"> is Non-standard encoding", 99);
			compEnd = message.substring(4, 5);
			repeatChar = message.substring(5, 6);
			escapeChar = message.substring(6, 7);
			subCompEnd = message.substring(7, 8);
		}
		if(!"\\".equals(escapeChar))
	      if(debug)
			NCaseUI.trace("Hl7Message", "parseMessage convert non-standard Escape="+escapeChar, 99);

		// Find number and designate the name of segments by occurance and order
		Hl7Tokenizer tok = new Hl7Tokenizer(message, segmentEnd, escapeChar);
		int nseg = tok.countTokens();
		segments = new Vector();
		for (int i=0; i<nseg; i++) {
			String l = tok.nextToken();
			if(l.trim().length() < 1) continue; //skip
			segments.addElement(l);
		}
		fields = new Hashtable();	
		int ns = segments.size();
		if(debug)
			NCaseUI.trace("Hl7Message", "parseMessage found segments="+ns, 99);
		for (int i=0; i<ns; i++){
			String l = (String)segments.elementAt(i);
			if(l.length() < 4) {
				NCaseUI.trace("Hl7Message", "parseMessage short segment="+l, 3);
				continue;
			}
			String seg = getSegmentName(l);
			tok = new Hl7Tokenizer(l, fieldEnd, escapeChar);
			int nfld = tok.countTokens();
			Vector v = new Vector();
			for (int j=0; j<nfld; j++){
				String s = tok.nextToken();
				v.addElement(s);
			}
			// add segment repetitions
			String[][] rep = splitRepeatedFields(seg, v);
			int rep_i = countSegmentRepeats(seg, i);
			fields.put(seg+"["+(rep_i-1)+"]", rep);
			if(debug)
				System.out.println("\tHL7Message segment["+seg+"."+(rep_i-1)+"]="+rep.length+" Fields");
		}
	}// eof-parseMessage
	
	static public String removeMLLP(String message) {
		if (message == null || message.trim().length() < 1) 
			return message;
		int i = message.indexOf("MSH");
		if(i < 0 || i > 2) { 
			NCaseUI.trace("Hl7Message", "removeMLLP: not HL7["
				+i+"]: "+message, 3);
		}
		else if(message.endsWith("\u001C\r")) {
			return message.substring(i, message.length()-2); 
		}
		else if(i > 0) return message.substring(i); 		
		return message;
	}
	static private String getHl7CharSet(byte[] data, int offset, int length) {
		int i = -1;
	    for(int nl=offset; nl<data.length; ++nl) {
			if(data[nl] == 0x0D) {
       			i = nl;
				break;
	    	}
		}
		if(i < 0) return NCaseUI.getDefaultCharset();
		return getHl7CharSet(new String(data, offset, i - offset), false);
	}
	/**
	@param message Must be one segment only, preferably MSH
	**/
	static private String getHl7CharSet(String message, boolean remoteLabel) {
		if (message.length() < 4) 
			return NCaseUI.getDefaultCharset();
		else if (!message.startsWith("MSH")) 
			return NCaseUI.getDefaultCharset();
		String fieldEnd = message.substring(3, 4);
		//Verify encoding otherwise return default charset
		if(message.indexOf(fieldEnd, 4) != 8) {
			return NCaseUI.getDefaultCharset();
		}
		String escapeChar = "\\"; // default
		if(!message.startsWith("MSH|^~\\&|")) {
			// non-standard encoding chars
			escapeChar = message.substring(6, 7);
		}

		// Find charset att 18
		int i;
		Hl7Tokenizer tok = new Hl7Tokenizer(message, fieldEnd, escapeChar);
		int nfld = tok.countTokens();
		String hl7charset = null;

		// Default caller field set
		if(nfld >= 6) {
			String x = tok.nextToken(); 
			x = tok.nextToken(); 
			String sendingApplication = tok.nextToken();
		    String sendingFacility = tok.nextToken();
		    String receivingApplication = tok.nextToken();
		    String receivingFacility = tok.nextToken();
			if(remoteLabel)
		   	  hl7charset = NCaseUI.getString("hl7charset["+receivingFacility+"+"+receivingApplication+"]");
			else
		   	  hl7charset = NCaseUI.getString("hl7charset["+sendingFacility+"+"+sendingApplication+"]");
			if(nfld >= 18) {
				for(i=0; i<11; ++i) {
					tok.nextToken();
				}
				String s = tok.nextToken();
				if(s.length() > 0) hl7charset = HL7Charsets.getCanonicalName(s);
			}
		}

		if(hl7charset == null)
			hl7charset = NCaseUI.getDefaultCharset();
		return hl7charset;
	}

    static public byte[] serialize(String string) {
		String str = string;
	    // use the MSH segment to determine the charset
        int i = str.indexOf("MSH|");
        if(i > 0) str = str.substring(i);
	    i = str.indexOf("\r");
	    if(i > 0) str = str.substring(0,i);
	    String charset = getHl7CharSet(str, true);
	    return serialize(string, charset);
    }
	static public byte[] serialize(String string, String charset) {
		try {
			return string.getBytes(charset);
		}
		catch(UnsupportedEncodingException e) {
	    	NCaseUI.trace("Hl7Message", "serialize with charset="+charset+":"+e, 2);
			return string.getBytes();
		}
    }
	private String[][] splitRepeatedFields(String segId, Vector v) {
		String[][] fvals = new String[v.size()][];
		int iEndSetFlds = 1;
		if (segId.equals("MSH"))
			iEndSetFlds++; // MSH Fields 1,2 are protected
		for (int j=0; j<iEndSetFlds && j<fvals.length; j++){
			String[] a = new String[1]; // single val set
			a[0] = (String)v.elementAt(j);
			fvals[j] = a;
		}
		for (int j=iEndSetFlds; j<fvals.length; j++){
			String s = (String)v.elementAt(j);
			if (s.length() == 0) 
			{
				String[] a = new String[1]; // single val set
				a[0] = "";
				fvals[j] = a;
				continue;
			}
			//Else split any repetitions
			Vector b = new Vector(); 
			Hl7Tokenizer tok = new Hl7Tokenizer(s, repeatChar, escapeChar);
			int n = tok.countTokens();
			for (int k=0; k<n; k++){
				s = tok.nextToken();
				b.addElement(s);
			}
			String[] a = new String[b.size()];
			for (int k=0; k<a.length; k++){
				a[k] = (String)b.elementAt(k);
			}
			fvals[j] = a;
		}// eof-for 
		return fvals; 
	}
	// Use the HL7 control segement characters to construct encoding string
	public String getEncodingCharacters () {
		return compEnd+repeatChar+escapeChar+subCompEnd;
	}
	// MSH segement identifiers
	public String getSendingApplication () {
		return callingApp;
	}
	public String getCallingAE () {
		if(callingAE == null) return callingAE;
		if(callingAE.length() > 16) return callingAE.substring(0,16);
		return callingAE;
	}
	//@return Tag for identifying calling service
	public String getCallingFacApp () {
		return getSendingFacility() + "+" + getSendingApplication();
	}
	public void setSendingApplication (String application) {
		callingApp = application;
		putValue("MSH", 3, callingApp);
	}
	public void setCallingAE (String ae) {
		callingAE = ae;
	}
	public String getSendingFacility () {
		return fromFacility;
	}
	public void setSendingFacility (String facility) {
		fromFacility = facility;
		putValue("MSH", 4, fromFacility);
	}
	public String getReceivingApplication () {
		return calledApp;
	}
	public void setReceivingApplication (String application) {
		calledApp = application;
		putValue("MSH", 5, calledApp);
	}
	public String getReceivingFacility () {
		return toFacility;
	}
	public void setReceivingFacility (String facility) {
		toFacility = facility;
		putValue("MSH", 6, toFacility);
	}
	public String getCalledAE () {
		if(calledAE == null) return calledAE;
		if(calledAE.length() > 16) return calledAE.substring(0,16);
		return calledAE;
	}
	public void setCalledAE (String ae) {
	   calledAE = ae;
	}
	// Generic field parser
	public String getField (String segment, int i){
		int curr = 0;
		String field = "";
		int j = 0;
		for (j=0; j<segment.length(); ){
			int start = j;
			j = segment.indexOf(fieldEnd, j);
			if (j < 0)
				j = segment.length();
			if (curr == i) {
				if (j == start)
					field = "";
				else
					field = segment.substring(start, j);
				break;
			}
			curr++;
			j++; // Bypass field terminator char
		}
		return field; 
	}
	public String getDateTimeNow (){
		Date d = new Date(System.currentTimeMillis());
		return NCaseUI.getNormalizedDate(d);
	}
	public String toString() {
		return "HL7 Message<"+ getMessageType()+","+getEventType()+","+getMessageId()+","+listSegmentNames()+","+instancePath+">";
	}
	public String getMessage (){
		try {
		  return new String(serialize(false), charSet);
		}
	    catch(Exception e) {
		   e.printStackTrace();
		   return null;
		}
	}
	public String getVersion (){
		return getString("MSH", 12);
	}
	/**
	@return CSV of segment names
	*/
	protected String listSegmentNames(){
		String s;
		String segCSV = "";
		int i = 0;
		int n = segments.size();
		try {
			// Ends when reading past the last segment
			while(true) {
				int j = 0;
				s = (String)segments.elementAt(i++);
				s = getSegmentName(s);
				j = i;
				while(j < n && s.equals(getSegmentName((String)segments.elementAt(j))))
					j++;
				if(segCSV.length() > 0) segCSV += ",";
				segCSV = segCSV + s+"["+(j-i+1)+"]";
				i = j;
			}
		}
		catch(Exception e) {
		}
		return segCSV;
	}
	/**
	@return true if found one of them
	*/
	public boolean deleteSegment (String seg) {
		boolean flgfnd = false;
		for(int j=segments.size()-1; j >= 0; --j) {
			String l = (String)segments.elementAt(j);
			if(getSegmentName(l).equals(seg)) {
				fields.remove(seg+"["+(countSegmentRepeats(seg, j)-1)+"]");
				segments.removeElementAt(j);
				flgfnd = true;
			}
		}
		return flgfnd;
	}
static public String fixHL7Data(byte[] data) throws UnsupportedEncodingException {
	int i;
    String msgOut = "";
	String charset = getHl7CharSet(data, 0, data.length);
	String rawmsg = new String(data, 0, data.length, charset);
	while((i = rawmsg.indexOf("MSH|")) >= 0) { // preserve any prefixed or suffixed chars
		int j = rawmsg.indexOf("MSH|", i+4);
		String s;
		if(j > i) {
			s = rawmsg.substring(i, j);
			rawmsg = rawmsg.substring(j); // may now find 2nd msg
		}
		else {
			s = rawmsg.substring(i); // wipe rawmsg after
			rawmsg = "";     //no more
		}
		msgOut += (char)0x0B + s;
		if(!msgOut.endsWith("\u001C\r")) { // add termination
			msgOut += "\u001C\r";
		}
	} 
	return msgOut;
}

	public String getSegmentName(String segment) {
		if(segment == null) return null;
	    int i = segment.indexOf(fieldEnd);
		if(i >= 0) 
	    	return segment.substring(0,i);
		else if(segment.length() > 3)
			return segment.substring(0,3);
		else
			return segment;
	}
	public String getCharset() {
	   return charSet;
	}
	public void setCharset(String set) {
	   charSet = set;
	}
	public void dispose() {
		try { segments.clear(); }
		catch(Exception e) { }
		segments = null;
		try { fields.clear(); }
		catch(Exception e) { }
		fields = null;
		instancePath = null;
	}
} //eof-class-Hl7Message
