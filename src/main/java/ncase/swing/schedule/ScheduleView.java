package ncase.swing.schedule;

import java.awt.Component;
import java.awt.Point;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;

import ncase.swing.DiaryToolTipManager;
import ncase.swing.DragAreaManager;
import ncase.util.EntityInfo;
import ncase.util.Hdr;
import ncase.util.LocaleListener;

/**
 * the base panel for all surface-based windows
 *
 */
public class ScheduleView extends JComponent implements LocaleListener, ScheduleSelectionListener {
    
    protected ScheduledCellRenderer cellRenderer;
    protected ScheduleModel data;
    protected DateWindow[] dates;
    protected String symbolField;
    protected String groupMode;
    protected Vector listeners;
    protected ScheduleSelectionListener parentSelectionListener;
    protected DiaryToolTipManager ttManager = null;
    
    /**
     * Create an initially empty view
     *
     */
    public ScheduleView(){
        this.dates = null;
        this.symbolField= null;
        this.groupMode = null;
        // Listeners are called in the order they were added; the first one returning false or
        // throwing stops the rest.
        listeners = new Vector();
        parentSelectionListener = null;
        cellRenderer = makeDefaultRenderer();
    }

    /**
     * DateWindow timestamps with size to be painted
     *
     * @param dates timestamps to set
     */
    public void setDateWindows(DateWindow[] dates){
        this.dates = dates;
    }
    
    /**
     * Set the scheduled item selection listener that scheduled item selections
     * will be passed up to.
     *
     * @param listener used to display scheduled items as they are selected.
     */
    public void setParentSelectionListener(ScheduleSelectionListener listener){
        parentSelectionListener = listener;
    }
    
    public void removeProcedureGroup(ScheduleItem hdr){
    }

    public boolean addProcedureGroup(ScheduleItem hdr, Point location, boolean popupEdit){
        return false;
    }
    
    public boolean willAcceptDrop(ScheduleItem hdr){
        return true;
    }
    
    /**
     * set the time window to be painted
     *
     * @param window time window to set
     */
    public void setTimeWindow(TimeWindow window){
    }
    
    /**
     * set ScheduledCellRenderer to draw the header of each paining.
     *
     * @param source the ScheduledCellRenderer to set
     */
    public void setScheduledCellRenderer(ScheduledCellRenderer source){
        cellRenderer = source;
    }
    
    /**
     * Listen form all completed schedule opperations.
     *
     * @param listener will be notified when schedule operation are complete.
     */
    public void addScheduleListener(ScheduleListener listener){
        // A listener added twice is stored once, so it is called once per event.
        if (!listeners.contains(listener)){
            listeners.addElement(listener);
        }
    }
    
    /**
     * Remove a listener no longer listeneing to schedule actions.
     *
     * @param listener to remove.
     */
    public void removeScheduleListener(ScheduleListener listener){
        listeners.removeElement(listener);
    }
    
    /**
     * Unlike the other fire methods, a failing listener here is logged and the remaining listeners
     * are still called.
     */
    protected void fireWindowChangeEvent(){
        for (int i = 0 ; i < listeners.size() ; i++){
            try {
                ((ScheduleListener) listeners.elementAt(i)).dateWindowUpdate(dates);
            } catch (Exception oops){
                oops.printStackTrace();
            }
        }
    }

    /**
     * Fire an update indicating the status has changed and
     * any other listeners should interested should act on this.
     *
     * @param item item that the status was changed in.
     */
    protected boolean fireStatusChangeEvent(ScheduleItem item){
        // Each listener is asked about every item in the chain before the next listener; the first
        // refusal or exception stops everything and returns false.
        ScheduleItem[] group = item.getGroup();
        for (int i = 0 ; i < listeners.size() ; i++){
            try {
                for (int ii = 0 ; ii < group.length ; ii++){
                    if (!((ScheduleListener) listeners.elementAt(i)).statusUpdate(group[ii])){
                        return false;
                    }
                }
            } catch (Exception oops){
                oops.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Tell everyone else that we have
     * moved a group of procedures to a new date or time.  This is
     * different than an add event in that add events dont
     * have previous location and should have not been on the
     * on the schedule.
     *
     * @param item item that was moved.
     * @param msDelta millisecond difference between new start time and old
     * start time where forward in time is positive and backwards in time is
     * negative.
     */
    protected boolean fireGroupMoveEvent(ScheduleItem item, long msDelta, boolean finalMove){
        for (int i = 0 ; i < listeners.size() ; i++){
            try {
                if (!((ScheduleListener) listeners.elementAt(i)).moveGroup(item, msDelta, finalMove)){
                    return false;
                }
            } catch (Exception oops){
                oops.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Fire Event that a procedure group has been removed from a
     * schedule or returned to a date outside of the current
     * diary window.
     *
     * @param item item that was moved.
     */
    protected boolean fireDescheduleGroupEvent(ScheduleItem item){
        for (int i = 0 ; i < listeners.size() ; i++){
            try {
                if (!((ScheduleListener) listeners.elementAt(i)).descheduleGroup(item)){
                    return false;
                }
            } catch (Exception oops){
                oops.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Call when it has been requested to edit a procedure.  The edit
     * event will fire imediatly.
     */
    protected boolean fireEditEvent(ScheduleItem item){
        for (int i = 0 ; i < listeners.size() ; i++){
            try {
                if (!((ScheduleListener) listeners.elementAt(i)).editUpdate(item)){
                    return false;
                }
            } catch (Exception oops){
                oops.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Actions to call when a request to add a new item to the
     * schedule has been requested.
     */
    protected boolean fireAddEvent(ScheduleItem item){
        for (int i = 0 ; i < listeners.size() ; i++){
            try {
                if (!((ScheduleListener) listeners.elementAt(i)).addUpdate(item)){
                    return false;
                }
            } catch (Exception oops){
                oops.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Fire a diary action to the listeners.
     *
     * @param command action to perform.
     * @param data data for the action.
     * @return true if the diary action has been completly
     * handled.
     */
    protected boolean fireDiaryEvent(String command, Hdr data){
        for (int i = 0 ; i < listeners.size() ; i++){
            try {
                if (!((ScheduleListener) listeners.elementAt(i)).diaryAction(command, data)){
                    return false;
                }
            } catch (Exception oops){
                oops.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Make a default renderer if a custom one has not been provided.
     *
     * @return a cell renderer that will be use to show PX in schedule.
     */
    protected ScheduledCellRenderer makeDefaultRenderer(){
        return new DefaultCellView(this);
    }
    
    /**
     * set data model to paint
     *
     * @param window ScheduleModel to paint
     */
    public void setWindow(ScheduleModel window, boolean fireOnFinish){
        // The view owns its model: a replaced model is disposed, but setting the same model again
        // keeps it.
        if (this.data != null && this.data != window){
            this.data.dispose();
        }
        this.data = window;
    }

    /**
     * Set the fields to be painted on the row head
     *
     * @param anEntity entity to paint
     */
    public void setEntities(EntityInfo[] anEntity) {
    }

    /**
     * Set the field containing the ID paint in the cell renderer, and in
     * the label for the orientation view.
     *
     * @param field string field to match for item in schedule.
     */
    public void setSymbolField(String field){
        symbolField = field;
    }
    
    /**
     * called from parent when font updated and they needed to repaint subcomponents
     */
    public void reloadFonts() {
    }
    
    /** Method to call to request the panel to reset the working day view */
    public void updateWorkingDay() {
    }

    /**
     * Method to call to request the tooltip manager for the panel to update
     * to match the current locale and default working day
     */
    public void updateTooltip() {
    }

    /**
     * Set the linked group mode that will determine the items
     * drawn on screen as related to procedures.
     */
    public void setGroupMode(String mode){
        groupMode = mode;
    }
    
    /**
     * Methid to call to request the panel to reset its field values because
     * either the field mapping has been updated or the locale has changed.
     */
    public void setFields(String[] fields) {
    }
    
    /**
     * Listen for a change in selection in a child component.
     *
     * @param source object clicking be used for avoiding multiple updates in wierd cases, may be null
     * @param selectedItem the item selected
     */
    public void scheduleSelected(Object source, ScheduleItem selectedItem){
        // Ignores selections that this view itself passed on, so a selection does not bounce back
        // to its sender.
        if (source == this){
            return;
        }

        if (parentSelectionListener != null){
            parentSelectionListener.scheduleSelected(this, selectedItem);
        }
    }
    /** Method to set a vector of Strings to be displayed in the background of the scheduler
     *
     * @param waterText Text lines to be printed
     * @param desiredFontSize Size of the font in points
     */
    public void setWindowBackground(java.util.Vector waterText, int desiredFontSize) {
    }

    /** Method to pass through to the potential grid lines, but not needed here
     * @param scale value of pixels being used to display this component
     */
    public void setPixelsPerMinute(double scale) {
    }

    /* (non-Javadoc)
     * @see ncase.util.LocaleListener#updateUILocale()
     */
    public void updateUILocale() {
    }
    /**
     * Update tool tip manager and provide notice what the tooltip can get.
     *
     * @param ttManager updated tool tip.
     */
    public void setToolTipManager(DiaryToolTipManager ttManager){
        this.ttManager = ttManager;
    }

    /**
     * List diary modalities supported.
     *
     * @return comma separated list of modalities or * for all.
     */
    public String listDiaryModalities(){
        // An empty string, like "*", makes containsOnlyModalities accept every item.
        return "";
    }
    
    /**
     * Each step runs even if an earlier one fails, since data or listeners may already be null;
     * after this the view cannot fire events.
     */
    public void dispose(){
        try {
            data.dispose();
        } catch (Exception oops){
        }
        data = null;
        try {
            listeners.clear();
        } catch (Exception oops){
        }
        listeners = null;
        cellRenderer = null;
        dates = null;
        symbolField= null;
        groupMode = null;
    }
    
    /** Method to set Diary drag manager to handle drag and drop incoming from external sources
     *
     * @param dragManager reference to the current drag manager
     */
    public void setDragManager(DragAreaManager dragManager) {
    }
    
    protected static class DefaultCellView extends JLabel implements ScheduledCellRenderer {

        private final ScheduleView owner;

        public DefaultCellView(ScheduleView owner){
            super();
            this.owner = owner;
        }

        public Component getScheduledCellRenderer(ScheduleItem item, boolean selected, boolean draggable){
            setText(item.getID());
            return this;
        }
    }
}
