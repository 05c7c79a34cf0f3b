/*
 * Provides a Connection over a plain TCP socket: open creates the socket, the stream getters and
 * setTimeout act on it, and close releases it. Before open or after close, the getters return null
 * and setTimeout does nothing.
 */
package ncase.pop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import ncase.util.NCaseUI;

public class SocketConnection extends Connection
{
	private Socket cSocket;

	public void setTimeout(int timeOut) throws IOException
	{
		if (cSocket != null)
		{
			cSocket.setSoTimeout(timeOut);
		}
	}

	public void open(String serverName, int port)
			throws IOException
	{
		try
		{
			cSocket = new Socket(serverName, port);
		} catch (SocketException socketEx)
		{
			// A message containing "Software caused" only adds a trace hint; the failure is still
			// rethrown below.
			if (socketEx.toString().indexOf("Software caused") >= 0)
			{
				NCaseUI.trace("SMTP", "open probably reset by local virus/mail scanner blocking outgoing port 25 or local firewall settings", 3);
			}
			// Only SocketException is wrapped here, so other IOExceptions from the Socket
			// constructor reach the caller unchanged.
			throw new IOException("SMTP open: " + socketEx);
		}
	}

	public void close() throws IOException
	{
		if (cSocket != null)
		{
			cSocket.close();
			// Clearing the field makes a second close a no-op and makes later stream getters
			// return null.
			cSocket = null;
		}
	}

	public InputStream getInputStream() throws IOException
	{
		if (cSocket != null)
			return cSocket.getInputStream();
		return null;
	}

	public OutputStream getOutputStream() throws IOException
	{
		if (cSocket != null)
			return cSocket.getOutputStream();
		return null;
	}
}
