import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import ncase.notify.ScriptApplet;
import ncase.swing.NVAuthenticator;
import ncase.swing.PukkaApp;
import ncase.swing.RootWindow;
import ncase.util.NCaseUI;

/**
 * The desktop client's start: the applet that the CD and web pages load from dt.jar, and the
 * application that <code>java -jar dt.jar</code> or main() opens in a frame.
 * It loads desktop.txt, puts a RootWindow (screen lock, login and launchers) in its window and
 * opens the applications in internal frames as the RootWindow, the logins and the applications ask.
 */
public class Desktop extends JApplet implements ActionListener, ScriptApplet {

    /** The applications offered: launcher name, class, the call that starts its work, icon, label. */
    private static final String[][] APPS = {
        {"ExplorerTool", "ncase.query.ExplorerTool", "submitQueries", "explorer.gif", "Explorer"},
        {"CDTool", "ncase.query.CDTool", "submitQueries", "cd.gif", "CD"},
        {"Testcards", "ncase.query.Testcards", "loadTestcards", "testcard.gif", "Testcards"},
        {"StudySelector", "ncase.query.StudySelector", "submitQueries", "studies.gif", "Studies"},
        {"MailComposer", "ncase.mail.MailComposer", null, "email.gif", "Mail"},
    };

    /**
     * Set by main before init. Left null for the applet, whose code base then gives desktop.txt.
     */
    String propsUrl;
    /**
     * Set only when run as an application. It decides the status line, the background parameter
     * and the login dialog's parent.
     */
    JFrame frame;
    private RootWindow root;
    private String user;
    /**
     * Kept in step with frames: launch adds to both and a frame's close removes from both.
     */
    private Vector apps = new Vector();
    private Vector frames = new Vector();

    /**
     * Applet start: desktop.txt comes from the code base.
     */
    public void init() {
        if (propsUrl == null) {
            String base = getCodeBase().toString();
            // For example, a code base of ".../dt" gives ".../dt/desktop.txt".
            if (!base.endsWith("/"))
                base += "/";
            propsUrl = base+"desktop.txt";
        }
        // Must come first: every NCaseUI setting, icon and translation below is read from it.
        new NCaseUI(propsUrl);
        NCaseUI.setIconCache();

        NVAuthenticator auth = new NVAuthenticator();
        auth.setFrame(frame != null ? frame : NCaseUI.getParentFrame(this));
        auth.setAuthoriser(auth);

        root = new RootWindow(999, this,
                              NCaseUI.getBoolean("AllowDemo", false));
        // Only the applet reads page parameters, and a page parameter wins over desktop.txt.
        String bg = frame == null ? getParameter("Desktop.background") : null;
        if (bg == null)
            bg = NCaseUI.getString("Desktop.background");
        if (bg != null) {
            try {
                // Integer.decode takes decimal, "0x336699" or "#336699".
                root.setBackground(new Color(Integer.decode(bg).intValue()));
            } catch (NumberFormatException x) {
                NCaseUI.trace("Desktop", "bad background "+bg, 2);
            }
        }
        setContentPane(root);

        for (int i = 0; i < APPS.length; i++) {
            try {
                // Throwable also catches a missing class's linkage errors. An application that
                // does not load gets no launcher.
                Class.forName(APPS[i][1]);
            } catch (Throwable x) {
                continue; // not in this build: not offered
            }
            root.addLauncher(APPS[i][0], NCaseUI.getIcon(APPS[i][3]), NCaseUI.getTranslation(APPS[i][4]));
        }
    }

    public void destroy() {
        for (int i = 0; i < apps.size(); i++)
            ((PukkaApp) apps.elementAt(i)).dispose();
        apps.removeAllElements();
        if (root != null)
            root.dispose();
        if (NCaseUI.getBoolean("Desktop.saveProfile", true)) {
            try {
                NCaseUI.saveLocalProps();
            } catch (Exception x) {
                NCaseUI.trace("Desktop", "profile not saved:"+x, 2);
            }
        }
    }

    /** ScriptApplet: the notify scripts' status goes to the browser's status line. */
    public void statusUpdate(String status) {
        if (frame == null)
            showStatus(status);
    }

    public RootWindow getRootWindow() {
        return root;
    }

    /**
     * What the RootWindow, the logins and the applications send.
     */
    public void actionPerformed(ActionEvent e) {
        String ac = e.getActionCommand();
        if (ac == null)
            return;
        if (ac.startsWith("Login=")) {
            // "Login=user" or "Login=user=more": only the part before a second '=' names the user.
            String who = ac.substring(6);
            int x = who.indexOf('=');
            if (x >= 0)
                who = who.substring(0, x);
            root.showLogin(false);
            // Only a change of user (including the first login) opens Desktop.maximizeClass
            // maximized. Logging in again as the same user opens nothing.
            if (!who.equals(user)) {
                user = who;
                String main = NCaseUI.getString("Desktop.maximizeClass");
                if (main != null)
                    launch(main, true);
            }
        } else if (ac.startsWith("Launch=")) {
            launch(ac.substring(7), false);
        } else if (ac.equals("AddWindow")) {
            launch(NCaseUI.getString("Desktop.maximizeClass", APPS[0][0]), false);
        } else if (ac.equals("Tile")) {
            tile();
        }
    }

    /**
     * Open an application in a frame of its own on the desktop.
     * @param name the launcher's name (or the application's class name)
     * @param maximize fill the desktop
     * @return the frame, or null if the application isn't there
     */
    public JInternalFrame launch(String name, boolean maximize) {
        String[] app = null;
        // The launcher name matches in any case, the class name exactly. The last match wins.
        for (int i = 0; i < APPS.length; i++)
            if (APPS[i][0].equalsIgnoreCase(name) || APPS[i][1].equals(name))
                app = APPS[i];
        if (app == null)
            return null;
        final PukkaApp pa;
        try {
            // The class needs a public no-argument constructor and must be both a PukkaApp and a
            // Container.
            pa = (PukkaApp) Class.forName(app[1]).getDeclaredConstructor().newInstance();
        } catch (Throwable x) {
            NCaseUI.trace("Desktop", "launch "+name+" failed:"+x, 2);
            return null;
        }
        final JInternalFrame f = new JInternalFrame(pa.getName(), true, true, true, true);
        f.setContentPane((java.awt.Container) pa);
        // "dispose" from the application closes its own frame. Any other command goes to the
        // desktop as if sent here.
        pa.setDesktopListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("dispose".equals(e.getActionCommand()))
                    f.dispose();
                else
                    Desktop.this.actionPerformed(e);
            }
        });
        // Closing is the only way an application leaves both lists and is disposed.
        f.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameClosed(InternalFrameEvent e) {
                apps.removeElement(pa);
                frames.removeElement(f);
                pa.dispose();
            }
        });
        Dimension d = root.getSize();
        int n = frames.size();
        // Cascade, 24 px per open frame, right of the launchers at 90, at 3/4 of the desktop but
        // at least 400x300. On a 1024x768 desktop the third frame goes to 138,48 at 768x576.
        f.setBounds(90+24*n, 24*n, Math.max(400, d.width*3/4), Math.max(300, d.height*3/4));
        apps.addElement(pa);
        frames.addElement(f);
        root.add(f);
        f.setVisible(true);
        try {
            // A vetoed maximize or selection is ignored. The frame stays open.
            f.setMaximum(maximize);
            f.setSelected(true);
        } catch (PropertyVetoException x) {}
        // The start-up call takes no arguments. If it fails, it is only traced and the frame still
        // opens.
        if (app[2] != null) {
            try {
                pa.getClass().getMethod(app[2]).invoke(pa);
            } catch (Exception x) {
                NCaseUI.trace("Desktop", app[2]+" of "+name+" failed:"+x, 2);
            }
        }
        return f;
    }

    /**
     * Tile the open frames over the desktop, right of the launchers.
     */
    private void tile() {
        int n = frames.size();
        if (n == 0)
            return;
        // A near-square grid: 5 frames give 3 columns and 2 rows.
        int cols = (int) Math.ceil(Math.sqrt(n));
        int rows = (n+cols-1)/cols;
        Dimension d = root.getSize();
        // The 84 px on the left stay free for the launchers.
        int w = (d.width-84)/cols;
        int h = d.height/rows;
        for (int i = 0; i < n; i++) {
            JInternalFrame f = (JInternalFrame) frames.elementAt(i);
            try {
                // Maximized or iconified frames are first restored so the new bounds take effect.
                f.setMaximum(false);
                f.setIcon(false);
            } catch (PropertyVetoException x) {}
            f.setBounds(84+(i%cols)*w, (i/cols)*h, w, h);
        }
    }

    /**
     * Run as an application.
     * @param args the settings file or URL (default desktop.txt in the working folder)
     */
    public static void main(String[] args) {
        String props = args.length > 0 ? args[0] : "desktop.txt";
        // Without ":/" the argument is a file path and is made an absolute file: URL.
        if (props.indexOf(":/") < 0)
            props = "file:"+new File(props).getAbsolutePath();
        final Desktop desktop = new Desktop();
        desktop.propsUrl = props;
        // The frame must exist before init, which treats a frame as application mode.
        desktop.frame = new JFrame("Desktop");
        desktop.init();
        desktop.frame.setTitle("Desktop "+NCaseUI.getVersion());
        desktop.frame.setContentPane(desktop);
        desktop.frame.setSize(1024, 768);
        // Closing is left to the listener so destroy saves the profile before the exit.
        desktop.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        desktop.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                desktop.destroy();
                System.exit(0);
            }
        });
        desktop.frame.setVisible(true);
    }
}
