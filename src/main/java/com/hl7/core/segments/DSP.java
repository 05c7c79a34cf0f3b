/*
 * Holds one display-data segment whose fields come from the three-argument constructor, the
 * setters, or a received segment string split on the field separator. generateSegment writes them
 * back in the parsed order after HEADER, so a parsed segment regenerates with the same field
 * positions. The data line and logical break point go through translateHL7toString when parsed and
 * translateStringtoHL7 when written; the other fields are copied unchanged. breakData is a static
 * helper that uses no instance state.
 */
package com.hl7.core.segments;

import com.hl7.core.DataManager;

import ncase.util.NCaseUI;

public class DSP extends Segment {


    // Constants
    public static final String HEADER = "DSP";


    // Fields
    private String setID = "";
    private String displayLvl = "";
    private String dataLine = "";
    private String logicalBreakPoint = "";
    private String resultID = "";


    /**
     *
     * @param setID
     * @param dataLine
     * @param logicalBreakPoint
     */
    public DSP(String setID, String dataLine, String logicalBreakPoint) {
        // Display level and result ID keep their "" initial values.
        this.setID = setID;
        this.dataLine = dataLine;
        this.logicalBreakPoint = logicalBreakPoint;
    }


    /**
     * Parses a received segment
     * @param segment
     */
    public DSP(String segment) {

        // Index 0 is the header, so data starts at index 1; each field missing at the end becomes
        // "", e.g. a split into four pieces leaves logicalBreakPoint and resultID empty.
        String fieldArray[] = DataManager.split(segment, fieldSeparator);

        setID = (fieldArray.length > 1) ? fieldArray[1] : "";
        displayLvl = (fieldArray.length > 2) ? fieldArray[2] : "";
        dataLine = (fieldArray.length > 3) ? translateHL7toString(fieldArray[3]) : "";
        logicalBreakPoint = (fieldArray.length > 4) ? translateHL7toString(fieldArray[4]) : "";
        resultID = (fieldArray.length > 5) ? fieldArray[5] : "";
    }


    private String generateSegment() {

        // A separator is written for every field, even an empty one, and StringBuffer.append
        // writes a null field, which the setters allow, as the text "null".
        StringBuffer sb = new StringBuffer();
        sb.append(HEADER);
        sb.append(fieldSeparator);
        sb.append(setID);
        sb.append(fieldSeparator);
        sb.append(displayLvl);
        sb.append(fieldSeparator);
        sb.append(translateStringtoHL7(dataLine));
        sb.append(fieldSeparator);
        sb.append(translateStringtoHL7(logicalBreakPoint));
        sb.append(fieldSeparator);
        sb.append(resultID);
        sb.append(segmentTerminator);

        return sb.toString();
    }


    public void setSetID(String setID) {
        this.setID = setID;
    }


    public void setDisplayLevel(String displayLvl) {
        this.displayLvl = displayLvl;
    }


    public void setDataLine(String dataLine) {
        this.dataLine = dataLine;
    }


    public void setLogicalBreakPoint(String logicalBreakPoint) {
        this.logicalBreakPoint = logicalBreakPoint;
    }


    public void setResultID(String resultID) {
        this.resultID = resultID;
    }


    public String getDataLine() {
        return dataLine;
    }


    public String getLogicalBreakPoint() {
        return logicalBreakPoint;
    }


    /**
     * To debug a DSP segment
     */
    public String toString() {
        return generateSegment();
    }


    /**
     * To extract data elements from a segment
     * @param segment
     * @param separator
     * @return
     */
    public static String[] breakData(String segment, String separator) {

        String fieldArray[] = null;

        // With no separator the whole segment becomes a single element; every element then goes
        // through NCaseUI.fromUnicode.
        if (separator != null) {
            fieldArray = DataManager.split(segment, separator);
        } else {
            fieldArray = new String[] {segment};
        }

        for (int i = 0; i < fieldArray.length; i++ ) {
            fieldArray[i] = NCaseUI.fromUnicode(fieldArray[i]);
        }

        return fieldArray;
    }

}
