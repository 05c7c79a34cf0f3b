/*
 * Declares a getter and setter for the visibility of each diary part, setters for the filter,
 * style, scale in pixels per minute, displayed days and date range, and refresh calls for the day
 * font, working day, tooltips and symbols. No behavior is defined here.
 */
package ncase.swing;

/** Control interface for diary functionality. */
public interface DiaryTool {
	// calendar
	public boolean getCalendarVisible();
	public void setCalendarVisible(boolean val);
	// modality filter
	public boolean getModFilterVisible();
	public void setModFilterVisible(boolean val);
	// Sidebar
	public boolean getSidebarVisible();
	public void setSidebarVisible(boolean val);
	// Procedure filter
	public boolean getProcedureVisible();
	public void setProcedureVisible(boolean val);
	// Site selector
	public boolean getSiteSelectorVisible();
	public void setSiteSelectorVisible(boolean val);
	// Pendings
	public boolean getPendingVisible();
	public void setPendingVisible(boolean val);

	public void setDiaryFilter(String deviceModFilterAndOrSite);
	public void setDiaryStyle(String span);
	public void setDiaryPixelsPerMin(int ppm);
	public int getDiaryDisplayDays();
	public void setDiaryDisplayDays(int days);

	public void setDateRange(String dateRange);

	public void updateDayFont();
	public void updateWorkingDay();
	public void updateTooltip();

	public void updateSymbols();
}
