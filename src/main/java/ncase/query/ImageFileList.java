package ncase.query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tar.TarArchive;
import ncase.tar.TarProgressDisplay;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.AVIFile;
import ncase.util.AdacFile;
import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomHdr;
import ncase.util.DicomMovieFile;
import ncase.util.Hdr;
import ncase.util.JPegDataFile;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.MPegDataFile;
import ncase.util.NCaseUI;
import ncase.util.PDFFile;
import ncase.util.PictImageFile;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.SecondaryCaptureFile;
import ncase.util.TextFile;
import ncase.util.TrionixFile;

/**
  * Class to list the contents of a directory in the "file:" domain
  */
public class ImageFileList extends DefaultListModel 
        implements TarProgressDisplay {

    /** constructor */
    public ImageFileList(String query) {
        super();
        this.lastQuery = query;
        initFields();
        lc = Calendar.getInstance();
        try {
            // Class.forName here only probes whether the PDF viewer is on the classpath. The class
            // itself is never used, and if it is missing the flag just stays false.
            Class.forName("com.adobe.acrobat.PDFDocument");
            canReadPDF = true;
        } catch (Exception ignored) {
        }
        try {
            Class.forName("de.humatic.dsj.DSFiltergraph");
            canReadMovies = true;
        } catch (Exception ignored) {
        }
        // This only checks the name of the query. doQuery also sets isTarFile when the content
        // identifies the file as tar, and that flag changes how getDataFile and
        // getExpansionInstance build paths.
        if (lastQuery.endsWith(".tar")) {
            isTarFile = true;
        }
    }
    
    /** the local list field setup */
    public void initFields() {
        fields = new ListFields();
        ListField field;
        
        field = new ListField(0,69,0);
        field.setName("Filename");
        fields.addField(field);
        field = new ListField(70,79,1);
        field.setName("Type");
        fields.addField(field);
        field = new ListField(80,89,2);
        field.setName("Size");
        fields.addField(field);
        field = new ListField(90,99,3);
        field.setName("Date");
        fields.addField(field);
        field = new ListField(100,131,4);
        field.setName("Patient Name");
        fields.addField(field);
        // A copy of the starting layout is kept so it survives later changes to the fields.
        originalFields = (ListFields)fields.clone();
    }
    
    public String getQueryProcess() {return "file";}
    
    public int getLevel() {return 4;}
        
    /** Do the query for this file list - blocks until complete!
      * @param elementName is ignored for file Lists
      * @see #getLastQuery
      * @exception QueryException if something is not acceptable
      */
    public void doQuery(String elementName) throws QueryException {
        String  path;
        File    localdir;
        long    stime = System.currentTimeMillis();

        // hard reset if error....
        percentThru = 0;
        path = getLastQuery();
        if (path.startsWith("file:"))
            path = path.substring(5);
            
        // for tar archives!
        if (path.indexOf("!") > 0) {
            tarPath  = path.substring(path.indexOf("!")+1);
            path     = path.substring(0,path.indexOf("!"));
        }

        try {
            setUpdating(true);
            removeAllElements();

            // see if dir or file
            localdir = new File(path);
            // Anything that is not a directory must turn out to be a tar archive, or the query
            // fails. In both cases the updating flag is cleared before returning, so the list is
            // not left stuck in updating mode.
            if (!localdir.isDirectory()) {
                // is it a TAR file?
                if (isTarArchive(localdir)) {
                    isTarFile = true;
                    decodeTarContents(localdir);
                    // The tar listing is filled in synchronously through showTarProgressMessage
                    // callbacks, so it is complete once decodeTarContents returns. In this path
                    // lastQueryTook is not updated.
                    percentThru = 100;
                    setUpdating(false);
                    return;
                }

                setUpdating(false);
                lastQueryTook = (System.currentTimeMillis() - stime)/1000.0;
                throw new FileNotFoundException
                        ("No such Directory "+path);
            }

            // File.list can return null for an unreadable directory. That case is reported as an
            // IOException, so the handlers below clear the updating flag.
            String  list[] = localdir.list();
            if (list == null) throw new IOException("Cannot read Directory "+path);
            for (int idx = 0; idx<list.length; idx++) {
                // percentThru is set before each entry is handled, so it runs from 0 up to just
                // under 100 and is only set to 100 after the loop; for example, with 8 entries the
                // values are 0, 12, 25, 37, 50, 62, 75 and 87.
                percentThru = (idx*100/list.length);
                // A DicomDir entry is skipped by exact name, ignoring case, before any file
                // access, so it never appears as a row. Names that only start with DICOMDIR still
                // get through and are listed further down.
                if ("DicomDir".equalsIgnoreCase(list[idx])) continue;
                try {
                    File f = new File(path+NCaseUI.getFileSeparator()+
                                            list[idx]);
                    if (f.isDirectory()) {
                        addDirElement(f, list[idx]);
                        
                    } else {
                        // must be >= 16 bytes or ignored
                        if (f.length() < 16L) continue;
                        
                        // try to ID and add the file - don't worry if fails!
                        int idot = list[idx].lastIndexOf(".");
                        // With no dot, idot is -1 and the whole name becomes the extension, so a
                        // file called "jpg" is treated like a JPG file. The idot>=0 check in the
                        // DICOM filter below is what tells the two cases apart.
                        String extension = list[idx].substring(idot+1)
                                .toUpperCase(NCaseUI.getSystemLocale());
                        if ("JPG".equals(extension) ||
                                "GIF".equals(extension) ||
                                "NM".equals(extension) ||
                                "PET".equals(extension) ||
                                "AVI".equals(extension) ||
                                "JPEG".equals(extension)) {
                            File ff = f;
                            addFileElement(ff,list[idx],extension,"");
                        } else if (isTarArchive(f)) {
                            File ff = f;
                            addFileElement(ff,list[idx],"TAR","");
                        } else if ("PDF".equals(extension) &&
                                canReadPDF) {
                            // we hope to read the contents later!
                            File ff = f;
                            addFileElement(ff,list[idx],extension,"");
                        } else if (("MPG".equals(extension) ||
                                "M2V".equals(extension) ||
                                "MP4".equals(extension)) &&
                                canReadMovies) {
                            // we hope to read the contents later!
                            File ff = f;
                            addFileElement(ff,list[idx],extension,"");
                        } else if ("IMG".equals(extension)) {
                            try {
                                AdacFile af = new AdacFile(path+
                                        NCaseUI.getFileSeparator()+
                                        list[idx]);
                                File ff = f;
                                addFileElement(ff,list[idx],"ADAC",
                                        af.getString("[0x0010][0x0010]"));
                                af.dispose();
                            } catch (Exception exx) {
                                File ff = f;
                                addFileElement(ff,list[idx],"ADAC","UNREADABLE");
                            }
                        } else if (("PCT".equals(extension) ||
                                "PIC".equals(extension) ||
                                "PICT".equals(extension) ||
                                hasNumericExtension(list[idx])) &&
                                PictImageFile.isPictFile(path+
                                        NCaseUI.getFileSeparator()+list[idx])) {
                            File ff = f;
                            addFileElement(ff,list[idx],"PICT","");
                        } else if ("D".equals(extension)) {
                            // we just assume its a trionix one!
                            File ff = f;
                            addFileElement(ff,list[idx],"TRIONIX","");
                        } else if (idot>=0 && !DicomDict.isUID(list[idx]) &&
                                !"DCM".equals(extension) &&
                                !"DIC".equals(extension) &&
                                !"ACR".equals(extension) &&
                                !"OVD".equals(extension) &&
                                !"DAT".equals(extension) &&
                                !"IMA".equals(extension) &&
                                !list[idx].endsWith(".dcm.gz") && 
                                !isKnownDicomName(list[idx])) {
                            ;   // assuming that this won't work as DICOM
                        } else try {
                            if (list[idx].startsWith("DICOMDIR")) {
                                // the data won't parse, don't bother
                                File ff = f;
                                addFileElement(ff,list[idx],"DICOM",
                                    "Dicom Directory");
                            } else {
                                DicomHdr dhdr = new 
                                        DicomHdr(path+NCaseUI.getFileSeparator()+
                                                list[idx],4*4,charset);
                                if (dhdr.containsUsefulInfo()) {
                                    File ff = f;
                                    addFileElement(ff,list[idx],"DICOM",
                                            dhdr.getString("[0x0010][0x0010]"));
                                } else {
                                    File ff = f;
                                    addFileElement(ff,list[idx],"DICOM",
                                            "UNREADABLE");
                                }
                            }
                        } catch (Exception exx) {
                            // not DICOM - only reported for .dcm names
                            if ("DCM".equals(extension))
                                NCaseUI.trace("ImageFileList",
                                    "File:"+list[idx]+" is not DCM:"+exx,
                                    3);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

        } catch (SecurityException se) {
            setUpdating(false);
            lastQueryTook = (System.currentTimeMillis() - stime)/1000.0;
            throw new QueryException("ImageFileList.doQuery():",se);
        } catch (IOException ioe) {
            setUpdating(false);
            lastQueryTook = (System.currentTimeMillis() - stime)/1000.0;
            throw new QueryException("ImageFileList.doQuery():",ioe);
        }
        percentThru = 100;
        lastQueryTook = (System.currentTimeMillis() - stime)/1000.0;
        setUpdating(false);
    }
    
        // list the archive entries through the progress callback
    private void decodeTarContents(File tarFile) {
        try {
            FileInputStream fis = new FileInputStream(tarFile);
            TarArchive tar      = new TarArchive(fis);
            tar.setTarProgressDisplay(this);
            tar.listContents();
            try {
                tar.closeArchive();
            } catch (Exception ignored) {}
        } catch (Exception ex) {
        }
    }

        // get a data file entry from a tar archive
    private DataFile getTarDataFile(String path, String name) {
        DataFile     f      = null;
        
        // normalize!
        if (path.startsWith("file:")) path = path.substring(5);

        try {
            FileInputStream fis = new FileInputStream(path);
            TarArchive tar      = new TarArchive(fis);
            f                   = tar.getDataFile(name);
            try {
                tar.closeArchive();
            } catch (Exception ignored) {}
        } catch (Exception ex) {
            NCaseUI.trace("ImageFileList","getTarDataFile Exception:"+ex,
                2);
        }
        return f; 
    }


        // get a (compressed) ADAC file from a tar archive
    private DataFile getTarAdacFile(String path, String name) {
        DataFile     f      = null;
        
        // normalize!
        if (path.startsWith("file:")) path = path.substring(5);

        try {
            FileInputStream fis = new FileInputStream(path);
            TarArchive tar      = new TarArchive(fis);
            f                   = tar.getAdacDataFile(name);
            try {
                tar.closeArchive();
            } catch (Exception ignored) {}
        } catch (Exception ex) {
            NCaseUI.trace("ImageFileList","getTarAdacFile Exception:"+ex,
                2);
        }
        return f; 
    }

        // is this file a tar archive?
    private boolean isTarArchive(File f) {
        FileInputStream fis = null;
        String name         = f.getName();
        // Only names starting with "bu" or ending in .tar/.TAR are opened at all, which keeps this
        // cheap in large directories. An archive is accepted once a first entry can be read.
        if (!name.startsWith("bu") && 
                !name.endsWith(".tar") && 
                !name.endsWith(".TAR")) return false;
        try {
            fis = new FileInputStream(f);

            TarArchive tar = new TarArchive(fis);
            tar.getNextEntry();
            try {
                tar.closeArchive();
            } catch (Exception ignored) {}
            return true;
        } catch (Exception ignored) {
            // If the FileInputStream constructor throws, fis is still null. That
            // NullPointerException is caught by the inner catch, so false is still returned.
            try {fis.close();} catch (Exception ex) {}
            return false;
        }
    }


        // add a directory row
    private void addDirElement(File f, String DirName) {

        lc.setTime(new Date(f.lastModified()));

        addFixedElement(ListFields.padField(DirName,70)+
            ListFields.padField("DIR",10)+
            ListFields.padField("",10)+
            ListFields.padField(NCaseUI.getNormalizedDate(lc.getTime()),
                    10));
    }
    
        /** if f is null, size and date are left empty */
    private void addFileElement(File f, String name, String type, String dicomPtName) 
    {
        String element;
        // Tar entries have no File object, so the size and date columns are padded from null. They
        // still take up their 10 characters each so the patient column stays aligned.
        if (f == null) {        // tar index case
            element = ListFields.padField(name,70)+
                ListFields.padField(type,10)+
                ListFields.padField(null,10)+
                ListFields.padField(null,10)+
                ListFields.padField(dicomPtName,32);
        } else {
            lc.setTime(new Date(f.lastModified()));
            element = ListFields.padField(name,70)+
                ListFields.padField(type,10)+
                ListFields.padField(""+f.length(),10)+
                ListFields.padField(NCaseUI.getNormalizedDate(lc.getTime()),
                        10)+
                ListFields.padField(dicomPtName,32);
        }
        addFixedElement(element);
    }
    
    private boolean isKnownDicomName(String name) {
        // .hd and .dt names are rejected before the prefix checks, so a name like "IM1.hd" is not
        // taken as DICOM.
        if (name.endsWith(".hd") || name.endsWith(".dt")) {
            // these are not recognised as DICOM by name
            return false; 
        }
        String upper = name.toUpperCase(NCaseUI.getSystemLocale());
        if (upper.startsWith("DIC")) return true;
        if (upper.startsWith("IM")) return true;
        if (upper.startsWith("CT")) return true;
        if (upper.startsWith("PET")) return true;
        if (upper.startsWith("MR")) return true;
        // The comma must come after the first character; a name that starts with a comma does not
        // match.
        if (name.indexOf(",") > 0) return true;
        return hasNumericExtension(name);
    }
    
    private boolean hasNumericExtension(String name) {
        int idot = name.lastIndexOf(".");
        // idot>0 means a name made only of a dot and digits, such as ".123", does not count. For
        // example, "scan.001" parses as 1 and counts as numeric, while "scan.1a" does not.
        if (idot>0) {
            try {
                Integer.parseInt(name.substring(idot+1));
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }
    
    // ======================== Abstract Class Implementations ==============
    
    /** deletion is not supported for file lists
     * @param indices indices to delete
     */
    public void deleteMessages(int[] indices) throws QueryException {
        throw new QueryException("Delete not supported",null);
    }
    
    /** delete message at a given location
     * @param index the index to delete
     */
    public void deleteMessage(int index) throws QueryException {
        int  indices[] = new int[1];
        indices[0] = index;
        deleteMessages(indices);
    }

    /** expand from given tree node
     * @param node the tree node that holds this query list model
     * @param index the index in the node model that was clicked
     */
    public void expand(DefaultMutableTreeNode node, int index) {
        if (!(node instanceof PatientTreeNode)) {
            NCaseUI.trace("ImageFileList","expand: Not a PatientTreeNode = "+node,
                2);
            return;
        }
        PatientTreeNode    nody  = (PatientTreeNode)node;
        ImageFileList list = 
            (ImageFileList)getExpansionInstance(nody.toString());
        expanding(list,nody,index);
    }

    /** get an unlinked expansion instance - just configure and start query 
     * @param elementName	the parent element that this child exists in
     * @return QueryListModel the new expansion instance
     */
    public QueryListModel getExpansionInstance(String elementName) {
        // find this element in the *current* field list
        String filename = getFields().getFieldValue
                (elementName, "Filename");
        if (filename == null) {
            NCaseUI.trace("ImageFileList","getExpansionInstance for <"+
				elementName+"> has no Filename defined",
                3);
            return null;
        }

        String query = getLastQuery();
        ImageFileList new_list;
        // Inside a tar, child paths use "!" and "/" instead of the platform separator. The first
        // level adds "!name", and deeper levels append to the path already inside the archive,
        // adding a "/" only when the name does not already start with one.
        if (isTarFile || query.indexOf("!")>0) {
            if (query.indexOf("!")<0) {
                new_list = new ImageFileList(query+"!"+filename);
            } else {
                // expand recursive for sub dirs in tar files
                if (filename.startsWith("/")) {
                    new_list = new ImageFileList(query+filename);
                } else {
                    new_list = new ImageFileList(query+"/"+filename);
                }
            }
        } else {
            new_list = new ImageFileList(query+NCaseUI.getFileSeparator()+
                    filename);
        }
		
		// keep the name the same
		new_list.setName(getName());
		
        // ensure inherits the same character set
        new_list.setDefaultCharset(charset);
        
        return new_list;
    }

    /** tells if this is a list of DataFiles - if not, summary data */
    public boolean isDataList() {
        return false;
    }
    
    /** tells if this element is expandable (directories and tar archives)
     * @param elementName is the element in this ListModel
     */
    public boolean isExpandable(String elementName) {
        ListFields fs = getFields();
        if (fs == null) return false;
        String type = fs.getFieldValue(elementName,"Type");
        if (!"DIR".equals(type) && !"TAR".equals(type)) {
            return false;
        }
        return true;
    }
    
    /** get the dataFile at given index within this model 
     * @param index the row in the model to examine
     * @param pi some visual aspect of getting the data
     * @return a new DataFile-like implementation object
     */
    public DataFile getDataFile(int index, ProgressInfo pi) {
        String s     = getLastQuery();
        String fname = getFieldValue
                ((String)getElementAt(index),"Filename").trim();

        // special - raw tar archive handled directly
        if (isTarFile) {
            int i = s.indexOf("!");
            if (i>0) {
                // The entry path inside the archive, taken from the query, goes in front of the
                // row's filename, so "a.tar!dir/" with row "x.dcm" opens the entry "dir/x.dcm".
                fname = s.substring(i+1) + fname;
                s     = s.substring(0,i);
            }
            // Only entries ending in the exact lower-case ".img.z" are read as compressed ADAC
            // files. All other tar entries are read as general data files.
            if (fname.endsWith(".img.z")) {
                return getTarAdacFile(s, fname);
            }
            return getTarDataFile(s, fname);
        }

        // ensure a file: URL ending with a slash
        if (!s.startsWith("file:")) s = "file:"+s;
        // The trailing slash is added here, so getFile always gets a file: URL that ends in a
        // filename.
        if (!s.endsWith("/")) s = s+"/";
        if (fields == null) {
            // if no fields, the whole row is taken as the filename
            s = s + ((String)getElementAt(index)).trim();
        } else {
            s  = s + getFieldValue
                ((String)getElementAt(index),"Filename").trim();
        }
        return getFile(s);
    }

        // build a DataFile for a file URL, including tar entries
    private DataFile getFile(String fname) {
        // are we in a tar dir?
        if (fname.indexOf("!")>0) {
            int i = fname.indexOf("!");
            String name = fname.substring(i+1);
            String file = fname.substring(0,i);
            // return tarred file
            if (name.endsWith(".img.z")) {
                return getTarAdacFile(file, name);
            } else {
                return getTarDataFile(file, name);
            }
        }

        String extension;
        try {
            extension = fname.substring
                    (fname.lastIndexOf(".")+1)
                    .toLowerCase(NCaseUI.getSystemLocale());
        } catch (Exception ex) {
            extension = "";
        }
        if ("jpg".equals(extension) || "gif".equals(extension) ||
                "jpeg".equals(extension)) {
            try {
                JPegDataFile    jpdf = 
                        new JPegDataFile(fname);
                SecondaryCaptureFile scf =
                        new SecondaryCaptureFile(jpdf);
                scf.setPreserveColors(true);
                return scf;
            } catch (Exception exjpdf) {
                TextFile    message = new TextFile();
                message.setText("ImageFileList: getDataFile["+
                        fname+"]=>"+exjpdf);
                NCaseUI.trace("ImageFileList","getDataFile["+fname+
                        "]=>SecondaryCaptureFile:"+exjpdf,
                        2);
                return message;
            }
        } else if ("avi".equals(extension)) { 
            return new AVIFile(fname);
        } else if ("pdf".equals(extension)) { 
            return new PDFFile(fname);
        } else if ("d".equals(extension)) {
            // assume Trionix
            try {
                return new TrionixFile(fname);
            } catch (Exception exxx) {
                TextFile    message = new TextFile();
                message.setText("ImageFileList: getDataFile["+
                        fname+"]=>TrionixFile:"+exxx);
                NCaseUI.trace("ImageFileList","getDataFile["+fname+
                        "]=>TrionixFile:"+exxx,
                        2);
                return message;
            }
        } else if (("pct".equals(extension) || "pic".equals(extension) || 
                "pict".equals(extension) || hasNumericExtension(fname)) &&
                PictImageFile.isPictFile(fname)) {
            Hdr patientInfo = null;
            try {
                patientInfo = getPictFileContext(fname);
                return new PictImageFile(fname, patientInfo);
            } catch (Exception exxx) {
                TextFile    message = new TextFile();
                message.setText("ImageFileList: getDataFile["+
                        fname+"]=>"+exxx);
                NCaseUI.trace("ImageFileList","getDataFile["+fname+
                        "]=>PictImageFile:"+exxx,
                        2);
                return message;
            }
        } else if ("mpg".equals(extension) || "m2v".equals(extension) ||
                   "mp4".equals(extension)) {
            return new DicomMovieFile(new MPegDataFile(fname));
        } else if ("img".equals(extension)) {
            try {
                return new AdacFile(fname);
            } catch (Exception exad) {
                // return a text placeholder
                TextFile    message = new TextFile();
                message.setText("ImageFileList: getDataFile["+
                        fname+"]=>"+exad);
                NCaseUI.trace("ImageFileList","getDataFile["+fname+
                        "]=>AdacFile:"+exad,
                        2);
                return message;
            }
        } else {
            DataFile f;
            try {
                boolean noPixels    = false;
                f = new DicomFile(fname, noPixels,
                        NCaseUI.getBoolean("debug.dcmfiles"), charset);
                // A positive result from checkAutoReduce is used as the preferred display width.
                // Zero or a negative result leaves the width as it was.
                int ar = DicomListModel.checkAutoReduce(f);
                if (ar > 0) {
                    f.setPreferredWidth(ar);
                }
                String ptName = f.getString("[0x0010][0x0010]");
                // When the patient name is missing or blank, the filename is put in its place so
                // the file still has a title.
                if (ptName == null || ptName.trim().length() < 1) {
                    // plant current filename so that DICOM file gets title
                    String name = new File(fname).getName();
                    f.put("[0x0010][0x0010]",name);
                    f.put("name",name);
                }
                String instanceUid = f.getString("[0x0008][0x0018]");
                // A missing instance UID is generated and stored on the file, so later steps that
                // need one always find a value.
                if (instanceUid == null || instanceUid.trim().length() < 1) {
                    instanceUid = DicomDict.uniqueInstanceID(f);
                    NCaseUI.trace("ImageFileList","DicomFile "+fname+" has no Instance UID! Generated:"+instanceUid, 3);
                    f.put("[0x0008][0x0018]",instanceUid);
                }
            } catch (Exception exxx) {
                TextFile    message = new TextFile();
                message.setText("ImageFileList: getDataFile["+
                        fname+"]=>"+exxx);
                NCaseUI.trace("ImageFileList","getDataFile["+fname+
                        "]:"+exxx,
                        2);
                return message;
            }
            return f;
        }
    }
    
        // derive some imprecise patient info from filename and nearby files
    private Hdr getPictFileContext(String fname) {
        Hdr     context = null;
        try {
            // get parent dirname
            if (fname.startsWith("file:/")) fname = fname.substring(5);
            File dir = new File(fname).getParentFile();
            String dirName = dir.getName();
            int idot = dirName.lastIndexOf(".");
            // The parent directory name must have a dot at position 5 or later, with a yyMMdd date
            // after it. For example, "Doe_J-123.990101" gives the id "123", the name "Doe^J" and a
            // date from "990101".
            if (idot < 5) return context;

            // extract date and check it!
            String date = dirName.substring(idot+1);
            date = NCaseUI.getNormalizedDate(date, "yyMMdd");
            if (!NCaseUI.isNormalizedDate(date)) return context;
            dirName = dirName.substring(0,idot);

            // id after the last '-', name before it
            String id = null;
            String name = null;
            int iname = dirName.lastIndexOf("-");
            // The last "-" must be at position 3 or later, so the part before it has at least
            // three characters.
            if (iname < 3) return context;
            id = dirName.substring(iname+1);
            name = dirName.substring(0,iname).replace('_','^');
            if (id.trim().length() < 1 || name.trim().length() < 1) return context;
            context = new Hdr();
            context.put("[0x0010][0x0020]",id);
            context.put("[0x0010][0x0010]",name);
            context.put("[0x0008][0x0020]",date);
            
            // See if we can find a reference dicom file in the same dir
            DicomFile dicom = findDicomFileIn(dir);
            if (dicom != null) {
                // Only non-blank values from the reference DICOM file replace the values taken
                // from the directory name, so blank tags never overwrite the name, id or date
                // parsed above.
                String[] groups2004 = {
                    // patient group
                    "[0x0010][0x0010]",     // name
                    "[0x0010][0x1001]",     // alt name
                    "[0x0010][0x0020]",     // id
                    "[0x0010][0x1000]",     // other id
                    "[0x0010][0x0030]",     // birth date
                    "[0x0010][0x0040]",     // sex
                    "[0x0010][0x1040]",     // address
                    "[0x0008][0x0050]",     // study accession #
                    "[0x0020][0x000d]",     // study UID
                    "[0x0020][0x0010]",     // study ID
                    "[0x0008][0x1030]",     // study description
                    "[0x0008][0x0020]",     // study date
                    "[0x0008][0x0030]"};    // study time
                String value;
                for (int i=0; i<groups2004.length; i++) {
                    value = dicom.getString(groups2004[i]);
                    if (value != null && value.trim().length()>0) {
                        context.put(groups2004[i], value);
                    }
                }
                
                // create study UID if one needed
                if (!DicomDict.isUID(context.getString("[0x0020][0x000d]"))) {
                    String legacyStudyUID = dicom.generateUIDForLegacyData(null);
                    context.put("[0x0020][0x000d]",legacyStudyUID);
                }
                
                // series and content date/time from this PICT file
                long mtime = new File(fname).lastModified();
                String fmtime = NCaseUI.getNormalizedTime(new Date(mtime));
                context.put("[0x0008][0x0021]",date);               // series
                context.put("[0x0008][0x0031]",fmtime);             // series
                context.put("[0x0008][0x0023]",date);               // content
                context.put("[0x0008][0x0033]",fmtime);             // content
                context.put("[0x0008][0x0060]","SC");               // modality
            }
        } catch (Exception ignored) {
        }
        return context;
    }
    
    private DicomFile findDicomFileIn(File dir) {
        DicomFile result = null;
        try {
            // NOTE:    no lock-up protection if directory has tons of non-DICOM
            //          files (plus 1 DICOM somewhere!)
            String flist[] = dir.list();
            // The scan stops at the first file whose header contains useful info. Subdirectories
            // are skipped and not searched.
            for (int i=0; i<flist.length; i++) {
                 File f = new File(dir, flist[i]);
                 if (!f.isDirectory()) {
                    try {
                        String s = new File(dir, flist[i]).getPath();
                        DicomHdr dh = new DicomHdr(s);
                        if (dh.containsUsefulInfo()) {
                            return new DicomFile(s);
                        }
                    } catch (Exception err) {   // not DICOM wanted file
                    }
                }
            }
        } catch (Exception unable) {
            return null;
        }
        return result;
    }

    /** get all the data files at the given row
     * @param index the row in the model to examine
     * @param pi some visual aspect of getting the data - can be null
     * @return an array of DataFile-like implementation objects
     * @return null if none at this index
     */
    public DataFile[] getDataFiles(int index, ProgressInfo pi)
    {
        DataFile f[] = null;
        DataFile msg = getDataFile(index, pi);
        if (msg != null) {
            f = new DataFile[1];
            f[0] = msg;
        }
        return f;
    }

    /** get all datafiles for a given fixed Element name
     * @param elementName the name of the element in the ListField, or a file path or URL
     * @return an array of DataFile-like implementation objects - logically max of 1
     */
    public DataFile[] getDataFiles(String elementName)
    {
        DataFile f[] = new DataFile[1];
        int index = indexOf(elementName);
        f[0] = (index >= 0) ? getDataFile(index, null) : getFile(elementName);
        return f;
    }
    
    /** get all datafiles for a given fixed Element name
     * @param elementName the name of the element in the ListField, or a file path or URL
     * @return an array of DataFile-like implementation objects - logically max of 1
     */
    public DataFile[] getDataFiles(String elementName, ProgressInfo pi)
    {
        DataFile f[] = new DataFile[1];
        int index = indexOf(elementName);
        f[0] = (index >= 0) ? getDataFile(index, pi) : getFile(elementName);
        return f;
    }
    
    /** get rid of all memory structures */
    public void dispose() {
        super.dispose();
    }
    
    /** all files as DataFiles
     * @return Vector full of dataFiles (NOTE: not expanded, that might mean large!)
     */
    public Vector getAllFiles() {
        int     s = size();
        Vector  v = new Vector();
        for (int i=0; i<s; i++) {
            Object obj = getElementAt(i);
            // Directories and tar rows are skipped, so this never descends into them.
            if (isExpandable((String)obj)) continue;
            DataFile af[] = getDataFiles(i,null);
            if (af != null) {
                for (int x=0; x<af.length; x++)
                    v.addElement(af[x]);
            }
        }
        return v;
    }
    
    /** get the URLs for the given row - recurses directories!
     * @param index the row in the model to examine
     * @return a list of URLs for the row
     */
    public String[] getDataURLs(int index) {
        String urls[] = null;
        String element = (String)getElementAt(index);
        if (isExpandable(element)) {
          // if need expansion just do the expansion
          ImageFileList flm = 
            (ImageFileList)getExpansionInstance(element);
          flm.initFields();
          try {
            // Here the query is run synchronously to collect URLs from the whole subtree. Any
            // failure returns null for the entire row.
            flm.doQuery();
          } catch (Exception qx) {
            NCaseUI.trace("ImageFileList","getDataURLs["+index+"]:"+qx,
                2);
            return null;
          }
          
          // must iterate and accumulate subordinates
          for (int i=0; i<flm.size(); i++) {
              String[] list = flm.getDataURLs(i);
              if (list != null && list.length > 0) {
                  // The first non-empty child array is used as it is, and each later one makes a
                  // new merged array, so the order follows the order of the listing.
                  if (urls == null) {
                      urls = list;
                      continue;
                  }
                  String[] list2 = 
                      new String[urls.length + list.length];
                  System.arraycopy(urls,0,list2,0,urls.length);
                  System.arraycopy(list,0,list2,urls.length,list.length);
                  urls = list2;
              }
          }
        } else {
            urls    = new String[1];
            String s     = getLastQuery();
            if (!s.startsWith("file:")) s = "file:"+s;
            String fname = getFieldValue
                ((String)getElementAt(index),"Filename").trim();
            // A leading "/" already separates the name, so no separator is added in that case.
            if (fname.startsWith("/")) {
                urls[0] = s+fname;
            } else {
                urls[0] = s+NCaseUI.getFileSeparator()+fname;
            }
        }
        return urls; 
    }

    // ================= TAR Progress Callback ==========================
    
        // tar files progress display
    public void showTarProgressMessage(String message) {
        // relocate to current directory listing
        if (tarPath != null) {
            // ignore others, and ignore the Dir of interest!
            if (!message.startsWith(tarPath) || message.equals(tarPath) ||
                    (!tarPath.endsWith("/") && message.charAt(tarPath.length()) != '/')) 
              return;
        }
        
        // ignore directories (else it gets crazy)
        if (message.endsWith("/")) return;
        
        String name = message;
        if (tarPath != null) {
            name = message.substring(tarPath.length());
        }
        // see next file name
        int start = 0;
        // A leading "/" or "./" is stepped over, so the next "/" search finds the first real
        // subdirectory.
        if (name.startsWith("/") || name.startsWith("./")) {
            start = name.indexOf("/")+1;
        }
        // An entry inside a subdirectory is shown as that directory. This can add the same DIR row
        // once for each file inside it.
        if (name.indexOf("/",start) > 0) {
            addFileElement(null, 
                name.substring(0,name.indexOf("/",start)), "DIR", "");
            
        } else if (name.endsWith(".dt")) {
            // The ".dt" suffix is removed for display, so such rows show only the base name.
            addFileElement(null,
                name.substring(0,name.length()-3), "TARENTRY", "");
        } else if (name.endsWith(".dcm") || name.endsWith(".dcm.gz")) {
            addFileElement(null,name, "DCM", "");
        } else if (name.endsWith(".img") || name.endsWith(".img.gz")) {
            addFileElement(null,name, "ADAC", "");
        } else if (name.lastIndexOf(".")>0) {
            addFileElement(null,name, 
                name.substring(name.lastIndexOf(".")+1)
                    .toUpperCase(NCaseUI.getSystemLocale()), "");
        } else {
            // its just the name, cant discern filetype (assume dicom)
            addFileElement(null,name, "DCM", "");
        }
    }
    
    private Calendar    lc;
    private boolean     canReadPDF = false;
    private boolean     canReadMovies = false;
    private boolean     isTarFile = false;
    private String      tarPath = null;

}
