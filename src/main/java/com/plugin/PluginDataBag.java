/*
 * Holds the static values shared by the plug-in classes: the client folders for plug-ins, integer
 * result codes, and every piece of user-facing text. Each text constant is passed through
 * NCaseUI.getTranslation with its English wording when the class initialises, and stays fixed
 * after that. Plugin reads the folder values to find plugin.lst, compares install results with the
 * success code, and shows the list and plug-in download errors with their titles.
 */
package com.plugin;

import ncase.util.NCaseUI;

public class PluginDataBag {

	/**
	 * Directory Consts
	 */
	// the client's folders for plug-ins: bin and lib/ext under the user's home (the desktop's class path names
	// lib/ext/*; a Java 9 or later runtime no longer loads <java.home>/lib/ext and does not start while it exists)
	public static String	JREDIR			=	System.getProperty("user.home");
	/**
	 * Built once at class initialisation from the value JREDIR has then, with "/" as the
	 * separator. Plugin adds SEPART and "plugin.lst" to it for the record file.
	 */
	public static String	JREEXT			=	JREDIR + "/lib/ext";
	/**
	 * Taken from the running system, so the record path may mix "/" with the local separator.
	 */
	public static String	SEPART			=	System.getProperty("file.separator");
	public static String	PRODIR			=	"Program Files";
	public static String	FILEHD			=	"file:///";	
	
	
	/**
	 * Code consts
	 */
	public static final int	COD_INFO_CONFRM		=	 0;
	/**
	 * Zero means success, and the negative values are failure codes, with -201 and -202 kept in a
	 * separate range. Plugin also stores the zero code as an element's status to mean installed at
	 * the listed version.
	 */
	public static final int	COD_ERRO_UKNOWN		=	-1;
	public static final int	COD_ERRO_IOEXCP		=	-2;
	public static final int	COD_ERRO_CONVET		=	-3;
	public static final int	COD_ERRO_EMPTYV		=	-4;
	public static final int	COD_ERRO_FILENF		=	-5;
	public static final int	COD_ERRO_HTTPRP		=	-201;
	public static final int	COD_ERRO_HTTPML		=	-202;

	/**
	 * Title consts
	 */
	public static final String	TIT_MAIN_PJINST	=	NCaseUI.getTranslation("Pukka-J Plug-in Installer");
	/**
	 * The English text is the key passed to NCaseUI.getTranslation, and the result is stored once;
	 * changing the language later does not update these finals.
	 */
	public static final String	TIT_MAIN_PJMANG	=	NCaseUI.getTranslation("Pukka-J Plug-in Manager");
	public static final String	TIT_INFO_AUTHOR	=	NCaseUI.getTranslation("Authorisation Check");
	public static final String	TIT_INFO_LDLIST	=	NCaseUI.getTranslation("Loading Plug-in List");
	public static final String	TIT_INFO_LDLICE	=	NCaseUI.getTranslation("Loading licence");
	public static final String	TIT_INFO_JARINS	=	NCaseUI.getTranslation("Installing Plug-in");
	public static final String	TIT_INFO_UPLIST	=	NCaseUI.getTranslation("Update Plug-in record");
	public static final String	TIT_INFO_COMPLT	=	NCaseUI.getTranslation("Update complete");
	public static final String	TIT_INFO_LCVIEW	=	NCaseUI.getTranslation("Licence");
	public static final String	TIT_INFO_DLPLUG	=	NCaseUI.getTranslation("Download plug-in");
	
	/**
	 * Error message consts
	 */
	public static final String	VAL_ERRO_VISUAC	=	NCaseUI.getTranslation("Windows Vista user, please turn off UAC before install any plug-in(s).\nRestart needed.");
	/**
	 * Messages shown in dialogs; downloadFailed pairs VAL_ERRO_LISTDL with TIT_INFO_LDLIST and
	 * VAL_ERRO_PLUGDL with TIT_INFO_DLPLUG.
	 */
	public static final String	VAL_ERRO_PERMWT	=	NCaseUI.getTranslation("Permission denied to write at destination, please confirm you are authrised to do so.");
	public static final String	VAL_ERRO_LISTFD	=	NCaseUI.getTranslation("Cannot find Plug-in list");
	public static final String	VAL_ERRO_LISTLD	=	NCaseUI.getTranslation("Fail to load Plug-in list");
	public static final String	VAL_ERRO_LISTDL	=	NCaseUI.getTranslation("Fail to download Plug-in list");
	public static final String	VAL_ERRO_PLUGDL	=	NCaseUI.getTranslation("Fail to download Plug-in");
	public static final String	VAL_ERRO_LISTUK	=	NCaseUI.getTranslation("Unknown error happens during loading the Plug-in list");
	public static final String	VAL_ERRO_LISTUP	=	NCaseUI.getTranslation("Fail to update Plug-in record");
	public static final String	VAL_ERRO_LISTUU	=	NCaseUI.getTranslation("Unknown error happens during update the Plug-in record");
	public static final String	VAL_ERRO_JARNFD	=	NCaseUI.getTranslation("Fail to allocate Jar source files");
	public static final String	VAL_ERRO_JARIOE	=	NCaseUI.getTranslation("Fail to construct Plug-in library");
	public static final String	VAL_ERRO_JARUNE	=	NCaseUI.getTranslation("Unknown error happens during construct the Plug-in library");
	public static final String	VAL_ERRO_UNJNFD	=	NCaseUI.getTranslation("Fail to allocate Jar destination files");
	public static final String	VAL_ERRO_UNJIOE	=	NCaseUI.getTranslation("Fail to output into Plug-in library");
	public static final String	VAL_ERRO_UNJUNE	=	NCaseUI.getTranslation("Unknown error happens during output to the Plug-in library");
	public static final String	VAL_ERRO_LLCIOE	=	NCaseUI.getTranslation("Fail to retrieve lience");
	public static final String	VAL_ERRO_LLCUNE	=	NCaseUI.getTranslation("Unknown error happens during retrieve lience");
	public static final String	VAL_INFO_REBOOT	=	NCaseUI.getTranslation("Application needs restart to apply the changes");
	
	/**
	 * Progress message consts
	 */
	public static final String	VAL_INFO_CELL01	=	NCaseUI.getTranslation("Prepare for downloading");
	/**
	 * Texts for the three download stages: preparing, downloading, and installing.
	 */
	public static final String	VAL_INFO_CELL02	=	NCaseUI.getTranslation("Downloading...");
	public static final String	VAL_INFO_CELL03	=	NCaseUI.getTranslation("Download complete, installing now");
	
	/**
	 * Button label consts
	 */
	public static final String	LAB_BUTN_RFRESH =	NCaseUI.getTranslation("Refresh");
	/**
	 * Labels for the manager buttons; Accept and Decline come below.
	 */
	public static final String	LAB_BUTN_RSTART =	NCaseUI.getTranslation("Restart");
	public static final String	LAB_BUTN_INSTAL =	NCaseUI.getTranslation("Install");
	public static final String	LAB_BUTN_UPDATE =	NCaseUI.getTranslation("Update");
	public static final String	LAB_BUTN_INADDO =	NCaseUI.getTranslation("Add");
	
	public static final String	LAB_BUTN_ACCEPT	=	NCaseUI.getTranslation("Accept");
	public static final String	LAB_BUTN_DECLIN	=	NCaseUI.getTranslation("Decline");
	
	/**
	 * Plug-in information label
	 */
	public static final String	LAB_LABL_INNAME	=	NCaseUI.getTranslation("Plug-in name");
	/**
	 * Labels for the fields of a single plug-in's details.
	 */
	public static final String	LAB_LABL_INVERN	=	NCaseUI.getTranslation("Plug-in version");
	public static final String	LAB_LABL_INDESP	=	NCaseUI.getTranslation("Plug-in description");
	public static final String	LAB_LABL_INBINS	=	NCaseUI.getTranslation("Plug-in bin library");
	public static final String	LAB_LABL_INLIBS	=	NCaseUI.getTranslation("Plug-in library");
	
	/**
	 * JTable Cell Column Name
	 */
	public static final String	LAB_LABL_CELLNM	=	NCaseUI.getTranslation("Name");
	/**
	 * Column headers of the plug-in table: name, version, description and update.
	 */
	public static final String	LAB_LABL_CELLVR	=	NCaseUI.getTranslation("Version");
	public static final String	LAB_LABL_CELLDE	=	NCaseUI.getTranslation("Description");
	public static final String	LAB_LABL_CELLUP	=	NCaseUI.getTranslation("Update at");

	
}
