package ncase.dicom;

/**
 * Simple call back interface to apply to the DICOM service's listening
 * thread for study beginnings.
 * Both caching and archive services can take different "filing" actions
 * based on this information.
 */

public interface DicomStoreListener {

	/**
	 * Return true meaning that storage can proceed or false indicating
	 * a refusal to store the file.  This allow the DICOM service to
	 * signal an abort back to the service class user.
	 */
    public boolean doStoreRequest(String callingAETitle, String calledAETitle, 
			String sopInstanceUID);
	/**
	 * Called to abandon storage of the given SOP instance on the named connection.
	 */
	public void abortStoreOfSOP(String connectName, String sopInstanceUID);

}
