/*
 * Callback that DicomBox calls for each event it sends to registered listeners.
 */
package ncase.dicom;

/**
 * interface DicomEventListener
 */

public interface DicomEventListener
	{
	public void dicomActionPerformed(DicomEvent e);
	}
