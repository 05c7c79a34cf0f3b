// Stand-in for the commercial DicomObjects print library (see DicomPrint): one image.
package DicomObjects;

public class DicomImage {
    private final byte[] data;
    private final DicomLabels labels = new DicomLabels();

    DicomImage(byte[] data) { this.data = data; }

    public DicomLabels getLabels() { return labels; }
}
