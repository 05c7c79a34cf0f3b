package ncase.util;

import java.util.Vector;

public class StringUtil 
{
   /*-- Create an empty Util object  -------------*/
   private StringUtil() {}

	/** 
	 * escape escapeString with "\"
	 */
	public static String getEscString(String escapeString)
	{
		return getEscString(escapeString,"\\");
	}

	/** 
	 * Escapes single quotes with escString and double quotes with "\",
	 * then strips trailing backslashes.
	 */
	public static String getEscString(String escapeString, String escString)
	{
		// Single quotes are escaped with escString first, then double quotes always with a
		// backslash.
		String escapeStr = addEscapes(escapeString, "'",escString);
		escapeStr = addEscapes(escapeStr, "\"");
	 	// Strips every trailing backslash, so the result never ends in a backslash.
	 	while (escapeStr.endsWith("\\"))
		{
			escapeStr = escapeStr.substring(0,escapeStr.length() - 1);
		}
		return escapeStr;
	}
  
	/** 
	 * Escapes character with "\" in str. Does not escape if it is already escaped
	 */
	public static String addEscapes(String str, String character)
	{
		return addEscapes(str, character, "\\");
	}

	/** 
	 * Escapes character with \ in str. Does not escape if it is already escaped
	 */
	public static String addEscapes(String str, String character, String escChar)
	{
		// A null or empty string, character or escape string returns str unchanged.
		if ((str == null) || (str.length() < 1)) return str;
		if ((character == null) || (character.length() < 1)) return str;
		if ((escChar == null) || (escChar.length() < 1)) return str;
		int index = 0;
		int lastIndex = 0;
		String newStr = "";
		 
		// A match counts as already escaped when the character just before it equals the first
		// character of escChar. For example, "a'b" with "'" becomes "a\'b", while "a\'b" is left
		// as it is.
		while ((index = str.indexOf(character, lastIndex)) >= 0)
		{
			if (index > 0)
			{
				if (str.charAt(index - 1) == escChar.charAt(0)) //already escaped
				{
					newStr += str.substring(lastIndex, index + 1);  
				}
				else
				{    
					newStr += (str.substring(lastIndex, index) + escChar + character);
				}
			}
			else
			{
				// A match at position 0 has no preceding character, so it is always escaped.
				newStr += (str.substring(lastIndex, index) + escChar + character);
			}
			// The search resumes one character after the start of the match.
			lastIndex = index + 1;
       
		}
		if (lastIndex < str.length())
			newStr     += str.substring(lastIndex);   
      
		return newStr;
	}  
    
	public static String escapeBackslashes(String text)
	{
		return text == null ? null : text.replace("\\", "\\\\");
	}

	/** 
	 * All unicode characters are escaped.
	 */
	public static String escapeAllUnicode(String str)
	{
		return escapeAllUnicode(str, false, true);
	}

	/** 
	 * All unicode characters are escaped.
	 * @param str
	 * @param Boolean doBackslashes if we need to escape the backslash itself.
	 */
	public static String escapeAllUnicode(String str, boolean doBackslashes)
	{
		return escapeAllUnicode(str, doBackslashes, true);
	}

	/** 
	 * All unicode characters are escaped.
	 * @param str
	 * @param Boolean doBackslashes if we need to escape the backslash itself.
	 * @param doControlChars if escape control characters <0x20 is escaped too.
	 */
	public static String escapeAllUnicode(String str, boolean doBackslashes, boolean doControlChars)
	{
		String result = "";
		for (int i= 0; i<str.length(); i++)
		{
			String ch = str.substring(i, i + 1);
			int chIntVal = str.charAt(i) & 0xffff;

			// Codes 0x7f and above are always escaped. Codes below 0x20 are escaped only when
			// doControlChars is set.
			if ((chIntVal < 0x20 && doControlChars) || chIntVal >= 0x7f)
			{
				if (doBackslashes)
				{
					result += "\\";
				}
				result += NCaseUI.toUnicode(ch);
			}
			else
			{
				result += ch;
			}
		}
		return result;
	}

/**
 * Searches for Non-ASCII characters in the given String.
 * <code>true</code> is returned out of first occurency without looking further.
 * @param str A string to be checked.
 * @return <code>true</code> if the character is found.
 */
	public static boolean containsNonAscii(String str)
	{
		return containsNonAscii(str, true);
	}
	
/**
 * Searches for Non-ASCII characters in the given String.
 * <code>true</code> is returned out of first occurency without looking further.
 * @param doControlChars if check for control characters <0x20 is checked.
 * @param str A string to be checked.
 * @return <code>true</code> if the character is found.
 */
	public static boolean containsNonAscii(String str, boolean doControlChars)
	{
		if (str == null) return false;
		for (int i= 0; i<str.length(); i++)
		{
			str.substring(i, i + 1);
			int chIntVal = str.charAt(i) & 0xffff;
			// This uses the same range rule as escapeAllUnicode, so both methods agree on which
			// characters count.
			if ((chIntVal < 0x20 && doControlChars) || chIntVal >= 0x7f)
			{
				return true;
			}
		}
		return false;
	}

  /** Splits a delimited string into parts. Empty parts between delimiters in a row are kept,
   * so "1;;2" is split as [1,,2].
   * A delimiter at the first character does not split.
   **/
  public static String[] splitDelimitedString( String param, String delimiter)
  {
    Vector parts = new Vector();
    // The string is trimmed before splitting, so surrounding whitespace never forms part of the
    // first or last element.
    param = param.trim();
    
    int i    = 0;
    int last = 0;    
    if (null == delimiter) delimiter = ";";
    // Searching from index 1 keeps a leading delimiter in the first part. For example, ";a;b"
    // gives [";a", "b"].
    i = param.indexOf(delimiter, 1); // do not do splitting on the first character
    
    while (-1 != i)
    {
      // Consecutive delimiters produce empty parts. For example, "1;;2" gives "1", "", "2".
      parts.addElement(param.substring(last, i));
      
      // Searck for next slot
      last = i + 1;
      i = param.indexOf(delimiter, last );
    }    
    // getting last element
    parts.addElement(param.substring(last));
    
    // retrieving array of strings
    String[] result = new String[parts.size()];
    parts.copyInto(result);

    return result;
  }

  /**
   * Format the String for textArea.
   * @param s The content
   * @param p The length of the line
   */
  public static String makeLines (String s, int p) {
	if (null == s) return "\n";
    String r = "";
	try {
	  while (true) {
		// Each line is cut at the last non-alphanumeric character before position p. If there is
		// none, the line is cut at exactly p characters.
		int i = getTokenizerBefore(s, p);
		if (i <= 0) i = p;
	    // The loop ends when substring throws because fewer than p characters remain. The catch
	    // then appends that remainder.
	    r += s.substring(0, i) + "\n";
		s = s.substring(i);
	  }
	}
	catch (Exception e) {
	  r += s;
	}
	return r;
  }

  /**
   * Search for a previous delimiting character
   * @param s The String
   * @param i The existent position
   * @return The position of delimiting character, -1 if not found
   */
  public static int getTokenizerBefore (String s, int i) {
	// This returns -1 when the string is not longer than i, which is how makeLines detects the
	// final short line.
	if (null == s || s.length() <= i) return -1;
	while (--i >= 0) {
	  char c = s.charAt(i);
	  if (c >= '0' && c <= '9' ||
		  c >= 'a' && c <= 'z' ||
		  c >= 'A' && c <= 'Z') { }
	  else { return i; }
	}
	return -1;
  }

  /**
   * Whether a string contains a number
   * @param the String to check
   * @return true if the string contains a number
   */
  public static boolean containsNumbers(String s) 
  {
    if (null == s) return false;
	for (int i = 0; i < s.length(); i ++) {
      char c = s.charAt(i);
	  if (c >= '0' && c <= '9') return true;
	}
	return false;
  }

  /**
   * Converts an array of byte to String in hex ASCII view. Delimiter = null, lineSize = -1
   * @see ncase.util.StringUtil.toHex(byte[] b, String delimiter, int lSize)
   */
  public static String toHex(byte[] b)
  {
    return toHex(b, null, -1);
  }

  /**
   * Converts an array of byte to String in hex ASCII view. 
   * @param b Array of byte to be converted.
   * @param delimiter Each separator is the parameter.
   * @param lSize Size of the line to be inserted.
   */
  public static String toHex(byte[] b, String delimiter, int lSize)
  {
    String result = "";
    for (int i = 0; i< b.length; i++)
    {
      // Masking maps negative bytes to 0..255. For example, byte -1 gives "ff".
      String h = Integer.toHexString(b[i] & 0xff);
      // Single hex digits are padded so every byte takes two characters. For example, 10 gives
      // "0a".
      if (h.length() < 2) h = "0" + h;
      if (delimiter != null) h+= delimiter;
      // A newline is added after byte i whenever i is a nonzero multiple of lSize. With lSize -1
      // or 0, no newlines are added.
      if (lSize > 0 && i > 0 && ((i % lSize) == 0)) h += "\n";
      result += h;
    }
    return result;
  }
}

/*
end of StringUtil class
*/
