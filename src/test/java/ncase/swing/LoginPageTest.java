/*
 * Checks the screen lock's HTML login page in a RootWindow. The first test loads the server's
 * login.html as the lock background. It finds the IISLogin component that the page's embed element
 * creates, fills in a user name and password, and fires its login action. It then checks the
 * action command that reaches the window's listener. The second test checks that, once the lock
 * page is showing, a new text/html pane still gets an HTMLEditorKit.
 */
package ncase.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;

import ncase.util.NCaseUI;

import org.junit.Test;

/**
 * The screen lock shows the server's login page, and the login in its embed element logs in.
 */
public class LoginPageTest {

    /**
     * Depth-first search that checks each child before descending into it and returns the first
     * component of the given type, or null; when a match lies inside a child container, the search
     * of that subtree runs a second time to return it.
     */
    private static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            if (type.isInstance(k))
                return k;
            if (k instanceof Container && find((Container) k, type) != null)
                return find((Container) k, type);
        }
        return null;
    }

    @Test
    public void theLoginInTheServersPageLogsIn() throws Exception {
        // The property points the lock background at the server's login page as a file URI, so the
        // page is read straight from the project tree.
        NCaseUI.addProperty("login.bg.html", new File("server/login/login.html").toURI().toString());
        final List<String> heard = new ArrayList<String>();
        // The listener records every action command the window fires, so the test can see exactly
        // what the login passed on.
        RootWindow root = new RootWindow(999, new ActionListener() {
            public void actionPerformed(ActionEvent e) { heard.add(e.getActionCommand()); }
        }, false);
        root.setSize(800, 600);
        root.showScreenLock(true);
        // Layout runs after the lock is shown and before the login is shown.
        root.doLayout();
        root.showLogin(true);
        // Queuing an empty task and waiting for it makes the test thread wait until the tasks
        // already queued on the event thread have run.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } }); // the page's views add their components

        IISLogin login = (IISLogin) find(root, IISLogin.class);
        assertNotNull("the page holds <embed name=\"login\">", login);
        ((JTextField) find(login, JTextField.class)).setText("carol");
        ((JPasswordField) find(login, JPasswordField.class)).setText("secret1");
        // The action is fired directly with the command login, the same as pressing the page's
        // login button.
        login.actionPerformed(new ActionEvent(login, ActionEvent.ACTION_PERFORMED, "login"));
        // The listener must hear a single command built from the literal Login and the typed user
        // name and password, joined by equals signs.
        assertEquals("[Login=carol=secret1]", heard.toString());
    }

    @Test
    public void otherPanesStillShowHtmlOnceTheLockPageIsUp() throws Exception {
        NCaseUI.addProperty("login.bg.html", new File("server/login/login.html").toURI().toString());
        RootWindow root = new RootWindow(999, new ActionListener() {
            public void actionPerformed(ActionEvent e) { }
        }, false);
        root.setSize(800, 600);
        root.showScreenLock(true);
        // A pane made after the lock page is up must still get an HTMLEditorKit for text/html.
        JEditorPane report = new JEditorPane("text/html", "<b>Findings</b>");
        assertTrue(report.getEditorKit() instanceof HTMLEditorKit);
    }
}
