package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * The diary's working week: WeekDefiner's controls loaded from and written to the local
 * properties Diary.workingweek[i].enabled/starttime/endtime/pretime/posttime, i = 1 (Monday) to 7
 * (Sunday). The diaries read the same keys, with the same defaults.
 */
public class DiaryWorkingWeekSelector extends WeekDefiner {

	private static final long serialVersionUID = 1L;

	private boolean loaded = false;

	public DiaryWorkingWeekSelector(Dimension panelSize) {
		super(panelSize);

		for (int day = 1; day < 8; day++) {
			String key = "Diary.workingweek[" + day + "]";
			try {
				// Monday to Saturday are working days unless set otherwise, as in the diaries.
				setStoredSchedule(day, NCaseUI.getBoolean(key + ".enabled", day < 7),
						NCaseUI.getString(key + ".starttime", "09:00"),
						NCaseUI.getString(key + ".endtime", "17:00"),
						NCaseUI.getString(key + ".pretime", "0"),
						NCaseUI.getString(key + ".posttime", "0"));
			}
			catch (Exception e) {
				System.out.println("DiaryWorkingWeekSelector: bad setting for " + key);
			}
		}
		propsLoaded();
		loaded = true;
	}

	/**
	 * After loading, every change is written back at once; unchanged keys fire no event.
	 */
	public void itemStateChanged(ItemEvent evtChange) {
		super.itemStateChanged(evtChange);
		if (!loaded)
			return;
		for (int day = 1; day < 8; day++) {
			String key = "Diary.workingweek[" + day + "]";
			NCaseUI.addProperty(key + ".enabled", String.valueOf(getDaysEnabled(day)));
			NCaseUI.addProperty(key + ".starttime", getStartTime(day));
			NCaseUI.addProperty(key + ".endtime", getEndTime(day));
			// The pre and post values are known only once their combo has fired.
			if (getPreTime(day) != null)
				NCaseUI.addProperty(key + ".pretime", getPreTime(day));
			if (getPostTime(day) != null)
				NCaseUI.addProperty(key + ".posttime", getPostTime(day));
		}
	}
}
