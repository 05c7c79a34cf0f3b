package ncase.util;

/**
 * Records an audit event (a row of the RIS EventTable).
 */
public interface EventRecorder {

	/**
	 * Each argument fills one field of the event row; a failure to store it is thrown.
	 */
	public void addEvent(String date, String time, String level, String type, String agent,
			String source, String object, String status, String target, String count,
			String text, String recipient, String userID, String optional, String agentType,
			String priority, String eventOwner, String eventGroup, String extra) throws Exception;
}
