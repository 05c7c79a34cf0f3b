package ncase.query;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

import ncase.util.NCaseUI;

/** the LocalDataBase is just a DicomStudyRootList which
 *  is sitting on a directory that has been set up for use as a
 *  database.  The Root for this list should be a directory that will
 *  have many subdirectories under it, and each of those directories
 *  should be named after the AE title of the scp or app that uses
 * them as a DicomCache. This is because the LocalDataBase acts as a list of
 * the NCase cache dirs, and having them a uniform distance from the root
 * makes this easy.
 */
public class LocalDataBase extends DicomStudyRootList {	
	private DicomStudyRootList[] aeCaches;
	private String[] aeCacheDirs;
	private String studyRoot;
	private String queryFieldPrefs;
	private String aeTitleOfDB = null;
	
	public LocalDataBase() {
		this(NCaseUI.getLocalStudyRoot());
	}
	
    /**
     * A bare path or "file:" url is accepted. studyRoot always ends up without the scheme, and
     * lastQuery always carries the "file:/" form.
     */
    public LocalDataBase(String url) {
		this(url, null);
	}
	
    public LocalDataBase(String url, Hashtable p) {
		super(url, p);
		
		// Check "file:/" before "file:", because every "file:/" url also starts with "file:". For
		// "file:/data/db" the root becomes "data/db".
		if (url.startsWith("file:/"))
			studyRoot = url.substring(6);
		else if (url.startsWith("file:")) {
			studyRoot = url.substring(5);
			lastQuery = "file:/" + studyRoot;
		} else {
			studyRoot = url;
			lastQuery = "file:/" + url;
		}
				
		// Ask the sub-lists for image ids as part of the query.
		setServiceOption("Query.imageid", "true");
		
		// Fields must exist before initAllCaches, so each cache can take the same field
		// preferences.
		this.initFields();
		this.initAllCaches();
		
		setThumbnailServer( ImageServerFactory.getDefaultThumbnailServer() );
		
		// Clearing runs after the caches are listed, so aeCaches can still name directories that
		// have just been deleted.
		if (NCaseUI.getBoolean("DicomCache.clearOnStart")) try {
			this.deleteDirs(url, false);
		} catch (java.io.FileNotFoundException ignore) {
			// don't care, it didn't exist before
		} catch (Exception e) {
			NCaseUI.trace("LocalDataBase", "init - could not clear db:"+e, 3);
		}
	}
	
	/**
	 * Build one DicomStudyRootList per AE cache directory under studyRoot. The list is rebuilt
	 * only when the listed directories change.
	 */
	public void initAllCaches() {
		String[] dirs = listAECaches();
		if (dirs == null) return;

		if (aeCaches != null &&  java.util.Arrays.equals(dirs, aeCacheDirs))
			return;   // already set up
		aeCacheDirs = dirs;

		aeCaches = new DicomStudyRootList[dirs.length];
		for (int i = 0; i < aeCaches.length; i++) {
			aeCaches[i] = new DicomStudyRootList("file:/"+dirs[i]);
			aeCaches[i].initFields();
			// Preferences set before this rebuild are passed on to the new caches.
			if (queryFieldPrefs != null)
				aeCaches[i].setFieldPreferences(queryFieldPrefs);
		}
	}
	
	/** give him the prefs for the ordering and flags of the fields which are to be displayed as column headers
	 */
	public void setFieldPreferences(String prefs) {
		// Kept so that caches created later by initAllCaches get the same preferences.
		queryFieldPrefs = prefs;
		super.setFieldPreferences(prefs);
		
		if (aeCaches == null)
			return;
		else for (int i = 0; i < aeCaches.length; i++)
			aeCaches[i].setFieldPreferences(prefs);
	}
	
	public void dispose() {
		aeCaches = null;
		
		if (NCaseUI.getBoolean("DicomCache.clearOnExit")) try {
			this.deleteDirs(studyRoot, false);
		} catch (java.io.FileNotFoundException ignore) {
			// don't care, it didn't exist before
		} catch (Exception e) {
			NCaseUI.trace("LocalDataBase", "exit - could not clear db:"+e, 3);
		}
		super.dispose();
	}
	
	/** set the aeTitle of this database cache
	 * if you don't, the DicomCache.ae setting and the hostname
	 * will be used as defaults.
	 */
	public void setAETitle(String ae) {
		this.aeTitleOfDB = ae;
	}
	
	/** get the per database app specific aeTitle
	 */
	public String getAETitle() {
		// An explicit title wins; otherwise use DicomCache.ae, falling back to the host name.
		if (aeTitleOfDB != null)
			return aeTitleOfDB;
			
		String host;	
		try {
			host = java.net.InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			host = "PJ_SCP";
		}
		
		return NCaseUI.getString("DicomCache.ae", host);
	}
	
	/**
	 * Rebuild this list as the union of every AE cache's results. A cache whose query throws is
	 * logged, and whatever it still holds is added.
	 */
	private void doSubQuery() {
		
		removeAllElements();
		
		initAllCaches();
	
		if (aeCaches == null)
			return;
		
		for (int i = 0; i < aeCaches.length; i++) {
			try {
				aeCaches[i].setParameters(getParameters());
				aeCaches[i].doQuery(aeCaches[i].getLastQuery());
			} catch (Exception e) {
				NCaseUI.trace("LocalDataBase", "doSubQuery "+aeCaches[i].getLastQuery()
											+"<"+e+">", 2);
			}
			
			for (int j = 0; j < aeCaches[i].size(); j++)
				addElement(aeCaches[i].getElementAt(j));
				
			// Keeps progress below 100 until doQuery finishes. For 4 caches the steps are 24, 49,
			// 74, 99.
			percentThru = ((i+1) * 100 / aeCaches.length) - 1;
		}
	}
	
	/** given the usual url passed to the dicom study root grabber
	 */
    public void doQuery(String url) {
		
		// A null url reuses the last query. When neither exists, nothing is done and the updating
		// flag is never set.
		if (url == null && lastQuery == null) {
			NCaseUI.trace("LocalDataBase", "doQuery(null)", 3);
			return;
		} else if (url == null)
			url = lastQuery;
		
		setUpdating(true);		
		
		long then = System.currentTimeMillis();
				
		// Same url normalisation as the constructor. Both the query and the root follow the new
		// url, so later sub-queries use it.
		if (url.startsWith("file:/")) {
			setQuery(url);
			studyRoot = url.substring(6);
		} else if (url.startsWith("file:")) {
			studyRoot = url.substring(5);
			setQuery("file:/"+studyRoot);
		} else {
			setQuery("file:/"+url);
			studyRoot = url;
		}
		
		doSubQuery();

        percentThru = 100;
		
		setUpdating(false);
		lastQueryTook = (System.currentTimeMillis() - then) / 1000.0;
	}
	
	public String getQueryProcess() {
		return "LocalDB";
	}
	
	/**
	 * Every entry can be deleted, whatever is passed.
	 */
	public boolean isDeletable(String delete) {
		return true;
	}
	
	/** we assume the study root has the AE Titles as dirs just below the root,
	 * and these contain subdirs holding studydb.hd files
	 * and the studies that go with them
	 * we'll return the paths of the AE title dirs as an array
	 */
	public String[] listAECaches() {
		// Only directories holding at least one subdirectory with a studydb.hd file count as AE
		// caches. The search goes exactly two levels deep. A missing root gives an empty array.
		// Any error while listing is logged, and the directories found before it are kept.
		Vector dirs = new Vector();
		
		try {
			File studyDir = new File(studyRoot);
			if (!studyDir.exists())
				return new String[0];
			
			File[] files = studyDir.listFiles();
			
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					File[] subFiles = files[i].listFiles();
					
					for (int j = 0; j < subFiles.length; j++) 
						if (subFiles[j].isDirectory() &&  
								(new File(subFiles[j] + NCaseUI.getFileSeparator() + "studydb.hd")).exists() ) {							
							// One match is enough to accept the AE directory.
							dirs.addElement(files[i].getPath());
							break;
						}								
				}
			}
		} catch (Exception e) {
			NCaseUI.trace("LocalDataBase",
					"failed to list study root @"+studyRoot+" <"+e+">", 2);
		}
		
		String[] a = new String[dirs.size()];
		for (int i = 0; i < dirs.size(); i++)
			a[i] = (String)dirs.elementAt(i);
			
		return a;	
	}
	
    public Object clone() {
		// The parameters are copied so the clone can change them without affecting this one.
		LocalDataBase newDB = new LocalDataBase(getLastQuery(),
												(Hashtable)(getParameters().clone()));
		copyQueryDetails(newDB);
		return newDB;
	}

}
