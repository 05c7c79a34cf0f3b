package com.hl7.core.segments;

import com.hl7.core.DataManager;
import com.hl7.core.datatypes.codevalues.CE;

/**
 * Error segment.
 * Used by the receiving system to return error information: the segment ID,
 * sequence and field position of the error and a code identifying it.
 */
public class ERR {


    // Default encoding scheme
    public String fieldSeparator = "|";
    public String componentSeparator = "^";
    public String subComponentSeparator = "&";
    public String repetitionSeparator = "~";
    public String escapeCharacter = "\\";
    public String segmentTerminator = "\r";


    // Constant field values
    public static final String HEADER = "ERR";

    // Error code values
    public static final String CODE_ID_ACP = "0";
    public static final String CODE_ID_ERO_SEGNT = "100";
    public static final String CODE_ID_ERO_FIELD = "101";
    public static final String CODE_ID_ERO_DATA = "102";
    public static final String CODE_ID_ERO_TABLE = "103";
    public static final String CODE_ID_REJ_TYPE = "200";
    public static final String CODE_ID_REJ_EVENT = "201";
    public static final String CODE_ID_REJ_PRCID = "202";
    public static final String CODE_ID_REJ_VERSION = "203";
    public static final String CODE_ID_REJ_ID_NO = "204";
    public static final String CODE_ID_REJ_ID_REP = "205";
    public static final String CODE_ID_REJ_LOCK = "206";
    public static final String CODE_ID_REJ_INTERNAL = "207";

    // Error code descriptions
    public static final String CODE_TXT_ACP = "Message acepted";
    public static final String CODE_TXT_ERO_SEGNT = "Segment sequence error";
    public static final String CODE_TXT_ERO_FIELD = "Required field missing";
    public static final String CODE_TXT_ERO_DATA = "Data type error";
    public static final String CODE_TXT_ERO_TABLE = "Table value not found";
    public static final String CODE_TXT_REJ_TYPE = "Unsupported message type";
    public static final String CODE_TXT_REJ_EVENT = "Unsupported event code";
    public static final String CODE_TXT_REJ_PRCID = "Unsupported processing id";
    public static final String CODE_TXT_REJ_VERSION = "Unsupported version id";
    public static final String CODE_TXT_REJ_ID_NO = "Unknown key identifier";
    public static final String CODE_TXT_REJ_ID_REP = "Duplicate key identifier";
    public static final String CODE_TXT_REJ_LOCK = "Application record locked";
    public static final String CODE_TXT_REJ_INTERNAL = "Application internal error";


    // Fields
    private int fieldCount = 0;

    private String segmentID = null;
    private String sequence = null;
    private String fieldPosition = null;
    private CE codeIDError = null; // Code identifying the error type
    private String segment = null;


    /**
     * Empty constructor
     */
    public ERR() {

    }


     /**
     * Parses a received segment
     * @param segment
     */
    public ERR(String segment) {

        // Field 1 holds the segment ID, sequence, position and code as components, the way
        // generateSegment joins them.
        String fieldArray[] = DataManager.split(segment, fieldSeparator);
        if (fieldArray.length > 1)
            fieldArray = DataManager.split(HEADER + componentSeparator + fieldArray[1], componentSeparator);

        // Missing fields stay null here, unlike the empty-string defaults in other segments.
        segmentID = (fieldArray.length > 1) ? fieldArray[1] : null;
        sequence = (fieldArray.length > 2) ? fieldArray[2] : null;
        fieldPosition = (fieldArray.length > 3) ? fieldArray[3] : null;

        if (fieldArray.length > 4) {
            if (fieldArray[4] != null) {
                String[] components = DataManager.split(fieldArray[4], subComponentSeparator);
                codeIDError = CE.newInstance(
                components.length > 0 ? components[0] : null,
                components.length > 1 ? components[1] : null,
                components.length > 2 ? components[2] : null);
            }
        }
    }


    /**
     * Generates the segment String from the values set so far.
     * Only the values up to the last one set are written; with none set the segment is null.
     */
    private void generateSegment() {

        // With fieldCount 0 the header is discarded and toString returns null.
        segment = HEADER;

        if (fieldCount > 0) {
            // Earlier values that are null are written as empty so the positions still line up;
            // e.g. only setFieldPosition gives "ERR|^^pos\r".
            segment += (fieldSeparator + ((segmentID != null) ? segmentID : ""));
            if (fieldCount > 1) {
                segment += (componentSeparator + ((sequence != null) ? sequence : ""));
                if (fieldCount > 2) {
                    segment += (componentSeparator + ((fieldPosition != null) ? fieldPosition : ""));
                    if (fieldCount > 3) {
                        // The CE is written with the sub-component separator for both of its
                        // separator arguments.
                        segment += (componentSeparator + ((codeIDError != null) ? codeIDError.getHL7String(subComponentSeparator,
                        subComponentSeparator) : ""));
                    }
                }
            }
            segment += segmentTerminator;

        } else {
            segment = null;
        }
    }


    /**
     * Sets the encoding characters
     */
    public void setEncodingCharacters(
    String fieldSeparator,
    String componentSeparator,
    String subComponentSeparator,
    String repetitionSeparator,
    String escapeCharacter) {

        this.fieldSeparator = fieldSeparator;
        this.componentSeparator = componentSeparator;
        this.subComponentSeparator = subComponentSeparator;
        this.repetitionSeparator = repetitionSeparator;
        this.escapeCharacter = escapeCharacter;
    }


    /**
     * Segment ID
     * ID of the segment where the error occurred.
     */
    public void setSegmentID(String segmentID) {
        this.segmentID = segmentID;
        // Only raises fieldCount; setting null later does not shrink it, and the value is then
        // written as empty.
        if (segmentID != null && fieldCount < 1) fieldCount = 1;
    }


    /**
     * Segment Sequence
     * Sequence of the segment where the error occurred.
     */
    public void setSequence(String sequence) {
        this.sequence = sequence;
        if (sequence != null && fieldCount < 2) fieldCount = 2;
    }


    /**
     * Field Position
     * Position of the field in error.
     */
    public void setFieldPosition(String fieldPosition) {
        this.fieldPosition = fieldPosition;
        if (fieldPosition != null && fieldCount < 3) fieldCount = 3;
    }


    /**
     * Code Identifying Error Type
     * See the CODE_ID_* and CODE_TXT_* constants for the values.
     * The code is only written when a text is given.
     */
    public void setCodeIDError( String identifier, String text, String codingSystem ) {
        // The CE is always replaced, but fieldCount only rises to 4 when text is non-null, so a
        // code with no text is not written unless nothing was set after it.
        codeIDError = CE.newInstance(identifier, text, codingSystem);
        if (text != null && fieldCount < 4) fieldCount = 4;
    }



    /**
     * Returns the HL7 String of the segment
     * @return String
     */
    public String toString() {

        generateSegment();
        return segment;
    }

}
