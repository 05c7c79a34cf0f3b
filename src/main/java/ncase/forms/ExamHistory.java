/*
 * Shows a patient's exam orders as a tree of rows, each drawn with a status icon. setPatient,
 * addRequest and updateUILocale all go through refresh. refresh puts the patient ID on the RIS
 * order query and schedules it. Results come back through queryDone and are forwarded to the
 * QueryResultsStep that owns the tree. A private renderer reads each node's list fields and paints
 * two text lines per row. If no order query was obtained at construction, refresh does nothing and
 * the tree stays empty.
 */
package ncase.forms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import ncase.protocol.Protocol;
import ncase.query.ImageServerFactory;
import ncase.query.QueryFactory;
import ncase.query.QueryResultsStep;
import ncase.swing.BasicListModel;
import ncase.swing.ImageSelectionListener;
import ncase.swing.LabelledPanel;
import ncase.swing.ThumbnailButton;
import ncase.tree.PatientRootNode;
import ncase.tree.PatientTreeListener;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.tree.Thumbnail;
import ncase.util.DateUtil;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class ExamHistory extends LabelledPanel implements
        ImageSelectionListener, PatientTreeListener, QueryResultListener,
        LocaleListener {
    /**
     * Tree view that holds the query results; it reports selections and tree events back to this
     * panel.
     */
    private QueryResultsStep qrs;
    /**
     * Current patient details; null means no patient is shown.
     */
    private Hdr pd;

    /**
     * Hidden tree root; null means the tree must be rebuilt on the next refresh.
     */
    private PatientTreeNode rootNode;
    /**
     * RIS order query; null when the RIS offers none or the lookup threw.
     */
    private QueryListModel orderQuery;

    /** Creates a new instance of ExamHistory */
    public ExamHistory() {
        // The title button and label are passed to LabelledPanel; the button's action string is
        // "refresh.history".
        super(new ThumbnailButton("history.gif",
                "history.gif",
                "refresh.history", "Refresh History"),
                "Exam History");
        // Format UI
        Color bgColor = NCaseUI.getColor("ExamHistory.bg", new Color(232, 233,
                254));

        setBackground(bgColor);
        setBgColor(bgColor);
        setFont(NCaseUI.getFont("AddRequestTitle.Font",
                new Font("Arial", Font.BOLD, 14)));

        // The tree background falls back to the panel colour when no separate colour is
        // configured.
        Color treeBGColor = NCaseUI.getColor("PatientHistory.tree.bg", bgColor);

        // Create a Query results step to display studies
        qrs = new QueryResultsStep();
        qrs.setResultsStyle(1);
        qrs.setBackground(treeBGColor);
        qrs.setNewTextColor(Color.black);
        qrs.setMenusEnabled(false);
        qrs.addImageSelectionListener(this);
        qrs.addPatientTreeListener(this);
        qrs.setFont(NCaseUI.getFont("AddRequest.Font",
                new Font("Arial", Font.PLAIN, 12)));
        qrs.setBorder(null);
        // Each row is drawn by ExamRenderer instead of the default tree renderer.
        qrs.setTreeCellRenderer(new ExamRenderer(this));
        add(qrs);

        // Find the order query.
        try {
            // Failures here are only traced, so the panel is still built and just never shows
            // history.
            orderQuery = QueryFactory.getRisConnection()
                    .getOrderQuery();
            if (orderQuery == null) {
                NCaseUI.trace("ExamHistory",
                        "The RIS does not support this Query", 3);
            }
            else {
                // Registers for query results so that queryDone reaches the tree.
                orderQuery.addQueryResultListener(this);
                ((BasicListModel) orderQuery).setServiceOption("Query.maxLevel", "2");
                orderQuery.setThumbnailServer(ImageServerFactory
                        .getDefaultThumbnailServer());
            }
        } catch (Exception e) {
            NCaseUI.trace("ExamHistory",
                    "no query available:" + e,
                    2);
        }
    }

    /**
     * Re-running the query and repainting redraws the rows with the translated text the renderer
     * looks up.
     */
    public void updateUILocale() {
        refresh();
        repaint();
    }

    public Hdr getPatientDetails() {
        return pd;
    }

    public Dimension getPreferredSize() {
        return new Dimension(256, 300);
    }

    public void setFormFont(Font f) {
        qrs.setFont(f);
    }

    // Listen to requests added
    public void addRequest(Hdr req) {
        refresh();
    }

    /* Sets the patient whose exam history is shown */
    public void setPatient(Hdr pPatInfo) {
        // The patient is stored before refresh because refresh reads the ID from it.
        pd = pPatInfo;
        refresh();
    }

    /**
     * Does nothing without an order query, and empties the tree when there is no patient or the
     * patient ID [0x0010][0x0020] is blank. The tree root is built when none is shown, and later
     * calls just re-run the query with the new ID.
     */
    public void refresh() {

        // Make a root node for this query.
        if (pd != null && orderQuery != null) {

            // A missing ID gives an empty string, which the blank check below treats as no
            // patient.
            String patIdStr = pd.getString("[0x0010][0x0020]", "");

            if (patIdStr.trim().length() < 1) {
                clearHistory();
                return;
            }

            // The tree is built once and reused; later refreshes only change the query parameter.
            if (rootNode == null) {

                // The outer "Q" root holds a single child node bound to the order query through
                // setNode, so the query's results appear under that child.
                rootNode = new PatientRootNode("Q", null, 0);

                PatientRootNode node = new PatientRootNode("", orderQuery, 0);
                node.setAllowsChildren(true);
                orderQuery.setNode(node);

                rootNode.add(node);
                qrs.setRoot(rootNode, false, false, true);
            }

            // Set the patient ID to query and schedule the query.
            orderQuery.setParameter("[0x0010][0x0020]", patIdStr);
            // Scheduling failures are only traced, so the previous results stay on screen.
            try {
                (orderQuery).scheduleQuery(0, 60, 300);
            } catch (Exception e) {
                NCaseUI.trace("ExamHistory",
                        "Schedule history query failed:" + e,
                        2);
            }
        }
        else if (orderQuery != null) {
            clearHistory();
        }
    }

    /* Replaces the shown history with an empty root so it is rebuilt for the next patient */
    private void clearHistory() {
        // Only acts when a tree is shown; it resets rootNode so the next refresh builds a new
        // root.
        if (rootNode != null) {
            rootNode = null;
            qrs.setRoot(new PatientRootNode("Q", null, 0), false, false, true);
        }
    }

    public void selectionChanged(Object caller, Vector otherStudies) {
    }

    /**
     * Returns a study only when exactly one is selected; no selection or several selected give
     * null.
     */
    public Hdr getSelectionValues() {
        Vector studies = qrs.getSelectedDetails();

        if (studies != null && studies.size() == 1) {
            return (Hdr) studies.elementAt(0);
        }
        else {
            return null;
        }
    }

    /**
     * The result tree fills the whole area inside the insets.
     */
    public void doLayout() {
        Dimension dim = getSize();
        Insets ins = getInsets();

        // Layout the qrs panel
        qrs.setBounds(ins.left, ins.top, dim.width - (ins.left + ins.right),
                dim.height - (ins.top + ins.bottom));
    }

    /**
     * Each clean-up step runs in its own try, so a null query or null patient does not stop the
     * rest; qrs is set to null, so methods that use it throw afterwards.
     */
    public void dispose() {
        qrs = null;
        try {
            orderQuery.dispose();
        } catch (Exception e) {
        }
        orderQuery = null;
        try {
            pd.clear();
        } catch (Exception e) {
        }
        pd = null;
        removeAll();
    }

    public void loadProtocol(Protocol p) {
    }

    public void openSelection() {
    }

    /**
     * Tree navigation and file moves are not acted on in this view; the move and copy methods
     * report false.
     */
    public void followLink(TreePath link, int eventMask) {
    }

    public void treeHasChanged() {
    }

    public void treeUpdate() {
    }

    public boolean copySelection(TreePath[] filedropped, Object toWhere) {
        return false;
    }

    public boolean moveSelection(TreePath[] filedropped, Object toWhere) {
        return false;
    }

    public void displaySelection(String instanceUid, boolean stillImage) {
    }

    public void displaySelection() {
    }

    /**
     * Query results go straight to the result tree, which updates its own nodes.
     */
    public void queryDone(Object source, Object items) {
        // Just pass this message to the QueryResultStep component.
        qrs.queryDone(source, items);
    }

    public void queryUpdate(Object source, Object oldItems, Object newItems) {
    }

    /**
     * A single component reused for every row. getTreeCellRendererComponent copies a node's fields
     * into the instance fields, and paint then draws from them, so paint shows whatever node was
     * set up last.
     */
    private static class ExamRenderer extends JComponent implements
            TreeCellRenderer {

        private Thumbnail scheduled;
        private Thumbnail reported;
        private Thumbnail waiting;
        private Thumbnail pending;
        private Thumbnail completed;
        private Thumbnail rejected;
        private Thumbnail inProgress;
        private Thumbnail deleted;
        private Thumbnail cancelled;
        /**
         * The icon chosen for the current row; null when the node has no status.
         */
        private Thumbnail statusIcon;
        private String statusName;
        private String stuDes, stuDate, accNum, modality, comments, chkdat;
        /**
         * True when the study date is before today and the status does not mark the exam as done
         * or stopped; the date is then drawn in red.
         */
        private boolean missedAppointment;
        private Font boldFont, detFont;

        // The panel this renderer belongs to
        private final ExamHistory examHistory;

        public ExamRenderer(ExamHistory examhistory) {
            examHistory = examhistory;
            setLayout(null);
            setOpaque(false);

            // Set up default colours and fonts
            setBackground(new Color(212, 180, 254));
            boldFont = NCaseUI.getFont("examhistory.titlefont", new Font(
                    "Arial", Font.BOLD, 14));
            detFont = NCaseUI.getFont("examhistory.font", new Font("Arial",
                    Font.PLAIN, 12));

            // Set up the icons
            Dimension iconSize = new Dimension(40 - 12, 40 - 12);

            // Each status gets its own icon, all at 28 by 28.
            scheduled = new Thumbnail(NCaseUI.getIcon("diaryeditro.gif"));
            scheduled.setPreferredSize(iconSize);

            reported = new Thumbnail(NCaseUI.getIcon("report.gif"));
            reported.setPreferredSize(iconSize);

            waiting = new Thumbnail(NCaseUI.getIcon("pending.gif"));
            waiting.setPreferredSize(iconSize);

            pending = new Thumbnail(NCaseUI.getIcon("diary.gif"));
            pending.setPreferredSize(iconSize);

            completed = new Thumbnail(NCaseUI.getIcon("completed.gif"));
            completed.setPreferredSize(iconSize);

            rejected = new Thumbnail(NCaseUI.getIcon("refcancel.gif"));
            rejected.setPreferredSize(iconSize);

            inProgress = new Thumbnail(NCaseUI.getIcon("room.gif"));
            inProgress.setPreferredSize(iconSize);

            deleted = new Thumbnail(NCaseUI.getIcon("trashro.gif"));
            deleted.setPreferredSize(iconSize);

            cancelled = new Thumbnail(NCaseUI.getIcon("off.gif"));
            cancelled.setPreferredSize(iconSize);
        }

        public void reset() {
        }

        // Standard JComponent behaviour
        public void paint(Graphics g) {
            // The background is filled only when opaque, which is true only for the selected row.
            Dimension bounds = getSize();

            if (isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(0, 0, bounds.width, bounds.height);
            }

            if (statusIcon != null) {
                statusIcon.paintIcon(this, g, 0, 2);
            }

            // Display the first line
            int yPos = 2 + 14;
            // Text starts at x 32 so it clears the status icon; the first baseline is y 16 and the
            // second is y 32.
            int xPos = 16 + 16;

            String line1 = NCaseUI.getTranslation(statusName) + ", " + modality
                    + ", " + stuDes;
            Font line1Font = boldFont;
            // canDisplayUpTo returns -1 when every character can be drawn, so any other value
            // switches to a font that can show the text.
            if (line1Font.canDisplayUpTo(line1) >= 0) {
                line1Font = NCaseUI.getCapableFont("addrequest.titlefont",
                        line1,
                        line1Font);
            }
            g.setColor(Color.black);
            g.setFont(line1Font);
            g.drawString(line1, xPos, yPos);
            yPos += 16;

            // Display the second line
            String stuDate2 = NCaseUI.getFormattedDate(stuDate);
            // This joined text only picks a capable font; line2 is reassigned below before
            // anything is drawn.
            String line2 = stuDate2 + accNum;
            Font line2Font = detFont;
            if (line2Font.canDisplayUpTo(line2) >= 0) {
                line2Font = NCaseUI.getCapableFont("addrequest.font",
                        line2,
                        line2Font);
            }
            g.setFont(line2Font);
            FontMetrics lineFontMetrics = g.getFontMetrics();

            // A formatted date shorter than six characters counts as no date, so "Not Scheduled
            // Yet" is shown instead.
            if (stuDate2.length() >= 6) {
                if (missedAppointment) {
                    // Appointment has passed but is still scheduled status
                    g.setColor(Color.red);
                }

                line2 = stuDate2;
            }
            else {
                line2 = NCaseUI.getTranslation("Not Scheduled Yet");
            }

            // Rejected, deleted and cancelled rows show a reason and the event date instead of the
            // scheduled date.
            if (rejected == statusIcon || deleted == statusIcon ||
                    cancelled == statusIcon) {
                g.setColor(Color.black);

                // Display the date/time of rejection or cancellation or deletion
                String line3 = "";
                // The booked date stands for the time of the rejection, cancellation or deletion
                // when it is long enough to be a date.
                if (chkdat != null && chkdat.length() >= 6) {
                    line3 = NCaseUI.getFormattedDate(chkdat, null);
                }
                else {
                    line3 = NCaseUI.getTranslation("No Date");
                }
                if (comments != null && comments.trim().length() > 0) {
                    g.setColor(Color.red);
                    g.drawString(comments, xPos, yPos);
                    // The width of the red reason text places the black date and accession text
                    // right after it on the same line.
                    int pos = lineFontMetrics.stringWidth(comments);
                    g.setColor(Color.black);
                    g.drawString("(" + line3 + ")" + ",   " +
                            NCaseUI.getTranslation("Accession") + ": " +
                            accNum,
                            xPos + pos,
                            yPos);
                }
                else {
                    g.drawString(NCaseUI.getTranslation("No Reason") + "(" +
                            line3 + ")" + ",   " +
                            NCaseUI.getTranslation("Accession") + ": " +
                            accNum,
                            xPos,
                            yPos);
                }
            }
            else {
                // Display the scheduled date
                g.drawString(line2, xPos, yPos);
                // Display the accession number
                int pos = lineFontMetrics.stringWidth(line2);
                g.setColor(Color.black);
                g.drawString(",   " + NCaseUI.getTranslation("Accession") +
                        ": " + accNum, xPos + pos, yPos);
            }

            // The translucent green (alpha 64) is painted last, so it tints the whole row, text
            // included, for attended or started exams.
            if (inProgress == statusIcon) {
                g.setColor(new Color(0, 255, 0, 64));
                g.fillRect(0, 0, bounds.width, bounds.height);
            }
        }

        public Dimension getPreferredSize() {
            return new Dimension(600, 40);
        }

        /**
         * Called by the tree for each visible row before that row is painted; the state set here
         * is what paint uses.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            // Store the required data
            setOpaque(selected);

            // The node's string form is the key for looking up its fields in the list model.
            PatientTreeNode ptn = (PatientTreeNode) value;
            ListFields fields = ptn.getListModel().getFields();
            String intPtrID = ptn.toString();

            // get the relevant strings
            chkdat = fields.getFieldValue(intPtrID, "Booked Date");
            stuDate = fields.getFieldValue(intPtrID, "Study Date");
            // Cleared on each call so that no earlier row's value carries over.
            missedAppointment = false;
            if (stuDate == null) {
                stuDate = "";
            }
            else {
                // Only dates that normalize are compared with today; a date that does not
                // normalize never counts as missed.
                String secondsSinceEpoch = NCaseUI.getNormalizedDate(stuDate,
                        null);
                if (NCaseUI.isNormalizedDate(secondsSinceEpoch)) {
                    long sseVal = DateUtil
                            .convertDicomDateToSystemTime(secondsSinceEpoch);
                    long nowVal = DateUtil
                            .convertDicomDateToSystemTime(DateUtil.today());
                    if (sseVal < nowVal) {
                        // This was a missed appointment
                        missedAppointment = true;
                    }
                }
            }
            // Only the text after the first '^' is kept, a "Deleted=" prefix is removed, and the
            // rest is translated. For example, "x^Deleted=Dup" becomes "Dup" before translation.
            comments = fields.getFieldValue(intPtrID, "Study Comments");
            {
                if (comments != null) {
                    int ppos = comments.indexOf("^");
                    if (ppos >= 0) {
                        comments = comments.substring(ppos + 1);
                    }
                    if (comments.startsWith("Deleted=")) {
                        comments =
                                comments.substring(8);
                    }
                    // Translate the comments
                    comments = NCaseUI.getTranslation(comments);
                }
            }

            // Scheduled is the default icon, so any status not matched below is drawn as scheduled
            // under its own name.
            statusIcon = scheduled;
            statusName = fields.getFieldValue(intPtrID, "Status");
            // A node with no status shows "QUERY ERROR" with no icon.
            if (statusName == null) {
                statusName = "QUERY ERROR";
                statusIcon = null;
            }
            else if ("REPORTED".equals(statusName)) {
                statusIcon = reported;
                missedAppointment = false;
            }
            else if ("WAITING".equals(statusName)) {
                statusIcon = waiting;
            }
            else if ("PENDING".equals(statusName)) {
                statusIcon = pending;
            }
            else if ("DELETED".equals(statusName)) {
                statusIcon = deleted;
            }
            else if ("REJECTED".equals(statusName)) {
                statusIcon = rejected;
                missedAppointment = false;
            }
            else if (statusName.startsWith("CA")) {
                // Any status starting with "CA" counts as cancelled.
                statusIcon = cancelled;
                missedAppointment = false;
            }
            else if ("COMPLETED".equals(statusName) ||
                    "FINISHED".equals(statusName)) {
                statusIcon = completed;
                missedAppointment = false;
            }
            else if ("SCHEDULED&ATTENDED".equals(statusName)) {
                // The two combined scheduled statuses are checked before the general "SC" prefix,
                // so they keep their own icon and label.
                statusIcon = inProgress;
                statusName = "ATTENDED";
            }
            else if ("SCHEDULED&STARTED".equals(statusName)) {
                statusIcon = inProgress;
                statusName = "IN PROGRESS";
            }
            else if (statusName.startsWith("SC"))
                // just in case the study status is set to SCHEDULED&xxxx
            {
                // Other statuses starting with "SC" keep the scheduled icon and are shown simply
                // as SCHEDULED.
                statusName = "SCHEDULED";
            }

            modality = fields.getFieldValue(intPtrID, "Modalities");
            if (modality == null) {
                modality = "?";
            }
            // Without a study description the procedure is used, prefixed by its code; with
            // neither, a translated "Unknown procedure" is shown.
            stuDes = fields.getFieldValue(intPtrID, "Study Description");
            if (stuDes == null) {
                stuDes = fields.getFieldValue(intPtrID, "Procedure");
                if (stuDes == null) {
                    stuDes = NCaseUI.getTranslation("Unknown procedure");
                }
                else {
                    // Add in a procedure code.
                    String procCode =
                            fields.getFieldValue(intPtrID, "Procedure Code");
                    stuDes = procCode + " " + stuDes;
                }
            }
            accNum = fields.getFieldValue(intPtrID, "Accession Number");
            if (accNum == null) {
                accNum = "?";
            }

            // The size is fixed at 600 by 40 so that paint always has the bounds it draws into.
            setSize(getPreferredSize());
            return this;
        }
    }
}
