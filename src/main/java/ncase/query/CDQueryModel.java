/*
 * Lists one directory, or the contents of one tar archive, as fixed-width text rows for a study
 * browser, and loads the image behind a chosen row. doQuery fills the list from the stored query
 * path, sorting each entry into a type by extension, name pattern or a trial read. Rows for tar
 * entries arrive instead through showTarProgressMessage, and isTarFile records that later
 * getDataFile calls must extract from the archive. getDataFile reads the Filename and Type columns
 * back from a row to pick a JPEG, ADAC, DICOM or tar reader.
 */
package ncase.query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tar.TarArchive;
import ncase.tar.TarProgressDisplay;
import ncase.tree.PatientTreeNode;
import ncase.util.AdacFile;
import ncase.util.DataFile;
import ncase.util.DataSource;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.JPegDataFile;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;

public class CDQueryModel extends DefaultListModel implements TarProgressDisplay {

  private Calendar lc;
  private String name;

  /**
   * Set once doQuery finds the query path is a tar archive; getDataFile then treats the query path
   * as the archive and each row name as an entry.
   */
  private boolean isTarFile;

  public CDQueryModel(String name, String query) 
  {
    this.lastQuery = query;
    this.name = name;
    initFields();		
    lc = Calendar.getInstance();
		
    setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer());
  }

  /**
   * Each row is sliced into columns by character ranges: Filename 0-69, Type 70-79, Size 80-89,
   * Date 90-99 and Patient Name 100-131. The padField widths used when rows are built (70, 10, 10,
   * 10, 32) must stay in step with these ranges, or values land in the wrong column.
   */
  public void initFields() {
    ListField nameField = new ListField(0,69,0);
    nameField.setName("Filename");
    fields = new ListFields();
    fields.addField(nameField);
    ListField typeField = new ListField(70,79,1);
    typeField.setName("Type");
    fields.addField(typeField);
    ListField fSize = new ListField(80,89,2);
    fSize.setName("Size");
    fields.addField(fSize);
    ListField date = new ListField(90,99,3);
    date.setName("Date");
    fields.addField(date);
    ListField patientName = new ListField(100,131,4);
    patientName.setName("Patient Name");
    fields.addField(patientName);
    originalFields = (ListFields)fields.clone();
  }

  public String getQueryProcess() {
    return "file";
  }

  /**
   * The argument is ignored; the path comes from the stored query, with any "file:" prefix
   * removed.
   */
  public void doQuery(String useless) throws QueryException 
  {
    String query = getLastQuery();
    if (query.startsWith("file:"))
      query = query.substring(5);

    percentThru = 0;
    try 
    {
      setUpdating(true);
      removeAllElements();
      File dir = new File(query);
      if (!dir.isDirectory()) {
        // A path that is not a directory is accepted only when it opens as a tar archive; its
        // entry rows are added through showTarProgressMessage while the archive is listed.
        if (isTarArchive(dir)) {
         isTarFile = true;
         decodeTarContents(dir);
         percentThru = 100;
         setUpdating(false);
         return;
        } else {
         throw new FileNotFoundException("No such Directory "+query);
        }
      }
      
  
      // dir.list() returns null if the directory cannot be read. That case is reported as an
      // IOException, so the handler below clears the updating flag.
      String files[] = dir.list();
      if (files == null) throw new IOException("Cannot read Directory "+query);
    
      for (int i = 0; i < files.length; i++) {
        try {
          File f = new File(query+NCaseUI.getFileSeparator()+files[i]);
	  if (f.isDirectory()) {
            addDirElement(f, files[i]);
          
	  } else {
	   // With no dot, pidx is -1, so the whole name becomes the extension: "IMG0001" gives
	   // "IMG0001", which matches no listed type and falls through to the DICOM trial below.
	   int pidx = files[i].lastIndexOf(".");
           String ext = files[i].substring(pidx+1).toUpperCase(NCaseUI.getSystemLocale());
 	   if ("JPG".equals(ext) || "GIF".equals(ext) || "DCM".equals(ext) || "DIC".equals(ext) || "NM".equals(ext) || "PET".equals(ext) || "ACR".equals(ext) || "JPEG".equals(ext)) {
            addFileElement(f, files[i], ext,"");
          } else {
            // This check is case-sensitive and must precede the generic checks, since "x.img.z"
            // has extension "Z", which matches nothing above.
            if (files[i].endsWith(".img.z")) {
             addFileElement(f, files[i], "ADAC", "");
       } else if (isTarArchive(f)) {
             addFileElement(f, files[i], "TAR", "");
	    } else if (pidx < 0 || DicomDict.isUID(files[i]) || isKnownDicomName(files[i])) {
             DicomFile df = new DicomFile(query+NCaseUI.getFileSeparator()+files[i]);
  	      if (df.getData() != null) {
	       String pName = df.getString("[0x0010][0x0010]");
	       addFileElement(f, files[i], "DICOM", pName);
            }
           }
	  }
        }
	} catch (Exception ex) 
        {
        }
      }
    } catch (SecurityException sex) 
      {
	setUpdating(false);
	throw new QueryException("CDQueryModel.doQuery():",sex);
      } catch (IOException iox)
	{
	  setUpdating(false);
	  throw new QueryException("CDQueryModel.doQuery():",iox);
	}
    percentThru = 100;
    setUpdating(false);

  }


  /**
   * Errors are swallowed, so a failed listing simply leaves whatever rows were added before the
   * failure.
   */
  private void decodeTarContents(File file) {
   try
     { 
    FileInputStream fis = new FileInputStream(file);
    TarArchive tar = new TarArchive(fis);

/* Setup progress display */
    tar.setTarProgressDisplay(this);

/* List the contents */
    tar.listContents();
/* Close the tar file */
    try {
     tar.closeArchive();
    } catch (Exception e0) {}
    
   } catch (Exception e) {
   }
 }

  /**
   * Reopens the archive from the start for every extraction; returns null on any failure, after
   * tracing it.
   */
  private DataFile getTarDataFile(String filename, String entryName) {
   if (filename.startsWith("file:")) filename = filename.substring(5);
   try
     {
    FileInputStream fis = new FileInputStream(filename);
    TarArchive tar = new TarArchive(fis);
/* Get the entry */
    DataFile df = tar.getDataFile(entryName);
/* Close the tar file */
     try {
      tar.closeArchive();
     } catch (Exception e0) {}

    return df; 
   } catch (Exception e) {
     NCaseUI.trace("CDQueryModel", "getTarDataFile Exception:"+e,2);
    return null;
   } 
 }

  private DataFile getTarAdacFile(String filename, String entryName) {
   if (filename.startsWith("file:")) filename = filename.substring(5);
   try
     {
    FileInputStream fis = new FileInputStream(filename);
    TarArchive tar = new TarArchive(fis);
/* Get the entry */
    DataFile df = tar.getAdacDataFile(entryName);
/* Close the tar file */
    try {
      tar.closeArchive();
     } catch (Exception e0) {}


    return df; 
   } catch (Exception e) {
     NCaseUI.trace("CDQueryModel", "getTarAdacFile Exception:"+e,2);
    return null;
   } 
 }

  /**
   * A file counts as a tar archive only if its name starts with "bu" and the first entry header
   * can be read without an exception.
   */
  private boolean isTarArchive(File file) {
   try
     {
    if (!file.getName().startsWith("bu")) return false;

    FileInputStream fis = new FileInputStream(file);
    TarArchive tar = new TarArchive(fis);

/* See if we can get the next value - if so its most probably a TAR file */
    tar.getNextEntry();

/* Close the tar file */
   try {
    tar.closeArchive();
   } catch (Exception e0) {}

    return true; 
   } catch (Exception e) {
    return false;
   } 
 }


  

  /**
   * Directory rows carry type "DIR" and an empty size, and have no patient column.
   */
  private void addDirElement(File f, String name) {
    lc.setTime(new Date(f.lastModified()));
    StringBuffer sb = new StringBuffer();
    sb.append(ListFields.padField(name,70));
    sb.append(ListFields.padField("DIR",10));
    sb.append(ListFields.padField("",10));
    sb.append(ListFields.padField(NCaseUI.getNormalizedDate(lc.getTime()),10));
    addElement(sb.toString());
  }

  private void addFileElement(File f, String name, String type, String patientName) {
    StringBuffer sb = new StringBuffer();
    // A null file marks a row for a tar entry, which has no file on disk, so size and date are
    // left blank.
    if (f == null) {
/* TAR soft entry */
      sb.append(ListFields.padField(name,70));
      sb.append(ListFields.padField(type,10));
      sb.append(ListFields.padField(null,10));
      sb.append(ListFields.padField(null,10));
      sb.append(ListFields.padField(patientName,32));
      addElement(sb.toString());
    return;
  } else {
    lc.setTime(new Date(f.lastModified()));
    sb.append(ListFields.padField(name,70));
    sb.append(ListFields.padField(type,10));
    StringBuffer size = new StringBuffer("");
    size.append(f.length());
    sb.append(ListFields.padField(size.toString(),10));
    sb.append(ListFields.padField(NCaseUI.getNormalizedDate(lc.getTime()),10));
    sb.append(ListFields.padField(patientName,32));
    addElement(sb.toString());
  }
 }

  /**
   * Case-insensitive prefix test, except for the comma rule, which needs a comma after the first
   * character.
   */
  private boolean isKnownDicomName(String name) {
     String test = name.toUpperCase(NCaseUI.getSystemLocale());
     if (test.startsWith("DIC")) return true;
     if (test.startsWith("IM")) return true;
     if (test.startsWith("CT")) return true;
     if (test.startsWith("PET")) return true;
     if (test.startsWith("MR")) return true;
     if (name.indexOf(",") > 0) return true;
   return false;
}

  /**
   * Deleting is refused for any index.
   */
  public void deleteMessages(int[] indices) throws QueryException 
  {
    throw new QueryException("Delete not supported",null);
  }
  
  public void deleteMessage(int index) throws QueryException {
    int indices[] = new int[1];
    indices[0] = index;
    this.deleteMessages(indices);
  }
	
  public void expand(DefaultMutableTreeNode pNode, int visNum) {
    if (!(pNode instanceof PatientTreeNode)) {
      NCaseUI.trace("CDQueryModel","expand: Not a PatientTreeNode = " + pNode,2);
      return;
    }
    PatientTreeNode parentNode = (PatientTreeNode)pNode;
    // The child model lists the subdirectory by appending this row's file name to the current
    // query path.
    String patName = getFields().getFieldValue(parentNode.toString(),"Filename");
    if (patName == null) return;
    CDQueryModel model = new CDQueryModel(name, getLastQuery()+NCaseUI.getFileSeparator()+patName);
    expanding(model,parentNode,visNum);
  }
	
  public DataSource getDataSource() {
    DataSource ds = new DataSource();
    ds.name = this.name;
    ds.queryString = getLastQuery();
    ds.type = "CD";
    ds.timeout = 600;
    ds.selected = true;
    return ds;
  }

  public boolean isDataList() {
    return false;
  }

  /**
   * Only "DIR" and "TAR" rows can be expanded; a null field layout makes nothing expandable.
   */
  public boolean isExpandable(String msg) {
  ListFields fields = getFields();
  if (fields == null) return false;
   String type = fields.getFieldValue(msg,"Type");
  if (!("DIR".equals(type) || "TAR".equals(type))) return false;
     return true;
  }

  public DataFile getDataFile(int index, ProgressInfo feedback) {
    String dir = getLastQuery();
    String fileName = getFieldValue((String)getElementAt(index),"Filename").trim();
   // For an archive, the row name is the entry name; "x.img.z" entries go to the ADAC extractor.
   if (isTarFile) {
/* Directory is a TAR file and fileName is the entry name to extract */
     if (fileName.endsWith(".img.z")) {
      return getTarAdacFile(dir, fileName);
     } else {
      return getTarDataFile(dir, fileName);
     }
   }

    // Builds a "file:" URL-style path that ends in one separator, for example "D:\" becomes
    // "file:D:\" and "/cd" becomes "file:/cd/".
    if (!dir.startsWith("file:")) dir = "file:"+dir;
    if (!(dir.endsWith("/") || dir.endsWith("\\"))) {
      dir = dir+NCaseUI.getFileSeparator();
    }
    String fullName;
    if (fields == null) {
      fullName = dir+((String)getElementAt(index)).trim();
    }
    else {
      fullName = dir+fileName;
    }

    // With no dot, lastIndexOf gives -1 and the whole lowercased name becomes the extension, so
    // such files go on to the ADAC or DICOM branch.
    String ext = "jpg";
    try {
     ext = fullName.substring(fullName.lastIndexOf(".")+1).toLowerCase();
    } catch (Exception non) {
    }
    if ("jpg".equals(ext) || "gif".equals(ext) || "jpeg".equals(ext)) {
      JPegDataFile jdf =  new JPegDataFile(fullName);
      jdf.setPreserveColors(true);
      return jdf;
    } else {
     // A row whose Type column is "ADAC" comes from the ".img.z" rule in doQuery; other non-image
     // rows are opened as DICOM, and a failure returns null.
     boolean isAdac = getFieldValue((String)getElementAt(index),"Type").equals("ADAC");
     if (isAdac) {
      return getAdacFile(fullName);
     } else {
       try {
         return new DicomFile(fullName);
       } catch (Exception e) {
          e.printStackTrace();
       return null;
       }
     }
    }
  }

  public DataFile[] getDataFiles(int index, ProgressInfo feedback) {
    DataFile df = getDataFile(index, feedback);
    if (df != null) {
      DataFile dfs[] = new DataFile[1];
      dfs[0] = df;
      return dfs;
    } else {
      return null;
    }
  }

   /**
    * Reads the whole file into memory, decompressing it first when the name ends in ".z".
    */
   private DataFile getAdacFile(String filename) {
   if (filename.startsWith("file:")) filename = filename.substring(5);
   try
     {
    InputStream fs = new FileInputStream(filename);
        if (filename.endsWith(".z")) {
	  fs = new GZIPInputStream(fs);
        }
    byte buffer[] = new byte[32768];
    byte fullBuffer[] = null;
    // Each chunk reallocates the array to the old length plus the new bytes; a read error ends the
    // loop and keeps what was read so far.
    while (true) {
    try {
      int go = fs.read(buffer);
       if (go < 0) break;
       if (go == 0) continue;
       if (fullBuffer == null) {
          fullBuffer = new byte[go];
           System.arraycopy(buffer,0,fullBuffer,0,go);
       } else {
	    byte tmp[] = new byte[go+fullBuffer.length];
	    System.arraycopy(fullBuffer,0,tmp,0,fullBuffer.length);
	    System.arraycopy(buffer,0,tmp,fullBuffer.length,go);
	    fullBuffer = tmp;
      }
     } catch (Exception ex) {
	break;
      }
     }
     try {
       fs.close();
     } catch (Exception e) {}
     // An empty file yields null rather than an empty AdacFile.
     if (fullBuffer == null) return null;
     return new AdacFile(filename, fullBuffer);
   } catch (Exception e) {
     NCaseUI.trace("CDQueryModel", "getAdacFile Exception:"+e,2);
    return null;
   } 
 }

  public void dispose() {
   super.dispose();
  }

  /**
   * TarProgressDisplay 
   */


  public void showTarProgressMessage(String message) {
    // Only messages ending in ".dt" become rows, with the suffix dropped: "IM0001.dt" lists as
    // "IM0001" with type "TARENTRY".
    if (message.endsWith(".dt")) addFileElement(null, message.substring(0,message.length()-3), "TARENTRY", "");
  }



}
