/*
 * Stages selected DICOM studies into a local burn folder, then fills that folder with the
 * supporting files a CD/DVD needs. The constructor builds a LocalDataBase rooted at DATA/STUDY
 * under the staging folder and schedules one transfer per selected patient tree node. This object
 * serves as the ListModelProvider, so requests for the store's last query resolve to the store
 * itself. When doneAllTransfers runs, stored files are renamed to short numeric names, a DICOMDIR
 * is built from every DICOM file found, and .hd database files are removed for protected media;
 * the viewer jars, desktop.txt, index.html and autorun files are written last.
 */
package ncase.query;

import java.awt.Frame;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreePath;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DicomDir;
import ncase.util.DicomHdr;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class CDImageMaker extends TransferManager implements ListModelProvider
{
    /**
     * When set, doneAllTransfers copies the viewer jars and writes desktop.txt, index.html and the
     * autorun launch files.
     */
    private boolean withViewer = false;
    /**
     * Adds Login.pw to desktop.txt and, like encrypted, selects the alternate store syntax string
     * and causes every .hd file to be deleted.
     */
    private boolean withPW = false;
    /**
     * Controls whether a DICOMDIR is built and whether the viewer's data source points at it or at
     * the DATA/STUDY/CD folder.
     */
    private boolean withDicomDir = true;
    /**
     * Names the directory file criDmoiD instead of DICOMDIR and, like withPW, selects the
     * alternate syntax string and removes .hd files.
     */
    private boolean encrypted = false;
    private String label;
    /**
     * Holds the result of Encoding.encode on the password bytes, or an empty string when no
     * password was given; written as Login.pw.
     */
    private String encryptedPW;
    /**
     * Local store that receives the transferred images under the staging folder; its last query
     * string identifies the transfers aimed at this maker.
     */
    private LocalDataBase cddb = null;
    private ListModelProvider parent; //a super query listmodel
    /**
     * Static, so numbering carries on across calls and instances; rationalizePath moves it past
     * each short name it assigns.
     */
    private static int nextFileNumber = 1;
    /**
     * Folder under the staging path that holds STUDY; it forms the store root and the viewer's
     * data path when there is no DICOMDIR.
     */
    private  String dataFolder = "DATA";

    /**
     * Builds only the TransferManager part, leaving cddb unset and scheduling nothing.
     */
    public CDImageMaker(Frame parent,String mode)
    {
        super(parent,mode);
    }

    /**
     * Delegates to the full constructor with no owning Frame.
     */
    public CDImageMaker(TreePath[] paths, boolean withViewer,boolean anonymizeAll,String anonName,String anonID,boolean withDicomDir,boolean withPW, boolean encrypted, String label, String pw, ListModelProvider parent)
    {
        this(null,paths,withViewer,anonymizeAll,anonName,anonID,withDicomDir,withPW, encrypted, label, pw, parent);
    }

    /**
     * Sets the options, creates the store and schedules one transfer request per selected patient
     * tree node; paths ending in any other node type are skipped, and per-path errors are printed
     * rather than thrown.
     */
    public CDImageMaker(Frame parent,TreePath[] paths, boolean withViewer,boolean anonymizeAll,String anonName,String anonID,boolean withDicomDir,boolean withPW, boolean encrypted, String label, String pw, ListModelProvider parent2)
    {
        super(parent,NCaseUI.getTranslation("CD/DVD Image Maker"));
        this.withViewer = withViewer;
        this.anonymizeAll = anonymizeAll;
        // The anonymized name and id are copied only when anonymizeAll is set; otherwise the
        // inherited fields keep whatever values they already had.
        if (this.anonymizeAll)
        {
            this.anonName = anonName;
            this.anonID = anonID;
        }
        this.withDicomDir = withDicomDir;
        this.withPW = withPW;
        this.encrypted = encrypted;
        
        this.parent = parent2;
        // A null password yields an empty encoded value, so desktop.txt never receives the text
        // null.
        if (pw!=null)
            this.encryptedPW = new String(Encoding.encode(pw.getBytes()));
        else
            this.encryptedPW = "";
        this.label=label;
        // The store root is file:/ plus staging path plus DATA/STUDY, with AE title CD;
        // doneAllTransfers later renames files under the STUDY/CD folder.
        cddb = new LocalDataBase(getStagerURL()+NCaseUI.getFileSeparator()+dataFolder+NCaseUI.getFileSeparator()+"STUDY");
        cddb.setAETitle("CD");
        cddb.setLocalStoreCompresses(!withDicomDir);						//output nondicomdir image files uncompressed

		// Protected media (encrypted or password) store Part 10 files with the first syntax string
		// and other media with the second; withDicomDir is passed in both cases.
		if (encrypted || withPW)
		    cddb.setStorePart10s(withDicomDir, "1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2");       	//use Part10s, with DICOMDIR logic if requested
		else
		    cddb.setStorePart10s(withDicomDir, "1.2.840.10008.1.2.1"); 	//use Part10s, with DICOMDIR logic if requested
        // Set before any scheduling, so the inherited queryModelProvider refers to this object,
        // whose provideModel answers for cddb's query and otherwise defers to parent.
        queryModelProvider = this;
        for (int i = 0; i < paths.length; i++)
        {
            try {
                Object lastPathComponent = paths[i].getLastPathComponent();
                if (lastPathComponent instanceof PatientTreeNode)
                {
                    QueryListModel qlm = ((PatientTreeNode)lastPathComponent).getListModel();
                    if (qlm == null)
                    {
                        System.out.println("CDImageMaker failed to get qlm using "+((PatientTreeNode)lastPathComponent));
                    }
                    else
                    {
                        // The node's text is looked up in its own list model; a missing entry
                        // (index below zero) is reported and that path is skipped.
                        int index = qlm.indexOf(lastPathComponent.toString());
                        if (index < 0)
                        {
                            System.out.println("CDImageMaker failed to get index using "+((PatientTreeNode)lastPathComponent)+", from "+qlm);
                        }
                        else
                        {
                            String[] sopuids=qlm.getDataURLs(index);
                            // With no stored data URLs, the row index itself is scheduled as text
                            // against the node's model, e.g. index 3 schedules {"3"}; otherwise
                            // each data URL is scheduled against the model's last query. In both
                            // cases cddb's query is the destination.
                            if (sopuids==null || sopuids.length<1) //if no database images at this level do an image-level query
                            {
                                String[] uids = {""+index};
                                schedule(qlm, uids,cddb.getLastQuery());
                            }
                            else //send a series of image-level queries (if the selected index is a series, these are the child images)
                                schedule(qlm.getLastQuery(), sopuids,cddb.getLastQuery());
                            
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Catching per path lets the remaining selections still be scheduled.
                System.out.println("CDImageMaker:"+e);
            }
        }
    }

    /** Set the query model provider that is asked when this one has no matching model. */
    public void addQueryModelProvider(ListModelProvider model)
    {
        parent = model;
    }

    /** Provide a list model to the callers here corresponding to the queryString given.
     *  @param queryString the Dicom query string to match
     *  @param nowait passed on to the parent provider
     *  @return the matching list model, or null if none
     */
    public QueryListModel provideModel(String queryString, boolean nowait)
    {
        // An exact string match on cddb's last query returns the store itself; any other query
        // goes to parent, and null is returned when there is no parent.
        if (cddb.getLastQuery().equals(queryString))
            return cddb;
        else if (parent!=null)
        {
            return parent.provideModel(queryString, nowait);
        }
        return null;
    }

    /**
     * Indicate that no more instances are waiting, extract the ones we want and flush them
     */
    protected void doneAllTransfers()
    {
        // Assumes the content pane is a TransferPanel, which shows the viewer-copy progress below.
        TransferPanel tp = (TransferPanel)getContentPane();
        Hdr dicomdir = null;
        if (withDicomDir && cddb!=null)
        {
            try
            {
                // Renaming to short numeric names must happen before the files are listed, so the
                // DICOMDIR records carry the final paths; a failure is only traced and the
                // DICOMDIR is still attempted.
                rationalizePath(getStagerPath()+NCaseUI.getFileSeparator()+dataFolder+NCaseUI.getFileSeparator()+"STUDY"+NCaseUI.getFileSeparator()+"CD");
            }
            catch (Exception e)
            {
                NCaseUI.trace("CDImageMaker","flush - Paths maybe too long:"+e,3);
            }
            // The directory file goes at the staging root, beside DATA, and is named criDmoiD when
            // encrypted.
            DicomDir dd = new DicomDir();
            if (encrypted)
                dd.path = getStagerPath()+NCaseUI.getFileSeparator()+"criDmoiD";
            else
                dd.path = getStagerPath()+NCaseUI.getFileSeparator()+"DICOMDIR";

            // Every file under cddb's query folder that listAllImages accepts becomes one record.
            String[] alluids = listAllImages(cddb.getLastQuery());
            for (int i = 0; i < alluids.length; i++)
            {
                dd.addRecord(alluids[i]);
            }
            try
            {
                // The normalized current date is passed to flush; any failure there is only traced
                // and leaves no directory file.
                String now = NCaseUI.getNormalizedDate(new Date(System.currentTimeMillis()));
                dd.flush(now);
            }
            catch (Exception e)
            {
                NCaseUI.trace("CDImageMaker","flush - no DICOMDIR:"+e,3);
            }
        }
        // Every .hd file under the staging folder is deleted only after the DICOMDIR is built,
        // because rationalizePath reads those headers.
        if (withPW || encrypted)
            removeAllDBFiles(new File(getStagerPath()));
        if (withViewer)
        {
            // Progress is counted against a fixed total of 38, and num rises only for files
            // actually written.
            int num=0,maxfiles=0,len=0,lenlen=0;
            maxfiles+=38;
            tp.setOutAction("Copying viewer...");
            tp.transferredFiles(num, maxfiles);
            // Each jar is copied only if it is absent from the staging folder, so earlier copies
            // are reused; dt.jar and the boot icons skip the JRE extension lookup because trylocal
            // is false.
            File dest = new File(getStagerPath()+NCaseUI.getFileSeparator()+"ncase.jar");
            if (!dest.exists())
            {
                if (findAndCopyMasterFile("ncase.jar",dest))
                    tp.transferredFiles(++num, maxfiles);
            }
            dest = new File(getStagerPath()+NCaseUI.getFileSeparator()+"dt.jar");
            if (!dest.exists())
            {
                if (findAndCopyMasterFile("dt.jar",dest,false))
                    tp.transferredFiles(++num, maxfiles);
            }
            dest = new File(getStagerPath()+NCaseUI.getFileSeparator()+"gifs.jar");
            if (!dest.exists())
            {
                if (findAndCopyMasterFile("gifs.jar",dest))
                    tp.transferredFiles(++num, maxfiles);
            }
            dest = new File(getStagerPath()+NCaseUI.getFileSeparator()+"icons.jar");
            if (!dest.exists())
            {
                if (findAndCopyMasterFile("icons.jar",dest))
                    tp.transferredFiles(++num, maxfiles);
            }

            // Icon copy failures are swallowed, so a missing icon never stops the remaining files
            // from being written.
            String[] bootgifs = {"boot.gif", "favicon.ico"};     //try and copy icons for autoplay
            for (int i = 0; i < bootgifs.length; i++)
            {
                dest = new File(getStagerPath()+"/"+bootgifs[i]);
                if (!dest.exists())
                {
                    try
                    {
                        if (findAndCopyMasterFile(bootgifs[i],dest,false))
                            tp.transferredFiles(++num, maxfiles);
                    }
                    catch (Exception e)
                    {}
                }
            }
            //create a desktop.txt file
            String location="Local";
            // desktop.txt points at the directory file when withDicomDir is set, or at the
            // DATA/STUDY/CD folder otherwise; datapath has a ../ prefix, but only localpath ends
            // up written.
            String datalocation="DICOMDIR";
            if (encrypted)
                datalocation="criDmoiD";
            String datapath = "file:/../"+datalocation;
            String localpath = "file:/"+datalocation;
            if (!withDicomDir)
            {
                datapath = "file:/../"+dataFolder+"/STUDY/CD";
                localpath = "file:/"+dataFolder+"/STUDY/CD";
            }
            // Only password media use this 300-second Desktop.timeout; other media write -1.
            String sessionTimeOut = "300"; //provide a session timeout for locked files

            String mediaLabel = "";
            if (label!=null)
                mediaLabel = label;
            String[] autocontents;
            // Password media add the cdpw login validator and the encoded password and leave out
            // Desktop.profile=cduser; in both variants DataSource[0] is a read-only local source
            // named CD plus the label.
            if (withPW)
            {
                autocontents = new String[]{"DataSource[0].value="+datapath,
                                 "Desktop.maximizeClass=ExplorerTool",
                                 "Desktop.saveProfile=false",
                                 "Query.showSources=true",
                                 "Login.validator=cdpw",
                                 "Login.pw="+encryptedPW,
                                 "Desktop.timeout="+sessionTimeOut,
                                 "AllowDemo=false",
                                 "CDLabel="+mediaLabel,
                                 "DicomCache.show=false",
                                 "DicomCache.gzip=true",
                                 "SettingsChange.enabled=true",
                                 "Mail.to.enabled=false",
                                 "explorertool.search.enabled=true",
                                 "explorertool.menu.enabled=true",
                                 "explorertool.autohide=true",
                                 "IconCache=jar:$SERVER/gifs.jar!/gifs",
                                 "ThumbnailServer.iconDirectory=jar:$SERVER/icons.jar!/icons",

                                 "DataSource[0].name=CD "+mediaLabel,
                                 "DataSource[0].type="+location,
                                 "DataSource[0].proxy=false",
                                 "DataSource[0].refreshtime=-1",
                                 "DataSource[0].selected=true",
                                 "DataSource[0].searchable=true",
                                 "DataSource[0].readonly=true",
                                 "DataSource[0].editable=false",
                                 "DataSource[0].timeout=300"

                                 };
            }
            else
            {
                autocontents = new String[]{"DataSource[0].value="+datapath,
                                 "Desktop.maximizeClass=ExplorerTool",
                                 "Desktop.saveProfile=false",
                                 "Query.showSources=true",
                                 "DicomCache.show=false",
                                 "DicomCache.gzip=true",
                                 "SettingsChange.enabled=true",
                                 "CDLabel="+mediaLabel,
                                 "Desktop.timeout=-1", // infinite
                                 "Mail.to.enabled=false",
                                 "explorertool.search.enabled=true",
                                 "explorertool.menu.enabled=true",
                                 "explorertool.autohide=true",
                                 "Desktop.profile=cduser",
                                 "IconCache=jar:$SERVER/gifs.jar!/gifs",
                                 "ThumbnailServer.iconDirectory=jar:$SERVER/icons.jar!/icons",
                                 "DataSource[0].name=CD "+mediaLabel,
                                 "DataSource[0].type="+location,
                                 "DataSource[0].proxy=false",
                                 "DataSource[0].refreshtime=-1",
                                 "DataSource[0].selected=true",
                                 "DataSource[0].searchable=true",
                                 "DataSource[0].readonly=true",
                                 "DataSource[0].editable=false",
                                 "DataSource[0].timeout=300"
                                 };
            }
            // Copies the entries into an array two longer, so the anonymized name and id end the
            // list.
            if (anonymizeAll) //append the anonymized name and id
            {
                String[] tmp = new String[autocontents.length+2];
                for (int i = 0; i < autocontents.length; i++)
                tmp[i]=autocontents[i];
                tmp[autocontents.length]= "Anonymized.name="+anonName;
                tmp[autocontents.length+1] = "Anonymized.id="+anonID;
                autocontents = tmp;
            }
            dest = new File(getStagerPath()+NCaseUI.getFileSeparator()+"desktop.txt");
            // Replaces the first entry so the written DataSource[0].value uses localpath, e.g.
            // file:/DICOMDIR rather than file:/../DICOMDIR.
            autocontents[0] = "DataSource[0].value="+localpath;
            if (copyTextContent(autocontents,dest))
                tp.transferredFiles(++num, maxfiles);
            //create an index.html file
            String now = NCaseUI.getFormattedDate(new Date(System.currentTimeMillis()));
            // The generated page loads the Desktop applet from dt.jar, with the formatted current
            // date in its header comment.
            String[] indexcontents = {"<html>",
                                 "<!--",
                                 "Copyright Example Imaging "+now,
                                 "-->",
                                 "<head>",
                                 "<title>Dicom Explorer "+NCaseUI.getVersion()+"</title>",
                                 "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">",
                                 "</head>",
                                 "<BODY bgcolor=#666699 leftmargin=0 topmargin=1>",
                                 "<APPLET CODE=\"Desktop.class\" ARCHIVE=\"dt.jar\" width=100% height=100% vspace=2 hspace=0>",
                                 "<PARAM NAME=\"Desktop.background\" VALUE=\"0x666699\">",
                                 "</APPLET>",
                                 "</BODY>",
                                 "</html>"};
            dest = new File(getStagerPath()+NCaseUI.getFileSeparator()+"index.html");
            if (copyTextContent(indexcontents,dest))
                tp.transferredFiles(++num, maxfiles);
            //create autoplay/autorun contents
            String heap = "-Xmx256M";
            String automachine = "Wscript";
            // A null label or the literal text null is replaced by the normalized current date;
            // this overwrites the label field itself, so any later use sees the date.
            if (label==null || "null".equals(label)) //use timestamp if no label
                label = NCaseUI.getNormalizedDate(new Date());
            // Autorun.inf runs startpj.js through Wscript, and that script opens index.html;
            // ViewImages.bat starts dt.jar directly with a 256 MB heap.
            String[] autoContent = {"[Autorun]",
                                 "open="+automachine+" startpj.js //B //nologo", //use the start program
                                 "icon=favicon.ico",
                                 "label="+label};
            dest = new File(getStagerPath()+NCaseUI.getFileSeparator()+"Autorun.inf");
            if (copyTextContent(autoContent,dest))
                tp.transferredFiles(++num, maxfiles);
            String[] autoJsContent = {
                                 "WshShell = WScript.CreateObject(\"WScript.Shell\");",
                                 "WshShell.run(\"index.html\", 1, 0);",
                                 "WScript.DisconnectObject(WshShell);"
                                 };
            String[] autoBatContent = {"java "+heap+" -jar dt.jar",""};
            dest = new File(getStagerPath()+NCaseUI.getFileSeparator()+"startpj.js");
            if (copyTextContent(autoJsContent,dest))
                tp.transferredFiles(++num, maxfiles);
            dest = new File(getStagerPath()+NCaseUI.getFileSeparator()+"ViewImages.bat");
            if (copyTextContent(autoBatContent,dest))
                tp.transferredFiles(++num, maxfiles);
        }
        else //check whether we need to process existing properties here too
        {
            // Without the viewer, only the changed properties are written; desktop.txt is
            // overwritten with just these lines, not merged with any existing content.
            if (withPW || anonymizeAll || label!=null)
            {
                File dest2 = new File(getStagerPath()+NCaseUI.getFileSeparator()+"desktop.txt");
                Vector values = new Vector();
                if (withPW)
                    values.addElement("Login.pw="+encryptedPW);
                if (anonymizeAll)
                {
                    values.addElement("Anonymized.name="+anonName);
                    values.addElement("Anonymized.id="+anonID);
                }
                if (label!=null)
                    values.addElement("CDLabel="+label);
                // Array order is password, anonymized name and id, then label.
                String[] changes = new String[values.size()];
                for (int i = 0; i < values.size(); i++)
                changes[i]=(String)values.elementAt(i);
                if (!copyTextContent(changes,dest2))
                    NCaseUI.trace("CDImageMaker","doneAllTransfers no Media Properties file!",2);
            }
        }
    }

    /**
     * file:/ plus the staging path, the URL form handed to LocalDataBase.
     */
    private String getStagerURL()
    {
        return "file:/"+getStagerPath();
    }

    /**
     * Returns the newer per-user burn folder under the user home when it exists as a directory,
     * otherwise the older CD burning folder path; both use backslashes and rely on getUserHome
     * ending with a separator.
     */
    public static String getStagerPath()
    {
        String nowpath = NCaseUI.getUserHome()+"AppData\\Local\\Microsoft\\Windows\\Burn\\Burn";   //Vista and later
        if (new File(nowpath).isDirectory())
            return nowpath;
        return NCaseUI.getUserHome()+"Local Settings\\Application Data\\Microsoft\\CD Burning";    //Expected path before Vista
    }

    // copy a file or URL to dest; a missing boot.gif falls back to local/boot.gif
    private void copyMasterFile(String fn, File dest) throws IOException
    {
        // Parent folders are created and dest is opened before the source, so dest exists even
        // when the source cannot be read.
        dest.getParentFile().mkdirs();
        InputStream is = null;
        OutputStream out = null;
        try
        {
            out = new FileOutputStream(dest);
            // file:/ sources are read as local files after those six characters are stripped;
            // anything else is fetched through URL.
            if (fn.startsWith("file:/"))
            {
                is = new FileInputStream(fn.substring(6));
            }
            else
            {
                is =  new URL(fn).openConnection().getInputStream();   
            }
            byte[] buf = new byte[4096];
            // Copies in 4 KB blocks until read returns -1; zero-length reads write nothing.
            for (int len; (len = is.read(buf)) >= 0;)
            {
                if (len>0)
                    out.write(buf, 0, len);
            }
        }
        catch (IOException e)
        {
            if (fn.endsWith("boot.gif"))    //allow failure on masterfile
            {
                if (!fn.endsWith("local/boot.gif"))
                    copyMasterFile(fn.substring(0,fn.length()-8)+"local/boot.gif",dest);
            }
            else
            {
            NCaseUI.trace("CDImageMaker","copyMasterFile copy failed<"+fn+" to "+dest+">:"+e,2);
            try{is.close();}catch(Exception ee){}
            try{out.close();}catch(Exception ee){}

            throw e;
            }
        }
        // Normal-path close; exceptions, including those from a null stream, are ignored.
        try{is.close();}catch(Exception e){}
        try{out.close();}catch(Exception e){}
    }

    /**
     * Default lookup tries the JRE extension folder first.
     */
    private boolean findAndCopyMasterFile(String sourcename, File target)
    {
        return findAndCopyMasterFile(sourcename, target, true);
    }

    /**
     * Search order is java.home/lib/ext when trylocal is set, then the server folder and its
     * parent for a file: server, or else the folder of the root URL; returns true only when a copy
     * finished.
     */
    private boolean findAndCopyMasterFile(String sourcename, File target, boolean trylocal)
    {
        if (trylocal)
        {
            try  //try the JRE extension directory first
            {
                String fn = System.getProperty("java.home")+"/lib/ext/"+sourcename;
                if ((new File(fn)).exists())
                {
                    copyMasterFile("file:/"+fn, target);
                    return true;
                }
            }
            catch (Exception e)
            {}
        }
        //find the folder above the server
        String server = NCaseUI.getServer();
        // Strips file:/ or file: to get a local folder path.
        if (server.startsWith("file:")) //allow finding stuff on localhost 
        {
                String fs;
                if (server.startsWith("file:/"))
                    fs = server.substring(6);
                else
                    fs = server.substring(5);
                String ls = fs+NCaseUI.getFileSeparator()+sourcename;
                if ((new File(ls)).exists())   //if local file named fixed
                {
                    try
                    {
                        copyMasterFile("file:/"+ls, target);
                        return true;
                    }
                    catch (Exception e)
                    {}
                }
                // Falls back to the server folder's parent; a failed copy here returns false
                // without trying anything further.
                String pf = (new File(fs)).getParent()+NCaseUI.getFileSeparator()+sourcename;
                if ((new File(pf)).exists())   //if parent file named fixed
                {
                    try
                    {
                        copyMasterFile("file:/"+pf, target);
                        return true;
                    }
                    catch (Exception e)
                    {
                        return false;
                    }
                }
                return false;
        }
        else
        {
            String root = NCaseUI.getRoot(); //url always uses / not file separator
            try
            {
                String res = root;
                int start = root.indexOf("://");
                if (start>0)
                {
                    start+=3;
                    int end = root.lastIndexOf("/");
                    if (end>start)
                        res = root.substring(0,end);                                            
                }
                copyMasterFile(res+"/"+sourcename, target);
                return true; 
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    
    /**
     * Writes each string followed by the platform line separator, or \n if that is unavailable;
     * writeBytes keeps only the low byte of each char. Returns false and traces on any failure.
     */
    private boolean copyTextContent(String[] str, File outputFile)
    {
        boolean success = false;
        DataOutputStream dos = null;
        String sep = "\n";        
        try
        {
            String sepTest = System.getProperty("line.separator");
            if (sepTest!=null)
                sep = sepTest;
        }
        catch (Exception e)
        {}
        try
        {
            dos = new DataOutputStream(new FileOutputStream(outputFile));
            for (int i = 0; i < str.length; i++)
            dos.writeBytes(str[i]+sep);
            success = true;
        }
        catch (Exception e)
        {
            NCaseUI.trace("CDImageMaker","copyTextContent to "+outputFile+" :"+e,2);
        }
        try{dos.close();}catch(Exception e){}
        return success;
    }

    /**
     * Get the action text shown while adding images to the CD/DVD image
     */
    public String getStoreAction()
    {
        return NCaseUI.getTranslation("Adding to CD/DVD Image");
    }

    /**
     * dispose of the component.
     */
    public void dispose()
    {
        // cddb may already be null or may fail while disposing; both cases are ignored so the
        // remaining fields are still cleared.
        try
        {
            cddb.dispose();
        }
        catch (Exception e)
        {}
        cddb = null;
        parent = null;
        label=null;
        encryptedPW=null;
        super.dispose();
    }

    /**
     * Strips file:/ before walking the folder.
     */
    private String[] listAllImages(String mmw)
    {
        String fn = mmw;
        if (fn.startsWith("file:/"))
            fn = fn.substring(6);
        return listAllImages(new File(fn));
    }

    /**
     * Recursive walk: .dcm and .dcm.gz files are kept and .hd files skipped; any other file is
     * kept only if its header has a non-empty (0008,0018) SOP instance UID or a (0007,0005)
     * element. An unreadable folder is traced, and the names gathered so far are returned.
     */
    private String[] listAllImages(File f)
    {
        Vector s = new Vector();
        try
        {
            File[] subfiles = f.listFiles();
            for (int i = 0; i < subfiles.length; i++)
            {
                if (subfiles[i].isDirectory())
                {
                    String[] subs = listAllImages(subfiles[i]);
                    for (int j = 0; j < subs.length; j++)
                    {                
                        s.addElement(subs[j]);
                    }
                }
                else
                {
                    String path = subfiles[i].getName();
                    if (path.endsWith(".dcm") || path.endsWith(".dcm.gz"))
                    {
                        s.addElement(subfiles[i].getPath());
                    }
                    else if (path.endsWith(".hd"))
                        ; //exclude hd files from dicomdir
                    else    //try to include other files - check header to see if dicom
                    {
                        try
                        {
                            DicomHdr dh = new DicomHdr("file:/"+subfiles[i].getPath(),84,false);

                            String sop = dh.getString("[0x0008][0x0018]");
                            if (dh.get("[0x0007][0x0005]")!=null || (sop!=null && sop.length()>0))
                            {
                                s.addElement(subfiles[i].getPath());
                            }
                        }
                        catch (Exception e)
                        {
                            System.out.println("CDImageMaker not dicom: "+e+" "+subfiles[i]);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            NCaseUI.trace("CDImageMaker","listAllImages:"+e,2);
        }
        String[] res = new String[s.size()];
        for (int i = 0; i < res.length; i++)
        {
            res[i]=(String)s.elementAt(i);
        }
        return res;
    }

    // rename non-numeric folders and .dcm files to short numeric names, updating the db headers
    private void rationalizePath(String mmw) throws IOException
    {
        String fn = mmw;
        if (fn.startsWith("file:/"))
            fn = fn.substring(6);
        rationalizePath(new File(fn));
    }                              

    /**
     * Uses the first of studydb.hd, seriesdb.hd or imagedb.hd found in this folder as the header
     * whose keys are renamed alongside the files.
     */
    private void rationalizePath(File f) throws IOException
    {
        Hdr h = null;
        if ((new File(f,"studydb.hd")).exists())
            h = new Hdr("file:/"+f.getPath()+NCaseUI.getFileSeparator()+"studydb.hd");
        else if ((new File(f,"seriesdb.hd")).exists())
            h = new Hdr("file:/"+f.getPath()+NCaseUI.getFileSeparator()+"seriesdb.hd");
        else if ((new File(f,"imagedb.hd")).exists())
            h = new Hdr("file:/"+f.getPath()+NCaseUI.getFileSeparator()+"imagedb.hd");
        File[] subfiles = f.listFiles();
        for (int i = 0; i < subfiles.length; i++)
        {
            if (subfiles[i].isDirectory())
            {
                try
                {
                    // A folder whose name parses as an int is treated as already short and is
                    // neither renamed nor entered.
                    Integer.parseInt(subfiles[i].getName());
                }
                catch (Exception e)
                {
                    // Children are renamed before the folder itself, while their File paths are
                    // still valid.
                    rationalizePath(subfiles[i]);
                    // Takes the next free six-digit name, e.g. nextFileNumber 7 gives 000007 if
                    // that name is free, then moves the counter past the name actually used.
                    String shortName = getNextShortFilename(f,nextFileNumber);
                    try
                    {
                        nextFileNumber = Integer.parseInt(shortName)+1;
                    }
                    catch (Exception ee)
                    {
                        ++nextFileNumber;
                    }

                    // Moves the header entry whose UID maps to this folder name onto the new short
                    // key and flushes at once; only the first match is moved.
                    if (h!=null)
                    {
                        String dir;
                        Enumeration en = h.keys();
                        while (en.hasMoreElements())
                        {
                            String uid =  (String)en.nextElement();                            
                            dir = NCaseUI.uidToDirectory(uid);   
                            if (dir.equals(subfiles[i].getName()))
                            {
                                String val = h.getString(uid);
                                h.remove(uid);
                                h.put(shortName,val);
                                h.flush();
                                break;
                            }
                        }
                    }
                    subfiles[i].renameTo(new File(f,shortName));
                }
            }
            else
            {
                String path = subfiles[i].getName();
                // Only .dcm files are renamed, and the new name has no extension, so listAllImages
                // later picks them up through the header check; .dcm.gz and other files keep their
                // names.
                if (path.endsWith(".dcm"))
                {
                    String shortName = getNextShortFilename(f,nextFileNumber);
                    try
                    {
                        nextFileNumber = Integer.parseInt(shortName)+1;
                    }
                    catch (Exception ee)
                    {
                        ++nextFileNumber;
                    }
                    if (h!=null)
                    {
                        String dir;
                        Enumeration en = h.keys();
                        while (en.hasMoreElements())
                        {
                            String uid =  (String)en.nextElement();                            
                            dir = NCaseUI.uidToFilename(uid);   
                            dir.substring(0,dir.lastIndexOf("."));
                            if (dir.equals(path))
                            {
                                String val = h.getString(uid);
                                h.remove(uid);
                                h.put(shortName,val);
                                h.flush();
                                break;
                            }
                        }
                    }
                    subfiles[i].renameTo(new File(f,shortName));
                }               
            }
        }                              
    }


    /**
     * Below 1000000 the number is padded and cut to six digits, e.g. 42 gives 0000042 and then
     * 000042; from 1000000 on it is plain decimal. The number is incremented until the name is
     * free in folder f.
     */
    private String getNextShortFilename(File f, int suffix)
    {
        String res = null;
        while (res==null)
        {
            if (suffix<1000000)
            {
                res = "00000"+(suffix++);
                if (res.length()>6)
                    res = res.substring(res.length()-6);
            }
            else
                res = ""+(suffix++);
            if ((new File(f,res)).exists())
                res = null;
        }
        return res;
    }

    /**
     * Deletes every .hd file at any depth under f; failed deletes are traced, not thrown.
     */
    private void removeAllDBFiles(File f)
    {
    
        File[] subfiles = f.listFiles();
        for (int i = 0; i < subfiles.length; i++)
        {
            if (subfiles[i].isDirectory())
            {
                removeAllDBFiles(subfiles[i]);
            }
            else
            {
                String path = subfiles[i].getName();
                if (path.endsWith(".hd"))
                {
                    if (!subfiles[i].delete())
                        NCaseUI.trace("CDImageMaker","removeAllDBFiles:Failed for "+subfiles[i],2);
                }
            }
        }
    }
}
