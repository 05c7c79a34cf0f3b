package com.jaltetia.dicom.util.fs;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import ncase.dicom.DicomErrorListener;
import ncase.dicom.DicomException;
import ncase.dicom.QueryLevel;
import ncase.dicom.Status;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Class to perform cross SCP handling of common file system tasks in the 
 * DICOM cache.
 * 
 */
public class ArchiveFS
{

	private String mRoot;
	
	public ArchiveFS(String root) {
		if (null == root) {
			root = NCaseUI.getLocalStudyRoot();
		}
		mRoot = root;
	}
	
	
	/**
	 * Deletes at the requested level, then climbs to study level while the emptied parent holds
	 * only .hd files. Patient level is refused.
	 */
	public Status delete(QueryLevel level,
			    		String studyUid,
			    		String seriesUid,
			    		String imageUid,
			    		DicomErrorListener err)
			throws DicomException
	{
		// This is a working copy that the loop advances through getNextLevel, so level keeps the
		// requested value.
		QueryLevel aLevel = level;
		String studyPath = findLocalStudy(studyUid);
        if (null == studyPath) {
            err.setErrorComment("Study not found " + studyUid);
            return Status.FIND_NO_STUDY;
        }
        String seriesPath = null;
        String imagePath = null;   
        // levels below study (series = 1, image = 0) need the series path
        if (2 > level.getLevel()) {
        	 seriesPath = findPath(studyPath, NCaseUI.uidToDirectory(seriesUid), 1);
        }
        // Only an image-level delete needs the file path. It stays null when the series was not
        // found.
        if (1 > level.getLevel()) {
       		imagePath = findFilePath(seriesPath, NCaseUI.uidToFilename(imageUid));
       	}
        while (aLevel != null) {
        	try
        	{
	        	switch (aLevel.getLevel()) {
	        		case 0:
	        			// A missing instance reports FIND_NO_STUDY, the same status as a missing
	        			// study.
	        			if (null == imagePath) {
	        				NCaseUI.trace("ArchiveFS", "Instance not found during delete: " + imageUid, 3);
	        				err.setErrorComment("Instance not found " + imageUid);
	        				return Status.FIND_NO_STUDY;
	        			}
	        			if (!new File(imagePath).delete()) {
	        				err.setErrorComment("Unable to delete image file " + imageUid);
	        				return Status.FAILED;
	        			} else {
	        				// The record is removed only after the file itself is gone. A failed
	        				// file delete leaves the db entry in place.
	        				deleteRecordEndingWith(new File(seriesPath), imageUid);
	        			}
	        			// If only .hd files remain, the series is treated as empty and the next
	        			// pass deletes it.
	        			if (!isAnythingOtherThanDbFilesLeft(seriesPath)) {
	        				aLevel = aLevel.getNextLevel();
	        			} else {
	        				return Status.OK;
	        			}
	        			break;
	        		case 1:
	        			if (null == seriesPath) { 
	        				NCaseUI.trace("ArchiveFS", "Series not found during delete: " + seriesUid, 3);
	        				err.setErrorComment("Series not found "+seriesUid);
	        				return Status.FIND_NO_STUDY;
	        			}
	        			// Forced, so nested directories under the series are removed as well.
	        			if (!deleteDir(new File(seriesPath), true)) {
	        				err.setErrorComment("Unable to delete series directory "+seriesUid);
	        				return Status.FAILED;
	        			} else {
	        				deleteRecordEndingWith(new File(studyPath), seriesUid);
	        			}
	        			if (! isAnythingOtherThanDbFilesLeft(studyPath)) {
	        				aLevel = aLevel.getNextLevel();
	        			} else {
	        				return Status.OK;
	        			}
	        			break;
	        		
					case 2:
						// The study directory is removed recursively. Its record lives in the db
						// of the parent directory.
						if (!deleteDir(new File(studyPath), true)) {
							err.setErrorComment("Unable to delete study directory "+studyUid);
							return Status.FAILED;
						}
						deleteRecordEndingWith(new File(studyPath).getParentFile(), studyUid);
						// Study is the top deletable level, so the climb stops here.
						aLevel = null;
						break;
					case 3:
						err.setErrorComment("Patient level delete not allowed.");
						return Status.PERMISSION_DENIED;
					default:
						NCaseUI.trace("ArchiveFS", "Unknown query level reached on delete: " + aLevel.getLevel(), 3);
	        			return Status.FAILED;
					}
	    			
        		
        	} catch (IOException e) {
        		return Status.FAILED;
        	}
        }
        return Status.OK;
	}
	
	/**
	 * Returns true on the first subdirectory or non-.hd file. A directory holding only .hd files
	 * counts as empty.
	 */
	private boolean isAnythingOtherThanDbFilesLeft(String path) {
		File path2FS = new File(path);
		File[] remainingItems = path2FS.listFiles();
		for (int itemNr = 0; itemNr < remainingItems.length; itemNr++) {
			if (remainingItems[itemNr].isDirectory() || !remainingItems[itemNr].getName().endsWith(".hd")) {
				return true;
			}
		}
		return false;
	}	
	
    /** Recursively find a local study, return its local path; null if not found.
     *  @param uid The study instance UID.
     */
    protected String findLocalStudy(String uid) {
        String dir = mRoot;
        // A "file:/" URL prefix (6 characters) is removed so the root can be used as a plain path.
        if (dir.startsWith("file:/")) {
            dir = dir.substring(6);
        }
        return findPath(dir, NCaseUI.uidToDirectory(uid), 2);
    }

    /** Recursively find a local directory, given a top level path, return local
     *  version; null if not found.
     *  @param dir The directory we're looking under.
     *  @param uid The requested (top) uid.
     *  @param depth How deeply to look (recursively).
     */
    protected String findPath(String dir, String uid, int depth) {
        try {
            File f = new File(dir);
            if (uid.equals(f.getName())) {
            	return f.toString();
            }
            if (uid.endsWith(f.getName())) {
            	NCaseUI.trace("DicomCacheService","findPath truncated uid "+uid+" found "+f.getName(), 3);
            	return f.toString();
            }
            if (!f.isDirectory())
                return null;
            File[] kids = f.listFiles();
            for (int i=0; i<kids.length; ++i) {
                // The depth test applies to the parent, so children are searched while depth >= 0.
                // With depth 2, that reaches three levels below dir.
                if (kids[i].isDirectory() && (depth >= 0)) {
                    String ppath = findPath(kids[i].toString(), uid, depth-1);
                    if (ppath != null) {
                        return ppath;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Recursively find a local file, given a directory path, return local
     *  version; null if not found.
     *  @param dir The directory we're looking under.
     *  @param uid The requested (top) uid.
     */
    protected String findFilePath(String dir, String uid) {
	    try {
	        File d = new File(dir);
	        if (!d.isDirectory())
	            return null;
	        File[] kids = d.listFiles();
	        for (int i=0; i<kids.length; ++i) {
	            if (!kids[i].isDirectory()) {
	                // first check if the given UID string matches the file name
	                if (kids[i].getName().equals(uid)) {
	                    return kids[i].toString();
	                }     
	                // check if a part of UID matches filename
	                if(uid.endsWith(kids[i].getName())) {
	                    return kids[i].toString();
	                }     
	                // toggle the ".gz" suffix and check again
	                if(uid.endsWith(".gz")) 
	                        uid = uid.substring(0, (uid.length()-3));
	                else 
	                  uid = uid+".gz";
	                
	                if(kids[i].getName().equals(uid)) {
	                    return kids[i].toString();
	                }
	                // check if a part of UID matches filename
	                if(uid.endsWith(kids[i].getName())) {
	                    return kids[i].toString();
	                }     
	            }
	        }
	        return null;
	    } catch (Exception e) {
	        return null;
	    }
	}

	/**
	 * Deletes one instance file and then walks up at most two directories, removing each one left
	 * with only .hd files. The entry is then removed from the nearest db that remains.
	 */
	public boolean deleteFile(File actualFile)
		throws IOException {

		File series = actualFile.getParentFile();
		if (!actualFile.delete()) {
			return false;
		}

		// The key is the file name without ".dcm.gz" (7 characters) or ".dcm" (4 characters).
		String name = actualFile.getName();
		if (name.endsWith (".dcm.gz")) {
			name = name.substring(0, name.length()-7);
		} else if (name.endsWith(".dcm")) {
			name = name.substring(0, name.length()-4);
		}
      // start in the series folder and delete it if nothing but db files is left
      int depth = 0;
      File lastDir = series;  // we will go up the tree as long as it is empty
      while (depth < 2) {
         File[] files = lastDir.listFiles();
         if (files != null) {
				for(int i = 0; i < files.length;i++) {
					// When something other than .hd files remains, the current name is removed
					// from this directory's db and the walk stops.
					if (files[i].isDirectory() || !files[i].getName().endsWith(".hd")) {
						System.out.println("Delete record: "+name+" in "+lastDir.getPath()+" "+deleteRecordEndingWith(lastDir, name));
						return true;
					}
				}
			}
			// Non-forced, so a directory that still has subdirectories stops the walk.
			if (!deleteDir(lastDir)) {
				break;
			}
         // we have now deleted the dir and will add one level to  the spill name
			name = lastDir.getName();
			lastDir = lastDir.getParentFile();
         depth++;
      }
		deleteRecordEndingWith(lastDir, name);
		return true;
	}

   /**
    * Looks up the key as given, trimmed. If that fails, it maps a filename-style id back to the
    * stored uid. Returns true only when an entry was removed and flushed.
    */
   private boolean deleteRecordEndingWith(File dir, String uid) {
      Hdr hdr = null;
		try {
         hdr = getHdr(dir);
			if (null == hdr) {
				System.out.println("No db found.");
				return false;
			}
			if (!hdr.containsKey(uid.trim())) {
				uid = getUidFromHdr(hdr, uid);
			}
			if (hdr.containsKey(uid.trim())) {
				System.out.println(uid+" found and deleted");
				hdr.remove(uid.trim());
				hdr.flush();
				return true;
			} else {
				System.out.println(uid+" not found");
			}
		} catch (Exception e) {
         // hdr is null here when getHdr itself threw.
         NCaseUI.trace("DicomCacheService", "db update error for "+hdr.getPath()+" => "+e, 3);
		}
		return false;
	}

	/**
	 * Each stored key is turned into a file name, and its last 4 characters are dropped before
	 * comparing. The input is returned unchanged when no key matches.
	 */
	private String getUidFromHdr(Hdr hdr, String uid) {
		Enumeration keys = hdr.keys();
		Object found = null;
		Object partialMatch = null;
		while (keys.hasMoreElements()) {
			String storedUid = (String) keys.nextElement();
			String fn = NCaseUI.uidToFilename(storedUid);
			fn = fn.substring(0, fn.length()-4);
			if (fn.equals(uid)) {
				return storedUid;
			}
		}
		return uid;
	}

   private Hdr getHdr(File dir) {
		File dbFile = null;
		// Only the first db file found is used, checked in the order study, series, image.
		if (!(dbFile = new File(dir, "studydb.hd")).exists()) {
			if (!(dbFile = new File(dir, "seriesdb.hd")).exists()) {
				if (!(dbFile = new File(dir, "imagedb.hd")).exists()) {
					return null;
				}
			}
		}
		Hdr result = null;
		try {
			// Returns null on an open failure, and the caller treats that as having no db.
			result = new Hdr(dbFile.getPath());
		} catch (IOException e) {
		   NCaseUI.trace("ArchiveFS",".getHdr: Error opening db file: "+e.getMessage(), 2);
		}
		return result;
	}

	private boolean deleteDir(File dirToDelete)
		throws IOException {
		return deleteDir(dirToDelete, false);
	}

	/**
	 * Deletes a directory and its files; subdirectories are only deleted
	 * recursively when forced.
	 *
	 * @param dirToDelete directory to delete
	 * @param force whether subdirectories may be deleted
	 * @return true if the directory is deleted
	 */
	private boolean deleteDir(File dirToDelete, boolean force)
		throws IOException {

		File[] files = dirToDelete.listFiles();
		if (files != null) {
			for(int i = 0; i < files.length;i++) {
				if (files[i].isDirectory()) {
					if (!force) {
						System.out.println("delete not forced on "+files[i]);
						return false;
					}
					if (!deleteDir(files[i], force)) {
						System.out.println("recursive delete failed on "+files[i]);
						return false;
					}
				}
			}
			for(int i = 0; i < files.length;i++) {
				if (files[i].exists()) {
					if (!files[i].delete()) {
						System.out.println("standard delete failed on "+files[i]);
						return false;
					}
				}
			}
		}
		// Also reached when the listing is null, for example for a plain file.
		return dirToDelete.delete();
	}
    
    public File[] listDicomFiles() {
        return listFiles(mRoot, new DicomFileFilter());
    }

    public File[] listDicomFiles(String root, long minAge) {
        return listFiles(root, new DicomFilesOlderThanFilter(minAge));
    }

    private File[] listFiles(String root, FileFilter filter) {
        Vector files = _listFiles(new File(root), filter);
        return (File[]) files.toArray(new File[files.size()]);
    }

    /**
     * Recurses into every directory the filter accepts, so a filter that rejects directories also
     * blocks recursion.
     */
    private Vector _listFiles(File root, FileFilter filter) {
        Vector result = new Vector();
        File[] files = root.listFiles(filter);
        for(int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) result.addAll(_listFiles(files[i], filter));
            else result.add(files[i]);
        }
        return result;
    }

	public String getRoot() {
		return mRoot;
	}

}
