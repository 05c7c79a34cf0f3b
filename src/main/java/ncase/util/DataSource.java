/*
 * Holds one data source's settings as public fields, along with constant tables for query date
 * ranges and name-wildcard schemes. Two sources are equal when their query strings match, and copy
 * duplicates every field. customizeNameWildcards returns a cloned table in which qualifying *text*
 * name values are reshaped by a wildcard scheme, either the instance's own or one passed in.
 */
package ncase.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DataSource
{
	/**
	 * Lowercase property names; all but value match a field below, such as proxy for isProxy.
	 */
	public static final String [] propNames =
	{
		"name","value","type","description","group","login","services","refreshtime",
		"timeout","storeurl","defaultquery","configfile","selected","proxy","readonly",
		"editable", "charset", "wildcardscheme", 
	};

	public static final int QUERY_ALL					= 0;
	public static final int QUERY_TODAY					= 1;
	public static final int QUERY_LAST_TWO_DAYS			= 2;
	public static final int QUERY_LAST_THREE_DAYS		= 3;
	public static final int QUERY_LAST_WEEK				= 4;
	public static final int QUERY_LAST_MONTH			= 5;
	public static final int QUERY_LAST_THREE_MONTHS		= 6;
	public static final int QUERY_LAST_SIX_MONTHS		= 7;
	public static final int QUERY_LAST_YEAR				= 8;
	public static final int QUERY_LAST_TWO_YEARS		= 9;
	public static final int QUERY_LAST_THREE_YEARS		= 10;

	/**
	 * Labels indexed by the QUERY_ constants, so queryRanges[QUERY_LAST_WEEK] is "LAST WEEK"; the
	 * eleven entries must stay aligned with values 0 to 10.
	 */
	public static final String queryRanges[] =
	{
		"ALL",					/* 0 */
		"TODAY",
		"LAST TWO DAYS",
		"LAST 3 DAYS",
		"LAST WEEK",				/* 4 */
		"LAST MONTH",
		"LAST 3 MONTHS",
		"LAST 6 MONTHS",
		"LAST YEAR",				/* 8 */
		"LAST 2 YEARS",
		"LAST 3 YEARS",
	};
	/**
	 * Scheme codes for customizeNameWildcards; any other value leaves name values unchanged.
	 */
	public static final int WILDCARD_ENDS_ONLY = 0;
	public static final int WILDCARD_ALL = 1;
	public static final int WILDCARD_ALL_AND_CARAT = 2;
	public static final int WILDCARD_ALL_AND_CARAT_ALL = 3;
	public static final int WILDCARD_SURNAME_END_AND_CARAT = 4;
	public static final int WILDCARD_END_AND_CARAT = 5;
	public static final int WILDCARD_LAST_AND_FIRST = 6;
	
	public String type;
	public String queryString;
	public String description;
	public String group;
	public String storeURL;
	public String configFile;
	public String name;

	public int refreshTime = 180;
	public int timeout = 300;

	public boolean selected;
	public boolean search;
	public String login;
	public String services;
	public boolean isProxy;
	public boolean readOnly;
	public boolean editable;
	public int  defaultQuery;

	public String charset;
	public int wildcardScheme;

	/**
	 * Only queryString is compared, so sources with different names but the same query are equal.
	 */
	public boolean equals(Object ob)
	{
		if(!(ob instanceof DataSource))
			return false;
		return queryString.equals(((DataSource)ob).queryString);
	}

	/**
	 * String fields get new String objects, and null ones stay null because the fresh instance
	 * starts with them unset.
	 */
	public DataSource copy()
	{
		DataSource ds;

		ds = new DataSource();

		if(type != null)
			ds.type = new String(type);
		if(queryString != null)
			ds.queryString = new String(queryString);
		if(storeURL != null)
			ds.storeURL = new String(storeURL);
		if(login != null)
			ds.login = new String(login);
		if(services != null)
			ds.services = new String(services);
		if(configFile != null)
			ds.configFile = new String(configFile);
		if(name != null)
			ds.name = new String(name);
		if(description != null)
			ds.description = new String(description);
		if(group != null)
			ds.group = new String(group);
		if(charset != null)
			ds.charset = new String(charset);

		ds.refreshTime = refreshTime;
		ds.timeout = timeout;
		ds.selected = selected;
		ds.search = search;
		ds.editable = editable;
		ds.isProxy = isProxy;
		ds.readOnly = readOnly;
		ds.defaultQuery = defaultQuery;
		ds.wildcardScheme = wildcardScheme;

		return ds;
	}

	public Hashtable customizeNameWildcards(Hashtable h)
	{
		return customizeNameWildcards(h, wildcardScheme);
	}
	public static Hashtable customizeNameWildcards
		(Hashtable h, int wildcardScheme)
	{
		Hashtable ret;
		String key, s, s2, s3;
		String token;
		int count;
		StringTokenizer toks;
		Enumeration keys;

		// Works on a clone so the caller's table is left unchanged, and rewrites only values under
		// keys that DicomDict.isName accepts.
		ret = (Hashtable) h.clone();

		for(keys = ret.keys(); keys.hasMoreElements();)
		{
			key = (String)keys.nextElement();
			if(!DicomDict.isName(key))
				continue;
			s = (String)ret.get(key);
			// Only values with asterisks at both ends qualify, such as "*John Smith*". A lone "*"
			// or "**" is skipped, and so is inner text that already holds "*" or "^".
			if(!(s.startsWith("*") && s.endsWith("*")))
				continue;
			if(s.length() <= 2)
				continue;
			s2 = s.substring(1, s.length()-1);
			if(s2.indexOf("*") >= 0 || s2.indexOf("^") >= 0)
				continue;
			s3 = s;

			// Tokens are split on spaces and tabs, so "John Smith" gives John and Smith. s3 keeps
			// the original value when no case matches.
			toks = new StringTokenizer(s2, " \t");
			switch(wildcardScheme)
			{
			case WILDCARD_ENDS_ONLY:
				break;
			// Gives "John^Smith*"; if the inner text is only blanks, the result is just "*".
			case WILDCARD_END_AND_CARAT:
				for(s3=""; toks.hasMoreTokens(); )
				{
					s3 += toks.nextToken();
					if(toks.hasMoreTokens())
						s3 += "^";
				}
				if(!s3.endsWith("*"))
					s3 += "*";
				break;
			// Gives "*John**Smith*".
			case WILDCARD_ALL:
				for(s3=""; toks.hasMoreTokens(); )
				{
					token = toks.nextToken();
					s3 += "*"+token+"*";
				}
				break;
			// Gives "*John*^*Smith*^".
			case WILDCARD_ALL_AND_CARAT:
				for(s3=""; toks.hasMoreTokens(); )
				{
					token = toks.nextToken();
					s3 += "*"+token+"*^";
				}
				break;
			// Two tokens give "*John*^*Smith*^", then one pad "*^" and a closing "*", which makes
			// "*John*^*Smith*^*^*"; four or more tokens get no padding.
			case WILDCARD_ALL_AND_CARAT_ALL:
				for(s3="", count=0; toks.hasMoreTokens(); )
				{
					token = toks.nextToken();
					s3 += "*"+token+"*^";
					count++;
				}
				// pad up to three name components
				for(int i = count; i < 3; i++)
				{
					s3 += "*^";
				}
				s3 += "*";
				break;
			// Gives "John*^*Smith*".
			case WILDCARD_SURNAME_END_AND_CARAT:
				for(s3=""; toks.hasMoreTokens(); )
				{
					token = toks.nextToken();
					s3 += token+"*";
					if(toks.hasMoreTokens())
						s3 += "^*";
				}
				break;
			// Gives "John*Smith*".
			case WILDCARD_LAST_AND_FIRST:
				for(s3=""; toks.hasMoreTokens(); )
				{
					token = toks.nextToken();
					s3 += token+"*";
				}
				break;
			}
			ret.put(key, s3);
		}

		return ret;
	}
}
