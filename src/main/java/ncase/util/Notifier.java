package ncase.util;

import java.io.IOException;
import java.util.Vector;

import ncase.pop.SMTP;
import ncase.pop.SMTPException;

/**
 *	Sends registered monitor events as e-mail notifications
 */
public class Notifier extends TaskManagerThread implements MonitorListener {
	private SMTP emailer;
	/** Will be used as a flag to indicate if the list is being reloaded */
	private boolean isReloading = false;
	/** The list of all unsent events */
	private Vector vctToGo;
	/** A buffer vector for new events that will be written to vctToGo if 
	 * unlocked */
	private Vector vctPending;
// ----------------------------------------
	/**
	 *	Constructor
	 */
	public Notifier() {
		if (debug) NCaseUI.trace("Notifier", "Initialising Notifier", 
				3);
		emailer = new SMTP();
		vctToGo = null;
		vctPending = null;
	}

// ----------------------------------------
	/**
	 *	Periodically sends the queued events
	 *
	 */
	public void run() {
		isRunning=true;

		while (!finishThread) {
			try {
				// moving new jobs from pending to active list
				if (vctPending != null) {
					// The flag holds registerNotification back while vctPending is copied and
					// cleared, so an event added between the clone and the clear is not lost.
					isReloading = true;
					// The one second wait comes after the flag is raised so that a caller already
					// past its isReloading check can finish adding before the copy is taken.
					sleep(1000);
					// New events are appended to vctToGo, so events that failed to send on the
					// last pass stay queued for the next one.
					if (vctToGo == null)
						vctToGo = (Vector)vctPending.clone();
					else
						vctToGo.addAll(vctPending);
					vctPending.clear();
					isReloading = false;
				}
				if (vctToGo != null) {
					// The loop counts down because sent events are removed as it goes, and
					// counting up would skip the element after each removal.
					for (int i=vctToGo.size()-1;i>=0;i--) {
						MonitorEvent event = (MonitorEvent)vctToGo.elementAt(i);

						setSubject(event.getSubject());
						setBody(event.getBody());

						// performing task
						try {
							if (debug) NCaseUI.trace("Notifier", "Sending notification... " + 
									event.getSubject(), 
									3);
							send();
							// An event is removed only after send returns; after an IOException or
							// SMTPException it stays in vctToGo for the next pass.
							vctToGo.remove(event);
						} catch (IOException ex1) {
							NCaseUI.trace("Notifier", "run IOException: " + ex1, 
									2);
						} catch (SMTPException ex1) {
							NCaseUI.trace("Notifier", "run SMTPException: " + ex1,
									2);
						}
					}
				}
				sleep(refreshRate);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		isRunning=false;
	}
// ----------------------------------------
	/**
	 *	Register a new Event
	 *
	 *	@param event the {@link MonitorEvent}
	 */

	public void registerNotification(MonitorEvent event) {
		if (vctPending == null)
			vctPending = new Vector();
		// This waits while run is swapping the lists; the check and the add that follows are not
		// done as one step.
		while (isReloading) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		vctPending.add(event);
	}

// ----------------------------------------
	/**
	 *	Protected to encapsulate communication interface with SMTP server
	 *
	 */
	protected void setHost(String host)
	{
		emailer.setHost(host);
	}
// ----------------------------------------
	protected void setFrom(String address, String name)
	{
		emailer.setFrom(address, name);
	}
// ----------------------------------------
	protected boolean addNotificationRecipient(String address, String name)
	{
		return emailer.addTo(address, name);
	}
// ----------------------------------------
	protected void setSubject(String subject)
	{
		emailer.setSubject(subject);
	}
// ----------------------------------------
	protected void setBody(String body) {
		emailer.setBody(body);
	}

// ----------------------------------------
	protected void send() throws IOException, SMTPException {
		emailer.send();
	}
}
