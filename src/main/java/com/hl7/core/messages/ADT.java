/*
 * Builds an ADT message that holds EVN, PID, MRG, PV1 and any NTE segments alongside the inherited
 * MSH. Each toString call joins them in that fixed order and wraps the result in VT ... FS CR
 * framing. Constructors set the MSH message type, and the event defaults to A04. addComment turns
 * text into one NTE per line. addMergeSegment builds a new MRG from a header dataset, choosing
 * which identifiers become the patient and alternate IDs and whether they are typed as normalised
 * NHS numbers.
 */
package com.hl7.core.messages;

import com.hl7.core.datatypes.demographics.XPN;
import com.hl7.core.segments.EVN;
import com.hl7.core.segments.MRG;
import com.hl7.core.segments.NTE;
import com.hl7.core.segments.PID;
import com.hl7.core.segments.PV1;

import java.util.Vector;

import ncase.util.DicomName;
import ncase.util.EmptyStringTokenizer;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.NHSNumber;

/**
 * ADT message - Admit, Discharge, Transfer
 * 
 */
public class ADT extends Message {
    public static final String ADT_HDR = "ADT";
    public static final String REGISTER_PATIENT = "A04";

    public static final String UPDATE_PATIENT = "A08";
    public static final String ATTEND_PATIENT = "A10";
    public static final String MERGE_PATIENT_INFO = "A18";
    private PID pid = null;
    private PV1 pv1 = null;
    private EVN evn = null;
    private MRG mrg = null;

    /**
     * Created by the first addComment call; while null, no NTE segments are written.
     */
    private Vector ntes = null;

    public ADT() {
	msh.setMessageType(new String[] { ADT_HDR, REGISTER_PATIENT });
    }

    public ADT(String messageType, EVN evn, PID pid, PV1 pv1) {
	msh.setMessageType(new String[] { ADT_HDR, messageType });
	setEVN(evn);
	setPID(pid);
	setPV1(pv1);
    }

    /**
     * Generate the HL7 message
     */
    private void generateMessage() {
	// Rebuilt from an empty string so that repeated toString calls don't duplicate segments.
	message = "";

	if (msh != null)
	    message += msh;
	if (evn != null)
	    message += evn;
	if (pid != null)
	    message += pid;
	if (mrg != null)
	    message += mrg;
	if (pv1 != null)
	    message += pv1;
	if (ntes != null) {
	    for (int i = 0; i < ntes.size(); i++) {
		NTE nte = (NTE) ntes.elementAt(i);
		message += nte;
	    }
	}
    }

    public void setEVN(EVN evn) {
	this.evn = evn;
    }

    public EVN getEVN() {
	return evn;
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

    /**
     * Adds a comment to the Message.
     * 
     * If it is a multiline comment, splits line by line.
     * 
     * @param text
     *            comment to include in the message.
     */
    public void addComment(String text) {
	// Null, empty or whitespace-only text adds nothing and leaves ntes untouched.
	if (text != null && text.trim().length() >= 1) {

	    if (ntes == null)
		ntes = new Vector();

	    EmptyStringTokenizer st = new EmptyStringTokenizer(text, "\n");

	    int numTokens = st.countTokens();
	    for (int i = 0; i < numTokens; i++) {
		ntes.addElement(new NTE(st.nextToken()));
	    }

	}
    }

    public void addMergeSegment(Hdr mainDataset) {
	// Each call replaces any earlier MRG segment.
	mrg = new MRG();

	String mainPatId = mainDataset.getString("[0x0010][0x0020]", "")
		.trim();
	String otherPatId = mainDataset.getString("[0x0010][0x1000]", "")
		.trim();
	String patName = mainDataset.getString("[0x0010][0x0010]", "").trim();

	/*
	 * If running in GB, the patient identifier is NHS, set the ID
	 * type to NHSN.
	 */
	if (NCaseUI.isGB()) {

	    // When an other ID exists, it becomes the patient ID and the main ID becomes the
	    // alternate. Each is tried as an NHS number. If that conversion throws, the ID goes in
	    // untyped as PID with the value as it was read, because the reassignment never happened.
	    if (otherPatId.length() > 0) {

		try {
		    otherPatId = new NHSNumber(otherPatId).getNormalizedForm();
		    mrg.setPatientID(otherPatId, "M11", "NHSN");

		} catch (Exception exc) {
		    mrg.setPatientID(otherPatId, "", "PID");
		}

		try {
		    mainPatId = new NHSNumber(mainPatId).getNormalizedForm();
		    mrg.setAltPatID(mainPatId, "M11", "NHSN");
		} catch (Exception exc) {
		    mrg.setAltPatID(mainPatId, "", "PID");
		}
	    } else {
		// Without an other ID, the main ID fills both the patient and alternate slots, both typed
		// the same way.
		try {
		    mainPatId = new NHSNumber(mainPatId).getNormalizedForm();
		    mrg.setPatientID(mainPatId, "M11", "NHSN");
		    mrg.setAltPatID(mainPatId, "M11", "NHSN");
		} catch (Exception exc) {
		    mrg.setPatientID(mainPatId, "", "PID");
		    mrg.setAltPatID(mainPatId, "", "PID");
		}
	    }
	} else {

	    // Outside GB no NHS conversion is attempted. The alternate is always the main ID, and the
	    // patient ID prefers the other ID when one is present.
	    if (otherPatId.length() > 0) {
		mrg.setPatientID(otherPatId, "", "PID");
	    } else {
		mrg.setPatientID(mainPatId, "", "PID");
	    }

	    mrg.setAltPatID(mainPatId, "", "PID");
	}


	// Setting the patient name into the MRG segment
	if (patName != null) {
	    DicomName name = new DicomName(patName);

	    XPN mrgPatientName = XPN.newInstance(
		    new String[] { name.getSurname(), null },
		    name.getFirstName(), null);

	    mrgPatientName.setMiddleName(name.getMiddleName(), null);
	    mrgPatientName.setPrefix(name.getTitle(), null);
	    mrg.addPatientNameToList(mrgPatientName);
	}
    }

    /**
     * Returns the HL7 message
     */
    public String toString() {
	generateMessage();
	return VT + message + FS + CR;
    }

}
