package ncase.dicom;

import ncase.util.MessageItem;

// title: DicomListener interface
// description:
// This interface is a comprehensive listener mechanism for various DICOM
// events (i.e. network accesses, etc.)


/**
 * interface DicomListener
 *
 */

public interface DicomListener
	{
	/**
	 * Progress counts of a move operation.
	 */
	public void moveResult(int remaining, int completed, int failed, int warning);
	/**
	 * One matched item per call; ref identifies the query it answers.
	 */
	public void findResult(Object ref, MessageItem mi);
	public void editResult(int status, int result);
	}
