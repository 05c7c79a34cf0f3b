package ncase.util;

/** <code>CurrentDataListener</code> is the interface that
 *  must be implemented by all classes requesting updates
 *  to current real-time data.
 *
*/

public interface CurrentDataListener {
	/**
	 * Called with the shared array of length, curve and slice strings for one concept.
	 */
	public void setCurrentData(String[] matrix);
}
