package ncase.swing.schedule;

import ncase.util.Hdr;

/**
 * Every method returning boolean is expected to return false to stop the remaining listeners from
 * being asked.
 */
public interface ScheduleListener {
    
    /**
     * Date window has changed by some means (user not internal)
     * @param newWindow old and new windows to display
     */
    public void dateWindowUpdate(DateWindow[] newWindow);

    /**
     * Update status field of an item.
     *
     * @param item item to change.
     * @return true to be know schedule action complete.
     */
    public boolean statusUpdate(ScheduleItem item);
    
    /**
     * Add a new item to the schedule.
     * @param newItem item to add to schedule.
     * @return true to be know schedule action complete.
     */
    public boolean addUpdate(ScheduleItem newItem);

    /**
     * Edit an item in the schedule.
     *
     * @param item item to edit in schedule.
     * @return true to be know schedule action complete.
     */
    public boolean editUpdate(ScheduleItem item);
    
    /**
     * Called when a group of procedures is moved.  The group can start with
     * any item in that group and the caller is responsible for getting the
     * rest of the group from its data store.
     *
     * @param item first item in the group
     * @param dtsMS change in schedule time in milliseconds.
     * @param finalMove indicates mouse button has been release.
     * @return true to be know schedule action complete.
     */
    public boolean moveGroup(ScheduleItem item, long dtsMS, boolean finalMove);
    
    /**
     * Called when a group of procedures is removed from the schedule.  The
     * group can start with any item in that group and the caller is
     * responsible for getting the rest of the group from its data store.
     *
     * @param item first item in the group
     * @return true to be know schedule action complete.
     */
    public boolean descheduleGroup(ScheduleItem item);
    
    /**
     * Perform a diary action.
     *
     * @param command action to perform.
     * @param data data for the action.
     * @return true to be know schedule action complete.
     */
    public boolean diaryAction(String command, Hdr data);
}
