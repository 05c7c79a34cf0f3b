/*
 * Builds per-group and per-user setting tables from the group and user Hdr sets that NCaseUI
 * supplies. getGroupProps(name) copies the keys under "dicomgroup[name]." with that prefix cut
 * off; getUserProps merges a user's own "dicomuser[name]." keys with the settings of each group
 * listed in its groups key, or with fixed defaults when it has no groups key. The static fields
 * are overwritten by each call.
 */
package ncase.swing.settings.server;

import java.util.Enumeration;
import java.util.StringTokenizer;

import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class ServerGroupProps {

	// Default parameters given to groups

	private static Hdr groupProps;
	private static Hdr userProps;
	private static Hdr groupSet;
	private static Hdr userSet;
	private static String propLineStart;
	private static String userLineStart;
	private static int groupLen;
	private static int userLen;

	/**
	 * Builds a fresh table on each call and also leaves it in the shared groupProps field.
	 */
	private static Hdr getDefaultProps() {
		groupProps = new Hdr();
		groupProps.put("settingsChange.enabled","false");
		// Tabs
		groupProps.put("ris.enabled", "false");
		groupProps.put("mail.to.enabled", "false");
		groupProps.put("report.enabled", "false");
		groupProps.put("explorerTool.search.enabled", "false");
		groupProps.put("explorerTool.diary.enabled", "false");		
		groupProps.put("explorerTool.menu.enabled", "true");
		// Save profile
		groupProps.put("desktop.saveProfile", "false");
		// Demo mode
		groupProps.put("allowDemo", "true");
		groupProps.put("chosenSubset.enabled", "false");
		groupProps.put("HangingProtocol.cacheEnabled", "false");
		groupProps.put("HangingProtocol.saveEnabled", "false");
		groupProps.put("HangingProtocol.editEnabled", "false");		
		return groupProps;
	}
	
	// Returns default group props if no group name passed
	public static Hdr getGroupProps() {
		return getDefaultProps();
	}



	public static Hdr getGroupProps(String grpName) {
		groupProps = new Hdr();
		groupSet = NCaseUI.getGroupsSet();	
		
		propLineStart = "dicomgroup[" + grpName + "].";
		groupLen = propLineStart.length();
		Enumeration  keys = groupSet.keys();
		Enumeration  details = groupSet.elements();

		while(keys.hasMoreElements()) {
			String key = ((String)keys.nextElement());
			String det = ((String)details.nextElement());
			if(key.startsWith(propLineStart)) {
				// For group "admin", "dicomgroup[admin].ris.enabled" is stored as "ris.enabled".
				groupProps.put(key.substring(groupLen), det);
			}
		}
		return groupProps;
	}
	
	
	
	public static Hdr getUserProps(String userName) {
		userProps = new Hdr();
		userSet = NCaseUI.getUsersSet();
		Hdr tmp;
		// Stays true only if no key starts with the user's prefix followed by "groups".
		boolean gotDefault = true;
		
		userLineStart = "dicomuser[" + userName + "].";
		userLen = userLineStart.length();
		
		Enumeration  keys = userSet.keys();
		Enumeration  details = userSet.elements();

		while(keys.hasMoreElements()) {
			String key = ((String)keys.nextElement());
			String det = ((String)details.nextElement());
			if(key.startsWith(userLineStart) && !userProps.containsKey(key.substring(userLen))) {
				
				userProps.put(key.substring(userLen), det);								
			}
			// Groups are read as whitespace-separated names; a later group overrides an earlier
			// one for the same key, and group keys take precedence over user keys.
			if(key.startsWith(userLineStart + "groups")) {
				String grpName;
				StringTokenizer st = new StringTokenizer(det);
				tmp = new Hdr();
				while(st.hasMoreTokens()) {
					grpName = st.nextToken();
					// Each call reassigns the shared groupProps, groupSet, propLineStart and
					// groupLen fields.
					tmp = getGroupProps(grpName);
					Enumeration  keys2 = tmp.keys();
					Enumeration  details2 = tmp.elements();

					while(keys2.hasMoreElements()) {
						String key2 = ((String)keys2.nextElement());
						String det2 = ((String)details2.nextElement());
						userProps.put(key2, det2);	
					}
				}
				gotDefault = false;
			}
		}
		
		// Defaults are put without a presence check, so they replace any user key of the same
		// name.
		if(gotDefault) {
			tmp = getGroupProps();
			Enumeration  keys3 = tmp.keys();
			Enumeration  details3 = tmp.elements();
			while(keys3.hasMoreElements()) {
				String key3 = ((String)keys3.nextElement());
				String det3 = ((String)details3.nextElement());
				userProps.put(key3, det3);	
			}			
		}
		
		return userProps;
	
	}
	
}
