/*
 * Declares callbacks for per-table progress, loaded and total counts, empty hopper, lost
 * connection.
 */
package com.zallalio.rd.loader;

public interface LoaderListener {

	public void progressReport(String table, String code, String value);

	public void dataLoaded(String table, int loaded, int total);

	public void hopperEmpty();

	public void connectionLost();
	
}
