package ncase.dicom;
import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import ncase.query.SQLListModel;
import ncase.util.DataFile;
import ncase.util.DataFileListener;
import ncase.util.DicomConflict;
import ncase.util.ImageFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

public class DicomCacheService extends DicomService
implements FilenameFilter, DataFileListener {
	
	protected SQLListModel sqlConnector;
	
	private class DbReport {
		public String path;
		public boolean compressed,uncompressed,pathExtended;
		public boolean copied,existed;
		public boolean recover,indexingFailed;
		
		public int errors;
		public int conflicts,duplicates;
		public int missing,allocatedPIDs,allocatedUIDs;
		
		public int newFiles,newPatients,newStudies,newSeries,newImages,newInstances;
		public int updateFiles,updatePatients,updateStudies,updateSeries,updateImages,updateInstances;
		public int deletedFiles,deletedPatients,deletedStudies,deletedSeries,deletedImages,deletedInstances;
		
		public double startSize,size;
		
		
		public DbReport() {}
	}
	
	private class StudyCounter {
		private Hashtable counters;
		
		public StudyCounter() {
			counters = new Hashtable();
		}
		/**
		 * Stores the image count per series UID; a repeated UID replaces the earlier count.
		 */
		public void setNumImages(String serUID, int num) {
			counters.put(serUID,new Integer(num));
		}
		/**
		 * Unknown series give 0 because the null lookup throws and is caught.
		 */
		public int getNumImages(String serUID) {
			try {
				Integer in = (Integer)counters.get(serUID);
				return (in.intValue());
			}
			catch(Exception e) {
				return (0);
			}
		}	
		public int getNumSeries() {
			return(counters.size());
		}
		/**
		 * Sums the image counts of all series, i.e. the study's image total.
		 */
		public int getTotalImages() {
			int tI = 0;
			Enumeration en = counters.elements();
			while (en.hasMoreElements())
				tI+= ((Integer)en.nextElement()).intValue();
			return(tI);
		}
	}
	
	
	protected void doRuleBasedSubstitution(MessageItem item,String desc,int ruleSet) {
		Hashtable rules = NCaseUI.getDicomRuleSet(ruleSet);
		if (rules.size() == 0)
			return;
		Enumeration keys = rules.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// Keys of 22 characters or fewer are skipped and stay in the rule set, so they apply
			// to every desc.
			if (key.length() <= 22)
				continue;
			String remKey = key;
			try {
				// A key with no "." or no "[...]" throws here and is then removed as a bad rule.
				remKey = remKey.substring(0, remKey.indexOf("."));
				String keyDesc = remKey.substring(remKey.lastIndexOf("[") + 1,remKey.lastIndexOf("]")); 
				// Keys for "*" or a matching desc are kept; every other key is removed from the
				// returned table before the rules are applied.
				if ("*".equals(keyDesc) || desc.equalsIgnoreCase(keyDesc)) 
					continue;
			}
			catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","doRuleBasedSubstitution - bad rule["+key+"]:"+ex,2);
			}
			// Remove key from rules
			rules.remove(key);
		}
		if (getDebug())
			System.out.println("DicomCacheService - apply tag rules "+rules);
		
		item.applyTagRules(rules);
	}
	
	
	protected MessageItem doMatrixAdjustment(MessageItem item,String desc) {
		if (getDebug())
			System.out.println("DicomCacheService - check for matrix adjustment");
		
		String modality = item.getString("[0x0008][0x0060]","").trim();
		if (modality.length() < 2) {
			if (getDebug())
				System.out.println("DicomCacheService - NO matrix adjustment,No Modality");
			return(null);
		}
		String series = item.getString("[0x0008][0x103e]","").trim();
		if (series.length() < 1) {
			if (getDebug())
				System.out.println("DicomCacheService - NO matrix adjustment for "+modality+", No Series Description");
			return(null);
		}
		
		// Rule key of form "Dicom.makeCopy[desc][modality][series description]", value "newSize,newDescription"
		String ruleKey = "Dicom.makeCopy[";
		ruleKey += desc+"][";
		ruleKey += modality +"][";
		ruleKey += series +"]"; 
		String anyKey = "Dicom.makeCopy[*][";
		anyKey += modality +"][";
		anyKey += series +"]"; 
		
		// A rule for this exact desc takes precedence; the "*" rule is the fallback for any desc.
		String rule = NCaseUI.getString(ruleKey,NCaseUI.getString(anyKey));
		if (rule == null) {
			if (getDebug())
				System.out.println("DicomCacheService - NO matrix adjustment for "+modality+","+series);
			return(null);
		}
		if (getDebug())
			System.out.println("DicomCacheService - Matrix adjustment rule for "+modality+","+series+"="+rule);
		
		String photometric = item.getString("[0x0028][0x0004]","");
		
		int bitsAllocated = item.getShort("[0x0028][0x0100]");
		// Only 16 bit greyscale images can be resampled, since the pixel data is read as shorts
		// and written back as little endian shorts.
		if (!photometric.startsWith("MONOCHROME") || bitsAllocated != 16) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment - "+photometric+","+bitsAllocated+" Cannot be resized",3);
			return(null);
		}
		// A comma before index 2 means the size part of "newSize,newDescription" has fewer than
		// two characters, so single digit sizes are rejected as parse errors.
		int comma = rule.indexOf(",");
		if (comma < 2) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment Rule="+rule+" =>Parse error",3);
			return(null);
		}
		String nDesc = rule.substring(comma+1);
		if (nDesc.trim().length() < 1) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment Rule="+rule+" =>New Description cannot be empty",3);
			return(null);
		}
		
		int w1Size = 0;
		try {
			// New number of columns
			w1Size = Integer.parseInt(rule.substring(0,comma));
		}
		catch (Exception pse) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment Rule="+rule+" =>Parse New size error:"+pse,3);
			return(null);
		}
		
		// Current number of columns
		int z1 = item.getShort("[0x0028][0x0011]");
		
		// The rule size must divide the current column count and be at least a quarter of it, e.g.
		// 512 columns allow 256 or 128 but not 384 or 100; the w1Size >= z1 test comes first, so a
		// zero or negative size is rejected before the modulo.
		if (w1Size < (z1/4) || w1Size >= z1 || z1%w1Size != 0) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment Rule="+rule+" => Resize not possible from "+z1+"=>"+w1Size,3);
			return(null);
		}
		
		// Columns and rows are reduced by the same scale
		short[] pixData = item.getShortArray("[0x7fe0][0x0010]");
		if (pixData == null) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment -  No Pixel Data",3);
			return(null);
		}
		
		int sf = z1/w1Size;
		int w2Size = w1Size;
		int x1Size = z1; // loop variable used for 2D decimation
		int ySize = item.getShort("[0x0028][0x0010]");
		
		// Header sizes are rewritten before the pixels are resampled; every later failure returns
		// null, and the caller must then not use this partly modified item.
		item.addShort("[0x0028][0x0011]",w2Size);
		// Rows are divided by the same factor as columns, e.g. 512x400 with sf 2 becomes 256x200.
		item.addShort("[0x0028][0x0010]",ySize/sf);
		// Modify series descriptions
		item.addString("[0x0008][0x103e]",nDesc);
		
		String[] pixelSpacingTags = {"[0x0028][0x0030]","[0x0018][0x1164]","[0x3002][0x0011]"};
		for (int i=0;i<pixelSpacingTags.length;i++) {
			String oldPixelSpacing = item.getString(
					pixelSpacingTags[i]);
			if (oldPixelSpacing == null || oldPixelSpacing.trim().length() < 1) 
				continue;
			try {
				StringTokenizer pst = new StringTokenizer(oldPixelSpacing,"\\");
				// Spacing grows by the reduction factor because each output pixel spans sf input
				// pixels, e.g. "0.5\0.5" with sf 2 becomes "1\1", written with at most four
				// decimals.
				double dw1 = Double.valueOf(pst.nextToken()).doubleValue()*sf;
				double dw2 = Double.valueOf(pst.nextToken()).doubleValue()*sf;
				// The spacing text is formatted with the system locale, so the decimal separator
				// follows that locale rather than always being a point.
				NumberFormat nf = NumberFormat.getNumberInstance(
						NCaseUI.getSystemLocale());
				nf.setMaximumFractionDigits(4);
				String newPixelSpacing = "";
				newPixelSpacing += nf.format(dw1)+"\\"+nf.format(dw2);
				item.addString(pixelSpacingTags[i],
						newPixelSpacing);
			}
			catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","doMatrixAdjustment pixelSpacing"
						+oldPixelSpacing+" =>Rescale error:"+ex,3);
				return(null);
			}
		}
		
		// Pixel representation: 1 = signed
		int signed = item.getShort("[0x0028][0x0103]");
		if (signed == 1) {
			signed = 1;
		}
		else {
			signed = 0;
		}
		
		// Resample 2D for x, y
		int w3 = 1;
		try {
			String nfs = item.getString("[0x0028][0x0008]");
			w3 = Integer.parseInt(nfs);
		}
		catch (Exception e) {/* Assume single frame */}
		
		// Decimation assumes exactly columns x rows x frames shorts; any other length would make
		// the reduce calls walk the wrong pixels, so the item is left unresized.
		if (pixData.length != z1*ySize*w3) {
			NCaseUI.trace("DicomCacheService","doMatrixAdjustment"+
					" pixel data does not match width,height & frames",3);
			return(null);
		}
		
		// Each pass halves both columns and rows, so the loop only reaches w2Size when the scale
		// factor is a power of two; e.g. 512 to 128 takes two passes, while 384 to 128 (sf 3)
		// would pass the divisibility check but overshoot to 96.
		while (x1Size > w2Size) {
			if (signed == 0)
				pixData = DataFile.reduceUnSignedBy2(pixData,x1Size,ySize,w3);
			else
				pixData = DataFile.reduceSignedBy2(pixData,x1Size,ySize,w3);
			x1Size /= 2;
			ySize /= 2;
		}
		
		item.putValue("[0x7fe0][0x0010]",ImageFile.doShortsToLittleEndianBytes(pixData));

		// Remove any private tags
		item.removeAllPrivateTags();
		// Mark as processed and give the copy new series and instance UIDs
		item.addString("[0x0020][0x4000]",NCaseUI.getTranslation("Auto Reduced Matrix"));
		// The reduced copy gets new series and instance UIDs so it is stored beside the source
		// image instead of replacing it.
		item.addString("[0x0020][0x000e]",getNewUIDFor(item,2));
		item.addString("[0x0008][0x0018]",getNewUIDFor(item,1));
		return(item);
	}
	
	
	/**
	 * Brings the instance, image, study and series rows of the database in
	 * line with the given item and its storage location.
	 * 
	 * @param c	DB connection
	 * @param physicalLocation location of the stored item
	 * @param contents MessageItem to refer to when updating
	 * @param group Group for the image
	 * @param owner Owner for the image
	 * @param dbReport report to count updates and errors in
	 * @return No of updates
	 */
	private int checkForDBUpdate(Connection c,String physicalLocation,
			MessageItem contents,String group,String owner, DbReport dbReport) {
		
		int updates = 0;
		// The path is built from the location and the item so it can be compared with the stored
		// path as a File; differing spellings of the same file may still count as a move.
		String path = getSopFilePath(physicalLocation,contents);
		String instanceUID = getInstanceUID(contents);
		
		// Now check DB# in table with a select
		boolean updateDB = false;
		String myMedium = getHostSpec();
		PreparedStatement s = null;
		String dbWhere = null;

		try {
			s = c.prepareStatement("SELECT Medium,Path from InstanceTable WHERE ImageUID=?");
			s.setString(1,instanceUID);
			boolean success = s.execute();
			if (success) {
				ResultSet rS = s.getResultSet();
				if (rS.next()) {
					String medium = rS.getString(1);
					String olePath = rS.getString(2);						
					// Compare stored location with current one
					File oP = new File(olePath);
					File nP = new File(path);
					if (!oP.equals(nP) || !medium.equals(myMedium)) {
						// Location changed - update store
						dbWhere = "UPDATE InstanceTable SET Medium=?,";
						dbWhere += "Path=? WHERE ImageUID=?";
						updateDB = true;
					}
				}
				rS.close();
				
			}
		}
		catch (Exception eE) {/* Update anyway */}

		try {
			// s is null if prepareStatement threw; the NullPointerException is swallowed here.
			s.close();
		}
		catch (Exception eE) {/* Cant close */}
		
		if (updateDB) {
			try {
				s = c.prepareStatement(dbWhere);
				s.setString(1,myMedium);
				s.setString(2,path);
				s.setString(3,instanceUID);
				boolean success = s.execute();
				if (success) {
					updates++;
					dbReport.updateInstances++;
				}
			}
			catch (Exception e) {
				dbReport.errors++;
				NCaseUI.trace("DicomCacheService","checkDBUpdate(InstanceTable): "+e,2);
			}

			try {
				s.close();
			}
			catch (Exception eE) {/* Cant close */}
		}

		// Fill in insert details if the image has none yet
		dbWhere = null;
		int imageInsertDate = 0;
		float imageInsertTime = 0;
		String sliceLoc = null;
		String frames = null;
		String label = null;
		try {
			s = c.prepareStatement("SELECT InsertDate from ImageTable WHERE SOPInsUID=?");
			s.setString(1,instanceUID);
			boolean success = s.execute();
			if (success) {
				ResultSet rS = s.getResultSet();
				// Insert details are written only once, when the stored InsertDate is still 0.
				if (rS.next() && rS.getInt("InsertDate") == 0) {
					// Generate update query
					imageInsertDate = contents.getInstanceDate();
					imageInsertTime = contents.getInstanceTime();
					dbWhere = "UPDATE ImageTable SET InsertDate=?,";
					dbWhere += "InsertTime=?,";
					dbWhere += "Owner=?,";
					dbWhere += "Group=?";

					if (sqlConnector.usesOtherIDs()) {
						// Add other columns
						sliceLoc = contents.getString("[0x0020][0x1041]","");
						frames = contents.getString("[0x0028][0x0008]","1");
						label = getImageLabel(contents);
						dbWhere += ",SliceLoc=?,";
						dbWhere += "Frames=?,";
						dbWhere += "Label=?";
					}
					
					// WHERE InstanceUID
					dbWhere += " WHERE SOPInsUID=?";
				}
			}
		}
		catch (Exception eE) {/* Update anyway */}

		try {
			s.close();
		}
		catch (Exception eE) {/* Cant close */}

		if (dbWhere != null) {
			try {
				s = c.prepareStatement(dbWhere);
				int p = 1;
				s.setInt(p++,imageInsertDate);
				s.setFloat(p++,imageInsertTime);
				s.setString(p++,owner);
				s.setString(p++,group);
				// frames is only set when the other ID columns were added, so it decides whether
				// the three extra parameters are bound; a non numeric frame count fails the whole
				// image update.
				if (frames != null) {
					s.setString(p++,sliceLoc);
					s.setInt(p++,Integer.parseInt(frames.trim()));
					s.setString(p++,label);
				}
				s.setString(p++,instanceUID);
				boolean success = s.execute();
				if (success) {
					updates++;
					dbReport.updateImages++;
				}
			}
			catch (Exception e) {
				dbReport.errors++;
				NCaseUI.trace("DicomCacheService","checkDBUpdate(ImageTable): "+e,2);
			}

			try {
				s.close();
			}
			catch (Exception eE) {/* Cant close */}
		}

		String modalitiesInStudy = null;
		int cStudy = 0;
		int cSeries = 0;
		StudyCounter pTd = null;

		try {
			String serUID = contents.getString("[0x0020][0x000e]").trim();
			String studyUID  = contents.getString("[0x0020][0x000d]").trim();
			String mS = contents.getString("[0x0008][0x0060]","").trim();

			// Check study counts and modality list
			s = c.prepareStatement("SELECT NumStuRelSer,NumStuRelIma,"
					+"modalities from StudyLevel WHERE StuInsUID=?");
			s.setString(1,studyUID);
			boolean success = s.execute();
			if (success) {
				ResultSet rS = s.getResultSet();
				if (rS.next()) {
					modalitiesInStudy = rS.getString(3);
					if (modalitiesInStudy == null)
						modalitiesInStudy = "";
					// Is the modality already listed for the study
					boolean contained = false;
					// A multi valued modality (comma or backslash) is treated as already listed,
					// so it is never added.
					if (mS.indexOf(",") < 0 && mS.indexOf("\\") < 0) {
						StringTokenizer mSt = new StringTokenizer(modalitiesInStudy,",");
						while (mSt.hasMoreTokens()) {
							String na = mSt.nextToken();
							if (na.equalsIgnoreCase(mS)) {
								contained = true;
								break;
							}
						}
					}
					else {
						// Multiple modalities - assume already present
						contained = true;
					}
					// Read StudyLevel
					cSeries = rS.getInt(1);
					cStudy = rS.getInt(2);
										
					// Count the series and images actually present
					pTd = getStudyCounts(c,studyUID,serUID);
					
					int cImages = pTd.getNumImages(serUID);
					int tSeries = pTd.getNumSeries();
					int tStudies = pTd.getTotalImages();

					// The series image count is only rewritten when a study level change is found
					// as well.
					if (!contained || tSeries != cSeries || tStudies != cStudy) {
						dbWhere = "UPDATE StudyLevel SET NumStuRelSer="+tSeries+",";
						dbWhere += "NumStuRelIma="+tStudies;
						String nM = null;
						if (!contained) {
							// Add new modality to comma delimited list
							nM = mS;
							if (modalitiesInStudy.length() > 0) {
								// PT is put at the front of the list, other modalities are
								// appended.
								if ("PT".equalsIgnoreCase(mS))
									nM = "PT,"+modalitiesInStudy;
								else
									nM = modalitiesInStudy+","+mS; 
							}
							dbWhere += ",modalities=?";
						}
						dbWhere += " WHERE StuInsUID=?";
						try {
							PreparedStatement uS = c.prepareStatement(dbWhere);
							int p = 1;
							if (nM != null)
								uS.setString(p++,nM);
							uS.setString(p++,studyUID);
							success = uS.execute();
							if (success) {
								updates++;
								dbReport.updateStudies++;
							}
							try {
								uS.close();
							}
							catch (Exception eE) {/* Cant close */}
						}
						catch (Exception e) {
							dbReport.errors++;
							NCaseUI.trace("DicomCacheService","checkDBUpdate(StudyLevel): "+e,2);
						}
						// Update the image count of the series
						try {
							PreparedStatement uS = c.prepareStatement("UPDATE SeriesLevel SET NumSerRelIma="+cImages
									+" WHERE SerInsUID=?");
							uS.setString(1,serUID);
							success = uS.execute();
							if (success) {
								updates++;
								dbReport.updateSeries++;
							}
							try {
								uS.close();
							}
							catch (Exception eE) {/* Cant close */}
						}
						catch (Exception e) {
							dbReport.errors++;
							NCaseUI.trace("DicomCacheService","checkDBUpdate(SeriesLevel): "+e,2);
						}
					}
				}
				try {
					rS.close();
				}
				catch (Exception eE) {/* Cant close */}
			}
			try {
				s.close();
			}
			catch (Exception eE) {/* Cant close */}
		}
		catch (Exception e) {
			NCaseUI.trace("DicomCacheService","checkforDBUpdate could not"+
					" check modality update:"+e,3);
		}

		return(updates);
	}


	/**
	 * Regenerates UIDs from the given level down to the instance: level 3 study, 2 series, 1
	 * instance; each level moves the path to match the new UID.
	 */
	private String getNonConflictingUID(String physicalLocation,MessageItem 
			contents,int initialRegenLevel,String physicalMoveDir) {

		int regenerateUIDs = initialRegenLevel;
		while (regenerateUIDs > 0) {
			File newAttempt = new File(physicalLocation);
			String nUID = getNewUIDFor(contents,regenerateUIDs);
			if (regenerateUIDs == 1) {
				contents.addString("[0x0008][0x0018]",nUID);
				String extension = "dcm";
				if (physicalLocation.endsWith(".gz"))
					extension += ".gz";
				// New file name in the same series directory
				physicalLocation = newAttempt.getParentFile().getPath()+NCaseUI.getFileSeparator()+
						NCaseUI.uidToFilename(nUID,extension);
			}
			else {
				if (regenerateUIDs == 2) {
					contents.addString("[0x0020][0x000e]",nUID);
					physicalLocation = newAttempt.getParentFile().getParentFile().getPath()+
							NCaseUI.getFileSeparator()+NCaseUI.uidToDirectory(nUID)+
							NCaseUI.getFileSeparator()+newAttempt.getName();
				}
				else // STUDY_LEVEL
				{
					contents.addString("[0x0020][0x000d]",nUID);
					physicalLocation = newAttempt.getParentFile().getParentFile().
							getParentFile().getPath()+NCaseUI.getFileSeparator()+
							NCaseUI.uidToDirectory(nUID)+
							NCaseUI.getFileSeparator()+newAttempt.getParentFile().getName()+
							NCaseUI.getFileSeparator()+newAttempt.getName();
				}
			}

			regenerateUIDs--;

			// Conflicts are only checked after the instance level has been regenerated.
			if (regenerateUIDs > 0)
				continue;

			// All levels regenerated - check the new location for conflicts
			int nOk = -1;
			DicomConflict[] cC = checkLocationOk(physicalLocation,contents,physicalMoveDir);
			if (cC != null && cC.length > 0)
				nOk = cC[0].conflictLevel;

			// A conflict after regeneration restarts the loop at the reported level; the second
			// check call passes true, for tracing.
			if (nOk > 0) {
				NCaseUI.trace("DicomCacheService","getNonConflictingUID - unexpected failure @"+
						physicalLocation+" level="+nOk,2);
				checkLocationOk(physicalLocation,contents,physicalMoveDir,true);
			}

			regenerateUIDs = nOk;
		}
		
		return(physicalLocation);
	}

	}
