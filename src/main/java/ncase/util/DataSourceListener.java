/*
 * Implementers receive DataSourceEvent notices through dataSourceUpdate.
 */
package ncase.util;

public interface DataSourceListener
{
	public void dataSourceUpdate(DataSourceEvent dse);
}
