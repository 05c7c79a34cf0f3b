/*
 * Boots a recording service that passes scanner results to a recorder and reports events through a
 * message server. The constructor checks which Rimage library classes are on the classpath and
 * picks a port from that. It then sets up the data home and starts the message server, the
 * recorder and the scanner, in that order. This object listens to both the scanner and the
 * recorder. An empty hopper schedules a bin reset one minute later on a helper thread, and a
 * shared flag keeps at most one reset pending.
 */
package com.zallalio.rc;

import com.zallalio.msg.MessageServer;
import com.zallalio.rc.recorder.Recorder;
import com.zallalio.rc.recorder.RecorderListener;
import com.zallalio.rc.scanner.ScanListener;
import com.zallalio.rc.scanner.Scanner;

import java.util.ArrayList;
import java.util.HashMap;

public class MDSRecorder implements ScanListener, RecorderListener {
  
  /**
   * True while an AutoConfirm thread is pending; hopperEmpty sets it and the thread clears it
   * after the reset.
   */
  private boolean startAutoLoad = false;
  
  private Recorder recorder       = null;
  private Scanner  scanner        = null;
  
  public MDSRecorder() {
    
    int type = -1;
    
    try {
      
      // Only whether this class loads matters: found gives type 7 and missing gives type 8.
      Class.forName("com.rimage.msg.Msg");
      
      type = 7;
      
    } catch(ClassNotFoundException e) {
      
      type = 8;
    }
    
    try {
      
      // If either class fails to load, nothing is started and only the failure message is printed.
      Class.forName("com.rimage.client.api.SystemManager");
      Class.forName("com.rimage.util.OSUtil");
      
      if (type != -1) {
        
        // Type 7 selects port 2506 and type 8 selects 4664, set before any service starts.
        RCDB.RC_PORT = (type == 7) ? "2506" : "4664";
        
        // Must run first, because the message server reads RCDB.getInfo and the scanner reads RCDB
        // settings.
        initialMDSRecorder();
        
        startMessageServer();
        startRecorder();
        startScanner();
      }
      
    } catch(ClassNotFoundException e) {
      
      System.out.println("Failed to load Rimage libraries");
    }
  }
  
  public static void main(String[] args) {
    new MDSRecorder();
  }
  
  private void initialMDSRecorder() {
    
    // Builds the data home as user home, separator, then "mds", for example /home/u/mds when the
    // separator is a slash.
    StringBuffer sb = new StringBuffer();
    sb.append(System.getProperty("user.home"));
    sb.append(RCDB.DIR_SPRT);
    sb.append("mds");
    
    RCDB.setRCDB(sb.toString());
  }
  
  private void startMessageServer() {
    
    new MessageServer("002");
    
    // serverInfo is set only when the server reports a successful start.
    if (MessageServer.START) {
      
      System.out.println(
          "Message Server started at " + MessageServer.MSG_PORT);
      
      MessageServer.serverInfo = RCDB.getInfo();
      
    } else {
      
      System.out.println(
          "Message Server failed to setup at " + MessageServer.MSG_PORT);
    }
  }
  
  private void startScanner() {
    
    scanner = new Scanner(
        RCDB.MODE, 
        RCDB.DS_NAME, 
        RCDB.DS_QUERY, 
         RCDB.DS_TYPE, 
         RCDB.DS_LOGIN, 
         RCDB.DS_TIMOUT);
    
    scanner.addScanListener(this);
    scanner.start();
  }
  
  private void startRecorder() {
    
    recorder = new Recorder();
    
    recorder.addRecorderListener(this);
    recorder.start();
  }
  
  public boolean stopScanner() {
    
    // Stage 3 refuses the stop and returns false; stage 4 also calls wakeup after detaching the
    // listener; any other stage just clears the flag and detaches.
    if (Scanner.stage == 3) {
      
      return false;
      
    } else if (Scanner.stage == 4) {
      
      Scanner.running = false;
      
      scanner.removeScanListener(this);
      scanner.wakeup();
      scanner = null;
      
    } else {
      
      Scanner.running = false;
      
      scanner.removeScanListener(this);
      scanner = null;
    }
    
    return true;
  }
  
  public void scanResult(ArrayList ulList, HashMap fName) {
    
    // Passes both collections through unchanged; the recorder already exists because the
    // constructor starts it before the scanner.
    recorder.incomingJob(ulList, fName);
  }
  
  public void hopperEmpty() {
    
    if (!startAutoLoad) {
      
      startAutoLoad = true;
      
      new AutoConfirm(this).start();
    }
    
    // Pushed on every empty-hopper event, even while a reset is already pending.
    MessageServer.pushMessage("002", "027", "");
  }
  
  private static class AutoConfirm extends Thread {
  
    private final MDSRecorder mdsRecorder;
    
    private AutoConfirm(MDSRecorder outerMDSRecorder) {
        mdsRecorder = outerMDSRecorder;
      }
  
    private void sleeping(long millis) {
      
      synchronized(this) {
        
        try {
          
          // Waits up to millis on this thread object; an interrupt ends the wait early and is
          // swallowed, so the reset then runs sooner.
          wait(millis);
          
        } catch(InterruptedException ie) {}
      }
    }
    
    public void run() {
      
      sleeping(60000);
      
      // The flag is cleared only after the reset, so an empty-hopper event during the reset starts
      // no second thread.
      mdsRecorder.recorder.resetRecorderBin();
      mdsRecorder.startAutoLoad = false;
    }
  }
}
