package ncase.query;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPTransferType;
import ncase.tree.PatientTreeNode;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.EcatFile;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.TextFile;

/**
 * Class for building and manipulating lists of Ecat/Analyze files.
 * </hr>
 * <p>
 * The <code>EcatList</code> class provides methods to query for,
 * and maintain lists of, containers for Ecat images, typically
 * directories. 
 * It also provides the method to extract the actual Ecat files into
 * <code>EcatFile</code> objects.</p>
 *
 * @see ncase.ftp.FTPClient
 * @see ncase.util.DataFile
 * @see ncase.util.EcatFile
 * @see ncase.util.Hdr
 * @see ncase.util.ListFields
 */
public class EcatList extends DefaultListModel implements DataFileListener
{ 
	/**
	 * List of names for fields in an Ecat list.
	 */
	public static String[] dbNames = {"Filename","Patient Name","Patient ID",
			"Study ID", "Study Date","Sex","DOB","Modality","Source","Path"};
	/**
	 * List of byte positions for fields in an Ecat list.
	 */
	public static String[] dbFields = 
	{"0,29","30,59","60,81","82,101","102,111","112,115","116,125","126,145","146,165","166,365"};
	/**
	 * Paths waiting for FileChecker to read their headers; queueForReading skips a path that is
	 * already queued.
	 */
	private Vector queue = new Vector();
	/**
	 * True only for a list built by the one-argument or Hashtable constructor; such a list starts
	 * its own FileChecker, the others never do.
	 */
	private boolean myQueue=true;
	private Hdr ecatDetails;
	private FTPClient pftpc;
	private FileChecker fileChecker;

	/**
	 * Class constructor.
	 *
	 * @param query  the description of the query used to create the results
	 */
	public EcatList(String query)		{
		super(query);
	}

	/**
	 * Class constructor for a list that does not check its files itself.
	 * Use this constructor when another <code>EcatList</code> object
	 * is already checking files, i.e. the method is being called by
	 * itself.
	 *
	 * @param query  the description of the query used to create the results
	 * @param queue  not used; the list keeps its own queue
	 */
	public EcatList(String query, Vector queue)		{
		super(query);
		// The passed queue is not kept, so this list queues paths in its own vector and never
		// starts a checker for them.
		myQueue = false;  // Don't check the files
	}

	/**
	 * Class construtor with an FTP client, for a list that does not check its files itself.
	 * The <code>FTPClient</code> allows an already authenticated connection
	 * to be used, i.e. by the same object calling itself.
	 *
	 * @param query  the description of the query used to create the results
	 * @param pftpc  an authenticated FTPClient used to get the list of files
	 * @param queue  not used; the list keeps its own queue
	 */
	public EcatList(String query, FTPClient pftpc, Vector queue)		{
		super(query);
		this.pftpc = pftpc;
		myQueue = false;  // Don't check the files
	}

	/**
	 * Class constructor with results.
	 *
	 * @param query  the description of the query used to create the results
	 * @param elements a hashtable containing the current elements
	 */
	public EcatList(String query, Hashtable elements)
	{
		super(query, elements);
	}

	/**
	 * Return the process used to get or interpret the results of this 
	 * query.
	 *
	 * @return A <code>String</code> containing the name of the process
	 */
	public String getQueryProcess()		{
		return ("ecat");
	}

	/**
	 * The directory level of this list.
	 * Allows the results to be organized with a particular structure,
	 * typically a nested list in a patient tree.
	 *
	 * @return level int
	 */
	public int getLevel()	{
		return 4;
	}

	/**
	 * Initialize the list fields with the default field positions and names.
	 */
	public void initFields()	{
		initFields(dbFields, dbNames);
	}

	/**
	 * Returns a flag indicating whether this is a list of elements
	 * or a list of data sets.
	 * This is used to determine the flow in the tree when an item
	 * is double clicked or expanded.
	 *
	 * @return flag set to true or false
	 */
	public boolean isDataList()	{
		return false;
	}

	/**
	 * Returns a flag indicating whether this element can be expanded.
	 * In the case of EcatList it is whether the element is a sub directory,
	 * marked with "*" in the Modality field.  
	 *
	 * @param element the element to check for expandibility
	 * @return <code>boolean</code> value true if expandable otherwise false
	 */
	public boolean isExpandable(String element)
	{
		if ( "*".equals(getFields().getFieldValue(element, "Modality")) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Creates a list for the path of a node and passes it to
	 * <code>expanding</code>.
	 *
	 * @param node the <code>DefaultMutableTreeNode</code> node to expand
	 * @param level the expansion level of the node
	 */
	public void expand(DefaultMutableTreeNode node, int level)	{
		try
		{
			PatientTreeNode ptNode = (PatientTreeNode)node;
			String path = getFields().getFieldValue(ptNode.toString(), 
					"Path");
			if ( path == null || path.trim().length() < 1 )
			{
				NCaseUI.trace("EcatList", "expand node = "+ptNode+" results in empty path", 3);				
				return;
			}
			EcatList dblList = new EcatList(path);
			dblList.setParameters(getParameters());
			dblList.setLogin(login);
			dblList.setServices(services);

			// Inform listeners that list is ready to expand
			expanding(dblList, ptNode, level);
		}
		catch (Exception e)
		{
			NCaseUI.trace("EcatList", "expand: Not Expandable "+node, 2);
		}
	}


	/**
	 * Displays the list of Ecat files in the last query.
	 * A call to this method is based on the protocol of the <code>lastQuery</code>.
	 * This method first constructs an <code>FTPClient</code> if the protocol 
	 * is "ftp" otherwise it reads the local files.
	 * It calls the protocol specific method to set the
	 * entries in the list.
	 * This variant can use the file cache.
	 *
	 * @exception QueryException if this method fails to process the query 
	 *
	 * @see #doFtpQuery(FTPClient pftpc, String dirPath)
	 */
	public void doQuery(String query)  throws QueryException		{
		if( query == null )
		{
			throw new QueryException("EcatList: null query");
		}
		long start = System.currentTimeMillis();
		percentThru = 0;
		setUpdating(true);
		if( ecatDetails == null )
		{
			ecatDetails = getLocalDB();
		}
		this.lastQuery = query;
		removeAllElements();

		if( query.startsWith("ftp://") )
		{
			FTPClient client;
			String userHost, dirName;
			try
			{
				int prefixLength = "ftp://".length();
				userHost = query.substring(prefixLength, query.indexOf("/", prefixLength));
				dirName = query.substring(prefixLength+userHost.length()+1);
			}
			catch (Exception e)
			{
				setUpdating(false);
				lastQueryTook = (double)(System.currentTimeMillis() - start)/1000;
				throw new QueryException("EcatList: Malformed URL");
			}
			// A client handed in by the constructor is reused and left open; only a client made
			// here is quit, both on failure and on success.
			client = pftpc;
			if ( client == null )
			{
				try
				{
					client = new FTPClient(userHost);
					client.login(getLoginName(), getPassword());
					client.setType(FTPTransferType.BINARY);
				}
				catch (Exception e)
				{
					setUpdating(false);
					lastQueryTook = (double)(System.currentTimeMillis() - start)/1000;
					throw new QueryException("EcatList.doQuery, connect", e);
				}

			}
			try
			{
				doFtpQuery(client, dirName);
			}
			catch (Exception e)
			{
				if ( pftpc == null )
				{
					try
					{
						client.quit();
					}
					catch(Exception e2){}
				}
				setUpdating(false);
				lastQueryTook = (double)(System.currentTimeMillis() - start)/1000;
				throw new QueryException("EcatList.doQuery", e);
			}
			if ( pftpc == null )
			{
				try
				{
					client.quit();
				}
				catch(Exception e2){}
			}
		}
		else
		{
			// Any other "scheme:/" prefix is rejected, while a bare path is treated as a local
			// directory.
			if ( (!query.startsWith("file:/")) && (query.indexOf(":/") >= 0) )
			{
				setUpdating(false);
				lastQueryTook = (double)(System.currentTimeMillis() - start)/1000;
				throw new QueryException("EcatList: Unsupported protocol "+query);
			}
			if ( !query.startsWith("file:/"))
			{
				query = "file:/"+query;
			}
			String dirName = query.substring("file:/".length());
			String[] extList = getExtensionList();
			try
			{
				// listFiles returns null for a path that is not a readable directory, so
				// files.length throws and the query fails as file io.
				File[] files = (new File(dirName)).listFiles();
				for (int i=0;i<files.length;i++)
				{
					String path = files[i].getPath();
					if ( files[i].isDirectory() )
					{
						if ( !getAutoRecurse() )
						{
							addSubDirectory(files[i].getPath(), 
									"file:/"+path, 
									NCaseUI.getNormalizedDate(new Date(files[i].lastModified())));
						}
						else
						{
							// When auto expanding, query a new Ecat list for the
							// sub directory and add all its items to this list.
							try
							{
								EcatList elist = new EcatList(path, queue);
								elist.setParameters(getParameters());
								elist.setServices(services);
								elist.initFields();
								try
								{
									elist.doQuery(path);
								}
								catch (Exception e)
								{
									NCaseUI.trace("EcatList", "doFtpQuery could not auto expand "+path+" >>"+e, 3);
								}
								ListFields efields = elist.getFields();
								for(int k=0;k<elist.size();k++)
								{
									String es = (String)elist.getElementAt(k);
									String fn = efields.getFieldValue(es, "Filename");
									String fp = efields.getFieldValue(es, "Path");
									// The Path field ends with the file name, so removing the name
									// and any trailing separators leaves the directory that
									// addEcat expects.
									fp = fp.substring(0, fp.length()-fn.length());
									while ( fp.endsWith("\\") || fp.endsWith ("/") )
									{
										fp = fp.substring(0, fp.length()-1); // strip off sep
									}
									if ( fp.startsWith("file:/") )
									{
										fp = fp.substring("file:/".length());
									}
									addEcat(fp, fn);
								}
							}
							catch (Exception e)
							{
								NCaseUI.trace("EcatList", "auto expand "+files[i]+" =>"+e, 2);
								addSubDirectory(files[i].getPath(), 
										"file:/"+path, 
										NCaseUI.getNormalizedDate(
												new Date(files[i].lastModified())));
							}
						}
					}
					else
					{
						String fname = files[i].getName();
						// Strip ".gz" before ".z"/".Z" so that "scan.v.gz" is checked as extension
						// "v"; a name whose only dot is at index 0 is skipped.
						if (fname.endsWith(".gz"))
							fname = fname.substring(0, fname.length()-3);
						if (fname.endsWith(".z") || fname.endsWith(".Z"))
							fname = fname.substring(0, fname.length()-2);
						int index = fname.lastIndexOf(".");
						String ext = "";
						if( index > 0 )
						{
							ext = fname.substring(index+1);
						}
						else
						{
							continue;
						}
						// Check the extension
						if ( isEcatExtension(extList, ext  ) )
						{
							// The original name, compression suffix included, is passed on, so the
							// cache key matches the file on disk.
							addEcat(dirName, files[i].getName());
						}
					}
				}
			}
			catch (Exception e)
			{
				setUpdating(false);
				lastQueryTook = (double)(System.currentTimeMillis() - start)/1000;
				throw new QueryException("EcatList: file io:"+e);				
			}
		}
		// The listing is done; 100 is only set once filtering has finished.
		percentThru = 99;

		// Filter results
		filterResults();

		percentThru = 100;
		lastQueryTook = (double)(System.currentTimeMillis() - start)/1000;
		setUpdating(false);
	}

	/**
	 * Uploads the local cache file as ecatdb.hd in the queried ftp directory; failures are only
	 * traced.
	 */
	protected void flushServerDB()
	{
		// can only do flush on ftp:
		if ( !lastQuery.startsWith("ftp://") )
		{
			return;
		}
		FTPClient client = null;
		String userHost, dirName;
		try
		{
			int start = "ftp://".length();
			userHost = lastQuery.substring(start, lastQuery.indexOf("/", start));
			dirName = lastQuery.substring(start+userHost.length()+1);
			client = new FTPClient(userHost);
			client.login(getLoginName(), getPassword());
			client.setType(FTPTransferType.BINARY);
			client.put(NCaseUI.getLocalDbCache(getHost())+"/ecatdb.hd", dirName+"/ecatdb.hd");
			try
			{
				client.quit();
			}
			catch(Exception e2){}
		}
		catch (Exception e)
		{
			try
			{
				// client is still null if the FTPClient constructor threw; the resulting exception
				// is swallowed by the inner catch.
				client.quit();
			}
			catch(Exception e2){}
			NCaseUI.trace("EcatList", "flushServerDB:"+e, 3);
		}
	}


	/**
	 * Builds one fixed-width line from the header and stores it under its full path in the cache
	 * and in the list.
	 */
	protected void addEcatHdr(String dirPath, String fname, EcatFile ef)
	{
		String sep = NCaseUI.getFileSeparator();
		String path = dirPath;
		if ( dirPath.startsWith("ftp:") )
		{
			sep = "/";
		}
		else if ( !path.startsWith("file:") )
		{
			path = "file:/"+path;
		}
		path = path+sep+fname;
		// Source falls back through two header tags and then "conversion program", using the first
		// that is not blank.
		String source = ef.getString("[0x0008][0x0080]");
		if ( source == null || source.trim().length() == 0 )
		{
			source = ef.getString("[0x0008][0x1010]");
			if ( source == null || source.trim().length() == 0 )
			{
				source = ef.getString("conversion program");
			}
		}
		// Field widths 30,30,22,20,10,4,10,20,20,200 must stay in step with the byte ranges in
		// dbFields; for example Filename is 0..29 and Path starts at 166.
		String line = ListFields.padField(fname,30)+ListFields.padField(ef.getString("[0x0010][0x0010]"),30)+
		ListFields.padField(ef.getString("[0x0010][0x0020]"),22)+
		ListFields.padField(ef.getString("[0x0020][0x0010]"),20)+
		ListFields.padField(ef.getString("[0x0008][0x0020]"),10)+
		ListFields.padField(ef.getString("[0x0010][0x0040]"),4)+
		ListFields.padField(ef.getString("[0x0010][0x0030]"),10)+
		ListFields.padField(ef.getString("[0x0008][0x0060]"),20)+
		ListFields.padField(source,20)+ListFields.padField(path,200);
		// The cache is flushed after every header, and a failed flush is ignored.
		ecatDetails.put(path, line);
		try
		{
			ecatDetails.flush();
		}
		catch (Exception e)
		{
		}
		// replace an existing entry for this path, otherwise add it
		for(int i=0;i<size();i++)
		{
			String junk = (String)this.getElementAt(i);
			if ( path.equals(fields.getFieldValue(junk, "Path")) )
			{
				setElementAt(line, i);
				return;
			}
		}
		addFixedElement(line);
	}

	/**
	 * A "*" in the Modality field marks the entry as a sub directory; isExpandable relies on this.
	 */
	protected void addSubDirectory(String dirName, String path, String date)
	{
		String line = ListFields.padField(dirName,30)+ListFields.padField("-",30)+
		ListFields.padField("-",22)+ListFields.padField("-",20)+
		ListFields.padField(date,10)+ListFields.padField("-",4)+
		ListFields.padField("",10)+ListFields.padField("*",20)+
		ListFields.padField("-",20)+ListFields.padField(path,200);
		addFixedElement(line);
		ecatDetails.put(path, line);
	}

	protected void addEcat(String dirName, String fname)
	{
		String cachePath = dirName+NCaseUI.getFileSeparator()+fname;
		Object obj = null;
		// The cache is keyed with the "file:/" prefix that addEcatHdr adds to local paths.
		if ( (obj=ecatDetails.get("file:/"+cachePath))  !=null )
		{
			addFixedElement((String)obj);
			return;
		}
		try
		{
			addEcatHdr(dirName, fname, new EcatFile(cachePath, getLoginName(), getPassword(), true));
		}
		catch (Exception e)
		{
			// Widths of 32 do not follow the dbFields layout, so an unreadable file shows only its
			// name and "Unreadable" in the leading fields.
			String line = ListFields.padField(fname,32)+
			ListFields.padField("Unreadable", 32);
			addFixedElement(line);
			NCaseUI.trace("EcatList", "addEcatHdr Exception:"+e+"<"+line+">", 2);
		}
	}

	/**
	 * Adds a placeholder line at once and leaves the header to be read in the background, unless
	 * the path is already cached.
	 */
	protected void addEcat(FTPClient client, String fname, String fullPath)
	{
		Object obj = null;
		if ( (obj=ecatDetails.get(fullPath))  !=null )
		{
			addFixedElement((String)obj);
			return;
		}
		String nfname = fname;
		int index = fname.lastIndexOf(".");
		if ( index > 0 )
		{
			nfname = fname.substring(0,index);
		}
		// 30+136 puts fullPath at byte 166, the start of the Path field, so later lookups by Path
		// find it; nfname lands in the Patient Name columns.
		String fileLine = ListFields.padField(fname,30)+
		ListFields.padField(nfname,136)+fullPath;
		addFixedElement(fileLine);
		queueForReading(fullPath);
	}


	// Lists the directory over ftp and adds the Ecat files and
	// sub directories found, expanding sub directories when auto recursing.
	protected void doFtpQuery(FTPClient client, String dirPath) throws FTPException, IOException	{
		String[] dirResults = client.dir(dirPath, true);
		String[] extList = getExtensionList();
		for(int i=0; i<dirResults.length; i++)
		{
			// Maps entry i of n onto roughly 4..98 percent; with 10 entries, entry 5 gives
			// 4+47=51.
			percentThru = 4+(i*95)/dirResults.length;
			String line = dirResults[i].trim();
			// Strip off all components not necessary for matching
			// Strip blanks
			int index2 = line.lastIndexOf(" ");
			String fname = line;
			if ( index2 >= 0 )
			{
				fname = line.substring(index2+1);
			}
			// strip directory
			int index3 = fname.lastIndexOf("/");
			if (index3 >= 0)
			{
				fname = fname.substring(index3+1);
			}
			// strip compression extensions
			String nfname = fname;
			if (fname.endsWith(".z") || fname.endsWith(".Z") )
			{
				nfname = fname.substring(0, fname.length()-2);
			}
			else if (fname.endsWith(".gz"))
			{
				nfname = fname.substring(0, fname.length()-3);
			}
			// now check type
			int index = nfname.lastIndexOf(".");
			String ext = "";
			// Unlike the local branch, a leading dot here still yields an extension.
			if( index >= 0 )
			{
				ext = nfname.substring(index+1);
			}

			// Check the extension
			if ( isEcatExtension(extList, ext) )
			{
				addEcat(client, fname, lastQuery+"/"+fname);
			}
			else
			{
				// Only long-format lines starting with "dr" are directories; hidden ones are
				// skipped, which also skips "." and "..".
				if ( line.startsWith("dr") && !fname.startsWith(".") )
				{
					// Dir
					if ( getAutoRecurse() )
					{
						// The child list shares the open client and does not start its own
						// checker; its entries are passed back through addEcat so this list's
						// checker reads them.
						EcatList elist = new EcatList(lastQuery+"/"+fname, client, queue);
						elist.setParameters(getParameters());
						elist.setLogin(login);
						elist.setServices(services); // inherit services
						elist.setName(this.getName());
						elist.initFields(); // Match the fields
						String fPrefs = null;
						if ( (fPrefs=NCaseUI.getString("Fields["+
								getName()+"]["+elist.getLevel()+"]")) != null )
						{
							elist.setFieldPreferences(fPrefs);
						}
						try
						{
							elist.doQuery(lastQuery+"/"+fname); // may throw exception if malformed url
						}
						catch (Exception e)
						{
							NCaseUI.trace("EcatList", "doFtpQuery could not auto expand "+fname+" >>"+e, 3);
						}
						ListFields efields = elist.getFields();
						for(int k=0;k<elist.size();k++)
						{
							String es = (String)elist.getElementAt(k);
							String fn = efields.getFieldValue(es, "Filename");
							String fp = efields.getFieldValue(es, "Path");
							addEcat(client, fn, fp);
						}
					}
					else
					{
						String pDate = "";
						try
						{
							// The date is read backwards from the tokens before the name: year or
							// time, then day, then month; a time instead of a year means the
							// current year.
							line = line.substring(0,index2).trim();
							int index4 = line.lastIndexOf(" ");
							String date = line.substring(index4+1); // year
							if ( date.indexOf(":") >= 0 )
							{
								String itDate = NCaseUI.getPastDate(0L);
								date = itDate.substring(itDate.length()-4); // 4 char year
							}
							line = line.substring(0,index4).trim();
							int index5 = line.lastIndexOf(" ");
							String day = line.substring(index5+1); // day
							if ( day.length() == 1 )
							{
								day = "0"+day;
							}
							line = line.substring(0,index5).trim();
							int index6 = line.lastIndexOf(" ");
							String mon = line.substring(index6+1); //mon
							mon = ""+NCaseUI.getMonthValue(mon);
							if ( mon.length() == 1 )
							{
								mon = "0"+mon;
							}
							// For example "Mar 7 2004" gives "20040307"; a parse failure leaves
							// the date empty.
							date = date+mon+day; // YYYYMMDD
							pDate = date;
						}
						catch (Exception e)
						{
							NCaseUI.trace("EcatList", "get date :"+e+"<"+line+">", 3);
						}
						addSubDirectory(fname, lastQuery+"/"+fname, pDate);
					}
				}
			}
		}
	}


	/**
	 * Return the current selected item in the query result list.
	 * Methods in the <code>EcatFile</code> class are then used to 
	 * manipulate the contained data.
	 *
	 * @param index Current index in this list of items
	 * @param pinfo optional progress info objects for the data file
	 * @return DataFile object
	 *
	 * @see ncase.util.DataFile
	 * @see ncase.util.EcatFile
	 */
	public DataFile getDataFile(int index, ProgressInfo pinfo)		{
		DataFile datafile = null;
		try
		{
			String res = (String) getElementAt(index);
			String fullPath = getFields().getFieldValue(res, "Path");
			// Load the volume data into the EcatFile
			datafile = new EcatFile(fullPath, getLoginName(), getPassword(),false, this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			datafile = new TextFile();
			((TextFile)datafile).setText("EcatList getDataFile Exception:"+e);
		}
		return datafile;
	}

	/**
	 * Retrieve all the series files in the specified volume.  
	 * For an <code>EcatFile</code> these are all its series, otherwise
	 * there is only one data file.
	 *
	 * @return <code>DataFile[]</code> array of data files
	 *
	 * @see #getDataFile
	 */
	public DataFile[] getDataFiles(int index, ProgressInfo pinfo)
	{
		DataFile[] files = null;
		DataFile datafile = getDataFile(index, pinfo);
		if ( datafile != null )
		{
			if( datafile instanceof EcatFile )
			{
				files = ((EcatFile)datafile).getAllSeries();
			}
			else
			{
				files = new DataFile[1];
				files[0] = datafile;
			}
		}
		return files;
	}

	/**
	 * Handle the auto recurse service option flag.
	 *
	 * @return Boolean auto recurse into ecat sub directories
	 */
	public boolean getAutoRecurse()		{
		return getServiceOptionBoolean("recurse", false);
	}

	private String[] getExtensionList()
	{
		String extListValue = getServiceOption("ext");
		if( extListValue == null )
		{
			// Used when the service has no "ext" option; a list such as ".A, v" becomes {"a","v"}.
			return new String[]{"a", "v"}; // defaults
		}
		extListValue = extListValue.trim().toLowerCase();
		StringTokenizer st = new StringTokenizer(extListValue, " ,");
		String[] extList = new String[st.countTokens()];
		for(int i=0; i<extList.length; i++)
		{
			String ext = st.nextToken();
			// strip off leading '.' if found
			if (ext.startsWith(".") )
			{
				ext = ext.substring(1);
			}
			extList[i] = ext;
		}
		return extList;
	}


	private boolean isEcatExtension(String[] extList, String testExt)
	{
		if ( extList == null )
		{
			return false;
		}
		for(int i=0;i<extList.length;i++)
		{
			if ( testExt.equalsIgnoreCase(extList[i]) )
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Dispose the list query result and stop the file checker.
	 */
	public void dispose()	{
		super.dispose();
		if ( fileChecker != null )
		{
			fileChecker.abort();
		}
		fileChecker = null;
	}

	/**
	 * Only the first call on a list that owns its queue starts the checker thread.
	 */
	private void queueForReading(String fullPath)
	{
		if( queue.contains(fullPath) )
		{
			return;
		}
		queue.addElement(fullPath);
		if (myQueue && fileChecker==null )
		{
			fileChecker = new FileChecker(this, queue, getLoginName(), getPassword());
			fileChecker.start();
		}
	}

	private Hdr getLocalDB() throws QueryException
	{
		Hdr remoteDB = null;
		Hdr localDB = null;
		try
		{
			// The remote cache is optional; any failure to read it is ignored and only the local
			// cache is used.
			remoteDB = new Hdr(lastQuery+"/ecatdb.hd", getLoginName(), getPassword());
		}
		catch (Exception e)
		{
		}
		String dbDir = NCaseUI.getLocalDbCache(getHost());
		// No separator is added, so getLocalDbCache must return a directory ending in one.
		String cachePath = dbDir+"ecatdb.hd";
		try
		{
			if ( new File(cachePath).exists() )
			{
				localDB = new Hdr(cachePath);
			}
			else
			{
				File af = new File(dbDir);
				if ( !af.isDirectory() )
				{
					af.mkdirs();
				}
				localDB = new Hdr(); // create new empty header
				localDB.path = cachePath;
			}
		}
		catch (Exception e)
		{
			NCaseUI.trace("EcatList", "getLocalDB - failed to init cache = "+dbDir+" =>"+e, 2);
			throw new QueryException("EcatList: No cache");
		}
		if ( remoteDB != null )
		{
			// Remote entries are merged into the local cache, so the caller gets both.
			localDB.copy(remoteDB);
		}
		return localDB;
	}

	private String getHost()
	{
		String host = "localhost";
		try
		{
			if ( !lastQuery.startsWith("ftp://") )
			{
				return host;
			}
			// Unlike doQuery, the host keeps the "user@" part, so each login gets its own cache
			// directory.
			host = lastQuery.substring("ftp://".length(), lastQuery.indexOf("/", "ftp://".length()+1));
		}
		catch (Exception e){}
		return host;
	}

	/**
	 * An event occured in this class, inform all EcatFile listeners.
	 */
	public void dataUpdate(DataFileEvent event)	{
		informDataFileListeners(event);
	}

	/**
	 * Reads queued headers one by one on a background thread, sharing the owner's queue vector.
	 */
	private static class FileChecker extends Thread
	{

		private final EcatList owner;
		private Vector queue;
		private String user;
		private String password;
		private boolean aborted;

		public FileChecker(EcatList owner, Vector queue, String user, String password)
		{
			this.owner = owner;
			this.queue = queue;
			this.user = user;
			this.password = password;
		}

		public void run()
		{
			boolean writeDB = true;  
			while ( true )
			{
				if( aborted )
				{
					break;
				}
				if ( queue.size() > 0 )
				{
					// Set again after each file, so the database is saved once each time the queue
					// drains.
					writeDB = true;
					EcatFile ehd = null;
					try
					{
						// The path stays at the head until it has been processed, so
						// queueForReading sees it as queued and does not add it twice.
						String fullPath = (String)queue.elementAt(0);
						ehd = new EcatFile(fullPath, user, password, true);
						// extract the directory and name from fullPath
						int index = fullPath.lastIndexOf("/");
						String path = fullPath.substring(0, index);
						String name = fullPath.substring(index+1);
						owner.addEcatHdr(path, name, ehd);
						owner.informQueryResultListeners();
					}
					catch (Exception e)
					{
						NCaseUI.trace("EcatList", "fileChecker: "+e, 2);
					}
					queue.removeElementAt(0);
					try
					{
						sleep(20);
						continue;
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					// The "save" option is checked on every idle pass, so changing it takes effect
					// without restarting the thread.
					if ( owner.getServiceOptionBoolean("save", false) )
					{
						if( writeDB )
						{
							// service option to write out the database
							owner.flushServerDB();
							writeDB = false;
							continue;
						}
					}
					try
					{
						sleep(250);
					}
					catch(Exception e)
					{
					}
				}
			}
			// Runs only after abort; paths still queued are dropped.
			queue.removeAllElements();
		}

		public void abort()
		{
			aborted = true;
		}
	}

}
