// Stand-in for the commercial DicomObjects print library: a printer is a device, so this
// plain stand-in only keeps the session and the images of the film and reports the film
// it would print. No DICOM print association is made.
package DicomObjects;

import java.util.Vector;

public class DicomPrint {
    private String node;
    private int port;
    private String callingAE;
    private String calledAE;
    private String format;
    private String filmSize;
    private String orientation;
    private boolean open;
    private final DicomSession session = new DicomSession();
    private final Vector images = new Vector();

    public void setNode(String node) { this.node = node; }
    public void setPort(int port) { this.port = port; }
    public void setCallingAE(String ae) { callingAE = ae; }
    public void setCalledAE(String ae) { calledAE = ae; }
    public void setFormat(String f) { format = f; }
    public void setFilmSize(String s) { filmSize = s; }
    public void setOrientation(String o) { orientation = o; }
    public DicomSession getSession() { return session; }

    public void open() throws Exception {
        if (node == null || calledAE == null)
            throw new Exception("DicomPrint: no printer node");
        open = true;
    }

    public void printImage(DicomImage image, boolean landscape, boolean autoSize) throws Exception {
        if (!open)
            throw new Exception("DicomPrint: not open");
        images.addElement(image);
    }

    public void printFilm() throws Exception {
        if (!open)
            throw new Exception("DicomPrint: not open");
        System.out.println("DicomPrint stand-in: film of " + images.size() + " image(s) for "
                           + calledAE + "@" + node + ":" + port + " from " + callingAE
                           + " format=" + format + " size=" + filmSize + " orientation=" + orientation
                           + " session=" + session.getAttributes());
        images.clear();
    }

    public void close() { images.clear(); }

    public void release() { open = false; }
}
