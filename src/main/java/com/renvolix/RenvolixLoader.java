package com.renvolix;

public class RenvolixLoader {
  public static final int ORENT_AXIAL =  1;
  public static final int ORENT_SAGITTAL =  2;
  public static final int ORENT_CORONAL =  3;
	  
  public static final int REG_HYBRIDORRIGID = 4;
  public static final int REG_RIGID = 5;
  public static final int REG_DEFORMABLE = 6;

  public static final int COR_HOT = 7;
  public static final int COR_OPTIMIZE = 8;
  public static final int COR_RAINBOW = 9;

  /**
   * Codes the native licence check may return; getRenvolixMsg has a message for each, and
   * isValidateLicense treats entries from index 2 onward as licence failures.
   */
  private final static int[] LIB_LIC =
    {7804,
    7805,
    7806,
    7811,
    7812,
    7813,
    7814,
    7818
    };
  
  
  /**
   * Holds the last value from validateLicenseLink; stays -1 until isValidateLicense runs, which
   * gives the default message.
   */
  private static int INFO = -1;
  
  /**
   * Maps the stored code to text; any code outside LIB_LIC, including the initial -1, yields
   * "Undefined message code".
   */
  public static String getRenvolixMsg() {
	String msg = "Undefined message code";
	switch(INFO){
		case 7804:msg="The DICOM library reported a fatal error while processing a DICOM data set";break;
		case 7805:msg="The DICOM library could not be found. Please ensure that the file DicomObjects.ocx is in the same directory as the DLL, and run the batch file DOSetup.bat. on Windows XP, or else run\n\tregsvr32.exe DicomObjects.ocx\nfrom a command prompt window with Administrator privileges on Windows Vista.";break;
		case 7806:msg="The USB key does not contain a license for the requested operation";break;
		case 7811:msg="The requested operation has a temporary date-based license, but cannot be used because the date on the USB key does not agree with the system date";break;
		case 7812:msg="The temporary license on the USB key for the requested operation has expired.";break;
		case 7813:msg="The license data on the USB key may have become corrupted, and could not be parsed. Please contact your vendor for assistance with this problem.";break;
		case 7814:msg="The license versio of the USB key is newer than the current version of the library, therefore the license could not be parsed. Please contact your vendor for assistance with this problem.";break;
		case 7818:msg="The USB key for licensed operation of the DLL could not be detected on any USB port";break;
	}
	return msg;
  }
  
  /**
   * The method invokes <code>com.renvolix.RenvolixLink.validateLicenseLink</code>
   * and stores the return value for <code>getRenvolixMsg</code>. It returns <code>false</code>
   * if the value is one of the licence related codes, otherwise <code>true</code>.
   */
  public static boolean isValidateLicense() {
	// Stored before the check so getRenvolixMsg can describe the outcome afterwards.
	INFO =  RenvolixLink.validateLicenseLink();	
    // the first two codes are DICOM library errors, not licence failures
    for (int idx = 2; idx < LIB_LIC.length; idx++)
      if (INFO==LIB_LIC[idx]) return false;
    // Any code not in the licence subset counts as valid, including the two DICOM codes and
    // unknown values.
    return true;
  }
	
	/**
	   * Calls in to a native implementation in <code>com.renvolix.RenvolixLink</code>.
	   */

	  public static byte [][] createRegisteredImages(
			  int ftSize,  int [] axisSize1, byte [][]  image1, 
			  int usSize,  int [] axisSize2, byte [][] image2,
			  int dim1, int dim2,
			  byte[] overlayImage,
		      int orientation, int regMethod, int interpPower, int effectiveBits, int octants) {
		// Rejects input before the native call: null images, axis sizes below 10, negative
		// parameters, or interpPower not below effectiveBits all return null.
		if (image1==null || image2==null) return null;
		if(ftSize<10 || usSize<10)return null;
		if(interpPower<0 || effectiveBits<0 || octants<0 || interpPower>=effectiveBits)return null;
		
		
		// overlayImage, orientation and regMethod are not passed on; interpPower, effectiveBits and
		// octants fill the native level, inUnityValue and outUnityValue slots in that order.
		return RenvolixLink.createRegisteredImagesLink( 
				ftSize, axisSize1, image1,
			    usSize, axisSize2, image2,
			    dim1, dim2, interpPower, effectiveBits, octants); 
	  }
	
	  
	  
	/**
	   * Calls in to a native implementation in <code>com.renvolix.RenvolixLink</code>.
	   */

	  public static byte [][] createFusedImages(
	  			int axis1Size, int [ ]axis1, byte [ ][ ] image1, 
	  			int axis2Size, int [ ]axis2, byte [ ][ ] image2, 
	  			int comp1, int comp2,
	  			int rgb1, int rgb2, int op, float transparency,
			      float rgbTransform, float transformGain, int colourMap, float offsetAdjust, float scaleAdjust) {
		// Returns null without a native call for null images, axis sizes below 10, negative rgb1,
		// rgb2 or op, rgb1 not below rgb2, or transparency outside 0 to 1.
		if (image1==null || image2==null) return null;
		if(axis1Size<10 || axis2Size<10)return null;
		if(rgb1<0 || rgb2<0 || op<0 || rgb1>=rgb2)return null;
		if(transparency<0.0 || transparency>1.0)return null;

		return RenvolixLink.createFusedImagesLink(
				axis1Size, axis1,image1, 
				axis2Size, axis2,image2, 
				comp1, comp2, rgb1, rgb2, op, transparency,
				rgbTransform, transformGain,
				colourMap, offsetAdjust, scaleAdjust); 
	  }
	  public static void abort() {
		RenvolixLink.abortLink();
	}
}
