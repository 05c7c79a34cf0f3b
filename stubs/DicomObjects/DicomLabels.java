// Stand-in for the commercial DicomObjects print library (see DicomPrint): an image's labels.
package DicomObjects;

import java.util.Vector;

public class DicomLabels {
    private final Vector labels = new Vector();

    public DicomLabel addNew() {
        DicomLabel label = new DicomLabel();
        labels.addElement(label);
        return label;
    }
}
