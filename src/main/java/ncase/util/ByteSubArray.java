package ncase.util;

import java.io.IOException;

/**	<code>ByteSubArray</code> implements the functionality
 *	required to send a byte array in two or more streams
 *	that indicate their position at the receiving end in
 *	an array that may arrive in any order.
 *
 *	The 20 byte prefix holds the reference number, the markers
 *	'P','j', the index, <code>sz</code>, the markers 'j','P',
 *	<code>size</code> and <code>ptr</code>, all big-endian.
*/
public class ByteSubArray {
		/** The full data to be set. */
	private byte[] data;
		/** Refence number to identify this arra in segments. */
	private int refNum;
		/** Index at request client. */
	private int index;		// of double array
		/** Pointer to start of first byte to be set. */
	private int ptr;
		/** Size of data region to be set. */
	private int sz;
		/** Total size of the full data array. */
	private int size;
		/** Key/data array, of length <code>sz+20</code>. */
	private byte[] array;

	
		/** Constructs a <code>ByteSubArray</code> for the data
		 *  to be sent. <code>data</code>
		 *  is the array to refer to, <code>refNum</code> is the
		 *  reference number of this array in a segmented stream,
		 *  <code>index</code> is the index of this data to be read
		 *  in the remote machine (if the array was a matrix, this
		 *  might be the row number),  <code>ptr</code> is the pointer
		 *  to the data start place, and <code>sz</code> is the number
		 *  of bytes to be written.
		 *
		 * @param data	data to be sent
		 * @param refNum	the reference number of the data itself
		 * @param index	the index
		 * @param ptr		pointer to data start
		 * @param sz		size of data
		 */
	public ByteSubArray( byte[] data, int refNum, int index, int ptr, int sz ) {
		this.data	= data;
		this.refNum	= refNum;
		this.index	= index;
		this.ptr		= ptr;
		this.sz		= sz;
		if( data!=null ) size	= data.length;
	}

		/** Constructs a <code>ByteSubArray</code> while reading the
		 *  byte array and initializing the data.
		 *
		 * @param raw to read from
		 * 
		 *@exception IOException if it's not a <code>ByteSubArray</code>.
		 */
	public ByteSubArray( byte[] raw) throws IOException {
		// Every received array must carry the full 20 byte prefix before any header byte is read.
		if( raw.length<20 ) throw new IOException("ByteSubArray: No prefix");
		// The marker bytes sit at 2,3 as 'P','j' and at 10,11 as 'j','P', framing the index and sz
		// fields.
		if( !(raw[2]=='P' && raw[3]=='j' && raw[11]=='P' && raw[10]=='j') )
			throw new IOException("ByteSubArray: Not a subarray stream");
		// sz is read first so the length check can reject a truncated or padded payload before the
		// other fields are trusted.
		sz = ((raw[6]&0xFF)<<24)+((raw[7]&0xFF)<<16)+((raw[8]&0xFF)<<8)+(raw[9]&0xFF);
		if( sz != raw.length-20 )
			throw new IOException("ByteSubArray: wrong size");
		// refNum and index are only 16 bits on the wire, so values above 65535 sent by the other
		// constructor come back truncated.
		refNum	= ((raw[0]&0xFF)<<8)+(raw[1]&0xFF);
		index  = ((raw[4]&0xFF)<<8)+(raw[5]&0xFF);
		size	= ((raw[12]&0xFF)<<24)+((raw[13]&0xFF)<<16)+((raw[14]&0xFF)<<8)+(raw[15]&0xFF);
		ptr	= ((raw[16]&0xFF)<<24)+((raw[17]&0xFF)<<16)+((raw[18]&0xFF)<<8)+(raw[19]&0xFF);
		// Bounds are checked with ptr > size - sz rather than ptr + sz > size so a large ptr
		// cannot overflow past the test; this keeps reconstruct's copy inside data.
		if( size < 0 || ptr < 0 || sz > size || ptr > size - sz )
			throw new IOException("ByteSubArray: wrong size");
		// The raw buffer is kept as is, so toByteArray on a received instance returns it
		// unchanged.
		array = raw;
	}
	
		/** Prepares a <code>ByteSubArray</code> for
		 *  transmission by converting it to a byte
		 *  array if not already prepared.
		 *
		 * @return ready byte array
		 */
	public byte[] toByteArray() {
		// The encoded form is built once and cached; later changes to data are not reflected.
		if( array != null ) return array;
		array		= new byte[ sz+20 ];
		// Throws if ptr+sz runs past data; for example ptr 100, sz 50 needs data of at least 150
		// bytes.
		System.arraycopy( data, ptr, array, 20, sz );
		array[0]		= (byte)((refNum>>8)&0xFF);
		array[1]		= (byte)(refNum&0xFF);
		array[2]		= (byte)'P';
		array[3]		= (byte)'j';
		array[4]		= (byte)((index>>8)&0xFF);
		array[5]		= (byte)(index&0xFF);
		array[6]		= (byte)((sz>>24)&0xFF);
		array[7]		= (byte)((sz>>16)&0xFF);
		array[8]		= (byte)((sz>>8)&0xFF);
		array[9]		= (byte)(sz&0xFF);
		array[10]	= (byte)'j';
		array[11]	= (byte)'P';
		array[12]	= (byte)((size>>24)&0xFF);
		array[13]	= (byte)((size>>16)&0xFF);
		array[14]	= (byte)((size>>8)&0xFF);
		array[15]	= (byte)(size&0xFF);
		array[16]	= (byte)((ptr>>24)&0xFF);
		array[17]	= (byte)((ptr>>16)&0xFF);
		array[18]	= (byte)((ptr>>8)&0xFF);
		array[19]	= (byte)(ptr&0xFF);
		return array;
	}

	public int getReferenceNum()	{ return refNum; }
	public int getPtr()				{ return ptr; }
	public int getSz()				{ return sz; }
	public int getSize()				{ return size; }
	public byte[] getArray()		{ return array; }
	public byte[] getData()			{ return data; }

		/** Reconstruct the data array from a received 
		 *  <code>ByteSubArray</code>.
		 */
	public void reconstruct() {
		// Allocates the whole target array from size and drops the received buffer, so getArray
		// returns null afterwards.
		data = new byte[size];
		System.arraycopy( array, 20, data, ptr, sz );
		array = null;
	}

		/** Copy the segment of another received
		 *  <code>ByteSubArray</code> into the data array.
		 */
	public void reconstruct(ByteSubArray bsa) {
		// Needs reconstruct() to have run first so data exists; the other segment is disposed, so
		// it cannot be copied twice.
		System.arraycopy( bsa.getArray(), 20, data, bsa.getPtr(), bsa.getSz() );
		bsa.dispose();
	}
	
		/** get a string representation
		 */
	public String toString() {
		return "ByteSubArray<"+refNum+", "+index+", "+ptr+", "+sz+", "+size+","+data+">";
	}

	public void dispose() {
		data = null;
		array = null;
		// refNum -1 marks the instance as disposed.
		refNum		= -1;
	}
	
}
