package ncase.dicom;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import ncase.query.SQLListModel;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomConflict;
import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.StringUtil;

public class DicomCacheService extends DicomService implements java.io.FilenameFilter, DataFileListener
{
    //Keys used to link data at each level
    public static String[] EQUAL_FILE_KEYS = { "[0x0008][0x0018]","[0x0008][0x0008]","[0x0008][0x0023]","[0x0008][0x0033]","[0x0054][0x0400]","[0x0020][0x1041]", "[0x0008][0x0060]"};
    public static String[] EQUAL_SERIES_KEYS= { "[0x0020][0x000e]","[0x0008][0x0021]","[0x0020][0x0011]","[0x0018][0x0015]","[0x0008][0x103e]","[0x0008][0x0060]" };
    public static String[] EQUAL_STUDY_KEYS = { "[0x0020][0x000d]","[0x0008][0x0020]","[0x0008][0x0050]","[0x0020][0x0010]","[0x0008][0x1030]"};
    public static String[] EQUAL_PATIENT_KEYS = { "[0x0010][0x0020]","[0x0010][0x0010]","[0x0010][0x0030]"};

    public static String[] GENERATE_PATIENT_ID_KEYS = { "[0x0010][0x0010]","[0x0010][0x0030]","[0x0010][0x0020]" };

    private static Hashtable replacementUIDS = new Hashtable();
    private static long MAX_REPLACEMENT_UID_AGE       = 48L;   //Hours to hold Levels 1-4
    private static int  LOW_REPLACEMENT_USAGE         = 1000;  //Mininum length before we do ageOut
    private static int  HIGH_REPLACEMENT_USAGE        = 5000;  //Above this length heavy usage is reported
    private static int  VERY_HIGH_REPLACEMENT_USAGE   = 20000; //After this length check to free non study
    private static Hashtable replacementUIDTimes      = new Hashtable(); //List of times for replacement UIDS
    private static long REPLACEMENT_USAGE_CHECK         = 60;   //Mininum interval in minutes to check replacementUIDs
    private static long lastClearOut = 0;

    protected String db;
    protected SQLListModel sqlConnector;

    /**
    * Compares the given keys of the stored header with the instance and
    * lists a conflict for every differing value.
    * @param level int value 2 = series, other values use study date/time
    * @return the conflicts found, or null if there are none
    */
    private DicomConflict[] listConflicts(int level, String[][] matchProperties, Hdr message, MessageItem instance, String conflictRules)
    {
        Vector updateData = new Vector();
        for(int i = 0; i < matchProperties.length; i++) {
            for(int j = 0; j < matchProperties[i].length; j++)
            {
                String mageValue = message.getString(matchProperties[i][j], "").trim();
                String instanceValue = instance.getString(matchProperties[i][j], "").trim();
                // Values are trimmed first, so differences only in leading or trailing spaces
                // never produce a conflict.
                if(mageValue.equals(instanceValue)) continue;
                else if(DicomDict.isName(matchProperties[i][j]) && couldEqual(mageValue+"+0", instanceValue+"+0")) continue;
                else {
                    //Get the correction rule
                    DicomConflict conflictRule = DicomConflict.getRule(conflictRules, matchProperties[i][j], level);
                    //find the present time in an epoch length
                    long instanceModTime = 0;
                    long mageModTime = 0;
                    String[] dateValue = null;
                    String[] timeValue = null;
                    if(DicomDict.isDate(matchProperties[i][j])) {
                            dateValue = new String[1];
                            timeValue = new String[1];
                            dateValue[0] = matchProperties[i][j];
                            // Series-level (2) conflicts pair a date with series time and a time
                            // with series date; every other level uses the study date and time
                            // tags.
                            if(level == 2) timeValue[0] = "[0x0008][0x0031]";
                            else           timeValue[0] = "[0x0008][0x0030]";
                    }
                    else if(DicomDict.isTime(matchProperties[i][j])) {
                        dateValue = new String[1];
                        timeValue = new String[1];
                        timeValue[0] = matchProperties[i][j];
                        if(level == 2) dateValue[0] = "[0x0008][0x0021]";
                        else           dateValue[0] = "[0x0008][0x0020]";
                    }
                    else {
                            dateValue = new String[2];
                            timeValue = new String[2];
                            dateValue[0] = "[0x0008][0x0021]";
                            dateValue[1] = "[0x0008][0x0020]";
                            timeValue[0] = "[0x0008][0x0031]";
                            timeValue[1] = "[0x0008][0x0030]";
                    }
                    SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
                    String itemValue = "";
                    // Only the first date key that parses as yyyyMMdd is added; an unparsable or
                    // missing value leaves the date part 0. The parsed date uses the default time
                    // zone.
                    for(int k = 0; k < dateValue.length; k++) {
                        itemValue = message.getString(dateValue[k]);
                        try {
                            java.util.Date currentTime = formatter.parse(itemValue);
                            mageModTime += currentTime.getTime();
                            break;
                        }
                        catch(Exception e3) { /* try the next date key */ }
                    }
                    for(int k = 0; k < timeValue.length; k++) {
                        try {
                            // A time that is zero, negative or not a number is skipped and the
                            // next key is tried. Once a positive time is found, the loop always
                            // stops, even if the normalised text then fails to parse.
                            if((new Double(((String)message.getString(timeValue[k]))).doubleValue()) <= 0) continue;
                            itemValue = NCaseUI.getNormalizedTime((String)message.getString(timeValue[k]));
                            //add hr/min/sec to epoch time
                            try {
                                // The normalised time is read as HHMMSS.fraction. For example
                                // "143005.5" adds 14*3,600,000 + 30*60,000 + 5.5*1000 = 52,205,500
                                // ms to the date.
                                mageModTime += (long)(Integer.parseInt(itemValue.substring(0,2)))*60*60*1000;
                                mageModTime += (long)(Integer.parseInt(itemValue.substring(2,4)))*60*1000;
                                mageModTime += (long)((new Double(itemValue.substring(4))).doubleValue()*1000);
                                break;
                            }
                            catch(Exception e4) { /* Do not compute time */ break; }
                        }
                        catch(Exception e6) { /* try the next time key */ }
                    }
                    // The instance time is built the same way as the stored message time, so the
                    // two values in each conflict can be compared directly.
                    for(int k = 0; k < dateValue.length; k++) {
                        itemValue = instance.getString(dateValue[k]);
                        try {
                            java.util.Date currentTime = formatter.parse(itemValue);
                            instanceModTime += currentTime.getTime();
                            break;
                        }
                        catch(Exception e3) { /* try the next date key */ }
                    }
                    for(int k = 0; k < timeValue.length; k++) {
                        try {
                            if((new Double(((String)instance.getString(timeValue[k]))).doubleValue()) <= 0) continue;
                            itemValue = NCaseUI.getNormalizedTime((String)instance.getString(timeValue[k]));
                            //add hr/min/sec to epoch time
                            try {
                                instanceModTime += (long)(Integer.parseInt(itemValue.substring(0,2)))*60*60*1000;
                                instanceModTime += (long)(Integer.parseInt(itemValue.substring(2,4)))*60*1000;
                                instanceModTime += (long)((new Double(itemValue.substring(4))).doubleValue()*1000);
                                break;
                            }
                            catch(Exception e4) { /* Do not compute time */ break; }
                        }
                        catch(Exception e6) { /* try the next time key */ }
                    }
                    // The instance value comes before the stored value, and the instance time
                    // before the stored time, in the DicomConflict arguments.
                    updateData.add(new DicomConflict(level, matchProperties[i][j], instanceValue, mageValue, instanceModTime, mageModTime, conflictRule.fixAction, conflictRules,  conflictRule.logFix, conflictRule.fixAll));
                }
            }
        }
        // An empty result is returned as null, not as an empty array; callers must test for null.
        if(updateData.size() < 1) return null;
        DicomConflict[] updateFields = new DicomConflict[updateData.size()];
        for(int i = 0; i < updateFields.length; i++ ) updateFields[i] = (DicomConflict)updateData.elementAt(i);
        return updateFields;
    }

    private boolean deleteRecordEndingWith(File dbRoot, String recordID)
    {
        // Only the first database found is used, checked in study, series, image order, so a study
        // database hides any series or image database in the same directory.
        File database = new File(dbRoot, "studydb.hd");
        if(database.exists()) {
            System.out.println("DicomCacheService delete study rec="+recordID);
        }
        else if((database = new File(dbRoot, "seriesdb.hd")).exists())
        {
            System.out.println("DicomCacheService delete series rec="+recordID);
        }
        else if((database = new File(dbRoot, "imagedb.hd")).exists())
        {
            System.out.println("DicomCacheService delete image rec="+recordID);
        }
        else
        {
            System.out.println("DicomCacheService: No db found in "+dbRoot);
            return false;
        }
        try
        {
            Hdr db = new Hdr(database.getPath());
            // The record ID is trimmed before lookup; the file is flushed only when a record was
            // actually removed.
            if(db.containsKey(recordID.trim())) {
                db.remove(recordID.trim());
                db.flush();
                return true;
            }
        }
        catch(Exception e)
        {
            System.out.println("DicomCacheService: db update error for " +database+ " => "+e);
        }
        return false;
    }

    private String escapeBackslashes(String s) {
        return StringUtil.escapeBackslashes(s);
    }
    private String getSQLString(MessageItem message, String key) {
        return getSQLString(message.getString(key, "").trim());
    }
    private String getSQLString(String s) {
        String escChar = getApostropheEscapeChar();
        String replaceString = StringUtil.getEscString(s, escChar);
        return replaceString;
    }
    private String getApostropheEscapeChar() {
        // Derby escapes an apostrophe by doubling it; every other database URL, and a null one,
        // gets a backslash.
        if(   (db != null && db.startsWith("jdbc:derby"))
                              ) return "'";
        return "\\";
    }
    public String toString()
    {
        return "DicomCacheService["+serviceUID+"]";
    }
    protected boolean dbIsUnicode() {
        if(sqlConnector != null) {
            return sqlConnector.dbIsUnicode();
        }
        // With no SQL connector the database is treated as Unicode, so escapeAllUnicode returns
        // its text unchanged.
        return true;
    }
    protected String escapeAllUnicode(String s) {
        return escapeAllUnicode(s, false);
    }
    protected String escapeAllUnicode(String s, boolean escapeNonSQLCompliant) {
        if(dbIsUnicode()) return s;
        return StringUtil.escapeAllUnicode(s, escapeNonSQLCompliant);
    }

    // state: 1 = image, 2 = series, 3 = study, 4 = patient
    private String getNewUIDFor(MessageItem message, int state) {
        String UID = DicomDict.uniqueInstanceID(message);
        String uidRecordKey = null;
        switch(state) {
            case 1: {
                // Values are joined with commas, so a comma inside a tag value can make two
                // different tag sets produce the same key.
                uidRecordKey = "IMAGE<"+appendKeys(message, EQUAL_FILE_KEYS)+","+appendKeys(message, EQUAL_SERIES_KEYS)+","+appendKeys(message, EQUAL_STUDY_KEYS)+","+appendKeys(message, EQUAL_PATIENT_KEYS)+">";
                break;
            }
            case 2: {
                uidRecordKey = "SERIES<"+appendKeys(message, EQUAL_SERIES_KEYS)+","+appendKeys(message, EQUAL_STUDY_KEYS)+","+appendKeys(message, EQUAL_PATIENT_KEYS)+">";
                break;
            }
            case 3: {
                uidRecordKey = "STUDY<"+appendKeys(message, EQUAL_STUDY_KEYS)+","+appendKeys(message, EQUAL_PATIENT_KEYS)+">";
                break;
            }
            case 4: {
                uidRecordKey = "PATIENT<"+appendKeys(message, GENERATE_PATIENT_ID_KEYS)+">";
                // A patient replaces the instance-based UID with a suffixed patient ID, keyed by
                // GENERATE_PATIENT_ID_KEYS, so its keys differ in order from EQUAL_PATIENT_KEYS.
                UID = addSuffixToPatID(message);
                break;
            }
            // Any state other than 1-4 leaves uidRecordKey null, so the freshly generated UID is
            // returned without being remembered.
            default: {
                break;
            }
        }
        if(uidRecordKey != null) {
            // The record key is built from the tag values of this level and every level above it.
            // Identical values at all those levels map to the UID first allocated for them, so
            // repeated messages of one object share a replacement UID until it ages out.
            Object testRecord = replacementUIDS.get(uidRecordKey);
            if(testRecord != null) UID = (String)testRecord;
            else {
                //age out old entries before adding a new one
                ageOutReplacementUIDs();
                replacementUIDS.put(uidRecordKey, UID);
                replacementUIDTimes.put(uidRecordKey,new Long(System.currentTimeMillis()));
            }
        }
        return UID;
    }
    private String appendKeys(MessageItem message, String keys[]) {
        String keyValues = "";
        for(int k = 0; k < keys.length; k++) {
            if(k > 0) keyValues += ",";
            keyValues += message.getString(keys[k], "").trim();
        }
        return keyValues;
    }
    private void ageOutReplacementUIDs() {
        // Below LOW_REPLACEMENT_USAGE (1000) entries nothing is aged out, so small caches keep
        // every mapping regardless of age.
        if(replacementUIDTimes.size() < LOW_REPLACEMENT_USAGE) return;
        //clear at most once per REPLACEMENT_USAGE_CHECK minutes so this method can be called multiple times
        long now = System.currentTimeMillis();
        // With REPLACEMENT_USAGE_CHECK = 60 this is 60*60*1000 = 3,600,000 ms, so a full scan runs
        // at most once an hour however often a new UID is allocated. lastClearOut is shared by
        // every instance because it is static.
        if((now - lastClearOut)<(REPLACEMENT_USAGE_CHECK*60*1000)) return;
        lastClearOut = now;
        //Check underlying list
        for(Enumeration keyList = replacementUIDTimes.keys(), epochTimes = replacementUIDTimes.elements(); keyList.hasMoreElements(); ) {
            String key = (String)keyList.nextElement();
            long epochTime = ((Long)epochTimes.nextElement()).longValue();
            long dif = (now - epochTime);
            // MAX_REPLACEMENT_UID_AGE = 48 hours gives 48*60*60*1000 = 172,800,000 ms; an entry
            // older than that is dropped from both tables.
            if((dif > (MAX_REPLACEMENT_UID_AGE*60*60*1000))) {
                //out of date record
                replacementUIDS.remove(key);
                replacementUIDTimes.remove(key);
            }
        }
        int currentUsage = replacementUIDTimes.size();
        if(currentUsage > HIGH_REPLACEMENT_USAGE) {
            NCaseUI.trace("DicomCacheService", "ageOutReplacementUIDS:heavy usage = "+ currentUsage, 3);
            // Past VERY_HIGH_REPLACEMENT_USAGE (20000) every mapping except study-level ones is
            // dropped, whatever its age. The same source image, series or patient may then be
            // given a different replacement UID on its next arrival.
            if(currentUsage > VERY_HIGH_REPLACEMENT_USAGE) {
                NCaseUI.trace("DicomCacheService", "ageOutReplacementUIDS:very heavy usage = "+ currentUsage + " Forced to dump non study uids", 2);
                for(Enumeration keyList = replacementUIDTimes.keys(); keyList.hasMoreElements(); ) {
                    String key = (String)keyList.nextElement();
                    // Only keys built by getNewUIDFor case 3 start with "STUDY<", so study
                    // mappings outlive the forced dump.
                    if(key.startsWith("STUDY<")) continue;
                    //replacement record
                    replacementUIDS.remove(key);
                    replacementUIDTimes.remove(key);
                }
                currentUsage = replacementUIDTimes.size();
                NCaseUI.trace("DicomCacheService", "ageOutReplacementUIDS:dump to = "+ currentUsage, 2);
            }
        }
    }


    private String getUniquePatientID(MessageItem message, boolean override)  {
        if(override)  {
            // With override the newly generated patient ID replaces any mapping held under the
            // same key, and later getNewUIDFor(message, 4) calls return it. No aging is run here.
            String UID = DicomDict.uniquePatientID(message);
            String uidRecordKey = "PATIENT<"+appendKeys(message, GENERATE_PATIENT_ID_KEYS)+">";
            replacementUIDS.put(uidRecordKey, UID);
            replacementUIDTimes.put(uidRecordKey,new Long(System.currentTimeMillis()));
            return UID;
        }
        else  {
            return getNewUIDFor(message, 4);
        }
    }
    private Object getAllocatedPatID(MessageItem message)  {
        String uidRecordKey = "PATIENT<"+appendKeys(message, GENERATE_PATIENT_ID_KEYS)+">";
        // Returns null when no patient ID has yet been allocated for these name, birth date and ID
        // values.
        Object testRecord = replacementUIDS.get(uidRecordKey);
        return testRecord;
    }
    /**
    * the data has auto updated
    */
    public void dataUpdate(DataFileEvent event)
    {
        if(event.data instanceof DicomMessage)
        {
            try {
                // For event 12 the image count is taken as imagen-1 done with totalImages-imagen+1
                // left; event 14 counts imagen as done. Other event IDs send nothing.
                if(event.eventId == 12) sendEditResponsePDU((DicomMessage)event.data, false, (event.totalImages-event.imagen+1), (event.imagen-1));
                else if (event.eventId == 14) {
                    sendEditResponsePDU((DicomMessage)event.data, false, (event.totalImages-event.imagen), event.imagen);
                }
            } catch(Exception e) {
                NCaseUI.trace("DicomCacheService","DICOM Edit Client is not getting updates:"+e , 3);
            }
        }
    }

    private void updateStudyDB(String db, MessageItem originalTag, Vector updateTag) throws IOException, SQLException {
        String SUID = originalTag.getUID("[0x0020][0x000d]");
        if(sqlConnector != null) {
            Connection con = null;
            try {
                String updateStatement = "UPDATE StudyLevel SET ";
                Vector params = new Vector();
                boolean anyReplaceFound = false;
                String replacedField = getUpdateValue(updateTag, "[0x0008][0x1030]");
                if(replacedField != null) {
                    anyReplaceFound = true;
                    updateStatement += "StuDes=?";
                    params.add(replacedField);
                }
                replacedField = getUpdateValue(updateTag, "[0x0008][0x0050]");
                if(replacedField != null) {
                    if(anyReplaceFound) updateStatement += ",";
                    else anyReplaceFound = true;
                    updateStatement += "AccNum=?";
                    params.add(replacedField);
                }
                replacedField = getUpdateValue(updateTag, "[0x0020][0x0010]");
                if(replacedField != null) {
                    if(anyReplaceFound) updateStatement += ",";
                    else anyReplaceFound = true;
                    updateStatement += "StuID=?";
                    params.add(replacedField);
                }
                replacedField = getUpdateValue(updateTag, "[0x0008][0x0020]");
                if(replacedField != null) {
                    // Date and time values are put into the SQL text, not bound, so anything that
                    // does not parse as a number is replaced by "0" first. The date must parse as
                    // an int, the time as a double.
                    try {Integer.parseInt(replacedField);} catch(Exception ei) {replacedField="0";}
                    if(anyReplaceFound) updateStatement += ",";
                    else anyReplaceFound = true;
                    updateStatement += "StuDat="+replacedField;
                }
                replacedField = getUpdateValue(updateTag, "[0x0008][0x0030]");
                if(replacedField != null) {
                    try {new Double(replacedField);} catch(Exception ei) {replacedField="0";}
                    if(anyReplaceFound) updateStatement += ",";
                    else anyReplaceFound = true;
                    updateStatement += "StuTim="+replacedField;
                }
                // When no field changed, the method returns before any connection is opened.
                if(!anyReplaceFound) {
                    NCaseUI.trace("DicomCacheService","updateStudyDB no fields to update for "+SUID, 3);
                    return;
                }
                // The WHERE parameters are added after the SET parameters, so their order in
                // params matches the ? positions in the statement.
                String testStatement = updateStatement + " WHERE StuInsUID=?";
                params.add(SUID);
                con = sqlConnector.openConnection();
                PreparedStatement sql = con.prepareStatement(testStatement);
                try {
                    for(int p = 0; p < params.size(); p++) sql.setString(p+1, (String)params.elementAt(p));
                    sql.execute();
                }
                catch(Exception err) {
                    NCaseUI.trace("DicomCacheService","updateStudyDB["+testStatement+"] failed:"+err , 2);
                }
                sql.close();
            }
            catch(Exception e) {}
            finally {
                try {con.close();} catch(Exception ei) {}
            }
        }
        else {
            addImageIndex(db, originalTag);
        }
    }
    private void updateSeriesDB(String db, MessageItem originalTag, Vector updateTag) throws IOException, SQLException {
        String SUID = originalTag.getUID("[0x0020][0x000d]");
        String SeriesUID = originalTag.getUID("[0x0020][0x000e]");
        if(sqlConnector != null) {
            Connection con = null;
            try {
                String updateStatement = "UPDATE SeriesLevel SET ";
                Vector params = new Vector();
                boolean anyReplaceFound = false;
                String replacedField = getUpdateValue(updateTag, "[0x0008][0x103e]");
                if(replacedField != null) {
                    anyReplaceFound = true;
                    updateStatement += "SerDes=?";
                    params.add(replacedField);
                }
                replacedField = getUpdateValue(updateTag, "[0x0018][0x0015]");
                if(replacedField != null) {
                    if(anyReplaceFound) updateStatement += ",";
                    else anyReplaceFound = true;
                    updateStatement += "BodParExa=?";
                    params.add(replacedField);
                }
                // Series date and time are only written when the connector reports that it stores
                // them.
                if(sqlConnector.usesSeriesDate()) {
                    replacedField = getUpdateValue(updateTag, "[0x0008][0x0021]");
                    if(replacedField != null) {
                        try {Integer.parseInt(replacedField);} catch(Exception ei) {replacedField="0";}
                        if(anyReplaceFound) updateStatement += ",";
                        else anyReplaceFound = true;
                        updateStatement += "SerDat="+replacedField;
                    }
                    replacedField = getUpdateValue(updateTag, "[0x0008][0x0031]");
                    if(replacedField != null) {
                        try {new Double(replacedField);} catch(Exception ei) {replacedField="0";}
                        if(anyReplaceFound) updateStatement += ",";
                        else anyReplaceFound = true;
                        updateStatement += "SerTim="+replacedField;
                    }
                }
                if(!anyReplaceFound) {
                    NCaseUI.trace("DicomCacheService","updateSeriesDB no fields to update for "+SUID+","+SeriesUID, 3);
                    return;
                }
                // A series row is matched by its own UID and its parent study UID together.
                String testStatement = updateStatement + " WHERE SerInsUID=? AND "+"StuParent=?";
                params.add(SeriesUID);
                params.add(SUID);
                con = sqlConnector.openConnection();
                PreparedStatement sql = con.prepareStatement(testStatement);
                try {
                    for(int p = 0; p < params.size(); p++) sql.setString(p+1, (String)params.elementAt(p));
                    sql.execute();
                }
                catch(Exception err) {
                    NCaseUI.trace("DicomCacheService","updateSeriesDB["+testStatement+"] failed:"+err , 2);
                }
                sql.close();
            }
            catch(Exception e) {}
            finally {
                try {con.close();} catch(Exception ei) {}
            }
        }
        else {
            addImageIndex(db, originalTag);
        }
    }
    private void updateImageDB(String db, MessageItem originalTag, Vector updateTag) throws IOException, SQLException {
        originalTag.getUID("[0x0020][0x000d]");
        String SeriesUID = originalTag.getUID("[0x0020][0x000e]");
        String SOPUID = originalTag.getUID("[0x0008][0x0018]");
        if(sqlConnector != null) {
            Connection con = null;
            try {
                String updateStatement = "UPDATE ImageLevel SET ";
                Vector params = new Vector();
                boolean anyReplaceFound = false;
                // The label comes from the first of the two tags that has an update; the second is
                // looked at only when the first has none.
                String replacedField = getUpdateValue(updateTag, "[0x0054][0x0400]");
                if(replacedField != null) {
                    anyReplaceFound = true;
                    updateStatement += "Label=?";
                    params.add(replacedField);
                }
                else {
                    replacedField = getUpdateValue(updateTag, "[0x0020][0x4000]");
                    if(replacedField != null) {
                        anyReplaceFound = true;
                        updateStatement += "Label=?";
                        params.add(replacedField);
                    }
                }
                // Unlike the study and series updates, nothing is traced when there is no field to
                // change.
                if(!anyReplaceFound) {
                    return;
                }
                // An image row is matched by its SOP instance UID and its parent series UID.
                String testStatement = updateStatement + " WHERE SOPInsUID=? AND "+"SerParent=?";
                params.add(SOPUID);
                params.add(SeriesUID);
                con = sqlConnector.openConnection();
                PreparedStatement sql = con.prepareStatement(testStatement);
                try {
                    for(int p = 0; p < params.size(); p++) sql.setString(p+1, (String)params.elementAt(p));
                    sql.execute();
                }
                catch(Exception err) {
                    NCaseUI.trace("DicomCacheService","updateImageDB["+testStatement+"] failed:"+err , 2);
                }
                sql.close();
            }
            catch(Exception e) {}
            finally {
                try {con.close();} catch(Exception ei) {}
            }
        }
        else {
            addImageIndex(db, originalTag);
        }
    }
}
