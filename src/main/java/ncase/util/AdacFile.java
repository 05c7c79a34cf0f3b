/*
 * Parses a byte image of a nuclear-medicine file into this header map and, unless only the header
 * is wanted, into a 16-bit pixel array. readFile drives everything. It checks the 4-byte signature
 * and decodes the field directory against the FIELDS table, which stores each value under its
 * mapped DICOM tag and under a prefixed name. It then decodes the pixels and classifies the image
 * type, adds fixed DICOM keys, and builds study, series and image UIDs. The embedded "Prog
 * specific results" block is parsed separately into worklist tags and sequences, then merged into
 * this header.
 */
package ncase.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

/**
 * This creates Hdr's from an ADAC format file.
 * <p>
 * Each header field is also stored under its ADAC name prefixed with
 * <code>ADAC.</code>
 */
public class AdacFile extends ImageFile {
	/**
	 * Type codes held in the FIELDS TYPE column; getStringValue compares them with equals to pick
	 * a byte decoder, so they must stay distinct.
	 */
	public static String ADAC_STRING = "0";
	public static String ADAC_SHORT = "1";
	public static String ADAC_LONG = "2";
	public static String ADAC_FLOAT = "3";
	public static String ADAC_BYTE = "4";
	public static String ADAC_VARIABLE = "5";
	public static String ADAC_RESULTS = "6";
	public static String ADAC_OBJECT = "7";
	/**
	 * Two-letter data-type codes matched against the "Object data type" value, stored at
	 * [0x0008][0x0008], to choose the subtype and image-type keywords in decodeData.
	 */
	public static String STATIC = "SP";
	public static String DYNAMIC = "DP";
	public static String GATED = "GP";
	public static String TOMO = "SE";
	public static String GATED_TOMO = "GE";
	public static String LISTMODE = "LP";
	public static String ROI = "RI";
	public static String CURVE = "CV";
	public static String TEXT = "TX";
	//
	// Carry these forward
	//
	private String sourceHost;
	/**
	 * sourceHost feeds the host hash in getStudyUID, and mediaID goes into trace messages,
	 * toString and [0x0088][0x0130]; readFile sets both before it decodes anything.
	 */
	private String mediaID;
	/**
	 * Shared across all instances and bumped twice per file, so each series and image UID built in
	 * readFile gets a suffix that differs from every earlier one in the same run.
	 */
	private static int fileNumber = 0;

	/**
	 * The row index is the directory's 1-based field number minus one, so rows must never be
	 * reordered or inserted. Columns are the name, the item count, the type code and the target
	 * key. The item count is in characters for strings and in values for numeric types. A null
	 * target means the value is kept only under the prefixed name, and "gated angles" is a plain
	 * key that decodeData reads. A count of "-1" makes getStringValue skip the row.
	 */
	public static final String[][] FIELDS = {
			// # Adac field          # of items  Adac type    DICOM name
			{"Patient name", "20", ADAC_STRING, "[0x0010][0x0010]" }, // 0 PATIENT_NAME
			{"Patient ID", "11", ADAC_STRING, "[0x0010][0x0020]" }, // 1 PATIENT_ID
			{"Patient sex", "1", ADAC_STRING,  "[0x0010][0x0040]" }, // 2
			{"Patient age", "1", ADAC_SHORT, "[0x0010][0x1010]" }, // 3
			{"Patient height", "1", ADAC_SHORT, "[0x0010][0x1020]" }, // 4 KWFLD_PATIENT_HEIGHT
			{"Patient weight", "1", ADAC_SHORT, "[0x0010][0x1030]" }, // 5 KWFLD_PATIENT_WEIGH
			{"Exam date", "8", ADAC_STRING, "[0x0008][0x0020]" }, // 6 EXAM_DATE
			{"Dose admin. time", "8", ADAC_STRING, "[0x0008][0x0030]" }, // 7 DOSE_ADMIN_TIME
			{"Unique exam key", "8", ADAC_STRING, "[0x0018][0x0024]" }, // 8 UNIQUE_EXAM_KEY
			{"Exam procedure", "36", ADAC_STRING, "[0x0020][0x0010]" }, // 9 EXAM_PROCEDURE
			{"Referring physician", "20", ADAC_STRING, "[0x0008][0x0090]" }, // 10 KWFLD_REFERRING_PHY
			{"Attending physician", "20", ADAC_STRING, "[0x0008][0x1050]" }, // 11
			{"Imaging modality", "2", ADAC_STRING, "[0x0008][0x0060]" }, // 12 IMAGING_MODALITY
			{"Hospital ID", "20", ADAC_STRING, "[0x0008][0x0080]" }, // 13 KWFLD_HOSP_ID
			{"Histogram crv file", "20", ADAC_STRING, null }, // 14 KWFLD_HISCRV_FILE
			{"Acq. start time", "10", ADAC_STRING, "[0x0008][0x0032]" }, // 15 DATA_ACQ_START_TIME
			{"Object data type", "2", ADAC_STRING, "[0x0008][0x0008]" }, // 16 KWFLD_OBJ_DATA_TYPE

			// Image
			{"Image viewid", "16", ADAC_STRING, "[0x0008][0x103e]" }, // 17 IMAGE_VIEWID
			{"Imaging device name", "10", ADAC_STRING, "[0x0008][0x1010]" }, // 18
			{"Device serial number", "12", ADAC_STRING, "[0x0018][0x1000]" }, // 19
			{"Collimator", "6", ADAC_STRING, "[0x0018][0x1181]" }, // 20
			{"Software version", "8", ADAC_STRING, "[0x0018][0x1020]" }, // 21 KWFLD_SOFTWARE_VERSION
			{"Radiopharmaceutical #1", "16", ADAC_STRING, null }, // 22
			{"Dosage #1", "1", ADAC_SHORT, null }, // 23 KWFLD_DOSAGE_1
			{"Radiopharmaceutical #2", "16", ADAC_STRING, null }, // 24
			{"Dosage #2", "1", ADAC_SHORT, null }, // 25 KWFLD_DOSAGE_2
			{"Isotope imaging mode", "1", ADAC_STRING, null }, // 26 KWFLD_ISOTOPE_IMAGING_M
			{"Energy window #1 center", "1", ADAC_SHORT, null }, // 27 KWFLD_EM_WIN1_CNTR
			{"Energy window #1 width", "1", ADAC_SHORT, null }, // 28 KWFLD_EM_WIN1_WIDTH
			{"Energy window #2 center", "1", ADAC_SHORT, null }, // 29 KWFLD_EM_WIN2_CNTR
			{"Energy window #2 width", "1", ADAC_SHORT, null }, // 30 KWFLD_EM_WIN2_WIDTH
			{"Energy window #3 center", "1", ADAC_SHORT, null }, // 31 KWFLD_EM_WIN3_CNTR
			{"Energy window #3 width", "1", ADAC_SHORT, null }, // 32 KWFLD_EM_WIN3_WIDTH
			{"Energy window #4 center", "1", ADAC_SHORT, null }, // 33 KWFLD_EM_WIN4_CNTR
			{"Energy window #4 width", "1", ADAC_SHORT, null }, // 34 KWFLD_EM_WIN4_WIDTH
			{"Patient orientation", "6", ADAC_STRING, null }, // 35 KWFLD_PATIENT_ORIENTATION

			// Data
			{"Spatial resolution", "1", ADAC_FLOAT, "[0x0018][0x1050]" }, // 36 SPATIAL_RESOLUTION
			{"Slice thickness", "1", ADAC_FLOAT, "[0x0018][0x0050]" }, // 37
			{"Image X dimension", "1", ADAC_SHORT, "[0x0028][0x0011]" }, // 38 KWFLD_IMAGE_X_DIM
			{"Image Y dimension", "1", ADAC_SHORT, "[0x0028][0x0010]" }, // 39 KWFLD_IMAGE_Y_DIM
			{"Image Z dimension", "1", ADAC_SHORT, "[0x0028][0x0008]" }, // 40 KWFLD_IMAGE_Z_DIM
			{"Image pixel width", "1", ADAC_SHORT, "[0x0028][0x0101]" }, // 41 KWFLD_IMAGE_PIXEL_WIDTH
			{"Uniformity corr. file", "20", ADAC_STRING, null }, // 42 KWFLD_UNI_CORR_FILE
			{"Acquisition zoom factor", "1", ADAC_FLOAT, "[0x0028][0x0031]" }, // 43
			{"Total counts in set", "1", ADAC_FLOAT, "[0x0018][0x0070]" }, // 44 KWFLD_TOT_CNT_NUM_SET
			{"Time / frame", "1", ADAC_LONG, "[0x0018][0x1063]" }, // 45
			{"Total acq time", "1", ADAC_LONG, "[0x0018][0x0072]" }, // 46
			{"Maximum pixel value", "1", ADAC_FLOAT, "[0x0028][0x0107]" }, // 47
			{"Minimum pixel value", "1", ADAC_FLOAT, "[0x0028][0x0106]" }, // 48

			// SPECT info
			{"R-R interval time", "1", ADAC_SHORT, "[0x0018][0x1094]" }, // 49 KWFLD_RR_INTERVAL_TIME
			{"Percent of cycle imaged", "1", ADAC_SHORT, null }, // 50 KWFLD_CYCLE_IMAGED
			{"Number of cycles accepted", "1", ADAC_SHORT, "[0x0018][0x1083]" }, // 51 KWFLD_NUM_CYC_ACCEPTE
			{"Number of cycles rejected", "1", ADAC_SHORT, "[0x0018][0x1084]" }, // 52 KWFLD_NUM_CYC_REJECTE
			{"Approximate ED frame", "1", ADAC_SHORT, null }, // 53 KWFLD_APPROX_ED_FRAME
			{"Approximate ES frame", "1", ADAC_SHORT, null }, // 54 KWFLD_APPROX_ES_FRAME
			{"Approximate EF", "1", ADAC_FLOAT, null }, // 55 KWFLD_APPROX_EF
			{"Starting angle", "1", ADAC_SHORT, "[0x0054][0x0200]" }, // 56 KWFLD_STARTING_ANGLE
			{"Degrees of rotation", "1", ADAC_SHORT, "[0x0018][0x1143]" }, // 57 KWFLD_ARCH
			{"Direction of rotation", "1", ADAC_STRING, null }, // 58 KWFLD_ROT_DIR
			{"Cont. or step/shoot", "1", ADAC_STRING, null }, // 59 KWFLD_SYST_ACQ_MODE
			{"Lim recon frame", "1", ADAC_SHORT, null }, // 60 KWFLD_LIM_RECON_FRAME
			{"Upper window grey shade", "1", ADAC_SHORT, null }, // 61 KWFLD_UP_WIN_GREY
			{"Lower lvl grey shade", "1", ADAC_SHORT, null }, // 62 KWFLD_LOW_LEV_GREY
			{"Associated color map", "1", ADAC_SHORT, null }, // 63 KWFLD_ASSOC_COLOR_MAP
			{"Custom color map file", "20", ADAC_STRING, null }, // 64 KWFLD_CUST_COL_MAP_FILE
			{"Manipulated image", "1", ADAC_STRING, "[0x0018][0x1401]" }, // 65 KWFLD_MAN_IMAGE
			{"Axis of rotation corr.", "1", ADAC_SHORT, null }, // 66 KWFLD_AXIS_OF_ROT_COR
			{"Reorientation azimuth", "1", ADAC_SHORT, null }, // 67 KWFLD_REORIENT_AZI
			{"Reorientation elevation", "1", ADAC_SHORT, null }, // 68 KWFLD_REORIENT_ELEV

			// Recon
			{"Filter type", "16", ADAC_STRING, null }, // 69 KWFLD_FILTER_TYPE
			{"Filter order", "1", ADAC_SHORT, null }, // 70 KWFLD_FILTER_ORDER
			{"Filter cutoff frequency", "1", ADAC_FLOAT, null }, // 71 KWFLD_FILTER_CUTOFF
			{"Reconstruction type", "4", ADAC_STRING, null }, // 72 KWFLD_RECON_TYPE
			{"Attenuation coefficient", "1", ADAC_FLOAT, null }, // 73 KWFLD_ATTEN_COEFF

			{"Parent file", "20", ADAC_STRING, null }, // 74 KWFLD_PARENT_FILE
			{"Unique patient key", "6", ADAC_STRING, "[0x0010][0x1000]" }, // 75
			{"ROI name", "20", ADAC_STRING, null }, // 76
			{"ROI type", "1", ADAC_STRING, null }, // 77
			{"ROI color", "1", ADAC_BYTE, null }, // 78
			{"ROI bounding box", "6", ADAC_SHORT, null }, // 79
			{"ROI points", "1", ADAC_SHORT, null }, // 80
			{"Normalization crv file", "10", ADAC_STRING, null }, // 81
			{"Unique object key", "3", ADAC_STRING, null }, // 82
			{"Currently Unused[10]", "10", ADAC_STRING, null }, // 83
			{"True color value", "1", ADAC_BYTE, null }, // 84
			{"Num sets of x,y,z grps", "1", ADAC_SHORT, "gated angles" }, // 85
			{"Scale factor of set", "1", ADAC_FLOAT, "[0x0028][0x1053]" }, // 86
			{"ROI bounding box X", "1", ADAC_SHORT, null }, // 87
			{"ROI bounding box Y", "1", ADAC_SHORT, null }, // 88
			{"ROI mode", "1", ADAC_SHORT, null }, // 89
			{"ROI curve or set name", "20", ADAC_STRING, null }, // 90
			{"ROI path or file", "20", ADAC_STRING, null }, // 91
			{"Number of curves or rois", "1", ADAC_SHORT, null }, // 92
			{"ROI hdr size", "2", ADAC_SHORT, null }, // 93
			{"ROI hdr indexes", "3584", ADAC_SHORT, null }, // 94
			{"Curve name", "20", ADAC_STRING, null }, // 95
			{"ROI name", "20", ADAC_STRING, null }, // 96
			{"ROI area pixels", "-1", ADAC_OBJECT, null }, // 97
			{"Subset min time", "1", ADAC_SHORT, null }, // 98
			{"Subset max time", "1", ADAC_SHORT, null }, // 99
			{"Subset min value", "1", ADAC_FLOAT, null }, // 100
			{"Subset max value", "1", ADAC_FLOAT, null }, // 101
			{"Curve time segments", "1", ADAC_BYTE, null }, // 102
			{"Data Structures", "800", ADAC_OBJECT, null }, // 103
			{"ROI center", "3", ADAC_SHORT, null }, // 104
			{"ROI image X", "1", ADAC_SHORT, null }, // 105
			{"ROI image Y", "1", ADAC_SHORT, null }, // 106
			{"ROI image frame", "1", ADAC_SHORT, null }, // 107
			{"Date of birth", "8", ADAC_STRING, "[0x0010][0x0030]" }, // 108
			{"Directional Orientation", "1", ADAC_STRING, null }, // 109
			{"Associated VFR obj keys", "64", ADAC_OBJECT, null }, // 110
			{"R-R low tolerance", "1", ADAC_SHORT, "[0x0018][0x1081]" }, // 111
			{"R-R high tolerance", "1", ADAC_SHORT, "[0x0018][0x1082]" }, // 112
			{"Prog specific results", "800", ADAC_OBJECT, null }, // 113
	};

	// Fields
	public static final int ADAC_NAME = 0;
	/**
	 * Column indexes into each FIELDS row; decodeHdr and getStringValue read rows only through
	 * these.
	 */
	public static final int LENGTH = 1;
	public static final int TYPE = 2;
	public static final int DICOM_NAME = 3;

	// Constructor
	public AdacFile(String loc) throws IOException, ArrayIndexOutOfBoundsException {
		// Reads the whole file into memory and hands it to the same parser as the byte-array
		// constructors. The location string, not the stripped path, becomes the media ID.
		String fn = loc;
		// Removes "file:" and keeps the leading slash, so "file:/data/x" opens "/data/x".
		if (fn.startsWith("file:/")) fn = fn.substring(5);
		RandomAccessFile raf = new RandomAccessFile(fn,"r");
		// The array is sized from the file length cast to int, so the whole file must fit in one
		// array.
		byte[] bytes = new byte[(int) raf.length()];
		raf.readFully(bytes);
		raf.close();
		readFile(loc,bytes,"localhost",false);
	}
	public AdacFile(String mediaID, byte[] bytes)
		throws IOException, ArrayIndexOutOfBoundsException {
			// Defaults the host to "localhost" and decodes pixels as well as the header.
			this(mediaID,bytes,"localhost",false);
	}
	public AdacFile(String mediaID, byte[] bytes, String host)
		throws IOException, ArrayIndexOutOfBoundsException {
			this(mediaID,bytes,host,false);
	}
	public AdacFile(String mediaID, byte[] bytes, String host, boolean hdrOnly)
		throws IOException, ArrayIndexOutOfBoundsException {
			// With hdrOnly set, decodeData is never called, so the dimension and pixel fields stay
			// as the superclass left them.
			readFile(mediaID,bytes,host,hdrOnly);
	}
	/**
	 * Runs the full pipeline. Steps that read keys depend on earlier steps having put them: the
	 * header first, then pixels, then added DICOM keys, then UIDs.
	 */
	protected void readFile(String mediaID, byte[] bytes, String host, boolean hdrOnly)
		throws IOException, ArrayIndexOutOfBoundsException {
		sourceHost = host;
		this.mediaID = mediaID;
		// Check file header
		String txt = new String(bytes,0,4);
		// The first four bytes must read "adac"; any other signature stops parsing before a single
		// key is stored.
		if (!"adac".equals(txt)) throw new IOException("AdacFile: Not a Pegasys file");

		// Prepare to decode header
		int offset = bytes.length;
		// Byte 8 gives the header length in kilobytes; for example, a value of 2 puts the header
		// end and the pixel start at 2048. A header-only buffer of 2048 bytes or fewer keeps its
		// own length as the limit, since it may be truncated.
		if (!hdrOnly || offset > 2048) {
			offset = (bytes[8] & 0xff) * 1024;
		}

		// Fill Hdr's
		try {
			decodeHdr(bytes, 0, offset);
		}
		catch (ArrayIndexOutOfBoundsException aiooex) {
			// For a short header-only buffer, running off the end just leaves the fields read so
			// far. In every other case the out-of-range error reaches the caller.
			if (!hdrOnly || offset >= 2048) throw aiooex;
		}

		// Swap patient name and ID
		if (NCaseUI.getBoolean("ADAC.swapIDandName")) {
			// When the setting is on, the values under the name and ID tags are exchanged, and a
			// missing value becomes an empty string rather than null.
			String t0010 = getString("[0x0010][0x0010]"); // Patient name is 0010 0010
			if (t0010 == null) t0010 = "";
			String t0020 = getString("[0x0010][0x0020]"); // Patient ID is 0010 0020
			if (t0020 == null) t0020 = "";
			put("[0x0010][0x0020]",t0010); // Name is 0010 0020
			put("[0x0010][0x0010]",t0020); // ID is 0010 0010
		}

		// Get image if necessary
		if (!hdrOnly) {
			// The header keys must exist before this call, because decodeData takes its
			// dimensions, data type, pixel width and scale factor from them.
			decodeData(bytes, offset, bytes.length-offset);
		}

		// Add some DICOM fields
		addDicomKeys();

		// Set some fields based on ADAC values
		String tmp = getString("[0x0008][0x103e]");
		// The image view ID also becomes the series description tag and the plain "label" key.
		if (tmp != null) {
			put("[0x0054][0x0400]",tmp);
			put("label",tmp);
		}
		// A time that parses as 0.0 is replaced by the acquisition start time if one exists;
		// addDicomKeys has already done the same for null, blank or "000000" values.
		float ftmp = getFloat("[0x0008][0x0030]");
		tmp = getString("[0x0008][0x0032]");
		if (ftmp == 0.0 && tmp != null) put("[0x0008][0x0030]",tmp);

		// Force some DICOM fields
		String stdyuid = getStudyUID();
		put("[0x0020][0x000d]",stdyuid); // Study ID
		// Series UID = study UID + "." + low 24 bits of the clock + "." + counter, and image UID =
		// series UID + "." + the next counter. With study "S", a masked clock of 123456 and
		// fileNumber at 0, the series is "S.123456.1" and the image is "S.123456.1.2".
		String sriuid = new StringBuffer().append(stdyuid).append(".")
			.append((System.currentTimeMillis()&0xffffff)).append(".")
			.append((++fileNumber)).toString();
		put("[0x0020][0x000e]",sriuid); // Series ID
		sriuid = new StringBuffer().append(sriuid).append(".")
			.append((++fileNumber)).toString();
		put("[0x0008][0x0018]",sriuid); // Image ID

		// Records where the data came from, unless no media ID was given.
		if (mediaID != null) put("[0x0088][0x0130]",mediaID); // Save the location
	}
	/**
	 * Fills tags derived from the decoded header, then writes constant character-set, creator, SOP
	 * class and manufacturer values. Creation date and time come from the clock at the moment of
	 * the call.
	 */
	protected void addDicomKeys() {
		String tmp = getString("[0x0008][0x0030]");
		String tmp2 = getString("[0x0008][0x0032]");
		// A study time that is absent, blank or all zeros falls back to the acquisition start time
		// when one exists.
		if (tmp == null || tmp.trim().length() == 0 || tmp.startsWith("000000")) {
			if (tmp2 != null) put("[0x0008][0x0030]",tmp2);
		}
		// The acquisition start time is also used for both [0x0008][0x0031] and [0x0008][0x0033].
		if (tmp2 != null) {
			put("[0x0008][0x0031]",tmp2);
			put("[0x0008][0x0033]",tmp2);
		}
		// "ISO_IR 100"    Specific Character Sets
		put("[0x0008][0x0005]","ISO_IR 100");
		// 1.2.826.0.1.3680043.2.526  Instance Creator ID
		put("[0x0008][0x0014]","1.2.826.0.1.3680043.2.526");
		// One Calendar instance supplies both the creation date and the creation time, so the two
		// come from the same instant.
		Calendar now = Calendar.getInstance();
		// Creation date
		put("[0x0008][0x0012]",NCaseUI.getNormalizedDate(now.getTime()));
		// Creation time
		put("[0x0008][0x0013]",NCaseUI.getNormalizedTime(now.getTime()));
		// SOP (Service-Object Pair) class id 1.2.840.10008.5.1.4.1.1.20 = Nuclear Image
		put("[0x0008][0x0016]","1.2.840.10008.5.1.4.1.1.20");
		// Manufacturer
		put("[0x0008][0x0070]","ADAC");
	}
	/**
	 * Returns the stored study UID if the header carries one. Otherwise it builds one from the
	 * library prefix and three hashes: the source host, "name+ID" and "procedure+exam date". The
	 * result is stable for the same host and study data but not guaranteed unique.
	 */
	public String getStudyUID() {
		String uid = getString("[0x0020][0x000d]");
		if (uid == null) {
			StringBuffer sb = new StringBuffer();
			// Masks keep each part non-negative: the host part is 0 to 65535, and the others are 0
			// to 16777215. A missing value is appended as the text "null", so it still adds to the
			// hash.
			sb.append(DicomDict.COMPANY).append(".")
				.append((sourceHost.hashCode()&0xffff)).append(".")
				.append((new StringBuffer().append(getString("[0x0010][0x0010]"))
					.append("+").append(getString("[0x0010][0x0020]")).toString()
					.hashCode()&0xffffff)).append(".")
				.append((new StringBuffer().append(getString("[0x0020][0x0010]"))
					.append("+").append(getString("[0x0008][0x0020]")).toString()
					.hashCode()&0xffffff));
			uid = sb.toString();
		}
		return uid;
	}
	/**
	 * Wraps the superclass text and adds the media ID, which may print as "null".
	 */
	public String toString() {
		return new StringBuffer().append("AdacFile[").append(super.toString())
      .append(",").append(mediaID).append("]")
      .toString();
	}

	// ****************
	// Internal methods
	// ****************
	private void decodeHdr(byte[] bytes, int offset, int stop)
		throws ArrayIndexOutOfBoundsException {
		// Get count of fields
		int recordsInHdr = ((bytes[offset+6]&0xff)<<8)|(bytes[offset+7]&0xff);
		// The directory starts 10 bytes in. The entry count is a big-endian 16-bit value at bytes
		// 6 and 7, and each entry is 6 bytes long. The loop ends at whichever comes first, the
		// count or the stop offset.
		int i = offset+10; // Skip the file header
		for (int nf = 0; i < stop && nf < recordsInHdr; nf++, i+=6) {
			// Get field and position
			int field = (((bytes[i]&0xff)<<8)|(bytes[i+1]&0xff))-1;
			// Field numbers are 1-based. Zero or numbers past the table are skipped, and their 6
			// bytes are still stepped over, so later entries stay aligned.
			if (field < 0 || field >= FIELDS.length) continue;
			// Bytes 4 and 5 of the entry hold the value's absolute byte position; bytes 2 and 3
			// are not read. For example, an entry 00 01 xx xx 00 80 means Patient name at position
			// 128.
			int posn = ((bytes[i+4]&0xff)<<8)|(bytes[i+5]&0xff);

			String ds = getStringValue(FIELDS[field],bytes,posn);
			if (ds != null) {
				String label = FIELDS[field][DICOM_NAME];
				// Each decoded value is stored under its mapped tag when it has one, and always
				// under the table name with the prefix. Object types return null and so store
				// nothing here.
				if (label != null) put(label,ds);
				put(new StringBuffer().append("ADAC.").append(FIELDS[field][ADAC_NAME])
					.toString(),ds);
			}
		}
	}
	/**
	 * Turns one table row at one position into text. Numeric arrays are comma-joined, object types
	 * return null, and a negative count returns null at once. Only a string-index error is caught;
	 * an array-bounds error reaches decodeHdr.
	 */
	private String getStringValue(String[] sqi, byte[] data, int posn)
		throws ArrayIndexOutOfBoundsException {
		try {
			String out = null;
			int sz = Integer.parseInt(sqi[LENGTH]);
			// The "-1" row ("ROI area pixels") is always skipped here.
			if (sz < 0) return null;
			if (posn+sz > data.length) {
				return null; // bail out to avoid run time error
			}
			if (ADAC_STRING.equals(sqi[TYPE])) {
				int i = 0;
				// Takes characters up to the first zero byte or the field length, whichever comes
				// first, then trims them.
				for (int j = 0; j < sz && data[posn+j] != 0; j++) i++;
				out = new String(data,posn,i).trim();
				if (sqi[DICOM_NAME] != null) {
					// String fields mapped to a tag that the dictionary marks as a time are
					// normalized before they are returned.
					if (DicomDict.isTime(sqi[DICOM_NAME])) {
						return NCaseUI.getNormalizedTime(out); // Fix it up
					}
				}
				return out;
			}
			else if (ADAC_BYTE.equals(sqi[TYPE])) {
				// The byte is signed, so 0xFF is returned as "-1".
				return ""+data[posn];
			}
			else if (ADAC_SHORT.equals(sqi[TYPE])) {
				out = "";
				for (int i = 0; i < sz; i++) {
					// Each item is an unsigned big-endian 16-bit value. For example, bytes 01 00
					// give 256, so a 6-item field gives six comma-separated numbers.
					int ival = ((data[posn]&0xff)<<8)|(data[posn+1]&0xff);
					out = (i > 0) ? out+","+ival : out+""+ival;
					posn+=2;
				}
				return out;
			}	
			else if (ADAC_LONG.equals(sqi[TYPE])) {
				out = "";
				for (int i = 0; i < sz; i++) {
					// Each item is a signed big-endian 32-bit value.
					int ival = ((data[posn]&0xff)<<24)|
						((data[posn+1]&0xff)<<16)|
						((data[posn+2]&0xff)<<8)|
						(data[posn+3]&0xff);
					out = (i > 0) ? out+","+ival : out+""+ival;
					posn+=4;
				}
				return out;
			}
			else if (ADAC_FLOAT.equals(sqi[TYPE])) {
				out = "";
				for (int i = 0; i < sz; i++) {
					int ival = ((data[posn]&0xff)<<24)|
						((data[posn+1]&0xff)<<16)|
						((data[posn+2]&0xff)<<8)|
						(data[posn+3]&0xff);
					// The 32 bits are read as an IEEE float, so 3F 80 00 00 gives "1.0".
					out = (i > 0) ? out+","+Float.intBitsToFloat(ival) : out+""+
						Float.intBitsToFloat(ival);
					posn+=4;
				}
				return out;
			}
			else if (ADAC_OBJECT.equals(sqi[TYPE])) {
				System.out.println("AdacFile OBJECT: "+sqi[ADAC_NAME]+" at "+posn+
					" in "+data.length);
				// Only the program-specific results object is parsed. Its decoded worklist keys
				// are copied straight into this header, and the method still returns null, so the
				// row gets no key of its own.
				if ("Prog specific results".equals(sqi[ADAC_NAME])) {
					Hdr pwl = decodeProgSpecificResults(data,posn,sz);
					if (pwl != null) copy(pwl);
				}
			}
		} // End of try
		catch (StringIndexOutOfBoundsException sioobex) {
		} // Run time error
		// Unparsed object types and string-index errors both end up returning null, so the caller
		// stores nothing.
		return null;
	}
	/**
	 * Reads dimensions from the header, skips any per-frame sub-headers, and checks the byte count
	 * against the expected size, lowering the frame count if needed. It then converts the pixels
	 * to shorts and settles the subtype and image-type keywords. Every warning it finds is
	 * appended to one comment.
	 */
	private void decodeData(byte[] bytes, int offset, int len)
		throws ArrayIndexOutOfBoundsException, IOException {
		// A header length larger than the buffer makes len negative; it is reported as an
		// IOException rather than an index error.
		if (offset < 0 || len < 0) {
			throw new IOException("AdacFile: Header size exceeds file length");
		}
		String comment = getString("[0x0020][0x4000]");

		// Width, height and frame count come from the X, Y and Z dimension fields in FIELDS.
		dimension[0] = getInteger("[0x0028][0x0011]");
		dimension[1] = getInteger("[0x0028][0x0010]");
		dimension[2] = getInteger("[0x0028][0x0008]");

		String dattype = getString("[0x0008][0x0008]");
		// A static acquisition keeps subtype 0 and this keyword.
		String kw = "ORIGINAL\\PRIMARY\\STATIC\\EMISSION";
		String type = getString("adac.reconstruction type");
		// The subtype number is stored as "image type" at the end of this method.
		if (STATIC.equals(dattype)) {
			// Normal case
			subtype = 0;
		}
		else if (DYNAMIC.equals(dattype)) {
			subtype = 1;
			kw = "ORIGINAL\\PRIMARY\\DYNAMIC\\EMISSION";
		}
		else if (GATED.equals(dattype)) {
			kw = "ORIGINAL\\PRIMARY\\GATED\\EMISSION";
			subtype = 3;
		}
		else if (TOMO.equals(dattype)) {
			kw = "ORIGINAL\\PRIMARY\\TOMO\\EMISSION";
			subtype = 4;
		}
		else if (GATED_TOMO.equals(dattype)) {
			// A gated tomo file with a reconstruction type holds reconstructed slices. Each
			// slice's frame count is multiplied by the gate count, and the products are summed
			// into the total frame number.
			if (type != null && type.trim().length() > 0) {
				// Handle the recon. slices by changing slices * angles into frames
				subtype = 9;
				kw = "DERIVED\\PRIMARY\\RECON GATED TOMO\\EMISSION";
				int slices = dimension[2];
				int ngated = getInteger("gated angles");
				int totalFrames = 0;
				for (int i = 0; i < slices; i++) {
					// Each slice sub-header is 128 bytes, and its frame count is a big-endian
					// 16-bit value at bytes 74 and 75.
					int frames = ((bytes[offset+74+128*i]&0xff)<<8)|
						(bytes[offset+75+128*i]&0xff);
					// For example, 2 slices of 12 frames with 8 gates give 2 × 12 × 8 = 192
					// frames.
					totalFrames += (frames * ngated);
					if (i == 0) put("[0x0028][0x0009]",
						"[0x54][0x60],[0x54][0x70],[0x54][0x80]");
					// The frame increment pointer names the three index vectors written below. The
					// unindexed key comes from slice 0, and a "[i]" copy is kept for every slice.
					put("[0x0028][0x0009]["+i+"]",
						"[0x54][0x60],[0x54][0x70],[0x54][0x80]");
					int yt = frames*ngated;
					// The first vector is built from frames × gates, with count 1 passed to
					// encodeShortArray.
					String index = DicomDict.valueString("[0x0054][0x0060]",null,
						encodeShortArray(yt,1));
					if (i == 0) {
						put("[0x0054][0x0060]",index);
						putInteger("[0x0054][0x0061]",1);
					}
					put("[0x0054][0x0060]["+i+"]",index);
					putInteger("[0x0054][0x0061]["+i+"]",1);
					// The second vector is built from the frame count and the gate count, and the
					// stored count is the number of gates.
					index = DicomDict.valueString("[0x0054][0x0070]",null,encodeShortArray(
							(short)1,frames,1,ngated));
					if (i == 0) {
						put("[0x0054][0x0070]",index);
						putInteger("[0x0054][0x0071]",ngated);
					}
					put("[0x0054][0x0070]["+i+"]",index);
					putInteger("[0x0054][0x0071]["+i+"]",ngated);
					// The third vector, the slice index, is built from frames × gates and the
					// frame count, and the stored count is the number of frames.
					index = DicomDict.valueString("[0x0054][0x0080]",null,encodeShortArray(
							yt,1,1,frames)); // Slice index
					if (i == 0) {
						put("[0x0054][0x0080]",index);
						putInteger("[0x0054][0x0081]",frames);
					}
					put("[0x0054][0x0080]["+i+"]",index);
					putInteger("[0x0054][0x0081]["+i+"]",frames);
				}
				dimension[2] = totalFrames;
				putInteger("[0x0028][0x0008]",totalFrames);
				putInteger("dimension[2]",totalFrames);
				// The sub-header bytes skipped are 128 × slices × gates, computed as a long so
				// overflow cannot wrap. For example, 2 slices with 8 gates skip 2048 bytes before
				// the pixels.
				long skip = 128L*slices*ngated;
				if (skip < 0 || skip > len) {
					throw new IOException("AdacFile: Gated tomo headers exceed file length");
				}
				offset += (int) skip;
				len -= (int) skip;
			}
			else {
				subtype = 8;
				kw = "ORIGINAL\\PRIMARY\\GATED TOMO\\EMISSION";
				int ngates = getInteger("gated angles");
				// Raw gated tomo stores angles × gates frames, so 64 angles with 8 gates become
				// 512 frames. A gate count of 0 or 1 leaves the count unchanged.
				if (ngates > 1) dimension[2] *= ngates;
				putInteger("[0x0028][0x0008]",dimension[2]);
				putInteger("dimension[2]",dimension[2]);
				putInteger("gated frames per angle",ngates);
				// 1664 bytes per gate are skipped before the pixels. If fewer bytes remain,
				// nothing is skipped and the comment flags the data as short.
				if ((len-(1664*ngates)) < 0) {
					// Kludge for short data
					if (comment == null) comment = "Short Gated Spect ?";
					else comment += ", Short Gated Spect ?";
				}
				else {
					offset += 1664*ngates;
					len -= 1664*ngates;
				}
			}
		}
		else {
			// Store the comment and leave the key words generic
			kw = "ORIGINAL\\PRIMARY";
			NCaseUI.trace("AdacFile","Unsupported data type = "+dattype+" ["+
				mediaID+"]",2);
			if (comment == null) {
				comment = "UNSUPPORTED DATA TYPE("+dattype+")";
			}
			else {
				comment += ", UNSUPPORTED DATA TYPE("+dattype+")";
			}
		}

		int pixelWidth = getInteger("[0x0028][0x0101]");
		// Now check for complete data
		int clen = (dimension[0]*dimension[1]*dimension[2]);
		// Expected bytes = width × height × frames × bytes per pixel; 8-bit data is not
		// multiplied.
		if (pixelWidth == 16) clen *= 2;
		else if (pixelWidth == 32) clen *= 4;
		// On a size mismatch, the frame count is recomputed from the bytes actually present. For
		// example, a 64×64 16-bit image with 81920 bytes gives 81920 / 8192 = 10 frames. Any pixel
		// width other than 8 or 16 is treated as 4 bytes.
		if (len < clen) {
			NCaseUI.trace("AdacFile","File is too short "+len+"<"+clen+" ["+
				mediaID+"]",2);
			if (comment == null) {
				comment = "FILE SHORTER THAN EXPECTED";
			}
			else {
				comment += ", FILE SHORTER THAN EXPECTED";
			}
			// Calculate Z_AXIS value if possible
			if (pixelWidth == 8) { // 1 byte per pixel
				// Integer division drops any partial frame.
				dimension[2] = len / (dimension[0]*dimension[1]);
			}
			else if (pixelWidth == 16) { // 2 bytes per pixel
				dimension[2] = len / (2*(dimension[0]*dimension[1]));
			}
			else { // 4 bytes per pixel 32 bit?
				dimension[2] = len / (4*(dimension[0]*dimension[1]));
			}
		}
		else if (len > clen) {
			NCaseUI.trace("AdacFile","File is longer than required "+len+">"+clen+
				" ["+mediaID+"]",3);
			if (comment == null) {
				comment = "FILE LONGER THAN EXPECTED";
			}
			else {
				comment += ", FILE LONGER THAN EXPECTED";
			}
			// Calculate Z_AXIS value if possible
			if (dimension[0]*dimension[1] == 0) {
				// No image area to derive a Z_AXIS value from
			}
			else if (pixelWidth == 8) { // 1 byte per pixel
				dimension[2] = len / (dimension[0]*dimension[1]);
			}
			else if (pixelWidth == 16) { // 2 bytes per pixel
				dimension[2] = len / (2*(dimension[0]*dimension[1]));
			}
			else { // 4 bytes per pixel 32 bit?
				dimension[2] = len / (4*(dimension[0]*dimension[1]));
			}
		}


		// Handle scaling
		double volumeRatio = getFloat("[0x0028][0x1053]");
		// A scale factor of zero or missing is written as "1.0", so later rescaling has a usable
		// slope.
		if (volumeRatio == 0.0) put("[0x0028][0x1053]","1.0");

		if (pixelWidth == 8) { // 1 byte per pixel
			// Empty 8-bit data leaves the pixel array as it was.
			if (len > 0) data = doBytesToShorts(bytes, offset, len);
		}
		else if (pixelWidth == 16) { // 2 bytes per pixel
			// Big-endian 16-bit samples fill len/2 shorts, and an odd trailing byte is ignored.
			short[] sotsi = new short[len/2];
			data = sotsi;
			int offt2 = 0;
			for (int i = 0; i < sotsi.length; i++) {
				sotsi[i] = (short) (((bytes[offset+offt2]&0xff)<<8)|
					(bytes[offset+offt2+1]&0xff));
				offt2+=2;
			}
		}
		else if (pixelWidth == 32) { // 4 bytes per pixel
			short[] sotsi = new short[len/4];
			data = sotsi;
			// But data is floats so compress 32 bit -> 16 bit
			StraightLine sl = doFloatsToShorts(bytes,offset,sotsi.length,sotsi);
			// Float pixels are packed into 16 bits by a fitted line. Its gradient and intercept
			// become the rescale slope and intercept, with unit "US", so the original values can
			// be recovered.
			put("[0x0028][0x1053]",sl.gradient+"");
			put("[0x0028][0x1052]",sl.intercept+"");
			put("[0x0028][0x1054]","US");
			if (comment == null) {
				comment = "FLOAT DATA: "+sl;
			}
			else {
				comment += ", FLOAT DATA: "+sl;
			}
		}
		else if (pixelWidth == 0) { // 0 bytes per pixel
			// A zero pixel width decodes no pixels and only notes the fact in the comment. It is
			// traced if bytes are present anyway.
			if (comment == null) {
				comment = "NO IMAGE";
			}
			else {
				comment += ", NO IMAGE";
			}
			if (len > 0) {
				NCaseUI.trace("AdacFile","File is 0 bit depth data["+len+
				"] has dimensions "+dimension[0]+"*"+dimension[1]+"*"+dimension[2]+
				" ["+mediaID+"]",3);
			}
		}
		else {
			// Any other pixel width stops decoding with an IOException; by this point the header
			// keys are already stored.
			throw new IOException("AdacFile: Pixel depth = " +pixelWidth);
		}

		// More messages about images
		int rotation = getInteger("[0x0018][0x1143]");
		// The R-R interval field is read here only to test whether gated frames are present,
		// through a value greater than 0.
		int gatedFrames = getInteger("[0x0018][0x1094]");
		String orient = getString("adac.patient orientation",""); // could be null
		double zSpacing = getFloat("[0x0018][0x0050]");
		String ivid = getString("adac.image viewid",""); // could be null
		// Morph types
		if (subtype == 1 && dimension[2] > 1) {
			// Only dynamic data with more than one frame is reclassified. Volume and QBS views
			// become derived dynamic. Data with a rotation angle is sorted by reconstruction type,
			// slice thickness and gating, and other data by gating, then by supine orientation.
			if (ivid.startsWith("VOLUME")) {
				// VOLUME View #1
				// VOLUME View #2
				// VOLUME View #3
				// VOLUME View #4
				kw = "DERIVED\\SECONDARY\\DYNAMIC";
			}
			else if (ivid.startsWith("QBS Results")) {
				// QBS Results
				kw = "DERIVED\\SECONDARY\\DYNAMIC";
			}
			else if (rotation > 0) {
				String dir = getString("adac.direction of rotation");
				// A direction beginning with "+" is stored as clockwise, and anything else,
				// including a missing direction, as counter-clockwise.
				if (dir != null && dir.startsWith("+")) {
					put("[0x0018][0x1140]","CW"); // Clockwise
				}
				else {
					put("[0x0018][0x1140]","CCW"); // Counter clockwise
				}
				// Possibly we have reconstructed tomo data
				if (zSpacing != 0 && type != null && type.length() > 0) {
					// A nonzero slice thickness plus a reconstruction type means reconstructed
					// tomo: subtype 9 when gated, otherwise 5.
					if (gatedFrames > 0) {
						// Reconstructed/Gated/Tomographic Images
						subtype = 9;
						kw = "DERIVED\\PRIMARY\\RECON GATED TOMO\\EMISSION";
					}
					else {
						// Reconstructed Tomographic Images
						kw = "DERIVED\\PRIMARY\\RECON TOMO\\EMISSION";
						subtype = 5;
					}
				}
				else if (type != null && type.length() > 0) {
					// With a reconstruction type but zero slice thickness, the data is still
					// treated as reconstructed, and the doubt is noted in the comment.
					if (comment == null) comment = "RECON SLICE THICKNESS=0.0 ?";
					else comment += ", RECON SLICE THICKNESS=0.0 ?";
					// Possibly we have reconstructed tomo data
					if (gatedFrames > 0) {
						// Reconstructed/Gated/Tomographic Images
						subtype = 9;
						kw = "DERIVED\\PRIMARY\\RECON GATED TOMO\\EMISSION";
					}
					else {
						// Reconstructed Tomographic Images
						subtype = 5;
						kw = "DERIVED\\PRIMARY\\RECON TOMO\\EMISSION";
					}
				}
				else if (zSpacing == 0) {
					// TOMO data
					if (gatedFrames > 0) {
						// Gated Tomographic Images
						subtype = 8;
						kw = "ORIGINAL\\PRIMARY\\GATED TOMO\\EMISSION";
					}
					else {
						// Tomographic Images
						subtype = 4;
						kw = "ORIGINAL\\PRIMARY\\TOMO\\EMISSION";
					}
				}
				else {
					// Rotation with a slice thickness but no reconstruction type is left as
					// dynamic, and the thickness is noted in the comment.
					if (comment == null) comment = "SLICE THICKNESS="+zSpacing+" ?";
					else comment += ", SLICE THICKNESS="+zSpacing+" ?";
					// If it is not reconstructed, assume it is dynamic .. more or less
					subtype = 1;
					kw = "ORIGINAL\\PRIMARY\\DYNAMIC\\EMISSION";
				}
			}
			else if (gatedFrames > 0) {
				// Assume gated ?
				subtype = 3;
				// Without rotation, any R-R interval makes the data gated (subtype 3).
				kw = "ORIGINAL\\PRIMARY\\GATED\\EMISSION";
			}
			else if ("SUPINE".equals(orient)) {
				// Without rotation or gating, a supine orientation marks reconstructed tomo, and
				// the frame reversal below then applies.
				subtype = 5;
				kw = "DERIVED\\PRIMARY\\RECON TOMO\\EMISSION";
			}
		}
		// Writes the final keyword, subtype and comment after every branch has had its chance to
		// change them.
		put("[0x0008][0x0008]",kw);
		put("image type",""+subtype);
		if (comment != null) put("[0x0020][0x4000]",comment);
		// Reconstructed tomo with supine orientation has its frames reversed. A failure is traced
		// and decoding goes on with the frames in file order.
		if (subtype == 5) {
			if ("SUPINE".equals(orient)) {
				// Reconstructed is assumed to be head-first and supine
				NCaseUI.trace("AdacFile","decodeData - WARNING assumed HEAD IN & SUPINE",3);
				try {
					reverseFrames();
				}
				catch (Exception theags) {
					NCaseUI.trace("AdacFile","decodeData - convert HEAD IN & SUPINE:"+
						theags,2);
				}
			}
		}

		put("pixel size",""+getFloat("[0x0018][0x0050]"));

		// Every pixel path above produces shorts, so the output is always declared 16-bit stored
		// and allocated, high bit 15, unsigned, monochrome, whatever the source width was.
		putInteger("element bits",16);
		put("element type","DM_SHORT");
		putInteger("[0x0028][0x0101]",16); // Bits stored
		putInteger("[0x0028][0x0100]",16); // Bits allocated
		putInteger("[0x0028][0x0102]",15); // High bit
		putInteger("[0x0028][0x0103]",0); // Pixel representation
		put("element interpretation","MONOCHROME2");
		putInteger("dimension[0]",dimension[0]);
		putInteger("dimension[1]",dimension[1]);
		putInteger("dimension[2]",dimension[2]);

		// The load is marked complete only when a pixel array exists; the zero-width path leaves
		// it unmarked unless data was already set.
		if (data != null) {
			dataComplete = true;
			percentLoaded = 100;
		}
	}
	/**
	 * Parses a worklist block made of a 4-byte tag plus a 12-byte name, then length-prefixed
	 * records, into a new Hdr. It returns null when the block is not recognized or holds no
	 * records, and otherwise maps the records to DICOM tags and two single-item sequences.
	 */
	private Hdr decodeProgSpecificResults(byte[] bytes, int offset, int stop) {
		// Check the first four bytes to be the right ID info
		try {
			String tstr = new String(bytes,offset,4);
			String t2str = new String(bytes,offset+5,12);
			// The block must start with "NODE", and "cameraclient" must follow after one skipped
			// byte; any other text, or a read past the buffer, gives null.
			if (!"NODE".equals(tstr) || !"cameraclient".equals(t2str)) {
				NCaseUI.trace("AdacFile","Unsupported<Program Specific Results> "+tstr+
					"="+t2str,3);
				return null;
			}
		}
		catch (Exception ex) {
			return null;
		}

		// Records start 18 bytes in and continue until a zero byte or the stop limit, which is the
		// field's 800-byte size from FIELDS.
		Hdr newPsr = new Hdr();
		int cnt = 0;
		try {
			// Each record: 4 byte key, record length at +4, value at +5
			for (int i = 15+3; i < stop && bytes[offset+i] != 0; ) {
				// The length byte counts the whole record. For example, a length of 12 means a
				// 4-byte key, one length byte, 6 value bytes and one more byte before the next
				// record.
				int len = bytes[offset+i+4] & 255;
				if (len < 1) break; // Error condition
				String k4 = new String(bytes,offset+i,4);
				// Any exception while reading, including a negative value length, ends the loop
				// and keeps the records already read.
				String val = new String(bytes,offset+i+5,len-6);
				newPsr.put("adac.wl."+k4,val);
				// A length of 0 would loop forever, which is why the check above breaks on it
				// first.
				i+=len;
				cnt++;
			}
		}
		catch (Exception ex) { /* Probably an out of range */ }

		// Check for any records
		if (cnt < 1) {
			// A block with the right name but no records gives null, so nothing is merged.
			NCaseUI.trace("AdacFile","Empty<Program Specific Results> "+offset+"/"+stop,
				3);
			return null;
		}

		// Set up library sequences
		Sequence schedremof = null; // 0040,0100
		// Each sequence is created on first use with exactly one item, and all matching records go
		// into that same item.
		SequenceItem schedsqii = null;
		Sequence reqproc = null; // 0032,1064
		SequenceItem reqprocsqii = null;

		// For all the known records
		for (int i = 0; i < WORKLIST_KEYS.length; i++) {
			// Records missing from the block are skipped. The table decides whether each present
			// record becomes a top-level tag, goes into one of the two sequences, or is only
			// traced.
			String[] wl = WORKLIST_KEYS[i];
			String s = newPsr.getString("adac.wl."+wl[1]);
			// For existing records
			if (s != null) {
				// "load" copies the record under its DICOM tag.
				if ("load".equals(wl[2])) {
					newPsr.put(wl[0],s);
					System.out.println("AdacFile ext "+wl[0]+"="+s);
				}
				else if ("sq=sched".equals(wl[2])) {
					// Scheduled-step values go into the [0x0040][0x0100] item.
					if (schedremof == null) {
						schedremof = new Sequence("[0x0040][0x0100]");
						schedsqii = Sequence.createItem();
						schedremof.addItem(schedsqii);
					}
					schedsqii.put(wl[0],s);
					// The same value is also stored under a flat "[sequence][0].tag" key, so it
					// can be read without decoding the sequence bytes.
					newPsr.put("[0x0040][0x0100][0]."+wl[0],s); // KLUDGE
					System.out.println("AdacFile ext sched "+wl[0]+"="+s);
				}
				else if ("sq=req".equals(wl[2])) {
					if (reqproc == null) {
						reqproc = new Sequence("[0x0032][0x1064]");
						reqprocsqii = Sequence.createItem();
						reqproc.addItem(reqprocsqii);
					}
					reqprocsqii.put(wl[0],s);
					newPsr.put("[0x0032][0x1064][0]."+wl[0],s); // KLUDGE
					System.out.println("AdacFile ext req "+wl[0]+"="+s);
				}
				else {
					NCaseUI.trace("AdacFile","decodeProgSpecificResults skip "+wl[0]
						+"/"+wl[1]+" action="+wl[2],3);
				}
			}
		}
		// The sequences are stored as their encoded bytes, and only if at least one of their
		// records was present.
		if (reqproc != null) newPsr.put("[0x0032][0x1064]",reqproc.getBytes());
		if (schedremof != null) newPsr.put("[0x0040][0x0100]",schedremof.getBytes());
		return newPsr;
	}

	/**
	 * Each row maps a four-letter record key to a DICOM tag and an action: "load", "sq=req",
	 * "sq=sched" or "ignore". Rows are scanned in order, so a later row that writes the same
	 * target would overwrite an earlier one.
	 */
	private static String[][] WORKLIST_KEYS = {
		// Tag				Adac=  adac type
		{ "[0x0008][0x0050]", "WLAA", "load", }, // "ACCESSION_NUM", "ACCESSION_NUM" },
		{ "[0x0008][0x0060]", "WLAB", "ignore", }, // "IMAGING_MODAL", "IMAGING_MODALITY" },
		{ "[0x0008][0x0090]", "WLAC", "load", }, // "REFER_PHYSICIAN", "REFERING_PHY_NAME" },
		{ "[0x0008][0x1010]", "WLAD", "ignore", }, // "STATION_NAME", "NAME_OF_STATION" },
		{ "[0x0008][0x1030]", "WLAE", "load", }, // "STUDY_DESCRPTN", "STUDY_DESCRPTN" },
		{ "[0x0008][0x1050]", "WLAF", "load", }, // "PHYSICIANS_NAME", "PERFORMING_PHY_NAM" },
		{ "[0x0010][0x0010]", "WLAG", "load", }, // "PT_NAME", "PT_NAME" },
		{ "[0x0010][0x0020]", "WLAH", "load", }, // "PT_ID", "PT_ID" },
		{ "[0x0010][0x0030]", "WLAI", "ignore", }, // "BIRTHTIME", "BIRTH_DATE" },
		{ "[0x0010][0x0040]", "WLAJ", "ignore", }, // "SEX", "PT_SEX" },
		{ "[0x0010][0x1000]", "WLAK", "load", }, // "OTHER_PT_ID", "OTHER_PT_ID" },
		{ "[0x0010][0x1010]", "WLAL", "load", }, // "AGE", "PT_AGE" },
		{ "[0x0010][0x1020]", "WLAM", "load", }, // "PT_SIZE", "PT_SIZE" },
		{ "[0x0010][0x1030]", "WLAN", "load", }, // "PT_WEIGHT", "PT_WEIGHT" },
		{ "[0x0010][0x2000]", "WLAO", "load", }, // "PT_MEDALERTS", "PT_MEDALERTS" },
		{ "[0x0010][0x2110]", "WLAP", "load", }, // "PT_ALLERGIES", "PT_ALLERGIES" },
		{ "[0x0010][0x21c0]", "WLAQ", "load", }, // "PT_PREGNANT", "PT_PREGNANT" },
		{ "[0x0020][0x000e]", "WLAR", "ignore", }, // "SERIES_UID", "SERIES_UID" },
		{ "[0x0020][0x000d]", "WLAS", "load", }, // "PAAC", "STUDY_UID" },
		{ "[0x0020][0x0011]", "WLAT", "ignore", }, // ??? "PT_OBJ_COUNT", "???" },
		{ "[0x0032][0x1032]", "WLAU", "load", }, // "REQUEST_PHYS", "REQUEST_PHYS" },
		{ "[0x0032][0x1060]", "WLAV", "load", }, // "REQ_PROC_DESCRPTN", "REQ_PROC_DESC" },
		{ "[0x0032][0x1070]", "WLAW", "sq=req", }, // "RPID", "REQ_PROC_ID" }, // <== Sequence
		{ "[0x0040][0x0001]", "WLAX", "sq=sched", }, // "SCHED_AE", "SCHED_AE" }, // <== Sequence
		{ "[0x0040][0x0002]", "WLAY", "sq=sched", }, // "SCHED_DATETIME", "SCHED_DATETIME" },   // <== MM/DD/YY
		{ "[0x0040][0x0003]", "WLAZ", "sq=sched", }, // "SCHED_TIME", "SCHED_TIME" },
		{ "[0x0040][0x0006]", "WLBA", "sq=sched", }, // "SCHED_PHYSICIAN", "SCHED_PHYSICIAN" },
		{ "[0x0040][0x0007]", "WLBB", "sq=sched", }, // "PROC_DESCRPTN", "PROC_DESCRPTN" },
		{ "[0x0040][0x0009]", "WLBC", "sq=sched", }, // "SCHED_PROC_ID", "SCHED_PROC_ID" },
		{ "[0x0040][0x0010]", "WLBD", "sq=sched", }, // "SCHED_LOCATION", "SCHED_LOCATION" },
		{ "[0x0040][0x0011]", "WLBE", "sq=sched", }, // "SCHED_ROOM", "SCHED_ROOM" },
		{ "[0x0040][0x0012]", "WLBF", "sq=sched", }, // "PRE_PROCEDURE", "PRE_PROCEDURE" },
		{ "[0x0040][0x0020]", "WLBG", "sq=sched", }, // "SCHED_STATUS", "SCHED_STATUS" },
		{ "[0x0040][0x0241]", "WLBH", "load", }, // "ADMIT_SITE", "ADMIT_SITE" },
		{ "[0x0040][0x0242]", "WLBI", "load", }, // "ADMIT_DATE", "ADMIT_DATE" }, // MM/DD/YY
		{ "[0x0040][0x0243]", "WLBJ", "load", }, // "ADMIT_TIME", "ADMIT_TIME" },
		{ "[0x0040][0x0244]", "WLBK", "load", }, // "ADMIT_DICOM_AE", "ADMIT_DICOM_AE" },
		{ "[0x0040][0x0245]", "WLBL", "load", }, // "ADMIT_DICOM_MMIR", "ADMIT_DICOM_MMIR" },
		{ "[0x0040][0x0250]", "WLBM", "load", }, // "DISCHARGE_SITE", "DISCHARGE_SITE" },
		{ "[0x0040][0x0251]", "WLBN", "load", }, // "DISCHARGE_DATE", "DISCHARGE_DATE" },
		{ "[0x0040][0x0252]", "WLBO", "load", }, // "DISCHARGE_TIME", "DISCHARGE_TIME" },
		{ "[0x0040][0x0253]", "WLBP", "load", }, // "DISCHARGE_DICOM_AE", "DISCHARGE_DICOM_AE" },
		{ "[0x0040][0x0254]", "WLBQ", "load", }, // "DISCHARGE_DICOM_MMIR", "DISCHARGE_DICOM_MMIR" },
		{ "[0x0040][0x0255]", "WLBR", "load", }, // "DISCHARGE_MMIR_MP_ID", "DISCHARGE_MMIR_MP_ID" },
		{ "[0x0040][0x0280]", "WLBS", "load", }, // "PERFORM_PROCEDURE_CMNTS", "PERFORM_PROCEDURE_CMNTS" },
		{ "[0x0040][0x1001]", "WLBT", "sq=req", }, // "REQ_UID", "REQ_UID" }, // <== Sequence
		{ "[0x0040][0x1002]", "WLBU", "load", }, // "REASON_FOR_PROC", "REASON_FOR_PROC" },
		{ "[0x0040][0x1010]", "WLBV", "load", }, // ??? "PT_MEDSERVICE", "?" },
		{ "[0x0040][0x1400]", "WLBW", "load", }, // "Request Comments", "REQ_COMMENTS" }, // ???
		{ "[0x0040][0x2001]", "WLBX", "load", }, // "IMAGING_SERVICE_ID", "IMAGING_SERVICE_ID" },
		{ "[0x0040][0x2400]", "WLBY", "load", }, // "IMAGING_SERVICE_COMNT", "IMAGING_SERVICE_COMNT" },
	};

}
