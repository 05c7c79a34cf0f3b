package ncase.hl7;

import java.util.StringTokenizer;

/**
* Represents a field in a message segment.
*/

public class Hl7Field
{
	private int field;
	private int[] components;
	private int repeat;
	private String seg;
	
	/**
	 * Parses "SEG.field.comp^comp[repeat]". For example, "PID.5.1^2[3]" gives seg PID, field 5,
	 * components {1,2} and repeat 3. With only "SEG.field", the missing second dot makes the inner
	 * parse fail, and components stays null. Any other failure is only printed, and the values
	 * already set are kept, so seg stays "*" if there is no dot.
	 */
	public Hl7Field(String def)
	{
		repeat=0;
		field=0;
		components=null;
		seg="*";
		try
		{
			int ia=def.indexOf("[");
			if(ia>0)
			{
				repeat=Integer.parseInt(def.substring(ia+1,
				def.indexOf("]")));
				def=def.substring(0,ia);
			}
			int ib=def.indexOf(".");
			int ic=def.indexOf(".",ib+1);
			seg=def.substring(0,ib);
			try
			{
				field=Integer.parseInt(def.substring(ib+1,ic));
				String compDef=def.substring(ic+1);
				StringTokenizer st=new StringTokenizer(compDef,"^");
				components=new int[st.countTokens()];
				int i=0;
				while(st.hasMoreTokens()) components[i++]=Integer
				.parseInt(st.nextToken());
			}
			catch(Exception ee)
			{
// no components, just the field
				field=Integer.parseInt(def.substring(ib+1));
				components=null; // no components
			}
		}
		catch(Exception e)
		{
			System.out.println(
			new StringBuffer().append("Hl7Field bad String=")
				.append(def).toString());
		}
	}

	public int getField() { return field; }
	
/**
* Returns the segment related to this field. Segments are 3 letter
* codes, such as <code>QRD, PID</code>, etc.
*
* @return	A segment <code>String</code> constant.
*/
	
	public String getSeg() { return seg; }
	
/**
* If this field is defined as repeating, then this method returns
* the corresponding repeat index. If this field is not repeating,
* the return value is zero.
*
* @return	The repeat index of the field.
*/
	
	public int getRepeatIndex() { return repeat; }
	
	public int getComponentCount()
	{
		if(components==null) return 0;
		return components.length;
	}
	/**
	 * With no components or an out-of-range index this returns 0, which cannot be told apart from
	 * component number 0.
	 */
	public int getComponent(int i)
	{
		if(components==null||i<0||i>=components.length) return 0;
		return components[i];
	}
	/**
	 * The repeat suffix is added for any non-negative repeat, so "PID.5" prints as "PID.5[0]".
	 */
	public String toString()
	{
		String defstr="";
		if((components!=null)&&(components.length>0))
		{
			defstr=new StringBuffer().append(seg).append(".")
			.append(field).append(".").append(components[0])
			.toString();
			for(int i=1;i<components.length;i++)
			 defstr=new StringBuffer().append(defstr).append("^")
			 .append(components[i]).toString();
		}
		else
		{
			defstr=new StringBuffer().append(seg).append(".")
			.append(field).toString();
		}
		if(repeat>=0) defstr=new StringBuffer().append(defstr).append("[")
		.append(repeat).append("]").toString();
		
		return defstr;
	}
}
