package ncase.util;
import java.io.IOException;
import java.util.Enumeration;

public class DicomFile extends ImageFile implements DataFileListener {
  protected boolean explicitVR;
  protected boolean bigEndian;
  protected boolean jpg;
  protected boolean mpg;
  protected boolean runLengthEncoded;

  protected boolean sdcFormat;
  protected int originalHiBit = 15;

  protected transient MessageItem IOD;
  protected boolean forceUnlimitedSequences;
  protected boolean dontWriteEmptySequences = NCaseUI.getBoolean("Dicom.skipEmptySequences");
	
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

}
