package ncase.query;

/** a SliceReviewer for MR studies
 */
public class MRStudyReviewer extends SliceReviewer {
    
    public MRStudyReviewer() {
		// Reviews only the "mr" slices and marks MR as the primary modality.
		super("mr");
		splash.setPrimaryModality("MR");
	}

}
