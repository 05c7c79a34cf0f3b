/*
 * Holds shared menu labels and the icon file names that go with them for annotate, measure, save,
 * zoom and rotate menus.
 */
package ncase.swing;

public class TvMenuUtilities
{
	/** Annotate operations */
	public static final String[]	annoOptions     = {"Label", "Point", "Circle","Box"};
	/**
	 * Icon files line up index for index with annoOptions, so both arrays must keep the same order
	 * and length.
	 */
	public static final String[] 	annoGifs    	= {"annotatelabel.gif", "annotatepointro.gif", "annotatecircle.gif", "annotatebox.gif"};
	
	/** Measure operations */
	public static final String[]	measureOptions  = { "Point", "Line", "Circle", "Box", "Angle" };
	/**
	 * Paired with measureOptions by index in the same way.
	 */
	public static final String[]	measureGifs    	= { "measurepoint.gif", "measureline.gif", "measurecircle.gif", "measurebox.gif", "measureangle.gif" };
	
	/** Cine save operations */
	public static final String[]	saveCineOptions = { "Save JPeg (.jpg)", "Save Dicom file (.dcm)", "Save AVI clip (.avi)" };
	/**
	 * Paired with saveCineOptions by index.
	 */
	public static final String[] 	saveCineGifs    = { "menu/savejpg.gif", "menu/savedcm.gif", "menu/saveavi.gif"  };
	
	/** Save operations */
	public static final String[]	saveOptions = { "Save JPeg (.jpg)", "Save Dicom file (.dcm)" };
	/**
	 * Matches the save-cine pair without the AVI entry.
	 */
	public static final String[] 	saveGifs    = { "menu/savejpg.gif", "menu/savedcm.gif"};
	
	/** Zoom options */
	public static final String[]  zoomOptions  	  	 = { "Zoom...", "X 1", "X 1.25", "X 1.5", "X 2.0", "X 3.0", "X 4.0", "Magnifier..." };
	
	/** Rotation options */
	public static final String[]  rotOptions     	 = { "90", "180", "270" };
	
	
}
