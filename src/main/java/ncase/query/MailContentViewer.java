/*
 * Shows one mail message as a panel: a header display across the top and a divided tab pane below,
 * which starts with an image splash page and gains demographics and report tabs once setDataSet
 * receives data files. Data-file load events arrive through dataUpdate, which drives progress
 * alerts, fills in the sender, hands the loaded Vector to the splash page and then tells the
 * registered MailListener that content is available. A "sendmail" action from the header packs the
 * report tabs into a MailedImageContent and sends it as a reply, and transport progress comes back
 * through mailUpdate. The page-rendering methods delegate page 0 to the splash page.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;

import ncase.mail.HeaderContent;
import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.DividedTabPane;
import ncase.swing.ReportArea;
import ncase.swing.SplashPage;
import ncase.swing.TvContainer;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.TextFile;

public class MailContentViewer extends JPanel implements DataFileListener, ContentRenderer, ActionListener, DisplayPageListener, MailListener, Serializable {

   //-- layout..
    private DividedTabPane tabs;
    /**
     * Header display; its action events, such as "sendmail", come back to actionPerformed, and it
     * supplies the reply subject and addresses.
     */
    private MailHeaderDisplay address;

   //-- content..
    private SplashPage splash;
    /**
     * Report tabs stay null until setDataSet creates them, so getPageReport returns null for any
     * label asked about before then.
     */
    private ReportArea diagnosis, history, report, advice;
    private HeaderContent demographics;

   //-- status..
    private transient Vector listeners;
    /**
     * Only one mail listener is held, and each addMailListener call replaces it. It is transient,
     * so it is null after deserialization, and dataUpdate checks for null before using it.
     */
    private transient MailListener listener;
    /**
     * Time in milliseconds of the last thumbnail refresh; starting at 0 lets the first subset
     * event through at once.
     */
    private long lastSubsetUpdate = 0;
    private int lastPercent = -1;
    
    public MailContentViewer() {
        // With a null layout nothing is placed automatically, so doLayout must set the bounds of
        // the header and tabs itself.
        setLayout(null);

        tabs = new DividedTabPane();
        tabs.setBackground(NCaseUI.getColor("Splash.backgroundColor",new Color(0xA5B5F3)));
        tabs.setDivision(0d);  //-- only splash visble..
        add(tabs);

        address = new MailHeaderDisplay(true);
        address.addActionListener(this);
        add(address);

        splash = new SplashPage();
        splash.setParentReport(this);  //-- to know when renderable images loaded..
        tabs.addTab("Images", NCaseUI.getIcon("xray.gif"), splash);
        listeners = new Vector();
    }

    public void addMailListener(MailListener aListener){
        this.listener=aListener;
    }

    /**
     * The header gets the full width at its preferred height and the tabs fill what is left.
     * Example: a 600 high panel with a 120 high header puts the tabs at y 120 with height 480,
     * while a panel 120 or less high hides them.
     */
    public void doLayout() {
        Dimension size = getSize();
        Dimension pref = address.getPreferredSize();
        address.setBounds(0, 0, size.width, pref.height);
        address.doLayout();
        if (size.height > pref.height) {  //-- hide tabs if there's no room below the header..
            tabs.setBounds(0, (pref.height), size.width, (size.height - pref.height));
            tabs.doLayout();
            tabs.setVisible(true);
        } else
            tabs.setVisible(false);
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException {
        out.defaultWriteObject();
    }

    /**
     * listeners is transient, so it is rebuilt empty here; without this, addDisplayPageListener
     * and dispose would hit a null Vector after deserialization.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        listeners = new Vector();
    }

   //-- callback from dataSet load (via splash)
    public void dataLoaded(Component toShow) {
        splash.repaint();
    }

    public void dataUpdated(Component toShow) {}
    public void pageRemoved(Component toShow) {}


    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();
        if ("sendmail".equals(command)) {
            MailServer sender = null;
            try {
                // If no mail server can be obtained, the failure is traced and the method returns
                // before anything is sent or any alert is opened.
                sender = QueryFactory.getMailServer(NCaseUI.getMailService(),true,false);
            } catch (Exception ioe) {
                NCaseUI.trace("MailContentViewer","sendmail no SMTP service =>"+ioe,2);
                return;
            }
            // The login is "user:password", each part read from a property with the current user
            // name or password as the default.
            sender.setLogin(NCaseUI.getString("Mail.to.user",NCaseUI.getUser()) + ":" + NCaseUI.getString("Mail.to.pw",NCaseUI.getPassword()));
            // Registering this viewer routes the server's transport, progress and failure events
            // to mailUpdate.
            sender.addMailListener(this);
            MailedImageContent content = getContent();
            try {
                // The accession comes from the first data file on the splash page; if it is
                // missing, the failure is traced and the content is sent without one.
                String acc = splash.getTvData(0).getString("accession number");
                content.setAccession(acc);
            } catch (Exception nul) {
                NCaseUI.trace("MailContentViewer","sendmail no Accession # =>"+nul,3);
            }
            // Header details default to encrypted; images and class data both follow the images
            // property and text follows the reports property, each defaulting to unencrypted.
            content.setEncryptionPreference(MailedImageContent.HDR,NCaseUI.getBoolean("Mail.to.encryptDetails",true));
            content.setEncryptionPreference(MailedImageContent.IMG,NCaseUI.getBoolean("Mail.to.encryptImages",false));
            content.setEncryptionPreference(MailedImageContent.CLS,NCaseUI.getBoolean("Mail.to.encryptImages",false));
            content.setEncryptionPreference(MailedImageContent.TXT,NCaseUI.getBoolean("Mail.to.encryptReports",false));
            try {
                String subject = address.getSubject();
                // Everything up to and including the first colon is dropped before "Re:" is added.
                // Example: "Fwd: Case 12" becomes " Case 12" and is sent as "Re: Case 12".
                int cPos = subject.indexOf(":");
                if(cPos>=0)
                    subject=subject.substring(cPos+1);
                sender.send("Re:" +subject, address.getTo(), address.getCC(), address.getBCC(), content);
            } catch (Exception me) {
                NCaseUI.trace("MailContentViewer","send reply =>"+me,2);
                // On a send failure the alert is closed but page listeners are not told, so the
                // page stays open.
                AlertService alerts = getAlertService();
                if (alerts != null)
                    alerts.alertDone(this);
                return;
            }
            // Runs only after a successful send, so the alert closes and page listeners are told
            // this page is removed.
            informMailSent();
        } else
            System.out.println("MailContentViewer command = "+command);
    }

    public void showAddress(boolean showIt){
        address.showAddress(showIt);
    }

   //-- mail transport progress and addressee state..
    public void mailUpdate(MailEvent me) {
        // Addressee events switch the header's Post button on or off; transport events drive the
        // alert's progress display.
        if (me.type == MailEvent.ADRESSEE_AVAILABLE)
            address.setPostEnabled(true);
        else if (me.type == MailEvent.ADRESSEE_NOT_AVAILABLE)
            address.setPostEnabled(false);
        else if (me.type == MailEvent.OPEN_TRANSPORT) {
            AlertService alerts = getAlertService();
            if (alerts != null)
                alerts.setAlertPercent(this,"Connecting..", 0);
        } else if (me.type == MailEvent.SEND_PROGRESS) {
            AlertService alerts = getAlertService();
            if (alerts != null){
                int percent = 0;
                try{
                // The progress text must hold eight space-separated tokens, labels alternating
                // with numbers: sub current, sub total, main current, main total.
                StringTokenizer st = new StringTokenizer((String)me.data," ");
                st.nextToken();
                int subCurrent = Integer.parseInt(st.nextToken());
                st.nextToken();
                int subNumberIn = Integer.parseInt(st.nextToken());
                st.nextToken();
                int mainCurrent = Integer.parseInt(st.nextToken());
                st.nextToken();
                int mainNumberIn = Integer.parseInt(st.nextToken());
                // Example: sub 2 of 4 and main 50 of 100 give (1*100/4) = 25 plus 5000/400 = 12,
                // so 37. A parse failure or zero total leaves percent at the value reached so far,
                // 0 if it fails before this line.
                percent=((subCurrent-1)*100/subNumberIn);
                percent+=(100*mainCurrent)/(subNumberIn*mainNumberIn);
                }
                catch(Exception e){
                }
                alerts.setAlertPercent(this,(String) me.data,percent);
            }
        } else if (me.type == MailEvent.CLOSE_TRANSPORT) {
            // Closing the transport and a failed send are handled alike: the alert closes and the
            // panel repaints.
            AlertService alerts = getAlertService();
            if (alerts != null) {
                alerts.alertDone(this);
                repaint();
            }
        } else if (me.type == MailEvent.SEND_FAILED) {
            AlertService alerts = getAlertService();
            if (alerts != null) {
                alerts.alertDone(this);
                repaint();
            }
        }
    }

    /**
     * Walks up the component tree starting with this panel and returns the nearest AlertService,
     * or null when no ancestor is one, which every caller here checks for.
     */
    public AlertService getAlertService() {
        Component parent = this;
        while (parent != null) {
            if (parent instanceof AlertService)
                return (AlertService) parent;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Closes any open alert, then tells each page listener that this page has been removed.
     */
    private void informMailSent(){
        AlertService alerts = getAlertService();
        if (alerts != null)
            alerts.alertDone(this);
        if(listeners==null)
            return;
        for(int i=0;i<listeners.size();i++)
            ((DisplayPageListener)listeners.elementAt(i)).pageRemoved(this);

    }

   //-- pack ourselves up for digital posterity..
    protected MailedImageContent getContent(){
        // Every item is put on page 0. nContent counts only the tabs after the splash page, so the
        // first report tab becomes item 0; a tab of any other type is not added but still uses up
        // an index.
        MailedImageContent mic = new MailedImageContent();
        int nPage = 0;
        int nContent = 0;
        for(int i=0;i<tabs.getTabCount();i++) {
            Component comp = tabs.getComponentAt(i);
            if(comp instanceof SplashPage) //-- don't send thumbnails..
                continue;
            if(comp instanceof HeaderContent){
                HeaderContent hc = (HeaderContent) comp;
                mic.addContent("Demographics",hc.getContent(),MailedImageContent.HDR,nPage,nContent);
            } else if(comp instanceof ReportArea) {
                ReportArea ra = (ReportArea) comp;
                String txt = ra.getText();
                mic.addContent(tabs.getTitleAt(i),txt,MailedImageContent.TXT,nPage,nContent);
            }
            nContent++;
        }

        return mic;
    }


   //-- initial datSet result Vector to respond to DataFile event publications..
    public void dataUpdate(DataFileEvent dfe) {
        // Event 6 carries a Hdr for the sender; data of any other type is caught and ignored,
        // leaving the header as it was.
        if (dfe.eventId == 6) {  //-- improve display now we know who..
            try {
                Hdr sender = (Hdr) dfe.data;
                address.setFrom(sender);
            } catch (Exception me) {}  //-- instanceof failure..
        } else if (dfe.eventId == 8) {
            AlertService alerts = getAlertService();
            if (alerts != null)
                alerts.setAlertMessage(this,"Checking mail..");
        } else if (dfe.eventId == 5) {  //-- minmize thumbnail redraws triggered..
            // Thumbnail updates are dropped unless more than 30000 ms have passed since the last
            // one. Example: events at 0 s, 10 s and 31 s refresh at 0 s and 31 s only.
            long now = System.currentTimeMillis();
            if (now - lastSubsetUpdate > 30000) {
                splash.addToTempDisplay(dfe.data);
                lastSubsetUpdate = now;
            }
        } else if (dfe.data instanceof Vector) {
            // A Vector marks the end of loading, so the alert is closed before the data is shown.
            AlertService alerts = getAlertService();
            if (alerts != null)
                alerts.alertDone(this);
            if (splash == null)
                return;
            try {
                // The first element supplies the sender; an empty Vector or a non-DataFile element
                // is traced and loading carries on.
                DataFile sender = (DataFile) ((Vector) dfe.data).elementAt(0);
                address.setFrom(sender);
            } catch (Exception nul) {
                NCaseUI.trace("MailContentViewer","dataUpdate - no sender details =>"+nul,2);
            }
            // Only the splash page receives the data here; the report tabs are built by
            // setDataSet, not by this branch.
            splash.setDataSet((Vector) dfe.data);
            if(listener!=null)
                listener.mailUpdate(new MailEvent(MailEvent.CONTENT_AVAILABLE,this,null));
        } else if (dfe.data instanceof ProgressInfo) {
            AlertService alerts = getAlertService();
            if(dfe.percentThru!=lastPercent){
                lastPercent=dfe.percentThru;
            }
            if (alerts != null){
                // With image totals known, each finished image counts for an equal share and the
                // current image's percentage is scaled into its share. Example: image 3 of 4 at 40
                // percent gives 2*100/4 = 50 plus 40/4 = 10, so 60.
                double percent=dfe.percentThru;
                if(dfe.totalImages>0){
                    double subProgressPc=0;
                    if(dfe.imagen>0)
                        subProgressPc=(((dfe.imagen-1)*100)/dfe.totalImages);
                    percent=subProgressPc+((dfe.percentThru)/(dfe.totalImages));
                }
                alerts.setAlertPercent(this,"Reading mail..",(int)percent);
            }
        }
    }

    public SplashPage getSplash(){
        return splash;
    }

    public boolean isShowingData(){
        return splash!=null && splash.isShowingData();
    }


    /**
     * After dispose the splash page is null, so every page method below returns null, false or a
     * default title.
     */
    public void dispose() {
        AlertService alerts = getAlertService();
        if (alerts != null)
            alerts.alertDone(this);
        if (splash != null) {
            splash.dispose();
            splash = null;
        }
        listeners.removeAllElements();
    }

    /**
     * The listener is handed to the splash page and also kept here without duplicates, so
     * informMailSent can report this page's removal.
     */
    public void addDisplayPageListener(DisplayPageListener dpl) {
        if (splash != null)
            splash.addDisplayPageListener(dpl);
        if (!listeners.contains(dpl))
            listeners.add(dpl);
    }

    public Component getRenderer() {
        return this;
    }

    /**
     * Always one page; the page methods below answer only page 0 and return null for any other.
     */
    public int getNumPages() {
        return 1;
    }

    public Hdr getPageHeader(int page) {
        if (splash != null && page == 0)
            return splash.getPageHeader(0);
        else
            return null;
    }

    public String getPageReport(int page, String repLabel) {
        if ("Diagnosis".equals(repLabel) && diagnosis != null)
            return diagnosis.getText();
        else if ("Clinical History".equals(repLabel) && history != null)
            return history.getText();
        else if ("Consultants Report".equals(repLabel) && report != null)
            return report.getText();
        else if ("Technical Advice".equals(repLabel) && advice != null)
            return advice.getText();
        else
            return null;
    }

    public void setParentReport(Object parent) {}

    public Object getParentReport() {
        return this;
    }

    public Object getPageImage(int page, boolean small, boolean normal, boolean big, boolean ultra, boolean looksLikeTV, int width, int height) {
        if (splash != null && page == 0)
            return splash.getPageImage(0, small, normal, big, ultra, looksLikeTV, width, height);
        else
            return null;
    }

    public Object getPageData(int page) {
        if (splash != null && page == 0)
            return splash.getPageData(0);
        else
            return null;
    }

    public Object getSelectedSubset(int page) {
        if (splash != null && page == 0)
            return splash.getSelectedSubset(0);
        else
            return null;
    }

    /**
     * Without a splash page, the panel's own size is used.
     */
    public Dimension getRenderedSize() {
        if (splash != null)
            return splash.getRenderedSize();
        else
            return getSize();
    }

    public void setDataSet(Vector dataSet) {
        AlertService alerts = getAlertService();
        if (alerts != null)
            alerts.alertDone(this);
        // Registers this viewer so splash load callbacks reach dataLoaded, which repaints the
        // splash page.
        splash.addDisplayPageListener(this);
        // With no data, the report panes are hidden and the splash page shows a single text file
        // saying that no data sets are attached.
        if (dataSet == null || dataSet.size() < 1) {
            tabs.setDivision(0d);  //-- slide all input panes out..
            Vector usels = new Vector();
            TextFile vlog = new TextFile();
            vlog.setText("No datsets attached");
            usels.addElement(vlog);
            splash.setDataSet(usels);
            return;
        }
       //-- create any clinsical report tabs..
        DataFile test = (DataFile) dataSet.elementAt(0);
        // The first element must be a DataFile, since the cast above throws otherwise, and it
        // supplies both the sender and the demographics tab.
        address.setFrom(test);
        demographics = new HeaderContent(test);
        tabs.addTab("Demographics", NCaseUI.getIcon("dicom/PN.gif"), demographics);
        // Each report tab takes its text from the same-named key in the first data file; a missing
        // key gives an empty tab.
        String histor = null;
        if (test != null)
            histor = (String) test.get("Clinical History");
        if (histor == null)
            histor = "";
        history = new ReportArea(histor);
        tabs.addTab("Clinical History", NCaseUI.getIcon("history.gif"), history);
        String diag = null;
        if (test != null)
            diag = (String) test.get("Diagnosis");
        if (diag == null)
            diag = "";
        diagnosis = new ReportArea(diag);
        tabs.addTab("Diagnosis", NCaseUI.getIcon("diagnosis.gif"), diagnosis);
        String radRep = null;
        if (test != null)
            radRep = (String) test.get("Consultants Report");
        if (radRep == null)
            radRep = "";
        report = new ReportArea(radRep);
        tabs.addTab("Consultants Report", NCaseUI.getIcon("report.gif"), report);
        String advice = null;
        if (test != null)
            advice = (String) test.get("Technical Advice");
        if (advice == null)
            advice = "";
        this.advice = new ReportArea(advice);
        tabs.addTab("Technical Advice", NCaseUI.getIcon("report.gif"), this.advice);
        
        //
        //-- display any numbered message parts and failed email attachments..
        
        String nextMessage="";
        // Numbered parts are looked up under each of these four prefixes followed by a space and
        // an index counting up from 1.
        String[] possibilities={"Message","Part","Failed Email","Message Status"};
        boolean found=false;
    	int nextMessageIdx=1;
    	if(test!=null){
    		// Indexes are tried in turn until one has none of the four keys. Example: "Message 1"
    		// and "Part 2" present with nothing at 3 add two tabs and stop after index 3; nothing
    		// at index 1 stops at once.
    		while(!found){
    			found=true;
    	    	for(int i=0;i<possibilities.length;i++){
    	    		nextMessage=possibilities[i]+" "+nextMessageIdx;
    	    		Object mess = test.get(nextMessage);
    	    		if(mess!=null){
    	    			found=false;
                        // Each message gets its own tab; the advice field keeps the
                        // "Technical Advice" text.
                        ReportArea messArea = new ReportArea((String ) mess);
                        // The tab title has no space, e.g. "Part2", unlike the lookup key "Part
                        // 2".
                        tabs.addTab(possibilities[i]+nextMessageIdx, NCaseUI.getIcon("message.gif"), messArea);
    	    		}
    	    	}
    	    	nextMessageIdx++;
    		}
    	}

        
        
       //-- make tabs visible..
        tabs.setDivision(0.725d);
        tabs.setSplitAt(4, 0.66d);
        // The splash page gets the data set only after all tabs exist, and the first tab, the
        // image page, is selected.
        splash.setDataSet(dataSet);
        tabs.setSelectedIndex(0);
    }

    /**
     * Falls back to "Content.." once dispose has cleared the splash page.
     */
    public String getTitle(boolean full) {
        if (splash != null)
           return splash.getTitle(full);
        else
            return "Content..";
    }

    public void setTitle(String t) {
        if (splash != null)
           splash.setTitle(t);
    }

    public boolean getIsOneStudy() {
        if (splash != null)
            return splash.getIsOneStudy();
        else
            return false;
    }

    public TvContainer getTv() {
        if (splash != null)
            return splash.getTv();
        else
            return null;
    }

    public DataFile getTvData(int current) {
        if (splash != null)
           return splash.getTvData(current);
        else
            return null;
    }
}
