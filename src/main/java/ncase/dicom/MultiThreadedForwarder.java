package ncase.dicom;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.NCaseUI;

public class MultiThreadedForwarder extends Thread implements DataFileListener {

	private  boolean aborted = false;
	private   boolean debug= NCaseUI.getBoolean("DicomForwarder.debug", false);
	private static int agentNum =0;
	private static final int MAX_JOB_STATUS=20;
	private static final int ZOMBIE_PANIC_SIZE = NCaseUI.getInteger("DicomForwarder.zombiePanicSize", 50);
	
	/**
	 * MultiThreadedForwarder - spawn many individual forwarders each dedicated to a single destination.
	 * 
	 * This object manages the Queue manager(s) - monitors performance, kills stuck threads, and starts up
	 * new spawned threads.
	 */
		
	private Collector theCollector= null;
	private DispatchManager outputQManager=null;
	
	/**
	 * Constructor to intialize main thread name 
	 */
	public MultiThreadedForwarder() {
		super("MultiThreadedForwarder");
	}
	
	/**
	 * Constructor with a custom thread name
	 * @param name
	 */
	public MultiThreadedForwarder(String name) {
		super(name);
	}
	
	/**
	 * Starts the dispatch manager and the collector, then monitors them and
	 * restarts whichever has died until this forwarder is aborted.
	 */
	public void run() {
		 if (getDebug()) {
			 System.out.println("MultiThreadedForwarder is starting...");
		 }
		 
		 /**
		  * Really startup as 
		  * 1) A Queue Manager
		  * 2) A Sustained Sending Roles that send only if the device is ready.
		  * 
		  */
		 
		 outputQManager = new DispatchManager(this);
		 outputQManager.setDebug(getDebug());	
		 
		 theCollector= new Collector(this);
		 theCollector.setDebug(getDebug());
		 theCollector.setDispatcher(outputQManager);
		 
		 //Setup cross communication so issues at the dispatcher can 
		 //hold jobs in the collector.
		 outputQManager.setThrottleListener(theCollector);
		 
		 //Listen for bad files
		 outputQManager.setBadFileListener(theCollector);
		 
		 outputQManager.start();
		 theCollector.start();
		
		 //listen for storage events - they can "wake up" things!
		 NCaseUI.addStorageListener(this,null,null,null);

		 // The monitor restarts whichever thread died; when the dispatcher is replaced the
		 // listeners are rewired because they belong to the old dispatcher instance.
		 while (!aborted) {
			 
			 boolean deadTh =false;
			 //monitors threads to confirm operation, restarting any that died

				if (!outputQManager.isAlive()) {
					NCaseUI.trace("MultiThreadedForwarder", "Main monitor found dead dispatcher",2);
					Enumeration oldAgents = outputQManager.agents.elements();
					while (oldAgents.hasMoreElements()) {
						((ForwarderAgent)oldAgents.nextElement()).abort();
					}
					outputQManager.agents.clear();
					outputQManager= new DispatchManager(this);
					outputQManager.setDebug(getDebug());
					outputQManager.start();
					deadTh = true;
					// The collector, surviving or replaced, is given the new dispatcher.
					if (!theCollector.isAlive()) {
						NCaseUI.trace("MultiThreadedForwarder", "Main monitor found nothing alive!",2);
						theCollector= new Collector(this);
						theCollector.setDispatcher(outputQManager);
						theCollector.setDebug(getDebug());
						theCollector.start();
					} 
					
					theCollector.setDispatcher(outputQManager);
					outputQManager.setThrottleListener(theCollector);	
					outputQManager.setBadFileListener(theCollector);
				} else if (!theCollector.isAlive()){
					NCaseUI.trace("MultiThreadedForwarder", "Main monitor found dead collector",2);
					theCollector= new Collector(this);
					outputQManager.setThrottleListener(theCollector);	
					outputQManager.setBadFileListener(theCollector);
					theCollector.setDispatcher(outputQManager);
					theCollector.setDebug(getDebug());
					theCollector.start();
				} else {
				// if all checks are clean - try to waalk trough the zombie list and see if they have died?
				Vector z= outputQManager.getZombies();
				if (z.size()>0) {
					flushZombies(z);
					if (aborted) {
						break;
					}
				}
			}
			 
			NCaseUI.gc();
			 
			try {
				 // After a restart the monitor waits 5 minutes instead of 1 to let the new threads
				 // settle.
				 if (deadTh) {
					 sleep(60*5*1000);  //register long hiatus here after a restart
				 } else {
					  
					 sleep(60*1000);
				 }
			} catch (Exception e) {};
		 }
		 
		 NCaseUI.removeStorageListener(this);
		 
		 if (getDebug()) {
			 System.out.println("MultiThreadedForwarder is closing down");
		 }
		theCollector.abort();	
		theCollector=null;
		outputQManager.abort();
		outputQManager=null;		
	}
	

	
	
	private void flushZombies(Vector z) {
		
		if (z==null||z.size()<1) return;
		
		System.out.println("MultiThreadedForwarder flush zombies="+z.size());
		// Walking backwards keeps indexes valid while dead threads are removed from the shared
		// zombie list.
		for (int i=z.size()-1;i>=0;--i) {
			Thread th=(Thread)z.elementAt(i);
			if (!th.isAlive()){
				if (getDebug()) {
					System.out.println("MTF: Zombie purged");
				}
				z.removeElementAt(i);	
			}
		}
		
		if (z.size()>=ZOMBIE_PANIC_SIZE) {
			NCaseUI.trace("MultiThreadedFowarder", "PANIC:Outstanding connections overflow @"+z.size(),2);
			aborted=true;
		}
	}

	
	/**
	 * When terminating this is how to gracefully close it down.
	 *
	 */
	public void abort() {
		aborted =true;
		try {
			interrupt();
		} catch (Exception e) {};
	}
	
	
	/**
	 * Sign up ones self for events from the sustained storage system.
	 * This listner will "wake up" the forwarder once the file has stopped being appended to.
	 */
	public void dataUpdate(DataFileEvent dfe) {
		
		// Only event id 0 at 100 percent, a finished file, wakes the collector.
		if (dfe.eventId==0 && dfe.percentThru>=100) {
			if (theCollector!=null) {
				if (getDebug()) {
					System.out.println("MTF got storage wake up event");
	
				}
				//give 40 seconds to read and then wake up from sleep!
				theCollector.wakeUpForSecs(40);
			}
		}
		
	}
	
	/**
	 * return on or off
	 * @return
	 */
	public  boolean getDebug() {
		return debug;
	}
		
	/**
	 * turn on and off debugging
	 * @param v
	 */
	public void setDebug( boolean v) {
		debug=v;
		if (theCollector!=null) {theCollector.setDebug(v);}
		if (outputQManager!=null) {outputQManager.setDebug(v);}
	}
	
	protected static class DispatchManager extends Thread implements Dispatcher {
		
		// hashtable containing all the spawned threads for different destinations.
		private Hashtable agents;
		
		//our managment variables
		//---------------------------------------------------------------------
		
		// one maximum elapsed run time configurable
		private int maxJobDuration;
		
		//queue of killed jobs for tracking
		private Vector beenKilled;
		
		//wait time for a thread to die when we abort befoe we label it a zombie
		private int maxWaitForThreadDeath;
		
		//max time a forwarder can be idle
		private int maxIdleTime;
		
		//zombie count
		private int zombies;
		private boolean debug;
		private Vector zombieAgents;
		private ThrottleListener throttleListener;
		private BadFileListener badFileListener;
		private int maxDestinationQ ;
		
		private MultiThreadedForwarder outer;
		
		/**
		 * Constructor
		 * @param mt
		 */
		public DispatchManager(MultiThreadedForwarder mt) {
			super("MultiThreadedForwarder-DispatchManager");
			outer=mt;
			maxJobDuration=NCaseUI.getInteger("DicomForwarder.maxJobTime", 600); // default - a job may run up to 10 minutes
			maxWaitForThreadDeath= NCaseUI.getInteger("DicomForwarder.waitThreadDeath", 60*3); //change this to overide how long to wait before thread is declared dead
			maxIdleTime=NCaseUI.getInteger("DicomForwarder.maxIdleTime", 60 * 10 ); // by default we wait for 10 minute for more data before we assume its gone and clear the Agent
			zombies=0;
			debug= NCaseUI.getBoolean("DicomForwarder.debug", false);
			throttleListener=null;
			badFileListener=null;
			maxDestinationQ = NCaseUI.getInteger("DicomForwarder.maxQSize",1);
			agents=new Hashtable();
			beenKilled= new Vector();
			zombieAgents= new Vector();
		}
		
		
		public void setThrottleListener(ThrottleListener l) {
			throttleListener=l;
		}
		
		public void setBadFileListener(BadFileListener l) {
			badFileListener=l;
		}

		/**
		 * sendDicom
		 * sends on a file.. if the file currently has an active thread then
		 * it is ignored if the file has an already completed queue position then
		 * true is returned.
		 * 
		 */
		public boolean sendDicom(QueuedJob job, DicomFile dfl, String dest_ae, String srcAE) throws Exception {
			
			ForwarderAgent nf=null;

			String fr = null ;
			
				// Agents are keyed by server:port from the destination URL so every job to the
				// same host shares one agent; if the URL does not parse, the destination AE title
				// is used as the key.
				try {
					//Reset this so it will work for the IP address in the URL rather than for the file in some pilco URL 
					DicomURL du = new DicomURL(job.destinationURL);
					fr = du.getServer() + ":" + du.getPort();  
				} catch (Exception e) {
					NCaseUI.trace("MultiThreadedForwarder","DispatchManager.sendDicom without a dicom url:"+job.destinationURL, 2);
					fr =dest_ae;
			}

			//See if there is a running agent
			Object zz= agents.get(fr);
			
			
			
			//If there is not - spawn one
			if (zz==null) {
				nf = new ForwarderAgent(this.outer,"Dispatcher-"+fr);
				nf.setBadFileListener(badFileListener);
				agents.put(fr,nf);
				nf.start();
			}
			else {
				// retrieve the existnt agent from the hashtable
				nf=(ForwarderAgent)zz;
				
				
				//See if the connection has been killed
				if (!nf.isAlive()) {
					//If it has been killed - see if it has been destroyed already
					if (this.removeIfKilled(nf)) {
						if (getDebug()) {
							System.out.println("MTF: Killed result ok");
						}
					} else {
						NCaseUI.trace("MultiThreadedFowarder","DispatchManager.sendDicom - found failed agent["+this.beenKilled.size()+"]:"+fr,2);
					}
					
					//Create a new agent
					nf = new ForwarderAgent(this.outer,"Dispatcher-"+fr);
					nf.setBadFileListener(badFileListener);
					agents.put(fr,nf);
					nf.start();	
				}
				else {
					
					//Have we been killed - if so wait until the tim out does out
					if (this.hasBeenKilled(nf)) {
						int tLast= nf.timeSinceAbort();
						// A negative value means the last status entry is not marked ABORTED, so
						// the wait cannot be timed and the agent is treated as a zombie at once.
						if (tLast<0) {
							NCaseUI.trace("MultiThreadedForwarder","Panic: Aborted Thread has no record of Abort! "+job,2);
							++zombies;
							this.removeIfKilled(nf);			
							agents.remove(fr);	
							this.zombieAgents.addElement(nf);	
							
						} else if (tLast>=maxWaitForThreadDeath) {
							++zombies;
							NCaseUI.trace("MultiThreadedForwarder","Zombie["+zombies+"]: Aborted Thread has not died in "+tLast+"Secs ! "+job,2);
							this.removeIfKilled(nf);
							agents.remove(fr);							
							this.zombieAgents.addElement(nf);
						} else {
							if (getDebug()) {
								System.out.println("MTF: waiting for agent to die: "+job);
							}
						}
						// to make it so it does not blast out the logs, make the loop sleep longer if it is aggressively waiting
						if (agents.size()<2) {
							try {sleep(2*1000);} catch (Exception e) {};
						}
						return false;
					}
					
					//Is the job currently running?
					if (nf.isDispatching(job)) {
						
						//Check that it has not been in process too long
						if (nf.currentJobDuration()> this.maxJobDuration) {
							
							if (getDebug()) {
								System.out.println("MTF: Agent is taking too long "+nf);
							}
							
							//Shoot a new slug into the dispatcher
							nf.kill();
							beenKilled.add(nf);
							// to make it so it does not blast out the logs, make the loop sleep longer if it is aggressively waiting
							if (agents.size()<2) {
								try {sleep(2*1000);} catch (Exception e) {};
							}
							return false;
						} else {
							
							//Does the throttler above need to slow down more?
							if (throttleListener!=null) {
								// Only a positive estimate is passed on; zero means the agent has
								// no job in progress.
								int tRemaining = nf.estimateRemainingJobTime();
								if (tRemaining>0) {
									if (getDebug()) {
										System.out.println("MTF: Collector is reading jobs in progress - slow it down by "+tRemaining+"Secs");
									}
									throttleListener.slowDown(job, tRemaining);
								}
							}
							
							//Wait..
							return false;
						}
					}
					
					//hmm has ever been send the job? - because if it has, then the file should not be there rfom a nightly run. 
					if (nf.hasDispatched(job)) {
						
						// Mare sure the file exists otherwise the system is out of sync with the collector
						//and that means the rabbit is running the fox away!. The collector is queuing way too many jobs
						File f = new File(job.dcmPath);
						if (!f.exists()) {
							if (throttleListener!=null) {
								int tRemaining = nf.estimateRemainingJobTime();
								if (tRemaining>0) {
									if (getDebug()) {
										System.out.println("MTF: Collector is finding jobs after completion - slow it down by "+tRemaining+"Secs");
									}
									throttleListener.slowDown(job, tRemaining);
								}
							}
							//job has been sent
							return true;
						} else {
							if (getDebug()) {
								System.out.println("MTF: detected resend of "+job +"?");
							}
						}
					}
					
					//Does the nightly run need to slow down more?
					if (nf.qSize()>=this.maxDestinationQ) {
						
						int bt =nf.currentJobDuration();
						
						//See if the destination has these kinds of issues?
						if ( bt> this.maxJobDuration) {
							if (getDebug()) {
								System.out.println("MTF: Dispatch Manager found agent overrun ("+bt+") "+fr);
							}
			
							//throw it away - it may orhan or may even die - but this thread does in "its" time?
							nf.kill();
							beenKilled.add(nf);
							
							// to make it so it does not blast out the logs, make the loop sleep longer if it is aggressively waiting
							if (agents.size()<2) {
								try {sleep(2*1000);} catch (Exception e) {};
							}
							//if declared do not send yet
							return false;
						}
						
						if (throttleListener!=null) {
							int tRemaining =  nf.estimateRemainingJobTime();
							if (tRemaining>0) {
								if (getDebug()) {
									System.out.println("MTF: Collector is finding jobs too quickly - slow it down by "+tRemaining+"Secs");
								}
								throttleListener.slowDown(job, tRemaining);
							}
						}
						
						//Well if not and it still may be busy then alto be waites.. Be patient!
						return false;
					}
				}	
			}
			// add the job to the agent
			nf.addNextJob(job,dfl,dest_ae,srcAE);
			return true;
		}
		
		/**
		 * Return a vector of agents that were aborted but have not died
		 * @return
		 */
		public Vector getZombies() {
			return zombieAgents;
		}
		
		
		/**
		 * Has this forwarder been killed?
		 * @param df
		 * @return true if it is in the killed list
		 */
		public boolean hasBeenKilled(DicomForwarder df) {
			for (int i=0;i<this.beenKilled.size();++i) {
				if (beenKilled.elementAt(i)==df) {
					return true;
				}
			}		
			return false;
		}
		
		/**
		 * remove if killed
		 */
		private boolean removeIfKilled(DicomForwarder df) {
			for (int i=0;i<this.beenKilled.size();++i) {
				if (beenKilled.elementAt(i)==df) {
					beenKilled.removeElementAt(i);
					return true;
				}
			}		
			return false;
		}
		
		public boolean sendEmail(QueuedJob job, DicomFile dfl) {
			String destAE="SMTP";
			String srcAE="MAIL";
			
			try {
				// The AE titles come from the file path as a DICOM URL; if it does not parse they
				// stay as the SMTP and MAIL defaults.
				DicomURL du = new DicomURL(job.dcmPath);
				destAE = du.getCalledAE();
				srcAE=du.getCallingAE();
			} catch (Exception e) {};
			
			ForwarderAgent nf=null;
			String fr = job.destinationURL;
		
			//See if there is a running agent
			Object zz= agents.get(fr);
			
			//If there is not - spawn one
			if (zz==null) {
				nf = new ForwarderAgent(this.outer,"Dispatcher-"+fr);
				nf.setBadFileListener(badFileListener);
				agents.put(fr,nf);
				nf.start();
			}
			else {
				// retrieve the existnt agent from the hashtable
				nf=(ForwarderAgent)zz;
				
				
				//See if the connection has been killed
				if (!nf.isAlive()) {
					//If it has been killed - see if it has been destroyed already
					if (this.removeIfKilled(nf)) {
						if (getDebug()) {
							System.out.println("MTF: Killed result ok");
						}
					} else {
						NCaseUI.trace("MultiThreadedFowarder","DispatchManager.sendDicom - found failed agent["+this.beenKilled.size()+"]:"+fr,2);
					}
					
					//Create a new agent
					nf = new ForwarderAgent(this.outer,"Dispatcher-"+fr);
					nf.setBadFileListener(badFileListener);
					agents.put(fr,nf);
					nf.start();	
				}	
			}
			
			//See if has been dispatching? or Has been dispatched or that too many jobs?
			if (nf.isDispatching(job)||nf.hasDispatched(job)||nf.qSize()>=this.maxDestinationQ) {
				
				//Does the nightly run need to slow down more?
				if (throttleListener!=null) {
					int tRemaining =  nf.estimateRemainingJobTime();
					if (tRemaining>0) {
						if (getDebug()) {
							System.out.println("MTF: Collector is finding email jobs too quickly - slow it down by "+tRemaining+"Secs");
						}
						throttleListener.slowDown(job, tRemaining);
					}
				}
				
				// to make it so it does not blast out the logs, make the loop sleep longer if it is aggressively waiting
				if (agents.size()<2) {
					try {sleep(2*1000);} catch (Exception e) {};
				}
				
				return false;
			}
			
			nf.addNextJob(job,dfl,destAE,srcAE);
			return true;
		}
				
		/**
		 * Periodically closes agents that have been idle too long until aborted,
		 * then aborts all remaining agents.
		 */
		public void run() {
			 if (getDebug()) {
				 System.out.println("MultiThreadedForwarder Dispatch is starting up");
			 }
			
			 while(!outer.aborted) {
				 //Check for agents that have been idle too long and need to be shutdown
				 try {
					// The values and keys enumerations are walked in step, relying on both
					// following the same table order; removing inside the loop is caught by the
					// surrounding catch and retried on the next minute.
					Enumeration znum=agents.elements();
					Enumeration xnum = agents.keys();
					while (znum.hasMoreElements()) {
						ForwarderAgent nf=(ForwarderAgent)znum.nextElement();
						String key = (String) xnum.nextElement();
						int timeSinceLastJobDone = nf.timeSinceLastJobDone();

						// Killed agents are left out so their zombie handling in sendDicom still
						// sees them in agents.
						if (timeSinceLastJobDone >= maxIdleTime && nf.isAlive() && !hasBeenKilled(nf)) {
							if (getDebug()) {
								System.out.println("MTF: Closing unused agent:" + nf.getName() + " @"
										+ timeSinceLastJobDone + "Secs");
							}
							this.agents.remove(key);

							nf.abort();
							nf.interrupt();
						}
					}
				} catch (Exception e) {
					
				}
				
				 try {
					 sleep(1000*60);
				 } catch (Exception e) {};
			 }
			 
			 this.throttleListener=null;
			 this.beenKilled.clear();
			 this.zombieAgents.clear();
			 
			 if (getDebug()) {
				 System.out.println("MultiThreadedForwarder Dispatch is closing down");
			 }
			 
			 // Agents are aborted only after the loop ends, which happens once the owning
			 // forwarder's aborted flag is set.
			 Enumeration en=agents.elements();
			 while (en.hasMoreElements()) {
				 ForwarderAgent df = (ForwarderAgent)en.nextElement();
				 df.abort();
			 }
			 agents.clear();
		}
		
		/**
		 * When terminating this is how to gracefully close it down.
		 *
		 */
		public void abort() {
			// Aborting the dispatcher sets the owning forwarder's flag, so it stops the monitor
			// and collector too.
			outer.aborted =true;
			try {
				interrupt();
			} catch (Exception e) {};
		}
		
		/**
		 * return on or off
		 * @return
		 */
		public  boolean getDebug() {
			return debug;
		}
			
		/**
		 * turn on and off debugging
		 * @param v
		 */
		public void setDebug( boolean v) {
			debug=v;
		}
	}
	
protected static class ForwarderAgent extends DicomForwarder {

		//queue of pending jobs
		private Vector jobStack;

		//queue of processed jobs, 
		private Vector jobStatus;

		//last job storted at (could include jobs in progress) - helps with management
		private long lastJobAt;

		private BadFileListener badFileListener;

		private MultiThreadedForwarder outer;
		
		/**
		 * Creates an agent dedicated to a single destination.
		 *  
		 * @param mt - owning forwarder
		 * @param qd - name suffix for the agent thread
		 */
		public ForwarderAgent(MultiThreadedForwarder mt, String qd) {
			// agentNum is a static counter shared by all forwarders and is incremented without
			// synchronization, so names are unique only under single-threaded creation.
			super("Agent["+(++MultiThreadedForwarder.agentNum)+"]."+qd);
			outer=mt;
			badFileListener=null;
			jobStack=new Vector();

			jobStatus= new Vector();
			lastJobAt=System.currentTimeMillis();
			
		}
		
		

		/**
		 * kill method
		 *
		 */
		public void kill() {
			// The state machine is disposed as well because an interrupt alone may not free a
			// thread blocked in it.
			super.abort();
			super.interrupt();
			
			//Release the State machine - if it is even the least bit possible it hung and as stuck 
			//but unlikely but interrupted?
			
			try {
				sm.dispose();
			} catch (Exception e) {};
			sm=null;
			
			//mark the job as dead...
			Object[] xx= null;
			if (this.jobStatus.size()>0) {
				xx = (Object[])jobStatus.elementAt(this.jobStatus.size()-1);

				// Job as finished long ago and is reporting as completed  - ignore it
				if (((Long)xx[2]).longValue()==0L) {
					xx[2]=new Long(System.currentTimeMillis());
					xx[3] = "ABORTED";
				} 
			}
			
			System.out.println("MultiThreadedForwarder: ForwardAgent Killed: "+this.getName());
		}
		
		
		/**
		 * wire up bad files
		 * @param l
		 */
		public void setBadFileListener(BadFileListener l) {
			badFileListener=l;
		}
		
		/**
		 * delegate to real carrier
		 * @param dcmPath
		 * @param reason
		 */
		public void addBadFile(String dcmPath, String reason) {
			if (badFileListener!=null) {
				badFileListener.addBadFile(dcmPath,reason);
			}
		}
		
		/**
		 * delegate to real carrier
		 * @param dcmPath
		 */
		public void removeBadFile(String dcmPath) {
			if (badFileListener!=null) {
				badFileListener.removeBadFile(dcmPath);
			}
		}
		
		/**
		 * run the same but clean up queues after completion. 
		 */
		public void run() {
			
			if (this.getDebug()) {
				 System.out.println("MultiThreaded Forwarder agent starting:"+this.getName());
			}
			
			// Queues are cleared only after the base run returns, so jobs still pending at that
			// point are dropped with the agent.
			super.run();
			this.jobStack.clear();
			this.jobStatus.clear();
			
			if (this.getDebug()) {
				 System.out.println("MultiThreaded Forwarder agent stopping:"+this.getName());
			}
		}
		
		
		/**
		 * Marks the previous job as completed and returns the next queued job,
		 * or null if there is none.
		 */
		public QueuedJob getNextQueuedJob() {
			
			
			Object[] xx= null;
			if (this.jobStatus.size()>0) {
				xx = (Object[])jobStatus.elementAt(this.jobStatus.size()-1);

				// Job as finished long ago and is reporting as completed  - ignore it
				if (((Long)xx[2]).longValue()==0L) {
					xx[2]=new Long(System.currentTimeMillis());
					xx[3] = "COMPLETED";
				} 
			}
					
			// The history keeps about MAX_JOB_STATUS entries, trimming one per call, which bounds
			// both duplicate detection and the timing average.
			if (this.jobStatus.size()>MAX_JOB_STATUS) {
				jobStatus.removeElementAt(0);
			}
			
			if (this.getDebug()) {
				 System.out.println("MTF: FowarderAgent "+this.getName()+" is looking for its next job @"+this.jobStack.size());
			}

			if (this.jobStack.size()>0){
				QueuedJob job = (QueuedJob)this.jobStack.elementAt(0);
				this.jobStack.removeElementAt(0);
				Object[] tst = new Object[4];
				// The entry is added before its state text is set, so a reader in another thread
				// may briefly see a null state.
				tst[0]=job.dcmPath.substring(0);
				tst[1]=new Long(System.currentTimeMillis());
				tst[2]=new Long(0L);
				jobStatus.addElement(tst);
				tst[3] = "IN PROGRESS";
				lastJobAt=System.currentTimeMillis();
				return job;
			}

			return null;
		}
		
		
		/**
		 * add the next job to this agent for delivery.
		 */
		public void addNextJob(QueuedJob job,DicomFile dfl, String destAE, String srcAE) {
			job.destAE=destAE;
			job.srcAE=srcAE;
			job.dfl=dfl;
			jobStack.addElement(job);
		}
		
		/**
		 * return the pending job count
		 */
		public int qSize() {
			return jobStack.size();
		}
	
		/**
		 * Given a job is this agent dispatching on it?
		 * @return true if the job is queued or currently in progress.
		 */
		public boolean isDispatching(QueuedJob job) {
			try {
			for (int i= jobStack.size()-1;i>=0;--i) {
				QueuedJob xn=(QueuedJob)jobStack.elementAt(i);
				if (job.dcmPath.equals(xn.dcmPath)) {
					return true;
				}
			}
		} catch (Exception e) {
			System.out.println("MTF Q Exception:"+e);
		}
		
		try {
			// Only the newest status entry can be in progress, since each new job closes the
			// previous one first.
			if (jobStatus.size()<=0) return false;
			Object[] xx = (Object[])jobStatus.elementAt(jobStatus.size()-1);
			if (job.dcmPath.equals((String)xx[0]) && ((Long)xx[2]).longValue()==0L) {
				return true;
			}
		} catch (Exception e) {
			System.out.println("MTF Status Q Exception:"+e);
		}
			
			
			
			
			return false;
		}
		
		/**
		 * Has this agent dispatched this job?  If so it may be a duplicate of a completed request.
		 * if not completed it is currently sending it.
		 * @param job
		 * @return
		 */
		public boolean hasDispatched(QueuedJob job) {
			try {
				for (int i=this.jobStatus.size()-1;i>=0;--i) {
					Object[]xx=(Object[])jobStatus.elementAt(i);
					if (job.dcmPath.equals((String)xx[0])) {
						return true;
					}
				}
			} catch (Exception e) {};
			
			return false;
		}
		
		/**
		 * Get the current job sending duration
		 * @return the current job duration or -1 if none has dispatched.
		 */
		public int currentJobDuration() {
			if (this.jobStatus.size()>0) {
				
				Object[] xx = (Object[])jobStatus.elementAt(jobStatus.size()-1);
				if (((Long)xx[2]).longValue()==0L) {
					//Job as not completed and is reporting 0
					
					return (int)((System.currentTimeMillis()-((Long)xx[1]).longValue())/1000);
				} 
				
			}
			
			return -1;
		}
		
		/**
		 * Get an estimate of the time remaining for the current job.
		 * This is the time the current job a) and how long its likely to take
		 * @return integer be number of seconds.
		 */
		public int estimateRemainingJobTime() {
			
			// totalTime sums completed jobs in milliseconds, while resultElapsedSeconds is the
			// running job's age in seconds.
			int totalTime = 0 ;
			
			int countJobs=0; 
			int resultElapsedSeconds =-1;
			
			String drogo=null;
			for (int i=0;i<jobStatus.size();++i) {
				Object[] tst = (Object[])jobStatus.elementAt(i);
				Long d1 = (Long)tst[1];
				Long d2 = (Long)tst[2];
				if (d2.longValue()==0L) {
					drogo=(String)tst[0];

					resultElapsedSeconds =(int)((System.currentTimeMillis()-d1.longValue())/1000);
				}else {
					++countJobs;
					totalTime+=(int)(d2.longValue()-d1.longValue());
				}
			}
			
			//no job in progress
			if (resultElapsedSeconds<0) {
				return 0;
			}
			double avTime;
			
			// With no completed jobs to average, the guess is twice the running time clamped to
			// 1..30 seconds; e.g. 8 seconds running gives 16, 20 seconds gives 30.
			if (countJobs<1) {
				resultElapsedSeconds = resultElapsedSeconds*2;
				if (resultElapsedSeconds>30) {
					resultElapsedSeconds=30;
				} else if (resultElapsedSeconds<1) {
					resultElapsedSeconds =1;
				}
				return (resultElapsedSeconds);
			} else {
				avTime= ((double)totalTime/countJobs)/1000.0;
				if (this.getDebug()) {
					System.out.println("MTF Measured job time as "+avTime);

				}
				// A job running over four times the average and over 30 seconds is treated as
				// blocked and capped at 30; e.g. average 5 s and 40 s running gives 30.
				if (resultElapsedSeconds>((int)(avTime*4.0)) && resultElapsedSeconds>30) {
					if (this.getDebug()) {
						System.out.println("MTF Blocked Q likely "+resultElapsedSeconds+ "Secs v Average was "+avTime+" to "+drogo);

					}
					return 30;
				} else {
					// Otherwise the estimate is average minus elapsed, at least 1; e.g. average
					// 12.5 s and 4 s running gives 8.
					resultElapsedSeconds =  (int)(avTime - resultElapsedSeconds);
					if (resultElapsedSeconds<1) {
						resultElapsedSeconds=1;
					}
					return resultElapsedSeconds;
				}
			}
		}
		
		/**
		 * Get time elapsed since last job abort
		 * @return number of seconds, or -1 if the last job was not aborted
		 */
		public int timeSinceAbort() {

			if (this.jobStatus.size()>0) {
				
				Object[] xx = (Object[])jobStatus.elementAt(jobStatus.size()-1);
				long z;
				if ((z=(((Long)xx[2]).longValue()))!=0L) {
					String msg = (String)xx[3];
					if ("ABORTED".equals(msg)) {
						return (int)((System.currentTimeMillis()-z)/1000);
					}
				} 
				
			}
			return -1;
		}
		
		/**
		 * Get time elapsed at last time a job was done
		 * @return number of seconds
		 */
		public int timeSinceLastJobDone() {
			// lastJobAt is set at construction and whenever a job is taken, so a new agent counts
			// as busy from its creation.
			return (int)((System.currentTimeMillis()-this.lastJobAt)/1000);
		}
	}
	
	/**
	 * Collects files to forward and hands them to the dispatcher,
	 * holding back destinations that have been asked to slow down.
	 */
	protected static class Collector extends DicomForwarder implements ThrottleListener, BadFileListener {

		private Dispatcher theSendingTask;
		private Vector slowDownList;
		private long lastJobScheduledAt ; 
		
		private MultiThreadedForwarder outer;
		
		/**
		 * create a new collector object
		 * @param mt
		 */
		public Collector(MultiThreadedForwarder mt) {
			super("MultiThreadedForwarder-collector");
			outer=mt;
			lastJobScheduledAt=0;
			slowDownList= new Vector();
		}
		
		/**
		 * run the processor
		 */
		public void run() {
			 if (getDebug()) {
				 System.out.println("MultiThreadedForwarder Collector is starting up");
			 }

			super.run();
			 if (getDebug()) {
				 System.out.println("MultiThreadedForwarder Collector is closing down");
			 }
			this.theSendingTask=null;
			this.slowDownList.clear();
		}
		
		/**
		 * wake me up
		 * @param secs
		 */
		public void wakeUpForSecs(int secs) {
			// The cast to long keeps secs*1000 from overflowing int for large values.
			stayAwakeTill= System.currentTimeMillis()+((long)secs*1000);
			if (isSleeping) { 
				interrupt();
			}
			
			if (getDebug()) {
				System.out.println("Stay awake to is set "+new Date(stayAwakeTill).toString());
			}
			

			// The interrupt is repeated after the debug output in case the collector started
			// sleeping in between.
			if (isSleeping) { 
				interrupt();
			}
		}
		

		/**
		 * Hands the job to the dispatcher and always returns false.
		 */
		public boolean sendDicom(QueuedJob job, DicomFile dfl, String destAE, String srcAE) throws Exception {	
			// hand the job to the dispatcher
			theSendingTask.sendDicom(job, dfl, destAE, srcAE);
			
			//hand off back to forwarder.
			return false;
		}
		
		
		/**
		 * Hands the email job to the dispatcher and always returns false.
		 */
		public boolean sendEmail(QueuedJob job, DicomFile dicomFile) {
			// hand the job to the dispatcher
			theSendingTask.sendEmail(job, dicomFile);
			
			//hand off back to forwarder.
			return false;
		}
		
		/**
		 * assign the sending task to the collector
		 * @param mgr
		 */
		public void setDispatcher(Dispatcher mgr) {
			theSendingTask=mgr;
		}
		

		protected int getCheckInterval() {
			
			long rollingM = System.currentTimeMillis();

			int res=0;
			for (int i=this.slowDownList.size()-1;i>=0;--i) {

				Object[] xx = (Object[])this.slowDownList.elementAt(i);
				String addr = (String)xx[0];
				long until= ((Long)xx[1]).longValue();
				
				// until is an absolute time in milliseconds, so trez is the remaining hold in
				// milliseconds; the smallest positive hold across all destinations becomes the
				// next check interval.
				int trez  = (int)(until-rollingM);
				if (trez>0) {
					if (res==0) {
						res=trez;
					}
					else if (trez<res){
						res=trez;
					}
				}
			}
			
			if (res>0) {
				return res;
			}
			
			if (this.lastJobScheduledAt==0) {
				return super.getCheckInterval();
			}
			
			int  x = (int)((System.currentTimeMillis()-this.lastJobScheduledAt)/1000);
			
			// Within 5 minutes of the last scheduled job the interval grows with elapsed time at a
			// tenth of it in milliseconds; e.g. 60 seconds since the last job gives a 6000 ms
			// interval, 300 seconds would give 30000 ms.
			if (x<300) {
				//build up if fewer than 5 minutes have elapsed
				return ((int)((System.currentTimeMillis()-this.lastJobScheduledAt)/10));
			}
			
			return super.getCheckInterval();	
		}

		
		/**
		 * This slow down mechanism can make the collection list more efficient.
		 * 
		 */
		public void slowDown(QueuedJob job, int seconds) {
			
			String load = getForwardURL(job.dcmPath);
			if (null==load) {
				NCaseUI.trace("MultiThreadedForwarder", "slowDown found no destination for "+job, 2);
				return;
			}
			
			String addr;
			// Mail destinations are keyed by the whole URL, DICOM destinations by server:port,
			// matching the keys the dispatcher uses for its agents.
			if (load.startsWith("smtp:")) {
				addr=load;
			} else {
				//Rebuolt togeter the real address 
				DicomURL du = new DicomURL(load);
				addr= du.getServer()+":"+du.getPort();
			}
			
			if (getDebug()) {
				System.out.println("MTF: Slow down("+seconds+")=>"+addr+" job:"+job);
			}
			
			// The hold is stored as an absolute deadline; calling again for the same address
			// replaces the deadline rather than extending it.
			long rollingM = System.currentTimeMillis()+(long)seconds*1000;
			int i;
			boolean found=false;
			for (i=0;!found&&i<slowDownList.size();++i) {
				Object[] xx = (Object[])slowDownList.elementAt(i);
				if (addr.equals((String)xx[0])) {
					xx[1] =  new Long(rollingM);
					found=true;
					return;
				}
			}
			
			Object[] xx = new Object[2];
			xx[0] = addr;
			xx[1] =  new Long(rollingM);
			this.slowDownList.addElement(xx);
		}
		
		/**
		 * Returns false while the file's destination is slowed down, dropping the
		 * destination's other pending files from the list.
		 * 
		 */
		protected boolean isScheduled(String qd) {
			
			String load = getForwardURL(qd);
			if (null==load) {
				return true;
			}
			
			String addr;
			if (load.startsWith("smtp:")) {
				addr=load;
			} else {
				//Rebuolt togeter the real address 
				DicomURL du = new DicomURL(load);
				addr= du.getServer()+":"+du.getPort();
			}
			
			long rollingM = System.currentTimeMillis();
			for (int i=this.slowDownList.size()-1;i>=0;--i) {
				Object[] xx = (Object[])this.slowDownList.elementAt(i);
				String a2 = (String)xx[0];
				long until= ((Long)xx[1]).longValue();
				
				// Expired slow-down entries are pruned here, so the list only shrinks when files
				// are checked; walking backwards keeps the indexes valid after removal.
				if (until<=rollingM) {
					slowDownList.removeElementAt(i);
				} else {
					if (addr.equals(a2)) {
						if (getDebug()) {
							System.out.println("MTF - isSchedule delay "+qd+" UNTIL "+new Date(until).toString());
						}
						
						int tak=0;
						try {
							// Compacts dcmList in place past the current position, dropping every
							// later file bound for the same forward URL and shifting the rest
							// down; tak counts the dropped entries so the array can be trimmed by
							// that many.
							int z=nextDcm+1;
							int ww = z;
							//This really should be a simple memcopy but what can ya do!
							while (z<this.dcmList.length) {
								if (load.equals(getForwardURL(dcmList[z]))) {
									++z;
									++tak;
								} else {
									if (z>ww) {
										dcmList[ww]=dcmList[z];
									}
									++z;
									++ww;
								}
							}
							if (tak>0) {
								// Only the tail was compacted, so the first length-tak slots hold
								// the kept files in their original order; e.g. 10 entries with 3
								// dropped leaves a 7-entry list.
								String[] nuList = new String[dcmList.length-tak];
								System.arraycopy(dcmList, 0, nuList, 0, nuList.length);
								this.dcmList=nuList;
								if (getDebug()) {
									System.out.println("MTF - deScheduled "+tak+" @ "+nextDcm+"/"+this.dcmList.length);
								}
							}
						} catch (Exception e) {
							
						}
						// Returning false holds this file back while its destination is slowed
						// down; the dropped files are expected to be collected again on a later
						// pass.
						return false;
					}
				}
			}
			
			// Only a file that the base scheduler accepts updates lastJobScheduledAt, which
			// getCheckInterval uses to ramp the polling interval.
			if (super.isScheduled(qd)) {
				this.lastJobScheduledAt = System.currentTimeMillis();
				return true;
			} else {
				return false;
			}
		}
			

	}
	
	
	/**
	 * call back interface for slow down message
	 *
	 */
	protected interface ThrottleListener {
		public void slowDown(QueuedJob job, int time);
	}
	
	/**
	 * call back interface for bad files
	 *
	 */
	protected interface BadFileListener {
		/**
		 * 
		 * @param dcmPath
		 * @param reason
		 */
		public void addBadFile(String dcmPath, String reason);
		
		
		/**
		 * 
		 * @param qd
		 */
		public void removeBadFile(String qd);
	}
	
	/**
	 * call back interface for handing jobs on for sending
	 *
	 */
	protected interface Dispatcher {
		public boolean sendDicom(QueuedJob job, DicomFile dfl, String destAE, String srcAE) throws Exception ;
		public boolean sendEmail(QueuedJob job, DicomFile dicomFile);
	}
	

}
