/*
 * Callback contract through which TimeEvent objects are delivered to observers.
 */
package ncase.forms.calendar;

public interface TimeListener {

    public void clockOutput(TimeEvent event);

}
