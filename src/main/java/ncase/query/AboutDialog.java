/*
 * Builds an About dialog that lists a fixed set of jar files from the JRE's lib/ext directory,
 * each with its manifest version, file size and modification date. The constructor runs initDialog
 * before setupElements because the nested panels read the per-instance jar maps and the static
 * JAVA_VER while they are built. getMetaInf turns each jar into a string-keyed map, and every
 * non-null map it returns carries name, size, time, empty and notinstalled entries. DetailPanel
 * turns those maps into rows of a scrolling table. TopPanel keeps that table collapsed to its
 * header strip at the bottom, and AboutContentPane slides it up while the mouse is over it.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ncase.util.NCaseUI;

/**
 * Acts as its own mouse listener, so the OK button's hover colour and close-on-press are handled
 * here; the nested panels reach back into its fields directly.
 */
public class AboutDialog extends JDialog implements MouseListener {
    private static final long serialVersionUID = 20070928152321L;

    /**
     * Static, so it is shared by every AboutDialog in the JVM; initDialog sets it and nothing here
     * clears it.
     */
    private static boolean ON = false;

    /**
     * One map per scanned jar, filled by initDialog from getMetaInf and read by DetailPanel when
     * its rows are built.
     */
    private HashMap acrobatInfo = null;
    private HashMap dtInfo = null;
    private HashMap gifsInfo = null;
    private HashMap codecInfo = null;
    private HashMap coreInfo = null;
    private HashMap imageInfo = null;
    private HashMap jmfInfo = null;
    private HashMap mysqlInfo = null;
    private HashMap ncaseInfo = null;
    private HashMap postInfo = null;
    private HashMap statsInfo = null;

    /**
     * Loaded in initDialog and drawn by TopPanel.paintComponent at the lower right of the
     * gradient.
     */
    private Image image;
    private static final String ACROBAT_JAR = "acrobat.jar";
    private static final String DT_JAR = "dt.jar";
    private static final String GIFS_JAR = "gifs.jar";

    private static final String JAI_CODEC_JAR = "jai_codec.jar";

    private static final String JAI_CORE_JAR = "jai_core.jar";

    private static final String JAI_IMAGEIO_JAR = "jai_imageio.jar";

    private static final String JMF_JAR = "jmf.jar";

    private static final String MYSQL_JAR = "mysql.jar";

    private static final String NCASE_JAR = "ncase.jar";
    private static final String POSTGRESQL_JAR = "postgresql.jar";

    private static final String STATS_JAR = "stats.jar";

    private AboutButton okBut;
    /**
     * Static paths and properties, recomputed by each initDialog call; TopPanel reads JAVA_VER for
     * its version label.
     */
    private static String JAR_LIB_EXT;
    private static String JAR_PUKKA_J;
    private static String JAVA_VER;
    private static String SEPARATOR;

    private TopPanel topPanel;

    /** Default constructor. */
    public AboutDialog() {
        // initDialog sets ON, so it is read first: any AboutDialog after the first is shown.
        boolean show = ON;
        initDialog();
        setupElements();
        if (show) {
            setVisible(true);
        }
    }

    /**
     * Returns a HashMap containing interesting attributes of the Manifest entry
     * for the correct jar file.
     * @param jarFileName java.lang.String Basically the jar file being
     *            investigated
     * @return java.util.HashMap containing the attributes from the Manifest
     *         jar-entry; a missing jar is marked as "notinstalled".
     */
    private static HashMap<String, Object> getMetaInf(final String jarFileName) {
        // Counts how far the read got, so the catch block can tell a jar that could not be opened
        // (step 1) from one whose manifest could not be read (step 2).
        int step = 0;
        HashMap<String, Object> hm = new HashMap<String, Object>();

        // These defaults make sure the returned map has these keys even when reading fails; size
        // and time are strings because DetailPanel parses them with Long.parseLong.
        hm.put("empty", "FALSE");
        hm.put("notinstalled", "FALSE");
        hm.put("size", "0");
        hm.put("time", "0");
        hm.put("name", (new File(jarFileName)).getName());

        try {
            step++;
            // Opening throws an IOException when the file is absent or not a readable jar, and the
            // catch block reports that as not installed.
            java.util.jar.JarFile jf = new java.util.jar.JarFile(jarFileName);
            step++;
            java.util.jar.Manifest mf = jf.getManifest();

            step++;

            // A jar without a manifest gets no attributes, so getVersion later shows "?" for it.
            if (mf != null) {
                java.util.jar.Attributes at = mf.getMainAttributes();

                step++;

                Iterator it = at.keySet().iterator();

                step++;

                while (it.hasNext()) {
                    Object o = it.next();

                    // Keys are attribute names such as Specification-Version, the one getVersion
                    // reads; they are added on top of the defaults.
                    hm.put(o.toString(), at.get(o));
                }
            }
            step++;

            File f = new File(jarFileName);

            // Size and time come from the file itself, not the manifest, and overwrite the "0"
            // defaults.
            hm.put("size", "" + f.length());
            hm.put("time", "" + f.lastModified());
            return hm;
        } catch (IOException ex) {
            // Step 1 means the JarFile constructor threw; the map is still returned, flagged as
            // both empty and not installed, so the jar gets a row showing "NI" or a served
            // version.
            if (step == 1) {
                hm.put("empty", "TRUE");
                hm.put("notinstalled", "TRUE");
                return hm;
            } else if (step == 2) {
                System.out.println("Cannot load the manifest for " + jarFileName);
                hm.put("empty", "TRUE");
                return hm;
            } else if (step == 3) {
                System.out.println("Cannot load the manifest attributes for " + jarFileName);
                return hm;
            } else if (step == 4) {
                System.out.println("Cannot load the key manifest attributes for " + jarFileName);
                return hm;
            } else if (step == 5) {
                System.out.println("Error loading attributes from " + jarFileName);
                return hm;
            }
            // Only a null result makes initDialog retry the jar with JAR_PUKKA_J as its directory
            // prefix.
            return null;
        }
    }

    /** Initialising some calculations based on the jar files. */
    private void initDialog() {
        // Set first; each AboutDialog still scans the jars, since the results are held per
        // instance.
        ON = true;

        // These statics are assigned here, before any panel is built, because
        // TopPanel.setupElements reads JAVA_VER during construction.
        JAVA_VER = System.getProperty("java.version");
        SEPARATOR = System.getProperty("file.separator");
        // With java.home "/opt/jre" and separator "/", this gives "/opt/jre/lib/ext/", to which
        // each jar name is appended.
        JAR_LIB_EXT = System.getProperty("java.home") + SEPARATOR + "lib" + SEPARATOR + "ext" + SEPARATOR;
        JAR_PUKKA_J = "";

        // Every jar follows the same pattern: scan it under lib/ext, and only on a null map retry
        // with JAR_PUKKA_J in front.
        acrobatInfo = getMetaInf(JAR_LIB_EXT + ACROBAT_JAR);

        if (acrobatInfo == null) {
            acrobatInfo = getMetaInf(JAR_PUKKA_J + ACROBAT_JAR);
        }
        dtInfo = getMetaInf(JAR_LIB_EXT + DT_JAR);

        if (dtInfo == null) {
            dtInfo = getMetaInf(JAR_PUKKA_J + DT_JAR);
        }
        gifsInfo = getMetaInf(JAR_LIB_EXT + GIFS_JAR);

        if (gifsInfo == null) {
            gifsInfo = getMetaInf(JAR_PUKKA_J + GIFS_JAR);
        }
        codecInfo = getMetaInf(JAR_LIB_EXT + JAI_CODEC_JAR);

        if (codecInfo == null) {
            codecInfo = getMetaInf(JAR_PUKKA_J + JAI_CODEC_JAR);
        }
        coreInfo = getMetaInf(JAR_LIB_EXT + JAI_CORE_JAR);

        if (coreInfo == null) {
            coreInfo = getMetaInf(JAR_PUKKA_J + JAI_CORE_JAR);
        }
        imageInfo = getMetaInf(JAR_LIB_EXT + JAI_IMAGEIO_JAR);

        if (imageInfo == null) {
            imageInfo = getMetaInf(JAR_PUKKA_J + JAI_IMAGEIO_JAR);
        }
        jmfInfo = getMetaInf(JAR_LIB_EXT + JMF_JAR);

        if (jmfInfo == null) {
            jmfInfo = getMetaInf(JAR_PUKKA_J + JMF_JAR);
        }
        mysqlInfo = getMetaInf(JAR_LIB_EXT + MYSQL_JAR);

        if (mysqlInfo == null) {
            mysqlInfo = getMetaInf(JAR_PUKKA_J + MYSQL_JAR);
        }
        ncaseInfo = getMetaInf(JAR_LIB_EXT + NCASE_JAR);

        if (ncaseInfo == null) {
            ncaseInfo = getMetaInf(JAR_PUKKA_J + NCASE_JAR);
        }
        postInfo = getMetaInf(JAR_LIB_EXT + POSTGRESQL_JAR);

        if (postInfo == null) {
            postInfo = getMetaInf(JAR_PUKKA_J + POSTGRESQL_JAR);
        }
        statsInfo = getMetaInf(JAR_LIB_EXT + STATS_JAR);

        if (statsInfo == null) {
            statsInfo = getMetaInf(JAR_PUKKA_J + STATS_JAR);
        }
        // Must be loaded before setupElements, since TopPanel paints it and reads its width and
        // height.
        image = NCaseUI.getIcon("blueface.gif").getImage();
    }

    /**
     * Adds mouse listener for hovering background colour
     * @param component Object the button component to add listener to.
     * @param host java.lang.String component identifier (not used)
     */
    private void addAboutMouseListener(final Object component, final String host) {
        ((JComponent) component).addMouseListener(this);
    }

    /** Sets up the dialog elements. */
    private void setupElements() {
        // The dialog is made visible here, before the content pane is set and the size fixed at
        // 400 by 350.
        setTitle("About Dicom Explorer");
        setVisible(true);
        setResizable(false);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        // TopPanel and the button must exist before the content pane lays out, since its doLayout
        // positions both through the dialog reference.
        topPanel = new TopPanel(this);
        okBut = new AboutButton(this, true);
        okBut.setButtonTitle("OK");
        addAboutMouseListener(okBut, "Button");

        AboutContentPane cp = new AboutContentPane(this);

        cp.add(topPanel, 0);
        cp.add(okBut, 1);
        // Only the table view inside the scroll pane gets the content pane as its motion listener,
        // and that listener drives the slide-up of the detail table.
        topPanel.addMouseTracker(cp);
        setContentPane(cp);
        setSize(400, 350);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Highlights the OK button when the mouse enters it.
     * @param e java.awt.event.MouseEvent the event
     */
    public void mouseEntered(MouseEvent e) {
        // Events from other sources are ignored; setOver turns the text white and repaint fills
        // the button with the hover colour.
        if (e.getSource().equals(okBut)) {
            okBut.setOver(true);
            okBut.repaint();
        }
    }

    /**
     * A mouse entered button exits. Ensure the components background is normal
     * again.
     * @param e java.awt.event.MouseEvent event fired by the mouse exiting
     *            the button
     */
    public void mouseExited(MouseEvent e) {
        if (e.getSource().equals(okBut)) {
            okBut.setOver(false);
            okBut.repaint();
        }
    }

    /**
     * Closes the dialog when the OK button is pressed.
     * @param e java.awt.event.MouseEvent the event fired.
     */
    public void mousePressed(MouseEvent e) {
        // Disposes the window rather than hiding it; a new AboutDialog scans all the jars again.
        if (e.getSource().equals(okBut)) {
            dispose();
        }
    }

    /** Create new instance of class. */
    public static void main(String[] args) {
        // Constructing is enough to show the dialog, because setupElements makes it visible.
        new AboutDialog();
    }

    /** Aboutcontent panel. */
    private static class AboutContentPane extends JPanel implements MouseMotionListener {

        private final AboutDialog aboutDialog;

        public AboutContentPane(AboutDialog aboutDialog1) {
            aboutDialog = aboutDialog1;
            setLayout(null);
            addMouseMotionListener(this);
        }

        /**
         * The top panel fills all but the bottom 40 pixels, and the OK button is a 100 by 30 box
         * 10 pixels from the right and 5 from the bottom; at 400 pixels wide its x is 290.
         */
        public void doLayout() {
            Dimension d = getSize();

            aboutDialog.topPanel.setBounds(0, 0, d.width, d.height - 40);
            aboutDialog.okBut.setBounds(d.width - 110, d.height - 35, 100, 30);
        }

        public void mouseDragged(MouseEvent arg0) {
        }

        public void mouseMoved(MouseEvent e1) {
            // Events come both from this pane and from the table view inside the scroll pane, so
            // coordinates are converted to this pane before they are compared with child bounds.
            MouseEvent convertedEvent = SwingUtilities.convertMouseEvent((Component) e1.getSource(), e1, this);
            int x = convertedEvent.getX();
            int y = convertedEvent.getY();
            Rectangle rT = aboutDialog.topPanel.getBounds();

            if (rT.contains(x, y)) {
                Rectangle r1 = aboutDialog.topPanel.detailPanel.getBounds();

                if (r1.contains(x, y)) {
                    // Expands only when the table's top lies lower than 180 pixels above the top
                    // panel's bottom, which holds while it is collapsed. With a top panel 310
                    // high, the collapsed y is 290 and the expanded y is 130, so 290 > 130 expands
                    // it while 130 does not trigger again.
                    if (r1.y > rT.height - 180) {
                        aboutDialog.topPanel.setShowDetail(true);
                    }
                    // Inside the table, whether it is expanded or not, nothing else happens, so it
                    // stays open while the pointer is over it.
                    return;
                }
            }
            // Any position outside the top panel or outside the table collapses it again.
            aboutDialog.topPanel.setShowDetail(false);
        }
    }

    /** About Canvas buttons. */
    private static class AboutButton extends JLabel {
        private static final long serialVersionUID = 20070423093438L;

        /**
         * over tracks hovering and pressed a pressed look; pressed takes priority in both painting
         * and text colour.
         */
        private boolean over = false;
        private boolean pressed = false;

        private Cursor CU_HAND = new Cursor(Cursor.HAND_CURSOR);
        private Color CR_TOOLBAR_BUT_BORDER = Color.gray;
        private Color CR_TOOLBAR_BUT_TOP = Color.darkGray;
        private Color CR_TOOLBAR_BUT_BOTTOM = Color.gray;
        private Color CR_TOOLBAR_BUT_OVER = Color.gray;
        private Color CR_TOOLBAR_BUT_NORMAL = new Color(220, 220, 220);
        private Color CR_TOOLBAR_BUT_MASK = new Color(255, 255, 255, 50);
        private Color CR_TOOLBAR_BUT_TEXT_O = Color.white;
        private Color CR_TOOLBAR_BUT_TEXT_N = Color.darkGray;

        private Font FT_ARIAL_B_12 = new Font("Arial", Font.BOLD, 12);

        private JLabel titleLabel;

        private final AboutDialog aboutDialog;

        /**
         * Constructor with layout.
         * @param aboutDialog1 about dialog reference.
         */
        public AboutButton(AboutDialog aboutDialog1) {
            aboutDialog = aboutDialog1;
            initializeButton(true);
        }

        public AboutButton(AboutDialog aboutDialog1, boolean bordered) {
            aboutDialog = aboutDialog1;
            initializeButton(bordered);
        }

        /**
         * A null layout means titleLabel is sized only by doLayout or setButtonSize.
         */
        private void initializeButton(boolean bordered) {
            setLayout(null);
            setHorizontalAlignment(JLabel.CENTER);
            setCursor(CU_HAND);

            if (bordered) {
                setBorder(BorderFactory.createLineBorder(CR_TOOLBAR_BUT_BORDER));
            }
            titleLabel = new JLabel();
            titleLabel.setLocation(0, 0);
            titleLabel.setHorizontalAlignment(JLabel.CENTER);
            titleLabel.setFont(FT_ARIAL_B_12);

            add(titleLabel, 0);
        }

        public void doLayout() {
            Dimension d = getSize();

            titleLabel.setBounds(0, 0, d.width, d.height);
        }

        /** Actually paint the component. */
        protected void paintComponent(Graphics g) {
            // super.paintComponent is not called, so this fill is the whole background; the border
            // and the title child are painted after it.
            Graphics2D g2 = (Graphics2D) g;

            // Pressed look: a vertical gradient from dark gray to gray, with a translucent white
            // band over the top third; at a height of 30 that band is 10 pixels.
            if (pressed == true) {
                g2.setPaint(new GradientPaint(0, 0, CR_TOOLBAR_BUT_TOP, 0, getHeight(), CR_TOOLBAR_BUT_BOTTOM, true));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(CR_TOOLBAR_BUT_MASK);
                g2.fillRect(0, 0, getWidth(), getHeight() / 3);
            } else {
                if (over == true) {
                    g2.setColor(CR_TOOLBAR_BUT_OVER);
                    g2.fillRect(0, 0, getWidth(), getHeight());
                } else {
                    g2.setColor(CR_TOOLBAR_BUT_NORMAL);
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
            }
        }

        public void setButtonSize(int width, int height) {
            setSize(width, height);
            titleLabel.setSize(width, height);
        }

        public void setButtonTitle(String title) {
            titleLabel.setText(title);
        }

        public void setOver(boolean ovr) {
            over = ovr;

            // While pressed, the text stays white, so leaving the button does not turn it dark
            // gray until setPress(false).
            if (pressed != true) {
                if (over == true) {
                    titleLabel.setForeground(CR_TOOLBAR_BUT_TEXT_O);
                } else {
                    titleLabel.setForeground(CR_TOOLBAR_BUT_TEXT_N);
                }
            }
        }

        public void setPress(boolean press) {
            pressed = press;

            if (pressed == true) {
                titleLabel.setForeground(CR_TOOLBAR_BUT_TEXT_O);
            } else {
                titleLabel.setForeground(CR_TOOLBAR_BUT_TEXT_N);
            }
        }

        public String getButtonTitle() {
            return titleLabel.getText();
        }
    }

    /** The top panel of the information dialog with detail. */
    private static class TopPanel extends JPanel {
        private static final long serialVersionUID = 20070928155548L;

        private Font ft_arial_b_12 = new Font("Arial", Font.BOLD, 12);
        private Font ft_arial_b_14 = new Font("Arial", Font.BOLD, 14);

        private JLabel info_L01 = new JLabel("Dicom Explorer");
        private JLabel info_L02 = new JLabel("Version:");
        private String thisYear = (new StringBuffer()).append("").append(Calendar.getInstance().get(Calendar.YEAR))
                .toString();
        private JLabel info_L03 = new JLabel("\u00a9 Copyright Example Labs 2001-" + thisYear + ", all rights reserved");
        private Dimension dimension;

        /**
         * Always 180 pixels high; doLayout moves it between a collapsed and an expanded position.
         */
        private JScrollPane detailPanel;
        private boolean showDetail = false;
        private final AboutDialog aboutDialog;

        public TopPanel(AboutDialog aboutDialog1) {
            aboutDialog = aboutDialog1;
            setSize(400, 350);
            setLayout(null);
            setupElements();
        }

        /** @param in_detail Whether the mouse is within the detail panel. */
        public void setShowDetail(boolean in_detail) {
            // Laying out again only on a change keeps repeated mouse moves from calling doLayout
            // each time.
            if (in_detail != showDetail) {
                showDetail = in_detail;
                doLayout();
            }
        }

        /**
         * Adds the mouse listener to track whether movement is within the slide
         * detail panel.
         * @param m java.awt.event.MouseMotionListener
         */
        public void addMouseTracker(MouseMotionListener m) {
            // getView returns the DetailPanel given to the JScrollPane in setupElements, which the
            // constructor has already run.
            detailPanel.getViewport().getView().addMouseMotionListener(m);
        }

        /** Sets up the top level elements of this panel. */
        private void setupElements() {
            // The height of 180 is replaced by DetailPanel once it has counted its rows.
            DetailPanel dp = new DetailPanel(this, new Dimension(375, 180));

            detailPanel = new JScrollPane(dp);
            detailPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            // This start position is below the panel; doLayout sets the real bounds before
            // display.
            detailPanel.setBounds(0, 380, 400, 180);
            info_L01.setFont(ft_arial_b_14);
            info_L01.setForeground(Color.darkGray);
            info_L02.setFont(ft_arial_b_12);
            info_L02.setForeground(Color.gray);
            // JAVA_VER was set by initDialog, which the dialog's constructor runs before this
            // panel exists.
            info_L02.setText("Version: " + NCaseUI.getVersion() + " (JRE Version: " + JAVA_VER + ")");
            info_L03.setFont(ft_arial_b_12);
            info_L03.setForeground(Color.darkGray);
            add(detailPanel, 0);
            add(info_L01, 1);
            add(info_L02, 2);
            add(info_L03, 3);
        }

        public void doLayout() {
            int yPos;

            // Label positions are fixed and do not follow the panel's size; only the table moves.
            info_L01.setBounds(10, 180, 380, 20);
            info_L02.setBounds(10, 200, 380, 20);
            info_L03.setBounds(10, 240, 380, 20);
            Dimension d = getSize();

            if (showDetail) {
                // Expanded, the whole 180-pixel table shows at the bottom; at a panel height of
                // 310 its top is at 130.
                yPos = d.height - 180;
                detailPanel.setBounds(0, yPos, d.width, 180);
            } else {
                // Collapsed, only its top 20 pixels, the header row, show above the bottom edge;
                // at a height of 310 its top is at 290 and the rest is clipped.
                yPos = d.height - 20;
                detailPanel.setBounds(0, yPos, d.width, 180);
            }
        }

        /** Paints the informational canvas. */
        protected void paintComponent(Graphics g) {
            Dimension d = getSize();

            // The gradient covers the panel down to 200 pixels above its bottom, for example the
            // top 110 pixels of a 310-high panel, fading from blue to white.
            int hGrad = d.height - 200;
            Graphics2D g2 = (Graphics2D) g;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.white);
            g2.fillRect(0, 0, d.width, d.height);
            g2.setPaint(new GradientPaint(0, 0, new Color(7, 52, 254), 0, hGrad, Color.white));
            g2.fillRect(0, 0, d.width, hGrad);
            // The logo's bottom sits on the gradient's lower edge, and its right side extends 20
            // pixels past the panel's right edge.
            g2.drawImage(aboutDialog.image, d.width - aboutDialog.image.getWidth(null) + 20,
                    hGrad - aboutDialog.image.getHeight(null), null);
        }

        /** Details panel containing the information. */
        private static class DetailPanel extends JPanel {
            private static final long serialVersionUID = 20070930003721L;
            private Dimension dimension;
            private int numEntries;
            private final TopPanel topPanel;

            /**
             * DetailPanel constructor.
             * @param dim java.awt.Dimension of the workable area.
             */
            public DetailPanel(TopPanel topPanel1, Dimension dim) {
                topPanel = topPanel1;
                numEntries = 0;
                dimension = dim;
                setSize(dimension);
                setLayout(null);
                setBackground(Color.white);
                setupElements();
            }

            /** Setup the panel elements. */
            private void setupElements() {
                // The header and every row share the same columns: name at x 10, version at 110,
                // size at 160 and date at 230.
                int yCursor = 0;
                JLabel l1 = new JLabel("Name");
                JLabel l2 = new JLabel("Version");
                JLabel l3 = new JLabel("Size");
                JLabel l4 = new JLabel("Date");

                l1.setSize(100, 20);
                l1.setLocation(10, yCursor);
                l2.setSize(50, 20);
                l2.setLocation(110, yCursor);
                l3.setSize(50, 20);
                l3.setLocation(160, yCursor);
                l4.setSize(150, 20);
                l4.setLocation(230, yCursor);
                add(l1);
                add(l2);
                add(l3);
                add(l4);

                // each jar needs to be versioned.
                HashMap[] maps = { topPanel.aboutDialog.ncaseInfo, topPanel.aboutDialog.dtInfo,
                        topPanel.aboutDialog.gifsInfo, topPanel.aboutDialog.statsInfo, topPanel.aboutDialog.mysqlInfo,
                        topPanel.aboutDialog.postInfo, topPanel.aboutDialog.jmfInfo, topPanel.aboutDialog.acrobatInfo,
                        topPanel.aboutDialog.coreInfo, topPanel.aboutDialog.codecInfo, topPanel.aboutDialog.imageInfo };

                // The order of the array is the row order; a null map, from a jar that getMetaInf
                // could not resolve, gets no row.
                for (int i1 = 0; i1 < maps.length; i1++) {
                    if (maps[i1] != null) {
                        // Rows start at y 20, under the header, and each row adds 20.
                        yCursor = yCursor + 20;
                        numEntries++;

                        JLabel t1 = new JLabel((String) maps[i1].get("name"));

                        t1.setSize(100, 20);
                        t1.setLocation(10, yCursor);

                        // getVersion runs before size and date are read, because getServedVersion
                        // may copy the served jar's size, time and notinstalled into this map.
                        JLabel t2 = new JLabel(getVersion(maps[i1]));

                        t2.setSize(50, 20);
                        t2.setLocation(110, yCursor);

                        long size = (Long.parseLong((String) maps[i1].get("size")));
                        JLabel t3 = new JLabel();

                        // Sizes are shown in whole, truncated units: 5000 bytes gives 5000/1024 =
                        // "4KB" and 2500000 gives "2MB"; 0 and sizes of 1073741824 or more leave
                        // the label blank.
                        if (size == 0) {
                            t3.setText("");
                        } else if (size < 1024) {
                            t3.setText(size + " Bytes");
                        } else if (size < 1048576) {
                            t3.setText((size / 1024) + "KB");
                        } else if (size < 1073741824) {
                            t3.setText((size / 1048576) + "MB");
                        }
                        t3.setSize(50, 20);
                        t3.setLocation(160, yCursor);

                        JLabel t4 = new JLabel(getModDate(maps[i1]));

                        t4.setSize(150, 20);
                        t4.setLocation(230, yCursor);

                        add(t1);
                        add(t2);
                        add(t3);
                        add(t4);
                    }
                }
                // With all 11 maps present this is (11 + 1) * 20 = 240 pixels, header included;
                // changing dimension also changes the width getPreferredSize reads.
                dimension.height = (numEntries + 1) * 20;
                setSize(dimension);
            }

            /**
             * Provide an override method for retrieving the friendly information
             * size.
             * @return java.awt.Dimension containing this detail panel size.
             */
            public Dimension getPreferredSize() {
                // The scroll pane sizes its view from this, so the scroll range covers every row.
                return new Dimension(dimension.width, (numEntries + 1) * 20);
            }

            /** Method for returning the version key from the manifest. */
            protected String getVersion(final HashMap hm) {
                return getVersion(hm, true);
            }

            /**
             * A local value of false stops the nested call from getServedVersion from asking the
             * server again, so a served jar that is also missing reads "NI".
             */
            protected String getVersion(final HashMap hm, boolean local) {
                if ("TRUE".equals((String) hm.get("notinstalled"))) {
                    if (local == false) {
                        return "NI";
                    } else {
                        String jarName = (String) hm.get("name");

                        // Only dt.jar, ncase.jar and gifs.jar may be looked up on the server; any
                        // other missing jar shows "NI".
                        if (DT_JAR.equals(jarName) || NCASE_JAR.equals(jarName) || GIFS_JAR.equals(jarName)) {
                            return getServedVersion(jarName, hm);
                        }
                    }
                    return "NI";
                } else {
                    // An installed jar without a Specification-Version attribute shows "?".
                    String version = (String) hm.get("Specification-Version");

                    if (version == null) {
                        version = "?";
                    }
                    return version;
                }
            }

            /**
             * If a standard jar is not installed but available via the server,
             * the version information will be returned from the server instead
             * of the local set of resources.
             * @param jarName String the jar name for versioning
             * @return the version fetched from the jar resource
             */
            protected String getServedVersion(String jarName, HashMap hm) {
                // HTTP and HTTPS servers are not read; the version text is just the protocol name.
                String server = NCaseUI.getServer();

                if (server == null) {
                    return "x.x";
                } else if (server.startsWith("https:")) {
                    return "HTTPS";
                } else if (server.startsWith("http:")) {
                    return "HTTP";
                } else {
                    // A file URL has its scheme stripped so the rest can be used as a directory
                    // path.
                    if (server.startsWith("file:/")) {
                        server = server.substring(6);
                    } else if (server.startsWith("file:")) {
                        server = server.substring(5);
                    }

                    File jarResource = new File(server, jarName);

                    // The jar is looked for in the server directory and then in its parent; if
                    // neither has it, "0.0" is shown and the map stays marked as not installed.
                    if (!jarResource.exists()) {
                        jarResource = new File((new File(server)).getParentFile().getPath(), jarName);
                        if (!jarResource.exists()) {
                            return "0.0";
                        }
                    }

                    // The served jar's size, time and install flag replace the local ones, so this
                    // row's size and date describe the served file.
                    HashMap thisHM = getMetaInf(jarResource.toString());

                    hm.put("size", thisHM.get("size"));
                    hm.put("time", thisHM.get("time"));
                    hm.put("notinstalled", thisHM.get("notinstalled"));
                    return getVersion(thisHM, false);
                }
            }

            /** Method for returning the modification date. */
            protected String getModDate(final HashMap hm) {
                // Jars that are not installed get an empty date column.
                if ("TRUE".equals((String) hm.get("notinstalled"))) {
                    return "";
                } else {
                    try {
                        // time is a millisecond count stored as text; a value that is missing or
                        // cannot be parsed gives "?".
                        return NCaseUI.getFormattedDate(new Date(Long.parseLong((String) hm.get("time"))));
                    } catch (Exception e) {
                        return "?";
                    }
                }
            }

            /**
             * Draws a striped background with a header row and column
             * separators.
             * @param g java.awt.Graphics the graphics class to be used.
             */
            protected void paintComponent(Graphics g) {
                Dimension d = getSize();

                // The fill matches the rows: a light gray header band from 0 to 20, then shading
                // on every second data row at y 40, 80, 120 and so on.
                g.setColor(Color.white);
                g.fillRect(0, 0, d.width, d.height);
                g.setColor(Color.lightGray);
                g.fillRect(0, 0, d.width, 20);
                g.setColor(new Color(215, 215, 215));

                for (int i = 40; i < d.height; i = i + (20 * 2)) {
                    g.fillRect(0, i, d.width, 20);
                }
                g.setColor(Color.gray);
                // The separators sit 5 pixels left of the version, size and date columns at 110,
                // 160 and 230.
                g.drawLine(105, 0, 105, d.height);
                g.drawLine(155, 0, 155, d.height);
                g.drawLine(225, 0, 225, d.height);
            }
        }
    }
}
