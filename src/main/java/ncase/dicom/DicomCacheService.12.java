package ncase.dicom;
import com.jaltetia.dicom.util.fs.DicomFileFilter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import ncase.util.DataFileListener;
import ncase.util.DicomConflict;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomHdr;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener {
	public static String[] EQUAL_FILE_KEYS = {"[0x0008][0x0018]", "[0x0008][0x0008]", "[0x0008][0x0023]",
			"[0x0008][0x0033]", "[0x0054][0x0400]", "[0x0020][0x1041]", "[0x0008][0x0060]"};
	public static String[] EQUAL_SERIES_KEYS = {"[0x0020][0x000e]", "[0x0008][0x0021]", "[0x0020][0x0011]",
			"[0x0018][0x0015]", "[0x0008][0x103e]", "[0x0008][0x0060]"};
	public static String[] EQUAL_STUDY_KEYS = {"[0x0020][0x000d]", "[0x0008][0x0020]", "[0x0008][0x0050]",
			"[0x0020][0x0010]", "[0x0008][0x1030]"};
	public static String[] EQUAL_PATIENT_KEYS = {"[0x0010][0x0020]", "[0x0010][0x0010]", "[0x0010][0x0030]"};

	private class DbReport {
		public String	path;
		public boolean compressed;
		public boolean uncompressed;
		public boolean pathExtended;
		public boolean copied;
		public boolean existed;
		public boolean recover;
		public boolean indexingFailed;
		public int		errors;
		public int		conflicts;
		public int		duplicates;
		public int		missing;
		public int		allocatedPIDs;
		public int		allocatedUIDs;
		public int		newFiles;
		public int		newPatients;
		public int		newStudies;
		public int		newSeries;
		public int		newImages;
		public int		newInstances;
		public int		updateFiles;
		public int		updatePatients;
		public int		updateStudies;
		public int		updateSeries;
		public int		updateImages;
		public int		updateInstances;
		public int		deletedFiles;
		public int		deletedPatients;
		public int		deletedStudies;
		public int		deletedSeries;
		public int		deletedImages;
		public int		deletedInstances;
		public double	startSize;
		public double	size;
		public DbReport() {}
	}//DbReport
	private DbReport reAnalyzeAndFile(String path) throws IOException, DicomException, Exception {
		DbReport report	= new DbReport();
		DicomFile dcm;
		try { dcm = new DicomFile(true, path); }
		catch (Exception ex) {
			report.errors++;
			File file	= new File(path);
			long r		= System.currentTimeMillis();
			long dt		= r - file.lastModified();
			// Removes a file only if it is shorter than 132 bytes and was last changed over an
			// hour ago (3600000 ms). 132 is the 128-byte preamble plus the 4-byte "DICM" marker.
			if (132L > file.length() && 3600000L < dt && file.delete()) {                       /** old file too short to be DICOM*/
				NCaseUI.trace("DicomCacheService","reAnalyzeAndFile - delete bad file "+path,2);
				report.deletedFiles++;
				return report;
			}
			// Files changed in the last 30 s may still be being written, so they are not flagged;
			// the next scan will look at them again.
			if (30000L < dt) {                                                                /** not just being written*/
				report.indexingFailed = true;
				NCaseUI.trace("DicomCacheService","reAnalyzeAndFile - left bad file "+path,2);
			}
			return report;
		}
		report.path			= path;
		report.startSize	= new File(path).length();
		String newPath		= getUpdatedPath(path, dcm);
		if (!(new File(path).equals(new File(newPath)))) {
			if (new File(newPath).exists()) report.existed = true;
			copyDBFile(path, newPath);
			report.copied	= true;
			report.path		= newPath;
			// Moving a file out of a "-ERR" tree into the normal tree counts as a recovery, not as
			// a rename or compression change.
			if ((0 < path.indexOf("-ERR")) && (0 > newPath.indexOf("-ERR"))) {
				report.size		= new File(newPath).length();
				report.recover	= true;
			}
			else if (newPath.endsWith(".dcm")) {
				if (path.endsWith(".dcm")) {
					report.pathExtended = newPath.length() > path.length();
					report.size = report.startSize;
				}
				else {	// new file is DICOM name, original must have been compressed
					report.uncompressed = true;
					// The source ends in ".gz" (3 characters) and the target does not, so 3 is
					// taken off the old length before checking whether the name grew.
					report.pathExtended = newPath.length() > path.length() - 3;
					report.size = new File(newPath).length();
				}
			}
			else if (path.endsWith(".dcm")) {	// new file is compressed
				report.compressed = true;
				// Same rule in reverse: the target has 3 extra characters for ".gz", so those do
				// not count as an extended path.
				report.pathExtended = newPath.length() > path.length() + 3;
				report.size = new File(newPath).length();
			}
			else {
				report.pathExtended = newPath.length() > path.length();
				report.size = report.startSize;
			}
		}
		else report.size = report.startSize;
		File newFile		= new File(newPath);
		File dayDir			= newFile.getParentFile().getParentFile().getParentFile();
		// A non-zero result from dicomStore means indexing failed; the file has still been copied
		// to newPath.
		if (0 != dicomStore(dcm.toDicomMessage(), dayDir.getName(), dayDir.getParentFile().getName(), false, newPath, true, report, true)) report.indexingFailed = true;      // failed to add to DB
		return report;
	}//reAnalyzeAndFile(path)


	/**
	 * Builds <root>/<study dir>/<series dir>/<instance file>[.gz] from the Study, Series and SOP
	 * Instance UIDs. The root is the day directory three levels above the current file, with the
	 * first "-ERR" removed from it.
	 */
	private String getUpdatedPath(String path, DicomFile dcm) {
		String key	= NCaseUI.uidToDirectory(dcm.getString("[0x0020][0x000d]"))
						+ NCaseUI.getFileSeparator()
						+ NCaseUI.uidToDirectory(dcm.getString("[0x0020][0x000e]"))
						+ NCaseUI.getFileSeparator()
						+ NCaseUI.uidToFilename(dcm.getString("[0x0008][0x0018]"));
		if (doGzip)	key	+= ".gz";
		String suffixKey	= new File(path).getParentFile().getParentFile().getParent();
		int p	= suffixKey.indexOf("-ERR");
		// Only the first "-ERR" is removed, and only when it is not at index 0. For example,
		// "/db/2x-ERR/day" becomes "/db/2x/day".
		if (0 < p) suffixKey	= suffixKey.substring(0, p)+suffixKey.substring(p+4);
		return suffixKey + NCaseUI.getFileSeparator() + key;
	}//getUpdatedPath(path,dcm)

	/** copyDbFile:copy File within db, options for <-> gzip.*/
	private File copyDBFile(String oldPath, String newPath) throws IOException {
		// Buffer for the copy loop; 64 KiB per read, so a 200 KiB file takes four reads.
		int bufferSize	= 65536;
		boolean retry;
		File newFile	= new File(newPath);
		RandomAccessFile newRaf;
		// If the target already exists, keep it when it is the same object; if it is unreadable,
		// delete it and write over it.
		if (newFile.exists()) {
			try {
				DicomFile existing	= new DicomFile(newPath);
				try {
					// A readable target that differs from the source is an error, so an existing
					// image is never overwritten by another one.
					if (!(new DicomFile(oldPath).equals(existing)))
						throw new IOException("File already exists (other IOD): "+newPath);
					return new File(newPath);
				}
				catch(Exception ex) { throw new IOException("File already exists: "+newPath); }
			}
			catch (Exception ex) {                                                                    /** replace the existing file*/
				newFile.delete();
				newRaf	= new RandomAccessFile(newFile, "rw");
				retry	= true;
			}
		}
		else {
			newFile.getParentFile().mkdirs();
			newRaf	= new RandomAccessFile(newFile, "rw");
			retry	= true;
		}
		FileOutputStream oldRaf				= null;
		InputStream input					= null;
		OutputStream output					= null;
		try {
			oldRaf	= new FileOutputStream(newFile);
			if (oldPath.endsWith(".gz") && !newPath.endsWith(".gz")) { /** decompress*/
				input	= new GZIPInputStream(new FileInputStream(oldPath));
				output	= oldRaf;
			}
			else if (newPath.endsWith(".gz") && !oldPath.endsWith(".gz")) {                          /**compress*/
				input	= new FileInputStream(oldPath);
				output	= new GZIPOutputStream(oldRaf);
			}
			else	{                                                                                     /** copy*/
				input	= new FileInputStream(oldPath);
				output	= oldRaf;
			}
			byte[] ba = new byte[bufferSize];
			int n	= 0;
			// The loop stops as soon as available() reports 0, not when read() returns -1.
			while (0 < input.available()) {
				n	= input.read(ba);
				if (0 < n) output.write(ba, 0, n);
			}
			output.flush();
			output.close();
			// When compressing, closing the GZIP stream also closes the file stream under it, so
			// that stream is only closed by hand when it is not wrapped.
			if (output != oldRaf) oldRaf.close();
			try { newRaf.close(); } catch (Exception ex) {}
			try { input.close(); } catch (Exception ex) {}
			return newFile;
		}
		catch (IOException io) {
			try { input.close(); } catch (Exception ex) {}
			try { output.close(); } catch (Exception ex) {}
			try { oldRaf.close(); } catch (Exception ex) {}
			try { newRaf.close(); } catch (Exception ex) {}
			// retry is set on every path that reaches this point, so a failed copy always removes
			// the partial target.
			if (retry)	try { newFile.delete(); } catch (Exception ex) {}
			throw io;
		}
	}//copyDBFile(oldPath,newPath)

	/** deleteFile:Delete image file and up to two parent dirs which hold only .hd files.
	 */
	private boolean deleteFile(File file) {
		File parentDir	= file.getParentFile();
		// If the delete fails, nothing else changes and false is returned.
		if (!file.delete()) return false;                                                  /** main point - delete the file*/
		String uid		= file.getName();
		// Removes ".dcm.gz" (7 characters) or ".dcm" (4 characters) so the UID matches the record
		// names.
		if (uid.endsWith(".dcm.gz"))		uid	= uid.substring(0, uid.length()-7);
		else if (uid.endsWith(".dcm"))	uid	= uid.substring(0, uid.length()-4);
		try {
			File dir	= parentDir;
			// Goes up at most two levels, the series directory and then the study directory. On
			// the second level the record to drop is named after the series directory.
			for (int i = 0; i < 2; i++) {
				File[] kids = dir.listFiles();
				if (null != kids) {
					for (int z=0; z<kids.length; z++){
						// Any sub-directory, or any file that is not ".hd", means the directory is
						// still in use, so it is kept.
						if (kids[z].isDirectory() || !kids[z].getName().endsWith(".hd")) {  // dir still in use: only drop the record
							deleteRecordEndingWith(dir,uid);
							return	true;
						}
					}
				}
				// If deleteDir fails, it stops without going higher. Files it already removed
				// before failing stay removed.
				if(!deleteDir(dir))
					return true;
				uid = dir.getName();
				dir = dir.getParentFile();
			}
			return	true;
		} catch (Exception ex) { return true; }
	}//deleteFile(File)

	/** Delete directory if it has no sub-dirs.
	 */
	private boolean editDir(File dir) throws IOException { return editDir(dir, false); }

	/** Delete directory, and empty sub-dirs if recursive; files are not deleted.
	 */
	private boolean editDir(File dir, boolean recursive) throws IOException {
		// Stops with false at the first sub-directory it cannot delete (always when not
		// recursive). The directory's own delete fails if files remain in it.
		File kids[] = dir.listFiles();
		if (null != kids)
			for (int i = 0; i < kids.length; i++) {
				if (kids[i].isDirectory()) {
					if (!recursive
					|| !editDir(kids[i], recursive))
						return	false;
				}
			}
		return dir.delete();
	}//editDir(File,recursive)

	/** Delete directory and its files, not recursive.*/
	private boolean deleteDir(File dir) throws IOException { return deleteDir(dir, false); }

	/** deleteDir:Delete directory with its files, and sub-dirs if recursive.*/
	private boolean deleteDir(File dir, boolean recursive) throws IOException {
		// Stops with false at the first child that cannot be deleted. Children already deleted
		// before that stay deleted.
		File kids[] = dir.listFiles();
		if (null != kids)
			for (int i = 0; i < kids.length; i++) {
				if (kids[i].isDirectory()) {
					if (!recursive
					|| !deleteDir(kids[i], recursive))
						return	false;
				}
				else if (!kids[i].delete())
					return	false;
			}
		return dir.delete();
	}//deleteDir(File,recursive)


	/**
	 * Getting first DCM under the path
	 */
	private DicomHdr getFirstDCMUnderPath(String path) throws IOException, Exception {
		DicomFileFilter filter	= new DicomFileFilter(true);
		File kids[] = new File(path).listFiles(filter);
		DicomHdr dcmHdr;
		// Depth-first search following listFiles order. A plain file at this level is returned as
		// soon as it is reached, even if sub-directories come after it.
		if(null != kids)
			for (int i = 0; i < kids.length; i++) {
				if(kids[i].isDirectory()){
					dcmHdr = getFirstDCMUnderPath(kids[i].getPath());
					if(null != dcmHdr)
						return dcmHdr;
				} else{
					return new DicomHdr(kids[i].getPath());
				}
			}
		return null;
	}//getFirstDCMUnderPath(path)

	/** checkLocationOk: null if destination filepath ok, otherwise the conflicts found.
	 */
	private DicomConflict[] checkLocationOk(String filepath, MessageItem item, String peerHostnameID) {
		return	checkLocationOk(filepath, item, peerHostnameID, false);
	}//checkLocationOk(filepath,item,peerHostname)
	private DicomConflict[] checkLocationOk(String filepath, MessageItem item, String peerHostnameID, boolean traceFlag) {
		File file = new File(filepath);
		// If a file already exists at the target, it is checked from the smallest level to the
		// largest: identical file, then study, series, and finally image.
		if (file.exists()) {
			DicomHdr hdr;
			try {
				hdr = new DicomHdr(filepath);
			}
			catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","checkLocationOk: Unreadable file: "+filepath,3);
				// Conflict level 1 (image) is built from the incoming item's SOP Instance UID,
				// with zero sizes.
				DicomConflict[] conflict = new DicomConflict[1];	// unreadable destination counts as image level conflict
				conflict[0] = new DicomConflict(1,
												"[0x0008][0x0018]",
												item.getUID("[0x0008][0x0018]"),
												DicomDict.uniqueInstanceID(item),
												0L, 0L,
												0,
												peerHostnameID, true, false);
				return	conflict;
			}
			if (equivalentFiles(hdr, item, traceFlag))
				return	null;
			if (!equivalentStudy(hdr, item, traceFlag))
				return	listStudyConflicts(hdr, item, peerHostnameID);
			if (!equivalentSeries(hdr, item, traceFlag))
				return	listSeriesConflicts(hdr, item, peerHostnameID);
			return	listImageConflicts(hdr, item, peerHostnameID);
		}
		try {
			File parentDir = file.getParentFile();
			File[] kids = parentDir.listFiles();
			// With no file at the target, the first .dcm or .dcm.gz sibling stands for the series.
			// Only study and series are compared against it.
			if (null != kids) {                                                                         // compare with the first image in the series dir
				for (int i=0; i<kids.length; i++) {
					String child= kids[i].toString();
					if (child.endsWith(".dcm")
					|| child.endsWith(".dcm.gz")) {
						if (kids[i].isDirectory()) {
							NCaseUI.trace("DicomCacheService","checkLocationOk Found .dcm directory! ="+kids[i],3);
							// A directory with a .dcm name is removed and the scan goes on to the
							// next sibling.
							deleteDir(kids[i]); }
						else{
							DicomHdr hdr = new DicomHdr(child);
							if (!equivalentStudy(hdr, item, traceFlag))
								return	listStudyConflicts(hdr, item, peerHostnameID);
							if (!equivalentSeries(hdr, item, traceFlag))
								return	listSeriesConflicts(hdr, item, peerHostnameID);
							return	null;
						}
					}
				}
			}
			if (getDebug() || traceFlag)
				System.out.println("DicomCacheService - checkLocationOK - No images in series, checking study for first available image.");
			DicomHdr hdr = getClosestImageInStudy(parentDir.getParent(),item);
			if(null != hdr){
				String seUID = hdr.getString("[0x0020][0x000e]", "");
				// Trims the incoming Series UID so the comparison is not broken by padding. It
				// stays null if the item has none.
				String siUID = item.getString("[0x0020][0x000e]")!= null? item.getString("[0x0020][0x000e]").trim():item.getString("[0x0020][0x000e]");
				if(seUID.equals(siUID)){
					if(!equivalentSeries(hdr, item, traceFlag)){
						if (getDebug() || traceFlag)
							System.out.println("DicomCacheService - checkLocationOK - Conflict with first found image in series.");
						return listSeriesConflicts(hdr, item, peerHostnameID);
					}
				}
				if (!equivalentStudy(hdr, item, traceFlag)){
					if (getDebug() || traceFlag)
						System.out.println("DicomCacheService - checkLocationOK - Conflict with first found image in study.");
					return listStudyConflicts(hdr, item, peerHostnameID);
				}else if(traceFlag){
					System.out.println("DicomCacheService - checkLocationOK - No conflict with 1st image in study.");
				}
			}else if(getDebug() || traceFlag){
				System.out.println("DicomCacheService - checkLocationOK - No images in study.");
			}
		}
		catch (Exception ex) {
			// Errors are logged only if the target appeared during the check; in every case the
			// result is "no conflict".
			if (file.exists()) {
				NCaseUI.trace("DicomCacheService","checkLocationOk ["+file+"]:"+ex,3);
			} }
		return	null;
	}//checkLocationOk(filepath,item,peerHostnameID,traceFlag)

	private String resolveConflicts(String sopUID, MessageItem item,
	String peerHostname) {
		String destination	= getSopFilePath(sopUID, item);
		DicomConflict[] msgs	= null;
		int checklocResult	= -1;
		int fixLevel		= 0;
		if (getDebug())
			NCaseUI.trace("DicomCacheService","resolveConflicts SOP "+destination+" check location....",99);
		// The level of the first conflict decides the case below: 1 is image, 2 is series, and
		// anything else is study.
		if (null != (msgs = checkLocationOk(destination, item, peerHostname)) && 0 < msgs.length) {
			checklocResult = msgs[0].conflictLevel;
			// Under strict matching, any conflict forces new UIDs at that level.
			if (NCaseUI.getBoolean("DicomServer.strictMatching", false)) {
				System.out.println("DicomCacheService Strict policy for "+msgs.length+" Conflicts at level="+checklocResult);
				fixLevel = 1;
			}
			else {
				if (getDebug()) System.out.println("DicomCacheService analyze "+msgs.length+" Conflicts at level="+checklocResult);
				for (int i = 0; i < msgs.length; i++) {
					if (getDebug()) System.out.println("DicomCacheService conflict["+i+"]="+msgs[i]);
					// A fixAction of 0 anywhere forces new UIDs. Without debug, the loop stops at
					// the first one found.
					if (0 == msgs[i].fixAction) {                                                         // conflict needs new uids
						fixLevel = 1;
						if (!getDebug()) break;
						System.out.println("DicomCacheService conflict["+i+"] requires new uids");
					}
				}
			}
		}
		if (getDebug()) NCaseUI.trace("DicomCacheService","resolveConflicts SOP "+destination+" check location="+checklocResult,99);
		switch (checklocResult) {
		case -1 :	// no conflicts
		case  0 :	break;
		case  1 :                                                                        //Image
			if (0 != fixLevel) {
				sopUID		= getNonConflictingUID(destination, item, 1, peerHostname);
				NCaseUI.trace("DicomCacheService","resolveConflicts Conflicting UID - changed SOPID for "+destination,2);
				dumpConflicts(msgs);
			}
			else {
				String newSOP	= fixConflictingUID(destination, item, 1, peerHostname, msgs);
				// Compared as references on purpose: any new String returned counts as a path
				// change.
				if (newSOP != sopUID) {
					NCaseUI.trace("DicomCacheService","resolveConflicts Conflicting SOP UID - unexpected path change for "+destination,2);
					dumpConflicts(msgs);
					sopUID = newSOP;
				}
			}
			break;
		case  2 :			                                                              //Series
			if (0 != fixLevel) {
				sopUID = getNonConflictingUID(destination, item, 2, peerHostname);
				NCaseUI.trace("DicomCacheService","resolveConflicts Conflicting UID-changed Series UID for "+destination,2);
				dumpConflicts(msgs);
			}
			else
				sopUID = fixConflictingUID(destination, item, 2, peerHostname, msgs);
			break;
		default :	// study
			if (0 != fixLevel) {
				sopUID = getNonConflictingUID(destination, item, 3, peerHostname);
				NCaseUI.trace("DicomCacheService","resolveConflicts Conflicting UID-changed Study UID for "+destination,2);
				dumpConflicts(msgs);
			}
			else
				sopUID = fixConflictingUID(destination, item, 3, peerHostname, msgs);
			break;
		}
		return	sopUID;
	}//resolveConflicts(sopUID,item,peerHostname)

	private void dumpConflicts(DicomConflict[] msgs) {
		if (null == msgs
		|| 1 > msgs.length)	return;
		System.out.println("DICOM UID Conflict Summary...");
		for (int i = 0; i < msgs.length; i++)
			System.out.println("\t("+(i+1)+") "+msgs[i]);
	}//dumpConflicts(msgs)

	/**
	 * Each level also requires every level above it: file, then series, study, patient.
	 */
	private boolean equivalentFiles(Hdr hdr, MessageItem item, boolean traceFlag) { return checkEqual(hdr, item, EQUAL_FILE_KEYS, traceFlag) && equivalentSeries(hdr, item, traceFlag); }

	private boolean checkEqual(Hdr hdr, MessageItem item, String[] keys, boolean traceFlag) {
		for (int k=0; k < keys.length; k++) {
			// Missing keys read as "" on both sides and are compared after trimming, so two
			// missing values match.
			String a	= hdr.getString(keys[k], "").trim();
			String b	= item.getString(keys[k], "").trim();
			if (!a.equals(b)) {
				// A patient name that differs only in formatting is reported as a possible match
				// and does not fail the comparison.
				if ("[0x0010][0x0010]".equals(keys[k])                                                  // name might be formatted differently
				&& couldEqual(a+"+0", b+"+0"))	// possible match
					System.out.println("DicomCacheService checkEqual MAYBE<"+keys[k]+"> "+b+" is "+a+" @"+hdr.path);
				else {
					if (traceFlag)	System.out.println("DicomCacheService checkEqual NO<"+keys[k]+"> "+b+" is "+a+" @"+hdr.path);
					return	false;
				}
			}
		}
		return	true;
	}//checkEqual(hdr,item,keys,traceFlag)

	private boolean equivalentSeries(Hdr hdr, MessageItem item, boolean traceFlag) { return (checkEqual(hdr, item, EQUAL_SERIES_KEYS, traceFlag) && equivalentStudy(hdr, item, traceFlag)); }

	private boolean equivalentStudy(Hdr hdr, MessageItem item, boolean traceFlag) { return checkEqual(hdr, item, EQUAL_STUDY_KEYS, traceFlag) && equivalentPatient(hdr, item, traceFlag); }

	private boolean equivalentPatient(Hdr hdr, MessageItem item, boolean traceFlag) {
		return checkEqual(hdr, item, EQUAL_PATIENT_KEYS, traceFlag);
	}

	private DicomConflict[] listStudyConflicts(Hdr hdr, MessageItem item, String peerHostname) {
		// A study conflict lists both the patient keys and the study keys.
		return listConflicts(3, new String[][] { EQUAL_PATIENT_KEYS, EQUAL_STUDY_KEYS }, hdr, item, peerHostname);
	}

	private DicomConflict[] listSeriesConflicts(Hdr hdr, MessageItem item, String peerHostname) {
		return listConflicts(2, new String[][] { EQUAL_SERIES_KEYS }, hdr, item, peerHostname);
	}

	private DicomConflict[] listImageConflicts(Hdr hdr, MessageItem item, String peerHostname) {
		return listConflicts(1, new String[][] { EQUAL_FILE_KEYS }, hdr, item, peerHostname);
	}

}//DicomCacheService
