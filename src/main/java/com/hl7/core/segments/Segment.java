/*
 * Holds the default HL7 encoding characters for segment subclasses and converts text to and from
 * HL7 escape sequences through one shared table that pairs each delimiter, the escape character
 * and carriage return with its escaped form.
 */
package com.hl7.core.segments;

/**
 * Base of the HL7 segments: the default encoding characters and the HL7
 * escapes of the delimiters in text.
 */
public class Segment {

    protected String fieldSeparator = "|";
    protected String componentSeparator = "^";
    protected String repetitionSeparator = "~";
    protected String escapeCharacter = "\\";
    protected String subComponentSeparator = "&";
    protected String segmentTerminator = "\r";
    protected String encodingChars = "^~\\&";

    /**
     * Each row is {plain, escaped}, and both methods search it top to bottom and take the first
     * match.
     */
    private static final String[][] ESCAPES = {
        { "\\", "\\E\\" }, { "|", "\\F\\" }, { "^", "\\S\\" }, { "&", "\\T\\" }, { "~", "\\R\\" }, { "\r", "\\X0D\\" }
    };

    /**
     * Escape the delimiters in a text, e.g. "a|b" gives "a\F\b".
     */
    public static String translateStringtoHL7(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            String c = s.substring(i, i + 1);
            int e = 0;
            while (e < ESCAPES.length && !ESCAPES[e][0].equals(c)) e++;
            sb.append(e < ESCAPES.length ? ESCAPES[e][1] : c);
        }
        return sb.toString();
    }

    /**
     * Undo translateStringtoHL7.
     */
    public static String translateHL7toString(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            int e = 0;
            while (e < ESCAPES.length && !s.startsWith(ESCAPES[e][1], i)) e++;
            if (e < ESCAPES.length) {
                sb.append(ESCAPES[e][0]);
                i += ESCAPES[e][1].length();
            } else {
                sb.append(s.charAt(i++));
            }
        }
        return sb.toString();
    }
}
