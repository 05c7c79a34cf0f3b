// Stand-in for the commercial DicomObjects print library (see DicomPrint): the film session.
package DicomObjects;

public class DicomSession {
    private final DicomAttributes attributes = new DicomAttributes();

    public DicomAttributes getAttributes() { return attributes; }
}
