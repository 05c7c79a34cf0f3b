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

	private static final String[] KEYS = {"enabled", "starttime", "endtime", "pretime", "posttime"};

	private boolean loaded = false;
	// The values shown once loaded, by day (0 is Monday) and key.
	private String[][] shown = new String[7][];

	public DiaryWorkingWeekSelector(Dimension panelSize) {
		super(panelSize);

		for (int day = 1; day < 8; day++) {
			String key = "Diary.workingweek[" + day + "]";
			try {
				// Without settings the diaries work Monday to Saturday, 08:00 to 21:00.
				setStoredSchedule(day, NCaseUI.getBoolean(key + ".enabled", day < 7),
						NCaseUI.getString(key + ".starttime", "08:00"),
						NCaseUI.getString(key + ".endtime", "21:00"),
						NCaseUI.getString(key + ".pretime", "0"),
						NCaseUI.getString(key + ".posttime", "0"));
			}
			catch (Exception e) {
				// A day whose stored values fail is reported, and loading goes on with the next
				// day.
				System.out.println("DiaryWorkingWeekSelector: bad setting for " + key);
			}
		}
		// A snapshot taken after loading, so itemStateChanged can tell changed values from loaded
		// ones.
		for (int day = 1; day < 8; day++)
			shown[day - 1] = getValues(day);
		propsLoaded();
		// Set last, so events fired while the controls are being loaded write nothing.
		loaded = true;
	}

	private String[] getValues(int day) {
		return new String[] {String.valueOf(getDaysEnabled(day)), getStartTime(day), getEndTime(day),
			getPreTime(day), getPostTime(day)};
	}

	/**
	 * After loading, a change is written back at once: each value that differs from what was
	 * loaded or that is already set, so the defaults of untouched days stay unset.
	 */
	public void itemStateChanged(ItemEvent evtChange) {
		super.itemStateChanged(evtChange);
		if (!loaded)
			return;
		// Every day is checked on each event, not only the one whose control changed.
		for (int day = 1; day < 8; day++) {
			String[] values = getValues(day);
			for (int k = 0; k < KEYS.length; k++) {
				String key = "Diary.workingweek[" + day + "]." + KEYS[k];
				if (values[k] != null && (!values[k].equals(shown[day - 1][k]) || NCaseUI.getString(key) != null))
					NCaseUI.addProperty(key, values[k]);
			}
		}
	}
}
