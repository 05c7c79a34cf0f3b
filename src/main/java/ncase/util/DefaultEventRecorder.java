package ncase.util;

import ncase.query.QueryFactory;
import ncase.tree.RisListModel;

/**
 * The recorder of this program's audit events: the RIS connection of the settings
 * (QueryFactory.getRisConnection), where it records events.
 */
public class DefaultEventRecorder {

	private static EventRecorder recorder;

	/**
	 * Looked up once and then kept; if the RIS connection records no events, nothing is kept and
	 * every call throws again.
	 */
	public static synchronized EventRecorder getRecorderInstance() throws Exception {
		if (recorder == null) {
			RisListModel ris = QueryFactory.getRisConnection();
			if (!(ris instanceof EventRecorder))
				throw new MessageException("DefaultEventRecorder: " + ris + " records no events");
			recorder = (EventRecorder) ris;
		}
		return recorder;
	}
}
