package ncase.dicom;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPListener;
import ncase.ftp.FTPTransferType;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.JPegDataFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * The result data collection service collects outstanding studies.  These
 * are the results for modalities which could not inform the caching 
 * service immediately on completion.
 *
 * This is their safety net!
 *
 * The result data collection service (RDCS) repeatedly scans its results
 * grooves to see if any outstanding studies exist.  It listens for storage
 * activity - as each new instance is stored it begins the following 
 * cycle....
 *
 * When a new instance is stored the results data collection service will:-
 * 
 *  1) Create a results data collection job descriptor on disk.
 *  2) Try to collect the result.
 *  3) Write the result out in DICOM format (as the modality would have)
 *  4) Once the preset collection time (default 4 hrs) has passed the
 *     collection job descriptor is removed.
 */
public class DicomRDCS extends Thread implements DataFileListener, FTPListener {

	private boolean aborted = false;	// set to abort rdcs service
	private String rdcsRoot;		    // place for our jobs
	private String serviceURL;
    private int idleMilliSecs = 60000;  // check for work every min
    private long collectionTime = 4 * 60 * 60 * 1000; // wait 4 hrs to collect

    private Hdr collected;          // hdr records which instances we transfered

	/**
	 * Construct the collection service and load the collected status as appropriate
 	 */
	public DicomRDCS(String serviceURL) {
        super("DicomRDCS");
        this.serviceURL = serviceURL;

        // serviceURL could be an HSS url indicating that we go through
        // the nt data file service to collect data from HSS.
        // If this is an HSS reference then initialise the name space plumbing
        if (serviceURL.startsWith("cris://")) {
            try {
                Logger logger = Logger.getLogger("hss.ntdfs");
                logger.setLevel(Level.INFO);
                ConsoleAppender appender = new ConsoleAppender(
                    new SimpleLayout());
                appender.setName("PJ NTDFS CONSOLE LOGGER");
                appender.activateOptions();
                logger.addAppender(appender);
            } catch (Exception noLog4j) {
                NCaseUI.trace("DicomRDCS", "Missing the log4j logger log4j.jar",2);
            }
            try {
                // Load the jdbc driver for hss studies.
                Class.forName("hss.ntdfs.Driver");
            } catch (Exception noDriver) {
	            NCaseUI.trace("DicomRDCS", "Missing the ntdfs jdbc driver ntdfs.jar",2);
            }

        }
 
		rdcsRoot = NCaseUI.getUserRoot()+"rdcs";

		// get the time to delay for a collection
		String sCollTime = NCaseUI.getString("RDCS.collectionTime");
		if (sCollTime != null) {
			// The setting is in hours and may be fractional: "0.5" gives 1,800,000 ms. A value
			// that fails to parse keeps the previous value.
			try { collectionTime = (long) (
				   (new Double(sCollTime)).doubleValue() *60*60*1000);
			} catch (Exception e) {
				NCaseUI.trace("DicomRDCS","Bad value for collection time:"+sCollTime,
							    2);
			}
		}

		// get the idle time to pause for a collection
		String sIdleTime = NCaseUI.getString("RDCS.idleTime");
		if (sIdleTime != null) {
			// The setting is in minutes: "2" gives 120,000 ms, cast to int for Thread.sleep.
			try { idleMilliSecs = (int) (
				   (new Double(sIdleTime)).doubleValue() *60*1000);
			} catch (Exception e) {
				NCaseUI.trace("DicomRDCS","Bad value for idle time:"+sIdleTime,
							    2);
			}
		}

        String hfn = rdcsRoot+NCaseUI.getFileSeparator()+"collected.hd";
		// Read collected information back in if it exists and set our hdr path
		if (new File(hfn).exists()) {
			try {
				collected = new Hdr(hfn);
			} catch (Exception e) {
				NCaseUI.trace("DicomRDCS","Bad status file["+hfn+"]:"+e,
							    2);
				// An unreadable status file is discarded and replaced by an empty record with the
				// same path. The next flush then rewrites it, at the cost of forgetting what was
				// already collected.
				try { new File(hfn).delete(); } catch (Exception unimportant) {}
				collected = new Hdr();
				collected.path = hfn;
			}
		} else {
			// create a new status
			collected = new Hdr();
			collected.path = hfn;
		}

		// Registration comes last, after the status record exists, because dataUpdate and
		// collection both depend on rdcsRoot and collected.
		NCaseUI.addStorageListener(this);
	}


    /**
     * Set the root of the collection directories.
	 */
	public void setRoot(String root) { rdcsRoot = root; }

    /**
     * Set the idle time between collection attempts.
	 */
	public void setIdleTime(int milliSecs) { idleMilliSecs = milliSecs; }

    /**
     * Set the collection time wait.
	 */
	public void setCollectionTime(long collectionMilliSecs) { 
			collectionTime = collectionMilliSecs; 
	}

	/**
	 * Run procedure for results data collection service.
	 */
	public void run() {
		// Forever try to collect unpattented jobs and sleep if we have nothing.
		while (!aborted) {
			int preoccupied = 0;
			String [] jobs = listAllJobs();
			// Jobs are rescanned from disk each pass, so jobs created by dataUpdate during a pass
			// are picked up on the next one.
			PJRuntime.RDCSCollectionQ(jobs.length);
			for (int i=0; i<jobs.length; i++) {
				DicomFile [] docs  = null;
				try {
                    if (serviceURL.startsWith("cris://")) {
						docs = doHSSReferralCollection(jobs[i], false);
                    } else if (serviceURL.startsWith("simcris://")) {
						docs = doHSSReferralCollection(jobs[i], true);
					} else {
						NCaseUI.trace("DicomRDCS","run unknown collection service:"+
									   serviceURL,2);
					}
				} catch (Exception e) {
					NCaseUI.trace("DicomRDCS","run job failed at:"+jobs[i]+
								   " <"+e+">",2);
				} 
				if (docs != null && docs.length > 0) {
					// Any job that produced documents makes the loop rescan at once instead of
					// sleeping.
					preoccupied = 1;
					try {
						// write out each object in the collection
						Hdr job = new Hdr(jobs[i]);
						String firstFilePath = job.getString("FirstFilePath");
						File ffp = new File(firstFilePath);
						DicomCacheService cache = new DicomCacheService();
						for (int j=0; j<docs.length; j++) {

							MessageItem storageRqCard = docs[j].toDicomMessage();
							// Documents are written beside the stored study: the grandparent of
							// the job's file path, plus a directory derived from each document's
							// [0x0020][0x000e].
							String dir = ffp.getParentFile().getParent()
			  				   +NCaseUI.getFileSeparator()
							   +NCaseUI.uidToDirectory(
										 docs[j].getString("[0x0020][0x000e]"));

							System.out.println("DicomRDS store rqcard @ "+dir);
                            cache.dicomStore(storageRqCard,job.getString("CallingAE"),
										   job.getString("CalledAE"),
                                           false,dir,false,null,false);
							PJRuntime.RDCSStored();
						}
					} catch (Exception e) {
						NCaseUI.trace("DicomRDCS","run could not collect doc:"+e,2);
					}
				}
				// A job is kept until it is older than collectionTime, whether or not anything was
				// collected, so late results still get picked up.
				if (!isPending(jobs[i])) deleteJob(jobs[i]);
			}
			// If nothing to do then chill out for a bit
			if (preoccupied == 0) {
				try {
					Thread.sleep(idleMilliSecs);
				} catch (Exception e) {}
			}
			
		}
	}

	/**
	 * Stop service gracefully by flagging the abort and interrupting the thread.
	 */
    public void abort() { 
		aborted = true; 
		// Interrupting wakes the idle sleep; the swallowed exception lets the loop recheck
		// aborted.
		try { interrupt(); } catch (Exception e) {}
	}

 
    /**
     * This is the central datafile handler that receives notification that
     * a new datafile has been written.
     */
	public void dataUpdate(DataFileEvent event) {
		MessageItem mi = (MessageItem) event.data;

		// Make the rdcs job directory
		String dir = rdcsRoot+NCaseUI.getFileSeparator()
			   +event.toAE+NCaseUI.getFileSeparator()+event.fromAE
			   +NCaseUI.getFileSeparator()
		   	   +NCaseUI.uidToDirectory(mi.getUID("[0x0020][0x000d]"));

        try {
			new File(dir).mkdirs();

			// create the job header
			Hdr job = new Hdr();
            // Each stored instance rewrites this header, so FirstFilePath holds the most recently
            // stored instance. If flush updates the file time, the collection window also restarts
            // from that store.
            job.path = dir+NCaseUI.getFileSeparator()+"rdcs.hd";
			job.put("[0x0020][0x000d]",mi.getUID("[0x0020][0x000d]"));  // StudyUID
			job.put("[0x0020][0x0010]",mi.getString("[0x0020][0x0010]","").trim());  // StudyId
			job.put("[0x0008][0x1030]",mi.getString("[0x0008][0x1030]","").trim());  // StudyDescription
			job.put("[0x0008][0x0020]",mi.getString("[0x0008][0x0020]","").trim());  // Date of the study
			job.put("[0x0008][0x0030]",mi.getString("[0x0008][0x0030]","").trim());  // Time of the study
			job.put("[0x0008][0x0060]",mi.getString("[0x0008][0x0060]","OT").trim());// Modality of the object
			job.put("[0x0008][0x0050]",mi.getString("[0x0008][0x0050]","").trim());  // Accession number
			job.put("[0x0010][0x0010]",mi.getString("[0x0010][0x0010]","").trim());  // Patient name
			job.put("[0x0010][0x0020]",mi.getString("[0x0010][0x0020]","").trim());  // Patient ID
			job.put("[0x0010][0x0030]",mi.getString("[0x0010][0x0030]","").trim());  // Patient birth date
			job.put("[0x0010][0x0040]",mi.getString("[0x0010][0x0040]","").trim());  // Patient sex
			job.put("[0x0010][0x1000]",mi.getString("[0x0010][0x1000]","").trim());  // Other patient IDs
            job.put("[0x0008][0x0080]",mi.getString("[0x0008][0x0080]","").trim());  // Institution name
            job.put("[0x0008][0x0016]",mi.getString("[0x0008][0x0016]","1.2.840.10008.5.1.4.1.1.20").trim());  // SOP Class UID


			job.put("FirstFilePath",event.path);
            job.put("CalledAE",event.toAE);
            job.put("CallingAE",event.fromAE);
			job.flush();
			
		} catch (Exception e) {
			NCaseUI.trace("DicomRDCS","dataUpdate could not create job dir:"+dir+">"+
							e,2);
		}
	}

	/**
	 * List all the jobs in the root recursively and return an array.
	 */
	private String[] listAllJobs() { return listAllJobs(rdcsRoot); }

	private String[] listAllJobs(String root) {
		Vector all = new Vector();
        try {
			File rf = new File(root);
			// A missing root simply means no jobs yet.
			if (!rf.isDirectory()) {
				return new String[0];
			} else {
				// Get a list of all its children and make a recursion.
				File [] tops = rf.listFiles();
				for (int i=0; i<tops.length; i++) {
					if (tops[i].isDirectory()) {
						String [] rel = listAllJobs(tops[i].getPath());
						for (int j=0; j<rel.length; j++) {
							all.addElement(rel[j]);
						}
					} else {
						// Only files named rdcs.hd count as jobs; any other file in the tree is
						// ignored.
						if (tops[i].getName().equals("rdcs.hd")) {
							all.addElement(tops[i].getPath());
						}
					}
				}
			}
			
		} catch (Exception e) {
			NCaseUI.trace("DicomRDCS","dataUpdate could not create list jobs in:"+
							root+">"+e,2);
		}
		
		String [] ret = new String[all.size()];
		for (int i=0; i<ret.length; i++) ret[i] = (String) all.elementAt(i);
		return ret;
	}

	/**
	 * Delete the job file and do a prune up the empties.
	 */
	private void deleteJob(String jobPath) {
        try {
			File jobFile = new File(jobPath);
			File jobRoot = jobFile.getParentFile();
			jobFile.delete();
			// This removes only the job's own directory, and only if it is empty after the header
			// is deleted; the AE directories above it are left in place.
			jobRoot.delete();
	
		} catch (Exception e) {
			NCaseUI.trace("DicomRDCS","dataUpdate could not delete job in:"+
							jobPath+">"+e,2);
		}
	}

	/**
	 *  Is this job younger than the collection delay time?
	 */
	private boolean isPending(String jobPath) { 
		// check to see if collection is allowed
		if (collectionTime <= 0) return false;

		try {
			long lastModifiedTime = new File(jobPath).lastModified();
			// Age is measured from the job file's modification time, not from its creation.
			if ((System.currentTimeMillis() - lastModifiedTime) 
					<= collectionTime) return true;
		} catch (Exception e) {}
		return false; 
	}


    /**
     * Use the HSS collection service to collect referral documents.
     */
    private DicomFile [] doHSSReferralCollection(String referralKeyPath, boolean simulated) {
		DicomFile [] docs = null;
        Connection con = null;
        Statement  stmt = null;

		int lbz = serviceURL.indexOf("[");
		if (lbz <= 0) {
			NCaseUI.trace("DicomRDCS","doHSSReferralCollection bad url["+serviceURL+"]",
								  2);
			return docs;
		}
        String dbUrl = serviceURL.substring(0,lbz);
		int co = dbUrl.indexOf(":");
        // Deconstruct the url and substitue jdbc string bits
        if (simulated) {
            dbUrl = "jdbc:mysql"+dbUrl.substring(co);
        } else {
            dbUrl = "jdbc:ntdfs:"+dbUrl.substring(co+3);
        }

		String uid_pwd = serviceURL.substring(lbz+1);
		if (!uid_pwd.endsWith("]")) {
			NCaseUI.trace("DicomRDCS","doHSSReferralCollection bad url<"+serviceURL+">",
								  2);
			return docs;
		}
		uid_pwd = uid_pwd.substring(0,uid_pwd.length()-1);
		// Both "," and ":" split the bracket body, so exactly four tokens are needed in the order
		// db user, db password, ftp user, ftp password.
		StringTokenizer stk = new StringTokenizer(uid_pwd,",:");
		if (stk.countTokens() != 4) {
			NCaseUI.trace("DicomRDCS","doHSSReferralCollection bad url ids<"+serviceURL+">",
								  2);
			return docs;
		}
		String dbUID = stk.nextToken();
		String dbPWD = stk.nextToken();
		String ftpUID = stk.nextToken();
		String ftpPWD = stk.nextToken();

		String host = serviceURL.substring(serviceURL.indexOf("://")+3);
		co = host.indexOf("/");
		if (co < 0) co = host.indexOf("[");
		host = host.substring(0,co);
		co = host.indexOf(":");  // pull off a port bit.
		if (co > 0) host = host.substring(0,co);


        // RDCS job fill items
		String dob         = "";
		String gender      = "";
		String mrn         = "";
		String nhi         = "";
		String study_uid   = "";
		String study_id    = "";
		String study_des   = "";
		String study_date  = "";
		String study_time  = "";
        String modility    = "";
		String inst_name   = "";
        String sop_class   = "";
		String [] fileKeys = null;

		String patient_name=null, accession=null;
		String examKey;

		try {
			Hdr hdr = new Hdr(referralKeyPath);
			accession    = hdr.getString("[0x0008][0x0050]","");
			patient_name = hdr.getString("[0x0010][0x0010]","");
			dob          = hdr.getString("[0x0010][0x0030]","");
			mrn          = hdr.getString("[0x0010][0x0020]","");
			gender       = hdr.getString("[0x0010][0x0040]","");
			nhi          = hdr.getString("[0x0010][0x1000]","");
			study_uid    = hdr.getString("[0x0020][0x000d]","");
			study_id     = hdr.getString("[0x0020][0x0010]","");
			study_des    = hdr.getString("[0x0008][0x1030]","");
			study_date   = hdr.getString("[0x0008][0x0020]","");
			study_time   = hdr.getString("[0x0008][0x0030]","");
			modility     = hdr.getString("[0x0008][0x0060]","OT");
			inst_name    = hdr.getString("[0x0008][0x0080]","");
			sop_class    = hdr.getString("[0x0008][0x0016]","1.2.840.10008.5.1.4.1.1.20");
			// An accession with the "X-" prefix yields the exam key without it. Any other
			// non-blank accession is used as the key unchanged, and a blank one ends collection
			// with null.
			if (!accession.startsWith("X-")) {
				NCaseUI.trace("DicomRDCS","doHSSReferralCollection no WL Accession["+accession+
							   "] for "+patient_name+","+mrn+","+study_uid,
				                3);
				// maybe we can reconstruct accession for check!!
				if (accession.trim().length() < 1) return docs;
				// use the accession as the hss exam key
				examKey = accession;
			} else {
				examKey = accession.substring(2);   // throw away the X- prefix
			}
		} catch (Exception nj) {
			NCaseUI.trace("DicomRDCS","doHSSReferralCollection noJob file:"+nj,2);
			return docs;
		}

        try {
            con = DriverManager.getConnection(dbUrl,dbUID,dbPWD);
			// Here we have to jump through a hoop to get the event keys
			String erql = "SELECT event_key FROM exams WHERE exam_key=?;";
            // look up the file ids
            PreparedStatement erqlStmt = con.prepareStatement(erql);
            stmt = erqlStmt;
            erqlStmt.setString(1, examKey);
            String referral_id = null;
			if (erqlStmt.execute()) {
				ResultSet rs_reql = erqlStmt.getResultSet();
				if (rs_reql.next()) {
					int ni = rs_reql.getInt(1);
					referral_id = ""+ni;
				}
				try { rs_reql.close(); } catch (Exception ne) {}
			}
			try { stmt.close(); } catch (Exception ne) {}

			// empty result for no ev.
			if (referral_id == null) {
				NCaseUI.trace("DicomRDCS","doHSSReferralCollection no RQ Card for["+
							  accession+"], "+patient_name+","+mrn+","+study_uid,
							  3);
				con.close();
				return docs;
			}

			// construct the av data query for the image files
			String rql = null;
			if (simulated) {
			    rql = "SELECT THEKEY FROM avdata WHERE FOREIGN_TABLE=\"EVENTS\" and "+
			   	 	  "FOREIGN_KEY="+referral_id+" and DELETED <> 'Y';"; 
			} else {
			    rql = "SELECT * FROM avdata WHERE FOREIGN_KEY="+
			   	 	   referral_id+ " and DELETED <> 'Y';"; 
			}

			stmt = con.createStatement();
			int klen = 0;
			if (stmt.execute(rql)) {
				ResultSet rs_rql = stmt.getResultSet();
				while (rs_rql.next()) {
                    // The simulated database names its key column THEKEY; the other uses KEY.
                    String avKey = ""+rs_rql.getInt(simulated ? "THEKEY" : "KEY");
                    // collect only if we never collected
                    if (collected.containsKey(avKey)) {
                        NCaseUI.trace("DicomRDCS","doHSSReferralCollection already collected "+avKey,
                                      99);
                        continue;
                    }
                    if (fileKeys == null) fileKeys = new String[1];
                    else {
                        String [] nk = new String[fileKeys.length+1];
                        System.arraycopy(fileKeys,0,nk,0,fileKeys.length);
						fileKeys = nk;
                    }
                    fileKeys[klen++] = avKey;
				}
				try { rs_rql.close(); } catch (Exception ne) {}

				if (fileKeys != null) {
					// Do the ftp collection
					docs = doFTPCollection(host,ftpUID,ftpPWD,fileKeys);

					// Create the RQ Card for each and return
					if (docs != null) {
						// One identifier is shared by every document in this batch. It goes into
						// each document's [0x0020][0x000e], so run stores the whole batch in a
						// single directory.
						String uniqueBit = DicomDict.uniqueInstanceID(this);
						String dcsFlowID = "Referral Documents";
						for (int i=0; i<docs.length; i++) {
					  	 	docs[i].put("[0x0008][0x0050]",accession);
					  	 	docs[i].put("[0x0010][0x0010]",patient_name);
					  	 	docs[i].put("[0x0010][0x0030]",dob);
					  	 	docs[i].put("[0x0010][0x0020]",mrn);
					  	 	docs[i].put("[0x0010][0x0040]",gender);
					  	 	docs[i].put("[0x0010][0x1000]",nhi);
					  	 	docs[i].put("[0x0020][0x000d]",study_uid);
					  	 	docs[i].put("[0x0020][0x0010]",study_id);
					  	 	docs[i].put("[0x0008][0x1030]",study_des);
					  	 	docs[i].put("[0x0008][0x0020]",study_date);
					  	 	// Each document's [0x0008][0x0021] and [0x0008][0x0031] are filled
					  	 	// from the study date and time.
					  	 	docs[i].put("[0x0008][0x0021]",study_date);
					  	 	docs[i].put("[0x0008][0x0030]",study_time);
					  	 	docs[i].put("[0x0008][0x0031]",study_time);
					  	 	docs[i].put("[0x0020][0x000e]",uniqueBit);
					  	 	docs[i].put("[0x0008][0x103e]",dcsFlowID);
					  	 	docs[i].put("[0x0008][0x0060]",modility);
					  	 	docs[i].put("[0x0008][0x0080]",inst_name);
					  	 	docs[i].put("[0x0008][0x0016]",sop_class);
						}
					}

				} else {
					NCaseUI.trace("DicomRDCS","doHSSReferralCollection no Scanned Record["+
							  accession+"], "+patient_name+","+mrn+","+study_uid,
							  3);
				}
			}

			try { stmt.close(); } catch (Exception ne) {
				 NCaseUI.trace("DicomRDCS","doHSSReferralCollection no FileKey["+
							  accession+"]<"+ne+">, "+patient_name+","+mrn+","+study_uid,
							  3);
			}
        }
        catch (Exception e) {
			// suppress data not found exception
			if (e.toString().indexOf("did not return any data")<0) { 
	    	    NCaseUI.trace("DicomRDCS","doHSSReferralCollection failed:"+e,
						       2);
			}
        }

		try { con.close(); } catch (Exception ne) {}
		return docs;
    }


	/**
	 *  Do the FTP collection over all the file keys.
	 */
	private DicomFile [] doFTPCollection(String host, String uid, String pwd,
									     String [] fileKeys) {

        String remoteFilePath = null;

		// Do an ftp collection of all the results.
        String dcsFlowRoot = NCaseUI.getString("RDCS.ftpRoot","/x/images");
        FTPClient ftp = null;
        byte []   bs  = null;
		DicomFile [] docs = null;
        try {
            ftp = new FTPClient(host);
            ftp.setTimeout(60000);
            ftp.login(uid,pwd);
            ftp.setType(FTPTransferType.BINARY);
        } catch (Exception e) {
			NCaseUI.trace("DicomRDCS","doFTPCollection open failed:"+e,
						   2);
			return null;
        }

		// run over filekeys and collect them all and note the fact w/timestamp
		int klen = 0;
		for (int i=0; i<fileKeys.length; i++) {
			// Keys are left-padded to eight digits and split into three two-digit directories. Key
			// "1234" becomes "00001234", giving root/00/00/12/1234. For keys longer than eight
			// digits only the last eight choose the directories.
			String paddedFileKey = "00000000"+fileKeys[i];
       	 	paddedFileKey = paddedFileKey.substring(paddedFileKey.length()-8);
       	 	remoteFilePath = dcsFlowRoot+
           	        "/"+paddedFileKey.substring(0,2)+
               	    "/"+paddedFileKey.substring(2,4)+
                   	"/"+paddedFileKey.substring(4,6)+
                   	"/"+fileKeys[i];

			try {
	       	 	bs = ftp.get(remoteFilePath,this,false);
				PJRuntime.RDCSCollected();

    	        // convert to message item - somewhat of a hack
        	    JPegDataFile pd = new JPegDataFile(bs);
            	DicomFile df = new DicomFile(pd);
				// docs grows by one slot per successful fetch, so it never holds nulls; it stays
				// null if every fetch fails.
				if (docs == null) docs = new DicomFile[1];
				else {
					DicomFile [] nd = new DicomFile[docs.length+1];
					System.arraycopy(docs,0,nd,0,docs.length);
					docs = nd;
				}
				docs[klen++] = df;
				
				// note that we collected these and when (timestamp)
				collected.put(fileKeys[i],(""+System.currentTimeMillis()));
				clearOldCollectionRecords();
				// Write out collection hdr out here as results keep comming
				try { collected.flush(); } catch (Exception hne) {}
				PJRuntime.RDCSCollectedQ(collected.size());
			} catch (Exception e) {
				NCaseUI.trace("DicomRDCS","doFTPCollection failed:"+e,
							   2);
			}

		}
        try { ftp.quit(); } catch (Exception e) {}
		return docs;
	}

	/** FTP progress notification */
	public void ftpSoFar(int bytesXferred) { }

	/**
	 * Clear out old records from the collected record by deleting
	 * records that were collected more than two days ago.
	 */
	private void clearOldCollectionRecords() {
        try {
		    Enumeration keys = collected.keys();
		    Enumeration vals = collected.elements();
        
		    long now = System.currentTimeMillis();
		    String key, val;
		    // Remove records that are too old or lack a timestamp
		    while (true) {
			    key = (String) keys.nextElement();
			    val = (String) vals.nextElement();
				try {
			    	long then = (new Long(val)).longValue();
			    	// 2*24*60*60*1000 is 172,800,000 ms (two days), which still fits in int
			    	// arithmetic. A value that does not parse as a long is removed as a bad
			    	// record.
			    	if ((now - then) > (2*24*60*60*1000)) collected.remove(key);
				} catch (Exception ne) { collected.remove(key); }  // bad rec
            }
        } catch (Exception e) {}  // exception = ran past end of collection
	}
}
