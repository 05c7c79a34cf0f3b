/*
 * Receives organization tree events, and site additions or deletions under a parent ID.
 */
package ncase.swing;

import ncase.util.SiteInfo;

public interface OrgTreeListener
{
	public void organizationUpdate(OrgTreeEvent oue);
	
	public void gpsDeleted(SiteInfo site, int parentID);
	
	public void gpsAdded(SiteInfo site, int parentID);
}
