/*
 * Base report over DicomFile. The no-argument constructor sets modality to SR, addThumbnail stores
 * one thumbnail as a one-value sequence, and getProcedureDescription reads the study description,
 * defaulting to empty.
 */
package com.jaltetia.dicom.util;

import java.awt.Image;
import java.util.Vector;

import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.ImageThumbnail;

public class StructuredReport extends DicomFile
{
	public StructuredReport()
	{
		super();
		put("[0x0008][0x0060]", "SR");
	}
	
	public StructuredReport(DataFile reportFile)
	{
		super(reportFile);
	}
	
	public StructuredReport(Image pix, DataFile data)
	{
		super(pix, data);
	}
	
	public void addThumbnail(ImageThumbnail thumbnail)
	{
		Vector values = new Vector();
		values.add(thumbnail);
		super.addSequence("[0x0088][0x0200]", values);
	}
	
	public String getProcedureDescription()
	{
		return getString("[0x0008][0x1030]", "");
	}
}
