/*
 * Provides the query screen: a panel that lays out a data-source chooser, a field panel, a date
 * panel and a saved-filter command bar, and turns their contents into a filter table. On submit, a
 * background thread builds a tree of PatientRootNode entries, one for each enabled source, hands
 * it to a QueryResultsStep and schedules each query. Sources come from three places: external
 * models registered through addQuery, the configured sources listed by the chooser, and the
 * built-in sent log, reports log and local database. submitQueries snapshots the filter and source
 * selection before the thread starts, and isModified compares the current state with that snapshot
 * once a run has finished. Saved filters live in NCaseUI properties under filter[name] keys, and a
 * non-modal dialog holds a second QueryStep whose search copies its filter back into the step that
 * opened it.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ncase.swing.ButtonBar;
import ncase.swing.DatePanel;
import ncase.swing.SplitTabPane;
import ncase.tree.PatientRootNode;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.Thumbnail;
import ncase.util.DataSource;
import ncase.util.DicomDict;
import ncase.util.FieldChangeListener;
import ncase.util.FilterGenerator;
import ncase.util.FilterSpec;
import ncase.util.Hdr;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.QueryChangeListener;
import ncase.util.QueryException;

/**
 * Implements Runnable so that run can execute on the loader thread, FieldChangeListener to follow
 * the date field, and ActionListener for the go, search and filter commands from its own panels
 * and from the dialog's inner step.
 */
public class QueryStep extends JPanel
    implements Runnable, FieldChangeListener, LocaleListener, FilterGenerator, ActionListener, MouseMotionListener
{
    private FieldPanel fieldPanel;
    private DatePanel datePanel;
    private DataSourceOrganiser dataSourcePanel;
    private CommandPanel commandPanel;
    /**
     * Chooses whether the command bar sits above the other panels or along the bottom; only
     * doLayout reads it.
     */
    private boolean commandAtTop = true;
    
    /**
     * Group name under which the command bar's three buttons are added.
     */
    private static final String QUERY_GROUP = "query";
    /**
     * Filter, source list and enabled external-source names captured by submitQueries and run;
     * isModified compares the current state with these.
     */
    private Hashtable lastParameters;
    private Vector lastDataSources;
    private Vector lastExternalDataSources;
    
    /**
     * Set as a side effect of getFilterDescription when the patient-id value holds several ids
     * joined by "||". run resets it before describing the filter, then gives each source its own
     * id from it.
     */
    private String pidfilter = null;
    
    /**
     * One entry for each element of lastDataSources, at the same index; unselected or unusable
     * sources leave null there.
     */
    private QueryListModel[] queries;
    /**
     * Kept index-aligned with externalSources: addQuery and both removeQuery variants add or
     * remove at the same position in each.
     */
    private Vector externalModels = new Vector();
    private Vector externalSources = new Vector();
    /**
     * Record what the last run actually showed; isModified compares them with the chooser's
     * current state, and run writes them back to local properties.
     */
    private boolean sentLogVisible= false;
    private boolean reportLogVisible= false;
    private boolean dbVisible= false;
    private QueryListModel sentlog;
    private QueryListModel reportlog;
    private boolean localDBEnabled= true;
    private LocalDataBase db;
    
    private QueryResultsStep resultListener;
    private QueryChangeListener queryListener;
    
    /**
     * Background thread running run; it is non-null while a run is active, so submitQueries starts
     * at most one at a time.
     */
    private Thread loader= null;
    
    /**
     * Created on the first call to getUserQuery and reused afterwards.
     */
    private QueryStepDialog queryStepDialog= null;
    /**
     * Becomes true at the end of the first completed run; until then isModified reports no change.
     */
    private boolean queriesStarted= false;
    
    public QueryStep()
    {
        this(true);
    }
    
    /**
     * mailEnabled goes to the data-source chooser and later to the dialog. The layout is null, so
     * the children are placed only by doLayout.
     */
    public QueryStep(boolean mailEnabled) {
        super();
        
        setLayout(null);
        setBackground(NCaseUI.getColor("Query.backgroundColor", new Color(0xa5b5f3)));
        
        dataSourcePanel= new DataSourceOrganiser(mailEnabled);
        // Every panel reports mouse movement here, so moving over any part of the step reaches
        // mouseMoved.
        dataSourcePanel.addMouseMotionListener(this);
        add(dataSourcePanel);
        
        fieldPanel= new FieldPanel();
        fieldPanel.addGoListener(this);
        fieldPanel.addMouseMotionListener(this);
        add(fieldPanel);
        
        datePanel= new DatePanel();
        datePanel.addMouseMotionListener(this);
        add(datePanel);
        
        commandPanel= new CommandPanel(this, this);
        // The command bar is hidden when Query.canBeSaved is false, and doLayout then gives its
        // height to the other panels.
        commandPanel.setVisible(NCaseUI.getBoolean("Query.canBeSaved", true));
        commandPanel.addMouseMotionListener(this);
        add(commandPanel);
        
        // A date already typed into the field panel overrides the date panel, so the date panel
        // starts disabled; fieldChange keeps the two in step afterwards.
        if (fieldPanel.getValue("[0x0008][0x0020]").length() > 0)
            datePanel.setEnabled(false);
        fieldPanel.addFieldChangeListener("[0x0008][0x0020]", this);
        
        // The local database model is always created, but it is offered as a source only when
        // DicomCache.show allows. Its initial check state comes from DicomCache.visible, which run
        // writes back.
        db= new LocalDataBase();
        db.setName("Local Database");
        if (localDBEnabled && NCaseUI.getBoolean("DicomCache.show", true)) {
            dataSourcePanel.addSystemDataSource("Local DataBase", "Local Dicom Server Archive", NCaseUI.getBoolean("DicomCache.visible", true));
        }
        // Saved column preferences for the local database, applied only when the property exists.
        String cols= NCaseUI.getString("fields[local database][2]");  
        if (cols != null)
            db.setFieldPreferences(cols);
        
        showDataSources(NCaseUI.getBoolean("Query.showSources", true));
        
        addMouseMotionListener(this);
    }
    
    /**
     * Sets NCaseUI.notDead on every mouse movement over the step or one of its panels.
     */
    public void mouseMoved(MouseEvent me) {
        NCaseUI.notDead= true;
    }
    
    public void mouseDragged(MouseEvent e) {};
    
    public String[] getSelection()
    {
        return dataSourcePanel.getSelection();
    }
    
    /**
     * Joins the selected source names as bracketed items: for example, sources A and B give
     * "[A][B]". With no selection the result is empty. setFilter(String, String) parses this form
     * back.
     */
    public String getSingleLineConnectionsList() {
        String out= "";
        
        String[] sources= getSelection();
        if (sources == null)
            return out;
        
        for (int i= 0; i < sources.length; i++) {
            out= out + "[" + sources[i] + "]";
        }
        
        return out;
    }
    
    public void setSelection(String[] sources)
    {
        dataSourcePanel.setSelection(sources);
    }
    
    public void selectAllSources() {
        dataSourcePanel.selectAll();
    }
    
    public void deselectAllSources() {
        dataSourcePanel.setSelection(null);
    }
    
    /**
     * Stores the flag that run checks before adding the local database node; this call also hides
     * the chooser entry.
     */
    public void enableLocalDB(boolean what)
    {
        localDBEnabled= what;
        dataSourcePanel.setSourceVisible("Local DataBase", false);
    }
    
    public void showDataSources(boolean what)
    {
        dataSourcePanel.setVisible(what);
    }
    
    /**
     * Places the panels by hand with a 5-pixel margin. Example for a 600x400 step, a 30-high
     * command bar at the top and a date panel preferring 100: the bar gets (5,5,590,30) and allBut
     * is 35. The chooser gets (600-15)/3 = 195 width at (5,40,195,355). The field and date panels
     * share x 205 and width 390; the date panel keeps its 100, and the field panel gets
     * 400-(35+100+15) = 250, so they sit at y 40 and y 295.
     */
    public void doLayout()
    {
        Dimension us= getSize();
        
        int lefty= 5;
        int allBut= 0;
        int tabWid, dpLeft, dpWide;
        int dwLoc= 0;
        
        if (commandPanel.isVisible()) {
            Dimension prefSize= commandPanel.getPreferredSize();
            allBut= lefty + prefSize.height;
            
            // With the bar at the bottom, dwLoc stays 0, so the other panels start at the top
            // margin but still lose the bar's height.
            if (commandAtTop) {
                commandPanel.setBounds(lefty, lefty, us.width-2*lefty, prefSize.height);
                dwLoc= allBut;
            }
            else {
                commandPanel.setBounds(lefty, us.height - (lefty + prefSize.height), us.width-2*lefty, prefSize.height);
            }
        }
        
        if (dataSourcePanel.isVisible()) {
            tabWid= (us.width-3*lefty)/3;
            
            dataSourcePanel.setBounds(lefty, dwLoc+lefty, tabWid, us.height-(2*lefty+allBut));
            
            dpWide= us.width-(tabWid+3*lefty);
            dpLeft= tabWid+2*lefty;
        }
        else {
            dpWide= us.width-2*lefty;
            dpLeft= lefty;
        }
        
        Dimension dd= datePanel.getPreferredSize();
        // The date panel takes its preferred height unless the space left is smaller.
        int datePanelHi= us.height-(3*lefty/2+allBut);
        if (datePanelHi > dd.height) datePanelHi= dd.height;
        
        int dpHi= us.height-(allBut+(datePanelHi+3*lefty));
        fieldPanel.setBounds(dpLeft, dwLoc+lefty, dpWide, dpHi);
        
        datePanel.setBounds(dpLeft, dwLoc+2*lefty+dpHi, dpWide, datePanelHi);
    }
    
    public void addQueryParameter(String attribute, String value, String name)
    {
        fieldPanel.addQuery(attribute, value, name);
    }
    
    public void addQueryParameter(String attribute, String value)
    {
        fieldPanel.addQuery(attribute, value);
    }
    
    /**
     * Registers an external model with its source, keeping both at the same index in the two
     * vectors. A null description shows as "Unknown", and the source's selected flag becomes its
     * initial check state in the chooser.
     */
    public void addQuery(DataSource source, QueryListModel server)
    {
        externalSources.addElement(source);
        externalModels.addElement(server);
        String desc= "Unknown";
        if (source.description != null)
            desc= source.description;
        
        dataSourcePanel.addSystemDataSource(source.name, desc, source.selected);
    }
    
    public void removeQuery(DataSource from)
    {
        removeQuery(from.name);
    }
    
    /**
     * Removes only the first source with this name from both vectors, then removes the chooser
     * entry even if no source matched.
     */
    public void removeQuery(String fromname)
    {
        for (int i= 0; i < externalSources.size(); i++) {
            DataSource ds= (DataSource)externalSources.elementAt(i);
            if (ds.name.equals(fromname)) {
                externalSources.removeElementAt(i);
                externalModels.removeElementAt(i);
                break;
            }
        }
        
        dataSourcePanel.removeSystemDataSource(fromname);
    }
    
    /**
     * Re-schedules each configured query that is this very model or whose last query equals this
     * model's; models held only in externalModels are not re-scheduled here. A failure is traced
     * at level 3 and the loop goes on.
     */
    public void refreshQuery(QueryListModel server)
    {
        if (queries == null)
            return;

        for (int i= 0; i < queries.length; i++) {
            // The entries of queries that were skipped are null and are passed over.
            if (queries[i] != null && (queries[i] == server || queries[i].getLastQuery().equals(server.getLastQuery()))) {
                try {
                    queries[i].scheduleQuery();
                } catch (Exception e) {
                    NCaseUI.trace("QueryStep", "refreshQuery failed: "+e, 3);
                }
            }
        }
    }
    
    /**
     * Matches by identity rather than by name, and removes the chooser entry only when a model
     * matched.
     */
    public void removeQuery(QueryListModel server)
    {
        for (int i= 0; i < externalModels.size(); i++) {
            QueryListModel model= (QueryListModel)externalModels.elementAt(i);
            DataSource ds= (DataSource)externalSources.elementAt(i);
            if (model == server) {
                dataSourcePanel.removeSystemDataSource(ds.name);
                externalSources.removeElementAt(i);
                externalModels.removeElementAt(i);
                break;
            }
        }
    }
    
    /**
     * Reports whether anything changed since the last run. It checks, in order: the chooser's
     * source list, the enabled state of the three built-in sources, the enabled external sources,
     * and finally the filter table. It returns false until the first run ends.
     */
    public boolean isModified()
    {
        if (! queriesStarted)
            return false;
        
        if (! dataSourcePanel.getDataSources().equals(lastDataSources))
            return true;
        
        if (sentLogVisible != dataSourcePanel.isDataSourceEnabled("Sent Log", false))
            return true;
        
        if (reportLogVisible != dataSourcePanel.isDataSourceEnabled("Reports", false))
            return true;
        
        if (dbVisible != dataSourcePanel.isDataSourceEnabled("Local DataBase", false))
            return true;
        
        if (externalDataSourceChange())
            return true;
        
        Hashtable params= getFilter();
        // Values are compared as Strings; a null or non-String value throws, and any exception
        // counts as a change.
        if (lastParameters.size() !=  params.size())
            return true;
        
        try {
            Enumeration e1= params.keys();
            String key;
            while (e1.hasMoreElements()) {
                key= (String)e1.nextElement();
                if (! ((String)params.get(key)).equals(lastParameters.get(key)))
                    return true;
            }
            return false;
        }
        catch (Exception e) {
            return true;
        }
    }
    
    /**
     * Counts the selected sources; a null selection gives 0 through the caught exception.
     */
    public int getNumDefinedQueries()
    {
        int result= 0;
        try {
            result= dataSourcePanel.getSelection().length;
        }
        catch (Exception e) {}
        
        return result;
    }
    
    public void setResultListener(QueryResultsStep step)
    {
        resultListener= step;
    }
    
    /**
     * Snapshots the filter and sources before starting the thread, so edits made while it runs are
     * compared against this state. When a run is already active, no second thread starts and the
     * query-change listener is not called.
     */
    public void submitQueries(QueryResultsStep step)
    {
        resultListener= step;
        
        lastParameters= getFilter();
        
        lastDataSources= dataSourcePanel.getDataSources();
        
        lastExternalDataSources= getExternalSources();
        
        boolean callListener= false;
        // Checked and set under the step's lock so that two quick submits cannot both start a
        // thread; run clears loader when it ends.
        synchronized(this) {
            if (loader == null) {
                callListener= true;
                loader= new Thread(this);
                loader.start();
            }
        }
        
        if (callListener && queryListener != null) try {
            queryListener.queryChanged(this);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public Hashtable getFilter() {
        return getFilter(false);
    }
    
    /**
     * Takes the field panel's parameters. When the date field is missing, blank or the text
     * "null", it fills that entry from the date panel, passing humanParse on to it. A date typed
     * in the field therefore wins over the date panel.
     */
    public Hashtable getFilter(boolean humanParse) {
        Hashtable result= fieldPanel.getParameters();
        
        String pv= (String)result.get("[0x0008][0x0020]");
        if (pv == null || "null".equals(pv) || pv.trim().length() < 1) {
            String dp= datePanel.getParameter(humanParse);
            result.put("[0x0008][0x0020]", dp);
        }
        
        return result;
    }
    
    /**
     * Writes the filter, with humanParse set, as the text produced by a Hdr built from it.
     * savefilter stores this text as a filter's props, and setFilter(String, String) loads it.
     */
    public String getSingleLinePropsList()
    {
        Hdr props= new Hdr(getFilter(true));
        return props.toLinesString();
    }

    public void setFilter(Hashtable map) {
        setFilter(map, true);
    }
    
    /**
     * Replaces every field with the map's entries; the date key gets an empty field and its value
     * goes to the date panel. With keepAsDefault, the map itself becomes the baseline for
     * isModified. Otherwise the baseline is an empty table, so any non-empty filter later counts
     * as changed.
     */
    public void setFilter(Hashtable map, boolean keepAsDefault) {
        fieldPanel.clearAllFields();
        
        String k;
        String v;
        
        Enumeration e= map.keys();
        while (e.hasMoreElements()) {
            k= (String)e.nextElement();
            v= (String)map.get(k);
            
            if ("[0x0008][0x0020]".equals(k)) {
                fieldPanel.addQuery(k, "");
                datePanel.setParameter(v);
            }
            else {
                fieldPanel.addQuery(k, v);
            }
        }
        
        if (keepAsDefault)
            lastParameters= map;
        else
            lastParameters= new Hashtable();
        
        fieldPanel.doLayout();
        fieldPanel.repaint();
    }
    
    /**
     * Parses the "[A][B]" form from getSingleLineConnectionsList: splitting on ']' gives "[A" and
     * "[B", and dropping each first character gives the names. The props text is loaded into a Hdr
     * and applied with setFilter(map), so it also becomes the isModified baseline.
     */
    public void setFilter(String connections, String props) {
        StringTokenizer st= new StringTokenizer(connections, "]");
        
        String[] conns= new String[st.countTokens()];
        for (int i= 0; i < conns.length; i++) {
            conns[i]= st.nextToken().substring(1);
        }
        
        setSelection(conns);
        
        Hdr propsHdr= new Hdr();
        propsHdr.loadFromText(props);
        
        setFilter(propsHdr);
        
        return;
    }
    
    public void excludeFilterOptions(String[] names) {
        int i= 0;
        
        // runs until the end of the array raises an exception
        try {
            while (true) {
                // A null array, or an exception from the field panel, also ends the loop at that
                // point.
                fieldPanel.excludeFilterElement(names[i++], true);
            }
        }
        catch (Exception e) {
            return;
        }
    }
    
    private boolean mailAccountDefined() {
        return dataSourcePanel.includesMailAccount();
    }
    
    /**
     * Runs on the loader thread and rebuilds the whole result tree. The tree has a root named
     * Connections, then one child for each enabled external model, each usable configured source,
     * and the sent log, reports and local database when shown. The tree goes to the result
     * listener before any query is scheduled, so queries report into nodes already in place. It
     * ends by clearing loader and setting queriesStarted.
     */
    public void run()
    {
        // The sent log is discarded on every run and recreated on demand below; the reports log is
        // kept across runs.
        if (sentlog != null) {
            sentlog.dispose();
            sentlog= null;
        }
        
        // The chooser is refreshed before the snapshot so that the source list matches what it now
        // shows.
        dataSourcePanel.refresh();
        dataSourcePanel.revalidate();
        
        lastDataSources= dataSourcePanel.getDataSources();
        lastExternalDataSources= getExternalSources();
        
        PatientTreeNode root= new PatientRootNode(NCaseUI.getTranslation("Connections")+"...", null, 0);
        
        pidfilter= null;
        // Computing the shared description also sets pidfilter when the patient-id value lists
        // several ids, which is why pidfilter is reset just before.
        String filterDesc= getFilterDescription(lastParameters);
        
        // A user named demo, in any case, gets neither mail log nor mail sources.
        boolean guest= "demo".equalsIgnoreCase(NCaseUI.getUser());
        // The sent log and reports log are created only when their property, the mail service, a
        // mail account in the chooser and their chooser entry all allow it. Creating them also
        // adds their chooser entries.
        if (NCaseUI.getBoolean("Mail.sentLogVisible", true) &&
            ! guest &&
            NCaseUI.mailServiceEnabled() && 
            mailAccountDefined() &&
            dataSourcePanel.isDataSourceEnabled("Sent Log", true)) 
            getSentLog();
        if (NCaseUI.getBoolean("Mail.reportLogVisible", true) &&
            ! guest &&
            NCaseUI.mailServiceEnabled() && 
            mailAccountDefined() &&
            dataSourcePanel.isDataSourceEnabled("Reports", true)) 
            getReportLog();
        
        int numExternal;
        int treeCnt= 0;
        // External models come first in the tree. Each enabled one listens to the result step,
        // gets the filter adapted to its wildcard scheme, and gets its own description.
        for (int i= 0; i < externalSources.size(); i++) {
            QueryListModel server= (QueryListModel)externalModels.elementAt(i);
            DataSource source= (DataSource)externalSources.elementAt(i);
            if (dataSourcePanel.isDataSourceEnabled(source.name, true)) {
                server.addQueryResultListener(resultListener);
                Hashtable parms= lastParameters;
                if (source.wildcardScheme != 0)
                    parms= source.customizeNameWildcards(parms);
                String desc= getFilterDescription(parms);
                // With no user filter and a source default range, the query uses the field panel's
                // parameters with the date key set to that range, and the description names the
                // range. Example: defaultQuery 4 sets the date key to getPastDicomDate(7) followed
                // by '-'.
                if (! QueryResultsStep.isFiltered(parms)) {
                    if (source.defaultQuery != 0) {
                        desc= new String(filterDesc) +
                        "  "+DataSource.queryRanges[source.defaultQuery]+" ["+
                                getDefaultDateRange(source.defaultQuery)+"]";
                        parms= fieldPanel.getParameters();
                        parms.put("[0x0008][0x0020]", getDefaultDateRange(source.defaultQuery));
                    }
                }
                server.setParameters(parms);
                PatientRootNode child= new PatientRootNode(source.name+(desc), server, treeCnt++);
                child.setAllowsChildren(true);
                server.setNode(child);
                root.add(child);
            }
        }	        	
        
        // Configured sources are indexed by their position in lastDataSources, so queries[i] and
        // element i refer to the same source, and the patient id at position i goes to that
        // source.
        numExternal= lastDataSources.size();
        queries= new QueryListModel[numExternal];
        DataSource source= null;
        String desc= null;
        Hashtable parms= null;
        for (int i= 0; i < numExternal; i++) {
            try {
                source= (DataSource)lastDataSources.elementAt(i);
                // Unselected sources and those without a query string get no entry and no node.
                if (! source.selected || source.queryString == null)
                    continue;
                
                // Mail sources are skipped for the demo user or when the mail read service is off.
                // Otherwise they need both logs, which are created here if still missing.
                if (source.type.equalsIgnoreCase("MAIL") &&
                    (guest || ! NCaseUI.mailReadServiceEnabled())
                    )
                    continue;
                
                if (source.type.equalsIgnoreCase("MAIL")) {
                    getSentLog();
                    getReportLog();
                }
                
                parms= lastParameters;
                desc= filterDesc;
                
                if (! QueryResultsStep.isFiltered(parms) &&
                    (source.defaultQuery != 0)) {
                    desc= new String(filterDesc) +
                    "  "+DataSource.queryRanges[source.defaultQuery]+" ["+
                            getDefaultDateRange(source.defaultQuery)+"]";
                    parms= fieldPanel.getParameters();
                    parms.put("[0x0008][0x0020]", getDefaultDateRange(source.defaultQuery));
                }
                
                // A null from the factory becomes an ErrorListModel, so the node still appears,
                // and it is reported done at scheduling time.
                queries[i]= QueryFactory.createQuery(source);
                if (queries[i] == null) {
                    NCaseUI.trace("QueryStep", "run failed to create query for "+source, 2);
                    queries[i]= new ErrorListModel("Query create failed: "+source.type+
                            "=>"+source.queryString+"[Null Query]");
                    queries[i].setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer()); 
                }
                else {
                    queries[i].addQueryResultListener(resultListener);
                    if (source.wildcardScheme != 0)
                        parms= source.customizeNameWildcards(parms);
                    // The description is rebuilt from the parameters actually sent, after wildcard
                    // adaptation, replacing the one composed above.
                    desc= getFilterDescription(parms);
                    // Mail queries are linked to the current sent log and reports log, either of
                    // which may be null.
                    if (queries[i] instanceof MailServer) {
                        ((MailServer)queries[i]).setSentLog((MailServer)sentlog);
                        ((MailServer)queries[i]).setReportLog((MailServer)reportlog);
                    }

                    // With several patient ids, each source gets its own copy of the table holding
                    // only the id at its index; a source with no id at its index has the
                    // patient-id key removed.
                    if (pidfilter != null) {
                        parms= (Hashtable)parms.clone();
                        String pid= getNthPid(pidfilter, i);
                        if (pid != null) {
                            parms.put("[0x0010][0x0020]", pid);
                            desc += " "+DicomDict.getDescription("[0x0010][0x0020]")+"="+pid;
                        }
                        else
                            parms.remove("[0x0010][0x0020]");
                    }
                    
                    queries[i].setParameters(parms);
                }
            }
            catch (Exception e) {
                queries[i]= new ErrorListModel("Query not allowed: "+source.type+
                        "=>"+source.queryString+"["+e+"]");
                queries[i].setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer());
            }
            PatientRootNode msgnode= new PatientRootNode(source.name+desc, queries[i], treeCnt++);
            msgnode.setAllowsChildren(true);
            
            // Each mail query is added to the sent log through addInBox.
            if (queries[i] instanceof MailServer && sentlog != null)
                ((MailServer)sentlog).addInBox((MailServer)queries[i]);
            
            
            queries[i].setNode(msgnode);
            root.add(msgnode);
        }
        
        // The built-in nodes take the plain lastParameters, without any per-source default range
        // or patient id, and their shown state is recorded for isModified.
        if (sentlog != null && dataSourcePanel.isDataSourceEnabled("Sent Log", false)) {
            sentlog.setParameters(lastParameters);
            PatientRootNode msgnode= new PatientRootNode("Sent Log", sentlog, treeCnt++);
            sentlog.setNode(msgnode);
            root.add(msgnode);
            sentLogVisible= true;
        }
        else
            sentLogVisible= false;
        if (reportlog != null && dataSourcePanel.isDataSourceEnabled("Reports", false)) {
            reportlog.setParameters(lastParameters);
            PatientRootNode msgnode= new PatientRootNode("Reports", reportlog, treeCnt++);
            reportlog.setNode(msgnode);
            root.add(msgnode);
            reportLogVisible= true;
        }
        else
            reportLogVisible= false;
        
        dbVisible= false;
        // The local database node needs the step flag, an enabled Local DataBase chooser entry and
        // the DicomCache.show property.
        if (localDBEnabled && dataSourcePanel.isDataSourceEnabled("Local DataBase", true) && NCaseUI.getBoolean("DicomCache.show", true)) {
            dbVisible= true;
            db.addQueryResultListener(resultListener);
            db.setParameters(lastParameters);
            PatientRootNode msgnode= new PatientRootNode(NCaseUI.getTranslation("Local DataBase")+filterDesc, db, treeCnt++);
            msgnode.setAllowsChildren(true);
            db.setNode(msgnode);
            root.add(msgnode);
        }
        
        // Each shown state that differs from its stored property is written back as "true" or
        // "false", and local properties are saved once if anything changed; a failed save is
        // ignored. The constructor and getSentLog read these properties as initial check states.
        boolean dirty= false;
        if (dbVisible != NCaseUI.getBoolean("DicomCache.visible")) {
            dirty= true;
            NCaseUI.addProperty("DicomCache.visible", ""+dbVisible);
        }
        
        if (sentLogVisible != NCaseUI.getBoolean("Mail.sentLogVisible")) {
            dirty= true;
            NCaseUI.addProperty("Mail.sentLogVisible", ""+sentLogVisible);
        }
        
        if (reportLogVisible != NCaseUI.getBoolean("Mail.reportLogVisible")) {
            dirty= true;
            NCaseUI.addProperty("Mail.reportLogVisible", ""+reportLogVisible);
        }
        
        if (dirty) try {
            NCaseUI.saveLocalProps();
        }
        catch (Exception whocares) {}
        
        if (resultListener != null) {
            resultListener.setRoot(root);
        }	        	
        
        DataSource ds;
        
        // External models are scheduled after the tree is set. Those with a refreshTime use the
        // three-argument form with that time and their timeout; others call scheduleQuery(0). A
        // QueryException is traced, and the remaining sources still start.
        for (int i= 0; i < externalSources.size(); i++) {
            ds= (DataSource)externalSources.elementAt(i);
            QueryListModel server= (QueryListModel)externalModels.elementAt(i);
            if (dataSourcePanel.isDataSourceEnabled(ds.name, true)) try {
                if (ds.refreshTime > 0)
                    server.scheduleQuery(0, ds.refreshTime, ds.timeout);
                else
                    server.scheduleQuery(0);
            }
            catch (QueryException qe) {
                NCaseUI.trace("QueryStep", "start external service "+server+" >>"+qe, 2);
            }
        }
        
        for (int i= 0; i < numExternal; i++) {
            // Null entries are the skipped sources. Error models are not scheduled but are
            // reported done straight to the result listener.
            if (queries[i] != null) {
                if (queries[i] instanceof ErrorListModel) {
                    resultListener.queryDone(queries[i], queries[i].getNode());
                }
                else {
                    ds= (DataSource)lastDataSources.elementAt(i);
                    try {
                        if (ds.refreshTime > 0)
                            queries[i].scheduleQuery(0, ds.refreshTime, ds.timeout);
                        else
                            queries[i].scheduleQuery(0);
                    }
                    catch(QueryException qe) {
                        NCaseUI.trace("QueryStep", "start service "+queries[i]+" >>"+qe, 2);
                    }
                }
            }
        }
        
        // The logs and the local database use the three-argument form with fixed values 30 and 60.
        if (sentlog != null && sentLogVisible) try {
            sentlog.scheduleQuery(0, 30, 60);
        }
        catch (QueryException qe) {
            NCaseUI.trace("QueryStep", "start sent log >> "+qe, 2);
        }
        
        if (reportlog != null && reportLogVisible) try {
            reportlog.scheduleQuery(0, 30, 60);
        }
        catch (QueryException qe) {
            NCaseUI.trace("QueryStep", "start report log >> "+qe, 2);
        }
        
        if (dbVisible) try {
            db.scheduleQuery(0, 30, 60);
        }
        catch (QueryException qe) {
            NCaseUI.trace("QueryStep", "start local database >> "+qe, 2);
        }
        // From here on, a submitQueries call starts a new thread.
        loader= null;
        
        queriesStarted= true;
    }
    
    // the filter holds several patient ids separated by "||"
    private String getNthPid(String filter, int find) {
        // Returns the id at position find, counting from 0. Example: for "A||B||C" with find 1,
        // the loop passes the first "||" (count becomes 1, index 3) and returns the text up to the
        // next one, "B". With find 2 it runs out of separators with count 2 and returns the tail
        // "C"; find 3 returns null.
        try {
            int index= 0;
            int n;
            int count= 0;
            
            while (true) {
                n= filter.indexOf("||", index);
                if (n < 0)
                    break;
                if (count == find)
                    return filter.substring(index, n);
                count++;
                index= n+2;
            } 
            if (count == find)
                return filter.substring(index);
            return null;
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Created once and reused until run discards it. It logs in with Mail.to.user and Mail.to.pw,
     * falling back to the current user's name and password, and adds the Sent Log chooser entry,
     * checked as Mail.sentLogVisible says. If QueryFactory.getMailServer throws, the field is not
     * assigned, the failure is traced and the current value is returned.
     */
    protected QueryListModel getSentLog() {
        if (sentlog != null)
            return sentlog;
        
        try {
            sentlog= QueryFactory.getMailServer(NCaseUI.getMailService(), true, false);
            sentlog.addQueryResultListener(resultListener);
            sentlog.setName("Sent Log");
            sentlog.setLogin(NCaseUI.getString("Mail.to.user", NCaseUI.getUser())+":"+NCaseUI.getString("Mail.to.pw", NCaseUI.getPassword()));
            String cols= NCaseUI.getString("fields[sent log][2]");
            if (cols != null)
                sentlog.setFieldPreferences(cols);
            dataSourcePanel.addSystemDataSource("Sent Log", "Emails sent", NCaseUI.getBoolean("Mail.sentLogVisible", true));
        }
        catch (QueryException qe) {
            NCaseUI.trace("QueryStep", "No email sent log >>" +qe, 2);
        }
        return sentlog;
    }
    
    /**
     * Same scheme as getSentLog, for the reports log; no method in this class discards it, so it
     * lives as long as the step.
     */
    protected QueryListModel getReportLog() {
        if (reportlog != null)
            return reportlog;
        
        try {
            reportlog= QueryFactory.getMailServer(NCaseUI.getMailService(), false, true);
            reportlog.addQueryResultListener(resultListener);
            reportlog.setName("Reports");
            reportlog.setLogin(NCaseUI.getString("Mail.to.user", NCaseUI.getUser())+":"+NCaseUI.getString("Mail.to.pw", NCaseUI.getPassword()));
            String cols= NCaseUI.getString("fields[reports][2]");
            if (cols != null)
                reportlog.setFieldPreferences(cols);
            dataSourcePanel.addSystemDataSource("Reports", "Email Reports", NCaseUI.getBoolean("Mail.reportLogVisible", true));
        }
        catch (QueryException qe) {
            NCaseUI.trace("QueryStep", "No email report log >>" +qe, 2);
        }
        return reportlog;
    }
    
    /**
     * Maps a source's defaultQuery to date-range text. 0 gives null, and 1 gives
     * NCaseUI.getPastDicomDate(0) alone. 2 to 9 call it with 1, 2, 7, 31, 93, 186, 365 or 730,
     * followed by '-'. Any other value, negatives included, uses 1095 with '-'.
     */
    private String getDefaultDateRange(int qli) {
        String dd= null;
        
        switch (qli) {
            case 0:
                break;
                
            case 1:
                dd= NCaseUI.getPastDicomDate(0);
                break;
                
            case 2:
                dd= NCaseUI.getPastDicomDate(1) + "-";
                break;
                
            case 3:
                dd= NCaseUI.getPastDicomDate(2) + "-";
                break;
                
            case 4:
                dd= NCaseUI.getPastDicomDate(7) + "-";
                break;
                
            case 5:
                dd= NCaseUI.getPastDicomDate(31) + "-";
                break;
                
            case 6:
                dd= NCaseUI.getPastDicomDate(31*3) + "-";
                break;
                
            case 7:
                dd= NCaseUI.getPastDicomDate(31*6) + "-";
                break;
                
            case 8:
                dd= NCaseUI.getPastDicomDate(365) + "-";
                break;
                
            case 9:
                dd= NCaseUI.getPastDicomDate(365*2) + "-";
                break;
                
            default:
                dd= NCaseUI.getPastDicomDate(365*3) + "-";
                break;
        }
        return dd;
    }
    
    /**
     * Only forgets the external sources and models; nothing is disposed on them, and the chooser
     * keeps their entries.
     */
    public void dispose() {
        externalSources.removeAllElements();
        externalModels.removeAllElements();
    }
    
    /**
     * Keeps the date panel enabled only while the date field is blank, so a date typed in the
     * field disables it.
     */
    public void fieldChange(String fieldName, String newValue)
    {
        if ("[0x0008][0x0020]".equals(fieldName)) {
            datePanel.setEnabled(newValue.trim().length() < 1);
        }
    }
    
    /**
     * Compares the names of the enabled external sources with those recorded by the last submit or
     * run. Order does not matter, and before any snapshot it reports no change.
     */
    public boolean externalDataSourceChange()
    {
        if (lastExternalDataSources == null)
            return false;
        
        Vector nowVec= getExternalSources();
        
        if (nowVec.size() != lastExternalDataSources.size())
            return true;
        
        for (int i= 0; i < nowVec.size(); i++) {
            if (! lastExternalDataSources.contains(nowVec.elementAt(i))) {
                return true;
            }
        }
        return false;
    }
    
    public void setAutoWildcardNames(boolean what) {
        fieldPanel.setAutoWildcardNames(what);
    }
    
    /**
     * Lists, by name, the external sources the chooser currently has enabled;
     * externalDataSourceChange compares these names.
     */
    private Vector getExternalSources() {
        Vector result= new Vector();
        
        if (externalSources == null)
            return result;
        
        DataSource ds;
        for (int i= 0; i < externalSources.size(); i++) {
            ds= (DataSource)externalSources.elementAt(i);
            if (dataSourcePanel.isDataSourceEnabled(ds.name, false))
                result.addElement(ds.name);
        }
        
        return result;
    }
    
    /**
     * Builds the tree-node suffix as "  Description=value" pairs, skipping "null" and "-" values.
     * A patient-id value containing "||" is not shown but stored in pidfilter. Keys and values
     * come from two enumerations, which stay paired for an unchanged Hashtable. An exception ends
     * the loop and returns what was built so far.
     */
    private String getFilterDescription(Hashtable filter) {
        String result= "";
        Enumeration k;
        Enumeration v;
        String key;
        String value;
        String type;
        
        try {
            k= filter.keys();
            v= filter.elements();
            
            while (k.hasMoreElements()) {
                key= (String)k.nextElement();
                value= (String)v.nextElement();
                
                if (value.equals("null") || value.equals("-"))
                    continue;
                
                if ("[0x0010][0x0020]".equals(key) && value.indexOf("||") >= 0) {
                    pidfilter= value;
                    continue;
                }
                
                type= DicomDict.getDicomType(key);
                
                // Date values are formatted part by part: "A-B" gives formatted A, '-', formatted
                // B. For "A-" the second token throws, leaving formatted A, and the trailing '-'
                // is restored below. For "-B" the only token is B, and the leading '-' is
                // restored.
                if ("DA".equals(type)) {
                    String date= "";
                    String d;
                    StringTokenizer dates= new StringTokenizer(value, "-");
                    try {
                        d= dates.nextToken();
                        date += NCaseUI.getFormattedDate(d, null);
                        d= dates.nextToken();
                        date += "-"+NCaseUI.getFormattedDate(d, null);
                    }
                    catch (Exception ex) {}
                    
                    if (value.startsWith("-") && ! date.startsWith("-"))
                        date= "-" + date;
                    if (value.endsWith("-") && ! date.endsWith("-"))
                        date += "-";
                    value= date;
                }
                else if ("TM".equals(type)) {
                    String time= "";
                    String t;
                    StringTokenizer times= new StringTokenizer(value, "-");
                    try {
                        t= times.nextToken();
                        time += NCaseUI.getFormattedTime(t);
                        t= times.nextToken();
                        time += "-"+NCaseUI.getFormattedTime(t);
                    }
                    catch (Exception ex) {}
                    
                    if (value.startsWith("-") && ! time.startsWith("-"))
                        time= "-" + time;
                    if (value.endsWith("-") && ! time.endsWith("-"))
                        time += "-";
                    value= time;
                }
                
                result += "  "+NCaseUI.getTranslation(DicomDict.getDescription(key))+"="+value;
            }
        }
        catch (Exception e) {}
        return result;
    }
    
    /**
     * Lists the five built-in filters with their icons, then each saved filter name, including the
     * translated My Worklist, all with the same icon; bin and gif must keep the same length and
     * order.
     */
    public FilterSpec[] getFilters()
    {
        String[] bin= {"All", "All Mail", "Local Archives", "CD", "Custom Filter..."};
        String[] gif= {"world.gif", "mailin.gif", "filestore.gif", "cd.gif", "abc.gif"};
        String[] cust= commandPanel.listAllFilters(false);
        
        FilterSpec[] result= new FilterSpec[bin.length+cust.length];
        
        int index= 0;
        for (int i= 0; i < bin.length; i++) 
            result[index++]= new FilterSpec(bin[i], gif[i], "BUILTIN");
        for (int i= 0; i < cust.length; i++) 
            result[index++]= new FilterSpec(cust[i], "abc.gif", "CUSTOM");
        
        return result;
    }
    
    /**
     * Opens the non-modal filter dialog, creating it once with the parent frame of invoker. Each
     * call copies this step's selection and filter into the dialog's own QueryStep, names this
     * step as the one its search applies to, and hands over the query-change listener.
     */
    public void getUserQuery(JComponent invoker)
    {
        if (queryStepDialog == null) {
            queryStepDialog= new QueryStepDialog(this, NCaseUI.getParentFrame(invoker), resultListener, dataSourcePanel.getMailEnabled());
        }
        queryStepDialog.setSelection(getSelection());
        queryStepDialog.setFilter(getFilter());
        queryStepDialog.setParentQuery(this);
        queryStepDialog.addQueryChangeListener(queryListener);
        queryStepDialog.show();
    }
    
    /**
     * Applies a filter by name. All selects every source; CD clears the selection and registers
     * the mounted CD source; All Mail and Local Archives select sources by type. Any other name
     * loads the saved filter[name] properties, and an unknown name is traced and changes nothing.
     */
    public void setSelectedFilter(String name)
    {
        if ("All".equals(name)) {
            selectAllSources();
            return;
        }
        if ("CD".equals(name)) {
            deselectAllSources();
            addAutoCDSource();
            return;
        }
        if ("All Mail".equals(name) || "Local Archives".equals(name)) {
            // the mail in-box sources, or the local ones: files, Local folders and the local database
            boolean mail= "All Mail".equals(name);
            // All Mail picks sources of the mail type; Local Archives picks file and local types
            // and always includes the local database. Both look at the configured sources and the
            // external ones.
            Vector sources= new Vector(NCaseUI.getDataSources());
            sources.addAll(externalSources);
            Vector names= new Vector();
            if (! mail)
                names.addElement("Local DataBase");
            for (int i= 0; i < sources.size(); i++) {
                String type= ((DataSource)sources.elementAt(i)).type;
                if (mail ? QueryFactory.QUERY_MAIL.equalsIgnoreCase(type) : QueryFactory.QUERY_FILE.equalsIgnoreCase(type) || QueryFactory.QUERY_LOCAL.equalsIgnoreCase(type))
                    names.addElement(((DataSource)sources.elementAt(i)).name);
            }
            setSelection((String[])names.toArray(new String[names.size()]));
            return;
        }
        
        String src= NCaseUI.getString("filter["+name+"].src");
        String props= NCaseUI.getString("filter["+name+"].props");
        if (src == null || props == null) {
            NCaseUI.trace("QueryStep", "setSelectedFilter="+name+" Does not exist", 3);
        }
        else
            setFilter(src, props);
    }
    
    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void addQueryChangeListener(QueryChangeListener listener)
    {
        queryListener= listener;
    }
    
    /**
     * Handles commands from this step's panels and from the dialog's inner step. It first finds
     * the QueryStep holding the source component and whether that step sits in a JDialog, so that
     * save, delete and setfilter act on the step the user clicked.
     */
    public void actionPerformed(ActionEvent evt)
    {
        String command= evt.getActionCommand();
        
        boolean hasDialog= false;
        Container dialog= null;
        Container oqs= SwingUtilities.getAncestorOfClass(QueryStep.class, (Component)evt.getSource());
        if (oqs != null) {
            dialog= SwingUtilities.getAncestorOfClass(JDialog.class, oqs);
            hasDialog= dialog != null;
        }
        
        // Search from inside the dialog copies the dialog's selection and filter to the step that
        // opened it, without making that filter the isModified baseline, and hides the dialog. The
        // result step's tab is then brought forward if another tab is showing; queries are
        // submitted only when that tab is already selected.
        if ("search".equals(command)) {
            if (hasDialog) {
                String[] selected= ((QueryStepDialog)dialog).getSelection();
                Hashtable filter= ((QueryStepDialog)dialog).getFilter();
                ((QueryStepDialog)dialog).getParentQuery().setSelection(selected);
                ((QueryStepDialog)dialog).getParentQuery().setFilter(filter, false);
                ((JDialog)dialog).setVisible(false);
            }
            else if (queryStepDialog != null) {
                if (queryStepDialog.isShowing())
                    queryStepDialog.setVisible(false);
            }
            
            if (resultListener != null) {
                Container pane= SwingUtilities.getAncestorOfClass(SplitTabPane.class, resultListener);
                if (pane != null) {
                    int tindex= ((SplitTabPane)pane).indexOfComponent(resultListener);
                    if (tindex >= 0) {
                        if (tindex != ((SplitTabPane)pane).getSelectedIndex()) {
                            ((SplitTabPane)pane).setSelectedIndex(tindex);
                        }
                        else
                            submitQueries(resultListener);
                    }
                }
            }
            return;
        }
        
        // Every other command needs an enclosing QueryStep; without one it is only printed.
        if (oqs == null) {
            System.out.println("QueryStep got command from "+evt.getSource());
            return;
        }
        
        // Saves three properties per filter: the name, the bracketed source list and the property
        // text. A blank name is stored as Unamed. The combo list is refreshed only when saving the
        // properties succeeds.
        if ("savefilter".equals(command)) {
            String filterName= ((QueryStep)oqs).getCurrentFilterName();
            if (filterName == null || filterName.trim().length() < 1)  {
                NCaseUI.trace("QueryStep", "save with no filter name", 3);
                filterName="Unamed";
            }
            
            NCaseUI.addProperty("filter["+filterName+"].name", filterName);
            NCaseUI.addProperty("filter["+filterName+"].src", ((QueryStep)oqs).getSingleLineConnectionsList());
            NCaseUI.addProperty("filter["+filterName+"].props", ((QueryStep)oqs).getSingleLinePropsList());
            
            try {
                NCaseUI.saveLocalProps();
                ((QueryStep)oqs).updateFilterList();
            }
            catch(Exception e) {}
        }
        else if ("delfilter".equals(command)) {
            // Deletes the three properties of the named filter; a blank name does nothing.
            String filterName= ((QueryStep)oqs).getCurrentFilterName();
            if (filterName == null || filterName.trim().length() < 1) 
                return;
            
            NCaseUI.removeProperty("filter["+filterName+"].name");
            NCaseUI.removeProperty("filter["+filterName+"].src");
            NCaseUI.removeProperty("filter["+filterName+"].props");
            
            try {
                NCaseUI.saveLocalProps();
                ((QueryStep)oqs).updateFilterList();
            }
            catch(Exception e) {}
        }
        else if (command.startsWith("setfilter=")) {
            // Strips the ten characters of "setfilter=" to get the name sent by the combo box.
            String filterName= command.substring(10);
            if (filterName.trim().length() < 1) 
                return;
            
            String src= NCaseUI.getString("filter["+filterName+"].src");
            String props= NCaseUI.getString("filter["+filterName+"].props");
            
            // A name without both saved properties, such as a newly typed one, is printed and
            // ignored.
            if (src == null || props == null) {
                System.out.println("QueryStep: no filter called:"+filterName);
                return;
            }
            
            ((QueryStep)oqs).setFilter(src, props);
        }
        else {
            System.out.println("QueryStep Command="+command);
        }
    }
    
    public String getCurrentFilterName()
    {
        return commandPanel.getFilterName();
    }

    public void updateFilterList()
    {
        commandPanel.updateFilterList();
    }
    
    protected void addAutoCDSource() {
        // the mounted CD's source, as the CD tool makes it
        CDQueryModel cd= new CDQueryModel("First Mounted CD", "D:\\");
        // Removing by name first keeps at most one CD source when this runs again.
        removeQuery(cd.getDataSource());
        addQuery(cd.getDataSource(), cd);
    }
    
    /**
     * Passes the locale change on to each panel that exists.
     */
    public void updateUILocale()
    {
        if (datePanel != null) datePanel.updateUILocale();
        if (fieldPanel != null) fieldPanel.updateUILocale();
        if (dataSourcePanel != null) dataSourcePanel.updateUILocale();
        if (commandPanel != null)  commandPanel.updateUILocale();
    }
    
    /**
     * Non-modal dialog whose content pane is a separate QueryStep; its getters and setters forward
     * to that inner step.
     */
    private static class QueryStepDialog extends JDialog
    {
        private QueryStep parent;
        private final QueryStep owner;
        
        public QueryStepDialog(QueryStep owner, Frame parent, QueryResultsStep resultsStep, boolean mailEnabled)
        {
            // parent starts null and is set by setParentQuery on each getUserQuery call; search
            // reads it.
            super(parent, NCaseUI.getTranslation("Custom Filter")+"...", false);
            this.owner= owner;
            this.parent= null;
            
            QueryStep step= new QueryStep(mailEnabled);
            step.setResultListener(resultsStep);
            setContentPane(step);
            
            // Opens at 760 by 512, centred on the screen, with the top clamped to 0 on short
            // screens.
            Dimension screen= Toolkit.getDefaultToolkit().getScreenSize();
            
            int wide= 760;
            int high= 512;
            
            int top= (screen.height - high)/2;
            if (top < 0) top= 0;
            
            setBounds((screen.width - wide)/2, top, wide, high);
            setResizable(true);
        }
        
        public void setParentQuery(QueryStep parent)
        {
            this.parent= parent;
        }
        
        public QueryStep getParentQuery()
        {
            return parent;
        }
        
        public String[] getSelection()
        {
            return ((QueryStep)getContentPane()).getSelection();
        }
        
        public void setSelection(String[] selection)
        {
            ((QueryStep)getContentPane()).setSelection(selection);
        }
        
        public void setFilter(Hashtable filter)
        {
            ((QueryStep)getContentPane()).setFilter(filter);
        }
        
        public Hashtable getFilter()
        {
            return ((QueryStep)getContentPane()).getFilter();
        }

        public void addQueryChangeListener(QueryChangeListener listener)
        {
            ((QueryStep)getContentPane()).addQueryChangeListener(listener);
        }
    }
    
    /**
     * Toolbar holding an icon, an editable combo of saved filter names, and the delete, save and
     * apply buttons. Button clicks go to invoker, and choosing a name in the combo becomes a
     * setfilter= command for the same listener.
     */
    private static class CommandPanel extends ButtonBar
        implements ItemListener
    {
        private Thumbnail thumb;
        private JComboBox filters;
        private ActionListener ears;
        private JLabel query;
        private final QueryStep owner;
        
        public CommandPanel(QueryStep owner, ActionListener invoker)
        {
            super(invoker);
            this.owner= owner;
            
            ears= invoker;
            
            setButtonAlignment(0);
            setBorder(BorderFactory.createLineBorder(Color.black));
            
            thumb= new Thumbnail(NCaseUI.getIcon("savequery.gif"));
            thumb.setPreferredSize(new Dimension(24, 24));
            
            add(new JLabel(thumb));
            
            query= new JLabel("   "+NCaseUI.getTranslation("Query Name")+":");
            add(query);
            
            filters= new JComboBox(listAllFilters(true));
            filters.setEditable(true);
            filters.addItemListener(this);
            add(filters);
            
            // The commands delfilter, savefilter and search are what actionPerformed dispatches
            // on.
            addButton(new BarButton(this, "Delete this Filter", "trash", "delfilter", invoker, true), QUERY_GROUP);
            addButton(new BarButton(this, "Save this Filter", "save", "savefilter", invoker, true), QUERY_GROUP);
            BarButton gobut= new BarButton(this, "Apply this Filter", "go", "search", invoker, true);
            gobut.setEnabled(true);
            addButton(gobut, QUERY_GROUP);
            
            selectSmallButtons(true);
            
            setHandlesEnabled(false);
            
            setLeftMargin(4);
            // The combo starts on the blank entry, so delete starts disabled.
            setDeleteEnabled();
        }
        
        public void updateUILocale()
        {
            super.updateUILocale();
            query.setText("   "+NCaseUI.getTranslation("Query Name")+":");
            updateFilterList();
        }
        
        /**
         * Makes the icon a square 4 pixels shorter than the bar, and widens a combo narrower than
         * 128 to 192 before the bar lays out its children.
         */
        public void doLayout()
        {
            int hi= getSize().height-4;
            thumb.setPreferredSize(new Dimension(hi, hi));
            
            Dimension d= filters.getPreferredSize();
            if (d.width < 128) {
                d.width= 192;
                filters.setPreferredSize(d);
            }
            
            super.doLayout();
        }
        
        /**
         * Collects the values of each filter property whose key ends in "].name", without
         * duplicates and in the table's enumeration order, then adds the translated My Worklist if
         * absent. With noneOption, a blank entry comes first.
         */
        public String[] listAllFilters(boolean noneOption)
        {
            Hashtable p= NCaseUI.getAllFilters();
            
            Vector names= new Vector();
            Enumeration pn= p.keys();
            String key;
            while (pn.hasMoreElements()) {
                key= (String)pn.nextElement();
                if (! key.endsWith("].name"))
                    continue;
                
                try {
                    String name= (String)p.get(key);
                    if (! names.contains(name))
                        names.addElement(name);
                }
                catch (Exception e) {}
            }
            
            String myWorklist= NCaseUI.getTranslation("My Worklist");
            if (! names.contains(myWorklist))
                names.addElement(myWorklist);
            
            if (noneOption)
                names.insertElementAt("", 0);
            String[] result= new String[names.size()];
            for (int i= 0; i < result.length; i++) {
                result[i]= (String)names.elementAt(i);
            }
            
            return result;
        }
        
        public String getFilterName() {
            return (String)filters.getSelectedItem();
        }
        
        /**
         * Delete is allowed only for a non-blank name other than My Worklist.
         */
        protected void setDeleteEnabled() {
            String name= getFilterName();
            setButtonEnabled("delfilter", ! name.equals(NCaseUI.getTranslation("My Worklist")) && name.trim().length() > 0);
        }
        
        /**
         * Rebuilds the combo from the properties. If the current name is still listed it stays
         * selected; otherwise the list gets a leading blank entry, which the new model selects, so
         * delete ends up disabled.
         */
        public void updateFilterList()
        {
            String current= (String)filters.getSelectedItem();
            
            String[] names= listAllFilters(false);
            boolean keep= false;
            for (int i= 0; i < names.length; i++) {
                if (names[i].equals(current)) {
                    keep= true;
                    break;
                }
            }
            
            if (! keep) {
                names= listAllFilters(true);
            }
            
            filters.setModel(new DefaultComboBoxModel(names));
            if (keep) {
                filters.setSelectedItem(current);
            }
            
            setDeleteEnabled();
        }
        
        /**
         * Only SELECTED events count, so a change of selection acts once and not again for the
         * deselected item.
         */
        public void itemStateChanged(ItemEvent item) {
            if (item.getStateChange() != ItemEvent.SELECTED)
                return;
            
            setDeleteEnabled();
            
            if (ears != null) {
                ears.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "setfilter="+getFilterName()));
            }
        }
    }
}
