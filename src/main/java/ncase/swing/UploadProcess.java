/*
 * Runs an update of an installation on a remote FTP server as a Runnable, usually on its own
 * thread. It connects and compares ncase.jar versions, asking the user whether to go on. It then
 * lists the top, boot and local directories, copies the existing files of three fixed install sets
 * into a backup folder named by the current minute, and uploads each install-set file from the
 * local ext directory or from the master server. Progress goes to a log file and, as events, to
 * one ProcessListener. An abort flag set through setAbort is polled between steps and turned into
 * an exception, while the cancel string tells the caller when interrupting is allowed.
 */
package ncase.swing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.jar.Attributes;

import javax.swing.JOptionPane;

import ncase.ftp.FTPServer;
import ncase.util.MasterServer;
import ncase.util.NCaseUI;

public class UploadProcess implements Runnable {

    /**
     * Local Java runtime lib/ext directory; when a jar of the install set is found here it is
     * uploaded instead of the master server copy, and getJarVersion reads manifests from here.
     */
    private static final File ext = new File(System.getProperty("java.home")+NCaseUI.getFileSeparator()+"lib"+NCaseUI.getFileSeparator()+"ext");

    private AdminParams params;
    private InstallDir installDir;
    private MasterServer masterServer;
    /**
     * The three install sets are static, so all instances share them; the static block fills them
     * once and backup and upload only ever touch names listed here.
     */
    private static ArrayList installSetTop = new ArrayList();
    private static ArrayList installSetBoot = new ArrayList();
    private static ArrayList installSetLocal = new ArrayList();
    /**
     * Per-directory maps from file name to the server timestamp, filled from the FTP listings in
     * run before backup and upload use them.
     */
    private HashMap localTop = new HashMap();
    private HashMap localBoot = new HashMap();
    private HashMap localLocal = new HashMap();
    private FTPServer server;
    private ProcessListener listener;
    /**
     * One event object reused for every progress message; its value is overwritten each time, so a
     * listener keeping a reference sees later text.
     */
    private ProcessEvent messageEvent = new ProcessEvent("");
    private String topDir;
    private String backupDir;
    private String bootDir;
    private String localDir;
    private String logFile;
    private java.io.PrintStream log;
    /**
     * Set by getLocalServerTimestamps when a listing shows a zero-byte desktop.txt or dt.html;
     * these files are otherwise left alone by upload when they exist.
     */
    private boolean needDesktopTxt = false;
    private boolean needDtHtml = false;
    /**
     * Set by checkNcase when an ext ncase version is known, making upload take ncase.jar from ext.
     */
    private boolean useNcaseExt = false;
    /**
     * Only consulted when useTimestamps is true; when false, existing non-jar files and non-ext
     * jars are always re-uploaded from the master server.
     */
    private boolean useMasterTimestamps = false;
    private boolean useTimestamps = false;
    /**
     * Holds "no" while idle or after a run ends, "not yet" during connect and the version check,
     * and "yes" afterwards; UploadWindow reads it through canCancel.
     */
    private String cancel = "no";
    private boolean abort = false;
    private WizardWindow ww;  //parent of the confirm dialogs

    //files installed in the top, boot and local directories
    static {
        installSetTop.add("CreateTables.script");
        installSetTop.add("black.html");
        installSetTop.add("blank.html");
        installSetTop.add("index.html");
        installSetTop.add("dt.jar");
        installSetTop.add("gifs.jar");
        installSetTop.add("icons.jar");
        installSetTop.add("java.html");
        installSetTop.add("mysql.jar");
        installSetTop.add("ncase.jar");
        installSetTop.add("nsinit.jar");
        installSetTop.add("postgresql.jar");
        installSetTop.add("jaltetia");
        installSetTop.add("readme");
        installSetTop.add("server.txt");
        installSetTop.add("spc.gif");
        installSetTop.add("table.html");

        installSetBoot.add("Echo.class");
        installSetBoot.add("EchoBeanInfo.class");

        installSetLocal.add("boot.gif");
        installSetLocal.add("c2.jpg");
        installSetLocal.add("c3.jpg");
        installSetLocal.add("c4.jpg");
        installSetLocal.add("c5.jpg");
        installSetLocal.add("c6.jpg");
        installSetLocal.add("desktop.txt");
        installSetLocal.add("dt.html");
        installSetLocal.add("h2.jpg");
        installSetLocal.add("h3.jpg");
        installSetLocal.add("h4.jpg");
        installSetLocal.add("h5.jpg");
        installSetLocal.add("h6.jpg");
        installSetLocal.add("index.html");
        installSetLocal.add("m0.jpg");
        installSetLocal.add("m1.jpg");
        installSetLocal.add("m2.jpg");
        installSetLocal.add("m3.jpg");
        installSetLocal.add("m4.jpg");
        installSetLocal.add("m5.jpg");
        installSetLocal.add("m6.jpg");
        installSetLocal.add("m7.jpg");
        installSetLocal.add("m8.jpg");
    }

    /**
     * Class constructor.
     */
    public UploadProcess(WizardWindow ww) throws Exception {
        this.ww = ww;
        this.params = ww.getParams();
        this.installDir = params.getInstallDir();
        this.masterServer = params.getMasterServer();
        this.server = installDir.getServer();

        // Fails before any thread starts, so the caller can report the missing server right away.
        if (server == null)
            throw new Exception("Server has not been set");

        useTimestamps = params.getUseTimestamps();

        topDir = installDir.getDir();

        // Remote paths are joined with "/" rather than the local separator because they name
        // locations on the FTP server.
        bootDir = topDir+"/"+"boot";
        localDir = topDir+"/"+"local";        
        backupDir = topDir+"/"+"backup";        

        // The log goes into the PjApps folder under the user's home when that folder exists,
        // otherwise straight into the home directory.
        File appsDir = new File(System.getProperty("user.home"), "PjApps");
        File logfile = null;
        if (appsDir.exists())
            logfile = new File(appsDir, "install.log");
        else
            logfile = new File(System.getProperty("user.home"), "install.log");

        System.out.println("Install log : "+logfile.toString());

        // Only the path is kept here; the stream is opened in run, so constructing a process does
        // not truncate an earlier log.
        logFile = logfile.getPath();

    }

    public void addProcessListener(ProcessListener listener) {
        this.listener = listener;
    }

    public void setAbort(boolean abort) {
        this.abort = abort;
    }

    public String canCancel() {
        return cancel;
    }

    public void sendToListener(ProcessEvent event) {
        if (listener != null)
            listener.processFeedback(event);
    }

    private void disconnect() {
        try {
            server.disconnect();
        } catch (Exception e1) { System.out.println(e1.getClass().getName()+" : "+e1.getMessage()); }
    }

    public void run() {
        try {
            // During connect and the version check, which may show a modal dialog, the window
            // ignores Cancel.
            cancel = "not yet";

            // Opens and truncates the log; handleMessage writes to it, so this must come before
            // the first message.
            log = new java.io.PrintStream(new java.io.FileOutputStream(logFile));

            handleMessage("Connecting to server...");
            server.connect();
            if (abort) handleAbort();
            server.setBin();

            handleMessage("Checking jar versions...");
            checkNcase();
            // Event 4 lets the window enable its Cancel button; from here on a confirmed cancel
            // sets the abort flag.
            handleCancelEnable();
            cancel = "yes";

            if (useTimestamps) {
                useMasterTimestamps = masterServer.useTimestamps();
                System.out.println("Use master timestamps : "+useMasterTimestamps);
            }

            handleMessage("Preparing for backup...");
            if (!server.existDir(backupDir))
                server.mkdir(backupDir);

            //create backup dir
            Date now  = new Date();
            // Twelve digits from year to minute, so two runs within the same minute share one
            // backup folder and the existDir check skips recreating its subfolders.
            String dirDateFormat = "yyyyMMddHHmm";
            SimpleDateFormat dformat = new SimpleDateFormat(dirDateFormat);
            String dirDate = dformat.format(now);
            backupDir+="/"+dirDate;

            if (!server.existDir(backupDir)) {
              server.mkdir(backupDir);
              server.mkdir(backupDir+"/boot");
              server.mkdir(backupDir+"/local");
            }
            System.out.println("Backup dir : "+backupDir);

            // Listings must be read before backup and upload, which both rely on these maps;
            // reading them also sets the zero-byte flags.
            handleMessage("Get local TOP files and timestamps...");
            localTop = getLocalFiles(topDir);

            handleMessage("Get local BOOT files and timestamps...");
            localBoot = getLocalFiles(bootDir);

            handleMessage("Get local LOCAL files and timestamps...");
            localLocal = getLocalFiles(localDir);

            handleMessage("Backup TOP files...");
            // Backup runs before any upload so each file about to be replaced is first copied
            // away.
            backup(localTop, installSetTop, topDir, backupDir);

            handleMessage("Backup BOOT files...");
            backup(localBoot, installSetBoot, bootDir, backupDir+"/boot");

            handleMessage("Backup LOCAL files...");
            backup(localLocal, installSetLocal, localDir, backupDir+"/local");

            // The boot and local folders are created only after listing; a missing folder gave an
            // empty map, so upload treats every file of that set as new.
            if (!server.existDir(bootDir))
                server.mkdir(bootDir);

            if (!server.existDir(localDir))
                server.mkdir(localDir);

            handleMessage("Upload new TOP files...");
            // The subdirectory argument starts and ends with "/" because the transfer methods join
            // topDir, subDir and filename directly, giving for example topDir+"/boot/Echo.class".
            upload(installSetTop, localTop, "/");

            handleMessage("Upload new BOOT files...");
            upload(installSetBoot, localBoot, "/boot/");

            handleMessage("Upload new LOCAL files...");
            upload(installSetLocal, localLocal, "/local/");

            handleMessage("Uploading admin.log...");
            // The log is stored in this run's backup folder as admin.log.
            server.put(logFile, backupDir+"/admin.log");

            handleMessage("Disconnect from server...");
            server.disconnect();

            // Event 1 signals success; the window then moves to the next wizard step.
            if (listener != null)
               sendToListener(new ProcessEvent(1));

        } catch (Exception e) {
            // Every failure ends here, including the exception thrown by handleAbort, so an abort
            // is reported to the listener as an error event 3 with the exception class and
            // message.
            e.printStackTrace();
            if (log != null) log.println(e.getClass().getName()+" : "+e.getMessage());

            //disconnect ftp server
            disconnect();

            if (listener != null)
               sendToListener(new ProcessEvent(3, e.getClass().getName(), e.getMessage()));
        } finally {
            // Per-run flags are reset so the next run starts clean, and a pending abort is cleared
            // so it cannot stop a later run.
            cancel = "no";

            needDesktopTxt = false;
            needDtHtml = false;
            useNcaseExt = false;
            useMasterTimestamps = false;

            if (abort) this.setAbort(false);

            if (log != null) log.close();
        }

    }

    //handle ncase.jar
    public void checkNcase() throws Exception {
        // A failure to read the server's version is swallowed, leaving null, which versionToNumber
        // maps to 0, so a missing ncase.jar counts as older than any available copy.
        String ncaseVersionLocal = null;
        //get local server ncase version
        try { ncaseVersionLocal = server.getJarVersion(topDir+"/"+"ncase.jar"); } catch (Exception e) {}

        int ncaseInstalledVersion = versionToNumber(ncaseVersionLocal);
        if (abort) handleAbort();

        //get extension ncase version
        String ncaseVersionExt = params.getNcaseVersionExt();
        // A version of 0 means no ext copy is available, which selects the master server branch
        // below.
        int ncaseExtVersion  = versionToNumber(ncaseVersionExt);
        if (abort) handleAbort();

        //if extension is not available
        if (ncaseExtVersion == 0) {
                //get the latest version on master server
                String ncaseMasterVersion = null;
                try { ncaseMasterVersion = masterServer.getJarVersion("ncase.jar"); }
                catch (Exception e) { System.out.println(e.getClass().getName()+" : "+e.getMessage()); }
                int ncaseMasterNumber = versionToNumber(ncaseMasterVersion);
                if (abort) handleAbort();

                // Prompts when the master copy is not newer, for example installed "1.2.3" and
                // master "1.2.3" both give 123; an unreadable master version gives 0 and so also
                // prompts.
                if(ncaseMasterNumber <= ncaseInstalledVersion) {
                    String[] message1 = new String[] { "The local ncase.jar version is ("+ncaseVersionLocal+")" +
                                                        " and the master ncase.jar version is ("+ncaseMasterVersion+").",
                                                        "Do you still want to proceed?"                        };

                    // The modal dialog is shown from the calling thread with the wizard window as
                    // parent; any answer other than Yes, including closing the dialog, aborts
                    // through an exception.
                    int option = JOptionPane.showConfirmDialog(ww,
                                                       message1,
                                                       "Select An Option",
                                                       JOptionPane.YES_NO_OPTION);
                   if (option != JOptionPane.YES_OPTION) {
                       handleAbort();
                   }
                }
                
        }
        else {
                 // Set before the comparison, so if the user proceeds ncase.jar is uploaded from
                 // ext even when it is not newer.
                 useNcaseExt = true;

                 if(ncaseExtVersion <= ncaseInstalledVersion) {
                    String [] message2 = new String[] { "The local server ncase.jar version is ("+ncaseVersionLocal+")" +
                                                        " and the ext ncase.jar version is ("+ncaseVersionExt+").",
                                                        "Do you still want to proceed?"                        };
                    int option = JOptionPane.showConfirmDialog(ww,
                                                       message2,
                                                       "Select An Option",
                                                       JOptionPane.YES_NO_OPTION);
                   if (option != JOptionPane.YES_OPTION) {
                       handleAbort();
                   }
                 }
        }

    }

    public HashMap getLocalFiles(String dir) throws Exception {
        HashMap local = new HashMap();

        //dir should exist
        if (server.existDir(dir)) {
           // Abort is checked after the listing because listFiles may take a while.
           ArrayList listing = server.listFiles(dir);
           if (abort) handleAbort();

           local = getLocalServerTimestamps(listing);
        }

        return local;
    }

    //return timestamps from server
    public HashMap getLocalServerTimestamps(ArrayList listing) throws Exception {
        // Builds a name to timestamp map from raw listing lines, with the name, timestamp and size
        // extracted by the server helpers.
        HashMap serverFiles = new HashMap();

        for (int i = 0; i < listing.size(); i++) {
            String token = (String) listing.get(i);
            // Lines with fewer than nine whitespace-separated fields are not parsed as files.
            int tokenLength = new StringTokenizer(token).countTokens();

            //skip listing lines with fewer than 9 tokens
            if (tokenLength < 9)
               continue;
            String name = server.getName(token);
            serverFiles.put(name, server.getTimestamp(token));

            // A zero-byte desktop.txt or dt.html in any listed directory sets its flag, which
            // later forces a fresh copy from the master server.
            if (name.equals("desktop.txt") && server.getBytes(token) == 0)  {
                needDesktopTxt = true;
            }
            if (name.equals("dt.html") && server.getBytes(token) == 0) {
                needDtHtml = true;
            }
        }

        return serverFiles;
    }

    /**
     * Copies a server file to the backup folder only when its name is both on the server and in
     * the install set; files the install will not touch are not copied.
     */
    private void backup(HashMap localFiles, ArrayList installSet, String fromDir, String toDir) throws Exception {
        handleMessage("Backing up from "+fromDir);
        handleMessage("Backing up to "+toDir);

        int numberLocal = localFiles.size();
        int backupCount = 0;

        Iterator fileNames = localFiles.keySet().iterator();
        while (fileNames.hasNext()) {
            if (abort) handleAbort();
            // The counter advances for every server file, skipped ones included, so a message such
            // as "(3/10)" counts against all files listed in the directory.
            backupCount++;
            String filename = (String) fileNames.next();
            if (installSet.contains(filename)) {
                handleMessage("Backing up... "+filename+" ("+backupCount+"/"+numberLocal+")");
                try {
                    // The file is read fully into memory from the server and written back to the
                    // backup path; any failure is rethrown and stops the whole run.
                    byte[] content = server.get(fromDir+"/"+filename);
                    server.put(content, toDir+"/"+filename);
                } catch (Exception e) { throw e; }
            }
        }
    }

    /**
     * Decides per install-set file whether and from where to upload. ncase.jar always goes up.
     * Existing files: desktop.txt and dt.html only when flagged empty, top-level index.html always
     * from master, jars from ext when present and otherwise from master, other files from master.
     * With timestamps on, the upload happens only when the source is strictly newer. Absent files
     * always go up, jars preferring ext.
     */
    private void upload(ArrayList files, HashMap localFiles, String subDir)
            throws Exception {

        // Used only to format timestamps in progress messages.
        DateFormat dformat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        Ext ext = new Ext();

        for (int i = 0; i < files.size(); i++) {
            if (abort) handleAbort();
            String filename = (String) files.get(i);
            // Printed for every file, including ones that end up skipped.
            handleMessage("Upload "+filename+" ("+(i+1)+"/"+files.size()+")?");

            //ncase.jar
            if (filename.equals("ncase.jar")) {
               if (useNcaseExt) { //use local server extension ncase
                   transferFromExt(new File(ext.getPath(filename)), subDir, filename);
               }
               else { //use the master server version
                   transferFromMasterServer(subDir, filename);
               }
            }

            //file already exists on the server
            else if (localFiles.containsKey(filename)) {
                //desktop.txt, dt.html, index.html, jars, others
                if (filename.equals("desktop.txt")) {
                    if (needDesktopTxt) {
                        transferFromMasterServer(subDir, filename);
                    }
                }
                else if (filename.equals("dt.html")) {
                    if (needDtHtml) {
                        transferFromMasterServer(subDir, filename);
                    }
                }
                else if (filename.equals("index.html") && subDir.equals("/")) {
                    transferFromMasterServer(subDir, filename);
                }
                else if (isInString(filename, ".jar")) { //.jar
                    File file = new File(ext.getPath(filename));
                    if (file.exists()) { //use extension
                        if (!useTimestamps) { //force upload using ext (exists)
                            transferFromExt(file, subDir, filename);
                        }
                        else { //compare
                            Date localTimestamp = (Date)localFiles.get(filename);
                            handleMessage("   Local copy timestamp : "+dformat.format(localTimestamp));

                            // The ext file's modification time in milliseconds is compared with
                            // the server listing time; equal times mean no upload.
                            Date extTimestamp = new Date(file.lastModified());
                            handleMessage("   Ext copy timestamp : "+dformat.format(extTimestamp));

                            //check for new version
                            if (extTimestamp.getTime() > localTimestamp.getTime())
                                transferFromExt(file, subDir, filename);
                        }
                    }
                    else { //not in ext, use master server
                        if (!useTimestamps) { //force upload using master server
                            transferFromMasterServer(subDir, filename);
                        }
                        else { //compare
                            // Master timestamps are compared only when the master server reported
                            // that it supports them; otherwise the master copy is uploaded
                            // unconditionally.
                            if (!useMasterTimestamps) { //force upload using master server
                                transferFromMasterServer(subDir, filename);
                            }
                            else { //compare again

                                Date localTimestamp = (Date)localFiles.get(filename);
                                handleMessage("   Local copy timestamp : "+dformat.format(localTimestamp));

                                // The master server path is subDir+filename, for example
                                // "/local/m0.jpg".
                                Date masterTimestamp = masterServer.getTimestamp(subDir+filename);
                                handleMessage("   Master copy timestamp : "+dformat.format(masterTimestamp));

                                //check for new version
                                if (masterTimestamp.getTime() > localTimestamp.getTime())
                                    transferFromMasterServer(subDir, filename);
                            }
                        }
                    }
                } //.jar
                else { //other file
                    if (!useTimestamps) { //force upload using master server
                        transferFromMasterServer(subDir, filename);
                    }
                    else { //compare
                        if (!useMasterTimestamps) { //force upload using master server
                            transferFromMasterServer(subDir, filename);
                        }
                        else { //compare again

                            Date localTimestamp = (Date)localFiles.get(filename);
                            handleMessage("   Local copy timestamp : "+dformat.format(localTimestamp));

                            Date masterTimestamp = masterServer.getTimestamp(subDir+filename);
                            handleMessage("   Master copy timestamp : "+dformat.format(masterTimestamp));

                            //check for new version
                            if (masterTimestamp.getTime() > localTimestamp.getTime())
                                transferFromMasterServer(subDir, filename);
                        }
                    }
                }
            }
            //doesn't exist
            else { //file does not exist on the server
                if (isInString(filename, ".jar")) { //jar and not exists
                    File file = new File(ext.getPath(filename));
                    if (file.exists()) { //use extension version
                        transferFromExt(file, subDir, filename);
                    }
                    else { //use master server version
                        transferFromMasterServer(subDir, filename);
                    }
                }
                else { //non jar
                    transferFromMasterServer(subDir, filename);
                }


            }
        } //for loop
    }

    //uploading from master server
    public void transferFromMasterServer(String subDir, String filename) throws Exception {
        // Downloads the master copy into memory and writes it to the same relative path under
        // topDir, for example "/local/"+"m0.jpg" lands at topDir+"/local/m0.jpg".
        byte[] content = masterServer.downloadBytes(subDir+filename);
        handleMessage("   Uploading to "+topDir+subDir+filename+"...");
        server.put(content, topDir+subDir+filename);      //content
    }

    //uploading from ext
    public void transferFromExt(File file, String subDir, String filename) throws Exception {
        handleMessage("   Uploading to "+topDir+subDir+filename+"... (ext)");
        // Passes the local file path rather than bytes, so the server reads the ext file itself.
        server.put(file.getPath(), topDir+subDir+filename); //file name
    }

    private boolean isInString(String source, String token) {
        // Matches the token anywhere in the name, not only as a suffix.
        if (source.indexOf(token) == -1) return false;
        else return true;
    }

    /**
     * Turns a dotted version into an integer by joining its parts, so "1.2.10" becomes "1210" and
     * 1210; null yields 0, and a non-numeric part makes parseInt throw.
     */
    private int versionToNumber(String version) throws Exception {
        if (version == null) return 0;
        else if (version == "") return 0; //if version does not exists
        else {
            StringTokenizer st = new StringTokenizer(version, ".");
            String versionNo = st.nextToken();
            while (st.hasMoreTokens())
                versionNo += st.nextToken();

            return Integer.parseInt(versionNo);
        }
    }

    private void handleMessage(String message) {
        // Writes to the log stream, so it may only be called after run has opened the log.
        log.println(message);
        if (listener != null) {
            messageEvent.setValue(message);
            sendToListener(messageEvent);
        }
    }

    private void handleAbort() throws Exception {
        // Aborting is done by throwing, which unwinds to run's catch block, disconnects and
        // reports event 3.
        throw new Exception("Operation aborted...");
    }

    private void handleCancelEnable() throws Exception {
        // Event type 4 is the signal UploadWindow uses to enable its Cancel button.
        ProcessEvent cancelEnableEvent= new ProcessEvent(4);
        if (listener != null) sendToListener(cancelEnableEvent);
    }

    public static String getJarVersion(String filename) throws Exception {
        //read the specification version of a jar in ext
        JarURLConnection juc = null;
        // Opens the jar in ext through a jar: URL ending in "!/" to read its manifest.
        juc = (JarURLConnection) new URL("jar:"+new File(ext, filename).toURI().toURL()+"!/").openConnection();
        Attributes atts = juc.getMainAttributes();
        String version = atts.getValue(Attributes.Name.SPECIFICATION_VERSION);

        // A jar whose manifest has no Specification-Version returns an empty string rather than
        // null.
        if (version == null) version = "";
        return version;
    }


    //access to the jars in the ext directory
    private class Ext {
        public Ext() {}

        /**
         * Deletes ncase, gifs, icons, mysql and postgresql jars from the ext directory.
         */
        public void clearAll() throws Exception {
            File ncase = new File(ext, "ncase.jar");
            File icons = new File(ext, "icons.jar");
            File gifs = new File(ext, "gifs.jar");
            File mysql = new File(ext, "mysql.jar");
            File postgresql = new File(ext, "postgresql.jar");

            clear(ncase);
            clear(gifs);
            clear(icons);
            clear(mysql);
            clear(postgresql);
        }

        public void clear(File file) {
            try {
                if (file.exists()) {
                    // A file that cannot be deleted only produces a console message; other errors
                    // are ignored.
                    if (file.delete() == false) {
                        System.out.println("! deleted");
                    }
                }
            } catch (Exception e) {}
        }

        public boolean exists() {
            return ext.exists();
        }

        public String [] list() {
            return ext.list();
        }

        public String getPath(String filename) {
            return new File(ext, filename).getPath();
        }
    }
}
