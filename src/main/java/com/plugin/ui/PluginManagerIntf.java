package com.plugin.ui;

import com.plugin.PluginElement;

/**
 * Plugin manager listener.<br>
 * <br>
 * When the user press the Refresh button the implementation need to get the
 * latest plugin information from the server/location where it is placed.
 * This interface will notify the implementation.
 * 
 */

public interface PluginManagerIntf {
	
	/**
	 * Refresh event, called when the user hit the Refresh button.
	 */
	public void refreshPlugin();
	
	/**
	 * Download plugin event.
	 * 
	 * @param e PluginElement is the selected element on the list.
	 */
	public void downloadPlugin(PluginElement e);
	
	/**
	 * Show or hide the plug-in manager.
	 * 
	 * @param isPluginManager true=show/false=hide
	 */
	public void showDialog(boolean isPluginManager);
	
}
