package com.plugin.ui;

/**
 * Plugin licence viewer listener.<br>
 * <br>
 * When the user click the button Accept/Denail on Plugin Licence Viewer the
 * class who carry out the plugin download should be notify. This depends on
 * the implementation who use the data.
 * 
 */

public interface PluginLicenceViewerIntf {
	
	/**
	 * When the user accept the Plugin Licence this event is
	 * fired. 
	 */
	public void licenceAccepted();
	
	/**
	 * When the user does not accept the Plugin Licence this 
	 * event is fired.
	 */
	public void licenceDenailed();
	
}
