/*
 * Shows RIS worklist orders in a schedule diary (a DiaryPanel) with a list of pending requests
 * beside it, and sends the user's diary edits back to the RIS as order and diary-event updates. On
 * construction, initrd gets the RIS connection, loads the pending worklist into thingsToDo and
 * feeds a scheduled-or-finished worklist query through setData and showDiaryData, which wrap all
 * source queries in one MergedQueryList held in mql. Query results come back through queryDone,
 * which sets the panel date, the schedule and the background diary events. Diary callbacks turn
 * drags, removals and cancels into order updates through changeOrderDetails, while edit and
 * add-exam events open a modal EditProcedureDialog whose button commands come back to
 * actionPerformed. mql is null until showDiaryData builds it, and queryResults holds the source
 * queries that it merges.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ncase.forms.order.ExamSelectionListener;
import ncase.forms.order.StudyPanel;
import ncase.swing.DiaryChangeListener;
import ncase.swing.LabelledComponent;
import ncase.swing.PostProcessListener;
import ncase.swing.diary.DiaryEvent;
import ncase.swing.diary.DiaryListener;
import ncase.swing.diary.DiaryPanel;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.EntityInfo;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProcedureCode;
import ncase.util.StringUtil;

/**
 * Swing panel that is both the diary's listener and the listener for query results; it lays out
 * its single child DiaryPanel by hand.
 */
public class RisDiary extends JPanel implements DiaryListener,QueryResultListener,ActionListener {
    /**
     * Merged diary query built by showDiaryData; clearMergedQueries, reset and dispose set it back
     * to null, and queryDone recognises its results by identity.
     */
    private MergedQueryList mql = null;
    /**
     * Pending-request worklist shown as the request list; queryDone refreshes the list when this
     * exact object reports.
     */
    protected QueryListModel thingsToDo = null;
    private ListModelRenderer lmr;
    private DiaryPanel diaryPane;
    /**
     * Source queries that mql merges; addData replaces an entry with the same merge key instead of
     * adding a second one.
     */
    private Vector queryResults;
    /**
     * Open procedure dialog, set only while diaryEditEvent or diaryAddExamEvent is showing it, so
     * actionPerformed ignores events when it is null.
     */
    private EditProcedureDialog epd;

    /**
     * Delegates with an empty title, the current time and -1 for the range argument.
     */
    public RisDiary() {
        this("", new Date(System.currentTimeMillis()), -1);
    }

    public RisDiary(final String title) {
        this(title, new Date(System.currentTimeMillis()), -1);
    }

    /**
     * Creates the pane, sets its date to the normalized form of date, registers as its listener
     * and then runs initrd, so the first query results already have a listener to report to.
     */
    public RisDiary(final String title,final Date date,final int dateRangeDays) {
        queryResults = new Vector();
        // With no layout manager, doLayout below is what sizes diaryPane to fill this panel.
        setLayout(null);
        diaryPane = new DiaryPanel();
        add(diaryPane);
        diaryPane.setPanelDate(NCaseUI.getNormalizedDate(date), false);
        diaryPane.addDiaryListener(this);
        initrd();

    }

    /**
     * Builds both queries from the RIS connection: the pending worklist for the request list, and
     * a merged diary query for scheduled or finished orders from today onward. Both are scheduled
     * here, so their results arrive later through queryDone.
     */
    public void initrd() {
        RisListModel rl = QueryFactory.getRisConnection();
        // Without a RIS connection nothing is queried and mql stays null.
        if (rl != null) {
            try {
                // The "*" pattern asks for every entity for the pane's site filter; a failure here
                // is only traced and the worklist setup still goes ahead.
                EntityInfo[] sites = rl.listEntities("*");
                diaryPane.setEntityFilterList(sites);
            } catch (Exception e) {
                NCaseUI.trace("RisDiary", "Query Entities failed:"+ e, 2);
            }
            thingsToDo = rl.getWorklistQuery();
            // Returning here leaves mql null, so later calls that use the diary query find nothing
            // to schedule.
            if (thingsToDo == null) {
                NCaseUI.trace("RisDiary", "there is no worklist query !", 2);
                return;
            }
            QueryListModel qlm = thingsToDo;
            // The pending list asks only for orders whose status parameter is PENDING.
            qlm.setParameter("[0x0040][0x0020]", "PENDING");
            setRequestList(qlm);
            // A second worklist query from the connection serves the diary; its status pattern
            // takes scheduled states or FINISHED, and a normalized date followed by "-" leaves the
            // range open-ended after today.
            qlm = rl.getWorklistQuery();
            qlm.setParameter("[0x0040][0x0020]", "SC*|FINISHED");
            qlm.setParameter("[0x0008][0x0020]", NCaseUI.getNormalizedDate(Calendar.getInstance().getTime())+ "-");
            try {
                String[] extras = { "Modalities", "Sex", "Procedure Code", "Procedure", "Status", "Station", "Referrer" };
                // setData clears older sources, stores this query and builds mql; the
                // five-argument overload is used so "Duration" becomes the length field of each
                // diary block.
                setData(qlm, "Study Date", "Study Time", "Duration", extras);
                // qlm now refers to the merged query; its status and date parameters are set again
                // because showDiaryData replaced the date with the pane's visible range.
                qlm = getDiaryQuery();
                qlm.setParameter("[0x0040][0x0020]", "SC*|FINISHED");
                qlm.setParameter("[0x0008][0x0020]", NCaseUI.getNormalizedDate(Calendar.getInstance().getTime())+ "-");
                // Busy stays on until queryDone for mql turns it off.
                setBusy(true);
                qlm.scheduleQuery();
            } catch(Exception e) {
                NCaseUI.trace("RisDiary", "Query failed:"+ e, 2);
            }
            try {
                // The listener is added before scheduling so the first pending result reaches
                // queryDone, which then hands the list to the pane.
                thingsToDo.addQueryResultListener(this);
                thingsToDo.scheduleQuery(0, 30, 300);
            } catch (Exception e) {
                NCaseUI.trace("RisDiary", "Pending Query failed:"+ e, 2);
            }
        }
    }

    /**
     * Replaces every source with qlm and forces showDiaryData to build a new mql (newFields is
     * true); this overload has no length field.
     */
    public void setData(final QueryListModel qlm, final String dateTag, final String timeTag, final String[] extraTags) {
        clearMergedQueries();
        queryResults.addElement(qlm);
        showDiaryData(dateTag, timeTag, null, extraTags, true);
    }

    /**
     * Same as the four-tag setData, but lengthTag names the field that gives each block its
     * length.
     */
    public void setData(final QueryListModel qlm, final String dateTag, final String timeTag, final String lengthTag, final String[] extraTags) {
        clearMergedQueries();
        queryResults.addElement(qlm);
        showDiaryData(dateTag, timeTag, lengthTag, extraTags, true);
    }

    /**
     * Adds or replaces a source without a length field and with the remove flag false.
     */
    public void addData(final QueryListModel qlm, final String dateTag, final String timeTag, final String[] extraTags) {
        addData(qlm, dateTag, timeTag, null, extraTags, false);
    }

    public void addData(final QueryListModel qlm, final String dateTag, final String timeTag, final String[] extraTags,boolean remove) {
        addData(qlm, dateTag, timeTag, null, extraTags, remove);
    }

    /**
     * Adds qlm to the sources, or replaces the source with the same merge key, and redraws the
     * diary. A merge key such as "P:Q[2]" joins the query process, the last query string and the
     * level. ErrorListModel results are only traced and dropped. The time field passed on is
     * always "Study Time".
     */
    public void addData(final QueryListModel qlm, final String dateTag, final String timeTag, final String lengthTag, final String[] extraTags,boolean remove) {
        if (qlm instanceof ErrorListModel) {
            NCaseUI.trace("RisDiary", "addData - ErrorListModel ignored="+qlm, 3);
            return;
        }
        String mergKey = qlm.getQueryProcess()+":"+qlm.getLastQuery()+"["+qlm.getLevel()+"]";
        int index = -1;
        for (int i=0; i<queryResults.size(); i++) {
            QueryListModel qlmx = (QueryListModel)queryResults.elementAt(i);
            String mikxey = qlmx.getQueryProcess()+":"+qlmx.getLastQuery()+"["+qlmx.getLevel()+"]";
            if (mergKey.equals(mikxey)) {index = i; break;}
        }
        // A clone is stored, and its "Study Status" field is renamed "Status" so it matches the
        // "Status" column that showDiaryData sets up.
        QueryListModel qlmc = (QueryListModel)qlm.clone();
        qlmc.getFields().changeFieldName("Study Status", "Status");
        boolean newOne = false;
        if (index < 0) {
            queryResults.addElement(qlmc); newOne = true;
        } else
            queryResults.setElementAt(qlmc, index);
        // newOne is true only when a source was appended, so replacing a source redraws the
        // existing mql instead of rebuilding it.
        showDiaryData(dateTag, "Study Time", lengthTag, extraTags, newOne);
    }

    public void addDiaryListener(DiaryListener dl) {
        diaryPane.addDiaryListener(dl);
    }

    /**
     * Reruns the merged query for the date range that the pane puts in values[0]. Returns false
     * for a null range, a missing or busy mql, or a scheduling failure, and true once the query is
     * scheduled.
     */
    public boolean diaryScheduleQuery(final DiaryEvent evt) {
        String start=null;
        String[] fnames = evt.getValueTitles();
        String[] values = evt.getValues();
        start = values[0];
        if (start == null) {
            NCaseUI.trace("RisDiary", "diaryScheduleQuery - null date range", 3);
            return false;
        }
        if (mql != null) {
            // A query that is still updating is left alone rather than scheduled a second time.
            if (mql.getUpdating()) {
                System.out.println("RisDiary mql is busy...");
                return false;
            }
            mql.setParameter("[0x0008][0x0020]", start);
            try {
                setBusy(true);
                // An mql that was already scheduled and repeats reruns with the no-argument call;
                // any other mql is scheduled with the same arguments initrd uses for the pending
                // list.
                if (mql.hasBeenScheduled()) {
                    if (mql.isRepeating())
                        mql.scheduleQuery();
                    else
                        mql.scheduleQuery(0, 30, 300);
                } else
                    mql.scheduleQuery(0, 30, 300);
                return true;
            } catch (Exception e) {
                // Busy is cleared here because no queryDone will follow a query that failed to
                // schedule.
                setBusy(false);
                NCaseUI.trace("RisDiary", "diaryScheduleQuery query failure:"+ e, 2);
                return false;
            }
        } else
            System.out.println("RisDiary Schedule event for null query");
        return false;
    }

    /**
     * Handles results from three sources. An ErrorListModel caller shows its error in a dialog.
     * mql updates the schedule, panel date and background events. thingsToDo refreshes the pending
     * list. Only the last two reach the repaint at the end.
     */
    public void queryDone(Object caller, final Object queryScheduleUid)
    {
        if (caller instanceof ErrorListModel) {
            String erMsg = ((ErrorListModel)caller).getLastError();
            StringBuffer ermsb = new StringBuffer();
            // The error text is split once at "<<", so "Timeout<<host" is shown as "Timeout" and
            // "host" on two lines. A "<<" at position 0 is not split because errIndex must be
            // above 0.
            int errIndex = erMsg.indexOf("<<");
            if (errIndex > 0) {
                ermsb.append(erMsg.substring(0,errIndex));
                ermsb.append("\n");
                ermsb.append(erMsg.substring(errIndex+2));
            } else {
                ermsb.append(erMsg);
            }
            try {
                JOptionPane.showMessageDialog(diaryPane,"Query Failed:"+StringUtil.makeLines(ermsb.toString(),50));
            } catch(Exception e) {
                System.out.println("RisDiary Query failed:\n"+((ErrorListModel)caller).getLastError());
            }
            return;
        }

        if (caller == mql) {
            // set the date range within the query parameters and set the query on the Diary
            setBusy(false);
            if (mql.getErrors() != null) return;
            // The pane decides whether the results differ from what it already shows; if not,
            // nothing is redrawn.
            if (!diaryPane.hasScheduleChanged(mql)) return;
            int firstDate = -1;
            int lastDate = -1;
            String fd = "";
            String ld = "";
            String dateRange = mql.getParameter("[0x0008][0x0020]");
            // A missing date parameter, or one shorter than a single eight-digit date, means the
            // range must come from the result rows instead.
            if ((dateRange == null) || (dateRange.trim().length() < 8)) {
                String dateTag = "Study Date";
                ListFields lf = mql.getFields();
                for (int i=0; i<mql.size(); i++) {
                    String uid = (String)mql.getElementAt(i);
                    String date = lf.getFieldValue(uid, dateTag);
                    if (date != null) {
                        // Only eight-character dates are used; each is parsed as an int so that
                        // numeric order matches date order, and firstDate and lastDate track the
                        // smallest and largest.
                        if (date.length() == 8) {
                            int val = Integer.parseInt(date);
                            if (firstDate < 0) {
                                firstDate = val;
                                lastDate = val;
                            } else {
                                if (val < firstDate)
                                    firstDate = val;
                                else if (val > lastDate)
                                    lastDate = val;
                            }
                        }
                    }
                }
                // Results without a single usable date leave the diary as it was; the trace is
                // written only when there were rows.
                if (firstDate < 0) {
                    if (mql.size() > 0) NCaseUI.trace("RisDiary", "queryDone has no dates in results:"+ mql, 3);
                    return;
                }
                int numberOfDays = diaryPane.getDisplayDays();
                long fdms = DateUtil.convertDicomDateToSystemTime(""+firstDate);
                long ldms = DateUtil.convertDicomDateToSystemTime(""+lastDate);
                fd = ""+firstDate;
                long twentyFourHoursInMS = 24*60*60*1000;
                // A span wider than the displayed days is cut to fit the view: with 7 days shown,
                // results spanning 10 days give ld as fd plus 6 days. The long constant makes the
                // product 604,800,000 ms without int overflow.
                if (ldms - fdms > numberOfDays*twentyFourHoursInMS){
                    // limit the range to the number of days on display
                    ld = DateUtil.relativeDate(fd, numberOfDays - 1);
                } else {
                    ld = ""+lastDate;
                }

                dateRange = ""+fd+"-"+ld;
            } else {
                // A parameter of the form "A-B" gives fd A and ld B; with no dash both take the
                // whole value, and a value ending in "-" leaves ld empty.
                fd = dateRange;
                ld = fd;
                int dex = dateRange.indexOf("-");
                if (dex >= 0) {
                    ld = dateRange.substring(dex+1);
                    fd = dateRange.substring(0,dex);
                }
            }
            // The panel date is set before the schedule so the orders are placed against the first
            // day of the range.
            diaryPane.setPanelDate(fd, false);
            diaryPane.setSchedule(mql);
            // load up the background data
            RisListModel rl = QueryFactory.getRisConnection();
            if (rl != null) {
                // Background diary events for the same range are loaded with "*" for both filters,
                // and only when a RIS connection exists.
                Vector bgit = rl.queryDiaryEvents(fd,ld,"*","*");
                diaryPane.loadDiaryBgItems(bgit);
            }
        } else if (caller == thingsToDo) {
            // Pending results only replace the request list and do not touch the schedule.
            diaryPane.setRequest(thingsToDo);
        }
        repaint();
    }
    
    public void queryUpdate(Object caller, final Object queryScheduleUid, final Object timeStamp) {}
    
    public void updateData(final QueryListModel qlm) {}  // no support

    /**
     * Turns a diary event into an order Hdr with the given status and sends it to the RIS. Empty
     * values are skipped, and Duration is turned from minutes into seconds: "45 Min" becomes 2700
     * and "1:30" becomes 90 minutes, so 5400. COMPLETED may first need exactly one matching study
     * and may then start post-processing. Returns false when the update is refused or fails.
     */
    private boolean changeOrderDetails(final DiaryEvent evt,final String state) {
        String[] fnames = evt.getValueTitles();
        String[] values = evt.getValues();
        Hdr h = new Hdr();
        for (int i=0; i<fnames.length; i++) {
            // an empty field of a merged PACS query (such as AEs) must not hide the order's own
            if ((fnames[i] == null) || (values[i] == null) || (values[i].length() == 0)) continue;
            if ("Duration".equalsIgnoreCase(fnames[i])) {
                int seconds = 0;
                String numberString = values[i];
                // Since empty values are skipped above, the 20-minute default applies only to a
                // value made of spaces.
                if ((numberString != null) && (numberString.trim().length() >= 1)) {
                    int dex = -1;
                    if ((dex = values[i].indexOf(" Min")) > 0)
                        numberString = values[i].substring(0,dex);
                    else if ((dex = values[i].indexOf(":")) > 0) {
                        String str1 = values[i].substring(0,dex);
                        String str2 = values[i].substring(dex+1);
                        try {
                            int confuse = (Integer.parseInt(str1)*60) + Integer.parseInt(str2);
                            numberString = "" + confuse;
                        } catch(Exception e) {}
                    }
                } else {
                    // accept default duration of 20 minutes
                    numberString = "20";
                }
                try {
                    int min = Integer.parseInt(numberString);
                    // A plain number such as "30" is taken as minutes, so 1800 is stored.
                    h.put(fnames[i], ""+(min*60)); // duration is in seconds
                } catch(Exception e) {
                    System.out.println("RisDiary: Unexpected duration:"+numberString);
                }
            } else {
                // Every other title is stored under the DICOM name that DicomDict gives for it, so
                // the RIS update sees tag keys rather than column titles.
                String dcs = DicomDict.getDicomName(fnames[i]);
                h.put(dcs, values[i]);

                // mirror the value into the related tag
                if ("[0x0040][0x0245]".equals(dcs))
                    h.put("[0x0008][0x0030]", values[i]);
                else if ("[0x0008][0x0061]".equals(dcs))
                    h.put("[0x0008][0x0060]", values[i]);
            }
        }
        // add in some state fields
        h.put("[0x0032][0x000a]", state);
        // Zero date and time replace the slot values copied from the event, so a removed order
        // goes back without its diary slot.
        if ("PENDING".equals(state)) {
            h.put("[0x0008][0x0030]", "0");
            h.put("[0x0008][0x0020]", "0");
        }
        RisListModel rl = QueryFactory.getRisConnection();
        if (rl != null) {
            try {
                String predefUid = null;
                // Completion needs a matching study unless the Ris.Complete.requiresStudy setting
                // is off (it defaults to true); without one the order is not updated and false is
                // returned.
                if ("COMPLETED".equals(state) && (NCaseUI.getBoolean("Ris.Complete.requiresStudy", true))) {
                    QueryListModel lab = rl.getWorklistedStudyQuery();
                    if (lab == null) {
                        String msg = "This Order cannot be Marked as COMPLETED\nThere is no RIS support for Worklisted Studies";
                        JOptionPane.showMessageDialog(diaryPane, msg);
                        return false;
                    }
                    // The study search uses the patient ID and accession number taken from the
                    // event fields.
                    lab.setParameter("[0x0010][0x0020]", h.getString("[0x0010][0x0020]"));
                    lab.setParameter("[0x0008][0x0050]", h.getString("[0x0008][0x0050]"));
                    if (lab instanceof PJWorklistedStudyQuery) ((PJWorklistedStudyQuery)lab).setHasPrimaryDataQuery(true);
                    else if (lab instanceof HL7WorklistedStudyQuery) ((HL7WorklistedStudyQuery)lab).setHasPrimaryDataQuery(true);
                    lab.doQuery();
                    // With no matching study the user is told and nothing is sent to the RIS.
                    if (lab.size() < 1) {
                        String msg = "This Order cannot be Marked as COMPLETED\nThere is no study data for Accession Number "+
                                h.getString("[0x0008][0x0050]")+"\nPatient ID "+h.getString("[0x0010][0x0020]");
                        JOptionPane.showMessageDialog(diaryPane, msg);
                        return false;
                    } else if (lab.size() == 1) {
                        ListFields lf = lab.getFields();
                        predefUid = lf.getFieldValue((String)lab.elementAt(0), "Study UID");
                    }
                }

                // The order is updated before any post-processing, so it stays updated even when
                // post-processing is then declined.
                rl.updateOrder(h);

                // Auto post-processing needs both settings, each true by default.
                if (("COMPLETED".equals(state)) && (NCaseUI.getBoolean("Ris.Complete.requiresStudy", true))&&(NCaseUI.getBoolean("Ris.autoPostProcess", true))) {
                    if (predefUid == null) {
                        String msg = "This Order cannot be Auto Post Processed as \nThere is more than one study matching \nAccession Number "+
                                h.getString("[0x0008][0x0050]")+"\nPatient ID "+h.getString("[0x0010][0x0020]");
                        JOptionPane.showMessageDialog(diaryPane, msg);
                        // True is returned because the order update above has already succeeded;
                        // only the post-processing step is skipped.
                        return true;
                    }
                    h.put("[0x0020][0x000d]",predefUid);
                    // The seconds written above are turned back into minutes for the
                    // post-processor, so 5400 becomes 90.
                    String durStr = h.getString("Duration");
                    if (durStr != null) {
                        try {
                            int dur = Integer.parseInt(durStr);
                            dur /= 60; // change to minutes
                            h.put("Duration",""+dur);
                        } catch(Exception e) {}
                    }

                    // The nearest enclosing component that implements PostProcessListener receives
                    // the order; with none, post-processing is skipped without a message.
                    PostProcessListener listener = (PostProcessListener)SwingUtilities.getAncestorOfClass(
                            PostProcessListener.class,this);
                    if (listener != null) {
                        listener.postProcess(this, h);
                    }
                }
                return true;
            } catch(Exception e) {
                NCaseUI.trace("RisDiary", "diaryScheduleInsert - change order failed:"+e, 2);
                return false;
            }
        }
        // With no RIS connection nothing is sent, yet true is returned.
        return true;
    }

    /**
     * A newly placed order is saved as SCHEDULED&EDITABLE.
     */
    public boolean diaryScheduleInsert(final DiaryEvent evt) {
        return changeOrderDetails(evt, "SCHEDULED&EDITABLE");
    }

    /**
     * Keeps the status carried in the event when its field maps to the status tag, with the last
     * matching field winning; otherwise the status is SCHEDULED.
     */
    public boolean diaryScheduleUpdate(final DiaryEvent evt) {
        String[] fnames = evt.getValueTitles();
        String[] values = evt.getValues();
        String st = "SCHEDULED";
        for (int i=0; i<fnames.length; i++) {
            if ((fnames[i] == null) || (values[i] == null)) continue;
            String dcs = DicomDict.getDicomName(fnames[i]);
            if ("[0x0032][0x000a]".equals(dcs))
                st = values[i];
        }
        return changeOrderDetails(evt, st);
    }

    /**
     * Taking an order off the diary sends it back to PENDING, which also zeroes its date and time
     * in changeOrderDetails.
     */
    public boolean diaryScheduleRemove(final DiaryEvent evt) {
        return changeOrderDetails(evt, "PENDING");
    }

    public boolean diaryScheduleCancel(final DiaryEvent evt) {
        return changeOrderDetails(evt, "CANCELLED");
    }

    /**
     * Opens the modal change-procedure dialog; show() blocks until actionPerformed hides it. The
     * merged query is then rerun whether or not the user cancelled, and true means Select was
     * pressed.
     */
    public boolean diaryEditEvent(final DiaryEvent evt) {
        epd = new EditProcedureDialog(NCaseUI.getParentFrame(this), NCaseUI.getTranslation("Change Procedure"), evt.getValueTitles(), evt.getValues(), false, this);
        epd.show();
        // The result is read before dispose and before epd is cleared; later events then reach
        // actionPerformed with a null epd and are ignored.
        boolean b = !epd.getCancelled();
        epd.dispose();
        epd = null;
        try {
            mql.scheduleQuery();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Same flow as diaryEditEvent, but in add mode, where the dialog starts with no procedure
     * chosen and Select sends "addexam".
     */
    public boolean diaryAddExamEvent(final DiaryEvent evt) {
        epd = new EditProcedureDialog(NCaseUI.getParentFrame(this), NCaseUI.getTranslation("Add Procedure"), evt.getValueTitles(), evt.getValues(), true, this);
        epd.show();
        boolean b = !epd.getCancelled();
        epd.dispose();
        epd = null;
        try {
            mql.scheduleQuery();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Reloads background events for the range in values[0], split at "-" the same way queryDone
     * does, with both filters set to "*".
     */
    public void diaryQueryBgEvent(final DiaryEvent evt) {
        RisListModel rl = QueryFactory.getRisConnection();
        if (rl != null) {
            String diaryRange = (evt.getValues())[0];
            int dex = diaryRange.indexOf("-");
            String lowDate = diaryRange;
            String hiDate = lowDate;
            if (dex >= 0) {
                hiDate = diaryRange.substring(dex+1);
                lowDate = diaryRange.substring(0,dex);
            }
            Vector bgit = rl.queryDiaryEvents(lowDate,hiDate,"*","*");
            diaryPane.loadDiaryBgItems(bgit);
        }
    }

    /**
     * Creates a background diary event from the event's named fields, using defaults for missing
     * ones: a UID from DicomDict.uniqueInstanceID, the current user as author, "0" for dates and
     * times and "*" for the AET. The local host's InetAddress text is passed, or "Unavailable"
     * when the lookup throws. Failures are only traced.
     */
    public void diaryInsertEvent(final DiaryEvent evt) {
        RisListModel rl = QueryFactory.getRisConnection();
        if (rl != null) {
            Hdr h = makeDiaryEventOrder(evt.getValueTitles(), evt.getValues());
            String dn = "";
            try {
                dn = InetAddress.getLocalHost().toString();
            } catch(Exception e) {
                dn = "Unavailable";
            }
            try {
                rl.addDiaryEvent(
                        h.getString("Event UID",DicomDict.uniqueInstanceID(h)),
                        h.getString("Event Order ID", ""),
                        "DIARYGROUP", h.getString("Event AET", "*"),
                        h.getString("Event Start Date", "0"),
                        h.getString("Event Start Time", "0"),
                        h.getString("Event End Date", "0"),
                        h.getString("Event Type", ""),
                        h.getString("Event Style", ""),
                        dn,
                        h.getString("Event Author", NCaseUI.getUser()),
                        h.getString("Event Repeat Rules", ""),
                        "ACTIVE", h.getString("Event Comments", ""),
                        h.getInteger("Event Duration"));
            } catch(Exception e) {
                NCaseUI.trace("RisDiary", "diaryInsertEvent - failed:"+e, 2);
            }
        }
    }

    /**
     * Pairs each title with the value at the same index, so values must have at least as many
     * entries as fields.
     */
    private Hdr makeDiaryEventOrder(final String[] fields,final String[] values) {
        Hdr h = new Hdr();
        for (int i=0; i<fields.length; i++)
            h.put(fields[i], values[i]);
        return h;
    }

    /**
     * Updates an existing background event; an event without an "Event UID" field is ignored.
     */
    public void diaryUpdateEvent(final DiaryEvent evt) {
        Hdr h = makeDiaryEventOrder(evt.getValueTitles(), evt.getValues());
        String uid = h.getString("Event UID");
        if (uid == null) return;
        RisListModel rl = QueryFactory.getRisConnection();
        if (rl != null) {
            String dn = "";
            try {
                dn = InetAddress.getLocalHost().toString();
            } catch(Exception e) {
                dn = "Unavailable";
            }
            try {
                rl.updateDiaryEvent(
                        uid,
                        h.getString("Event Order ID", ""),
                        h.getString("Event Start Date", "0"),
                        h.getString("Event Start Time", "0"),
                        h.getString("Event End Date", "0"),
                        h.getString("Event Type", ""),
                        h.getString("Event Style", ""),
                        h.getString("Event Author", NCaseUI.getUser()),
                        h.getString("Event Repeat Rules", ""),
                        "ACTIVE", h.getString("Event Comments", ""),
                        h.getInteger("Event Duration"));

            } catch(Exception e) {
                NCaseUI.trace("RisDiary", "diaryUpdateEvent - failed:"+e, 2);
            }
        }
    }

    /**
     * Deletes the background event named by "Event UID"; a refused delete is only traced.
     */
    public void diaryDeleteEvent(final DiaryEvent evt) {
        Hdr h = makeDiaryEventOrder(evt.getValueTitles(), evt.getValues());
        String uid = h.getString("Event UID");
        if (uid == null) return;
        RisListModel rl = QueryFactory.getRisConnection();
        if (rl != null) {
            if (!rl.deleteDiaryEvent(uid))
                NCaseUI.trace("RisDiary", "diaryDeleteEvent failed to delete "+uid, 3);
        }
    }

    /**
     * Drops the merged query and forgets all sources without disposing them; the try lets this run
     * when mql is null.
     */
    private void clearMergedQueries() {
        try {
            mql.dispose(true);
        } catch(Exception e) {
        }
        mql = null;
        if (queryResults != null)
            queryResults.clear();
    }

    /**
     * Releases every source query, the merged and pending queries and the pane, each inside its
     * own try so that one failure does not stop the rest. Every field is left null afterwards.
     */
    public void dispose() {
        if (queryResults != null) {
            for (int i=0; i<queryResults.size(); i++) {
                QueryListModel qlm = (QueryListModel)queryResults.elementAt(i);
                qlm.dispose();
            }
        }
        queryResults = null;
        try {
            mql.dispose(true);
        } catch(Exception e) {
        }
        mql = null;
        try {
            thingsToDo.dispose();
        } catch(Exception e) {
        }
        thingsToDo = null;
        lmr = null;
        try {
            diaryPane.dispose();
        } catch(Exception e) {
        }
        diaryPane = null;
    }

    /**
     * Sets the pending query and hands it to the pane as its request list.
     */
    public void setRequestList(final QueryListModel rq) {
        thingsToDo = rq;
        diaryPane.setRequest(thingsToDo);
    }

    /**
     * Applies a parameter table to mql, working on a copy so the caller's table is left unchanged.
     * The date parameter is read as "A-B", "A-" (both A), "-A" (both A) or a single date; a
     * missing value or one shorter than two characters uses today. With a date given, the pane's
     * view, date and background events change but the query is not rescheduled here; without one,
     * the query is rerun.
     */
    public void setQueryParams(Hashtable params) {
        if (mql == null) {
            NCaseUI.trace("RisDiary", "setQueryParams - null query", 3);
            return;
        }
        if (params == null)
            params = new Hashtable();
        else
            params = (Hashtable)params.clone();

        String fdate, ldate;
        String dateRange = (String)params.get("[0x0008][0x0020]");
        String val = dateRange;
        if ((dateRange != null) && (dateRange.trim().length() >= 2)) {
            int dex = -1;
            if ((dex = dateRange.indexOf("-")) > 0) {
                fdate = dateRange.substring(0,dex);
                ldate = dateRange.substring(dex+1);
                if (ldate.length() < 1) ldate = fdate;
            } else if (dex == 0) {
                fdate = dateRange.substring(1);
                ldate = fdate;
            } else {
                fdate = dateRange;
                ldate = fdate;
            }
        } else {
            ldate= NCaseUI.getNormalizedDate(new Date(System.currentTimeMillis()));
            dateRange = ldate;
            fdate = dateRange;
            ldate = fdate;
        }

        // Only a given range longer than two characters is kept; otherwise an empty string clears
        // the date parameter in mql.
        if ((val != null) && (val.trim().length() > 2)) {
            params.put("[0x0008][0x0020]", dateRange);
        } else
            params.put("[0x0008][0x0020]", "");

        // The multi-modality parameter falls back to the single-modality one, and the result goes
        // under the multi-modality key, or an empty string when neither is set.
        String modality = (String)params.get("[0x0008][0x0061]");
        if ((modality == null) ||(modality.trim().length() < 1))
            modality = (String)params.get("[0x0008][0x0060]");
        if ((modality != null) && (modality.trim().length() > 0))
            params.put("[0x0008][0x0061]", modality);
        else
            params.put("[0x0008][0x0061]","");
        mql.setParameters(params);
        if (val != null) {
            // The number from DateUtil.getDateRange picks the view: below 2 gives DAY, below 7
            // gives TWO, anything else gives WEEK.
            int dd = ncase.util.DateUtil.getDateRange(val);
            if (dd < 2)
                diaryPane.setDiaryType("DAY", false);
            else if (dd < 7)
                diaryPane.setDiaryType("TWO", false);
            else
                diaryPane.setDiaryType("WEEK", false);
            diaryPane.setPanelDate(fdate, false);
            // load up the background data
            RisListModel rl = QueryFactory.getRisConnection();
            if (rl != null) {
                Vector bgit = rl.queryDiaryEvents(fdate,ldate,"*","*");
                diaryPane.loadDiaryBgItems(bgit);
            }
        } else {
            // The rerun is skipped while mql is still updating; otherwise busy is set and later
            // cleared by queryDone or by the catch below.
            if (mql.getUpdating()) {
                System.out.println("RisDiary setSearch mql is busy...");
                return;
            }
            setBusy(true);
            try {
                mql.scheduleQuery();
            } catch(Exception e) {
                setBusy(false);
                System.out.println("Ris Diary requery Failed="+e);
            }
        }
    }

    /**
     * Returns an empty table rather than null when no merged query exists.
     */
    public Hashtable getQueryParams() {
        if (mql != null)
            return mql.getParameters();
        else
            return new Hashtable();
    }

    public void clearDiary() {
        diaryPane.reset();
    }

    public Dimension getPreferredSize() {
        return diaryPane.getPreferredSize();
    }

    /**
     * Maps 7, 31 and 2 days to their views and every other value to DAY, then resizes the pane
     * because each view has its own preferred size.
     */
    public void setDisplayDays(int val) {
        if (val == 7)
            diaryPane.setDiaryType("WEEK");
        else if (val == 31)
            diaryPane.setDiaryType("MONTH");
        else if (val == 2)
            diaryPane.setDiaryType("TWO");
        else
            // 0 and 1 and any other value
            diaryPane.setDiaryType("DAY");
        diaryPane.setSize(diaryPane.getPreferredSize());
    }

    public int getDisplayDays() {
        return diaryPane.getDisplayDays();
    }

    /**
     * Type 0 hides the request list and calendar; any other value shows both.
     */
    public void setRendererType(final int type) {
        if (type == 0) {
            diaryPane.showRequestList(false);
            diaryPane.setCalendarVisible(false);
        } else {
            diaryPane.showRequestList(true);
            diaryPane.setCalendarVisible(true);
        }
        diaryPane.doLayout();
    }
    
    /**
     * Needed because the layout is null: the pane always fills the whole panel.
     */
    public void doLayout() {
        Dimension sz = getSize();
        diaryPane.setBounds(0, 0, sz.width, sz.height);
    }

    private Insets getControlInsets() {
        return new Insets(4, 8, 0, 8);
    }

    public QueryListModel getDiaryQuery() {
        return mql;
    }

    /**
     * Reruns the merged query unless it is already updating; queryDone clears the busy flag set
     * here.
     */
    public void doQuery() {
        try {
            if (mql.getUpdating()) {
                System.out.println("RisDiary doQuery mql is busy...");
                return;
            }
            setBusy(true);
            mql.scheduleQuery();
        } catch(Exception e) {
            NCaseUI.trace("RisDiary", "doQuery:"+e, 2);
        }
    }

    public void addDiaryChangeListener(final DiaryChangeListener dcl) {
        diaryPane.addDiaryChangeListener(dcl);
    }

    public boolean getPendingVisible() {
        return diaryPane.getRequestsVisible();
    }

    public boolean getCalendarVisible() {
        return diaryPane.getCalendarVisible();
    }

    public boolean getModFilterVisible() {
        return diaryPane.getModFilterVisible();
    }

    public boolean getSidebarVisible() {
        return diaryPane.getSidebarVisible();
    }

    public boolean getSiteSelectorVisible() {
        return diaryPane.getSiteSelectorVisible();
    }

    public void setCalendarVisible(final boolean b) {
        diaryPane.setCalendarVisible(b);
    }

    public void setModFilterVisible(final boolean b) {
        diaryPane.setModFilterVisible(b);
    }

    public void setPendingVisible(final boolean b) {
        diaryPane.showRequestList(b);
    }

    public void setSidebarVisible(final boolean b) {
        diaryPane.setSidebarVisible(b);
    }

    public void setSiteSelectorVisible(final boolean b) {
        diaryPane.setSiteSelectorVisible(b);
    }

    public boolean getProcedureVisible() {
        return diaryPane.getProcedureVisible();
    }

    public void setProcedureVisible(final boolean b) {
        diaryPane.setProcedureVisible(b);
    }

    /**
     * Drops the merged query with dispose(false), unlike clearMergedQueries, and empties the
     * sources and the pane, but keeps the pending list.
     */
    public void reset() {
        if (mql != null) {
            mql.dispose(false);
            mql = null;
        }
        if (queryResults != null)
            queryResults.clear();
        diaryPane.reset();
    }

    /**
     * Either rebuilds mql from every source query and sets up the pane's columns, view and date
     * range, or, when newFields is false and mql exists, just redraws the schedule. The date span
     * starts with firstDate at today and lastDate at 0, is widened by each source's date
     * parameter, and falls back to scanning the rows.
     */
    private void showDiaryData(final String dateTag, final String timeTag, final String lengthTag, final String[] tags,final boolean newFields) {
        if ((newFields) || (mql == null)) {
            int firstDate = -1;
            int lastDate = -1;
            if (mql != null) {
                mql.dispose(false);
                mql = null;
            }
            // get first and last dates from the query results
            firstDate = Integer.parseInt(DateUtil.today());
            lastDate = 0;
            QueryListModel qlms[] = null;
            if (queryResults != null)
                qlms = new QueryListModel[queryResults.size()];
            else {
                qlms = new QueryListModel[0];
                NCaseUI.trace("RisDiary", "No Queries!", 3);
            }
            String qstatus = null;
            // The status parameter of the last source that has one becomes qstatus, which is
            // copied to the merged query at the end.
            for (int i=0; i<qlms.length; i++) {
                qlms[i] = (QueryListModel)queryResults.elementAt(i);
                Hashtable queryFields = qlms[i].getParameters();
                if (queryFields != null) {
                    String temp = (String)queryFields.get("[0x0040][0x0020]");
                    if (temp != null)
                        qstatus = temp;
                    boolean knownRange = false;
                    temp = (String)queryFields.get("[0x0008][0x0020]");
                    if ((temp != null) && (temp.length() > 1)) {
                        knownRange = true;
                        try {
                            int index = temp.indexOf("-");
                            // In a range, the start lowers firstDate and the end raises lastDate.
                            // With today T and a range from T+3 to T+5, firstDate stays T and
                            // lastDate becomes T+5. initrd's open range "today-" leaves lastDate
                            // at 0.
                            if (index >= 0) {  // yup, range
                                String tztz = temp.substring(0,index);
                                if (tztz.length() > 0) {
                                    tztz = NCaseUI.getNormalizedDate(tztz, null);
                                    int val = Integer.parseInt(tztz);
                                    if (val < firstDate) firstDate = val;
                                }
                                temp = temp.substring(index+1);
                                if (temp.length() > 0) {
                                    temp = NCaseUI.getNormalizedDate(temp, null);
                                    int val = Integer.parseInt(temp);
                                    if (val > lastDate) {
                                        lastDate = val;
                                        // A new lastDate earlier than firstDate also pulls
                                        // firstDate back so that first never comes after last.
                                        if (lastDate < firstDate) firstDate = lastDate;
                                    }
                                }
                            } else {
                                temp = NCaseUI.getNormalizedDate(temp, null);
                                // A single date replaces both values outright instead of widening
                                // the span.
                                firstDate = Integer.parseInt(temp); // no range, use it for both
                                lastDate = firstDate;
                            }
                        } catch(Exception e) {
                        }
                    }
                    // Rows are scanned only when a source has no date parameter and more than one
                    // row; dates that fail to parse are skipped.
                    if ((qlms[i].size() > 1) && (!knownRange)) {
                        // no range in the parameters, scan the results
                        ListFields lf = qlms[i].getFields();
                        for (int j=0; j<qlms[i].size(); j++) {
                            String uid  = (String)qlms[i].elementAt(j);
                            String date = lf.getFieldValue(uid, dateTag);
                            int val;
                            try {
                                date = NCaseUI.getNormalizedDate(date, null);
                                val = Integer.parseInt(date);
                                if (val < firstDate) firstDate = val;
                                if (val > lastDate) lastDate = val;
                            } catch(Exception e) {
                            }
                        }
                    }
                }
            }
            // An open or missing end date makes a one-day span, so initrd's "today-" range ends up
            // in the DAY view.
            if (lastDate == 0) lastDate = firstDate;
            Hashtable fields = new Hashtable();
            // A new empty field table is passed, and this panel listens to the merged query so
            // that its results reach queryDone.
            mql = new MergedQueryList(qlms, fields);
            mql.addQueryResultListener(this);
            String[] extras1 = {"Patient Name", "Patient ID", "Modalities", "Sex", "DOB", "Accession Number", "Procedure Code", "Procedure", "Status", "Station", "Duration"};
            String[] modalities1 = { "CR", "MR", "CT", "US", "NM", "XA", "OT", "PT", "PT,CT", "*" };
            ListFields lf = mql.getFields();
            diaryPane.setScheduledQueryFields(lf.getAllFieldNames());
            diaryPane.setupPanel(extras1, modalities1, dateTag, timeTag, lengthTag);

            // indexes into extras1 of the values shown in the day view
            int[] gotaDayParams = {0, 7, 2, 5, 8};
            diaryPane.setDayDisplayValueIndex(gotaDayParams);
            
            diaryPane.setPanelDate(""+firstDate,false);
            // week view for a date range, day view otherwise
            if (firstDate != lastDate)
                diaryPane.setDiaryType("WEEK");
            else
                diaryPane.setDiaryType("DAY");
            // The pane's visible range becomes the merged query's date parameter, so the query
            // covers what the view shows and not the span derived above.
            String dateRange = diaryPane.getDateRange();
            mql.setParameter("[0x0008][0x0020]", dateRange);
            if (qstatus != null) mql.setParameter("[0x0040][0x0020]", qstatus);
        } else {
            // Without a rebuild, a non-empty merged query is redrawn and an empty one clears the
            // diary.
            if (mql.size() > 0) {
                diaryPane.setSchedule(mql);
                diaryPane.repaint();
            } else
                diaryPane.clearDiary();
        }
    }

    public void setPixelsPerMinute(final double ppm) {
        diaryPane.setPixelsPerMinute(ppm);
    }

    public void setBusy(final boolean b) {
        diaryPane.setBusy(b);
    }

    public void updateWorkingDay() {
        diaryPane.updateWorkingDay();
    }

    public void updateDayFont() {
        diaryPane.updateDayFont();
    }

    public void updateSymbols() {
        diaryPane.updateSymbols();
    }

    public void updateTooltip() {
        diaryPane.updateTooltip();
    }

    /**
     * Changes the status filter of the merged query and reruns it at once; no busy flag is set
     * here, and a missing query is ignored.
     */
    public void setDiaryFilter(final String status) {
        QueryListModel qlm = getDiaryQuery();
        if (qlm == null) return;
        qlm.setParameter("[0x0040][0x0020]",status);
        try {
            qlm.scheduleQuery();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the dialog's button commands forwarded by EditProcedurePanel. "changeexam" sends
     * the edited order. "addexam" creates a new order and then updates it. Any other command, such
     * as cancel, only hides the dialog.
     */
    public void actionPerformed(final ActionEvent evt) {
        if (epd == null) return;
        String acmd = evt.getActionCommand();
        if ("changeexam".equals(acmd)) {
            Hdr h = epd.getOrder(0);
            if (h != null) {
                RisListModel rl = QueryFactory.getRisConnection();
                try {
                    rl.updateOrder(h);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ("addexam".equals(acmd)) {
            Hdr h = epd.getOrder(0);
            if (h != null) {
                // The accession number and study UID copied from the old order are removed so
                // processOrder treats this as a new order, and the accession number it returns is
                // stored back before the update.
                h.remove("[0x0008][0x0050]");
                h.remove("[0x0020][0x000d]"); // order may or may not have a study uid
                try {
                    RisListModel rl = QueryFactory.getRisConnection();
                    h.put("[0x0008][0x0050]", rl.processOrder(h));
                    // An ATTENDED status from the source order is kept; every other added exam is
                    // marked SCHEDULED&STARTED.
                    if ("SCHEDULED&ATTENDED".equals(h.getString("Status"))) {
                        h.put("[0x0032][0x000a]", "SCHEDULED&ATTENDED");
                        h.put("Status", "SCHEDULED&ATTENDED");
                    } else
                        h.put("[0x0032][0x000a]", "SCHEDULED&STARTED");
                    rl.updateOrder(h);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Hiding the modal dialog ends its show() call, so control goes back to diaryEditEvent or
        // diaryAddExamEvent.
        epd.setVisible(false);
    }

public void updateUILocale(){diaryPane.updateUILocale();}

    /**
     * Procedure picker built on StudyPanel that allows one exam per group and always filters its
     * tree to the modalities fixed by setModalityFilter.
     */
    static private class ProcedureChanger extends StudyPanel {
        private String fixedModalities = null;

        public ProcedureChanger(final String title,final Color bg) {
            super(title, bg);
            fixedModalities = "";
            setMaxExamsInGroup(1);
        }

        /**
         * Stores the modality filter and rebuilds the tree through the overriding
         * makeFilteredTree, which adds the filter.
         */
        public void setModalityFilter(final String modalities) {
            fixedModalities = modalities;
            Hdr h = new Hdr();
            makeFilteredTree(h);
            esbar.setRestrictedModalityMode();
        }

        /**
         * Selects the tree entry for procCode by adding a one-exam group whose Hdr holds only the
         * procedure code; an unknown code is traced and nothing is selected.
         */
        public void selectExam(final String procCode) {
            Object pt = searchTree(procCode);
            if (pt == null) {
                NCaseUI.trace("RisDiary", "ProcedureChanger: Current Procedure Code="+procCode+" not found", 3);
                return;
            }
            Vector xex = new Vector();
            Hdr h = new Hdr();
            h.put("[0x0040][0x1001]", procCode);
            xex.addElement(h);
            addProcedureGroup(xex, true);
        }

        /**
         * Every rebuild, whatever its caller, gets the fixed modality filter written into its
         * parameters.
         */
        protected void makeFilteredTree(final Hdr filterParams) {
            filterParams.put("[0x0008][0x0060]", fixedModalities);
            super.makeFilteredTree(filterParams);
        }
        
        /**
         * The given initial query is replaced by "bodypart=!generic" on every load.
         */
        protected void loadTree(final boolean clearExistingTree,final String initialQuery) {
            super.loadTree(clearExistingTree,"bodypart=!generic");
        }

        /**
         * True only when exactly one exam is listed, it is a ProcedureCode, and its code equals
         * procCode; a null procCode gives false.
         */
        public boolean isOriginalExam(final String procCode) {
            DefaultListModel lm = getExamListModel();
            if ((lm != null) && (lm.size() == 1)) {
                Object obj = lm.elementAt(0);
                if (obj instanceof ProcedureCode) {
                    String code = ((ProcedureCode)obj).code;
                    return code.equals(procCode);
                }
            }
            return false;
        }
    }

    /**
     * Content of the procedure dialog: the picker fills everything but a 64-pixel strip at the
     * bottom, which holds the description field and the Cancel and Select buttons. It keeps the
     * edited order and a cancelled flag, and forwards button events to ears.
     */
    static private class EditProcedurePanel extends JPanel implements DocumentListener,ExamSelectionListener,ActionListener {
        private ProcedureChanger pc;
        private LabelledComponent ld;
        private JTextField studyDescription;
        private JButton go;
        private JButton cancel;
        private String currentExam;
        private String currentDescription;
        private String currentModalities;
        private Hdr currentOrder;
        private boolean addMode;
        /**
         * Starts true; only the Select button clears it, so closing the dialog any other way
         * counts as cancelled.
         */
        private boolean cancelled;
        private ActionListener ears;

        public EditProcedurePanel(final ActionListener otn,final boolean addMode) {
            super();
            cancelled = true;
            ears = otn;
            this.addMode = addMode;
            setLayout(null);
            setBackground(new Color(188, 220, 255));

            pc = new ProcedureChanger(NCaseUI.getTranslation("Study Selector"), new Color(128, 200, 255));
            pc.addExamSelectionListener(this);
            add(pc);
            studyDescription = new JTextField();

            // The description can be typed into only when the
            // "explorertool.canaddnewproceduredescriptions" setting allows it.
            studyDescription.setEditable(NCaseUI.getBoolean("explorertool.canaddnewproceduredescriptions"));
            studyDescription.getDocument().addDocumentListener(this);
            ld = new LabelledComponent("Add New Procedure Description", studyDescription);
            ld.setFont(NCaseUI.getFont("AddRequestTitle.Font", new Font("Arial", Font.BOLD, 14)));
            add(ld);
            go = new JButton("Select");
            if (addMode)
                go.setActionCommand("addexam");
            else
                go.setActionCommand("changeexam");
            // Select starts disabled; checkExamChanged enables it once a usable change exists.
            go.setEnabled(false);
            go.addActionListener(this);
            add(go);
            cancel = new JButton("Cancel");
            cancel.setActionCommand("cancelchangeexam");
            cancel.addActionListener(this);
            add(cancel);
        }

        /**
         * Both buttons are forwarded to ears; Select also marks the dialog as not cancelled before
         * the forward.
         */
        public void actionPerformed(final ActionEvent evt) {
            if (go == evt.getSource())
                cancelled = false;
            if (ears != null)
                ears.actionPerformed(evt);
        }

        public boolean isAddMode() {
            return addMode;
        }

        /**
         * Adds the 64-pixel button strip to the picker's preferred size.
         */
        public Dimension getPreferredSize() {
            Dimension d = pc.getPreferredSize();
            d.height += 64;
            return d;
        }

        public boolean getCancelled() {
            return cancelled;
        }

        /**
         * For a 600 x 400 panel the picker gets 600 x 336. Select sits 4 pixels from the right
         * edge, centred in the 64-pixel strip, with Cancel 4 pixels to its left, and the labelled
         * field takes the width that is left. Sizes under 64 pixels high are not laid out.
         */
        public void doLayout() {
            Dimension d = getSize();
            if ((d.height < 64) || (d.width < 1)) return;
            int h = d.height - 64;
            pc.setBounds(0, 0, d.width, h);
            Dimension xd = go.getPreferredSize();
            int x = d.width - (4 + xd.width);
            go.setBounds(x, h + ((64 - xd.height) / 2), xd.width, xd.height);
            xd = cancel.getPreferredSize();
            x = x - (4 + xd.width);
            cancel.setBounds(x, h + ((64 - xd.height) / 2), xd.width, xd.height);
            x = x - 4;
            ld.setBounds(0, h + 4, x, 56);
        }

        public void initExamTree() {
            pc.initExamTree();
        }

        /**
         * Copies every event field into currentOrder under both its title and its DICOM name, so
         * getOrder returns the old order with the changes added. Modalities set the picker's
         * filter. In change mode, the procedure and code preload the description and the selected
         * exam; add mode starts with neither.
         */
        public void setCurrentExam(final String fnames[], final String values[]) {
            currentOrder = new Hdr();
            for (int i=0; i<fnames.length; i++) {
                if ("Modalities".equalsIgnoreCase(fnames[i])) {
                    currentModalities = values[i];
                    pc.setModalityFilter(values[i]);
                } else if ("Procedure".equalsIgnoreCase(fnames[i])) {
                    if (!addMode) {
                        currentDescription = values[i];
                        studyDescription.setText(currentDescription);
                    }
                } else if ("Procedure Code".equalsIgnoreCase(fnames[i])) {
                    if (!addMode) {
                        currentExam = values[i];
                        pc.selectExam(currentExam);
                    }
                }
                currentOrder.put(fnames[i], values[i]);
                String dicomName = DicomDict.getDicomName(fnames[i]);
                currentOrder.put(dicomName, values[i]);
            }
        }

        /**
         * Select needs a non-empty description and a picker that allows scheduling. When the text
         * still equals the original description, the selected exam must also differ from the
         * original one.
         */
        private void checkExamChanged() {
            String txt = studyDescription.getText().trim();
            if (txt.length() < 1) {
                go.setEnabled(false);
                return;
            }
            if (!txt.equals(currentDescription))
                go.setEnabled(pc.isSchedulingAllowed());
            else
                go.setEnabled(!pc.isOriginalExam(currentExam) && pc.isSchedulingAllowed());
        }

        public void removeUpdate(final DocumentEvent evt) {
            checkExamChanged();
        }

        public void insertUpdate(DocumentEvent evt) {
            checkExamChanged();
        }

        public void changedUpdate(DocumentEvent evt) {
            checkExamChanged();
        }

        public void examSelectionChanged(final Object listOfExamsSelected) {
            // called when the selected exam is changed .... only one exam may be selected.
            if (pc.getExamCount() == 1)
                studyDescription.setText(pc.getProcDescription(0));
            else
                studyDescription.setText(currentDescription);
            // The description field is shown only while exactly one exam is selected.
            ld.setVisible(pc.getExamCount() == 1);
            checkExamChanged();
        }

        /**
         * Returns currentOrder updated with the chosen procedure, code, modality and duration
         * under both title and tag keys; exam numbers other than 0 give null. The duration is
         * turned from seconds to minutes, so 1800 becomes "30 Minutes". An ATTENDED status becomes
         * EDITABLE.
         */
        public Hdr getOrder(final int examNumber) {
            if (examNumber != 0) {
                System.out.println("RisDiary does not support one to many exam edits");
                return null;
            }
            currentOrder.put("Procedure", pc.getProcDescription(examNumber));
            currentOrder.put("[0x0032][0x1060]", pc.getProcDescription(examNumber));
            currentOrder.put("Procedure Code", pc.getProcCode(examNumber));
            currentOrder.put("[0x0040][0x1001]", pc.getProcCode(examNumber));
            String dur = ""+(pc.getProcDuration(examNumber)/60)+" Minutes";
            currentOrder.put("Duration", dur);
            if ("SCHEDULED&ATTENDED".equals(currentOrder.getString("[0x0032][0x000a]")))
                currentOrder.put("[0x0032][0x000a]", "SCHEDULED&EDITABLE");
            // must update the mods while I am at it !
            currentOrder.put("[0x0008][0x0060]", pc.getModality(examNumber));
            currentOrder.put("[0x0008][0x0061]", pc.getModality(examNumber));
            // modified exam ID
            String miexam = "Change Order[CODE="+currentExam+"=>"+pc.getProcCode(examNumber)+"]";
            currentOrder.put("[0x0038][0x0008]", miexam);
            return currentOrder;
        }
    }

    /**
     * Modal dialog around EditProcedurePanel, centred on the screen and titled after the event's
     * procedure.
     */
    static private class EditProcedureDialog extends JDialog {
        private EditProcedurePanel epp;
        private boolean addMode;

        public EditProcedureDialog(Frame owner,final String title,final String[] fnames,final String[] values,final boolean addMode,final ActionListener ears) {
            super(owner, title, true);
            this.addMode = addMode;
            epp = new EditProcedurePanel(ears, addMode);
            setContentPane(epp);
            // pack gives the size used for centring: a 1920 x 1080 screen and an 800 x 600 dialog
            // place it at 560, 240.
            pack();
            setResizable(true);
            Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension sz = getSize();
            String astr = getProcDescription(fnames, values);
            // Without a "Procedure" field the title passed to the constructor is kept.
            if (astr != null) {
                String title1;
                if (addMode)
                    title1 = NCaseUI.getTranslation("Add Procedure to") + " " + astr;
                else
                    title1 = NCaseUI.getTranslation("Change Procedure From") + " " + astr;
                setTitle(title1);
            }
            setBounds((ss.width - sz.width) / 2, (ss.height - sz.height) / 2, sz.width, sz.height);
            // The exam tree is loaded before setCurrentExam, whose modality filter and exam
            // selection act on that tree.
            epp.initExamTree();
            epp.setCurrentExam(fnames, values);
        }

        public Hdr getOrder(final int examNumber) {
            return epp.getOrder(examNumber);
        }

        /**
         * Returns the value of the first field titled "Procedure" (case ignored), or null.
         */
        private String getProcDescription(final String[] fnames, final String[] values) {
            for (int i=0; i<fnames.length; i++) {
                if ("Procedure".equalsIgnoreCase(fnames[i]))
                    return values[i];
            }
            return null;
        }

        public boolean getCancelled() {
            return epp.getCancelled();
        }
    }
}
