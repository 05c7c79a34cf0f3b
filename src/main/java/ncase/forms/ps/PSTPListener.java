/*
 * Callbacks the tool panel raises for calendars, search start and cancel, adding sources and
 * resizing.
 */
package ncase.forms.ps;

public interface PSTPListener {
	
	public void loadingCalendar(int type, int x, int y);


	public void searchStart(PSSearchEvent pe);
	
	
	public void searchCancel();

	
	public void addSource(PSSearchEvent pe);
	
	
	public void resize();
	
}
