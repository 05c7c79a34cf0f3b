package ncase.util;

/** <code>DataFileListener</code> is the interface that
 *  must be implemented to receive <code>DataFileEvent</code>s.
 *
*/

public interface DataFileListener {

	/**
	 * Called for each event; eventId says which fields carry meaning.
	 */
	public void dataUpdate(DataFileEvent dfe);

}
