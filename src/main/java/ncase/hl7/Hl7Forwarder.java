package ncase.hl7;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;

import ncase.util.NCaseUI;

/**
* Places certain messages into an output message Queue and forwards them
* to some provided endpoint.
*/

public class Hl7Forwarder extends Thread
{
	private String myDest;
	private String currentFolder;
	private boolean aborted;
	/**
	 * Clock of the hour folder being drained. It moves forward one hour at a time until it reaches
	 * the folder for the present hour.
	 */
	private long folderClock;
	/**
	 * One sender per key "hl7node[partner+service]". It is read and replaced only while
	 * synchronized on this table in addMessage.
	 */
	private static final Hashtable senders=new Hashtable();

	protected Hl7Forwarder(String destIpPort,String folder)
	{
		myDest=destIpPort;
		currentFolder=folder;
	}

	/**
	 * Polls the current folder every 10 seconds. Each .dat file that gets a reply is renamed to
	 * .dat.sent so later passes skip it. Files that fail stay for the next pass.
	 */
	public void run()
	{
		System.out.println(
		new StringBuffer().append("Hl7Forwarder - job q running for ")
		.append(myDest).append(" Checking in ")
		.append(currentFolder).toString());
		while(!aborted)
		{
			int messagesLeft=0;
			try
			{
				File qFolder=new File(currentFolder);
				File[] dataFiles=qFolder.listFiles();
				if(dataFiles!=null)
				{
					for(int i=0;i<dataFiles.length;i++)
					{
						if(!dataFiles[i].getPath()
						.endsWith(".dat")) continue;
						messagesLeft++;
						if(doSend(dataFiles[i]))
						{
						 messagesLeft--;
						 File sentFile=new File(new
						  StringBuffer().append(
						  dataFiles[i].getPath())
						  .append(".sent").toString());
						 if(!dataFiles[i]
						 .renameTo(sentFile))
						  NCaseUI.trace("Hl7Forwarder",
						  new StringBuffer().append(
						  "sent message not renamed:")
						  .append(dataFiles[i]
						  .getPath()).toString(),2);
						}
						else messagesLeft++;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// An empty folder that is not the folder for the present hour is left at once, with no
			// sleep. A folder that keeps an unsent file holds the sender in that hour.
			if(messagesLeft==0)
			{
// if no more messages in this Q folder and currentQ folder is different,
// then switch to new Q.
				File qFile=new File(currentFolder);
				// The last two path parts are the node and handler names with '/' already
				// replaced, so getQFolder rebuilds the same layout from them.
				String a=qFile.getName();
				String b=qFile.getParentFile().getName();
				String cur=getCurrentQFolder(b,a);
				if(!qFile.equals(new File(cur)))
				{
					// The minute offset is kept, but only the hour bucket matters. A sender
					// started at 10:15 whose 10 folder is empty at 13:00 steps through 11, 12 and
					// then 13.
					folderClock+=3600000L;
					currentFolder=getQFolder(b,a,folderClock);
					continue;
				}
			}
			try { sleep(10000); } catch(Exception eee) {}
		} // for still running
	}
	
	/**
	 * Returns true whenever a reply was read, even if it is not an ACK. The reply is saved beside
	 * the data file as "<name>.reply". A file that cannot be parsed returns false on every pass.
	 */
	private boolean doSend(File dataFile)
	{
		Socket s=null;
		Hl7Message reply=null;
		Hl7ServiceManager sm=null;
		byte[] outBytes=null;
		String charSet=null;
		try
		{
			Hl7Message m=new Hl7Message(dataFile);
			outBytes=m.serialize(true);
			charSet=m.getCharset();
		}
		catch(Exception hl7Ex)
		{
			NCaseUI.trace("Hl7Forwarder",
			new StringBuffer().append("doSend - bad Message:")
			.append(hl7Ex).toString(),2);
			return false;
		}
		try
		{
			// myDest must be "host:port". A missing colon or a bad port throws here and counts as
			// a failed send.
			int destIndex=myDest.indexOf(":");
			s=new Socket(myDest.substring(0,destIndex),
			(Integer.parseInt(myDest.substring(destIndex+1))));
			// Bounds the wait for the reply to one minute so one silent peer does not hold the
			// queue indefinitely.
			s.setSoTimeout(60000); // 1 minute
			sm=new Hl7ServiceManager(s);
			// The serialized bytes are decoded with the message's own charset before sending.
			reply=sm.sendMessage(new String(outBytes,charSet));
			String replyMt=reply.getMessageType();
			if(!"ACK".equals(replyMt))
			{
				NCaseUI.trace("Hl7Forwarder",
				new StringBuffer().append("doSend Not ACK:")
				.append(replyMt).toString(),2);
			}
		}
		catch(Exception eSend)
		{
			NCaseUI.trace("Hl7Forwarder",
			new StringBuffer().append("doSend failed:")
			.append(eSend).toString(),2);
		}
		
		// sm or s is still null if the connection failed. The empty catches absorb that.
		try { sm.dispose(); } catch(Exception e) {}
		try { s.close(); } catch(Exception e) {}
		if(reply!=null)
		{
			try
			{
				File dest=dataFile.getParentFile();
				File reFile=new File(dest,
				new StringBuffer().append(dataFile.getName())
				.append(".reply").toString());
				FileOutputStream fos=new FileOutputStream(reFile);
				fos.write(reply.serialize(false));
				fos.close();
			}
			catch(Exception eOut)
			{
				NCaseUI.trace("Hl7Forwarder",
				new StringBuffer().append("doSend save reply failed:")
				.append(eOut).toString(),2);
			}
		}
		return(reply==null)?false:true;
	}

/**
* Returns the path of the folder into which a message may be placed.
* The folder is the output message Q folder followed by a yyyy folder,
* the remainder of the normalized date, the hour of the day, and the
* node and handler names (with '/' replaced by '_').
*/

	private static String getCurrentQFolder(String node,String handler)
	{
		return getQFolder(node,handler,System.currentTimeMillis());
	}

	/**
	 * The hour is secondsSinceMidnight/3600, 0 to 23. For example, node "a/b" and handler "x" at
	 * 14:30 give <queue>/<yyyy>/<rest of date>/14/a_b/x.
	 */
	private static String getQFolder(String node,String handler,long clock)
	{
		String folderDate=NCaseUI.getNormalizedDate(new Date(clock));
		double secondsReading=NCaseUI
		.todToSecondsSinceMidnight(
		NCaseUI.getNormalizedTime(new Date(clock)));
		String nodeStr=new StringBuffer().append("")
		.append((int)(secondsReading/3600)).toString();
		String node1=node.replace('/','_');
		String node2=handler.replace('/','_');

		String psList=NCaseUI.getOutputMessageQ();
		return new StringBuffer().append(psList)
		.append(NCaseUI.getFileSeparator())
// 1 per year
		.append(folderDate.substring(0,4))
		.append(NCaseUI.getFileSeparator())
// 365 per year
		.append(folderDate.substring(4))
		.append(NCaseUI.getFileSeparator())
// 24 per day
		.append(nodeStr)
		.append(NCaseUI.getFileSeparator())
// one per node
		.append(node1).append(NCaseUI.getFileSeparator())
// one per handler
		.append(node2).toString();
	}

/**
* Places a message into the output message queue for delivery
* to the endpoint configured for the partner and starts a sender for it.
*
* @param	partnerName	A node name.
*
* @param	partnerService	A node service (handler) name.
*
* @param	msgId	A unique message identifier (if the message needs
* to be identifiable).
*
* @param	msgData	The data to be sent to the endpoint.
*
* @return	The full path of the file written by this method.
*/

	public static String addMessage(String partnerName,
	String partnerService,String msgId,byte[] msgData)
	throws Hl7Exception
	{
		// The data file is written before the node lookup, so for an unknown node the message
		// stays queued and its path is still returned.
		String psList=NCaseUI.getOutputMessageQ();
		File osRoot=new File(psList);
		if(!osRoot.isDirectory())
		{
			boolean created=false;
			try { created=osRoot.mkdirs(); }
			catch(Exception qe) { qe.printStackTrace(); }
			if(!created) throw new Hl7Exception(
			new StringBuffer().append("Hl7Forwarder could not make root=")
			.append(psList).toString());
		}
		long clock=System.currentTimeMillis();
		String newFolderName=getQFolder(partnerName,partnerService,clock);
		File newFolder=new File(newFolderName);
		if(!newFolder.isDirectory())
		{
			boolean created=false;
			try { created=newFolder.mkdirs(); }
			catch(Exception qe) { qe.printStackTrace(); }
			if(!created) throw new Hl7Exception(
			new StringBuffer().append("Hl7Forwarder could not make ")
			.append("message folder=").append(newFolderName).toString());
		}
		// msgId alone names the file, so a repeated id within the same hour folder overwrites the
		// earlier message.
		String msgFileName=new StringBuffer().append(newFolderName)
		.append(NCaseUI.getFileSeparator()).append(msgId).append(".dat")
		.toString();
		try
		{
			FileOutputStream writer=new FileOutputStream(msgFileName);
			writer.write(msgData);
			writer.close();
		}
		catch(Exception fe)
		{
			throw new Hl7Exception(
			new StringBuffer().append("Hl7Forwarder could not write message:")
			.append(fe).toString());
		}
		String nodeName=new StringBuffer().append("hl7node[")
		.append(partnerName).append("+").append(partnerService)
		.append("]").toString();
		String hostPort=NCaseUI.getString(
		new StringBuffer().append(nodeName).append(".hostport")
		.toString());
		if(hostPort==null)
		{
			NCaseUI.trace("Hl7Forwarder",
			new StringBuffer()
			.append("addMessage - unknown node:")
			.append(nodeName).toString(),3);
			return msgFileName;
		}
		// Checking and starting inside the lock keeps two callers from starting two senders for
		// one node.
		synchronized(senders)
		{
			Thread oldSender=(Thread)senders.get(nodeName);
			if((oldSender==null)||(!oldSender.isAlive()))
			{
				Hl7Forwarder sender=new Hl7Forwarder(hostPort,newFolderName);
				// A new sender starts at this message's hour. A sender that is already running
				// reaches this folder by stepping forward from its own hour.
				sender.folderClock=clock;
				senders.put(nodeName,sender);
				sender.start();
			}
			else
				System.out.println(new StringBuffer()
				.append("Hl7Forwarder - job q already active for ")
				.append(hostPort).toString());
		}
		return msgFileName;
	}
}
