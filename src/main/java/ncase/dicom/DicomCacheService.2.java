package ncase.dicom;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import ncase.query.SQLListModel;
import ncase.util.DataFileListener;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.Sequence;
import ncase.util.SequenceItem;

public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener
{
	
	protected String db;
	protected SQLListModel sqlConnector;
	
	private class DbReport {
		public String path;
		public boolean compressed, uncompressed, pathExtended;
		public boolean copied, existed, recover;
		public boolean indexingFailed;
		public int  errors, conflicts,
				duplicates, missing,
				allocatedPIDs, allocatedUIDs;
		public int  newFiles, newPatients, newStudies, newSeries, newImages, newInstances,
				updateFiles, updatePatients, updateStudies, updateSeries, updateImages, updateInstances,
				deletedFiles, deletedPatients, deletedStudies, deletedSeries, deletedImages, deletedInstances;
		public double startSize, size;
		public DbReport()
		{}	
	}
	
	/*
	 * Write a sop instance from MessageItem to the DICOM cache directory.
	 * Use <AE>-CACHE when the database is unreachable and <AE>-ERR on a DB conflict.
	 */
	protected  int dicomStore(
			MessageItem dcm,
			String callingApp, String originSite,
			boolean	exemption, String filePath, boolean stored,
			DbReport result,
			boolean forceFileUpdate
	) {
		// Make sure we have everything
		if (result== null) result=  new DbReport();
		if (callingApp== null)	{NCaseUI.trace("DicomCacheService", "dicomStore null callingAE", 2);callingApp= "UNKNOWN";}
		if (originSite == null)	{NCaseUI.trace("DicomCacheService", "dicomStore null calledAE", 2);originSite= "NONE";}

		if (getDebug()) NCaseUI.trace("DicomCacheService","dicomStore for "
				+ callingApp + " Proxy=" + exemption + " MI=" + dcm, 99);
			
		// Apply rule based substitutions before validating the identifiers
		doRuleBasedSubstitution(dcm, callingApp, 0);
		// ---------------------------------------
		// Validate the Study UID...
		// ---------------------------------------
		String studyUID= dcm.getUID("[0x0020][0x000d]");
		if (studyUID== null|| !DicomDict.isUID(studyUID))
		{
			studyUID= getNewUIDFor(dcm, 3); // Study
			result.allocatedUIDs++;
			NCaseUI.trace("DicomCacheService","dicomStore with missing or illegal Study UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
					+ dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " has been allocated UID="	+ studyUID, 2);
			dcm.addString("[0x0020][0x000d]", studyUID);
		}
		String studyFS= NCaseUI.uidToDirectory(studyUID);
		// ---------------------------------------
		// Validate the Series UID
		// ---------------------------------------
		String seriesUID= dcm.getUID("[0x0020][0x000e]");
		if (seriesUID== null || !DicomDict.isUID(seriesUID))
		{
			seriesUID= getNewUIDFor(dcm, 2); // Series
			result.allocatedUIDs++;
			NCaseUI.trace("DicomCacheService","dicomStore with no Series UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
					+ dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " has been allocated UID="+ seriesUID, 2);
			dcm.addString("[0x0020][0x000e]", seriesUID);
		}
		String seriesFS= NCaseUI.uidToDirectory(seriesUID);
		// ----------------------------------------
		// Validate PatientID if it is specified
		// ----------------------------------------
		String patientUID= (String)dcm.getString("[0x0010][0x0020]", null);
		String patientID;
		if (patientUID== null
				|| patientUID.trim().length()< 1)
		// Check for previously allocated Patient ID
		{
			patientID= (String)getAllocatedPatID(dcm);
			if (patientID== null)
			{
				result.allocatedPIDs++;
				// Get us a Patient ID that is like this person except for the PatientID
				patientID= (String)getUniquePatientID(dcm, false);	// search for an alias for this patient
				NCaseUI.trace("DicomCacheService","dicomStore with no Patient ID for "
						+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
						+ dcm.getString("[0x0008][0x0080]", "Somewhere")
						+ " has been allocated PID="+ patientID, 2);
			}
			patientUID= patientID;
			// Update the dicom we're working with
			dcm.addString("[0x0010][0x0020]", patientID);
		}
		else	{
			patientID= (String)getAllocatedPatID(dcm);
			if (patientID != null)
			{	replacePatID(dcm, patientID);	// if we know the PatientID, replace it.
				NCaseUI.trace("DicomCacheService","dicomStore translate Patient ID for "
						+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
						+ dcm.getString("[0x0008][0x0080]", "Somewhere")
						+ " to "+ patientID
						+ " from "+ patientUID, 3);
				patientUID= patientID;
			}
		}
		patientID= patientUID.trim();
		String directoryName= filePath;
		String fileSep= NCaseUI.getFileSeparator();

		String aTarget;
		if (studyRoot != null)	aTarget= escapeBackslashes(studyRoot);
		else aTarget= escapeBackslashes(NCaseUI.getAvailableStudyRoot(studyUID));
		if (getDebug()) 
			NCaseUI.trace("DicomCacheService","SAN volume for Study UID="+ studyUID + " =" + aTarget, 99);

		if (!staysWithin(aTarget, fileSep, originSite) || !staysWithin(aTarget, fileSep, callingApp))
		{
			NCaseUI.trace("DicomCacheService","dicomStore rejected AE path outside "
					+ aTarget + " for " + originSite + fileSep + callingApp, 2);
			return 0xC100;
		}

		if (directoryName == null)
		directoryName= aTarget + fileSep + originSite
				 + fileSep + callingApp +fileSep
				 + studyFS + fileSep +seriesFS;

		if (getDebug()) NCaseUI.trace("DicomCacheService","dicomStore @ "
				+ directoryName + "["+ stored + "]....", 99);
		if (!stored) // If it's already stored, this sort of activity won't help.
		{
			directoryName= resolveConflicts(directoryName, dcm, callingApp);
			seriesUID= dcm.getUID("[0x0020][0x000e]");
			studyUID= dcm.getUID("[0x0020][0x000d]");
		}
		
		// Without a database only the file is written
		if (sqlConnector == null)
		{
			if (getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "
					+ directoryName + " .......", 99);

			if (storeDicomMessage(directoryName, dcm, true, stored || forceFileUpdate, callingApp, originSite, true))
			{
				if (getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "
						+ directoryName + " OK", 99);
				return 0;
			}
			else
			{
				if (getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "
						+ directoryName + " FAILED", 99);
				return 0xC100;
			}
		}

		// SQL SERVER exists, get a connection
		Connection conn= null;
		Statement stmt= null;
		int mLevel= -1;
		try
		{
			if (getDebug()) NCaseUI.trace("DicomCacheService","Get SQL connection to "
					+ db, 99);
			conn= sqlConnector.openConnection();
			if (getDebug()) NCaseUI.trace("DicomCacheService","SQL connection to "
					+ db + " is OK", 99);
		}
		catch (Exception e)
		{
			NCaseUI.trace("DicomCacheService","No database access to "
					+ db + " = " + e, 2);
			// We need to put the object somewhere useful...
			String errDirectory= aTarget + fileSep + originSite + "-CACHE"
					+ fileSep + callingApp+ fileSep + studyFS + fileSep +seriesFS;
			try
			{
				storeDicomMessage(errDirectory, dcm, true, stored || forceFileUpdate, callingApp, originSite, true);
			}
			catch (Exception ex)
			{
				NCaseUI.trace("DicomCacheService","No database access and save failed "
						+ errDirectory + " = " + ex, 2);
				return 0xC100;
			}
			return 0;
		}

		if (getDebug()) NCaseUI.trace("DicomCacheService","SQL dicomStore @ "
				+ directoryName	+ " SQL Connection ready...", 99);
		// CHECKPOINT for allocated Patient ID not unique
		int clash= isPIDClash(conn, patientID, dcm);
		if (clash> 0)
		{
			patientID= (String)getAllocatedPatID(dcm);
			if (patientID == null)
			{
				result.allocatedPIDs++;
				patientID= (String)getUniquePatientID(dcm, false);	// search for an alias for this patient
				NCaseUI.trace("DicomCacheService","Generated temp Patient ID for "
						+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
						+ dcm.getString("[0x0008][0x0080]", "Somewhere")
						+ " ="+ patientID, 3);
			}
			else
			{
				clash= isPIDClash(conn, patientID, dcm);
				if (clash > 0)
				{
					NCaseUI.trace("DicomCacheService","Multiple Identities for "
							+ dcm.getName("[0x0010][0x0010]", "NoName"), 3);
					patientID= (String)getUniquePatientID(dcm, true);	// search for an alias for this patient
				}
				else
					NCaseUI.trace("DicomCacheService","Using temp Patient ID for "
							+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
							+ dcm.getString("[0x0008][0x0080]", "Somewhere")
							+ " ="+ patientID, 3);
			}
			replacePatID(dcm, patientID);
			if (stored) // this is an existing problem so ditch the copy first
			{
				// Re-write the object into the new cache
				try	{
					storeDicomMessage(directoryName, dcm, false, true, callingApp, originSite, true);	// Just update it
					result.updateFiles++;
				}	
				catch(Exception io) {
					NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"
							+ io, 2);
					result.errors++;
				}
			}
		}

		// CHECKPOINT for allocated Study UID not unique WITHIN THIS PATIENT
		// that is, for NO patient, but for THE CURRENT PATIENT...
		clash= isStudyUIDClash(conn, patientID, studyUID, dcm);
		if (clash> 0)
		{
			studyUID= getNewUIDFor(dcm, 3);	// Replacement Study UID
			result.allocatedUIDs++;
			NCaseUI.trace("DicomCacheService","replaced Study UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName")
					+ " from " + dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " ="+ studyUID, 3);
			dcm.addString("[0x0020][0x000d]", studyUID);
			studyFS= NCaseUI.uidToDirectory(studyUID);
			// Compute new output directory if/when we know how.
			String oldDirectoryName= directoryName;	// for deleting old instance
			directoryName= getSopFilePath(aTarget + fileSep + originSite + fileSep
					+ callingApp +fileSep + studyFS + fileSep +seriesFS, dcm);

			if (stored) // this is an existing problem so ditch the copy first
			{
				// Re-write the object into the new cache
				try	{
					// update the message file to the new place
					storeDicomMessage(directoryName, dcm, false, true, callingApp, originSite, true);	// Just update it
					deleteFile(new File(oldDirectoryName));
					result.updateFiles++;
				}
				catch(Exception io) {
					NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"
							+ io, 2);
					result.errors++;
				}
			}
		}

		// CHECKPOINT for allocated Series UID not unique WITHIN THIS PATIENT
		// AND WITHIN THIS STUDY - That is, NO STUDY, but THIS STUDY...
		clash= isSeriesUIDClash(conn, patientID, studyUID,	seriesUID, dcm);
		if (clash> 0)
		{
			seriesUID= getNewUIDFor(dcm, 2);	// Replacement Series UID
			result.allocatedUIDs++;
			NCaseUI.trace("DicomCacheService","Replace Series UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName") + " from "
					+ dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " ="+ seriesUID, 3);
			dcm.addString("[0x0020][0x000e]", seriesUID);
			seriesFS= NCaseUI.uidToDirectory(seriesUID);
			// Compute new output directory if/when we know how.
			String oldDirectoryName= directoryName;	// for deleting old instance
			directoryName= getSopFilePath(aTarget + fileSep + originSite + fileSep
					+ callingApp +fileSep + studyFS + fileSep +seriesFS, dcm);

			if (stored)	{	// this is an existing problem so ditch the copy first
				try	{
					// Re-write the updated object into the new cache space.
					storeDicomMessage(directoryName, dcm, false, true, callingApp, originSite, true);
					deleteFile(new File(oldDirectoryName));
					result.updateFiles++;
				}	catch(Exception io)	{
					NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"
							+ io, 2);
					result.errors++;
				}
			}
		}

		// CHECKPOINT for a missing, over-long or clashing Image UID
		String imageUID= dcm.getUID("[0x0008][0x0018]");
		boolean needImageUID= false;
		// We have a UID but is it maybe more than 64 characters?
		if (imageUID== null || imageUID.length()> 64) needImageUID= true;

		if (needImageUID || (clash= isImageUIDClash(conn, patientID, studyUID, seriesUID,	imageUID, dcm)) > 0)
		{
			result.allocatedUIDs++;
			String goodUID= imageUID;
			imageUID= getNewUIDFor(dcm, 1); // replacement Image UID
			if (goodUID== null || goodUID.length() > 64)
				NCaseUI.trace("DicomCacheService","Replaced Image UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName")
					+ " from " + dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " ="+ imageUID
					+ " was > 64 chars <" + goodUID +">", 3);
			else
				NCaseUI.trace("DicomCacheService","Replaced Image UID for "
					+ dcm.getName("[0x0010][0x0010]", "NoName")
					+ " from " + dcm.getString("[0x0008][0x0080]", "Somewhere")
					+ " ="+ imageUID
					+ " was <" + goodUID	+ ">", 3);
			dcm.addString("[0x0008][0x0018]", imageUID);
			// Compute new output directory if/when we know how.
			String oldDirectoryName= directoryName;	// for deleting old instance
			directoryName= getSopFilePath(aTarget + fileSep + originSite
										+ fileSep + callingApp +fileSep
										+ studyFS + fileSep +seriesFS, dcm);
			if (stored) {	// this is an existing problem so ditch the copy first
				try	{
					storeDicomMessage(directoryName, dcm, false, true, callingApp, originSite, true);	// Just update it
					deleteFile(new File(oldDirectoryName));
					result.updateFiles++;
				}	catch(Exception io)	{
					NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"
						+ io, 2);
					result.errors++;
				}
			}
		}

		// Ensure that the STORAGE of the COPY TO CACHE is allowed
		// If that fails, stash the message in the ERR directory tree
		int canStore;
		try
		{	canStore= checkStorageAllowed(conn, directoryName, patientID,
                                        studyUID, seriesUID,	dcm);
		}
		catch (Exception e)
		{
			result.conflicts++;
			result.errors++;
			NCaseUI.trace("DicomCacheService","dicomStore write["
					+ directoryName + "] DB Conflict = " + e, 2);
			if (conn != null) { try { conn.close(); } catch (Exception e5) {} }
			// Write it into the ERR directory tree with CALLING APP used.
			String errDirectory= aTarget + fileSep + originSite
								+ "-ERR" + fileSep + callingApp+ fileSep
								+ studyFS + fileSep +seriesFS;
			try {
				storeDicomMessage(errDirectory, dcm, true, stored || forceFileUpdate, callingApp, originSite, true);
				return 0;
			}
			catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","dicomStore CACHE[" + errDirectory + "] = " + ex, 2);
				return 0xC100;
			}

		}	// end of catch Storage Allowed exception
		if (getDebug()) NCaseUI.trace("DicomCacheService","SQL dicomStore @ "
				+ directoryName + " stored =" + stored
				+ " sql level=" + canStore, 99);

		// Now we know we can store it - we write the file if we don't already have it
		if (!stored)
		{
			if (!storeDicomMessage(directoryName, dcm, false, stored || forceFileUpdate, callingApp, originSite, true))
			{
				if (conn != null) { try { conn.close(); } catch (Exception e6) {} }
				NCaseUI.trace("DicomCacheService","dicomStore "
						+ directoryName + " Failed", 2);
				return 0xC100;
			}
			result.newFiles++;
		}
		int updateLevel= addToDB(conn, canStore, directoryName, dcm, patientID, studyUID, seriesUID,
				originSite, callingApp, result);
		if (updateLevel != 0)
		{
			NCaseUI.trace("DicomCacheService","dicomStore "
					+ directoryName + " addToDB failed", 2);
			if (conn != null) { try { conn.close(); } catch (Exception e7) {} }
			return 0xC100;
		}

		// Check matrix adjustments; an adjusted copy is stored and registered as well.
		MessageItem newMessage= doMatrixAdjustment(dcm, callingApp);
		Statement ajustedStatement= null;
		int retVal= 0;
		if (newMessage != null)
		{
			// We have the matrix changed message. Write the new object into the DICOM cache
			// to the PROPER PLACE based on the NEW identifying UIDs.
			if (getDebug()) System.out.println("DicomCacheService:doMatrixAdjustment "
					+ newMessage.getName("[0x0010][0x0010]", "NoName")
					+ " from " + newMessage.getString("[0x0008][0x0080]", "Somewhere")
					+ " ="+ seriesUID);
			String newSeriesUID= (String)newMessage.getUID("[0x0020][0x000e]");
			String newSeriesFS= NCaseUI.uidToDirectory(newSeriesUID);
			// New directory name will be relocated according to new series UID
			String newDirectory= getSopFilePath(aTarget + fileSep + originSite
												+ fileSep + callingApp +fileSep
												+ studyFS + fileSep +newSeriesFS, newMessage);

			if (!storeDicomMessage(newDirectory, newMessage, false, forceFileUpdate, callingApp, originSite))
			{
				NCaseUI.trace("DicomCacheService",	"dicomStore Matrix adjusted "
						+ newDirectory + " Failed", 2);
				retVal= 0xC100;
			}
			else try
			{
				// Now ready to write into the cache
				canStore= checkStorageAllowed(conn, newDirectory, patientID,
													studyUID, newSeriesUID, newMessage);
				retVal=	addToDB(conn, canStore, newDirectory, newMessage, patientID,
									studyUID, newSeriesUID, originSite, callingApp, result);
			}	catch (Exception e5)
			{
				NCaseUI.trace("DicomCacheService","dicomStore Matrix adjusted addToDB "
						+ newDirectory + " Failed:" + e5, 2);
				retVal= 0xC100;
			}
		}
		if (conn != null)
		{
			try {
				conn.close();
			} catch (Exception e3) {}
		}
		return retVal;
	}

	private int addToDB
	(
			Connection conn, int startLevel,
			String directoryName,
			MessageItem dcm,
			String pUID, String sUID, String suUID,
			String from, String app,
			DbReport result
	) {
		if (getDebug()) NCaseUI.trace("DicomCacheService","SQL update @level=" + startLevel, 99);
		// Everything exists already, only check for updates
		if (startLevel >= 4)
		{
			checkForDBUpdate(conn, directoryName, dcm, from, app, result);
			return 0;
		}
		// Log success or failure of all SQL updates we can think of.
		String simpleSQL= "";
		try	{
			// If the parent directory record is already in place we don't need to update
			// the patient record.
			Statement stmt;
			if (startLevel < 0) {
				stmt= conn.createStatement();
				simpleSQL= getPatientInsert(dcm, pUID, from, app);
				// A duplicate insert is counted and the remaining levels are still inserted.
				try	{
					stmt.executeUpdate(simpleSQL);
					result.newPatients++;
				} catch (Exception e3) {
					if (e3.toString().indexOf("Duplicate entry") < 0) throw e3;
					else result.duplicates++;
				}
				stmt.close();
			}
			if (startLevel < 1)
			{
				stmt= conn.createStatement();
				simpleSQL= getStudyInsert(dcm, pUID, sUID, from, app);
				try	{
					stmt.executeUpdate(simpleSQL);
					result.newStudies++;
				}  catch (Exception e4) {
					if (e4.toString().indexOf("Duplicate entry") < 0) throw e4;
					else	result.duplicates++ ;
				}
				stmt.close();
			}
			// Do updates to the series and image tables
			if (startLevel < 2) {
				stmt= conn.createStatement();
				simpleSQL= getSeriesInsert(dcm, sUID, suUID, from, app);
				try	{
					stmt.executeUpdate(simpleSQL);
					result.newSeries++;
				} catch (Exception e4) {
					if (e4.toString().indexOf("Duplicate entry") < 0) throw e4;
					else result.duplicates++;
				}
				stmt.close();
			}
			if (startLevel < 3) {
				stmt= conn.createStatement();
				simpleSQL= getImageInsert(dcm, suUID, from, app);
				try	{
					stmt.executeUpdate(simpleSQL);
					result.newImages++;
				} catch (Exception e4) {
					if (e4.toString().indexOf("Duplicate entry") < 0) throw e4;
					else result.duplicates++;
				}
				stmt.close();
			}
			// Last statement in the series is the instance update
			stmt= conn.createStatement();
			simpleSQL= getInstanceInsert(dcm, directoryName, from, app);
			stmt.executeUpdate(simpleSQL);
			stmt.close();
			result.newInstances++;
		}
		catch (Exception e1)
		{
			if (e1.toString().indexOf("Duplicate entry") < 0)
			{
				result.errors++;
				NCaseUI.trace("DicomCacheService","db update exception to "
						+ db + "[" + simpleSQL + "] = " + e1, 2);
				return 0xC100;
			}
			else result.duplicates++;
		}
		if (startLevel > 0) {	// we need  update as something else already existed
			checkForDBUpdate(conn, directoryName, dcm, from, app, result);
		}
		return 0;
	}

	private static boolean staysWithin(String base, String sep, String segment)
	{
		try {
			Path root= Paths.get(base + sep).toAbsolutePath().normalize();
			Path child= Paths.get(base + sep + segment).toAbsolutePath().normalize();
			return child.startsWith(root);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	private void replacePatID(MessageItem dcm, String newPid)
	{
		String oldPid= dcm.getString("[0x0010][0x0020]");
		byte[] oldData= dcm.getValue("[0x0010][0x1002]");
		// It's possible that we don't have any existing sequence!
		Sequence seq1;
		if (oldData instanceof byte[])	{
			seq1= new Sequence("[0x0010][0x1002]", (byte[])oldData);
		}
		else seq1= new Sequence("[0x0010][0x1002]");
		SequenceItem sit= Sequence.createItem();
		sit.put("[0x0010][0x0020]", oldPid);
		sit.put("[0x0009][0x0010]", "Pukka-J PACS");
		sit.put("[0x0009][0x4001]", "Conflicting Value");
		sit.put("[0x0009][0x4020]", DateUtil.today());
		sit.put("[0x0009][0x4021]", DateUtil.currentTime());
		seq1.addItem(sit);
		dcm.putValue("[0x0010][0x1002]", seq1.getBytes());
		dcm.addString("[0x0010][0x0020]", newPid);
	}

} // end of class
