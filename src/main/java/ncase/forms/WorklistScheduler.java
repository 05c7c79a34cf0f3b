/*
 * Builds the worklist diary window. A central Scheduler shows booked orders, and sidebar tools
 * show rooms, a calendar, a modality filter, pending orders and the selected order's details. The
 * window is the Scheduler's data source, so diary reads, status changes, group moves, drops and
 * diary events all come back here and become RIS calls made through QueryFactory. Selections pass
 * between the pending list and the diary and on into the details panel, while sidebar and menu
 * actions arrive as command strings in actionPerformed. Which tools are shown is restored from,
 * and saved to, the "diary.sidebar.tools" property. Order edits run through a modal dialog whose
 * buttons call back into this window, and asynchronous group moves run on a worker thread that
 * reads the sync fields.
 */
package ncase.forms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ncase.forms.calendar.CalendarEvent;
import ncase.forms.calendar.CalendarListener;
import ncase.forms.calendar.CalendarPanel;
import ncase.forms.order.ExamSelectionListener;
import ncase.forms.order.StudyPanel;
import ncase.forms.penders.PendersTool;
import ncase.query.HL7WorklistedStudyQuery;
import ncase.query.PJWorklistedStudyQuery;
import ncase.query.QueryFactory;
import ncase.query.Secretary;
import ncase.swing.DiaryChangeListener;
import ncase.swing.DiaryTool;
import ncase.swing.LabelledComponent;
import ncase.swing.ModalitySelector;
import ncase.swing.PostProcessListener;
import ncase.swing.Scheduler;
import ncase.swing.SideBarWindow;
import ncase.swing.schedule.DateWindow;
import ncase.swing.schedule.ScheduleItem;
import ncase.swing.schedule.ScheduleSelectionListener;
import ncase.swing.schedule.ScheduledDataSource;
import ncase.swing.settings.DiaryImageKey;
import ncase.tree.QueryListModel;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.DicomName;
import ncase.util.Disposable;
import ncase.util.EntityInfo;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.ProcedureCode;

/**
 *   This is the main window for Worklist Scheduling
 *
 **/
public class WorklistScheduler extends SideBarWindow implements 
    LocaleListener, 
    ActionListener, 
    Disposable, 
    CalendarListener, 
    ScheduledDataSource, 
    ScheduleSelectionListener,
    DiaryTool,
    Runnable
{
    protected CalendarPanel calPanel;
    protected PendersTool penders;
    protected DiaryRoomSelector roomFilter;
    protected ModalitySelector modFilter;
    protected LabelledComponent labelledModFilter;
    protected CurrentOrder orderDetails;
    protected Scheduler scheduler;
    
    /**
     * Receives menu-state updates when a sidebar tool is shown, hidden or closed. It may be null,
     * and every use checks for that, so the window also works with no menu attached.
     */
    private DiaryChangeListener diaryChangeListener = null;
    /**
     * Holds the edit or add dialog from its creation until its disposal in diaryEditEvent or
     * diaryAddEvent. The dialog's button commands read it in actionPerformed, so it must be
     * assigned before show() is called.
     */
    private EditProcedureDialog epd = null;

    // db threaded mode
    private String syncOp = null;
    /**
     * Together with syncOp, these hand one pending operation from diaryGroupMove to run() on the
     * worker thread: the item to move and the offset in milliseconds. run() clears the operation
     * and the item when it finishes.
     */
    private ScheduleItem syncSit = null;
    private long syncMillis = 0;
    
    /**
     * Create the application
     */
    public WorklistScheduler() {
	// Reads the shared title font once here; updateDayFont re-reads the same property and applies
	// it again when the setting changes.
	Font font = NCaseUI.getFont("Diary.dateFont", new Font("Arial", Font.PLAIN, 12));

        // rooms
	roomFilter = new DiaryRoomSelector(this);
	// Each tool is registered under a fixed name: Rooms, Calendar, Modalities, Details or Penders.
	// The visibility getters and setters use these names as keys, and so does the "close="
	// command.
	addSideBarApplication("Rooms", roomFilter);
	roomFilter.loadEntities();
	roomFilter.setTitleFont(font);

        // calendar
	calPanel = new CalendarPanel("Calendar", new Color(200, 200, 255, 255));
	calPanel.setTitleFont(font);
	calPanel.addCalendarListener(this);
	addSideBarApplication("Calendar", calPanel);

	// modality filter for pending orders
	modFilter = new ModalitySelector();
	// This window is the filter's action listener, so the filter's commands are handled in
	// actionPerformed.
	modFilter.addActionListener(this);
	labelledModFilter = new LabelledComponent("Modality", modFilter);
        labelledModFilter.setTitleFont(font);
        labelledModFilter.setBgColor(new Color(200, 200, 255));

	addSideBarApplication("Modalities", labelledModFilter);

        // details
	orderDetails = new CurrentOrder(this);
        orderDetails.setTitleFont(font);
	addSideBarApplication("Details", orderDetails);

	// penders
	penders = new PendersTool();
	// Selections in the pending list reach scheduleSelected. With this window as drag manager,
	// acceptDrop decides where a dragged group lands.
	penders.setSelectionListener(this);
	penders.addActionListener(this);
        penders.setSymbolField(DiaryImageKey.getCurrentSymbolField());
	penders.setDragManager(this);
        penders.setTitleFont(font);

	addSideBarApplication("Penders", penders);

        // main diary
	scheduler = new Scheduler();
	// This window is the scheduler's data source, so the scheduler's reads and edits come back
	// through getSchedule and the diary methods below.
	scheduler.setScheduleSource(this);
	scheduler.setSelectionListener(this);
	scheduler.addActionListener(this);
	scheduler.setDragManager(this);
        scheduler.setSymbolField(DiaryImageKey.getCurrentSymbolField());

	// make everything visible
	setApplication(scheduler);
        // Must run after the scheduler and the pending list exist, because restoring the modality
        // filter's visibility pushes the filter into both of them.
        setLastToolSelection();
	sb.addActionListener(this);

	// start location and load data
	if(getModFilterVisible()) {
	    scheduler.setModalityFilter(modFilter.getSelection());
	    penders.setModalityFilter(modFilter.getSelection());
	}
        else {
	    scheduler.schedule();
        }
	// Pending orders are queried once at startup, whichever filter branch ran above.
	penders.doQuery();
    }

    /**
     * Turns the saved comma list into tool visibility by substring match; an empty or missing
     * property shows every tool. The string is read once at the start because each setter below
     * calls saveLastToolSelection, which overwrites the property with the state as it stands
     * partway through this method.
     */
    private void setLastToolSelection() {
       String tools = NCaseUI.getString("diary.sidebar.tools", "");
       if("".equals(tools) || tools.indexOf("calendar") > -1) setCalendarVisible(true);
       else setCalendarVisible(false);
       if("".equals(tools) || tools.indexOf("sitefilter") > -1) setSiteSelectorVisible(true);
       else setSiteSelectorVisible(false);
       if("".equals(tools) || tools.indexOf("details") > -1) setProcedureVisible(true);
       else setProcedureVisible(false);
       if("".equals(tools) || tools.indexOf("pending") > -1) setPendingVisible(true);
       else setPendingVisible(false);
       if("".equals(tools) || tools.indexOf("modfilter") > -1) setModFilterVisible(true);
       else setModFilterVisible(false);
    }

    /**
     * Writes the visible tools as a comma list in a fixed order; for example, with the calendar
     * and details shown it stores "calendar,details". With no tool shown it stores an empty
     * string, which setLastToolSelection reads back as all tools visible. Failures to save the
     * local properties are ignored.
     */
    public void saveLastToolSelection() {
       String tools = "";
       if(getCalendarVisible()) {
           if("".equals(tools)) tools += "calendar";
           else tools += ",calendar";
       }
       if(getSiteSelectorVisible()) {
           if("".equals(tools)) tools += "sitefilter";
           else tools += ",sitefilter";
       }
       if(getPendingVisible()) {
           if("".equals(tools)) tools += "pending";
           else tools += ",pending";
       }
       if(getModFilterVisible()) {
           if("".equals(tools)) tools += "modfilter";
           else tools += ",modfilter";
       }
       if(getProcedureVisible()) {
           if("".equals(tools)) tools += "details";
           else tools += ",details";
       }
       NCaseUI.addProperty("diary.sidebar.tools", tools);
       try { NCaseUI.saveLocalProps(); }
       catch(Exception ex) {}
    }
    
    /**
     * Set the listener to deal with diary "view" menu controls. 
     *
     * @param ear the {@link ncase.swing.DiaryChangeListener diary change ear}
     */
    public void setDiaryViewListener(DiaryChangeListener ear) {
	this.diaryChangeListener = ear;
    }
    
    /**
     * Implement the {@link ncase.forms.calendar.CalendarListener}
     * used in flipping through calendar.
     *
     */
    public void calendarOutput(CalendarEvent event) {
        // Keeps the current number of displayed days, moves the window start to the date picked in
        // the calendar, then reloads the diary.
        Calendar calendar = event.getCalendar();
	int days = scheduler.getDiaryDisplayDays();
        scheduler.setDateWindow(new DateWindow(calendar, days));
	scheduler.schedule();
    }
    
    /**
     * Implement the {@link java.awt.event.ActionListener} 
     * used in responding to events caused in sidebar filter menus.
     */
    public void actionPerformed(ActionEvent event) {
        // Dispatches string commands from the sidebar, the scheduler, the pending list, the
        // modality filter and the edit dialog's buttons. Unknown commands are only printed.
        String cmd = event.getActionCommand();
	if(cmd.equals("selectdiaries")) {
	    EntityInfo[] sel = roomFilter.getSelection();
            scheduler.setEntities(sel);
	}
	else if(cmd.equals("changeexam")) {
	    // changeexam comes from the dialog's Select button in change mode. getOrder(0) writes the
	    // chosen procedure into the item, which is then saved. A failed save marks the dialog
	    // cancelled, so diaryEditEvent reports no change. Hiding the dialog ends its blocking
	    // modal show() call.
	    Hdr newExam = epd.getOrder(0);
	    if(newExam != null) {
		RisListModel ris = QueryFactory.getRisConnection();
		try { ris.updateOrder(newExam); }
		catch(Exception ex) {
		    ex.printStackTrace();
		    epd.epp.cancelled = true;
		}
	    }
	    epd.setVisible(false);
	}
        else if("addexam".equals(cmd)) {
            Hdr newExam = epd.getOrder(0);
	    if(newExam != null) {
                // The accession number and study UID are cleared before processOrder is called.
                // processOrder's result is stored as the new accession number, and then the order
                // is saved.
                newExam.remove("[0x0008][0x0050]");
                newExam.remove("[0x0020][0x000d]");
		try {
                    RisListModel ris = QueryFactory.getRisConnection();
                    newExam.put("[0x0008][0x0050]",	ris.processOrder(newExam));
		    ris.updateOrder(newExam);
		}
		catch (Exception ex) {
		    ex.printStackTrace();
		    epd.epp.cancelled = true;
		}
	    }
	    epd.setVisible(false);
	}
	else if(cmd.equals("cancelchangeexam")) {
	    epd.setVisible(false);
	}
	else if(cmd.startsWith("group=")) {
	    // The grouping mode is the text after the six-character prefix; for example, "group=X"
	    // passes "X".
	    scheduler.setGroupMode(cmd.substring(6));
	}
	else if(cmd.startsWith("close=")) {
            // A close= command names the sidebar tool being closed, and the menu listener is told
            // about it. Closing Modalities also clears the filter on both views. Nothing happens
            // when no listener is set; otherwise the new tool set is saved afterwards.
            if(diaryChangeListener == null) return;
            String tool = cmd.substring(6);
	    if("Modalities".equals(tool)) {
		diaryChangeListener.diaryModFilterEnabled(false);
                scheduler.setModalityFilter("");
                penders.setModalityFilter("");
            }
	    else if("Rooms".equals(tool)) {
		diaryChangeListener.diarySiteSelectorEnabled(false);
            }
	    else if("Penders".equals(tool)) {
		diaryChangeListener.diaryAdditionsEnabled(false);
            }
	    else if("Calendar".equals(tool)) {
		diaryChangeListener.diaryCalendarEnabled(false);
            }
	    else if("Details".equals(tool)) {
		diaryChangeListener.diaryProcedureEnabled(false);
            }
            saveLastToolSelection();
        }
        else if(cmd.startsWith("days=") ) {
            if(diaryChangeListener == null) return;
            // For example, "days=5" passes 5 to the menu listener. A non-numeric value throws
            // NumberFormatException out of this method.
            int days = Integer.parseInt(cmd.substring(5));
            diaryChangeListener.diaryDisplayDays(days);
	}
	else if(cmd.startsWith("modalities=")) {
	    // The text after the eleven-character "modalities=" prefix filters both the diary and the
	    // pending list.
	    scheduler.setModalityFilter(cmd.substring(11));
	    penders.setModalityFilter(cmd.substring(11));
	}
        else {
            System.out.println("WorklistScheduler action event:"+event);
        }
    }
    
    /**
     * Implement the {@link ncase.swing.schedule.ScheduleSelectionListener}
     */
    public void scheduleSelected(Object source, ScheduleItem si) {
        // Mirrors a selection into the other view. A selection made inside the pending list goes
        // to the scheduler, and one from any other source goes to the pending list. The details
        // panel shows it in every case. The source must be a Component, because it is cast for the
        // descent check.
        if(SwingUtilities.isDescendingFrom((Component)source, penders))
            scheduler.scheduleSelected(source, si);
        else
            penders.scheduleSelected(source, si);
	
	orderDetails.orderSelected(si);
    }
    
    /**
     * Implement the {@link ncase.swing.schedule.ScheduledDataSource}
     */
    public ScheduleItem[] getSchedule(DateWindow start, String modality, String status) {
        // Builds one diary item per worklist entry inside the date window, optionally narrowed by
        // modality and status. If any step throws, the stack trace is printed and null is returned
        // instead of an array.
        try {
            RisListModel ris = QueryFactory.getRisConnection();
            QueryListModel qm = ris.getWorklistQuery();
            
            // set query parameters and submit
            qm.setParameter("[0x0008][0x0020]", start.getNormalizedStartDate() + "-" + start.getNormalizedEndDate());	
            if(modality != null && modality.length() > 0)
                qm.setParameter("[0x0008][0x0060]", modality);
            if(status != null && status.length() > 0)
                qm.setParameter("[0x0040][0x0020]", status);
            qm.doQuery();
            
            // While items are built, the distinct values of the current symbol field are collected
            // so that the image key can show examples of what is on screen.
            String symField = DiaryImageKey.getCurrentSymbolField();
            String symName = DicomDict.getDicomName(symField);
            
            // extract symbol values
            Vector symbols = new Vector();
            ScheduleItem[] si = new ScheduleItem[qm.size()];
            ListFields flds = qm.getFields();
            for(int i = 0; i < si.length; i++) {
                // Each row is keyed by its UID string, and its field values arrive as one
                // Hashtable looked up by tag strings and by "duration".
                String uid = (String)qm.elementAt(i);
                Hashtable hsh = flds.getAllFieldValues(uid, true);
                String symVal = (String)hsh.get(symName);
                if(symVal != null && ! symbols.contains(symVal)) {
                    symbols.addElement(symVal);
                }
                
                // The start time combines the date and time fields. The duration in minutes is
                // multiplied by 60, so 30 becomes 1800.
                long time = DateUtil.convertDicomDateToSystemTime((String)(hsh.get("[0x0008][0x0020]")),
                                                                  (String)(hsh.get("[0x0008][0x0030]")));
                String workStep = (String)(hsh.get("[0x0032][0x000a]"));
                // An item is editable only when its status starts with "SCHEDULED&EDIT"; any other
                // or missing status gives a read-only item.
                boolean canEdit = (workStep != null && workStep.startsWith("SCHEDULED&EDIT"));
                si[i] = new ScheduleItem(DicomDict.uniqueInstanceID(uid), time,
                                         NCaseUI.getDurationMins((String)hsh.get("duration"))*60,
                                         hsh, canEdit);
            }
            
            // re-extract uniques
            if(symbols.size() > 0) {
                // Example values are replaced only when at least one value was found, so an empty
                // result leaves the previous examples in place.
                String[] examples = new String[symbols.size()];
                for(int i = 0; i < examples.length; i++) {
                    examples[i] = (String)symbols.elementAt(i);
                }
                DiaryImageKey.setExampleValues(symField, examples);
            }

	    // The query is disposed once all its rows have been copied into items.
	    qm.dispose();
	    return si;
        }
        catch (Exception ex) { ex.printStackTrace(); }
	return null;
    }

    /**
     * Implement the {@link ncase.swing.schedule.ScheduledDataSource}
     */
    public boolean diaryStatusEvent(ScheduleItem si) {
	// Applies a status change from the diary to the RIS. It returns false when the change is
	// refused or throws, and true otherwise.
	String status;
	try {
	    RisListModel ris = QueryFactory.getRisConnection();
	    status = si.getString("[0x0032][0x000a]");
            // The modality comes from [0x0008][0x0061], then [0x0008][0x0060], then an empty
            // string.
            String modality = si.getString("[0x0008][0x0061]", si.getString("[0x0008][0x0060]", ""));
            String studyUid = null;
            // CANCELLED cancels the order group identified by patient ID and study ID, passing the
            // [0x0038][0x0008] text. The whole diary is then reloaded, because more than one item
            // can change.
            if("CANCELLED".equals(status)) {
		ris.cancelOrderGroup(si.getString("[0x0010][0x0020]"), 
                                     si.getString("[0x0020][0x0010]"), si, 
                                     si.getString("[0x0038][0x0008]", ""));
		scheduler.schedule(); // refresh entire diary or main day
	    }
	    else if(!"COMPLETED".equals(status) ||
                    "INJECTION".equalsIgnoreCase(modality) ||
                    !NCaseUI.getBoolean("Ris.Complete.requiresStudy", true)) {
		// Saved directly when the status is anything other than COMPLETED, when the modality is
		// INJECTION, or when Ris.Complete.requiresStudy is switched off. Only COMPLETED on a
		// non-injection item, with that property on (the default), reaches the study check below.
		ris.updateOrder(si);
	    }
            else {
                // special rule for changing the status to completed. Accession number must
                // match an available data.
                try {
                    // Completion is allowed only when stored study data matches the order's
                    // patient ID and accession number. If the RIS offers no worklisted-study
                    // query, the change is refused with a message.
                    QueryListModel sq = ris.getWorklistedStudyQuery();
                    if(sq == null) {
                        JOptionPane.showMessageDialog(this,
                                                      "This Order cannot be Marked as COMPLETED\n" +
                                                      "There is no RIS support for Worklisted Studies");
                        return false;
                    }

                    sq.setParameter("[0x0010][0x0020]",		
                                    si.getString("[0x0010][0x0020]"));
                    sq.setParameter("[0x0008][0x0050]",	
                                    si.getString("[0x0008][0x0050]"));
                    // Both known query kinds get their has-primary-data flag set before the query
                    // runs; any other kind runs unchanged.
                    if(sq instanceof PJWorklistedStudyQuery) {
                        ((PJWorklistedStudyQuery)sq).setHasPrimaryDataQuery(true);
                    }
                    else if(sq instanceof HL7WorklistedStudyQuery) {
                        ((HL7WorklistedStudyQuery)sq).setHasPrimaryDataQuery(true);
                    }
                    sq.doQuery();
                    // Zero matches refuses completion. Exactly one match yields the study UID. Two
                    // or more matches still save the status but leave studyUid null.
                    if(sq.size() < 1) {
                        JOptionPane.showMessageDialog(this,
                                                      "This Order cannot be Marked as COMPLETED\n" +
                                                      "There is no study data for Accession Number "+
                                                      si.getString("[0x0008][0x0050]")+
                                                      "\nPatient ID " + 
                                                      si.getString("[0x0010][0x0020]"));
                        return false;
                    }
                    else if(sq.size() == 1) {
                        ListFields flds = sq.getFields();
                        // The study UID is read from the "Study UID" field of the single match.
                        Object uid = sq.elementAt(0);
                        studyUid = flds.getFieldValue((String)uid, "Study UID");
                    }
                    ris.updateOrder(si);
                    // With Ris.autoPostProcess on (the default), the order goes to the nearest
                    // PostProcessListener ancestor. A result with more than one match only shows a
                    // message and still returns true, because the status itself has already been
                    // saved.
                    if(NCaseUI.getBoolean("Ris.autoPostProcess", true)) {
                        if(studyUid == null) {
                            JOptionPane.showMessageDialog(this,
                                                      "This Order cannot be Auto Post Processed as \n"+
                                                      "There is more than one study matching \n"+
                                                      "Accession Number "+si.getString("[0x0008][0x0050]")+
                                                      "\nPatient ID " + 
                                                      si.getString("[0x0010][0x0020]"));
                            return true;
                        }

                        si.put("[0x0020][0x000d]", studyUid);
                        // The duration is divided by 60 before post-processing, so "3600" becomes
                        // "60". A non-numeric value is left as it is.
                        String dur = si.getString("duration");
                        if(dur != null) {
                            try {
                                dur = Integer.parseInt(dur)/60 + "";
                                si.put("duration", dur);
                            }
                            catch (Exception ex2) {}
                        }

                        PostProcessListener ppl = 
                            (PostProcessListener)SwingUtilities.getAncestorOfClass(PostProcessListener.class, this);
                        if(ppl != null) {
                            ppl.postProcess(this, si);
                        }
                    }
                }
                catch (Exception ex) {
                    // Failures inside the completion check are only traced and return false. The
                    // outer catch covers the other branches and shows the reason in a dialog.
                    NCaseUI.trace("WorklistScheduler", 
                                  "diaryStatusEvent - change failed:" + ex, 
                                  2);
                    return false;
                }
	    }

	}
	catch (Exception ex) {
	    JOptionPane.showMessageDialog(this, 
					  "The Order Status ("+ 
					  si.getString("[0x0032][0x000a]") + ")\n" + 
					  "Could not be applied because:\n" + ex);
	    return false;
	}
        return true;
    }
    
    /**
     * Implement the {@link ncase.swing.schedule.ScheduledDataSource}
     */
    public boolean diaryGroupStatus(ScheduleItem si, String status) {
	// Sets one status on the whole group for this patient ID and study ID, then re-queries the
	// pending list so the change shows there too. A failure shows the reason and returns false.
	RisListModel ris;	
	try {
	    ris = QueryFactory.getRisConnection();
	    ris.changeOrderGroupStatus(si.getString("[0x0010][0x0020]"), 
                                       si.getString("[0x0020][0x0010]"), status, "");
	}
	catch (Exception ex) {
	    JOptionPane.showMessageDialog(this, 
					  "The Order Status ("+ 
					  status + ")\n" + 
					  "Could not be applied because:\n" + ex);
	    return false;
	}

	penders.doQuery(); // ensure change is seen in the dirty penders tree
	return true;
    }
    
    /**
     * Implement the {@link ncase.swing.schedule.ScheduledDataSource}
     */
    public boolean diaryGroupMove(ScheduleItem si, long offset, boolean async) {
        // An async move locks the sidebar and diary behind a wait cursor, stores the request in
        // the sync fields and returns true at once; run() only traces the move's own result.
        // Otherwise the move runs on the calling thread and its result is returned.
        if(async) {
            sb.setEnabled(false);
            sb.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            scheduler.setEnabled(false);
            scheduler.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            this.syncOp = "MOVE";
            this.syncMillis = offset;
            this.syncSit = si;
            // The new thread runs run() on this window, so the sync fields must be set before
            // start().
            new Thread(this).start();
            return true;
        }
        else {
            return diaryGroupMove(si, offset);
        }
    }
    
    /**
     * Worker-thread body for an async group move. It performs the stored operation, clears the
     * operation and item, unlocks the sidebar and diary, reloads the diary and restores the
     * cursors. These closing steps run whether the move succeeded, failed or threw.
     */
    public void run() {
        try {
            // Only "MOVE" is handled; any other value still reaches the unlock and reload below.
            if("MOVE".equals(syncOp)) { 
                if(!diaryGroupMove(syncSit, syncMillis)) {
                    NCaseUI.trace("WorklistScheduler", "Move group db sync failed", 2);
                }
            }
        }
        catch (Exception ex)  {
            NCaseUI.trace("WorklistScheduler", "db sync (" + syncOp + ") Exception:"+ex, 2);
        }
        
        this.syncOp = null;
        this.syncSit = null;

        sb.setEnabled(true);
        scheduler.setEnabled(true);
        scheduler.schedule();
        scheduler.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        sb.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    
    /**
     * @param offset the offset change from where the item currently is in milliseconds.
     * @param si the item whose order group is moved
     */
    public boolean diaryGroupMove(ScheduleItem si, long offset) {
	// Shifts the other scheduled orders in the dragged item's group by the offset in milliseconds
	// and saves each one. The dragged item itself is matched by study UID and skipped. Returns
	// false and shows a message if the query or any save throws.
	RisListModel ris;
	String currentStudyUid = si.getString("[0x0020][0x000d]", "");
	try {
	    ris = QueryFactory.getRisConnection();
	    QueryListModel qm = ris.getWorklistQuery();
	    // Group members are found by patient ID and study ID, with "NONE" used when a value is
	    // missing, among entries whose status matches "SC*".
	    qm.setParameter("[0x0010][0x0020]", 
                            si.getString("[0x0010][0x0020]", "NONE"));	
	    qm.setParameter("[0x0020][0x0010]", 
                            si.getString("[0x0020][0x0010]", "NONE"));	
	    qm.setParameter("[0x0040][0x0020]", "SC*");
	    qm.doQuery();
	
	    ScheduleItem[] siGroup = new ScheduleItem[qm.size()];
	    ListFields flds = qm.getFields();
	    for(int i = 0; i < siGroup.length; i++)  {
                Object uid = qm.elementAt(i);
                Hashtable hsh = flds.getAllFieldValues((String)uid, true);
                if(currentStudyUid.equals((String)hsh.get("[0x0020][0x000d]"))) continue;
		
                long time = DateUtil.convertDicomDateToSystemTime((String)(hsh.get("[0x0008][0x0020]")),
                                                                  (String)(hsh.get("[0x0008][0x0030]")));
                // For example, an offset of 3600000 moves each sibling one hour later. The date
                // and time fields are then rewritten from the shifted time, so the saved order
                // carries its new slot.
                time += offset;
                ScheduleItem nsi = new ScheduleItem(DicomDict.uniqueInstanceID(hsh),
                                                    time,
                                                    NCaseUI.getDurationMins((String)hsh.get("duration"))*60, 
                                                    hsh, false);
                Date d = new Date(time);
                nsi.put("[0x0008][0x0020]", NCaseUI.getNormalizedDate(d));
                nsi.put("[0x0008][0x0030]", NCaseUI.getNormalizedTime(d));
                ris.updateOrder(nsi);
	    }
	}
	catch (Exception ex) {
	    JOptionPane.showMessageDialog(this, 
                      "The Order Group ("+ 
                      si.getString("[0x0020][0x0010]") + ")\n" + 
                      "Could not be moved because:\n" + ex);
            return false;
        }
        
	return true;
    }
    
    /**
     * Implement the {@link ncase.swing.schedule.ScheduledDataSource}
     */
    public boolean diaryAction(String action, Hdr hdr) {
        // Handles diary event actions by name. Insert and a successful Update fall through to
        // return true, Delete returns the repository's answer, and unknown actions are printed and
        // also return true.
        if("Diary.Insert".equals(action)) {
            RisListModel ris = QueryFactory.getRisConnection();
            String loc = "";
            // The local host string is stored as the event's location; if the lookup throws,
            // "Unavailable" is stored instead.
            try { loc = InetAddress.getLocalHost().toString(); }
            catch(Exception ex) { loc = "Unavailable"; }
            
            // add the Diary Event to the repository
            try	{
                // Missing fields get defaults: a generated UID, "*" for the AET, "0" for the dates
                // and times, and the current user as author. Every inserted event has the type
                // DIARYGROUP and the state ACTIVE.
                ris.addDiaryEvent(hdr.getString("Event UID", DicomDict.uniqueInstanceID(hdr)), 
                                  hdr.getString("Event Order ID", ""), 
                                  "DIARYGROUP", // SCHEDULING EVENTS ALL DIARYGROUP
                                  hdr.getString("Event AET", "*"),           
                                  hdr.getString("Event Start Date", "0"),           
                                  hdr.getString("Event Start Time", "0"),           
                                  hdr.getString("Event End Date", "0"),           
                                  hdr.getString("Event Type", ""),           
                                  hdr.getString("Event Style", ""),           
                                  loc,           
                                  hdr.getString("Event Author", NCaseUI.getUser()),           
                                  hdr.getString("Event Repeat Rules", ""),           
                                  "ACTIVE",            
                                  hdr.getString("Event Comments", ""),           
                                  hdr.getInteger("Event Duration"));
            }
            catch(Exception ex) {
                NCaseUI.trace("WorklistScheduler", 
                              "diaryInsertEvent - failed:" + ex, 
                              2);
                return false;
            }
        }
        else if("Diary.Delete".equals(action)) {
            // Delete and Update need an Event UID; without one they return false before the RIS is
            // contacted.
            String eid = hdr.getString("Event UID");
            if(eid == null) return false;
            RisListModel ris = QueryFactory.getRisConnection();
            try {
                return ris.deleteDiaryEvent(eid);
            }
    	    catch (Exception ex) { 
                NCaseUI.trace("WorklistScheduler", "diaryDeleteEvent failed to delete:"+ex, 3);
		return false;
	    }
	}
        else if("Diary.Update".equals(action)) {
            String eid = hdr.getString("Event UID");
            if(eid == null) return false;
            RisListModel ris = QueryFactory.getRisConnection();
            String loc = "";
            try { loc = InetAddress.getLocalHost().toString(); }
            catch(Exception ex) { loc = "Unavailable"; }
            try {
                ris.updateDiaryEvent(eid, hdr.getString("Event Order ID", ""), 
                                     hdr.getString("Event Start Date", "0"), hdr.getString("Event Start Time", "0"),
                                     hdr.getString("Event End Date", "0"), hdr.getString("Event Type", ""),
                                     hdr.getString("Event Style", ""), hdr.getString("Event Author", NCaseUI.getUser()),
                                     hdr.getString("Event Repeat Rules", ""), "ACTIVE",            
                                     hdr.getString("Event Comments", ""), hdr.getInteger("Event Duration"));
            }
    	    catch (Exception ex) { 
                NCaseUI.trace("WorklistScheduler", 
                              "diaryUpdateEvent - failed:" + ex, 
                              2);
		return false;
	    }
        }
        else if("LETTER".equals(action)) {
            // ask for secretary to do the work when possible                                    
            Secretary sec = (Secretary)SwingUtilities.getAncestorOfClass(Secretary.class, this);
            // Letters go through the nearest Secretary ancestor, and without one the action fails.
            // The patient address is copied into [0x0009][0x5060] before the single header is sent
            // as a POST appointment letter.
            if(sec == null) return false;
            else {
                java.util.Vector hdrs = new java.util.Vector();
                hdrs.addElement(hdr);
                String address = hdr.getString("[0x0010][0x1040]");
                if(address != null) {
                    hdr.put("[0x0009][0x5060]", address);
                }
                sec.takeALetterPlease(this, "Appointment Letter", hdrs, "POST");
                return true;
            }
        }
        else {
            System.out.println("WorklistScheduler diary action = "+action+" for "+ hdr);
        }
        return true;
    }

    /**
     * Implement the {@link ncase.swing.schedule.ScheduledDataSource}
     */
    public boolean diaryEditEvent(ScheduleItem si) {
	// create the edit dialog.  
	epd = new EditProcedureDialog(this, NCaseUI.getParentFrame(this), 
                                      NCaseUI.getTranslation("Change Procedure"), si, false, this);
	// show() blocks because the dialog is modal. Its Select and Cancel buttons reach
	// actionPerformed, which saves the change and hides the dialog. The result is true only when
	// Select was pressed and the save did not fail.
	epd.show();
	boolean changed = !epd.getCancelled();
	epd.dispose();
	epd = null;
        return changed;
    }

    /**
     * Implement the {@link ncase.swing.schedule.ScheduledDataSource}
     */
    public boolean diaryAddEvent(ScheduleItem si) {
	// create the edit dialog.  
	epd = new EditProcedureDialog(this, NCaseUI.getParentFrame(this), 
                                      NCaseUI.getTranslation("Add Procedure"), si, true, this);
	// Same flow as diaryEditEvent, but the dialog is in add mode, so Select sends addexam.
	epd.show();
	boolean changed = !epd.getCancelled();
	epd.dispose();
	epd = null;
        return changed;
    }

    /**
     * Fetches the diary events across the window's dates, with "*" for the last two filters;
     * returns null when the query throws.
     */
    public Vector getBackground(DateWindow date) {
	Vector background;
	RisListModel ris;
	try {
	    ris = QueryFactory.getRisConnection();
	    background = 
		ris.queryDiaryEvents(date.getNormalizedStartDate(), date.getNormalizedEndDate(), 
				     "*", "*");
	}
	catch (Exception ex) {
	    NCaseUI.trace("WorklistScheduler", 
                          "getBackground failed:" + ex, 
                          2);
	    return null;
	}
	return background;
    }

    public boolean acceptDrop(Object source, Object acc, Point pX, JComponent helper) {
	// The scheduler's bounds are converted into this window's coordinates so they can be tested
	// against the drop point pX.
	Rectangle r = scheduler.getBounds();
	Point p2 = SwingUtilities.convertPoint(scheduler.getParent(), 
                                               new Point(r.x, r.y), this);
	r.x = p2.x; r.y = p2.y;
	if(r.contains(pX)) {
            // The drop position is the drag helper's location, converted into scheduler
            // coordinates.
            Point pt = SwingUtilities.convertPoint(this, helper.getLocation(), scheduler);
	    ScheduleItem group = (ScheduleItem)acc;
	    // A group whose modalities the current diary selection does not accept is refused, with a
	    // message listing both.
	    if(!scheduler.willAcceptDrop(group)) {
		JOptionPane.showMessageDialog(this, 
					      "This Order Group ("+ 
					      getGroupModalities(group) + ")\n" + 
					      "Cannot be dropped on this diary selection, " +
					      scheduler.listDiaryModalities());
		return false;
	    }

	    // this may take some time due to DB check
	    scheduler.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    scheduler.setEnabled(false);
	    
	    // A single item is added on this thread. A chain of two or more goes to GroupDropper,
	    // which keeps the wait cursor up while the database is checked, and the drop is reported
	    // as accepted at once. The last argument is true when the drag started inside the pending
	    // list.
	    if(group.getChainLength() < 2) {
                boolean success = 
                    scheduler.addProcedureGroup((ScheduleItem)acc, pt, 
                                                ((source instanceof Component) &&
                                                 SwingUtilities.isDescendingFrom
                                                 ((Component)source, penders)));
		scheduler.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		scheduler.setEnabled(true);
                return success;
	    }

	    // otherwise do checking in thread while the user waits for the database
	    GroupDropper gd = new GroupDropper(this, scheduler, (ScheduleItem)acc, pt, 
                                                ((source instanceof Component) &&
                                                 SwingUtilities.isDescendingFrom
                                                 ((Component)source, penders)));
	    gd.start();
	    scheduler.repaint();
            return true;
	}
	else { 
            // may have been dropped on penders
            Rectangle r2 = penders.getBounds();
            // Otherwise, a drop inside the pending list's bounds returns the group to that list;
            // anywhere else falls to the base class.
            Point p3 = SwingUtilities.convertPoint(penders.getParent(), 
                                                   new Point(r2.x, r2.y), this);
            r2.x = p3.x; r2.y = p3.y;
            if(r2.contains(pX)) {
                penders.addProcedureGroup((ScheduleItem)acc);
                return true;
            }
            return super.acceptDrop(source, acc, pX, helper);
        }
    }

    /**
     * Joins the distinct modality values of all chain items and turns backslash separators into
     * commas; for example, items "CT\MR" and "US" give "CT,MR,US". Empty values are skipped.
     */
    private String getGroupModalities(ScheduleItem group) {
	String modCSV = "";
	Vector seen = new Vector();

	for(int i = 0; i < group.getChainLength(); i++) {
	    ScheduleItem si = group.getChainItem(i);
            String mod = si.getString("[0x0008][0x0061]", si.getString("[0x0008][0x0060]", ""));
	    if(mod.length() > 0 && ! seen.contains(mod)) {
                seen.addElement(mod);
                if(modCSV.length() > 0) modCSV += ",";
                modCSV += mod.replace('\\', ',');
            }
        }
	return modCSV;
    }
    
    /**
     * Runs addProcedureGroup for a multi-item drop off the event thread, then restores the diary
     * cursor and enabled state that acceptDrop changed.
     */
    private static class GroupDropper extends Thread { 
	private Scheduler sched; 
	private ScheduleItem group; 
	private Point pt; 
	private boolean addDirty;

	public GroupDropper(WorklistScheduler p, Scheduler s, ScheduleItem g, 
			    Point pt, boolean addDirty) {
	    super();
	    this.sched = s; this.group = g; this.pt = pt; this.addDirty = addDirty;
	}

	public void run() {
            try { 
                boolean success = sched.addProcedureGroup(group, pt, addDirty);
                sched.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                sched.setEnabled(true);
                if(!success) 
                    NCaseUI.trace("WorklistScheduler", 
                                  "GroupDropper failed", 
                                  3);
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Modal dialog around EditProcedurePanel. It is sized to the panel, centred on screen, and
     * titled with the current procedure description when the item has one.
     */
    private static class EditProcedureDialog extends JDialog {
        private EditProcedurePanel epp;
	private boolean addMode;
        
        public EditProcedureDialog(WorklistScheduler p, Frame frame, 
                                   String title, ScheduleItem si, 
                                   boolean addMode, ActionListener ears) {
            super(frame, title, true);
	    this.addMode = addMode;
            epp = new EditProcedurePanel(p, ears, addMode);
            setContentPane(epp);
            pack();
            setResizable(true);
            Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension d = getSize();
	    String pc = si.getString("[0x0032][0x1060]");
	    if(pc != null)
		if(addMode)
		    setTitle(NCaseUI.getTranslation("Add Procedure to") + " " + pc);
		else
		    setTitle(NCaseUI.getTranslation("Change Procedure From") + " " + pc);
            // Centres on screen; for example, a 600x400 dialog on a 1920x1080 screen is placed at
            // 660,340.
            setBounds((s.width - d.width)/2, (s.height - d.height)/2,
                      d.width, d.height);
            // The exam tree must be built before setCurrentExam selects the current code in it.
            epp.initExamTree();
            epp.setCurrentExam(si);
        }
        
        public Hdr getOrder(int index) {
            return epp.getOrder(index);
        }
        
        public boolean getCancelled() {
            return epp.getCancelled();
        }
    }
    
    /**
     * Lets the user pick a replacement or an additional procedure and its description. Its buttons
     * forward to the WorklistScheduler's actionPerformed, and getOrder writes the choice into the
     * original item.
     */
    private static class EditProcedurePanel extends JPanel 
        implements DocumentListener, ExamSelectionListener, ActionListener {
        
        private ProcedureChanger pc;
        private LabelledComponent ld;
        private JButton go;
        private JButton cancel;
        private JTextField studyDescription;
        private String currentModalities;
        private String currentDescription;
        private String currentExam;
        private Hdr currentOrder;
	private boolean addMode;
        private boolean cancelled;
        private ActionListener ears;
        
        public EditProcedurePanel(WorklistScheduler p, ActionListener aLsnr, boolean addMode) {
            // Starts cancelled. Only the Select button clears the flag, and the scheduler sets it
            // again if the save fails.
            cancelled = true;
            this.ears = aLsnr;
	    this.addMode = addMode;
            setLayout(null);
            setBackground(new Color(188, 220, 255));
            
            pc = new ProcedureChanger(p, NCaseUI.getTranslation("Study Selector"), 
                                      new Color(128, 200, 255));
            pc.addExamSelectionListener(this);
            add(pc);
            
            studyDescription = new JTextField();
            // The description field is editable only when
            // explorertool.canaddnewproceduredescriptions is set; every edit re-checks whether
            // Select may be enabled.
            studyDescription.setEditable(NCaseUI.getBoolean("explorertool.canaddnewproceduredescriptions"));
            studyDescription.getDocument().addDocumentListener(this);
            
            ld = new LabelledComponent("Add New Procedure Description", studyDescription);
            ld.setFont(NCaseUI.getFont("AddRequestTitle.Font", new Font("Arial", Font.BOLD, 14)));
            add(ld);
            
            go = new JButton("Select");
	    // Select sends addexam or changeexam depending on the mode. It starts disabled until
	    // checkExamChanged allows it.
	    if(addMode) go.setActionCommand("addexam");
	    else go.setActionCommand("changeexam");
            go.setEnabled(false);
            go.addActionListener(this);
            add(go);
            
            cancel = new JButton("Cancel");
            cancel.setActionCommand("cancelchangeexam");
            cancel.addActionListener(this);
            add(cancel);
	}

        public void actionPerformed(ActionEvent event) {
            // cancelled is cleared before forwarding, so getCancelled reads false once the
            // listener has saved and hidden the dialog.
            if(go == event.getSource()) cancelled = false;
            if(ears != null) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                ears.actionPerformed(event);
            }
        }
        
	public boolean isAddMode() { return addMode; }
	
        /**
         * Leaves a 64-pixel strip under the study selector for the description field and the
         * buttons.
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
         * The bottom 64 pixels hold the buttons, right-aligned with 4-pixel gaps and centred
         * vertically, and the description field fills what is left. For example, at 400x300 the
         * selector gets 400x236 and the description starts at y 240 with a height of 56. Sizes
         * under 64 pixels high are not laid out.
         */
        public void doLayout() {
            Dimension d = getSize();
            if(d.height < 64 || d.width < 1) return;
            
            d.height -= 64;
            pc.setBounds(0, 0, d.width, d.height);
            
            Dimension p = go.getPreferredSize();
            int x = d.width - (4 + p.width);
            go.setBounds(x, d.height + (64 - p.height)/2, p.width, p.height);
            
            p = cancel.getPreferredSize();
            x -= (4 + p.width);
            cancel.setBounds(x, d.height + (64 - p.height)/2, p.width, p.height);
            x -= 4;
            
            ld.setBounds(0, d.height + 4, x, 56);
        }
        
        public void initExamTree() {
            pc.initExamTree();
        }
        
        /**
         * Restricts the selector to the item's modalities. In change mode it also loads the
         * current description and selects the current procedure code.
         */
        public void setCurrentExam(ScheduleItem si) {
            currentOrder = si;
            currentModalities = si.getString("[0x0008][0x0061]", "");
            pc.setModalityFilter(currentModalities);

	    if(!addMode) {
		currentDescription = si.getString("[0x0032][0x1060]", "");
		studyDescription.setText(currentDescription);
		
		currentExam = si.getString("[0x0040][0x1001]", "");
		pc.selectExam(currentExam);
	    }
        }
        
        /**
         * Select is enabled only for a non-empty description and a procedure that allows
         * scheduling. If the description is unchanged, the chosen exam must also differ from the
         * original. In add mode currentDescription stays null, so any non-empty text counts as
         * changed.
         */
        private void checkExamChanged() {
            String tx = studyDescription.getText().trim();
            if(tx.length() < 1) {
                go.setEnabled(false);
                return;
            }
            if(!tx.equals(currentDescription)) {
                go.setEnabled(pc.isSchedulingAllowed());  // make sure the proc is ok!
                return;
            }
            go.setEnabled(!pc.isOriginalExam(currentExam) && pc.isSchedulingAllowed());
        }
        
        /**
         * All three document events re-run the same check.
         */
        public void removeUpdate(DocumentEvent de) {
            checkExamChanged();
        }
        
        public void insertUpdate(DocumentEvent de) {
            checkExamChanged();
        }
        
        public void changedUpdate(DocumentEvent de) {
            checkExamChanged();
        }
        
        /**
         * With exactly one exam chosen, its description fills the field and the field is shown.
         * Otherwise the field goes back to the original description and is hidden.
         */
        public void examSelectionChanged(Object source) {
            if(pc.getExamCount() == 1) {
                studyDescription.setText(pc.getProcDescription(0));
            }
            else {
                studyDescription.setText(currentDescription);
            }
            ld.setVisible(pc.getExamCount() == 1);
            checkExamChanged();
        }
        
        /**
         * Only index 0 is supported; any other index returns null.
         */
        public Hdr getOrder(int index) {
            // current RIS only supports change of one order to another.  If 
	    // you select more than one, the extras are lost...
            if(index != 0) {
                System.out.println("WorklistScheduler does not support one to many exam edits");
		return null;
	    }
            // Writes the choice into the original item, not a copy. It sets the description, the
            // code, the duration, the modality in both fields and a change note; for example, a
            // duration of 1800 becomes "30 Minutes". A SCHEDULED&ATTENDED status is set back to
            // SCHEDULED&EDITABLE.
            currentOrder.put("[0x0032][0x1060]", pc.getProcDescription(index));
            currentOrder.put("[0x0040][0x1001]", pc.getProcCode(index));
            currentOrder.put("Duration", (pc.getProcDuration(index)/60) + " Minutes");
	    if("SCHEDULED&ATTENDED".equals(currentOrder.getString("[0x0032][0x000a]")))
		currentOrder.put("[0x0032][0x000a]", "SCHEDULED&EDITABLE");
            currentOrder.put("[0x0008][0x0060]", pc.getModality(index));
            currentOrder.put("[0x0008][0x0061]", pc.getModality(index));
	    currentOrder.put("[0x0038][0x0008]",
                             "Change Order[CODE="+currentExam+"=>"+pc.getProcCode(index)+"]");
            return currentOrder;
        }
    }
    
    /**
     * Sidebar Details tool: a titled scroll pane around OrderDetails.
     */
    private static class CurrentOrder extends LabelledComponent {
	public CurrentOrder(WorklistScheduler worklistScheduler) {
	    super("Order Details", new JScrollPane(new OrderDetails(worklistScheduler)));
	    setBgColor(new Color(200, 200, 255));
	}

	public void orderSelected(ScheduleItem si) {
	    getOrderDetails().orderSelected(si);
	}

	public Dimension getPreferredSize() { return new Dimension(100, 200); }
	public Dimension getMinimumSize() { return new Dimension(100, 120); }
	/**
	 * Relies on the scroll pane being this component's first child, as the constructor sets up.
	 */
	private OrderDetails getOrderDetails() { 
	    return (OrderDetails)((JScrollPane)getComponent(0)).getViewport().getView();
	}
	public void updateUILocale() { }
	public void dispose() {
	    getOrderDetails().dispose();
	    removeAll();
	}

	public void setEnabled(boolean b) {
	    super.setEnabled(b);
	    getOrderDetails().setEnabled(b);
	}
    }

    private static class OrderDetails extends JPanel {
	private Font watermarkFont;
	public OrderDetails(WorklistScheduler worklistscheduler) {
	    this.worklistscheduler = worklistscheduler;
	    // The placeholder font comes from Diary.bg.font, with a fixed fallback.
	    watermarkFont = NCaseUI.getFont("Diary.bg.font", new Font("Kristen ITC", Font.BOLD, 16));
	    setBackground(Color.gray);
	    setLayout(null);
	}

	/**
	 * Rebuilds the panel for the new selection. With nothing selected it stays empty and gray, so
	 * paint shows the placeholder. Otherwise it holds one patient block followed by one summary
	 * per chain item, and is set to its preferred size so the scroll pane can scroll it.
	 */
	public void orderSelected(ScheduleItem si) {
	    removeAll();
            if(si == null) {
                setBackground(Color.gray);
                return;
            }
            setBackground(Color.white);

	    add(new PatientDetails(worklistscheduler, si));
	    for(int i = 0; i < si.getChainLength(); i++)
		add(new OrderSummary(worklistscheduler, si.getChainItem(i)));
	    setSize(getPreferredSize());
	    doLayout();
	    repaint();
	}

	public void setEnabled(boolean b) {
	    super.setEnabled(b);
	    for(int i = 0; i < getComponentCount(); i++)
		getComponent(i).setEnabled(b);

	}

	/**
	 * With no children, the panel draws the translated "Not Selected" text, tiled in
	 * half-transparent white over its background.
	 */
	public void paint(Graphics g) {
	    if(getComponentCount() > 0) {
		super.paint(g);
		return;
	    }
	    String s = NCaseUI.getTranslation("Not Selected");
	    Dimension d = getSize();
	    g.setColor(getBackground());
	    g.fillRect(0, 0, d.width, d.height);
	    Font font = watermarkFont;
	    // canDisplayUpTo returns -1 when every character can be drawn, so any other value swaps in
	    // a font that can show the text.
	    if(font.canDisplayUpTo(s) >= 0)
		font = NCaseUI.getCapableFont("Diary.bg.font", s, font);
	    g.setFont(font);
	    g.setColor(new Color(255, 255, 255, 128));
	    FontMetrics fontmetrics = g.getFontMetrics();
	    int startX = 0;
	    int startY = fontmetrics.getHeight() / 2;
	    int stepX = fontmetrics.stringWidth(s) + 8;
	    int stepY = fontmetrics.getHeight() + 4;
	    // Rows step by the text height plus 4 and columns by the text width plus 8. Each row
	    // starts 10 pixels further left, wrapping from below -20 to 20, which gives row starts of
	    // 0, -10, -20, 20, 10, 0 and so on.
	    for(int y = startY; y < d.height + fontmetrics.getHeight(); y += stepY) {
		for(int x = startX; x < d.width; x += stepX)
		    g.drawString(s, x, y);

		startX -= 10;
		if(startX < -20)
		    startX = 20;
	    }

	}

	/**
	 * Stacks the children's heights and takes the widest child, with a floor of 100x200; for
	 * example, children of 150x80 and 120x60 give 150x200.
	 */
	public Dimension getPreferredSize() {
	    if(getComponentCount() < 1)
		return new Dimension(100, 200);
	    Dimension d = new Dimension(0, 0);
	    for(int i = 0; i < getComponentCount(); i++) {
		Dimension d2 = getComponent(i).getPreferredSize();
		d.height += d2.height;
		if(d2.width > d.width)
		    d.width = d2.width;
	    }

	    if(d.width < 100)
		d.width = 100;
	    if(d.height < 200)
		d.height = 200;
	    return d;
	}

	/**
	 * Children are stacked top to bottom at the full panel width and at their own preferred
	 * heights.
	 */
	public void doLayout() {
	    int y = 0;
	    Dimension d = getSize();
	    for(int i = 0; i < getComponentCount(); i++) {
		Component c = getComponent(i);
		Dimension d2 = c.getPreferredSize();
		c.setBounds(0, y, d.width, d2.height);
		c.doLayout();
		y += d2.height;
	    }

	}

	/**
	 * Only Disposable children are disposed, and the children stay in the panel.
	 */
	public void dispose() {
	    for(int i = 0; i < getComponentCount(); i++) {
		Component c = getComponent(i);
		if(c instanceof Disposable)
		    ((Disposable)c).dispose();
	    }

	}

	private WorklistScheduler worklistscheduler;
    }

    /**
     * Patient block with one label each for the ID, the formatted name, sex with age and date of
     * birth, the address and the phone number.
     */
    private static class PatientDetails extends JPanel implements Disposable {
        private Font titleFont;
        private Font otherFont;
        
        public PatientDetails(WorklistScheduler p, ScheduleItem si) {
            titleFont = new Font("Arial", Font.BOLD, 11);
            otherFont = new Font("Arial", Font.PLAIN, 11);
            setBackground(Color.white);
            setLayout(null);
            
            String tx = NCaseUI.getTranslation("ID") + ": " + 
		si.getString("[0x0010][0x0020]");
            JLabel jl = new JLabel(tx);
            Font f = titleFont;
            // Each label switches to a font that can draw its text when the default font cannot.
            if(f.canDisplayUpTo(tx) >= 0)
                f = NCaseUI.getCapableFont("Diary.proc.font", tx, f);
            jl.setFont(f);
	    add(jl);
            
            tx = DicomName.getFormattedName(si.getString("[0x0010][0x0010]"));
            jl = new JLabel(tx);
            f = titleFont;
            if(f.canDisplayUpTo(tx) >= 0)
                f = NCaseUI.getCapableFont("Diary.proc.font", tx, f);
            jl.setFont(f);
            add(jl);               
            
            tx = "";
            String sex = si.getString("[0x0010][0x0040]", "");
            // Sex is shown only for values starting with M or F; any other value adds nothing
            // before the age.
            if(sex.startsWith("M"))
                tx += NCaseUI.getTranslation("Male") + " ";
            else if(sex.startsWith("F"))
                tx += NCaseUI.getTranslation("Female") + " ";
            String dob = si.getString("[0x0010][0x0030]");
	    tx += DateUtil.getAgeString(dob) + " (" + 
		NCaseUI.getTranslation("DOB") + ":" + 
		NCaseUI.getFormattedDate(dob, null) + ")";
            jl = new JLabel(tx);
            f = otherFont;
            if(f.canDisplayUpTo(tx) >= 0)
                f = NCaseUI.getCapableFont("Diary.proc.font", tx, f);
            jl.setFont(f);
            add(jl);               
            
            tx = si.getString("[0x0010][0x1040]", "");
            jl = new JLabel(tx);
            f = otherFont;
            if(f.canDisplayUpTo(tx) >= 0)
                f = NCaseUI.getCapableFont("Diary.proc.font", tx, f);
            jl.setFont(f);
            add(jl);
	    
            tx = NCaseUI.getTranslation("Phone") + ": " + 
		si.getString("[0x0010][0x2154]", "");
            jl = new JLabel(tx);
            f = otherFont;
            if(f.canDisplayUpTo(tx) >= 0)
                f = NCaseUI.getCapableFont("Diary.proc.font", tx, f);
            jl.setFont(f);
            add(jl);

	}
        
        /**
         * The height is the sum of the label heights plus 8, and the width is the widest label
         * plus 8, matching the 4-pixel inset that doLayout uses.
         */
        public Dimension getPreferredSize() {
            Dimension d = new Dimension(0,0);
            for(int i = 0; i < getComponentCount(); i++) {
                Dimension p = getComponent(i).getPreferredSize();
                d.height += p.height;
                if(p.width > d.width) d.width = p.width;
            }
            d.width += 8;
            d.height += 8;
            return d;
        }
        
        public void doLayout() {
            int y = 4;
            for(int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i);
                Dimension p = c.getPreferredSize();
                c.setBounds(4, y, p.width, p.height);
                y += p.height;
            }
        }
        
        public void setEnabled(boolean b) {
            super.setEnabled(b);
            for(int i = 0; i < getComponentCount(); i++) {
                getComponent(i).setEnabled(b);
            }
        }
        
        public void dispose() {
            removeAll();
        }
    }

    /**
     * Per-order block showing the modality, the accession number, the study ID, the step ID and
     * the procedure description.
     */
    private static class OrderSummary extends JPanel implements Disposable {
        private Font titleFont;
        private Font otherFont;
        
        public OrderSummary(WorklistScheduler p, ScheduleItem si) {
            titleFont = new Font("Arial", Font.BOLD, 11);
            otherFont = new Font("Arial", Font.PLAIN, 11);
            setBackground(new Color(220, 240, 255));
            setLayout(null);
            
            // 1st line modality
            String tx = si.getString("[0x0008][0x0061]", si.getString("[0x0008][0x0060]", ""))
                .toUpperCase(NCaseUI.getSystemLocale());
            // The modality prefers the [0x0008][0x0061] field and is upper-cased in the system
            // locale.
            JLabel jl = new JLabel(tx);
            Font f = titleFont;
            if(f.canDisplayUpTo(tx) >= 0)
                f = NCaseUI.getCapableFont("Diary.proc.font", tx, f);
            jl.setFont(f);
	    add(jl);

            tx = NCaseUI.getTranslation("AccNum") + ": " + si.getString("[0x0008][0x0050]","");
            jl = new JLabel(tx);
            f = titleFont;
            if(f.canDisplayUpTo(tx) >= 0)
                f = NCaseUI.getCapableFont("Diary.proc.font", tx, f);
            jl.setFont(f);
            add(jl);               
            
            tx = NCaseUI.getTranslation("Study ID") + ": " + si.getString("[0x0020][0x0010]", "");
            jl = new JLabel(tx);
            f = otherFont;
            if(f.canDisplayUpTo(tx) >= 0)
                f = NCaseUI.getCapableFont("Diary.proc.font", tx, f);
            jl.setFont(f);
            add(jl);               

            tx = NCaseUI.getTranslation("Step ID") + ": " + si.getString("[0x0040][0x2016]", "");
            jl = new JLabel(tx);
            f = otherFont;
            if(f.canDisplayUpTo(tx) >= 0)
                f = NCaseUI.getCapableFont("Diary.proc.font", tx, f);
            jl.setFont(f);
            add(jl);               
            
            // procedure line
	    tx = si.getString("[0x0032][0x1060]", "");
            jl = new JLabel(tx);
            f = otherFont;
            if(f.canDisplayUpTo(tx) >= 0)
                f = NCaseUI.getCapableFont("Diary.proc.font", tx, f);
            jl.setFont(f);
            add(jl);               

	}
        
        /**
         * Adds 12 to the height, 8 above the first label (doLayout starts at y 8) and 4 below the
         * last, and adds 8 to the widest label for the 4-pixel inset on each side.
         */
        public Dimension getPreferredSize() {
            Dimension d = new Dimension(0,0);
            for(int i = 0; i < getComponentCount(); i++) {
                Dimension p = getComponent(i).getPreferredSize();
                d.height += p.height;
                if(p.width > d.width) d.width = p.width;
            }
            d.width += 8;
            d.height += 12;
            return d;
        }
        
        public void doLayout() {
            int y = 8;
            for(int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i);
                Dimension p = c.getPreferredSize();
                c.setBounds(4, y, p.width, p.height);
                y += p.height;
            }
        }
        
        public void setEnabled(boolean b) {
            super.setEnabled(b);
            for(int i = 0; i < getComponentCount(); i++) {
                getComponent(i).setEnabled(b);
            }
        }
        
        public void dispose() {
            removeAll();
        }
    }

    /**
     * Study selector limited to one exam, filtered to fixed modalities, and listing no generic
     * body-part procedures.
     */
    private static class ProcedureChanger extends StudyPanel {
        private String fixedModalities;
        public ProcedureChanger(WorklistScheduler p, String title, Color c) {
            super(title, c);
            fixedModalities = "";
            setMaxExamsInGroup(1);
        }
        
        /**
         * Rebuilds the tree with the given modalities and switches the selector bar to
         * restricted-modality mode.
         */
        public void setModalityFilter(String mods) {
            fixedModalities = mods;
            makeFilteredTree(new Hdr());
            esbar.setRestrictedModalityMode();
        }
        
        /**
         * A code not found in the tree is traced and nothing is selected. Otherwise a one-item
         * group holding just that code is added.
         */
        public void selectExam(String code) {
            if(searchTree(code) == null) {
                NCaseUI.trace("WorklistScheduler",
                              "ProcedureChanger: Current Procedure Code="+ code + 
                              " not found", 
                              3);
                return;
            }
	    
            Vector mods = new Vector();
            Hdr hdr = new Hdr();
	    hdr.put("[0x0040][0x1001]", code);
	    mods.addElement(hdr);
            addProcedureGroup(mods, true);
        }
        
        /**
         * Every filtered rebuild gets the fixed modalities, replacing any modality in the caller's
         * filter.
         */
        protected void makeFilteredTree(Hdr f) {
            f.put("[0x0008][0x0060]", fixedModalities);
            super.makeFilteredTree(f);
        }

        /**
         * The caller's filter is ignored, and generic body-part procedures are always excluded.
         */
        protected void loadTree(boolean forceReload, String rfilter) {
            // generic body part procedures are not listed
            super.loadTree(forceReload, "bodypart=!generic");
        }
	
        /**
         * True only when exactly one exam is chosen and it is a ProcedureCode whose code equals
         * oldCode. An empty list, several entries or other entry types give false.
         */
        public boolean isOriginalExam(String oldCode) {
            DefaultListModel dm = getExamListModel();
            if(dm != null && dm.size() == 1) {
                Object o = dm.elementAt(0);
                if(o instanceof ProcedureCode) {
                    return ((ProcedureCode)o).code.equals(oldCode);
                }
            }
            return false;
        }
    }

    /**
     * Override {@link ncase.swing.SideBarWindow} baseclass to
     * handle window closure
     */
    public void dispose() {
	// Each child is disposed in its own try, so one failure does not stop the rest. The fields are
	// nulled afterwards, and updateUILocale and updateDayFont check for null before using them.
	try { calPanel.dispose(); } catch (Exception ex) { } calPanel = null;
	try { roomFilter.dispose(); } catch (Exception ex) { } roomFilter = null;
	try { modFilter.dispose(); } catch (Exception ex) { } modFilter = null;
	labelledModFilter = null;
	try { penders.dispose(); } catch (Exception ex) { } penders = null;
	try { scheduler.dispose(); } catch (Exception ex) { } scheduler = null;
	try { orderDetails.dispose(); } catch (Exception ex) { } orderDetails = null;
	// The base class is disposed only after every sidebar tool and the scheduler.
	super.dispose();
    }
    
    /**
     * Override {@link ncase.swing.SideBarWindow} baseclass to
     * to insert locale sensitive features
     */
    public void updateUILocale() {
	if(calPanel != null) calPanel.updateUILocale();
	if(modFilter != null) modFilter.updateUILocale();
        if(roomFilter != null) roomFilter.updateUILocale();
        if(scheduler != null) scheduler.updateUILocale();
        if(penders != null) penders.updateUILocale();
        if(orderDetails != null) orderDetails.updateUILocale();
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public boolean getCalendarVisible() {
        return sb.getAppVisible("Calendar");
    }
    /**
     * Each visibility setter updates the sidebar, passes the state to the menu listener when one
     * is set, and saves the tool list.
     */
    public void setCalendarVisible(boolean visible) {
        sb.setAppVisible("Calendar", visible);
        if(diaryChangeListener != null)
            diaryChangeListener.diaryCalendarEnabled(visible);
        saveLastToolSelection();
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public boolean getModFilterVisible() {
        return sb.getAppVisible("Modalities");
    }
    /**
     * Hiding the modality filter clears filtering on both views; showing it applies the filter's
     * current selection again.
     */
    public void setModFilterVisible(boolean visible) {
        sb.setAppVisible("Modalities", visible);
	if(diaryChangeListener != null)
	    diaryChangeListener.diaryModFilterEnabled(visible);
	if(visible) {
	    scheduler.setModalityFilter(modFilter.getSelection());
	    penders.setModalityFilter(modFilter.getSelection());
	}
        else {
	    scheduler.setModalityFilter("");
	    penders.setModalityFilter("");
        }
        saveLastToolSelection();
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public boolean getSidebarVisible() {
       return isSplit();
    }

    /**
     * The sidebar is the side of the split pane. Its visibility is not part of the saved tool
     * list.
     */
    public void setSidebarVisible(boolean visible) {
        hideSplit(!visible);
        if(diaryChangeListener != null)
            diaryChangeListener.diarySidebarEnabled(visible);
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public boolean getProcedureVisible() {
        return sb.getAppVisible("Details");
    }
    public void setProcedureVisible(boolean visible) {
        sb.setAppVisible("Details", visible);
	if(diaryChangeListener != null)
	    diaryChangeListener.diaryProcedureEnabled(visible);
        saveLastToolSelection();
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public boolean getSiteSelectorVisible() {
        return sb.getAppVisible("Rooms");
    }
    public void setSiteSelectorVisible(boolean visible) {
        sb.setAppVisible("Rooms", visible);
        if(diaryChangeListener != null)
            diaryChangeListener.diarySiteSelectorEnabled(visible);
        saveLastToolSelection();
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public boolean getPendingVisible() {
	return sb.getAppVisible("Penders");
    }
    public void setPendingVisible(boolean visible) {
	sb.setAppVisible("Penders", visible);
        if(diaryChangeListener != null)
            diaryChangeListener.diaryAdditionsEnabled(visible);
        saveLastToolSelection();
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public void setDiaryFilter(String title) {
        scheduler.setDiaryFilter(title);
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public void setDiaryPixelsPerMin(int min) {
	scheduler.setPixelsPerMinute(min);
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public int getDiaryDisplayDays() {
        return scheduler.getDiaryDisplayDays();
    }
    public void setDiaryDisplayDays(int d) {
        scheduler.setDiaryDisplayDays(d);
        if(diaryChangeListener != null)
            diaryChangeListener.diaryDisplayDays(d);
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public void setDateRange(String r) {
	// The window length comes from DateUtil, and any value over 7 becomes 31; for example, 10
	// gives 31 and 5 stays 5.
	int d = DateUtil.getDateRange(r);
	if(d > 7) d = 31; // max 31 days
	
        String sDate;
        // from yyyyMMdd-yyyyMMdd
	int ndx = r.indexOf("-");
	if(ndx > 0) { sDate = r.substring(0, ndx); }
	else if(ndx == 0) {
	    // r of form -d etc.
	    sDate = DateUtil.relativeDate(r.substring(1), -7);
	    d = 7; // max 7 for backwards dates;
	}
        else { 
            // from yyyyMMdd or +d form
            sDate = r; 
        }
	
        scheduler.setDateWindow(new DateWindow(sDate, d));
	// The menu listener is told the final day count before the diary reloads.
	if(diaryChangeListener != null)
	    diaryChangeListener.diaryDisplayDays(d);
	scheduler.schedule();
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public void setDiaryStyle(String style) {
        // The pages style hides pending orders and the calendar; any other style shows both.
        if("pages".equalsIgnoreCase(style)) {
	    setPendingVisible(false);
	    setCalendarVisible(false);
	}
	else {
	    setPendingVisible(true);
	    setCalendarVisible(true);
	}
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool}
     */
    public void updateDayFont() {
        // Applies the date font again to every sidebar title and lets the scheduler refresh its
        // own headers. The null checks allow calls after dispose.
        Font font = NCaseUI.getFont("Diary.dateFont", new Font("Arial", Font.PLAIN, 12));

	// headers, subheaders and time gutter with date views
        if(roomFilter != null) roomFilter.setTitleFont(font);
        if(calPanel != null) calPanel.setTitleFont(font);
        if(labelledModFilter != null) labelledModFilter.setTitleFont(font);
        if(penders != null) penders.setTitleFont(font);
        if(scheduler != null) scheduler.updateDayFont();
    }
    
    /**
     * Implement the {@link ncase.swing.DiaryTool} interface
     */
    public void updateWorkingDay() {
         scheduler.updateWorkingDay();
    }

    public void updateTooltip() {
        scheduler.updateTooltip();
    }
    
    /**
     * Refreshes the symbol examples from values already shown in the diary, then switches both
     * views to the current symbol field. If no values are found, the previous examples are kept.
     */
    public void updateSymbols() {
        String symField = DiaryImageKey.getCurrentSymbolField();
        String symName = DicomDict.getDicomName(symField);
        Vector symbols = scheduler.getListOfUniqueValues(symName);
        if(symbols != null && symbols.size() > 0) {
            String[] examples = new String[symbols.size()];
            for(int i = 0; i < examples.length; i++) {
                examples[i] = (String)symbols.elementAt(i);
            }
            DiaryImageKey.setExampleValues(symField, examples);
        }
        
        scheduler.setSymbolField(symField);
        penders.setSymbolField(symField);
    }
    
}
