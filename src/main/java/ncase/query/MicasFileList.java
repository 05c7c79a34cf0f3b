package ncase.query;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPTransferType;
import ncase.util.DataFile;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MicasCurveFile;
import ncase.util.MicasFile;
import ncase.util.MicasHdr;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.TextFile;

/**
 * A queryable list of Micas images.
 * This kind of list doesn't use a remote server, but instead goes direct
 * to the file system (FTP or local).  The header details of the files found
 * (file names, dimensions etc.) are cached in a local micasdb.hd file.
 */

public class MicasFileList extends DefaultListModel
{

	// Database fields
	//
	
	public static String[] dbNames = { "Filename", "Type", "X", "Y", "Frames", "Description", "Path"};

	/**
	 * Each entry is "start,end" column offsets into a fixed-width row; the widths
	 * 10,20,5,5,5,30,200 match the padField sizes used in addMicasHdr, so both must change
	 * together.
	 */
	public static String[] dbFields = { "0,9", "10,29", "30,34", "35,39", "40,44", "45,74", "75,274"};
	
	/**
	 * files to read headers for
	 */
	private Vector queue = new Vector();

	/**
	 * WHether this list created this vector
	 */
	private boolean myQueue = true;

	/**
	 * Details of the micas files in this directory
	 */
	private Hdr micasDetails;

	/**
	 * A persistent FTP client
	 */
	private FTPClient pftpc;
	
	/**
	 * If this list created the queue, this thread 
	 * reads the files from the queue
	 */
	private FileChecker fileChecker;
	
	/**
	 * Create with no parent to read it
	 */
	public MicasFileList(String name)
	{
		super(name);
	}
	
	/**
	 * Uses supplied queue to read headers
	 */
	public MicasFileList(String name, Vector queue)
	{
		super(name);
		this.queue = queue;
		myQueue = false;
	}
	
	/**
	 * Uses supplied queue to read headers and
	 * preferantly uses supplied persistent FTPClient
	 */
	public MicasFileList(String name, FTPClient pftpc, Vector queue)
	{
		super(name);
		this.pftpc = pftpc;
		this.queue = queue;
		myQueue = false;
	}
	
	/**
	 * Create a list with constraints
	 */
	public MicasFileList(String name, Hashtable constraints)
	{
		super(name,constraints);
	}
	
	/**
	 * Implemented methods 
	 */
	public String getQueryProcess()
	{
		return "micas";
	}

	public int getLevel()
	{
		return 4;
	}

	public void initFields()
	{
		initFields(dbFields,dbNames);
	}

	public boolean isDataList()
	{
		return false;
	}

	public boolean isExpandable(String query)
	{
		return false;
	}

	/**
	 * Query a directory for micas headers
	 * @param query ftp:// or file:/ uri, or a local path
	 */
	public void doQuery(String query) throws QueryException
	{
		// init
		percentThru=0;
		if (query==null) throw new QueryException("MicasFileList: null query");
		setUpdating(true);

		// init micasDetails
		if (micasDetails==null)
		{
			micasDetails = getLocalDB();
		}

		lastQuery = query;
		removeAllElements();

		// an ftp query?
		//
		if (query.startsWith("ftp://"))
		{			
			String host="";
			String path="";
			FTPClient ftpc;
			try {
				host = query.substring(6,query.indexOf("/",6));
				path = query.substring(6+host.length()+1);
			} catch (Exception e) {
				setUpdating(false);
				throw new QueryException("MicasFileList: Malformed URL");
			}
		
			// A supplied persistent client is reused and never quit here; only a client created in
			// this call is closed after the query.
			if (pftpc!=null)
			{
				ftpc = pftpc;
			}
			else
			{
				try {
					ftpc = new FTPClient(host);
					percentThru=1;
					ftpc.login(getLoginName(),getPassword());
					percentThru=2;
					ftpc.setType(FTPTransferType.BINARY);
				}	
				catch (Exception e)
				{
					setUpdating(false);
					throw new QueryException("MicasFileList.doQuery, connect",e);
				}
			}

			try
			{
				doFtpQuery(ftpc,path);
			}
			catch (Exception e)
			{
				// Only close our own connection on failure; quitting the shared client would break
				// other lists using it.
				if (pftpc==null)
				{
					try { ftpc.quit(); } catch (Exception e3) {};
				}
				setUpdating(false);
				throw new QueryException("MicasFileList.doQuery",e);
			}
			
			if (pftpc==null)
			{
				try { ftpc.quit(); } catch (Exception e) {};
			}
		}
	
		
		// else a local query
		//
		else
		{
			// check for valid local query
			//
			if (!query.startsWith("file:/") && query.indexOf(":/")>=0)
			{
				setUpdating(false);
				throw new QueryException("MicasFileList: Unsupported protocol " + query);
			}
			if (!query.startsWith("file:/")) query = "file:/" + query;
			
			// Drops the six characters of "file:/". MicasList writes "file:/" followed by the
			// native path, so "file://data" becomes "/data" and "file:/C:\data" becomes "C:\data".
			String path = query.substring(6);
			
			try {

				// read files from directory
				//
				java.io.File dir = new File(path); 
				String [] files = dir.list();
				// dir.list() returns null for a missing directory; the resulting exception is
				// reported as a file io failure.
				for (int i=0; i<files.length; i++)
				{
					// Progress runs from 5 to just under 100; e.g. file 10 of 20 gives 5+10*95/20
					// = 52.
					percentThru=5+(i*95/files.length);
					int lastDot = files[i].lastIndexOf(".");
					// lastDot>0 skips names with no dot and names like ".hd" whose only dot is
					// first.
					if (lastDot>0)
					{
						String ext = files[i].substring(lastDot+1).trim();
						// Only .hd files whose name contains "view" or "dump" are listed locally.
						if ("hd".equalsIgnoreCase(ext) && (files[i].indexOf("view")>=0 || files[i].indexOf("dump")>=0))
						{
							String name = files[i];
							String fullName = path + NCaseUI.getFileSeparator() + name;
							MicasHdr hdr = new MicasHdr(fullName);
							addMicasHdr(path,name,hdr);
						}
					}	
				}
			}
			catch (Exception e)
			{
				setUpdating(false);
				throw new QueryException("MicasFileList: file io:" + e);
			}
		}
		

		// done
		//
		percentThru=100;
		setUpdating(false);
	}
	
	/**
	 * Uploads the local header cache to the directory
	 * of the current FTP query.
	 */
	protected void flushServerDB()
	{
		// The cache is only uploaded for FTP queries; local directories are left alone.
		if (!lastQuery.startsWith("ftp://")) return;
		
		FTPClient ftpc=null;
		try {
			String host = lastQuery.substring(6,lastQuery.indexOf("/",6));
			String path = lastQuery.substring(6+host.length()+1);
			ftpc = new FTPClient(host);
			ftpc.login(getLoginName(),getPassword());
			ftpc.setType(FTPTransferType.BINARY);
			
			String source = NCaseUI.getLocalDbCache(getHost() + NCaseUI.getFileSeparator() + getStudyPath()) + "micasdb.hd";
			String dest = path + "/micasdb.hd";

			ftpc.put(source,dest);
		
			try { ftpc.quit(); } catch (Exception e3) {};
		}
		catch (Exception e) 
		{
			// ftpc is still null if the FTPClient constructor threw, so this quit throws and is
			// swallowed.
			try { ftpc.quit(); } catch (Exception e3) {};
			NCaseUI.trace("MicasFileList","flushServerDB:" + e,3);
		}
	}

	
	/**
	 * Adds a micas hdr to our list
	 */
	protected void addMicasHdr(String path, String filename, MicasHdr hdr)
	{
		// decide on separator
		String separator = NCaseUI.getFileSeparator();
		if (path.startsWith("ftp:"))
		{
			separator = "/";
		}
		else if (!path.startsWith("file:"))
		{
			path = "file:/" + path;
		}

		// see if we've already got this one
		String fullPath = path + separator + filename;
		Object loc;
		// A cached row for this exact full path is reused as is, so headers are read only once per
		// path.
		if ((loc=micasDetails.get(fullPath))!=null)
		{
			addFixedElement((String)loc);
			return;
		}
		
		// Builds one fixed-width row in dbFields column order; the three DICOM-style tags fill the
		// X, Y and Frames columns.
		String str = 
			  ListFields.padField(filename,10) 
			+ ListFields.padField(hdr.getString("type"),20)
			+ ListFields.padField(hdr.getString("[0x0028][0x0011]"),5)
			+ ListFields.padField(hdr.getString("[0x0028][0x0010]"),5)
			+ ListFields.padField(hdr.getString("[0x0028][0x0008]"),5) 
			+ ListFields.padField(hdr.getString("annotation"),30)
			+ ListFields.padField(path + separator + filename,200);

		micasDetails.put(fullPath,str);
		try {
			// The cache is written after every new header, so a failed flush only loses
			// persistence, not the listed row.
			micasDetails.flush();
		} catch (Exception e) {};
			
		// if we've got this one already just update data
		for (int i=0; i<size(); i++)
		{
			String el = (String)getElementAt(i);
			if (fullPath.equals(fields.getFieldValue(el,"Path")))
			{
				setElementAt(convertOriginalFields(str,getFields()),i);
				return;
			}
		}
		
		// add this one
		addFixedElement(str);
	}	
	
	/**
	 * (re)Query using an FTP server and client
	 */
	protected void doFtpQuery(FTPClient ftpc, String path) throws FTPException, IOException
	{
		// read files from directory
		//
		String [] entries = ftpc.dir(path,true);
		for (int i=0; i<entries.length; i++)
		{
			percentThru=5+(i*95/entries.length);
			String entry = entries[i].trim();

			// get the filename
			int space = entry.lastIndexOf(" ");
			String name = entry;
			if (space>=0) name = entry.substring(space+1);
			
			// strip slashes
			int slash = name.lastIndexOf("/");
			if (slash>=0) name = name.substring(slash+1);

			// look for a file (not a directory)
			String ext = "";
			int lastdot = name.lastIndexOf(".");
			if (lastdot>0)
			{
				ext=name.substring(lastdot+1);
				String fullname = path + "/" + name;

				// don't do micasdb.hd!
				//
				if ("micasdb.hd".equalsIgnoreCase(name)
				||  "details.hd".equalsIgnoreCase(name)) {}

				// see if we've already got this one
				//
				else if ((entry=(String)micasDetails.get(fullname))!=null)
				{
					addFixedElement(entry);
				}

				// not already got
				//
				else if ("hd".equalsIgnoreCase(ext) && !name.startsWith("roi") && !name.startsWith("curve"))
				{
					try {
						String qname = lastQuery + "/" + name;
						
						// see if we've already got this one loaded already
						//
						if ((entry=(String)micasDetails.get(qname))!=null)
						{
							addFixedElement(entry);
							continue;
						}
						
						// else read its header now
						//
						MicasHdr hdr = new MicasHdr(ftpc,fullname);
						addMicasHdr(lastQuery,name,hdr);
					}
					catch (Exception e) {};
				}

			}
		}

	}
	
	/**
	 * convert from database row to DataFile class
	 */
	public DataFile getDataFile(int row, ProgressInfo prog)
	{
		MicasHdr header = null;
		boolean warning1=false;
		String warning1Msg="";
		try
		{
			String entry = (String)getElementAt(row);
			String filename = getFields().getFieldValue(entry,"Path");
			try 
			{
				String def = "details.hd";
				int lastSlash = filename.lastIndexOf("/");
				int win = filename.lastIndexOf("\\");
				// Takes whichever separator comes last so both "/" and "\" paths find their
				// directory.
				if (win>=0 && win>lastSlash) lastSlash = win;
				if (lastSlash>=0) def = filename.substring(0,lastSlash+1) + "details.hd";
				// The directory's details.hd is optional; failing to read it becomes a warning on
				// the returned file.
				header = new MicasHdr(def,getLoginName(),getPassword());
			} 
			catch (Exception e) 
			{
				warning1=true;
				warning1Msg="No details.hd:" + e;
			}
			
			DataFile micasFile;
			if (isMicasCurve(filename)) micasFile = new MicasCurveFile(filename,getLoginName(),getPassword(),header);
			else micasFile = new MicasFile(filename,getLoginName(),getPassword(),header);
			if (warning1) 
			{
				micasFile.addWarning("Micas Importer",warning1Msg);
			}
			return micasFile;
		} 
		catch (Exception e) 
		{
			// Errors are returned as a text file rather than thrown, so callers always get a
			// DataFile.
			TextFile errFile = new TextFile();
			errFile.setText("MicasFileList getDataFile Exception:" + e);
			return errFile;
		}
	}

	/**
	 * Each row is a dataFile!
	 *
	 */
	public DataFile[] getDataFiles(int row, ProgressInfo prog)
	{
		DataFile df = getDataFile(row,prog);
		if (df!=null)
		{
			DataFile[] ret = new DataFile[1];
			ret[0]=df;
			return ret;
		}
		return null;
	}

	/**
	 * Stops the file checker thread
	 */
	public void dispose()
	{
		super.dispose();
		if (fileChecker!=null)
		{
			fileChecker.abort();
		}
		fileChecker = null;
	}
	
	/* ----------------------------- helpers --------------------- */
	
	/**
	 * Adds filename to list needing to be read, and initiates
	 * readQueue if not already active.
	 * It will avoid adding files currently on the queue
	 */
	private void queueForReading(String fileName)
	{
		// Prevents reading the same file twice while it is still queued.
		if (queue.contains(fileName)) return;		
		
		// add to queue
		queue.addElement(fileName);
				
		// start thread to read file
		if (myQueue && fileChecker==null)
		{
			fileChecker = new FileChecker(this,queue,getLoginName(),getPassword());
			fileChecker.start();
		}
	}
	
	/**
	 * Read the local version of the database
	 * @throws QueryException if the cache can't be set up
	 */
	private Hdr getLocalDB() throws QueryException
	{
		Hdr ret = null;

		// base name on ftp query path, 
		String path = NCaseUI.getLocalDbCache(getHost() + NCaseUI.getFileSeparator() + getStudyPath());
		String filename = path + "micasdb.hd";

		// if there, get it, else make a blank 
		// (it's written later to the disk file cache)
		//
		try {
			if (new File(filename).exists())
			{
				ret = new Hdr(filename);
			}
			else
			{
				File dir = new File(path);
				if (!dir.isDirectory())
				{
					dir.mkdirs();
				}
				ret = new Hdr();
				ret.path = filename;
			}
			
			return ret;
		} 
		catch (Exception e)
		{
			NCaseUI.trace("MicasFileList","getLocalDB - failed to init cache = " + path + " =>" + e,2);
			throw new QueryException("MicasFileList: No cache");
		}
	}
	
	/**
	 * Gets the host of a query
	 */
	private String getHost()
	{
		try {
			// Searching from 7 still finds the slash after the host, since a host has at least one
			// character.
			if (lastQuery.startsWith("ftp://")) return lastQuery.substring(6,lastQuery.indexOf("/",7));
		}
		catch (Exception e) {};
		return "localhost";
	}
	
	/**
	 * Gets the study path name of the query,
	 * converted to its local path variant
	 */
	private String getStudyPath()
	{
		try {
			if (!lastQuery.startsWith("ftp://")) return "";
			
			String ret = lastQuery.substring(6);
			// Removes the host and its slash, leaving the remote directory path.
			ret = ret.substring(ret.indexOf("/")+1);
			ret = NCaseUI.getLocalPathVariant(ret);
			return ret;
		}
		catch (Exception e) {};
		return "";
	}	
	
	/**
	 * Whether the file is a Micas curve file, judged by its name
	 */
	private boolean isMicasCurve(String filename)
	{		
		// just check filename
		int slash = filename.lastIndexOf("/");
		if (slash>=0) filename = filename.substring(slash+1);
		
		// Curve files are recognised only by a "curve" name prefix.
		if (filename.startsWith("curve")) return true;
		return false;
	}
	
	/* ---------------------------- private classes --------------- */
	
	
	/**
	 * Reads the headers of the files on a queue and adds them
	 * to the owning list.
	 */
	private static class FileChecker extends Thread
	{
		private Vector queue;
		private String loginName;
		private String password;
		private boolean aborted;
		private final MicasFileList owner;
		
		public FileChecker(MicasFileList owner, Vector queue, String loginName, String password)
		{
			this.owner = owner;
			this.queue = queue;
			this.loginName = loginName;
			this.password=password;
		}
		
		public void run()
		{
			boolean doneSave = false; // whether the latest headers have been offered for saving
			
			while (!aborted)
			{
				// The head is removed only after it is processed, so queueForReading still sees it
				// as queued meanwhile.
				if (queue.size()>0)
				{
					doneSave=false;
					try {
						String entryName = (String)queue.elementAt(0);
						MicasHdr hdr = new MicasHdr(entryName,loginName,password);
						int slash = entryName.lastIndexOf("/");
						String path = entryName.substring(0,slash);
						String filename = entryName.substring(slash+1);
						owner.addMicasHdr(path,filename,hdr);
						owner.informQueryResultListeners();
					}
					catch (Exception e)
					{
						NCaseUI.trace("MicasFileList","fileChecker: " + e,2);
					}
					queue.removeElementAt(0);
					try { sleep(20); } catch (Exception e) {};
				}
				
				// offer to save local(FTP) database?
				//
				else if (owner.getServiceOptionBoolean("save",false) && !doneSave)
				{
					owner.flushServerDB();
					doneSave=true;
				}
				
				else
				{
					try { sleep(250); } catch (Exception e) {};
				}
			}
			// On abort any unread entries are discarded.
			queue.removeAllElements();
		}
		
		public void abort()
		{
			aborted = true;
		}
	}
}
