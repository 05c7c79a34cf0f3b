/*
 * Receives a MonitorEvent through a single callback registered with a monitor.
 */
package ncase.util;

public interface MonitorListener
{
   public void registerNotification (MonitorEvent evt);
}
