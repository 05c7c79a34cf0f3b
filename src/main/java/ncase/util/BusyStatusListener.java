package ncase.util;

/**
 * Listener for when a busy status changes, like when a queue or a thread is doing stuff.
 */


public interface BusyStatusListener
{
	/**
	 * Reports the new state together with the object whose busy status changed.
	 */
	public void busyStatusChanged(Object source, boolean busy);

}
