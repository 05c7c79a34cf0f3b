/*
 * Builds and parses the acknowledgement segment. A new instance starts with ackCode APP_ACCEPT,
 * empty text fields and no error condition, while the string constructor fills the fields from a
 * received segment. generateSegment always writes all six fields in the same order after HEADER,
 * and serialize and toString both return that text, serialize as bytes in the platform default
 * charset used by String.getBytes(). Setters overwrite single fields, so a parsed segment can be
 * adjusted before it is generated again.
 */
package com.hl7.core.segments;

import com.hl7.core.DataManager;
import com.hl7.core.datatypes.codevalues.CE;

public class MSA extends Segment {


    // Values for AcknowledgementCode
    public static final String APP_ACCEPT = "AA";
    public static final String APP_ERROR = "AE";
    public static final String APP_REJECT = "AR";
    public static final String APP_COM_ACCEPT = "CA";
    public static final String APP_COM_ERROR = "CE";
    public static final String APP_COM_REJECT = "CR";


    // Constants
    public static final String HEADER = "MSA";


    // Fields
    private String ackCode = APP_ACCEPT;
    private String controlID = "";
    private String text = "";
    private String sequenceNumber = "";
    private String delayAckType = "";
    private CE errorCondition = null;


    /**
     * Empty constructor
     */
    public MSA() {

    }


    /**
     * Parses a received segment
     * @param segment
     */
    public MSA(String segment) {

        String fieldArray[] = DataManager.split(segment, fieldSeparator);

        // Missing fields become empty strings here, so generateSegment writes them as empty.
        ackCode = (fieldArray.length > 1) ? fieldArray[1] : "";
        controlID = (fieldArray.length > 2) ? fieldArray[2] : "";
        text = (fieldArray.length > 3) ? fieldArray[3] : "";
        sequenceNumber = (fieldArray.length > 4) ? fieldArray[4] : "";
        delayAckType = (fieldArray.length > 5) ? fieldArray[5] : "";
        // Field 6 is split on the component separator into identifier, text and coding system;
        // parts it lacks are passed to CE.newInstance as null, e.g. "100^Segment sequence error"
        // gives a null coding system.
        if (fieldArray.length > 6) {
            if (fieldArray[6] != null) {
                String[] components = DataManager.split(fieldArray[6], componentSeparator);
                errorCondition = CE.newInstance(
                components.length > 0 ? components[0] : null,
                components.length > 1 ? components[1] : null,
                components.length > 2 ? components[2] : null);
            }
        }
    }


    private String generateSegment() {

        // Separators are written for every field, so with the defaults and a "|" field separator
        // the output is "MSA|AA|||||" followed by the segment terminator.
        StringBuffer sb = new StringBuffer();
        sb.append(HEADER);
        sb.append(fieldSeparator);
        sb.append(ackCode);
        sb.append(fieldSeparator);
        sb.append(controlID);
        sb.append(fieldSeparator);
        sb.append(text);
        sb.append(fieldSeparator);
        sb.append(sequenceNumber);
        sb.append(fieldSeparator);
        sb.append(delayAckType);
        sb.append(fieldSeparator);
        sb.append((errorCondition != null) ? errorCondition.getHL7String(componentSeparator, subComponentSeparator) : "");
        sb.append(segmentTerminator);

        return sb.toString();
    }


    public byte[] serialize() {
        return generateSegment().getBytes();
    }


    /**
     * Acknowledgement Code
     */
    public void setAckCode(String ackCode) {
        // The value is not checked against the APP_* constants; any string is written as given.
        this.ackCode = ackCode;
    }


    /**
     * Message Control ID
     */
    public void setControID(String controlID) {
        this.controlID = controlID;
    }


    /**
     * Text Message
     */
    public void setText(String text) {
        this.text = text;
    }


    /**
     * Message Sequence Number
     */
    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }


    /**
     * Delayed ACK type
     */
    public void setDelayACKType(String delayAckType) {

        this.delayAckType = delayAckType;
    }


    /**
     * Error Condition
     */
    public void setErrorCondition(String identifier, String text, String codingSystem) {
        // Creates a new CE on each call, replacing any error condition read by the parsing
        // constructor.
        errorCondition = CE.newInstance(identifier, text, codingSystem);
    }


    /**
     * To debug a MSA segment
     */
    public String toString() {
        return generateSegment();
    }

}
