package com.zallalio.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Client for one server connection. It sends length-prefixed '|' messages and hands incoming ones
 * to listeners through a background Walkie thread.
 */
public class MessageClient
{
	/**
	 * Null until the server's "001" handshake sets it. It is passed to listener callbacks and
	 * included in every outgoing message.
	 */
	public String serverType = null;
	private String clientID = null;
	private Socket socket = null;
	private Walkie walkie = null;
	/**
	 * Created lazily by addMsgCListener. It is set back to null by disconnectServer, so every fire
	 * method checks it first.
	 */
	private Vector listeners = null;
	
	private void startWalkie()
	{
		walkie = new Walkie(this);
		walkie.start();
	}
	
	/**
	 * Fire RC Message Event
	 * @param String
	 */
	private void fireRCMsgEvent(String message)
	{
		// All fire methods run on the Walkie thread, not on the caller's thread. Listeners are
		// called in the order they were added.
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).rcMessage(message);
			}
		}
	}
	
	/**
	 * Fire RD Message Event
	 * @param String
	 */
	private void fireRDMsgEvent(String message)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).rdMessage(message);
			}
		}
	}
	
	/**
	 * Fire Connected Event
	 * @param String
	 */
	private void fireConnectedEvent(String clientId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).serverConnected(serverType, clientId);
			}
		}
	}
	
	/**
	 * Fire Config File Updated Event
	 * @param String
	 */
	private void fireConfigUpdateEvent(String message)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).configUpdated(serverType, message);
			}
		}
	}
	
	/**
	 * Fire Reading Disk Error 503 Event
	 * @param String
	 */
	private void fireDiskReadingEro503Event(String message)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).diskReadingEro503(message);
			}
		}
	}
	
	/**
	 * Fire Reading Disk Error 508 Event
	 * @param String
	 */
	private void fireDiskReadingEro508Event(String message)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).diskReadingEro508(message);
			}
		}
	}
	
	/**
	 * Fire Error Display Event
	 * @param String
	 */
	private void fireEroDisplayEvent(String message)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).errorDisplay(message);
			}
		}
	}
	
	/**
	 * Fire Reload Message Event
	 */
	private void fireReloadEvent()
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).reload(serverType);
			}
		}
	}
	
	/**
	 * Fire Server Info Event
	 * @param String
	 */
	private void fireServerInfoEvent(String message)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).downloadServerInfo(message);
			}
		}
	}
	
	/**
	 * Fire Disonnected Event
	 */
	private void fireDisonnectedEvent()
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).serverDisconnected(serverType);
			}
		}
	}
	
	/**
	 * Fire Scan Started Event
	 * @param String
	 * @param String
	 */
	private void fireScanStartedEvent(String type, String master)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).scanStartedRC(type,master);
			}
		}
	}
	
	/**
	 * Fire Scanned New Event
	 * @param String
	 */
	private void fireScannedNewEntryEvent(String master)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).scannedNewEntryRC(master);
			}
		}
	}
	
	/**
	 * Fire Scanned Verified Event
	 * @param String
	 */
	private void fireScannedVerEntryEvent(String master)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).scannedVerEntryRC(master);
			}
		}
	}
	
	/**
	 * Fire Scanned Verified Multiple Event
	 * @param String
	 */
	private void fireScannedMulEntryEvent(String master)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).scannedMulEntryRC(master);
			}
		}
	}
	
	/**
	 * Fire Scanned Copy Event
	 * @param String
	 */
	private void fireScannedCpyEntryEvent(String master)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).scannedCpyEntryRC(master);
			}
		}
	}
	
	/**
	 * Fire Scanned Copied Event
	 * @param String
	 */
	private void fireScannedCpdEntryEvent(String master)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).scannedCpdEntryRC(master);
			}
		}
	}
	
	/**
	 * Fire Scanned Delete Event
	 * @param String
	 */
	private void fireScannedDelEntryEvent(String master)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).scannedDelEntryRC(master);
			}
		}
	}
	
	/**
	 * Fire Scanner Sleeped Event
	 * @param String
	 */
	private void fireScannerSleepedEvent(String master)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).scannerSleepedRC(master);
			}
		}
	}
	
	/**
	 * Fire Scanning Pending Event
	 * @param String
	 */
	private void fireScanningPendingEvent(String master)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).scannedPenEntryRC(master);
			}
		}
	}
	
	/**
	 * Fire RecorderCancel Event
	 * @param String
	 */
	private void fireRecorderCancelEvent(String recorderId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).recorderOrderCancel(recorderId);
			}
		}
	}
	
	/**
	 * Fire Recorder Bin Reset Event
	 * @param String
	 */
	private void fireRecorderBinResetEvent(String recorderId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).recorderBinWarning(recorderId);
			}
		}
	}
	
	/**
	 * Fire Recorder Started Event
	 * @param String
	 * @param String
	 */
	private void fireRecorderStartEvent(String type, String recorderId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				// Only "I" and "P" dispatch anything. Any other type notifies no listener, and a
				// null type throws NullPointerException.
				if(type.equals("I")) {
					((MsgClientListener)listeners.get(i)).recorderImgOrder(recorderId);
				} else if(type.equals("P")) {
					((MsgClientListener)listeners.get(i)).recorderProOrder(recorderId);
				}
			}
		}
	}
	
	/**
	 * Fire Recorder Processed Percent Event
	 * @param String
	 * @param String
	 */
	private void fireRecorderPercentEvent(String type, String recorderId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				if(type.equals("I")) {
					((MsgClientListener)listeners.get(i)).recorderImgOrderPercent(recorderId);
				} else if(type.equals("P")) {
					((MsgClientListener)listeners.get(i)).recorderProOrderPercent(recorderId);
				}
			}
		}
	}
	
	/**
	 * Fire Recorder Completed Event
	 * @param String
	 * @param String
	 */
	private void fireRecorderCompleteEvent(String type, String recorderId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				if(type.equals("I")) {
					((MsgClientListener)listeners.get(i)).recorderImgOrderComplete(recorderId);
				} else if(type.equals("P")) {
					((MsgClientListener)listeners.get(i)).recorderProOrderComplete(recorderId);
				}
			}
		}
	}
	
	/**
	 * Fire RecorderDeleted Event
	 * @param String
	 * @param String
	 */
	private void fireRecorderDeleteEvent(String type, String recorderId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				if(type.equals("I")) {
					((MsgClientListener)listeners.get(i)).recorderImgOrderDelete(recorderId);
				} else if(type.equals("P")) {
					((MsgClientListener)listeners.get(i)).recorderProOrderDelete(recorderId);
				}
			}
		}
	}
	
	/**
	 * Fire Map Order Defined Event
	 * @param String
	 */
	private void fireMapOrderEvent(String loginId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).mapOrder(loginId);
			}
		}
	}
	
	/**
	 * Fire Read Order Defined Event
	 * @param String
	 */
	private void fireReadOrderEvent(String loginId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).readOrder(loginId);
			}
		}
	}
	
	/**
	 * Fire Order Error Event
	 * @param String
	 */
	private void fireOrderErrorEvent(String message)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).orderError(message);
			}
		}
	}
	
	/**
	 * Fire Order Progress Event
	 * @param String
	 */
	private void fireOrderProgressEvent(String message)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).orderProgress(message);
			}
		}
	}
	
	/**
	 * Fire Order Done Event
	 * @param String
	 */
	private void fireOrderDoneEvent(String loginId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).orderDone(loginId);
			}
		}
	}
	
	/**
	 * Fire Order Cancelled Event
	 * @param String
	 */
	private void fireOrderCancelledEvent(String loginId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).orderCancelled(loginId);
			}
		}
	}
	
	/**
	 * Fire Data Import Event
	 * @param String
	 */
	private void fireDataImportEvent(String loginId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).dataImport(loginId);
			}
		}
	}
	
	/**
	 * Fire Data Drop Event
	 * @param String
	 */
	private void fireDataDropEvent(String loginId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).dataDrop(loginId);
			}
		}
	}
	
	/**
	 * Fire Data Pass Event
	 * @param String
	 */
	private void fireDataPassEvent(String loginId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).dataPass(loginId);
			}
		}
	}
	
	/**
	 * Fire Import Done Event
	 * @param String
	 */
	private void fireImportDoneEvent(String loginId)
	{
		if(listeners != null) {
			for(int i=0;i<listeners.size();i++) {
				((MsgClientListener)listeners.get(i)).importDone(loginId);
			}
		}
	}
	
	/**
	 * TimeStamp
	 * @param void
	 * @return String
	 */
	private static String timeStamp()
	{
		try {
			SimpleDateFormat sdf;
			// Four 'S' letters pad milliseconds to four digits. Example: 12:00:00.123 UTC formats
			// as "...1200000123".
			sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
			// The timestamp is always UTC, whatever the local time zone is.
			sdf.setTimeZone( TimeZone.getTimeZone("UTC") );
			String ts = sdf.format(new Date());
			// Example: "2020010112000000123" would become "2020/01/01 12:00:00-0123".
			// substring(14) takes the whole millisecond part.
			return ts.substring(0,4)+"/"+ts.substring(4,6)+"/"+ts.substring(6,8)+" "+
				   ts.substring(8,10)+":"+ts.substring(10,12)+":"+ts.substring(12,14)+"-"+ts.substring(14);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return "Unknown TS";
	}
	
	/**
	 * MessageClient getInstance
	 * @param String
	 * @param int
	 * return MessageClient
	 */
	public static MessageClient getInstance(String ip, int port, MsgClientListener clientListener)
	{
		// The listener is registered before connecting, so it already receives the handshake's
		// connected event fired by the reader thread.
		MessageClient mc = new MessageClient();
		mc.addMsgCListener(clientListener);
		// This placeholder is replaced on success. On failure the method returns null, so the
		// caller never sees it.
		mc.socket = new Socket();
		try {
			mc.socket = new Socket(ip,port);
			mc.socket.setKeepAlive(true);
			// The reader starts only after the socket is open. A failed connect returns null and
			// starts no thread.
			mc.startWalkie();
			return mc;
		} catch(UnknownHostException e) {
			// Unable to connect
			return null;
		} catch(IOException e) {
			// no service
			return null;
		}
	}
	
	/**
	 * Disconnect Server
	 * @param void
	 */
	public void disconnectServer()
	{
		// The references held here are cleared and the socket is closed. The Walkie thread keeps its
		// own reference to this client, and any event it fires afterwards finds no listeners.
		try {
			// Throws NullPointerException if disconnectServer was already called; the empty catch
			// absorbs it.
			listeners.removeAllElements();
			listeners = null;
			serverType = null;
			Socket s = socket;
			socket = null;
			walkie = null;
			s.close();
		} catch(Exception e) {
		}
	}

	/**
	 * Add Listener
	 * @param MsgClientListener
	 * @return boolean 
	 */
	public boolean addMsgCListener(MsgClientListener msgClientListener)
	{
		// Allows listeners to be added again after disconnectServer set the list to null.
		if(listeners == null) {
			listeners = new Vector();
		}
		return listeners.add(msgClientListener);
	}

	/**
	 * Remove Listener
	 * @param MsgClientListener
	 * @return boolean
	 */
	public boolean removeMsgCListener(MsgClientListener msgClientListener)
	{
		if(listeners == null) {
			return false;
		}
		// Vector.remove removes only the first occurrence, so a listener added twice stays
		// registered once.
		return listeners.remove(msgClientListener);
	}
	
	/**
	 * Send Message
	 * @param String
	 * @return boolean
	 */
	public boolean sendMessage(String pAction, String master)
	{
		// Wire layout: timestamp|serverType|action|clientID|master. Before the handshake, string
		// concatenation writes a null serverType or clientID as the text "null".
		String message = timeStamp()+"|"+serverType+"|"+pAction+"|"+clientID+"|"+master;
		try {
			// the length prefix counts the encoded bytes, not the characters
			byte[] payload = message.getBytes();
			// The 4-byte big-endian prefix is the payload's byte count. Readers use bytes2int on
			// it to know how many bytes to read next.
			byte[] dataLength = Message.int2bytes(payload.length);
			// Throws NullPointerException after disconnectServer, because socket is null by then;
			// the generic catch turns that into a false return.
			OutputStream os = socket.getOutputStream();
			os.write(dataLength);
			os.write(payload);
			dataLength = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Reader thread. It loops reading one frame at a time and dispatches each one until the
	 * connection fails.
	 */
	private static class Walkie extends Thread
	{
		private final MessageClient msgClient;
		
		private Walkie(MessageClient mc)
		{
			this.msgClient = mc;
		}
		
		
		public void run()
		{
			byte[] dataLength;
			DataInputStream is;
			byte[] data;
			// The only exit from this loop is an exception. Every exception fires the disconnected
			// event exactly once and ends the thread.
			while(true) {
				try {
					is = new DataInputStream(msgClient.socket.getInputStream());
					dataLength = new byte[4];
					// readFully waits for the whole frame and throws EOFException when the server closes
					is.readFully(dataLength);
					// The frame body is decoded with the platform default charset, the same
					// charset sendMessage uses to encode.
					data = readFrame(is, Message.bytes2int(dataLength));
					messageProcessing(new String(data));
					is = null;
					dataLength = null;
					data = null;
				} catch(IOException e) {
					// End of stream and socket errors both land here, so a normal close by the
					// server is also reported as a disconnect.
					msgClient.fireDisonnectedEvent();
					break;
				} catch(Exception e) {
					e.printStackTrace();
					msgClient.fireDisonnectedEvent();
					break;
				}
			}
		}
		
		
		/**
		 * Read a frame body of the given length, growing the buffer as bytes arrive
		 * @param DataInputStream
		 * @param int
		 * @return byte[]
		 */
		private static byte[] readFrame(DataInputStream is, int length) throws IOException
		{
			// A prefix with the top bit set decodes to a negative length. It is rejected and the
			// connection ends.
			if(length < 0) {
				throw new IOException("Invalid frame length: " + length);
			}
			byte[] chunk = new byte[8192];
			// The starting capacity is capped at 8192, so a large declared length allocates
			// nothing up front; the buffer grows only as bytes actually arrive.
			ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, chunk.length));
			int remaining = length;
			while(remaining > 0) {
				// read may return fewer bytes than requested. The loop keeps reading until exactly
				// length bytes are collected. A zero length gives an empty array.
				int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
				// The stream ended partway through a frame. This is treated like any other
				// disconnect.
				if(n < 0) {
					throw new EOFException();
				}
				buf.write(chunk, 0, n);
				remaining -= n;
			}
			return buf.toByteArray();
		}
		
		private void messageProcessing(String message)
		{
			// split drops trailing empty fields. A message with fewer fields than an index used
			// below throws ArrayIndexOutOfBoundsException, which ends the reader thread as a
			// disconnect.
			String[] splitted = message.split("\\|");
			// Handshake layout: [0] is stored as clientID, [1] is "001", [2] is the server type,
			// and [3] is passed to serverConnected.
			if(splitted[1].equals(Message.MSG_TYP)) {			// Server Type
				msgClient.clientID = splitted[0];
				msgClient.serverType = splitted[2];
				msgClient.fireConnectedEvent(splitted[3]);
			} else if(splitted[1].equals(Message.MSG_REC)) {	// Realtime Date
				// The raw message goes to listeners before the specific event, for every "002"
				// message, including unknown actions.
				msgClient.fireRCMsgEvent(message);
				// Three different actions are reported through the same scan-started callback,
				// with the action code passed along so listeners can tell them apart.
				if(splitted[2].equals(Message.MSG_SST) || splitted[2].equals(Message.MSG_SVF) || splitted[2].equals(Message.MSG_SCP)) {	// Scan Started
					msgClient.fireScanStartedEvent(splitted[2], splitted[3]);
				} else if(splitted[2].equals(Message.MSG_SDF)) {		// Server Defined(New)
					msgClient.fireScannedNewEntryEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_SVP)) {	// Scan Verified
					msgClient.fireScannedVerEntryEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_SDL)) {	// Scan Deleted
					msgClient.fireScannedDelEntryEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_SVM)) {	// Scan Verified Multiple
					msgClient.fireScannedMulEntryEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_CPY)) {	// Scan Copied
					msgClient.fireScannedCpyEntryEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_CPD)) {	// Scan Copied Done
					msgClient.fireScannedCpdEntryEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_SLP)) {	// Scanner Sleep Mode
					msgClient.fireScannerSleepedEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_PEN)) {	// Scanning Pending
					msgClient.fireScanningPendingEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_IOD)) {	// Recorder Img Started
					msgClient.fireRecorderStartEvent("I",splitted[3]);
				} else if(splitted[2].equals(Message.MSG_IPT)) {	// Recorder Img Processed
					msgClient.fireRecorderPercentEvent("I",splitted[3]);
				} else if(splitted[2].equals(Message.MSG_ICM)) {	// Recorder Img Completed
					msgClient.fireRecorderCompleteEvent("I",splitted[3]);
				} else if(splitted[2].equals(Message.MSG_IDE)) {	// Recorder Img Deleted
					msgClient.fireRecorderDeleteEvent("I",splitted[3]);
				} else if(splitted[2].equals(Message.MSG_POD)) {	// Recorder Pro Started
					msgClient.fireRecorderStartEvent("P",splitted[3]);
				} else if(splitted[2].equals(Message.MSG_PPT)) {	// Recorder Pro Processed
					msgClient.fireRecorderPercentEvent("P",splitted[3]);
				} else if(splitted[2].equals(Message.MSG_PCM)) {	// Recorder Pro Completed
					msgClient.fireRecorderCompleteEvent("P",splitted[3]);
				} else if(splitted[2].equals(Message.MSG_PDE)) {	// Recorder Pro Deleted
					msgClient.fireRecorderDeleteEvent("P",splitted[3]);
				} else if(splitted[2].equals(Message.MSG_OCA)) {
					msgClient.fireRecorderCancelEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_BRE)) {
					msgClient.fireRecorderBinResetEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_CNF)) {
					msgClient.fireConfigUpdateEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_HOP)) {
					msgClient.fireReloadEvent();
				} else if(splitted[2].equals(Message.MSG_SET)) {
					msgClient.fireServerInfoEvent(splitted[3]);
				}
			} else if(splitted[1].equals(Message.MSG_RED)) {
				// The raw message goes to listeners before any specific "003" event.
				msgClient.fireRDMsgEvent(message);
				if(splitted[2].equals(Message.MSG_MAP)) {
					msgClient.fireMapOrderEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_RDO)) {
					msgClient.fireReadOrderEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_ERO)) {
					msgClient.fireOrderErrorEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_LIN)) {
					msgClient.fireOrderProgressEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_LDN)) {
					msgClient.fireOrderDoneEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_CAN)) {
					msgClient.fireOrderCancelledEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_INP)) {
					msgClient.fireDataImportEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_DOP)) {
					msgClient.fireDataDropEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_FIN)) {
					msgClient.fireDataPassEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_IDN)) {
					msgClient.fireImportDoneEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_HOP)) {
					msgClient.fireReloadEvent();
				} else if(splitted[2].equals(Message.MSG_CNF)) {
					msgClient.fireConfigUpdateEvent(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_503)) {
					msgClient.fireDiskReadingEro503Event(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_508)) {
					msgClient.fireDiskReadingEro508Event(splitted[3]);
				} else if(splitted[2].equals(Message.MSG_ERQ)) {
					msgClient.fireEroDisplayEvent(splitted[3]);
				}
			} else {
				// Messages of any other category go to both raw-message callbacks and trigger no
				// specific event.
				msgClient.fireRCMsgEvent(message);
				msgClient.fireRDMsgEvent(message);
			}
		}
	}
}
