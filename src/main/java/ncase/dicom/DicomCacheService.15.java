package ncase.dicom;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import ncase.query.SQLListModel;
import ncase.util.DataFileListener;
import ncase.util.NCaseUI;

/**
 * Data Cache maintenance service
 *
 */
public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener {

	/**
	 * Database access for all cache queries; when null, the lookup methods return their defaults
	 * (null, or true for the "has" checks), deletes return false, and isEmptyStudy/isEmptySeries
	 * fall back to scanning the folder.
	 */
	protected SQLListModel sqlConnector;

	/**
	 * Get studyUID for series ID
	 * 
	 * @param 	seriesUID 	The series UID
	 * @return	studyUID of the parent study 	
	 */
	public String getStudyUidForSeries( String seriesUID ) {
		String studyUID = null;
		if( sqlConnector==null ) {
			NCaseUI.trace("DicomCacheService", "getStudyUidForSeries "+seriesUID+" : No DB Connection", 2);
			return studyUID;
		}
		Connection c = null;
		String query=null;
		try {
			c = sqlConnector.openConnection();
			if( null == c ) {
				NCaseUI.trace("DicomCacheService", "getStudyUidForSeries "+seriesUID+" : No DB Driver?", 2);
				return studyUID;
			}
			query = "SELECT StuParent FROM SeriesLevel WHERE SerInsUID=?";
			PreparedStatement st = c.prepareStatement(query);
			st.setString(1, seriesUID);
			if( st.execute() ) {
				ResultSet rs = st.getResultSet();
				if( rs.next() ) {
					studyUID = rs.getString(1);
				}
				try{
					rs.close();
				} catch(Exception ex) {}
			}
			try{
				st.close();
			} catch(Exception ex) {}
		} catch(SQLException sqe) {
			NCaseUI.trace("DicomCacheService", "getStudyUidForSeries["+seriesUID+"] failed<"+query+">: "+sqe, 2);
		}
		// c is still null if openConnection threw; the NullPointerException from close() is
		// swallowed here.
		try {
			c.close();
		}catch(Exception ex){}
		return studyUID;
	}

	/**
	 * check if series has any image level entries
	 * 
	 * @param 	seriesUID 	The series UID
	 * @return	true if it has any images 	
	 */
	public boolean seriesHasImages( String seriesUID ) {
		// Defaults to true so that, without a database or on a query error, the series is treated
		// as non-empty and callers never delete its parent on uncertain information.
		boolean ret = true;
		if( sqlConnector==null ) {
			NCaseUI.trace("DicomCacheService", "seriesHasImages "+seriesUID+" : No DB Connection", 2);
			return ret;
		}
		Connection c = null;
		try {
			c = sqlConnector.openConnection();
			if( null == c ) {
				NCaseUI.trace("DicomCacheService", "seriesHasImages "+seriesUID+" : No DB Driver?", 2);
				return ret;
			}
			PreparedStatement st = c.prepareStatement("Select * FROM ImageLevel where SerParent=?");
			st.setString(1, seriesUID);
			if( st.execute() ) {
				ResultSet rs = st.getResultSet();
				ret = rs.next();
				try{
					rs.close();
				} catch(Exception ex) {}
			}
			try {
				st.close();
			} catch(Exception ex) {}
		} catch(SQLException sqe) {
			NCaseUI.trace("DicomCacheService", "Cannot determine if series has images: "+sqe, 2);
		}
		try {
			c.close();
		}catch(Exception ex){}
		return ret;
	}

	/**
	 * check if study contain series
	 * 
	 * @param 	studyUID 	The study UID
	 * @return	true if it contains any series	
	 */
	public boolean studyHasSeries( String studyUID ) {
		// Defaults to true for the same reason: an unknown answer must not make deleteSeries(uid,
		// true) remove the parent study.
		boolean ret = true;
		if( sqlConnector==null ) {
			NCaseUI.trace("DicomCacheService", "studyHasSeries "+studyUID+" : No DB Connection", 2);
			return ret;
		}
		Connection c = null;
		try {
			c = sqlConnector.openConnection();
			if( null == c ) {
				NCaseUI.trace("DicomCacheService", "studyHasSeries "+studyUID+" : No DB Driver?", 2);
				return ret;
			}
			PreparedStatement st = c.prepareStatement("Select * FROM SeriesLevel where StuParent=?");
			st.setString(1, studyUID);
			if( st.execute() ) {
				ResultSet rs = st.getResultSet();
				ret = rs.next();
				try{
					rs.close();
				} catch(Exception ex) {}
			}
			try {
				st.close();
			} catch(Exception ex) {}
		} catch(SQLException sqe) {
			NCaseUI.trace("DicomCacheService", "Cannot determine if study has series: "+sqe, 2);
		}
		try {
			c.close();
		}catch(Exception ex){}
		return ret;
	}



	/**
	 * delete series database entry from folder/data sources.
	 * 
	 * The referenced image files must be deleted separately if required. 
	 * 
	 * @param 	SeriesUID	the series uid
	 * @return	True if series is deleted successfully
	 */
	public boolean deleteSeries( String SeriesUID ) {
		if( sqlConnector==null ) {
			NCaseUI.trace("DicomCacheService", "deleteSeries "+SeriesUID+" : No DB Connection", 2);
			return false;
		}

		String query = null;
		Connection c = null;
		try {
			c = sqlConnector.openConnection();
			if( null == c ) {
				NCaseUI.trace("DicomCacheService", "deleteSeries "+SeriesUID+" : No DB Driver?", 2);
				return false;
			}

			// First of all, delete all the images reference by this series
			query = "SELECT SopInsUID FROM ImageLevel WHERE SerParent=?";
			PreparedStatement st = c.prepareStatement(query);
			st.setString(1, SeriesUID);
			if( st.execute() ) {
				ResultSet rs = st.getResultSet();
				while (rs.next()) {
					String imageUID = rs.getString(1);
					if (!deleteInstance(imageUID))
						return false;
				}
				try{
					rs.close();
				} catch(Exception ex) {}
			}
			
			try{
				st.close();
			} catch(Exception ex){}
			
			query = "Delete FROM SeriesLevel where SerInsUID=?";
			st = c.prepareStatement(query);
			st.setString(1, SeriesUID);
			st.execute();
			
			try {
				st.close();
			} catch(Exception ex) {}
			
		} catch(SQLException sqe) {
			try {
				c.close();
			}catch(Exception ex){}
			NCaseUI.trace("DicomcacheService", "deleteSeries["+SeriesUID+"] failed<"+query+">: "+sqe, 2);
			return false;
		}
		try {
			c.close();
		}catch(Exception ex){}
		return true;
	}

	
	/**
	 * delete series database entry from all folder/data  sources.
	 * then delete the parent study, if there  are no more series found.
	 * 
	 * The referenced image files must be deleted separately if required. 
	 * 
	 * @param 	SeriesUID
	 * @param 	deleteStudyIfEmpty if true, also delete parent study if all series deleted
	 * @return	True if series is deleted successfully
	 */
	public boolean deleteSeries( String SeriesUID, boolean deleteStudyIfEmpty ) {
		// The parent study must be read before the series row is deleted, since StuParent is lost
		// once the row is gone. A series with no recorded study is not deleted and yields false.
		String studyUID = getStudyUidForSeries(SeriesUID);
		if( null != studyUID ) {
			boolean ret = deleteSeries(SeriesUID);
			if( ret && deleteStudyIfEmpty ) {
				// The study is removed only after a successful series delete and only when
				// studyHasSeries reports no remaining series; a failed check counts as "has
				// series".
				if( ! studyHasSeries( studyUID ) )
					deleteStudy( studyUID );
			}
			return ret;
		}
		return false;
	}

	/**
	 * delete study database entry from all folder/data sources.
	 * The referenced image files must be deleted separately if required.
	 * The referenced series database entry is also deleted  from all folder/data sources.
	 * 
	 * @param 	StudyUID
	 * @return	True if study is deleted successfully
	 */
	public boolean deleteStudy( String StudyUID ) {
		if( sqlConnector==null ) {
			NCaseUI.trace("DicomCacheService", "deleteStudy "+StudyUID+" : No DB Connection", 2);
			return false;
		}
		
		String query = null;
		Connection c = null;
		try {
			c = sqlConnector.openConnection();
			if( null == c ) {
				NCaseUI.trace("DicomCacheService", "deleteStudy "+StudyUID+" : No DB Driver?", 2);
				return false;
			}

			// First of all delete all the series referenced by this study
			query = "SELECT SerInsUID FROM SeriesLevel WHERE StuParent=?";
			PreparedStatement st = c.prepareStatement(query);
			st.setString(1, StudyUID);
			if( st.execute() ) {
				ResultSet rs = st.getResultSet();
				while (rs.next()) {
					String seriesUID = rs.getString(1);
					if (!deleteSeries(seriesUID))
					{
						NCaseUI.trace("DicomCacheService", "deleteStudy: Unabled to delete contained series ["+ seriesUID +"]", 2);
						try {st.close();}catch(Exception e){}
						try {rs.close();}catch(Exception e){}
						try {c.close();}catch(Exception e){}
						return false;
					}
				}
				try{
					rs.close();
				} catch(Exception ex) {}
			}
			
			try{
				st.close();
			} catch(Exception ex){}
			
			query = "Delete FROM StudyLevel where StuInsUID=?";
			st = c.prepareStatement(query);
			st.setString(1, StudyUID);
			st.execute();
			
			try {
				st.close();
			} catch(Exception ex) {}
			
		} catch(SQLException sqe) {
			try {
				c.close();
			}catch(Exception ex){}
			NCaseUI.trace("DicomCacheService", "deleteStudy["+StudyUID+"] failed<"+query+">: "+sqe, 2);
			return false;
		}
		try {
			c.close();
		}catch(Exception ex){}
		return true;
	}

	/**
	 * Check if the  database is accessible
	 * if the database is not accessible then it is  better to not do any delete ops
	 */
	public boolean checkConnection( ) {
		try {
			Connection c = sqlConnector.openConnection();
			if( null == c )
				return false;
			try {
				c.close();
			} catch(Exception ex) {}
			return true;
		}catch(Exception ex) {
			return false;
		}
	}

	/**
	 * Delete - Deletes the record. Do not abort for non-existant records
	 *
	 * @param level - The level of the delete query
	 *
	 * @param studyUID - The unique Study UID
	 * @param seriesUID - The unique Series UID
	 * @param sopUID - The unique SOP instance UID
	 * @param err - receives the error comment on failure
	 *
	 * @return status
	 *
	 */
	public Status delete(
			QueryLevel level,
			String studyUID,
			String seriesUID,
			String sopUID,
			DicomErrorListener err) throws DicomException {

		QueryLevel ql = level;
		boolean cont = true;
		String studyPath, seriesPath=null, instancePath=null;

		// A missing study folder ends the call with OK after dropping the study rows, so a
		// repeated delete of the same study stays harmless.
		studyPath = getPathToStudy(studyUID);
		if( null == studyPath ) {
			NCaseUI.trace("DicomCacheService","Study folder not found during delete for: "+studyUID, 3);
			// Let the database be in synch if possible, because this condition is already alarming ?
			deleteStudy(studyUID);
			return Status.OK; // There is nothing to delete anyway
		}

		// resolve the appropriate path to start removing source files
		if ( 2 > level.getLevel() ) seriesPath = getPathToSeries(seriesUID);
		if ( 1 > level.getLevel() ) instancePath = getImagePath(sopUID);

		// Now delete each level moving from Instance to Study
		while (cont && ql != null)
		{
			// delete all children in decreasing order
			try {
				switch(ql.getLevel())
				{
				case 3: // patient
					err.setErrorComment("Patient level delete not allowed.");
					return Status.PERMISSION_DENIED;

				case 2: // study
					// The return value is ignored; the folder is removed even if the database
					// delete failed.
					deleteStudy(studyUID); // This should delete all contained series in it already.
					NCaseUI.trace("DicomCacheService","delete study uid: "+studyUID+" Ok", 3);
					File fso = new File(studyPath);
					// A failed directory delete counts as failure only if the folder still exists;
					// a folder that was already gone is logged and treated as done.
					if( !deleteDir(fso, true) ) {
						if( fso.exists() ) {
							err.setErrorComment("Unable to delete study directory "+ studyUID +" - Delete failed for "+studyPath);
							return Status.FAILED;
						}
						NCaseUI.trace("DicomCacheService","Study folder not found during delete: "+studyPath, 3);
					}
					cont = false;
					break;

				case 1: // series
					deleteSeries(seriesUID); // This should delete all contained images in it
					NCaseUI.trace("DicomCacheService","delete series uid: "+seriesUID+" Ok", 3);
					// The database rows are already gone, so study counters are refreshed before
					// reporting the missing folder.
					if( null == seriesPath ) {
						// Dont cancel the operation if the folder was not found. The DB delete was successfull
						NCaseUI.trace("DicomCacheService","Series not found during delete: "+seriesUID, 3);
						err.setErrorComment("Series not found "+ seriesUID);
						updateModalitiesInStudy(studyUID);
						updateSeriesAndImageCountInStudy(studyUID, null);
						return Status.FIND_NO_STUDY;
					}
					File fs =  new File(seriesPath);
					if( !deleteDir( fs, true) ) {
						if( fs.exists() ) {
							err.setErrorComment("Unable to delete series "+ seriesUID);
							return Status.FAILED;
						}
						NCaseUI.trace("DicomCacheService","Series folder not found during delete: "+seriesPath, 3);
					}
					// The series delete emptied the study, so the loop climbs to the study level
					// and removes it as well; otherwise only the study's cached modalities and
					// counts are refreshed.
					if( isEmptyStudy(studyUID, studyPath) ) {
						// TODO: Check and Delete/update modalities string 
						ql = ql.getNextLevel();
						cont = true;
						break;
					}
					updateModalitiesInStudy(studyUID);
					updateSeriesAndImageCountInStudy(studyUID,null);
					cont = false;
					break;

				case 0: // image
					deleteInstance(sopUID);
					NCaseUI.trace("DicomCacheService","delete sop uid: "+sopUID+" Ok", 3);
					if( null == instancePath ) {
						// Dont cancel the operation if the file was not found. The DB delete was successfull
						NCaseUI.trace("DicomCacheService","Instance not found during delete: "+sopUID, 3);
						err.setErrorComment("Instance not found "+ sopUID);
						return Status.FIND_NO_STUDY;
					}
					File fi = new File(instancePath);
					// Same rule as for folders: a failed delete is an error only while the file
					// still exists.
					if( !fi.delete() ) {
						if( fi.exists() ) {
							err.setErrorComment("Unable to delete instance "+ sopUID);
							return Status.FAILED;
						}
						NCaseUI.trace("DicomCacheService","Instance not found during delete: "+instancePath, 3);
					}
					// seriesPath is used only when there is no database; it is non-null here
					// because an image-level delete resolves the series path too.
					if( isEmptySeries(seriesUID, seriesPath) ) {
						ql = ql.getNextLevel();
						cont = true;
						break;
					}
					// Passing seriesUID forces that series' image count to be recounted and
					// stored, since it just lost an image.
					updateSeriesAndImageCountInStudy(studyUID,seriesUID);
					cont = false;
					break;

				default:
					NCaseUI.trace("DicomCacheService","Unknown query level reached on delete: "+ql.getLevel(), 3);
					err.setErrorComment("Delete failed : Unknown query level "+ql);
					return Status.FAILED;
				}
			} catch (Exception dx) {
				err.setErrorComment("Delete failed : "+dx);
				return Status.FAILED;
			}
		}
		return Status.OK;
	}

	/**
	 * Reports whether the folder holds anything besides ".hd" database files and "~" backup files;
	 * any subdirectory counts. listFiles returns null for a missing or unreadable path, which
	 * would throw here.
	 */
	private boolean isAnythingOtherThanDbFilesLeft( String path ) {
		File folder =  new File(path);
		File[] list = folder.listFiles();
		for ( int i = 0 ; i < list.length ; i++ ) {
			if ( list[i].isDirectory()
				 || ( list[i].getName().endsWith(".hd") == false && list[i].getName().endsWith("~") == false ) )
				return true;
		}
		return false;
	}

	private boolean isEmptyStudy( String StudyUID, String path ) {
		if( sqlConnector==null ) {
			return ( ! isAnythingOtherThanDbFilesLeft(path) );
		}
		Connection c = null;
		// Starts false, so a failed or unavailable check reports "not empty" and delete stops
		// climbing instead of removing the parent.
		boolean ret = false;
		try {
			c = sqlConnector.openConnection();
			if( null != c ) {
				String query = "SELECT * FROM SeriesLevel WHERE StuParent=?";
				PreparedStatement st = c.prepareStatement(query);
				st.setString(1, StudyUID.trim());
				st.execute();
				ResultSet rs = st.getResultSet();
				ret = ! rs.next() ;
				try{st.close();}catch(Exception ex){}
			}
		} catch(Exception sqe) {
			NCaseUI.trace("DicomCacheService", "isEmptyStudy ["+StudyUID+"] Check failed:"+sqe, 2);
		}
		try{c.close();} catch(Exception ex){}
		return ret;
	}

	private boolean isEmptySeries( String SeriesUID, String path ) {
		if( sqlConnector==null ) {
			return ( ! isAnythingOtherThanDbFilesLeft(path) );
		}
		Connection c = null;
		boolean ret = false;
		try {
			c = sqlConnector.openConnection();
			if( null != c ) {
				String query = "SELECT * FROM ImageLevel WHERE SerParent=?";
				PreparedStatement st = c.prepareStatement(query);
				st.setString(1, SeriesUID.trim());
				st.execute();
				ResultSet rs = st.getResultSet();
				ret = ! rs.next() ;
				try{st.close();}catch(Exception ex){}
			}
		} catch(Exception sqe) {
			NCaseUI.trace("DicomCacheService", "isEmptySeries ["+SeriesUID+"] Check failed:"+sqe, 2);
		}
		try{c.close();}catch(Exception ex){}
		return ret;
	}

	public void updateModalitiesInStudy( String Uid ) {
		Connection c = null;
		String query="";
		// Null modalities means there is nothing to store, so the method returns before touching
		// the database.
		String modalities = this.getModalitiesInStudy(Uid);
		if( modalities==null ) {
			return;
		}
		if( sqlConnector == null ) {
			// TODO: update the exif.db in study folder
			System.out.println("DicomCacheService update local studydb.hd with modalities="+modalities+" Unsupported op");
			return;
		}
		try {
			c = sqlConnector.openConnection();
			if( null != c ) {
				query = "UPDATE StudyLevel Set modalities=? WHERE StuInsUID=?";
				PreparedStatement st = c.prepareStatement(query);
				st.setString(1, modalities);
				st.setString(2, Uid.trim());
				st.executeUpdate();
				try{st.close();}catch(Exception ex){}
			}
		} catch(Exception sqe) {
			NCaseUI.trace("DicomCacheService", "updateModalities in Study: "+Uid+" Updated failed["+query+"]:"+sqe, 2);
		}
		try{c.close();}catch(Exception ex){}
	}

	/**
	 * Recomputes NumStuRelSer and NumStuRelIma for a study from its series rows. A stored
	 * NumSerRelIma of 0 is taken as "not set" and recounted from ImageLevel; the series equal to
	 * limitUID is always recounted. Recounted values are written back only when limitUID is
	 * non-null, e.g. limitUID = "A" with series A stored 5 and real 4, B stored 3: A is recounted
	 * to 4 and saved, and the study gets 2 series, 7 images.
	 */
	private void updateSeriesAndImageCountInStudy( String studyUID, String limitUID ) {
		Connection c = null;
		if( sqlConnector==null ) {
			// TODO: update the exif.db in study folder
			return;
		}
		try {
			// No null check on the connection; a null connection throws inside the try and is only
			// logged.
			c = sqlConnector.openConnection();
			int nSeries=0;
			int nImages=0;
			ResultSet rs = null;
			String seriesUID;
			int numImagesOfSeries;
			PreparedStatement to = c.prepareStatement("SELECT SerInsUID,NumSerRelIma from SeriesLevel WHERE StuParent=?");
			to.setString(1, studyUID);
			if( to.execute() ) {
				rs = to.getResultSet();
				while( rs.next() ) {
					seriesUID = rs.getString(1);
					numImagesOfSeries = rs.getInt(2);
					// numImagesOfSeries is reset per row from column 2, so a count from an earlier
					// series never carries over.
					if( numImagesOfSeries==0 || ( limitUID!=null && limitUID.equals(seriesUID) ) ) {
						// this field is not set.. so determine it ? - slow ops.
						PreparedStatement tp = c.prepareStatement("SELECT Count(SopInsUID) from ImageLevel WHERE SerParent=?");
						tp.setString(1, seriesUID);
						if( tp.execute() ) {
							ResultSet rr = tp.getResultSet();
							if( rr.next() )
								numImagesOfSeries = rr.getInt(1);
							rr.close();
						}
						try{
							tp.close();
						} catch(Exception ex) {}
						if( limitUID!=null ) {
							// we can update the value
							tp = c.prepareStatement("UPDATE SeriesLevel SET NumSerRelIma=? WHERE SerInsUID=?");
							tp.setInt(1, numImagesOfSeries);
							tp.setString(2, seriesUID);
							tp.execute();
							try{
								tp.close();
							}catch(Exception ve){}
						}
					}
					nImages += numImagesOfSeries;
					nSeries++;
				}
				try{
					to.close();
				} catch(Exception ops) {}
			}
			// Written even when the select returned no result set, in which case the study gets 0
			// series and 0 images.
			to = c.prepareStatement("UPDATE StudyLevel SET NumStuRelSer=?,NumStuRelIma=? WHERE StuInsUID=?");
			to.setInt(1, nSeries);
			to.setInt(2, nImages);
			to.setString(3, studyUID);
			to.executeUpdate();
			try{to.close();}catch(Exception xol){}
		} catch(Exception sqe) {
			NCaseUI.trace("DicomCacheService", "updateSeriesAndImageCount in Study: "+studyUID+" Update failed:"+sqe, 2);
		}
		try{c.close();}catch(Exception ex){}
	}
}
