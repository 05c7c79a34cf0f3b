package ncase.query;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPTransferType;
import ncase.swing.BasicListModel;
import ncase.tree.PatientTreeNode;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DataFileSource;
import ncase.util.Hdr;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
 *  Superclass for local and remote query list model implementations.
 */
public class DefaultListModel extends BasicListModel implements Runnable, DataFileSource {

	/** Server details file. */
	protected Hdr config;
	/** Timeout for reading configuration files. */
	protected int configTimeout = 10000;
	/** User login. */
        protected String login;
	/** index of processInfo from config. */
	protected int processIndex = -1;
	/** a QueryException returned if a query fails */
	protected QueryException failure;
	/** dataFile listeners */
	protected Vector dataListeners;
	/** query monitor */
	protected transient QueryMonitor qm;
	/** is this model for a CGI gateway ? */
	protected boolean isProxy;

	/** a lock for caching queries */
	protected Integer queryLock = new Integer(0);

	/** the default timeout in seconds (will be overwritten by QueryMonitor) */ 
	protected int defaultTimeOut = 60;

/** policies for duplicate handling */
public static int USE_LAST_DUPLICATE=0,USE_FIRST_DUPLICATE=1,MERGE_DUPLICATES=2;

	/** Construct a DefaultListModel. */
	public DefaultListModel() {
		this(null,null,false);
	}
	/** Construct a DefaultListModel by a name and type. */
	public DefaultListModel(String name) {
		this(name,null,false);
	}
	public DefaultListModel(String name, Hashtable param) {
		this(name,param,false);
	}
	public DefaultListModel(String name, Hashtable param, boolean verbose) {
		super(name,param,verbose);
		dataListeners = new Vector();
		// add default PROCESS parameter for QUERY
		setParameter("[0x0008][0x2111]",getQueryProcess());

		if (verbose) System.out.println("DefaultListModel: "+getParameters());
	}
	public void setLogin(String name){ login=name; }
	public String getLogin(){ return login; }
	public Object getLock(){ return queryLock; }

	/** Return loginName (when not the same as NCaseUI User). */
	protected String getLoginName(){
		if (login != null && login.trim().length() > 0) {
			int i = login.indexOf(":");
			return i > 0 ? login.substring(0,i) : (i < 0 ? login : NCaseUI.getUser());
		}
		return NCaseUI.getUser();
	}
	/** Return password (when not the same as NCaseUI Password). */
	protected String getPassword(){
		if (login != null && login.trim().length() > 0) {
			// The password is taken only when a colon follows a non-empty name and has at least
			// one character after it, e.g. "bob:" falls back to the NCaseUI password.
			int i = login.indexOf(":");
			return i > 0 && i+1 < login.length() ? login.substring(i+1) : NCaseUI.getPassword();
		}
		return NCaseUI.getPassword();
	}

	/** Set whether this model is a proxy object. */
	public void setProxy(boolean proxy){ isProxy = proxy; }
	/** Is this model a proxy object ?. */
	public boolean getProxy(){ return isProxy; }
	/** Return the query failure. */
	public QueryException getFailure() {
		return failure;
	}
	/**
	 *  Set the timeout for reading the QUERY configuration file.
	 *
	 *  @param millis - the timeout in milliseconds.
	 */
	public void setConfigTimeout(int millis) {
		configTimeout = millis;
	}
	/**
	 * Set the configuration file (File may be a http, ftp, file URL)
	 *
	 *  @param path - the full URL for the config file.
	 */
	public synchronized void setConfigFile(String path) {
		// Loading is skipped once fields exist, so a second call only rebuilds the fields from the
		// config already held; initFields still runs even when loading fails.
		if (path != null && fields == null) try {
			Hdr config = new Hdr();
			if (path.startsWith("ftp://")) {
				int i = path.indexOf("/",6);
				String domain = path.substring(6,i);
				String filename = path.substring(i+1);
				FTPClient ftp = null;

				try {
					ftp = new FTPClient(domain);
					ftp.login(getLoginName(),getPassword());
					ftp.setType(FTPTransferType.BINARY);
					byte[] bytes = ftp.get(filename);
					if (bytes != null) config.load(bytes);
				}
				catch (Exception se) {
					// Quit is attempted on failure too, so the connection is released before the
					// error is wrapped.
					try { ftp.quit(); }
					catch (Exception se2) {}
					throw new QueryException("DefaultListModel.setConfigFile = "+path,se);
				}
				try { ftp.quit(); }
				catch (Exception se) {}
			}
			else {
				// start new thread
				ConfigReader cr = new ConfigReader(this,path,config);
				cr.start();
				// Non-FTP URLs are read in a child thread so a stalled connection cannot block
				// longer than configTimeout; after the wait, only the loaded flag decides success.
				try { cr.join(configTimeout); }
				catch (Exception ie){}

				// On timeout the reader's error still holds its initial timeout message, which
				// becomes the exception text.
				if (!cr.getLoaded()) throw new IOException(cr.getError());
			}
			// The field is replaced only after a full load, so a failed load leaves the previous
			// config in place.
			this.config = config;
		}
		catch (Exception e) {
			ncase.util.NCaseUI.trace("DefaultListModel",
				"setConfigFile: Failed to load "+
				" query config file = "+path+" => "+e,2);
		}
		initFields();
	}
	/** Subclasses should return true if an element is data and not a group heading. */
	public boolean isDisplayable(int index){ return !isExpandable((String)getElementAt(index)); }
	/** Set the configuration file.*/
	public synchronized void setConfigFile(Hdr config) {
		this.config = config;
		initFields();
	}

	/**
	 *  Request a poll using previous polling parameters, if any.
	 */
	public void scheduleQuery() throws QueryException {
		if (qm != null) {
			int repeat = qm.getRepeatTime();
			int timeout = qm.getTimeout();
			// The monitor timeout is kept in tenths relative to defaultTimeOut, e.g. 600 becomes
			// 60, and scheduleQuery(int,int) multiplies it back by 10.
			defaultTimeOut = timeout / 10;
			// The old monitor is aborted and dropped first, otherwise the isAlive check would stop
			// a new one from starting.
			qm.abort();
			qm = null;
			scheduleQuery(0,repeat,timeout);
		}
		else {
			scheduleQuery(0);
		}
	}
	/** Return the timeout in milliseconds. */
	public int getTimeoutInMillis(){ return defaultTimeOut * 1000; }

	/**
	 *  Request a single poll.
	 *
	 *  @param delay - not used by this model.
	 */
	public void scheduleQuery(int delay) throws QueryException {
		// Only one monitor runs at a time; a call while one is alive is ignored.
		if (qm == null || !qm.isAlive()) {
			qm = new QueryMonitor(this,listeners,node);
			qm.start();
		}
	}
	/** Request a polling at given interval. */
	public void scheduleQuery(int delay, int interval) throws QueryException {
		if (qm == null || !qm.isAlive()) {
			qm = new QueryMonitor(this,listeners,interval,defaultTimeOut*10,node);
			qm.start();
		}
	}
	/** Request a polling at given interval with a given timeout. */
	public void scheduleQuery(int delay, int interval, int timeout) throws QueryException {
		defaultTimeOut = timeout / 10;
		if (qm == null || !qm.isAlive()) {
			qm = new QueryMonitor(this,listeners,interval,timeout,node);
			qm.start();
		}
	}
	/** Add a DataFileListener capable of being informed of file updates. */
	public void addDataFileListener(DataFileListener listener) {
		if (!dataListeners.contains(listener))
			dataListeners.addElement(listener);
	}
	/** Remove a DataFileListener capable of being informed of file updates. */
	public void removeDataFileListener(DataFileListener listener) {
		dataListeners.removeElement(listener);
	}
	/** Copy the listeners to a new model. */
	public void copyDataFileListeners(DefaultListModel model) {
		for (int i=0,n=dataListeners.size(); i<n; i++)
			model.addDataFileListener((DataFileListener)dataListeners.elementAt(i));
	}
	/** Notify the listeners that a file has updated. */
	public void informDataFileListeners(DataFileEvent de) {
		// Iterates backwards so a listener that throws can be removed without skipping the next
		// one.
		for (int i=dataListeners.size()-1; i>=0; i--) {
			DataFileListener df = (DataFileListener)dataListeners.elementAt(i);
			try { df.dataUpdate(de); }
			catch (Exception ne) {
				System.out.println("DefaultListModel dataUpdate Exception: "
					+ne);
				dataListeners.removeElementAt(i);
			}
		}
	}
	/** Do the last query required again. */
	public void run() {
		Thread.currentThread().setName("run query: "+lastQuery);
		failure = null;
		try {
			// Ordering is cleared before the query and restored after, so doQuery does not sort
			// with the old settings and the chosen order survives.
			int order = this.order;
			String orderField = this.orderField;

			// make sure we don't lose our ordering
			this.order = 0;
			this.orderField = null;

			doQuery(lastQuery);

			// put back our chosen order
			if (orderField != null) {
				// setOrder is called again only if the query changed the order field or direction.
				if (!orderField.equals(this.orderField) || order != this.order)
					setOrder(orderField,order);
			}
			else {
				installOrder();
			}
		}
		catch (Exception e) {
			// Only QueryExceptions are kept in failure for callers; other errors are just traced.
			if (e instanceof QueryException)
				failure = (QueryException)e;
			else
				ncase.util.NCaseUI.trace("DefaultListModel","Unexpected Query error for "+toText()+" = "+e,2);
		}
	}
	/** Pass abort message to QueryMonitor. */
	public void abortQuery() {
		abort();
		if (qm != null) {
			try { qm.abort(); }
			catch (Exception e) {}
			qm = null;
		}
	}
	/** Query the config file for DATE format (default is %Y%m%d). */
	public String getDateFormat() {
		String format="%Y%m%d";
		try {
			String s = config.getString("date format",processIndex);

			if (s != null)
				format = s;
		}
		catch (Exception e) {}
		return format.trim();
	}

	/**
	 *  Set my list of fields from the config file.
	 */
	public void initFields() {

		fields = new ListFields();

		// find suitable key 
		try {
			String key = config.getKey(getQueryProcess());

			// The process index is the number inside the first brackets of the config key, e.g.
			// "[3]..." gives 3; no key or an unparsable one leads to a single "Details" field.
			processIndex = Integer.parseInt(key.substring(key.indexOf("[")+1,key.indexOf("]")));
		}
		catch (Exception e) {
			// no fields - create a dummy one
			ListField field = new ListField(0,6+93,0);
			field.setName("Details");
			fields.addField(field);
			originalFields = (ListFields)fields.clone();
			return;
		}

		/*
		 *	Get the fields; missing indices are skipped up to 12,
		 *	after that the first missing index ends the list.
		 */
		try {
			for (int i=0; ; ) {

				String field = config.getString("field",i,processIndex);
				if (field == null) {
					// Missing "field" entries are tolerated up to index 12; past that the first
					// gap ends the list.
					if (++i > 12) break;
					continue;
				}

				// look for suitable position in field array
				ListField lf = new ListField(field,i);
				lf.setName(config.getString("fieldname",i,processIndex));
				lf.setPreferredLength(config.getInteger("display",i,processIndex));
				lf.setDateFormat(config.getString("date format",processIndex));
				lf.setTimeFormat(config.getString("time format",processIndex));
				boolean newField = false;
				try {
					// Fields are kept sorted by start position; a new field is inserted before the
					// first with a later start, otherwise appended.
					for (int j=0; fields.getFieldWidth(j) > 0; j++) {
						ListField thisLf = fields.getField(j);

						if (lf.start() < thisLf.start()) {
							// insert new field regardless of length
							fields.insertField(lf,j);
							newField = true;
							break;
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				if (!newField)
					fields.addField(lf);
				i++;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// make sure remaining fields are in contiguous sequence
		// and if not, insert interstitial field
		try {
			/** Now insert new fields if they were non-contiguous with current fields:
			 *  Loop though the fields checking which "independent" start position are
			 *  consistent with the width of the previous field.
			 *  If they are not consistent, insert new field.
			 */
			int lastEnd = 0;
			for (int j=0; fields.getFieldWidth(j) > 0; j++) {
				ListField thisLf = fields.getField(j);

				// Fields must tile the record without gaps: a one-column gap is closed by moving
				// the start back, a larger gap gets an interstitial field with id -1.
				if (thisLf.start() != lastEnd) {

					// fix small gap
					if (thisLf.start() == lastEnd+1)
						thisLf.setStart(lastEnd);

					// insert new field
					else {
						ListField interstitialLf =
							new ListField(lastEnd,thisLf.start()-1,-1);
						fields.insertField(interstitialLf,j);
						// Skips past the inserted field so the current field is checked again
						// against the new lastEnd.
						j++;
					}
				}
				// lastEnd is the column after this field, e.g. a field ending at 9 makes the next
				// expected start 10.
				lastEnd = thisLf.end()+1;
			}
		}
		catch (Exception e) {}

		// originalFields keeps the layout as built from config, before any user changes.
		originalFields = (ListFields)fields.clone();
	}
	/**
	 *	Starts a local/remote Query for an expanding node.
	 *
	 *	@param newModel - the sample model which is empty and will hold the new query result.
	 *	@param patientNode - the PatientTreeNode associated with this model.
	 *	@param delay - the delay passed on when scheduling the query.
	 */
	public void expanding(DefaultListModel newModel, DefaultMutableTreeNode patientNode, int delay){

		// get model as specified by sample model
		if (!(patientNode instanceof PatientTreeNode)) return;

		newModel.setConfigFile(config);
		newModel.setThumbnailServer(getThumbnailServer());
		newModel.setImageServer(getImageServer());
		newModel.setNode(patientNode);
		newModel.addQueryResultListeners(listeners);

		// get the 'preferred' "stored" field preferences
		String prefs;
		// Stored field preferences are keyed by model name and level.
		if ((prefs = NCaseUI.getString("Fields["+newModel.getName()+"]["+newModel.getLevel()+"]")) != null)
			newModel.setFieldPreferences(prefs);

		// mark node as expanding
		((PatientTreeNode)patientNode).setNewEntry(false);
		((PatientTreeNode)patientNode).setExpanding(true);

		// The new model reuses this model's repeat time and timeout when a monitor exists.
		try {
			if (qm != null)
				newModel.scheduleQuery(delay,qm.getRepeatTime(),qm.getTimeout());
			else
				newModel.scheduleQuery(delay);
		}
		catch (QueryException qe) {
			failure = qe;
		}
	}
	/** Set the maximum number of results; not supported by this model. */
	public void setMaxResults(int maxResults){
	}
	/**
	 *   Remove records with duplicate field values from the list.
	 *
	 *	@param fieldAddr - the field id, e.g. [8][8] for PATIENT_ID.
	 *	@param policy - the policy for duplicate handling (only 0 is implemented).
	 *
	 *	@return the number of records deleted.
	 */
	protected int removeDuplicates(String fieldAddr, int policy) {

		switch(policy){

		// remove all but the last duplicate
		case 0: {
			int n = 0;
			// Walks from the end so the last occurrence of each value is kept; earlier duplicates
			// are removed and i is decremented to follow the shifted records.
			for (int i=size()-1; i>=1; i--) {

				String record1 = (String)getElementAt(i);
				String s1 = fields.getFieldValue(record1,fieldAddr);
				// A record lacking the field stops the whole scan; a blank value is skipped and
				// never treated as a duplicate.
				if (s1 == null) break;
				if (s1.trim().length() == 0) continue;

				for (int k=i-1; k>=0; k--) {

					String record2 = (String)getElementAt(k);
					String s2 = fields.getFieldValue(record2,fieldAddr);
					if (s1.equals(s2)) {
						removeElementAt(k);
						i--;
						n++;
					}
				}
			}
			return n;
		}
		default:
			System.out.println("DefaultListModel: Duplicate policy "+policy+" not implemented");
		}
		return 0;
	}
	/**
	 *	Copy the details from List to the sub-List.
	 *
	 *	@param model - the query model to copy the details to.
	 */
	protected void copyQueryDetails(BasicListModel model) {
		super.copyQueryDetails(model);
		model.setLogin(login);
	}
	/**
	 *   Escape unicode to ascii if required.
	 */
	protected String escapeAllUnicode(String str,boolean escape)
	{
		String nStr="";

		for (int i=0; i<str.length(); i++) {
			String cStr = str.substring(i,i+1);
			char c = str.charAt(i);
			// Printable ASCII 32 to 126 is kept as is; every other char goes through
			// NCaseUI.toUnicode, prefixed with a backslash when escape is set.
			int ci = (int)c & 0xffff;

			if (ci >= 32 && ci < 127) {
				nStr += cStr;
			}
			else {
				if (escape)
					nStr += "\\"+ncase.util.NCaseUI.toUnicode(cStr);
				else
					nStr += ncase.util.NCaseUI.toUnicode(cStr);
			}
		}
		return nStr;
	}

	/** Return whether a query has previously been scheduled for this model. */
	public boolean hasBeenScheduled() { return qm != null; }
	/** Return whether this model is running a repeating query. */
	public boolean isRepeating() { return qm != null ? qm.getRepeatTime() > 0 : false; }
	/** Cleanly remove all data in preparation for deletion. */
	public void dispose(){
		// Abort first so no running query writes into the model while it is torn down.
		try { abortQuery(); } catch (Exception qe){}
		qm = null;
		try { dataListeners.clear(); } catch (Exception vde){}
		dataListeners = null;
		super.dispose();
	}
	/** 
	 *  Inner Class for reading config file in a child thread to allow a timeout.
	 */
	private static class ConfigReader extends Thread
	{
		private Hdr configFile;
		private String url;
		private boolean loaded;
		private String error;
		private InputStream is;
		final private DefaultListModel owner;

		public ConfigReader(DefaultListModel dlm, String url, Hdr configFile) {
			owner = dlm;
			loaded = false;
			this.configFile = configFile;
			this.url = url;
			// Error starts as the timeout message, so an unfinished read reports a timeout.
			error="ConfigReader: Timeout reading: "+url;
		}
		public void run() {
			Thread.currentThread().setName("ConfigReader - "+url);
			try {
				URL myUrl = new URL(url); 
				URLConnection connection = myUrl.openConnection();
				InputStream is = connection.getInputStream();

				configFile.load(is);

				loaded = true;
				error="ConfigReader: OK";
				is.close();
			}
			catch (Exception e) {
				error=e.toString();
			}
		}
		/** Abort the connection by closing stream. */
		public void abortConnection() {
			// The is field is never assigned in run, which uses a local stream.
			try { is.close(); }
			catch (Exception e) {}
		}
		public boolean getLoaded() { return loaded; }
		public String getError() { return error; }
	}
}
