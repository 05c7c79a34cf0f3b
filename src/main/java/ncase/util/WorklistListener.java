package ncase.util;

/**
 *  Interface which receives worklist callback events when something
 * happens to the worklist.
 */
public interface WorklistListener {
	/**
	 * The meaning of the code value is left to whoever sends the event.
	 */
	public void worklistUpdate(Object o, int code, Hdr hdr);
}
