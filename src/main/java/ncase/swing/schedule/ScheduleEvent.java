/*
 * Event value built from an integer event type; it holds no state.
 */
package ncase.swing.schedule;

public class ScheduleEvent {

    public ScheduleEvent(int eventType){
        super();
    }
}
