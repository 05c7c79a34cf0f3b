package ncase.dicom;

import java.util.Vector;

import ncase.util.ListFields;

/**
 * PDU Description and Definition
 */
public class PDUItem
{
	/**
	 * Also the largest single chunk readData pulls from the stream at once, 64 KiB.
	 */
	public final static int MAXPDUSIZE = 1024 * 64;

    /**
     *  PDU type
     */
    public int  PDUType;

    /**
     * The data of this PDU item
     */
    public byte data[];       /* PDV pdu data */

    /**
     * Header is type byte, reserved byte, then a big-endian length of this many bytes; 2 for
     * items, 4 for whole PDUs.
     */
    private int lengthSize = 2; /* number of bytes after type for size */

    /**
     * Create a PDU item from existing data
     *
     * @param type
     * @param data The data consisting of one or more PDU items
     */
    public PDUItem (int type, byte data[])
    {
        this.PDUType = type;
        this.data = data;
        this.lengthSize = 2;
    }

    /**
     * Create a PDU item - usually used to define datasets while recording a DICOM
     * object for further transmission to external sources
     *
     * @param dataLength The length of the PDU item
     */
    public PDUItem (int type, int dataLength)
    {
        this (type, new byte[dataLength]);
    }

    /**
     * Create an empty PDU object
     */
    public PDUItem () {
        this(0,null);
    }

    /**
     * Create a PDU object
     *
     * @param data A byte array of data to form the PDU
     */
    public PDUItem (byte data[], int offset, int limit,
                    int lengthSize)
        throws DicomException{

        this.lengthSize = lengthSize;

        // Only checks the whole array holds 4 bytes; it does not check offset, so a high offset
        // fails with an index exception rather than a DicomException.
        if (data == null || data.length < 4)
            throw new DicomException("PDUItem: Underflow");

        int len;
        if (this.lengthSize == 4) {
            len =
                ((data[offset + 2] & 0xff) << 24) |
                ((data[offset + 3] & 0xff) << 16) |
                ((data[offset + 4] & 0xff) << 8 ) |
                 (data[offset + 5] & 0xff);
        }
        else {
            len =
                ((data[offset + 2] & 0xff) << 8) |
                 (data[offset + 3] & 0xff);

        }
        // Length counts only the payload, so the header is added; e.g. len 10 with a 2-byte length
        // field gives 14 bytes.
        int totalLength = len + (2 + this.lengthSize);
        if (totalLength > limit ||
            totalLength + offset > data.length)
            throw new DicomException("PDUItem: Overflow");

        // The type byte is sign-extended, so values 0x80 and above come out negative.
        this.PDUType = data[offset];
        // A zero length leaves data null, not an empty array.
        if (len > 0) {
            this.data = new byte[len];
            try {
                System.arraycopy(data, offset + 2 + this.lengthSize,
                                 this.data, 0, len);
            } catch (Exception e) {
                throw new DicomException("PDUItem: arraycopy");
            }
        }
        else
            this.data = null;
    }

    /**
     * Create a PDU Object from a data array of bytes
     *
     * @param data A byte array of data to form the PDU
     */
    public PDUItem (byte data[], int offset, int limit)
        throws DicomException {
        this (data, offset, limit, 2);
    }

    /**
     * Create a PDU Object from a DicomStream
     *
     * @param stream The stream from which to create the PDU
     */
    public PDUItem (DicomStream stream, int lengthSize)
        throws DicomException
    {
        this.lengthSize = lengthSize;

        byte[] buff = new byte[2 + this.lengthSize];
        stream.read(buff);

        int len;

        if (this.lengthSize == 4) {
            len =
                ((buff[2] & 0xff) << 24) |
                ((buff[3] & 0xff) << 16) |
                ((buff[4] & 0xff) << 8 ) |
                 (buff[5] & 0xff);
        }
        else {
            len =
                ((buff[2] & 0xff) << 8) |
                 (buff[3] & 0xff);
        }

        this.PDUType = buff[0];

        // Only a 4-byte length can be negative, when its top bit is set.
        if (len < 0)
            throw new DicomException("PDUItem: invalid length");

        if (len > 0) {
            try {
                data = readData(stream, len);
            } catch (Exception e) {
                throw new DicomException("PDUItem: IO error");
            }
        }
        else
            data = null;

    }

    /**
     * Read len bytes from the stream, growing the buffer only as data arrives
     */
    private static byte[] readData(DicomStream stream, int len)
        throws DicomException {

        // Starts at no more than 64 KiB and doubles only as bytes arrive, so a huge claimed length
        // cannot force one large allocation up front; e.g. len 200000 grows 65536, 131072, 200000.
        byte[] result = new byte[Math.min(len, MAXPDUSIZE)];
        int filled = 0;
        while (filled < len) {
            if (filled == result.length) {
                byte[] grown = new byte[(int) Math.min((long) len,
                                                       (long) result.length * 2)];
                System.arraycopy(result, 0, grown, 0, filled);
                result = grown;
            }
            byte[] chunk = new byte[Math.min(result.length - filled, MAXPDUSIZE)];
            stream.read(chunk);
            System.arraycopy(chunk, 0, result, filled, chunk.length);
            filled += chunk.length;
        }
        return result;
    }

    /**
     * Create a PDU Object from a DicomStream
     *
     * @param stream The stream from which to create the PDU
     */
    public PDUItem (DicomStream stream)
        throws DicomException {

        this (stream, 2);
    }

    /**
     * Dump the raw PDU data to stdout
     */
    protected void dumpData (byte buff[], byte data[])
    {
        if (buff != null) {

            System.out.println ("PDU hdr[" + buff.length + "]=>");
            System.out.print ("     < ");

            for (int i = 0; i < buff.length; i++) {
                System.out.print(Integer.toHexString(buff[i] & 0xff)+" ");
            }
            System.out.println(">");
        }

        if (data != null) {
            System.out.println ("PDU data["+data.length+"]=>");
            for (int i = 0; i < data.length; i++) {
                if (i % 16 == 0) {
                    System.out.print ("\n      ");
                }
                System.out.print(Integer.toHexString(data[i] & 0xff)+" ");
            }
            System.out.println("");
        }

    }

    /**
     * Dump the data sections of a PDU to STDOUT
     */
    public void dump() {

        dumpData(null, data);
    }

    /**
     * Override the default length field size (if different from
     * the standard).
     */
    public void setLengthField(int len) {

        this.lengthSize = len;
    }

    /**
     * Determine the size of this PDU
     *
     * @return Returns the size of the PDU
     */
    public int size() {

        if (data == null)
            return 2+lengthSize;


        return 2 + lengthSize + data.length;
    }

    /**
     * Return a string representation of the PDU
     *
     * @return The PDU in string form
     */
    public String toString ()
    {

        if (data == null)
            return "PDUObject[ id="+
                Integer.toHexString(PDUType) +
                "] No data attached ]";
        else
            return "PDUObject[ id="+Integer.toHexString(PDUType)+", sz="+data.length+"]";
    }

    /**
     * Write the PDU and the data if it exists to the Output Stream
     *
     * @throws DicomException
     */
    public void writePDU(DicomStream stream) throws DicomException {


        // A type-0 item with no data is treated as empty and writes nothing.
        if (PDUType == 0 && data == null)
            return;

        byte buff[];


        int dataLength = 0;
        if (data != null)
            dataLength = data.length;
        // The second header byte is always written as zero.
        if (dataLength < 0)
            dataLength = 0;

        // The whole PDU is built in one array so a single write() sends and flushes it.
        buff = new byte[2 + lengthSize + dataLength];

        buff[0] = (byte)PDUType;
        buff[1] = (byte)0;

        if (lengthSize == 4) {
            buff[2] = (byte)((dataLength >> 24) & 0xff);
            buff[3] = (byte)((dataLength >> 16) & 0xff);
            buff[4] = (byte)((dataLength >> 8 ) & 0xff);
            buff[5] = (byte)( dataLength        & 0xff);
        }
        else {
            buff[2] = (byte)((dataLength >> 8) & 0xff);
            buff[3] = (byte)( dataLength       & 0xff);
        }

        try {
            if (dataLength > 0)
                System.arraycopy(data, 0, buff, 2 + lengthSize, dataLength);

            stream.write(buff);
        } catch (Exception e) {
            throw new DicomException("PDUItem: write stream:"+e);
        }
    }

    /**
     * Caller must size buff to hold size() bytes from offset; an overflow surfaces as a
     * DicomException.
     */
    public void writePDU(byte buff[], int offset) throws DicomException {


        if (PDUType == 0 && data == null)
            return;

        int dataLength = 0;
        if (data != null)
            dataLength = data.length;


        try {
            buff[offset]   = (byte)PDUType;
            buff[offset+1] = (byte)0;

            if (lengthSize == 4) {
                buff[offset+2] = (byte)((dataLength >> 24) & 0xff);
                buff[offset+3] = (byte)((dataLength >> 16) & 0xff);
                buff[offset+4] = (byte)((dataLength >> 8 ) & 0xff);
                buff[offset+5] = (byte)( dataLength        & 0xff);
            }
            else {
                buff[offset+2] = (byte)((dataLength >> 8) & 0xff);
                buff[offset+3] = (byte)( dataLength       & 0xff);
            }

            if (data != null)
                System.arraycopy(data, 0, buff, offset + 2 + lengthSize, data.length); // skip over the type and length fields of source PDU header

        } catch (Exception e) {
            throw new DicomException("PDUItem: write array error");
        }
    }

    /**
     * Insert a string into the PDU field
     *
     * @param offset Start position of the string
     * @param len Length of the string
     * @param str The String to insert
     * @exception DicomException Throws a DicomException when the padded
     * string length does not match len, or the string does not fit
     * into the data
     */
    public void insertString (int offset, int len, String str)
        throws DicomException {

        // Padding to len is checked first, so a string that pads to the wrong byte length is
        // rejected before anything is copied.
        byte d[] = stringToBytes(len, str);
        try{
        	System.arraycopy(d, 0, data, offset, d.length);
        } catch (Exception e) {
            throw new DicomException("PDUItem: insertString");
        }
    }

    /**
     * Expand the data portion of this PDU Item into subItems, for when the PDUItem
     * represents a collection of PDUItems
     *
     * @return A Vector object composed of Dicom PDU Objects
     */
    public Vector expandPDUData(int start)
    {

        // Parses back-to-back items with the 2-byte length form; the first one that cannot be
        // parsed ends the list, so a malformed tail is silently dropped.
        PDUItem subItem;
        Vector subItems = new Vector();

        try {

            // Limit is the full data length, not the part after start.
            int remLength = data.length;

            while (true) {
                subItem = new PDUItem(data, start, remLength);
                subItems.addElement(subItem);
                start += subItem.size();
                remLength -= subItem.size();
            }

        } catch (Exception e) {
            // end of the data reached
        }

        return subItems;
    }

    public Vector expandPDUData() {
        return expandPDUData(0);
    }



    /**
     * convert a string into a byte array (a vector of bytes)
     *
     * @param max Maximum length of the string
     * @param s The String to be converted
     * @return Returns a byte Array containing the data (byte[]) represented
     *         by the incoming string
     * @throws DicomException Thrown when the padded length does not match max
     */
    private byte[] stringToBytes (int max, String s)
        throws DicomException {

        // Uses the platform default charset, so multibyte characters can change the byte count and
        // trigger the mismatch.
        byte b[] = ListFields.padField(s, max).getBytes();

        if (b.length != max)
            throw new DicomException("PDUItem: stringToBytes - length mismatch");
        return b;
    }
}
