package com.dorvevan.gui;

import com.dorvevan.util.PluginElement;

import java.util.Vector;

/**
 * Callback contract between the installer panel and the code that performs plugin changes.
 */
public
	interface PluginInstallerGUIIntf {

	/**
	 * Called when the new button is pressed; nothing is passed because no plugin is involved yet.
	 */
	void	insertNewPlugin();

	/**
	 * Do the update-plugin event.
	 *
	 * @param val - selected item name.
	 */
	void	updateExistPlugin( String	val );

	/**
	 * Called after the remove button press with the selected plugin's name. The panel node is
	 * removed separately by removeValue.
	 */
	void	deleteExistPlugin( String	val );

	/**
	 * Called with the values collected for a new plugin; the file lists are raw Vectors.
	 */
	void	addNewPlugin( String	name,
						  String	description,
						  String	version,
						  Vector	exeFiles,
						  Vector	libFiles,
						  String	licence,
						  boolean	useJNI );

	/**
	 * Do the update-plugin event.
	 *
	 * @param name			- name.
	 * @param description	- description.
	 * @param exeFiles		- executable file list.
	 * @param libFiles		- library file list.
	 * @param licence		- licence.
	 * @param useJNI		- JNI.
	 * @param updateFlag	- is update-able.
	 * @param originElem	- original plugin element.
	 */
	void	updateSelectPlugin( String			name,
								String			description,
								Vector			exeFiles,
								Vector			libFiles,
								String			licence,
								boolean			useJNI,
								boolean			updateFlag,
								PluginElement	originElem );

	/**
	 * Called when creating or updating a plugin is abandoned, so the caller can restore its state.
	 */
	void	cancelNewPlugin();

	void	cancelUpdatePlugin();
}
