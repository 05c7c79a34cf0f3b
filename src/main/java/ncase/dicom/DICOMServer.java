package ncase.dicom;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import ncase.hl7.Hl7Message;
import ncase.hl7.Hl7Server;
import ncase.util.NCaseUI;

/**
 * DICOM Server
 */
public class DICOMServer extends Thread {

    private int port;

    private ServerSocket ss = null;
    private boolean killed = false;

    /**
    *  Create a DICOM Server action listener on IP port port
    */
    public DICOMServer(int port, boolean incomingUCA) {
        this.port=port;
    }

    /**
    * Launch the server
    */
    public void run(){
        try {
            // a connection reads through a pushback stream, so its first byte can be looked at and put back
            ss = new ServerSocket(port,50) {
                public Socket accept() throws IOException {
                    Socket s = new Socket() {
                        private InputStream in;
                        public synchronized InputStream getInputStream() throws IOException {
                            // The stream is wrapped once and the same one is returned each time,
                            // so a byte pushed back survives later calls.
                            if (in == null) in = new PushbackInputStream(super.getInputStream());
                            return in;
                        }
                    };
                    implAccept(s);
                    return s;
                }
            };
            NCaseUI.trace("DICOMServer","DICOM Server running on port " +port,99);
            // killed is only read between accepts. dispose closes the socket, so a blocked accept
            // throws and the catch below ends the thread.
            while (!killed) {
                final Socket s = ss.accept();
                new Thread("DICOMServer["+port+"] connection") {
                    public void run() {
                        // HL7 (its MLLP start byte first) is served by an HL7 server, anything else stays DICOM
                        try {
                            PushbackInputStream in = (PushbackInputStream) s.getInputStream();
                            int first = in.read();
                            // End of stream (-1) is not pushed back, since unread(-1) would push a
                            // 0xFF byte.
                            if (first >= 0) in.unread(first);
                            if (first == Hl7Message.START_BLOCK) {
                                new Hl7Server().start(s);
                                return;
                            }
                        } catch (IOException e) {}
                        DicomServiceManager dsm = new DicomServiceManager(s,true);
                        NCaseUI.addService(port,dsm);
                        dsm.start();
                    }
                }.start();
            }
        } catch (Exception e) {
            System.out.println("DICOMServer exit["+port+"]:"+e);
        }
    }

    /**
    * Terminate the server
    */
    public void dispose(){
        killed=true;
        //just close ServerSocket and then exit application
        try {
            ss.close();
        } catch (Exception e) {
        }
        ss=null;
    }
}
