package ncase.protocol;

/**
 * Objects that register with a protocol will get updates
 * when the protocol has reason to believe something changed.
 */
public interface ProtocolListener
{
	/**
	 * Called once per fired event; exceptions thrown here are caught and printed by BasicProtocol,
	 * so one failing listener does not stop the others.
	 */
	public void protocolActionEvent(ProtocolEvent evt);
}
