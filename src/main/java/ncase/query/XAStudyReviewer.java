/*
 * Cine reviewer for X-ray angiography studies, passing modality code "XA" to CineReviewer.
 */
package ncase.query;

public class XAStudyReviewer extends CineReviewer {
    public XAStudyReviewer() {
        super("XA");
    }
}
