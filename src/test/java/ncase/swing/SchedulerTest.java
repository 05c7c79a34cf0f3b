/*
 * Drives the Scheduler against Bookings, a RIS side with an empty diary that accepts every event
 * and records each status change. The booking test links an MR order to a CT order, spaces them 5
 * minutes apart and drops the group at 9:00 today in the first room; both must come back scheduled
 * in sequence. The other tests check that a day's query result reaches the model only on the event
 * thread, and that the rooms survive a switch from a month to a single day. All Swing work runs
 * inside invokeAndWait.
 */
package ncase.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

import ncase.swing.schedule.DateWindow;
import ncase.swing.schedule.DefaultScheduleModel;
import ncase.swing.schedule.DiaryDayForEntity;
import ncase.swing.schedule.DiaryView;
import ncase.swing.schedule.ScheduleItem;
import ncase.swing.schedule.ScheduleModel;
import ncase.swing.schedule.ScheduledDataSource;
import ncase.util.DateUtil;
import ncase.util.EntityInfo;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * The room and modality scheduler: booking a pending order onto a day.
 */
public class SchedulerTest {

	/** The RIS side: an empty diary that keeps the status changes it is told of. */
	private static class Bookings implements ScheduledDataSource {
		/**
		 * Kept in the order the events arrive; the booking test reads index 0 as the CT and 1 as
		 * the MR.
		 */
		Vector changed = new Vector();
		public boolean diaryStatusEvent(ScheduleItem item) { changed.add(item); return true; }
		public boolean diaryEditEvent(ScheduleItem item) { return true; }
		public boolean diaryAddEvent(ScheduleItem item) { return true; }
		public boolean diaryGroupMove(ScheduleItem item, long start, boolean dateChange) { return true; }
		public boolean diaryGroupStatus(ScheduleItem item, String status) { return true; }
		public boolean diaryAction(String command, Hdr owner) { return true; }
		/**
		 * No items are returned, so every day starts empty.
		 */
		public ScheduleItem[] getSchedule(DateWindow range, String symbolField, String groupMode) { return new ScheduleItem[0]; }
		public Vector getBackground(DateWindow range) { return new Vector(); }
	}

	private static ScheduleItem order(String uid, String modality) {
		Hashtable values = new Hashtable();
		// A modality tag and a PENDING status; 20 * 60 matches the 20 Minutes duration value.
		values.put("[0x0008][0x0061]", modality);
		values.put("[0x0032][0x000a]", "PENDING");
		values.put("duration", "20 Minutes");
		return new ScheduleItem(uid, 0, 20 * 60, values);
	}

	/** What a shown window's validation does: lay out every container from the top. */
	private static void layOut(java.awt.Container c) {
		// Nothing is shown on screen, so layout is done by hand; getYFor and convertPoint below
		// rely on laid-out sizes.
		c.doLayout();
		for (int i = 0; i < c.getComponentCount(); i++)
			if (c.getComponent(i) instanceof java.awt.Container)
				layOut((java.awt.Container) c.getComponent(i));
	}

	private static DiaryView diaryView(Scheduler scheduler) {
		DiaryView view = null;
		// Keeps the last DiaryView child, or null if there is none.
		for (int i = 0; i < scheduler.getComponentCount(); i++)
			if (scheduler.getComponent(i) instanceof DiaryView)
				view = (DiaryView) scheduler.getComponent(i);
		return view;
	}

	@Test
	public void bookingAnOrderGroupPlacesItsProceduresOneAfterAnother() throws Exception {
		final String today = DateUtil.today();
		final Bookings ris = new Bookings();
		final Scheduler scheduler = new Scheduler();
		final ScheduleItem ct = order("1", "CT");
		ct.addLink(order("2", "MR"));
		// A 5 * 60 gap between steps: the MR starts at 9:00 + 20 + 5 = 9:25.
		ct.sequentializeGroup(5 * 60);
		final boolean[] booked = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				scheduler.setScheduleSource(ris);
				scheduler.setSize(900, 700);
				scheduler.setDateWindow(new DateWindow(today, 1));
				layOut(scheduler);
				DiaryView view = diaryView(scheduler);
				DiaryDayForEntity room = view.getViewForWindow(0).getCurrentDay().getEntity(0);
				// The room's middle at 9 * 60 = 540 minutes, converted from room coordinates into
				// the view's.
				Point nine = SwingUtilities.convertPoint(room, new Point(room.getWidth() / 2, room.getYFor(9 * 60)), view);
				booked[0] = scheduler.addProcedureGroup(ct, nine, false);
			}
		});
		assertTrue(booked[0]);
		assertEquals(2, ris.changed.size());
		ScheduleItem first = (ScheduleItem) ris.changed.get(0), second = (ScheduleItem) ris.changed.get(1);
		assertEquals(today, first.getString("[0x0008][0x0020]"));
		// 540 minutes after midnight is 9:00.
		assertEquals(9 * 60, first.getStartMinsAfterMidnight());
		assertEquals("SCHEDULED&EDITABLE", first.getString("[0x0032][0x000a]"));
		// the MR follows the CT's 20 minutes and the 5 minutes between steps
		assertEquals(9 * 60 + 25, second.getStartMinsAfterMidnight());
		assertEquals("SCHEDULED&EDITABLE", second.getString("[0x0032][0x000a]"));
		// The MR's time tag holds 09:25 in the normalized form.
		assertEquals(NCaseUI.getNormalizedTime("09:25"), second.getString("[0x0008][0x0030]"));
	}

	/** A day's query runs on its own thread; what it found reaches the diary on the event thread. */
	@Test
	public void theQueryFillsTheDiaryOnTheEventThread() throws Exception {
		final Scheduler scheduler = new Scheduler();
		final boolean[] shown = new boolean[2]; // shown at all, shown off the event thread
		// Every model made for new windows records calls to getDateWindows: shown[0] for any call,
		// shown[1] for any call made off the event thread.
		scheduler.setScheduleModel(new DefaultScheduleModel() {
			public ScheduleModel getNewWindowInstance(DateWindow[] windows) {
				return new DefaultScheduleModel(windows) {
					public DateWindow[] getDateWindows() {
						shown[1] |= !SwingUtilities.isEventDispatchThread();
						shown[0] = true;
						return super.getDateWindows();
					}
				};
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				scheduler.setScheduleSource(new Bookings());
				scheduler.setDateWindow(new DateWindow(DateUtil.today(), 1));
				scheduler.schedule();
			}
		});
		// Waits up to 100 times 50 ms, about 5 s, for the query to reach the model.
		for (int i = 0; i < 100 && !shown[0]; i++)
			Thread.sleep(50);
		assertTrue(shown[0]);
		assertFalse(shown[1]);
	}

	/** The rooms stay when the month gives way to a day, by the day view or by a date window of one day. */
	@Test
	public void theRoomsStayWhenTheMonthGivesWayToADay() throws Exception {
		final Scheduler scheduler = new Scheduler();
		final String[] room = new String[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				scheduler.setScheduleSource(new Bookings());
				scheduler.setEntities(new EntityInfo[] {new EntityInfo(0, "1", "CT Room", "S", "O", "AE1", "CT")});
				// The month of 31 days gives way to a single day, first through the day count and
				// then through a one-day date window; the room must be read the same both times.
				scheduler.setDiaryDisplayDays(31);
				scheduler.setDiaryDisplayDays(1);
				room[0] = diaryView(scheduler).getViewForWindow(0).getCurrentDay().getEntity(0).getEntityInfo().description;
				scheduler.setDiaryDisplayDays(31);
				scheduler.dateWindowUpdate(new DateWindow[] {new DateWindow(DateUtil.today(), 1)});
				room[1] = diaryView(scheduler).getViewForWindow(0).getCurrentDay().getEntity(0).getEntityInfo().description;
			}
		});
		assertEquals("CT Room", room[0]);
		assertEquals("CT Room", room[1]);
	}
}
