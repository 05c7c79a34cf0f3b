/*
 * Builds an ORU^R01 result message. toString writes the MSH, then PID, PV1, ORC and OBR when set,
 * then every OBX added so far in insertion order, framed with VT ... FS CR. As in the order
 * message, the constructor that takes a code stamps it into the supplied ORC, and the default code
 * is RE.
 */
package com.hl7.core.messages;

import com.hl7.core.segments.OBR;
import com.hl7.core.segments.OBX;
import com.hl7.core.segments.ORC;
import com.hl7.core.segments.PID;
import com.hl7.core.segments.PV1;

import java.util.ArrayList;

/**
 * Unsolicited result message - Observation Message (ORU^R01)
 * 
 */
public class ORU extends Message {

    private static final String[] MSG_TYPE = { "ORU", "R01" };

    private PID pid = null;
    private PV1 pv1 = null;
    private ORC orc = null;
    private OBR obr = null;

    /**
     * Created by the first addOBX call; until then it stays null and no OBX segment is written.
     */
    private ArrayList obx = null;

    /**
     * Construct an empty message to be generated.
     */
    public ORU() {
	msh.setMessageType(MSG_TYPE);
    }

    public ORU(PID pid, PV1 pv1, ORC orc, OBR obr) {
	this("RE", pid, pv1, orc, obr);
    }

    public ORU(String code, PID pid, PV1 pv1, ORC orc, OBR obr) {
	msh.setMessageType(MSG_TYPE);

	setPID(pid);
	setPV1(pv1);
	if (orc != null)
	    orc.setOrderControl(code);
	setORC(orc);
	setOBR(obr);
    }

    /**
     * Create the HL7 representation of the message.
     */
    private void generateMessage() {
	// Reset so that repeated toString calls don't append the segments twice.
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
	if (obx != null) {
	    for (int i = 0; i < obx.size(); i++)
		message += obx.get(i);
	}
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

    /**
     * Adds an OBX segment with formatted text ("FT") data type.
     */
    public void addOBX(String observationIdentifier,
	    String observationSubId, String observationValue, String units,
	    String referenceRange, String abnormalFlag) {

	if (obx == null)
	    obx = new ArrayList();

	// Every OBX gets value type FT, and the remaining arguments pass through in the order given.
	obx.add(new OBX("FT", observationIdentifier, observationSubId,
		observationValue, units, referenceRange, abnormalFlag));
    }

    public String toString() {
	generateMessage();
	return VT + message + FS + CR;
    }

}
