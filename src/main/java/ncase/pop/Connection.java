package ncase.pop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way connection to a mail server, over which POP3 and SMTP talk.
 */
public abstract class Connection
{
	/**
	 * POP3 and SMTP call open, then setTimeout, and only then take the streams.
	 */
	public abstract void open(String serverName, int port) throws IOException;

	public abstract void close() throws IOException;

	/**
	 * Callers pass the timeout in milliseconds.
	 */
	public abstract void setTimeout(int timeOut) throws IOException;

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;
}
