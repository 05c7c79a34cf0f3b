/*
 * Callback contract through which a date clicked on a CalendarPanel reaches observers as a
 * CalendarEvent.
 */
package ncase.forms.calendar;

public interface CalendarListener {

    public void calendarOutput(CalendarEvent event);

}
