// Stand-in for the commercial DicomObjects print library (see DicomPrint): images read from
// serialized DICOM objects, numbered from 1.
package DicomObjects;

import java.util.Vector;

public class DicomImages {
    private final Vector images = new Vector();

    public void readArray(byte[] data) {
        // Only keeps the bytes, parsing nothing, unlike DicomObjects, which reads the DICOM object
        // from the array.
        images.addElement(new DicomImage(data));
    }

    public DicomImage get_Item(Integer index) {
        return (DicomImage) images.elementAt(index.intValue() - 1);
    }
}
