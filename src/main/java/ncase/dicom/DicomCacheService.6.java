package ncase.dicom;
import com.jaltetia.dicom.util.fs.ArchiveFS;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;
import java.util.Vector;
import ncase.query.SQLListModel;
import ncase.util.DataFileListener;
import ncase.util.DateUtil;
import ncase.util.DefaultEventRecorder;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.Encoding;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * The <code>DicomCacheService</code> serves retrieve, query, delete, set and edit
 * requests against the local cache.
 */
public class DicomCacheService extends DicomService
    implements FilenameFilter, DataFileListener {

    protected SQLListModel sqlConnector;

    /**
     * Check the identity of an object against those already managed by
     * this archive, at patient, study, series and image level.
     *
     * return -1 when the patient check rejects the object, 0 for the study,
     * 1 for the series, 2 for the image, 3 when the SOP instance is not yet
     * in the db and 4 when it is already there.
     * THROW=more than one identity for the patient or study, or no SOP Instance UID
     */
    protected int checkStorageAllowed(
        Connection conn, String ae,
        String patientId, String studyInsUid, String seriesInsUid, MessageItem mi
    )
        throws DicomException {

        int r;

        if ((r = isPIDClash(conn, patientId, mi)) > 0)
            throw new DicomException(
                "DicomCacheService.checkStorageAllowed: "
                + "More than one identity for Patient ID = "
                + patientId);
        else if (r < 0)
            return -1;

        if ((r = isStudyUIDClash(conn, patientId, studyInsUid, mi)) > 0)
            throw new DicomException(
                "DicomCacheService.checkStorageAllowed: "
                + "More than one identity for Study UID = " + studyInsUid);
        else if (r < 0)
            return 0;

        if ((r = isSeriesUIDClash(conn, patientId, studyInsUid, seriesInsUid, mi)) > 0)
            NCaseUI.trace("DicomCacheService",
                "checkStorageAllowed: Allowing More than one identity for Series UID = "
                + seriesInsUid, 2);
        else if (r < 0)
            return 1;

        String sopUid = mi.getUID("[0x0008][0x0018]");
        if (sopUid == null || sopUid.length() < 1)
			throw new DicomException("DicomCacheService.checkStorageAllowed: Missing SOP Instance UID");

        if ((r = isImageUIDClash(conn, patientId, studyInsUid, seriesInsUid, sopUid, mi)) > 0)
            NCaseUI.trace("DicomCacheService",
                "checkStorageAllowed: Allowing More than one identity for Image UID = "
                + sopUid, 2);
        else if (r < 0)
            return 2;

        // Note - check if sop uid exists in the db
        String filePath = null;
        
        PreparedStatement sqls = null;

        try {
            sqls = conn.prepareStatement("SELECT Path from InstanceTable WHERE "
                    + "ImageUID=?");
            sqls.setString(1, sopUid);
            if (sqls.execute()) {

                ResultSet rst = sqls.getResultSet();
                if (rst.next())
                    filePath = rst.getString(1);

                rst.close();
            }
        } catch (Exception x) {
        }

        try {
            sqls.close();
        } catch (Exception x) {
        }
        
        return (filePath == null ? 3 : 4);
    }

    /**
     * Static function for comparing Patient Names.
     *
     * @param a Patient Name 1 in DICOM format (last^first^middle+suffix)
     * @param b Patient Name 2 in DICOM format (last^first^middle+suffix)
     */
    public static boolean couldEqual(String a, String b) {

        if (a.equalsIgnoreCase(b))
            return true;

        String aFirst = "";
        String aSuffix = "";
        int i;

        if ((i = a.indexOf("+")) < 0) {
            a = a.trim().toLowerCase();
        } else {
            aSuffix = (a.substring(i + 1));
            a = a.substring(0, i).trim().toLowerCase();
        }

        a = a.replace('^', ' ').trim();

        String bFirst = "";
        String bSuffix = "";

        if ((i = b.indexOf("+")) < 0) {
            b = b.trim().toLowerCase();
        } else {
            bSuffix = (b.substring(i + 1));
            b = b.substring(0, i).trim().toLowerCase();
        }

        b = b.replace('^', ' ').trim();

        if (!a.equals(b)) {
                
            String patientB = a;
            String patientA = b;
                
            if (b.length() > a.length()) {
                patientB = b;
                patientA = a;
            }
                
            String strOKA = patientB;
                
            /* Each part of the longer name must also appear in the shorter one */
            StringTokenizer tokens = new StringTokenizer(patientB, " .-,^");
                
            Vector ans = new Vector();
            boolean found;
            while (tokens.hasMoreTokens()) {
                String qa = tokens.nextToken();
                    
                // Allow redundent gender part.
                if (qa.equals("mrs") || qa.equals("mr") || qa.equals("ms"))
                    continue;
                    
                StringTokenizer tokens1 = new StringTokenizer(patientA, " .-,^");
                found = false;
                while (tokens1.hasMoreTokens()) {
                    String qc = tokens1.nextToken();
                    if (ans.contains(qc)) {
                        continue;
                    } else if (qa.equals(qc)) {
                        found = true;
                        ans.addElement(qc);
                        break;
                    }
                }
                if (!found) {
                    if (ans.size() >= 2) {
                        /* Break validation */
                        NCaseUI.trace("DicomCacheService",
                                      "couldEqual is allowing [" + strOKA		+ "] to equal [" + patientA + "," + strOKA + "] qa=" + ans.size(), 3);
                        break;
                    } else
                        return false;
                }
            }
        }

        if (aSuffix.equals(bSuffix)) {
            return true;
        } else {
            try {
                if (aSuffix.trim().length() < 1 || Integer.parseInt(aSuffix) == 0)
                    return true;
            } catch (Exception x) {
            }
            try {
                if (bSuffix.trim().length() < 1 || Integer.parseInt(bSuffix) == 0)
                    return true;
            } catch (Exception x) {
            }
        }
        
        return false;
    }
    
    protected boolean dicomMove(DicomMessage dm) throws DicomException {
        throw new DicomException("DicomCacheService - move disabled");
    }

    protected boolean dicomGet(DicomMessage dm) throws DicomException {
        return dicomGet(dm, dm.getCalledAE(), false);
    }

    protected boolean dicomZGet(DicomMessage dm) throws DicomException {
        return dicomGet(dm, dm.getCalledAE(), false);
    }
    
    protected boolean dicomGet(DicomMessage dm, String remoteAE) throws DicomException {
        return dicomGet(dm, dm.getCalledAE(), true);
    }

    protected boolean dicomGet(DicomMessage dm, String remoteAE, boolean withDestAE)
        throws DicomException {
        String[] sopList = findLocalSOPInstances(dm.getObjectMessage());
        
        for (int ii = 0; ii < sopList.length; ii++) {
            // send sopList[ii] back on this association, pending until the last one
            try { 
                if (sendGetResult(dm, sopList[ii], ii < sopList.length - 1))
                    throw new DicomException("DicomCacheService: sendGetResult closed");
            } catch (Exception x) { 
                NCaseUI.trace("DicomCacheService", "dicomGet:" + x, 2);
                throw new DicomException( "DicomCacheService: sendGetResult:" + x);
            }
        }
        return true;
    }
        
    /**
     * Send a GET Result (response followed by the data PDUs).
     * @param dm The DicomMessage received by the service
     * @param fileName The local file holding the object to send
     * @param isPending true when more results follow
     */
    protected boolean sendGetResult(DicomMessage dm, String fileName, boolean isPending)
        throws DicomException, IOException , Exception {

        DicomFile df = new DicomFile(true, fileName);
        return sendGetResult(dm, df, isPending);
    }

    protected boolean sendGetResult(DicomMessage dm, byte[] fileBytes, boolean isPending)
        throws DicomException , IOException {

        if (this.stream == null)
            throw new DicomException("DicomCacheService sendGetResult : null stream");

        int segSize = dm.getMaxPDU() - 6;
        if (segSize <= 0)
            segSize = 65536;

        int remaining = fileBytes.length;
        if (remaining <= 0)
            throw new DicomException("DicomCacheService sendGetResult : empty cache file");

        // response
        MessageItem response = new MessageItem();
        response.addString("[0x0000][0x0002]", dm.getServiceMessage().getString("[0x0000][0x0002]"));
        response.addShort("[0x0000][0x0100]", 0x8F10); // Z-GET response
        response.addShort("[0x0000][0x0110]", dm.getServiceMessage().getShort("[0x0000][0x0110]")); // id 
        response.addShort("[0x0000][0x0800]", 0x0102); // data set follows
        int status = 0;
        if (isPending)
            status = 0xff00;
        response.addShort("[0x0000][0x0900]", status); // status
        
        DicomPDU pdu = new DicomPdvPDU(dm.getCallingAE(), dm.getCalledAE(),
            dm.getPresentationId(), response);
        if (getDebug()) {
            System.out.println("CACHE Z-GET-RP is.....\n" + response.toString());
        }
        pdu.writePDU(stream);
        
        if (getDebug())
            System.out.println("OUT >>" + pdu.toString());

        /*
         * Wrap data in PDVs. The last segment of the collection has
         * the DICOM bit 1 set otherwise 0
         */
        byte[] bb = new byte[segSize];
        int offset = 0;
        while (remaining > 0) {
            if (remaining <= segSize)
                bb = new byte[remaining];
            try {
                System.arraycopy(fileBytes, offset, bb, 0, bb.length);
            } catch (Exception x) {
                throw new DicomException("DicomCacheService: sendGetResult:" + x);
            }
            pdu = new DicomPdvPDU(dm.getCallingAE(), dm.getCalledAE(),
                                  dm.getPresentationId(), bb);

            remaining -= bb.length;
            offset += bb.length;
            if (remaining <= 0)
                pdu.data[5] = 2;
            else
                pdu.data[5] = 0; // not last segment

            pdu.writePDU(stream);
            if (getDebug())
                System.out.println("OUT >>" + pdu.toString());
        }
        return false;
    }
    
    protected boolean sendGetResult(DicomMessage dm, DicomFile localFile, boolean isPending)
        throws DicomException , IOException {

        MessageItem cachedFile = localFile.toDicomMessage();
        String ts = localFile.getPreferredSyntax();

        return sendGetResult(dm, cachedFile, isPending, ts);
    }

    protected boolean sendGetResult(DicomMessage dm, MessageItem mi, boolean isPending)
        throws DicomException , IOException {
        
        return sendGetResult(dm, mi, isPending, null);
    }

    protected boolean sendGetResult(DicomMessage dm, MessageItem mi, boolean isPending,
                                    String ts)
        throws DicomException , IOException {

        if (this.stream == null)
            throw new DicomException("DicomCacheService sendGetResult(mi) : null stream");

        doRuleBasedSubstitution(mi, dm.getCallingAE(), 1);
        
        byte[] fileBytes = mi.toStream();
        
        int segSize = dm.getMaxPDU() - 6;
        if (segSize <= 0)
            segSize = 65536;

        int remaining = fileBytes.length;
        if (remaining <= 0)
            throw new DicomException("DicomCacheService sendGetResult(mi) : empty cache file");

        // response
        MessageItem response = new MessageItem();
        response.addString("[0x0000][0x0002]", dm.getServiceMessage().getString("[0x0000][0x0002]"));
        response.addShort("[0x0000][0x0100]", 0x8010); // GET response
        response.addShort("[0x0000][0x0110]", dm.getServiceMessage().getShort("[0x0000][0x0110]")); // id 
        response.addShort("[0x0000][0x0800]", 0x0102); // data set follows
        int status = 0;
        if (isPending)
            status = 0xff00;
        response.addShort("[0x0000][0x0900]", status); // status
        if (ts != null && !"1.2.840.10008.1.2".equals(ts.trim()))
            response.addString("[0x0000][0x0003]", ts); // trans uid
        
        DicomPDU pdu = new DicomPdvPDU(dm.getCallingAE(), dm.getCalledAE(),
            dm.getPresentationId(), response);
        if (getDebug()) {
            System.out.println("CACHE C-GET-RP(MI) is.....\n" + response.toString());
        }
        pdu.writePDU(stream);
        
        if (getDebug())
            System.out.println("OUT >>" + pdu.toString());

        /*
         * Wrap data in PDVs. The last segment of the collection has
         * the DICOM bit 1 set otherwise 0
         */
        byte[] bb = new byte[segSize];
        int offset = 0;
        while (remaining > 0) {
            if (remaining <= segSize)
                bb = new byte[remaining];
            try {
                System.arraycopy(fileBytes, offset, bb, 0, bb.length);
            } catch (Exception x) {
                throw new DicomException("DicomCacheService:sendGetResult(mi):" + x);
            }
            pdu = new DicomPdvPDU(dm.getCallingAE(), dm.getCalledAE(),
                                  dm.getPresentationId(), bb);

            remaining -= bb.length;
            offset += bb.length;
            if (remaining <= 0)
                pdu.data[5] = 2;
            else
                pdu.data[5] = 0; // not last segment

            pdu.writePDU(stream);
            if (getDebug())
                System.out.println("OUT >>" + pdu.toString());
        }

        return false;
    }

    /** 
     * Perform a QUERY operation.
     */
    protected boolean dicomFind(DicomMessage dm) throws DicomException  {
        String r = "";
        try {
            if (getDebug()) {
                System.out.println("FIND >>\n" + printEnv(dm));
            }
        } catch (Exception x) {
            System.out.println(x.toString());
            return false;
        }
        
        if (getDebug()) {
            System.out.println("FIND RESULTS>>");
            System.out.println("==============\n" + r);
            System.out.println("==============");
        }
        
        // For each line of r, send a list pdu
        int i = 0, j = 0;
        try {
            while (true) {
                
                i = r.indexOf("\n", j);
                String line = r.substring(j, i);
                j = i + 1;
                if (line.length() < 1)
                    continue;
                // pending list response
                DicomPDU pdu = makeListResponsePDU(dm, false, 0);
                try {
                    pdu.writePDU(stream);
                } catch (Exception x) {
                    if (getDebug())
                        System.out.println(x.toString());
                    return false;
                }
                // the matching object
                pdu = makeListObjectPDU(dm, line);
                try {
                    pdu.writePDU(stream);
                } catch (Exception x) {
                    if (getDebug())
                        System.out.println(x.toString());
                    return false;
                }
                if (getDebug())
                    System.out.println("OUT >>" + pdu.toString());
            }
        } catch (Exception x) {
            // no more lines
        }
        try {
            // final list response
            DicomPDU pdu = makeListResponsePDU(dm, true, 0);
            pdu.writePDU(stream);
            if (getDebug())
                System.out.println("OUT >>" + pdu.toString());
            return true;
        } catch (Exception x) {
            if (getDebug())
                System.out.println(x.toString());
            
        }
        return false;
    }

    /**
     * Delete the requested instances and record the delete event.
     */
    public Status dicomDelete(DicomMessage dm) throws DicomException {
        String affSopClass = dm.getServiceMessage().getString("[0x0000][0x0002]", "").trim();
        if (!"1.2.826.0.1.3680043.2.526.5.1.4.4".equals(affSopClass))
            throw new DicomException(
                "DicomCacheService: dicomDelete failed, wrong function class="
                + affSopClass);

        MessageItem mi = dm.getObjectMessage();
        String studyUid = mi.getString("[0x0020][0x000d]").trim();
        String seriesUid = mi.getString("[0x0020][0x000e]", "").trim();
        String sopUid = mi.getString("[0x0008][0x0018]", "").trim();
        
        QueryLevel lvl = QueryLevel.getQueryLevel(mi.getString("[0x0008][0x0052]", "").trim());
        if (null == lvl)
            throw new DicomException(
                "DicomCacheService: dicomDelete failed, no level specified");
        
        //Record delete event to DefaultEventRecorder.

        String pName = mi.getString("[0x0008][0x1070]");
        if (pName  == null)
            throw new DicomException(
                "DicomCacheService: dicomDelete cannot be anonymous");

        pName = new String(Encoding.decode(pName.getBytes()));

        if (sqlConnector != null) {
            Status st = delete(lvl, studyUid, seriesUid, sopUid, this);
            try{
                DefaultEventRecorder.getRecorderInstance().addEvent(
                                                                    DateUtil.today(),                  //Event Date
                                                                    DateUtil.now(),                    //Event Time
                                                                    "DELETE",                          //Event Type         
                                                                    "N-DELETE",                        //Event Detail
                                                                    "Delete instances request",        //Event Doc
                                                                    pName,                             //Operator                                                                  
                                                                    this.hisAddress.toString(),        //Issued by
                                                                    mi.getString("[0x0010][0x0010]", "").trim(),  //Patient Name          
                                                                    mi.getString("[0x0010][0x0020]", "").trim(), //Patient ID          
                                                                    mi.getString("[0x0010][0x0030]", "").trim(), //Patient DOB          

                                                                    mi.getString("[0x0008][0x0080]", "").trim(), //Institution

                                                                    mi.getString("[0x0008][0x0050]", "").trim(), //Accession Number

                                                                    mi.getString("[0x0020][0x0010]", "").trim(), //Study ID
                                                                    studyUid,
                                                                    seriesUid,
                                                                    sopUid,

                                                                    dm.getCalledAE(),                  //Affected AE
                                                                    dm.getCallingAE(),                  //Performed AE
                                                                    st.toString());                     //Result
               
            }catch (Exception e) {
                NCaseUI.trace("DicomCacheService", "dicomDelete record Event Failed:" + e, 3);
            }
            
            return st;
                
        }
        
        String studyRootDir	= (this.studyRoot != null
                      ? this.studyRoot			// Use local copy to provide alternate cache
                      : NCaseUI.getLocalStudyRoot());	// Use global factory cache
        
        return new ArchiveFS(studyRootDir).delete(lvl, studyUid, seriesUid, sopUid, this);
    }
    
    public boolean dicomNSet(DicomMessage dm) throws DicomException {
        
        if (this.sqlConnector == null) {
            setErrorComment("NSET only for db");
            return false;
        }
        MessageItem mi = dm.getObjectMessage();
        String level = mi.getString("[0x0008][0x0052]", "NONE").trim();
        if (!"STUDY".equals(level) && !"SERIES".equals(level)) {
            setErrorComment("Unsupported NSET level:" + level);
            return false;
        }
        String studyUid = mi.getString("[0x0020][0x000d]", "").trim();
        if (studyUid.length() < 1 || !DicomDict.isUID(studyUid)) {
            setErrorComment("NSET invalid study uid:" + studyUid);
            return false;
        }
        String status = null;
        String seriesUid = null;
        if ("SERIES".equals(level)) {
            status = mi.getString("[0x0100][0x0410]"); // SOP Instance Status
            seriesUid = mi.getString("[0x0020][0x000e]", "").trim();
            if (!DicomDict.isUID(seriesUid)) {
                setErrorComment("NSET invalid series uid:" + seriesUid);
                return false;
            }
        } else { // must be STUDY
            status = mi.getString("[0x0032][0x000a]"); // Study Status ID
        }
        if (status == null) {
            setErrorComment("NSET invalid study status id:" + status);
            return false;
        }
        Connection conn = null;
        try {
            conn = sqlConnector.openConnection();
        } catch (Exception x) {
            setErrorComment("NSET no db:" + x);
            return false;
        }
        try {
            PreparedStatement sqls;
            if ("SERIES".equals(level)) {
                sqls = conn.prepareStatement("UPDATE SeriesLevel SET Priv=?"
                             + " WHERE StuParent=?"
                             + " AND SerInsUID=?");
                sqls.setString(1, status.trim());
                sqls.setString(2, studyUid);
                sqls.setString(3, seriesUid);
            } else {
                sqls = conn.prepareStatement("UPDATE StudyLevel SET Priv=?"
                             + " WHERE StuInsUID=?");
                sqls.setString(1, status.trim());
                sqls.setString(2, studyUid);
            }
            sqls.execute();
            
        } catch (Exception x) {
            try {
                conn.close();
            } catch (Exception x2) {
            }
            setErrorComment("NSET db update failed:" + x);
            return false;
        }
        
        try {
            conn.close();
        } catch (Exception x) {
        }
        return true;
	}

    public boolean dicomEdit(DicomMessage dm) throws DicomException {

        if (getDebug()) {
            NCaseUI.trace("DicomCacheService", "Edit Started " + dm, 99);
        }

        DicomFileEditor reader = new DicomFileEditor(dm, false);
        reader.addEditListener(this);
        reader.start();
        
        while (reader.isAlive()) {
			try {
				Thread.sleep(250);
			} catch (Exception e) {
			    setErrorComment(e.toString());
			    return false;
			}
        }
        
        setErrorComment(reader.getError());
        if (reader.getError() == null)
            return true;
        return false;
    }
    
    protected String printEnv(DicomMessage dm) {
        return printEnv(dm, null);
    }
    
    protected String printEnv(DicomMessage dm, String defaultMoveTo) {
        String r = "\tdisk=" + dm.getCalledAE();
        r += "\n\tfs=" + dm.getCallingAE();
        MessageItem mi = dm.getObjectMessage();
        String v = mi.getString("[0x0008][0x0052]");
        if (v != null) r += "\n\tLevel=" + v;
        v = mi.getString("[0x0010][0x0020]");
        if (v != null) r += "\n\tpid=" + v;
        v = mi.getString("[0x0020][0x0010]");
        if (v != null) r += "\n\tstudy=" + v;
        v = mi.getUID("[0x0020][0x000d]");
        if (v != null) r += "\n\tuid=" + v;
        v = mi.getUID("[0x0020][0x000e]");
        if (v != null) r += "\n\tseries=" + v;
        v = mi.getString("[0x0010][0x0010]");
        if (v != null) r += "\n\tpatient=" + v;
        v = mi.getUID("[0x0008][0x0018]");
        if (v != null) r += "\n\tsop uid=" + v;
        v = mi.getUID("[0x0008][0x0016]");
        if (v != null) r += "\n\tsop class=" + v;
        String moveTo = dm.getServiceMessage().getString("[0x0000][0x0600]");
        if (moveTo == null)
            moveTo = defaultMoveTo;
        if (moveTo != null) r += "\n\tmove to AE=" + moveTo;
        return r;
    }

}
