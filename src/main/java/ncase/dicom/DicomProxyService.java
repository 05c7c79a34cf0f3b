/*
 * Acts as a DICOM proxy: stores, finds, moves and gets arrive as DicomMessages and are forwarded
 * over an outbound association to the host and port that NCaseUI returns for the called AE.
 * redirect does the forwarding and reads the replies, keeping proxySocket, proxyStream,
 * proxyHostPort and proxyRead in fields across calls, so each redirect first releases an
 * association a previous call left open. Gets and moves go through updateCache, which can start a
 * StoreService thread on a local port to catch the C-STOREs the remote sends back. Those objects
 * reach dicomStore with fromStoreService true, so they are archived but not forwarded again, and
 * the thread is closed when the redirect ends.
 */
package ncase.dicom;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

/**
 * Each overridden operation calls the inherited archive behaviour and adds the outbound leg to the
 * remote SCP around it.
 */
public class DicomProxyService extends DicomArchiveService
{
  /**
   * Reassembles reply PDVs from the remote; created on each A-ASSOCIATE-AC and nulled on teardown,
   * so P-DATA arriving before an accept ends the reply loop as unexpected.
   */
  protected DicomMessage proxyRead;
  /**
   * SOP instance UIDs of successful stores, trimmed and without duplicates; created lazily in
   * dicomStore and replaced with an empty Vector whenever catchStoreResult starts a store service.
   */
  protected Vector storeHistory;
  /**
   * Non-null while an outbound connection may still be open; redirect calls release first when it
   * is set.
   */
  protected Socket proxySocket;
  /**
   * The "host:port" key registered with PJRuntime.addOutConnection; every teardown path removes it
   * and then nulls it, so it is removed once.
   */
  protected String proxyHostPort;
  /**
   * Wraps proxySocket; set to null whenever a new socket is opened so it is rebuilt on that
   * socket.
   */
  protected DicomStream proxyStream;
  /**
   * Called AE of the outbound association; release sends nothing while it is null.
   */
  protected String proxyCalled;
  /**
   * Calling AE this proxy presents outbound; also the move destination makeMoveReq inserts, and it
   * is reassigned in redirect, updateCache and dicomMove.
   */
  protected String proxyAE;

  public DicomProxyService(DicomStream stream)
  {
    super(stream);
  }

  /**
   * Drops the outbound connection without sending an A-RELEASE-RQ; the empty catch also absorbs
   * the exception raised when proxySocket is already null.
   */
  public void dispose()
  {
    try
      {
        proxySocket.close();
      }
    catch (Exception e) {}
    proxySocket = null;
    if (proxyHostPort != null)
      {
        PJRuntime.removeOutConnection(proxyHostPort);
        proxyHostPort = null;
      }
    super.dispose();
    storeHistory = null;
    proxyRead = null;
  }

  public int dicomStore(DicomMessage message)
  {
    return dicomStore(message, null, false);
  }

  public int dicomStore(DicomMessage message, boolean fromStoreService)
  {
    return dicomStore(message, null, fromStoreService);
  }

  /**
   * Archives locally through the superclass first; a nonzero status is returned as is, with
   * nothing recorded or forwarded.
   */
  public int dicomStore(DicomMessage message, String ae, boolean fromStoreService)
  {
    if (getDebug())
      {
        System.out.println("DICOMPROXY STORE>>\n" + printEnv(message, ae));
      }
    int stat = super.dicomStore(message, ae, fromStoreService);
    if (stat != 0) return stat;
    String iuid = message.getObjectMessage().getString("[0x0008][0x0018]");
    // The literal text "null" is excluded along with a real null UID.
    if (iuid != null && !iuid.equals("null"))
      {
        if (storeHistory == null) storeHistory = new Vector();
        if (!storeHistory.contains(iuid.trim()))
          storeHistory.addElement(iuid.trim());
      }
    // pass the store off to the appropriate client
    if (fromStoreService == false)
      {
        String calledAE = message.getCalledAE();
        String host = NCaseUI.getDicomHost(calledAE);
        int port = NCaseUI.getDicomPort(calledAE);
        if (getDebug())
          NCaseUI.trace("DicomProxyService", "dicomStore redirect to " + host + ":" + port + " for " + calledAE, 99);
        try
          {
            // sync is false, so the remote's C-STORE reply is consumed inside redirect and not
            // copied to the caller's stream.
            redirect(message, host, port, false);
          }
        catch (Exception e)
          {
            NCaseUI.trace("DicomProxyService", "dicomStore redirect to " + host + ":" + e, 2);
            // Forwarding failure returns this fixed nonzero status even though the local store at
            // the top has already succeeded.
            return (49408);
          }
      }
    return (0);
  }

  /**
   * Releases the association a previous message left open, opens a connection to host:port, sends
   * an A-ASSOCIATE-RQ for the message's SOP class, then for every A-ASSOCIATE-AC sends the command
   * and the object as P-DATA. Replies are read until a final C-FIND/C-STORE response, a C-MOVE
   * response with no remaining operations (returns true with the connection still open), or an
   * abort, reject, release or read error, which close the connection. With sync true every reply
   * PDU is copied back to the caller's stream.
   */
  protected boolean redirect(DicomMessage message, String host, int port, boolean sync)
    throws DicomException
  {
    if (getDebug())
      {
        System.out.println("PROXY REDIRECT to " + host + " port = " + port + " send results = " + sync);
      }

    // Open a socket to the target SCP
    if (proxySocket != null) release();
    // If release returned early because proxyCalled or proxyStream was null, proxySocket stays set
    // and that socket is reused.
    if (proxySocket == null)
      {
        try
          {
            proxySocket = new Socket(host, port);
            // Nulling the stream makes the check below wrap the new socket instead of keeping a
            // stream bound to an older one.
            proxyStream = null;
          }
        catch (Exception e)
          {
            throw new DicomException("DicomProxyService: Redirect failed to connect:" + e);
          }
        try
          {
            proxySocket.setSoTimeout(300000); // 5 mins (in milliseconds)
          } catch (Exception e2) {};
        proxyHostPort = host + ":" + port;
        // Paired with removeOutConnection on every teardown path below.
        PJRuntime.addOutConnection(proxyHostPort);
      }
    proxyCalled = message.getCalledAE();
    // The outbound calling AE comes from getLocalServiceAE, not from the original caller's AE.
    proxyAE = getLocalServiceAE(proxyCalled, message.getCallingAE());
    if (proxyStream == null)
      proxyStream = new DicomStream(proxySocket);

    // Open an association on the appropriate SCP (A-ASSOCIATE-RQ)
    DicomPDU req = new DicomPDU(1, proxyAE, proxyCalled);
    MessageItem msg = message.getServiceMessage();
    // The command's Affected SOP Class UID (0000,0002) becomes the proposed abstract syntax;
    // without it the fresh connection is torn down and an exception thrown before any PDU is
    // written.
    String as = msg.getString("[0x0000][0x0002]");
    if (as == null)
      {
        try
          {
            proxyStream.close();
            proxySocket.close();
          }
        catch (Exception e) {};
        PJRuntime.removeOutConnection(proxyHostPort);
        proxyHostPort = null;
        proxySocket = null;
        proxyStream = null;
        throw new DicomException("DicomProxyService: Redirect failed Missing SOP class");
      }
    String abstractSyntax = as.trim();
    // The outbound proposal reuses the presentation context ID of the inbound message.
    int objCtx = message.getPresentationId();
    int rspCtx = objCtx;
    req.setAbstractSyntaxAndId(abstractSyntax, objCtx);

    DicomPDU in;
    // Once true, a read failure is logged and ends the loop normally instead of throwing; it is
    // set when a complete reply SOP has been read.
    boolean expectRelease = false;
    // The body runs once, since req is nulled after it is written.
    while (req != null)
      {
        req.writePDU(proxyStream);
        if (getDebug())
          {
            System.out.println("PROXY OUT >>" + req.toString());
          }
        // set release (A-RELEASE-RQ)
        if (req.PDUType == 5)
          {
            expectRelease = true;
            if (getDebug())
              {
                System.out.println("PROXY SENT RELEASE >>" + req.toString());
              }
          }
        req = null;
      }

    // Wait for an associate response
    boolean finished = false;
    // Ends when finished is set, on a break after an expected read failure, or by returning on a
    // final response.
    while (!finished)
      {
        if (getDebug())
          {
            System.out.println("PROXY REDIRECT WAITING....");
          }
        // A read failure tears down the connection here; with expectRelease the break falls
        // through to the common cleanup, otherwise the exception leaves the method at once.
        try
          {
            in = new DicomPDU(proxyStream);
          }
        catch (Exception e)
          {
            try
              {
                proxyStream.close();
                proxySocket.close();
              }
            catch (Exception e1) {};
            PJRuntime.removeOutConnection(proxyHostPort);
            proxyHostPort = null;
            proxySocket = null;
            proxyRead = null;
            if (expectRelease)
              {
                NCaseUI.trace("DicomProxyService", "redirect did abnormal break:" + e, 3);
                break;
              }
            throw new DicomException("DicomProxyService Read Error in redirect:" + e);
          }
        if (getDebug()) System.out.println("PROXY REDIRECT IN  >>" + in.toString());
        // On acceptance the command and then the object are sent, and only then is proxyRead
        // created to collect the replies.
        if (in.PDUType == 2) // A-ASSOCIATE-AC
          {
            // Every outbound PDV uses the context ID the accept returns, not the one proposed.
            int pctx = in.getPresentationId();
            String implUID = in.getImplementation();
            MessageItem outMsg = msg;
            DicomPDU out;

            // C-MOVE requests are redirected to deliver to the proxy AE
            String serviceClass = msg.getString("[0x0000][0x0002]", "").trim();
            String destAE = msg.getString("[0x0000][0x0600]");
            if (destAE != null)
              destAE = destAE.trim();
            // The two UIDs are the move classes that makeMoveReq also builds; the command is
            // cloned before Move Destination (0000,0600) is set to proxyAE, so the caller's
            // message keeps its own destination and moved objects come back to this proxy.
            if ("1.2.840.10008.5.1.4.1.2.2.2".equals(serviceClass) || "1.2.840.10008.5.1.4.1.2.1.2".equals(serviceClass))
              {
                outMsg = (MessageItem) msg.clone();
                // redirect to ProxyAE
                outMsg.addString("[0x0000][0x0600]", proxyAE);
                if (getDebug())
                  {
                    System.out.println("DicomProxyService - redirect Change destAE from " + destAE + " to " + proxyAE);
                  }
              }
            else
              {
                if (destAE != null)
                  System.out.println("DicomProxyService found dest AE " + destAE + " in command " + serviceClass + " NOT MOVE RQ");
              }
            // other implementations do not get the move originator elements
            if (!"1.2.826.0.1.3680043.2.526".equals(implUID))
              {
                // Clones only if the move branch did not already, so deleting elements never
                // changes the caller's command.
                if (outMsg == msg) outMsg = (MessageItem) msg.clone();
                outMsg.deleteValue("[0x0000][0x1030]");
                outMsg.deleteValue("[0x0000][0x0120]");
              }
            // The command goes as its own P-DATA PDU ahead of the data set.
            out = new DicomPdvPDU(proxyAE, proxyCalled, pctx, outMsg);
            out.writePDU(proxyStream);
            if (getDebug())
              {
                System.out.println("PROXY OUT[" + proxyAE + "," +
                                   message.getPresentationId() + "] >>" + outMsg);
              }

            // Send the object, without the file meta group (0002) the local store put on it and
            // in the one transfer syntax the association proposed (implicit VR little endian)
            byte[] obj;
            try
              {
                // This changes the caller's object message in place; the group removal and new
                // encoding persist after redirect returns.
                message.getObjectMessage().deleteGroup("[0x0002]");
                message.getObjectMessage().setEncoding(false, false);
                obj = message.getObjectMessage().toStream();
              }
            catch (Exception e)
              {
                throw new DicomException("DicomProxyService redirect iod:" + e);
              }
            // Each P-DATA carries at most maxPDU minus 6 object bytes. Example: a max PDU of 16384
            // and a 40000 byte object give max 16378 and chunks of 16378, 16378 and 7244, only the
            // last flagged as final. A max of 6 or less sends the whole object as one chunk; an
            // empty object sends no data PDU.
            int max = in.getMaxPDU();
            max -= 6; // leave room for the tag and length
            if (max <= 0) max = obj.length;
            int left = obj.length;
            if (getDebug())
              {
                System.out.println("PROXY out data[" + obj.length + "]");
              }
            byte[] buf = new byte[max];
            while (left > 0)
              {
                // The final partial chunk gets its own smaller array so the copy length and PDV
                // length equal the bytes left.
                if (left <= max) buf = new byte[left];
                try
                  {
                    System.arraycopy(obj, obj.length - left, buf, 0, buf.length);
                  }
                catch (Exception e)
                  {
                    System.out.println("DicomProxyService: chunk array: " + e.getMessage());
                    break;
                  }
                out = new DicomPdvPDU(proxyAE, proxyCalled, pctx, buf);
                left -= buf.length;
                // last fragment flag
                if (left <= 0)
                  out.data[5] = 2;
                else
                  out.data[5] = 0;
                out.writePDU(proxyStream);
              }
            obj = null;
            // A fresh reply collector per accept, so replies never join PDVs left from an earlier
            // association.
            proxyRead = new DicomMessage(message.getAssociationPDU(), getDebug());
          }
        else if (in.PDUType == 7) // A-ABORT
          {
            // Abort, reject, remote release and release reply all end the loop and reach the
            // common cleanup, which returns true; only exceptions report failure to callers.
            finished = true;
            if (getDebug())
              System.out.println("PROXY Association Aborted:" + in.toString());
          }
        else if (in.PDUType == 3) // A-ASSOCIATE-RJ
          {
            finished = true;
            if (getDebug())
              System.out.println("PROXY Association Rejected:" + in.toString());
          }
        else if (in.PDUType == 5) // A-RELEASE-RQ
          {
            finished = true;
            if (getDebug())
              System.out.println("PROXY Association Released by remote AE:" + in.toString());
          }
        else if (in.PDUType == 6) // A-RELEASE-RP
          {
            if (getDebug())
              System.out.println("PROXY Association accepted release" + in.toString());
            finished = true;
          }
        else if (in.PDUType == 4) // P-DATA-TF
          {
            // P-DATA is accepted only after an accept has created proxyRead; otherwise the loop
            // ends.
            if (proxyRead != null)
              {
                // With sync each reply PDU is copied unchanged to the caller's stream before
                // parsing, which is how find results reach the original requester.
                if (sync) in.writePDU(stream);
                proxyRead.addPDVs(in.getPDVs());
                if (proxyRead.completeSOP())
                  {
                    expectRelease = true;
                    MessageItem msgp = proxyRead.getServiceMessage();
                    int cmd = msgp.getCommandField();
                    int status = msgp.getShort("[0x0000][0x0900]");
                    if (getDebug())
                      System.out.println("PROXY got complete SOP = " + msgp.toString() + "\n" + cmd + "," + status);
                    // C-FIND-RSP or C-STORE-RSP which is not pending
                    if ((cmd == 0x8020 || cmd == 0x8001) && (status != 0xff00 && status != 0xff01))
                      {
                        if (getDebug())
                          System.out.println("PROXY got final SOP");
                        proxyRead.clearSOP();
                        if (getDebug())
                          System.out.println("PROXY next input");
                        return (true);
                      }
                    else if (cmd == 0x8021) // C-MOVE-RSP
                      {
                        // Only a response whose Number of Remaining Sub-operations is zero ends
                        // the move; responses reporting 3, 2, 1 are cleared and reading continues,
                        // returning on the one with 0.
                        int opsRemaining = msgp.getShort("[0x0000][0x1020]");
                        if (opsRemaining == 0)
                          {
                            if (getDebug()) System.out.println("DicomProxyService: Move completed");
                            proxyRead.clearSOP();
                            if (getDebug())
                              System.out.println("PROXY mv next input");
                            return (true);
                          }
                        if (getDebug()) System.out.println("DicomProxyService: Move ops remaining = " + opsRemaining);
                        proxyRead.clearSOP();
                      }
                    else
                      proxyRead.clearSOP();
                  }
              }
            else
              {
                if (getDebug())
                  System.out.println("PROXY received unexpected data" + in.toString());
                finished = true;
              }
          }
        // Set response to null
        in = null;
        // Clean up and wait for response again
      }

    // Do we need to close this during a C_FIND operation
    try
      {
        // Shared teardown for every loop exit other than the returns above: close, unregister,
        // flush the cache, drop the reply collector.
        proxyStream.close();
        proxySocket.close();
      } catch (Exception e1) {};
    if (proxyHostPort != null)
      {
        PJRuntime.removeOutConnection(proxyHostPort);
        proxyHostPort = null;
      }
    proxySocket = null;
    // update C_FIND cache
    flushCache(true);
    proxyRead = null;
    return (true);
  }

  // Pass the find operation through to the appropriate client
  protected boolean dicomFind(DicomMessage message)
    throws DicomException
  {
    // sync is true so each find reply goes straight back to the caller; any failure is traced and
    // rethrown as a DicomException, and success always returns true.
    try
      {
        if (getDebug())
          System.out.println("DICOMPROXY FIND>>\n" + printEnv(message));

        String calledAE = message.getCalledAE();
        String host = NCaseUI.getDicomHost(calledAE);
        int port = NCaseUI.getDicomPort(calledAE);
        if (getDebug())
          NCaseUI.trace("DicomProxyService", "dicomFind redirect to " + host + ":" + port + " for " + calledAE, 99);
        redirect(message, host, port, true);
        return (true);
      }
    catch (Exception e)
      {
        NCaseUI.trace("DicomProxyService", "dicomFind redirect terminated:" + e, 2);
        throw new DicomException("DicomProxyService: redirect find terminated:" + e);
      }
  }


  /**
   * Builds a C-MOVE-RQ in place of the caller's command, keeping the caller's identifier data set
   * and AE titles, so a C-GET can be served by having the remote move the instances to this proxy.
   */
  private DicomMessage makeMoveReq(DicomMessage message)
    throws DicomException
  {
    // Build an association request for the move
    DicomPDU req = new DicomPDU(1, message.getCallingAE(), message.getCalledAE());
    String asu;
    MessageItem msg = message.getServiceMessage();
    String as = msg.getString("[0x0000][0x0002]");
    // An exact match without trimming selects the patient root move class; any other value, null
    // included, selects study root.
    if (as != null && as.equals("1.2.840.10008.5.1.4.1.2.1.3"))
      {
        asu = "1.2.840.10008.5.1.4.1.2.1.2";
        if (getDebug()) System.out.println("DicomProxyService: convert C-GET to " + asu + " ( Patient Root Move )");
      }
    else
      {
        asu = "1.2.840.10008.5.1.4.1.2.2.2";
        if (getDebug()) System.out.println("DicomProxyService: convert C-GET to " + asu + " ( Study Root Move )");
      }
    req.setAbstractSyntaxAndId(asu, message.getPresentationId());

    // build the move request
    MessageItem mv = new MessageItem();
    mv.addString("[0x0000][0x0002]", asu);
    short cmd = 0x21; // C-MOVE-RQ
    mv.addShort("[0x0000][0x0100]", cmd);
    // Message ID (0000,0110) is copied from the original command.
    mv.addShort("[0x0000][0x0110]", msg.getShort("[0x0000][0x0110]"));
    // Destination is proxyAE when an earlier redirect, updateCache or dicomMove set it; otherwise
    // the caller's AE. The text "null" counts as unset.
    if (proxyAE == null || proxyAE.length() <= 0 || "null".equalsIgnoreCase(proxyAE))
      {
        mv.addString("[0x0000][0x0600]", message.getCallingAE());
        if (getDebug()) System.out.println("DicomProxyService: convert C-GET to " + asu + " Insert destination as callers AE=" + message.getCallingAE());
      }
    else
      {
        mv.addString("[0x0000][0x0600]", proxyAE);
        if (getDebug()) System.out.println("DicomProxyService: convert C-GET to " + asu + " Insert destination as ProxyAE=" + proxyAE);
      }
    // Priority (0000,0700) 0; Command Data Set Type 0x102 below, a value other than 0x0101, marks
    // that the identifier data set follows.
    mv.addShort("[0x0000][0x0700]", 0000);
    cmd = 0x102;
    mv.addShort("[0x0000][0x0800]", cmd);
    if (getDebug())
      {
        System.out.println("DicomProxyService: convert C-GET to " + asu + " C-MOVE detail...");
        message.getObjectMessage().dump(true);
      }

    // The req PDU serves as the association PDU of the built message; updateCache reads its called
    // and calling AEs from it.
    return new DicomMessage(req, mv, message.getObjectMessage());
  }

  protected boolean dicomGet(DicomMessage message)
    throws DicomException
  {
    return dicomGet(message, message.getCalledAE(), false);
  }

  /**
   * pack true is only passed through to the superclass get.
   */
  protected boolean dicomZGet(DicomMessage message)
    throws DicomException
  {
    return dicomGet(message, message.getCalledAE(), true);
  }

  protected boolean dicomGet(DicomMessage message, String aeTitle)
    throws DicomException
  {
    return dicomGet(message, aeTitle, false);
  }

  /*
    This is the Cache version of C-GET.  The C-MOVE request is built and used
    to redirect the message to the called AE.
    */
  protected boolean dicomGet(DicomMessage message, String aeTitle, boolean pack)
    throws DicomException
  {
    // first try the cache using the SOP instance UID
    String seriesUID = message.getObjectMessage().getUID("[0x0008][0x0018]");
    // The cache is tried only when the identifier carries a nonblank (0008,0018); any exception
    // from that attempt counts as a miss.
    if (seriesUID != null && seriesUID.trim().length() > 0)
      {
        boolean result = false;
        try
          {
            result = super.dicomGet(message, aeTitle, pack);
          }
        catch (Exception e) {};
        if (result == true)
          {
            if (getDebug()) System.out.println("DicomProxyService: cached");
            return (result);
          }
      }
    // The result of updateCache is not checked; the final superclass get decides the outcome and
    // its exceptions propagate.
    DicomMessage move = makeMoveReq(message);
    // build and get the images into the cache
    updateCache(move);
    return super.dicomGet(message, aeTitle, pack);
  }

  /**
   * Binds a ServerSocket with backlog 50 on the port, starts a StoreService one priority above the
   * current thread, and polls isReady every 100 ms. ready is set just before the first accept, so
   * this returns once the thread is about to listen; an interrupted sleep ends the wait early, and
   * a bind failure throws IOException to updateCache.
   */
  private StoreService catchStoreResult(String calledAE, int port)
    throws IOException
  {
    ServerSocket in = new ServerSocket(port, 50);
    if (getDebug())
      NCaseUI.trace("DicomProxyService", "catch Store results on port " + port + " for " + calledAE, 99);
    StoreService store = new StoreService(this, this, in, calledAE);
    // Reset so storeHistory lists only instances caught by this service run.
    storeHistory = new Vector();
    store.setPriority(Thread.currentThread().getPriority() + 1);
    store.start();
    while (!store.isReady())
      {
        if (getDebug())
          NCaseUI.trace("DicomProxyService", "catch Store result waiting for service to start...", 99);
        try
          {
            Thread.sleep(100);
          }
        catch (Exception e)
          {
            break;
          }
      }
    return (store);
  }

  // redirect the retrieve operation to the called AE, catching the
  // resulting C-STOREs on a local store service
  protected boolean updateCache(DicomMessage message)
    throws DicomException
  {
    // Perform the Network query to build cache
    String calledAE = message.getCalledAE();
    String callingAE = message.getCallingAE();
    String host = NCaseUI.getDicomHost(calledAE);
    int port = NCaseUI.getDicomPort(calledAE);
    int localStorePort = getLocalStorePort(calledAE);
    StoreService store = null;
    boolean result = true;
    // A store service is started only when NCaseUI reports none on the local store port; otherwise
    // store stays null and nothing is started or closed here.
    if (NCaseUI.getService(localStorePort) == null)
      {
        try
          {
            store = catchStoreResult(callingAE, localStorePort);
          }
        catch (Exception e)
          {
            NCaseUI.trace("DicomProxyService", "catchStoreResult: " + e, 2);
            throw new DicomException("DicomProxyService: local C-STORE service failed:" + e);
          }
      }
    if (getDebug())
      NCaseUI.trace("DicomProxyService", "redirect Move to " + host, 99);
    MessageItem msg = message.getServiceMessage();
    // Swap SCUInitiator ( move originator) for proxyAE
    String originator = msg.getString("[0x0000][0x1030]");
    if (originator != null)
      {
        // AE
        proxyAE = getLocalServiceAE(calledAE, callingAE);
        String scuInit = proxyAE;
        try
          {
            String ip = InetAddress.getLocalHost().toString();
            scuInit += "/" + ip + "/" + localStorePort;
          }
        catch (Exception e) {};
        msg.addString("[0x0000][0x1030]", scuInit);
      }

    try
      {
        // sync false: moved objects arrive through the store service into the cache, not on the
        // caller's stream.
        result = redirect(message, host, port, false);
      }
    catch (DicomException e)
      {
        NCaseUI.trace("DicomProxyService", "redirect: " + e, 2);
        // The listener is closed before rethrowing so its port is freed.
        if (store != null) store.closeService();
        throw e;
      };
    if (originator != null)
      msg.addString("[0x0000][0x1030]", originator);
    if (getDebug()) NCaseUI.trace("DicomProxyService", "Redirect done for " + host, 99);
    if (store != null)
      {
        // The thread gets at most 500 ms to finish, so it may still be exiting when this returns.
        store.closeService();
        try
          {
            store.join(500);
          } catch (Exception e) {};
        if (getDebug()) System.out.println("DicomProxyService: local store server terminated:" + result);
      }
    return (result);
  }

  protected boolean dicomMove(DicomMessage message)
    throws DicomException
  {
    // After the cache is filled, the superclass serves the move using proxyAE recomputed from the
    // called and calling AEs.
    if (updateCache(message))
      {
        proxyAE = getLocalServiceAE(message.getCalledAE(), message.getCallingAE());
        return super.dicomMove(message, proxyAE);
      }
    return false;
  }

  /**
   * Builds one C-FIND response PDU from a single fixed-layout text line iod, parsed by the query
   * level (0008,0052) of the request.
   */
  protected DicomPDU makeListObjectPDU(DicomMessage message, String iod)
    throws DicomException
  {
    MessageItem msg = makeFindMessageReply(message.getObjectMessage());

    String qRet = message.getObjectMessage().getString("[0x0008][0x0052]").trim();

    msg.addString("[0x0008][0x0052]", qRet);
    // STUDY layout: columns 0 to 24 hold the study ID, whose spaces become char 127, and from
    // column 26 on come description, date, time and study UID, split from the right. Example tail
    // "HEAD - 101500 1.2.3": last finds UID "1.2.3", first finds time "101500", mod finds date
    // "-", which yields an empty (0008,0020), and description is "HEAD". Parsing from the right
    // lets the description hold spaces.
    if (qRet.equals("STUDY"))
      {
        msg.addString("[0x0020][0x0010]",
                      iod.substring(0, 25).trim().replace(' ', (char) 127));
        String qval = message.getObjectMessage().getString("[0x0010][0x0020]");
        if (qval != null)
          msg.addString("[0x0010][0x0020]", qval);
        qval = message.getObjectMessage().getString("[0x0010][0x0010]");
        if (qval != null)
          msg.addString("[0x0010][0x0010]", qval);
        // RspIOD:STUDY
        // Breakup the string and insert elements into the DicomMessage
        int imodS = 26;
        int last = iod.lastIndexOf(" ");
        // With no space at or past column 26 the whole tail is the study UID and date, time and
        // description stay unset.
        if (last < 0 || last < imodS)
          msg.addString("[0x0020][0x000d]", iod.substring(26));
        else
          msg.addString("[0x0020][0x000d]", iod.substring(last + 1));
        int first = iod.lastIndexOf(" ", last - 1);
        int mod = -1;
        String date = "-";
        String time = "-";
        if (first >= 0 && first >= imodS)
          {
            time = iod.substring(first + 1, last);
            mod = iod.lastIndexOf(" ", first - 1);
          }
        else mod = first;
        if (mod >= 0 && mod >= imodS)
          date = iod.substring(mod + 1, first);
        if (date.equals("-"))
          msg.putValue("[0x0008][0x0020]", new byte[]
                       {});
        else
          msg.addString("[0x0008][0x0020]", date);
        if (time.equals("-"))
          msg.putValue("[0x0008][0x0030]", new byte[]
                       {});
        else
          msg.addString("[0x0008][0x0030]", time);
        if (mod >= 0 && mod >= imodS)
          msg.addString("[0x0008][0x1030]", iod.substring(26, mod));
        // Accession Number (0008,0050) is always the fixed "1".
        msg.addString("[0x0008][0x0050]", "1");
      }
    else if (qRet.equals("IMAGE"))
      {
        // IMAGE layout uses fixed columns: instance 0 to 3, then 5 to 19 written to (0054,0400),
        // 21 to 36 written to (0008,0008), rows 38 to 41, columns 43 to 46, frames 48 to 51, and
        // the instance UID from 53. A shorter line or non-numeric rows or columns throws.
        String inst = iod.substring(0, 4).trim();
        String cls = iod.substring(5, 20).trim();
        String moda = iod.substring(21, 37).trim();
        int rows = Integer.parseInt(iod.substring(38, 42).trim());
        int cols = Integer.parseInt(iod.substring(43, 47).trim());
        String frames = iod.substring(48, 52).trim();
        String instUID = iod.substring(53).trim();
        // This val may not be retrned.
        String qval = message.getObjectMessage().getString("[0x0020][0x0013]");
        msg.addString("[0x0020][0x0013]", inst);
        qval = message.getObjectMessage().getString("[0x0008][0x0008]");
        msg.addString("[0x0008][0x0008]", moda);
        qval = message.getObjectMessage().getString("[0x0054][0x0400]");
        msg.addString("[0x0054][0x0400]", cls);
        qval = message.getObjectMessage().getString("[0x0028][0x0010]");
        msg.addShort("[0x0028][0x0010]", rows);
        qval = message.getObjectMessage().getString("[0x0028][0x0011]");
        msg.addShort("[0x0028][0x0011]", cols);
        qval = message.getObjectMessage().getString("[0x0028][0x0008]");
        msg.addString("[0x0028][0x0008]", frames);
        qval = message.getObjectMessage().getString("[0x0008][0x0018]");
        msg.addString("[0x0008][0x0018]", instUID);
      }
    else if (qRet.equals("SERIES"))
      {
        // Insert patstudyID;
        String qval = message.getObjectMessage().getString("[0x0010][0x0020]");
        if (qval != null)
          msg.addString("[0x0010][0x0020]", qval);
        qval = message.getObjectMessage().getString("[0x0010][0x0010]");
        if (qval != null)
          msg.addString("[0x0010][0x0010]", qval);
        qval = message.getObjectMessage().getString("[0x0020][0x000d]");
        if (qval != null)
          msg.addString("[0x0020][0x000d]", qval);
        qval = message.getObjectMessage().getString("[0x0020][0x0010]");
        if (qval != null)
          msg.addString("[0x0020][0x0010]", qval);
        msg.addString("[0x0008][0x0060]", "NM");
        msg.addString("[0x0020][0x000e]", iod);
      }
    else
      {
        // assume patientLevel
        int ix = iod.indexOf(" ");
        if (ix < 0) return (null);
        String pid = iod.substring(0, ix);
        String pname = iod.substring(ix, iod.length()).trim();
        msg.addString("[0x0010][0x0010]", pname.replace('^', ' '));
        msg.addString("[0x0010][0x0020]", pid);
      }
    if (getDebug())
      {
        System.out.println("FIND-RSP[" + qRet + "]=\n" + msg.toString());
      }
    // The reply is built on the request message, so it uses the request's presentation context.
    DicomPDU reply = new DicomPdvPDU(message, msg);
    // mark as the last fragment
    reply.data[5] = 2;
    return (reply);
  }

  /**
   * Called by StoreService after each association is accepted; a no-op here.
   */
  protected void storeServiceUpdate(int assocCount)
  {
  }

  /**
   * Called by StoreService for each received P-DATA PDU, before the SOP is known to be complete; a
   * no-op here.
   */
  protected void storeServiceUpdate(int assocCount, DicomMessage msg)
  {
  }

  /** returns a description holding the service UID
   * @return the description
   */
  public String toString()
  {
    return "DicomProxyService[" + serviceUID + "]";
  }

  /**
   * Sends an A-RELEASE-RQ on the open outbound association, waits for the reply, then closes,
   * unregisters and nulls stream and socket. proxyCalled is kept, so later calls rely on the null
   * proxyStream check to skip.
   */
  protected void release()
    throws DicomException
  {
    if (proxyCalled == null)
      return;
    if (getDebug()) System.out.println("PROXY is now releasing " + proxyCalled + " from " + proxyAE);
    if (proxyStream == null)
      {
        if (getDebug()) System.out.println("PROXY is already released");
        return;
      }
    DicomPDU req = new DicomPDU(5, proxyAE, proxyCalled); // A-RELEASE-RQ
    req.writePDU(proxyStream);
    waitForReleaseResponse(proxyStream);
    try
      {
        proxyStream.close();
      } catch (Exception e) {};
    if (proxyHostPort != null)
      {
        PJRuntime.removeOutConnection(proxyHostPort);
        proxyHostPort = null;
      }
    proxyStream = null;
    try
      {
        proxySocket.close();
      } catch (Exception e) {};
    proxySocket = null;
  }

  //
  // runnable inner class which handles an incoming Proxy C-STORE connection
  //
  private static class StoreService extends Thread
  {
    private DicomProxyService parent;
    private ServerSocket ss;
    private String requestingAE;
    /**
     * Cleared by closeService or on A-ABORT; both loops test it.
     */
    private boolean accepting;
    private boolean ready;
    private DicomStream stream;
    /**
     * Counts associations over all connections this service accepts.
     */
    private int associations;
    /**
     * catchStoreResult passes the same service as owner and parent: owner supplies debug and reply
     * building, parent the hooks and the store.
     */
    private final DicomProxyService owner;

    public StoreService(DicomProxyService owner, DicomProxyService parent, ServerSocket ss, String requestingAE)
    {
      super("DicomProxyService.StoreService");
      this.owner=owner;
      this.associations = 0;
      this.parent = parent;
      this.ss = ss;
      this.requestingAE = requestingAE;
      accepting = true;
      ready = false;
    }

    public void run()
    {
      if (owner.getDebug()) NCaseUI.trace("StoreService", "PROXY sub running for " + requestingAE, 99);
      Socket s = null;
      try
        {
          while (accepting)   // loop until we are closed
            {
              if (owner.getDebug()) NCaseUI.trace("StoreService", "wait..", 99);
              ready = true;
              // Blocks until the remote connects; closing ss makes this throw, which ends run
              // through the catch below.
              s = ss.accept(); // wait for a connection
              stream = new DicomStream(s);
              DicomPDU pdu = null;
              DicomPDU in = null;
              DicomMessage inMsg = null;
              while (accepting)
                {
                  // A pending reply is written before the next read, so each accept goes out
                  // before further input is read.
                  if (pdu != null)
                    {
                      pdu.writePDU(stream);
                      if (owner.getDebug()) System.out.println("PROXY STORE OUT >>" + pdu.toString());
                      pdu = null;
                    }
                  else
                    {
                      in = new DicomPDU(stream);
                      if (owner.getDebug()) System.out.println("PROXY STORE IN  >>" + in.toString());

                      if (in.PDUType == 1) // A-ASSOCIATE-RQ
                        {
                          // The accept swaps the called and calling AEs and echoes the proposed
                          // contexts and presentation ID.
                          DicomPDU ack = new DicomPDU(2, in.getCalledAE(), in.getCallingAE(), 0, in.getContexts(), false);
                          ack.setPresentationId(in.getPresentationId());
                          associations++;
                          // create a DicomMessage
                          inMsg = new DicomMessage(in);
                          // stats
                          parent.storeServiceUpdate(associations);
                          // confirm the association
                          pdu = ack;
                        }
                      else if (in.PDUType == 5) // A-RELEASE-RQ
                        {
                          if (owner.getDebug()) System.out.println("PROXY STORE received RELEASE");
                          try
                            {
                              DicomPDU rel = new DicomPDU(6,
                                                          in.getCalledAE(), in.getCallingAE());
                              rel.writePDU(stream);
                            }
                          catch (Exception e) {}
                          // A release ends only this connection; the outer loop goes back to
                          // accept.
                          break;
                        }
                      else if (in.PDUType == 7) // A-ABORT
                        {
                          if (owner.getDebug()) System.out.println("PROXY STORE terminated by ABORT");
                          // An abort stops the whole service, not only the connection.
                          accepting = false;
                          break;
                        }
                      else if (in.PDUType == 4) // P-DATA-TF
                        {
                          if (inMsg == null)
                            {
                              System.out.println("PROXY STORE received unexpected data" + in.toString());
                              // Data before any association drops to the outer loop and the next
                              // accept.
                              break;
                            }
                          else
                            {
                              inMsg.addPDVs(in.getPDVs());
                              // The presentation ID is refreshed from each PDU so the response
                              // goes on the context the data used.
                              inMsg.setPresentationId(in.getPresentationId());
                              // BEGIN STORE INSTANCE
                              parent.storeServiceUpdate(associations, inMsg);
                              if (inMsg.completeSOP())
                                {
                                  if (owner.getDebug()) NCaseUI.trace("DicomProxyService.StoreService", "complete SOP", 99);
                                  // The returned status is not used; the C-STORE-RSP below always
                                  // carries status 0.
                                  parent.dicomStore(inMsg, requestingAE, true);

                                  MessageItem hdr = inMsg.getServiceMessage();
                                  int cmd = hdr.getCommandField();
                                  int status = hdr.getShort("[0x0000][0x0900]");
                                  int msgId = hdr.getShort("[0x0000][0x0110]");
                                  // send an outbound ack (C-STORE-RSP, success)
                                  MessageItem stoRsp = owner.makeDIMSEReply(0x8001, msgId, 0, inMsg);
                                  DicomPdvPDU out = new DicomPdvPDU(inMsg, stoRsp);
                                  out.writePDU(stream);
                                  if (owner.getDebug())
                                    System.out.println("PROXY STORE ACK OUT >>" + stoRsp.toString());

                                  // C-STORE-RQ which is not pending
                                  if ((cmd == 1) && (status != 0xff00 && status != 0xff01))
                                    {
                                      if (owner.getDebug()) System.out.println("PROXY STORE got final SOP");
                                    }
                                  // Clearing lets the next PDVs on the same association build a
                                  // new SOP.
                                  inMsg.clearSOP();
                                }
                              // END STORE INSTANCE
                            }
                        }
                    }
                }
            }
        }
      catch (Exception e)
        {
          // Exceptions after closeService has cleared accepting are expected from the closed
          // socket and not traced.
          if (accepting)
            NCaseUI.trace("DicomProxyService", "store client terminated:" + e, 2);
        }
      if (owner.getDebug()) NCaseUI.trace("StoreService", "exit..", 99);
      try
        {
          // stream is null if no connection was ever accepted; the catch absorbs that.
          stream.close();
        } catch (Exception e5) {};
      try
        {
          ss.close();
        } catch (Exception e6) {};
    }

    public synchronized boolean isReady()
    {
      return ready;
    }

    /**
     * Thread.interrupt does not wake a blocking ServerSocket.accept; closing ss does, and closing
     * stream ends the current connection.
     */
    public void closeService()
    {
      accepting = false;
      try
        {
          interrupt(); // interrupt the accept
        } catch (Exception e2) {};
      try
        {
          stream.close();
        } catch (Exception e) {};
      try
        {
          ss.close();
        } catch (Exception e1) {};
    }
  }
}
