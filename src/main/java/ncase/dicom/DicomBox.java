/*
 * Runs a DICOM storage box as a thread. run first starts a server thread that accepts connections
 * on the box port and hands each one to a service manager that stores data under root. It then
 * connects back to localhost on the same port as a client and forwards qualifying responses to
 * registered listeners as events. If the port is already bound, no server is started and the box
 * only listens as a client of whatever holds the port. Each constructor builds a default proxy
 * query for the box address, and close ends the listening loop and announces SERVICE_CLOSING.
 */
package ncase.dicom;

import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import ncase.query.DicomListModel;
import ncase.query.DicomStudyRootList;
import ncase.query.QueryFactory;
import ncase.tree.QueryListModel;
import ncase.util.DataSource;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

// title:        DicomBox
// description:
// A DicomBox is a Dicom server where one can send data to (to be stored)
// and it may also recall the data.  This is a generalization of the
// DicomCache.  For example, there is an InBox.  The InBox is
// where a Dicom server captures incoming data.
//

public class DicomBox extends Thread
	{
	/**
	 * Storage directory; by default the user root, the file separator and the id, so id dcminbox
	 * gives the user root plus /dcminbox. It is handed to the server when the server starts.
	 */
	protected	String			root;
	protected	boolean			doGzip			= true;
	protected	int				port			= 104;
	protected	ServerSocket	socket;
	protected	boolean			closed			= false;
	protected	Vector			listeners		= new Vector();
	protected	String			boxAE			= "BOXSCP";
	protected	String			boxClientAE		= "BOXSCU";
	protected	DataSource		ds;
	/**
	 * Built by makeDefaultQuery and left null if query creation fails, a case that size() checks.
	 */
	protected	QueryListModel	defaultQuery;
	protected	boolean			digestMode		= false;

	protected DicomServer dicomServer;

	protected	DicomBox(String id)
		{
		// Create the dicom box id descriptor
		super(id);
			
		// Set the file storage root
		root = NCaseUI.getUserRoot() + NCaseUI.getFileSeparator() + id;
		
		makeDefaultQuery();
		}

	protected	DicomBox(String id, int port)
		{
		// Create the dicom box id descriptor
		super(id + " - " + port);
			
		this.port = port;

		// Set the file storage root
		root = NCaseUI.getUserRoot() + NCaseUI.getFileSeparator() + id;
		
		makeDefaultQuery();
		}

	protected	DicomBox(String id, int port, String boxAE, String boxClientAE)
		{
		// Create the dicom box id descriptor
		super(id + "[" + boxAE + "<=" + boxClientAE + "] - " + port);
			
		this.port = port;

		// Set the file storage root
		root = NCaseUI.getUserRoot() + NCaseUI.getFileSeparator() + id;
		
		this.boxAE = boxAE;
		this.boxClientAE = boxClientAE;
		
		// Called last because the query string reads the port and both AE titles set above.
		makeDefaultQuery();
		}

	protected	DicomBox(String id, int port, String boxAE, String boxClientAE, String root)
		{
		// Create the dicom box id descriptor
		super(id + "[" + boxAE + "<=" + boxClientAE + "] - " + port + " " + root);

		this.port = port;
		this.boxAE = boxAE;
		this.boxClientAE = boxClientAE;
		this.root = root;
		
		makeDefaultQuery();
		}

	protected	DicomBox(String id, String dicomRoot)
		{
		// Create the dicom box id descriptor
		super(id + " - " + dicomRoot);
			
		// Set the file storage root
		root = dicomRoot;
		
		makeDefaultQuery();
		}

	public void addBoxListener(DicomEventListener l)
		{
		// Duplicates are ignored, so a listener is notified at most once per event.
		if (!listeners.contains(l)) listeners.addElement(l);
		}

	public void setGZip(boolean b)
		{
		doGzip = b;
		}

	public QueryListModel getBoxQuery()
		{
		return defaultQuery;
		}

	public DataSource getBoxDataSource()
		{
		return ds;
		}

	public int size()
		{
		if (defaultQuery == null) return 0;
		// Assumes the query factory returned a study root list; the count is whatever that list
		// holds.
		return ((DicomStudyRootList)defaultQuery).size();
		}

	public void setDigestMode(boolean b)
		{
		digestMode = b;
		}

	protected boolean startDicomServer()
		{
		// Repeat calls return true without opening a second socket.
		if (dicomServer != null)
			return true;
		try {
			// The backlog comes from the DicomCache.maxConnections setting, or 5 when it is unset.
			socket = new ServerSocket(port, NCaseUI.getInteger("DicomCache.maxConnections", 5));
			dicomServer = new DicomServer(this, socket, root);
			dicomServer.setGzip(doGzip);
			// The server takes this thread's daemon status, which close also checks before
			// shutting it down.
			dicomServer.setDaemon(isDaemon());
			dicomServer.start();
			}
		catch (BindException eb)
			{
			// If this port is already in use => assume another box is set up for it!
			System.out.println("DicomBox run(): DicomBox Is Already Running?");
			}
		catch (Exception e)
			{
			System.out.println("DicomBox run(): " + e);
			return false;
			}
		// Also reached after a bind failure, which leaves dicomServer null, so isMasterBox reports
		// false while run still connects as a client.
		return true;
		}

	public void run()
		{
		// Listening needs something bound to the port, so the server is started first.
		if (!startDicomServer()) return;
		listenForEvents();
		}

	protected void listenForEvents()
		{
		boolean connectionEstablished = false;

		try
			{
			Socket s = new Socket("localhost", port);

			PJRuntime.addOutConnection("localhost:" + port);
			// Set only once the socket has opened, so the out connection is removed at the end
			// only if it was registered.
			connectionEstablished = true;

			DicomServiceManager dsm = new DicomServiceManager(s, false);
			dsm.setDigestMode(digestMode);
			DicomPDU pdu = new DicomPDU(1, "PJ_SCP", "DCMBOX");
			pdu.setAbstractSyntax("1.2.826.0.1.3680043.2.526.5.1.4.5");
			pdu.setDigestMode(digestMode);
			if (dsm.associate(pdu))
				throw new DicomException("DicomBox associate failed");
			dsm.listen();
			// Runs until close sets closed; only responses carrying element [0x0089][0x0130] reach
			// listeners.
			while (!closed)
				{
				MessageItem item = dsm.readResponse();
				if (item.getString("[0x0089][0x0130]") != null) informBoxListeners(item);
				}
			}
		catch (Exception e)
			{
			System.out.println("DicomBox: " + e);
			}
		// Also reached after any exception, so listeners get SERVICE_CLOSING whenever listening
		// ends.
		close(); // just in case
		if (connectionEstablished)
			PJRuntime.removeOutConnection("localhost:" + port);
		}

	public boolean isMasterBox()
		{
		// True only when this instance bound the port and owns the server thread.
		return dicomServer != null;
		}

	/**
	 * Affects only a server started afterwards; the default query keeps the port it was built
	 * with.
	 */
	public void setPort(int p)
		{
		port = p;
		}

	public void setRoot(String s)
		{
		// Only the default query is updated; a server already started keeps the root it was given.
		root = s;
		try
			{
			((DicomListModel)defaultQuery).setStorageRoot(root);
			}
		catch (Exception e)
			{
			System.out.println("DicomBox - setRoot for default query:" + e);
			}
		}

	public boolean isClosed()
		{
		return closed;
		}

	public void close()
		{
		closed = true;

		// Daemon boxes leave their server and socket open. Exceptions are swallowed, so this also
		// works when no server was started.
		if (!isDaemon())
			{
			try { dicomServer.close(); } catch (Exception ignore) { }
			try { socket.close(); } catch (Exception ignore) { }
			}

		try { interrupt(); } catch (Exception ignore) { } // just in case already closed
		informBoxListeners(new DicomEvent(DicomEvent.SERVICE_CLOSING, this));
		}

	private void informBoxListeners(MessageItem data)
		{
		DicomEvent e = new DicomEvent(DicomEvent.RECEIVED_RESPONSE, this, data);
		informBoxListeners(e);
		}

	private void informBoxListeners(DicomEvent e)
		{
		if (listeners == null) return;
		// Walks backwards so that removing a failing listener at i does not shift listeners not
		// yet notified.
		for (int i = listeners.size() - 1; i >= 0; --i)
			{
			DicomEventListener listener = (DicomEventListener)listeners.elementAt(i);
			try	{
				listener.dicomActionPerformed(e);
				}
			catch (Exception ep)
				{
				System.out.println("DicomBox event notification:" + ep);
				// A listener that throws is dropped and gets no later events.
				listeners.removeElementAt(i);
				}
			}
		}

	protected void makeDefaultQuery()
		{
		ds = new DataSource();
		ds.name = "Dicom Box";
		ds.description = ds.name;
		ds.type = "Dicom_s";
		ds.queryString = "dicom://localhost:" + port +
						 "/" + boxAE +
						 "/" + boxClientAE;
		ds.isProxy = true;
		ds.selected = true;
		ds.search = true;

		try	{
			defaultQuery = QueryFactory.createQuery(ds);
			defaultQuery.setProxy(ds.isProxy);
			}
		catch (Exception e) { e.printStackTrace(); }
		}

////////////////////////////// DicomServer ////////////////////////

	protected static class DicomServer extends Thread
		{
		private ServerSocket s;
		private	String r;
		private	boolean stopped;
		private	boolean	gzip;
		/**
		 * Read at each accept, so a change of digest mode applies to connections accepted
		 * afterwards.
		 */
		private final DicomBox owner;

		public DicomServer(DicomBox owner, ServerSocket s, String r)
			{
			super("DicomBox-ServerInstance");
			this.owner = owner;
			this.s = s;
			this.r = r;
			}

		public void run()
			{
			while (!stopped)
				{
				try {
					// Each accepted connection gets its own service manager thread, rooted at r.
					DicomServiceManager dsm = new DicomServiceManager(s.accept(), true);
					if (!stopped)
						{
						dsm.setStudyRoot(r);
						dsm.setDigestMode(owner.digestMode);
						dsm.setDebug(NCaseUI.getBoolean("DicomService.debug"));
						dsm.setDaemon(isDaemon());
						dsm.allowDeleteAllUsers(true);
						dsm.doCompress(gzip);
						dsm.start();
						}
					}
				catch (Exception e)
					{
					// Once close has set stopped, a failing accept ends the loop instead of being
					// logged.
					if (!stopped)
						System.out.println("DicomBox service break: " + e);
					else break;
					}
				}
			}

		public void setGzip(boolean b)
			{
			gzip = b;
			}

		public void close()
			{
			stopped = true;
			interrupt();
			}
		}
	}
