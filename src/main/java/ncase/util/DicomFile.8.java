package ncase.util;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public class DicomFile extends ImageFile implements DataFileListener
{
	// DICOM IOD
	protected boolean keepIOD = false;
	protected boolean iodIsOwnedElsewhere = false;
	protected transient MessageItem IOD = null;
	// special instructions for writing sequences
	protected boolean forceUnlimitedSequences = false;
	protected boolean dontWriteEmptySequences = NCaseUI.getBoolean("Dicom.skipEmptySequences");

	protected transient byte[] sop = null;
	private Vector curves = new Vector();
	private RoiFile rfl;
	protected DataFileListener loadListener;
	protected MPegDataFile aMovie = null;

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
}
