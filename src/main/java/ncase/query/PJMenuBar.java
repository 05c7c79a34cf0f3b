/*
 * Builds the Query application's menu bar on top of TheMenuBar. The constructor runs
 * addDefaultMenus, which creates six top-level menus with the inherited addMenu, then their items
 * and sub-menus with addMenuItem and addMenuSeparator, and a Locale sub-menu under Help built from
 * the JVM's available locales. The string ID returned for each menu and most items goes into
 * menuIDList. addMenuID can extend that list later, and getMenuIDs copies it into an array.
 * getIcon turns an icon name into a 24 by 24 Thumbnail icon.
 */
package ncase.query;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

public class PJMenuBar extends TheMenuBar {
	// Menu bar of the Query application; keeps the IDs of all menus and menu items it creates.
	
	private ArrayList menuIDList = null;
	
	/**
	 * Builds the whole menu structure at construction, so menuIDList is filled before any caller
	 * can use getMenuIDs or addMenuID.
	 */
	public PJMenuBar() {
		// Set up the menu bar
		addDefaultMenus();
	}
	
	
	/**
	 * Creates every default menu and item, records their IDs, and returns a snapshot of
	 * menuIDList. The list is never cleared, so a second call appends a second set of IDs after
	 * the first, along with any added in between through addMenuID.
	 */
	public String[] addDefaultMenus() {
		
		// Keeps IDs already added through addMenuID instead of replacing the list.
		if (menuIDList == null) menuIDList = new ArrayList();
		
		// Create the menus
		String fileID = addMenu( "File", -1, true );
		String editID = addMenu( "Edit", -1, false );
		String viewID = addMenu( "View", -1, true );
		String imageID = addMenu( "Image", -1, true );
		String toolsID = addMenu( "Tools", -1, true );
		String helpID = addMenu( "Help", -1, true );
		
		// Within the 'File' menu (item type 3 creates a sub-menu, 0 a normal item)
		String newID = addMenuItem( 3, "New", KeyEvent.VK_N, -1, getIcon( "wizard" ), true, false, fileID );
		addMenuSeparator( fileID );
		String openID = addMenuItem( 3, "Open", KeyEvent.VK_O, -1, getIcon( "filestore" ), true, false, fileID );
		String editThisID = addMenuItem( 0, "Edit...", -1, -1, getIcon( "filero" ), false, false, fileID, "edit" );
		String delID = addMenuItem( 0, "Delete", -1, -1, getIcon( "trash" ), false, false, fileID, "delete" );
		addMenuSeparator( fileID );
		String printID = addMenuItem( 0, "Print...", -1, KeyEvent.VK_P, getIcon( "print" ), false, false, fileID, "print" );
		// The boolean at this position is read from NCaseUI by key with true passed as the
		// fallback, so the same settings key controls both this item and New=Connection.
		String prefID = addMenuItem( 0, "Settings...", -1, KeyEvent.VK_S, getIcon( "preferences" ), NCaseUI.getBoolean( "SettingsChange.enabled", true ), false, fileID, "preferences" );
		addMenuSeparator( fileID );
		String quitID = addMenuItem( 0, "Log out", -1, -1, getIcon( "door" ), true, false, fileID, "logout" );
		
		// Within the 'New' sub-menu 
		String referrerID = addMenuItem( 0, "Referrer...", -1, KeyEvent.VK_G, getIcon( "referrer" ), NCaseUI.getBoolean( "ExplorerTool.referrer.edit", true ), false, newID, "New=Referrer" );
		String procedureID = addMenuItem( 0, "Procedure...", -1, -1, getIcon( "modality" ), NCaseUI.getBoolean( "explorertool.exams.edit", true ), false, newID, "New=Procedure" );
		String procedureGroupID = addMenuItem( 0, "Procedure Group...", -1, -1, getIcon( "examgroup" ), NCaseUI.getBoolean( "explorertool.exams.edit", true ), false, newID, "New=GroupedProcedure" );
		String newDatabaseID = addMenuItem( 0, "Local Archive...", -1, -1, getIcon( "query/database" ), false, false, newID, "New=local archive" );
		String filterID = addMenuItem( 0, "Filter...", -1, -1, getIcon( "abc" ), true, false, newID, "New=Filter" );
		String connectionID = addMenuItem( 0, "Connection...", -1, -1, getIcon( "datasource" ), NCaseUI.getBoolean( "SettingsChange.enabled", true ), false, newID, "New=Connection" );
		String letterID = addMenuItem( 0, "Letter...", -1, KeyEvent.VK_M, getIcon( "message" ), true, false, newID, "New=Letter" );
		String windowID = addMenuItem( 0, "Window...", -1, KeyEvent.VK_E, getIcon( "addarea" ), true, false, newID, "New=Window" );
		
		// Within the 'Open' sub-menu 
		addMenuItem( 0, "HL7 Message...", -1, KeyEvent.VK_H, getIcon( "ping" ), true, false, openID, "Open=HL7" );
		addMenuItem( 0, "Image File...", -1, KeyEvent.VK_I, getIcon( "pacs" ), true, false, openID, "Open=File" );
		addMenuItem( 0, "DICOMDIR...", -1, KeyEvent.VK_X, getIcon( "cdro" ), true, false, openID, "Open=DICOMDIR" );
	
		// Within the 'Edit' menu
		String findID = addMenuItem( 0, "Find in Results", -1, KeyEvent.VK_F, null, false, false, editID );
		String selectAllID = addMenuItem( 0, "Select All Studies", -1, -1, null, false, false, editID );
		String copyID = addMenuItem( 0, "Copy", -1, KeyEvent.VK_C, null, false, false, editID );
		String pasteID = addMenuItem( 0, "Paste", -1, KeyEvent.VK_V, null, false, false, editID );
		
		// Within the 'View' menu
		String treeID = addMenuItem( 0, "Tree", -1, KeyEvent.VK_T, getIcon( "orgedit" ), true, false, viewID, "view=tree" );
		String listID = addMenuItem( 0, "List", -1, KeyEvent.VK_L, getIcon( "gs" ), true, false, viewID, "view=query" );
		String tableID = addMenuItem( 0, "Tables", -1, KeyEvent.VK_B, getIcon( "addtable" ), true, false, viewID, "view=table" );
		String diaryID = addMenuItem( 0, "Diary", -1, KeyEvent.VK_D, getIcon( "schedule" ), true, false, viewID, "view=diary" );
		String mergedID = addMenuItem( 0, "Merged Results", -1, -1, getIcon( "copy" ), false, false, viewID );
		addMenuSeparator( viewID );
		String refreshID = addMenuItem( 0, "Refresh", -1, KeyEvent.VK_U, getIcon( "refresh" ), true, false, viewID, "refresh" );
		
		// Within the 'Image' menu
		String zoomID = addMenuItem( 0, "Zoom...", -1, KeyEvent.VK_Z, getIcon( "zoom" ), false, false, imageID );
		String panID = addMenuItem( 0, "Pan...", -1, -1, getIcon( "Pan" ), false, false, imageID );
		String windowImageID = addMenuItem( 0, "Window...", -1, KeyEvent.VK_W, getIcon( "window" ), false, false, imageID );
		String measureID = addMenuItem( 0, "Measure...", -1, -1, getIcon( "measure" ), false, false, imageID );
		
		// Within the 'Tools' menu
		String mprID = addMenuItem( 0, "MPR", -1, -1, getIcon( "xs" ), false, false, toolsID );
		String mailID = addMenuItem( 0, "Mail...", -1, -1, getIcon( "email" ), false, false, toolsID );
		String reportID = addMenuItem( 0, "Report...", -1, KeyEvent.VK_R, getIcon( "report" ), true, false, toolsID, "report=rtf" );
		// Unlike the items around it, this getBoolean call and the Service Options one pass no
		// fallback value.
		String cmdLineID = addMenuItem( 0, "SQL Prompt...", -1, -1, getIcon( "newWindow" ), NCaseUI.getBoolean( "ris.cmd.enabled" ), false, toolsID, "cmdprompt" );
		String languagesID = addMenuItem( 0, "Languages...", -1, -1, getIcon( "reportcpd" ), NCaseUI.getBoolean( "desktop.languages.enabled", true ), false, toolsID, "language" );
		String serviceOptionsID = addMenuItem( 0, "Service Options...", -1, -1, getIcon( "sendto" ), NCaseUI.getBoolean( "ris.cmd.enabled" ), false, toolsID, "servicetools" );
		
		
		// Create the Plugin menu and populate it
		String pluginsID = addMenuItem( 3, "Plugins", KeyEvent.VK_N, -1, getIcon( "addselection" ), true, false, toolsID );
		String installID = addMenuItem( 0, "Install Plugin...", -1, -1, getIcon( "plugindownload" ), NCaseUI.getBoolean( "plugin.installer.enabled" ), false, pluginsID, "plugins" );
		String makePlugID = addMenuItem( 0, "Create Plugin", -1, -1, getIcon( "pluginmake" ), NCaseUI.getBoolean( "plugin.creator.enabled" ), false, pluginsID, "mkplugin" );
		
		
		// Within the 'Help' menu
		String helpOnID = addMenuItem( 0, "Help...", -1, KeyEvent.VK_H, getIcon( "plus" ), false, false, helpID );
		addMenuSeparator( helpID );
		String aboutID = addMenuItem( 0, "About", -1, KeyEvent.VK_A, getIcon( "blueface" ), true, false, helpID, "about" );
		
		
		// Within the 'Locale' menu
		String localeID = null;
		Object menuItemObj = null;
		Vector localeMenuItemIDs = null;
		
		// Only more than one available locale yields a Locale sub-menu, since a single entry would
		// offer no choice.
		Locale[] localeArray = Locale.getAvailableLocales();
		if ( localeArray != null && localeArray.length > 1 ) {
			localeID = addMenuItem( 3, "Locale", -1, -1, getIcon( "world" ), true, false, helpID );
			
			Vector localeAdded = new Vector();
			localeMenuItemIDs = new Vector();
			
			for (int i = 0; i < localeArray.length; i++) {
				String language = localeArray[i].getDisplayLanguage();
				// Only locales with both a language and a country part are listed
				try {
					// Splitting toString() on underscores gives "en_US" two tokens, so it is kept.
					// A bare "en" gives one token, so the second nextToken throws
					// NoSuchElementException and the catch skips that locale.
					StringTokenizer localeSemiColon = new StringTokenizer( localeArray[i].toString(), "_" );
					String localeCode = localeSemiColon.nextToken();
					String localeLanguage = localeSemiColon.nextToken();
				} catch ( Exception e ) {
					continue;
				}
				// Items are keyed by display language, so only the first locale in the array for
				// each language gets an item. For example, if en_US comes before en_GB, both show
				// "English" but only "locale=en_US" is added.
				if ( !localeAdded.contains(language) ) {
					localeAdded.addElement(language);
					// The command string carries the full locale code from toString(), even though
					// the label shows only the language name.
					localeMenuItemIDs.addElement( addMenuItem( 0, language, -1, -1, null, true, false, localeID, "locale="+localeArray[i]) );
				}
			}
		}
		
		
		// Add IDs to list
		menuIDList.add( fileID );
		menuIDList.add( editID );
		menuIDList.add( viewID );
		menuIDList.add( imageID );
		menuIDList.add( toolsID );
		menuIDList.add( pluginsID );
		menuIDList.add( helpID );
		menuIDList.add( newID );
		menuIDList.add( openID );
		menuIDList.add( editThisID );
		menuIDList.add( delID );
		menuIDList.add( printID );
		menuIDList.add( prefID );
		menuIDList.add( quitID );
		menuIDList.add( referrerID );
		menuIDList.add( procedureID );
		menuIDList.add( procedureGroupID );
		menuIDList.add( newDatabaseID );
		menuIDList.add( filterID );
		menuIDList.add( connectionID );
		menuIDList.add( letterID );
		menuIDList.add( windowID );
		menuIDList.add( findID );
		menuIDList.add( selectAllID );
		menuIDList.add( copyID );
		menuIDList.add( pasteID );
		menuIDList.add( treeID );
		menuIDList.add( listID );
		menuIDList.add( tableID );
		menuIDList.add( diaryID );
		menuIDList.add( mergedID );
		menuIDList.add( refreshID );
		menuIDList.add( zoomID );
		menuIDList.add( panID );
		menuIDList.add( windowImageID );
		menuIDList.add( measureID );
		menuIDList.add( mprID );
		menuIDList.add( mailID );
		menuIDList.add( reportID );
		menuIDList.add( cmdLineID );
		menuIDList.add( languagesID );
		menuIDList.add( serviceOptionsID );
		menuIDList.add( installID );
		menuIDList.add( makePlugID );
		menuIDList.add( helpOnID );
		menuIDList.add( aboutID );
		if ( localeID != null) {
			menuIDList.add( localeID );
			// Safe only because localeMenuItemIDs is created in the same branch that sets
			// localeID.
			for ( int k = 0; k < localeMenuItemIDs.size(); k ++ ) {
				menuIDList.add( (String)localeMenuItemIDs.elementAt( k ) );
			}
		}
		
		return getMenuIDs();
	}
	
	
	/**
	 * Appends ".gif" to the given name, loads that image through NCaseUI, and sets a 24 by 24
	 * preferred size on the Thumbnail before taking its ImageIcon. A name like "query/database"
	 * therefore also carries a path part into the lookup.
	 */
	private ImageIcon getIcon( String iconFileName ) {
		Thumbnail icon = new Thumbnail( NCaseUI.getIcon( iconFileName+".gif" ) );
		icon.setPreferredSize( new Dimension( 24, 24 ) );
		return icon.getImageIcon();
	}
	
	
	/**
	 * Appends without checking for duplicates, creating the list on first use. Callers can use it
	 * to register IDs of menus they add themselves.
	 */
	public void addMenuID( String menuID ) {
		if ( menuIDList == null ) menuIDList = new ArrayList();
		menuIDList.add( menuID );
	}
	
	
	/**
	 * Returns a new array each call, so changing it does not affect menuIDList. It returns null
	 * only if the list was never created.
	 */
	public String[] getMenuIDs() {
		if ( menuIDList != null ) {
			String[] menuStringArray = new String[menuIDList.size()];
			for ( int i = 0; i < menuStringArray.length; i++ ) {
				// The cast holds because the methods shown add only Strings to the raw list.
				menuStringArray[i] = (String)menuIDList.get(i);
			}
			return menuStringArray;
		}
		return null;
	}
	
}
