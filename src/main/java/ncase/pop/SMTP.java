/*
 * Builds a MIME message from fields set by the caller (sender, To, Cc, Bcc and Reply-To lists,
 * subject, body, extra header fields, attachments) and sends it over SMTP. send opens a Session:
 * it connects, tries EHLO and falls back to HELO, and logs in if needed. transfer then sends MAIL
 * FROM, one RCPT TO per address, DATA, the bytes from getMessage in 4096-byte chunks, and the
 * closing dot. When keepOpen is true, send returns the Session so the next send can use the same
 * connection. The message fields are not reset by send; only the clear methods empty them, so a
 * second send repeats them. Listeners hear the start, each command and reply line, progress,
 * exceptions and completion.
 */
package ncase.pop;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import ncase.util.NCaseUI;

/**
 * An SMTP client (RFC 821/2821) over a SocketConnection that sends a MIME message: the body as
 * text and each attachment as a part whose Hdr fields (pj-type, pj-title, ...) become part
 * header fields. A user set with setUser logs in where the server offers AUTH, by the
 * mechanism of the Mail.to.auth setting (LOGIN or PLAIN).
 */
public class SMTP
{
	protected String host;
	protected int port = 25;
	protected int timeout = 0;
	protected String user;
	protected String password;
	protected String from;
	protected String fromName;
	protected String subject;
	protected String body;
	/**
	 * Each entry is a two-element array: the display name (may be null) and the address with
	 * whitespace trimmed, as built by add.
	 */
	protected Vector to = new Vector();
	protected Vector cc = new Vector();
	protected Vector bcc = new Vector();
	protected Vector replyTo = new Vector();
	/**
	 * Name/value pairs written after the fixed header fields, in the order added; a pair whose
	 * value is null or empty is dropped by writeField.
	 */
	protected Vector headers = new Vector();
	protected Vector attachments = new Vector();
	protected Vector listeners = new Vector();
	/**
	 * Static, so it is shared by every instance; two messages built in the same millisecond still
	 * get different boundaries.
	 */
	private static int boundaries = 0;

	public SMTP()
	{
	}

	public SMTP(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * The read timeout in milliseconds.
	 */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setUser(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	public void setFrom(String name, String address)
	{
		fromName = name;
		from = address;
	}

	public boolean addTo(String name, String address)
	{
		return add(to, name, address);
	}

	public boolean addCc(String name, String address)
	{
		return add(cc, name, address);
	}

	public boolean addBcc(String name, String address)
	{
		return add(bcc, name, address);
	}

	public boolean addReplyTo(String name, String address)
	{
		return add(replyTo, name, address);
	}

	private boolean add(Vector v, String name, String address)
	{
		// A null or blank address is refused with false, so no empty RCPT TO can be sent for it.
		if (address == null || address.trim().length() == 0)
			return false;
		v.addElement(new String[] { name, address.trim() });
		return true;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public void addHeaderField(String name, String value)
	{
		headers.addElement(new String[] { name, value });
	}

	public void addAttachment(MessagePart part)
	{
		attachments.addElement(part);
	}

	public void addAttachment(File file) throws IOException
	{
		MessagePart part = new MessagePart();
		// Reads the whole file into memory and base64-encodes it with no line breaks; writePart
		// later cuts the text into 76-character lines.
		part.append(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
		// The type is guessed from the file name's extension; when none is known,
		// application/octet-stream is used.
		part._content_type = URLConnection.guessContentTypeFromName(file.getName());
		if (part._content_type == null)
			part._content_type = "application/octet-stream";
		part._encoding = "base64";
		part._name = file.getName();
		part._filename = file.getName();
		attachments.addElement(part);
	}

	public void clearRecipients()
	{
		// Reply-To addresses are kept; clearReplyTo empties them.
		to.clear();
		cc.clear();
		bcc.clear();
	}

	public void clearReplyTo()
	{
		replyTo.clear();
	}

	public void clearHeaders()
	{
		headers.clear();
	}

	public void clearBody()
	{
		body = null;
	}

	public void clearAttachments()
	{
		attachments.clear();
	}

	public void addStatusListener(SMTPStatusListener l)
	{
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	protected void fire(MailStatusEvent e)
	{
		for (int i = 0; i < listeners.size(); i++)
			((SMTPStatusListener) listeners.elementAt(i)).smtpStatus(e);
	}

	public void send() throws IOException, SMTPException
	{
		send(null, false);
	}

	/**
	 * Sends the message, over the session of an earlier send when one is given.
	 * @param session null, or what an earlier send with keepOpen returned
	 * @param keepOpen true to keep the connection for the next send
	 * @return the session when keepOpen, else null
	 */
	public Object send(Object session, boolean keepOpen) throws IOException, SMTPException
	{
		Session s = (Session) session;
		fire(new MailStatusEvent(this, MailStatusEvent.START, subject));
		try
		{
			// A session passed in is reused as it is; no greeting or login is sent again.
			if (s == null)
				s = open();
			transfer(s);
		} catch (IOException e)
		{
			// On failure the connection is closed, even for a session the caller passed in. That
			// session has no connection afterwards and can't be used for another send.
			fire(new MailStatusEvent(this, MailStatusEvent.EXCEPTION, e.toString()));
			close(s);
			throw e;
		} catch (SMTPException e)
		{
			fire(new MailStatusEvent(this, MailStatusEvent.EXCEPTION, e.toString()));
			close(s);
			throw e;
		}
		fire(new MailStatusEvent(this, MailStatusEvent.DONE, subject));
		if (keepOpen)
			return s;
		close(s);
		return null;
	}

	/**
	 * Ends a session that send kept open; null is ignored.
	 */
	public void close(Object session) throws IOException
	{
		Session s = (Session) session;
		if (s == null || s.connection == null)
			return;
		try
		{
			// An error from QUIT is ignored so that the socket is closed in every case.
			s.command("QUIT", "QUIT", 221);
		} catch (Exception e)
		{
		} finally
		{
			s.connection.close();
			s.connection = null;
		}
	}

	protected Session open() throws IOException, SMTPException
	{
		// Checked before any socket is opened.
		if (host == null)
			throw new SMTPException("SMTP: no host");
		Session s = new Session();
		s.connection = new SocketConnection();
		s.connection.open(host, port);
		s.connection.setTimeout(timeout);
		s.in = new BufferedReader(new InputStreamReader(s.connection.getInputStream(), "ISO-8859-1"));
		s.out = s.connection.getOutputStream();
		try
		{
			s.reply("connect", 220);
			String me = getLocalHost();
			String ehlo;
			try
			{
				// The reply is upper-cased so AUTH and the names of the mechanisms are found
				// whatever case the server uses. A reply code other than 250 makes this fall back
				// to HELO.
				ehlo = s.command("EHLO " + me, "EHLO " + me, 250).toUpperCase();
			} catch (SMTPException e)
			{
				ehlo = s.command("HELO " + me, "HELO " + me, 250).toUpperCase();
			}
			int auth = ehlo.indexOf("AUTH");
			// Logs in only when a user is set and the reply lists AUTH; otherwise the message is
			// sent without authentication.
			if (user != null && user.length() > 0 && auth >= 0)
				login(s, ehlo.substring(auth));
		} catch (SMTPException e)
		{
			close(s);
			throw e;
		}
		return s;
	}

	private void login(Session s, String offered) throws IOException, SMTPException
	{
		// Keeps only the AUTH line. For example, a reply of "250-AUTH LOGIN PLAIN" then "250 OK",
		// cut from AUTH, becomes "AUTH LOGIN PLAIN".
		offered = offered.substring(0, (offered + "\n").indexOf('\n'));
		boolean plain = "PLAIN".equals(NCaseUI.getString("Mail.to.auth", "LOGIN"));
		// If the server does not list the configured mechanism, the other one is used. For
		// example, with the setting PLAIN and an offer of "AUTH LOGIN", LOGIN is used.
		if (plain ? offered.indexOf("PLAIN") < 0 : offered.indexOf("LOGIN") < 0)
			plain = !plain;
		Base64.Encoder b64 = Base64.getEncoder();
		String pw = (password == null) ? "" : password;
		// PLAIN sends one base64 string of NUL, user, NUL, password and expects 235. LOGIN answers
		// two 334 prompts with the user and then the password. The shown texts keep both out of
		// the status events.
		if (plain)
			s.command("AUTH PLAIN " + b64.encodeToString(("\0" + user + "\0" + pw).getBytes("UTF-8")), "AUTH PLAIN", 235);
		else
		{
			s.command("AUTH LOGIN", "AUTH LOGIN", 334);
			s.command(b64.encodeToString(user.getBytes("UTF-8")), "(user)", 334);
			s.command(b64.encodeToString(pw.getBytes("UTF-8")), "(password)", 235);
		}
	}

	protected void transfer(Session s) throws IOException, SMTPException
	{
		// Checked before MAIL FROM, so nothing is sent for a message without recipients.
		if (to.size() + cc.size() + bcc.size() == 0)
			throw new SMTPException("SMTP: no recipients");
		s.command("MAIL FROM:<" + from + ">", "MAIL FROM:<" + from + ">", 250);
		// Bcc addresses receive a RCPT TO but never appear in the header, which holds only To and
		// Cc.
		Vector all = new Vector(to);
		all.addAll(cc);
		all.addAll(bcc);
		for (int i = 0; i < all.size(); i++)
		{
			String rcpt = "RCPT TO:<" + ((String[]) all.elementAt(i))[1] + ">";
			s.command(rcpt, rcpt, 250);
		}
		s.command("DATA", "DATA", 354);
		// The whole message is built in memory first, so the total size is known for the progress
		// events.
		byte msg[] = getMessage();
		for (int done = 0; done < msg.length; )
		{
			// For example, a 10000-byte message goes out as 4096, 4096 and 1808 bytes, each chunk
			// followed by an event with its size, the bytes done and the total.
			int n = Math.min(4096, msg.length - done);
			s.out.write(msg, done, n);
			done += n;
			fire(new MailStatusEvent(this, n, done, msg.length));
		}
		// getMessage ends with CRLF, so this dot forms the end-of-data line; the server accepts
		// the message with 250.
		s.command(".", ".", 250);
	}

	/**
	 * The message as sent after DATA: CRLF line ends and dot stuffing, without the final dot.
	 */
	protected byte[] getMessage() throws IOException
	{
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		// writeField skips null and empty values, so an empty cc list (format gives "") writes no
		// Cc line.
		writeField(msg, "Date", Utilities.getFormattedDate(new Date()));
		// format returns null when no from address is set, so no From line is written then.
		writeField(msg, "From", format(new String[] { fromName, from }));
		writeField(msg, "To", format(to));
		writeField(msg, "Cc", format(cc));
		writeField(msg, "Reply-To", format(replyTo));
		writeField(msg, "Subject", subject);
		writeField(msg, "X-Mailer", "pukka-j-" + NCaseUI.version);
		for (int i = 0; i < headers.size(); i++)
		{
			String field[] = (String[]) headers.elementAt(i);
			writeField(msg, field[0], field[1]);
		}
		writeField(msg, "MIME-Version", "1.0");
		// With no attachments, the text part's Content-Type and Content-Transfer-Encoding go
		// straight into the message header, followed by the blank line and the body.
		if (attachments.size() == 0)
		{
			writePart(msg, new MessagePart(body == null ? "" : body, "text/plain", null));
			return msg.toByteArray();
		}
		// The boundary is made from the current time plus the static counter.
		String boundary = "----=_pj_" + System.currentTimeMillis() + "_" + (boundaries++);
		writeField(msg, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
		writeLine(msg, "", null);
		writeLine(msg, "This is a multi-part message in MIME format.", null);
		// A null body gives no text part at all, while an empty string still gives an empty
		// text/plain part.
		if (body != null)
		{
			writeLine(msg, "--" + boundary, null);
			writePart(msg, new MessagePart(body, "text/plain", null));
		}
		for (int i = 0; i < attachments.size(); i++)
		{
			writeLine(msg, "--" + boundary, null);
			writePart(msg, (MessagePart) attachments.elementAt(i));
		}
		// The closing delimiter, which ends with two dashes.
		writeLine(msg, "--" + boundary + "--", null);
		return msg.toByteArray();
	}

	private void writePart(ByteArrayOutputStream msg, MessagePart part) throws IOException
	{
		// The charset and the quoted name are appended as parameters. A null encoding is skipped
		// by writeField, so no Content-Transfer-Encoding line is written then.
		String ct = part.getContentType();
		if (part.getCharset() != null)
			ct += "; charset=" + part.getCharset();
		if (part.getName() != null)
			ct += "; name=\"" + part.getName() + "\"";
		writeField(msg, "Content-Type", ct);
		writeField(msg, "Content-Transfer-Encoding", part.getEncoding());
		if (part._filename != null)
			writeField(msg, "Content-Disposition", "attachment; filename=\"" + part._filename + "\"");
		// Hdr keys such as pj-title become part header fields. Keys beginning with content- are
		// skipped because those fields were written just above from the part's own values.
		if (part.getHdr() != null)
		{
			Enumeration e = part.getHdr().keys();
			while (e.hasMoreElements())
			{
				String k = (String) e.nextElement();
				if (!k.startsWith("content-"))
					writeField(msg, k, part.getHdr().getString(k));
			}
		}
		writeLine(msg, "", null);
		String text = part.getText();
		if ("base64".equalsIgnoreCase(part.getEncoding()))
		{
			// Whitespace is removed and the text is cut into 76-character lines; for example, 200
			// characters give lines of 76, 76 and 48.
			text = text.replaceAll("\\s", "");
			for (int i = 0; i < text.length(); i += 76)
				writeLine(msg, text.substring(i, Math.min(text.length(), i + 76)), null);
		}
		else
		{
			// Accepts CRLF or LF line ends. The -1 limit keeps trailing empty strings, so text
			// ending in a newline gives a final empty line.
			String lines[] = text.split("\r?\n", -1);
			for (int i = 0; i < lines.length; i++)
				writeLine(msg, lines[i], part.getCharset());
		}
	}

	private void writeField(ByteArrayOutputStream msg, String name, String value) throws IOException
	{
		if (value != null && value.length() > 0)
			writeLine(msg, name + ": " + value, null);
	}

	private void writeLine(ByteArrayOutputStream msg, String line, String charset) throws IOException
	{
		// Dot stuffing: a line starting with a dot gets one more, so the server can't take it for
		// the end-of-data line.
		if (line.startsWith("."))
			msg.write('.');
		// Header lines and base64 lines have no charset and are written as ISO-8859-1; text lines
		// use the part's charset when it is set.
		msg.write(line.getBytes(charset == null ? "ISO-8859-1" : charset));
		msg.write('\r');
		msg.write('\n');
	}

	private static String format(Vector v)
	{
		String s = "";
		for (int i = 0; i < v.size(); i++)
			s += (i > 0 ? ", " : "") + format((String[]) v.elementAt(i));
		return s;
	}

	private static String format(String address[])
	{
		if (address[1] == null)
			return null;
		// With no name, the bare address is used; otherwise it is written as "name" <address>.
		if (address[0] == null || address[0].length() == 0)
			return address[1];
		return "\"" + address[0] + "\" <" + address[1] + ">";
	}

	private static String getLocalHost()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e)
		{
			// Any failure to resolve the local name gives "localhost" for EHLO and HELO.
			return "localhost";
		}
	}

	/**
	 * An open connection to the server, kept from one send to the next.
	 */
	protected class Session
	{
		Connection connection;
		BufferedReader in;
		OutputStream out;

		/**
		 * Sends a command and reads its reply, which must have the code expected.
		 * @param shown the command as told to the listeners, without secrets
		 * @return the text of the reply, lines joined by newlines
		 */
		String command(String cmd, String shown, int expected) throws IOException, SMTPException
		{
			fire(new MailStatusEvent(SMTP.this, MailStatusEvent.COMMAND, shown));
			out.write((cmd + "\r\n").getBytes("ISO-8859-1"));
			out.flush();
			return reply(shown, expected);
		}

		String reply(String shown, int expected) throws IOException, SMTPException
		{
			String text = "";
			String line;
			do
			{
				line = in.readLine();
				if (line == null)
					throw new IOException("SMTP connection closed by " + host);
				fire(new MailStatusEvent(SMTP.this, MailStatusEvent.RESPONSE, line));
				text += (text.length() > 0 ? "\n" : "") + line;
			} while (line.length() > 3 && line.charAt(3) == '-');
			// Only the last line's code is compared with the expected code, as a prefix of that
			// line.
			if (!line.startsWith("" + expected))
				throw new SMTPException(shown + ": " + text);
			return text;
		}
	}
}
