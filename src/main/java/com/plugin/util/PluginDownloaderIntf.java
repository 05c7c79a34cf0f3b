/*
 * Callbacks for PluginDownloader progress and outcome, each tagged with the downloader and its id.
 */
package com.plugin.util;

import java.io.File;

public interface PluginDownloaderIntf {
	public void downloading(Object source, String id, long bytes);
	public void downloadLength(Object source, String id, long length);
	public void downloadCompleted(Object source, String id, File data);
	public void downloadFailed(Object source, String id, int erro);
}
