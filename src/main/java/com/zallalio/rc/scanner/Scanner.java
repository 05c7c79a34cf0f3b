/*
 * Runs a background loop that queries a remote image server through a proxy DataSource, finds each
 * returned study's directory under RCDB.DF_STUD, sums its size on disk, runs a CDImageMakerEx on
 * it and hands the results to registered ScanListeners. Each pass of run() builds a fresh
 * waitingList of keys (study UIDs in mode 0, patient IDs in mode 1) and a resultList map keyed by
 * those values plus suffixes such as _FIELDS, _TYPE, _MULT, _LABEL and _BURNPATH. Both go through
 * dataScanning, dataVerification and dataCopying in that order, stopping at the first that returns
 * false, and listeners hear only about passes that finish with entries left. Between passes the
 * thread waits on its own monitor for sleepTime milliseconds, which allocateSize can shorten and
 * wakeup() can end early; the static running, sleeping and stage flags are shared by every
 * instance.
 */
package com.zallalio.rc.scanner;

import com.zallalio.log.MDSLogger;
import com.zallalio.msg.MessageServer;
import com.zallalio.rc.RCDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import ncase.query.ListModelProvider;
import ncase.query.QueryFactory;
import ncase.query.TransferListener;
import ncase.tree.QueryListModel;
import ncase.util.DataSource;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
 * This class is used to scan the remote entries on the
 * PACS server and enqueue them to the waitinglist.
 */
public class Scanner extends Thread implements ListModelProvider, TransferListener
{
	/**
	 * Static, so every Scanner instance shares them and each constructor resets them. The run loop
	 * and each phase check running before starting, and sleeping() sets the sleeping flag so
	 * wakeup() only signals while a wait is in progress.
	 */
	public static boolean sleeping = false, running = true;
	
	/**
	 * Values for stage, which run() and the three phases set as a pass moves on: INITIAL at loop
	 * start, then SCAN, VERIFY, COPY, and SLEEP while waiting.
	 */
	public static final int INITIAL = 0, SCAN = 1, VERIFY = 2, COPY = 3, SLEEP = 4;
	public static int stage = INITIAL;
	
	/** in milliseconds */
	private long sleepTime = RCDB.CIR_TIME;
	
	/**
	 * 0 queues study UIDs; 1 groups studies by patient ID. Any other value adds nothing in
	 * dataScanning, so dataVerification sees an empty list and the pass ends there.
	 */
	private int scanMode = 0;
	/**
	 * Built once in the constructor; getQuery creates every query from it, so all scans and copies
	 * use the same server settings.
	 */
	private DataSource dataSource = null;
	
	private static final String className = "Scanner";
	
	/**
	 * Query currently being copied. dataCopying sets it before each CDImageMakerEx run and clears
	 * it after, and cleanList and provideModel read it, so they depend on a copy being in
	 * progress.
	 */
	private QueryListModel qlm = null;
	/**
	 * Created by the first addScanListener call; while null, fireScannedEvent does nothing.
	 */
	private Vector listeners = null;
	
	/**
	 * Contructor
	 * @param scanMode int
	 * @param name String
	 * @param queryString String
	 * @param type String
	 */
	public Scanner(int scanMode, String name, String queryString, String type, String login, int timeout) {
		this.scanMode = scanMode;
		// Resetting these shared statics means creating a new Scanner also undoes a running =
		// false set for an earlier instance.
		sleeping = false;
		running = true;
		
		dataSource = getDataSource(name, queryString, type, timeout, login);
	}
	
	/**
	 * Builds the proxy data source used to query the
	 * remote PACS server
	 * @param name String
	 * @param queryString String
	 * @param type String
	 * @return DataSource
	 */
	private static DataSource getDataSource(String name, String queryString, String type, int timeout, String login) {
		DataSource dataSource = new DataSource();
		
		dataSource.name = name;
		dataSource.queryString = queryString;
		dataSource.type = type;
		dataSource.timeout = timeout;
		dataSource.login = login;
		dataSource.isProxy = true;
		
		return dataSource;
	}
	
	/**
	 * To get the referrer's name
	 * @return String
	 */
	private static String getReferrer(String StuInsUID) {
		Connection dbConn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		// Stays null when no row matches or any exception is thrown, so the last entry of a result
		// array may be null.
		String refPhy = null;
		
		try {
			dbConn = RCDB.establishDBConnection();
			// Reads the referring physician name for the study from the local database; only the
			// first matching row is used.
			pstmt = dbConn.prepareStatement("SELECT RefPhyNam FROM studylevel WHERE StuInsUID=?");
			pstmt.setString(1, StuInsUID);
			
			rs = pstmt.executeQuery();
			if (rs.next()) refPhy = rs.getString("RefPhyNam");
			rs = null;
			pstmt = null;
			
			RCDB.closeDBConnection(dbConn);
			dbConn = null;
		}catch(ClassNotFoundException cnfExp) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "getReferrer():" + cnfExp.toString());
		}catch(SQLException sqlExp) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "getReferrer():" + sqlExp.toString());
		}catch(Exception exp) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "getReferrer():" + exp.toString());
		}
		
		return refPhy;
	}
	
	 /**
	  * Sleep function
	  * @param time long
	  */
	private void sleeping(long time) {
		// Returns at once when the scanner is stopping, or when a wait is already marked in
		// progress, since the flag is static and shared.
		if (!running) return ;
		if (sleeping) return ;
		
		sleeping = true;
		synchronized(this) {
			try {
				// Waits on this instance's monitor so wakeup() can end it with notify(); an
				// interruption or other exception simply ends the wait early.
				this.wait(time);
			}catch(Exception exp){}
		}
		sleeping = false;
	}
	
	/**
	 * To create query via dataSource
	 * @return QueryListModel
	 * @throws QueryException
	 */
	private QueryListModel getQuery() throws QueryException {
		// Each call builds a new query model from the shared dataSource; the callers here dispose
		// it when finished.
		return QueryFactory.createQuery(dataSource);
	}
	
	/**
	 * Scan the PACS server to get studies' info
	 * @param waitingList ArrayList
	 * @param resultList HashMap
	 * @return boolean
	 */
	private boolean dataScanning(ArrayList waitingList, HashMap resultList) {
		// Returns false without scanning once running is cleared, which skips the rest of this
		// pass.
		if (!running) return false;
		
		stage = SCAN;
		
		// This local hides the qlm field, so scanning never touches the model used by dataCopying
		// and provideModel; the finally block disposes it.
		QueryListModel qlm = null;
		
		try {
			qlm = getQuery();
			if (qlm == null) return false;
			
			qlm.doQuery();
			int size = qlm.size();
			// An empty result, a null model or a missing field list returns false, which skips
			// verification and copying for this pass.
			if (size <= 0) return false;
			
			ListFields listfield = qlm.getFields();
			if (listfield == null) { return false; }
			
			if (scanMode == 0) { /* for scanner in study mode */
				MessageServer.pushMessage("002", "004", "SMD");
				for (int i=0;i<size;i++) {
					String elementAt = (String) qlm.getElementAt(i);
					String StuInsUID = listfield.getFieldValue(elementAt, "Study UID").trim();
					if (StuInsUID != null) {
						// UIDs already queued are skipped, so a study listed twice in the result
						// is added once.
						if (!waitingList.contains(StuInsUID)) {
							MessageServer.pushMessage("002", "005", 
									"uid#" + StuInsUID);
							String stuDirName = StuInsUID.replaceAll("\\.", "");
							int stuIdxLen = stuDirName.length() - 33;
							if (stuIdxLen < 0) stuIdxLen = 0;
							stuDirName = stuDirName.substring(stuIdxLen);
							// A study with no matching local directory is left out of the waiting
							// list.
							stuDirName = allocateStudy(RCDB.DF_STUD, stuDirName, 0);
							if (stuDirName != null) {
								// Sixteen values in a fixed order; later code relies on positions,
								// reading the directory path at length - 3 (index 13) and the
								// modalities at length - 2 (index 14).
								String[] resultField = {
										listfield.getFieldValue(elementAt, "Patient Name").trim(),
										listfield.getFieldValue(elementAt, "Patient ID").trim(),
										listfield.getFieldValue(elementAt, "Study ID").trim(),
										listfield.getFieldValue(elementAt, "Accession Number").trim(),
										listfield.getFieldValue(elementAt, "Sex").trim(),
										NCaseUI.getFormattedDate(listfield.getFieldValue(elementAt, "DOB").trim()),
										StuInsUID,
										listfield.getFieldValue(elementAt, "Source").trim(),
										listfield.getFieldValue(elementAt, "AEs").trim(),
										listfield.getFieldValue(elementAt, "Procedure").trim(), 
										listfield.getFieldValue(elementAt, "Study Description").trim(),
										listfield.getFieldValue(elementAt, "Study Status").trim(),
										NCaseUI.getFormattedDate(listfield.getFieldValue(elementAt, "Study Date").trim()),
										stuDirName,
										listfield.getFieldValue(elementAt, "Modalities").trim(),
										getReferrer(StuInsUID) };
								waitingList.add(StuInsUID);
								resultList.put(StuInsUID + "_FIELDS", resultField);
								resultField = null;
							}
							stuDirName = null;
						}
					}
					
					elementAt = null;
					StuInsUID = null;
				}
			}else if (scanMode == 1) { /* for scanner in patient mode */
				MessageServer.pushMessage("002", "004", "PMD");
				// Unlike study mode, rows are not filtered against the waiting list, so every
				// study with a local directory is appended to its patient's entry.
				for (int i=0;i<size;i++) {
					String elementAt = (String) qlm.getElementAt(i);
					String StuInsUID = listfield.getFieldValue(elementAt, "Study UID").trim();
					String patientID = listfield.getFieldValue(elementAt, "Patient ID").trim();
					if (StuInsUID != null) {
						String stuDirName = StuInsUID.replaceAll("\\.", "");
						int stuIdxLen = stuDirName.length() - 33;
						if (stuIdxLen < 0) stuIdxLen = 0;
						stuDirName = stuDirName.substring(stuIdxLen);
						stuDirName = allocateStudy(RCDB.DF_STUD, stuDirName, 0);
						if (stuDirName != null) {
							String[] resultField = {
									listfield.getFieldValue(elementAt, "Patient Name").trim(),
									patientID,
									listfield.getFieldValue(elementAt, "Study ID").trim(),
									listfield.getFieldValue(elementAt, "Accession Number").trim(),
									listfield.getFieldValue(elementAt, "Sex").trim(),
									NCaseUI.getFormattedDate(listfield.getFieldValue(elementAt, "DOB").trim()),
									StuInsUID,
									listfield.getFieldValue(elementAt, "Source").trim(),
									listfield.getFieldValue(elementAt, "AEs").trim(),
									listfield.getFieldValue(elementAt, "Procedure").trim(), 
									listfield.getFieldValue(elementAt, "Study Description").trim(),
									listfield.getFieldValue(elementAt, "Study Status").trim(),
									NCaseUI.getFormattedDate(listfield.getFieldValue(elementAt, "Study Date").trim()),
									stuDirName,
									listfield.getFieldValue(elementAt, "Modalities").trim(),
									getReferrer(StuInsUID) };
							
							// The waiting list holds each patient once, and resultList maps the
							// patient ID to its study UIDs joined by '|', so studies A then B give
							// A|B.
							if (waitingList.contains(patientID)) {
								String studiesEntry = (String) resultList.get(patientID);
								studiesEntry += "|" + StuInsUID;
								resultList.put(patientID, studiesEntry);
								studiesEntry = null;
							}else {
								MessageServer.pushMessage("002", "005", 
										"pid#" + patientID);
								resultList.put(patientID, StuInsUID);
								waitingList.add(patientID);
							}
							resultList.put(StuInsUID + "_FIELDS", resultField);
							
							resultField = null;
						}
						stuDirName = null;
					}
					
					elementAt = null;
					StuInsUID = null;
					patientID = null;
				}
			}
			
		}catch(QueryException qExp) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "dataScanning():" + qExp.toString());
			return false;
		}catch(Exception exp) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "dataScanning():" + exp.toString());
			return false;
		}finally {
			if (qlm != null) {
				try {
					qlm.dispose();
				}catch(Exception dExp) {
					MDSLogger.pushLog(MDSLogger.ERO, className, "dataScanning():" + dExp.toString());
				}
			}
		}
		
		qlm = null;
		
		return true;
	}
	
	/**
	 * Depth-limited search from start for an entry named stuDirName, returning its full path or
	 * null; any path containing -CACHE is skipped. Start and the next two levels are matched by
	 * name; at the third level the method only checks whether that directory holds an entry with
	 * the name, and descends no further. So DF_STUD/a/b/stuDirName is found but
	 * DF_STUD/a/b/c/stuDirName is not. Among several matches the first in File.list order wins,
	 * and that order is unspecified.
	 */
	private String allocateStudy(String start, String stuDirName, int index) {
		if (start.indexOf("-CACHE") < 0) {
			File pPath = new File(start);
			if (pPath.getName().equals(stuDirName)) {
				pPath = null;
				return start;
			}
			
			// index counts the depth of this call; at 3 the search stops recursing and only tests
			// for the target inside start.
			if ((++index) == 3) {
				if ((new File(start, stuDirName)).exists()) {
					pPath = null;
					return start + RCDB.DIR_SPRT + stuDirName;
				}
			}else if (pPath.isDirectory()) {
				String[] fileList = pPath.list();
				for (int i=0;i<fileList.length;i++) {
					String nextString = allocateStudy(start + RCDB.DIR_SPRT + fileList[i], stuDirName, index);
					if (nextString != null) {
						pPath = null;
						return nextString;
					}
				}
			}
			pPath = null;
		}
		return null;
	}
	
	/**
	 * Sizes each queued entry on disk and decides how it is burned, removing entries that are not
	 * ready or cannot fit. Returns false only when stopping or when the list is empty on entry; it
	 * returns true even if every entry gets removed.
	 */
	private boolean dataVerification(ArrayList waitingList, 
			HashMap resultList) {
		if (!running) return false;
		
		stage = VERIFY;
		
		int size = waitingList.size();
		if (size > 0) {
			if (scanMode == 0) {
				MessageServer.pushMessage("002", "006", "SMD");
				// Walks backwards so removing the current entry does not shift entries still to be
				// visited.
				for (int i=size-1;i>=0;i--) {
					String StuInsUID = (String) waitingList.get(i);
					String[] fields = (String[]) resultList.get(StuInsUID + "_FIELDS");
					int sIndex = fields.length - 3;
					long curTime = System.currentTimeMillis();
					// One timestamp per study measures all of its files against the same moment.
					long eleSize = allocateSize(fields[sIndex], curTime);
					curTime = 0;
					fields = null;
					
					// -1 means a file was modified too recently or a .gz file could not be opened;
					// the study is dropped for this pass, and since the lists are rebuilt each
					// pass it can be found again later.
					if (eleSize == -1) {
						MessageServer.pushMessage("002", "015", 
								"uid#" + StuInsUID);
						resultList.remove(StuInsUID + "_FIELDS");
						waitingList.remove(StuInsUID);
						continue;
					}
					
					// Without DVD support a study above CDR_SIZE is dropped; otherwise it is typed
					// CD, or DVD when above CDR_SIZE.
					if (!RCDB.DVD_FUN & eleSize > RCDB.CDR_SIZE) {
						MessageServer.pushMessage("002", "007", 
								"uid#" + StuInsUID);
						resultList.remove(StuInsUID + "_FIELDS");
						waitingList.remove(StuInsUID);
						continue;
					}else {
						String burnType = "CD";
						if (eleSize > RCDB.CDR_SIZE) burnType = "DVD";
						MessageServer.pushMessage("002", "009", 
								"uid#" + StuInsUID 
								+ "@" + eleSize 
								+ "@" + burnType);
						
						resultList.put(StuInsUID + "_TYPE", burnType);
						eleSize = 0;
						burnType = null;
					}
					
					StuInsUID = null;
				}
			}else if (scanMode == 1) {
				MessageServer.pushMessage("002", "006", "PMD");
				for (int i=size-1;i>=0;i--) {
					String patientID = (String) waitingList.get(i);
					String studies = (String) resultList.get(patientID);
					String[] studiesList = studies.split("\\|");
					studies = null;
					long totalSize = 0;
					
					// One not-ready study removes the whole patient and breaks out, leaving its
					// later studies unmeasured.
					for (int j=0;j<studiesList.length;j++) {
						String[] fields = (String[]) resultList.get(studiesList[j] + "_FIELDS");
						int sIndex = fields.length - 3;
						long curTime = System.currentTimeMillis();
						long eleSize = allocateSize(fields[sIndex], curTime);
						curTime = 0;
						fields = null;
						
						if (eleSize == -1) {
							MessageServer.pushMessage("002", "015", 
									"pid#" + patientID);
							waitingList.remove(patientID);
							resultList.remove(patientID);
							break;
						}
						
						// A single study above CDR_SIZE sets _MULT TRUE. Without DVD support that
						// study is marked * and its fields removed; with it the study counts
						// toward the total and is typed DVD.
						if (eleSize > RCDB.CDR_SIZE) {
							MessageServer.pushMessage("002", "010", 
									"pid#" + patientID 
									+ "@" + eleSize);
							resultList.put(patientID + "_MULT", "TRUE");
							if (!RCDB.DVD_FUN) {
								resultList.remove(studiesList[j] + "_FIELDS");
								studiesList[j] = "*";
							}else {
								totalSize += eleSize;
								resultList.put(studiesList[j] + "_TYPE", "DVD");
							}
						}else {
							totalSize += eleSize;
							resultList.put(studiesList[j] + "_TYPE", "CD");
						}
					}
					
					// Still listed means no study returned -1.
					if (waitingList.contains(patientID)) {
						// No single oversized study, so the total decides. With DVD support, two
						// studies each below CDR_SIZE whose sum is at least CDR_SIZE but below
						// DVD_SIZE become one DVD; a sum of DVD_SIZE or more sets _MULT TRUE with
						// no patient _TYPE, so dataCopying burns them one by one.
						if (resultList.get(patientID + "_MULT") == null) {
							// Without DVD support the patient is typed CD, and a total of CDR_SIZE
							// or more still sets _MULT TRUE.
							if (!RCDB.DVD_FUN) {
								
								resultList.put(patientID + "_TYPE", "CD");
								if (totalSize < RCDB.CDR_SIZE) {
									resultList.put(patientID + "_MULT", "FALSE");
								}else {
									resultList.put(patientID + "_MULT", "TRUE");
								}
								
							}else {
								
								if (totalSize < RCDB.CDR_SIZE) {
									resultList.put(patientID + "_MULT", "FALSE");
									resultList.put(patientID + "_TYPE", "CD");
								}else if (totalSize < RCDB.DVD_SIZE) {
									resultList.put(patientID + "_MULT", "FALSE");
									resultList.put(patientID + "_TYPE", "DVD");
								}else {
									resultList.put(patientID + "_MULT", "TRUE");
								}
								
							}
						}else {
							// Rebuilds the patient's list without the * markers, so A|*|C becomes
							// A|C; a patient left with none is removed entirely.
							String validStudies = "";
							for (int j=0;j<studiesList.length;j++) {
								if (!studiesList[j].equals("*"))
								validStudies += 
										(validStudies.equals("")) ? studiesList[j] : 
									"|" + studiesList[j];
							}
							
							if (validStudies.equals("")) {
								MessageServer.pushMessage("002", "007", 
										"pid#" + patientID);
								waitingList.remove(patientID);
								resultList.remove(patientID);
								resultList.remove(patientID + "_MULT");
							}else resultList.put(patientID, validStudies);
							
							validStudies = null;
						}
					}
					
					patientID = null;
					totalSize = 0;
					studiesList = null;
				}
				
			}
			
			size = 0;
		}else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the byte size of a file or the sum over a directory tree, or -1 when any file is too
	 * recently modified. For .gz files the decompressed length is counted by reading the whole
	 * stream; an I/O error falls back to the compressed length on disk, while a file that cannot
	 * be opened gives -1.
	 */
	private long allocateSize(String eleElement, long accpTime) {
		File ePath = new File(eleElement);
		long eleSize = 0;
		if (ePath.isFile()) {
			long lastAccp = accpTime - ePath.lastModified();
			// Shortens the next wait to the age of the newest file seen this pass: if sleepTime is
			// 60000 and a file was modified 5000 ms ago, it becomes 5000.
			sleepTime = (lastAccp < sleepTime) ? lastAccp : sleepTime;
			// Files no older than DF_ACCP milliseconds are not accepted yet; -1 makes the caller
			// drop the entry.
			if (lastAccp > RCDB.DF_ACCP) {
				
				if (eleElement.endsWith(".gz")) {
					try {
						FileInputStream fis = new FileInputStream(eleElement);
						GZIPInputStream gzIs = new GZIPInputStream(fis); 
						byte[] buffer = new byte[1024];
						long len = 0;
						// read returns -1 only at end of stream, so this sums every decompressed
						// byte.
						while ((len = gzIs.read(buffer)) != -1) { eleSize += len; }
						
						gzIs.close();
						gzIs = null;
						fis.close();
						fis = null;
						buffer = null;
					}catch(FileNotFoundException fExp) {
						fExp.printStackTrace();
						eleSize = -1;
					}catch(IOException ioExp) {
						eleSize = ePath.length();
						ioExp.printStackTrace();
					}catch(Exception exp) {
						eleSize = ePath.length();
						exp.printStackTrace();
					}
				}else {
					eleSize = ePath.length();
				}

			}else {
				return -1;
			}
			lastAccp = 0;
		}else {
			
			// Anything that is not a regular file is listed as a directory; the first -1 from a
			// child stops the sum and is passed up.
			String[] fileList = ePath.list();
			for (int i=0;i<fileList.length;i++) {
				long fileSize = allocateSize(eleElement + RCDB.DIR_SPRT 
						+ fileList[i], accpTime);
				if (fileSize == -1) {
					fileList = null;
					ePath = null;
					return -1;
				}
				
				eleSize += fileSize;
				fileSize = 0;
			}
			fileList = null; ePath = null;
			
		}
		return eleSize;
	}
	
	/**
	 * For each queued entry, queries the server, runs a CDImageMakerEx on that query, and records
	 * the label UID and stager path in resultList. Returns false only when stopping or the list is
	 * empty.
	 */
	private boolean dataCopying(ArrayList waitingList, HashMap resultList) {
		if (!running) return false;
		
		stage = COPY;
		
		int size = waitingList.size();
		if (size > 0) {
			
			if (scanMode == 0) {
				MessageServer.pushMessage("002", "011", "SMD");
				// Backwards, so entries removed after a failed query do not shift unvisited ones.
				for (int i=size-1;i>=0;i--) {
					try {
						String StuInsUID = (String) waitingList.get(i);
						MessageServer.pushMessage("002", "012", 
								"uid#" + StuInsUID);
						
						// Assigns the shared qlm field, not a local, so provideModel and cleanList
						// see this model.
						qlm = getQuery();
						if (qlm == null) {
							waitingList.remove(StuInsUID);
							resultList.remove(StuInsUID + "_FIELDS");
							resultList.remove(StuInsUID + "_TYPE");
							continue;
						}
						
						// Restricts the query to this one study UID before running it.
						qlm.setParameter("[0x0020][0x000d]", StuInsUID);
						qlm.doQuery();
						
						CDImageMakerEx cdm = null;
						// The generated UID becomes this burn's label, stored below under _LABEL.
						String ifoStr = RCDB.getUID("");
						
						// These are static settings on RCDB, so clearing them when viewing is off
						// also affects every later copy, not only this one.
						if (!RCDB.BOL_VIEW) {
							RCDB.BOL_ANOY = false;
							RCDB.BOL_ENCR = false;
							RCDB.BOL_PWD = false;
						}
						
						// This Scanner is passed as both the model provider and the transfer
						// listener.
						cdm = new CDImageMakerEx(qlm, RCDB.BOL_VIEW, 
								RCDB.BOL_ANOY, RCDB.STR_ANNM, RCDB.STR_ANID, 
								true, RCDB.BOL_PWD, RCDB.BOL_ENCR, 
								ifoStr, RCDB.STR_PWD, 
								this, this);
						
						cdm.disposeOnDone(true);
						cdm.setVisible(true);
						
						// Blocks the scanner thread, polling once a second, until the image maker
						// is no longer visible; each poll goes through sleeping(), so wakeup()
						// cuts only one second short.
						while (cdm.isVisible()) { 
							sleeping(1000);
						}
						
						resultList.put(StuInsUID + "_LABEL", ifoStr);
						// The static stager path is read right after the run and recorded as this
						// burn's location.
						resultList.put(StuInsUID + "_BURNPATH", CDImageMakerEx.getStagerPath());
						ifoStr = null;
							
						// Has to come before qlm.dispose(), since it deletes every entry through
						// qlm and then removes the user root directory.
						cleanList();
						
						qlm.dispose();
						qlm = null;
						cdm.dispose();
						cdm = null;
						
						MessageServer.pushMessage("002", "013", 
								"uid#" + StuInsUID);
						StuInsUID = null;
					}catch(QueryException qExp) {
						MDSLogger.pushLog(MDSLogger.ERO, className, 
								"dataCopying():" + qExp.toString());
					}catch(Exception exp) {
						MDSLogger.pushLog(MDSLogger.ERO, className, 
								"dataCopying():" + exp.toString());
					}
				}
				
			}else if (scanMode == 1) {
				MessageServer.pushMessage("002", "011", "PMD");
				for (int i=size-1;i>=0;i--) {
					String patientID = (String) waitingList.get(i);
					MessageServer.pushMessage("002", "012", 
							"pid#" + patientID);
					
					
					// _MULT TRUE burns each study separately under its own UID; a missing or FALSE
					// value burns all of the patient's studies in one run keyed by patient ID.
					Object burnObj = resultList.get(patientID + "_MULT");
					if (burnObj != null && 
							!burnObj.equals("FALSE")) { /* burn each study separately */
						
						String studies = (String) resultList.get(patientID);
						String[] studiesList = studies.split("\\|");
						for (int j=0;j<studiesList.length;j++) {
							
							String StuInsUID = "";
							
							try {
								StuInsUID = studiesList[j];
								qlm = getQuery();
								// A study whose query cannot be created is marked * and its data
								// removed; one that throws stays in the list and is only logged.
								if (qlm == null) {
									studiesList[j] = "*";
									resultList.remove(StuInsUID + "_FIELDS");
									resultList.remove(StuInsUID + "_TYPE");
									continue;
								}
								
								qlm.setParameter("[0x0020][0x000d]", StuInsUID);
								qlm.doQuery();
								
								CDImageMakerEx cdm = null;
								String ifoStr = RCDB.getUID("");
								
								if (!RCDB.BOL_VIEW) {
									RCDB.BOL_ANOY = false;
									RCDB.BOL_ENCR = false;
									RCDB.BOL_PWD = false;
								}
								
								cdm = new CDImageMakerEx(qlm, RCDB.BOL_VIEW, 
										RCDB.BOL_ANOY, RCDB.STR_ANNM, RCDB.STR_ANID, 
										true, RCDB.BOL_PWD, RCDB.BOL_ENCR, 
										ifoStr, RCDB.STR_PWD, 
										this, this);
								
								cdm.disposeOnDone(true);
								cdm.setVisible(true);
								
								while (cdm.isVisible()) { 
									sleeping(1000);
								}
								
								resultList.put(StuInsUID + "_LABEL", ifoStr);
								resultList.put(StuInsUID + "_BURNPATH", CDImageMakerEx.getStagerPath());
								ifoStr = null;
								
								cleanList();
								
								cdm.dispose();
								cdm = null;
								qlm.dispose();
								qlm = null;
								StuInsUID = null;
								
							}catch(QueryException qExp) {
								MDSLogger.pushLog(MDSLogger.ERO, className, 
										"dataCopying():" + qExp.toString());
								continue;
							}catch(Exception exp) {
								MDSLogger.pushLog(MDSLogger.ERO, className, 
										"dataCopying():" + exp.toString());
								continue;
							}
							
						}
						
						// Drops the * markers; a patient left with no studies is removed.
						String newStudies = "";
						for (int j=0;j<studiesList.length;j++) {
							if (!studiesList[j].equals("*")) {
								newStudies += 
										(newStudies.equals("")) ? studiesList[j] : 
											"|" + studiesList[j];
							}
						}
						if (newStudies.equals("")) {
							MessageServer.pushMessage("002", "007", 
									"pid#" + patientID);
							waitingList.remove(patientID);
							resultList.remove(patientID);
							resultList.remove(patientID + "_MULT");
						}else resultList.put(patientID, newStudies);
						
						studies = null;
						studiesList = null;
						newStudies = null;
						
					}else { /* burn all studies of the patient together */
						
						
						try {
							qlm = getQuery();
							if (qlm == null) {
								waitingList.remove(patientID);
								resultList.remove(patientID);
								resultList.remove(patientID + "_MULT");
								continue;
							}
							
							// Filters by patient ID instead of a study UID.
							qlm.setParameter("[0x0010][0x0020]", patientID);
							qlm.doQuery();
							
							CDImageMakerEx cdm = null;
							String ifoStr = RCDB.getUID("");
							
							if (!RCDB.BOL_VIEW) {
								RCDB.BOL_ANOY = false;
								RCDB.BOL_ENCR = false;
								RCDB.BOL_PWD = false;
							}
							
							cdm = new CDImageMakerEx(qlm, RCDB.BOL_VIEW, 
									RCDB.BOL_ANOY, RCDB.STR_ANNM, RCDB.STR_ANID, 
									true, RCDB.BOL_PWD, RCDB.BOL_ENCR, 
									ifoStr, RCDB.STR_PWD, 
									this, this);
							
							cdm.disposeOnDone(true);
							cdm.setVisible(true);
							
							while (cdm.isVisible()) { 
								sleeping(1000);
							}
							
							resultList.put(patientID + "_LABEL", ifoStr);
							resultList.put(patientID + "_BURNPATH", CDImageMakerEx.getStagerPath());
							ifoStr = null;
							
							String studies = (String) resultList.get(patientID);
							String[] studiesList = studies.split("\\|");
							// This is the stored array itself, not a copy, so the modality join
							// below also changes what sits under the first study's _FIELDS key.
							String[] fields = (String[]) 
									resultList.get(studiesList[0] + "_FIELDS");
							if (studiesList.length > 0) {
								/* join the modalities of all studies into the first study's fields */
								for (int j=1;j<studiesList.length;j++) {
									String[] fields2 = (String[]) 
											resultList.get(studiesList[j] + "_FIELDS");
									// Appends each later study's modalities after a slash, so CT
									// then MR gives CT/MR; studies with no fields entry are
									// skipped.
									if (fields2 != null)
										fields[fields.length - 2] += "/" + fields2[fields2.length - 2];
									fields2 = null;
								}
							}
							
							// Listeners find the combined details under patientID_FIELDS, beside
							// _LABEL and _BURNPATH.
							resultList.put(patientID + "_FIELDS", fields);
							studies = null;
							studiesList = null;
							fields = null;
							
							cleanList();
							
							qlm.dispose();
							qlm = null;
							cdm.dispose();
							cdm = null;
							
						}catch(QueryException qExp) {
							MDSLogger.pushLog(MDSLogger.ERO, className, 
									"dataCopying():" + qExp.toString());
							continue;
						}catch(Exception exp) {
							MDSLogger.pushLog(MDSLogger.ERO, className, 
									"dataCopying():" + exp.toString());
							continue;
						}
					}
					
					// Sent after either burn path; a failure in the single-run path skips it
					// through continue.
					MessageServer.pushMessage("002", "013", 
							"pid#" + patientID);
					
					patientID = null;
				}
			}
			
			size = 0;
		}else return false;
		
		return true;
	}
	
	/**
	 * Deletes every entry of the query model, last to first, then removes the user root directory
	 * tree. It needs qlm set, so it is only called inside dataCopying.
	 */
	private void cleanList() {
		int qlmSize = qlm.size();
		for (int i=qlmSize-1;i>=0;i--) {
			cleanEntry((String) qlm.elementAt(i));
		}
		qlmSize = 0;
		
		String rootPath = NCaseUI.getUserRoot();
		if ((new File(rootPath)).exists()) {
			deleteRoot(rootPath);
		}
		rootPath = null;
	}
	
	/**
	 * A failed delete is logged and ignored so the remaining entries are still removed.
	 */
	private void cleanEntry(String element) {
		try {
			qlm.deleteEntry(element);
		}catch(QueryException qExp) {
			MDSLogger.pushLog(MDSLogger.ERO, className, 
					"cleanEntry():" + qExp.toString());
			MDSLogger.pushLog(MDSLogger.ERO, className, 
					"cleanEntry():Scan server failed to remove the data entry");
		}
	}
	
	/**
	 * Calls listeners in the order added, on the scanner thread, with the same list and map
	 * objects, so each sees changes made by earlier ones.
	 */
	private void fireScannedEvent(ArrayList waitingList, HashMap resultList) {
		if (listeners == null) return ;
		ScanListener scanLstn = null;
		for (int i=0;i<listeners.size();i++) {
			scanLstn = (ScanListener) listeners.get(i);
			scanLstn.scanResult(waitingList, resultList);
		}
		scanLstn = null;
	}
	
	/**
	 * Depth first: children go before their directory because File.delete does not remove a
	 * non-empty directory. Results are ignored, so a file that cannot be removed leaves its
	 * parents in place.
	 */
	private void deleteRoot(String fileName) {
		File sourcePath = new File(fileName);
		if (sourcePath.isDirectory()) {
			String[] fileList = sourcePath.list();
			for (int i=0;i<fileList.length;i++) {
				deleteRoot(fileName + RCDB.DIR_SPRT + fileList[i]);
			}
			sourcePath.delete();
		}else sourcePath.delete();
		sourcePath = null;
	}
	
	public QueryListModel provideModel(String label, boolean above) {
		// Any label other than the last query of the model being copied gets null.
		if (label.equals(qlm.getLastQuery())) return qlm;
		return null;
	}
	
	public void transferDone(Object owner, QueryListModel qlm) {
		NCaseUI.gc();
	}
	
	/**
	 * Vector.add always returns true, so a listener added twice is called twice per event.
	 */
	public boolean addScanListener(ScanListener listener) {
		if (listeners == null) listeners = new Vector();
		return listeners.add(listener);
	}
	
	/**
	 * Removes one occurrence; false when nothing was ever added or the listener is not present.
	 */
	public boolean removeScanListener(ScanListener listener) {
		if (listeners == null) return false;
		return listeners.remove(listener);
	}
	
	/**
	 * Returns false when no wait is marked, so a call during scanning or copying does not shorten
	 * the next sleep.
	 */
	public boolean wakeup() {
		if (sleeping) {
			sleeping = false;
			synchronized(this) {
				// notify needs this instance's monitor, the same one sleeping() waits on.
				this.notify();
			}
			return true;
		}
		return false;
	}
	
	public void run() {
		
		ArrayList waitingList = null;
		
		while (running) {
			
			stage = INITIAL;
			
			waitingList = new ArrayList();
			HashMap resultList = new HashMap();
			// Restored each pass because allocateSize may have lowered it during the previous one.
			sleepTime = RCDB.CIR_TIME;
			
			// Each phase runs only if the previous returned true.
			if (dataScanning(waitingList, resultList)) {
				if (dataVerification(waitingList, resultList)) {
					if (dataCopying(waitingList, resultList)) {
						if (waitingList.size() > 0) {
							fireScannedEvent(waitingList, resultList);
						}
					}
				}
			}
			
			waitingList = null;
			resultList = null;

			stage = SLEEP;
			
			// Reports the wait length first; sleeping() returns at once if running is now false,
			// and the loop then ends.
			MessageServer.pushMessage("002", "014", "" + sleepTime);
			sleeping(sleepTime);
			
		}
	}
	
}
