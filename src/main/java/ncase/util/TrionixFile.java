package ncase.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * TrionixFile represents a single data Trionix, reading the data, writing to
 * various output file ascii output etc.
 */

public class TrionixFile extends ImageFile {
	/**
	 * The camera section always holds this many detector blocks, and the minimum camera length
	 * check depends on it.
	 */
	private static final int MAX_DETECTORS = 3;
	private static final String U_BYTE = "ubyte";
	private static final String U_SHORT = "ushort";
	private static final String ENUM = "enum";
	private static final String U_LONG = "ulong";
	/**
	 * These are the ordered fields of the study directory at byte zero. The widths add to 17*4 +
	 * 10 = 78 bytes, which is the minimum file length readFile accepts.
	 */
	private static final String[][] DISK_STUDY_INFO = {
			{ "Form Type", ENUM },{ "Patient Info Offset", U_LONG },
			{ "Patient Info Len", U_LONG },{ "Camera Info Offset", U_LONG },
			{ "Camera Info Len", U_LONG },{ "Scan Info Offset", U_LONG },
			{ "Scan Info Len", U_LONG },{ "Gated Info Offset", U_LONG },
			{ "Gated Info Len", U_LONG },{ "PreProcessing Info Offset", U_LONG },
			{ "PreProcessing Info Len", U_LONG },	{ "Back Proj Info Offset", U_LONG },
			{ "Back Proj Info Len", U_LONG },	{ "Filter Info Offset", U_LONG },
			{ "Filter Info Len", U_LONG },{ "PostProcessing Info Offset", U_LONG },
			{ "PostProcessing Info Len", U_LONG },{ "PADDING", "ubyte[10]" }
	};
	/**
	 * This maps the numeric machine code, compared as a decimal string, to a model name. Codes not
	 * listed here become "UNKNOWN".
	 */
	private static final String[][] MACHINE_TYPES = {
			{ "1", "Monad" },{ "2", "Biad" },{ "3", "Triad" },
			{ "100", "Monad LX20" },{ "101", "Monad SX20" },
			{ "110", "Monad LX24" },{ "111", "Monad SX24" },
			{ "200", "Biad 20" },{ "210", "Biad 24" },
			{ "300", "Triad 12" },{ "310", "Triad 20" },
			{ "1000", "Acqupro" },{ "9999", "Interfile" }
	};

	/**
	 * Construct a TrionixFile and read from the given path into memory.
	 * A path starting with "ftp://" is read over FTP, otherwise the
	 * local file is read (an optional "file:/" prefix is stripped).
	 *
 	 * @param path	the path to the Trionix file
 	 * @throws IOException	if the file can't be found or you don't have
 	 *	any read privilidges for some stupid reason.
 	 * @throws ArrayIndexOutOfBoundsException if any of the file offset chunks
 	 *	in the directory are greater than the file size or unreadable
	 */
	public TrionixFile(String path)
		throws IOException, ArrayIndexOutOfBoundsException
	{
		// This passes no byte array, so readFile loads the path from FTP or from disk.
		readFile(path, null, "localhost", false);
	}
	/**
	 * Construct an Trionix File and read from the given path into memory.
	 * The user and host are used for an FTP connection.
	 *
 	 * @param path			the path to the Trionix file
 	 * @param user			the FTP user
 	 * @param host			the remote hostname of the FTP service
 	 * @throws IOException	if the file can't be found or reading fails
 	 * @throws ArrayIndexOutOfBoundsException if any of the file offset chunks
 	 *	in the directory are greater than the file size or unreadable
	 */
	public TrionixFile(String path, String user, String host)
		throws IOException, ArrayIndexOutOfBoundsException, Exception
	{
		this(path, user, host, false, null);
	}
	/**
	 * Construct an Trionix File and read from the given path into memory.
	 * If the quickScan flag is set then don't read the data (just the
	 * header info).
	 *
 	 * @param path			the path to the Trionix file
 	 * @param user			the FTP user
 	 * @param host			the remote hostname of the FTP service
 	 * @param quickScan		only read the header info
 	 * @throws IOException	if the file can't be found or reading fails
 	 * @throws ArrayIndexOutOfBoundsException if any of the file offset chunks
 	 *	in the directory are greater than the file size or unreadable
	 */
	public TrionixFile(
		String	path,
		String	user,
		String	host,
		boolean	quickScan)
		throws IOException, ArrayIndexOutOfBoundsException, Exception
	{
		this(path, user, host, quickScan, null);
	}
	/**
	 * Construct a Trionix File and read from the given path into memory.
	 * If the quickScan flag is set then don't read the data (just the
	 * header info).
 	 * Uses the specified DataFileListener for messages.
	 *
 	 * @param path			the path to the Trionix file
 	 * @param user			the FTP user
 	 * @param host			the remote hostname of the FTP service
 	 * @param quickScan		only read the header info
 	 * @param listener		the external listener to get messages
 	 * @throws IOException	if the file can't be found or reading fails
 	 * @throws ArrayIndexOutOfBoundsException if any of the file offset chunks
 	 *	in the directory are greater than the file size or unreadable
	 */
	public TrionixFile(
		String				path,
		String				user,
		String				host,
		boolean				quickScan,
		DataFileListener	listener)
		throws IOException, ArrayIndexOutOfBoundsException, Exception
	{
		// The superclass receives a null path. readFile sets the path afterwards.
		super(null, user, host);
		if (listener != null) {
			// The listener is registered before reading so that it receives the progress events
			// readFile sends.
			addListener(listener);
		}
		readFile(path, null, "localhost", quickScan);
	}
	/**
	 * Construct a TrionixFile and read from the byte array.
	 *
 	 * @param path	the filename
 	 * @param input	the bytes to read from in a proper order starting at zero
 	 * @throws IOException	if the file can't be found or you don't have
 	 *	any read privilidges for some stupid reason.
 	 * @throws ArrayIndexOutOfBoundsException if any of the file offset chunks
 	 *	in the directory are greater than the file size or unreadable
	 */
	public TrionixFile(String path, byte[] input)
		throws IOException, ArrayIndexOutOfBoundsException
	{
		this(path, input, "localhost", false);
	}
	/**
	 * Construct an Trionix File and read from the given path into memory.
	 *
 	 * @param path			the unique pathname
 	 * @param input			the bytes to read from in a proper order starting at zero
 	 * @param remoteHost	the name of the host resource
 	 * @throws IOException	if the file can't be found or you don't have
 	 *	any read privilidges for some stupid reason.
 	 * @throws ArrayIndexOutOfBoundsException if any of the file offset chunks
 	 *	in the directory are greater than the file size or unreadable
	 */
	public TrionixFile(String path, byte[] input, String remoteHost)
		throws IOException, ArrayIndexOutOfBoundsException
	{
		this(path, input, remoteHost, false);
	}
	/**
	 * Construct an Trionix File and read from the given path into memory.
	 * If the quickScan flag is set then don't read the image data (just the
	 * header info).
	 *
 	 * @param path			the unique pathname
 	 * @param input			the bytes to read from in a proper order starting at zero
 	 * @param remoteHost	the name of the host resource
 	 * @param quickScan		only read the header info
 	 * @throws IOException	if the file can't be found or reading fails
 	 * @throws ArrayIndexOutOfBoundsException if any of the file offset chunks
 	 *	are greater than the file size or unreadable
	 */
	public TrionixFile(String path, byte[] input, String remoteHost,
			boolean quickScan)
		throws IOException, ArrayIndexOutOfBoundsException
	{
		// The bytes are used as given. readFile only loads from the path when input is null.
		readFile(path, input, remoteHost, quickScan);
	}
	/**
	 * Read in the Trionix image from the byte[] or the path.
	 *
 	 * @param path			the unique pathname
 	 * @param input			the bytes to read from in a proper order starting at zero
 	 * @param remoteHost	the name of the host resource
 	 * @param quickScan		only read the header info
 	 * @throws IOException	if the file can't be found or you don't have
 	 *	any read privilidges for some stupid reason.
 	 * @throws ArrayIndexOutOfBoundsException if any of the file offset chunks
 	 *	in the directory are greater than the file size or unreadable
	 */
protected void readFile(String path, byte[] input, String remoteHost, boolean quickScan)
		throws IOException, ArrayIndexOutOfBoundsException
{
		// The path is stored before any check can throw, so it is kept even if parsing fails.
		this.path = path;
		if (path != null) {
			put("[0x0009][0x4000]", path);
		}
		percentLoaded = 0;

		String filename = path;
		// read the header file over FTP or from the local file
		if (input == null) {
			if (!quickScan)
				informListeners(new DataFileEvent(this, null, percentLoaded));
			// Only the header file is read here. The image data is read later from the matching
			// ".i" file.
			if (path.startsWith("ftp://")) {
				InputStream indata = null;
				try {
					String ftpFile = openFTPConnection(path);
					indata = ftpc.getInputStream(ftpFile);
					input = new byte[indata.available()];
					indata.read(input);
					try { indata.close(); } catch (Exception ignore) { }
				}
				catch (Exception ee) {
					try { indata.close(); } catch (Exception ignore) { }
					throw new IOException("TrionixFile FTP read:" + ee);
				}				
			} else {
				// strip the "file:" prefix
				if (filename.startsWith("file:/")) {
					// For example, "file:/data/x.h" becomes "/data/x.h".
					filename = filename.substring("file:".length());
				}
				RandomAccessFile raf = new RandomAccessFile(filename, "r");
				// The whole header file is held in memory, so the file length must fit in an int.
				input = new byte[(int) raf.length()];
				raf.readFully(input);
				raf.close();
			}
		}
		if (!quickScan) {
			percentLoaded = 5;
			informListeners(new DataFileEvent(this, null, percentLoaded));
		}
		// This is the same 78-byte sum decodeStudyInfoDir walks. Checking it first stops the
		// directory decode from reading past the end of a short array.
		int dirLen = 0;
		for (int i=0; i<DISK_STUDY_INFO.length; i++) {
			dirLen += getValueLength(DISK_STUDY_INFO[i][1]);
		}
		// A file shorter than the directory is rejected before any field is read.
		if (input.length < dirLen) {
			throw new IOException("TrionixFile Study Info Dir: " +
				 "file length is " + input.length);
		}
		// The offsets and lengths below come from the "TRX.*" keys this call stores.
		decodeStudyInfoDir(input);

		// Both values are taken as signed ints, so a huge stored offset shows up as negative and
		// is rejected.
		int offset = getInteger("TRX.Patient Info Offset");
		int len = getInteger("TRX.Patient Info Len");
		// the patient info fields extend to byte 372
		if (len < 372 || len > 512 || offset < 0 ||
				(offset >= input.length - len)) {
			throw new IOException("TrionixFile Study Info Dir: " +
				 "Patient Info len is " + len);
		}
		byte[] tmp = new byte[len];
		System.arraycopy(input, offset, tmp, 0, len);
		// The copy always covers a full 372 bytes or more, so the fixed offsets in
		// decodePatientInfo stay in range.
		decodePatientInfo(tmp);

		offset = getInteger("TRX.Camera Info Offset");
		len = getInteger("TRX.Camera Info Len");
		// 8 bytes of camera header, then 48 bytes per detector header
		if (len < 8 + MAX_DETECTORS * 48 || len > 512 || offset < 0 ||
				(offset >= input.length - len)) {
			throw new IOException("TrionixFile Study Info Dir: " +
				 "Camera Info len is " + len);
		}
		tmp = new byte[len];
		System.arraycopy(input, offset, tmp, 0, len);
		// This sets dimension[0] and dimension[1] and the "element bits" value that readFile needs
		// further on.
		decodeCameraInfo(tmp);

		// sanity check
		if (dimension[0] < 32 || dimension[1] < 32) {
			// bogus image size
			throw new IOException("TrionixFile image dimensions " +
				dimension[0] + "," + dimension[1]);
		}

		// A quick scan stops here, with header keys and x,y size set but with no pixel data and no
		// slice count.
		if (quickScan)
			return;
		// the image data is in the file with the ".i" extension
		String filename2 = path.substring(0,path.lastIndexOf(".") + 1) + "i";
		percentLoaded = 8;
		informListeners(new DataFileEvent(this, null, percentLoaded));
		byte[] idata = null;
		// use the FTP connection to retrieve the image data
		if (filename2.startsWith("ftp://")) {
			InputStream indata = null;
			try {
				String ftpFile = openFTPConnection(filename2);
				indata = ftpc.getInputStream(ftpFile);
				idata = new byte[indata.available()];
				indata.read(idata);
				try { indata.close(); } catch (Exception ignore) { }
			}
			catch (Exception ee) {
				try { indata.close(); } catch (Exception ignore) { }
				throw new IOException("TrionixFile FTP read:" + ee);
			}				
		} else {
			// strip the "file:" prefix
			if (filename2.startsWith("file:/")) {
				filename2 = filename2.substring("file:".length());
			}
			RandomAccessFile raf = new RandomAccessFile(filename2, "r");
			idata = new byte[(int) raf.length()];
			raf.readFully(idata);
			raf.close();
		}

		// For 16-bit data each pixel takes two bytes. For example, 2,097,152 bytes at 128x128
		// gives 2,097,152 / (128*128*2) = 64 slices.
		if (getInteger("element bits") > 8) {
			data = bytesToShorts(idata);
			// Integer division drops any trailing bytes that do not fill a whole slice.
			dimension[2] = idata.length / (dimension[0]*dimension[1]*2);
		} else {
			data = doBytesToShorts(idata);
			dimension[2] = idata.length / (dimension[0]*dimension[1]);
		}
		// The slice count is stored only after the data is known, which is why quick scans lack
		// it.
		putInteger("[0x0028][0x0008]", dimension[2]);
		// This is set only after all data is read. The listeners then get 100%.
		dataComplete = true;
		percentLoaded = 100;
		informListeners(new DataFileEvent(this, null, percentLoaded));
}
	/**
	 * Decode the study info directory at the head of the file.
	 *
	 * @return the number of bytes consumed from the input array.
	 */
	private int decodeStudyInfoDir(byte[] input)
	{
		int idx = 0;
		for (int i=0; i<DISK_STUDY_INFO.length; i++) {
			String[] key = DISK_STUDY_INFO[i];
			// Padding is skipped but still advances idx, so the fields after it keep their byte
			// positions.
			if (!"PADDING".equals(key[0])) {
				String val = getStringValue(input, idx, key[1]);
				put("TRX" +"."+ key[0], val);
			}
			idx += getValueLength(key[1]);
		}
		// On a full walk this returns 78, the sum of all field widths.
		return idx;
	}
	/**
	 * Decode the camera info section before the binary data.
 	 *
 	 * @param input			the byte array
	 */
	private void decodeCameraInfo(byte[] input)
	{
		// extract one ushort from index zero
		int status = (((input[ 0]&0xFF)<<8) | (input[ 1]&0xFF));
		// This keeps only the top bit, so the stored value is either 0 or 32768. A zero means
		// 16-bit words and anything else means bytes.
		int dataBits = status & 0x8000;
		put("TRX.Camera Byte/Word mode", "" + dataBits);
		// Bits 12 to 14 hold the channel count, so the value ranges from 0 to 7.
		int numChan = (status>>12) & 0x0007;
		put("TRX.Num Channels", "" + numChan);
		// x,y dimensions
		dimension[0] = (((input[2+0]&0xFF)<<8) | (input[2+1]&0xFF));
		dimension[1] = (((input[4+0]&0xFF)<<8) | (input[4+1]&0xFF));
		System.out.println("Trionix image size is " + dimension[0] + "," + dimension[1] +
			",0x"+Integer.toHexString(status));
		putInteger("dimension[0]", dimension[0]);
		putInteger("[0x0028][0x0011]", dimension[0]);
		putInteger("dimension[1]", dimension[1]);
		putInteger("[0x0028][0x0010]", dimension[1]);

		// Byte mode gives 8 bits, and the stored bit counts and high bit follow this choice.
		int bitsAlloc = 16;
		if (dataBits == 0) {
			put("element type", "DM_SHORT");
		} else {
			put("element type", "DM_BYTE");
			bitsAlloc = 8;
		}
		putInteger("element bits", bitsAlloc);
		put("[0x0028][0x0004]", "MONOCHROME2");
		put("[0x0028][0x0002]", "1");
		put("[0x0028][0x0103]", "0");
		put("[0x0028][0x0101]", "" + bitsAlloc);
		put("[0x0028][0x0100]", "" + bitsAlloc);
		put("[0x0028][0x0102]", "" + (bitsAlloc-1));
		int val = (((input[6+0]&0xFF)<<8) | (input[6+1]&0xFF));
		boolean detForDif = ((val&1) == 1);
		put("TRX.Detector Diff Flag", ""+detForDif);

		int bph = 8;
		// Whatever follows the 8-byte camera header is split evenly across three heads. For
		// example, a length of 512 gives (512-8)/3 = 168 bytes per head.
		int	bytesPerHead = (input.length-bph) / 3;
		System.out.println("TrionixFile bytes per head=" + bytesPerHead + "," + (input.length-bph));
		// 48 for header, 12 bytes/window
		int	windowsPerHead  = (bytesPerHead - 48) / 12;
		System.out.println("TrionixFile windows per head=" + windowsPerHead);
		for (int i=0; i<MAX_DETECTORS; i++) {
			// Each call returns the bytes it used, so the next head starts right after the
			// previous one.
			bph += decodeDetectorInfo(input, bph, i, windowsPerHead);
		}
	}
	/**
	 * Decode the detector info section of the camera info section
	 *
 	 * @param input			the byte array
 	 * @param start			the starting index
 	 * @param detectorNum	the number of detector info to extract
 	 * @param numWindows	the number of energy windows in this detector
	 * @return the number of bytes consumed.
	 */
	private int decodeDetectorInfo(byte[] input, int start, int detectorNum, int numWindows)
	{
		String sec = "TRX.Detector[" + detectorNum + "].";
		int offset = start;

		int status = (((input[offset+0]&0xFF)<<8) | (input[offset+1]&0xFF));
		System.out.println("TRX head["+detectorNum+"] status=" + status);
		put(sec + "exists", "" + ((status & 0x200) == 0x200));
		put(sec + "used", "" + ((status & 0x4000) == 0x4000));
		// Bits 2 to 8 of the status hold the collimator index, so the value ranges from 0 to 127.
		put(sec + "collimator index", "" + ((status >>2) & 0x007F));
		offset += 2;
		// collimator orientation
		String val = getStringValue(input, offset, U_SHORT);
		put(sec + "orientation", val);
		offset += 2;
		// magnification
		float[] fval = doBytesToFloats(input, offset, 4);
		put(sec + "magnification", "" + fval[0]);
		offset += 4;
		String[] labels = { "transverse pixel size (mm)", "axial pixel size (mm)",
				"collimator KeV","collimator thickness",
				"fan offset centre","focus to collimator",
				"focus to detector"
			};
		for (int i=0; i<labels.length; i++) {
			fval = doBytesToFloats(input, offset, 4);
			put(sec + labels[i], "" + fval[0]);
			offset += 4;
		}
		// collimator name
		String name = new String(input, offset, 10);
		name = name.trim();
		put(sec + "collimator", name);
		offset += 10;
		val = getStringValue(input, offset, U_SHORT);
		put(sec + "high voltage (mca)", val);
		offset += 2;
		for (int i=0; i<numWindows; i++) {
			String windSec = sec + "Window["+i+"].";
			status = (((input[offset+0]&0xFF)<<8) | (input[offset+1]&0xFF));
			System.out.println("TRX head["+detectorNum+"] EW status["+i+"]=" + status);
			put(windSec + "used", "" + ((status & 0x8000) == 0x8000));
			// Bits 12 to 14 give the channel, in the range 0 to 7.
			put(windSec + "channel", "" + ((status & 0x7000) >> 12));
			offset += 2;	// status
			// The reconstruct flag is skipped and not stored.
			offset += 2;	// reconstruct flag
			fval = doBytesToFloats(input, offset, 4);
			put(windSec + "centre (Kev)", "" + fval[0]);
			offset += 4;
			val = getStringValue(input, offset, U_SHORT);
			put(windSec + "width (%)", val);
			offset += 2;	// width
			// The relative synch field is skipped, which completes the 12 bytes of this window.
			offset += 2;	// relative synch
		}
		return offset-start;
	}
	/**
	 * Decode the patient info section.
	 *
 	 * @param input			the byte array
	 */
	private void decodePatientInfo(byte[] input)
	{
		// 21 length, offset 0
		String patientName = new String(input, 0, 21).trim();
		put("TRX.Patient Name", patientName);
		put("[0x0010][0x0010]", patientName);
		// 12 length, offset 30
		String tmp = new String(input, 30, 12).trim();
		put("TRX.Patient ID", tmp);
		put("[0x0010][0x0020]", tmp);
		// DOB, offset 42
		tmp = getDateValue(input, 42);
		put("TRX.Patient DOB", tmp);
		put("[0x0010][0x0030]", tmp);
		// Sex, offset 46
		tmp = new String(input, 46, 7).trim();
		put("TRX.Patient Sex", tmp);
		// Only the first character of sex is kept for the DICOM-style key. "Male" becomes "M".
		if (tmp.length() > 1) {
			tmp = tmp.substring(0, 1);
		}
		put("[0x0010][0x0040]", tmp);
		// study type, offset 53
		tmp = new String(input, 53, 11).trim();
		put("TRX.Study Type", tmp);
		put("[0x0008][0x1030]", tmp);
		// reconstruction time, offset 64
		tmp = getDateTimeValue(input, 64);
		put("TRX.Recon Time", tmp);
		put("[0x0018][0x9151]", tmp);
		// machine type, offset 70
		tmp = getStringValue(input, 70, U_SHORT);
		String type = "UNKNOWN";
		for (int i=0; i<MACHINE_TYPES.length; i++) {
			// The lookup compares decimal strings, so the code must be written exactly as
			// getStringValue prints it.
			if (MACHINE_TYPES[i][0].equals(tmp)) {
				type = MACHINE_TYPES[i][1];
				break;
			}
		}
		put("TRX.Machine Type", tmp);
		put("[0x0008][0x0070]", "Trionix");
		put("[0x0008][0x1090]", type);
		// number of detectors
		tmp = getStringValue(input, 72, U_SHORT);
		put("TRX.Num Detectors", tmp);
		put("[0x0054][0x0021]", tmp);
		// machine name, offset 74
		tmp = new String(input, 74, 12).trim();
		put("TRX.Machine Name", tmp);
		put("[0x0008][0x1010]", tmp);
		// Image Type, offset 89
		tmp = new String(input, 89, 4).trim();
		put("TRX.Image Type", tmp);
		// "ECT" images are flagged as axial with subtype 5. Every other image type is treated as
		// static with subtype 0.
		if ("ECT".equalsIgnoreCase(tmp)) {
			put("[0x0008][0x0008]", "ORIGINAL\\PRIMARY\\AXIAL\\EMISSION");
			subtype = 5;
		} else {
			put("[0x0008][0x0008]", "ORIGINAL\\PRIMARY\\STATIC\\EMISSION");
			subtype = 0;
		}
		// isotope, offset 93
		tmp = new String(input, 93, 10).trim();
		put("TRX.Isotope", tmp);
		// old form number, offset 103
		tmp = new String(input, 103, 1).trim();
		put("TRX.Old Form Number", tmp);
		// dose, offset 104
		float[] dose = doBytesToFloats(input, 104, 4);
		put("TRX.Dose", "" + dose[0] + " uCi");
		// hospital, offset 108
		tmp = new String(input, 108, 40).trim();
		put("TRX.Hospital", tmp);
		put("[0x0008][0x0080]", tmp);
		// date, offset 148
		tmp = getDateValue(input, 148);
		put("TRX.Scan Date", tmp);
		put("[0x0008][0x0020]", tmp);
		// time, offset 152
		tmp = getTimeValue(input, 152);
		put("TRX.Scan Time", tmp);
		put("[0x0008][0x0030]", tmp);
		// physician, offset 154
		tmp = new String(input, 154, 40).trim();
		put("TRX.Physician", tmp);
		put("[0x0008][0x0090]", tmp);
		// operator, offset 194
		tmp = new String(input, 194, 36).trim();
		put("TRX.Operator", tmp);
		put("[0x0008][0x1070]", tmp);
		// scan to construct image, offset 230
		tmp = getStringValue(input, 230, U_SHORT);
		put("TRX.Scan to reconstruct image", tmp);
		// reconstruction mode, offset 232
		int reconMode = input[232]&0xFF;
		put("TRX.Recon Mode", "" + reconMode);
		// reconstruction channel, offset 233
		int reconChannel = input[233]&0xFF;
		put("TRX.Recon Channel", "" + reconChannel);
		// comment 1, offset 234
		tmp = new String(input, 234, 80).trim();
		put("TRX.Comment 1", tmp);
		put("[0x0032][0x4000]", tmp);	// Study Comment
		// organ, offset 314
		tmp = new String(input, 314, 10).trim();
		put("TRX.Organ", tmp);
		put("[0x0018][0x0015]", tmp);
		// height, offset 324
		float[] height = doBytesToFloats(input, 324, 4);
		put("TRX.Patient Height", "" + height[0] + " cm");
		// Height is read in centimetres and is divided by 100 for this key, which is in metres.
		put("[0x0010][0x1020]", "" + (height[0]/100.0));
		// weight, offset 328
		float[] weight = doBytesToFloats(input, 328, 4);
		put("TRX.Patient Weight", "" + weight[0] + " Kg");
		put("[0x0010][0x1030]", "" + weight[0]);
		// user field, offset 332
		tmp = new String(input, 332, 10).trim();
		put("TRX.User Field", tmp);
		// user field value, offset 342
		tmp = new String(input, 342, 20).trim();
		put("TRX.User Field Value", tmp);
		// patient file flag, offset 362
		tmp = getStringValue(input, 362, U_SHORT);
		put("TRX.Patient File Flags", tmp);
		int pff1 = (((input[364]&0xFF)<<8) | (input[365]&0xFF));
		int pff2 = (((input[366]&0xFF)<<8) | (input[367]&0xFF));
		int pff3 = (((input[368]&0xFF)<<8) | (input[369]&0xFF));
		int pff4 = (((input[370]&0xFF)<<8) | (input[371]&0xFF));
	}
	/**
	 * Get the length of the given value type.  This is used
	 * in parsing automatically.  A "[n]" suffix multiplies the length by n.
	 *
 	 * @param type		the value type
 	 * @return the length of the value (4 for long, enum or unknown types).
	 */
private int getValueLength(String type)
{
		// Any type that is neither ubyte nor ushort counts as 4 bytes.
		int len;
		if (type.startsWith(U_BYTE)) {
			len = 1;
		} else if (type.startsWith(U_SHORT)) {
			len = 2;
		} else { // long or enum
			len = 4;
		}
		int bracket = 0;
		// For example, "ubyte[10]" gives 1 * 10 = 10. The number is taken from between the
		// brackets, so the closing bracket must be the last character.
		if ((bracket=type.indexOf("[")) > 0) {
			String num = type.substring(bracket+1,type.length()-1);
			return (len * Integer.parseInt(num));
		}
		return len;
	}
	/**
	 * Get the int value of the given type from the byte[] array.
	 *
 	 * @param input		the byte[] array
 	 * @param offset	the offset to start reading from
 	 * @param type		the value type
 	 * @return the value as a string, or "" for other types.
	 */
private String getStringValue(byte[] input, int offset, String type)
{
		String out="";
		if (ENUM.equals(type) || U_LONG.equals(type)) {
			// Four big-endian bytes form a signed int, so values from 0x80000000 upward print as
			// negative.
			int val = (((input[offset+0]&0xFF)<<24) | ((input[offset+1]&0xFF)<<16) |
						((input[offset+2]&0xFF)<<8) | (input[offset+3]&0xFF));
			out += val;
		} else if (U_SHORT.equals(type)) {
			int val = (((input[offset+0]&0xFF)<<8) | (input[offset+1]&0xFF));
			out += val;
		}
		return out;
	}
	/**
	 * Get the date string of the 3 chars in the byte[] using Trionix format.
 	 * The format is: [month, day, year] with the year minus 1900.
 	 *
 	 * @param input		the byte[] array
 	 * @param offset	the offset to start reading from
 	 * @return the date string in the format YYYYMMDD.
	 */
private String getDateValue(byte[] input, int offset)
{
		// The byte order is month, day, then year. For example, 3, 7, 95 gives "19950307".
		int month = input[offset+0]&0xFF;
		int day = input[offset+1]&0xFF;
		int year = input[offset+2]&0xFF;
		// A zero month and zero year mean no date, and an empty string is returned for that case.
		if (year == 0 && month == 0) {
			return "";
		}
		year += 1900;
		String out = "" + year;
		if (month < 10) {
            out += "0";
		}
		out += month;
		if (day < 10) {
            out += "0";
		}
		out += day;
		return out;
	}
	/**
	 * Get the time string of the 2 chars in the byte[] using Trionix format.
	 * The format is: [hour, minute].
	 *
 	 * @param input		the byte[] array
 	 * @param offset	the offset to start reading from
 	 * @return the time string in the format HHMMSS.
	 */
private String getTimeValue(byte[] input, int offset)
{
		int hour = input[offset+0]&0xFF;
		int minute = input[offset+1]&0xFF;
		String out = "";
		if (hour < 10) {
            out += "0";
		}
		out += hour;
		if (minute < 10) {
            out += "0";
		}
		// Seconds are always "00". For example, 9 and 5 give "090500".
		out += minute + "00";
		return out;
	}
	/**
	 * Get the date time string of the 6 chars in the byte[] using Trionix format.
	 * The format is: [minute, hour, month, day, year, second] with the year minus 1900.
 	 *
 	 * @param input		the byte[] array
 	 * @param offset	the offset to start reading from
 	 * @return the date time string in the format YYYYMMDDHHMMSS.0.
	 */
private String getDateTimeValue(byte[] input, int offset)
{
		// Minute comes first in this layout, unlike getDateValue. The output is built as year,
		// month, day, hour, minute, second, then ".0".
		int minute = input[offset+0]&0xFF;
		int hour = input[offset+1]&0xFF;
		int month = input[offset+2]&0xFF;
		int day = input[offset+3]&0xFF;
		int year = input[offset+4]&0xFF;
		int second = input[offset+5]&0xFF;
		// A zero month and zero year give an empty string, as in getDateValue.
		if (year == 0 && month == 0) {
			return "";
		}
		year += 1900;
		String out = "" + year;
		if (month < 10) {
            out += "0";
		}
		out += month;
		if (day < 10) {
            out += "0";
		}
		out += day;
		if (hour < 10) {
            out += "0";
		}
		out += hour;
		if (minute < 10) {
            out += "0";
		}
		out += minute;
		if (second < 10) {
            out += "0";
		}
		out += second + ".0";
		return out;
	}
}
