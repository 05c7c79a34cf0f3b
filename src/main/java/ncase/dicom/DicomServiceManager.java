/*
 * Runs one DICOM association over a socket, either on its own thread for an incoming peer or
 * driven directly by a caller acting as the client. run() takes an already-connected socket or
 * accepts one from a ServerSocket, then hands it to associate(), which reads PDUs in a loop and
 * sets up a DicomService when an association request or accept arrives. The caller-side path is
 * associate(requestPDU), then the send methods (find, move, getSeries, store and others), then
 * readServiceObject() to collect the responses, and finally release() or abort(). The stream,
 * connection, service, status and comment fields are shared by all these paths. A ServiceMonitor
 * thread watches run() and prints a crash report if it dies without finishing normally.
 */
package ncase.dicom;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Vector;

import ncase.net.InetServiceThread;
import ncase.util.DataFileEvent;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

/**
 * Holds at most one active DicomService at a time in the service field. Every send method throws
 * DicomException until associate() has set that field, and abort(), release() and
 * abortStoreOfSOP() clear it again.
 */
public class DicomServiceManager extends Thread implements DicomStoreListener, InetServiceThread {
    /**
     * Used only when no connected socket was supplied; both run() and associate() accept the next
     * connection from it.
     */
    private ServerSocket server;
    private Socket connection;
    private DicomStream stream;
    private boolean debug = NCaseUI.getBoolean ("DicomService.debug") ;
    /**
     * Set by readServiceObject() from command element (0000,0900), reset to 0 at the start of each
     * read, and set to 0xc500 when associate() receives an association reject.
     */
    private int status;
    /**
     * Paired with status: the text from (0000,0902), or the reject PDU's text when an association
     * is rejected.
     */
    private String comment;
    private boolean strictIODs = false;
    /**
     * Set before blocking in accept() and again in associate(), and cleared when run() ends; the
     * monitor reports a crash only while it is still true.
     */
    private boolean serviceReady = false;
    /**
     * Becomes true once run() has started; dispose() uses it to decide whether the thread still
     * has to be started so it can end.
     */
    private boolean used = false;
    /**
     * Set by dispose(), abort(), release() and abortStoreOfSOP(), so that socket errors caused by
     * a deliberate shutdown are not traced and no crash report is printed.
     */
    private boolean closing;
    private String studyRoot = null;
    private InetAddress myAddress;
    private InetAddress hisAddress;
    private DicomService service;
    private boolean localService;
    private boolean allowDelete = false;
    private boolean doGzip = NCaseUI.getBoolean ("DicomCache.gzip", true);
    /**
     * Static counter shared by every instance and used only in thread names and the crash report.
     * Because it is read after later constructions as well, a name may carry a number higher than
     * this instance's own: after three managers are built, any of them that runs renames itself
     * with [3].
     */
    private static long instanceNum = 0;
    /**
     * Copied into each association request PDU built by doStore() and doStoreRequest().
     */
    private boolean digestEnabled = false;

    /**
     * Has neither socket nor server, so run() returns at once unless a socket is supplied first
     * through start(Socket). strictIODs comes from the DicomService.strictIODs property.
     */
    public DicomServiceManager () {
        this ((Socket) null, NCaseUI.getBoolean ("DicomService.strictIODs"), false);
    }

    public DicomServiceManager (Socket connection, boolean strictIODs) {
        this (connection, strictIODs, false);
    }

    /**
     * If getLocalHost() fails, myAddress stays null; it is then shown as null in traces, and the
     * monitor prints "localhost" instead.
     */
    public DicomServiceManager (Socket connection, boolean strictIODs, boolean localService) {
        super("DicomServiceManager["+instanceNum+"]");
        instanceNum++;
        this.connection = connection;
        this.strictIODs = strictIODs;
        this.localService = localService;
        try {
            myAddress = InetAddress.getLocalHost();
        }
        catch (Exception ignore) {
        }
    }

    public DicomServiceManager (ServerSocket server, boolean strictIODs) {
        this (server, strictIODs, false);
    }

    /**
     * The connection stays null, so run() waits in server.accept() for a peer.
     */
    public DicomServiceManager (ServerSocket server, boolean strictIODs, boolean localService) {
        super("DicomServiceManager["+instanceNum+"]");
        instanceNum++;
        connection = null;
        this.server = server;
        this.strictIODs = strictIODs;
        this.localService = localService;
        try {
            myAddress = InetAddress.getLocalHost();
        }
        catch (Exception ignore) {
        }
    }

    /**
     * The socket must be stored before start(), because run() only accepts from the server when
     * connection is null. Like any Thread, this can be started only once.
     */
    public void start (Socket connection) {
        this.connection = connection;
        start ();
    }
    
    /**
     * Passed to each service when associate() creates it; a service that already exists is not
     * changed.
     */
    public void allowDeleteAllUsers (boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    /**
     * Applied only to services built later by getService().
     */
    public void doCompress (boolean newGzip) {
        doGzip = newGzip;   
    }

    public void run () {
        // The name uses the current value of the shared counter, which can differ from the number
        // given at construction.
        Thread.currentThread ().setName ("DicomServiceManager["+instanceNum+"]-run");
        used = true;
        // The monitor starts before the possibly blocking accept(), so it already covers the whole
        // lifetime of run().
        ServiceMonitor monitor = new ServiceMonitor (this, this);
        monitor.start ();
        try {
            if (connection == null) {
                if (server == null)
                    return;
                // Marked ready before accept() so that, if the thread dies while waiting, the
                // monitor counts it as a service failure.
                serviceReady = true;
                connection = server.accept ();
            }
            hisAddress =  connection.getInetAddress ();
            if (hisAddress != null)
                PJRuntime.addConnection (hisAddress);
            // Serves the incoming association until it is released, rejected or closed. Every
            // failure inside arrives here as an exception.
            associate (null);
        } 
        catch (Exception e) {
            // Errors are traced only when the manager was not being shut down on purpose.
            if (!closing) {
                NCaseUI.trace ("DicomServiceManager", " run: "+e, 2);
                e.printStackTrace ();
            }
        }
        // Cleanup is reached on a normal return and after any caught Exception. A Throwable that
        // is not an Exception skips it, which leaves the monitor to find a dead thread without a
        // normal exit and print a crash report.
        if (hisAddress != null)
            PJRuntime.removeConnection (hisAddress);
        // Marks the exit as normal so the monitor ends without reporting.
        monitor.stopMonitor ();
        serviceReady = false;
    }

    /**
     * Polls once per second whether the manager thread is still alive. run() passes the same
     * manager as both owner and monitored service.
     */
    private static class ServiceMonitor extends Thread {
        private DicomServiceManager monitoredService;
        private boolean didNormalExit;
        private final DicomServiceManager owner;

        public ServiceMonitor (DicomServiceManager owner, DicomServiceManager service) {
            super("DicomServiceManager monitor "+instanceNum);
            this.owner = owner;
            didNormalExit = false;
            monitoredService = service;
        }

        public void run () {
            // Ends the loop either when stopMonitor() has set the flag or when the monitored
            // thread has died. An interrupt only cuts the sleep short, and the condition is then
            // checked again.
            while (!didNormalExit && monitoredService.isAlive ()) {
                try { sleep (1000); } catch (Exception ignore) {}
            }
            /*
              Monitored Service Exit Bad
              Caused by error or bad disconnect
              */
            if (!didNormalExit && !owner.closing && owner.used && owner.serviceReady) {
                // The report is printed only for an abnormal end: no stopMonitor() call, no
                // deliberate shutdown, run() had started, and the service was still marked ready.
                String myAddress = "localhost";
                String hisAddress = "Unspecified";
                if (owner.hisAddress != null) {
                    hisAddress  = owner.hisAddress.toString ();
                    // run() did not get to its own removeConnection call, so the peer is removed
                    // here instead.
                    PJRuntime.removeConnection (owner.hisAddress);
                }
                if (owner.myAddress != null)
                    myAddress = owner.myAddress.toString ();
                // Memory is measured before dispose() and gc() so the report can show usage before
                // and after cleanup.
                String mem = NCaseUI.getMemoryUsage ();
                monitoredService.dispose ();
                monitoredService = null;
                NCaseUI.gc ();
                // The number printed is the shared static counter, not necessarily this manager's
                // own number.
                System.out.println ("DicomServiceManager crash["+instanceNum+","+myAddress+"=>"+hisAddress+"]"
                                    +" state:"+PJRuntime.getInputReport()+","+PJRuntime.getOutputReport()
                                    +" Mem was:"+mem+" Mem now:"+NCaseUI.getMemoryUsage ());
            }
        }

        /**
         * Setting the flag and then interrupting the sleep lets the loop see the flag at once
         * instead of after up to one second.
         */
        public void stopMonitor () {
            didNormalExit = true;
            interrupt ();
        }
        
    }

    public void setDebug (boolean newDebug) {
        debug = newDebug;
    }

    public boolean getDebug() {
        return debug;
    }

    /**
     * Reports the serviceReady flag, not whether the thread is alive.
     */
    public boolean getServiceRunning() {
        return serviceReady;    
    }

    /**
     * Returns true when the association has ended: released, rejected, stream closed, or handed
     * off to a streamer. Returns false only when pdu was a caller's association request, an
     * A-ASSOCIATE-AC came back, and actOnPDU did not release it; the association is then live for
     * send and read calls. A null pdu means this side waits for the peer's request, as run() does.
     */
    public boolean associate (DicomPDU pdu) throws DicomException {
        serviceReady = true;
        // The stream is created once and then reused by later calls and by readServiceObject().
        // Without a connected socket it accepts one from the server.
        if (stream == null) {
            if (connection == null) {
                try {
                    Socket socket = server.accept ();
                    stream = new DicomStream (socket);
                }
                catch (IOException ex) {
                    throw new DicomException ("DicomServiceManager: " + ex.getMessage ());
                }
            }
            else
                stream = new DicomStream (connection);
        }

        if (debug) NCaseUI.trace ("DicomServiceManager", "service running["+myAddress+"]", 99);

        // Keeps the caller's request so the service is chosen from the request's abstract syntax
        // and called AE, not from the peer's answer.
        DicomPDU oldPDU = pdu;
        boolean didRelease = false;
        while (!didRelease) {
            if (pdu == null) {
                try {
                    // A stream that is already closed counts as a finished association rather than
                    // an error.
                    if (stream.isClosed ()) {
                        stream.close ();
                        return true;
                    }
                    pdu = new DicomPDU (stream);
                }
                catch (SocketException ex) {
                    try { stream.close (); } catch (Exception ignore) {}
                    try { connection.close (); } catch (Exception ignore) {}
                    stream = null;
                    connection = null;
                    throw new DicomException ("DicomServiceManager Client broke pipe["+stream+"]: "+ex);
                }
                catch (Exception e) {
                    try { stream.close (); } catch (Exception ignore) {}
                    try { connection.close (); } catch (Exception ignore) {}
                    stream = null;
                    connection = null;
                    if (!closing)
                        NCaseUI.trace ("DicomServiceManager", "associate read:"+e, 2);
                    throw new DicomException ("DicomServiceManager read association: "+ e);
                }
                if (debug) NCaseUI.trace ("DicomServiceManager", "PDU IN="+pdu, 99);
                // 1 = A-ASSOCIATE-RQ, 2 = A-ASSOCIATE-AC
                if (pdu.PDUType == 1 || pdu.PDUType == 2) {
                    // A second association PDU replaces the existing service; the overrun is only
                    // traced.
                    if (service != null)
                        NCaseUI.trace ("DicomServiceManager", "service overrun:"+stream+" with "+pdu, 99 );
                    if (oldPDU != null)
                        service = getService (oldPDU, oldPDU.getCalledAE (), stream);
                    else
                        service = getService (pdu, pdu.getCalledAE (), stream);
                    // Debug output is chosen per pair of AE names, with fallbacks. For called
                    // "ARCH" and calling "WS1", it reads dicomservice.debug[ARCH][WS1], then
                    // dicomservice.debug[*][WS1], then the manager's own debug flag.
                    boolean tagged = NCaseUI.getBoolean ("dicomservice.debug["+pdu.getCalledAE ()+"]"+"["+pdu.getCallingAE ()+"]", 
                                                         NCaseUI.getBoolean ("dicomservice.debug["+"*"+"]"+"["+pdu.getCallingAE ()+"]", debug));
                    service.addStoreListener (this);
                    service.allowDeleteAllUsers (allowDelete);
                    service.setLocalAddress (myAddress);
                    service.setRemoteAddress (hisAddress);
                    service.setDebug (tagged);
                    // On the server path oldPDU is null, so no request is recorded here.
                    service.setAssociationPDU (oldPDU);
                    // Only the caller side receives an accept, and it is stored with the service.
                    if (pdu.PDUType == 2)
                        service.setAcceptPDU (pdu);
                    if (tagged)
                        NCaseUI.trace ("DicomServiceManager", "associate "+pdu.getCalledAE ()+ " with new service = " +service, 99);
                }
                // 3 = A-ASSOCIATE-RJ
                else if (pdu.PDUType == 3) {
                    // A reject drops the service and records status and comment for
                    // getLastStatus(). continue leaves the loop because didRelease is now true, so
                    // the stream is closed below and true is returned.
                    service = null;
                    NCaseUI.trace ("DicomServiceManager", "associate - Association Rejected:"+pdu.toString (), 2 );
                    comment = pdu.toString ();
                    status = 0xc500;
                    didRelease = true;
                    continue;
                }
                else {
                    // A data, release or abort PDU that arrives before any association exists
                    // cannot be handled, so the connection is closed.
                    if (service == null) {
                        try { stream.close (); } catch (Exception ignore) {}
                        try { connection.close (); } catch (Exception ignore) {}
                        stream = null;
                        connection = null;
                        throw new DicomException ("DicomServiceManager: PDU Error:"+pdu+" => No active service");
                    }
                }

                try {
                    // actOnPDU reports whether this PDU ended the association; that result
                    // controls the loop.
                    didRelease = service.actOnPDU (pdu, strictIODs);
                    // An association request that stays open and names this one abstract syntax
                    // UID hands the whole stream to DicomStreamer. Once the streamer returns, by
                    // ending or by failing, the stream is closed and the association counts as
                    // ended.
                    if (!didRelease && pdu.PDUType == 1 && "1.2.826.0.1.3680043.2.526.5.1.5.1".equals (pdu.getAbstractSyntax ())) {
                        if (debug) System.out.println ("DicomServiceManager launch zstream");
                        stream.setTimeout (0);
                        try {
                            DicomStreamer client = new DicomStreamer (pdu, stream);
                            client.setRemoteAddress (hisAddress);
                            client.stream ();
                            if (debug) System.out.println ("DicomServiceManager zstream exit");
                        }
                        catch (Exception e1) {
                            if (debug) System.out.println ("DicomServiceManager zstream unexpected close");
                        }
                        try { stream.close (); } catch (Exception ignore) {}
                        stream = null;
                        connection = null;
                        return true;
                    }
                }
                catch (Exception ex) {
                    // Any failure inside the service closes both socket and stream, so the manager
                    // is left with no half-open association.
                    ex.printStackTrace ();
                    try { stream.close (); } catch (Exception ignore) {}
                    try { connection.close (); } catch (Exception ignore) {}
                    stream = null;
                    connection = null;
                    throw new DicomException ("DicomServiceManager: actOnPDU:"+ex);
                }

                // This is the only false return: an accepted association on the caller side. The
                // caller now owns the open association.
                if (!didRelease && pdu.PDUType == 2)
                    return false;
                // Clearing pdu makes the next pass read the peer's next PDU.
                pdu = null;
            }
            else {
                // Send the caller's PDU first, then read the answer
                try {
                    // The caller's request goes out first; on the next pass the loop reads the
                    // reply.
                    pdu.writePDU (stream);
                }
                catch (Exception e) {
                    try { stream.close (); } catch (Exception ignore) {}
                    try { connection.close (); } catch (Exception ignore) {}
                    stream = null;
                    connection = null;
                    NCaseUI.trace ("DicomServiceManager", "associate write:"+e, 2);
                    throw new DicomException ("DicomServiceManager read association: "+ e);
                }
                if (debug) NCaseUI.trace ("DicomServiceManager", "PDU OUT="+pdu, 99);
                pdu = null;
            }
        }

        // Reached after a release or a reject. The stream is closed, but the field is not cleared
        // here.
        stream.close ();
        return true;
    }

    /**
     * Does nothing when there is no service.
     */
    public void flushService (boolean force) throws DicomException {
        if (service != null)
            service.flushCache (force);
    }

    /**
     * Returns null without an association; otherwise asks the service using message id 1.
     */
    public String getServiceProvider () {
        String resp = null;
        if (service != null) {
            resp = service.getServerVersion (1);
        }
        return resp;
    }

    /**
     * True only for a version string that starts with "DEX"; any other or null version, or no
     * service, gives false.
     */
    public boolean supportsGetSeries () {
        if (service != null) {
            String serviceName = service.getServerVersion (1);
            if (serviceName != null && serviceName.startsWith ("DEX"))
                return true;
        }
        return false;
    }

    /**
     * Closes only the socket and stream. The service and the listening server are left as they
     * are.
     */
    public void close () {
        if (stream != null) {
            stream.close ();
            stream = null;
        }
        if (connection != null) {
            try { connection.close (); } catch (Exception ignore){}
            connection = null;
        }
    }

    /**
     * closing is set first so that run() and the monitor treat the resulting errors as intentional
     * and print nothing.
     */
    public void dispose () {
        closing = true;
        try { close (); } catch (Exception ignore) {}
        if (service != null) {
            try { service.dispose (); } catch (Exception ignore) {}
        }
        service = null;
        if (server != null)
            server = null;
        connection = null;
        stream = null;
        studyRoot = null;
        myAddress = null;
        // A thread that never ran is started here. With server and connection now cleared, run()
        // returns at once and marks the monitor's exit as normal.
        if (!used) {
            try {
                start ();
            }
            catch (Exception e) {
            }
        }
        try {
            interrupt ();
        }
        catch (Exception ignore) {}
    }

    /**
     * All request methods below use message id 1 and fail with DicomException when no association
     * is active. They only send; replies are read through readServiceObject() or readResponse().
     */
    public void ping () throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServicemanager:C-ECHO without association");
        service.sendPing (1);
    }

    public void queryConfig (String caller, char[] callerKeys) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServicemanager:queryConfig without association");
        service.sendConfigRequest (1, caller, callerKeys);
    }

    public void queryUserConfig (String caller, char[] callerKeys) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServicemanager:queryUserConfig without association");
        // Same as queryConfig but asks for the data under command element (0009,1003).
        service.sendConfigRequest (1, caller, callerKeys, "[0x0009][0x1003]");
    }

    public void sendConfig (String caller, char[] callerKeys, Hdr data) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServicemanager:sendConfig without association");
        service.sendConfig (1, caller, callerKeys, data);
    }

    public void queryStatus (String caller, char[] callerKeys) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServicemanager:queryStatus without association");
        service.sendStatusRequest (1, caller, callerKeys);
    }

    public void doNSet (String caller, char[] callerKeys, Hashtable data) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServicemanager:doNSet without association");
        // The reply is read here only when the service reports that a request was sent; the
        // reply's contents are discarded.
        if (service.sendNSetRequest (1, caller, callerKeys, data))
            readServiceObject ();
    }

    public void queryRights (String caller, char[] callerKeys) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServicemanager:queryDelete without association");
        service.sendQueryRightsRequest (1, caller, callerKeys);
    }

    public void editHeader (String caller, char[] callerKeys, String target, Hashtable data, String afterTarget, boolean doImage) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServicemanager:editUID without association");
        service.sendEditRequest (1, caller, callerKeys, target, data, afterTarget, doImage);
    }

    public void deleteUID (String caller, char[] callerKeys, String target, Hashtable data) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServicemanager:deleteUID without association");
        service.sendDeleteRequest (1, caller, callerKeys, target, data);
    }

    /**
     * The retrieved objects arrive later as responses that readServiceObject() collects.
     */
    public void getSeries (String caller, String studyUID, String seriesUID, boolean doEvent) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServicemanager:C-GET without association");
        service.sendGetRequest (1, caller, studyUID, seriesUID, doEvent);
    }

    /**
     * Forwards with a null content date.
     */
    public void getImage (String caller, String studyUID, String seriesUID, String imageUID, boolean doEvent) throws DicomException {
        getImage (caller, studyUID, seriesUID, imageUID, doEvent, null);
    }

    public void getImage (String caller, String studyUID, String seriesUID, String imageUID, boolean doEvent, String contentDate) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServiceManager:C-GET without association");
        service.sendGetRequest (1, caller, studyUID, seriesUID, imageUID, doEvent, contentDate);
    }
    
    /**
     * Forwards with no extra query arguments.
     */
    public void find (String caller, String patientID, String studyUID, String seriesUID, String imageUID, String studyDate, int level, boolean doImage) throws DicomException {
        find (caller, patientID, studyUID, seriesUID, imageUID, studyDate, level, doImage, null);
    }
    
    public void find (String caller, String patientID, String studyUID, String seriesUID, String imageUID, String studyDate, int level, boolean doImage, Hashtable extraArgs) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServiceManager:C-FIND without association");
        service.sendFindRequest (1, caller, patientID, studyUID, seriesUID, imageUID, studyDate, level, doImage, extraArgs);
    }

    public void listen () throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServiceManager:listen() without association");
        service.sendListenRequest (1);
    }

    /**
     * This overload takes studyUID before dest and swaps them when forwarding, and it always asks
     * for a study-level move.
     */
    public void move (String studyUID, String dest, String caller) throws DicomException {
        move (dest, studyUID, null, null, caller, true);
    }
    
    public void move (String dest, String studyUID, String seriesUID, String imageUID, String caller) throws DicomException {
        move (dest, studyUID, seriesUID, imageUID, caller, true, -1, null);
    }
    
    public void move (String dest, String studyUID, String seriesUID, String imageUID, String caller, boolean secondaryOptions) throws DicomException {
        move (dest, studyUID, seriesUID, imageUID, caller, secondaryOptions, -1, null);
    }
    
    public void move (String dest, String studyUID, String seriesUID, String imageUID, String caller, boolean secondaryOptions, int itemNumber) throws DicomException {
        move (dest, studyUID, seriesUID, imageUID, caller, secondaryOptions, -1, null);
    }
    
    /**
     * The level follows the most specific UID given. Study only gives STUDY, study plus series
     * gives SERIES, and all three give IMAGE. Without a study UID the request is still sent with a
     * null study and a trace is written. If all three UIDs are null, nothing is sent and no error
     * is raised.
     */
    public void move (String dest, String studyUID, String seriesUID, String imageUID, String caller, boolean secondaryOptions, int itemNumber, Hashtable extraArgs) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServiceManager:C-MOVE without association");
        if (studyUID != null) {
            if (seriesUID == null)
                service.sendMoveRequest (1, "STUDY", dest, studyUID, null, null, caller, secondaryOptions, itemNumber, extraArgs);
            else {
                if (imageUID == null)
                    service.sendMoveRequest (1, "SERIES", dest, studyUID, seriesUID, null, caller, secondaryOptions, itemNumber, extraArgs);
                else
                    service.sendMoveRequest (1, "IMAGE", dest, studyUID, seriesUID, imageUID, caller, secondaryOptions, itemNumber, extraArgs);
            }
        } 
        else if (seriesUID != null) {
            NCaseUI.trace ("DicomServiceManager", "move request with no Study UID", 3);
            if (imageUID == null)
                service.sendMoveRequest (1, "SERIES", dest, studyUID, seriesUID, null, caller, secondaryOptions, itemNumber, extraArgs);
            else
                service.sendMoveRequest (1, "IMAGE", dest, studyUID, seriesUID, imageUID, caller, secondaryOptions, itemNumber, extraArgs);
        }
        else if (imageUID != null) {
            NCaseUI.trace ("DicomServiceManager", "move request with no Study & Series UID", 3);
            service.sendMoveRequest (1, "IMAGE", dest, studyUID, seriesUID, imageUID, caller, secondaryOptions, itemNumber, extraArgs);
        }
    }

    /**
     * Runs a full single-object store as the client. It builds an association request whose
     * abstract syntax is the file's SOP Class UID (0008,0016), associates, sends the serialized
     * object with its SOP Instance UID (0008,0018), waits for the response, releases, and always
     * closes the socket.
     */
    public void doStore (DicomFile file, String local, String remote) throws IOException, DicomException {
        DicomPDU pdu = new DicomPDU (1, local, remote);
        pdu.setDigestMode (digestEnabled);
        String sopClass = file.getString ("[0x0008][0x0016]");
        String sopInstance = file.getString ("[0x0008][0x0018]");
        pdu.setAbstractSyntax (sopClass);
        try {
            // associate() returns true only if the association ended instead of being accepted and
            // left open, so true here means no usable association.
            if (associate (pdu))
                throw new DicomException ("Association failed:"+local+"=>"+remote);
            byte[] sop = file.serializeIOD ();
            store (sop, sopClass, sopInstance);
            // Reads the store response; an error status makes this throw before the release is
            // sent.
            readServiceObject ();
            service.sendReleaseRequest (1);
            service.waitForReleaseResponse ();
        }
        finally {
            close ();
        }
    }

    /**
     * Sends the request only; the response has to be read separately.
     */
    public void store (byte[] sop, String sopClass, String sopInstance) throws DicomException {
        if (service == null)
            throw new DicomException ("DicomServiceManager:C-STORE without association");
        service.sendStoreRequest (1, sop, sopClass, sopInstance);
    }

    /**
     * Stores a local file through a service that has no network stream. It returns true if every
     * step succeeds and false on any exception. Here the debug property is looked up as
     * [caller][called], the reverse of the order used in associate().
     */
    public boolean doStoreRequest (String caller, String called, String path) {
        boolean tagged = NCaseUI.getBoolean ("dicomservice.debug["+caller+"]"+"["+called+"]", 
                                             NCaseUI.getBoolean ("dicomservice.debug["+"*"+"]"+"["+called+"]", debug));
        if (tagged) {
            System.out.println ("New Association ===============>");
            System.out.println ("\t"+caller+" <- "+called);
            System.out.println ("\tC-STORE "+path);
        }
        try {
            // The local variable hides the service field, so this call leaves the manager's
            // current association untouched.
            DicomService service = getService (caller, null);
            if (tagged)
                System.out.println ("New service is " +service.toString ());
            service.setDebug (tagged);
            DicomPDU replyPDU = new DicomPDU (1, called, caller);
            replyPDU.setDigestMode (digestEnabled);
            // The service is set up through a locally built association request instead of one
            // read from a peer.
            service.actOnPDU (replyPDU, strictIODs);
            // The file is stored under a fixed SOP Class UID, whatever its content.
            service.localStoreRequest (1, path, "1.2.840.10008.5.1.4.1.1.20");
            return true;
        }
        catch (Exception e) {
            if (debug) 
                System.out.println (e.toString ());
            return false;
        }
    }

    /**
     * The SOP class and instance are only used in the trace. The service is closed through
     * close(1, false) rather than by sending an abort.
     */
    public void abortStoreOfSOP (String sopClass, String sopInstance) {
        if (service != null) {
            closing = true;
            NCaseUI.trace ("DicomServiceManager", "abortStoreOfSOP:"+sopInstance, 2);
            try { service.close (1, false); } catch (Exception ignore) {}
            try { close (); } catch (Exception ignore) {}
            service = null;
        }
    }

    /**
     * The abort is sent on a best-effort basis; its failure is ignored, and the socket is closed
     * anyway.
     */
    public void abort () {
        if (service != null) {
            closing = true;
            try { 
                service.sendAbort (0); 
            } 
            catch (Exception ignore) {}
            try { close (); } catch (Exception ignore) {}
            service = null;
        }
    }

    /**
     * Blocks until the peer answers the release. Any failure is ignored, and the socket is closed
     * in every case.
     */
    public void release () {
        if (service != null) {
            closing = true;
            try { 
                service.sendReleaseRequest (1);
                service.waitForReleaseResponse ();
            } 
            catch (Exception ignore) {}
            try { close (); } catch (Exception ignore) {}
            service = null;
        }
    }

    /**
     * Holds the value from the last completed readServiceObject() or from an association reject,
     * and 0 when the last read returned after its first message.
     */
    public int getLastStatus () {
        return status;
    }

    public String getLastErrorComment () {
        return comment;
    }

    public Vector readServiceObject () throws DicomException {
        return readServiceObject (null, false, false);
    }

    public Vector readServiceObject (DicomListener listener) throws DicomException {
        return readServiceObject (listener, false, false);
    }

    public Vector readServiceObject (DicomListener listener, boolean gotoNext) throws DicomException {
        return readServiceObject (listener, gotoNext, false);
    }

    /**
     * Reads P-DATA PDUs into message id 1 until a message is complete, then acts on its command
     * field. Results collect in one vector across all messages read in this call. It returns after
     * the first complete message when gotoNext is set, on a final status of 0, after a C-ECHO
     * response, or after a store request whose status is not pending. Pending statuses 0xff00 and
     * 0xff01 keep the loop reading. Any other status raises an exception. With returnData set, raw
     * MessageItems are returned instead of DicomFiles.
     */
    public Vector readServiceObject (DicomListener listener, boolean gotoNext, boolean returnData) throws DicomException {
        int messageId = 1;
        Vector data = null;
        // Cleared so that a stale result cannot survive a read that returns early.
        status = 0;
        comment = null;
        if (service == null) {
            NCaseUI.trace ("DicomServiceManager", "Read Service Object Without Association", 2);
            throw new DicomException ("DicomServiceManager:readServiceObject without association");
        }
        if (stream == null) {
            NCaseUI.trace ("DicomServiceManager", "Read Service: Stream is closed", 2);
            throw new DicomException ("DicomServiceManager:readServiceObject: Stream is closed");
        }

        data = new Vector ();
        while (true) {
            DicomPDU pdu;
            try {
                pdu = new DicomPDU (stream);
            }
            catch (Exception e) {
                // A read failure closes the service but leaves the stream field set.
                service.close (false);
                throw new DicomException ("DicomServiceManager.ReadServiceObject read PDU:"+e);
            }
            if (pdu == null)
                throw new DicomException ("DicomServiceManager:readServiceObject: NULL pdu");
            // 4 = P-DATA-TF, 7 = A-ABORT
            if (pdu.PDUType != 4) {
                if (pdu.PDUType == 7) {
                    service.close (false);
                    throw new DicomException ("DicomServiceManager: Received Abort Request");
                }
                else {
                    NCaseUI.trace ("DicomServiceManager", "ReadServiceObject: Expected data", 2);
                    service.close ();
                    throw new DicomException ("DicomServiceManager:readServiceObject: Expected Data");
                }
            }
            else {
                // Every exchange here uses message id 1, matching the id the send methods use.
                DicomMessage msg = service.getDicomMessage (messageId);
                if (msg == null)
                    throw new DicomException ("DicomServiceManager:readServiceObject: No association with id="+messageId);
                msg.addPDVs (pdu.getPDVs ());
                // Fragments are merged until the service message and any data set are complete;
                // until then the service receives the partial message and the next PDU is read.
                if (msg.completeSOP ()) {
                    int commandField = msg.getServiceMessage ().getCommandField ();
                    // With returnData set, responses with command field 0x8f10 add the raw data
                    // set, tagged with the value of (0000,0003). Otherwise they add a DicomFile
                    // and fire a store event with its study, series and instance UIDs.
                    if (commandField == 0x8f10) {
                        if (returnData) {
                            MessageItem data1 = msg.getObjectMessage ();
                            if (data1 != null) {
                                data1.setContainingSyntax (msg.getServiceMessage ().getString ("[0x0000][0x0003]"));
                                data.addElement (data1);
                            }
                        }
                        else {
                            DicomFile dFile = msg.getDicomFile ();
                            if (dFile != null) {
                                data.addElement (dFile);
                                NCaseUI.storeEvent (new DataFileEvent (9, dFile.getString ("[0x0020][0x000d]"), dFile.getString ("[0x0020][0x000e]"), dFile.getString ("[0x0008][0x0018]"), 100));
                            }
                        }
                    }
                    // C-GET-RSP
                    else if (commandField == 0x8010) {
                        if (returnData) {
                            MessageItem data1 = msg.getObjectMessage ();
                            if (data1 != null) {
                                data1.setContainingSyntax (msg.getServiceMessage ().getString ("[0x0000][0x0003]"));
                                data.addElement (data1);
                            }
                        }
                        else {
                            DicomFile dFile = msg.getDicomFile ();
                            if (dFile != null) 
                                data.addElement (dFile);
                            else {
                                MessageItem data1 = msg.getObjectMessage ();
                                if (data1 != null) {
                                    String fullName = msg.getServiceMessage ().getString ("[0x0000][0x0003]");
                                    if (fullName != null) {
                                        try {
                                            dFile = new DicomFile (data1, fullName.trim ());
                                            data.addElement (dFile);
                                            NCaseUI.storeEvent (new DataFileEvent (9, dFile.getString ("[0x0020][0x000d]"), dFile.getString ("[0x0020][0x000e]"), dFile.getString ("[0x0008][0x0018]"), 100));
                                        }
                                        catch (Exception e) {
                                            throw new DicomException ("DicomServiceManager bad c-get response:"+e);
                                        }
                                    }
                                    else {
                                        data.addElement (data1);
                                        NCaseUI.storeEvent (new DataFileEvent (9, data1.getUID ("[0x0020][0x000d]"), data1.getUID ("[0x0020][0x000e]"), data1.getUID ("[0x0008][0x0018]"), 100));
                                    }
                                }
                            }
                        }
                    } 
                    else {
                        // Other completed messages add their data set, if there is one. Only find
                        // responses are passed to the listener as they arrive.
                        MessageItem data1 = msg.getObjectMessage ();
                        if (data1 != null) {
                            data.addElement (data1);
                            // C-FIND-RSP
                            if (commandField == 0x8020 && listener != null)
                                listener.findResult (this, data1);
                        }
                    }
                    // Returns before the status is read, so after a gotoNext read status stays 0
                    // and comment stays null.
                    if (gotoNext) {
                        msg.clearSOP ();
                        return data;
                    }

                    status = msg.getServiceMessage ().getShort ("[0x0000][0x0900]");
                    // Without a comment element, the comment becomes "No Comment".
                    comment = msg.getServiceMessage ().getString ("[0x0000][0x0902]", "No Comment");
                    // C-STORE-RQ
                    if (commandField == 0x0001) {
                        // An incoming store request is answered at once, and reading continues
                        // only while its status is pending.
                        service.sendGetResponse (msg, true);
                        if (status != 0xff00 && status != 0xff01)
                            return data;
                    }
                    else if (commandField == 0x8020 
                        || commandField == 0x8110
                        || commandField == 0x8120
                        || commandField == 0x8130
                        || commandField == 0x8150
                        || commandField == 0x8010
                        || commandField == 0x8f10
                        || commandField == 0x8001
                        || commandField == 0x8021) {
                        // For example, status 0xa700 is neither success nor pending, so the
                        // service is closed and the exception text shows the Status name with the
                        // hex code.
                        if (status != 0 && status != 0xff00 && status != 0xff01) {
                            String error = "readServiceObject: SOP error status = "+Status.getStatus (status)+"(0x"+Integer.toHexString (status)+") = "+comment;
                            NCaseUI.trace ("DicomServiceManager", error, 2);
                            service.close ();
                            throw new DicomException ("DicomServiceManager:"+error);
                        }
                        if (status == 0)
                            return data;
                        // C-MOVE-RSP
                        if (commandField == 0x8021) {
                            MessageItem resp = msg.getServiceMessage ();
                            if (getDebug ()) 
                                NCaseUI.trace ("DicomServiceManager", "MOVE+RP ReadServiceObject: SOP IN = "+resp, 99 );
                            if (listener != null) {
                                int remaining = resp.getShort ("[0x0000][0x1020]"); 
                                int completed = resp.getShort ("[0x0000][0x1021]"); 
                                listener.moveResult (remaining+completed, completed, resp.getShort ("[0x0000][0x1023]"), resp.getShort ("[0x0000][0x1022]"));
                            }
                        }
                        // N-SET-RSP
                        else if (commandField == 0x8120 && listener != null) {
                            // Edit progress uses the same total: remaining plus completed.
                            MessageItem resp = msg.getServiceMessage ();
                            int remaining = resp.getShort ("[0x0000][0x1020]"); 
                            int completed = resp.getShort ("[0x0000][0x1021]"); 
                            listener.editResult (remaining+completed, completed);
                        }
                    }
                    // C-ECHO-RSP
                    else if (commandField == 0x8030) {
                        return data;
                    }
                    // After a pending response the message is cleared so that the next response
                    // builds on an empty message.
                    msg.clearSOP ();
                }
                else 
                    service.partialSOP (msg);
            }
        }
    }

    /**
     * Reads exactly one complete message. Zero or several items, or an item that is a DicomFile
     * rather than a MessageItem, raise DicomException.
     */
    public MessageItem readResponse () throws DicomException {
        Vector resp = readServiceObject (null, true);
        if (resp.size () == 1) {
            Object data = resp.elementAt (0);
            if (data instanceof MessageItem)
                return ((MessageItem) data);
            else
                throw new DicomException ("DicomServiceManager.readResult  unexpected data type = "+data);
        }
        else
            throw new DicomException ("DicomServiceManager.readResult  unexpected state = "+resp);
    }

    /**
     * Picks the service class for a caller AE name. A "RIS." prefix always gives an archive
     * service, and a ServiceType property of "dmwl" gives a worklist service. A remote caller
     * without the local restriction maps its type string to a class, and unknown types fall back
     * to archive. For example, caller "PACS1" with no ServiceType property and data source type
     * "dicom" gets a DicomProxyService. Every path passes on studyRoot, doGzip and debug.
     */
    private DicomService getService (String caller, DicomStream stream) {
        DicomService service; 
        if (caller.startsWith ("RIS.")) {
            if (debug)
                System.out.println ("DicomServiceManager check service for "+caller+ " is local service always");
            service = new DicomArchiveService (stream);
            service.setStudyRoot (studyRoot);
            service.doCompress (doGzip);
            service.setDebug (debug);
            return service;
        }
        String targetType = NCaseUI.getString (caller+".ServiceType");
        if (debug)
            System.out.println ("DicomServiceManager check service for "+caller+ " found "+ targetType   );

        if (targetType != null && "dmwl".equalsIgnoreCase (targetType)) {
            service = new DicomWorklistService (stream);
            service.setStudyRoot (studyRoot);
            service.doCompress (doGzip);
            service.setDebug (debug);
            return service;
        }

        // localService, or a caller that is a local data source, forces the archive branch below.
        if (!localService && !NCaseUI.isLocalDataSource (caller)) {
            // The ServiceType property wins; the data source type is used only when that property
            // is missing.
            if (targetType == null)
                targetType = NCaseUI.getDataSourceType (caller);
            if ("interfile".equalsIgnoreCase (targetType))
                service = new DicomInterfileService (stream);
                
            else if ("maps".equalsIgnoreCase (targetType))
                service = new DicomMapsService (stream);
            
            else if ("dicom".equalsIgnoreCase (targetType))
                service = new DicomProxyService (stream);
                
            else if ("dmwl".equalsIgnoreCase (targetType))
                service = new DicomWorklistService (stream);
                
            else if ("dicom_s".equalsIgnoreCase (targetType))
                service = new DicomProxyService (stream);

            else 
                service = new DicomArchiveService (stream);
            if (debug) NCaseUI.trace ("DicomServiceManager", "getService for "+caller+"/"+targetType+" = " +service, 99 );
            service.setStudyRoot (studyRoot);
            service.doCompress (doGzip);
            service.setDebug (debug);
            return service;
        } 
        else {
            if (!NCaseUI.isLocalDataSource (caller))
                NCaseUI.trace ("DicomServiceManager", "getService: Restrict to LOCAL for "+caller+" => service is Remote", 3);
            service = new DicomArchiveService (stream);
            service.setStudyRoot (studyRoot);
            service.doCompress (doGzip);
            service.setDebug (debug);
            return service;
        }
    }

    /**
     * The abstract syntax of the request's presentation context decides first: the two
     * worklist-related SOP classes always get a worklist service, and everything else falls back
     * to choosing by caller. A null pdu, as on the server path, goes straight to the caller-based
     * choice.
     */
    private DicomService getService (DicomPDU pdu, String caller, DicomStream stream) {
        if (pdu == null)
            return getService (caller, stream);

        DicomService service; 
        String abstractClass = pdu.getAbstractSyntax (pdu.getPresentationId ());
        // Worklist related SOP classes get a worklist service
        if ("1.2.840.10008.5.1.4.31".equals (abstractClass) 
            || "1.2.840.10008.3.1.2.3.3".equals (abstractClass)){
            service = new DicomWorklistService (stream);
            if (debug)
		NCaseUI.trace ("DicomServiceManager", "getService for Class "+abstractClass+"/"+caller+"/"+this.service+" = " +service, 99 );
            service.setStudyRoot (studyRoot);
            service.doCompress (doGzip);
            service.setDebug (debug);
            return service;
        }
        
        return getService (caller, stream);
    }
    
    public String getStudyRoot () {
        return studyRoot;
    }

    /**
     * The new root reaches the current service at once, and later services get it through
     * getService().
     */
    public void setStudyRoot (String newStudyRoot) {
        studyRoot = newStudyRoot;
        if (service != null)
            service.setStudyRoot (newStudyRoot);
    }

    /**
     * Affects only PDUs built later by doStore() and doStoreRequest().
     */
    public void setDigestMode (boolean flag) {
        digestEnabled = flag;
    }

    /**
     * Never blocks. It returns false without an open stream and otherwise reports whether the
     * stream has unread bytes.
     */
    public boolean inputAvailable () {
        if (stream == null)
            return false;
        if (stream.isClosed ())
            return false;
        return stream.available () > 0;
    }
}
