package ncase.swing;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import ncase.tree.ImageServer;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.tree.ThumbnailServer;
import ncase.tree.TreeList;
import ncase.util.DataFile;
import ncase.util.DataSource;
import ncase.util.DicomDict;
import ncase.util.FSAnalyzer;
import ncase.util.Hdr;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.ThumbnailListener;

/**
 * This is the super-class for other specific QueryListModels.
 * It is a vector (of Strings for now). This does mean there
 * will be problems with values like null in the list.
 * For now, this won't be commonly used.
 */
public class BasicListModel extends Vector implements QueryListModel {
protected String charset; // optional default charset to use for CStrings
public static final int DESTROY = 0;
public static final int COLLAPSE = 1;
protected String STATUS_NAME = "Attr";// default name of record-status
protected int order;
protected String orderField;
private Hashtable parameters;
protected ListFields fields;
protected ListFields originalFields;
protected String lastQuery;
protected double lastQueryTook;
protected String storeURL;
protected boolean verbose;
protected transient Hashtable cache; // store any object fields, drop if need be later
protected DefaultMutableTreeNode node;
protected ThumbnailServer nailServer;
protected ImageServer imageServer;
protected boolean updating;
protected int percentThru;
protected Vector listeners;
protected String services;
protected DataSource dSource;
protected String name = null;

	public BasicListModel() {
		this(null,null,false);
	}
	public BasicListModel(String query) {
		this(query,null,false);
	}
	public BasicListModel(String query,Hashtable parameters) {
		this(query,parameters,false);
	}

	/**
	 * Create a vector with some attributes
	 * @param query query string, i.e. URL etc.
	 * @param parameters any parameters to the query
	 * @param verbose more output?
	 */
	public BasicListModel(String query,Hashtable parameters,boolean verbose) {
		this.verbose = verbose;
		order = 0;
		listeners = new Vector();
		cache = new Hashtable();
		if(parameters == null)
			parameters = new Hashtable();
		this.parameters = parameters;
		setQuery(query);
	}
	public void setDefaultCharset(String charset) { this.charset = charset; }
	public void setDataSource(DataSource dSource) { this.dSource = dSource; }
	public DataSource getDataSource() { return dSource; }

	public void setLogin(String user) { }
	public String getLogin() { return null; }
	public void setServices(String services) { this.services = services; }
	public void setStorageURL(String url) { storeURL = url; }
	public String getStorageURL() { return storeURL; }

	/**
	 * Get any thumbnail associated with the entry represented by key.
	 * @param key the key for the entry this thumbnail represents from dicom dict. Pass null if not important.
	 * @param listener for later updates.
	 */
	public Image getThumbnail(String key,ThumbnailListener listener) { return null; }

	/**
	 * Get a useful configuration option value.
	 * @see BasicListModel#getServiceOptionBoolean
	 */
	public String getServiceOption(String key) {
		try {
			StringTokenizer toks = new StringTokenizer(services,";");
			int i;
			String pair;
			// Walks the ';'-separated pairs until one's key matches, ignoring case; running out of
			// tokens throws and lands in the catch, which is how a missing key ends.
			for(;;) {
				pair = toks.nextToken();
				// A pair with no '=' or with '=' first has no usable key and is skipped.
				if((i = pair.indexOf("="))<=0)
					continue;
				if(pair.substring(0,i).trim().equalsIgnoreCase(key)) {
					break;
				}
			}
			return pair.substring(i+1).trim();
		} catch(Exception ex) {
			// A services string holding no '=' at all is taken as a bare server value, so only the
			// "server" key gets it back.
			if("server".equals(key) && services != null) {
				if(services.indexOf("=")>=0)
					return null;	
				return services;
			}
			return null;
		}
	}
	/**
	 * Interpret the value returned by {@link #getServiceOption}.
	 */
	public boolean getServiceOptionBoolean(String key,boolean defValue) {
		try {
			// A missing option gives null here, and the NullPointerException falls through to
			// defValue; any text other than "true" in any case gives false.
			return Boolean.valueOf(getServiceOption(key).toLowerCase(NCaseUI.getSystemLocale())).booleanValue();
		}catch(Exception e) {
			return defValue;
		}
	}
	public void setServiceOption(String key,String value) {
		// The first value set for a key is kept; a later call for the same key does nothing.
		if(getServiceOption(key) != null)
			return;
		if(services == null) services = "";
		if(services.length() > 0)
			services += ";";
		services += key+"="+value;
	}
	public String getQueryProcess() { return "BasicListModel"; }

	public String getName() { return name; }
	public void setName(String s) { this.name = s; }
	public String getPatientRoot() { return null; }
	public Hdr getQueryProperties() { return null; }
	public String[] getParameterNames() { return null; }
	/**
	 * @param all any parameters not just specific ones
	 */
	public String[] getParameterNames(boolean all) { return null; }
	public double getLastQueryDuration() {
		return lastQueryTook;
	}
	public void setProxy(boolean set) { }
	public boolean getProxy() { return false; }
	public boolean isDeletable(String selection) { return false; }
	public void editEntry(String item,Hdr edit,String type,boolean file) throws QueryException { }
	public void deleteEntry(String entry) throws QueryException { }
	public boolean updateEntry(int index,String entry) throws QueryException { return false; }
	/**
	 * Accept files to store here?
	 */
	public boolean isStorageClassProvider() { return false; }
	public void store(DataFile files,String to) throws IOException {
		throw new IOException("BasicListModel does not support storage");
	}
	public void store(DataFile[] files,String to) throws IOException {
		throw new IOException("BasicListModel does not support storage");
	}
	public boolean openStoreChannel(String ae) throws IOException { return false; }
	public boolean openStoreChannel(String ae,String syntax) throws IOException { return false; }
	public void closeStoreChannel() { }

	public String getAETitle() { return NCaseUI.getString("DicomService.ae","PJ_SCP"); }
	public QueryException getFailure() { return null; }
	public Object getLock() { return this; }
	/**
	 * Get the order this model is currently sorted by.
	 * @return a constant like the ones in TreeList
	 */
	public int getOrder() { return order; }
	/**
	 * Get the name of the current field that sorting is based on.
	 */
	public String getOrderField() { return orderField; }
	/**
	 * Sort this model - a front-end for other methods, which in
	 * turn can be replaced by subclasses.
	 * @param field the name of the field to sort on
	 * @param order what order to sort the list - see TreeList
	 */
	public void setOrder(String field,int order) {
		setOrder(field,order,false);
	}
	public void setOrder(String field,int newOrder,boolean force) {
		if(field == null)
			return;
		if(!force && order == newOrder && field.equals(orderField))
			return;
		// Orders 1 and 2 sort by date ascending and descending, 3 and 4 by text, 5 and 6
		// numerically; any other value restores the unsorted order and is stored as 0.
		switch(newOrder) {
		case 1:
			// Switching between the two directions of the same field just reverses the list, which
			// is cheaper than sorting again; force always sorts again.
			if(order == 2 && field.equals(orderField) && !force) {
				reverseList();
			} else {
				sort(field,true);
			}
			break;
		case 2:
			if(order == 1 && field.equals(orderField) && !force) {
				reverseList();
			} else {
				// Descending order is the ascending sort reversed, so equal keys end up in
				// reversed relative order.
				sort(field,true);
				reverseList();
			}
			break;
		case 3:
			if(order == 4 && field.equals(orderField) && !force) {
				reverseList();
			} else {
				sort(field,false);
			}
			break;
		case 4:
			if(order == 3 && field.equals(orderField) && !force) {
				reverseList();
			} else {
				sort(field,false);
				reverseList();
			}
			break;
		case 5:
			if(order == 6 && field.equals(orderField) && !force) {
				reverseList();
			} else {
				sortNumerically(field);
			}
			break;
		case 6:
			if(order == 5 && field.equals(orderField) && !force) {
				reverseList();
			} else {
				sortNumerically(field);
				reverseList();
			}
			break;
		default:
			restoreOrder();
			newOrder = 0;
			break;
		}
		order = newOrder;
		orderField = field;
	}
	/**
	 * Return to 'unsorted' state.
	 */
	public void restoreOrder() {
		// Rebuilds the original order from each PatientTreeNode's index in the list, so it needs
		// node to be set and its children to line up with the entries.
		if(order == 0)
			return;
		try {
		TreeNode nn;
		int listIdx = 0;
		// list position -> original index of the entry a swap moved there
		Hashtable moved = new Hashtable();
		// There is no end test: getChildAt throws once the children run out, and the catch ends
		// the walk and marks the list unsorted.
		for(int idx=0;;) {
			nn = node.getChildAt(idx++);
			if(!(nn instanceof PatientTreeNode))
				continue;
			int curIdx = indexInList(moved, listIdx, nn);
			if(curIdx != listIdx) {
				// find the node that belongs here and swap the entries back
				for(int idx2=idx,otherIdx=listIdx+1;;) {
					nn = node.getChildAt(idx2++);
					if(!(nn instanceof PatientTreeNode))
						continue;
					if(indexInList(moved, otherIdx, nn) == listIdx) {
						Object o1,o2;
						o1 = elementAt(otherIdx);
						o2 = elementAt(listIdx);
						// The higher index is removed first so the lower index stays valid; the
						// inserts go low then high for the same reason.
						removeElementAt(otherIdx);
						removeElementAt(listIdx);
						insertElementAt(o1,listIdx);
						insertElementAt(o2,otherIdx);
						moved.put(new Integer(otherIdx),new Integer(curIdx));
						break;
					}
					otherIdx++;
				}
			}
			listIdx++;
		}
		} catch(Exception ex) {
			order = 0;
		}
	}
	/**
	 * The original index of the entry at list position pos: the one recorded in moved when a swap
	 * put it there, or else that of its node nn.
	 */
	private static int indexInList(Hashtable moved, int pos, TreeNode nn) {
		Integer cur = (Integer)moved.get(new Integer(pos));
		return (cur != null) ? cur.intValue() : ((PatientTreeNode)nn).getIndexInList();
	}
	/**
	 * Swaps from both ends toward the middle; an empty or one-entry list does nothing.
	 */
	private void reverseList() {
		try {
		int idx1 = 0;
		int idx2 = size()-1;
		while(idx1 < idx2) {
			Object o1,o2;
			o1 = elementAt(idx2);
			o2 = elementAt(idx1);
			// The removes go high then low and the inserts low then high, so each index still
			// points at the intended slot.
			removeElementAt(idx2);
			removeElementAt(idx1);
			insertElementAt(o1,idx1++);
			insertElementAt(o2,idx2--);
		}
		} catch(Exception ex) {
		}
	}
	protected int getIndexOf(String entry) {
		for(int i=0;i<size();i++) {
			if(((String)elementAt(i)).equals(entry))
				return i;
		}
		return -1;
	}

	/**
	 * A primitive sort into date or name
	 * @param byDate sort by normalized date (and time if present), otherwise by lower-cased text
	 */
	public void sort(String field,boolean byDate) {
		ListFields f = getFields();
		// getFields may build an empty field set on first use, so a model with no defined fields
		// still returns here only when fields stays null.
		if(f == null || getSize() < 1)
			return;
		// Holds the model lock while the key array and the list are rebuilt, so other users of
		// getLock do not see a half-filled list.
		synchronized(getLock()) {
		int max = getSize();
		int idx = f.getFieldIndex(field);
		String dateF = getDateFormat();
		int timeIdx = -1;
		if(byDate)
			timeIdx = f.getFieldIndexEndingWith("Time");
		String source[] = new String[max];
		String tmp,tmp2;
		int index[] = new int[max];
		String runningEntry;
		for(int i=0;i<max;i++) {
			runningEntry = (String)getElementAt(i);
			tmp = f.getFieldValue(runningEntry,idx);
			if(!byDate) {
				if(tmp == null)
					tmp = "";
				else tmp = tmp.toLowerCase();
			} else {
				if(tmp != null)
					tmp = NCaseUI.getNormalizedDate(tmp,dateF);
				if(tmp == null || tmp.trim().length() < 1) 
					tmp = "00000000";
				// When a field ending in "Time" exists its normalized value is appended, so
				// entries on the same day are ordered by time.
				if(timeIdx >= 0) {
					tmp2 = NCaseUI.getNormalizedTime(f.getFieldValue(runningEntry,timeIdx));
					if(tmp2 != null)
						tmp = tmp+tmp2;
				}
			}
			source[i] = tmp;
			index[i] = i;
		}
		// version 1: do straight bubble sorting from each side
		int a = -1;	// inner a loop limit
		int b = max; // inner b loop limit
		int t;
		try {
		loop1: while(a < b) {
			a++;
			b--;
			boolean didSwap = false;
			for(int i=a;i<b;i++) {
				tmp = source[i];
				tmp2 = source[i+1];
				// Only strictly greater keys are swapped, so equal keys keep their original order
				// and the sort is stable.
				if(tmp.compareTo(tmp2)>0) {
					t = index[i+1];
					index[i+1] = index[i];
					index[i] = t;
	   			source[i+1] = tmp;
	  			source[i] = tmp2;
					didSwap = true;
				}
			}
			// A pass with no swap means the range is already in order, so the loop stops early.
			if(!didSwap)
				break loop1;
			didSwap = false;
			for(int i=b-1;i>=a;i--) {
				tmp = source[i];
				tmp2 = source[i+1];
				if(tmp.compareTo(tmp2)>0) {
					t = index[i+1];
					index[i+1] = index[i];
					index[i] = t;
	   			source[i+1] = tmp;
	  			source[i] = tmp2;
					didSwap = true;
				}
			}
			if(!didSwap)
				break loop1;
		}

		// set the map so newest on top
		Object[] sink = new Object[max];
		for(int i=0;i<max;i++)
			sink[i] = elementAt(index[i]);
		removeAllElements();
		for(int i=0;i<max;i++)
			addElement(sink[i]);
		} catch(Exception ex) { 
			NCaseUI.trace("BasicListModel","sort: Exception End Bubble sort "+ex,2);
		}
		}
	}
	/**
	 * A primitive numerical sort
	 */
	public void sortNumerically(String field) {
		if(fields == null) {
			NCaseUI.trace("BasicListModel","sortNumerically: No Fields defined",2);
			return;
		}
		int idx = fields.getFieldIndex(field);
		int a = -1;	// inner a loop limit
		int b = getSize(); // inner b loop limit
		try {
		loop1: while(a < b) {
			a++;
			b--;
			boolean didSwap = false;
			for(int i=a;i<b;i++) {
				String line = (String)getElementAt(i);
				double da,db;
				try {
					// A value that is missing or not a number counts as 0, so such entries sort
					// among the zeros.
					da = new Double(fields.getFieldValue(line,idx)).doubleValue();
				} catch(Exception ex) {
					da = 0;
				}
				line = (String)getElementAt(i+1);
				try {
					db = new Double(fields.getFieldValue(line,idx)).doubleValue();
				} catch(Exception ex) {
					db = 0;
				}
				// Moves the later entry in front of the earlier one, which swaps the two
				// neighbours in the list itself.
				if(da > db) {
					Object tmp = elementAt(i+1);
					removeElementAt(i+1);
					insertElementAt(tmp,i);
					didSwap = true;
				}
			}
			if(!didSwap)
				break loop1;
			didSwap = false;
			for(int i=b-1;i>=a;i--) {
				String line = (String)getElementAt(i);
				double da,db;
				try {
					da = new Double(fields.getFieldValue(line,idx)).doubleValue();
				} catch(Exception ex) {
					da = 0;
				}
				line = (String)getElementAt(i+1);
				try {
					db = new Double(fields.getFieldValue(line,idx)).doubleValue();
				} catch(Exception ex) {
					db = 0;
				}
				if(da > db) {
					Object tmp = elementAt(i+1);
					removeElementAt(i+1);
					insertElementAt(tmp,i);
					didSwap = true;
				}
			}
			if(!didSwap)
				break loop1;
		}
		} catch(Exception ex) { 
			NCaseUI.trace("BasicListModel","sortNumerically: Exception End Bubble sort "+ex,2);
		}
	}

	public int getStatusField() {
		if(fields == null)
			return -1;
		return fields.getFieldIndex(STATUS_NAME);
	}
	public String getStatus(String entry) {
		int idx = getStatusField();
		if(idx < 0)
			return "";
		return fields.getFieldValue(entry,idx);
	}
	public String getStatus(int index) {
		int idx = getStatusField();
		if(idx < 0)
			return "";
		return fields.getFieldValue((String)getElementAt(index),idx);
	}
	public String setStatus(String entry,String newStatus) {
		int idx = getStatusField();
		if(idx < 0)
			return entry;
		ListField field = fields.getField(idx);
		// Splices the padded status into the fixed-width entry; field.end() is inclusive, hence
		// the +1. For example, start 10 and end 13 replace characters 10 to 13 with a status
		// padded to the field length.
		return  entry.substring(0,field.start())+
						ListFields.padField(newStatus,field.length())+
						entry.substring(field.end()+1);
	}
	/**
	 * List all possible status for a field type.
	 * @return a string representation of available status values
	 */
	public String[] getStatusNames(String entry) {
		return StatusAttributes.getStatusNames(entry);
	}
	public String[] getStatusEditNames(String entry) {
		String[] editOptions = StatusAttributes.getStatusNames(entry);
		for(int i=0;i<editOptions.length;i++) 
			editOptions[i] = NCaseUI.getTranslation("NOT")+" "+editOptions[i];
		return editOptions;
	}
	public Icon[] getStatusIcons(String entry) {
		return StatusAttributes.getStatusIcons(entry);
	}
	public void setCachedObject(Object o,int index) {
		if(o == null)
			cache.remove(new Integer(index));
		else cache.put(new Integer(index),o);
	}
	public Object cachedElementAt(int index) {
		return cache.get(new Integer(index));
	}
	public boolean isDataList() {
		return false;
	}
	public boolean canBeQueried() {
		return true;
	}
	public boolean isExpandable(String entry) {
		// In this base class isDataList is false, so every entry is expandable and isDisplayable
		// is false unless a subclass overrides these.
		return isStudyList() || isSeriesList() || (!isDataList());
	}
	/**
	 * Is the entry selectable/openable.
	 * @param entry the entry to test
	 */
	public boolean isDisplayable(String entry) {
		return isSeriesList() || isDataList() || (!isExpandable(entry));
	}
	public boolean isUnRead(String entry) {
		return false;	
	}
	public boolean isSeriesList() { return false; }
	public boolean isStudyList() { return false; }
	public int getLevel() { return 0; }
	public void setThumbnailServer(ThumbnailServer server) {
		nailServer = server;
	}
	public ThumbnailServer getThumbnailServer() { return nailServer; }
	public void setImageServer(ImageServer server) {
		imageServer = server;
	}
	public ImageServer getImageServer() { return imageServer; }
	public void setNode(DefaultMutableTreeNode node) { this.node = node; }
	public DefaultMutableTreeNode getNode() { return node; }
	public void setUpdating(boolean set) { 
		updating = set;
		// Busy and updating state is kept per query string by NCaseUI, so models built with the
		// same query share it.
		NCaseUI.setSourceUpdating(lastQuery,set);
	}
	public void setRetrieving(boolean set) {
		NCaseUI.setSourceBusy(lastQuery,set);
	}
	public boolean getRetrieving() { 
		return NCaseUI.getSourceBusy(lastQuery);
	}
	public boolean getUpdating() { 
		return NCaseUI.getSourceUpdating(lastQuery);
	}
	/**
	 * Not usually overriden.
	 */
	public int getPercentThru() {
		return percentThru;
	}
	/**
	 * Set the percent of the query so far
	 * @param percent
	 */
	public void setPercentThru(int percent) {
		percentThru = percent;
	}
	public synchronized void setConfigFile(String name) { } 
	public synchronized void setConfigFile(Hdr config) { }
	
	public void setQuery(String query) {
		lastQuery = query;
	}
	public void runQuery(String query,QueryResultListener resp) throws QueryException {
		setQuery(query);
		runQuery(resp);
	}
	public void scheduleQuery() throws QueryException {
		throw new QueryException("Unsupported Operation");
	}
	public void scheduleQuery(int when) throws QueryException {
		throw new QueryException("Unsupported Operation");
	}
	public void scheduleQuery(int when,int repeat) throws QueryException {
		throw new QueryException("Unsupported Operation");
	}
	public void scheduleQuery(int when,int repeat,int type) throws QueryException {
		throw new QueryException("Unsupported Operation");
	}
	public void runQuery(QueryResultListener resp) throws QueryException {
		// After the query runs, any order saved in the service options is applied before the
		// listener is told.
		doQuery();
		installOrder();
		if(resp != null)
			resp.queryDone(this,node);
	}
	protected void installOrder() {
		try {
		String suff = "["+getLevel()+"]";	
		// Options are looked up per level, for example "Query.orderType[0]"; a missing or
		// non-numeric order type throws, and the catch leaves the order as it is.
		int order = Integer.parseInt(getServiceOption("Query.orderType"+suff));
		String f = getServiceOption("Query.orderField"+suff);
		if(f == null)
			return;
		if(order != getOrder() || !f.equalsIgnoreCase(getOrderField()))
			setOrder(f,order);
		} catch(Exception xe) { }
	}
	public void doQuery() throws QueryException {
		doQuery(lastQuery);
	}

	public void doQuery(String query) throws QueryException { }

	public void informQueryResultListeners() {
		informQueryResultListeners(true);
	}
	/**
	 * @param type true means final results, false means incremental results
	 */
	public void informQueryResultListeners(boolean type) {	
		try {
		// Runs until elementAt throws past the last listener; an exception thrown by one listener
		// is logged and the others are still called.
		for(int i=0;;i++) {
			QueryResultListener qrl = (QueryResultListener)listeners.elementAt(i);
			try {
				if(type)
					qrl.queryDone(this,node);
				else qrl.queryUpdate(this,node,this);
			} catch(Exception e) {
				NCaseUI.trace("BasicListModel","informQueryResultsListener["+qrl+"]:"+e,2);
			}
		}
		} catch(Exception e) { }
	}

	public void addQueryResultListener(QueryResultListener resp) {
		if(listeners == null)
			return;
		if(!listeners.contains(resp))
			listeners.addElement(resp);
	}

	public void addQueryResultListeners(Vector listeners) {
		try {
		// Ends when elementAt throws past the end; a non-listener element also throws here and
		// stops adding the rest.
		for(int i=0;;i++) {
			addQueryResultListener((QueryResultListener)listeners.elementAt(i));
		}
		} catch(Exception ex) { }
	}

	public void removeQueryResultListener(QueryResultListener resp) {
		if(listeners != null)
			listeners.removeElement(resp);
	}
	public void removeAllQueryResultListeners() {
		if(listeners != null)
			listeners.clear();
	}
	public void abortQuery() {
		abort();
	}
	/**
	 * Notification to cancel any currently active operation. All implementations are
	 * responsible for their own.
	 */
	public void abort() { }
	public boolean queryActive() {
		return updating;
	}

	public void dispose(int reason) {
		// Unlike dispose(), this keeps the listeners, cache and fields, so the model can be filled
		// again.
		abortQuery();
		removeAllElements();
	}
	public void dispose() {
		removeAllQueryResultListeners();
		abortQuery();
		removeAllElements();
		if(cache != null) {
			cache.clear();
			// The cache is set to null here, so setCachedObject and cachedElementAt throw
			// NullPointerException after dispose().
			cache = null;
		}
		if(parameters != null) {
			parameters.clear();
		}
		node = null;
		nailServer = null;
		imageServer = null;
		
		services = null;
		dSource = null;
		name = null;
		fields = null;
		originalFields = null;
	}
	/**
	 * Optimise drawing time for the tree by setting the field
	 * widths to match the data.
	 * @param charWidth the width of a character in pixels
	 */
	public void autoFitColumns(int charWidth) {
		if(fields == null)
			return;
		int nf = fields.getNumberOfFields();
		if(nf <= 0)
			return;
		int maxes[] = new int[nf];
		try {
		String line,value;
		int len;
		// Reads entries until getElementAt throws; the widths are only applied in the catch, which
		// this always reaches.
		for(int i=0;;i++) {
			line = (String)getElementAt(i);
			for(int idx=0;idx<nf;idx++) {
				value = fields.getFieldValue(line,idx);
				if(value != null && (len=value.length())>maxes[idx]) 
					maxes[idx] = len;
			}
		}
		} catch(Exception e)
		{ 
			for(int i=0;i<nf;i++) {
				// Adds two characters of padding: a longest value of 8 characters at 7 pixels each
				// gives (8+2)*7 = 70 pixels.
				fields.setPreferredFieldWidth(i,(maxes[i]+2)*charWidth); 
			}
		}
	}
	public String getDateFormat() { return "%Y%m%d"; }
	/**
	 * Is this date between two dates inclusively? Both limits are optional.
	 */
	public boolean isBetweenDates(String value,String start,String end) {
		// The limits are compared as yyyy, mm and dd parts of an 8-digit date; a short or
		// non-numeric value or limit throws, and the method returns false.
		String d = NCaseUI.getNormalizedDate(value,getDateFormat());
		try {
		if(start != null) {
			// Compares year, then month, then day, moving to the next part only on a tie, so both
			// limits are inclusive.
			int dnum = Integer.parseInt(d.substring(0,4));	
			int snum = Integer.parseInt(start.substring(0,4));
			if(dnum < snum)
				return false;
			if(dnum == snum) {
				dnum = Integer.parseInt(d.substring(4,6));
				snum = Integer.parseInt(start.substring(4,6));
				if(dnum < snum)
					return false;
				if(dnum == snum) {
					dnum = Integer.parseInt(d.substring(6));
					snum = Integer.parseInt(start.substring(6));
					if(dnum < snum)
						return false;
				}
			}
		}
		if(end == null) 
			return true;
		int dnum = Integer.parseInt(d.substring(0,4));	
		int snum = Integer.parseInt(end.substring(0,4));
		if(dnum > snum)
			return false;
		if(dnum == snum) {
			dnum = Integer.parseInt(d.substring(4,6));
			snum = Integer.parseInt(end.substring(4,6));
			if(dnum > snum)
				return false;
			if(dnum == snum) {
				dnum = Integer.parseInt(d.substring(6));
				snum = Integer.parseInt(end.substring(6));
				if(dnum > snum)
					return false;
			}
		}
		return true;
		} catch(Exception ex) { }
		return false;
	}
	/**
	 * Is this time between two times inclusively? Both limits are optional.
	 */
	public boolean isBetweenTimes(String value,String start,String end) {
		// Times are compared as numbers of the form hhmmss; a limit is padded with zeros to six
		// digits, so "14" becomes "140000".
		String d = NCaseUI.getNormalizedTime(value);
		try {
		if(start != null) {
			start = NCaseUI.getNormalizedTime(start);	
			if(start.length()>0)
				start = (start+"000000").substring(0,6);
			try {
				double dv = new Double(d).doubleValue();
				double sv = new Double(start).doubleValue();
				if(dv < sv)
					return false;
			} catch(Exception ex) {
				// An unparsable value or limit fails the test, but an exception in the outer block
				// returns true.
				return false;
			}
		}
		if(end == null) 
			return true;
		end = NCaseUI.getNormalizedTime(end);	
		if(end.length()>0)
			end = (end+"000000").substring(0,6);
		try {
			double dv = new Double(d).doubleValue();
			double sv = new Double(end).doubleValue();
			if(dv > sv)
				return false;
		} catch(Exception ex) {
			return false;
		}
		return true;
		} catch(Exception ex) { }
		return true;
	}
	public int findEntryWithValue(String field,String value) {
		ListFields f = getFields();
		String tmp;
		for(int i=0;i<size();i++) {
			tmp = f.getFieldValue((String)getElementAt(i),field);
			if(value.equals(tmp))
				return i;
		}
		return -1;
	}
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	/**
	 * Get the value of a certain field. This is a replacement for
	 * ListFields.getFieldValue(). It will try the field, then its aliases.
	 */
	public String getFieldValue(String entry,String tag) {
		String s = null;
		try {
		// A null fields throws, and the catch returns null.
		s = fields.getFieldValue(entry,tag);
		if(s != null)
			return s;
		// Tries each alias of the DICOM tag in turn and returns the first value found.
		String[] s2 = DicomDict.getAllAliases(tag);
		for(int i=0;i<s2.length;i++)
			if((s=fields.getFieldValue(entry,s2[i])) != null)
				return s;
		} catch(Exception ex) { }
		return s;
	}
	public ListFields getFields() { 
		if(fields == null)
			initFields();
		return fields; 
	}
	public void setFields(ListFields fields) { this.fields = fields; }
	public void setOriginalFields(ListFields fields) { 
		originalFields = fields; 
	}
	public ListFields getOriginalFields() { return originalFields; }
	/**
	 * This assumes you want to set a name and width for the field portion
	 * indicated by the tag. It also assumes you want to set those fields
	 * in the order indicated in the delimited prior string. Note this means
	 * it will only actually assign widths to entries in the string, and
	 * just leave the others being. So in some cases you might need to 
	 * append to available list to show new field topics.
	 */
	public void setFieldPreferences(String str) {
		ListFields f = getFields();
		// The string holds pairs of tag and width, for example "Name,120,Date,80"; an odd count
		// makes the last nextToken throw.
		StringTokenizer toks = new StringTokenizer(str,",");
		String tag,width;
		int where = 0;
		while(toks.hasMoreTokens()) {
			tag = toks.nextToken();
			width = toks.nextToken();
			int idx = f.getFieldIndex(tag);
			if (idx <0) {
				continue;
			}
			f.setPreferredFieldWidth(idx,Integer.parseInt(width));
			// also reorder the fields
			f.swapColumns(idx,where++,false);
		}

		// Finally sort out the field start and end from the width
		int nFields = f.getNumberOfFields();
		ListField field;
		int start = 0;
		int len;
		for(int i = 0; i < nFields; i++) {
			field = f.getField(i);
			len = field.length();
			// A field of zero or negative length is given one character, so the start offsets
			// still increase.
			if(len <= 0) {
				System.out.println("BasicListModel - bad field: "+field.getName()+" at index="+i+" length="+len);
				field.setStart(start);
				field.setEnd(start);
				start++;
			} else {
				// Lays the fields out end to end with inclusive ends: widths 5 and 3 give 0..4 and
				// 5..7.
				field.setStart(start);
				field.setEnd(start+len-1);
				start += len;
			}
		}
	}
	/**
	 * set appropriate fields to have same attributes as the parent 
	 * model - this is sort of a clone method.
 	 */
	public void cloneFieldsFromModel(TreeList model) {
		if(!(model instanceof QueryListModel))
			return;
		QueryListModel qlModel = (QueryListModel) model;
		if(qlModel == this)
			return;
		ListFields pf = qlModel.getFields();
		if(pf == null)
			return;
		int nFields = pf.getNumberOfFields();
		ListField pfield;
		ListField newfield;
		for(int i = 0; i < nFields; i++) {
			pfield = pf.getField(i);
			// tie each field
			newfield = pfield.copyField();
			// Needs this model's fields to be set already; each parent field is copied rather than
			// shared, so later width changes do not affect both models.
			fields.setField(i,newfield);
		}
	}
	public DataFile getDataFile(int index,ProgressInfo pi) { return null; }
	public DataFile[] getDataFiles(int index,ProgressInfo pi) { return null; }
	public DataFile[] getDataFiles(int index,ProgressInfo pi,String keys[],String values[][]) {
		return getDataFiles(index,pi);
	}
	/**
	 * Get all the data in the current expanded list.
	 */
	public DataFile[] getDataFiles(int idxs[],ProgressInfo pi,String keys[],String values[][]) {
		Vector transform = new Vector();
		DataFile df[];
		for(int i=0;i<idxs.length;i++) {
			// The progress counters are 1-based and count the requested indices, as series or as
			// images depending on the list level.
			pi.isSeriesOp = isSeriesList();
			if(pi.isSeriesOp) {
				pi.seriesNumber = i+1;
				pi.numberOfSeries = idxs.length;
			} else {
				pi.imageNumber = i+1;
				pi.numberOfImages = idxs.length;
			}
			df = getDataFiles(idxs[i],pi,keys,values);
			if(df != null) {
				for(int j=0;j<df.length;j++) {
					// Duplicate and null DataFiles are dropped, so a file reached from two indices
					// is returned once.
					if(df[j] == null || DataFile.containsDFL(transform,df[j]))
						continue;
					transform.addElement(df[j]);
				}
			}
		}
		df = new DataFile[transform.size()];
		for(int i=0;i<df.length;i++)
			df[i] = (DataFile)transform.elementAt(i);
		return df;
	}
	/**
	 * Get the data object that the url refers to assuming it
	 * is for a data type.
	 */
	public DataFile[] getDataFiles(String url) throws IOException {
		return getDataFiles(url,null);
	}
	public DataFile[] getDataFiles(String url,ProgressInfo pi) throws IOException {
		return null;
	}
	public String[] getDataURLs(int index) {
		return null;
	}
	public String getLastQuery() { return lastQuery; }
	// these are specific to the tags that a model type uses
	public void initFields() {
		fields = new ListFields();
		originalFields = (ListFields)fields.clone();
	}
	/**
	 * Build fields using a two respective arrays for keys and names.
	 */
  public void initFields(String keys[],String names[]) { 
		fields = makeFields(keys,names);	
		originalFields = (ListFields)fields.clone();
	}
	protected ListFields makeFields(String keys[],String names[]) {
		ListFields f = new ListFields();
		for(int i=0;i < keys.length;i++) {
			ListField lf = new ListField(keys[i],i);
			lf.setName(names[i]);
			f.addField(lf);
		}
		return f;
	}
	protected void appendField(String name,int width,boolean visible) {
		ListFields fields = getFields();
		if(fields == null)
			fields = new ListFields();
		int start = fields.getNextFieldOffset();
		ListField lf = new ListField(""+start+","+(start+width-1),fields.getNumberOfFields());
		lf.setName(name);
		lf.setVisible(visible);
		fields.addField(lf);
		// Refreshes the original layout to include the new field; when no fields existed, the new
		// field only goes into the local ListFields and is not kept.
		originalFields = (ListFields)this.fields.clone();
	}
  public int getSize() { return size(); }

  public Object getElementAt(int idx) { return elementAt(idx); }
  public void addListDataListener(ListDataListener l) { }
  public void removeListDataListener(ListDataListener l) { }
	public void expand(DefaultMutableTreeNode node,int index) { }
	public void expanding(BasicListModel model,DefaultMutableTreeNode node,int index) { }
	public Hashtable getParameters() { return parameters; }
	public void setParameters(Hashtable params) {
		if(params == null)
			parameters = new Hashtable();
		else parameters = params;
	}
	/**
	 * Copy params from a given set.
	 */
	public void addParameters(Hashtable params) {
		if(params == null)
			return;
		Enumeration keyEnum = params.keys();
		Enumeration valueEnum = params.elements();
		try {
		// Walks the keys and values together until nextElement throws at the end; both
		// enumerations come from the same table, so they stay in step.
		for(;;)
			parameters.put(keyEnum.nextElement(),valueEnum.nextElement());
		} catch(Exception ex) {
			if(verbose)
				System.out.println("BasicListModel.addParameters("+parameters+")");
		}
	}
	public void setParameter(String key,String value) {
		parameters.put(key,value);
	}
	public String getParameter(String key) { 
		// Values that are not strings come back as their toString().
		Object obj = parameters.get(key);
		if(obj == null)
			return null;
		if(obj instanceof String)
			return (String)obj;
		return obj.toString();
	}
	protected Hashtable getParamsCopy() { return (Hashtable)parameters.clone(); }
	protected String getParameterString(boolean all) { return getParameterString(getParameterNames(all)); }

  public boolean equals(Object obj){ 
		try {
		// Vector equality is checked first, so two models are equal only when their entries match
		// in order.
		if(!super.equals(obj)) // must validate prior vector value
			return false;
		if(obj.getClass() != getClass()) // no sane match possible
			return false; 
		BasicListModel b = (BasicListModel)obj;
		// The parameter and query checks also need matching classes, and any null on the way makes
		// the result false.
		if(!getParameterString(true).equals(b.getParameterString(true)))
			return false;
		if(lastQuery.equals(b.lastQuery))
			return true;
		return false;
		} catch(Exception ex) { }

		return false;
 	}
	protected String getParameterString(String keys[]) {
		String props = "";
		// Keys are looked up in lower case, so parameters stored with upper-case keys are not
		// included.
		for(int i=0;i<keys.length;i++) {
			String value = (String)parameters.get(keys[i].toLowerCase(
				NCaseUI.getSystemLocale()));
			if(value != null) {
				props += keys[i].toLowerCase(
					NCaseUI.getSystemLocale())+"="+value;
				// The '&' is added only when a value is present, so a missing last key can leave a
				// trailing '&'.
				if((i+1)<keys.length)
					props += "&";
			}
		}
		// Spaces become '/', so the result holds no spaces.
		props = props.replace(' ','/');
		return props;
	}
	public void nodeCreated(DefaultMutableTreeNode node) { }
	/**
	 * Output this list for debugging.
	 * @return writeable string representation of sources list
	 */
	public String toText() {
		return getQueryProcess()+"["+getLastQuery()+"]";
	}
	public boolean equalsQuery(QueryListModel other) {
		if(this == other) return true;
		String qp = other.getQueryProcess();
		if(qp == null) return false;
		if(!qp.equals(getQueryProcess())) return false;
		if(lastQuery == null) return false;
		if(!lastQuery.equals(other.getLastQuery())) return false;
		if(originalFields == null) return false;
		ListFields f = other.getOriginalFields();
		if(f == null) return false;
		// Two queries match only when the process name, query string and original field names and
		// visibility all agree.
		int nfields = f.getNumberOfFields();
		if(nfields != originalFields.getNumberOfFields())
			return false;
		for(int i=0;i<nfields;i++) {
			if(!originalFields.getFieldName(i).equals(f.getFieldName(i)))
				return false;
			if(originalFields.getFieldVisible(i) != f.getFieldVisible(i))
				return false;
		}
		return true;
	}
	/**
	 * Delete the contents of a directory tree.
	 * @param path the directory
	 * @param remove also remove the directory itself - otherwise only delete contents.
	 */
	public static void deleteDirs(String path,boolean remove) throws IOException {
		if(path == null)
			throw new IOException("BasicListModel.deleteDirs: null String");
		deleteDirs(new File(path),remove);
	}
	public static void deleteDirs(File dir,boolean remove) throws IOException {
		if(dir == null)
			throw new IOException("BasicListModel.deleteDirs: null Dir");
		// listFiles gives null when the path is not a directory or cannot be read, which ends the
		// call quietly; failed deletes are not reported.
		File list[] = dir.listFiles();
		if(list == null)
			return;
		for(int i=0;i<list.length;i++) {
			if(list[i].isDirectory())	
				deleteDirs(list[i],true);
			else list[i].delete();
		}
		if(remove)
			dir.delete();
	}
	/**
	 * Simple wildcard match: the key may hold alternatives separated
	 * by | and each may contain * wildcards.
	 */
	public static boolean grep(String diva,String key) {
		// A null, empty or "*" key matches everything.
		if(key == null || key.equals("*") || key.length()<1)
			return true;
		try {
		StringTokenizer toks = new StringTokenizer(key,"|");
		String key2;
		int p1,p2;
		while(toks.hasMoreTokens()) {
			key2 = toks.nextToken();
			// p1: last of the leading stars, p2: first star after them
			p1 = -1;
			// Moves past any leading '*'s: p1 ends on the last of them, or -1 if there are none,
			// and p2 is the next '*' after them, or -1.
			for(int i=0;(p2=key2.indexOf("*",i))==i;i++)
				p1 = i;
			// With no '*' the alternative must equal the whole text.
			if(p1 < 0 && p2 < 0) { // simple
				if(diva.equals(key2))
					return true;
				continue;
			}
			// Text before the first '*' must be a prefix; the rest is matched recursively from the
			// '*' on, so "ab*c" calls grep on what follows "ab" with "*c".
			if(p1 < 0) { // fixed front
				if(!diva.startsWith(key2.substring(0,p2)))
					continue;
				if(grep(diva.substring(p2),key2.substring(p2)))
					return true;
			}
			// tail and prob middle
			if(p2 < 0 && diva.endsWith(key2.substring(p1+1)))
				return true;
			int p4;
			// Finds the part between the leading stars and the next '*' anywhere in the text, then
			// matches the rest from just after it; only the first place it occurs is tried.
			if((p4 = diva.indexOf(key2.substring(p1+1,p2)))>=0
					&& grep(diva.substring(p4+(p2-p1-1)),key2.substring(p2)))
				return true;
		}
		return false;
		} catch(Exception ex) { }
		return false;
	}
	public boolean containsEntry(String entry) {
		try {
		// Entries count as the same when their identifier fields match; a null fields or
		// identifier returns false.
		String id = fields.getIdentifier(entry);
		for(int i=0;i<getSize();i++) {
			if(id.equals(fields.getIdentifier((String)getElementAt(i))))
				return true;
		}
		return false;
		} catch(Exception ex) { return false; }
	}
	/**
	 * Following a query of a DICOM source filter out any backslashed
	 * values that were true in the way they were queried for , but false
	 * after the fact to the user. For example "CT\PRESS" will match both
	 * PRESS and CT for Modality, the source can only assume no filtering
	 * was done. Any non supported types in a parameter filter will 
	 * essentially be ignored.
	 */
	public void filterResults() {
		try {
		String entry;
		String pData;
		// Walks from the last entry back, so removing the current entry leaves the indices still
		// to visit in place; it ends when elementAt(-1) throws.
		int i = getSize()-1;
		for(;;i--) {
			entry = (String)elementAt(i);

			Enumeration keyEnum = parameters.keys();
			Enumeration valueEnum = parameters.elements();
			boolean noMatch = false;
			try {
			// Each entry is checked against every parameter until one rejects it; running out of
			// parameters throws, and the inner catch moves on to the next entry.
			while(!noMatch) {
				pData = (String)keyEnum.nextElement();
				String temp = (String)valueEnum.nextElement();
				temp = temp.trim().toLowerCase();
				// Dont support Im_Uid yet	
				if(pData.equals("[0x0008][0x2111]"))
					continue;

				String []data = DicomDict.getInfo(pData);
				//only DICOM can send here and really is
				//the only type that can filter like this on backslashes
				if(data == null || data.length <= 0 ||
					!(data[0].equals("TM") || data[0].equals("DA"))) {
					String tag = pData;
					pData = getFieldValue(entry,pData); // might be semi colon delim or raw list
					if(pData == null) {
						// When no modality value is present, the modalities field is used instead.
						if("[0x0008][0x0060]".equals(tag)) { // mod fix for bad DICOM
							pData = getFieldValue(entry,"[0x0008][0x0061]");
						}
						if(pData == null) {
							removeElement(entry);
							noMatch = true;
							continue;
						}
					}
					// Entries whose value is "*" or "-" are never filtered out on that parameter.
					if("*".equals(pData) || "-".equals(pData))
						continue;
					// A blank value survives only when the parameter is empty or "*".
					if(pData.trim().length()<1) { // can notbe meaningfully typed , be imprecise
						if(!(temp.equals("*") || temp.length()<1)) { // key.len 0 assumed same effect as *
							removeElement(entry);
							noMatch = true;
							continue;
						}
					} else {
					if(!grep(pData.trim().toLowerCase(),temp)) {
						removeElement(entry);
						noMatch = true;
					}
					continue;
					}
					continue;
				}

				// is either time or date
				pData = getFieldValue(entry,pData); // might be semi colon delim or raw list
				if(temp.equals("-")) {
					continue;
				} else if(temp.equals("*") || temp.length()<1) {
					continue;
				}
				String startDate = null;
				String endDate = null;
				// A range has the form "start-end"; a leading '-' gives only an end, a trailing
				// '-' only a start.
				if(temp.startsWith("-")) {
					endDate = temp.substring(1);
				} else if(temp.endsWith("-")) {
					startDate = temp.substring(0,temp.length()-1);
				} else {
					// we try exact
					if(temp.indexOf("-")>0) {
						int iix = temp.indexOf("-");
						startDate = temp.substring(0,iix);
						endDate = temp.substring(iix+1);
					} else {
						// Without a '-' the normalized value must equal the parameter exactly.
						if(data[0].equals("DA")) {
							if(!(NCaseUI.getNormalizedDate(pData,
								getDateFormat()).equals(temp))) {
								removeElement(entry);
								noMatch = true;
							}
						} else {
							if(!(NCaseUI.getNormalizedTime(pData).equals(temp))) {
								removeElement(entry);
								noMatch = true;
							}
						}
						continue;
					}
				}
				if(data[0].equals("DA")) {
					if(!isBetweenDates(pData,startDate,endDate)) {
						removeElement(entry);
						noMatch = true;
						continue;
					}
				} else {
					if(!isBetweenTimes(pData,startDate,endDate)) {
						removeElement(entry);
						noMatch = true;
						continue;
					}
				}
			}
			} catch(Exception e) { }
		}
		} catch(Exception ex) { }
	}
	/**
	 * Get a model for querying on an entry - if this entry needs to cause a 
	 * further query.
	 * @param entry the line from this model
	 * @return a new model or null
	 */
	public QueryListModel getExpansionInstance(String entry) {
		return null;
	}
	/**
	 * Test if this url is for file based access. On Windows the 
	 * convention is : as the second character. file: urls are
	 * also accepted.
	 * @param qury input a query String.
	 * @return true if it looks anything like a url to a file
	 */
	public static boolean isFileURL(String qury) {
		if(qury == null || qury.trim().length()<1) return false;
		if (qury.indexOf("file:") >= 0) return true;
		int idx = qury.indexOf(":");
		// Colons at index 0 or 1, or no colon at all, count as file paths; a colon at index 2 is
		// taken as a drive such as "/C:" and is accepted; any later colon means another scheme.
		if(idx < 2) return true; // Unix, or Win32 on UNC path otherwise may be x:
		if(idx > 2) return false;
		return true;
	}
	/**
	 * Put the fs family, its mount point, and its size properties
	 * into a request source object .
	 * @param hdr the properties to fill
	 * @param qury the path to analyze
	 * @param dir the index of the volume
	 */
	public void addFileSystemProperties(Hdr hdr,String qury,int dir) {
		try {
			FSAnalyzer an = new FSAnalyzer(qury);
			hdr.put("Volume["+dir+"].fs",an.getFS());
			hdr.put("Volume["+dir+"].on",an.getMountPoint());
			hdr.put("Volume["+dir+"].status",an.getStatus());
			hdr.put("Volume["+dir+"].os",an.getOS());
			hdr.put("Volume["+dir+"].size",""+an.getTotalSpace());
			hdr.put("Volume["+dir+"].free",""+an.getFreeSpace());
		} catch(Exception e) { 
			// Any failure while analysing the path marks the volume "Off Line"; keys filled before
			// the failure stay set.
			hdr.put("Volume["+dir+"].status","Off Line");
		} 
	}
	public String toString() { 
		return "BasicListModel["+getQueryProcess()+";"+
					getLastQuery()+";"+getName()+"]"; 
	}
	/**
	 * Tag each DataFile with the query of this model as its source.
	 */
	public void addSourceId(DataFile dfs[]) {
		if(dfs == null)
			return;
		for(int i=0;i<dfs.length;i++) {
			// Needs every array element to be non-null.
			dfs[i].put("Source.url",getLastQuery());
		}
	} 
	public void addFixedElement(String entry) {
		addFixedElement(entry,getFields());
	}
	/**
	 * Convert an entry to the given field layout and add it
	 * unless it is already present.
	 */
	public void addFixedElement(String entry,ListFields toFields) {
		String conv = convertOriginalFields(entry,toFields);
		// The converted form is checked, so the same record given in another layout is still
		// caught as a duplicate.
		if(!contains(conv)) {
			addElement(conv);
		}
		else {
			NCaseUI.trace("BasicListModel","duplicate entry<"+conv+">",3);
		}
	}
	/** convert an entry to the original model lengths  and fields settings
	 */
	public String convertOriginalFields(String entry, ListFields fromFields) {
		String newoutput = "";
		ListFields of = getOriginalFields();
		if(of == null || fromFields == null) 
			return entry;
		int nFields = fromFields.getNumberOfFields();
		String fieldname;
		String fvalue;
		for(int idx=0;idx<nFields;idx++) {
			fieldname = fromFields.getFieldNameAt(idx);
			// Reads each target field by name from the entry in the original layout and pads it to
			// the target width, giving a fixed-width line in the target layout.
			fvalue = of.getFieldValue(entry,fieldname);
			fvalue = ListFields.padField(fvalue,fromFields.getFieldWidthAt(idx));
			newoutput += fvalue;
		}
		return newoutput;
	}
	/** convert an entry from original model lengths and fields settings
	 *  to target model lengths and fields
	 */
	public String convertToOriginalFields(String entry,ListFields fromFields) {
		String newoutput = "";
		ListFields of = getOriginalFields();
		if(of == null || fromFields == null) 
			return entry;

		int nFields = of.getNumberOfFields();
		String fieldname;
		String fvalue;
		// extracting original field index list from entry
		for(int idx=0;idx<nFields;idx++) {
			fieldname = of.getFieldNameAt(idx);
			// The reverse of convertOriginalFields: reads by name using fromFields and pads to the
			// original widths.
			fvalue = fromFields.getFieldValue(entry,fieldname);
			fvalue = ListFields.padField(fvalue,of.getFieldWidthAt(idx));
			newoutput += fvalue;
		}
		return newoutput;
	}

	public Object clone() {
		BasicListModel qm = new BasicListModel(getLastQuery(),(Hashtable)getParameters().clone());
		copyQueryDetails(qm);
		return qm;
	}

	/**
	 * Common method for subclasses to use, this sets the details of a query
	 * object that do not correspond to the constructor.
	 * @param qm the manager of interest
	 */
	protected void copyQueryDetails(BasicListModel qm) {
		qm.setServices(services);
		qm.setStorageURL(storeURL);
		qm.setName(getName());
		qm.setFields((ListFields)getFields().clone());
		// Throws NullPointerException if the original fields were never set, because getFields
		// fills them in only when fields is null.
		qm.setOriginalFields((ListFields)getOriginalFields().clone());
		qm.copyResultsFrom(this);
	}
	public void copyResultsFrom(QueryListModel model) {
		// Replaces this model's entries with references to the other model's entries; the entries
		// themselves are shared.
		clear();
		for(int i=0;i<model.size();i++)
			addElement(model.getElementAt(i));
	}
}
