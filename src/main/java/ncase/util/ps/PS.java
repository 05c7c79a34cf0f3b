/*
 * Keeps a registry of data sources through the static PSDataManager and runs a time-window search
 * against one of them on a background QueryThread, reporting progress to registered PSListener
 * objects. A search first stops and disposes any earlier thread and clears PSDataManager data. It
 * then builds the query for the named source, and the thread splits the start-to-end window into a
 * list of date and time parameter tables according to the mode. The thread runs the same query
 * once per table, pushes each result record into PSDataManager and fires an update after each one,
 * so the query callbacks arrive on the search thread. At most one search per PS is held, in qt.
 */
package ncase.util.ps;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import ncase.query.QueryFactory;
import ncase.tree.QueryListModel;
import ncase.util.DataSource;
import ncase.util.ListFields;
import ncase.util.QueryException;

public class PS {
    /**
     * Mode values for searchDataSource. ESY groups the days in between into one date-range table,
     * MID gives each day its own table, and DTL gives one table per clock hour. They are mutable
     * statics compared by value in setCondition, so any other mode yields no tables and an empty
     * search.
     */
    public static int ESY = 0;
    public static int MID = 1;
    public static int DTL = 2;

    //-----------
    private Vector listeners = null;
    /**
     * Monitor used only for the timed 100 ms waits in resetQueryActions.
     */
    private Object synchOBJ = null;
    /**
     * Current search thread, or null when none has been started since the last reset; replaced on
     * each search.
     */
    private QueryThread qt = null;

    //-----------
    public PS() {
        synchOBJ = new Object();
    }

    //------------
    // Query Actions:
    //------------
    private QueryListModel createQuery(DataSource d) throws QueryException {
        return QueryFactory.createQuery(d);
    }

    /**
     * Blocks the caller until the running search has finished. stopQuery only clears a flag that
     * the thread checks between tables, records and hour slots, so a doQuery already in progress
     * runs to its end first. The query model is disposed only after done is set, because the
     * thread uses it until then. PSDataManager data is then cleared so the next search starts from
     * empty totals. Does nothing when no search exists.
     */
    private void resetQueryActions() {
        if (qt != null) {
            qt.stopQuery();
            while (!qt.isDone()) {
                synchronized (synchOBJ) {
                    try {
                        // Waits up to 100 ms per pass and rechecks isDone; an interrupt is only
                        // printed and polling goes on.
                        synchOBJ.wait(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            qt.qlm.dispose();
            qt.qlm = null;
            qt = null;
            PSDataManager.resetData();
        }
    }

    //-------------
    private void fireDataSourceAddedEvent(String sourceName) {
        // Dispatches on the calling thread in registration order; a listener registered twice is
        // called twice.
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ( (PSListener) listeners.get(i)).dataSourceAdded(sourceName);
            }
        }
    }

    /**
     * Reports how many parameter tables the search will run, once before the first table is
     * queried.
     */
    private void fireReportDataQuerySize(int qSize) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ( (PSListener) listeners.get(i)).reportQuerySize(qSize);
            }
        }
    }

    /**
     * Reports how many results one table returned; fired only when that count is above zero.
     */
    private void fireReportQueryUnitSize(int us) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ( (PSListener) listeners.get(i)).reportUnitSize(us);
            }
        }
    }

    /**
     * Called after every record with the current PSDataManager totals, the ages turned into
     * strings by concatenation, so listeners see running figures while the search thread is still
     * filling them.
     */
    private void fireReportDataQueryUpdate() {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ( (PSListener) listeners.get(i)).reportQueryUpdate(
                    PSDataManager.maxDate,
                    PSDataManager.minDate,
                    "" + PSDataManager.maxAge,
                    "" + PSDataManager.minAge,
                    PSDataManager.mValue,
                    PSDataManager.fValue,
                    PSDataManager.oValue,
                    PSDataManager.qlmSize,
                    PSDataManager.imgSize
                    );
            }
        }
    }

    /**
     * Receives the exception text, both when the query cannot be created and for each parameter
     * table whose query fails.
     */
    private void fireReportDateQueryError(String message) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ( (PSListener) listeners.get(i)).reportQueryError(message);
            }
        }
    }

    /**
     * Fired at the end of each thread run, also for a cancelled or empty search, with the summary
     * maps and totals held in PSDataManager at that moment.
     */
    private void fireReportDateQueryDone() {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ( (PSListener) listeners.get(i)).reportQueryDone(
                    PSDataManager.modMap,
                    PSDataManager.dateMap,
                    PSDataManager.ageGrp,
                    PSDataManager.qlmSize
                    );
            }
        }
    }

    //--------------------------------------------------------------------------
    /**
     * addDataSource
     *
     * @param name String
     * @param address String
     * @param hn String
     * @param aec String
     * @param localname String
     * @param port int
     */
    public void addDataSource(String name, String address, String hn, String aec,
                              String localname, int port) {
        // All text fields must be non-null and the port positive; otherwise the source is neither
        // stored nor announced, and no error is reported.
        if (! (name == null ||
               address == null || hn == null || aec == null || localname == null ||
               port <= 0)) {
            PSDataManager.addDataSource(name, address, hn, aec, localname, port);
            fireDataSourceAddedEvent(name);
        }
    }

    public void addDataSource(DataSource d) {
        PSDataManager.addDataSource(d);
        fireDataSourceAddedEvent(d.name);
    }

    /**
     * A null array is ignored; each element is stored and announced in turn, so listeners get one
     * event per source.
     */
    public void addDataSources(DataSource[] ds) {
        if (ds != null) {
            for (int i = 0; i < ds.length; i++) {
                PSDataManager.addDataSource(ds[i]);
                fireDataSourceAddedEvent(ds[i].name);
            }
        }
    }

    //--------------------------------------------------------------------------
    /**
     * searchDataSource
     *
     * @param name String
     * @param startY int
     * @param startM int
     * @param startD int
     * @param startHour int
     * @param startMinute int
     * @param startSecond int
     * @param eY int
     * @param eM int
     * @param eD int
     * @param endHour int
     * @param endMinute int
     * @param endSecond int
     * @param mode int one of ESY, MID, DTL
     */
    public void searchDataSource(String name,
                                 int startY, int startM, int startD,
                                 int startHour, int startMinute, int startSecond,
                                 int eY, int eM, int eD,
                                 int endHour, int endMinute, int endSecond,
                                 int mode
                                 ) {
        //1. reset query actions first:
        resetQueryActions();

        //2. create new query:
        DataSource d = PSDataManager.getSource(name);
        // An unknown name leaves no search running and fires no event, although the earlier search
        // has already been reset.
        if (d != null) {
            try {
                // The QueryThread constructor builds every parameter table on this thread before
                // start, so a wide DTL window costs time here; qt is assigned before start so a
                // later reset can stop it.
                qt = new QueryThread(this, createQuery(d), startY, startM, startD, startHour, startMinute, startSecond,
                                     eY, eM, eD, endHour, endMinute, endSecond, mode);
                qt.start();
            } catch (QueryException ex) {
                // A failed query creation leaves qt null and is reported as an error; no done
                // event follows.
                fireReportDateQueryError(ex.toString());
            }
        }

    }

    /**
     * Blocks until the running search stops; that thread still fires its done event with whatever
     * was collected.
     */
    public void cancelSearchDataSource() {
        resetQueryActions();
    }

    //--------------------------------------------------------------------------
    public boolean addPSListener(PSListener l) {
        // The list is created on first registration. Vector.add always returns true, so duplicates
        // are kept.
        if (listeners == null) {
            listeners = new Vector();
        }
        return listeners.add(l);
    }

    /**
     * Removes the first matching entry; returns false if the listener was not registered or none
     * ever was.
     */
    public boolean removePSListener(PSListener l) {
        if (listeners == null) {
            return false;
        }
        return listeners.remove(l);
    }

    //--------------------------------------------------------------------------
    private static class QueryThread extends Thread {
        /**
         * Start bounds of a time range end in .00 and end bounds in .99, as in
         * 090500.00-095959.99.
         */
        private static final String END_00=".00", END_99=".99";
        //-------------------
        private boolean runing, done;
        /**
         * Query model shared with PS; resetQueryActions disposes and clears it only after done is
         * true.
         */
        private QueryListModel qlm;
        /**
         * Parameter tables, one query run each; stays null if the mode matches no builder or a DTL
         * start date lies after its end date.
         */
        private Vector qpList;

        private final PS owner;

        //-------------------
        private QueryThread(PS ps, QueryListModel qlm,
                            int startY, int startM, int startD,
                            int startHour, int startMinute, int startSecond,
                            int eY, int eM, int eD,
                            int endHour, int endMinute, int endSecond,
                            int mode
                            ) {
            this.owner = ps;
            runing = false; done = false;
            this.qlm = null; this.qpList = null;

            // runing must be true before setCondition, because the DTL builder loops only while it
            // is set.
            runing = true;
            this.qlm = qlm;
            this.setCondition(startY, startM, startD, startHour, startMinute, startSecond,
                              eY, eM, eD, endHour, endMinute, endSecond, mode);

        }

        //--------------
        private void getQueryResult() throws QueryException  {
            // Runs the query with the parameters set by queryData, then walks the result ids in
            // order. Each record's 17 values are read by field name and trimmed, added to
            // PSDataManager and followed by one update event, so totals grow record by record. A
            // stop request ends the walk between records.
            qlm.doQuery();
            int size = qlm.size();
            //-----------------
            if (size > 0) {
                owner.fireReportQueryUnitSize(size);
                ListFields f = qlm.getFields();

                //-----------------
                for (int j = 0; j < size && runing; j++) {
                    // Elements are cast to String ids, which then key each field lookup.
                    String id = (String) qlm.getElementAt(j);

                    //-----------------
                    String[] sArr = new String[] {
                        f.getFieldValue(id, "Patient Name").trim(),
                        f.getFieldValue(id, "Patient ID").trim(),
                        f.getFieldValue(id, "Study ID").trim(),
                        f.getFieldValue(id, "Accession Number").trim(),
                        f.getFieldValue(id, "Sex").trim(),
                        f.getFieldValue(id, "DOB").trim(),
                        f.getFieldValue(id, "Study UID").trim(),
                        f.getFieldValue(id, "Modalities").trim(),
                        f.getFieldValue(id, "Source").trim(),
                        f.getFieldValue(id, "AEs").trim(),
                        f.getFieldValue(id, "Procedure").trim(),
                        f.getFieldValue(id, "Study Description").trim(),
                        f.getFieldValue(id, "Study Status").trim(),
                        f.getFieldValue(id, "Study Date").trim(),
                        f.getFieldValue(id, "Study Time").trim(),
                        f.getFieldValue(id, "Path").trim(),
                        f.getFieldValue(id, "Total Images").trim()
                    };

                    // The array order is the order in which the values reach
                    // PSDataManager.increaseList.
                    PSDataManager.increaseList(sArr);
                    owner.fireReportDataQueryUpdate();
                    sArr=null;
                }

                f=null;

            }

        }

        /**
         * Emits one table per clock hour from the start moment to the end moment, each with the
         * date key and an HHmmss range in the time key. Days before the end date run from the
         * start time to 23:59:59.99; on the end date, whole hours run up to endHour and a last
         * slot ends at the exact end time. For 1 March 22:30:00 to 2 March 01:15:00 the ranges are
         * 223000.00-225959.99, 230000.00-235959.99, 000000.00-005959.99 and 010000.00-011500.99.
         */
        private void setDetailConnectionMode(int startY, int startM, int startD,
                                     int startHour, int startMinute, int startSecond,
                                     int eY, int eM, int eD,
                                     int endHour, int endMinute, int endSecond) {

            // Both calendars are cleared before the date fields are set, so both hold midnight
            // and the millisecond difference compares dates only.
            Calendar d = Calendar.getInstance();
            d.clear();
            d.set(Calendar.YEAR, startY);
            d.set(Calendar.MONTH, startM-1);
            d.set(Calendar.DATE, startD);

            Calendar endD = Calendar.getInstance();
            endD.clear();
            endD.set(Calendar.YEAR, eY);
            endD.set(Calendar.MONTH, eM-1);
            endD.set(Calendar.DATE, eD);

            long compare=0;
            // compare is negative for days before the end date and zero on it; the loop stops past
            // the end date or on a stop request. A start date after the end date builds nothing.
            while ( (compare=d.getTime().getTime()-endD.getTime().getTime()) <= 0 && runing){

                if (qpList == null) { qpList = new Vector(); }

                if (compare<0) {

                    Hashtable ht = new Hashtable();
                    ht.put("[0x0008][0x0020]",getDateString(startY, startM, startD));
                    ht.put("[0x0008][0x0030]",getTimeString(startHour, startMinute, startSecond, END_00)+
                           "-"+getTimeString(startHour, 59, 59, END_99));
                    qpList.add(ht);

                    ht=null;
                    //--------------
                    for ( int i=startHour+1 ; i<24 && runing ; i++ ) {
                        Hashtable ht_1 = new Hashtable();
                        ht_1.put("[0x0008][0x0020]",getDateString(startY, startM, startD));
                        ht_1.put("[0x0008][0x0030]",getTimeString(i, 0, 0, END_00)+
                               "-"+getTimeString(i, 59, 59, END_99));
                        qpList.add(ht_1);
                        ht_1=null;
                    }
                    //--------------


                } else {

                    // startMinute and startSecond apply only to the first hour and are then
                    // zeroed; if endHour equals startHour the loop is skipped and the final slot
                    // keeps them.
                    for ( int i=startHour ; i<endHour && runing ; i++ ) {
                        Hashtable ht = new Hashtable();
                        ht.put("[0x0008][0x0020]",getDateString(startY, startM, startD));
                        ht.put("[0x0008][0x0030]",getTimeString(i, startMinute, startSecond, END_00)+
                               "-"+getTimeString(i, 59, 59, END_99));
                        qpList.add(ht);
                        ht=null;
                        startMinute=0; startSecond=0;
                    }

                    Hashtable ht_2 = new Hashtable();
                    ht_2.put("[0x0008][0x0020]",getDateString(startY, startM, startD));
                    ht_2.put("[0x0008][0x0030]",getTimeString(endHour, startMinute, startSecond, END_00)+
                            "-"+getTimeString(endHour, endMinute, endSecond, END_99));
                    qpList.add(ht_2);
                    ht_2=null;

                }

                // Calendar is lenient by default, so stepping past a month's last day rolls into
                // the next month, and that date becomes the start of the next pass.
                d.set(Calendar.DATE, d.get(Calendar.DATE)+1);

                startY = d.get(Calendar.YEAR);
                startM = d.get(Calendar.MONTH)+1;
                startD = d.get(Calendar.DATE);

                // Each later day starts at midnight.
                startHour=0; startMinute=0; startSecond=0;
                //-------------
            }

        }

        /**
         * A same-day window gives one table with the exact start and end times. Otherwise the
         * first day runs from the start time to 23:59:59.99, each day in between gets a table with
         * only the date key and so covers the whole day, and the last day runs from midnight to
         * the end time. For 1 to 4 March that makes four tables.
         */
        private void setMiddleConnectionMode(int startY, int startM, int startD,
                                     int startHour, int startMinute, int startSecond,
                                     int eY, int eM, int eD,
                                     int endHour, int endMinute, int endSecond) {

            if (qpList == null) { qpList = new Vector(); }

            if (startY == eY && startM == eM && startD == eD) {
                Hashtable ht = new Hashtable();
                ht.put("[0x0008][0x0020]",getDateString(startY, startM, startD));
                ht.put("[0x0008][0x0030]",getTimeString(startHour, startMinute, startSecond, END_00)+
                        "-"+getTimeString(endHour, endMinute, endSecond, END_99));
                this.qpList.add(ht);
                ht=null;
            } else {
                Hashtable ht_1 = new Hashtable();
                ht_1.put("[0x0008][0x0020]",getDateString(startY, startM, startD));
                ht_1.put("[0x0008][0x0030]",getTimeString(startHour, startMinute, startSecond, END_00)+
                        "-"+getTimeString(23, 59, 59, END_99));
                this.qpList.add(ht_1);
                ht_1=null;
                //-------------
                Calendar d = Calendar.getInstance();
                d.set(Calendar.YEAR,startY);
                d.set(Calendar.MONTH,startM-1);
                d.set(Calendar.DATE,startD);
                // The walk over the days in between starts on the day after the start date;
                // lenient rollover carries it across month ends.
                d.set(Calendar.DATE,d.get(Calendar.DATE)+1);
                //-------------

                Calendar endD = Calendar.getInstance();
                endD.set(Calendar.YEAR,eY);
                endD.set(Calendar.MONTH,eM-1);
                endD.set(Calendar.DATE,eD);
                // endD is moved back one day, and the loop runs while d is not later, so every
                // day strictly between the first and last day gets a table. For 1 to 4 March,
                // 2 and 3 March are queried between the first and last day.
                endD.set(Calendar.DATE,endD.get(Calendar.DATE)-1);

                while (d.getTime().getTime()<=endD.getTime().getTime()) {
                    Hashtable ht_2 = new Hashtable();
                    ht_2.put("[0x0008][0x0020]",getDateString(d.get(Calendar.YEAR),d.get(Calendar.MONTH)+1,d.get(Calendar.DATE)));
                    qpList.add(ht_2);
                    ht_2=null;
                    d.set(Calendar.DATE, d.get(Calendar.DATE)+1);
                }
                //-------------

                Hashtable ht_3 = new Hashtable();
                ht_3.put("[0x0008][0x0020]",getDateString(eY, eM, eD));
                ht_3.put("[0x0008][0x0030]",getTimeString(0, 0, 0, END_00)+
                        "-"+getTimeString(endHour, endMinute, endSecond, END_99));
                this.qpList.add(ht_3);
                ht_3=null;

            }

        }

        /**
         * Works like the MID builder, but all days in between share one table whose date key is a
         * range. For 1 to 4 March the range runs from the 2nd to the 3rd, giving three tables in
         * all.
         */
        private void setEasyConnectionMode(int startY, int startM, int startD,
                                     int startHour, int startMinute, int startSecond,
                                     int eY, int eM, int eD,
                                     int endHour, int endMinute, int endSecond) {

            if (qpList == null) { qpList = new Vector(); }

            if (startY == eY && startM == eM && startD == eD) {
                Hashtable ht = new Hashtable();
                ht.put("[0x0008][0x0020]",getDateString(startY, startM, startD));
                ht.put("[0x0008][0x0030]",getTimeString(startHour, startMinute, startSecond, END_00)+
                        "-"+getTimeString(endHour, endMinute, endSecond, END_99));
                this.qpList.add(ht);
                ht=null;
            } else {
                Hashtable ht_1 = new Hashtable();
                ht_1.put("[0x0008][0x0020]",getDateString(startY, startM, startD));
                ht_1.put("[0x0008][0x0030]",getTimeString(startHour, startMinute, startSecond, END_00)+
                        "-"+getTimeString(23, 59, 59, END_99));
                this.qpList.add(ht_1);
                ht_1=null;
                //-------------
                Calendar d = Calendar.getInstance();
                d.set(Calendar.YEAR,startY);
                d.set(Calendar.MONTH,startM-1);
                d.set(Calendar.DATE,startD);
                d.set(Calendar.DATE,d.get(Calendar.DATE)+1);
                //-------------

                Calendar endD = Calendar.getInstance();
                endD.set(Calendar.YEAR,eY);
                endD.set(Calendar.MONTH,eM-1);
                endD.set(Calendar.DATE,eD);
                endD.set(Calendar.DATE,endD.get(Calendar.DATE)-1);
                //-------------

                Hashtable ht_2 = new Hashtable();
                // The range is the day after the start through the day before the end, both as
                // yyyyMMdd, joined by a hyphen.
                ht_2.put("[0x0008][0x0020]",getDateString(d.get(Calendar.YEAR),d.get(Calendar.MONTH)+1,d.get(Calendar.DATE))+"-"+getDateString(endD.get(Calendar.YEAR),endD.get(Calendar.MONTH)+1,endD.get(Calendar.DATE)));
                qpList.add(ht_2);
                ht_2=null;
                //-------------

                Hashtable ht_3 = new Hashtable();
                ht_3.put("[0x0008][0x0020]",getDateString(eY, eM, eD));
                ht_3.put("[0x0008][0x0030]",getTimeString(0, 0, 0, END_00)+
                        "-"+getTimeString(endHour, endMinute, endSecond, END_99));
                this.qpList.add(ht_3);
                ht_3=null;

            }

        }

        //-------------------
        private void setCondition(int startY, int startM, int startD,
                                  int startHour, int startMinute, int startSecond,
                                  int eY, int eM, int eD,
                                  int endHour, int endMinute, int endSecond,
                                  int mode) {
            //1. set condition for advance query:
            if (mode == ESY) {

                //2. resolve conditions:
                this.setEasyConnectionMode(startY, startM, startD, startHour, startMinute, startSecond,
                                           eY, eM, eD, endHour, endMinute, endSecond);

            } else if (mode == MID) {

                //2. resolve conditions:
                this.setMiddleConnectionMode(startY, startM, startD, startHour, startMinute, startSecond,
                                             eY, eM, eD, endHour, endMinute, endSecond);

            } else if (mode == DTL) {

                //2. resolve conditions:
                this.setDetailConnectionMode(startY, startM, startD, startHour, startMinute, startSecond,
                                             eY, eM, eD, endHour, endMinute, endSecond);

            }

        }

        /**
         * Builds yyyyMMdd with month and day padded to two digits and the year appended as given;
         * month 3 and day 7 end the string in 0307.
         */
        private String getDateString(int y, int m, int d) {
            StringBuffer sb=new StringBuffer();
            sb.append(y);
            sb.append(m<10?"0"+m:""+m);
            sb.append(d<10?"0"+d:""+d);
            return sb.toString();
        }

        /**
         * Builds HHmmss with each part padded to two digits, then the suffix; (9, 5, 0, END_00)
         * gives 090500.00.
         */
        private String getTimeString(int hour, int minute, int second, String eber) {
            StringBuffer sb = new StringBuffer();
            sb.append(hour<10?"0"+hour:""+hour);
            sb.append(minute<10?"0"+minute:""+minute);
            sb.append(second<10?"0"+second:""+second);
            sb.append(eber);

            return sb.toString();
        }

        //-------------------
        private void stopQuery() {runing = false;}

        /**
         * True once run has left queryData; polled by resetQueryActions.
         */
        private boolean isDone() {return done;}

        /**
         * Fires the table count, then for each table sets it as the model's parameters and runs
         * the query. An exception from one table is reported and the next table still runs. Stops
         * between tables when runing is cleared.
         */
        private void queryData() {
            if (qpList != null) {
                int eSize = qpList.size();

                owner.fireReportDataQuerySize(eSize);
                //run query:
                for (int i=0; i<eSize && runing; i++) {
                    try {
                        Hashtable ht = (Hashtable) qpList.get(i);
                        qlm.setParameters(ht);
                        this.getQueryResult();
                    }
                    catch (Exception e) {
                        owner.fireReportDateQueryError(e.toString());
                    }
                }
            }

        }

        public void run() {

            // Queries only if no stop arrived before start. done is set before the done event
            // fires, so resetQueryActions may go on while listeners are still handling that event.
            if (runing) { this.queryData(); }
            done = true;

            //fire query done event:
            owner.fireReportDateQueryDone();

        }

    }

}
