/*
 * Runs a TCP message hub: the constructor opens a server socket and starts an accept thread and a
 * broadcast thread. Each accepted client first gets a length-prefixed greeting, then its own
 * listening thread that reads length-prefixed requests and may answer them through pushMessage.
 * pushMessage adds a pipe-delimited, timestamped line to a shared static queue and wakes the
 * broadcaster, which sends each queued line to every connected socket. The queues, client map,
 * broadcaster and serverInfo are static, so all threads share them, and pushMessage does nothing
 * until a constructor has opened its socket.
 */
package com.zallalio.msg;

import com.zallalio.log.MDSLogger;
import com.zallalio.rc.RCDB;
import com.zallalio.rd.RDDB;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class MessageServer {
  
  public static int       MSG_PORT   = 1978;
  /**
   * Set by the constructor to whether the socket opened and both threads started.
   */
  public static boolean   START      = false;
  
  /**
   * Replaced after each update request and sent as the last field of every new client's greeting.
   */
  public  static String   serverInfo = null;
  
  /**
   * Formatted lines waiting to be broadcast; the broadcaster removes them from index 0, so they go
   * out in push order.
   */
  private static volatile Vector msgQueue         = null;
  /**
   * Sockets the broadcaster writes to; this and the next two collections are created together on
   * the first client.
   */
  private static volatile Vector clientQueue      = null;
  private static volatile Vector listeningQueue   = null;
  /**
   * Maps each client socket to the timestamp sent in its greeting.
   */
  private static volatile Hashtable clientMap     = null;
  
  private static BroadCastingThread bcThread      = null;
  
  private ServerSocket serverSocket               = null;
  private ServerThread serverThread               = null;
  private String       serverType                 = null;
  
  public MessageServer(String stype) {
    
    START = initialServer(stype);
  }
  
  private boolean initialServer(String stype) {
    
    try {
      
      // The second argument is the backlog of pending connections; if binding fails, the
      // IOException leaves both threads unstarted and bcThread null.
      serverSocket = new ServerSocket(MSG_PORT, 16);
      
      serverThread = new ServerThread(this);
      serverThread.start();
      
      bcThread = new BroadCastingThread(this);
      bcThread.start();
      
      serverType = stype;
      
      return true;
      
    } catch(IOException e) {
      
      e.printStackTrace();
      return false;
    }
  }
  
  private static String timeStamp() {
    
    try {
      
      // The four S letters zero-pad milliseconds to four digits, so the string is always 18
      // characters and the fixed substrings below line up.
      SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      
      String s = f.format(new Date());
      
      StringBuffer sb = new StringBuffer();
      sb.append(s.substring(0, 4));
      sb.append("/");
      sb.append(s.substring(4, 6));
      sb.append("/");
      sb.append(s.substring(6, 8));
      sb.append(" ");
      sb.append(s.substring(8, 10));
      sb.append(":");
      sb.append(s.substring(10, 12));
      sb.append(":");
      sb.append(s.substring(12, 14));
      sb.append("-");
      // The tail from index 14 is the padded millisecond field, so 37 ms prints as "0037".
      sb.append(s.substring(14));
      
      return sb.toString();
      
    } catch(Exception e) {
      
      e.printStackTrace();
      
      return "Unknown TS";
    }
  }
  
  /**
   * Builds "timestamp|type|func|info|" with a trailing pipe, queues it and wakes the broadcaster.
   */
  public static void pushMessage(String type, String func, String info) {
    
    if (bcThread == null) return;
    
    StringBuffer sb = new StringBuffer();
    sb.append(timeStamp());
    sb.append("|");
    sb.append(type);
    sb.append("|");
    sb.append(func);
    sb.append("|");
    sb.append(info);
    sb.append("|");
    
    // The queue is created lazily, so the broadcaster treats null the same as empty.
    if (msgQueue == null) msgQueue = new Vector();
    
    msgQueue.add(sb.toString());
    
    bcThread.wakeup();
  }
  
  /**
   * Registers a client for broadcasts and starts a dedicated thread to read its requests.
   */
  private void addClient(String stamp, Socket client) {
    
    if (clientQueue == null) {
      
      clientQueue = new Vector();
      listeningQueue = new Vector();
      clientMap = new Hashtable();
    }
    
    clientQueue.add(client);
    clientMap.put(client, stamp);
    
    ListeningThread lnt = new ListeningThread(this, client);
    
    listeningQueue.add(lnt);
    
    lnt.start();
  }
  
  private static class ListeningThread extends Thread {
  
    private boolean running;
    private Socket  socket = null;
    private final MessageServer messageServer;
    
    private ListeningThread(MessageServer outerMessageServer, Socket aClient) {
        messageServer = outerMessageServer;
        
        this.running = true;
        this.socket  = aClient;
      }
  
    /**
     * Reads up to len bytes in chunks of at most 8192; len 20000 reads 8192, 8192, then 3616. End
     * of stream stops early and returns the shorter array.
     */
    private static byte[] readBody(InputStream is, int len) throws IOException {
      
      byte[] buf = new byte[Math.min(len, 8192)];
      ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
      int remaining = len;
      
      while (remaining > 0) {
        
        int n = is.read(buf, 0, Math.min(buf.length, remaining));
        if (n < 0) break;
        
        bos.write(buf, 0, n);
        remaining -= n;
      }
      
      return bos.toByteArray();
    }
    
    private void closeSocket() {
      
      running = false;
      
      try {
        
        socket.close();
        
      } catch(IOException e) {}
    }
    
    /**
     * Fields are split on "|"; index 2 picks the request, index 1 picks which store to use, and
     * index 4 carries the payload. Too few fields throws here, and run swallows the exception.
     */
    private void processMessage(String msg) {
      
      String[] s = msg.split("\\|");
      
      if (s[2].equals("026")) {
        
        if (s[1].equals("002")) {
          
          RCDB.updateInfo(s[4]);
          serverInfo = RCDB.getInfo();
          
          pushMessage("002", "026", serverInfo);
          
        } else if (s[1].equals("003")) {
          
          RDDB.updateInfo(s[4]);
          serverInfo = RDDB.getInfo();
          
          pushMessage("003", "026", serverInfo);
        }
        
      } else if (s[2].equals("041")) {
        
        // Each error entry is followed by "@", so entries "a" and "b" become "a@b@".
        Vector vec = MDSLogger.readError();
        
        if (vec != null) {
          
          String errors = "";
          for (int i=0; i<vec.size(); i++) {
            
            errors = errors + vec.get(i) + "@";
          }
          
          pushMessage("003", "041", errors);
          
        } else {
          
          pushMessage("003", "041", "No Error");
          
        }
        
      } else if (s[2].equals("042")) {
        
        if (s[1].equals("002")) {
          
          RCDB.setMail(s[4]);
          serverInfo = RCDB.getInfo();
          
          pushMessage("002", "026", serverInfo);
          
        } else if (s[1].equals("003")) {
          
          RDDB.setMail(s[4]);
          serverInfo = RDDB.getInfo();
          
          pushMessage("003", "026", serverInfo);
        }
      }
    }
    
    public void run() {
      
      InputStream  is = null;
      
      // Loops until closeSocket clears running after an IOException.
      while (running) {
        
        try {
          
          is = socket.getInputStream();
          
          byte[] head = new byte[4];
          
          // A 4-byte header holds the body length in the form written by Message.int2bytes.
          int r = is.read(head);
          
          if (r == 4) {
            
            int len = Message.bytes2int(head);
            
            if (len >= 0) {
              
              byte[] body = readBody(is, len);
              
              processMessage(new String(body));
              
              body = null;
            }
            
            is = null;
            
          } else if (r < 0) {
            
            // End of stream goes through the IOException handler, which closes the socket and ends
            // this thread.
            throw new EOFException();
          }
          
          head = null;
          
        } catch(IOException e) {
          
          closeSocket();
          
          // Only the thread is removed here; the broadcaster drops the socket itself when a write
          // to it fails.
          listeningQueue.removeElement(this);
          
        } catch(Exception e) {}
      }
    }
  }
  
  private static class BroadCastingThread extends Thread {
  
    private boolean running;
    private volatile boolean isSleep;
    private final MessageServer messageServer;
    
    private BroadCastingThread(MessageServer outerMessageServer) {
        messageServer = outerMessageServer;
        
        this.running  = true;
        this.isSleep  = false;
      }
  
    /**
     * Sets the flag before taking the monitor so wakeup knows to notify, and waits only if the
     * queue is still empty.
     */
    private void sleeping() {
      
      isSleep = true;
      
      synchronized(this) {
        
        try {
          
          if ((msgQueue == null) || (msgQueue.size() == 0)) wait();
          
        } catch(InterruptedException ie) {
          
          ie.printStackTrace();
        }
      }
      
      isSleep = false;
    }
    
    /**
     * Timed pause between broadcasts; wakeup can end it early.
     */
    private void sleeping(long millis) {
      
      isSleep = true;
      
      synchronized(this) {
        
        try {
          
          wait(millis);
          
        } catch(InterruptedException ie) {
          
          ie.printStackTrace();
        }
      }
      
      isSleep = false;
    }
  
    /**
     * Skips the notify when the broadcaster is not waiting.
     */
    private void wakeup() {
      
      if (isSleep) {
        
        synchronized(this) {
          
          notify();
        }
      }
    }
    
    public void run() {
      
      while (running) {
        
        if ((msgQueue != null) && (msgQueue.size() != 0)) {
          
          StringBuffer sb = new StringBuffer();
          // Appends a newline, then frames the line with its byte length, as the greeting is
          // framed.
          sb.append((String) msgQueue.elementAt(0));
          sb.append("\n");
          
          String msg = sb.toString();
          
          byte[] data = msg.getBytes();
          
          byte[] mlen = Message.int2bytes(data.length);
          
          // The line is removed before sending, so with no clients connected it is dropped.
          msgQueue.removeElementAt(0);
          
          if ((clientQueue != null) && (clientQueue.size() > 0)) {
            
            // Walks the list backwards so that removing a failed socket at i does not shift the
            // entries still to be visited.
            for (int i = clientQueue.size() - 1; i >= 0; i--) {
              
              Socket client = (Socket) clientQueue.get(i);
              
              try {
                
                OutputStream os = client.getOutputStream();
                
                os.write(mlen);
                os.write(data);
                os = null;
                
              } catch(IOException e) {
                
                clientQueue.removeElementAt(i);
              }
              
              client = null;
            }
            
            // Spaces consecutive broadcasts by up to 1600 ms when clients are connected.
            sleeping(1600);
          }
          
          sb = null;
          mlen = null;
          
        } else {
          
          // Waits until pushMessage calls wakeup.
          sleeping();
        }
      }
    }
  }
  
  private static class ServerThread extends Thread {
  
    private boolean running;
    private final MessageServer messageServer;
    
    private ServerThread(MessageServer outerMessageServer) {
        messageServer = outerMessageServer;
        
        this.running = true;
      }
  
    public void run() {
      
      while (running) {
        
        try {
          
          // Blocks until a client connects; each one gets a greeting before it is registered.
          Socket client = messageServer.serverSocket.accept();
          client.setKeepAlive(true);
          
          String stamp = timeStamp();
          
          // The greeting is "stamp|001|serverType|serverInfo", with no trailing pipe and no
          // newline.
          StringBuffer sb = new StringBuffer();
          sb.append(stamp);
          sb.append("|");
          sb.append("001");
          sb.append("|");
          sb.append(messageServer.serverType);
          sb.append("|");
          sb.append(serverInfo);
          
          String msg = sb.toString();
          
          byte[] data = msg.getBytes();
          
          byte[] mlen = Message.int2bytes(data.length);
          
          OutputStream os = client.getOutputStream();
          
          os.write(mlen);
          os.write(data);
          os = null;
          
          // The same stamp sent in the greeting becomes the client's entry in clientMap.
          messageServer.addClient(stamp, client);
          
          client = null;
          stamp = null;
          sb = null;
          mlen = null;
          
        } catch(IOException e) {
          
          // Accept and write failures are printed and the loop keeps accepting.
          e.printStackTrace();
          
        } catch(Exception e) {
          
          e.printStackTrace();
        }
      }
    }
  }
}
