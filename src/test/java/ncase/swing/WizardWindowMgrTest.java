/*
 * Tests that drive a WizardWindowMgr through its wizard windows by their titles. The first test
 * starts the manager and picks the backup action. It then steps forward from the task chooser to
 * the server window and on to the summary, checking which internal frame is visible and how many
 * frames exist. The second test runs an upgrade inside a real frame against a local address with a
 * wrong password. It checks that the failure is reported on the event thread, that the progress
 * dialog ends hidden and that the next button is enabled again.
 */
package ncase.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import ncase.ftp.ConnectDef;

import org.junit.Test;

/**
 * The upgrade/backup wizard: each task walks its own list of windows.
 */
public class WizardWindowMgrTest {

    /**
     * Returns true only when some frame has exactly this title and is visible, so a frame that is
     * kept but hidden after the wizard moves on does not count.
     */
    private static boolean showing(WizardWindowMgr mgr, String title) {
        JInternalFrame[] frames = mgr.getAllFrames();
        for (int i = 0; i < frames.length; i++)
            if (frames[i].getTitle().equals(title) && frames[i].isVisible()) return true;
        return false;
    }

    @Test
    public void theBackupTaskGoesFromTheChooserToTheServerAndBack() {
        WizardWindowMgr mgr = new WizardWindowMgr(new AdminParams());
        mgr.start();
        assertTrue(showing(mgr, "Task Chooser"));
        // The chosen action picks which list of windows the chooser leads into; for backup the
        // next window is the server connection.
        mgr.setAction("backup");

        mgr.nextWizardWindow("Task Chooser");
        assertTrue(showing(mgr, "Server Connection"));
        mgr.nextWizardWindow("Server Connection");
        assertTrue(showing(mgr, "Task Summary"));
        // Three frames means each forward step added one window: the chooser, the server
        // connection and the summary.
        assertEquals(3, mgr.getAllFrames().length);

        // the first window has nothing before it
        int frames = mgr.getAllFrames().length;
        // Asking for the window before the first one must leave the frame count unchanged, neither
        // adding a frame nor failing.
        mgr.backWizardWindow("Task Chooser");
        assertEquals(frames, mgr.getAllFrames().length);
    }

    @Test
    public void anUpgradeFailingBeforeItsProgressShowsStillClosesIt() throws Exception {
        final WizardWindowMgr mgr = new WizardWindowMgr(new AdminParams());
        mgr.setAction("upgrade");
        // One-element arrays let the anonymous window and the runnable, which can only capture
        // final locals, set flags that the test thread reads afterwards.
        final boolean[] failed = new boolean[1], returned = new boolean[1], shownOnTheEventThread = new boolean[1];
        // the connection is refused at once (or the login, where an FTP server runs on port 21);
        // the window holds the event thread until that failure has been reported, as a busy
        // desktop can
        final ServerWindow window = new ServerWindow(mgr) {
            public void processFeedback(ProcessEvent event) {
                if (event.getEventType() == ProcessEvent.ERROR) failed[0] = true;
                super.processFeedback(event);
            }
            void displayException(ProcessEvent event) {
                shownOnTheEventThread[0] = SwingUtilities.isEventDispatchThread();
                super.displayException(event);
            }
            public Point getLocationOnScreen() {
                // Polls at most 30 times at 50 ms, about 1.5 s in all, and stops as soon as the
                // error has been seen.
                for (int i = 0; i < 30 && !failed[0]; i++)
                    try { Thread.sleep(50); } catch (InterruptedException e) {}
                return super.getLocationOnScreen();
            }
        };
        final JFrame frame = new JFrame();
        frame.setContentPane(mgr);
        frame.setSize(800, 600);
        mgr.add(window);
        window.setVisible(true);
        frame.setVisible(true);
        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Runs on the event thread, as a button press would; returned is set only once
                    // upgradeTask has come back.
                    window.upgradeTask(new ConnectDef("127.0.0.1", "pacs", "wrong"));
                    returned[0] = true;
                }
            });
            // Waits at most 100 polls of 100 ms, about 10 s, for the task to return before the
            // asserts run.
            for (int i = 0; i < 100 && !returned[0]; i++)
                Thread.sleep(100);
            assertTrue(failed[0]);
            assertTrue(returned[0]);
            assertTrue(shownOnTheEventThread[0]);
            assertFalse(((JDialog) window.dialog).isVisible());
            for (JButton b : ComponentFinder.find(window, JButton.class))
                if ("nextButton".equals(b.getName())) assertTrue(b.isEnabled());
        } finally {
            // Hides the dialog and disposes the frame even when an assertion fails, so no window
            // outlives the test.
            if (window.dialog != null) ((JDialog) window.dialog).setVisible(false);
            frame.dispose();
        }
    }
}
