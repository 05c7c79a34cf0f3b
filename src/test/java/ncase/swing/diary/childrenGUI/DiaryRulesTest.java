/*
 * Checks three rules of the booking diary: how a duration string becomes minutes, how a click on
 * the month view picks a date, and which side-by-side column holds each overlapping booking.
 */
package ncase.swing.diary.childrenGUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Rules of the booking diary: how long a booking lasts and which day the month view opens.
 */
public class DiaryRulesTest {

	@Test
	public void durationsAreReadInEitherForm() {
		DiaryPanelTemplate day = new DiaryPanelTemplate();
		// Plain minutes, N Minutes, H:MM and N Hours are all read, so 1:30 gives 90; text that
		// cannot be read, and null, give 0.
		assertEquals(20, day.getProcDurationMins("20"));
		assertEquals(45, day.getProcDurationMins("45 Minutes"));
		assertEquals(90, day.getProcDurationMins("1:30"));
		assertEquals(120, day.getProcDurationMins("2 Hours"));
		assertEquals(0, day.getProcDurationMins("soon"));
		assertEquals(0, day.getProcDurationMins(null));
	}

	@Test
	public void clickingAMonthDayOpensThatDay() {
		Calendar march = Calendar.getInstance();
		march.set(2026, Calendar.MARCH, 10);
		DiaryMonthPanel month = new DiaryMonthPanel(march);
		// 700 wide is seven 100-pixel day columns, and 648 high is 48 pixels of title rows plus
		// six 100-pixel weeks.
		month.setSize(700, 648);
		final String[] opened = new String[1];
		month.setActionHandler(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				opened[0] = e.getActionCommand();
			}
		});
		// 100 wide, 100 high, under two 24 pixel title rows: 1 March 2026 is the first row's Sunday
		click(month, 50, 100);
		// The click at x 50, y 100 falls in the first column of the first week, a day before 1
		// March, so nothing is opened; x 650 is that week's seventh column, 1 March.
		assertNull(opened[0]);
		click(month, 650, 100);
		assertEquals("date=20260301", opened[0]);
		// x 250 is the third column and y 200 is the second week, so the expected day is 4 March.
		click(month, 250, 200);
		assertEquals("date=20260304", opened[0]);
	}

	@Test
	public void aBookingOverlappingTwoColumnsTakesAThird() {
		DiaryDayModel day = new DiaryDayModel();
		// Bookings 1 and 2 both run 600 to 630 and take the first two columns; 3 runs 660 to 690,
		// and 4 runs 615 to 675 and overlaps all three.
		book(day, 1, 600, 30);
		book(day, 2, 600, 30);
		book(day, 3, 660, 30);
		book(day, 4, 615, 60);
		Rectangle page = new Rectangle(0, 0, 410, 600);
		// one minute a pixel from 10:00; the three columns are 133 wide
		assertEquals("2", day.findItemOnPage(200, 20, page, 600, 1.0).getString("Study UID"));
		assertEquals("4", day.findItemOnPage(300, 20, page, 600, 1.0).getString("Study UID"));
	}

	private static void book(DiaryDayModel day, int id, int start, int mins) {
		// The item stores parallel keys and values arrays, from which getString is expected to
		// read Study UID.
		Hashtable item = new Hashtable();
		item.put("keys", new String[] {"Study UID"});
		item.put("values", new String[] {"" + id});
		day.addItem(new Integer(id), item, start, mins);
	}

	private static void click(DiaryMonthPanel month, int x, int y) {
		// Calls the panel's first mouse listener directly, so no event queue or display is
		// involved.
		month.getMouseListeners()[0].mouseClicked(new MouseEvent(month, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
	}
}
