package ncase.query;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import ncase.dicom.DicomServiceManager;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DicomDir;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.ProtocolUI;
import ncase.util.QueryException;
import ncase.util.TextFile;

/**
 *
 * List model holding the images of a DICOM series.
 *
 */
public class DicomImageList extends DicomListModel
{

	/**
	 * Display names for the fixed-width row fields; each name pairs with the character range at
	 * the same index in defaultFields.
	 */
	public static String[] defaultFieldNames = {"Image Number", "X","Y","Frames","Image UID","Label","Path","SOP Class","Slice Location"};
	/**
	 * Inclusive start,end character offsets within a row string, e.g. "5,9" gives X five
	 * characters. Path starts at 132, so local rows are padded to that offset before the path is
	 * appended.
	 */
	public static String[] defaultFields = {"0,4","5,9","10,14","15,19","20,99","100,131","132,431","432,495","496,511"};

	/**
	* Constructor.
	* @param path
	* String 
	* @param params
	* Hashtable 
	*/
	public DicomImageList(String path, Hashtable params) {
		super(path, params);
	}


	/**
	* Constructor.
	* @param path
	* String 
	*/
	public DicomImageList(String path) {
		super(path, null);
	}

	/**
	* Constructor.
	* @param path
	* String path is query
	* @param params
	* Hashtable 
	* @param allowUIDComposition
	* boolean allowUIDComposition
	*/
    public DicomImageList(String path, Hashtable params, boolean allowUIDComposition) {
		super(path, params, allowUIDComposition);
	}

	/**
	* Constructor.
	* @param dicomDir
	* DicomDir 
	* @param path
	* String 
	* @param params
	* Hashtable 
	* @param allowUIDComposition
	* boolean allowUIDComposition
	*/
	public DicomImageList(DicomDir dicomDir, String path, Hashtable params, boolean allowUIDComposition) {
		super(path, params, allowUIDComposition);
		this.dicomDir = dicomDir;
	}

	public boolean isDataList() {
		return true;
	}

	public boolean isDeletable(String query) {
		return canDeleteInstances;
	}

	/**
	 * Level 4 marks the image level of the patient, study, series, image hierarchy.
	 */
	public int getLevel() {
		return 4;
	}

	/**
	* initFields.
	* Prepares the list of data items for display, defining row fields and their visibility.
	* @return
	* void
	*/
	public void initFields() {
		initFields(defaultFields, defaultFieldNames);

		// Optional columns are shown only when their service option is on; the same options decide
		// which extra keys the network query asks for in doQuery.
		fields.setFieldVisible(fields.getFieldIndex("Label"),getServiceOptionBoolean("Query.imageid",false));
		fields.setFieldVisible(fields.getFieldIndex("SOP Class"),getServiceOptionBoolean("Query.sopclass",false));
		fields.setFieldVisible(fields.getFieldIndex("Slice Location"),getServiceOptionBoolean("Query.sliceloc",false));
		fields.setFieldVisible(fields.getFieldIndex("Path"),false);
		fields.setFieldVisible(fields.getFieldIndex("Image UID"),getServiceOptionBoolean("Show.instuid", true));
	}

	public String getQueryProcess() {
		return "dicom_list_images";
	}

	/**
	* getParameterNames.
	* No query parameters are needed at image level.
	* @param patientRoot
	* boolean is patientRoot. 
	* @return
	* String[] always null
	*/
	public String[] getParameterNames(boolean patientRoot) {
		return null;
	}

	/**
	* doQuery.
	* Fill the list with data items meeting this request
	* @param query
	* String query
	* @exception
	*/
	public void doQuery(String query) throws QueryException {
		setQuery(query);

		// A non-empty list is reused while retrieving or editing so selected row indices stay
		// valid.
		if((getRetrieving() || getEditing()) && (this.size()>0)) {
			// keep the cached results while retrieving or editing
			return;
		}
		setUpdating(true);
		removeAllElements();

		// A DICOMDIR or file URL is listed from local data and sorted by image number instead of
		// querying a remote node.
		if (dicomDir != null || isFileURL(query)) {
			try { localDicomQuery(query); setOrder("Image Number",5); }
			finally { setUpdating(false); }
			return;
		}
		try {
			// get the detail from the parent items.
			String pname=null, pid=null, pbdate=null;
			String studyuid=getParameter("[0x0020][0x000d]");
			String seriesuid=getParameter("[0x0020][0x000e]");
			String date=null;

			DicomServiceManager ce = null;
			// A patient-root query needs the patient ID; a study-root query opens its association
			// with the study-root FIND SOP class UID.
			if(getPatientRootQuery()) {
				ce = openAssociation();
				pid = getParameter("[0x0010][0x0020]");
			} else {
				// study root query/retrieve FIND
				ce = openAssociation("1.2.840.10008.5.1.4.1.2.2.1");
			}

			Hashtable extras = null;
			// -------
			// read extension fields to obtain images following the criteria
			if(getServiceOptionBoolean("Query.imageid",false)) {
				if(extras == null)
					extras = new Hashtable();
				// Empty values request these attributes as return keys in the find.
				extras.put("[0x0054][0x0400]","");
			}
			if(getServiceOptionBoolean("Query.sopclass",false)) {
				if(extras == null)
					extras = new Hashtable();
				extras.put("[0x0008][0x0016]","");
			}
			if(getServiceOptionBoolean("Query.sliceloc",false)) {
				if(extras == null)
					extras = new Hashtable();
				extras.put("[0x0020][0x1041]","");
			}
			ce.find(pid, pname, pbdate, date,
				studyuid, seriesuid, 3, getPatientRootQuery(), extras);

			readQueryResults(ce,false);

			closeAssociation();
		} catch (Exception e) {
			setUpdating(false);
			closeAssociation();
			throw new QueryException("DICOM image query failed",e);
		}
		setUpdating(false);
	}


	/**
	* localDicomQuery local Dicom Query.
	* handle a folder of images
	* imagedb.hd
	* @param url
	* String 
	* @return
	* void
	* @exception QueryException
	*/
	protected void localDicomQuery(String url) throws QueryException {
		// The separator is appended before stripping the scheme; "file:/" keeps its slash so an
		// absolute path stays absolute.
		String root = url+NCaseUI.getFileSeparator();
		if (root.startsWith("file:/"))
			root = root.substring(6); //leave leading slash
		else if (root.startsWith("file:"))
			root = root.substring(5);
		String studyuid=getParameter("[0x0020][0x000d]");
		// Both UIDs and field definitions are required; without them the list is left empty and
		// only a trace is written.
		if (studyuid==null) {
			NCaseUI.trace("DicomImageList","localDicomQuery cannot work without a Study UID",3);
			return;
		}
		String seriesuid=getParameter("[0x0020][0x000e]");
		if (seriesuid==null) {
			NCaseUI.trace("DicomImageList","localDicomQuery cannot work without a Series UID",3);
			return;
		}
		ListFields lf = getFields();
		if (lf==null) {
			NCaseUI.trace("DicomImageList","localDicomQuery cannot work without Field definitions",3);
			return;
		}

		try {
			if (dicomDir!=null) { //open DICOMDIR file
				String[] records = dicomDir.getImages(studyuid, seriesuid, getFields());
				for (int i=0; i<records.length; i++) {
					addElement(records[i]);
				}
			} else {
				Hdr imageInfo = new Hdr(root+"imagedb.hd");
				// Keys and values come from the same header, read in step: each key is an image
				// UID and each value the preformatted row.
				Enumeration e1 = imageInfo.keys();
				Enumeration e2 = imageInfo.elements();
				// get configured UID maximal length
				getUIDConversionSettings(imageInfo,root);
				int pathPos=lf.getFieldOffset(lf.getFieldIndex("Path"));
				while (e1.hasMoreElements()) {
					String s1=(String)e1.nextElement();
					String filepath = findFilePath(null,null,root,s1,UIDpathlength,UIDstripdots);

					String imagepath="file:/"+root+filepath;
					// Pads the row up to the Path offset so the appended file URL lands in the
					// Path field.
					String s2=ListFields.padField((String)e2.nextElement(),pathPos);
					String item = s2+imagepath;
					addFixedElement(item);
				}
			}
		} catch (Exception e) {
			throw new QueryException("DicomImageList."+"localDicomQuery["+root+","+studyuid+","+seriesuid+"]",e);
		}
	}

    /**
     * Retrieve a particular data element.
     *
	 * @param item
	 * int item
	 * @param info
	 * ProgressInfo
	 */
	public DataFile getDataFile(int item, ProgressInfo info) {
		// Returns the first retrieved file, or null when nothing was retrieved.
		DataFile[] retrieved = getDataFiles(item,info);
		if(retrieved!=null)
			return retrieved[0];
		System.out.println("DicomImageList.getDataFile(..) failed");
		return null;
	}

	/**
	 * getDataFile.
	 * @param item
	 * int 
	 * @param _progress
	 * ProgressInfo 
	 * @return
	 * DataFile[] 
	 */
	public DataFile[] getDataFiles(int item, ProgressInfo _progress) {
		// Assumes the internal fields are updated
		progress = _progress;
		String url = null;
		String studyuid=getParameter("[0x0020][0x000d]");
		String seriesuid=getParameter("[0x0020][0x000e]");
		// Runs before the try block, so an invalid index or missing Image UID field propagates to
		// the caller.
		String imageuid = getFields().getFieldValue((String)getElementAt(item),"Image UID").trim();

		try {
			if(dicomDir!=null) {
				url = dicomDir.getImageURL(studyuid,seriesuid,imageuid,item);
			} else {
				url = getFields().getFieldValue((String)getElementAt(item),"Path").trim();
			}
			if(isFileURL(url)) {
				informDataFileListeners(new DataFileEvent(this,progress,0,0,1,1));
				// tricky part, the path is embedded in the URL
				String tmp = url;
				if (tmp.startsWith("file:/"))
					tmp = tmp.substring(6); //leave leading slash
				else if (tmp.startsWith("file:"))
					tmp = tmp.substring(5);
				DicomFile[] dr = new DicomFile[1];

				// The compressed file is tried first; any failure opening it falls back to the
				// plain path.
				try {
					// try the gzipped file first
					dr[0] = new DicomFile(tmp+".gz");
				} catch (Exception e2) {
					// handle as normal file
					dr[0] = new DicomFile(tmp);
				}
				
				// use protocol specifier to reduce the image size
				ProtocolUI proto = new ProtocolUI(dr[0]);
				// An integer "autoSize" value in the protocol sets a preferred width; a
				// non-numeric value is only traced.
				String autoSize = proto.getValue("autoSize");
				if (autoSize!=null) {
					try {
						dr[0].setPreferredWidth(Integer.parseInt(autoSize));
					} catch (Exception e3) {
						NCaseUI.trace("DicomImageList","getDataFile - auto reduce >>"+e3,2);
					}
				}

				informDataFileListeners(new DataFileEvent(this,progress,99,0,1,1));
				return dr;
			}
			if(url.startsWith("ftp:/")) {
				informDataFileListeners(new DataFileEvent(this,progress,0,0,1,1));
				DataFile[] dr = new DataFile[1];
				try {
					dr[0]=new DicomFile(url,getLoginName(),getPassword());
					informDataFileListeners(new DataFileEvent(this,progress,99,0,1,1));
				}catch(Exception ftpEx) {
					System.out.println("failed for "+getLoginName());
					TextFile tf = new TextFile();
					tf.setText("FTP fetch Exception:"+ftpEx);
					dr[0]=tf;
				}
				return dr;
			}
		} catch (Exception ep) {
			// With no DICOMDIR and no URL the exception is dropped and the image is fetched by UID
			// instead.
			if (dicomDir!=null || url!=null) {
				String message = "DicomImageList: Failed to read local URL="+url+" => "+ep;
				NCaseUI.trace("DicomImageList",message,2);
				TextFile tf = new TextFile();
				tf.setText(message);
				DataFile[] dr1 = new DataFile[1];
				dr1[0]=tf;
				return dr1;
			}
		}
		// if it's not a "file:" or "ftp:" URL, then do the fetch transaction.
		return fetchFiles(studyuid,seriesuid,imageuid, progress);
	}

	/**
	 * getDataFiles.
	 * @param datasetname
	 * String 
	 * @return
	 * DataFile[] 
	 * @exception IOException
	 */
	public DataFile[] getDataFiles(String datasetname)
		throws IOException {
		return getDataFiles(datasetname,null);
	}


	/**
	 * getDataFiles.
	 * @param datasetname
	 * String 
	 * @param _progress
	 * ProgressInfo 
	 * @return
	 * DataFile[] 
	 * @exception IOException
	 */
	public DataFile[] getDataFiles(String datasetname, ProgressInfo _progress)
		throws IOException {
		progress=_progress;
		// Any URL with a scheme other than file: is decoded into study, series and instance UIDs
		// and fetched; everything else is opened as a local file.
		if (!datasetname.startsWith("file:") && datasetname.indexOf("://")>=0) {
			DicomURL dr = new DicomURL(datasetname);
			try {
				return fetchFiles(dr.getStudyUID(),dr.getSeriesUID(),dr.getInstanceUID(),progress);
			} catch (Exception e) {
				String msg = "DicomImageList getDataFiles("+datasetname+")=>"+e;
				throw new IOException(msg);
			}
		}
		try {
			DicomFile[] dr = new DicomFile[1];
			dr[0]=new DicomFile(datasetname);
			return dr;
		} catch (Exception e) {
			throw new IOException("DicomImageList getDataFiles:"+datasetname+" =>"+e);
		}
	}

	/**
	* getDataFiles.
	* Override super to use C-Move (or a fetch when working through a proxy) for
	* DICOM sources.
	* @param items
	* int[] 
	* @param _progress
	* ProgressInfo 
	* @param _names
	* String[] 
	* @param _values
	* String[][] 
	* @return
	* DataFile[] 
	*/
	public DataFile[] getDataFiles(int[] items, ProgressInfo _progress, String[] _names, String[][] _values) {
		progress = _progress;
		// Only DICOM sources without explicit values, and with UID lists allowed, are retrieved as
		// one batch; every other case uses the per-item superclass path.
		if ((dicomDir!=null) || !getLastQuery().startsWith("dicom:")) {
			return super.getDataFiles(items,_progress,_names,_values);
		}
		if (_values!=null && _values.length>0) {
			return super.getDataFiles(items,_progress,_names,_values);
		}
		if (!getServiceOptionBoolean("UseUIDLists",true)) {// deafult is True
			return super.getDataFiles(items,_progress,_names,_values);
		}
		String studyuid=getParameter("[0x0020][0x000d]");
		String seriesuid=getParameter("[0x0020][0x000e]");
		// Build the list of selected image UIDs as a backslash separated string
		String selectedImageUids = "";
		for (int i=0; i<items.length; i++) {
			if (i>0)
				selectedImageUids = selectedImageUids + "\\";
			selectedImageUids = selectedImageUids +
				getFields().getFieldValue((String)getElementAt(items[i]),"Image UID").trim();
		}
		Hashtable extras = new Hashtable();

		// Through a proxy the files are fetched; otherwise a C-MOVE is issued. The item count is
		// passed for progress.
		if(getProxy()) {
			return fetchFiles(studyuid,seriesuid,selectedImageUids, progress, extras, items.length);
		} else {
			return cMoveFiles(studyuid,seriesuid,selectedImageUids, progress, extras, items.length);
		}
	}

	/**
	* getDataURLs.
	* o For a DICOMDIR, return the file path relative to the DICOMDIR location.
	* o For a local folder, return the file path found for the image UID.
	* o Otherwise use the lastQuery followed by StudyInstanceUID, SeriesInstanceUID, SOPInstanceUID
	* for enabling a later file fetch function
	* @param item
	* int 
	* @return
	* String[] 
	*/
	public String[] getDataURLs(int item) {
		String studyuid=getParameter("[0x0020][0x000d]");
		String seriesuid=getParameter("[0x0020][0x000e]");
		String imageuid = getFields().getFieldValue((String)getElementAt(item),"Image UID").trim();
		String[] result = new String[1];
		if(dicomDir!=null) {
			String dicomDirPath = (new File(dicomDir.path)).getParent();
			String filepath =getFields().getFieldValue((String)getElementAt(item),"Path");
			// DICOMDIR paths are resolved relative to the folder containing the DICOMDIR file.
			result[0] = "file:/"+dicomDirPath+"/"+filepath;
			return result;
		}
		if (lastQuery.startsWith("file:")) {
			String tmp;
			if (lastQuery.startsWith("file:/"))
				tmp = lastQuery.substring(6); //leave leading slash !!
			else
				tmp = lastQuery.substring(5);

			String filepath = findFilePath(tmp,imageuid);

			result[0] = lastQuery+NCaseUI.getFileSeparator()+filepath;
			return result;
		}
		// standard response for a dicom source
		result[0] = lastQuery+"/"+studyuid+"/"+seriesuid+"/"+imageuid;
		return result;
	}

	/**
	 * data received.
	 * @param event
	 * DataFileEven event
	 */
	public void dataUpdate(DataFileEvent event) {
		// Events 12 to 15 are forwarded to the superclass unchanged; all others are handled once,
		// guarded by the used flag.
		if ((event.eventId==12) ||
			(event.eventId==14) ||
			(event.eventId==15) ||
			(event.eventId==13)) {
			super.dataUpdate(event);
		} else {
			if (event.used)
				return;
			else
				event.used=true;

			// an image has been completed
			if (event.eventId==9) {
				if (progress!=null) {
					progress.imageNumber++;
				if (progress.imageNumber>progress.numberOfImages)
					progress.numberOfImages=progress.imageNumber;
				}
			}


			if (progress!=null && (progress.imageNumber>0)) {
				try {
					// calling with (img number, outOf) values
					informDataFileListeners(new DataFileEvent(this,progress,event.percentThru,0,progress.imageNumber,progress.numberOfImages));
				} catch (Exception e2) {
					NCaseUI.trace("DicomImageList","data update callback:"+e2,2);
				}
			} else if (progress!=null) {
				try {
					// calling with (img number, outOf) values
					if (progress.numberOfImages<1)
						progress.numberOfImages=1;
					informDataFileListeners(new DataFileEvent(this,progress,event.percentThru,0,1,progress.numberOfImages));
				} catch (Exception e3) {
					NCaseUI.trace("DicomImageList","data update 1-N:"+e3,2);
				}
			} else {
				// calling with single (img number, outOf) values
				try {
					informDataFileListeners(new DataFileEvent(this,progress,event.percentThru,0,1,1));
				} catch (Exception e4) {
					NCaseUI.trace("DicomImageList","data update callback:"+e4,2);
				}
			}
		}
	}

	/**
	 * editEntry.
	 * @param reqID
	 * String 
	 * @param h
	 * Hdr
	 * @param param
	 * String
	 * @param allowSave
	 * boolean allowSave
	 */
	public void editEntry(String reqID, Hdr h, String param, boolean allowSave) throws QueryException {
		try {
			editSelection(reqID,h,param,allowSave,getFields().getFieldValue(param, "Path"));
		} catch (Exception e) {
			throw new QueryException("DicomImageList edit failed:"+e);
		}
	}

	/**
	 * deleteEntry.
	 * @param param
	 * String params
	 * @exception QueryException
	 */
	public void deleteEntry(String param) throws QueryException {
		if (dicomDir!=null) {
			throw new QueryException("DicomImageList.deleteEntry: Not allowed in DicomDir");
		}
		if (isFileURL(lastQuery)) {
			// if the list is via path, get the path variable and delete the file
			// if the path cannot be read - ignore the error
			String path;
			try {
				path = getFields().getFieldValue(param, "Path").trim();
			} catch (Exception e) { return; }
			if (path.startsWith("file:/"))
				path = path.substring(6);
			else if (path.startsWith("file:"))
				path = path.substring(5);
			File file2use = new File(path);
			try {
				boolean ok = file2use.delete();
				// A false result from delete is turned into an exception and caught just below, so
				// both cases throw the same wrapped QueryException.
				if (!ok)
					throw new QueryException("DicomImageList.deleteEntry: "+param);
			} catch (Exception e2) {
				throw new QueryException("DicomImageList.deleteEntry: "+param,e2);
			}
			// Now remove from the catalog file
			try {
				String uidToDelete = getFields().getFieldValue(param, "Image UID").trim();
				Hdr imagedb = new Hdr(file2use.getParent()+"/imagedb.hd");
				imagedb.remove(uidToDelete);
				imagedb.flush();
			} catch (Exception e3) {
				throw new QueryException("DicomImageList.deleteEntry(DB): "+param,e3);
			}
		} else {
			try {
				deleteUID("IMAGE",getFields().getFieldValue(param, "Image UID").trim());
			} catch (Exception e2) {
				throw new QueryException("DicomStudyRootList.deleteEntry(N-DELETE): "+param,e2);
			}
		}
		// now update the local list.
		removeElementAt(getIndexOf(param));
	}
}
