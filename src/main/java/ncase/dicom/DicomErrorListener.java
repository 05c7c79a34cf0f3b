/*
 * Lets error text be stored on an implementing object and read back from it.
 */
package ncase.dicom;

/**
 * interface DicomErrorListener
 */

public interface DicomErrorListener
	{
	public void setErrorComment(String s);
	public String getErrorComment();
	}
