/*
 * Cine reviewer for ultrasound studies, passing modality code "US" to CineReviewer.
 */
package ncase.query;

public class USStudyReviewer extends CineReviewer {
    public USStudyReviewer() {
        super("US");
    }
}
