/*
 * Parses and builds an EQQ query message made of MSH, EQL and DSC segments. The parsing
 * constructor strips the framing, splits on the segment terminator and picks segments by their
 * three-letter prefix. It ignores unknown segments and keeps the last of a repeated type.
 * serialize measures each present segment's bytes and copies them in order between a leading VT
 * and a trailing FS CR. toString builds the same layout as a string through generateMessage.
 */
package com.hl7.core.messages;

import com.hl7.core.DataManager;
import com.hl7.core.segments.DSC;
import com.hl7.core.segments.EQL;
import com.hl7.core.segments.MSH;

/**
 * EQQ query message (EQQ^Q04) carrying an EQL segment.
 */
public class EQQ extends Message {

    private static final String[] MSG_TYPE = { "EQQ", "Q04", "EQQ_Q04" };

    private EQL eql = null;
    private DSC dsc = null;

    /**
     * Class constructor.
     */
    public EQQ() {
	msh.setMessageType(MSG_TYPE);
    }

    public EQQ(String message) {

	if (message.startsWith(VT))
	    message = message.substring(1);

	if (message.endsWith(FS + CR))
	    message = message.substring(0, message.length() - 3);

	String[] tokens = DataManager.split(message, segmentTerminator);

	// If no MSH token appears, the default MSH created by the superclass constructor stays in
	// place.
	for (int i = 0; i < tokens.length; i++) {
	    if (tokens[i].startsWith("MSH"))
		msh = new MSH(tokens[i]);
	    else if (tokens[i].startsWith("EQL"))
		eql = new EQL(tokens[i]);
	    else if (tokens[i].startsWith("DSC"))
		dsc = new DSC(tokens[i]);
	}
    }

    public byte[] serialize() {
	byte[] mshBytes = null;
	byte[] eqlBytes = null;
	byte[] dscBytes = null;

	// VT + FS + CR framing bytes
	int byteLength = 3;
	if (msh != null) {
	    mshBytes = msh.serialize();
	    byteLength += mshBytes.length;
	}

	if (eql != null) {
	    eqlBytes = eql.serialize();
	    byteLength += eqlBytes.length;
	}

	if (dsc != null) {
	    dscBytes = dsc.serialize();
	    byteLength += dscBytes.length;
	}

	// Example: a 40-byte MSH and a 25-byte EQL without DSC give 68 bytes. VT is at 0, MSH fills
	// 1-40, EQL fills 41-65, FS is at 66 and CR is at 67.
	byte[] result = new byte[byteLength];

	result[0] = 0x0B;
	int currentPos = 1;

	if (mshBytes != null) {
	    System.arraycopy(mshBytes, 0, result, currentPos, mshBytes.length);
	    currentPos += mshBytes.length;
	}
	if (eqlBytes != null) {
	    System.arraycopy(eqlBytes, 0, result, currentPos, eqlBytes.length);
	    currentPos += eqlBytes.length;
	}
	if (dscBytes != null) {
	    System.arraycopy(dscBytes, 0, result, currentPos, dscBytes.length);
	}

	result[result.length - 2] = 0x1C;
	result[result.length - 1] = 0x0D;

	return result;
    }

    /**
     * Create the HL7 representation of the message.
     */
    private void generateMessage() {
	// Reset first so that each toString call starts from an empty buffer.
	message = "";
	if (msh != null)
	    message += msh;
	if (eql != null)
	    message += eql;
	if (dsc != null)
	    message += dsc;
    }

    public EQL getEQL() {
	return eql;
    }

    public void setEQL(EQL eql) {
	this.eql = eql;
    }

    public DSC getDSC() {
	return dsc;
    }

    public void setDSC(DSC dsc) {
	this.dsc = dsc;
    }

    /**
     * Returns null when no EQL segment has been parsed or set.
     */
    public String[] getEQLQueryStatement() {
	if (eql == null)
	    return null;
	return eql.getQueryStatement();
    }

    /**
     * Returns the HL7 message
     */
    public String toString() {
	generateMessage();
	return VT + message + FS + CR;
    }

}
