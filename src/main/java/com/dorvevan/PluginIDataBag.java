/*
 * Holds shared constants for the plug-in installer: numeric result codes, a few JVM system
 * properties read once when the class loads, and user-facing titles, messages, labels and button
 * texts. Each text goes through NCaseUI.getTranslation in a static initializer, so it carries
 * whatever translation is in effect when this class is first loaded. Later language changes are
 * not picked up unless a field is reassigned. The text fields are public, static and not final, so
 * any code can replace them at run time.
 */
package com.dorvevan;

import ncase.util.NCaseUI;

public class PluginIDataBag {

	/**
	 * Result codes: zero means success, and the three failures take distinct negative values from
	 * -1 to -3. Callers can test for success with == 0 or for any failure with < 0.
	 */
	public static final int CODE_INFO_OK		= 0;
	public static final int CODE_ERRO_UN		= -1;
	public static final int CODE_ERRO_NF		= -2;
	public static final int CODE_ERRO_IO		= -3;
	
	/**
	 * The OS name and version are lowercased once here, so comparisons against them need lowercase
	 * literals such as "windows".
	 */
	public static final String PROP_OSNM		= System.getProperty("os.name").toLowerCase();
	public static final String PROP_OSVR		= System.getProperty("os.version").toLowerCase();
	/**
	 * The platform path separator, for example "\" on Windows and "/" elsewhere, suited to joining
	 * path parts by hand.
	 */
	public static final String PROP_SPET		= System.getProperty("file.separator");
	/**
	 * The home folder of the running Java runtime, read once at class load.
	 */
	public static final String PROP_JAVA		= System.getProperty("java.home");

	/* Error information */
	public static String TIT_INFO_AURHOR		= NCaseUI.getTranslation("Permission Error");
	
	public static String TIT_INFO_JARINS		= NCaseUI.getTranslation("Installing Plug-in");
	
	/* Title information */
	public static String TIT_INFO_JFRAME		= NCaseUI.getTranslation("Installing Pukka-J plugin");
	
	/**
	 * Dialog titles for loading, adding, updating and deleting plug-ins, one per action.
	 */
	public static String TIT_INFO_LDLIST		= NCaseUI.getTranslation("Loading Pukka-J plugin");
	public static String TIT_INFO_ADDIST		= NCaseUI.getTranslation("Add Pukka-J plugin");
	public static String TIT_INFO_UPDIST		= NCaseUI.getTranslation("Update Pukka-J plugin");
	public static String TIT_INFO_REMIST		= NCaseUI.getTranslation("Delete Pukka-J plugin");
	
	/* Value Error */
	public static String VAL_ERRO_AUROPN		= NCaseUI.getTranslation("Fail to open");
	/**
	 * Generic read, write and unexpected-failure messages that can be paired with the permission
	 * title above.
	 */
	public static String VAL_ERRO_AURRED		= NCaseUI.getTranslation("Fail to read");
	public static String VAL_ERRO_AURWRT		= NCaseUI.getTranslation("Fail to write");
	public static String VAL_ERRO_AURUKN		= NCaseUI.getTranslation("Unexpected exception");
	
	/**
	 * Messages for failures while building the plug-in library from jar sources.
	 */
	public static String VAL_ERRO_JARNFD		= NCaseUI.getTranslation("Fail to allocate Jar source files");
	public static String VAL_ERRO_JARIOE		= NCaseUI.getTranslation("Fail to construct Plug-in library");
	public static String VAL_ERRO_JAREXT		= NCaseUI.getTranslation("The given Plug-in already existed");
	public static String VAL_ERRO_JARUNF		= NCaseUI.getTranslation("Unable to allocate any file");
	public static String VAL_ERRO_JARUNE		= NCaseUI.getTranslation("Unknown error happens during construct the Plug-in library");
	
	/**
	 * Messages for failures while handling the plug-in list.
	 */
	public static String VAL_ERRO_LISTFD		= NCaseUI.getTranslation("Plug-in list cannot found");
	public static String VAL_ERRO_LISTLD		= NCaseUI.getTranslation("Fail to load plug-in list");
	/**
	 * Uses the same source text as VAL_ERRO_AURUKN but is a separate field, so either can be
	 * replaced without affecting the other.
	 */
	public static String VAL_ERRO_LISTUK		= NCaseUI.getTranslation("Unexpected exception");
	public static String VAL_ERRO_LISTDL		= NCaseUI.getTranslation("Fail to remove the plug-in");
	
	/* Value Information */
	public static String VAL_INFO_DELCNM		= NCaseUI.getTranslation("Would you like to delete plug-in");
	
	/**
	 * These prefixes end in ": " so a value can be appended directly; VAL_INFO_BINCRP and
	 * VAL_INFO_LIBCRP below have no colon.
	 */
	public static String VAL_INFO_DESCRP		= NCaseUI.getTranslation("Description: ");
	public static String VAL_INFO_VERCRP		= NCaseUI.getTranslation("Version: ");
	public static String VAL_INFO_UPDCRP		= NCaseUI.getTranslation("Updated: ");
	
	/**
	 * Same source texts as LAB_LABL_ADDBIN and LAB_LABL_ADDLIB, held in separate fields.
	 */
	public static String VAL_INFO_BINCRP		= NCaseUI.getTranslation("Binrary");
	public static String VAL_INFO_LIBCRP		= NCaseUI.getTranslation("Library");
	public static String VAL_INFO_LICCRP		= NCaseUI.getTranslation("Licence: ");
	
	/* Labels and buttons */
	public static String LAB_LABL_TRETIT		= NCaseUI.getTranslation("Plug-in list");
	public static String LAB_LABL_LODTIT		= NCaseUI.getTranslation("Select plug-in folder");
	
	/**
	 * Field labels without a trailing colon, unlike the VAL_INFO prefixes.
	 */
	public static String LAB_LABL_ADDNME		= NCaseUI.getTranslation("Name");
	public static String LAB_LABL_ADDVER		= NCaseUI.getTranslation("Version");
	public static String LAB_LABL_ADDDES		= NCaseUI.getTranslation("Description");
	
	public static String LAB_LABL_ADDBIN		= NCaseUI.getTranslation("Binrary");
	public static String LAB_LABL_ADDLIB		= NCaseUI.getTranslation("Library");
	public static String LAB_LABL_ADDLIC		= NCaseUI.getTranslation("Licence");
	
	public static String LAB_LABL_ADDRBT		= NCaseUI.getTranslation("Reboot");
	
	/**
	 * Captions for the file chooser dialogs that add binary, library and licence files.
	 */
	public static String LAB_LABL_BINDIA		= NCaseUI.getTranslation("Add binrary files");
	public static String LAB_LABL_LIBDIA		= NCaseUI.getTranslation("Add library files");
	public static String LAB_LABL_LICDIA		= NCaseUI.getTranslation("Add licence files");
	
	public static String LAB_LABL_UPDRPL		= NCaseUI.getTranslation("Replace current Plug-in");
	public static String LAB_LABL_UPDUPD		= NCaseUI.getTranslation("Update current Plug-in");
	
	public static String LAB_BUTN_NEWPLG		= NCaseUI.getTranslation("Add Plugin");
	public static String LAB_BUTN_UPDPLG		= NCaseUI.getTranslation("Update Plugin");
	public static String LAB_BUTN_REMPLG		= NCaseUI.getTranslation("Delete Plugin");
	
	/**
	 * Generic button captions; LAB_BUTN_ADDUPD shows "Apply" rather than "Update".
	 */
	public static String LAB_BUTN_ADDADD		= NCaseUI.getTranslation("Add");
	public static String LAB_BUTN_ADDUPD		= NCaseUI.getTranslation("Apply");
	public static String LAB_BUTN_ADDDEL		= NCaseUI.getTranslation("Delete");
	public static String LAB_BUTN_ADDSEL		= NCaseUI.getTranslation("Select");
	public static String LAB_BUTN_ADDCAL		= NCaseUI.getTranslation("Cancel");
	
	/**
	 * Starts as null and nothing in this class assigns it, so readers must handle null until it is
	 * set.
	 */
	public static String DIR_INFO_PJHOME		= null;		
	
}
