package ncase.util;

import java.awt.Component;

/**
 * Service that can show alerts, and percentage progress.
 *
 */


public interface AlertService
{
	/**
	 * percent is a progress value for the given component, shown alongside message.
	 */
	public void setAlertPercent(Component alertees, String message, int percent);

	public void setAlertMessage(Component alertees, String message);

	public void alertDone(Component alertees);

}
