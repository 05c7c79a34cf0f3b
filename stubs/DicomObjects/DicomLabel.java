// Stand-in for the commercial DicomObjects print library (see DicomPrint): a text label.
package DicomObjects;

public class DicomLabel {
    private String text;
    private boolean autoSize;
    private short top;
    private short left;

    public void setText(String text) { this.text = text; }
    public void setAutoSize(boolean b) { autoSize = b; }
    public void setTop(short top) { this.top = top; }
    public void setLeft(short left) { this.left = left; }
}
