package com.zallalio.msg;

/**
 * Shared protocol codes and the 4-byte length prefix helpers used by MessageClient to frame each
 * message on the socket.
 */
public class Message
{
	// Message Type
	public static final String MSG_TYP		= "001";	// Message Type
	/**
	 * Compared against the second '|' field of an incoming message to select the reading-device
	 * branch; "002" (MSG_REC) selects the other branch.
	 */
	public static final String MSG_RED		= "003";	// Reading Device
	
	// Message Server(Id)
	public static final String MSG_SMO		= "SMD";	// Scanner/Middleware Online/Offline
	public static final String MSG_PMO		= "PMD";	// Printer/Middleware Online/Offline
	
	// Message Actions
	public static final String MSG_REC		= "002";	// Recorder Connected
	public static final String MSG_SST		= "004";	// Service Status
	public static final String MSG_SDF		= "005";	// Server Defined
	public static final String MSG_SVF		= "006";	// Server Verified
	public static final String MSG_SDL		= "007";	// Delete
	public static final String MSG_SVP		= "009";	// Scan Verified Pressed
	public static final String MSG_SVM		= "010";	// Scan Verified Multiple
	public static final String MSG_SCP		= "011";	// Scan Copied
	public static final String MSG_CPY		= "012";	// Scan Copied
	public static final String MSG_CPD		= "013";	// Scan Copied
	public static final String MSG_SLP		= "014";	// Scan Sleep
	public static final String MSG_PEN		= "015";	// Scan Pending
	public static final String MSG_IOD		= "016";	// Image Order Defined
	public static final String MSG_IPT		= "017";	// Image Progress
	public static final String MSG_ICM		= "018";	// Image Complete
	public static final String MSG_IDE		= "019";	// Image Delete
	public static final String MSG_POD		= "020";	// Pro Order Defined
	public static final String MSG_PPT		= "021";	// Pro Progress
	public static final String MSG_PCM		= "022";	// Pro Complete
	public static final String MSG_PDE		= "023";	// Pro Delete
	public static final String MSG_OCA		= "024";	// Order Cancel
	public static final String MSG_BRE		= "025";	// Bin Reset
	public static final String MSG_CNF		= "026";	// Config File Updated
	public static final String MSG_HOP		= "027";	// Hot Reloading
	public static final String MSG_MAP		= "028";	// Mapping Defined
	public static final String MSG_RDO		= "029";	// Reading Defined
	public static final String MSG_ERO		= "030";	// Reading Order Error
	public static final String MSG_LIN		= "031";	// Reading Logged In
	public static final String MSG_LDN		= "032";	// Reading Logged Off
	public static final String MSG_CAN		= "033";	// Reading Cancel Started
	public static final String MSG_INP		= "034";	// Data Injected (Import Waiting)
	public static final String MSG_DOP		= "035";	// Data Dropped
	public static final String MSG_FIN		= "036";	// Data Flow (Import Started)
	public static final String MSG_IDN		= "037";	// Import Done
	public static final String MSG_SET		= "038";	// Server Info
	public static final String MSG_503		= "039";	// READING DISK ERROR 503
	public static final String MSG_508		= "040";	// READING DISK ERROR 508
	public static final String MSG_ERQ		= "041";	// Reading Error Query
	public static final String MSG_MAL		= "042";	// Packing list Location
	
	
	/**
	 * int to Bytes(4)
	 * @param int
	 * @return byte[]
	 */
	public static byte[] int2bytes(int i)
	{
		// Big-endian: the most significant byte comes first. Example: 300 (0x0000012C) gives
		// {0x00, 0x00, 0x01, 0x2C}.
		byte[] ret = new byte[4];
		for (int j = 0; j < 4 ; j++) {
			// The unsigned shift and the byte cast keep only the 8 bits at this position, so
			// negative values also encode to exactly 4 bytes.
			ret[j] = (byte)(i >>> (24 - j * 8));
		}
		return ret;
	}
	
	/**
	 * Bytes to int
	 * @param byte[]
	 * @return int
	 */
	public static int bytes2int(byte[] bytes)
	{
		// Java bytes are signed. Masking turns byte 0x80 into 128 rather than -128, so the sign
		// bits do not reach the higher bytes of the result.
		int mask=0xff;
		int temp=0;
		int res=0;
		// Reads only the first four bytes, big-endian, which mirrors int2bytes. An array shorter
		// than 4 throws ArrayIndexOutOfBoundsException. Example: {0x00, 0x00, 0x01, 0x2C} gives
		// 300.
		for(int i=0;i<4;i++) {
			res<<=8;
			temp=bytes[i]&mask;
			res|=temp;
		}
		return res;
	}
}
