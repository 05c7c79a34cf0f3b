/*
 * Builds a DICOM-style key/value header for a Micas image from its path. It reads a MicasHdr,
 * copies its values in, then adds fixed keys and derived ones, such as UIDs made from path hashes
 * and the current date and time. Each path-taking constructor runs the superclass setup and then
 * decodeMicasFile, so the path, user and pw fields are set before decoding. readShortData later
 * loads the pixels, widens one-byte data to shorts, and rewrites the pixel-format keys to describe
 * 16-bit samples. The name helpers map a header path to its data file and to that file's
 * compressed form.
 */
package ncase.util;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;

public class MicasFile extends ImageFile implements Serializable {

    //
    // -------------------- MicasFile ()  --------------------
    //
    public MicasFile () {
    }

    //
    // -------------------- MicasFile (String)  --------------------
    //
    public MicasFile (String path)
    throws Exception
    {
	super (path);    
	decodeMicasFile ();
    }

    //
    // -------------------- MicasFile (String, String, String)  --------------------
    //
    public MicasFile (String path, String user, String pw)
    throws Exception
    {
	super (path, user, pw);
	decodeMicasFile ();
    }
    
    //
    // -------------------- MicasFile (String, String, String, Hdr)  --------------------
    //
    public MicasFile (String path, String user, String pw, Hdr hdr) 
	throws Exception{
	
	super (path, user, pw);
	// A supplied header is copied first, and decodeMicasFile then reads the file's own header and
	// copies it on top.
	if (hdr != null)
	    copy (hdr);
	decodeMicasFile ();
	System.out.println ("MicasFile @ " + path + " using "
	    + hdr);
    }

    //
    // -------------------- decodeMicasFile  --------------------
    //
    private void decodeMicasFile () 
	throws IOException {

	// The header reader takes a local name, so the "file:" prefix is stripped; "file:/data/x.hd"
	// becomes "/data/x.hd".
	String fileName = path;
	if (path.startsWith ("file:/")) {
	    fileName = path.substring (5);
	}
	
	// Read the values of the Micas header
	MicasHdr hdr = new MicasHdr (fileName, user,pw);
	// The copy must come before the getInteger calls below, which read the dimension,
	// bytes-per-pixel and image type keys that MicasHdr fills in.
	copy (hdr);
	
	// Put values common to all DICOM image files
	put ("[0x0008][0x0014]", DicomDict.getCompanyUID ());
	put ("[0x0018][0x1020]", NCaseUI.getVersion ());
	Calendar cal = Calendar.getInstance ();
	put ("[0x0008][0x0012]",
	    NCaseUI.getNormalizedDate (cal.getTime ()));
	put ("[0x0008][0x0013]",
	    NCaseUI.getNormalizedTime (cal.getTime ()));
	
	// Unpack the micas dictionary into DICOM keys
	subtype = getInteger ("image type");
	dimension[0] = getInteger ("[0x0028][0x0011]");
	put ("dimension[0]", dimension[0] + "");
	dimension[1] = getInteger ("[0x0028][0x0010]");
	put ("dimension[1]", dimension[1] + "");
	dimension[2] = getInteger ("[0x0028][0x0008]");
	put ("dimension[2]", dimension[2] + "");
	// Only two-byte data whose file name starts with "dump" becomes subtype 12; one-byte data
	// keeps the header's image type.
	if (getInteger ("number of bytes per pixel") == 2) {
	    // Micas dump file
	    if (isMicasDump (path))
		subtype = 12;
	}

	// Put values common to all DICOM NM image files
	put ("[0x0008][0x0016]",
	    "1.2.840.10008.5.1.4.1.1.20");
	
	put ("[0x0008][0x0080]",
	    NCaseUI.getLocalInstitutionName ());
	put ("[0x0008][0x0081]",
	    NCaseUI.getLocalInstitutionAddress ());
	
	if (path != null) {
	    // Derive the study UID from the directory and the
	    // series UID from the full path.
	    int pointDir = path.lastIndexOf ("\\");
	    // Whichever separator comes last marks the end of the directory, so paths with either '/'
	    // or '\\' are handled.
	    int pointSlash = path.lastIndexOf ("/");
	    if (pointSlash > pointDir)
		pointDir = pointSlash;
	    // A separator at index 0, as in "/x.hd", leaves no directory name, so no UIDs and no study
	    // ID are written.
	    if (pointDir > 0) {
		String dirName = path.substring (0, pointDir);
		// Minus signs from negative hash codes become '0' so the UID stays numeric, e.g. hash -123
		// gives the suffix "0123". Files in the same directory share this study UID.
		put ("[0x0020][0x000d]",
		    DicomDict.getCompanyUID ()
		    + ".0081349." + Integer.toString (dirName.hashCode ())
		    .replace ('-', '0'));

		String seriesUID = DicomDict.getCompanyUID ()
		    + ".0081349.1." + Integer.toString (path.hashCode ())
		    .replace ('-', '0');
		put ("[0x0020][0x000e]", seriesUID);
		// The instance UID is the series UID plus ".01", giving one instance per file.
		put ("[0x0008][0x0018]", seriesUID + ".01");

		// Get rid of trailing directory separators
		while (dirName.endsWith ("\\") || dirName.endsWith ("/")) {
		    // For "/data/p1//x.hd" the directory "/data/p1/" is cut back to "/data/p1", so the key
		    // below gets "p1" rather than an empty string.
		    dirName = dirName.substring (0, dirName.length () -1);
		}
		int pointFinalDir = dirName.lastIndexOf ("\\");
		pointSlash = dirName.lastIndexOf ("/");
		if (pointSlash > pointFinalDir)
		    pointFinalDir = pointSlash;
		if (pointFinalDir > 0) {
		    put ("[0x0020][0x0010]",
			dirName.substring (pointFinalDir +1));
		}
	    }
	}
	
	// These keys are written empty so they exist in the header even though the Micas data gives no
	// value for them.
	put ("[0x0010][0x1020]", "");
	put ("[0x0010][0x1030]", "");
	put ("[0x0010][0x2180]", "");
	put ("[0x0010][0x2160]", "");
    }


    //
    // -------------------- isMicasDump  --------------------
    //
    public boolean isMicasDump (String s) {
	// Takes the part after the last '/' or '\\' and lower-cases it, so "/scans/DUMP01" counts as a
	// dump. A name with no separator is tested as given.
	String name = s;
	int pos = s.lastIndexOf ("/");
	int posD = s.lastIndexOf ("\\");
	if (posD >= 0 && posD > pos) pos = posD;
	if (pos >= 0) {
	    name = s.substring (pos +1).toLowerCase (NCaseUI.getSystemLocale ());
	}
	if (name.startsWith ("dump")) 
	    return true;
	return false;
    }

    //
    // -------------------- isMicasCurve  --------------------
    //
    public boolean isMicasCurve (String s) {
	// Same name test as isMicasDump, but for names starting with "curve".
	String name = s;
	int pos = s.lastIndexOf ("/");
	int posD = s.lastIndexOf ("\\");
	if (posD >= 0 && posD > pos) pos = posD;
	if (pos >= 0) {
	    name = s.substring (pos +1).toLowerCase (NCaseUI.getSystemLocale ());
	}
	if (name.startsWith ("curve"))
	    return true;
	return false;
    }

    
    //
    // -------------------- getDataName  --------------------
    //
    public String getDataName () {
	if (path == null) return null;
	// The first ".hd" ends the base name, so "scan.hd" gives "scan.im". A path with no ".hd" just
	// gets ".im" appended.
	int pos = path.indexOf (".hd");
	if (pos >= 0) {
	    return path.substring (0, pos) + ".im";
	}
	return path + ".im";
    }
    
    //
    // -------------------- getZipName  --------------------
    //
    public String getZipName () {
	// The result is the data name plus ".Z", e.g. "scan.hd" gives "scan.im.Z".
	return getZipName ("im.Z");
    }

    public String getZipName (String s) {
	// Assume that all compressed files end with .Z
	return getDataName () + ".Z";
    }


    //
    // -------------------- readShortData  --------------------
    //
    public short[] readShortData (String fileName, int maxBytes, Object panel) 
	throws IOException{

	short[] internalData;
	// One-byte pixels are read as bytes and widened to shorts. Wider pixels go through the
	// superclass reader, with byte reversal reported.
	if (getInteger ("number of bytes per pixel") == 1) {
	    internalData = doBytesToShorts (readByteData (fileName, 
		maxBytes));
	} else {
	    reportHasReversedBytes = true;
	    internalData = super.readShortData (fileName, maxBytes, panel);
	}

	data = internalData;

	// Finally set the Dicom data information.
	put ("[0x0028][0x0101]", "16"); // bitsStored
	put ("[0x0028][0x0100]", "16"); // bitsAllocated
	put ("[0x0028][0x0102]", "15"); // high bit

	// Both branches return shorts, so the header's one-byte value is replaced by 2 to match the
	// loaded data, as the 16-bit keys above are.
	put ("number of bytes per pixel", "2");
	// Completion is flagged only after the data and its format keys are in place.
	dataComplete = true;

	return internalData;
    }

    //
    // -------------------- toString --------------------
    //
    public String toString () { return "MicasFile=" + super.toString (); }
}
