/*
 * Queues HL7 messages and delivers them over TCP on a background sender thread, while a second
 * thread collects the replies. sendMessage checks the frame, appends {host, port, message, id} to
 * a shared queue under snycLock, fires an accept event and wakes PostMan. PostMan takes queued
 * entries in order, opens a socket, hands its input stream to PostBox, writes the bytes and fires
 * a sent event. PostBox waits for registered streams, polls each until data arrives, reads it and
 * fires a reply event. Each event goes to the optional viewer first, then to every registered
 * listener in order, stamped with the current time.
 */
package com.hl7.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

public class HL7Postman
{

	/**
	 * Two hours in milliseconds (2*60*60*1000 = 7,200,000); an idle PostMan re-checks the queue at
	 * least this often even without a wakeup.
	 */
	private static long WAIT = 2*60*60*1000;
    /**
     * Static, so ids count up across all instances; each accepted message takes the current value
     * as its id before it is incremented.
     */
    private static long REQID = 0;

	private static final String FS = "\u001C";
	private static final String CR = "\r";

	/**
	 * Both thread loops keep running only while this is true.
	 */
	private boolean processing = false;
	/**
	 * Guards messageQueue between callers of sendMessage and the PostMan thread.
	 */
	private Object snycLock = new Object();
	private PostMan postman = null;
	private PostBox postbox = null;

	private String host = null;
	private String port = null;

	private Vector messageQueue = null;
	private Vector listeners = null;
	private HL7PostmanViewer viewer = null;

	/**
	 * Fields and the viewer are set before the threads start, because both threads read them from
	 * the owner.
	 */
	private HL7Postman(String _host, String _port, boolean ifViewer)
	{
		host = _host;
		port = _port;

		processing = true;

		if (ifViewer)
		{
			viewer = new HL7PostmanViewer();
		}
		postman = new PostMan(this);
		postman.setDaemon(true);
		postman.start();

		postbox = new PostBox(this);
		postbox.setDaemon(true);
		postbox.start();
	}

	/**
	 * The numeric id becomes a string here, so every event carries ids as strings.
	 */
	private void fireRequestAcceptEvent(long id)
	{
		long when = System.currentTimeMillis();

		if (viewer != null)
		{
			viewer.acceptRequest(id + "", when);
		}
		if (listeners != null)
		{
			int size = listeners.size();
			for (int i = 0; i < size; i++)
			{
				((HL7PostmanIntf) listeners.get(i)).acceptRequest(
					id + "",
					when);
			}
		}
	}

	private void fireRequestSentEvent(String id, String msg)
	{
		long when = System.currentTimeMillis();

		if (viewer != null)
		{
			viewer.sendRequest(id, msg, when);
		}
		if (listeners != null)
		{
			int size = listeners.size();
			for (int i = 0; i < size; i++)
			{
				((HL7PostmanIntf) listeners.get(i)).sendRequest(
					id, msg,
					when);
			}
		}
	}

	private void fireSenderReplyEvent(String id, String msg)
	{
		long when = System.currentTimeMillis();

		if (viewer != null)
		{
			viewer.senderReplay(id, msg, when);
		}
		if (listeners != null)
		{
			int size = listeners.size();
			for (int i = 0; i < size; i++)
			{
				((HL7PostmanIntf) listeners.get(i)).senderReplay(
					id, msg,
					when);
			}
		}
	}

	private void fireErrorInfoEvent(String id, String emsg)
	{
		long when = System.currentTimeMillis();

		if (viewer != null)
		{
			viewer.errorInformation(id, emsg, when);
		}
		if (listeners != null)
		{
			int size = listeners.size();
			for (int i = 0; i < size; i++)
			{
				((HL7PostmanIntf) listeners.get(i)).errorInformation(
					id, emsg,
					when);
			}
		}
	}

	/**
	 * Requires the FS then CR trailer; a null message throws NullPointerException.
	 */
	private boolean validateMessage(String msg)
	{
		return msg.endsWith(FS + CR);
	}

	/**
	 * First-in, first-out removal; null means the queue is absent or empty, which PostMan treats
	 * as a cue to sleep.
	 */
	private String[] receiveMessage()
	{
		String[] message = null;
		synchronized (snycLock)
		{
			if (messageQueue == null || messageQueue.size() == 0)
			{
				message = null;
			}
			else
			{
				message = (String[]) messageQueue.get(0);
				messageQueue.remove(0);
			}
		}
		return message;
	}


	/**
	 * The program names are only checked for null; the queued entry always targets this instance's
	 * host and port. Returns 1 when queued, -1 otherwise.
	 */
	public int sendMessage(String _formProgram, String _toProgram, String message)
	{
		if (validateMessage(message) && _formProgram != null && _toProgram != null)
		{
			synchronized (snycLock)
			{
				if (messageQueue == null)
				{
					messageQueue = new Vector();
				}

				messageQueue.addElement(new String[] {
					host, port, message, REQID+""});
			}

			// Fired after the lock is released, so listeners run on the caller's thread without
			// holding snycLock.
			fireRequestAcceptEvent(REQID++);

			if (postman != null)
			{
				postman.wakeup();
			}
			return 1;
		}
		else
		{
			return -1;
		}

	}

	/**
	 * Needs host and port to be set in addition to a valid trailer.
	 */
	public int sendMessage(String msg)
	{
		if (validateMessage(msg) && (host != null) && (port != null))
		{
			synchronized (snycLock)
			{
				if (messageQueue == null)
				{
					messageQueue = new Vector();
				}

				messageQueue.addElement(new String[] {
					host, port, msg, REQID+""});
			}

			fireRequestAcceptEvent(REQID++);

			if (postman != null)
			{
				postman.wakeup();
			}
			return 1;
		}
		else
		{
			return -1;
		}
	}

	public boolean addListener(HL7PostmanIntf listener)
	{
		if (this.listeners == null)
		{
			this.listeners = new Vector();
		}
		return this.listeners.add(listener);
	}

	public boolean removeListener(HL7PostmanIntf listener)
	{
		if (this.listeners == null)
		{
			return false;
		}
		else
		{
			return this.listeners.remove(listener);
		}
	}

	public HL7PostmanViewer getViewer()
	{
		return this.viewer;
	}

	public static HL7Postman newInstance(String _host, String _port, HL7PostmanIntf listener, boolean needViewer)
	{
		HL7Postman postman = new HL7Postman(_host, _port, needViewer);
		postman.addListener(listener);
		return postman;
	}

	private static class PostMan extends Thread
	{
		private boolean active = false;
		private boolean pending = false;
		private final HL7Postman owner;

		private PostMan(HL7Postman outter)
		{
			this.owner = outter;
			active = true;
		}

		/**
		 * If a wakeup arrived while the thread was busy, pending is already true and the wait is
		 * skipped, so a message queued between an empty receiveMessage and wait() is not left
		 * waiting for the timeout.
		 */
		private void sleeping()
		{
			synchronized (this)
			{
				try
				{
					active = false;
					if (!pending)
					{
						this.wait(WAIT);
					}
					pending = false;
					active = true;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * pending is always recorded; notify is only needed when the thread is inside wait (active
		 * false).
		 */
		private void wakeup()
		{
			synchronized (this)
			{
				pending = true;
				if (!active)
				{
					this.notify();
				}
			}
		}

		/**
		 * The reply stream is registered before the write so PostBox is already watching when the
		 * answer comes. On success the socket stays open; PostBox closes its input stream, which
		 * also closes the socket. Example: port "70000" parses but the Socket constructor rejects
		 * it with IllegalArgumentException, landing in the last catch.
		 */
		private void postMessage(String _ip, String _port, String msg, String id)
		{
			Socket sender = null;
			try
			{
				sender =
					new Socket(_ip, Integer.parseInt(_port));

				InputStream in = sender.getInputStream();
				OutputStream out = sender.getOutputStream();

				owner.postbox.setInputStream(id, in);
				out.write(msg.getBytes());

				in = null;
				out = null;
				sender = null;

				owner.fireRequestSentEvent(id, msg);
			}
			catch (NumberFormatException e)
			{
				owner.fireErrorInfoEvent(
					id,
					"PostMan(Thread).postMessage:Failed to translate port number");
			}
			catch (UnknownHostException e)
			{
				owner.fireErrorInfoEvent(
					id,
					"PostMan(Thread).postMessage:Unknow host name/IP address");
			}
			catch (IOException e)
			{
				owner.fireErrorInfoEvent(
					id,
					"PostMan(Thread).postMessage:Failed to send message");
				if (sender != null)
				{
					try
					{
						sender.close();
					}
					catch (IOException e2)
					{
					}
				}
			}
			catch (Exception e)
			{
				owner.fireErrorInfoEvent(
					id,
					"PostMan(Thread).postMessage:Failed to parse port string");
			}
		}

		/**
		 * Sends one message per pass and sleeps only once the queue is empty.
		 */
		public void run()
		{
			while (owner.processing)
			{
				String[] msgInfo = owner.receiveMessage();
				if (msgInfo != null)
				{
					postMessage(msgInfo[0], msgInfo[1], msgInfo[2], msgInfo[3]);
				}
				else
				{
					sleeping();
				}
			}
		}
	}

	private static class PostBox extends Thread
	{
		private boolean active = false;
		private InputStream inputStream = null;
		private String id = null;
		/**
		 * Pending {id, stream} pairs, served in the order PostMan registered them.
		 */
		private final Vector replies = new Vector();
		private final HL7Postman owner;

		private PostBox(HL7Postman outter)
		{
			this.owner = outter;
			active = true;

			inputStream = null;
			id = null;
		}

		private void setInputStream(String repId, InputStream _in)
		{
			synchronized (this)
			{
				replies.addElement(new Object[] {repId, _in});
			}

			this.wakeup();
		}

		/**
		 * Skips the wait if replies are already queued, so a wakeup that came before this call is
		 * not lost.
		 */
		private void sleeping()
		{
			synchronized (this)
			{
				try
				{
					active = false;
					if (replies.isEmpty())
					{
						this.wait();
					}
					active = true;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

		}

		/**
		 * Used only for polling; always waits the full time unless notified.
		 */
		private void sleeping(long time)
		{
			synchronized (this)
			{
				try
				{
					active = false;
					this.wait(time);
					active = true;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

		}

		private void wakeup()
		{
			synchronized (this)
			{
				if (!active)
				{
					this.notify();
				}
			}

		}

		private String getReading(InputStream in) throws IOException
		{

			InputStreamReader isReader = new InputStreamReader(in);
			BufferedReader reader = new BufferedReader(isReader);
			StringBuffer buffer = new StringBuffer();

			String line;
			while ((line = reader.readLine()) != null)
			{
				buffer.append(line + "\r");
				if (line.indexOf(FS) >= 0)
				{
					break;
				}
			}

			isReader = null;
			reader = null;
			return buffer.toString();
		}

		/**
		 * After each wakeup the empty check covers wakeups that found nothing to do. available()
		 * is polled once a second until bytes arrive; the stream is closed in finally whether
		 * reading succeeded or failed.
		 */
		public void run()
		{
			while (owner.processing)
			{
				sleeping();

				synchronized (this)
				{
					if (replies.isEmpty())
					{
						continue;
					}
					Object[] next = (Object[]) replies.remove(0);
					id = (String) next[0];
					inputStream = (InputStream) next[1];
				}

				try
				{
					while (inputStream.available() <= 0)
					{
						sleeping(1000);
					}

					owner.fireSenderReplyEvent(id, getReading(inputStream));
				}
				catch (IOException e1)
				{
					owner.fireErrorInfoEvent(
						id,
						"PostBox(Thread):Failed to accept reply message");
				}
				finally
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e2)
					{
					}
				}
			}
		}
	}
}
