package ncase.util.csv;

/**
A simple tokenizer for a line of a CSV file, in the manner of java.util.StringTokenizer.
A token opened by the quote character runs up to the next quote character, and the
separator following that closing quote is skipped.
Characters outside the printable ASCII range are removed from the returned tokens.
*/
public class CSVTokenizer{
	
	private String inputStr;
	private char separater, quote, retSep;
	private int tokenStart = 0;
	
	public CSVTokenizer(String inputStr){
		this(inputStr, ',', '"');
	}
	
	public CSVTokenizer(String inputStr, char separater, char quote){
		this.inputStr = inputStr;
		this.separater = separater;
		this.quote = quote;
		// This field is the current terminator: the separator normally, or the quote while inside
		// a quoted token.
		this.retSep = this.separater;
	}
	
	public int countTokens(){
		int count = 0;
		char retSep = this.separater;
		for(int i = 0; i < this.inputStr.length(); i++){
			if (this.inputStr.charAt(i) == retSep){
				if (retSep == this.quote){
					retSep = this.separater;
					// skip over the separator
					i++;
				}
				count++;
			}
			else if (this.inputStr.charAt(i) == this.quote){
				retSep = this.quote;
			}
		}
		return count;
	}
	
	public String nextToken(){
		// The opening quote moves tokenStart past itself. The closing quote ends the token, and
		// tokenStart skips quote plus separator (i + 2). For example, `"a,b",c` gives `a,b` and
		// then `c`.
		for(int i = this.tokenStart; i < this.inputStr.length(); i++){
			if (this.inputStr.charAt(i) == retSep){
				String retVal = this.inputStr.substring(tokenStart, i);
				if (retSep == this.quote){
					retSep = this.separater;
					this.tokenStart = i + 2;
				}
				else
					this.tokenStart = i + 1;
				return removeNonsense(retVal);
			}
			else if (inputStr.charAt(i) == this.quote){				
				retSep = this.quote;
				this.tokenStart++;
			}
		}
		//last token
		String retVal = this.inputStr.substring(this.tokenStart, this.inputStr.length()).trim();
		return removeNonsense(retVal);
	}
	
	private String removeNonsense(String retVal){
		// This uses the default charset, so multi-byte characters lose every byte outside 32..126.
		// Tabs and line breaks are dropped as well.
		byte[] inBytes = retVal.getBytes();
		byte[] outBytes = new byte[inBytes.length];
		int pos = 0;
		for (int i = 0; i < inBytes.length; i++){
			if ((inBytes[i] < 32) || (inBytes[i] > 126))
				continue;
			outBytes[pos++] = inBytes[i];
		}
		return new String(outBytes, 0, pos);
	}
}
