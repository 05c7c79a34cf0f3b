package ncase.forms;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import ncase.query.Shortcuts;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * The RIS shortcuts page as the desktop shows it: the front desk is made once and kept between
 * visits, and a patient chosen on the patient form is offered to the patient tasks.
 */
public class ShortcutsTest {
	@Before
	public void setUp() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		// The settings path is relative, so the test must run from the project root.
		new NCaseUI("file:" + new File("server/server.txt").getAbsolutePath());
		NCaseUI.setUser("clerk", "secret");
	}

	private static void go(Shortcuts page, String command) {
		page.actionPerformed(new ActionEvent(page, ActionEvent.ACTION_PERFORMED, command));
	}

	@Test
	public void theFrontDeskIsKeptBetweenVisits() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Shortcuts page = new Shortcuts();
			go(page, "frontdesk");
			Object desk = page.getViewport().getView();
			assertTrue(desk instanceof FrontDesk);
			assertTrue("the desk shows a diary", page.diaryIsVisible());
			assertEquals("of one day", 1, page.getDiaryDisplayDays());
			go(page, "addp");
			assertTrue(page.getViewport().getView() instanceof AddPatientToDBForm);
			go(page, "frontdesk");
			// Returning to the front desk must give back the very instance, not a new one.
			assertSame(desk, page.getViewport().getView());
			// A disposed desk would have no children left.
			assertTrue("not disposed on leaving", ((FrontDesk) desk).getComponentCount() > 0);
		});
	}

	@Test
	public void aPatientChosenIsOfferedToThePatientTasks() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Shortcuts page = new Shortcuts();
			go(page, "findp");
			AddPatientToDBForm form = (AddPatientToDBForm) page.getViewport().getView();
			// No patient is chosen before the form completes.
			assertNull(page.getPatientFilter());
			Hdr patient = new Hdr();
			patient.put("[0x0010][0x0020]", "P123");
			patient.put("[0x0010][0x0010]", "Smith^Ann");
			// what the form's Select sends
			form.notifyFormListeners(new FormEvent(form, FormEvent.FORM_COMPLETED, patient));
			assertSame(patient, page.getPatientFilter());
			assertEquals("back on the tasks", "Tasks...", page.getShortcutTitle());
			// a request for the patient opens with the patient
			go(page, "reqfor=P123");
			assertTrue(page.getViewport().getView() instanceof AddRequestForm);
			// cancelling the patient form clears the choice
			go(page, "findp");
			form = (AddPatientToDBForm) page.getViewport().getView();
			// A null header is what cancelling sends, and it clears the filter.
			form.notifyFormListeners(new FormEvent(form, FormEvent.FORM_COMPLETED, null));
			assertNull(page.getPatientFilter());
		});
	}
}
