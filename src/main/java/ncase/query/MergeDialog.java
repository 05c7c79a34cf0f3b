/*
 * Analyzes a multi-list selection of DICOM instances, optionally with one worklist entry, on a
 * background thread and shows what varies across the selection: primary and secondary
 * demographics, modalities, study fields and UIDs. analyzeAndMerge stores the source models, item
 * ids and destination, then starts run. run expands each item to SOP URLs, passes every file
 * header to MergePanel.addAnalysis, asks MergePanel.getMergeStrategy for a strategy and calls
 * implementMerge. implementMerge schedules every SOP in modelLUT on a MergeStore, registers the
 * dialog as model provider, store interpose and transfer listener, and lets doStoreChanges coerce
 * each stored file through MergePanel.coerce. The dialog and its inner panels share the analysis
 * collections primaryDemographics, secondaryDemographics, modalities, studyDetails and uids, which
 * MergePanel creates and clears.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import ncase.swing.LabelledPanel;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.RisListModel;
import ncase.tree.Thumbnail;
import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.Kvp;
import ncase.util.ListFields;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.Sequence;

/**
*A dialog to analyze a multi-list selection to see if merge is possible.
*
*<br>This dialog will provide the user a visual analysis of the selection so
*that they can understand the issues with merging their selection. Where any
*ambiguity of data exists the user will be prompted to interact with this
*dialog to remove all ambiguity.
*/
public class MergeDialog
    extends JDialog
    implements ActionListener, Runnable,
               StorageInterpose, ListModelProvider, TransferListener
{
    /**
     * Dialog size in pixels, used both for the scroll panel's preferred size and to centre the
     * dialog on the screen in initialize.
     */
    private static int EWIDTH = 640;
    private static int EHEIGHT = 600;
    /**
     * Set true by dispose and reset to false each time analyzeAndMerge starts a new analysis.
     */
    private boolean disposed;
    /**
     * The thread running run() for the current analysis; dispose interrupts it and drops the
     * reference.
     */
    private Thread analyzer;

    /**
     * Strategy codes returned by MergePanel.getMergeStrategy and kept in decidedStrategy;
     * implementMerge acts on study and series, reports image as unsupported, and does nothing for
     * the other two codes.
     */
    public static final int UNMERGABLE_MODALITY_MIX = -1;
    public static final int MERGE_NOT_REQUIRED = 0;
    public static final int MERGE_AS_NEW_STUDY = 1;
    public static final int MERGE_AS_NEW_SERIES = 2;
    public static final int MERGE_AS_NEW_IMAGE = 3;

    //secondary demographics
    private static final String[] mergableKeys = {
         "[0x0010][0x1001]"     //Other Patient Names
        ,"[0x0010][0x1000]"     //Other Patient IDs
        ,"[0x0010][0x1040]"     //Address
        ,"[0x0010][0x2154]"     //Telephone
        ,"[0x0008][0x0090]"     //Referring Physician
    };
    //study level fields
    private static final String[] studyKeys = {
         "[0x0008][0x0020]"     //Study Date
        ,"[0x0008][0x0030]"     //Study Time
        ,"[0x0020][0x0010]"     //Study ID
        ,"[0x0008][0x0050]"     //Accession Number
        ,"[0x0008][0x1030]"     //Study Description
        ,"[0x0032][0x4000]"     //Study Comments
    };
    /**
     * A trimmed string value shorter than this is never treated as a UID in addAnalysis;
     * candidates must also have at least three dot-separated parts and pass DicomDict.isUID.
     */
    private static final int MINIMUM_UID_LENGTH = 20;
    //UIDs that are never translated
    private static final String[] unchangableUIDs = {
         "[0x0008][0x0014]"     //Instance Creator UID
        ,"[0x0008][0x0016]"     //SOP Class UID
        ,"[0x0008][0x1150]"     //Referenced SOP Class UID
        ,"[0x0008][0x9123]"     //Creator-Version UID

        ,"[0x0020][0x9164]"     //Dimension Organization UID
        ,"[0x0028][0x1199]"     //Palette Color Lookup Table UID
    };
    /**
     * One "pid+name+dob+sex" key per distinct primary demographic combination, so each combination
     * is added to the PrimaryDemographics panel only once.
     */
    private Vector primaryDemographics;
    /**
     * Maps a primary demographic key to an array of Vectors, one per distinct set of mergableKeys
     * values seen for that patient; filled through MergePanel.addIfUnique.
     */
    private Hashtable secondaryDemographics;
    /**
     * Distinct modality codes in the order first seen; a header without a modality contributes
     * "OT".
     */
    private Vector modalities;
    /**
     * Same structure as secondaryDemographics but holding studyKeys values per primary demographic
     * key.
     */
    private Hashtable studyDetails;
    /**
     * Maps each UID string to the Vector of tag keys it was found under; drives the distinct study
     * and series counts and the cross-tag replacement in UIDAnalysis.coerce.
     */
    private Hashtable uids;

    /**
     * Set at the end of run and read by implementMerge, including when a section's go button
     * re-triggers it, and by doStoreChanges for every stored file.
     */
    private int decidedStrategy = MERGE_NOT_REQUIRED;

    /**
     * Parallel to itemsToAnalyze: entry ii of that array is an item id within model ii.
     */
    private QueryListModel[] modelsToAnalyze;
    private String[] itemsToAnalyze;
    /**
     * Maps each SOP URL found in run to the model it came from; loadTransferManager uses it as the
     * work list and provideModel as a last lookup.
     */
    private Hashtable modelLUT;
    /**
     * Destination model; its last query string is the host every SOP is written to.
     */
    private QueryListModel mergeDest;

    /**
    *Creates a modeless dialog.
    */
	public MergeDialog(Frame parent, String title)
    {
        // The third argument false makes the dialog modeless, so the caller's frame stays usable
        // while the analysis thread works.
        super(parent, title, false);

        // All components are built here, before analyzeAndMerge can be called, because
        // MergePanel's constructor creates the shared analysis collections.
        initialize();
    }

    /**
    *The content is a ScrollPanel viewing a MergePanel.
    */
    private void initialize()
    {
        // Closing only hides the dialog, so its panels and analysis state survive until dispose.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        // The dialog is passed in so the panel can create and share its collections; the go
        // listener is stored before any section panel exists and handed to them later in
        // addAnalysis.
        MergePanel mergePanel = new MergePanel(this);
        mergePanel.setGoListener(this);
        // getMergePanel relies on this ScrollPanel being the content pane and the MergePanel being
        // its view.
        ScrollPanel panel = new ScrollPanel(this, mergePanel);
        panel.setPreferredSize(new Dimension(EWIDTH, EHEIGHT));
        panel.setBounds(0,0,EWIDTH,EHEIGHT);

        setContentPane(panel);

        //centre on the screen
        Dimension d = new Dimension(1024,768);
        try {
            d = Toolkit.getDefaultToolkit().getScreenSize();
        } catch (Exception e) { /*ignore*/ }
        // Centres the dialog: on a 1920x1080 screen the origin is ((1920-640)/2, (1080-600)/2) =
        // (640, 240).
        setBounds( (d.width - EWIDTH) / 2, (d.height - EHEIGHT) / 2,
                   EWIDTH, EHEIGHT);

        // Resizing is allowed because the content scrolls vertically and every panel lays itself
        // out from its current size.
        setResizable(true);
    }

    private MergePanel getMergePanel()
    {
        // The cast holds only while the content pane set in initialize is unchanged.
        return ((ScrollPanel)getContentPane()).getMergePanel();
    }

    /**
    *Analyze various DataSource/Items - to determine if they can be merged
    *with respect to the chosen destination.
    */
    public void analyzeAndMerge(QueryListModel[] models, String[] items,
                                QueryListModel dest)
    {
        // Without a destination there is nowhere to write, so the dialog is hidden and no analysis
        // thread is started.
        if (dest == null) {
            NCaseUI.trace("MergeDialog","analyzeAndMerge - destination cannot be null", 2);
            setVisible(false);
            return;
        }
        modelsToAnalyze = models;
        itemsToAnalyze = items;
        // A fresh lookup table per call keeps SOPs from an earlier analysis out of the next
        // transfer.
        modelLUT = new Hashtable();
        mergeDest = dest;

        // Each call starts a new analyzer thread; run reads the fields assigned just above.
        disposed = false;
        analyzer = new Thread(this, "MergeAnalysis");
        analyzer.start();
    }

    /**
     * Runs on the analyzer thread: expands every selected item to files, adds each header to the
     * analysis, then decides and starts the merge; failures of a single item are logged and
     * skipped, while a worklist failure stops the run.
     */
    public void run()
    {
        MergePanel mergePanel = getMergePanel();
        // Removes the section panels and empties the shared collections so a repeated analysis
        // starts from nothing.
        mergePanel.clearAnalysis();

        // Guards against run being started without analyzeAndMerge having supplied data.
        if (modelsToAnalyze == null || itemsToAnalyze == null) {
            setStatus("Error: run with no data!");
            NCaseUI.trace("MergeDialog","run - null data "+modelsToAnalyze+"/"+itemsToAnalyze, 2);
            return;
        }
        try {
            String[] sops;
            // The progress total starts at one per selected item and grows as items expand; for
            // two items where the first expands to 3 SOPs, the total becomes 2 + (3 - 1) = 4, so
            // the "done of total" display can rise during the run.
            int numSOPS = itemsToAnalyze.length;
            int done = 0;
            int ii;
            DataFile instanceFiles[];

            for (ii = 0; ii < itemsToAnalyze.length; ii++) {
                setStatus("Analyzing selection "+(ii+1));

                if (modelsToAnalyze[ii] != null && itemsToAnalyze[ii] != null) {
                    // The item's index in its model doubles as the expansion code for getDataURLs;
                    // items not found in their model are skipped silently.
                    int expansionCode = modelsToAnalyze[ii].indexOf(itemsToAnalyze[ii]);
                    if (expansionCode >= 0) {
                        // Worklist models supply a single header built by extractWorklist instead
                        // of image files.
                        if (modelsToAnalyze[ii] instanceof DicomModalityWorklistModel
                         || modelsToAnalyze[ii] instanceof RisListModel) 
                        {
                            //worklist
                            try {
                                // addWorklistSet both analyzes the header and marks its values as
                                // the worklist choices in every section.
                                mergePanel.addWorklistSet(extractWorklist(modelsToAnalyze[ii] ,itemsToAnalyze[ii]));
                                setTitle( NCaseUI.getTranslation("Merge with Worklist")+"...");
                            } catch (Exception ew) {
                                // Any failure to build the worklist header ends the run before a
                                // strategy is chosen, leaving the partial analysis on screen.
                                ew.printStackTrace();
                                setStatus("Stopped. Could not use this worklist");
                                return;
                            }
                        } else {
                            // DICOM list models are expanded down to individual image URLs by
                            // querying; other models report their URLs directly.
                            if (modelsToAnalyze[ii] instanceof DicomListModel)
                                sops = listAllSOPS((DicomListModel)modelsToAnalyze[ii], itemsToAnalyze[ii]);
                            else
                                sops = modelsToAnalyze[ii].getDataURLs(expansionCode);

                            // A model that yields no URL list is logged and skipped; the progress
                            // total keeps the one count this item contributed.
                            if (sops == null) {
                                NCaseUI.trace("MergeDialog","run - null list for "+modelsToAnalyze[ii]+"/"+expansionCode, 2);
                                continue;
                            }
                            //if any expansion items are within a selection count them as well.
                            if (sops.length > 1) {
                                // The item already counted as one SOP, so only the extra URLs are
                                // added to the total.
                                numSOPS += (sops.length - 1);
                                mergePanel.setSOPSAnalyzed(done, numSOPS);
                            }
                            for (int jj = 0; jj < sops.length; jj++) {
                                //remember the list model each SOP came from
                                modelLUT.put(sops[jj], modelsToAnalyze[ii]);

                                // The URL is recorded in modelLUT first, so the transfer later
                                // knows which source model to read it from; a URL seen twice keeps
                                // the later model.
                                instanceFiles = modelsToAnalyze[ii].getDataFiles(sops[jj]);
                                if (instanceFiles != null) {
                                    // A SOP may map to several files; each extra file raises the
                                    // progress total by one.
                                    if (instanceFiles.length > 1)
                                        numSOPS += (instanceFiles.length - 1); 
                                    for (int kk = 0; kk < instanceFiles.length; kk++) {
                                        //substitute a file instance if we do not have one
                                        if (! (instanceFiles[kk] instanceof DicomFile)) {
                                            // Non-DICOM data files are wrapped so addAnalysis and
                                            // the later coercion always work on a DicomFile.
                                            instanceFiles[kk] = new DicomFile(instanceFiles[kk]);
                                        }
                                        done++;
                                        // Each file header feeds the demographic, modality, study
                                        // and UID analysis before the progress count updates.
                                        mergePanel.addAnalysis((DicomFile)instanceFiles[kk]);
                                        mergePanel.setSOPSAnalyzed(done, numSOPS);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    NCaseUI.trace("MergeDialog","run - null entry at "+ii, 2);
                    continue;
                }
            }
            // The strategy is decided only after every header has been collected; if a section
            // still needs the user's choice, implementMerge stops with a status message and the
            // merge resumes when a go button fires.
            decidedStrategy = mergePanel.getMergeStrategy();
            implementMerge();
        } catch (Exception e) {
            //will leave a partial display on the window
            NCaseUI.trace("MergeDialog", "run - "+e, 2);
            // An exception ends the run with whatever sections were already filled still
            // displayed.
            e.printStackTrace();
        }
    }

    /**
     * Schedules one transfer per SOP from its source model's last query to the destination's last
     * query; the final flag is true only for the last key enumerated, and Hashtable enumeration
     * order does not follow selection order.
     */
    private void loadTransferManager(TransferManager mgr)
    {
        String host = mergeDest.getLastQuery();
        Enumeration enumr = modelLUT.keys();
        String[] sop = new String[1];
        String sourceURL;
        while(enumr.hasMoreElements()) {
            sop[0] = (String)enumr.nextElement();
            sourceURL = ((QueryListModel)modelLUT.get(sop[0])).getLastQuery();
            mgr.schedule(sourceURL, sop, host, !enumr.hasMoreElements());
        }
    }

    /**
     * Translates the status before appending the trailing ellipsis, so translation keys are the
     * bare phrases.
     */
    private void setStatus(String status)
    {
        getMergePanel().setStatus(NCaseUI.getTranslation(status)+"...");
    }
  
    /**
     * A "go" command from any section panel re-runs implementMerge with the strategy computed
     * earlier, which is how a merge proceeds once the user has confirmed the choices; other
     * commands are ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        String action = e.getActionCommand();
        MergePanel mergePanel = getMergePanel();

        if ("go".equals(action)) {
            implementMerge();
        } else {
            return;
        }
    }

    /**
     * The try block also covers an analyzer that was never started, so calling this before
     * analyzeAndMerge does not fail.
     */
    public void dispose()
    {
        disposed = true;
        try {
            analyzer.interrupt();
        } catch (Exception e) { }
        analyzer = null;
    }

    /**
    *Builds a header from a worklist entry. Patient demographics missing from
    *the entry are taken from the parent patient node. If the entry has no
    *accession number the entry is expanded to get the complete record; if
    *this returns more than one row the analysis has failed.
    */
    private Hdr extractWorklist(QueryListModel model, String id)
    throws QueryException
    {
        // All field values of the list entry, keyed for the header, form the starting worklist
        // header.
        ListFields fields = model.getFields();
        Hdr worklistHdr = new Hdr( fields.getAllFieldValues(id, true));

        //if Parent exists - may contain Patient demographics not present in list!
        String patientID = worklistHdr.getString("[0x0010][0x0020]");
        // Parent demographics are consulted only when the entry lacks a patient ID, and only if
        // the node is a patient node with a list model.
        if (patientID == null || patientID.trim().length() < 1) {
            DefaultMutableTreeNode parentNode = model.getNode();
            if (parentNode instanceof PatientTreeNode) {
                QueryListModel parentModel = ((PatientTreeNode)parentNode).getListModel();
                if (parentModel != null) {
                    ListFields parentFields = parentModel.getFields();
                    Hdr parentDemographics = new Hdr( parentFields.getAllFieldValues(parentNode.toString(), true));
                    // The parent header replaces the entry's header only when the parent actually
                    // has a patient ID.
                    if (parentDemographics.getString("[0x0010][0x0020]") != null) {
                        //override any blank fields in this list's entry with parents
                        parentDemographics.copy(worklistHdr);
                        worklistHdr = parentDemographics;
                    }
                }
            }
        }
        //if there is no acc no, we must query further to get complete record
        if (worklistHdr.getString("[0x0008][0x0050]") == null) {
            // Without an accession number the entry is expanded and re-queried; anything other
            // than exactly one row, or a row still lacking an accession number, raises a
            // QueryException that makes run stop.
            QueryListModel wlModel = model.getExpansionInstance(id);

            wlModel.doQuery();
            if (wlModel.size() != 1) {
                throw new QueryException("Ambiguous Worklist");
            }
            //overwrite fields with fuller list
            fields = wlModel.getFields();
            String wlid = (String)wlModel.elementAt(0);
            if (fields.getFieldValue(wlid, "Accession Number") == null)
                throw new QueryException("Empty Worklist");
            String fname;
            String dicoName;
            //copy every field that has a DICOM tag name
            for (int ii =0; ii < fields.getNumberOfFields(); ii++) {
                // Field names that DicomDict maps to a bracketed tag key are copied from the
                // fuller row, overwriting the same tags in the header; other fields are left out.
                fname = fields.getFieldName(ii);
                dicoName = DicomDict.getDicomName(fname);
                if (dicoName.startsWith("[0x"))
                    worklistHdr.put(dicoName, fields.getFieldValue(wlid, fname));
            }
        }
        //requested procedure description becomes the study description
        String val = worklistHdr.getString("[0x0032][0x1060]");
        if (val != null)
            worklistHdr.put("[0x0008][0x1030]", val);
        //modalities in study
        val = worklistHdr.getString("[0x0008][0x0061]");
        // Copying the modalities-in-study value into the modality tag means addAnalysis sees the
        // worklist's modality instead of defaulting to "OT".
        if (val != null)
            worklistHdr.put("[0x0008][0x0060]", val);
        
        //scheduled start time/date become the study time/date
        val = worklistHdr.getString("[0x0040][0x0003]");
        // Study date is filled from the scheduled date only when a scheduled time is also present;
        // otherwise only the study time is taken from the fallback tag, and the study date is left
        // as it was.
        if (val != null) {
            worklistHdr.put("[0x0008][0x0030]", val);
            val = worklistHdr.getString("[0x0040][0x0002]");
            if (val != null) {
                worklistHdr.put("[0x0008][0x0020]", val);
            }
        } else {
            val = worklistHdr.getString("[0x0040][0x0245]");
            if (val != null) {
                worklistHdr.put("[0x0008][0x0030]", val);
            }
        }
        //list should have NO missing values! (during translation)
        for (int ii = 0; ii < mergableKeys.length; ii++) {
            // Blank entries make every secondary and study key present, so addDataSet, which keeps
            // blanks for worklist data, creates a row and a worklist value for every key.
            if (worklistHdr.getString(mergableKeys[ii]) == null)
                worklistHdr.put(mergableKeys[ii], "");
        }
        for (int ii = 0; ii < studyKeys.length; ii++) {
            if (worklistHdr.getString(studyKeys[ii]) == null)
                worklistHdr.put(studyKeys[ii], "");
        }
        return worklistHdr;
    }

    private String[] listAllSOPS(DicomListModel model, String item)
    throws QueryException
    {
        Vector sops = new Vector();
        if (model instanceof DicomStudyList) {
            //series within study
            DicomSeriesList ser;
            DicomImageList img;
            ListFields fields;
            String id;
            // A study item is expanded to its series list and each series to its image list,
            // running one query per level, so a study with 4 series issues 5 queries.
            ser = (DicomSeriesList)model.getExpansionInstance(item);
            ser.doQuery();
            for (int ii = 0; ii < ser.size(); ii++) {
                img = (DicomImageList)ser.getExpansionInstance((String)ser.getElementAt(ii));
                img.doQuery();
                fields = img.getFields();
                if (DicomImageList.isFileURL(img.getLastQuery())) {
                    String lastURL = img.getLastQuery();
                    for (int jj = 0; jj < img.size(); jj++) {
                        id = (String)img.elementAt(jj);
                        sops.addElement(lastURL+"/"
                           +NCaseUI.uidToFilename(fields.getFieldValue(id, "Image UID")));
                    }
                } else {
                    // The study and series UIDs come from the image list's own query parameters,
                    // not from the image rows.
                    String lastURL = img.getLastQuery()+"/"
                                   +img.getParameter("[0x0020][0x000d]")+"/"
                                   +img.getParameter("[0x0020][0x000e]");
                    for (int jj = 0; jj < img.size(); jj++) {
                        id = (String)img.elementAt(jj);
                        sops.addElement(lastURL+"/"
                           +fields.getFieldValue(id, "Image UID"));
                    }
                }
            }
        } else if (model instanceof DicomSeriesList) {
            DicomImageList img;
            ListFields fields;
            String id;
            // A series item needs only its image list to be expanded and queried.
            img = (DicomImageList)model.getExpansionInstance(item);
            img.doQuery();
            fields = img.getFields();
            if (DicomImageList.isFileURL(img.getLastQuery())) {
                String lastURL = img.getLastQuery();
                for (int jj = 0; jj < img.size(); jj++) {
                    id = (String)img.elementAt(jj);
                    sops.addElement(lastURL+"/"
                        +NCaseUI.uidToFilename(fields.getFieldValue(id, "Image UID")));
                }
            } else {
                String lastURL = img.getLastQuery()+"/"
                               +img.getParameter("[0x0020][0x000d]")+"/"
                               +img.getParameter("[0x0020][0x000e]");
                for (int jj = 0; jj < img.size(); jj++) {
                    id = (String)img.elementAt(jj);
                    sops.addElement(lastURL+"/"
                       +fields.getFieldValue(id, "Image UID"));
                }
            }
        } else if (model instanceof DicomImageList) {
            DicomImageList img;
            ListFields fields;
            String id;
            // An image item is already at SOP level, so no query is run and only that one URL is
            // produced.
            img = (DicomImageList)model;
            fields = img.getFields();
            if (DicomImageList.isFileURL(img.getLastQuery())) {
                String lastURL = img.getLastQuery();
                id = item;
                sops.addElement(lastURL+"/"
                  +NCaseUI.uidToFilename(fields.getFieldValue(id, "Image UID")));
            } else {
                String lastURL = img.getLastQuery()+"/"
                               +img.getParameter("[0x0020][0x000d]")+"/"
                               +img.getParameter("[0x0020][0x000e]");
                id = item;
                sops.addElement(lastURL+"/"
                  +fields.getFieldValue(id, "Image UID"));
            }
        }
        String[] str = new String[sops.size()];
        for (int ii = 0; ii < str.length; ii++)
            str[ii] = (String)sops.elementAt(ii);
        return str;
    }

    /**
     * Acts on decidedStrategy: study and series strategies open a MergeStore after loading it with
     * every SOP; the new-study path first requires every section to be confirmed, while the
     * new-series path does not check.
     */
    private void implementMerge()
    {
        MergePanel mergePanel = getMergePanel();

        switch (decidedStrategy) {
            case MERGE_AS_NEW_STUDY:
                if (! mergePanel.hasNoProblems()) {
                    setStatus("Stopped. You must Select Values to use...");
                    return;
                }
                setStatus("Creating a new Study");

                // The store gets the dialog as model provider, store interpose and transfer
                // listener before any SOP is scheduled, so each scheduled transfer can find its
                // models and coerce its files.
                MergeStore study = new MergeStore(this,
                                                  NCaseUI.getParentFrame(this),
                                                  NCaseUI.getTranslation("Writing Merged Study")+"...");
                study.addQueryModelProvider(this);
                study.addStoreInterpose(this);
                study.setTransferListener(this);
                loadTransferManager(study);
                // Shown only after loadTransferManager has scheduled all SOPs.
                study.show();
                break;
            case MERGE_AS_NEW_SERIES:
                setStatus("Creating a new Series");

                MergeStore series = new MergeStore(this,
                                                  NCaseUI.getParentFrame(this),
                                                  NCaseUI.getTranslation("Writing Merged Series")+"...");
                series.addQueryModelProvider(this);
                series.addStoreInterpose(this);
                series.setTransferListener(this);
                loadTransferManager(series);
                series.show();
                break;
            case MERGE_AS_NEW_IMAGE:
                // A multi-frame merge is reported to the user and no transfer is started.
                setStatus("Creating a MultiFrame Image is Unsupported");
                return;
            // MERGE_NOT_REQUIRED and UNMERGABLE_MODALITY_MIX start nothing; the status already
            // shown by getMergeStrategy stays.
            default:
                break;
        }
    }

    /**
    *Applies the chosen values and UID translations to each file as it is
    *stored.
    */
    public DataFile doStoreChanges(DataFile file)
    {
        // The file is modified in place by MergePanel.coerce and the same object is returned.
        MergePanel mergePanel = getMergePanel();
        mergePanel.coerce(file, decidedStrategy);
        return file;
    }

    /**
    *Returns the merge destination when writing to it, otherwise a source
    *model matching the URL, or null if none is known.
    */
    public QueryListModel provideModel(String lastURL, boolean isWriting)
    {
        // Lookup order: the destination when writing to its URL, then a selected source model
        // whose last query matches, then the SOP URL table; null when none match.
        if (isWriting && mergeDest != null) {
            if (lastURL.equals(mergeDest.getLastQuery()))
                return mergeDest;
        }
        if (modelsToAnalyze != null) {
            for (int ii = 0; ii < modelsToAnalyze.length; ii++) {
                if (modelsToAnalyze[ii].getLastQuery().equals(lastURL))
                    return (modelsToAnalyze[ii]);
            }
        }
        if (modelLUT != null) {
            Object model = modelLUT.get(lastURL);
            if (model != null)
                return (QueryListModel)model;
        }
        System.out.println("MergeDialog NO Model for "+lastURL);
        return null;
    }

    /**
    *Hides and disposes the dialog once all transfers are done.
    */
    public void transferDone(Object src, QueryListModel dest)
    {
        // Only a null destination, as sent by MergeStore.doneAllTransfers, closes the dialog;
        // other notifications are ignored.
        if (dest == null) {
            setVisible(false);
            dispose();
            return;
        }
    }

    ////////////////////////////////////////////////////////////////////
    //////////////////////////  I N N E R  /////////////////////////////
    ////////////////////////////////////////////////////////////////////

    protected static class ScrollPanel
        extends JScrollPane 
    {
        /**
         * Scroll pane whose view is the MergePanel; the dialog reaches the panel only through
         * getMergePanel.
         */
        private final MergeDialog dialog;
        public ScrollPanel(MergeDialog dialog, MergePanel panel)
        {
            super(panel);
            this.dialog = dialog;
            // The vertical bar is always shown so the content width does not jump when sections
            // grow past the visible height.
            setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }
        public MergePanel getMergePanel()
        {
            return (MergePanel)getViewport().getView();
        }
    }
    /**
    *Stacks the status, demographics, modalities, study and UID panels.
    */
    protected static class MergePanel
        extends JPanel
    {
        /**
         * Section panels are null until the first header is analyzed and again after
         * clearAnalysis; status is created once and stays first.
         */
        MergeStatus status;
        PrimaryDemographics primaryPanel;
        ValueVariations secondaryPanel;
        Modalities modalitiesPanel;
        ValueVariations studyPanel;
        UIDAnalysis uidAnalysis;

        Font sectionTitleFont;
 
        /**
         * Kept so panels created later in addAnalysis receive the go listener set before they
         * existed.
         */
        ActionListener goListener;
        private final MergeDialog dialog;

        public MergePanel(MergeDialog dialog)
        {
            this.dialog = dialog;
            primaryPanel = null;
            secondaryPanel = null;
            modalitiesPanel = null;
            studyPanel = null;
            uidAnalysis = null;

            // With no layout manager, doLayout below stacks the children itself.
            setLayout(null);
            setOpaque(true);
            setBackground(Color.white);

            // The dialog's shared collections are created here, so a MergePanel must exist before
            // run or clearAnalysis touch them.
            dialog.primaryDemographics = new Vector();
            dialog.secondaryDemographics = new Hashtable();
            dialog.uids = new Hashtable(); //HASH uid -> Vector(of tags)
            dialog.modalities = new Vector();
            dialog.studyDetails = new Hashtable();

            sectionTitleFont = NCaseUI.getFont("MergeDialog.sectionTitleFont",
                                               new Font("Dingbats",
                                                        Font.BOLD, 14));

            // The status panel is always the only child until analysis starts; addAnalysis relies
            // on that to detect missing sections.
            status = new MergeStatus(dialog, NCaseUI.getTranslation("Reading")+"...");
            status.setTitleFont( sectionTitleFont);
            add( status);
        }

        /**
         * Removes the five section panels, leaving only the status panel, so the next addAnalysis
         * rebuilds them; also empties all shared collections and clears the progress count.
         */
        public void clearAnalysis()
        {
            if (primaryPanel != null) {
                remove(primaryPanel);
                primaryPanel = null;
            }
            if (secondaryPanel != null) {
                remove(secondaryPanel);
                secondaryPanel = null;
            }
            if (modalitiesPanel != null) {
                remove(modalitiesPanel);
                modalitiesPanel = null;
            }
            if (studyPanel != null) {
                remove(studyPanel);
                studyPanel = null;
            }
            if (uidAnalysis != null) {
                remove(uidAnalysis);
                uidAnalysis = null;
            }
            dialog.primaryDemographics.clear();
            dialog.secondaryDemographics.clear();
            dialog.uids.clear();
            dialog.modalities.clear();
            dialog.studyDetails.clear();

            status.setText( NCaseUI.getTranslation("Wait - Checking selection")+"...");
            status.setSOPSAnalyzed(0,0);
        }
        /**
        *Adds a worklist entry to the analysis and marks its values as the
        *worklist values.
        */
        public void addWorklistSet(Hdr uniqueWorklistSet)
        {
            // addAnalysis runs first so the section panels and rows exist before the worklist
            // values are marked in them.
            addAnalysis(uniqueWorklistSet, true);
            primaryPanel.setWorklistSet(uniqueWorklistSet);
            secondaryPanel.setWorklistSet(uniqueWorklistSet);
            studyPanel.setWorklistSet(uniqueWorklistSet);
        }

        public void addAnalysis(Hdr tags)
        {
            addAnalysis(tags, false);
        }
        /**
        *Adds one header to the analysis, creating the section panels on
        *first use.
        */
        public void addAnalysis(Hdr tags, boolean isWorkListOperation)
        {
            // Panels are created in stacking order: status, primary, secondary, modalities, study,
            // UIDs; the modalities panel gets no go listener because it has no confirmation step.
            if (getComponentCount() < 2) { //only the status panel is present
                status.setText( NCaseUI.getTranslation("Analyzing Demographics & collecting UIDs")+"...");

                primaryPanel = new PrimaryDemographics(dialog);
                primaryPanel.setTitleFont( sectionTitleFont);
                if (goListener != null)
                    primaryPanel.addGoListener(goListener);
                add( primaryPanel);

                secondaryPanel = new ValueVariations(dialog, "Secondary Demographics");
                secondaryPanel.setTitleFont(sectionTitleFont);
                if (goListener != null)
                    secondaryPanel.addGoListener(goListener);
                add( secondaryPanel);

                modalitiesPanel = new Modalities(dialog);
                modalitiesPanel.setTitleFont(sectionTitleFont);
                add( modalitiesPanel);

                studyPanel = new ValueVariations(dialog, "Study Details");
                studyPanel.setTitleFont(sectionTitleFont);
                if (goListener != null)
                    studyPanel.addGoListener(goListener);
                add( studyPanel);

                uidAnalysis = new UIDAnalysis(dialog, "UID Analysis & Translation");
                uidAnalysis.setTitleFont(sectionTitleFont);
                if (goListener != null)
                    uidAnalysis.addGoListener(goListener);
                add( uidAnalysis);

                doLayout();
                repaint();
            }
            //primary demographics
            String pid = tags.getString("[0x0010][0x0020]", "");
            String name = tags.getString("[0x0010][0x0010]", "");
            String dob = tags.getString("[0x0010][0x0030]", "");
            String sex = tags.getString("[0x0010][0x0040]", "");
  
            // Joins the four primary values with "+", e.g. "P1+NAME+19700101+M", giving one key
            // per patient combination.
            String pid_name_dob_sex = pid + "+" + name + "+" + dob + "+" + sex;
            if (! dialog.primaryDemographics.contains(pid_name_dob_sex)) {
                dialog.primaryDemographics.addElement(pid_name_dob_sex);
                primaryPanel.addDemographicSet( pid, name, dob, sex);
            }
            // Secondary values are collected in mergableKeys order with "" for a missing tag, so
            // vectors compare position by position in addIfUnique.
            Vector secondaryValues = new Vector();
            for (int ii = 0; ii < mergableKeys.length; ii++) {
                secondaryValues.addElement(tags.getString(mergableKeys[ii],""));
            }
            // A header without a modality counts as "OT", which getSignificantModalityCount
            // ignores.
            String modality = tags.getString("[0x0008][0x0060]", "OT");
            if (! dialog.modalities.contains(modality)) {
                dialog.modalities.addElement(modality);
                modalitiesPanel.addModality(modality);
            }
            // Secondary values are grouped under the primary key, so only a new combination of
            // values for that patient adds a row set to the panel.
            if (addIfUnique(dialog.secondaryDemographics, pid_name_dob_sex, secondaryValues)) {
                secondaryPanel.addDataSet(mergableKeys, secondaryValues, isWorkListOperation);
            }
            Vector studyDetail = new Vector();
            for (int ii = 0; ii < studyKeys.length; ii++) {
                studyDetail.addElement(tags.getString(studyKeys[ii], ""));
            }
            if (addIfUnique(dialog.studyDetails, pid_name_dob_sex, studyDetail))
                studyPanel.addDataSet(studyKeys, studyDetail, isWorkListOperation);

            //investigate UIDs
            Enumeration keys = tags.keys();
            // Keys and elements are walked in step, relying on both enumerations of the header
            // giving the same order.
            Enumeration elements = tags.elements();
            String tag;
            Object elem;

            while (keys.hasMoreElements()) {
                tag = (String)keys.nextElement();
                elem = elements.nextElement();
                // Only string values under bracketed tag keys are checked; a value must be at
                // least 20 characters after trimming and have at least three dot-separated parts
                // before DicomDict.isUID is consulted.
                if (tag.startsWith("[0x") && (elem instanceof String)) {
                    String uid = ((String)elem).trim();
                    if (uid.length() >= MINIMUM_UID_LENGTH) {
                       if ((new StringTokenizer(uid, ".")).countTokens() >= 3) {//enough pieces
                            if (DicomDict.isUID(uid)) {
                                // A UID not starting with "1." only prints a warning; it is still
                                // analyzed.
                                String authority = "1";
                                if (! uid.startsWith( authority + "."))
                                    System.out.println("Warning: Merge found possible non ISO UID="
                                                        +uid+" in "+tag+"="+DicomDict.getDescription(tag));

                                boolean neverChanges = false;
                                // Matching with endsWith excludes these tags also when nested
                                // inside a sequence key.
                                for (int jj = 0; jj < unchangableUIDs.length; jj++) {
                                    if (tag.endsWith(unchangableUIDs[jj])) {
                                        neverChanges = true;
                                        break;
                                    }
                                }
                                if (! neverChanges) {
                                    // A new UID, or a known UID under a new tag, gets a variation
                                    // in that tag's record; the same UID again under the same tag
                                    // is counted by incOccurances, which flags repeated SOP
                                    // Instance UIDs.
                                    if (addIfUniqueUID(dialog.uids, uid, tag)) {
                                        uidAnalysis.addUID(tag, uid);
                                    } else {
                                        uidAnalysis.incOccurances(tag, uid);
                                    }
                                }
                            }
                        }
                    }
                }
            }//end while
        }

        public void doLayout()
        {
            //these will all be stacked
            Dimension cd = getSize();
            // Every child is placed at full width and its preferred height, one under another from
            // the top, with no gaps.
            int ypos = 0;
            int borderSize = 0;
            Component component;

            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                Dimension size = component.getPreferredSize();
                component.setBounds(borderSize, ypos, cd.width, size.height);
                component.doLayout();
                ypos += size.height;
            }
        }

        /**
         * Height is the sum of the children's preferred heights and width the widest child,
         * matching the stacking in doLayout.
         */
        public Dimension getPreferredSize()
        {
            int height = 0;
            int width = 0;
            Component component;

            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                Dimension cd = component.getPreferredSize();
                height += cd.height;
                if (cd.width > width)
                    width = cd.width;
            }

            return new Dimension( width, height);
        }
 
        /**
         * The listener is stored for panels created later and also applied to any that already
         * exist.
         */
        public void setGoListener(ActionListener a)
        {
            goListener = a;
            if (primaryPanel != null)
                primaryPanel.addGoListener(a);
            if (secondaryPanel != null)
                secondaryPanel.addGoListener(a);
            if (studyPanel != null)
                studyPanel.addGoListener(a);
            if (uidAnalysis != null)
                uidAnalysis.addGoListener(a);
        }
        /**
        *Decides the merge strategy from the modalities, sources and UIDs
        *found, and sets up the matching UID translation.
        */
        public int getMergeStrategy()
        {
            // Columns with a single value are selected first, so sections without variation need
            // no user action and keep their confirmation hidden.
            status.setSOPSAnalyzed(0,0);
            status.setText(NCaseUI.getTranslation("Calculating Merge Strategy")+"...");

            primaryPanel.autoSelectSingleOptionColumns();
            secondaryPanel.autoSelectSingleOptionColumns();
            studyPanel.autoSelectSingleOptionColumns();

            int numSignificantModalities = getSignificantModalityCount(dialog.modalities);
            // More than two significant modalities cannot be merged; two are allowed only if one
            // is PT or NM and the other is CT. For example {PT, CT, SR} gives 2 and passes, while
            // {CT, MR} fails.
            if (numSignificantModalities > 2) {
                unmergableModalities();
                return UNMERGABLE_MODALITY_MIX;
            } else  if (numSignificantModalities > 1) {
                //must be a PT/NM with a CT
                if (! (dialog.modalities.contains("PT")
                      || dialog.modalities.contains("NM"))) 
                      {
                    unmergableModalities();
                    return UNMERGABLE_MODALITY_MIX;
                }
                if (! dialog.modalities.contains("CT") ) {
                    unmergableModalities();
                    return UNMERGABLE_MODALITY_MIX;
                }
            }
            // More than one distinct source list forces a new study before UID counts are
            // considered, e.g. a worklist entry plus an image list gives 2 sources.
            if (dialog.modelsToAnalyze != null 
                && getDistinctSourceCount() > 1) {
                uidAnalysis.doStudyLevelTranslation();
                return MERGE_AS_NEW_STUDY;
            }
            // Only UIDs recorded under the top-level study or series tag are counted, because
            // getDistinctUIDCount compares the whole tag key and nested keys are longer.
            if (getDistinctStudyUIDCount() > 1) {
                uidAnalysis.doStudyLevelTranslation();
                return MERGE_AS_NEW_STUDY;
            } else if (getDistinctSeriesUIDCount() > 1) {
                // A series merge additionally requires a single modality, counting ignored ones
                // such as SR too.
                if (dialog.modalities.size() > 1) {
                    unmergableModalities();
                    return UNMERGABLE_MODALITY_MIX;
                }
                uidAnalysis.doSeriesLevelTranslation();
                return MERGE_AS_NEW_SERIES;
            } else {
                // One study and one series means the selection is within a series, which maps all
                // SOP UIDs to one new UID.
                uidAnalysis.doImageLevelTranslation();
                return MERGE_AS_NEW_IMAGE;
            }
        }
        /**
         * Counts distinct last-query strings of the selected models, treating several items from
         * one list as a single source.
         */
        private int getDistinctSourceCount()
        {
            if (dialog.modelsToAnalyze == null) return 0;
            Vector sources = new Vector();
            QueryListModel model;
            for (int ii = 0; ii < dialog.modelsToAnalyze.length; ii++) {
                model = dialog.modelsToAnalyze[ii];
                String listURL = model.getLastQuery();
                if (! sources.contains(listURL))
                    sources.addElement(listURL);
            }
            return sources.size();
        }

        public void setStatus(String status) {
            this.status.setText(status);
        }

        public void setSOPSAnalyzed(int done, int total) {
            this.status.setSOPSAnalyzed(done,total);
        }

         /**
         *Indicates that a unique selection exists.
         */
        public boolean hasUniqueSelection()
        {
            // Differs from hasNoProblems by not requiring the confirmation messages to be
            // dismissed in the value sections.
            return
            primaryPanel.hasUniqueSelection()
            && secondaryPanel.hasUniqueSelection()
            && studyPanel.hasUniqueSelection()
            && uidAnalysis.hasNoProblems();
        }
        /**
         *Indicates that every section has been confirmed with a unique
         *selection.
         */
        public boolean hasNoProblems()
        {
            // Each value section must have both a selection in every column and its confirmation
            // hidden, which happens after its go button or when no choice was needed.
            return
            primaryPanel.hasNoProblems() &&
            secondaryPanel.hasNoProblems() &&
            studyPanel.hasNoProblems() &&
            uidAnalysis.hasNoProblems();
        }

        /**
         * Applies the chosen merge to one file before it is stored: a new study rewrites the
         * primary demographics, the study UID, the secondary and study fields, and the series and
         * SOP UIDs; a new series rewrites the series UID, description, date and time and the SOP
         * UIDs; other strategies change nothing beyond the IOD flag.
         */
        public void coerce(DataFile file, int strategy)
        {
            //never keep the IOD of merged objects
            if (file instanceof DicomFile)
                ((DicomFile)file).dontKeepIOD();
            if (strategy == MERGE_AS_NEW_STUDY) {
                // The ".raw" entries for patient name and referring physician are dropped so only
                // the chosen values are written for those tags.
                file.remove("[0x0010][0x0010].raw");
                file.remove("[0x0008][0x0090].raw");

                // Sex is written as its first letter and the date of birth normalized from the
                // display format by the panel getters.
                file.put("[0x0010][0x0010]", primaryPanel.getSelectedName());
                file.put("[0x0010][0x0020]", primaryPanel.getSelectedID());
                file.put("[0x0010][0x0040]", primaryPanel.getSelectedSex());
                file.put("[0x0010][0x0030]", primaryPanel.getSelectedDOB());
              //new Study UID
                file.put("[0x0020][0x000d]", uidAnalysis.getStudyUID());

                // Each secondary and study row writes its selected value, or "" when nothing or
                // the blank entry is selected.
                secondaryPanel.coerce(file);
                studyPanel.coerce(file);
                //new series/sop UIDS
                uidAnalysis.coerce(file, "[0x0020][0x000e]", dialog.uids); //SERIES
                uidAnalysis.coerce(file, "[0x0008][0x0018]", dialog.uids); //SOP

            } else if (strategy == MERGE_AS_NEW_SERIES) {
                // Every file gets the same new series UID and the translated description "Merged".
                file.put("[0x0020][0x000e]", uidAnalysis.getSeriesUID());
                file.put("[0x0008][0x103e]", NCaseUI.getTranslation("Merged"));

                System.out.println("Warning: Series Merge is using study date & time");
                // Series date and time take the selected study date and time from the study panel;
                // getValue returns null when the panel has no row for that tag.
                file.put("[0x0008][0x0021]", //SERIES
                         studyPanel.getValue("[0x0008][0x0020]")); //STUDY DATE
                file.put("[0x0008][0x0031]", //SERIES
                         studyPanel.getValue("[0x0008][0x0030]")); //STUDY TIME
 
                //new sop UIDS
                uidAnalysis.coerce(file, "[0x0008][0x0018]", dialog.uids); //SOP
            } else if (strategy == MERGE_AS_NEW_IMAGE) {
                // A multi-frame merge is not applied; the file is stored with only its IOD flag
                // changed.
                System.out.println("Warning: Merge coercion found unsupported strategy="+strategy);
                //MULTIFRAME unsupported
                return;
            } else {
                System.out.println("Warning: Merge coercion found unsupported strategy="+strategy);
                return;
            }
        }

        /**
         * Marks the modalities section red and hides every confirmation panel, so no go button
         * remains that could start a merge.
         */
        private void unmergableModalities()
        {
            status.setError(NCaseUI.getTranslation("Stopped. This mix of Modalities cannot be merged"));
            modalitiesPanel.setBgColor(new Color(255,150,150));
            modalitiesPanel.setTitleBgColor(Color.red);
            modalitiesPanel.setTitle("\u2612 "+NCaseUI.getTranslation("Modalities"));

            primaryPanel.showProceedInfo(false);
            primaryPanel.setTitleBgColor(Color.gray);
            secondaryPanel.showProceedInfo(false);
            secondaryPanel.setTitleBgColor(Color.gray);
            studyPanel.showProceedInfo(false);
            studyPanel.setTitleBgColor(Color.gray);
            uidAnalysis.showProceedInfo(false);
            uidAnalysis.setTitleBgColor(Color.gray);
        }

        private int getDistinctStudyUIDCount()
        {
            return getDistinctUIDCount("[0x0020][0x000d]");
        }

        private int getDistinctSeriesUIDCount()
        {
            return getDistinctUIDCount("[0x0020][0x000e]");
        }

        /**
         * Counts UIDs whose tag list contains exactly this tag key, e.g. two files with different
         * study UIDs give 2, while the same UID found again under that tag still counts once.
         */
        private int getDistinctUIDCount(String tag)
        {
            int count = 0; 
            Enumeration keys = dialog.uids.keys();
            Enumeration elements = dialog.uids.elements();
            Vector occurances;
            String key;
            while(keys.hasMoreElements()) {
                key = (String)keys.nextElement();
                occurances = (Vector)elements.nextElement();
                for (int ii = 0; ii < occurances.size(); ii++) {
                    if (((String)occurances.elementAt(ii)).equals(tag)) {
                        count++;
                        break;
                    }
                }
            }
            return count;
        }

        /**
         * OT, SC, PR, KO and SR are not counted; the first modality starting with "RT" returns 1
         * at once, discarding any count so far, so {CT, RTSTRUCT, MR} gives 1 if RTSTRUCT comes
         * before MR.
         */
        private int getSignificantModalityCount(Vector modalities)
        {
            int num = 0;
            String modality;
            for (int ii = 0; ii < modalities.size(); ii++) {
                modality = (String)modalities.elementAt(ii);
                if (modality.startsWith("RT")) return 1;
                if (("OT".equals(modality)) ||
                    ("SC".equals(modality)) ||
                    ("PR".equals(modality)) ||
                    ("KO".equals(modality)) ||
                    ("SR".equals(modality))) 
                        continue ;
                num++;
            }
            return num;
        }

        /**
         * Returns true and stores the vector when the key is new or no stored vector for the key
         * equals it element by element; e.g. with [["A",""]] stored, ["A","B"] differs at index 1,
         * so the array grows to 2 and true is returned.
         */
        private boolean addIfUnique(Hashtable hash, String key, Vector values)
        {
            Object o = hash.get(key);
            if (o == null) {
                Vector[] spawns = new Vector[1];
                spawns[0] = values;
                hash.put(key, spawns);
                return true;
            } else {
                boolean exists = false;
                Vector spawn;
                Vector[] spawns = (Vector[])o;
                for (int ii = 0; ii < spawns.length; ii++) {
                    spawn = spawns[ii];
                    exists = true;
                    for (int jj = 0; jj < spawn.size(); jj++) {
                        if (! spawn.elementAt(jj).equals(values.elementAt(jj))) {
                            exists = false;
                            break;
                        }
                    }
                    if (exists) break;
                }
                if (! exists) {
                  //grow by one at this location
                    Vector[] newSpawns = new Vector[spawns.length + 1];
                    System.arraycopy(spawns, 0, newSpawns, 0, spawns.length);
                    newSpawns[spawns.length] = values;
                    hash.put(key, newSpawns);
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns true when the UID is new or has not yet been seen under this tag, adding the tag
         * to its list; false for a repeat under the same tag.
         */
        private boolean addIfUniqueUID(Hashtable hash, String uid, String tag)
        {
            Object o = hash.get(uid);
            if (o == null) {
                Vector spawnTags = new Vector();
                spawnTags.addElement(tag);
                hash.put(uid, spawnTags);
                return true;
            } else {
                Vector spawnTags = (Vector)o;
                if (! spawnTags.contains(tag)) {
                    spawnTags.addElement(tag);
                    return true;
                }
            }
            return false;
        }
    }

    /**
    *Shows the UIDs found and how they will be translated.
    */
    protected static class UIDAnalysis
        extends LabelledPanel implements ActionListener
    {
        /**
         * Title without the tick or cross prefix, used when the title is rebuilt on a duplicate
         * SOP UID.
         */
        private String title;
        /**
         * Created only when a duplicate SOP Instance UID is found; while it is visible
         * hasNoProblems is false.
         */
        private ProceedInfo info;
        private ActionListener goListener;
        /**
         * Single new UID shared by all files under a study or series merge; null until the
         * matching translation method runs.
         */
        private String studyUID;
        private String seriesUID;
        /**
         * Old UID to generated UID, so every file that carries the same old UID gets the same new
         * one.
         */
        private Hashtable map; //HASH of old:new
        /**
         * Generated UIDs already written, so a value that is already a new UID is never translated
         * again.
         */
        private Vector isMapped; 
        private final MergeDialog dialog;

        public UIDAnalysis(MergeDialog dialog, String title)
        {
            super("\u2611 "+NCaseUI.getTranslation(title));
            this.dialog = dialog;
            info = null;
            goListener = null;
            this.title = title;

            map = new Hashtable();
            isMapped = new Vector();
            setBgColor(new Color(220,220,255));
            // The three top-level records always exist and come first, so findUIDPanel for study,
            // series and SOP never returns null here.
            add( new UIDRecord(dialog, "[0x0020][0x000d]"));
            add( new UIDRecord(dialog, "[0x0020][0x000e]"));
            add( new UIDRecord(dialog, "[0x0008][0x0018]"));
        }

        public String getStudyUID() {
            return studyUID;
        }
        public String getSeriesUID() {
            return seriesUID;
        }

        /**
         * Any other tag, including a nested sequence key, gets its own record the first time a UID
         * is seen under it.
         */
        public void addUID(String tag, String uid)
        {
            UIDRecord panel = findUIDPanel(tag);
            if (panel == null) {
                panel = new UIDRecord(dialog, tag);
                add(panel);
            }
            panel.addVariation(uid);    
        }

        public void addGoListener(ActionListener l)
        {
            goListener = l;
        }

        /**
        *Counts a repeated UID; a repeated SOP Instance UID must be confirmed
        *by the user.
        */
        public void incOccurances(String tag, String uid)
        {
            // The first repeated SOP Instance UID turns the title red and adds a confirmation with
            // a tick; the placeholder fourth line makes its preferred height 4 * 14 + 24 = 80
            // pixels.
            if (info == null && "[0x0008][0x0018]".equals(tag)) {
                setTitle("\u2612 "+NCaseUI.getTranslation(title));
                setTitleBgColor(Color.red);

                String message[] = { "Warning: More than one occurence of a SOP Instance UID!\n"
                                    ,"You must confirm these UIDS reference the same data\n"
                                    ,"Press the 'go' button to continue if you agree\n"
                                    ,"" //place holder
                                    };
                // This panel listens for both the tick and go commands; actionPerformed enables go
                // only while the tick is selected.
                info = new ProceedInfo(dialog, message, this);
               
                info.setTickString("Identical SOP UIDS Reference the same data");
                info.setTickBgColor(new Color(220,220,255));
                info.setTickVisible(true);

                info.setVisible(true);
                add( info);
            }
            UIDRecord panel = findUIDPanel(tag);
            if (panel == null) {
                NCaseUI.trace("MergeDialog","incOcurrences "+tag+" does not exist",2);
                return;
            }
            // Repeats increase the "xN" count for that variation and, for SOP UIDs, mark it in
            // red.
            panel.addVariation(uid);
        }

        public boolean hasNoProblems()
        {
            return info == null || (! info.isVisible());
        }

        /**
         * Creates the shared study UID, connects study, series and SOP UIDs to the same values in
         * other tags, then shows one new UID for all study variations and one per variation for
         * series and SOP.
         */
        public void doStudyLevelTranslation()
        {
            studyUID = DicomDict.uniqueInstanceID(this);

            crossReferenceStudyUIDs();
            crossReferenceSeriesUIDs();
            crossReferenceSopUIDs();

            findUIDPanel("[0x0020][0x000d]").setManyToOneMap();
            findUIDPanel("[0x0020][0x000e]").setOneToOneMap();
            findUIDPanel("[0x0008][0x0018]").setOneToOneMap();
        }

        /**
         * Like the study-level translation but one level down: one new series UID for all, one per
         * SOP UID, with the study UID left unchanged.
         */
        public void doSeriesLevelTranslation()
        {
            seriesUID = DicomDict.uniqueInstanceID(this);

            crossReferenceSeriesUIDs();
            crossReferenceSopUIDs();

            findUIDPanel("[0x0020][0x000e]").setManyToOneMap();
            findUIDPanel("[0x0008][0x0018]").setOneToOneMap();
        }

        /**
        *Replaces the UID at uidScope with a new one, and also replaces other
        *tags in the file that carry a cross-referenced UID, rebuilding the
        *enclosing sequence when the tag is nested.
        */
        public void coerce(DataFile file, String uidScope, Hashtable allUids)
        {
            // A file without a value at uidScope is logged and left untouched.
            String uid = file.getString(uidScope);
            if (uid == null) {
                NCaseUI.trace("MergeDialog", "coerce uids - null UID!", 2);
                return;
            }
            Object o;
            // The new UID comes from map, so for example files with old series X all get the same
            // new Y, while files with old series Z get a different one.
            if (! isMapped.contains(uid)) {
                o = map.get(uid);
                if (o == null) {
                    o = DicomDict.uniqueInstanceID(this);
                    map.put(uid, o);
                }
                file.put(uidScope, (String)o);
                isMapped.addElement((String)o);
            }

            UIDRecord record;
            // Only records given connections by the cross-reference step take part, and only their
            // UIDs found under at least two tags, since a single tag cannot appear elsewhere in
            // the file.
            for (int ii = 0; ii < getComponentCount(); ii++) {
                Component component = getComponent(ii);
                if (component instanceof UIDRecord) {
                    record = (UIDRecord)component;
                    Vector conns = record.getConnections();
                    if (conns.size() < 1) continue;
                    int vcount = record.getVariationCount();
                    for (int jj = 0; jj < vcount; jj++) {
                        String variation = record.getUIDAt(jj);
                        Object allUidsRef = allUids.get(variation);
                        if (allUidsRef == null) {
                            continue;
                        }

                        Vector keys = (Vector)allUidsRef;
                        if (keys.size() < 2) continue; //if one - can not be in another branch
                        String key;
                        for (int kk =0; kk < keys.size(); kk++) {
                            key = (String)keys.elementAt(kk);
                            // Top-level study, series and SOP tags are handled by uidScope and the
                            // strategy, so only other tags holding the same UID are rewritten
                            // here.
                            if (key.equals(uidScope)
                                || "[0x0008][0x0018]".equals(key) //sop
                                || "[0x0020][0x000e]".equals(key) //series
                                || "[0x0020][0x000d]".equals(key)) //study
                            {
                                continue;
                            }
                            String f_uid = file.getString(key);
                            if (f_uid == null) continue;
                            if (isMapped.contains(f_uid)) continue;

                            // The cross-referenced tag receives the same new UID as its source
                            // value, so references inside the file stay consistent; a variation
                            // not yet in map gets a fresh UID that later files reuse.
                            if (f_uid.equals(variation)) {
                                o = map.get(variation);
                                if (o == null) {
                                    o = DicomDict.uniqueInstanceID(this);
                                    map.put(variation, o);
                                }
                                file.put(key, (String)o);
                                isMapped.addElement((String)o);

                                //nested tag - rebuild the enclosing sequence
                                if (key.length() > 16) {
                                    // A key longer than 16 characters is nested; its first 16
                                    // characters name the enclosing sequence, which is rebuilt
                                    // from every file entry whose key starts with that prefix.
                                    String stagName = key.substring(0,16);
                                    byte[] sequence = (byte[])file.get(stagName);

                                    Sequence seq = new Sequence(stagName);
                                    Vector eles = new Vector();
                                    Enumeration ee = file.keys();
                                    while(ee.hasMoreElements()) {
                                        String atag = (String)ee.nextElement();
                                        if (atag.startsWith(stagName))
                                            eles.addElement(new Kvp(atag, file.get(atag)));
                                    }
                                    Kvp[] entries = new Kvp[eles.size()];
                                    for (int mm = 0; mm < entries.length; mm++) {
                                        entries[mm] = (Kvp)eles.elementAt(mm);
                                    }
                                    // The rebuilt bytes must keep the same ending as before, so
                                    // whether the original ended with a sequence delimiter is
                                    // recorded first.
                                    boolean originallyEndedWithSQDelim =  endsWithSQDelim(sequence);
                                    seq.setForceUnlimitedSequences(originallyEndedWithSQDelim);
                                    seq.setEntries(entries);
                                    byte[] newSequence = seq.getBytes();
                                    //keep the sequence delimiter as it was
                                    if (originallyEndedWithSQDelim != endsWithSQDelim(newSequence)) {
                                        // The delimiter is written little-endian as group low,
                                        // group high, element low, element high; the last four
                                        // bytes stay zero from array creation, giving length 0. A
                                        // 100-byte sequence grows to 108, with the tag in bytes
                                        // 100 to 103.
                                        if (originallyEndedWithSQDelim) {
                                            //force a delim
                                            byte mb;
                                            byte[] grow = new byte[newSequence.length + 8];
                                            System.arraycopy(newSequence, 0, grow, 0, newSequence.length);
                                            int itag = MessageItem.getTag("[0xfffe][0xe0dd]");
                                            int group = MessageItem.getGroup("[0xfffe][0xe0dd]");
                                            int count = newSequence.length;
                                            mb = (byte) (group & 0xFF);
                                            grow[count++] = mb;
                                            mb = (byte) ((group >> 8) & 0xFF);
                                            grow[count++] = mb;
                                            mb = (byte) (itag & 0xFF);
                                            grow[count++] = mb;
                                            mb = (byte) ((itag >> 8) & 0xFF);
                                            grow[count] = mb;
                                            
                                            newSequence = grow;
                                        } else {
                                            // The rebuilt sequence ended with a delimiter the
                                            // original lacked, so its last 8 bytes are cut off.
                                            int shrink = newSequence.length - 8;
                                            byte[] shrunk = new byte[shrink];
                                            System.arraycopy(newSequence, 0, shrunk, 0, shrink);
                                            newSequence = shrunk;
                                        }
                                    }
                                    // The rewritten sequence bytes replace the stored sequence
                                    // entry.
                                    file.put(stagName, newSequence);
                                }//>nested tag
                            }
                        }
                    }
                }
            }
        }
        /**
        *True if the last 8 bytes are a sequence delimitation item.
        */
        private boolean endsWithSQDelim(byte[] sequence)
        {
            // Inputs shorter than 8 bytes, or null, cannot hold the 8-byte delimiter item.
            if (sequence == null || sequence.length < 8) return false;
            return "[0xfffe][0xe0dd]".equals(MessageItem.tagToString(sequence, sequence.length - 8));
        }

        /**
         * Inside a single series only SOP UIDs are cross-referenced, and all of them map to one
         * new UID.
         */
        public void doImageLevelTranslation()
        {
            crossReferenceSopUIDs();
            findUIDPanel("[0x0008][0x0018]").setManyToOneMap();
        }

        /**
         * Go hides the confirmation, which makes hasNoProblems true, greys the title and forwards
         * to the dialog; a tick change only sets whether go is enabled.
         */
        public void actionPerformed(ActionEvent e)
        {
            if ("go".equals(e.getActionCommand())) {
                info.setVisible(false);
                setTitleBgColor(Color.gray);

                if (goListener != null)
                    goListener.actionPerformed(e);
            } else {
                info.setGoEnabled(info.tickSelected());
            }
        }

        /**
         * Width is at least 200 pixels; each visible record adds its height plus 4, the
         * confirmation adds its height plus 4 when shown, and 8 more pixels are added below.
         */
        public Dimension getPreferredSize()
        {
            Dimension d;

            //calculate size from UIDRecord and ProceedInfo(if visible)
            Insets in = getInsets();
            int width = 200;
            int height = 0;

            for (int ii = 0; ii < getComponentCount(); ii++) {
                Component component = getComponent(ii);
                if (! component.isVisible()) continue;
                if (component instanceof UIDRecord) {
                    d = component.getPreferredSize();
                    if (d.width > width)
                        width = d.width;
                    height += d.height + 4;
                }
            }
            if (info != null && info.isVisible()) {
                height += info.getPreferredSize().height + 4;
            }
            return new Dimension( in.left + in.right + width,
                             in.top + in.bottom + height + 8);
        }

        public void showProceedInfo(boolean visible)
        {
            if (info != null)
                info.setVisible(visible);
        }

        /**
         * After the children are painted, draws lines from each variation to the map column: all
         * to the single entry when there is one, otherwise index to index. Then draws a
         * three-segment connector for each cross-reference.
         */
        public void paint(Graphics g)
        {
            super.paint(g);

            Point a;
            Point b;
            UIDRecord record;
            Point rLoc;
            int intr;

            Color[] colors = {
                 Color.black
                ,Color.yellow
                ,Color.pink
                ,Color.blue
                ,Color.red
                ,Color.gray
                ,Color.green
            };

            for (int ii = 0; ii < getComponentCount(); ii++) {
                Component component = getComponent(ii);
                if (component instanceof UIDRecord) {
                    record = (UIDRecord)component;
                    rLoc = record.getLocation();
                    //straight line mapping between map and name variations
                    int mapSize = record.getMapSize();
                    // A single map entry is many-to-one, so every variation line converges on it.
                    g.setColor(Color.black);
                    if (mapSize == 1) {
                        Point to = record.getMapPoint(0);
                        for (intr = 0; intr < record.getVariationCount(); intr++) {
                            a = record.getConnectionPoint(intr);
                            g.drawLine(rLoc.x+a.x, rLoc.y+a.y,
                                   rLoc.x+to.x, rLoc.y+to.y);
                        }
                    } else if (mapSize > 1) {
                        for (intr = 0; intr < record.getVariationCount(); intr++) {
                            b = record.getMapPoint(intr);
                            a = record.getConnectionPoint(intr);
                            g.drawLine(rLoc.x+a.x, rLoc.y+a.y,
                                   rLoc.x+b.x, rLoc.y+b.y);
                        }
                    }
                    Vector conns = record.getConnections();
                    Object[] entries;
                    if (conns.size() >= 1) {
                        for (int jj = 0; jj < conns.size(); jj++) {
                            entries = (Object[])conns.elementAt(jj);
                            UIDRecord uidRecord = (UIDRecord)entries[0];
                            Point to = uidRecord.getLocation();
                            int from_id = ((Integer)entries[1]).intValue();
                            int to_id = ((Integer)entries[2]).intValue();
                            a = record.getConnectionPoint(from_id);
                            // A connection whose cell is not on screen has no point, so that
                            // connector is skipped.
                            if (a == null) continue;
                            b = uidRecord.getConnectionPoint(to_id);
                            if (b == null) continue;

                            Point c;
                            Point d;
                            //route the connector right of the rightmost end point
                            if (b.x > a.x) {
                                // The vertical segment runs 16 + jj pixels right of the rightmost
                                // end point, so parallel connectors do not overlap; the colour
                                // cycles through seven colours, e.g. jj = 8 uses the second one.
                                c = new Point(to.x+b.x+16+jj, rLoc.y+a.y);
                                d = new Point(to.x+b.x+16+jj, to.y+b.y);
                            } else {
                                c = new Point(rLoc.x+a.x+16+jj, rLoc.y+a.y);
                                d = new Point(rLoc.x+a.x+16+jj, to.y+b.y);
                            }
                            g.setColor(colors[jj % colors.length]);
                            g.drawLine(rLoc.x+a.x, c.y,
                                   c.x, c.y);
                            g.drawLine(c.x, c.y,
                                   d.x, d.y);
                            g.drawLine(to.x+b.x, d.y,
                                   d.x, d.y);
                        }
                    }
                }
            }
        }
        
        /**
         * The confirmation, when visible, is placed at the top; records are stacked below it with
         * 4-pixel gaps at full inner width.
         */
        public void doLayout()
        {
            Insets in = getInsets();
            Dimension d = getSize();
            int ypos = in.top;
            Component component;
            Dimension cd;
            if (info != null && info.isVisible()) {
                cd = info.getPreferredSize();
                info.setBounds(4, ypos, d.width - 8, cd.height);
                ypos += cd.height + 4;
            }
            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component instanceof UIDRecord) {
                    cd = component.getPreferredSize();
                    component.setBounds(in.left, ypos, d.width - (in.left + in.right), cd.height);
                    ypos += cd.height + 4;
                }
            }
        }

        private void crossReferenceStudyUIDs()
        {
            UIDRecord uidPanel = findUIDPanel("[0x0020][0x000d]");
            crossReferenceUIDs(uidPanel);
        }

        private void crossReferenceSeriesUIDs()
        {
            UIDRecord uidPanel = findUIDPanel("[0x0020][0x000e]");
            crossReferenceUIDs(uidPanel);
        }

        private void crossReferenceSopUIDs()
        {
            UIDRecord uidPanel = findUIDPanel("[0x0008][0x0018]");
            crossReferenceUIDs(uidPanel);
        }

        /**
        *Connects each UID of mapRecord to the same UID found in any other
        *tag than study, series or SOP instance UID.
        */
        private void crossReferenceUIDs(UIDRecord mapRecord)
        {
            // Each variation of the given record is compared with every variation of every other
            // record, except the three top-level records, and each match is stored as a connection
            // of index pairs.
            UIDRecord nameRecord;
            String uid;

            for (int ii = 0; ii < mapRecord.getVariationCount(); ii++) {
                uid = mapRecord.getUIDAt(ii);
                for (int jj = 0; jj < getComponentCount(); jj++) {
                    Component component = getComponent(jj);
                    if (component == mapRecord) continue;
                    if (component instanceof UIDRecord) {
                        nameRecord = (UIDRecord)component;

                        String tag = nameRecord.getTag();
                        if (tag.equals("[0x0020][0x000d]")
                         || tag.equals("[0x0020][0x000e]")
                         || tag.equals("[0x0008][0x0018]")) continue;
                        for (int kk = 0; kk < nameRecord.getVariationCount(); kk++) {
                            if ( ( nameRecord.getUIDAt(kk)).equals(uid)) {
                                mapRecord.addConnection(ii, nameRecord, kk);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns the first record whose tag key equals the given one, or null.
         */
        private UIDRecord findUIDPanel(String tag)
        {
            Component component;
            UIDRecord uidPanel;
 
            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component instanceof UIDRecord) {
                    uidPanel = (UIDRecord)component;
                    if (tag.equals(uidPanel.getTag()))
                        return uidPanel;
                }
            }
            return null;
        }
    }

    /**
    *The UIDs found for one tag, their counts and their new UID map.
    */
    protected static class UIDRecord
        extends JPanel
    {
        /**
         * Full tag key, possibly a nested sequence key.
         */
        private String tag;
        /**
         * Three side-by-side lists: the UID values found, their "xN" counts, and the "New UID"
         * entries showing how they will be mapped.
         */
        MergeList variations;
        MergeList counts;
        MergeList map;
        ValueListModel listModel;
        ValueListModel countModel;
        ValueListModel mapModel;

        private JLabel          tagName;
        private JLabel          tagPurpose;
        private int             preferredTagNameWidth;
   
        /**
         * Indexes of repeated SOP UIDs; shared by the counts and variations lists so both draw
         * them in red.
         */
        private Vector errorList;
        /**
         * Entries are Object[] {target record, from index, to index}, added by UIDAnalysis
         * cross-referencing and read by coerce and paint.
         */
        private Vector connections;
 
        private final MergeDialog dialog;

        public UIDRecord(MergeDialog dialog, String tag)
        {
            this.dialog = dialog;
            preferredTagNameWidth = 0;

            setOpaque(false);
            this.tag = tag;
            connections = new Vector();

            String name = tag;
            int len = tag.length();
            // Only the last 16 characters of a nested key are shown; the purpose label below
            // describes the enclosing sequences.
            if (len > 16)
                name = name.substring(len - 16);
            tagName = new JLabel(name, JLabel.RIGHT);

            add( tagName);

            String purpose = getPurpose(tag);
            tagPurpose = new JLabel(purpose);

            add( tagPurpose);
            countModel = new ValueListModel(dialog);
            counts = new MergeList(dialog, countModel);
            add( counts);

            listModel = new ValueListModel(dialog);
            variations = new MergeList(dialog, listModel);
            variations.setLeftAlignValues();
            add( variations);

            mapModel = new ValueListModel(dialog);
            map = new MergeList(dialog, mapModel);
            map.setLeftAlignValues();
            add( map);
        }

        public String getTag()
        {
            return tag;
        }
        /**
         * Overrides the component name with the tag's dictionary description.
         */
        public String getName()
        {
            return DicomDict.getDescription(tag);
        }
        /**
         * A single "New UID" entry means every variation maps to one new UID.
         */
        public void setManyToOneMap()
        {
            mapModel.addElement("New UID");
        }
        /**
         * One "New UID" entry per variation, so paint draws index-to-index lines.
         */
        public void setOneToOneMap()
        {
            for (int ii = 0; ii < listModel.size(); ii++) {
                mapModel.addElement("New UID");
            }
        }

        /**
         * For a nested key the last 16 characters are the field; the prefix is read in
         * 16-character chunks separated by "].". For a 33-character key of sequence tag, ".",
         * field tag, the 17-character prefix gives one label, finds "]." at index 15 and ends,
         * returning "<field> in <sequence>".
         */
        public String getPurpose(String tag)
        {
            int length;
            if ((length = tag.length()) <= 16) {
                if ("[0x0008][0x0018]".equals(tag)) {
                    return NCaseUI.getTranslation("SOP UID");
                }
                return NCaseUI.getTranslation(DicomDict.getDescription(tag));
            }

            String field = tag.substring((length - 16));
            String label = "";
            
            String sequence = tag.substring(0, length - 16);
            int index;

            while(sequence.length() > 16) {
                String ele = sequence.substring(0,16);
                if (label.length() > 0)
                    label += ",";
                label += getPurpose(ele);
                index = sequence.indexOf("].");
                if (index < 0) break;
                sequence = sequence.substring(index + 2);
            }
            if (label.length() > 0) {
                return NCaseUI.getTranslation(DicomDict.getDescription(field))+" "
                       +NCaseUI.getTranslation("in")+" "+label;
            }
            return NCaseUI.getTranslation(DicomDict.getDescription(field));
        }
        /**
        *Check is case sensitive
        */
        public void addVariation(String variation)
        {
            // Counts are stored as "x1", "x2" and parsed by dropping the leading "x"; the check is
            // case sensitive, so values differing only in case are separate variations.
            if (! listModel.contains(variation)) {
                listModel.addElement(variation);
                countModel.addElement("x1");
            } else {
                int index = listModel.indexOf(variation);
                String count = (String)countModel.elementAt(index);
                int numof = new Integer(count.substring(1)).intValue();
                countModel.setElementAt("x"+(numof + 1), index);
                //a repeated SOP UID is flagged as an error
                if ("[0x0008][0x0018]".equals(tag)) {
                    if (errorList == null) { 
                        errorList = new Vector();
                        counts.setErrorList(errorList);
                        variations.setErrorList(errorList);
                    }
                    errorList.addElement(new Integer(index));
                }
            }
        }

        public int getVariationCount()
        {
            return listModel.size();
        }
        public int getMapSize()
        {
            return mapModel.size();
        }
        public String getUIDAt(int mapping)
        {
            return (String)listModel.elementAt(mapping);
        }
        public void addConnection(int fromIndex,
                                  UIDRecord toRecord,
                                  int toIndex)
        {
            Object[] entries = new Object[3];
            entries[0] = toRecord;
            entries[1] = new Integer(fromIndex);
            entries[2] = new Integer(toIndex);
            connections.addElement(entries);
        }
        /**
        *Entries of type Object[] {UIDRecord, FromIndex, ToIndex}
        */
        public Vector getConnections()
        {
            return connections;
        }
        /**
        *The right hand edge of the cell, at mid height.
        */
        public Point getConnectionPoint(int indexValue)
        {
            // Returns the right edge at mid height of a variation cell in record coordinates, e.g.
            // list at (60,30) and cell (0,16,200,16) give (260, 54); null if the index has no
            // cell.
            if (variations == null) return null;
            Point location = variations.getLocation();
            Rectangle cellBounds = variations.getCellBounds(indexValue, indexValue);
            if (cellBounds == null) {
                System.out.println("MergeDialog - no such connection "+indexValue+" in "+tag);
                return null;
            }
            location.x += cellBounds.x + cellBounds.width;  //shift right
            location.y += cellBounds.y + (cellBounds.height/2);
            return location;
        }
        public Point getMapPoint(int indexOfMap)
        {
            // Like getConnectionPoint but at the left edge of a map cell, where variation lines
            // end.
            if (map == null) return null;

            Point location = map.getLocation();
            Rectangle cellBounds = map.getCellBounds(indexOfMap, indexOfMap);
            if (cellBounds == null) {
                System.out.println("MergeDialog - no such MAP connection "+indexOfMap+" in "+tag);
                return null;
            }
            location.x += cellBounds.x;
            location.y += cellBounds.y + (cellBounds.height/2);
            return location;
        }

        /**
         * Width adds half the tag-name label width, because the lists are indented by that amount,
         * plus the map list and fixed margins; height covers the purpose label and the variations
         * list.
         */
        public Dimension getPreferredSize()
        {
            Dimension d1 = tagName.getPreferredSize();
            Dimension d2 = tagPurpose.getPreferredSize();
            Dimension cd = variations.getPreferredSize();
            Dimension mSize = map.getPreferredSize();
            return new Dimension(cd.width + (d1.width/2) + 12 + mSize.width + 24 + 24,
                                 d2.height + cd.height + 12);
        }

        /**
         * The tag name and purpose share the top row; the variations list is indented by half the
         * name width, counts sit just left of it, and the map is right-aligned 6 pixels from the
         * edge.
         */
        public void doLayout()
        {
            Dimension d1 = tagName.getPreferredSize();
            Dimension d2 = tagPurpose.getPreferredSize();

            Dimension cd = variations.getPreferredSize();
            Dimension countsSize = counts.getPreferredSize();

            Dimension mpSize = map.getPreferredSize();
            Dimension d = getSize();

            int xpos =4;
            int ypos =4;
            tagName.setBounds(xpos, ypos, d1.width, d1.height);

            xpos += d1.width + 4;
            tagPurpose.setBounds(xpos, ypos, d2.width, d2.height);

            ypos += d2.height + 4;
            xpos =4 + (d1.width/2);
  
            variations.setBounds(xpos, ypos, cd.width, d.height - (ypos + 4));

            map.setBounds(d.width - (mpSize.width + 6), ypos, mpSize.width, mpSize.height);
            counts.setBounds(xpos - (countsSize.width + 1), ypos, countsSize.width, d.height - (ypos + 4));
        }
    }

    protected static class Modalities
        extends LabelledPanel
    {
        JLabel list;
        private final MergeDialog dialog;
        public Modalities(MergeDialog dialog)
        {
            super( "\u2611 "+NCaseUI.getTranslation("Modalities"));
            this.dialog = dialog;

            Font listFont = NCaseUI.getFont("Merge.modality.font",
                                            new Font("Arial",Font.BOLD, 14));
            list = new JLabel("");
            list.setFont( listFont);
            add( list);
        }

        /**
         * Appends each new modality to a comma-separated label; callers add each modality only
         * once.
         */
        public void addModality(String modality)
        {
            String modalities = list.getText();
            if (modalities.trim().length() > 0)
                modalities += ",";
            modalities += modality;
            list.setText( modalities);
        }

        public void doLayout()
        {
            Insets in = getInsets();
            Dimension d = list.getPreferredSize();
            list.setBounds(in.left + 4, in.top + 4, d.width,d.height);
        }

        public Dimension getPreferredSize()
        {
            Insets in = getInsets();
            Dimension id = list.getPreferredSize();

            return new Dimension( in.left + in.right + id.width + 8,
                             in.top + in.bottom + id.height + 8);
        }
    }

    /**
    *The values found for a set of tags; one value must be chosen per tag.
    */
    protected static class ValueVariations
        extends LabelledPanel implements ActionListener, ListSelectionListener
    {
        /**
         * Untranslated title, reused when updateTitle adds the variation count.
         */
        private String title;
        private ProceedInfo info;
        private ActionListener goListener;
        private final MergeDialog dialog;

        public ValueVariations(MergeDialog dialog, String title)
        {
            super( NCaseUI.getTranslation(title));
            this.dialog = dialog;
            this.title = title;

            String message[] = { "Warning: There is a choice of "+title+"!\n"
                                ,"You must select a single value for each item.\n"
                                ,"Press the 'go' button to confirm your selection"
                                };
            // Hidden until autoSelectSingleOptionColumns finds a row without a selection.
            info = new ProceedInfo(dialog, message, this);
            info.setVisible(false);
            add( info);
        }

        public void showProceedInfo(boolean show)
        {
            info.setVisible(show);
        }

        public void setGoEnabled(boolean enabled)
        {
            info.setGoEnabled(enabled);
        }

        public void addGoListener(ActionListener l)
        {
            goListener = l;
        }

        /**
         * Shows a red cross with the number of combinations when there is more than one, e.g. 2
         * referring physicians and 3 addresses give 6; otherwise a tick.
         */
        private void updateTitle()
        {
            int variations = getNumCombinationsPossible();

            if (variations > 1) {
                setTitle("\u2612 "
                         +NCaseUI.getTranslation(title+"("+variations+" "
                         +NCaseUI.getTranslation("Possible Variations")+")"));
                setTitleBgColor(Color.red);
            } else {
                setTitle("\u2611 "
                        +NCaseUI.getTranslation(title+"("+NCaseUI.getTranslation("No Variations")+")"));
            }
        }

        /**
         * Product of the value counts of all rows; blank entries count as values.
         */
        public int getNumCombinationsPossible()
        {
            int variations = 1;
            Component component;
            TagValueVariations entries;
            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component instanceof TagValueVariations) {
                    entries = (TagValueVariations)component;
                    variations *= entries.getVariationCount();
                }
            }
            return variations;
        }

        /**
         * True when every row has a selection, including when there are no rows.
         */
        public boolean hasUniqueSelection()
        {
            Component component;
            TagValueVariations entries;
            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component instanceof TagValueVariations) {
                    entries = (TagValueVariations)component;
                    if (entries.getSelectedIndex() < 0) return false;
                }
            }
            return true;
        }

        public void coerce(DataFile file)
        {
            for (int ii = 0; ii < getComponentCount(); ii++) {
                Component component = getComponent(ii);
                if (component instanceof TagValueVariations) {
                    TagValueVariations variations = (TagValueVariations)component;
                    file.put(variations.getTag(), variations.getSelectedValue());
                }
            }
        }
        /**
         * Needs the confirmation dismissed as well as a selection in every row.
         */
        public boolean hasNoProblems()
        {
            return (! info.isVisible()) && hasUniqueSelection();
        }

        /**
         * Values are parallel to tags; blank values are skipped unless they come from the
         * worklist, so a worklist creates a row, with a blank entry, for every key.
         */
        public void addDataSet(String[] tags, Vector rowToVariations, boolean isWorkListOperation)
        {
            TagValueVariations variations;
            for (int ii = 0; ii < tags.length; ii++) {
                String variation = ((String)rowToVariations.elementAt(ii));
                if (isWorkListOperation || (variation.trim().length() >= 1)) {
                    variations = findTagPanel(tags[ii]);
                    if (variations == null) {
                        // New rows report selection changes to this panel, and all rows are
                        // realigned to the widest tag name.
                        variations = new TagValueVariations(dialog, tags[ii]);
                        variations.addListSelectionListener(this);
                        add( variations);
                        setTagNameWidth(getMaxTagNameWidth());
                    }
                    variations.addVariation((String)rowToVariations.elementAt(ii));
                }
            }
            updateTitle();
        }

        /**
        *null if missing
        */
        public String getValue(String tag)
        {
            Component component;
            TagValueVariations variations;
            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component instanceof TagValueVariations) {
                    variations = (TagValueVariations)component;
                    if (tag.equals(variations.getTag())) {
                        return variations.getSelectedValue();
                    }
                }
            }
            return null;
        }

        /**
         * Width is at least 200 pixels; every visible child, including the confirmation, adds its
         * height plus 4.
         */
        public Dimension getPreferredSize()
        {
            Component component;
            Dimension d;

            Insets in = getInsets();
            int width = 200;
            int height = 0;
            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component.isVisible()) {
                    d = component.getPreferredSize();
                    if (d.width > width)
                        width = d.width;
                    height += d.height + 4;
                }
            }
            return new Dimension( in.left + in.right + width,
                             in.top + in.bottom + height + 8);
        }

        /**
         * Rows are stacked with 4-pixel gaps and a visible confirmation takes the remaining height
         * below them.
         */
        public void doLayout()
        {
            Insets in = getInsets();
            Dimension d = getSize();
            TagValueVariations entries;
            Component component;
            Dimension cd;
            int ypos = in.top;

            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component instanceof TagValueVariations) {
                    entries = (TagValueVariations)component;
                    cd = component.getPreferredSize();
                    component.setBounds(in.left, ypos, d.width - (in.left + in.right), cd.height);
                    ypos += cd.height + 4;
                }
            }
            if (info.isVisible())
                info.setBounds(in.left,ypos, d.width - (in.left + in.right), d.height - (ypos + 4));
        }

        private TagValueVariations findTagPanel(String tag)
        {
            TagValueVariations variations;
            Component component;
            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component instanceof TagValueVariations) {
                    variations = (TagValueVariations)component;
                    if (tag.equals(variations.getTag()))
                        return variations;
                }
            }
            return null;
        }

        /**
         * Selects single-valued rows, pre-ticks the worklist option when every row already holds
         * its worklist value, and shows the confirmation only while some row lacks a selection.
         */
        public void autoSelectSingleOptionColumns()
        {
            Component component;
            for (int ii = 0; ii < getComponentCount(); ii++) {
                  component = getComponent(ii);
                  if (component instanceof TagValueVariations)
                      ((TagValueVariations)component).autoSelectSingleValues();
            }
            info.setTickSelected(areWorklistValuesSelected());
            showProceedInfo(! hasUniqueSelection());
            setGoEnabled(hasUniqueSelection());
        }

        public void valueChanged(ListSelectionEvent e)
        {
            // Events during a drag are ignored so the checks run once per final selection.
            if (e.getValueIsAdjusting()) return;
            info.setTickSelected(areWorklistValuesSelected());
            setGoEnabled(hasUniqueSelection());
        }

        /**
        *GO or TICK event from subcomponent
        */
        public void actionPerformed(ActionEvent e)
        {
            // Go hides the confirmation, disables every row so the confirmed choice cannot change,
            // and forwards to the dialog to continue the merge.
            if ("go".equals(e.getActionCommand())) {
                info.setVisible(false);
                setTitleBgColor(Color.gray);

                Component component;
                for (int ii = 0; ii < getComponentCount(); ii++) {
                    component = getComponent(ii);
                    if (component instanceof TagValueVariations) {
                        ((TagValueVariations)component).setEnabled(false);
                    }
                }
                if (goListener != null) {
                    goListener.actionPerformed(e);
                }
            } else if (info.tickSelected()) {
                // Ticking selects each row's worklist value; unticking keeps the current
                // selections and only re-checks whether go may be enabled.
                for (int ii = 0; ii < getComponentCount(); ii++) {
                    Component component = getComponent(ii);
                    if (component instanceof TagValueVariations) {
                        ((TagValueVariations)component).setWorklistValueSelected();
                    }
                }
                setGoEnabled(hasUniqueSelection());
            } else {
                setGoEnabled(hasUniqueSelection());
            }
        }

        /**
         * Each row receives the worklist's value for its tag, "" if missing, and the tick becomes
         * visible.
         */
        public void setWorklistSet(Hdr uniqueWorklistSet)
        {
            Component component ;
            TagValueVariations variations;
            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component instanceof TagValueVariations) {
                    variations = (TagValueVariations)component;
                    variations.setWorklistValue(uniqueWorklistSet.getString(variations.getTag(),""));
                }
            }
            info.setTickVisible(true);
        }

        /**
         * Widest tag-name label among the rows, used so all value lists start at the same x.
         */
        private int getMaxTagNameWidth()
        {
            Component component;
            TagValueVariations vv;
            int width = 0;
            int nameWidth;

            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component instanceof TagValueVariations) {
                    vv = ((TagValueVariations)component);
                    nameWidth = vv.getTagNameWidth();
                    if (nameWidth > width)
                        width = nameWidth;
                }
            }
            return width;
        }
        private void setTagNameWidth(int width)
        {
            Component component;
            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component instanceof TagValueVariations) {
                    ((TagValueVariations)component).setPreferredTagNameWidth(width);
                }
            }
        }

        /**
         * False as soon as a row's worklist value is not selected, which includes rows with no
         * worklist value; true when there are no rows.
         */
        private boolean areWorklistValuesSelected()
        {
            Component component;
            for (int ii = 0; ii < getComponentCount(); ii++) {
                component = getComponent(ii);
                if (component instanceof TagValueVariations) {
                    if (! ((TagValueVariations)component).isWorklistValueSelected())
                        return false;
                }
            }
            return true;
        }
    }

    protected static class TagValueVariations
        extends JPanel
    {
        private String tag;
        MergeList variations;
        ValueListModel listModel;
        private JLabel tagName;
        private int preferredTagNameWidth;
        private final MergeDialog dialog;
        public TagValueVariations(MergeDialog dialog, String tag)
        {
            this.dialog = dialog;
            preferredTagNameWidth = 0;

            setOpaque(false);

            this.tag = tag;
            tagName = new JLabel(DicomDict.getDescription(tag), JLabel.RIGHT);
            add( tagName);

            listModel = new ValueListModel(dialog);
            variations = new MergeList(dialog, listModel);
            variations.setLeftAlignValues();
            add( variations);
        }

        /**
         * Only selects the single value; unlike PrimaryDemographics, the row stays enabled.
         */
        public void autoSelectSingleValues()
        {
            if (listModel.size() == 1) {
                variations.setSelectedIndex(0);
            }
        }

        public void addListSelectionListener(ListSelectionListener l)
        {
            variations.addListSelectionListener(l);
        }

        public String getTag()
        {
            return tag;
        }
        public String getName()
        {
            return DicomDict.getDescription(tag);
        }

        /**
        *Check is case sensitive
        */
        public void addVariation(String variation)
        {
            // Dates and times are stored in display format; getSelectedValue converts them back,
            // and a blank value becomes a single blank entry.
            if (DicomDict.isDate(tag)) {
                variation = NCaseUI.getFormattedDate(variation, null);
            } else if (DicomDict.isTime(tag)) {
                variation = NCaseUI.getFormattedTime(variation);
            }
            if (variation.trim().length() < 1) {
                variations.addBlank();
            } else  if (! listModel.contains(variation)) {
                listModel.addElement(variation);
            }
        }

        /**
        *The selected value in DICOM form, or "" if none or blank.
        */
        public String getSelectedValue()
        {
            // Returns "" for no selection or the blank entry, otherwise the value with dates and
            // times normalized back to DICOM form.
            String variation = (String)variations.getSelectedValue();
            if (variation == null) {
                return "";
            } else if (variations.getBlankMessage().equals(variation)) {
                return "";
            } else {
                if (DicomDict.isDate(tag)) {
                    return NCaseUI.getNormalizedDate(variation, NCaseUI.userDateFormat);
                } else if (DicomDict.isTime(tag)) {
                    return NCaseUI.getNormalizedTime(variation);
                } else {
                    return variation;
                }
            }
        }

        public int getVariationCount()
        {
            return listModel.size();
        }

        public int getTagNameWidth()
        {
            return tagName.getPreferredSize().width;
        }

        /**
         * Only the value list is enabled or disabled; the tag label stays as it is.
         */
        public void setEnabled(boolean enabled)
        {
            variations.setEnabled(enabled);
        }

        public int getSelectedIndex()
        {
            return variations.getSelectedIndex();
        }

        public void setWorklistValue(String value)
        {
            if (DicomDict.isDate(tag)) {
                value = NCaseUI.getFormattedDate(value, null);
            } else if (DicomDict.isTime(tag)) {
                value = NCaseUI.getFormattedTime(value);
            }
            variations.setWorklistValue(value);
        }

        public void setWorklistValueSelected()
        {
            variations.setWorklistValueSelected();
        }

        public boolean isWorklistValueSelected()
        {
            return variations.isWorklistValueSelected();
        }

        public void setPreferredTagNameWidth(int preferred)
        {
            preferredTagNameWidth = preferred;
        }

        /**
         * Height follows the taller of the label and the list, plus 8; width is both plus 12.
         */
        public Dimension getPreferredSize()
        {
            Dimension d1 = tagName.getPreferredSize();
            Dimension cd = variations.getPreferredSize();

            if (cd.height > d1.height) { 
                return new Dimension(cd.width + d1.width + 12, cd.height + 8);
            } else {
                return new Dimension(cd.width + d1.width + 12, d1.height + 8);
            }
        }

        /**
         * A shared name width set by ValueVariations aligns lists across rows; the list is not
         * placed when the remaining width is not positive.
         */
        public void doLayout()
        {
            Dimension d1 = tagName.getPreferredSize();
            Dimension d = getSize();
            int width;
            int xpos = 4;
            int ypos = 4;

            if (preferredTagNameWidth > 0) {
                tagName.setBounds(xpos, ypos, preferredTagNameWidth, d1.height);
                xpos += preferredTagNameWidth + 4;
                width = d.width - (preferredTagNameWidth + 12);
            } else {
                tagName.setBounds(xpos, ypos, d1.width, d1.height);
                xpos += d1.width + 4;
                width = d.width - (d1.width + 12);
            }
            if (width > 0)
                variations.setBounds(xpos, ypos, width, d.height - 8);
        }
    }

    protected static class MergeStore
        extends TransferManager
    {
        /**
         * Dialog reference held by the store; not read in the code shown.
         */
        private final MergeDialog dialog;

        public MergeStore(MergeDialog dialog, Frame frame, String message)
        {
            super(frame, message);
            this.dialog = dialog;
        }

        /**
        *Tells the transfer listener that all transfers are done.
        */
        protected void doneAllTransfers()
        {
            // After the base class finishes, notifies the listener with a null destination, which
            // MergeDialog.transferDone treats as the signal to close.
            super.doneAllTransfers();
            if (transferListener != null)
                transferListener.transferDone(this, null);
        }
    }

    /**
    *Shows the patient IDs, names, dates of birth and sexes found, with
    *lines linking the combinations that occur together. A value must be
    *selected in each column.
    */
    protected static class PrimaryDemographics
        extends LabelledPanel implements ListSelectionListener, ActionListener
    {
        /**
         * Four value columns; ids, names and dates of birth sit side by side and sex sits below
         * the date of birth column.
         */
        private MergeList ids;
        private ValueListModel idModel;
             
        private MergeList names;
        private ValueListModel nameModel;

        private MergeList dobs;
        private ValueListModel dobModel;

        private MergeList sex;
        private ValueListModel sexModel;

        private JLabel idTitle;
        private JLabel nameTitle;
        private JLabel dobTitle;
        private JLabel sexTitle;

        /**
         * Hidden until autoSelectSingleOptionColumns finds a column without a selection.
         */
        private ProceedInfo info;

        //index links between the columns (x = from, y = to)
        private Vector pidToNameLinks;
        /**
         * Each Point stores a source index as x and a target index as y; sex is linked only from
         * names.
         */
        private Vector nameToDOBLinks;
        private Vector nameToSexLinks;

        private ActionListener goListener;
        private final MergeDialog dialog;

        public PrimaryDemographics(MergeDialog dialog)
        {
            super("\u2611 "+NCaseUI.getTranslation("Primary Demographics"));
            this.dialog = dialog;

            idTitle = new JLabel( NCaseUI.getTranslation("ID"));
            add( idTitle);

            idModel = new ValueListModel(dialog);
            ids = new MergeList(dialog, idModel);
            ids.addListSelectionListener(this);
            add( ids);

            nameTitle = new JLabel( NCaseUI.getTranslation("Name"));
            add( nameTitle);

            nameModel = new ValueListModel(dialog);
            names = new MergeList(dialog, nameModel);
            names.addListSelectionListener(this);
            add( names);

            dobTitle = new JLabel( NCaseUI.getTranslation("DOB"));
            add( dobTitle);

            dobModel = new ValueListModel(dialog);
            dobs = new MergeList(dialog, dobModel);
            dobs.addListSelectionListener(this);
            add( dobs);

            sexTitle = new JLabel(NCaseUI.getTranslation("Sex"));
            add( sexTitle);

            sexModel = new ValueListModel(dialog);
            sex = new MergeList(dialog, sexModel);
            sex.addListSelectionListener(this);
            add( sex);

            String message[] = { "Warning: There is a choice of Primary Demographics !\n"
                ,"A Value must be selected in each column."
                ,"Values are resticted to known combinations.\n"
                ,"Use EDIT before or after merge to change primary demographics\n"
                ,"Press the 'go' button to confirm your selection"
            };
            info = new ProceedInfo(dialog, message, this);
            info.setVisible(false);
            add( info);

            pidToNameLinks = new Vector();
            nameToDOBLinks = new Vector();
            nameToSexLinks = new Vector();
        }

        public void addGoListener(ActionListener l)
        {
            goListener = l;
        }

        /**
         * Each getter returns "" when nothing or the blank entry is selected.
         */
        public String getSelectedName()
        {
            return getSelectedValue(names);
        }
        public String getSelectedID()
        {
            return getSelectedValue(ids);
        }
        public String getSelectedSex()
        {
            // Writes the first letter, turning "Male", "Female" and "Other" into "M", "F" and "O".
            String val = getSelectedValue(sex);
            if (val.length() > 1)
                return getSelectedValue(sex).substring(0,1);
            return val;
        }
        public String getSelectedDOB()
        {
            // The displayed date is normalized back using the user date format before being
            // written.
            return NCaseUI.getNormalizedDate(getSelectedValue(dobs), NCaseUI.userDateFormat);
        }
        private String getSelectedValue(MergeList list)
        {
            String val = (String)list.getSelectedValue();
            if (val == null)
                return "";
            else if (list.getBlankMessage().equals(val))
                return "";
    
            return val;
        }

        /**
        *GO or TICK event from subcomponent
        */
        public void actionPerformed(ActionEvent e)
        {
            // Go hides the confirmation, disables all four columns and forwards to the dialog.
            if ("go".equals(e.getActionCommand())) {
                info.setVisible(false);
                setTitleBgColor(Color.gray);

                ids.setEnabled(false);
                names.setEnabled(false);
                dobs.setEnabled(false);
                sex.setEnabled(false);

                if (goListener != null)
                    goListener.actionPerformed(e);
            } else {
                // Each column's listener is detached while its worklist value is selected, so
                // valueChanged does not overwrite the worklist choice through linked selections.
                if (info.tickSelected()) {
                    ids.removeListSelectionListener(this);
                    ids.setWorklistValueSelected();
                    ids.addListSelectionListener(this);
                    names.removeListSelectionListener(this);
                    names.setWorklistValueSelected();
                    names.addListSelectionListener(this);
                    dobs.removeListSelectionListener(this);
                    dobs.setWorklistValueSelected();
                    dobs.addListSelectionListener(this);
                    sex.removeListSelectionListener(this);
                    sex.setWorklistValueSelected();
                    sex.addListSelectionListener(this);
                }
                setGoEnabled(hasUniqueSelection()); 
            }
        }

        public void addDemographicSet(String pid, String viewName, String birthDate, String sexValue)
        {
            // A value is added to its column only if new; sex is mapped to "Male", "Female" or
            // "Other", and a blank sex adds nothing.
            if (! idModel.contains(pid)) {
                idModel.addElement(pid);
            }
            if (! nameModel.contains(viewName)) {
                nameModel.addElement(viewName);
            }
            if (sexValue.trim().length() > 0) {
                if ("M".equalsIgnoreCase(sexValue))
                    sexValue = "Male";
                else if ("F".equalsIgnoreCase(sexValue))
                    sexValue = "Female";
                else
                    sexValue = "Other";

                if (! sexModel.contains(sexValue)) {
                    sexModel.addElement(sexValue);
                }
            }

            // The date is stored in display format, so the column and worklist comparisons use
            // that form.
            birthDate = NCaseUI.getFormattedDate(birthDate, null);

            if (! dobModel.contains(birthDate)) {
                dobModel.addElement(birthDate);
            }

            //record the links between the columns for this set
            int fromIndex = getPidIndex(pid);
            // Links store column indexes, e.g. id "A" at index 0 and name at index 1 give
            // Point(0,1); a blank sex has index -1, which paint skips because no cell exists.
            int toIndex = getNameIndex(viewName);
            Point present = new Point(fromIndex, toIndex);
            if (! pidToNameLinks.contains(present)) {
                pidToNameLinks.addElement(present);
            }

            int fromNameIndex = toIndex;
            toIndex = getDOBIndex(birthDate);
            present = new Point(fromNameIndex, toIndex);
            if (! nameToDOBLinks.contains(present)) {
                nameToDOBLinks.addElement(present);
            }

            int toSexValue = getSexIndex(sexValue);
            present = new Point(fromNameIndex, toSexValue);
            if (! nameToSexLinks.contains(present)) {
                nameToSexLinks.addElement(present);
            }

            updateTitle();
        }
    
        /**
         * Sex is required only when its column has entries; the other three columns always need a
         * selection.
         */
        public boolean hasUniqueSelection()
        {
            return ids.getSelectedIndex() >= 0
                    && names.getSelectedIndex() >= 0
                    && (sex.getSelectedIndex() >= 0 || sex.getListLength() < 1)
                    && dobs.getSelectedIndex() >= 0;
        }

        public boolean hasNoProblems()
        {
                return (! info.isVisible()) && hasUniqueSelection();
        }

        public boolean areWorklistValuesSelected()
        {
            return ids.isWorklistValueSelected()
                    && names.isWorklistValueSelected()
                    && sex.isWorklistValueSelected()
                    && dobs.isWorklistValueSelected();
        }

        /**
         * Columns with one value are selected and disabled, which draws them with the thick border
         * for a fixed choice.
         */
        public void autoSelectSingleOptionColumns()
        {
            if (idModel.size() == 1) {
                ids.setSelectedIndex(0);
                ids.setEnabled(false);
            }

            if (nameModel.size() == 1) {
                names.setSelectedIndex(0);
                names.setEnabled(false);
            }

            if (dobModel.size() == 1) {
                dobs.setSelectedIndex(0);
                dobs.setEnabled(false);
            }

            if (sexModel.size() == 1) {
                sex.setSelectedIndex(0);
                sex.setEnabled(false);
           }
           info.setTickSelected(areWorklistValuesSelected());
           showProceedInfo(! hasUniqueSelection());
           setGoEnabled(hasUniqueSelection());
       }

       /**
       *Set other selection boxes if their can ONLY be one.
       */
       public void valueChanged(ListSelectionEvent e)
       {
            // Updates the tick and go state first, then propagates the new selection along the
            // recorded links; columns with fewer than two entries need no propagation.
            if (e.getValueIsAdjusting()) return ;
            info.setTickSelected(areWorklistValuesSelected());
            setGoEnabled(hasUniqueSelection());

            MergeList list = (MergeList)e.getSource();
            if (list.getListLength() < 2) return ; //nothing to link

            if (list == ids) {
                // An id selects the first name linked to it and the first date of birth linked to
                // that name, then returns without changing sex.
                int selection = ids.getSelectedIndex();
                if (selection < 0) return ;
                for (int jj = 0; jj < pidToNameLinks.size(); jj++) {
                    Point linkedSet = (Point)pidToNameLinks.elementAt(jj);
                    if (linkedSet.x == selection) {
                        names.removeListSelectionListener(this);
                        names.setSelectedIndex(linkedSet.y);
                        names.addListSelectionListener(this);

                        selection = linkedSet.y;
                        for (int kk = 0; kk < nameToDOBLinks.size(); kk++) {
                            linkedSet = (Point)nameToDOBLinks.elementAt(kk);
                            if (linkedSet.x == selection) {
                                dobs.removeListSelectionListener(this);
                                dobs.setSelectedIndex(linkedSet.y);
                                dobs.addListSelectionListener(this);
                                setGoEnabled(hasUniqueSelection());
                                return ;
                            }
                        }
                    }
                }

            } else if (list == names) {
                // A name selects its first linked date of birth and sex; the id is selected only
                // when exactly one id links to the name, otherwise the id selection ends cleared.
                int selection = names.getSelectedIndex();
                if (selection < 0) return ;
                //test to dobs
                for (int jj = 0; jj < nameToDOBLinks.size(); jj++) {
                    Point linkedSet = (Point)nameToDOBLinks.elementAt(jj);
                    if (linkedSet.x == selection) {
                        dobs.removeListSelectionListener(this);
                        dobs.setSelectedIndex(linkedSet.y);
                        dobs.addListSelectionListener(this);
                        break;
                    }
                }
                //test to sex
                for (int jj = 0; jj < nameToSexLinks.size(); jj++) {
                    Point linkedSet = (Point)nameToSexLinks.elementAt(jj);
                    if (linkedSet.x == selection) {
                        sex.removeListSelectionListener(this);
                        sex.setSelectedIndex(linkedSet.y);
                        sex.addListSelectionListener(this);
                        break;
                    }
                }
                int found = 0;
                int linkedIndex = -1;
                Point linkedSet;
                //reverse test for ids
                for (int jj = 0; jj < pidToNameLinks.size(); jj++) {
                    linkedSet = (Point)pidToNameLinks.elementAt(jj);
                    if (linkedSet.y == selection) {
                        found++;
                        if (found > 1) break;
                        linkedIndex = linkedSet.x;
                    }
                }

                // Listeners are detached around programmatic selections so they do not re-enter
                // valueChanged.
                ids.removeListSelectionListener(this);
                if (found == 1) {
                    ids.setSelectedIndex(linkedIndex);
                } else {
                    if (linkedIndex >= 0) 
                        ids.setSelectedIndex(linkedIndex);
                   ids.clearSelection();
               }
               ids.addListSelectionListener(this);
            } else if (list == dobs) {
                // A date of birth selects a name only when exactly one name links to it; the id
                // step then uses the first linked name index found.
                int selection = dobs.getSelectedIndex();
                if (selection < 0) return ;
                //reverse test for names
                int found = 0;
                int linkedIndex = -1;
                Point linkedSet;
                for (int jj = 0; jj < nameToDOBLinks.size(); jj++) {
                    linkedSet = (Point)nameToDOBLinks.elementAt(jj);
                    if (linkedSet.y == selection) {
                        found++;
                        if (found > 1) break;
                        linkedIndex = linkedSet.x;
                    }
                }
                names.removeListSelectionListener(this);
                if (found == 1) {
                    names.setSelectedIndex(linkedIndex);
                } else {
                    if (linkedIndex >= 0) 
                        names.setSelectedIndex(linkedIndex);
                    names.clearSelection();
                }
                names.addListSelectionListener(this);

                //reverse test for ids
                ids.removeListSelectionListener(this);
                int uSet = linkedIndex;
                if (uSet >= 0) {
                    found = 0;
                    linkedIndex = -1;
                    Point linkKey;

                    for (int jj = 0; jj < pidToNameLinks.size(); jj++) {
                        linkKey = (Point)pidToNameLinks.elementAt(jj);
                        if (linkKey.y == uSet)  {
                            found++;
                            if (found > 1) break;
                            linkedIndex = linkKey.x;
                        }
                    }
                    if (found == 1) {
                        ids.setSelectedIndex(linkedIndex);
                    } else {
                        if (linkedIndex >= 0) 
                            ids.setSelectedIndex(linkedIndex);
                        ids.clearSelection();
                    }
                } else
                    ids.clearSelection();
               ids.addListSelectionListener(this);
           } else if (list == sex) {
               //is ONLY the link to a name
           }

            setGoEnabled(hasUniqueSelection());
        }

        /**
         * Product of the four column sizes: more than 1 shows a cross, above 4 also turns the
         * title red. 2 ids and 2 names give 4, a cross but not red; an empty sex column makes the
         * product 0, leaving the title unchanged.
         */
        private void updateTitle()
        {
            int variations = getNumCombinationsPossible();

            if (variations > 1) {
                setTitle("\u2612 "
                         + NCaseUI.getTranslation("Primary Demographics(")
                         + variations + " "
                         + NCaseUI.getTranslation("Possible Variations")
                         + ")");
                if (variations > 4)
                    setTitleBgColor(Color.red);
            }
        }

        public void showProceedInfo(boolean show)
        {
            info.setVisible(show);
        }

        public void setGoEnabled(boolean enabled)
        {
            info.setGoEnabled(enabled);
        }

        /**
         * Worklist values are converted to the columns' display forms; a blank sex stays "" rather
         * than "Other", and MergeList adds a blank entry for it.
         */
        public void setWorklistSet(Hdr uniqueWorklistSet)
        {
            ids.setWorklistValue(uniqueWorklistSet.getString("[0x0010][0x0020]",""));
            names.setWorklistValue(uniqueWorklistSet.getString("[0x0010][0x0010]",""));
            String val = uniqueWorklistSet.getString("[0x0010][0x0030]","");

            dobs.setWorklistValue( NCaseUI.getFormattedDate(val, null));
            val = uniqueWorklistSet.getString("[0x0010][0x0040]","");
            if ("M".equalsIgnoreCase(val))
                val = "Male";
            else if ("F".equalsIgnoreCase(val))
                val = "Female";
           else if (val.length() > 0) val = "Other";
            sex.setWorklistValue(val);

            info.setTickVisible(true);
        }

        /**
         * Counts every column combination, not only the linked ones.
         */
        public int getNumCombinationsPossible()
        {
            return idModel.size() 
                   * nameModel.size()
                   * dobModel.size()
                   * sexModel.size();
        }

        private int getPidIndex(String target)
        {
            return getIndex(idModel, target);
        }

        private int getNameIndex(String target)
        {
            return getIndex(nameModel, target);
        }

        private int getDOBIndex(String target)
        {
            return getIndex(dobModel, target);
        }

        private int getSexIndex(String target)
        {
            return getIndex(sexModel, target);
        }

        private int getIndex(ValueListModel model, String target)
        {
            return model.indexOf(target);
        }

        /**
         * Width starts at 96 pixels and adds the id and name list widths and the wider of the date
         * of birth and sex lists, since sex sits below; height adds two label rows, the tallest
         * list, the sex list and margins.
         */
        public Dimension getPreferredSize()
        {
            Insets in = getInsets();
            //at least this big then revise
            int iHeight = 48;
            int xpos = 96;

            Dimension d1 = ids.getPreferredSize();
            if (d1.height > iHeight) iHeight = d1.height;
            xpos += d1.width;

            d1 = names.getPreferredSize();
            if (d1.height > iHeight) iHeight = d1.height;
            xpos += d1.width;

            d1 = dobs.getPreferredSize();
            if (d1.height > iHeight) iHeight = d1.height;
            int dobWidth = d1.width;

            d1 = sex.getPreferredSize();
            iHeight += 8 + d1.height; //sex is below the dob column
            if (d1.width > dobWidth)
                xpos += d1.width;
            else
                xpos += dobWidth;

            d1 = idTitle.getPreferredSize();

            int height = in.top + in.bottom
                         + (2 * d1.height)
                         + iHeight + 12;
   
            if (info.isVisible()) {
                height += info.getPreferredSize().height + 4;
            }
            return new Dimension( in.left + in.right + xpos
                             ,height);
        }

        /**
         * Columns share one width, the widest list plus 16, and are spaced by a margin of at least
         * 32; e.g. at 640 wide with zero insets and widest list 100, margin = (640 - (48 + 3 *
         * 116)) / 2 = 122.
         */
        public void doLayout()
        {
            Dimension d = getSize();
            Insets in = getInsets();

            Dimension d1 = idTitle.getPreferredSize();
            Dimension td = ids.getPreferredSize();
            Dimension nd = names.getPreferredSize();
            Dimension dd = dobs.getPreferredSize();
            Dimension sd = sex.getPreferredSize();

            int xpos = 3;
            int ypos = in.top + 4;

            int width = td.width;
            int maxW = width;
            if (nd.width > maxW) {
                width = nd.width;
                maxW = width;
            }
            xpos += nd.width;
            if (dd.width > maxW) {
                width = dd.width;
                maxW = width;
            }
            if (sd.width > maxW) {
                width = sd.width;
                maxW = width;
            }
            xpos += maxW;

            maxW += 16;  //minimum width

            int topsize = d1.height * 2
                           + (in.top + in.bottom) + 16;
            // List height is what remains after the sex list and two label rows, reduced further
            // when the confirmation is shown at the bottom.
            int listSize = d.height - (sd.height + topsize);

            int margin = (d.width - (48 + (maxW * 3) + (in.left + in.right))) / 2;
            if (margin < 32) margin = 32;
            xpos = in.left + 4;

            if (info.isVisible()) {
                Dimension id = info.getPreferredSize();
                listSize -= 4 + id.height;
                info.setBounds(xpos, d.height - (in.bottom + 4 + id.height), d.width - (xpos + 4), id.height);
            }

            td = ids.getPreferredSize();
            int idW = maxW;
            // A list narrower than the shared width gets its preferred width plus 4.
            if (td.width < maxW) idW = td.width + 4;
            idTitle.setBounds(xpos, ypos, idW, d1.height);
            ids.setBounds(xpos, ypos + d1.height, idW, listSize);

            xpos += margin + idW;
            nd = names.getPreferredSize();
            int nameW = maxW;
            if (nd.width < maxW) nameW = nd.width + 4;
            nameTitle.setBounds(xpos, ypos, nameW, d1.height);
            names.setBounds(xpos, ypos + d1.height, nameW, listSize);

            xpos += margin + nameW;
            dd = dobs.getPreferredSize();
            int dobW = maxW;
            if (dd.width < maxW) dobW = dd.width + 4;
            dobTitle.setBounds(xpos, ypos, dobW, d1.height);
            dobs.setBounds(xpos, ypos + d1.height, dobW, listSize);

            //sex goes below the dob column
            sd = sex.getPreferredSize();
            // Sex is placed under the date of birth column, so it shares that column's x position.
            ypos += listSize + 4 + d1.height;
            int sexW = maxW;
            if (sd.width < maxW) sexW = sd.width + 4;
            sexTitle.setBounds(xpos, ypos, sexW, d1.height);
            sex.setBounds(xpos, ypos + d1.height, sexW, sd.height);
        }

        /**
         * Draws each recorded link from the right edge of the left cell to the left edge of the
         * right cell at mid height; links whose index has no cell are skipped.
         */
        public void paint(Graphics g)
        {
            super.paint(g);

            // Painting is skipped until all four lists and the link vectors exist.
            if (ids == null 
                || names == null
                || dobs == null
                || sex == null
                || pidToNameLinks == null
                || nameToDOBLinks == null
                || nameToSexLinks == null
            ) {
                return ;
            }
            Rectangle idsRect = ids.getBounds();
            Rectangle namesRect = names.getBounds();
            Rectangle dobsRect = dobs.getBounds();
            Rectangle sexRect = sex.getBounds();

            Point ip;
            Point dp;
            Rectangle irect;
            Rectangle drect;

            g.setColor(Color.black);

            for (int ii = 0; ii < pidToNameLinks.size(); ii++) {
                ip = (Point)pidToNameLinks.elementAt(ii);
                irect = ids.getCellBounds(ip.x, ip.x);
                drect = names.getCellBounds(ip.y, ip.y);
                if (irect == null || drect == null) continue;
                g.drawLine(idsRect.x + idsRect.width, //rect relative 
                           idsRect.y + irect.y + (irect.height/2), //middle
                           namesRect.x,
                           namesRect.y + drect.y + (drect.height/2));
            }
            for (int ii = 0; ii < nameToDOBLinks.size(); ii++) {
                dp = (Point)nameToDOBLinks.elementAt(ii);
                drect = names.getCellBounds(dp.x, dp.x);
                irect = dobs.getCellBounds(dp.y, dp.y);
                if (drect == null || irect == null) continue;
                g.drawLine(namesRect.x + namesRect.width, //rect relative 
                           namesRect.y + drect.y + (drect.height/2),
                           dobsRect.x,
                           dobsRect.y + irect.y + (irect.height/2));
            }
            for (int ii = 0; ii < nameToSexLinks.size(); ii++) {
                dp = (Point)nameToSexLinks.elementAt(ii);
                drect = names.getCellBounds(dp.x, dp.x);
                irect = sex.getCellBounds(dp.y, dp.y);
                if (drect == null || irect == null) continue;
                g.drawLine(namesRect.x + namesRect.width, //rect relative 
                           namesRect.y + drect.y + (drect.height/2),
                           sexRect.x,
                           sexRect.y + irect.y + (irect.height/2));
            }
        }
   }

   /**
   *A warning text with an optional "use worklist values" tick box and a
   *go button.
   */
   protected static class ProceedInfo
       extends JPanel
    {
        /**
         * Message lines are kept so getPreferredSize can size the panel by their count.
         */
        private String[] info;
        private JButton go;
        private JTextArea text;
        private JCheckBox tick;
        private final MergeDialog dialog;
        public ProceedInfo(MergeDialog dialog, String[] info, ActionListener goListener)
        {
            this.dialog = dialog;
            this.info = info;

            setLayout(null);
            setOpaque(false);
            String desc ="";
            // Lines are translated one by one and joined; each line carries its own newline.
            for (int ii = 0; ii < info.length; ii++) {
                desc += NCaseUI.getTranslation(info[ii]);
            }

            text = new JTextArea(desc);
            text.setOpaque(false);

            text.setFont(NCaseUI.getFont("Merge.info.font",new Font("Arial",Font.BOLD, 12)));
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setEditable(false);
            add(text);

            // The tick is hidden until a worklist or duplicate-UID case calls setTickVisible, and
            // sends the "tick" command to the same listener as go.
            tick = new JCheckBox(NCaseUI.getTranslation("Use Worklist Values"));
            tick.setBackground( new Color(220,255,220));
            tick.setOpaque(true);
            tick.setVisible(false);
            tick.setActionCommand("tick");
            tick.addActionListener(goListener);
            add( tick);

            Thumbnail ic = new Thumbnail(NCaseUI.getIcon("go.gif"));
            Thumbnail ir = new Thumbnail(NCaseUI.getIcon("goro.gif"));
            Thumbnail ib = new Thumbnail(NCaseUI.getIcon("noentry.gif"));  //block symbol

            Dimension sm = new Dimension(18,18);
            ic.setPreferredSize(sm);
            ir.setPreferredSize(sm);
            ib.setPreferredSize(sm);

            go = new JButton(ic);
            go.setRolloverIcon(ir);
            go.setDisabledIcon(ib);
            // Go starts disabled; the owning panel enables it once its selection is complete.
            go.setEnabled(false);

            go.setActionCommand("go");
            go.addActionListener(goListener);

            add( go);
        }

        public void addGoListener(ActionListener l)
        {
            go.addActionListener(l);
        }
        public void setTickString(String desc)
        {
            tick.setText(desc);
        }
        public void setTickBgColor(Color bgColor)
        {
            tick.setBackground(bgColor);
        }
        public void setTickVisible(boolean visible)
        {
            tick.setVisible(visible);
        }
        /**
         * A hidden tick counts as unselected even if it is checked.
         */
        public boolean tickSelected()
        {
            return tick.isVisible() && tick.isSelected();
        }
        public void setTickSelected(boolean selected)
        {
            tick.setSelected(selected);
        }
        public void setGoEnabled(boolean enabled)
        {
            go.setEnabled(enabled);
        }

        /**
         * The text fills everything except the bottom 32 pixels, where the tick sits bottom-left
         * and a 20x20 go button bottom-right.
         */
        public void doLayout()
        {
            Dimension d = getSize();
            text.setBounds(2, 3, d.width - 4, d.height - 32);

            Dimension cd = tick.getPreferredSize();
            tick.setBounds( 2, d.height - (cd.height + 3),
                            cd.width, cd.height);
            go.setBounds(d.width - 28, d.height - 23, 20, 20);
        }

        /**
         * Height is 14 pixels per message entry plus 24, e.g. 3 entries give 66.
         */
        public Dimension getPreferredSize()
        {
            Dimension d = text.getPreferredSize();
            //height depends on the number of message lines
            return new Dimension( d.width + 4, (info.length * 14) + 24);
        }
   }

    /**
    *A list that renders worklist, blank and error values in their own colours.
    */
    protected static class MergeList
        extends JList implements ListCellRenderer
    {
        /**
         * One label is reused to draw every cell; the list is its own renderer.
         */
        private JLabel renderer;
        private Color bgColor;
        private Color selectedColor;

        private Color bgWLColor; //worklist
        private Color blankColor;
        private Color selectedWLColor;

        /**
         * null means there is no worklist; "" means the worklist value is blank and matches the
         * blank entry.
         */
        private String worklistValue; //null if no worklist

        private Border lb;      //normal
        /**
         * Thick black border for a cell that is selected in a disabled list, i.e. a fixed or
         * confirmed choice.
         */
        private Border db;      //selected and not enabled

        /**
         * Cell indexes to draw in red; null until a UIDRecord shares its error list.
         */
        private Vector errorIndexList;
        private final MergeDialog dialog;

        public MergeList(MergeDialog dialog, ValueListModel model)
        {
            super(model);
            this.dialog = dialog;

            errorIndexList = null;
            renderer = new JLabel("", JLabel.CENTER);
            renderer.setOpaque(true);
 
            lb = BorderFactory.createLineBorder(Color.gray);
            db = BorderFactory.createLineBorder(Color.black, 2);
            renderer.setBorder( lb);

            bgColor = Color.white;
            selectedColor = new Color(180,180,255);
 
            bgWLColor = new Color(220,255,220);
            selectedWLColor = new Color(180,180,255);
            blankColor = new Color(255,255,220);

            setCellRenderer(this);
        }
 
        public void setErrorList(Vector errorIndexList)
        {
            this.errorIndexList = errorIndexList;
        }

        /**
        *A blank worklist value adds the blank entry to the list.
        */
        public void setWorklistValue(String value)
        {
            // The blank entry is added at most once.
            worklistValue = value;
            if (value == null) return ;
            if (value.trim().length() < 1
                && ((ValueListModel)getModel()).indexOf(getBlankMessage()) < 0) {
                ((ValueListModel)getModel()).addElement(getBlankMessage());
            }
        }
        /**
        *Selects the worklist value, or the blank entry if it is blank.
        */
        public void setWorklistValueSelected()
        {
            // Does nothing without a worklist; a blank worklist value selects the blank entry and
            // the list scrolls to the selection.
            if (worklistValue == null) return ;
            if (worklistValue.length() > 0) {
                this.setSelectedValue(worklistValue, true);
            } else {
                this.setSelectedValue(getBlankMessage(), true);
            }
        }

        public void addBlank()
        {
            if ( ((ValueListModel)getModel()).indexOf(getBlankMessage()) < 0) {
                ((ValueListModel)getModel()).addElement(getBlankMessage());
            }
        }
        /**
         * The translated text is itself the list entry marking a blank value; every check compares
         * against it, so a real value equal to this text is treated as blank.
         */
        public String getBlankMessage()
        {
            return NCaseUI.getTranslation("The Worklist value is BLANK or MISSING");
        }
        /**
        *False if there is no worklist value; a blank worklist value matches
        *the blank entry.
        */
        public boolean isWorklistValueSelected()
        {
            // False without a worklist; otherwise the selected value must equal the worklist value
            // exactly, or be the blank entry when the worklist value is blank.
            if (worklistValue == null) return false;
            if (worklistValue.length() < 1) //blank
                return getBlankMessage().equals((String)getSelectedValue());
            return worklistValue.equals((String)getSelectedValue());
        }

        public void setLeftAlignValues()
        {
            renderer.setHorizontalAlignment(JLabel.LEFT);
        }

        /**
         * Return a component that has been configured to display the specified
         * value.
         *
         * @param list The JList we're painting.
         * @param value The value returned by list.getModel().getElementAt(index).
         * @param index The cells index.
         * @param isSelected True if the specified cell was selected.
         * @param cellHasFocus True if the specified cell has the focus.
         * @return A component whose paint() method will render the specified value.
         */
        public Component getListCellRendererComponent(JList list,
                                               Object value,          // value to display
                                               int index,             // cell index
                                               boolean isSelected,    // is the cell selected
                                               boolean cellHasFocus)  // the list and the cell have the focus
        {
            // Error cells get red text whatever their background; backgrounds are chosen in order:
            // blank entry, values with the fixed UID prefix, the worklist value, then other
            // values, with selection changing all but the prefix case.
            String text = value.toString();

            renderer.setText(" "+text);
            if (errorIndexList != null && errorIndexList.contains(new Integer(index))) {
                renderer.setForeground(Color.red);
            } else {
                renderer.setForeground(Color.black);
            }

            if (text.equals(getBlankMessage())) {
                if (isSelected) {
                    renderer.setBackground(selectedWLColor);
                } else {
                    renderer.setBackground(blankColor);
                }
            } else if (text.startsWith("1.2.826.0.1.3680043.2.526")) {
                //UIDs under this root are shown light yellow
                renderer.setBackground(blankColor);
            } else if (text.equals(worklistValue)) {
                if (isSelected) {
                    renderer.setBackground(selectedWLColor);
                } else {
                    renderer.setBackground(bgWLColor);
                }
            } else {
                if (isSelected) {
                    renderer.setBackground(selectedColor);
                } else {
                    renderer.setBackground(bgColor);
                }
            }
            // The thick border appears only when the cell is selected and the list is disabled.
            if (isSelected && (! isEnabled())) {
                renderer.setBorder( db);
            } else {
                renderer.setBorder( lb);
            }

            return renderer;
        }
    
        public int getListLength()
        {
            return ((ValueListModel)getModel()).size();
        }

        /**
         * Keeps at least 32 pixels of width, so an empty list still has a visible area.
         */
        public Dimension getPreferredSize()
        {
            Dimension p = super.getPreferredSize();
            if (p.width < 32) p.width = 32;
            return p;
        }
   }

    /**
     * Plain list model also holding the dialog reference, which is not read here.
     */
    protected static class ValueListModel
        extends DefaultListModel
    {
        private final MergeDialog dialog;
        public ValueListModel(MergeDialog dialog)
        {
            this.dialog = dialog;
        }
        
    }

    /**
    *Status text and progress count.
    */
    protected static class MergeStatus
        extends LabelledPanel
    {
        JLabel title;
        JLabel progress;
        private final MergeDialog dialog;

        public MergeStatus(MergeDialog dialog, String titleMessage)
        {
            super( NCaseUI.getTranslation("Progress")+"...");
            this.dialog = dialog;
            Font font = NCaseUI.getFont("Merge.title.font",new Font("Arial",Font.BOLD, 14));
            title = new JLabel( titleMessage);
            title.setFont( font);
            add( title);

            // The spaces give the progress label a preferred width before any count is set.
            progress = new JLabel("          ");
            progress.setFont( font);
            add( progress);
        }

        public void setText(String status)
        {
            title.setForeground(Color.black);
            title.setText(status);
        }

        /**
         * Errors are shown in red and the progress count is cleared.
         */
        public void setError(String error)
        {
            title.setForeground(Color.red);
            title.setText(error);
            progress.setText("");
        }

        /**
         * A total below 1 clears the count, e.g. (0,0) from clearAnalysis; (3,7) shows "3 of 7".
         */
        public void setSOPSAnalyzed(int done, int of)
        {
            if (of < 1) {
                progress.setText("");
            } else
                progress.setText("" + done+" of "+of);
        }

        /**
         * The title sits top-left and the progress count is right-aligned on the same row.
         */
        public void doLayout()
        {
            Insets in = getInsets();
            Dimension d = title.getPreferredSize();
            Dimension sd = getSize();

            title.setBounds(in.left + 4, in.top + 4, d.width,d.height);

            d = progress.getPreferredSize();

            progress.setBounds(sd.width - (in.right + d.width), in.top + 4, d.width, d.height);
        }

        public Dimension getPreferredSize()
        {
            Insets in = getInsets();
            Dimension d = title.getPreferredSize();
            Dimension pd = progress.getPreferredSize();

            return new Dimension( in.left + in.right + d.width + pd.width + 8,
                             in.top + in.bottom + d.height + 8);
        }
   }

}
