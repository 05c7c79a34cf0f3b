package ncase.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * The upgrade/backup wizard: each task walks its own list of windows.
 */
public class WizardWindowMgrTest {

    /**
     * Only a visible frame counts, because windows already passed stay among the manager's frames
     * after the wizard moves on.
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
        mgr.setAction("backup");

        mgr.nextWizardWindow("Task Chooser");
        assertTrue(showing(mgr, "Server Connection"));
        mgr.nextWizardWindow("Server Connection");
        assertTrue(showing(mgr, "Task Summary"));
        // Each window visited adds a frame: the chooser, the server connection and the summary
        // make three.
        assertEquals(3, mgr.getAllFrames().length);

        // the first window has nothing before it
        int frames = mgr.getAllFrames().length;
        // Going back from the first window must neither open nor close a frame.
        mgr.backWizardWindow("Task Chooser");
        assertEquals(frames, mgr.getAllFrames().length);
    }
}
