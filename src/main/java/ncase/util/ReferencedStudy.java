/*
 * Holds the SOP class and instance UID pair for one referenced study item, returned as values
 * aligned index by index with the two tags.
 */
package ncase.util;

public class ReferencedStudy implements Dicomizable
{
	private final static String[] tags =
	{
		"[0x0008][0x1150]",
		"[0x0008][0x1155]"
	};
	
	public String sopClass;
	public String sopUID;
	
	public ReferencedStudy(String sopClass, String sopUID)
	{
		this.sopClass  = sopClass;
		this.sopUID    = sopUID;
	}
	
	public String[] getDicomTags()
	{
		return tags;
	}
	
	public Object[] getDicomValues()
	{
		Object[] values = new Object[2];

		values[0] = sopClass;
		values[1] = sopUID;

		return values;
	}
}
