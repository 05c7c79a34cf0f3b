package ncase.swing.diary.childrenGUI;

import javax.swing.JLayeredPane;

import ncase.util.NCaseUI;

/**
 * Base of the diary's layered panes (the day column, the settings tabs): children are stacked by
 * layer with putLayer, and durations are read the way the diary stores them.
 */
public class DiaryPanelTemplate extends JLayeredPane {

	private static final long serialVersionUID = 1L;

	/**
	 * A schedule duration in minutes: a plain number of minutes ("20") as the diary keeps it, or
	 * the RIS form ("20 Minutes", "1:30", "2 Hours"). Anything else gives 0.
	 */
	public int getProcDurationMins(String duration) {
		if (duration == null)
			return 0;
		try {
			// A fractional number is cut, so "20.5" gives 20. Only text that does not parse as a
			// number goes to the RIS form.
			return (int) Double.parseDouble(duration.trim());
		}
		catch (NumberFormatException e) {
			return NCaseUI.getDurationMins(duration);
		}
	}
}
