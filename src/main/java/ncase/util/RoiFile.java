/*
 * Keeps an ordered set of Roi objects alongside the file data, with a subtype read from the header
 * when the file is loaded from a path.
 */
package ncase.util;

import java.util.Vector;

/**
 * This class represents a container of regions of interest, as 
 * used by many medical imaging types.
 */

public class RoiFile extends DataFile
{
	public static final int RT_STATIC  = 0;
	public static final int RT_DYNAMIC = 1;
	public static final int RT_AXIAL   = 2;

	public static final String[] curveTypes =
	{
		"Static ROI",
		"Dynamic ROI",
		"Axial ROI",
	};
	
	private Vector rois = new Vector();

	public RoiFile()
	{
		super();
	}

	public RoiFile(String path) throws Exception
	{
		super(2,path);
		// The path-only constructor reads the subtype from "curve type", while the encoded
		// constructor reads it from "roi type".
		subtype = getInteger("curve type");
	}
	
	public RoiFile(String path, String encoding, String charset) throws Exception
	{
		super(2,path,encoding,charset);
		subtype = getInteger("roi type"); 
	}

	public void addRoi(Roi r)
	{
		// Duplicates, judged by equals, are ignored, so insertion order is kept without repeats.
		if (!rois.contains(r))
			rois.addElement(r);
	}
	
	public int size()
	{
		return rois.size();
	}
	
	public Object[] getRoiArray()
	{
		Object[] a = new Object[rois.size()];
		for (int i=0;i<a.length;i++)
			a[i] = rois.elementAt(i);
		return a;
	}
}
