package ncase.net;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.dicom.DicomArchiveService;
import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Message;
import ncase.query.DicomStudyRootList;
import ncase.query.HL7ListModel;
import ncase.query.QueryFactory;
import ncase.swing.BasicListModel;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.HL7URL;
import ncase.util.KvpStore;
import ncase.util.MessageBroker;
import ncase.util.MessageItem;
import ncase.util.Modality;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.SimpleLockManager;
import ncase.util.StringUtil;

public class Broker extends Thread implements MessageBroker {
	private boolean debug = false;
	
	/**
	 * Positions of the ForwardTable columns in a query row. They must follow the value order in
	 * ForwardingDirective.getSQLInsert. DONE_DATE and DONE_TIME are the two values appended there.
	 */
	private static final int JOB_UID=0;
	private static final int JOB_CLASS=1;
	private static final int JOB_STATUS=2;
	private static final int EVENT_COUNT=3;
	private static final int STUDY_UID=4;
	private static final int SERIES_UID=5;
	private static final int SOP_UID=6;
	private static final int INSERT_DATE=7;
	private static final int INSERT_TIME=8;
	private static final int SEQUENCE_NUM=9;
	private static final int SOURCE=10;
	private static final int DESTINATION=11;
	private static final int SEND_DATE=12;
	private static final int SEND_TIME=13;
	private static final int ACCNUM=14;
	private static final int ORDER_STATUS=15;
	private static final int SCHED_DATE=16;
	private static final int SCHED_TIME=17;
	private static final int SCHED_Z=18;
	private static final int PATH=19;
	private static final int DONE_DATE=20;
	private static final int DONE_TIME=21;
	
	private static final int NO_CONNECTION_WAIT=300000; // five minutes
	private static Broker theBroker=null;
	private static boolean shutdown=false;
	private Hashtable agents=new Hashtable();
	
	// Single Broker Instance
	private Broker() {
		super("HL7/Dicom Object Broker");
		
	}
	
	/**
	 * Synchronized so only one Broker thread is ever created and started.
	 */
	public static synchronized Broker getBroker() {
		if (theBroker == null) {
			theBroker = new Broker();
			theBroker.start();
		}
		return theBroker;
	}
	
	public static synchronized void shutdown(boolean wait) {
		
		// The flag is never reset and is read only between polling passes, so join() can wait up
		// to the current sleep. After shutdown, getBroker still returns the old thread.
		shutdown = true; 
		
		// Rest of code not needed if broker not yet started
		if (theBroker == null) {
			return;
		}
		
		if (wait) 
			try {
				theBroker.join();
			} catch (Exception ex) {
				NCaseUI.trace("Broker","shutdown:"+ex,3);
			}
	}

	/***************************************************************
	 * arrivalEvent
	 * This API used to signal Broker of a new object on the filesystem
	 * That may need to be forwarded (eg, just received)
	 */
	public boolean arrivalEvent(Object obj,String source,String dest,String pathname) {
		boolean result = true;
		Object lockObject;
		
		// Get a connection
		RisListModel con = QueryFactory.getRisConnection();
		if (con == null) {
			NCaseUI.trace("Broker","arrivalEvent - no RIS Connection",2);
			return false;
		}
		
		// Check each forwarding condition, and INSERT if necc.
		ForwardingDirective []fwds=null;
		lockObject = null;
		if (obj instanceof DicomFile) {
			fwds = getDicomForwardingDirectives(con,(DicomFile)obj,source,dest,pathname);
		} else if (obj instanceof MessageItem) {
			fwds = getDicomForwardingDirectives(con,(MessageItem)obj,source,dest,pathname);
		} else if (obj instanceof Hl7Message) {
			Hl7Message msg = (Hl7Message) obj;
			
			// ACK messages are refused for forwarding and reported as not processed.
			if ("ACK".equals(msg.getMessageType())) {
				NCaseUI.trace("Broker","ACK Messages cannot be forwarded <"+
							    source+"=>"+dest+">,"+
							    msg.getInstancePath(),
							    3);
				return false;
			}
			// For HL7 rows the message id is stored in the SopUID column, so a message id already
			// in ForwardTable is treated as a resend and nothing new is inserted.
			if (!messageIsNew(msg.getMessageId())) {
				NCaseUI.trace("Broker","Message appears to have been resent="+
							    msg+","+
							    msg.getInstancePath(),
							    3);
				return true;  // Not really an error
			}
			// See whether study has been completed
			checkForStudyCompleted(con,msg);
			fwds = getHl7ForwardingDirectives(con,msg,source,dest,pathname);
		} else {
			return false;
		}
		
		String insertStmt=null;
		// No matching rule yields null here and still returns true.
		if (fwds != null) {
			try {
				for (int i=0; i < fwds.length; i++) {
					insertStmt = fwds[i].getSQLInsert(con.getApostropheEscapeChar());
					// The first failed insert stops the remaining directives. Rows already
					// inserted stay, and the method returns false.
					int n = con.doEncapsulatedUpdate(insertStmt,true);
					if (n != 1) {
						NCaseUI.trace("Broker","arrivalEvent - Unexpected dbUpdate result:"+n+" <"+insertStmt+">",2);
					}
				}
			} catch (Exception ex) {
				NCaseUI.trace("Broker","arrivalEvent - dbUpdate:"+ex+" <"+insertStmt+">",2);
				result = false;
			}
		}
		con.closeEncapsulationChannel();
		return result;
	}
	
	/***************************************************************
	 * run
	 * This controls the overall life of forwarding agent threads, 
	 * And also checks for delayed/status jobs that need to be scheduled
	 * every thirty seconds.  Basically, this moves PENDING jobs in the
	 * ForwardTable to SCHEDULED (or SKIPPED).
	 */
	public void run() {
		String SQL;

		// Get a connection
		RisListModel con = QueryFactory.getRisConnection();
		if (con == null) {
			NCaseUI.trace("Broker","Exit - no RIS Connection",
									2);
			return;
		}
		
		NCaseUI.trace("Broker","Starting...",99);
		
		// now establish all the agents that can be started, since we 
		// started late
		try {
			// At start, agents are created for every destination with work left in SCHEDULED or
			// STUCK state.
			SQL = "SELECT DISTINCT(Destination) FROM ForwardTable WHERE JobStatus='SCHEDULED' OR JobStatus='STUCK'";
			Vector v = con.doEncapsulatedQuery(SQL);
			if (v.size() > 0) {
				String []dests=new String[v.size()];
				for (int i=0; i < dests.length; i++) {
					dests[i] = ((String [])v.elementAt(i))[0];
				}
				// Ensure there is a job slot for each destination
				ensureAgentsRunning(dests);
			}
		} catch (Exception ex) {
			NCaseUI.trace("Broker","run(Start Agents):"+ex,2);
		}
		
		// Go until shutdown...
		while (!shutdown) {

			// Selects tagged statuses too ("PENDING[CT]"). DELAYED rows due today or earlier are
			// returned and their time is checked in checkScheduled.
			SQL = "SELECT * FROM ForwardTable WHERE JobStatus LIKE 'PENDING%' AND (EventCount>0"+
				  " OR (JobClass='DELAYED' AND SendDate<="+DateUtil.today()+"))";
			
			try {
				// Get some jobs
				Vector v = con.doEncapsulatedQuery(SQL);
	
				// Process them 
				// The SQL result table indicates the destinations from each job
				processRecentEvents(con,v);
			
				// The 30 second pause follows successful passes only. After an error the loop
				// waits two minutes, and on a missing table or database it stops for good.
				sleep(30000);
			} catch (Exception ex) {
				NCaseUI.trace("Broker","run:"+ex,2);
				if (ex.toString().indexOf("does not exist") >= 0 ||
					ex.toString().indexOf("ailed to start database") >= 0 ||
				    ex.toString().indexOf("doesn't exist") >= 0) {
					// The agents are not stopped when this loop ends.
					break;
				}
				try {
					sleep(120000);  // two minutes
				} catch (Exception e) {}
			}

		}
		NCaseUI.trace("Broker","Closed",99);
	}
	
	
	// Either branch of case means there may be agents to ensure
	private void processRecentEvents(RisListModel con,Vector allEvents) throws QueryException {
		String []destStrings = checkScheduled(con,allEvents);
		if (destStrings != null) ensureAgentsRunning(destStrings);
	}
	
	// Assure the JOB STATUS of each PENDING-DELAYED or PENDING-SCHEDULED is correct
	// Subtract the processed EventCount and remember the event destinations
	private String []checkScheduled(RisListModel con,Vector allEvents) throws QueryException {
		Vector destStrings = new Vector();
		String SQL;
		int n;
		int today = Integer.parseInt(DateUtil.today());	
		double now = (new Double(DateUtil.currentTime())).doubleValue();
		int date;
		int i;

		// First the DELAYED ones
		for (i=0; i < allEvents.size(); i++) {
			String []res = (String [])allEvents.elementAt(i);
			// Status match      
			if ("DELAYED".equals(res[JOB_CLASS])) {
				date = Integer.parseInt(res[SEND_DATE]);
				// SendTime is compared numerically with the current time, so both must use the
				// same time format.
				if (date < today || (date == today && 
				     ((new Double(res[SEND_TIME])).doubleValue() <= now))) {

					SQL = "UPDATE ForwardTable SET SchedDate="+today+","+
						  "SchedTime="+now+",JobStatus='SCHEDULED'"+
						  " WHERE JobUID='"+res[JOB_UID]+"'";
					n = con.doEncapsulatedUpdate(SQL);
					if (n != 1) {
						NCaseUI.trace("Broker","checkScheduled Unexpected DELAY Update result: "+n,3);
					} 
					// Remember this destination
					if (!destStrings.contains(res[DESTINATION])) {
						destStrings.addElement(res[DESTINATION]);
					}
				}
			}
		}
		// Now the STATUS ones
		for (i=0; i < allEvents.size(); i++) {
			String []res = (String [])allEvents.elementAt(i);
			// Status match      
			if ("STATUS=CM".equals(res[JOB_CLASS]) && 
				 "COMPLETED".equals(res[ORDER_STATUS])) {
				
				int bPos;
				String targetStatus="SCHEDULED";
				// Only STATUS jobs built from a [0x0008][0x0061] condition carry a bracketed
				// modality tag; bPos > 0 holds because the tag always follows "PENDING".
				if ((bPos=res[JOB_STATUS].indexOf("[")) > 0) {
					if (!studyMatchesModality(con,res[STUDY_UID],res[ACCNUM],res[JOB_STATUS].substring(bPos+1,res[JOB_STATUS].length()-1))) {
						targetStatus="SKIPPED";
					}
				}

				SQL = "UPDATE ForwardTable SET SchedDate="+today+","+
					  "SchedTime="+now+",JobStatus='"+targetStatus+"'"+
					  " WHERE JobUID='"+res[JOB_UID]+"'";
				n = con.doEncapsulatedUpdate(SQL);
				if (n != 1) {
					NCaseUI.trace("Broker","checkScheduled Unexpected STATUS Update result: "+n,3);
				} 
				// Remember this destination
				if (!destStrings.contains(res[DESTINATION])) {
					destStrings.addElement(res[DESTINATION]);
				}
			}
		}
		// Finally, reduce the event counts, so they are not double processed
		for (i=0; i < allEvents.size(); i++) {
			String []res = (String [])allEvents.elementAt(i);
			if (!"0".equals(res[EVENT_COUNT])) {
				// Subtracting the count that was read, rather than zeroing it, keeps events that
				// were added to the row after the query for the next pass.
				SQL = "UPDATE ForwardTable SET EventCount=(EventCount-"+
						res[EVENT_COUNT]+") WHERE JobUID='"+res[JOB_UID]+"'";
				n = con.doEncapsulatedUpdate(SQL);
				if (n != 1) {
					NCaseUI.trace("Broker","checkScheduled Unexpected EventCount Update result: "+n,3);
				} 
			}
		}
		
		if (destStrings.size() < 1) return null;
		String []strings = new String[destStrings.size()];
		for (i=0; i < strings.length; i++) {
			strings[i] = (String) destStrings.elementAt(i);
		}
		return strings;
	}
	
	/**
	*  Match Modality Restriction on STATUS Exam Order Jobs
	*/
	private boolean studyMatchesModality(RisListModel con,
											String stuInsUID, String accNum,String modalityRequirement) {
		try {
			String esc = con.getApostropheEscapeChar();
			Vector mods = con.doEncapsulatedQuery("SELECT DISTINCT(modalities) from StudyLevel WHERE StuInsUID='"+sqlEscape(stuInsUID,esc)+"'"+
																				" OR AccNum='"+sqlEscape(accNum,esc)+"'");
			if (mods.size() < 1) {
				NCaseUI.trace("Broker","studyMatchesModality failed["+stuInsUID+"]: Query Result="+mods.size(),
							2);
				return false;
			}
			// Create one string of available modalities
			String availMods = "";
			for (int i=0; i < mods.size(); i++) {
				// Only primary modalities are compared; duplicates across rows are added once.
				String moduleade = Modality.filterPrimaryModalities(((String [])mods.elementAt(i))[0]);
				if (availMods.indexOf(moduleade) < 0) {
					availMods += moduleade;
				}
			}
			// No modalities recorded yet returns false, which the caller turns into SKIPPED rather
			// than leaving the job pending.
			if (availMods.trim().length() < 1) return false;  // not processed yet
			
			boolean neg=false;
			String modRq;
			int begin=0;
			int pos;
			int stars;
			// requirement is the text between the brackets of a tagged JobStatus. For example,
			// "PENDING[CT!MR]" gives "CT!MR": "CT" must appear among the study modalities, then
			// the '!' negates what follows, so "MR" must not appear. A leading '!' as in "[!MR]"
			// only negates. Segments are split on '!' and '|'.
			while (begin < modalityRequirement.length()) {
				
				// Get next modality requirement
				pos = modalityRequirement.indexOf("!",begin);
				stars = modalityRequirement.indexOf("|",begin);
				if (pos >= 0 && (stars < 0 || pos < stars)) {
					if (begin == pos) {
						neg = true;
						begin = pos+1;
						continue;
					}
					modRq = modalityRequirement.substring(begin,pos);
					begin = pos+1;
				} else if (stars > begin) {
					modRq = modalityRequirement.substring(begin,stars);
					begin = stars+1;
				} else {
					modRq = modalityRequirement.substring(begin);
					begin = modalityRequirement.length();
				}
				
				// Peel of wildcard to find the non-matching substring
				modRq = modRq.replace('*',' ').trim();
				
				// Now match
				if (neg) {
					if (availMods.indexOf(modRq) >= 0) return false;
				} else {
					if (availMods.indexOf(modRq) < 0) return false;
				}
				
				// A '!' before the next '|', or with none after it, negates the following requirements
				if (pos >= 0 && (stars < 0 || pos < stars)) neg = true;
			}
			return true;  // made it here without failing to match
		} catch (Exception ex) {
			NCaseUI.trace("Broker","studyMatchesModality failed["+stuInsUID+"]:"+ex,2);
		}
		return false;
	}
	
	// Assure an underway job for each of the destinations
	private void ensureAgentsRunning(String []dests) {
		if (dests == null) return;
		
		String procKey;
		
		for (int i=0; i < dests.length; i++) {
			procKey = null;
			if (dests[i].startsWith("sdicom:") || dests[i].startsWith("dicom:")) { // SDICOM INCLUDED
				try {
					DicomURL tmpURL = new DicomURL(dests[i]);
					procKey = tmpURL.getServer()+":"+tmpURL.getPort();
				} catch (Exception ex) {
					NCaseUI.trace("Broker","ensureAgentsRunning: bad dicom url:"+dests[i],
												2);
				}
			} else if (dests[i].startsWith("shl7:") || dests[i].startsWith("hl7:")) {
				try {
					HL7URL burl = new HL7URL(dests[i]);
					procKey = burl.getServer()+":"+burl.getPort();
				} catch (Exception ex) {
					NCaseUI.trace("Broker","ensureAgentsRunning: bad HL7 url:"+dests[i],2);
				}
			} else {
				NCaseUI.trace("Broker","ensureAgentsRunning:Unexpected forward request:"+dests[i],
							3);
			}
			// One agent per server:port. An agent that has exited, e.g. after a STUCK job, is
			// replaced with a new thread under the same key.
			if (procKey != null) {
				// If a job is not running for this dest, go ahead and start one up
				if (!agents.containsKey(procKey)) {
					System.out.println("Broker start agent running for "+procKey);
					Agent a = new Agent(this,procKey);
					agents.put(procKey,a);
					a.start();
				} else if (!((Agent) agents.get(procKey)).isAlive()) {  // If started and died, restart
					System.out.println("Broker Restart agent running for "+procKey);
					Agent a = new Agent(this,procKey);
					agents.put(procKey,a);
					a.start();
				}
			}
		}		
	}

	// Check whether this order has an event we should take an action upon
	private boolean checkForStudyCompleted(RisListModel con,Hl7Message msg) {
		boolean result = false;
		// only deals with ORM message
		if (!"ORM".equals(msg.getMessageType())) return false;
		
		// no status means something else...
		String orderControl = msg.getString("ORC",5);
		
		// ORC-5 of CM or COMPLETED counts as order completion; any other value leaves the table
		// untouched.
		if (!"CM".equals(orderControl) && !"COMPLETED".equals(orderControl)) return false;
		
		String acc = msg.getString("ORC",3);
		System.out.println("Broker detected study completed event for "+acc);
		try {
			// Update the event count of all the matching study-completed orders
			int i = con.doEncapsulatedUpdate("UPDATE ForwardTable Set OrderStatus='COMPLETED',"+
										 "EventCount=EventCount+1 WHERE AccNum='"+
										 sqlEscape(acc,con.getApostropheEscapeChar())+"'");
			if (i > 0) result = true;
		} catch (Exception ex) {
			NCaseUI.trace("Broker","checkForStudyCompleted:"+ex,2);
		}
		return result;
	}
	
	// Check each forwarding condition for the HL7 Message; 
	private ForwardingDirective []getHl7ForwardingDirectives(RisListModel con,
															Hl7Message msg,String source,String dest,String pathname) {
		int numFwds = NCaseUI.getVectorSize("hl7cache.forwardfrom");
		if (debug) System.out.println("Broker - check fwds="+numFwds+" for "+msg);
		String si;
		String saat;
		String sz;
		String cond;
		String dcond;
		String ffrom;
		String dest2match;
		String source2match;
		String jobClass;
		boolean ok;
		String jobStatus;
		String sdate;
		String stime;
		String idate;  // insert date
		String itime;  // insert time
		String accnum;
		String sched_date,sched_time;
		
		int i;
		
		Vector rules = new Vector();
		for (i=0; i < numFwds; i++) {
			cond = "hl7cache.forwardfrom["+i+"]";
			ffrom = NCaseUI.getString(cond);
			cond = "hl7cache.forwardif["+i+"]";
			si = NCaseUI.getString(cond);
			cond = "hl7cache.dontforwardif["+i+"]";
			dcond = NCaseUI.getString(cond);
			cond = "hl7cache.forwardat["+i+"]";
			saat = NCaseUI.getString(cond,"-");
			cond = "hl7cache.forwardz["+i+"]";
			sz = NCaseUI.getString(cond,"1:1");

			// Make the destination component of the forward from condition
			int pos = ffrom.indexOf("/");
			if (pos < 0) {
				NCaseUI.trace("Broker","getHl7ForwardingDirectives bad ae spec: "+ffrom,3);
				continue;
			}
			source2match = ffrom.substring(0,pos);
			dest2match = ffrom.substring(pos+1);

			// Assume true, and drop out if failed
			ok=true;
			
			// Assume delayed job; no exam order known
			jobClass = "DELAYED";
			jobStatus = "PENDING";
			sdate = "0";
			stime = "0";
			sched_date = "0";
			sched_time = "0";
			idate = DateUtil.today();
			itime = DateUtil.currentTime();
			accnum = msg.getComponent("ORC",3,0,0);  // exam order component
			if (accnum.length() == 0) {  // some senders don't include ORC but do include OBR
				accnum = msg.getComponent("OBR",3,0,0);  // exam order component
			}
			
			if ("-".equals(saat)) {
				jobStatus = "SCHEDULED";
				sdate = idate;
				stime = itime;
				sched_date = sdate;
				sched_time = stime;
			} else if (saat.startsWith("+")) {
				sdate = idate;
				sched_date = sdate;
				StringTokenizer st;
				long delayTimeInMillis = 0;
				try {
					st = new StringTokenizer(saat.substring(1),":,.");
					// The product is computed in int before widening to long, so hours above 596
					// overflow. "+2:30" gives 2*3600000 + 30*60000 = 9,000,000 ms. Missing or
					// unparseable parts count as zero.
					delayTimeInMillis = Integer.parseInt(st.nextToken()) * 60 * 60 * 1000;
					try {
						delayTimeInMillis += Integer.parseInt(st.nextToken()) * 60 * 1000;
					} catch (Exception ex) {
						// no minutes specified
					}
				} catch (Exception ex) {
					// no hours specified
				}
				stime = NCaseUI.getNormalizedTime(new java.util.Date(System.currentTimeMillis() + delayTimeInMillis));
				sched_time = stime;
			} else {
				// A fixed time of day; anything from the first '-' on is dropped before
				// normalizing.
				int pos2 = saat.indexOf("-");
				if (pos2 >= 0) {
					saat = saat.substring(0,pos2);
				}
				stime = NCaseUI.getNormalizedTime(saat);
				sched_time = stime;
			}

			
			if (debug) System.out.println("Broker check["+dest2match+"=>"+dest+", "+source2match+"=>"+source);
			// HL7 rules accept "*" or "*+*" as a wildcard for either side, and names compare
			// case-insensitively.
			if (("*".equals(dest2match) || "*+*".equals(dest2match) || dest.equalsIgnoreCase(dest2match)) &&
				("*".equals(source2match) || "*+*".equals(source2match) || source.equalsIgnoreCase(source2match))) {
				
				if (si != null && si.length() > 1) {
					try {
						StringTokenizer st = new StringTokenizer(si,",");
						// Pairs of field,pattern are read until nextToken throws at the end of the
						// list. The swallowed exception ends the loop. All pairs must match, an
						// empty or absent field fails the rule, and an unpaired trailing field is
						// ignored.
						while (true) {
							String fn=st.nextToken();
							String srch=st.nextToken();
							String hl7fv = msg.getString(fn);
							if (hl7fv == null || hl7fv.trim().length() < 1) {
								ok = false;
								break;
							}
							if (!BasicListModel.grep(hl7fv.trim().toLowerCase(),srch.toLowerCase())) {
								ok = false;
								break;
							}
						}
					} catch (Exception ex) {
					}
				}
				
				if (ok) {
					if (dcond != null && dcond.length() > 1) {
						try {
							StringTokenizer st = new StringTokenizer(dcond,",");
							// Any matching pair excludes the rule. Fields that are absent or empty
							// are skipped rather than failing.
							while (true) {
								String nst=st.nextToken();
								String srch=st.nextToken();
								String hl7fv = msg.getString(nst);
								if (hl7fv != null) {
									if (hl7fv.trim().length() < 1) continue;
									if (BasicListModel.grep(hl7fv.trim().toLowerCase(),srch.toLowerCase())) {
										ok = false;
										break;
									}
								} else continue;
							}
						} catch (Exception ex) {
						}
					}
					if (ok) {
						
						String hl7d = NCaseUI.getString("hl7cache.forwardto["+i+"]");
						if (hl7d.startsWith("shl7:") || hl7d.startsWith("hl7:")) {
							try {
								HL7URL test = new HL7URL(hl7d);
								// Drops a rule whose destination facility+application is the
								// message's own source, so a message is not forwarded back to its
								// sender.
								if (source.equalsIgnoreCase(test.getCalledFac()+"+"+test.getCalledApp())) {
									continue;
								}
							} catch (Exception ex) {
								NCaseUI.trace(
									"Broker",
									"getHL7ForwardingDirectives: bad destination<"+hl7d+">:["+
										dest2match+
										"/"+
										dest+
										", "+
										source2match+
										"/"+
										source+
										"]:"+
										ex,
									2);
								continue;
							}
						}
		
						if (!NCaseUI.getBoolean("hl7cache.forwardon["+i+"]",true)) {
							jobStatus = "DISABLED";
						}
						rules.addElement(
							new ForwardingDirective(
								DicomDict.uniqueInstanceID(msg),  // no sop uid in Message world, make up an id equivalent
								jobClass,
								jobStatus,
								0, // EventCount
								"", // study uid
								"", // series ID
								msg.getMessageId(),  // msg id
								idate,
								itime,
								0, // sequence number
								source,
								hl7d,
								sdate,
								stime,
								accnum,
								"", // order status
								sched_date,
								sched_time,
								sz,
								pathname));
						// Make sure we are handling jobs already queued up
						// or jobs delayed for later
						if ("SCHEDULED".equals(jobStatus)) {
							String []destHolder=new String[1];
							destHolder[0] = hl7d;
							ensureAgentsRunning(destHolder); 
						}
					}
				}
			}
		}
		if (rules.size() > 0) {
			ForwardingDirective []fwds=new ForwardingDirective[rules.size()];
			for (i=0; i < fwds.length; i++) {
				fwds[i] = (ForwardingDirective) rules.elementAt(i);
			}
			return fwds;
		} else {
			return null;
		}
	}
	
	
	// Check each forwarding condition for the MessageItem
	private ForwardingDirective []getDicomForwardingDirectives(RisListModel con,
																						MessageItem msg,String source,String dest,String pathname) {
		return getDicomForwardingDirectives(con,(KvpStore)msg,source,dest,pathname);
	}
	
	// Check each forwarding condition for the DICOM File; this may affect whether
	// or not the item is added to forwardtable
	private ForwardingDirective []getDicomForwardingDirectives(RisListModel con,
																						DicomFile dh,String source,String dest,String pathname) {
		return getDicomForwardingDirectives(con,(KvpStore)dh,source,dest,pathname);
	}
	
	// Worker Routine
	// Check each forwarding condition for the Dicom File; this may affect whether
	// or not the item is added to forwardtable
	private ForwardingDirective []getDicomForwardingDirectives(RisListModel con,
																						KvpStore dh,String source,String dest,String pathname) {
		int numFwds = NCaseUI.getVectorSize("dicomcache.forwardfrom");
		String si;
		String saat;
		String sz;
		String cond;
		String dcond;
		String ffrom,dest2match,source2match;
		String jobClass;
		boolean ok;
		String jobStatus;
		String sdate;
		String stime;
		String idate;  // insert date
		String itime;  // insert time
		String studyUID;
		int seqNumber;
		String accnum;          // RIS WorkListIndex Key
		int i;
		String sched_date, sched_time;
		
		Vector rules = new Vector();
		for (i=0; i < numFwds; i++) {
			cond = "dicomcache.forwardfrom["+i+"]";
			ffrom = NCaseUI.getString(cond);
			cond = "dicomcache.forwardif["+i+"]";
			si = NCaseUI.getString(cond);
			cond = "dicomcache.dontforwardif["+i+"]";
			dcond = NCaseUI.getString(cond);
			cond = "dicomcache.forwardat["+i+"]";
			saat = NCaseUI.getString(cond,"-");
			cond = "dicomcache.forwardz["+i+"]";
			sz = NCaseUI.getString(cond,"1:1");

			// Make the destination component of the forward from condition
			int pos = ffrom.indexOf("/");
			if (pos < 0) {
				NCaseUI.trace("Broker","getDicomForwardingDirectives bad ae spec: "+ffrom,3);
				continue;
			}
			source2match = ffrom.substring(0,pos);
			dest2match = ffrom.substring(pos+1);

			// Assume true, and drop out if failed
			ok=true;
			
			// Assume delayed job
			jobClass = "DELAYED";
			jobStatus = "PENDING";
			sdate = "0";
			stime = "0";
			sched_date = "0";
			sched_time = "0";
			
			idate = DateUtil.today();
			itime = DateUtil.currentTime();
			studyUID = dh.getString("[0x0020][0x000d]","").trim();
			accnum = dh.getString("[0x0008][0x0050]","").trim();
			String orderStatus="";

			// Sequence number stays 0
			seqNumber = 0;
			if ("-".equals(saat)) {
				jobStatus = "SCHEDULED";
				sdate = idate;
				stime = itime;
				sched_date = sdate;
				sched_time = stime;
			} else if ("status=cm".equalsIgnoreCase(saat)) {  // Note: Special case
				jobClass = "STATUS=CM";
				// Both CM and COMPLETED are taken as order completion
				try {
					String statQuery = "SELECT Status FROM OrderTable WHERE AccNum='"+
									   sqlEscape(accnum,con.getApostropheEscapeChar())+"'";
					Vector v = con.doEncapsulatedQuery(statQuery);
					if (v.size() == 1) {
						String []row = (String [])v.elementAt(0);
						orderStatus = row[0];
						if ("CM".equalsIgnoreCase(orderStatus) || "COMPLETED".equalsIgnoreCase(orderStatus)) {
							jobStatus = "SCHEDULED";
							sdate = idate;
							stime = itime;
							sched_date = sdate;
							sched_time = stime;
						}
					} else if (v.size() > 1) {
						NCaseUI.trace("Broker","getDicomForwardingDirectives: Unexpected results for study accnum="+
															accnum+" :"+v.size(),
															2);
						for (int j=0; j < v.size(); j++) {
							orderStatus = ((String [])v.elementAt(j))[0];
							if ("CM".equalsIgnoreCase(orderStatus) || "COMPLETED".equalsIgnoreCase(orderStatus)) {
								jobStatus = "SCHEDULED";
								sdate = idate;
								stime = itime;
								sched_date = sdate;
								sched_time = stime;
								break;
							}
						}
					} // else result count is zero
				} catch (Exception ex) {
					NCaseUI.trace("Broker","getDicomForwardingDirectives: No status for study="+
															studyUID+" :"+ex,2);
				}
			} else if (saat.startsWith("+")) {
				sdate = idate;
				sched_date = sdate;
				StringTokenizer st;
				long delayTimeInMillis = 0;
				try {
					st = new StringTokenizer(saat.substring(1),":,.");
					delayTimeInMillis = Integer.parseInt(st.nextToken()) * 60 * 60 * 1000;
					try {
						delayTimeInMillis += Integer.parseInt(st.nextToken()) * 60 * 1000;
					} catch (Exception ex) {
						// no minutes specified
					}
				} catch (Exception ex) {
					// no hours specified
				}
				stime = NCaseUI.getNormalizedTime(new java.util.Date(System.currentTimeMillis() + delayTimeInMillis));
				sched_time = stime;
			} else {
				int pos2 = saat.indexOf("-");
				if (pos2 >= 0) {
					saat = saat.substring(0,pos2);
				}
				stime = NCaseUI.getNormalizedTime(saat);
				sched_time = stime;
			}
			// DICOM rules also match when the caller passes "*" as source or destination; "*+*" is
			// not a wildcard here.
			if (("*".equals(dest2match) || "*".equals(dest) || dest.equalsIgnoreCase(dest2match)) &&
				("*".equals(source2match) || "*".equals(source) || source.equalsIgnoreCase(source2match))) {				
				
				if (si != null && si.length() > 1) {
					try {
						StringTokenizer st = new StringTokenizer(si,",");
						while (true) {
							String fn=st.nextToken();
							String srch=st.nextToken();
							// A study-modality condition only applies to STATUS=CM jobs. It
							// becomes a "[CT]" tag on JobStatus, checked later by
							// studyMatchesModality, instead of a test on this object. If the order
							// is already complete it is ignored, and for other job classes it has
							// no effect at all.
							if ("[0x0008][0x0061]".equals(fn)) {
								if (jobClass.startsWith("STATUS=")) {
									if ("SCHEDULED".equals(jobStatus)) {
										System.out.println("Broker found already completed study required modality match="+
																srch);
										continue;
									} else {
										jobStatus+="["+srch+"]";    // Tag it with the "required" modality
									}
								}
							} else {
								String hl7fv = dh.getString(fn);
								if (hl7fv == null) {
									ok = false;
									break;
								}
								if (!BasicListModel.grep(hl7fv.trim().toLowerCase(),srch.toLowerCase())) {
									ok = false;
									break;
								}
							}
						}
					} catch (Exception ex) {
					}
				}
				
				if (ok) {
					if (dcond != null && dcond.length() > 1) {
						try {
							StringTokenizer st = new StringTokenizer(dcond,",");
							while (true) {
								String fn=st.nextToken();
								String srch=st.nextToken();
								if ("[0x0008][0x0061]".equals(fn)) {
									if (jobClass.startsWith("STATUS=")) {
										if ("SCHEDULED".equals(jobStatus)) {
											System.out.println("Broker found already completed study UNrequired modality match="+
																	srch);
											continue;
										} else {
											// Appends "!srch" inside an existing tag, e.g.
											// "PENDING[CT]" becomes "PENDING[CT!MR]". With no tag
											// it starts one as "[!MR]".
											if (jobStatus.endsWith("]")) {
												jobStatus=jobStatus.substring(0,jobStatus.length()-1)+
													"!"+srch+"]";    // Tag it with the "not" modality
											} else {
												jobStatus+="[!"+srch+"]";    // Tag it with the "not" modality
											}
										}
									}
									// After tagging, the excluded modality is still tested against
									// this object's own [0x0008][0x0060] value.
									fn = "[0x0008][0x0060]";
								}
								String hl7fv = dh.getString(fn);
								if (hl7fv == null) continue; // tag not present, nothing to exclude on
								if (BasicListModel.grep(hl7fv.trim().toLowerCase(),srch.toLowerCase())) {
									ok = false;
									break;
								}
							}
						} catch (Exception ex) {
						}
					}
					if (ok) {
						String hl7d = NCaseUI.getString("dicomcache.forwardto["+i+"]");
						// Only "dicom:" destinations are parsed here; others go into the table
						// unchecked and are handled when an agent reads them.
						if (hl7d.startsWith("dicom:")) {
							try {
								new DicomURL(hl7d);
							} catch (Exception ex) {
								NCaseUI.trace(
									"Broker",
									"getDicomForwardingDirectives: bad destination<"+hl7d+">:["+dest2match+"/"+dest+", "+source2match+"/"+source+"]:"+ex,
									2);
								continue;
							}
						}
		
						// A switched-off rule is still inserted, as DISABLED. Neither the Broker
						// nor the agents select that status.
						if (!NCaseUI.getBoolean("dicomcache.forwardon["+i+"]",true)) {
							jobStatus = "DISABLED";
						}
						rules.addElement(
							new ForwardingDirective(
								DicomDict.uniqueInstanceID(dh),
								jobClass,
								jobStatus,
								0, // EventCount
								studyUID, // study uid
								dh.getString("[0x0020][0x000e]","").trim(), // series ID
								dh.getString("[0x0008][0x0018]","").trim(), // sop uid
								idate,
								itime,
								seqNumber,
								source,
								hl7d,
								sdate,
								stime,
								dh.getString("[0x0008][0x0050]","").trim(), // exam order key value 
								orderStatus,
								sched_date,
								sched_time,
								sz,
								pathname));
						// Make sure we are handling jobs already queued up
						// or jobs delayed for later
						if ("SCHEDULED".equals(jobStatus)) {
							String []destHolder=new String[1];
							destHolder[0] = hl7d;
							ensureAgentsRunning(destHolder); 
						}
					
					}
				}
			}
		}
		if (rules.size() > 0) {
			ForwardingDirective []fwds=new ForwardingDirective[rules.size()];
			for (i=0; i < fwds.length; i++) {
				fwds[i] = (ForwardingDirective) rules.elementAt(i);
			}
			return fwds;
		} else {
			return null;
		}
	}

	/******************************************************************
	 * sendMessage
	 * This provides an API for adding outgoing message to the outgoing
	 * message q.  The message is written to the queue folder and then
	 * passed to arrivalEvent for forwarding.
	 *
	 * This returns the path of the queued message, or null on failure.
	 */
	public String sendMessage(Object item,String dest) {
		if (!(item instanceof Hl7Message)) {
			NCaseUI.trace("Broker","sendMessage: Unsupported message type="+
								item,
								2);
			return null;
		}
		
		Hl7Message msg = (Hl7Message) item;
		
		String path = null;
		
		String mqroot = NCaseUI.getOutputMessageQ();

		// See whether outputmessageQ exists
		File mqrootf = new File(mqroot);
		if (!mqrootf.isDirectory()) {
			boolean result=false;
			try {
				result = mqrootf.mkdirs();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			if (!result) {
				NCaseUI.trace("Broker","sendMessage: Could not make Output Message root="+
								mqroot,
								2);
				return null;
			}
		}
		
		String mqfolder = getCurrentQFolder(
								msg.getReceivingApplication(),
								msg.getReceivingFacility());

		// See whether outputmessage subfolder exists
		File mqf = new File(mqfolder);
		if (!mqf.isDirectory()) {
			boolean result=false;
			try {
				result = mqf.mkdirs();
			} catch (Exception ex3) {
				ex3.printStackTrace();
			}
			if (!result) {
				NCaseUI.trace("Broker","sendMessage: Could not make Output Message folder="+
								mqfolder,
								2);
				return null;
			}
		}
		
		// Serialize contents to same filesystem location
		path = mqfolder+NCaseUI.getFileSeparator()+msg.getMessageId()+".dat";
		try {
			// The file is written before notifying the broker. When arrivalEvent fails, null is
			// returned but the written file is left in place.
			msg.flush(path);
		} catch (Exception ex) {
			NCaseUI.trace("Broker","sendMessage: Could not write message:"+ex,
							2);
			return null;
		}
		
		// Now notify broker
		if (!arrivalEvent(
				msg,
				msg.getSendingFacility()+"+"+msg.getSendingApplication(),
				msg.getReceivingFacility()+"+"+msg.getReceivingApplication(),
				path)) {
			NCaseUI.trace("Broker","sendMessage: arrivalEvent Not processed",
								2);
			return null;
		}

		return path;
	}

	/*
	 * Bucket queue folders by app+fac - hence a large caf might have several
	 * queue folder for different "HL7 feed apps".
	 * Also, to keep down the number of files in a single folder, separate
	 * messages by current date and hour.
	 */
	private String getCurrentQFolder(String app, String fac) {
		long now = System.currentTimeMillis();
		String today = NCaseUI.getNormalizedDate(new Date(now));
		double subHour = NCaseUI.todToSecondsSinceMidnight(NCaseUI.getNormalizedTime(new Date(now)));
		// Seconds since midnight divided into whole hours: 13:45:10 is 49510 s, giving hour "13".
		String hour =  ""+(int)(subHour / 3600) ;

		// '/' becomes '_' so the application or facility name cannot add directory levels.
		String clean1 = app.replace('/','_');
		String clean2 = fac.replace('/','_');

		// Layout is root/first four characters of the date/rest of the date/hour/app/fac.
		return NCaseUI.getOutputMessageQ()+
				NCaseUI.getFileSeparator()+
				today.substring(0,4)+
				NCaseUI.getFileSeparator()+
				today.substring(4)+
				NCaseUI.getFileSeparator()+
				hour+
				NCaseUI.getFileSeparator()+
				clean1+
				NCaseUI.getFileSeparator()+
				clean2;
	}
	
	/**
	 * Indicate whether this message has been received before; check forwardtable
	 * for existence, assuming if it has been received before, its just
	 * being resent to verify receipt.
	 */
	private boolean messageIsNew(String msgid) {
		// Get a connection
		RisListModel con = QueryFactory.getRisConnection();
		
		try {
			String SQL = "SELECT * FROM ForwardTable WHERE SopUID='"+
						 sqlEscape(msgid,con.getApostropheEscapeChar())+"'";
			Vector v = con.doEncapsulatedQuery(SQL,false);
			// A failed query falls through and the message is treated as new.
			if (v.size() > 0) return false; // already been seen
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	// Escape apostrophes in a quoted SQL value
	private static String sqlEscape(String value,String escapeChar) {
		// Prefixes every apostrophe with escapeChar; with "'" as escapeChar, O'Neil becomes
		// O''Neil. A null value stays null and is concatenated into the SQL as "null".
		if (value == null || escapeChar == null) return value;
		return value.replace("'",escapeChar+"'");
	}




	/*
	 * =========================================================
	 * CLASS Agent
	 * This class takes all the object going to the specific
	 * destination and sends them, completing if successful;
	 * if unsuccessful, marks as FAILED or STUCK
	 * =========================================================
	 */
	private static class Agent extends Thread {
		private boolean closed;
		private DicomArchiveService tmpDAS;
		private String ipOrName;
		private String ipOrNameAndPort;
		private final Broker broker;
		
		public Agent(Broker broker,String ipOrNameAndPort) {
			super("Broker agent");
			this.broker = broker;
			closed=false;
			this.ipOrNameAndPort = ipOrNameAndPort;
			int pos = ipOrNameAndPort.indexOf(":");
			// ipOrName is the text before the first ':'. It is used only for the coarse LIKE
			// filter in run().
			if (pos > 0) ipOrName = ipOrNameAndPort.substring(0,pos);
			else ipOrName = ipOrNameAndPort;
			tmpDAS = new DicomArchiveService(null);
		}
		
		public void run() {
			// Get a connection
			RisListModel con = QueryFactory.getRisConnection();

			String SQL;
			
			// Order is SeqNum, SendDate, SendTime. Since every insert uses sequence number 0, the
			// send date and time decide the order.
			SQL = "SELECT * FROM ForwardTable WHERE (JobStatus='SCHEDULED'"+
			 	  " OR JobStatus='STUCK')"+
				  " AND Destination LIKE '%"+ipOrName+"%'"+
				  " ORDER BY SeqNum,SendDate,SendTime";
			
			// Go until closed (or until our connection fails)
			while (!closed) {
				try {
					// Get some jobs
					Vector v = con.doEncapsulatedQuery(SQL,true);
				
					if (v.size() < 1) {  // wait if no work
						sleep(5000);
						continue;
					}

					// Process them 
					// The SQL result table indicates the destinations from each job
					for (int i=0; i < v.size(); i++) {
						String []res=(String [])v.elementAt(i);
						String dest=null; // will be of form <host>:<port>; above is ip or host required
						if (res[DESTINATION].startsWith("sdicom:") || res[DESTINATION].startsWith("dicom:")) {
							try {
								DicomURL dicomDest = new DicomURL(res[DESTINATION]);
								dest=dicomDest.getServer()+":"+dicomDest.getPort();
							} catch (Exception ex) {
								NCaseUI.trace("Broker.agent","bad dest="+res[DESTINATION],
												2);
								// A row whose destination cannot be parsed is deleted so it is not
								// selected on every poll.
								con.doEncapsulatedUpdate("DELETE FROM ForwardTable WHERE JobUID='"+res[JOB_UID]+"'");
								continue;
								
							}
						} else if (res[DESTINATION].startsWith("shl7:") || res[DESTINATION].startsWith("hl7:")) {
							try {
								HL7URL hl7 = new HL7URL(res[DESTINATION]);
								dest=hl7.getServer()+":"+hl7.getPort();
							} catch (Exception ex) {
								NCaseUI.trace("Broker.agent","bad dest="+res[DESTINATION],
												2);
								con.doEncapsulatedUpdate("DELETE FROM ForwardTable WHERE JobUID='"+res[JOB_UID]+"'");
								continue;
							}
						} else {
							NCaseUI.trace("Broker.agent","bad dest protocol="+res[DESTINATION],
												2);
							con.doEncapsulatedUpdate("DELETE FROM ForwardTable WHERE JobUID='"+res[JOB_UID]+"'");
							continue;
						}
						
						// The query matches the host name with LIKE, so it can return jobs for
						// other ports or for hosts whose names contain this one; only an exact
						// host:port match is sent by this agent.
						if (!ipOrNameAndPort.equals(dest)) continue;  // not for this agent

						String jobStatus="COMPLETED";
						
						Object lockObject=null;
						
						try {
							doJob(res);
						} catch (Exception ex) {
							NCaseUI.trace("Broker.Agent","doJob["+res[JOB_UID]+"] failed:"+ex,
											2);
							String exString = ex.toString();
							if (exString.indexOf("NACK:") >= 0) {
								jobStatus = "FAILED(NACK)";
								lockObject = null;
							} else if (exString.indexOf("Connection refused") >= 0) {
								// The job's status is left unchanged so it is picked up again. The
								// break leaves only the job loop, and the table is re-queried
								// after the wait. An interrupt here ends the agent through the
								// outer catch.
								sleep(NO_CONNECTION_WAIT);
								break;  // wait, then query the jobs again
							} else if (exString.indexOf("No Route") >= 0) {
								jobStatus = "FAILED(NO ROUTE)";
							} else if (res[PATH].indexOf(".dat") > 0) {
								jobStatus = "STUCK";
							} else {
								jobStatus = "FAILED";
							}
						}
						
						int n = con.doEncapsulatedUpdate(
									"UPDATE ForwardTable SET JobStatus='"+jobStatus+"',"+
									"DoneDate="+DateUtil.today()+","+
									"DoneTime="+DateUtil.currentTime()+
									" WHERE JobUID='"+res[JOB_UID]+"'",true);
						if (n != 1) {
							NCaseUI.trace("Broker.Agent","Incorrect Update Result:"+n+" for Job UID="+res[JOB_UID],
											2);
						}

						// A STUCK HL7 job ends this agent so later messages to the same host:port
						// are not sent ahead of it. The job stays SCHEDULED-equivalent (STUCK is
						// selected again) and is retried when ensureAgentsRunning sees the agent
						// dead and starts a new one.
						if (jobStatus.equals("STUCK")) {
							NCaseUI.trace("Broker.Agent","doJob["+res[JOB_UID]+"] Cannot be skipped - Agent Exit",
											2);
							try {
								con.dispose();
							} catch (Exception ex3) {}
							return;
						}
					}
				} catch (Exception ex) {
					NCaseUI.trace("Broker.Agent","run:"+ex,2);
					break;
				}
					
			}
			
			// Clean up connection
			try {
				con.dispose();
			} catch (Exception ex2) {}
		}
		
		private void doJob(String []res) throws Exception {
			if (res[PATH].indexOf(".dcm") > 0) {
				
				// Make sure tags are read-in for query/retrieve use
				if (broker.debug) System.out.println("Send dicom "+res[PATH]);
				// The lock is held only while the file is read, not during the send.
				Object lockObject = SimpleLockManager.getLock(0,
																			res[STUDY_UID],
																			res[SERIES_UID],
																			res[SOP_UID]);
				DicomFile dh;
				try {
					dh = new DicomFile(res[PATH]);
				} finally {
					SimpleLockManager.releaseLock(lockObject);
				}
				lockObject=null;

				// Just do something - the default is 1:1
				if (!"1:1".equals(res[SCHED_Z])) {
					// Any other Z value is logged only; the object is still sent as 1:1.
					NCaseUI.trace("Broker.Agent","doJob needs Z option:"+res[SCHED_Z],3);
				}

				try {
					// AT LEAST CHECK ONCE PER SOP...
					if (NCaseUI.getBoolean("broker.postfixdb",true)) {
						if (tmpDAS.doDBPostFix(dh)) {
							dh.dontKeepIOD();
							NCaseUI.trace("Broker.Agent","doJob did DB PostFix on "+
								dh.getString("[0x0008][0x0018]"),3);
						}
					}
					
					DicomStudyRootList dsrl = new DicomStudyRootList(res[DESTINATION]);
					dsrl.store(dh,res[SOURCE]);
				} catch (IOException dex) {
					dh.dispose();
					throw dex;
				}
				dh.dispose();
			} else if (res[PATH].indexOf(".dat") > 0) {
				if (broker.debug) System.out.println("Send HL7 "+res[PATH]);
				
				// They just do this serially
				Hl7Message msg = new Hl7Message(new File(res[PATH]));
				
				HL7ListModel con=null;

				try {
					con = new HL7ListModel(res[DESTINATION]);
					// Swap this message to match the purpose of this transaction
					HL7URL burl = new HL7URL(res[DESTINATION]);
					msg.setSendingApplication(burl.getCallingApp());
					msg.setSendingFacility(burl.getCallingFac());
					msg.setReceivingApplication(burl.getCalledApp());
					msg.setReceivingFacility(burl.getCalledFac());

					// The sending and receiving header fields are rewritten from the destination
					// URL before serializing, so the stored file keeps its original header.
					Hl7Message resp = con.sendMessage(new String(msg.serialize(true), msg.getCharset()));

					// At this point, we should be getting an ACK or NACK
					// All non-ACK responses are treated as failures
					if (!"ACK".equals(resp.getMessageType())) {
						saveHl7Reply(msg,resp);  // setup for forensic evaluation
						// This message text has no "NACK:", so a non-ACK reply to a .dat job ends
						// as STUCK.
						throw new Hl7Exception("Expected ACK"+
											   " but got "+resp.getMessageType());
					} else { // Check for negative response
						String ack = resp.getComponent("MSA",1,0,0);
						// An ACK is accepted only with MSA-1 AA or CA. The "NACK:" prefix is what
						// run() maps to FAILED(NACK).
						if (!"AA".equals(ack) && !"CA".equals(ack)) {
							String replyPath = saveHl7Reply(msg,resp);  // setup for forensic evaluation
							NCaseUI.trace("Broker","nack saved<"+res[JOB_UID]+"> @"+replyPath,
											99);
							throw new Hl7Exception("NACK:"+resp.getComponent("MSA",3,0,0));
						} else {
							// A per-destination "broker.savereplies[fac+app]" setting overrides
							// the global one for accepted replies. Failures are always saved.
							if (NCaseUI.getBoolean("broker.savereplies["+burl.getCalledFac()+"+"+burl.getCalledApp()+"]",
														NCaseUI.getBoolean("broker.savereplies"))) {
								saveHl7Reply(msg,resp);  // setup for forensic evaluation
							}
						}
						
					}

				} catch (Exception ex) {
					if (con != null) {
						try {
							con.dispose();
						} catch (Exception ex2) {}
					}
					msg.dispose();
					throw ex;
				}
				if (con != null) {
					try {
						con.dispose();
					} catch (Exception ex3) {}
				}
				msg.dispose();
			} else {  // bad path
				NCaseUI.trace("Broker.Agent","doJob unknown type:"+res[PATH],2);
			}
		}
		
		public void stopSending() {
			closed=true;
		}
		
		private String saveHl7Reply(Hl7Message msg,Hl7Message resp) {
			String fullPath = null;

			// Serialize reply next to the sent message
			try {
				String path = msg.getInstancePath();
				if (path == null) {
					NCaseUI.trace("Broker","saveHl7Reply no path for "+msg,3);
					return null;
				}
				File f = new File(path);
				fullPath = new File(f.getParentFile(),f.getName()+"."+
								resp.getSendingFacility()+"."+
								resp.getSendingApplication()+".reply").
								getPath();
				resp.flush(fullPath);
			} catch (Exception ex2) {
				NCaseUI.trace("Broker","saveHl7Reply failed: "+ex2,2);
			}
			return fullPath;
		}
		
	}
	
	
	/***************************************************************************
	 * ==================================================================
	 * IMPLEMENTATION class Forwarding Directive - describes one entry in the 
	 * forwarding table
	 * ==================================================================
	 **************************************************************************/
	private class ForwardingDirective {
		private String jobUID,ruleClass,ruleStatus,accnum,orderStatus;
		private String stuUID,serUID,sopUID;
		private String insertDate;  // used to keep Sequence
		private String insertTime;  // used to keep Sequence
		private String from,to,sendDate,sendTime,schedDate,schedTime,schedZ;
		private int eventCount;
		private int sequenceNum;
		private String path;

		
		public ForwardingDirective(
            String jobUID,
			String ruleClass,
            String ruleStatus,
			int eventCount,
			String stuUID,
			String serUID,
			String sopUID,
			String insertDate,
			String insertTime,
			int sequenceNum,
			String source,
			String destination,
			String sendDate,
			String sendTime,
			String accnum,
			String orderStatus,
			String schedDate,
            String schedTime,
			String schedZ,
			String path) {
			
			this.jobUID=jobUID;
			this.ruleClass=ruleClass;
			this.ruleStatus=ruleStatus;
			this.eventCount=eventCount;
			this.stuUID=stuUID;
			this.serUID=serUID;
			this.sopUID=sopUID;
			this.insertDate=insertDate;
			this.insertTime=insertTime;
			this.sequenceNum=sequenceNum;
			this.from=source;
			this.to=destination;
			this.sendDate=sendDate;
			this.sendTime=sendTime;
			this.accnum=accnum;
			this.orderStatus=orderStatus;
			this.schedDate=schedDate;  // added for delays
			this.schedTime=schedTime;  // added for delays
			this.schedZ=schedZ;
			this.path=path;
		}
		
		// Escape apostrophes in a quoted SQL value
		private String quote(String value,String escapeChar) {
			if (value == null || escapeChar == null) return value;
			return value.replace("'",escapeChar+"'");
		}
		
		public String getSQLInsert(String escapeChar) {
			// Numeric fields (dates, times, counts) are written unquoted, so they must already be
			// numeric strings. Backslashes in the path are escaped before apostrophes.
			// DoneDate/DoneTime start as the insert moment and are overwritten when an agent
			// finishes the job.
			return "INSERT INTO ForwardTable VALUES('"+quote(jobUID,escapeChar)+"','"+
						 quote(ruleClass,escapeChar)+"','"+
						 quote(ruleStatus,escapeChar)+"',"+
						 eventCount+",'"+
						 quote(stuUID,escapeChar)+"','"+
						 quote(serUID,escapeChar)+"','"+
						 quote(sopUID,escapeChar)+"',"+
						 insertDate+","+
						 insertTime+","+
						 sequenceNum+",'"+
						 quote(from,escapeChar)+"','"+
						 quote(to,escapeChar)+"',"+
						 sendDate+","+
						 sendTime+","+
						 "'"+quote(accnum,escapeChar)+"','"+ 
						 quote(orderStatus,escapeChar)+"',"+ 
						 schedDate+","+
						 schedTime+",'"+
						 quote(schedZ,escapeChar)+"','"+
						 quote(StringUtil.escapeBackslashes(path),escapeChar)+"'"+
						 ","+DateUtil.today()+
						 ","+DateUtil.currentTime()+
						 ")";
		}
	}
	
}
