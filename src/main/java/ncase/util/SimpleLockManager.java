package ncase.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
A very simple resource locking system.  It allows three levels of locking: the SOP instance, its series or its
study.  It is designed for cases where the number of locks will be managed by the number of threads the system
can afford to create.
*/
public class SimpleLockManager
	{
	/**
	Provides a lock on the specified object.
	*/
	public static final int SOP_LOCK = 0;
	/**
	Provides a lock on the specified object and its parent.
	*/
	public static final int SERIES_LOCK = 1;
	/**
	Provides a lock on the specified object and its parent -- includes SERIES_LOCK.
	*/
	public static final int STUDY_LOCK = 2;
	
	private final static Hashtable[] locks = new Hashtable[3];
	static
		{
		for( int i = 0; i < locks.length; i++ )
			locks[i] = new Hashtable();
		}
	
	// prevent construction
	private SimpleLockManager()
		{
		}
	
	/**
	Provide a lock for the resources specified.  If successful the caller may proceed with processing the data,
	otherwise an exception will be thrown.
	
	@param reqLevel The highest level of resource which is required to be locked.  Levels include {@link #SOP_LOCK},
			{@link #SERIES_LOCK} and {@link #STUDY_LOCK}.
	@param studyUid The UID of the study in which the desired resource lives. If lockLevel==STUDY_LOCK, the
			seriesUid and soOpUid are not required.
	@param seriesUid The UID of the series in which the desired resource lives, if this resource requires
			a series lock.  If lockLevel==STUDY_LOCK, the seriesUid and soOpUid are not required.
	@param soOpUid The UID of the SOP instance to which this resource is associated.  If lockLevel==STUDY_LOCK
			or SERIES_LOCK, the soOpUid is not required.
	@return Object which will identify the lock and is to be returned to the {@link #releaseLock} method to
			release this lock.
	@throws	IOException to be thrown if the level is unsupported, any parent UID is unspecified, the thread
			already holds a lock or the wait is interrupted.
	*/
	public static Object getLock( final int reqLevel, final String studyUid, final String seriesUid, final String soOpUid ) throws IOException
		{
		// Clear locks held by dead threads before checking, so a crashed holder cannot block new
		// requests forever.
		flushOldLocks();
		if( reqLevel < SimpleLockManager.SOP_LOCK || reqLevel > SimpleLockManager.STUDY_LOCK )
			throw new IOException("Unsupported lock level");
		// Each level needs the UIDs of all its parents, since grabLock records and checks them as
		// ancestors.
		if( null==studyUid || studyUid.trim().length() < 1
			|| (reqLevel < STUDY_LOCK && (null==seriesUid || seriesUid.trim().length() < 1))
			|| (reqLevel < SERIES_LOCK && (null==soOpUid || soOpUid.trim().length() < 1)) )
			throw new IOException( "Lock requires all parent UIDs");
		
		Thread tt = Thread.currentThread();
		Object lockId = getThreadLock( tt );
		if( null != lockId )
			{
			// A thread may hold only one lock; a second request releases the first and fails, so
			// the caller never keeps a stale lock.
			releaseLock( lockId );
			throw new IOException("Attempt to Lock more than once");
			}

		int attempt = 0;
		// Polls every 100 ms with no upper bound on attempts; only an interrupt ends the wait
		// without a lock.
		while( null == (lockId = grabLock( tt, reqLevel, studyUid, seriesUid, soOpUid )) )
			{
			attempt++;
			try{Thread.sleep( 100 );}catch(Exception e){throw new IOException("Interrupted Lock request"); }
			flushOldLocks();
			}
		NCaseUI.trace( "SimpleLockManager", "got Lock["+attempt+"]="+reqLevel+","+lockId, 99 );

		return lockId;
		}

	/**
	Release the lock that was granted by <code>{@link #getLock}.</code>
	
	@param lockId the identifier of the lock.  Released lock or null object can be safely handled.
	*/
	public static void releaseLock( final Object lockId )
		{
		flushOldLocks();
		if( null == lockId )
			return;
		synchronized( locks )
			{
			for( int i = 0; i < locks.length; i++ )
				locks[i].remove( lockId );
			}
		NCaseUI.trace( "SimpleLockManager", "releaseLock="+lockId, 99 );
		}
		
	/**
	 * Returns the key under which the lock is stored, or null if a conflicting lock exists at the
	 * same, a parent or a child level.
	 */
	private static String grabLock( final Thread reqThread, final int reqLevel, final String studyUid, final String seriesUid, final String soOpUid )
		{
		synchronized( locks )
			{
			// if checking for study lock, the study can't be locked, nor any series or sop within it
			if( reqLevel == STUDY_LOCK )
				{
				// A study is taken if it is a key here with its owning thread as the value.
				if( locks[STUDY_LOCK].containsKey( studyUid ) )
					return null;
				// A study value here means some series or SOP within it is locked, so the whole
				// study is unavailable.
				if( locks[STUDY_LOCK].contains( studyUid ) )
					return null;
				}
			else if( reqLevel == SERIES_LOCK )
				{
				// if series already locked return null
				if( locks[SERIES_LOCK].containsKey( seriesUid ) )
					return null;
				// if series' parent already locked return null;
				if( locks[STUDY_LOCK].containsKey( studyUid ) )
					return null;
				// if series being locked is a parent of an existing lock return null
				if( locks[SERIES_LOCK].contains( seriesUid ) )
					return null;
				}
			else // if( reqLevel == SOP_LOCK )
				{
				// if sop already locked return null
				if( locks[SOP_LOCK].containsKey( soOpUid ) )
					return null;
				// if sop's parent already locked return null;
				if( locks[SERIES_LOCK].containsKey( seriesUid ) )
					return null;
				if( locks[STUDY_LOCK].containsKey( studyUid ) )
					return null;
				}

			// Child locks record their ancestors in the higher-level tables under the child's own
			// UID, so a single remove by that UID in releaseLock clears every entry.
			switch( reqLevel )
				{
				case SERIES_LOCK:
					locks[STUDY_LOCK].put( seriesUid, studyUid );
					locks[SERIES_LOCK].put( seriesUid, reqThread );
					
					return seriesUid;
					
				case STUDY_LOCK:
					locks[STUDY_LOCK].put( studyUid, reqThread );

					return studyUid;
					
				case SOP_LOCK:
				default:
					// For a SOP lock, the study and series tables map the SOP UID to its parent
					// UIDs.
					locks[STUDY_LOCK].put( soOpUid, studyUid );
					locks[SERIES_LOCK].put( soOpUid, seriesUid );
					locks[SOP_LOCK].put( soOpUid, reqThread );

					return soOpUid;
				}
			}
		}
		
	/**
	 * Only entries whose value is a Thread are examined, but a dead holder's UID is removed from
	 * every level, clearing its ancestor records too.
	 */
	private static void flushOldLocks()
		{
		synchronized( locks )
			{
			for( int i = 0; i < locks.length; i++ )
				{
				Enumeration keys = locks[i].keys();
				Enumeration vals = locks[i].elements();
				while( keys.hasMoreElements() )
					{
					String key = (String) keys.nextElement();
					Object val = vals.nextElement();
					
					if( val instanceof Thread )
						{
						Thread t = (Thread) val;
						if( !t.isAlive() )
							{
							System.out.println("SimpleLockManager - dead thread:"+t );
							for( int j = 0; j < locks.length; j++ )
								locks[j].remove( key );
							}
						}
					}
				}
			}
		}
		
	/**
	 * Synchronizes on locks; finds the UID whose value is this thread at any
	 * level.
	 */
	private static String getThreadLock( Thread threadParam )
		{
		synchronized( locks )
			{
			for( int i = 0; i < locks.length; i++ )
				{
				Hashtable level = locks[i];
				
				Enumeration keys = level.keys();
				Enumeration vals = level.elements();
				while( keys.hasMoreElements() )
					{
					String key = (String) keys.nextElement();
					Object val = vals.nextElement();
					
					if( val instanceof Thread )
						if( (Thread) val == threadParam )
							return key;
					}
				}
			}
		
		return null;
		}
		
	}
