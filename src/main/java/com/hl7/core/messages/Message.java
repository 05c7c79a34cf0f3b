/*
 * Base for the HL7 message classes. It supplies default delimiters, the VT/FS/CR characters
 * subclasses use to frame output, and a message buffer that subclasses rebuild. It also creates an
 * MSH segment in its constructor, so subclass constructors can set the message type at once.
 */
package com.hl7.core.messages;

import com.hl7.core.segments.MSH;

/**
 * HL7 Message structure
 */
public class Message {

    public static final int RES_MSG = 1;
    public static final int NEW_MSG = 2;

    protected int msgType = NEW_MSG;

    protected String fieldSeparator = "|";
    protected String componentSeparator = "^";
    protected String subComponentSeparator = "&";
    protected String repetitionSeparator = "~";
    protected String escapeCharacter = "\\";

    protected String segmentTerminator = "\r";

    protected String message = null;

    protected String VT = String.valueOf((char) 0x0B);

    protected String FS = String.valueOf((char) 0x1C);

    protected String CR = "\r";

    protected MSH msh = null;

    protected Message() {
	// Must exist before a subclass constructor body runs, since those call msh.setMessageType
	// immediately.
	msh = new MSH();
    }

    public String getMSHMsgCtrlID() {
	return msh.getMessageCtrlID();
    }

    public void setApplicationNames(String sendingApplication,
	    String sendingFacility, String receivingApplication,
	    String receivingFacility) {
	msh.setApplicationNames(sendingApplication, sendingFacility,
		receivingApplication, receivingFacility);
    }

}
