package ncase.pop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.util.Hdr;

/**
 * A POP3 client (RFC 1939) over a SocketConnection. Status listeners hear the commands and
 * replies and the progress of listHeaders; the listener given to retrieveMessage hears the
 * progress of that message.
 */
public class POP3
{
	protected String host;
	protected int port;
	protected int timeout = 0;
	protected Connection connection;
	protected BufferedReader in;
	protected OutputStream out;
	protected Vector listeners = new Vector();

	public POP3(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/**
	 * The read timeout in milliseconds; kept for the next connect when not connected.
	 */
	public void setTimeout(int timeout) throws IOException
	{
		this.timeout = timeout;
		if (connection != null)
			connection.setTimeout(timeout);
	}

	/**
	 * Each connect opens a new connection and applies the timeout stored by setTimeout.
	 */
	public void connect() throws IOException, POP3Exception
	{
		connection = new SocketConnection();
		connection.open(host, port);
		connection.setTimeout(timeout);
		in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
		out = connection.getOutputStream();
		// Reads the greeting. A greeting that is not +OK throws before any command is sent.
		reply("connect");
	}

	public void login(String user, String password) throws IOException, POP3Exception
	{
		command("USER " + user, "USER " + user);
		// Listeners see only "PASS", never the password.
		command("PASS " + password, "PASS");
	}

	public POP3MailboxInfo getMailboxInfo() throws IOException, POP3Exception
	{
		// The STAT reply holds the count and total size, e.g. "2 320" gives 2 messages of 320
		// bytes.
		StringTokenizer st = new StringTokenizer(command("STAT", "STAT"));
		int count = Integer.parseInt(st.nextToken());
		return new POP3MailboxInfo(count, Integer.parseInt(st.nextToken()));
	}

	/**
	 * The header of message n, with Message-num set to n and Message-uid to its unique id
	 * where the server gives one.
	 */
	public Hdr listHeader(int n) throws IOException, POP3Exception
	{
		// TOP with 0 lines returns the header and no body lines.
		command("TOP " + n + " 0", "TOP " + n + " 0");
		Vector lines = readLines(null, 0);
		Hdr h = new Hdr();
		POP3MailMessage.readHeader(lines, 0, lines.size(), h);
		h.put("Message-num", "" + n);
		// One UIDL command per message. The uid is left out when the server refuses UIDL.
		POP3MessageInfo info = getUniqueIdentifier(n);
		if (info != null)
			h.put("Message-uid", info.getUniqueIdentifier());
		return h;
	}

	public Hdr[] listHeaders() throws IOException, POP3Exception
	{
		int count = getMailboxInfo().getMessageCount();
		Hdr hs[] = new Hdr[count];
		// POP3 numbers messages from 1, so index i is message i + 1.
		for (int i = 0; i < count; i++)
		{
			hs[i] = listHeader(i + 1);
			fire(new MailStatusEvent(this, i + 1, count));
		}
		return hs;
	}

	/**
	 * UIDL n, or null when the server does not keep unique ids.
	 */
	protected POP3MessageInfo getUniqueIdentifier(int n) throws IOException
	{
		try
		{
			StringTokenizer st = new StringTokenizer(command("UIDL " + n, "UIDL " + n));
			// The UIDL reply is "n uid".
			return new POP3MessageInfo(Integer.parseInt(st.nextToken()), st.nextToken());
		} catch (POP3Exception e)
		{
			return null;
		}
	}

	public POP3MailMessage retrieveMessage(int n, POP3StatusListener listener)
		throws IOException, POP3Exception
	{
		// The LIST reply "n size" gives the size used only for the progress events.
		StringTokenizer st = new StringTokenizer(command("LIST " + n, "LIST " + n));
		POP3MessageInfo info = new POP3MessageInfo(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
		command("RETR " + n, "RETR " + n);
		return new POP3MailMessage(readLines(listener, info.getMessageSize()));
	}

	public void deleteMessage(int n) throws IOException, POP3Exception
	{
		command("DELE " + n, "DELE " + n);
	}

	public void logout() throws IOException, POP3Exception
	{
		command("QUIT", "QUIT");
	}

	public void disconnect() throws IOException
	{
		if (connection != null)
			connection.close();
		connection = null;
	}

	public void addStatusListener(POP3StatusListener l)
	{
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	public void removeStatusListener(POP3StatusListener l)
	{
		listeners.removeElement(l);
	}

	protected void fire(MailStatusEvent e)
	{
		for (int i = 0; i < listeners.size(); i++)
			((POP3StatusListener) listeners.elementAt(i)).pop3Status(e);
	}

	/**
	 * Sends a command and reads its +OK reply, whose text it returns.
	 * @param shown the command as told to the listeners, without a password
	 */
	protected String command(String cmd, String shown) throws IOException, POP3Exception
	{
		// out is null until connect has run.
		if (out == null)
			throw new IOException("POP3 not connected to " + host);
		fire(new MailStatusEvent(this, MailStatusEvent.COMMAND, shown));
		out.write((cmd + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
		return reply(shown);
	}

	protected String reply(String shown) throws IOException, POP3Exception
	{
		String line = in.readLine();
		if (line == null)
			throw new IOException("POP3 connection closed by " + host);
		fire(new MailStatusEvent(this, MailStatusEvent.RESPONSE, line));
		if (!line.startsWith("+OK"))
			throw new POP3Exception(shown + ": " + line);
		// Drops the "+OK", e.g. "+OK 2 320" gives "2 320".
		return line.substring(3).trim();
	}

	/**
	 * Reads the lines of a multi-line reply up to the line holding only a dot, removing the
	 * dot stuffing, and tells the listener the bytes read so far of size.
	 */
	protected Vector readLines(POP3StatusListener listener, int size) throws IOException
	{
		Vector lines = new Vector();
		int total = 0;
		int told = 0;
		String line;
		while ((line = in.readLine()) != null && !line.equals("."))
		{
			// Adds 2 for the CRLF that readLine strips. The count is taken before the dot is
			// removed.
			total += line.length() + 2;
			if (line.startsWith("."))
				line = line.substring(1);
			lines.addElement(line);
			// Progress is told at most once per 4096 counted characters.
			if (listener != null && size > 0 && total - told >= 4096)
			{
				// Capped at size, since the counted characters can exceed the size LIST gave.
				listener.pop3Status(new MailStatusEvent(this, total - told, Math.min(total, size), size));
				told = total;
			}
		}
		// The stream ended before the terminating dot.
		if (line == null)
			throw new IOException("POP3 connection closed by " + host);
		// The final event reports whatever was left untold, so the last event always reaches
		// min(total, size).
		if (listener != null && size > 0)
			listener.pop3Status(new MailStatusEvent(this, total - told, Math.min(total, size), size));
		return lines;
	}
}
