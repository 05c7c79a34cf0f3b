/*
 * Holds one group: a code, name, type, description, icon and a list of items, each item a String
 * array. Items come from a packed text given to the constructor, or read by setGroup from a Hdr
 * under "groupedproc[i]." keys. toHeader and toString write the group back under "GroupedProc[i]."
 * keys. The packed form is a run of braced, pipe-separated records; a text that does not start
 * with a brace is read as a comma list instead.
 */
package com.dalriria;

import java.util.StringTokenizer;
import java.util.Vector;

import ncase.util.EmptyStringTokenizer;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 *<p>Title: Group Procedure</p>
 *
 *<p>Description: 组合和业务实体</p>
 *
 */

public class GroupBlock {

	/**
	 * Used only for writing; setGroup reads keys with a lowercase "groupedproc" prefix.
	 */
	private static final String GB = "GroupedProc";

	public String code = null;
	public String name = null;
	public String type = null;
	public String description = null;
	public String icon = null;
	/**
	 * Each element is a String[]: nine fields in the comma form, as many as the record holds in
	 * the braced form.
	 */
	public Vector procedures = new Vector();

	public GroupBlock() {
		super();
	}

	/**
	在构造子GroupBlock(...)和setGroup(...)中调用
	**/
	private void getProcs(String aProcs)
	{
		if(aProcs == null) return;
		// "{A|B}{C|D|E}" yields ["A","B"] then ["C","D","E"], one record cut off the front per
		// pass; trailing text not starting with "{" is ignored.
		if(aProcs.startsWith("{"))
		{
			while(aProcs.startsWith("{"))
			{
				// With no closing brace, indexOf returns -1 and substring throws.
				int pos1 = aProcs.indexOf("}");
				String proc = aProcs.substring(1 , pos1);
				aProcs = aProcs.substring(pos1 + 1);

				EmptyStringTokenizer est = new EmptyStringTokenizer(proc, "|");
				int cnt = est.countTokens();
				String[] procItem = new String[cnt];
				for(int i = 0 ; i < cnt ; i ++)
				{
					procItem[i] = est.nextToken();
				}
				est = null;
				procedures.add(procItem);
			}
		}
		else
		{
			// "P1,P2" gives two nine-field items with only the first field set, fields 4 and 5 set
			// to "15" and the rest empty.
			StringTokenizer st = new StringTokenizer(aProcs, ",");
			while(st.hasMoreTokens())
			{
					String procItem[] = new String[9];
					procItem[0] = st.nextToken();
					procItem[1] = "";
					procItem[2] = "";
					procItem[3] = "";
					procItem[4] = "15";
					procItem[5] = "15";
					procItem[6] = "";
					procItem[7] = "";
					procItem[8] = "";
					procedures.add(procItem);
			}
		}
	}

	public GroupBlock(String aCode, String aName, String aType, String aDescription, String aIcon, String aProcs)
	{
		code = aCode;
		name = aName;
		type = aType;
		description = aDescription;
		icon = aIcon;

		// A braced text with no closing brace throws out of the constructor, because nothing here
		// catches it.
		getProcs(aProcs);
	}

	public boolean setGroup(Hdr aHdr, int aIdx)
	{
		if(aHdr==null) return false;
		// Reads keys such as "groupedproc[2].procs". Items are parsed before the code is checked,
		// so they are already added when a missing code returns false.
		String pref = "groupedproc[" + aIdx + "].";
		//procedures
		String sProcs = aHdr.getString(pref + "procs");
		if(sProcs == null) return false;

		try
		{
			getProcs(sProcs);
		}
		catch(Exception e)
		{
			NCaseUI.trace("GroupBlock", "getProcs[" + sProcs + "] failed:" + e, 2);
			// A parse failure drops every item, earlier ones included, and reading goes on.
			procedures = new Vector();
		}

		//code
		code = aHdr.getString(pref + "code");
		if(code == null) return false;

		name = aHdr.getString(pref + "name", "");
		type = aHdr.getString(pref + "type", "");
		description = aHdr.getString(pref + "description", "");

		icon = aHdr.getString(pref + "icon");
		// An icon lacking a .png or .gif ending gets ".gif" added, e.g. "tree" becomes "tree.gif".
		if((icon != null)&&(!icon.endsWith(".png"))&&(!icon.endsWith(".gif")))
			icon += ".gif";
		return true;
	}

	public Hdr toHeader(int aIdx)
	{
		// Without a code nothing is written and null is returned; empty optional fields are left
		// out.
		if((code == null)||(code.length() <= 0)) return null;
		Hdr hdr = new Hdr();

		//code
		hdr.put(GB + "[" + aIdx + "].code", code);

		//name
		if((name != null)&&(name.length()) > 0) hdr.put(GB + "[" + aIdx + "].name", name);

		//type
		if((type != null)&&(type.length()) > 0) hdr.put(GB + "[" + aIdx + "].type", type);

		//description
		if((description != null)&&(description.length()) > 0) hdr.put(GB + "[" + aIdx + "].description", description);

		//icon
		if((icon != null)&&(icon.length()) > 0) hdr.put(GB + "[" + aIdx + "].icon", icon);

		//procedures
		if(procedures != null)
		{
			String sProcs = "";
			for (int i = 0; i < procedures.size(); i++) {
				String[] item = (String[])procedures.get(i);
				// Nine or more fields write the first nine. Three fields are written as they are,
				// and two are padded with seven empty fields. Any other count is only reported on
				// standard output and left out.
				if(item.length >= 9)
				{
					sProcs = sProcs + "{" + item[0] + "|" + item[1] + "|" + item[2] + "|" + item[3] + "|" + item[4] + "|" + item[5] + "|" + item[6] + "|" + item[7] + "|" + item[8] +  "}";
				}
				else if(item.length == 3)
				{
					sProcs = sProcs + "{" + item[0] + "|" + item[1] + "|" + item[2] +  "}";
				}
				else if(item.length == 2)
				{
					sProcs = sProcs + "{" + item[0] + "|" + item[1] + "|" + "|" + "|" + "|" + "|" + "|" + "|" + "}";
				}
				else
				{
					System.out.println("GroupBlock: Unexpected procs length:" + item.length);
				}
			}
			// Written even with no items, then with an empty value.
			hdr.put(GB + "[" + aIdx + "].procs", sProcs);
		}

		return hdr;
	}

	public String toString(int aIdx)
	{
		// Writes the same keys as toHeader as "key=value" lines; the procs line has no trailing
		// newline.
		if((code == null)||(code.length() <= 0)) return null;
		String dat = "";

		//code
		dat += GB + "[" + aIdx + "].code=" +code + "\n";

		//name
		if((name != null)&&(name.length()) > 0) dat += GB + "[" + aIdx + "].name=" +name + "\n";

		//type
		if((type != null)&&(type.length()) > 0) dat += GB + "[" + aIdx + "].type=" +type + "\n";

		//description
		if((description != null)&&(description.length()) > 0) dat += GB + "[" + aIdx + "].description=" +description + "\n";

		//icon
		if((icon != null)&&(icon.length()) > 0) dat += GB + "[" + aIdx + "].icon=" +icon + "\n";

		//procedures
		if(procedures != null)
		{
			String sProcs = "";
			for (int i = 0; i < procedures.size(); i++) {
				String[] item = (String[])procedures.get(i);
				// Unlike toHeader, one-field items are padded to nine too, not skipped, and any other
				// length than nine writes three fields, so longer ones are cut to three.
				if(item.length == 9)
				{
					sProcs += "{" + item[0] + "|" + item[1] + "|" + item[2] + "|" + item[3] + "|" + item[4] + "|" + item[5] + "|" + item[6] + "|" + item[7] + "|" + item[8] +  "}";
				}
				else if(item.length < 3)
				{
					// E.g. ["P1"] becomes "{P1||||||||}", nine fields with only the first filled.
					sProcs += "{" + item[0] + "|" + (item.length > 1 ? item[1] : "") + "|" + "|" + "|" + "|" + "|" + "|" + "|" + "}";
				}
				else
				{
					sProcs += "{" + item[0] + "|" + item[1] + "|" + item[2] +  "}";
				}
				item = null;
			}
			dat += GB + "[" + aIdx + "].procs=" + sProcs;
			sProcs = null;
		}

		return dat;
	}

	public String toString()
	{
		// Uses index 0, so keys read "GroupedProc[0].".
		return toString(0);
	}

}
