package ncase.swing;

/** Reflect a calendar's ability to support various options. */
public interface DiaryChangeListener {
	/**
	 * Each callback reports whether the calendar supports that option.
	 */
	void diaryAdditionsEnabled(boolean val);
	void diaryCalendarEnabled(boolean val);
	void diaryModFilterEnabled(boolean val);
	void diaryProcedureEnabled(boolean val);
	void diarySidebarEnabled(boolean val);
	void diarySiteSelectorEnabled(boolean val);

	/**
	 * Number of days the diary shows.
	 */
	void diaryDisplayDays(int days);
}
