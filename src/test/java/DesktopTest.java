/*
 * Drives the desktop's start through its root window's login. It writes a properties file into a
 * temporary folder that names MailComposer as the class to maximize and turns demo and profile
 * saving off, then starts the desktop from it. A three-character password leaves the root locked
 * with no frames. An accepted one opens one maximized MailComposer frame, and a "Launch=" command
 * adds a second. Logging in again as the same user unlocks the root without opening more.
 */
import static ncase.swing.ComponentFinder.find;
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ncase.mail.MailComposer;
import ncase.swing.PacsLogin;
import ncase.swing.RootWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop's start: the login through the RootWindow opens the main application, a launcher's
 * Launch= opens another, and a login after a lock only unlocks.
 */
public class DesktopTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shows the screen lock and then the login so a PacsLogin exists in the root, fills the first
     * text and password fields found in it, and fires its "logon" action directly instead of
     * clicking a button.
     */
    private static void logIn(RootWindow root, String user, String pw) {
        root.showScreenLock(true);
        root.showLogin(true);
        PacsLogin login = find(root, PacsLogin.class).get(0);
        find(login, JTextField.class).get(0).setText(user);
        find(login, JPasswordField.class).get(0).setText(pw);
        login.actionPerformed(new ActionEvent(login, ActionEvent.ACTION_PERFORMED, "logon"));
    }

    @Test
    public void loginAndLaunch() throws Exception {
        // Both propsUrl and frame are set before init() so that init starts from this file and
        // this frame.
        File props = tmp.newFile("desktop.txt");
        Files.write(props.toPath(), ("Desktop.maximizeClass=MailComposer\nAllowDemo=false\n"
                + "Desktop.saveProfile=false\n").getBytes());
        Desktop desktop = new Desktop();
        desktop.propsUrl = props.toURI().toURL().toString();
        desktop.frame = new JFrame();
        desktop.init();
        RootWindow root = desktop.getRootWindow();
        root.setSize(1000, 700);

        logIn(root, "alice", "abc");
        assertTrue("a password under five characters is refused", root.isLocked());
        assertEquals(0, root.getAllFrames().length);

        // A seven-character password is accepted, and the maximizeClass setting shows as the one
        // frame being a maximized MailComposer.
        logIn(root, "alice", "secret1");
        assertFalse(root.isLocked());
        JInternalFrame[] frames = root.getAllFrames();
        assertEquals(1, frames.length);
        assertTrue(frames[0].getContentPane() instanceof MailComposer);
        assertTrue(frames[0].isMaximum());

        // The launch goes through the same login listener as an action command and opens a second
        // frame beside the first.
        root.getLoginListener().actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, "Launch=MailComposer"));
        assertEquals(2, root.getAllFrames().length);

        // logIn locks the screen again first, so this is a login after a lock; both frames must
        // survive it.
        logIn(root, "alice", "secret1");
        assertFalse(root.isLocked());
        assertEquals("the same user only unlocks", 2, root.getAllFrames().length);
        desktop.destroy();
    }
}
