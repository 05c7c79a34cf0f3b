/*
 * Builds a CD/DVD image folder from DICOM data. Either constructor expands the chosen patients,
 * studies or series down to image rows and schedules each row's transfer into a local database
 * under the stager path's DATA/STUDY folder. When all transfers are done, doneAllTransfers gives
 * stored folders and .dcm files short numeric names, writes a DICOMDIR, removes .hd index files
 * when a password or encryption is chosen, and can copy a viewer with its settings and launch
 * pages. The stager path is a static field shared by every instance, and the database URL is built
 * from it, so setStagerPath must run before a constructor; only the list-model constructor calls
 * it itself. provideModel returns the destination database for its own query string and otherwise
 * defers to a parent provider.
 */
package com.zallalio.rc.scanner;

import com.zallalio.rc.RCDB;

import java.awt.Frame;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreePath;

import ncase.query.ListModelProvider;
import ncase.query.LocalDataBase;
import ncase.query.TransferListener;
import ncase.query.TransferManager;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DicomDir;
import ncase.util.DicomHdr;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
 * An instance of this class reads DICOM files action by action, creates CD/DVD images
 */
public class CDImageMakerEx extends TransferManager implements ListModelProvider
{
    private static final long serialVersionUID = 3635734050583855863L;
    /**
     * Shared starting candidate for short names across all instances and every rationalizePath
     * call; it is never reset, so a later image continues numbering where the previous one
     * stopped, and getNextShortFilename skips names already in use.
     */
    private static int nextFileNumber = 1;
    /**
     * Chooses the alternative DICOMDIR file name (criDmoiD) and the password-style transfer
     * syntax, and causes every .hd file to be deleted at the end.
     */
    private boolean encrypted = false;
    /**
     * When false, stored files are compressed, no DICOMDIR is written, and the viewer settings
     * point at the DATA/STUDY/CD folder instead.
     */
    private boolean withDicomDir = true;
    /**
     * Adds login settings to desktop.txt and, like encryption, causes .hd index files to be
     * removed after the DICOMDIR is written.
     */
    private boolean withPW = false;
    private boolean withViewer = false;
    /**
     * Fallback used by provideModel for any query that is not the destination database's own.
     */
    private ListModelProvider parent = null;
    /**
     * Destination database for all scheduled transfers; doneAllTransfers uses its last query
     * string as the folder to scan for image files.
     */
    private LocalDataBase cddb = null;
    /**
     * Static, so all instances read and write the same image folder; it stays null until
     * setStagerPath runs.
     */
    private static String cdPath = null;
    /**
     * Folder below the stager root that holds STUDY and, under it, the CD folder that is renamed
     * and indexed.
     */
    private String dataFolder = "DATA";
    /**
     * Holds Encoding.encode of the password bytes, or an empty string when no password is given;
     * it is written out as the Login.pw value.
     */
    private String encryptedPW=null;
    public String label =null;	// image label

    /**
     * Builds only the dialog: no database is created and no transfer is scheduled, so cddb stays
     * null.
     */
    public CDImageMakerEx(Frame overlord, String title)
    {
        super(overlord, title);
    }

    /**
     * Schedules the patients selected in the tree for transfer into the CD/DVD image.
     */
    public CDImageMakerEx(TreePath[] treePathes, boolean w_v,
    		boolean ano_st, String ano_name, String ano_pid,
            boolean w_d, boolean w_pw, boolean enc_dicom,
            String label, String password, ListModelProvider parent)
    {
        // The dialog gets no owner frame; its title is the translated name of the tool.
        super(null, NCaseUI.getTranslation("CD/DVD Image Maker"));

        withViewer = w_v;
		// Anonymization name and id are copied only when anonymizeAll is true; otherwise the
		// inherited fields keep their current values.
		anonymizeAll = ano_st;
		if(anonymizeAll) {
			anonName = ano_name;
			anonID = ano_pid;
		}
		
		withDicomDir = w_d;
        withPW = w_pw;
        encrypted = enc_dicom;
        this.parent = parent;
        // password.getBytes uses the platform default charset before encoding.
        if(password != null) {
			encryptedPW = new String(Encoding.encode(password.getBytes()));
		} else {
			encryptedPW = "";
		}		
		this.label = label;
		

        // The URL is "file:/" plus whatever static path setStagerPath stored last, because this
        // constructor does not set it.
        cddb = new LocalDataBase(getStagerURL() + RCDB.DIR_SPRT + dataFolder+RCDB.DIR_SPRT+"STUDY");
        // The title "CD" matches the last folder of the path that doneAllTransfers renames and
        // that the viewer settings point to when there is no DICOMDIR.
        cddb.setAETitle("CD");
        // Compression is on exactly when no DICOMDIR is requested.
        cddb.setLocalStoreCompresses(!w_d);
		// Either a password or encryption selects the first transfer syntax UID; otherwise the
		// second is used. The Part 10 flag follows withDicomDir in both cases.
		if(enc_dicom || w_pw)
			cddb.setStorePart10s(w_d, "1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2");
		else 
			cddb.setStorePart10s(w_d, "1.2.840.10008.1.2.1");

        // Registers this object as the inherited query model provider, so provideModel below is
        // asked to resolve query strings, including the destination's own.
        queryModelProvider = this;
		QueryListModel qlm = null;
	    // Each tree path is handled on its own; an exception on one path is printed and the loop
	    // moves to the next.
	    for(int p = 0; p < treePathes.length; p++)
	    {
		try
		{
		        Object patO = treePathes[p].getLastPathComponent();

		        // Only patient nodes are scheduled; any other selected node is passed over without
		        // a message.
		        if(patO instanceof PatientTreeNode)
		        {
                    qlm = ((PatientTreeNode)patO).getListModel();

                    if(qlm == null)
                    {
                        System.out.println("CDImageMaker failed to get qlm using "+patO);
                        continue;
                    }
                    
                    // The patient row is found by its display string; -1 means the model does not
                    // list it, and the path is skipped.
                    int index = qlm.indexOf(patO.toString());
                    if(index<0)
                    {
                        System.out.println("CDImageMaker failed to get index using "+patO+", from "+qlm);
                        continue;
                    }
                    
                    // With no data URLs, the row index as a string (for example {"3"} for row 3)
                    // is scheduled against the model itself; with URLs, those URLs are scheduled
                    // against the model's last query string.
                    String[] ids = qlm.getDataURLs(index);
                    if(ids==null || ids.length<1)
                    {
                        ids = new String[1];
                        ids[0] = ""+index;
                        schedule(qlm, ids, cddb.getLastQuery());
                    }
                    else
                    {
                        schedule(qlm.getLastQuery(), ids, cddb.getLastQuery());
                    }
		        }
        }
    	catch(Exception ex0)
    	{
        System.out.println("CDImageMaker:"+ex0);
	    }
	    }
    }

    /**
     * Schedules every image reachable from the given list model for transfer into the CD/DVD image.
     */
    public CDImageMakerEx(QueryListModel qlm, boolean w_v,
    		boolean ano_st, String ano_name, String ano_pid,
            boolean w_d, boolean w_pw, boolean enc_dicom,
            String label, String password,
            ListModelProvider parent, TransferListener tl)
    {
        super(null, NCaseUI.getTranslation("CD/DVD Image Maker"));
        
        // The listener is set before any scheduling, and the dialog is hidden so this form can run
        // without being shown.
        setTransferListener(tl);
        setVisible(false);

        withViewer = w_v;
		anonymizeAll = ano_st;
		if(anonymizeAll) {
			anonName = ano_name;
			anonID = ano_pid;
		}
		
		withDicomDir = w_d;

        withPW = w_pw;
        encrypted = enc_dicom;
        this.parent = parent;
		if(password != null) {
			encryptedPW = new String(Encoding.encode(password.getBytes()));
		} else {
			encryptedPW = "";
		}		
		this.label = label;

	    // Sets the shared stager path from the label before the database URL is built; a label
	    // that leads outside the cds folder throws IllegalArgumentException, and construction
	    // stops.
	    setStagerPath(label);

        cddb = new LocalDataBase(getStagerURL() + RCDB.DIR_SPRT + dataFolder+RCDB.DIR_SPRT+"STUDY");
        cddb.setAETitle("CD");
        cddb.setLocalStoreCompresses(!w_d);
		if(enc_dicom || w_pw)
			cddb.setStorePart10s(w_d, "1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2");
		else 
			cddb.setStorePart10s(w_d, "1.2.840.10008.1.2.1");
			
        queryModelProvider = this;

		// exInstance holds a study's expansion (its series); exInstance2 holds a series' expansion
		// (its image rows).
		QueryListModel exInstance = null, exInstance2 = null;
        String[] ids;
		
	    // For a study list the model is expanded two levels, study to series to image rows. A
	    // failed study query skips that whole study; a failed series query skips only that series.
	    if(qlm.isStudyList())
	    {
			for(int s = 0; s < qlm.getSize(); s++)
			{
				String elemContent = (String)qlm.elementAt(s);
				exInstance = qlm.getExpansionInstance(elemContent);
				try
				{
					exInstance.doQuery();
					for(int t = 0; t < exInstance.size(); t++)
					{
						exInstance2 = exInstance.getExpansionInstance((String)exInstance.elementAt(t));
						try
						{
							exInstance2.doQuery();
							for(int u = 0; u < exInstance2.size(); u++)
							{
								// Same rule as in the tree constructor: row u's index is scheduled
								// against the series model when it has no URLs, and its URLs
								// against the model's last query otherwise.
								ids = exInstance2.getDataURLs(u);
								if(ids==null || ids.length<1)
								{
									ids = new String[1];
									ids[0] = ""+u;
									schedule(exInstance2, ids, cddb.getLastQuery());
								}
								else
								{
									schedule(exInstance2.getLastQuery(), ids, cddb.getLastQuery());
								}
							}
						}
						catch(QueryException qex0)
						{
							qex0.printStackTrace();
						}
					}
				}
				catch(QueryException qex0)
				{
					qex0.printStackTrace();
				}
			}
	    }
	    else if(qlm.isSeriesList())
	    {
			// For a series list, one level of expansion reaches the image rows.
			for(int s = 0; s < qlm.size(); s++)
			{
				String elemContent = (String)qlm.elementAt(s);
				exInstance2 = qlm.getExpansionInstance(elemContent);
				try
				{
					exInstance2.doQuery();
					for(int t = 0; t < exInstance2.size(); t++)
					{
						ids = exInstance2.getDataURLs(t);
						if(ids==null || ids.length<1)
						{
							ids = new String[1];
							ids[0] = ""+t;
							schedule(exInstance2, ids, cddb.getLastQuery());
						}
						else
						{
							schedule(exInstance2.getLastQuery(), ids, cddb.getLastQuery());
						}
					}
				}
				catch(QueryException qex0)
				{
					qex0.printStackTrace();
				}
			}
	    }
	    else
	    {
			// Any other list is scheduled row by row without expansion.
			for(int s = 0; s < qlm.size(); s++)
			{
                ids = qlm.getDataURLs(s);
                if(ids==null || ids.length<1)
                {
                    ids = new String[1];
                    ids[0] = ""+s;
                    schedule(qlm, ids, cddb.getLastQuery());
                }
                else
                {
                    schedule(qlm.getLastQuery(), ids, cddb.getLastQuery());
                }
			}
	    }

    }

    /**
     * 
     * @param original  source location, either a file:/ path or a URL
     * @param newFile	write destination
     * @throws IOException
     */
    private void copyMasterFile(String original, File newFile) throws IOException
    {
        // Creates the destination's folders first so that paths such as local/c2.jpg can be
        // written; the return value of mkdirs is not checked.
        newFile.getParentFile().mkdirs();

                InputStream input = null;
                OutputStream output = null;
                try {
                        // Copy from master to new
                        output = new FileOutputStream(newFile);

                        if (original.startsWith("file:/"))
                        {
                            input = new FileInputStream(original.substring(6));
                        }
                        else
                        {
                            // Anything else is opened as a URL through its default connection.
                            URL url = new URL(original);
                            URLConnection uc = url.openConnection();
                            input = uc.getInputStream();
                        }

                        byte[] buf = new byte[4096];
                        int len;
                        // Copies in 4 KB chunks until read returns -1; a read of zero bytes writes
                        // nothing.
                        while ((len = input.read(buf)) >= 0) {
                            if (len > 0) {
                                output.write(buf, 0, len);
                            }
                        }
                } catch (IOException e) {
                    // A failed boot.gif copy is retried from local/boot.gif by replacing the last
                    // eight characters, so ".../boot.gif" becomes ".../local/boot.gif"; a failure
                    // of local/boot.gif itself is swallowed.
                    if(original.endsWith("boot.gif")) {
                        if(!original.endsWith("local/boot.gif"))
                            copyMasterFile(original.substring(0, original.length()-8)+"local/boot.gif", newFile);
                    } else {
	                    // Any other failure is logged at level 2, both streams are closed, and the
	                    // exception is rethrown, which makes findAndCopyMasterFile try its next
	                    // location or return false.
	                    NCaseUI.trace("CDImageMaker", "copyMasterFile copy failed<"+original+" to "+newFile+">:"+e, 2);
	                    try {input.close();} catch(Exception closeE) {}
	                    try {output.close();} catch(Exception closeE) {}
	                    throw (e);
                    }
                }
                
                // Close failures on the normal path are ignored.
                try {input.close();} catch(Exception closeE) {}
                try {output.close();} catch(Exception closeE) {}
    }

    /**
     * Writes each line plus the platform line separator and returns true only if every line was
     * written. DataOutputStream.writeBytes keeps only the low byte of each char, so characters
     * above 255 in labels or names do not survive.
     */
    private boolean copyTextContent(String[] lines, File newFile)
    {
          boolean succeed = false;

          DataOutputStream dos = null;
          String lineEnd = "\n";
          try {
                  // Reading the property can throw a SecurityException; the catch keeps "\n" in
                  // that case.
                  String LE = System.getProperty("line.separator");
                  if(LE != null) lineEnd = LE;
          } catch(Exception e) {}

          try {
                  newFile.getParentFile().mkdirs();
                  dos = new DataOutputStream(new FileOutputStream(newFile));

                  for (int i=0; i < lines.length; i++) {
                          dos.writeBytes(lines[i]+lineEnd);
                  }
                  // Set only after the last line, so a failure part-way leaves a partial file and
                  // a false result.
                  succeed = true;
          } catch (Exception e) {
                  NCaseUI.trace("CDImageMaker", "copyTextContent to "+newFile+" :"+e, 2);
          }
          
          // dos is null when the file could not be opened; the resulting exception is ignored.
          try {dos.close();} catch(Exception closeE) {}

          return (succeed);
    }

    /**
     * The two-argument form also searches the JRE's lib/ext folder first.
     */
    private boolean findAndCopyMasterFile(String fileName, File newFile)
    {
        return(findAndCopyMasterFile(fileName,newFile,true));
    }
    /**
     * @param fileName
     * @param newFile
     * @return true if the file was found and copied
     */
    private boolean findAndCopyMasterFile(String fileName, File newFile, boolean javalibSearch)
    {
        String part10Path;
        if(javalibSearch==true)
        {
        	try {
        		// Only an existing file is copied; any exception from the copy is ignored, and the
        		// search continues below.
        		if(new File(System.getProperty("java.home")+"/lib/ext/"+fileName).exists())
        			{
        				copyMasterFile(
        							"file:/"+System.getProperty("java.home")
        							+"/lib/ext/"+fileName, newFile);
        				return(true);
        			}
        		} catch(Exception e) {}
        }
        	
            part10Path = "file:/"+RCDB.DIR_PJHM;
			
    	String root="";
			
		if (!part10Path.startsWith("file:")) {
				root = NCaseUI.getRoot();
				try {
					String rootSprt = root.substring(0,root.lastIndexOf("/"));
				    copyMasterFile(rootSprt +"/"+fileName, newFile);
					return(true);
				} catch(Exception e) {
					return(false);
				}
		} else if (part10Path.startsWith("file:/")) {
				// Because part10Path was built with "file:/", stripping six characters leaves
				// RCDB.DIR_PJHM as the search root.
				root = part10Path.substring(6);
		} else {
				root = part10Path.substring(5);
		}

     		// The name may contain a subfolder, so root "/opt/pj" and "local/c2.jpg" give
     		// "/opt/pj" + DIR_SPRT + "local/c2.jpg".
     		String filePath = root+RCDB.DIR_SPRT+fileName;
            if(new File(filePath).exists())
            {
        	try {
                        copyMasterFile("file:/"+filePath, newFile);
			return(true);
			} catch(Exception e) {}
            }
            
            // Second candidate: the same relative name below the root's parent folder.
            filePath = new File(root).getParent()+RCDB.DIR_SPRT+fileName;
            if(new File(filePath).exists())
            {
        	try {
                        copyMasterFile("file:/"+filePath, newFile);
			return(true);
			} catch(Exception e) {}
            }
            
        return(false);
    }

    /**
     * Returns the first name not already present in parentFolder, starting at fileNo. Below one
     * million the number is zero-padded to six digits: 42 gives "0000042", cut to its last six
     * characters "000042". From one million up the plain number is used. The name is not reserved,
     * so the caller must advance nextFileNumber past it.
     */
    private String getNextShortFilename(File parentFolder, int fileNo)
    {
        String siNext = null;
        File siTest;
        while(siNext == null)
        {
            if(fileNo < 1000000)
            {
                siNext = "00000"+(fileNo++);
                if(siNext.length() > 6)
                siNext = siNext.substring(siNext.length()-6);
            }
            else
                siNext = ""+(fileNo++);

            siTest = new File(parentFolder, siNext);
            if(siTest.exists())
            {
                siNext = null;
            }
        }
    return(siNext);
    }
    
    /**
     * Callers append further separators to this URL, and listAllImages and rationalizePath strip
     * the prefix again.
     */
    private String getStagerURL()
    {
        return("file:/"+getStagerPath());
    }

    /**
     * Walks the folder tree depth-first and collects paths of .dcm and .dcm.gz files, plus any
     * other file whose header has element (0007,0005) or a non-empty SOP Instance UID. Files
     * renamed by rationalizePath have no extension, so they are found through that header check.
     * Order follows listFiles, which has no defined order.
     */
    private String[] listAllImages(File stager)
    {
        Vector vecList = new Vector();
        File files[];
        String[] temp;

        try
        {
            // If stager is not a readable directory, listFiles returns null; the resulting
            // exception is logged and whatever was collected so far is returned.
            files = stager.listFiles();
            for(int filesIndex = 0; filesIndex < files.length; filesIndex++)
            {
				if(files[filesIndex].isDirectory())
				{
                    temp = listAllImages(files[filesIndex]);
                    for(int tempIndex = 0; tempIndex < temp.length; tempIndex++)
                    {
                        vecList.addElement(temp[tempIndex]);
                    }
                }
                else
                {
                    String testStr = files[filesIndex].getName();
                    if(testStr.endsWith(".dcm") || testStr.endsWith(".dcm.gz"))
                    {
                        vecList.addElement(files[filesIndex].getPath());
                    }
                    else
                    {
                        // other files count only if they carry the (0007,0005) tag or a SOP Instance UID
                        try
                        {
                            // A file whose header cannot be read is skipped without a message.
                            DicomHdr fileHdr = new DicomHdr("file:/"+files[filesIndex].getPath(), 0x54, false);
                            String sopInstance = fileHdr.getString("[0x0008][0x0018]");
                            if(fileHdr.get("[0x0007][0x0005]")!=null 
                                || (sopInstance!=null && sopInstance.length()>0))
                            {
                                vecList.addElement(files[filesIndex].getPath());
                            }
                        }
                        catch(Exception ex0) {}
                    }
                }
            }
        }
        catch(Exception exDIO)
        {
            NCaseUI.trace("CDImageMaker", "listAllImages:"+exDIO, 2);
        }

        String[] strList = new String[vecList.size()];
        for(int vecListIndex = 0; vecListIndex < strList.length; vecListIndex++)
        {
            strList[vecListIndex] = (String)vecList.elementAt(vecListIndex);
        }
        return(strList);
    }

    /**
     * Accepts either a "file:/" URL or a plain path.
     */
    private String[] listAllImages(String rootPath)
    {
        String seeReal = rootPath;
        if(seeReal.startsWith("file:/"))
        {
                seeReal = seeReal.substring(6);
        }
        File stager = new File(seeReal);
        return(listAllImages(stager));
    }

    // Renames sub-folders and .dcm files to short numeric names, keeping the db index in step
    private void rationalizePath(File stager) throws IOException
    {
		// The first of studydb.hd, seriesdb.hd and imagedb.hd found in this folder serves as its
		// index; if none exists, entries are renamed without any index update.
		Hdr fileHdr = null;
		
		if(new File(stager, "studydb.hd").exists())
		{
            fileHdr = new Hdr("file:/"+stager.getPath()+RCDB.DIR_SPRT+"studydb.hd");
		}
		else if(new File(stager, "seriesdb.hd").exists())
		{
            fileHdr = new Hdr("file:/"+stager.getPath()+RCDB.DIR_SPRT+"seriesdb.hd");
		}
		else if(new File(stager, "imagedb.hd").exists())
		{
            fileHdr = new Hdr("file:/"+stager.getPath()+RCDB.DIR_SPRT+"imagedb.hd");
		}
		
        File[] files = stager.listFiles();
		String testStr;
        String tempShortName, uid;
		// Folders with names that already parse as integers are left alone and not entered. Any
		// other folder is first processed recursively and then renamed, so its children are
		// handled while its old path is still valid.
		for(int filesIndex = 0; filesIndex < files.length; filesIndex++)
		{
			if(files[filesIndex].isDirectory())
			{
                try
                {
                    Integer.parseInt(files[filesIndex].getName());
		}
                catch(Exception ex2)
		{
                	rationalizePath(files[filesIndex]);

                    // The counter is set to one past the name actually chosen: with the counter at
                    // 5 and "000005" taken, "000006" is returned and the counter becomes 7.
                    tempShortName = getNextShortFilename(stager, nextFileNumber);
                    try
                    {
                        nextFileNumber = (Integer.parseInt(tempShortName)+1);
                    }
                    catch(Exception ex0)
                    {
                        ++nextFileNumber;
                    }

					if(fileHdr != null)
					{
					for(Enumeration e = fileHdr.keys(); e.hasMoreElements(); )
					{
                		uid = (String)e.nextElement();
                        // The first index key whose folder form matches the old name is re-keyed
                        // to the short name with its value kept, and the index is flushed at once,
                        // before the folder itself is renamed.
                        if(NCaseUI.uidToDirectory(uid).equals(files[filesIndex].getName()))
						{
							String filePath = fileHdr.getString(uid);
                            fileHdr.remove(uid);
                            fileHdr.put(tempShortName, filePath);
                            fileHdr.flush();
                            break;
						}
					}
					}
                    // The result of renameTo is not checked.
                    files[filesIndex].renameTo(new File(stager, tempShortName));
		}
	    }
            else
	    {
		testStr = files[filesIndex].getName();
		// Only plain .dcm files are renamed, and they lose the extension ("x.dcm" becomes
		// "000007"); .dcm.gz and other files keep their names.
		if(testStr.endsWith(".dcm"))
		{					
                    tempShortName = getNextShortFilename(stager, nextFileNumber);
                    try
                    {
                        nextFileNumber = (Integer.parseInt(tempShortName)+1);
                    }
                    catch(Exception ex0)
                    {
                        ++nextFileNumber;
                    }

					if(fileHdr != null)
					{
					for(Enumeration e = fileHdr.keys(); e.hasMoreElements(); )
					{
                		uid = (String)e.nextElement();
                        // Same re-keying as for folders, matched through the UID's file-name form.
                        if(NCaseUI.uidToFilename(uid).equals(testStr))
						{
							String filePath = fileHdr.getString(uid);
                            fileHdr.remove(uid);
                            fileHdr.put(tempShortName, filePath);
                            fileHdr.flush();
                            break;
						}
					}
					}
                    files[filesIndex].renameTo(new File(stager, tempShortName));
		}
		}
         }
    }
    /**
     * Accepts either a "file:/" URL or a plain path, as listAllImages does.
     */
    private void rationalizePath(String rootPath) throws IOException
    {
        String seeReal = rootPath;
        if(seeReal.startsWith("file:/"))
        {
                seeReal = seeReal.substring(6);
        }
        File stager = new File(seeReal);
        rationalizePath(stager);
	}
	
    /**
     * Deletes every .hd database file below the given folder.
	 */
    private void removeAllDBFiles(File stager)
    {
        File files[] = stager.listFiles();
        for(int filesIndex = 0; filesIndex < files.length; filesIndex++)
        {
            if(files[filesIndex].isDirectory())
            {
                removeAllDBFiles(files[filesIndex]);
            }
            else
            {
				String name = files[filesIndex].getName();
				if(name.endsWith(".hd")) {
					if(!files[filesIndex].delete())
						NCaseUI.trace("CDImageMaker", "removeAllDBFiles: Failed for "+files[filesIndex], 2);
				}
			}
		}
	}

    /**
     * Finishes the image folder. The steps run in this order: short names first, so DICOMDIR
     * records use the final paths; then the DICOMDIR; then .hd removal, which must come after
     * rationalizePath has used those indexes; then optionally the viewer files.
     */
    protected void doneAllTransfers()
    {
        // The content pane must be a TransferPanel; any other pane makes the cast throw.
        TransferPanel localPanel = (TransferPanel)getContentPane();
        Object lastObject = null;
        
        if(withDicomDir && cddb!=null) {
            try {
            	// Renaming errors are logged at level 3, and the DICOMDIR is still written from
            	// whatever names exist.
            	rationalizePath(getStagerPath()+RCDB.DIR_SPRT+dataFolder+RCDB.DIR_SPRT+"STUDY"+RCDB.DIR_SPRT+"CD");
            } catch(Exception ptex0) {
                NCaseUI.trace("CDImageMaker", "flush - Paths maybe too long:"+ptex0, 3);
            }
            DicomDir cdDicomDir = new DicomDir();
            
			// The viewer settings below use the same choice of file name.
			if(encrypted)
				cdDicomDir.path = getStagerPath()+RCDB.DIR_SPRT+"criDmoiD";
			else
				cdDicomDir.path = getStagerPath()+RCDB.DIR_SPRT+"DICOMDIR";
			// The database's last query string is treated as a folder, and every image file under
			// it becomes one record.
			String[] files = listAllImages(cddb.getLastQuery());
			for(int a=0; a<files.length; a++)
			{
				cdDicomDir.addRecord(files[a]);
			}
		
			try
			{
				// The DICOMDIR is stamped with the normalized current date; if writing fails, the
				// failure is logged and the image has no DICOMDIR.
				cdDicomDir.flush(NCaseUI.getNormalizedDate(new Date(System.currentTimeMillis())));
			}
			catch(Exception dfEx9)
			{
				NCaseUI.trace("CDImageMaker", "flush - no DICOMDIR:"+dfEx9, 3);
				lastObject = null;
			}
        }
        
        // Runs after the DICOMDIR step so that rationalizePath has finished reading and rewriting
        // these index files.
        if(withPW || encrypted) {
			removeAllDBFiles(new File(getStagerPath()));
        }
        
        // Progress is reported against a fixed total of 38. The count rises only when a copy or
        // write succeeds, and files already present are skipped without counting.
        if(withViewer)
        {
            int libCount = 0, binaryCount = 0, imgCount = 0, zipCount = 0;

            localPanel.setOutAction("Copying viewer...");
            int totalCopyCount = 38;
	    int copyCount=0;
	    localPanel.transferredFiles(copyCount, totalCopyCount);

            File javalibFile = new File(getStagerPath()+RCDB.DIR_SPRT+"ncase.jar");
            // ncase.jar, gifs.jar and icons.jar are also looked for in the JRE's lib/ext; dt.jar,
            // nsinit.jar and index.html are looked for only in the application folders.
            if(!javalibFile.exists() && findAndCopyMasterFile("ncase.jar", javalibFile) == true)
            {
                localPanel.transferredFiles(++copyCount, totalCopyCount);
            }

            javalibFile = new File(getStagerPath()+RCDB.DIR_SPRT+"dt.jar");
            if(!javalibFile.exists() && findAndCopyMasterFile("dt.jar", javalibFile, false) == true)
            {
                localPanel.transferredFiles(++copyCount, totalCopyCount);
            }

            javalibFile = new File(getStagerPath()+RCDB.DIR_SPRT+"nsinit.jar");
            if(!javalibFile.exists() && findAndCopyMasterFile("nsinit.jar", javalibFile, false) == true)
            {
                localPanel.transferredFiles(++copyCount, totalCopyCount);
            }
            
            javalibFile = new File(getStagerPath()+RCDB.DIR_SPRT+"index.html");
            if(!javalibFile.exists() && findAndCopyMasterFile("index.html", javalibFile, false) == true)
            {
                localPanel.transferredFiles(++copyCount, totalCopyCount);
            }

            javalibFile = new File(getStagerPath()+RCDB.DIR_SPRT+"gifs.jar");
            if(!javalibFile.exists() && findAndCopyMasterFile("gifs.jar", javalibFile) == true)
            {
                localPanel.transferredFiles(++copyCount, totalCopyCount);
            }
            javalibFile = new File(getStagerPath()+RCDB.DIR_SPRT+"icons.jar");
            if(!javalibFile.exists() && findAndCopyMasterFile("icons.jar", javalibFile) == true)
            {
                localPanel.transferredFiles(++copyCount, totalCopyCount);
            }
    
            String[] master = {
                    "boot.gif",
                    "black.html",
                    "blank.html",
                    "java.html",
                    "table.html",
                    "spc.gif",
                    "boot/Echo.class",
                    "install/pukka.ico",
                    "local/index.html",
                    "local/boot.gif",
                    "local/c2.jpg",
                    "local/c3.jpg",
                    "local/c4.jpg",
                    "local/c5.jpg",
                    "local/c6.jpg",
                    "local/h2.jpg",
                    "local/h3.jpg",
                    "local/h4.jpg",
                    "local/h5.jpg",
                    "local/h6.jpg",
                    "local/m0.jpg",
                    "local/m1.jpg",
                    "local/m2.jpg",
                    "local/m3.jpg",
                    "local/m4.jpg",
                    "local/m5.jpg",
                    "local/m6.jpg",
                    "local/m7.jpg",
                    "local/m8.jpg"
            };
    
            for(int a = 0; a < master.length; a++)
            {
                // Subfolders such as local/ and install/ are created by copyMasterFile; a missing
                // master file is simply not counted.
                javalibFile = new File(getStagerPath()+"/"+master[a]);
                if(!javalibFile.exists())
                {
                    try
                    {
                        // A boot.gif that cannot be copied falls back to local/boot.gif inside
                        // copyMasterFile.
                        if(findAndCopyMasterFile(master[a], javalibFile, false) == true)
                        {
                			localPanel.transferredFiles(++copyCount, totalCopyCount);
                        }
                    }
                    catch(Exception ex0) {}
                }
            }

            String dataSrcType = "Local";
            String dicomDirFileName = "DICOMDIR";
			if(encrypted)
				dicomDirFileName = "criDmoiD";
            // Two forms of the data source: "file:/../" for the desktop.txt in local/, one level
            // below the root, and "file:/" for the copy at the root. Without a DICOMDIR, both
            // point to DATA/STUDY/CD instead.
            String cdDataSrc = "file:/../"+dicomDirFileName;
            String cdDataSrcActual = "file:/"+dicomDirFileName;
			if(!withDicomDir) {
            	cdDataSrc = "file:/../"+dataFolder+"/STUDY/CD";
            	cdDataSrcActual = "file:/"+dataFolder+"/STUDY/CD";
			}

            String onidleTimeout = "300";
            String cdLabel = "";
            if(label!=null)
            	cdLabel = label;
            
            String[] desktopTxt;
			// The password variant adds the cdpw login validator, the encoded password and a
			// 300-second idle timeout, and disables demo mode. The plain variant has no timeout
			// (-1) and uses the cduser profile.
			if(withPW)
			{
		        desktopTxt = new String[]{
		                "DataSource[0].value="+cdDataSrc,
		                "Desktop.maximizeClass=ExplorerTool",
		                "Desktop.saveProfile=false",
						"Query.showSources=false",
		                "Login.validator=cdpw",
		                "Login.pw="+encryptedPW,
		                "Desktop.timeout="+onidleTimeout,
		                "AllowDemo=false",
						"CDLabel="+cdLabel,
		                "DicomCache.show=false",
		                "DicomCache.gzip=true",
		                "SettingsChange.enabled=false",
		                "Mail.to.enabled=false",
		                "IconCache=jar:$SERVER/../gifs.jar!/gifs",
		                "ThumbnailServer.iconDirectory=jar:$SERVER/../icons.jar!/icons",
		                "DataSource[0].name=CD "+cdLabel,
		                "DataSource[0].type="+dataSrcType,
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
	        desktopTxt = new String[] {
        	        "DataSource[0].value="+cdDataSrc,
	                "Desktop.maximizeClass=ExplorerTool",
		        "Desktop.saveProfile=false",
		        "Query.showSources=false",
		        "DicomCache.show=false",
		        "DicomCache.gzip=true",
		        "SettingsChange.enabled=false",
			"CDLabel="+cdLabel,
		        "Desktop.timeout=-1",
		        "Mail.to.enabled=false",
		        "Desktop.profile=cduser",
		        "IconCache=jar:$SERVER/../gifs.jar!/gifs",
		        "ThumbnailServer.iconDirectory=jar:$SERVER/../icons.jar!/icons",
		        "DataSource[0].name=CD "+cdLabel,
		        "DataSource[0].type="+dataSrcType,
		        "DataSource[0].proxy=false",
		        "DataSource[0].refreshtime=-1",
		        "DataSource[0].selected=true",
		        "DataSource[0].searchable=true",
		        "DataSource[0].readonly=true",
		        "DataSource[0].editable=false",
		        "DataSource[0].timeout=300"
            	};

			// Anonymization name and id are appended after the existing settings by copying into
			// an array two entries longer.
			if(anonymizeAll) {
		        String[] dt_anoTxt = new String[desktopTxt.length+2];
		        for(int a=0; a<desktopTxt.length; a++)
		        	dt_anoTxt[a] = desktopTxt[a];
		        dt_anoTxt[desktopTxt.length] = "Anonymized.name="+anonName;
		        dt_anoTxt[desktopTxt.length+1] = "Anonymized.id="+anonID;
		        desktopTxt = dt_anoTxt;
			}
		
            // The settings are written twice: first to local/desktop.txt with the relative value,
            // then with element 0 replaced for the root copy. This relies on DataSource[0].value
            // staying at index 0 in both variants and after the anonymization copy.
            if(copyTextContent(desktopTxt, new File(getStagerPath()+"/local/desktop.txt")) == true)
            {
                localPanel.transferredFiles(++copyCount, totalCopyCount);
            }
            
			javalibFile = new File(getStagerPath()+"/desktop.txt");
			desktopTxt[0] = "DataSource[0].value="+cdDataSrcActual;
            if(copyTextContent(desktopTxt, javalibFile) == true)
            {
                localPanel.transferredFiles(++copyCount, totalCopyCount);
            }

            // Download locations for the Java plugin, placed into the OBJECT and EMBED tags of
            // dt.html.
            String pukkaPluginDLPage = "http://viewer-vendor.example/plugin.html";
            String pukkaPluginDownload = "http://java.sun.com/products/plugin/1.3/jinstall-13-win32.cab#Version=1,3,0,0";

			Date curDate = new Date(System.currentTimeMillis());
			// The formatted current date goes into the header comment of both generated pages.
			String curDateStr = NCaseUI.getFormattedDate(curDate);
			
            // dt.html in local/ starts Desktop.class from dt.jar through an OBJECT tag with an
            // EMBED fallback; CODEBASE ".." points back to the image root, where dt.jar was
            // copied.
            if(
            		copyTextContent(new String[] {
					"<html>",
					"<!--",
					"Copyright Example Vendor Ltd "+curDateStr,
					"-->",
					"<head>",
					"<title>Dicom Explorer "+NCaseUI.getVersion()+"</title>",
					"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">",
					"</head>",
					"<BODY bgcolor=#666699 leftmargin=0 topmargin=1>",
					"<OBJECT classid='clsid:8AD9C840-044E-11D1-B3E9-00805F499D93' codebase='"+pukkaPluginDownload+"' "+
					"width=100% height=100% vspace=2 hspace=0>",
					"<PARAM NAME=type= VALUE=\"application/x-java-applet\">",
					"<PARAM NAME=CODE VALUE=\"Desktop.class\">",
					"<PARAM NAME=ARCHIVE VALUE=\"dt.jar\">",
					"<PARAM NAME=CODEBASE VALUE=\"..\">",
					"<PARAM NAME=\"Desktop.background\" VALUE=\"0x666699\">",
					"<COMMENT>",
					"<EMBED type=\"application/x-java-applet\" java_CODEBASE=\"..\" java_ARCHIVE=\"dt.jar\" java_CODE=\"Desktop.class\" pluginspage=\""+pukkaPluginDLPage+"\" "+
					"width=100% height=100% "+
					"Desktop.background=0x666699"+
					">",
					"<NOEMBED></COMMENT></NOEMBED></EMBED></OBJECT>",
					"</BODY>",
					"</html>"
            		}, 
            			new File(getStagerPath()+RCDB.DIR_SPRT+"local"+RCDB.DIR_SPRT+"dt.html"))
            			) {
                		localPanel.transferredFiles(++copyCount, totalCopyCount);
			}

            // applet.html uses a plain APPLET tag with the same class, archive and codebase as
            // dt.html.
            if(copyTextContent(new String[] {
					"<html>",
					"<!--",
					"Copyright Example Vendor Ltd "+curDateStr,
					 "-->",
					 "<head>",
					 "<title>Dicom Explorer "+NCaseUI.getVersion()+"</title>",
					 "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">",
					 "</head>",
					 "<BODY bgcolor=#666699 leftmargin=0 topmargin=1>",
					 "<APPLET CODE=\"Desktop.class\" ARCHIVE=\"dt.jar\" CODEBASE=\"..\" width=100% height=100% vspace=2 hspace=0>",
					 "<PARAM NAME=\"Desktop.background\" VALUE=\"0x666699\">",
					 "</APPLET>",
					 "</BODY>",
					 "</html>" }, 
             new File(getStagerPath()+RCDB.DIR_SPRT+"local"+RCDB.DIR_SPRT+"applet.html"))
                	== true)
            {
                localPanel.transferredFiles(++copyCount, totalCopyCount);
            }

            // Autorun.inf at the root runs startpj.js when opened and offers a shell command that
            // starts dt.jar directly; the label is written exactly as given.
            if(copyTextContent(new String[] {
                "[Autorun]",
                "open=Wscript startpj.js",
                "icon=install\\pukka.ico",
                "label="+label,
                "Shell\\OpenCD\\=View Patient Images",
		"Shell\\OpenCD\\Command=javaw -XX:+AggressiveHeap -jar dt.jar"
            }, new File(getStagerPath()+RCDB.DIR_SPRT+"Autorun.inf")) == true)
            {
                localPanel.transferredFiles(++copyCount, totalCopyCount);
            }
            
            // The Java escapes "\\\\" produce the script literal "local\\dt.html", which the
            // script reads as one backslash, so the page local\dt.html is opened.
            if(copyTextContent(new String[] {
                "WshShell = WScript.CreateObject(\"WScript.Shell\");",
                "WshShell.run(\"local\\\\dt.html\", 1, 0);",
                "WScript.DisconnectObject(WshShell);"
            }, new File(getStagerPath()+RCDB.DIR_SPRT+"startpj.js")) == true)
            {
                localPanel.transferredFiles(++copyCount, totalCopyCount);
            }
            
        } 
        else if(withPW || anonymizeAll || (label != null)) {
			File cddbHd = new File(getStagerPath()+RCDB.DIR_SPRT+"desktop.txt");

			String str;
			Vector cddbProp = new Vector();
			if(withPW)
				cddbProp.addElement("Login.pw="+encryptedPW);
	   		if(anonymizeAll) {
				cddbProp.addElement("Anonymized.name="+anonName);
				cddbProp.addElement("Anonymized.id="+anonID);
			}
			if(label != null)
				cddbProp.addElement("CDLabel="+label);

			String[] output = new String[cddbProp.size()];
			for(int a=0; a<cddbProp.size(); a++) {
				str = (String)cddbProp.elementAt(a);
				if(str != null)
					output[a] = str;
			}
			// A failed write is only logged; the image is left without this properties file.
			if(!copyTextContent(output, cddbHd)) {
				NCaseUI.trace("CDImageMaker", "doneAllTransfers no Media Properties file!", 2);
			}
        }
    }

    /**
     * Replaces the fallback provider used by provideModel.
     */
    public void addQueryModelProvider(ListModelProvider parent)
    {
        this.parent = parent;
    }

    /**
     * Releases the destination database and clears the references held by this object. A failure
     * from cddb.dispose, including cddb being null after the frame constructor, is ignored, and
     * the parent dialog is still disposed.
     */
    public void dispose()
    {
                try
                {
                    cddb.dispose();
                }
                catch(Exception ex0) {}
                
        cddb = null;
        parent = null;
		label = null;
		encryptedPW = null;
        super.dispose();
    }

    /**
     * Static, so every instance and every caller sees the path from the last setStagerPath call,
     * or null before any call.
     */
    public static String getStagerPath()
    {
        return(cdPath);
    }

    public String getStoreAction()
    {
		return(NCaseUI.getTranslation("Adding to CD/DVD Image"));
    }

    /**
     * An exact string match against the destination's last query returns cddb; any other query
     * goes to the parent provider with allStudies passed through, and null comes back when there
     * is no parent.
     */
    public QueryListModel provideModel(String query, boolean allStudies)
    {
        if(cddb.getLastQuery().equals(query))
        {
            return(cddb);
        }
        if(parent != null)
        {
            return(parent.provideModel(query, allStudies));
        }
        return(null);
    }
    
    /**
     * Builds MDS_HOME/cds/<label> and throws if that path's canonical form leaves the cds folder;
     * "case1/sub" is accepted, while "../x" resolves outside and is rejected. The accepted path is
     * stored as built, not in canonical form.
     */
    public static void setStagerPath(String label)
    {
		String cdsRoot = RCDB.MDS_HOME+RCDB.DIR_SPRT+"cds";
		String path = cdsRoot+RCDB.DIR_SPRT+label;
		if(!isWithinFolder(new File(cdsRoot), new File(path)))
			throw new IllegalArgumentException("CD label does not name a folder below "+cdsRoot+": "+label);
		cdPath = path;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The prefix ends with a separator so that a
     * sibling such as "cds2" does not count as inside "cds"; an IOException while resolving gives
     * false, which makes the caller reject the label.
     */
    private static boolean isWithinFolder(File base, File target)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return(targetPath.equals(basePath) || targetPath.startsWith(prefix));
        }
        catch(IOException e)
        {
            return(false);
        }
    }
}
