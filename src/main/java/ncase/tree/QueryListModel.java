package ncase.tree;

import java.awt.Image;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import ncase.util.DataFile;
import ncase.util.DataSource;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.ThumbnailListener;

/**
* Interface to model objects for a specific query.
* Classes implementing <tt>QueryListModel</tt> provide the working model behind the tree.
* They must be able to raise a query, provide tree objects corresponding to the results of the query,
* pass back images to a specified image window, provide a root node, a data flavour, etc.
* Objects implementing this class also come with a set of global parameters that carry out important
* functions such as storing image data, providing passwords, etc.
*/
public interface QueryListModel extends TreeList
{

  /**
  * Set the element at the specified index.
  */

  public void setElementAt(Object obj, int ii);

  /**
  * Return the list element at the specified index,
  * @return the objaect
  */

  public Object elementAt(int index);

  /**
  * Get the size of the list.
  * @return the number of entries in the list
  */

  public int size();
/**
* Set the configuration input file to be used by this model.
*/

  public void setConfigFile(String filename);

/**
* Set the default character set.
* This is required for running queries that include accented characters.
*/

  public void setDefaultCharset(String charset);

/**
* Get the list of fieldnames.
* The <tt>ListFields</tt> does not define labels for the fields. Most of the time it is a duplicate of the
* original list. However in a few cases it is not (e.g. in case of an ldap query which is translated
* into some other query language and the list may be shortened)
* @return the field settings
*/

  public ListFields getFields();

/**
* Get a copy of the original list of fields. This is the same as the fields data before the interface
* client may modify it to suit itself. It contains labels and the actual query fields as specified in
* the original.
* @return the complete list of available fields with labels, etc.
*/

  public ListFields getOriginalFields();

/**
* Add the field preferences to use for this query list. This is extracted from the user's preferences file
* and controls aspects about the way a field is displayed.
*/

  public void setFieldPreferences(String prefs);

/**
* Specify a login name for the query, if any. This varies with the type of server. In a RIS database server
* It specifies a particular database to be queries.
*/

  public void setLogin(String login);

/**
* Return the login to be used by subsequently queried databases.
* Typically this only applies to SQL servers, however some other servers use this too.
*/

  public String getLogin();

/**
* Set the services for this query. Applies to listmodels associated with the default directory only.
*/

  public void setServices(String services);

/**
* Set the storage url for this list.
* This is the url to which to send the stored objects. Applies to a listmodel associated with a storage node.
*/

  public void setStorageURL(String url);

/**
* Get the storage URL for this ListModel.
* This is the URL of the archive to which images are sent from the client, or - when a proxy is used -
* to which images should be forwarded to from the server.
*/

  public String getStorageURL();

/**
* Return the index of the element having status flags, or -1 if there is no such element.
* The element must be consistent with the status flags.
*/

  public int getStatusField();

/**
* Return the element of the list having status flags.
*/

  public String getStatus(int index);

/**
* Get the status element associated with the specified field.
*/

  public String getStatus(String name);

/**
* Return the set of status names to be displayed to the user to represent the associated status elements.
*/

  public String[] getStatusNames(String name);

/**
* Return the set of status names to be displayed to the user when editing the associated status elements.
*/

  public String[] getStatusEditNames(String name);

/**
* Return a set of labels representing the status elements.
*/

  public Icon[] getStatusIcons(String name);

/**
* Store the specified object in the query list's cache at the specified index.
* Cached objects are valid only as long as the query list object is in the tree. When it is dropped or
* removed (or expanded further), the cache is flushed.
*/

  public void setCachedObject(Object obj, int index);

/**
* Return the object cached at the specified object position, or null if no object is cached.
*/

  public Object cachedElementAt(int index);

/**
* Return the process query string.
* This is the query string as processed by the query server.
*/

  public String getQueryProcess();

/**
* Get the last query as processed by this query list.
* @return the query string
*/

  public String getLastQuery();

/**
* Return the duration of the last completed query. Returns -1 until the first query has been completed.
* @return the duration in seconds
*/

  public double getLastQueryDuration();

/**
* Return the query header information for the last processed query.
*/

  public Hdr getQueryProperties();

/**
* Return the exception describing the failure of the last query, if any.
*/

  public QueryException getFailure();

/**
* Return <tt>true</tt> if the specified entry is part of the model.
*/

  public boolean contains(Object obj);

/**
* Adjust the widths of the columns to fit their contents.
*/

  public void autoFitColumns(int mode);

/**
* Should return true if queries are possible. This is to disable querying while another query is pending.
*/

  public boolean canBeQueried();

/**
* Set the query function.
* @param qStr the query string to select items from a listModel.
*/

  public void setQuery(String qStr);

/**
* Run the query and return when the query finishes.
* A query completes as soon as all the data has been retrieved <i>and</i> the widget has been
* updated appropriately.
* @param q a query result listener to handle the results
*/

  public void runQuery(QueryResultListener q) throws QueryException;

/**
* Run the specified query and return after the query has returned.
* A query completes as soon as all the data has been retrieved <i>and</i> the widget has been
* updated appropriately.
* @param qStr the query string
* @param q a query result listener to handle the results
*/

  public void runQuery(String qStr, QueryResultListener q) throws QueryException;

/**
* Invoke the query as set by the query string.
*/

  public void doQuery() throws QueryException;

/**
* Invoke a query with the specified query string.
*/

  public void doQuery(String qStr) throws QueryException;

/**
* Set the querylist updating flag.
*/

  public void setUpdating(boolean doit);

/**
* Return the state of a query's updating flag.
*/

  public boolean getUpdating();

/**
* Return true if the querylist is still and actively retrieving data.
* If <tt>false</tt> either the retrieval has finished or it has not yet started.
*/

  public boolean getRetrieving();

/**
* Return the percentage through a retrieval operation, starting at zero.
* Actually, this method <i>forces</i> an update of the percent through if implemented.
* The returned number may not be accurate if the querylist is still updating.
*/

  public int getPercentThru();

/**
* Set the percentage through the retrieval.
*/

  public void setPercentThru(int iii);

/**
* Get a lock used to prevent simultaneous access to a model's data.
* Must be locked while batching.
*/

  public Object getLock();

/**
* Set the proxy to use to retrieve data of this model.
* @param proxy true if a proxy must be used, false otherwise
*/

  public void setProxy(boolean proxy);

/**
* Return true if a proxy is to be used, false otherwise.
*/

  public boolean getProxy();

/**
* Schedule a query to run. Return immediately.
*/

  public void scheduleQuery() throws QueryException;

/**
* Run a query after a specified amount of time. Return immediately.
@param ms number of milliseconds after which to run the query
*/

  public void scheduleQuery(int ms) throws QueryException;

/**
* Run a query after a specified amount of time. Return immediately.
@param ms number of milliseconds after which to run the query
@param intervalInSeconds number of seconds between automatic rescheduling
*/

  public void scheduleQuery(int ms,int intervalInSeconds) throws QueryException;

/**
* Run a query after a specified amount of time. Return immediately.
@param ms number of milliseconds after which to run the query
@param intervalInSeconds number of seconds between automatic rescheduling
@param maxrescs maximum number of automatic reschedulings
*/

  public void scheduleQuery(int ms,int intervalInSeconds, int maxrescs) throws QueryException;

/**
* Abort any query in progress.
* Supposed to only return after the abort command has been transmitted.
*/

  public void abortQuery();

/**
* Abort any query in progress.
* Supposed to only return after the abort command has been transmitted.
*/

  public void abort();

/**
* Dispose this querylist.
* Predominantly a timer that periodically requeries the source. Also, sends a command to the server to
* end the connection.
*/

  public void dispose();

/**
* Dispose this querylist.
* Predominantly a timer that periodically requeries the source. Also, sends a command to the server to
* end the connection.
@param mode the closure mode
*/

  public void dispose(int mode);

/**
* Add an object wanting to be notified when a query finishs.
* Any objects so registered will be notified by calling their queryDone() and queryUpdate() methods
* when appropriate.
*/

  public void addQueryResultListener(QueryResultListener l);

/**
* Remove an object wanting to be notified when a query finishes.
* Any objects so registered will be notified by calling their queryDone() and queryUpdate() methods
* when appropriate.
*/

  public void removeQueryResultListener(QueryResultListener l);

/**
* Remove all added QueryResultListeners. Used in conjunction with identical-query searching to notify the
* new queryresultlistener the results of an identical query.
*/

  public void removeAllQueryResultListeners();

/**
* Allows cloning of query properties from the specified listmodel to the current
* listmodel. This function correctness depends on both listmodels belonging to the
* same class.
*/

  public void cloneFieldsFromModel(TreeList m);


/**
* Set the thumbnail server to be used for the model.
* @param ts the thumbail server
*/

  public void setThumbnailServer(ThumbnailServer ts);

/**
* Return the thumbnail server if any.
*/

  public ThumbnailServer getThumbnailServer();

/**
* Set the image server to be used for the model.
* @param is the image server
*/

  public void setImageServer(ImageServer is);

/**
* True if the list model represents a list of data, i.e. images.
* If false, then <tt>isStudyList()</tt> must return true.
*/

  public boolean isDataList();

/**
* Return <tt>true</tt> if the list model represents a list of series.
* This must return <tt>true</tt> when the model represents a level between <tt>STUDY_LEVEL</tt> and
* <tt>DATA_LEVEL</tt>.
*/

  public boolean isSeriesList();

/**
* Return <tt>true</tt> if the list model represents a list of studies, series or data.
* This must return <tt>true</tt> when the model represents a level between <tt>ROOT_LEVEL</tt> and
* <tt>STUDY_LEVEL</tt>.
*/

  public boolean isStudyList();

/**
* Return true if the specified column has sub-fields that can be selected via an arrow and popup menu.
* That is all.
*/

  public boolean isExpandable(String field);

/**
* Return <tt>true</tt> if the specified column/field can be displayed in a widget.
* Implementations can use this to selectively disable columns of the list fields.
* @param field the field/column id.
*/

  public boolean isDisplayable(String field);

/**
* Should return true if the specified named element has not yet been read from the server.
* This is intended to help colour code items in a listwidget that have not yet been read.
*/

  public boolean isUnRead(String value);

/**
* Return the date format to be used for date fields.
*/

  public String getDateFormat();

/**
* Specify if the entry whose field name is passed as argument can be deleted.
* If this method returns false, the <i>Delete</i> menu item is invisible.
*/

  public boolean isDeletable(String core);

/**
* Permanently delete the entry specified.
* The method itself should test to make sure deletions are allowed.
*/

  public void deleteEntry(String core) throws QueryException;

/**
* Permanently edit the entry specified.
* The method itself should test to make sure editing is allowed.
*/

  public void editEntry(String core, Hdr newval, String datefield, boolean messagePending) throws QueryException;

/**
* True if this querylistmodel provides a storage class to be used by the containing queryobject.
* Most of the time this will return <tt>false</tt>.
* It should return <tt>true</tt> only if this list model has a sub-tree that stores the data corresponding
* to the nodes created by a querytree.
* In that case, the "Store" commands from within a query fetches data and stores it to the storage object.
*/

  public boolean isStorageClassProvider();

/**
* Store a datafile to the archive if one exists.
* If not archive exists, simply copy the file to the specified path.
@param fname a datafile instance pointing to an existing file, or an in-memory data set
@param path the path to which to move the file of in-memory datset. A null value indicates "don't move"
* from the current location (in the case of a file). The move occurs as soon as the specified path
* starts with <tt>file:</tt>
*/

  public void store(DataFile fname, String path) throws java.io.IOException;

/**
* Copies the file names to the storage directory.
* By default simply calls store on each one of them. However, a few servers allow for a multi-copy operation
* directly that might allow for a speedier transer. For instance an FTP protocol operation will require a
* new user login when data is transferred, whereas if this commnd is sent to a DICOM server, data is only sent
* after the entire batch has been received in a temporary location and the only remaining operation is to merely
* copy the files into the archive, this implies that no additional time will be spent in archiving the data
* (regardless of the number and size of the images sent for storage).
* If sent to an FTP based server, the implementation will most likely result in a simple loop over the store commands.
@param files an vector data structure with instances pointing to existing files or directly in-memory datasets.
@param path the path to which to move the files or in-memory dataset, if applicable
* from the current location. The move occurs as soon as the specified path starts with <tt>file:</tt>
*/

  public void store(DataFile[] files, String path) throws java.io.IOException;

/**
* Open the channel for transferring files.
@return true if the channel was open correctly, false otherwise
*/

  public boolean openStoreChannel(String path) throws java.io.IOException;
/**
* Open the channel for transferring files.
@return true if the channel was open correctly, false otherwise
*/

  public boolean openStoreChannel(String path, String ts) throws java.io.IOException;

/**
* Close the channel.
*/

  public void closeStoreChannel();

/**
* Return the aetitle of the selected model if any.
* Models that have no aetitle should return null.
*/

  public String getAETitle();

/**
* Return the sort order for this defaultModel.
*/

  public int getOrder();

/**
* Return the field on which this model sorts the results.
* Usually this will the column with the expanded button, if any.
*/

  public String getOrderField();

/**
* Set the name of the field to sort by.
*/

  public void setOrder(String fname, int value);

/**
* Return the canonical query id / level corresponding to this model.
*/

  public int getLevel();

/**
* Get the instance to the image server.
*/

  public ImageServer getImageServer();

/**
* Return the thumbnail for the named entry.
*/

  public Image getThumbnail(String name, ThumbnailListener ll);

/**
* Get the data corresponding to the specified entry.
* This method causes the data pointed to by the selected entry to be read into memory.
* If the data cannot be found, or if it cannot be retrieved, it must return <tt>null</tt>.
*/

  public DataFile getDataFile(int sel, ProgressInfo pi);

/**
* Get an array of local files pointing to data corresponding to the specified entry.
* This method copies the image data to local files on the system's hard disk and returns the file names.
* The method returns a zero length, length-1 or multiple length array of <tt>dataFile</tt>s.
* A length-1 array is returned in case of a single file found, the file name referencing said file.
* A length-0 array is returned in case of failure.
* Multiple arrays of length > 1 is only relevant for data models that use a file system or
* compatible paradigm of arranging its data items.
@param n the index of the entry for which to retrieve data/images.
@param pi supply a ProgressInfo instance to be updated with information about the copy operation. For multi-frame files, the instance will be informed how many frames and which one is being copied. Its backup should not be called by this process.
*/

  public DataFile[] getDataFiles(int n, ProgressInfo pi);

/**
* Get an array of names pointing to data/images corresponding to the specified entry.
* This method copies the image data to local files on the system's hard disk and returns the file names.
* The method returns a zero length, length-1 or multiple length array of strings.
* A length-1 array is returned in case of a single file found, the file name referencing said file.
* A length-0 array is returned in case of failure.
* Multiple arrays of length > 1 is only relevant for data models that use a file system or compatible paradigm
* of arranging its data items.
@param key the key entry for which to retrieve data
* @throws IOException thrown if the data cannot be retrieved
*/

  public DataFile[] getDataFiles(String key) throws java.io.IOException;

/**
* Get an array of local files pointing to data corresponding to the specified entry.
* This method copies the image data to local files on the system's hard disk and returns the file names.
* The method returns a zero length, length-1 or multiple length array of strings.
* A length-1 array is returned in case of a single file found, the file name referencing said file.
* A length-0 array is returned in case of failure.
* Multiple arrays of length > 1 is only relevant for data models that use a file system or
* compatible paradigm of arranging its data items.
@param key the key entry for which to retrieve data
@param pi supply a ProgressInfo instance to be updated with information about the copy operation. For multi-frame files, the instance will be informed how many frames and which one is being copied. Its backup should not be called by this process.
* @throws IOException thrown if the data cannot be retrieved
*/

  public DataFile[] getDataFiles(String key, ProgressInfo pi) throws java.io.IOException;

/**
* Get an array of URLs pointing to data/images corresponding to the specified entry.
* The method returns a zero length, length-1 or multiple length array of strings.
* A length-1 array is returned in case of a single file found, the file name referencing said file.
* A length-0 array is returned in case of failure.
* Multiple arrays of length > 1 is only relevant for data models that use a file system or compatible paradigm
* of arranging its data items.
@param i index
*/

  public String[] getDataURLs(int i);

/**
* Expand the selected node under one level.
@param selNode The tree node to expand
@param maxNode the maximum number of nodes
*/

  public void expand(DefaultMutableTreeNode selNode, int maxNode);

/**
* Clone the querylist.
*/

  public Object clone();

/**
* Set the parameters for the listmodel.
*/

  public void setParameters(Hashtable prms);

/**
* Return the parameters of the listmodel.
*/

  public Hashtable getParameters();

/**
* Add the specified parameters to the already existing parameters, if any.
*/

  public void addParameters(Hashtable prms);

/**
* Return the index of the specified entry in the model.
*/

  public int indexOf(Object obj);

/**
* Insert a single parameter with its name and value. Do not proceed to any processing of the data.
* The previous value, if any, is overridden (however, the <i>syntax</i> of an array is preserved).
*/

  public void setParameter(String key, String value);

/**
* Notify the listmodel that it has been located at a specific node.
* Sometimes the same unique instance of a listmodel may be present at multiple locations in the tree
* and this is the case when the listmodel is cloned during expansion.
*/

  public void nodeCreated(DefaultMutableTreeNode node);

/**
* Notify the listmodel that it has been located at a specific node.
* Sometimes the same unique instance of a listmodel may be present at multiple locations in the tree
* and this is the case when the listmodel is cloned during expansion.
*/

  public void setNode(DefaultMutableTreeNode node);

/**
* Return the node associated with this listmodel, or null if there is none.
*/

  public DefaultMutableTreeNode getNode();

/**
* Return a text form of the query property, if any.
*/

  public String toText();

/**
* Return <tt>true</tt> if the two listmodel have exactly the same query properties.
* That includes sources, queries queried elements, etc. The particular node in the tree is irrelevant.
* a <tt>null</tt> value returns <tt>false</tt>.
*/

  public boolean equalsQuery(QueryListModel m);

/**
* Return a new listmodel that will be used as the expansion listmodel instance to back the previous.
*/

  public QueryListModel getExpansionInstance(String tag);

/**
* Set the data source used by this query.
*/

  public void setDataSource(DataSource ds);

/**
* Return the datasource used by this query.
*/

  public DataSource getDataSource();

/**
* Set the name to be displayed for this node in the tree.
*/

  public void setName(String name);

/**
* Return the name of the models as it appears to the user.
*/

  public String getName();

}
