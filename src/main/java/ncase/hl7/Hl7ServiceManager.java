package ncase.hl7;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

/**
 *   Responsible for a single HL7 Communication, namely one TCP connection and
 *     it's continuous string of messages.
 */
public class Hl7ServiceManager extends Thread {
  private SimpleDateFormat mdf = new SimpleDateFormat("yyyyMMddHH");
  private static String [] supportedMessageTypes = {"ADT", "ORM","ORU","EQQ","ORR","SIU"};
  private ServerSocket server;
  private Socket connection;
  private Hl7Stream stream;
  private boolean debug = false;
  private static int instanceNum=0;
  private InetAddress myAddress;
  private InetAddress hisAddress;
  private boolean used = false;
  private boolean closing = false;
  private boolean serviceReady = false;
  private Hashtable messageListeners = new Hashtable();
  private static Integer nthMessage = new Integer(0);

  public Hl7ServiceManager(Socket connection){
    // instanceNum is neither synchronized nor volatile, so managers built at the same time on
    // different threads can get the same number.
    super("Hl7ServiceManager["+instanceNum+"]");
    instanceNum++;
    this.connection = connection;
    try{
      myAddress = InetAddress.getLocalHost();
    }catch(Exception e){}
  }

  public Hl7ServiceManager(ServerSocket server){
    super("Hl7ServiceManager["+instanceNum+"]");
    instanceNum++;
    this.connection = null;
    this.server = server;
    try{
      myAddress = InetAddress.getLocalHost();
    }catch(Exception e){}
  }

  public boolean messageTypeSupported(String msgType){
    for(int i=0; i< supportedMessageTypes.length; i++){
      if(supportedMessageTypes[i].equals(msgType)) return true;
    }
    return false;
  }

  public Hl7Stream getStream(){
    return stream;
  }

  public void run(){
    // instanceNum is a static counter that has already been incremented by later constructors, so
    // this name can differ from the one given in the constructor.
    Thread.currentThread().setName("Hl7ServiceManager["+instanceNum+"]-run");
    serviceReady = true;
    try{
      if(connection == null){
        // If there is neither a socket nor a server, nothing is serviced, and nothing is traced
        // either.
        if(server == null) return;
        connection = server.accept();
      }
      if(connection.isClosed()){
        NCaseUI.trace("Hl7ServiceManager","Connection already closed",2);
      }
      hisAddress = connection.getInetAddress();
      if(hisAddress != null){
        PJRuntime.addConnection(hisAddress);
      }
      exchange();
    }catch(Exception e){
      // indexOf(...) > 0 requires the phrase to appear after the first character, so a message
      // that starts with the phrase is logged as an error and not taken as a normal disconnect.
      if(e.toString().indexOf("read start block@0") > 0){
        if(debug){
          NCaseUI.trace("Hl7ServiceManager","Disconnect ok from "+hisAddress,99);
        }
      }
      else if(e.toString().indexOf("Empty Message") > 0){
        if(debug){
          NCaseUI.trace("Hl7ServiceManager","Disconnect ok from "+hisAddress,99);
        }
      }
      else{
        NCaseUI.trace("Hl7ServiceManager"," run["+hisAddress+"]: "+e,2);
      }
    }
    // All done with this port
    close();
    if(hisAddress != null){
      PJRuntime.removeConnection(hisAddress);
    }
  }

  public void setDebug(boolean debug){
    this.debug = debug;
  }
  public boolean getDebug(){
    return debug;
  }

  public void exchange()throws Hl7Exception{
    Thread.currentThread().setName("Hl7ServiceManager["+instanceNum+"]-Exchange");
    // Set up the connection stream to monitor, accepting a connection
    //   if none was given.
    if(stream == null){
      // Both run() and exchange() can reach accept(); when exchange() is called directly without a
      // connection, it accepts a socket here and does not record it in connection.
      if(connection == null){
        try{
          stream = new Hl7Stream(server.accept());
        }catch(IOException e){
          throw new Hl7Exception("Hl7ServiceManager: "+e);
        }
      }else{
        stream = new Hl7Stream(connection);
      }
    }
    if(debug){ NCaseUI.trace("Hl7ServiceManager","service running["+hisAddress+"=>"+myAddress+"] on "+stream,99); }
    Hl7Message message = null;
    while(true){
      try{
        message = new Hl7Message(stream);
      }catch(java.net.SocketException e){
        try{ stream.close(); }catch(Exception e1){}
        try{ connection.close(); }catch(Exception e1){}
        Hl7Stream tmp = stream;
        stream = null;
        connection = null;
        throw new Hl7Exception("Hl7ServiceManager Client broke pipe["+tmp+"]: "+e);
      }catch(Exception e){
        // error somewhere upstream - close ourselves
        try{ stream.close(); }catch(Exception e1){}
        try{ connection.close(); }catch(Exception e1){}
        stream = null;
        connection = null;
        throw new Hl7Exception("Hl7ServiceManager read: "+e);
      }
      // used marks that at least one message arrived; ExchangeMonitor only reports a crash when
      // this is set.
      used = true;
      // Got an application protocol message..
      if(debug){ NCaseUI.trace("Hl7ServiceManager","Message IN="+message,99); }

      try{
        // A true result means the reply could not be sent or the message was rejected; the loop
        // stops and the stream is closed below.
        if(delegateMessage(message)){ // delegation wants to close
          break;
        }
      }catch(Exception e){
        try{ stream.close(); }catch(Exception e1){}
        try{ connection.close(); }catch(Exception e1){}
        stream = null;
        connection = null;
        throw new Hl7Exception("Hl7ServiceManager: delegate:"+e);
      }
      message = null;
    }
    if(debug){ System.out.println("Stream closed by Hl7ServiceManager"); }
    // The loop only ends through break, and break only follows a successful delegation, so stream
    // is still non-null here.
    stream.close();
    return;
  }

  // sendMessage is intended to initiate a Hl7 Message send and
  //   Receive the ACK or other response to it, allowing us to act
  //   as a client as well as a server.
  public Hl7Message sendMessage(String s)
    throws Hl7Exception, SocketException{
    return sendMessage(s, null);
  }

  public Hl7Message sendMessage(String s, String charset)
    throws Hl7Exception, SocketException{
    // A stream is made from an outbound connection on first use, so a manager built on a Socket
    // can act as a client without calling run().
    if(stream == null){
      if(connection == null){
        throw new Hl7Exception("Hl7ServiceManager: sendMessage: No Connection");
      }else{
        stream = new Hl7Stream(connection);
        if(debug){System.out.println("Hl7Serviceman sendMessage make stream="+stream);}
      }
    } else if(debug){
      System.out.println("Hl7Serviceman sendMessage use stream="+stream);
    }

    byte [] b;
      if(charset == null){
        b = Hl7Message.serialize(s);
      }else{
        b = Hl7Message.serialize(s, charset);
      }
      stream.write(b);

    // The call blocks until the peer sends a reply on the same stream.
    return readReply();
  }

  public Hl7Message readReply()
    throws Hl7Exception, SocketException{
    if(debug){System.out.println("Hl7Serviceman readReply..");}
    Hl7Message aMessage = new Hl7Message(stream);
    if(debug){System.out.println("Hl7Serviceman readReply done="+aMessage.getMessageId());}

    return aMessage;
  }

  public void sendReply(Hl7Message aMessage)
    throws Hl7Exception{
    if(debug){System.out.println("Hl7Serviceman sendReply(serialize).. "+aMessage.getMessageId());}
    byte [] b = aMessage.serialize(true);
    if(debug){System.out.println("Hl7Serviceman sendReply(write["+b.length+"] to "+stream+").. "+aMessage.getMessageId());}
    stream.write(b);
    if(debug){System.out.println("Hl7Serviceman sendReply done="+aMessage.getMessageId());}
  }

  public void sendReply(byte [] b)
    throws Hl7Exception{
    if(debug){System.out.println("Hl7Serviceman sendReply b["+b.length+"] to "+stream);}
    stream.write(b);
  }

  public void close(){
    closing = true;
    try{ stream.close(); }catch(Exception e){}
    stream = null;
    try{ connection.close(); }catch(Exception e){}
    connection = null;
  }

  // Release all held references so they can be garbage collected.
  public void dispose(){
    try{ close(); }catch(Exception e){}
    server = null;
    connection = null;
    stream = null;
    myAddress = null;
    hisAddress = null;
  }

  // Delegate to dispatch the listener, or default processing..
  //  Return flag indication if the caller should terminate the incoming
  //  connection - not waiting for more messages
  private boolean delegateMessage(Hl7Message message)
      throws Hl7Exception{

    Hl7Message reply = null;
    boolean mustBreak = false;
    boolean recentAck = false;
    String type = message.getMessageType();

    // An ACK never reaches processMessage; it only gets the response from
    // getThisAckListenerResponse.
    if("ACK".equals(type)){
      reply = getThisAckListenerResponse(message);
      recentAck = true;
    }else if(!messageTypeSupported(type)){
      System.out.println("Hl7ServiceManager - unsupported type="+type);
      reply = getErrorResponse(message, "Unsupported Message Type="+type);
      // A message type that is not supported gets an error reply and ends the connection.
      mustBreak = true;
    }
    else{
      // Queries are not automatically dumped to the hard disk
      if(!"EQQ".equals(type)){
        // attempt to write the message - archiving is not essential
        try{
          saveMessage(message);
        }catch(Exception e){
          NCaseUI.trace("Hl7ServiceManager","delegateMessage: save message failed: "+e,2);
        }
      }
      // The general OK reply is a fallback; processMessage below replaces it, even with null.
      reply = getGeneralOkResponse(message);
    }
    // process the message unless it was an ACK or unsupported
    if(!recentAck && !mustBreak){
      try{
        // If no listener is registered, the reply is decided by the hl7service.* settings.
        reply = processMessage(message);
      }catch(Exception e){ // default: send an error response
        NCaseUI.trace("Hl7ServiceManager","processMessage failed:"+e,2);
        mustBreak = true;
        reply = getErrorResponse(message, "processMessage failed:"+e);
      }
    }

    // notify out-of-band listeners if we accomplished something
    if(!mustBreak && !"EQQ".equals(type)){
      NCaseUI.getBroker().arrivalEvent(message,
                             message.getSendingFacility()+"+"+message.getSendingApplication(),
                             message.getReceivingFacility()+"+"+message.getReceivingApplication(),
                             message.getInstancePath());
    }

    // relay a message addressed to a node whose endpoint is known
    String node = message.getReceivingFacility()+"+"+message.getReceivingApplication();
    if(!recentAck && !mustBreak && !"EQQ".equals(type)
       && NCaseUI.getString("hl7node["+node+"].hostport") != null){
      try{
        Hl7Forwarder.addMessage(message.getReceivingFacility(), message.getReceivingApplication(),
                                message.getMessageId(), message.serialize(false));
      }catch(Exception e){
        NCaseUI.trace("Hl7ServiceManager","delegateMessage: forward to "+node+" failed: "+e,2);
      }
    }

    if(reply != null){
      // A null reply means the sender asked for no acknowledgement in this case, so nothing is
      // written.
      byte [] b = reply.serialize(true);
      try{
        stream.write(b);
      }catch(Hl7Exception e){
        NCaseUI.trace("Hl7ServiceManager","send ack failed:"+e,2);
        // Any failure to write the reply ends the connection.
        return true;
      }catch(Exception e){
        NCaseUI.trace("Hl7ServiceManager","send ack unexpected failure:"+e,2);
        return true;
      }
    }

    return mustBreak;
  }

  private Hl7Message processMessage(Hl7Message message)
      throws Hl7Exception{

    Hl7Message response = null;
    String type = message.getMessageType();
    String event = message.getEventType();
    String id = message.getMessageId();
    if(debug) System.out.println("Hl7ServiceManager process<"+type+"><"+
                       event+"><"+
                       id+">");
    Vector v;
    boolean delivered=false;

    // specific hit by id?
    if((v = (Vector)messageListeners.get(type+"^"+event+"^"+id)) != null){
      delivered = true;
      response = notifyListeners(v, message);
      if(isErrorMessage(response)){
        return response;
      }
    }
    // then specific hit by event type?
    if((v = (Vector)messageListeners.get(type+"^"+event+"^"+"*")) != null){
      delivered = true;
      response = notifyListeners(v, message);
      if(isErrorMessage(response)){
        return response;
      }
    }
    // finally, specific hit by type?
    if((v = (Vector)messageListeners.get(type+"^"+"*"+"^"+"*")) != null){
      delivered = true;
      response = notifyListeners(v, message);
      if(isErrorMessage(response)){
        return response;
      }
    }
    // return the last listener response, if any
    if(response != null) return response;
    // If not delivered to any listeners (info services) and hl7service
    //  hasnt responded, use a special handler or render missing service error..
    if(!delivered){
      System.out.println("Hl7ServiceManager no handler for "+message);
      // rejectunknownmessages is checked before acceptunknownmessages; when neither setting is
      // present, unknown messages get an OK.
      if(NCaseUI.getBoolean("hl7service.rejectunknownmessages", false)){
        return getRejectResponse(message, "No HL7 Handler for "+type+"^"+event);
      }else if(!NCaseUI.getBoolean("hl7service.acceptunknownmessages", true)){
        return getErrorResponse(message, "No HL7 Handler for "+type+"^"+event);
      }else{
        return getProcessOkResponse(message);
      }
    }
    return response;
  }

  public Hl7Message getGeneralOkResponse(Hl7Message message){
    Hl7Message ack=null;

    // MSH-15 is the accept acknowledgement type and MSH-16 the application acknowledgement type;
    // both are assumed to be non-null, because length() is called on them.
    String ack1 = message.getString("MSH", 15);
    String ack2 = message.getString("MSH", 16);
    // Broken systems always require application ack if cannot flow control
    if(NCaseUI.getBoolean("hl7.appackalways", false)){
      ack = makeAck(message, Hl7Dict.APPLICATION_SUCCESS);
    }else if((ack1.length() == 0) && (ack2.length() == 0)){
      // Default case requires that all message produce
      //   some ACK that enables synchronous processing for broken applications.
      ack = makeAck(message, Hl7Dict.APPLICATION_SUCCESS);
    }else if(Hl7Dict.ACK_NEVER.equals(ack1)){
      if(Hl7Dict.ACK_ALWAYS.equals(ack2)){
        ack = makeAck(message, Hl7Dict.APPLICATION_SUCCESS);
      }
      else if(Hl7Dict.ACK_ON_ERROR_OR_REJECT.equals(ack2)){
        // synch commit ack returned at flow open
      }
      else if(Hl7Dict.ACK_ON_SUCCESS.equals(ack2)){
        // app ack arrives with process (stream parse)
      }
      else if(Hl7Dict.ACK_NEVER.equals(ack2)){
        // use no response - NO ack desired
      }
    }
    // indeterminate commit stage 1 behavior
    else if(Hl7Dict.ACK_ALWAYS.equals(ack1)){
      ack = makeAck(message, Hl7Dict.ACCEPT_SUCCESS);
      ack.putValue("MSA",5, Hl7Dict.AFTER_PROCESS_ACK);
    }
    else if(Hl7Dict.ACK_ON_ERROR_OR_REJECT.equals(ack1)){
      // no commit by default..
    }
    else if(Hl7Dict.ACK_ON_SUCCESS.equals(ack1)){
      ack = makeAck(message, Hl7Dict.ACCEPT_SUCCESS);
      ack.putValue("MSA",5, Hl7Dict.AFTER_PROCESS_ACK);
    }
    return ack;
  }

  public Hl7Message getRejectResponse(Hl7Message message){
    return getRejectResponse(message, null);
  }
  public Hl7Message getRejectResponse(Hl7Message message, String reason){
    Hl7Message response = null;
    String ack1 = message.getString("MSH", 15);
    String ack2 = message.getString("MSH", 16);

    // Default case requires that all message produce
    //   some ACK that enables synchronous processing for broken applications.
    if(Hl7Dict.ACK_ALWAYS.equals(ack1) ||
       Hl7Dict.ACK_ON_ERROR_OR_REJECT.equals(ack1)){
      response = makeAck(message, Hl7Dict.ACCEPT_REJECT);
    }
    else{
      response = makeAck(message, Hl7Dict.APPLICATION_REJECT);
    }
    if((response != null)&&(reason != null)){
      response.putValue("MSA",3, reason);
    }

    return response;
  }

  // Load in a generic error form
  public Hl7Message getErrorResponse(Hl7Message message, String errorMsg)
      throws Hl7Exception{
    Hl7Message errorAck=null;

    String ack1 = message.getString("MSH", 15);
    String ack2 = message.getString("MSH", 16);
    // Broken systems always require application ack if cannot flow control
    if(NCaseUI.getBoolean("hl7.appackalways", false)){
      errorAck = makeAck(message, Hl7Dict.APPLICATION_ERROR); //msa1
    }else if((ack1.length() == 0) && (ack2.length() == 0)){
      // Default case requires that all message produce
      //   some ACK that enables synchronous processing for broken applications.
      errorAck = makeAck(message, Hl7Dict.APPLICATION_ERROR);
    }else if(Hl7Dict.ACK_ALWAYS.equals(ack2) ||
             Hl7Dict.ACK_ON_ERROR_OR_REJECT.equals(ack2)){
      // application ack requested for errors
      errorAck = makeAck(message, Hl7Dict.APPLICATION_ERROR);
    }
    else if(Hl7Dict.ACK_ALWAYS.equals(ack1) ||
            Hl7Dict.ACK_ON_ERROR_OR_REJECT.equals(ack1)){
      // commit ack requested for errors
      errorAck = makeAck(message, Hl7Dict.ACCEPT_ERROR);
    }
    // If we cant convey an error message to the sender, log more noisily
    if(errorAck != null){
      errorAck.putValue("MSA",3, errorMsg);
      if(debug) System.out.println("Hl7ServiceManager getErrorResponse=\n"+
                                     new String(errorAck.serialize(false))+
                                     "\nto "+stream);
    }else{
      NCaseUI.trace("Hl7ServiceManager","getErrorResponse - client does not want errors returned<"+ack1+","+ack2+"> error="+errorMsg,2);
    }
    return errorAck;
  }

  public Hl7Message getProcessOkResponse(Hl7Message message){
    Hl7Message ack=null;

    String ack1 = message.getString("MSH", 15);
    String ack2 = message.getString("MSH", 16);
    if(NCaseUI.getBoolean("hl7.appackalways", false)){
      ack = makeAck(message, Hl7Dict.APPLICATION_SUCCESS);
    }else if((ack1.length() == 0) && (ack2.length() == 0)){
      // Default case requires that all message produce
      //   some ACK that enables synchronous processing for broken applications.
      ack = makeAck(message, Hl7Dict.APPLICATION_SUCCESS);
    }else if(Hl7Dict.ACK_ALWAYS.equals(ack2) ||
             Hl7Dict.ACK_ON_SUCCESS.equals(ack2)){
      // application ack requested on success
      ack = makeAck(message, Hl7Dict.APPLICATION_SUCCESS);
    }
    else if(Hl7Dict.ACK_ALWAYS.equals(ack1) ||
            Hl7Dict.ACK_ON_SUCCESS.equals(ack1)){
      // commit ack requested on success
      ack = makeAck(message, Hl7Dict.ACCEPT_SUCCESS);
    }
    return ack;
  }

  /**
   * Builds an ACK with sender and receiver swapped; MSH-3 takes the original MSH-5, with a
   * configured fallback when hl7.requiressendingapp is set and that field is empty.
   */
  protected Hl7Message makeAck(Hl7Message message, String ackType){
    // set the ack-acknowledgement code and code response
    Hl7Message ack = new Hl7Message("ACK");
    ack.setCharset(message.getCharset());

    // reverse the O's sender to the A reciever
    ack.putValue("MSH", 5, message.getString("MSH", 3)); // msh3 => msh5
    ack.putValue("MSH", 6, message.getString("MSH", 4)); // msh4 => msh6

    String appName = message.getString("MSH", 5);
    if(NCaseUI.getBoolean("hl7.requiressendingapp", false) &&
       ("".equals(appName) || appName == null)){
      appName = NCaseUI.getString("hl7.sendingapp","PUKKA-J");
    }
    ack.putValue("MSH", 3, appName); // senders replying app
    ack.putValue("MSH", 4, message.getString("MSH", 6)); // msh6 => msh4

    // The ACK control id is the original id with "-1" appended; for example, "MSG123" gives
    // "MSG123-1".
    ack.putValue("MSH",10, message.getMessageId()+"-1");

    // Match the processing id and version of the original in the reply.
    ack.putValue("MSH",11, message.getString("MSH", 11)); // processing id
    ack.putValue("MSH",12, message.getString("MSH", 12)); // version (eg. 2.3)

    // finally repeat the ack type, and the message id in MSA
    ack.addSegment("MSA", new String[]{ackType, message.getMessageId()});

    return ack;
  }

  private boolean isCommitAckType(Hl7Message ack){
    if(ack == null) return false;
    String txmit = ack.getString("MSA", 1);
    if(Hl7Dict.ACCEPT_SUCCESS.equals(txmit)) return true;
    return false;
  }

  private boolean isErrorMessage(Hl7Message hl7){
    if(hl7 == null) return false;
    String txmit = hl7.getString("MSA", 1);
    if(Hl7Dict.ACCEPT_ERROR.equals(txmit)) return true;
    if(Hl7Dict.APPLICATION_ERROR.equals(txmit)) return true;
    return false;
  }

  public void addMessageListener(Hl7MessageListener listener,
                                 String messageType,
                                 String eventType){
    addListener(listener, messageType, eventType, "*");
  }
  public void removeMessageListener(Hl7MessageListener client){
    Enumeration listenerLists = messageListeners.elements();
    while(listenerLists.hasMoreElements()){
      Vector v = (Vector)listenerLists.nextElement();
      v.remove(client);
    }
  }

  public void addAckListener(Hl7MessageListener listener, String id){
    addListener(listener,
                 "ACK",
                 "",
                 id);
  }

  private void addListener(Hl7MessageListener listener,
                            String messageType,
                            String eventType,
                            String id){
    String key = messageType+"^"+eventType+"^"+id;
    Vector v = (Vector)messageListeners.get(key);
    if(v == null){
      v = new Vector();
      messageListeners.put(key, v);
    }
    // Registering the same listener twice under one key has no effect.
    if(v.contains(listener)) return; // dont re-register
    v.addElement(listener);
  }

  private Hl7Message notifyListeners(Vector v,
                                     Hl7Message message){
    Hl7Message response=null;
    for(int i=0; i< v.size(); i++){
      Hl7MessageListener listener = (Hl7MessageListener)v.elementAt(i);
      try{
        response = listener.processMessage(message);
        // The first error reply stops notification of the remaining listeners; otherwise the reply
        // from the last listener is returned.
        if(isErrorMessage(response)){
          return response;
        }
      }catch(Exception e){
        NCaseUI.trace("Hl7ServiceManager","notify process <"+listener+"> Caused Exception:"+e,3);
        e.printStackTrace();
        // Force Reattachment if we get an exception...
        v.removeElementAt(i);
        i--;
      }
    }
    return response;
  }

  protected Hl7Message getThisAckListenerResponse(Hl7Message aMessage)
    throws Hl7Exception{
    // Unsolicited ACKs are answered with an error response.
    return getErrorResponse(aMessage, "Unexpected ACK");
  }

  protected String saveMessage(Hl7Message message)
    throws IOException, Hl7Exception{
    String out=null;
    String cache = NCaseUI.getMessageCache();
    String mSA = message.getString("MSH", 5);
    String mSAF = message.getString("MSH", 6);
    String mRA = message.getString("MSH", 3);
    String mRAF = message.getString("MSH", 4);
    // Layout is cache/MSH5+MSH6/MSH3+MSH4/yyyyMMddHH, so each sender and receiver pair gets one
    // directory per hour.
    String dirPath = cache+NCaseUI.getFileSeparator()+
        mSA+"+"+mSAF+
        NCaseUI.getFileSeparator()+
        mRA+"+"+mRAF+
        NCaseUI.getFileSeparator()+
        mdf.format(new Date(System.currentTimeMillis()));
    File dir = new File(dirPath);
    String basePath = new File(cache+NCaseUI.getFileSeparator()).getCanonicalPath();
    // A separator is appended so that a sibling such as "cache2" does not pass the prefix test
    // against "cache".
    if(!basePath.endsWith(File.separator)){
      basePath += File.separator;
    }
    // The canonical form of the target directory, with a trailing separator added, has to start
    // with the canonical cache root; MSH-3 through MSH-6 come from the sender, so a value such as
    // ".." would otherwise place files outside the cache.
    if(!(dir.getCanonicalPath()+File.separator).startsWith(basePath)){
      throw new IOException("Message path outside of message cache: "+dirPath);
    }
    if(!dir.exists()){
      dir.mkdirs();
    }
    // saves all incoming hl7 messages according to cache specs
    int i = 0;
    // The counter is a boxed Integer that gets replaced inside the block, so threads that read the
    // field after it changes lock a different object; the counter alone does not make file names
    // unique, and the millisecond timestamp is part of the name as well.
    synchronized(nthMessage){
      i = nthMessage.intValue() + 1;
      nthMessage = new Integer(i);
    }
    // For example, a message saved at time 1700000000000 as the 7th save gives
    // "<dir>/1700000000000-7.dat".
    out = dirPath+NCaseUI.getFileSeparator()+System.currentTimeMillis()+"-"+i+".dat";
    message.flush(out);
    return out;
  }

  public String getRemoteConnection(){
    String out = "HL7";
    if(hisAddress != null) out += ":"+hisAddress.toString();
    return out;
  }

  /**
   *   ExchangeMonitor watches a service thread and reports a crash if
   *   the thread dies without a normal exit.
   */
  private static class ExchangeMonitor extends Thread{
    private Hl7ServiceManager me;
    private boolean didNormalExit;
    private final Hl7ServiceManager manager;

    public ExchangeMonitor(Hl7ServiceManager client, Hl7ServiceManager me){
      super("Hl7ServiceManager monitor "+instanceNum);
      manager = client;
      didNormalExit = false;
      this.me = me;
    }
    public void run(){
      String target = "Unspecified";
      String local = "localhost";
      String mem;
      while(!didNormalExit && me.isAlive()){
        try{ sleep(250); }catch(Exception e){ break; }
      }

      // The manager fields are read from another thread and are not volatile, so the values seen
      // here may be out of date.
      if(!didNormalExit && !manager.closing && manager.used && manager.serviceReady){
        if(manager.hisAddress != null){
          target = manager.hisAddress.toString();
          PJRuntime.removeConnection(manager.hisAddress);
        }
        if(manager.myAddress != null){
          local = manager.myAddress.toString();
        }
        mem = NCaseUI.getMemoryUsage();
        // Free resources of the monitored service...
        me.dispose();
        me = null;
        // Free immediate memory...
        NCaseUI.gc();
        System.out.println("Hl7ServiceManager crash["+instanceNum+","+
                           local+"=>"+target+"] state:"+
                           PJRuntime.getInputReport()+","+PJRuntime.getOutputReport()+
                           " Mem was:"+mem+" Mem now:"+NCaseUI.getMemoryUsage());
      }
    }
    public void stopMonitor(){
      didNormalExit = true;
    }
  }

}
