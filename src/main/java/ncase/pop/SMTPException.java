/*
 * Checked exception type that may carry a detail message or none.
 */
package ncase.pop;

public class SMTPException extends Exception
{
	public SMTPException()
	{
	}

	public SMTPException(String s)
	{
		super(s);
	}

}
