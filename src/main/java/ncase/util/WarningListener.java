package ncase.util;

/**
 *  Interface which receives warningAdded callbacks.
 */
public interface WarningListener {
	/**
	 * This is called with the source object and the warning text.
	 */
	public void warningAdded(Object o, String warning);
}
