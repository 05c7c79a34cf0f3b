package ncase.dicom;

import java.io.File;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import ncase.query.SQLListModel;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
  * DicomCacheService - a <code>DicomService</code>
  * that updates a Storage Cache.
**/
public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener {
	/** the SQL connector of the cache database */
     protected SQLListModel sqlConnector;

    /** searches a directory for a file that matches the search string, with or without .gz */
    protected String findFilePath(String path, String search) {
        try {
            File directory = new File(path);
            if (!directory.isDirectory()) return null;
            File [] dirlist = directory.listFiles();
            for (int i=0; i<dirlist.length; i++) {
                if (dirlist[i].isDirectory()) continue;

                if (dirlist[i].getName().equals(search))
                    return (dirlist[i].toString());

                if (search.endsWith(dirlist[i].getName()))
                    return (dirlist[i].toString());

                if (search.endsWith(".gz"))
                    search = search.substring(0, search.length()-3);
                else
                    search += ".gz";

                if (dirlist[i].getName().equals(search))
                    return (dirlist[i].toString());

                if (search.endsWith(dirlist[i].getName()))
                    return (dirlist[i].toString());
            }
        }
        catch (Exception e) {
        }
        return null;
    }

	/** format the patient insert command */
    protected String getPatientInsert(MessageItem msg, String patientID,
                        String filename, String sourceType) {
        String dob = msg.getString("[0x0010][0x0030]", "0").trim();
        if (dob.length() < 1) dob = "0";
        try {
            Integer.parseInt(dob);
        }
        catch (Exception e) {
			String nDob = NCaseUI.getNormalizedDate(dob, null);
			try {
				Integer.parseInt(nDob);
			}
			catch (Exception e2) {
				nDob = "000000";
			}
			NCaseUI.trace("DicomCacheService", "getPatientInsert - DOB not a DICOM date - "+dob+
								" converted to "+nDob, 3);
			dob = nDob;
        }
         String tob = msg.getString("[0x0010][0x0032]", "0").trim();
		if (tob.length() < 1) tob = "0";
        try {
            new Double(tob);
        }
        catch (Exception e) {
            NCaseUI.trace("DicomCacheService", "getPatientInsert - Time of Birth not a time - "+tob, 3);
            tob = "0";
        }

        String pname = msg.getName("[0x0010][0x0010]", "");
        if (pname == null || "null".equals(pname)) pname = "";
        int n = pname.indexOf(",");
        if (n >= 0) pname = pname.substring(0, n); 
		
		pname = getSQLString(escapeAllUnicode(pname, true));

        String sql = "INSERT into PatientLevel Values('"+pname+"',"+  // truncated at first ,
                                    "'"+getSQLString(patientID)+"',"+
                                    dob+","+
                                    tob+","+
                                    "'"+getSQLString(msg, "[0x0010][0x0040]")+"',"+
                                    getNumPatStudies(patientID)+","+
                                    getNumPatSeries(patientID)+","+
                                    getNumPatImages(patientID)+","+
                                    msg.getInstanceDate()+","+
                                    msg.getInstanceTime()+","+
                                    "'"+sourceType+"',"+
                                    "'"+filename+"',"+
                                    "'"+getPatientAttributes(msg)+"'";
        if (sqlConnector.usesOtherIDs())
            sql += ",'"+getSQLString(msg.getName("[0x0010][0x1000]", ""))+"'";
		
        if (sqlConnector.usesPatAddress()) {
			String address = msg.getName("[0x0010][0x1040]", "");
           sql += ",'"+getSQLString("")+"'";
		   sql += ",'"+getSQLString(msg.getString("[0x0010][0x2154]", ""))+"'";
		   sql += ",'"+getSQLString(address)+"'";
		   
			String opn = msg.getName("[0x0010][0x1001]", "");
			if (opn == null || "null".equals(opn)) opn = "";
			n = opn.indexOf(",");
			if (n >= 0) opn = opn.substring(0, n); 
			String ptName = getSQLString(escapeAllUnicode(opn, true));
			if (ptName.length() > 64) {
				NCaseUI.trace("DicomCacheService", "getPatientInsert Other Name is too long["+
					ptName.length()+">64]="+ptName+" Truncated", 3);
				ptName = ptName.substring(0, 64);
			}
			sql += ",'"+ptName+"'";
		   sql += ",'"+getSQLString(msg.getString("[0x0010][0x21c0]", ""))+"'";
		   double weight = 0.0d;
		   try {
			   weight = (new Double(msg.getString("[0x0010][0x1030]", "0.0"))).doubleValue();
			   if (weight > 0 && (weight < Float.MIN_VALUE || weight > Float.MAX_VALUE)) {
				   NCaseUI.trace("DicomCacheService", "Patient Weight Requires a Double Value not FLOAT = "+
						msg.getString("[0x0010][0x1030]"),3);
				   weight = 0.0d;
			   }
			   else if (weight < 0) {
				   NCaseUI.trace("DicomCacheService", "Patient Weight cannot be negative = "+
						msg.getString("[0x0010][0x1030]"),3);
				   weight = 0.0d;
			   }
		   }
		   catch (Exception ex) {}
		   sql += ","+weight;
		   
		   double height = 0.0d;
		   try {
			   height = (new Double(msg.getString("[0x0010][0x1020]", "0.0"))).doubleValue();
			   if (height > 0 && (height < Float.MIN_VALUE || height > Float.MAX_VALUE)) {
				   NCaseUI.trace("DicomCacheService", "Patient Height Requires a Double Value not FLOAT = "+
						msg.getString("[0x0010][0x1020]"),3);
				   height = 0.0d;
			   }
			   else if (height < 0) {
				   NCaseUI.trace("DicomCacheService", "Patient Height cannot be negative = "+
						msg.getString("[0x0010][0x1020]"),3);
				   height = 0.0d;
			   }
		   }
		   catch (Exception ex) {}
		   sql += ","+height;
		   
		   sql += ",'"+getSQLString(msg, "[0x0040][0x3001]")+"'";
		   sql += ",'"+getSQLString(msg, "[0x0010][0x2110]")+"'";
		   sql += ",'"+getSQLString(msg, "[0x0010][0x2000]")+"'";
			sql += ",'"+getSQLString(msg, "[0x0038][0x0500]")+"'";
			sql += ",'"+getSQLString(msg, "[0x0010][0x4000]")+"'";
        }

        return sql+")";
	}

	/** format the study insert command  */
    protected String getStudyInsert(MessageItem msg, String patientID, String subdir,
                        String filename, String sourceType) {
         String sdt = msg.getString("[0x0008][0x0020]", "0").trim();
		if (sdt.length() < 1) sdt = "0";
        try {
            Integer.parseInt(sdt);
        }
        catch (Exception e) {
			String nSdt = NCaseUI.getNormalizedDate(sdt, null);
			try {
				Integer.parseInt(nSdt);
			}
			catch (Exception e2) {
				nSdt = "000000";
			}
			NCaseUI.trace("DicomCacheService", "getStudyInsert bad Study date: "+sdt+" converted to "+nSdt, 3);
           sdt = nSdt;
        }
		
         String stm = msg.getString("[0x0008][0x0030]", "0").trim();
       	if (stm.length() < 1) stm = "0";
        try {
            Double.valueOf(stm);
        }
        catch (Exception e) {
 			String nStm = NCaseUI.getNormalizedTime(stm);
			try {
				Double.valueOf(nStm);
			}
			catch (Exception e2) {
				nStm = "0";
			}
           NCaseUI.trace("DicomCacheService", "getStudyInsert bad Study time: "+stm+" converted to "+nStm, 3);
           stm = nStm;
       }

        String sql = "INSERT into StudyLevel Values("+
                        sdt+","+stm+","+
                        "'"+getSQLString(msg, "[0x0008][0x0050]")+"',"+
                        "'"+getSQLString(msg, "[0x0020][0x0010]")+"'"+","+
                        "'"+subdir+"',"+
                        "'"+getSQLString(msg.getName("[0x0008][0x0090]", ""))+"',"+
                        "'"+getSQLString(escapeAllUnicode(msg.getString("[0x0008][0x1030]", ""), true))+"',"+
                        "'"+getSQLString(msg, "[0x0010][0x1010]")+"',"+
                        "'"+getSQLString(msg, "[0x0010][0x1020]")+"',"+
                        "'"+getSQLString(msg, "[0x0010][0x1030]")+"',"+
                        getNumSeries(subdir)+","+
                        getNumImages(subdir)+","+
                        msg.getInstanceDate()+","+
                        msg.getInstanceTime()+","+
                        "'"+sourceType+"',"+
                        "'"+filename+"',"+
                        "'"+getStudyAttributes(msg)+"',"+
                        "'"+getSQLString(patientID)+"'";
        if (sqlConnector.usesModalities() || sqlConnector.usesModality())
            sql += ",'"+getSQLString(msg, "[0x0008][0x0060]")+"',"+
                    "'"+getSQLString(msg, "[0x0008][0x0080]")+"'";
        if (sqlConnector.usesProcedure()) {
			String ptName = getSQLString(escapeAllUnicode(msg.getString("[0x0032][0x1060]", ""), true));
			if (ptName.length() > 64) {
				NCaseUI.trace("DicomCacheService", "getStudyInsert Procedure is too long["+
					ptName.length()+">64]="+ptName+" Truncated<"+msg.getString("[0x0020][0x000d]","")+">", 3);
				ptName = ptName.substring(0, 64);
			}
            sql += ",'"+ptName+"'";
		}
        if (sqlConnector.usesPatAddress())
            sql += ",'"+getSQLString(msg, "[0x0032][0x4000]")+"'";
        return sql+")";
    }

	/** get the source specific attributes for the study */
    protected String getStudyAttributes(MessageItem msg) {
        return "---------";
    }
    /** get the source specific attributes for the patient */
    protected String getPatientAttributes(MessageItem msg) {
        return "---------";
    }

    /** get the source specific attributes for the series */
    protected String getSeriesAttributes(MessageItem msg) {
        return "---------";
    }

    /** get the source specific attributes for this image */
    protected String getImageAttributes(MessageItem msg) {
        return "---------";
    }

    /** get the number of studies in the directory */
    protected int getNumPatStudies(String subdir) {
        return 1;
    }

    /** get the number of series in the directory */
    protected int getNumSeries(String subdir) {
        return 1;
    }

    /** get the number of series in the patient directory */
    protected int getNumPatSeries(String subdir) {
        return 1;
    }

    /** get the number of images in this directory  */
    protected int getNumImages(String subdir) {
        return 1;
    }

    protected int getNumImages(String studyID, String seriesID) {
        return 1;
    }

    /** get the number of images in this Patient  */
    protected int getNumPatImages(String subdir) {
        return 1;
    }
	
	/** gets an ImageLabel value for this image */
	protected String getImageLabel(MessageItem msg) {
		String modality = msg.getString("[0x0008][0x0060]", "");
		String ret = null;
		if ("NM".equals(modality)) {
			ret = msg.getString("[0x0054][0x0400]");
			if (ret != null)
				return ret;
	  	}
		else if ("SR".equals(modality))
			return "REPORT";
		if ("CT".equals(modality) || "MR".equals(modality)) {
			ret = msg.getString("[0x0008][0x0008]", "");
			if (ret.length() > 64) {
				NCaseUI.trace("DicomCacheService", "getImageLabel truncated label[image type] for db", 3);
				ret = ret.substring(0, 64);
			}
			return ret;
		}
		ret = msg.getString("[0x0020][0x4000]", "");
		if (ret.length() > 64) {
			NCaseUI.trace("DicomCacheService", "getImageLabel truncated label[comments] for db", 3);
			ret = ret.substring(0, 64);
		}
		return ret;
	}
	
	/** format the series insert command */
	protected String getSeriesInsert(MessageItem msg, String subdir,
					String seriesID, String filename, String sourceType) {
		
		String vPos = getSQLString(msg, "[0x0018][0x5101]");
		if (vPos.length() > 16) {
			NCaseUI.trace("DicomCacheService","getSeriesInsert View Position is too long["+
				vPos.length()+">16]="+vPos+" Truncated<"+subdir+","+seriesID+">", 3);
			vPos = vPos.substring(0, 16);
		}
		String bPart = getSQLString(msg, "[0x0018][0x0015]");
		if (bPart.length() > 16) {
			NCaseUI.trace("DicomCacheService","getSeriesInsert Body Part is too long["+
				bPart.length()+">16]="+bPart+" Truncated<"+subdir+","+seriesID+">", 3);
			bPart = bPart.substring(0, 16);
		}
		String pName = getSQLString(escapeAllUnicode(msg.getString("[0x0032][0x1060]", ""), true));
		if (pName.length() > 64) {
			NCaseUI.trace("DicomCacheService","getSeriesInsert Procedure Name is too long["+
				pName.length()+">64]="+pName+" Truncated<"+subdir+","+seriesID+">", 3);
			pName = pName.substring(0, 64);
		}
		String sDes = getSQLString(escapeAllUnicode(msg.getString("[0x0008][0x103e]", ""), true));
		if (sDes.length() > 64) {
			NCaseUI.trace("DicomCacheService","getSeriesInsert Series Description is too long["+
				sDes.length()+">64]="+sDes+" Truncated<"+subdir+","+seriesID+">", 3);
			sDes = sDes.substring(0, 64);
		}
		
		String sql = "INSERT into SeriesLevel Values('"+
				getSQLString(msg.getString("[0x0008][0x0060]", "OT").trim())+"',"+
				"'"+getSQLString(msg.getString("[0x0020][0x0011]", "0").trim())+"',"+
				"'"+seriesID+"',"+
				"'"+pName+"',"+
				"'"+sDes+"','"+
				bPart+"',"+
				"'"+vPos+"',"+
				getNumImages(subdir, seriesID)+","+
				msg.getInstanceDate()+","+
				msg.getInstanceTime()+","+
				"'"+sourceType+"',"+
				"'"+filename+"',"+
				"'"+getSeriesAttributes(msg)+"',"+
				"'"+subdir+"'";
		if (sqlConnector.usesSeriesDate()) {
			String sdt = msg.getString("[0x0008][0x0021]", "0");
			try {
				Integer.parseInt(sdt);
			}
			catch (Exception e) {
				sdt = "0";
			}
			sql += "," + sdt +","+(int) NCaseUI.todToSecondsSinceMidnight(msg.getString("[0x0008][0x0031]", ""));
		}
		return sql+")";
	}
	
    /** format the insert command  */
    protected String getImageInsert(MessageItem msg, String seriesID,
                                        String filename, String sourceType) {
        String sql = "INSERT into ImageLevel Values('"+
                        getSQLString(msg.getString("[0x0020][0x0013]", "1").trim())+"',"+
                        "'"+getInstanceUID(msg)+"',"+
                        "'"+getSQLString(msg, "[0x0008][0x0016]")+"',"+
                        msg.getShort("[0x0028][0x0002]")+","+
                        "'"+getSQLString(msg, "[0x0028][0x0004]")+"',"+
                        msg.getShort("[0x0028][0x0010]")+","+
                        msg.getShort("[0x0028][0x0011]")+","+
                        msg.getShort("[0x0028][0x0100]")+","+
                        msg.getShort("[0x0028][0x0101]")+","+
                        msg.getShort("[0x0028][0x0103]")+","+
                        "'"+getSQLString(msg, "[0x0020][0x0020]")+"',"+
                        msg.getInstanceDate()+","+
                        msg.getInstanceTime()+","+
                        "'"+sourceType+"',"+
                        "'"+filename+"',"+
                        "'"+getImageAttributes(msg)+"',"+
                        "'"+seriesID+"'";
	    if (sqlConnector.usesOtherIDs()) {
			String frames = msg.getString("[0x0028][0x0008]", "1").trim();
			try {
				Integer.parseInt(frames);
			}
			catch (Exception e) {
				frames = "1";
			}
	        sql += ",'"+getSQLString(msg.getString("[0x0020][0x1041]", ""))+"',"+
						frames+",'"+
						getSQLString(getImageLabel(msg))+"'";
	    }
	    return sql+")";
    }
	
	private String getHostSpec() {
		/** strip the domain from the host name, keeping the ip number */
		String hostspec = null;
		try  {
			hostspec = InetAddress.getLocalHost().toString();
			int j = hostspec.indexOf("/");
			if (j > 0) {
				int k = hostspec.indexOf(".");
				if (k < j)
					hostspec = hostspec.substring(0, k)+hostspec.substring(j);
			}
		}
		catch (Exception ex) {
			hostspec = "localhost";
		}
		return hostspec;
	}
	
	/** format the instance insert command */
	protected String getInstanceInsert(MessageItem msg, String fp, String seriesID, String sourceType) {
		String hostspec = getHostSpec();
		String filepath = escapeBackslashes(getSopFilePath(fp, msg));
		if (filepath.length() > 255)
			NCaseUI.trace("DicomCacheService","getInstanceInsert path length is "+
					filepath.length()+" (>255)", 2);
		return "INSERT into InstanceTable Values('"+
				getInstanceUID(msg)+"',"+
				"'"+seriesID+"',"+
				"'"+hostspec+"',"+
				"'"+filepath+"',"+
				msg.size()+","+
				"'"+sourceType+"')";
	}
	
	/** gets the SOP Instance UID, creating and storing one if it is missing or invalid */
	protected static String getInstanceUID(MessageItem msg) {
		String ret = msg.getUID("[0x0008][0x0018]");
		if (ret == null || !DicomDict.isUID(ret)) {
			ret = DicomDict.uniqueInstanceID(msg);
			msg.addString("[0x0008][0x0018]", ret);
		}
		return ret;
	}
	
    protected String getSopFilePath(String filepath, MessageItem msg) {
		if (filepath.indexOf(".dcm") > 0) return filepath; // already a file name
        String fname = NCaseUI.uidToFilename(getInstanceUID(msg));
        if (doGzip) return filepath+NCaseUI.getFileSeparator()+fname+".gz"; // compress data
        return filepath+NCaseUI.getFileSeparator()+fname;
    }

    protected String getHdrFilePath(String filepath, MessageItem msg) {
        // the header text file sits beside the data file
		int k = filepath.indexOf(".dcm");
		if (k > 0) {
			filepath = filepath.substring(0, k);
			return filepath+".txt";
		}
		else {
			String fname = NCaseUI.uidToFilename(getInstanceUID(msg), "txt");
        	return filepath+NCaseUI.getFileSeparator()+fname;
		}
    }
	
	private String getPatientIdentifier(Connection con, String patID) {
		Statement stat = null;
		String ret = null;
		try {
			stat = con.createStatement();
			if (stat.execute("SELECT PatNam,PatBirDat from PatientLevel WHERE PatId='"+
					getSQLString(patID)+"'")) {
				ResultSet res = stat.getResultSet();
				if (res.next()) {
					ret = NCaseUI.fromUnicode((String)res.getString(1)).replace('^', ' ').trim()+
									"+"+res.getInt(2);
				}
				res.close();
			}
		}
		catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "getPatientIdentifier failed:"+e, 2);
		}
		try {
			stat.close();
		}
		catch (Exception ex) {}
		return ret;
	}
	
		private String getStudyOwner(Connection con, String stuID) {
		Statement stat = null;
		String ret = null;
		try {
			stat = con.createStatement();
			if (stat.execute("SELECT PatParent from StudyLevel WHERE StuInsUID='"+getSQLString(stuID)+"'")) {
				ResultSet res = stat.getResultSet();
				if (res.next()) {
					ret = (String)res.getString(1);
					ret = ret.trim();
				}
				res.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stat.close();
		}
		catch (Exception ex) {}
		return ret;
	}
}
