package ncase.util;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

/** DICOM image file.
 * The string values are stored using the tag name.
 */
public class DicomFile extends ImageFile implements DataFileListener {

  /** MONOCHROME1 pixel representation */
  public static int MONOCHROME1   = 1;
  /** MONOCHROME2 pixel representation */
  public static int MONOCHROME2   = 2;
  /** PALETTE COLOR pixel representation */
  public static int PALETTE_COLOR = 3;
  /** RGB pixel representation */
  public static int RGB           = 4;
  /** HSV pixel representation */
  public static int HSV           = 5;
  /** ARGB pixel representation */
  public static int ARGB          = 6;
  /** CMYK pixel representation */
  public static int CMYK          = 7;
  /** YBR_FULL pixel representation */
  public static int YBR_FULL      = 8;
  /** YBR_FULL_422 pixel representation */
  public static int YBR_FULL_422  = 9;
  /** YBR_PARTIAL_422 pixel representation */
  public static int YBR_PARTIAL_422 = 10;
  /** YBR_PARTIAL_420 pixel representation */
  public static int YBR_PARTIAL_420 = 11;

  /** working Data structure for On Disk IO */
  protected transient MessageItem IOD;

  protected MPegDataFile aMovie = null;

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
          if ((data >= (byte)0) && (data < (byte)0x80)) { // literal run of data + 1 bytes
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

}
