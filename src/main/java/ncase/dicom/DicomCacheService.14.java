package ncase.dicom;
import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import ncase.query.SQLListModel;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.Kvp;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * A DicomService that caches data in an SQL database.
 *
 */
public class DicomCacheService 
    extends    DicomService 
    implements FilenameFilter, DataFileListener
{
 
  protected String db;

  protected SQLListModel sqlConnector = null;
  

  private static Vector studyInfo = new Vector();
  /**
   * Per-study tally of images keyed by series UID; one entry per series, so the number of keys is
   * the number of series.
   */
  private class StudyCounter
  {
    private Hashtable counters = new Hashtable();
    public StudyCounter() { }
    // associate the number of image with the series uid
    public void setNumImages(String seriesInsUID, int num)
    {
      // A later call for the same series replaces its count rather than adding to it.
      counters.put(seriesInsUID, new Integer(num));
    }
    // get the number of image associated with the series uid
    public int getNumImages(String seriesInsUID)
    {
      // An unknown series yields a null from the table, and the cast or unboxing fails; the catch
      // turns that into a count of 0.
      try
      {
        return ((Integer)counters.get(seriesInsUID)).intValue();
      }
      catch (Exception e)
      {
        return 0;
      }
    }
    // the total number of series in this study
    public int getNumSeries()
    {
      return counters.size();
    }
    // the total number of images in this study
    public int getTotalImages()
    {
      int tot=0;
      for (Enumeration en = counters.elements(); en.hasMoreElements(); )
      {
                  // Sums every series count, e.g. series counts of 10 and 5 give 15.
                  tot = tot + ((Integer)en.nextElement()).intValue();
      }
      return tot;
    }
  }

    /**
     * Returns the value of the first Kvp whose key equals the given key, or null when none matches
     * or the vector is empty.
     */
    private String getUpdateValue(Vector updateValues, String key)
    {
        // search the vector of updates for the match.
        for (int i=0; i<updateValues.size(); i++)
        {
            Kvp val = (Kvp)updateValues.elementAt(i);
            if (val.key.equals(key))
                return (String)val.value;
        }

        return null;
    }
    
  // search the database for any addressing suffixes for this patient ID
  // and append a sufficient value onto the base ID to make it unique.
  private String addSuffixToPatID(MessageItem msg)
  {
        if (sqlConnector == null)
            return DicomDict.uniquePatientID(msg);
                
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
            // The patient ID is trimmed so padding in the stored element does not become part of
            // the suffixed name.
            String baseName = msg.getString("[0x0010][0x0020]", "").trim();

            // give up at 99 clashes!
            for (int suffix = 1; suffix<=99; suffix++)
            {
                String tryName = baseName + "-" + suffix;
                if (isPIDClash(conn, tryName, msg) > 0)
                    continue;

                try
                {
                    // The connection is closed before returning because this path leaves the
                    // method without reaching the later close.
                    conn.close();
                }
                catch (Exception e) 
                {
                }

                return baseName + "-" + suffix;
            }
                    
            // Reached only after all 99 suffixes clash; the method then falls back to the same ID
            // the no-database path uses.
            NCaseUI.trace("DicomCacheService", "addSuffixToPatID giving up at " + 100, 3);

            try
            {
                conn.close();
            }
            catch (Exception e) 
            {
            }
        }
        catch (Exception e)
        {
            try
            {
                conn.close();
            }
            catch (Exception ee) 
            {
            }
        }

        // Any database failure, or running out of suffixes, ends here with the generated unique
        // ID.
        return DicomDict.uniquePatientID(msg);
  }
    
  
    /**
     * Returns the parent study UID of a series, or null when there is no database, the UID is
     * null, no row matches, or the query fails.
     */
    public String getStudyUIDForSeries(String seriesUID)
    {
        if (sqlConnector == null || seriesUID == null)
            return null;

        String studyUID = null;
        String sql = null;
        PreparedStatement stmt = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
      
            sql = "SELECT StuParent from SeriesLevel where SerInsUID=?";

            // create statement and execute query
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, seriesUID.trim());
            if (stmt.execute())
            {
                ResultSet rs = stmt.getResultSet();
                if (rs.next())
                {
                    studyUID = rs.getString(1);
                }
                rs.close();
            }
            stmt.close();
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", "getStudyUIDForSeries: " + e, 2);
        }

        // Runs whether or not the query failed; if openConnection threw, conn is null and the
        // close error is swallowed.
        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return studyUID;
    }

  
    /**
     * Returns the parent series UID of an image, or null under the same conditions as
     * getStudyUIDForSeries.
     */
    public String getSeriesUIDForSOP(String sopUID)
    {
        if (sqlConnector == null || sopUID == null)
            return null;

        String seriesUID = null;
        String sql = null;
        PreparedStatement stmt = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
      
            sql = "SELECT SerParent from ImageLevel where SOPInsUID=?";

            // create statement and execute query
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sopUID.trim());
            if (stmt.execute())
            {
                ResultSet rs = stmt.getResultSet();
                if (rs.next())
                {
                    seriesUID = rs.getString(1);
                }
                rs.close();
            }
            stmt.close();
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", "getSeriesUIDForSOP: " + e, 2);
        }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return seriesUID;
    }
  

    /**
     * Returns a per-study counter, reusing a cached one when found and otherwise building one from
     * SeriesLevel counts; statements are closed here but the connection belongs to the caller.
     */
    private StudyCounter getStudyCounts(Connection conn, String StudyUID, 
                                        String SeriesUID) 
        throws SQLException
  {
    PreparedStatement stmt = null;
    StudyCounter counter;

    // default maximum entries to keep in cache
    int maxEntries = 50;      

    // studyInfo holds StudyCounter objects, not UID strings, so indexOf on a study UID string
    // matches only if equals treats them alike; for StudyCounter it uses identity, so in the shown
    // code this lookup finds nothing and the else branch runs on every call.
    int ind = studyInfo.indexOf(StudyUID);
    if (ind >= 0)
    {
      counter = (StudyCounter)studyInfo.elementAt(ind);
      // move to the front of the list if not in the first half of entries
      if (ind > maxEntries/2)       
      {
        studyInfo.removeElementAt(ind);
        studyInfo.insertElementAt(counter, 0);
      }

      // just update the info about this series
      String SQL = "SELECT Count(SopInsUID) from ImageLevel WHERE SerParent=?";
      stmt = conn.prepareStatement(SQL);
      stmt.setString(1, SeriesUID);
      if (stmt.execute())
      {
        ResultSet Images = stmt.getResultSet();
        if (Images.next())
        {
                counter.setNumImages(SeriesUID, Images.getInt(1));
        }
        Images.close();
      }
      try
      {
        stmt.close();
      }
      catch (Exception e) 
      {
      }
    }

    else
    {
        // keep up to maxEntries
        if (studyInfo.size() >= maxEntries)
            studyInfo.removeElementAt(maxEntries - 1);

        // we will save info about these series
        counter = new StudyCounter();
        studyInfo.insertElementAt(counter, 0);

        String ssuid;
        int simages;
        String SQL = "SELECT SerInsUID,NumSerRelIma from SeriesLevel WHERE StuParent=?"; 
        stmt = conn.prepareStatement(SQL);
        stmt.setString(1, StudyUID);
        if (stmt.execute())
        {
            ResultSet Series = stmt.getResultSet();
            while (Series.next())
            {
                ssuid = Series.getString(1);
                simages = Series.getInt(2);
                // A stored count of zero is taken as unknown and the series being updated may have
                // grown, so both are recounted from ImageLevel; every other series trusts
                // NumSerRelIma.
                if ((simages == 0) || (ssuid.equals(SeriesUID)))
                {
                    String SQL2 = "SELECT Count(SopInsUID) from ImageLevel WHERE SerParent=?";

                    PreparedStatement stmt2 = conn.prepareStatement(SQL2);
                    stmt2.setString(1, ssuid);
                    if (stmt2.execute())
                    {
                        ResultSet Images = stmt2.getResultSet();
                        if (Images.next())
                        {
                                counter.setNumImages(ssuid, Images.getInt(1));
                        }
                        Images.close();
                    }
                    try
                    {
                        stmt2.close();
                    }
                    catch (Exception e) 
                    {
                    }
                }
                else
                    counter.setNumImages(ssuid, simages);
            }
        }
      try
      {
        stmt.close();
      }
      catch (Exception e) 
      {
      }
    }

    return counter;
  }
  
    public boolean supportsAddressAtPatientLevel()
    {
        if (sqlConnector == null)
            return false;

        return sqlConnector.usesPatAddress();
    }

    // return the path to this image on its medium.
    public String getImagePath(String sopUID)
    {
        if (sopUID == null)
            return null;

        sopUID = sopUID.trim();

        // if we don't have a database connection
        if (sqlConnector == null)
        {
            String root = studyRoot;
            if (root == null)
                root = NCaseUI.getLocalStudyRoot();

            return findFilePath(root, NCaseUI.uidToFilename(sopUID));
        }

        String path = null;
        String sql = null;
        PreparedStatement stmt = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
            // A null connection returns at once, before the close below, since there is nothing to
            // close.
            if (null == conn)
                return null;

            sql = "Select Path FROM InstanceTable WHERE ImageUID = ?";
 
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sopUID);
            if (stmt.execute())
            {
                ResultSet rs = stmt.getResultSet();
                if (rs.next())
                {
                    path = rs.getString(1);
                }
                try
                {
                    rs.close();
                }
                catch (Exception e) 
                {
                }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", 
                          "getImagePath: " + sopUID + " =>" + e, 2);
        }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        // patch pathnames that don't include the device name to something usable
        if (path != null && path.startsWith("\\\\"))
        {
          String drive = "C:";
          NCaseUI.trace("DicomCacheService", 
                        "getImagePath db path should not be " + path
                        + " - set DicomCache.path",
                        3);
          path = drive + path;
        }

        return path;
    }

  /**
   * Get the pathname to the directory where the files for this study are stored.
   * @param studyUName The requested studies UID.
   * @return Pathname to the study directory.
   */
  public String getPathToStudy(String studyUName)
  {
        if (studyUName == null)
            return null;

        // getSeriesInStudy returns an empty array, not null, when there is no database, so the
        // loop then just ends and null is returned.
        String[] series = getSeriesInStudy(studyUName.trim());
        String imagePath = null;

        for (int i=0; i<series.length; i++)
        {
            imagePath = getPathToSeries(series[i]);
            if (null != imagePath) {
              File seriesDir = new File(imagePath);
              return seriesDir.getParent();
            }
        }
        return null;
  }

    public String[] getSeriesInStudy(String studyUID)
    {
        if (studyUID == null)
            return null;

        if (sqlConnector == null)
        {
            NCaseUI.trace("DicomCacheService", "getSeriesInStudy Failed to get series for study: " + studyUID+ " : No DB Connection", 2);
            return new String[0];
        }
        

        String SQL = null;
        studyUID = studyUID.trim();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        Vector series = new Vector();
        try
        {
            conn = sqlConnector.openConnection();
            if (null == conn)
            {            
                NCaseUI.trace("DicomCacheService", "getSeriesInStudy Failed to get series for study: " + studyUID+ " : No DB Driver?", 2);
                return new String[0];
            }

 
            SQL = "Select SerInsUID FROM SeriesLevel WHERE StuParent = ?";

            // create statement and execute query
            stmt = conn.prepareStatement(SQL);
            stmt.setString(1, studyUID);
            if (stmt.execute())
            {
                rs = stmt.getResultSet();
                while (rs.next())
                {
                    series.add(rs.getString(1));
                }
                try
                {
                    rs.close();
                }
                catch (Exception e) 
                {
                }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
          }
          catch (Exception e)
          {
                NCaseUI.trace("DicomCacheService", 
                                          "getSeriesInStudy Failed to get series for study: " + studyUID + " : " + e, 2);
            }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        // Returns whatever rows were read before any failure, so an error can give a partial list
        // rather than null.
        return (String[])series.toArray(new String[series.size()]);
    }

  /**
   * Get the pathname to the directory where the files for this series are stored.
   * @param seriesUID The requested series UID.
   * @return Pathname to the series directory.
   */
  public String getPathToSeries(String seriesUID)
  {
        if (seriesUID == null)
            return null;

        String images[] = getImagesInSeries(seriesUID.trim());

        // this is a compromise to allow path to series to
        // return the parent dir of 1st instance fileObject in the series.
        // It works in a simple case where the files are in the series
        // directory, since this is true. The problem is that when the 
        // files are stored further down the study tree in dirs belonging 
        // to other series, then the 1st file will resolve to that series 
        // directory making this method fragile. 
        if (images.length != 0)
        {
            String imagePath = getImagePath(images[0]);
            if (imagePath == null)
                return null;
            File firstImage = new File(imagePath);
            return firstImage.getParent();
        }
        else
            // Question - should the absence of images be an exception?
            return null;
  }
  
    /**
    * Get the sopUIDs of the images associated wit this seriesUID.
    * @param seriesUID The requested series UID.
    * @return array of UIDS to the series images.
    */
    public String[] getImagesInSeries(String seriesUID)
    {
        if (seriesUID == null)
            return null;

        if (sqlConnector == null)
        {
        NCaseUI.trace("DicomCacheService", "getImagesInSeries Failed to get images for series: " + seriesUID+ " : No DB Connection", 2);
        return new String[0];
        }

        String SQL = null;
        seriesUID = seriesUID.trim();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        Vector images = new Vector();
        try
        {
        conn = sqlConnector.openConnection();
        if (null == conn)
        {            
            NCaseUI.trace("DicomCacheService", "getImagesInSeries Failed to get images for series: " + seriesUID + " : No DB Driver?", 2);
            return new String[0];
        }
     
            SQL = "Select SOPInsUID FROM ImageLevel WHERE SerParent=?";

            // create statement and execute query
            stmt = conn.prepareStatement(SQL);
            stmt.setString(1, seriesUID);
            if (stmt.execute())
            {
                rs = stmt.getResultSet();
                while (rs.next())
                {
                    images.add(rs.getString(1));
                }
                try
                {
                    rs.close();
                }
                catch (Exception e) 
                {
                }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", 
                          "getImagesInSeries Failed to get images for series: " + seriesUID + " : " + e, 2);
        }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return (String[])images.toArray(new String[images.size()]);
    }

  /**
   * Get all the instances inserted before a cetrain cutoff time.
   * @param cutoff The inserttion cutoff date.
   * @return Impl specific set of instances.
   */

  // get instances older than this date, or on this date but an earlier time.
    public Vector getInstancesInsertedBefore(Date cutoff)
    {
        // 2000 rows is the default fetch size hint passed to the driver.
        return getInstancesInsertedBefore(cutoff, 2000);
    }

  // get instances older than this date, or on this date but an earlier time.
    public Vector getInstancesInsertedBefore(Date cutoff, int fetchSize)
    {
        Vector instances = new Vector();

        if (sqlConnector == null)
        {
            NCaseUI.trace("DicomCacheService", "getInstancesInsertedBefore " + cutoff + " : No DB Connection", 2);
            return instances;
        }

        String cutoffDate = NCaseUI.getNormalizedDate(cutoff);
        String cutoffTime = NCaseUI.getNormalizedTime(cutoff);
        // The normalized time must parse as a number; a value that does not parse throws here,
        // before the database is opened.
        double ctime = new Double(cutoffTime).doubleValue();

        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
            if (null == conn)
            {
                NCaseUI.trace("DicomCacheService", "getInstancesInsertedBefore " + cutoff + " : No DB Driver?", 2);
                return instances;
            }

            // get all instances inserted on or before the cutoff date
            stmt = conn.createStatement();
            // The date is compared in SQL only to the day; rows on the cutoff day itself are
            // filtered by time in the loop below.
            String SQL = "SELECT SeriesLevel.StuParent,ImageLevel.SerParent,ImageLevel.sopinsuid,ImageLevel.InsertDate,ImageLevel.InsertTime,InstanceTable.medium,InstanceTable.path FROM SeriesLevel,ImageLevel,InstanceTable WHERE ImageLevel.sopinsuid=InstanceTable.imageuid  AND SeriesLevel.SerInsUID=ImageLevel.SerParent  AND ImageLevel.InsertDate>0  AND ImageLevel.InsertDate<=" + cutoffDate;

            boolean hasResult = false;
            if (fetchSize > 0)
                stmt.setFetchSize(fetchSize);

            hasResult = stmt.execute(SQL);
            if (hasResult)
            {
                rs = stmt.getResultSet();
                while (rs.next())
                {
                    // grab all the values into an array
                    String[] vals = new String[7];
                    for (int i=0; i<vals.length; i++)
                        vals[i] = rs.getString(i + 1).trim();

                    // skip if inserted after the cutoff time on the cutoff date
                    if (cutoffDate.equals(vals[3]) && ctime < new Double(vals[4]).doubleValue())
                        continue;

                    // save instances inserted before the cutoff
                    instances.add(vals);
                }
            try
            {
                rs.close();
            }
            catch (Exception e) 
            {
            }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", "Failed to get instances inserted before: " + cutoffDate + " : " + e, 2);
        }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return instances;
    }

  /**
   * Get the list of all instances older than this date. 
   * @param cutoff The in date cutoff date.
   * @param fetchSize the fetch size.
   * @return Impl specific set of instances.
   */

    // get instances older than this date, or on this date but an earlier time.
    public Vector getInstancesAgedBefore(Date cutoff, int fetchSize)
    {
        Vector instances = new Vector();

        if (sqlConnector == null)
        {
            NCaseUI.trace("DicomCacheService", "getInstancesAgedBefore " + cutoff + " : No DB Connection", 2);
            return instances;
        }

        String cutoffDate = NCaseUI.getNormalizedDate(cutoff);
        String cutoffTime = NCaseUI.getNormalizedTime(cutoff);
        double ctime = new Double(cutoffTime).doubleValue();

        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
            if (null == conn)
            {              
                NCaseUI.trace("DicomCacheService", "getInstancesAgedBefore " + cutoff + " : No DB Driver?", 2);
                return instances;
            }

            stmt = conn.createStatement();
            // Unlike getInstancesInsertedBefore, this selects by study date and time, and the
            // sixth value is the image owner rather than the medium.
            String SQL = "SELECT StudyLevel.StuInsUID,ImageLevel.SerParent,ImageLevel.sopinsuid,StudyLevel.StuDat,StudyLevel.StuTim,ImageLevel.Owner,InstanceTable.path FROM StudyLevel,SeriesLevel,ImageLevel,InstanceTable WHERE ImageLevel.sopinsuid=InstanceTable.imageuid  AND SeriesLevel.SerInsUID=ImageLevel.SerParent  AND SeriesLevel.StuParent=StudyLevel.StuInsUID  AND StudyLevel.StuDat>0  AND StudyLevel.StuDat<=" + cutoffDate;

            boolean hasResult = false;
            if (fetchSize > 0)
                stmt.setFetchSize(fetchSize);

            hasResult = stmt.execute(SQL);
            if (hasResult)
            {
                rs = stmt.getResultSet();
                while (rs.next())
                {
                    // grab all the values into an array
                    String[] vals = new String[7];
                    for (int i=0; i<vals.length; i++)
                        vals[i] = rs.getString(i + 1).trim();

                    // skip if the study is later than the cutoff time on the cutoff date
                    if (cutoffDate.equals(vals[3]) && ctime < new Double(vals[4]).doubleValue())
                        continue;

                    // save instances of studies that are older than cutoff
                    instances.add(vals);
                }
            try
            {
                rs.close();
            }
            catch (Exception e) 
            {
            }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }
        catch (Exception e)
        {
            NCaseUI.trace("DicomCacheService", "Failed to get instances older than: " + cutoffDate + " : " + e, 2);
        }

        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return instances;
    }

    public String getDBUrl()
    {
        return db;
    }

  /**
   * Delete the instance specfied by a SOP instance UID.
   * @param sopUID The instance to delete.
   */
    public boolean deleteInstance(String sopUID)
    {
        if (sqlConnector == null)
        {
            NCaseUI.trace("DicomCacheService", "deleteInstance " + sopUID + " : No DB Connection", 2);
            return false;
        }

        String sql = null;
        PreparedStatement stmt = null;
        Connection conn = null;
        try
        {
            conn = sqlConnector.openConnection();
            if (null == conn)
            {
              NCaseUI.trace("DicomCacheService", "deleteInstance " + sopUID + " : No DB Driver?", 2);
              return false;
            }

            // The ImageLevel row goes first and the InstanceTable row second, each in its own
            // statement; if the second fails the first is not undone by this code.
            sql = "Delete FROM ImageLevel where SOPInsUID=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sopUID);
            stmt.execute();
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }

            sql = "Delete FROM InstanceTable where ImageUID=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sopUID);
            stmt.execute();
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }
        
        catch (SQLException e)
        {
          NCaseUI.trace("DicomCacheService", "deleteInstance["+ sopUID+ "] failed<" + sql + ">: " + e, 2);
          try
          {
            conn.close();
          }
          catch (Exception ee) 
          {
          }

          return false;

        }

        try
        {
          conn.close();
        }
        catch (Exception e) 
        {
        }

        // True means both deletes ran without an SQL error, not that a row existed for the UID.
        return true;
    }

  /**
   * Delete the instance specified by a SOP instance UID.
   * @param sopUID The instance to delete.
   * @param cascade If true, then delete dependents as necessary.
   */
    public boolean deleteInstance(String sopUID, boolean cascade)
    {
        // The series is looked up before the delete because the ImageLevel row holding it is
        // removed by the delete.
        String seriesUID = getSeriesUidForInstance(sopUID);
        if (null != seriesUID)
        {
            boolean ok = deleteInstance(sopUID);
            // With cascade set, a series left with no images is deleted too, and the cascade flag
            // is passed on to that delete.
            if (ok && cascade && !seriesHasImages(seriesUID))
                deleteSeries(seriesUID, cascade);

            return ok;
        }

        // An instance with no known series is not deleted and false is returned.
        return false;
    }

    /**
    * Get the seriesUID that this sopUID belongs to.
    * @param sopUID The instance UID.
    */
    public String getSeriesUidForInstance(String sopUID)
    {
        String seriesUID = null;

        if (sqlConnector == null)
        {
            NCaseUI.trace("DicomCacheService", "getSeriesUidForInstance " + sopUID + " : No DB Connection", 2);
        return seriesUID;
        }
    

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        String sql = null;
        try
        {
            conn = sqlConnector.openConnection();
            if (null == conn)
            {
              NCaseUI.trace("DicomCacheService", "getSeriesUidForInstance " + sopUID + " : No DB Driver?", 2);
              return seriesUID;
            }

            sql = "SELECT SerParent FROM ImageLevel WHERE SOPInsUID=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sopUID);

            if (stmt.execute())
            {
                rs = stmt.getResultSet();
                if (rs.next())
                    seriesUID = rs.getString(1);
              try
              {
                rs.close();
              }
              catch (Exception e) 
              {
              }
            }
            try
            {
                stmt.close();
            }
            catch (Exception e) 
            {
            }
        }

        catch (SQLException e)
        {
          NCaseUI.trace("DicomCacheService", "getSeriesUidForInstance["
                               + sopUID + "] failed<" + sql + ">: " + e, 2);
        }
        try
        {
            conn.close();
        }
        catch (Exception e) 
        {
        }

        return seriesUID;
    }

}
