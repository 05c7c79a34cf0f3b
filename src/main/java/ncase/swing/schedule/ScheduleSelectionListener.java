package ncase.swing.schedule;

/**
 * interface to notify subclasses that a item has been selected in the
 * current window.
 *
 */
public interface ScheduleSelectionListener{
    
    /**
     * Listen for a item being selected.
     *
     * @param source object clicking be used for avoiding multiple updates in wierd cases, may be null
     * @param selectedItem the item selected
     */
    public void scheduleSelected(Object source, ScheduleItem selectedItem);
}
