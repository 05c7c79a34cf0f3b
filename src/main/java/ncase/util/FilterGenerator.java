package ncase.util;

import javax.swing.JComponent;

/**
 * Offers the search filters of a query (the search bar's filter menu).
 */
public interface FilterGenerator {

	public FilterSpec[] getFilters();

	/** Let the user build a query, in a dialog over the invoker. */
	public void getUserQuery(JComponent invoker);

	/**
	 * Makes the filter of this name the current one.
	 */
	public void setSelectedFilter(String name);

	public String getCurrentFilterName();
}
