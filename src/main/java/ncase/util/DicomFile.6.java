package ncase.util;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 *     This class can read DICOM Files
 */
public class DicomFile
                   extends ImageFile
                   implements DataFileListener {
    /** File specific parameters */
    public int flavor;

    /* Some static ints for pixel representation types */
    public static int MONOCHROME1     = 1;
    public static int MONOCHROME2     = 2;
    public static int PALETTE_COLOR   = 3;
    public static int RGB             = 4;
    public static int HSV             = 5;
    public static int ARGB            = 6;
    public static int CMYK            = 7;
    public static int YBR_FULL        = 8;
    public static int YBR_FULL_422    = 9;
    public static int YBR_PARTIAL_422 = 10;
    public static int YBR_PARTIAL_420 = 11;

    /** Temporary flags used while reading a DICOM file, to determine the kind of
     * compression used for the data. 
     */
    protected boolean bigEndian;
    protected boolean jpg;
    protected boolean mpg;
    protected boolean runLengthEncoded;
    protected boolean sdcFormat;
    protected boolean keepIOD;
    protected transient MessageItem IOD;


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
        // Overlay groups 6000, 6001, and so on are scanned in order; the first group with no
        // [0x3000] data ends the scan, so a gap hides all later groups. Each group is stamped with
        // value i+1 in the shared buffer, so a later group overwrites earlier ones where they
        // overlap.
        for(int i=0; i<255; i++) {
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

}
