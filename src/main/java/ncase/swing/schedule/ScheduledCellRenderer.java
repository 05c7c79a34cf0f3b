package ncase.swing.schedule;

import java.awt.Component;

/**
 * Interface to define a class that will render cell headers on the schedule.
 *
 */
public interface ScheduledCellRenderer {
    
    /**
     * Get the renderer that paints the back ground and forground of the current
     * state of the cell.
     * @param cellData item that represents the cell.
     * @param isSelected other selected objects in the schedule
     * and this cell is part of a selection set for those objects.
     * @param isFocused if the cell has the keyboard focus
     * @return component to paint cell.
     */
    public Component getScheduledCellRenderer(ScheduleItem cellData, boolean isSelected, boolean isFocused);
}
