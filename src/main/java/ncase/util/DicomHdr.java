package ncase.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

public class DicomHdr extends Hdr {

   /**
    * Starts as the implicit VR little endian UID; read replaces it on a DICM preamble, on an
    * explicit encoding detected without one, or from a [0x0002][0x0010] value in the meta header.
    */
   protected String transferSyntax = "1.2.840.10008.1.2";
   /**
    * Set from the detected or declared transfer syntax; when false and outside the meta header,
    * lengths are 4 bytes and VRs come from DicomDict.
    */
   protected boolean explicitVR = false;
   /**
    * Together with byteReversed this decides whether readValue swaps numeric values: a swap
    * happens when exactly one of the two is true.
    */
   protected boolean bigEndian = false;
   protected boolean jpg = false;
   protected boolean runLengthEncoded = false;

   /**
    * Passed to every MessageItem tag and length read; it is set or toggled when tags only make
    * sense with their bytes swapped.
    */
   protected boolean byteReversed = false;

   /**
    * Read stops at the first tag whose group exceeds this, but only after more than minTags
    * entries are stored.
    */
   private int maxGroupNum = 0x54;
   private String stopTag = null;
   /**
    * 0x3200000 is 52,428,800; readValue rejects a value whose length plus the current window
    * offset exceeds it.
    */
   private int maxFileSize = 0x3200000;
   /**
    * Floor for tolerating errors: once size() is above this, most read failures end parsing
    * quietly instead of throwing.
    */
   private int minTags = 5;
   /**
    * Look-ahead window: bytesAhead bytes are valid, ptr is the read position in it, and
    * absolutePtr is the stream offset of ahead[0].
    */
   private byte [] ahead = new byte[256];
   private int bytesAhead = 0;
   private int ptr = 0;
   private int absolutePtr = 0;
   /**
    * True while still inside the group 0002 meta header, which is parsed as explicit VR whatever
    * explicitVR says.
    */
   private boolean inPart10hdr = true;
   private boolean verbose = false;

   /**
    * Unlike the stream and path constructors, this one does not expand the [0x0007][0x0005] data.
    */
   public DicomHdr(byte [] base) throws IOException {
      read(new MemoryInputStream(base));
   }

   public DicomHdr(byte [] base, int grpMax) throws IOException {
      maxGroupNum = grpMax;
      read(new MemoryInputStream(base));
   }

   /**
    * The only byte-array constructor that takes a stop tag and expands the [0x0007][0x0005] data.
    */
   public DicomHdr(byte [] base, int grpMax, String stopTagString)
                                               throws IOException {
      maxGroupNum = grpMax;
      stopTag = stopTagString;
      read(new MemoryInputStream(base));
      unobfuscate();
   }
   
   /**
    * A stream that ends mid-element raises the "DicomHdr:EOF" IOException here; only initHdr
    * swallows it.
    */
   public DicomHdr(InputStream stream) throws IOException {
      read(stream);
      unobfuscate();
   }

   public DicomHdr(InputStream stream, int grpMax) throws IOException {
      maxGroupNum = grpMax;
      read(stream);
      unobfuscate();
   }
   
   /**
    * Uses group limit 0x54, no verbose output and a null charset, through the four-argument
    * constructor.
    */
   public DicomHdr(String filepath) throws IOException {
      this(filepath, 0x54, false);
   }

   /**
    * The credentials go to the superclass constructor before the path is read.
    */
   public DicomHdr(String filepath, String user, String password)
                                    throws IOException {
      super(user, password);
      initHdr(filepath, 0x54, false);
      unobfuscate();
   }

   public DicomHdr(String filepath, String user, String password, int grpMax)
                                    throws IOException {
      super(user, password);
      initHdr(filepath, grpMax, false);
      unobfuscate();
   }

   public DicomHdr(String filepath, int grpMax) throws IOException {
      this(filepath, grpMax, false, null);
   }

   public DicomHdr(String filepath, int grpMax, String charSet)
                                          throws IOException {
      this(filepath, grpMax, false, charSet);
   }

   public DicomHdr(String filepath, int grpMax, boolean inVb)
                               throws IOException {
      this(filepath, grpMax, inVb, null);
   }

   /**
    * The charset is set before reading so charset-dependent values are decoded with it, until a
    * [0x0008][0x0005] tag replaces it through setCharset.
    */
   public DicomHdr(String filepath, int grpMax, boolean inVb, String charSet)
                               throws IOException {
      super();
      setCharset(charSet);
      initHdr(filepath, grpMax, inVb);
      unobfuscate();
   }

   /**
    * Opens the path, runs read, and closes the source; running out of input after some tags is
    * treated as a normal end.
    */
   private void initHdr(String filepath, int grpMax, boolean inVb)
                                      throws IOException {
      path = filepath;
      maxGroupNum = grpMax;
      verbose = inVb;

      InputStream is = null;

      if(path.startsWith("ftp://")) {
         try {
            String afp = openFTPConnection(path);
            is = ftpc.getInputStream(afp);
         } catch(Exception ftpx) {
            try {
               closeConnection(is);
            } catch(Exception x) {
            }
            throw new IOException("DicomHdr ftp init:"+ftpx);
         }
      } else {
         // A "file:" prefix is stripped so the remainder can be used as a plain file path.
         if(path.startsWith("file:"))
            path = path.substring(5);
         try {
            // The modification time is kept as instanceTime, which toDicomMessage copies into the
            // message; failures leave it unchanged.
            instanceTime = new File(path).lastModified();
         } catch(Exception x) {}
         RandomAccessFile raf = new RandomAccessFile(path, "r");
         // Files ending in ".gz" are decompressed on the fly; the stream reads through the file
         // descriptor of the RandomAccessFile.
         if(path.endsWith(".gz"))
            is = new GZIPInputStream(new FileInputStream(raf.getFD()));
         else
            is = new FileInputStream(raf.getFD());
      }
      if(verbose) {
         System.out.println("DicomHdr: " + path);
         System.out.println("DicomHdr default charset: " + getCharsets());
      }
      // On any other IOException the source is closed before rethrowing, so a failed parse leaves
      // no open file or connection.
      try {
         read(is);
      } catch(IOException iox) {
         // running out of data after the header is not an error
         if(iox.toString().indexOf("DicomHdr:EOF") < 0) {
            if(path.startsWith("ftp://")) {
               closeConnection(is);
            } else {
               try { is.close(); } catch(Exception ix) {}
            }
            throw iox;
         }
      }
      // read usually stops before the end of the file, so the remaining FTP transfer is aborted
      // before the connection is closed.
      if(path.startsWith("ftp://")) {
         try {
            ftpc.sendAbort(is);
         } catch(Exception ftpx) {
            System.out.println("DicomHdr abort ftp:"+ftpx);
         }
         closeConnection(is);
      } else {
         is.close();
      }
   }

   public String getPreferredSyntax() { return transferSyntax; }

   /**
    * Returns false only when there are at most minTags entries and none of the listed keys is
    * present. For example, 4 entries without any of them give false, and 6 entries give true
    * whatever they hold.
    */
   public  boolean containsUsefulInfo() {
      if(size() <= minTags &&
         !containsKey("[0x0010][0x0010]") &&
         !containsKey("[0x0010][0x0020]") &&
         !containsKey("[0x0010][0x0030]") &&
         !containsKey("[0x7fe0][0x0010]") &&
         !containsKey("[0x0020][0x000d]") &&
         !containsKey("[0x0020][0x000e]") &&
         !containsKey("[0x0008][0x0018]"))
         return false;
      return true;
   }

   /**
    * Detects the encoding from the first block, then loops over elements: it reads the tag, fixes
    * swapped group numbers, checks the stop conditions, reads VR and length, then stores the value
    * as bytes or as a decoded string.
    */
   private void read(InputStream is) throws IOException {
      int grpNo = 0;
      bytesAhead = readBlock(is, ahead);
      // With fewer than 132 bytes no detection runs, so the defaults hold, including inPart10hdr
      // true, which makes the first elements parse as explicit VR.
      if(bytesAhead < 132) {
      } else if((new String(ahead, 128, 4)).equalsIgnoreCase("DICM")) {
         ptr = 132;
         transferSyntax = "1.2.840.10008.1.2.1";
      } else {
         inPart10hdr = false;
         // Element bytes 2 and 3 being zero means the first tag is a group length; the text "UL"
         // after it shows an explicit VR encoding.
         if(ahead[2] == 0 && ahead[3] == 0) {
            String test2 = new String(ahead, 4, 2);
            if("UL".equals(test2)) {
               explicitVR = true;
               transferSyntax = "1.2.840.10008.1.2.1";
               NCaseUI.trace("DicomHdr",
                             "read non-part10 explicit transfer syntax "+path,
                             3);
            }
         }
         else if(ahead[0] == 0 && ahead[1] == 8) {
            if(ahead[4] == 0 && ahead[5] == 0 && ahead[6] == 0 && ahead[7] == 4) {
               byteReversed = true;
               NCaseUI.trace("DicomHdr",
                  "read byte reversed default transfer syntax "+path, 3);
            }
         } else {
            // A first tag of [0x0002][0x0001] with VR "OB" is a meta header without a preamble, so
            // it is parsed as one.
            if((new String("[0x0002][0x0001]")).equals(
               MessageItem.tagToString(ahead, 0, false))) {
               String test2 = new String(ahead, 4, 2);
               if("OB".equals(test2)) {
                  explicitVR = true;
                  transferSyntax = "1.2.840.10008.1.2.1";
                  inPart10hdr = true;
                  NCaseUI.trace("DicomHdr",
                                "found non-media explicit transfer syntax "+
                                path, 3);
               }
            }
         }
      }
      // Counts zero-length [0x0000][0x0000] tags; one is tolerated and a second ends or fails the
      // parse.
      int nulCount = 0;
      String tagKey = null;
      while(true) {
         ensureMinimum(is, 4);
         tagKey = MessageItem.tagToString(ahead, ptr, byteReversed);
         // Recorded before ptr advances, so a stop can point getStopPtr at the start of this tag
         // rather than after it.
         int tagStartPtr = getStopPtr();
         ptr += 4;
         // At top level, item and delimiter tags only skip their 4-byte length; the elements
         // inside an item are then parsed as ordinary elements.
         if(tagKey.equals("[0xfffe][0xe000]") ||
            tagKey.equals("[0xfffe][0xe00d]") ||
            tagKey.equals("[0xfffe][0xe0dd]")) {
            ensureMinimum(is, 4);
            ptr += 4;
            continue;
         } else if(tagKey.equals("[0xfffc][0xfffc]")) {
            skipPadding(is);
            continue;
         } else if((inPart10hdr || grpNo < 2) &&
                   tagKey.startsWith("[0x0200]")) {
            // byte swapped meta header tag
            byteReversed = true;
            // Swaps the two bytes of the element too, e.g. "[0x0200][0x1000]" becomes
            // "[0x0002][0x0010]" (substring 13-15 first, then 11-13).
            tagKey = "[0x0002][0x"+tagKey.substring(13,15)+
                                                      tagKey.substring(11,13)+"]";
         } else if((inPart10hdr || grpNo < 0x20) &&
                   tagKey.startsWith("[0x0800][0x")) {
            // dataset byte order differs from what was assumed so far
            byteReversed = !byteReversed;
            inPart10hdr = false;
            tagKey = "[0x0008][0x" +tagKey.substring(13,15)+
               tagKey.substring(11,13)+"]";
         } else if((inPart10hdr || grpNo < 0x20) &&
                   tagKey.equals("[0x1000][0x0000]")) {
            byteReversed = !byteReversed;
            inPart10hdr = false;
            tagKey = "[0x0010][0x0000]";
         }
         // grpNo is taken after the fix-ups, so the stop checks and the meta-header test see the
         // corrected group.
         grpNo = DicomDict.getDicomGroup(tagKey);
         // On a stop, absolutePtr is set to the tag start and ptr to 0, so getStopPtr gives the
         // stream offset where the unread tag begins.
         if((stopTag != null) && stopTag.equals(tagKey)) {
            if(verbose) {
               System.out.println("Stop at "+tagKey+"/"+size());
            }
            absolutePtr = tagStartPtr;
            ptr = 0;
            break;
         } else if((size() > minTags) && (grpNo > maxGroupNum)) {
            if(verbose) {
               System.out.println("Break "+tagKey+"/"+size());
            }
            absolutePtr = tagStartPtr;
            ptr = 0;
            break;
         }
         // Parsing ends at pixel data without rewinding, so getStopPtr then points just past that
         // tag's four tag bytes.
         if("[0x7fe0][0x0010]".equals(tagKey)) {
            break;
         }
         if(grpNo > 2)
            inPart10hdr = false;
         String eVR = null;
         int valueLength;
         // Implicit VR: a 4-byte length follows the tag, and the VR is looked up by tag in
         // DicomDict.
         if(!explicitVR && !inPart10hdr) {
            ensureMinimum(is, 4);
            valueLength = MessageItem.getTagIntValue(ahead, ptr, byteReversed);
            eVR = DicomDict.getDicomType(tagKey);
            ptr += 4;
         } else {
            ensureMinimum(is, 2);
            // In implicit VR the group length's 4-byte length begins with the bytes for 4, which
            // are not a VR, so the meta header is switched to implicit reading.
            if(tagKey.equals("[0x0002][0x0000]") &&
               MessageItem.getTagShortValue(ahead, ptr) == 4) {
               explicitVR = false;
               if(inPart10hdr) {
                  NCaseUI.trace("DicomHdr",
                     "Part10 file["+path+"] non-explicit VR", 3);
                  inPart10hdr = false;
               }
               ensureMinimum(is, 4);
               valueLength = MessageItem.getTagIntValue(ahead, ptr, byteReversed);
               eVR = DicomDict.getDicomType(tagKey);
               ptr += 4;
            } else if(tagKey.startsWith("[0x0008][0x000") &&
                      !DicomDict.isLegalVR(new String(ahead, ptr, 2))) {
               if(explicitVR) {
                  NCaseUI.trace("DicomHdr",
                                "Unexpected switch to implicit VR @"+
                                tagKey + " in " + path, 3);
                  explicitVR = false;
               }
               ensureMinimum(is, 4);
               valueLength = MessageItem.getTagIntValue(ahead, ptr, byteReversed);
               eVR = DicomDict.getDicomType(tagKey);
               ptr += 4;
            } else if(!DicomDict.isLegalVR(new String(ahead, ptr, 2))) {
               explicitVR = false;
               if(inPart10hdr) {
                  NCaseUI.trace("DicomHdr",
                     "Part10 file["+path+"] sudden switch to implicit VR @ "+
                                tagKey, 3);
                  inPart10hdr = false;
               }
               ensureMinimum(is, 4);
               valueLength = MessageItem.getTagIntValue(ahead, ptr, byteReversed);
               eVR = DicomDict.getDicomType(tagKey);
               ptr += 4;
            } else {
               eVR = new String(ahead, ptr, 2);
               ptr += 2;
               if(DicomDict.hasExtendedLength(eVR)) {
                  ensureMinimum(is, 6);
                  valueLength = MessageItem.getTagIntValue(ahead, ptr+2, byteReversed);
                  ptr += 6;
               } else {
                  ensureMinimum(is, 2);
                  valueLength = MessageItem.getTagShortValue(ahead, ptr, byteReversed);
                  ptr += 2;
               }
            }
         }
         if(verbose) {
            System.out.println(tagKey + "=>"+eVR+"=>"+valueLength);
         }
         // A length of -1 (all bits set) is an undefined length, allowed only for SQ, or for UN in
         // implicit VR, and it is skipped by skipSequence without storing anything.
         if(valueLength == -1) {
            if("SQ".equals(eVR) == false) {
               if(explicitVR == false && "UN".equals(eVR)) {
                  if(verbose) {
                     NCaseUI.trace("DicomHdr",
                        "tag length -1 for "+tagKey+" assume SQ not "+eVR, 3);
                  }
                  eVR = "SQ";
               } else {
                  throw new IOException("DicomHdr - tag length -1 for "+
                     tagKey+" not a sequence encoding="+eVR);
               }
            }
            // If skipping the sequence fails after enough tags, parsing ends with what was read;
            // otherwise the error propagates.
            try {
               skipSequence(is);
            } catch(IOException iox) {
               if(size() > minTags) {
                  NCaseUI.trace("DicomHdr",
                                "tag length -1 for "+tagKey+
                                " assumed SQ but skip failed:"+iox, 3);
                  break;
               }
               throw iox;
            }
            continue;
         }
         // Any other negative length comes from a 4-byte length of 2^31 or more, which cannot be
         // held; it ends the parse or throws.
         if(valueLength < 0) {
            if(size() > minTags)
               break;
            throw  new IOException(
               "DicomHdr -ve item length("+ valueLength + ")"+
               " is "+tagKey+" after "+size()+" Tags");
         } else if(tagKey.equals("[0x0000][0x0000]") &&
                   (valueLength == 0)) {
            nulCount++;
            if(nulCount > 1) {
               if(size() > minTags)
                  break;
               throw  new IOException("DicomHdr null space at "+ptr+
                                      " after "+size()+" Tags");
            }
         }
         String tagValue = null;
         // Sequence, unknown and other binary VRs are stored as raw byte arrays; all other VRs are
         // decoded into strings.
         if("SQ".equals(eVR) ||
            "UN".equals(eVR) ||
            "OB".equals(eVR) ||
            "OW".equals(eVR) ||
            "VA".equals(eVR)) {
            byte [] value = null;
            try {
               value = readValue(is, valueLength, eVR);
            } catch(IOException iox) {
               if(size() > minTags)
                  break;
               throw  new IOException("DicomHdr:read tag<"+
                  tagKey+","+ptr+","+valueLength+ ">" + iox);
            }
            put(tagKey, value);
            if(verbose) {
               System.out.println("OB "+tagKey+"/"+value.length);
            }
         } else {
            byte [] value = null;
            try {
               value = readValue(is, valueLength, eVR);
            } catch(IOException iox) {
               throw  new IOException("DicomHdr:read tag(S)<"+
                  tagKey+","+ptr+","+valueLength+ ">" + iox);
            }
            // The character set tag is decoded with the system charset and then installed, so
            // later charset-dependent tags use it.
            if("[0x0008][0x0005]".equals(tagKey)) {
                  tagValue = DicomDict.valueString(tagKey, eVR, value, 0,
                                                   NCaseUI.getSystemCharset());
                  if(tagValue == null || tagValue.trim().length() < 1) {
                     NCaseUI.trace("DicomHdr",
                                   "Unspecified encoding["+tagKey+"] for "+
                                   path, 3);
                  } else {
                     setCharset(tagValue);
                  }
            } else if(DicomDict.isCharSetDependent(tagKey) == false) {
               tagValue = DicomDict.valueString(tagKey, eVR, value);
            } else if("PN".equals(eVR)) {
               tagValue = DicomDict.valueString(tagKey, eVR, value, 0,
                                                getCharsets());
            } else {
               tagValue = DicomDict.valueString(tagKey, eVR, value, 0,
                                                getDefaultCharset());
            }
            put(tagKey, tagValue);
            if(verbose) {
               System.out.println(tagKey + "=" + tagValue);
            }
         }
         // Only a transfer syntax tag inside the meta header changes the flags, and they apply to
         // the dataset after group 0002.
         if(inPart10hdr && grpNo == 2 && "[0x0002][0x0010]".equals(tagKey)) {
            transferSyntax = tagValue.trim();
            if(verbose) {
               System.out.println("Specified Syntax=" + tagValue);
            }
            if("1.2.840.10008.1.2.1".equals(tagValue)) {
               explicitVR = true;
            } else if("1.2.840.10008.1.2.2".equals(tagValue)) {
               explicitVR = true;
               bigEndian = true;
            } else if("1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2".equals(tagValue)) {
               explicitVR = true;
               bigEndian = false;
            } else if("1.2.840.10008.1.2.5".equals(tagValue)) {
               explicitVR = true;
               runLengthEncoded = true;
            } else if(tagValue.startsWith("1.2.840.10008.1.2.4.")) {
               explicitVR = true;
               jpg = true;
            } else if("1.2.840.10008.1.2".equals(tagValue)) {
               explicitVR = false;
               bigEndian = false;
            } else {
               explicitVR = true;
            }
         }
      }
   }

   /**
    * Stream offset of the current read position: for example, with absolutePtr 512 and ptr 20 the
    * result is 532.
    */
   public int getStopPtr() {
      return absolutePtr + ptr;
   }

   private int readBlock(InputStream is, byte [] buf) {
      return readBlock(is, buf, 0);
   }

   /**
    * Fills buf from off up to its end, looping over short reads; it stops at end of stream or on
    * any exception and returns the bytes read, 0 meaning nothing was left.
    */
   private int readBlock(InputStream is, byte [] buf, int off) {
      int count = 0;
      int off1 = off;
      int bytesWanted = buf.length - off;
      while(off1 < buf.length) {
         try {
            int bytesRead = is.read(buf, off1, bytesWanted);
            if(bytesRead < 0) {
               break;
            } else {
               count += bytesRead;
               off1 += bytesRead;
               bytesWanted -= bytesRead;
               if(off1 >= buf.length) {
                  break;
               }
            }
         } catch (Exception ioe) {
            break;
         }
      }
      return count;
   }

   /**
    * Makes sure at least minimum bytes beyond ptr are in the window, refilling it when needed, and
    * throws "DicomHdr:EOF" when the stream cannot supply them.
    */
   private void ensureMinimum(InputStream is, int minimum)
                                              throws IOException {
      if(minimum < 0)
         throw new IOException("Dicomhdr: ensureMinimum -ve length");
      if(verbose) {
         System.out.println("ensureMinimum "+minimum+"/"+
                            ptr+"/"+bytesAhead);
      }
      // The test is strict, so a request that exactly reaches bytesAhead still refills, which is
      // harmless.
      if(ptr + minimum < bytesAhead) {
         return;
      }

      // move unread bytes to the front of the buffer and refill
      if(bytesAhead - ptr > 0) {
         System.arraycopy(ahead, ptr, ahead, 0, bytesAhead - ptr);
         bytesAhead -= ptr;
         absolutePtr += ptr;
         ptr = 0;
      } else {
         absolutePtr += ptr;
         ptr = 0;
         bytesAhead = 0;
      }
      bytesAhead += readBlock(is, ahead, bytesAhead);
      if(verbose) {
         System.out.println("ensureMinimum+ "+minimum+"/"+
                            ptr+"/"+bytesAhead);
      }
      // initHdr checks for this exact text to treat end of input as the normal end of the header.
      if(bytesAhead < minimum) {
         throw new IOException("DicomHdr:EOF");      
      }
   }

   /**
    * Skips skipLength bytes, reading new blocks when the skip goes past the window. Example: with
    * bytesAhead 256, ptr 200 and skip 100, 56 bytes are dropped from the window, then a new
    * 256-byte block is read and ptr is set to 44.
    */
   private void skipAhead(InputStream is, int skipLength) throws IOException {
      if(verbose) {
         System.out.println("skipAhead "+skipLength+"/"+
                            ptr+"/"+bytesAhead);
      }
      if(skipLength < 0)
         throw new IOException("Dicomhdr: skipAhead -ve length");
      // A skip that stays within the window only moves ptr.
      if(ptr + skipLength <= bytesAhead) {
         ptr += skipLength;
         return;
      }
      if(bytesAhead - ptr > 0)
         skipLength -= bytesAhead - ptr;
      absolutePtr += bytesAhead;
      ptr = 0;
      while(skipLength > 0) {
         bytesAhead = readBlock(is, ahead, 0);
         if(bytesAhead == 0)
            throw new IOException("DicomHdr.skipAhead<"+path+">");
         if(skipLength < bytesAhead) {
            ptr = skipLength;
            break;
         }
         skipLength -= bytesAhead;
         absolutePtr += bytesAhead;
         bytesAhead = 0;
      }
   }

   /**
    * Returns a new array of vLength bytes, copying what the window holds and reading blocks for
    * the rest. The last block's leftover bytes stay in the window, with ptr just past the value.
    */
   private byte [] readValue(InputStream is, int vLength, String eVR)
                             throws IOException {
      if(ptr + vLength > maxFileSize)
         throw new IOException("DicomHdr: Max file length Exceeded");
      byte [] value = new byte [vLength];
      // In the slow path, absolutePtr moves by each block that is used up; the final partial block
      // stays as the window, so ahead[0] still matches absolutePtr.
      if(ptr + vLength > bytesAhead) {
         int count = 0;
         int remainder = 0;
         if(bytesAhead - ptr > 0) {
            remainder = bytesAhead - ptr;
            System.arraycopy(ahead, ptr, value, 0, remainder);
            count += remainder;
         }
         absolutePtr += bytesAhead;
         ptr = 0;
         bytesAhead = 0;
         while(count < vLength) {
            bytesAhead = readBlock(is, ahead);
            if(bytesAhead == 0)
               throw new IOException("DicomHdr.readValue<"+path+">"+eVR+
                                  "["+vLength+"]");
            if(count + bytesAhead >= vLength) {
               System.arraycopy(ahead, 0, value, count, vLength - count);
               ptr += vLength - count;
               break;
            } else {
               System.arraycopy(ahead, 0, value, count, bytesAhead);
               count += bytesAhead;
               absolutePtr += bytesAhead;
               ptr = 0;
               bytesAhead = 0;
            }
         }
      } else {
         System.arraycopy(ahead, ptr, value, 0, vLength);
         ptr += vLength;
      }
      // swap binary values when data byte order differs from the platform order
      if((byteReversed && !bigEndian) || (bigEndian && !byteReversed)) {
         // Swaps 2-byte, 4-byte or 8-byte units according to the VR; byte-string VRs are never
         // reordered.
         if("US".equals(eVR) ||
            "OW".equals(eVR) ||
            "AT".equals(eVR) ||
            "SS".equals(eVR)) {
            MessageItem.reverseBytes(value, 2);
         } else if("UL".equals(eVR) ||
            "FL".equals(eVR) ||
            "SL".equals(eVR)) {
            MessageItem.reverseBytes(value, 4);
         } else if("FD".equals(eVR)) {
            MessageItem.reverseBytes(value, 8);
         }
      }
      return value;
   }

   /**
    * Consumes an undefined-length sequence up to and including its [0xfffe][0xe0dd] delimiter and
    * its 4-byte length; nested undefined-length sequences recurse.
    */
   private void skipSequence(InputStream is) throws IOException {
      while(true) {
         ensureMinimum(is, 4);
         String tagKey = MessageItem.tagToString(ahead, ptr, byteReversed);
         ptr += 4;
         if(tagKey.equals("[0xfffe][0xe0dd]")) {
            ensureMinimum(is, 4);
            ptr += 4;
            if(verbose) {
               System.out.println("Skip seq ok "+ ptr+"/"+bytesAhead);
            }
            return;
         }
         if(tagKey.equals("[0xfffe][0xe000]")) {
            ensureMinimum(is, 4);
            int valueLength = MessageItem.getTagIntValue(ahead, ptr, byteReversed);
            ptr += 4;
            if(verbose) {
               System.out.println("Skip seq item "+ ptr+"/"+valueLength);
            }
            // Items with a defined length are skipped whole; an undefined-length item (-1) is not
            // skipped, so its elements are walked here until its item delimiter.
            if(valueLength > 0) {
               skipAhead(is, valueLength);
            }
            continue;
         } else if(tagKey.equals("[0xfffe][0xe00d]")) {
            ensureMinimum(is, 4);
            if(verbose) {
               System.out.println("Skip seq item delim");
            }
            ptr += 4;
            continue;
         } else if(tagKey.equals("[0xfffc][0xfffc]")) {
            skipPadding(is);
            continue;
         }
         String eVR = null;
         int valueLength;
         if(!explicitVR && !inPart10hdr) {
            ensureMinimum(is, 4);
            valueLength = MessageItem.getTagIntValue(ahead, ptr, byteReversed);
            eVR = DicomDict.getDicomType(tagKey);
            ptr += 4;
         } else {
            ensureMinimum(is, 2);
            eVR = new String(ahead, ptr, 2);
            ptr += 2;
            if(DicomDict.hasExtendedLength(eVR)) {
               ensureMinimum(is, 6);
               valueLength = MessageItem.getTagIntValue(ahead, ptr+2, byteReversed);
               ptr += 6;
            } else {
               ensureMinimum(is, 2);
               valueLength = MessageItem.getTagShortValue(ahead, ptr, byteReversed);
               ptr += 2;
            }
         }
         if(verbose) {
            System.out.println("sq " + tagKey + "=>"+eVR+"=>"+valueLength);
         }
         // Nested undefined-length values must be SQ or UN; anything else throws, which read may
         // tolerate when enough tags are held.
         if(valueLength == -1) {
            if("SQ".equals(eVR) == false) {
               if("UN".equals(eVR) == false) {
                  throw new IOException("DicomHdr - not a sequence "+
                                        tagKey);
               } else {
                  if(verbose) {
                     NCaseUI.trace("DicomHdr",
                                   "Skip unknown SQ="+tagKey, 3);
                  }
               }
            }
            skipSequence(is);
            continue;
         } else {
            skipAhead(is, valueLength);
         }
      }
   }

   /**
    * Skips the value of a [0xfffc][0xfffc] padding element, reading its length with the same VR
    * rules as read.
    */
   private void skipPadding(InputStream is) throws IOException {
      int valueLength;
      if(!explicitVR && !inPart10hdr) {
         ensureMinimum(is, 4);
         valueLength = MessageItem.getTagIntValue(ahead, ptr, byteReversed);
         ptr += 4;
      } else {
         ensureMinimum(is, 2);
         String eVR = new String(ahead, ptr, 2);
         ptr += 2;
         if(DicomDict.hasExtendedLength(eVR)) {
            ensureMinimum(is, 6);
            valueLength = MessageItem.getTagIntValue(ahead, ptr+2, byteReversed);
            ptr += 6;
         } else {
            ensureMinimum(is, 2);
            valueLength = MessageItem.getTagIntValue(ahead, ptr, byteReversed);
            ptr += 2;
         }
      }
      skipAhead(is, valueLength);
   }

   /**
    * Parses the byte value of [0x0007][0x0005] as a MessageItem and writes its key-value pairs
    * into this map; failures are traced and ignored.
    */
   private void unobfuscate() {
      Object nameObj = get("[0x0007][0x0005]");
      if(nameObj != null) {
         try {
            byte [] nameData = (byte [])nameObj;
            MessageItem mi = new MessageItem(nameData, 0, true, false, false,
                                             false);
            mi.writeKVPs(this);
         } catch(Exception wx) {
            NCaseUI.trace("DicomHdr",
            "unobfuscate failed:"+wx, 3);
         }
      }
   }

   /**
    * Builds a MessageItem from the stored entries, converting each value according to its
    * dictionary type; conversion failures for numeric strings drop that tag silently.
    */
   public MessageItem toDicomMessage() throws IOException {
      MessageItem mi = new MessageItem();
      mi.setCharSet(getCharsets());
      mi.setInstanceDate(instanceTime);
      Enumeration ee = keys();
      Enumeration ev = elements();
      // Keys and values are paired by position in the two enumerations.
      while(ee.hasMoreElements()) {
         String k = (String)ee.nextElement();
         Object v = ev.nextElement();
         // Only tag keys of the form "[0xgggg][0xeeee]" (16 characters) are copied; group length
         // elements are left out, except [0x0002][0x0000].
         if(k.startsWith("[0x") && k.length() == 16) {
            if((k.endsWith("[0x0000]") == false) ||
                k.equals("[0x0002][0x0000]")) {
               if(DicomDict.isString(k) && (v instanceof String)) {
                  if(DicomDict.isName(k)) {
                     // When a "<tag>.raw" entry is present, its DicomName encoding is used in
                     // place of the decoded string.
                     Object vr = get(k+".raw");
                     if(vr != null)
                        mi.putValue(k, ((DicomName)vr).getEncoding());
                     else
                        mi.addString(k, (String)v);
                  } else if(DicomDict.isDate(k)) {
                     // Dates and times are normalized before being added.
                     mi.addString(k, NCaseUI.getNormalizedDate((String)v, null));
                  } else if(DicomDict.isTime(k)) {
                     mi.addString(k, NCaseUI.getNormalizedTime((String)v));
                  } else {
                     mi.addString(k, (String)v);
                  }
               } else if(v instanceof String) {
                  String vr = DicomDict.getDicomType(k);
                  String sv = (String)v;
                  // Numeric tags stored as strings are converted back: US/SS to short arrays,
                  // UL/SL to an int, AT to attribute tags.
                  if("US".equals(vr) || "SS".equals(vr)) {
                     try {
                        mi.putValue(k, getShortArray(sv));
                     } catch(Exception x) {}
                  } else if("UL".equals(vr) ||
                               "SL".equals(vr)) {
                     try {
                        mi.addInt(k, intValueOf(sv));
                     } catch(Exception x) {}
                  } else if("AT".equals(vr)) {
                     mi.addAttributeTags(k, sv);
                  }
               } else if(v instanceof byte[]) {
                  mi.putValue(k, v);
               }
            }
         }
      }
      return mi;
   }
}
