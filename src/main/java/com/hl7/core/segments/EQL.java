package com.hl7.core.segments;

import com.hl7.core.DataManager;

public class EQL extends Segment {


    // Constants
    public static final String HEADER = "EQL";


    // Fields
    private String queryTag = "";
    private String formatCode = "D";
    private String [] queryStatemet = null;


    /**
     * Constructor. Stores the query tag, format code and query statement
     */
    public EQL(String queryTag, String formatCode, String [] queryStatemet) {
        setQueryTag(queryTag);
        setFormatCode(formatCode);
        setQueryStatement(queryStatemet);
    }


    /**
     * Parses a received segment
     * @param segment
     */
    public EQL(String segment) {

        String fieldArray[] = DataManager.split(segment, fieldSeparator);

        if (fieldArray.length > 1 && fieldArray[1] != null)
            queryTag = fieldArray[1];
        if (fieldArray.length > 2 && fieldArray[2] != null)
            formatCode = fieldArray[2];
        // Field 3 is skipped; the query statement is read from field 4, matching the empty field
        // written on serialize.
        if (fieldArray.length > 4 && fieldArray[4] != null)
            queryStatemet = getQueryStatement(fieldArray[4]);
    }


    public byte[] serialize() {
        return generateSegment().getBytes();
    }


    private String generateSegment() {

        String query = "";
        if (queryStatemet != null) {
            if (queryStatemet.length > 1) {
                // several statements are written as "@statement.index"
                for (int i = 0; i < queryStatemet.length; i++) {
                    query += ("@" + translateStringtoHL7(queryStatemet[i]) + "." + (i+1));
                }
            } else {
                // An empty array reaches here and throws ArrayIndexOutOfBoundsException.
                query = translateStringtoHL7(queryStatemet[0]);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(HEADER);
        sb.append(fieldSeparator);
        sb.append(queryTag);
        sb.append(fieldSeparator);
        sb.append(formatCode);
        sb.append(fieldSeparator);
        // Two separators leave field 3 empty so the query lands in field 4.
        sb.append(fieldSeparator);
        sb.append(query);
        sb.append(segmentTerminator);

        return sb.toString();
    }


    /**
     * Splits a query field into its statements
     * @param segment
     * @return
     */
    public static String[] getQueryStatement(String segment) {

        String[] queryStatemet = null;

        if (segment != null) {

            queryStatemet = DataManager.split(segment, "@");

            // Only a field starting with "@" holds indexed statements, so a single statement may
            // contain '@'. Each indexed piece must contain a '.', otherwise the backward scan runs
            // below 0 and charAt throws.
            if (queryStatemet.length > 1 && segment.startsWith("@")) {
                String[] array = new String[queryStatemet.length - 1];
                int pos = 0;
                for (int i = 1; i < queryStatemet.length; i++) {
                    // strip the trailing ".index"
                    pos= queryStatemet[i].length() - 1;
                    // Scans from the end so dots inside the statement are kept; only the last
                    // ".index" is removed.
                    while (queryStatemet[i].charAt(pos) != '.') {
                        pos--;
                    }
                    array[i - 1] = translateHL7toString(queryStatemet[i].substring(0, pos));
                }
                queryStatemet = array;
            } else {
                queryStatemet = new String[] {translateHL7toString(segment)};
            }
        }

        return queryStatemet;
    }


    public void setQueryTag(String queryTag) {
        this.queryTag = queryTag;
    }


    public void setFormatCode(String formatCode) {
        this.formatCode = formatCode;
    }


    public void setQueryStatement(String[] queryStatemet) {
        this.queryStatemet = queryStatemet;
    }


    public String[] getQueryStatement() {
        return queryStatemet;
    }


    /**
     * To debug a EQL segment
     */
    public String toString() {
        return generateSegment();
    }

}
