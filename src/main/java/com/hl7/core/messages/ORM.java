/*
 * Builds an ORM^O01 order message from PID, PV1, ORC and OBR segments. toString writes them after
 * the MSH in that order, skips any left null, and frames the result with VT ... FS CR. The
 * five-argument constructor writes the given order control code into the supplied ORC before
 * storing it, so the caller's ORC object is changed. The four-argument form uses NW.
 */
package com.hl7.core.messages;

import com.hl7.core.segments.OBR;
import com.hl7.core.segments.ORC;
import com.hl7.core.segments.PID;
import com.hl7.core.segments.PV1;

/**
 * Order Common Message (ORM) Order Message (Event O01).
 * 
 */
public class ORM extends Message {

    /**
     * Order control codes that a caller passes to the constructor, which stamps them into the ORC.
     */
    public static final String NEW_ORDER = "NW";
    public static final String CHANGE_ORDER = "RO";
    public static final String CANCEL_ORDER = "CA";
    public static final String DISCONTINUE_ORDER = "DC";
    public static final String STATUS_CHANGED = "SC";

    private static final String[] MSG_TYPE = { "ORM", "O01" };

    private PID pid = null;
    private PV1 pv1 = null;
    private ORC orc = null;
    private OBR obr = null;

    /**
     * Construct an empty message to be generated.
     */
    public ORM() {
	msh.setMessageType(MSG_TYPE);
    }

    public ORM(PID pid, PV1 pv1, ORC orc, OBR obr) {
	this(NEW_ORDER, pid, pv1, orc, obr);
    }

    public ORM(String code, PID pid, PV1 pv1, ORC orc, OBR obr) {
	msh.setMessageType(MSG_TYPE);

	setPID(pid);
	setPV1(pv1);
	// A null ORC skips the code, and no ORC segment is written.
	if (orc != null)
	    orc.setOrderControl(code);
	setORC(orc);
	setOBR(obr);
    }

    /**
     * Create the HL7 representation of the message.
     */
    private void generateMessage() {
	// Reset first so that each toString call starts from an empty buffer.
	message = "";

	if (msh != null)
	    message += msh;
	if (pid != null)
	    message += pid;
	if (pv1 != null)
	    message += pv1;
	if (orc != null)
	    message += orc;
	if (obr != null)
	    message += obr;
    }

    public void setPID(PID pid) {
	this.pid = pid;
    }

    public PID getPID() {
	return pid;
    }

    public void setPV1(PV1 pv1) {
	this.pv1 = pv1;
    }

    public PV1 getPV1() {
	return pv1;
    }

    public void setORC(ORC orc) {
	this.orc = orc;
    }

    public ORC getORC() {
	return orc;
    }

    public void setOBR(OBR obr) {
	this.obr = obr;
    }

    public OBR getOBR() {
	return obr;
    }

    public String toString() {
	generateMessage();
	return VT + message + FS + CR;
    }

}
