package com.zalrovia;

import java.util.Vector;

//This is a simple thread pool to manage worker thread
public class AntNest
{
	//Worker will destory after pass this period
	public static final long IDLE_TIME_OUT   = 10000;
	//High priority
	public static final int  PRI_HIGH        = 0;
	//Normal priority
	public static final int  PRI_NORMAL      = 1;

	private static final String CLASSNAME   = "SimpleThreadPool";
	/**Provide a unique id for each worker*/
	private static int    SEED = 0;

	/**The minimum # of workers to keep alive*/
	private int poolMinSize   = -1;
	/**The maximum # of workers to allow*/
	private int poolMaxSize   = -1;
	/**Current number of total workers*/
	private volatile int currentSize = 0;
	/**The Queue to processing high priority and normal priority jobs*/
	private Queue queue       = null;
	/**The name/id of the pool*/
	private String name       = null;
	/**The idle worker pool*/
	private Vector workerPool = null;
	/**The job queue for high priority*/
	private Vector highList   = null;
	/**The job queue for normal priority*/
	private Vector normList   = null;

	/**The list of MsgCheckerListener*/
	private static Vector LISTENER = null;

	public AntNest()
	{
		// With no name given, the pool gets the class-name label, a minimum of 0 idle workers and
		// a maximum of 20 live workers.
		this(CLASSNAME, 0, 20);
	}

	public AntNest(String name)
	{
		this(name, 0, 20);
	}

	public AntNest(int minSize, int maxSize)
	{
		this(CLASSNAME, minSize, maxSize);
	}

	public AntNest(String name, int minSize, int maxSize)
	{
		this.name       = name;
		this.poolMinSize = minSize;
		this.poolMaxSize = maxSize;
		this.currentSize = 0;
		this.workerPool = new Vector();
		this.highList = new Vector();
		this.normList = new Vector();
		// The dispatcher thread starts inside the constructor, so queued jobs are drained as soon
		// as the pool exists.
		this.queue      = new Queue(this);
		this.queue.start();
	}

	/**Build a worker name from the pool name, current time and a rolling seed*/
	private static String generateID(String name, int id)
	{
		// SEED is static and updated without a lock shared by all pools, so it resets to 0 once it
		// passes the given bound. With a bound of 1000 it cycles 0..1000, and the millisecond
		// timestamp keeps names apart across cycles.
		SEED++;
		SEED = (SEED > id ? 0 : SEED);

		return new StringBuffer()
			.append(name).append(":")
			.append(System.currentTimeMillis()).append("-")
			.append(SEED)
			.toString();
	}

	/**Fire a search done for all listener*/
	private void fireSearchDone()
	{
		if( LISTENER != null )
		{
			for(int i=0; i < LISTENER.size(); i++)
				((MsgCheckerListener)LISTENER.get(i)).searchDone();
		}
	}

	/**(Progression be called) if client idle for long period of time, destroy it*/
	private synchronized boolean antTimeout(Ant worker)
	{
		//If this worker already has a job, keep the worker running
		if( worker.job != null )
			return false;

		//If current group size > poolMinSize, proceed to destroy client
		//else, return false to say this worker is idle and waited to get new job
		if( this.workerPool.size() > this.poolMinSize)
		{
			// Only the worker that is timing out is removed from the pool, and the count drops by
			// one for it.
			if ( this.workerPool.remove(worker) )
			{
				this.currentSize--;

				// Returning true makes the calling worker leave its run loop.
				return true;
			}

			// The worker is no longer pooled, so a job is being handed to it; keep it running.
			return false;
		}

		return false;
	}

	/**(Progression be called) add a worker to current pool*/
	private synchronized boolean antFree(Ant worker)
	{
		//If current workers size < poolMaxSize, proceed to add the worker back
		//else, return false
		if( this.workerPool.size() < this.poolMaxSize )
		{
			// processWorker returns the worker only when Vector.add succeeded, so a non-null
			// result means the worker is idle again. The dispatcher is woken so it can give that
			// worker a queued job.
			worker = processWorker(worker, true);
			if( worker != null )
				queue.wakeup();
			// This returns false after a successful re-add, so the worker keeps looping. It
			// returns true only when adding failed, and then the worker exits.
			return (worker == null);
		}

		//If the worker initiate, but not add into the group, that mean the worker
		//is no longer alive
		this.currentSize--;
		// At capacity the worker is not pooled and exits its loop, so it no longer counts toward
		// currentSize.
		return false;
	}

	/**Process more job, use a vacant worker, start a new one or queue the job; return false if job is null*/
	public synchronized boolean processJob(Runnable jobLet, int priority)
	{
		if( jobLet == null )
			return false;
		Ant client = null;

		//Case 1 - Have vacant client to run the job
		if( this.workerPool.isEmpty() == false)
		{
			client = processWorker(null, false);
			if( client != null )
				client.execute(jobLet);
		}
		else{
			// The Ant is built before the size check, so in Case 3 a thread object is created and
			// then dropped without being started.
			client = new Ant(this, generateID( this.name, 1000) );
			//Case 2 - Current client number < poolMaxSize, proceed to add new client up to max
			if( this.currentSize < this.poolMaxSize )
			{
				client.start();
				client.execute(jobLet);
				this.currentSize++;
			}
			//Case 3 - No vacant client, queue the job into ALL queue correspond to its priority
			else{
				// A priority other than PRI_HIGH or PRI_NORMAL is silently dropped, yet the method
				// still returns true.
				if( priority == AntNest.PRI_HIGH )
					highList.add(jobLet);
				else if( priority == AntNest.PRI_NORMAL )
					normList.add(jobLet);
			}
		}

		return true;
	}

	/**If aliveWorker add the worker to the idle pool, else take the first idle worker from the pool*/
	public synchronized Ant processWorker(Ant worker, boolean aliveWorker)
	{
		if( aliveWorker == true)
		{
			// Callers treat a non-null return as "now idle in the pool" and null as "not pooled".
			if ( this.workerPool.add(worker) )
				return worker;
		}
		//Remove job, if pool not empty, get the first client and remove from pool
		else if( this.workerPool.isEmpty() == false)
		{
			worker = (Ant)this.workerPool.remove(0);
			return worker;
		}

		return null;
	}

	/**Fire search done when all workers are idle and the scan has finished*/
	public synchronized void isFinish()
	{
		// The search is finished only when every live worker is idle and LoopScan has set STATUS
		// to 2. Resetting to 0 first makes searchDone fire once and lets scanMsgDir accept a new
		// search.
		if ( this.currentSize == this.workerPool.size() && MsgChecker.STATUS == 2 )
		{
			MsgChecker.STATUS = 0;
			this.fireSearchDone();
		}
	}

	/**To Add MsgCheckerListener*/
	public boolean addListener(MsgCheckerListener jl)
	{
		if( this.LISTENER == null )
			this.LISTENER = new Vector();

		return this.LISTENER.add(jl);
	}

	/**To Remove MsgCheckerListener*/
	public boolean removeListener(MsgCheckerListener jl)
	{
		if( this.LISTENER == null )
			return false;

		return this.LISTENER.remove(jl);
	}

	/**Clean listener*/
	public void cleanListener()
	{
		if( this.LISTENER != null )
		{
			this.LISTENER.removeAllElements();
			this.LISTENER = null;
		}
	}

	/**Inner class for ALL queue*/
	private static class Queue extends Thread
	{
		private Queue(AntNest pool) 
		{ 
			this.pool = pool; 
		}

		private final AntNest pool;

		private void wakeup() 
		{ 
			// notify must be called while holding this thread's monitor, which is the same object
			// the run loop waits on.
			synchronized(this) { notify(); }
		}

		public void run() 
		{
			while (true) 
			{
				//If no more job queued, check if finished and sleep
				if(this.pool.highList.isEmpty() == true && this.pool.normList.isEmpty() == true)
				{
					// This is checked only while both queues are empty, so searchDone cannot fire
					// while jobs are still waiting.
					pool.isFinish();
					synchronized (this) 
					{
						// The timed wait means the loop polls at least every IDLE_TIME_OUT ms,
						// even when no wakeup arrives.
						try { wait(IDLE_TIME_OUT); } 
						catch (InterruptedException e) {}
					}
				}

				//High priority queue has more job, proceed
				if(this.pool.highList.isEmpty() == false)
				{
					// A high-priority job is taken on each pass before any normal job, so normal
					// jobs wait until highList is empty.
					Ant client = null;

					//1 - Register available client from available worker pool (If possible)
					if(this.pool.workerPool.isEmpty() == false)
					{
						client = pool.processWorker(null, false);
						if( client != null )
						{
							//Quick add job to client
							Runnable jobLet = (Runnable)this.pool.highList.remove(0);
							if(jobLet != null)
								client.execute(jobLet);
						}
					}
					//2 - If no available client in pool, but current client size < poolMaxSize,
					//    proceed to add new client up to max
					else synchronized( this.pool ) { if( this.pool.currentSize < this.pool.poolMaxSize )
					{
						//Quick add job to client
						Runnable jobLet = (Runnable)this.pool.highList.remove(0);
						if(jobLet != null)
						{
							client = new Ant(this.pool, pool.generateID( this.pool.name, 1000) );
							client.start();
							client.execute(jobLet);
							this.pool.currentSize++;
						}
					} }
				}
				//normal priority queue has more job, proceed
				else if(this.pool.normList.isEmpty() == false)
				{
					Ant client = null;

					//1 - Register available client from available worker pool (If possible)
					if(this.pool.workerPool.isEmpty() == false)
					{
						client = pool.processWorker(null, false);
						if( client != null )
						{
							//Quick add job to client
							Runnable jobLet = (Runnable)this.pool.normList.remove(0);
							if(jobLet != null)
								client.execute(jobLet);
						}
					}
					//2 - If no available client in pool, but current client size < poolMaxSize,
					//    proceed to add new client up to max
					else synchronized( this.pool ) { if( this.pool.currentSize < this.pool.poolMaxSize )
					{
						//Quick add job to client
						Runnable jobLet = (Runnable)this.pool.normList.remove(0);
						if(jobLet != null)
						{
							client = new Ant(this.pool, pool.generateID( this.pool.name, 1000) );
							client.start();
							client.execute(jobLet);
							this.pool.currentSize++;
						}
					} }
				}
			} // Jump to the beginning of the loop
		}
	}

	/**Inner class for the job client*/
	private static class Ant extends Thread
	{
		private Runnable job = null;
		private final AntNest pool;

		private Ant(AntNest pool, String name) 
		{ 
			super(name); 
			this.pool = pool;
			this.job = null;
		}

		private synchronized void execute(Runnable jobLet) 
		{
			this.job = jobLet;
			// Holding the lock around both the assignment and notify keeps a job set just before
			// the worker's wait check from being missed.
			notify();
		}

		public void run() 
		{
			while (true) 
			{
				//wait until a job is assigned or timeout
				synchronized (this) 
				{
					// The wait is skipped when a job was assigned before the worker reached this
					// point, for example right after start().
					if (job == null) 
					{
						try { wait(IDLE_TIME_OUT); } 
						catch (InterruptedException e) {}
					}
				}

				//If last timeout (> IDLE_TIME_OUT) no assign job and pool > poolMinSize, exit this client
				if( pool.antTimeout(this) == true)
					return;

				//If job no empty, process it
				if( this.job != null)
				{
					// The finally block runs even when the job throws, so the worker is always
					// cleared and either re-pooled or counted out.
					try { job.run(); }
					finally 
					{
						job = null;
						//To check caller worker if exit, else re-add into vacant pool
						if ( pool.antFree(this) == true)
							return;
					}
				}
			}
		}
	}
}
