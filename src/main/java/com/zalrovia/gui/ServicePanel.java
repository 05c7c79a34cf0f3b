/*
 * Builds a four-tab Swing panel that queries an HTTP service and shows its answers: a paged
 * service log, HL7 messages for a patient ID, HL7 message files matched by search strings and an
 * optional hour range, and a performance tab held by PerformancePanel. Each Query button builds a
 * GET URL from its tab's server field and inputs, opens it with HttpURLConnection and hands the
 * stream to a loader. The list loaders read newline-separated lines, split them on "||" and fill a
 * list or table model; clicking a table row fetches one message into an HL7ContentPanel. The
 * loaders share the looping and done flags, and the clean methods clear a tab's models and its
 * row-indexed vectors before each new query. All components use absolute positions, and doLayout
 * resizes them from the panel size.
 */
package com.zalrovia.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import ncase.hl7.Hl7Message;
import ncase.swing.HL7ContentPanel;
import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * Displays HTTP Service information, HL7 messages, HL7 message files, and Performance(PI) 
 */
public class ServicePanel extends JPanel implements ActionListener, ChangeListener, MouseListener
{
    private static final long serialVersionUID = -3422183538099612436L;

    /**
     * Query-string fragments; each name includes its '=' so a value can be appended directly, and
     * the request builders join them with AND, e.g. FROM + 0 + AND + SIZE + 25 gives
     * "from=0&size=25".
     */
    private static final String FROM = "from=";

    private static final String SIZE = "size=";

    private static final String PATID = "patid=";

    private static final String PATH = "path=";

    private static final String TOP = "top=";

    /**
     * Has no '='; loadMsgDListPage appends the search string's index before the '=' to form
     * search0=, search1= and so on.
     */
    private static final String SEARCH = "search";

    private static final String TO = "to=";
    
    private static final String CASE = "case=";
    
    /**
     * Path and '?' of the log request; the three endpoint strings are appended straight after the
     * server address typed in a field.
     */
    private static final String LOGINFO = "/loginfo?";

    private static final String MSGLIST = "/msglist?";

    private static final String MSGINFO = "/msginfo?";

    private static final String AND = "&";

    /** Flag variable for Thread loop controlling. */
    private boolean looping = true;

    /** Flag variable for Thread loop controlling. */
    private boolean done = true;

    /** Size of the ServicePanel */
    private Dimension dimension = null;

    /** DefaultTableModel for msgListTable */
    private DefaultTableModel dtm = null;

    /** DefaultTableModel for msgDListTable */
    private DefaultTableModel ddtm = null;

    /** The Table contains HL7 messages */
    private JTable msgListTable = null;

    /** The Table contains HL7 message files */
    private JTable msgDListTable = null;

    /** HL7 Content Panel */
    private HL7ContentPanel msgInfoArea = null;

    /** HL7 Content Panel */
    private HL7ContentPanel msgDInfoArea = null;

    /** The scroll pane contains msgListTable */
    private JScrollPane msgListPane = null;

    /** The scroll pane contains msgDListTable */
    private JScrollPane msgDListPane = null;

    /** The scroll pane contains msgSearchPanel */
    private JScrollPane msgSearchSPane = null;

    /** The java panel contains the search string and the corresponding operation button */
    private JPanel msgSearchPanel = null;

    /** The scroll pane contains the HL7ContentPanel */
    private JScrollPane msgInfoPane = null;

    /** The scroll pane contains the HL7ContentPanel */
    private JScrollPane msgDInfoPane = null;

    /** The java list contains the log lines from the HTTP service */
    private JList logList = null;

    /** The scroll pane contains logList */
    private JScrollPane logScrollPane = null;

    /** Vector contains the additional search string fields */
    private Vector<Object> searchList = null;

    /** Vector contains the minus buttons of the additional search string fields */
    private Vector<Object> searchButList = null;

    /**
     * File paths of the message-list rows, one per row of dtm in the same order; loadMsgInfoPage
     * reads the entry at the selected row index. It is created lazily by startMsgListLoading and
     * set back to null by cleanMsgThread.
     */
    private Vector<Object> paths = null;

    /**
     * Message-file paths taken from the second field of each file-search line, indexed like the
     * rows of ddtm and read by loadMsgDInfoPage.
     */
    private Vector<Object> dirs = null;

    /**
     * Reply references for the message-list rows, kept in step with paths; an empty entry hides
     * the reply button, and an entry with commas is read only up to its first comma.
     */
    private Vector<Object> reply = null;

    /** DefaultListModel for logList */
    private DefaultListModel dlm = null;

    /**
     * Holds the four tabs in the order log, messages, message files, performance.
     */
    private JTabbedPane tabbedPane = null;

    private JPanel logPanel = null;

    private JPanel msgPanel = null;

    private JPanel msgDPanel = null;

    /**
     * Performance tab; it also receives setVisible calls and the panel size from doLayout.
     */
    private PerformancePanel perfPanel = null;

    private JButton logLoadBut = null;

    private JButton logRefreshBut = null;

    private JButton logBackBut = null;

    private JButton logNextBut = null;

    private JButton msgLoadBut = null;

    /**
     * Switches the message info area between a message and its reply; actionPerformed compares its
     * text with "Reply" to choose which one to load next.
     */
    private JButton msgReplyBut = null;

    private JButton msgDLoadBut = null;

    private JButton msgDCleanBut = null;

    /**
     * Adds one more search string row below the existing ones.
     */
    private JButton msgDPlusBut = null;

    private JLabel logServerTitle = null;

    private JLabel logFromTitle = null;

    private JLabel logRangeTitle = null;

    private JLabel logTopTitle = null;

    private JLabel msgServerTitle = null;

    private JLabel msgPIDTitle = null;

    private JLabel msgDServerTitle = null;

    private JLabel msgDFromTitle = null;

    private JLabel msgDToTitle = null;

    private JLabel msgDCaseTitle = null;

    private JTextField logServerField = null;

    private JTextField logFromField = null;

    private JTextField logRangeField = null;

    /**
     * Selected means the log is read from its tail: the request then carries top=false, and the
     * meaning of the < and > buttons is swapped.
     */
    private JCheckBox logTopBox = null;

    private JTextField msgServerField = null;

    private JTextField msgPIDField = null;

    private JTextField msgDServerField = null;

    private JTextField msgDFromField = null;

    private JTextField msgDToField = null;

    private JTextField searchTextField = null;

    /**
     * While unchecked, the from field is disabled and its value is left out of the search request.
     */
    private JCheckBox msgDFromCheck = null;

    private JCheckBox msgDToCheck = null;

    /**
     * Sent as case=true or case=false with every file search; clicking the label beside it also
     * toggles it.
     */
    private JCheckBox msgDCaseCheck = null;

    /** Build the Service Panel */
    public ServicePanel()
    {
        super();
        // The fixed 800 x 750 size is kept in dimension only while the initial methods place
        // components; doLayout refills the field from getSize() on each layout pass.
        dimension = new Dimension(800, 750);
        this.setSize(dimension);
        this.setPreferredSize(dimension);
        this.setMaximumSize(dimension);
        this.setMinimumSize(dimension);
        // Null layout: every child is placed by explicit size and location, so doLayout has to
        // move them when the panel is resized.
        this.setLayout(null);
        initialPanel();
        dimension = null;
    }

    /** Initial all panels on ServicePanel. */
    private void initialPanel()
    {
        initialLogPanel();
        initialMsgPanel();
        initialMsgDPanel();
        // Runs last because it adds the three panels built above as tabs.
        initialTabbedPane();
    }

    /**
     * Initial service log panel.
     */
    private void initialLogPanel()
    {
        logPanel = new JPanel();
        logPanel.setSize(dimension);
        logPanel.setPreferredSize(dimension);
        logPanel.setMaximumSize(dimension);
        logPanel.setMinimumSize(dimension);
        logPanel.setLayout(null);

        logServerTitle = new JLabel(NCaseUI.getTranslation("Server Address")+":");
        logServerTitle.setSize(80,25);
        logServerTitle.setLocation(10,5);
        logPanel.add(logServerTitle, 0);

        // An address that does not start with "http" is replaced by an empty string; a null
        // address is left null.
        String serverAddr = NCaseUI.getServer();
        if (serverAddr != null)
            if (!serverAddr.startsWith("http")) serverAddr = "";
        logServerField = new JTextField(serverAddr);
        // The width leaves room for the label at the left and the Query button at the right;
        // doLayout repeats these offsets after a resize.
        logServerField.setSize(dimension.width-210,25);
        logServerField.setLocation(90,5);
        logPanel.add(logServerField, 1);

        logLoadBut = new JButton(NCaseUI.getTranslation("Query"));
        logLoadBut.setSize(100,25);
        logLoadBut.setLocation(dimension.width-110,5);
        logLoadBut.addActionListener(this);
        logPanel.add(logLoadBut, 2);

        logFromTitle = new JLabel(NCaseUI.getTranslation("From (Line number)")+":");
        logFromTitle.setSize(100, 20);
        logFromTitle.setLocation(10, 35);
        logPanel.add(logFromTitle, 3);

        // The start line and display range defaults match the fallbacks loadLogPage uses for empty
        // fields.
        logFromField = new JTextField("0");
        logFromField.setSize(50, 20);
        logFromField.setLocation(110, 35);
        logPanel.add(logFromField, 4);

        logRangeTitle = new JLabel(NCaseUI.getTranslation("Display range")+":");
        logRangeTitle.setSize(70, 20);
        logRangeTitle.setLocation(170, 35);
        logPanel.add(logRangeTitle, 5);

        logRangeField = new JTextField("25");
        logRangeField.setSize(50, 20);
        logRangeField.setLocation(240, 35);
        logPanel.add(logRangeField, 6);

        logTopTitle = new JLabel(NCaseUI.getTranslation("Display from tail")+":");
        logTopTitle.setSize(80, 20);
        logTopTitle.setLocation(300, 35);
        logPanel.add(logTopTitle, 7);

        logTopBox = new JCheckBox();
        logTopBox.setSize(25, 20);
        logTopBox.setLocation(380, 35);
        // Selected by default, so the first log query reads from the tail with top=false.
        logTopBox.setSelected(true);
        logTopBox.addActionListener(this);
        logPanel.add(logTopBox, 8);

        dlm = new DefaultListModel<Object>();
        logList = new JList<Object>(dlm);
        logList.setSize(dimension.width-20,dimension.height-55);
        logScrollPane = new JScrollPane(logList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // The scroll pane is shorter than the list it wraps, leaving a strip at the bottom for the
        // Refresh, < and > buttons.
        logScrollPane.setSize(dimension.width-20,dimension.height-120);
        logScrollPane.setLocation(10,60);
        logPanel.add(logScrollPane, 9);

        logRefreshBut = new JButton(NCaseUI.getTranslation("Refresh"));
        logRefreshBut.setSize(70,25);
        logRefreshBut.setLocation(9,dimension.height-55);
        logRefreshBut.addActionListener(this);
        // The three paging buttons stay hidden until startLogLoading runs for the first time.
        logRefreshBut.setVisible(false);
        logPanel.add(logRefreshBut, 10);

        logBackBut = new JButton("<");
        logBackBut.setSize(40,25);
        logBackBut.setLocation(dimension.width-95,dimension.height-55);
        logBackBut.addActionListener(this);
        logBackBut.setVisible(false);
        logPanel.add(logBackBut, 11);

        logNextBut = new JButton(">");
        logNextBut.setSize(40,25);
        logNextBut.setLocation(dimension.width-50,dimension.height-55);
        logNextBut.setVisible(false);
        logNextBut.addActionListener(this);
        logPanel.add(logNextBut, 12);
    }

    /**
     * Initial service message panel.
     */
    private void initialMsgPanel()
    {
        msgPanel = new JPanel();
        msgPanel.setSize(dimension);
        msgPanel.setPreferredSize(dimension);
        msgPanel.setMaximumSize(dimension);
        msgPanel.setMinimumSize(dimension);
        msgPanel.setLayout(null);

        msgServerTitle = new JLabel(NCaseUI.getTranslation("Server Address")+":");
        msgServerTitle.setSize(80,25);
        msgServerTitle.setLocation(10,5);
        msgPanel.add(msgServerTitle, 0);

        String serverAddr = NCaseUI.getServer();
        if (serverAddr != null)
            if (!serverAddr.startsWith("http")) serverAddr = "";
        msgServerField = new JTextField(serverAddr);
        // Narrower than the log tab's server field to make room for the patient ID label and
        // field.
        msgServerField.setSize(dimension.width-410,25);
        msgServerField.setLocation(90,5);
        msgPanel.add(msgServerField, 1);

        msgPIDTitle = new JLabel(NCaseUI.getTranslation("Patient ID")+":");
        msgPIDTitle.setSize(60,25);
        msgPIDTitle.setLocation(dimension.width-315,5);
        msgPanel.add(msgPIDTitle, 2);

        msgPIDField = new JTextField();
        msgPIDField.setSize(140,25);
        msgPIDField.setLocation(dimension.width-255,6);
        msgPanel.add(msgPIDField, 3);

        msgLoadBut = new JButton(NCaseUI.getTranslation("Query"));
        msgLoadBut.setSize(100,25);
        msgLoadBut.setLocation(dimension.width-110,7);
        msgLoadBut.addActionListener(this);
        msgPanel.add(msgLoadBut, 4);

        // The column order differs from the field order of the server's lines; startMsgListLoading
        // reorders fields to fit these headers.
        String[] args = {NCaseUI.getTranslation("Date"),
                NCaseUI.getTranslation("Status"),
                NCaseUI.getTranslation("Message File"),
                NCaseUI.getTranslation("Patient ID"),
                NCaseUI.getTranslation("Patient Name")};
        dtm = new DefaultTableModel(null,args);
        msgListTable = new JTable(dtm);
        msgListTable.setSize(dimension.width-20,250);
        // Clicks on a row are handled in mouseClicked, which loads that row's message.
        msgListTable.addMouseListener(this);
        msgListTable.getTableHeader().setReorderingAllowed(false);
        msgListPane = new JScrollPane(msgListTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        msgListPane.setSize(dimension.width-20,250);
        msgListPane.setLocation(10,40);
        msgPanel.add(msgListPane, 5);

        msgInfoArea = new HL7ContentPanel();
        msgInfoArea.setSize(dimension.width-20,dimension.height-355);
        msgInfoPane = new JScrollPane(msgInfoArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        msgInfoPane.setSize(dimension.width-20,dimension.height-355);
        msgInfoPane.setLocation(10,295);
        msgPanel.add(msgInfoPane, 6);

        // Shown only when the selected row has a reply entry; mouseClicked sets its text to
        // "Reply" before any row is loaded.
        msgReplyBut = new JButton("Replay");
        msgReplyBut.setSize(70,25);
        msgReplyBut.setLocation(9,dimension.height-55);
        msgReplyBut.addActionListener(this);
        msgReplyBut.setVisible(false);
        msgPanel.add(msgReplyBut, 7);
    }

    /**
     * Initial service message files panel.
     */
    private void initialMsgDPanel()
    {
        msgDPanel = new JPanel();
        msgDPanel.setSize(this.dimension);
        msgDPanel.setPreferredSize(this.dimension);
        msgDPanel.setMaximumSize(this.dimension);
        msgDPanel.setMinimumSize(this.dimension);
        msgDPanel.setLayout(null);

        msgDServerTitle = new JLabel(NCaseUI.getTranslation("Server Address")+":");
        msgDServerTitle.setSize(80,25);
        msgDServerTitle.setLocation(10,5);
        msgDPanel.add(msgDServerTitle, 0);

        String serverAddr = NCaseUI.getServer();
        if (serverAddr != null)
            if (!serverAddr.startsWith("http")) serverAddr = "";
        msgDServerField = new JTextField(serverAddr);
        msgDServerField.setSize(this.dimension.width-210,25);
        msgDServerField.setLocation(90,5);
        msgDPanel.add(msgDServerField, 1);

        msgDLoadBut = new JButton(NCaseUI.getTranslation("Query"));
        msgDLoadBut.setSize(100,25);
        msgDLoadBut.setLocation(this.dimension.width-110,5);
        msgDLoadBut.addActionListener(this);
        msgDPanel.add(msgDLoadBut, 2);

        msgDFromCheck = new JCheckBox();
        msgDFromCheck.setSize(20,20);
        msgDFromCheck.setLocation(10,35);
        // A ChangeListener rather than an ActionListener, so stateChanged enables or disables the
        // matching title and field whenever the box changes, including when cleanMsgDThreadPlus
        // clears it.
        msgDFromCheck.addChangeListener(this);
        msgDPanel.add(msgDFromCheck, 3);

        msgDFromTitle = new JLabel(NCaseUI.getTranslation("From (yyyyMMddHH)")+":");
        msgDFromTitle.setSize(120,20);
        msgDFromTitle.setLocation(35,35);
        // Title and field start disabled to match the unchecked box.
        msgDFromTitle.setEnabled(false);
        msgDPanel.add(msgDFromTitle, 4);

        msgDFromField = new JTextField();
        msgDFromField.setSize(70,20);
        msgDFromField.setLocation(150,35);
        msgDFromField.setEnabled(false);
        msgDPanel.add(msgDFromField, 5);

        msgDToCheck = new JCheckBox();
        msgDToCheck.setSize(20,20);
        msgDToCheck.setLocation(230,35);
        msgDToCheck.addChangeListener(this);
        msgDPanel.add(msgDToCheck, 6);

        msgDToTitle = new JLabel(NCaseUI.getTranslation("To (yyyyMMddHH)")+":");
        msgDToTitle.setSize(120,20);
        msgDToTitle.setLocation(250,35);
        msgDToTitle.setEnabled(false);
        msgDPanel.add(msgDToTitle, 7);

        msgDToField = new JTextField();
        msgDToField.setSize(70, 20);
        msgDToField.setLocation(370, 35);
        msgDToField.setEnabled(false);
        msgDPanel.add(msgDToField, 8);

        msgDCaseCheck = new JCheckBox();
        msgDCaseCheck.setSize(20,20);
        msgDCaseCheck.setLocation(450,35);
        msgDCaseCheck.addChangeListener(this);
        msgDPanel.add(msgDCaseCheck, 9);

        msgDCaseTitle = new JLabel(NCaseUI.getTranslation("Case sensitive"));
        msgDCaseTitle.setSize(120,20);
        msgDCaseTitle.setLocation(480,35);
        // The label listens to clicks so that clicking its text toggles msgDCaseCheck in
        // mouseClicked.
        msgDCaseTitle.addMouseListener(this);
        msgDPanel.add(msgDCaseTitle, 10);

        msgDCleanBut = new JButton(NCaseUI.getTranslation("Reset"));
        msgDCleanBut.setSize(100,25);
        msgDCleanBut.setLocation(this.dimension.width-110,35);
        msgDCleanBut.addActionListener(this);
        msgDPanel.add(msgDCleanBut, 11);

        // Inner panel holding the first search field and the + button; extra rows are added below
        // them, and doLayout grows its preferred height so the scroll pane can scroll them.
        msgSearchPanel = new JPanel();
        Dimension msgDSearchPanelSize = new Dimension(this.dimension.width-20,35);
        msgSearchPanel.setSize(msgDSearchPanelSize);
        msgSearchPanel.setPreferredSize(msgDSearchPanelSize);
        msgSearchPanel.setMaximumSize(msgDSearchPanelSize);
        msgSearchPanel.setMinimumSize(msgDSearchPanelSize);
        msgDSearchPanelSize = null;
        msgSearchPanel.setLayout(null);
        msgSearchPanel.setLocation(0, 0);
        msgSearchSPane = new JScrollPane(msgSearchPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                , JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        msgSearchSPane.setBorder(BorderFactory.createTitledBorder(
                NCaseUI.getTranslation("Search String(s)")));
        msgSearchSPane.setSize(this.dimension.width-20,100);
        msgSearchSPane.setLocation(10,65);
        msgSearchSPane.getViewport().add(msgSearchPanel, null);
        msgDPanel.add(msgSearchSPane, 12);

        searchTextField = new JTextField();
        searchTextField.setSize(this.dimension.width-160,20);
        searchTextField.setLocation(10,10);
        msgSearchPanel.add(searchTextField, 0);

        msgDPlusBut = new JButton("+");
        msgDPlusBut.setSize(40,20);
        msgDPlusBut.setLocation(this.dimension.width-145,10);
        msgDPlusBut.addActionListener(this);
        // Inserted at index 0 as well, so it comes before the text field in the child order;
        // on-screen positions come from setLocation, not from that order.
        msgSearchPanel.add(msgDPlusBut, 0);

        // Only the second column is kept in dirs and used to fetch the file.
        String[] args = {"Name","Message File"};
        ddtm = new DefaultTableModel(null,args);
        msgDListTable = new JTable(ddtm);
        msgDListTable.setSize(this.dimension.width-20,250);
        msgDListTable.addMouseListener(this);
        msgDListTable.getTableHeader().setReorderingAllowed(false);
        msgDListPane = new JScrollPane(msgDListTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The scroll pane is 150 high while the table is sized 250; the pane scrolls the rest.
        msgDListPane.setSize(this.dimension.width-20,150);
        msgDListPane.setLocation(10,175);
        msgDPanel.add(msgDListPane, 13);

        msgDInfoArea = new HL7ContentPanel();
        msgDInfoArea.setSize(this.dimension.width-20,this.dimension.height-375);
        msgDInfoPane = new JScrollPane(msgDInfoArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        msgDInfoPane.setSize(this.dimension.width-20,this.dimension.height-375);
        msgDInfoPane.setLocation(10,335);
        msgDPanel.add(msgDInfoPane, 14);
    }

    /** Initial the tabbed pane. */
    private void initialTabbedPane()
    {
        tabbedPane = new JTabbedPane();
        tabbedPane.setSize(this.dimension);
        Dimension iconDim = new Dimension(24, 24);

        Thumbnail logTab = new Thumbnail(NCaseUI.getIcon("zhi.gif"));
        logTab.setPreferredSize(iconDim);
        tabbedPane.addTab(NCaseUI.getTranslation("Service Log"),
                logTab, logPanel);

        Thumbnail msgTab = new Thumbnail(NCaseUI.getIcon("schedule.gif"));
        msgTab.setPreferredSize(iconDim);
        tabbedPane.addTab(NCaseUI.getTranslation("Find HL7 Messages in the DB"),
                msgTab, msgPanel);

        Thumbnail msgDTab = new Thumbnail(NCaseUI.getIcon("filestore.gif"));
        msgDTab.setPreferredSize(iconDim);
        tabbedPane.addTab(NCaseUI.getTranslation("Find HL7 Message Files"),
                msgDTab, msgDPanel);

        Thumbnail perfTab = new Thumbnail(NCaseUI.getIcon("curve.gif"));
        perfTab.setPreferredSize(iconDim);
        // The performance panel starts with its own 800 x 600 size; doLayout later passes it the
        // full panel size.
        perfPanel = new PerformancePanel(new Dimension(800, 600));
        tabbedPane.addTab(NCaseUI.getTranslation("Performance"),
                perfTab, perfPanel);
        this.add(tabbedPane, 0);
    }

    private void loadMsgListPage()
    {
        String serviceURL = msgServerField.getText();
        String reqFeed = msgPIDField.getText();
        if (serviceURL != null && serviceURL.length() > 0)
        {
            if (reqFeed != null && reqFeed.length() > 0)
            {
                if (!serviceURL.toLowerCase().startsWith("http"))
                    serviceURL = "http://" + serviceURL;
                try
                {
                    // The patient ID is appended as typed, giving <server>/msglist?patid=<id>.
                    String listURL = serviceURL + MSGLIST + PATID + reqFeed;
                    URL sURL = new URL(listURL);
                    HttpURLConnection connect = (HttpURLConnection)sURL.openConnection();
                    // getInputStream sends the GET request; an HTTP error status surfaces here as
                    // an IOException and shows the retrieval failure dialog.
                    InputStream is = connect.getInputStream();
                    // Loading runs on the calling thread, so the method returns only after the
                    // whole list has been read.
                    startMsgListLoading(is);
                    is = null;
                    connect = null;
                }
                catch (MalformedURLException me)
                {
                    JOptionPane.showMessageDialog(this, "Unknown server URL");
                }
                catch (IOException ioe)
                {
                    JOptionPane.showMessageDialog(this, "Failed to retrieve data from server");
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(this,
                            "Exception during loading:\n" + e);
                }
            }
        }
        serviceURL = null;
        reqFeed = null;
    }

    /**
     * Builds a file search request from the search strings, the case flag and the optional from
     * and to bounds, then streams the reply into ddtm. At least one non-empty search string is
     * needed: without one, feed stays null and the method returns before any request is made.
     */
    private void loadMsgDListPage()
    {
        String serviceURL = msgDServerField.getText();
        boolean checked = msgDCaseCheck.isSelected();
        if (serviceURL != null && serviceURL.length() >= 1)
        {
            // -1 marks a bound that is unchecked, empty or not a number; such a bound is left out
            // of the URL.
            int startLine = -1;
            int endLine =  -1;
            try
            {
                if (msgDFromCheck.isSelected())
                {
                    try
                    {
                        String s = msgDFromField.getText();
                        if (s != null && s.length() > 0)
                        {
                            // A value that does not parse is swallowed by the catch below and
                            // leaves startLine at -1.
                            startLine =  Integer.parseInt(s);
                        }
                        s = null;
                    }
                    catch (Exception se) {}
                }
                if (msgDToCheck.isSelected())
                {
                    try
                    {
                        String s = msgDToField.getText();
                        if (s != null && s.length() > 0)
                        {
                            endLine =  Integer.parseInt(s);
                        }
                        s = null;
                    }
                    catch (Exception se) {}
                }
                // Collects the main search field first, then the extra fields in the order they
                // were added; empty fields are skipped, so the search numbering has no gaps.
                Vector<String> keywords = new Vector<String>();
                String fs = searchTextField.getText();
                if (fs != null && fs.length() > 0)
                {
                    keywords.add(fs);
                }
                if (searchList != null && searchList.size() > 0)
                {
                    for (int i = 0; i < searchList.size(); i++)
                    {
                        fs = ((JTextField)searchList.get(i)).getText();
                        if (fs != null && fs.length() > 0)
                        {
                            keywords.add(fs);
                        }
                        fs = null;
                    }
                }
                String[] feed = null;
                if (keywords.size() > 0)
                {
                    // Every entry in keywords is already non-empty, so each feed[i] gets the
                    // string itself; the empty-string branch only keeps feed free of nulls.
                    feed = new String[keywords.size()];
                    for (int i = 0; i < feed.length; i++)
                    {
                        fs = keywords.get(i).toString();
                        if (fs != null && fs.length() != 0)
                        {
                            feed[i] = fs;
                        }
                        else
                        {
                            feed[i] = "";
                        }
                        fs = null;
                    }
                }
                keywords = null;
                fs = null;
                if (feed == null) return;

                if (!serviceURL.toLowerCase().startsWith("http"))
                    serviceURL = "http://" + serviceURL;
                String listURL = serviceURL + MSGLIST;
                // Each search string is sent as searchN=text&, with N its position in feed, and
                // the case flag follows at once; e.g. "abc" and "x" give
                // "search0=abc&search1=x&case=false". Each string is URL encoded as UTF-8.
                for (int i = 0; i < feed.length; i++)
                {
                    if (feed[i].length() > 0)
                    {
                        listURL += SEARCH + i + "=" + URLEncoder.encode(feed[i], "UTF-8") + AND;
                    }
                }
                // The case flag is always present, so the query never ends with a bare '&'; e.g.
                // with from 5 checked and to unchecked the tail reads "case=false&from=5".
                listURL += CASE + checked;
                if (startLine > -1)
                {
                    listURL += AND + FROM + startLine;
                }
                if (endLine > -1)
                {
                    listURL += AND + TO + endLine;
                }
                URL sURL = new URL(listURL);
                HttpURLConnection connect = (HttpURLConnection)sURL.openConnection();
                InputStream is = connect.getInputStream();
                // The stream is handed over without a local close; startMsgDListLoading closes it
                // when reading ends normally.
                startMsgDListLoading(is);
            }
            catch (MalformedURLException me)
            {
                JOptionPane.showMessageDialog(this, "Unknown server URL");
            }
            catch (IOException ioe)
            {
                JOptionPane.showMessageDialog(this, "Failed to retrieve data from server");
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(this,
                        "Exception during the loading progress:\n"+ e);
            }
        }
    }

    /**
     * Fetches the message file behind a row of the message table and shows it in msgInfoArea. Like
     * loadMsgListPage it needs both the server and the patient ID fields filled, though only the
     * server goes into the URL. row must be a valid index into paths and reply, which hold one
     * entry per table row.
     */
    private void loadMsgInfoPage(int row)
    {
        String serviceURL = msgServerField.getText();
        String sPID = msgPIDField.getText();
        if (serviceURL != null && serviceURL.length() > 0)
        {
            if (sPID != null && sPID.length() > 0)
            {
                if (!serviceURL.toLowerCase().startsWith("http"))
                {
                    serviceURL = "http://" + serviceURL;
                }
                try
                {
                    String mfURL = paths.get(row).toString();
                    if (mfURL == null) return;
                    // The reply button is shown only for rows whose reply entry is not empty;
                    // running this again when the button switches back to the original shows it
                    // again.
                    if (reply.get(row).toString().equals(""))
                    {
                        msgReplyBut.setVisible(false);
                    }
                    else
                    {
                        msgReplyBut.setVisible(true);
                    }
                    // The stored path is appended as is: <server>/msginfo?path=<path>.
                    mfURL = serviceURL + MSGINFO + PATH + mfURL;
                    URL sURL = new URL(mfURL);
                    HttpURLConnection connect = (HttpURLConnection)sURL.openConnection();
                    InputStream is = connect.getInputStream();
                    startMsgInfoLoading(is);
                    is = null;
                    connect = null;
                }
                catch (MalformedURLException me)
                {
                    JOptionPane.showMessageDialog(this, "Unknown server URL");
                }
                catch (IOException ioe)
                {
                    JOptionPane.showMessageDialog(this, "Failed to retrieve data from server");
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(this,
                            "Exception during loading:\n" + e);
                }
            }
        }
        serviceURL = null;
        sPID = null;
    }

    /**
     * Same request as loadMsgInfoPage, but the path comes from dirs and the result goes to
     * msgDInfoArea; only the server field must be filled.
     */
    private void loadMsgDInfoPage(int row)
    {
        String serviceURL = msgDServerField.getText();
        if (serviceURL != null && serviceURL.length() > 0)
        {
            if (!serviceURL.toLowerCase().startsWith("http"))
            {
                serviceURL = "http://" + serviceURL;
            }
            try
            {
                String mfURL = dirs.get(row).toString();
                if (mfURL == null) return;
                mfURL = serviceURL + MSGINFO + PATH + mfURL;
                URL sURL = new URL(mfURL);
                HttpURLConnection connect = (HttpURLConnection)sURL.openConnection();
                InputStream is = connect.getInputStream();
                startMsgDInfoLoading(is);
                is = null;
            }
            catch (MalformedURLException me)
            {
                JOptionPane.showMessageDialog(this, "Unknown server URL");
            }
            catch (IOException ioe)
            {
                JOptionPane.showMessageDialog(this, "Failed to retrieve data from server");
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(this, "Exception during loading:\n" + e);
            }
        }
        serviceURL = null;
    }

    /**
     * Loads the reply recorded for a row into msgInfoArea, the same area the original message
     * uses.
     */
    private void loadMsgReplyPage(int row)
    {
        String serviceURL = msgServerField.getText();
        String sPID = msgPIDField.getText();
        if (serviceURL != null && serviceURL.length() > 0)
        {
            if (sPID != null && sPID.length() > 0)
            {
                if (!serviceURL.toLowerCase().startsWith("http"))
                {
                    serviceURL = "http://" + serviceURL;
                }
                try
                {
                    String mfURL = reply.get(row).toString();
                    if (mfURL == null) return;
                    // Only the first of several comma-separated replies is fetched, e.g. "r1,r2"
                    // becomes "r1"; a comma at position 0 is not treated as a separator because
                    // the test is > 0.
                    if (mfURL.indexOf(",") > 0)
                    {
                        System.out.println("ServicePanel - more than one reply to a message:"
                                + "reading 1st from<" + mfURL + ">");
                        mfURL = mfURL.substring(0, mfURL.indexOf(","));
                    }
                    mfURL = serviceURL + MSGINFO + PATH + mfURL;
                    URL sURL = new URL(mfURL);
                    HttpURLConnection connect = (HttpURLConnection)sURL.openConnection();
                    InputStream is = connect.getInputStream();
                    startMsgInfoLoading(is);
                    is = null;
                }
                catch (MalformedURLException me)
                {
                    JOptionPane.showMessageDialog(this, "Unknown server URL");
                }
                catch (IOException ioe)
                {
                    JOptionPane.showMessageDialog(this, "Failed to retrieve data from server");
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(this,
                            "Exception during loading:\n" + e);
                }
            }
        }
        serviceURL = null;
        sPID = null;
    }

    /**
     * Requests a page of the service log using the from and range fields and streams it into dlm.
     * Empty fields fall back to 0 and 25, a negative start becomes 0 and a range below 1 becomes
     * 25; the adjusted values are written back so later paging starts from them.
     */
    private void loadLogPage()
    {
        String serviceURL = logServerField.getText();
        String startLine = logFromField.getText();
        String dispRange = logRangeField.getText();
        // The box means reading from the tail, so top is its negation: checked sends top=false.
        boolean fromTop = !logTopBox.isSelected();
        if (serviceURL != null && serviceURL.length() > 0
                && startLine != null && dispRange != null)
        {
            if (!serviceURL.toLowerCase().startsWith("http"))
                serviceURL = "http://" + serviceURL;
            if (startLine.length() < 1) startLine = "0";
            if (dispRange.length() < 1) dispRange = "25";
            try
            {
                int startL = Integer.parseInt(startLine);
                int dispR = Integer.parseInt(dispRange);
                if (startL < 0) startL = 0;
                if (dispR < 1) dispR = 25;
                // e.g. start 0, range 25 and the box checked give
                // <server>/loginfo?from=0&size=25&top=false.
                String logURL = serviceURL + LOGINFO + FROM + startL + AND
                + SIZE + dispR + AND + TOP + fromTop;
                logFromField.setText("" + startL);
                logRangeField.setText("" + dispR);
                URL sURL = new URL(logURL);
                HttpURLConnection connect = (HttpURLConnection)sURL.openConnection();
                InputStream is = connect.getInputStream();
                startLogLoading(is);
            }
            catch (MalformedURLException me)
            {
                JOptionPane.showMessageDialog(this, "Unknown server URL");
            }
            catch (IOException ioe)
            {
                JOptionPane.showMessageDialog(this, "Fail to retrieve data from server");
            }
            catch (Exception e)
            {
                // Non-numeric input makes parseInt throw NumberFormatException, which lands in
                // this general catch.
                JOptionPane.showMessageDialog(this,
                        "Please enter number in \"From (Line number)\" and "
                        + "\"Display range\" only");
            }
        }
        serviceURL = null;
        startLine = null;
        dispRange = null;
    }

    /**
     * Moves the start line back by dispRange, which actionPerformed takes from the number of lines
     * the previous page showed, not from the range field. The result is clamped at 0: from 10 with
     * 25 lines shown gives 10 - 25 = -15, so the request uses from=0.
     */
    private void lastLogPage(int dispRange)
    {
        String serviceURL = logServerField.getText();
        String startLine = logFromField.getText();
        String sDispRange = logRangeField.getText();
        boolean fromTop = !logTopBox.isSelected();
        if (serviceURL != null && serviceURL.length() > 0
                && startLine != null && sDispRange != null)
        {
            if (!serviceURL.toLowerCase().startsWith("http"))
                serviceURL = "http://" + serviceURL;
            if (startLine.length() < 1) startLine = "0";
            if (sDispRange.length() < 1) sDispRange = "25";
            try
            {
                int startL = Integer.parseInt(startLine);
                int dispR = Integer.parseInt(sDispRange);
                if (startL < 0) startL = 0;
                if (dispR < 1) dispR = 25;
                startL -= dispRange;
                if (startL < 0) startL = 0;
                String logURL = serviceURL + LOGINFO + FROM + startL + AND
                + SIZE + dispR + AND + TOP + fromTop;
                logFromField.setText("" + startL);
                logRangeField.setText("" + dispR);
                URL sURL = new URL(logURL);
                HttpURLConnection connect = (HttpURLConnection)sURL.openConnection();
                InputStream is = connect.getInputStream();
                startLogLoading(is);
            }
            catch (MalformedURLException me)
            {
                JOptionPane.showMessageDialog(this, "Unknown server URL");
            }
            catch (IOException ioe)
            {
                JOptionPane.showMessageDialog(this, "Failed to retrieve data from server");
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(this,
                        "Please enter number in \"From (Line number)\" and \"Display range\" only");
            }
        }
        serviceURL = null;
        startLine = null;
        sDispRange = null;
    }

    /**
     * Moves the start line forward by dispRange with no upper bound; e.g. from 50 with 25 lines
     * shown requests from=75. Whether that goes toward older or newer lines depends on the top
     * flag, which actionPerformed takes into account when it picks this method.
     */
    private void nextLogPage(int dispRange)
    {
        String serviceURL = logServerField.getText();
        String startLine = logFromField.getText();
        String sDispRange = logRangeField.getText();
        boolean fromTop = !logTopBox.isSelected();
        if (serviceURL != null && serviceURL.length() > 0
                && startLine != null && sDispRange != null)
        {
            if (!serviceURL.toLowerCase().startsWith("http"))
                serviceURL = "http://" + serviceURL;
            if (startLine.length() < 1) startLine = "0";
            if (sDispRange.length() < 1) sDispRange = "25";
            try
            {
                int startL = Integer.parseInt(startLine);
                int dispR = Integer.parseInt(sDispRange);
                if (startL < 0) startL = 0;
                if (dispR < 1) dispR = 25;
                startL += dispRange;
                String logURL = serviceURL + LOGINFO + FROM + startL + AND
                + SIZE + dispR + AND + TOP + fromTop;
                logFromField.setText("" + startL);
                logRangeField.setText("" + dispR);
                URL sURL = new URL(logURL);
                HttpURLConnection connect = (HttpURLConnection)sURL.openConnection();
                InputStream is = connect.getInputStream();
                startLogLoading(is);
            }
            catch (MalformedURLException me)
            {
                JOptionPane.showMessageDialog(this, "Unknown server URL");
            }
            catch (IOException ioe)
            {
                JOptionPane.showMessageDialog(this, "Failed to retrieve data from server");
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(this,
                        "Please enter number in \"From (Line number)\" and \"Display range\" only");
            }
        }
        serviceURL = null;
        startLine = null;
        sDispRange = null;
    }

    /**
     * Reads the msglist reply in 2048-byte chunks, appends each decoded chunk to remnant and cuts
     * complete lines off its front, so a line split across two reads is joined before it is
     * parsed. Each data line adds one table row and one entry each to paths and reply, keeping
     * them aligned with the row index. The marker "$WAN$" ends reading, and the other marker ends
     * it with a dialog; done is false for the whole read and true again at the end, which is what
     * the clean methods wait for.
     */
    private void startMsgListLoading(InputStream is)
    {
        done = false;
        byte[] bs = new byte[2048];
        int num = -1;
        String remnant = "";
        String line;
        String feed;
        String[] output;
        try
        {
            looping = true;
            // looping can be cleared by a clean method, so both loops test it before reading or
            // parsing more.
            while (looping && (num = is.read(bs)) > -1)
            {
                // Decoding falls back to the platform charset if the UTF-8 decode throws.
                try { feed = new String(bs, 0, num, "UTF8"); }
                catch (Exception ce) { feed = new String(bs, 0, num); }
                remnant += feed;
                int i =  -1;
                while (looping && (i = remnant.indexOf("\n")) > -1)
                {
                    // An empty line, with its newline at index 0, adds nothing, but remnant below
                    // still moves past it.
                    if (i > 0)
                    {
                        line = remnant.substring(0, i);
                        if (line.equals("$WAN$"))
                        {
                            looping = false;
                            break;
                        }
                        else if (line.equals("$REQUESTISOUTOFDATESETKONG$"))
                        {
                            looping = false;
                            JOptionPane.showMessageDialog(this,
                                    "No data retrieved from server");
                            break;
                        }
                        // Field layout as used here: 0 hour stamp, 1 message file, 2 status, 3
                        // path, 4 reply, 5 patient ID, 6 patient name. A line with fewer fields
                        // throws ArrayIndexOutOfBoundsException, which the outer catch takes,
                        // ending the read with the rows added so far.
                        output = split(line, "||", true);
                        output[0] = getDate(output[0]);
                        // Reordered to match the headers: date, status, file, patient ID, name.
                        String[] jp = 
                        {
                                output[0], output[2], output[1], output[5], output[6]
                        };
                        dtm.addRow(jp);
                        jp = null;
                        // paths and reply are created together, so they always have the same
                        // length as the rows added since the last clean.
                        if (paths == null)
                        {
                            paths = new Vector<Object>();
                            reply = new Vector<Object>();
                        }
                        paths.addElement(output[3]);
                        reply.addElement(output[4]);
                        line = null;
                        output = null;
                    }
                    // Drops the line and its newline; when nothing follows the newline, remnant is
                    // set to empty.
                    if (i + 1 < remnant.length())
                    {
                        remnant = remnant.substring(i + 1);
                    }
                    else
                    {
                        remnant = "";
                    }
                }
                line = null;
            }
            is.close();
        }
        catch (IOException ioe) {}
        catch (Exception e) {}
        is = null;
        remnant = null;
        feed = null;
        // Reached after an exception as well, so a waiting clean method can go on.
        done = true;
    }

    /**
     * Same chunked line reading and end markers as startMsgListLoading, for the file search reply.
     * Each data line gives a Name and a Message File field; both fill a ddtm row, and the file
     * field is also stored in dirs at the same index.
     */
    private void startMsgDListLoading(InputStream is)
    {
        done = false;
        byte[] bs = new byte[2048];
        int num = -1;
        String remnant = "";
        String line;
        String feed;
        String[] output;
        try
        {
            looping = true;
            while (looping && (num = is.read(bs)) > -1)
            {
                // This loader has no platform-charset fallback; "UTF8" is a standard Java charset
                // name.
                feed = new String(bs, 0, num, "UTF8");
                remnant += feed;
                int i =  -1;
                while (looping && (i = remnant.indexOf("\n")) > -1)
                {
                    if (i > 0)
                    {
                        line = remnant.substring(0, i);
                        if (line.equals("$WAN$"))
                        {
                            looping = false;
                            break;
                        }
                        else if (line.equals("$REQUESTISOUTOFDATESETKONG$"))
                        {
                            looping = false;
                            JOptionPane.showMessageDialog(this,
                                    "No data retrieved from server");
                            break;
                        }
                        output = split(line, "||", true);
                        // A line with no "||" yields one field, so output[1] throws and the outer
                        // catch ends the read.
                        String[] jp = {output[0], output[1]};
                        ddtm.addRow(jp);
                        jp = null;
                        if (dirs == null)
                        {
                            dirs = new Vector<Object>();
                        }
                        dirs.addElement(output[1]);
                        line = null;
                        output = null;
                    }
                    if (i + 1 < remnant.length())
                    {
                        remnant = remnant.substring(i + 1);
                    }
                    else
                    {
                        remnant = "";
                    }
                }
                line = null;
            }
            is.close();
        }
        catch (IOException ioe) {}
        catch (Exception e) {}
        is = null;
        remnant = null;
        feed = null;
        done = true;
    }

    /**
     * Reads a single message reply whole and shows it in msgInfoArea after Hl7Message.fixHL7Data
     * turns the bytes into message text. A read failure is traced at level 2 and shown in a
     * dialog; bs then stays null and nothing is displayed.
     */
    private void startMsgInfoLoading(InputStream is)
    {
        done = false;
        byte[] bs = null;
        try
        {
            // The reply is read until the end of the stream, so a reply that arrives in pieces
            // is shown whole.
            bs = is.readAllBytes();
        }
        catch (Exception e)
        {
            NCaseUI.trace("ServicePanel", "startMsgInfoLoading failed:" + e, 2);
            JOptionPane.showMessageDialog(
                    this, "Error retrieving from server:\n" + e);
        }
        if (bs != null)
        {
            // A reply of at least 20 bytes whose first 12 bytes start with "$REQUESTISOU" counts
            // as the server's no-data answer; shorter replies always go to fixHL7Data. The 12
            // bytes are decoded with the platform charset.
            if (bs.length >= 20 && new String(bs, 0, 12).startsWith("$REQUESTISOU"))
            {
                JOptionPane.showMessageDialog(this, "No data retrieved from server");
            }
            else
            {
                String msg;
                try
                {
                    msg = Hl7Message.fixHL7Data(bs);
                }
                catch (Exception e)
                {
                    // When the data cannot be turned into a message, the method closes the
                    // stream, sets done back to true and returns here.
                    e.printStackTrace();
                    try { is.close(); } catch (Exception ce) {}
                    done = true;
                    return;
                }
                // Only the message text is set; the other five arguments are null.
                msgInfoArea.setMessage(msg, null, null, null, null, null);
            }
        }
        try
        {
            is.close();
        }
        catch (Exception ce) {}
        is = null;
        bs = null;
        done = true;
    }

    /**
     * Same steps as startMsgInfoLoading, but the result goes to msgDInfoArea, the info area of the
     * file tab.
     */
    private void startMsgDInfoLoading(InputStream is)
    {
        done = false;
        byte[] bs = null;
        try
        {
            bs = is.readAllBytes();
        }
        catch (Exception e)
        {
            NCaseUI.trace("ServicePanel", "startMsgDInfoLoading failed:" + e, 2);
            JOptionPane.showMessageDialog(this, "Error retrieving from server:\n" + e);
        }
        if (bs != null)
        {
            if (bs.length >= 20 && new String(bs, 0, 12).startsWith("$REQUESTISOU"))
            {
                JOptionPane.showMessageDialog(this, "No data retrieved from server");
            }
            else
            {
                String msg;
                try
                {
                    msg = Hl7Message.fixHL7Data(bs);
                }
                catch (Exception e)
                {
                    // As in startMsgInfoLoading, a conversion failure prints the stack trace,
                    // closes the stream and returns with done set back to true.
                    e.printStackTrace();
                    try { is.close(); } catch (Exception ce) {}
                    done = true;
                    return;
                }
                msgDInfoArea.setMessage(msg, null, null, null, null, null);
            }
        }
        try
        {
            is.close();
        }
        catch (Exception ce) {}
        is = null;
        bs = null;
        done = true;
    }

    /** Formats a yyyyMMddHH value as dd/MM/yyyy HH:00; other values are returned unchanged. */
    private String getDate(String iDate)
    {
        // e.g. "ABCDEFGHIJ" becomes "GH/EF/ABCD IJ:00": characters 6-7 are the day, 4-5 the month,
        // 0-3 the year and 8-9 the hour. A null value or any other length passes through.
        if (iDate != null && iDate.length() == 10)
        {
            iDate = iDate.substring(6, 8) + "/" + iDate.substring(4, 6)
                + "/" + iDate.substring(0, 4) + " " + iDate.substring(8, 10) + ":00";
        }
        return iDate;
    }

    /**
     * Streams log lines into dlm with the same chunked reading as the list loaders. The paging
     * buttons are made visible first; the marker lines "$HD$" and "$TI$" then hide one of them,
     * which one depending on the tail box, and neither marker is added to the list.
     */
    private void startLogLoading(InputStream is)
    {
        done = false;
        byte[] bs = new byte[2048];
        int num = -1;
        String remnant = "";
        String line;
        String feed;
        try
        {
            logRefreshBut.setVisible(true);
            logBackBut.setVisible(true);
            logNextBut.setVisible(true);
            looping = true;
            while (looping && (num = is.read(bs)) > -1)
            {
                try { feed = new String(bs, 0, num, "UTF8"); }
                catch (Exception ce) { feed = new String(bs, 0, num); }
                remnant += feed;
                int i =  -1;
                while (looping && (i = remnant.indexOf("\n")) > -1)
                {
                    if (i > 0)
                    {
                        line = remnant.substring(0, i);
                        // With the tail box checked this hides >, otherwise <; "$TI$" below does
                        // the opposite.
                        if (line.equals("$HD$"))
                        {
                            if (logTopBox.isSelected())
                            {
                                logNextBut.setVisible(false);
                            }
                            else
                            {
                                logBackBut.setVisible(false);
                            }
                        }
                        else if (line.equals("$TI$"))
                        {
                            if (logTopBox.isSelected())
                            {
                                logBackBut.setVisible(false);
                            }
                            else
                            {
                                logNextBut.setVisible(false);
                            }
                        }
                        else if (line.equals("$WAN$"))
                        {
                            looping = false;
                            break;
                        }
                        else if (line.equals("$REQUESTISOUTOFDATESETKONG$"))
                        {
                            looping = false;
                            JOptionPane.showMessageDialog(this,
                                    "No data retrieved from server");
                            break;
                        }
                        else
                        {
                            dlm.addElement(line);
                            line = null;
                        }
                    }
                    if (i + 1 < remnant.length())
                    {
                        remnant = remnant.substring(i + 1);
                    }
                    else
                    {
                        remnant = "";
                    }
                }
                line = null;
            }
            is.close();
            is = null;
        }
        catch (IOException ioe) {}
        catch (Exception e) {}
        is = null;
        remnant = null;
        feed = null;
        done = true;
    }

    /**
     * Stops any running log read and clears the list, returning how many lines it held;
     * actionPerformed uses that count as the paging step. Setting looping false makes a loader
     * quit at its next check, and the wait polls done every 100 ms; when no load is running done
     * is already true and the wait ends at once.
     */
    private int cleanLogThread()
    {
        looping = false;
        while (!done)
        {
            try { Thread.sleep(100); } catch (InterruptedException ie) {}
        }
        // Counted before clearing; an empty list gives 0, and paging then keeps the same start
        // line.
        int sz = dlm.size();
        // clear is repeated until the model reports empty.
        while (true)
        {
            dlm.clear();
            if (dlm.isEmpty()) break;
        }
        return sz;
    }

    /**
     * Same stop-and-wait as cleanLogThread, then empties the message table.
     */
    private void cleanMsgThread()
    {
        looping = false;
        while (!done)
        {
            try { Thread.sleep(100); } catch (InterruptedException ie) {}
        }
        while (dtm.getRowCount() > 0) dtm.removeRow(0);
        // keep the row-indexed lists in step with the emptied table
        paths = null;
        reply = null;
        // Blanks the info area so no message from the old list stays shown.
        msgInfoArea.setMessage(null, null, null, null, null, null);
    }

    /**
     * Same as cleanMsgThread for the file tab: empties ddtm, drops dirs and blanks msgDInfoArea.
     */
    private void cleanMsgDThread()
    {
        looping = false;
        while (!done)
        {
            try { Thread.sleep(100); } catch (InterruptedException ie) {}
        }
        while (ddtm.getRowCount() > 0) ddtm.removeRow(0);
        dirs = null;
        msgDInfoArea.setMessage(null, null, null, null, null, null);
    }

    /**
     * Resets the file search form: unchecks and disables the from and to inputs, clears the case
     * box and the main search field, and removes every extra search row with its minus button.
     * searchList and searchButList are emptied in step, element 0 each time, so each field leaves
     * with its own button.
     */
    private void cleanMsgDThreadPlus()
    {
        msgDFromCheck.setSelected(false);
        msgDFromTitle.setEnabled(false);
        msgDFromField.setEnabled(false);
        msgDFromField.setText(null);
        msgDToCheck.setSelected(false);
        msgDToTitle.setEnabled(false);
        msgDToField.setEnabled(false);
        msgDToField.setText(null);
        msgDCaseCheck.setSelected(false);
        searchTextField.setText(null);
        if (searchList != null && searchList.size() > 0)
        {
            while (searchList.size() > 0)
            {
                msgSearchPanel.remove((JTextField)searchList.get(0));
                msgSearchPanel.remove((JButton)searchButList.get(0));
                searchList.remove(0);
                searchButList.remove(0);
            }
        }
        // doLayout is called directly so the + button and the search panel height return to the
        // one-row layout.
        repaint();
        doLayout();
    }

    /** Splits s at every delimiter; with flag set, a trailing delimiter yields an empty last field. */
    private static String[] split(String s, String delimiter, boolean flag)
    {
        // e.g. "a||b||" with flag gives {"a","b",""} and without it {"a","b"}; "a||||b" gives
        // {"a","","b"} and "||a" gives {"","a"}, since empty fields between or before delimiters
        // are kept.
        if (s == null || delimiter == null)
            return null;
        String[] str;
        // With no delimiter the whole string is the only field, even when it is empty.
        if (s.indexOf(delimiter) < 0)
        {
            str = new String[1];
            str[0] = s;
        }
        else
        {
            Vector<Object> v = new Vector<Object>();
            int i = 0;
            int delimiterLen = delimiter.length();
            int j;
            while ((j = s.indexOf(delimiter, i)) > -1)
            {
                v.add(s.substring(i, j));
                // Searching resumes after the delimiter, so matches never overlap; e.g. "a|||b"
                // splits at the first "||" into "a" and "|b".
                i = j + delimiterLen;
            }
            if (i < s.length()) v.add(s.substring(i));
            else if (i == s.length() && flag) v.add("");
            str = new String[v.size()];
            for (i = 0; i < str.length; i++)
            {
                str[i] = v.get(i).toString();
            }
            v = null;
        }
        return str;
    }

    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        // Passes the visibility on to the performance panel as well; the null check covers calls
        // before perfPanel has been created.
        if (perfPanel != null) perfPanel.setVisible(visible);
    }

    /**
     * Recomputes every absolute size and position from the current panel size, using the same
     * offsets as the initial methods. It also lays out the extra search rows: row i sits at y = 25
     * * i + 35, the + button moves to the last row, and the search panel's preferred height
     * becomes 25 * n + 35 for n extra rows. That height lets the scroll pane scroll once the rows
     * pass its fixed height of 100.
     */
    public void doLayout()
    {
        dimension = this.getSize();
        tabbedPane.setSize(dimension);

        logPanel.setSize(dimension);
        logServerField.setSize(dimension.width-210,25);
        logLoadBut.setLocation(dimension.width-110,5);
        logList.setSize(dimension.width-20,dimension.height-55);
        // Ten pixels shorter than at construction, with the paging buttons moved ten pixels higher
        // to match.
        logScrollPane.setSize(dimension.width-20,dimension.height-120-10);
        logRefreshBut.setLocation(9,dimension.height-65);
        logBackBut.setLocation(dimension.width-95,dimension.height-65);
        logNextBut.setLocation(dimension.width-50,dimension.height-65);

        msgPanel.setSize(dimension);
        msgServerField.setSize(dimension.width-410,25);
        msgPIDTitle.setLocation(dimension.width-315,5);
        msgPIDField.setLocation(dimension.width-255,6);
        msgLoadBut.setLocation(dimension.width-110,7);
        msgListTable.setSize(dimension.width-20,250);
        msgListPane.setSize(dimension.width-20,250);
        msgInfoArea.setSize(dimension.width-20,dimension.height-355);
        msgInfoPane.setSize(dimension.width-20,dimension.height-355);
        msgReplyBut.setLocation(9,dimension.height-55);

        msgDPanel.setSize(this.dimension);
        msgDServerField.setSize(this.dimension.width-210,25);
        msgDLoadBut.setLocation(this.dimension.width-110,5);
        msgDCleanBut.setLocation(this.dimension.width-110,35);
        searchTextField.setSize(this.dimension.width-160,20);
        msgDPlusBut.setLocation(this.dimension.width-145,10);
        if (searchList != null && searchList.size() != 0)
        {
            int space = 25;
            int index = 0;
            for (int i = 0; i < searchList.size(); i++)
            {
                index = i;
                JTextField tf = (JTextField)searchList.get(i);
                tf.setSize(this.dimension.width-160,20);
                // e.g. with two extra rows the fields sit at y 35 and 60, the minus buttons at the
                // same heights, and the + button at 60.
                tf.setLocation(10, space * index + 35);
                tf = null;
                ((JButton)searchButList.get(i)).setLocation(this.dimension.width-100, 
                        space * index + 35);
            }
            msgDPlusBut.setLocation(this.dimension.width-145, space * index + 35);
            Dimension msgDSearchPanelSize = new Dimension(this.dimension.width-20,
                    space * (index + 1) + 35);
            msgSearchPanel.setPreferredSize(msgDSearchPanelSize);
            msgDSearchPanelSize = null;
        }
        else
        {
            // No extra rows: back to the single-row layout with a 35-pixel panel.
            msgDPlusBut.setLocation(this.dimension.width-145,10);
            Dimension msgDSearchPanelSize = new Dimension(this.dimension.width-20,35);
            msgSearchPanel.setPreferredSize(msgDSearchPanelSize);
            msgDSearchPanelSize = null;
        }
        msgSearchSPane.setSize(this.dimension.width-20,100);
        msgDListTable.setSize(this.dimension.width-20,250);
        msgDListPane.setSize(this.dimension.width-20,150);
        msgDInfoArea.setSize(this.dimension.width-20,this.dimension.height-375);
        msgDInfoPane.setSize(this.dimension.width-20,this.dimension.height-375);

        perfPanel.setPanelSize(dimension);
    }

    /**
     * Dispatches every button and the tail box by comparing the event source with the stored
     * components; any other source is treated as one of the minus buttons made by the + handler.
     * Each query first runs the matching clean method, so the old rows and the row-indexed vectors
     * are gone before new lines arrive.
     */
    public void actionPerformed(ActionEvent ae)
    {
        Object o = ae.getSource();
        if (o.equals(logLoadBut)
                || o.equals(logRefreshBut))
        {
            cleanLogThread();
            loadLogPage();
        }
        else if (o.equals(logBackBut))
        {
            int dispRa = cleanLogThread();
            if (logTopBox.isSelected())
            {
                nextLogPage(dispRa);
            }
            else
            {
                lastLogPage(dispRa);
            }
        }
        else if (o.equals(logNextBut))
        {
            int dispRa = cleanLogThread();
            if (logTopBox.isSelected())
            {
                lastLogPage(dispRa);
            }
            else
            {
                nextLogPage(dispRa);
            }
        }
        else if (o.equals(logTopBox))
        {
            // Changing the reading direction makes the current offset meaningless, so it resets to
            // 0 and hides the paging buttons until the next query.
            logFromField.setText("0");
            logRefreshBut.setVisible(false);
            logBackBut.setVisible(false);
            logNextBut.setVisible(false);
        }
        else if (o.equals(msgLoadBut))
        {
            cleanMsgThread();
            loadMsgListPage();
        }
        else if (o.equals(msgReplyBut))
        {
            int i = msgListTable.getSelectedRow();
            if (i > -1)
            {
                // The button text records which one is shown: "Reply" means the original is
                // displayed and the reply is loaded next, "Original" the reverse.
                if (msgReplyBut.getText().equals("Reply"))
                {
                    loadMsgReplyPage(i);
                    msgReplyBut.setText("Original");
                }
                else
                {
                    loadMsgInfoPage(i);
                    msgReplyBut.setText("Reply");
                }
            }
        }
        else if (o.equals(msgDLoadBut))
        {
            cleanMsgDThread();
            loadMsgDListPage();
            // The form is reset after the query, once its results have been read, so the search
            // strings and bounds just used are cleared.
            cleanMsgDThreadPlus();
        }
        else if (o.equals(msgDCleanBut))
        {
            cleanMsgDThread();
            cleanMsgDThreadPlus();
        }
        else if (o.equals(msgDPlusBut))
        {
            if (searchList == null) searchList = new Vector<Object>();
            if (searchButList == null) searchButList = new Vector<Object>();
            int size = searchList.size();
            JTextField msgDNew = new JTextField();
            // Only the size is set here; doLayout below gives the new row its position.
            msgDNew.setSize(dimension.width-160,20);
            // Both the field and the button are inserted at the current count of extra rows; their
            // place on screen comes from doLayout, not from this index.
            msgSearchPanel.add(msgDNew, size);
            JButton plus = new JButton("-");
            plus.setSize(40, 20);
            plus.addActionListener(this);
            msgSearchPanel.add(plus, size);
            searchList.add(msgDNew);
            searchButList.add(plus);
            msgDNew = null;
            plus = null;
            repaint();
            doLayout();
        }
        else
        {
            // The minus button's index in searchButList is also the index of its field in
            // searchList, since both vectors are added to and removed from together.
            int index = searchButList.indexOf(o);
            msgSearchPanel.remove((JTextField)searchList.get(index));
            msgSearchPanel.remove((JButton)searchButList.get(index));
            searchList.remove(index);
            searchButList.remove(index);
            repaint();
            doLayout();
        }
        o = null;
    }

    /**
     * Loads the clicked row's message into the matching info area, blanking it first so a failed
     * load leaves it empty, and toggles the case box when its label is clicked. For the message
     * table the reply button is reset to "Reply" and hidden; loadMsgInfoPage shows it again if the
     * row has a reply.
     */
    public void mouseClicked(MouseEvent me)
    {
        Object o = me.getSource();
        if (o.equals(msgListTable))
        {
            int tmp = msgListTable.getSelectedRow();
            if (tmp > -1)
            {
                msgInfoArea.setMessage(null, null, null, null, null, null);
                msgReplyBut.setText("Reply");
                msgReplyBut.setVisible(false);
                loadMsgInfoPage(tmp);
            }
        }
        else if (o.equals(msgDListTable))
        {
            int tmp = msgDListTable.getSelectedRow();
            if (tmp > -1)
            {
                msgDInfoArea.setMessage(null, null, null, null, null, null);
                loadMsgDInfoPage(tmp);
            }
        }
        else if (o.equals(msgDCaseTitle))
        {
            boolean checked = msgDCaseCheck.isSelected();
            msgDCaseCheck.setSelected(!checked);
        }
        o = null;
    }

    public void mouseEntered(MouseEvent me) {}

    public void mouseExited(MouseEvent me) {}

    public void mousePressed(MouseEvent me) {}

    public void mouseReleased(MouseEvent me) {}

    /**
     * Keeps each bound's title and field enabled exactly while its checkbox is selected.
     */
    public void stateChanged(ChangeEvent ce)
    {
        Object o = ce.getSource();
        if (o.equals(msgDFromCheck))
        {
            if (msgDFromCheck.isSelected())
            {
                msgDFromTitle.setEnabled(true);
                msgDFromField.setEnabled(true);
            }
            else
            {
                msgDFromTitle.setEnabled(false);
                msgDFromField.setEnabled(false);
            }
        }
        else if (o.equals(msgDToCheck))
        {
            if (msgDToCheck.isSelected())
            {
                msgDToTitle.setEnabled(true);
                msgDToField.setEnabled(true);
            }
            else
            {
                msgDToTitle.setEnabled(false);
                msgDToField.setEnabled(false);
            }
        }
        o = null;
    }

    /**
     * Runs the panel alone in a frame that exits on close, trying the system look and feel first
     * and keeping the default if that fails.
     */
    public static void main(String[] args)
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception exc) { }
        ServicePanel servicePanel = new ServicePanel();
        JFrame newFrame = new JFrame("Performance");
        newFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        newFrame.setContentPane(servicePanel);
        // pack uses the preferred size set in the constructor, 800 x 750.
        newFrame.pack();
        newFrame.setVisible(true);
        newFrame = null;
        servicePanel = null;
    }
}
