package ncase.util;

/**
*	Exception carrying a message
*/
public class MessageException extends Exception
{
	/**
	*	Constructor.
	*/
	public MessageException(String message)
	{
		// Carries only the message text, with no cause.
		super(message);
	}
}
