package ncase.query;

/** A cine reviewer for NM studies.
 */
public class NMStudyReviewer extends CineReviewer
{
	public NMStudyReviewer()
	{
		// "NM" is the modality name passed to the cine reviewer.
		super("NM");
	}	
}
