/*
 * Checks rules of the scheduler's views: Monday-first weeks and fitting six week rows in the month
 * planner, day models that widen very short items, keep items in start order and split overlaps
 * into columns, the time and scrollbar margins of each room column in both day panels, deleted
 * background blocks staying deleted, date windows ending after their last day, minute steps
 * between linked schedule items, and painting a block with no comments.
 */
package ncase.swing.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import ncase.util.EntityInfo;
import ncase.util.Hdr;

/**
 * Rules of the scheduler's day and month views: durations, overlaps and the month's weeks.
 */
public class ScheduleRulesTest {

	@Test
	public void aSundayIsShownInItsMondayFirstWeek() {
		MonthPlanner month = new MonthPlanner();
		month.setSize(700, 640);
		// December 2026 starts on a Tuesday; the 6th is its first Sunday.
		month.setWindow(new DefaultScheduleModel(new DateWindow[] {new DateWindow("20261201", 31)}), false);
		// The planner's children whose class names end in InnerPanel are taken as the day cells,
		// in date order.
		List days = new ArrayList();
		for (int i = 0; i < month.getComponentCount(); i++) {
			Component c = month.getComponent(i);
			if (c.getClass().getName().endsWith("InnerPanel"))
				days.add(c);
		}
		int firstWeek = ((Component) days.get(0)).getY();
		// With Monday-first weeks, 1 December (cell 0) and 6 December (cell 5) share a row, and 7
		// December starts the next one.
		assertEquals(firstWeek, ((Component) days.get(5)).getY());
		assertTrue(((Component) days.get(6)).getY() > firstWeek);
		// March 2026 starts on a Sunday: its 31st lies in the sixth row, still in the planner
		month.setWindow(new DefaultScheduleModel(new DateWindow[] {new DateWindow("20260301", 31)}), false);
		// With March starting on a Sunday, 31 days need six rows, and the last child has to end
		// within the planner's 640-pixel height.
		Component last = month.getComponent(month.getComponentCount() - 1);
		assertTrue(last.getY() + last.getHeight() <= 640);
	}

	@Test
	public void shortItemsAreWidenedAndKeptInStartOrder() {
		DiaryDayModel day = new DiaryDayModel();
		// early is added second but starts first, so it must come back as item 0, and its 4
		// minutes are raised to MINIMUM_EVENT_DURATION.
		day.addItem("late", new Hashtable(), 600, 30);
		day.addItem("early", new Hashtable(), 540, 4);
		assertEquals(540, day.getItem(0).getStart());
		assertEquals(DiaryDayModel.MINIMUM_EVENT_DURATION, day.getItem(0).getDuration());
		// Moving early to 660 for 20 minutes puts it after late (600) and makes it end at 680.
		day.updateEvent("early", 660, 20);
		assertEquals(600, day.getItem(0).getStart());
		assertEquals(680, day.getItem(1).getEnd());
	}

	@Test
	public void overlappingItemsShareTheWidth() {
		DiaryDayModel day = new DiaryDayModel();
		Hashtable first = new Hashtable(), second = new Hashtable();
		first.put("Study UID", "1");
		second.put("Study UID", "2");
		day.addItem("1", first, 600, 30);
		// The items overlap from 610 to 630; at y 15 (minute 615), x 50 is in the first 200-pixel
		// column and x 300 in the second.
		day.addItem("2", second, 610, 30);
		Rectangle page = new Rectangle(0, 0, 410, 600);
		// one minute a pixel from 10:00; the columns are 200 wide
		assertEquals("1", day.findItemOnPage(50, 15, page, 600, 1.0).getString("Study UID"));
		assertEquals("2", day.findItemOnPage(300, 15, page, 600, 1.0).getString("Study UID"));
	}

	@Test
	public void onlyADaysFirstRoomHasTheTimesAndOnlyItsLastTheScrollbar() {
		EntityInfo[] rooms = {new EntityInfo(0, "1", "CT", "S", "O", "AE1", "CT"), new EntityInfo(0, "2", "MR", "S", "O", "AE2", "MR")};
		DiaryDayPanel day = new DiaryDayPanel(true, true, rooms, null);
		// The first room carries the times on its left, the last carries the scrollbar on its
		// right, and the inner sides have zero margins.
		assertTrue(day.getEntity(0).getDiaryLeftMargin() > 0 && day.getEntity(1).getDiaryRightMargin() > 0);
		assertEquals(0, day.getEntity(1).getDiaryLeftMargin() + day.getEntity(0).getDiaryRightMargin());
		// the booking diary's day alike
		List<ncase.swing.diary.childrenGUI.DiaryDayForEntity> ris = new ArrayList<>();
		// The booking diary's own day panel is given the same rooms and must follow the same
		// margin rule.
		for (Component c : new ncase.swing.diary.childrenGUI.DiaryDayPanel(true, true, rooms).getComponents())
			if (c instanceof ncase.swing.diary.childrenGUI.DiaryDayForEntity) ris.add((ncase.swing.diary.childrenGUI.DiaryDayForEntity) c);
		assertTrue(ris.get(0).getDiaryLeftMargin() > 0 && ris.get(1).getDiaryRightMargin() > 0);
		assertEquals(0, ris.get(1).getDiaryLeftMargin() + ris.get(0).getDiaryRightMargin());
	}

	@Test
	public void aDeletedBlockStaysGoneWhenTheRoomsAreShownAgain() {
		EntityInfo[] rooms = {new EntityInfo(0, "1", "CT", "S", "O", "AE1", "CT")};
		DiaryDayPanel day = new DiaryDayPanel(true, true, rooms, null);
		Hdr lunch = new Hdr();
		lunch.put("Event Type", "BLOCK");
		lunch.put("Event Comments", "Lunch");
		lunch.put("Event Start Time", "1200");
		lunch.put("Event Duration", "3600");
		day.addBgItem(lunch);
		// Deleting the block and then showing the same rooms again must not bring it back.
		day.deleteBgItem(bgItems(day.getEntity(0)).get(0));
		day.setLocationFilter(rooms);
		assertEquals(0, bgItems(day.getEntity(0)).size());
	}

	@Test
	public void aWindowEndsAfterItsLastDay() {
		DateWindow week = new DateWindow("20260601", 7);
		// A 7-day window from 1 June includes 7 June but not 8 June, so its end is exclusive.
		assertTrue(week.contains("20260607"));
		assertFalse(week.contains("20260608"));
	}

	@Test
	public void aGroupsStepsAreInMinutes() {
		// 10:00 on the window's day, in milliseconds: 600 minutes at 60000 ms each.
		long ten = new DateWindow("20260302", 1).getStart() + 600 * 60000L;
		ScheduleItem head = new ScheduleItem("1", ten, 600, new Hashtable());
		head.addLink(new ScheduleItem("2", ten + 30 * 60000L, 600, new Hashtable()));
		assertEquals(30, head.getStepMins());
		// a step put in between is the next one now
		head.insertLink(new ScheduleItem("3", ten + 10 * 60000L, 600, new Hashtable()), 1);
		assertEquals(10, head.getStepMins());
		assertEquals(20, head.getChainItem(1).getStepMins());
	}

	/**
	 * The timeout fails the test if painting a block does not return within ten seconds.
	 */
	@Test(timeout = 10000)
	public void aBlockWithoutCommentsCanBePainted() {
		DiaryBgItem block = new DiaryBgItem("", 720, 60, null);
		block.setSize(200, 240);
		// Painting goes into an off-screen image, so no display is needed.
		block.paint(new BufferedImage(200, 240, BufferedImage.TYPE_INT_ARGB).createGraphics());
	}

	private static List<DiaryBgItem> bgItems(DiaryDayForEntity room) {
		List<DiaryBgItem> items = new ArrayList<>();
		for (Component c : room.getComponents())
			if (c instanceof DiaryBgItem) items.add((DiaryBgItem) c);
		return items;
	}
}
