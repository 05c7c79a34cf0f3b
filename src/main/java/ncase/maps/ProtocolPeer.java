/*
 * Runs a Renal or Muga protocol in native code on a background thread, with both native libraries
 * loaded when the class is first used. init creates a native handle from a display handle once,
 * runProtocol starts at most one thread at a time, and that thread destroys the handle when the
 * protocol returns, so init must be called again before another run. dispose asks the native side
 * to quit, interrupts the thread and waits up to 250 ms for it.
 */
package ncase.maps;

public class ProtocolPeer implements Runnable {
    private int dsp;
    private Thread protocolThread;
    private String protocolName;
    private String study;
    
    static {
        System.loadLibrary("nvrenal");
        System.loadLibrary("nvmuga");
    }
    
    public native int dspCreate(int dspecHandle);
    public native void dspDestroy(int dsp);
    public native void dspQuit(int dsp);
    public native int dspRenal(int dsp, String id);
    public native int dspMuga(int dsp, String id);

    public synchronized void init(int dspecHandle) { 
        if (dsp == 0) dsp = dspCreate(dspecHandle);
    }
    
    public synchronized void runProtocol(String protocol, String id) {
        if (protocolThread == null) {
            protocolName = protocol;
            study = id;
            protocolThread = new Thread(this);
            protocolThread.start();
        }    
    }
    
    public synchronized void dispose() { 
        if (protocolThread != null) {
            if (dsp != 0) dspQuit(dsp);
            protocolThread.interrupt();
            try { protocolThread.join(250); } catch(Exception x) {}
            // If the thread is still running after the wait, the reference is kept, so runProtocol
            // will not start a second thread.
            if (!protocolThread.isAlive()) protocolThread = null;
        }
        study = null;
        protocolName = null;
    }

    public void run() {        
        // The handle is destroyed even when the protocol name matches neither Renal nor Muga.
        if (dsp != 0) {
            if ("Renal".equals(protocolName)) {
                dspRenal(dsp, study);
            } else if ("Muga".equals(protocolName)) {
                dspMuga(dsp, study);
            }
            synchronized (this) {
                dspDestroy(dsp);
                dsp = 0;
            }
        }
        synchronized (this) {
            protocolThread = null;
        }
    }
}
