/*
 * Checks that SchedulerPanel turns a clicked calendar day into a DICOM date and the two time
 * spinners into a DICOM time.
 */
package ncase.util.letterManager.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.junit.Test;

/**
 * The calendar and time pickers, as the letter scheduler joins them.
 */
public class SchedulerPanelTest {

	@Test
	public void pickingADayAndATimeSetsTheSchedule() {
		SchedulerPanel panel = new SchedulerPanel();
		// Month 1 is January, as the expected "20270105" shows.
		panel.cal.setDate(2027, 1);
		JLabel day = null;
		// Only visible labels reading "5" count, so hidden labels are skipped; the last match is
		// kept.
		for (int i = 0; i < panel.cal.getComponentCount(); i++) {
			Component c = panel.cal.getComponent(i);
			if (c instanceof JLabel && c.isVisible() && "5".equals(((JLabel) c).getText()))
				day = (JLabel) c;
		}
		panel.cal.mouseClicked(new MouseEvent(day, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		assertEquals("20270105", panel.dicomDate);

		List spinners = new ArrayList();
		collect(panel.time, spinners);
		((JSpinner) spinners.get(0)).setValue(new Integer(9));
		((JSpinner) spinners.get(1)).setValue(new Integer(35));
		// Hour 9 and minute 35 give "93500": the hour is not zero-padded and the seconds are "00".
		assertEquals("93500", panel.dicomTime);
	}

	/**
	 * Looks only at direct children, so spinners inside nested containers are not found.
	 */
	private static void collect(Container c, List out) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			if (c.getComponent(i) instanceof JSpinner)
				out.add(c.getComponent(i));
		}
	}
}
