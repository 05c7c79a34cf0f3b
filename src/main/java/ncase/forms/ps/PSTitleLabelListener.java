/*
 * Callbacks that PSTitleLabel sends on mouse release, passing itself as the argument.
 */
package ncase.forms.ps;

public interface PSTitleLabelListener
{
	public void updatePanelMenu(Object obj);
	
	public void refreshPanel(Object obj);
}
