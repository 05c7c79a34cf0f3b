package ncase.util;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The Runtime Reporter class holds methods
 * to determine various runtime properties
 * by monitoring inbound and outbound connections.
 */
public class PJRuntime {
	private static boolean verbose = false;

	// INPUT CONNECTIONS
	private static Hashtable ipIN = new Hashtable();			//	ip address : {session start, connection count}
	private static int ipINCount = 0;					//	current number of connections
	private static long ipINTotal = 0;								//	total number of connections
	private static long ipINSessionNum = 0;		//	number of sessions
	private static int ipINPeakCount = 0;			//	peak number of connections
	private static int ipINPeakSessionTime = 0;
	private static int [] ipINSessionTime = new int[200];
	private static long [] ipINSessionStart = new long[200];
	private static int ipINPeakCPM = 0;

	// OUTPUT CONNECTIONS
	private static Hashtable ipOUT = new Hashtable();			//	ip address : {session start, connection count}
	private static Hashtable ipOUTThreads = new Hashtable();
	private static int ipOUTBrokenThreads = 0;
	private static int ipOUTCount = 0;						//	current number of connections
	private static long ipOUTTotal = 0;								//	total number of connections
	private static long ipOUTSessionNum = 0;			//	number of sessions
	private static int ipOUTPeakCount = 0;				//	peak number of connections
	private static int ipOUTPeakSessionTime = 0;
	private static int [] ipOUTSessionTime = new int[200];
	private static long [] ipOUTSessionStart = new long[200];
	private static int ipOUTPeakCPM = 0;

	// RDCS
	private static int rdcsCollectedQ = 0;					//	collected queue size
	private static int rdcsCollectionQ = 0;					//	collection queue size
	private static int rdcsCollectionTotal = 0;
	private static int rdcsStoredTotal = 0;

	private static final long startedAt = System.currentTimeMillis();

	private PJRuntime() {}

	/**
	 * 	INPUT CONNECTION COUNTERS
	 */
	public static void addConnection(InetAddress ip) {
		synchronized(ipIN) {
			try {
				long now = System.currentTimeMillis();
				// track total session opens
				ipINSessionStart[(int)(ipINTotal++%ipINSessionStart.length)] = now;
				// Every 100 opens (half the buffer) the input rate is sampled, so the peak CPM
				// tracks load even when no report is asked for.
				if (ipINTotal%(ipINSessionStart.length/2) == 0) {
					getInputCPM();
				}
				// track ip connect and session start now
				Object times = ipIN.get(ip.getHostAddress());
				if (times == null) {
					// Value is {first open time, open count} per address. The session time runs
					// from the first open until the count drops to zero, not per connection.
					long lNow [] = {now, 1};
					ipIN.put(ip.getHostAddress(), lNow);
				} else {
					long lNow [] = (long [])times;
					lNow[1]=lNow[1]+1;
					ipIN.put(ip.getHostAddress(), lNow);
				}
				// track current connections
				if (++ipINCount > ipINPeakCount) { ipINPeakCount = ipINCount; }
				// TRACE
				if (verbose && ipINTotal%25==0) { showRuntime(); }
			} catch (Exception e) { if (verbose) { NCaseUI.trace("PJRuntime", "addConnection: "+e, 2); } }
		}
	}

	public static void removeConnection(InetAddress ip) {
		synchronized(ipIN) {
			try {
				Object times = ipIN.get(ip.getHostAddress());
				if (times == null) {
					if (verbose) { NCaseUI.trace("PJRuntime", "removeConnection: "+ip.getHostAddress()+" not connected!", 3); }
				} else {
					long lNow [] = (long [])times;
					lNow[1]=lNow[1]-1;
					if (lNow[1] <= 0) {
						// track session time
						int time = (int)(System.currentTimeMillis()-lNow[0]);
						if (time>ipINPeakSessionTime) { ipINPeakSessionTime=time; }
						ipINSessionTime[(int)(ipINSessionNum++%ipINSessionTime.length)] = time;
						// track connection removal
						ipIN.remove(ip.getHostAddress());
					} else {
						ipIN.put(ip.getHostAddress(),lNow);
					}
					ipINCount--;
				}
			} catch (Exception e) { if (verbose) { NCaseUI.trace("PJRuntime", "removeConnection: "+e, 2); } }
		}
	}

	/**
	 * 	OUTPUT CONNECTION COUNTERS
	 */
	public static void addOutConnection(String ip) {
		Thread currentThread = Thread.currentThread();
		synchronized(ipOUT) {
			// Links the calling thread to its address, so a thread that dies without removing its
			// connection can be found and released later.
			ipOUTThreads.put(currentThread, ip);
			try {
				long now = System.currentTimeMillis();
				// track total session opens
				ipOUTSessionStart[(int)(ipOUTTotal++%ipOUTSessionStart.length)] = now;
				// track ip connect and session start now
				Object times = ipOUT.get(ip);
				if (times == null) {
					long lNow [] = {now, 1};
					ipOUT.put(ip, lNow);
				} else {
					long lNow [] = (long [])times;
					lNow[1]=lNow[1]+1;
					ipOUT.put(ip, lNow);
				}
				// track current connections
				if (++ipOUTCount > ipOUTPeakCount) {
					// A new peak may be inflated by connections whose threads died without calling
					// removeOutConnection. Those are purged before the peak is recorded, and the
					// count is then checked again.
					removeBrokenOutConnections();
					if (ipOUTCount > ipOUTPeakCount) {
						ipOUTPeakCount = ipOUTCount;
					}
				}
				// TRACE
				if (verbose && ipOUTTotal%25==0) { showRuntime(); }
			} catch (Exception e) { if (verbose) { NCaseUI.trace("PJRuntime", "addOutConnection: "+e, 2); } }
		}
	}

	public static void removeOutConnection(String ip) {
		rmOutConnection(ip, true);
	}

	/**
	 * removeThread is false only for purges from removeBrokenOutConnections. A purged session is
	 * logged with time 0, and zero entries are skipped by getAverageSessionTime, so broken
	 * sessions do not count toward the average or the peak.
	 */
	private static void rmOutConnection(String ip, boolean removeThread) {
		synchronized(ipOUT) {
			if (removeThread) {
				Thread currentThread = Thread.currentThread();
				ipOUTThreads.remove(currentThread);
			}
			try {
				Object times = ipOUT.get(ip);
				if (times == null) {
					// A remove for an unknown address changes no counters, so unmatched removes
					// cannot push the current count below zero.
					if (verbose) { System.out.println("PJRuntime removeOutConnection: "+ip+" not connected!"); }
				} else {
					long lNow [] = (long [])times;
					lNow[1]=lNow[1]-1;
					if (lNow[1] <= 0) {
						if (removeThread) {
							// track session time
							int time = (int)(System.currentTimeMillis()-lNow[0]);
							if (time>ipOUTPeakSessionTime) { ipOUTPeakSessionTime=time; }
							ipOUTSessionTime[(int)(ipOUTSessionNum++%ipOUTSessionTime.length)] = time;
						} else {
							ipOUTSessionTime[(int)(ipOUTSessionNum++%ipOUTSessionTime.length)] = 0;
						}
						// track connection removal
						ipOUT.remove(ip);
					} else {
						ipOUT.put(ip,lNow);
					}
					ipOUTCount--;
				}
			} catch (Exception e) { if (verbose) { NCaseUI.trace("PJRuntime", "removeOutConnection: "+e, 2); } }
		}
	}
	
	/**
	 * 	RDCS COUNTERS
	 */


	public static void RDCSCollectedQ(int queueSize) {
		rdcsCollectedQ = queueSize;
	}

	public static void RDCSCollectionQ(int queueSize) {
		rdcsCollectionQ = queueSize;
	}

	/**
	 * These counters are not synchronized, so concurrent calls may lose increments.
	 */
	public static void RDCSCollected() {
		rdcsCollectionTotal++;
	}

	public static void RDCSStored() {
		rdcsStoredTotal++;
	}

	/**
	 * 	UTILITY METHODS
	 */
	public static void showRuntime() {
		NCaseUI.trace("PJRuntime", getReport(), 99);
	} 

	public static String getReport() {
		return "RUNTIME["+
				getInputReport()+
				getOutputReport()+
				getRDCSReport()+
				getRuntimeReport()+
				"]";
	}

	/**
	 * Uptime as days,hours,minutes,seconds. For example, 90061 s gives 1,1,1,1.
	 */
	public static String getRuntimeReport() {
		String report = "runt<";
		long now = (System.currentTimeMillis()-startedAt)/1000;
		long days = now/(60*60*24);      now-=(days*(60*60*24));
		long hours = now/(60*60);        now-=(hours*(60*60));
		long minutes = now/(60);         now-=(minutes*(60));
		report += ""+days+",";
		report += ""+hours+",";
		report += ""+minutes+",";
		report += ""+now;
		return report+">";
	}

	public static long getStartedAt() {
		return startedAt;
	}

	public static String getInputReport() {
		String report = "ipin<";
		synchronized(ipIN) {
			// total unique connections
			report += ""+ipIN.size()+",";
			// current open connections
			report += ""+ipINCount+",";
			// peak number of open connections
			report += ""+ipINPeakCount+",";
			// total number of connects
			report += ""+ipINTotal+",";
			// average connection time
			report += ""+getAverageSessionTime(ipINSessionTime)+",";
			// peak session time
			report += ""+ipINPeakSessionTime+",";
			// cpm
			report += ""+getInputCPM()+",";
			// peak cpm
			report += ""+ipINPeakCPM;
		}
		return report+">";
	}

	public static String getOutputReport() {
		String report = "ipout<";
		// Dead threads are purged first so the counts in this report leave out their connections.
		removeBrokenOutConnections();
		synchronized(ipOUT) {
			// total unique connections
			report += ""+ipOUT.size()+",";
			// current open connections
			report += ""+ipOUTCount+",";
			// peak number of open connections
			report += ""+ipOUTPeakCount+",";
			// total number of connects
			report += ""+ipOUTTotal+",";
			// average connection time
			report += ""+getAverageSessionTime(ipOUTSessionTime)+",";
			// peak session time
			report += ""+ipOUTPeakSessionTime+",";
			// cpm
			report += ""+getOutputCPM()+",";
			// peak cpm
			report += ""+ipOUTPeakCPM+",";
			// thread connections
			report += ""+ipOUTThreads.size()+",";
			// broken thread connections
			report += ""+ipOUTBrokenThreads;
		}
		return report+">";
	}

	public static String getRDCSReport() {
		String report = "rdcs<";
			// collection queue size
			report += ""+rdcsCollectionQ+",";
			// RDCS records collected
			report += ""+rdcsCollectionTotal+",";
			// RDCS records stored
			report += ""+rdcsStoredTotal+",";
			// collected queue size
			report += ""+rdcsCollectedQ;
		return report+">";
	}


	/**
	 * Called while ipIN is held in addConnection and getInputReport, which is what keeps the peak
	 * update consistent there.
	 */
	public static int getInputCPM() {
		int cpm = getCPM(ipINSessionStart);
		if (cpm > ipINPeakCPM) {
			ipINPeakCPM = cpm;
		}
		return cpm;
	}

	public static int getOutputCPM() {
		int cpm = getCPM(ipOUTSessionStart);
		if (cpm > ipOUTPeakCPM) {
			ipOUTPeakCPM = cpm;
		}
		return cpm;
	}

	/**
	 * Opens per minute from a ring of open times. Only opens in the last 60 s are counted. If even
	 * the oldest recorded open is newer than 60 s, the ring filled faster than a minute, so the
	 * count is scaled up. For example, 200 opens spanning 30 s give 200*60000/30000 = 400.
	 */
	private static int getCPM(long [] array) {
		long now = System.currentTimeMillis();
		int count = 0;
		long within = 0;
		for (int i=0; i < array.length; i++) {
			if (array[i] != 0) {
				long age = now-array[i];
				if (age>within) { within = age; }
				if (age < 60000) { count++; }
			}
		}
		// When within is zero (empty ring) or at least a minute, count is returned unscaled.
		if (within > 0 && within < 60000) {
			count = (int)(((double)count)*60000l/within);
		}
		return count;
	}

	/**
	 * Mean of the non-zero entries in ms. The sum is kept in a long so 200 large ints cannot
	 * overflow. Returns 0 when no session has ended yet.
	 */
	public static int getAverageSessionTime(int [] times) {
		int count = 0;
		long time = 0;
		for (int i=0; i< times.length; i++) {
			if (times[i] != 0) {
				count++;
				time+=times[i];
			}
		}
		int average = 0;
		if (count > 0) {
			average = (int)(time / count);
		}
		return average;
	}

	/**
	 * Runs under ipOUT, and rmOutConnection locks the same monitor again. Java monitors are
	 * reentrant, so this is allowed. The dead thread's map entry is removed directly, because
	 * rmOutConnection with false leaves ipOUTThreads alone.
	 */
	private static void removeBrokenOutConnections() {
		synchronized(ipOUT) {
			Enumeration threads = ipOUTThreads.keys();
			while (threads.hasMoreElements()) {
				Thread thread = (Thread)threads.nextElement();
				if (!thread.isAlive()) {
					String key = (String)ipOUTThreads.get(thread);
					if (verbose) { NCaseUI.trace("PJRuntime", "Remove broken out connection "+key+" from "+thread, 3); }
					rmOutConnection(key, false);
					ipOUTThreads.remove(thread);
					ipOUTBrokenThreads++;
				}
			}
		}
	}
	
}
