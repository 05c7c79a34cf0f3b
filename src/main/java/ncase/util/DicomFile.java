package ncase.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.Enumeration;
import java.text.NumberFormat;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DicomFile extends ImageFile implements DataFileListener{

		// DICOM ElementInterpretation Attribute

		public static int MONOCHROME1					= 1;	// i.e. Inverted -> minima
  /** MONOCHROME2 pixel representation */
		public static int MONOCHROME2					= 2;	// i.e. Normal   -> maxima
  /** PALETTE COLOR pixel representation */
		public static int PALETTE_COLOR					= 3;
  /** RGB pixel representation */
		public static int RGB							= 4;
  /** HSV pixel representation */
		public static int HSV						   	= 5;
  /** ARGB pixel representation */
		public static int ARGB						   	= 6;
  /** CMYK pixel representation */
		public static int CMYK						   	= 7;
  /** YBR_FULL pixel representation */
		public static int YBR_FULL						= 8;
  /** YBR_FULL_422 pixel representation */
		public static int YBR_FULL_422					= 9;
  /** YBR_PARTIAL_422 pixel representation */
		public static int YBR_PARTIAL_422				= 10;
  /** YBR_PARTIAL_420 pixel representation */
		public static int YBR_PARTIAL_420				= 11;

    protected boolean explicitVR;
    /** Temporary flags used while reading a DICOM file, to determine the kind of
     * compression used for the data. 
     */
    protected boolean bigEndian;
    protected boolean jpg;					// JPEG codec
    protected boolean mpg;					// MPEG codec
    protected boolean runLengthEncoded;
    protected boolean sdcFormat;
    protected int originalHiBit=15;

	// DICOM IOD
    protected boolean keepIOD;				// whether or not to keep the IOD
		protected boolean iodIsOwnedElsewhere;
    /**
     * Information Object Definition
     */
		protected transient MessageItem IOD;
    /** force unlimited lengths on sequences.
     */
		protected boolean forceUnlimitedSequences;
		protected boolean dontWriteEmptySequences  = NCaseUI.getBoolean("Dicom.skipEmptySequences");
		protected boolean keepSOP;
		protected transient byte[] sop;

		// vendor flavor
		public int flavor;
		public static final int GENERIC	= 0;
		public static final int ADAC 	= 1;
		public static final int ELSCINT	= 2;
		public static final int GE 		= 3;
		public static final int PICKER	= 4;
		public static final int SIEMENS = 5;
		public static final int TOSHIBA	= 6;
		public static final int FUJI 	= 7;

    public static final String ENERGY_VECTOR         = "[0x54][0x10]";
    public static final String DETECTOR_VECTOR       = "[0x54][0x20]";
    public static final String PHASE_VECTOR          = "[0x54][0x30]";
    public static final String ROTATION_VECTOR       = "[0x54][0x50]";
    public static final String R_R_INTERVAL_VECTOR   = "[0x54][0x60]";
    public static final String TIME_SLOT_VECTOR      = "[0x54][0x70]";
    public static final String SLICE_VECTOR          = "[0x54][0x80]";
    public static final String ANGULAR_VIEW_VECTOR   = "[0x54][0x90]";
    public static final String TIME_SLICE_VECTOR     = "[0x54][0x100]";

    private Vector curves = new Vector();

    private RoiFile rfl;
    private int[] markerY = new int[256];
    private int[] markerX = new int[256];

    protected DataFileListener loadListener;
    protected Color[] overlayColours = { Color.white, Color.red, Color.green, Color.blue, Color.orange, Color.pink,
            Color.magenta, Color.yellow, Color.cyan};
    protected MPegDataFile aMovie = null;

	/**
	 * creates a new DicomFile that wraps an MessageItem
	 * NOTE IOD is NOT a copy it is just a reference
	 */
	public DicomFile( MessageItem iod)
	throws IOException{
		this( iod, null, false);
	}

	/**
	 * @param iod MessageItem to attach as IOD
	 * @param transfersyntax String to determine de-serialization for this file
	 * e.g. "1.2.840.10008.1.2"
	 */
	public DicomFile( MessageItem iod, String transfersyntax)
	throws IOException{
		this( iod, transfersyntax, false);
	}

	/**
	 * @param iod MessageItem to attach as IOD
	 * @param transferSyntax String to determine de-serialization for this file
	 * e.g. "1.2.840.10008.1.2"
	 * @param onwedElsewhere boolean whether the IOD belongs to another owner
	 */
	public DicomFile( MessageItem iod, String transferSyntax, boolean onwedElsewhere)
	throws IOException{
		// The IOD is kept by reference, not copied. The onwedElsewhere flag records that another
		// object owns it.
		this.IOD = iod;
		this.iodIsOwnedElsewhere = onwedElsewhere;

		// Attribute (0008,0005) is removed before the transfer syntax flags are set and
		// updateFromIOD runs.
		super.remove( "[0x0008][0x0005]");

		// A null transfer syntax leaves every flag at false, which is the same as implicit little
		// endian. The plain "1.2.840.10008.1.2" also sets no flags. Any other syntax not listed is
		// traced and falls back to implicit little endian.
		if( transferSyntax != null){
			if ( transferSyntax.equals( "1.2.840.10008.1.2.1" ) ){
				//Explicit Little
				explicitVR=true;

			}else if( transferSyntax.equals( "1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2" ) ){
				explicitVR=true;

			}else if( transferSyntax.equals( "1.2.840.10008.1.2.2" ) ){
				//Explicit Big
				explicitVR=true;
				bigEndian=true;

			}else if( transferSyntax.equals( "1.2.840.10008.1.2.5" ) ){
				//RleLittleEndian
				runLengthEncoded=true;
				explicitVR=true;

			}else if( transferSyntax.equals( "1.2.840.113619.5.2" ) ){
				//sdc format
				explicitVR=false;
				bigEndian=false;
				sdcFormat=true;

			}else if( transferSyntax.equals( "1.2.840.10008.1.2.4.100" ) ){
				//it's an mpeg
				explicitVR=true;
				bigEndian=false;
				mpg=true;
				// Only the MPEG branch stores the syntax in this.transferSyntax. The other
				// branches record it only through their flags.
				this.transferSyntax = "1.2.840.10008.1.2.4.100";
				
			}else if( transferSyntax.startsWith("1.2.840.10008.1.2.4.") ){
				//it's jpeg 'something or other'
				explicitVR=true;
				jpg=true; 

			}else if( !transferSyntax.equals("1.2.840.10008.1.2") ){
				NCaseUI.trace("DicomFile","construct from IOD - unknown Transfer Syntax <"+transferSyntax+">",3);
				explicitVR=false;
				bigEndian=false;

			}
		}

		updateFromIOD();
	}

    /**
     * Construct from an incoming awt.image, and a compatible DICOM header (optional)
     */
	public DicomFile( Image image, Hdr header) {
		type=0;
		dimension[0]=image.getWidth( null);
		dimension[1]=image.getHeight( null);
		dimension[2]=1;
		putInteger( "dimension",dimension[0],0);
		putInteger( "dimension",dimension[1],1);
		putInteger( "dimension",dimension[2],2);
		// A java.awt.Image is described as 8-bit RGB with four elements per pixel and interleaved
		// planes (planar configuration 0).
		put( "element interpretation", "RGB");
		put( "elements per pixel", "4");
		put( "element bits", "8");
		put( "element bits used", "8");
		put( "planar configuration", "0");

		try{
			updateIOD( header);
		}catch( Exception e){
			System.out.println( "DicomFile( awt.image ) Exception");
			e.printStackTrace();
		}

		images = new Image[1];
		images[0] = image;
		setPrefersTrueColor( true);
		setPreserveColors( true);
		dataComplete = true;
		percentLoaded=100;
  }

    /**
     * construct from BufferedImages
     */
    public DicomFile( int xdim, int ydim, BufferedImage[] pixbuf, Hdr header){
		type=0;
		dimension[0] = xdim;
		dimension[1] = ydim;
		dimension[2] = pixbuf.length;
		images = pixbuf;
		setPrefersTrueColor( true);
		setPreserveColors( true);
		dataComplete = true;		
		percentLoaded=100;
		if (header != null)
			copy( header);
	}

    /**
     * create a new DicomFile from another data type
     * copy all attributes and information from the incoming data file
     */
	public DicomFile( DataFile dfl){
		user=dfl.getUser();
		pw=dfl.getPassword();
		path=dfl.path;
		copy( dfl);

		initDfl();

		// try to keep awt.image OK
		if( dfl instanceof ImageFile){
			// A JPEG source is loaded in full first, so getAllImages has images to return.
			if( dfl instanceof JPegDataFile)
				((JPegDataFile)dfl).load( (DataFileListener)null);

			this.images = ((ImageFile)dfl).getAllImages();
			if( this.images != null){
				setPrefersTrueColor( true);
				setPreserveColors( true);
			}
		}

		dimension[0]=dfl.dimension[0];
		dimension[1]=dfl.dimension[1];
		dimension[2]=dfl.dimension[2];

		// Raw pixel data is copied only when the source has no images, so a DicomFile holds one
		// form or the other.
		if( this.images == null)
			this.data = dfl.getData();

		this.overlayData = dfl.getOverlayData();

		if( this.data != null || this.images != null){
			// Marking the file complete when images or data are present stops it from reloading
			// from path.
			dataComplete=true; // so it doesn't reload itself!!
			percentLoaded=100;
		}
	}

	//*** FILE CONSTRUCTION ***//

	public DicomFile (String filePath)
	throws IOException, Exception {
		this( filePath, false, false);
	}

	/**
	 * @param KeepIOD boolean should we keep IOD after data file instantiated?
	 * @param path String Dicom file absolute path
	 */
	public DicomFile( boolean KeepIOD, String path) throws IOException, Exception {
		super( null);
		fromFile( path, false, false, null, KeepIOD, null);
	}

	public DicomFile( String filePath, String user, String pw)
	throws IOException, Exception {
		super( null, user, pw);
		fromFile( filePath, false, false, null, null);
	}

	public DicomFile( String filePath, boolean keepSop)
	throws IOException, Exception {
		this( filePath, keepSop, false);
	}

	public DicomFile( String filePath, boolean keepSop, boolean parseOnly)
	throws IOException, Exception {
		this( filePath, keepSop, parseOnly, null, null);
	}

	public DicomFile( String filePath, boolean keepSop, boolean parseOnly, String charset)
	throws IOException, Exception {
		this( filePath, keepSop, parseOnly, null, charset);
	}

	public DicomFile( String filePath, boolean keepSop, boolean parseOnly, DataFileListener dfl)
	throws IOException, Exception {
		this( filePath, keepSop, parseOnly, dfl, null);
	}

	/**
	* @param filePath the absolute path to the Dicom file, or an ftp:// reference
	* @param keepSop whether to store the sop in memory upon file load
	* @param parseOnly passed on to makeIOD
	* @param dfl the DataFileListener who can respond to data file updates
	* @param charset the character set to use when reading the file
	* Reads the file into a byte array and makes an IOD from it.
	*/
	public DicomFile (String filePath, boolean keepSop, boolean parseOnly, DataFileListener dfl, String charset)
	throws IOException, Exception {
		super( null);
		fromFile( filePath, keepSop, parseOnly, dfl, charset);
	}

	/**
	 * This constructor ignores the header and leaves every field at its default.
	 */
	public DicomFile( Hdr header) {}

	/**
	 * @semi-private call just used in constructor above
	 */
	private void fromFile( String path, boolean keepSop, boolean parseOnly, DataFileListener dfl, String charset)
	throws IOException {
		fromFile( path, keepSop, parseOnly, dfl, false, charset);
	}

	/**
	 * @semi-private call used by the file constructors
	 */
	private void fromFile( String path, boolean keepSop, boolean parseOnly, DataFileListener dfl, boolean KeepIOD, String charset)
	throws IOException {

		this.path = path;
		setCharset( charset);
		this.loadListener = dfl;
		this.keepIOD = KeepIOD;

		if ( this.path.startsWith( "ftp://") ) {
			try {
				String fileName = openFTPConnection( this.path);
				sop = getFTPConnection().get( fileName);
				closeConnection( null);
			} catch (Exception e) {
				throw new IOException( "DicomFile ftp read:" +e);
			}
        } else {

			// strip "file:" URL prefixes
			if( this.path.startsWith( "file:/"))
				this.path = this.path.substring( 6);
			else if( this.path.startsWith( "file:"))
				this.path = this.path.substring( 5);

			File file = new File( this.path);
			this.path = file.getPath();

			try {
				instanceTime = file.lastModified();
			}
			catch (Exception e)  { }

			// didn't have an ftp sop, read it from disk, uncompressing along the way if necessary
			RandomAccessFile raf = new RandomAccessFile( this.path,"r");
			InputStream zcis=null;

			// For .gz and .Z files, the compressed length from raf.length() is passed on as a size
			// hint, not the inflated size.
			if( this.path.endsWith( ".gz") || this.path.endsWith( ".gz.edited")) {
				zcis = new GZIPInputStream( new FileInputStream( raf.getFD()));
				sop = uncompressIOD( zcis, dfl, (int)raf.length(), this);
				try{ zcis.close();}catch(Exception e){}

			}else if( this.path.endsWith( ".z") || this.path.endsWith( ".Z")) {
				zcis = new ZCatInputStream( new FileInputStream( raf.getFD()));
				sop = uncompressIOD( zcis, dfl, (int)raf.length(), this);
				try{ zcis.close();}catch(Exception e){}
			} else {
				// hopefully straight dicom
				sop = new byte[(int)raf.length()];

				if( dfl == null) {
					raf.readFully( sop);

				} else {
					// do it in chunks to update the progress bar
					int done = 0;
					// The progress path reads in chunks of at most 32768 bytes. Reading stops
					// early with an IOException if the file hits EOF.
					int chunkSize = 32768;
					
					while ( done < sop.length) {
						int avail = sop.length - done;
						if ( chunkSize > avail) {
							chunkSize = avail;
                        }
						int howMuchDidWeRead = raf.read( sop, done, chunkSize);
						if ( howMuchDidWeRead < 0) {
							throw new IOException( "DicomFile: EOF at "+done+" from "+sop.length+" file:"+this.path);
                        }
						done += howMuchDidWeRead;
						// Reading the file counts for 0 to 90 percent of the progress. Parsing
						// then reports 92, 96 and 100. For example, 65536 of 131072 bytes done
						// gives (65536*90)/131072 = 45.
						dfl.dataUpdate( new DataFileEvent( this, sop, (done*90)/sop.length, 0));
					}
				}
			}
			raf.close();
		}

		// Files under 16 bytes are rejected before any CRI or IOD parsing is tried, so those steps
		// can index the first bytes without further length checks.
		if( sop.length < 16)
			throw new IOException( "DicomFile is too short["+sop.length+"]"+this.path);

		if(dfl != null)
			dfl.dataUpdate( new DataFileEvent( this, sop, 92, 0));

		// CRI format for compression: header line, encoded gzip data
		try {
			// A CRI file is recognised only by its exact file name, ignoring case. Its body
			// follows the first newline, is decoded with Encoding, and is then gunzipped. Any
			// failure here is caught and printed, and sop keeps its earlier bytes.
			if( new File( this.path).getName().equalsIgnoreCase( "criDmoiD")) {
				int o=0;
				while( sop[o++] != '\n');
				byte[] tmp = new byte[ sop.length-o ];
				System.arraycopy( sop, o, tmp, 0, tmp.length);
				sop = Encoding.decode( tmp, tmp.length);
	
				ByteArrayInputStream is = new ByteArrayInputStream( sop);
				GZIPInputStream gis = new GZIPInputStream( is);
				Vector tmpv = new Vector();
	
				try {
					// The gzip stream is read in 1024-byte blocks until read returns zero or less.
					// A short final block is trimmed to its real length, so the blocks added
					// together give the exact inflated size.
					while( true) {
						tmp = new byte[1024];
						int s = gis.read( tmp, 0, tmp.length);
						if( s > 0) {
							if( s != tmp.length) {
								byte[] part = new byte[s];
								System.arraycopy( tmp, 0, part, 0, s);
								tmp = part;
							}
							tmpv.addElement( tmp);
						} else
							break;
					}
				} catch( Exception e) {
	
				}
	
				try{ gis.close();}catch(Exception e){}
	
				int len = 0;
				for( int i=0; i<tmpv.size(); i++)
					len += ((byte[])tmpv.elementAt( i)).length;
	
				// The blocks are joined in the order they were read. For example, blocks of 1024,
				// 1024 and 300 bytes give a 2348-byte sop.
				sop = new byte[ len];
				len = 0;
				for( int i=0; i<tmpv.size(); i++) {
					tmp = (byte[])tmpv.elementAt( i);
					System.arraycopy( tmp, 0, sop, len, tmp.length);
					len += tmp.length;
				}
			}
		} catch( Exception e) {
			System.out.println( "Not Cridmoid file: "+e);
		}


		// makeIOD must run before updateFromIOD, because the attributes are read from the IOD it
		// builds. The sop array is dropped only after both steps, unless keepSop was asked for.
		makeIOD( sop, parseOnly);

		if( dfl != null)
			dfl.dataUpdate( new DataFileEvent( this, sop, 96, 0));

		if( !keepSop) sop = null; // let go - no longer required
		updateFromIOD();

		// clean up birth date and sex for ACR NEMA scans:
		if (isAcrNema()) {
			String dateOfBirth = getString("[0x0010][0x0030]");
			if (dateOfBirth != null && dateOfBirth.trim().length() > 0 && !NCaseUI.isNormalizedDate(dateOfBirth)) {
				String dateOfBirth2 = NCaseUI.getNormalizedDate(dateOfBirth, null);
				if ( !NCaseUI.isNormalizedDate(dateOfBirth2)) {
					NCaseUI.trace("DicomFile", "fromFile acr nema dob="+dateOfBirth2, 3);
				} else {
					put("[0x0010][0x0030]",dateOfBirth2);
				}
			}
			String gender = getString("[0x0010][0x0040]");
			if (gender != null && gender.trim().length() > 1) {
				put("[0x0010][0x0040]", gender.substring(0,1).toUpperCase( NCaseUI.getSystemLocale()));
			}
		}

		// release the IOD unless asked to keep it
		if (!keepIOD) disposeIOD();

		// update listener that this file is read OK.
		if( dfl != null)
			dfl.dataUpdate( new DataFileEvent( this, sop, 100, 0));
	}

	/**
	 * @param sop a byte array representation of an Iod "Serialized Object"
	 * @throws IOException  invalid file
	 */
	public DicomFile( byte[] sop)
	throws IOException{
		this( sop, false);
	}

	/**
	 * @param sop a byte array representation of an Iod "Serialized Object"
	 * @param compressed is the specified 'sop' (raw zipped file) to be unzipped or no?
	 * @throws IOException  invalid file
	 */
	public DicomFile( byte[] sop, boolean compressed)
	throws IOException{

		if( compressed){
			try  {
				GZIPInputStream zcis = new GZIPInputStream( new ByteArrayInputStream( sop) );
				sop = uncompressIOD( zcis, null, sop.length, this);
				try { zcis.close(); } catch( Exception e) { };	
			}
			catch (IOException e) {
				// data that is not gzipped is used as it is
				if ( e.toString().indexOf( "Not in GZIP format") < 0) throw e;
			}
		}

		makeIOD( sop, false);
		updateFromIOD();
	}

	//*** CONSTRUCTORS FOR 'EMPTY' DICOM FILES ***//

    /**
     * Construct empty DICOM
     */
    public DicomFile() {
	type = 0;
    }


    /**
     * create an empty greyscale dicom (phantom)
     */
    public DicomFile( int width, int height) {
		this( width, height, 1);
    }

    /**
     * 3D phantom construct
     */
    public DicomFile( int width, int height, int noPlanes) {
		type = 0;
		dimension[0] = width;
		dimension[1] = height;
		dimension[2] = noPlanes;
		putInteger( "dimension", width, 0);
		putInteger( "dimension", height, 1);
		putInteger( "dimension", noPlanes, 2);
		int size = width * height * noPlanes;
		// Pixel data is allocated only when the size is positive. The int product can overflow for
		// very large dimensions.
		if ( size > 0) {
			data = new short[size];
        }
		dataComplete = true;
		percentLoaded=100;
    }
	
	public void readHdr( String filePath)
	throws Exception{
		readHdr( filePath, null);
	}
	
	/**
	 * read DICOM header from file
	 * @param	filePath is filepath to file with Hdr information
	 */
	public void readHdr( String filePath,Hdr source)
	throws Exception{
		super.readHdr( filePath);
	}

	public void dontKeepIOD() {
		keepIOD=false;
		disposeIOD();
	}

	
  /**
   * Returns the offset of the first byte after the group 0x0002 meta header, which is where the
   * IOD starts. It also sets explicitVR and bigEndian, and may set jpg, mpg, runLengthEncoded and
   * sdcFormat, from the transfer syntax. A file without meta tags returns 0.
   */
  public int getPart10Length(byte[] data, boolean verbose) throws IOException {
    // returns first byte on the IOD
    explicitVR = false;
    bigEndian = false;
    int offset = 0;
    int grouplen = -1;
    boolean foundMarker = false;
    try {
      // check for DICM at offset 0x80 (Part 10 compliant)
      if(new String(data,128,4).equalsIgnoreCase("DICM")) {
	// Skip the 128-byte preamble and the 4-byte "DICM" marker: 128 + 4 = 132.
	offset += 132;
	foundMarker = true;
      } else if(data[2] == 0 && data[3] == 0) {
	// check for non part 10 Explicit VR
	if("UL".equals(new String(data,4,2))) {
	  NCaseUI.trace("DicomFile","getPart10Length - non part 10 and probably Explicit VR",3);
	  explicitVR = true;
	} else if(data[0] == 0 && data[1] == 8 && data[4] == 0 && 
		  data[5] == 0 && data[6] == 0 && data[7] == 4) {
	  // check for non part 10 Big Endian
	  NCaseUI.trace("DicomFile","getPart10Length - non part 10 and probably Big Endian",3);
	  // Non-Part 10 big endian data is byte-swapped in place here with implicit lengths, so the
	  // parser below reads it as little endian.
	  reverseTagsAndLengths(data,offset,false);
	  bigEndian = true;
	}
      }
      boolean reading = true;
      boolean explicitGrp2 = true;
      while(reading) {
	String tag = MessageItem.tagToString(data,offset);
	// Padding elements are skipped by their own length and never end the meta group.
	if(tag.equals("[0xfffc][0xfffc]")) {
	  String encoding = new String(data,offset+4,2);
	  int len;
	  if(DicomDict.hasExtendedLength(encoding)) {
	    len = MessageItem.getTagIntValue(data,offset+8);
	    offset += 12;
	  } else {
	    len = MessageItem.getTagShortValue(data,offset+6);
	    offset += 8;
	  }
	  if(verbose) {
	    NCaseUI.trace("DicomFile","getPart10Length padding="+tag+"["+encoding+"]="+len,99);
	  }
	  offset += len;
	  continue;
	} 
	// A group that reads as 0x0200 is 0x0002 with its bytes swapped. The tag string is rebuilt
	// with the element bytes exchanged; for example "[0x0200][0x1000]" becomes "[0x0002][0x0010]".
	// The data from here on is then swapped in place.
	if(tag.startsWith("[0x0200]")) {
	  NCaseUI.trace("DicomFile","getPart10Length-probably wrong Endian file Tags appear to have reverse coding",3);
	  tag = "[0x0002][0x"+tag.substring(13,15)+tag.substring(11,13)+"]";
	  reverseTagsAndLengths(data,offset);
	}
	if(!tag.startsWith("[0x0002]")) {
	  if(!foundMarker && offset != 0) {
	    NCaseUI.trace("DicomFile","getPart10Length found meta data with no DICM <"+
			    offset+" bytes> stop at "+tag,3);
	  } else {
	    if(verbose) {
	      NCaseUI.trace("DicomFile","getPart10Length stop at "+tag,99);
	    }
	  }
	  // These groups are common first dataset groups (0x0008, 0x0010, and so on) with swapped
	  // bytes. The dataset is reversed in place so it decodes as little endian.
	  if(tag.startsWith("[0x0800][0x") ||
	     tag.startsWith("[0x1000][0x") ||
	     tag.startsWith("[0x1800][0x") ||
	     tag.startsWith("[0x2000][0x") ||
	     tag.startsWith("[0x2800][0x") ||
	     tag.startsWith("[0x3200][0x") ||
	     tag.startsWith("[0x3800][0x")) {
	    if(!bigEndian) { 
	      NCaseUI.trace("DicomFile","getPart10Length-probably erroneous file Tags appear to have reverse coding",3); 
	    }
	    reverseTagsAndLengths(data,offset);
	  } else if(tag.startsWith("[0x0004][0x") ||
		    tag.startsWith("[0x0007][0x") ||
		    tag.startsWith("[0x0008][0x") ||
		    tag.startsWith("[0x0010][0x") ||
		    tag.startsWith("[0x0018][0x") ||
		    tag.startsWith("[0x0020][0x") ||
		    tag.startsWith("[0x0028][0x") ||
		    tag.startsWith("[0x0032][0x") ||
		    tag.startsWith("[0x0038][0x")) {
	    if(bigEndian) { 
	      NCaseUI.trace("DicomFile","getPart10Length-probably erroneous file BigEndian Tags appear to have reverse coding",3); 
	    }
	  } else {
	    NCaseUI.trace("DicomFile","getPart10Length-Unexpected first non-meta tag="+tag,3);
	  }
	  // The first tag outside group 0x0002 ends the meta header, and offset is left pointing at
	  // that tag.
	  break;
	}
	// In implicit VR, bytes 4 and 5 are the low half of a 4-byte length. For the group length
	// element that value is 4, not two VR letters, so it marks an implicit meta group.
	if("[0x0002][0x0000]".equals(tag) &&
	   MessageItem.getTagShortValue(data,offset+4) == 4) {
	  NCaseUI.trace("DicomFile","getPart10Length non explicit VR metafile!",3);
	  explicitGrp2 = false;
	}
	String encoding;
	int len;
	if(explicitGrp2) {
	  if(DicomDict.isLegalVR(new String(data,offset+4,2))) {
	    encoding = new String(data,offset+4,2);
	    len = MessageItem.getTagShortValue(data,offset+6);
	    offset += 8;
	    // OB, SQ and similar VRs have 2 reserved bytes, then a 4-byte length. The header is 12
	    // bytes in total.
	    if(DicomDict.hasExtendedLength(encoding)) {
	      len = MessageItem.getTagIntValue(data,offset);
	      offset += 4;
	    }
	    if(verbose) {
	      NCaseUI.trace("DicomFile","getPart10Length check "+tag+" encoding="+encoding+" len="+len,99);
	    }
	  } else {
	    NCaseUI.trace("DicomFile","getPart10Length non explicit! <"+tag+">",3);
	    explicitGrp2 = false;
	    encoding = DicomDict.getDicomType(tag);
	    len = MessageItem.getTagIntValue(data,offset+4);
	    offset += 8;
	  }
	} else {
	  encoding = DicomDict.getDicomType(tag);
	  len = MessageItem.getTagIntValue(data,offset+4);
	  offset += 8;
	}
	if("[0x0002][0x0000]".equals(tag)) {
	  if(len != 4) {
	    throw new IOException("DicomFile: Unexpected group 2 length VR");
	  }
	  grouplen = MessageItem.getTagIntValue(data,offset);
	  if(verbose) {
	    NCaseUI.trace("DicomFile","getPart10Length Grp 2 size="+grouplen,99);
	  }
	} else if("[0x0002][0x0002]".equals(tag)) {
	  String sopclass = new String(data,offset,len).trim();
	  if(verbose) {
	    NCaseUI.trace("DicomFile","getPart10Length Meta sop class="+sopclass+"/"+encoding,99);
	  }
	} else if("[0x0002][0x0010]".equals(tag)) {
	  String syntax = new String(data,offset,len).trim();
	  if(verbose) {
	    NCaseUI.trace("DicomFile","getPart10Length syntax="+syntax+"/"+encoding,99);
	  }
	  // Only the transfer syntax decides the encoding of the dataset. An unknown syntax falls back
	  // to implicit little endian.
	  if(syntax.equals("1.2.840.10008.1.2.1")) {
	    explicitVR = true;
	    if(verbose) {
	      NCaseUI.trace("DicomFile","Little Endian Explicit",99);
	    }
	  } else if(syntax.equals("1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2")) {
	    explicitVR = true;
	    if(verbose) {
	      NCaseUI.trace("DicomFile","Encrypted Transfer Syntax",99);
	    }
	  } else if(syntax.equals("1.2.840.10008.1.2.2")) {
	    explicitVR = true;
	    bigEndian = true;
	    if(verbose) {
	      NCaseUI.trace("DicomFile","Big Endian Explicit",99);
	    }
	  } else if(syntax.equals("1.2.840.10008.1.2.5")) {
	    runLengthEncoded = true;
	    explicitVR = true;
	    if(verbose) {
	      NCaseUI.trace("DicomFile","Run Length Encoded",99);
	    }
	  } else if(syntax.equals("1.2.840.113619.5.2")) {
	    explicitVR = false;
	    bigEndian = false;
	    sdcFormat = true;
	  } else if(syntax.equals("1.2.840.10008.1.2.4.100")) {
	    // mpeg transfer Syntax 
	    explicitVR = true;
	    bigEndian = false;
	    mpg = true;
	    transferSyntax = "1.2.840.10008.1.2.4.100";
	  } else if(syntax.startsWith("1.2.840.10008.1.2.4.")) {
	    explicitVR = true;
	    jpg = true;
	  } else if(!syntax.equals("1.2.840.10008.1.2")) { 
	    // Note that Implicit Little Endian is the default
	    NCaseUI.trace("DicomFile","getPart10Length - unknown Transfer Syntax <"+syntax+">",3);
	    explicitVR = false;
	    bigEndian = false;
	  }
	}
	offset += len;
      }
    } catch(Exception e7) {
    }
    if(grouplen >= 0) {
      // The meta group starts at 132. Its group length element takes 12 bytes: 4 for the tag, 2
      // for the VR, 2 for the length and 4 for the value, so 132 + 12 = 144. The group length
      // counts the bytes after that element, so a consistent header ends at grouplen + 144.
      if((offset != grouplen + 144)) {
	NCaseUI.trace("DicomFile","getPart10Length found inconsistent [0x0002][0x0000]="+
			grouplen+" /found = "+(offset-144),3);
      }
    }
    return offset;
  }

  public int getOriginalHiBit() {
    return originalHiBit;
  }
    
  protected void reverseTagsAndLengths(byte[] data, int offset) {
    reverseTagsAndLengths(data,offset,data.length-offset,true);
  }
    
  protected void reverseTagsAndLengths(byte[] data, int offset, boolean explicit) {
    reverseTagsAndLengths(data,offset,data.length-offset,explicit);
  }
    
  /**
   * Swaps tag, length and item bytes in place from offset for max bytes. Value bytes are left as
   * they are, except inside sequences, which are walked recursively. Explicit VR letters are kept
   * because they are single bytes.
   */
  protected void reverseTagsAndLengths(byte[] data, int offset, int max, boolean explicit) {
    byte tmp;
    try {
      int limit = offset + max;
      while(offset < limit) {
	// copy lsb/msb (Group)
	tmp = data[offset];
	data[offset] = data[offset+1];
	data[offset+1] = tmp;
	// copy lsb/msb (Element)
	tmp = data[offset+2];
	data[offset+2] = data[offset+3];
	data[offset+3] = tmp;
	String tag = MessageItem.tagToString(data,offset);
	// Item and delimiter tags carry only a 4-byte length and no VR.
	if(tag.equals("[0xfffe][0xe000]") ||
	   tag.equals("[0xfffe][0xe00d]") ||
	   tag.equals("[0xfffe][0xe0dd]")) {
	  offset += 4;
	  // copy lsb/msb
	  tmp = data[offset];
	  data[offset] = data[offset+3];
	  data[offset+3] = tmp;
	  tmp = data[offset+1];
	  data[offset+1] = data[offset+2];
	  data[offset+2] = tmp;
	  MessageItem.getTagIntValue(data,offset);
	  offset += 4;
	} else {
	  String encoding;
	  int len = 0;
	  if(explicit) {
	    encoding = new String(data,offset+4,2);
	    tmp = data[offset+6];
	    data[offset+6] = data[offset+7];
	    data[offset+7] = tmp;
	    len = MessageItem.getTagShortValue(data,offset+6);
	    offset += 8;
	    if(DicomDict.hasExtendedLength(encoding)) {
	      tmp = data[offset];
	      data[offset] = data[offset+3];
	      data[offset+3] = tmp;
	      tmp = data[offset+1];
	      data[offset+1] = data[offset+2];
	      data[offset+2] = tmp;
	      len = MessageItem.getTagIntValue(data,offset);
	      offset += 4;
	    }
	  } else {
	    // reorder implicit VR
	    offset += 4;
	    // copy lsb/msb
	    tmp = data[offset];
	    data[offset] = data[offset+3];
	    data[offset+3] = tmp;
	    tmp = data[offset+1];
	    data[offset+1] = data[offset+2];
	    data[offset+2] = tmp;
	    len = MessageItem.getTagIntValue(data,offset);
	    offset += 4;
	    encoding = DicomDict.getDicomType(tag);
	  }
	  // A length of -1 (0xFFFFFFFF) is undefined. The span runs to the sequence delimiter plus its
	  // 8 bytes, or to the end of the data if no delimiter is found.
	  if(len < 0) {
	    if(!"SQ".equals(encoding)) {
	      NCaseUI.trace("DicomFile","reverseTagsAndLengths => "+tag+
			      " enc="+encoding+" len="+len+"<Not a Sequence and -ve Length>",3); 
	    }
	    // undefined length: search for the sequence delimiter
	    int end = findNextErroneousOccurence(data,offset,"[0xfffe][0xe0dd]");
	    if(end >= 0) {
	      len = end - offset + 8;
	    } else {
	      // not found use end of sequence data (file end)
	      len = data.length - offset;
	    }
	  }
	  if("SQ".equals(encoding)) {
	    reverseTagsAndLengths(data,offset,len,explicit);
	  }
	  offset += len;
	}
      }
    } catch(Exception e9) {
    }
  }
    
  /**
   * Reads tags and lengths as big endian through a scratch copy, so the data itself is not
   * changed. Returns the offset of endTag, or -1. Nested undefined lengths are skipped
   * recursively, so an inner delimiter does not match the outer one.
   */
  private int findNextErroneousOccurence(byte[] data,int offset,String endTag) {
    // looks for a tag that is possibly ill formed
    while(offset < data.length) {
      byte[] rdata = new byte[4];
      rdata[0] = data[offset+1];
      rdata[1] = data[offset];
      rdata[2] = data[offset+3];
      rdata[3] = data[offset+2];
      String tag = MessageItem.tagToString(rdata,0);
      if(tag.equals(endTag)) {
	return offset;
      } else if(tag.equals("[0xfffe][0xe000]") ||
		tag.equals("[0xfffe][0xe00d]")) {
	// Item and item delimiter headers are 8 bytes. The item contents are walked as elements.
	offset += 8;
      } else {
	int len = 0;
	String encoding = new String(data,offset+4,2);
	rdata[0] = data[offset+7];
	rdata[1] = data[offset+6];
	len = MessageItem.getTagShortValue(rdata,0);
	offset += 8;
	if(DicomDict.hasExtendedLength(encoding)) {
	  rdata[0] = data[offset+3];
	  rdata[1] = data[offset+2];
	  rdata[2] = data[offset+1];
	  rdata[3] = data[offset];
	  len = MessageItem.getTagIntValue(rdata,0);
	  offset += 4;
	}
	if(len == -1) {
	  int end = findNextErroneousOccurence(data,offset,"[0xfffe][0xe0dd]");
	  if(end >= 0) {
	    len = end - offset + 8;
	  } else {
	    // not found use end of sequence data
	    len = data.length - offset;
	  }
	}
	offset += len;
      }
    }
    return -1;
  }
	
  protected void makeIOD(byte[] data, boolean verbose) throws IOException {
    makeIOD(data,verbose,true);
  }

  protected void makeIOD(byte[] data, boolean verbose, boolean strict) throws IOException {
    int offset = getPart10Length(data,verbose);
    try {
      IOD = new MessageItem(explicitVR,bigEndian);
      IOD.setCharSet(getCharsets());
      IOD.setInstanceDate(instanceTime);
      IOD.setDontWriteEmptySequences(dontWriteEmptySequences);
      // NM and PT datasets are built with undefined sequence lengths, and so is any dataset when
      // forceUnlimitedSequences is set.
      IOD.setUnlimitedSQLengths("NM".equals(getModalityName()) ||
				"PT".equals(getModalityName()) ||
				forceUnlimitedSequences);
      if(verbose) { System.out.println("DicomFile makeIOD using charset = "+getCharsets()); }
      IOD.init(data,offset,explicitVR,bigEndian,verbose,strict);
    } catch(ArrayIndexOutOfBoundsException e10) {
      throw new IOException("DicomFile: "+e10);
    }
  }

  /**
   * Patient name and id are blanked or removed first, then filled from hdr at the end, so the hdr
   * values are the ones kept.
   */
  public void anonymize(Hdr hdr) {
    // remove patient names
    put("[0x0010][0x0010]","");
    remove("[0x0010][0x0010].raw");
    remove("[0x0010][0x1001]");
    remove("[0x0010][0x1001].raw");
    remove("[0x0032][0x1032]");
    remove("[0x0032][0x1032].raw");

    remove("[0x0008][0x0090]");
    remove("[0x0008][0x0090].raw");

    remove("[0x0008][0x1050]");
    remove("[0x0008][0x1050].raw");
    remove("[0x0008][0x1060]");
    remove("[0x0008][0x1060].raw");

    remove("[0x0008][0x1048]");
    remove("[0x0008][0x1048].raw");
    remove("[0x0008][0x1070]");
    remove("[0x0008][0x1070].raw");

    remove("[0x3006][0x00a6]");
    remove("[0x0040][0x0006]");

    remove("[0x0010][0x0030]");
    remove("[0x0010][0x0032]");
    remove("[0x0010][0x4000]");
    remove("[0x0010][0x2180]");
    remove("[0x0010][0x2160]");
    remove("[0x0010][0x21c0]");
    remove("[0x0010][0x21b0]");
    remove("[0x0010][0x1040]");
    remove("[0x0010][0x1010]");
    remove("[0x0010][0x1020]");
    remove("[0x0010][0x1030]");
    remove("[0x0010][0x1000]");

    // drop private (odd group) tags and keys that are not tags
    for(Enumeration e = keys();e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      try {
	// Characters 3 to 6 of "[0xgggg]..." are the group in hex. Odd groups are private. Keys that
	// do not parse as tags throw and are removed too.
	if((Integer.parseInt(name.substring(3,7),16) & 1) == 1) {
	  remove(name);
	}
      } catch(Exception ge) {
	remove(name);
      }
    }
    // blank institution and station
    put("[0x0008][0x0080]","");
    put("[0x0008][0x0081]","");
    put("[0x0008][0x1010]","");

    String name = hdr.getString("name");
    if(name != null) {
      put("[0x0010][0x0010]",name);
    }
    String id = hdr.getString("patient id");
    if(id != null) {
      put("[0x0010][0x0020]",id);
    }
  }
	
  public void addPart10MetaTags(boolean explicitSyntax, boolean bigEndianSyntax) {
    byte[] data = new byte[2];
    // File Meta Information Version is the two bytes 0x00 0x01.
    data[1] = 1;
    IOD.putValue("[0x0002][0x0001]",data);
    IOD.addString("[0x0002][0x0002]",getSopClass());
    IOD.addString("[0x0002][0x0003]",DicomDict.uniqueInstanceID(this));
    String syntax = "1.2.840.10008.1.2";
    // A JPEG syntax already on the file is kept unless true color output is preferred. Otherwise
    // the syntax follows the explicit and endian flags, and the default is implicit little endian.
    if(!getPrefersTrueColor() &&
       transferSyntax != null && transferSyntax.startsWith("1.2.840.10008.1.2.4.")) {
      explicitSyntax = false;
      bigEndianSyntax = false;
      syntax = transferSyntax;
    } else if(explicitSyntax) {
      if(bigEndianSyntax) {
	syntax = "1.2.840.10008.1.2.2";
      } else {
	syntax = "1.2.840.10008.1.2.1";
      }
    }
    IOD.addString("[0x0002][0x0010]",syntax);
    IOD.addString("[0x0002][0x0012]",DicomDict.getCompanyUID()+"."+NCaseUI.getVersion());
    IOD.addString("[0x0002][0x0013]",NCaseUI.getVersionId());
  }

  public void removePart10MetaTags() {
    IOD.deleteGroup("[0x0002]");
  }

  public void updateIOD(Hdr hdr) throws IOException {
    updateIOD(hdr,true);
  }

  public void updateIOD(Hdr hdr, boolean fixNeeded) throws IOException {
    IOD = new MessageItem();
    IOD.setCharSet(getCharsets());
    IOD.setInstanceDate(instanceTime);
    Enumeration ee = keys();
    Enumeration ev = elements();
    // Keys and values are read from two separate enumerations, so this relies on both returning
    // entries in the same order.
    while(ee.hasMoreElements()) {
      String key = (String) ee.nextElement();
      Object value = ev.nextElement();
      // Only tag keys of the exact "[0xgggg][0xeeee]" form, 16 characters long, are written. Keys
      // such as "....raw" are skipped here.
      if((!key.startsWith("[0x")) || key.length() != 16) {
	continue;
      }
      // Group lengths other than the meta group's are left out and not carried over from the old
      // values.
      if(key.endsWith("[0x0000]") && !key.equals("[0x0002][0x0000]")) {
	// don't put group lengths in values to be updated
	continue;
      }
      if(DicomDict.isString(key) && value instanceof String) {
	if(DicomDict.isName(key)) {
	  // A stored raw name keeps its original encoded bytes in preference to the plain string.
	  Object but = get(key+".raw");
	  if(but != null) {
	    IOD.putValue(key,((DicomName) but).getEncoding());
	  } else {
	    IOD.addString(key,(String) value);
	  }
	} else if(DicomDict.isDate(key)) {
	  IOD.addString(key,NCaseUI.getNormalizedDate((String) value,null));
	} else if(DicomDict.isTime(key)) {
	  IOD.addString(key,NCaseUI.getNormalizedTime((String) value));
	} else {
	  IOD.addString(key,(String) value);
	}
      } else if(value instanceof String) {
	String encoding = DicomDict.getDicomType(key);
	String val = (String) value;
	if("US".equals(encoding) || "SS".equals(encoding)) {
	  try {
	    byte[] alpha = getShortArray(val);
	    IOD.putValue(key,alpha);
	  } catch(Exception nfe1) {
	    nfe1.printStackTrace();
	  }
	} else if("UL".equals(encoding) || "SL".equals(encoding)) {
	  try {
	    int alpha = intValueOf(val);
	    IOD.addInt(key,alpha);
	  } catch(Exception nfe4) {
	    nfe4.printStackTrace();
	  }
	} else if("FD".equals(encoding)) {
	  try {
	    byte[] alpha = doubleValueOf(val);
	    IOD.addDouble(key,alpha);
	  } catch(Exception nfe5) {
	    nfe5.printStackTrace();
	  }
	} else if("FL".equals(encoding)) {
	  try {
	    byte[] alpha = floatValueOf(val);
	    IOD.addFloat(key,alpha);
	  } catch(Exception nfe6) {
	    nfe6.printStackTrace();
	  }
	} else if("AT".equals(encoding)) {
	  IOD.addAttributeTags(key,val);
	}
      } else if(value instanceof byte[]) {
	IOD.putValue(key,value);
      }
    }
    // fixIOD runs only after every value has been added.
    if(fixNeeded) {
      fixIOD(hdr);
    }
  }

    /**
     *fill in fields of Dicom object
     *get the data from existing fields and from passed hdr
     *(which should only contain general information about the study).
     * and image data in data field
     */
    public void fixIOD(Hdr hdr)throws IOException
    {
        boolean fix = false;
        if(isAcrNema())
        {
            
        }
        String modality = getString("[0x0008][0x0060]");
        if(modality == null) {
            if(hdr != null)
                modality = hdr.getString("[0x0008][0x0060]", hdr.getString("modality", "NM"));
            if(modality == null) 
                modality = "NM";
        }
        IOD.addString("[0x0008][0x0060]", modality);
        IOD.setDontWriteEmptySequences(dontWriteEmptySequences);
        // Sequence lengths are written as unlimited for NM and PT, or when forceUnlimitedSequences
        // is set. This must be set before any sequence is put into IOD.
        IOD.setUnlimitedSQLengths("NM".equals(modality) ||
            "PT".equals(modality) ||
            forceUnlimitedSequences);
        // The SOP class falls back to the one mapped from the modality, so modality has to be
        // settled first. If no class is found, the element is skipped and sopUid stays null.
        String sopUid = getString("[0x0008][0x0016]");
        if(sopUid == null)
        {
            if(hdr != null) {
                sopUid = hdr.getString("[0x0008][0x0016]");
            }
            if(sopUid == null)
                sopUid = DicomUID.getSOPClassForModality(modality);
        }
        if(sopUid != null)
            IOD.addIdentifier("[0x0008][0x0016]", sopUid);
        // An instance UID is generated only when the field is absent, so the value stays stable
        // across calls once it has been stored.
        String instUid = getString("[0x0008][0x0018]",
            DicomDict.uniqueInstanceID(this));
        IOD.addIdentifier("[0x0008][0x0018]", instUid);

        if(sopIncludesImage(sopUid))
        {
            String sopImgType = getString("[0x0008][0x0008]");
            if(sopImgType != null) {
                // A '/' separator is turned into the backslash that splits multi-valued strings.
                // For example, "ORIGINAL/PRIMARY" becomes "ORIGINAL\PRIMARY". A '/' in position 0
                // is left alone.
                if(sopImgType.indexOf("/") > 0)
                    sopImgType = sopImgType.replace('/', '\\');
                IOD.addString("[0x0008][0x0008]", sopImgType);
            } else {

                 sopImgType = "ORIGINAL\\PRIMARY";
                 String slicedef = null;
                 // A frame-increment tag list is only built for these two SOP classes. For other
                 // classes, slicedef stays null and only the image type gets its suffix.
                 if("1.2.840.10008.5.1.4.1.1.20".equals(sopUid) ||
                    "1.2.840.10008.5.1.4.1.1.128".equals(sopUid))
                 {
                     slicedef = "[0x54][0x10],[0x54][0x20]";
                 }
                 // The subtype picks the image type suffix and which per-frame index vectors
                 // describe the frames. For example, subtype 3 gives "ORIGINAL\PRIMARY\GATED" plus
                 // the energy, detector, R-R and time slot tags.
                 switch(subtype)
                 {
                 case 1:
                     sopImgType += "\\DYNAMIC";
                     if(slicedef != null)
                         slicedef = "[0x54][0x10],[0x54][0x20],[0x54][0x30],[0x54][0x100]";
                     break;
                 case 3:
                     sopImgType += "\\GATED";
                     if(slicedef != null)
                         slicedef = "[0x54][0x10],[0x54][0x20],[0x54][0x60],[0x54][0x70]";
                     break;
                 case 4:
                     sopImgType += "\\TOMO";
                    if(slicedef != null)
                        slicedef = "[0x54][0x10],[0x54][0x20],[0x54][0x50],[0x54][0x90]";
                     break;
                 case 5:
                     sopImgType += "\\RECON TOMO";
                    if(slicedef != null)
                        slicedef = "[0x54][0x80]";
                     break;
                 case 8:
                     sopImgType += "\\GATED TOMO";
                     if(slicedef != null)
                         slicedef = "[0x54][0x10],[0x54][0x20],[0x54][0x50]," +
                                    "[0x54][0x60],[0x54][0x70],[0x54][0x90]";
                     break;
                 case 9:
                     sopImgType += "\\RECON GATED TOMO";
                     if(slicedef != null)
                         slicedef = "[0x54][0x60],[0x54][0x80],[0x54][0x70]";
                     break;
                 case 11:
                     sopImgType += "\\WHOLE BODY";
                     break;
                  default :
                     sopImgType += "\\STATIC";
                     break;
                 }
                 if("1.2.840.10008.5.1.4.1.1.20".equals(sopUid))
                     sopImgType += "\\EMISSION";
                 IOD.addString("[0x0008][0x0008]", sopImgType);
                 // The frame increment pointer and its vectors are only written for multi-frame
                 // data (dimension[2] > 1). Each tag in slicedef needs its matching vector and
                 // count written here. A tag with no branch below gets no vector.
                 if(slicedef != null &&  dimension[2] > 1) {
                     IOD.addAttributeTags("[0x0028][0x0009]", slicedef);
                     // Tokens are compared after trim, in the short "[0x54][..]" form used in
                     // slicedef, not the four-digit form used by IOD keys.
                     StringTokenizer stok = new StringTokenizer(slicedef, ",");
                     int ntok = stok.countTokens();
                     for(int ii=0; ii<ntok; ii++)
                     {
                         String tag = stok.nextToken().trim();
                         if("[0x54][0x20]".equals(tag)) {
                            byte[] detectorVector = getDetectorVector();
                            IOD.putValue("[0x0054][0x0020]", detectorVector);
                            IOD.addShort("[0x0054][0x0021]", getNumDetectors());
                         } else if("[0x54][0x10]".equals(tag)){
                             byte[] energyVector = getEnergyVector();
                             IOD.putValue("[0x0054][0x0010]", energyVector);
                             IOD.addShort("[0x0054][0x0011]", getNumEnergyWindows());
                          } else if("[0x54][0x70]".equals(tag)){
                             byte[] timeSlotVector = getTimeSlotVector();
                             IOD.putValue("[0x0054][0x0070]", timeSlotVector);
                             IOD.addShort("[0x0054][0x0071]", getNumPhases());
                          } else if("[0x54][0x100]".equals(tag)) {
                             byte[] timeSliceVector = getTimeSliceVector();
                             IOD.putValue("[0x0054][0x0100]", timeSliceVector);
                             // The number of time slices is the frame count itself, not a separate
                             // getter.
                             IOD.addShort("[0x0054][0x0101]", dimension[2]);
                          } else if("[0x54][0x60]".equals(tag)) {
                            byte[] rrVector = getRRVector();
                            IOD.putValue("[0x0054][0x0060]", rrVector);
                            IOD.addShort("[0x0054][0x0061]", getNumRRs());
                        } else if("[0x54][0x80]".equals(tag)) {
                            byte[] sliceVector = getSliceVector();
                            IOD.putValue("[0x0054][0x0080]", sliceVector);
                            IOD.addShort("[0x0054][0x0081]", getNumSlices());
                        }
                    }

                 } //if(slicedef != null
            }
        }

        // When the manufacturer comes from hdr, it is added to IOD here. A value from this file's
        // own fields is not re-added.
        String manufac = getString("[0x0008][0x0070]", getString("camera id"));
        if(manufac == null && hdr != null) {
            manufac = hdr.getString("[0x0008][0x0070]");
            if(manufac != null)
                IOD.addString("[0x0008][0x0070]", manufac);
        }
        if(manufac != null 
            && "1.2.840.10008.5.1.4.1.1.9".equals(sopUid)
            && "NM".equals(modality) && manufac.startsWith("GE"))
        { //remove character set element for GE
            NCaseUI.trace("DicomFile", "updateIOD remove char set for " +
                manufac + " NM curves", 3);
            // For GE NM curve objects, the specific character set element is dropped.
            IOD.deleteValue("[0x0008][0x0005]");

        }
        String station = getString("[0x0008][0x1010]");
        if(station == null && hdr != null) {
            station = hdr.getString("[0x0008][0x1010]", getString("camera id"));
        }
        if(station != null)
            IOD.addString("[0x0008][0x1010]", station);
        String inst = getString("[0x0008][0x0080]");
        if(inst == null && hdr != null) {
            inst = hdr.getString("[0x0008][0x0080]");
         }
        if(inst != null)
            IOD.addString("[0x0008][0x0080]", inst);

        String desc = getString("[0x0008][0x1030]",
            getString("study type", getString("description")));
        if(desc == null) {
            if(hdr != null)
                desc = hdr.getString("[0x0008][0x1030]");
            if(desc == null) {
                desc = getString("Exam", getString("Exam Type"));
            }
        }
        if(desc != null)
            IOD.addString("[0x0008][0x1030]", desc);
        String physician = getString("[0x0008][0x0090]", getString("physician name"));
        if(physician == null && hdr != null) {
            physician = hdr.getString("[0x0008][0x0090]");
            if(physician != null)
                IOD.addString("[0x0008][0x0090]", physician);
        }
        if(sopIncludesImage(sopUid))
        {
            String image_interpretation = getString("[0x0028][0x0004]",
                getString("element interpretation"));
            if(image_interpretation == null)
                image_interpretation = "MONOCHROME2";
            IOD.addString("[0x0028][0x0004]", image_interpretation);
            
            int iphv = 1;
            String xx = getString("[0x0028][0x0002]", getString("elements per pixel"));
            // Unparsable or missing values keep the default just above, so the header always gets
            // a number.
            try {  iphv = intValueOf(xx); } catch(Exception ex) {}
            IOD.addShort("[0x0028][0x0002]", iphv);
            if(!image_interpretation.startsWith("MONOCHROME")) 
            {
                // Planar configuration is only written for colour data. MONOCHROME1 and
                // MONOCHROME2 omit it.
                int planar_config = 0;  //0=r1,g1,b1,r2,,g2,b2 1= r1,r2,r3..g1,g2..b1,b2
                xx = getString("[0x0028][0x0006]", getString("planar configuration"));
                try {  planar_config = intValueOf(xx); } catch(Exception ex) {}
                IOD.addShort("[0x0028][0x0006]", planar_config);
            }
            int pxls = 16;
            xx = getString("[0x0028][0x0100]", getString("element bits"));
            try {  pxls = intValueOf(xx); } catch(Exception ex) {}
            IOD.addShort("[0x0028][0x0100]", pxls);

            int pxltouse =16;
            xx = getString("[0x0028][0x0101]", getString("element bits used"));
            try {  pxltouse = intValueOf(xx); } catch(Exception ex) {}
            IOD.addShort("[0x0028][0x0101]", pxltouse);
            // The high bit is derived as bits stored minus 1. For example, 12 bits used gives a
            // high bit of 11.
            IOD.addShort("[0x0028][0x0102]", pxltouse - 1);

            xx = getString("[0x0028][0x0103]", getString("element signed"));
            int sgn = 0;
            try {  sgn = intValueOf(xx); } catch(Exception ex) {}
            IOD.addShort("[0x0028][0x0103]", sgn);
            // Rescale Type defaults to "US" only when a rescale slope exists and no type is
            // present.
            if((IOD.getString("[0x0028][0x1052]") != null) &&
                (IOD.getString("[0x0028][0x1054]") == null))
                IOD.addString("[0x0028][0x1054]", "US");
            xx = getString("[0x0028][0x0030]");
            if(xx == null) {
                NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                nf.setMaximumFractionDigits(4);
                // Pixel spacing is formatted with at most 4 fraction digits and a decimal
                // point. For example, 3.3 and 3.3 give "3.3\3.3".
                xx = "" + nf.format(pixelWidth()) + "\\" + nf.format(pixelHeight());
            }
            IOD.addString("[0x0028][0x0030]", xx); 
            // Spacing between slices is only written for joined subtype-5 data.
            if(wasJoined && subtype == 5)
            {  
                double sep = sliceSeparation();
                NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                nf.setMaximumFractionDigits(4);
                xx = nf.format(sep);
                IOD.addString("[0x0018][0x0088]", xx);
            }
        }
        String siuid = getString("[0x0020][0x000e]");
        if(siuid == null) {
            if(hdr != null)
                siuid = hdr.getString("[0x0020][0x000e]");
            if(siuid == null) {
                // A newly generated series UID is also stored back into this file, so later files
                // and calls reuse it. fix records that this happened.
                siuid = DicomDict.uniqueInstanceID(this);
                this.put("[0x0020][0x000e]", siuid);
                fix = true;
            }
        }
        // siuid is never null at this point, because the block above fills it.
        IOD.addIdentifier("[0x0020][0x000e]", siuid.trim());
        
        String slabel = getString("[0x0008][0x103e]",
            getString("label"));
        if(slabel != null)
            IOD.addString("[0x0008][0x103e]", slabel);
        if(sopIncludesImage(sopUid))
        {
            // Series and instance numbers fall back to the image number and filenum.
            String someval = getString("[0x0020][0x0011]", "" + getImageNumber());
            IOD.addString("[0x0020][0x0011]", someval);
            someval = getString("[0x0020][0x0013]", "" + filenum);
            IOD.addString("[0x0020][0x0013]", someval);
        }

        String pid = getString("[0x0010][0x0020]");
        if(pid == null) {
            pid = getString(DicomDict.getAllAliases("[0x0010][0x0020]"));
            if(pid == null && hdr != null)
                pid = hdr.getString("patient id", hdr.getString("[0x0010][0x0020]"));
        }
        // The literal text "null" is treated as no patient ID.
        if(pid != null && !pid.equalsIgnoreCase("null"))
            IOD.addString("[0x0010][0x0020]", pid);
        pid = getString("[0x0008][0x0050]");
        // A blank accession number is treated as missing. If nothing is found, it is written as an
        // empty string. That empty value is also stored in hdr, so the other files of the study
        // agree.
        if(pid == null || pid.trim().length() == 0) {
            pid = getString(DicomDict.getAllAliases("[0x0008][0x0050]"));
            if(pid == null && hdr != null)
                pid = hdr.getString("accession number", hdr.getString("[0x0008][0x0050]"));
            if(pid == null) {
                pid = "";
                if(hdr != null) {
                    hdr.put("accession number", pid);
                    fix = true;
                }
            }
        }
        IOD.addString("[0x0008][0x0050]", pid);
        String adate = getString("[0x0008][0x0020]");
        if(adate == null) {
            adate = getString("date");
            if(adate == null && hdr != null)
                adate = hdr.getString("date");
            // A missing date becomes "00000000" and a missing time becomes "0000". Any other value
            // is normalized, whatever its source.
            if(adate == null)
                adate = "00000000";
            else
                adate = NCaseUI.getNormalizedDate(adate, null);
        } else {
            adate = NCaseUI.getNormalizedDate(adate, null);
        }
        IOD.addString("[0x0008][0x0020]", adate);
        adate = getString("[0x0008][0x0030]");
        if(adate == null) {
            adate = getString("time");
            if(adate == null && hdr != null)
                adate = hdr.getString("time");
            if(adate == null)
                adate = "0000";
            else
                adate = NCaseUI.getNormalizedTime(adate);
        } else {
            adate = NCaseUI.getNormalizedTime(adate);
        }
        IOD.addString("[0x0008][0x0030]", adate);
        Object aval = IOD.getValue("[0x0010][0x0010]");
        // The patient name is only filled when IOD does not have one yet. Spaces are replaced by
        // '^' only for names taken from aliases or hdr, not for values from the field itself.
        if(aval == null) {
            adate = getString("[0x0010][0x0010]");
            if(adate == null) {
                adate = getString(
                    DicomDict.getAllAliases("[0x0010][0x0010]"));
                if(adate == null && hdr != null)
                    adate = hdr.getString("name");
                if(adate == null)
                    adate = "";
                adate = adate.replace(' ', '^');  // spaces are bad
            }
            IOD.addString("[0x0010][0x0010]", adate);
        }
        adate = getString("[0x0010][0x0030]");
        if(adate == null) {
            adate = getString("dob");
            if(adate == null && hdr != null)
                adate = hdr.getString("[0x0010][0x0030]", hdr.getString("dob"));
            // An empty birth date is treated like a missing one.
            if(adate == null || adate.length() < 1)
                adate = "00000000";
            else
                adate = NCaseUI.getNormalizedDate(adate, null);
        }
        IOD.addString("[0x0010][0x0030]", adate);

        adate = getString("[0x0010][0x0040]");
        if(adate == null) {
            if(hdr != null)
                adate = hdr.getString("[0x0010][0x0040]", hdr.getString("sex"));
            // A missing sex defaults to "O".
            if(adate == null)
                adate = "O";   //other
        }
        IOD.addString("[0x0010][0x0040]", adate);
        
        // The study UID is read from IOD itself, not from this file's fields. A value that is not
        // a valid UID is replaced by one generated for legacy data.
        String studyUid = IOD.getUID("[0x0020][0x000d]");
        if(studyUid == null && hdr != null) {
            studyUid = hdr.getString("[0x0020][0x000d]");
        }
        if(studyUid == null || !DicomDict.isUID(studyUid)) {
            studyUid = generateUIDForLegacyData(hdr);
        } 

        IOD.addString("[0x0020][0x000d]", studyUid);
        
        studyUid = getString(DicomDict.getAllAliases("[0x0020][0x0010]"));
        if(studyUid == null && hdr != null) {
            studyUid = hdr.getString("[0x0020][0x0010]");
            // The study ID falls back to hdr's directory name, and then to an empty string.
            if(studyUid == null)  //fall back to the dir name as study id
               studyUid = hdr.getDir();
        }
        if(studyUid == null || studyUid.length() < 1)
            studyUid = "";
        IOD.addString("[0x0020][0x0010]", studyUid);
        if(sopIncludesImage(sopUid))
        {
            // Columns come from dimension[0] and rows from dimension[1].
            IOD.addShort("[0x0028][0x0011]", dimension[0]);
            IOD.addShort("[0x0028][0x0010]", dimension[1]);
            if(dimension[2] > 1)
            {
                IOD.addString("[0x0028][0x0008]", "" + dimension[2]);
                Object oobj = IOD.getValue("[0x0028][0x0009]");
                if(oobj == null)
                {
                    // This only runs when no frame increment pointer was set above. Dynamic data
                    // (subtype 1) points at the time slice vector. Other subtypes only log a
                    // trace.
                    switch(subtype)
                    {
                    case 1:
                        IOD.addAttributeTags("[0x0028][0x0009]", "[0x54][0x100]");
                        byte[] timeSliceVector = getTimeSliceVector();
                        IOD.putValue("[0x0054][0x0100]", timeSliceVector);
                        IOD.addShort("[0x0054][0x0101]", dimension[2]);
                        break;
                    default:
                        if(!isMovie() &&
                            ("NM".equals(modality) || "PT".equals(modality)))
                        {
                            NCaseUI.trace("DicomFile", "add multiframe definition, no frame inc ptr", 3);
                        }
                    }
                }
            }
        }
       
        String image_process_info = getString("[0x0032][0x1060]", getString("process"));
        if(image_process_info != null)
            IOD.addString("[0x0032][0x1060]", image_process_info);
 
        // Actual frame duration is only filled for single-frame static or whole-body NM images of
        // SOP class ...1.1.20.
        if("1.2.840.10008.5.1.4.1.1.20".equals(sopUid) &&
            (subtype == 0 || subtype == 11) &&
                dimension[2] == 1)
        {
            String dur = getString("[0x0018][0x1242]");
            if(dur == null) {
                dur = getString("duration[0][0]");  //if stored elsewhere
                if(dur == null) {
                    dur = "0";
                } else {
                    try
                    {
                        Double dlbl = new Double(dur);
                        // "duration" is read as seconds and stored as whole milliseconds. For
                        // example, "1.5" becomes "1500". A value that cannot be parsed becomes
                        // "0".
                        int idur = (int)(dlbl.doubleValue()*1000.);
                        dur = "" + idur;
                   } 
                   catch(Exception ex)
                   {
                       NCaseUI.trace("DicomFile", "updateIOD bad value for [0x0018][0x1242]=" + dur, 3);
                       dur = "0";
                   }
                }
            }
            IOD.addString("[0x0018][0x1242]", dur);
        }
        if("1.2.840.10008.5.1.4.1.1.20".equals(sopUid))
        {
            // Every type 2 tag of this modality that is still absent is written empty. Sequences
            // get placeholder items instead. Tags that already have a value are skipped.
            String []optlist = DicomDict.getAllTagsOfType(modality, "2");
            for(int ii=0; ii<optlist.length; ii++)
            {
                if(IOD.getValue(optlist[ii]) != null)
                    continue;
                if("SQ".equals(DicomDict.getDicomType(optlist[ii])))
                {
                    if("[0x0054][0x0022]".equals(optlist[ii])) {
                        int ndetvalue = getInteger("[0x0054][0x0021]");
                        // The detector and energy window sequences get at least one item. The
                        // matching count element is rewritten to match the number of items.
                        if(ndetvalue < 1)
                            ndetvalue = 1;
                        IOD.addShort("[0x0054][0x0021]", ndetvalue);
                        byte[] detseq = makeEmptyDetectorSequence(ndetvalue);
                        IOD.putValue(optlist[ii], detseq);
                    } else if("[0x0054][0x0012]".equals(optlist[ii])){
                        int nwndowvalue = getInteger("[0x0054][0x0011]");
                        if(nwndowvalue < 1)
                           nwndowvalue = 1;
                        IOD.addShort("[0x0054][0x0011]", nwndowvalue);
                        byte[] enegyseq = makeEmptyEnergyWindowSequence(nwndowvalue);
                        IOD.putValue(optlist[ii], enegyseq);
                    } else {
                        byte[] valu = makeEmptySequence(optlist[ii]);
                        if(valu != null)
                        {
                            IOD.putValue(optlist[ii], valu);
                        }
                    }
                }  else {
                    IOD.putValue(optlist[ii], new byte[0]);
                }
            }
        }
        //sanitize the values of some strings
        String [] shortTxtVR = {"AE", "SH", "CS", "DS", "TM"};
        
        Vector keys = IOD.getAllKeys();
        Vector vrs = IOD.getAllVRs();
        Vector values = IOD.getAllValues();
        // SH values longer than 16 characters are truncated per component. Values of 16 bytes or
        // fewer are skipped without decoding. IOD is only rewritten when something was cut.
        for(int ii=0; ii<keys.size(); ii++)
        {
            String vr = (String)vrs.elementAt(ii);
            boolean checkit = false;
            for(int iz=0; iz<shortTxtVR.length; iz++)
            {
                if(shortTxtVR[iz].equals(vr))
                {
                    checkit = true;
                    break;
                }
            }
            if(!checkit)
                continue;
            String key = (String)keys.elementAt(ii);
            Object val = values.elementAt(ii);
            if(val instanceof byte[])
            {
                byte []bbb = (byte[])val;
                if(bbb.length <= 16)
                    continue;
                // This tag is excluded from truncation.
                if("[0x0088][0x0130]".equals(key))
                    continue;
                //AE, SH, CS, DS, TM
                String valstr = null;
                // Decoding uses the file's character set only for tags that depend on the
                // character set.
                if(DicomDict.isCharSetDependent(key))
                    valstr = DicomDict.getDecodedString(bbb, getDefaultCharset());
                else
                    valstr = DicomDict.getDecodedString(bbb, null); 
                String newstr = "";
                StringTokenizer stok = new StringTokenizer(valstr, "\\");
                int ntok = stok.countTokens();
                boolean madechange = false;
                for(int iz = 0; iz<ntok; iz++)
                {
                    String aa = stok.nextToken();
                    if(aa.length() > 16 && "SH".equals(vr))
                    {
                       String nuaa = aa.substring(0, 16);
                       NCaseUI.trace("DicomFile", "updateIOD Short String (SH) length=" + aa.length() +
                          " for tag " + key + " truncated to " +  nuaa, 2);
                       aa = nuaa;
                       madechange = true;
                    }
                    if(iz > 0)
                        newstr += "\\";
                    newstr += aa;

                }
                if(madechange)
                    IOD.addString(key, newstr);
            } //if(val instanceof byte[])

        }
        
        //setting key fields complete
        //IOD contains all the content of fields
        //now update the image field...
        if(!getImageDataIncluded())  //only want header
                return;
        Object obuf = this.data;
        Object pixelSrc = null;
        // The pixel encoding follows the transfer syntax. A null syntax is handled as
        // uncompressed. Syntaxes that are not recognised throw before pixel data is touched.
        if(transferSyntax == null ||
            "1.2.840.10008.1.2".equals(transferSyntax) ||
            "1.2.840.10008.1.2.1".equals(transferSyntax) ||
            "1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2".equals(transferSyntax) ||
            "1.2.840.10008.1.2.2".equals(transferSyntax))
        {
            pixelSrc = getEncodedImages(obuf);
        } else if(transferSyntax.equals("1.2.840.10008.1.2.4.100")) {  //MPEG
            pixelSrc = getMpegEncodedImages(obuf);
       } else if(transferSyntax.startsWith("1.2.840.10008.1.2.4.")) {  //JPEG
            pixelSrc = getJpegEncodedImages(obuf);
        } else  {  
            throw new IOException("DicomFile.updateIOD: unsupported syntax " + transferSyntax);
        }
       
        // If no pixel source is produced, the pixel data element is left out.
        if(pixelSrc == null)
          return;
        
        byte[]destImages = null;
        String dicomVR = "OB";
        // Short pixels are written little-endian with VR OW. Byte data keeps OB.
        if(pixelSrc instanceof short[]) {
            destImages = doShortsToLittleEndianBytes((short[])pixelSrc);
            dicomVR = "OW";
        } else {
            destImages = (byte[])pixelSrc;
        }
        // DICOM values must have an even length, so an odd byte count gets one zero byte of
        // padding. For example, 101 bytes becomes 102.
        if((destImages.length & 0x1) == 0x1)
        { //odd count must expand
            byte[]nudest = new byte[destImages.length+1];
            System.arraycopy(destImages, 0, nudest, 0, destImages.length);
            destImages = nudest;
        }
        
        // For this SOP class the pixel bytes are gzip-compressed. If compression fails, a trace is
        // logged and the uncompressed bytes are written instead.
        if("1.2.826.0.1.3680043.2.526.0.1.1.1".equals(getString("[0x0008][0x0016]")))
        {
            try {
                MemoryOutputStream mout = new MemoryOutputStream();
                GZIPOutputStream gzs = new GZIPOutputStream(mout);
                //now dump content to zip stream
                gzs.write(destImages);
                gzs.flush();
                gzs.close();
                destImages = mout.getOutput();
            } catch (Exception ex) {
                NCaseUI.trace("DicomFile", "failed to gzip letter data:" + ex, 2);
            }
        }
        IOD.putValue("[0x7fe0][0x0010]", destImages, dicomVR);
    }


	private Object getEncodedImages (Object work) throws IOException
	{
		IOD.forceUnlimitedLength("[0x7fe0][0x0010]", false);

		String colorModel = getString("[0x0028][0x0004]", "MONOCHROME2");
		if (getPrefersTrueColor() || subtype == 12 || "RGB".equals(colorModel) || "PALETTE COLOR".equals(colorModel))
		{
			if ((images == null) || (images.length == 0) || !(images[0] instanceof Image))
				{
				if (work instanceof short[])
				{
					int[] rgb = new int[dimension[0] * dimension[1] * dimension[2]];
					short[] data = (short[]) work;
					double scale = 1.0;
					if (subtype == 12) // color overlay
					{
						if ((overlayData != null) && (overlayData instanceof byte[]))
						{
							byte[] overlayData8 = (byte[]) overlayData;
							for (int i = 0; i < rgb.length; i++)
							{
								// An overlay byte of 0 means no overlay; value n picks colour
								// (n-1) mod 9, so 1 is white and 10 wraps back to white.
								int over = overlayData8[i] & 0xff;
								if (over > 0)
									rgb[i] = overlayColours[(over - 1) % overlayColours.length].getRGB();
								else
								{
									int d = data[i] & 0xff;
									rgb[i] = (d << 16) | (d << 8) | d;
								}
							}
						}
						else
						{
							for (int i = 0; i < rgb.length; i++)
							{
								// In the packed form the high byte of each short carries the
								// overlay index and the low byte the grey level.
								if ((data[i] & 0xff00) != 0)
								{
									int over = (data[i] & 0xff00) >> 8;
									rgb[i] = overlayColours[(over - 1) % overlayColours.length].getRGB();
								}
								else
								{
									int d = data[i]  & 0xff;
									rgb[i] = (d << 16) | (d << 8) | d;
								}
							}
						}
					}
					else
					{
						int max = getMaximum();
						// Grey values are scaled so the maximum maps to 255; for a maximum of
						// 1023, scale is about 4.01 and 1023 becomes 255. A maximum of 0 or 1
						// keeps scale at 1.
						if (max > 1)
							scale = ((double) max) / 255.0;
						for (int i = 0; i < rgb.length; i++)
						{
							int d = (int) ((data[i]  & 0xffff) / scale);
							rgb[i] = (d << 16) | (d << 8) | d;
						}
					}
					work = doIntToRGB(rgb);
				}
				else if (work != null)
					throw new IOException("RGB encoding unsupported for input type " + work);
				else
					NCaseUI.trace("DicomFile", "getEncodedImages - no data:" + this, 3);
				}
			else
				{
				// Frames are grabbed back to back into one array, frame i starting at offset
				// i*cols*rows; grab failures are only traced, leaving those pixels zero.
				int rgb[] = new int[dimension[0] * dimension[1] * images.length];
				for (int i = 0; i < images.length; i++)
				{
					PixelGrabber pg = new PixelGrabber(images[i], 0, 0, dimension[0],
													   dimension[1], (rgb), i * dimension[0] * dimension[1], dimension[0]);
					try	{ pg.grabPixels(); }
					catch (Exception e) { NCaseUI.trace("DicomFile", "updateIOD - RGB grabPixels:" + e, 2); }
				}
				work = doIntToRGB(rgb);
				}

			// After conversion the pixel description is rewritten to 8-bit, 3-sample, interleaved
			// RGB so the tags match the data written out.
			IOD.addString("[0x0028][0x0004]", "RGB");
			IOD.addShort("[0x0028][0x0002]", 3);
			IOD.addShort("[0x0028][0x0006]", 0);
			IOD.addShort("[0x0028][0x0100]", 8);
			IOD.addShort("[0x0028][0x0101]", 8);
			IOD.addShort("[0x0028][0x0102]", 7);
			IOD.addShort("[0x0028][0x0103]", 0);

			// Rescale and palette lookup tags no longer apply to true-colour data and are removed.
			IOD.deleteValue("[0x0028][0x1052]");
			IOD.deleteValue("[0x0028][0x1053]");
			IOD.deleteValue("[0x0028][0x1054]");

			IOD.deleteValue("[0x0028][0x1101]");
			IOD.deleteValue("[0x0028][0x1201]");
			IOD.deleteValue("[0x0028][0x1102]");
			IOD.deleteValue("[0x0028][0x1202]");
			IOD.deleteValue("[0x0028][0x1103]");
			IOD.deleteValue("[0x0028][0x1203]");
		}
		else if (!colorModel.startsWith("MONO"))
			throw new IOException("Color Model unsupported " + colorModel);
		else if ((images != null) && (images.length > 0) && (images[0] instanceof BufferedImage))
		{
			IOD.addString("[0x0028][0x0004]", "MONOCHROME2");
			IOD.addShort("[0x0028][0x0002]", 1);
			IOD.deleteValue("[0x0028][0x0006]");

			IOD.addShort("[0x0028][0x0100]", 16);
			IOD.addShort("[0x0028][0x0101]", 16);
			IOD.addShort("[0x0028][0x0102]", 15);
			IOD.addShort("[0x0028][0x0103]", 0);

			BufferedImage bi = (BufferedImage) images[0];
			short[] sArray = null;
			if ((bi.getType() == BufferedImage.TYPE_USHORT_GRAY) || (bi.getType() == BufferedImage.TYPE_CUSTOM))
			{
				Raster raster = bi.getData();
				DataBuffer db = raster.getDataBuffer();
				if (db instanceof DataBufferUShort)
				{
					sArray = new short[dimension[0] * dimension[1]];
					raster.getDataElements(0, 0, dimension[0], dimension[1], sArray);
					// Grey data is written unsigned (pixel representation 0), so negative samples
					// are cleared first.
					removeNegatives(sArray);
				}
				else if (db instanceof DataBufferByte)
				{
					byte[] bArray = ((DataBufferByte) db).getData();
					// A byte buffer is used only when it holds exactly one cols*rows frame;
					// otherwise the image falls back to an RGB grab.
					if (bArray.length == dimension[0] * dimension[1])
						sArray = doBytesToShorts(bArray);
				}
			}

			// No usable grey buffer was found, so the image is written as RGB and the tags set
			// above are overwritten to match.
			if (sArray == null)
			{
				int[] rgb = new int[dimension[0] * dimension[1]];
				PixelGrabber pg = new PixelGrabber(images[0], 0, 0, dimension[0], dimension[1], (rgb), 0, dimension[0]);
				try { pg.grabPixels(); }
				catch (Exception e) { NCaseUI.trace("DicomFile", "updateIOD - grabPixels:" + e, 2); }
				IOD.addString("[0x0028][0x0004]", "RGB");
				IOD.addShort("[0x0028][0x0002]", 3);
				IOD.addShort("[0x0028][0x0006]", 0);
				IOD.addShort("[0x0028][0x0100]", 8);
				IOD.addShort("[0x0028][0x0101]", 8);
				IOD.addShort("[0x0028][0x0102]", 7);
				IOD.addShort("[0x0028][0x0103]", 0);
				work = doIntToRGB((rgb));
			}
			else
				work = sArray;
		}
		else
		{
			readShortData();
			work = data;

			// Data whose high bit was below 8 is narrowed back to bytes; the cast keeps the low 8
			// bits of each sample.
			if (originalHiBit < 8)
			{
				IOD.addShort("[0x0028][0x0100]", 8);
				IOD.addShort("[0x0028][0x0101]", 8);
				IOD.addShort("[0x0028][0x0102]", 7);

				short[] sData = (short[]) work;
				byte[] bData = new byte[sData.length];
				for (int i = 0; i < bData.length; i++)
					bData[i] = (byte) sData[i];
				work = bData;
			}
		}
		return (work);
	}

	private Object getJpegEncodedImages (Object work) throws IOException
	{
		// The same flag sets both the unlimited length of the pixel data element and how the
		// fragments are built, so both must agree.
		boolean withFF00 = lossyJpegLengthRuleApplies();
		IOD.forceUnlimitedLength("[0x7fe0][0x0010]", withFF00);

		byte[][] jpegData = null;
		try
		{
			if ((images != null) && (images.length > 0) && (images[0] instanceof BufferedImage))
			{
				int[] rgb;
				int size = dimension[0] * dimension[1];
				rgb = new int[size * dimension[2]];
				for (int i = 0; i < dimension[2]; i++)
				{
					BufferedImage bi = (BufferedImage) images[i];
					PixelGrabber pg = new PixelGrabber(bi, 0, 0, dimension[0], dimension[1], (rgb), size * i, dimension[0]);
					pg.grabPixels();
				}
				// Baseline, extended and lossless JPEG syntaxes use the plain encoder; the JPEG
				// 2000 syntaxes pass true to the same encoder. Any other syntax leaves jpegData
				// null.
				if ("1.2.840.10008.1.2.4.50".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.51".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.57".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.70".equals(transferSyntax))
					jpegData = getJpegEncoding(rgb);
				else if ("1.2.840.10008.1.2.4.90".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.91".equals(transferSyntax))
					jpegData = getJpegEncoding(rgb, true);

				// Buffered images return here, so the compression scale tag below is not written
				// for them.
				return makeFragmentedStream(jpegData, withFF00);
			}
			else if (work instanceof short[])
			{
				if ("1.2.840.10008.1.2.4.50".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.51".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.57".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.70".equals(transferSyntax))
					jpegData = getJpegEncoding((short[]) work);
				else if ("1.2.840.10008.1.2.4.90".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.91".equals(transferSyntax))
					jpegData = getJpegEncoding((short[]) work, true);
			}
			else if (work instanceof byte[])
			{
				if ("1.2.840.10008.1.2.4.50".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.51".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.57".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.70".equals(transferSyntax))
					jpegData = getJpegEncoding((byte[]) work);
				else if ("1.2.840.10008.1.2.4.90".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.91".equals(transferSyntax))
					jpegData = getJpegEncoding((byte[]) work, true);
			}
			else if (work instanceof int[])
			{
				if ("1.2.840.10008.1.2.4.50".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.51".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.57".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.70".equals(transferSyntax))
					jpegData = getJpegEncoding((int[]) work);
				else if ("1.2.840.10008.1.2.4.90".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.91".equals(transferSyntax))
					jpegData = getJpegEncoding((int[]) work, true);
			}
			work = makeFragmentedStream(jpegData, withFF00);
		}
		catch (Exception e)
		{
			// Every encoding failure, including an interrupted pixel grab, is reported as an
			// IOException.
			throw new IOException("DicomFile: encode JPEG-16:" + e);
		}
		// A scale of 0 or 1 is treated as no scaling and is not recorded.
		if ((compressionScale != 0) && (compressionScale != 1))
			IOD.addString("[0x0009][0x3100]", compressionScale + "");

		return (work);
	}

	private Object getMpegEncodedImages (Object work) throws IOException
	{
		if (!(work instanceof byte[]))
			throw new IOException("DicomFile: encode MPEG2:Not a byte stream");
		// The whole MPEG stream goes in as a single fragment.
		byte[][] mpegData = new byte[1][];
		mpegData[0] = (byte[]) work;
		work = makeFragmentedStream(mpegData, true);

		return (work);
	}

	public int getSerializedSize () throws IOException
	{
		// The IOD is built on demand; the size then includes every element now held.
		if (IOD == null)
			updateIOD(null);

		return (IOD.size());
	}

	public byte[] serializeIOD () throws IOException
	{
		return (serializeIOD(false));
	}

	public byte[] serializeIOD (boolean part10) throws IOException
	{
		boolean oow = false;
		boolean evr = false;

		// With no syntax or an unknown one, the default is implicit VR with no OW output.
		if (transferSyntax != null)
			if (transferSyntax.startsWith("1.2.840.10008.1.2.4."))
			{
				oow = false;
				evr = true;
			}
			else if ("1.2.840.10008.1.2.2".equals(transferSyntax))
			{
				oow = true;
				evr = true;
			}
			else if ("1.2.840.10008.1.2.1".equals(transferSyntax))
				evr = true;
		return (serializeIOD(part10, evr, oow));
	}

	public byte[] serializeIOD (boolean part10, boolean explicitVR, boolean outputOW) throws IOException
	{
		byte[] data;

		if (IOD == null)
			updateIOD(null);

		if (transferSyntax != null && transferSyntax.startsWith("1.2.840.10008.1.2.4."))
		{
			// Encapsulated JPEG syntaxes always need explicit VR, so the caller's flags are
			// overridden after a trace.
			if (outputOW || !explicitVR)
				NCaseUI.trace("DicomFile", "serializeIOD: JPEG requires big Endian & Explicit VR", 3);
			outputOW = false;
			explicitVR = true;
		}

		// Meta tags are added or removed before the encoding is set and the size is read, so the
		// buffer size covers exactly what is written.
		if (part10)
		{
			addPart10MetaTags (explicitVR, outputOW);
		}
		else
		{
			removePart10MetaTags();
		}

		IOD.setEncoding(explicitVR, outputOW);
		if (part10)
		{
			// Part 10 output has a 128-byte zero preamble followed by the 4-byte "DICM" marker, so
			// the data set starts at offset 132.
			data = new byte[IOD.size() + 132];
			System.arraycopy("DICM".getBytes(), 0, data, 128, 4);
			IOD.write(data, 132);
		}
		else
		{
			data = new byte[IOD.size()];
			IOD.write(data, 0);
		}
		return (data);
	}

  public void setManufacturer (int flavor)
  {
	  this.flavor = flavor;
  }

  public int getManufacturer ()
  {
	  return (flavor);
  }



  private void normalizeMarkers ()
  {
	  // runs until the marker arrays are exhausted
	  for (int i = 0; ; i++)
	  {
		  try
		  {
			  float x = (float) markerX[i] / (float) dimension[0];
			  // Y is flipped so 0 is the bottom edge; for a 256-row image, markerY 64 gives 1 -
			  // 0.25 = 0.75.
			  float y = 1.0f - (float) markerY[i] / (float) dimension[1];
			  putFloat("marker x-coord", x, i);
			  putFloat("marker y-coord", y, i);
		  }
		  catch (Exception e) { break; }
	  }
  }

  private void getDataSpec () throws IOException
  {
	String iodClassUID = IOD.getUID("[0x0008][0x0016]");
	if (DicomUID.isCurve(iodClassUID))
	{
		type = 1;
		getCurveDataSpec();
	}
	else if (DicomUID.isText(iodClassUID))
	{
		type = 3;
	}
	else
	{
		getStandaloneCurveSpec (false);

		// Columns are dimension[0] and rows dimension[1].
		int cols = IOD.getShort("[0x0028][0x0011]");
		putInteger("dimension[0]", cols);

		int rows = IOD.getShort("[0x0028][0x0010]");
		putInteger("dimension[1]", rows);

		String modality = IOD.getString("[0x0008][0x0060]");
		if (modality == null)
			modality = "NM";
		put("modality", modality);


		// Allocated bits choose the storage type; anything above 32 is rejected.
		int bits = IOD.getShort("[0x0028][0x0100]");
		if (bits <= 8)
			put("element type", "DM_BYTE");
		else if (bits <= 16)
			put("element type", "DM_SHORT");
		else if (bits <= 32)
			put("element type", "DM_LONG");
		else throw new IOException("DicomFile: Unsupported bits " + bits);

		putInteger("element bits", bits);

		int s = IOD.getShort("[0x0028][0x0103]");
		putInteger("element signed", s);
		if (s == 1)
			signed = true;
		s = IOD.getShort("[0x0028][0x0102]");
		if (s > 0)
			originalHiBit = s;
		// When bits stored is missing or not positive it is taken as hi bit + 1, 16 by default.
		int u = IOD.getShort("[0x0028][0x0101]");
		if (u <= 0)
			u = originalHiBit + 1;
		putInteger("element bits used", u);

		s = IOD.getShort("[0x0028][0x0002]");
		if (s <= 0)
			s = 1;
		putInteger("elements per pixel", s);

		String ei = IOD.getString("[0x0028][0x0004]");
		if (ei != null)
			put("element interpretation", ei);

		s = IOD.getShort("[0x0028][0x0006]");
		if (s < 0)
			s = 0;
		putInteger("planar configuration", s);

		int frames = 1;
		// A missing or unparsable frame count falls back to 1.
		try { frames = intValueOf(IOD.getString("[0x0028][0x0008]")); }
		catch (Exception e) {}

		if (frames <= 1)
		{
			// For flavor 6, a private tag supplies the frame count when the standard one gives 1
			// or less.
			if (flavor == 6)
				frames = IOD.getShort("[0x6b01][0x1001]");
		}
		if (frames < 1)
			frames = 1;

		// The product is checked in 64-bit arithmetic so a cols*rows*frames overflow is caught
		// here instead of producing a negative or wrapped int array size later; a zero or negative
		// cols or rows skips the check.
		if ((cols > 0) && (rows > 0) && ((long) cols * (long) rows * (long) frames > Integer.MAX_VALUE))
			throw new IOException("DicomFile: Unsupported image size " + cols + "x" + rows + "x" + frames);

		putInteger("dimension[2]", frames);

		String imageType = IOD.getString("[0x0008][0x0008]");
		if (imageType == null)
			imageType = IOD.getString("[0x0008][0x0041]");
		String typeOf = null;
		if (imageType != null)
		{
			typeOf = imageType.trim().toUpperCase(NCaseUI.getSystemLocale());
			// Checks run in order, so more specific phrases such as "RECON GATED TOMO" must come
			// before "TOMO" and "GATED".
			if (typeOf.indexOf("STATIC") >= 0)
				subtype = 0;
			else if (typeOf.indexOf("WHOLE BODY") >= 0)
				subtype = 11;
			else if (typeOf.indexOf("WHOLEBODY") >= 0)
				subtype = 11;
			else if (typeOf.indexOf("DYNAMIC") >= 0)
				subtype = 1;
			else if (typeOf.indexOf("RECON GATED TOMO") >= 0)
				subtype = 9;
			else if (typeOf.indexOf("GATED RECON TOMO") >= 0)
				subtype = 9;
			else if (typeOf.indexOf("RECON TOMO") >= 0)
				subtype = 5;
			else if (typeOf.indexOf("GATED TOMO") >= 0)
				subtype = 8;
			else if (typeOf.indexOf("TOMO") >= 0)
				subtype = 4;
			else if (typeOf.indexOf("SPECT") >= 0)
				subtype = 4;
			else if (typeOf.indexOf("GATED") >= 0)
				subtype = 3;
			else if (typeOf.indexOf("DOSE") >= 0)
				subtype = 5;
		}
		// A static MR, CT or PT image is treated as subtype 5 unless its value for tag (0018,0024)
		// is "scout".
		if ((subtype == 0) && (modality.equals("MR") || modality.equals("CT") || modality.equals("PT")))
		{
			// scout images stay static
			String time = IOD.getString("[0x0018][0x0024]");
			if ((time != null) && (time.trim().equalsIgnoreCase("scout")))
				subtype = 0;
			else
				subtype = 5;
		}
		else if ((subtype == 0) && (modality.equals("US") || modality.equals("USM")))
		{
			String t = IOD.getString("[0x0018][0x1063]");
			if (t != null)
				subtype = 1;
		}
		else if ((subtype == 0) && modality.equals("XA") &&
				 imageType != null && imageType.indexOf("SINGLE PLANE") >= 0)
			subtype = 1;

		int[] angles = getIntegerArray ("[0x0018][0x2001]", "\\");
		// A per-frame angle list on a static image marks it as subtype 1.
		if ((subtype == 0) && (angles != null) && (angles.length == frames))
			subtype = 1;

		try
		{
			// A missing value or wrong type throws, and the catch leaves subtype unchanged; the
			// same holds for the next block.
			byte[] buff = IOD.getValue("[0x0011][0x1010]");
			typeOf = (new String(buff)).toUpperCase(NCaseUI.getSystemLocale());
			if (typeOf.indexOf("MIP") >= 0)
				subtype = 0;
		}
		catch (Exception e) {}
		try
		{
			byte[] buff = IOD.getValue("[0x0054][0x1000]");
			typeOf = (new String(buff)).toUpperCase(NCaseUI.getSystemLocale());
			if (typeOf.indexOf("REPROJECTION") >= 0)
				subtype = 1;
		}
		catch (Exception e) {}
		if ("PT".equals(modality) && "PHASED".equals(IOD.getString("[0x0018][0x1064]")))
		{
			int stacks = IOD.getInt("[0x0054][0x0081]");
			int phases = IOD.getInt("[0x0054][0x0071]");

			// The stacks*phases test compares against the frame count just parsed.
			if (frames == stacks * phases)
				subtype = 9;
		}
		putInteger("image type", subtype);

		// The dimension array is replaced last, after all tag lookups, so the code above still
		// sees the previous dimensions.
		dimension = new int[3];
		dimension[0] = cols;
		dimension[1] = rows;
		dimension[2] = frames;
	}
  }


    
    private void getCurveDataSpec() {
        dimension = new int[3];

        // This SOP class is read as standalone curves instead of as waveform sequences.
        if ("1.2.840.10008.5.1.4.1.1.9".equals(IOD.getUID("[0x0008][0x0016]"))) {
            getStandaloneCurveSpec(true);
            return;
        }
        
        // Each waveform sequence item becomes one CurveFile per channel, with filenum set to the
        // item's index.
        int cwf = IOD.countSequenceItems("[0x5400][0x0100]");
        if (cwf>0) subtype = 7;
        for (int i=0; i<cwf; i++) {
            String par = "[0x5400][0x0100]["+i+"].";
            byte[] buf = IOD.getValue(par+"[0x5400][0x1010]");
            if (buf!=null) {
                short[] data = doShortBytesToShort(buf);
                int cch = IOD.countSequenceItems(par+"[0x003a][0x0200]");
                int np = IOD.getInt (par+"[0x003a][0x0010]");
                for (int c=0; c<cch; c++) {
                    CurveFile cv = new CurveFile();
                    cv.subtype = 7;
                    cv.filenum = i;
                    cv.put("name",IOD.getString("[0x0010][0x0010]","NO NAME"));
                    cv.put("label",IOD.getString(par+"[0x003a][0x0020]","WAVEFORM"));
                    String freq = IOD.getString(par+"[0x003a][0x001a]");
                    if (freq!=null) {
                        try  {
                            // The sampling frequency is turned into a sample interval (1/freq). A
                            // value that does not parse is skipped and no duration is stored.
                            double d = 1/new Double(freq).doubleValue();
                            freq = d+"";
                            cv.put("duration",freq);
                        } catch (Exception e) {}
                    }
                    String cpar = par+"[0x003a][0x0200]"+"["+c+"].";
                    cv.put("process",IOD.getString(cpar+"[0x003a][0x0203]","WF"+c)
                    +"   [CHAN="+IOD.getString(cpar+"[0x003a][0x0202]","?")
                    +", Status="+IOD.getString(cpar+"[0x003a][0x0205]","?")
                    +", Filter="+IOD.getString(cpar+"[0x003a][0x0220]","?")
                    +"->"+IOD.getString(cpar+"[0x003a][0x0221]","?")
                    +", Notch="+IOD.getString(cpar+"[0x003a][0x0222]","?")
                    +"]");
                    cv.put("curve units",IOD.getString(cpar+"[0x003a][0x0211][0]."+"[0x0008][0x0104]","Y"));

                    cv.createCurves(np, 1);
                    float[] cfloat = (float[]) cv.getData();
                    for (int n = 0; n < np; n++) {
                        // Waveform samples are interleaved by channel: sample n of channel c is at
                        // n*cch+c.
                        cfloat[n] = data[(n*cch)+c];
                    }
                    curves.addElement(cv);
                }
            }
        }
    }

    
    private void getStandaloneCurveSpec(boolean checkvr) {
        // The file subtype is set only on the standalone-curve path, not when called for overlays
        // inside another object.
        if (checkvr) subtype = 0;
        
        // Walk the curve groups 0x5000, 0x5002, ... until one has no data
        for (int g=0; ; g++) {
            // Builds the group tag from 2*g as two hex digits: g=0 gives [0x5000], g=1 gives
            // [0x5002], g=5 gives [0x500a].
            String gs = "00"+Integer.toString(g*2,16);
            gs = "[0x50"+gs.substring(gs.length()-2)+"]";
            // The loop ends at the first group with no curve data, so a missing group in the
            // middle hides every group after it.
            byte[] buf = IOD.getValue(gs+"[0x3000]");
            if (buf==null) break;
            String name = IOD.getString(gs+"[0x0020]","").trim();
            if (!("ROI".equals(name) ||
                  "POLY".equals(name) ||
                  "ANGLE".equals(name) ||
                  "ARROW".equals(name) ||
                  "LINE".equals(name))) {
                
                CurveFile cv = new CurveFile();
                cv.subtype = 0;
                cv.filenum = g+1;
                if ("ECG".equals(name)) cv.subtype = 8;
                cv.put("name",IOD.getString("[0x0010][0x0010]","NO NAME"));
                cv.put("label",IOD.getString(gs+"[0x2500]",name+" CURVE"));
                cv.put("process",IOD.getString(gs+"[0x0022]","Acquired"));
                
                // A group with no dimensions is still added, so curve group indexes keep their
                // place.
                int dm = IOD.getShort(gs+"[0x0005]");
                if (dm<=0) {
                    NCaseUI.trace("DicomFile","getStandaloneCurveSpec  Empty Curve Group",
                    3);
                    curves.addElement(cv);
                    continue;
                }
                int vr = IOD.getShort(gs+"[0x0103]");
                int np = IOD.getShort(gs+"[0x0010]");

                short[] xscale = IOD.getShortArray(gs+"[0x0110]");
                if (xscale!=null) {
                    String units = IOD.getString(gs+"[0x0030]","").trim();
                    StringTokenizer st = new StringTokenizer(units,"\\");

                    for (int s=0; s < xscale.length; s++) {
                        String unit = null;
                        // Missing unit tokens are tolerated; the unit just stays null for this
                        // axis.
                        try {unit = st.nextToken();} catch (Exception e){}
                        // A zero in the scale entry marks an axis column rather than a data
                        // column, so it is taken out of the channel count, unless that would leave
                        // no data channels while points exist.
                        if (xscale[s]==0) {

                            if (dm<2 && np>0) {
                                String msg = "Curve spec indicates no real data "+dm+"/"+np;
                                NCaseUI.trace("DicomFile",msg,3);
                            } else {
                                dm--;
                            }
                            if (unit!=null) cv.put("x axis label",unit);
                        } else {
                            if (unit!=null) {
                                cv.put("curve units",unit);
                                cv.put("y axis label",unit);
                            }
                        }
                    }
                }

                // When the byte count disagrees with dm*np*width, np is recomputed from the actual
                // buffer so the loops below stay inside it. Example: 24 bytes of shorts with dm=3
                // gives np=4. A dm that was decremented above must still match the stored
                // interleave for this to line up.
                if (vr<2 && buf.length != dm*np*2) {
                    String msg = "Curve data length error "+(buf.length/2)+
                                 " Shorts Found but "+dm+"x"+np+"="+(dm*np)+
                                 " is Required";
                    NCaseUI.trace("DicomFile",msg,2);
                    np = buf.length/(2*dm);
                } else
                if (vr==2 && buf.length != dm*np*4) {
                    String msg = "Curve data length error "+(buf.length/4)+
                                 " Floats Found but "+dm+"x"+np+"="+(dm*np)+
                                 " is Required";
                    NCaseUI.trace("DicomFile",msg,2);
                    np = buf.length/(4*dm);
                } else
                if (vr>2 && buf.length != dm*np*8) {
                    String msg = "Curve data length error "+(buf.length/8)+
                                 " Doubles/Longs Found but "+dm+"x"+np+"="+(dm*np)+
                                 " is Required";
                    NCaseUI.trace("DicomFile",msg,2);
                    np = buf.length/(8*dm);
                }

                float[] cfloat;
                int offset = 0;
                // A TAC curve carries the frame times in its first column
                if (dm>1) {
                    // A TAC curve gets one fewer output channel, and copying starts at column 1 so
                    // column 0 is not taken as data.
                    if ("TAC".equals(name)) {
                        offset = 1;
                        cv.createCurves(np, dm-1);
                    } else cv.createCurves(np, dm);
                } else cv.createCurves(np, dm);
                
                // Any failure while decoding, such as a short buffer, is logged and the group is
                // kept with whatever data was filled in.
                try {
                    cfloat = (float[]) cv.getData();
                    switch (vr) {
                        case 0:
                        {
                            short[] cshort = doShortBytesToShort(buf);
                            // Samples are interleaved point by point, so channel c of point n is
                            // at n*dm+c; the output is stored channel by channel. With dm=3, np=4,
                            // offset=0: point 2 of channel 1 comes from index 7 and goes to
                            // 1*4+2=6.
                            for (int c = offset; c < dm; c++) {
                                for (int n = 0; n < np; n++) {
                                    // Encoding 0 reads each 16-bit sample as unsigned (0 to 65535)
                                    // by masking off the sign; encoding 1 below keeps it signed.
                                    cfloat[((c-offset) * np) + n] = cshort[(n * dm) + c] & 0xffff;
                                }
                            }
                            break;
                        }
                        case 1:
                        {
                            short[] cshort = doShortBytesToShort(buf);
                            for (int c = offset; c < dm; c++) {
                                for (int n = 0; n < np; n++) {
                                    cfloat[((c-offset) * np) + n] = cshort[(n * dm) + c];
                                }
                            }
                            break;
                        }
                        case 2:
                        {
                            float[] cdat = doBytesToFloats(buf,0,buf.length,false);
                            for (int c = offset; c < dm; c++) {
                                for (int n = 0; n < np; n++) {
                                    cfloat[((c-offset) * np) + n] = cdat[(n * dm) + c];
                                }
                            }
                            break;
                        }
                        case 3:
                        {
                            double[] ddat = doBytesToDoubles(buf,0,buf.length,false);
                            // Frame times are cumulative end times. Each frame starts where the
                            // previous one ended, and the first starts at 0. Times 2, 5, 9 give
                            // starts 0, 2, 5 and durations 2, 3, 4.
                            if (offset>0) {
                                float t0 = 0;
                                for (int n = 0; n < np; n++) {
                                    float t = (float) ddat[(n * dm)];
                                    cv.putFloat("start time", t0, n);
                                    cv.putFloat("duration", t-t0, n);
                                    t0 = t;
                                }
                            }
                            for (int c = offset; c < dm; c++) {
                                for (int n = 0; n < np; n++) {
                                    cfloat[((c-offset) * np) + n] = (float) ddat[(n * dm) + c];
                                }
                            }
                            break;
                        }
                        default:
                            NCaseUI.trace("DicomFile",
                               "getStandaloneCurveSpec Unsupported curve encoding = "+vr,
                               3);
                    }
                } catch (Exception e) {
                    String msg = "getStandaloneCurveSpec Curve Encoding Exception:"+e;
                    NCaseUI.trace("DicomFile",msg,2);
                }
                // The continue skips the ROI handling below, which applies only to the named
                // overlay types.
                curves.addElement(cv);
                continue;
            } else {
                if (rfl==null) {
                    rfl = new RoiFile();
                }
                if (checkvr) { 
                    type = 2;
                    rfl.subtype = 0;
                }
            }
            // From here on the group is one of ROI, POLY, ANGLE, ARROW or LINE. Only 2-D point
            // lists are handled, and dm is read again because the curve branch's copy is out of
            // scope.
            int dm = IOD.getShort(gs+"[0x0005]");
            if (dm!=2) {
                NCaseUI.trace("DicomFile",
                  "getStandaloneCurveSpec  Unsupported Roi Dimensions="+dm,
                  3);
                continue;
            }
            int vr = IOD.getShort(gs+"[0x0103]");
            int np = IOD.getShort(gs+"[0x0010]");
            switch (vr) {
                case 0:
                {
                    short[] cshort = doShortBytesToShort(buf);
                    // The last argument is true only for ROI, the one name treated differently by
                    // PolyRoi.
                    rfl.addRoi(new PolyRoi(cshort,2,"ROI".equals(name)));
                    break;
                }
                case 1:
                {
                    short[] cshort = doShortBytesToShort(buf);
                    rfl.addRoi(new PolyRoi(cshort,2,"ROI".equals(name)));
                    break;
                }
                case 2:
                {
                    float[] cdat = doBytesToFloats(buf,0,buf.length,false);
                    double[] cd = new double[cdat.length];
                    int xs = IOD.getShort("[0x0028][0x0011]");
                    int ys = IOD.getShort("[0x0028][0x0010]");
                    // When both image sizes are known, float and double coordinates are divided by
                    // columns (x) and rows (y), giving fractions of the image. Short encodings are
                    // passed through unscaled.
                    boolean toarea = (xs>0 && ys>0);
                    for (int n=0; n<np; n++) {
                        cd[2*n] = cdat[2*n];
                        cd[2*n+1] = cdat[2*n+1];
                        if (toarea) {
                            cd[2*n] = cd[2*n]/xs;
                            cd[2*n+1] = cd[2*n+1]/ys;
                        }
                    }
                    rfl.addRoi(new PolyRoi(cd,2,"ROI".equals(name)));
                    break;
                }
                case 3:
                {
                    double[] cd = doBytesToDoubles(buf,0,buf.length,false);
                    int xs = IOD.getShort("[0x0028][0x0011]");
                    int ys = IOD.getShort("[0x0028][0x0010]");
                    boolean toarea = (xs>0 && ys>0);
                    for (int n=0; n<np; n++) {
                        if (toarea) {
                            cd[2*n] = cd[2*n]/xs;
                            cd[2*n+1] = cd[2*n+1]/ys;
                        }
                    }
                    rfl.addRoi(new PolyRoi(cd,2,"ROI".equals(name)));
                    break;
                }
                default:
                    NCaseUI.trace("DicomFile",
                      "getStandaloneCurveSpec Unsupported "+name+" encoding = "+vr,
                      3);
            }
        }
    }


    /**
     * Get the number of ROIs in the file.
     */

    public int getNumRois() {
        if (rfl==null) return 0;
        return rfl.size();
    }


    /**
     * Get the array of ROIs in the file.
     */

    public Object[] getRois() {
        // Returns null, not an empty array, when no ROI groups were found.
        if (rfl!=null) return rfl.getRoiArray();
        else return null; 
    }


    /**
     * Get the number Curve groups in the file.
     */

    public int getNumCurveGroups() {
        return curves.size();
    }


    /**
     * Get the number of curves in this group.
     * 
     * @param group The number of the Curve Group.
     */

    public int getNumCurves(int group) {
        try {
            // An out-of-range group yields 0 instead of an exception; the getters below return
            // null in the same case.
            return ((CurveFile)curves.elementAt(group)).dimension[1];
        } catch (Exception e) {return 0;}
    }


    /**
     * Get the specified group as a DataFile.
     * 
     * @param group The number of the Curve Group.
     */

    public DataFile getCurveGroup(int group) {
        try {
            return (DataFile)curves.elementAt(group);
        } catch (Exception e) {return null;}
    }


    /**
     * Extract Curve data.
     * 
     * @param group The number of the Curve Group.
     * @param channel The channel number.
     * @param point The point number.
     */

    public float[] getCurve(int group, int channel, int point) {
        try {
            return ((CurveFile) curves.elementAt(group)).getCurve(channel,point);
        } catch (Exception e) {return null;}
    }


     /**
      * Return the current DICOM metadata associated with this image.
      */

    public MessageItem toDicomMessage() {
        // The metadata is rebuilt when it is missing or when pending changes are not being kept in
        // the existing IOD. A failed rebuild is only printed, and the previous IOD, possibly null,
        // is returned.
        if ((!keepIOD && needsFlushing) || IOD==null) {
            // Make sure we are up to date!
            try { updateIOD(null);} catch (Exception e) {e.printStackTrace();}
        }
        return IOD;
    }


    /**
     * For debugging and readability.
     */

    public String toString() {
        return "DicomFile[Class="+getString("[0x0008][0x0016]","Unknown")+
               ",UID="+getString("[0x0008][0x0018]","NONE")+"]="+super.toString();
    }



    /**
     * Uses the DICOM file's data and some processing to turn it
     * into a pixel buffer.
     */
    public void updateFromIOD() throws IOException {
        type = 0;

        int planarConfig;
        int pixelRepresentation;
        int samplesPerPixel;
        int elementBits;
        int bitsAllocated;
        int bitsStored;
        String modality;        

        if(IOD == null)
            throw new IOException("DicomFile updateFromIOD: null IOD");

        IOD.writeKVPs(this);

        if(unobfuscate(IOD)) {
            /* Strip out the private group if we started obfuscated */
            IOD.deleteValue("[0x0007][0x0005]");
            this.removePart10MetaTags();
            IOD.writeKVPs(this);
            
            super.remove("[0x0007][0x0005]");
        }
        else {
            this.removePart10MetaTags();
        }
        
        // Character sets must be set before any text tag is read below, so names and labels decode
        // correctly.
        this.setCharset(IOD.getCharsets());

        /* Determine scanner type to allow some special processing */
        String str = IOD.getString("[0x0008][0x0070]");
        if(str != null) {
            str = str.trim().toUpperCase(NCaseUI.getSystemLocale());
            if(str.indexOf("ADAC") >= 0)
                this.setManufacturer(1);
            else if(str.indexOf("GE MEDICAL") >= 0)
                this.setManufacturer(3);
            else if(str.indexOf("FUJI") >= 0)
                this.setManufacturer(7);
        }

        /* Call DICOM specific method to get out "dimension", "element type", etc */
        this.getDataSpec();

        /* Extract useful text */
        str = IOD.getString("[0x0008][0x103e]");
        if(str != null) {
            put("label", str);
        }
        
        str = IOD.getUID("[0x0020][0x000e]");
        if(str != null) {
            put("[0x0020][0x000e]", str);
        }
        else
            NCaseUI.trace("DicomFile","No Series UID:[0x0020][0x000e]<"+this.path+">", 3);

        str = IOD.getString("[0x0010][0x0020]");
        if(str != null) {
            put("patient id", str.trim());
        }
        
        str = IOD.getString("[0x0010][0x0010]");
        if(str != null) {
            put("name", str.trim());
        }

        str = IOD.getString("[0x0008][0x0020]");
        if(str != null)
            put("date", str.trim());

        str = IOD.getString("[0x0008][0x0030]");
        if(str != null)
            put("time", str.trim());

        /* See if it's in JPG format */
        String transferSyntaxUID = IOD.getString("[0x0009][0x3101]");
        if("1.2.840.10008.1.2.4.91".equals(transferSyntaxUID) || "1.2.840.10008.1.2.4.90".equals(transferSyntaxUID)) {
            /* Estimate the compression ratio, or take the private one if present */
            byte[] b = IOD.getValue("[0x7fe0][0x0010]");
            if(b != null && b.length > 0) {
                // Rough ratio assumes two bytes per uncompressed sample. Example: 512x512x1 frame
                // is 524288 bytes; a 65536-byte stream gives 8. A parsable private ratio tag
                // overrides this; any failure to parse it keeps the estimate.
                double ratio = (double)(this.dimension[0] * this.dimension[1] * this.dimension[2] * 2) / (double)(b.length);
                try { ratio = new Double(IOD.getString("[0x0009][0x3102]").trim()).doubleValue(); }
                catch(Exception e){}
                // Only the .91 syntax warns, and only above 4:1; the .90 syntax is still flagged
                // as jpg and decoded the same way.
                if(ratio > 4. && "1.2.840.10008.1.2.4.91".equals(transferSyntaxUID)) {
                    str = NCaseUI.getTranslation("Compressed Image");
                    this.addWarning("DicomFile",str+" "+(int)ratio+":1");
                }
                this.jpg = true;
            }
        }
		
        // JPEG, MPEG and RLE paths each return early, so none of the uncompressed conversion,
        // element type or frame reversal below runs for them. Only the JPEG path rebuilds the
        // overlay.
        if (this.jpg) {
            try { this.decodeJpegImage(); }
            catch(Exception e) {
                NCaseUI.trace("DicomFile", "updateFromIOD - jpeg: "+e, 2);
            }

            this.updateOverlayFromIOD();
            return;
        }
        else if (this.mpg) {
            try { this.decodeMovie(); }
            catch(Exception e) {
                NCaseUI.trace("DicomFile", "updateFromIOD - MPEG: "+e, 2);
            }
            return;
        }
        else if(this.runLengthEncoded) {
            try { this.decodeRLEImage(); }
            catch(Exception e) {
                NCaseUI.trace("DicomFile", "updateFromIOD - RLE image: "+e, 2);
            }
            return;
        }

        /* Get the pixel data */
        byte[] byteData = IOD.getValue("[0x7fe0][0x0010]");

        /* New Letter Images are gzipped */
        if(byteData != null &&
           "1.2.826.0.1.3680043.2.526.0.1.1.1".equals(getString("[0x0008][0x0016]"))) {
            try {
                java.util.zip.GZIPInputStream gzip =
                    new java.util.zip.GZIPInputStream(new ByteArrayInputStream(byteData));
                byteData = DicomFile.uncompressIOD(gzip, null, -1, this);
            }
            catch(Exception e) {
                NCaseUI.trace("DicomFile", "updateFromIOD - Letter image: "+e, 2);
            }
        }

        /* Hack a way to read pixel data for other tags if this data doesn't exist */
        if(byteData == null) {
            byteData = IOD.getValue("[0x7fe3][0x103f]");

            if(byteData != null) {
                int nImages = 1;
                // Byte swapping is done in place on the tag's own array, and written back only
                // when keepIOD is set, so a later reread does not swap twice.
                if(bigEndian && this.getInteger("[0x0028][0x0100]") == 16) {
                    this.doReverseBytes(byteData);
                    if(this.keepIOD)
                        IOD.putValue("[0x7fe3][0x103f]", byteData, "OW");
                }
                int len = byteData.length;

                /* Further images follow every 0x40 elements after 0x103f */
                for(int tag=0x107f; ; tag += 0x0040) {
                    String idStr = "[0x7fe3][0x"+Integer.toHexString(tag)+"]";
                    byte[] b2 = IOD.getValue(idStr);
                    if(b2 == null)
                        break;

                    if(b2.length != len) {
                        NCaseUI.trace("DicomFile",
                                      "updateFromIOD:Found different sized image in "+idStr, 3);
                        break;
                    }

                    if(this.bigEndian && this.getInteger("[0x0028][0x0100]") == 16) {
                        this.doReverseBytes(b2);
                        if(this.keepIOD)
                            IOD.putValue(idStr, b2, "OW");
                    }

                    // Each frame is appended by copying the whole buffer again, so cost grows with
                    // the square of the frame count.
                    byte[] tmp = new byte[byteData.length + b2.length];
                    System.arraycopy(byteData, 0, tmp, 0, byteData.length);
                    System.arraycopy(b2, 0, tmp, byteData.length, b2.length);
                    byteData = tmp;  /* Put tmp in byteData so it can be combined with next image */
                    nImages++;
                }

                // Frames per tag is read as a signed short; zero or negative counts as one.
                // Example: 3 tags with 4 frames each gives dimension[2] = 12.
                int per = (int)Integer.valueOf(
                    IOD.getShort("[0x7fe3][0x1001]")).shortValue();
                
                if(per < 1)
                    per = 1;

                this.dimension[2] = nImages * per;
                this.putInteger("dimension[2]", this.dimension[2]);

                // Multi-frame results get an empty [0x0020][0x0020] and a frame count tag matching
                // dimension[2].
                if(this.dimension[2] > 1) {
                    this.put("[0x0020][0x0020]", "");
                    this.putInteger("[0x0028][0x0008]", this.dimension[2]);
                }
            }
        }

        modality = IOD.getString("[0x0008][0x0060]");

        // With no pixel data, only the RT plan, RT structure, SR, PR modalities or the listed SOP
        // class finish quietly; other files are traced and go on with null byteData.
        if(byteData == null &&
           this.type == 0) {
            String sopClass = IOD.getUID("[0x0008][0x0016]");
            if("RTPLAN".equals(modality) || "RTSTRUCT".equals(modality) ||
               "SR".equals(modality) || "PR".equals(modality) || 
               "1.2.840.10008.5.1.4.1.1.66".equals(sopClass)) {
                this.dataComplete = true;
                this.percentLoaded = 100;
                return;
            }

            NCaseUI.trace("DicomFile", "Missing data group:[0x7fe0][0x0010]",3);
        }

        // Non-zero types, set while reading the data spec, are marked complete here without any
        // pixel conversion.
        if(this.type == 3 ||
           this.type == 2) {
            this.dataComplete = true;
            this.percentLoaded = 100;
            return;
        }
        else if(this.type == 1) {
            this.dataComplete = true;
            this.percentLoaded = 100;
            return;
        }
        
        pixelRepresentation = this.getPixelRepresentation();
        elementBits = this.getInteger("element bits");
        bitsAllocated = this.getInteger("[0x0028][0x0100]");
        bitsStored = this.getInteger("[0x0028][0x0101]");
        samplesPerPixel = this.getInteger("elements per pixel");
        planarConfig = this.getInteger("planar configuration");

        // Palette color is expanded to 32-bit colors in place in byteData, which then becomes the
        // data array.
        if(pixelRepresentation == PALETTE_COLOR) {
            convertPaletteColor(byteData, elementBits, 0, this.dimension[2], this.dimension[2]);
            this.preserveColors = true;
            elementBits = 32;
            this.data = byteData;
        }
        else if(samplesPerPixel == 1 && elementBits <= 8) {
            if(byteData != null)
                this.data = doBytesToShorts(byteData);
            elementBits = 16;
            this.put("[0x0028][0x0101]", "0x10");
            this.put("[0x0028][0x0100]", "0x10");
            this.put("[0x0028][0x0102]", "0xf");
        }
        else if(samplesPerPixel == 1 && elementBits <= 16) {
            if(byteData != null) {
                // Packed 12-bit data is unpacked to shorts; the CIRC format with compression code
                // 2 uses its own decoder.
                if(bitsAllocated == 12 &&
                   bitsStored == 12) {
                    this.put("[0x0028][0x0101]", "0x10");
                    this.put("[0x0028][0x0100]", "0x10");
                    this.put("[0x0028][0x0102]", "0xf");
                    String frmt = this.getString("[0x0028][0x0040]", "RECT");
                    String comp = this.getString("[0x0028][0x0060]", "NONE");
                    if("CIRC".equalsIgnoreCase(frmt) && "2".equals(comp))
                        this.data = decodeCIRCFormat(byteData);
                    else
                        this.data = do12BitToShort(byteData, 0);
                }
                else {
                    this.data = doShortBytesToShort(byteData);
                    // SDC files hold shorts in the opposite byte order, so each short is swapped
                    // after conversion.
                    if(this.sdcFormat) {
                        this.doReverseShortBytes((short[])this.data);
                        this.addWarning("DicomFile", "GE SDC format - byte reversed image");
                    }
                }
            }

            // A non-short data array or a null one makes the cast or length read throw; that is
            // swallowed and the data is left as is.
            try {
                int expectedSize;
                short[] cleanup = (short[])this.data;
                // Surplus samples past width*height*frames are cut off. The warning is skipped
                // when overlay group 6000 says its data lives in the pixel tag, since that extra
                // data is expected. bitsStored is then forced to 16, which turns off the embedded
                // overlay split below.
                if(cleanup.length > this.dimension[0]*this.dimension[1]*this.dimension[2]) {
                    expectedSize = this.dimension[0]*this.dimension[1]*this.dimension[2];
                    if(this.getInteger("[0x6000][0x0200]") != 0x7FE0) {
                        String errStr = "Found too much data " + cleanup.length
                            + " Expected "
                            + this.dimension[0]*this.dimension[1]*this.dimension[2];
                        this.addWarning("DicomFile", errStr);
                        NCaseUI.trace("DicomFile", errStr, 3);
                    }
                    
                    short[] reSized = new short[expectedSize];
                    System.arraycopy(cleanup, 0, reSized, 0, expectedSize);
                    this.data = reSized;
                    bitsStored = 16;
                }
            } catch(Exception e) {
            }
            
            /* Bits above bitsStored carry the group 6000 overlay */
            if(bitsStored < 16 && this.get("[0x6000][0x0102]") != null) {
                int shift = 16 - bitsStored;
                int mask = (0xffff >> shift);
                int overlayBitMask = (0xffff ^ mask);
                int maxNdx = 0;
                int max = 0;
                try {
                    short[] idata = (short[])this.data;
                    byte[] ovl = new byte[idata.length];
                    this.overlayData = ovl;
                    for(int i=0; i<ovl.length; i++) {
                        ovl[i] = (byte)((idata[i] & overlayBitMask) >> shift);
                        idata[i] &= mask;
                        // max and maxNdx are tracked as unsigned 16-bit values but are not used
                        // after the loop.
                        if((idata[i] & 0xffff) > max) {
                            maxNdx = i;
                            max = idata[i] & 0xffff;
                        }
                    }
                }
                catch(Exception e) {}
            }
            elementBits = 16;
        }
        else if(pixelRepresentation == RGB ||
                pixelRepresentation == ARGB) {
            if(byteData != null && samplesPerPixel == 3)
                this.data = doRGBToInts(byteData, (planarConfig > 0));
            else if(byteData != null && samplesPerPixel == 4)
                this.data = doRGBAToInts(byteData, (planarConfig > 0));
            else {
                throw new IOException("DicomFile: Illegal Pixel Representation");
            }

            int len = this.dimension[0]*this.dimension[1];
            // Fewer ints than width*height*frames means either compressed data stored under an RGB
            // label or a short last frame. A successful JPEG decode returns at once; otherwise the
            // error is raised only when not even one full frame exists.
            if(((int[])this.data).length < len*this.dimension[2]) {
                try { 
                    /* Short data may be a JPEG image */
                    this.decodeJpegImage();
                    NCaseUI.trace("DicomFile", "updateFromIOD:Found jpeg in RGB encoded data", 3);
                    return;
                }
                catch(Exception e) {
                    /* Only throw if not even one frame is present; otherwise assume the last frame is short */
                    if(((int[])this.data).length < len)
                        throw new IOException("DicomFile: Short RGB data " + ((int[])this.data).length+" < "+(len*this.dimension[2]));
                    else
                        NCaseUI.trace("DicomFile", "updateFromIOD:Found short RGB encoded data["
                                      + ((int[])this.data).length +"<"+(len*this.dimension[2])
                                      +"]", 3);
                }
            }

            this.preserveColors = true;
            elementBits = 32;
            this.images = new Image[this.dimension[2]];
            for(int i=0; i<this.images.length; i++) {
                this.images[i] = new BufferedImage(this.dimension[0],
                                                   this.dimension[1], BufferedImage.TYPE_INT_RGB);
                try {
                    BufferedImage bi = ((BufferedImage)this.images[i]);
                    // Each frame is read from the flat int array at offset len*i, with scanline
                    // stride equal to the width.
                    bi.setRGB(0, 0, this.dimension[0], this.dimension[1],
                              (int[])this.data, len*i, this.dimension[0]);
                } catch(Exception e) {
                    NCaseUI.trace("DicomFile", "updateFromIOD.setRGB:"+e, 3);
                }
            }
        }
        else if((pixelRepresentation == MONOCHROME1 ||
                 pixelRepresentation == MONOCHROME2) && elementBits == 32) {
            // 32-bit grayscale is reduced to shorts; the second argument is the inverse of
            // bigEndian, so it presumably names little-endian order.
            if(byteData != null)
                this.data = doIntBytesToShort(byteData, !this.bigEndian);
            elementBits = 16;
            this.put("[0x0028][0x0101]", "0x10");
            this.put("[0x0028][0x0100]", "0x10");
            this.put("[0x0028][0x0102]", "0xf");
        }
        else if(pixelRepresentation == HSV) {
            throw new IOException("DicomFile: HSV Pixel Representation unsupported");
        }
        else if(pixelRepresentation == CMYK) {
            throw new IOException("DicomFile: CMYK Pixel Representation unsupported");
        }
        else if(pixelRepresentation == YBR_FULL ||
                pixelRepresentation == YBR_FULL_422 ||
                pixelRepresentation == YBR_PARTIAL_422 ||
                pixelRepresentation == YBR_PARTIAL_420) {
            int sz = 0;
            int len = this.dimension[0]*this.dimension[1];

            if(byteData != null) {
                if(samplesPerPixel == 3)
                    sz = byteData.length/3;
                else if(samplesPerPixel == 1)
                    sz = byteData.length;
                else if(samplesPerPixel == 4)
                    sz = byteData.length/4;
            }

            // Fewer samples than width*height*frames suggests compressed data. For partial 4:2:0
            // an MPEG start code (0x1b3 sequence or 0x1ba pack) in the first four bytes marks a
            // movie and sets the MPEG transfer syntax; then a JPEG decode is tried; only after
            // both fail is it treated as subsampled 4:2:2.
            if(sz < len*this.dimension[2]) {
                if(pixelRepresentation == YBR_PARTIAL_420) {
                    try {
                        this.decodeMovie(byteData);
                        byte[] b = (byte[])this.data;
                        int word = ((b[0] & 0xff) << 24) |
                            ((b[1] & 0xff) << 16) |
                            ((b[2] & 0xff) << 8)  |
                            (b[3] & 0xff);
                        /* MPEG sequence or pack header start code */
                        if(word == 0x1b3 || word == 0x1ba) {
                            NCaseUI.trace("DicomFile", "updateFromIOD:Found MPEG in YBR encoded data", 3);
                            this.mpg = true;
                            this.transferSyntax = "1.2.840.10008.1.2.4.100";
                            return;
                        }
                    }
                    catch(Exception e) {}
                }

                try { 
                    this.decodeJpegImage();
                    NCaseUI.trace("DicomFile", "updateFromIOD:Found jpeg in YBR encoded data", 3);
                    return;
                }
                catch(Exception e) {}

                if(pixelRepresentation == YBR_FULL_422) {
                    if(planarConfig != 0)
                        NCaseUI.trace("DicomFile",
                                      "updateFromIOD: YBR_FULL_422 should have planar config=0 Not "
                                      +planarConfig, 3);

                    this.data = doYBRFull422ToRGB(byteData);
                }
                else if(pixelRepresentation == YBR_PARTIAL_422) {
                    if(planarConfig != 0)
                        NCaseUI.trace("DicomFile",
                                      "updateFromIOD: YBR_PARTIAL_422 should have planar config=0 Not "
                                      +planarConfig, 3);

                    this.data = doYBRPartial422ToRGB(byteData);
                }
                
                // Less than one full frame after conversion is an error; a partial last frame is
                // only traced.
                if(((int[])this.data).length < len) {
                    throw new IOException("DicomFile: Short YBR data " + ((int[])this.data).length+" < "+(len*this.dimension[2]));
                }
                else if(((int[])this.data).length < len*this.dimension[2]) {
                    NCaseUI.trace("DicomFile",
                                  "updateFromIOD:Found short YBR encoded data["
                                  + ((int[])this.data).length +"<"+(len*this.dimension[2])
                                  +"]", 3);
                }
                
            }
            else {
                // Full-sized YBR data of any of the four kinds is converted with the full-range
                // converter.
                this.data = doYBRFullToRGB(byteData);
            }

            // After conversion the data is RGB ints, so the photometric tag and interpretation are
            // rewritten to RGB.
            this.preserveColors = true;
            elementBits = 32;
            pixelRepresentation = RGB;
            this.put("[0x0028][0x0004]", "RGB");
            this.put("element interpretation", "RGB");

            this.images = new Image[this.dimension[2]];
            for(int i=0; i<this.images.length; i++) {
                this.images[i] = new BufferedImage(this.dimension[0],
                                                   this.dimension[1], BufferedImage.TYPE_INT_RGB);
                try {
                    BufferedImage bi = ((BufferedImage)this.images[i]);
                    int[] rgb = new int[len];
                    // The total of each frame's pixels is computed but never used.
                    double total=0.0;
                    System.arraycopy((int[])this.data, i*len, rgb, 0, len);
                    for(int k=0; k< len; k++)
                        total += (double) rgb[k];
					
                    bi.setRGB(0, 0, this.dimension[0], this.dimension[1],
                              rgb, 0, this.dimension[0]);
                } catch(Exception e) {
                    NCaseUI.trace("DicomFile", "updateFromIOD.setYBR:"+e, 3);
                }
            }
        }
        else {
            throw new IOException("DicomFile: Unexpected Pixel Representation="
                                  +pixelRepresentation);
        }

        // Element type follows the final element bits: 8 gives byte, 16 short, anything else long.
        this.putInteger("element bits", elementBits);

        if(elementBits == 8)
            this.put("element type", "DM_BYTE");
        else if(elementBits == 16)
            this.put("element type", "DM_SHORT");
        else
            this.put("element type", "DM_LONG");

        updateOverlayFromIOD();

        /* Reverse the frames of axial ADAC files acquired head in, supine */
        if(this.flavor == 1 &&
           this.subtype == 5) {
            String dir = getString("[0x0054][0x0414][0].[0x0008][0x0104]");
            String orient = getString("[0x0054][0x0410][0]."+
                                      "[0x0054][0x0412][0].[0x0008][0x0104]");
            if(dir != null && orient != null &&
               "HEAD_IN".equals(dir.trim()) &&
               "SUPINE".equals(orient.trim())) {
                try { reverseFrames(); }
                catch(DataFileException e) { NCaseUI.trace("DicomFile", "updateFromIOD adac axial:"+e, 3); }
            }
        }
        
        this.dataComplete = true;
        this.percentLoaded = 100;
    }

    private void updateOverlayFromIOD() {
        /* reset current overlay */
        overlayData = makeOverlayData(IOD, dimension[0], dimension[1]);
    }

    public static byte[] makeOverlayData(MessageItem item, int dim0, int dim1) {
        byte[] ovlData = null;
        // Overlay groups 6000, 6002, and so on are scanned in order; the first group with no
        // [0x3000] data ends the scan, so a gap hides all later groups. Each group is stamped with
        // value i+1 in the shared buffer, so a later group overwrites earlier ones where they
        // overlap.
        for(int i=0; i<255; i+=2) {
            String str = Integer.toHexString(i);
            String idStr;
            if(str.length() == 1)
                idStr = "[0x600"+str+"]";
            else
                idStr = "[0x60"+str+"]";
            byte[] ovl = item.getValue(idStr+"[0x3000]");
            if(ovl == null)
                break;

            short x1 = 0;
            short y1 = 0;
            int width = dim0;
            int height = dim1;
			
            // Origin, rows and columns default to the full image when absent or zero; rows and
            // columns are read unsigned.
            short[] shorts = item.getShortArray(idStr+"[0x0050]");
            if(shorts != null && shorts.length == 2) {
                x1 = shorts[0];
                y1 = shorts[1];
            }
            int cols = item.getShort(idStr+"[0x0011]");
            if(cols != 0) {
                width = cols & 0xffff;
            }
            int rows = item.getShort(idStr+"[0x0010]");
            if(rows != 0) {
                height = rows & 0xffff;
            }

            // The output buffer is allocated only once some overlay is found, so the result is
            // null when there are none.
            if(ovlData == null)
                ovlData = new byte[dim0 * dim1];

            try {
                // An overlay covering exactly the full image at origin 0,0 uses the direct copy;
                // any other size or position is placed within the image bounds.
                if(x1 == 0 && y1 == 0 && width == dim0 && height == dim1) 
                    doBitsToBytes(ovl, ovlData, (byte)(i + 1));
                else
                    doBitsToBytes(ovl, x1, y1, width, height, 
                                  ovlData, dim0, dim1, (byte)(i + 1));
            } catch (Exception e) {
                NCaseUI.trace("DicomFile", "updateOverlayFromIOD:"+
                              "Additional overlay data at "+idStr+
                              "[0x3000] length="+ovl.length+" Caused Exception:"+e, 2);
            }
        }
        return ovlData;
    }


  /** RLE decompressor.
   */
  private void decodeRLEImage() throws IOException {
    byte[] aStream= IOD.getValue("[0x7fe0][0x0010]"); // get the stream data
    int PixelType = getPixelRepresentation(); // Supports all types, color or mono
    try{
      byte[][] frags = defragStream(aStream);
      if (frags.length != dimension[2]) {
        NCaseUI.trace("DicomFile", "decodeRLEImage: Frame count not expected, wanted " + dimension[2] + " got " + frags.length, 2);
        dimension[2] = frags.length; // set to actual number decoded.
      }
      int aFrameSize = dimension[0] * dimension[1];
      for (int i = 0; i < frags.length; ++i) {
        byte[][] decoded = decodeRLEFrame(frags[i], dimension[0] * dimension[1]);
        if (decoded.length == 1) { // 1 component = 8 bit data
          byte[] aScan = decoded[0]; // Single component = 8 bit components or RGB color LUT
          if (PixelType == PALETTE_COLOR) {
            convertPaletteColor(aScan, 8, i, 1, frags.length);
            preserveColors = true;
          }
          else {
            if (data == null) {
              data = new short[aFrameSize * dimension[2]];
            }
            short[] sdata = (short[])data;
            for (int l = 0; l < aScan.length; ++l) {
              sdata[i * aFrameSize + l] = (short)(aScan[l] & 0x00FF);
            }
            //  force/indicate the data array is 16 bit
            put("[0x0028][0x0101]", "0x10");
            put("[0x0028][0x0100]", "0x10");
            put("[0x0028][0x0102]", "0xf");
          }
        }
        else if (decoded.length == 2) { // 2 components = 16 bit data, high byte first
          if (data == null) {
            data = new short[aFrameSize * dimension[2]];
          }
          short[] sdata = (short[])data;
          byte[] msb = decoded[0];
          byte[] lsb = decoded[1];
          for (int l = 0; l < msb.length; ++l) {
            sdata[i * aFrameSize + l] = (short)(((msb[l] & 0x00FF) << 8) | (lsb[l] & 0x00FF));
          }
          //  force/indicate the data array is 16 bit
          put("[0x0028][0x0101]", "0x10");
          put("[0x0028][0x0100]", "0x10");
          put("[0x0028][0x0102]", "0xf");
        }
        else if (decoded.length == 3) { // 3 components = RGB
          if (data == null) {
            data = new int[aFrameSize * dimension[2]];
          }
          int[] idata = (int[])data;
          byte[] red   = decoded[0];
          byte[] green = decoded[1];
          byte[] blue  = decoded[2];
          for (int l = 0; l < red.length; ++l) {
            idata[i * aFrameSize + l] = ((red[l] & 0x00FF) << 0x10) | ((green[l] & 0x00FF) << 8) | (blue[l] & 0x00FF);
          }
          if (images == null) {
            images = new BufferedImage[dimension[2]];
          }
          images[i] = new BufferedImage(dimension[0], dimension[1], BufferedImage.TYPE_INT_RGB);
          try {
            ((BufferedImage)images[i]).setRGB(0, 0, dimension[0], dimension[1], (int[])data, i * aFrameSize, dimension[0]);
          }
          catch(Exception err) {
            NCaseUI.trace("DicomFile", "decodeRLEImage.setRGB:" + err, 3);
          }
          preserveColors = true;
          //  force/indicate the data array is 8 bit
          put("[0x0028][0x0101]", "0x8");
          put("[0x0028][0x0100]", "0x8");
          put("[0x0028][0x0102]", "0x7");
        }
        else {
          throw new IOException("DicomFile.decodeRLEImage: Unexpected RLE components = " + decoded.length);
        }
      }
    }
    catch(IOException err) {
      throw err;
    }
    catch(Exception eee) {
      throw new IOException("DicomFile.decodeRLEImage:" + eee);
    }
    dataComplete = true;
    percentLoaded=100;
  }

  /** RLE compression Decoder.
   * @param buffer byte[]
   * @param frameSize int
   * @return results[][] one decoded plane per RLE segment
   */
  private byte[][] decodeRLEFrame(byte[] buffer, int frameSize) throws IOException {
    byte[][] results = (byte[][])null;
    int inPixel = 0;
    int outPixel = 0;
    int nSegs = 0;
    int jj,ii;
    byte data;
    try{
      nSegs = ((buffer[3] & 0x00FF) << 24) | ((buffer[2] & 0x00FF) << 16) | ((buffer[1] & 0x00FF) << 8) | (buffer[0] & 0x00FF);
      if ((nSegs <= 0) || (nSegs > 15)) {
        throw new IOException("DicomFile.decodeRLEFrame: Bad RLE Segment count=" + nSegs);
      }
      results = new byte[nSegs][frameSize];
      // read component offset table.
      for (jj = 0; jj < results.length; ++jj ) {
        inPixel = ((buffer[3 + jj * 4 + 4] & 0x00FF) << 24) |
                   ((buffer[2 + jj * 4 + 4] & 0x00FF) << 16) |
                   ((buffer[1 + jj * 4 + 4] & 0x00FF) << 8) |
                    (buffer[0 + jj * 4 + 4] & 0x00FF);
        //  Decode each /compressed/ byte into assocated plane
        outPixel = 0;
        byte[] scanLine = results[jj];
        while(outPixel < frameSize) {
          data = buffer[inPixel++];
          if (data >= 0) { // literal run of data + 1 bytes
            int len = (data & 0x00FF) + 1;
            for (ii = 0; ii < len; ++ii) {
              scanLine[outPixel++] = buffer[inPixel++];
            }
          }
          else if ((data < (byte)0x00) && (data > (byte)0x80)) { // (0x80 - 0xFF = -128 ...-1)
              int len = -data + 1; // repeat the next byte -data + 1 times
              for (ii = 0; ii < len; ++ii) {
                scanLine[outPixel++] = buffer[inPixel];
              }
              inPixel++; // adjust
          }
          else { // (data == -128) no op
            inPixel++; // just skip it.
          }
        }
      }
    }
    catch (IOException notSuperErr) {
      throw notSuperErr;
    }
    catch (Exception foonly) {
      throw new IOException("DicomFile.decodeRLEFrame: " + foonly);
    }
    return results;
  }

  /** JPeg Image delegate decoder.
   */
  private void decodeJpegImage() throws IOException {
    byte[] aStream = IOD.getValue("[0x7fe0][0x0010]");
    int frag = 1;
    try{
      byte[][] partition = defragStream(aStream);
      byte[] frame1 = partition[0];
      JPegDataFile jdf=null;
      //Get compression coeff
      double compValue=1.0;
      String aValue = IOD.getString("[0x0009][0x3100]");
      if(aValue!=null) {
        try {
          compValue = (new Double(aValue)).doubleValue();
        }
        catch(Exception ignored) { } // nop
        if(compValue<=0.0) {
          compValue =1.0;
        }
      }
      //  and if its a custom value
      String transfer_syntax1 = IOD.getString("[0x0009][0x3101]", IOD.getContainingSyntax());
      if (transfer_syntax1 != null) {
        transferSyntax = transfer_syntax1;
      }
      jdf = new JPegDataFile(frame1, compValue, transfer_syntax1);
      dimension[0] = jdf.dimension[0];
      dimension[1] = jdf.dimension[1];
      dimension[2] = partition.length;
      try{
        Image tmp = jdf.getImage(0);
        int type = ((BufferedImage)tmp).getType();
        if(type < 10) { // image types below TYPE_BYTE_GRAY
          images = new Image[dimension[2]];
          images[0] = tmp;
          for (int i2 = 1; i2 < images.length; i2++ ) {
            jdf = new JPegDataFile(partition[i2], compValue, transfer_syntax1);
            images[i2] = jdf.getImage(0);
          }
          String chrom = getString("[0x0028][0x0004]","");
          if (("RGB".equals(chrom) == false) && (chrom.startsWith("YBR") == false)) {
            NCaseUI.trace("DicomFile", "decodeJpegImage: Found colour jpeg type " + type + " with [0x0028][0x0004]" + "=" + chrom, 3);
          }
          if (chrom.startsWith("MONO") == false) {
            preserveColors = true;
            put("[0x0028][0x0004]", "RGB");
            put("[0x0028][0x0101]", "0x8");
            put("[0x0028][0x0100]", "0x8");
            put("[0x0028][0x0102]", "0x7");
            dataComplete = true;
            percentLoaded = 100;
            return;
          }
          preserveColors = false; // mono data delivered in a colour format is converted back
          put("[0x0028][0x0004]", "MONOCHROME2");
        }
      }
      catch(Exception ignored) {
        // fall through to greyscale decoding
      }
      short[] in = (short[])jdf.getData();
      int totalSize = dimension[0] * dimension[1] * dimension[2];
      data = new short[totalSize];
      System.arraycopy(in, 0, (short[])data, 0, in.length);
      for (frag = 1; frag < partition.length; ++frag) {
        short[] lastPixels = null;
        byte[] frame = partition[frag];
        if (frame == null) {
          NCaseUI.trace("DicomFile", "decodeJpegImage - short image buffer ends at " + (frag + 1) + "/" + partition.length, 2);
          dimension[2] = frag; // set to actual number decoded.
          break;
        }
        try{
          JPegDataFile jdf2 = new JPegDataFile(frame, compValue, transfer_syntax1);
          lastPixels = (short[])jdf2.getData();
          if ((jdf2.dimension[0] != dimension[0]) || (jdf2.dimension[1] != dimension[1])) {
            NCaseUI.trace("DicomFile", "decodeJpegImage: Different JPeg sizes in one stream is unsupported", 2);
            lastPixels = new short[dimension[0] * dimension[1]]; // blank it.
          }
        }
        catch(Exception ignored) {
          lastPixels = new short[dimension[0] * dimension[1]]; // undecodable frame becomes a blank frame
          NCaseUI.trace("DicomFile", "decodeJpegImage[" + frag + "] " + ignored, 2);
        }
        System.arraycopy(lastPixels, 0, (short[])data, dimension[0] * dimension[1] * frag, lastPixels.length);
      }
    }
    catch(Exception err) {
      throw new IOException("DicomFile.decodeJpegImage:" + err);
    }
    //  force/indicate the data array is 16 bit
    put("[0x0028][0x0101]", "0x10");
    put("[0x0028][0x0100]", "0x10");
    put("[0x0028][0x0102]", "0xf");
    String aType = getString("[0x0028][0x0004]", "");
    String anOrientation2 = getString("[0x2010][0x0100]", "");
    if (aType.startsWith("MONOCHROME1") && anOrientation2.startsWith("BLACK")) {
      correctMono1Baseline();
      maximumIsValid = false; // re-calculate min and max
      minimumIsValid = false;
    }
    dataComplete = true;
    percentLoaded=100;
  }

  private void decodeMovie() throws IOException {
    byte[] aStream = IOD.getValue("[0x7fe0][0x0010]");
    decodeMovie(aStream);
  }

  private void decodeMovie(byte[] aStream) throws IOException {
    try{
      byte[][] partition = defragStream(aStream);
      if (partition == null || partition.length < 1) {
        NCaseUI.trace("DicomFile", "decodeMovie - empty Stream", 3);
        return;
      }
      if (partition.length > 1) {
        NCaseUI.trace("DicomFile", "decodeMovie -More than 1 fragment is not allowed", 3);
      }
      byte[] aMovie = partition[0];
      this.aMovie = new MPegDataFile(aMovie);
      this.aMovie.addListener(this);
      data = aMovie; // keep a reference of it around.
    }
    catch(Exception faulty) {
      throw new IOException("DicomFile -decodeMovie:" + faulty);
    }
  }

  /** has a movie to play property?
   * @return boolean true iff a movie stream object is present.
   */
  public boolean isMovie() {
    if (this.aMovie != null) {
      return true;
    }
    return false;
  }

  /** if a video class is present and not playing, command it to play.
   */
  public void play() {
    if (aMovie != null) {
      if(aMovie.isPlaying() == false) {
        aMovie.play();
      }
    }
  }

  /** if a video class is present, query whether it plays.
   * @return boolean true iff a video source class is actually playing now.
   */
  public boolean isPlaying() {
    if (aMovie != null) {
      return aMovie.isPlaying();
    }
    return false;
  }

  /** Lookup the internal mode of the pixel array.
   * Maps the "element interpretation" value to one of the pixel representation constants.
   * @return MONOCHROME2 if it is missing or unknown.
   */
  public int getPixelRepresentation() {
    String anInt = getString("element interpretation");
    if (anInt == null) {
      return DicomFile.MONOCHROME2;
    }
    anInt = anInt.trim().toUpperCase(NCaseUI.getSystemLocale());
    if ("MONOCHROME1".equals(anInt)) {
      return DicomFile.MONOCHROME1;
    }
    else if ("MONOCHROME2".equals(anInt)) {
      return DicomFile.MONOCHROME2;
    }
    else if ("PALETTE COLOR".equals(anInt)) {
      return DicomFile.PALETTE_COLOR;
    }
    else if ("RGB".equals(anInt)) {
      return DicomFile.RGB;
    }
    else if ("HSV".equals(anInt)) {
      return DicomFile.HSV;
    }
    else if ("ARGB".equals(anInt)) {
      return DicomFile.ARGB;
    }
    else if ("CMYK".equals(anInt)) {
      return DicomFile.CMYK;
    }
    else if ("YBR_FULL".equals(anInt)) {
      return DicomFile.YBR_FULL;
    }
    else if ("YBR_FULL_422".equals(anInt)) {
      return DicomFile.YBR_FULL_422;
    }
    else if ("YBR_PARTIAL_422".equals(anInt)) {
      return DicomFile.YBR_PARTIAL_422;
    }
    else if ("YBR_PARTIAL_420".equals(anInt)) {
      return DicomFile.YBR_PARTIAL_420;
    }
    else {
      return DicomFile.MONOCHROME2;
    }
  }

  /** Makes a numeric UID segment.
  * @param mods Hdr - previously created modifiers, or null if new.
  * @param aUID String key looked up first
  * @param defaultUUID String key used when aUID is not found
  * @param maxSize int maximum allowable digits
  * @return String "0" if neither key is found
  */
  private String makeUIDSegment(Hdr mods, String aUID, String defaultUUID, int maxSize) {
    String anID = null;
    if (mods != null) {
      anID = mods.getString(aUID, getString(defaultUUID,null)); // lookup in lineage;
    }
    if (anID == null) {
      anID = getString(aUID,getString(defaultUUID,null)); // lookup in myself
    }
    if (anID == null) {
      return "0";
    }
    return stringToIntString(anID, maxSize);
  }

  /** converts a string into a string of digits from the absolute value of its hash code.
  * @param str String
  * @param maxSize int maximum allowable digits, the last ones are kept
  * @return String
  */
  private String stringToIntString(String str, int maxSize) {
    String result = "" + Math.abs(str.hashCode());
    if (result.length() > maxSize) {
      result = result.substring(result.length()-maxSize);
    }
    return result;
  }

  /** Detector vector, supplied or generated.
   * @return byte[]
   */
  private byte[] getDetectorVector() {
    String aVector = getString("[0x0054][0x0020]"); // get supplied Vector
    if (aVector != null) {
      return encodeShortArray(aVector);
    }
    return encodeShortArray(dimension[2], 1);
  }

  /** Time slot vector, supplied or generated.
   * @return byte[]
   */
  private byte[] getTimeSlotVector() {
    String aVector = getString("[0x0054][0x0070]"); // get supplied Vector
    if (aVector != null) {
      return encodeShortArray(aVector);
    }
    return encodeShortArray(dimension[2], 1, 1, getNumPhases());
  }

  /** Time slice vector, supplied or generated.
   * @return byte[]
   */
  private byte[] getTimeSliceVector() {
    String aVector = getString("[0x0054][0x0100]"); // get supplied Vector
    if (aVector != null) {
      return encodeShortArray(aVector);
    }
    return encodeShortArray(dimension[2], 1, 1);
  }

  /** Slice vector, supplied or generated.
   * @return byte[]
   */
  private byte[] getSliceVector() {
    String aVector = getString("[0x0054][0x0080]"); // get supplied Vector
    if (aVector != null) {
      return encodeShortArray(aVector);
    }
    return encodeShortArray((short)1, getNumPhases(), 1, dimension[2] / getNumPhases());
  }

  /** R-R interval vector, supplied or generated.
   * @return byte[]
   */
  private byte[] getRRVector() {
    String aVector = getString("[0x0054][0x0060]"); // get supplied Vector
    if (aVector != null) {
      return encodeShortArray(aVector);
    }
    return encodeShortArray(dimension[2], 1);
  }

  /** Energy window vector, supplied or generated.
   * @return byte[]
   */
  private byte[] getEnergyVector() {
    String aVector = getString("[0x0054][0x0010]"); // get supplied Vector
    if (aVector != null) {
      return encodeShortArray(aVector);
    }
    if (getNumEnergyWindows() == dimension[2]) {
      return encodeShortArray(dimension[2], 1, 1);
    }
    return encodeShortArray(dimension[2], 1);
  }

  /** Number of energy windows, at least 1.
   * @return int
   */
  private int getNumEnergyWindows() {
    int nWindows = getInteger("[0x0054][0x0011]");
    if (nWindows == 0) {
      nWindows = getInteger("number of isotopes");
      if (nWindows == 0) {
        nWindows = 1;
      }
    }
    return nWindows;
  }

  /** Number of R-R intervals, at least 1.
   * @return int
   */
  private int getNumRRs() {
    int nEnes = getInteger("[0x0054][0x0061]");
    if (nEnes == 0) {
      nEnes = 1;
    }
    return nEnes;
  }

  /** Number of detectors, at least 1.
   * @return int
   */
  private int getNumDetectors() {
    int nDetectors = getInteger("[0x0054][0x0021]");
    if (nDetectors == 0) {
      nDetectors = getInteger("tomo number of heads");
      if (nDetectors == 0) {
        nDetectors = 1;
      }
    }
    return nDetectors;
  }

  /** splits the data block into the constituent Pieces.
   * @return byte[][] constituent parts, if any.
   */
  private byte[][] defragStream(byte[] stream) {
    int filePointer = 0;
    int addSize = 0; // add all sizes of removed fragments
    int nCount = 0; // add all data fragments >1 nCount
    int partSize1=0;
    byte[][] result = (byte[][])null;
    int[] offsets = null;
    try {
      // scan and accumulate the length of the data fragments.
      while(filePointer < (stream.length - 1)) {
        if (MessageItem.tagToString(stream, filePointer).equals("[0xfffe][0xe000]")) {
          int aLen = MessageItem.getTagIntValue(stream, filePointer + 4);
          if ((aLen < 0) || (aLen > (stream.length - filePointer - 8))) {
            NCaseUI.trace("DicomFile", "defragStream fragment length " + aLen + " exceeds stream @ Frag=" + nCount, 3);
            break;
          }
          filePointer += aLen + 8; // skip the item header and its data
          if(nCount > 0) { // skip the first in
            addSize += aLen;
          }
          else {
            partSize1 = aLen;
          }
          ++nCount;
        }
        else {
          break;
        }
      }
      //Allocate the storage area
      filePointer = 0;
      byte[] streamT = new byte[addSize]; // scratch pad for inflated data
      if (partSize1 > 0) {
        result = new byte[partSize1 / 4][]; // one entry per offset table value
      }
      else {
        result = new byte[1][]; // the only usable value.
      }
      // extract the data fragments
      int skip = 0;
      int nCount2=0; // new counter
      while(filePointer < (stream.length - 1)) {
        if (MessageItem.tagToString(stream, filePointer).equals("[0xfffe][0xe000]")) {
          int aLen = MessageItem.getTagIntValue(stream, filePointer + 4);
          filePointer += 8;
          if ((filePointer + aLen) > stream.length) {
            NCaseUI.trace("DicomFile", "defragStream end of stream " + (filePointer + aLen) + ">" + stream.length + " @ Frag=" + nCount2, 3);
            break;
          }
          if (nCount2 > 0) {
            System.arraycopy(stream, filePointer, streamT, skip, aLen); // safe copy
            skip += aLen;
          }
          else { // set up the offsets on the 1st element.
            if (aLen == 0) {
              offsets = new int[1]; // has single image with zero offsets
              offsets[0] = 0;
            }
            else {
              int nOffsets = aLen / 4;
              offsets = new int[nOffsets];
              int filePointer2 = filePointer;
              for (int ii = 0; ii < nOffsets; ++ii) {
                offsets[ii] = MessageItem.getTagIntValue(stream, filePointer2);
                filePointer2 += 4;
              }
            }
          }
          filePointer += aLen;
          ++nCount2;
        }
        else {
          break;
        }
      }
      if (partSize1 > 0) {
        if ((partSize1 > 1) && (offsets.length == (nCount2 - 1))) {
          // offsets still count the item headers, remove them
          int nBias = 8;
          for (int k = 1; k < offsets.length; ++k) {
            if (offsets[k] > 0) {
              offsets[k] = offsets[k] - nBias;
              nBias += 8; // bias grows per found header
            }
          }
        }
        // cut up each frame if possible.
        for (int i = 0; i < offsets.length; ++i) {
          if ((i > 0) && (offsets[i] == 0)) {
            NCaseUI.trace("DicomFile", "defragStream incomplete index @" + i, 3);
            break;
          }
          int aFragSize;
          if (i == (offsets.length - 1)) {
            aFragSize = streamT.length - offsets[i];
          }
          else {
            aFragSize = offsets[i + 1] - offsets[i]; // normal case
          }
          if (aFragSize <= 0) {
            NCaseUI.trace("DicomFile", "defragStream unexpected frag size=" + aFragSize + " at frag=" + i, 2);
            break;
          }
          if ((offsets[i] + aFragSize) > streamT.length) {
            NCaseUI.trace("DicomFile", "defragStream short out stream" + (offsets[i] + aFragSize) + ">" + streamT.length + " @ Frag=" + i, 3);
            break;
          }
          result[i] = new byte[aFragSize];
          System.arraycopy(streamT, offsets[i], result[i], 0, aFragSize); // safe copy
        }
      }
      else {
        result[0] = streamT; // empty offset table, all fragments form one piece
      }
    }
    catch(Exception e) {
      NCaseUI.trace("DicomFile", "defragStream: " + e, 2);
      result = new byte[1][]; // the only usable value.
      result[0] = stream; // fall back to the original stream.
    }
    return result;
  }


	//********************************************************
	// Static stream processing
	/* This method is handed over a number of byte[] fragments
	 * and constructs a fragmented DICOM stream with an offset table.
	 */
	 public static byte[] makeFragmentedStream(byte[][] fragments, boolean addDelimiter)
	 {
		// Construct Sequence:
		// a)Item tag+length,b)offset table,c)items(Tag,Length,Value+optional padding)+(optional delimiter)
		String pixTag = "[0xfffe][0xe000]";
		String delimTag = "[0xfffe][0xe0dd]";

		// The header is one item tag, its 4-byte length and a 4-byte offset per fragment; for 3
		// fragments that is 4+4+12 = 20 bytes.
		int headerLength = 4 + 4 + 4*fragments.length; // item tag+length+offset table
		int length = headerLength;
		int i, k, counter = 0;
		for (i=0; i<fragments.length; i++)
		{
			// Each fragment item gets its own tag and length; an odd fragment gets one pad byte so
			// every item value stays even-length, e.g. 5 bytes take 4+4+6 = 14.
			if ((fragments[i].length & 1) != 0)
				length += 4 + 4 + 1 + fragments[i].length;
			else
				length += 4 + 4 + fragments[i].length;
		}
		// The delimiter is an 8-byte tag plus a length, but only the tag is written below; the
		// last 4 bytes stay zero, which is the delimiter's zero length.
		if (addDelimiter)
			length += 4 + 4;
		byte[] b3Frames = new byte[length];
		int group = MessageItem.getGroup(pixTag);
		int tag = MessageItem.getTag(pixTag);
		b3Frames[counter++] = (byte)(group & 0xff);
		b3Frames[counter++] = (byte)((group>>8) & 0xff);
		b3Frames[counter++] = (byte)(tag & 0xff);
		b3Frames[counter++] = (byte)((tag>>8) & 0xff);
		// The offset table item's length excludes its own 8-byte tag and length, so it is 4 bytes
		// per fragment.
		int len = headerLength-8;
		b3Frames[counter++] = (byte)(len & 0xff);
		b3Frames[counter++] = (byte)((len>>8) & 0xff);
		b3Frames[counter++] = (byte)((len>>16) & 0xff);
		b3Frames[counter++] = (byte)((len>>24) & 0xff);
		// Here length is reset to 0 and is only used as the base for indexing the offset table,
		// which starts at byte 8.
		length = 0;
		counter = headerLength;
		int start = 0;
		// we have to provide an OffsetTable
		for (k=0; k<fragments.length; k++)
		{
			// Each offset is counted from the first fragment item, right after the offset table;
			// with fragments of 5 and 4 bytes the offsets are 0 and 14.
			b3Frames[length+8+k*4] = (byte)(start & 0xff);
			b3Frames[length+9+k*4] = (byte)((start>>8) & 0xff);
			b3Frames[length+10+k*4] = (byte)((start>>16) & 0xff);
			b3Frames[length+11+k*4] = (byte)((start>>24) & 0xff);
			b3Frames[counter++] = (byte)(group & 0xff);
			b3Frames[counter++] = (byte)((group>>8) & 0xff);
			b3Frames[counter++] = (byte)(tag & 0xff);
			b3Frames[counter++] = (byte)((tag>>8) & 0xff);
			int frameLength = fragments[k].length;
			if ((frameLength & 1) != 0)
				frameLength++;
			b3Frames[counter++] = (byte)(frameLength & 0xff);
			b3Frames[counter++] = (byte)((frameLength>>8) & 0xff);
			b3Frames[counter++] = (byte)((frameLength>>16) & 0xff);
			b3Frames[counter++] = (byte)((frameLength>>24) & 0xff);
			System.arraycopy(fragments[k], 0, b3Frames, counter,
					fragments[k].length);
			// The counter moves by the padded length; the pad byte stays zero because the array is
			// freshly allocated.
			counter += frameLength;
			start += (8+frameLength);
		}
		if (addDelimiter)
		{
			group = MessageItem.getGroup(delimTag);
			tag = MessageItem.getTag(delimTag);
			b3Frames[counter++] = (byte)(group & 0xff);
			b3Frames[counter++] = (byte)((group>>8) & 0xff);
			b3Frames[counter++] = (byte)(tag & 0xff);
			b3Frames[counter++] = (byte)((tag>>8) & 0xff);
		}
		return(b3Frames);
	 }
	 public RoiFile getAssociatedRois() { return(rfl); }
	// this is a very lengthy implementation just to get the
   // equals method to be a fast determiner whether two dicom
   // images refer actually to the same slice in a volume..
   public boolean equals(DicomFile m)
   {
     // Two files count as equal only if the SOP instance UID, the series and study UIDs, the
     // study, series and content date and time, and the patient name, birth date and ID all match;
     // a tag missing on both sides compares as an empty string and therefore matches.
     String s, sox, soy;
     String p;
     String i = m.getString("[0x0008][0x0018]", "");
     String ox = m.getString("[0x0020][0x000e]", "");
     String oy = m.getString("[0x0020][0x000d]", "");
     String sa = m.getString("[0x0008][0x0020]", "");
     String st = m.getString("[0x0008][0x0030]", "");
     String pa = m.getString("[0x0008][0x0021]", "");
     String pt = m.getString("[0x0008][0x0031]", "");
     String sp = m.getString("[0x0008][0x0023]", "");
     String pp = m.getString("[0x0008][0x0033]", "");
     String ni = m.getString("[0x0010][0x0010]", "");
     String nd = m.getString("[0x0010][0x0030]", "");
     String ip = m.getString("[0x0010][0x0020]", "");
     boolean sm = true;
     s = this.getString("[0x0008][0x0018]", "");
     sm = sm && s.equals(i);
     sox = this.getString("[0x0020][0x000e]", "");
     sm = sm && sox.equals(ox);
     soy = this.getString("[0x0020][0x000d]", "");
     sm = sm && soy.equals(oy);
     sm = sm && this.getString("[0x0008][0x0020]", "").equals(sa);
     sm = sm && this.getString("[0x0008][0x0030]", "").equals(st);
     sm = sm && this.getString("[0x0008][0x0021]", "").equals(pa);
     sm = sm && this.getString("[0x0008][0x0031]", "").equals(pt);
     s = this.getString("[0x0008][0x0023]", "");
     sm = sm && s.equals(sp);
     p = this.getString("[0x0008][0x0033]", "");
     sm = sm && p.equals(pp);
     s = this.getString("[0x0010][0x0010]", "");
     sm = sm && s.equals(ni);
     s = this.getString("[0x0010][0x0030]", "");
     sm = sm && s.equals(nd);
     s = this.getString("[0x0010][0x0020]", "");
     sm = sm && s.equals(ip);
     return(sm);
   }
   //********************************************************
   public void setUnlimitedSequences(boolean flag) { forceUnlimitedSequences = flag; }
   public void setDontWriteEmptySequences(boolean flag) { dontWriteEmptySequences = flag; }
   public void setTransferSyntax(String ts) { setTransferSyntax(ts, transferQuality); }
   public void setTransferSyntax(String ts, double quality) { setTransferSyntax(ts, quality, transferRate, transferTile); }
   public void setTransferSyntax(String ts, double quality, double rate) { setTransferSyntax(ts, quality, rate, transferTile); }
   /**
    * Changing the syntax, rate, quality or tile size drops the cached IOD so that the next write
    * re-encodes the pixels with the new settings.
    */
   public void setTransferSyntax(String ts, double quality, double rate, int[] tile)
   {
     // A null syntax means implicit VR little endian.
     if (ts == null)
       ts = "1.2.840.10008.1.2";
     if (!ts.equals(transferSyntax) || rate != transferRate || quality != transferQuality)
       disposeIOD();
     // A tile array that differs only by reference but has the same sizes keeps the IOD.
     if (tile != transferTile)
     {
       if (tile == null || transferTile == null)
         disposeIOD();
       else if (tile[0] != transferTile[0] || tile[1] != transferTile[1])
         disposeIOD();
     }
     super.setTransferSyntax(ts, quality, rate, tile);
   }
   public void remove(String tag)
   {
     // Removing a tag makes a cached IOD stale unless the caller asked to keep it; in that case
     // only a trace is logged and the IOD keeps the removed tag.
     if (!keepIOD)
       disposeIOD();
     else if (IOD != null)
       NCaseUI.trace("DicomFile", "remove tag "+tag+" from preserved IOD !", 3);
     super.remove(tag);
   }
   public Object remove(Object tag)
   {
     if (!keepIOD)
       disposeIOD();
     else if (IOD != null)
       NCaseUI.trace("DicomFile", "remove tag "+tag+" from preserved IOD !", 3);
     return(super.remove(tag));
   }
   public void setDefaultTransferSyntax()
   {
     if (!"1.2.840.10008.1.2".equals(transferSyntax))
       disposeIOD();
     super.setDefaultTransferSyntax();
   }
   public void setPrefersTrueColor(boolean flag)
   {
     if (flag != prefersTrueColor)
     {
       disposeIOD();
       super.setPrefersTrueColor(flag);
     }
   }
   // CIRC compression is not supported; yields a blank image
   private short[] decodeCIRCFormat(byte[] pixData)
   {
			// The result is all zeros, one short per pixel of one frame.
			short[] sImg= new short[dimension[0]*dimension[1]];
      NCaseUI.trace("DicomFile", "decodeCIRCFormat unsupported compression in ACR/NEMA", 2);
      return(sImg);
   }
   public void disposeMovie()
   {
     if (aMovie != null)
     {
       aMovie.dispose();
       aMovie = null;
     }
   }
   private void disposeIOD()
   {
     // An IOD owned elsewhere is only detached here, never disposed. A null IOD throws inside the
     // try and is ignored.
     if (!iodIsOwnedElsewhere)
     try { IOD.dispose(); } catch(Exception ignore) { }
     IOD = null;
   }
   public void dispose()
   {
     disposeMovie();
     disposeIOD();
     sop = null;
     curves.clear();
     loadListener = null;
     rfl = null;
     super.dispose();
   }
	/**
	 * Reads the whole stream into one array, reporting progress up to 90 percent when
	 * expectedLength is positive. A read error is only logged, and the bytes read so far are
	 * returned.
	 */
	public static byte[] uncompressIOD(InputStream in,
                                     DataFileListener dfl,
                                     int expectedLength,
                                     Object source)
   {
     Vector byteBuffers = new Vector();
     int totalLength = 0;
     final int bufferSize = 32768;
     byte[] buffer = new byte[bufferSize];
     int count, need;
     byte[] bb = null;
     try
     {
       do
       {
         count = 0;
         need = 0;
         bb = new byte[buffer.length];
         // Each chunk is filled until it is full or the stream ends; a short chunk is trimmed,
         // stored and ends the loop.
         while (count < bb.length && (need = in.read(buffer, 0, bb.length-count)) >= 0)
         {
           System.arraycopy(buffer, 0, bb, count, need);
           count += need;
         }
         if (count > 0)
         {
           totalLength += count;
           if (count < bb.length)
           {
             byte[] lastbb = new byte[count];
             System.arraycopy(bb, 0, lastbb, 0, count);
             byteBuffers.addElement(lastbb);
             break;
           }
           else
             byteBuffers.addElement(bb);
           // Progress is computed in int; 90*totalLength overflows once totalLength passes about
           // 23 MB.
           if (dfl != null && expectedLength > 0)
             dfl.dataUpdate(new DataFileEvent(source, null, 90*totalLength/expectedLength, 0));
         }
       } while(count > 0);
     }
     catch (Exception e)
     {
       NCaseUI.trace("DicomFile", "uncompressIOD failed:"+e, 3);
     }
     int total = 0;
     byte[] rc = new byte[totalLength];
     for (int i=0; i<byteBuffers.size(); i++)
     {
       bb = (byte[])byteBuffers.elementAt(i);
       // This guard ensures the copy never writes past rc, which is sized to totalLength.
       if (total + bb.length > totalLength)
       {
         System.arraycopy(bb, 0, rc, total, totalLength-total);
         break;
       }
       System.arraycopy(bb, 0, rc, total, bb.length);
       total += bb.length;
     }
     return(rc);
   }
   //********************************************************
   public void addSeriesImages(Vector imgs, int originBox, int extentsBox, double maxRX, double maxRY, boolean centerItMode) throws DataFileException
   {
     super.addSeriesImages(imgs, originBox, extentsBox, maxRX, maxRY, centerItMode);
     disposeIOD();
   }
   //********************************************************
   // DICOM SPECIFIC SUPPORT
   public boolean lossyJpegLengthRuleApplies()
   {
     try { return(outputRules.applied(EncodingRules.JPEG_LENGTH_IS_UNKNOWN)); }
     catch(Exception ignore) { }
     return(false);
   }
   private void convertPaletteColor(byte[] pixData, int bitsAllocated,
                                    int offset, int nValidFrames, int nDisplayFrames)
   throws IOException
   {
    int rc=0, depth=0, minValue=0;
    int[] r8=null, g8=null, b8=null;
    try
    {
      int[] paletteDescription = getIntegerArray("[0x0028][0x1101]");
      // The entry count uses 0 to mean 65536 entries.
      rc = paletteDescription[0] & 0x0000ffff;
      if (rc == 0)
		  	rc = 0x00010000;
      minValue = paletteDescription[1] & 0x0000ffff;
      depth = paletteDescription[2];
      // Only 16-bit palette entries are accepted.
      if (depth != 16)
        throw new IOException("DicomFile: Illegal Palette Descriptor bits="+depth);
      Object red = null, green = null, blue = null;
      // OW palette data are stored as raw little-endian bytes, two per entry; in any other form
      // the entries already arrive as integers.
      if ("OW".equals(getString("vr.[0x0028][0x1201]")))
      { // OW
        red = get("[0x0028][0x1201]");
        if (red == null || !(red instanceof byte[]))
          throw new IOException("DicomFile: Palette missing red[]/"+red);
        byte[] redPal16 = (byte[])red;
        r8 = new int[redPal16.length/2];
        for (int i=0; i<r8.length; i++)
        { // LITTLE ENDIAN !!!
          r8[i] = (redPal16[i*2+1]&0xff)<<8|redPal16[i*2]&0xff;
        }
        green = get("[0x0028][0x1202]");
        if (green == null || !(green instanceof byte[]))
          throw new IOException("DicomFile: Palette missing green[]/"+green);
        byte[] greenPal16 = (byte[])green;
        g8 = new int[greenPal16.length/2];
        for (int i=0; i<g8.length; i++)
        { // LITTLE ENDIAN !!!
          g8[i] = (greenPal16[i*2+1]&0xff)<<8|greenPal16[i*2]&0xff;
        }
        blue = get("[0x0028][0x1203]");
        if (blue == null || !(blue instanceof byte[]))
          throw new IOException("DicomFile: Palette missing blue[]/"+blue);
        byte[] bluePal16 = (byte[])blue;
        b8 = new int[bluePal16.length/2];
        for (int i=0; i<b8.length; i++)
        { // LITTLE ENDIAN !!!
          b8[i] = (bluePal16[i*2+1]&0xff)<<8|bluePal16[i*2]&0xff;
        }
      }
      else
      {
        r8 = getIntegerArray("[0x0028][0x1201]");
        g8 = getIntegerArray("[0x0028][0x1202]");
        b8 = getIntegerArray("[0x0028][0x1203]");
      }
      // Each of the three tables must have exactly the number of entries given in the descriptor.
      if (r8.length != rc || g8.length != rc || b8.length != rc)
        throw new IOException("DicomFile: Palette length mismatch/"+
                              paletteDescription[0]+"/"+r8.length+"/"+g8.length+"/"+b8.length);
    }
    catch(IOException ioe) { throw ioe; }
    catch(Exception e) { throw new IOException ("DicomFile.updateFromIOD: PALETTE_COLOR=>RGB Failed:"+e); }
    if (pixData == null || r8 == null || g8 == null || b8 == null)
      throw new IOException ("DicomFile.convertPaletteColor:"+
                             "missing component(s): "+r8+","+g8+","+b8+"/"+pixData);
    // If all the LUTs are zero, an identity ramp is used; its values are then masked to 8 bits, so
    // only the low byte of each index is shown.
    if (allZero(r8) && allZero(g8) && allZero(b8))
    {
      NCaseUI.trace("DicomFile", "convertPaletteColor found empty LUTS - converting to gray scale", 3);
      for (int i=0; i<rc; i++)
      {
        r8[i] = g8[i] = b8[i] = i;
      }
    }
    else if (allLoZero(r8) && allLoZero(g8) && allLoZero(b8))
    {
      NCaseUI.trace("DicomFile", "convertPaletteColor found reversed LUTS", 3);
      for (int i=0; i<rc; i++)
      {
        r8[i] >>= 8;
        g8[i] >>= 8;
        b8[i] >>= 8;
      }
    }
    short[] raw = null;
    if (bitsAllocated <= 8)
      raw = doBytesToShorts(pixData);
    else
      raw = doShortBytesToShort(pixData);
    int[] rgb = new int[raw.length];
    int i0;
    int idx;
    for (i0=0; i0<rgb.length; i0++)
    {
      // Pixel values are unsigned; values below the first mapped entry clamp to entry 0 and values
      // past the end clamp to the last entry.
      idx = raw[i0]&0x0000ffff;
      if (idx < minValue)
        idx = 0;
      else
        idx -= minValue;
      if (idx >= rc)
        idx = rc-1;
      rgb[i0] = ((r8[idx]&0xff)<<16|((g8[idx]&0xff)<<8)|(b8[idx]&0xff));
    }
    // The image array is allocated on the first call only; later calls fill frames starting at
    // offset.
    if (images == null)
      images = new Image[nDisplayFrames];
    int oneFrameSize = dimension[0]*dimension[1];
    int i=0;
    for (; i<nValidFrames; i++)
    {
      // Frame i reads its pixels from rgb starting at i times the frame size.
      images[offset+i] = new BufferedImage(dimension[0], dimension[1], BufferedImage.TYPE_INT_RGB);
      try
      {
        ((BufferedImage)images[offset+i]).setRGB(0, 0, dimension[0], dimension[1], rgb, oneFrameSize*i, dimension[0]);
      }
      catch (Exception e)
      {
        throw new IOException("DicomFile.convertPaletteColor: setRGB["+i+"," +
                            dimension[0]+","+dimension[1]+","+rgb.length+"]=>"+e);
      }
    }
   }
   /**
    * The loop ends through the out-of-bounds exception when every element is zero, so an empty
    * array counts as all zero.
    */
   private boolean allZero(int[] arr)
   {
     try
     {
       int i=0;
       while(arr[i++] == 0);
       return(false);
     }
     catch(Exception ignore)
     {
       // getting to the end throws a ArrayIndexOutOfBoundsException
     }
     return(true);
   }
   private boolean allLoZero(int[] arr)
   {
     try
     {
       int i=0;
       while((arr[i++]&0x00ff) == 0);
       return(false);
     }
     catch(Exception ignore)
     {
       // getting to the end throws a ArrayIndexOutOfBoundsException
     }
     return(true);
   }
   public boolean isAcrNema()
   {
     String id = getString("[0x0008][0x0010]", "").toUpperCase(NCaseUI.getSystemLocale());
     // The check requires "ACR" somewhere in the string and "NEMA" anywhere after the first
     // character.
     if (id.indexOf("ACR") >= 0 && id.indexOf("NEMA") > 0)
       return(true);
     return(false);
   }
   public void flush() throws IOException
   {
     if (path == null)
       throw new IOException("DicomFile.flush: null path");
     // A gzip file is written again compressed, including the ".gz.edited" variant.
     flush(path.endsWith(".gz") || path.endsWith(".gz.edited"));
   }
   public void flush(boolean compress) throws IOException
   {
     if (path == null)
       throw new IOException("DicomFile.flush: null path");
		 byte[] serialized = null;
     OutputStream out = null;
     // Every syntax other than implicit VR little endian is passed on to the serializer as needing
     // a transfer syntax.
     boolean needsXFER = transferSyntax != null && !"1.2.840.10008.1.2".equals(transferSyntax);
     try
     {
       serialized = serializeIOD(needsXFER);
     }
     catch (Exception e)
     {
       throw new IOException ("DicomFile.flush: not serialized:"+e);
     }
     // The order of these steps matters: the old backup is deleted, the current file becomes the
     // new "~" backup, and the path is cleared before writing. All of these failures are ignored.
     try
     {
       (new File(path+"~")).delete();
     }
     catch (Exception ignore) { }
     // keep the previous file as a backup
     try
     {
       (new File(path)).renameTo(new File(path+"~"));
     }
     catch (Exception ignore) { }
     try
     {
       (new File(path)).delete();
     }
     catch (Exception ignore) { }
     if (compress)
     {
       out = new GZIPOutputStream(new FileOutputStream(path));
       out.write(serialized);
       out.flush();
       try
       {
         out.close();
       }
       catch (Exception ignore) { }
     }
     else
     {
       // The old file was deleted above, so the "rw" mode does not leave stale trailing bytes from
       // a longer previous file.
       RandomAccessFile raf = new RandomAccessFile(path, "rw");
       raf.write(serialized);
       try
       {
         raf.close();
       }
       catch (Exception ignore) { }
     }
   }
   protected byte[] addSequence(String t, Vector v)
   {
     return(makeSequence(t, v, true));
   }


    /** Returns an array of bytes representing the sequence items in the given objects.
        If store is true, subelements are also put into this message.
    */
    protected byte[] makeSequence(String key, Vector items, boolean store) {
        setUnlimitedSequences(true);
        int len = 0;
        byte[] ret;

        // First, tot up how big the encoding will be.
        for (int i=0; i<items.size(); i++) {
            String[] tags;
            Object[] vals;
            Dicomizable di = (Dicomizable)items.elementAt(i);
            tags = di.getDicomTags();
            vals = di.getDicomValues();

            // Add up all the elements in this item.
            for (int j=0; j<tags.length; j++) {
                int eLen = 0;
                if (vals[j] instanceof String) {
                    // Values are padded to an even length
                    eLen = ((String)vals[j]).length();
                    if ((eLen&0x1) == 1) {
                        eLen += 1;
                    }
                }
                else if (vals[j] instanceof byte[]) {
                    eLen = ((byte[])vals[j]).length;
                }
                else {
                    System.out.println("DicomFile:" +
                            "addSequence not designed for this attribute "
                            + vals[j]);
                }
                len += 8 + eLen;
            }

            // Allow for start/end tags
            len += 16;
        }

        // Add size of sequence delim
        len += 8;

        ret = new byte[len];

        int idx=0;
        for (int i=0; i<items.size(); i++) {
            String[] tags;
            Object[] vals;
            Dicomizable di = (Dicomizable)items.elementAt(i);

            // write start tag
            String tag = "[0xfffe][0xe000]";
            int group = MessageItem.getGroup(tag);
            ret[idx++] = (byte)(group&0x0ff);
            ret[idx++] = (byte)((group>>8)&0x0ff);
            int subElement = MessageItem.getTag(tag);
            ret[idx++] = (byte)(subElement&0x0ff);
            ret[idx++] = (byte)(subElement>>8&0x0ff);
            // write invalid length
            ret[idx++] = (byte)0xff;
            ret[idx++] = (byte)0xff;
            ret[idx++] = (byte)0xff;
            ret[idx++] = (byte)0xff;

            tags = di.getDicomTags();
            vals = di.getDicomValues();

            for (int j=0; j<tags.length; j++) {
                tag = tags[j];

                // Tag
                group = MessageItem.getGroup(tag);
                ret[idx++] = (byte)(group&0x0ff);
                ret[idx++] = (byte)((group>>8)&0x0ff);
                subElement = MessageItem.getTag(tag);
                ret[idx++] = (byte)(subElement&0x0ff);
                ret[idx++] = (byte)(subElement>>8&0x0ff);

                // get length and value
                byte[] bb;
                int eLen = 0;
                if (vals[j] instanceof String) {
                    eLen = ((String)vals[j]).length();
                    if ((eLen&0x1) == 1) {
                        eLen += 1;
                        if (DicomDict.isUniqueID(tag)) {
                            // UIDs are NUL-padded
                            bb = (((String)vals[j])+"\u0000").getBytes();
                        }
                        else {
                            bb = (((String)vals[j]) + " ").getBytes();
                        }
                    }
                    else {
                        bb = ((String)vals[j]).getBytes();
                    }
                }
                else if (vals[j] instanceof byte[]) {
                    bb = (byte[])vals[j];
                    eLen = bb.length;
                }
                else {
                    eLen = 0;
                    bb = new byte[0];
                }

                // write length
                ret[idx++] = (byte)(eLen&0x0ff);
                ret[idx++] = (byte)(eLen>>8&0x0ff);
                ret[idx++] = (byte)(eLen>>16&0x0ff);
                ret[idx++] = (byte)(eLen>>24&0x0ff);

                // write value
                System.arraycopy(bb, 0, ret, idx, bb.length);
                idx += eLen;

                if (store) {
                    // Put item inside this message
                    String itemKey = key+"["+i+"].";
                    put(itemKey+tag, vals[j]);
                }
            }

            // Write stop tag (for row item)
            tag = "[0xfffe][0xe00d]";
            group = MessageItem.getGroup(tag);
            ret[idx++] = (byte)(group&0x0ff);
            ret[idx++] = (byte)((group>>8)&0x0ff);
            subElement = MessageItem.getTag(tag);
            ret[idx++] = (byte)(subElement&0x0ff);
            ret[idx++] = (byte)(subElement>>8&0x0ff);
            // Stop tags have no valid length
            ret[idx++] = (byte)0x00;
            ret[idx++] = (byte)0x00;
            ret[idx++] = (byte)0x00;
            ret[idx++] = (byte)0x00;
        }

        // Write stop tag (for rows sequence)
        String tag = "[0xfffe][0xe0dd]";
        int group = MessageItem.getGroup(tag);
        ret[idx++] = (byte)(group&0x0ff);
        ret[idx++] = (byte)((group>>8)&0x0ff);
        int subElement = MessageItem.getTag(tag);
        ret[idx++] = (byte)(subElement&0x0ff);
        ret[idx++] = (byte)(subElement>>8&0x0ff);
        // Stop tags have no valid length
        ret[idx++] = (byte)0x00;
        ret[idx++] = (byte)0x00;
        ret[idx++] = (byte)0x00;
        ret[idx++] = (byte)0x00;

        if (store) {
            // Put item inside this message
            put(key, ret);
        }

        return ret;
    }

    /** Get the SOP Class UID of this object.
        This method gets from the underlying IOD, if possible,
        and falls back to this object's own keys.
    */
    protected String getSopClass() {
        String ret = "1.2.840.10008.5.1.4.1.1.20";

        try {
            ret = IOD.getString("[0x0008][0x0016]", ret).trim();
        }
        catch (Exception e) {
            ret = getString("[0x0008][0x0016]", ret);
        }

        return ret;
    }

    /** Gets hidden data out of an obfuscated dicom file.
        @return true if we managed to extract hidden data, false otherwise.
    */
    protected boolean unobfuscate(MessageItem dest){
        Object obj = get("[0x0007][0x0005]");
        if (obj!=null) {
            try {
                byte[] privateGroups = (byte[])obj;
                MessageItem msgItem = new MessageItem(privateGroups, 0, true, false, false, false);
                msgItem.writeKVPs(dest);
                return true;
            }
            catch (Exception ex) {
                NCaseUI.trace("DicomFile", "unobfuscate failed:"+ex, 3);
                return false;
            }
        }
        return false;
    }

    /** Determines whether this object's SOP class carries image data. */
    protected boolean getImageDataIncluded() {
        String sop = getString("[0x0008][0x0016]", "");
        if (!sopIncludesImage(sop)) {
            return false;
        }

        return true;
    }

    protected boolean sopIncludesImage(String sop) {
        if (sop == null) {
            return true;
        }
        if (!("1.2.840.10008.5.1.4.1.1.9".equals(sop) ||
              "1.2.840.10008.5.1.4.1.1.481.5".equals(sop) ||
              "1.2.840.10008.5.1.4.1.1.481.3".equals(sop) ||
			  sop.startsWith("1.2.840.10008.5.1.4.1.1.88"))) // structured reports
        {
            return true;
        }
        return false;
    }

    /** Non-image objects cannot be resized. */
    public void setPreferredWidth(int pixelsAcross) throws DataFileException {
        if (!getImageDataIncluded()) {
            throw new DataFileException("DicomFile cannot resize non-image");
        }
        super.setPreferredWidth(pixelsAcross);
    }


    /** Tests to see whether the dsj bridge is available (that is to say, that MPEG
        can be read and played).
    */
    public static boolean readsMpeg() {
        try {
            Class.forName("de.humatic.dsj.DSFiltergraph");
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public void dataUpdate(DataFileEvent evt) {
        for (int i=0; i<listeners.size(); i++) {
            DataFileListener dfl = (DataFileListener)listeners.elementAt(i);
            dfl.dataUpdate(evt);
        }
    }

    /** Converts YBR_FULL_422 pixel data into int[] RGB format. */
    private int[] doYBRFull422ToRGB(byte[] bytes) {
        int len = bytes.length/2;
        int[] ret = new int[len];

        int idx = 0;
        for (int i=0; i<len; i += 2) {
            double Y0 = (double)(bytes[idx++]&0x0ff);
            double Y1 = (double)(bytes[idx++]&0x0ff);
            double Cr = (double)(bytes[idx++]&0x0ff);
            double Cb = (double)(bytes[idx++]&0x0ff);

            int r, g, b;

            r = (int)((256.0 * Y0 + 358.912 * (Cb - 128.0))/256.0);
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            g = (int)((256.0 * Y0 - 88.064 * (Cr - 128.0)
                       - 182.784 * (Cb - 128.0))/256.0);
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            b = (int)((256.0 * Y0 + 453.632 * (Cr - 128.0))/256.0);
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            ret[i] = ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff));

             // Can do something smarter here,
             // reusing the computation performed above.
             // Unsmart for now.

            r = (int)((256.0 * Y1 + 358.912 * (Cb - 128.0))/256.0);
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            g = (int)((256.0*Y1 - 88.064*(Cr - 128.0) - 182.784*(Cb - 128))/256);
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            b = (int)((256.0*Y1 + 453.632*(Cr - 128.0))/256.0);
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            ret[i+1] = ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff));
        }

        return ret;
    }

    /** Converts YBR_PARTIAL_422 pixel data into int[] RGB format. */
    private int[] doYBRPartial422ToRGB(byte[] bytes) {
        int len = bytes.length/2;
        int[] ret = new int[len];

        int idx = 0;
        for (int i=0; i<len; i+=2) {
            double Y0 = (double)(bytes[idx++]&0x0ff);
            double Y1 = (double)(bytes[idx++]&0x0ff);
            double Cr = (double)(bytes[idx++]&0x0ff);
            double Cb = (double)(bytes[idx++]&0x0ff);

            int r, g, b;

            r = (int)((298.082*(Y0 - 16.0) + 408.583*(Cb - 128.0))/256.0);
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            g = (int)((298.082*(Y0 - 16.0) - 100.291*(Cr - 128.0) -
                       208.120*(Cb - 128.0))/256.0);
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            b = (int)((298.082*(Y0 - 16.0) + 516.411*(Cr - 128.0))/256.0);
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            ret[i] = ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff));

             // Can do something smarter here,
             // reusing the computation performed above.
             // Unsmart for now.

            r = (int)((298.082*(Y1-16.0)+408.583*(Cb-128.0))/256.0);
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            g = (int)((298.082*(Y1-16.0)-100.291*(Cr-128.0) -
                       208.120*(Cb-128.0))/256.0);
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            b = (int)((298.082*(Y1-16.0)+516.411*(Cr-128.0))/256.0);
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            ret[i+1] = ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff));
        }

        return ret;
    }

    /** Converts YBR_FULL pixel data into int[] RGB format. */
    private int[] doYBRFullToRGB(byte[] bytes) {
        int len = bytes.length/3;
        int[] ret = new int[len];

        int idx = 0;
        for (int i=0; i<len; i++) {
            double Y = (double)(bytes[idx++]&0x0ff);
            double Cb = (double)(bytes[idx++]&0x0ff);
            double Cr = (double)(bytes[idx++]&0x0ff);

            int r, g, b;

            r = (int)((256.0 * Y + 358.912 * (Cr - 128.0))/256.0);
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            g = (int)((256.0 * Y - 88.064 * (Cb - 128.0) -
                       182.784 * (Cr - 128.0))/256.0);
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            b = (int)((256.0 * Y + 453.632 * (Cb - 128.0))/256.0);
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            ret[i] = ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff));
        }

        return ret;
    }

    protected byte[] makeEmptySequence(String key) {
        if ("[0x0054][0x0410]".equals(key)) {
            return emptySequence();
        }

        if ("[0x0054][0x0414]".equals(key)) {
            return emptySequence();
        }

        if ("[0x0054][0x0016]".equals(key)) {
            // Radiopharmaceutical Info Sequence
            Sequence dest = new Sequence("[0x0054][0x0016]");

            SequenceItem item = Sequence.createItem();
            dest.addItem(item);
            // a value of odd length goes as a string, which the sequence pads to even length
            item.put("[0x0018][0x1071]", "0");
            item.put("[0x0018][0x1074]", "0.0000".getBytes());

            Sequence sq = new Sequence("[0x0054][0x0300]");
            SequenceItem codeItem = Sequence.createItem();
            codeItem.put("[0x0008][0x0100]", new byte[0]);
            codeItem.put("[0x0008][0x0102]", "SNM3".getBytes());
            codeItem.put("[0x0008][0x0104]", new byte[0]);
            sq.addItem(codeItem);

            item.put("[0x0054][0x0300]", sq.getBytes());
            return dest.getBytes();
        }

        return null;
    }

    protected byte[] emptySequence() {
        byte[] ret = new byte[8];

        int group = MessageItem.getGroup("[0xfffe][0xe0dd]");
        ret[0] = (byte)(group&0x0ff);
        ret[1] = (byte)((group>>8)&0x0ff);
        int eid = MessageItem.getTag("[0xfffe][0xe0dd]");
        ret[2] = (byte)(eid&0x0ff);
        ret[3] = (byte)((eid>>8)&0x0ff);

        return ret;
    }

    protected byte[] makeEmptyDetectorSequence(int count) {
        // one placeholder item per detector; values of odd length go as strings, which the
        // sequence pads to even length
        Sequence seq = new Sequence("[0x0054][0x0022]");
        for (int i=0; i<count; i++) {
            SequenceItem item = Sequence.createItem();
            item.put("[0x0018][0x1120]", "0");
            item.put("[0x0018][0x1142]", "0.0000".getBytes());
            item.put("[0x0018][0x1145]", "0");
            item.put("[0x0018][0x1147]", new byte[0]);
            item.put("[0x0018][0x1149]", "0\\0");
            item.put("[0x0018][0x1180]", new byte[0]);
            item.put("[0x0018][0x1181]", new byte[0]);
            item.put("[0x0018][0x1182]", "0");
            item.put("[0x0018][0x1183]", "0");
            item.put("[0x0018][0x1184]", "0");
            item.put("[0x0020][0x0032]", "0.0\\0.0\\0.0");
            item.put("[0x0020][0x0037]", new byte[0]);
            item.put("[0x0028][0x0031]", "1.0000\\1.0000");
            item.put("[0x0028][0x0032]", "0.0000\\0.0000");
            item.put("[0x0054][0x0200]", "360.0");
            seq.addItem(item);
        }

        return seq.getBytes();
    }

    protected byte[] makeEmptyEnergyWindowSequence(int count) {
        // one item holding count empty energy window ranges
        Sequence seq = new Sequence("[0x0054][0x0012]");
        SequenceItem item = Sequence.createItem();
        seq.addItem(item);

        Sequence iseq = new Sequence("[0x0054][0x0013]");
        for (int i = 0; i < count; i++) {
            SequenceItem iitem = Sequence.createItem();
            iitem.put("[0x0054][0x0014]", new byte[0]);
            iitem.put("[0x0054][0x0015]", new byte[0]);
            iseq.addItem(iitem);
        }
        item.put("[0x0054][0x0013]", iseq.getBytes());

        return seq.getBytes();
    }

    /** Generates a UID under the company root from the directory or study id
        and segments made from the study, patient id, date of birth and name.
    */
    public String generateUIDForLegacyData(Hdr hdr) {
        String root = DicomDict.COMPANY;

        String dirID = null;

        if (hdr != null) {
            dirID = hdr.getDir();
        }

        if (dirID == null) {
            dirID = getStudy();
        }

        String companyCode = null;
        if (dirID==null || dirID.trim().length() < 1) {
            // No directory id: use 9.
            companyCode = "9";
        }
        else {
            dirID = stringToIntString(dirID, 6);
            companyCode = dirID;
        }

        String uid = root+"."+companyCode;

        int availSize = 64-uid.length(); // UID has a 64-char max length.

        // Share the remaining space between the segments, minus the concatenating dots.
        int fillSize = (availSize/4) - 1;
        if (fillSize < 5) {
            fillSize = 5;
        }

        uid += "."+makeUIDSegment(hdr, "[0x0020][0x0010]", "study", fillSize);
        uid += "."+makeUIDSegment(hdr, "[0x0010][0x0020]", "patient id", fillSize);
        uid += "."+makeUIDSegment(hdr, "[0x0010][0x0030]", "dob", fillSize);

        // And, the final space for the name
        availSize = 64-uid.length();
        if (availSize < 5) {
            availSize=5;
        }
        uid += "."+makeUIDSegment(hdr, "[0x0010][0x0010]", "name", availSize);

        if (uid.endsWith(".0.0.0.0")) {
            // Just to ensure uniqueness.
            uid += "."+(System.currentTimeMillis());
        }

        // Cap the UID at its 64-char max length.
        if (uid.length() > 64) {
            uid = uid.substring(0, 64);
        }
        return uid;
    }
}
