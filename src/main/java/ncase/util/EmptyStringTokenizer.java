package ncase.util;

/**
 * A StringTokenizer that keeps empty tokens: "a^^b" gives "a", "" and "b", and "a^" gives "a"
 * and "". Any character of the delimiter string ends a token. Once the tokens are used up,
 * nextToken returns null.
 */
public class EmptyStringTokenizer {

	private String str;
	private String delims;
	private int pos;

	public EmptyStringTokenizer(String str, String delims) {
		this.str = str;
		this.delims = delims;
		// an empty string has no tokens
		pos = (str.length() == 0) ? 1 : 0;
	}

	public boolean hasMoreTokens() {
		// pos may run one past the end, so a trailing delimiter still yields a last empty token.
		return pos <= str.length();
	}

	public String nextToken() {
		if (!hasMoreTokens())
			return null;
		int end = pos;
		while (end < str.length() && delims.indexOf(str.charAt(end)) < 0)
			end++;
		String token = str.substring(pos, end);
		// Steps over the delimiter; after the last token pos is length + 1, which ends the tokens.
		pos = end + 1;
		return token;
	}

	public int countTokens() {
		if (!hasMoreTokens())
			return 0;
		// One more token than delimiters left; e.g. "a^^b" counts 3.
		int count = 1;
		for (int i = pos; i < str.length(); i++)
			if (delims.indexOf(str.charAt(i)) >= 0)
				count++;
		return count;
	}
}
