/*
 * Lists DICOM studies, one formatted text row per study, from one of three sources chosen by the
 * query string. The sources are a remote DICOM service reached through an association, a local
 * folder tree indexed by studydb.hd, seriesdb.hd and imagedb.hd files, or a DICOMDIR. doQuery
 * fills the rows, and getFields() then parses out columns such as Study UID and Path. Those
 * columns drive expansion into DicomSeriesList and DicomImageList children, file retrieval and
 * deletion. Storing runs the other way: store either sends a file over an association opened by
 * openStoreChannel, or writes it into a host/study/series folder tree through DicomCacheService,
 * generating missing UIDs from a static table shared by all instances. Once a local query loads a
 * DICOMDIR into dicomDir, many methods switch to their DICOMDIR branch.
 */
package ncase.query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.dicom.DicomCacheService;
import ncase.dicom.DicomException;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomDir;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;

public class DicomStudyList extends DicomListModel implements DataFileListener
{
/**
 * Maps a key built from patient and study fields to a generated UID. It is static, so every
 * DicomStudyList in the process returns the same generated study or series UID for files whose key
 * text matches.
 */
protected static final Hashtable localUIDS=new Hashtable();

/**
 * True only while localDicomQuery is reading a DICOMDIR. dataUpdate uses it to map progress events
 * from that read into the 80-100 band instead of the 2-80 band.
 */
private boolean buildingStudyList;
/**
 * Whether local stores compress their output. It starts from the DicomCache.gzip setting, with
 * true passed as the default, and setLocalStoreCompresses can change it.
 */
private boolean storeGZips=NCaseUI.getBoolean("DicomCache.gzip",true);
/**
 * Whether local stores write Part 10 files using preferredSyntax. openStoreChannel sets it when a
 * file-URL list is asked for a non-default syntax; setStorePart10s also sets it.
 */
private boolean storePart10s=false;
/**
 * Storage class UID of the store association currently open, or null when none is open. doQuery
 * returns without querying while this is non-null.
 */
private String storeChannel;
/**
 * Syntax used for the next store association and, when Part 10 output is on, for locally cached
 * files. It starts at the same default UID that openStoreChannel falls back to for a null syntax.
 */
private String preferredSyntax="1.2.840.10008.1.2";
/**
 * Syntax actually used to open the current store association. openStoreChannel compares it with
 * the requested syntax, so an open channel is reused only when both class and syntax match.
 */
private String storeSyntax;

public DicomStudyList(String query) { super(query, null); }
public DicomStudyList(String query, Hashtable p) { super(query, p); }
public DicomStudyList(String query, Hashtable p, boolean d) { super(query,p,d); }

public String getQueryProcess() { return "dicom_list_studies"; }

public int getLevel() { return 2; }

public boolean isStudyList() { return true; }

/**
 * Builds the study-root columns, then shows or hides them from service options. AEs and Path are
 * hidden, most other columns follow a Query.* or Show.* flag, and Modalities shows if either the
 * plural or singular option is true. Also sets maxQueryLevel, which getExpansionInstance and
 * isExpandable compare with 2 to decide whether rows can drill down to series.
 */
public void initFields()
 {
  initFields(studyRootFields,studyRootNames);

  fields.setFieldVisible(fields.getFieldIndex("AEs"),false);
  fields.setFieldVisible(fields.getFieldIndex("Path"),false);
  fields.setFieldVisible(fields.getFieldIndex("Study UID"),getServiceOptionBoolean("Show.studyuid",false));
  fields.setFieldVisible(fields.getFieldIndex("Accession Number"),getServiceOptionBoolean("Show.accession",true));
  fields.setFieldVisible(fields.getFieldIndex("Sex"),getServiceOptionBoolean("Query.sex",true));
  fields.setFieldVisible(fields.getFieldIndex("Insert Date"),getServiceOptionBoolean("Query.insertdate",false));
  fields.setFieldVisible(fields.getFieldIndex("Insert Time"),getServiceOptionBoolean("Query.insertdate",false));
  fields.setFieldVisible(fields.getFieldIndex("Other Patient IDs"),getServiceOptionBoolean("Query.otherids",true));
  fields.setFieldVisible(fields.getFieldIndex("Modalities"),
			getServiceOptionBoolean("Query.modalities",true) ||
			getServiceOptionBoolean("Query.modality",true));
  fields.setFieldVisible(fields.getFieldIndex("Source"),getServiceOptionBoolean("Query.source",false));
  fields.setFieldVisible(fields.getFieldIndex("Procedure"),getServiceOptionBoolean("Query.procedure",false));
  fields.setFieldVisible(fields.getFieldIndex("Study Description"),getServiceOptionBoolean("Query.studydes",true));
  fields.setFieldVisible(fields.getFieldIndex("Study Status"),getServiceOptionBoolean("Query.studystate",false));
  fields.setFieldVisible(fields.getFieldIndex("Study Time"),getServiceOptionBoolean("Query.studytime",true));

  // Runs after the option-driven settings, so Patient Name, Patient ID and Sex end up hidden even
  // when Query.sex asked for Sex to be shown.
  hideUnrequiredFields();

  // maximum query level defaults to 4 unless configured otherwise
  String level=getServiceOption("Query.maxLevel");
  // Reset on every call, so a missing or empty Query.maxLevel always gives 4, even after an
  // earlier call set a different value.
  maxQueryLevel=4;
  if (level != null && level.length() > 0)
   {
    try {
         // a level below study is only reported...
	 maxQueryLevel=Integer.parseInt(level);
	 if (maxQueryLevel < 2)
	  {
	   NCaseUI.trace("DicomStudyList","initFields maximum query level cannot be below 2"+
						" ["+maxQueryLevel+"]",3);
	  }
        }
    catch (Exception E)
     {
       // parseInt throws before the assignment happens, so a non-numeric option such as "abc"
       // leaves maxQueryLevel at 4.
       NCaseUI.trace("DicomStudyList","initFields could not set maximum query level with ["+
					level+"]",3);
     }
  
   }

 }

/**
 * Hides the three patient columns and is called last in initFields. It is protected, so a subclass
 * can override which patient fields stay hidden.
 */
protected void hideUnrequiredFields()
 {
  fields.setFieldVisible(fields.getFieldIndex("Patient Name"),false);
  fields.setFieldVisible(fields.getFieldIndex("Patient ID"),false);
  fields.setFieldVisible(fields.getFieldIndex("Sex"),false);
 }

/**
 * Decides in a fixed order. It refuses while a query is updating, before any query has run, and
 * for a DICOMDIR. It allows deletion for a file-URL list, where deleting removes folders.
 * Otherwise it follows the server's rights. The argument is not examined.
 */
public boolean isDeletable(String e)
 {
  if (getUpdating()) return false;

  if (lastQuery == null) return false;

  if (dicomDir != null) return false;

  if (isFileURL(lastQuery)) return true;

  // The server check runs once. hasReadRights then stays true, so later calls return the cached
  // canDeleteInstances. doQuery fills the same cache after its first remote query.
  if (!hasReadRights)
   {
    canDeleteInstances=canDeleteServerInstances();
    hasReadRights=true;
   }

  return canDeleteInstances;
 }

/**
 * Returns false only when a DICOMDIR is loaded. Both other branches return true, so file-URL lists
 * and remote lists both accept stores.
 */
public boolean isStorageClassProvider()
 {
  if (dicomDir != null) return false;
  if (isFileURL(lastQuery)) return true;
  else return (true);
 }

public boolean openStoreChannel(String storeClass) throws IOException
 { return openStoreChannel(storeClass,preferredSyntax); }

/**
 * Returns true only when it opens a new association, which tells store that it owns the channel
 * and must close it afterwards. A file-URL list opens nothing and returns false. A request
 * matching the open class and syntax reuses the channel and also returns false.
 */
public boolean openStoreChannel(String storeClass, String syntax) throws IOException
 {
  if (dicomDir != null) return false;

  preferredSyntax=syntax;

  if (isFileURL(lastQuery))
   {
    // Local stores have no association. A non-default syntax instead switches on Part 10 output,
    // which store then writes with preferredSyntax.
    if (!"1.2.840.10008.1.2".equals(syntax)) storePart10s=true;
    return false;
   }

  if (storeChannel != null && storeChannel.equals(storeClass) &&
      storeSyntax != null && storeSyntax.equals(syntax)) return false;

  // A null syntax falls back to the default UID, so storeSyntax is never null once this method has
  // set it.
  if (syntax == null) storeSyntax="1.2.840.10008.1.2";
  else storeSyntax=syntax;

  // Only one association is held at a time, so a channel for another class or syntax is closed
  // before the new one opens.
  if (storeChannel != null) closeStoreChannel();

  // Waits up to about 20 seconds, in one-second steps, for a running query to finish, because
  // queries and stores both go through openAssociation and myService. An interrupt during sleep
  // ends the wait early.
  for (int i=0; getUpdating() && i < 20; i++)
   {
    try { Thread.sleep(1000); } catch (Exception EE) {break;}
   }

  // If a query is still running after the wait, fails rather than opening an association over it.
  if (getUpdating()) throw new IOException("DicomStudyList: Open store channel - in use by query");
  
  try { openAssociation(storeClass,false,true,storeSyntax); }
  catch (DicomException DE)
   { throw new IOException("DicomStudyList: Open store channel - openAssociation:"+DE); }

  // Set only after openAssociation succeeds. From here on doQuery skips querying until
  // closeStoreChannel clears it.
  storeChannel=storeClass;
  return true;
 }

public void closeStoreChannel() { closeStoreChannel(true); }

/**
 * Clears storeChannel after closing, so the next openStoreChannel call opens a new association
 * instead of treating the old one as reusable.
 */
public void closeStoreChannel(boolean graceful)
 {
  closeAssociation(graceful);
  storeChannel=null;
 }

/**
 * Takes one of two paths. For a remote list, the file is sent over a store association opened for
 * its storage class if needed; the association is closed afterwards only when this call opened it.
 * For a file-URL list, the file is written under the list's root in a host/study/series folder
 * tree, unless its path already lies inside that root. A DICOMDIR list throws.
 */
public void store(DataFile dfile, String host) throws IOException
 {
  if (dfile == null) throw new IOException("DicomStudyList cannot store a null file");

  if (dicomDir != null) throw new IOException("DicomStudyList cannot append to DICOMDIR");

  if (!isFileURL(lastQuery))
   {
    boolean cleanup;
    try {
         // Any other DataFile is loaded and converted, so its tags can be read and it can be
         // turned into a DICOM message.
         if (!(dfile instanceof DicomFile)) { dfile.loadData(); dfile=new DicomFile(dfile); }
	 DicomFile file=(DicomFile)dfile;

         // A file without a storage class tag is sent under the fallback class UID given here.
         String storageClass=file.getString("[0x0008][0x0016]",
					"1.2.840.10008.5.1.4.1.1.20").trim();

         cleanup=openStoreChannel(storageClass,preferredSyntax);

	 // When the instance UID tag is absent, a UID generated from the file is sent instead.
	 myService.store(file.toDicomMessage().toStream(),storageClass,
		file.getString("[0x0008][0x0018]",DicomDict.uniqueInstanceID(file)).trim());

	 // Reads the service's response to the store. A failure here is handled by the catch below,
	 // the same as a send failure.
	 readStoreResults(myService,false);
        }
    catch (Exception E) 
     {
      closeStoreChannel(false);	//in case of exception
      throw new IOException("DicomStudyList "+host+" store = "+dfile.path+" Exception="+E);
     }

    // Only a channel opened by this call is closed. One that the caller opened earlier stays open
    // for further files.
    if (cleanup) closeStoreChannel();

    return;
   }
  else if (inThisDB(dfile.path)) return;	// already has the file...
  else		// keep file in this db...
   {
    // The local store needs study, series and instance UIDs to build its folder path. Any of these
    // tags that does not hold a valid UID is replaced and written back into the file.
    DicomFile file;
    if (dfile instanceof DicomFile) file=(DicomFile)dfile;
    else { dfile.loadData(); file=new DicomFile(dfile); }
				// get the basic hierarchy...
    String studyUID=file.getString("[0x0020][0x000d]");
    if (!DicomDict.isUID(studyUID))
     {
      // Generated study UIDs come from localUIDS, so files sharing the same patient and study
      // fields land in the same study folder.
      studyUID=getUniqueStudyID(file);
      file.put("[0x0020][0x000d]",studyUID);
     }

    String seriesUID=file.getString("[0x0020][0x000e]");
    if (!DicomDict.isUID(seriesUID))
     {
      seriesUID=getUniqueSeriesID(file);
      file.put("[0x0020][0x000e]",seriesUID);
     }

    String instanceUID=file.getString("[0x0008][0x0018]");
    if (!DicomDict.isUID(instanceUID))
     {
      instanceUID=DicomDict.uniqueInstanceID(file);
      file.put("[0x0008][0x0018]",instanceUID);
     }
				// get the right study folder...
    String studydir="";

    // The root is the available study root when no query has run. Otherwise it is the query path
    // with any file: or file:/ prefix removed.
    if (lastQuery == null) studydir=NCaseUI.getAvailableStudyRoot(studyUID);
    else if (lastQuery.startsWith("file:/"))
     studydir=lastQuery.substring(6);
    else if (lastQuery.startsWith("file:"))
     studydir=lastQuery.substring(5);
    else studydir=lastQuery;

    // Appends the AE title unless the root already ends with it, so a root that already names the
    // AE does not get it nested twice.
    if (!studydir.endsWith(getAETitle()))
     studydir=studydir+NCaseUI.getFileSeparator()+getAETitle();

    // With root R, AE title A and host H this gives R/A/H/<study dir>/<series dir>. Each UID is
    // turned into a folder name by uidToDirectory, and the separator comes from NCaseUI.
    studydir=studydir+NCaseUI.getFileSeparator()+host+
			NCaseUI.getFileSeparator()+NCaseUI.uidToDirectory(studyUID)+
			NCaseUI.getFileSeparator()+NCaseUI.uidToDirectory(seriesUID);

    // A fresh cache writer per file picks up the current compression and Part 10 flags. With Part
    // 10 on, the file's transfer syntax is set to match before it is written.
    DicomCacheService cache=new DicomCacheService();
    cache.doCompress(storeGZips);
    cache.writePart10Files(storePart10s);
    if (storePart10s)
     {
      cache.setPart10Syntax(preferredSyntax);
      file.setTransferSyntax(preferredSyntax);
     }

    cache.storeDicomMessage(studydir,file.toDicomMessage());
   }
 }

/**
 * Returns a generated study UID that stays the same within the process for files with the same
 * patient name, birth date, patient ID, study date and study ID. Each DICOM tag falls back to a
 * plain named field, then to an empty string. The parts are joined without separators, so the key
 * is their plain concatenation.
 */
private String getUniqueStudyID(DataFile file)
 {
  StringBuffer ID=new StringBuffer();

  ID.append(file.getString("[0x0010][0x0010]",file.getString("name","")));
  ID.append(file.getString("[0x0010][0x0030]",file.getString("dob","")));
  ID.append(file.getString("[0x0010][0x0020]",file.getString("patient id","")));
  ID.append(file.getString("[0x0008][0x0020]",file.getString("date","")));
  ID.append(file.getString("[0x0020][0x0010]",file.getString("study","")));

  // The first file with a given key fixes the UID, and later lookups with the same key return it.
  String ret=(String)localUIDS.get(ID.toString());
  if (ret == null)
   {
    ret=DicomDict.uniqueInstanceID(file);
    localUIDS.put(ID.toString(),ret);
   }

   return ret;
 }

/**
 * Builds a series key and maps it through the same table as study keys. The key joins the
 * generated study UID, the series number (or the file number when absent), the first two
 * dimensions, the description or label, the process and the start time.
 */
private String getUniqueSeriesID(DataFile file)
 {
  StringBuffer ID=new StringBuffer();

  // Calling getUniqueStudyID here also registers the study key if it is new, so a file's generated
  // study and series UIDs agree with those used in store.
  ID.append(getUniqueStudyID(file));
  ID.append(file.getString("[0x0020][0x0011]",file.filenum+""));
  ID.append(file.dimension[0]);
  ID.append(file.dimension[1]);
  ID.append(file.getString("[0x0008][0x103e]",file.getString("label","")));
  ID.append(file.getString("process",""));
  ID.append(file.getString("start time",file.getString("start time[0]","")));

  String ret=(String)localUIDS.get(ID.toString());
  if (ret == null)
   {
    ret=DicomDict.uniqueInstanceID(file);
    localUIDS.put(ID.toString(),ret);
   }

  return ret;
 }

/**
 * True when every folder component of the list's root appears, in order, at the start of path.
 * Both sides are split on / and \, so mixed separators compare equal. A root with no components
 * matches any path.
 */
private boolean inThisDB(String path)
 {
  if (path == null || lastQuery == null) return false;

  // Skips the first six characters of lastQuery, the length of the file:/ prefix, before
  // splitting.
  StringTokenizer compare=new StringTokenizer(lastQuery.substring(6),"/\\");
  StringTokenizer bits=new StringTokenizer(path,"/\\");
	
  while (compare.hasMoreTokens())
   {
    if (!bits.hasMoreTokens()) return false;
    if (!compare.nextToken().equals(bits.nextToken())) return false;
   }

  return true;
 }

/**
 * Stores in array order and stops at the first file that throws, leaving the earlier files stored.
 */
public void store(DataFile[] files, String name) throws IOException
 {
  for (int i=0; i < files.length; i++) store(files[i],name);
 }

/**
 * Passes the Path column of the new row value to editSelection, and wraps any failure in a
 * QueryException.
 */
public void editEntry(String value, Hdr edits, String newValue, boolean local)
			throws QueryException
 {
  try {
       editSelection(value,edits,newValue,local,getFields().getFieldValue(newValue,"Path"));
      }
  catch (Exception E)
  { throw new QueryException("DicomStudyList edit failed:"+E); }
 }

/**
 * For a file-URL list, deletes the study folder named in the row's Path column, then removes the
 * study UID from studydb.hd in that folder's parent. For a remote list, sends a delete for the
 * study UID with all the row's fields as attributes. The row leaves the list only after the delete
 * succeeds.
 */
public void deleteEntry(String eValue) throws QueryException
 {
  if (dicomDir != null)
   throw new QueryException("DicomStudyList.deleteEntry: Not allowed in DICOMDIR");

  if (isFileURL(lastQuery))
   {
    String dir;
    // A row whose Path cannot be read is ignored without error.
    try { dir=getFields().getFieldValue(eValue,"Path").trim(); }
    catch (Exception ex) { return; }

    if (dir.startsWith("file:/")) dir=dir.substring(6);
    else if (dir.startsWith("file:")) dir=dir.substring(5);

    File F=new File(dir);

    // The folder is removed before the index update, so if that update fails, studydb.hd still
    // lists the study.
    try { deleteDirs(F,true); }
    catch (Exception ex)
     { throw new QueryException("DicomStudyList.deleteEntry: "+eValue,ex); }

    try {
	 String uid=getFields().getFieldValue(eValue,"Study UID").trim();
         // studydb.hd sits one level above the study folder, where localDicomQuery reads it.
         Hdr StudyDB=new Hdr(F.getParent()+"/studydb.hd");
         StudyDB.remove(uid);
         StudyDB.flush();
        }
    catch (Exception ex)
     { throw new QueryException("DicomStudyList.deleteEntry(DB): "+eValue,ex); }
   }
  else
   {
    try {
         deleteUID("STUDY",getFields().getFieldValue(eValue,"Study UID").trim(),
				new Hdr(getFields().getAllFieldValues(eValue,true)));
        }
    catch (Exception ex)
	{ throw new QueryException("DicomStudyList.deleteEntry(N-DELETE): "+eValue,ex); }
   }

  // A row that is no longer in the list gives -1, and nothing is removed.
  int index=getIndexOf(eValue);
  if (index >= 0) removeElementAt(index);
 }

/**
 * Deletes a study by UID. When the UID is not among the current rows, a temporary list with the
 * same login, services, proxy, storage root and name is queried for just that UID, and the delete
 * runs on that list. No match there throws.
 */
public void deleteInstance(String studyUID) throws QueryException
 {
  DicomStudyList SL=this;

  int index=SL.findEntryWithValue("Study UID",studyUID);

  if (index < 0)
   {
    SL=new DicomStudyList(getLastQuery());
    SL.setLogin(login);
    SL.setServices(services);
    SL.setProxy(getProxy());
    SL.setStorageRoot(studyRoot);
    SL.setName(getName());

    SL.initFields();
    SL.setParameter("[0x0020][0x000d]",studyUID);
    SL.doQuery();

    index=SL.findEntryWithValue("Study UID",studyUID);
    if (index < 0)
     throw new QueryException("DicomStudyList.deleteInstance:  No Such Study Instance:"+studyUID);
   }

  SL.deleteEntry((String)SL.getElementAt(index));
 }

public void deleteInstance(String studyUID, String seriesUID) throws QueryException
 { deleteInstance(studyUID,seriesUID,false); }

/**
 * Deletes one series. It finds the study as above, expands it to its series list and deletes the
 * matching series row. With aggressive set and this being the study's only series, the whole study
 * is deleted instead, so no empty study is left.
 */
public void deleteInstance(String studyUID, String seriesUID, boolean aggressive)
				throws QueryException
 {
  DicomStudyList SL=this;

  int index=SL.findEntryWithValue("Study UID",studyUID);

  if (index < 0)
   {
    SL=new DicomStudyList(getLastQuery());
    SL.setLogin(login);
    SL.setServices(services);
    SL.setProxy(getProxy());
    SL.setStorageRoot(studyRoot);
    SL.setName(getName());

    SL.initFields();
    SL.setParameter("[0x0020][0x000d]",studyUID);
    SL.doQuery();

    index=SL.findEntryWithValue("Study UID",studyUID);
    if (index < 0)
     throw new QueryException("DicomStudyList.deleteInstance:  No Such Study Instance:"+studyUID);
   }

  // getExpansionInstance returns null when maxQueryLevel is 2 or less, so this lookup relies on a
  // higher level.
  DicomSeriesList QL=(DicomSeriesList)SL.getExpansionInstance((String)SL.getElementAt(index));
  QL.doQuery();
  int seriesIndex=QL.findEntryWithValue("Series UID",seriesUID);

  if (seriesIndex < 0)
   throw new QueryException("DicomStudyList.deleteInstance:  No Such Series Instance:"+seriesUID);

  if (aggressive && QL.size() == 1)
   SL.deleteEntry((String)SL.getElementAt(index));
  else QL.deleteEntry((String)QL.getElementAt(seriesIndex));
 }

public void deleteInstance(String studyUID, String seriesUID, String imageUID)
					throws QueryException
 { deleteInstance(studyUID,seriesUID,imageUID,false); }

public void deleteInstance(String studyUID, String seriesUID, String imageUID, boolean aggressive)
				throws QueryException
 {
  DicomStudyList STL=this;

  int index=STL.findEntryWithValue("Study UID",studyUID);

  if (index < 0)
   {
    STL=new DicomStudyList(getLastQuery());
    STL.setLogin(login);
    STL.setServices(services);
    STL.setProxy(getProxy());
    STL.setStorageRoot(studyRoot);
    STL.setName(getName());

    STL.initFields();
    STL.setParameter("[0x0020][0x000d]",studyUID);
    STL.doQuery();

    index=STL.findEntryWithValue("Study UID",studyUID);
    if (index < 0)
     throw new QueryException("DicomStudyList.deleteInstance:  No Such Study Instance:"+studyUID);
   }

  DicomSeriesList SL=(DicomSeriesList)STL.getExpansionInstance((String)STL.getElementAt(index));
  SL.initFields();
  SL.doQuery();

  index=SL.findEntryWithValue("Series UID",seriesUID);

  if (index < 0)
   throw new QueryException("DicomStudyList.deleteInstance:  No Such Series Instance:"+seriesUID);

  DicomImageList QL=(DicomImageList)SL.getExpansionInstance((String)SL.getElementAt(index));
  // Show.instuid is set before initFields, which reads service options, so the option is in place
  // when the image list builds its columns.
  QL.setServiceOption("Show.instuid","true");
  QL.initFields();
  QL.doQuery();

  index=QL.findEntryWithValue("Image UID",imageUID);
  if (index < 0)
   throw new QueryException("DicomStudyList.deleteInstance:  No Such Instance:"+imageUID);

  // When the image is the last one in its series, aggressive mode deletes the series instead. That
  // call may in turn remove the whole study if it was the study's only series.
  if (aggressive && QL.size() == 1)
   STL.deleteInstance(studyUID,seriesUID,true);
  else QL.deleteEntry((String)QL.getElementAt(index));
 }

public void nodeCreated(DefaultMutableTreeNode node) { }

/**
 * Expands only PatientTreeNode nodes, using the node's text as the row value to build the series
 * list. A list that is already retrieving is left alone.
 */
public void expand(DefaultMutableTreeNode node, int maxnodes)
 {
  if (!(node instanceof PatientTreeNode)) return;

  PatientTreeNode cnode=(PatientTreeNode)node;

  DicomListModel SL=(DicomListModel)getExpansionInstance(cnode.toString());

  if (!SL.getRetrieving()) expanding(SL,cnode,maxnodes);
 }

/**
 * Matches getExpansionInstance, which returns null at level 2 or less. The value itself is not
 * examined.
 */
public boolean isExpandable(String value)
 {
  if (maxQueryLevel <= 2) return false;

  return true;
 }

/**
 * Builds a DicomSeriesList for one study row. The current query parameters are copied and narrowed
 * with the row's patient name, patient ID, study UID, study ID and study date. Any column that
 * cannot be read is left out rather than failing, so an empty row value yields just the copied
 * parameters.
 */
public QueryListModel getExpansionInstance(String value)
 {
  if (maxQueryLevel <= 2) return null;

  String studyUID=null,name=null,pid=null,aid=null,date=null;

  try { studyUID=getFields().getFieldValue(value,"Study UID").trim(); }
  catch (Exception ex) { }
  try { name=getFields().getFieldValue(value,"Patient Name").trim(); }
  catch (Exception ex) { }
  try { pid=getFields().getFieldValue(value,"Patient ID").trim(); }
  catch (Exception ex) { }
  try { aid=getFields().getFieldValue(value,"Study ID").trim(); }
  catch (Exception ex) { }
  try { date=getFields().getFieldValue(value,"Study Date").trim(); }
  catch (Exception ex) { }

  Hashtable params=getParamsCopy();

  if (name != null) params.put("[0x0010][0x0010]",name);
  if (pid != null) params.put("[0x0010][0x0020]",pid);
  if (studyUID != null) params.put("[0x0020][0x000d]",studyUID);
  if (aid != null) params.put("[0x0020][0x0010]",aid);
  if (date != null) params.put("[0x0008][0x0020]",date);

  // Modality keys are dropped unless the user filter sets [0x0008][0x0060]. Without that filter,
  // the series list is not limited by the modalities used to find the study.
  Hdr filter=NCaseUI.getUserFilter();
  if (filter == null) { params.remove("[0x0008][0x0060]"); params.remove("[0x0008][0x0061]"); }
  else if (filter.getString("[0x0008][0x0060]") == null)
   { params.remove("[0x0008][0x0060]"); params.remove("[0x0008][0x0061]"); }

  String path=null;
  try { path=getFields().getFieldValue(value,"Path").trim(); }
  catch (Exception ex) { }
  // The series list reads from the row's Path when it has one, and otherwise from the same source
  // as this list.
  if (path == null || path.length() < 1) path=getLastQuery();

  DicomSeriesList SL=null;
  if (dicomDir != null) SL=new DicomSeriesList(dicomDir,path,params,false);
  else SL=new DicomSeriesList(path,params,false);
  SL.setLogin(login);
  SL.setServices(services);
  SL.setMaxQueryLevel(maxQueryLevel);
  SL.setProxy(getProxy());
  SL.setStorageRoot(studyRoot);
  SL.setName(getName());
  // The child inherits this list's login, services, query level, proxy, storage root, name and
  // delete permission.
  SL.setCanDeleteInstances(isDeletable(value));

  return SL;
 }

/**
 * Builds an expansion from an empty row, so only the copied parameters apply, then points it at
 * the given study UID.
 */
public DicomSeriesList getSeriesExpansion(String study)
 {
  DicomSeriesList SL=(DicomSeriesList)getExpansionInstance("");

  SL.setParameter("[0x0020][0x000d]",study);

  return SL;
 }

/**
 * Returns the same four tags whatever includeAll is.
 */
public String[] getParameterNames(boolean includeAll)
{ return new String[] {
			"[0x0008][0x2111]",
			"[0x0010][0x0020]",
			"[0x0010][0x0010]",
			"[0x0020][0x000d]"
		      }; }

/**
 * Runs one study-level query and fills the list. The query string picks the source: null searches
 * every local storage root, a file URL searches one local folder or DICOMDIR, and anything else is
 * sent as a find to a remote service. Every exit after the early checks sets percentThru to 100,
 * clears updating and records the elapsed seconds in lastQueryTook, including when it throws.
 */
public void doQuery(String query) throws QueryException
 { 
  long queryStart=System.currentTimeMillis();
  setQuery(query);

  // Skipped while the list is retrieving or being edited. It reports zero time and leaves the rows
  // untouched.
  if (getRetrieving() || getEditing()) { lastQueryTook=0.0; return; }

  if (storeChannel != null)	// do not damage transfer with query...
   {
    lastQueryTook=0.0;
    return;
   }

  // Rows are cleared before querying, so a failing query leaves an empty list.
  percentThru=0;
  setUpdating(true);
  removeAllElements();

  // Collects extra attributes for the find. Each parameter read below is normalised the same way:
  // null, the text "null" or a blank value becomes an empty string.
  Hashtable optionals=new Hashtable();

  String patID=getParameter("[0x0010][0x0020]");
  if (patID == null || patID.equals("null") || patID.trim().length() == 0)
   patID="";

  if (getServiceOptionBoolean("Query.otherids",true))
   {
    String tmp=getParameter("[0x0010][0x1000]");
    if (tmp == null || tmp.equals("null") || tmp.trim().length() == 0) tmp="";
    optionals.put("[0x0010][0x1000]",tmp);
   }

  if (getServiceOptionBoolean("Query.pataddr",true))
   {
    String tmp=getParameter("[0x0010][0x1040]");
    if (tmp == null || tmp.equals("null") || tmp.trim().length() == 0) tmp="";
    optionals.put("[0x0010][0x1040]",tmp);
   }

  // Unlike most optional keys, this one is added only when a value was given.
  String tmp=getParameter("[0x0010][0x2154]");
  if (tmp == null || tmp.equals("null") || tmp.trim().length() == 0) tmp="";
  if (tmp.length() > 0) optionals.put("[0x0010][0x2154]",tmp);

  String patName=getParameter("[0x0010][0x0010]");
  if (patName == null || patName.equals("null") || patName.trim().length() == 0)
   patName="";

  String accNum=getParameter("[0x0008][0x0050]");
  if (accNum == null || accNum.equals("null") || accNum.trim().length() == 0)
   accNum="";
  optionals.put("[0x0008][0x0050]",accNum);

  String studyUID=getParameter("[0x0020][0x000d]");
  if (studyUID == null || studyUID.equals("null") || studyUID.trim().length() == 0)
   studyUID="";
  optionals.put("[0x0020][0x000d]",studyUID);

  // These two values are read from parameter keys in group 0000. They are sent under different
  // tags, [0x0008][0x0054] and [0x0040][0x0241], and only when present.
  String rETitle=getParameter("[0x0000][0x0600]");
  if (rETitle == null || rETitle.equals("null") || rETitle.trim().length() == 0) rETitle=null;

  String rCompName=getParameter("[0x0000][0x1030]");
  if (rCompName == null || rCompName.equals("null") || rCompName.trim().length() == 0) rCompName=null;

  if (rETitle != null) optionals.put("[0x0008][0x0054]",rETitle);
  if (rCompName != null) optionals.put("[0x0040][0x0241]",rCompName);

  // Query.modalities takes precedence. The list tag [0x0008][0x0061] is sent, filled from its own
  // parameter or else from the single modality parameter [0x0008][0x0060]. The single tag is sent
  // only when the list option is off.
  if (getServiceOptionBoolean("Query.modalities",true))
   {
    String mods=getParameter("[0x0008][0x0061]");
    if (mods == null || mods.equals("null") || mods.trim().length() == 0)
     {
      mods=getParameter("[0x0008][0x0060]");
      if (mods == null || mods.equals("null") || mods.trim().length() == 0) mods="";
     }
    optionals.put("[0x0008][0x0061]",mods);
   }
  else if (getServiceOptionBoolean("Query.modality",true))
   {
    String mod=getParameter("[0x0008][0x0060]");
    if (mod == null || mod.equals("null") || mod.trim().length() == 0) mod="";
    optionals.put("[0x0008][0x0060]",mod);
   }

  if (getServiceOptionBoolean("Query.sex",true))
   {
    String tmpx=getParameter("[0x0010][0x0040]");
    if (tmpx == null || tmpx.equals("null") || tmpx.trim().length() == 0) tmpx="";
    optionals.put("[0x0010][0x0040]",tmpx);
   }

  if (getServiceOptionBoolean("Query.insertdate",false))
   {
    String tmpx=getParameter("[0x0008][0x0012]");
    if (tmpx == null || tmpx.equals("null") || tmpx.equals("-") || tmpx.trim().length() == 0)
     tmpx="";
    // Insert-date ranges are normalised end by end. "A-B" has both ends normalised, and "-B" keeps
    // an open start. For "A-" the second nextToken throws; that is caught and gives "A-". If both
    // ends normalise to empty, the original text is kept. A single value is normalised as a date,
    // and one-character values pass through unchanged.
    if (tmpx.length() > 1)
     {
      if (tmpx.indexOf("-") >= 0)
       {
	String L="";
	String U="";
        try {
             StringTokenizer range=new StringTokenizer(tmpx,"-");
             if (!tmpx.trim().startsWith("-"))
              L=NCaseUI.getNormalizedDate(range.nextToken(),null);
             U=NCaseUI.getNormalizedDate(range.nextToken(),null);
            }
	catch (Exception ex) { }
	if (L.length() > 0 && U.length() > 0) tmpx=L+"-"+U;
	else if (L.length() > 0) tmpx=L+"-";
	else if (U.length() > 0) tmpx="-"+U;
       }
      else tmpx=NCaseUI.getNormalizedDate(tmpx,null);
     }
    optionals.put("[0x0008][0x0012]",tmpx);

    tmpx=getParameter("[0x0008][0x0013]");
    if (tmpx == null || tmpx.equals("null") || tmpx.equals("-") || tmpx.trim().length() == 0)
     tmpx="";
    optionals.put("[0x0008][0x0013]",tmpx);
   }

  String referring=getParameter("[0x0008][0x0090]");
  if (referring == null || referring.equals("null") || referring.trim().length() == 0)
   referring="";
  // The referring physician is sent when the option asks for it or when a value was given, so a
  // supplied value is never dropped.
  if (getServiceOptionBoolean("Query.referrer",false) || referring.length() > 0)
   optionals.put("[0x0008][0x0090]",referring);

  if (getServiceOptionBoolean("Query.source",false))
   {
    String tmpx=getParameter("[0x0008][0x0080]");
    if (tmpx == null || tmpx.equals("null") || tmpx.trim().length() == 0) tmpx="";
    optionals.put("[0x0008][0x0080]",tmpx);
   }

  if (getServiceOptionBoolean("Query.procedure",false))
   {
    String tmpx=getParameter("[0x0032][0x1060]");
    if (tmpx == null || tmpx.equals("null") || tmpx.trim().length() == 0) tmpx="";
    optionals.put("[0x0032][0x1060]",tmpx);
   }

  if (getServiceOptionBoolean("Query.studydes",true))
   {
    String tmpx=getParameter("[0x0008][0x1030]");
    if (tmpx == null || tmpx.equals("null") || tmpx.trim().length() == 0) tmpx="";
    optionals.put("[0x0008][0x1030]",tmpx);
   }

  if (getServiceOptionBoolean("Query.studystate",false))
   {
    String tmpx=getParameter("[0x0032][0x000a]");
    if (tmpx == null || tmpx.equals("null") || tmpx.trim().length() == 0) tmpx="";
    optionals.put("[0x0032][0x000a]",tmpx);
   }

  if (getServiceOptionBoolean("Query.studytime",true))
   {
    String tmpx=getParameter("[0x0008][0x0030]");
    if (tmpx == null || tmpx.equals("null") || tmpx.trim().length() == 0) tmpx="";
    if (tmpx.length() > 0)
     {
      int mid;
      // A time range is normalised at each end and padded or cut to six digits. For example, if
      // the ends normalise to 0800 and 1730, the span becomes 080000-173000. The two checks below
      // restore a leading or trailing dash when an input end was open and the span lost it.
      if ((mid=tmpx.indexOf("-")) >= 0)
       {
	String from=NCaseUI.getNormalizedTime(tmpx.substring(0,mid));
	String to=NCaseUI.getNormalizedTime(tmpx.substring(mid+1));
	String span="";
	if (from.length() > 0) span=(from+"000000").substring(0,6);
	if (to.length() > 0) span=span+"-"+(to+"000000").substring(0,6);

	if (tmpx.startsWith("-") && !span.startsWith("-"))
	 span="-"+span;
	if (tmpx.endsWith("-") && !span.endsWith("-"))
	 span=span+"-";
	tmpx=span;
       }
      else tmpx=NCaseUI.getNormalizedTime(tmpx);
     }
    optionals.put("[0x0008][0x0030]",tmpx);
   }

  // With Query.dob on (the default), a given birth date is normalised; otherwise an empty value is
  // sent.
  if (getServiceOptionBoolean("Query.dob",true))
   {
    String dob=getParameter("[0x0010][0x0030]");
    if (dob != null && !dob.equals("null") && dob.trim().length() != 0)
	dob=NCaseUI.getNormalizedDate(dob,null);
    else dob="";
    optionals.put("[0x0010][0x0030]",dob);
   }

  String date=getParameter("[0x0008][0x0020]");

  if (date == null || date.equals("null") || date.trim().length() == 0 ||
      date.trim().equals("-")) date="";

  // A closed range with equal ends, such as D-D, collapses to D. A value starting with a dash
  // (index 0) is left as it is.
  if (date.indexOf("-") > 0)
   {
    int mark=date.indexOf("-");
    String left=date.substring(0,mark);

    if (date.length() > mark+1)
     {
      String right=date.substring(mark+1);
      if (left.equals(right)) date=left;
     }
   }

  // Asks for the two totals attributes, sent with empty values.
  if (getServiceOptionBoolean("Query.totals",true))
   {
    optionals.put("[0x0020][0x1206]","");
    optionals.put("[0x0020][0x1208]","");
   }

  String id=getParameter("[0x0020][0x0010]");
  if (id == null || id.equals("null") || id.trim().length() == 0) id="";

  // With no query string, every local storage root is searched in turn. Rows from all roots
  // accumulate, because rows were cleared only once above.
  if (query == null)
   {
    setUpdating(true);
    String[] list=NCaseUI.getLocalStorageRoots();
    try {
         for (int i=0; i < list.length; i++)
          { localDicomQuery(list[i]); }
        }
    catch (QueryException ex)
     { percentThru=100; setUpdating(false); lastQueryTook=((double)(System.currentTimeMillis()-queryStart))/1000.0;
       throw ex; }
    percentThru=100;
    setUpdating(false);
    lastQueryTook=((double)(System.currentTimeMillis()-queryStart))/1000.0;
    return;
   }
  else if (isFileURL(query))
   {
    if (query.startsWith("file:/")) query=query.substring(6);
    else if (query.startsWith("file:")) query=query.substring(5);

    // A relative path, with no leading separator and no drive colon, is resolved against the
    // server path. The resolved file URL is saved with setQuery so later calls start from it.
    if (!query.startsWith("/") && !query.startsWith("\\") && query.indexOf(":") < 0)
     {
      query=NCaseUI.getLocalPathVariant(NCaseUI.getServer()+"/"+query);
      setQuery("file:/"+query);		// next time
     }

    try { localDicomQuery(query); }
    catch (QueryException ex)
     { percentThru=100; setUpdating(false); lastQueryTook=((double)(System.currentTimeMillis()-queryStart))/1000.0;
       throw ex; }
    percentThru=100;

    setUpdating(false);
    lastQueryTook=((double)(System.currentTimeMillis()-queryStart))/1000.0;
    return;
   }

  // Remote find: percentThru moves to 1, 2 and then 80 before results are read. Failures inside
  // the find and failures opening the association are wrapped with different messages, and both
  // close the association.
  try {
       percentThru=1;
       openAssociation("1.2.840.10008.5.1.4.1.2.2.1",false);
       percentThru=2;
       try {
	    myService.find(patID,patName,date,id,studyUID,null,1,false,optionals);

	    percentThru=80;	// trying to show some progress...

	    // Results are read while the association is still open. It is closed only after this
	    // returns.
	    readQueryResults(myService);
	   }
       catch (Exception ex)
	{ percentThru=100; setUpdating(false); closeAssociation(); lastQueryTook=((double)(System.currentTimeMillis()-queryStart))/1000.0;
	  throw new QueryException("DICOM study root query",ex); }
      }
  catch (Exception ex)
   { percentThru=100; setUpdating(false); closeAssociation(); lastQueryTook=((double)(System.currentTimeMillis()-queryStart))/1000.0;
     throw new QueryException("DICOM Association failed",ex); }

  closeAssociation();

  // The delete-rights check runs once, after the first successful remote query, filling the cache
  // that isDeletable relies on.
  if (!hasReadRights)
   {
    canDeleteInstances=canDeleteServerInstances();
    hasReadRights=true;
   }

  percentThru=100;
  setUpdating(false);
  lastQueryTook=((double)(System.currentTimeMillis()-queryStart))/1000.0;
 }

/**
 * Reads one local archive, where root is either a folder or a file with one of the two names
 * accepted below. When a DICOMDIR is found, its study rows are added as they are. Otherwise each
 * subfolder with a studydb.hd adds one row per study entry, padded up to the Path column and ended
 * with that study's file URL. Any failure becomes a QueryException.
 */
protected void localDicomQuery(String root) throws QueryException
 {
  percentThru=2;
  buildingStudyList=false; // remember
  try {
       File dir=new File(root);

       if (!dir.exists()) throw new IOException("No such archive directory "+root);

       String dicom=root;

       if (!dir.isDirectory())
        {
         String name=dir.getName();
         if (!"DICOMDIR".equalsIgnoreCase(name) && !"criDmoiD".equalsIgnoreCase(name))
	  throw new IOException("Unsupported archive "+root);
        }
       else dicom=root+NCaseUI.getFileSeparator()+"DICOMDIR";

       if (new File(dicom).exists())
        {
         // A DicomDir that is already loaded is kept. The list therefore reuses the first DICOMDIR
         // it reads on later queries, and from then on many methods take their DICOMDIR branch.
         if (dicomDir == null) dicomDir=new DicomDir(dicom,NCaseUI.getBoolean("debug.dcmfiles"),this);
         buildingStudyList=true;
         String[] entries=dicomDir.getStudies(getFields(),this);
         for (int i=0; i < entries.length; i++)
          { addElement(entries[i]); }
        }
       else if (dir.isDirectory())
        {
         File[] list=dir.listFiles();

         // listFiles returns null when the folder cannot be read. The query then ends early,
         // skipping filtering and the later progress steps.
         if (list == null) return;

	 ListFields fields=getFields();

	 // Character position where the Path column starts. Each stored study line is padded to it, so
	 // the appended file URL lands in that column.
	 int bkmrk=fields.getField(fields.getFieldIndex("Path")).start();

         for (int i=0; i < list.length; i++)
          {
           // Progress spans 2 to 92 over the subfolders. With 10 subfolders, the sixth (i=5)
           // reports 2+450/10 = 47. Multiplying before dividing keeps small counts from rounding
           // to zero.
           percentThru=2+i*90/list.length;

	   if (!list[i].isDirectory()) continue;

	   String sub=list[i]+NCaseUI.getFileSeparator();

	   Hdr studydb;
	   // A subfolder without studydb.hd is skipped.
	   try { studydb=new Hdr(sub+"studydb.hd"); }
	   catch (FileNotFoundException ex) { continue; }

	   Enumeration keyzp=studydb.keys();
	   Enumeration vals=studydb.elements();

	   // Called for each subfolder before findNextPath is given UIDpathlength and UIDstripdots.
	   // findNextPath maps each study UID key to the folder name used in the row's path.
	   getUIDConversionSettings(studydb,sub);

	   while (keyzp.hasMoreElements())
	    {
	     String uid=findNextPath(null,null,sub,(String)keyzp.nextElement(),UIDpathlength,
								UIDstripdots);

	     // Keys and values are taken in step, one of each per study.
	     String study=(String)vals.nextElement();

	     // When original fields are defined, the patient name is converted with fromUnicode before
	     // the row is built.
	     ListFields orig=getOriginalFields();
	     if (orig != null)
	      study=orig.setFieldValue(study,"Patient Name",
				NCaseUI.fromUnicode(orig.getFieldValue(study,"Patient Name")));

	     addFixedElement(ListFields.padField(study,bkmrk)+"file:/"+sub+uid,fields);
	    }
          }
        }
       else throw new IOException("Missing DICOMDIR");
      }
  catch (Exception ex) { throw new QueryException("DicomStudyList.localDicomQuery",ex); }

  percentThru=94;

  // Applies the list's filters to the collected rows before progress reaches 99. doQuery sets 100
  // afterwards.
  filterResults();

  percentThru=99;
 }

public String[] getDataURLs(int index)
 {
  String study=getFields().getFieldValue((String)getElementAt(index),"Study UID").trim();

  String[] ret=new String[1];
  if (dicomDir != null) ret[0]="dicomdir://"+dicomDir.path+"!/"+study;
  else if (lastQuery.startsWith("file:")) ret[0]=getFields().getFieldValue((String)getElementAt(index),"Path").trim();
  else ret[0]=lastQuery+"/"+study;

  return ret;
 }

public DataFile[] getDataFiles(int index, ProgressInfo progress)
 { return getDataFiles(index,progress,null,(String[][])null); }

/**
 * With exclusions or architectures and a level above 2, files are collected series by series so
 * those can be applied; otherwise the whole study is read at once. Local folder stores are walked
 * from seriesdb.hd to each series' imagedb.hd. Other sources, and any exception while reading,
 * fall back to fetchFiles for the study UID.
 */
public DataFile[] getDataFiles(int index, ProgressInfo progress, String[] exclusions,
			       String[][] architectures)
 {
  if ((exclusions != null || architectures != null) && maxQueryLevel > 2)
   return getExpansionDataFiles(index,progress,exclusions,architectures);

  String studyUID=getFields().getFieldValue((String)getElementAt(index),"Study UID").trim();
  getFields().getFieldValue((String)getElementAt(index),"Study ID").trim();
  getFields().getFieldValue((String)getElementAt(index),"Study Date").trim();
  getFields().getFieldValue((String)getElementAt(index),"Patient Name").trim();
  getFields().getFieldValue((String)getElementAt(index),"Patient ID").trim();
  try {
       if (dicomDir != null) return dicomDir.getDataFiles(studyUID,null);
       else
        {
         String local=getFields().getFieldValue((String)getElementAt(index),"Path").trim();
	 if (local.startsWith("file:"))
          {
	   if (local.startsWith("file:/")) local=local.substring(6)+NCaseUI.getFileSeparator();
	   else local=local.substring(5)+NCaseUI.getFileSeparator();

	   // seriesdb.hd in the study folder lists the series UIDs. Each is mapped to its folder name
	   // with the conversion settings loaded for this folder.
	   Hdr series=new Hdr(local+"seriesdb.hd");

	   getUIDConversionSettings(series,local);

           Enumeration series_uids=series.keys();

           DicomFile[] ret=null;

           while (series_uids.hasMoreElements())
            {
             String suid=findNextPath(null,null,local,(String)series_uids.nextElement(),UIDpathlength,
								UIDstripdots);

	     String sdir=local+suid+NCaseUI.getFileSeparator();

	     Hdr images=new Hdr(sdir+"imagedb.hd");
	     getUIDConversionSettings(images,sdir);
	     Enumeration image_uids=images.keys();

	     // One slot per imagedb.hd entry. An entry for which none of the four filename variants
	     // exists leaves its slot null.
	     DicomFile[] inst=new DicomFile[images.size()];

	     for (int i=0; i < inst.length; i++)
	      {
	       String iuid=findFilePath(null,null,sdir,(String)image_uids.nextElement(),
								UIDpathlength,UIDstripdots);
	       // Filenames are tried bare, then with .dcm, .gz and .dcm.gz, and the first one that
	       // exists is used.
	       File test=new File(sdir+iuid);
	       if (test.exists()) inst[i]=new DicomFile(sdir+iuid);
	       else
	        {
		 test=new File(sdir+iuid+".dcm");
		 if (test.exists()) inst[i]=new DicomFile(sdir+iuid+".dcm");
	         else
		  {
		   test=new File(sdir+iuid+".gz");
		   if (test.exists()) inst[i]=new DicomFile(sdir+iuid+".gz");
		   else
		    {
		     test=new File(sdir+iuid+".dcm.gz");
		     if (test.exists()) inst[i]=new DicomFile(sdir+iuid+".dcm.gz");
		    }
		  }
	        }
              }

	     // Series arrays are appended in the order seriesdb.hd yields them. If seriesdb.hd has no
	     // entries, ret stays null and null is returned.
	     if (ret == null) ret=inst;
	     else
	      {
	       try {
		    DicomFile[] tmp=new DicomFile[inst.length+ret.length];
		    System.arraycopy(ret,0,tmp,0,ret.length);
		    System.arraycopy(inst,0,tmp,ret.length,inst.length);
		    ret=tmp;
                   }
	       catch (Exception ee)
	        {
		 NCaseUI.trace("DicomStudyList","getDataFiles => "+ee,2);
		 return null;
		}
	      }
            }

           return ret;
	  }
        }
      }
  catch (Exception ex) { ex.printStackTrace(); }

  DataFile[] files=null;

  files=fetchFiles(studyUID,null,progress);

  return files;
 }

/**
 * Queries the study's series and skips those whose description matches an exclusion, ignoring
 * case; blank descriptions are never excluded. The files of the remaining series are gathered. A
 * series whose description matches the first entry of an architectures row gets the architectures
 * passed on, and the others are read plainly. If the series query fails, the whole study is read
 * without exclusions.
 */
public DataFile[] getExpansionDataFiles(int index, ProgressInfo progress,
					String[] exclusions, String[][] architectures)
 {
  DicomSeriesList SL=(DicomSeriesList)getExpansionInstance((String)getElementAt(index));
  try { SL.doQuery(); }
  catch (Exception ex)
   {
    NCaseUI.trace("DicomStudyList","getExpansionDataFiles - expansion failed:"+ex,3);
    return getDataFiles(index,progress,null,(String[][])null);
   }

  Vector files=new Vector();

  ListFields fields=SL.getFields();
  // progress must not be null here, because the series count is added to it before any files are
  // read.
  progress.numberOfSeries+=SL.size();

  // Copies this list's data-file listeners onto the series list before any of its files are read.
  copyDataFileListeners(SL);

  for (int i=0; i < SL.size(); i++)
   {
    String serdes=fields.getFieldValue((String)SL.elementAt(i),"Series Description");
    boolean excluded=false;
    if (exclusions != null && serdes.trim().length() > 0)
     for (int j=0; j < exclusions.length; j++)
      if (serdes.equalsIgnoreCase(exclusions[j])) { excluded=true; break; }

    if (!excluded)
     {
      DataFile[] these=null;
      if (architectures != null)
       {
	boolean found=false;
	for (int k=0; k < architectures.length; k++)
	 if (serdes.equalsIgnoreCase(architectures[k][0]))
	  {
	   these=SL.getDataFiles(i,progress,null,architectures);
	   found=true;
	   break;
          }
	if (!found) these=SL.getDataFiles(i,progress,null,(String[][])null);
       }
      else these=SL.getDataFiles(i,progress,null,(String[][])null);

      if (these != null)
       {
	for (int j=0; j < these.length; j++)
	 files.addElement(these[j]);
       }
     }
   }

  // The series list is disposed once its files are gathered. The files are returned in series
  // order.
  SL.dispose();

  DataFile[] ret=new DataFile[files.size()];
  for (int i=0; i < ret.length; i++)
   ret[i]=(DataFile)files.elementAt(i);

  return ret;
 }

/**
 * Turns events with id 8 into this list's progress. While a DICOMDIR is being read they map into
 * 80-100, so 50% gives 90. Otherwise they map into 2-80, so 50% gives 2+39 = 41. Other ids go to
 * the parent class.
 */
public void dataUpdate(DataFileEvent e)
 {
  if (e.eventId == 8)
   {
    if (buildingStudyList) percentThru=80+20*e.percentThru/100;
    else percentThru=2+78*e.percentThru/100;
   }
  else super.dataUpdate(e);
 }

public DataFile[] getDataFiles(String instance) throws IOException
 { return getDataFiles(instance,null); }

/**
 * Expands an instance string with listAllInstances and opens every result. Local paths (file:
 * prefixed or without ://) become DicomFile objects, trying the .dcm, .gz and .dcm.gz variants
 * when the bare name is missing. DICOM URLs go through fetchFiles. An empty fetch is only traced,
 * but an exception on any entry aborts the whole call. Returns null only when listAllInstances
 * gives null.
 */
public DataFile[] getDataFiles(String instance, ProgressInfo progress) throws IOException
 {
  String[] list=listAllInstances(instance);

  if (list == null) return null;

  Vector vDataFiles=new Vector();
  for (int i=0; i < list.length; i++)
   {
    if (list[i].startsWith("file:") || list[i].indexOf("://") < 0)
     {
      String fn=list[i];
      if (fn.startsWith("file:/")) fn=fn.substring(6);
      File file=new File(fn);
				// try variants...
      if (!file.exists())
       {
	file=new File(fn+".dcm");
	if (file.exists()) fn=fn+".dcm";
	else
	 {
	  file=new File(fn+".gz");
	  if (file.exists()) fn=fn+".gz";
	  else
	   {
	    file=new File(fn+".dcm.gz");
	    if (file.exists()) fn=fn+".dcm.gz";
	   }
         }
       }
       
      try { vDataFiles.addElement(new DicomFile(fn)); }
      catch (Exception e) { throw new IOException("DicomStudyList getDataFiles:"+list[i]+" =>"+e); }
     }
    else
     {
      DicomURL url=new DicomURL(list[i]);
			// came from listAllInstances
      try {
           DataFile[] datafiles=fetchFiles(url.getStudyUID(),
					   url.getSeriesUID(),
					   url.getInstanceUID(),
					   progress);

           if (datafiles == null || datafiles.length == 0)
	    {
	     NCaseUI.trace("DicomStudyList","getDataFiles("+instance+
			       ") is Empty or Missing<"+datafiles+">",3);
	    }
           else for (int j=0; j < datafiles.length; j++)
            { vDataFiles.addElement(datafiles[j]); }
          }
      catch (Exception ex)
       { throw new IOException("DicomStudyList getDataFiles("+url+")=>"+ex); }
     }	
   }

  DataFile[] ret=new DataFile[vDataFiles.size()];
  for (int m=0; m < ret.length; m++)
   ret[m]=(DataFile)vDataFiles.elementAt(m);

  return ret;
 }
				// return list of file: strings or dicom studies
public String[] listAllInstances(String queryString)
 {
				// if file or local query...
  if (dicomDir != null)		// study, series, or image by path . . .
   {
    if (queryString.startsWith("file:")) return new String[] { queryString };

    // In DICOMDIR mode, the part after !/ is a study[/series[/instance]] path. Three or more parts
    // already name an instance and are returned as they are. Two parts list that series' images,
    // and one part lists every image of every series in the study. A string without !/ gives null.
    int mid=queryString.indexOf("!/");

    if (mid < 0) return null;

    String subPath=queryString.substring(mid+2);

    // Image Path columns are relative to the folder holding the DICOMDIR, so they are joined to it
    // to form file: URLs.
    String pathwhere=new File(dicomDir.path).getParent();

    StringTokenizer bits=new StringTokenizer(subPath,"/");

    int nBits=bits.countTokens();

    if (nBits >= 3) return new String[] { queryString };
    else if (nBits == 2)		// level 2...
     {
      queryString=bits.nextToken();
      subPath=bits.nextToken();

      Hashtable params=getParamsCopy();
      params.put("[0x0020][0x000d]",queryString);
      params.put("[0x0020][0x000e]",subPath);

      DicomImageList list=new DicomImageList(dicomDir,lastQuery,params,false);
      list.setServices(services);
      list.initFields();

      try { list.doQuery(); }
      catch (Exception ex)
       {
        NCaseUI.trace("DicomStudyList","listAllInstances:dicomDir series list error>"+ex,2);
	return null;
       }

       Vector vFiles=new Vector();
       ListFields fields=list.getFields();

       for (int i=0; i < list.size(); i++)
	vFiles.addElement("file:/"+pathwhere+"/"+
				fields.getFieldValue((String)list.elementAt(i),"Path"));

       String[] ret=new String[vFiles.size()];
       for (int i=0; i < ret.length; i++) ret[i]=(String)vFiles.elementAt(i);

      return ret;
     }
    else if (nBits == 1)			// expand the series list...
     {
      queryString=bits.nextToken();

      Hashtable params=getParamsCopy();
      params.put("[0x0020][0x000d]",queryString);

      DicomSeriesList list=new DicomSeriesList(dicomDir,lastQuery,params,false);
      list.setServices(services);
      list.initFields();

      try { list.doQuery(); }
      catch (Exception ex)
       {
        NCaseUI.trace("DicomStudyList","listAllInstances:dicomDir expansion error>"+ex,2);
	return null;
       }

      ListFields fields=list.getFields();

      Vector vFiles=new Vector();

      // A series whose image query fails is skipped, so the other series are still listed.
      for (int i=0; i < list.size(); i++)
       {
	subPath=fields.getFieldValue((String)list.elementAt(i),"Series UID");

	params.put("[0x0020][0x000e]",subPath);
	DicomImageList IL=new DicomImageList(dicomDir,lastQuery,params,false);
	IL.setServices(services);
	IL.initFields();
	try { IL.doQuery(); }
        catch (Exception ex)
         {
          NCaseUI.trace("DicomStudyList","listAllInstances:dicomDir series expansion error>"+ex,2);
          continue;
         }

	ListFields ifields=IL.getFields();
	for (int j=0; j < IL.size(); j++)
	 vFiles.addElement("file:/"+pathwhere+"/"+
			ifields.getFieldValue((String)IL.elementAt(j),"Path"));
       }

      String[] ret=new String[vFiles.size()];
      for (int i=0; i < ret.length; i++) ret[i]=(String)vFiles.elementAt(i);

      return ret;
     }

    return null;
   }						// . . . or a local root dir
  else if (queryString.startsWith("file:"))		// explore it
   {

    // A single .dcm or .dcm.gz file is returned as it is. Any other file: target is treated as a
    // folder and searched recursively.
    if (queryString.endsWith(".dcm") || queryString.endsWith(".dcm.gz"))
     return new String[] { queryString };

    if (queryString.startsWith("file:/")) queryString=queryString.substring(6);
    else queryString=queryString.substring(5);

    File dir=new File(queryString);
				// dig, dig, dig
    return listAllDicomFiles(dir);
   }				// dig, dig, dig, in the dicomweb
  else
   {
    // Any other string is parsed as a DicomURL and expanded with depth 2, which listAllDicomFiles
    // turns into series URLs for a bare study.
    DicomURL url=new DicomURL(queryString);
				// depth of 1 is studies, 2 is series, 3 is instances
    return listAllDicomFiles(url,2);
   }
 }

/**
 * Recursively collects the paths of .dcm and .dcm.gz files under a folder, depth-first in
 * listFiles order. A non-folder or unreadable root gives null. An unreadable subfolder returns
 * null from its own call and is simply skipped.
 */
public String[] listAllDicomFiles(File fileOrDir)
 {
  if (!fileOrDir.isDirectory())
   {
    System.out.println("DSRL.listAllDicomFiles bad root: "+fileOrDir);
    return null;
   }

  File[] list=fileOrDir.listFiles();

  if (list == null)
   {
    System.out.println("DSRL.listAllDicomFiles null list: "+fileOrDir);
    return null;
   }

  Vector vFileNames=new Vector();
  // length counts each entry added to the vector, so it equals the vector's size when the array is
  // filled.
  int length=0;

  for (int i=0; i < list.length; i++)
   {
    if (list[i].isDirectory())
     {
      String[] files=listAllDicomFiles(list[i]);
      if (files != null)
       {
        length+=files.length;
        for (int j=0; j < files.length; j++) vFileNames.addElement(files[j]);
       }
     }
    else
     {
      String name=list[i].getName();

      if (name.endsWith(".dcm.gz") || name.endsWith(".dcm"))
       {
        vFileNames.addElement(list[i].getPath());
        length++;
       }
     }
   }
  
  String[] ret=new String[length];

  for (int i=0; i < length; i++) ret[i]=(String)vFileNames.elementAt(i);

  return ret;
 }

public String[] listAllDicomFiles(DicomURL url, int depth)
 { return listAllDicomFiles(url,depth,null); }
																
/**
 * Expands a DICOM URL whose path is study[/series[/instance]]. The URL is returned as it is when
 * its path already has three parts, or at least depth parts. So with depth 2 only a bare study is
 * expanded, into its series URLs. A greater depth lists image URLs for one series, or for every
 * series of a study. URLs are built from getLastQuery(), and any failure gives null.
 */
public String[] listAllDicomFiles(DicomURL url, int depth, DataFileListener DFL)
 {
  String path=url.getPath();

  if (path == null || path.length() < 1)
   {
    NCaseUI.trace("DicomStudyList","listAllDicomFiles - must specify a study @: "+url,3);
    return null;
   }

  StringTokenizer bits=new StringTokenizer(path,"/");

  int nBits=bits.countTokens();

  if (nBits >= 3 || nBits >= depth) return new String[] { url.toString() };
  else if (nBits == 2)		// level 2...
   {
    try {
	 String study=bits.nextToken();
	 String studyURL=getLastQuery()+"/"+study;

	 String series=bits.nextToken();
	 String seriesURL=studyURL+"/"+series;

	 DicomImageList list=new DicomImageList(seriesURL);
	 list.initFields();
	 list.setServices(services);
	 list.setParameter("[0x0020][0x000d]",study);
	 list.setParameter("[0x0020][0x000e]",series);
	 list.doQuery();

	 ListFields fields=list.getFields();

	 Vector inst=new Vector();

	 for (int j=0; j < list.size(); j++)
	  inst.addElement(seriesURL+"/"+
			  fields.getFieldValue((String)list.elementAt(j),"Image UID"));

	 String[] ret=new String[inst.size()];
	 for (int j=0; j < ret.length; j++) ret[j]=(String)inst.elementAt(j);

	 return ret;
        }
    catch (Exception ex)
     {
      NCaseUI.trace("DicomStudyList","listAllDicomFiles - Image query failed @ "+url+" >"+ex,3);
      return null;
     }
   }
  else if (nBits == 1)	// expand the series list...
   {
    try {
	 String study=bits.nextToken();
	 String studyURL=getLastQuery()+"/"+study;

	 DicomSeriesList SL=new DicomSeriesList(getLastQuery());
         SL.setServices(services);
	 SL.initFields();
	 SL.setParameter("[0x0020][0x000d]",study);
	 SL.doQuery();

	 if (DFL != null) DFL.dataUpdate(new DataFileEvent(this,null,10,10));

	 // A study without series gives null rather than an empty array.
	 if (SL.size() == 0) return null;

	 ListFields fields=SL.getFields();

	 Vector ret=new Vector();

	 // With four series, percent is 90/4 = 22. The listener then sees 10 after the series query,
	 // followed by 10, 32, 54 and 76 as each series' images are read.
	 int percent=90/SL.size();

	 DicomImageList IL;

	 for (int i=0; i < SL.size(); i++)
	  {
	   String series=fields.getFieldValue((String)SL.elementAt(i),"Series UID");
	   String seriesURL=studyURL+"/"+series;

	   if (depth == 2) ret.addElement(seriesURL);
	   else 
	    {
	     IL=new DicomImageList(getLastQuery());
             IL.setServices(services);
	     IL.initFields();
	     IL.setParameter("[0x0020][0x000d]",study);
	     IL.setParameter("[0x0020][0x000e]",series);
	     IL.doQuery();
	     if (DFL != null) DFL.dataUpdate(new DataFileEvent(this,null,10+i*percent,10));

	     ListFields ifields=IL.getFields();

	     for (int j=0; j < IL.size(); j++)
	      ret.addElement(seriesURL+"/"+
			  ifields.getFieldValue((String)IL.elementAt(j),"Image UID"));
            }
          }

	 String[] ret2=new String[ret.size()];
	 for (int j=0; j < ret2.length; j++) ret2[j]=(String)ret.elementAt(j);

	 return ret2;
        }
    catch (Exception ex)
     {
      NCaseUI.trace("DicomStudyList","listAllDicomFiles - query failed @ "+url+" >"+ex,3);
      return null;
     }
   }
  else
   {
    return null;
   }
 }

/**
 * Affects only local stores written through DicomCacheService.
 */
public void setLocalStoreCompresses(boolean compress) { storeGZips=compress; }

public void setStorePart10s(boolean part10s)
 { setStorePart10s(part10s,"1.2.840.10008.1.2"); }

/**
 * Turning Part 10 output on also sets preferredSyntax, which later remote store associations use
 * as well. Turning it off keeps the current syntax.
 */
public void setStorePart10s(boolean part10s, String syntax)
 {
  storePart10s=part10s;
  if (part10s) preferredSyntax=syntax;
 }
}
