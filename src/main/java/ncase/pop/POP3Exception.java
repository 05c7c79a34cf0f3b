package ncase.pop;

/**
 * Thrown when a POP3 server answers -ERR; the message holds the command and the answer.
 */
public class POP3Exception extends Exception
{
	public POP3Exception()
	{
	}

	/**
	 * POP3 builds the message from the shown command, a colon and the server's reply line.
	 */
	public POP3Exception(String s)
	{
		super(s);
	}
}
