/*
 * Importer calls finishCopy on each listener after every queued job's import.
 */
package com.zallalio.rd.importer;

public interface ImporterListener {

	public void finishCopy();
}
