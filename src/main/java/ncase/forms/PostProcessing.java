/*
 * Shows a worklist of studies that still need post-processing and lets the user record operators,
 * authorisers, reporters, times and modality parameters for a study through a PostProcessingPanel
 * overlay. When the user finishes or moves on, the panel's details are built into a structured
 * report, stored through the PACS connection, and the study's status gains an "f" marker, on which
 * the list's search filter also acts. The fields ppp (the open overlay), stuStatus (the status of
 * the shown study) and postProcessListener link the steps. displaySelection or
 * doImmediateProcessing opens the overlay, actionPerformed uses it, and removeApplicationOverlay
 * or dispose clears it.
 */
package ncase.forms;

import com.jaltetia.dicom.util.BasicStructuredReport;
import com.jaltetia.dicom.util.SrCode;
import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import ncase.dicom.DicomException;
import ncase.forms.postproc.PostProcessingPanel;
import ncase.query.DicomStudyRootList;
import ncase.query.QueryFactory;
import ncase.tree.QueryListModel;
import ncase.util.DicomDict;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
 * Form to allow the addition of post-processing details to Query Items.
 * It emulates a Worklist Browser.
 *  
 */

public class PostProcessing extends WorklistForm
{
    // Post-processing panel overlay
    private PostProcessingPanel ppp;
    
    // Listener to the Immediate mode.
    private ActionListener postProcessListener;
    
    // Constructor
    public PostProcessing()
    {
    	super("Post Processing List");
    }

    /**
     * Respond to typical button presses.
     */
    public void actionPerformed(ActionEvent ev) 
    { 
        String cmd = ev.getActionCommand();

        // "ppfinish" saves the current study and closes the overlay. A failed save leaves the
        // overlay open with busy cleared, and the immediate-mode listener is told only after a
        // successful save.
        if("ppfinish".equals(cmd))
        {
            ppp.setBusy(true);
            StructuredReport sr = getSR(ppp.getDetails());
            try
            {
                // getSR returns null when no overlay is open, and then nothing is stored.
                if(sr!=null)saveSR(sr);
            }
            catch(Exception e)
            {
                NCaseUI.trace("postProcessing", "saveSR failed:" + e, 2);
                ppp.setBusy(false);
                return;
            }     
            removeApplicationOverlay();
            if(postProcessListener!=null)postProcessListener.actionPerformed(ev);
        }
        else if("ppnext".equals(cmd))
        {
            // "ppnext" saves the current study, drops it from the list, then loads the first
            // remaining row into the same panel. An empty list closes the overlay instead.
            ppp.setBusy(true);
            StructuredReport sr = getSR(ppp.getDetails());
            if(sr!=null)
            { 
                try
                {
                    saveSR(sr);
                }
                catch(Exception e)
                {
                    NCaseUI.trace("postProcessing", "saveSR failed:" + e, 2);
                    ppp.setBusy(false);
                    return;
                }     
                // Removing the row by study UID stops the study just saved from coming back as
                // element 0.
                removeStudyFromQuery(sr.getString("[0x0020][0x000d]"));
            }
            if(ppp != null && query != null && query.size() > 0)
            {
                ListFields fields = query.getFields();
                //	Display next one.
                Hdr next = new Hdr( fields.getAllFieldValues( (String)query.elementAt(0), true));
                stuStatus = getStudyStatus(next);
                ppp.setDetails(next);
                // The count excludes the study now shown; e.g. with 5 rows left the panel is told
                // 4.
                ppp.setListSize(query.size() - 1);
                try
                {
                    // Re-running the query refreshes the list. A failure only prints its trace and
                    // the panel stays usable.
                    query.scheduleQuery();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                ppp.setBusy(false);
            }
            else
                removeApplicationOverlay();
        }
        else
            super.actionPerformed(ev);
    }

    public Dimension getPreferredSize() {return new Dimension(800, 600); }
    
    public void removeApplicationOverlay()
    {
        super.removeApplicationOverlay();
        // With ppp null, getSR returns null and "ppnext" closes the overlay until a new panel is
        // created.
        ppp = null;
        try
        { 
            query.scheduleQuery();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
	/**
	 * Search parameters, excluding studies already post-processed.
	 */
    protected Hashtable getSearchParams()
	{
	    // The added filter acts on the same status field and the same "f" letter that saveSR
	    // writes after a study is stored.
	    Hashtable hash =  super.getSearchParams();
	    /* To get the correct list */
	    hash.put("[0x0032][0x000a]", "!*f*");
	    return hash;
	}
    
    /**
     * Make the query and trim it down to the rows we want.
     */
    public QueryListModel makeQuery()
    {
        QueryListModel q = null;
        try
        {
            q = QueryFactory.getRisConnection().getWorklistedStudyQuery();
            // If the RIS gives no worklisted study query, no list can be built and null is
            // returned.
            if (q==null)
            {
                NCaseUI.trace("PostProcessing",
                        "RIS does not provide a Worklisted Study Query",
                        2);
                return null;
            }
            // These columns are hidden in the list; each name is turned into a field index through
            // the query's fields.
            String[] toHide =
            { "Procedure Code", "Station", "Station AE", 
              "Duration", "Site", "Booked Date", "Referrer Code", "Status", 
              "Study UID", "Booked By", "Referral Source", "Study ID", 
              "Study Comments", "Confirmed By"
            };
            ListFields fields = q.getFields();
            for(int ii = 0; ii < toHide.length; ii++)
                fields.setFieldVisible(fields.getFieldIndex(toHide[ii]) , false);
        }
        catch(Exception e) 
        { 
            // Any failure is printed, and q is returned as it stands, possibly null.
            e.printStackTrace();
        }
        return q;
    }

	/**
	 * Creates a dialog from the selected rows in ppwl. 
	 */
	public void displaySelection()
	{
	    Vector details = ppwl.getSelectedDetails();
		
		// Only a single-row selection opens the panel; no selection or several rows do nothing.
		if(details != null && details.size() == 1)
		{		
			Hdr hdr = (Hdr) details.elementAt(0);
			// Sanity check
			String uid = hdr.getString("[0x0020][0x000d]");
			// A row without a valid study UID is rejected, because saving the report and removing
			// the row both key on that UID.
			if(!DicomDict.isUID(uid))
			{
				NCaseUI.trace("PostProcessing", "No Study UID in selection", 3);
				return;
			}				
			// Get the study status.
			stuStatus = getStudyStatus(hdr);
			// Overlay application
    		ppp = new PostProcessingPanel(this);
    		ppp.setDetails(hdr);
    		// query.size() - 1 counts the rows other than the selected one.
    		ppp.setListSize(query.size() - 1);
    		setApplicationOverlay(ppp);
		}
	}	

	/*
	 * The study status with dashes turned into spaces and trimmed, so saveSR can check for "f"
	 * and append it.
	 */
	private static String getStudyStatus(Hdr hdr)
	{
		// For example, "-a-" becomes "a", and a missing status gives "".
		return hdr.getString("[0x0032][0x000a]","").replace('-',' ').trim();
	}

	/*
	 * Build an SR from the details
	 */
	private StructuredReport getSR(Hdr details)
	{
	    if(null == ppp)
	        return null;
	    
	    String notes = "";

	    // The notes are built as plain text: one numbered line per operator, e.g. "Operator 1 :
	    // name", then authorisers and reporters when those lists are present.
	    Vector v = ppp.sipInfo.getOperators();
	    for(int ii = 0; ii < v.size(); ii ++)
	        notes += "Operator " + (ii+1) + " : " +
	                v.elementAt(ii) + "\n";
	        
	    
        v = ppp.sipInfo.getAuthorisor();
        if(v != null)
            for(int ii = 0; ii < v.size(); ii ++)
                notes += "Authorised by : " +
	                    v.elementAt(ii) + "\n";
        v = ppp.sipInfo.getReportor();
        if(v != null)
            for(int ii = 0; ii < v.size(); ii ++)
                notes += "For Reporter : " +
	                    v.elementAt(ii) + "\n";
        // The dates and times are read by position: start date, start time, end date and end time
        // at indexes 0 to 3.
        v = ppp.sipInfo.getDatesAndTimes();
        
        notes += "Start Date : \t" + v.elementAt(0) + "\t";
        notes += "Start Time : \t" + v.elementAt(1) + "\n";
        notes += "End Date : \t" + v.elementAt(2) + "\t";
        notes += "End Time : \t" + v.elementAt(3) + "\n";
        
        // The modality parameter strings are appended as they are, with no separator added between
        // them.
        v = ppp.getModalityParams();
        for(int ii=0; ii < v.size(); ii++)
            notes += (String)v.elementAt(ii);
	   
	    return getSR(details, notes);
	}

	/*
	 * Build an SR from the details
	 */
	private StructuredReport getSR(Hdr details, String notes)
	{
	    // The report first copies the patient and study fields from details, then fills fixed
	    // descriptive values on top of them.
	    BasicStructuredReport sr = new BasicStructuredReport();

	    // First the patient 
	    copyPatientAndStudy(details, sr);

	    sr.put("[0x0008][0x0070]", "Pukka-J");
	    sr.put("[0x0008][0x0060]", "SR");
	    sr.put("[0x0018][0x1020]", NCaseUI.getVersion());
	    sr.put("[0x0008][0x103e]", NCaseUI.getTranslation("Post Processing Dose Report"));
	    // If details lack a valid study UID, a newly generated one is put in its place, so saveSR
	    // has a UID for storage and the status update.
	    if(!DicomDict.isUID(details.getString("[0x0020][0x000d]")))
	    {
	        sr.put("[0x0020][0x000d]", DicomDict.uniqueInstanceID(this));
	    }

	    // One timestamp fills both date and time pairs, so the pairs match exactly.
	    Date date = Calendar.getInstance().getTime();
        sr.put("[0x0008][0x0021]", NCaseUI.getNormalizedDate(date));
        sr.put("[0x0008][0x0031]", NCaseUI.getNormalizedTime(date));
        sr.put("[0x0008][0x0023]", NCaseUI.getNormalizedDate(date));
        sr.put("[0x0008][0x0033]", NCaseUI.getNormalizedTime(date));
            
        String inst = NCaseUI.getLocalInstitutionName();
        sr.put("[0x0008][0x0080]", inst);
        sr.put("[0x0008][0x0081]", NCaseUI.getLocalInstitutionAddress());
        
        sr.put("[0x0008][0x1060]",NCaseUI.getUser());
	    sr.setReporter(NCaseUI.getUser(), inst);
	    
	    // The same notes text goes into a header field and into the report body under the
	    // impressions code meaning.
	    sr.put("[0x0020][0x4000]", notes);
	    sr.addReportBody(SrCode.IMPRESSIONS.getMeaning(), notes);
	    sr.put("[0x300e][0x0002]", "APPROVED" );
        
        return sr;
	}    
	
	/*
	 * Store the SR using the PACS query information.
	 */
	private void saveSR(StructuredReport sr)
		throws DicomException, IOException, QueryException
	{
		// The UID is read before storing, because the status update after the store needs it.
		String studyUID	  = (String) sr.get("[0x0020][0x000d]");
        DicomStudyRootList pacs = QueryFactory.getPacsConnection();

        // The storage URL falls back to the last query's URL. Its called AE is set to "RIS.PP",
        // and the result is saved back as the storage URL used by store.
        String record = pacs.getStorageURL();
        if(record == null) 
            record = pacs.getLastQuery();

        try
        {
            DicomURL url = new DicomURL(record);
            url.setCalledAE("RIS.PP");
            pacs.setStorageURL(url.toString());
        }
        catch(Exception e)
        {
            NCaseUI.trace("Postprocessing","saveSR:No Storage URL!", 2);
            // A bad URL throws, so callers keep the overlay and a status change is never written.
            throw new IOException("No Storage URL");
        }
        // The status update below runs only if store returns without throwing.
        pacs.store(sr, "WEBCLIENT");
		pacs.dispose();
		
		// Mark the study status as post-processed ("f")
		if(stuStatus == null)
		    updateStatus(studyUID, "f");
		else if(stuStatus.indexOf("f") < 0)
		{ 
		    // For example, status "a" is written as "af", a null status becomes "f", and a status
		    // that already contains "f" is not rewritten.
		    updateStatus(studyUID, stuStatus+"f");
		}
	}

	public void dispose()
	{
        // Only the panel and listener references are dropped here; the query is left as it is.
        ppp = null;
        postProcessListener = null;
	}
	
    public void doImmediateProcessing(Hdr details, ActionListener listener)
    {
        // Immediate mode shows the given details straight away, without a list selection. The list
        // size is set to 0, and the listener is called after a successful "ppfinish".
        this.postProcessListener = listener;
        stuStatus = getStudyStatus(details);
        // Overlay application
        ppp = new PostProcessingPanel(this);
        ppp.setDetails(details);
        ppp.setListSize(0);
        setApplicationOverlay(ppp);
    }
}
