package ncase.query;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.dicom.DicomServiceManager;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDir;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryBusyException;
import ncase.util.QueryException;
import ncase.util.TextFile;

/** Series level list */
public class DicomSeriesList extends DicomListModel implements DataFileListener {

	/** The default fields, Dont change any unless you know what you are doing! */
	public static String[]
		defaultFieldNames = {
			"Series Description",
			"Modality", 
			"Series UID",
			"Path", 
			"Procedure","Body Part Examined",
			"Series Date","Series Time",
			"Images in Series"
		},
		defaultFields = {
			"0,29",    
			"30,39",  
			"40,139",
			"140,339", 
			"340,359","360,379",
			"380,389","390,399",
			"400,404"
	};

	/** Create a Series list from saved documents */
	public DicomSeriesList(String query) {
		// Delegates with no parameters and seriesDefault false.
		this(query,null,false);
	}

	/** Create a series list from saved documents (default entries) */
	public DicomSeriesList(String query,Hashtable params) { this(query,params,false); }

	/**
	 * Create a Series list from saved documents, or documents from a DICOM server.
	 *@param query  Directory containing seriesdb.hd and imagedb.hd files
	 *@param params query parameters or null
	 *@param seriesDefault passed on to the base list model
	 */
	public DicomSeriesList(String query,Hashtable params,boolean seriesDefault) {
		super(query,params,seriesDefault);
	}

	/** Create a Series list using the DICOMDIR structure */
	public DicomSeriesList(DicomDir dicomDir,String query,Hashtable params,boolean seriesDefault) {
		super(query,params,seriesDefault);
		this.dicomDir = dicomDir;
	}

	public String getQueryProcess() { return "dicom_list_series"; }
	public boolean isStudyList() { return false; }
	public boolean isDataList() { return NCaseUI.getBoolean("dicom.allowDisplaySeries",true); }
	public boolean isSeriesList() { return true; }
	public boolean isExpandable() { return  NCaseUI.getBoolean("dicom.allowExpandSeries",true); }
	public boolean isDeletable(String key) {		return canDeleteInstances; }

	public int getLevel() { return 3; }

	public void initFields() {
		initFields(defaultFields,defaultFieldNames);
		// Path holds the local file location and is always hidden; the other columns follow the
		// service options.
		fields.setFieldVisible(fields.getFieldIndex("Path"),false);
		fields.setFieldVisible(fields.getFieldIndex("Series UID"),getServiceOptionBoolean("Show.seriesuid",false));
		fields.setFieldVisible(fields.getFieldIndex("Procedure"),getServiceOptionBoolean("Show.procedure",false));

		fields.setFieldVisible(fields.getFieldIndex("Body Part Examined"),getServiceOptionBoolean("Query.bodypart",true));
		fields.setFieldVisible(fields.getFieldIndex("Series Date"),getServiceOptionBoolean("Query.serdat",false));
		fields.setFieldVisible(fields.getFieldIndex("Series Time"),getServiceOptionBoolean("Query.sertim",false));
	}

	public void expand(DefaultMutableTreeNode rootNode,int expansionQueryLevel) {
		// Only patient tree nodes are expanded; any other node is ignored.
		if(!(rootNode instanceof PatientTreeNode)) return;
		PatientTreeNode imagesNode = (PatientTreeNode) rootNode;
		DicomImageList imageList = null;
		// the string name of the node is the key to the string data entry (row)
		// make a new list to keep track of the images in the series
		imageList = (DicomImageList)getExpansionInstance(imagesNode.toString());

		expanding(imageList,imagesNode,expansionQueryLevel);
	}

	public boolean isExpandable(String key) {
		// Levels 3 and below stop at series, so rows cannot expand to images.
		if(maxQueryLevel <= 3)return false;
		return true;
	}

	/**
	*   Create an instance of QueryModel suited to be a subnode of this QueryModel
	@param key the key of the QueryModel's element
	@return a new instance with an appropriate query
	*/
	public QueryListModel getExpansionInstance(String key) {
		// the string name of the node is the key to the string data entry (row)
		String seriesUID = getFields().getFieldValue(key,"Series UID");

		Hashtable params = getParamsCopy();
		// The copied parameters gain the series UID so the image list is limited to this series.
		params.put("[0x0020][0x000e]",seriesUID);

		// use the actual path that the series came from rather than
		// the last query, which may have been another series
		String queryPath = null;
		// A missing or unreadable Path field falls back to the last query.
		try{ queryPath = getFields().getFieldValue(key,"Path").trim(); }
		catch(Exception ignore) {
		}
		// An empty path also falls back to the last query, which may point at a different series.
		if(queryPath == null || queryPath.length() < 1) queryPath = getLastQuery();

		DicomImageList imageList = null;
		if(dicomDir != null)
			imageList = new DicomImageList(dicomDir, queryPath,params,getPatientRootQuery());
		else imageList = new DicomImageList(queryPath,params,getPatientRootQuery());

		imageList.setProxy(getProxy());
		imageList.setLogin(login);
		imageList.setServices(services);
		imageList.setStorageRoot(studyRoot);
		imageList.setName(getName());
		imageList.setCanDeleteInstances(canDeleteInstances);

		return imageList;
	}

	// no-op
	public void nodeCreated(DefaultMutableTreeNode treeNode) {}

	public String[] getParameterNames(boolean fromDefaultDomain) {
		return new String[] {
			 "[0x0008][0x2111]" // derivation description
		};
	}

	public void doQuery(String query) throws QueryException {
		setQuery(query);
		// A query is refused while the list is retrieving or editing; setQuery has already
		// recorded the new query.
		if(getRetrieving()|| getEditing()) throw new QueryBusyException();
		setUpdating(true);
		removeAllElements();
		// remote query unless a DICOMDIR or a local file path is used
		if(dicomDir == null && !isFileURL(query)) {
			try{
				String patientID = null,name = null,accessionNo = null,
					studyDate = null,studyUID=getParameter("[0x0020][0x000d]");
				DicomServiceManager dsm = null;
				boolean flag = getPatientRootQuery();
				// Patient-root queries filter by patient ID; otherwise the association opens with
				// the explicit UID shown and no patient ID is used.
				if(flag) {
					dsm = openAssociation();
					patientID = getParameter("[0x0010][0x0020]");
				} else dsm = openAssociation("1.2.840.10008.5.1.4.1.2.2.1");

				// gather other search parameters...
				Hashtable others = new Hashtable();
				if(getServiceOptionBoolean("Show.procedure",false)) {
					String param = getParameter("[0x0032][0x1060]");
					// The literal text "null" and blank values become an empty string, which is
					// still sent so the server returns this field.
					if(param == null || "null".equals(param) || param.trim().length() == 0) param = "";
					others.put("[0x0032][0x1060]",param);
				}

				if(getServiceOptionBoolean("Query.bodypart",true)) {
					String param = getParameter("[0x0018][0x0015]");
					if(param == null || "null".equals(param) || param.trim().length() == 0) param = "";
					others.put("[0x0018][0x0015]",param);
				}
				if(getServiceOptionBoolean("Query.serdat",false)) {
					others.put("[0x0008][0x0021]","");
				}
				if(getServiceOptionBoolean("Query.sertim",false)) {
					others.put("[0x0008][0x0031]","");
				}
				if(getServiceOptionBoolean("Query.sernumimages",true)) {
					others.put("[0x0020][0x1209]","");
				}

				String sUID = getParameter("[0x0020][0x000e]");
				// A blank series UID is treated as no series filter.
				if(sUID != null && sUID.trim().length() < 1) sUID = null;

				String retrieveAE = getParameter("[0x0008][0x0054]");
				// The retrieve AE title falls back to the value under the second key when the
				// first is blank, and is only sent when one of them is non-blank.
				if(retrieveAE == null || retrieveAE.trim().length() < 1)
					retrieveAE = getParameter("[0x0000][0x0600]");
				if(retrieveAE != null && retrieveAE.trim().length() > 0)
					others.put("[0x0008][0x0054]",retrieveAE);

				String modality = getParameter("[0x0008][0x0061]");
				// A modality given under [0x0008][0x0061] takes precedence; the literal text
				// "null" counts as empty, and no modality key is sent if both are blank.
				if(modality == null || modality.equals("null") || modality.trim().length() == 0) {
					modality = getParameter("[0x0008][0x0060]");
					if(modality == null || modality.equals("null") || modality.trim().length() == 0)
						modality = "";
				}
				if(modality.length() > 0) others.put("[0x0008][0x0060]",modality);

				String seqList = getParameter("[0x0088][0x0200]");
				if(seqList != null) others.put("[0x0088][0x0200]",seqList);

				// An empty set of extra keys is passed as null rather than as an empty table.
				if(others.size() < 1) others = null;

				// patient ID, name, accession number, study date, study UID, series UID
				dsm.find(patientID,name,accessionNo,studyDate,studyUID,sUID,2,flag,others);

				readQueryResults(dsm,false);

				closeAssociation();
				// Repeated series UIDs keep only the last entry, so a server that answers twice
				// still yields one row per series.
				int dupCount = removeDuplicates("Series UID", USE_LAST_DUPLICATE);
				if(dupCount > 0)
					NCaseUI.trace("DicomSeriesList","Query result contained "+dupCount+" entries with repeated UIDs",2);
			} catch(Exception e) {
				// The updating flag is cleared and the association closed before rethrowing, so a
				// failed query does not leave the list busy.
				setUpdating(false);
				closeAssociation();
				throw new QueryException("DICOM series query failed",e);
			}
			setUpdating(false);
			return;
		} else { try { localDicomQuery(query); } finally { setUpdating(false); } return; }
	}

	/** search the seriesdb.hd documents in the specified directory, save them */
	protected void localDicomQuery(String query) throws QueryException {
		// directory is just a bough in the DICOM tree mirrored on disk
		String seriesRoot = query+NCaseUI.getFileSeparator();
		// remove the prefix, but keep the exact root level directory!!
		if(seriesRoot.startsWith("file:/")) seriesRoot = seriesRoot.substring(6);
		else if(seriesRoot.startsWith("file:")) seriesRoot = seriesRoot.substring(5);
		try{
			if(dicomDir != null) {
				String studyUID = getParameter("[0x0020][0x000d]");
				String studyData[] = dicomDir.getSeries(studyUID,getFields());
				for(int n =0; n < studyData.length; n++) addElement(studyData[n]);
				return;
			}
			Hdr seriesHeaders = new Hdr(seriesRoot+"seriesdb.hd");
			Enumeration paths = seriesHeaders.keys();
			Enumeration dataRows = seriesHeaders.elements();
			getUIDConversionSettings(seriesHeaders,seriesRoot);
			while(paths.hasMoreElements()) {
				// Keys and elements of the same Hdr are walked in step, so each path must stay
				// paired with the row read next.
				String seriesPath = findNextPath(null,null,seriesRoot,(String) paths.nextElement(),UIDpathlength,UIDstripdots);
				// keep the stored row & insert the file path
				String row = (String) dataRows.nextElement();
				String extendedSeriesInformation = "";
				try{
					// fields after the path begin at 340
					extendedSeriesInformation = row.substring(340);
				}catch(Exception ignore) {}
				addFixedElement(
					ListFields.padField(row,140)// Series UID will end at 139, the file path should begin at 140
					+ ListFields.padField("file:/"+seriesRoot+seriesPath,200)
					+extendedSeriesInformation
				);
			}
		} catch(Exception ex) { throw new QueryException("DicomSeriesList.localDicomQuery",ex); }
	}

	/** Get a DataFile for a selected series - should be a single file in a 1-element array (see getDataFiles) */
	public DataFile getDataFile(int selectedRow,ProgressInfo pi) {
		DataFile[] dataFiles = getDataFiles(selectedRow,pi);
		if(dataFiles == null) {
			System.out.println("DicomSeriesList.getDataFile(..) failed");
			return null;
		}
		if(dataFiles.length > 1)System.out.println("WARNING: Series more than one image");
		// An empty array here throws; only null is checked.
		return dataFiles[0];
	}

	/** get data files (invokes it without image id parameters) */
	public DataFile[] getDataFiles(int selectedRow,ProgressInfo pi) {
		return getDataFiles(selectedRow,pi,null,(String[][])null);
	}

	/**
	*	Use parameters to retrieve specific files
	*/
	public DataFile[] getDataFiles(int selectedRow,ProgressInfo pi,String[] filesDirectives, String[][]imageLabels) {
		DataFile[] dataFiles = null;

		// check for a sub-series, may be useful if this is the top level
		if(imageLabels != null && maxQueryLevel > 3) {
			String[] labels = new String[imageLabels.length];
			for(int n = 0; n < labels.length; n++) labels[n] = imageLabels[n][1];
			return getExpansionDataFiles(selectedRow,pi,labels);
		}

		String sPath = null;
		// progress is updated by dataUpdate
		progress = pi;

		String studyUID = getParameter("[0x0020][0x000d]");
		String seriesUID = getFields().getFieldValue( (String) getElementAt(selectedRow),"Series UID").trim();
		int numberOfImages = -1;
		// use the images in series field to determine number of images
		String imageCount = getFields().getFieldValue((String) getElementAt(selectedRow),"Images in Series");
		// A missing or non-numeric image count leaves -1, which is passed on to fetchFiles.
		try{ numberOfImages = Integer.parseInt(imageCount); } catch(Exception ignore) {}

		if(dicomDir != null) {
			try {
				dataFiles =  dicomDir.getDataFiles(studyUID,seriesUID,this,pi);
			} catch(Exception ex) {
				String msg ="DicomSeriesList: DicomDir getDataFiles: "+ex;
				NCaseUI.trace("DicomSeriesList",msg,2);
				TextFile textFile = new TextFile();
				textFile.setText(msg);
				dataFiles = new DataFile[1];
				dataFiles[0] = textFile;
			}
			return dataFiles;
		} else
		try{
			// check for local path to a series of images
			sPath = getFields().getFieldValue((String) getElementAt(selectedRow),"Path").trim();

			// check for local path to series
			if(isFileURL(sPath)) {
				// add this path to any storage directory info
				String seriesDir;
				if(sPath.startsWith("file:/")) seriesDir = sPath.substring(6)+NCaseUI.getFileSeparator();
				else if(sPath.startsWith("file:")) seriesDir = sPath.substring(5)+NCaseUI.getFileSeparator();
				else seriesDir = sPath+NCaseUI.getFileSeparator();

				Hdr imageHeaders = new Hdr(seriesDir+"imagedb.hd");
				getUIDConversionSettings(imageHeaders,seriesDir);
				Enumeration paths = imageHeaders.keys();

				// The array is sized to the header count, so it stays in step only if every key
				// yields exactly one file.
				dataFiles = new DataFile[imageHeaders.size()];
				int imageIndex = 0;

				if(pi != null)pi.numberOfImages = dataFiles.length;
				while(paths.hasMoreElements()) {
					String filePath = findFilePath(null,null,seriesDir, (String) paths.nextElement(),UIDpathlength,UIDstripdots);
					// create the data file from the path
					if(pi != null) pi.imageNumber = imageIndex+1;
					// Each image is reported at 0 percent before it is opened and at 99 percent
					// after, with a 1-based index out of the total.
					informDataFileListeners(new DataFileEvent(this, pi,0,0,++imageIndex,dataFiles.length));

					try{
						// try with the suffix used by some compressors
						dataFiles[imageIndex-1] = new DicomFile(seriesDir+filePath+".gz");
					} catch(Exception fnfx) {
						dataFiles[imageIndex-1] = new DicomFile(seriesDir+filePath);
					}
					int reduce = checkAutoReduce(dataFiles[imageIndex-1]);
					if(reduce > 0) dataFiles[imageIndex-1].setPreferredWidth(reduce);
					informDataFileListeners(new DataFileEvent(this, pi,99,0,imageIndex,dataFiles.length));
				}
				return dataFiles;
			}
			// otherwise fetch from network
		} catch(Exception uncl) {
			// sPath is set once the Path field is read, so a read failure after that returns a
			// one-element text file with the error instead of fetching from the network.
			if(dicomDir != null || sPath != null) {
				String msg ="DicomSeriesList: failed to read series[ "+sPath+" ]:"+uncl;
				NCaseUI.trace("DicomSeriesList",msg,2);
				TextFile textFile = new TextFile();
				textFile.setText(msg);
				dataFiles = new DataFile[1];
				dataFiles[0] = textFile;
				return dataFiles;
			}
		}
		// This is reached for non-file paths, and also when reading the Path field failed before
		// sPath was set.
		return fetchFiles(studyUID,seriesUID,null,pi,null,numberOfImages);
	}

	/**
	* Get the data files for a file path or DICOM URL
	@throws IOException
	*/
	public DataFile[] getDataFiles(String url) throws IOException {
		return getDataFiles(url,null);
	}

	/**
	* Get the data files for a file path or DICOM URL
	@param url file path or dicom url
	@param pi ProgressInfo object to mark progress
	@throws IOException
	*/
	public DataFile[] getDataFiles(String url,ProgressInfo pi) throws IOException {
		// Anything with no "://" is treated as a local file path, not only file: URLs.
		if(url.startsWith("file:") || url.indexOf("://") < 0) { // for file use named file whatever the extension
			DataFile[] dataFile = new DataFile[1];
			try { dataFile[0] = new DicomFile(url); } catch(Exception ex) {
				// try appending GZ to ending if PC style names
				if(!url.endsWith(".gz")) {
					try{dataFile[0]=new DicomFile(url+".gz");}
					catch(Exception noGz) { throw new IOException("DicomSeriesList getDataFiles:"+url+" =>"+noGz); }
				} else throw new IOException("DicomSeriesList getDataFiles:"+url+" =>"+ex);
			}
			return dataFile;
		}
		DicomURL dicomURL = new DicomURL(url);
		try { return fetchFiles(dicomURL.getStudyUID(), dicomURL.getSeriesUID(), dicomURL.getInstanceUID(), pi); }
		catch(Exception noTransferService) {
			throw new IOException("DicomSeriesList getDataFiles("+url+")=>"+noTransferService);
		}
	}

	/**
	*   Get data files from a sub-series level
	*/
	private DataFile[] getExpansionDataFiles(int selectedRow,ProgressInfo pi,String[] labels) {
		DicomImageList expansion = (DicomImageList) getExpansionInstance(
			(String)getElementAt(selectedRow)
		);

		expansion.setServiceOption("Query.imageid","true");
		expansion.initFields();

		try { expansion.doQuery(); } catch(Exception ex) {
			NCaseUI.trace("DicomSeriesList","getExpansionDataFiles - expansion failed:"+ex,3);
			// On query failure this falls back to fetching the whole series with no labels, which
			// cannot recurse back here.
			return getDataFiles(selectedRow,pi,null,(String[][]) null);
		}

		// query the sub-level pick items not matching labels
		Vector fileVector = new Vector();
		ListFields expansionFields = expansion.getFields();

		// change the total to include indicated image numbers...
		if(pi != null) pi.numberOfImages += expansion.size();
		copyDataFileListeners(expansion);
		for(int img = 0; img < expansion.size(); img++) {
			String imgLabel = expansionFields.getFieldValue((String)expansion.elementAt(img),"Label");

			// check for this to be in the list of skipped labels
			boolean skip = false;
			if(imgLabel != null && imgLabel.trim().length() > 0) {
				for(int l = 0; l < labels.length; l++) {
					// Labels are matched case-insensitively, and images whose label matches are
					// skipped; blank labels are never skipped.
					if(imgLabel.equalsIgnoreCase(labels[l])) { skip = true; break; }
				}
			}
			if(skip) continue;
			DataFile[] imgDataFile = expansion.getDataFiles(img,pi);
			if(imgDataFile != null) for(int f = 0; f < imgDataFile.length; f++)
				fileVector.addElement(imgDataFile[f]);
		}
		expansion.dispose();

		// load the found data files into a new array
		DataFile[] dataFiles = new DataFile[fileVector.size()];
		for(int df = 0; df < dataFiles.length; df++) {
			dataFiles[df] = (DataFile)fileVector.elementAt(df);
		}
		return dataFiles;
	}

	public String[] getDataURLs(int i) {
		String studyUID = getParameter("[0x0020][0x000d]");
		String seriesUID = getFields().getFieldValue( (String) getElementAt(i),"Series UID").trim();
		String[] url = new String[1];

		if(dicomDir != null) {
			url[0] = "dicomdir://"+dicomDir.path+"!/"+studyUID+"/"+seriesUID;
			return url;
		}

		if(lastQuery.startsWith("file:"))  {
			String localRoot = null;
			// For file queries the URL is the last query plus the series directory found under the
			// local root.
			if(lastQuery.startsWith("file:/")) localRoot = lastQuery.substring(6);
			else localRoot = lastQuery.substring(5);
			String filePath = findNextPath(localRoot,seriesUID);
			url[0] = lastQuery+NCaseUI.getFileSeparator()+filePath;
		}
		else url[0] = lastQuery+"/"+studyUID+"/"+seriesUID;
		return url;
	}

	/** Map data file events to series level */
	public void dataUpdate(DataFileEvent dfe) {
		// pass dicom fetching notices on
		if(dfe.eventId == 12||
		dfe.eventId == 14 ||
		dfe.eventId == 15||
		dfe.eventId == 13) {
			super.dataUpdate(dfe);
			return;
		 }
		// Event 9 advances the image count; the total grows when it is exceeded so the index never
		// goes past it.
		if(dfe.eventId == 9 && progress != null) {
			progress.imageNumber++;
			if(progress.imageNumber > progress.numberOfImages) {
				progress.numberOfImages = progress.imageNumber;
			}
		}

		// data file listeners receive updates as if the whole data bundle where in one file
		if(progress != null && progress.imageNumber > 0) {
			try{
				informDataFileListeners(new DataFileEvent(
					this, progress,dfe.percentThru,0, progress.imageNumber, progress.numberOfImages)
				);
			} catch(Exception progx ) { NCaseUI.trace("DicomSeriesList","data update callback:"+progx,2); }
		} else if(progress != null) {
			// report completion of the current file
			try{
				// With no image index yet, completion is reported as image 1 of at least 1.
				if(progress.numberOfImages < 1) progress.numberOfImages = 1;
				informDataFileListeners(new DataFileEvent(
					this, progress,dfe.percentThru,0, 1, progress.numberOfImages)
				);
			} catch(Exception progx ) { NCaseUI.trace("DicomSeriesList","data update 1-N:"+progx,2); }
		} else {
			try{
				informDataFileListeners(new DataFileEvent(this, progress,dfe.percentThru,0, 1, 1));
			} catch(Exception progx ) { NCaseUI.trace("DicomSeriesList","data update callback:"+progx,2); }
		}
	}

	/** start editing the series files... */
	public void editEntry(String query,Hdr hdr,String editNode,boolean imageEditor) throws QueryException {
		try{
			// This read fails early if the node has no Series UID field, before editing starts.
			getFields().getFieldValue(editNode,"Series UID");
			editSelection(query,hdr,editNode,imageEditor,getFields().getFieldValue(editNode,"Path"));
		} catch(Exception ex) { throw new QueryException("DicomSeriesList edit failed:"+ex); }
	}

	/** delete the series entry within the list, delete any directories under it!! */
	public void deleteEntry(String selectedNode) throws QueryException {
		if(dicomDir != null) {
			throw new QueryException("DicomSeriesList.deleteEntry: Not allowed in DicomDir");
		}
		// Local series are removed by deleting the directory, then the entry in seriesdb.hd in the
		// parent directory; remote series are removed by UID.
		if(isFileURL(lastQuery)) {
			String imgPath = null;
			try { imgPath = getFields().getFieldValue(selectedNode,"Path").trim(); }
			catch(Exception pathx) { /* its not in the list */ return; }

			// remove the prefix, but keep the exact root level directory!!
			if(imgPath.startsWith("file:/")) imgPath = imgPath.substring(6);
			else if(imgPath.startsWith("file:")) imgPath = imgPath.substring(5);
			File dirPath = new File(imgPath);
			try{
				// The directory is deleted before the database entry, so a failure at the second
				// step leaves an entry without files.
				deleteDirs(dirPath,true); // delete even if the directory isnt empty
			} catch(Exception  ex) {
				 throw new QueryException("DicomSeriesList.deleteEntry: "+selectedNode,ex);
			}
			try{
				String uid = getFields().getFieldValue(selectedNode,"Series UID").trim();
				// remove the entry!
				Hdr seriesDB = new Hdr(dirPath.getParent()+"/seriesdb.hd");
				seriesDB.remove(uid);
				seriesDB.flush();
			} catch(Exception ex) {
				throw new QueryException("DicomSeriesList.deleteEntry(DB): "+selectedNode,ex);
			}
		} else try {
			String uid = getFields().getFieldValue(selectedNode,"Series UID").trim();
			Hdr row = new Hdr(getFields().getAllFieldValues(selectedNode,true));
			deleteUID("SERIES", uid,row);
		} catch(Exception nx) {
			throw new QueryException("DicomSeriesList.deleteEntry(N-DELETE): "+selectedNode,nx);
		}
		// The row is removed from the list only after deletion succeeded; a node missing from the
		// list returns earlier.
		removeElementAt(getIndexOf(selectedNode));
	}
}
