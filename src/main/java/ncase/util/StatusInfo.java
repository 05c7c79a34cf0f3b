/*
 * Holds one status record as six public string fields, set together by the constructor and
 * rendered by toString.
 */
package ncase.util;

public class StatusInfo
{
	public String code;
	public String cat;
	public String type;
	public String short_desc;
	public String long_desc;
	public String order;
	
	public StatusInfo(String code, String cat, String type, String short_desc, String long_desc, String order) 
	{
		this.code = code;
		this.cat = cat;
		this.type = type;
		this.short_desc = short_desc;
		this.long_desc = long_desc;
		this.order = order;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Fields appear in constructor order, comma-separated, and a null field prints as the text
		// null.
		return "StatusInfo[" + code + "," + cat + "," + type + "," + short_desc + "," + long_desc + "," + order + "]";
	}

}
