package ncase.util;

import java.util.Vector;

/**
Listener interface to be implemented by clients who want to recieve updates on the statistics being collected
by the analyzeSeries() method.
*/
public interface StatsListener
	{
	/**
	Indicate the system is ready to process a new set of grouped hit information.  This calling system will only
	send items into their respective group buckets.
	
	@param	numArchived	The total number of items identified so far in the archive.
	@param	numWaiting	The number of items which still need to be processed as references to this group.  I.e.
						numWaiting is the number of subsequent groupings that have already been queued.
	@param	groupItems	A Vector of references to the objects that make up this group.  The calling system will
						place all items received here into its group bucket.
	@param	lastRequest	indicates if this recipe of parameters is the <strong>last</strong> one (unpredictable)
	@param	histogram	Statistics and information generated internally by the Analyser.  Each of the getters
						return the most recent value taken, so only call it when necessary, or you need to.
	*/
	public void statsProgress( int numArchived, int numWaiting, Vector groupItems, boolean lastRequest, HistogramAnalysis histogram );
	/**
	   Report progress identified by a string state.
	   
	   @param	stateId	A string the calling system can use to understand how to handle this callback.
	   @param	lastRequest	indicates if this is the <strong>last</strong> callback.
	   @param	histogram	The data collected by the Analyser.
	   */
	public void statsProgress( String stateId, boolean lastRequest, HistogramAnalysis histogram );
	
	}
