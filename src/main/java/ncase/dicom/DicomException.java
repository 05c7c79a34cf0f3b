/*
 * Checked exception whose string form puts DicomException: before the message.
 */
package ncase.dicom;

/**
 * DicomException
 *
 */

public class DicomException extends Exception
	{
	public DicomException(String message)
		{
		super(message);
		}
	public String toString()
		{
		return "DicomException:" + getMessage();
		}
	}
