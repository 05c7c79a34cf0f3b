package ncase.util;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
* An image file in ECAT 7 format for Positron Emission Tomography. This
* represents the image data, primarily reconstructed images from a PT scan.
*/
public class EcatFile extends ImageFile
{
	
//ecat field types
static public String ECAT_STRING = "0";
static public String ECAT_SHORT = "1";
static public String ECAT_LONG = "2";
static public String ECAT_FLOAT = "3";
static public String ECAT_BYTE = "4";

//ECAT image types
static public int UNKNOWN = 0;
static public int SINOGRAM = 1;
static public int IMAGE16 = 2;
static public int ATTENUATION_CORRECTION = 3;
static public int NORMALIZATION = 4;
static public int POLAR_MAP = 5;
static public int VOLUME = 6;
static public int VOLUME16 = 7;
static public int PROJECTION = 8;
static public int PROJECTION16 = 9;
static public int IMAGE8 = 10;
static public int SINOGRAM_3D = 11;
static public int SINOGRAM_3D8 = 12;
static public int NORMALIZATION_3D = 13;
static public int SINOGRAM_3D_FIT = 14;

public final static int ECAT_NAME = 0;
public final static int LENGTH = 1;
public final static int TYPE = 2;
public final static int DICOM_NAME = 3;

public final static String [] [] MAINHDR =
{
	{"ECAT.Magic Number", "14", ECAT_STRING, null},
	{"ECAT.Original Filename", "32", ECAT_STRING, null},
	{"ECAT.Software Version", "2", ECAT_SHORT, "[0x0018][0x1020]"},
	{"ECAT.System Type", "2", ECAT_SHORT, "[0x0008][0x1090]"},
	{"ECAT.Image Type", "2", ECAT_SHORT, null},
	{"ECAT.Serial Number", "10", ECAT_STRING, "[0x0018][0x1000]"},
	{"ECAT.Scan Start", "4", ECAT_LONG, null},
	{"ECAT.Isotope Name", "8", ECAT_STRING, null},
	{"ECAT.Isotope Halflife", "4", ECAT_FLOAT, null},
	{"ECAT.Radiopharmaceutical", "32", ECAT_STRING, "[0x0018][0x0031]"},
	{"ECAT.Gantry Tilt", "4", ECAT_FLOAT, "[0x0018][0x1120]"},
	{"ECAT.Gantry Rotation", "4", ECAT_FLOAT, "[0x300a][0x011e]"},
	{"ECAT.Bed Elevation", "4", ECAT_FLOAT, "[0x0018][0x1130]"},
	{"ECAT.Intrinsic Tilt", "4", ECAT_FLOAT, null},
	{"ECAT.Wobble Speed", "2", ECAT_SHORT, null},
	{"ECAT.Transmission Source Type", "2", ECAT_SHORT, null},
	{"ECAT.Distance Scanned", "4", ECAT_FLOAT, null},
	{"ECAT.Transaxial FOV", "4", ECAT_FLOAT, "[0x0018][0x1100]"},
	{"ECAT.Angular Compression", "2", ECAT_SHORT, null},
	{"ECAT.Coincidence Sample Mode", "2", ECAT_SHORT, null},
	{"ECAT.Axial Sample Mode", "2", ECAT_SHORT, null},
	{"ECAT.Calibration Factor", "4", ECAT_FLOAT, null},
	{"ECAT.Calibration Units", "2", ECAT_SHORT, null},
	{"ECAT.Calibration Units Label", "2", ECAT_SHORT, null},
	{"ECAT.Compression Code", "2", ECAT_SHORT, null},
	{"ECAT.Study Type", "12", ECAT_STRING, "[0x0020][0x0010]"},
	{"ECAT.Patient ID", "16", ECAT_STRING, "[0x0010][0x0020]"},
	{"ECAT.Patient Name", "32", ECAT_STRING, null},  //last,first
	{"ECAT.Patient Sex", "1", ECAT_STRING, "[0x0010][0x0040]"},
	{"ECAT.Patient Dexterity", "1", ECAT_BYTE, null},
	{"ECAT.Patient Age", "4", ECAT_FLOAT, null},
	{"ECAT.Patient Height", "4", ECAT_FLOAT, null},
	{"ECAT.Patient Weight", "4", ECAT_FLOAT, "[0x0010][0x1030]"},
	{"ECAT.Patient DOB", "4", ECAT_LONG, null},
	{"ECAT.Attending Physician", "32", ECAT_STRING, "[0x0008][0x1050]"},
	{"ECAT.Operator Name", "32", ECAT_STRING, "[0x0008][0x1070]"},
	{"ECAT.Study Description", "32", ECAT_STRING, "[0x0008][0x1030]"},
	{"ECAT.Acquisition Type", "2", ECAT_SHORT, null},
	{"ECAT.Patient Orientation", "2", ECAT_SHORT, null},
	{"ECAT.Facility Name", "20", ECAT_STRING, "[0x0008][0x0080]"},
	{"ECAT.Num Planes", "2", ECAT_SHORT, null},
	{"ECAT.Num Frames", "2", ECAT_SHORT, null},
	{"ECAT.Num Gates", "2", ECAT_SHORT, null},
	{"ECAT.Num Bed Positions", "2", ECAT_SHORT, null},
	{"ECAT.Initial Bed Position", "4", ECAT_FLOAT, null},
	{"ECAT.Bed Positions", "60", ECAT_FLOAT, null}, //up to 15
	{"ECAT.Plane Separation", "4", ECAT_FLOAT, null},
	{"ECAT.Lower Scatter Threshold KeV", "2", ECAT_SHORT, null},
	{"ECAT.Lower True Threshold KeV", "2", ECAT_SHORT, null},
	{"ECAT.Upper True Threshold KeV", "2", ECAT_SHORT, null},
	{"ECAT.User Process Code", "10", ECAT_STRING, "[0x0018][0x1030]"},
	{"ECAT.Acquisition Mode", "2", ECAT_SHORT, null},
	{"ECAT.Bin Size", "4", ECAT_FLOAT, null},
	{"ECAT.Branching Fraction", "4", ECAT_FLOAT, null},
	{"ECAT.Dose Start Time", "4", ECAT_LONG, null},
	{"ECAT.Dosage", "4", ECAT_FLOAT, null},
	{"ECAT.Well Counter Correction Factor", "4", ECAT_FLOAT, null},
	{"ECAT.Data Units", "32", ECAT_STRING, "[0x0054][0x1001]"},
	{"ECAT.Septa State", "2", ECAT_SHORT, null},
	{"ECAT.Fill", "12", ECAT_SHORT, null}
};

public final static String [] [] IMAGEHDR =
{
	{"ECAT.Data Type", "2", ECAT_SHORT, null},
	{"ECAT.Dimensions", "2", ECAT_SHORT, null},
	{"ECAT.X", "2", ECAT_SHORT, "[0x0028][0x0011]"},  //col
	{"ECAT.Y", "2", ECAT_SHORT, "[0x0028][0x0010]"},  //row
	{"ECAT.Z", "2", ECAT_SHORT, "[0x0028][0x0008]"},  //frames
	{"ECAT.X Offset", "4", ECAT_FLOAT, null},
	{"ECAT.Y Offset", "4", ECAT_FLOAT, null},
	{"ECAT.Z Offset", "4", ECAT_FLOAT, null},
	{"ECAT.Reconstruction Zoom", "4", ECAT_FLOAT, null},
	{"ECAT.Quant Scale Factor", "4", ECAT_FLOAT, null},
	{"ECAT.Image Min", "2", ECAT_SHORT, "[0x0028][0x0106]"},
	{"ECAT.Image Max", "2", ECAT_SHORT, "[0x0028][0x0107]"},
	{"ECAT.X Pixel Size", "4", ECAT_FLOAT, null},  //in cm, *10 to mm
	{"ECAT.Y Pixel Size", "4", ECAT_FLOAT, null}, //*10 for mm also
	{"ECAT.Z Pixel Size", "4", ECAT_FLOAT, null},
	{"ECAT.Frame Duration", "4", ECAT_LONG, null}, //in ms
	{"ECAT.Frame Start", "4", ECAT_LONG, null},
	{"ECAT.Filter Code", "2", ECAT_SHORT, null},
	{"ECAT.X Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.Y Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.Z Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.Num R Elements From Sinogram", "4", ECAT_FLOAT, null},
	{"ECAT.Num Angles", "4", ECAT_FLOAT, null},
	{"ECAT.Z Rotation Angle", "4", ECAT_FLOAT, null},
	{"ECAT.Decay Correction Factor", "4", ECAT_FLOAT, "[0x0054][0x1321]"},
	{"ECAT.Processing Code", "4", ECAT_LONG, null},
	{"ECAT.Gate Duration", "4", ECAT_LONG, null},
	{"ECAT.R Wave Offset", "4", ECAT_LONG, null},
	{"ECAT.Accepted Beats", "4", ECAT_LONG, null},
	{"ECAT.Cut Off Frequency", "4", ECAT_FLOAT, null},
	{"ECAT.Filter Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.Filter Ramp Slope", "4", ECAT_FLOAT, null},
	{"ECAT.Filter Order", "2", ECAT_SHORT, null},
	{"ECAT.Filter Scatter Fraction", "4", ECAT_FLOAT, null},
	{"ECAT.Filter Scatter Slope", "4", ECAT_FLOAT, null},
	{"ECAT.Annotation", "40", ECAT_STRING, "[0x0008][0x103e]"},
	{"ECAT.Matrix 1_1", "4", ECAT_FLOAT, null},
	{"ECAT.Matrix 1_2", "4", ECAT_FLOAT, null},
	{"ECAT.Matrix 1_3", "4", ECAT_FLOAT, null},
	{"ECAT.Matrix 2_1", "4", ECAT_FLOAT, null},
	{"ECAT.Matrix 2_2", "4", ECAT_FLOAT, null},
	{"ECAT.Matrix 2_3", "4", ECAT_FLOAT, null},
	{"ECAT.Matrix 3_1", "4", ECAT_FLOAT, null},
	{"ECAT.Matrix 3_2", "4", ECAT_FLOAT, null},
	{"ECAT.Matrix 3_3", "4", ECAT_FLOAT, null},
	{"ECAT.RFilter Cutoff", "4", ECAT_FLOAT, null},
	{"ECAT.RFilter Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.RFilter Code", "2", ECAT_SHORT, null},
	{"ECAT.RFilter Order", "2", ECAT_SHORT, null},
	{"ECAT.ZFilter Cutoff", "4", ECAT_FLOAT, null},
	{"ECAT.ZFilter Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.ZFilter Code", "2", ECAT_SHORT, null},
	{"ECAT.ZFilter Order", "2", ECAT_SHORT, null},
	{"ECAT.Matrix 1_4", "4", ECAT_FLOAT, null},
	{"ECAT.Matrix 2_4", "4", ECAT_FLOAT, null},
	{"ECAT.Matrix 3_4", "4", ECAT_FLOAT, null},
	{"ECAT.Scatter Type", "2", ECAT_SHORT, null},
	{"ECAT.Reconstruction Type", "2", ECAT_SHORT, null},
	{"ECAT.Reconstruction Views", "2", ECAT_SHORT, null},
	{"ECAT.Image Filler", "174", ECAT_SHORT, null},
	{"ECAT.Image User Space", "96", ECAT_SHORT, null},
};

public final static String [] [] SCANHDR =
{
	{"ECAT.Data Type", "2", ECAT_SHORT, null},
	{"ECAT.Dimensions", "2", ECAT_SHORT, null},
	{"ECAT.X", "2", ECAT_SHORT, "[0x0028][0x0011]"},  //col
	{"ECAT.Y", "2", ECAT_SHORT, "[0x0028][0x0010]"},  //row
	{"ECAT.Corrections Applied", "2", ECAT_SHORT, null},
	{"ECAT.Z", "2", ECAT_SHORT, null},  //frames
	{"ECAT.Ring Difference", "2", ECAT_SHORT, null},
	{"ECAT.X Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.Y Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.Z Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.W Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.Reserved Gating", "12", ECAT_SHORT, null},
	{"ECAT.Gate Duration", "4", ECAT_LONG, null},
	{"ECAT.R_Wave Offset", "4", ECAT_LONG, null},
	{"ECAT.Accepted Beats", "4", ECAT_LONG, null},
	{"ECAT.Scale Factor", "4", ECAT_FLOAT, null},
	{"ECAT.Scan Min", "2", ECAT_SHORT, null},
	{"ECAT.Scan Max", "2", ECAT_SHORT, null},
	{"ECAT.Prompts", "4", ECAT_LONG, null},
	{"ECAT.Delayed", "4", ECAT_LONG, null},
	{"ECAT.Multiples", "4", ECAT_LONG, null},
	{"ECAT.Net Trues", "4", ECAT_LONG, null},
	{"ECAT.Corrected Singles", "64", ECAT_FLOAT, null},
	{"ECAT.Uncorrected Singles", "64", ECAT_FLOAT, null},
	{"ECAT.Mean Value Loss Corrected Singles", "4", ECAT_FLOAT, null},
	{"ECAT.Mean Value Uncorrected Singles", "4", ECAT_FLOAT, null},
	{"ECAT.Coincidence Rate", "4", ECAT_LONG, null},
	{"ECAT.Frame Start", "4", ECAT_LONG, null},
	{"ECAT.Frame Duration", "4", ECAT_LONG, null}, //in ms
	{"ECAT.Dead-Time Correction Factor", "4", ECAT_FLOAT, null},
	{"ECAT.Physical Planes", "16", ECAT_SHORT, null},
	{"ECAT.Scan Reserved Space", "166", ECAT_SHORT, null},
	{"ECAT.Scan User Space", "100", ECAT_SHORT, null},
};

public final static String [] [] ATTENUATIONHDR =
{
	{"ECAT.Data Type", "2", ECAT_SHORT, null},
	{"ECAT.Dimensions", "2", ECAT_SHORT, null},
	{"ECAT.Attenuation Type", "2", ECAT_SHORT, null},
	{"ECAT.X", "2", ECAT_SHORT, "[0x0028][0x0011]"},  //col
	{"ECAT.Y", "2", ECAT_SHORT, "[0x0028][0x0010]"},  //row
	{"ECAT.Z", "2", ECAT_SHORT, null},  //frames
	{"ECAT.Ring Difference", "2", ECAT_SHORT, "[0x0028][0x0008]"},
	{"ECAT.X Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.Y Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.Z Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.W Resolution", "4", ECAT_FLOAT, null},
	{"ECAT.Attenuation Scale Factor", "4", ECAT_FLOAT, null},
	{"ECAT.X Offset", "4", ECAT_FLOAT, null},
	{"ECAT.Y Offset", "4", ECAT_FLOAT, null},
	{"ECAT.X Radius", "4", ECAT_FLOAT, null},
	{"ECAT.Y Radius", "4", ECAT_FLOAT, null},
	{"ECAT.Tilt Angle", "4", ECAT_FLOAT, null},
	{"ECAT.Attenuation Coeff", "4", ECAT_FLOAT, null},
	{"ECAT.Attenuation Min", "4", ECAT_FLOAT, null},
	{"ECAT.Attenuation Max", "4", ECAT_FLOAT, null},
	{"ECAT.Skull Thickness", "4", ECAT_FLOAT, null},
	{"ECAT.Num Additional Coeffs", "2", ECAT_SHORT, null},
	{"ECAT.Additional Coeffs", "32", ECAT_FLOAT, null},
	{"ECAT.Edge Finding Threshold", "4", ECAT_FLOAT, null},
	{"ECAT.Storage Order", "2", ECAT_SHORT, null},
	{"ECAT.Span", "2", ECAT_SHORT, null},
	{"ECAT.Z Elements", "128", ECAT_SHORT, null},
	{"ECAT.Attenuation Filler", "172", ECAT_SHORT, null},
	{"ECAT.User Space", "100", ECAT_SHORT, null},
};

private Hdr mainHdr;   //data about this isotope - stored in EcatFile data !!
private Vector ecats;   //set of ECAT for each matrix
private String sourceHost;  //where did it come from ?
private String mediaID;
private static int fileNumber = 0;


public EcatFile(String fn) throws IOException, ArrayIndexOutOfBoundsException
{
	readFile(fn, null, "localhost", false);
}

/**
* Turns a file name into an ECAT file.
* <P>We start with file name (should be like *7.img or *7.img.gz)
* <OL><LI>read the main header
* <LI>read directory block which is a Dir
* <LI>get string data  individually using get/put Strings
* <LI>read number, set & ID==1->subfiles, each is an ecat
* <LI>we don't support 2nd directory block yet
*/
public EcatFile(String fn, String fileDir, String name) throws IOException,
      ArrayIndexOutOfBoundsException, java.lang.Exception
{
	this(fn, fileDir, name, false, null);
}

/**
* Turns a file name into an ECAT file.
* <P>We start with file name (should be like *7.img or *7.img.gz)
* <OL><LI>read the main header
* <LI>read directory block which is a Dir
* <LI>get string data  individually using get/put Strings
* <LI>read number, set & ID==1->subfiles, each is an ecat
* <LI>we don't support 2nd directory block yet
*<P> @param headerOnly only read the header if true
*/
public EcatFile(String fn, String fileDir, String name, boolean headerOnly)
 throws IOException, ArrayIndexOutOfBoundsException, java.lang.Exception
{
	this(fn, fileDir, name, headerOnly, null);
}

/**
* Turns a file name into an ECAT file.
* <P>We start with file name (should be like *7.img or *7.img.gz)
* <OL><LI>read the main header
* <LI>read directory block which is a Dir
* <LI>get string data  individually using get/put Strings
* <LI>read number, set & ID==1->subfiles, each is an ecat
* <LI>we don't support 2nd directory block yet
*<P> @param headerOnly only read the header if true
*/
public EcatFile(String fn, String fileDir, String name, boolean headerOnly,
   DataFileListener listener)
	 throws IOException, ArrayIndexOutOfBoundsException, java.lang.Exception
{
	super(null, fileDir, name);
	if (listener != null) addListener(listener);
	readFile(fn, null, "localhost", headerOnly);
}

/**
* Turn ECAT file data into an ECAT file.
* @param fn the file path, also used as media id
* @param data the file data, or null to read it from fn
*/
public EcatFile(String fn, byte [] data) throws IOException,
   ArrayIndexOutOfBoundsException
{
	this(fn, data, "localhost", false);
}

/**
* Turn ECAT file data into an ECAT file.
* @param fn the file path, also used as media id
* @param data the file data, or null to read it from fn
* @param sourceHost the DICOM hostname whence this file came
*/
public EcatFile(String fn, byte [] data, String sourceHost) throws IOException,
   ArrayIndexOutOfBoundsException
{
	this(fn, data, sourceHost, false);
}

/**
* Turn ECAT file data into an ECAT file.
* @param fn the file path, also used as media id
* @param data the file data, or null to read it from fn
* @param sourceHost the DICOM hostname whence this file came
* @param headerOnly only read the header here, default false
*/
public EcatFile(String fn, byte [] data, String sourceHost,
   boolean headerOnly) throws IOException,
   ArrayIndexOutOfBoundsException
{
	readFile(fn, data, sourceHost, headerOnly);
}

/**
* Make one ImageFile from a single matrix of a set of ECAT data.
*/
protected EcatFile(Hdr mainHdr, byte [] data, int start, int length)
	 throws IOException, ArrayIndexOutOfBoundsException
{
	copy(mainHdr);
	subtype = mainHdr.getInteger("image type");
	this.data = decodeMatrix(data, start, length);
} 

/**
* Read an ECAT 7 file, plain, gzip or compress packed, locally or by ftp.
* @param datapath where to get
* @param data the file data, or null to read it from datapath
* @param sourceHost the DICOM hostname whence this file came
* @param headerOnly only read the main header if true
*/
protected void readFile(String datapath, byte[] data, String sourceHost,
   boolean headerOnly)
	 throws IOException, ArrayIndexOutOfBoundsException
{
	this.sourceHost = sourceHost;
	this.mediaID = datapath;
	this.path = datapath;
	ecats = new Vector();
	percentLoaded = 0;

	if (data == null)  //read to a byte array and parse that
	{
		if (!headerOnly)
		{
			informListeners(new DataFileEvent(this, null, percentLoaded));
		}
		if (datapath.startsWith("ftp://"))
		{
			InputStream st = null;
			try
			{
				datapath = openFTPConnection(datapath);
				st = ftpc.getInputStream(datapath);
				if (datapath.endsWith(".gz"))
					st = new GZIPInputStream(st);
				else if (datapath.endsWith(".z") || datapath.endsWith(".Z"))
					st = new ZCatInputStream(st);
				data = readStream(st, headerOnly);
				try { closeConnection(st); } catch (Exception nn) {}
			}
			catch(Exception fe)
			{
				try { closeConnection(st); } catch (Exception nn) {}
				throw new IOException("EcatFile FTP read:" + fe);
			}
		}
		else 
		{
			if (datapath.startsWith("file:/"))
				datapath = datapath.substring(6);
			if (datapath.endsWith(".gz"))  //have a GNU zip
			{
				GZIPInputStream st = new GZIPInputStream(
					new FileInputStream(datapath));
				data = readStream(st, headerOnly);
				try { st.close(); } catch (Exception z) {}
			}
			else if (datapath.endsWith(".z") || datapath.endsWith(".Z"))
			{
				ZCatInputStream st = new ZCatInputStream(
					new FileInputStream(datapath));
				data = readStream(st, headerOnly);
				try { st.close(); } catch (Exception z) {}
			}
			else
			{
				RandomAccessFile mainFile = new RandomAccessFile(datapath, "r");
				if (headerOnly)
					data = new byte [512];  //just read the main header
				else
					data = new byte[(int) mainFile.length()];
				mainFile.readFully(data);
				mainFile.close();
			}
		}
	}
	if (data.length < 512)
		throw new IOException("EcatFile file is too short for ECAT7");

	//parse the common main header to guess the image subtype, init the UID
	decodeEcatHdr(data, 0, MAINHDR);
	// Only the main header has been decoded at this point; a magic string not starting with MATRIX
	// stops reading before any image type logic runs.
	String magic = getString("ECAT.Magic Number", "No Magic Number");
	if (!magic.startsWith("MATRIX"))
	{
		throw new IOException("EcatFile: Wrong Magic Number:" + magic);
	}
	String pn = getString("ECAT.Patient Name", "");
	int cix;
	// The ECAT name is stored as last,first and is rewritten with ^ between the parts. A name with
	// no comma has every space turned into ^.
	if ((cix = pn.indexOf(",")) >= 0)
	{
		String first = pn.substring(0, cix).trim();
		String last = pn.substring(cix + 1).trim();
		pn = first + "^" + last;
	}
	else
	{
		pn = pn.replace(' ', '^');
	}
	put("[0x0010][0x0010]", pn);
	// The header value is read as a signed 32-bit int. With the int mask 0xffffffff, a negative
	// value stays negative after it is widened to long.
	long dob = getInteger("ECAT.Patient DOB") & 0xffffffff;
	if (dob != 0)
	{
		// ECAT times are seconds since 1970, while Date takes milliseconds.
		Date ad = new Date(dob * 1000L);
		Calendar cal = Calendar.getInstance();
		cal.setTime(ad);
      // Adding a leading 0 and keeping the last two characters pads to two digits: month 3 becomes
      // "03" and 12 stays "12".
      String mms = "0" + (cal.get(Calendar.MONTH) + 1);
      String mm = mms.substring(mms.length() - 2);
      String dds = "0" + cal.get(Calendar.DATE);
      String dd = dds.substring(dds.length() - 2);
		String dobs = "" + cal.get(Calendar.YEAR) + mm + dd;
		put("[0x0010][0x0030]", dobs);
	}
	else
	{
		put("[0x0010][0x0030]", new byte [0]);
	}
	double age = getFloat("ECAT.Patient Age");
	if (age > 0)
	{
		int ya = (int) age;
		put("[0x0010][0x1010]", "" + ya + "Y");
	}

	long t0 = getInteger("ECAT.Scan Start") & 0xffffffff;
	if (t0 != 0)
	{
		Date ad = new Date(t0 * 1000L);
		Calendar cal = Calendar.getInstance();
		cal.setTime(ad);
      String mms = "0" + (cal.get(Calendar.MONTH) + 1);
      String mm = mms.substring(mms.length() - 2);
      String dds = "0" + cal.get(Calendar.DATE);
      String dd = dds.substring(dds.length() - 2);
		String ds = "" + cal.get(Calendar.YEAR) + mm + dd;
		// The study date and time are set only when not already present.
		if (getString("[0x0008][0x0020]") == null)
			put("[0x0008][0x0020]", ds);
      String hhs = "0" + cal.get(Calendar.HOUR_OF_DAY);
      String hh = hhs.substring(hhs.length() - 2);
      String mins = "0" + cal.get(Calendar.MINUTE);
      String min = mins.substring(mins.length() - 2);
      String scs = "0" + cal.get(Calendar.SECOND);
      String sc = scs.substring(scs.length() - 2);
		String es = hh + min + sc;
		if  (getString("[0x0008][0x0030]") == null)
			put("[0x0008][0x0030]", es);  //not ms but never mind
	}

	double bmi = getFloat("ECAT.Patient Height");
	if (bmi > 0)
	{
		// Height is divided by 100, taking it from cm to m, before it is stored as the size tag.
		bmi /= 100f;  //scale to m
		put("[0x0010][0x1020]", "" + bmi);
	}

	double scand = getFloat("ECAT.Distance Scanned") * 10;   //dimension in mm
	put("[0x0018][0x1302]", "" + (int) scand);

	put("[0x0054][0x0016]", new byte [0]);

	int ityp = getInteger("ECAT.Image Type");

	put("[0x0054][0x1000]", "STATIC\\IMAGE");
	put("[0x0054][0x1002]", "EMISSION");
	// Each ECAT image type maps to a subtype; type 0 and unknown types keep whatever subtype
	// already held.
	if (ityp == 0)
		NCaseUI.trace("EcatFile", "readFile got type 0=Unknown Image Type !", 3);
	else if ((ityp == SINOGRAM) || (ityp == SINOGRAM_3D) || (ityp == SINOGRAM_3D8))
	{
		subtype = 6;
	}
	else if (ityp == ATTENUATION_CORRECTION)
		subtype = 0;
	else if ((ityp == IMAGE16) || (ityp == IMAGE8))
		subtype = 0;
	else if ((ityp == NORMALIZATION) || (ityp == NORMALIZATION_3D))
		subtype = 0;
	else if (ityp == 5)
		subtype = 0;
	else if ((ityp == VOLUME) || (ityp == VOLUME16))
	{
		subtype = 5;
	}
	else if ((ityp == PROJECTION) || (ityp == PROJECTION16))
	{
		subtype = 1;
		put("[0x0054][0x1000]", "DYNAMIC\\REPROJECTION");
		put("[0x0054][0x1004]", "MAX PIXEL");
	}
	else if (ityp == SINOGRAM_3D_FIT)
		subtype = 6;
	else NCaseUI.trace("EcatFile",
		"readFile got unexpected file type = " + ityp, 2);
	put("image type", "" + subtype);
	String uid1 = DicomDict.uniqueInstanceID(this);
	put("[0x0020][0x000d]", uid1);

	// A header-only read stops here with data of just 512 bytes, so no directory or matrix is
	// parsed and ecats stays empty.
	if (headerOnly)
	{
		return;   //early return for header only already read
	}

	/*
	 * now parse and load all the subvolume sets into a vector for later use
	 */
	mainHdr = new Hdr();  //data about isotope, im dims, ...
	// The main header properties are copied into mainHdr before the directory loop, so each matrix
	// starts from the same main header values.
	mainHdr.copy(this);
	int [] [] dir = decodeEcatDirectory(data);
	int n = dir.length;
	// The first directory row is its own header; only this one directory block is read.
	if (dir[0][0] == 31)
	{
		System.out.println("Directory Main Record=" + dir[0][0] + "/" + dir[0][1] +
			"/" + dir[0][2] + "/" + dir[0][3] +
			" Possible 2nd Directory Required");
	}
	int nImages = 0;
	String uid = DicomDict.uniqueInstanceID(this);
	for (int i = 1; i < n; i++)  //i==0 is the directory
	{
		// An entry with a zero first word ends the list, and any entries after it are ignored.
		if (dir[i][0] == 0)
			break;  //reserved or unused Directory entry
		if (dir[i][3] == 1)  //is a single image not a 2nd directory
		{
			EcatFile ecf = null;
			nImages++;
			try
			{
				// Directory entries give the first and last 512-byte record of a matrix, both
				// counted from 1, so record 1 is the main header at offset 0 and record 2 the
				// directory.
				ecf = new EcatFile(mainHdr, data, dir[i][1], dir[i][2]);
				// When the main header has no study date, the first matrix that gives one supplies
				// it to mainHdr, so later matrices copy it in.
				if (mainHdr.getString("[0x0008][0x0020]") == null)
				{
					String ss = ecf.getString("[0x0008][0x0020]");
					if (ss != null)
						mainHdr.put("[0x0008][0x0020]", ss);
					ss = ecf.getString("[0x0008][0x0030]");
					if (ss != null)
						mainHdr.put("[0x0008][0x0030]", ss);
				}
				ecf.put("[0x0020][0x0011]", "" + nImages); //series number
				ecf.put("[0x0054][0x1330]", "0");
				ecf.put("[0x0020][0x0052]", uid );
				// The first matrix that decodes becomes the displayed data and dimensions of this
				// object; a failed matrix is logged and skipped without counting toward that.
				if (nImages == 1)  //redo this on 1st slice in EcatFile series
				{
					this.data = ecf.getData(); //point at 1st for display later
					copy(ecf);
					dimension[0] = ecf.dimension[0];
					dimension[1] = ecf.dimension[1];
					dimension[2] = ecf.dimension[2];
					signed = ecf.isSignedData();
				}
				ecats.addElement(ecf);
			}
			catch (Exception tb)
			{
				NCaseUI.trace("EcatFile",
					"readFile - decodeMatrix failed: " + tb, 2);
			}
		}
	}
	dataComplete = true;
	percentLoaded = 100;
	if (mediaID != null)
		put("[0x0009][0x4000]", mediaID);
}

/**
* Decode a header block into properties, keyed by the DICOM tag if known,
* else by the ECAT name.
* @param data the file data
* @param start offset of the header in data
* @param hdrLines the layout of the header
*/
private void decodeEcatHdr(byte [] data, int start, String [] [] hdrLines)
		throws IOException
{
	put("[0x0008][0x0060]", "PT");
	for (int i = 0; i < hdrLines.length; i++)
	{
		String key = hdrLines[i][ECAT_NAME];
		if (hdrLines[i][DICOM_NAME] != null)
			key = hdrLines[i][DICOM_NAME];
		// Lengths are bytes, so a FLOAT row of 60 holds 15 values and they are stored comma
		// separated.
		int len = Integer.parseInt(hdrLines[i][LENGTH]);
		byte [] bark = new byte [len];
		System.arraycopy(data, start, bark, 0, len);
		start += len;
		String valu = "";
		if (ECAT_STRING.equals(hdrLines[i][TYPE]))
		{
			valu = new String(bark).trim();
		}
		else if (ECAT_FLOAT.equals(hdrLines[i][TYPE]))
		{
			int n = len / 4;
			int h4 = 0;
			for (int ix = 0; ix < n; ix++)
			{
				int ix24 = ((0xff & bark[h4]) << 24) | ((0xff & bark[h4 + 1]) << 16) |
				  ((0xff & bark[h4 + 2]) << 8) | (0xff & bark[h4 + 3]);
				if (ix > 0)
					valu += "," + Float.intBitsToFloat(ix24);
				else valu += "" + Float.intBitsToFloat(ix24);
				h4 += 4;
			}
		}
		else if (ECAT_LONG.equals(hdrLines[i][TYPE]))
		{
			int n = len / 4;
			int h4 = 0;
			for (int ix = 0; ix < n; ix++)
			{
				int ix24 = ((0xff & bark[h4]) << 24) | ((0xff & bark[h4 + 1]) << 16) |
				  ((0xff & bark[h4 + 2]) << 8) | (0xff & bark[h4 + 3]);
				if (ix > 0)
					valu += "," + ix24;
				else valu += "" + ix24;
				h4 += 4;
			}
		}
		else if (ECAT_SHORT.equals(hdrLines[i][TYPE]))
		{
			int n = len / 2;
			int h4 = 0;
			for (int ix = 0; ix < n; ix++)
			{
				// The high byte is not masked, so shorts come out signed, -32768 to 32767.
				int ix24 = (bark[h4] << 8) | (0xff & bark[h4 + 1]);
				if (ix > 0)
					valu += "," + ix24;
				else valu += "" + ix24;
				h4 += 2;
			}
		}
		else //assume byte or unsigned byte
		{
			for (int ix = 0; ix < len; ix++)
			{
				if (ix > 0)
					valu += ",";
				valu += "" + (0xff & bark[ix]);
			}
		}
		put(key, valu);
	}
}

/**
* Read the main directory block.
* @param data the file dat
* @return the 2 dimensional directory
*/
private int [] [] decodeEcatDirectory(byte [] data) throws IOException
{
	// A file needs the 512 byte main header plus the 512 byte directory record that follows it.
	if (data.length < 1024)
		throw new IOException("EcatFile file is too short for ECAT7");
	// The directory is 32 rows of 4 big endian ints. In the rows after the first, the ints are
	// read as an id, the first record, the last record and a status, and status 1 marks a single
	// matrix.
	int [ ] [ ] dir = new int [32] [4];
	int ix = 512;
	for (int i = 0; i < 32; ++i)
		for (int j = 0; j < 4; ++j)
		{
			dir[i][j] = ((0xff & data[ix]) << 24) | ((0xff & data[ix + 1]) << 16) |
			  ((0xff & data[ix + 2]) << 8) | (0xff & data[ix + 3]);
			ix += 4;
		}
	return dir;
}

/**
* Read one matrix given its first and last 512 byte records from the
* directory. The matrix starts with its own header.
* @param data the file dat
* @param start the first record of the matrix
* @param length the last record of the matrix
* @return the short pixel array
*/
private Object decodeMatrix(byte [] data, int start, int length)
		  throws IOException, ArrayIndexOutOfBoundsException
{
	int ix = 0;
	// Record numbers start at 1, so a start below 1 or a first record that ends past the data is
	// refused before any offset is formed.
	if ((start < 1) || (((long) start - 1) * 512 + 512 > data.length))
		throw new IOException("EcatFile matrix record outside the file data");
	// Example: start record 3 gives base 1024 and last record 10 gives length 10*512-1024 = 4096
	// bytes, which still includes the 512 byte sub-header.
	int base = (start - 1) * 512;
	length = (length * 512) - base;
	int ity = getInteger("ECAT.Image Type");
	if (ity == ATTENUATION_CORRECTION)
	{
		decodeEcatHdr(data, base, ATTENUATIONHDR);
		int dt = getInteger("ECAT.Data Type");
		int bps, length1;
		switch (dt)
		{
		   case 1: bps = 1; break;
		   case 3: case 4: case 5: case 7: bps = 4; break;
		   default: bps = 2;
		}
		// The frame count is not trusted from the header for attenuation and sinogram data; it is
		// rebuilt from the byte length. A zero X or Y here divides by zero and throws
		// ArithmeticException.
		length1 = getInteger("[0x0028][0x0011]") * getInteger("[0x0028][0x0010]") * bps;
		length1 = length / length1;
		put("[0x0028][0x0008]", "" + length1);
	}
	else if ((ity == 1) || (ity == SINOGRAM_3D) || (ity == SINOGRAM_3D8))
	{
		decodeEcatHdr(data, base, SCANHDR);
		int dt = getInteger("ECAT.Data Type");
		int bps, length1;
		switch (dt)
		{
		   case 1: bps = 1; break;
		   case 3: case 4: case 5: case 7: bps = 4; break;
		   default: bps = 2;
		}
		length1 = getInteger("[0x0028][0x0011]") * getInteger("[0x0028][0x0010]") * bps;
		length1 = length / length1;
		put("[0x0028][0x0008]", "" + length1);
	}
	else
		decodeEcatHdr(data, base, IMAGEHDR);
	// Pixel data begins right after the one-record sub-header of this matrix.
	int dstart = base + 512;
	length -= 512;  //subtract the header

	put("[0x0020][0x000e]", DicomDict.uniqueInstanceID(this));
	put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(this));
	dimension[0] = getInteger("[0x0028][0x0011]");
	dimension[1] = getInteger("[0x0028][0x0010]");
	dimension[2] = getInteger("[0x0028][0x0008]");
	putInteger("dimension[0]", dimension[0]);
	putInteger("dimension[1]", dimension[1]);
	putInteger("dimension[2]", dimension[2]);
	putInteger("element bits", 16);
	put("element type", "DM_SHORT");
	double xpix = getFloat("ECAT.X Pixel Size");
	double ypix = getFloat("ECAT.Y Pixel Size");

	NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
	nf.setMaximumFractionDigits(4);
	if ((xpix > 0) && (ypix > 0))
	{
		xpix *= 10;  //measure in mm not cm
		ypix *= 10;  //measure in mm not cm
		put("[0x0028][0x0030]", nf.format(xpix) + "\\" + nf.format(ypix));
	}
	double zpix = getFloat("ECAT.Z Pixel Size");
	if (zpix > 0)
	{
		zpix *= 10;  //measure in mm not cm
		put("[0x0018][0x0050]", nf.format(zpix));
	}

	//time properies
	long t0 = getInteger("ECAT.Scan Start") & 0xffffffff;
	if (t0 != 0)
	{
		// The frame start is in ms and is added to the scan start, which is converted from
		// seconds.
		Date ad = new Date(t0 * 1000
			+ (getInteger("ECAT.Frame Start") & 0xffffffff));
		Calendar cal = Calendar.getInstance();
		cal.setTime(ad);
      String mms = "0" + (cal.get(Calendar.MONTH) + 1);
      String mm = mms.substring(mms.length() - 2);
      String dds = "0" + cal.get(Calendar.DATE);
      String dd = dds.substring(dds.length() - 2);
		String ds = "" + cal.get(Calendar.YEAR) + mm + dd;
		put("[0x0008][0x0021]", ds);
		put("[0x0008][0x0023]", ds);
		put("[0x0008][0x0022]", ds);
      String hhs = "0" + cal.get(Calendar.HOUR_OF_DAY);
      String hh = hhs.substring(hhs.length() - 2);
      String mins = "0" + cal.get(Calendar.MINUTE);
      String min = mins.substring(mins.length() - 2);
      String scs = "0" + cal.get(Calendar.SECOND);
      String sc = scs.substring(scs.length() - 2);
		String es = hh + min + sc;
		put("[0x0008][0x0031]", es);
		put("[0x0008][0x0033]", es);
		put("[0x0008][0x0032]", es);
	}
	else
	{
		put("[0x0008][0x0021]", new byte [0]);
		put("[0x0008][0x0023]", new byte [0]);
		put("[0x0008][0x0022]", new byte [0]);
		put("[0x0008][0x0031]", new byte [0]);
		put("[0x0008][0x0033]", new byte [0]);
		put("[0x0008][0x0032]", new byte [0]);
	}
	int dur = getInteger("ECAT.Frame Duration");
	put("[0x0018][0x1242]", "" + dur); //in ms
	put("duration", "" + (dur / 1000d)); //in seconds
	// The reference time is the middle of the frame: frame start 60000 ms with duration 30000
	// gives 75000.
	dur = (getInteger("ECAT.Frame Start") & 0xffffffff) + dur / 2;  //and take midpoint
	put("[0x0054][0x1300]", "" + dur);

	String cat = "";
	int pc = getInteger("ECAT.Processing Code");
	// The processing code bits each add one label, joined by backslashes, for example
	// NORM\ATTN\DECY.
	if ((pc & 0x0001) != 0)
	{
		if (cat.length() > 0)
			cat += "\\NORM"; else cat += "NORM";
	}
	if ((pc & 0x0006) != 0)
	{
		if (cat.length() > 0)
			cat += "\\ATTN"; else cat += "ATTN";
	}
	if ((pc & 0x00C0) != 0)
	{
		if (cat.length() > 0)
			cat += "\\SCAT";
		else cat += "SCAT";
	}
	if ((pc & 0x0200) != 0)
	{
		if (cat.length() > 0)
			cat += "\\DECY";
		else cat += "DECY";
	}
	put("[0x0028][0x0051]", cat);

	if (cat.indexOf("DECY") >= 0)
		put("[0x0054][0x1102]", "START");
	else
	{
		put("[0x0054][0x1102]", "NONE");
		// Without decay correction the decay factor tag is removed so it is not reported.
		remove("[0x0054][0x1321]");
	}
	if (getInteger("ECAT.Septa State") != 0)
		put("[0x0018][0x1181]", "NONE");
	else
		put("[0x0018][0x1181]", "RING");
	String units1 = getString("[0x0054][0x1001]");
	if ((units1 == null) || (units1.trim().length() ==0))
		put("[0x0054][0x1001]", "CNTS");

	double xo = getFloat("ECAT.X Offset");
	double yo = getFloat("ECAT.Y Offset");
	double zo = getFloat("ECAT.Z Offset");
	String ecats = "" + nf.format(xo) + "\\" + nf.format(yo) + "\\" + nf.format(zo);
	put("[0x0020][0x0032]", ecats);
	put("[0x0020][0x0037]", "1.0\\0.0\\0.0\\0.0\\1.0\\0.0");
	int dtyp = getInteger("ECAT.Data Type");
	int bpp;
	switch (dtyp)
	{
	   case 1: bpp = 1; break;
	   case 3: case 4: case 5: case 7: bpp = 4; break;
	   default: bpp = 2;
	}
	// Checks that the pixel bytes fit in the data before anything is read, done in long arithmetic
	// so a large product cannot wrap around. Example: 128*128*63 pixels of 2 bytes need 2064384
	// bytes after dstart.
	if ((dimension[0] < 0) || (dimension[1] < 0) || (dimension[2] < 0)
		|| ((long) dimension[0] * dimension[1] * dimension[2] * bpp
			> (long) data.length - dstart))
	{
		throw new IOException("EcatFile matrix dimensions exceed the file data");
	}
	// Every data type is scaled into shorts, so the element type set above stays DM_SHORT whatever
	// the file holds.
	short[] pix = new short[dimension[0] * dimension[1] * dimension[2]];

	put("[0x0028][0x1053]", "1.0"); //default rescale slope
	put("[0x0028][0x1052]", "0.0"); //default rescale intercept
	if (dtyp == 1)
	{
		for (ix = 0; ix < pix.length; ++ix)
		{
			pix[ix] = (short) (0xff & data[dstart]);
			++dstart;
		}
		doShortNormalizing(pix);
	}
	else if (dtyp == 2)
	{
		for (ix = 0; ix < pix.length; ++ix)
		{
			// Data type 2 is read low byte first; types 6 and the default below are read high byte
			// first.
			pix[ix] = (short) (0xff00 & (data[dstart + 1] << 8));
			pix[ix] |= (short) (0x0ff & data[dstart]);
			dstart += 2;
		}
		doShortNormalizing(pix);
	}
	else if ((dtyp == 4) || (dtyp ==5))
	{
		float[] npix = new float[pix.length];
		if (dtyp == 4) //little endian
		{
			for (ix = 0; ix < npix.length; ++ix)
			{
				npix[ix] = Float.intBitsToFloat(
				  ((0xff & data[dstart + 3]) << 24) |
					((0xff & data[dstart + 2]) << 16) |
					((0xff & data[dstart + 1]) << 8)  |
					(0xff & data[dstart]));
				dstart += 4;
			}
		}
		else  //dType = 5 big endian
		{
			for (ix = 0; ix < npix.length; ++ix)
			{
				npix[ix] = Float.intBitsToFloat(
				  ((0xff & data[dstart]) << 24) |
					((0xff & data[dstart + 1]) << 16) |
					((0xff & data[dstart + 2]) << 8)  |
					(0xff & data[dstart + 3]));
				dstart += 4;
			}
		}
		// Float and int data are stretched over the full short range, from Short.MIN_VALUE up.
		// Starting from flow the scaled value reaches 65535 and wraps when cast, so the stored
		// shorts hold the bit pattern of an unsigned value.
		double flow = npix[0];   //=intercept for rescale
		double fhi = npix[0];
	   for (ix = 1; ix < npix.length; ++ix)
		{
			if (npix[ix] > fhi)
				fhi = npix[ix];
			else if (npix[ix] < flow)
				flow = npix[ix];
		}
		if (fhi != flow)
		{
			// Example: values from 0.0 to 10.0 give fac 6553.5 and a slope of 1/6553.5, with the
			// intercept set to the lowest value.
			double fac = (Short.MAX_VALUE - Short.MIN_VALUE) / (fhi - flow);
			for (ix = 0; ix < pix.length; ++ix)
			{
				pix[ix] = (short) ((npix[ix] - flow) * fac);
			}
			put("[0x0028][0x1053]", "" + (1d / fac) ); //rescale slope
			put("[0x0028][0x1052]", "" + flow); //rescale intercept
		}
		else if (flow != 0)
		{
			put("[0x0028][0x1053]", "1.0" ); //rescale slope
			put("[0x0028][0x1052]", "" + flow); //rescale intercept
		}
	}
	else  //32 bit ints or big endian shorts
	{
		if ((dtyp == 3) || (dtyp == 7))  //ints
		{
			int [] npix = new int[pix.length];
			if (dtyp == 3)
			{
				for (ix = 0; ix < npix.length; ++ix)
				{
					npix[ix] = ((0xff & data[dstart + 3]) << 24) |
					           ((0xff & data[dstart + 2]) << 16) |
				              ((0xff & data[dstart + 1]) << 8)  |
					            (0x0ff & data[dstart]);
					dstart += 4;
				}
			}
			else
			{
				for (ix = 0; ix < npix.length; ++ix)
				{
					npix[ix] = ((0xff & data[dstart]) << 24) |
					           ((0xff & data[dstart + 1]) << 16) |
				              ((0xff & data[dstart + 2]) << 8)  |
					            (0x0ff & data[dstart + 3]);
					dstart += 4;
				}
			}
			int flow = npix[0];   //=intercept for rescale
			int fhi = npix[0];
		   for (ix = 1; ix < npix.length; ++ix)
			{
				if (npix[ix] > fhi)
					fhi = npix[ix];
				else if (npix[ix] < flow)
					flow = npix[ix];
			}
			if (fhi != flow)
			{
				// The cast to double comes before the division so that the int range does not
				// truncate fac.
				double fac = (double) (Short.MAX_VALUE - Short.MIN_VALUE) / (fhi - flow);
				for (ix = 0; ix < pix.length; ++ix)
				{
					pix[ix] = (short) (
						(npix[ix] - flow) * fac);
				}
				put("[0x0028][0x1053]", "" + (1d / fac) ); //rescale slope
				put("[0x0028][0x1052]", "" + flow); //rescale intercept
			}
			else if (flow != 0)
			{
				put("[0x0028][0x1053]", "1.0" ); //rescale slope
				put("[0x0028][0x1052]", "" + flow); //rescale intercept
			}
		}
		else
		{
			if (dtyp != 6)
				NCaseUI.trace("EcatFile",
					"decodeMatrix with dtype=" + dtyp, 3);
			for (ix = 0; ix < pix.length; ++ix)
			{
				// Shift comes before the & here, so the high byte keeps its sign bits until the
				// short cast drops them.
				pix[ix] = (short) (0x00ffff & data[dstart] << 8);
				pix[ix] |= (short) (0x00ffff & (data[dstart + 1]) & 0x00ff);
				dstart += 2;
			}
			doShortNormalizing(pix);
		}
	}
	return pix;
}

/**
* Scale a short array to the range 0..Short.MAX_VALUE.
*/
private void doShortNormalizing(short [] pix)
{
	short flow = pix[0];   //=intercept for rescale
	short fhi = pix[0];
   for (int ix = 1; ix < pix.length; ++ix)
	{
		if (pix[ix] > fhi)
			fhi = pix[ix];
		else if (pix[ix] < flow)
			flow = pix[ix];
	}
	if (fhi != flow)
	{
		// Example: a range from -100 to 900 gives fac 32767/1000 and slope 1000/32767 with
		// intercept -100.
		double fac = (double) Short.MAX_VALUE / (fhi - flow);
		for (int ix = 0; ix < pix.length; ++ix)
		{
			pix[ix] = (short) ((pix[ix] - flow) * fac);
		}
		put("[0x0028][0x1053]", "" + (1d / fac) ); //rescale slope
		put("[0x0028][0x1052]", "" + flow); //rescale intercept
	}
	else if (flow != 0)
	{
		Arrays.fill(pix, (short) 0);
		put("[0x0028][0x1053]", "1.0" ); //rescale slope
		put("[0x0028][0x1052]", "" + flow); //rescale intercept
	}
	// Signed is set even when no scaling happens, so every short path reports signed data.
	signed = true;
	put("element signed", "1");
}

public EcatFile[] getAllSeries()
{
	if (ecats == null)
		return null;
	EcatFile [] ret = new EcatFile [ecats.size()];
	for (int ix = 0; ix < ret.length; ++ix)
		ret[ix] = (EcatFile) ecats.elementAt(ix);
	return ret;
}

/**
* Read a generic input stream, possibly gZip or zCompressed. If headerOnly is
* set, just read 1st 512 bytes and return.
*/
private byte[] readStream(InputStream st, boolean headerOnly) throws IOException
{
	byte bark[];
	Vector v = new Vector();
	int n = 0;
	// Reads in 256 KB blocks, or only 512 bytes for a header read.
	int nRead = 0, estSize = 1024 * 256;
	if (headerOnly)
		estSize = 512;  //just read 1st part
	int estTotal = 3276800;  //guess of the total size for the progress
	int tot = 0;
	percentLoaded = 5;
	if (!headerOnly)
	{
		informListeners(new DataFileEvent(this, null, percentLoaded));
	}
	try
	{
		while (true)
		{  //read until no bits read
			bark = new byte[estSize];
			int rr, rt = 0;
			// A single read can return fewer bytes than asked, so reading loops until the block is
			// full or the stream ends.
			while (rt < bark.length)
			{
				try
				{
					rr = st.read(bark, rt, bark.length - rt);
				}
				catch (EOFException eof)
				{
					rr = -1;  //treat as end of data
				}
				if (rr < 0)
					break;
				rt += rr;
			}
			nRead = rt;
			if (nRead <= 0)
					break;
			if (nRead < estSize)
			{  //got a partial byte array so improve it
				byte [] btt = new byte [nRead];
				System.arraycopy(bark, 0, btt, 0, btt.length);
				bark = btt;
			}
			v.addElement(bark);
			n += bark.length;
			tot += nRead;
			// The total is only a guess for the progress shown. It doubles whenever it is passed,
			// so the percent stays below 100.
			if (tot >= estTotal)
				estTotal *= 2;  //try again with a larger total estimate
			percentLoaded = tot * 100 / estTotal;
			if ((headerOnly) && (tot >= 512))
				break;  //early return for header read only
			if (!headerOnly)
				informListeners(new DataFileEvent(this, null, percentLoaded));
		}
	}
	catch (Exception ze)
	{
		throw new IOException("EcatFile:" + ze);
	}
	//merge the read vector of elements into the data array
	byte sumData[] = new byte [n];
	n = 0;
	for (int i = 0; i < v.size(); ++i)
	{
		byte [] t = (byte []) v.elementAt(i);
		System.arraycopy(t, 0, sumData, n, t.length);
		n += t.length;
	}
	return sumData;
}

}
