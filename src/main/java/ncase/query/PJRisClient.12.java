package ncase.query;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import ncase.tree.RisListModel;
import ncase.util.EventRecorder;
import ncase.util.GPInfo;
import ncase.util.HistogramAnalysis;
import ncase.util.NCaseUI;
import ncase.util.OrderSummary;
import ncase.util.ProcedureCode;
import ncase.util.ProcedureInfo;
import ncase.util.RequestInfo;
import ncase.util.SiteInfo;
import ncase.util.StatsListener;

/**
 * A class which implements the RISListModel using a simple JDBC connection
 * to an underlying RDBMS
 */
public class PJRisClient extends SQLListModel implements RisListModel, EventRecorder {

    // handy formatters for dates
    protected static SimpleDateFormat ddf = new SimpleDateFormat("yyyyMMdd");

    protected static SimpleDateFormat stf = new SimpleDateFormat("yyyyMMdd HHmmss");


    // shared cache of all GPs seen - so we don't look them up every time
    protected static Hashtable gps = null;

    protected static ProcedureCode[] codeCache = null;

    /**
     * Get stats on referrals, cancellations, etc
     */
    public Vector getRequestStats(Date d, int duration, String site, String source, String pct, StatsListener sl) {
        Vector v = new Vector();
        Connection conn = null;
        // the range covers 'duration' days counted from the given date
        long st = d.getTime(), en = st + (((long) 86400 * (long) 1000) * (long)(duration - 1));
        try {
            conn = openConnection();
            if (conn == null) {
                return v;
            }
            // This query just returns the list of bookings
            // and then selects from the rows in Java code
            String startDate = ddf.format(new Date(st));
            String endDate = ddf.format(new Date(en));
            // The dates are yyyyMMdd strings spliced into the SQL as bare numbers, so the date
            // columns are compared numerically; only the site code goes in as a bound parameter.
            String pj = "SELECT OrderTable.StuTim,OrderTable.Status,OrderTable.StuDat,"+
            "OrderTable.ProcCode,OrderTable.ChkDat,OrderTable.RefDat,"+
            "EventTable.EventDat,EventTable.EventTim,EventTable.AccNum,"+
            "OrderTable.Referrer,OrderTable.Source,"+
            "EventTable.EventType,EventTable.EventStatus "+
            "FROM OrderTable,EventTable WHERE "+
            "OrderTable.AccNum=EventTable.AccNum AND "+
            "OrderTable.ChkDat>="+startDate+" AND OrderTable.ChkDat<="+endDate;
            // The '?' for the site is added only when a site is named, and the same test must
            // guard setString below so the parameter count matches.
            if (!("*".equals(site))) {
                pj = pj + " AND OrderTable.SiteCode=?";
            }
            // "*" and "ALL" both mean every source; any value other than "GP" selects everything
            // that is not GP.
            if (!("*".equals(source)) && !("ALL".equalsIgnoreCase(source))) {
                if ("GP".equals(source)) {
                    pj = pj + " AND OrderTable.Source='GP'";
                } else {
                    pj = pj + " AND OrderTable.Source<>'GP'";
                }
            }
            // Rows come grouped by accession number with the latest event first within each group.
            pj = pj+" ORDER BY EventTable.AccNum,EventTable.EventDat DESC,EventTable.EventTim DESC";
            // notify the listener that work is starting
            if (sl != null) {
                try {
                    sl.statsProgress(0, -1, v, true, null);
                }
                catch (Exception ix) {
                    NCaseUI.trace("PJRisClient","getRequestStats notify stats progress failed:"+ix,2);
                }
            }
            //
            // now do it !!!
            //
            PreparedStatement st1 = conn.prepareStatement(pj);
            if (!("*".equals(site))) {
                st1.setString(1, site);
            }
            if (sl != null) {
                sl.statsProgress("Finding Bookings...", true, null);
            }
            if (st1.execute()) {
                String lastAccno = null;
                ResultSet rs = st1.getResultSet();
                OrderSummary os = null;
                int bookings = 0;
                while ((os = getNextOrderSummary(rs)) != null) {
                        // find GP's PCT
                        GPInfo gpi = getGPInfo(os.referrerCode);
                        // A PCT filter of one character or fewer, or null, is treated as no
                        // filter, so every booking is counted.
                        if (pct != null && pct.length()>1 && !(pct.equals(gpi.pctCode))) {
                            // skip this booking
                            continue;
                        }
                        bookings++;
                        // find existing entry for this procedure
                        RequestInfo pi = null;
                        for (int i=0; i<v.size(); i++) {
                            RequestInfo test = (RequestInfo)v.elementAt(i);
                            if (os.procCode.equals(test.code)) {
                                pi = test;
                                break;
                            }
                        }
                        if (pi == null) {
                            pi = new RequestInfo(os.procCode, getNameOfProcedure(os.procCode), getModalityOfProcedure(os.procCode));
                            v.addElement(pi);
                        }
                        // now we have a RequestInfo (pi) to update with what's new
                        pi.totalRequested++;
                        if ("PENDING".equals(os.currentStatus)) {
                            pi.totalWaiting++;
                        }
                        else if ("CANCELLED".equals(os.currentStatus)) {
                            pi.totalCancelled++;
                        }
                        else if ("REJECTED".equals(os.currentStatus)) {
                            pi.totalRejected++;
                        }
                        else {
                            pi.totalBooked++;
                            // A date that fails to parse throws out of the loop into the outer
                            // catch, which ends the whole scan; the counts gathered so far are
                            // still returned.
                            Date referred = ddf.parse(os.referralDate);
                            Date booked = ddf.parse(os.bookedDate);
                            // Both dates are whole days parsed from yyyyMMdd, so the difference is
                            // a whole number of days apart from daylight-saving shifts; a referral
                            // on the 1st booked on the 8th gives 7.0.
                            double refDays = (double)(booked.getTime()-referred.getTime())/(double)(1000*86400);
                            if (refDays < 0.0D) {
                                // a booking dated before its referral counts as an error
                                pi.errors++;
                                refDays = -refDays;
                            }
                            if (refDays > pi.longestTimeFromReqToBooked) {
                                pi.longestTimeFromReqToBooked = refDays;
                            }
                            pi.timeFromReqToBooked += refDays;
                        }
                }
                try {
                    rs.close();
                }
                catch (Exception xx) {}
            }
            try {
                st1.close();
            }
            catch (Exception xx) {}
        }
        catch (Exception ie) {
            NCaseUI.trace("PJRisClient","getRequestStats failed:"+ie,2);
        }
        // Reached both after success and after a failure; if openConnection threw, conn is null
        // and the NullPointerException is swallowed here.
        try {
            conn.close();
        }
        catch (Exception xxx) {}

        return v;
    } // getRequestStats


    /**
     * Get per-procedure booking, attendance and scan statistics
     */
    public Vector getProcedureStats(Date d, int duration, String site, String source, String pct, StatsListener sl, HistogramAnalysis h) {
        return getProcedureStats("StuDat", d, duration, site, source, pct, sl, h);
    }

    /**
     * Get per-procedure booking, attendance and scan statistics,
     * selecting orders by the given date column
     */
    public Vector getProcedureStats(String datecolumn, Date d, int duration, String site, String source, String pct, StatsListener sl, HistogramAnalysis h) {
        Vector v = new Vector();
        Connection conn = null;
        // the range covers 'duration' days counted from the given date
        long st = d.getTime(), en = st + (((long) 86400 * (long) 1000) * (long)(duration - 1));
        try {
            conn = openConnection();
            if (conn == null) {
                return v;
            }
            // This query just returns the list of bookings
            // and then selects from the rows in Java code
            String startDate = ddf.format(new Date(st));
            String endDate = ddf.format(new Date(en));
            String pj = "SELECT OrderTable.StuTim,OrderTable.Status,OrderTable.StuDat,"+
            "OrderTable.ProcCode,OrderTable.ChkDat,OrderTable.RefDat,"+
            "EventTable.EventDat,EventTable.EventTim,EventTable.AccNum,"+
            "OrderTable.Referrer,OrderTable.Source,"+
            "EventTable.EventType,EventTable.EventStatus "+
            "FROM OrderTable,EventTable WHERE "+
            "OrderTable.AccNum=EventTable.AccNum AND OrderTable."+datecolumn+">="+startDate+" AND "+
            "OrderTable."+datecolumn+"<="+endDate;
            if (!("*".equals(site))) {
                pj = pj + " AND OrderTable.SiteCode=?";
            }
            if (!("*".equals(source)) && !("ALL".equalsIgnoreCase(source))) {
                if ("GP".equals(source)) {
                    pj = pj + " AND OrderTable.Source='GP'";
                } else {
                    pj = pj + " AND OrderTable.Source<>'GP'";
                }
            }
            pj = pj+" ORDER BY EventTable.AccNum,EventTable.EventDat DESC,EventTable.EventTim DESC";
            // notify the listener that work is starting
            if (sl != null) {
                try {
                    sl.statsProgress(0, -1, v, true, h);
                }
                catch (Exception ix) {
                    NCaseUI.trace("PJRisClient","getProcedureStats notify stats progress failed:"+ix,2);
                }
            }
            //
            // now do it !!!
            //
            PreparedStatement st1 = conn.prepareStatement(pj);
            if (!("*".equals(site))) {
                st1.setString(1, site);
            }
            if (sl != null) {
                sl.statsProgress("Querying the RIS...", true, null);
            }
            if (st1.execute()) {
                String lastAccno = null;
                ResultSet rs = st1.getResultSet();
                OrderSummary os = null;
                int bookings = 0;
                while ((os = getNextOrderSummary(rs)) != null) {
                        // find GP's PCT
                        GPInfo gpi = getGPInfo(os.referrerCode);
                        if (pct != null && pct.length()>1 && !(pct.equals(gpi.pctCode))) {
                            // skip this booking
                            continue;
                        }
                        bookings++;
                        // Every returned row is treated as arrived; attendance depends only on the
                        // status.
                        boolean arrived = true;
                        boolean attended = false;
                        // attended, started or completed all count as attendance
                        if ("SCHEDULED&ATTENDED".equals(os.currentStatus)) {
                            attended = true;
                        } else if ("SCHEDULED&STARTED".equals(os.currentStatus)) {
                            attended = true;
                        } else if ("COMPLETED".equals(os.currentStatus)) {
                            attended = true;
                        }
                        boolean completed = false;
                        Date attendDate = null;
                        Date completeDate = null;
                        Date studyDate = null;
                        try {
                            studyDate = ddf.parse(os.studyDate);
                        }
                        catch (Exception ie) {}
                        // find existing entry for this procedure
                        ProcedureInfo pi = null;
                        // matchIndex is the position in v of the procedure's entry, found or newly
                        // added, and is passed to the listener.
                        int matchIndex = 0;
                        for (int i=0; i<v.size(); i++) {
                            ProcedureInfo test = (ProcedureInfo)v.elementAt(i);
                            if (os.procCode.equals(test.code)) {
                                pi = test;
                                matchIndex = i;
                                break;
                            }
                        }
                        if (pi == null) {
                            pi = new ProcedureInfo(os.procCode, getNameOfProcedure(os.procCode), getModalityOfProcedure(os.procCode));
                            v.addElement(pi);
                            matchIndex = v.size()-1;
                        }
                        // now we have a ProcedureInfo (pi) to update with what's new
                        pi.totalBooked++;
                        pi.addReferrer(os.referrerCode, gpi.type);
                        // calculate latest 'wait time' in weeks here, falling back to the referral date
                        try {
                            // Wait is measured in weeks from the booking date to the study date; a
                            // week is 604800000 ms, so a 14-day gap gives 2.0. Only positive waits
                            // are kept.
                            double wd = (double)(studyDate.getTime()-ddf.parse(os.bookedDate).getTime())/(double)((long)7 * (long)24 * (long)60 * (long)60 * (long) 1000);
                            if (wd > 0.0D) {
                                double[] na = new double[pi.waitWeeks.length + 1];
                                // The new value is put at index 0, so waitWeeks holds the newest
                                // value first; the array is copied on every booking.
                                System.arraycopy(pi.waitWeeks, 0, na, 1, pi.waitWeeks.length);
                                na[0] = wd;
                                pi.waitWeeks = na;
                            }
                        }
                        catch (Exception e) {
                            try {
                                double wd = (double)(studyDate.getTime()-ddf.parse(os.referralDate).getTime())/(double)((long)7 * (long)24 * (long)60 * (long)60 * (long) 1000);
                                if (wd > 0.0D) {
                                    double[] na = new double[pi.waitWeeks.length + 1];
                                    System.arraycopy(pi.waitWeeks, 0, na, 1, pi.waitWeeks.length);
                                    na[0] = wd;
                                    pi.waitWeeks = na;
                                }
                            }
                            catch (Exception e2) {}
                        }
                        if (attended) {
                            pi.totalAttended++;
                            pi.referrerAttended(os.referrerCode, gpi.type);
                            String arrivedTime = os.attendTime;
                            long arrivedTimeInMillis = 0, startScanTimeInMillis = 0, completeTimeInMillis = 0;
                            try {
                                // times are all taken on the start date of the range
                                Date arrivedDate = stf.parse(startDate+" "+arrivedTime);
                                startScanTimeInMillis = stf.parse(startDate+" "+os.startScanTime).getTime();
                                completeTimeInMillis = stf.parse(startDate+" "+os.completeTime).getTime();
                                arrivedTimeInMillis = arrivedDate.getTime();
                            }
                            catch (Exception xx) {}
                            if (completeTimeInMillis < startScanTimeInMillis) {
                                pi.scanEndBeforeStart++;
                            }
                            // A scan start of zero means no scan time, so the booking counts as
                            // attended but not scanned.
                            if (startScanTimeInMillis > 0) {
                                // has been scanned
                                completed = true;
                                pi.totalScanned++;
                                pi.referrerScanned(os.referrerCode, gpi.type);
                                if (startScanTimeInMillis < arrivedTimeInMillis) {
                                    pi.scannedBeforeArrived++;
                                }
                                else {
                                    // Wait from arrival to scan start is stored only when an
                                    // arrival time was parsed, newest first.
                                    if (arrivedTimeInMillis > 0) {
                                        // wait time kept in millis
                                        long waitMillis = startScanTimeInMillis - arrivedTimeInMillis;
                                        int[] nia = new int[pi.waitTimes.length+1];
                                        System.arraycopy(pi.waitTimes, 0, nia, 1, pi.waitTimes.length);
                                        nia[0] = (int)waitMillis;
                                        pi.waitTimes = nia;
                                    }
                                }
                                // Scan durations are stored only when the end is after the start;
                                // both values are milliseconds cast to int.
                                if (completeTimeInMillis > 0 && completeTimeInMillis > startScanTimeInMillis) {
                                    // scan time kept in millis
                                    long examTime = (completeTimeInMillis - startScanTimeInMillis);
                                    int[] nia = new int[pi.scanTimes.length+1];
                                    System.arraycopy(pi.scanTimes, 0, nia, 1, pi.scanTimes.length);
                                    nia[0] = (int)examTime;
                                    pi.scanTimes = nia;
                                }
                            }
                        }
                        // binning for histogram here
                        if (h != null) {
                            h.addEvent(os.referrerCode, arrived, attended, completed, studyDate);
                        }
                        // report progress
                        if (sl != null) {
                            try {
                                // The first argument cycles 0..99 with the number of counted
                                // bookings, and matchIndex names the entry that was just updated.
                                sl.statsProgress(bookings%100, matchIndex, v, false, h);
                            }
                            catch (Exception cc) {
                                NCaseUI.trace("PJRisClient","getProcedureStats notify failed:"+cc,2);
                            }
                        }
                }
                try {
                    rs.close();
                }
                catch (Exception xx) {}
            }
            try {
                st1.close();
            }
            catch (Exception xx) {}
        }
        catch (Exception ie) {
            NCaseUI.trace("PJRisClient","getProcedureStats failed:"+ie,2);
        }
        try {
            conn.close();
        }
        catch (Exception xxx) {}
        return v;
    } // getProcedureStats

    /**
     * get a list of all current PCTs
     * @return a String[] or null
     */
     public String[] listAllPCTS() {
        Connection conn = null;
        Vector pcts = new Vector();
        try {
            String pj = null;
            conn = openConnection();
            if (conn == null) {
                return null;
            }
            pj = "SELECT Name,Code from OrgTable WHERE Owner='NACS.PCT' ORDER BY Name";
            Statement st = conn.createStatement();
            if (st.execute(pj)) {
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    // Each entry reads "Name (Code)".
                    pcts.addElement(rs.getString(1)+" ("+rs.getString(2)+")");
                }
                try {
                    rs.close();
                }
                catch (Exception e) {}
            }
            try {
                st.close();
            }
            catch (Exception xx) {}
        }
        catch (Exception e) {
            // The connection is closed here and again after the catch; the second close on a
            // closed or null connection is swallowed.
            try {
                conn.close();
            }
            catch (Exception ee) {}
            NCaseUI.trace("PJRisClient","getAllPCTs error:"+e, 2);
        }
        try {
            conn.close();
        }
        catch (Exception xxx) {}

        // An empty list is returned as null rather than an empty array.
        if (pcts.size() < 1) {
            return null;
        }
        String[] pa = new String[pcts.size()];
        for (int i=0; i<pa.length; i++) {
            pa[i] = (String) pcts.elementAt(i);
        }
        return pa;
     }


     /**
      * use caching like GP stuff
      *
      * @return a string or null
      */
     public String getNameOfProcedure(String code) {
        // The cache is filled once and shared by every instance; if loading fails it is set to an
        // empty array so later calls skip the load.
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
                // When the list cannot be loaded, the code itself stands in for its name.
                return code;
            }
        }
        for (int i=0; i<codeCache.length; i++) {
            if (codeCache[i].code.equals(code)) {
                return codeCache[i].name;
            }
        }
        // not cached, so look it up in the database
        Connection conn = null;
        String name = code;
        try {
            conn = openConnection();
            if (conn == null) {
                // With no connection this returns null, unlike the other paths which return the
                // code.
                return null;
            }
            String pj = "SELECT Description,Modality,BodyPart FROM ExamTable WHERE ProcCode=?";
            PreparedStatement st = conn.prepareStatement(pj);
            st.setString(1, code);
            if (st.execute()) {
                ResultSet rs = st.getResultSet();
                // Each matching row is added to the cache, and the name from the last row is
                // returned; with no rows the code is returned.
                while (rs.next()) {
                    name = rs.getString(1);
                    cacheProcedureCode(new ProcedureCode(code, name, rs.getString(2), rs.getString(3)));
                }
                try {
                    rs.close();
                }
                catch (Exception x) {}
            }
            try {
                st.close();
            }
            catch (Exception x) {}
        }
        catch (Exception xx) {
            NCaseUI.trace("PJRisClient","getNameOfProcedure["+code+"] failed:"+xx,2);
        }
        try {
            conn.close();
        }
        catch (Exception xxx) {}
        return name;
    } // getNameOfProcedure


     /**
     * use caching like GP stuff
     *
     * @return the number of cached procedure codes
     */
     public int getTotalKnownProcedures() {
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
            }
        }
        return codeCache.length;
    } // getTotalKnownProcedures


    /**
     * use caching like GP stuff
     *
     * @return the body part, or "" if unlisted
     */
     public String getBodyPartForProcedure(String code) {
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
                return "";
            }
        }
        for (int i=0; i<codeCache.length; i++) {
            if (codeCache[i].code.equals(code)) {
                return codeCache[i].bodypart;
            }
        }
        return "";
    } // getBodyPartForProcedure


    /**
     * Retrieve corresponding exam code for description if known
     */
    public String getExamCodeForDescription(String modality, String description) {
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
                return null;
            }
        }
        for (int i=0; i<codeCache.length; i++) {
            if (codeCache[i].modality.equalsIgnoreCase(modality) && codeCache[i].name.equalsIgnoreCase(description)) {
                return (codeCache[i].code);
            }
        }
        return null;
    } // getExamCodeForDescription


    /**
     * use caching like GP stuff
     *
     * @return a string or "OT" if unlisted
     */
     public String getModalityOfProcedure(String code) {
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
                return "OT";
            }
        }
        for (int i=0; i<codeCache.length; i++) {
            if (codeCache[i].code.equals(code)) {
                return (codeCache[i].modality);
            }
        }
        return "OT";
    } // getModalityOfProcedure


    /**
     * use caching like GP stuff
     *
     * @return the duration, or the configured default if unlisted
     */
     public int getDurationOfProcedure(String code) {
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
                // The default comes from the Exam.defaultDuration setting, 900 if unset.
                return NCaseUI.getInteger("Exam.defaultDuration", 900);
            }
        }
        for (int i=0; i<codeCache.length; i++) {
            if (codeCache[i].code.equals(code)) {
                return (codeCache[i].duration);
            }
        }
        return NCaseUI.getInteger("Exam.defaultDuration", 900);
     } // getDurationOfProcedure


    /**
     * return all procedure codes; loading the known procedures fills codeCache
     */
    protected ProcedureCode[] listProcedures() {
        if (codeCache != null) {
            return codeCache;
        }
        String[][] ca = (String[][])null;
        try {
            // The result in ca is not used; codeCache is returned, so it is only filled if
            // listKnownProcedures fills it.
            ca = listKnownProcedures(false);
        }
        catch (Exception e) {
            NCaseUI.trace("PJRisClient","listProcedures failed:"+e,2);
            return null;
        }
        return codeCache;
    }

     /**
     * Return the latest GP details for a referrer code
     */
    public GPInfo getGPInfo(String referrerCode) {
        // The GP cache is shared by all instances and loaded once; lookups fall back to
        // getReferrerDetails per code.
        if (gps == null) {
            loadLocalGPCache();
        }
        GPInfo cached = null;
        try {
            cached = (GPInfo) gps.get(referrerCode);
        }
        catch (Exception x) {}
        if (cached != null) {
            return cached;
        }
        GPInfo gpi = null;
        try {
            gpi = getReferrerDetails(referrerCode);
            if (gpi != null) {
                if (gps == null) {
                    gps = new Hashtable();
                }
                gps.put(referrerCode, gpi);
            }
        }
        catch (Exception xx) {
            NCaseUI.trace("PJRisClient","getReferrerDetails<"+referrerCode+"> Failed:"+xx,2);
        }
        if (gpi == null) {
            // Unknown referrers get a placeholder using the code as both code and name; it is not
            // cached, so it is looked up again next time.
            gpi = new GPInfo(referrerCode, referrerCode, "", "", "");
        }
        return gpi;
     }

     public SiteInfo getSiteInfo(String code) {
        Connection conn = null;
        SiteInfo si = null;
        String pj = null;
        try {
            conn = openConnection();
            if (conn == null) {
                return null;
            }
            pj = "SELECT * FROM OrgTable WHERE Code=?";
            PreparedStatement st = conn.prepareStatement(pj);
            st.setString(1, code);
            if (st.execute()) {
                ResultSet rs = st.getResultSet();
                String address = "";
                String type = "Unknown";
                if (rs != null && rs.next()) {
                    // construct a SiteInfo object
                    String name = rs.getString(2);
                    // Columns 3 to 8 are joined with commas; nulls leave an empty slot, so the
                    // result always holds five commas.
                    for (int i=3; i<=8; i++) {
                        if (i>3) {
                            address = address + ",";
                        }
                        String ad = rs.getString(i);
                        if (ad != null) {
                            address = address + ad;
                        }
                    }
                    // Column 12 is read as the site type, so OrgTable must have at least 12
                    // columns in this order.
                    type = rs.getString(12);
                    si = new SiteInfo(code, name, 0, address, type);
                }
                try {
                    rs.close();
                }
                catch (Exception x) {}
            }
            try {
                st.close();
            }
            catch (Exception x) {}
        }
        catch (Exception xx) {
            NCaseUI.trace("PJRisClient","getSiteInfo failed["+code+"/"+pj+"]:"+xx,2);
        }
        try {
            conn.close();
        }
        catch (Exception xxx) {}
        return si;
     }

    public int getNumGPs() {
        if (gps == null) {
            loadLocalGPCache();
        }
        // The load may leave the cache null, in which case the count is 0.
        if (gps != null) {
            return gps.size();
        }
        return 0;
    }
}
