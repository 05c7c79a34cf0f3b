package ncase.query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.dicom.DicomServiceManager;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;

/**
* This class holds a list of Dicom patients as search results
* from a DICOM query of a Dicom Server.
*
*/
public class DicomPatientList extends DicomListModel
{
    /**
     * Column titles for the patient list, matched by position to the ranges in defaultFields.
     */
    static public String[] defaultFieldNames = {
	"Patient ID", "Patient Name",
	"DOB", "Sex", "Other Patient IDs",
	"Address", "Postcode", "Phone",
	"Other Patient Names", "Insert Date",
	"Insert Time"
	};

      /**
       * Inclusive character ranges of each column in a fixed-width result row, e.g. "0,31" is the
       * 32-character patient id, which matches the padding widths used by localDicomQuery.
       */
      static public String[] defaultFields = {
	"0,31",	"32,61", "62,71", "72,81",
	"82,105", "106,205", "206,221", "222,285",
	"286,317", "318,328", "329,338"
	};

    /** create a DICOM patient list with the given query string. */
    public DicomPatientList(String query) {
	// Patient lists start with no search parameters; the query string alone selects the source.
	super(query, null);
	}

    public String getQueryProcess() {
	return "dicom_list_patients";
	}

   /** @return whether this is a patients,series,study or image list */
    public int getLevel() { return(1); }

    /** @see QueryListModel */
    public void editEntry(String p, Hdr h, String s, boolean removep)
	throws QueryException {
	// Any failure, checked or not, is rethrown as a QueryException so callers handle one exception
	// type.
	try {
	    editSelection(p,h,s,removep);
	} catch (Exception ee) {
            throw new QueryException("DicomPatientList editEntry failed:"+ee);
	    }
	}
    
    /** @return true */
    public boolean isStudyList() { return(true); }

     /**
      * The optional columns are hidden or shown to match whether doQuery asks for those tags, so
      * their visibility follows the same service options.
      */
     public void initFields() {
	initFields(defaultFields, defaultFieldNames);
	fields.setFieldVisible(fields.getFieldIndex("Other Patient IDs"),
				getServiceOptionBoolean("Query.otherids",true));
	fields.setFieldVisible(fields.getFieldIndex("Insert Date"),
				getServiceOptionBoolean("Query.insertdate",false));
	// Insert time shares the insert date option because doQuery only requests insert time
	// alongside insert date.
	fields.setFieldVisible(fields.getFieldIndex("Insert Time"),
				getServiceOptionBoolean("Query.insertdate",false));
	}

    /** queries for the study category level, then calls
      * expanding on completion. */
    public void expand(DefaultMutableTreeNode dmtn, int parentRow) {
	  // Only patient nodes can be expanded into studies; any other node is ignored.
	  if(!(dmtn instanceof PatientTreeNode)) {
	      return;
	  }
	  PatientTreeNode ptn = (PatientTreeNode)dmtn;
	  DicomListModel studyList =
	       (DicomListModel) getExpansionInstance(ptn.toString());
	  expanding(studyList, ptn, parentRow);
	  }

    /**
     * Builds a study list restricted to the patient in the row given by expandKey, carrying over
     * this list's parameters, proxy, login, services and name.
     */
    public QueryListModel getExpansionInstance(String expandKey) {
	 Hashtable h = getParamsCopy();
	 String patId = getFields().getFieldValue(expandKey, "patient id").trim();
	 h.put("[0x0010][0x0020]", patId);
	 String patName = getFields().getFieldValue(expandKey, "patient name").trim();
	 //     Can only specify a patient name if not an exact patient id match
	 // Here we assume if it contains a * it is an wild card match
	 if(patId.length()>0 && patId.indexOf("*")<0) patName = null;
	 if(patName!=null) h.put("[0x0010][0x0010]", patName);
	 DicomStudyList studyList =
	       new DicomStudyList(getLastQuery(), h, true);
         studyList.setProxy(getProxy());
	 studyList.setLogin(login); /* associate login name to list */
	 studyList.setServices(services);
	 studyList.setName(getName());  /* remember association */
	 return(studyList);
	 }

    /** @return data files of the study list for the given directory. */
    public DataFile[] getDataFiles(String fileDir) throws IOException {
	    return(getDataFiles(fileDir, null));
	    }

    /** @return data files of the study list for the given directory.
      @param p update progress info */
    public  DataFile[] getDataFiles(String fileDir, ProgressInfo p)
                                                 throws IOException {
	    // Gets the data files for the whole query at study level; the temporary study list is
	    // disposed once its files are read.
	    DicomStudyList studyList =
	       new DicomStudyList(getLastQuery(), getParamsCopy(), true);
          studyList.setProxy(getProxy());
	    studyList.setLogin(login); /* associate login name to list */
	    studyList.setServices(services);
	    studyList.setName(getName());
	   DataFile[] d = studyList.getDataFiles(fileDir, p);
	   studyList.dispose();
	   return(d);
	    }

    /** return data files for the element at the given index.
      * @param index index within list
      * @param p progress info */
    public  DataFile[] getDataFiles(int index, ProgressInfo p) {
     	// Runs a study query for one patient, then concatenates the data files of each study in
     	// order.
     	String key = (String) getElementAt(index);
	DicomStudyList studyList =
	       (DicomStudyList) getExpansionInstance(key);
	try {
	   studyList.doQuery();
	   } catch(Exception ee) {
	   NCaseUI.trace("DicomPatientList",
	       "getDataFiles - query failed:"+ee , 2);
	   // A failed study query yields null instead of an exception.
	   return(null);
	   }
	// at this stage we have the list of studies, so now
	// collect the data files for each study.
	DataFile[] s0 = null;
	for(int si=0; si<studyList.size(); si++) {
	    DataFile[] slist = studyList.getDataFiles(si, p);
	    // The result stays null when the patient has no studies, and a study that returns null is
	    // skipped.
	    if(s0==null) {
		s0 = slist;
	  	}
            else if(slist!=null) {
	    	// Each step copies everything gathered so far, e.g. 3 files plus 2 files gives a new
	    	// array of 5.
	    	DataFile[] s = new  DataFile[s0.length+slist.length];
	    	System.arraycopy(s0,0,s,0,s0.length);
	    	System.arraycopy(slist,0, s, s0.length, slist.length);
	    	s0 = s;
		}
	    }
	return(s0);
	}
    /** called when a new PatientTreeNode is created. */
     public  void nodeCreated(DefaultMutableTreeNode dmtn) {
	if(!(dmtn instanceof PatientTreeNode)) {
	      return;
	  }
	}

   /**
    * These are the DICOM tags offered as query parameters for this list.
    */
   public String[]  getParameterNames(boolean compactMode) {
	return(new String[] {
		"[0x0008][0x2111]",
		"[0x0010][0x0020]",
		"[0x0010][0x0010]", 
		"[0x0020][0x000d]"
		 });
	}

    /** see QueryListModel. A null queryString searches local storage
      * and a file URL searches the given local archive. */
    public void doQuery(String queryString)
        throws QueryException {
        // t0 is used to set lastQueryTook, in seconds, on every exit path.
        long t0 = System.currentTimeMillis();
	percentThru = 0;
	setUpdating(true); /* say querying */
	// Earlier results are cleared before the query string is stored and any source is searched.
	removeAllElements();
	setQuery(queryString);

	//  The search fields are:
	//	 patient id           [0x0010][0x0020]
	//	 patient DOB          [0x0010][0x0030]
	//	 patient sex          [0x0010][0x0040]
	//	 patient name         [0x0010][0x0010]
	//	 study date           [0x0008][0x0020]
	//
	//  Non-standard (extra ) search fields include:
	//	 other patient id     [0x0010][0x1000]
	//	 other patient name   [0x0010][0x1001]
	//	 street address       [0x0010][0x1040]
	//	 Stored File Date      [0x0008][0x0012] 
	//	 Phone                 [0x0010][0x2154]

	Hashtable searchTags = new Hashtable();
	String patSex = getParameter("[0x0010][0x0040]");
	// Missing values, the literal text "null" and blank values all become an empty tag, which is
	// sent as a match-anything key.
	if(patSex==null || patSex.equals("null") || patSex.trim().length()==0)
	    patSex = "";
	searchTags.put("[0x0010][0x0040]", patSex);

	String patBirthDate = getParameter("[0x0010][0x0030]");
	if(patBirthDate==null || patBirthDate.equals("null") || patBirthDate.equals("-") || patBirthDate.trim().length()==0)
	    patBirthDate = "";
	searchTags.put("[0x0010][0x0030]", patBirthDate);
	
	if(getServiceOptionBoolean("Query.otherids",true)) {
	    String otherPatIDs = getParameter("[0x0010][0x1000]");
	if(otherPatIDs==null || otherPatIDs.equals("null") || otherPatIDs.trim().length()==0)
	    otherPatIDs = "";
	searchTags.put("[0x0010][0x1000]", otherPatIDs);
	    }

	// spoof the search field for "other name" which we don't use
	searchTags.put("[0x0010][0x1001]", "");

	String patAddress = getParameter("[0x0010][0x1040]");
	if(patAddress==null || patAddress.equals("null") || patAddress.trim().length()==0)
	    patAddress = "";
	searchTags.put("[0x0010][0x1040]", patAddress);
        
	if(getServiceOptionBoolean("Query.insertdate",false)) {
	    String insertDate = getParameter("[0x0008][0x0012]");
	    if(insertDate==null || insertDate.equals("null") || insertDate.trim().length()==0 || insertDate.trim().equals("-"))
	    	insertDate = "";
	    // A date range "a-b" has each end normalized, and an open end is kept, e.g. "a-" or "-b".
	    // If the range cannot be split, the text is sent as given.
	    if(insertDate.length()>1) {
		if(insertDate.indexOf("-")>=0) {
		    String beforeDate="";
		    String afterDate="";
		   try {
		        int di = insertDate.indexOf("-");
			if(insertDate.substring(0, di).trim().length()>0)
			    beforeDate = NCaseUI.getNormalizedDate(insertDate.substring(0, di), null);
			if(insertDate.substring(di+1).trim().length()>0)
			    afterDate = NCaseUI.getNormalizedDate(insertDate.substring(di+1), null);
			}
			catch(Exception e) {
			}
			if(beforeDate.length()>0 && afterDate.length()>0)
			    insertDate = beforeDate+"-"+afterDate;
			else if(beforeDate.length()>0)
			    insertDate = beforeDate + "-";
			else if(afterDate.length()>0)
			    insertDate = "-" + afterDate;
		} 
		else {
	    	    insertDate = NCaseUI.getNormalizedDate(insertDate, null);
		}
		}
	    searchTags.put("[0x0008][0x0012]", insertDate);
	    // send an empty insert time to see all insert times
	    searchTags.put("[0x0008][0x0013]", "");
	    }

	String phone = getParameter("[0x0010][0x2154]");
	if(phone==null || phone.equals("null") || phone.trim().length()==0)
	    phone = "";
	searchTags.put("[0x0010][0x2154]", phone);

	String patID = getParameter("[0x0010][0x0020]");
	if(patID==null || patID.equals("null") || patID.trim().length()==0)
	    patID = "";
	String patName = getParameter("[0x0010][0x0010]");
	if(patName==null || patName.equals("null") || patName.trim().length()==0)
	    patName = "";
	String studyDate = getParameter("[0x0008][0x0020]");
	if(studyDate==null || studyDate.equals("null") || studyDate.trim().length()==0 || studyDate.trim().equals("-"))
	    studyDate = "";
	// collapse a range with equal ends, e.g. 20000202-20000202 to 20000202
	if(studyDate.indexOf("-")>0) {
		int i = studyDate.indexOf("-");
	    	String d1 = studyDate.substring(0, i);
		if(studyDate.length()>i+1) {
		    String d2 = studyDate.substring(i+1);
		    if(d1.equals(d2)) {
			studyDate = d1;
			}
	    		}
	    	}			
	String modality = ""; /* anything */
	String viewableUIDs = "";

	// With no query string, every local storage root is searched, and the code then goes on to
	// query the association.
	try {
	if(queryString==null) {
		// local storage is searched, then the association is still queried
		String[] lcarchive = NCaseUI.getLocalStorageRoots();
		for(int i=0; i<lcarchive.length; i++) {
		    localDicomQuery(lcarchive[i]);
		    }
	        }
	     else if(isFileURL(queryString)) {
		String localArchives = 
		   (queryString.startsWith("file:/"))
				? queryString.substring(6) :
		   (queryString.startsWith("file:"))
				? queryString.substring(5) :
		   queryString ;
		// A path with no leading slash, backslash or colon is treated as a symbolic name under the
		// server's local path. The resolved directory is stored as the query so later calls reuse
		// it.
		if(!localArchives.startsWith("/") &&  /* SYMBOLIC NAME */
		    !localArchives.startsWith("\\")  &&
		    localArchives.indexOf(":")<0 )
		    {
	    	    	localArchives =  
			  NCaseUI.getLocalPathVariant( 
			    NCaseUI.getServer()+"/"+localArchives);
		    	setQuery("file:/"+localArchives); // remember file system dir
		    	}
		localDicomQuery(localArchives);
		percentThru = 100;
		setUpdating(false); /* done query */
		lastQueryTook = (System.currentTimeMillis() -t0)/1000.0;
	   	// A file query never opens an association, so it must finish and return here.
	   	return;
		}
	} catch(QueryException qe) {
	    percentThru = 100;
	    setUpdating(false); /* done query */
	    lastQueryTook = (System.currentTimeMillis() -t0)/1000.0;
	    throw qe;
	    }

	try {
		 percentThru = 1;
		 DicomServiceManager  dicomSettings = openAssociation();
	         percentThru = 2;
		 try {
	            dicomSettings.find(patID, patName, studyDate, modality, viewableUIDs,
		       null,
			 0, true, searchTags);
	         	percentThru = 80;
	     	        readQueryResults( dicomSettings); /* dicom loop */
		        } catch(Exception ee) {
			 closeAssociation();
			 percentThru = 100;
		         setUpdating(false); /* done query */
	                 lastQueryTook = (System.currentTimeMillis() -t0)/1000.0;
			 // Progress, the updating flag and the timing are all set before each rethrow so the
			 // list is not left marked busy.
			 throw new QueryException("Dicom query failed" ,ee);
		        }
		} catch(Exception ee) {
		    percentThru = 100;
		    setUpdating(false); /* done query */
 	            lastQueryTook = (System.currentTimeMillis() -t0)/1000.0;
		    throw new QueryException("Association failed" ,ee);
		    }
	 // On success the association is closed here.
	 closeAssociation();
	 percentThru = 100;
	 lastQueryTook = (System.currentTimeMillis() -t0)/1000.0;
	 setUpdating(false); /* done query */
	}

    /**
     * Holds the archive's source lock while reading so other users of the same archive are kept
     * out. Each subdirectory's studydb.hd gives one fixed-width patient row per record.
     */
    protected void localDicomQuery(String localArchive)
          throws QueryException {
        synchronized(NCaseUI.getSourceLock(localArchive)) {
        try {
	    File ti = new File(localArchive); // top of dicom storage
	    if(!ti.isDirectory()) {
		throw new IOException("No such archive directory "+localArchive);
		}
	    File[] sub = ti.listFiles();
	    // listFiles returns null if the directory cannot be read, so this case adds no rows.
	    if(sub==null) return;/* no dicom files in system yet */
	    DicomStudyRootList sitems = new DicomStudyRootList(localArchive);
	    sitems.initFields(); // ensure studydb.hd fields defined
	    for(int i=0; i<sub.length; i++) {
	    	if(!sub[i].isDirectory()) continue;
		Hdr dbrecords;
		try {
	    	   dbrecords =
		       new Hdr(sub[i]+NCaseUI.getFileSeparator()+"studydb.hd");
		   } catch(FileNotFoundException ee) {
			NCaseUI.trace("DicomPatientList.localDicomQuery",
			 "empty database: "+ee, 4);
			// A subdirectory without studydb.hd is skipped instead of failing the whole search.
			continue;
		   }
	           Enumeration uids = dbrecords.keys();
	           // The keys and elements of the same table are walked together so each uid is paired
	           // with its row.
	           Enumeration rows = dbrecords.elements();
		   while(uids.hasMoreElements()) {
			String uid = (String) uids.nextElement();
			NCaseUI.uidToDirectory(uid);
			String seriesRow = (String) rows.nextElement();
			String patName = sitems.getFieldValue(seriesRow,
					"[0x0010][0x0010]");
			String patID = sitems.getFieldValue(seriesRow,
					"[0x0010][0x0020]");
			String DOBUK = sitems.getFieldValue(seriesRow,
						"[0x0010][0x0030]");
			if(DOBUK!=null)
			   DOBUK = NCaseUI.getNormalizedDate(DOBUK, null); 
			// These widths 32, 30 and 10 line up with the ranges 0,31, 32,61 and 62,71 in
			// defaultFields.
			String patientRow =
			     ListFields.padField(patID,32)+
			     ListFields.padField(patName,30)+
			     ListFields.padField(DOBUK,10);
			addFixedElement(patientRow);
			}
		}
	    } catch(Exception e) {
		throw new QueryException("DicomPatientList.localDicomQuery",e);
		}
	    }
	// Results are filtered only after every local subdirectory has been added.
	filterResults();
	}
	
 }
