/*
 * Holds a mailbox's message count and total size; both stay zero unless the two-argument
 * constructor sets them.
 */
package ncase.pop;

public class POP3MailboxInfo
{
	protected int _size  = 0;
	protected int _count = 0;

	public POP3MailboxInfo()
	{
	}

	public POP3MailboxInfo(int c, int s)
	{
		_count = c;
		_size = s;
	}

	public int getMessageCount()
	{
		return (_count);
	}

	public int getMailboxSize()
	{
		return (_size);
	}
}
