package ncase.dicom;

import java.io.IOException;
import java.util.Vector;

import ncase.util.DataSource;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;

/******************************************************************
 * dcmoutbox<br>
 *<br>
 * Files added to this outbox are stored under
 * &lt;root&gt;/&lt;aetitle&gt;/&lt;clientaetitle&gt;/&lt;study-uid&gt;/&lt;series-uid&gt;
 * and sent to the default destination by a DicomForwarder thread.
 *
 * @see ncase.dicom.DicomCacheService
 * @see ncase.dicom.DicomBox
 * @see ncase.dicom.DicomForwarder
 */
public class DicomOutBox extends DicomBox 
{
    private String defaultDest = null;
    private DicomForwarder forwarder = null;
    /**
     * Ages are in hours and the retry and idle times in seconds, all copied into the forwarder
     * when it starts.
     */
    private double minAge = 30.0D; // time before sending a file 
    private double maxAge = 72.0D; // persist file for this long
    private double retrySecs = 300.0D; // try next server in this sequence
    private double idleSecs = 30.0D;   // flush idle connections
    private double maxUnreadableAge = 30.0D;   // persist unreadable files this long

    /**
     */
    public DicomOutBox() {
        super("dcmoutbox",5104,"OUTBOXSCP","OUTBOXSCU");
    }

    /**
     */
    public DicomOutBox(int port) {
        super("dcmoutbox",port,"OUTBOXSCP","OUTBOXSCU");
    }

    /**
     */
    public DicomOutBox(int port, String root) {
        super("dcmoutbox",port,"OUTBOXSCP","OUTBOXSCU",root);
    }

    /**
     */
    public DicomOutBox(String root) {
        super("dcmoutbox",5104,"OUTBOXSCP","OUTBOXSCU",root);
    }

    /**
     * Constructor specifying Dicom portnumber and SCP title.
     **/
    public DicomOutBox(int portNumber, String boxAET, String clientAET) {
        super("dcmoutbox",portNumber, boxAET, clientAET);
    }

    /**
     * The run method for the spawned dicomoutbox starts the dicom server,
     * starts a forwarder if this is the master box and then listens for events.
     */
    public void  run() {
        // If the server fails to start, no forwarder is created and no events are handled.
        if (!startDicomServer()) {
            return;  
        }
        // start the forwarder
        if(isMasterBox()){
            forwarder = new DicomForwarder();
            forwarder.setFileMinAge(minAge);
            forwarder.setFileMaxAge(maxAge);
            forwarder.setIdleSecs(idleSecs);
            forwarder.setRetrySecs(retrySecs);
            forwarder.setMaxAgeUnreadableFiles(maxUnreadableAge);
            forwarder.setRoot(root);
            forwarder.setDefaultRoute(defaultDest);
            forwarder.setDefaultRouteDigested(digestMode);
            // File locking keeps the forwarder from sending a file that is still being written
            // into the spool.
            forwarder.useFileLocking(true);
            forwarder.start();
        } else {
            // we are not the master box, just keep listening
            NCaseUI.trace("DicomOutBox",
                          "There is already a forwarder running",
                          3);
        }
        listenForEvents();
    }

    /**
     * Get a short summary of the current forwarding job(s) as a String[]
     * This is mostly defined for debugging.
     **/
    public String[] getJobsStatus() {
        if (forwarder == null) {
            return(null);
        }
        try {
            return(forwarder.getJobsStatus());
        } catch (Exception e) {
            NCaseUI.trace("DicomOutBox","getJobsStatus - failed:"+e,2);
        }
        return(null);
    }

    /**
     * Clear any jobs queued for errors in sending.
     **/
    public boolean clearQueue() {
        // The defaults retry after 30 seconds, with at most 5 resends.
        return(clearQueue(30.0,5));
    }

    /**
     * Clear any jobs queued for errors in sending.
     * @param retrySecs Seconds before resending to this forwarder.
     * @param maxRetries Maximum number of resends.
     * @return true on success
     **/
    public boolean clearQueue(double retrySecs, int maxRetries) {
        try {
            // Before run creates a forwarder, or after close, the null forwarder throws and false
            // is returned.
            return(forwarder.clearQueue(retrySecs,maxRetries));
        } catch (Exception e) {
            NCaseUI.trace("DicomOutBox","clearQueue - failed:"+e,2);
        }
        return(false);
    }

    /**
     * Set the time to retry in seconds.
     * This defaults to 300 seconds or 5 minutes.
     **/
    public void setRetrySecs(double secs) {
        retrySecs = secs;
        // Each setter stores the value for a later run and also applies it to a forwarder that is
        // already running.
        if (forwarder != null) {
            forwarder.setRetrySecs(secs);
        }
    }
    /**
     * Set the Idle time before flushing a connection
     * in secs.
     **/
    public void setIdleSecs(double secs) {
        idleSecs = secs;
        if (forwarder != null) {
            forwarder.setIdleSecs(secs);
        }
    }

    /**
     * Set the minimum time in hours to be in the dicom outbox before sending
     **/
    public void setFileMinAge(double hours) {
        minAge = hours;
        if (forwarder != null) {
            forwarder.setFileMinAge(minAge);
        }
    }

    /**
     * Set the maximum time to persist a file in the outbox.
     * @param hours - hours until object &amp; folder are struck off.
     **/
    public void setFileMaxAge(double hours) {
        maxAge = hours;
        if (forwarder != null) {
            forwarder.setFileMaxAge(maxAge);
        }
    }

    /**
     * Set the maximum age of unreadable files in hours.
     **/
    public void setMaxAgeUnreadableFiles(double hours) {
        maxUnreadableAge = hours;
        if (forwarder != null) {
            forwarder.setMaxAgeUnreadableFiles(maxUnreadableAge);
        }
    }

    /**
     * Set the default destination for the forwarder.
     **/
    public void setDefaultDestination(String destination) {
        defaultDest = destination;
        if (forwarder != null) {
            forwarder.setDefaultRoute(defaultDest);
        }
    }

    /**
     * Add a DICOM file to this outbox.
     * The file is adopted into this OutBox storage hierarchy
     * but the cache maintenance is managed by the forwarder thread.
     * @see #clearQueue
     * @throws IOException - usually because no default destination is set.
     **/
    public void addFile(DicomFile dflFile) throws IOException {
        // Without a default route nothing could forward the file, so it is rejected before
        // anything is written.
        if (defaultDest == null) {
            throw new IOException("DicomOutBox: addFile has no destination");
        }
        // add dflFile to spooling structure
        try {
            // Missing study or series UIDs fall back to NOUID, so such files share one directory.
            String aBox = root+NCaseUI.getFileSeparator()+boxAE+
                NCaseUI.getFileSeparator()+boxClientAE+
                NCaseUI.getFileSeparator()+
                NCaseUI.uidToDirectory(dflFile.getString("[0x0020][0x000d]","NOUID"))+
                NCaseUI.getFileSeparator()+
                NCaseUI.uidToDirectory(dflFile.getString("[0x0020][0x000e]","NOUID"));
            DicomCacheService dcs = new DicomCacheService();
            dcs.doCompress(doGzip);
            dcs.storeDicomMessage(aBox, dflFile.toDicomMessage());
        } catch (Exception e) {
            throw new IOException("DicomOutBox: "+e);
        }
    }

    /**
     * Add a Vector of DICOM files to this outbox.
     * Elements that are not DicomFiles are skipped.
     * @see #clearQueue
     * @throws IOException
     **/
    public void addFiles(Vector files) throws IOException {
        // The destination is checked once up front, yet a failure partway leaves earlier files
        // already stored.
        if (defaultDest == null) {
            throw new IOException("DicomOutBox: addFiles has no destination");
        }
        for (int ix=0; ix<files.size(); ix++) {
            Object vo = files.elementAt(ix);
            if (vo instanceof DicomFile) {
                addFile((DicomFile) vo);
            }
        }
    }

    /**
     * Shutdown the dicomoutbox forwarder thread
     * then DicomBox.close()
     **/
    public void close() {
        if (forwarder != null) {
            forwarder.abort();
            forwarder = null;
        }
        super.close();
    }

    // -----------------------------------------------------------------
    // relay to DataSource status format
    // -----------------------------------------------------------------
    /** Return the status as a DataSource **/
    public DataSource getBoxDataSource() {
        DataSource ds = super.getBoxDataSource();
        ds.name = "DICOM OutBox";
        return(ds);
    }
}
