package ncase.dicom;
import com.jaltetia.dicom.util.fs.DicomFileFilter;
import com.jaltetia.dicom.util.fs.DicomFilesAgedBetweenFilter;
import com.jaltetia.dicom.util.fs.DicomFilesOlderThanFilter;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;
import ncase.query.SQLListModel;
import ncase.util.DataFileListener;
import ncase.util.NCaseUI;

public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener{
	
	protected SQLListModel sqlConnector;

	/**
	 * Collects per-file results of reanalysis and the counts of database deletions; the
	 * checkLocalFS loop sums these into report lines.
	 */
	private class DbReport{
		public String path;
		public boolean compressed;
		public boolean uncompressed;
		public boolean pathExtended;
		public boolean copied;
		public boolean existed;
		public boolean recover;
		public boolean indexingFailed;
		public int errors;
		public int conflicts;
		public int duplicates;
		public int missing;

		// update reports
		public int allocatedPIDs;
		public int allocatedUIDs;
		public int newFiles;
		public int newPatients;
		public int newStudies;
		public int newSeries;
		public int newImages;
		public int newInstances;
		public int updateFiles;
		public int updatePatients;
		public int updateStudies;
		public int updateSeries;
		public int updateImages;
		public int updateInstances;
		public int deletedFiles;
		public int deletedPatients;
		public int deletedStudies;
		public int deletedSeries;
		public int deletedImages;
		public int deletedInstances;
		
		public double startSize;
		public double size;

		public DbReport(){}
	}
	
	/**
	 * Returns one report per root. A set studyRoot limits the check to that root; otherwise all
	 * local storage roots are checked.
	 */
	public String[][] checkLocalDb(){
		String[] roots;
		if(studyRoot!=null){
			roots = new String[]{studyRoot};
		}else{
			roots = NCaseUI.getLocalStorageRoots();
		}
		String[][] reports = new String[roots.length][];
		for(int i=0;i<roots.length;i++){
			reports[i] = checkLocalFS(roots[i]);
		}
		return reports;
	}
	
	/**
	 * Returns seven lines: the oldest file, the size change, file actions, allocations, creations,
	 * updates, and finally deletions, with folder cleanup appended to the last line.
	 */
	public String[] checkLocalFS(String root){
		String[] report = new String[7];
		long end = System.currentTimeMillis();
		// Returns the current time when the root holds no older file or cannot be listed, which
		// gives exactly one ten-day pass.
		long start = getOldestFile(root);
		// files are checked in periods of ten days, newest first
		long period = 10L*24*60*60*1000;
		report[0] = root+" =>Oldest File: "+new Date(start);
		DbReport r = null; 
		double origLength=0;
		double compressLength=0;
		int totalFiles = 0;
		int errors = 0;
		int unchanged = 0;
		int compressed = 0;
		int uncompressed = 0;
		int copied = 0;
		int deleted = 0;
		int alreadyDeleted = 0;
		int pathExtended =0;
		int alreadyCreated =0;
		int recovered = 0;
		int notIndexed = 0;
		int conflicts = 0;
		int duplicates = 0;
		int allocatedPIDs =0;
		int allocatedUIDs =0;

		int createdFiles = 0;
		int createdPatients = 0;
		int createdStudies = 0;
		int createdSeries = 0;
		int createdImages = 0;
		int createdInstances = 0;

		int updatedFiles = 0;
		int updatedPatients = 0;
		int updatedStudies = 0;
		int updatedSeries = 0;
		int updatedImages = 0;
		int updatedInstances = 0;

		System.out.println("Phase 1 Check all Files("+root+")...");

		// Windows of ten days are walked back from now until the window end passes the oldest file
		// time, so the oldest file still falls in the last window processed.
		while(start<=end){			
			
			String[] list = listAllDCMs(root,end,period);

			if(list!=null){

				System.out.println("Phase 1, Total files in period "+new java.util.Date(end-period)+"=>"+new java.util.Date(end)+"="+list.length);
				
				for(int i=0;i<list.length;i++){
					++totalFiles;
					File f = new File(list[i]);
					// The period lists are built before the loop, so a file can vanish before it
					// is reached; it counts as already deleted.
					if(!f.exists()){
						++alreadyDeleted;
						continue;
					}
					try{
						r = reAnalyzeAndFile(list[i]);
						origLength+= r.startSize;
						compressLength+= r.size;
						errors += r.errors;
						conflicts += r.conflicts;
						duplicates += r.duplicates;
						deleted += r.deletedFiles;
						allocatedPIDs += r.allocatedPIDs;
						allocatedUIDs += r.allocatedUIDs;

						createdFiles += r.newFiles;
						createdPatients += r.newPatients;
						createdStudies += r.newStudies;
						createdSeries  += r.newSeries;
						createdImages += r.newImages;
						createdInstances += r.newInstances;
						updatedFiles += r.updateFiles;
						updatedPatients += r.updatePatients;
						updatedStudies += r.updateStudies;
						updatedSeries  += r.updateSeries;
						updatedImages += r.updateImages;
						updatedInstances += r.updateInstances;
						
						// Only files that reAnalyzeAndFile copied to a new location are cleaned
						// up. If indexing of the copy failed, the copy at r.path is deleted and
						// the source is kept; otherwise the source is deleted.
						if(r.copied){
							++copied;
							if(r.compressed)++compressed;
							if(r.uncompressed)++uncompressed;
							if(r.pathExtended)++pathExtended;
							if(r.existed)++alreadyCreated;
							if(r.recover)++recovered;
							if(r.indexingFailed){
								++notIndexed;
								File f2 = new File(r.path);
								boolean delete = f2.delete();
								if(delete)++deleted;
							}else{
								boolean delete = deleteFile(new File(list[i]));
								if(delete)++deleted;
							}
						}else{
							if(r.indexingFailed)++notIndexed;
							++unchanged;
						}
						
					}catch(Exception e){
						++errors;
						NCaseUI.trace("DicomCacheService","checkLocalDB Exception: "+e, 2);
					}

				}
			}

			report[2] ="Total files="+totalFiles
			+", Compressed="+compressed
			+", Uncompressed="+uncompressed
			+", Unchanged="+unchanged
			+", Extended path="+pathExtended
			+", Already Created="+alreadyCreated
			+", Copied="+copied
			+", Deleted="+deleted
			+", Already Deleted="+alreadyDeleted
			+", Recovered="+recovered
			+", Not Indexed="+notIndexed
			+", Errors="+errors;
			
			report[3] ="Allocated pids="+allocatedPIDs
			+", Allocated uids="+allocatedUIDs
			+", Conflicts="+conflicts
			+", Duplicates="+duplicates
			
			;

			report[4] ="New Files="+createdFiles
			+", New Patients="+createdPatients
			+", New Studies="+createdStudies
			+", New Series="+createdSeries
			+", New Images="+createdImages
			+", New Instances="+createdInstances

			;

			report[5] ="Updated Files="+updatedFiles
			+", Updated Patients="+updatedPatients
			+", Updated Studies="+updatedStudies
			+", Updated Series="+updatedSeries
			+", Updated Images="+updatedImages
			+", Updated Instances="+updatedInstances

			;
			
			// Report lines 2 to 5 are rebuilt on every pass, so after the loop they hold the
			// totals across all periods.
			end-=period;
			
			if(start<=end)System.out.println("Interim report<"+" from "+new Date(end)+">="+report[2]);
			
		}
			
			// Original and new sizes are summed only over files that reanalyzed without an
			// exception; if none did, origLength is 0 and the percentage divides 0.0 by 0.0, which
			// is NaN and casts to 0.
			report[1] ="Original Size = "+origLength
			+", New Size = "+compressLength
			+" ("+((int) (compressLength * 100.0 / origLength) )+"%)";


			System.out.println("Phase 2 Check DB...");
			DbReport rem = removeEmptyFileReferences();
			report[6] ="Deleted Files="+rem.deletedFiles

			+", Deleted Patients="+rem.deletedPatients
			+", Deleted Studies="+rem.deletedStudies
			+", Deleted Series="+rem.deletedSeries
			+", Deleted Images="+rem.deletedImages
			+", Deleted Instances="+rem.deletedInstances
			+", Missing References="+rem.missing
			;

			System.out.println("Phase 3 Clean up file system...");
			int foldersDeleted = removeEmptyFolders();
			report[6] += ", Deleted Folders="+foldersDeleted;
		
			return report;
		}


	/**
	 * Delete folders below the storage roots which hold no files with 'dcm'
	 * in their name, skipping folders modified in the last 10 minutes.
	 */
	private int removeEmptyFolders(){
		String[] roots;
		int totalDeleted=0;
		if(studyRoot!=null){
			roots = new String[]{studyRoot};
		}else{
			roots = NCaseUI.getLocalStorageRoots();
		}
		for(int i=0;i<roots.length;i++){
			totalDeleted += removeEmptyFolders(roots[i],true);
		}
		return totalDeleted;
		
	}

	private int removeEmptyFolders(String name,boolean top){
		return removeEmptyFolders(new File(name),top);
	}
	private int removeEmptyFolders(File file,boolean top){
		String list[];
		int fileCount;
		int totalDeleted=0;
		long age;
		boolean delete;
		try{
			list = file.list();
			if(list==null || list.length<1){
				// The storage root itself is never deleted, even when it is empty.
				if(top) return totalDeleted;
				delete = file.delete();
				if(delete)totalDeleted++;
				return totalDeleted;
			}
			fileCount=0;
			for(int i=0;i<list.length;i++){
				File f = new File(file,list[i]);
				if(f.isDirectory()){
					age = System.currentTimeMillis()-f.lastModified();
					// Subfolders touched within the last ten minutes (600000 ms) are counted as
					// content and not descended into, so a folder still being filled is never
					// removed.
					if(age<600000L){
						fileCount++;
						continue;
					}
					totalDeleted+=removeEmptyFolders(f,false);
				}else if(list[i].toLowerCase(NCaseUI.getSystemLocale()).indexOf("dcm") >=0){
					fileCount++;
				}else if(list[i].endsWith(".hd")){
					continue;
				}else{
					NCaseUI.trace("DicomCacheService","removeEmptyFolders found unexpected file = "+list[i]+" in "+file, 3);
					fileCount++;
				}
			}
			// When nothing counted, every remaining entry is deleted one by one; any entry that
			// fails to delete is counted again, and the folder is kept.
			if(fileCount==0){
				 // delete all remaining files and folders, none of them has a 'dcm' in the name.
				list = file.list();
				if(list!=null && list.length>0){
					for(int i=0;i<list.length;i++){
						delete = (new File(file,list[i])).delete();
						if(!delete){
							fileCount++;
						}
					}
				}
				if(fileCount==0){
					delete = file.delete();
					if(delete)totalDeleted++;
				}
			}
		}catch(Exception ex){
			NCaseUI.trace("DicomCacheService","removeEmptyFolders failed:"+ex, 2);
		}
		return totalDeleted;
	}

	/**
	 * With no connector or no connection, an empty report is returned. Every query failure is
	 * swallowed, so a failed pass just leaves counts at zero.
	 */
	private DbReport removeEmptyFileReferences(){
		String imageUID;
		String path;
		String parentUID;
		Connection con = null;
		Statement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		DbReport report = new DbReport();
		boolean noChildren;
		if(sqlConnector==null){
			return report;
		}
		try{
			con = sqlConnector.openConnection();
		}catch(Exception e){
			return report;
		}
		
		// Instances whose file no longer exists on disk are removed from both InstanceTable and
		// ImageLevel.
		try{
			stmt = con.createStatement();
			stmt.execute("SELECT ImageUID,Path from InstanceTable");
			rs = stmt.getResultSet();
			while(rs.next()){
				imageUID = rs.getString(1);
				path = rs.getString(2);
				// Stored paths may carry a "file:/" prefix; stripping six characters leaves a path
				// that File can resolve, so "file:/data/a.dcm" becomes "data/a.dcm".
				if(path.startsWith("file:/"))path = path.substring(6);
				try{
					if(!(new File(path)).exists()){
						report.missing++;
						removeInstanceFromDb(con, imageUID,path,report);
					}
				}catch(Exception e){
					continue;
				}
			}
			rs.close();
		}catch(Exception e){
		}
		try{stmt.close();}catch(Exception e2){}
		// Empty levels are pruned bottom-up: series first, then studies, then patients. A study
		// only becomes childless after its last series is removed above, so reordering these
		// passes would leave empty parents for the next run.
		try{
			stmt = con.createStatement();
			stmt.execute("SELECT SerInsUID from SeriesLevel");
			rs = stmt.getResultSet();
			while(rs.next()){
				stmt2 = null;
				parentUID = rs.getString(1);
				try{
					stmt2 = con.prepareStatement("SELECT SOPInsUID from ImageLevel WHERE SerParent=?");
					stmt2.setString(1, parentUID);
					stmt2.execute();
					rs2 = stmt2.getResultSet();
					noChildren = (!rs2.next());
					if(noChildren){
						removeSeriesFromDb(con,parentUID,report);
					}
					rs2.close();
				}catch(Exception e){
				}
				try{stmt2.close();}catch(Exception e3){}
			}
		}catch(Exception e){
		}
		try{stmt.close();}catch(Exception e2){}
		try{
			stmt = con.createStatement();
			stmt.execute("SELECT StuInsUID from StudyLevel");
			rs = stmt.getResultSet();
			while(rs.next()){
				stmt2 = null;
				parentUID = rs.getString(1);
				try{
					stmt2 = con.prepareStatement("SELECT SerInsUID from SeriesLevel WHERE StuParent=?");
					stmt2.setString(1, parentUID);
					stmt2.execute();
					rs2 = stmt2.getResultSet();
					noChildren = (!rs2.next());
					if(noChildren){
						removeStudyFromDb(con,parentUID,report);
					}
					rs2.close();
				}catch(Exception e){
				}
				try{stmt2.close();}catch(Exception e3){}
			}
		}catch(Exception e){
		}
		try{stmt.close();}catch(Exception e2){}
		try{
			stmt = con.createStatement();
			stmt.execute("SELECT PatID from PatientLevel");
			rs = stmt.getResultSet();
			while(rs.next()){
				stmt2 = null;
				parentUID = rs.getString(1);
				try{
					stmt2 = con.prepareStatement("SELECT StuInsUID from StudyLevel WHERE PatParent=?");
					stmt2.setString(1, parentUID);
					stmt2.execute();
					rs2 = stmt2.getResultSet();
					noChildren = (!rs2.next());
					if(noChildren){
						removePatientFromDb(con,parentUID,report);
					}
					rs2.close();
				}catch(Exception e){
				}
				try{stmt2.close();}catch(Exception e3){}
			}
		}catch(Exception e){
		}
		try{stmt.close();}catch(Exception e2){}

		return report;
	}

		
	private boolean removeInstanceFromDb(Connection con, String imageUID, String path,DbReport report){
		PreparedStatement stmt = null;
		boolean deleted = false;
		try{
			stmt = con.prepareStatement("Delete from InstanceTable WHERE ImageUID=?");
			stmt.setString(1, imageUID);
			stmt.execute();
			// The counters rise after execute returns, whether or not any row matched.
			report.deletedInstances++;
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","removeInstanceFromDb failed:"+e, 3);
		}
		try{stmt.close();}catch(Exception e3){}
		try{
			stmt = con.prepareStatement("Delete from ImageLevel WHERE SOPInsUID=?");
			stmt.setString(1, imageUID);
			stmt.execute();
			report.deletedImages++;
			deleted = true;
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","removeImageFromDb failed:"+e, 3);
		}
		try{stmt.close();}catch(Exception e3){}
		return deleted;
		
	}

	private boolean removeSeriesFromDb(Connection con, String parentUID,DbReport report){
		PreparedStatement stmt = null;
		boolean deleted = false;
		try{
			stmt = con.prepareStatement("Delete from SeriesLevel WHERE SerInsUID=?");
			stmt.setString(1, parentUID);
			stmt.execute();
			report.deletedSeries++;
			deleted = true;
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","removeSeriesFromDb failed:"+e, 3);
		}
		try{stmt.close();}catch(Exception e3){}
		return deleted;
		
	}

	private boolean removeStudyFromDb(Connection con, String parentUID,DbReport report){
		PreparedStatement stmt = null;
		boolean deleted = false;
		try{
			stmt = con.prepareStatement("Delete from StudyLevel WHERE StuInsUID=?");
			stmt.setString(1, parentUID);
			stmt.execute();
			report.deletedStudies++;
			deleted = true;
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","removeStudyFromDb failed:"+e, 3);
		}
		try{stmt.close();}catch(Exception e3){}
		return deleted;
	}

	private boolean removePatientFromDb(Connection con, String parentUID,DbReport report){
		PreparedStatement stmt = null;
		boolean deleted = false;
		try{
			stmt = con.prepareStatement("Delete from PatientLevel WHERE PatID=?");
			stmt.setString(1, parentUID);
			stmt.execute();
			report.deletedPatients++;
			deleted = true;
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","removePatientFromDb failed:"+e, 3);
		}
		try{stmt.close();}catch(Exception e3){}
		return deleted;
	}

	private long getOldestFile(String root){
		long currentTime = System.currentTimeMillis();
		long oldestTime = currentTime;
		File[] files = null;
		File oldest = null;
		long nextLimit;
		try{
			files = (new File(root)).listFiles(new DicomFilesOlderThanFilter(currentTime));
			// A null listing (missing root) throws here, is swallowed, and the current time is
			// returned.
			for(int i=0; i<files.length;i++){
				if(files[i].lastModified()<oldestTime){
					if(files[i].isDirectory()){
						nextLimit = getOldestFile( files[i].getPath());
						// Directories are recursed into only if their own modification time is
						// older than the best so far, so an old file below a recently modified
						// directory is not seen.
						if(nextLimit<oldestTime){
							oldestTime=nextLimit;
							oldest = files[i];
						}
					}else{
						oldest = files[i];
						oldestTime = oldest.lastModified();
					}
				}
			}
		}catch(Exception e){
		}
		return oldestTime;
		
	}

	/**
	 * Returns null for a null uid, no connector, or no matching rows, never an empty array.
	 */
	private String[] listAllFilesInStudy(String uid){
		if(uid==null)return null;
		if(sqlConnector==null)return null;
		uid = uid.trim();
		String paths[];
		Vector vpaths = new Vector();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			con = sqlConnector.openConnection();
			stmt = con.prepareStatement(
				"SELECT InstanceTable.Path "
				+"FROM SeriesLevel,ImageLevel,InstanceTable "
				+"WHERE SeriesLevel.StuParent=? AND "
				+"SeriesLevel.SerInsUID=ImageLevel.SerParent AND "
				+"ImageLevel.SopInsUID=InstanceTable.ImageUID"
				);
			stmt.setString(1, uid);
			if(stmt.execute()){
				rs = stmt.getResultSet();
				while(rs.next()){
					vpaths.addElement(rs.getString(1));
				}
				rs.close();
			}
			stmt.close();
		}catch(Exception e){
			NCaseUI.trace("DicomCacheService","listAllFilesInStudy failed["+uid+"]:"+e, 2);
		}
		// The connection is closed here, even when the query failed.
		try{con.close();}catch(Exception e2){}
		if(vpaths.size()<1) return null;
		paths = new String[vpaths.size()];
		for(int i=0; i<paths.length;i++){
			paths[i]=(String) vpaths.elementAt(i);
		}

		return paths;
	}
	
	private String[] listAllDicomFiles(String root){
		return listAllDCMs(root, new DicomFileFilter(true));
	}
	/**
	 * Subdirectory results are gathered as String[] and files as String in one Vector, then
	 * flattened in two passes: a count, then a copy. Any failure, including a missing root,
	 * returns null, and a subtree that fails is silently left out.
	 */
	private String[] listAllDCMs(String root, FileFilter ff){
		
		try{
			File[] files = (new File(root)).listFiles(ff);
			Vector v = new Vector();
			for(int i=0;i<files.length;i++){
				if(files[i].isDirectory()){
					String[] temp = listAllDCMs(files[i].getPath(),ff);
					if(temp!=null)v.addElement(temp);
				}else{
					v.addElement(files[i].getPath());
				}
			}
			int count=0;
			Object o;
			for(int i=0; i<v.size();i++){
				o = v.elementAt(i);
				if(o instanceof String){
					++count;
				}else{
					count+=((String[])o).length;
				}
			}
			String[] list = new String[count];
			int y=0;
			for(int i=0; i<v.size();i++){
				o = v.elementAt(i);
				if(o instanceof String){
					list[y++]=(String)o;
				}else{
					String[] l2 = (String[])o;
					for(int k=0;k<l2.length;k++){
						list[y++]=l2[k];
					}
				}
			}
			return list;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * The filter is given the window as (end, end - delta), newest bound first.
	 */
	private String[] listAllDCMs(String root, long end, long delta){
		return listAllDCMs(root, new DicomFilesAgedBetweenFilter(end,end-delta));
	}
	
}
