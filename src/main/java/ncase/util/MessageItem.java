package ncase.util;

import com.jaltetia.client.swing.tagsubstitution.rules.SubstitutionRule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import ncase.swing.BasicListModel;

/**
 *  An object representation of a DICOM data element stream. The data stream may be built
 *  from a byte stream or gathered from individual elements, and handles
 *  both Big and Little Endian encoding and Implicit or Explicit VR coding.
 *  Elements can be read from and written to the stream.
 */
public class MessageItem implements Serializable,KvpStore {
    private  boolean debug;
    /**
     * keys, values and types are parallel lists. Entry i of each describes one element, so every
     * insert, replace or removal must touch all three at the same index, and set must hold the
     * same key/value pairs. Top-level keys are 16 characters in the form "[0xgggg][0xeeee]".
     * Longer keys are entries decoded from sequence items, written as tag[n].key, and they are
     * skipped when sizing or writing.
     */
    private Vector keys;
    private Vector values;
    private Vector types;
    private Hdr set;
    private boolean bigEndian;
    private boolean explicitVR;
    private boolean unlimitedSQLength;
    private boolean modifiedStream=false;
    private boolean changedStream=false;
    private boolean isPartial=false;
    /**
     * Track the group being parsed, so a stored group length can be checked against the bytes
     * actually read. -1 means no group, or no stated length yet.
     */
    private int inGroup;
    private int groupStart;
    private int groupLength;
    private long instanceTime=System.currentTimeMillis();
    private boolean imageHasUnlimitedLength;
    /**
     * Character set value, from [0x0008][0x0005] during parsing or from setCharSet. addString
     * falls back to ISO8859_1 when getCharset gives null.
     */
    private String charsets=null;
    private boolean reportedBadVR=false;
    private String containingSyntax =null;

    /**
     *  Create an implicit default system MessageItem. The MessageItem will be
     *  initialsed by adding dicom objects into the stream using the addElement method.
     */
    public MessageItem () {
        this(false,false);
    }

    /**
     *  Create an MessageItem of given track. The MessageItem will be initialsed
     *  by adding dicom objects into the stream using the addElement method.
     */
    public MessageItem (boolean explicit, boolean bigEndian) {
        this.explicitVR=explicit;
        this.bigEndian=bigEndian;
        set = new Hdr();
        keys = new Vector();
        values = new Vector();
        types = new Vector();
    }

    /**
     * The lists and Hdr are used as given, not copied, so this item shares them with the caller.
     * The encoding flags stay false and the group fields stay 0.
     */
    protected MessageItem(Hdr set,Vector keys,Vector values,Vector types) {
        this.set=set;
        this.keys=keys;
        this.values=values;
        this.types=types;
    }
    /**
     * Rebuilds types from the dictionary for each key. The loop ends on a null key, or when
     * elementAt runs past the end and throws into the empty catch.
     */
    protected MessageItem(Hdr set,Vector keys,Vector values) {
        this.set=set;
        this.keys=keys;
        this.values=values;
        types = new Vector();
        try {
            int i=0;
            inGroup = -1;
            groupStart=-1;
            groupLength=-1;
            while( true) {
                    Object key = keys.elementAt(i++);
                    if( key==null) break;
                    types.addElement( DicomDict.getDicomType( (String) key));
            }
        }
        catch( Exception x) {}
    }

    /** Constructor of standard system encoding MessageItem from a Name/Value pair vector.
      *  Values may be String objects or byte[] images.
      */
    @SuppressWarnings("unchecked")
	public MessageItem (String [] keys,Object [] vals) {
        set = new Hdr();
        this.keys = new Vector();
        values = new Vector();
        types = new Vector();
        // US and SS keys given as decimal strings become 2-byte little-endian numbers. Other
        // strings go through addString with even-length padding, and anything else is stored as
        // is. Every insert goes through putValue, so keys come out sorted whatever the input
        // order. vals must be at least as long as keys.
        for( int i=0;i<keys.length;i++) {
            if (vals[i] instanceof String) {
                if ( "US".equals( DicomDict.getDicomType( keys[i]))) {
                    addShort( keys[i],Integer.parseInt((String)vals[i]));
                }
				else if ("SS".equals(DicomDict.getDicomType(keys[i]))) {
					addShort(keys[i],Integer.parseInt((String)vals[i]));
				}
				else addString(keys[i],(String)vals[i]);
            }
            else putValue( keys[i],vals[i]);
        }
    }

    /**
     *  Create an MessageItem from a stream.
     *  @param stream The byte stream buffer to Process. The buffer should start on
     *  and contain complete elements
     *  @param offset The offset of the first element in the stream buffer
     *  @exception ArrayIndexOutOfBoundsException when the buffer has a bad length,
     *  or elements do not terminate with the buffer.
     */
    public MessageItem (byte[] stream,int offset,boolean explicit,boolean bigendian,boolean debug,boolean allSQ) throws ArrayIndexOutOfBoundsException {
        init(stream,offset,explicit,bigendian,debug,allSQ);
    }
    /**
     *  Create an MessageItem from a stream and optional decoding of sequences.
     *  @param stream The byte stream buffer to Process. The buffer should start on
     *  and contain complete elements
     *  @param offset The offset of the first element in the stream buffer
     *  @exception ArrayIndexOutOfBoundsException when the buffer has a bad length,
     *  or elements do not terminate with the buffer.
     */
    public MessageItem (byte[] stream,int offset,boolean explicit,boolean bigendian,boolean debug) throws ArrayIndexOutOfBoundsException {
        this(stream,offset,explicit,bigendian,debug,true);
    }
    /**
     *  Create a system encoding MessageItem from a buffer stream, which is debugged.
     *  @param stream The byte stream buffer to Process. The buffer should start on
     *  and contain complete elements
     *  @param offset The offset of the first element in the stream buffer
     *  @exception ArrayIndexOutOfBoundsException when the buffer has a bad length,
     *  or elements do not terminate with the buffer.
     */
    public MessageItem (byte[] stream,int offset,boolean debug) throws ArrayIndexOutOfBoundsException {
        this(stream,offset,false,false,debug);
    }
    /**
     *  Create an MessageItem of the given encoding from a buffer stream.
     *  @param stream The byte stream buffer to Process. The buffer should start on
     *  and contain complete elements
     *  @param offset The offset of the first element in the stream buffer
     *  @exception ArrayIndexOutOfBoundsException when the buffer has a bad length,
     *  or elements do not terminate with the buffer.
     */
    public MessageItem(byte[] stream,int offset,boolean explicit,boolean bigEndian) throws ArrayIndexOutOfBoundsException {
        this(stream,offset,explicit,bigEndian,false);
    }
    /**
     *  Create an system encoding MessageItem from a buffer stream.
     *  @param stream The byte stream buffer to Process. The buffer should start on
     *  and contain complete elements
     *  @param offset The offset of the first element in the stream buffer
     *  @exception ArrayIndexOutOfBoundsException when the buffer has a bad length,
     *  or elements do not terminate with the buffer.
     */
    public MessageItem( byte[] stream,int offset) throws ArrayIndexOutOfBoundsException {
        this(stream,offset,false,false,false);
    }

	// will return a Hdr
    public Hdr getSet() {
		return set;
	}

	/**
	 * When set, truncated pixel data fails like any other truncated element instead of being
	 * zero-filled.
	 */
	public void setIsPartial(boolean part) {
		isPartial=part;
	}

    public void setInstanceDate(long timeMillis) {
        instanceTime = timeMillis;
    }

    public int getInstanceDate() {
        return Integer.parseInt(NCaseUI.getNormalizedDate(new Date(instanceTime)));
    }

	public void setContainingSyntax(String ts) {
		containingSyntax = ts;
	}
	public String getContainingSyntax() {
		return containingSyntax;
	}

	/**
	 * True when parsing overwrote bytes in the caller's buffer, for example a stray item delimiter
	 * replaced by padding.
	 */
	public boolean modifiedData() {
		// did the object change during the init method
		return modifiedStream;
	}

	/**
	 * True when a sequence was re-encoded to new bytes while parsing.
	 */
	public boolean changedData() {
		// did the object change during the init method
		return changedStream;
	}

	public float getInstanceTime() {
        return new Float(NCaseUI.getNormalizedTime(new Date(instanceTime)));
    }

    /**
     *  Reinitialise the MessageItem with a stream. The
     *  elements obtained are added directly as components of the MessageItem
     *  @param stream The byte stream buffer to Process.
     *  @param offset The offset of the first element in the stream buffer
     *  @param explicit true if VR Explicit
     *  @param bigEndian true if VR Big Endian
     *  @param debug true if debug is on for creation of the stream ...
     *  @exception ArrayIndexOutOfBoundsException when the buffer has a bad length,
     *  or elements do not terminate with the buffer.
     */
    public void init(byte[] stream,int offset,boolean explicit,boolean bigEndian,boolean debug) throws ArrayIndexOutOfBoundsException {
		init(stream,offset,explicit,bigEndian,debug,true);
	}

    /**
     *  Initialise function can be thought of as a decoder for a byte stream. The
     *  MessageItem is reinitialisd from the byte stream.
     *  The elements obtained are added directly as components of the MessageItem
     *  @param stream The byte stream buffer to Process.
     *  @param offset The offset of the first element in the stream buffer
     *  @param explicit true if VR Explicit
     *  @param bigEndian true if VR Big Endian
     *  @param debug true if debug is on for creation of the stream ...
     *  @param decodeSequences true if decoding of all sequences is required
     *  for decoding of all sub items, otherwise all sub items will be treatee as byte[].
     *  @exception ArrayIndexOutOfBoundsException when the buffer has a bad length,
     *  or elements do not terminate with the buffer.
     */
    public void init(byte[] stream,int offset,boolean explicit,boolean bigEndian,boolean debug,boolean decodeSequences) throws ArrayIndexOutOfBoundsException {
        this.explicitVR=explicit;
        this.bigEndian=bigEndian;
        this.debug=debug;
        if( this.debug)
        NCaseUI.trace("MessageItem","init["+isPartial+","+explicit+","+bigEndian+","+decodeSequences+"] => "+stream+" from "+offset+" to "+stream.length,99);
        // All earlier content is discarded, and decoding starts with no known group.
        set = new Hdr();
        keys = new Vector();
        values = new Vector();
        types = new Vector();
        inGroup=-1;
        groupStart=-1;
        groupLength=-1;
        // Each addElement returns the bytes it consumed. The first element that throws ends
        // decoding quietly: elements already read stay and the rest of the stream is ignored, so a
        // truncated buffer gives a partial item rather than an error.
        while (offset < stream.length) {
            try {
                offset += addElement(stream,offset,decodeSequences);
            }
            catch(Exception x) {
                if( this.debug) NCaseUI.trace("MessageItem","init terminated at "+offset+" ["+stream.length+"] by "+x,99);
                return;
            }
        }
        // Runs only when the whole stream parsed, because the early return above skips it.
        if(NCaseUI.getBoolean("Dicom.simplifysequences"))
			simplifySequences();
		if( this.debug) NCaseUI.trace("MessageItem","init finished ok at "+offset,99);
    }

	/**
	Set whether to display debug mesage during stream processing
	@param on true to selects the debug
	*/
	public void setDebug(boolean on) {
		debug=on;
	}

	/**
	Set the flag for sequences with undefined lengths
	@param unlimited true for sequences with undefined lengths
	*/
	public void setUnlimitedSQLengths(boolean unlimited) {
		unlimitedSQLength=unlimited;
	}

	/**
	Not implemented; a message is printed when set to true
	@param dontWrite true if empty sequenced may cause stream errors
	*/
	public void setDontWriteEmptySequences(boolean dontWrite) {
		// Only prints a notice; the flag is not stored.
		if( dontWrite ) {
			System.out.println(
				"MessageItem -setDontWriteEmptySequences - Not Implemented");
		}
	}

	/**
	Set the encoding pair of this MessageItem
	@param explicit true if VR explcit is expected
	@param bigEndian true if Big Endian byte order is expected
	*/
	public void setEncoding(boolean explicit,boolean bigEndian) {
		this.explicitVR=explicit;
		this.bigEndian=bigEndian;
	}

    /**
     *  Return the number of elements in the MessageItem.
     *  @return The number of elements.
     */

    public int getElements() {
        // Returns 0 instead of failing after dispose.
        try {
            return keys.size();
        }
        catch( Exception x) {
            return 0;
        }
    }

    /**
     *  Return List of the keys.
     *  @return The keys.
     */

    public Vector getAllKeys() {
        if(keys==null) return new Vector();
        return keys;
    }

    /**
     *  Return true if the key is present.
     *  @return true if the key is present.
     */

    public boolean containsKey(String key) {
        return keys.contains(key);
    }

    /**
     *  Return encoding track type.
     *  @return the track encoding.
     */

    public boolean getBigEndian() {
        return bigEndian;
    }

    /**
     *  Return Coding Type.
     *  @return coding type
     */

    public boolean getExplicit() {
        return explicitVR;
    }

       /**
     *  Return the VRs the MessageItem.
     *  @return The Vector of all VR Strings
     */
    public Vector getAllVRs() {
        if(types==null) return new Vector();
        return types;
    }
       /**
     *  Return the values the MessageItem.
     *  @return The  Vector of all Values
     */
    public Vector getAllValues() {
        if(values==null) return new Vector();
        return values;
    }
       /**
     * Return the key at a position.
     * @param index The index of the data element
     * @return The Key String
     * @exception ArrayIndexOutOfBoundsException thrown if the index is greater
	 *            than the number of elements
     */
    public String getKeyAt(int index) throws ArrayIndexOutOfBoundsException {
        try {
            return (String) keys.elementAt(index);
        }
        catch( Exception x) {
            throw new ArrayIndexOutOfBoundsException("MessageItem: No such key");
        }
    }

       /**
     * Return the type at a position.
     * @param index The index of the data element to
     * @return The VR String
     * @exception ArrayIndexOutOfBoundsException thrown if the index is greater
     * 		  than the number of elements
     */
    public String getTypeAt(int index) throws ArrayIndexOutOfBoundsException {
        try {
            return (String) types.elementAt(index);
        }
        catch( Exception x) {
            throw new ArrayIndexOutOfBoundsException("MessageItem: No such Type");
        }
    }

       /**
     * Return the value byte[] at a position.
     * @param index The index of the data element
     * @return The byte [] value
     * @exception ArrayIndexOutOfBoundsException thrown if the index is greater
     *            than the number of elements
     */
    public byte[] getValueAt(int index) throws ArrayIndexOutOfBoundsException {
        // A value that is not a byte array is also reported as an index error.
        try {
            return (byte[]) values.elementAt(index);
        }
        catch( Exception x) {
            throw new ArrayIndexOutOfBoundsException("MessageItem: No such value");
        }
    }

    /**
     *  Put binary value into the MessageItem using the current dicom Type
     *  Implies that the value must be of the correct byte order.
     *  @param tag The tag
     *  @param value The value of the element
     */
    public void putValue(String tag,Object value) {
        putValue(tag,value,DicomDict.getDicomType(tag),false);
    }
     /**
     *  Put binary value into the MessageItem using the current dicom Type
     *  and option appendonly Implies that the value must be of the
     *  correct byte order.
     *  @param tag The tag
     *  @param value The value of the element
     *  @param appendonly true to update group lengths only for
	 *  groups that already have one
     */
    public void putValue(String tag,Object value,boolean appendonly) {
        putValue(tag,value,DicomDict.getDicomType(tag),appendonly);
    }
    /**
     *  Put binary value into the MessageItem with VR.
     *  @param tag The tag
     *  @param value The value of the element
     *  @param vr The code value representation
     */

    public void putValue(String tag,Object value,String vr) {
        putValue(tag,value,vr,false);
    }

    /**
     *  Put binary value into the MessageItem with VR. Implies that the value must be of the correct byte order.
     *  @param tag The tag
     *  @param value The value of the element
     *  @param vr The code value representation
	 *  @param appendonly true to update group lengths only for
	 *  groups that already have one
     */
    public void putValue(String tag,Object value,String vr,boolean appendonly) {
        // Stores the value in set first, then in the lists at its sorted position, replacing an
        // entry with the same key. The order is plain String order. For keys built by tagToString
        // (fixed width, lower-case hex) this matches numeric group/element order, and a decoded
        // key tag[n].x sorts right after its own tag.
        set.put(tag,value);
        int index = 0;

		/* keep the keys in sorted order */
        try {
			String key=(String)keys.elementAt(index);
			while(true) {
				if(key.compareTo(tag)==0) {
					keys.setElementAt(tag,index);
					types.setElementAt(vr,index);
					values.setElementAt(value,index);
					break;
				}
				if(key.compareTo(tag)>0) {
					keys.insertElementAt(tag,index);
					types.insertElementAt(vr,index);
					values.insertElementAt(value,index);
					break;
				}
				index++;
				key=(String)keys.elementAt(index);
			}
		}
		catch(Exception xx) {
			keys.addElement(tag);
			types.addElement(vr);
			values.addElement(value);
		}

        // Only top-level keys trigger group length upkeep, and never a group length element
        // itself, so storing [gggg][0x0000] does not recurse.
        if(tag.length()==16) {
            if(tag.endsWith("[0x0000]")) {
                // ignore old group lengths ...
            } else {
                String prefix=tag.substring(0,8);
                // With appendonly, a group only gets a length if it already has one. Otherwise
                // every put adds or refreshes [gggg][0x0000].
                if(!appendonly || keys.contains(prefix+"[0x0000]")) {
                    // correct the group length
                    int len = updateGroupLength(prefix);
					int cnt=0;
					try {
						Integer.parseInt(prefix.substring(3,7),16);
					}
					catch(Exception xx) {}
                    // [gggg][0x0001] receives the group length minus 12 plus the encoded size of
                    // all later groups. Example: a group length of 100 with 300 bytes in later
                    // groups stores 388. Group 0x0002 and the [0x0001] element itself are left
                    // out.
                    if(!"[0x0002]".equals(prefix) && cnt <=50 && len>0 && keys.contains(prefix+"[0x0001]")&& !tag.endsWith("[0x0001]")) {
                        len = len-12+sizeAfterGroup(prefix);
                        addInt(prefix+"[0x0001]",len);
                    }
                }

                int cnt=0;
                try {
                    cnt=Integer.parseInt(prefix.substring(3,7),16);
                }
                catch(Exception xx) { xx.printStackTrace(); }
                // Refreshes [0x0001] of the even groups 0x0000, 0x0004, 0x0006 and 0x0008 that lie
                // below the changed group, since their later-group total now includes it. Group
                // 0x0002 is skipped, and the method returns once past 0x0008.
                for(int i=0;i<cnt;i=i+2) {
                    if( i==2) continue;
                    if( i > 8) return;
                    String g=("000"+Integer.toHexString(i));
                    g="[0x"+g.substring(g.length()-4)+"]";
                    if(keys.contains(g+"[0x0001]")) {
                        int len2=getInt(g+"[0x0000]")-12+sizeAfterGroup(g);
                    addInt(g+"[0x0001]",len2);
                    }
                }

            }
        }
    }

     /**
     *  Return true if the MessageItem has a group length.
     *  @Returns true if there is a group length
    */

    public boolean hasGroupLengths() {
        // The loop ends when elementAt throws past the last key.
        int i = 0;
        try {
            while (true) {
                String tag = (String) keys.elementAt(i++);
                if (tag.length() == 16 && tag.endsWith("[0x0000]")) return true;
            }
        }
        catch (Exception e) {
        }
        return false;

    }

      /**
     *  Remove all existing group length stored in the MessageItem.
     */

    public void removeGroupLengths() {
        try {
            // Walks from the end so removals do not shift entries still to visit. It stops when
            // the index reaches -1 and elementAt throws.
            int i = keys.size()-1;
            while (true) {
                String key = (String) keys.elementAt(i);
                if (key.length() == 16 && key.endsWith("[0x0000]")) {
                    keys.removeElementAt(i);
                    values.removeElementAt(i);
                    types.removeElementAt(i);
                    set.remove(key);
                }
                i--;
            }
        }
        catch (Exception e) {
        }
    }

      /**
     *  Update the group length of a group.
     *  @param prefix the group prefix
     */

    public int updateGroupLength(String prefix) {
        // Sums the encoded size of every element of the group except its length element. That is 8
        // header bytes for implicit elements and short explicit VRs, 12 for long explicit VRs,
        // plus the value. Group 0x0002 is always sized as explicit. Sequences are sized by their
        // explicit re-encoding, since the stored form is implicit. Example, implicit: values of 10
        // and 4 bytes give 18 + 12 = 30.
        int i = 0;
        int totalsize = 0;
        try {
            // The total is stored when the scan ends in the catch, normally on running off the
            // lists. Any other exception, such as a malformed sequence, also ends it with the
            // total so far. A zero total removes the group length instead of storing 0.
            while (true) {
                String key = (String) keys.elementAt(i);
                String vr = (String) types.elementAt(i);
				if( "VA".equals(vr))
					vr=getEncoding(key,i);
                // old group lengths are not counted
                if (key.length() == 16 && key.startsWith(prefix) && !key.endsWith("[0x0000]")) {
                    if( "[0x0002]".equals(prefix) || explicitVR) {
                        if( "SQ".equals(vr)) {
                            totalsize += 12+getExplicitVRSQLength(key,(byte[])values.elementAt(i++));
                            continue;
                        }
                        if( isLongVRType(vr)) {
                            totalsize += 12+((byte[])values.elementAt(i++)).length;
                            continue;
                        }
                    }
                    totalsize += 8+((byte[])values.elementAt(i)).length;
                }
                i++;

            }
        }
        catch (Exception e) {
            if (totalsize > 0)
                addInt(prefix + "[0x0000]", totalsize);
            else {
                deleteValue(prefix + "[0x0000]");
            }
            return totalsize;
        }
    }

      /**
     *  Add a short number value to the MessageItem.
     *  @param Key The tag
     *  @param value The short value
     */
    public void addShort(String Key, int value) {
        // Keeps the low 16 bits, little-endian: 0x1234 is stored as 34 12, and 70000 (0x11170) is
        // stored as 4464 (0x1170).
        byte[] ds = new byte[2];
        ds[0] = (byte) (value & 0xff);
        ds[1] = (byte) ((value >> 8) & 0xff);
        putValue(Key, ds);
    }
     /**
     *  Add a list byte values, as a Double.
     *  @param Key The tag
     *  @param value The double value
     */

    public void addDouble(String Key, byte[] value) {
        // The bytes are stored as given, so they must already be little-endian.
        putValue(Key, value);
	}

    /**
     *  Add a list byte values, as a Float.
     *  @param Key The tag
     *  @param value The float value
     */
    public void addFloat(String Key, byte[] value) {
        // The bytes are stored as given, so they must already be little-endian.
        putValue(Key, value);
    }

       /**
     *  Add  a integer value to the MessageItem.
     *  @param Key The tag
     *  @param value The integer value
     */
    public void addInt(String Key, int value) {
        // Little-endian: 0x01020304 is stored as 04 03 02 01.
        byte[] ds = new byte[4];
        ds[0] = (byte) (value & 0xff);
        ds[1] = (byte) ((value >> 8) & 0xff);
        ds[2] = (byte) ((value >> 16) & 0xff);
        ds[3] = (byte) ((value >> 24) & 0xff);
        putValue(Key, ds);
    }

    /**
     *  Add a string value to the MessageItem.
     *  @param Key The tag of the element added
     *  @param value The string value. Null clears element in set.
     */

    public void addString(String Key, String value) {
        // A null value stores an empty element; it does not remove the tag.
        if (value == null)
            putValue(Key, (new byte[0]));
        else {

			// With no character set, ISO8859_1 is used. If encoding in the chosen set fails, the
			// platform default is used.
			String cset=getCharset();
			if(cset==null) cset="ISO8859_1";
            // Odd lengths are padded to even, UIDs with a NUL and other strings with a space. The
            // test counts characters, before encoding.
            if ((value.length() & 1) == 1) {   //value length must be even
                if (DicomDict.isUniqueID(Key)) {
					try {
						putValue(Key,(value + "\0").getBytes(cset));
					}
					catch(Exception xx) {
						putValue(Key,(value + "\0").getBytes());
					}
                }
                else {
					try {
						putValue(Key, (value + " ").getBytes(cset));
					}
					catch(Exception xx) {
						putValue(Key, (value + " ").getBytes());
					}
                }
            }
            else {
				try {
					putValue(Key, value.getBytes(cset));
				}
				catch(Exception xx) {
					putValue(Key, value.getBytes());
				}
			}
        }
    }

    /**
     *  Add a string value to the MessageItem.
     */

    public void addIdentifier(String Key, String value) {
        // Always NUL-padded and encoded with the platform default charset, whatever the item's
        // character set.
        if (value == null)
            putValue(Key, (new byte[0]));
        else {
            if ((value.length() & 1) == 1) {   //value length must be even
                putValue(Key, (value + "\0").getBytes());
            }
            else {
                putValue(Key, value.getBytes());
            }
        }
    }


    /**
     * Expects pairs written as "[0xgggg][0xeeee]", any number in a row. The pair count is the
     * number of '['-separated tokens halved. Each pair becomes four bytes, group then element,
     * each little-endian: "[0x0010][0x0020]" becomes 10 00 20 00.
     */
    public void addAttributeTags(String Key,String value) {
        if( value==null) {
            putValue(Key, (new byte[0]));
            return;
        }
        int sp=0;
        try {
            String val=value;
            int cnt=new StringTokenizer(val,"[").countTokens()/2;
            byte[] ds = new byte[4*cnt];
            // sp starts past the leading "[0x". After each group, +4 skips "][0x", and the next
            // pair starts 3 characters past its '['.
            sp=3;int lp=0;
            int i=0;
            for(i=0;i<cnt;i++) {
                int ep=val.indexOf("]",sp);
                int g=Integer.parseInt(val.substring(sp,ep),16);
                sp=ep+4;
                ep=val.indexOf("]",sp);
                int t=Integer.parseInt(val.substring(sp,ep),16);
                ds[lp++] = (byte) (g & 0xff);
                ds[lp++] = (byte) ((g >> 8) & 0xff);
                ds[lp++] = (byte) (t & 0xff);
                ds[lp++] = (byte) ((t >> 8) & 0xff);
                sp = val.indexOf("[",ep+1)+3;
            }
            putValue(Key,ds);
        }
        catch(Exception x) {
            // A malformed string is only traced, and the element is left unchanged.
            NCaseUI.trace("MessageItem","failed to code Attribute tags["+value+"]@"+sp+":"+x,2);
        }
    }


	/**
     *  Add an element from the stream.
     */
    public int addElement(byte[] stream,int offset) throws ArrayIndexOutOfBoundsException {
        return addElement(stream,offset,true);
	}


    /**
     *  Add an element from the stream.
     */
    public int addElement(byte[] stream,int start, boolean decodeSequences) throws ArrayIndexOutOfBoundsException {
		// Decodes one element at start, adds it to this item (and, when asked, the elements of its
		// sequence items) and returns the number of bytes consumed. Values are always stored
		// little-endian and sequences in implicit form, whatever the stream's encoding. The
		// caller's buffer can be changed: stray item tags are overwritten with padding.
		int pos=start;
		String tag = tagToString(stream, pos);
		if(debug) NCaseUI.trace("MessageItem","addElement found:"+tag+" @"+pos,99);
		// Padding tags. A run of two or more is skipped at four bytes per tag. A lone one is read
		// as a tag followed by an implicit length, and the method skips that length plus 4. A
		// negative length is only traced, and just the 4-byte tag is skipped.
		if( "[0xfffc][0xfffc]".equals(tag)) {
			if(debug) NCaseUI.trace("MessageItem","addElement "+tag+" : Padding bytes @"+pos,3);
			int len=1;
			pos+=4;
			try {
				String next = tagToString(stream,pos);
				while("[0xfffc][0xfffc]".equals(next)) {
					pos+=4;len ++;
					next = tagToString(stream,pos);
				}
			}
			catch(Exception xx) {/*ignore*/};
			if(len > 1) {
				NCaseUI.trace("MessageItem","addElement "+tag+" :(x"+len+") "+len*4+" Padding bytes @"+start,3);
				return len*4;
			}
			len=itemLength("OB", stream,start+4,false);
			if(len!=0) {
				if(debug) NCaseUI.trace("MessageItem","addElement "+tag+" : Padding bytes length="+len,3);
				if( len > 0) return len+4;
				String vr=new String(stream, start + 4,2);
				String next=tagToString(stream, start + 4);
				NCaseUI.trace("MessageItem","addElement "+tag+" : Padding bytes -ve length="+len+" could be VR "+vr+" or Tag "+next+" or reverse byte len for 0x"+Integer.toHexString(len),3);
			}
			return 4;
		}
		int group = getGroup(tag);
		// Groups should ascend. Group 0 after pixel data group 0x7fe0 is taken as trailing padding
		// and only traced in debug. Any other descent is traced as a protocol violation but still
		// parsed.
		if( inGroup>=0) {
			if(group < inGroup) {
				if(group==0 && inGroup==0x7fe0) {
					if(debug) NCaseUI.trace("MessageItem","addElement "+tag+" : Padding bytes after image ?",3);
				}
				else
					NCaseUI.trace("MessageItem","addElement "+tag+" : Protocol Violation, Group 0x"+Integer.toString(group,16)+" defined after 0x"+Integer.toString(inGroup,16),3);
			}
			else
			if(group > inGroup) {
				// On leaving a group that had a length element, the bytes counted since the end of
				// that element are compared with its value. A mismatch is only traced.
				if (groupLength >= 0) {
					// check the group length ...
					if (pos - groupStart != groupLength) {
						if(debug) NCaseUI.trace("MessageItem", "addElement: Specified group length [" + groupLength + "] for group 0x" + Integer.toString(inGroup, 16) + " does not equal measured length as " + (pos - groupStart),3);
					} else if(debug) NCaseUI.trace("MessageItem", "addElement: Specified group length OK group 0x" + Integer.toString(inGroup, 16) +"="+groupLength,99);
				}
			}
		}
		// A new group starts with no known length. groupStart is moved past the length element
		// further down if one is read.
		if(inGroup != group) {
			inGroup=group;
			groupLength=-1;
			groupStart = pos;
		}
		pos+=4;
		int len;
		String vr;
		boolean encodedExplicit=explicitVR;
		// Explicit VR is recognised by two ASCII letters after the tag. Anything else falls back
		// to the dictionary VR and a 4-byte implicit length for this element.
		if(explicitVR) {
			int ds1 = stream[pos] & 0xff;
			int ds2 = stream[pos + 1] & 0xff;
			if(((ds1 >= 'A' && ds1 <= 'Z') || (ds1 >= 'a' && ds1 <= 'z')) && ((ds2 >= 'A' && ds2 <= 'Z') || (ds2 >= 'a' && ds2 <= 'z'))) {
				vr = new String(stream, pos, 2);
				pos+=2;
				len=itemLength(vr, stream, pos);
			} else {
				vr = DicomDict.getDicomType(tag);
				len=itemLength(vr, stream, pos,false);
				encodedExplicit=false;
				// A stray item delimiter is overwritten in the caller's buffer with bytes fc ff fc
				// ff fc ff fc ff, a padding tag, so a later parse of the same bytes skips it.
				// modifiedStream tells decodeSequence to copy the buffer back. 8 bytes are
				// consumed.
				if("[0xfffe][0xe00d]".equals(tag)) {
					// malformed image without sequence
					if(debug) {
						if((ds1==0) && ds2==0){
							NCaseUI.trace("MessageItem","addElement - Unexpected ITEM delim "+tag,3);
						} else {
							NCaseUI.trace("MessageItem","addElement - Unexpected ITEM delim "+tag+" with bad VR<"+ds1+"><"+ds2+">",3);
						}
					}
					try {
						stream[start+6]=(byte)(0xfc);
						stream[start+4]=(byte)(0xfc);
						stream[start+2]=(byte)(0xfc);
						stream[start+0]=(byte)(0xfc);
						stream[start+7]=(byte)(0xff);
						stream[start+5]=(byte)(0xff);
						stream[start+3]=(byte)(0xff);
						stream[start+1]=(byte)(0xff);
						modifiedStream=true;
					}
					catch(Exception xx) {};
					return pos + 4 - start;
				} else
				if("[0xfffe][0xe000]".equals(tag)) {
					// malformed image without sequence
					// go to the next sequence delimitation ...
					int offs = findNextOccurence(stream,pos+4,"[0xfffe][0xe0dd]");
					// A stray item tag is taken as encapsulated pixel data that lost its own tag
					// when the next sequence delimiter ends the stream. In that case the bytes
					// from the item tag through the delimiter are stored as an OB
					// [0x7fe0][0x0010]. Otherwise everything up to and including the delimiter is
					// skipped, and without any delimiter only 8 bytes are skipped.
					if( offs >= 0) {
						if( offs+8 >= stream.length) {
							// messed up at the end & tag not in SQ
							NCaseUI.trace("MessageItem","addElement found ITEM tag not in SQ @"+pos+" Assume Missing Image Tag=>"+offs,2);
							byte[] img=new byte[offs-(pos-4)+8];
							System.arraycopy(stream,pos-4,img,0,img.length);
							keys.addElement("[0x7fe0][0x0010]");
							types.addElement("OB");
							values.addElement(img);
							set.put("[0x7fe0][0x0010]",img);
						} else {
							NCaseUI.trace("MessageItem","addElement found ITEM tag not in SQ @"+pos+" Skip to =>"+offs,2);
						}
						return offs+8-start;
					}
					NCaseUI.trace("MessageItem","addElement found ITEM tag not in SQ @"+pos+" No SQ end found",3);
					return pos + 4 - start;
				} else if (ds1==0 && ds2==0) {
						// Two zero bytes where the VR should be: the element is kept explicit with
						// VR "00" (or US for this one tag), and its 2-byte length follows those
						// zero bytes.
						if( "[0x0023][0x1019]".equals(tag)) {
							// unknown long, but its a US! (could handle other cases here)
							vr="US";
						} else
							vr="00";
						pos+=2;
						len=itemLength(vr, stream, pos);
						encodedExplicit=true;
				} else {
					// Any other non-letter VR switches the rest of this item to implicit decoding.
					if(debug) NCaseUI.trace("MessageItem","addElement - Unexpected switch to implicit VR @"+tag,3);
					this.explicitVR=false;
				}
				// Reported once per item, and only in debug.
				if(!reportedBadVR && debug) {
					NCaseUI.trace("MessageItem","addElement - bad VR<"+ds1+"><"+ds2+"> for "+tag+" assume VR="+vr+" length="+len,3);
					reportedBadVR=true;
				}
			}
		} else {
			if("[0xfffe][0xe00d]".equals(tag) || "[0xfffe][0xe000]".equals(tag)) {
				if(debug) NCaseUI.trace("MessageItem","addElement - Unexpected ITEM element "+tag+" has been replaced with padding "+"[0xfffc][0xfffc]",3);
				try {
					stream[start+6]=(byte)(0xfc);
					stream[start+4]=(byte)(0xfc);
					stream[start+2]=(byte)(0xfc);
					stream[start+0]=(byte)(0xfc);
					stream[start+7]=(byte)(0xff);
					stream[start+5]=(byte)(0xff);
					stream[start+3]=(byte)(0xff);
					stream[start+1]=(byte)(0xff);
					modifiedStream=true;
				}
				catch(Exception xx) {};
				return pos + 4 - start;
			}
			vr = DicomDict.getDicomType(tag);
			len=itemLength(vr, stream, pos);
		}
		if(debug) {
			NCaseUI.trace("MessageItem","addElement found:"+tag+" as "+vr+" length="+len,99);
		}
		// A zero tag with zero length ends decoding, so trailing zero bytes do not become a run of
		// empty elements. init catches this and keeps what was read.
		if( "[0x0000][0x0000]".equals(tag) && len==0) {
			 throw new ArrayIndexOutOfBoundsException("MessageItem: UL [0x0000][0x0000] With length=0");
		}
		boolean changeEncoding=false;
		// Skips the rest of the header. For explicit elements pos is already past the VR: skip 2
		// length bytes for short VRs, or 2 reserved plus 4 length bytes for long VRs. For implicit
		// elements skip the 4-byte length. An explicit UN is replaced by the dictionary VR when
		// the dictionary knows one.
		if(encodedExplicit) {
			pos += 2;
			if(isLongVRType(vr)) pos+=4;
			if( "UN".equals(vr)) {
				vr= DicomDict.getDicomType(tag);
				if( !"UN".equals(vr) ) {
					NCaseUI.trace("MessageItem","Explicit coding of UN=>"+vr+" for tag="+tag,3);
					changeEncoding=true;
				}
			}
		} else {
			pos += 4;
		}
		byte[] val=null;
		// Checks for implicit decoding. Suppose a length is too large for IS (over 16), CS (over
		// 256), PN (over 64) or the [0x0008][0x0000] UL (over 4), and the bytes in the length
		// position spell that VR. Then the data is in fact explicit: decoding switches to explicit
		// for the rest of the item and rereads the 2-byte length at start+6. Example: "IS"
		// followed by 02 00, read as an implicit length, gives 0x00025349 = 152393. pos already
		// points at the value, because the implicit header and the short explicit header are both
		// 8 bytes.
		if( len >= 0) {
			if( "IS".equals(vr) && len > 16) {
				//switch back to explicit coding
				if(!explicitVR && ("IS".equals(new String(stream,start+4,2)))) {
					explicitVR=true;
					len=itemLength(vr,stream,start+6);
					NCaseUI.trace("MessageItem","addElement - Integer String Switch to Explicit VR, real length is "+len+" for "+tag+" found length = \"IS\"",3);
				}
			}
			else
			if( "CS".equals(vr) && len > 256) {
				//switch back to explicit coding
				if(!explicitVR && ("CS".equals(new String(stream,start+4,2)))) {
					explicitVR=true;
					len=itemLength(vr,stream,start+6);
					NCaseUI.trace("MessageItem","addElement - Code String Switch to Explicit VR, real length is "+len+" for "+tag+" found length = \"CS\"",3);
				}
			}
			else
			if( "PN".equals(vr) && len > 64) {
				//switch back to explicit coding
				if(!explicitVR && ("PN".equals(new String(stream,start+4,2)))) {
					explicitVR=true;
					len=itemLength(vr,stream,start+6);
					NCaseUI.trace("MessageItem","addElement - PERSON Name Switch to Explicit VR, real length is "+len+" for "+tag+" found length = \"PN\"",3);
				}
			}
			else
			if( "UL".equals(vr) && (len > 4) && "[0x0008][0x0000]".equals(tag)){
				if(!explicitVR && ("UL".equals(new String(stream,start+4,2)))) {
					explicitVR=true;
					len=itemLength(vr,stream,start+6);
					NCaseUI.trace("MessageItem","addElement - UL Group length Switch to Explicit VR, real length is "+len+" for "+tag+" found length = \"UL\"",3);
				}
			}
			// Too few bytes remain. Only pixel data in an item not marked partial is kept. Its
			// value gets the full stated length, the available bytes are copied, the rest stays
			// zero, and the element consumes the rest of the stream. Anything else throws and ends
			// the parse.
			if(pos+len > stream.length) {
				if(isPartial || !"[0x7fe0][0x0010]".equals(tag)) {
					throw new ArrayIndexOutOfBoundsException("MessageItem.addElement "+vr+"/"+pos+"+"+len+" > "+stream.length);
				}
				NCaseUI.trace("MessageItem","addElement - short image>>"+(stream.length-pos)+" required="+len,2);
				val = new byte[len];
				int r = stream.length - pos;
				if (r > 0)
					System.arraycopy(stream, pos, val, 0, r);
				len = r;
			} else if("[0x7fe0][0x0010]".equals(tag) && len == 0x574F && !explicitVR) {
				// OW explicit data in an implictly coded file
				vr="OW";
				// Implicit pixel data whose four length bytes are 'O', 'W', 0, 0 (little-endian
				// 0x574F) carries an explicit OW header. The real 4-byte length follows, and the
				// value starts 4 bytes later.
				len=itemLength(vr, stream, pos);
				pos+=4;
				NCaseUI.trace("MessageItem","addElement - Explicit VR image in Implicit Coding>>"+(stream.length-pos)+" requires="+len,2);
				if(pos+len > stream.length) {
					throw new ArrayIndexOutOfBoundsException("MessageItem.addElement ERROR OW/" + pos + "+" + len + " > " + stream.length);
				}
				val = new byte[len];
				System.arraycopy(stream, pos, val, 0, len);
			} else {
				// A defined-length sequence directly followed by a sequence delimiter takes the 8
				// delimiter bytes into its value, so they are not parsed as a top-level element.
				if( vr != null && "SQ".equals(vr)) {
					try {
						if("[0xfffe][0xe0dd]".equals(tagToString(stream,pos+len))) {
							NCaseUI.trace("MessageItem","Sequence Delimitter on fixed length SQ !",3);
							len+=8;
						}
					}
					catch(Exception xx) {}
				}
				val = new byte[len];
				System.arraycopy(stream, pos, val, 0, len);
				// The character set element sets the charset used from then on to encode and
				// decode this item's strings. Blank values are ignored.
				if( "[0x0008][0x0005]".equals(tag)) {
					String str = DicomDict.getDecodedString(val,NCaseUI.getSystemCharset());
					if( str!=null && str.trim().length()>=1)
						setCharSet(str);
				}
			}
			// A UN value of at least 8 bytes that starts with an item tag or a sequence delimiter
			// is treated as a sequence. For a non-empty one, the bytes at offset 12 (8-byte item
			// header plus 4-byte tag) are tested as an explicit VR. A valid VR inside implicit
			// data, or an invalid one inside explicit data, sends the value to the matching
			// conversion.
			if (len >= 8 && "UN".equals(vr)) {
				String ttag = tagToString(val, 0);
				boolean seq=false;
				if("[0xfffe][0xe0dd]".equals(ttag)) {
					if(debug)
						System.out.println("MessageItem suspects UN tag="+tag+" is an Empty Delimitted Sequence with specified length="+len);
					changeEncoding=true;
					vr = "SQ";
				}
				else if("[0xfffe][0xe000]".equals(ttag)) {
					if(debug)
						System.out.println("MessageItem suspects UN tag="+tag+" is a sequence...");
					vr = "SQ";
					changeEncoding=true;
					seq=true;
				}
				if(len > 8) {
					if(!this.explicitVR && seq) {
						try {
							ttag = tagToString(val, 8);
							String vr2 = DicomDict.getDicomType(ttag);
							String vr_ = new String(val, 12, 2);
							int explen=itemLength(vr_, val, 14, true);
							int implen=itemLength(vr_, val, 12);
							if(DicomDict.isValidVR(vr_)) {
								System.out.println("MessageItem found "+tag+" Explicit Private Sequence in Implicit data "+" Check 1st element="+ttag+" Explicit is ["+vr_+"]<"+explen+"> Implicit="+vr2+"<"+implen+">");
								val = convertSequenceToDefaultSyntax(tag,val);
							}
						} catch(Exception xx) {}
					} else if(seq) {
						try {
							ttag = tagToString(val, 8);
							String vr2 = DicomDict.getDicomType(ttag);
							String vr_ = new String(val, 12, 2);
							int explen=itemLength(vr_, val, 14, true);
							int implen=itemLength(vr_, val, 12);
							if(!DicomDict.isValidVR(vr_)) {
								System.out.println("MessageItem found "+tag+" Implicit Private Sequence in Explicit data "+" Check 1st element="+ttag+" Explicit is ["+vr_+"]<"+explen+"> Implicit="+vr2+"<"+implen+">");
								val = convertSequenceToExplicitSyntax(tag,val,bigEndian);
							}
						} catch(Exception xx) {}
					}
				}
			}
			// Numeric values from a big-endian stream are swapped to little-endian in 2, 4 or 8
			// byte units. Every stored value is little-endian.
			if( vr != null && bigEndian) {
                if (vr.equals("SS") || vr.equals("US") || vr.equals("OW")|| vr.equals("AT")) {
					reverseBytes(val, 2);
				} else {
					if (vr.equals("UL") || vr.equals("SL") || vr.equals("FL")) {
						reverseBytes(val, 4);
					} else {
						if (vr.equals("FD")) {
							reverseBytes(val, 8);
						}
					}
				}
			}
			keys.addElement(tag);
			types.addElement(vr);
			// Sequences from explicit or big-endian streams are stored re-encoded as implicit
			// little-endian. If that fails, the raw bytes are stored and the failure is only
			// traced.
			if( vr != null && vr.equals("SQ")&&(bigEndian || explicitVR)) {
				try {
					byte[] seq=convertSequenceToDefaultSyntax(tag,val);
					values.addElement(seq);
					set.put(tag,seq);
				}
				catch(Exception x) {
					NCaseUI.trace("MessageItem","addElement convert SQ:"+x,2);
					values.addElement(val);
					set.put(tag,val);
					if(changeEncoding) {
						try {
							val=convertSequenceToExplicitSyntax(tag,val,bigEndian);
							NCaseUI.trace("MessageItem","addElement convert Explicit SQ found Non Explicit for "+tag,2);
						}
						catch(Exception x1) {}
					}
				}
			} else {
				values.addElement(val);
				set.put(tag,val);
			}
			// len now holds the absolute end offset of the element. The method returns it minus
			// start.
			len = pos+len;
			if(debug) {
				if( vr != null) {
					System.out.println(DicomDict.toString(tag,vr,val)+"    ["+len+"/"+stream.length+"]");
				} else {
					System.out.println(DicomDict.toString(tag,val));
				}
			}
			// Decoded item elements are added to this item under tag[n].key. If decoding changes
			// the items, the stored sequence value is replaced and changedStream is set, so an
			// enclosing decoder writes the new bytes back.
			if( vr != null && vr.equals("SQ")) {
				if( decodeSequences) {
					try {
						byte[] newVal=decodeSequence(tag,val);
						if( newVal!=val) {
							val=newVal;
							replaceValue(tag,val);
							changedStream=true;
						}
					}
					catch(Exception x) {
						NCaseUI.trace("MessageItem","decode Sequence "+tag+" Exception = "+x,2);
						if( debug) {
							System.out.println();
							System.out.println("BAD SEQ DUMP ==========================");
							// Debug only: reparses the bad value with tracing on to print its
							// elements. The result is discarded.
							new MessageItem(val,0,explicitVR,bigEndian,true,true);
							System.out.println("END DUMP ==========================");
						}
					}
				}
			}
		}
		else if( len != -1) {
			// Only 0xFFFFFFFF (-1) means undefined length. Any other negative length ends the
			// parse.
			throw new ArrayIndexOutOfBoundsException("MessageItem: Bad Element Length: 0x"+Integer.toHexString(len)+" for tag = "+tag);
		} else {
			// Pixel data of undefined length is encapsulated: everything to the end of the stream
			// is stored as OB and the parse ends.
			if( "[0x7fe0][0x0010]".equals(tag)) {
				len = stream.length - pos;
				val = new byte[len];
				System.arraycopy(stream, pos, val, 0, len);
				keys.addElement(tag);
				types.addElement("OB");
				values.addElement(val);
				set.put(tag,val);
				if(debug)
					System.out.println("\t\tMessageItem - Image stream["+len+"]");
				return stream.length;
			}
			// found a sequence
			len=0;
			if( "UN".equals(vr)) {
				vr="SQ";
			}
			// Undefined-length sequence. Its value runs to and includes the next sequence
			// delimiter, found by walking element headers. Without one, it ends at the next item
			// delimiter (searched from pos, then from pos+8), else after the last defined-length
			// item, else it is taken as empty.
			String sqTag = "[0xfffe][0xe0dd]"; // SQ Delimitaton
			boolean noTerminator=false;
			int sqs=findNextOccurence(stream,pos,sqTag);
			if( sqs >=0) {
				len=sqs-pos+8;
				// need to skip the sequence delim of end of the sequence
				sqs=sqs+8;
				unlimitedSQLength=true;
			}
			else {
				System.out.println("MessageItem - unterminated sequence "+tag);
				noTerminator=true;
				// see if we can find a terminating delimitation;
				sqTag = "[0xfffe][0xe00d]"; // Item Delimitation
				sqs=findNextOccurence(stream,pos,sqTag);
				if( sqs >=0) {
					// need to skip the terminator at the end of the sequence
					len=sqs-pos+8;
					sqs=sqs+8;
				} else {
					sqTag = "[0xfffe][0xe00d]"; // Item Delimitation
					sqs=findNextOccurence(stream,pos+8,sqTag);
					if( sqs >=0) {
						System.out.println("MessageItem - unterminated sequence IS NOT empty ?"+tag);
						// need to skip the terminator at the end of the sequence
						len=sqs-pos+8;
						sqs=sqs+8;
					} else {
						sqs=skipSequenceItems(stream,pos);
						if( sqs>0 && sqs!=pos) {
							System.out.println("MessageItem - unterminated sequence NOT empty ?"+tag);
							len=sqs-pos;
						} else {
							System.out.println("MessageItem - unterminated sequence looks empty ?"+tag);
							len=0;
							sqs=pos;
						}
					}
				}
			}
			if(debug) System.out.println("\t\tSequence"+tag+" got length = "+len);
			if( pos+len > stream.length) {
				throw new ArrayIndexOutOfBoundsException("MessageItem.addElement-sequence");
			}
			// A sequence with no delimiter of its own gets one appended: tag bytes fe ff dd e0 and
			// four zero length bytes left from the allocation. sqs still marks where the stream
			// continues, so the added bytes are not counted as consumed.
			if( noTerminator) {
				// add a forced terminator
				val = new byte[len+8];
				System.arraycopy(stream, pos, val, 0, len);
				System.out.println("MessageItem - ADD SQ terminator for "+tag);
				byte[] v=val;
				// sequence delimitation tag followed by a zero length
				v[len+1]=(byte)0xff;
				v[len+0]=(byte)0xfe;
				v[len+3]=(byte)0xe0;
				v[len+2]=(byte)0xdd;
			} else {
				val = new byte[len];
				System.arraycopy(stream, pos, val, 0, len);
			}
			keys.addElement(tag);
			types.addElement(vr);
			if( bigEndian || explicitVR) {
				val=convertSequenceToDefaultSyntax(tag,val);
			}
			values.addElement(val);
			set.put(tag,val);
			// From here len is the absolute end offset, as on the defined-length path.
			len=sqs;
			if(debug) System.out.println(DicomDict.toString(tag,vr,val)+"    ["+len+"/(-1)"+stream.length+"]");
			if(decodeSequences) {
				try {
					byte[] newVal=decodeSequence(false,false,tag,val,0,-1,true);
					if( newVal!=val) {
						val=newVal;
						replaceValue(tag,val);
						changedStream=true;
					}
				}
				catch(Exception x) {
					NCaseUI.trace("MessageItem","decode Variable Sequence "+tag+" Exception = "+x,2);
				}
			}
		}
		// After a group length element, groupStart moves to its end, so the check on the next
		// group compares the stated length with the bytes that follow it. A value that is not 4
		// bytes long disables the check for this group.
		if (getTag(tag)==0 &&  val != null) {
			// keep track of group length;
			groupStart = len;
			if(  val.length != 4) {
				NCaseUI.trace("MessageItem","addElement "+tag+" Group length value has length = "+val.length+" should be UL = 4 ",3);
				groupLength=-1;
			} else groupLength = ((val[3]&0xff) << 24) + ((val[2]&0xff) << 16) + ((val[1]&0xff) << 8) + (val[0]&0xff);
		}
		return len - start;
    }

    /**
     * VRs that carry 2 reserved bytes and a 4-byte length in explicit encoding. null counts as
     * short.
     */
    public static boolean isLongVRType(String vr) {
        if( vr==null) return false;
        if( "OB".equals(vr) || "OW".equals(vr) || "SQ".equals(vr) ||"UN".equals(vr) || "UT".equals(vr)) return true;
        return false;
    }

    private int itemLength(String vr,byte[] stream, int pos) {
		return itemLength(vr,stream,pos,explicitVR);
	}

    /**
     * Reads a little-endian length at pos. Explicit long VRs use 4 bytes after the 2 reserved
     * bytes, explicit short VRs 2 bytes, implicit elements 4 bytes. Undefined length FF FF FF FF
     * comes back as -1. Example: explicit short bytes 0a 00 give 10. Non-zero reserved bytes are
     * traced but do not stop the read.
     */
    public static int itemLength(String vr,byte[] stream, int pos, boolean isExplicit) {
        int len = 0;
        if (isExplicit) {
            if (isLongVRType(vr)) {
                if(stream[pos]!=0||stream[pos+1]!=0) {
                    NCaseUI.trace("MessageItem","itemLength: Protocol Violation "+stream[pos+1]+"/"+stream[pos],2);
                }
                len = (((stream[pos + 5]&0xff) << 24) + ((stream[pos + 4]&0xff) << 16) + ((stream[pos + 3]&0xff) << 8) + (stream[pos + 2]&0xff));
            }
            else {
                len = (((stream[pos + 1]&0xff) << 8) + (stream[pos]&0xff));
            }
        }
        else {
            len=(((stream[pos+3]&0xff)<<24) + ((stream[pos+2]&0xff)<<16) + ((stream[pos+1]&0xff)<<8) + (stream[pos]&0xff));
        }
        return len;
    }

	/**
	* convertSequenceToDefaultSyntax
	* get a sequence buffer in explicit of BE syntax and convert
	* it to non explicit LE
	*/
	public byte[] convertSequenceToDefaultSyntax(String tagname,byte[] buffer) throws ArrayIndexOutOfBoundsException {
		// Re-encodes a sequence value into implicit little-endian, recursing into nested
		// sequences. Item lengths are recalculated because header sizes differ. Each item's length
		// is written once the next item, a delimiter or the end of the buffer is reached. Any
		// failure comes out as an index error with the position reached.
		if(debug) NCaseUI.trace("MessageItem","convertSequenceToDefaultSyntax "+tagname+" /"+buffer.length,99);
		int pos =0;
		byte[] out;
		byte[] result;
		try {
			// Implicit headers are never larger than explicit ones (8 bytes against 8 or 12), so
			// the output cannot outgrow the input. The result is trimmed at the end.
			out=new byte[buffer.length];
			// This array is larger than the resulting
			// array in explcit data, but its too bad ...
			int offs=0;
			// lenPos is the output offset of the open item's length field and startAt the offset
			// of its first content byte. -1 means no item is open.
			int lenPos=-1; // position of the length data to correct
			int startAt=0; // where in the out buff to start
			while(pos < buffer.length) {
				String tag = tagToString(buffer, pos);
				// Sequence delimiter: only its 4 tag bytes are copied, so the 4 length bytes in
				// the output stay zero. It closes the open item with its measured length.
				if(tag.equals("[0xfffe][0xe0dd]")) {
					if(debug) NCaseUI.trace("MessageItem","convertSequenceToDefaultSyntax SQ end is "+tag+" at "+pos+"/"+offs,99);
					// Sequence delimitation item
					System.arraycopy(buffer,pos,out,offs,4);
					if(lenPos>=0) {
						int slen=offs-startAt;
						if(debug) NCaseUI.trace("MessageItem","convertSequenceToDefaultSyntax SQ term is "+tag+" /"+slen,99);
						out[lenPos]=(byte)(slen &0xff);
						out[lenPos+1]=(byte)((slen>>8) &0xff);
						out[lenPos+2]=(byte)((slen>>16) &0xff);
						out[lenPos+3]=(byte)((slen>>24) &0xff);
						lenPos=-1;
					}
					pos+=8;offs+=8;
					continue;
				}
				// An item delimiter means the item had undefined length. Its length field is set
				// to -1 so the delimiter still marks its end.
				if(tag.equals("[0xfffe][0xe00d]")) {
					// terminating item
					System.arraycopy(buffer,pos,out,offs,8);
					pos+=8;
					if(lenPos>=0) {
						int slen=-1;
						if(debug) NCaseUI.trace("MessageItem","convertSequenceToDefaultSyntax IT term is "+tag+" /"+slen+" at "+(pos-8),99);
						out[lenPos]=(byte)(slen &0xff);
						out[lenPos+1]=(byte)((slen>>8) &0xff);
						out[lenPos+2]=(byte)((slen>>16) &0xff);
						out[lenPos+3]=(byte)((slen>>24) &0xff);
					}
					lenPos=-1;
					offs+=8;
					continue;
				}
				if(tag.equals("[0xfffe][0xe000]")) {
					// item
					if(lenPos>=0) {
						int slen=offs-startAt;
						if(debug) NCaseUI.trace("MessageItem","convertSequenceToDefaultSyntax ITEM term at "+pos+"/"+slen,99);
						out[lenPos]=(byte)(slen &0xff);
						out[lenPos+1]=(byte)((slen>>8) &0xff);
						out[lenPos+2]=(byte)((slen>>16) &0xff);
						out[lenPos+3]=(byte)((slen>>24) &0xff);
					} else if(debug) {
						NCaseUI.trace("MessageItem","convertSequenceToDefaultSyntax new ITEM at "+pos,99);
					}
					System.arraycopy(buffer,pos,out,offs,8);
					pos+=8;
					lenPos=offs+4;startAt=offs+8;
					offs+=8;
					if(debug) NCaseUI.trace("MessageItem","convertSequenceToDefaultSyntax Start item "+tag+" /"+pos+">"+offs,99);
					continue;
				}
				// copy the tag
				System.arraycopy(buffer,pos,out,offs,4);
				pos+=4;offs+=4;
				String vr = null;
				if(explicitVR) {
					// process explcit coding
					vr=new String(buffer,pos,2,"utf-8");
					// The VR must be two zero bytes or two printable ASCII bytes. Anything else
					// means the buffer is not explicit, and the conversion fails.
					if(!((buffer[pos]==0 && buffer[pos+1]==0) || (buffer[pos]>=0x20 && buffer[pos]<127 && buffer[pos+1]>=0x20 && buffer[pos+1]<127) )) {
						throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToDefaultSyntax "+vr+"/"+buffer[pos]+","+buffer[pos+1] +" VR is not valid="+vr);
					}
					pos+=2;
				}
				int len=itemLength(vr,buffer,pos);
				if(explicitVR) {
					pos+=2;
					if(isLongVRType(vr)) pos+=4;
				} else {
					pos+=4;
				}
				if(debug) NCaseUI.trace("MessageItem","convertSequenceToDefaultSyntax Data item "+tag+" /"+vr+"["+len+"]/"+pos+">"+offs,99);
				byte[] val;
				if( len >= 0) {
					// data items
					if(pos+len > buffer.length) {
						throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToDefaultSyntax "+vr+"/"+pos+"+"+len+" > "+buffer.length);
					}
					val = new byte[len];
					System.arraycopy(buffer, pos, val, 0, len);
					// convert to little endian byte order
                    if( vr != null && bigEndian) {
						if (vr.equals("SS") || vr.equals("US") || vr.equals("OW")|| vr.equals("AT")) {
							reverseBytes(val, 2);
						} else {
							if (vr.equals("UL") || vr.equals("SL") || vr.equals("FL")) {
								reverseBytes(val, 4);
							} else {
								if (vr.equals("FD")) {
									reverseBytes(val, 8);
								}
							}
						}
					}
					if( vr != null && vr.equals("SQ")) {
						val = convertSequenceToDefaultSyntax(tagname+"."+tag,val);
					}
					pos += len;
				} else if( len != -1) {
					throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToDefaultSyntax "+vr+"/"+pos+" -ve length="+len);
				} else {
					// found a sequence
					len=0;
					// Nested undefined-length value: it runs to and includes its sequence
					// delimiter, or to the end of the buffer.
					String sqTag = "[0xfffe][0xe0dd]"; // SQ Delimitaton
					int sqs=findNextOccurence(buffer,pos,sqTag);
					if( sqs >=0) len=sqs-pos+8;
					else len=buffer.length-pos;
					val = new byte[len];
					System.arraycopy(buffer, pos, val, 0, len);
					val = convertSequenceToDefaultSyntax(tagname+"."+tag,val);
					pos+=len;
				}
				// write the length then the data
				len=getValueLength(tag,vr,val);
				// len was just recomputed by getValueLength. It is -1 for an SQ value ending in a
				// sequence delimiter and for pixel data forced unlimited, otherwise the byte
				// count.
				out[offs]=(byte)(len &0xff);
				out[offs+1]=(byte)((len >>8) &0xff);
				out[offs+2]=(byte)((len >>16) &0xff);
				out[offs+3]=(byte)((len >>24) &0xff);
				offs+=4;
				// copy in the actual data
				System.arraycopy(val, 0, out, offs, val.length);
				offs+=val.length;
			}
			if(lenPos>=0) {
				int slen=offs-startAt;
				if(debug) NCaseUI.trace("MessageItem","convertSequenceToDefaultSyntax Exit len= "+slen,99);
				out[lenPos]=(byte)(slen &0xff);
				out[lenPos+1]=(byte)((slen>>8) &0xff);
				out[lenPos+2]=(byte)((slen>>16) &0xff);
				out[lenPos+3]=(byte)((slen>>24) &0xff);
			}
			if(out.length > offs) {
				result=new byte[offs];
				System.arraycopy(out,0,result,0,offs);
			} else result=out;
		}
		catch(Exception xx) {
			throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToDefaultSyntax<"+xx+"> at "+pos+"/"+buffer.length);
		}
		if(debug)
			NCaseUI.trace("MessageItem","convertSequenceToDefaultSyntax DONE "+tagname+" =>"+result.length,99);
		return result;
	}

	/**
	* convertSequenceToExplicitSyntaxLE
	* get a sequence buffer in non explicit syntax
	* and convert it to explcit LE
	* @param tagname the name of the tag
	* @param buffer the coded data
	*/
	public byte[] convertSequenceToExplicitSyntax(String tagname,byte[] buffer,boolean swapBytes) throws ArrayIndexOutOfBoundsException {
		// Re-encodes an implicit sequence value into explicit syntax, recursing into nested
		// sequences and recomputing item lengths. With swapBytes, tags, lengths and numeric values
		// are written big-endian.
		if(debug)
			NCaseUI.trace("MessageItem","convertSequenceToExplicitSyntax "+tagname+" /"+buffer.length,99);
		int pos =0;
		byte[] out;
		byte[] result;
		try {
			// Explicit headers can be larger: an empty element grows from 8 bytes implicit to 12
			// with a long VR, so 1.5 times the input is the worst case. The result is trimmed at
			// the end.
			out=new byte[buffer.length+buffer.length/2];
			if(debug) {
				NCaseUI.trace("MessageItem","convertSequenceToExplicitSyntax allocation is "+out.length+" for input "+buffer.length,99);
			}
			int offs=0;
			int lenPos=-1; // position of the length data to correct
			int startAt=0; // where in the out buff to start
			int item=0;
			while(pos < buffer.length) {
				String tag = tagToString(buffer, pos);
				if(tag.equals("[0xfffe][0xe0dd]")) {
					// Sequence delimitation item
					item=0;
					if(swapBytes) {
						out[offs]=buffer[pos+1];
						out[offs+1]=buffer[pos];
						out[offs+2]=buffer[pos+3];
						out[offs+3]=buffer[pos+2];
					} else
						System.arraycopy(buffer,pos,out,offs,4);
					if(lenPos>=0) {
						int slen=offs-startAt;
						if(swapBytes) {
							out[lenPos+3]=(byte)(slen &0xff);
							out[lenPos+2]=(byte)((slen>>8) &0xff);
							out[lenPos+1]=(byte)((slen>>16) &0xff);
							out[lenPos]=(byte)((slen>>24) &0xff);
						} else {
							out[lenPos]=(byte)(slen &0xff);
							out[lenPos+1]=(byte)((slen>>8) &0xff);
							out[lenPos+2]=(byte)((slen>>16) &0xff);
							out[lenPos+3]=(byte)((slen>>24) &0xff);
						}
						lenPos=-1;
					}
					pos+=8;offs+=8;
					if(debug) NCaseUI.trace("MessageItem","convertSequenceToExplicitSyntax SQ term is "+tag+" /"+(pos)+"/"+offs,99);
					continue;
				}
				// An item delimiter marks an undefined-length item, so its length field becomes FF
				// FF FF FF. item counts finished items and is used to name nested sequences in
				// messages.
				if(tag.equals("[0xfffe][0xe00d]")) {
					// terminating item
					if(swapBytes) {
						out[offs]=buffer[pos+1];
						out[offs+1]=buffer[pos];
						out[offs+2]=buffer[pos+3];
						out[offs+3]=buffer[pos+2];
					} else
						System.arraycopy(buffer,pos,out,offs,8);
					pos+=8;
					if(lenPos>=0) {
						// set undefined length
						out[lenPos]=(byte)(0xff);
						out[lenPos+1]=(byte)(0xff);
						out[lenPos+2]=(byte)(0xff);
						out[lenPos+3]=(byte)(0xff);
					}
					lenPos=-1;
					offs+=8;
					if(debug) NCaseUI.trace("MessageItem","convertSequenceToExplicitSyntax IT term is "+tag+" /"+(pos)+"/"+offs,99);
					item++;
					continue;
				}
				if(tag.equals("[0xfffe][0xe000]")) {
					// item
					if(lenPos>=0) {
						int slen=offs-startAt;
						if(debug) NCaseUI.trace("MessageItem","convertSequenceToExplicitSyntax ITEM term at "+pos+"/"+slen,99);
						if(swapBytes) {
							out[lenPos+3]=(byte)(slen &0xff);
							out[lenPos+2]=(byte)((slen>>8) &0xff);
							out[lenPos+1]=(byte)((slen>>16) &0xff);
							out[lenPos]=(byte)((slen>>24) &0xff);
						} else {
							out[lenPos]=(byte)(slen &0xff);
							out[lenPos+1]=(byte)((slen>>8) &0xff);
							out[lenPos+2]=(byte)((slen>>16) &0xff);
							out[lenPos+3]=(byte)((slen>>24) &0xff);
						}
					} else if(debug) {
						NCaseUI.trace("MessageItem","convertSequenceToExplicitSyntax new ITEM at "+pos,99);
					}
					if(swapBytes) {
						out[offs]=buffer[pos+1];
						out[offs+1]=buffer[pos];
						out[offs+2]=buffer[pos+3];
						out[offs+3]=buffer[pos+2];
					} else
						System.arraycopy(buffer,pos,out,offs,8);
					pos+=8;
					lenPos=offs+4;startAt=offs+8;
					offs+=8;
					if(debug) NCaseUI.trace("\t\tMessageItem","convertSequenceToExplicitSyntax Start item "+tag+" /"+pos+">"+offs,99);
					continue;
				}
				// copy the tag
				if(swapBytes) {
					out[offs]=buffer[pos+1];
					out[offs+1]=buffer[pos];
					out[offs+2]=buffer[pos+3];
					out[offs+3]=buffer[pos+2];
				} else
					System.arraycopy(buffer,pos,out,offs,4);
				pos+=4;offs+=4;
				// The implicit stream carries no VR, so it comes from the dictionary, with
				// undetermined ones resolved by getEncoding.
				String vr=getEncoding(tag,item);
				System.arraycopy(vr.getBytes(),0,out,offs,2);
				offs+=2;
				int len=itemLength(vr,buffer,pos,false);
				pos+=4;
				if(debug) NCaseUI.trace("\t\tMessageItem","convertSequenceToExplicitSyntax Real item "+tag+" /"+vr+"["+len+"]/"+pos+">"+offs,99);
				byte[] val;
				boolean defLength=true;
				if( len >= 0) {
					// data items
					if(pos+len > buffer.length) {
						throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToExplicitSyntax "+vr+"/"+pos+"+"+len+" > "+buffer.length);
					}
					val = new byte[len];
					// A group length inside an item (other than group 0x0002) is recomputed for
					// explicit header sizes from the elements that follow it in the same item.
					if(len==4 && tag.endsWith("][0x0000]")&&!tag.startsWith("[0x0002]")) {
						int newLen=getExplicitGroupLength(tagname,tag,buffer,pos+4);
						val[3] = (byte)((newLen >> 24) &0xff);
						val[2] = (byte)((newLen >> 16) &0xff);
						val[1] = (byte)((newLen >> 8) &0xff);
						val[0] = (byte)((newLen) &0xff);
					} else
						System.arraycopy(buffer, pos, val, 0, len);
					if( vr != null && swapBytes) {
						if (vr.equals("SS") || vr.equals("US") || vr.equals("OW")|| vr.equals("AT")) {
							reverseBytes(val, 2);
						} else {
							if (vr.equals("UL") || vr.equals("SL") || vr.equals("FL")) {
								reverseBytes(val, 4);
							} else {
								if (vr.equals("FD")) {
									reverseBytes(val, 8);
								}
							}
						}
					}
					// A nested sequence whose value ends in a sequence delimiter keeps an
					// undefined length in the output.
					if( vr != null && vr.equals("SQ")) {
						if( tagToString(val, val.length-8).equals("[0xfffe][0xe0dd]") ) {
							NCaseUI.trace("\tMessageItem","SQ has specified length but is terminated",3);
							defLength=false;
						}
						val = convertSequenceToExplicitSyntax(tagname+"["+item+"]."+tag,val,swapBytes);
					}
					pos += len;
				} else if( len != -1) {
					throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToExplicitSyntax "+vr+"/"+pos+" -ve length="+len);
				} else {
					// found a sequence
					defLength=false;
					// Nested undefined-length value: it extends through the first item delimiter,
					// else through the first sequence delimiter, else to the end of the buffer. It
					// is always written with undefined length.
					len=0;
					// needs to find terminator of either type ...
					int sqs=findNextOccurence(buffer,pos,"[0xfffe][0xe00d]",false);
					if(sqs<0) sqs=findNextOccurence(buffer,pos,"[0xfffe][0xe0dd]",false);
					if( sqs >=0) len=sqs-pos+8;
					else len=buffer.length-pos;
					byte[] seq = new byte[len];
					System.arraycopy(buffer,pos,seq,0,len);
					val = convertSequenceToExplicitSyntax(tagname+"["+item+"]."+tag,seq,swapBytes);
					pos+=len;
				}
				// copy the length and data depending upon VR coding ...
				len=val.length;
				// Long VRs get 2 reserved bytes and a 4-byte length (FF FF FF FF when undefined).
				// Short VRs get a 2-byte length. The reserved bytes are skipped rather than
				// written, so they hold the zeros from the output allocation.
				if(isLongVRType(vr)) {
					offs+=2;
					if(defLength) {
						if(swapBytes) {
							out[offs+3]=(byte)(len &0xff);
							out[offs+2]=(byte)((len >>8) &0xff);
							out[offs+1]=(byte)((len >>16) &0xff);
							out[offs]=(byte)((len >>24) &0xff);
						} else {
							out[offs]=(byte)(len &0xff);
							out[offs+1]=(byte)((len >>8) &0xff);
							out[offs+2]=(byte)((len >>16) &0xff);
							out[offs+3]=(byte)((len >>24) &0xff);
						}
					} else {
						out[offs]=(byte)(0xff);
						out[offs+1]=(byte)(0xff);
						out[offs+2]=(byte)(0xff);
						out[offs+3]=(byte)(0xff);
					}
					offs+=4;
				} else {
					// get the length of the data
					if(swapBytes) {
						out[offs+1]=(byte)(len &0xff);
						out[offs]=(byte)((len >>8) &0xff);
						offs+=2;
					} else {
						out[offs++]=(byte)(len &0xff);
						out[offs++]=(byte)((len >>8) &0xff);
					}
				}
				// copy in the actual data
				System.arraycopy(val, 0, out, offs, val.length);
				offs+=len;
				if(debug) NCaseUI.trace("\tMessageItem","Tag "+tag+"/"+vr+"/"+len+"/"+pos+">"+offs,99);
			}
			if(lenPos>=0) {
				int slen=offs-startAt;
				if(debug) NCaseUI.trace("MessageItem","convertSequenceToExplicitSyntax Exit len= "+slen,99);
				if(swapBytes) {
					out[lenPos+3]=(byte)(slen &0xff);
					out[lenPos+2]=(byte)((slen>>8) &0xff);
					out[lenPos+1]=(byte)((slen>>16) &0xff);
					out[lenPos]=(byte)((slen>>24) &0xff);
				} else {
					out[lenPos]=(byte)(slen &0xff);
					out[lenPos+1]=(byte)((slen>>8) &0xff);
					out[lenPos+2]=(byte)((slen>>16) &0xff);
					out[lenPos+3]=(byte)((slen>>24) &0xff);
				}
			}
			if(out.length > offs) {
				result=new byte[offs];
				System.arraycopy(out,0,result,0,offs);
			} else result=out;
		}
		catch(Exception xx) {
			if(debug) {
				NCaseUI.trace("MessageItem","convertSequenceToExplicitSyntax "+tagname+" Exception at "+pos+"/"+buffer.length+" =>"+xx,99);
			}
			throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToExplicitSyntax "+pos+"/"+buffer.length);
		}
		if(debug)
			NCaseUI.trace("MessageItem","convertSequenceToExplicitSyntax "+tagname+" =>"+result.length,99);
		return result;
	}

	/**
	* get an explcit container's length
	*/
	private int getExplicitVRSQLength(String tagname,byte[] buf) {
		// Size of a stored (implicit) sequence value once re-encoded as explicit in this item's
		// byte order. Explicit output is sized with this so that sizes match what write produces.
		byte[] b2=convertSequenceToExplicitSyntax(tagname,buf,bigEndian);
		return b2.length;
	}

    private int findNextOccurence(byte[] str,int pos,String tag) {
		return findNextOccurence(str,pos,tag,explicitVR);
	}

    /**
     * Returns the offset of the first element whose tag equals tag. It steps over whole elements
     * rather than scanning bytes, so the same bytes inside a value do not match. Items and
     * undefined-length elements are skipped to their delimiters. Returns -1 when the tag is not
     * found or a nested undefined-length element has no delimiter.
     */
    public static int findNextOccurence(byte[] str,int pos,String tag,boolean explicit) {
        int offs = pos;
        int len=str.length;
        while (offs < len) {
            String tt = tagToString(str, offs);
            if (tt.equals(tag)) {
                return offs;
            }
			// An item delimiter met here is traced and skipped as 8 bytes.
			if( tt.equals("[0xfffe][0xe00d]")) {
				offs += 8;
				NCaseUI.trace("MessageItem","findNextOccurence: SQ Item delim not expected "+tt,2);
				continue;
			}
            offs += 4;
            // Item lengths are always 4 bytes little-endian. An undefined-length item is skipped
            // through its item delimiter.
            if( tt.equals("[0xfffe][0xe000]")) {
				int l=(((str[offs+3]&0xff) << 24) + ((str[offs+2]&0xff) << 16) + ((str[offs+1]&0xff) << 8) + (str[offs]&0xff));
				offs+=4;
				if( l < 0) {
					if( l!=-1) {
						NCaseUI.trace("MessageItem","findNextOccurence: SQ Item has length = "+l,2);
					}
					int n=findNextOccurence(str,offs,"[0xfffe][0xe00d]",explicit);
					if( n<0) {
						// unterminated sequence !, general problem, skip to end ...
						NCaseUI.trace("MessageItem","findNextOccurence: SQ Item not terminated, length = "+l,2);
						return -1;
					}
					l = n - offs + 8;
				}
				offs+=l;
				continue;
			}
			String vr=null;
            if (explicit) {
				int ds1 = str[offs] & 0xff;
				int ds2 = str[offs + 1] & 0xff;
				if(((ds1 >= 'A' && ds1 <= 'Z') || (ds1 >= 'a' && ds1 <= 'z')) && ((ds2 >= 'A' && ds2 <= 'Z') || (ds2 >= 'a' && ds2 <= 'z'))) {
					vr=new String(str,offs,2);
				} else if( tt.equals("[0xfffe][0xe00d]") || tt.equals("[0xfffe][0xe0dd]")) {
					vr="UL";
					NCaseUI.trace("MessageItem","findNextOccurence - unexpected term<"+tt+">",3);
				} else {
					NCaseUI.trace("MessageItem","findNextOccurence - bad VR<"+ds1+"><"+ds2+">",2);
					// The bytes '#' and space in the VR position are read as US. Other non-letters
					// are read as UN, which has a 4-byte length.
					if(ds1=='#' && ds2==32) {
						System.out.println("Process # VR as US");
						vr="US";
					} else
						vr="UN";
				}
                offs += 2;
            }
            else {
                vr=DicomDict.getDicomType(tt);
            }
            int itemLen = itemLength(vr, str, offs,explicit);
            if (explicit) {
                offs += 2;
                if( isLongVRType(vr))  offs+=4;
            }
            else {
                offs += 4;
            }
            if( itemLen == -1) {
                // un terminated sequence/ variable image!
                int n=findNextOccurence(str,offs,"[0xfffe][0xe0dd]",explicit);
                if( n<0) {
                    // unterminated sequence !, general problem, skip to end ...
                    int total = str.length - offs;
                    NCaseUI.trace("MessageItem","findNextOccurence: Sequence not terminated, length = "+total,2);
                    return -1;
                }
                itemLen=n-offs + 8;
            }
            offs += itemLen;
        }
        return -1;
    }
	

	/**
	 *  decode the sequence at a tag.
	 *  @param tag the tag of the sequence
	 *  @return  the sequence data, recoded if items changed
	 *  @exception ArrayIndexOutOfBoundsException for bad sequence
	 *  data.
	 */
	public byte[] decodeSequence(String tag, byte[] sequence) throws ArrayIndexOutOfBoundsException {
		return decodeSequence(tag,sequence,0,-1);
	}
	public byte[] decodeSequence(String tag, byte[] sequence, int offset) throws ArrayIndexOutOfBoundsException {
		return decodeSequence(tag,sequence,offset,-1);
	}
	public byte[] decodeSequence(String tag, byte[] sequence, int offset,int items) throws ArrayIndexOutOfBoundsException {
		return decodeSequence(tag,sequence,offset,items,true);
	}
	public byte[] decodeSequence(String tag, byte[] sequence, int offset,int items,boolean decodeUncoded) throws ArrayIndexOutOfBoundsException {
		return decodeSequence(bigEndian, explicitVR ,tag,sequence,offset,items,decodeUncoded);
	}
	/**
	 *  decode the data at a tag - must be a sequence.
	 *  @param tag the tag of the sequence
	 *  @param sequence the  data to decode
	 *  @param offset the start position
	 *  @param items a maximum number of items (-1 means all)
	 *  @param decodeUncoded flag to decode the sequences within the items
	 *  @return the sequence data, recoded if items changed
	 *  @exception ArrayIndexOutOfBoundsException for bad sequence
	 *  data.
	 */
	public byte[] decodeSequence(boolean isBigEndian,boolean isexplicit,String tag, byte[] sequence, int offset,int items,boolean decodeUncoded) throws ArrayIndexOutOfBoundsException {
		// Splits a sequence value into items, parses each item as its own MessageItem and adds its
		// elements here under tag[n].key (or the bare key when tag is null). Returns the sequence
		// bytes, in a new array if any item had to be re-encoded. Item length problems are
		// remembered and thrown after the loop, so elements of items already read stay added.
		int item=0;
		int pos=offset;
		String err = null;
        if(debug)
            NCaseUI.trace("MessageItem","decodeSequence - "+tag+"["+sequence.length+","+offset+","+items+"]",99);
		while(pos < sequence.length) {
			int itemlen=-1;
			int len=-1;
			String delim=tagToString(sequence,pos);
			// A sequence delimiter ends the loop. Bytes after it are only traced.
			if(delim.equals("[0xfffe][0xe0dd]")) {
				// got the end of the sequence
				if(pos+8 < sequence.length) {
					NCaseUI.trace("MessageItem","decodeSequence - SQ delim is early[ "+(pos+8-sequence.length)+"] "+tag,3);
				}
				if(debug) NCaseUI.trace("MessageItem","decodeSequence - "+tag+" SQ end delim at "+pos+" of "+sequence.length,99);
				break;
			}
			// A stray item delimiter is overwritten in place with padding and skipped.
			// modifiedStream tells the caller the buffer changed.
			if( delim.equals("[0xfffe][0xe00d]")) {
					NCaseUI.trace("MessageItem","decodeSequence - Unexpected ITEM delim "+delim,3);
					try {
						sequence[pos+6]=(byte)(0xfc);
						sequence[pos+4]=(byte)(0xfc);
						sequence[pos+2]=(byte)(0xfc);
						sequence[pos+0]=(byte)(0xfc);
						sequence[pos+7]=(byte)(0xff);
						sequence[pos+5]=(byte)(0xff);
						sequence[pos+3]=(byte)(0xff);
						sequence[pos+1]=(byte)(0xff);
						modifiedStream=true;
					}
					catch( Exception xx) {};
					pos+=8; // skip the item delimitation
					if( pos>= sequence.length) {
						NCaseUI.trace("MessageItem","decodeSequence - sequence end has extra ITEM delim "+delim,3);
					}
					continue;
			}
			if(delim.equals("[0xfffe][0xe000]")) {
				// got the next item
				pos+=4; // skip the [0xfffe][0xe000]
				itemlen=(((sequence[pos+3]&0xff) << 24) + ((sequence[pos+2]&0xff) << 16) + ((sequence[pos+1]&0xff) << 8) + (sequence[pos]&0xff));
				pos+=4;
				if(debug) {
                    NCaseUI.trace("MessageItem","decodeSequence - "+tag+" item start, length="+itemlen+" @"+(pos-8),99);
				}
				len=itemlen;
				// Undefined-length item: its content runs to the next item delimiter, and itemlen
				// adds the delimiter's 8 bytes so the next item starts after it. Without an item
				// delimiter, the content runs to a sequence delimiter, then to the next item tag,
				// then to the end, with nothing extra skipped.
				if( itemlen < 0) {
					if( debug || itemlen != -1)
					NCaseUI.trace("MessageItem","decodeSequence - SQ item length="+itemlen+" for "+tag,99);
					// unterminated item, general problem, skip to end ...
					int n=findNextOccurence(sequence,pos,"[0xfffe][0xe00d]",isexplicit);
					if( n<0) {
						if(debug)
							NCaseUI.trace("MessageItem","decodeSequence - SQ item no item end "+tag,99);
						// unterminated item, general problem, skip to end ...
						n=findNextOccurence(sequence,pos,"[0xfffe][0xe0dd]",isexplicit);
						if( n<0) {
							// unterminated item, general problem, skip to end ...
							n=findNextOccurence(sequence,pos,"[0xfffe][0xe000]",isexplicit);
							if( n<0) {
								n=sequence.length;
							}
							len=n-pos;
							itemlen=len;
						} else {
							len=n-pos;
							itemlen=len;
						}
					} else {
						len = n - pos;
						itemlen = len + 8;
						if(debug) {
							NCaseUI.trace("MessageItem","decodeSequence - SQ item, item end at "+n+" length="+len+" for tag "+tag+" with terminator length="+itemlen,99);
						}
					}
				} else if(pos+itemlen > sequence.length) {
					// A stated length past the end is clipped to the bytes left. The item is still
					// decoded, and the error is thrown after the loop. If nothing is left at all,
					// the method throws at once.
					len=sequence.length - pos;
					if( len <= 0) {
						throw new ArrayIndexOutOfBoundsException("MessageItem.decodeSequence["+pos+"+"+itemlen+"/"+sequence.length+"]");
					}
					err="Item Length is too long "+itemlen+">"+len;
					itemlen=len;
				}
			} else {
				NCaseUI.trace("MessageItem","decodeSequence - no SQ item delimitation for "+tag,3);
				len=sequence.length - pos;
				itemlen=len;
			}
			if(pos+itemlen > sequence.length) {
				len=sequence.length - pos;
				if( len <= 0) {
					throw new ArrayIndexOutOfBoundsException("MessageItem.decodeSequence["+pos+"+"+itemlen+"/"+sequence.length+"]");
				}
				err="Item Length is too long "+itemlen+">"+len;
				itemlen=len;
			}
			byte[] itemData=new byte[len];
			System.arraycopy(sequence,pos,itemData,0,len);
			MessageItem seq=null;
			try {
				seq=new MessageItem(itemData,0,isexplicit,isBigEndian,false,decodeUncoded);
			}
			catch(Exception x) {
				err="Item could not be decoded:"+x;
				break;
			}
			// A child whose items were re-encoded is written out and spliced in place of the old
			// content. itemlen keeps any delimiter bytes beyond the content. Example: 100 content
			// bytes recoded to 92 shrink the sequence by 8, and the next item is found 8 bytes
			// earlier.
			if(seq.changedData()) {
				// the data changed ...
				int rlen=seq.size();
				byte[] newseq=new byte[rlen];
				try {
					seq.write(newseq,0);
					byte[] newSequence=new byte[pos+rlen+(sequence.length-(pos+len))];
					System.arraycopy(sequence,0,newSequence,0,pos);
					System.arraycopy(newseq,0,newSequence,pos,rlen);
					System.arraycopy(sequence,pos+len,newSequence,pos+rlen,sequence.length-(pos+len));
					itemlen=rlen+(itemlen-len);
					sequence=newSequence;
					changedStream=true;
				}catch(Exception xx) {
					NCaseUI.trace("MessageItem","decodeSequence failed to recode stream:"+xx,2);
				}
			} else if(seq.modifiedData()) {
				// have to put back at the same length
				System.arraycopy(itemData,0,sequence,pos,itemData.length);
				System.out.println("MessageItem: Warning Decode seq item:Modified stream<"+tag+","+pos+","+itemData.length+"> in "+sequence.length);
			}
			// Iterate through the MessageItem and install
			// the  items as data components of the set
			try {
				for( int i=0;;i++) {
					String key = seq.getKeyAt(i);
					String type = seq.getTypeAt(i);
					byte[] val = seq.getValueAt(i);
					String mapped;
					if( tag!=null)
						mapped=tag+"["+item+"]."+key;
					else
						mapped=key;
					// An entry already present means this sequence was decoded before, for
					// instance by an earlier toString. Decoding then returns without adding
					// duplicates. The loop ends when getKeyAt throws past the child's last
					// element.
					if( set.containsKey(mapped)) {
						if(debug) System.out.println("Decode seq item "+tag+" is already decoded");
						return sequence;
					}
					set.put(mapped, val);
					keys.addElement(mapped);
					values.addElement(val);
					types.addElement(type);
					if(debug) System.out.println(mapped+" = "+DicomDict.toString(key,val));
				}
			}
			catch(Exception x) {}
			item++;
			pos+=itemlen;
			// items > 0 limits how many items are decoded. -1 decodes all of them.
			if(items > 0) {
				if(item>=items) {
					// gone for enough already
					break;
				}
			}
		}
		if( err != null) {
			throw new ArrayIndexOutOfBoundsException("MessageItem.decodeSequence["+tag+"]:"+err);
		}
		return sequence;
	}

	/**
		Reverse bytes in the given bytes stream. Assists conversion
		between LE and BE coding
    */
    public static void reverseBytes(byte[] bytes,int chunkSize) {
        // Reverses each full chunk in place: with chunkSize 4, 01 02 03 04 05 06 becomes 04 03 02
        // 01 05 06. The loop ends when an index runs past the array, so a trailing partial chunk
        // is left unchanged. chunkSize must be at least 2: with 0 or 1 nothing indexes the array
        // and the loop never ends.
        try {
            int i=0;
            while(true) {
				int j,k;
				for(k = 0;k < chunkSize/2;k++){
					j = chunkSize-k-1;
                    int t = bytes[i+k];
                    bytes[i+k] = bytes[i+j];
                    bytes[i+j] = (byte) t;
                }
                i+=chunkSize;
            }
        }
        catch (Exception e) {}
    }

      /**
     *  Get the value of the short type element with supplied key. Returns 0 on any error.
     *  @param key The key of the element
     */

    public int getShort(String key) {
        // Little-endian from the first 2 bytes. Returns 0 when the value is missing or shorter.
        int vs=0;
        try {
            byte[] val=(byte[])set.get(key);
            vs = ((val[1]&0xff)<< 8 )+((val[0]&0xff));
        }
        catch( Exception x) {}
        return vs;
    }

    /** Get the integer value of an element
     *  @param key the key of the value to be returned
     *  @return the value of the integer tag, or zero if not present.
    */

    public int getInt(String key) {
        // Signed, so FF FF FF FF reads as -1. Returns 0 when the value is missing or shorter than
        // 4 bytes.
        int vs=0;
        try {
            byte[] val=(byte[])set.get(key);
            vs = ((val[3]&0xff)<< 24 )+ ((val[2]&0xff)<< 16 )+ ((val[1]&0xff)<< 8 )+((val[0]&0xff)) ;
        }
        catch( Exception x) {}
        return vs;
    }

       /**
     *  Get the set command field.
     *  @return The integer value of the command field.
     */

    public int getCommandField() {
        try {
            return getShort("[0x0000][0x0100]");
        }
        catch( Exception x) {}
        return 0;
    }

     /**
     *  Get the value of the elm type element with supplied key. Returns null on any error.
     *  @param key The key of the element
     */

    public byte[] getValue(String key) {
        try {
            return (byte[])set.get(key);
        }
        catch( Exception x) {
        }
        return null;
    }

     /**
     *  Return a copy of this MessageItem.
     *  @Returns a clone of this MessageItem
    */
    public Object clone() {
        // Vector.clone is shallow: the clone has its own lists but shares the value arrays with
        // this item. Encoding flags and the character set are not carried over.
        MessageItem setnew =new MessageItem((Hdr)set.clone(),(Vector)keys.clone(),(Vector)values.clone(),(Vector)types.clone());
        setnew.setDebug(debug);setnew.setInstanceDate(instanceTime);
        return setnew;
    }


    /**
     *  Expand this MessageItem into a new MessageItem.
     *  @param key The key of the stream data
     *  @return  A new MessageItem
     */

    public MessageItem expandList(String key) {
        // Reads the value as consecutive 4-byte tags and returns an item holding each tag with an
        // empty value. 10 00 20 00 gives "[0x0010][0x0020]". A trailing partial tag becomes the
        // key "null".
        MessageItem aset=new MessageItem();
        aset.setInstanceDate(instanceTime);
        try {
           byte[] val = getValue(key);
            int p=0;
            while(p<val.length) {
                aset.putValue(tagToString(val,p),new byte[0]);
                p+=4;
            }
        }
        catch( Exception x) {
        }
        return aset;
    }


     /**
     *  Get the value of a String type element with supplied KEY. Returns the default on any error.
     *  @param key The key of the element VR must be AE, AS, CS, DA, DS, DT, IS, LO, LT, PN, SH, ST, TM, UI, UT
     */

    public String getString(String key,String defaultV) {
        // PN values go through DicomName with the item's character sets. Tags the dictionary marks
        // charset-dependent use the item's primary charset, and everything else uses the system
        // charset. Any failure, including a missing tag, returns defaultV.
        String v=defaultV;
        try {
            byte[] val=getValue(key);
			if("PN".equals(DicomDict.getDicomType(key))) {
				// a PN can be multi byte character string so cant simply
				// decode it as a plain string
				v=new DicomName(val,0,val.length,getCharsets()).getName();
			} else {
				if(DicomDict.isCharSetDependent(key)) {
					v=DicomDict.getDecodedString(val,getCharset());
				} else {
					v=DicomDict.getDecodedString(val,NCaseUI.getSystemCharset());
				}
			}
        }
        catch( Exception x) {
        }
        return v;
    }


    public String getString(String key) {
        return getString(key, null);
    }

    /** Get the String type UID value of a supplied tag, with leading and
     *   trailing spaces removed.
     *  @param key The key of the element VR must be AE, AS, CS, DA, DS, DT, IS, LO, LT, PN, SH, ST, TM, UI, UT
     *  @return the String value, or NULL if not present or not String type element.
    */
    public String getUID(String key) {
        String v=getString(key,null);
        if( v != null) v=v.trim();
        return v;
    }

    /** Get a normalised, upper case person name value**/
    public String getName(String key, String defaultV) {
		// Upper-cases, turns '.', '^' and ',' into spaces and '=' into ',', then joins the tokens
		// split on spaces, '+' and tabs: "a^b.c" becomes "A B C". An empty result gives "", not
		// defaultV.
		byte[] val=getValue(key);
        if(val == null) return defaultV;
		DicomName dn=new DicomName(val,0,val.length,getCharsets());
		String v=dn.getName().trim().toUpperCase();
        String nv=v.replace('.',' ').replace('^',' ').replace(',',' ').replace('=',',');
        StringTokenizer st = new StringTokenizer(nv," +\t");
		String c="";
		try {
			c=st.nextToken();
		}
		catch(Exception x) {
			return "";
		}
        while(st.hasMoreTokens()) {
            c=c+" "+st.nextToken();
        }
		return c;
    }


    public String getKeyString(String key) {
        String v=null;
        try {
            byte[] val=getValue(key);
            // Decoded with the platform default charset and trimmed. Returns null when the tag is
            // missing.
            v=new String(val);
        }
        catch(Exception x) {
        }
        if( v!=null) v=v.trim();
        return v;
    }

    public short[] getShortArray(String key) {
        byte[] val=getValue(key);
        if( val==null) return null;
        // Little-endian 16-bit values, two per pass. The loop ends when a read runs past the
        // array, but the value written just before still counts, so 6 bytes give 3 shorts. An odd
        // last byte is dropped.
        short[] sary=new short[val.length/2];
        try {
            int i=0;
            int j=0;
            while(true) {
                sary[j]=(short)(((val[i+1]&0xff) << 8) + (val[i]&0xff));
                sary[j+1]=(short)(((val[i+3]&0xff) << 8) + (val[i+2]&0xff));

                j=j+2;
                i=i+4;
            }
        }
        catch (Exception ex) {
            // ignore the array over run and return what you have ....
        }

        return sary;
    }

    /**
     *  Return the write size of the MessageItem.
     *  @return The number of bytes required to store this MessageItem.
     */

    public int size() {
		return size(explicitVR);
	}

    /**
     * Must count exactly the bytes write emits, because toStream allocates from it. Each element
     * counts 8 header bytes, or 12 for long VRs and sequences when explicit or in group 0x0002,
     * plus its value. Sequences count at their explicit re-encoded size. Decoded item keys are
     * neither written nor counted.
     */
    public int size(boolean explicit) {
        int size=0;
        int i=0;
        try {
            while(true) {
                String key= (String) keys.elementAt(i);
                String vr= (String) types.elementAt(i);
				if( "VA".equals(vr))
					vr=getEncoding(key,i);
                if(key.length()>16) {
                    // ignore - these are not stored as objects only being
                    //used in reconstruction
                    i++;
                    continue;
                }
                byte[] val= (byte[]) values.elementAt(i++);
                if( key.startsWith("[0x0002][0x") || explicit) {
					if( "SQ".equals(vr)) {
						size += 12+getExplicitVRSQLength(key,val);
						continue;
					}
					if( isLongVRType(vr)) {
						size += 12+val.length;
						continue;
					}
                }
				size += 8+val.length;
            }
        }
        catch(Exception e) { }
        return size;
    }

    /**
     * Explicit encoded size of the group of groupLengthKey, excluding that element. write uses it
     * as the group length value in explicit output.
     */
    private int getExplicitGroupLength(String groupLengthKey) {
        int i=0;
        int size=0;
        String prefix=groupLengthKey.substring(0,8);
        try {
            while(true) {
                String key= (String) keys.elementAt(i);
                String vr= (String) types.elementAt(i);
				if( "VA".equals(vr))
					vr=getEncoding(key,i);
                if( key.length() != 16 || !key.startsWith(prefix) || key.equals(groupLengthKey)) {i++; continue;}
                byte[] val= (byte[]) values.elementAt(i++);
                if( "SQ".equals(vr)) {
                    size += 12+getExplicitVRSQLength(key,val);
                    continue;
                }
                if( isLongVRType(vr)) {
                    size += (12+val.length);
                    continue;
                }
                size += (8+val.length);
            }
        }
        catch(Exception e) { }
        return size;
    }

    /**
     * Group length for a group inside a sequence item. Parses the item's bytes from pos up to the
     * next item delimiter as implicit little-endian and sums their explicit sizes, leaving out the
     * length element. Without an item delimiter after pos the result is 0.
     */
    private int getExplicitGroupLength(String key,String tag,byte[] val,int pos) {
        int end = findNextOccurence(val,pos,"[0xfffe][0xe00d]",false);
        if( end <= pos) return 0;
        byte[] lend=new byte[end-pos];
        System.arraycopy(val,pos,lend,0,lend.length);
        int size=0;
        String prefix = tag.substring(0,8);
        try {
            MessageItem aset=new MessageItem(lend,0,false);
            Vector keys=aset.getAllKeys();
            Vector vrs=aset.getAllVRs();
            Vector vals=aset.getAllValues();
            int i=0;
            while(true) {
                String key2= (String) keys.elementAt(i);
                String vr2= (String) vrs.elementAt(i);
                if( key2.length() != 16 || !key2.startsWith(prefix) || key2.endsWith(tag)) {i++; continue;}
                byte[] val2= (byte[]) vals.elementAt(i++);
                if( "SQ".equals(vr2)) {
                        size += 12+getExplicitVRSQLength(key2,val2);
                        continue;
                }
                if( isLongVRType(vr2)) {
                    size += (12+val2.length);
                    continue;
                }
                size += (8+val2.length);
            }
        }
        catch(Exception e) { }
        return size;
    }


   /**
    *  Append the MessageItem this file stream.
    *  @param ds the random access file which the stream should be append to
    */

	public void appendToFile(RandomAccessFile ds) throws IOException {
		// Writes at the file's current position through its descriptor, in implicit little-endian
		// form.
		FileOutputStream fos =new FileOutputStream(ds.getFD());
		writeMessage(fos);
	}


	/**
	* Write MessageItem to an outputstream
	* @param os the outputsteam to receive the data
	*/
	public void writeMessage(OutputStream os) throws IOException {
		// Always implicit little-endian with 4-byte lengths, whatever this item's encoding flags;
		// decoded item keys are skipped. A length of -1 is written as FF FF FF FF, and the value
		// still follows.
		byte[] group = new byte[2];
		byte[] tag = new byte[2];
		byte[] length = new byte[4];
		int lengthInStream;
		for(int i=0;i<values.size();i++) {
			byte[] val = (byte[]) values.elementAt(i);
			String key = (String) keys.elementAt(i);
			String vr = (String) types.elementAt(i);
			if(key.length()==16) {
				lengthInStream=getValueLength(key,vr,val);
				// put in the group extraction
				int g=getGroup(key);
				group[0] = (byte) (g & 0xff);
				group[1] = (byte) ((g >> 8) & 0xff);
				os.write(group);
				g=getTag(key);

				tag[0] = (byte) (g & 0xff);
				tag[1] = (byte) ((g >> 8) & 0xff);
				os.write(tag);
				length[0] = (byte) (lengthInStream & 0xff);
				length[1] = (byte) ((lengthInStream >> 8) & 0xff);
				length[2] = (byte) ((lengthInStream >> 16) & 0xff);
				length[3] = (byte) ((lengthInStream >> 24) & 0xff);
				os.write(length);
				if(lengthInStream!=0)
					os.write(val);
			}
		}
	}

    /**
     * Write MessageItem Stream into a byte buffer
     * @param buf the byte buffer to be rec.
     * @param offset the offset into the buffer
	 * @exception IOException if an any exception occurs
     */

    public void write(byte[] buf,int offset) throws IOException {
        this.write(buf,offset, explicitVR, bigEndian,true);
    }
    /**
     * Write MessageItem Stream into a byte buffer
     * @param buf the byte buffer to be rec.
     * @param offset the offset into the buffer
     */

    public void write(byte[] buf,int offset,boolean explicit,boolean bigendian,boolean includeFileMetaInfo) throws IOException {
        // buf must have room for the encoded bytes from offset on; size() gives the count for this
        // item's own encoding. Any failure, including running off buf, comes out as an IOException
        // that names the element.
        int i=offset;
        byte[] val=null;
        String key=null;
        String vr=null;
        try  {
            int z=keys.size();
            for(int j=0;j<z;j++) {
                key = (String) keys.elementAt(j);
                vr = (String) types.elementAt(j);
                Object obj=values.elementAt(j);
                if(key.length()==16) {
                    // Delimiter elements at top level are not written.
                    if("[0xfffe][0xe0dd]".equals(key)||"[0xfffe][0xe00d]".equals(key)) {
						NCaseUI.trace("MessageItem","write - Unexpected delim "+key+" skipped",3);
						continue;
                    }
                    if(!(obj instanceof byte[]))
                        throw new IOException("MessageItem expects byte values "+key+"["+vr+"]="+obj.getClass()+"/"+obj);
                    val=(byte[])obj;
					if( "VA".equals(vr)) {
						vr=getEncoding(key,j);
					}
                    int lengthInStream=getValueLength(key,vr, val);
                    int tgx = getGroup(key);
                    int tagNum = getTag(key);
                    // With includeFileMetaInfo, group 0x0002 is always written explicit
                    // little-endian, whatever encoding is requested.
                    if( tgx != 2 || !includeFileMetaInfo) {
                        if( !bigendian) {
                            buf[i++] = (byte) (tgx & 0xff);
                            buf[i++] = (byte) ((tgx >> 8) & 0xff);
                            buf[i++] = (byte) (tagNum & 0xff);
                            buf[i++] = (byte) ((tagNum >> 8) & 0xff);
                        }
                        else {
                            buf[i++] = (byte) ((tgx>>8) & 0xff);
                            buf[i++] = (byte) (tgx & 0xff);
                            buf[i++] = (byte) ((tagNum >> 8) & 0xff);
                            buf[i++] = (byte) (tagNum & 0xff);
                        }
                    }
                    else {
                        buf[i++] = (byte) (tgx & 0xff);
                        buf[i++] = (byte) ((tgx >> 8) & 0xff);
                        buf[i++] = (byte) (tagNum & 0xff);
                        buf[i++] = (byte) ((tagNum >> 8) & 0xff);
                    }
                    if((tgx == 2 && includeFileMetaInfo) || explicit) {
						if( vr==null) vr="OB";
                        if( "SQ".equals(vr)) {
                             // Stored sequences are implicit little-endian, so explicit output
                             // re-encodes them. Their length is recomputed unless it is undefined.
                             val =convertSequenceToExplicitSyntax(key,val,bigendian);
							 if(lengthInStream != -1)
								lengthInStream=getValueLength(key,vr,val);
                        }
						// Group lengths other than group 0x0002 are recomputed for explicit header
						// sizes.
						if( lengthInStream==4 && tgx!=2 && key.endsWith("][0x0000]")) {
							int len=getExplicitGroupLength(key);
							val = new byte[4];
							val[3]=(byte)((len >> 24) &0xff);
							val[2]=(byte)((len >> 16) &0xff);
							val[1]=(byte)((len >> 8) &0xff);
							val[0]=(byte)((len) &0xff);
						}
                        byte[] tmp = vr.getBytes();
                        buf[i++] = tmp[0];
                        buf[i++] = tmp[1];
                        // The 2 reserved bytes are skipped, not written, so they must already be
                        // zero in buf, as in the fresh array from toStream.
                        if( isLongVRType(vr)) {
							// must be 4 0 bytes
                            i+=2;
                            if((tgx == 2 && includeFileMetaInfo) || !bigendian) {
                                buf[i++] = (byte) (lengthInStream & 0xff);
                                buf[i++] = (byte) ((lengthInStream >> 8) & 0xff);
                                buf[i++] = (byte) ((lengthInStream >> 16) & 0xff);
                                buf[i++] = (byte) ((lengthInStream >> 24) & 0xff);
                            } else {
                                buf[i++] = (byte) ((lengthInStream >> 24) & 0xff);
                                buf[i++] = (byte) ((lengthInStream >> 16) & 0xff);
                                buf[i++] = (byte) ((lengthInStream >> 8) & 0xff);
                                buf[i++] = (byte) (lengthInStream & 0xff);
                            }
                        } else {
                            if((tgx == 2 && includeFileMetaInfo) || !bigendian) {
                                buf[i++] = (byte) (lengthInStream  & 0xff);
                                buf[i++] = (byte) ((lengthInStream >> 8)  & 0xff);
                            }
                            else {
                                buf[i++] = (byte) ((lengthInStream >> 8)  & 0xff);
                                buf[i++] = (byte) (lengthInStream  & 0xff);
                            }
                        }
                    } else {
                        buf[i++] = (byte) (lengthInStream & 0xff);
                        buf[i++] = (byte) ((lengthInStream >> 8) & 0xff);
                        buf[i++] = (byte) ((lengthInStream >> 16) & 0xff);
                        buf[i++] = (byte) ((lengthInStream >> 24) & 0xff);
                    }
                    if( lengthInStream != 0) {
                        if( tgx != 2 || !includeFileMetaInfo ) {
                            if( bigendian) {
                                // Stored values are little-endian, so big-endian output swaps the
                                // stored array in place, copies it and swaps it back. The lock on
                                // this keeps other synchronized users of this item from seeing the
                                // swapped bytes.
                                synchronized( this) {
                                    if (vr.equals("SS") || vr.equals("US") || vr.equals("OW")|| vr.equals("AT")) {
                                        reverseBytes(val, 2);
                                    } else
                                        if (vr.equals("UL") || vr.equals("SL") || vr.equals("FL")) {
                                            reverseBytes(val, 4);
                                        } else
                                            if (vr.equals("FD")) {
                                                reverseBytes(val, 8);
                                            }
                                    System.arraycopy(val, 0, buf, i, val.length);
                                    if (vr.equals("SS") || vr.equals("US") || vr.equals("OW")|| vr.equals("AT")) {
                                        reverseBytes(val, 2);
                                    } else
                                        if (vr.equals("UL") || vr.equals("SL") || vr.equals("FL")) {
                                            reverseBytes(val, 4);
                                        } else
                                            if (vr.equals("FD")) {
                                                reverseBytes(val, 8);
                                            }
                                }
                            } else {
                                System.arraycopy(val, 0, buf, i, val.length);
                            }
                        }
                        else {
                            System.arraycopy(val, 0, buf, i, val.length);
                        }
                        i+=val.length;
                    }
                }
            }
        }
        catch (Exception e) {
            throw new IOException("MessageItem.write["+key+","+vr+","+val+"]:"+e);
        }
    }


      /*** Delete all instances of a group
     *   @param prefix the group prefix
     */

    public void deleteGroup(String prefix) {
        // Keys longer than 16 characters are kept, so decoded sequence entries of the group
        // survive. The reverse walk keeps indices valid while removing.
        for (int i = values.size() -1; i >=0 ; i = i - 1) {
            String val = (String) keys.elementAt(i);
            if (val.length()<=16 && val.startsWith(prefix)) {
                keys.removeElementAt(i);
                values.removeElementAt(i);
                types.removeElementAt(i);
                set.remove(val);
            }
        }
    }

    /**
     * Odd group numbers are private. getGroup reads the first tag of any key, so decoded entries
     * of private sequences are removed too.
     */
    public void removeAllPrivateTags() {
            for (int i = values.size() -1; i >=0 ; i = i - 1) {
                String val = (String) keys.elementAt(i);
                try {
                    int gr = getGroup(val);
                    if( (gr & 1) != 0) {
                        keys.removeElementAt(i);
                        values.removeElementAt(i);
                        types.removeElementAt(i);
                        set.remove(val);
                    }
                }
                catch(Exception x) {
                }
            }
        }


    /**
	Delete  an element value and update  group length for group.
	* @param key  - the tag to be removed
    */
    public void deleteValue(String key) {
        // Removes only the last matching entry, then redoes the group length and [0x0001] totals
        // as putValue does. Nothing changes if the key is absent.
        for (int i = values.size()-1; i >=0 ; i = i - 1) {
            String val = (String) keys.elementAt(i);
            if (val.equals(key)) {
                keys.removeElementAt(i);
                values.removeElementAt(i);
                types.removeElementAt(i);
                set.remove(val);
                if(val.length()==16 && !val.endsWith("[0x0000]")) {
                    String prefix=val.substring(0,8);
                    int len = updateGroupLength(prefix);
					int cnt=0;
					try {
						Integer.parseInt(prefix.substring(3,7),16);
					}
					catch(Exception xx) {}
                    if(len>0&& cnt <=50 &&keys.contains(prefix+"[0x0001]")&& !val.endsWith("[0x0001]")) {
                        len = len-12;
                        len = len+sizeAfterGroup(prefix);
                        addInt(prefix+"[0x0001]",len);
                    }
                    cnt=0;
                    try {
                        cnt=Integer.parseInt(prefix.substring(3,7),16);
                    }
                    catch(Exception xx) { xx.printStackTrace(); }
                    if( cnt > 50) cnt=50;
                    // Refreshes [0x0001] of even groups below the changed one, up to 0x0030 with
                    // cnt capped at 50, skipping 0x0002.
                    for(int j=0;j<cnt;j=j+2) {
                        if( j==2) continue;
                        String g=("000"+Integer.toHexString(j));
                        g="[0x"+g.substring(g.length()-4)+"]";
                        if(keys.contains(g+"[0x0001]")) {
                            int len2=getInt(g+"[0x0000]")-12+sizeAfterGroup(g);
                            addInt(g+"[0x0001]",len2);
                        }
                    }
                }
                break;
            }
        }
    }
 
    /**
     * Removes every key that sorts after key in String order. This includes key's own decoded
     * entries tag[n].x, since they are longer.
     */
    public void deleteAllTagsAfter(String key) {
        for (int i = values.size() -1; i >=0 ; i = i - 1) {
            String val;
			try {
				val = (String) keys.elementAt(i);
			}
			catch(Exception x) { continue; }
            if (key.compareTo(val)<0) {
                deleteValue(val);
            }
        }
    }


    
    /**
     *  Place the MessageItem into a byte stream.
     */

    public byte[] toStream() throws IOException {
        // Encoded with this item's own encoding flags.
        byte[] stream=new byte[size()];
        write(stream,0);
        return stream;
    }

    /**
	*  Create a String representation of the MessageItem, ready to dump
    *  @return A string representation of this MessageItem
    */

    public String toString() {
        return toString("", "MessageItem = " + super.toString() + "\n");
    }

    public String toString(String indent, String s) {
        String sret = s;
        try {
            // z is taken before the loop, so entries added by decoding sequences below are not
            // listed.
            int z=keys.size();
            for (int i = 0; i < z; i++) {
                String key = (String) keys.elementAt(i);
                if(key.length()==16) {
                    String vr = (String) types.elementAt(i);
					if( "VA".equals(vr)) {
						// its variable dont print yet
						vr=getEncoding(key,i);
					}
                    byte[]val = (byte[]) values.elementAt(i);
                    sret += "\n\t"+indent+DicomDict.toString(key,vr,val);
                    // Decoding adds the sequence's item entries to this item as a side effect.
                    // Later calls find them present and add nothing.
                    if( "SQ".equals(vr)) decodeSequence(bigEndian,explicitVR,key,val,0,-1,true);
                }
            }
        }
        catch (Exception e) {}
        return sret;
    }

    /** Dump out the set of elements in this MessageItem. Dumps will iterate through the set of keys
     *   and dump out the keys only, unless the DumpValues mode is set.
     *  @param DumpValues If true then both the key and value will be dumped out.
     */
    public void dump(boolean DumpValues) {
        dump(DumpValues,false);
    }

    /** Dump out the set of elements in this MessageItem. Dumps will iterate through the set of keys
     *   and dump out the keys only, unless the DumpValues mode is set.
     *  @param DumpValues If true then both the key and value will be dumped out.
     *  @param mode true to also dump the sequence item keys
     */
    public void dump(boolean DumpValues,boolean mode) {
        try {
            int i = 0;
            while (true) {
                String key = (String) keys.elementAt(i);
                if (!mode && key.length()>16 ) {
                    i++;
                    continue;                  //skip this its a long item
                }
                if (DumpValues) {
                    String vr = (String) types.elementAt(i);
					if( "VA".equals(vr)) {
						// its variable dont print yet
						vr=getEncoding(key,i);
					}
                    byte[]val = (byte[]) values.elementAt(i);
                    System.out.println(DicomDict.toString(key,vr,val));
                }
                else System.out.println(key);
                i++;
            }
        }
        catch (Exception e) {}
    }
      /**
     *  Create a String representation of the MessageItem, suitable for displaying.
     */

    public String toLine() {
        String sret = "";
        try {
            int i=0;
            while(true) {
                String key = (String) keys.elementAt(i);
                String vr = (String) types.elementAt(i);
				if( "VA".equals(vr)) {
					// its variable dont print yet
					vr=getEncoding(key,i);
				}
                byte[] val = (byte[]) values.elementAt(i++);
                sret += "["+DicomDict.toString(key,vr,val)+"]";
            }
        }
        catch (Exception e) {}
        return sret;
    }

    /**
     *  Write the elements of this MessageItem to Hdr. This method will
	 *  overwrite any existing values in the Hdr. (defaults to converting byte values).
     *  @param to MessageItem to write Key Value Pairs to
     */
    public void writeKVPs(Hdr to) {
        writeKVPs(to,true);
    }
	public void writeKVPsToFile(RandomAccessFile fos) throws IOException {
        String vr=null;
        byte[] val=null;
        String key=null;
        try  {
            for(int j=0;j<values.size();j++) {
                val=(byte[])values.elementAt(j);
                key=(String)keys.elementAt(j);
                vr=(String)types.elementAt(j);
				if( "VA".equals(vr)) {
					// its variable dont print yet
					vr=getEncoding(key,j);
				}
				if( key.length() > 16) continue;
				if( DicomDict.isCharSetDependent(key))
					fos.writeBytes(key+"="+DicomDict.valueString(key,vr,val,0,getCharset())+"\n");
				else
					fos.writeBytes(key+"="+DicomDict.valueString(key,vr,val,0,NCaseUI.getSystemCharset())+"\n");
			}
        }
        catch (Exception ex) {
			throw ex;
        }
	}

    /**
     *  Write the elements of this MessageItem to Hdr.
     *  @param to MessageItem to write Key Value Pairs to
     *  @param convert True if Object values are to be converted to String
     */
    public void writeKVPs(Hdr to,boolean convert) {
        // Pixel data is skipped. Private elements stay as raw bytes, except ones the dictionary
        // knows whose block owner starts with "PJ", which are converted like public ones. String
        // and numeric VRs become strings, and PN also stores a DicomName under key.raw. SQ, OW, OB
        // and UN stay raw. Each key also gets its VR under "VR."+key. The loop ends when elementAt
        // throws, and any other exception also ends it silently.
        String vr=null;
        byte[] val=null;
        String key=null;
        try  {
            int j=0;
            while(true) {
                key=(String)keys.elementAt(j);
                vr=(String)types.elementAt(j);
				if( "VA".equals(vr)) {
					// its variable dont print yet
					vr=getEncoding(key,j);
				}
                val=(byte[])values.elementAt(j++);
				if("[0x7fe0][0x0010]".equals(key)) continue;
				boolean priv=false;
				try {
					priv = ((Integer.parseInt(key.substring(3,7),16)&1) == 1);
					if(priv) {
						if(DicomDict.getInfo(key)!=null) {
							String ownerId=null;
							if(key.equals(key.substring(0,8)+"[0x0010]")) {
								ownerId=new String(val);
							} else {
								// The owner is looked up in to, so it must already be written
								// there. Sorted order puts [gggg][0x0010] ahead of the elements it
								// owns.
								ownerId=to.getString(key.substring(0,8)+"[0x0010]");
							}
							if(ownerId!=null && ownerId.startsWith("PJ"))
								priv=false;
						}
					}
			    }
			    catch(Exception x) {}
				if(priv) {
					to.put(key,val);
				} else {
					if (DicomDict.isStringType(vr) || DicomDict.isNumericalType(vr)) {
						if( "PN".equals(vr)){
							to.put(key, DicomDict.valueString(key,vr,val,0,getCharsets()));
							if(val!=null && val.length>0)
								to.put(key+".raw",new DicomName(val,0,val.length,getCharsets()));
						} else if(DicomDict.isCharSetDependent(key)) {
							to.put(key,DicomDict.valueString(key,vr,val,0,getCharset()));
						}	
						else {
							to.put(key,DicomDict.valueString(key,vr,val,0,NCaseUI.getSystemCharset()));
						}
					} else {
						if("SQ".equals(vr) || "OW".equals(vr)||"OB".equals(vr)||"UN".equals(vr) || !convert) {
							to.put(key, val);
						} else {
							to.put(key, DicomDict.valueString(key,vr,val,0,NCaseUI.getSystemCharset()));
						}
					}
				}
                to.put("VR."+key,vr);
            }
        }
        catch (Exception ex) { }
    }

    /**
     *  Write the elements of this MessageItem to another MessageItem as byte[]s.
     *  @param to MessageItem to write Key Value Pairs to
     */
    public void writeKVPs(MessageItem to) {
        // Copies every element except group length and [0x0001] elements of groups numbered 50 or
        // below; [0x0002][0x0001] is always copied. putValue in to rebuilds the group lengths
        // there. The group is read from the last 16 characters, so a decoded entry is judged by
        // its innermost tag.
        String vr=null;
        byte[] val=null;
        String key=null;
        for(int j=0;j<values.size();j++) {
            key=(String)keys.elementAt(j);
            vr=(String)types.elementAt(j);
            val=(byte[])values.elementAt(j);
			int len=key.length();
			int i=0;
			try {
				i=Integer.parseInt(key.substring(len-13,len-9),16);
			}
			catch( Exception xx) {}
			// && binds tighter than ||, so an element is copied if it is neither a length nor a
			// [0x0001] element, or is [0x0002][0x0001], or lies in a group above 50.
			if( !key.endsWith("[0x0000]") && !key.endsWith("[0x0001]") || key.equals("[0x0002][0x0001]") || i > 50) {
				to.putValue(key,val,vr);
			}
        }
    }

       


    /** Convert a DICOM header tag to a string representation of the tag, eg "[0x0000][0x0000]".
     *  @param val the byte array which contains the tag value
     *  @param pos the offset of the tag into the byte array
     *  @return the represented string of the tag (format [0x0000][0x0000]);
    */

    public static String tagToString(byte[] val, int pos) {
		// Group then element, each little-endian: bytes 08 00 16 00 give "[0x0008][0x0016]". With
		// fewer than 4 bytes left the result is "null", which matches no tag.
		try {
			return "[0x"+byteToHex(val[pos+1])+byteToHex(val[pos])+"][0x"+byteToHex(val[pos+3])+byteToHex(val[pos+2])+"]";
		}
		catch(Exception xx) { return "null"; }
    }



    /** Convert a DICOM header tag to a string representation of the tag, eg "[0x0000][0x0000]".
     *  @param val the byte array which contains the tag value
     *  @param pos the offset of the tag into the byte array
     *  @return the represented string of the tag (format [0x0000][0x0000]);
    */

    public static String tagToString(byte[] val, int pos,boolean bigEndian) {
		// Big-endian: bytes 00 08 00 16 give "[0x0008][0x0016]".
		if(bigEndian) {
			try {
				return "[0x"+byteToHex(val[pos])+byteToHex(val[pos+1])+"][0x"+byteToHex(val[pos+2])+byteToHex(val[pos+3])+"]";
			}
			catch(Exception xx) { return "null"; }
		} else
			return tagToString(val,pos);
    }


    /**
     *  Return an integer value of the tag. Uses little endian coding.
     *  @param tag The tag
     *  @param offset The offset into the byte array of the tag.
     *  @return Integer value of the Tag.
    */
     public static int getTagIntValue(byte[] tag, int offset) {
	return ((tag[offset+3]&0xff)<< 24 )+
	    ((tag[offset+2] &0xff)<< 16 )+
	    ((tag[offset+1] &0xff)<< 8 ) +(tag[offset]&0xff);
    }


    /**
     *  Return an integer value of the tag.
     *  @param tag The tag
     *  @param offset The offset into the byte array of the tag.
     *  @return Integer value of the Tag.
    */

    public static int getTagIntValue(byte[] tag, int offset,boolean bigEndian) {
 		if(bigEndian) {
			return ((tag[offset]&0xff)<< 24 )+
				((tag[offset+1] &0xff)<< 16 )+
				((tag[offset+2] &0xff)<< 8 ) +(tag[offset+3]&0xff);
		} else
			return getTagIntValue(tag,offset);
    }
    /**
     *  Return an integer value of the tag.
     *  @param tag The tag
     *  @param offset The offset into the byte array of the tag.
     *  @return Short value of the Tag.
    */

    public static int getTagShortValue(byte[] tag, int offset) {
        return ((tag[offset+1] &0xff)<< 8 ) +(tag[offset]&0xff);
    }
    /**
     *  Return an integer value of the tag, Big Endian coded if requested.
     *  @param tag The tag
     *  @param offset The offset into the byte array of the tag.
     *  @return Short value of the Tag.
    */

    public static int getTagShortValue(byte[] tag, int offset,boolean bigEndian) {
		if(bigEndian) {
			return ((tag[offset]&0xff)<< 8 ) +(tag[offset+1]&0xff);
		} else
	        return getTagShortValue(tag,offset);
    }


     /**
     *  Return the group of a dicom tag string.
     *  @param key The tag
     *  @return Integer value of the group.
    */

     public static int getGroup(String key) {
        // The key must start with "[0xgggg]"; otherwise this throws.
        return Integer.parseInt(key.substring(3,7),16);
    }

     /**
     *  Return the element number of a dicom tag string.
     *  @param key The tag
     *  @return Integer value of the Tag.
    */

    public static int getTag(String key) {
        return Integer.parseInt(key.substring(11,15),16);
    }


    private static String byteToHex(byte i) {
        String s = Integer.toHexString( i & 0xff);
        if( s.length() < 2) s = "0"+s;
        return s;
    }

	/**
	 * Length to put in a header: -1 (undefined) for pixel data forced unlimited and for an SQ
	 * value ending in a sequence delimiter, otherwise the byte count.
	 */
	private int getValueLength(String key,String vr,byte[] val) {
		if( "[0x7fe0][0x0010]".equals(key)) {
			if( imageHasUnlimitedLength) return -1;
			return val.length;
		}
		if( !"SQ".equals(vr)) return val.length;
		try {
			if("[0xfffe][0xe0dd]".equals(tagToString(val,val.length-8))) { return -1; }
		}
		catch( Exception xx) {}
		return val.length;
	}

	public int countSequenceItems(String tag) {
		return set.countSequenceItems(tag);		
	}

	/**
	 * First match wins; "UN" when the key is absent.
	 */
	public String getTypeFor(String Key) {
		try {
			for( int j=0;j<keys.size();j++) {
				if(Key.equals((String)keys.elementAt(j)))
					return (String)types.elementAt(j);
			}
			return "UN";
		}
		catch(Exception x) {
			return "UN";
		}
	}

	/**
	 * Resolves VRs the dictionary leaves undetermined. Pixel data keeps its stored VR unless that
	 * is also VA. Then MONOCHROME images with more than 8 bits allocated ([0x0028][0x0100]) give
	 * OW and everything else OB. The listed tags and [0x50xx][0x3000] give OW, all others OB. i
	 * must be a valid index when key is pixel data.
	 */
	public String getEncoding(String key,int i) {
		String encoded=DicomDict.getDicomType(key);
		if( encoded==null || "VA".equals(encoded)) {
			// cant determine actual coding for a variable length VR without looking at up
			// pixel values
			if( "[0x7fe0][0x0010]".equals(key)) {
				// image is variable, use the photometric interpretation to determine if its OB or OW
				encoded = (String)types.elementAt(i);
				// is firm VR leave
				if( "VA".equals(encoded)) {
					// is variable VR - look at photometric interpretation
					String synopsis=getString("[0x0028][0x0004]");
					if( synopsis!=null && synopsis.startsWith("MONOCHROME")) {
						if(getShort("[0x0028][0x0100]") > 8)  encoded = "OW";
						else encoded = "OB";
					} else {
						encoded = "OB";
					}
				}
			} else
			if( "[0x5400][0x1010]".equals(key) || "[0x5400][0x100a]".equals(key)||"[0x5400][0x0110]".equals(key) || "[0x5400][0x0112]".equals(key))
					encoded = "OW";
			else
			if( key.startsWith("[0x50") && key.endsWith("[0x3000]") )
					encoded = "OW";
			else
				encoded = "OB";
		}
		return encoded;
	}

	/**
		Apply a list of values as Tag processing rules
		@param tagRules a collection of key value pairs
	*/
	public void applyTagRules(Hashtable tagRules) {
		// Rules run grouped by type in the order of NCaseUI.ruleTypes, so every rule of an earlier
		// type is applied before any of a later type. A key must end in the type name plus ".in"
		// or ".out" to count.
		for(int i=0; i<NCaseUI.ruleTypes.length; i++) {
			SubstitutionRule r;
			Enumeration k, v;
			for(k = tagRules.keys(),v = tagRules.elements();k.hasMoreElements();) {
				r = null;
				String key=(String)k.nextElement();
				String rule=(String)v.nextElement();
				if(key.endsWith(NCaseUI.ruleTypes[i]+".in") || key.endsWith(NCaseUI.ruleTypes[i]+".out")) {
					r = SubstitutionRule.getRule(key,rule);
				}
				if(null == r) continue;

				String tag = r.getTag();

				boolean execute = checkCond(tag, r.getCond(), r.getNcond());
				if(!execute) continue;

				boolean changed = false;

				// Rule type numbers not listed are ignored.
				switch(r.getRuleType().getRuleType()) {
					case 0:		// APPLY ALTERNATIVE TAG
						changed = applyAltRule(tag, rule);
						break;
					case 1:		// APPLY SET TAG
						changed = applySetRule(tag, rule);
						break;
					case 2:		// APPLY SWAP ACTION
						changed = applySwpRule(tag, rule);
						break;
					case 3:		// APPLY SUBSTITUTION
						changed = applySubRule(tag, rule);
						break;
					case 4:		// APPLY DEFAULT PATCH
						changed = applyDefRule(tag, rule);
						break;
					case 5:		// APPLY IMAGE POSITION MODIFY
						changed = applyImPosPatRule(tag, rule);
						break;
					case 6:		// Bed Position Index rule
						changed = applyBVIRule(tag, rule);
						break;
				}
			}
		}
	}
        
	/**
	 * No tag means false, and no conditions means true. ncond and cond are comma-separated
	 * patterns matched with BasicListModel.grep against the trimmed, lower-cased value. Any ncond
	 * match rejects, and every cond pattern must match. Conditions shorter than 2 characters are
	 * ignored. Each loop ends when nextToken throws at the end of the list.
	 */
	private boolean checkCond(final String key, final String cond, final String ncond)  {
		if((null == key) || key.equals("")) return false;
		if(((null == cond) || cond.equals("")) && ((null == ncond) || ncond.equals(""))) return true;

		boolean b = true;

		if((null != ncond) && (ncond.length() > 1)) {
			try {
				StringTokenizer st = new StringTokenizer(ncond,",");
				while(true) {
					String detail = st.nextToken();
					String val = getString(key);
					if(val == null) continue;
					detail = detail.trim();
					if(BasicListModel.grep(val.trim().toLowerCase(), detail.toLowerCase())) return false;
				}
			} catch(Exception e) {/* drop to the next section */}
		}

		if((null != cond) && (cond.length() > 1)) {
			try {
				StringTokenizer st = new StringTokenizer(cond,",");
				while(true) {
					String detail = st.nextToken();
					String val = getString(key);
					// A missing value fails any cond.
					if(val == null) return false;
					detail = detail.trim();
					if(BasicListModel.grep(val.trim().toLowerCase(), detail.toLowerCase())) continue;
					return false;
				}
			} catch(Exception e) { /* drop to the next section */ }
		}

		return b;
	}        

	/**
		Apply a value to a tag if it is empty only
		@param key The tag to recieve the value
		@param rule A list or sigle tags with the values supplied
		@return true if changed made
		applied to
	*/
	private boolean applyAltRule(final String key, final String rule) {
		// Acts only when the tag is missing, empty, or a string of spaces; a value the dictionary
		// does not call a string counts as set. The first listed tag with a non-empty value is
		// copied as raw bytes.
		byte[] val = getValue(key);
		if ((val != null) && (val.length > 0)) {
			if(!DicomDict.isString(key)) return false;
			String vall = new String(val);
			if(vall.trim().length() > 0) return false;
		}

		StringTokenizer st = new StringTokenizer(rule,",");
		while(st.hasMoreTokens()) {
			String rl = st.nextToken();
			if((null == rl) || rl.equals("")) continue;
			byte[] etr = getValue(rl);
			if((etr == null) || (etr.length <= 0)) continue;
			putValue(key, etr);
			return true;
		}

		return false;
	}

	/**
		Apply a value to a tag if it is empty only
		@param key The tag to receive the value
		@param value The value to be put in the tag
		@return true if changed made
		applied to
	*/
	private boolean applySetRule(final String key, final String value) {
		// Same emptiness test as applyAltRule. The rule text itself becomes the value.
		byte[] val = getValue(key);
		if ((val != null) && (val.length > 0)) {
			if(!DicomDict.isString(key)) return false;
			String vall = new String(val);
			if(vall.trim().length() > 0) return false;
		}
		addString(key, value);
		return true;
	}

	/**
		Apply a swap action - swap between values and the given tags
		@param key The tag to receive the value
		@param value The other tag to swap
		@return true if changed made
		applied to
	*/
	private boolean applySwpRule(final String key, final String value) {
		// When one side has no value, the other side is deleted, so swapping with an absent tag
		// moves the value.
		byte[] v1 = getValue(key);
		byte[] v2 = getValue(value);
		if((null == v1) && (null == v2)) return false;

		if(v1 != null) putValue(value, v1);
		else deleteValue(value);
		if(v2 != null) putValue(key, v2);
		else deleteValue(key);
		return true;
	}

	/**
		Apply a value to a tag taken from the first non empty of other tags
		@param key The tag to recieve the value
		@param rule A list or single tags with the values supplied
		@return true if changed made
		applied to
	*/
	private boolean applySubRule(final String key, final String rule) {

		// Unlike applyAltRule, this overwrites an existing value.
		StringTokenizer st = new StringTokenizer(rule,",");
		while(st.hasMoreTokens()) {
			String rl = st.nextToken();
			if((null == rl) || rl.equals("")) continue;
			byte[] etr = getValue(rl);
			if((etr == null) || (etr.length <= 0)) continue;
			putValue(key, etr);
			return true;
		}

		return false;
	}

	/**
		Apply a value to a tag.
		@param key The tag to recieve the value
		@param value The Value to be put in the tag
		@return true if changed made
		applied to
	*/
	private boolean applyDefRule(final String key, final String value) {
		// Always overwrites.
		addString(key, value);
		return true;
	}

	/**
	 * Adds comma-separated x,y,z offsets to a backslash-separated 3-component value: "10\20\30"
	 * with "1,2,3" becomes "11.0\22.0\33.0". Anything other than 3 components, or unparsable
	 * numbers, leaves the value unchanged. Fewer than three offsets are not caught and throw.
	 */
	private boolean applyImPosPatRule(final String key, final String rule) {
		String anatomicPos = getString(key);
		if (anatomicPos != null && !anatomicPos.equals("")) {
			StringTokenizer st2 = new StringTokenizer(anatomicPos, "\\");
			int nComponents = st2.countTokens();
			if (nComponents != 3){
				return false;
			}
			String[] p = new String[3];
			int i = 0;
			while(st2.hasMoreTokens()) {
				p[i] = st2.nextToken();
				i++;
			}
			float x;
			float y;
			float z;
			try {
				x = Float.valueOf(p[0]).floatValue();
				y = Float.valueOf(p[1]).floatValue();
				z = Float.valueOf(p[2]).floatValue();
			} catch(NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
			String[] offsets;
			try {
				offsets = rule.split(",");
			} catch(PatternSyntaxException e) {
				e.printStackTrace();
				return false;
			}
			float xo;
			float yo;
			float zo;
			try {
				xo = Float.valueOf(offsets[0]).floatValue();
				yo = Float.valueOf(offsets[1]).floatValue();
				zo = Float.valueOf(offsets[2]).floatValue();
			} catch(NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
			String newPos = "";
			newPos = newPos + (x+xo) + "\\" + (y+yo) + "\\" + (z+zo);
			addString(key, newPos);
			return true;
		}
		return false;
	}

    /**
	 *	Apply the Bed Position Index method for calculating a probable true
	 *  patient position
     * @param key The tag to receive the value
     * @param rule the rule value (not used)
	 * @return true if changed made
	 *
	 */
    private boolean applyBVIRule(final String key, final String rule) {

   		// BVI is fixed at 255. Study and series state live in static fields shared by every
   		// instance, so results depend on the order items are processed in.
   		boolean debugmode = NCaseUI.getBoolean("bviRule.debug",false);
   		boolean auditLog = NCaseUI.getBoolean("bviRule.logging",false);
   		boolean canUseStudyY0 = NCaseUI.getBoolean("bviRule.canUseStudyY0",true);

		float yAdj = 0;

		String imgPos = getString(key);
		String diameterStr = getString("[0x0018][0x1100]");
		String bedHeightStr = getString("[0x0018][0x1130]");

		int BVI = 255;
		float calculatedY0 = 0;
		float bedHeight = 0;
		boolean hasBedHeight = false;

		String stUID = getString("[0x0020][0x000d]");
		String studyID = getString("[0x0020][0x0010]");

   		String seriesUID = getString("[0x0020][0x000e]");

   		String patID = getString("[0x0010][0x0020]");
   		String seriesDesc = getString("[0x0008][0x103e]");

   		boolean sameStudyUID = false;

   		boolean seriesMessageFlag = false;

        // A different study UID resets the remembered Y0 to 0 and the bed height to -1.
        if(null == LAST_STUDY_UID || !stUID.equals(LAST_STUDY_UID)) {
			NCaseUI.trace("Message Item", "Processing BVI Tag Rule for StudyID : " + studyID, 0);
            LAST_STUDY_UID = stUID;
            sameStudyUID = false;
			LAST_Y0 = 0;
			LAST_BH = -1;
		} else
			sameStudyUID = true;

   		// Trace messages print once per series: seriesMessageFlag is true only for the first item
   		// of a new series UID.
   		if(null == PREVIOUS_SERIES_UID || !seriesUID.equals(PREVIOUS_SERIES_UID)) {
   			seriesMessageFlag = true;
			NCaseUI.trace("Message Item", "Processing BVI Tag Rule for Series : " + seriesDesc, 0);
			PREVIOUS_SERIES_UID = seriesUID;
		}


		try {
			if((bedHeightStr != null) && (!bedHeightStr.equals(""))) {
				bedHeight = Float.valueOf(bedHeightStr).floatValue();
				hasBedHeight = true;
			} else {
				if(seriesMessageFlag) NCaseUI.trace("Message Item", "No bed height tag : " + "[0x0018][0x1130]" + ", can't calculate Y0 directly", 0);
			}
		} catch(NumberFormatException e) {
		    if(seriesMessageFlag) NCaseUI.trace("Message Item", "Bad Bed Height " + "[0x0018][0x1130]", 0);
		    if(seriesMessageFlag) NCaseUI.trace("Message Item","Float value is attempting to be created from " + bedHeightStr,0);
			e.printStackTrace();
		}

		if(diameterStr != null && !diameterStr.equals("")) {
			if(imgPos != null && !imgPos.equals("")) {
				StringTokenizer st2 = new StringTokenizer(imgPos, "\\");
				int nComponents = st2.countTokens();
				if (nComponents != 3) {
					String error = "Missing or bad value (Wrong number of components) : " + imgPos + " --- Unable to apply rule to this series.";
					if(seriesMessageFlag) NCaseUI.trace("Message Item", error, 0);
					return false;
				}
				String[] p = new String[3];
				int i = 0;
				while(st2.hasMoreTokens()) {
					p[i] = st2.nextToken();
					i++;
				}
				float x;
				float y;
				float z;
				try {
					x = Float.valueOf(p[0]).floatValue();
					y = Float.valueOf(p[1]).floatValue();
					z = Float.valueOf(p[2]).floatValue();
				} catch(NumberFormatException e) {
					NCaseUI.trace("Message Item", "There was an error trying to parse the tag components to a float, run in debug for more info.", 0);
					if(debugmode) {
						NCaseUI.trace("Message Item","Bad component : ", 0);
						NCaseUI.trace("Message Item","X Float component is attempting to be created from " + p[0], 0);
						NCaseUI.trace("Message Item","Y Float component is attempting to be created from " + p[1], 0);
						NCaseUI.trace("Message Item","Z Float component is attempting to be created from " + p[2], 0);
					}
					e.printStackTrace();
					return false;
				}
				float reconstructionDiameter;
				try {
					reconstructionDiameter = Float.valueOf(diameterStr).floatValue();
				} catch(NumberFormatException e) {
					if(seriesMessageFlag) NCaseUI.trace("Message Item", "Bad Reconstruction Diameter " + "[0x0018][0x1100]", 0);
					if(seriesMessageFlag) NCaseUI.trace("Message Item", "Float value is attempting to be created from " + diameterStr, 0);
					e.printStackTrace();
					return false;
				}
                float newY;

				if(hasBedHeight) {
				    // With a bed height, Y0 = diameter/2 + y - 255 + bed height and newY = Y0 -
				    // diameter/2, which is y - 255 + bed height. Example: diameter 500, y -100,
				    // bed height 150 give Y0 = 45 and newY = -205.
				    calculatedY0 = reconstructionDiameter/2f + y - BVI + bedHeight;
				    String msg = "Setting last Y0 to newly calculated Y0 = " + calculatedY0;
				    if(seriesMessageFlag) NCaseUI.trace("Message Item",msg,0);
				    LAST_Y0 = calculatedY0;
				    LAST_BH = bedHeight;

                    newY=reconstructionDiameter/(-2f)+calculatedY0;
				} else if(sameStudyUID && canUseStudyY0) {
				    // Without a bed height in a known study, yAdj is chosen so the estimate
				    // matches y. Up to float rounding this gives newY = y - 255 + last bed height.
				    // If no bed height was seen in the study, the last bed height is still -1 and
				    // Y0 is 0.
				    calculatedY0= LAST_Y0;

                    float posEstY = BVI - LAST_BH - (reconstructionDiameter/2f - LAST_Y0) + yAdj;

                    if(posEstY != y) {
                    	yAdj = y - posEstY;
                    	String msg = "Callibration offset calculated as : " + yAdj;
                    	if(seriesMessageFlag) NCaseUI.trace("Message Item",msg,0);
                    }
                   	String msg = "Using last y0 = " + calculatedY0;
                   	if(seriesMessageFlag) NCaseUI.trace("Message Item",msg,0);
                    newY=reconstructionDiameter/(-2f)+calculatedY0 + yAdj;
				} else {
				    // Otherwise Y0 is 0 and newY is -diameter/2.
				    calculatedY0 = 0;
				    String msg = "Unknown Y0, assuming value of zero.";
				    if(seriesMessageFlag) NCaseUI.trace("Message Item",msg,0);
				    newY=reconstructionDiameter/(-2f)+calculatedY0;
				}

				String newPos = "";
				// Only the y component changes. x and z are written back as parsed floats, so "10"
				// comes back as "10.0".
				newPos = newPos + x + "\\" + newY + "\\" + z;
				addString(key, newPos);

				if(auditLog && seriesMessageFlag) {
					NCaseUI.trace("Message Item","Applied BVI rule to | ID : | " + patID + " |  Series description : | " + seriesDesc + " | for tag : | " + key + " | y component converted from | " + y + " | to  | " + newY, 0);
					if(calculatedY0 != 0) {
						NCaseUI.trace("Message Item","Y0 is not zero: | ID : | " + patID + " |  Series description : | " + seriesDesc + " | Y0 = | " + calculatedY0, 0);
					} else if(!hasBedHeight && !sameStudyUID) {
						NCaseUI.trace("Message Item","Unknown Y0: | ID : | " + patID + " |  Series description : | " + seriesDesc + " |   A y0 of zero was assumed.", 0);
					}
				}
			} else {
				String error = "Missing or bad tag : " + key + " Value = " + imgPos + " --- Unable to apply rule to this series.";
				if(seriesMessageFlag) NCaseUI.trace("Message Item", error, 0);
				String error2 = "Missing or bad tag : " + key + " Value = " + imgPos + " --- Unable to apply rule to this file.";
				if(debugmode) NCaseUI.trace("Message Item", error2, 0);
				return false;
			}
		} else {
			String error = "Missing or bad tag : [0x0018][0x1100] Reconstruction Diameter" + " --- Value = " + diameterStr + " --- Unable to apply rule to this series.";
			if(seriesMessageFlag) NCaseUI.trace("Message Item", error, 0);
			String error2 = "Missing or bad tag : [0x0018][0x1100] Reconstruction Diameter" + " --- Value = " + diameterStr + " --- Unable to apply rule to this file.";
			if(debugmode) NCaseUI.trace("Message Item", error2, 0);
			return false;
		}
		return true;
	}

    private static String LAST_STUDY_UID  = null;
   	private static String PREVIOUS_SERIES_UID = null;
   	private static float LAST_Y0 = 0;
   	private static float LAST_BH = -1;

    /**
     * Encoded size of every top-level element in groups numbered above prefix's group, with the
     * same header sizes as updateGroupLength. Keys whose group cannot be parsed count as group 0.
     */
    private int sizeAfterGroup(String prefix) {
        int i=0;
        int size=0;
        int g=0;
        try {
            g=Integer.parseInt(prefix.substring(3,7),16);
        }
        catch( Exception e) { e.printStackTrace(); return 0;}
        try {
            while(true) {
                String key= (String) keys.elementAt(i);
                String vr= (String) types.elementAt(i);
				if( "VA".equals(vr))
					vr=getEncoding(key,i);
                int l=0;
                try {
                String s = key.substring(3,7);
                l=Integer.parseInt(s,16);
                }
                catch(Exception xx) {} 
                if( key.length() == 16 && l > g) {
                    if( "[0x0002]".equals(prefix) || explicitVR) {
                        if( "SQ".equals(vr)) {
                            size += 12+getExplicitVRSQLength(key,(byte[])values.elementAt(i++));
                            continue;
                        }
                        if( isLongVRType(vr)) {
                            size += (12+(((byte[])values.elementAt(i++)).length));
                            continue;
                        }

                    }
                    size += 8+((byte[])values.elementAt(i)).length;
                }
                i++;
            }
        }
        catch( Exception e) { }
        return size;
    }

	/**
	 * Only pixel data can be forced; it is then written with length -1.
	 */
	public void forceUnlimitedLength(String key,boolean unLimited) {
		if( "[0x7fe0][0x0010]".equals(key)) {
			imageHasUnlimitedLength=unLimited;
		}
	}

	/**
	 * Blank or null values are ignored, so the current set stays.
	 */
	public void setCharSet(String cset) {
		if(cset!=null && cset.trim().length()>=1)
			this.charsets=cset;
	}

	public String getCharset() {
		// a primary code page
		return new DicomCharsets(getCharsets()).getPrimary();
	}

	public String getCharsets() {
		return charsets;
	}
	public void simplifySequences() {
		simplifySequences(false);
	}

	/**
	 * Shrinks two sequence forms that carry only delimiters. The appendonly puts do not add group
	 * lengths where there were none.
	 */
	public void simplifySequences(boolean debug) {
		for( int i =0;i<keys.size(); i++) {
			String vr =(String)types.elementAt(i);
			if("SQ".equals(vr)) {
				String key = (String) keys.elementAt(i);
				if( key.length()==16) {
					byte[] seq = (byte[]) values.elementAt(i);
					// An empty sequence holding only an 8-byte sequence delimiter becomes an empty
					// value with defined length 0.
					if(seq.length==8) {
						String dElem = tagToString(seq, 0);
						if("[0xfffe][0xe0dd]".equals(dElem)) {
							// empty sequence, remove length
							putValue(key,new byte[0],true);
							if( debug) {
								System.out.println("MessageItem:Remove unrequired delim (Empty SQ) for SQ="+key);
							}
							changedStream=true;
						}
					} else 
					if(countSequenceItems(key)==1 && seq.length >= 24) {
						// single item, - remove the terminator
						String dElem1 = tagToString(seq, 0);
						// A single undefined-length item followed by a sequence delimiter loses
						// its item delimiter and gets a defined length. The sequence delimiter
						// stays, so the sequence keeps undefined length. The 24-byte minimum is
						// the item header plus the two delimiters. Example: 20 content bytes, 44
						// in all, become 36 bytes with an item length of 20.
						if("[0xfffe][0xe000]".equals(dElem1)) {
							String dElem2 = tagToString(seq, seq.length-8);
							if("[0xfffe][0xe0dd]".equals(dElem2)) {
								String dElem3 = tagToString(seq, seq.length-16);
								if("[0xfffe][0xe00d]".equals(dElem3)) {
									if(debug) {
										System.out.println("MessageItem:Remove unrequired item delim for SQ="+key);
									}
									byte[] news=new byte[seq.length-8];
									System.arraycopy(seq,0,news,0,seq.length-16);
									System.arraycopy(seq,seq.length-8,news,news.length-8,8);
									int len=news.length-16;
									news[4]=(byte)(len&0xff);
									news[5]=(byte)((len>>8)&0xff);
									news[6]=(byte)((len>>16)&0xff);
									news[7]=(byte)((len>>24)&0xff);
									changedStream=true;
									putValue(key,news,true);
								}
							}						
						}
					}
				}
			}
		}
	}

	// skip sequence items, returns the position of the first non item tag,
	// -1 on error or when the data ends with items.
	private int skipSequenceItems(byte[] seq,int pos) {
		// Steps over defined-length items and returns the offset of the first tag that is not an
		// item tag. Returns -1 for an undefined-length item, for data that ends inside or right
		// after items, or on any read past the end.
		int start=pos;
		try {
			while(pos < seq.length) {
				String tag = tagToString(seq,pos);
				if(tag.equals("[0xfffe][0xe000]")) {
					pos=pos+4;
					int l=(((seq[pos+3]&0xff) << 24) + ((seq[pos+2]&0xff) << 16) + ((seq[pos+1]&0xff) << 8) + (seq[pos]&0xff));
					pos+=4;
					if( l < 0) {
						System.out.println("MessageItem - skipSequenceItems: Unxpected item length = "+l);
						return -1;
					}
					pos+=l;
				} else {
					if( debug) System.out.println("MessageItem - skipSequenceItems: terminate at "+tag+" length = "+(pos-start));
					return pos;
				}
			}
		}
		catch(Exception x) {
			return -1;
		}
		return -1;
	}

    /**
     * Get the keys and values as Kvp
     * @return Kvp[] an array of values as with an empty prefix.
     */
	public Kvp[] getEntries() {
        return getEntries("");
    }

    /**
     * Get the keys and values as Kvp
     * @return Kvp[] an array of keys and values.
     */
	public Kvp[] getEntries(String prefix) {
		// Each key gets the prefix. Values are passed as stored, so the byte arrays are shared.
		Kvp[] hvs=new Kvp[keys.size()];
		for( int i = 0;i<hvs.length;i++) {
			hvs[i] = new Kvp(prefix+keys.elementAt(i),values.elementAt(i));
		}
		return hvs;
	}

	/**
	 * Keeps the position and VR of the first match. Nothing happens if the key is absent, and
	 * group lengths are not refreshed.
	 */
	private void replaceValue(String key,Object val) {
		for( int j=0;j<keys.size();j++) {
			if((key).equals((String)keys.elementAt(j))) {
				values.setElementAt(val,j);
				set.put(key,val);
				break;
			}
		}
	}

    /**
     *  Release the contents of this MessageItem.
	 */

    public void dispose() {
		// After this, only getElements and the getAll methods still answer (0 and new empty
		// vectors). Other calls fail on the null fields.
		try {keys.clear();} catch(Exception xx) {}
		keys=null;
		try {values.clear();} catch(Exception xx) {}
		values=null;
		try {types.clear();} catch(Exception xx) {}
		types=null;
		try {set.clear();} catch(Exception xx) {}
		set=null;
    }

}
