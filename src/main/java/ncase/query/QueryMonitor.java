/*
 * Runs a Runnable query model on a worker thread one priority below its own and watches it.
 * Reported retrieval or a change in percent done restarts the timeout, and a worker still alive at
 * the timeout is aborted. The result, or an error log, goes to each QueryResultListener along with
 * the given node. When repeatSecs is positive the query reruns after that many seconds on a fresh
 * Thread, and a busy server is retried after 2 seconds without notifying.
 */
package ncase.query;

import java.util.Calendar;
import java.util.Vector;

import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.util.NCaseUI;
import ncase.util.QueryBusyException;
import ncase.util.QueryException;

/** A Thread to monitor a thread query. This class handles retry-from-failure
 * and provides a timeout capability. Queries that report they are still
 * retrieving, or whose progress changes, have their timeout restarted.
 */
public class QueryMonitor extends Thread{

    private QueryListModel task;
    private Vector listeners;
    private ErrorListModel errorLog;
    private Object node;
    private Thread monitoredThread;

    private int repeatSecs;
    private int timeout;
    private boolean repeating;
    private boolean interrupted;

    /** Run this request. This mainly handles timeouts and repeats.
     */ 
    public QueryMonitor(QueryListModel qlm, Vector listeners, int repeatSecs, int timeout, Object node) throws QueryException{
	super("QueryMonitor-"+qlm.getLastQuery());
	if(!(qlm instanceof Runnable)) throw new QueryException("QueryMonitor: UnRunnable query",null);
	this.task = qlm;
	this.node = node;
	this.listeners = listeners;
	this.repeatSecs = repeatSecs;
	// timeout counts 100 ms waits, so the floor of 20 is about 2 seconds and the default 20*60 is
	// about 120 seconds without progress.
	if(timeout < 20) timeout = 20;
	this.timeout = timeout;
    }

    public QueryMonitor(QueryListModel qlm, Vector listeners, Object node) throws QueryException{
	// -1 turns repeating off, so the query runs once.
	this(qlm, listeners, -1, 20*60, node);
    }

    public int getRepeatTime(){
	return repeatSecs;
    }

    public int getTimeout(){
	return timeout;
    }

    /**
     * Clears repeating and sets interrupted before interrupting, so run sees the flags whichever
     * sleep the interrupt ends. Errors, such as there being no worker yet, are ignored.
     */
    public void abort(){
	repeating = false;
	interrupted = true;
	try{
	    ((QueryListModel)monitoredThread).abort();
	}catch(Exception e){
	}

	try{
	    monitoredThread.interrupt();
	}catch(Exception e){}
	monitoredThread = null;
	this.interrupt();
    }

    public void run(){
	Thread.currentThread().setName("Monitoring - " + task.getLastQuery());
	// initialize our task data
	try{
	    // An interrupt here ends the monitor only if abort has set the flag.
	    Thread.sleep(250);
	}catch(Exception e){
	    if(interrupted)
		return;
	}
	monitoredThread = new Thread((Runnable)task, "Query Instance - " + task.getLastQuery());
	monitoredThread.setPriority(Thread.currentThread().getPriority() - 1);
	// enter the task loop
	repeating = repeatSecs > 0;
	while(true){

	    boolean notifyDone = true;
	    QueryListModel toNotify = task;
	    int sleepRepeat = repeatSecs;
	    if(task.canBeQueried()){
		// start task
		try{
		    monitoredThread.start();
		}catch(Exception e){
		    NCaseUI.trace("QueryMonitor", "start thread failed: "+e, 2);
		}

		int timer = 0;
		int share = task.getPercentThru();
		while(timer < timeout){
		    // Each half-second of reported retrieval resets the timer to zero, so a query that
		    // keeps reporting retrieval is never timed out.
		    if(task.getRetrieving()){
			try{
			    Thread.sleep(500);
			    timer = 0;
			    continue;
			}catch(Exception e){
			    interrupted = true;
			}
		    }else{
			if(task.getPercentThru() != share){
			    share = task.getPercentThru();
			    timer = 0;
			    continue;
			}
			try{
			    if(monitoredThread.isAlive()){
				Thread.sleep(100);
				timer++;
				continue;
			    }
			}catch(Exception e){
			    interrupted = true;
			}
		    }
		    break;
		}
		// An aborted run ends without notifying listeners.
		if(interrupted){
		    task.abort();
		    return;
		}
		QueryException fail = null;
		if(monitoredThread.isAlive()){ // timed out
		    task.abort();
		    try{
			monitoredThread.interrupt();
		    }catch(Exception e){
		    }
		    fail = new QueryException("Timeout:"+task, null);
		}else
		    fail = task.getFailure();
			
		task.setUpdating(false);
			
		if(fail != null){ // did the task succeed?
		    // A busy server is retried after 2 seconds without notifying listeners, even when
		    // repeating is off.
		    if(fail instanceof QueryBusyException){
			// Server Busy exception
			sleepRepeat = 2;
			notifyDone = false;
		    }else {
			// One error log per monitor collects time-stamped failures across repeats. Listeners
			// receive it instead of the task.
			if(errorLog == null){
			    errorLog = new ErrorListModel(task);
			    errorLog.setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer());
			}
			errorLog.addElement(Calendar.getInstance().getTime().toString()+" "+fail.toString());
			toNotify = errorLog;
			// After a failure, a repeat interval shorter than a minute is raised to 60 seconds.
			if(repeatSecs > 0 && repeatSecs < 60)
			    sleepRepeat = 60;
		    }
		}
	    }
	    if(notifyDone){
		// Notify the listeners of the result
		try{
		    int cnt = 0;
		    while((!interrupted) && (cnt < listeners.size())){
			((QueryResultListener)listeners.elementAt(cnt++)).queryDone(toNotify, node);
		    }
		}catch(Exception e){
		    NCaseUI.trace("QueryMonitor", "run - notify query done: "+e, 2);
		    e.printStackTrace();
		}
	    }
	    // A single run stops once listeners have been told, while a busy retry keeps looping.
	    if(interrupted || (repeatSecs <= 0 && notifyDone))
		return;
	    try{
		Thread.sleep(sleepRepeat*1000);
	    }catch(Exception e){
		break;
	    }
	    // A Thread can be started only once, so each repeat needs a new one.
	    monitoredThread = new Thread((Runnable)task, "Query Instance - " + task.getLastQuery());
	    monitoredThread.setPriority(Thread.currentThread().getPriority() - 1);
	    if(interrupted || (!repeating && notifyDone))
		break;
	}
    }
}
