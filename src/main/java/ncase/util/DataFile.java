/*
 * Holds one image, curve, text or list data set with its header (inherited from Hdr), and loads,
 * converts, compresses and resamples its pixel array. readHdr fills the header from a local path,
 * an ftp location or a server URL, and initDfl copies the dimensions out of it. The pixel array is
 * read on demand by readShortData, readByteData, readFloatData or readCharData, either directly or
 * on a background thread started by readShortData(DataFileListener), and getBytes reports progress
 * to listeners through DataFileEvent callbacks. Derived values such as maximum, minimum, slope,
 * intercept and window settings are cached behind IsValid flags that resetData and the
 * data-changing methods clear. The transfer syntax set by setTransferSyntax selects JPEG or
 * JPEG2000 encoding for serialization and for getDisplayData, while makeUnsigned, rescale,
 * bytePack, setPreferredWidth and zoomData rewrite data in place and update the matching header
 * keys.
 */
package ncase.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Implements Runnable so the object itself is the body of the background loader thread, and
 * Serializable with custom writeObject and readObject that can swap the pixel array for its JPEG
 * encoding.
 */
public class DataFile extends Hdr implements Runnable, Serializable {
    /**
     * Smallest read chunk in getBytes and the largest chunk skipFully uses; the adaptive chunk
     * size never drops below it.
     */
    private static int MIN_BLOCK_SIZE = 4096;
    /**
     * Upper clamp for the adaptive chunk size in getBytes.
     */
    private static int MAX_BLOCK_SIZE = 65536;
    /**
     * Length of the dimension array: index 0 is the row width, 1 the row count and 2 the number of
     * frames, as getXDimension, getYDimension and numberOfFrames read them.
     */
    public static final int MAX_DIMENSIONS = 3;
    
    // Constant indicate type of file
    public static final int IMAGE_FILE = 0;
    public static final int CURVE_FILE = 1;
    public static final int ROI_FILE = 2;
    public static final int TEXT_FILE = 3;
    public static final int LIST_FILE = 4;
    
    public int type; // the type of file
    public int subtype; //classic image, movie, series etc.
    /**
     * Holds a short[], byte[], int[], float[] or String depending on how it was loaded; most pixel
     * operations handle only short[] and check with instanceof first.
     */
    protected Object data; // Raw pixel data
    /**
     * Filled by getDisplayData; setTransferSyntax, setDefaultTransferSyntax and resetData clear it
     * so it is rebuilt for the current syntax.
     */
    protected Object displayData; //Cached decompressed data
    /**
     * Factor by which pixels were divided before 8-bit JPEG encoding; readObject and
     * getDisplayData multiply decoded pixels by it to restore the original range, and 1.0 means no
     * scaling.
     */
    protected double compressionScale;
    protected Object overlayData;
    /**
     * Set by makeUnsigned; while true, the maximum and minimum scans compare raw signed shorts
     * instead of values masked to unsigned.
     */
    protected boolean signed;
    public int[] dimension;
    
    /**
     * Each cached statistic below is paired with an IsValid flag; a getter recomputes only while
     * its flag is false, so code that changes data must clear the flags.
     */
    protected int maximum = 0;
    protected boolean maximumIsValid = false;
    protected int minimum = 0;
    protected boolean minimumIsValid = false;
    protected double intercept = 0.0;
    protected boolean interceptIsValid = false;
    protected double slope = 1.0;
    protected boolean slopeIsValid = false;
    protected double windowWidth = 0.0;
    protected boolean windowWidthIsValid = false;
    protected double windowCentre;
    protected boolean windowCentreIsValid = false;
    /**
     * Numeric part of the file name, filled by setFileNumber and also published under header key
     * [0x0020][0x0011].
     */
    public int filenum;
    /**
     * DataFileListener objects told of load progress by informListeners; addListener refuses
     * duplicates and null.
     */
    protected Vector listeners;
    protected Vector warningListeners;
    protected Thread loader; // A thread to read file in background.It is controlled by readShortData(DataFileListener)
    /**
     * True once the pixel array is fully present; getMaximumShort and getMinimum cache their
     * result only when this is set.
     */
    protected boolean dataComplete;
    /**
     * Set inside the lock in readShortData so that a second caller returns null instead of reading
     * the same file again.
     */
    protected boolean isLoading;
    /**
     * Progress value from 0 to 100, updated after each block by getBytes.
     */
    protected int percentLoaded;
    protected Vector warnings = new Vector();
    protected Boolean lock = new Boolean( false ); // Guards the loading state in readShortData
    protected static final Boolean blockLock = new Boolean( false ); // Default lock for block reads in getBytes
    /**
     * Held while testing and starting the loader thread and while writeObject temporarily clears
     * loader.
     */
    protected Boolean threadLock = new Boolean( false );
    
    public static final String[] indexableKeys = // Keys that are stored per frame
    {"[0x0020][0x0013]", "[0x0008][0x0012]", "[0x0008][0x0013]", "[0x0008][0x0018]",
    "[0x0054][0x1330]", "[0x0008][0x1155]", "[0x0054][0x1330]", "[0x0020][0x1041]",
    "[0x0020][0x0032]", "[0x0020][0x0037]", "[0x0028][0x0030]",
    "[0x0009][0x3102]", "[0x0009][0x3100]", "[0x0009][0x3101]",
    "[0x0008][0x0033]"};
    
    /**
     * Compared against two fixed syntax strings in writeObject, readObject and getDisplayData; any
     * other value leaves the pixels uncompressed.
     */
    protected String transferSyntax = "1.2.840.10008.1.2"; //Default
    protected boolean prefersTrueColor = false;
    protected double transferQuality = 1.0; // Value used in JPEG compression and decompression, depends on the method
    protected double transferRate = Double.MAX_VALUE; // Default compression rate
    protected int[] transferTile; // Tiling passed to the JPEG2000 encoder
    protected boolean wasJoined;
    protected EncodingRules outputRules = null;
    
    /**
     * Builds an empty data set with no header read; dimension is allocated but left at zero.
     */
    public DataFile( int type, String user, String pw ) {
        super( user, pw );
        this.type = type;
        listeners = new Vector();
        warningListeners = new Vector();
        dimension = new int[MAX_DIMENSIONS];
        // Marks the header with version text before anything else is stored.
        put("file version","1.1");
    }
    public DataFile( int type ) {
        this( type, null, null );
    }
    /**
     * -1 matches none of the type constants.
     */
    public DataFile() {
        this( -1 );
    }
    /**
     * Reads the header at once; any failure from readHdr propagates as the constructor's
     * exception.
     */
    public DataFile( int type, String path, String user, String pw ) throws Exception {
        super( user, pw );
        this.type = type;
        listeners = new Vector();
        warningListeners = new Vector();
        
        dimension = new int[3];
        // Sets a default header value before readHdr runs.
        put( "[0x0008][0x0005]", "ISO_IR 100" );
        readHdr( path );
    }
    
    public DataFile( int type, String path ) throws Exception {
        this( type, path, null, null );
    }
    
    /**
     * Custom serialization: the pixel object is written after the default fields, replaced by
     * per-frame JPEG encodings when the syntax calls for it.
     */
    private void writeObject( ObjectOutputStream stream )
    throws IOException {
        byte[][] jpegEncoding;
        // Starts as the raw array so that non-image types, other syntaxes and any encoding failure
        // all fall back to writing the raw pixels.
        Object encoded = data;
        
        if ( ( data != null ) && ( type == IMAGE_FILE ) ) {
            // This syntax takes the 8-bit path of getJpegEncoding, which also sets
            // compressionScale.
            if ( "1.2.840.10008.1.2.4.50".equals( transferSyntax ) ) {
                try {
                    jpegEncoding = getJpegEncoding();
                    encoded = new JPegObject( jpegEncoding );
                } catch ( Exception e ) {
                    encoded = data;
                }
            } else
                if ( "1.2.840.10008.1.2.4.90".equals( transferSyntax ) ) {
                try {
                    jpegEncoding = getJpegEncoding( (short[])data, true );
                    encoded = new JPegObject( jpegEncoding );
                } catch ( Exception e ) {
                    encoded = data;
                }
            }
        }
        // The encoding runs first so that compressionScale is written with the value it used.
        synchronized( threadLock ) {
            // Holding threadLock keeps readShortData(DataFileListener) from seeing the temporarily
            // null loader and starting a second thread during the write.
            Thread savedLoader = loader;
            loader = null; // A Thread cannot be serialized
            try {
                stream.defaultWriteObject();
            } finally {
                // Restored in finally so a failed write does not leave the object believing no
                // loader exists.
                loader = savedLoader;
            }
        }
        // Written after the default fields so readObject can restore type and transferSyntax first
        // and use them to decide how to treat this object.
        stream.writeObject( encoded );
    }
    
    /**
     * Reads the default fields, then the pixel object, decoding it when the restored syntax is one
     * of the two JPEG syntaxes.
     */
    private void readObject( ObjectInputStream stream )
    throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        
        if ( ( type == IMAGE_FILE ) &&
        ( "1.2.840.10008.1.2.4.50".equals( transferSyntax ) ||
        "1.2.840.10008.1.2.4.90".equals( transferSyntax ) ) ) {
            data = stream.readObject();
            
            // Only a wrapper needs decoding; raw pixels written after a failed encoding pass
            // straight through.
            if ( data instanceof JPegObject ) {
                JPegObject data = (JPegObject)this.data;
                
                try {
                    this.data = decodeJpegEncoding( (byte[][])data.data );
                    // Undoes the 8-bit scaling: with compressionScale 4.0 a decoded 250 becomes
                    // 1000; zero or negative scales are skipped.
                    if ( ( compressionScale != 1 ) && ( compressionScale > 0 ) ) {
                        short[] ushort = (short[]) this.data;
                        for ( int i = 0; i < ushort.length; i++ )
                            ushort[i] = (short)( ( ushort[i] & 0xFFFF) * compressionScale );
                    }
                } catch ( Exception e ) {
                    // On a decoding failure data is left holding the JPegObject wrapper.
                    e.printStackTrace();
                }
            }
        } else {
            data = stream.readObject();
        }
    }
    
    /**
     * Marks an encoded payload in the stream so readObject can tell it apart from a raw array; its
     * data field holds the byte[][] of per-frame encodings.
     */
    private class JPegObject implements Serializable {
        // Serialized wrapper for JPEG encoded frames
        public Object data;
        
        public JPegObject( Object data ) {
            this.data = data;
        }
    }
    
    public byte[][] getJpegEncoding()
    throws DataFileException {
        // A wrapper of getJpegEncoding(short[] pixels), use in JPEG1 compression
        if ( data instanceof short[] ) {
            return getJpegEncoding( (short[])data );
        } else {
            // Only short[] data is accepted here; byte[] or int[] arrays must go through the
            // overloads that take them.
            throw new DataFileException(
            "DataFile.getJpegEncoding:data must be type USHORT_GRAY" );
        }
    }
    
    public byte[][] getJpegEncoding( short[] pixels )
    throws DataFileException {
        // Always use Jpeg1 encoding
        return getJpegEncoding( pixels, false );
    }
    
    public byte[][] getJpegEncoding( short[] pixels, boolean jpeg2000 )
    throws DataFileException {
        /*
         * JPEG2000 encodes the frames as 16 bit gray; otherwise they are
         * scaled down to 8 bit gray and compressionScale keeps the factor.
         */
        
        compressionScale = 1.0;
        
        // Everything inside is wrapped so any failure, such as pixels shorter than the three
        // dimensions imply, surfaces as a DataFileException.
        try {
            // One encoded byte array per frame.
            byte[][] encodings = new byte[dimension[2]][];
            
            int size = dimension[0] * dimension[1];
            BufferedImage bi = null;
            
            // getMaximum may scan the whole data set, and caches the result if the data is
            // complete.
            int maximum = getMaximum() ;
            double scale = 1.0;
            Object buf = null;
            // scale maps the maximum to 255: a maximum of 1020 gives 4.0, so pixel 1000 is stored
            // as 250; a maximum of 0 or 1 keeps scale at 1.
            if(maximum > 1)
                scale = maximum/(double)255;
            
            // JPEG2000 keeps the full 16-bit values, so compressionScale stays 1.0.
            if ( jpeg2000 ) {
                bi = new BufferedImage( dimension[0], dimension[1],
                BufferedImage.TYPE_USHORT_GRAY );
                
                buf = new short[size];
            } else if (  transferQuality >= 1 )
            {
                // Both 8-bit branches build the same gray image and record the same scale;
                // transferQuality only reaches the encoder.
                bi = new BufferedImage( dimension[0], dimension[1],
                BufferedImage.TYPE_BYTE_GRAY );
                buf = new byte[size];
                compressionScale = scale;
                
            }  else {
                
                bi = new BufferedImage( dimension[0], dimension[1],
                BufferedImage.TYPE_BYTE_GRAY );
                buf = new byte[size];
                
                compressionScale = scale;
            }
            
            WritableRaster r = bi.getRaster();
            
            // Start of the current frame in pixels; advances by one frame size per pass.
            int encodingOffset = 0;
            
            for ( int f = 0; f < dimension[2]; f++ ) {
                if ( buf instanceof byte[] ) {
                    for ( int i = 0; i < size; i++ )
                    {
                        // Masks to unsigned before dividing, then truncates toward zero: 1023
                        // divided by 4.0 gives 255.
                        int val =((int) ((pixels[encodingOffset + i] & 0xFFFF) / scale)) ;
                        ((byte[]) buf)[i] = (byte) val;
                    }
                    
                    // Copies the whole frame into the raster in one call; buf is reused for every
                    // frame.
                    r.setDataElements( 0, 0, dimension[0], dimension[1], buf );
                    
                } else if ( buf instanceof short[] ) {
                    // 16-bit frames are copied unchanged.
                    System.arraycopy( pixels, encodingOffset, buf, 0, size );
                    r.setDataElements( 0, 0, dimension[0], dimension[1], buf );
                } else {
                    // Packs the same 8-bit value into the three low bytes of an int.
                    for ( int i = 0; i < size; i++ ) {
                        int val =((int) ((pixels[encodingOffset + i] & 0xFFFF) / scale)) ;
                        ((int[]) buf)[i] = (val ) |
                        (val << 8)  | (val<<16) ;
                    }
                    
                    r.setPixels( 0, 0, dimension[0], dimension[1],
                    (int[])buf );
                }
                
                // The JPEG2000 encoder also receives the rate and tile settings; the plain JPEG
                // encoder takes only the quality.
                if ( jpeg2000 ) {
                    encodings[f] = JPegDataFile.createJPeg2000( bi,
                    transferQuality, transferRate, transferTile );
                    
                } else {
                    encodings[f] = JPegDataFile.createJPeg( bi,
                    transferQuality ); // Here Jpeg1
                }
                
                encodingOffset += size;
            }
            
            return encodings;
        } catch ( Exception e ) {
            throw new DataFileException( "DataFile.getJpegEncoding:" + e );
        }
    }
    
    public byte[][] getJpegEncoding( byte[] bytes )
    throws DataFileException {
        // A wrapper
        return getJpegEncoding( bytes, false );
    }
    
    /**
     * Byte pixels need no scaling, so this overload leaves compressionScale unchanged.
     */
    public byte[][] getJpegEncoding( byte[] bytes, boolean jpeg2000 ) // false: jpeg, true: jpeg2000
    throws DataFileException {
        try {
            byte[][] encodings = new byte[dimension[2]][];
            int size = dimension[0] * dimension[1];
            BufferedImage bi = null;
            Object buf = null;
            
            bi = new BufferedImage( dimension[0], dimension[1],
            BufferedImage.TYPE_BYTE_GRAY );
            buf = new byte[size];
            WritableRaster r = bi.getRaster();
            
            for ( int f = 0; f < dimension[2]; f++ ) {
                
                // Frame f starts at f times the frame size in the byte array.
                System.arraycopy( bytes, f * size, buf, 0, size );
                
                r.setDataElements( 0, 0, dimension[0], dimension[1], buf );
                
                if ( jpeg2000 ) {
                    // JPEG2000 here uses a fixed quality of 0.95 rather than transferQuality.
                    encodings[f] = JPegDataFile.createJPeg2000( bi, 0.95,
                    transferRate, transferTile );
                } else {
                    encodings[f] = JPegDataFile.createJPeg( bi, transferQuality ); // Here Jpeg1;
                    
                }
            }
            
            return encodings;
        } catch ( Exception e ) {
            throw new DataFileException( "DataFile.getJpegEncoding:" + e );
        }
    }
    
    /**
     * Maps values into the signed 16-bit range relative to scale: with scale 65534 a value of 100
     * becomes 50; integer division truncates toward zero and negative inputs stay negative.
     */
    private short[] getScaledValues(short[] values, int scale) {
        short[] result = new short[values.length];
        
        for (int i = 0; i < values.length; i++)
            result[i] = (short)( (values[i] * 32767) / scale );
        
        return result;
    }
    
    public byte[][] getJpegEncoding( int[] pixels )
    throws DataFileException {
        // A wrapper, use jpeg
        return getJpegEncoding( pixels, false );
    }
    
    public byte[][] getJpegEncoding( int[] pixels, boolean jpeg2000 )
    throws DataFileException {
        // data type : int ---- > 24 bit color
        try {
            BufferedImage bi;
            WritableRaster r;
            byte[][] encodings = new byte[dimension[2]][];
            int size = dimension[0] * dimension[1];
            // Frame buffer of packed RGB ints, reused for every frame.
            int[] buf = new  int[size];
            
            bi = new BufferedImage( dimension[0], dimension[1],
            BufferedImage.TYPE_INT_RGB );
            
            r = bi.getRaster();
            
            int encodingOffset =0;
            for ( int f = 0; f < dimension[2]; f++ ) {
                System.arraycopy( pixels, encodingOffset, buf, 0, size );
                r.setDataElements( 0, 0, dimension[0], dimension[1], buf );
                
                if ( jpeg2000 ) {
                    // This JPEG2000 call passes only the quality, without rate or tile.
                    encodings[f] = JPegDataFile.createJPeg2000( bi, transferQuality );// Here Jpeg2000
                } else {
                    encodings[f] = JPegDataFile.createJPeg( bi, transferQuality ); // Here Jpeg1
                    
                }
                
                encodingOffset += size;
            }
            
            return encodings;
        } catch ( Exception e ) {
            throw new DataFileException( "DataFile.getJpegEncoding:" + e );
        }
    }
    
    public short[] decodeJpegEncoding( byte[][] sliceData )
    throws DataFileException {
        // Decodes as plain JPEG
        return decodeJpegEncoding( sliceData, false );
    }
    
    /**
     * Decodes each frame back into one short[] of width x height x frames values; the frame size
     * comes from dimension, so each decoded image must hold at least that many pixels.
     */
    public short[] decodeJpegEncoding( byte[][] encodings, boolean jpeg2000 )
    throws DataFileException {
        // New pixel values mean the cached maximum has to be recomputed.
        maximumIsValid = false;
        
        int size = dimension[0] * dimension[1];
        short[] sdata = new short[size * dimension[2]];
        
        try {
            int offset = 0;
            
            for ( int f = 0; f < dimension[2]; f++ ) {
                BufferedImage bi =
                (BufferedImage)JPegDataFile.decodeJpeg( encodings[f],
                jpeg2000 );
                DataBuffer buf = bi.getRaster().getDataBuffer();
                
                // Packed int pixels keep only their lowest 8 bits.
                if ( buf instanceof DataBufferInt ) {
                    int[] bits = ( (DataBufferInt) buf ).getData();
                    
                    for ( int i = 0; i < size; i++ )
                    sdata[offset + i] = (short)
                    ( bits[ i] & 0xFF);
                } else if ( buf instanceof DataBufferByte ) {
                    // Bytes are masked so gray levels land in 0..255 instead of going negative.
                    byte[] bits = ( (DataBufferByte) buf ).getData();
                    
                    for ( int i = 0; i < size; i++ )
                    sdata[offset + i] = (short)
                    ( ( bits[i]) & 0xFF);
                } else  if ( buf instanceof DataBufferUShort ) {
                    // 16-bit images are copied as they are; compressionScale is applied by the
                    // caller, not here.
                    System.arraycopy(
                    ( (DataBufferUShort) buf ).getData(), 0,
                    sdata, offset, size );
                } else if ( buf instanceof DataBufferShort ) {
                    System.arraycopy(
                    ( (DataBufferShort) buf ).getData(), 0,
                    sdata, offset, size );
                } else {
                    // Any other buffer type aborts the whole decode.
                    throw new DataFileException( "JpegEncoding:" + " buf " + buf );
                }
                
                offset += size;
            }
            
            return sdata;
        } catch ( Exception e ) {
            System.out.println( "DataFile.decodeJpegEncoding:" + e );
            throw new DataFileException( "DataFile.decodeJpegEncoding:" +
            e );
        }
    }
    
    public void setEncodingRules( EncodingRules rules ) {
        // setting up rules
        outputRules = rules;
    }
    
    public boolean getJoinedUp() {
        return wasJoined;
    }
    
    /**
     * Uses no rate limit and no tiling.
     */
    public void setTransferSyntax( String s, double quality ) {
        setTransferSyntax( s, quality, Double.MAX_VALUE, null );
    }
    
    public void setTransferSyntax( String s, double quality, double rate ) {
        setTransferSyntax( s, quality, rate, null );
    }
    
    public void setTransferSyntax( String s, double quality, double rate,
    int[] tile ) {
        // Changes the coding method
        displayData = null; // clear the data
        transferSyntax = s;
        // Quality, rate and tile are only read when an encoding runs, in writeObject or
        // getDisplayData.
        transferQuality = quality;
        transferRate = rate;
        transferTile = tile;
    }
    
    public String getPreferredSyntax() {
        // Get the method of compression
        return transferSyntax;
    }
    
    /**
     * Restores the default syntax and full quality; rate and tile keep their previous values.
     */
    public void setDefaultTransferSyntax() {
        displayData = null;
        transferSyntax = "1.2.840.10008.1.2";
        transferQuality = 1.0;
    }
    
    public void setPrefersTrueColor( boolean b ) {
        prefersTrueColor = b;
    }
    
    public boolean getPrefersTrueColor()
    {
        return prefersTrueColor;
    }
    
    public void addListener( DataFileListener listener ) {
        // Add a data view as a listener to the object
        if ( listener == null ) return;
        // Recreates the vector if it is missing before adding.
        if ( listeners == null )
            listeners = new Vector();
        if ( !listeners.contains( listener ) )
            listeners.addElement( listener );
    }
    
    /**
     * Plain data sets are never movies; the play controls below do nothing unless a subclass
     * overrides them.
     */
    public boolean isMovie() {
        return false;
    }
    
    public boolean isPlaying() {
        return false;
    }
    public void play() {
    }
    public void stop() {
    }
    public void disposeMovie() {
    }
    /**
     * The frame count is the third dimension.
     */
    public int numberOfFrames() {
        return dimension[2];
    }
    
    /**
     * Looks the modality up under all aliases of its header key; a missing value gives NM and PET
     * in any letter case gives PT, while other values come back exactly as stored.
     */
    public String getModalityName() {
        String moda = getString( DicomDict.getAllAliases( "[0x0008][0x0060]" ) );
        
        if ( moda == null ) moda = "NM"; else
            if ( moda.equalsIgnoreCase( "PET" ) ) moda = "PT";
            
            return moda;
    }
    
    public Modality getModality() {
        return new Modality( getModalityName() );
    }
    
    public int getDataType() {
        return type;
    }
    
    public void setDataType( int type ) {
        this.type = type;
    }
    
    /**
     * True only for image files whose subtype is 1 or 3.
     */
    public boolean prefersCine() {
        return ( type == IMAGE_FILE ) &&
        ( ( subtype == 1 ) ||
        ( subtype == 3 ) );
    }
    
    /**
     * Marks the header as needing a write only when the path changes to a different non-null
     * value; a null path is still stored.
     */
    public void setHdrPath( String newPath ) {
        if ( ( newPath != null ) && ( ! newPath.equals( path ) ) )
            needsFlushing = true;
        
        path = newPath;
        // File number and study name are derived again from the new path.
        setFileNumber();
        setStudyName();
    }
    
    public Object getData() {
        return data;
    }
    
    /**
     * The frame argument is ignored; the same overlay object is returned for every frame.
     */
    public Object getOverlayData( int frame ) {
        return overlayData;
    }
    
    public Object getOverlayData()
    {
        return overlayData;
    }
    
    public void setOverlayData( Object data )
    {
        overlayData = data;
    }
    
    public Object getDisplayData()
    {
        return getDisplayData( 0 );
    }
    
    /**
     * Index of the first pixel of a frame: frame 2 of 256 x 256 data starts at 131072.
     */
    public int getDataOffset( int index )
    {
        return index * dimension[0] * dimension[1];
    }
    
    /**
     * The index is ignored; all frames share one size.
     */
    public int getXDimension( int index )
    {
        return dimension[0];
    }
    
    public int getYDimension( int index )
    {
        return dimension[1];
    }
    
    /**
     * Encodes and decodes the pixels with the current syntax so the caller sees the compressed
     * result, caching it in displayData; on failure or for any other syntax the raw data is
     * returned.
     */
    public Object getDisplayData( int index ){
        // Data as it looks after compression with the current transfer syntax
        byte[][] encoding;
        
        // The cached result is reused until a syntax change or resetData clears it.
        if ( displayData != null )
            return displayData;
        
        if ( "1.2.840.10008.1.2.4.50".equals( transferSyntax ) ) {
            try {
                encoding = getJpegEncoding();
                displayData = decodeJpegEncoding( encoding, true );
                if ( compressionScale != 1 )// Undo the scaling applied before encoding
                    try {
                    short[] ushort = (short[]) displayData;
                    
                    for ( int i = 0; i < ushort.length; i++ ) {
                        ushort[i] = (short)
                        ( ( ushort[i] & 0xFFFF) * compressionScale );
                    }
                } catch ( Exception e ) {
                }
                
                return displayData;
            } catch ( Exception e ) {
                return data; // return uncompressed
            }
            
        } else if ( "1.2.840.10008.1.2.4.90".equals( transferSyntax ) ) {
            try {
                // The cast throws for non-short data; that case ends in the raw data being
                // returned.
                encoding = getJpegEncoding( (short[])data, true );
                displayData = decodeJpegEncoding( encoding );
                if ( compressionScale != 1 )// Undo the scaling applied before encoding
                {
                    try {
                        short[] ushort = (short[]) displayData;
                        
                        for ( int i = 0; i < ushort.length; i++ ) {
                            ushort[i] = (short)
                            ( ( ushort[i] & 0xFFFF) * compressionScale );
                        }
                    } catch ( Exception e ) {
                    }
                }
                
                return displayData;
            } catch ( Exception e ) {
            }
        }
        
        return data;
    }
    
    public void setData( Object d ) // Set the image data and set indicate conditions
    {
        data = d;
        if(data != null)
        {
            // Non-null data counts as fully loaded, so min and max caching can start.
            dataComplete = true;
            percentLoaded = 100;
        }
        else
        {
            dataComplete = false;
            percentLoaded = 0;
        }
        // Any assignment, even null, marks the object as needing a write in flush.
        needsFlushing = true;
    }
    /**
     * Replaces the header and discards the pixel data, then fills the header from the given
     * location and copies the dimensions out of it through initDfl.
     */
    public void readHdr( String filenam ) throws Exception
    {
        // clear empties the header and resetData drops pixels and cached statistics, so nothing
        // from a previous file survives.
        clear();
        resetData();
        this.path =  filenam;
        setFileNumber();
        setStudyName();
        // A null name leaves an empty header; initDfl then finds no dimensions.
        if(filenam == null)
        {
            initDfl();
            return;
        }
        // Locks on the runtime class, so header loads of any two objects of the same class run one
        // at a time.
        synchronized( getClass() )
        {
            // ftp locations go through the shared ftp connection, which is closed on success and
            // on failure.
            if(filenam.startsWith("ftp:"))
            {
                try
                {
                    String filename = openFTPConnection(filenam);
                    load( ftpc.get(filename));
                    closeConnection(null);
                } catch(Exception e) {
                    closeConnection(null);
                    // Any ftp failure is rethrown as an IOException naming the cause.
                    throw new IOException( "DataFile.readHdr:" +e );
                }
            }
            else
            {
                URL hdrURL;
                try
                {
                    // A relative name is resolved against the server base, and path is replaced
                    // with the full URL so later data names derive from it.
                    String server = NCaseUI.getServer(); // server name
                    URL serv = new URL( server );
                    hdrURL = new URL( serv, filenam ); //Combine servername and pathname
                    this.path = hdrURL.toString();
                } catch(Exception e) {
                    // If the server is unset or resolution fails, the name must be a full URL by
                    // itself, otherwise the MalformedURLException propagates.
                    hdrURL = new URL( filenam );
                }
                
                InputStream inStream = hdrURL.openConnection().getInputStream();
                
                load( inStream );
                
                inStream.close(); //Close the connection
            }
        }
        initDfl();
    }
    
    protected void setFileNumber() // Used to guess image number from file path
    {
        try {
            // Takes the text between the last slash and the last dot: for .../image0012.hd that is
            // image0012.
            int i = path.lastIndexOf( "/" ) + 1;
            String lastPart = path.substring( i, path.lastIndexOf( "." ) );
            // Skips 5 characters by default, 3 for roi names and 4 for text or list names:
            // image0012 gives 12, roi3 gives 3 and text7 gives 7.
            i = 5;
            
            if ( lastPart.startsWith( "roi" ) )
            { i = 3;
            } else if ( lastPart.startsWith( "text" ) )
            { i = 4;
            } else if ( lastPart.startsWith( "list" ) )
            { i = 4;
            }
            // Any failure, such as no dot or a non-numeric remainder, leaves filenum unchanged.
            filenum = Integer.parseInt( lastPart.substring( i ) );
        } catch ( Exception e ) {
        }
        
        // Stored even when parsing failed, so the header always reflects the current filenum.
        put( "[0x0020][0x0011]", filenum+"" );
    }
    
    protected void setStudyName() // Used to guess study name from file path
    {
        // The header entry is left alone when no study name can be derived.
        String name = getStudy();
        
        if ( name != null )
            put( "study uid", name );
    }
    
    /**
     * Copies up to three dimension entries from the header into dimension, stopping at the first
     * missing one, then reads the subtype and refreshes the names derived from path.
     */
    public void initDfl()
    {
        int d;
        for ( d = 0; d < MAX_DIMENSIONS; d++ )
        {
            try {
                dimension[d] = getInteger( "dimension", d );
            } catch ( Exception e ) {
                // Stops at the first missing entry; later dimensions keep their previous values.
                break;
            }
        }
        
        subtype = getInteger( "image type" );
        setFileNumber();
        setStudyName();
    }
    
    
    /**
     * Reads the named stream as text, joining lines with newline characters, and caches the result
     * in data so later calls return it without reading.
     */
    public synchronized String readCharData( String filenam )
    {
        String text = null;
        String lastText = null;
        InputStream istream = null;
        try {
            // Cached text is returned without opening a stream.
            if ( data != null )
                return (String) data;
            
            // Opened uncompressed, so the compressed fallbacks in getInputStream are not tried.
            istream = getInputStream( filenam, false );
            
            BufferedReader in =
            new BufferedReader( new InputStreamReader( istream ) );
            
            try {
                while (true) {
                    lastText = in.readLine();
                    if ( lastText == null ) break;
                    
                    // The first line is taken alone so the result has no leading newline; an empty
                    // stream gives null.
                    if ( text == null ) {
                        text = lastText;
                    } else {
                        text += "\n" + lastText;
                    }
                }
            } catch ( Exception e ) {
            }
            
            in.close();
        } catch ( Exception e ) {
        }
        // Stored even when reading failed part way, so partial text becomes the cached result.
        data = text;
        dataComplete = true;
        // Closed here whether or not reading succeeded.
        closeConnection(istream);
        
        return text;
    }
    
    public String getStudy() // Used to guess study from file path
    {
        String st = path;
        
        try {
            // Either separator may end the path; the later of the two is used.
            int i = path.lastIndexOf( "/" );
            int j = path.lastIndexOf( "\\" );
            
            if ( i > j ) j = i;
            
            // Drops the file name, then keeps only the last directory: a/b/study1/image1.hd gives
            // study1; with no separator the substring call throws and the whole path is returned.
            st = path.substring( 0, j );
            i = st.lastIndexOf( "/" );
            j = st.lastIndexOf( "\\" );
            if ( i > j ) j = i;
            st = st.substring( j + 1 );
        } catch ( Exception e ) {
        }
        
        return st;
    }
    
    public String getStudyURL() // The path up to the last '/'
    {
        String st = path;
        
        if ( path == null ) return null;
        
        int i = path.lastIndexOf( "/" );
        
        // A path with no slash gives an empty string rather than null.
        if ( i >= 0 ) st = path.substring( 0, i );
        else st = "";
        
        return st;
    }
    
    /**
     * Replaces everything from the first .hd with .dt: x/image1.hd gives x/image1.dt, and a path
     * without .hd gets .dt appended.
     */
    public String getDataName()
    {
        if ( path == null ) return null;
        
        int i = path.indexOf( ".hd" );
        
        if ( i >= 0 ) return path.substring( 0, i ) + ".dt";
        else return path + ".dt";
    }
    
    public String getZipName() // Get name of zipped file
    {
        return getZipName( "dz" );
    }
    
    /**
     * Same rule as getDataName with a caller-chosen suffix: dz gives x/image1.dz.
     */
    public String getZipName( String suffix )
    {
        if ( path == null ) return null;
        
        int i = path.indexOf( ".hd" );
        
        if ( i >= 0 ) return path.substring( 0, i ) + "." + suffix;
        else return path + "." + suffix;
    }
    
    public void setImageNumber( int number ) {
        filenum = number;
    }
    
    /**
     * Parses the text from five characters past /image up to the next dot; any failure falls back
     * to filenum.
     */
    public int getImageNumber() {
        int num = filenum;
        
        try {
            int i = path.indexOf( "/image" );
            
            num = Integer.parseInt( path.substring( i + 5, path.indexOf( ".", i + 6 ) ) );
        } catch ( Exception e ) {
        }
        
        return num;
    }
    
    public synchronized String readCharData() {
        return readCharData( getDataName() );
    }
    
    /**
     * Expected length is bytes per element times elements per pixel times the three dimensions:
     * 12-bit elements round up to 2 bytes, so 256 x 256 x 10 single elements need 1,310,720 bytes.
     */
    public synchronized byte[] readByteData() {
        int bytesPerElement = 1;
        String value = getString( "elements per pixel" );
        
        // A non-numeric value throws NumberFormatException out of this method.
        if ( value != null )
            bytesPerElement = Integer.parseInt( value );
        int le = getInteger( "element bits" );
        // Computed as a long so the product cannot overflow before the range check.
        long expectedLength = ((le+7) / 8 * (long) bytesPerElement * getInteger( "dimension", 0 ) * getInteger( "dimension", 1 ) * getInteger("dimension",2));
        // Sizes beyond an int array are refused with null.
        if ( expectedLength > Integer.MAX_VALUE ) return null;
        return readByteData( getDataName(), (int) expectedLength);
    }
    
    /**
     * Returns cached data if present, otherwise reads expectedLength bytes after skipping
     * getDataOffset bytes; the result is returned but not stored in data.
     */
    public synchronized byte[] readByteData( String filenam, int expectedLength )
    {
        byte[] buff = null;
        InputStream istream = null;
        try {
            if ( data != null )
                return (byte[]) data;
            
            // Opened with the compressed variants tried first.
            istream = getInputStream( filenam );
            DataInputStream in = new DataInputStream(istream );
            //Skip stream to desired size
            int dataOffset = getDataOffset();
            if ( dataOffset > 0)
            {
                skipFully( istream, dataOffset );
            }
            
            // A negative length falls back to the count available reports at this moment.
            if ( expectedLength < 0) expectedLength = istream.available();
            buff = new byte[ expectedLength];
            // readFully either fills buff completely or throws EOFException.
            in.readFully( buff );
            in.close();
        } catch ( EOFException e ) {
            if (!"DICOM".equalsIgnoreCase(getString("data encode", "if")))
            {
                NCaseUI.trace( "DataFile", "readByteData EOF encountered", 2 );
            }
        } catch ( Exception e ) {
            NCaseUI.trace( "DataFile", "readByteData Exception: "+e, 2);
        }
        
        // The stream is closed on every path except the early return of cached data.
        closeConnection(istream);
        return buff;
    }
    
    /**
     * Reads big-endian floats until the stream ends or the buffer is full; unread slots stay 0.0.
     */
    public synchronized float[] readFloatData( String filenam, int expectedDataSize )
    {
        float[] buff = null;
        InputStream istream = null;
        try {
            if ( data != null )
                return (float[]) data;
            
            istream = getInputStream( filenam, false );
            DataInputStream in = null;
            in = new DataInputStream( istream );
            int count = 0;
            buff = new float[ expectedDataSize];
            // Stored in data before reading, so even a partial read becomes the cached result.
            data = buff;
            
            try {
                // Ends through EOFException or through ArrayIndexOutOfBoundsException once the
                // buffer is full; both are swallowed.
                while (true)
                    buff[count++] = in.readFloat(); // Read until the stream or the buffer ends
            } catch ( Exception e )
            {
            }
        } catch ( Exception e )
        {
        }
        // Marked complete regardless of how much was read.
        dataComplete = true;
        closeConnection(istream);
        return buff;
    }
    
    public synchronized float[] readFloatData()
    {
        // The size covers one frame only, width times height.
        long expectedDataSize = (long) getInteger( "dimension", 0 ) * getInteger( "dimension", 1 );
        if ( expectedDataSize > Integer.MAX_VALUE ) return null;
        return readFloatData( getDataName(), (int) expectedDataSize);
    }
    
    
    /**
     * Defaults to trying the compressed variants first.
     */
    public InputStream getInputStream( String filenam )
    {
        return getInputStream(filenam,true);
    }
    
    /**
     * Opens a data stream, trying in turn an existing local file, the compressed or given name by
     * protocol and, for compressed requests, the dtz, plain and dt.gz variants; it returns null
     * when every attempt fails.
     */
    public InputStream getInputStream( String filenam, boolean compressed )
    {
        InputStream istream = null;
        
        // Names with no colon, a colon at position 0 or 1 such as a drive letter C:, or a leading
        // slash are first tried as local paths.
        if(filenam.indexOf(":") < 2 || filenam.startsWith( "/" ))
        {
            try
            {// check local data exists or not
                File file = new File(filenam);
                // A missing local file is not an error; the remote attempts below still run.
                if(file.exists())
                {
                    istream = new FileInputStream(filenam);
                    // Local files are unwrapped by their extension only; the compressed flag is
                    // ignored here.
                    if ( filenam.endsWith( ".Z"  ) || filenam.endsWith( ".z" ) )
                    {
                        istream = new ZCatInputStream(istream);
                    } else if ( filenam.endsWith( ".gz" ))
                    {
                        istream = new GZIPInputStream( istream );
                    }
                    return istream;
                }
            }
            catch(Exception ae)
            {
            }
        }
        
        try
        {
            String filenm;
            
            // With compression requested the name comes from path through getZipName, not from
            // filenam.
            if ( compressed )
            {//Use zip files as priority
                filenm = getZipName();
            }else {
                filenm = filenam;
            }
            
            if(filenm.startsWith("ftp:"))
            {
                String filename = openFTPConnection(filenm);
                istream =  ftpc.getInputStream(filename);
            }
            else if(filenm.startsWith("file:/"))
            {
                // file:/C:/x becomes /C:/x and then C:/x, while file:/home/x becomes /home/x.
                String local = filenm.substring(5);
                if (local.length() > 2 && local.charAt(2) == ':') local = local.substring(1);
                istream = new FileInputStream(local);
            }
            else
            {
                URLConnection uc = new URL(filenm).openConnection();
                istream = uc.getInputStream();
            }
            
            // Compressed names ending in .Z or .z use ZCatInputStream; any other is read as gzip,
            // and a bad gzip header throws into the fallbacks below.
            if ( compressed ) {
                if ( filenm.endsWith( ".Z" ) || filenm.endsWith( ".z" ) ) {
                    istream = new ZCatInputStream( istream );
                } else {
                    istream = new GZIPInputStream( istream );
                }
            }
        } catch ( Exception e )
        {
            // The failed stream is closed before the next variant is tried.
            closeConnection(istream);
            // Without compression no further variant is tried.
            if ( compressed )
            {
                try {
                    // Second choice: the .dtz name, always read as gzip.
                    String urlStr = getZipName( "dtz" );
                    if(urlStr.startsWith("ftp:"))
                    {
                        String filename = openFTPConnection(urlStr);
                        istream =  ftpc.getInputStream(filename);
                    }
                    else
                    {
                        URLConnection uc = new URL( urlStr ).openConnection();
                        istream = uc.getInputStream();
                    }
                    
                    istream = new GZIPInputStream( istream );
                } catch ( Exception no )
                {
                    closeConnection(istream);
                    // Keep trying without compression
                    try {
                        // Third choice: the name as given, unwrapped by its own extension.
                        URL url = new URL( filenam );
                        if( filenam.startsWith("ftp:"))
                        {
                            String filename = openFTPConnection(filenam);
                            istream =  ftpc.getInputStream(filename);
                        }
                        else
                        {
                            URLConnection uc = url.openConnection();
                            istream = uc.getInputStream();
                        }
                        
                        if ( filenam.endsWith( ".Z" ) || filenam.endsWith( ".z" ) )
                        {
                            istream = new ZCatInputStream( istream );
                        } else if ( filenam.endsWith( ".GZ" ) || filenam.endsWith( ".gz" ) )
                        {
                            istream = new GZIPInputStream( istream );
                        }
                    } catch ( Exception e2 )
                    {
                        try // Last attempt: a gzipped data file
                        {
                            // Last choice: the base of path with .dt.gz appended, read as gzip.
                            String urlStr = getZipName("dt.gz");
                            URL url = new URL(urlStr);
                            if( urlStr.startsWith("ftp:"))
                            {
                                String filename = openFTPConnection(urlStr);
                                istream =  ftpc.getInputStream(filename);
                            }
                            else
                            {
                                URLConnection uc = url.openConnection();
                                istream = uc.getInputStream();
                            }
                            
                            istream = new GZIPInputStream( istream );
                        } catch ( Exception e3 )
                        {
                            istream = null;
                        }
                    }
                }
            }
            
        }
       return istream;
    }
    
    public short[] readShortData() throws IOException // Read with the default lock
    {
        return readShortData( getDataName(), getLength());
    }
    
    public short[] readShortData( Object lockObj ) throws IOException
    {
        return readShortData( getDataName(), getLength(),lockObj );
    }
    
    /**
     * Uses the per-object lock as the block lock for getBytes.
     */
    public short[] readShortData( String filenam, int expectedDataSize ) throws IOException
    {
        return readShortData( filenam, expectedDataSize, lock );
    }
    
    /**
     * Reads the 16-bit big-endian pixels once and caches them in data; concurrent callers get null
     * while a load is in progress.
     */
    public short[] readShortData( String filenam, int expectedDataSize, Object lockObj ) throws IOException
    // Get the pixel data from dt file
    {
        byte[] buff;
        InputStream istream = null;
        
        // Cached data is returned without locking; a cached array of another type throws
        // ClassCastException.
        if ( data != null ) return (short[]) data;
        if ( filenam == null ) return null;
        // An empty data set gets a zero-length array without opening a stream.
        if( expectedDataSize == 0 )
        {
            data = new short[0];
            return (short[]) data;
        }
        
        // Checked again under the lock so only one thread sets isLoading and reads.
        synchronized( lock )
        {
            if ( data != null ) return (short[]) data;
            if( isLoading ) return null;// Another thread is already loading
            else isLoading = true;
        }
        
        // Statistics are invalidated before the new pixels arrive.
        maximumIsValid = false;
        minimumIsValid = false;
        
        try {
            istream = getInputStream( filenam, true );
            if(istream == null)
            {
                throw new FileNotFoundException("Not Found: "+filenam);
            }
            
            // Decompressed streams read getLength()*2 bytes whatever expectedDataSize says, and
            // use the shared static block lock through the two-argument getBytes.
            if(istream instanceof GZIPInputStream || istream instanceof ZCatInputStream )
            {
                int dataOffset = getDataOffset();
                if ( dataOffset > 0)
                {
                    skipFully( istream, dataOffset );
                }
                
                // byteCount throws when the size exceeds an int, which the generic catch below
                // turns into a null result.
                buff = getBytes( istream, byteCount( getLength()*2L ) );
                
                closeConnection(istream);
                data = bytesToShorts( buff );
                dataComplete = true;
            }else {
                int dataOffset = getDataOffset();
                if ( dataOffset > 0)
                {
                    skipFully( istream, dataOffset );
                }
                // Plain streams use the caller's size and lock.
                buff = getBytes( istream, byteCount( expectedDataSize*2L ),lockObj );
                closeConnection(istream);
                data = bytesToShorts( buff );
                dataComplete = true;
            }
            
        } catch ( SocketException e ) {
            // Socket failures are rethrown so run can report them separately; every other failure
            // is traced and gives null.
            closeConnection(istream);
            throw e;
        }catch ( Exception e ) {
            NCaseUI.trace( "DataFile", "readShortData: " + e, 2 );
            closeConnection(istream);
            return null;
        }
        return (short[]) data;
    }
    
    /**
     * Bytes to skip before the pixels; subclasses can override it, and the base class skips none.
     */
    protected int getDataOffset()
    {
        return 0;
    }
    
    /**
     * Reads and discards up to count bytes in chunks of at most 4096; it ends silently if the
     * stream ends first.
     */
    private static void skipFully( InputStream istream, int count ) throws IOException
    {
        byte[] skip = new byte[ Math.min( count, MIN_BLOCK_SIZE ) ];
        int numRead = 0;
        while ( numRead < count )
        {
            // read may return fewer bytes than asked, so the loop counts what actually arrived.
            int read = istream.read( skip, 0, Math.min( skip.length, count - numRead ) );
            if ( read < 0 ) break; // Failed to read
            numRead += read;
        }
    }
    
    private static int byteCount( long count ) throws IOException
    {
        if ( count > Integer.MAX_VALUE )
            throw new IOException( "DataFile: data size out of range: " + count );
        return (int) count;
    }
    
    /**
     * Gunzips an in-memory block into shorts of the current length; on failure it prints the trace
     * and returns null.
     */
    protected short[] unzipData( byte[] bytes )
    {
        try {
            ByteArrayInputStream bys = new ByteArrayInputStream(bytes );
            GZIPInputStream zin = new GZIPInputStream( bys );
            byte[] unzip = getBytes( zin, byteCount( getLength()*2L ) );
            return bytesToShorts( unzip );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Unknown length: reads until the stream ends.
     */
    protected  byte[] getBytes( InputStream istream ) throws IOException
    {
        return getBytes( istream, -1, blockLock );
    }
    
    protected  byte[] getBytes( InputStream istream, int expectedLength )
    throws IOException
    {
        return getBytes( istream, expectedLength, blockLock );
    }
    
    /**
     * Reads a stream in blocks whose size follows the transfer rate, reporting percentLoaded to
     * listeners after each block. A positive expectedLength fills a preallocated array; otherwise
     * an array grows block by block until the stream ends.
     */
    protected byte[] getBytes( InputStream istream, int expectedLength ,Object lockObj )
    throws IOException // Getting the data from stream
    {
        byte[] bytes = null;
        DataInputStream in = new DataInputStream( istream );
        
        int bufferSize = MIN_BLOCK_SIZE;
        byte[] buffer = null;
        // Used only as the progress divisor when the length is unknown.
        int total = getLength()*2;
        if( expectedLength>0 )
        {
            bytes = new byte[expectedLength]; //Allocate memory according to expected length
            total = expectedLength;
        }
        else
        {
            buffer = new byte[bufferSize];
        }
        
        int bytesRead = 0;
        int recentRead;
        long now;
        long timeOfStart = System.currentTimeMillis();
        // Each pass reads one block.
        while( true )
        {
            // Only the read itself is inside the lock, so threads sharing lockObj take turns block
            // by block; the default blockLock is static and shared by all instances.
            synchronized( lockObj )
            {
                if (expectedLength > 0)// If expected length is specified
                {
                    // Shrinks the final block to what remains: 10000 expected with 8192 read and a
                    // block of 4096 reads 1808.
                    if ( bytesRead + bufferSize > expectedLength)//Just read the remaining data
                    {
                        bufferSize = expectedLength - bytesRead;
                        if (bufferSize <= 0)
                        break;
                    }
                    
                    try {
                            // readFully blocks until the whole block arrives or throws
                            // EOFException.
                            in.readFully(bytes, bytesRead, bufferSize);
                            recentRead = bufferSize;
                        
                    } catch (EOFException e) {
                        NCaseUI.trace( "DataFile", "EOF at " + bytesRead + " of " + expectedLength + "[" +path + "]", 2);
                        // On EOF the array keeps its full length, with unread bytes left at zero.
                        break;
                    }
                    
                } else//Read data with input buffer,
                {
                    try {
                        // read returns -1 at end of stream, which ends the loop below.
                        recentRead = in.read(buffer,0,buffer.length);
                        
                    } catch (EOFException e) {
                        NCaseUI.trace( "DataFile", "EOF at " + bytesRead+ expectedLength + "[" +path + "]", 2);
                        break;
                    }
                }
                
                now = System.currentTimeMillis();
                
            }
            
            if(recentRead <= 0)
            {
                break;
            }
            // Time since the start, used for the rate below.
            double elapsedSec = (now-timeOfStart)/1000.;
            
            if( expectedLength < 0 )
            {
                // Copies the result so far into an array longer by the new block.
                byte[] t = new byte[bytesRead+recentRead];
                
                if(bytesRead > 0 )
                {
                    System.arraycopy( bytes, 0, t, 0, bytesRead);
                }
                
                System.arraycopy( buffer, 0, t, bytesRead, recentRead);
                bytes = t;
            }
            
            bytesRead += recentRead;
            // With an unknown length this never matches, since expectedLength is then zero or
            // negative.
            if(bytesRead == expectedLength)
            {
                break;
            }
            
            //change buffer size according to speed
            int newBufferSize = MIN_BLOCK_SIZE;
            
            // Block size follows the rate in bytes per second, rounded down to a multiple of 1024
            // and clamped to 4096..65536: 200000 bytes in 2 s gives 100000, rounded to 99328,
            // clamped to 65536.
            if(elapsedSec > 0)
            {
                int rate = (int)(bytesRead/elapsedSec);
                newBufferSize = ((rate/1024))*1024;
                if(newBufferSize < MIN_BLOCK_SIZE)
                {
                    newBufferSize = MIN_BLOCK_SIZE;
                }else if(newBufferSize > MAX_BLOCK_SIZE)
                {
                    newBufferSize = MAX_BLOCK_SIZE;
                }
                // Never asks for more than remains.
                if ( expectedLength > 0)
                {
                    if ( newBufferSize > (expectedLength - bytesRead))
                    {
                        newBufferSize = (expectedLength - bytesRead);
                    }
                }
            }
            
            if ( newBufferSize != bufferSize )
            {
                bufferSize =  newBufferSize;
                // In fixed-length mode bytes is filled directly, so only the unknown-length buffer
                // is reallocated.
                if (expectedLength <0)
                    buffer = new byte[bufferSize];
            }
            
            if(expectedLength > 0)
            {
                // Percent of the expected length.
                percentLoaded = ( bytesRead * 100 ) / expectedLength;
            }
            else
            {
                // The extra 100 keeps the divisor positive when getLength is 0.
                percentLoaded = ( bytesRead * 100 ) / (total + 100);
            }
            
            // Listeners are called outside the lock, once per block.
            informListeners(new DataFileEvent( this, null, percentLoaded ) );
        }
        
        // Set to 100 even when reading stopped early at EOF.
        percentLoaded = 100;
        return bytes;
    }
    
    /**
     * Complete data always reports 100.
     */
    public int getPercentLoaded()
    {
        if( isLoaded() ) return 100;
        else return percentLoaded;
    }
    
    /**
     * A listener that throws has its trace printed and the rest are still called.
     */
    protected void informListeners( DataFileEvent event )
    {
        for(int t=0;t<listeners.size();t++)
        {
            DataFileListener listener = (DataFileListener)listeners.elementAt(t);
            try
            {
                listener.dataUpdate(event);
            }catch(Exception e){ e.printStackTrace(); }
        }
    }
    
    /**
     * makeUnsigned checks the header's own signed flag as well and does nothing if the data is not
     * marked signed.
     */
    protected short[] bytesToShorts( byte[] bytes, boolean signed ) {
        short[] sdata = bytesToShorts( bytes );
        
        if ( signed ) makeUnsigned( sdata );
        
        return sdata;
    }
    
    public static short[] bytesToShorts( byte[] bytes ) {
        // Convert big endian byte pairs into 16 bit shorts
        short[] sdata = new short[bytes.length / 2];
        
        try {
            int b = 0;
            
            // There is no loop condition: it ends when an index passes an array bound, which drops
            // a trailing odd byte; bytes 0x01 0x02 give the short 0x0102, which is 258.
            for ( int i = 0; ; ) {
                sdata[i++] = (short)
                ( ( ( bytes[b]) << 8 ) & 0xFF00 |
                ( ( bytes[b + 1] ) & 0xFF ) );
                b += 2;
            }
        } catch ( Exception e ) { // Ends at the array bound
        }
        
        return sdata;
    }
    
    /**
     * Clamps negative shorts in data to zero and invalidates min and max; other array types are
     * left alone.
     */
    public void removeNegatives()
    {
        if( data instanceof short[] )
        {
            removeNegatives( (short[])data );
            maximumIsValid = false;
            minimumIsValid = false;
        }
    }
    
    /**
     * Ends through the bounds exception after the last element.
     */
    public void removeNegatives( short[] sdata )
    {
        try
        {
            for(int t=0;;t++)
            {
                if(sdata[t] < 0 )sdata[t] = 0;
            }
        }catch(ArrayIndexOutOfBoundsException e){}
    }
    
    /**
     * Converts signed shorts to unsigned by shifting all values up by the negative minimum and
     * lowering the intercept by the same amount, then marks the header unsigned.
     */
    public void makeUnsigned( short[] sdata ) // convert to unsigned range here
    {
        if ( !isSignedData() ) return;
        
        String mngrName = getString( "[0x0054][0x1001]" );
        // For this header value negatives are clamped to zero instead of shifted, and the
        // intercept is forced to 0.
        if ( ( mngrName != null ) && "PROPCNTS".equals( mngrName ) )
        {
            removeNegatives( sdata );
            signed = false;
            put( "element signed", "0" );
            
            intercept = 0;
            put( "[0x0028][0x1052]", ""+intercept );
            put( "[0x0028][0x1054]", "US" );
            minimum = 0;
            return;
        }
        
        intercept = getIntercept();
        signed = true; // The header marks the data as signed, so scan it as signed
        minimumIsValid = false;
        // The minimum is recomputed as a signed value.
        int min = getMinimum();
        
        // Shift example: minimum -1000 turns -1000 into 0 and 500 into 1500, and the intercept
        // moves from 0 to -1000.
        if ( min < 0 ) {
            try {
                // Ends through the bounds exception, so the header update sits in the catch and
                // runs once the shift is complete.
                for ( int i = 0; ; i++ ) // Offset here
                {
                    sdata[i] = (short)( ( sdata[i] - min) & 0xFFFF );
                }
            } catch ( ArrayIndexOutOfBoundsException e ) {
                minimum = 0;
                maximumIsValid = false;
                intercept += min;
                put( "[0x0028][0x1052]", "" + intercept);
                put( "[0x0028][0x1054]", "US" );
            }
        }
        
        // Reached whether or not a shift happened.
        signed = false;
        put( "element signed", "0" );
    }
    
    public void makeUnsigned()
    {
        if ( !( data instanceof short[] ) ) {
            NCaseUI.trace( "DataFile", "makeUnsigned not supported for data type: " + data, 2);
            return;
        }
        makeUnsigned( (short[]) data );
    }
    
    /**
     * Finds the smallest nonzero unsigned value and subtracts it from every nonzero pixel, leaving
     * zeros as zeros: 0, 100, 150 becomes 0, 0, 50.
     */
    public void correctMono1Baseline()
    {
        if ( !( data instanceof short[] ) ) {
            NCaseUI.trace( "DataFile", "correctMono1Baseline not supported for data type: " + data, 2);
            return;
        }
        // 0xFFFF doubles as the marker for no nonzero value found.
        int min = 0xFFFF;
        
        short[] sdata = (short[]) data;
        
        try {
            for ( int i = 0; ; i++ ) {
                if ( ( sdata[i] != 0 ) && ( (sdata[i] & 0xFFFF) < min ) ) {
                    min = ( sdata[i] & 0xFFFF);
                }
            }
        } catch ( Exception e ) {
        }
        // Nothing changes when no nonzero value exists or the smallest one is 65535.
        if ( ( min > 0 ) && ( min != 0xFFFF ) ) {
            addOffsetIfNonZero( (short[]) data, -min );
        }
    }
    
    /**
     * Zero pixels are skipped; the others get offset added and are cut to 16 bits.
     */
    public void addOffsetIfNonZero( short[] sdata, int offset ) {
        try {
            for ( int i = 0; ; i++ ) {
                // continue still increments i, so the loop moves on.
                if ( sdata[i] == 0 ) continue;
                sdata[i] = (short)( ( sdata[i] & 0xFFFF) + offset );
            }
        } catch ( Exception e ) {
        }
    }
    
    public int getLength() // May be overridden by subclasses
    {
        return dimension[0] * dimension[1] * dimension[2];
    }
    
    /**
     * Background loader body: reads the shorts with the shared static block lock and reports the
     * outcome to listeners.
     */
    public void run()
    {
        Thread.currentThread().setName( "DataFile - dt loader: " + path );
        
        try
        {
            short[] data = readShortData( blockLock );
            // A null array is also reported with 100 when readShortData failed quietly or another
            // load was already running.
            informListeners( new DataFileEvent( this, data, 100 ) );
        }catch( FileNotFoundException e )
        {
            informListeners( new DataFileEvent( this, null, 100 ) );
        }catch( SocketException e )
        {
            // Socket failures send event code 2, other failures code 1.
            informListeners( new DataFileEvent( this, 2 ) );
        }catch(Exception e)
        {
            System.out.println("Read failed "+e);
            informListeners( new DataFileEvent( this, 1 ) );
        }
    }
    
    public short[] readShortData(DataFileListener listen)
    // Starts a background loader if the data is not there yet and returns null meanwhile
    {
        if(listen != null)
        {
            addListener(listen);
        }
        
        synchronized( threadLock )
        {
            // Checked under threadLock so no loader is started when data already exists.
            if ( data != null )
            {
                return (short[]) data;
            }
            
            // Starts at most one loader per object until resetData clears the field; a finished
            // loader is not restarted.
            if(loader == null )
            {
                loader = new Thread( this, "DataFile Loader" );
                loader.start();
            }
        }
        
        return null;
    }
    
    /**
     * Blocking read of short data; failures are traced and give null.
     */
    public Object loadData()
    {
        try
        {
            return readShortData();
        }catch(Exception e)
        {
            NCaseUI.trace( "DataFile", "loadData() Exception: "+e, 2);
        }
        return null;
    }
    
    /**
     * Curve files read floats synchronously; everything else loads shorts in the background and
     * may return null at first.
     */
    public Object loadData(DataFileListener listen)
    {
        if(type == CURVE_FILE)
        {
            return readFloatData();
        }else
        {
            return readShortData(listen);
        }
    }
    
    /**
     * Reads the centre from any alias of its header key and caches it, including the 0 used when
     * it is absent or unparseable.
     */
    public double getWindowCentre()
    {
        if ( windowCentreIsValid ) return windowCentre;
        
        windowCentre = 0;
        String str = getString( DicomDict.getAllAliases( "[0x0028][0x1050]" ) );
        
        if ( str != null ) {
            try {
                // A multi-valued entry such as 40\80 fails to parse whole, so its first value, 40,
                // is used.
                windowCentre = new Double( str ).doubleValue();
            } catch ( NumberFormatException e ) {
                StringTokenizer st = new StringTokenizer( str, "\\");
                
                try {
                    windowCentre = new Double( st.nextToken() ).doubleValue();
                } catch ( Exception e2 ) {
                    System.out.println("DataFile: Unexpected Window Center = "+str);
                }
            }
        }
        
        windowCentreIsValid = true;
        return windowCentre;
    }
    
    /**
     * Same rules as getWindowCentre, for the width key.
     */
    public double getWindowWidth()
    {
        if ( windowWidthIsValid ) return windowWidth;
        
        windowWidth = 0;
        String str = getString( DicomDict.getAllAliases( "[0x0028][0x1051]" ) );
        
        if ( str != null ) {
            try {
                windowWidth = new Double( str ).doubleValue();
            } catch ( NumberFormatException e ) {
                StringTokenizer st = new StringTokenizer( str, "\\");
                
                try {
                    windowWidth = new Double( st.nextToken() ).doubleValue();
                } catch ( Exception e2 ) {
                    System.out.println("DataFile: Unexpected Window Width = "+str);
                }
            }
        }
        
        windowWidthIsValid = true;
        return windowWidth;
    }
    
    /**
     * Parses the slope from any alias of its key; absent or unparseable values give 1.0, except
     * that a comma decimal such as 1,5 is read as 1.5 and written back to the header.
     */
    public double getSlope()
    {
        if ( slopeIsValid ) return slope;
        
        String str = getString( DicomDict.getAllAliases( "[0x0028][0x1053]" ) );
        
        try {
            slope = new Double( str ).doubleValue();
        } catch ( Exception e ) {
            // Falls back to 1.0 unless the value parses with a comma read as a decimal point.
            slope = 1.0;
            if ( str != null )
            {
                if( str.trim().length() > 0 )
                {
                    try
                    {
                        String fixedStr = str.trim().replace( ',', '.' );
                        slope = new Double( fixedStr ).doubleValue();
                        NCaseUI.trace( "DataFile", "getSlope Locale() Number = " + str+" should be "+fixedStr , 3);
                        put( "[0x0028][0x1053]", fixedStr );
                    }catch( Exception e2 ) {
                        NCaseUI.trace( "DataFile", "getSlope invalid Number = " + str, 2 );
                    }
                }
            }
            
        }
        
        // Cached either way until resetData.
        slopeIsValid = true;
        return slope;
    }
    
    /**
     * Missing or blank intercepts return 0 without setting the cache, so the header is checked
     * again on the next call.
     */
    public double getIntercept()
    {
        if ( interceptIsValid ) return intercept;
        
        String str = getString( DicomDict.getAllAliases( "[0x0028][0x1052]" ) );
        if ( ( str == null ) || ( str.trim().length() < 1 ) ) return 0; //Not recorded in the header
        
        try {
            intercept = new Double( str.trim() ).doubleValue();
        } catch ( Exception e ) {
            if ( str != null )
                NCaseUI.trace( "DataFile", "getIntercept invalid Number = " + str, 2);
            intercept = 0;
        }
        
        interceptIsValid = true;
        return intercept;
    }
    
    /**
     * Maps the stored maximum through slope and intercept: maximum 1000, slope 2 and intercept
     * -1024 give 976.
     */
    public double getTrueMax()
    {
        return ( getMaximum()*getSlope() + getIntercept() );
    }
    
    /**
     * Float arrays are scanned on every call and never cached; short arrays go through
     * getMaximumShort.
     */
    public int getMaximum()
    {
        if( maximumIsValid ) return maximum;
        if ( data == null ) return 0;
        
        if ( data instanceof float[] ) return (int) getMaximumFloat();
        
        return getMaximumShort();
    }
    
    public void setMaxMinInvalid()
    {
        maximumIsValid = false;
        minimumIsValid = false;
    }
    
    /**
     * Scans short data for its largest value, four elements per pass, ending on the bounds
     * exception; because the scan starts at 0 the result is at least 0.
     */
    protected int getMaximumShort()
    {
        maximum = 0;
        if ( ( data == null ) || ( !( data instanceof short[] ) ) ) return maximum;
        
        try {
            short[] sdata = (short[]) data;
            int i = 0;
            // Signed data compares raw shorts, so -5 counts as -5; the unsigned loop masks it to
            // 65531.
            if ( signed )
            {
                while (true )
                {
                    if ( sdata[i] > maximum) maximum = sdata[i]; i++;
                    if ( sdata[i] > maximum) maximum = sdata[i]; i++;
                    if ( sdata[i] > maximum) maximum = sdata[i]; i++;
                    if ( sdata[i] > maximum) maximum = sdata[i]; i++;
                }
            }
            // Reached only for unsigned data; the signed loop leaves through the exception.
            while (true) {
                if ( ( sdata[i] & 0xFFFF) > maximum ) maximum = ( sdata[i] & 0xFFFF);i++;
                if ( ( sdata[i] & 0xFFFF) > maximum ) maximum = ( sdata[i] & 0xFFFF);i++;
                if ( ( sdata[i] & 0xFFFF) > maximum ) maximum = ( sdata[i] & 0xFFFF);i++;
                if ( ( sdata[i] & 0xFFFF) > maximum ) maximum = ( sdata[i] & 0xFFFF);i++;
            }
        } catch ( Exception e ) {
            if(dataComplete)
            {// Only cache the value once the data is fully loaded
                maximumIsValid = true;
            }
        }
        
        return maximum;
    }
    
    public void setMinMax( int min, int max )
    // These values become invalid if data is changed
    {
        minimum = min;
        minimumIsValid = true;
        maximum = max;
        maximumIsValid = true;
    }
    
    /**
     * Smallest value by the same scheme as getMaximumShort; because the scan starts from 0 the
     * result is at most 0.
     */
    public int getMinimum()
    {
        
        if ( minimumIsValid ) return minimum;
        
        // Float data is not cached.
        if ( data instanceof float[] ) return (int) getMinimumFloat();
        
        minimum = 0;
        
        if ( ( data == null ) || ( !( data instanceof short[] ) ) ) return minimum;
        try {
            short[] sdata = (short[]) data;
            int i = 0;
            
            if ( signed )
            {
                while (true )
                {
                    if ( sdata[i] < minimum) minimum = sdata[i]; i++;
                    if ( sdata[i] < minimum) minimum = sdata[i]; i++;
                    if ( sdata[i] < minimum) minimum = sdata[i]; i++;
                    if ( sdata[i] < minimum) minimum = sdata[i]; i++;
                }
            }
            
            while (true) {
                if ( ( sdata[i] & 0xFFFF) < minimum ) minimum = ( sdata[i] & 0xFFFF);i++;
                if ( ( sdata[i] & 0xFFFF) < minimum ) minimum = ( sdata[i] & 0xFFFF);i++;
                if ( ( sdata[i] & 0xFFFF) < minimum ) minimum = ( sdata[i] & 0xFFFF);i++;
                if ( ( sdata[i] & 0xFFFF) < minimum ) minimum = ( sdata[i] & 0xFFFF);i++;
            }
        } catch ( Exception e ) {
            if(dataComplete)
            {
                minimumIsValid = true;
            }
        }
        
        return minimum;
    }
    
    public double getTrueMin()
    {
        return ( getMinimum()*getSlope() + getIntercept() );
    }
    
    /**
     * Starts from 0, so an all-negative array yields 0.
     */
    public float getMaximumFloat()
    {
        int i;
        float max = 0;
        
        if ( data instanceof float[] ) {
            try {
                float[] sdata = (float[]) data;
                i = 0;
                while (true) {
                    if ( sdata[i] > max) max = sdata[i]; i++;
                    if ( sdata[i] > max) max = sdata[i]; i++;
                    if ( sdata[i] > max) max = sdata[i]; i++;
                    if ( sdata[i] > max) max = sdata[i]; i++;
                }
            } catch ( Exception e ) {
            }
        }
        return max;
    }
    
    /**
     * Starts from the first element, so negative values count; an empty array gives 0.
     */
    public float getMinimumFloat()
    {
        int i;
        float min = 0;
        
        if ( data instanceof float[] ) {
            try {
                float[] sdata = (float[]) data;
                min = sdata[0];
                i = 1;
                while (true) {
                    if ( sdata[i] < min) min = sdata[i]; i++;
                    if ( sdata[i] < min) min = sdata[i]; i++;
                    if ( sdata[i] < min) min = sdata[i]; i++;
                    if ( sdata[i] < min) min = sdata[i]; i++;
                }
            } catch ( Exception e ) {
            }
        }
        return min;
    }
    
    /**
     * Signed if the header says so or the signed field is set.
     */
    public boolean isSignedData()
    {
        boolean b = ( getInteger( "element signed" ) != 0 );
        
        return b || signed;
    }
    
    /**
     * Tries in order pixel size index 0, plain pixel size, then the first value of
     * [0x0028][0x0030] for frame 0 or plain, which overrides the earlier ones when it parses. A
     * zero result falls back to modality-specific keys, and the value is halved when isGEReducedCT
     * holds and ModifiedPixelSizes is false.
     */
    public double pixelWidth()
    {
        double val;
        String str;
        val = getFloat( "pixel size", 0 );
        if(val == 0)
        {
            val = getFloat( "pixel size"); // Probably only one dimension
        }
        str = getString( "[0x0028][0x0030]", 0 );
        if(str == null)
        {
            str = getString( "[0x0028][0x0030]" );
        }
        try
        {
            String pWidth1 = new StringTokenizer(str,"\\").nextToken();
            val = ( new Double( pWidth1 ) ).doubleValue();
        } catch ( Exception e )
        {
        }
        if(val == 0)
        {
            // RTIMAGE scales the first value of [0x3002][0x0011] by [0x3002][0x0022] over
            // [0x3002][0x0026] when both are positive; a missing [0x3002][0x0011] returns 0 at
            // once.
            if( "RTIMAGE".equals(getModalityName()))
            {
                str = getString( "[0x3002][0x0011]" );
                if ( str == null)
                    return 0;
                
                double gt0 = getFloat( "[0x3002][0x0022]" );
                double gt2 = getFloat( "[0x3002][0x0026]" );
                
                // Example: first value 0.4 with 1500 and 1000 gives 0.6.
                if( gt0 > 0 && gt2 > 0)
                {
                    try
                    {
                        String pWidth1 = new StringTokenizer(str,"\\").nextToken();
                        val = ( new Double( pWidth1 ) ).doubleValue();
                        
                        val = val*gt0/gt2;
                    } catch ( Exception e )
                    {
                    }
                }
            }else
            {
                // Other modalities fall back to the first value of [0x0018][0x1164].
                str = getString( "[0x0018][0x1164]", 0 );
                if(str == null)
                {
                    str = getString( "[0x0018][0x1164]" );
                }
                try
                {
                    String pWidth1 = new StringTokenizer(str,"\\").nextToken();
                    val = ( new Double( pWidth1 ) ).doubleValue();
                } catch ( Exception e )
                {
                }
            }
        }
        
        // Applied to whichever source supplied the value.
        if( getBoolean( "ModifiedPixelSizes")== false && isGEReducedCT() )
        {
            
            val *= 0.5;
        }
        
        return val;
    }
    
    /**
     * Same order as pixelWidth but takes the second value of each pair.
     */
    public double pixelHeight()
    {
        double val;
        String str;
        val = getFloat( "pixel size", 1 );
        if(val == 0)
        {
            val = getFloat( "pixel size"); // Probably only one dimension
        }
        
        str = getString( "[0x0028][0x0030]", 0 );
        if(str == null)
        {
            str = getString( "[0x0028][0x0030]" );
        }
        // If only one value exists, the second nextToken throws after the first was stored, so 0.5
        // gives 0.5 while 0.5\0.7 gives 0.7.
        try
        {
            StringTokenizer st = new StringTokenizer(str,"\\");
            String pWidth1 = st.nextToken();
            val = ( new Double( pWidth1 ) ).doubleValue();
            
            pWidth1 = st.nextToken();
            val = ( new Double( pWidth1 ) ).doubleValue();
        } catch ( Exception e )
        {
        }
        if(val == 0)
        {
            if( "RTIMAGE".equals(getModalityName()))
            {
                str = getString( "[0x3002][0x0011]" );
                if ( str == null) return 0;
                
                double gt0 = getFloat( "[0x3002][0x0022]" );
                double gt2 = getFloat( "[0x3002][0x0026]" );
                
                if( gt0 > 0 && gt2 > 0)
                {
                    try
                    {
                        // Same two-value rule, with each value scaled by the ratio before the next
                        // is tried.
                        StringTokenizer st = new StringTokenizer(str,"\\");
                        String pWidth1 = st.nextToken();
                        val = ( new Double( pWidth1 ) ).doubleValue();
                        val = val*gt0/gt2;
                        pWidth1 = st.nextToken();
                        val = ( new Double( pWidth1 ) ).doubleValue();
                        val = val*gt0/gt2;
                    } catch ( Exception e )
                    {
                    }
                }
            }else
            {
                str = getString( "[0x0018][0x1164]", 0 );
                if(str == null)
                {
                    str = getString( "[0x0018][0x1164]" );
                }
                try
                {
                    StringTokenizer st = new StringTokenizer(str,"\\");
                    String pWidth1 = st.nextToken();
                    val = ( new Double( pWidth1 ) ).doubleValue();
                    pWidth1 = st.nextToken();
                    val = ( new Double( pWidth1 ) ).doubleValue();
                } catch ( Exception e )
                {
                }
            }
        }
        
        if( getBoolean( "ModifiedPixelSizes")== false && isGEReducedCT() )
        {
            val *= 0.5;
        }
        
        return val;
    }
    
    /**
     * Slice thickness from [0x0018][0x0050] when it parses, otherwise pixelWidth; the cast through
     * float trims precision.
     */
    public double pixelZ()
    {
        double val = pixelWidth();
        try {
            String str = getString( "[0x0018][0x0050]" );
            double tmp = new Double( str ).doubleValue();
            
            val = (float) tmp;
        } catch ( Exception e ) {
        }
        
        return val;
    }
    
    /**
     * Prefers the absolute value of [0x0018][0x0088]; if that fails, the gap between the frame 0
     * and frame 1 values of [0x0020][0x1041], so 12.5 and 15.0 give 2.5; a gap of 0 keeps pixelZ.
     */
    public double sliceSeparation()
    {
        double sep = pixelZ();
        
        try {
            String str = getString( "[0x0018][0x0088]" );
            sep = (float) Math.abs( new Double( str ).doubleValue() );
        } catch ( Exception e ) {
            try {
                double a = getFloat( "[0x0020][0x1041]", 0 );
                double b = getFloat( "[0x0020][0x1041]", 1 );
                
                double t = Math.abs( b - a );
                if( t != 0 ) sep = t;
            } catch ( Exception e2 ) {
            }
        }
        
        return sep;
    }
    
    /**
     * Width and height must match exactly; the separation may be 0, equal, or within 1 unit: 0.9
     * by 0.9 with separation 1.5 counts as cubic, with 2.0 it does not.
     */
    public boolean hasCubicPixels()
    {
        double pixW = pixelWidth();
        double pixH = pixelHeight();
        if( pixW != pixH ) return false;
        
        double pixZ = sliceSeparation();
        
        if( pixZ == 0 || pixZ == pixW ) return true;
        
        if( Math.abs(pixZ-pixW) < 1 ) return true;
        
        return false;
    }
    
    public boolean hasRectangularPixels()
    {
        return ( pixelWidth() != 0 ) && ( pixelHeight() != 0 ) && ( pixelZ() != 0 );
    }
    
    /**
     * Falls back from label to label index 0, then the path, then the text NULL.
     */
    public String getLabel()
    {
        String label = getString( "label" );
        
        if ( ( label == null ) || ( label.length() < 1 ) ) {
            label = getString( "label", 0 );
            
            if ( ( label == null ) || ( label.length() < 1 ) )
                if ( path == null ) label = "NULL";
                else
                    label = path;
                
        }
        
        return label;
    }
    
    public boolean isLoaded() {
        return dataComplete;
    }
    
    /**
     * Prints the cached maximum as it is, without recomputing it.
     */
    public String toString() {
        return "DataFile[" + subtype + "," + dimension[0] + "," +
        dimension[1] + "," + dimension[2] + "," + getLabel() +
        "," + maximum + "," + maximumIsValid + "," + dataComplete +
        "," + user + "," + pw + "]";
    }
    
    /**
     * Writes the header through the superclass, then the pixel array to the .dt name as raw bytes,
     * shorts high byte first; only byte[] and short[] data can be written.
     */
    public void flush() throws IOException {
        
        if ( !needsFlushing ) return;
        
        super.flush();
        String fn = getDataName();
        
        File file;
        int i;
        // Everything up to the first colon is dropped, so file:/data/x.dt becomes /data/x.dt.
        if ( ( i = fn.indexOf( ":" ) ) < 0 ) file = new File( fn );
        else file = new File( fn.substring( i + 1 ) );
        
        // Checked before the file is created, so an unsupported type leaves any existing data file
        // intact.
        if ( !( data instanceof byte[] ) && !( data instanceof short[] ) )
            throw new IOException( "DataFile: Unsupported data format" );
        FileOutputStream out = new FileOutputStream( file );
        try {
        if ( data instanceof byte[] ) {
            out.write( (byte[]) data );
        } else if ( data instanceof short[] ) {
            short[] v = (short[]) data;
            byte[] b = new byte[v.length * 2];
            try {
                // High byte first, matching bytesToShorts; ends through the bounds exception.
                for ( int i1 = 0, j = 0; ; i1++ ) {
                    b[j++] = (byte) ( ( v[i1] >> 8 ) & 0xFF);
                    b[j++] = (byte) ( v[i1] & 0xFF);
                }
            } catch ( Exception e ) {
            }
            out.write( b );
        }
        } finally {
            out.close();
        }
    }
    
    /**
     * Returns the object to the not-loaded state: clearing loader lets
     * readShortData(DataFileListener) start a fresh thread, and every cached statistic is
     * invalidated while header entries are kept.
     */
    public void resetData() {
        isLoading =false;
        percentLoaded = 0;
        data = null;
        displayData = null;
        dataComplete = false;
        loader = null;
        maximumIsValid = false;
        minimumIsValid = false;
        
        windowCentreIsValid = false;
        windowWidthIsValid = false;
        slopeIsValid = false;
        interceptIsValid = false;
        
        needsFlushing = false;
        
        warnings.clear();
    }
    
    /**
     * Also empties both listener lists and lets the superclass release its own state.
     */
    public void dispose() {
        resetData();
        
        overlayData = null;
        
        if ( listeners != null ) {
            listeners.removeAllElements();
        }
        
        if ( warningListeners != null ) {
            warningListeners.removeAllElements();
        }
        
        super.dispose();
    }
    
    /**
     * Always throws in this class.
     */
    public void addSeriesImages( Vector fileSeries, int frame, int numFrames,
    double windowWidth, double windowCentre, boolean prefersTrueColor ) throws DataFileException
    {
        throw new DataFileException( "addSeriesImages use ImageFile" );
    }
    
    /**
     * Converts every stored value to its real value with the current slope and intercept and
     * encodes it again with intercept value and slope newSlope, loading the data first if needed.
     */
    public void rescale( double value, double newSlope ) throws DataFileException
    {
        if ( data == null )
        {
            try {
                readShortData();
            } catch ( Exception e ) {
                NCaseUI.trace( "DataFile", "rescale data Exception" + e, 2);
                throw new DataFileException( "Null data: rescale " );
            }
        }
        
        if ( !( data instanceof short[] ) ) {
            throw new DataFileException( "Unsupported operation: rescale" );
        }
        
        double slope = getSlope();
        double intercept = getIntercept();
        
        short[] sval = (short[]) data;
        
        int i = 0;
        
        try {
            for ( i = 0; ; i++ )
            {
                // Example: slope 2, intercept -100 and stored 300 give 500; with value 0 and
                // newSlope 0.5 it is stored as 1000. Stored values are read as signed shorts.
                double dval = ( sval[i] * slope + intercept );
                sval[i] = (short) ( ( dval - value ) / newSlope );
            }
        } catch ( Exception e ) {
            // The header update sits in the catch because the loop only ends through the bounds
            // exception.
            this.slope = newSlope;
            this.intercept = value;
            
            put( "[0x0028][0x1053]", this.slope + "" );
            put( "[0x0028][0x1052]", this.intercept + "" );
            put( "[0x0028][0x1054]", "US" );
            
            return;
        }
    }
    
    /**
     * Adds intercept to every value, cutting the result to 16 bits.
     */
    private void adjustIntercept( short[] sval, int intercept ) {
        adjustIntercept( sval, intercept, sval.length );
    }
    
    private void adjustIntercept( short[] sval, int intercept, int max )
    {
        for ( int i = 0; i < max; i++ )
            sval[i] = (short) ( ( sval[i] +intercept ) &0xFFFF );
    }
    
    /**
     * Moves each plain indexable key to its frame-0 form.
     */
    protected void indexKeys() {
        for ( int i = 0; i < indexableKeys.length; i++ ) {
            String val = getString( indexableKeys[i] );
            
            if ( val != null ) {
                remove( indexableKeys[i] );
                putString( indexableKeys[i], 0, val );
            }
        }
    }
    
    /**
     * Opens a slot at insertIndex in the per-frame keys and fills it from another file's plain
     * values.
     */
    protected void insertIndexableKeys( DataFile file, int insertIndex ) {
        // Walks from the last frame down so each value moves up one before its own slot is
        // overwritten: frames 0..2 with insertIndex 1 move 2 to 3, then 1 to 2.
        for ( int i = numberOfFrames() - 1; i >= insertIndex; i-- ) {
            for ( int j = 0; j < indexableKeys.length; j++ ) {
                String val = getString( indexableKeys[j], i );
                
                if ( val != null ) {
                    remove( indexableKeys[j] + "[" + i + "]" );
                    putString( indexableKeys[j], i + 1, val );
                }
            }
        }
        
        // The new frame's values come from the other file's plain keys, not its indexed ones.
        for ( int j = 0; j < indexableKeys.length; j++ ) {
            String val = file.getString( indexableKeys[j] );
            
            if ( val != null ) putString( indexableKeys[j], insertIndex, val );
        }
    }
    
    /**
     * Copies every header entry except the indexable ones, pairing keys and elements position by
     * position, so both enumerations must follow the same order.
     */
    protected void copyNonIndexableKeys( DataFile file ) {
        Enumeration e = file.keys();
        Enumeration ee = file.elements();
        
        while ( e.hasMoreElements() ) {
            Object key = e.nextElement();
            Object value = ee.nextElement();
            boolean m = false;
            
            
            for ( int i = 0; i < indexableKeys.length; i++ ) {
                if ( indexableKeys[i].equals( key ) ) {
                    m = true;
                    break;
                }
            }
            
            // Existing entries with the same key are overwritten.
            if ( !m ) put( key, value );
        }
    }
    
    /**
     * Writes all of the message item's pairs, then removes the plain indexable keys so they are
     * kept only per frame.
     */
    protected void copyNonIndexableKeys( MessageItem msgItem ) {
        msgItem.writeKVPs( this );
        for ( int i = 0; i < indexableKeys.length; i++ ) {
            remove( indexableKeys[i] );
        }
        
    }
    
    /**
     * Also writes the plain key when filling frame 0 of a file with fewer than two frames, so
     * single-frame files keep both forms.
     */
    protected void updateIndexableKeys( DataFile file, int insertIndex ) {
        for ( int i = 0; i < indexableKeys.length; i++ ) {
            String val = file.getString( indexableKeys[i] );
            
            if ( val != null ) {
                putString( indexableKeys[i], insertIndex, val );
                
                if ( ( insertIndex == 0 ) && ( dimension[2] < 2 ) )
                    put( indexableKeys[i], val );
            }
        }
    }
    
    protected void updateIndexableKeys( MessageItem msgItem, int insertIndex ) {
        for ( int i = 0; i < indexableKeys.length; i++ ) {
            String val = msgItem.getString( indexableKeys[i] );
            
            if ( val != null ) {
                putString( indexableKeys[i], insertIndex, val );
                
                if ( ( insertIndex == 0 ) && ( dimension[2] < 2 ) )
                    put( indexableKeys[i], val );
            }
        }
    }
    
    /**
     * Copies one frame's values into the plain keys; values missing for that frame leave the plain
     * key unchanged.
     */
    public void setDefaultsForNonIndexedKeys( int frame ) {
        for ( int i = 0; i < indexableKeys.length; i++ ) {
            String val = getString( indexableKeys[i], frame );
            
            if ( val != null ) put( indexableKeys[i], val );
        }
    }
    
    public static boolean isIndexableKey( String key ) {
        for ( int i = 0; i < indexableKeys.length; i++ ) {
            if ( indexableKeys[i].equals( key ) ) return true;
        }
        
        return false;
    }
    
    /**
     * Stores the warning and notifies listeners; a listener that throws is skipped silently.
     */
    public void addWarning( String source, String detailOfWarning ) {
        Warning w = new Warning( source, detailOfWarning );
        
        warnings.addElement( w );
        
        if ( warningListeners == null ) return;
        
        for ( int t = 0; t < warningListeners.size(); t++ ) {
            WarningListener listener = (WarningListener) warningListeners.elementAt( t );
            
            try {
                listener.warningAdded( this, detailOfWarning );
            } catch ( Exception e ) {
            }
        }
    }
    
    public void copyWarnings( DataFile file ) {
        int numOfWarnings = file.getNumWarnings();
        
        for ( int m = 0; m < numOfWarnings; m++ ) {
            addWarning( file.getWarningSource( m ), file.getWarning( m ) );
        }
    }
    
    public int getNumWarnings() {
        return warnings.size();
    }
    
    public String getWarning( int m ) {
        return ( (Warning) ( warnings.elementAt( m ) ) ).detailOfWarning;
    }
    
    public String getWarningSource( int m ) {
        return ( (Warning) ( warnings.elementAt( m ) ) ).sourceOfWarning;
    }
    
    public void addWarningListener( WarningListener listener ) {
        if ( warningListeners == null ) warningListeners = new Vector();
        
        if ( !warningListeners.contains( listener ) )
            warningListeners.addElement( listener );
    }
    
    /**
     * True only for one specific [0x0018][0x1020] value together with CT modality and a 128 x 128
     * image.
     */
    protected boolean isGEReducedCT()
    {
        String isdet = getString( "[0x0018][0x1020]" );
        if( isdet != null && isdet.equals( "LightSpeedApps8_2.9K_DLSCT_ME2" ) )
        {
            if( "CT".equals(getModalityName()) && dimension[0] == 128 && dimension[1] == 128 )
            {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }
    
    
    /**
     * The default halves rather than resamples.
     */
    public void setPreferredWidth( int width )
    throws DataFileException {
        setPreferredWidth( width, false );
    }
    
    /**
     * @param preferredWidth the preferred width for the image
     * @param shrink true to resample by nearest neighbour to the preferred
     *  width; false to halve the image while it is at least twice as wide
     * @throws DataFileException invalid op for data
     */
    public void setPreferredWidth( int preferredWidth, boolean shrink )
    throws DataFileException
    {
        short[] oldData,newData;
        byte[] byteData,newByteData;
        
        
        if ( data == null )
            throw new DataFileException ( "setPreferredWidth requires data" );
        
        if ( shrink == false )
        {
            // Halves while the halved width still reaches the target: 512 with target 128 goes to
            // 256, then 128, and stops because 64 is below.
            while ( ( dimension[0] / 2 ) >= preferredWidth )
            {
                if ( data instanceof short[] )
                {
                    // Signed data is averaged with a floored shift, unsigned data with a rounded
                    // mean.
                    if ( isSignedData() )
                        data = reduceSignedBy2();
                    else
                        data = reduceUnSignedBy2();
                    
                    dimension[0] /= 2 ;
                    dimension[1] /= 2 ;
                    
                    // Now update the pixel values
                    double pWidth = pixelWidth();
                    double pHeight = pixelHeight();
                    // Spacing doubles with each halving; the pair is written both plainly and for
                    // every frame.
                    pWidth *= 2 ;
                    pHeight *= 2 ;
                    String newPixels = pWidth + "\\" + pHeight;
                    
                    put( "[0x0028][0x0030]", newPixels );
                    
                    for ( int i = 0 ; i < dimension[2] ; i++ )
                        putString( "[0x0028][0x0030]", i, newPixels );
                    
                } else if ( data instanceof int[] )
                {
                    int[] oldIntData,newIntData;
                    
                    // Only 3 or 4 samples per pixel are handled; other counts throw.
                    int samplesPerPixel = getInteger( "[0x0028][0x0002]" );
                    
                    if ( ( samplesPerPixel == 3 ) || ( samplesPerPixel == 4 ) )
                    {
                        oldIntData = (int[])data;
                        // Nearest-neighbour pick of every step-th pixel and row: 600 wide with
                        // target 200 gives step 3.
                        int step = dimension[0]/preferredWidth;
                        int newH = dimension[1]/step;
                        newIntData = new int[ newH*preferredWidth*dimension[2] ];
                        int pos=0, j=0;
                        try
                        {
                            // Runs until the frames are exhausted
                            for( int frame=0; ; frame++ )
                            {
                                // frame has no bound; the loop leaves through the bounds exception
                                // once every frame is written.
                                int fpos = frame * dimension[0]*dimension[1];
                                int ix = fpos;
                                for( int h=0; h<newH; h++ )
                                {
                                    pos = ix;
                                    for( int w=0; w<preferredWidth; w++ )
                                    {
                                        newIntData[ j++ ] = oldIntData[ pos ];
                                        pos += step;
                                    }
                                    ix += step * dimension[0];
                                }
                            }
                        } catch (Exception e )
                        {
                            System.out.println("DataFile setPreferredWidth int[] end @"+pos+"=>"+j);
                        }
                        
                        data = newIntData;
                        dimension[0] = preferredWidth;
                        dimension[1] = newH;
                        // One resampling reaches the target directly, so break ends the halving
                        // loop.
                        break;
                    }
                    else
                    {
                        throw new DataFileException ( "setPreferredWidth unsupported int type"+":" + samplesPerPixel );
                    }
                }
                else
                {
                    throw new DataFileException ( "setPreferredWidth unsupported data type" + ":" + data );
                }
            }
            
            
        }
        else
        {
            // Returns before any change, including the header dimension update at the end, when
            // the image is less than twice the target width: 300 with target 200 is left as it is.
            if ( ( dimension[0]/2 ) < preferredWidth )
                return;
            
            
            // use nearest neighbor
            
            double rdelta = (double)( dimension[0] ) ;
            // rdelta is the source step per output pixel: 500 wide with target 200 gives 2.5, so
            // output column k reads source column floor(2.5k) and the height shrinks by the same
            // factor.
            rdelta /= (double)preferredWidth;
            
            int newX = (int) (dimension[0]/rdelta);
            int newY = (int) (dimension[1]/rdelta);
            
            int newIx = 0;
            
            
            if ( data instanceof short[] )
            {
                oldData = (short[])data;
                newData = new short[ newX*newY*dimension[2] ];
                
                for ( int f=0; f<dimension[2]; f++ )
                {
                    int framePos = f*dimension[0]*dimension[1];
                    for ( int j=0; j<newY; j++ )
                    {
                        // Source row offset for output row j inside frame f.
                        int jPos = framePos + (int)(j*rdelta) * dimension[0];
                        for ( int k=0; k<newX; k++ )
                        {
                            newData[ newIx++ ] = oldData[ jPos + (int)(k*rdelta) ];
                        }
                        
                    }
                }
                data = newData;
                
            } else if ( data instanceof byte[] )
            {
                byteData = (byte[])data;
                newByteData = new byte[ newX*newY*dimension[2] ];
                
                for ( int f=0; f<dimension[2]; f++ )
                {
                    int framePos = f*dimension[0]*dimension[1];
                    for ( int j=0; j<newY; j++ )
                    {
                        int jPos = framePos + (int)(j*rdelta) * dimension[0];
                        for ( int k=0; k<newX; k++ )
                        {
                            newByteData[ newIx++ ] = byteData[ jPos + (int)(k*rdelta) ];
                        }
                    }
                }
                
                data = newByteData;
                
            } else if ( data instanceof int[] )
            {
                int[] oldInts,newInts;
                
                oldInts = (int[])data;
                newInts = new int[ newX*newY*dimension[2] ];
                
                for ( int f=0; f<dimension[2]; f++ )
                {
                    int framePos = f*dimension[0]*dimension[1];
                    for ( int j=0; j<newY; j++ )
                    {
                        int jPos = framePos + (int)(j*rdelta) * dimension[0];
                        for ( int k=0; k<newX; k++ )
                        {
                            newInts[ newIx++ ]  = oldInts[ jPos + (int)(k*rdelta) ];
                        }
                    }
                }
                data = newInts;
            }
            else
            {
                throw new DataFileException ( "setPreferredWidth unsupported data type for sampling" + ":" + data );
            }
            
            // Pixel spacing grows by the sampling step, and every frame entry is updated to match.
            double pWidth = pixelWidth() * rdelta;
            double pHeight = pixelHeight() * rdelta;
            String newPixels = pWidth + "\\" + pHeight;
            
            put( "[0x0028][0x0030]", newPixels );
            
            for ( int i = 0 ; i < dimension[2] ; i++ )
                putString( "[0x0028][0x0030]", i, newPixels );
            
            dimension[0] = newX;
            dimension[1] = newY;
        }
        
        // Dimension entries are written under both naming schemes.
        putInteger( "dimension[0]", dimension[0] );
        putInteger("[0x0028][0x0011]",  dimension[0] );
        putInteger( "dimension[1]", dimension[1] );
        putInteger("[0x0028][0x0010]",  dimension[1] );
    }
    
    /**
     * Maps short data linearly onto 0..255 from min to max, stores the inverse factor and the
     * raised intercept in the header, and replaces data with a byte array.
     */
    public void bytePack() {
        if ( data instanceof short[] ) {
            int min = getMinimum();
            double max = getMaximum();
            // Example: min 0 and max 1020 give mult 0.25, so 1020 maps to 255, stored as byte -1.
            double mult = 255 / ( max - min);
            
            short[] svals = (short[]) data;
            byte[] bvals = new byte[svals.length];
            
            for ( int i = 0; i < bvals.length; i++ )
                bvals[i] = (byte)( ( ( svals[i] & 0xFFFF) - min) * mult );
            
            // The inverse factor turns a byte back into the old value scale.
            mult = 1 / mult;
            // The intercept rises by min because min was subtracted from every value.
            double newIntercept = getIntercept() + min;
            
            data = bvals;
            
            put( "[0x0028][0x1052]",newIntercept + "");
            put( "[0x0009][0x3100]",mult + "");
            put( "[0x0028][0x0100]","8");
            put( "[0x0028][0x0101]","8");
            put( "[0x0028][0x0102]","7");
            
            maximumIsValid = false;
            minimumIsValid = false;
        }
    }
    
    /**
     * Uses the current data and dimensions.
     */
    private short[] reduceSignedBy2()
    {
        short[] oldData = (short[])data;
        return reduceSignedBy2(oldData,dimension[0],dimension[1], dimension[2]);
    }
    
    /**
     * Averages each 2 x 2 block of every frame into one pixel, flooring through an arithmetic
     * shift: -1, -1, -1, -2 give -5 >> 2 = -2; odd trailing rows and columns are dropped.
     */
    public static short[] reduceSignedBy2(short[] oldData,int dim0,int dim1, int dim2)
    {
        // The output is a quarter of the input length.
        short[] newData = new short[oldData.length>>2]; // fourth
        int row = dim0;
        int rowLimit=row-1;
        int colLimit=dim1-1;
        int step = row* dim1; // Number in one frame
        int stepHalf = row>>1;
        for(int f=0;f<dim2;f++)
        {
            for(int y=0;y<colLimit;y+=2)
            {
                // Start of row y in frame f.
                int yPos=f*step+y*row;
                // Matching output row: frames are a quarter frame apart and rows are half as long.
                int yPosHalf = f*(step>>2) +(y>>1)*stepHalf;
                int x = 0;
                while(x<rowLimit)
                {// Mean of 4 pixels
                    // The mask keeps only the low 16 bits of the floored mean.
                    newData[yPosHalf++]=(short)((oldData[yPos]+oldData[yPos+1]+oldData[yPos+row]+oldData[yPos+row+1]>>2)&0xFFFF);
                    yPos +=2;
                    x+=2;
                }
            }
        }
        return newData;
    }
    
    private short[] reduceUnSignedBy2()
    {
        short[] oldData = (short[])data;
        return reduceUnSignedBy2(oldData,dimension[0],dimension[1], dimension[2]);
    }
    
    /**
     * Same layout as reduceSignedBy2, but each value is masked to unsigned and 3 is added before
     * dividing: 1, 2, 2, 2 give (7 + 3) >> 2 = 2.
     */
    public static short[] reduceUnSignedBy2(short[] oldData,int dim0,int dim1, int dim2)
    {
        short[] newData = new short[oldData.length>>2]; // fourth
        int row = dim0;
        int rowLimit=row-1;
        int colLimit=dim1-1;
        int step = row* dim1; // Number in one frame
        int stepHalf = row>>1;
        for(int f=0;f<dim2;f++)
        {
            for(int y=0;y<colLimit;y+=2)
            {
                int yPos=f*step+y*row;
                int yPosHalf = f*(step>>2) +(y>>1)*stepHalf;
                int x = 0;
                while(x<rowLimit)
                {// Rounded mean of 4 pixels
                    newData[yPosHalf++]=(short)(((oldData[yPos]&0xFFFF)+(oldData[yPos+1]&0xFFFF)+(oldData[yPos+row]&0xFFFF)+(oldData[yPos+row+1]&0xFFFF)+3>>2));
                    yPos +=2;
                    x+=2;
                }
            }
        }
        return newData;
    }
    
    /**
     * Plain data has no curves or ROIs; these return empty results unless a subclass overrides
     * them.
     */
    public int getNumCurveGroups()
    {
        return 0;
    }
    
    public int getNumCurves(int group)
    {
        return 0;
    }
    
    public float[] getCurve(int group, int curve)
    {
        return getCurve( 0, group, curve );
    }
    
    public float[] getCurve(int frame,int group, int curve)
    {
        return null;
    }
    
    public DataFile getCurveGroup(int group)
    {
        return null;
    }
    
    public int getNumRois()
    {
        return 0;
    }
    
    public Object[] getRois()
    {
        return null;
    }
    
    /**
     * Without a size the output keeps the current size, so content is magnified by zoomFactor
     * around the centre.
     */
    public void zoomData(double zoomFactor)
    throws DataFileException
    {
        zoomData( zoomFactor, dimension[0], dimension[1], 0, 0, 0 );
    }
    
    public void zoomData(double zoomFactor,int zoomX, int zoomY )
    throws DataFileException
    {
        zoomData( zoomFactor, zoomX, zoomY, 0, 0, 0 );
    }
    
    public void zoomData(double zoomFactor,int zoomX, int zoomY, int zoomLocation, double userZoomCenterX, double userZoomCenterY)
    throws DataFileException
    {// Zoom location 0 centres the zoom, otherwise the given start is used
        // This method can handle only short data
        short[] oldData,newData;
        
        // Loads short data if nothing is present; a load that throws becomes a DataFileException,
        // while a quiet null from readShortData reaches the type check below.
        if ( data == null )
        {
            try {
                readShortData();
            } catch ( Exception e ) {
                NCaseUI.trace( "DataFile", "zoomData data Exception" + e, 2);
                throw new DataFileException( "Null data: zoomData" );
            }
        }
        
        if ( !( data instanceof short[] ) ) {
            NCaseUI.trace( "DataFile", "zoomData unsupported op"+":" + data, 2);
            throw new DataFileException( "Unsupported operation: zoomData" );
        }
        
        oldData = (short[])data;
        
        // rdelta is the source extent shown: output 256 at factor 2 samples a 128-pixel span.
        double rdeltaX = (double) zoomX ;
        rdeltaX /= (zoomFactor);
        
        double rdeltaY = (double) zoomY;
        rdeltaY /= (zoomFactor);
        
        if ( zoomLocation == 0 )// Center start by default
        {
            // Centred start: 256 wide with span 128 starts at 64.
            userZoomCenterX = (dimension[0] - rdeltaX)/2;
            userZoomCenterY = (dimension[1] - rdeltaY)/2;
        }
        
        double factor =  zoomFactor;
        // Source and output frame sizes in pixels.
        int offsetX0 = dimension[0]*dimension[1];
        int offsetX = zoomY*zoomX;
        
        newData = new short[ zoomX*zoomY*dimension[2] ];
        
        boolean signed = isSignedData();
        // Output pixels per source pixel, equal to zoomFactor.
        double scaleX = zoomX/rdeltaX;
        double scaleY = zoomY/rdeltaY;
        
        // use bi-linear interpolation
        for ( int frame=0; frame<dimension[2]; frame++ )
        {
            int nPos0 = (offsetX)*frame; // Desired position
            int pos0 = frame*offsetX0; // Original position
            for ( int j=0; j<zoomY; j++ )
            {
                // Output row j maps to source row start + j/scaleY, and the fractional part
                // weights the two rows: with start 64 and scale 2, j = 3 maps to 65.5.
                int yPos= (int)(userZoomCenterY+j/scaleY); // The anchor position on the vertical axis
                double dy = userZoomCenterY+j/scaleY - yPos; // Weights for vertical
                int nPos = nPos0+j*zoomX;
                int pos = pos0+yPos*dimension[0];
                
                for ( int k=0; k<zoomX; k++ )
                {
                    int xPos = (int)(userZoomCenterX+k/scaleX);
                    double dx =  userZoomCenterX+k/scaleX - xPos;
                    int p = pos+xPos;
                    try
                    {
                        // Each output pixel is a bilinear blend of its four source neighbours; a
                        // neighbour beyond the array is caught and leaves the output at 0.
                        if( signed )
                        {
                            newData[(nPos + k) ]=(short)(
                            (oldData[p]       )*((1-dx)*(1-dy))+
                            (oldData[p+1]     )*(dx*(1-dy))+
                            (oldData[p+dimension[0] ] )*((1-dx)*dy)+
                            (oldData[p+dimension[0]+1] )*(dx*dy)
                                );
                        }else {
                            newData[(nPos + k) ]=(short)(
                            (oldData[p]&0xFFFF)*((1-dx)*(1-dy))+
                            (oldData[p+1]&0xFFFF)*(dx*(1-dy))+
                            (oldData[p+dimension[0]]&0xFFFF)*((1-dx)*dy)+
                            (oldData[p+dimension[0]+1]&0xFFFF)*(dx*dy)
                                );
                        }
                    }catch(Exception e)
                    {
                    }
                }
                
            }
        }
        
        
        // Now update the pixel width
        double pWidth = pixelWidth();
        double pHeight = pixelHeight();
        // Spacing shrinks by the zoom factor.
        pWidth = pWidth/factor;
        pHeight = pHeight/factor;
        
        String newPixels = pWidth + "\\" + pHeight;
        
        put( "[0x0028][0x0030]", newPixels );
        
        for ( int i = 0 ; i < dimension[2] ; i++ )
        {
            put( "[0x0028][0x0030]"+"["+i+"]", newPixels );
        }
        
        // Data and dimensions are replaced only after the whole new array is built.
        data = newData;
        dimension[0] = zoomX;
        dimension[1] = zoomY;
        
        put( "[0x0028][0x0011]", zoomX + "" );
        put( "dimension[0]", zoomX + "" );
        put( "[0x0028][0x0010]", zoomY + "" );
        put( "dimension[1]", zoomY + "" );
    }
    
    /**
     * Compares six direction values from a backslash-separated string with the given ones, each
     * within 15 degrees; a missing or unparseable value gives false and extra values are ignored.
     */
    public static boolean orientationEquals(String orientation,double orientationXX, double orientationXY, double orientationXZ, double orientationYX, double orientationYY, double orientationYZ)
    {
        try {
            StringTokenizer tokenizer = new StringTokenizer(orientation, "\\");
            
            // Each labelled block parses one value and breaks out on a match; reusing the label is
            // legal because the blocks do not nest.
            If15Degs:
                {
                    double d;
                    d = new Double(tokenizer.nextToken());
                    if (within15degs(orientationXX, d)) break If15Degs;
                    else return false;
                }
            
            If15Degs:
                {
                    double d;
                    d = new Double(tokenizer.nextToken());
                    if (within15degs(orientationXY, d)) break If15Degs;
                    else return false;
                }
            
            If15Degs:
                {
                    double d;
                    d = new Double(tokenizer.nextToken());
                    if (within15degs(orientationXZ, d)) break If15Degs;
                    else return false;
                }
            
            If15Degs:
                {
                    double d;
                    d = new Double(tokenizer.nextToken());
                    if (within15degs(orientationYX, d)) break If15Degs;
                    else return false;
                }
            
            If15Degs:
                {
                    double d;
                    d = new Double(tokenizer.nextToken());
                    if (within15degs(orientationYY, d)) break If15Degs;
                    else return false;
                }
            
            If15Degs:
                {
                    double d;
                    d = new Double(tokenizer.nextToken());
                    if (within15degs(orientationYZ, d)) break If15Degs;
                    else return false;
                }
        } catch ( Exception e ) {
            return false;
        }
        return true;
    }
    
    /**
     * Compares the two values as angles through acos; values outside -1..1 give NaN, which fails
     * the test.
     */
    private static boolean within15degs(double d1, double d2) {
        double a = Math.acos(d1);
        double b = Math.acos(d2);
        
        double diff = Math.abs(a - b);
        
        if (diff <= 0.261799387) return true; // 15 degrees in radians
        else return false;
    }
    
    /**
     * Matches on the trimmed [0x0008][0x0018] value; entries in v without it are compared by path,
     * and a file lacking the key is never found.
     */
    public static boolean containsDFL( Vector v, DataFile dfl ) {
        String uid = dfl.getString( "[0x0008][0x0018]" );
        
        if ( uid == null ) return false;
        
        uid = uid.trim();
        int N = v.size();
        
        for ( int i = 0; i < N; i++ )
        {
            DataFile dfl2 = (DataFile) v.elementAt( i );
            
            String uid2 = dfl2.getString( "[0x0008][0x0018]" );
            
            if ( uid2 == null ) uid2 = dfl2.path;
            
            if ( ( uid2 != null ) && uid.equals( uid2.trim() ) ) return true;
        }
        
        return false;
    }
    
    
    /**
     * Source and detail pair kept in warnings.
     */
    private class Warning {
        public String detailOfWarning;
        public String sourceOfWarning;
        
        public Warning( String sourceOfWarning, String detailOfWarning ) {
            this.sourceOfWarning = sourceOfWarning;
            this.detailOfWarning = detailOfWarning;
        }
    }
}
