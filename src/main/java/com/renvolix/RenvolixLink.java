/*
 * Declares the native entry points for a licence check, image registration, image fusion and
 * abort, which are loaded by System.loadLibrary when the class is first used. If loading fails,
 * the static block prints the library path and the error instead of throwing, and isAvailable
 * reports the result.
 */
package com.renvolix;

public class RenvolixLink {

	static {
		try {
			System.loadLibrary("RenvolixLink");
			linkedOk=true;
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("Renvolix unavailable<in "+System.getProperty("java.library.path")+">:\n"+ule);		
		}
	}

	/**
	 * Only the static block above sets this field. The field has no initializer, so its
	 * declaration after that block does not reset it to false.
	 */
	private static boolean linkedOk;
	
	public static native int validateLicenseLink();

	public static native byte [][] createRegisteredImagesLink(
			int ftSize,  int [] axisSize1, byte [][]  image1, 
			int usSize,  int [] axisSize2, byte [][] image2,
			int dim1, int dim2,
			int level, int inUnityValue, int outUnityValue);

	public static native byte [] [] createFusedImagesLink(
				int axis1Size, int [ ]axis1, byte [ ][ ] image1, 
				int axis2Size, int [ ]axis2, byte [ ][ ] image2, 
				int comp1, int comp2,
				int u1, int u2, int op, float tranparency, float rgbTransform, float gain,
				int colourMap, float aOffset, float aScale);
	
	public static native void abortLink();
	
	public static boolean isAvailable() {
		return linkedOk;
	}
	
}
