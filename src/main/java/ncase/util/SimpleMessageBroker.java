package ncase.util;

/**
A concrete instantiation of the MessageBroker interface which does nothing but fulfills the requirements
of the interface.  It does not process messages.
*/
public class SimpleMessageBroker implements MessageBroker
{
	
	/**
	 * @see ncase.util.MessageBroker#arrivalEvent(java.lang.Object, java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean arrivalEvent(Object subject, String uniqueId, String imageId, String event)
	{
		// No message is processed, so the arrival is never reported as handled.
		return false;
	}

	/**
	 * @see ncase.util.MessageBroker#sendMessage(java.lang.Object, java.lang.String)
	 */
	public String sendMessage(Object req, String app)
	{
		// Always null: no reply is produced for any request.
		return null;
	}
}
