/*
 * Runs an HL7 listener thread. With no socket given, it opens a plain or SSL server socket and
 * hands each accepted socket to a new child Hl7Server started through start(Socket). The child
 * serves that one connection. It wraps the socket in an Hl7ServiceManager, registers itself for a
 * fixed set of message and event types, and waits for the manager to finish. processMessage sends
 * ADT, ORM, SIU and ORU events to the RisListModel. EQQ Q04 messages run the SQL carried in the
 * EQL segment over a cached JDBC connection and answer with an EDR message. kill stops the loop
 * and closes everything, children included.
 */
package ncase.hl7;

import com.hl7.core.messages.EDR;
import com.hl7.core.segments.EQL;
import com.hl7.util.HL7Factory;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

import ncase.net.InetServiceThread;
import ncase.net.SSLSocketMaker;
import ncase.query.QueryFactory;
import ncase.tree.RisListModel;
import ncase.util.NCaseUI;
import ncase.util.StringUtil;

/**
* Accepts HL7 formatted messages.
*/

public class Hl7Server extends Thread implements Hl7MessageListener,
InetServiceThread
{
	/**
	 * Only a positive port is logged at start and stop; children are built with -1 and always
	 * receive their socket through start(Socket).
	 */
	private int port;
	/**
	 * Manager of the connection being served; processMessage refuses to work once the run-once
	 * path has set it back to null.
	 */
	private Hl7ServiceManager sm;
	private ServerSocket ss;
	private boolean killed;
	/**
	 * Starts from the HL7Service.debug setting and is passed on to every child and service
	 * manager.
	 */
	private boolean debug=NCaseUI.getBoolean("HL7Service.debug");
	private boolean runOnce;
	/**
	 * Holds the socket handed in by start(Socket) or just accepted, and is cleared as soon as it
	 * is handed on so the listener goes back to accept.
	 */
	private Socket connection;
	private boolean useSSL=false;
	private RisListModel ris;
	/**
	 * Opened lazily by the first EQQ Q04 message and reused by later ones; it is closed on a query
	 * error, at the end of run and in kill.
	 */
	private Connection sqlConnection;
	/**
	 * Child servers spawned for accepted sockets; dead ones are pruned on each accept so kill
	 * reaches the live ones.
	 */
	private ArrayList children=new ArrayList();

	public Hl7Server() { this(-1,false); }
	public Hl7Server(int port) { this(port,false); }
	public Hl7Server(int port,boolean ssl)
	{
		super(new StringBuffer()
		.append("Hl7Server on port ").append(port).toString());
		this.port=port;
		this.useSSL=ssl;
		ris=QueryFactory.getRisConnection();
	}
	
	public void setDebug(boolean on) { debug=on; }
	
	/**
	 * Child entry point: it must be used instead of start() so runOnce is set and run skips
	 * opening a server socket. A failure to set TCP no-delay is only printed.
	 */
	public void start(Socket s)
	{
		connection=s;
		try { connection.setTcpNoDelay(true); }
		catch(Exception tne) { tne.printStackTrace(); }
		runOnce=true;
		start();
	}
	
	public void run()
	{
		if(port>0)
		{
			if (useSSL)
				NCaseUI.trace("HL7Server", new StringBuffer()
				.append("HL7 Server (Over SSL) running on port ")
				.append(port).toString(),99);
			else
				NCaseUI.trace("HL7Server", new StringBuffer()
				.append("HL7 Server running on port ")
				.append(port).toString(),99);
		}
		
		try
		{
			// Only a server without a handed-in socket opens a listening socket, with a backlog of
			// 25.
			if(connection==null)
			{
				if (useSSL)
					ss=SSLSocketMaker.makeSSLServerSocket(port,25);
				else
					ss=new ServerSocket(port,25);
				// A timeout of zero makes accept block until a client connects or the socket is
				// closed.
				ss.setSoTimeout(0);
			}

			while(!killed)
			{
				if(connection==null)
				{
					// Listener branch: each accepted socket goes to a new child and the loop
					// returns to accept, so the listener itself never builds a service manager.
					connection=ss.accept();
					Hl7Server child=new Hl7Server(-1,useSSL);
					child.setDebug(debug);
					synchronized(children)
					{
						// Walks backwards so that removing an entry does not shift entries not yet
						// checked.
						for(int i=children.size()-1;i>=0;i--)
							if(!((Hl7Server)children.get(i)).isAlive()) children.remove(i);
						children.add(child);
					}
					child.start(connection);
					connection=null;
					continue;
				}
				sm=new Hl7ServiceManager(connection);
				sm.setDebug(debug);
				connection=null;
				// Registers this server for each message and event pair that processMessage
				// dispatches.
				sm.addMessageListener(this,"ADT","A01");
				sm.addMessageListener(this,"ADT","A10");
				sm.addMessageListener(this,"ADT","A03");
				sm.addMessageListener(this,"ADT","A09");
				sm.addMessageListener(this,"ADT","A04");
				sm.addMessageListener(this,"ADT","A05");
				sm.addMessageListener(this,"ORM","O01");
				sm.addMessageListener(this,"ADT","A08");
				sm.addMessageListener(this,"ADT","A17");
				sm.addMessageListener(this,"ADT","A18");
				sm.addMessageListener(this,"ADT","A34");
				sm.addMessageListener(this,"ADT","A36");
				sm.addMessageListener(this,"ADT","A23");
				sm.addMessageListener(this,"ADT","A24");
				sm.addMessageListener(this,"ORU","R01");
// embedded SQL in HL7
				sm.addMessageListener(this,"EQQ","Q04");
				sm.addMessageListener(this,"ORR","O02");
				sm.addMessageListener(this,"SIU","S15");
				sm.setPriority(getPriority()+1);
				sm.start();
				// A child waits for its manager to end, unregisters, disposes it and leaves the
				// loop; sm becomes null, so later processMessage calls throw.
				if(runOnce)
				{
					try { sm.join(); }
					catch(Exception ee)
					{
						NCaseUI.trace("Hl7Server",
						new StringBuffer()
						.append("runOnce - interrupted:")
						.append(ee).toString(),3);
					}
					sm.removeMessageListener(this);
					sm.dispose();
					sm=null;
					break;
				}
			} // for not killed
		}
		catch(Exception e)
		{
			// Any failure ends the loop, including accept failing after kill has closed the server
			// socket.
			NCaseUI.trace("Hl7Server",
			new StringBuffer().append("run - exception = ").append(e)
			.toString(),2);
		}
		if(sqlConnection!=null)
		{
			try { sqlConnection.close(); } catch(Exception ee) {}
			sqlConnection=null;
		}
		if(port>0) NCaseUI.trace("Hl7Server",
		new StringBuffer().append("Stopped on port ").append(port)
		.toString(),99);
	}
	
	/**
	 * The flag is set first so the loop ends. Closing and interrupting the manager releases a join
	 * in progress, and closing the server socket releases a blocked accept. Each child is then
	 * killed the same way.
	 */
	public void kill()
	{
		killed=true;
		try { sqlConnection.close(); } catch(Exception ee) {}
		sqlConnection=null;
		NCaseUI.trace("Hl7Server", new StringBuffer()
		.append("Killed on port ").append(port).toString(),99);
		try { sm.close(); } catch(Exception e) {}
		try { sm.interrupt(); } catch(Exception ei) {}
		try { ss.close(); } catch(Exception ee) {}
		synchronized(children)
		{
			for(int i=0;i<children.size();i++)
				((Hl7Server)children.get(i)).kill();
		}
		try { interrupt(); } catch(Exception eti) {}
	}

/**
* Accept HL7 Messages.
*
* @param	hl7Msg	The message to be processed.
*
* @return	The reply associated with the message that you can send
* back to the sender right away. Return null if you want to send
* the reply yourself.
*/

	public Hl7Message processMessage(Hl7Message hl7Msg) throws Hl7Exception
	{
		if(sm==null) throw new Hl7Exception("Service was closed");
		// Replies go through this local copy even if sm is cleared while the message is being
		// handled.
		Hl7ServiceManager mySockMgr=sm;
		String messageType=hl7Msg.getMessageType();
		String eventType=hl7Msg.getEventType();
		// Any message whose type or event matches no branch, or that arrives while ris is null,
		// falls through to the default reply at the end.
		if((messageType!=null)&&(messageType.equals("ADT")))
		{
			if("A04".equals(eventType))
			{
// register a patient
				if(ris!=null)
				{
					// Each RIS failure is turned into an error response for the sender rather than
					// thrown.
					try { return ris.addPatient(mySockMgr,hl7Msg); } catch(Exception eException)
					{ return mySockMgr.getErrorResponse(hl7Msg,
					new StringBuffer()
					.append("Hl7Server add patient Exception:")
					.append(eException).toString()); }
				}
			}
			else if("A08".equals(eventType))
			{
// update a patient
				if(ris!=null)
				{
					try
					{
						return ris.updatePatient(mySockMgr,hl7Msg);
					}
					catch(Exception eException)
					{
						return mySockMgr.getErrorResponse(hl7Msg,
						new StringBuffer()
						.append("Hl7Server update patient Exception:")
						.append(eException).toString());
					}
				}
			}
			else if("A10".equals(eventType))
			{
				if(ris!=null)
				{
					try
					{
						return ris.updatePatient(mySockMgr,hl7Msg);
					}
					catch(Exception eException)
					{
						return mySockMgr.getErrorResponse(hl7Msg,
						new StringBuffer()
						.append("Hl7Server process admission Exception:")
						.append(eException).toString());
					}
				}
			}
			else if(("A18".equals(eventType))
			||("A34".equals(eventType))
			||("A36".equals(eventType))
			||("A40".equals(eventType))
			||("A24".equals(eventType)))
			{
// merge a patient
				if(ris!=null)
				{
					// All five merge-style events share mergePatient.
					try
					{
						return ris.mergePatient(mySockMgr,hl7Msg);
					}
					catch(Exception eException)
					{
						return mySockMgr.getErrorResponse(hl7Msg,
 						new StringBuffer()
 						.append("Hl7Server process merge info Exception:")
 						.append(eException).toString());
					}
				}
			}
		}
		else if((messageType!=null)&&(messageType.equals("ORM")))
		{
			if("O01".equals(eventType))
			{
// process order
				if(ris!=null)
				{
					try
					{
						return ris.processOrder(mySockMgr,hl7Msg);
					}
					catch(Exception eException)
					{
						return mySockMgr.getErrorResponse(hl7Msg,
						new StringBuffer()
						.append("Hl7Server process order Exception:")
						.append(eException).toString());
					}
				}
			}
		}
		else if((messageType!=null)&&(messageType.equals("SIU")))
		{
			if("S15".equals(eventType))
			{
// process order cancellation
				if(ris!=null)
				{
					try
					{
						// An SIU S15 cancellation goes through the same processOrder call as ORM
						// O01.
						return ris.processOrder(mySockMgr,hl7Msg);
					}
					catch(Exception eException)
					{
						return mySockMgr.getErrorResponse(hl7Msg,
						new StringBuffer()
						.append("Hl7Server SIU(cancel) order Exception:")
						.append(eException).toString());
					}
				}
			}
		}
		else if((messageType!=null)&&(messageType.equals("ORU")))
		{
			if("R01".equals(eventType))
			{
// process report
				if(ris!=null)
				{
					try
					{
						return ris.addReport(mySockMgr,hl7Msg);
					}
					catch(Exception eException)
					{
						return mySockMgr.getErrorResponse(hl7Msg,
 						new StringBuffer()
 						.append("Hl7Server process report Exception:")
 						.append(eException).toString());
					}
				}
			}
		}
		else if((messageType!=null)&&(messageType.equals("EQQ")))
		{
			if("Q04".equals(eventType))
			{
// embedded SQL in HL7: the EQL segment carries the SQL statements to run.
				if(ris!=null)
				{
					String eventString=null;
					try
					{
						if(sqlConnection==null)
						 sqlConnection=ris.openConnection();
// attempt to identify the type
						String dbType="SQL";
						// The database type is guessed from substrings of ris.getLastQuery(). A
						// value containing "postgres" gives POSTGRES, and anything unmatched stays
						// SQL. A null value throws and ends up as an error response.
						String dbPath=ris.getLastQuery();
						if(dbPath.indexOf("mysql")>=0)
						 dbType="MYSQL";
						else if(dbPath.indexOf("postgres")>=0)
						 dbType="POSTGRES";
						else if(dbPath.indexOf("derby")>=0)
						 dbType="DERBY";
						// The result has the form TYPE[versionId], extended below to
						// TYPE[versionId]=product=productVersion when metadata can be read.
						String dbMeta=new StringBuffer()
						.append(dbType)
						.append("[").append(NCaseUI.getVersionId())
						.append("]").toString();
						try
						{
							DatabaseMetaData dmd=sqlConnection.getMetaData();
							dbMeta=new StringBuffer().append(dbMeta)
							.append("=")
							.append(dmd.getDatabaseProductName())
							.append("=")
							.append(dmd.getDatabaseProductVersion()).toString();
						}
						catch(Exception eMeta) { eMeta.printStackTrace(); }
						// Field 4 of the EQL segment is split into statements by
						// EQL.getQueryStatement.
						String[] statements=EQL.getQueryStatement(hl7Msg.getComponent(
								"EQL",4,0,0));
						// Statements run in order until one produces output. For example, with
						// [UPDATE, SELECT] the update's row count is not reported because there
						// are two statements, so the SELECT runs next and its rows form the reply.
						for(int stateIndex=0;stateIndex<statements.length;stateIndex++)
						{
							eventString=statements[stateIndex];
// embedded SQL in HL7 should utilize \ escapes for unicode
							if(dbMeta.startsWith("DERBY"))
							{
								eventString=NCaseUI.fromUnicode(eventString);
							}
							Statement q4st=sqlConnection.createStatement();
							ArrayList out=new ArrayList();
// intercept SELECT METADATA command:
							if("SELECT METADATA".equalsIgnoreCase(eventString))
							{
								try
								{
									DatabaseMetaData dmd=sqlConnection.getMetaData();
									out.add(new
									StringBuffer().append(dbMeta)
									.append("|")
									.append(dmd.getDriverName())
									.append("|")
									.append(dmd.getDriverVersion())
									.append("|")
									.append(dmd.getIdentifierQuoteString())
									.append("|")
									.toString());
								}
								catch(Exception eMySql)
								{
									out.add(dbMeta);
								}
							}
							else if(!isSQLQuery(eventString))
							{
								int rowCount=q4st.executeUpdate(
								eventString);
								// The row count is reported only when the message carries a single
								// statement, for example "3 rows effected".
								if(statements.length==1)
									out.add(new StringBuffer()
									.append("")
									.append(rowCount)
									.append(" rows effected")
									.toString());
							}
							else if(q4st.execute(eventString))
							{
								ResultSet res=q4st.getResultSet();
								ResultSetMetaData rmd=res.getMetaData();
								int colCount=rmd.getColumnCount();
								while(res.next())
								{
									// Each row becomes its columns followed by "|", with null
									// written as empty. For example, a row of 1 and null gives
									// "1||".
									String s="";
									for(int c=0;c<colCount;c++)
									{
										String colData=res.getString(c+1);
										if(colData==null)
											colData="";
										s=new StringBuffer().append(s)
										.append(colData)
										.append("|").toString();
									}
// output special chars as \\uXXXX
									out.add(StringUtil
									.escapeAllUnicode(s));
								}
								res.close();
							}
							q4st.close();
							// The first output is sent at once as an AA EDR reply carrying dbMeta
							// and "|"-delimited rows. Returning null stops the manager from
							// sending a second reply, and any remaining statements are skipped.
							if(out.size()>0)
							{
								EDR resultMsg=HL7Factory.createEDRMessage(
								"AA",
								hl7Msg.getMessageId(),null,
								null,null,null,dbMeta,out,"|",false);
								mySockMgr.sendReply(resultMsg
								.serialize());
								return null;
							}
						}
					}
					catch(Exception eException)
					{
						System.out.println(
						new StringBuffer()
						.append("Hl7Server EQQ Exception:")
						.append(eException).append(" on ")
						.append(mySockMgr.getStream())
						.append(" Using SQL=\n")
						.append((eventString==null)?
						"null":eventString)
						.toString());
// close SQL connection on error
						try { sqlConnection.close(); } catch(Exception ee) {}
						// Cleared so the next EQQ message opens a new connection.
						sqlConnection=null;
						return mySockMgr.getErrorResponse(hl7Msg,
						new StringBuffer()
						.append("Hl7Server Embedded Query Language ")
						.append("Exception:")
						.append(eException).toString());
					}
					// Reached when no statement produced output, for example a SELECT with no
					// rows.
					return mySockMgr.getGeneralOkResponse(hl7Msg);
				}
			}
		}
		System.out.println(
		new StringBuffer().append("Hl7Server did not process:")
		.append(hl7Msg).toString());
		// Unhandled messages still get a process-OK reply after being printed.
		return mySockMgr.getProcessOkResponse(hl7Msg);
	}
	
	/**
	 * Only the first word counts, trimmed and upper-cased in the system locale. For example, "
	 * select * from t" gives SELECT and returns true. "select\n*" has no space, so the whole text
	 * is compared, it fails, and the statement goes to executeUpdate.
	 */
	private boolean isSQLQuery(String stmt)
	{
		if(stmt==null) return false;
		stmt=stmt.trim();
		int stmtEnd=stmt.indexOf(" ");
		if(stmtEnd>0) stmt=stmt.substring(0,stmtEnd);
		stmt=stmt.toUpperCase(NCaseUI.getSystemLocale());
		if(("SELECT".equals(stmt))||("DESCRIBE".equals(stmt))||("SHOW".equals(stmt)))
			return true;
		return false;
	}
	
}
