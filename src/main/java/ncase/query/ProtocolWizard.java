/*
 * A modal dialog builds a hanging-protocol file from one example query result. ProtocolMatcher
 * holds the name, description and library fields above two pages that share one area. The first
 * page is MatchPanel, where rules are gathered into MatchModel; the second is ProtocolPanel, where
 * EditorToolBar drives a MultiMonitorProtocol of three SingleMonitorProtocol tabs, each wrapping a
 * ProtocolManager. setQueryModel must be called before editing: it fills the rule fields, picks a
 * starting protocol from the thumbnail menu and starts the header loader, whose events feed both
 * the progress popup in AlertLayer and the files given to the protocol manager. Saving packs the
 * rules, screen formats and icon into the thumbnail's DicomFile, optionally writes it to the local
 * icon cache and registers it with the thumbnail server; publishing then stores it in a configured
 * library.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ncase.protocol.Protocol;
import ncase.protocols.DefaultShowProtocol;
import ncase.protocols.ProtocolManager;
import ncase.protocols.VLoadProtocol;
import ncase.swing.AlertPopup;
import ncase.swing.DisplayPageListener;
import ncase.swing.SplashPage;
import ncase.swing.TabbedMenuPaneListener;
import ncase.swing.TriangulationSet;
import ncase.swing.Tv;
import ncase.swing.TvContainer;
import ncase.swing.TvMenuGenerator;
import ncase.swing.TvObject;
import ncase.swing.TvPane;
import ncase.swing.TvSet;
import ncase.tree.DefaultThumbnailServer;
import ncase.tree.QueryListModel;
import ncase.tree.Thumbnail;
import ncase.tree.ThumbnailServer;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.EmptyDataFile;
import ncase.util.Hdr;
import ncase.util.HeaderFileLoader;
import ncase.util.ImageFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;

/**
 * Wraps up the generation of hanging protocol files into a reasonably
 * easy to use "wizard like" system.
 */
public class ProtocolWizard extends JDialog implements ActionListener, AlertService, DataFileListener
{
    /**
     * Dialog size in pixels, used both to center the dialog and as ProtocolMatcher's preferred
     * size, so the two stay equal.
     */
    private int PWIDTH = 800;
    private int PHEIGHT = 620;
    /**
     * Count of monitor tabs MultiMonitorProtocol builds; the monitor combo in EditorToolBar lists
     * exactly three choices and maps index 0 to 2 onto 1 to 3 monitors.
     */
    private int MAX_MONITORS = 3;

    /**
     * pm is the page panel placed on the default layer; glassPane is the progress overlay drawn
     * above it.
     */
    private ProtocolMatcher pm;
    private AlertLayer glassPane;

    public ProtocolWizard() { this(null); }
    public ProtocolWizard(Frame parent)
    {
        // The dialog is modal, so showing it blocks the caller's event handling until it is
        // hidden.
        super(parent, "Hanging Protocol Wizard", true);

        // The wizard is passed both as the alert service and as the exit listener, so the Quit
        // button's "cancel" command arrives in actionPerformed below.
        pm = new ProtocolMatcher(this, parent, this);
        glassPane = new AlertLayer(this);

        // The matcher sits on the default layer and the transparent alert layer on layer 999 above
        // it, so progress popups draw over the wizard while the pages stay visible beneath.
        WizardLayers layers = new WizardLayers(this);
        layers.addLayer(pm, JLayeredPane.DEFAULT_LAYER.intValue());
        layers.addLayer(glassPane, 999);
        getContentPane().add(layers);
        
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        // Centers the dialog: on a 1280x1024 screen the origin is ((1280-800)/2, (1024-620)/2) =
        // (240, 202).
        setBounds((d.width - PWIDTH)/2, (d.height - PHEIGHT)/2, PWIDTH, PHEIGHT);


    }

    public void setQueryModel(QueryListModel exampleModel, String entry, HeaderFileLoader hfl)
    {
        // The wizard registers for loader events before the matcher gets the loader; the protocol
        // panel starts the loader, so progress events can already reach the alert layer from the
        // first one.
        hfl.addDataFileListener(this);
        pm.setQueryModel(exampleModel, entry, hfl);
    }

    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();

        // Only "cancel" is handled; hiding keeps the dialog and its state, while DISPOSE_ON_CLOSE
        // applies only to the window's own close control.
        if ("cancel".equals(command))
        {
            setVisible(false);
            return;
        }
    }


    /**
     * Builds the match key for an image from the descriptive fields it has,
     * falling back to the image number.
     */
    protected String getImageIdentifier(DataFile data)
    {
        // Each present, non-blank field adds "name,value", joined by ";". For example, label "CT"
        // and process "ax" with the three tag fields blank give "label,CT;process,ax". This
        // array's order fixes the order inside the key written into saved screen formats.
        String [] search = new String []
        {
            "label",
            "[0x0008][0x103e]",
            "[0x0054][0x0400]",
            "[0x0018][0x1400]",
            "process",
        };
        String ret = null;
        for(int i=0; i<search.length; i++)
        {
            String val = data.getString(search[i]);
            if (val != null && val.trim().length() > 0)
            {
                if (ret == null)
                    ret = search[i] +","+val.trim();
                else
                    ret = ret +";"+search[i] +","+val.trim();
            }
        }
        // When none of the fields has a value the key falls back to the image number, e.g.
        // "filenum,7".
        if (ret == null)
            ret = "filenum,"+data.getImageNumber();

        return ret;
    }

    public void alertDone(Component client)
    {
        // Removing the popup does not repaint the area it covered, so the whole dialog is
        // repainted afterwards.
        glassPane.alertDone(client);
        repaint();
    }
    public void setAlertMessage(Component client, String message)
    {
        glassPane.setAlertMessage(client, message);
    }
    public void setAlertPercent(Component client, String message, int percent)
    {
        glassPane.setAlertPercent(client, message, percent);

    }

    /**
     * Loader callback that may arrive on the loader thread; it re-posts itself onto the event
     * dispatch thread before touching any Swing component.
     */
    public void dataUpdate(DataFileEvent dfe)
    {
        if (! SwingUtilities.isEventDispatchThread())
        {
            final DataFileEvent ev = dfe;
            SwingUtilities.invokeLater(new Runnable() { public void run() { dataUpdate(ev); } });
            return;
        }
        ProgressInfo progress=null;
        // ProgressInfo, when present as the event data, tells whether the load spans several
        // series or several images, so the percentage is scaled once more below.
        if (dfe.data != null && dfe.data instanceof ProgressInfo)
            progress = (ProgressInfo)dfe.data;

        // Any value of 100 or more closes the popup instead of updating it.
        if (dfe.percentThru < 100)
        {
            int perc = dfe.percentThru;
            if (dfe.totalImages > 0)
            {
                // Folds the per-image percentage into an overall one with integer division: image
                // 3 of 4 at 50% gives (3-1)*100/4 + 50/4 = 50 + 12 = 62.
                perc = (dfe.imagen-1)*100/dfe.totalImages + dfe.percentThru/dfe.totalImages;
            }
            if (progress != null)
            {
                if (progress.isSeriesOp)
                {
                    // Scales again across series: 62% within series 2 of 3 becomes (2-1)*100/3 +
                    // 62/3 = 33 + 20 = 53.
                    perc = (progress.seriesNumber-1)*100/progress.numberOfSeries
                         + perc/progress.numberOfSeries;

                    setAlertPercent(this, "Loading Series "+progress.seriesNumber
                                    +" of "+progress.numberOfSeries
                                    +" Image "+dfe.imagen+"/"+dfe.totalImages,
                                    perc);
                }
                else
                {
                    // Same scaling across images, applied only when more than one image is loaded;
                    // with one image the value passes through unchanged.
                    if (progress.numberOfImages > 1)
                        perc = (perc/progress.numberOfImages)
                             + (progress.imageNumber -1)*100/progress.numberOfImages;
                    setAlertPercent(this, "Loading Image "+progress.imageNumber+" of "
                                    +progress.numberOfImages, perc);
                }
            }
            else
            {
                setAlertPercent(this, "Loading "+dfe.imagen+" of "+dfe.totalImages, perc);
            }
        }
        else
            alertDone(this);
    }

    /**
     * Transparent, null-layout overlay holding at most one AlertPopup, centered over the wizard;
     * the first alert call creates the popup and later calls update it in place.
     */
    private static class AlertLayer extends JPanel
    {
        private Component client;
        private AlertPopup notice;

        public AlertLayer(ProtocolWizard tv)
        {
            setOpaque(false);
            setLayout(null);
        }

        public void alertDone(Component client)
        {
            // Any client's call removes the current popup; the client argument is not compared
            // with the one that created it.
            if (notice != null)
            {
                remove(notice);
                notice = null;
            }
            Object h = null;
        }

        public void setAlertMessage(Component client, String message)
        {
            // Only the first call creates a popup; later calls reuse it even when the client
            // differs, so this field just records the most recent caller.
            this.client = client;

            if (notice == null)
            {
                notice = makeAlert(client, message, 0);
                add(notice);
            }
            else
            {
                notice.setValue(message);
            }
        }
        public void setAlertPercent(Component client, String message, int percent)
        {
            this.client = client;

            if (notice == null)
            {
                notice = makeAlert(client, message, percent);
                add(notice);
            }
            else
            {
                notice.setValue(message, percent);
            }
        }

        /**
         * Centers using the layer's current size; doLayout re-centers it each time WizardLayers
         * resizes the layer.
         */
        private AlertPopup makeAlert(Component client, String message, int percent)
        {
            AlertPopup notice = new AlertPopup(client, message, percent);
            Dimension ps = notice.getPreferredSize();
            Dimension frame = getSize();
            notice.setBounds((frame.width-ps.width)/2, (frame.height-ps.height)/2,
                             ps.width, ps.height);
            return notice;
        }

        /**
         * Keeps the popup centered after a resize: a 200x80 popup in an 800x600 layer is placed at
         * (300, 260).
         */
        public void doLayout()
        {
            if (notice != null)
            {
                Dimension ps = notice.getPreferredSize();
                Dimension frame = getSize();
                notice.setBounds((frame.width-ps.width)/2, (frame.height-ps.height)/2,
                                 ps.width, ps.height);
            }
        }
    }

    /**
     * Layered pane with no layout manager in which every layer is stretched to the full pane on
     * each layout pass.
     */
    private static class WizardLayers extends JLayeredPane
    {
        final ProtocolWizard owner;

        public WizardLayers(final ProtocolWizard wiz)
        {
            owner = wiz;

            setLayout(null);
            setOpaque(false);
        }

        public void addLayer(Component comp, int layer)
        {
            // The layer is recorded on the component before it is added, so add places the
            // component at that depth.
            setLayer(comp, layer);
            this.add(comp);
        }

        /**
         * Each child is sized to the whole pane and laid out at once, so the matcher page and the
         * alert overlay always cover the same area.
         */
        public void doLayout()
        {
            Dimension d = getSize();
            for (int i=0; i<getComponentCount(); i++)
            {
                Component c = getComponent(i);
                c.setBounds(0, 0, d.width, d.height);
                c.doLayout();
            }
        }
    }

    /**
     * Top level wizard page: protocol name and details, the matching rules
     * page and the protocol editor page.
     */
    private static class ProtocolMatcher extends JPanel
        implements ActionListener, IconSelectionListener, DocumentListener, ItemListener
    {
        private final ProtocolWizard owner;
        private Thumbnail tn;
        private MatchPanel matchPanel;
        private ProtocolPanel protPanel;
        /**
         * Receives the Quit button's "cancel" command; the wizard passes itself here.
         */
        private ActionListener exitListener;
        private JButton changeIcon;
        private JButton nextB;
        private JButton backB;
        private JButton cancelB;
        private JLabel nameL;
        private JTextField nameF;
        private JLabel descL;
        private JTextField descF;
        private JLabel authL;
        private JTextField authF;
        private JLabel dateL;
        private JTextField dateF;
        private JCheckBox autoRun;
        private Frame parentFrame;
        /**
         * Comma-separated text from getModality, drawn beside the icon and written into saved
         * protocols; "*" when only the skipped non-image modalities were listed.
         */
        private String modality;
        private Font bigFont;
        private JLabel nameStar;
        private JLabel altProts;
        private JComboBox altProtsList;
        /**
         * Query process of the example model, used to look up icons and library protocols and
         * saved under "fm list".
         */
        private String queryProcess;
        private ListFields fields;
        private String entry;

        /**
         * Both pages are built in the same area; only the match page is visible at first, and Next
         * stays disabled until nextIsAllowed finds a name and at least one rule.
         */
        public ProtocolMatcher(ProtocolWizard wiz, Frame parent, ActionListener exitListener)
        {
            owner = wiz;
            parentFrame = parent;
            this.exitListener = exitListener;
            setLayout(null);

            bigFont = new Font("ariel", Font.BOLD, 16);

            matchPanel = new MatchPanel(wiz);
            // Rule adds and deletes are forwarded here, and actionPerformed's fallback branch
            // re-runs nextIsAllowed for them.
            matchPanel.addRuleListener(this);
            add(matchPanel);

            protPanel = new ProtocolPanel(wiz, this);
            protPanel.setVisible(false);
            // Lets the editor's "Use as Icon" menu item reach iconSelected on this panel.
            protPanel.addIconSelectionListener(this);
            add(protPanel);

            changeIcon = new JButton(NCaseUI.getTranslation("Change Icon")+"...");
            changeIcon.setActionCommand("changeicon");
            changeIcon.addActionListener(this);
            changeIcon.setBackground(getBackground());
            add(changeIcon);

            nameL = new JLabel(NCaseUI.getTranslation("Protocol Name")+":");
            nameL.setBackground(getBackground());
            add(nameL);

            altProts = new JLabel(NCaseUI.getTranslation("Library")+":");
            altProts.setBackground(getBackground());
            add(altProts);

            String [] none = new String [] { NCaseUI.getTranslation("No Matches Found") };
            altProtsList = new JComboBox(none);
            altProtsList.addItemListener(this);
            altProtsList.setEnabled(false);
            add(altProtsList);

            nameStar = new JLabel("*");
            nameStar.setBackground(getBackground());
            nameStar.setForeground(Color.red);
            nameStar.setVisible(false);
            add(nameStar);

            descL = new JLabel(NCaseUI.getTranslation("Description")+":");
            descL.setBackground(getBackground());
            add(descL);

            authL = new JLabel(NCaseUI.getTranslation("Creator")+":");
            authL.setBackground(getBackground());
            add(authL);

            dateL = new JLabel(NCaseUI.getTranslation("Date")+":");
            dateL.setBackground(getBackground());
            add(dateL);

            nameF = new JTextField();
            nameF.getDocument().addDocumentListener(this);
            add(nameF);

            descF = new JTextField();
            add(descF);

            authF = new JTextField();
            add(authF);

            dateF = new JTextField();
            // Read-only; filled from the protocol's or the library thumbnail's modification time.
            dateF.setEditable(false);
            add(dateF);

            autoRun = new JCheckBox(NCaseUI.getTranslation("Run this Protocol when the user double clicks")+"...");
            autoRun.setBackground(getBackground());
            autoRun.setActionCommand("autorun");
            autoRun.addActionListener(this);
            add(autoRun);

            nextB = new JButton(NCaseUI.getTranslation("Next"));
            nextB.setActionCommand("next");
            nextB.setEnabled(false);
            nextB.addActionListener(this);
            add(nextB);

            backB = new JButton(NCaseUI.getTranslation("Back"));
            backB.setActionCommand("back");
            backB.addActionListener(this);
            backB.setEnabled(false);
            add(backB);

            cancelB = new JButton(NCaseUI.getTranslation("Quit"));
            cancelB.setActionCommand("cancel");
            // Quit goes straight to the exit listener rather than through this panel's
            // actionPerformed.
            cancelB.addActionListener(this.exitListener);
            add(cancelB);
        }

        public Dimension getPreferredSize()
            { return new Dimension(owner.PWIDTH, owner.PHEIGHT); }

        public void doLayout()
        {
            Dimension d = getSize();

            // Both pages share one rectangle below the 100-pixel header area and above the
            // 37-pixel button strip.
            matchPanel.setBounds(2, 100, d.width-4, d.height-137);
            protPanel.setBounds(2, 100, d.width-4, d.height-137);

            int tbw = protPanel.getToolbarWidth();
            int tbx = d.width-(tbw+4);
            // Buttons are sized from the toolbar width: with a 240-pixel toolbar in an 800-wide
            // panel, bw is 80, Next starts at 712 and Back at 632, each 78 wide, and Quit spans
            // from 556 to 630, so the three line up over the toolbar column.
            int bw = tbw/3;
            int bwid = bw-2;

            Dimension ps = nextB.getPreferredSize();
            int x = d.width-(bw+8);
            int y = d.height-(ps.height+8);
            nextB.setBounds(x, y, bwid, ps.height);

            ps = backB.getPreferredSize();
            x -= bw;
            backB.setBounds(x, y, bwid, ps.height);

            ps = cancelB.getPreferredSize();
            cancelB.setBounds(tbx, y, x-(tbx+2), ps.height);

            Dimension psIcon = changeIcon.getPreferredSize();
            Dimension psName = nameL.getPreferredSize();
            y = 8;
            // left is the x where the input fields begin; it leaves room for the Change Icon
            // button width, the name label width and 32 more pixels, and labels are right-aligned
            // 4 pixels before it.
            int left = 32+psIcon.width+psName.width;
            int fw = d.width-(left+8);
            nameL.setBounds(left-(psName.width+4), y, psName.width, psName.height);

            ps = nameStar.getPreferredSize();
            // The red star sits just left of the name label, raised by half the label height.
            nameStar.setBounds(left-(psName.width+ps.width+4), y-psName.height/2, ps.width, ps.height);

            Dimension psField = nameF.getPreferredSize();
            // The name field takes about half of the field width; the Library label and combo fill
            // the rest of the row.
            nameF.setBounds(left, y-4, fw/2-6, psField.height);

            x = left+fw/2+6;
            ps = altProts.getPreferredSize();
            altProts.setBounds(x, y, ps.width, ps.height);

            x += ps.width+4;
            altProtsList.getPreferredSize();
            altProtsList.setBounds(x, y-4, d.width-(x+9), psField.height);

            y += psName.height+8;
            ps = descL.getPreferredSize();
            descL.setBounds(left-(ps.width+4), y, ps.width, ps.height);
            Dimension ps2 = descF.getPreferredSize();
            descF.setBounds(left, y-4, fw, ps2.height);

            y += ps.height+8;
            ps = authL.getPreferredSize();
            authL.setBounds(left-(ps.width+4), y, ps.width, ps.height);
            ps2 = authF.getPreferredSize();
            authF.setBounds(left, y-4, fw/2-6, ps2.height);

            x = left+6+fw/2;
            ps = dateL.getPreferredSize();
            dateL.setBounds(x, y, ps.width, ps.height);
            x += 4+ps.width;
            ps2 = dateF.getPreferredSize();
            dateF.setBounds(x, y-4, d.width-(x+8), ps2.height);

            y += ps.height+4;
            // The Change Icon button goes under the icon area at the left, on the same row as the
            // auto-run checkbox.
            changeIcon.setBounds(4, y-4, psIcon.width, psIcon.height);
            ps = autoRun.getPreferredSize();
            autoRun.setBounds(left-4, y, ps.width, ps.height);
        }

        public void setThumbnail(Thumbnail tn)
            { setThumbnail(tn, false); }

        public void setThumbnail(Thumbnail tn, boolean iconOnly)
        {
            // iconOnly true replaces just the icon and leaves the match panel's rules alone; false
            // also reloads the rules from the thumbnail's matching rules.
            this.tn = tn;
            protPanel.setThumbnail(tn);
            if (! iconOnly)
                matchPanel.setThumbnail(tn);
        }

        public void paint(Graphics g)
        {
            // Painted after the children, so the 48x48 icon at (4,4) and the modality text at
            // (56,18) appear over the panel's top-left area.
            super.paint(g);
            if (tn != null)
            {
                tn.setPreferredSize(new Dimension(48, 48));
                tn.setBackground(getBackground());
                tn.paintIcon(this, g, 4, 4);
            }
            if (modality != null)
            {
                g.setColor(Color.black);
                g.setFont(bigFont);
                g.drawString(modality, 56, 18);
            }
        }

        public void setQueryModel(QueryListModel model, String entry, HeaderFileLoader hfl)
        {
            // If Back is enabled the editor page is showing, so the wizard returns to the match
            // page before the new example is swapped in.
            matchPanel.setExampleQueryResult(model, entry);
            if (backB.isEnabled())
                previousPage();

            queryProcess = model.getQueryProcess();
            fields = model.getFields();
            this.entry = entry;

            // Icon of the selected query entry; its matching rules fill the match panel and its
            // menu picks the starting protocol.
            Thumbnail thumb = ImageServerFactory.getDefaultThumbnailServer()
                                  .getThumbnail(queryProcess, entry, fields);
            setThumbnail(thumb);
            modality = getModality(model.getFields(), model.getQueryProcess(), entry);

            Protocol p = getDefaultProtocol(thumb);
            // This call also registers for and starts the header loader, so image files arrive
            // asynchronously after this point.
            protPanel.setProtocol(p, model, entry, hfl);

            // Each match is a [name, description] pair shown as "name - description";
            // itemStateChanged splits on " - " to get the name back.
            String [][] matches = listProtocolsFor(model.getQueryProcess(), modality, p.protocolName());
            if (matches != null && matches.length > 0)
            {
                String [] items = new String[matches.length];
                for (int i=0; i<items.length; i++)
                {
                    String [] match = matches[i];
                    items[i] = match[0]+" - "+match[1];
                }
                altProtsList.setModel(new DefaultComboBoxModel(items));
                altProtsList.setEnabled(true);
            }
            else
            {
                // With no library protocols the combo shows a single disabled placeholder.
                String [] items = new String [] { NCaseUI.getTranslation("No Matches Found") };
                altProtsList.setModel(new DefaultComboBoxModel(items));
                altProtsList.setEnabled(false);
            }

            nameF.setText(p.protocolName());
            descF.setText(p.protocolDescription());
            authF.setText(p.protocolCreator());
            // Shows the modification date and the normalized time, followed by the literal " GMT".
            dateF.setText(NCaseUI.getFormattedDate(p.lastModified())+" "
                          +NCaseUI.getFormattedTime(NCaseUI.getNormalizedTime(p.lastModified()))
                          +" GMT");
            autoRun.setSelected(thumb.getAutoRun());
            nextIsAllowed();
        }

        /**
         * Lists the library protocols for the process and modality. The current
         * protocol is moved to the front; without one a "New..." entry is put first.
         */
        private String [][] listProtocolsFor(String process, String modality, String current)
        {
            String [][] list = ImageServerFactory.getDefaultThumbnailServer().listProtocolsFor(process, modality);
            if (list == null)
                return list;

            // With a non-blank current name the list is reordered in place by swapping that entry
            // with the first, e.g. [A, B, C] with current "C" becomes [C, B, A]; a name not found,
            // or a list shorter than two, is returned unchanged.
            if (current != null && current.trim().length() >= 1)
            {
                if (list.length < 2)
                    return list;
                for (int i=0; i<list.length; i++)
                {
                    String [] item = list[i];
                    if (current.equals(item[0]))
                    {
                        if (i == 0)
                            return list;
                        list[i] = list[0];
                        list[0] = item;
                        return list;
                    }
                }
                return list;
            }

            // Without a current name the result is one longer, with the "New..." entry first; its
            // name ends in "...", which itemStateChanged uses to start a blank protocol.
            String [][] ret = new String[list.length+1][];
            String [] newItem = new String[2];
            newItem[0] = NCaseUI.getTranslation("New")+"...";
            newItem[1] = NCaseUI.getTranslation("A New Hanging Protocol");
            ret[0] = newItem;
            System.arraycopy(list, 0, ret, 1, list.length);
            return ret;
        }

        private String getModality(ListFields fields, String process, String entry)
        {
            // Tries the "Modalities" field, then "Modality", then falls back on the process name:
            // NM for "study -q", adac* and micas*, PT for ecat*, and OT for anything else.
            String mod = fields.getFieldValue(entry, "Modalities");
            if (mod == null)
            {
                mod = fields.getFieldValue(entry, "Modality");
                if (mod == null)
                {
                    if ("study -q".equals(process) || process.startsWith("adac")
                        || process.startsWith("micas"))
                        mod = "NM";
                    else if (process.startsWith("ecat"))
                        mod = "PT";
                    else
                        mod = "OT";
                }
            }

            // non-image modalities are left out
            String [] skip = new String [] { "KO", "SR", "PR" };
            // Filters the comma list case-insensitively: "CT,SR,PT" gives "CT,PT", and a list
            // holding only KO, SR or PR gives "*".
            StringTokenizer st = new StringTokenizer(mod, ",");
            String ret = "";
            while (st.hasMoreTokens())
            {
                String tok = st.nextToken();
                boolean skipped = false;
                for (int i=0; i<skip.length; i++)
                {
                    if (skip[i].equalsIgnoreCase(tok))
                    {
                        skipped = true;
                        break;
                    }
                }
                if (skipped)
                    continue;
                if (ret.length() < 1)
                    ret = tok;
                else
                    ret = ret+","+tok;
            }
            if (ret.length() < 1)
                ret = "*";
            return ret;
        }

        public void actionPerformed(ActionEvent ae)
        {
            // Commands come from this panel's buttons and checkbox, from the toolbar's Save, Apply
            // and Publish buttons, and from MatchPanel's forwarded rule events; anything
            // unrecognised, such as addrule or delrule, just re-checks Next.
            String command = ae.getActionCommand();
            if ("next".equals(command))
                nextPage();
            else if ("back".equals(command))
                previousPage();
            else if ("changeicon".equals(command))
                selectIcon();
            else if ("save".equals(command))
                doSave(true);
            else if ("apply".equals(command))
                doSave(false);
            else if ("publish".equals(command))
                doPublish();
            else if ("autorun".equals(command))
                setAutoRun(autoRun.isSelected());
            else
                nextIsAllowed();
        }

        public void itemStateChanged(ItemEvent ie)
        {
            // Only the SELECTED half of a combo change is handled; the deselect event of the old
            // item is ignored.
            if (ie.getStateChange() != ItemEvent.SELECTED)
                return;

            String item = (String)altProtsList.getSelectedItem();
            String name = item.substring(0, item.indexOf(" - "));
            // Choosing the entry whose name matches the current name does nothing, so the protocol
            // in progress is not reloaded.
            if (name.equals(nameF.getText()))
                return;

            DefaultThumbnailServer server = ImageServerFactory.getDefaultThumbnailServer();
            DefaultShowProtocol p;
            Thumbnail thumb;
            // The "New..." entry gives an empty show protocol with a default icon; any other entry
            // loads the named library protocol and its thumbnail.
            if (name.endsWith("..."))
            {
                p = new DefaultShowProtocol("");
                thumb = server.getThumbnail("filestore.gif");
            }
            else
            {
                p = new VLoadProtocol(name);
                thumb = server.getThumbnail(queryProcess, name);
            }
            // This overload reuses the files already loaded instead of restarting the loader.
            protPanel.setProtocol(p);
            setThumbnail(thumb);

            nameF.setText(thumb.getTitle());
            descF.setText(thumb.getDescription());
            authF.setText(thumb.getAuthor());
            dateF.setText(NCaseUI.getFormattedDate(thumb.lastModified())+" "
                          +NCaseUI.getFormattedTime(NCaseUI.getNormalizedTime(thumb.lastModified()))
                          +" GMT");
            autoRun.setSelected(thumb.getAutoRun());

            // Returns to the match page so the newly loaded rules are what the user sees next.
            if (backB.isEnabled())
                previousPage();
            nextIsAllowed();
        }

        private boolean nextIsAllowed()
        {
            // Next needs a non-blank name and at least one rule; the red stars show whichever is
            // missing.
            String val = nameF.getText();
            boolean named = (val != null && val.trim().length() > 0);
            boolean b = named && matchPanel.getNumRules() > 0;
            nextB.setEnabled(b);
            nameStar.setVisible(! named);
            matchPanel.setStarCommentsVisible(matchPanel.getNumRules() < 1);
            return b;
        }

        /**
         * Fired by edits to the name field, keeping Next and the name star up to date while
         * typing.
         */
        public void removeUpdate(DocumentEvent e)
            { nextIsAllowed(); }
        public void insertUpdate(DocumentEvent e)
            { nextIsAllowed(); }
        public void changedUpdate(DocumentEvent e)
            { nextIsAllowed(); }

        private void setAutoRun(boolean b)
            { }

        private void nextPage()
        {
            matchPanel.setVisible(false);
            protPanel.setVisible(true);
            nextB.setEnabled(false);
            backB.setEnabled(true);
            // The name becomes read-only on the editor page, so the name used by doSave cannot
            // change while the layout is being edited.
            nameF.setEditable(false);
            repaint();
        }

        private void previousPage()
        {
            protPanel.setVisible(false);
            matchPanel.setVisible(true);
            nextB.setEnabled(true);
            backB.setEnabled(false);
            nameF.setEditable(true);
            repaint();
        }

        /**
         * Builds the protocol file from the current state. save true writes it to the icon cache;
         * false ("Apply") only registers it in memory. Returns null when there is no thumbnail or
         * the write fails.
         */
        private DicomFile doSave(boolean save)
        {
            Thumbnail thumb = protPanel.getThumbnail();
            if (thumb == null)
                return null;

            String name = nameF.getText();
            // A blank name falls back to the editor's protocol name, which is "UnknownProtocol"
            // when no protocol is set.
            if (name == null || name.trim().length() < 1)
                name = protPanel.getName();

            thumb.setAutoRun(autoRun.isSelected());
            DicomFile df = thumb.getDicomImage();
            // Rule set of name[n] entries from the match table; the puts below add the protocol's
            // other settings to it.
            Hdr rules = matchPanel.getMatchingRules();

            if (modality != null)
            {
                df.put("[0x0008][0x0060]", modality);
                df.put("modality", modality);
                rules.put("modality", modality);
            }
            if (queryProcess != null)
            {
                df.put("fm list", queryProcess);
                rules.put("fm list", queryProcess);
            }
            rules.put("menu[0]", "Show");
            df.put("menu[0]", "Show");
            // For name "Chest" this gives "\"Display Chest\" vload Chest", the same "vload " form
            // that getDefaultProtocol reads back from a thumbnail's menu.
            rules.put("show[0]", "\"Display "+name+"\" vload "+name);
            df.put("show[0]", "\"Display "+name+"\" vload "+name);

            // Adds the per-page screen formats keyed by the name, such as "Chest.monitors" and
            // "Chest.format[0]".
            rules.copy(protPanel.getScreenFormats(name));
            rules.put("autorun", ""+autoRun.isSelected());
            rules.put("author", authF.getText());
            rules.put("description", descF.getText());
            rules.put("protocol name", name);
            rules.put(name+".extras", ""+protPanel.extrasSelected());

            Calendar now = Calendar.getInstance();
            // The current date and time are each written twice, into two date tags and two time
            // tags.
            df.put("[0x0008][0x0012]", NCaseUI.getNormalizedDate(now.getTime()));
            df.put("[0x0008][0x0013]", NCaseUI.getNormalizedTime(now.getTime()));
            df.put("[0x0008][0x0021]", NCaseUI.getNormalizedDate(now.getTime()));
            df.put("[0x0008][0x0031]", NCaseUI.getNormalizedTime(now.getTime()));

            byte [] bytes;
            try
            {
                // The rule text is encoded in the system charset, falling back to the platform
                // default encoding if that fails.
                bytes = rules.toLinesString().getBytes(NCaseUI.getSystemCharset());
            }
            catch (Exception e)
            {
                bytes = rules.toLinesString().getBytes();
            }
            df.put("[0x0009][0x1200]", bytes);

            String fingerPrint = protPanel.getFingerPrint();
            // Fingerprints already stored on the thumbnail are kept; an entry with the same
            // fingerprint is replaced by the new rules.
            Hdr fingerPrints = thumb.getFingerPrints();
            if (fingerPrints == null)
                fingerPrints = new Hdr();
            // The rule text's newlines become carriage returns so the multi-line text is stored as
            // a single value in the fingerprint list.
            fingerPrints.put(fingerPrint, rules.toLinesString().replace('\n', '\r'));
            df.put("[0x0009][0x1201]", fingerPrints.toLinesString().getBytes());

            df.put("[0x0020][0x0010]", name);
            // The name is lower-cased with the system locale, so names differing only in case get
            // the same ID; a minus sign becomes '0', e.g. a hash of -123 gives "0123", keeping the
            // ID to digits and dots.
            String hash = new Integer(name.toLowerCase(NCaseUI.getSystemLocale()).hashCode()).toString();
            hash = hash.replace('-', '0');
            df.put("[0x0020][0x000d]", "1.2.826.0.1.3680043.2.526.777."+hash);
            df.put("[0x0008][0x0020]", "");
            df.put("[0x0008][0x0030]", "");
            df.put("[0x0008][0x0050]", name);
            df.put("[0x0008][0x103e]", descF.getText());
            df.put("[0x0008][0x1030]", "Hanging Protocol");
            df.put("[0x0020][0x000e]", DicomDict.uniqueInstanceID(df));
            df.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(df));

            String cache = NCaseUI.getLocalIconCache();
            // The path is set even when not saving, because the thumbnail server registers the
            // icon under it below.
            df.path = cache+NCaseUI.getFileSeparator()+name;

            if (save)
            {
                try
                {
                    // A failure to create the cache directory is only traced; a failing write then
                    // shows the error dialog.
                    new File(cache).mkdirs();
                }
                catch (Exception e)
                {
                    NCaseUI.trace("ProtocolWizard", "doSave make cache exception:"+e, 2);
                }
                try
                {
                    df.flush();
                }
                catch (Exception e)
                {
                    NCaseUI.trace("ProtocolWizard", "doSave exception:"+e, 2);
                    JOptionPane.showMessageDialog(this, NCaseUI.getTranslation("The protocol could not be saved")+": "+e,
                                                  "Hanging Protocol Wizard", JOptionPane.ERROR_MESSAGE);
                    // A failed write returns before the thumbnail server is updated.
                    return null;
                }
            }

            ThumbnailServer server = ImageServerFactory.getDefaultThumbnailServer();
            // The rules are copied into the file after any write, so they become plain fields of
            // the in-memory icon only.
            df.copy(rules);
            server.addIcon(df.path, df);
            return df;
        }

        private void doPublish()
        {
            // When no library is configured this is only traced and the method carries on.
            String lib = NCaseUI.getString("HangingProtocol.lib");
            if (lib == null)
                NCaseUI.trace("ProtocolWizard", "doPublish Error - no destination server", 2);

            // Writes locally only if HangingProtocol.saveEnabled (default true), the same setting
            // that makes the toolbar show Save rather than Apply.
            DicomFile df = doSave(NCaseUI.getBoolean("HangingProtocol.saveEnabled", true));
            if (df == null)
            {
                NCaseUI.trace("ProtocolWizard", "doPublish Error - no data", 2);
                return;
            }
            // These two tags are set to "$PROTOCOL" only on the stored copy, after any local write
            // has already happened.
            df.put("[0x0010][0x0010]", "$PROTOCOL");
            df.put("[0x0010][0x0020]", "$PROTOCOL");
            try
            {
                // A failed store is only traced; the user sees no message.
                new DicomStudyRootList(lib).store(df, "PWIZ");
            }
            catch (Exception e)
            {
                NCaseUI.trace("ProtocolWizard", "doPublish store failed:"+e, 2);
            }
        }

        private void selectIcon()
        {
            // The current icon is passed as the starting choice; a null selection leaves
            // everything unchanged.
            IconChooser chooser = new IconChooser(parentFrame, "Protocol Icon..", tn);
            chooser.setVisible(true);
            Thumbnail sel = chooser.getSelection();
            if (sel == null)
                return;
            // Only the icon changes; the match rules stay as the user set them.
            setThumbnail(sel, true);
            repaint();
        }

        public void iconSelected(Image image)
        {
            // One byte per pixel for the indexed image, e.g. a 64x64 image needs 4096 bytes.
            byte [] pix = new byte[image.getWidth(null)*image.getHeight(null)];
            IndexColorModel cm = ImageFile.convertRGBToIndex(image, pix, 10);
            // The thumbnail is built from the indexed pixels and the image width, with the colour
            // model returned by the conversion.
            setThumbnail(new Thumbnail(pix, image.getWidth(null), cm), true);
            repaint();
        }

        /**
         * Finds the protocol named by the thumbnail's "load" or "vload" menu
         * command, or a blank show protocol.
         */
        private Protocol getDefaultProtocol(Thumbnail thumb)
        {
            // Menu items are scanned in order and the first usable "load " or "vload " command
            // wins; failures are traced and scanning continues. Any other exception, such as a
            // thumbnail without a menu, ends the scan silently.
            JPopupMenu menu = thumb.getMenu();
            Protocol p = null;
            try
            {
                int num = menu.getComponentCount();
                for (int i=0; i<num; i++)
                {
                    Component comp = menu.getComponent(i);
                    if (! (comp instanceof JMenuItem))
                        continue;
                    String command = ((JMenuItem)comp).getActionCommand();
                    if (command.startsWith("load "))
                    {
                        try
                        {
                            // The text after "load " is a class name, created with its no-argument
                            // constructor and used only if it is a Protocol.
                            Object o = Class.forName(command.substring("load ".length())).newInstance();
                            if (o instanceof Protocol)
                            {
                                p = (Protocol)o;
                                break;
                            }
                            NCaseUI.trace("ProtocolWizard", "load protocol["+command+"]:"
                                          +"Class is not Protocol", 2);
                        }
                        catch (Exception e)
                        {
                            NCaseUI.trace("ProtocolWizard", "load protocol error["+command+"]:"+e, 2);
                        }
                    }
                    else if (command.startsWith("vload "))
                    {
                        try
                        {
                            p = new VLoadProtocol(command.substring("vload ".length()));
                            break;
                        }
                        catch (Exception e)
                        {
                            NCaseUI.trace("ProtocolWizard", "vload protocol error["+command+"]:"+e, 2);
                        }
                    }
                }
            }
            catch (Exception e) {}

            // Whatever protocol was found, its description, creator and date are replaced with the
            // thumbnail's.
            if (p == null)
                p = new DefaultShowProtocol("");
            p.setDescription(thumb.getDescription());
            p.setCreator(thumb.getAuthor());
            p.setLastModified(thumb.lastModified());
            return p;
        }
    }

    /**
     * Right-hand control column for the editor page: monitor count, current page title, page add
     * and delete, TvModeControls formatting, report and extras toggles, Save/Apply and Publish.
     * setProtocol must come before monitor changes and setCurrentSelection before page commands;
     * until smp is set actionPerformed ignores everything.
     */
    private static class EditorToolBar extends JPanel implements ActionListener, DocumentListener, ItemListener
    {
        private JComboBox numMonitors;
        private JTextField title;
        private JTextField pageTitle;
        private JLabel activate;
        private JButton addAfter;
        private JButton addBefore;
        private JButton deleteCurrent;
        private TvModeControls formatter;
        private JCheckBox showReports;
        private JCheckBox showExtras;
        private JButton save;
        private JButton publish;
    
        private MultiMonitorProtocol mmp;
        private SingleMonitorProtocol smp;
        /**
         * Monitor and page last reported by setCurrentSelection; page commands act on these.
         */
        private int monitorNum;
        private int pageNum;
        private Thumbnail thumb;

        public EditorToolBar(final ProtocolWizard wiz, ActionListener saveListener)
        {
            setLayout(null);

            activate = new JLabel(NCaseUI.getTranslation("Activate")+":");
            activate.setBackground(getBackground());
            add(activate);

            String [] anditems = new String []
            {
                "1 Monitor",
                "2 Monitors",
                "3 Monitors",
            };
            numMonitors = new JComboBox(anditems);
            numMonitors.addItemListener(this);
            add(numMonitors);

            // Title shows the monitor number; setCurrentSelection rewrites it as " Monitor n,".
            title = new JTextField(" Monitor 1, ");
            title.setBackground(getBackground());
            title.setEditable(false);
            add(title);

            pageTitle = new JTextField("Page 1");
            pageTitle.setBackground(getBackground());
            pageTitle.setEditable(false);
            // Edits to the page title are written back to the current page through
            // updatePageTitle.
            pageTitle.getDocument().addDocumentListener(this);
            add(pageTitle);

            addAfter = new JButton("Add Page After..");
            addAfter.setEnabled(false);
            addAfter.setActionCommand("addafter");
            addAfter.addActionListener(this);
            add(addAfter);

            addBefore = new JButton("Add Page Before..");
            addBefore.setActionCommand("addbefore");
            addBefore.addActionListener(this);
            add(addBefore);

            deleteCurrent = new JButton("Delete Page");
            deleteCurrent.setEnabled(false);
            deleteCurrent.setActionCommand("del");
            deleteCurrent.addActionListener(this);
            add(deleteCurrent);

            // TvModeControls sends its screenformat, setmatrix, triangulate and xref commands to
            // this toolbar's actionPerformed.
            formatter = new TvModeControls(this,true);
            formatter.setBackground(getBackground());
            formatter.setBorder(null);
            formatter.setHandlesEnabled(false);
            formatter.setLeftMargin(2);
            add(formatter);

            showReports = new JCheckBox("Show Reports");
            showReports.setActionCommand("reports");
            showReports.setBackground(getBackground());
            showReports.setSelected(true);
            showReports.addActionListener(this);
            add(showReports);

            showExtras = new JCheckBox("Show Extras");
            showExtras.setActionCommand("extras");
            showExtras.setBackground(getBackground());
            showExtras.setSelected(true);
            showExtras.addActionListener(this);
            add(showExtras);

            // The save button sends "save" or "apply" to ProtocolMatcher, which calls doSave with
            // true or false.
            if (NCaseUI.getBoolean("HangingProtocol.saveEnabled", true))
            {
                save = new JButton("Save Protocol");
                save.setActionCommand("save");
            }
            else
            {
                save = new JButton("Apply Protocol");
                save.setActionCommand("apply");
            }
            save.addActionListener(saveListener);
            add(save);

            publish = new JButton("Publish Protocol");
            publish.setActionCommand("publish");
            publish.addActionListener(saveListener);
            // Publish is enabled only when publishing is allowed (default true) and a library is
            // configured.
            publish.setEnabled(NCaseUI.getBoolean("HangingProtocol.publishEnabled", true)
                               && NCaseUI.getString("HangingProtocol.lib") != null );
            add(publish);
        }

        public void removeUpdate(DocumentEvent e)
            { updatePageTitle(); }
        public void insertUpdate(DocumentEvent e)
            { updatePageTitle(); }
        public void changedUpdate(DocumentEvent e)
            { updatePageTitle(); }
        private void updatePageTitle()
        {
            // setCurrentSelection's setText also fires these document events; the equality check
            // avoids writing the same title back to the page.
            String current = smp.getPageTitle(pageNum);
            String enew = pageTitle.getText();
            if (enew.equals(current))
                return;

            smp.setPageTitle(pageNum, enew);
        }

        public void itemStateChanged(ItemEvent e)
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                // Combo index 0 to 2 maps to 1 to 3 monitors.
                int num = numMonitors.getSelectedIndex();
                mmp.setEditableMonitors(num+1);
            }
        }

        public void setMonitors(int val)
        {
            // Converts a count to a combo index: 2 selects index 1, and 0 or less clamps to index
            // 0. Selecting only when different avoids an item event that would call
            // setEditableMonitors again.
            val--;
            if (val < 0)
                val = 0;
             if (numMonitors.getSelectedIndex() != val)
                numMonitors.setSelectedIndex(val);
        }

        public void setCurrentSelection(SingleMonitorProtocol smp,
                                        int monitor, int pageNum)
        {
            monitorNum = monitor;
            this.pageNum = pageNum;
            this.smp = smp;

            title.setText(" Monitor "+(monitor+1)+",");
            pageTitle.setText(smp.getPageTitle(pageNum));
            // The final page of a monitor cannot be renamed or deleted and no page can be added
            // after it.
            boolean last = (pageNum == smp.getNumPages()-1);
            pageTitle.setEditable(!last);
            deleteCurrent.setEnabled(! last);
            addAfter.setEnabled(! last);
            showReports.setSelected(smp.reportsEnabled());

            SplashPage page = smp.getPage(pageNum);
            // A missing page leaves the format controls in their previous state.
            if (page == null)
                return;
            formatter.setTriangulationEnabled(page.isTriangulatable());
            formatter.setTriangulated(page.triangulationSelected());
            formatter.setMatrixEnabled(!page.triangulationSelected());
            // Format choice is offered when the page is triangulated or shows more than one
            // series; the matrix choice only when it is not triangulated.
            formatter.setFormatEnabled(page.triangulationSelected()
                                       || (page.getNumSeries() > 1));
            formatter.setXrefEnabled(page.currentCouldBeXRefed());
            formatter.setXrefOn(page.isXrefed());
        }

        public void setProtocol(MultiMonitorProtocol mmp)
        {
            this.mmp = mmp;
        }

        public void doLayout()
        {
            Dimension d = getSize();

            int pad=2;
            int y=4;
            // The monitor combo is pinned to the top-right with its label to the left, rows are
            // stacked downward from y=30, and Save and Publish are pinned to the bottom edge.
            Dimension ps = numMonitors.getPreferredSize();
            numMonitors.setBounds(d.width-(ps.width+pad), y,
                                  ps.width, ps.height);
            Dimension ps2 = activate.getPreferredSize();
            activate.setBounds(d.width-(ps.width+pad+4+ps2.width), y,
                               ps.width, ps.height);

            y+=26;
            ps = title.getPreferredSize();
            title.setBounds(pad, y, ps.width, ps.height);

            int x=pad+ps.width+4;
            ps = pageTitle.getPreferredSize();
            pageTitle.setBounds(x, y, d.width-(x+pad), ps.height);

            y+=ps.height+4;
            ps = addBefore.getPreferredSize();
            addBefore.setBounds(pad, y, d.width-(pad+pad), ps.height);

            y+=ps.height+4;
            ps = addAfter.getPreferredSize();
            addAfter.setBounds(pad, y, d.width-(pad+pad), ps.height);

            y+=ps.height+4;
            ps = deleteCurrent.getPreferredSize();
            deleteCurrent.setBounds(pad, y, d.width-(pad+pad), ps.height);

            y+=ps.height+8;
            ps = formatter.getPreferredSize();
            formatter.setBounds(pad, y, ps.width, ps.height);

            y+=ps.height+16;
            ps = showReports.getPreferredSize();
            showReports.setBounds(pad, y, ps.width, ps.height);

            y+=ps.height+8;
            ps = showExtras.getPreferredSize();
            showExtras.setBounds(pad, y, ps.width, ps.height);

            ps = publish.getPreferredSize();
            y = d.height-ps.height;
            publish.setBounds(pad, y, d.width-(pad+pad), ps.height);

            y -= ps.height+4;
            ps = save.getPreferredSize();
            save.setBounds(pad, y, d.width-(pad+pad), ps.height);
        }

        /**
         * The toolbar is as wide as the format controls; ProtocolPanel and ProtocolMatcher both
         * size from this value.
         */
        public int getPreferredWidth()
            { return formatter.getPreferredSize().width; }

        public void actionPerformed(ActionEvent ae)
        {
            if (smp == null)
                return;

            String command = ae.getActionCommand();
            int opage = pageNum;
            if ("addafter".equals(command))
            {
                // The new page goes after the current one, and the current page is set back to the
                // original.
                smp.addPageAt(pageNum+1);
                smp.setCurrentPage(opage);
            }
            else if ("addbefore".equals(command))
            {
                // The new page takes the current index, e.g. on page 2 it goes in at 2 and the old
                // page moves to 3, so 3 is made current.
                smp.addPageAt(pageNum);
                smp.setCurrentPage(opage+1);
            }
            else if ("del".equals(command))
            {
                smp.removePageAt(pageNum);
            }
            else if (command.startsWith("screenformat"))
            {
                SplashPage page = smp.getPage(pageNum);
                // "screenformat=3*2" passes "3*2" to the page; a bare "screenformat" uses "2*1".
                if (command.startsWith("screenformat="))
                    page.screenFormat(command.substring("screenformat=".length()));
                else
                    page.screenFormat("2*1");
            }
            else if (command.startsWith("setmatrix"))
            {
                SplashPage page = smp.getPage(pageNum);
                if (command.startsWith("setmatrix="))
                    page.setImageMatrix(command.substring("setmatrix=".length()));
                else
                    page.setImageMatrix("2*1");
            }
            else if ("triangulate".equals(command))
            {
                SplashPage page = smp.getPage(pageNum);
                // Toggles triangulation, then refreshes the format controls, since triangulation
                // changes which of them apply.
                page.doTriangulation(!page.triangulationSelected(), true);

                formatter.setTriangulated(page.triangulationSelected());
                formatter.setMatrixEnabled(!page.triangulationSelected());
                formatter.setFormatEnabled(page.triangulationSelected()
                                       || (page.getNumSeries() > 1));
            }
            else if (command.startsWith("xref"))
            {
                SplashPage page = smp.getPage(pageNum);
                // "xref=value" turns cross-references on with that value; a bare "xref" toggles
                // them.
                if (command.startsWith("xref="))
                    page.setXRefVisible(true, command.substring("xref=".length()));
                else
                    page.setXRefVisible(! page.isXrefed());
            }
            else if ("reports".equals(command))
            {
                smp.showReports(showReports.isSelected());
            }
            else
            {
                // Unknown commands return before the button states are recomputed.
                return;
            }

            // Button states follow the manager's current page, which may differ from pageNum after
            // an add or delete.
            boolean last = (smp.getCurrentPage() == smp.getNumPages()-1);
            deleteCurrent.setEnabled(! last);
            addAfter.setEnabled(! last);
        }

        public void setThumbnail(Thumbnail tn)
            { thumb = tn; }
        public Thumbnail getThumbnail()
            { return thumb; }

        public boolean extrasSelected()
            { return showExtras.isSelected(); }
        public void setExtrasSelected(boolean b)
            { showExtras.setSelected(b); }
    }

    /**
     * Tab pane with one SingleMonitorProtocol per monitor, of which the first N tabs are enabled.
     * It builds image popup menus, follows page and tab selection to update the toolbar, and takes
     * the file list from the header loader, handing it to its ProtocolManager on the event thread.
     */
    private static class MultiMonitorProtocol extends JTabbedPane
        implements TvMenuGenerator, ActionListener, ncase.swing.DisplayPageListener,
                   TabbedMenuPaneListener, Runnable, DataFileListener, ChangeListener

    {
        private final ProtocolWizard owner;
        private SingleMonitorProtocol [] monitors;
        private EditorToolBar tools;
        private Protocol protocol;
        private IconSelectionListener iconListener;
        private ProtocolManager manager;
        /**
         * Last file list delivered by the loader; reused when the user switches to another library
         * protocol.
         */
        private DataFile [] files;

        public MultiMonitorProtocol(ProtocolWizard wiz, String name, EditorToolBar tools)
        {
            owner = wiz;
            this.tools = tools;
            monitors = new SingleMonitorProtocol[wiz.MAX_MONITORS];

            // Placeholder manager with no protocol; setProtocol later replaces it and every tab's
            // component.
            manager = new ProtocolManager(null);
            for (int i=0; i<monitors.length; i++)
            {
                Thumbnail thumb = new Thumbnail(NCaseUI.getIcon("splitscreen.gif"),""+(i+1));
                thumb.setOverlayColor(Color.black);
                thumb.setPreferredSize(new Dimension(32, 32));

                ProtocolManager pm = manager.getSingleMonitorInstance(i);
                pm.addPageSelectionListener(this);
                pm.addDisplayPageListener(this);

                monitors[i] = new SingleMonitorProtocol(wiz, pm, i);
                addTab("Monitor "+(i+1), thumb, monitors[i]);

                // Only the first tab starts enabled until a protocol's monitor count is applied.
                if (i > 0)
                    setEnabledAt(i, false);
            }

            addChangeListener(this);
        }

        /**
         * Enables the first monitors tabs and disables the rest. Pages of a monitor being switched
         * off move onto the last enabled one, before its final page, and any real files on the
         * removed monitor's final page join that final page.
         */
        public void setEditableMonitors(int monitors)
        {
            int total = getTabCount();
            SingleMonitorProtocol last = null;

            int select = getSelectedIndex();
            for (int i=0; i<monitors && i != total; i++)
            {
                SingleMonitorProtocol smp = (SingleMonitorProtocol)getComponentAt(i);
                if (smp == null)
                {
                    setEnabledAt(i, false);
                    if (i == select)
                    {
                        select = 0;
                        setSelectedIndex(select);
                    }
                }
                else
                {
                    // A newly enabled monitor with no pages gets one titled "Extra Items", so it
                    // has the final page the rest of the editor relies on.
                    if (i > 0 && smp.getNumPages() < 1)
                    {
                        smp.addPageAt(0);
                        smp.setPageTitle(0, NCaseUI.getTranslation("Extra Items"));
                    }
                    setEnabledAt(i, true);
                    last = smp;
                }
            }

            // pages of monitors being switched off move to the last active one
            for (int i=monitors; i<total; i++)
            {
                // Tabs already disabled are skipped, so going from 3 to 2 monitors moves only
                // monitor 3's pages.
                if (! isEnabledAt(i))
                    continue;
                setEnabledAt(i, false);

                if (last == null)
                    continue;
                int end = last.getNumPages();
                SingleMonitorProtocol smp = (SingleMonitorProtocol)getComponentAt(i);
                if (smp == null)
                    continue;

                // Pages are inserted at the same index end-1 from the highest down, which keeps
                // their order: pages 0, 1, 2 go in as 2, 1, 0 and end up as 0, 1, 2 before the
                // final page.
                for (int pgn=smp.getNumPages()-2; pgn >= 0; pgn--)
                {
                    SplashPage page = smp.getPage(pgn);
                    String icon_label = smp.getPageTitle(pgn);
                    Icon ico = smp.getPageIcon(pgn);
                    smp.removePageAt(pgn, false);
                    last.addPageAt(end-1, page, ico, icon_label);
                }

                boolean any_extras=false;
                // After the moves, page 0 is the removed monitor's former final page; its
                // non-empty files go to last's final page and its own data set is cleared.
                SplashPage conv = smp.getPage(0);
                if (conv != null)
                {
                    Object what = conv.getPageData(0);
                    if (what != null && what instanceof Vector)
                    {
                        Vector v = (Vector)what;

                        int pend = last.getNumPages()-1;
                        SplashPage page = last.getPage(pend);
                        for (int x=0; x<v.size(); x++)
                        {
                            DataFile it = (DataFile)v.elementAt(x);
                            if (! (it instanceof ncase.util.EmptyDataFile))
                            {
                                any_extras = true;
                                page.addDataFile(it);
                            }
                        }
                        conv.setDataSet(new Vector());
                        if (any_extras)
                        {
                            last.setPageIcon(pend, NCaseUI.getIcon("splash.gif"));
                        }
                    }
                }
            }

            // If a removed tab was selected, the last enabled tab is selected instead, e.g. tab 2
            // becomes tab 1 when reducing to 2 monitors.
            if (select >= monitors)
            {
                select = monitors-1;
                setSelectedIndex(select);
            }
            // Keeps the toolbar's combo in step; setMonitors changes it only when it differs, so
            // no loop arises.
            tools.setMonitors(monitors);

            makeCurrentTabMenu();
        }

        public String getFingerPrint()
            { return manager.getFingerPrint(); }

        public void addIconSelectionListener(IconSelectionListener il)
            { iconListener = il; }

        public void setProtocol(Protocol p, QueryListModel qm, String entry,
                                HeaderFileLoader hfl)
        {
            protocol = p;

            // The extras page is added before the manager is built from the protocol.
            p.addExtrasPage();

            manager = new ProtocolManager(protocol, this);

            for (int i=0; i<owner.MAX_MONITORS; i++)
            {
                ProtocolManager pm = manager.getSingleMonitorInstance(i);
                pm.addPageSelectionListener(this);
                pm.addDisplayPageListener(this);

                SingleMonitorProtocol smp = new SingleMonitorProtocol(owner, pm, i);
                // Every tab gets a fresh SingleMonitorProtocol bound to the new manager's
                // per-monitor instance.
                setComponentAt(i, smp);
            }
            setEditableMonitors(p.getNumDefinedMonitors());

            hfl.addDataFileListener(this);
            // The loader is started only after the new tabs exist, so its files reach the new
            // manager.
            hfl.start();
        }

        public void setProtocol(Protocol p)
        {
            p.addExtrasPage();
            manager = new ProtocolManager(p, this);

            for (int i=0; i<owner.MAX_MONITORS; i++)
            {
                ProtocolManager pm = manager.getSingleMonitorInstance(i);
                pm.addPageSelectionListener(this);
                pm.addDisplayPageListener(this);

                SingleMonitorProtocol smp = new SingleMonitorProtocol(owner, pm, i);
                setComponentAt(i, smp);
            }
            setEditableMonitors(p.getNumDefinedMonitors());

            // Reuses the files from the last load, which is null if none has arrived yet.
            manager.setDataFiles(files);
        }

        public void run()
        {
            Thread.currentThread().setName("ProtocolWizard-protocol loader");
            // Runs on the event thread through invokeLater from dataUpdate.
            manager.setDataFiles(files);
        }

        public void dataUpdate(DataFileEvent dfe)
        {
            // Event id 5 is ignored silently; any other non-zero id is printed and dropped, so
            // only id 0 with Vector data is used.
            if (dfe.eventId == 5)
                return;
            if (dfe.eventId != 0)
            {
                System.out.println("ProtocolWizard.dataUpdate unexpected = "+dfe.eventId);
                return;
            }
            if (dfe.data instanceof Vector)
            {
                Vector v = (Vector)dfe.data;
                files = new DataFile[v.size()];
                for (int i=0; i<files.length; i++)
                    files[i] = (DataFile)v.elementAt(i);
                // The file array is filled here on the loader's thread and handed to the manager
                // later on the event thread by run.
                SwingUtilities.invokeLater(this);
            }
        }

        public void dataLoaded(java.awt.Component comp)
        {
            // Display callback; syncs the toolbar with the selected monitor's current page once
            // data is shown.
            int n = getSelectedIndex();
            if (n < 0)
                return;
            SingleMonitorProtocol smp = getCurrentMonitorProtocol();
            if (smp == null)
                return;

            tools.setCurrentSelection(smp, n, smp.getCurrentPage());
        }

        public void dataUpdated(java.awt.Component comp)
        {
        }
        public void pageRemoved(java.awt.Component comp)
        {
        }
        public String getName()
        {
            if (protocol != null)
                return protocol.protocolName();
            else
                return "UnknownProtocol";
        }

        public JPopupMenu makeMenu(TvObject o, int x, int y)
        {
            int totalPages= getTotalPages();
            // No menu is offered for an object without a data file.
            DataFile df = o.getDataFile();

            if (df == null)
                return null;
            JPopupMenu jpm = new JPopupMenu("Protocol Wizard");

            // For an ignored object, "Dont Ignore Series" is the only item offered.
            if (o.getIgnored())
            {
                String seriesName = df.getString("[0x0008][0x103e]","");
                JMenuItem jmi = new JMenuItem("Dont Ignore Series");
                jmi.setActionCommand("unignores="+seriesName);
                jmi.addActionListener(this);
                jmi.putClientProperty("Owner", o);
                jpm.add(jmi);
                return jpm;
            }

            // "Place on..." appears only when the enabled monitors hold more than one page in
            // total; disabled monitors, and monitors whose every page already shows the file,
            // appear as greyed items.
            if (totalPages > 1)
            {
                JMenu jm = new JMenu("Place on...");
                int total = getTabCount();

                for (int i=0; i<total; i++)
                {
                    if (! isEnabledAt(i))
                    {
                        JMenuItem item = new JMenuItem("Monitor "+(i+1));
                        item.setEnabled(false);
                        jm.add(item);
                        continue;
                    }

                    JMenu submenu=null;
                    SingleMonitorProtocol smp = (SingleMonitorProtocol)getComponentAt(i);
                    int num = smp.getNumPages();
                    for (int j=0; j<num; j++)
                    {
                        SplashPage sp = smp.getPage(j);
                        if (sp.isDisplaying(df))
                            continue;

                        if (submenu == null)
                            submenu = new JMenu("Monitor"+(i+1));

                        JMenuItem item = new JMenuItem(smp.getPageTitle(j));
                        // Command "Placeon=1,2" names monitor 2, page 3, but actionPerformed moves
                        // the file using the client properties rather than these numbers.
                        item.setActionCommand("Placeon="+i+","+j);
                        item.putClientProperty("Owner", o);
                        item.putClientProperty("Destination", sp);
                        item.addActionListener(this);
                        submenu.add(item);
                    }

                    if (submenu == null)
                    {
                        JMenuItem item = new JMenuItem("Monitor "+(i+1));
                        item.setEnabled(false);
                        jm.add(item);
                    }
                    else
                    {
                        jm.add(submenu);
                    }
                }
                jpm.add(jm);
            }

            if (iconListener != null)
            {
                JMenuItem jmi =new JMenuItem("Use as Icon");
                jmi.setActionCommand("makeicon");
                jmi.addActionListener(this);
                jmi.putClientProperty("Owner", o);
                jpm.add(jmi);
            }

            // "Ignore Series" is offered only when the tag read as seriesName has a non-blank
            // value.
            String seriesName = df.getString("[0x0008][0x103e]");
            if (seriesName != null && seriesName.trim().length() > 0)
            {
                JMenuItem jmi = new JMenuItem("Ignore Series");
                jmi.setActionCommand("ignores="+seriesName);
                jmi.addActionListener(this);
                jmi.putClientProperty("Owner", o);
                jpm.add(jmi);
            }

            String imageId = df.getString("[0x0054][0x0400]");
            // "Ignore Image" is offered only for a single-plane file (dimension[2] == 1) with a
            // non-blank value in the tag read as imageId.
            if (imageId != null && imageId.trim().length() > 0 && df.dimension[2]==1)
            {
                JMenuItem jmi = new JMenuItem("Ignore Image");
                jmi.setActionCommand("ignorei="+imageId);
                jmi.addActionListener(this);
                jmi.putClientProperty("Owner", o);
                jpm.add(jmi);
            }

            // Ancestor lookups use Class objects loaded once by loadClass and cached in the static
            // fields.
            TvSet ts = (TvSet)SwingUtilities.getAncestorOfClass((tvSetClass == null ? (tvSetClass=loadClass("ncase.swing.TvSet")) : tvSetClass), o);
            if (ts != null && ! ts.getRearrangeMode())
            {
                JMenuItem jmi = new JMenuItem("Rearrange..");
                jmi.setActionCommand("rearrange");
                jmi.addActionListener(this);
                jmi.putClientProperty("Owner", o);
                jpm.add(jmi);
            }


            // A triangulation set supplies the image menu when present; otherwise the enclosing
            // TvSet does.
            TriangulationSet ts2 = (TriangulationSet)SwingUtilities.getAncestorOfClass((triangulationSetClass == null ? (triangulationSetClass=loadClass("ncase.swing.TriangulationSet")) : triangulationSetClass), o);
            JPopupMenu jpm_sub=null;
            if (ts2 != null)
            {
                jpm_sub = ts2.makeTTvMenu(o,x,y);
            }
            else
            {
                TvSet ts3 = (TvSet)SwingUtilities.getAncestorOfClass((tvSetClass == null ? (tvSetClass=loadClass("ncase.swing.TvSet")) : tvSetClass), o);
                if (ts3 != null)
                    jpm_sub = ts3.makeMenu(o, x, y);
            }

            if (jpm_sub != null)
            {
                // Walking backwards keeps indexes valid while items are removed; the moved items
                // end up in reverse order under "Image..".
                int num = jpm_sub.getComponentCount();
                JMenu jm = null;
                for (int i=num-1; i>=0; i--)
                {
                    java.awt.Component comp = jpm_sub.getComponent(i);
                    if (comp instanceof JMenuItem)
                    {
                        if (jm == null)
                            jm = new JMenu("Image..");
                        jpm_sub.remove(comp);
                        jm.add(comp);
                    }
                }

                if (jm != null)
                    jpm.add(jm);
            }
            return jpm;
        }
        public void collapseMenu() {}

        public void actionPerformed(ActionEvent ae)
        {
            String key = ae.getActionCommand();
            if (key.startsWith("Placeon="))
            {
                // Moves the file from its current container to the chosen page, removing its "pid"
                // value first.
                JMenuItem jmi = (JMenuItem)ae.getSource();
                TvObject o = (TvObject)jmi.getClientProperty("Owner");
                SplashPage to = (SplashPage)jmi.getClientProperty("Destination");

                TvContainer tc = (TvContainer)SwingUtilities.getAncestorOfClass((tvContainerClass == null ? (tvContainerClass=loadClass("ncase.swing.TvContainer")) : tvContainerClass), o);

                DataFile df = o.getDataFile();
                tc.removeDataFile(df);
                df.remove("pid");

                to.addDataFile(df);

                // Tab icons are refreshed on the destination manager, and on the source manager
                // too when it is a different one.
                ProtocolManager f = (ProtocolManager)SwingUtilities.getAncestorOfClass((protocolManagerClass == null ? (protocolManagerClass=loadClass("ncase.protocols.ProtocolManager")) : protocolManagerClass), to);
                f.updateTabIcons();
                ProtocolManager t = (ProtocolManager)SwingUtilities.getAncestorOfClass((protocolManagerClass == null ? (protocolManagerClass=loadClass("ncase.protocols.ProtocolManager")) : protocolManagerClass), tc);
                if (t != f)
                    t.updateTabIcons();
            }
            else if (key.startsWith("movepage"))
            {
                JMenuItem jmi = (JMenuItem)ae.getSource();
                SplashPage page = (SplashPage)jmi.getClientProperty("Page");
                SingleMonitorProtocol smp = (SingleMonitorProtocol)SwingUtilities.getAncestorOfClass((singleMonitorProtocolClass == null ? (singleMonitorProtocolClass=loadClass("ncase.query.ProtocolWizard$SingleMonitorProtocol")) : singleMonitorProtocolClass), page);
                for (int i=0; i<smp.getNumPages(); i++)
                {
                    if (page == smp.getPage(i))
                    {
                        String label = smp.getPageTitle(i);
                        Icon ico = smp.getPageIcon(i);
                        try
                        {
                            // The target tab index follows "movepage "; it is parsed before the
                            // page is removed, so a bad number leaves the page in place.
                            int target = Integer.parseInt(key.substring("movepage ".length()));
                            smp.removePageAt(i, false);
                            SingleMonitorProtocol that = (SingleMonitorProtocol)getComponentAt(target);
                            // The moved page becomes the first page of the target monitor.
                            that.addPageAt(0, page, ico, label);
                        }
                        catch (Exception ex) {}
                        return;
                    }
                }
            }
            else if (key.startsWith("makeicon"))
            {
                if (iconListener == null)
                    return;
                JMenuItem jmi = (JMenuItem)ae.getSource();
                TvObject owner = (TvObject)jmi.getClientProperty("Owner");

                // Icons are rendered into a 64x64 RGB image.
                BufferedImage im = new java.awt.image.BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                if (owner instanceof TvPane)
                    ((TvPane)owner).renderPaneToImage(im);
                else if (owner instanceof Tv)
                {
                    Tv image = (Tv)owner;
                    
                    Dimension d = image.getSize();
                    if (d.width > 0 && d.height > 0)
                    {
                        int x, y, w, h;
                        x=y = 0;
                        w=h = 64;

                        // Keeps the aspect ratio and crops the longer side: a 200x100 Tv gives w =
                        // 128 and x = (64-128)/2 = -32, centering it horizontally.
                        if (d.width > d.height)
                        {
                            w *= (double)d.width/d.height;
                            x = (64-w)/2;
                        }
                        else
                        {
                            h *= (double)d.height/d.width;
                            y = (64-h)/2;
                        }
                        image.paintScaled(im.getGraphics(), false, x,y,w,h);
                    }
                }
                iconListener.iconSelected(im);
            }
            else if (key.startsWith("ignore"))
            {
                JMenuItem jmi = (JMenuItem)ae.getSource();
                TvObject owner = (TvObject)jmi.getClientProperty("Owner");
                if (owner != null)
                    owner.setIgnored(true);
            }
            else if (key.startsWith("unignore"))
            {
                JMenuItem jmi = (JMenuItem)ae.getSource();
                TvObject owner = (TvObject)jmi.getClientProperty("Owner");
                if (owner != null)
                    owner.setIgnored(false);
            }
            else if ("rearrange".equals(key))
            {
                JMenuItem jmi = (JMenuItem)ae.getSource();
                TvObject owner = (TvObject)jmi.getClientProperty("Owner");
                ProtocolManager pm = (ProtocolManager)SwingUtilities.getAncestorOfClass((protocolManagerClass == null ? (protocolManagerClass=loadClass("ncase.protocols.ProtocolManager")) : protocolManagerClass), owner);
                // Sets the same drag mode that SingleMonitorProtocol sets when it is built.
                if (pm != null)
                    pm.setDragMode(4, "");
            }
        }

        /**
         * Tab switch: points the toolbar at the newly selected monitor and rebuilds its page menu.
         */
        public void stateChanged(ChangeEvent ce)
        {
            SingleMonitorProtocol smp = getCurrentMonitorProtocol();
            if (smp == null)
                return;
            tools.setCurrentSelection(smp, getSelectedIndex(), smp.getCurrentPage());
            makeCurrentTabMenu();
        }
        /**
         * Page selection inside one monitor: finds the monitor around the source and updates the
         * toolbar only if that monitor is an enabled tab.
         */
        public void stateChanged(Object o, ChangeEvent ce)
        {
            SingleMonitorProtocol smp = (SingleMonitorProtocol)SwingUtilities.getAncestorOfClass((singleMonitorProtocolClass == null ? (singleMonitorProtocolClass=loadClass("ncase.query.ProtocolWizard$SingleMonitorProtocol")) : singleMonitorProtocolClass), (JComponent)o);
            if (smp == null)
                return;
            int total = getTabCount();
            for (int i=0; i<total; i++)
            {
                if (! isEnabledAt(i))
                    continue;
                if ((SingleMonitorProtocol)getComponentAt(i) == smp)
                    tools.setCurrentSelection(smp, i, smp.getCurrentPage());
            }

            makeCurrentTabMenu();
        }

        /**
         * Gives the current page a "Send to Monitor n" menu for every other enabled tab; the final
         * page gets no menu, and with one enabled monitor the menu is null.
         */
        private void makeCurrentTabMenu()
        {
            SingleMonitorProtocol smp = getCurrentMonitorProtocol();
            if (smp == null)
                return;
            int pgno = smp.getCurrentPage();

            if (pgno == smp.getNumPages()-1)
            {
                smp.setPageMenu(pgno, null);
                return;
            }

            JPopupMenu jpm = null;
            int total = getTabCount();
            int current = getSelectedIndex();
            for (int i=0; i<total; i++)
            {
                if (! isEnabledAt(i))
                    continue;
                if (i == current)
                    continue;
                if (jpm == null)
                    jpm = new JPopupMenu();

                JMenuItem jmi = new JMenuItem("Send to Monitor "+(i+1));
                jmi.addActionListener(this);
                jmi.setActionCommand("movepage "+i);
                jmi.putClientProperty("Page", smp.getPage(pgno));
                jpm.add(jmi);
            }
            smp.setPageMenu(pgno, jpm);
        }

        /**
         * Counts pages on enabled tabs, final pages included; makeMenu uses it to decide whether
         * "Place on..." is offered.
         */
        private int getTotalPages()
        {
            int tally=0;
            int total = getTabCount();
            for (int x=0; x<total; x++)
            {
                if (isEnabledAt(x))
                    tally += ((SingleMonitorProtocol)getComponentAt(x)).getNumPages();
            }
            return tally;
        }

        private SingleMonitorProtocol getCurrentMonitorProtocol()
            { return (SingleMonitorProtocol)getSelectedComponent(); }

        /**
         * Writes the layout under key. With key "P" and one monitor of two pages plus the final
         * page: P.monitors=1, P.monitor[0]=0, P.pages[0]=2, then title, TabTitle, format and
         * serializedformat [0] and [1]. Title and image indexes run on across pages and monitors.
         */
        public Hdr getScreenFormats(String key)
        {
            Hdr hdr = new Hdr();

            int numMonitors = getNumberOfMonitorsUsed();
            int offset = getOffsetOfFirstMonitor();

            hdr.put(key+".monitors", ""+numMonitors);
            hdr.put(key+".monitor[0]", ""+offset);

            int numTitles=0;
            int numImages=0;
            for (int x=offset; x<offset+numMonitors; x++)
            {
                SingleMonitorProtocol smp = (SingleMonitorProtocol)getComponentAt(x);
                // The final page is left out of the page count and gets no title or format entry.
                int numPages = smp.getNumPages()-1;
                hdr.put(key+".pages["+x+"]", ""+numPages);
                for (int p=0; p < numPages; p++)
                {
                    SplashPage sp = smp.getPage(p);
                    if (sp == null)
                    {
                        System.out.println("PWiz null splash="+p+" of "+numPages);
                        break;
                    }
                    String f = sp.getScreenFormat();
                    String sf = sp.getLayoutSpec();

                    hdr.put(key+".title["+numTitles+"]", smp.getPageTitle(p));
                    hdr.put(key+".TabTitle["+numTitles+"]", smp.getPageTitle(p));
                    hdr.put(key+".format["+numTitles+"]", f);
                    hdr.put(key+".serializedformat["+numTitles+"]", sf);

                    numTitles++;
        
                    TvContainer tc = sp.getTv();
                    // Each page writes max(scrollable, visible) image slots; for example, 4
                    // visible slots with 2 files give two identifiers and two "EMPTY" entries.
                    int xtimes = tc.getScrollableCount();
                    int max = tc.getVisibleTvCount();
                    if (max > xtimes)
                        xtimes = max;
                    for (int j=0; j<xtimes; j++)
                    {
                        Tv ti = tc.getTv(j);
                        if (ti == null)
                        {
                            hdr.put(key+".image["+(numImages++)+"].match", "EMPTY");
                            continue;
                        }
                        DataFile df = ti.getDataFile();
                        String what = null;
                        if (df == null)
                            what = "EMPTY";
                        else if (df instanceof ncase.util.EmptyDataFile)
                        {
                            // An EmptyDataFile with label "X" becomes "label,X"; one without a
                            // label becomes "UNDEFINED".
                            what = df.getString("label");
                            if (what == null)
                                what = "UNDEFINED";
                            else
                                what = "label,"+what;
                        }
                        else
                        {
                            what = owner.getImageIdentifier(df);
                        }
                        hdr.put(key+".image["+(numImages++)+"].match", what);
                    }
                }
                // The ignored-data list comes from the monitor's final page.
                SplashPage sp = smp.getPage(smp.getNumPages()-1);
                if (sp != null)
                {
                    String some = sp.listIgnoredData();
                    if (some != null && some.length() > 0)
                        hdr.put(key+".ignore", some);
                }
            }

            return hdr;
        }

        /**
         * Counts enabled tabs; because setEditableMonitors enables the first ones, with offset 0
         * these are tabs 0 to n-1.
         */
        public int getNumberOfMonitorsUsed()
        {
            int tally=0;
            int total = getTabCount();
            for (int x=0; x<total; x++)
            {
                if (isEnabledAt(x))
                    tally++;
            }
            return tally;
        }
        public int getOffsetOfFirstMonitor()
            { return 0; }

        public String toString()
            { return "MultiMonitorProtocol["+getNumberOfMonitorsUsed()+"]"; }
    }

    /**
     * Thin panel around one ProtocolManager that fills it and forwards every page operation to it.
     */
    private static class SingleMonitorProtocol extends JPanel
    {
        private ProtocolManager pm;

        public SingleMonitorProtocol(ProtocolWizard wiz, ProtocolManager pm, int monitor)
        {
            setLayout(null);
            this.pm = pm;
            // Every monitor's manager starts in this drag mode.
            pm.setDragMode(4, "");
            add(pm);
        }

        public void doLayout()
        {
            Dimension d = getSize();
            pm.setBounds(0,0,d.width, d.height);
        }

        public int getNumPages()
            { return pm.getNumPages(); }
        public SplashPage getPage(int n)
            { return pm.getPage(n); }
        public String getPageTitle(int n)
            { return pm.getPageTitle(n); }
        public void setPageTitle(int n, String title)
            { pm.setPageTitle(n, title); }
        public void setPageMenu(int n, JPopupMenu menu)
            { pm.setPageMenu(n, menu); }

        public Icon getPageIcon(int n)
            { return pm.getPageIcon(n); }
        public void setPageIcon(int n, ImageIcon ico)
            { pm.setPageIcon(n, ico); }

        public int getCurrentPage()
            { return pm.getCurrentPageNum(); }
        public void setCurrentPage(int n)
            { pm.setCurrentPageNum(n); }

        public void addPageAt(int n)
            { pm.addPageAt(n); }
        public void addPageAt(int n, JComponent comp, Icon ico, String title)
            { pm.addPageAt(n, comp, ico, title); }
        public void removePageAt(int n)
            { pm.removePageAt(n); }
        public void removePageAt(int n, boolean with_warning)
            { pm.removePageAt(n, with_warning); }

        public void showReports(boolean b)
            { pm.showReports(b); }
        public boolean reportsEnabled()
            { return pm.reportsEnabled(); }

        public String toString()
            { return "SingleMonitorProtocol for "+ pm; }
    }

    /**
     * Editor page: the toolbar on the right and the monitor tabs filling the rest; it forwards
     * calls between ProtocolMatcher and those two.
     */
    private static class ProtocolPanel extends JPanel
    {
        private EditorToolBar etb;
        private MultiMonitorProtocol mmp;

        public ProtocolPanel(ProtocolWizard wiz, ActionListener saveListener)
        {
            setLayout(null);
            etb = new EditorToolBar(wiz, saveListener);
            add(etb);

            mmp = new MultiMonitorProtocol(wiz, "Protocol Editor", etb);
            etb.setProtocol(mmp);

            add(mmp);
        }

        public void doLayout()
        {
            Dimension d = getSize();

            int pad=2;
            int wid = etb.getPreferredWidth();
            // With width 796 and a 240-pixel toolbar, the toolbar sits at x=552 and the tabs are
            // 796-248 = 548 wide.
            etb.setBounds(d.width-(wid+2*pad), 0, wid, d.height);

            mmp.setBounds(0, 0, d.width-(wid+4*pad), d.height);
        }

        public void setProtocol(Protocol p, QueryListModel qm, String entry,
                                HeaderFileLoader hfl)
        {
            mmp.setProtocol(p, qm, entry, hfl);
            // The extras checkbox follows the loaded protocol's setting.
            etb.setExtrasSelected(p.showExtras());
        }
        public void setProtocol(Protocol p)
        {
            mmp.setProtocol(p);
            etb.setExtrasSelected(p.showExtras());
        }
        public int getToolbarWidth()
            { return etb.getPreferredWidth(); }

        public void setThumbnail(Thumbnail tn)
            { etb.setThumbnail(tn); }
        public Thumbnail getThumbnail()
            { return etb.getThumbnail(); }

        public String getName()
            { return mmp.getName(); }

        public Hdr getScreenFormats(String key)
            { return mmp.getScreenFormats(key); }

        public void addIconSelectionListener(IconSelectionListener il)
            { mmp.addIconSelectionListener(il); }

        public boolean extrasSelected()
            { return etb.extrasSelected(); }

        public String getFingerPrint()
            { return mmp.getFingerPrint(); }
    }

    /**
     * Rule builder: choose a query field, a match type and a value, add it to the MatchModel
     * table, or delete the selected row. Every button event is forwarded to the rule listener
     * after it is handled.
     */
    private static class MatchPanel extends JPanel
        implements ActionListener, ItemListener, DocumentListener, ListSelectionListener
    {
        /**
         * Example values parallel to the field list; selecting a field copies its value into the
         * value box.
         */
        private String [] exampleValues;

        private JLabel title;
        private JLabel binding;
        private JLabel indexLabel;
        private JLabel starComment;
        private JLabel starLabel;
        private JList fieldList;
        private JComboBox indexList;
        private JTextField matchValue;
        private JTable allRules;
        private MatchModel matchModel;
        private JScrollPane fieldScroller;
        private JScrollPane rulesScroller;
        private JComboBox matchList;
        private JButton delB;
        private JButton addB;

        private ActionListener ruleListener;
        /**
         * Index 3, "Contains at", is the only type that needs a character position.
         */
        private String [] matchTypes;

        public MatchPanel(ProtocolWizard wiz)
        {
            matchTypes = new String [] {"Equals",
                         "Starts with",
                         "Contains anywhere",
                         "Contains at",
                         "Ends with" };

            setLayout(null);

            title = new JLabel(NCaseUI.getTranslation("This Protocol is Used When")+"...");
            title.setBackground(getBackground());
            add(title);

            // Starting field names; setExampleQueryResult replaces them with the example's fields.
            String [] queryfields = new String[]
            {
                "Study Description",
                "Study ID",
                "Study Type",
                "Study",
                "Accession Number",
                "Protocol",
                "Subject",
                "Sender",
                "Filename",
            };
            fieldList = new JList(queryfields);
            fieldList.addListSelectionListener(this);
            fieldScroller = new JScrollPane(fieldList);
            add(fieldScroller);

            matchList = new JComboBox(matchTypes);
            matchList.addItemListener(this);
            add(matchList);

            indexLabel = new JLabel(NCaseUI.getTranslation("Character position")+" :");
            indexLabel.setBackground(getBackground());
            indexLabel.setEnabled(false);
            add(indexLabel);

            // Character positions 0 to 14 are offered; the combo stays disabled unless "Contains
            // at" is chosen.
            int maxi=15;
            String [] ncharPos = new String[maxi+1];
            for (int i=0; i<maxi; i++)
                ncharPos[i] = ""+i;
            indexList = new JComboBox(ncharPos);
            indexList.setEnabled(false);
            add(indexList);

            starComment = new JLabel("* "+
                        NCaseUI.getTranslation("A Protocol Must Have A Name and at Least One Matching Rule"));
            starComment.setBackground(getBackground());
            starComment.setForeground(Color.red);
            starComment.setVisible(false);
            add(starComment);

            matchValue = new JTextField(NCaseUI.getTranslation("Value here"));
            matchValue.getDocument().addDocumentListener(this);
            add(matchValue);

            binding = new JLabel(NCaseUI.getTranslation("The current rule set for this protocol is")+"...");
            binding.setBackground(getBackground());
            add(binding);

            starLabel = new JLabel("*");
            starLabel.setBackground(getBackground());
            starLabel.setForeground(Color.red);
            starLabel.setVisible(false);
            add(starLabel);

            addB = new JButton("Add");
            addB.setActionCommand("addrule");
            addB.setBackground(getBackground());
            addB.addActionListener(this);
            addB.setEnabled(false);
            add(addB);

            delB = new JButton("Delete");
            delB.setActionCommand("delrule");
            delB.setBackground(getBackground());
            delB.addActionListener(this);
            delB.setEnabled(false);
            add(delB);

            allRules = new JTable();
            // MatchModel is an inner class of the wizard, so it is created through the wizard
            // instance.
            matchModel = wiz.new MatchModel();
            allRules.setModel(matchModel);
            allRules.setBackground(Color.white);
            allRules.setRowHeight(20);
            // Single selection, so delRule acts on exactly the selected row.
            allRules.getSelectionModel().setSelectionMode(
                         ListSelectionModel.SINGLE_SELECTION);
            allRules.getSelectionModel().addListSelectionListener(this);

            rulesScroller = new JScrollPane(allRules);
            add(rulesScroller);
        }

        public void addRuleListener(ActionListener al)
            { ruleListener = al; }

        public void setStarCommentsVisible(boolean b)
        {
            starComment.setVisible(b);
            starLabel.setVisible(b);
        }

        public void actionPerformed(ActionEvent ae)
        {
            String key = ae.getActionCommand();
            if ("addrule".equals(key))
            {
                Object o = fieldList.getSelectedValue();
                if (o == null)
                    return;
                String name = (String)o;
                String mtype = (String)matchList.getSelectedItem();
                // "Contains at" with position 4 becomes the match type "Contains at 4".
                if (matchList.getSelectedIndex()==3)
                    mtype = mtype +" "+indexList.getSelectedIndex();
                matchModel.addRule(name, mtype, matchValue.getText());
            }
            else if ("delrule".equals(key))
            {
                matchModel.delRule(allRules.getSelectedRow());
            }

            // Forwarded after the table changes, so ProtocolMatcher re-checks Next against the new
            // rule count.
            if (ruleListener != null)
                ruleListener.actionPerformed(ae);
        }

        public void itemStateChanged(ItemEvent ie)
        {
            // The position label and combo are enabled only for "Contains at".
            indexLabel.setEnabled(matchList.getSelectedIndex() == 3);
            indexList.setEnabled(matchList.getSelectedIndex() == 3);
        }

        /**
         * Handles selections in both the field list and the rules table; the example value is
         * copied only when the index is within exampleValues.
         */
        public void valueChanged(ListSelectionEvent lse)
        {
            int which = fieldList.getSelectedIndex();
            if (which >= 0 && exampleValues != null && which < exampleValues.length)
            {
                Object o = fieldList.getSelectedValue();
                matchValue.setText(exampleValues[which]);
            }
            boolean b = addIsAllowed();

            // Delete is enabled whenever a table row is selected.
            delB.setEnabled(allRules.getSelectedRow() >= 0);
        }

        public void removeUpdate(DocumentEvent e)
            { addIsAllowed(); }
        public void insertUpdate(DocumentEvent e)
            { addIsAllowed(); }
        public void changedUpdate(DocumentEvent e)
            { addIsAllowed(); }
        private boolean addIsAllowed()
        {
            // Add needs a selected field and a non-blank value.
            String val = matchValue.getText();
            boolean b = (val != null && val.trim().length() > 0
                      && fieldList.getSelectedIndex() >= 0);
            addB.setEnabled(b);
            return b;
        }

        public void doLayout()
        {
            Dimension d = getSize();

            // Three columns for field list, match type and value: a width of 796 gives (796-16)/3
            // = 260 each.
            int wid = (d.width-8*2)/3;
            int y=4;
            int pad=4;
            Dimension ps = title.getPreferredSize();
            title.setBounds(3*pad, y, ps.width, ps.height);

            Dimension ps2 = addB.getPreferredSize();
            // The field list's height is half the panel minus the title and button heights and 16
            // pixels, leaving the lower half to the rules table.
            int mlh = d.height/2-(ps.height+ps2.height+4*4);
            y += ps.height+pad;

            int lh = 28;
            int ylist = matchList.getPreferredSize().height;

            fieldScroller.setBounds(2*pad, y, wid-2*pad, mlh);
            matchList.setBounds(2*pad+wid, y, wid-2*pad, ylist);

            Dimension ps3 = starComment.getPreferredSize();
            starComment.setBounds(2*pad+wid, y+3*ylist+2*pad, ps3.width, ps3.height);

            ps3 = indexList.getPreferredSize();
            Dimension ps4 = indexLabel.getPreferredSize();
            indexList.setBounds(2*wid-ps3.width, y+ylist+4, ps3.width, ps3.height);
            indexLabel.setBounds(2*wid-(ps3.width +ps4.width+6), y+ylist+6, ps4.width, ps4.height);

            matchValue.setBounds(2*pad+2*wid, y, d.width-(4*pad+2*wid), ylist);

            int x = d.width-(2*pad+ps2.width);
            y += mlh+pad;
            ps = binding.getPreferredSize();
            binding.setBounds(3*pad, d.height/2-(ps.height+2), ps.width, ps.height);
            ps3 = starLabel.getPreferredSize();
            starLabel.setBounds(3*pad-ps3.width, d.height/2-(ps.height+ps3.height/2+2), ps3.width, ps3.height);

            addB.setBounds(x, y, ps2.width, ps2.height);
            Dimension ps5 = delB.getPreferredSize();
            delB.setBounds(x-4*pad-ps2.width, y, ps5.width, ps5.height);

            // The rules table fills the lower half.
            y = d.height/2;
            rulesScroller.setBounds(2*pad, y, d.width-4*pad, d.height/2-2*pad);
        }

        public Hdr getMatchingRules()
            { return matchModel.getRuleSet(); }
        public int getNumRules()
            { return matchModel.getRowCount(); }

        public void setThumbnail(Thumbnail tn)
        {
            // Rules are read from name[0], name[1] and so on until one is missing; a bare value
            // such as "CHEST" at x=0 becomes "[*][0][Contains anywhere]=CHEST".
            matchModel.clearAllRules();
            Hdr rules = tn.getMatchingRules();
            if (rules == null)
                return;
            int x=0;
            for (x=0; ; x++)
            {
                String val = rules.getString("name", x);
                if (val == null)
                    break;
                if (! val.startsWith("["))
                    val = "[*]["+x+"][Contains anywhere]="+val;
                matchModel.addRule(val);
            }
        }

        public void setExampleQueryResult(QueryListModel model, String entry)
        {
            // Lists only the example entry's fields that map to DICOM tags and hold a value,
            // leaving out one specific tag, name, date, time and UID tags, and field names
            // containing "Status" or "Path".
            ListFields fields = model.getFields();

            String [] list_names = new String [fields.getNumberOfFields()];
            String [] list_values = new String [list_names.length];

            int tally = 0;
            int x;
            for (x=0; x<list_names.length; x++)
            {
                String name = fields.getFieldName(x);
                String dicomTag = DicomDict.getDicomName(name);

                if (! DicomDict.isDicomTag(dicomTag)
                    || "[0x0010][0x0020]".equals(dicomTag)
                    || DicomDict.isName(dicomTag)
                    || DicomDict.isDate(dicomTag) || DicomDict.isTime(dicomTag)
                    || DicomDict.isUniqueID(dicomTag) || name.indexOf("Status") >= 0
                    || name.indexOf("Path") >= 0 )
                    continue;
                String value = fields.getFieldValue(entry, x);
                if (value == null || value.trim().length() < 1)
                    continue;
                list_values[tally] = value;
                list_names[tally++] = name;
            }

            // The arrays are trimmed to the kept count so the list and exampleValues stay the same
            // length and in step.
            if (tally < list_names.length)
            {
                String [] replace = new String[ tally ];
                System.arraycopy(list_names, 0, replace, 0, tally);
                list_names = replace;
                replace = new String[ tally ];
                System.arraycopy(list_values, 0, replace, 0, tally);
                list_values = replace;
            }

            fieldList.setListData(list_names);
            exampleValues = list_values;
        }
    }

    /**
     * Read-only table model over rule strings of the form "[field][n][type]=value"; the column
     * arrays are rebuilt after every change and all registered listeners are notified.
     */
    private class MatchModel implements TableModel
    {
        /**
         * Table listeners; a listener already present is not added twice.
         */
        private Vector listeners = new Vector();

        private String [] columns;
        private String [] rules, rule, field, matchType, value;

        public MatchModel()
        {
            columns = new String[] { "Query Field", "If", "Value" };
            rules = new String[0];

            initTableData();
        }

        public void addTableModelListener(TableModelListener tml)
        { 
            if (! listeners.contains(tml))
                listeners.addElement(tml);
        }
        public void removeTableModelListener(TableModelListener tml)
            { listeners.removeElement(tml); }

        public Class getColumnClass(int columnIndex)
        {
            // Every column reports String.
            String clsName = "java.lang.String";
            try { return Class.forName(clsName); }
            catch (Exception clsnf) { return null; }
        }
        public int getColumnCount()
            { return columns.length; }
        public String getColumnName(int n)
        {
            try { return columns[n]; }
            catch (Exception e) { return "Column "+n; }
        }
        public int getRowCount()
            { return rules.length; }

        private void initTableData()
            { refreshTableData(); }

        /** Splits each rule of the form "[field][n][match type]=value" into columns. */
        private void refreshTableData()
        {
            // For "[Study][0][Starts with]=AB": the first ']' at 6 gives field "Study", the next
            // ']' after index 8 is at 9 so the type starts at 11, ends at the ']' at 22 as "Starts
            // with", and the value starts at 24, giving "AB".
            rule = new String [ rules.length ];
            field = new String [ rules.length ];
            matchType = new String [ rules.length ];
            value = new String [ rules.length ];

            int x, y, q;
            for (x=0; x<rules.length; x++)
            {
                q = rules[x].indexOf("]");
                field[x] = rules[x].substring(1, q);
                y = rules[x].indexOf("]", q+2)+2;
                q = rules[x].indexOf("]", y);
                matchType[x] = rules[x].substring(y, q);
                q += 2;
                value[x] = rules[x].substring(q);
            }
        }

        public Object getValueAt(int r, int c)
        {
            // Any out-of-range row or column yields the text "null" instead of an exception.
            try
            {
                if (c == 0)
                    try
                    {
                        return field[r];
                    }
                    catch (Exception e)
                    {
                        return "null";
                    }
                else if (c == 1)
                    try
                    {
                        return matchType[r];
                    }
                    catch (Exception e)
                    {
                        return "null";
                    }
                else if (c == 2)
                    try
                    {
                        return value[r];
                    }
                    catch (Exception e)
                    {
                        return "null";
                    }
                return "null";
            } catch (Exception ex) { return "null"; }
        }
        public void setValueAt(Object val, int r, int c)
        {
            return;
        }

        public boolean isCellEditable(int row, int col)
            { return false; }

        public void flush()
            { }

        /**
         * Compacts the array in place, then trims it: rules [a, b, c] with rows {1} become [a, c].
         */
        public synchronized void deleteRows(int [] rows)
        {
            int to = rules.length;
            int index=0;
            for (int x=0; x<to; x++)
            {
                boolean killem=false;
                for (int y=0; y<rows.length; y++)
                {
                    if (rows[y] == x)
                    {
                        killem = true;
                        break;
                    }
                }
                if (! killem)
                    rules[index++] = rules[x];
            }
            if (index != to)
            {
                String [] tmp = new String[ index ];
                System.arraycopy(rules, 0, tmp, 0, tmp.length);
                rules = tmp;
            }

            refreshTableData();
            fireModelUpdated();
        }
        
        public void delRule(int index)
        {
            // A negative index, meaning no row is selected, deletes nothing.
            if (index < 0)
                return;
            int [] list = new int[1];
            list[0] = index;
            deleteRows(list);
        }

        public void addRule(String field, String matchType, String value)
        {
            // Counts existing rules in which the field name appears at position 1, just after the
            // opening bracket, to number the new rule: two earlier "Study ID" rules make the new
            // one "[Study ID][2][...]".
            int tally=0;
            if (rules != null)
            {
                for (int x=0; x<rules.length; x++)
                {
                    int m = rules[x].indexOf(field);
                    if (m == 1)
                        tally++;
                }
            }
            addRule("["+field+"]["+tally+"]["+matchType+"]="+value);
        }

        public void addRule(String rulefield)
        {
            // Appends by copying into an array one longer, then re-parses and notifies listeners.
            if (rules == null || rules.length == 0)
            {
                rules = new String [1];
            }
            else
            {
                String [] temp= new String[rules.length+1];
                System.arraycopy(rules, 0, temp, 0, rules.length);
                rules = temp;
            }
            rules[rules.length-1] = rulefield;

            refreshTableData();
            fireModelUpdated();
        }

        public void clearAllRules()
        {
            rules = new String[0];

            refreshTableData();
            fireModelUpdated();
        }

        /**
         * Rules are written as name[0], name[1] and so on in table order.
         */
        public Hdr getRuleSet()
        {
            Hdr ret = new Hdr();
            if (rules == null)
                return ret;
            for (int x=0; x<rules.length; x++)
                ret.put("name["+x+"]", rules[x]);
            return ret;
        }

        private void fireModelUpdated()
        {
            // Every registered listener gets one whole-table change event.
            flush();
            TableModelEvent tme = new TableModelEvent(this);
            for (int x=0; x<listeners.size(); x++)
                ((TableModelListener)listeners.elementAt(x)).tableChanged(tme);
        }

    }

    /**
     * Callback through which the editor's "Use as Icon" passes a rendered image to
     * ProtocolMatcher.
     */
    private interface IconSelectionListener
    {
        public void iconSelected(Image image);
    }

    /**
     * Class objects for ancestor lookups, loaded by loadClass on first use and cached here.
     */
    static Class tvSetClass;
    static Class triangulationSetClass;
    static Class tvContainerClass;
    static Class protocolManagerClass;
    static Class singleMonitorProtocolClass;
    /**
     * A missing class is rethrown as NoClassDefFoundError carrying the original message.
     */
    private static Class loadClass(String clsName)
    {
        try { return Class.forName(clsName); }
        catch (ClassNotFoundException clsnf) { throw new NoClassDefFoundError(clsnf.getMessage()); }
    }
}
