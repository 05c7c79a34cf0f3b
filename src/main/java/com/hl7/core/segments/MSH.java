/*
 * Builds the message header segment for outgoing messages. The empty constructor stamps each
 * header with a control ID from generateMsgCtrlID and the current time from DateUtil.now(); the
 * string constructor reads nothing, leaving control ID and date/time empty and the message type
 * unset. Setters fill message type, processing ID, control ID and application names, and
 * generateSegment writes them in a fixed order between HEADER and the segment terminator, with the
 * encoding characters right after the first separator.
 */
package com.hl7.core.segments;

import com.hl7.core.DataManager;

import ncase.util.DateUtil;

public class MSH extends Segment {


    // Message processing IDs
    public static final String MSH_PID_DEBUG = "D";
    public static final String MSH_PID_PRODT = "P";
    public static final String MSH_PID_TRAIN = "T";

    // Message processing modes
    public static final String MSH_PMD_ARCHV = "A";
    public static final String MSH_PMD_RESTE = "R";
    public static final String MSH_PMD_INITL = "I";


    // Constants
    public static final String HEADER = "MSH";


    // Message processing ID default values
    private static final String[] MSG_PRID = {MSH_PID_PRODT, MSH_PMD_INITL};


    // Message control ID counter
    private static long MCI = 0;


    // Fields
    private String[] msgType = null;
    private String msgCtrlID = "";
    /**
     * Each instance clones the defaults, so setProcessingID(String, String), which writes into
     * this array, never changes MSG_PRID for later headers.
     */
    private String[] procID = MSG_PRID.clone();
    private String sendingApp = "";
    private String sendingFac = "";
    private String receivingApp = "";
    private String receivingFac = "";
    private String msgDateTime = "";
    /**
     * No method here changes the version, so every generated header carries "2.4".
     */
    private String verID = "2.4";


    /**
     * Empty constructor. Generates message IDs
     */
    public MSH() {
        // Only this constructor advances the shared counter.
        msgCtrlID = generateMsgCtrlID();
        msgDateTime = DateUtil.now();
    }


    /**
     * Constructor for a received segment; the content is not read
     * @param segment
     */
    public MSH(String segment) {

    }


    /**
     * To generate a Message Control ID
     * @return Alpha-numeric String ("[HexDate].[number]")
     */
    private String generateMsgCtrlID() {
        return new StringBuffer().append(DateUtil.getHexEncodedTimeStamp(true)).append(".").append(++MCI).toString();
    }


    public byte[] serialize() {
        return generateSegment().getBytes();
    }


    private String generateSegment() {

        StringBuffer sb = new StringBuffer();
        sb.append(HEADER);

        sb.append(fieldSeparator);
        sb.append(encodingChars);

        sb.append(fieldSeparator);
        sb.append(sendingApp);

        sb.append(fieldSeparator);
        sb.append(sendingFac);

        sb.append(fieldSeparator);
        sb.append(receivingApp);

        sb.append(fieldSeparator);
        sb.append(receivingFac);

        sb.append(fieldSeparator);
        sb.append(msgDateTime);

        // Two separators in a row leave the field between date/time and message type empty.
        sb.append(fieldSeparator);
        sb.append(fieldSeparator);

        // msgType is still null here unless setMessageType was called.
        sb.append(DataManager.getFieldString(msgType, componentSeparator));

        sb.append(fieldSeparator);
        sb.append(msgCtrlID);

        sb.append(fieldSeparator);
        sb.append(DataManager.getFieldString(procID, componentSeparator));

        sb.append(fieldSeparator);
        sb.append(verID);

        sb.append(segmentTerminator);
        return sb.toString();
    }


    /**
     * Message Type
     */
    public void setMessageType(String messageCode, String triggerEvent, String messageStructure) {
        // The array is created only on the first call; later calls overwrite all three slots.
        if (msgType == null) {
            msgType = new String[3];
        }
        msgType[0] = messageCode;
        msgType[1] = triggerEvent;
        msgType[2] = messageStructure;
    }


    /**
     * Message Type
     */
    public void setMessageType(String[] args) {
        // Message Type
        msgType = new String[3];
        // Always starts from a fresh three-slot array: entries beyond args[2] are ignored and
        // slots args does not reach stay null, e.g. {"ACK"} leaves trigger event and structure
        // null; a null args throws NullPointerException at the length check.
        if (args.length > 2) {
            msgType[2] = args[2];
        }
        if (args.length > 1) {
            msgType[1] = args[1];
        }
        if (args.length > 0) {
            msgType[0] = args[0];
        }
    }


    /**
    * Message Control ID
    */
    public void setMessageControlID(String msgCtrlID) {
        this.msgCtrlID = msgCtrlID;
    }


    /**
    * Processing ID
    */
    public void setProcessingID( String processingID, String processingMode ) {
        procID[0] = processingID;
        procID[1] = processingMode;
    }


    /**
     * Message processing ID
     */
    public void setProcessingID( String[] args ) {
        // Also replaces the array, so a one-element args sets the processing mode to null instead
        // of keeping its default.
        procID = new String[2];
        if (args.length > 1) {
            procID[1] = args[1];
        }
        if (args.length > 0) {
            procID[0] = args[0];
        }
    }


    /**
     *
     * @param sendingApp
     * @param sendingFac
     * @param receivingApp
     * @param receivingFac
     */
    public void setApplicationNames(
            String sendingApp,
            String sendingFac,
            String receivingApp,
            String receivingFac
            ) {

        this.sendingApp = sendingApp;
        this.sendingFac = sendingFac;
        this.receivingApp = receivingApp;
        this.receivingFac = receivingFac;
    }


    public String getMessageCtrlID() {
        return msgCtrlID;
    }


    /**
     * To debug a MSH segment
     */
    public String toString() {
        return generateSegment();
    }

}
