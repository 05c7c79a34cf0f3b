package ncase.swing;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import ncase.dicom.DicomPDU;
import ncase.dicom.DicomServiceManager;
import ncase.net.SSLSocketMaker;
import ncase.tree.Thumbnail;
import ncase.util.AlertService;
import ncase.util.DialogGenerator;
import ncase.util.DicomURL;
import ncase.util.EmbeddedAuthoriser;
import ncase.util.Hdr;
import ncase.util.LdapAuthenticator;
import ncase.util.LocaleListener;
import ncase.util.MemoryInputStream;
import ncase.util.MenuGenerator;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.NTAuthenticator;
import ncase.util.PAM;
import ncase.util.PropsManager;

/**
 * A RootWindow is the JDesktopPane at the root of the UI.
 * It hosts the desktop launchers, alerts, tips, the ScreenLock and the LoginWindow,
 * and validates users against DICOM, LDAP and NT authorities.
 */
public class RootWindow extends JDesktopPane implements MouseListener, ActionListener, MouseMotionListener,
        AlertService, TipDisplayer, LocaleListener, PAM, PropsManager {
    private int maxWindows;
    private Vector icons;
    private boolean hasBeenPainted;
    private boolean hasBeenLocked;
    private ScreenLock lock;
    private ActionListener ears;
    private Timer lockTimer;
    private long screenTimeout;
    private long screenTime;
    private LoginWindow loginWindow;
    private boolean allowDemoMode;
    private EmbeddedAuthoriser externalAuth;
    private boolean embedded;
    private JComponent currentTip;
    private long tipStarted;
    private UserPropsSaver propsSaver = null;


    /**
     * Create a RootWindow with no ActionListener, and a limit of 999 Child Windows.
     */
    public RootWindow() {
        init(999, null, false);
    }

    /**
     * Create a RootWindow with maximum limit on Child Windows and a Listener for all Child Events.
     * The Listener will receive all input events from UI actions like Menu Selections, Clicks, etc.
     * @param maxWindows The maximum number of Child Windows allowed at any one time.
     * @param ears The ActionListener to use for all UI events - this is used as the Login Listener.
     */
    public RootWindow(int maxWindows, ActionListener ears, boolean allowDemoMode) {
        init(maxWindows, ears, allowDemoMode);
    }

    /**
     * Initialize the RootWindow and start the screen lock timer.
     * @param maxWindows The maximum number of Child Windows allowed at any one time.
     * @param ears The ActionListener to use for all UI events - this is used as the Login Listener.
     */
    public void init(int maxWindows, ActionListener ears, boolean allowDemoMode) {
        this.allowDemoMode = allowDemoMode;
        this.ears = ears;
        this.maxWindows = maxWindows;
        icons = new Vector();
        // The setting is in seconds and stored in milliseconds; the default 180 gives 180000 ms.
        screenTimeout = NCaseUI.getInteger("Desktop.timeout", 180); // 3 minutes is the default
        screenTimeout *= 1000;

        // listen to our own mouse events
        addMouseListener(this);
        addMouseMotionListener(this);

        // Setup Screen Lock management
        lockTimer = new Timer(1000, this);
        lockTimer.setRepeats(true);
        lockTimer.setCoalesce(true);
        // After the first 10 seconds the timer fires every second. setCoalesce merges ticks that
        // back up while the event thread is busy.
        lockTimer.setInitialDelay(10000); // wait 10 seconds before starting to test for timeout-locking the screen
        lockTimer.start();
    }

    public ActionListener getLoginListener() {
        return ears;
    }

    public void setAuthorizer(EmbeddedAuthoriser externalAuth) {
        this.externalAuth = externalAuth;
        if (loginWindow != null)
            loginWindow.setAuthorizer(externalAuth);
    }

    public void setLockTimeout(int timeout) {
        if (embedded)
            return;
        // Embedded mode ignores this call so the -1 set by setLogin keeps locking off. Setting a
        // timeout also restarts the idle clock, so a shorter value cannot lock the screen at once.
        screenTimeout = timeout*1000;
        screenTime = System.currentTimeMillis();
    }

    /**
     * Add a DesktopIcon to the left side of the screen.
     * @param name The name of the entity being launched
     * @param icon The Icon to use on the button.
     * @param label The String of the button Label.
     */
    public void addLauncher(String name, Icon icon, String label) {
        DesktopIcon me = new DesktopIcon(this, label, icon);
        me.setForeground(Color.white);
        me.addActionListener(ears);
        me.addSelectionListener(this);
        me.setActionCommand("Launch="+name);
        // Launchers stack down the left edge 88 px apart, in a 74x84 cell with a 4 px gap. For
        // example, the third launcher lands at y = 4 + 2*88 = 180.
        int y = 4 + icons.size()*88;
        int x = 4;
        add(me);
        me.setBounds(x, y, 74, 84);
        icons.addElement(me);
    }

    /**
     * Remain aprised of our bounds; should we resize, scale children proportionally.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Zero or negative sizes are ignored, so a window being created or minimised cannot set
        // the reference size or scale frames down to nothing.
        if ((width > 0) && (height > 0)) {
            if (deskSize == null)
                deskSize = new Dimension(width, height); // remember the first valid size
            else if ((width != deskSize.width) || (height != deskSize.height)) {
                // Ratios are taken against the size from before this call and then the reference
                // is updated. The scaling therefore compounds step by step; for example, going
                // from 800 to 1000 wide gives w = 1.25, and a frame at x=80 moves to 100.
                double w = ((double) width/deskSize.width);
                double h = ((double) height/deskSize.height);
                deskSize.width = width;
                deskSize.height = height;
                JInternalFrame[] frames = getAllFrames();
                if (frames == null)
                    return;
                for (int f = 0; f < frames.length; f++) {
                    JInternalFrame frame = frames[f];
                    Rectangle r = frame.getBounds();
                    // The compound assignments truncate back to int, so repeated resizes can drift
                    // frames by a pixel each time.
                    r.x *= w;
                    r.y *= h;
                    r.width *= w;
                    r.height *= h;
                    frame.setBounds(r);
                }
            }
        }
    }
    private Dimension deskSize;

    public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            showRootMenu(e);
        }
    }
    public void mouseClicked(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mouseMoved(MouseEvent e) {}
    public void mouseDragged(MouseEvent e) {}

    /**
     * Record that the desktop is in use on every mouse motion.
     * NCaseUI.notDead is looked for by the timer and determines if the screen lock will be enforced.
     */
    public void processMouseMotionEvent(MouseEvent me) {
        setInUse();
        super.processMouseMotionEvent(me);
    }

    /**
     * Mark the application as in use in NCaseUI.
     */
    protected void setInUse() {
        NCaseUI.notDead = true;
    }

    /**
     * If we have just started, show the ScreenLock;
     * If we are DesktopIcon's and we have just been selected, "unselect" the previous ones.
     * Otherwise, Test NCaseUI.notDead for timeout:<br>
     * If we haven't timed-out, just reset our clock.<br>
     * If we have timed out, bring up the ScreenLock<br>
     */
    public void actionPerformed(ActionEvent e) {
        // The first tick from either timer (the lock timer after 10 seconds, or the paint timer
        // after 3) shows the ScreenLock once and does nothing else. setLogin sets hasBeenLocked
        // beforehand to skip this.
        if (!hasBeenLocked) {
            hasBeenLocked = true;
            showScreenLock(true);
            return;
        }
        // DesktopIcon sends "select" events here through addSelectionListener. Every other icon is
        // cleared, so at most one stays selected.
        if (e.getSource() instanceof DesktopIcon) {
            // select me, deselect others
            for (int i = 0; i < icons.size(); i++) {
                Object o = icons.elementAt(i);
                if (o != e.getSource())
                    ((DesktopIcon) o).setSelected(false);
            }
        } else { // default NCaseUI activity check
            long now = System.currentTimeMillis();
            // Tips are removed once they have been up for more than 5 whole seconds. Because of
            // the integer division, 5999 ms still counts as 5.
            if (currentTip != null) {
                long elapsed = (now-tipStarted)/1000L;
                if (elapsed > 5) // 5 seconds
                    hideTip();
            }

            // A timeout of 0 or less turns off auto-locking. setLogin uses -1 for embedded use.
            if (screenTimeout > 0) {
                // notDead is a flag that mouse motion sets and this tick clears. If any motion
                // happened since the last tick, the idle clock restarts. Otherwise the idle time
                // is measured from the last restart. For example, with the default 180 s timeout,
                // the lock appears on the first tick at least 180000 ms after the last seen
                // motion.
                if (NCaseUI.notDead) {
                    NCaseUI.notDead = false;
                    screenTime = System.currentTimeMillis();
                } else {
                    // The lock is not re-shown while it is already on screen, which would add it
                    // again and collapse popups again.
                    if (isLocked())
                        return;
                    if (now >= screenTime+screenTimeout)
                        showScreenLock(true);
                }
            }
        }
    }

    /**
     * <b>isLocked</b>() determines if the ScreenLock object is created AND Showing.
     * @return boolean - if true, then the RootWindow is locked.
     */
    public boolean isLocked() {
        return ((lock != null) && (lock.getParent() != null));
    }

    /**
     * <b>showScreenLock</b>() shows or removes the ScreenLock.<br>
     * It allocates the new ScreenLock if it hasn't already been created.<br>
     * When showing, it collapses all menus and dialogs.<br>
     * @param b boolean - to show the ScreenLock, or to remove it once locked.
     */
    public void showScreenLock(boolean b) {
        if (b) {
            if (lock == null)
                lock = new ScreenLock(this, this, allowDemoMode);
            // Layer 301 puts the lock above the wizard, alerts and tips (300) and below the
            // LoginWindow (500), so the login can be shown over the lock.
            putLayer(lock, 301);
            add(lock, 0);
            Dimension deskSize = getSize();
            lock.setBounds(0, 0, deskSize.width, deskSize.height);
            lock.doLayout();
            // Open menus and dialogs are collapsed so nothing stays usable over the lock.
            collapsePopups(this);
        } else {
            // Unlocking restarts the idle clock and marks the desktop as in use, so the next tick
            // cannot lock again straight away.
            screenTime = System.currentTimeMillis();
            NCaseUI.notDead = true;
            if (this.lock != null) {
                remove(lock);
                repaint();
            }
        }
    }

    /**
     * Create a Wizard instance centered on the Desktop.
     */
    public void showWizard() {
        Wizard w = new Wizard(this);
        putLayer(w, 300);
        add(w, 0);
        repaint();
    }

    /**
     * Find and return the Wizard Object, if there is one.
     * @return Wizard The on-screen wizard object.
     */
    private Wizard getWizard() {
        // getComponent throws once the index passes the last child. That exception ends the scan,
        // and null means no Wizard is present.
        int i = 0;
        try {
            while (true) {
                Component cmp = getComponent(i++);
                if (cmp instanceof Wizard)
                    return (Wizard) cmp; // return the Wizard
            }
        } catch (Exception x) {
            return null; // not found...
        }
    }

    public void fixLogin() {
        if (loginWindow != null)
            loginWindow.setFixedAccount();
    }

    public void setLogin(String user, String pass) {
        embedded = true;
        // Embedded mode sets hasBeenLocked so the first timer tick does not show the lock. It then
        // takes down any lock, turns timeout locking off, and starts from local properties;
        // failures while reading them are ignored.
        hasBeenLocked = true; // skip the initial screen lock
        if (loginWindow != null)
            loginWindow.setLogin(user, pass);
        showScreenLock(false);
        screenTimeout = -1; // disable timeout for embedded Application
        NCaseUI.setUser(user, pass);
        try {
            NCaseUI.readLocalProps(); // start with local properties
        } catch (Exception x) {}
    }
    public void showLogin(boolean yesno) {
        showLogin(yesno, true);
    }
    /**
     * <b>showLogin</b>() puts a LoginWindow on the Screen, even if the ScreenLock is visible.<br>
     * It finds the current login, or creates one if it needs to be created.
     */
    public void showLogin(boolean yesno, boolean doReset) {
        LoginWindow l = getLogin();
        if (yesno) {
            if (l != null) {
                // When the lock shows an HTML page, the login is embedded in that page and is not
                // added as a separate centred child. Without a lock it is added as a child.
                if (((lock == null) || !lock.isHtmlBackground())&&(((JComponent) l).getParent() == null)) {
                    putLayer((JComponent) l, 500);
                    add((JComponent) l, 0);
                }
            } else {
                if (loginWindow == null) {
                    // With an HTML lock page, the login comes from the page's embed element; it
                    // may be null if the page has none or has not built its views yet.
                    if ((lock != null) && lock.isHtmlBackground()) {
                        loginWindow = lock.getHtmlLoginWindow();
                    } else {
                        PacsLogin login = new PacsLogin(this, ears, allowDemoMode);
                        if (externalAuth != null)
                            login.setAuthorizer(externalAuth);
                        loginWindow = login;
                        putLayer((JComponent) loginWindow, 500);
                        add((JComponent) loginWindow, 0);
                        // The new login is laid out, and so centred, straight away instead of
                        // waiting for the next validation.
                        doLayout(); // force re-layout and Painting
                    }
                } else if ((lock == null) || !lock.isHtmlBackground()) {
                    if (((JComponent) loginWindow).getParent() == null) {
                        putLayer((JComponent) loginWindow, 500);
                        add((JComponent) loginWindow, 0);
                    }
                    else if (doReset)
                        loginWindow.resetLogin();
                }
            }
        } else {
            // Only a login that is a direct child is removed; a login embedded in the HTML page
            // stays in place. The lock is removed either way.
            if ((l != null) && (((JComponent) l).getParent() == this))
                remove((JComponent) l);
            showScreenLock(false); // take the lock down too
        }
    }
    /**
     * <b>getLogin</b>() returns either the currently created LoginWindow, or null.
     * @return LoginWindow - the LoginWindow that is a direct child of this RootWindow
     */
    protected LoginWindow getLogin() {
        int i = 0;
        try {
            while (true) {
                Component cmp = getComponent(i++);
                if (cmp instanceof LoginWindow)
                    return (LoginWindow) cmp;
            }
        } catch (Exception x) {
            return null;
        }
    }
    public void doLayout() {
        super.doLayout();
        Dimension us = getSize();
        // The lock is resized to fill the desktop; the wizard and a directly added login are
        // centred on it at their preferred sizes. For example, a 300x200 login on a 1024x768
        // desktop sits at 362,284.
        if ((lock != null) && (lock.isVisible())) {
            lock.setBounds(0, 0, us.width, us.height);
            lock.doLayout();
        }
        Wizard w = getWizard();
        if (w != null) {
            Dimension mini = w.getPreferredSize();
            w.setBounds((us.width-mini.width)/2, (us.height-mini.height)/2, mini.width, mini.height);
        }
        layoutAllAlerts();
        LoginWindow lw = getLogin();
        if (lw != null) {
            if (((JComponent) lw).getParent() == this) { // We are the Centered LoginWindow
                Dimension mini = ((JComponent) lw).getPreferredSize();
                ((JComponent) lw).setBounds((us.width-mini.width)/2,
                        (us.height-mini.height)/2,
                        mini.width, mini.height);
            }
        }
    }

    /**
     * On the first paint, start a timer whose first tick shows the ScreenLock.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (!hasBeenPainted) {
            hasBeenPainted = true;
            // The timer's first tick goes to actionPerformed, where hasBeenLocked brings up the
            // initial lock. Later ticks act as extra idle checks. The timer is not kept and
            // repeats by default.
            Timer alertTO = new Timer(3000, this);
            alertTO.setInitialDelay(3000);
            alertTO.start();
        }
    }

    /**
     * Find and return an AlertPopup for the given Component.
     * @param cmp The component against which to find an AlertPopup
     * @return AlertPopup The found popup.
     */
    private AlertPopup findAlert(Component cmp) {
        int i = 0;
        try {
            while (true) {
                Component kid = getComponent(i++);
                if (kid instanceof AlertPopup) {
                    AlertPopup p = (AlertPopup) kid;
                    if (p.getSrc() == cmp)
                        return p;
                }
            }
        } catch (Exception x) {
            return null;
        }
    }
    /**
     * Return an AlertPopup for the given Component.
     * If one is not found, it is allocated.
     * @param cmp The component against which to find an AlertPopup
     * @return AlertPopup The found or allocated popup.
     */
    private AlertPopup getAlert(Component cmp) {
        AlertPopup p = findAlert(cmp);
        if (p == null) {
            p = new AlertPopup(cmp, "");
            putLayer(p, 300);
            add(p);
        }
        // The popup follows the visibility of its source component, so an alert for a hidden
        // component is not shown.
        p.setVisible(cmp.isVisible()); // shut me off if we shut him off
        setAlertBounds(p);
        return p;
    }
    /**
     * Determine the correct bounds for an AlertPopup and adust its bounds accordingly.
     * @param p The AlertPopup to set bounds for.
     */
    private void setAlertBounds(AlertPopup p) {
        Rectangle r = getRootBounds(p.getSrc());
        Dimension size = p.getPreferredSize();
        // The popup is centred over the source's rectangle in desktop coordinates, as found by
        // getRootBounds.
        p.setBounds(r.x+(r.width-size.width)/2, r.y+(r.height-size.height)/2, size.width, size.height);
    }
    /**
     * Layout all existing AlertPopup's.
     */
    private void layoutAllAlerts() {
        int i = 0;
        try {
            while (true) {
                Component cmp = getComponent(i++);
                if (cmp instanceof AlertPopup)
                    setAlertBounds((AlertPopup) cmp); // and reset its position over the parent
            }
        } catch (Exception x) {
            // must be at the end of the list...
        }
    }

    /**
     * @see AlertService#setAlertPercent(Component, String, int)
     */
    public void setAlertPercent(Component src, String msg, int value) {
        AlertPopup p = getAlert(src);
        // The percentage is both appended to the text and passed as the value; for example,
        // "Loading" with 40 shows "Loading 40%".
        p.setValue(msg+" "+value+"%", value);
    }
    /**
     * @see AlertService#setAlertMessage(Component, String)
     */
    public void setAlertMessage(Component src, String msg) {
        AlertPopup p = getAlert(src);
        p.setValue(msg);
    }
    /**
     * @see AlertService#alertDone(Component)
     */
    public void alertDone(Component src) {
        // findAlert is used here, not getAlert, so finishing an alert that was never shown does
        // not create one.
        AlertPopup p = findAlert(src);
        if (p != null) {
            remove(p);
            repaint(p.getBounds()); // a removed child leaves its pixels until its area is repainted
        }
    }
    /**
     * Find the highest containing parent of the given component and that's what the alert must cover.
     * @param cmp The child component against which to determine bounds.
     */
    private Rectangle getRootBounds(Component cmp) {
        Rectangle r = cmp.getBounds();
        Component parent;

        // The walk climbs to the child of this desktop. Each valid rectangle is shifted by every
        // ancestor's location to reach desktop coordinates. A zero-size rectangle is replaced by
        // the parent's bounds, so an alert for a component not yet laid out covers its container
        // instead.
        while (((parent = cmp.getParent()) != null) && (parent != this)) {
            cmp = parent;
            if ((r.width > 0) && (r.height > 0)) { // we have valid bounds
                Point pos = cmp.getLocation();
                r.x += pos.x; // Offset each bounds via its parent, until you reach the root
                r.y += pos.y;
            } else
                r = cmp.getBounds(); // get me bounds
        }
        return r;
    }

    /**
     * Show the menu when the user right-clicks on the root
     * Can choose from Opening a new Window, or Tiling all Windows.
     * @param e The MouseEvent that dropped the menu.
     */
    private void showRootMenu(MouseEvent e) {
        int children = getComponentCount();
        if ((children <= 1) && (children >= maxWindows))
            return;
        JPopupMenu jpm = new JPopupMenu();
        Thumbnail elem;
        JMenuItem kid;
        Dimension iconSize = new Dimension(24, 24);

        if (children > 1) {
            // Here's a tile
            elem = new Thumbnail(NCaseUI.getIcon("addarea.gif"));
            elem.setPreferredSize(iconSize);
            kid = new JMenuItem(NCaseUI.getTranslation("Tile"), elem);
            kid.addActionListener(ears);
            kid.setActionCommand("Tile");
            jpm.add(kid);
        }

        if (children < maxWindows) {
            // Here's a new window
            elem = new Thumbnail(NCaseUI.getIcon("newWindow.gif"));
            elem.setPreferredSize(iconSize);
            kid = new JMenuItem(NCaseUI.getTranslation("New Window"), elem);
            kid.addActionListener(ears);
            kid.setActionCommand("AddWindow");
            jpm.add(kid);
        }

        jpm.show(this, e.getX(), e.getY());
    }

    /**
     * Collapse all current Menus and Dialogs.
     * The given component and all its descendants are checked; every MenuGenerator
     * and DialogGenerator found is collapsed.
     */
    public void collapsePopups(Component cmp) {
        // This runs recursively over the whole tree below cmp, so every nested generator is
        // collapsed, not only direct children.
        if (cmp instanceof MenuGenerator)
            ((MenuGenerator) cmp).collapseMenu();

        if (cmp instanceof DialogGenerator)
            ((DialogGenerator) cmp).collapseDialog();

        if (cmp instanceof Container) {
            int kids = ((Container) cmp).getComponentCount();
            for (int k = 0; k < kids; k++)
                collapsePopups(((Container) cmp).getComponent(k));
        }
    }

    public boolean isValidDicomUser(String jef, String user, String pass) {
        String host;
        int port;
        String local, remote;
        boolean useSSL;

        // "dicom" and "sdicom" use the configured server host with fixed AE titles; "sdicom" adds
        // SSL. Any other value must parse as a DicomURL; otherwise validation fails without a
        // message.
        if (("dicom").equalsIgnoreCase(jef) || ("sdicom").equalsIgnoreCase(jef)) {
            host = NCaseUI.getServerHost();
            port = 104;
            local = "PJ_SCP";
            remote = "PJ_SCU";
            useSSL = ("sdicom".equalsIgnoreCase(jef));
        } else {
            try {
                DicomURL url = new DicomURL(jef);
                host = url.getServer();
                port = url.getPort();
                local = url.getCalledAE();
                remote = url.getCallingAE();
                useSSL = url.isOverSSL();
            } catch (Exception x) { //system problem
                return false;
            }
        }

        Socket socket = null;
        DicomServiceManager dicom = null;
        Vector msgs = null;
        try {
            if (useSSL) {
                socket = SSLSocketMaker.createSocket(host, port);
                ((SSLSocket)socket).setUseClientMode(true);
                try {
                    ((SSLSocket)socket).startHandshake();
                } catch (Exception x) {
                    try {
                        socket.close();
                    } catch (Exception y) { }

                    // Only certificate-path failures offer to save the server's certificate; the
                    // handshake is then retried once on a new socket. Any other handshake failure,
                    // or a refused certificate, reaches the outer catch and the login is rejected.
                    if ((x.toString().indexOf("SunCertPathBuilderException") >= 0) ||
                            (x.toString().indexOf("CertPathValidatorException") >= 0)) {
                        AddCertDialog aCert = new AddCertDialog(NCaseUI.getParentFrame(this),
                                NCaseUI.getTranslation("Untrusted Certificate"), host, port);
                        aCert.show();
                        if (aCert.getSavedCert()) {
                            socket = SSLSocketMaker.createSocket(host, port);
                            ((SSLSocket)socket).setUseClientMode(true);
                            ((SSLSocket)socket).startHandshake();
                        } else {
                            throw x;
                        }
                    } else
                        throw x;
                }
            } else {
                socket = new Socket(host, port);
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            dicom = new DicomServiceManager(socket, false);
            DicomPDU pdu = new DicomPDU(1, remote, local);
            pdu.setDigestMode(true);
            pdu.setAbstractSyntax("1.2.826.0.1.3680043.2.526.5.1.4.1");
            // When associate returns true, the association was refused, and the login fails.
            if (dicom.associate(pdu)) {
                try {
                    dicom.close();
                } catch (Exception x) { } // don't care
                NCaseUI.trace("RootWindow", "validate user "+user+" Failed: Validator Association Refused", 2);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return false;
            }
            String serverversion = dicom.getServiceProvider();
            // User settings are queried only from a DEX server numbered 438 or higher. Older
            // servers return no messages, so validation then fails as "No results".
            if (serverversion.startsWith("DEX") &&
                    (Integer.parseInt(serverversion.substring(3)) >= 438)) {
                dicom.queryUserConfig(user, pass.toCharArray());
                msgs = dicom.readServiceObject();
            }
            dicom.release();
            try {
                dicom.close();
            } catch (Exception x) { } // don't care
        } catch (Exception x) { //system problem
            NCaseUI.trace("RootWindow", "validate user "+user+"@"+
                    "["+host+":"+port+"]: "+x, 2);
        }
        dicom = null;
        socket = null;

        // Success requires a first reply that carries the properties element. Network errors fall
        // through to here with msgs still null.
        if ((msgs == null) || (msgs.size() < 1)) {
            NCaseUI.trace("RootWindow", "validate user "+user+
                    " Failed: No results returned for this user", 2); // check Username, no Results
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return false;
        }

        MessageItem result = (MessageItem) msgs.elementAt(0);
        byte[] val = result.getValue("[0x0009][0x1003]"); // Properties Sent
        if (val == null) {
            NCaseUI.trace("RootWindow", "validate user "+user+
                    " Failed: No settings for this user", 2);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return false;
        }
        Hdr profile = null;
        try {
            profile = new Hdr();
            // The raw bytes are loaded through Hdr so that entries spanning several lines survive.
            profile.load(new MemoryInputStream(val)); // load the raw input steam for multi-line entries
        } catch (Exception x) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return false;
        }

        // The server profile replaces the current properties before the filter keys are read out
        // of it.
        NCaseUI.replaceProps(profile);
        try {
            Enumeration eachKey = profile.keys();
            Enumeration eachElem = profile.elements();
            Hdr header = new Hdr();
            while (eachKey.hasMoreElements()) {
                String key = (String) eachKey.nextElement();
                String elem = (String) eachElem.nextElement();
                // Filter keys match either the plain name or a DicomUser[user]. prefix, ignoring
                // case. If both forms are present, the one enumerated later wins.
                if (("referrers".equalsIgnoreCase(key)) ||
                        (("DicomUser["+user+"].referrers").equalsIgnoreCase(key))) {
                    header.put("[0x0008][0x0090]", elem);
                } else if (("modality".equalsIgnoreCase(key)) ||
                        (("DicomUser["+user+"].modality").equalsIgnoreCase(key))) {
                    header.put("[0x0008][0x0060]", elem);
                } else if (("aes".equalsIgnoreCase(key)) ||
                        (("DicomUser["+user+"].aes").equalsIgnoreCase(key))) {
                    header.put("[0x0000][0x0600]", elem);
                } else if (("study date".equalsIgnoreCase(key)) ||
                        (("DicomUser["+user+"].study date").equalsIgnoreCase(key))) {
                    header.put("[0x0008][0x0020]", elem);
                }
            }
            // An empty header clears any filter left over from an earlier user.
            if (header.size() > 0)
                NCaseUI.setUserFilter(header);
            else
                NCaseUI.setUserFilter(null);
        } catch (Exception x) { }
        // By default this window becomes the PropsManager, so later saveUserProps calls write back
        // to the same validator.
        if (NCaseUI.getBoolean("Login.validator.isPropsManager", true))
            NCaseUI.setPropsManager(this);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return true;
    }

    public boolean isValidLDAPUser(String jef, String user, String pass) {
        String host = "";
        String domain = "";
        String auth = "";

        // expected form: ldap://host:port/domain/group
        try {
            int slashes = jef.indexOf("/", 7);//skip past LDAP://
            int slashes2 = jef.indexOf("/", slashes+1);//skip past host:port/
            domain = jef.substring(slashes+1, slashes2);
            auth = jef.substring(slashes2+1);
            host = jef.substring(0, slashes);
            if (LdapAuthenticator.isValidUser(host, domain, user, pass, auth))
                return true;
            System.out.println("Check Active Directory failed for "+user+" in domain ("+domain+") & group ("+auth+") reason: "+
                               LdapAuthenticator.getErrString());
        } catch (Exception x) {
            System.out.println("Check Active Directory failed for "+user+" in domain ("+domain+") & group ("+auth+") Exception: "+x);
        }
        return false;
    }

    public boolean isValidNTUser(String jef, String user, String pass) {
        String remote;
        String domain = "WORKGROUP";
        String group = "";
        String local = "";

        // expected form: ntauth://host[/domain[/group[/local]]], or just "ntauth" for the server host
        if ("ntauth".equalsIgnoreCase(jef)) {
            remote = NCaseUI.getServerHost();
        } else {
            try {
                remote = jef.substring(9);
                int slash = remote.indexOf("/");
                if (slash > 0) {
                    domain = remote.substring(slash+1);
                    remote = remote.substring(0, slash);
                    int next = domain.indexOf("/");
                    if (next > 0) {
                        group = domain.substring(next+1);
                        domain = domain.substring(0, next);
                        next = group.indexOf("/");
                        if (next > 0) {
                            local = group.substring(next+1);
                            group = group.substring(0, next);
                        }
                    }
                }
            } catch (Exception x) {
                NCaseUI.trace("RootWindow", "isValidNTUser - invalid URL("+jef+"):"+x, 2);
                return false;
            }
        }

        // $SERVER stands for the configured server host
        if ("$SERVER".equals(remote))
            remote = NCaseUI.getServerHost();

        try {
            // Exceptions from the authenticator count as a failed login and are not logged.
            if (NTAuthenticator.isValidUser(domain, user, pass, remote, group, local))
                return true;
            else
                NCaseUI.trace("RootWindow", "isValidNTUser - invalid ("+user+"@"+jef+"):"+NTAuthenticator.getErrString(), 3);
        } catch (Exception x) {
        }
        return false;
    }

    public void showTip(JComponent tip, Container src, int x, int y) {
        hideTip();
        currentTip = tip;
        putLayer(currentTip, 300);
        // The tip opens away from the nearest edges. Past the desktop's centre line it is moved
        // left or up by its own size. This relies on the tip already having a size, since only its
        // location is set.
        Point pos = SwingUtilities.convertPoint(src, new Point(x, y), this);

        Dimension desk = getSize();
        Dimension me = currentTip.getSize(); // figure out where I'm going
        if (pos.x > desk.width/2)
            pos.x -= me.width;
        if (pos.y > desk.height/2)
            pos.y -= me.height;
        currentTip.setLocation(pos);
        add(currentTip);
        tipStarted = System.currentTimeMillis();
    }

    public void hideTip() {
        if (currentTip != null) {
            Rectangle r = currentTip.getBounds();
            RepaintManager rpm = RepaintManager.currentManager(this);
            remove(currentTip);
            // mark the tip's old area dirty so it is repainted after removal
            rpm.addDirtyRegion(this, r.x, r.y, r.width, r.height);
            currentTip = null;
            repaint();
        }
    }

    /** @see LocaleListener#updateUILocale(). */
    public void updateUILocale() {
        LoginWindow lw = getLogin();
        if (lw != null)
            lw.updateUILocale();
    }

    /** @see PropsManager#saveUserProps(java.util.Properties) */
    public void saveUserProps(Properties props) throws IOException {
        // The first save creates and starts the saver thread. Later saves only hand over the
        // newest props, which the thread picks up on its next wake.
        if (propsSaver == null) {
            propsSaver = new UserPropsSaver(this, NCaseUI.getString("login.validator"), props);
            propsSaver.start();
        } else {
            propsSaver.saveRequired(props);
        }
    }

    public void dispose() {
        // Closing lets the saver flush any pending props before its thread ends.
        if (propsSaver != null) {
            propsSaver.close();
            propsSaver = null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // DesktopIcon class
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * DesktopIcon is a simple JComponent that displays an Icon and a Label.
     * Usually only used by the RootWindow, one can construct a DesktopIcon with an Icon,
     * and a Label to display.
     */
    private static class DesktopIcon extends JComponent implements MouseListener, MouseMotionListener {
        private String label;
        private String command;
        private Icon icon;
        private ActionListener listener;
        private ActionListener select;
        private boolean selected;
        private final RootWindow rootWindow;

        /**
         * Construct a DesktopIcon with an icon and a label; display both centered on the Object
         * when painted.
         * @param label - The String of the Label to use.
         * @param i - The Icon to display
         */
        public DesktopIcon(RootWindow rootWindow, String label, Icon i) {
            super();
            this.rootWindow = rootWindow;
            this.label = label;
            this.icon = i;
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        /**
         * Managed Paint method to paint the DesktopIcon.
         * Paint the Icon in the upper portion of this component's bounds, and centers the Label
         * just beneath the Icon image.
         * @param g - The Graphics object used to render this component.
         */
        public void paint(Graphics g) {
            Dimension size = getSize();
            int iconh = icon.getIconHeight();
            int iconw = icon.getIconWidth();
            if ((iconh > 0) && (iconw > 0))
                icon.paintIcon(this, g, (size.width-icon.getIconWidth())/2, 0);

            g.setColor(getForeground());
            FontMetrics fm = getFontMetrics(g.getFont());
            // Without an icon height, the label starts at y=68. A newline that is not at position
            // 0 splits the label into two centred lines, the second placed 4 px tighter than the
            // font height.
            int y = 68;
            if (iconh > 0)
                y = iconh+4;
            String toPaint = label;
            int cr = label.indexOf("\n");
            if (cr > 0) { // this label exists in 2 pieces
                String half = label.substring(0, cr);
                int width = fm.stringWidth(half);
                g.drawString(half, (size.width-width)/2, y);
                y += fm.getHeight()-4; // next line, a few pixels closer
                toPaint = label.substring(cr+1); // this one paints below it
            }
            int width = fm.stringWidth(toPaint);
            g.drawString(toPaint, (size.width-width)/2, y);

            // The border is drawn in the foreground colour when selected and in the background
            // colour otherwise, so unselecting erases it.
            if (!selected)
                g.setColor(getBackground());
            g.drawLine(0, 0, size.width-1, 0);
            g.drawLine(0, 0, 0, size.height-1);
            g.drawLine(size.width-1, size.height-1, size.width-1, 0);
            g.drawLine(size.width-1, size.height-1, 0, size.height-1);
        }

        /**
         * Set the ActionListener to use when this icon is double clicked.
         * @param listener - the ActionListener to address
         */
        public void addActionListener(ActionListener listener) {
            this.listener = listener;
        }

        /**
         * Set the ActionListener to use when this icon is selected.
         * @param ears - The ActionListener to address.
         */
        public void addSelectionListener(ActionListener ears) {
            this.select = ears;
        }

        /**
         * Set the ActionCommand to send when this icon is double clicked.
         * @param command
         */
        public void setActionCommand(String command) {
            this.command = command;
        }

        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mouseClicked(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {
            setSelected(true);
            if (select != null)
                select.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "select"));
        }
        public void mouseReleased(MouseEvent e) {
            // Only a left double click fires the launch command. Every press also selects the icon
            // and notifies the RootWindow, so the other icons are cleared.
            if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() > 1) && (listener != null)) {
                listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
                setSelected(false);
            }
        }
        public void mouseMoved(MouseEvent e) {}
        public void mouseDragged(MouseEvent e) {}

        /**
         * Set the selection status of this Icon.
         * @param flag - The state of the icon selection.
         */
        public void setSelected(boolean flag) {
            if (selected == flag)
                return;
            selected = flag;
            repaint();
        }

        /**
         * Mark the application as in use in NCaseUI on every mouse motion.
         */
        public void processMouseMotionEvent(MouseEvent e) {
            NCaseUI.notDead = true;
            super.processMouseMotionEvent(e);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Wizard class
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Wizard shows a wizard icon with a speech bubble; the RootWindow centers it on the Desktop.
     */
    private static class Wizard extends JComponent {
        protected Icon me, bubble;
        protected Font titleFont;
        protected Font messageFont;
        private final RootWindow rootWindow;

        /**
         * Construct a Wizard holding the Wizard and bubble Icons from NCaseUI.
         */
        public Wizard(RootWindow rootWindow) {
            super();
            this.rootWindow = rootWindow;
            me = NCaseUI.getIcon("wizard.gif");
            bubble = NCaseUI.getIcon("bubble.gif");
        }

        /**
         * Managed Paint method to paint the Wizard.
         * Paint the Icon in the bottom right hand corner and the speach bubble at 0,0 and let the
         * children paint last.
         * @param g - The Graphics object used to render this component.
         */
        public void paint(Graphics g) {
            Dimension size = getSize();
            int bh = me.getIconHeight();
            int bw = me.getIconWidth();
            me.paintIcon(this, g, size.width-bw, size.height-bh);
            bubble.paintIcon(this, g, 0, 0);
            paintChildren(g);
        }

        /**
         * Return the prefered Size for this component by finding the prefered size of the
         * speach bubble and adding it from the overlapping width and height of the Icon.
         * @return Dimension The prefered size required to paint this component.
         */
        public Dimension getPreferredSize() {
            int bh = bubble.getIconHeight();
            int bw = bubble.getIconWidth();
            int me_h = me.getIconHeight();
            int me_w = me.getIconWidth();
            // The icon overlaps the bubble by half its width and a quarter of its height. For
            // example, a 64x64 icon with a 200x100 bubble gives 232x148.
            return new Dimension((me_w/2)+bw, ((3*me_h)/4)+bh);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // ScreenLock class
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * ScreenLock covers the whole Desktop, showing an HTML login page loaded from the server,
     * or a stop sign when no page is available.<br>
     * Key presses and mouse motion on it bring up the LoginWindow.
     */
    private static class ScreenLock extends JViewport implements MouseMotionListener, MouseListener, KeyListener {
        private RootWindow root;
        private JComponent background;
        private ScreenLockHTMLKit htmlKit;
        private boolean allowDemo;
        private final RootWindow rootWindow;

        public ScreenLock(RootWindow rootWindow, RootWindow r, boolean allowDemo) {
            super();
            this.rootWindow = rootWindow;
            htmlKit = null;
            root = r;
            this.allowDemo = allowDemo;
            setLayout(null);
            String bgimage = null;
            String localeLang = NCaseUI.getString("desktop.locale"); // the language portion of a Locale
            String welcomePage = NCaseUI.getString("desktop.welcome");
            String defaultImage = null;
            // Page choice: a welcome folder first, then a language folder, then the plain /login
            // page. login.bg.html overrides all of them. If a welcome or language page fails to
            // load, the plain page is tried before falling back to the stop sign.
            if (welcomePage != null)
                defaultImage = NCaseUI.getServer()+"/login/"+welcomePage+"/login.html";
            else if (localeLang == null)
                defaultImage = NCaseUI.getServer()+"/login/login.html";
            else // the HTML page is in the language folder: /login/locale/login.html
                defaultImage = NCaseUI.getServer()+"/login/"+localeLang+"/login.html";
            bgimage = NCaseUI.getString("login.bg.html", defaultImage);
            JEditorPane html = loadBackground(bgimage);
            if (html != null) {
                background = html;
            } else if ((localeLang != null)||(welcomePage != null)) {
                String defaultBG = NCaseUI.getServer()+"/login/login.html";
                html = loadBackground(defaultBG);
                if (html != null)
                    background = html;
            }
            if (background == null) { // show a stop sign...
                background = new StopSign(rootWindow);
                // The stop sign uses the desktop's background colour so it blends with the
                // surrounding desktop.
                background.setBackground(r.getBackground());
            }
            add(background);
            background.addMouseMotionListener(this);
            background.addMouseListener(this);
            background.addKeyListener(this);
        }

        public boolean isHtmlBackground() {
            return (background instanceof JEditorPane);
        }
        public LoginWindow getHtmlLoginWindow() {
            if (htmlKit != null)
                return htmlKit.getLoginWindow();
            return null;
        }
        public boolean hasEmbeddedLogin() {
            if (htmlKit != null)
                return htmlKit.hasEmbeddedLogin();
            return false;
        }
        public void resetEmbeddedLogin() {
            System.out.println("RootWindow reset embedded login");
            if (htmlKit != null)
                htmlKit.resetEmbeddedLogin();
        }
        public void doLayout() {
            Dimension size = getSize();
            background.setBounds(0, 0, size.width, size.height);
        }

        private JEditorPane loadBackground(String bgimage) {
            String htmlContents = null;
            try { // try to connect
                URL hosted = new URL(bgimage);
                InputStream is = hosted.openConnection().getInputStream();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) != -1)
                    all.write(buf, 0, n);
                is.close();
                // The bytes are decoded with the platform default charset.
                htmlContents = new String(all.toByteArray()); // read all the data
            } catch (Exception x) {
                System.out.println("RootWindow loadBackground:"+x);
            }
            // An unreachable or blank page returns null, which makes the caller try the next
            // fallback.
            if ((htmlContents == null)||(htmlContents.trim().length() < 1))
                return null;
            String htmlDocument = doMacroUpdate(htmlContents);

            JEditorPane html = new JEditorPane();
            // The kit is registered by class name for text/html, and this pane is also given its
            // own instance wired to this RootWindow's login.
            JEditorPane.registerEditorKitForContentType("text/html", "ncase.swing.RootWindow$ScreenLockHTMLKit");
            htmlKit = new ScreenLockHTMLKit(this.rootWindow, root, root.getLoginListener(), allowDemo);
            html.setEditorKitForContentType("text/html", htmlKit);
            html.setEditorKit(htmlKit);
            html.setContentType("text/html");
            html.setEditable(false);
            try {
                int lastSlash = bgimage.lastIndexOf("/");
                // Relative links and images in the page resolve against the folder the page came
                // from, or against the server when there is no slash.
                if (lastSlash > 0) // base URL for relative links in the page
                    ((HTMLDocument) html.getDocument()).setBase(new URL(bgimage.substring(0, lastSlash+1)));
                else
                    ((HTMLDocument) html.getDocument()).setBase(new URL(NCaseUI.getServer()));
                html.setText(htmlDocument);
            } catch (Exception x) {
                x.printStackTrace();
                return null;
            }
            return html;
         }

         private String doMacroUpdate(String htmlContents) {
            String macrodText = "";
            int indexOfOrgName = 0;

            // Each $ORG_NAME is replaced by the local institution name. If there are no
            // occurrences, the text is returned unchanged.
            while ((indexOfOrgName = htmlContents.indexOf("$ORG_NAME")) >= 0) {
                String textBeforeMacro = htmlContents.substring(0, indexOfOrgName);
                htmlContents = htmlContents.substring(indexOfOrgName+"$ORG_NAME".length());

                macrodText += textBeforeMacro+NCaseUI.getLocalInstitutionName();
            }
            if (macrodText.length() < 1) // never made it in
                return htmlContents;
            return macrodText+htmlContents;
         }

        public void keyTyped(KeyEvent e) {
            e.consume();
        }
        public void keyReleased(KeyEvent e) {
            e.consume();
        }
        /**
         * Every key event is consumed so nothing reaches components under the lock; any key press
         * brings up the login with a reset.
         */
        public void keyPressed(KeyEvent e) {
            e.consume();
            root.showLogin(true);
        }

        public void mouseEntered(MouseEvent e) {
            e.consume();
        }
        public void mouseExited(MouseEvent e) {
            e.consume();
        }
        public void mousePressed(MouseEvent e) {
            e.consume();
        }
        public void mouseReleased(MouseEvent e) {
            e.consume();
        }
        public void mouseClicked(MouseEvent e) {
            e.consume();
        }
        public void mouseDragged(MouseEvent e) {}
        public void mouseMoved(MouseEvent e) {
            root.showLogin(true, false); // show the login without resetting it
        }

        public Dimension getPreferredSize() {
            return root.getSize();
        }
    }

    public static class ScreenLockHTMLKit extends HTMLEditorKit {
        private ScreenLockViewFactory viewFactory;
        private PAM pam;
        private ActionListener loginListener;
        private boolean allowDemo;
        private final RootWindow rootWindow;

        public ScreenLockHTMLKit() {
            this(null, null, null, false);
        }

        public ScreenLockHTMLKit(RootWindow rootWindow, PAM pam, ActionListener loginListener, boolean allowDemo) {
            super();
            this.rootWindow = rootWindow;
            viewFactory = null;
            this.pam = pam;
            this.allowDemo = allowDemo;
            this.loginListener = loginListener;
        }

        public ViewFactory getViewFactory() {
            if (rootWindow == null)
                return super.getViewFactory();
            if (viewFactory == null)
                viewFactory = new ScreenLockViewFactory(this.rootWindow, pam, loginListener, allowDemo);

            return viewFactory;
        }
        public boolean hasEmbeddedLogin() {
            // This assumes getViewFactory has already been called, which happens once the page has
            // been set.
            return viewFactory.hasLoginElement();
        }
        public void resetEmbeddedLogin() {
            if ((viewFactory != null) && viewFactory.hasLoginElement())
                viewFactory.getLogin().resetLogin();
        }
        public LoginWindow getLoginWindow() {
            if (viewFactory != null)
                return viewFactory.getLogin();
            return null;
        }
    }

    private static class ScreenLockViewFactory extends HTMLEditorKit.HTMLFactory {
        private IISLogin login;
        private PAM pam;
        private ActionListener loginListener;
        private boolean allowDemo;
        private final RootWindow rootWindow;

        public ScreenLockViewFactory(RootWindow rootWindow, PAM pam, ActionListener loginListener, boolean allowDemo) {
            super();
            this.rootWindow = rootWindow;
            login = null;
            this.pam = pam;
            this.allowDemo = allowDemo;
            this.loginListener = loginListener;
        }

        public View create(Element elem) {
            if ("embed".equalsIgnoreCase(elem.getName())) {
                AttributeSet att = elem.getAttributes();
                Object value = att.getAttribute(HTML.Attribute.NAME);
                if ((value != null) && "login".equalsIgnoreCase(value.toString())) {
                    // Only the first embed named "login" gets a login view; any later ones get
                    // default views.
                    if (login == null) {
                        LoginView lview = new LoginView(this.rootWindow, elem, pam, loginListener, allowDemo);
                        login = (IISLogin) lview.createComponent();
                        return lview;
                    }
                }
            }
            return super.create(elem);
        }
        public boolean hasLoginElement() {
            return (login != null);
        }
        public LoginWindow getLogin() {
            return login;
        }
    }

    private static class LoginView extends ComponentView {
        private IISLogin login;
        private PAM pam;
        private ActionListener loginListener;
        private boolean allowDemo;
        private final RootWindow rootWindow;

        public LoginView(RootWindow rootWindow, Element elem, PAM pam, ActionListener loginListener, boolean allowDemo) {
            super(elem);
            this.rootWindow = rootWindow;
            this.pam = pam;
            this.allowDemo = allowDemo;
            this.loginListener = loginListener;
        }

        protected Component createComponent() {
            if (login == null) {
                // The component is built once per view, and any external authoriser is set on it
                // at creation. An authoriser set later reaches the login only through
                // setAuthorizer on the RootWindow.
                login = new IISLogin(pam, loginListener, allowDemo);
                if(rootWindow.externalAuth != null)
                    login.setAuthorizer(rootWindow.externalAuth);
                login.setRequestFocusEnabled(true);
            }
            return login;
        }
        public IISLogin getLoginWindow() {
            return login;
        }
    }

    private static class StopSign extends JComponent {
        private final RootWindow rootWindow;

        public StopSign(RootWindow rootWindow) {
            super();
            this.rootWindow = rootWindow;
            // Key events are enabled so the stop sign can receive them for the lock's key
            // listener.
            enableEvents(AWTEvent.INPUT_METHOD_EVENT_MASK+AWTEvent.KEY_EVENT_MASK);
        }
        public void paint(Graphics g) {
            Dimension size = getSize();
            g.setColor(getBackground());
            g.fillRect(0, 0, size.width, size.height);//fill the background.
            // The sign fits the shorter side. The red disc is inset by 1/30 of that side, and the
            // bar is 2/3 wide and 1/8 tall, centred. For example, a 300 px side gives a 10 px rim,
            // a 200x37 bar and a 280 px disc.
            int signSize = (size.height > size.width) ? size.width : size.height;
             int sliver = signSize/30;
             int signH = signSize-(2*sliver);
             int signX = (size.width-signSize)/2;
             int signY = (size.height-signSize)/2;
             //draw the white sign behind the red sign
             g.setColor(Color.white);
             g.fillArc(signX, signY, signSize, signSize, 0, 360);

             g.setColor(new Color(0xff0000));//draw the red disc.
             g.fillArc(signX+sliver, signY+sliver, signH, signH, 0, 360);
             int barSize = 2*signSize/3;
             int barH = signSize/8;
             int barX = (size.width-barSize)/2;
             int barY = (size.height-barH)/2;
             g.setColor(Color.white);
             g.fillRect(barX, barY, barSize, barH);//draw white bar in the red disc
             g.setColor(Color.gray); //draw gray ring holding sign
             g.drawArc(signX, signY, signSize, signSize, 0, 360);
        }
    }

    private static class UserPropsSaver extends Thread {
        private Properties props;
        private String url;
        private String server;
        private String callingAE;
        private String calledAE;
        private boolean useSSL;
        private int port;
        private boolean saveNeeded;
        private boolean closed;
        private final RootWindow rootWindow;

        public UserPropsSaver(RootWindow rootWindow, String jef, Properties props) throws IOException {
            super("RootWindow Profile Saver");
            this.rootWindow = rootWindow;
            this.props = props;

            // Unlike the validator, only "dicom" gets the fixed defaults here; "sdicom" goes
            // through DicomURL. useSSL keeps its default of false on the "dicom" path.
            if ("dicom".equalsIgnoreCase(jef)) {
                server = NCaseUI.getServerHost();
                port = 104;
                callingAE = "PJ_SCU";
                // The AE titles match the ones isValidDicomUser uses for "dicom", so both
                // connections present the same pair.
                calledAE = "PJ_SCP";
            } else {
                try {
                    DicomURL url = new DicomURL(jef);
                    server = url.getServer();
                    port = url.getPort();
                    useSSL = url.isOverSSL();
                    callingAE = url.getCallingAE();
                    calledAE = url.getCalledAE();
                } catch (Exception x) { //system problem
                    // A bad validator URL fails construction, so saveUserProps throws and
                    // propsSaver stays null; the next call tries to build a saver again.
                    throw new IOException("UserPropsSaver: bad URL:"+jef);
                }
            }

            url = jef;
            // The first pass of run() writes the props given to the constructor, even if
            // saveRequired is never called.
            saveNeeded = true; // always save initial props
            // One step below the creating thread's priority, so background saves yield to the UI
            // thread.
            setPriority(getPriority()-1);
        }

        public void saveRequired(Properties props) {
            this.props = props;
            saveNeeded = true;
        }

        public void close() {
            closed = true;
            try {
                // The interrupt wakes run() out of its 5 second sleep, so a pending save is
                // written at once instead of after the rest of the sleep.
                interrupt();
            } catch (Exception x) {}
        }

        /**
         * The loop keeps running after close() until a pending save has been written, so the last
         * props handed to saveRequired are not lost. Once closed, it skips the sleep and saves at
         * once; while open, it sleeps 5 seconds per pass, so several saveRequired calls in that
         * window collapse into one save of the latest props.
         */
        public void run() {
            while (!closed || saveNeeded) {
                try {
                    if (!closed)
                        sleep(5000L); // wait for me to awaken again
                } catch (Exception x) {}
                if (saveNeeded)
                    doSave(); // the save is done in this thread
            }
        }

        private void doSave() {
            Socket socket = null;
            try {
                if (useSSL)
                    socket = SSLSocketMaker.createSocket(server, port);
                else
                    socket = new Socket(server, port);
                DicomServiceManager dicom = new DicomServiceManager(socket, false);
                dicom.setDigestMode(true);
                DicomPDU pdu = new DicomPDU(1, callingAE, calledAE);
                pdu.setDigestMode(true);
                pdu.setAbstractSyntax("1.2.826.0.1.3680043.2.526.5.1.6.1");
                if (dicom.associate(pdu)) {
                    try {
                        dicom.close();
                    } catch (Exception x) { } // don't care
                    NCaseUI.trace("RootWindow", "doSave User profile Failed: PropsManager Association Refused", 2);
                    // A refused association also clears saveNeeded; the run loop would otherwise
                    // retry every 5 seconds forever.
                    saveNeeded = false;
                    return;
                }
                String serverversion = dicom.getServiceProvider();
                // The config is sent only to a DEX server whose number after the "DEX" prefix is
                // 534 or more; for example "DEX540" sends and "DEX500" only associates and
                // releases. A suffix that is not a number throws, which the outer catch logs.
                if (serverversion.startsWith("DEX") &&
                        (Integer.parseInt(serverversion.substring(3)) >= 534)) {
                    Hdr profile = makePropsHdr(props);
                    dicom.sendConfig(NCaseUI.getUser(), NCaseUI.getPassword().toCharArray(), profile);
                    dicom.readServiceObject();
                }
                dicom.release();
                try {
                    dicom.close();
                } catch (Exception x) { } // don't care
            } catch (Exception x) { //system problem
                NCaseUI.trace("RootWindow", "PropsManager doSave Failed:"+x, 3);
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception x) {}
                socket = null;
            }
            // saveNeeded is cleared even when the save failed, so a failed save is not retried
            // until the next saveRequired call.
            saveNeeded = false;
        }

        private Hdr makePropsHdr(Properties props) {
            Hdr profile = new Hdr();
            Enumeration eachKey = props.propertyNames();

            while (eachKey.hasMoreElements()) {
                String key = (String) eachKey.nextElement();
                profile.put(key, props.getProperty(key));
            }
            return profile;
        }
    }
}
