package ncase.util;

/**
 * Called when the user updates query parameters within a filter panel.
 */
public interface FilterUpdateListener {

	/**
	 * Called when the user updates query parameters within a filter panel.
	 * 
	 * @param e an event that will be used to update the query parameters
	 * @throws QueryException if the update encountered an error
	 */
	public void filterUpdatePerformed(FilterUpdateEvent e) throws QueryException;
}
