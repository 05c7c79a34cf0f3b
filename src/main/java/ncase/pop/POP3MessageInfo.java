/*
 * Describes one mailbox message by its number plus either its size or its unique identifier; the
 * setters can fill whichever field the chosen constructor left unset.
 */
package ncase.pop;

public class POP3MessageInfo
{
	protected int	 _size = 0;
	protected int	 _number = 0;
	/**
	 * Stays null unless given through the identifier constructor or setUniqueIdentifier.
	 */
	protected String _identifier = null;

	protected POP3MessageInfo()
	{
	}

	public POP3MessageInfo(int num, int size)
	{
		_number = num;
		_size = size;
	}

	public POP3MessageInfo(int num, String id)
	{
		_number = num;
		_identifier = id;
	}

	public int getMessageSize()
	{
		return (_size);
	}

	public void setMessageSize(int s)
	{
		_size = s;
	}

	public String getUniqueIdentifier()
	{
		return (_identifier);
	}

	public void setUniqueIdentifier(String id)
	{
		_identifier = id;
	}

	public int getMessageNumber()
	{
		return (_number);
	}

	public void setMessageNumber(int n)
	{
		_number = n;
	}
}
