// Stand-in for the commercial DicomObjects print library (see DicomPrint): session attributes.
package DicomObjects;

import java.util.Hashtable;

public class DicomAttributes {
    private final Hashtable values = new Hashtable();

    public void add(int group, int element, Object value) {
        values.put("(" + Integer.toHexString(group) + "," + Integer.toHexString(element) + ")", value);
    }

    public String toString() { return values.toString(); }
}
