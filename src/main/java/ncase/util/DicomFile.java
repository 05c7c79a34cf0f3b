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
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class DicomFile extends ImageFile implements DataFileListener{

		// DICOM ElementInterpretation Attribute

		public static int MONOCHROME1					= 1;	// i.e. Inverted -> minima
		public static int MONOCHROME2					= 2;	// i.e. Normal   -> maxima
		public static int PALETTE_COLOR					= 3;
		public static int RGB							= 4;
		public static int HSV						   	= 5;
		public static int ARGB						   	= 6;
		public static int CMYK						   	= 7;
		public static int YBR_FULL						= 8;
		public static int YBR_FULL_422					= 9;
		public static int YBR_PARTIAL_422				= 10;
		public static int YBR_PARTIAL_420				= 11;

    protected boolean explicitVR;
    protected boolean bigEndian;
    protected boolean jpg;					// JPEG codec
    protected boolean mpg;					// MPEG codec
    protected boolean runLengthEncoded;
    protected boolean sdcFormat;
    protected int originalHiBit=15;

    protected boolean keepIOD;				// whether or not to keep the IOD
		protected boolean iodIsOwnedElsewhere;
		protected transient MessageItem IOD;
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
}
