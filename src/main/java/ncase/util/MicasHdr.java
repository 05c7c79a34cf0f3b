/*
 * Turns a Micas header into a key/value store. addRawKVP stores each raw entry under its own name
 * and, where the micasDict table lists one, under a DICOM tag or internal key as well. After the
 * superclass load, loadMicas derives further keys from those entries: an image type code,
 * pixel-format tags, normalized dates and times, the patient name and the modality. The internal
 * keys it writes, such as "image type" and "number of bytes per pixel", are what MicasFile reads
 * after copying this header.
 */
package ncase.util;

import java.io.IOException;

import ncase.ftp.FTPClient;

public class MicasHdr extends Hdr {

    //
    // -------------------- MicasHdr  --------------------
    //
    public MicasHdr () {
    }

    //
    // -------------------- MicasHdr (String)  --------------------
    //
    public MicasHdr (String path)
    throws IOException
    {
	// Not FTP, so no user and pw.
	super (path, null, null);
    }

    //
    // -------------------- MicasHdr (client, path)  --------------------
    //
    public MicasHdr (FTPClient client, String path) 
    throws IOException {
	super (client, path);
    }

    //
    // -------------------- MicasHdr (path, user, pw)  --------------------
    //
    public MicasHdr (String path, String user, String pw) 
    throws IOException
    {
	super (path, user, pw);
    }

    //
    // -------------------- addRawKVP  --------------------
    //
    public void addRawKVP (String key, String val) {
	// A null value adds nothing; other values are trimmed and stored under the raw key first.
	if (val == null) return;
	val = val.trim ();
	put (key, val);
	// The table holds lower-case names, so "Sex" is looked up as "sex" and its value is also
	// stored under "[0x0010][0x0040]".
	String dicomKey = getDicomEquiv (key.toLowerCase 
	    (NCaseUI.getSystemLocale ()));
	if (dicomKey != null) {
	    put (dicomKey, val);
	}
    }
    
    //
    // -------------------- getDicomEquiv  --------------------
    //
    protected String getDicomEquiv (String str) {
	// A linear, case-sensitive scan of micasDict; names not in the table return null, so only the
	// raw key is kept. Some entries map to internal names rather than tags, e.g. "bytes per pixel"
	// to "number of bytes per pixel" and "type" to "type of data", which determineTransferSyntax
	// and determineImageType read.
	for (int i = 0; i < micasDict.length; i++) {
	    if (micasDict[i][0].equals (str)) {
		return micasDict[i][1];
	    }
	}
	return null;
    }
    
    //
    // -------------------- micas dictionary values  --------------------
    //
    private static final String[][] micasDict = {
	{"annotation", "[0x0008][0x103e]"},
	{"label", "[0x0054][0x0400]"},
	{"size of dimension[0]", "[0x0028][0x0008]"},
	{"size of dimension[1]", "[0x0028][0x0010]"},
	{"size of dimension[2]", "[0x0028][0x0011]"},
	{"bytes per pixel", "number of bytes per pixel"},
	{"hosp number", "[0x0010][0x0020]"},
	{"sex", "[0x0010][0x0040]"},
	{"status", "[0x0018][0x5020]"},
	{"start angle", "[0x0054][0x0200]"},
	{"study id", "study id"},
	
	{"study type", "[0x0008][0x1030]"},
	{"operator", "[0x0008][0x1070]"},
	{"original host", "[0x0008][0x1010]"},
	{"type", "type of data"},
    };


    //
    // -------------------- load  --------------------
    //
    public void load (String path) 
	throws IOException
    {
	// Raw entries must be loaded before loadMicas, which derives its keys from them.
	super.load (path);
	loadMicas ();
    }

    public void load (byte[] data) {
	super.load (data);
	// Errors while deriving keys are only traced, so a byte-array load returns normally and keeps
	// the raw entries.
	try {
	    loadMicas ();
	} catch (Exception ex) {
	    NCaseUI.trace ("MicasHdr", "load:" + ex, 2);
	}
    }

    //
    // -------------------- loadMicas  --------------------
    //
    public void loadMicas () throws IOException { 

	// Decode some nuclear medicine specific
	// dictionary values.
	determineImageType ();
	// The return value of determineImageType is unused here; its effect is the "image type" key.
	determineTransferSyntax ();

	String s;
	s = getString ("study date");
	if (s != null) {
	    s = NCaseUI.getNormalizedDate (s, null);
	    // The date is written to all four date tags only if it normalizes; an unparseable date
	    // leaves them unset.
	    if (NCaseUI.isNormalizedDate (s)) {
		put ("[0x0008][0x0020]", s);
		put ("[0x0008][0x0021]", s);
		put ("[0x0008][0x0023]", s);
		put ("[0x0008][0x0022]", s);
	    }
	}

	s = getString ("time started");
	if (s != null) {
	    s = NCaseUI.getNormalizedTime (s);
	    put ("[0x0008][0x0030]", s);
	    put ("[0x0008][0x0031]", s);
	    put ("[0x0008][0x0033]", s);
	    put ("[0x0008][0x0032]", s);

	}

	s = getString ("last name");
	if (s != null) {
	    // Commas are dropped, so "Smith," becomes "Smith"; with no first name the result is
	    // "Smith^".
	    s = s.replace (',', ' ').trim ();
	    put ("[0x0010][0x0010]",
		s + "^" + getString ("first name", ""));
	}
	// The birth date key is first set empty so it exists even when "d.o.b" is missing or
	// unparseable.
	put ("[0x0010][0x0030]", "");
	s = getString ("d.o.b");
	if (s != null) {
	    s = NCaseUI.getNormalizedDate (s, null);
	    if (NCaseUI.isNormalizedDate (s)) {
		put ("[0x0010][0x0030]", s);
	    }
	}

	s = getString ("date of file");
	if (s != null) {
	    s = NCaseUI.getNormalizedDate (s, null);
	    if (NCaseUI.isNormalizedDate (s)) {
		put ("[0x0100][0x0420]", s);
		put ("[0x0100][0x0424]",
			     "Date of Micas File");
	    }
	}

	put ("[0x0008][0x0060]", "NM");

	double pixelSize = getPixelSize ();
	if (pixelSize > 0)
	    put ("pixel size", pixelSize + "");

	// addRawKVP fills this key from the "study type" entry; its upper-cased value is copied to two
	// more tags.
	String studyType = getString ("[0x0008][0x1030]");
	if (studyType != null) {
	    put ("[0x0018][0x0015]",
		     studyType.toUpperCase (NCaseUI.getSystemLocale ()));
	    put ("[0x0018][0x1030]",
		     studyType.toUpperCase (NCaseUI.getSystemLocale ()));
	}
    }

    //
    // -------------------- determineImageType  --------------------
    //
    private int determineImageType () {
	int imageType = 0;
	String value = getString ("type of data");
	// With no "type of data" entry no "image type" key is written, while an unmatched value stores
	// 0. Matching ignores case, so "AXIAL" gives 5.
	if (value == null) return imageType;

	// Map the Micas data type to the image type code
	if ("axial".equalsIgnoreCase (value))
	    imageType = 5;
	else if ("planar".equalsIgnoreCase (value))
	    imageType = 4;
	else if ("gated axial".equalsIgnoreCase (value))
	    imageType = 9;
	else if ("gated planar".equalsIgnoreCase (value))
	    imageType = 8;
	else if ("gated".equalsIgnoreCase (value))
	    imageType = 3;
	else if ("dynamic".equalsIgnoreCase (value))
	    imageType = 1;
	else if ("whole body".equalsIgnoreCase (value)
	    || "wholebody".equalsIgnoreCase (value))
	    imageType = 11;
	put ("image type", imageType +"");
	return imageType;
    }


    //
    // -------------------- determineTransferSyntax  --------------------
    //
    private void determineTransferSyntax ()  
	throws IOException {

	int bytesPerPixel = getInteger ("number of bytes per pixel");
	// With a byte count of zero or less, no pixel-format keys are written.
	if (bytesPerPixel <= 0)
	    return;

	// E.g. 2 bytes per pixel gives 16 bits allocated and stored and a high bit of 15.
	int bitsAllocated = bytesPerPixel * 8;
	short samplesPerPixel = 1; // monochrome
	short representation  = 0;

	// Always assume MONOCHROME2 for Micas data.
	String photometric;

	photometric = "MONOCHROME2";
	put ("[0x0028][0x0004]", photometric);
	put ("[0x0028][0x0002]", samplesPerPixel + "");
	put ("[0x0028][0x0103]", representation + "");

	// Bits used for each pixel.
	put ("[0x0028][0x0101]", bitsAllocated + "");
	// also put these commonly used values..
	put ("[0x0028][0x0100]", bitsAllocated + "");
	if (bitsAllocated > 0) {
	    put ("[0x0028][0x0102]", (bitsAllocated -1) + "");
	}
    }

    //
    // -------------------- getPixelSize ()  --------------------
    //
    private double getPixelSize () {
	// The pixel size is not derived from the Micas header.
	return 0.;
    }
}
