package ncase.dicom;
import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import ncase.query.LocalDataBase;
import ncase.query.SQLListModel;
import ncase.util.DataFileListener;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener {
    protected SQLListModel sqlConnector;

    protected String makeStudyDBEntry(MessageItem msg, String root, String forcedModality) {
        // When this tag carries a value, that value is parsed as a whole replacement message and
        // all later fields are read from it. If parsing fails, the trace is logged and the message
        // passed in is used unchanged.
        byte[] uv = msg.getValue("[0x0007][0x0005]");
        if (uv != null) {
            try {
                msg = new MessageItem((byte[]) uv, 0, true, false, false, false);
            } catch (Exception e) {
                NCaseUI.trace("DicomCacheService", "makeStudyDBEntry.unobfuscate failed:" + e, 3);
            }
        }
        String tempString;
        tempString = msg.getName("[0x0010][0x0010]", "");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        // Only the text before the first comma is kept. For example, "SMITH,JOHN" becomes "SMITH".
        int split = tempString.indexOf(",");
        if (split >= 0) {
            tempString = tempString.substring(0, split);
        }
        tempString = escapeAllUnicode(tempString);
        tempString = ListFields.padField(tempString, 30);
        // Builds one fixed-width study record in a fixed column order: name 30, patient id 22,
        // study id 20, accession 20, date 10, sex 4, birth date 11, study UID 100, modality 20,
        // institution 50, root 40, then 20, 64, status 16, time 12, 6 and 6. addPatientStudyRoots
        // reads the patient id at columns 30-52, so widths ahead of it must not change.
        String columnEntry = tempString;
        tempString = msg.getString("[0x0010][0x0020]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 22);
        tempString = msg.getString("[0x0020][0x0010]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 20);
        tempString = msg.getString("[0x0008][0x0050]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 20);
        tempString = msg.getString("[0x0008][0x0020]");
        if (tempString == null || "null".equals(tempString)) {
            // Missing study and birth dates fall back to eight zeros rather than blanks, so the
            // date columns always hold something.
            tempString = "00000000";
        }
        columnEntry += ListFields.padField(tempString.trim(), 10);
        tempString = msg.getString("[0x0010][0x0040]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 4);
        tempString = msg.getString("[0x0010][0x0030]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "00000000";
        }
        columnEntry += ListFields.padField(tempString.trim(), 11);
        tempString = msg.getUID("[0x0020][0x000d]");
        columnEntry += ListFields.padField(tempString, 100);
        tempString = msg.getString("[0x0008][0x0060]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        // The forced modality list is used only when a forcedModality is given and the message has
        // a non-blank modality. Otherwise the raw modality is written.
        if (forcedModality != null && tempString.trim().length() > 0) {
            try {

                LocalDataBase ldb = new LocalDataBase();
                ldb.initFields();
                boolean found = false;
                // The list looked up under forcedModality is read as comma-separated modality
                // codes and compared without regard to case.
                String lv = ldb.getFields().getFieldValue(forcedModality, "Modalities");
                if (lv != null) {
                    StringTokenizer st = new StringTokenizer(lv, ",");
                    while (st.hasMoreTokens()) {
                        if (tempString.equalsIgnoreCase(st.nextToken())) {
                            found = true;
                            break;
                        }
                    }
                    if (found == false) {
                        //The modality is not in the forced modality list
                        //PT exams are listed first
                        if ("PT".equalsIgnoreCase(tempString)) {
                            columnEntry += ListFields.padField("PT," + lv, 20);
                        } else {
                            columnEntry += ListFields.padField(lv + "," + tempString, 20);
                        }
                    } else {
                        //We need to use the forced modality list
                        columnEntry += ListFields.padField(lv, 20);
                    }
                } else {
                    //We can just list this modality by itself
                    columnEntry += ListFields.padField(tempString.trim(), 20);
                }
            } catch (Exception e) {
                //Use the modality because of some error
                columnEntry += ListFields.padField(tempString.trim(), 20);
            }
        } else {
            //Just use whatever modality we've got
            columnEntry += ListFields.padField(tempString.trim(), 20);

        }


        tempString = msg.getString("[0x0008][0x0080]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 50);
        columnEntry += ListFields.padField(root, 40);
        tempString = msg.getString("[0x0032][0x1060]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 20);
        tempString = msg.getString("[0x0008][0x1030]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 64);
        // The status column is always written as COMPLETED.
        columnEntry += ListFields.padField("COMPLETED", 16);
        tempString = msg.getString("[0x0008][0x0030]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString.trim(), 12);
        tempString = msg.getString("[0x0020][0x1206]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString, 6);
        tempString = msg.getString("[0x0020][0x1208]");
        if (tempString == null || "null".equals(tempString)) {
            tempString = "";
        }
        columnEntry += ListFields.padField(tempString, 6);
        return columnEntry;
    }

    /**
     * Turns the identifier of an incoming find request into a map from tag to filter value. Only
     * the tags in the list below are kept. A blank value means the key is present with no filter.
     */
    protected Hashtable makeQuery(DicomMessage quest) {
        MessageItem msg = quest.getObjectMessage();
        String uv;
        Hashtable rval = new Hashtable();
        int i = 0;
        try {
            // runs until getKeyAt fails past the last key
            while (true) {
                // The index is incremented here, so the value for this key is read at i - 1 below.
                // The loop ends only when getKeyAt throws past the last key, and the empty catch
                // turns that into a normal return.
                uv = msg.getKeyAt(i++);
                //Translate externally used values
                String tempName = NCaseUI.getString("DicomService.FindLut." + uv);
                if (tempName != null) {

                    if (getDebug()) {
                        System.out.println("DicomCacheService Query Translation " + uv + "=>" + tempName);
                    }
                    uv = tempName;
                }

                if (!(uv.equals("[0x0010][0x0010]")
                        || uv.equals("[0x0010][0x0020]")
                        || uv.equals("[0x0010][0x0030]")
                        || uv.equals("[0x0010][0x0040]")
                        || uv.equals("[0x0010][0x1000]")
                        || uv.equals("[0x0010][0x1040]")
                        || uv.equals("[0x0010][0x1001]")
                        || uv.equals("[0x0010][0x2154]")
                        || uv.equals("[0x0008][0x0050]")
                        || uv.equals("[0x0008][0x0054]")
                        || uv.equals("[0x0020][0x0010]")
                        || uv.equals("[0x0020][0x000d]")
                        || uv.equals("[0x0008][0x0020]")
                        || uv.equals("[0x0008][0x0030]")
                        || uv.equals("[0x0020][0x1206]")
                        || uv.equals("[0x0020][0x1208]")
                        || uv.equals("[0x0032][0x000a]")
                        || uv.equals("[0x0008][0x0060]")
                        || uv.equals("[0x0008][0x0061]")
                        || uv.equals("[0x0008][0x0080]")
                        || uv.equals("[0x0008][0x1030]")
                        || uv.equals("[0x0018][0x0015]")
                        || uv.equals("[0x0032][0x1060]")
                        || uv.equals("[0x0008][0x0090]")
                        || uv.equals("[0x0008][0x103e]")
                        || uv.equals("[0x0020][0x000e]")
                        || uv.equals("[0x0020][0x0011]")
                        || uv.equals("[0x0040][0x0241]")
                        || uv.equals("[0x0020][0x1209]")
                        || uv.equals("[0x0088][0x0200]")
                        || uv.equals("[0x0008][0x0012]")
                        || uv.equals("[0x0008][0x0013]")
                        || uv.equals("[0x0028][0x0011]")
                        || uv.equals("[0x0028][0x0010]")
                        || uv.equals("[0x0028][0x0008]")
                        || uv.equals("[0x0054][0x0400]")
                )) {
                    continue;
                }
                String sv = "";
                byte[] mv = msg.getValueAt(i - 1);
                // A blank value never replaces an entry already present. This keeps a real filter
                // from being wiped out by a second, empty mapping to the same tag.
                if (mv.length == 0) {
                    if (rval.containsKey(uv)) {
                        System.out.println("DicomCacheService Find translation to " + uv + " already in " +
                                "Search terms - blank value skipped");
                        continue;
                    }
                    rval.put(uv, sv);
                    continue;
                }

                sv = new String(mv).trim();
                Object ov = rval.get(uv);

                if (ov == null) {
                    rval.put(uv, sv);
                    continue;
                }

                String ovs = (String) ov;
                // A blank entry stored earlier is upgraded by the first non-blank value. After
                // that, the first non-blank value wins and any differing value is traced and
                // dropped.
                if (ovs.length() < 1) {
                    rval.put(uv, sv);
                    continue;
                }

                if (!ovs.equals(sv)) {
                    NCaseUI.trace("DicomCacheService", "makeQuery - the Find Tag Mapping for " + uv
                            + " results in two filter values. In as " + ov + ", new value is " +
                            sv + " Ignoring new value", 3);
                    continue;
                }
            }
        } catch (Exception e) {
        }

        return rval;
    }

    protected void closeFind(DicomMessage as, int maxlen) {
        try {
            DicomPDU crqpdu = makeListResponsePDU(as, true, maxlen);
            crqpdu.writePDU(stream);
            if (getDebug())
                NCaseUI.trace("DicomCacheService", "closeFind OUT >>" + crqpdu.toString(), 99);
        } catch (Exception e) {
            NCaseUI.trace("DicomCacheService", "closeFind: " + e, 2);
        }
    }

    /**
     * Resolves the study and then the series directory on local storage. It returns every .dcm or
     * .dcm.gz file in the series when the message has no image UID, or the single matching file
     * when it does. Every failure to resolve is raised as a DicomException.
     */
    protected String[] findLocalSOPInstances(MessageItem u) throws DicomException {
        String su = u.getUID("[0x0020][0x000d]");
        su = NCaseUI.uidToDirectory(su);
        if (su == null) {
            throw new DicomException("DicomCacheService: findLocalSOPInstances null Study UID");
        }
        String seruid = u.getUID("[0x0020][0x000e]");
        seruid = NCaseUI.uidToDirectory(seruid);
        if (seruid == null) {
            throw new DicomException("DicomCacheService: findLocalSOPInstances null Series UID");
        }
        File sp = null;
        String sstr = findLocalStudy(su);
        if (sstr == null) {
            throw new DicomException("DicomCacheService: findLocalSOPInstances Study not Found");
        }
        // Depth 0 checks the study directory itself and its immediate subdirectories only.
        sstr = findPath(sstr, seruid, 0);
        if (sstr == null) {
            throw new DicomException("DicomCacheService: findLocalSOPInstances Series not Found");
        }
        String[] slist = null;
        String imguid = u.getUID("[0x0008][0x0018]");
        imguid = NCaseUI.uidToFilename(imguid);
        if (imguid == null) {
            try {
                sp = new File(sstr);
                File[] sa = sp.listFiles();
                Vector slv = new Vector();
                for (int i = 0; i < sa.length; i++) {
                    if (!(sa[i].toString().endsWith(".dcm") || sa[i].toString().endsWith(".dcm.gz")))
                        continue;
                    slv.addElement(sa[i].toString());
                }

                slist = new String[slv.size()];
                for (int i = 0; i < slv.size(); i++) {
                    slist[i] = (String) slv.elementAt(i);
                }
            } catch (Exception e) {
                throw new DicomException("DicomCacheService: findLocalSOPInstances List Series:" + e);
            }
        } else {
            String fn = findFilePath(sstr, imguid);
            if (fn == null) {
                throw new DicomException("DicomCacheService: findLocalSOPInstances Image not Found");
            }
            slist = new String[1];
            slist[0] = fn;
        }
        return slist;
    }

    /**
     * An explicit studyRoot takes the place of the configured local storage roots. The same rule
     * is used by findLocalStudy and findLocalStudiesForPatient.
     */
    protected void deleteAllStudyRecords(String forcedModality) {
        String[] ar = null;
        if (studyRoot != null) {
            ar = new String[1];
            ar[0] = studyRoot;
        } else {
            ar = NCaseUI.getLocalStorageRoots();
        }
        for (int i = 0; i < ar.length; i++) {
            deleteAllStudyRecords(ar[i], forcedModality);
        }
    }

    protected void deleteAllStudyRecords(String ar, String forcedModality) {
        File fd = null;
        try {
            fd = new File(ar);
            if (!fd.isDirectory())
                return;
            // The scan descends depth-first. Once studydb.hd is found, the loop breaks, so entries
            // later in that directory listing, including subdirectories, are not visited. Any
            // exception quietly ends the scan of this subtree.
            File[] fa = fd.listFiles();
            for (int i = 0; i < fa.length; i++) {
                if (fa[i].isDirectory()) {
                    deleteAllStudyRecords(fa[i].getPath(), forcedModality);
                } else if (fa[i].getName().equals("studydb.hd")) {
                    deleteRecordEndingWith(fa[i].getParentFile(), forcedModality);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * With a database, only the first series and the first image of that series are used. The
     * study directory is taken as the grandparent of that image's stored path, on the layout
     * study/series/file. Without a database, the local file tree is searched instead.
     */
    protected String findStudyPath(String stuid) {
        Connection M = null;
        PreparedStatement s = null;
        ResultSet rs = null;

        String ret = null;
        if (sqlConnector != null) {
            try {
                M = sqlConnector.openConnection();
                s = M.prepareStatement("Select SerInsUID FROM SeriesLevel WHERE StuParent = ?");
                s.setString(1, stuid.trim());
                if (!s.execute()) {
                    return ret;
                }
                rs = s.getResultSet();

                if (!rs.next()) {
                    return ret;
                }
                String seriesid = rs.getString(1);
                s = M.prepareStatement("Select SopInsUID FROM ImageLevel WHERE SerParent = ?");
                s.setString(1, seriesid.trim());
                if (!s.execute()) {
                    return ret;
                }
                rs = s.getResultSet();
                if (!rs.next()) {
                    return ret;
                }
                String imageid = rs.getString(1);
                s = M.prepareStatement("Select Path FROM InstanceTable WHERE ImageUID = ?");
                s.setString(1, imageid);
                if (!s.execute()) {
                    return ret;
                }
                rs = s.getResultSet();
                if (!rs.next()) {
                    NCaseUI.trace("DicomCacheService", "findStudyPath failed: no match found", 2);
                    return ret;
                }
                String petitname = rs.getString(1);
                File f = new File(petitname);
                String parentname = f.getParent();
                f = new File(parentname);
                parentname = f.getParent();
                return parentname;
            } catch (Exception e) {
                NCaseUI.trace("DicomCacheService", "findStudyPath failed: " + e, 2);
            }
        } else {
            //Search locally
            return findLocalStudy(stuid);
        }
        return ret;
    }

    /**
     * Works like findStudyPath but walks every series, using the first image of each. Duplicate
     * study directories are collapsed, and null is returned when nothing is found.
     */
    public String[] findStudyPaths(String stuid) {
        Connection M = null;
        PreparedStatement s = null;
        ResultSet rs = null;
        PreparedStatement t;
        ResultSet et;
        PreparedStatement u;
        ResultSet ut;

        Vector vret = new Vector();
        if (sqlConnector != null) {
            try {
                M = sqlConnector.openConnection();
                s = M.prepareStatement("Select SerInsUID FROM SeriesLevel WHERE StuParent = ?");
                s.setString(1, stuid.trim());
                if (s.execute()) {
                    rs = s.getResultSet();
                    while (rs.next()) {
                        String seriesid = rs.getString(1);
                        t = M.prepareStatement("Select SopInsUID FROM ImageLevel WHERE SerParent = ?");
                        t.setString(1, seriesid.trim());
                        if (t.execute()) {
                            et = t.getResultSet();
                            if (et.next()) {
                                u = M.prepareStatement("Select Path FROM InstanceTable WHERE ImageUID = ?");
                                String imageid = et.getString(1);
                                u.setString(1, imageid);
                                if (u.execute()) {
                                    ut = u.getResultSet();
                                    if (ut.next()) {
                                        String petitname = ut.getString(1);
                                        File f = new File(petitname);
                                        String parentname = f.getParent();
                                        f = new File(parentname);
                                        parentname = f.getParent();
                                        if (!vret.contains(parentname)) {
                                            vret.addElement(parentname);
                                        }
                                    }
                                    try {
                                        ut.close();
                                    } catch (Exception ee) {
                                    }
                                }
                                try {
                                    u.close();
                                } catch (Exception ue) {
                                }
                            }
                            try {
                                et.close();
                            } catch (Exception ee) {
                            }
                        }
                        try {
                            t.close();
                        } catch (Exception te) {
                        }
                    }
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    s.close();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                NCaseUI.trace("DicomCacheService", "findStudyPaths failed: " + e, 2);
            }
        } else {
            //Search locally
            String tstr = findLocalStudy(stuid);
            if (tstr != null) {
                vret.addElement(tstr);
            }
        }
        if (vret.size() < 1) {
            return null;
        }


        String[] smret = new String[vret.size()];
        for (int i = 0; i < vret.size(); i++) {
            smret[i] = (String) vret.elementAt(i);
        }


        try {
            M.close();
        } catch (Exception m) {
        }
        return smret;
    }

    /**
     * Roots are tried in order, and the first one that resolves the study wins.
     */
    protected String findLocalStudy(String stuuid) {
        String[] ar = null;
        if (studyRoot != null) {
            ar = new String[1];
            ar[0] = studyRoot;
        } else {
            ar = NCaseUI.getLocalStorageRoots();
        }
        String tstr = null;
        for (int i = 0; i < ar.length; i++) {
            tstr = findLocalStudy(ar[i], stuuid);
            if (tstr != null)
                break;
        }
        return tstr;
    }


    /**
     * Searches for the studies of a particular patient.
     * This works by scanning the local cache for studies which belong to the patient. The patient subdirectory
     * must be populated with a studydb.hd file which will list the studies in the root.
     * @param patid the patient id to look for
     * @return the paths of the patient's studies, empty if none are found
     */
    public Vector findLocalStudiesForPatient(String patid) {

        Vector ret = new Vector();
        if (patid == null) return ret;
        String[] ar = null;
        if (studyRoot != null) {
            ar = new String[1];
            ar[0] = studyRoot;
        } else {
            ar = NCaseUI.getLocalStorageRoots();
        }
        File lf = null;
        for (int i = 0; i < ar.length; i++) {
            String sa = ar[i];
            // A leading "file:/" (six characters) is stripped so the root can be used as a plain
            // file path.
            if (sa.startsWith("file:/")) {
                sa = sa.substring(6);
            }
            lf = new File(sa);
            //Now in our shared directory, get a listing of the directories
            try {
                File[] fa = lf.listFiles();
                // Patient study roots are looked for exactly two directory levels below each
                // storage root. Anything deeper or shallower is not examined here.
                for (int j = 0; j < fa.length; j++) {
                    //Each of these directories should contain a studydb.hd file
                    if (fa[j].isDirectory()) {
                        File[] fia = fa[j].listFiles();
                        for(int jsub = 0; jsub<fia.length; jsub++){
                        if (fia[jsub].isDirectory()) {
                            addPatientStudyRoots(ret, fia[jsub], patid);
                        }}
                    }

                }
            } catch (Exception e) {
                NCaseUI.trace("DicomCacheService", "findLocalStudiesForPatient Failed:" + e, 2);
            }


        }
        return ret;
    }

    /**
     * Adds each study whose record holds this patient id, provided that study's directory can be
     * found under f. Paths already in the list are not added again. A directory without a readable
     * studydb.hd is skipped.
     */
    private void addPatientStudyRoots(Vector studies, File f, String patientid) {
        Hdr h = null;
        try {
            File hf = new File(f, "studydb.hd");
            h = new Hdr(hf.getPath());
        } catch (Exception e) {
            return;
        }
        // Keys and elements are read side by side, which assumes both enumerations come back in
        // the same order.
        Enumeration ke = h.keys();
        Enumeration ee = h.elements();
        String validatedPath = null;
        while (ke.hasMoreElements()) {
            String k = (String) ke.nextElement();
            String e = (String) ee.nextElement();
            try {
                // columns 30-52 of a study record hold the patient id
                if (e.substring(30, 52).trim().equals(patientid)) {
                    validatedPath = findLocalStudy(f.getPath(), k);
                    if (validatedPath != null) {
                        if (!studies.contains(validatedPath)) {
                            studies.add(validatedPath);
                        }
                    }
                }
            } catch (Exception dig) {
            }

        }

    }

    protected String findLocalStudy(String root, String stuuid) {
        if (getDebug())
            NCaseUI.trace("DicomCacheService", "findLocalStudy from " + root + " named " + stuuid, 99);
        String aroot = root;
        if (root.startsWith("file:/")) {
            aroot = root.substring(6);
        }
        return findPath(aroot, NCaseUI.uidToDirectory(stuuid));
    }

    /**
     * The default depth of 2 searches the prefix directory and up to three levels below it.
     */
    protected String findPath(String prefix, String uid) {
        return findPath(prefix, uid, 2);
    }

    protected String findPath(String prefix, String uid, int depth) {
        try {
            File f = new File(prefix);
            // A directory whose name is only the tail of the UID also counts as a match, so
            // directory names cut short from the front are still found. That case is traced.
            if (uid.equals(f.getName())) {
                return f.toString();

            } else if (uid.endsWith(f.getName())) {
                NCaseUI.trace("DicomCacheService", "findPath truncated uid " + uid + " found " + f.getName(), 3);
                return f.toString();

            } else if (f.isDirectory()) {
                File[] fa = f.listFiles();
                String tdir;
                for (int i = 0; i < fa.length; i++) {
                    if (!fa[i].isDirectory())
                        continue;

                    // Children are still tested by name at depth -1, but the recursion goes no
                    // deeper than that.
                    if (depth < 0)
                        continue;

                    tdir = findPath(fa[i].toString(), uid, depth - 1);
                    if (tdir != null)
                        return tdir;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }


}
