package ncase.swing.schedule;

import java.util.Vector;

/**
 * Schedule model
 */
public interface ScheduleModel{
    
    /**
     * add the series of given events into the current model
     * @param anEvent the event to be added
     * @param identifier the type of the event for annotation
     */
    public void add(ScheduleItem[] anEvent, int identifier);
    
    /**
     * add the given event into the current model
     * @param anEvent the event to be added
     * @param identifier the type of the event for annotation
     */
    public void add(ScheduleItem anEvent, int identifier);
    
    /**
     * update a single event into the current model
     * @param anEvent the event to be updated
     */
    public void update(ScheduleItem anEvent);
    
    /**
     * get the number of events within the give time interval
     * @return numbrt of events
     */
    public int getWindowSize(int VIEW_TYPE);
    
    /**
     * get the number of time stamps included in the current model
     * @return numbrt of time stamps
     */
    public int getDateWindowCount();
    
    /**
     * get the scheduled event with the given index
     * @param index the row number of the event in the window
     * @return the event
     */
    public ScheduleItem getItem(int VIEW_TYPE, int index);
    
    /**
     * tell the underlying model to remove all items of the same group as
     * this is being moved to a different part of the schedule.
     *
     * @param firstItem first item in the group to remove
     */
    public void removeProcedureGroup(ScheduleItem firstItem);
    
    /**
     * Get all of firstItem after that item (not including itself).
     *
     * @param firstItem first item of group to get.
     */
    public ScheduleItem[] getRestOfGroup(ScheduleItem firstItem);
    
    /**
     * get Timestamps from the current model
     * @return a timestamp array
     */
    public DateWindow[] getDateWindows();
    
    /**
     * Indicates whether an item can be dragged on the schedule.
     * @param item Item to query.
     * @return or false if the schedule item cannot be dragged or
     * true if it can.
     */
    public boolean  isDraggable(ScheduleItem item);
    
    /**
     * Indicates that an item can be resized either vertically in dates view
     * or horizontally in day view and above.
     *
     * @param item Item to query.
     * @return or false if the schedule item cannot be resized or
     * true if it can.
     */
    public boolean  isResizable(ScheduleItem item);
    
    /**
     * Indicates that an item can be edited
     *
     * @param item Item to query.
     * @return or false if the schedule item cannot be edited
     * true if it can.
     */
    public boolean  isEditable(ScheduleItem item);
    
    /**
     * Indicate that an item is still part of a procedure group
     *
     * @param item Item to query
     * @return true if in group else false
     */
    public boolean isInGroup(ScheduleItem item);
    
    /**
     * Perofrm a subselection of this model based on different date windows
     * producing a new instance of the model with the same editing capabilities.
     *
     * @param newWindows list of date range windows to show
     * @return a model holding only items that fall within the windows given.
     */
    public ScheduleModel getNewWindowInstance(DateWindow[] newWindows);
    
    /**
     * Get all outbound connections from the given item where the destination field
     * in each outbound connection is the given field.
     *
     * @param item schedule item to get outbound connections from.
     * @param field field in the destination that the item connects to.
     */
    public Vector getOutboundConnections(ScheduleItem item, String field);
    
    /**
     * Get every value of the field given.
     *
     * @param field string field to search for ex:  "[0x0032][0x1060]"
     *
     * @return vector of values.
     */
    public Vector getListOfUniqueValues(String field);
    
    /**
     * Free all memory and resources in use by this object.
     */
    public void dispose();
}
