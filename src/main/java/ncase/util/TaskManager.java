/*
 * Reads mail and monitoring settings, using defaults when they are unset, and wires an error-event
 * monitor to a notifier registered as its listener, with one recipient. The monitor starts first
 * and the notifier second, each with its own refresh rate and the shared debug flag.
 */
package ncase.util;

/**
 * Set up error event monitoring and mail notification
 */
public class TaskManager {

	private ErrorEventMonitor eem;
	private Notifier not;

	public TaskManager() {

		String host = NCaseUI.getString("notifier.host","localhost");
		String name = NCaseUI.getString("notifier.fromname","NO REPLY - Acme Notifier");
		String address = NCaseUI.getString("notifier.fromaddress","notifier@vendor.example");
		String toName = NCaseUI.getString("notifier.toname","Acme Support");
		String toAddress = NCaseUI.getString("notifier.toaddress","support@vendor.example");
		boolean debug = NCaseUI.getBoolean("taskMan.debug",false);

		not = new Notifier();
		not.setHost(host);
		not.setFrom(name,address);
		not.addNotificationRecipient(toName,toAddress);
		not.setRefreshRate(NCaseUI.getInteger("erroreventnotifier.refresh",90000));
		not.setDebug(debug);

		eem = new ErrorEventMonitor();
		eem.addMonitorListener(not);
		eem.includeMessage(NCaseUI.getBoolean("monitor.includemessage",true));
		eem.includePatientDetails(NCaseUI.getBoolean("monitor.includepatientdetails",true));
		eem.setRefreshRate(NCaseUI.getInteger("erroreventmonitor.refresh",90000));
		eem.setDebug(debug);
		eem.start();

		not.start();
	}
}
