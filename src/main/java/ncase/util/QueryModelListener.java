package ncase.util;

/**
 * <b>QueryModelListener</b> passes notification when a query has changed (or been requeried)
 *
 */
public interface QueryModelListener {

	/** 
	 * Advises a listener that a new query has been run 
	 */
	public void queryModelChanged( Object source );
	/** 
	 * Advises a listener that the query sort order has changed
	 */
	public void queryOrderChanged( Object source );
}
