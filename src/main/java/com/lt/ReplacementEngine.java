/*
 * Builds replacement text for letter IDs from the values in a Hdr. Both runEngine overloads call
 * getValueFor for each ID and keep only the non-null results, keyed by ID. getValueFor reads a
 * list of tags and optional part offsets from the ID. It looks up each tag, applies fixed defaults
 * and date or time formatting, and joins the values with newlines. It can then keep only a range
 * of address parts or separated tokens.
 */
package com.lt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.util.Address;
import ncase.util.DicomDict;
import ncase.util.EmptyStringTokenizer;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class ReplacementEngine
{
	private String letterID = null;
	private String refNum = null;

	public ReplacementEngine(String id, String ref)
	{
		letterID = id;
		refNum = ref;
	}
	
	/**
	 * Every element of strattr must be an ArrayList of LetterReplacement, or a ClassCastException
	 * is thrown; a duplicate ID simply overwrites its own entry.
	 */
	public HashMap runEngine(Vector strattr, Hdr hdr)
	{
		String id = null;
		HashMap data = new HashMap();
		
		for (int j = 0; j < strattr.size(); j++)
		{
			ArrayList list = (ArrayList)strattr.elementAt(j);
			for (int k = 0; k < list.size(); k++)
			{
				id = ((LetterReplacement)list.get(k)).getID();
				String value = getValueFor(id, hdr);
				if (value != null)
					data.put(id, value);
			}
		}
		return data;
	}

	/**
	 * The map is filled in place and returned; put on a key that already exists does not
	 * structurally modify a HashMap, so the keySet iteration stays valid, and keys whose lookup
	 * gives null keep their old value.
	 */
	public HashMap runEngine(HashMap data, Hdr hdr)
	{
		Iterator it = data.keySet().iterator();
		while (it.hasNext())
		{
			String id = it.next().toString();
			String value = getValueFor(id, hdr);
			if (value != null)
				data.put(id, value);
		}
		return data;
	}
	
	private String getValueFor(String id, Hdr hdr)
	{
		String retval = null;
		try
		{
			int b = -1;
			int e = -1;
			String []tags = null;
				
			// the third comma-separated token holds the tag list, the optional fourth the offsets
			StringTokenizer tok = new StringTokenizer(id,",");
			// The ID needs at least three comma tokens, and a shorter one throws
			// NoSuchElementException into the outer catch; for "a,b,T,1-2" tmp ends as "T" with
			// b=1 and e=2, and for "a,b,T,3" both are 3.
			String tmp = tok.nextToken();
			tmp = tok.nextToken();
			tmp = tok.nextToken();
			if (tok.hasMoreTokens())
			{
				String offsets = tok.nextToken();
				int index = offsets.indexOf("-");
				// A leading dash, as in "-2", gives index 0 and takes the else branch, where b
				// becomes -2, so no part selection happens.
				if (index > 0)
				{
					b = Integer.parseInt(offsets.substring(0, index));
					e = Integer.parseInt(offsets.substring(index+1));
				}
				else
				{
					b = Integer.parseInt(offsets);
				}
			}
			if (e == -1)
				e = b;

			tags = DicomDict.splitDicomTagList(tmp);
			String tag = tmp;
			tmp = "";

			for (int i = 0; i < tags.length; i++)
			{
				tag = tags[i];
				if (i > 0)
					tmp += "\n";
			
				retval = null;

				if (hdr != null)
					retval = hdr.getString(tags[i]);
				// The first tag always takes the current date, even when the header has a value;
				// the other two fall back to letterID or refNum only when the header has none.
				if ("[0x0008][0x0012]".equals(tags[i]))
				{
					retval = NCaseUI.getLetterDate(new Date(System.currentTimeMillis()));
				}
				else if ("[0x0040][0x2016]".equals(tags[i]))
				{
					if (retval == null)
						retval = letterID;
				}
				else if ("[0x0008][0x0050]".equals(tags[i]))
				{
					if (retval == null)
						retval = refNum;
				}
				// A missing or blank value becomes five spaces, and that is what the date and time
				// formatting below receive.
				if ((retval == null)||(retval.trim().length() < 1))
				{
					retval = "     ";
				}
				if (DicomDict.isDate(tags[i]))
				{
					if (!"[0x0008][0x0012]".equals(tags[i]))
						retval = NCaseUI.getLetterDate(retval, null);
				}
				else if (DicomDict.isTime(tags[i]))
				{
					retval = NCaseUI.getFormattedTime(retval);
					if (retval.length() > 5)
						retval = retval.substring(0, 5);
				}
				tmp += retval;
			}
			retval = tmp;

			// tag holds the last tag of the list here, so only the last tag decides whether the
			// address rules apply.
			if (b >= 0)
			{
				if (DicomDict.isAddress(tag))
				{
					Address addr = new Address(retval);
					String value = "";
					String stmp = null;
					// Address parts b through e are joined with commas, stopping at the first
					// empty part; for b=1 and e=3 with an empty part 2, the result is part 1
					// alone.
					for (int i = b; i <= e; i++)
					{
						stmp = addr.getPrintable(i);
						if (stmp.length() < 1)
							break;
						if (value.length() > 0)
							value += ",";
						value += stmp;
					}
					stmp = null;
					return value;
				}
				else
				{
					// Carets count as commas, and space is the separator only when no comma
					// exists; for example "A^B^C" with 1-2 skips "A" and yields "B,C".
					String val = retval.replace('^', ',');
					String sep = ",";
					if (val.indexOf(sep) < 0)
					{
						sep = " ";
					}
					EmptyStringTokenizer et = new EmptyStringTokenizer(val, sep);
					tmp = "";
					try
					{
						for (int i = 0; i < b; i++)
							et.nextToken();
						for (int i = b; i <= e; i++)
						{
							if (i > b)
								tmp += sep;
		    				String token = et.nextToken();
		    				if (token == null)
		    					break;
		    				tmp += token;
						}
					}
			    	catch (Exception no) { }
			    	et = null;
			    	retval = tmp;
				}
			}
		}
		catch (Exception e)
		{
			// The method still returns retval as it stood, which is null if the failure came
			// before the tag loop.
			NCaseUI.trace("ReplacementEngine", "Replacement Text Exception:"+e, 2);
		}
		return retval;
	}
}
