package ncase.dicom;

import java.net.ServerSocket;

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
            ss = new ServerSocket(port,50);
            NCaseUI.trace("DICOMServer","DICOM Server running on port " +port,99);
            while (!killed) {
                DicomServiceManager dsm = new DicomServiceManager(ss.accept(),true);
                NCaseUI.addService(port,dsm);
                dsm.start();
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
