package ncase.swing.schedule;

import java.util.Vector;

import ncase.util.Hdr;

/**
 * Data sink/writer for scheduling. The schedule this comonent represents
 * should have individual procedures represented and shown with a 1-to-many
 * relationship.  Thus the sink should be able to fetch a group of procedures
 * for one patient by looking at any item in the group.
 *
 */
public interface ScheduledDataSource {

    /**
     * Update status field of an item.
     *
     * @param item item to change.
     * @return true if schedule entry accepted.
     */
    public boolean diaryStatusEvent(ScheduleItem item);

    /**
     * Ask to edit the item in the schedule.
     *
     * @param item item to edit from schedule.
     * @return true if schedule entry accepted.
     */
    public boolean diaryEditEvent(ScheduleItem item);

    /**
     * Add a new item to the schedule.
     * @param item item to add to the schedule.
     * @return true if schedule entry accepted.
     */
    public boolean diaryAddEvent(ScheduleItem item);

    /**
     * Temporally move the group of procedures to a different date or
     * timeslot.
     *
     * @param item first item in the group being moved.
     * @param newItemStartTime new time value for the group.
     *
     * @param dateChange if true group item moved to clearly new patient date,
     * if false user just made the procedure tall or short.
     * @return true if the procedure was moved, otherwise false (state unchanged).
     */
    public boolean diaryGroupMove(ScheduleItem item, long newItemStartTime, boolean dateChange);

    /**
     * Update the procedures and any linked procedures connected to item.
     *
     * @param item item to update.
     * @param newStatus new status for the group.
     * @return true if the procedure successfully updated, otherwise false.
     */
    public boolean diaryGroupStatus(ScheduleItem item, String newStatus);

    /**
     * Perform an operation to the scheduler or look for meta data in the
     * diary.
     *
     * @param command detailing the operation to do in diary.
     * @param owner to assign to any diary entries that happen.
     * @return true if the command completed.
     */
    public boolean diaryAction(String command, Hdr owner);

    /**
     * Get an array of all schedule items that match the parameters.
     *
     * @param range range of time, days or weeks and orientation to retrieve.
     * @param symbolField field that go from the schedule item to the underlying object (ex: (0x0032, 0x1060)).
     * Leave as null for items in the schedule are treated like discrete data objects.
     * @param groupMode what to show as the main schedule entry.
     *
     * @return list of diary items
     */
    public ScheduleItem[] getSchedule(DateWindow range, String symbolField, String groupMode);

    /**
     * Get backgronud information for the given orientation.
     *
     * @param range orientation and start/end dates to track population.
     * @return background information.
     */
    public Vector getBackground(DateWindow range);
}
