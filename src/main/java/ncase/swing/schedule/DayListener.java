/*
 * Callback that reports a new day start, in minutes, along with its caller.
 */
package ncase.swing.schedule;

public interface DayListener {
	public void setDayStartMins(Object caller,int mins);
}
