/*
 * Books a pending RIS order by dragging it in a real Swing diary. setUp inserts a room entity, a
 * patient and a pending CT order, all keyed by a per-run suffix, and tearDown deletes them by
 * those keys after disposing of the frame. The test builds the diary view on the event thread,
 * selects the diaries to show and waits for the order to appear. It then drags the order onto the
 * room at a time read from the room's geometry. Finally it reads the order row back to check its
 * status, date, time and target AE title.
 */
package ncase.swing.diary;

import static ncase.swing.ComponentFinder.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ncase.dicom.ServerFixture;
import ncase.forms.DiaryRoomSelector;
import ncase.query.QueryFactory;
import ncase.query.RisDiary;
import ncase.swing.diary.childrenGUI.DiaryDayForEntity;
import ncase.swing.diary.childrenGUI.DiaryItem;
import ncase.util.DateUtil;
import ncase.util.NCaseUI;

/**
 * The RIS booking diary of the explorer's diary view: a pending order dragged onto a room is
 * booked there, against the RIS database that the server's settings name.
 */
public class RisBookingTest {
	/**
	 * The current time in base 36, upper-cased, makes each run's IDs unique: 1000 ms would give
	 * RS.
	 */
	private final String key = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
	private final String pid = "DYP" + key, acc = "DYA" + key, aet = "DYAE" + key;
	private Connection db;
	private JFrame frame;

	@Before
	public void setUp() throws Exception {
		// One connection is shared by setUp, the test's final query and tearDown.
		db = ServerFixture.settingsAndDb();
		NCaseUI.setUser("booker", "secret");
		// The room is a DEVICE entity whose AE title is aet; the test later finds the room's diary
		// column by that title.
		ServerFixture.update(db, "INSERT INTO EntityTable VALUES ('DEVICE',?,'Booking Room','P-DY','DiarySite',?,'CT')", "DYE" + key, aet);
		ServerFixture.update(db, "INSERT INTO PatientLevel (PatNam,PatID,PatBirDat,PatSex,NumPatRelStu,NumPatRelSer,NumPatRelIma,InsertDate,InsertTime,"
			+ "OtherIDs,Postcode,Phones,PatAddr,OtherNames,Pregnant,Weight,Height,Confidentiality,Allergies,Alerts,State,Comments) VALUES ('BOOKED^Bea',"
			+ "?,19700101,'F',0,0,0,20260101,0,'','','','','','',0,0,'','','','','')", pid);
		// The order starts PENDING with date and time 0, target AE *, modality CT and a booked
		// duration of 1200, and belongs to the patient above through PatParent.
		ServerFixture.update(db, "INSERT INTO OrderTable (StuDat,StuTim,AccNum,StuID,StuInsUID,Referrer,RefDat,Booker,ChkDat,InsertDate,InsertTime,"
			+ "Checker,Status,PatParent,Modalities,Source,TargetAE,TargetName,ProcCode,SiteCode,Comments,bookedDuration) VALUES (0,0,?,?,"
			+ "?,'',20260101,'booker',20260101,20260101,0,'','PENDING',?,'CT','','*','','CTHEAD','','',1200)",
			acc, "S" + key, "1.2.9." + System.currentTimeMillis(), pid);
	}

	@After
	public void tearDown() throws Exception {
		// The frame is disposed of on the event thread, and the test waits for that before
		// deleting the rows the diary shows.
		if (frame != null) SwingUtilities.invokeAndWait(() -> frame.dispose());
		// db is null when setUp failed before connecting, so there are no rows to remove.
		if (db == null) return;
		ServerFixture.update(db, "DELETE FROM OrderTable WHERE AccNum=?", acc);
		ServerFixture.update(db, "DELETE FROM PatientLevel WHERE PatID=?", pid);
		ServerFixture.update(db, "DELETE FROM EntityTable WHERE AETs=?", aet);
		db.close();
	}

	private static void mouse(Component c, int id, int x, int y) {
		// dispatchEvent delivers the event synchronously to the component's listeners, with the
		// left button held down and a click count of 1.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void aPendingOrderDroppedOnARoomIsBookedThere() throws Exception {
		final RisDiary[] diary = new RisDiary[1];
		// All Swing building and lookups run on the event thread; the test thread only sleeps and
		// waits.
		SwingUtilities.invokeAndWait(() -> {
			diary[0] = new RisDiary();
			// the diary view merges the PACS query with the RIS worklist
			diary[0].addData(QueryFactory.getPacsConnection(), "Study Date", "Study Time", "Duration",
				new String[] {"Modalities", "Study Description"}, false);
			frame = new JFrame("diary");
			frame.setContentPane(diary[0]);
			frame.setSize(1200, 900);
			frame.setVisible(true);
			DiaryRoomSelector rooms = find(frame, DiaryRoomSelector.class).get(0);
			// The selector is sent mbball and then selectdiaries, after which the test expects the
			// room's diary and the pending order to show.
			rooms.actionPerformed(new ActionEvent(rooms, 0, "mbball"));
			rooms.actionPerformed(new ActionEvent(rooms, 0, "selectdiaries"));
		});
		final DiaryItem[] order = new DiaryItem[1];
		// The worklist arrives asynchronously, so the test checks up to 100 times at 100 ms for an
		// item whose accession number is this order's.
		for (int i = 0; i < 100 && order[0] == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (DiaryItem d : find(frame, DiaryItem.class))
					if (acc.equals(d.getField("Accession Number"))) order[0] = d;
			});
		}
		assertNotNull("the order is pending", order[0]);
		final int[] mins = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			DiaryDayForEntity room = null;
			for (DiaryDayForEntity e : find(frame, DiaryDayForEntity.class))
				if (aet.equals(e.getEntityInfo().aets) && e.isShowing()) room = e;
			// Takes the minute at the room's vertical middle, rounded down to five minutes, so a
			// raw 677 becomes 675.
			mins[0] = room.getMinsPastMidnightAt(room.getHeight() / 2) / 5 * 5;
			// drag the order's top left corner to that time in the room
			Point to = SwingUtilities.convertPoint(room, new Point(room.getWidth() / 2, room.getYFor(mins[0])), order[0]);
			mouse(order[0], MouseEvent.MOUSE_PRESSED, 0, 0);
			mouse(order[0], MouseEvent.MOUSE_DRAGGED, to.x, to.y);
			mouse(order[0], MouseEvent.MOUSE_RELEASED, to.x, to.y);
		});
		try (PreparedStatement s = db.prepareStatement("SELECT Status,StuDat,StuTim,TargetAE FROM OrderTable WHERE AccNum=?")) {
			s.setString(1, acc);
			ResultSet rs = s.executeQuery();
			assertTrue(rs.next());
			assertEquals("SCHEDULED&EDITABLE", rs.getString(1));
			assertEquals(DateUtil.today(), rs.getString(2));
			// StuTim holds the time as HHMMSS, so minute 675 is expected as 11 * 10000 + 15 * 100
			// = 111500.
			assertEquals(mins[0] / 60 * 10000 + mins[0] % 60 * 100, rs.getInt(3));
			assertEquals("the room's AE title", aet, rs.getString(4));
		}
	}
}
