package ncase.tree;

/**
* Interface to objects wanting to be notified when a query finishes, or when a query is being updated.
* When a query finishes or updates, the associated listmodel object will notify any of its added <tt>QueryResultListener</tt>s by
* calling their <i>queryDone</i> or <i>queryUpdate</i> method.
*/

public interface QueryResultListener {

/**
* Method implemented by the object wanting to be notified when a query has returned.
* This is called exactly once per querylist object after the query headers have been fetched
* <i>and</i> the listwidget has been updated to show the query results.
*/

  public void queryDone(Object caller, Object qlist);

/**
* Method implemented by the object wanting to be notified when a query is being update periodically.
* This method can be called more than once as the retrieval of the query's contents proceeds through
* one or more updates.
*/

  public void queryUpdate(Object caller, Object qlist, Object datafield);

}
