/*
 * Carries an organization-tree change: its source, one of the ADD_ORG, DEL_ORG or ORG_UPDATED
 * codes, and the site concerned.
 */
package ncase.swing;

import ncase.util.SiteInfo;

public class OrgTreeEvent
{
	public static final int ADD_ORG = 0;
	public static final int DEL_ORG = 1;
	public static final int ORG_UPDATED = 2;
	
	private Object src;
	private int etype;
	private SiteInfo site;
	
	public OrgTreeEvent(Object src, int etype, SiteInfo site)
	{	this.src = src;
		this.etype = etype;
		this.site = site;
	}
	
	public int getEventType()
	{	return etype;
	}
	
	public Object getSource()
	{	return src;
	}
	
	public SiteInfo getSiteInfo()
	{	return site;
	}
}
