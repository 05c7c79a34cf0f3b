package ncase.query;

/** <p>A simplified CR version of a study reviewer.</p>
  */
public class CRStudyReviewer extends ThumbReviewer {

  /**
   * Uses the "cr" reviewer setup with CR as primary modality.
   */
  public CRStudyReviewer() {
    super("cr");
    splash.setPrimaryModality("CR");
  }
}
