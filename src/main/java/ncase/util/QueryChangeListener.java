package ncase.util;

/**
 * <b>QueryChangeListener</b> passes notification when a query details need to be updated
 *
 */
public interface QueryChangeListener {

	/** 
	 * Advises a listener that a query has changed
	 */
	public void queryChanged( Object source );
}
