/*
 * Runs a background loop that repeatedly queries a PACS study list, joins each study with the
 * worklist entries that share its accession number, and hands the joined results to registered
 * listeners. The constructor fetches both connections and registers this object for
 * query-completion callbacks. Results are therefore rebuilt both after each polling pass in run
 * and when queryDone reports that the study list has finished. run and queryDone rebuild under the
 * same lock because processQuery rewrites shared fields. Static helpers open their own PACS
 * connections to list the series of a study, check that a series was stored, and set or extend a
 * study's status.
 */
package ncase.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ncase.dicom.DicomException;
import ncase.query.DicomModalityWorklistModel;
import ncase.query.DicomSeriesList;
import ncase.query.DicomStudyRootList;
import ncase.query.QueryFactory;
import ncase.tree.QueryResultListener;

/**
 * Encapsulates the basic query used by both the normal daylist UI and notification updater
 */

public class DayListQueryEngine extends Thread implements FilterUpdateListener, QueryResultListener
{
  /**
   * Status filter patterns; either can be passed as the status argument of the constructor to
   * restrict the study list.
   */
  public static String NOT_POST_PROCESSED = "!*f*";
  public static String NOT_REPORTED       = "!*R*";
  private        boolean finishThread     =   false ;
  private        String statusString      ;
  private        int  refreshRate         ;
  /** PACS study list */
  protected      DicomStudyRootList list = null ;
  /** separate worklist */
  protected      DicomModalityWorklistModel pjwl;
  private        Vector listUpdateListeners     = null;
  private        Vector vctDetails              ;
  private        Vector vctQueryResult          ;
  private        Hashtable hshParams            ;
  private        Hashtable details              ;
  private        String acc                     ;

  // debug levels
  protected static final int DEBUG_LEVEL_OFF     = 0;
  protected static final int DEBUG_LEVEL_LOW     = 1;
  protected static final int DEBUG_LEVEL_MED     = 2;
  protected static final int DEBUG_LEVEL_HIGH    = 3;

  /**
   * Read once when the class loads, defaulting to 0; a non-numeric setting makes Integer.parseInt
   * throw and the class fails to initialise. A level of DEBUG_LEVEL_MED or higher turns on the
   * console traces in testStore and updateStatus.
   */
  private static int DEBUG_LEVEL = Integer.parseInt(NCaseUI.getString("PostProcessing.debugLevel","0"));


  /**
   * Constructor filtering on a study status
   */
  public DayListQueryEngine (String title, String status)
  {
    this (title,status,null);
  }

  public DayListQueryEngine(String title, Hashtable params)
  {
	  this (title,null,params);
  }
  
  /**
   * Both public constructors end here; whichever of status or params they do not supply is null,
   * and setup then skips it.
   */
  private DayListQueryEngine (String title, String status, Hashtable params)
  {
	  statusString     = status;
	  hshParams        = params;
	  setup();
  }

  private void setup()
  {
	  if (list==null)  {
	      list = QueryFactory.getPacsConnection();
	      if (list != null) {
	          // Registering as listener lets queryDone run when this list's scheduled query
	          // completes. Here the params map is set before the status filter, while updateFilter
	          // applies the status first.
	          list.addQueryResultListener(this);
	          if (hshParams!=null)
	              list.setParameters(hshParams);
	          if (statusString!=null)
	              list.setParameter("[0x0032][0x000a]",statusString);
	      }
	  }
	  
	  // The worklist connection may stay null; processQuery then adds nothing, so every pass hands
	  // listeners empty results.
	  if (pjwl == null)
	      pjwl = QueryFactory.getWorklistConnection();
  }
  
  /**
   * Set the refresh rate in millis (e.g. 10 secs = 10000).  This controls how often the
   * process will query and update the array contents.
   */
  protected void setRefreshRate (int rate)
  {
    // Used as the sleep between passes of run; if it is never set it stays 0, so passes follow
    // each other without a pause.
    refreshRate = rate;
  }

  /**
   * Queries the server for studies and marks them up
   */
  public void run()
  { // wait for things to start before kicking off
    // An interrupt during this first wait returns before any query is made.
    try { sleep (1000);} catch (InterruptedException ie) {return;}

    while (!finishThread)
    {
      try {doQuery();} catch (QueryException qe) {qe.printStackTrace();}
      // A failed schedule is only printed; this block still rebuilds results from whatever the
      // list holds and notifies listeners.
      synchronized (this) {
        try {processQuery();} catch (QueryException qe) {qe.printStackTrace();}
        fireListUpdateEvent();
      }
      // An interrupt here ends the loop after the current pass instead of returning at once.
      try {sleep (refreshRate);} catch (InterruptedException ie) {finishThread = true;}
    }
  }


	public void updateFilter(Hashtable params) throws QueryException
	{
		if (list == null) // no connection
			return;
			
		// While a query is still in progress this call does nothing; the new filter is dropped,
		// not queued.
		if (list.getUpdating())	{
			System.out.println( "ListQueryEngine is already active! " + list.getPercentThru() + "%");
			return;
		}
		// After the reset, the filters are reapplied in a fixed order: the constructor's status,
		// then the constructor's map, then the caller's map.
		list.removeAllElements();
		
		list.setParameters(null);
		
		if (statusString!=null)
			list.setParameter("[0x0032][0x000a]",statusString);
		
		if (hshParams!=null)
			list.setParameters(hshParams);
			
		if (params!=null)
			list.setParameters(params);
								
		doQuery();
    }

	private void doQuery() throws QueryException {
		list.scheduleQuery();
		System.out.println("query scheduled " + list.getParameters());
	}
	
  /**
   * Fills two parallel vectors: at each index, vctQueryResult holds the worklist key and
   * vctDetails holds the merged field map. Studies with no matching worklist entry are left out.
   * With 3 PACS studies of which one has a worklist entry, both vectors end with 1 element.
   */
  private void processQuery() throws QueryException
  {
    if (list != null)  {
   		if (vctQueryResult==null)
   			vctQueryResult = new Vector();
   		else
   			vctQueryResult.removeAllElements();
    		
      	if (vctDetails == null)
      		vctDetails = new Vector();
      	else
      		vctDetails.removeAllElements();
    		
      	for (int i=0;i<list.size();i++)
      	{
    		String strAccID = (String) list.elementAt(i);
    		details=list.getFields().getAllFieldValues(strAccID);
    		acc = (String) details.get("Accession Number");
    		
    		// The worklist is queried for this accession before pjwl is scanned; the equality
    		// check below keeps only the entries with this accession.
    		doWLQuery (acc);
    		
    		if(pjwl!= null && pjwl.size() > 0) {
    			for (int k=0; k<pjwl.size(); k++) 
    			{
    				String strAccID1 = (String)pjwl.elementAt(k);
					Hashtable detail1 = pjwl.getFields().getAllFieldValues(strAccID1);
    				
					// merge the worklist values of the matching accession number into the study details
					if (((String)detail1.get("Accession Number")).equals(acc)) {
						for (Enumeration e = detail1.keys(), e1=detail1.elements(); e.hasMoreElements();) {
        					String key = (String)e.nextElement();
        					String val = (String)e1.nextElement();
						
							// keep the study UID from the PACS
							if (!key.equals("Study UID"))
								details.put(key, val);
						}
						// details is the same map object for every match of this study, so two
						// worklist entries with its accession add two references to one map.
						vctQueryResult.addElement(strAccID1);
						vctDetails.addElement(details);
					}
    			}
    		}
    	}
	}
  }

  /**
   * Add a list update listener
   *
   * @param listener is a ListUpdateListener
   * @return true if added.
   */
  public boolean addListUpdateListener (ListUpdateListener listener)
  {
    if (listUpdateListeners == null) listUpdateListeners = new Vector();
    // A listener already present, matched by equals, is refused and false is returned.
    if (!listUpdateListeners.contains (listener))
      return listUpdateListeners.add(listener);
    else
      return false;
  }

  /**
   * Remove a list update listener
   *
   * @param listener is a listener of interest
   */
  public boolean removeListUpdateListeners (ListUpdateListener listener)
  {
    // Returns false when no listener was ever added or when this one is not registered.
    if (listUpdateListeners == null)
      return false;
    else
      return listUpdateListeners.remove(listener);
  }

  /**
   * Dispatch update notification to all listeners of the query engine
   */
  private void fireListUpdateEvent ()
  {
    if (listUpdateListeners != null)
    {
      // A fresh event is built for each listener from the current result vectors; this runs only
      // inside the synchronized blocks of run and queryDone.
      for (int i=0;i <listUpdateListeners.size(); i++)
        ((ListUpdateListener) listUpdateListeners.get(i)).listUpdatePerformed(
        new ListUpdateEvent (this,vctDetails,vctQueryResult));
    }
  }

  /**
   * Convenience method to grab the key series level information used on worklists
   */
  public static Vector getSeriesLevel (String studyUID) throws QueryException
  {
    // Returns an empty vector when no PACS connection is available or no study matches the UID.
    // Otherwise it holds one field map per series, across every study returned.
    Vector seriesVector = new Vector();

	DicomStudyRootList remote = QueryFactory.getPacsConnection();
	if (remote == null) return seriesVector;
	remote.setParameter("[0x0020][0x000d]",studyUID);
	remote.doQuery();
	if (remote.size() > 0) {
		for (int i=0;i<remote.size();i++) {
  			String strAccID = (String)remote.elementAt(i);  
  			DicomSeriesList list = (DicomSeriesList)remote.getExpansionInstance(strAccID);
  			list.doQuery();

  			if (list!=null && list.size() > 0) {
  				for (int j=0; j<list.size(); j++) {
  					String strAccID2 = (String)list.elementAt(j);
  					Hashtable detail2 = list.getFields().getAllFieldValues(strAccID2);
  					seriesVector.addElement(detail2);
  				}
  			}
    	}
    }
    return seriesVector;
  }


	// query worklist items for an accession number
	private void doWLQuery(String accID) throws QueryException {
	
		// The study-date range and the accession number are set on the shared pjwl connection on
		// each call, before its query runs.
		if (pjwl == null) {
			NCaseUI.trace("DayListQueryEngine", "No Worklist query is defined", 3);
			return;
		}

		// 0008, 0020 	Study Date
		// 0008, 0050 	Accession Number
		pjwl.setParameter("[0x0008][0x0020]","0-300000000");
		pjwl.setParameter("[0x0008][0x0050]", accID);
		pjwl.doQuery();
		
	}

	public void filterUpdatePerformed(FilterUpdateEvent fue) throws QueryException
	{
		
	}
  
    
   	
	/**
 	 * Test for the presence of an object in the PACS
	 * 
	 *@param studyUID and seriesUID
	 *@return true if the object is found
	 */
	protected static boolean testStore(String studyUID, String seriesUID) throws QueryException	{
		// Returns true at the first series, in any matching study, whose "Series UID" equals
		// seriesUID. No study, no series or no match gives false. seriesUID must not be null,
		// because equals is called on it.
		boolean result = false;
		DicomStudyRootList list = QueryFactory.getPacsConnection();

		if (list == null) return result;

		list.setParameter ("[0x0020][0x000d]",studyUID);
		list.doQuery();
	      
		if (DEBUG_LEVEL>=DEBUG_LEVEL_MED) System.out.println("Doing storage check...");
	            
		if (list.getSize() < 1)	{
     		result = false;
     	 	NCaseUI.trace("DayListQueryEngine","Object not found in database.  Store failed!", 0);
     	}
     	else
		{	
        	for (int i=0; i< list.size(); i++)
        	{
        		DicomSeriesList slist = (DicomSeriesList)list.getExpansionInstance((String)list.elementAt(i));
        		slist.doQuery();
        		if (slist.getSize() < 1) result = false;
        		else
        		{
        			for (int j=0; j< slist.size(); j++)	
        			{
        				String strAccID = (String)slist.elementAt(j);
        	        	Hashtable hshDetails = slist.getFields().getAllFieldValues(strAccID);

        	            if( seriesUID.equals(hshDetails.get("Series UID")))	{
        	            	if (DEBUG_LEVEL>=DEBUG_LEVEL_MED) System.out.println("Found matching series UID : " + hshDetails.get("Series UID"));
        	              	result = true;
        	              	return result;
        	            }
	                    else result = false;
        			}
        		}
        	}
      	}
      
      	return result;
	}


	protected static void updateStatus(String studyUID, String status) throws QueryException, DicomException {
		DicomStudyRootList list = QueryFactory.getPacsConnection();

		if (list == null) return;
			
		list.setParameter ("[0x0020][0x000d]",studyUID);
		list.doQuery();
		
		for (int i=0; i< list.getSize(); i++)
        {
           	if (DEBUG_LEVEL>=DEBUG_LEVEL_MED) System.out.println("Updating study status");
           	String strAccID = (String)list.elementAt(i);
           
           	Hashtable hshDetails = list.getFields().getAllFieldValues(strAccID);

           	// A status starting with "---" is replaced by the new status; any other is extended,
           	// so "R" with status "f" becomes "Rf". A study whose map lacks "Study Status" makes
           	// this line throw NullPointerException.
           	if(((String)hshDetails.get("Study Status")).startsWith("---"))
           		list.changeStudyStatus((String)list.elementAt(i),status);
           	else
           	{
           		String strStatus = (String)hshDetails.get("Study Status");
           		strStatus += status;
           		list.changeStudyStatus((String)list.elementAt(i),strStatus);
           	}
            
    	}
    }

	
	public void queryDone (Object source, Object result)	{
		System.out.println("list.queryDone for " + source );
		// Only completions whose source matches this engine's study list by toString are handled;
		// callbacks from any other source are only logged.
		if (source.toString().equals(list.toString()))	{  
			// This is the same lock that run takes, so a callback cannot rebuild the result
			// vectors while a polling pass is doing so.
			synchronized (this) {
				try { 
					processQuery();
				} catch (QueryException qe) {qe.printStackTrace();}
				fireListUpdateEvent();
			}
		}	
	}


	public void queryUpdate (Object source, Object process1, Object process2)	{
	}


}
