/*
 * Describes one referenced image for a DICOM sequence item: getDicomTags and getDicomValues return
 * arrays that line up by index, so value i belongs to tag i.
 */
package ncase.util;

public class ReferencedImage implements Dicomizable
{
	private final static String[] tags =
	{
		"[0x0008][0x1150]",
		"[0x0008][0x1155]",
		"[0x0008][0x1160]"
	};
	
	public String sopClass;
	public String sopUID;
	public int    frame;
	
	public ReferencedImage(String sopClass, String sopUID)
	{
		this(sopClass,sopUID,1);
	}
	
	public ReferencedImage(String sopClass, String sopUID, int frame)
	{
		this.sopClass  = sopClass;
		this.sopUID    = sopUID;
		this.frame     = frame;
	}
	
	public String[] getDicomTags()
	{
		return tags;
	}
	
	public Object[] getDicomValues()
	{
		Object[] values = new Object[3];

		values[0] = sopClass;
		values[1] = sopUID;
		// The frame number is sent as its decimal string, e.g. 3 becomes "3".
		values[2] = frame+"";

		return values;
	}
}
