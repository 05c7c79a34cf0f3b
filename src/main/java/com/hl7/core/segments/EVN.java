package com.hl7.core.segments;

import com.hl7.core.datatypes.demographics.XCN;

import java.util.ArrayList;

import ncase.util.DateUtil;

/**
 * Event type segment.
 * Carries the event type code, recorded date/time, planned event date/time,
 * event reason code and operator IDs of a trigger event.
 */
public class EVN extends Segment {


    // Constant field values
    public static final String HEADER = "EVN";


    // Fields
    private String eventTypeCode = "";  // Event Type Code
    private String msgDateTime = "";    // Recorded Date/Time
    private String plannedEventTS = ""; // Planned Event Date/Time
    private String eventReasonCode = "";// Event Reason Code
    private ArrayList operatorID = null;// Operator IDs (XCN)
    /**
     * eventOccurred is stored but generateSegment never writes it.
     */
    private String eventOccurred = "";  // Event Occurred
    private String segment = null;


    /**
     * Default constructor. Sets the recorded date/time to now
     */
    public EVN() {
        // Both constructors stamp the recorded time at creation, not at serialization; call
        // setMsgDateTime() to refresh it.
        msgDateTime = DateUtil.now();
    }


    /**
     * Constructor. Sets the recorded date/time to now and the event type code
     */
    public EVN(String eventTypeCode) {
        msgDateTime = DateUtil.now();
        this.eventTypeCode = eventTypeCode;
    }


    /**
     * Generates the segment String using all the parameters
     */
    private void generateSegment() {

        segment = HEADER;

        segment += (fieldSeparator + ((eventTypeCode != null) ? eventTypeCode : ""));

        segment += (fieldSeparator + ((msgDateTime != null) ? msgDateTime : ""));

        segment += (fieldSeparator + ((plannedEventTS != null) ? plannedEventTS : ""));

        segment += (fieldSeparator + ((eventReasonCode != null) ? eventReasonCode : ""));

        // The operator field is always present, empty when no operator was added.
        segment += fieldSeparator;

        // The list only exists after an add, so it is never empty here; a null XCN added to it
        // throws when written.
        if (operatorID != null) {
            // add the first object
            segment += ((XCN)operatorID.get(0)).getHL7String(componentSeparator, subComponentSeparator);
            int size = operatorID.size();
            if (size > 1){ // if there are more than one XCN objects
                for (int i = 1; i < size; i++) { // repetition repeat
                    segment += (repetitionSeparator + ((XCN)operatorID.get(i)).getHL7String(componentSeparator,
                    subComponentSeparator));
                }
            }
        }

        segment += segmentTerminator;
    }


    /**
     * Event Type Code
     */
    public void setEventTypeCode(String eventTypeCode) {
        this.eventTypeCode = eventTypeCode;
    }


    /**
     * Recorded date/time
     * Sets the recorded date/time to now.
     */
    public void setMsgDateTime() {
        msgDateTime = DateUtil.now();
    }


    /**
     * Recorded date/time
     */
    public void setMsgDateTime(String msgDateTime) {
        this.msgDateTime = msgDateTime;
    }


    /**
     * Date/Time Planned Event
     */
    public void setPlannedEventTS(String plannedEventTS) {
        this.plannedEventTS = plannedEventTS;
    }


    /**
     * Event Reason Code
     */
    public void setEventReasonCode(String eventReasonCode) {
        this.eventReasonCode = eventReasonCode;
    }


    /**
     * Operator ID
     * Adds an operator; several operators are written as repetitions.
     */
    public void addOperatorToList(XCN xcn) {
        if (operatorID == null) {
            operatorID = new ArrayList();
        }
        // Nulls are not filtered, unlike the MRG add methods.
        operatorID.add(xcn);
    }


    /**
     * Event Occurred
     */
    public void setEventOccurred(String eventOccurred) {
        this.eventOccurred = eventOccurred;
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
