/*
 * Turns the key/value pairs of an Interfile header into DICOM-style tag keys such as
 * "[0x0028][0x0011]" and into plain working keys, all stored through the inherited put/get
 * methods. While pairs arrive, addRawKVP uses section-marker keys to advance the window, image,
 * phase, gate and head counters, and appends their current values as "[n]" suffixes, so that
 * repeated per-image keys stay apart. Both load methods reset those counters to -1 before the base
 * load runs. After it, loadInterfile derives the image type, matrix size, transfer syntax, dates,
 * modality, sex, name and pixel spacing from the stored values. Most branches depend on "type of
 * data" and "originating system" already being stored, so header order matters.
 */
package ncase.util;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Maps Interfile header keys to Application specific keys
 */
public class InterfileHdr extends Hdr {

  /**
   * Transfer syntax UIDs that determineTransferSyntax writes to "[0x0004][0x1512]", picked by byte
   * order and by whether the number format ends in "integer" or "float".
   */
  public static String IF_BIGENDIAN_INTEGER = "1.2.826.0.1.3680043.2.526.999.1.1";
  public static String IF_LITTLEENDIAN_INTEGER ="1.2.826.0.1.3680043.2.526.999.1.2";
  public static String IF_BIGENDIAN_FLOAT = "1.2.826.0.1.3680043.2.526.999.4.1";
  public static String IF_LITTLEENDIAN_FLOAT = "1.2.826.0.1.3680043.2.526.999.4.2";

/**
 * Maps Interfile keys into DICOM keys
 * if dicom equiv is null, then the INTERFILE Key will 
 * be used (with the `!' prefix removed if present).
 * This dictionary will not contain any defaults associated with the relative keys,
 *   the default value must be passed when retrieving the value,
 */
private static final String[][] interfileDict = {
  {"contact person", null},
  {"conversion program", null},
  {"data compression", "[0x0018][0x1023]"},
  {"data description", "[0x0008][0x103e]"},
  {"data encode", null},
  {"data offset in bytes", "data offset in bytes"},
  {"data starting block", "data starting block"},
  {"exam type", "[0x0018][0x0015]"},
  {"imagedata byte order", "imagedata byte order"},
  {"label", "[0x0054][0x0400]"},
  {"matrix size [1]", "[0x0028][0x0011]"},
  {"matrix size x", "[0x0028][0x0011]"},
  {"matrix size [2]", "[0x0028][0x0010]"},
  {"matrix size y", "[0x0028][0x0010]"},
  {"number of energy windows", "[0x0054][0x0011]"},
  {"number of frame groups", "[0x0054][0x0031]"},
  {"original institution", "[0x0008][0x0080]"},
  {"originating system", "[0x0008][0x1010]"},
  {"patient name", "[0x0010][0x0010]"},
  {"patient id", "[0x0010][0x0020]"},
  {"patient sex", "[0x0010][0x0040]"},
  {"process status", "[0x0018][0x5020]"},
  {"program version", "[0x0018][0x1020]"},
  {"program author", null},
  {"program date", null},
  {"start angle", "[0x0054][0x0200]"},
  {"study id", "[0x0020][0x0010]"},
  {"total number of images", "[0x0028][0x0008]"},
  {"type of data", "type of data"},
  {"version of keys", null}
  };
  /** Current Window Number - init to be -1 in load() */
  private int windowNum;
  /** Current Image Number - init to be -1 in load() */
  private int imageNum;
  /** Current Phase Number - init to be -1 in load() */
  private int phaseNum;
  /** Current Gate Number - init to be -1 in load() */
  private int gateNum;
  /** Current Head Number - init to be -1 in load() */
  private int headNum;
  /** First Tomo Key */
  private String firstTomoKey;

/**
 * The counters keep Java's default of 0 and firstTomoKey stays null until a load method sets them
 * to -1 and null.
 */
public InterfileHdr() {
	super();
}
  
/**
 * Same as the three-argument constructor with objs and codec passed as null.
 */
public InterfileHdr(String path) throws IOException {
	super(path, null, null);
	}

public InterfileHdr(String path, String objs, String codec) throws IOException {
	super(path, objs, codec);
	}

/**
 * Check the input line for end of interfile  
 */  
public boolean addLine(String line) {
  // The line goes to the base class before the check, so the terminating line is handled like any
  // other line.
  super.addLine(line);
	  
  // Matches anywhere in the trimmed, lowercased line, so "!END OF INTERFILE :=" returns true;
  // every other line returns false.
  if (line.trim().toLowerCase(NCaseUI.getSystemLocale()).indexOf("end of interfile") >= 0)
    return true;
  return false;
}
/**
 * Remove any '!' prefix from the raw key string, and
 * store the value under its mapped key.
 */    
public void addRawKVP(String key, String value) {
  // Remove any '!' prefix:
  if(key.startsWith("!")) 
    key = key.substring(1);

  // Convert the Key to lowercase:
  String lookup = key.trim().toLowerCase(NCaseUI.getSystemLocale());
  // A null value is kept as null: the section markers below still advance their counters, but data
  // keys with no value are dropped at the null check.
  if(value != null) value = value.trim();
  // Each "energy window [n]" opens a new window unless the stored originating system contains
  // HERMES or GAMMA-11. That test only works if "originating system" appeared earlier in the
  // header. The value goes under the one-based bracket index turned zero-based, so "energy window
  // [2] := 140" is stored as "[0x0054][0x0018][1]".
  if (lookup.startsWith("energy window [")) {
// HERMES and GAMMA-11 data sets don't advance the window count here
    String dataName = getString("[0x0008][0x1010]", "");
    if ((dataName.indexOf("HERMES") < 0) && (dataName.indexOf("GAMMA-11") < 0))
      windowNum++;
    if(value != null) {
    	// getIndex returns 0 when the bracket can't be parsed, which yields the suffix "[-1]".
    	int Index = getIndex(lookup);
    	put("[0x0054][0x0018]["+(Index-1)+"]", value);
    }
    return;
  }
  // "energy window lower level [" does not start with "energy window [", so it is not caught by
  // the branch above. Its index is shifted to zero-based the same way.
  if (lookup.startsWith("energy window lower level [")) {
    if(value != null) {
    	int Index = getIndex(lookup);
    	put("[0x0054][0x0014]["+(Index-1)+"]", value);
    }
    return;
  }
  // Upper levels are indexed the same way as lower levels, e.g. "[2]" gives "[0x0054][0x0015][1]".
  if (lookup.startsWith("energy window upper level [")) {
    if(value != null) {
    	int Index = getIndex(lookup);
    	put("[0x0054][0x0015]["+(Index-1)+"]", value);
    }
    return;
  }
  // A frame-group header only advances phaseNum; its value is ignored and nothing is stored.
  if (lookup.startsWith("dynamic study (each frame group)")) {
    phaseNum++;
    return;
  }
  // For HERMES data each general static section counts as a new energy window; for all other data
  // this header is ignored.
  if (lookup.startsWith("static study (general)")) {
// HERMES data encode each measured frame with a different
//  energy window. We need to recognise each frame as a new window.
    String dataName = getString("[0x0008][0x1010]", "");
    if (dataName.indexOf("HERMES") >= 0)
      windowNum++;
    return;
  }
  // Each per-frame static section starts a new image index used by the static branch below.
  if (lookup.startsWith("static study (each frame)")) {
    imageNum++;
    return;
  }
  // Each time-window header starts a new gate index used by the gated-window branch below.
  if (lookup.startsWith("gated study (each time window)")) {
    gateNum++;
    return;
  }

  // Every branch after this stores a value, so a key with no value stops here.
  if(value == null)
    return;

  String equiv = null;
  // The type is read from what has already been stored. Keys that arrive before "type of data"
  // fall through to the static, window or global dictionaries.
  String type = getString("type of data","");
  // The branches are tried in order, and the first dictionary that knows the key wins. For gated
  // data, the general gated keys carry only the window suffix. A missing window header defaults
  // the window to 0.
  if("gated".equalsIgnoreCase(type) && ((equiv = getGatedEquiv(lookup))!= null)) {
    if (windowNum < 0)
      windowNum = 0;
    put(equiv+"["+windowNum+"]", value);
  } else 
  if("gated".equalsIgnoreCase(type) && ((equiv = getGatedWindowEquiv(lookup))!= null)) {
    if (windowNum < 0)
      windowNum = 0;
    if (gateNum < 0) {
      String msg = "addRawKvp - missing Gated Study(each time window) @"+lookup;
  	  NCaseUI.trace("InterfileHdr",	msg, 2);
      gateNum = 0;
    }
    put(equiv+"["+windowNum+"]["+gateNum+"]", value);
  } else 
  if("tomographic".equalsIgnoreCase(type) && ((equiv = getTomoEquiv(lookup))!= null)) {
    if (windowNum < 0) {
      windowNum = 0;
    }
    if ((firstTomoKey == null) || (firstTomoKey.equals(lookup) == false)) {
      if (headNum < 0) {
        headNum = 0;
        firstTomoKey = lookup;
      }
    } else {
      headNum++;
    }
    put(equiv+"["+windowNum+"]["+headNum+"]", value);
  } else 
  if("dynamic".equalsIgnoreCase(type) && ((equiv = getDynamicEquiv(lookup))!=null)) {
    if (windowNum < 0)
      windowNum = 0;
    if (phaseNum < 0) {
      String msg = "addRawKvp - missing Dynamic Study(each frame group) @"+lookup;
      NCaseUI.trace("InterfileHdr", msg, 2);
      phaseNum = 0;
    }
    put(equiv+"["+windowNum+"]["+phaseNum+"]", value);
  } else 
  if((equiv = getStaticEquiv(lookup))!=null) {
    if (windowNum < 0)
      windowNum = 0;
    if (imageNum < 0) {
      String msg = "addRawKvp - missing Static Study(each frame) @"+lookup;
      NCaseUI.trace("InterfileHdr", msg, 2);
      imageNum = 0;
    }
    put(equiv+"["+windowNum+"]["+imageNum+"]", value);
  }  else 
  if((equiv = getWindowEquiv(lookup))!=null) {
    if (windowNum < 0) {
      String dataName = getString("[0x0008][0x1010]", "");
      if (dataName.indexOf("HERMES") >= 0) {
        put(equiv, value);
        return;
      }
      windowNum = 0;
    }
    put(equiv+"["+windowNum+"]", value);
  } else {
    // Both an unlisted key and a key mapped to null are stored under the lowercased Interfile key
    // itself.
    equiv = getDicomEquiv(lookup);
    if(equiv == null) {
       put(lookup, value);
    }
    else {
      put(equiv, value);
    }
  }
}
/**
 * Returns the DICOM equivilent of the Interfile key. This routine is used when 
 * the Interfile Key identifies a dicom value, without a "[n]" suffix. This function is
 * used for both Patient & Global information
 * @param lcKey the Lower Case Interfile key being translated.
 */
protected String getDicomEquiv(String lcKey) {
  // Linear exact-match search; returns null both when the key is absent and when its mapping is
  // null.
  for(int i=0; i<interfileDict.length; i++)
    if(interfileDict[i][0].equals(lcKey))
        return interfileDict[i][1];
  return null;
}
/**
 * ENERGY WINDOW global information for this series.
 * @param lcKey the lower case Interfile key being translated.
 */
private static final String[][] windowDict = {
  {"flood corrected", "[0x0028][0x0051]"},
  {"decay corrected", "[0x0054][0x1102]"},
  {"number of images/energy window", "number of images/energy window"},
  {"number of detector heads", "[0x0054][0x0021]"}
  };
/**
 * Exact-match lookup in windowDict; null when the key is not a window-level key.
 */
protected String getWindowEquiv(String lcKey) {
  for(int i=0; i<windowDict.length; i++)
    if(windowDict[i][0].equals(lcKey))
        return windowDict[i][1];
  return null;
}
/**
 * TOMOGRAPHIC specific information
 * @param lcKey the lower case Interfile key being translated.
 */
private static final String[][] tomoDict = {
  {"number of images/energy window", "number of images/energy window"},
  {"process status", "[0x0018][0x5020]"},
  {"matrix size [1]", "[0x0028][0x0011]"},
  {"matrix size [2]", "[0x0028][0x0010]"},
  {"number format", "number format"},
  {"number of bytes per pixel", "number of bytes per pixel"},
  {"scaling factor (mm/pixel) [1]", "pixel width"},
  {"scaling factor (mm/pixel) [2]", "pixel height"},
  {"number of projections", "[0x0028][0x0008]"},
  {"extent of rotation", "[0x0018][0x1143]"},
  {"time per projection (sec)", "duration"},
  {"study duration (sec)", "study duration"},
  {"maximum pixel count", "[0x0028][0x0107]"},
  {"patient orientation", "feet in"},
  {"patient rotation", "prone"},
  {"direction of rotation", "[0x0018][0x1140]"},
  {"start angle", "[0x0054][0x0200]"},
  {"first projection angle in data set", "first projection angle in data set"},
  {"acquisition mode", "tomo type of motion"},
  {"centre_of_rotation", "centre_of_rotation"},
  {"center_of_rotation", "centre_of_rotation"},
  {"x_offset", "x_offset"},
  {"y_offset", "y_offset"},
  {"radius", "radius"},
  {"orbit", "tomo orbit type"},
  {"method of reconstruction", "reconstruction method"},
  {"number of slices", "[0x0054][0x0081]"},
  {"number of reference frame", "[0x0008][0x1160]"},
  {"slice orientation", "[0x0020][0x0035]"},
  {"slice thickness", "[0x0018][0x0050]"},
  {"centre-centre slice separation (pixels)", "[0x0018][0x0088]"},
  {"center-center slice separation (pixels)", "[0x0018][0x0088]"},
  {"filter name", "[0x0018][0x1160]"},
  {"filter parameters", "filter parameters"},
  {"z-axis filter", "[0x0018][0x1210]"},
  {"attenuation correction coefficient/cm", "attenuation coefficient"},
  {"method of attenuation correction", "[0x0054][0x1101]"},
  {"scatter corrected", "scatter corrected"},
  {"method of scatter correction", "scatter method"},
  {"oblique reconstruction", "oblique reconstruction"},
  {"oblique orientation", "oblique orientation"}
  };
/**
 * Exact-match lookup in tomoDict; both spellings of centre/center map to the same target.
 */
protected String getTomoEquiv(String lcKey) {
  for(int i=0; i<tomoDict.length; i++)
    if(tomoDict[i][0].equals(lcKey))
        return tomoDict[i][1];
  return null;
}
/**
 * STATIC Specific patient information
 * @param lcKey the lower case Interfile key being translated.
 */      
private static final String[][] staticDict = {
  {"image number", "[0x0054][0x1330]"},
  {"matrix size [1]", "[0x0028][0x0011]"},
  {"matrix size [2]", "[0x0028][0x0010]"},
  {"number format", "number format"},
  {"number of bytes per pixel", "number of bytes per pixel"},
  {"scaling factor (mm/pixel) [1]", "pixel width"},
  {"scaling factor (mm/pixel) [2]", "pixel height"},
  {"image duration (sec)", "duration"},
  {"image start time", "[0x0008][0x0031]"},
  {"label", "label"},
  {"maximum pixel count", "[0x0028][0x0107]"},
  {"total counts", "[0x0018][0x0070]"}
  };
/**
 * Exact-match lookup in staticDict; addRawKVP also uses it as the fallback for every data type.
 */
protected String getStaticEquiv(String lcKey) {
  for(int i=0; i<staticDict.length; i++)
    if(staticDict[i][0].equals(lcKey))
        return staticDict[i][1];
  return null;
}
/**
 * GATED Specific global information.
 * @param lcKey the lower case Interfile key being translated.
 */      
private static final String[][] generalGatedDict = {
  {"matrix size [1]", "[0x0028][0x0011]"},
  {"matrix size [2]", "[0x0028][0x0010]"},
  {"number format", "number format"},
  {"number of bytes per pixel", "number of bytes per pixel"},
  {"scaling factor (mm/pixel) [1]", "pixel width"},
  {"scaling factor (mm/pixel) [2]", "pixel height"},
  {"study duration elapsed (sec)", "study duration"},
  {"number of cardiac cycles (observed)", "[0x0018][0x1083]"},
  {"number of time windows", "[0x0054][0x0061]"}
  };
/**
 * Exact-match lookup for gated keys that belong to the whole window rather than to a time window.
 */
protected String getGatedEquiv(String lcKey) {
  for(int i=0; i<generalGatedDict.length; i++)
    if(generalGatedDict[i][0].equals(lcKey))
        return generalGatedDict[i][1];
  return null;
}
/**
 * GATED Specific window information.
 * @param lcKey the lower case Interfile key being translated.
 */     
private static final String[][] gatedDict = {
  {"time window number", "[0x0054][0x1330]"},
  {"number of images in time window", "[0x0018][0x1090]"},
  {"image duration (sec)", "duration"},
  {"framing method", "gated frame mode"},
  {"time window lower limit (sec)", "[0x0018][0x1081]"},
  {"time window upper limit (sec)", "[0x0018][0x1082]"},
  {"number of cardiac cycles (acquired)", "[0x0018][0x1083]"},
  {"maximum pixel count", "[0x0028][0x0107]"},
  {"study duration acquired (sec)", "gated time integral"},
  {"r-r histogram", "r-r histogram"}
  };
/**
 * Exact-match lookup for gated keys repeated once per time window.
 */
protected String getGatedWindowEquiv(String lcKey) {
  for(int i=0; i<gatedDict.length; i++)
    if(gatedDict[i][0].equals(lcKey))
        return gatedDict[i][1];
  return null;
}
/**
 * DYNAMIC specific pixel information
 * @param lcKey the lower case Interfile key being translated.
 */
private static final String[][] dynamicDict = {
  {"frame group number", "[0x0054][0x1330]"},
  {"matrix size [1]", "[0x0028][0x0011]"},
  {"matrix size [2]", "[0x0028][0x0010]"},
  {"number format", "number format"},
  {"number of bytes per pixel", "number of bytes per pixel"},
  {"scaling factor (mm/pixel) [1]", "pixel width"},
  {"scaling factor (mm/pixel) [2]", "pixel height"},
  {"number of images this frame group", "[0x0054][0x0033]"},
  {"image duration (sec)", "duration"},
  {"image start time", "[0x0008][0x0031]"},
  {"pause between images (sec)", "[0x0054][0x0038]"},
  {"pause between frame groups (sec)", "[0x0054][0x0036]"},
  {"maximum pixel count in group", "[0x0028][0x0107]"}
  };
/**
 * Exact-match lookup for keys repeated once per dynamic frame group.
 */
protected String getDynamicEquiv(String lcKey) {
  for(int i=0; i<dynamicDict.length; i++)
    if(dynamicDict[i][0].equals(lcKey))
        return dynamicDict[i][1];
  return null;
}

/**
 * The counters must be at -1 before the base load runs so that the first section header advances
 * them to 0. An IOException from loadInterfile, such as an unsupported pixel format, reaches the
 * caller.
 */
public void load(String fileName) throws IOException {
  windowNum = -1;
  imageNum = -1;
  phaseNum = -1;
  gateNum = -1;
  headNum = -1;
  firstTomoKey = null;
  super.load(fileName);
  loadInterfile();
}

/**
 * Unlike the file variant, any exception from loadInterfile is only traced, so the header keeps
 * whatever was derived before the failure.
 */
public void load(byte[] image) {
  windowNum = -1;
  imageNum = -1;
  phaseNum = -1;
  gateNum = -1;
  headNum = -1;
  firstTomoKey = null;
  super.load(image);
  try {
    loadInterfile();
  } catch (Exception ex) {
  	NCaseUI.trace("InterfileHdr", "load:"+ex, 2);
  }
}

/**
 * The steps run in order. determineTransferSyntax can throw before any date, name or spacing is
 * derived, and image type must be known before the final switch.
 */
private void loadInterfile() throws IOException {
  String tmp,tmp2;
  int imageType = determineImageType();
  determineImageDimensions();
  determineTransferSyntax();
  // A study date is copied to three DICOM date tags once normalized; values that containsDate
  // rejects are not copied.
  tmp = getString("study date");
  if(containsDate(tmp)) {
    tmp = NCaseUI.getNormalizedDate( tmp, null);
    put("[0x0008][0x0020]", tmp);
    put("[0x0008][0x0021]", tmp);
    put("[0x0008][0x0023]", tmp);
  }
  tmp2 = getString("study time");
  if(tmp2 != null) {
    tmp2 = NCaseUI.getNormalizedTime(tmp2);
    put("[0x0008][0x0030]", tmp2);
  }
  // The first image's start time, stored as "[0][0]" by the per-image branches, is preferred, then
  // an unindexed start time. The study time is used only when neither exists.
  tmp = getString("[0x0008][0x0031][0][0]", getString("[0x0008][0x0031]"));
  if(tmp != null) {
    tmp = NCaseUI.getNormalizedTime(tmp);
    put("[0x0008][0x0031]", tmp);
    put("[0x0008][0x0033]", tmp);
  } else if(tmp2 != null) {
      put("[0x0008][0x0031]", tmp2);
      put("[0x0008][0x0033]", tmp2);
  }

  tmp = getString("patient dob");
  if(containsDate(tmp))
    put("[0x0010][0x0030]", NCaseUI.getNormalizedDate(tmp, null, true) );

  tmp = getString("date of keys");
  if(containsDate(tmp)) {
    put("[0x0100][0x0420]", NCaseUI.getNormalizedDate( tmp, null) );
    put("[0x0100][0x0424]", "date of Interfile keys");
  }

  // Map the Interfile modality names onto DICOM modality codes
  tmp = getString("imaging modality");
  // NUCMED, PET and MRI become NM, PT and MR; other values are stored uppercased as they are, and
  // a missing modality defaults to NM.
  if(tmp != null) {
    tmp = tmp.trim().toUpperCase(NCaseUI.getSystemLocale());
    if(tmp.equals("NUCMED"))
      tmp = "NM";
    else if(tmp.equals("PET"))
      tmp = "PT";
    else if(tmp.equals("MRI"))
      tmp = "MR";
  } else {
    tmp = "NM";
  }
  put("[0x0008][0x0060]", tmp);

  // A count of energy windows below 1 is replaced by "1", so sortLabelKeys and convertDynamicKeys
  // see at least one window.
  int i = getInteger("[0x0054][0x0011]");
  if(i < 1) {
    put("[0x0054][0x0011]", "1");
  }
  // Only the first character is kept, and U is turned into O: "female" becomes "F", "unknown"
  // becomes "O", and a missing sex gives "O".
  tmp = getString("[0x0010][0x0040]", "O").trim().toUpperCase(NCaseUI.getSystemLocale())
    .substring(0,1).replace('U','O');
  put("[0x0010][0x0040]", tmp);

  // A name containing "*" is also kept unchanged under "[0x0010][0x1001]". With exactly three
  // tokens where only the last has "*", the name becomes the first two tokens, e.g. "John A Sm*th"
  // gives "John A". In every other case each "*" is replaced by a space.
  tmp = getString("[0x0010][0x0010]", "");
  if(tmp.indexOf("*") >= 0) {
  	put("[0x0010][0x1001]", tmp);

    StringTokenizer toks = new StringTokenizer(tmp, " \t,");
    if(toks.countTokens() == 3) {
      String f = toks.nextToken();
      String m = toks.nextToken();
      String l = toks.nextToken();
      if((f.indexOf("*") < 0) && (m.indexOf("*") < 0) && (l.indexOf("*") >= 0)) {
        tmp2 = f+" "+m;
      } else {
  	    NCaseUI.trace("InterfileHdr", 
          "loadInterfile found wildcard in name<"+tmp+"> at "+path, 3);
        tmp2 = tmp.replace('*',' ');
      }
    } else {
  	  NCaseUI.trace("InterfileHdr", 
        "loadInterfile found * in name<"+tmp+"> at "+path, 3);
      tmp2 = tmp.replace('*',' ');
    }
    
  put("[0x0010][0x0010]", tmp2);
  }

  encodePixelSizes();

  // Only static (0) and dynamic (1) images get a post-processing step; every other image type ends
  // here.
  switch(imageType)
  {
  case 0:
    sortLabelKeys();
    break;
  case 1:
    convertDynamicKeys();
    break;
  }
}
  
  
/** 
 * Quickly assess if an Interfile date is valid, and/or present. 
 */
private boolean containsDate(String date) {
  // A value is refused when it is null or shorter than 6 characters after trimming.
  if (date == null) {
    return false;
  }
  date = date.trim();
  if(date.length() < 6) {
    return false;
  }

  // Filter out values that look like a time (eg. hh:mm):
  StringTokenizer tok = new StringTokenizer(date, " \t,.");
  // A single token with exactly one colon is taken as a time, so "10:30pm" is refused.
  // "1999:12:31" splits into three parts and still counts as a date.
  if((tok.countTokens() == 1) && (date.indexOf(":") >= 0)) {
    tok = new StringTokenizer(date,":");
    if(tok.countTokens() == 2) {
      return false;
    }
  }
  return true;
}
/**
 * Examines the Interfile Data to determine the Image Type
 */
private int determineImageType() {
  // Type codes: static or unrecognised 0, dynamic 1, gated 3, tomographic 4 if acquired else 5,
  // gspect 8 if acquired else 9, whole body 11.
  int imageType = 0;
  String type = getString("type of data", "Static").trim();
  // Processing status is tried as the first window/head entry, then the first entry, then
  // unindexed, ending as "" so the trim below cannot see null.
  String processingStatus = getString("[0x0018][0x5020]", 0, 0);
	if (processingStatus == null)
		processingStatus = getString("[0x0018][0x5020]", 0);
	if (processingStatus == null)
	  processingStatus = getString("[0x0018][0x5020]", "");
  processingStatus = processingStatus.trim();

  if("tomographic".equalsIgnoreCase(type)) {
    if("acquired".equalsIgnoreCase(processingStatus))
      imageType = 4;
    else
      imageType = 5;
  } else if("gspect".equalsIgnoreCase(type)) {
    if("acquired".equalsIgnoreCase(processingStatus))
      imageType = 8;
    else
      imageType = 9;
  } else if("gated".equalsIgnoreCase(type)) {
    imageType = 3;
  } else if("dynamic".equalsIgnoreCase(type)) {
    imageType = 1;
  } else if("whole body".equalsIgnoreCase(type) || "wholebody".equalsIgnoreCase(type)) {
    imageType = 11;
  }
  put("image type", ""+imageType);
  return imageType;
}

/**
 * Find the x & y size of the first image
 */
private void determineImageDimensions() throws IOException {
  // XYSize is "0" sized image so it will be overwritten on 1st "real" image
  int xSize, ySize, xSize2, ySize2;
  xSize = ySize = 0;
  // Gated matrix sizes carry only a window suffix, while the other types carry "[window][image]".
  // This is why the base key and its window part differ by type.
  String xKey = "[0x0028][0x0011][0]";
  String yKey = "[0x0028][0x0010][0]";
  if("gated".equalsIgnoreCase(getString("type of data",""))) {
    xKey = "[0x0028][0x0011]";
    yKey = "[0x0028][0x0010]";
  }
  // The size of entry 0 is kept. The loop only walks further entries and stops at the first size
  // that differs, so 128x128, 128x128, 64x64 still gives 128x128.
  for (int index = 0; getString(xKey, index) != null; index++) {
    xSize2 = getInteger(xKey, index);
    ySize2 = getInteger(yKey, index);
    if (index == 0) {
      // Set once for 1st image
      xSize = xSize2;
      ySize = ySize2;
    } else {
      if (xSize != xSize2 || ySize != ySize2) {
        break;
      }
    }
  }
  // When no indexed size was found, the raw Interfile matrix keys are the fallback.
  if (xSize == 0) {
    xSize = getInteger("matrix size [1]");
  }
  if (ySize == 0) {
    ySize = getInteger("matrix size [2]");
  }
  
  // The unindexed tags are overwritten with the chosen size, replacing any global value stored
  // while parsing.
  put("[0x0028][0x0011]", ""+xSize);
  put("[0x0028][0x0010]", ""+ySize);
}

/**
 * Determine the transfer syntax
 */
private void determineTransferSyntax() throws IOException {
  String dataEncode, curDataEncode = null;
  int pixelSize2, curPixelSize = 0;
  String dataEncodeKey = "number format[0]";
  String pixelSizeKey = "number of bytes per pixel[0]";
  if("gated".equalsIgnoreCase(getString("type of data",""))) {
    dataEncodeKey = "number format";
    pixelSizeKey = "number of bytes per pixel";
  }
  // Only the format and byte count of entry 0 are used. A later entry that differs logs a "Mixed
  // Image Format" warning and ends the scan.
  for (int index = 0; ((dataEncode = getString(dataEncodeKey, index)) != null); index++) {
    dataEncode = dataEncode.trim().toLowerCase(NCaseUI.getSystemLocale());
    // A bare "unsigned" or "signed" gets " integer" appended, so the endsWith("integer") tests
    // below accept it.
    if(dataEncode.equals("unsigned") || dataEncode.equals("signed"))
      dataEncode += " integer";
    pixelSize2 = getInteger(pixelSizeKey, index);
    if (index == 0) {
      curDataEncode = dataEncode;
      curPixelSize = pixelSize2;
    } else {
      if (!(curDataEncode.equals(dataEncode) && curPixelSize == pixelSize2)) {
        NCaseUI.trace("InterfileHdr", "Warning: Mixed Image Format in "+path, 3);
        break;
      }
    }
  }
  if (curDataEncode == null) {
    // With no indexed format, the unindexed one is used, defaulting to "unsigned integer".
    curDataEncode = getString("number format", "unsigned integer");
  }
  curDataEncode = curDataEncode.trim().toLowerCase(NCaseUI.getSystemLocale());
  // A missing byte order counts as big-endian; any value other than BIGENDIAN counts as
  // little-endian.
  boolean bigEndian = ("BIGENDIAN".equalsIgnoreCase(
    getString("imagedata byte order","BIGENDIAN")));
  // Pixel representation is 0 only for formats starting with "unsigned"; signed integers and
  // floats give 1.
  int pixelRep = 0;
  if(!curDataEncode.startsWith("unsigned"))
    pixelRep = 1;

  // The suffix is added again because the fallback value may be a bare "unsigned" or "signed".
  if(curDataEncode.equals("unsigned") || curDataEncode.equals("signed"))
    curDataEncode += " integer";

  if (curPixelSize == 0)
    curPixelSize = getInteger("number of bytes per pixel");

  int bitsAllocated = 8;
  int samplesPerPixel = 1;
  String photometric = "MONOCHROME2";
  // 0 bytes is accepted only for GIF or JPEG data, as 3-sample 8-bit RGB. 1 and 2 bytes need an
  // integer format, and 4 bytes needs integer or float. Any other size throws, e.g. an 8-byte
  // float.
  switch(curPixelSize) {
    case 0:
      dataEncode = getString("data encode", "if");
      if("gif".equalsIgnoreCase(dataEncode) || "jpg".equalsIgnoreCase(dataEncode)) {
        photometric = "RGB";
        bitsAllocated = 8;
        samplesPerPixel = curPixelSize = 3;
      } else {
        throw new IOException(
          "InterfileHdr: No support for 0 byte "+curDataEncode+" images["+dataEncode+"]:"+path);
      }
      break;
    case 1:
        if (curDataEncode.endsWith("integer")) {
          bitsAllocated = 8;
        } else {
          throw new IOException(
          "InterfileHdr: No support for 1 byte "+curDataEncode+" images:"+path);
        }
        break;
    case 2:
      if (curDataEncode.endsWith("integer")) {
        bitsAllocated = 16;
      } else {
        throw new IOException(
          "InterfileHdr: No support for 2 byte "+curDataEncode+" images:"+path);
      }
      break;
    case 4:
      if (curDataEncode.endsWith("integer") || curDataEncode.endsWith("float")) {
        bitsAllocated = 32;
      } else {
        throw new IOException(
          "InterfileHdr: No support for 4 byte "+curDataEncode+" images:"+path);
      }
      break;
    default:
      throw new IOException(
          "InterfileHdr: No support for "+curPixelSize+" bytes per pixel images:"+path);
    }

    // Example: "signed integer", 2 bytes, LITTLEENDIAN gives the little-endian integer UID, pixel
    // representation 1, 16 bits allocated and stored, and high bit 15.
    if(curDataEncode.endsWith("integer")) {
      if (bigEndian)
        put("[0x0004][0x1512]", IF_BIGENDIAN_INTEGER);
      else
        put("[0x0004][0x1512]", IF_LITTLEENDIAN_INTEGER);
    } else if(curDataEncode.endsWith("float")) {
      if (bigEndian)
        put("[0x0004][0x1512]", IF_BIGENDIAN_FLOAT);
      else
        put("[0x0004][0x1512]", IF_LITTLEENDIAN_FLOAT);
    }

    put("number of bytes per pixel", ""+curPixelSize);
    put("[0x0028][0x0004]", photometric);
    put("[0x0028][0x0002]", ""+samplesPerPixel);
    put("[0x0028][0x0103]", ""+pixelRep);
    put("[0x0028][0x0101]", ""+bitsAllocated);
    put("[0x0028][0x0100]", ""+bitsAllocated);
    if (bitsAllocated > 0)
      put("[0x0028][0x0102]", ""+(bitsAllocated-1));
}
  
/**
 * Push the labels from the energy window sorted keys into a linear list
 */
private void sortLabelKeys() {
  // Labels stored as "label[w][j]" are copied to one running index across windows. With 3 and 2
  // images in windows 0 and 1, "label[1][0]" becomes "label[3]".
  int numWindows = getInteger("[0x0054][0x0011]");
  int numImages, linear = 0;
  for (int i = 0; i < numWindows; i++) {
    numImages = getInteger("number of images/energy window["+i+"]");
    for (int j = 0; j < numImages; j++) {
      String label = getString("label["+i+"]["+j+"]");
      if (label != null) {
        put("label["+linear+"]", label);
      }
      // The index advances even when a label is missing, so later labels keep their positions.
      linear++;
    }
  }
}
/**
 * Convert Dynamic frame info from Window sorted to linear
 */
private void convertDynamicKeys() {
  // More than one energy window is only logged; the segment data below is still read from window
  // 0.
  int numWindows = getInteger("[0x0054][0x0011]");
  if (numWindows != 1)
    NCaseUI.trace("InterfileHdr", "convertDynamicKeys "+numWindows+" energy windows unsupported",2);
    
  // A frame-group count of 0 or less is treated as a single segment.
  int numSegments = getInteger("[0x0054][0x0031]");
  if(numSegments <= 0)
    numSegments = 1;
  put("number of segments", ""+numSegments);
  double dicomStartMS = NCaseUI.getTimeInMillisecs(getString("[0x0008][0x0030]"));
  int dyneImages;
  for (int i = 0; i < numSegments; i++) {
    // The image count of frame group i is read from window 0 and stored as "segment length[i]".
    dyneImages = getInteger("[0x0054][0x0033]",0,i);
    put("segment length["+i+"]", ""+dyneImages);

    double segDurationSecs = getFloat("duration",0,i);
    double segPauseBetweenSecs = getFloat("[0x0054][0x0038]",0,i);
    double segEndPauseSecs     = getFloat("[0x0054][0x0036]",0,i);
    double segIntervalTimeMS = NCaseUI.getTimeInMillisecs(
      getString("[0x0008][0x0031]",0,i)) - dicomStartMS;

    for (int j = 0; j < dyneImages; j++) {
    }
  }
}

private int getIndex(String line) {
  // Parses the number between the first "[" and the first "]", e.g. 2 for "energy window lower
  // level [2]"; any parse failure or missing bracket yields 0.
  int closeBracket = line.indexOf("]");
  int index = 0; 
  try {
    String tmp = line.substring(1 + line.indexOf("["), closeBracket).trim();
    index = Integer.parseInt(tmp);
  } catch (Exception e) {}
  return index;
}
/**
 * Cope with numeric vector [x\\y]
 */
private void encodePixelSizes() {
  String pixels = null;
  // Gated widths carry only a window suffix, as in determineImageDimensions, so the unsuffixed
  // base key is used for them.
  String xKey = "pixel width[0]";
  String yKey = "pixel height[0]";
  if("gated".equalsIgnoreCase(getString("type of data",""))) {
    xKey = "pixel width";
    yKey = "pixel height";
  }
  try{
    double w, h;
    // The loop walks indexes while a width exists. An exception ends it silently, keeping whatever
    // spacings were already written.
    for(int i=0; getString(xKey, i) != null; i++) { 
      w = getFloat(xKey, i);
      h = getFloat(yKey, i);
      // The spacing is written only when both sizes are non-zero, with at most 4 fraction digits,
      // as "w\h". For example, 3.3125 and 3.3125 give "3.3125\3.3125". The decimal sign is
      // always a period. Image 0's value is also stored unindexed.
      if((w != 0) && (h != 0)){
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMaximumFractionDigits(4);
        pixels = ""+nf.format(w)+"\\"+nf.format(h);
        put("[0x0028][0x0030][0]["+i+"]", pixels);
        if(i == 0)
          put("[0x0028][0x0030]", pixels);
      }
    }
  } catch(Exception e){}
  // When no per-image spacing was written, the raw scaling factors are used, and only the
  // unindexed tag is set.
  if(pixels == null) {
    double w = getFloat("scaling factor (mm/pixel) [1]");
    double h = getFloat("scaling factor (mm/pixel) [2]");
    if((w != 0) && (h != 0)) {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMaximumFractionDigits(4);
        pixels = ""+nf.format(w)+"\\"+nf.format(h);
        put("[0x0028][0x0030]", pixels);
    }
  }
}

}
