/*
 * Builds the Swing panel that configures a local or remote DICOM server. ServerConnection at the
 * top picks a server, pings it and logs in over a DICOM association. ServerTabPane below holds
 * eight placeholder tabs until a login returns the server's configuration as properties text;
 * setConnection turns that text into one shared Hdr and builds the Security, Storage, Proxies,
 * Forward, Tag Substitution, Import, Users and HL7 panes over it, each reading and writing its own
 * keys. ServerOptions.flush asks the panes to write their edits into that Hdr and then sends the
 * whole Hdr back over a new association. The outer helpers getAllKnownNodes, getAllNodeNames and
 * initForwardingRules derive AE titles and forwarding rules from the Hdr, and the two table models
 * and the panes call them to fill their lists and tables. Any button press or server change in the
 * connection strip resets the tabs to placeholders and drops the Hdr, so pane edits last only
 * until then unless flushed.
 */
package ncase.query;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleEditor;
import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleTable;
import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleTableModel;
import com.jaltetia.client.swing.tagsubstitution.rules.SubstitutionRule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.Socket;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.Document;

import ncase.dicom.DICOMServer;
import ncase.dicom.DicomPDU;
import ncase.dicom.DicomServiceManager;
import ncase.net.SSLSocketMaker;
import ncase.swing.HL7SettingsPanel;
import ncase.swing.HeadedPanel;
import ncase.swing.ifrules.ForwardingRule;
import ncase.swing.ifrules.RulesDialog;
import ncase.swing.settings.server.UsersPanel;
import ncase.tree.Thumbnail;
import ncase.util.DataSource;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ImportDefinition;
import ncase.util.MemoryInputStream;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

//
//	Panel for configuring the local and remote DICOM servers.
//
public class ServerOptions extends HeadedPanel implements ActionListener
{
    // Forward rules scheduled for TONIGHT run between these times.
    public static String TONIGHT_START = "19:00";
    /**
     * Both bounds are entries of the ForwardingPane time list. loadRuleForIndex shows a BETWEEN
     * schedule as TONIGHT only when its start and end equal these two strings, and choosing
     * TONIGHT preselects them in the start and end combos.
     */
    public static String TONIGHT_END = "07:30";

    /**
     * The two heading lines handed to setHeading in the constructor.
     */
    private String comments[] =
    { "Configure DICOM services, security, storage, auditing,", "auto forward and mirror options for this and remote servers" };

    /**
     * Tab pane holding the configuration panes; ServerOptions.flush is delegated to it.
     */
    private ServerTabPane stp;
    private ServerConnection connection;
    /**
     * Owner for the dialogs that the Forward and Tag Substitution panes open (RulesDialog and
     * SubstitutionRuleEditor).
     */
    private JDialog parentDialog;

    /**
     * Static, so the counter is shared by every ServerOptions panel in the process. New Security
     * rows are named AE_TITLE_1, AE_TITLE_2 and so on, and numbering does not restart at 1 when
     * the panel is built again. addNewRow does not check whether a generated title is already in
     * use.
     */
    private static int nextNodeNum = 1;

    /**
     * Creates the ServerOptions panel.
     */
    public ServerOptions(JDialog parent)
    {
        parentDialog = parent;
        setHeading(NCaseUI.getIcon("computer.gif"), comments);

        // The connection strip and tab pane sit at fixed pixel bounds. The tab pane starts just
        // below the 132-pixel strip: 52 + 132 = 184, plus a 2-pixel gap.
        connection = new ServerConnection(this);
        connection.setBounds(8, 52, 460 + 8, 132);
        connection.setFont(bold);
        add(connection);

        stp = new ServerTabPane(this);
        stp.setBounds(8, 186, 460 + 8, 306);
        add(stp);

        // Each half needs the other. The connection strip resets or fills the tabs through stp,
        // and stp.flush sends the edited Hdr through the connection. Until setConnectionManager
        // runs, ServerTabPane.flush and stateChanged return without doing anything.
        connection.setServerConfigRenderer(stp);
        stp.setConnectionManager(connection);
    }

    /**
     * Handles action events from the tabs.
     * 
     * @param e The ActionEvent.
     */
    public void actionPerformed(ActionEvent e)
    {
        e.getActionCommand();
    }

    /**
     * Save/flush the properties to the hdr.
     */
    public void flush()
    {
        // Does nothing unless a login has loaded server properties into the tab pane. Otherwise
        // the panes write into the shared Hdr and the result is sent to the connected server.
        stp.flush();
    }

    // Collects all known DICOM nodes as "TITLE=host/port/flags" entries
    protected Vector getAllKnownNodes(Hdr props)
    {
        // Entries are collected as "TITLE=host/port/flags" in a Hashtable keyed by title, so each
        // title gets one row. The result follows the Hashtable's enumeration order, not the order
        // of the properties. Sources are read in this order: legacy "hostport" entries (only when
        // no "dicomnode" entry exists), then "dicomnode" entries, which overwrite, then titles
        // named in forwarding rules, then six built-in titles; the last two only fill in titles
        // not already present.
        Hashtable h = new Hashtable();
        String title;
        String address;

        int num_entries = props.getNumIndexedEntries("dicomnode");

        // Backwards compatible
        if (num_entries == 0)
        {
            Hashtable ht = props.getSubHdr("hostport", false);
            // The key and value enumerations are read in step, pairing the n-th key with the n-th
            // value.
            Enumeration keys = ht.keys();
            Enumeration enums = ht.elements();

            while (enums.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                String dicomNode = (String) enums.nextElement();

                if (key.startsWith("//")) continue;

                title = key.toUpperCase(NCaseUI.getSystemLocale());
                address = dicomNode.replace(' ', '/') + "/QRS";
                h.put(title, address);
            }
        }

        for (int i = 0; i < num_entries; i++)
        {
            String node = props.getString("dicomnode", i);
            int pos = node.indexOf("/");
            title = node.substring(0, pos);
            title = title.toUpperCase(NCaseUI.getSystemLocale());
            address = node.substring(pos + 1);
            h.put(title, address);
        }
        num_entries = props.getNumIndexedEntries("dicomcache.forwardfrom");
        String orig_title;
        for (int i = 0; i < num_entries; i++)
        {
            String rule = props.getString("dicomcache.forwardfrom", i);
            int pos = rule.indexOf("/");
            orig_title = rule.substring(0, pos);

            if (!"*".equals(orig_title))
            {
                if (!h.containsKey(orig_title)) h.put(orig_title, "*/*/");
            }
            title = rule.substring(pos + 1);
            if (!"*".equals(title))
            {
                if (!h.containsKey(title)) h.put(title, "localhost/*/QRS");
            }
            String fwd = props.getString("dicomcache.forwardto", i);

            int start = -1;
            int end = -1;
            if (fwd == null) continue;

            start = fwd.indexOf("//");
            if (start < 0) continue;

            end = fwd.indexOf(":", start);
            if (end < 0) continue;

            String destHost = fwd.substring(start + 2, end);
            while (destHost.endsWith("\\")) destHost = destHost.substring(0, destHost.length() - 1);
            start = fwd.indexOf("/", end);
            if (start < 0) continue;

            String destPort = fwd.substring(end + 1, start);
            end = fwd.indexOf("/", start + 1);
            if (end < 0) continue;

            title = fwd.substring(start + 1, end);
            String destAE = fwd.substring(end + 1);

            if (!h.containsKey(title)) h.put(title, destHost + "/" + destPort + "/S");
        }

        // The six built-in titles are added only when absent, so every result contains them and a
        // dicomnode entry for the same title takes precedence. PJ_SCU and the three RIS titles
        // accept any host; PJ_SCP and PJ_ADMIN are bound to localhost.
        title = "PJ_SCU";
        if (!h.containsKey(title)) h.put(title, "*/*/QRS");
        title = "PJ_SCP";
        if (!h.containsKey(title)) h.put(title, "localhost/*/QRS");
        title = "PJ_ADMIN";
        if (!h.containsKey(title)) h.put(title, "localhost/*/QRS");

        title = "RIS.LETTERS";
        if (!h.containsKey(title)) h.put(title, "*/*/QRS");
        title = "RIS.REPORTS";
        if (!h.containsKey(title)) h.put(title, "*/*/QRS");
        title = "RIS.SCANNED";
        if (!h.containsKey(title)) h.put(title, "*/*/QRS");

        // Flattens the map back into "TITLE=address" strings. SecurityTableModel keeps these
        // strings and writes them back as "dicomnode" entries by turning the "=" into "/".
        Vector v = new Vector();
        Enumeration keys = h.keys();
        Enumeration enums = h.elements();
        while (enums.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            String dicomNode = (String) enums.nextElement();

            v.addElement(key + "=" + dicomNode);
        }
        return v;
    }

    /**
     * @param includeRemote Include remote DICOM objects.
     * @param includeLocal Include local server objects.
     * @param excludeWildcard Exclude wildcard server "*".
     */
    public String[] getAllNodeNames(Hdr hdr, boolean includeRemote, boolean includeLocal, boolean excludeWildcard)
    {
        Vector dicomNodes = getAllKnownNodes(hdr);
        String nodeName;
        String host;
        Vector v = new Vector();
        int atPos;
        int slashPos;

        for (int i = 0; i < dicomNodes.size(); i++)
        {
            String node = (String) dicomNodes.elementAt(i);
            atPos = node.indexOf("=");
            nodeName = node.substring(0, atPos);

            // The host is the text between "=" and the next "/". An address with no "/" makes
            // slashPos -1, and substring throws.
            slashPos = node.indexOf("/", atPos);
            host = node.substring(atPos + 1, slashPos);

            if (nodeName.startsWith("RIS."))
            {
                // RIS nodes are listed with the local nodes.
                if (includeLocal)
                {
                    v.addElement(nodeName);
                }
                else if (!"*".equals(host) && !"localhost".equalsIgnoreCase(host) && !"127.0.0.1".equals(host))
                {
                    // Only when bound to a specific remote host.
                    v.addElement(nodeName);
                }
            }
            else if (!"localhost".equalsIgnoreCase(host) && !"127.0.0.1".equals(host))
            // Is Remote Server
            {
                // Remove wildcard DICOM entry if requested
                if (includeRemote && (!excludeWildcard || !"*".equals(host))) v.addElement(nodeName);
            }
            else
            {
                if (includeLocal) v.addElement(nodeName);
            }
        }

        // When the flags exclude every node, the returned array is empty rather than null.
        String result[] = new String[v.size()];
        for (int i = 0; i < v.size(); i++)
        {
            result[i] = (String) v.elementAt(i);
        }

        return result;
    }

    /**
     * Builds ForwardingRule objects from the indexed "dicomcache.forwardfrom" entries and skips
     * any index for which initRule returns null. Rules are stored under getKey(), so a later rule
     * with the same key replaces an earlier one, and the Vector follows Hashtable order rather
     * than index order.
     */
    protected Vector initForwardingRules(Hdr props)
    {
        Hashtable rules = new Hashtable();
        int num_rules = props.getNumIndexedEntries("dicomcache.forwardfrom");
        ForwardingRule rule = null;

        for (int i = 0; i < num_rules; i++)
        {
            rule = ForwardingRule.initRule(props, i);
            if (null == rule) continue;
            
            rules.put(rule.getKey(), rule);
        }

        Vector rvec = new Vector();
        rvec.addAll(rules.values());

        return rvec;
    }

    /**
     * Re-reads the rules from props on every call, so it sees only what was last written into
     * props. The text before the first "=" of each rule's string form is split on "+", and the AE
     * matches if any piece equals it, ignoring case. A rule whose string has no "=" makes
     * substring throw, and the catch moves on to the next rule.
     */
    protected boolean isForwardRuleAE(Hdr props, String ae)
    {
        Vector rules = initForwardingRules(props);

        ruleEscape: for (int i = 0; i < rules.size(); i++)
        {
            String rule = rules.get(i).toString();

            int pos = rule.indexOf("=");

            try
            {
                StringTokenizer st = new StringTokenizer(rule.substring(0, pos), "+");

                while (st.hasMoreTokens())
                {
                    String rule_str_ae = st.nextToken();
                    if (ae.equalsIgnoreCase(rule_str_ae)) return true;
                }
            }
            catch (Exception e)
            {
                continue ruleEscape;
            }
        }

        return false;
    }

    public String getURLForAE(Hdr props, String ae, String objectPath)
    {
        Vector nodes = getAllKnownNodes(props);

        for (int i = 0; i < nodes.size(); i++)
        {
            String node = (String) nodes.elementAt(i);
            int pos = node.indexOf("=");

            String title = node.substring(0, pos);

            if (title.equalsIgnoreCase(ae))
            {
                String value = node.substring(pos + 1);
                StringTokenizer st = new StringTokenizer(value, "/");

                // Host:Port/AE/ObjectPath
                return "dicom://" + st.nextToken() + ":" + st.nextToken() + "/" + ae + "/" + objectPath;
            }
        }

        // Default to localhost on port 104
        return "dicom://localhost:104/" + ae + "/" + objectPath;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError. That lets
     * the call sit inside the conditional expressions that fill the cached Class fields.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //*******************************************************************************
    //* TABS
    //*******************************************************************************

    private static class ServerTabPane extends JTabbedPane implements ChangeListener
    {
        /**
         * Null until a login supplies properties. Every pane built in setConnection shares this
         * one Hdr, and flush and stateChanged test it before touching any pane.
         */
        private Hdr serverProps;
        private ServerConnection connection;
        private SecurityPane sp;
        private StoragePane storage;
        private ProxyPane proxies;
        private ForwardingPane forward;
        private SubstitutionPane substitution;
        private ImportPane ip;
        private UsersPanel up;
        private HL7SettingsPanel hl7;

        private final ServerOptions owner;

        /**
         * Initialise the Server Configuration tabs with a Not Connected message.
         * 
         * @param owner the owning ServerOptions panel.
         */
        public ServerTabPane(ServerOptions owner)
        {
            this.owner = owner;
            // The eight tab positions set here are the ones setConnection fills with
            // setComponentAt 0 to 7 and closeConnection resets, so adding or moving a tab means
            // changing both places.
            addTab(NCaseUI.getTranslation("Security"), new NotConnectedPane(owner));
            addTab(NCaseUI.getTranslation("Storage"), new NotConnectedPane(owner));
            addTab(NCaseUI.getTranslation("Proxies"), new NotConnectedPane(owner));
            addTab(NCaseUI.getTranslation("Forward"), new NotConnectedPane(owner));
            addTab(NCaseUI.getTranslation("Tag Substitution"), new NotConnectedPane(owner));
            addTab(NCaseUI.getTranslation("Import"), new NotConnectedPane(owner));
            addTab(NCaseUI.getTranslation("Users"), new NotConnectedPane(owner));
            addTab(NCaseUI.getTranslation("HL7"), new NotConnectedPane(owner));
            // Switching tabs flushes the Security, Storage and HL7 panes into the shared Hdr; the
            // other panes write only during flush.
            addChangeListener(this);
        }

        /**
         * Searches the login results for the first item that carries the configuration string
         * under tag [0x0009][0x1000]. A null list, or no such item, leaves serverProps null and
         * the placeholders in place. Otherwise each tab is replaced by its pane, all built over
         * the same Hdr.
         */
        public void setConnection(Vector results)
        {
            serverProps = null;

            if (results == null) return;

            for (int i = 0; i < results.size(); i++)
            {
                MessageItem p = (MessageItem) results.elementAt(i);

                String s = p.getString("[0x0009][0x1000]");
                if (s != null)
                {
                    setProps(s);
                    break;
                }
            }

            if (serverProps != null)
            {
                sp = new SecurityPane(owner, serverProps);
                setComponentAt(0, sp);
                storage = new StoragePane(owner, serverProps);
                setComponentAt(1, storage);
                proxies = new ProxyPane(owner, serverProps);
                setComponentAt(2, proxies);
                forward = new ForwardingPane(owner, serverProps);
                // The Security pane reports AE table changes to the Forward pane.
                // ForwardingPane.actionPerformed handles any source it does not recognise by
                // rebuilding its source and destination lists from the Hdr.
                sp.addAEChangeListener(forward);
                setComponentAt(3, forward);
                substitution = new SubstitutionPane(owner, serverProps);
                setComponentAt(4, substitution);
                ip = new ImportPane(owner, serverProps);
                setComponentAt(5, ip);
                up = new UsersPanel(serverProps);
                setComponentAt(6, up);
                hl7 = new HL7SettingsPanel(serverProps);
                setComponentAt(7, hl7);
            }

        }

        public void setConnectionManager(ServerConnection cm)
        {
            connection = cm;
        }

        /**
         * Drops the Hdr without flushing, so edits not yet sent are lost, and puts a fresh
         * placeholder back on every tab.
         */
        public void closeConnection()
        {
            serverProps = null;
            for (int i = 0; i < getTabCount(); i++)
            {
                setComponentAt(i, new NotConnectedPane(owner));
                setEnabledAt(i, true);
            }
        }

        public void stateChanged(ChangeEvent evt)
        {
            if (serverProps == null || connection == null) return;

            sp.flush();
            storage.flush();
            hl7.flush();

        }

        /**
         * The panes write into the shared Hdr before it is sent, so the single send carries the
         * edits gathered from all of them.
         */
        public void flush()
        {
            if (serverProps == null || connection == null) return;

            sp.flush();
            proxies.flush();
            storage.flush();
            forward.flush();
            substitution.flush();
            ip.flush();
            hl7.flush();
            connection.sendUpdatedProps(serverProps);
        }

        /**
         * Parses the configuration as java.util.Properties text and copies it into a new Hdr.
         * serverProps is assigned before parsing, so a parse failure is only traced. It leaves a
         * non-null, possibly empty Hdr, and setConnection still builds the panes over it.
         */
        private void setProps(String propsStr)
        {

            serverProps = new Hdr();
            try
            {
                Properties p = new Properties();
                MemoryInputStream min = new MemoryInputStream(propsStr.getBytes());
                p.load(min);
                serverProps.copy(p);
                min.close();
            }
            catch (Exception e)
            {
                NCaseUI.trace("ServerOptions", "ServerTabPane.setProps>>" + e, 2);
            }
            // The server's runtime string is printed to standard output when present.
            String versionStr = serverProps.getString("PJRuntime");
            if (versionStr != null) System.out.println("Server " + versionStr);
        }
    } // end Class ServerTabPane

    //*******************************************************************************
    //* TABLE MODEL FOR SECURITY OPTIONS
    //*******************************************************************************
    private class SecurityTableModel implements TableModel
    {
        private Hdr props;
        private Vector listeners = new Vector();
        /**
         * The Q, R and S headers are not translated; SecurityPane.paint draws their legend.
         */
        private String columns[] =
        { NCaseUI.getTranslation("AE Title"), NCaseUI.getTranslation("IP Address"), NCaseUI.getTranslation("Port"), 
                "Q", "R", "S", NCaseUI.getTranslation("Max Results") };
        /**
         * One "TITLE=host/port/flags/max" string per row, taken from getAllKnownNodes. The arrays
         * below run parallel to it and must keep its size, which initTableData and addNewRow
         * maintain.
         */
        private Vector knownNodes;

        private String title[];
        private String port[];
        private String ip[];
        private boolean[] allowQuery;
        private boolean[] allowRetrieve;
        private boolean[] allowStore;
        private int[] maxQueryResults;

        /**
         * SecurityTableModel is an inner, non-static class because it calls the outer
         * getAllKnownNodes and isForwardRuleAE; this is why SecurityPane creates it with
         * owner.new.
         */
        public SecurityTableModel(Hdr serverProperties)
        {
            props = serverProperties;

            // Retrieve all nodes + forward from
            this.knownNodes = getAllKnownNodes(props);

            initTableData();
        }

        public void addTableModelListener(TableModelListener l)
        {
            if (!listeners.contains(l)) listeners.addElement(l);
        }

        public void removeTableModelListener(TableModelListener l)
        {
            listeners.removeElement(l);
        }

        /**
         * Every column reports String, so the Q, R and S cells hold the text "true" or "false",
         * and EnabledEditor tests them with "true".equals.
         */
        public Class getColumnClass(int col)
        {
            try
            {
                return Class.forName("java.lang.String");
            }
            catch (Exception e)
            {
                return null;
            }
        }

        public int getColumnCount()
        {
            return columns.length;
        }

        public String getColumnName(int col)
        {
            try
            {
                return columns[col];
            }
            catch (Exception e)
            {
                return "Column " + col;
            }
        }

        public int getRowCount()
        {
            return knownNodes.size();
        }

        private void initTableData()
        {
            title = new String[knownNodes.size()];
            port = new String[knownNodes.size()];
            ip = new String[knownNodes.size()];
            allowQuery = new boolean[knownNodes.size()];
            allowRetrieve = new boolean[knownNodes.size()];
            allowStore = new boolean[knownNodes.size()];
            maxQueryResults = new int[knownNodes.size()];

            for (int i = 0; i < knownNodes.size(); i++)
            {
                String nodeinfo = (String) knownNodes.elementAt(i);
                int pos = nodeinfo.indexOf("=");
                String key = nodeinfo.substring(0, pos);
                String value = nodeinfo.substring(pos + 1);
                StringTokenizer st = new StringTokenizer(value, "/");
                title[i] = key;

                try
                {
                    ip[i] = st.nextToken();
                }
                catch (Exception e)
                {
                    ip[i] = ("*");
                }

                try
                {
                    port[i] = st.nextToken();
                }
                catch (Exception e)
                {
                    port[i] = ("*");
                }

                String flags;
                try
                {
                    flags = st.nextToken();
                }
                catch (Exception e)
                {
                    flags = "";
                }

                // Each permission is just the presence of its letter anywhere in the flag token,
                // so "QS" and "SQ" grant the same rights.
                if (flags.indexOf("Q") >= 0)
                {
                    allowQuery[i] = true;
                }
                else
                {
                    allowQuery[i] = false;
                }

                if (flags.indexOf("R") >= 0)
                {
                    allowRetrieve[i] = true;
                }
                else
                {
                    allowRetrieve[i] = false;
                }

                if (flags.indexOf("S") >= 0)
                {
                    allowStore[i] = true;
                }
                else
                {
                    allowStore[i] = false;
                }

                // Default to Unlimited
                maxQueryResults[i] = 0;
                // A fourth token that is absent or not an integer leaves the limit at 0;
                // ".../QRS/25" gives 25.
                try
                {
                    String mqr = st.nextToken();
                    maxQueryResults[i] = Integer.parseInt(mqr);
                }
                catch (Exception e)
                {
                }
            }

        }

        /**
         * Booleans are returned as strings, and a limit of zero or less as "Unlimited". The
         * elementAt call makes a row outside knownNodes throw into the outer catch, so a bad row
         * or column yields the text "null".
         */
        public Object getValueAt(int row, int col)
        {
            try
            {
                String nodeinfo = (String) knownNodes.elementAt(row);
                if (col == 0)
                {
                    try
                    {
                        return title[row];
                    }
                    catch (Exception e)
                    {
                        return "null";
                    }
                }
                else if (col == 1)
                {
                    try
                    {
                        return ip[row];
                    }
                    catch (Exception e)
                    {
                        return "null";
                    }
                }
                else if (col == 2)
                {
                    try
                    {
                        return port[row];
                    }
                    catch (Exception e)
                    {
                        return "104";
                    }
                }
                else if (col == 3)
                {
                    try
                    {
                        return allowQuery[row] + "";
                    }
                    catch (Exception e)
                    {
                        return "false";
                    }
                }
                else if (col == 4)
                {
                    try
                    {
                        return allowRetrieve[row] + "";
                    }
                    catch (Exception e)
                    {
                        return "false";
                    }
                }
                else if (col == 5)
                {
                    try
                    {
                        return allowStore[row] + "";
                    }
                    catch (Exception e)
                    {
                        return "false";
                    }
                }
                else if (col == 6)
                {
                    try
                    {
                        if (maxQueryResults[row] <= 0)
                        {
                            return "Unlimited";
                        }
                        else
                        {
                            return maxQueryResults[row] + "";
                        }
                    }
                    catch (Exception e)
                    {
                        return "Unlimited";
                    }
                }

                return "null";

            }
            catch (Exception e)
            {
                return "null";
            }
        }

        /**
         * Updates one array cell, then rebuilds this row's node string and writes all rows back to
         * props. Boolean columns accept any text: only "true", in any case, gives true. In the
         * last column, text starting with "U" means 0 (unlimited), and text that is not an integer
         * leaves the old value.
         */
        public void setValueAt(Object obj, int row, int col)
        {
            if (col == 0)
            { // ae title col
                try
                {
                    title[row] = obj.toString();
                }
                catch (Exception e)
                {
                }
            }
            else if (col == 1)
            { // ip address col
                try
                {
                    ip[row] = obj.toString();
                }
                catch (Exception e)
                {
                }
            }
            else if (col == 2)
            { // port col
                try
                {
                    port[row] = obj.toString();
                }
                catch (Exception e)
                {
                }
            }
            else if (col == 3)
            { // query col
                try
                {
                    allowQuery[row] = (new Boolean(obj.toString())).booleanValue();
                }
                catch (Exception e)
                {
                }
            }
            else if (col == 4)
            { // retrieve col
                try
                {
                    allowRetrieve[row] = (new Boolean(obj.toString())).booleanValue();
                }
                catch (Exception e)
                {
                }
            }
            else if (col == 5)
            { // store col
                try
                {
                    allowStore[row] = (new Boolean(obj.toString())).booleanValue();
                }
                catch (Exception e)
                {
                }
            }
            else if (col == 6)
            {
                try
                {
                    if (obj.toString().startsWith("U"))
                    {
                        maxQueryResults[row] = 0;
                    }
                    else
                    {
                        maxQueryResults[row] = Integer.parseInt(obj.toString());
                    }
                }
                catch (Exception e)
                {
                }
            }
            try
            {
                String flags = "";
                if (allowQuery[row]) flags += "Q";
                if (allowRetrieve[row]) flags += "R";
                if (allowStore[row]) flags += "S";

                knownNodes.setElementAt(title[row] + "=" + ip[row] + "/" + port[row] + "/" + flags + "/" + maxQueryResults[row], row);
            }
            catch (Exception e)
            {
            }

            fireModelUpdated();
        }

        /**
         * Rows for AEs named in a forwarding rule are read-only. The check reads the rules from
         * props every time the table asks.
         */
        public boolean isCellEditable(int row, int col)
        {
            // disable Forward Rule Entries

            String dicomNodeName = getValueAt(row, 0).toString();
            if (isForwardRuleAE(props, dicomNodeName)) return false;

            return true;
        }

        /**
         * Delete rows based on a row number array.
         * 
         * @param rowNum The rownumbers.
         */
        public synchronized void deleteRows(int rowNum[])
        {
            for (int i = knownNodes.size() - 1; i >= 0; i--)
            {
                for (int num = 0; num < rowNum.length; num++)
                {
                    if (rowNum[num] == i)
                    {
                        knownNodes.removeElementAt(i);
                        break;
                    }
                }
            }
            initTableData();
            fireModelUpdated();
        }

        /**
         * Grows every parallel array by one so they keep the size of knownNodes. It then appends
         * "AE_TITLE_n=localhost/104/QRS/0": a localhost node on port 104 with all permissions and
         * no result limit.
         */
        public synchronized void addNewRow()
        {
            String key = "AE_TITLE_" + (nextNodeNum++);

            String tmp[];

            tmp = new String[title.length + 1];
            System.arraycopy(title, 0, tmp, 0, title.length);
            tmp[title.length] = key;
            title = tmp;

            tmp = new String[port.length + 1];
            System.arraycopy(port, 0, tmp, 0, port.length);
            tmp[port.length] = "" + 104;
            port = tmp;

            tmp = new String[ip.length + 1];
            System.arraycopy(ip, 0, tmp, 0, ip.length);
            tmp[ip.length] = "localhost";
            ip = tmp;

            boolean[] atmp;
            atmp = new boolean[allowQuery.length + 1];
            System.arraycopy(allowQuery, 0, atmp, 0, allowQuery.length);
            atmp[allowQuery.length] = true;
            allowQuery = atmp;

            atmp = new boolean[allowRetrieve.length + 1];
            System.arraycopy(allowRetrieve, 0, atmp, 0, allowRetrieve.length);
            atmp[allowRetrieve.length] = true;
            allowRetrieve = atmp;

            atmp = new boolean[allowStore.length + 1];
            System.arraycopy(allowStore, 0, atmp, 0, allowStore.length);
            atmp[allowStore.length] = true;
            allowStore = atmp;

            int[] itmp = new int[maxQueryResults.length + 1];
            System.arraycopy(maxQueryResults, 0, itmp, 0, maxQueryResults.length);
            itmp[maxQueryResults.length] = 0;
            maxQueryResults = itmp;

            knownNodes.addElement(key + "=" + "localhost" + "/" + 104 + "/" + "QRS" + "/" + 0);
            fireModelUpdated();
        }

        private void fireModelUpdated()
        {
            // Write the known nodes back to the properties
            for (int i = 0; i < knownNodes.size(); i++)
            {
                String node = (String) knownNodes.elementAt(i);
                props.putString("dicomnode", i, node.replace('=', '/'));
            }
            // Removes stale entries past the new end. If five were stored and three rows remain,
            // dicomnode[3] and dicomnode[4] are removed, stopping at the first missing index.
            int num = knownNodes.size();
            while (props.getString("dicomnode", num) != null)
            {
                props.remove("dicomnode[" + num + "]");
                num++;
            }
            TableModelEvent ev = new TableModelEvent(this);
            for (int i = 0; i < listeners.size(); i++)
            {
                ((TableModelListener) listeners.elementAt(i)).tableChanged(ev);
            }
        }
    }

    //*******************************************************************************
    //* TABLE MODEL FOR FORWARDING RULES
    //*******************************************************************************
    private class ForwardingRules implements TableModel
    {
        private Hdr props;
        private String[] columns =
        { NCaseUI.getTranslation("When"), NCaseUI.getTranslation("AE"), NCaseUI.getTranslation("Send As"), 
                NCaseUI.getTranslation("To"), NCaseUI.getTranslation("At"), "Z", NCaseUI.getTranslation("Active") };
        private Vector listeners = new Vector();
        /**
         * ForwardingRule objects, one per row. Edits change these objects in memory and reach
         * props only when flush runs.
         */
        private Vector rules;

        /**
         * Rules are loaded from props once, here; initTableData is not called again.
         */
        public ForwardingRules(Hdr props)
        {
            this.props = props;
            initTableData();
        }

        public void addTableModelListener(TableModelListener l)
        {
            if (!listeners.contains(l)) listeners.addElement(l);
        }

        public void removeTableModelListener(TableModelListener l)
        {
            listeners.removeElement(l);
        }

        /**
         * Column 6 reports Boolean so JTable uses its Boolean editor, which ForwardingPane
         * replaces with EnabledEditor. The Class objects are cached in the outer static fields on
         * first use.
         */
        public Class getColumnClass(int col)
        {
            return col == 6 ? (booleanClass == null ? booleanClass = classForName("java.lang.Boolean") : booleanClass)
                    : (stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
        }

        public int getColumnCount()
        {
            return columns.length;
        }

        public String getColumnName(int col)
        {
            try
            {
                return columns[col];
            }
            catch (Exception e)
            {
                return "Column " + col;
            }
        }

        public int getRowCount()
        {
            return rules.size();
        }

        private void initTableData()
        {
            rules = initForwardingRules(props);
        }

        /**
         * The row lookup sits outside the try, so a row outside the list throws
         * IndexOutOfBoundsException instead of returning "null".
         */
        public Object getValueAt(int row, int col)
        {
            ForwardingRule rule = (ForwardingRule) rules.get(row);

            try
            {
                if (col == 0)
                {
                    try
                    {
                        return rule.getRule();
                    }
                    catch (Exception e)
                    {
                        return "null";
                    }
                }
                else if (col == 1)
                {
                    try
                    {
                        return rule.getAe();
                    }
                    catch (Exception e)
                    {
                        return "null";
                    }
                }
                else if (col == 2)
                {
                    try
                    {
                        return rule.getAlias();
                    }
                    catch (Exception e)
                    {
                        return "null";
                    }
                }
                else if (col == 3)
                {
                    try
                    {
                        return rule.getDestinationAe();
                    }
                    catch (Exception e)
                    {
                        return "null";
                    }
                }
                else if (col == 4)
                {
                    try
                    {
                        return rule.getSendAt();
                    }
                    catch (Exception e)
                    {
                        return "null";
                    }
                }
                else if (col == 5)
                {
                    try
                    {
                        return rule.getCompress();
                    }
                    catch (Exception e)
                    {
                        return "null";
                    }
                }
                else if (col == 6)
                {
                    return rule.getActive();
                }
                else
                {
                    return "null";
                }
            }
            catch (Exception e)
            {
                return "null";
            }
        }

        /**
         * Each rule writes its entries from index num onward, and the count flushRules returns
         * advances num, so rules land in consecutive slots in list order.
         */
        public void flush()
        {
            int num = 0;

            for (int i = 0; i < rules.size(); i++)
            {
                ForwardingRule rule = (ForwardingRule) rules.get(i);
                num += rule.flushRules(props, num, ServerOptions.this);
            }

            // Clears stale slots from the first unused index. With four old rules and two written,
            // slot 2 is removed, then slot 3 because forwardfrom[3] still exists, and the loop
            // stops at the missing forwardfrom[4]. The do-while removes slot num once even when it
            // holds nothing.
            int nextRule = num;
            do
            {
                ForwardingRule.remove(props, nextRule++);
            }
            while (props.getString("dicomcache.forwardfrom", nextRule) != null);
        }

        /**
         * Changes only the in-memory rule. Nothing is written to props and no listener fires, so a
         * toggled Active box reaches props at the next flush.
         */
        public void setValueAt(Object obj, int row, int col)
        {
            ForwardingRule rule = (ForwardingRule) rules.get(row);
            String value;
            String oldValue = null;

            oldValue = "-";
            try
            {
                oldValue = rule.getSendAt().startsWith("A") ? "-" : oldValue;
            }
            catch (Exception e)
            {
            }

            if (col == 0)// rule col
            { 
                try
                {
                    rule.setRule(obj.toString());
                }
                catch (Exception e)
                {
                }
            }
            else if (col == 1)// src ae col
            { 
                try
                {
                    rule.setAe(obj.toString());
                }
                catch (Exception e)
                {
                }
            }
            else if (col == 2)// alias ae col
            { 
                try
                {
                    rule.setAlias(obj.toString());
                }
                catch (Exception e)
                {
                }
            }
            else if (col == 3)// dest ae col
            { 
                try
                {
                    rule.setDestinationAe(obj.toString());
                }
                catch (Exception e)
                {
                }
            }
            else if (col == 4)// time col
            { 
                value = obj.toString();

                try
                {
                    // A "-" time is stored as "ASAP". "ASAP" is longer than one character, does
                    // not start with "+" and contains no "-", so loadRuleForIndex's substring
                    // throws and its catch shows IMMEDIATELY.
                    if ("-".equals(value))
                    {
                        rule.setSendAt("ASAP");
                    }
                    else
                    {
                        rule.setSendAt(value);
                        oldValue = value.startsWith("A") ? "-" : oldValue;
                    }
                }
                catch (Exception e)
                {
                }

            }
            else if (col == 5)// compression col
            { 
                try
                {
                    rule.setCompress(obj.toString());
                }
                catch (Exception e)
                {
                }
            }
            else if (col == 6)// Active col
            {
                try
                {
                    rule.setActive(new Boolean(obj.toString()));
                }
                catch (Exception e)
                {
                }
            }
        }

        /**
         * Only the Active column is edited in the table; other fields change through the controls
         * above it and the Update Rule button.
         */
        public boolean isCellEditable(int row, int col)
        {
            return (col == 6 ? true : false);
        }

        /**
         * Delete rows based on a row number array.
         * 
         * @param rowNum The rownumbers.
         */
        public synchronized void deleteRows(int rowNum[])
        {
            // Keeps the rules whose index is not listed in rowNum, then writes the shorter list to
            // props and notifies listeners. fireModelUpdated flushes again and rewrites the same
            // entries.
            Vector tmp = new Vector();
            boolean delete = false;

            for (int i = 0; i < rules.size(); i++)
            {
                for (int num = 0; num < rowNum.length; num++)
                    if (rowNum[num] == i)
                    {
                        delete = true;
                        break;
                    }
                if (!delete) tmp.add(rules.get(i));
                delete = false;
            }
            rules = tmp;
            flush();
            fireModelUpdated();
        }

        // Check if a forwarding rule already exists for this source AE
        public boolean hasSrcRuleFor(ForwardingRule newRule)
        {
            // Matches on the source AE only, ignoring case; the alias and destinations are not
            // compared.
            return (indexOfRule(newRule.getAe()) >= 0);
        }

        // Check if a forwarding rule exists where src overlaps dest AEs
        public boolean hasOverlappingRule(ForwardingRule newRule)
        {
            // The effective source is the alias when it is non-blank, otherwise the AE. A clash
            // needs equal effective sources, equal raw AEs and at least one destination shared
            // between the two comma lists. An existing CT1 rule to "A,B" clashes with a new CT1
            // rule to "B,C", but not with one to "C".
            String newRuleSrc = newRule.getAe();
            String newRuleSrcAlias = newRule.getAlias();
            if (newRuleSrcAlias != null && newRuleSrcAlias.trim().length() > 0)
            {
                newRuleSrc = newRuleSrcAlias;
            }

            for (int i = 0; i < rules.size(); i++)
            {
                ForwardingRule rule = (ForwardingRule) rules.get(i);
                if (rule == null) continue;

                String tmp = rule.getAe();
                String aliasSrc = rule.getAlias();
                if (aliasSrc != null && aliasSrc.trim().length() > 0) tmp = aliasSrc;

                if (tmp.equalsIgnoreCase(newRuleSrc))
                {
                    if (newRule.getAe().equalsIgnoreCase(rule.getAe()))
                    {
                        String newDests = newRule.getDestinationAe();
                        StringTokenizer st = new StringTokenizer(newDests, ",");
                        while (st.hasMoreTokens())
                        {
                            String newDest = st.nextToken();
                            String existingDests = rule.getDestinationAe();
                            StringTokenizer st2 = new StringTokenizer(existingDests, ",");
                            while (st2.hasMoreTokens())
                            {
                                if (st2.nextToken().equalsIgnoreCase(newDest)) { return true; }
                            }
                        }
                    }
                }
            }

            return false;
        }

        public int addNewRule(ForwardingRule newRule)
        {
            return addNewRule(newRule, true);
        }

        // Adds the rule, replacing an existing rule for the same source AE if replace is set; returns its row
        public int addNewRule(ForwardingRule newRule, boolean replace)
        {
            // When replacing, the new rule takes over the old rule's Active flag and its send-if
            // and don't-send-if conditions. makeCurrentRule builds rules without conditions, and
            // in this class they are set only from RulesDialog's "apply". Otherwise the rule is
            // appended and its new index returned. Props are rewritten in both cases.
            int rv = indexOfRule(newRule.getAe());
            if (replace && rv >= 0)
            {
                ForwardingRule oldRule = (ForwardingRule) rules.get(rv);
                newRule.setActive(oldRule.getActive());
                newRule.setSendIf(oldRule.getSendIf());
                newRule.setDontSendIf(oldRule.getDontSendIf());
                rules.set(rv, newRule);
            }
            else
            {
                rules.add(newRule);
                rv = rules.size() - 1;
            }
            flush();
            fireModelUpdated();
            return rv;
        }

        /**
         * Returns the first rule whose source AE matches, ignoring case and skipping null entries,
         * or -1 when none does.
         */
        public int indexOfRule(String ae)
        {
            ForwardingRule rule = null;
            for (int i = 0; i < rules.size(); i++)
            {
                rule = (ForwardingRule) rules.get(i);
                if (null == rule) continue;

                if (rule.getAe().equalsIgnoreCase(ae)) { return i; }
            }

            return -1;
        }

        public ForwardingRule getRule(int row)
        {
            return (ForwardingRule) rules.get(row);
        }

        /**
         * Flushes before notifying, so props match the list whenever the table repaints.
         * ForwardingPane calls this private method directly, which Java allows because both
         * classes are nested in ServerOptions.
         */
        private void fireModelUpdated()
        {
            flush();

            TableModelEvent ev = new TableModelEvent(this);
            for (int i = 0; i < listeners.size(); i++)
            {
                ((TableModelListener) listeners.elementAt(i)).tableChanged(ev);
            }
        }
    }

    // Scrolling list of AE titles
    private static class AEList extends JScrollPane
    {
        private final ServerOptions owner;

        public AEList(ServerOptions owner, String[] elements, ListSelectionListener l)
        {
            super(new JList(elements));
            this.owner = owner;
            // Every method reads the JList back from the viewport because ForwardingPane swaps in
            // new lists with setViewportView. A list installed that way needs its own listener,
            // since this constructor registers l only on the first list.
            JList list = (JList) getViewport().getView();
            list.addListSelectionListener(l);
        }

        public AEList(ServerOptions owner, Vector elements, ListSelectionListener l)
        {
            super(new JList(elements));
            this.owner = owner;
            JList list = (JList) getViewport().getView();
            list.addListSelectionListener(l);
        }

        public void setMultiSelection(boolean ms)
        {
            JList list = (JList) getViewport().getView();
            if (ms)
            {
                list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            }
            else
            {
                list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }
        }

        public void clearSelection()
        {
            JList list = (JList) getViewport().getView();
            list.clearSelection();
        }

        /**
         * Returns the index of the first element whose text equals ae, ignoring case, or -1.
         * ForwardingPane uses it to reselect a rule's destinations.
         */
        public int getIndexOf(String ae)
        {
            JList list = (JList) getViewport().getView();
            ListModel model = list.getModel();
            int size = model.getSize();
            for (int i = 0; i < size; i++)
            {
                if (ae.equalsIgnoreCase(model.getElementAt(i).toString())) { return i; }
            }

            return -1;
        }
    }

    //*******************************************************************************
    //* SECURITY PANEL
    //*******************************************************************************
    private static class SecurityPane extends JPanel implements ActionListener, ListSelectionListener, TableModelListener, FocusListener
    {
        private SecurityTableModel securityModel;
        private JCheckBox promiscuous;
        private JTable table;
        private JButton remove;
        private JButton advanced;
        private JLabel forwarded;
        private Font bold;
        private Font plain;
        private Hdr props;
        private ActionListener aeChangeListener;
        private EnabledEditor ed;

        private final ServerOptions owner;

        public SecurityPane(ServerOptions owner, Hdr serverProperties)
        {
            this.owner = owner;
            props = serverProperties;
            setLayout(null);
            this.addFocusListener(this);

            bold = new Font("ariel", Font.BOLD, 14);
            plain = new Font("ariel", Font.PLAIN, 12);

            promiscuous = new JCheckBox(NCaseUI.getTranslation("Allow all Connections"));
            promiscuous.setBounds(16, 16, 192, 20);
            promiscuous.addActionListener(this);
            // "Allow all Connections" starts ticked when the key is absent; its state is written
            // back only by flush.
            promiscuous.setSelected(props.getBoolean("DicomService.promiscuous", true));
            add(promiscuous);

            table = new JTable();

            // SecurityTableModel is an inner class, so it has to be created through the owner
            // instance.
            securityModel = owner.new SecurityTableModel(props);
            securityModel.addTableModelListener(this);
            table.setModel(securityModel);
            table.setRowHeight(20);
            // ed edits the Q, R and S cells and reports each click to this pane as "perms". rd is
            // a second instance used only for rendering, so drawing other cells does not reset the
            // checkbox being edited.
            ed = new EnabledEditor(owner, true);
            ed.addActionListener(this);
            EnabledEditor rd = new EnabledEditor(owner, true);

            table.getSelectionModel().addListSelectionListener(this);

            table.getColumnModel().getColumn(0).setPreferredWidth(50);
            table.getColumnModel().getColumn(1).setPreferredWidth(50);
            table.getColumnModel().getColumn(2).setPreferredWidth(20);

            // Columns 3 to 5 are Q, R and S.
            for (int i = 3; i < 6; i++)
            {
                table.getColumnModel().getColumn(i).setPreferredWidth(20);
                table.getColumnModel().getColumn(i).setCellEditor(ed);
                table.getColumnModel().getColumn(i).setCellRenderer(rd);
            }

            JScrollPane sc = new JScrollPane(table);
            sc.setBounds(14, 84, 460 - 24, 150);
            add(sc);

            advanced = new JButton(NCaseUI.getTranslation("Advanced"));
            advanced.setActionCommand("advanced");
            advanced.addActionListener(this);
            advanced.setBounds(212, 244, 80, 24);
            advanced.setEnabled(false);
            add(advanced);

            JButton add = new JButton(NCaseUI.getTranslation("Add"));
            add.setActionCommand("add");
            add.addActionListener(this);
            add.setBounds(300, 244, 64, 24);
            add(add);

            remove = new JButton(NCaseUI.getTranslation("Remove"));
            remove.setActionCommand("remove");
            remove.addActionListener(this);
            remove.setBounds(372, 244, 80, 24);
            remove.setEnabled(false);
            add(remove);

            forwarded = new JLabel(NCaseUI.getTranslation("This AE is in a Forwarding Rule"));
            forwarded.setVisible(false);
            forwarded.setBounds(14, 244, 200, 20);
            add(forwarded);
        }

        public void tableChanged(TableModelEvent e)
        {
            if (aeChangeListener != null) aeChangeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "AE Changed"));
        }

        public void addAEChangeListener(ActionListener l)
        {
            aeChangeListener = l;
        }

        /**
         * Ticking "Allow all Connections" only repaints, to change the hint text. Every other
         * command, including one not listed, ends by telling the Forward pane that AE titles may
         * have changed.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == promiscuous)
            {
                repaint();
                return;
            }

            String cmd = e.getActionCommand();
            int rows[] = table.getSelectedRows();

            if ("perms".equals(cmd))
            {
                int r = table.getEditingRow();
                int c = table.getEditingColumn();

                // Writes the checkbox state as "true" or "false" into the cell being edited.
                // EnabledEditor's own listener also writes the same state, as a Boolean, to the
                // cell it recorded.
                securityModel.setValueAt(ed.getSelected() + "", r, c);
            }
            else if ("remove".equals(cmd))
            {
                securityModel.deleteRows(rows);
            }
            else if ("add".equals(cmd))
            {
                table.clearSelection();
                securityModel.addNewRow();
                int rc = table.getRowCount();
                int newRow = rc - 1;
                // The new row is the last one, since addNewRow appends.
                table.changeSelection(newRow, 0, true, false);
            }
            else if ("advanced".equals(cmd))
            {
                rows = table.getSelectedRows();
                // Advanced works only on exactly one selected row.
                if (rows == null || rows.length != 1) return;
                String ae = securityModel.getValueAt(rows[0], 0).toString();
                // Finds the enclosing JDialog to own the SOP selection dialog; the Class object is
                // cached in jDialogClass on first use.
                JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(jDialogClass == null
                        ? (jDialogClass = classForName("javax.swing.JDialog"))
                        : jDialogClass, this);

                // The wait cursor covers only the construction of the dialog, not its display.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                SopSelectionDialog sopSelector = new SopSelectionDialog(parent, props, ae);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                sopSelector.show();
            }
            if (aeChangeListener != null) aeChangeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "AE Changed"));
        }

        /**
         * Commits text typed into a cell editor that is still open, without ending the edit, so
         * typed but unconfirmed values are kept when the tab is flushed. Only text-field editors
         * are handled, and the value is written only if it differs from the model.
         */
        public void flush()
        {
            if (table.isEditing())
            {
                int row = table.getEditingRow();
                int col = table.getEditingColumn();
                Component editor = table.getEditorComponent();
                if (editor instanceof JTextField)
                {
                    String value = ((JTextField) editor).getText();
                    if (!value.equals(securityModel.getValueAt(row, col).toString())) securityModel.setValueAt(value, row, col);
                }
            }
            props.put("DicomService.promiscuous", promiscuous.isSelected() + "");
        }

        public void focusLost(FocusEvent evt)
        {
            flush();
        }

        public void focusGained(FocusEvent evt)
        {
        }

        /**
         * Remove is enabled only when no selected row names a forwarding-rule AE, PJ_SCU or
         * PJ_ADMIN. The loop stops at the first such row with Remove off, and earlier ordinary
         * rows cannot leave it on. Advanced needs exactly one selected row.
         */
        public void valueChanged(ListSelectionEvent evt)
        {
            if (aeChangeListener != null) aeChangeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "AE Changed"));
            forwarded.setVisible(false);
            int[] rows = table.getSelectedRows();
            if (rows == null || rows.length < 1)
            {
                remove.setEnabled(false);
                advanced.setEnabled(false);
            }
            else
            {
                advanced.setEnabled(rows.length == 1);
                for (int i = 0; i < rows.length; i++)
                {
                    String ae = securityModel.getValueAt(rows[i], 0).toString();
                    if (owner.isForwardRuleAE(props, ae))
                    {
                        forwarded.setVisible(true);
                        remove.setEnabled(false);
                        break;
                    }
                    else
                    {
                        if ("PJ_SCU".equalsIgnoreCase(ae) || "PJ_ADMIN".equalsIgnoreCase(ae))
                        {
                            remove.setEnabled(false);
                            break;
                        }
                        else
                        {
                            remove.setEnabled(true);
                        }
                    }
                }

            }
        }

        /**
         * The caption, the Q/R/S legend and the hint are drawn over the children. The hint wording
         * follows the promiscuous box, which actionPerformed repaints on each toggle.
         */
        public void paint(Graphics g)
        {
            super.paint(g);
            g.setFont(bold);
            g.setColor(Color.black);
            g.drawString(NCaseUI.getTranslation("Known AE titles") + "...", 16, 82);
            g.setFont(plain);
            g.drawString("Q = " + NCaseUI.getTranslation("Query"), 380, 44);
            g.drawString("R = " + NCaseUI.getTranslation("Retrieve"), 380, 60);
            g.drawString("S = " + NCaseUI.getTranslation("Store"), 380, 76);

            if (promiscuous.isSelected())
                g.drawString(NCaseUI.getTranslation("Untick to only allow connections from known AEs"), 32, 48);
            else
                g.drawString(NCaseUI.getTranslation("Tick to allow connections from any AEs"), 32, 48);
        }
    }

    //*******************************************************************************
    //* FORWARDING PANEL
    //*******************************************************************************
    private static class ForwardingPane extends JPanel implements ActionListener, ListSelectionListener, ItemListener, DocumentListener
    {
        private AEList src;
        private AEList dest;
        private JComboBox fromOrTo;
        private JComboBox at;
        private JComboBox schedStart;
        private JComboBox schedEnd;
        private JComboBox schedLater;
        private JComboBox compressType;
        private JComboBox compressValue;
        private JCheckBox useAlias;
        private JCheckBox compress;
        private JButton addRule;
        private JButton deleteRule;
        private JButton updateRule;
        private JButton advanced;
        private JTable table;
        private JScrollPane tablePane;
        private JTextField alias;
        private ForwardingRules forwardingRules;
        private JLabel conflict;
        private Font bold;
        private Font plain;
        private Hdr props;
        /**
         * Set when Advanced opens a RulesDialog; the "apply" command from that dialog reads its
         * condition sets through it.
         */
        private RulesDialog ifrules;

        private final ServerOptions owner;

        public ForwardingPane(ServerOptions owner, Hdr serverProperties)
        {
            this.owner = owner;
            props = serverProperties;
            setLayout(null);

            bold = new Font("ariel", Font.BOLD, 12);
            plain = new Font("ariel", Font.PLAIN, 12);

            String directions[] =
            { NCaseUI.getTranslation("From AE"), NCaseUI.getTranslation("To AE") };
            fromOrTo = new JComboBox(directions);
            fromOrTo.addItemListener(this);
            add(fromOrTo);

            // The index order matters. makeCurrentRule treats index 5, WHEN COMPLETE, on its own
            // and encodes the others from which time combos are visible.
            String schedules[] =
            { NCaseUI.getTranslation("IMMEDIATELY"), NCaseUI.getTranslation("DELAYED") + "..", NCaseUI.getTranslation("TONIGHT"),
                    NCaseUI.getTranslation("AFTER") + "..", NCaseUI.getTranslation("BETWEEN") + "..",
                    NCaseUI.getTranslation("WHEN COMPLETE") };
            at = new JComboBox(schedules);
            at.addItemListener(this);
            at.setSelectedIndex(0);
            add(at);

            // Start and end times offered for AFTER, BETWEEN and TONIGHT; they include the TONIGHT
            // bounds.
            String times[] =
            { "17:00", "17:30", "18:00", "18:30", "19:00", "20:00", "21:00", "22:00", "23:00", "00:00", "01:00", "02:00", "03:00",
                    "04:00", "05:00", "06:00", "07:00", "07:30", "08:00", "08:30", "09:00" };
            // Offsets offered for DELAYED, stored as they appear, such as "+1:30".
            String delays[] =
            { "+0:30", "+1:00", "+1:30", "+2:00", "+2:30", "+3:00", "+3:30", "+4:00", "+4:30", "+5:00", "+5:30", "+6:00" };

            schedStart = new JComboBox(times);
            schedStart.setEditable(false);
            schedStart.setVisible(false);
            schedStart.addItemListener(this);
            add(schedStart);

            schedEnd = new JComboBox(times);
            schedEnd.setEditable(false);
            schedEnd.setVisible(false);
            schedEnd.addItemListener(this);
            add(schedEnd);

            schedLater = new JComboBox(delays);
            schedLater.setEditable(false);
            schedLater.setVisible(false);
            schedLater.addItemListener(this);
            add(schedLater);

            // The source list shows every remote node, wildcard "*" hosts included. The
            // destination list below leaves out wildcard hosts.
            String[] srcNames = owner.getAllNodeNames(props, true, false, false);
            src = new AEList(owner, srcNames, this);
            src.setMultiSelection(false);
            add(src);

            useAlias = new JCheckBox(NCaseUI.getTranslation("Send As"));
            useAlias.addActionListener(this);
            add(useAlias);

            // Starts with the translated "aliasAE" placeholder and stays disabled until Send As is
            // ticked.
            alias = new JTextField(NCaseUI.getTranslation("aliasAE"));
            alias.setEnabled(false);
            alias.getDocument().addDocumentListener(this);
            add(alias);

            String[] destNames = owner.getAllNodeNames(props, true, false, true);
            dest = new AEList(owner, destNames, this);
            dest.setMultiSelection(true);
            add(dest);

            compress = new JCheckBox(NCaseUI.getTranslation("Compress"));
            compress.addActionListener(this);
            add(compress);

            String types[] =
            { "LOSSLESS", "LOSSY" };
            compressType = new JComboBox(types);
            compressType.addItemListener(this);
            compressType.setSelectedIndex(0);
            compressType.setEnabled(false);
            add(compressType);

            // Lossy ratios, shown only when Compress is ticked and LOSSY is chosen.
            String ratios[] =
            { "4:1", "5:1", "6:1", "7:1", "8:1", "9:1", "10:1", "11:1", "12:1", "13:1", "14:1", "15:1", "16:1", "17:1", "18:1",
                    "19:1", "20:1" };
            compressValue = new JComboBox(ratios);
            compressValue.setSelectedIndex(0);
            compressValue.setVisible(false);
            compressValue.addItemListener(this);
            add(compressValue);

            addRule = new JButton(NCaseUI.getIcon("addrule.gif"));
            addRule.setRolloverIcon(NCaseUI.getIcon("addrulero.gif"));
            addRule.addActionListener(this);
            addRule.setFocusPainted(false);
            addRule.setEnabled(false);
            add(addRule);

            table = new JTable();
            forwardingRules = owner.new ForwardingRules(props);
            table.setModel(forwardingRules);
            table.setRowHeight(20);
            table.getColumnModel().getColumn(0).setPreferredWidth(20);
            table.getColumnModel().getColumn(1).setPreferredWidth(40);
            table.getColumnModel().getColumn(2).setPreferredWidth(40);
            table.getColumnModel().getColumn(3).setPreferredWidth(70);
            table.getColumnModel().getColumn(4).setPreferredWidth(50);
            table.getColumnModel().getColumn(5).setPreferredWidth(20);
            table.getColumnModel().getColumn(6).setPreferredWidth(20);
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.getSelectionModel().addListSelectionListener(this);
            try
            {
                // EnabledEditor replaces the default Boolean editor, so the Active column is
                // edited with its centred checkbox. If this fails, the table keeps its default
                // editor.
                Class booleanType = Class.forName("java.lang.Boolean");
                EnabledEditor editor = new EnabledEditor(owner, true);
                table.setDefaultEditor(booleanType, editor);
            }
            catch (Exception e)
            {
            }
            tablePane = new JScrollPane(table);
            add(tablePane);

            advanced = new JButton(NCaseUI.getTranslation("Advanced") + "...");
            advanced.addActionListener(this);
            advanced.setEnabled(false);
            add(advanced);

            deleteRule = new JButton(NCaseUI.getTranslation("Delete Rule"));
            deleteRule.addActionListener(this);
            deleteRule.setEnabled(false);
            add(deleteRule);

            updateRule = new JButton(NCaseUI.getTranslation("Update Rule"));
            updateRule.addActionListener(this);
            updateRule.setEnabled(false);
            add(updateRule);

            conflict = new JLabel(NCaseUI.getTranslation("Cannot Forward to Source AE!"));
            conflict.setVisible(false);
            add(conflict);
        }

        /**
         * Rebuilds both AE lists from props after the Security tab changes titles. Each new JList
         * needs this pane registered again because the old list and its listener are discarded.
         * The Add button, conflict label and alias are reset.
         */
        public void updateRulesAndAES()
        {
            String[] srcNames = owner.getAllNodeNames(props, true, false, false);
            JList srcList = new JList(srcNames);
            srcList.addListSelectionListener(this);
            src.setViewportView(srcList);
            src.setMultiSelection(true);
            addRule.setEnabled(false);
            conflict.setVisible(false);

            String[] destNames = owner.getAllNodeNames(props, true, false, true);
            JList destList = new JList(destNames);
            destList.addListSelectionListener(this);
            dest.setViewportView(destList);
            dest.setMultiSelection(true);
            useAlias.setSelected(false);
            alias.setText("");
        }

        // Builds a rule from the current settings, or null if no source or destination is selected
        private ForwardingRule makeCurrentRule()
        {
            ForwardingRule rule = new ForwardingRule();
            Object srcAE = ((JList) src.getViewport().getView()).getSelectedValue();
            if (srcAE == null) return null;

            Object[] destAEs = ((JList) dest.getViewport().getView()).getSelectedValues();
            if (destAEs == null || destAEs.length < 1) return null;

            // Without Send As ticked, or with it ticked and left blank, the rule sends as the
            // source AE.
            String sendAs = alias.getText().trim();
            if (!useAlias.isSelected() || sendAs.length() < 1) sendAs = srcAE.toString();

            // The direction comes from the text of the chosen item: one starting with "F" gives
            // FROM, anything else TO.
            if (fromOrTo.getSelectedItem().toString().startsWith("F"))
                rule.setRule("FROM");
            else
                rule.setRule("TO");

            rule.setAe(srcAE.toString());
            rule.setAlias(sendAs);

            // Destinations are joined with commas in list order, giving "A,B,C".
            String destStr = destAEs[0].toString();
            for (int i = 1; i < destAEs.length; i++)
            {
                destStr = destStr + "," + destAEs[i].toString();
            }
            rule.setDestinationAe(destStr);

            // The schedule is encoded from which time combos are visible, as itemStateChanged sets
            // them. DELAYED gives an offset such as "+1:30", TONIGHT "19:00-07:30", AFTER "19:00-"
            // and BETWEEN "20:00-02:00". IMMEDIATELY, with nothing visible, gives "-". WHEN
            // COMPLETE, index 5, gives "status=cm".
            int schedule = at.getSelectedIndex();
            String sendAt = "-";
            if (schedule < 5)
            {
                if (schedLater.isVisible())
                {
                    sendAt = schedLater.getSelectedItem().toString();
                }
                else
                {
                    if (schedStart.isVisible()) sendAt = schedStart.getSelectedItem().toString() + "-";
                    if (schedEnd.isVisible()) sendAt = sendAt + schedEnd.getSelectedItem().toString();
                }
            }
            else
            {
                sendAt = "status=cm";
            }
            rule.setSendAt(sendAt);

            // "1:1" means no compression, "X:1" lossless, and a ratio such as "10:1" lossy at that
            // ratio; loadRuleForIndex decodes the same three forms.
            String ratio = "1:1";
            if (compress.isSelected())
            {
                if (compressValue.isVisible())
                    ratio = compressValue.getSelectedItem().toString();
                else
                    ratio = "X:1";
            }
            rule.setCompress(ratio);
            rule.setActive(Boolean.TRUE);
            return rule;
        }

        public void actionPerformed(ActionEvent e)
        {
            Object o = e.getSource();

            // "apply" comes from the RulesDialog, which was given this pane as its listener. The
            // selected rows take the dialog's condition sets and are written to props at once.
            if ("apply".equals(e.getActionCommand()))
            {
                int[] rows = table.getSelectedRows();
                if (rows == null || rows.length < 1) return;
                if (ifrules == null) return;

                String ifRuleSet = ifrules.getIfRuleSet();
                String notIfRuleSet = ifrules.getNotIfRuleSet();
                for (int i = 0; i < rows.length; i++)
                {
                    ForwardingRule rule = forwardingRules.getRule(rows[i]);
                    rule.setSendIf(ifRuleSet);
                    rule.setDontSendIf(notIfRuleSet);
                    forwardingRules.flush();
                    forwardingRules.fireModelUpdated();
                }
                return;
            }

            if (o == useAlias)
            {
                // Clears the placeholder on first use. Unticking Send As resets the alias to the
                // selected source AE.
                if ("aliasAE".equals(alias.getText())) alias.setText("");
                alias.setEnabled(useAlias.isSelected());
                if (!useAlias.isSelected())
                {
                    Object srcAE = ((JList) src.getViewport().getView()).getSelectedValue();
                    if (srcAE != null) alias.setText((String) srcAE);
                }
                checkUpdateRuleEnable();
            }
            else if (o == addRule)
            {
                ForwardingRule rule = makeCurrentRule();
                addRule.setEnabled(false);
                // If a rule for this source AE already exists, the user chooses. Yes replaces it
                // and keeps its Active flag and conditions. No adds a second rule for the same
                // source. Cancel leaves the rule unsaved and Add disabled.
                if (forwardingRules.hasSrcRuleFor(rule))
                {
                    int answer = JOptionPane.showConfirmDialog(NCaseUI.getParentFrame(this), NCaseUI.getTranslation("Replace rule for")
                            + " " + rule.getAe(), NCaseUI.getTranslation("Replace or Add New Rule"), JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.INFORMATION_MESSAGE);
                    if (answer == JOptionPane.CANCEL_OPTION) return;

                    table.clearSelection();
                    if (answer == JOptionPane.YES_OPTION)
                    {
                        int row = forwardingRules.addNewRule(rule);
                        table.changeSelection(row, 0, true, false);
                    }
                    else
                    {
                        int row = forwardingRules.addNewRule(rule, false);
                        table.changeSelection(row, 0, true, false);
                    }
                }
                else
                {
                    table.clearSelection();
                    int row = forwardingRules.addNewRule(rule);
                    table.changeSelection(row, 0, true, false);
                }
            }
            else if (o == deleteRule)
            {
                int[] rows = table.getSelectedRows();
                // After the rows are removed, props are rewritten and the destination selection is
                // cleared.
                forwardingRules.deleteRows(rows);
                ((JList) dest.getViewport().getView()).clearSelection();
            }
            else if (o == updateRule)
            {
                // Update goes through addNewRule with replace on. It therefore replaces the rule
                // whose source AE matches the current source selection, which after
                // loadRuleForIndex is the selected rule's AE.
                ForwardingRule rule = makeCurrentRule();
                int row = forwardingRules.addNewRule(rule);
                table.changeSelection(row, 0, true, false);
            }
            else if (o == advanced)
            {
                int[] rows = table.getSelectedRows();
                if (rows != null && rows.length == 1)
                {
                    ForwardingRule rule = forwardingRules.getRule(rows[0]);
                    // RulesDialog gets this pane as its listener and reports back with the "apply"
                    // command.
                    ifrules = new RulesDialog(owner.parentDialog, rule, this);
                    ifrules.show();
                }
            }
            else if (o == compress)
            {
                // The ratio combo is visible only when Compress is ticked and LOSSY is chosen;
                // when it is hidden, makeCurrentRule writes "X:1".
                compressType.setEnabled(compress.isSelected());
                compressValue.setVisible(compress.isSelected() && "LOSSY".equals(compressType.getSelectedItem().toString()));
                checkUpdateRuleEnable();
            }
            else
            {
                // AE titles changed on the security pane
                updateRulesAndAES();
            }
        }

        public void changedUpdate(DocumentEvent e)
        {
            checkNewRuleAllowed();
        }

        public void insertUpdate(DocumentEvent e)
        {
            checkNewRuleAllowed();
        }

        public void removeUpdate(DocumentEvent e)
        {
            checkNewRuleAllowed();
        }

        /**
         * Add is enabled only for a complete rule for which srcEqualsDest is false and which
         * shares no destination with an existing rule for the same source. The returned state lets
         * valueChanged decide whether to clear the table selection.
         */
        private boolean checkNewRuleAllowed()
        {
            ForwardingRule rule = makeCurrentRule();
            if (rule != null && (rule.srcEqualsDest() || forwardingRules.hasOverlappingRule(rule)))
                addRule.setEnabled(false);
            else
                addRule.setEnabled(rule != null);
            return addRule.isEnabled();
        }

        /**
         * Selections from the source and destination JLists and from the rules table's selection
         * model all arrive here. When a new list selection forms an allowed rule, the table
         * selection is cleared, since the controls no longer describe the selected rule. Selecting
         * a table row loads that rule into the controls and disables Add.
         */
        public void valueChanged(ListSelectionEvent e)
        {
            if (e.getValueIsAdjusting()) return;

            Object o = e.getSource();
            if (o instanceof JList)
            {
                if (!checkNewRuleAllowed()) return;
                table.clearSelection();
            }
            else if (o instanceof ListSelectionModel)
            {
                ListSelectionModel lsm = (ListSelectionModel) o;
                updateRule.setEnabled(false);
                deleteRule.setEnabled(!lsm.isSelectionEmpty());
                advanced.setEnabled(!lsm.isSelectionEmpty());
                int row = lsm.getMinSelectionIndex();
                if (row >= 0 && row < forwardingRules.getRowCount())
                {
                    loadRuleForIndex(row, (String) forwardingRules.getValueAt(row, 1));
                    addRule.setEnabled(false);
                }
            }
        }

        /**
         * Selects and loads the rule for ae, or clears the table selection when there is none;
         * returns the row, or -1.
         */
        private int setRuleForAE(String ae)
        {
            int row = forwardingRules.indexOfRule(ae);
            if (row >= 0)
            {
                table.changeSelection(row, 0, true, false);
                loadRuleForIndex(row, ae);
            }
            else
            {
                table.clearSelection();
            }
            return row;
        }

        // Enables Update Rule when the settings differ from the selected rule
        private void checkUpdateRuleEnable()
        {
            // Update is enabled only when a row is selected and the rule built from the controls
            // differs from it in the slice of their string forms between the first "=" and the
            // last "/". Text outside that slice is not compared, and an exception while comparing
            // leaves Update off.
            int row = table.getSelectionModel().getMinSelectionIndex();
            if (row >= 0)
            {
                ForwardingRule rule = makeCurrentRule();
                if (rule != null)
                {
                    ForwardingRule selected = forwardingRules.getRule(row);
                    try
                    {
                        String current = rule.toString();
                        String existing = selected.toString();
                        if (!current.substring(current.indexOf("=") + 1, current.lastIndexOf("/")).equals(
                                existing.substring(existing.indexOf("=") + 1, existing.lastIndexOf("/"))))
                        {
                            updateRule.setEnabled(true);
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            updateRule.setEnabled(false);
        }

        /**
         * Copies a rule into the controls. Setting at, compressType and the lists fires the same
         * listeners a user's choice would, so itemStateChanged sets the visibility of the time and
         * ratio combos that makeCurrentRule later reads.
         */
        private void loadRuleForIndex(int row, String ae)
        {
            updateRule.setEnabled(false);
            if (row >= 0)
            {
                // Column 0 holds the direction, "FROM" or otherwise "TO".
                if ("FROM".equals((String) table.getValueAt(row, 0)))
                    fromOrTo.setSelectedIndex(0);
                else
                    fromOrTo.setSelectedIndex(1);

                ((JList) src.getViewport().getView()).setSelectedValue(ae, true);
                ForwardingRule rule = forwardingRules.getRule(row);
                String ruleAlias = rule.getAlias();
                alias.setText(ruleAlias);
                // Send As is shown ticked only when the alias differs from the source AE, ignoring
                // case.
                if (!ae.equalsIgnoreCase(ruleAlias))
                {
                    useAlias.setSelected(true);
                    alias.setEnabled(true);
                }
                else
                {
                    useAlias.setSelected(false);
                    alias.setEnabled(false);
                }

                String destAEs = rule.getDestinationAe();
                JList destList = (JList) dest.getViewport().getView();
                destList.clearSelection();
                int firstIndex = -1;
                int[] indices = null;
                // Destination names are mapped to their positions in the current destination list,
                // and a name missing from it maps to -1. The selection is applied at the end of
                // the method, after the schedule and compression controls are set.
                try
                {
                    StringTokenizer st = new StringTokenizer(destAEs, ",");
                    indices = new int[st.countTokens()];
                    String first = st.nextToken();
                    indices[0] = firstIndex = dest.getIndexOf(first);
                    int cnt = 1;
                    while (st.hasMoreTokens())
                    {
                        String next = st.nextToken();
                        indices[cnt++] = dest.getIndexOf(next);
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    String sendAt = rule.getSendAt();
                    String schedule = NCaseUI.getTranslation("IMMEDIATELY");
                    // Decodes the sendAt forms that makeCurrentRule writes. "status=cm" is WHEN
                    // COMPLETE, "+1:30" is DELAYED, "19:00-" is AFTER, and "20:00-02:00" is
                    // BETWEEN, shown as TONIGHT when both ends equal TONIGHT_START and
                    // TONIGHT_END. A one-character value such as "-" is IMMEDIATELY. A value that
                    // fits none of these and has no "-" makes substring throw, and the catch shows
                    // IMMEDIATELY.
                    if (sendAt.length() > 1)
                    {
                        if (sendAt.equalsIgnoreCase("status=cm"))
                        {
                            schedule = NCaseUI.getTranslation("WHEN COMPLETE");
                            schedStart.setVisible(false);
                            schedEnd.setVisible(false);
                        }
                        else if (sendAt.startsWith("+"))
                        {
                            schedule = NCaseUI.getTranslation("DELAYED") + "..";
                            schedStart.setVisible(false);
                            schedEnd.setVisible(false);
                            schedLater.setVisible(true);
                            schedLater.setSelectedItem(sendAt);
                        }
                        else if (sendAt.endsWith("-"))
                        {
                            schedule = NCaseUI.getTranslation("AFTER") + "..";
                            schedStart.setVisible(true);
                            schedStart.setSelectedItem(sendAt.substring(0, sendAt.indexOf("-")));
                            schedEnd.setVisible(false);
                        }
                        else
                        {
                            schedule = NCaseUI.getTranslation("BETWEEN") + "..";
                            String start = sendAt.substring(0, sendAt.indexOf("-"));
                            String end = sendAt.substring(sendAt.indexOf("-") + 1);
                            schedStart.setVisible(true);
                            schedEnd.setVisible(true);
                            schedStart.setSelectedItem(start);
                            schedEnd.setSelectedItem(end);
                            if (TONIGHT_START.equals(start) && TONIGHT_END.equals(end)) schedule = NCaseUI.getTranslation("TONIGHT");
                        }
                    }
                    else
                    {
                        schedStart.setVisible(false);
                        schedEnd.setVisible(false);
                    }
                    // The schedule strings are built from the same translations as the combo
                    // items, so setSelectedItem finds them.
                    at.setSelectedItem(schedule);
                }
                catch (Exception e)
                {
                    at.setSelectedItem(NCaseUI.getTranslation("IMMEDIATELY"));
                    schedStart.setVisible(false);
                    schedEnd.setVisible(false);
                }

                try
                {
                    compressValue.setVisible(false);
                    compressType.setSelectedItem("LOSSLESS");
                    compressType.setEnabled(false);
                    String ratio = rule.getCompress();
                    // "1:1" is no compression, "X:1" is lossless, and anything else is a lossy
                    // ratio. Selecting LOSSY fires itemStateChanged, which also shows the ratio
                    // combo.
                    if ("1:1".equals(ratio))
                    {
                        compress.setSelected(false);
                    }
                    else if ("X:1".equals(ratio))
                    {
                        compress.setSelected(true);
                        compressType.setEnabled(true);
                    }
                    else
                    {
                        compress.setSelected(true);
                        compressValue.setVisible(true);
                        compressValue.setSelectedItem(ratio);
                        compressType.setEnabled(true);
                        compressType.setSelectedItem("LOSSY");
                    }
                }
                catch (Exception e)
                {
                    compress.setSelected(false);
                }

                if (indices != null) destList.setSelectedIndices(indices);
                if (firstIndex >= 0) destList.ensureIndexIsVisible(firstIndex);
            }
            else
            {
                alias.setText(ae);
                useAlias.setSelected(false);
                alias.setEnabled(false);
                ((JList) dest.getViewport().getView()).clearSelection();
            }
        }

        public void itemStateChanged(ItemEvent e)
        {
            Object o = e.getSource();
            // Only the SELECTED event of a schedule change is handled, since JComboBox also fires
            // one for the item being deselected. The choice sets which time combos are visible,
            // and that visibility is what makeCurrentRule encodes. TONIGHT also preselects
            // TONIGHT_START and TONIGHT_END.
            if (o == at)
            {
                if (e.getStateChange() != ItemEvent.SELECTED) return;

                String item = e.getItem().toString();
                if (NCaseUI.getTranslation("IMMEDIATELY").equals(item) || NCaseUI.getTranslation("WHEN COMPLETE").equals(item))
                {
                    schedStart.setVisible(false);
                    schedEnd.setVisible(false);
                    schedLater.setVisible(false);
                }
                else if ((NCaseUI.getTranslation("DELAYED") + "..").equals(item))
                {
                    schedStart.setVisible(false);
                    schedEnd.setVisible(false);
                    schedLater.setVisible(true);
                }
                else if (NCaseUI.getTranslation("TONIGHT").equals(item))
                {
                    schedLater.setVisible(false);
                    schedStart.setEnabled(true);
                    schedStart.setSelectedItem(TONIGHT_START);
                    schedEnd.setSelectedItem(TONIGHT_END);
                    schedStart.setVisible(true);
                    schedEnd.setVisible(true);
                }
                else if ((NCaseUI.getTranslation("AFTER") + "..").equals(item))
                {
                    schedLater.setVisible(false);
                    schedStart.setVisible(true);
                    schedEnd.setVisible(false);
                }
                else
                {
                    schedLater.setVisible(false);
                    schedStart.setVisible(true);
                    schedEnd.setVisible(true);
                }
                checkUpdateRuleEnable();
                return;
            }

            if (o == compressType)
            {
                if ("LOSSY".equals(e.getItem().toString()))
                    compressValue.setVisible(compress.isSelected());
                else
                    compressValue.setVisible(false);
                checkUpdateRuleEnable();
                return;
            }

            // A changed time or ratio may make the controls differ from the selected rule, so the
            // Update button is rechecked.
            if (o == compressValue || o == schedStart || o == schedEnd || o == schedLater)
            {
                checkUpdateRuleEnable();
                return;
            }

            // From/To selection changed
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                // From AE lists remote nodes as sources; To AE lists local nodes. A new JList
                // replaces the old one. A selected table row is deselected when its direction,
                // FROM or TO, is not the start of the upper-cased chosen item, so choosing "To AE"
                // deselects a FROM rule.
                String[] names;
                if (NCaseUI.getTranslation("From AE").equals(e.getItem().toString()))
                    names = owner.getAllNodeNames(props, true, false, false);
                else
                    names = owner.getAllNodeNames(props, false, true, false);

                JList list = new JList(names);
                list.addListSelectionListener(this);
                list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                src.setViewportView(list);
                dest.clearSelection();

                int row = table.getSelectionModel().getMinSelectionIndex();
                if (row >= 0)
                {
                    String when = (String) table.getValueAt(row, 0);
                    if (!e.getItem().toString().toUpperCase(NCaseUI.getSystemLocale()).startsWith(when)) table.clearSelection();
                }
                addRule.setEnabled(false);
                conflict.setVisible(false);
            }
        }

        /**
         * Absolute layout. schedStart and schedLater share one position because itemStateChanged
         * shows at most one of them for any schedule.
         */
        public void doLayout()
        {
            fromOrTo.setBounds(24, 10, 82, 20);
            src.setBounds(2, 34, 106, 94);
            useAlias.setBounds(112, 10, 80, 20);
            alias.setBounds(114, 34, 106, 20);
            addRule.setBounds(114, 62, 106, 65);
            dest.setBounds(224, 34, 106, 94);
            at.setBounds(336, 34, 124, 20);
            schedStart.setBounds(336, 58, 54, 20);
            schedLater.setBounds(336, 58, 54, 20);
            schedEnd.setBounds(406, 58, 54, 20);
            compress.setBounds(332, 82, 124, 20);
            compressType.setBounds(336, 106, 78, 20);
            compressValue.setBounds(416, 106, 46, 20);
            tablePane.setBounds(2, 150, 458, 90);
            advanced.setBounds(140, 250, 100, 24);
            deleteRule.setBounds(250, 250, 100, 24);
            updateRule.setBounds(360, 250, 100, 24);
            conflict.setBounds(290, 130, 170, 20);
        }

        /**
         * Draws the captions, the "-" between start and end when schedStart is shown, and the
         * "(hh:mm)" hint beside the delay combo.
         */
        public void paint(Graphics g)
        {
            super.paint(g);
            g.setFont(bold);
            g.drawString("IF", 4, 26);
            g.setFont(plain);
            g.drawString("To AE(s)", 224, 26);
            g.drawString("Schedule", 336, 26);
            if (schedStart.isVisible()) g.drawString("-", 396, 71);
            if (schedLater.isVisible()) g.drawString("(hh:mm)", 396, 71);
            g.drawString("Forwarding Rules:", 4, 146);
        }

        public void flush()
        {
            forwardingRules.flush();
        }
    }

    //*******************************************************************************
    //* CHECKBOX CELL EDITOR AND RENDERER
    //*******************************************************************************
    private static class EnabledEditor extends JPanel implements TableCellEditor, TableCellRenderer, ActionListener
    {
        private Vector listeners;
        private JCheckBox cb;
        private JTable table;
        private int row;
        private int column;
        /**
         * Highlight colour for cells in selected rows.
         */
        private Color tedbg;

        private final ServerOptions owner;

        /**
         * The box's action command "perms" is the one SecurityPane checks for.
         */
        public EnabledEditor(ServerOptions owner, boolean selected)
        {
            this.owner = owner;
            listeners = new Vector();
            tedbg = new Color(0x3399ff);
            setLayout(null);
            setBackground(Color.white);
            cb = new JCheckBox();
            cb.setBackground(Color.white);
            cb.setSelected(selected);
            cb.setActionCommand("perms");
            cb.addActionListener(this);
            add(cb);
        }

        /**
         * Centres the checkbox at its preferred size within the cell.
         */
        public void doLayout()
        {
            Dimension size = getSize();
            Dimension cbSize = cb.getPreferredSize();
            cb.setBounds((size.width - cbSize.width) / 2, (size.height - cbSize.height) / 2, cbSize.width, cbSize.height);
        }

        /**
         * Listeners are added to the checkbox itself, so they receive its "perms" action events
         * directly.
         */
        public void addActionListener(ActionListener l)
        {
            cb.addActionListener(l);
        }

        public boolean getSelected()
        {
            return cb.isSelected();
        }

        /**
         * Writes the box state as a Boolean into the cell last handed out by
         * getTableCellEditorComponent. Before any edit, table is null and the exception is
         * swallowed.
         */
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                table.getModel().setValueAt(new Boolean(getSelected()), row, column);
            }
            catch (Exception ex)
            {
            }
        }

        // TableCellEditor
        public void addCellEditorListener(CellEditorListener l)
        {
            if (!listeners.contains(l)) listeners.addElement(l);
        }

        public void removeCellEditorListener(CellEditorListener l)
        {
            listeners.removeElement(l);
        }

        public void cancelCellEditing()
        {
            fireEditingStopped();
        }

        public boolean stopCellEditing()
        {
            fireEditingStopped();
            return true;
        }

        /**
         * JTable stores this text, "true" or "false", when editing stops. That matches
         * SecurityTableModel's String cells, and ForwardingRules parses it back with new Boolean.
         */
        public Object getCellEditorValue()
        {
            return cb.isSelected() + "";
        }

        /**
         * Records the table, row and column so actionPerformed knows which cell to write. The
         * value is compared as text, so Boolean and String cells both work.
         */
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            cb.setSelected("true".equals(value.toString()));
            this.table = table;
            this.row = row;
            this.column = column;
            // The box is opaque only on selected rows, so unselected cells show the panel's white
            // background.
            cb.setOpaque(isSelected);
            if (isSelected)
            {
                setBackground(tedbg);
                cb.setBackground(tedbg);
            }
            else
            {
                setBackground(Color.white);
            }
            return this;
        }

        /**
         * Gives a cell the same look as the editor but records no cell, so rendering never
         * redirects actionPerformed.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            cb.setSelected("true".equals(value.toString()));
            cb.setOpaque(isSelected);
            if (isSelected)
            {
                setBackground(tedbg);
                cb.setBackground(tedbg);
            }
            else
            {
                setBackground(Color.white);
            }
            return this;
        }

        public boolean isCellEditable(EventObject anEvent)
        {
            return true;
        }

        public boolean shouldSelectCell(EventObject anEvent)
        {
            return true;
        }

        private void fireEditingStopped()
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                ((CellEditorListener) listeners.elementAt(i)).editingStopped(new ChangeEvent(this));
            }
        }
    }

    //*******************************************************************************
    //* PROXIES PANEL
    //*******************************************************************************
    private static class ProxyPane extends JPanel
    {
        DataSourceEditor list;

        private final ServerOptions owner;

        public ProxyPane(ServerOptions owner, Hdr serverProperties)
        {
            this.owner = owner;
            setLayout(null);
            list = new DataSourceEditor(null, false, false, serverProperties);
            list.setBounds(2, 4, 492, 274);
            add(list);
        }

        /**
         * Passes the flush on to the DataSourceEditor, which was handed the shared Hdr.
         */
        public void flush()
        {
            list.flush();
        }
    }

    // Cached class objects
    static Class jDialogClass;
    /**
     * Class objects filled lazily through classForName by ForwardingRules.getColumnClass and by
     * SecurityPane's Advanced action; being static, they are shared by all instances.
     */
    static Class booleanClass;
    static Class stringClass;

    //*******************************************************************************
    //* STORAGE PANEL
    //*******************************************************************************
    private static class StoragePane extends JPanel implements ActionListener, ItemListener
    {
        private JCheckBox useDb;
        private JCheckBox committment;
        private JCheckBox compress;
        private JLabel dbUrlMess;
        private JLabel dbLoginMess;
        private JLabel dbpwMess;
        private JLabel storeMess;
        private JLabel usingMess;
        private JLabel keepMess;
        private JTextField dbLogin;
        private JTextField storeURL;
        private JTextField date;
        private JPasswordField dbpw;
        private JComboBox dbURL;

        private JComboBox keepTime;
        private JComboBox keepUnits;
        private JComboBox compressMethod;
        private JButton updateDB;
        private Hdr props;

        private final ServerOptions owner;

        public StoragePane(ServerOptions owner, Hdr serverProperties)
        {
            this.owner = owner;
            props = serverProperties;
            setLayout(null);

            useDb = new JCheckBox(NCaseUI.getTranslation("Database"));
            useDb.setBounds(16, 16, 192, 20);
            useDb.addActionListener(this);
            // The Database box is ticked when "DicomService.db" has a value, and the database
            // controls below follow it.
            useDb.setSelected(props.getString("DicomService.db") != null);
            add(useDb);

            dbUrlMess = new JLabel(NCaseUI.getTranslation("JDBC URL"));
            dbUrlMess.setBounds(32, 54, 70, 20);
            dbUrlMess.setEnabled(useDb.isSelected());
            add(dbUrlMess);

            // Two preset URLs. A stored URL is added as a further item and selected, and the combo
            // is editable so any URL can be typed.
            dbURL = new JComboBox(listAllJDBCDriverURLs());
            String currentUrl = props.getString("DicomService.db");

            if (null != currentUrl)
            {
                dbURL.addItem(currentUrl);
                dbURL.setSelectedItem(currentUrl);
            }
            dbURL.setEditable(true);
            dbURL.setBounds(104, 55, 336, 20);
            dbURL.setEnabled(useDb.isSelected());
            add(dbURL);

            dbLoginMess = new JLabel(NCaseUI.getTranslation("Login"));
            dbLoginMess.setBounds(62, 80, 40, 20);
            dbLoginMess.setEnabled(useDb.isSelected());
            add(dbLoginMess);

            // Login and password are prefilled from props, with fixed defaults when the keys are
            // absent.
            dbLogin = new JTextField(props.getString("DicomService.storageUSER", "admin"));
            dbLogin.setBounds(104, 80, 130, 20);
            dbLogin.setEnabled(useDb.isSelected());
            add(dbLogin);

            dbpwMess = new JLabel(NCaseUI.getTranslation("Password"));
            dbpwMess.setBounds(252, 80, 60, 20);
            dbpwMess.setEnabled(useDb.isSelected());
            add(dbpwMess);

            dbpw = new JPasswordField(props.getString("DicomService.storagePW", "changeme"));
            dbpw.setBounds(316, 80, 124, 20);
            dbpw.setEnabled(useDb.isSelected());
            add(dbpw);

            committment = new JCheckBox(NCaseUI.getTranslation("Storage Committment"));
            committment.setBounds(16, 110, 192, 20);
            committment.addActionListener(this);
            committment.setSelected(props.getBoolean("DicomService.commit", true));
            add(committment);

            keepMess = new JLabel(NCaseUI.getTranslation("Keep for"));
            keepMess.setBounds(52, 134, 50, 20);
            keepMess.setEnabled(committment.isSelected());
            add(keepMess);

            keepTime = new JComboBox(listAllDaysMonthsYrs());
            keepTime.setBounds(104, 134, 64, 20);
            keepTime.setEnabled(committment.isSelected());
            keepTime.addItemListener(this);
            add(keepTime);

            // "dicomcache.maxAge" is in seconds. Zero or less means keep for ever, which is the
            // "EVER" entry at index 0.
            int maxAge = props.getInteger("dicomcache.maxAge");
            keepUnits = new JComboBox(listAgeUnits());
            keepUnits.setBounds(168, 134, 84, 20);
            keepUnits.setEnabled(committment.isSelected() && (maxAge > 0));
            add(keepUnits);

            // Picks a unit for the stored age, and the keepTime index equals the count because
            // index 0 is EVER. 604800 s (7 days) shows as 7 Day(s). 30 days goes to months and
            // shows as 1 Months(s), 90 days as 3 Months(s), and 730 days, a multiple of 365, as 2
            // Year(s). An age under a day is raised to 1 day. A year count above 48 makes
            // setSelectedIndex throw IllegalArgumentException.
            if (maxAge > 0)
            {
                int numDays = maxAge / (24 * 60 * 60);
                int numMonths = numDays / 30;
                int numYears = numDays / 365;

                if ((numDays <= 48) && (numDays != 30))
                {
                    if (numDays < 1) numDays = 1;
                    keepUnits.setSelectedIndex(0);
                    keepTime.setSelectedIndex(numDays);
                }
                else if ((numMonths <= 48) && ((numDays % 365) != 0))
                {
                    keepUnits.setSelectedIndex(1);
                    keepTime.setSelectedIndex(numMonths);
                }
                else
                {
                    keepUnits.setSelectedIndex(2);
                    keepTime.setSelectedIndex(numYears);
                }
            }
            compress = new JCheckBox(NCaseUI.getTranslation("Auto Compress"));
            compress.setBounds(268, 110, 192, 20);
            compress.addActionListener(this);
            // Auto Compress starts ticked when "dicomcache.gzip" is absent.
            compress.setSelected(props.getBoolean("dicomcache.gzip", true));
            add(compress);

            usingMess = new JLabel(NCaseUI.getTranslation("Using"));
            usingMess.setBounds(298, 134, 40, 20);
            usingMess.setEnabled(compress.isSelected());
            add(usingMess);

            String methods[] =
            { "GZip" };
            compressMethod = new JComboBox(methods);
            compressMethod.setBounds(340, 134, 100, 20);
            compressMethod.setEnabled(compress.isSelected());
            add(compressMethod);

            storeMess = new JLabel(NCaseUI.getTranslation("Storage URL"));
            storeMess.setBounds(16, 160, 90, 20);
            add(storeMess);

            storeURL = new JTextField(props.getString("dicomcache.path", "$USER/study"));
            storeURL.setBounds(16, 180, 424, 20);
            add(storeURL);

            date = new JTextField();
            date.setBounds(190, 244, 120, 20);
            add(date);

            updateDB = new JButton(NCaseUI.getTranslation("Update Now") + "...");
            updateDB.setBounds(320, 242, 120, 25);
            updateDB.setEnabled(false);
            add(updateDB);
        }

        /**
         * Converts the chosen count and unit back to seconds, using 30-day months and 365-day
         * years. 3 Months(s) is 3 × 30 × 86400 = 7776000, which the constructor shows again as 3
         * months. EVER stores -1. The largest value, 48 years, is 1513728000, which still fits in
         * an int.
         */
        public void flush()
        {
            int max = -1;

            int numVal = keepTime.getSelectedIndex();
            if (numVal > 0)
            {
                int unitVal = keepUnits.getSelectedIndex();
                if (unitVal == 0)
                    max = numVal * 24 * 60 * 60;
                else if (unitVal == 1)
                    max = numVal * 30 * 24 * 60 * 60;
                else
                    max = numVal * 365 * 24 * 60 * 60;
            }

            props.put("dicomcache.maxAge", max + "");

            props.put("dicomcache.gzip", compress.isSelected() + "");
            props.put("dicomservice.commit", committment.isSelected() + "");

            // Database settings are written only while Database is ticked, and removed otherwise.
            if (useDb.isSelected())
            {
                props.put("dicomservice.db", dbURL.getSelectedItem());
                props.put("DicomService.storageUser", dbLogin.getText());
                props.put("DicomService.storagePW", new String(dbpw.getPassword()));
            }
            else
            {
                props.remove("dicomservice.db");
                props.remove("DicomService.storageUser");
                props.remove("DicomService.storagePW");
            }
        }

        /**
         * 49 entries: "EVER" followed by "1" to "48", so the index of each number equals its
         * value.
         */
        private String[] listAllDaysMonthsYrs()
        {
            String[] timeStr = new String[49];
            timeStr[0] = "EVER";
            for (int i = 1; i < timeStr.length; i++)
                timeStr[i] = i + "";
            return timeStr;
        }

        private String[] listAllJDBCDriverURLs()
        {
            return new String[]
            { "jdbc:mysql://localhost:3306/dicom", "jdbc:postgresql://localhost:5432/dicom" };
        }

        private String[] listAgeUnits()
        {
            return new String[]
            { "Day(s)", "Months(s)", "Year(s)" };
        }

        /**
         * Choosing EVER disables the unit combo, since no unit applies.
         */
        public void itemStateChanged(ItemEvent e)
        {
            keepUnits.setEnabled(!"EVER".equals(e.getItem().toString()));
        }

        /**
         * The three checkboxes share this handler. It resets every dependent control from the
         * boxes' states and repaints to change the hint text.
         */
        public void actionPerformed(ActionEvent ae)
        {
            dbUrlMess.setEnabled(useDb.isSelected());
            dbURL.setEnabled(useDb.isSelected());
            dbLoginMess.setEnabled(useDb.isSelected());
            dbLogin.setEnabled(useDb.isSelected());
            dbpwMess.setEnabled(useDb.isSelected());
            dbpw.setEnabled(useDb.isSelected());
            keepMess.setEnabled(committment.isSelected());
            keepTime.setEnabled(committment.isSelected());
            keepUnits.setEnabled(committment.isSelected());
            usingMess.setEnabled(compress.isSelected());
            compressMethod.setEnabled(compress.isSelected());
            repaint();
        }

        public void paint(Graphics g)
        {
            super.paint(g);
            if (useDb.isSelected())
                g.drawString("Untick to use a file based indexing system", 32, 48);
            else
                g.drawString("Tick to use an SQL database for indexing", 32, 48);

            if (compress.isSelected())
                g.drawString("Update the database & compress all dicom files from the specified date", 16, 218);
            else
                g.drawString("Update the database from the specified date", 16, 218);

            g.drawString("Leave the date field blank to update from scratch", 88, 236);
            g.drawString("From (ddmmyyyy):", 88, 262);
        }
    }

    //*******************************************************************************
    //* STATUS DISPLAY AREA
    //*******************************************************************************
    private static class StatusArea extends JScrollPane
    {
        /**
         * Public so ServerConnection can append progress lines directly.
         */
        public JTextArea text;

        private final ServerOptions owner;

        public StatusArea(ServerOptions owner)
        {
            this.owner = owner;
            setBorder(null);
            setBackground(Color.white);
            text = new JTextArea();
            text.setBorder(null);
            text.setBackground(Color.white);
            setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            setViewportView(text);
        }
    }

    //*******************************************************************************
    //* KNOWN SERVER RENDERER AND COMBOBOX EDITOR
    //*******************************************************************************
    private static class ServerCellRenderer extends JLabel implements ListCellRenderer, ComboBoxEditor
    {
        private Thumbnail lock;
        /**
         * Names of servers reached over SSL, drawn with a green background and a lock icon; names
         * are added through isSecure and never removed.
         */
        private Vector sslNodes;

        private final ServerOptions owner;

        /**
         * Serves as both list renderer and combo editor. ServerConnection creates one instance of
         * each, so isSecure has to be called on both.
         */
        public ServerCellRenderer(ServerOptions owner)
        {
            this.owner = owner;
            lock = null;
            sslNodes = new Vector();
            lock = new Thumbnail(NCaseUI.getIcon("locked.gif"));
            lock.setPreferredSize(new Dimension(12, 12));
        }

        // ListCellRenderer
        public Component getListCellRendererComponent(JList list, Object item, int index, boolean isSelected, boolean hasFocus)
        {
            setOpaque(true);
            setText(item.toString());
            if (sslNodes.contains(item.toString()))
            {
                setBackground(new Color(180, 255, 180));
                setIcon(lock);
            }
            else
            {
                setBackground(Color.white);
                setIcon(null);
            }
            return this;
        }

        // ComboBoxEditor
        public Component getEditorComponent()
        {
            setOpaque(true);
            if (sslNodes.contains(getText()))
            {
                setBackground(new Color(180, 255, 180));
                setIcon(lock);
            }
            else
            {
                setBackground(Color.white);
                setIcon(null);
            }
            return this;
        }

        public void setItem(Object item)
        {
            setText(item.toString());
            setOpaque(true);
            if (sslNodes.contains(item.toString()))
            {
                setBackground(new Color(180, 255, 180));
                setIcon(lock);
            }
            else
            {
                setBackground(Color.white);
                setIcon(null);
            }
        }

        public Object getItem()
        {
            return getText();
        }

        public void selectAll()
        {
        }

        /**
         * Action listeners are ignored, so this editor never fires actions.
         */
        public void addActionListener(ActionListener l)
        {
        }

        public void removeActionListener(ActionListener l)
        {
        }

        /**
         * Marks a server name as secure and switches this component's current look at once.
         */
        public void isSecure(String server)
        {
            if (!sslNodes.contains(server))
            {
                sslNodes.addElement(server);
                setBackground(new Color(180, 255, 180));
                setIcon(lock);
            }
        }
    }

    /**
     * A pane to let us know when there is no connection
     */
    private static class NotConnectedPane extends JComponent
    {
        private final ServerOptions owner;

        public NotConnectedPane(ServerOptions owner)
        {
            this.owner = owner;
        }

        /**
         * Paints the placeholder: the background colour, a white disc filling the shorter side, a
         * red disc at 90% of that, and a white 160 × 40 bar across the centre. For a 400 × 280
         * pane, the white disc is 280 across and the red one 252. No text is drawn.
         */
        public void paint(Graphics g)
        {
            Dimension size = getSize();

            g.setColor(NCaseUI.getColor("PatientTree.backgroundColor", new Color(0xe8e8e8)));
            g.fillRect(0, 0, size.width, size.height);

            int diameter = size.width;
            if (size.height < size.width) diameter = size.height;

            g.setColor(Color.white);
            g.fillOval((size.width - diameter) / 2, (size.height - diameter) / 2, diameter, diameter);

            diameter = diameter * 9 / 10;
            g.setColor(Color.red);
            g.fillOval((size.width - diameter) / 2, (size.height - diameter) / 2, diameter, diameter);

            g.setColor(Color.white);
            g.fillRect(size.width / 2 - 80, size.height / 2 - 20, 160, 40);
        }
    } // End Class NotConnectedPane

    //*******************************************************************************
    //* IMPORT PANEL
    //*******************************************************************************
    private static class ImportPane extends JPanel implements ActionListener, ListSelectionListener, DocumentListener
    {
        private Hdr props;
        private ImportList ilist;

        private JLabel importTitle;
        private JTextField importName;
        private JLabel urlTitle;
        private JTextField urlName;
        private JLabel userTitle;
        private JTextField userName;
        private JLabel pwTitle;
        private JPasswordField pwValue;
        private JTextField aRoot;

        private JButton addb;
        private JButton updateb;
        private JButton removeb;

        private JCheckBox active;
        private JCheckBox runOnce;
        private JCheckBox delAfter;
        private JCheckBox archive;
        private JCheckBox mirror;

        private JLabel fromAETitle;
        private JTextField fromAET;
        private JLabel toAETitle;
        private JTextField toAET;

        private Vector idefList;

        private final ServerOptions owner;

        public ImportPane(ServerOptions owner, Hdr serverProperties)
        {
            this.owner = owner;
            idefList = new Vector();
            props = serverProperties;
            setLayout(null);
            setBackground(Color.pink);

            int cnt = 0;
            String val;
            boolean active_on = false;
            boolean run_once_on = false;
            boolean archive_on = false;
            boolean del_after_on = false;
            boolean mirror_on = false;
            String url = "";
            String name = "";
            String defArchiveRoot = getDefaultArchiveRoot();
            String fromAE = "";
            String toAE = "";

            // Reads "dicomsan.import[n]" entries from index 0 up to the first missing one, and
            // each URL with its flags becomes an ImportDefinition. The on, archive and delete
            // flags default to true when absent. A definition with no name gets the first free
            // "Import n" among those read so far.
            while ((val = props.getString("dicomsan.import[" + cnt + "]")) != null)
            {
                url = val;
                name = props.getString("dicomsan.import[" + cnt + "].name");
                if (name == null) name = getNextImportName();
                active_on = props.getBoolean("dicomsan.import[" + cnt + "].on", true);
                archive_on = props.getBoolean("dicomsan.import[" + cnt + "].archive", true);
                run_once_on = props.getBoolean("dicomsan.import[" + cnt + "].runOnce");
                del_after_on = props.getBoolean("dicomsan.import[" + cnt + "].delete", true);
                mirror_on = props.getBoolean("dicomsan.import[" + cnt + "].mirror");
                fromAE = props.getString("dicomsan.import[" + cnt + "].fromAE", "");
                toAE = props.getString("dicomsan.import[" + cnt + "].toAE", "");

                ImportDefinition idef = new ImportDefinition(name, url, active_on, archive_on, run_once_on, del_after_on,
                        mirror_on, fromAE, toAE, defArchiveRoot);
                idefList.addElement(idef);

                cnt++;
            }

            ilist = new ImportList(owner, idefList, this);
            add(ilist);

            importTitle = new JLabel(NCaseUI.getTranslation("Name"), JLabel.RIGHT);
            add(importTitle);

            // The fields start with the last definition read, or blank defaults when there is
            // none. Selecting the first definition at the end of the constructor then replaces
            // them through the list's selection listener.
            importName = new JTextField(name);
            importName.getDocument().addDocumentListener(this);
            add(importName);

            active = new JCheckBox(NCaseUI.getTranslation("Active"));
            active.setBackground(getBackground());
            active.setSelected(active_on);
            active.addActionListener(this);
            add(active);

            urlTitle = new JLabel(NCaseUI.getTranslation("URL"), JLabel.RIGHT);
            add(urlTitle);

            urlName = new JTextField(ImportDefinition.getPathFromURL(url));
            urlName.getDocument().addDocumentListener(this);
            add(urlName);

            userTitle = new JLabel(NCaseUI.getTranslation("Login"), JLabel.RIGHT);
            add(userTitle);

            userName = new JTextField();
            userName.getDocument().addDocumentListener(this);
            add(userName);

            pwTitle = new JLabel(NCaseUI.getTranslation("Password"), JLabel.RIGHT);
            add(pwTitle);

            fromAETitle = new JLabel(NCaseUI.getTranslation("Store from AET"), JLabel.RIGHT);
            add(fromAETitle);

            fromAET = new JTextField(fromAE);
            fromAET.getDocument().addDocumentListener(this);
            add(fromAET);

            toAETitle = new JLabel(NCaseUI.getTranslation("To AET"), JLabel.RIGHT);
            add(toAETitle);

            toAET = new JTextField(toAE);
            toAET.getDocument().addDocumentListener(this);
            add(toAET);

            pwValue = new JPasswordField();
            pwValue.getDocument().addDocumentListener(this);
            add(pwValue);

            runOnce = new JCheckBox(NCaseUI.getTranslation("Run Once and Deactivate"));
            runOnce.setBackground(getBackground());
            runOnce.setSelected(run_once_on);
            runOnce.addActionListener(this);
            add(runOnce);

            delAfter = new JCheckBox(NCaseUI.getTranslation("Delete source copy after Import"));
            delAfter.setBackground(getBackground());
            delAfter.setSelected(del_after_on);
            delAfter.addActionListener(this);
            add(delAfter);

            mirror = new JCheckBox(NCaseUI.getTranslation("Apply Mirror & Forwarding Rules after Import"));
            mirror.setBackground(getBackground());
            mirror.setSelected(mirror_on);
            mirror.addActionListener(this);
            add(mirror);

            archive = new JCheckBox(NCaseUI.getTranslation("Archive & Reference Native Files at") + "..");
            archive.setBackground(getBackground());
            archive.setSelected(archive_on);
            archive.addActionListener(this);
            add(archive);
            aRoot = new JTextField(defArchiveRoot);
            aRoot.setEditable(false);
            add(aRoot);

            addb = new JButton(NCaseUI.getTranslation("Add"));
            addb.addActionListener(this);
            add(addb);

            updateb = new JButton(NCaseUI.getTranslation("Update"));
            updateb.setEnabled(false);
            updateb.addActionListener(this);
            add(updateb);

            removeb = new JButton(NCaseUI.getTranslation("Delete"));
            removeb.setEnabled(false);
            removeb.addActionListener(this);
            add(removeb);

            // Fills login and password from a "[user,password]" suffix of the last URL, and
            // enables those fields only for ftp URLs.
            setUserDetails(url);

            if (idefList.size() > 0) ilist.setSelectedValue((ImportDefinition) idefList.elementAt(0));
        }

        /**
         * Ticking a checkbox enables Update only while the URL field is non-blank. Add and Update
         * leave Update disabled afterwards.
         */
        public void actionPerformed(ActionEvent e)
        {
            Object o = e.getSource();
            if (o == addb)
            {
                addNewImport();
                updateb.setEnabled(false);
            }
            else if (o == updateb)
            {
                updateCurrentImportDef();
                updateb.setEnabled(false);
            }
            else if (o == removeb)
            {
                deleteCurrentImportDef();
            }
            else if (o instanceof JCheckBox) updateb.setEnabled(urlName.getText().trim().length() > 0);
        }

        /**
         * A settled selection loads the chosen definition into the fields.
         */
        public void valueChanged(ListSelectionEvent e)
        {
            if (e.getValueIsAdjusting()) return;

            selectImport(ilist.getSelectedIndex());
        }

        /**
         * Any text edit enables Update and re-evaluates the login fields from the current URL;
         * setUserEnabled turns Update off again when the URL is blank.
         */
        public void changedUpdate(DocumentEvent e)
        {
            updateb.setEnabled(true);
            setUserEnabled(getCurrentURL());
        }

        public void insertUpdate(DocumentEvent e)
        {
            updateb.setEnabled(true);
            setUserEnabled(getCurrentURL());
        }

        public void removeUpdate(DocumentEvent e)
        {
            updateb.setEnabled(true);
            setUserEnabled(getCurrentURL());
        }

        /**
         * Writes definition i under "dicomsan.import[i]" and its eight suffixed keys. It then
         * removes whole groups from index size upward until the first missing base key, so writing
         * three definitions where five were stored leaves no group at index 3 or 4.
         */
        public void flush()
        {
            int pos = 0;
            for (int i = 0; i < idefList.size(); i++)
            {
                pos = i;
                ImportDefinition idef = (ImportDefinition) idefList.elementAt(i);
                props.put("dicomsan.import[" + pos + "]", idef.getURL());
                props.put("dicomsan.import[" + pos + "].name", idef.getName());
                props.put("dicomsan.import[" + pos + "].on", idef.getActive() + "");
                props.put("dicomsan.import[" + pos + "].archive", idef.getArchive() + "");
                props.put("dicomsan.import[" + pos + "].runOnce", idef.getRunOnce() + "");
                props.put("dicomsan.import[" + pos + "].delete", idef.getDelAfter() + "");
                props.put("dicomsan.import[" + pos + "].mirror", idef.getMirror() + "");
                props.put("dicomsan.import[" + pos + "].fromAE", idef.getFromAE() + "");
                props.put("dicomsan.import[" + pos + "].toAE", idef.getToAE() + "");
            }

            // Remove any left over entries
            pos = idefList.size();
            while (props.containsKey("dicomsan.import[" + pos + "]"))
            {
                props.remove("dicomsan.import[" + pos + "]");
                props.remove("dicomsan.import[" + pos + "].name");
                props.remove("dicomsan.import[" + pos + "].on");
                props.remove("dicomsan.import[" + pos + "].runOnce");
                props.remove("dicomsan.import[" + pos + "].delete");
                props.remove("dicomsan.import[" + pos + "].archive");
                props.remove("dicomsan.import[" + pos + "].mirror");
                props.remove("dicomsan.import[" + pos + "].toAE");
                props.remove("dicomsan.import[" + pos + "].fromAE");
                pos++;
            }
        }

        /**
         * The list takes a quarter of the width, below the three lines of text paint draws (yoff
         * 56). Fields start 52 pixels right of the list, and midWidth is half the remaining width,
         * splitting the field rows into two halves.
         */
        public void doLayout()
        {
            Dimension size = getSize();
            int width = size.width / 4;
            int yoff = 24 + 16 + 16;
            int xoff;
            int rightWidth;

            int height = size.height - (yoff + 4);
            ilist.setBounds(8, yoff, width, height);
            xoff = width + 52;
            rightWidth = size.width - (xoff + 4);

            int midWidth = xoff + (rightWidth / 2) - xoff;

            importTitle.setBounds(width + 16, yoff - (16 - 16), xoff - (width + 20), 20);
            importName.setBounds(xoff, yoff - (16 - 16), (xoff + midWidth) - (xoff + 4), 20);
            active.setBounds(xoff + midWidth + 66, yoff - (16 - 16), size.width - (xoff + midWidth + 50), 20);

            urlTitle.setBounds(width + 16, yoff + 26, xoff - (width + 20), 20);
            urlName.setBounds(xoff, yoff + 26, size.width - (xoff + 4), 20);

            userTitle.setBounds(width + 16, yoff + 52, xoff - (width + 20), 20);
            userName.setBounds(xoff, yoff + 52, (xoff + midWidth) - (xoff + 4), 20);

            pwTitle.setBounds(xoff + midWidth, yoff + 52, 56, 20);
            pwValue.setBounds(xoff + midWidth + 58, yoff + 52, size.width - (xoff + midWidth + 64), 20);

            fromAETitle.setBounds(width + 16, yoff + 78, 80, 20);
            fromAET.setBounds(width + 16 + 84, yoff + 78, 94, 20);
            toAETitle.setBounds(xoff + midWidth, yoff + 78, 56, 20);
            toAET.setBounds(xoff + midWidth + 58, yoff + 78, size.width - (xoff + midWidth + 64), 20);

            Dimension prefSize = runOnce.getPreferredSize();
            runOnce.setBounds(width + 16, yoff + 104, prefSize.width, 20);
            prefSize = delAfter.getPreferredSize();
            delAfter.setBounds(width + 20 + runOnce.getSize().width, yoff + 104, prefSize.width, 20);

            prefSize = mirror.getPreferredSize();
            mirror.setBounds(width + 16, yoff + 124, prefSize.width, 20);

            prefSize = archive.getPreferredSize();
            archive.setBounds(width + 16, yoff + 144, prefSize.width, 20);

            aRoot.setBounds(xoff - 16, yoff + 168, size.width - (xoff - 12), 20);

            // Buttons are placed right to left from the bottom-right corner, at their preferred
            // sizes and 4 pixels apart.
            Dimension psize = removeb.getPreferredSize();
            xoff = size.width - (psize.width + 4);
            yoff = size.height - (psize.height + 4);
            removeb.setBounds(xoff, yoff, psize.width, psize.height);
            psize = updateb.getPreferredSize();
            xoff -= (psize.width + 4);
            updateb.setBounds(xoff, yoff, psize.width, psize.height);
            psize = addb.getPreferredSize();
            xoff -= (psize.width + 4);
            addb.setBounds(xoff, yoff, psize.width, psize.height);
        }

        public void paint(Graphics g)
        {
            super.paint(g);
            g.setColor(Color.black);
            g
                    .drawString(
                            "Import Folders or URLs are scanned for image files that are then imported into the database.", 8, 24 - 8);
            g
                    .drawString(
                            "Non-dicom files are automatically converted and optionally archived as native files.", 8, 24 + 6);
            g
                    .drawString(
                            "When successfully imported & archived the image file can be deleted from the import location.", 8, 24 + 20);
        }

        /**
         * Removes the selected definition, clears the fields and rebuilds the list; nothing
         * reaches props until flush.
         */
        private void deleteCurrentImportDef()
        {
            int pos = ilist.getSelectedIndex();
            removeb.setEnabled(false);
            updateb.setEnabled(false);
            if (pos < 0) return;
            idefList.removeElementAt(pos);
            selectImport(-1);
            ilist.updateList(idefList);
        }

        /**
         * Replaces the selected definition with one built from the fields, giving a blank name the
         * next free "Import n". The URL comes from getCurrentURL, so ftp credentials are folded
         * into it.
         */
        private void updateCurrentImportDef()
        {
            int pos = ilist.getSelectedIndex();
            if (pos < 0) { return; }
            String name = importName.getText();
            if (name == null || name.trim().length() == 0)
            {
                name = getNextImportName();
                importName.setText(name);
            }
            ImportDefinition idef = new ImportDefinition(name, getCurrentURL(), active.isSelected(), archive.isSelected(),
                    runOnce.isSelected(), delAfter.isSelected(), mirror.isSelected(), fromAET.getText(), toAET.getText(), aRoot
                            .getText());
            idefList.setElementAt(idef, pos);
            ilist.updateList(idefList);
            ilist.setSelectedValue(idef);
        }

        /**
         * Adds a template FTP definition that is active, archived and deleted after import, with
         * the default archive root. It is selected so its fields can be edited straight away.
         */
        private void addNewImport()
        {
            int size = ilist.getListSize();
            String name = getNextImportName();

            ImportDefinition idef = new ImportDefinition(name, "ftp://localhost/path[admin,****]", true, true, false, true, false, "",
                    "", getDefaultArchiveRoot());
            idefList.addElement(idef);
            ilist.updateList(idefList);
            ilist.setSelectedValue(idef);
        }

        /**
         * Returns the lowest unused "Import n": with "Import 1" and "Import 3" taken, it returns
         * "Import 2".
         */
        private String getNextImportName()
        {
            int cnt = 1;
            String name;
            do
            {
                name = "Import " + cnt;
                cnt++;
            }
            while (getIndexOf(name) >= 0);
            return name;
        }

        private int getIndexOf(String name)
        {
            for (int i = 0; i < idefList.size(); i++)
            {
                if (name.equals(((ImportDefinition) idefList.elementAt(i)).getName())) { return i; }
            }
            return -1;
        }

        /**
         * A negative position clears every field and leaves only Add enabled.
         */
        private void selectImport(int pos)
        {
            if (pos < 0)
            {
                importName.setText("");
                urlName.setText("");
                fromAET.setText("");
                toAET.setText("");
                aRoot.setText("");
                setUserDetails("");
                active.setSelected(false);
                mirror.setSelected(false);
                archive.setSelected(false);
                runOnce.setSelected(false);
                delAfter.setSelected(false);

                updateb.setEnabled(false);
                removeb.setEnabled(false);
                addb.setEnabled(true);
                return;
            }

            ImportDefinition idef = (ImportDefinition) idefList.elementAt(pos);
            importName.setText(idef.getName());
            urlName.setText(idef.getPath());
            fromAET.setText(idef.getFromAE());
            toAET.setText(idef.getToAE());
            aRoot.setText(idef.getRoot());
            runOnce.setSelected(idef.getRunOnce());
            active.setSelected(idef.getActive());
            delAfter.setSelected(idef.getDelAfter());
            mirror.setSelected(idef.getMirror());
            archive.setSelected(idef.getArchive());
            setUserDetails(idef.getURL());

            updateb.setEnabled(false);
            removeb.setEnabled(true);
            addb.setEnabled(true);
        }

        /**
         * Takes the first of "DicomCache.importRoot", "DicomCache.path" and "DicomSan.volume[0]"
         * that is set, or else a fixed default. It swaps the last path segment for "import", using
         * whichever separator occurs last, so "/data/dicom/study" gives "/data/dicom/import". A
         * path with no separator, or whose only separator is at index 0, gives "".
         */
        private String getDefaultArchiveRoot()
        {
            String path = props.getString("DicomCache.importRoot", props.getString("DicomCache.path", props.getString(
                    "DicomSan.volume[0]", "/root/PjApps/dt/admin/study")));
            String slash = "/";
            if (path.lastIndexOf("\\") > path.lastIndexOf("/")) slash = "\\";

            int lastSlash = path.lastIndexOf(slash);
            if (lastSlash > 0) return path.substring(0, lastSlash + 1) + "import";
            return "";
        }

        private String getCurrentURL()
        {
            String path = urlName.getText();
            if (path.startsWith("ftp:"))
            {
                char[] pw = pwValue.getPassword();
                String val = "";
                if (pw != null) val = new String(pw);

                path += "[" + userName.getText() + "," + val + "]";
            }
            return path;
        }

        /**
         * Login fields are enabled only for ftp URLs, and a blank path also disables Update.
         * Returns whether the URL is ftp.
         */
        private boolean setUserEnabled(String path)
        {
            if (path == null || path.trim().length() <= 0)
            {
                updateb.setEnabled(false);
                path = "";
            }

            boolean en = path.startsWith("ftp:");
            userTitle.setEnabled(en);
            userName.setEnabled(en);
            pwTitle.setEnabled(en);
            pwValue.setEnabled(en);
            return en;
        }

        private void setUserDetails(String path)
        {
            String user = "";
            String password = "";
            if (setUserEnabled(path))
            {
                int sq = path.lastIndexOf("[");
                if (sq > 0)
                {
                    user = path.substring(sq + 1);
                    if (user.endsWith("]")) user = user.substring(0, user.length() - 1);

                    int cm = user.indexOf(",");
                    if (cm >= 0)
                    {
                        password = user.substring(cm + 1);
                        user = user.substring(0, cm);
                    }
                }
            }
            userName.setText(user);
            pwValue.setText(password);
        }

    } // End Class ImportPane

    /**
     * Scrolling list of import definitions
     */
    private static class ImportList extends JScrollPane
    {
        /**
         * The listener is kept so updateList can register it on each replacement JList.
         */
        ListSelectionListener ears;

        private final ServerOptions owner;

        public ImportList(ServerOptions owner, Vector elements, ListSelectionListener l)
        {
            super(new JList(elements));
            this.owner = owner;
            ears = l;
            JList list = (JList) getViewport().getView();
            list.addListSelectionListener(l);
        }

        public int getSelectedIndex()
        {
            JList list = (JList) getViewport().getView();
            return list.getSelectedIndex();
        }

        public int getListSize()
        {
            JList list = (JList) getViewport().getView();
            ListModel model = list.getModel();
            return model.getSize();
        }

        public int getIndexOf(String ae)
        {
            JList list = (JList) getViewport().getView();
            ListModel model = list.getModel();
            int size = model.getSize();
            for (int i = 0; i < size; i++)
            {
                if (ae.equalsIgnoreCase(model.getElementAt(i).toString())) { return i; }
            }

            return -1;
        }

        /**
         * Replaces the list view with a new JList over idefs so changes to the definitions show
         * up.
         */
        public void updateList(Vector idefs)
        {
            JList list;

            list = new JList(idefs);
            if (ears != null) list.addListSelectionListener(ears);
            setViewportView(list);
        }

        /**
         * Selects the first element whose text matches the definition's toString, ignoring case,
         * and scrolls to it when found.
         */
        public void setSelectedValue(ImportDefinition idef)
        {
            JList list = (JList) getViewport().getView();
            int pos = getIndexOf(idef.toString());
            list.setSelectedIndex(pos);
            if (pos >= 0) list.ensureIndexIsVisible(pos);
        }
    } // End Class ImportList

    private static class SubstitutionPane extends JPanel implements ListSelectionListener, ActionListener
    {
        private JScrollPane scroll;
        private SubstitutionRuleTable table;
        private SubstitutionRuleTableModel model;
        private JButton change;
        private JButton add;
        private JButton remove;
        private Hdr props;
        private SubstitutionRuleEditor editor;

        private final ServerOptions owner;

        public SubstitutionPane(ServerOptions owner, Hdr serverProperties)
        {
            this.owner = owner;
            props = serverProperties;
            table = new SubstitutionRuleTable();
            table.getSelectionModel().addListSelectionListener(this);
            model = (SubstitutionRuleTableModel) table.getModel();
            scroll = new JScrollPane(table);
            add(scroll);
            setLayout(null);

            change = new JButton(NCaseUI.getTranslation("Change"));
            change.setActionCommand("change");
            change.addActionListener(this);
            add(change);

            add = new JButton(NCaseUI.getTranslation("Add"));
            add.setActionCommand("add");
            add.addActionListener(this);
            add(add);

            remove = new JButton(NCaseUI.getTranslation("Remove"));
            remove.setActionCommand("remove");
            remove.addActionListener(this);
            add(remove);

            // Rules are loaded from props once, when the pane is built.
            SubstitutionRule rules[] = getRules(props);
            table.addRules(rules);
            refreshButtons();
        }

        /**
         * Each key and value of the complete rule set becomes a SubstitutionRule through getRule,
         * in Hashtable order.
         */
        private SubstitutionRule[] getRules(Hdr props)
        {
            Hashtable ht = NCaseUI.getCompleteDicomRuleSet(props);
            Vector vec = new Vector();
            Enumeration enums = ht.keys();
            String class_id = null;
            String key = null;
            String value = null;

            while (enums.hasMoreElements())
            {
                class_id = (String) enums.nextElement();
                key = class_id;
                value = (String) ht.get(key);
                vec.add(SubstitutionRule.getRule(key, value));
            }

            return (SubstitutionRule[]) vec.toArray(new SubstitutionRule[vec.size()]);
        }

        /**
         * The table takes the left side, and the three buttons are stacked on the right at the
         * width of the widest.
         */
        public void doLayout()
        {
            Dimension size = getSize();
            Dimension bsize1 = change.getPreferredSize();
            Dimension bsize2 = add.getPreferredSize();
            Dimension bsize3 = remove.getPreferredSize();
            int width = Math.max(bsize2.width, Math.max(bsize3.width, bsize1.width));

            scroll.setBounds(20, 20, size.width - width - 40, size.height - 40);
            change.setBounds(size.width - width - 10, 20, width, bsize1.height);
            add.setBounds(size.width - width - 10, 20 + 10 + bsize1.height, width, bsize2.height);
            remove.setBounds(size.width - width - 10, 20 + 20 + bsize1.height + bsize2.height, width, bsize3.height);
        }

        /**
         * Remove needs at least one selected row; Change needs exactly one.
         */
        public void refreshButtons()
        {
            int[] ni = table.getSelectedRows();
            if (ni != null && ni.length > 0)
            {
                remove.setEnabled(true);
                if (ni.length == 1)
                    change.setEnabled(true);
                else
                    change.setEnabled(false);
            }
            else
            {
                remove.setEnabled(false);
                change.setEnabled(false);
            }
        }

        public void valueChanged(ListSelectionEvent evt)
        {
            refreshButtons();
        }

        /**
         * Removes every key of the current rule set from props before each remaining rule writes
         * itself, so deleted rules do not linger. The method is private but reachable from
         * ServerTabPane because both classes are nested in ServerOptions.
         */
        private void flush()
        {
            Enumeration enums = NCaseUI.getCompleteDicomRuleSet(props).keys();
            String key = null;

            while (enums.hasMoreElements())
            {
                key = (String) enums.nextElement();
                props.remove(key);
            }

            SubstitutionRule[] rules = new SubstitutionRule[model.getRowCount()];
            rules = (SubstitutionRule[]) model.toArray(rules);

            for (int i = 0; i < rules.length; i++)
            {
                rules[i].flushRule(props);
            }
        }

        public void actionPerformed(ActionEvent evt)
        {
            String comm = evt.getActionCommand();

            // The editor gets this pane as its listener and reports back with "save".
            if (comm.equals("change"))
            {
                int pos = table.getSelectedRow();
                SubstitutionRule sr = table.getRule(pos);

                String[] localNames = owner.getAllNodeNames(props, false, true, false);
                String[] remoteNames = owner.getAllNodeNames(props, true, false, false);
                editor = new SubstitutionRuleEditor(owner.parentDialog, this, sr, localNames, remoteNames);
                editor.setVisible(true);
            }
            else if (comm.equals("add"))
            {
                table.clearSelection();
                String[] localNames = owner.getAllNodeNames(props, false, true, false);
                String[] remoteNames = owner.getAllNodeNames(props, true, false, false);

                editor = new SubstitutionRuleEditor(owner.parentDialog, this, localNames, remoteNames);
                editor.setVisible(true);
            }
            else if (comm.equals("remove"))
            {
                int[] ni = table.getSelectedRows();
                if (null != ni)
                {
                    SubstitutionRule sr;
                    // Deletes from the last selected row backwards, so earlier indexes still point
                    // at the rules they named.
                    for (int i = ni.length - 1; i >= 0; i--)
                    {
                        sr = table.getRule(ni[i]);
                        table.deleteRule(sr);
                    }
                }
                flush();
            }
            else if (comm.equals("save"))
            {
                // On save, result 0 means the rule may be stored. A new rule that duplicates
                // nothing, or an edited rule that is unchanged or duplicates nothing, goes
                // straight through. A duplicate asks Replace or Cancel, and Replace deletes the
                // duplicate first. The new rule then takes the old rule's row, or is appended when
                // nothing was selected. Cancel returns with the editor still open.
                int pos = table.getSelectedRow();
                SubstitutionRule oldRule = model.getRule(pos);
                SubstitutionRule newRule = editor.getRule();
                String[] buttons =
                { "Replace", "Cancel" };
                int result = 1;

                // Can the rule be stored without clashing with another rule?
                if (null == oldRule)
                {
                    if (!model.contains(newRule)) result = 0;
                }
                else if (oldRule.equals(newRule) || !model.contains(newRule))
                {
                    result = 0;
                }

                // Another rule has the same details: prompt before replacing it
                if (result != 0)
                {
                    result = JOptionPane.showOptionDialog(null, NCaseUI.getTranslation("Another rule already exists with the same "
                            + "details."), "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons,
                            buttons[0]);

                    if (result != 0) return;

                    result = 0;
                    model.deleteRule(newRule);
                }

                if (result == 0)
                {
                    if (pos >= 0)
                    {
                        model.deleteRule(oldRule);
                        model.insertRule(pos, newRule);
                    }
                    else
                    {
                        table.addRule(newRule);
                    }
                }

                editor.setVisible(false);
                editor.dispose();
                editor = null;
                table.repaint();
                flush();
            }
        }
    } // end Class SubstitutionPane

    /**
     * Connection Status and Buttons which control the current connection.
     */
    private static class ServerConnection extends JPanel implements ActionListener, ItemListener, DocumentListener
    {
        private JLabel serverLabel;
        private JLabel portLabel;
        private JLabel serverAELabel;
        private JLabel localAELabel;
        private JComboBox server;
        private JTextField port;
        private JTextField serverAE;
        private JTextField localAE;
        private JTextField login;
        private JLabel loginLabel;
        private JLabel pwLabel;
        private JPasswordField pw;
        private StartButton sb;
        /**
         * Static, so one in-process DICOM server is shared by every ServerConnection, and stop or
         * restart act on it even from a newly built panel.
         */
        private static DICOMServer localServer;
        private PingButton pb;
        private ConnectButton cb;
        private ServerTabPane stp;

        private StatusArea status;
        /**
         * Host name used for sockets: "localhost" for the local server, the data source's host for
         * a named remote server, or otherwise the typed name.
         */
        private String currentServer;
        private boolean currentOverSSL;
        /**
         * Set only by a successful ping. The login controls, the connect button and the solid
         * connector lines depend on it.
         */
        private boolean isPinged;
        /**
         * Filled by loginOK and passed to setConnection by actionPerformed.
         */
        private Vector results;

        private final ServerOptions owner;

        public ServerConnection(ServerOptions owner)
        {
            this.owner = owner;
            currentServer = "Local Server";
            currentOverSSL = false;

            setLayout(null);
            setBackground(NCaseUI.getColor("PatientTree.backgroundColor", new Color(0xe8e8e8)));
            setForeground(Color.black);
            setBorder(BorderFactory.createLineBorder(Color.white));

            sb = new StartButton(owner);
            sb.setBounds(8, 14, 48, 48);
            sb.addActionListener(this);
            add(sb);
            serverLabel = new JLabel(NCaseUI.getTranslation("Server") + ":");
            serverLabel.setBounds(68, 8, 110, 20);
            add(serverLabel);
            portLabel = new JLabel(NCaseUI.getTranslation("Port") + ":");
            portLabel.setBounds(186, 8, 40, 20);
            add(portLabel);
            serverAELabel = new JLabel(NCaseUI.getTranslation("Server AE") + ":");
            serverAELabel.setBounds(234, 8, 75, 20);
            add(serverAELabel);
            localAELabel = new JLabel(NCaseUI.getTranslation("Local AE") + ":");
            localAELabel.setBounds(317, 8, 75, 20);
            add(localAELabel);

            // Both renderer and editor are ServerCellRenderer instances, which are JLabels rather
            // than text fields. So the document-listener branch below does not attach, and
            // isServerDocument returns false for every event.
            server = new JComboBox(listAllDicomServers());
            server.setRenderer(new ServerCellRenderer(owner));
            server.setEditor(new ServerCellRenderer(owner));
            server.setEditable(false);
            server.setBounds(68, 28, 110, 20);
            add(server);
            server.addItemListener(this);
            Component editor = server.getEditor().getEditorComponent();
            if (editor instanceof JTextField) ((JTextField) editor).getDocument().addDocumentListener(this);

            // The port defaults from this client's own DicomService.port setting.
            port = new JTextField(NCaseUI.getString("DicomService.port", "104"));
            port.getDocument().addDocumentListener(this);
            port.setBounds(186, 28, 40, 20);
            add(port);

            serverAE = new JTextField("PJ_SCP");
            serverAE.getDocument().addDocumentListener(this);
            serverAE.setBounds(234, 28, 75, 20);
            add(serverAE);

            localAE = new JTextField("PJ_ADMIN");
            localAE.getDocument().addDocumentListener(this);
            localAE.setBounds(317, 28, 75, 20);
            add(localAE);

            pb = new PingButton(owner);
            pb.setBounds(402, 12, 48, 48);
            pb.addActionListener(this);
            add(pb);

            loginLabel = new JLabel(NCaseUI.getTranslation("Account") + ":");
            loginLabel.setBounds(29, 80, 67, 20);
            loginLabel.setEnabled(false);
            add(loginLabel);
            login = new JTextField("admin");
            login.setBounds(80, 80, 100, 20);
            login.setEnabled(false);
            add(login);
            pwLabel = new JLabel(NCaseUI.getTranslation("Password") + ":");
            pwLabel.setBounds(16, 104, 80, 20);
            pwLabel.setEnabled(false);
            add(pwLabel);
            pw = new JPasswordField("changeme");
            pw.setBounds(80, 104, 100, 20);
            pw.setEnabled(false);
            add(pw);

            cb = new ConnectButton(owner);
            cb.setBounds(200, 76, 48, 48);
            cb.addActionListener(this);
            cb.setEnabled(false);
            add(cb);

            status = new StatusArea(owner);
            status.setBounds(270, 80, 200 - 16, 40);
            add(status);

            // Runs last because setServer uses the buttons and fields created above; stp is still
            // null here, so no tabs are reset.
            setServer("Local Server");
        }

        public void setServerConfigRenderer(ServerTabPane stp)
        {
            this.stp = stp;
        }

        /**
         * Paints the rounded frame behind the status area, then the children, then the connector
         * lines: solid lines from ping to login once pinged, grey dashes otherwise.
         */
        public void paint(Graphics g)
        {
            Dimension size = getSize();
            g.setColor(getBackground());
            g.fillRect(0, 0, size.width, size.height);
            g.setColor(Color.white);
            g.fillRoundRect(262, 76, 200, 48, 15, 15);
            g.setColor(Color.lightGray);
            g.fillRoundRect(262, 76, 200 - 1, 48 - 1, 15, 15);
            g.setColor(Color.white);
            g.fillRoundRect(263, 77, 200 - 2, 48 - 2, 15, 15);
            super.paintChildren(g);

            g.setColor(getForeground());
            g.setFont(getFont());
            g.drawString(":", 179, 44);
            if (serverAE.isVisible()) g.drawString("/", 227, 44);
            if (localAE.isVisible()) g.drawString("/", 311, 44);

            if (sb.isVisible()) g.drawLine(56, 38, 66, 38);

            if (localAE.isVisible())
                g.drawLine(394, 38, 402, 38);
            else
            {
                g.setColor(Color.lightGray);
                g.drawLine(228, 38, 402, 38);
            }

            if (isPinged)
            {
                g.drawLine(450, 38, 460, 38);
                g.drawLine(460, 38, 460, 64);
                g.drawLine(8, 64, 460, 64);
                g.drawLine(8, 64, 8, 101);
                g.drawLine(8, 101, 18, 101);
                g.drawLine(184, 101, 198, 101);
                g.drawLine(224, 124, 224, 134);
            }
            else
            {
                int i;
                g.setColor(Color.lightGray);
                g.drawLine(450, 38, 460, 38);
                g.drawLine(460, 38, 460, 48);
                g.drawLine(460, 58, 460, 64);
                g.drawLine(8, 64, 8, 74);
                g.drawLine(8, 84, 8, 94);
                g.drawLine(8, 101, 18, 101);
                g.drawLine(188, 101, 198, 101);
                g.drawLine(224, 124, 224, 134);
                // The dashed line splits the 452 pixels from x=8 to x=460 into 44 equal parts and
                // draws every other one, about 10.27 pixels per dash and per gap; a short piece
                // closes the end at 460.
                int dots = 22;
                double dotLen = (460.0 - 8.0) / (dots * 2.0);
                for (i = 0; i < dots; i++)
                    g.drawLine(8 + (int) (2.0 * i * dotLen), 64, 8 + (int) (2.0 * i * dotLen) + (int) dotLen, 64);
                g.drawLine(460 - 3, 64, 460, 64);
            }
        }

        public void sendUpdatedProps(Hdr serverProperties)
        {
            sendConfig(serverProperties);
        }

        /**
         * Every button first resets the tabs to placeholders, dropping unsent edits. Ping sets the
         * pinged state from its result, while start, restart and stop clear it. Connect loads the
         * tabs only when loginOK succeeds.
         */
        public void actionPerformed(ActionEvent evt)
        {
            String cmd = evt.getActionCommand();
            if (stp != null) stp.closeConnection();

            if ("ping".equals(cmd))
            {
                setPinged(pingsOK());
            }
            else if ("start".equals(cmd))
            { 
                startLocalServer();
            }
            else if ("restart".equals(cmd))
            { 
                setPinged(false);
                stopLocalServer();
                startLocalServer();
            }
            else if ("stop".equals(cmd))
            {
                setPinged(false);
                stopLocalServer();
            }
            else if ("connect".equals(cmd))
            {
                if (stp != null && loginOK()) stp.setConnection(results);
            }
        }

        /**
         * Called for both the deselected and the newly selected item, so setServer runs twice and
         * the later call, for the new item, wins.
         */
        public void itemStateChanged(ItemEvent e)
        {
            setServer(e.getItem().toString());
        }

        /**
         * Any edit to the port or AE fields after a ping invalidates it.
         */
        public void changedUpdate(DocumentEvent e)
        {
            validatePingedServer(isServerDocument(e.getDocument()));
        }

        public void insertUpdate(DocumentEvent e)
        {
            validatePingedServer(isServerDocument(e.getDocument()));
        }

        public void removeUpdate(DocumentEvent e)
        {
            validatePingedServer(isServerDocument(e.getDocument()));
        }

        private boolean isServerDocument(Document doc)
        {
            try
            {
                Document sd = ((JTextField) server.getEditor().getEditorComponent()).getDocument();
                return (doc == sd);
            }
            catch (Exception e)
            {
            }
            return false;
        }

        /**
         * Appends progress and repaints the status area at once, because the blocking socket work
         * that follows runs on the calling thread. Opens an SSL or plain socket, associates using
         * the shown AEs and abstract syntax, sends a ping and reads the reply, then releases and
         * closes. A true return from associate is treated as refusal; any exception after
         * connecting reports "Association Failed".
         */
        private boolean pingsOK()
        {
            Socket s = null;
            Dimension size;
            DicomServiceManager dsm = null;
            status.text.append("Ping " + currentServer + "\n");
            status.text.append("On port " + port.getText() + "....\n");
            size = status.getSize();
            status.paintImmediately(0, 0, size.width, size.height);
            try
            {
                if (currentOverSSL)
                    s = SSLSocketMaker.createSocket(currentServer, Integer.parseInt(port.getText()));
                else
                    s = new Socket(currentServer, Integer.parseInt(port.getText()));
            }
            catch (Exception e)
            {
                status.text.append("==>Connect Failed\n");
                return false;
            }
            try
            {
                dsm = new DicomServiceManager(s, false);
                DicomPDU dpdu = new DicomPDU(1, localAE.getText(), serverAE.getText());
                dpdu.setDigestMode(true);
                dpdu.setAbstractSyntax("1.2.840.10008.1.1");
                if (dsm.associate(dpdu))
                {
                    status.text.append("==>Association Refused\n");
                    try
                    {
                        dsm.close();
                        s = null;
                    }
                    catch (Exception e)
                    {
                    }
                    return false;
                }
                dsm.ping();
                dsm.readServiceObject();
                dsm.release();
                try
                {
                    dsm.close();
                }
                catch (Exception e)
                {
                }
                s = null;
                dsm = null;
            }
            catch (Exception e)
            {
                status.text.append("==>Association Failed\n");
                try
                {
                    dsm.close();
                    s = null;
                }
                catch (Exception ex)
                {
                }
                return false;
            }
            status.text.append("==>OK\n");
            return true;
        }

        /**
         * Uses the same connection steps as pingsOK with the other abstract syntax, then checks
         * the provider string the server reports.
         */
        private boolean loginOK()
        {
            Socket s = null;
            Dimension size;
            DicomServiceManager dsm = null;
            status.text.append("Login " + currentServer + "\n");
            status.text.append("On port " + port.getText() + "....\n");
            size = status.getSize();
            status.paintImmediately(0, 0, size.width, size.height);
            results = null;
            try
            {
                if (currentOverSSL)
                    s = SSLSocketMaker.createSocket(currentServer, Integer.parseInt(port.getText()));
                else
                    s = new Socket(currentServer, Integer.parseInt(port.getText()));
            }
            catch (Exception e)
            {
                status.text.append("==>Connect Failed\n");
                return false;
            }

            try
            {
                dsm = new DicomServiceManager(s, false);
                DicomPDU dpdu = new DicomPDU(1, localAE.getText(), serverAE.getText());
                dpdu.setDigestMode(true);
                dpdu.setAbstractSyntax("1.2.826.0.1.3680043.2.526.5.1.4.1");
                if (dsm.associate(dpdu))
                {
                    status.text.append("==>Association Refused\n");
                    try
                    {
                        dsm.close();
                        s = null;
                    }
                    catch (Exception e)
                    {
                    }
                    return false;
                }
                String sp = dsm.getServiceProvider();
                status.text.append("==>Associated:" + sp + "\n");
                // The provider must start with "DEX" followed by a number of at least 422.
                // "DEX430" passes. "DEX410" is reported as unsupported and returns true with an
                // empty result list, so setConnection finds no configuration and the tabs stay
                // placeholders. A non-numeric suffix throws into the catch.
                if (!sp.startsWith("DEX") || Integer.parseInt(sp.substring(3)) < 422)
                {
                    status.text.append("==>Admin Unsupported\n");
                    results = new Vector();
                    dsm.release();
                    return true;
                }
                status.text.append("Reading Server Config...\n");
                // Sends the login and password with the configuration query; the reply read next
                // is what setConnection searches.
                dsm.queryConfig(login.getText(), pw.getPassword());
                results = dsm.readServiceObject();
                dsm.release();
                try
                {
                    dsm.close();
                }
                catch (Exception e)
                {
                }
                s = null;
                dsm = null;
            }
            catch (Exception e)
            {
                status.text.append("==>Association Failed\n");
                try
                {
                    dsm.close();
                    s = null;
                }
                catch (Exception ex)
                {
                }
                return false;
            }
            status.text.append("==>OK\n");
            return true;
        }

        /**
         * Uses the same steps again, but the provider number must be at least 430 to accept a
         * configuration, so a server at 425 can be logged into and read but not reconfigured.
         * Failures are only appended to the status text, and sendUpdatedProps ignores the return
         * value.
         */
        private boolean sendConfig(Hdr serverProperties)
        {
            Socket s = null;
            DicomServiceManager dsm = null;
            results = new Vector();
            status.text.append("Update Server...\n");

            try
            {
                if (currentOverSSL)
                    s = SSLSocketMaker.createSocket(currentServer, Integer.parseInt(port.getText()));
                else
                    s = new Socket(currentServer, Integer.parseInt(port.getText()));
            }
            catch (Exception e)
            {
                status.text.append("==>Connect Failed\n");
                return false;
            }

            try
            {
                dsm = new DicomServiceManager(s, false);
                DicomPDU dpdu = new DicomPDU(1, localAE.getText(), serverAE.getText());
                dpdu.setDigestMode(true);
                dpdu.setAbstractSyntax("1.2.826.0.1.3680043.2.526.5.1.4.1");
                if (dsm.associate(dpdu))
                {
                    status.text.append("==>Association Refused\n");
                    try
                    {
                        dsm.close();
                        s = null;
                    }
                    catch (Exception e)
                    {
                    }
                    return false;
                }
                String sp = dsm.getServiceProvider();
                status.text.append("==>Associated:" + sp + "\n");
                if (!sp.startsWith("DEX") || Integer.parseInt(sp.substring(3)) < 430)
                {
                    status.text.append("==>REConfig Unsupported\n");
                    dsm.release();
                    try
                    {
                        dsm.close();
                        s = null;
                    }
                    catch (Exception e)
                    {
                    }
                    return false;
                }
                status.text.append("==>Sending Server Config\n");
                dsm.sendConfig(login.getText(), pw.getPassword(), serverProperties);
                dsm.readServiceObject();
                dsm.release();
                try
                {
                    dsm.close();
                }
                catch (Exception e)
                {
                }
                s = null;
                dsm = null;
            }
            catch (Exception e)
            {
                status.text.append("==>Association Failed\n");
                try
                {
                    dsm.close();
                    s = null;
                }
                catch (Exception ex)
                {
                }
                return false;
            }
            status.text.append("==>Server Reconfigured\n");
            return true;
        }

        /**
         * The login fields and the connect button follow the pinged state.
         */
        private void setPinged(boolean ping)
        {
            isPinged = ping;
            cb.setEnabled(isPinged);
            pw.setEnabled(isPinged);
            pwLabel.setEnabled(isPinged);
            login.setEnabled(isPinged);
            loginLabel.setEnabled(isPinged);
            repaint();
        }

        /**
         * A changed server-name document switches server. Otherwise any edit after a ping resets
         * the tabs and clears the pinged state.
         */
        private void validatePingedServer(boolean selectionChanged)
        {
            if (selectionChanged)
            {
                String selected = server.getEditor().getItem().toString();
                if (!selected.equals(currentServer))
                {
                    setServer(selected);
                    return;
                }
            }
            if (!isPinged) return;

            if (stp != null) stp.closeConnection();

            setPinged(false);
        }

        /**
         * Counts DICOM data sources first to size the array, then fills it after the leading
         * "Local Server" entry. Types "dicom" and "dicom_s" both qualify, ignoring case.
         */
        private String[] listAllDicomServers()
        {
            Vector dataSources = NCaseUI.getDataSources();
            String type = null;
            String retArray[] = null;
            int idx = 0;
            int cnt = 0;

            // Count the DICOM servers
            for (int i = 0; i < dataSources.size(); i++)
            {
                type = ((DataSource) dataSources.elementAt(i)).type;
                if ("dicom".equalsIgnoreCase(type) || "dicom_s".equalsIgnoreCase(type)) cnt++;
            }

            retArray = new String[cnt + 1];
            retArray[idx++] = "Local Server"; // Include Local as Default Option

            for (int i = 0; i < dataSources.size(); i++)
            {
                type = ((DataSource) dataSources.elementAt(i)).type;
                if ("dicom".equalsIgnoreCase(type) || "dicom_s".equalsIgnoreCase(type)) retArray[idx++] = ((DataSource) dataSources
                        .elementAt(i)).name;
            }

            return retArray;
        }

        /**
         * Resets the tabs and the ping, then configures the strip for the chosen server.
         */
        private void setServer(String newServer)
        {
            boolean loadedFromDS = false;

            if (stp != null) stp.closeConnection();
            setPinged(false);

            currentServer = newServer;

            if (!"Local Server".equals(newServer))
            {
                // Remote servers cannot be started or stopped from here, so the start button is
                // disabled.
                Thumbnail si = new Thumbnail(NCaseUI.getIcon("stop.gif"));
                si.setEnabled(false);
                si.setPreferredSize(new Dimension(32, 32));
                sb.setDisabledIcon(si);
                sb.setEnabled(false);
                sb.setToolTipText(NCaseUI.getTranslation("Stop Service"));

                Vector dataSources = NCaseUI.getDataSources();
                currentOverSSL = false;

                // Looks up the chosen name among DICOM data sources. The source's query string,
                // parsed by DicomURL, replaces the name with the real host and fills the port and
                // AEs. An SSL source is marked secure in both the renderer and the editor. A parse
                // failure leaves loadedFromDS false and falls through to the defaults below.
                for (int i = 0; i < dataSources.size(); i++)
                {
                    DataSource ds = (DataSource) dataSources.elementAt(i);
                    if (!("dicom".equalsIgnoreCase(ds.type) || "dicom_s".equalsIgnoreCase(ds.type))) continue;

                    if (currentServer.equals(ds.name))
                    {
                        try
                        {
                            DicomURL url = new DicomURL(ds.queryString);
                            currentServer = url.getServer();
                            currentOverSSL = url.isOverSSL();
                            if (currentOverSSL)
                            {
                                ((ServerCellRenderer) server.getRenderer()).isSecure(newServer);
                                ((ServerCellRenderer) server.getEditor()).isSecure(newServer);
                                server.repaint();
                            }
                            port.setText("" + url.getPort());
                            serverAE.setText(url.getCalledAE());
                            localAE.setText(url.getCallingAE());
                            loadedFromDS = true;
                        }
                        catch (Exception e)
                        {
                        }

                        break;
                    }
                }

                // Without a data source, the typed name is used directly as the host, and blank
                // fields get 104, "AET" and "PJ_SCU". An empty name disables ping and hides the AE
                // fields.
                if (!loadedFromDS)
                {
                    if (currentServer.length() < 1)
                    {
                        pb.setEnabled(false);
                        setAEsVisible(false);
                        return;
                    }
                    if (port.getText().length() < 1) port.setText("104");
                    if (serverAE.getText().length() < 1) serverAE.setText("AET");
                    if (localAE.getText().length() < 1) localAE.setText("PJ_SCU");
                }

                setAEsVisible(true);
            }
            else
            // "Local Server"
            {
                currentServer = "localhost";
                // Uses the ports NCaseUI.listServices returns. With none, the strip switches to
                // start mode; with several, the first is used and the choice is traced.
                int[] listenPorts = NCaseUI.listServices();

                if (listenPorts.length == 0)
                {
                    setNoLocalServer();
                    return;
                }

                if (listenPorts.length > 1) NCaseUI.trace("ServerOptions", "setServer found " + listenPorts.length
                        + " Servers - default to Server[0]", 3);

                port.setText("" + listenPorts[0]);
                serverAE.setText(NCaseUI.getString("dicomcache.ae", "PJ_SCP"));
                localAE.setText("PJ_ADMIN");
                setAEsVisible(true);

                // A running local server turns the start button into a stop button.
                sb.setEnabled(true);
                Thumbnail si = new Thumbnail(NCaseUI.getIcon("stop.gif"));

                Dimension iconSize = new Dimension(32, 32);

                si.setPreferredSize(iconSize);
                sb.setIcon(si);
                si = new Thumbnail(NCaseUI.getIcon("stopro.gif"));
                si.setPreferredSize(iconSize);
                sb.setRolloverIcon(si);
                sb.setActionCommand("stop");
                sb.setToolTipText(NCaseUI.getTranslation("Stop Service"));
            }
            pb.setEnabled(true);
        }

        /**
         * The local server is the server's own DICOM listener run in this process, on
         * DicomService.port as the server's start has it.
         */
        private void startLocalServer()
        {
            // The port comes from this client's DicomService.port, 104 by default. The server is
            // registered with NCaseUI under that port before setServer refreshes the strip from
            // listServices.
            int p = NCaseUI.getInteger("DicomService.port", 104);
            localServer = new DICOMServer(p, true);
            localServer.start();
            NCaseUI.addService(p, localServer);
            setServer("Local Server");
        }

        /**
         * Does nothing when this class holds no started server. Otherwise it disposes of the
         * server, unregisters the port read now from DicomService.port and refreshes the strip.
         */
        private void stopLocalServer()
        {
            if (localServer == null) return;
            localServer.dispose();
            localServer = null;
            NCaseUI.removeService(NCaseUI.getInteger("DicomService.port", 104));
            setServer("Local Server");
        }

        /**
         * With no local service, ping is disabled, the button offers Start and the AE fields are
         * hidden.
         */
        private void setNoLocalServer()
        {
            pb.setEnabled(false);
            sb.setEnabled(true); // can start a local service!

            Dimension iconSize = new Dimension(32, 32);
            Thumbnail si = new Thumbnail(NCaseUI.getIcon("start.gif"));
            si.setPreferredSize(iconSize);
            sb.setIcon(si);
            si = new Thumbnail(NCaseUI.getIcon("startro.gif"));
            si.setPreferredSize(iconSize);
            sb.setRolloverIcon(si);
            sb.setActionCommand("start");
            sb.setToolTipText(NCaseUI.getTranslation("Start Service"));
            setAEsVisible(false);
        }

        private void setAEsVisible(boolean visible)
        {
            serverAELabel.setVisible(visible);
            localAELabel.setVisible(visible);
            serverAE.setVisible(visible);
            localAE.setVisible(visible);
        }

    }

    /**
     * The "start/stop service" button.
     */
    private static class StartButton extends JButton
    {
        private final ServerOptions owner;

        /**
         * Starts in "start" mode; setServer and setNoLocalServer later switch its icons and
         * command between start and stop.
         */
        public StartButton(ServerOptions owner)
        {
            this.owner = owner;
            Dimension iconSize = new Dimension(32, 32);
            Thumbnail si = new Thumbnail(NCaseUI.getIcon("start.gif"));
            si.setPreferredSize(iconSize);
            setIcon(si);
            si = new Thumbnail(NCaseUI.getIcon("startro.gif"));
            si.setPreferredSize(iconSize);
            setRolloverIcon(si);
            setRolloverEnabled(true);
            setBorder(null);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);

            setActionCommand("start");
            setToolTipText(NCaseUI.getTranslation("Start Service"));
        }
    }

    /**
     * The "connect" button.
     */
    private static class ConnectButton extends JButton
    {
        private final ServerOptions owner;

        /**
         * Sends "connect", which ServerConnection answers with loginOK and setConnection; the
         * strip enables it only after a successful ping.
         */
        public ConnectButton(ServerOptions owner)
        {
            this.owner = owner;
            Dimension iconSize = new Dimension(32, 32);
            Thumbnail si = new Thumbnail(NCaseUI.getIcon("logon.gif"));
            si.setPreferredSize(iconSize);
            setIcon(si);
            si = new Thumbnail(NCaseUI.getIcon("logonro.gif"));
            si.setPreferredSize(iconSize);
            setRolloverIcon(si);
            setRolloverEnabled(true);
            setBorder(null);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);

            setActionCommand("connect");
            setToolTipText(NCaseUI.getTranslation("Login"));
        }
    }

    /**
     * The "ping" button.
     */
    private static class PingButton extends JButton
    {
        private final ServerOptions owner;

        /**
         * A greyed copy of the ping icon is shown while disabled, as when no server name or local
         * service is available.
         */
        public PingButton(ServerOptions owner)
        {
            this.owner = owner;
            Dimension iconSize = new Dimension(32, 32);
            Thumbnail si = new Thumbnail(NCaseUI.getIcon("ping.gif"));
            si.setPreferredSize(iconSize);
            setIcon(si);
            si = new Thumbnail(NCaseUI.getIcon("ping.gif"));
            si.setEnabled(false);
            si.setPreferredSize(iconSize);
            setDisabledIcon(si);
            si = new Thumbnail(NCaseUI.getIcon("pingro.gif"));
            si.setPreferredSize(iconSize);
            setRolloverIcon(si);
            setRolloverEnabled(true);
            setBorder(null);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);

            setActionCommand("ping");
            setToolTipText(NCaseUI.getTranslation("DICOM Ping"));
        }
    }
}
