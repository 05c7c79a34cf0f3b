/*
 * Checks the diary preferences panels, which write straight into the NCaseUI properties. The
 * working-week selector is driven by picking a day in its 8-entry combo box and then changing that
 * day's boxes, after which the test reads the stored keys Diary.workingweek[n].*. The symbol key
 * is driven through its combo boxes, which store or remove a per-value symbol and set the static
 * current symbol field. Every test starts with the properties cleared, so any key that was not
 * written reads as null.
 */
package ncase.swing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

import ncase.util.NCaseUI;

/**
 * The diary settings in the preferences: the working week and the symbols.
 */
public class DiarySettingsTest {

	@Before
	public void clearSettings() {
		// Tests assert that untouched keys are null, so nothing stored by an earlier test may
		// remain.
		NCaseUI.getProps().clear();
	}

	/** The visible combo boxes with this many entries, left to right. */
	private static List combos(JPanel pane, int entries) {
		// Keeps only visible boxes with exactly the given number of entries, and inserts each one
		// before the first box found that is not further left, which sorts them by x.
		List found = new ArrayList();
		for (int i = 0; i < pane.getComponentCount(); i++) {
			Component c = pane.getComponent(i);
			if (c instanceof JComboBox && c.isVisible() && ((JComboBox) c).getItemCount() == entries) {
				int at = 0;
				while (at < found.size() && ((Component) found.get(at)).getX() < c.getX())
					at++;
				found.add(at, c);
			}
		}
		return found;
	}

	private static DiaryWorkingWeekSelector showDay(String day) {
		DiaryWorkingWeekSelector week = new DiaryWorkingWeekSelector(new Dimension(450, 400));
		// Layout has to run first so the boxes have the x positions that combos sorts on.
		week.doLayout();
		((JComboBox) combos(week, 8).get(0)).setSelectedItem(day);
		return week;
	}

	@Test
	public void changingADaysHoursStoresThem() {
		// Monday is index 1; its start time and lead time are stored before the panel is built, so
		// the panel shows them.
		NCaseUI.addProperty("Diary.workingweek[1].starttime", "08:30");
		NCaseUI.addProperty("Diary.workingweek[1].pretime", "15");
		DiaryWorkingWeekSelector week = showDay("Monday");
		// the finish hour is the right-hand of the two hour boxes
		((JComboBox) combos(week, 24).get(1)).setSelectedItem("18");
		assertEquals("18:00", NCaseUI.getString("Diary.workingweek[1].endtime"));
		assertEquals("08:30", NCaseUI.getString("Diary.workingweek[1].starttime"));
		assertEquals("15", NCaseUI.getString("Diary.workingweek[1].pretime"));
	}

	@Test
	public void untouchedDaysKeepTheDiaryDefaults() {
		DiaryWorkingWeekSelector week = showDay("Saturday");
		for (int i = 0; i < week.getComponentCount(); i++) {
			// Clearing the visible check boxes for Saturday must write only enabled=false for
			// index 6, with no times and no keys for any other day.
			if (week.getComponent(i) instanceof JCheckBox && week.getComponent(i).isVisible())
				((JCheckBox) week.getComponent(i)).setSelected(false);
		}
		assertEquals("false", NCaseUI.getString("Diary.workingweek[6].enabled"));
		assertNull(NCaseUI.getString("Diary.workingweek[6].starttime"));
		assertNull(NCaseUI.getString("Diary.workingweek[1].enabled"));
		assertNull(NCaseUI.getString("Diary.workingweek[7].enabled"));
	}

	@Test
	public void choosingASymbolStoresItForTheValue() {
		DiaryImageKey.setExampleValues("Modalities", new String[] {"CT", "MR"});
		DiaryImageKey key = new DiaryImageKey(new Dimension(450, 400));
		// The symbol key's fourth child is a scroll pane whose view holds one combo box per
		// example value; child 1 is taken as CT's.
		JPanel values = (JPanel) ((javax.swing.JScrollPane) key.getComponent(3)).getViewport().getView();
		JComboBox ct = (JComboBox) values.getComponent(1);
		ct.setSelectedItem("diary/3.png");
		assertEquals("diary/3.png", NCaseUI.getString("Diary.Symbol.Modalities.CT"));
		// Choosing the empty entry removes the stored symbol instead of storing an empty one.
		ct.setSelectedItem("");
		assertNull(NCaseUI.getString("Diary.Symbol.Modalities.CT"));

		// The third child chooses the field that symbols are keyed by; the choice is static, so
		// setCurrentSymbolIndex(0) switches it back to Modalities.
		JComboBox field = (JComboBox) key.getComponent(2);
		field.setSelectedItem("Procedure");
		assertEquals("Procedure", DiaryImageKey.getCurrentSymbolField());
		DiaryImageKey.setCurrentSymbolIndex(0);
		assertEquals("Modalities", DiaryImageKey.getCurrentSymbolField());
	}
}
