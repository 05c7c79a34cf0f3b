package ncase.hl7;

/** A class to break up a string
 */
public class Hl7Tokenizer {
    /** the source
     */
    private String in;

    /** the field separator
     */
    private String sep;

    /** the escape character
     */
    private String escape;

    /** number of chars into in so far
     */
    private int soFar=0;

    /** construct a parser
     * <BR>Pre in is not null, field separator and escape char
     * <BR>Post fully constructed
     * @param in source string
     */
    public Hl7Tokenizer(String in,String sep,String escape) {
        this.in=in;
        this.sep=sep;
        this.escape=escape;
    }

    /** return the number of things
     * <BR>Pre none
     */
    public int countTokens() {
        int count=0;
        int p,q;

        q=0;

        // A trailing separator adds no empty token: "a|" counts 1, while "|a" counts 2 and "a||b"
        // counts 3.
        while (q<in.length()) {
            p=in.indexOf(sep,q);

            // The rest of the string after the last separator is one token.
            if (p<0) { count++; break; }

            if (p==q) {
                // found a zero length item, so we jump over it
                count++;
                q++;
                continue;
            }

            // we found something, so the count is at least 1

            // move past sep
            q=p+1;
            count++;
        }

        return count;
    }

    /** return the next token
     * <BR>Pre none
     */
    public String nextToken() {
        String s=null;
        String t=null;

        // Returns null once the source is used up, which is how callers detect the end.
        if (soFar>=in.length()) return null;

        int p=in.indexOf(sep,soFar);

        // no separator left?
        if (p<0) {
            s = in.substring(soFar);
            soFar=in.length();
            return s;
        }

        // if no non-zero length chars, then return a zero length string to
        // indicate a null field
        if (p==soFar) {
            // Adjacent separators give an empty string, which marks a null field and differs from
            // the null returned at the end.
            soFar++;
            return "";
        }

        // otherwise, incorporate prior t
        t = in.substring(soFar,p);
        if (s!=null) s=s+t; else s=t;

        // Skipping one character assumes a separator of length one.
        soFar=p+1;

        return s;
    }

}
