package com.hl7.core.messages;

import com.hl7.core.DataManager;
import com.hl7.core.segments.DSC;
import com.hl7.core.segments.DSP;
import com.hl7.core.segments.ERR;
import com.hl7.core.segments.MSA;
import com.hl7.core.segments.MSH;
import com.hl7.core.segments.QAK;

import java.util.ArrayList;

/**
 * EDR message (EDR^Q01).
 */
public class EDR extends Message {

	private static final String[] MSG_TYPE = { "EDR", "Q01", "EDR_Q01" };

	private MSA msa = null;

	private ERR err = null;

	private QAK qak = null;

	private ArrayList dsp = null;

	private DSC dsc = null;

	/**
	 * Constructor to generate an message from scratch.
	 */
	public EDR() {
		msh.setMessageType(MSG_TYPE);
	}

	/**
	 * Creates a new EDR instance parsing Message data passed as argument
	 */
	public EDR( String message ) {

		// Strips MLLP framing when present; a message with only one of the two markers keeps the
		// other.
		if (message.startsWith(VT))
			message = message.substring(1);

		if (message.endsWith(FS + CR))
			message = message.substring(0, message.length() - 3);

		String[] tokens = DataManager.split(message, segmentTerminator);

		// Segments are matched by their three-letter prefix. Only DSP repeats; a repeated single
		// segment overwrites the earlier one, and unknown segments are dropped.
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].startsWith("MSH"))
				msh = new MSH(tokens[i]);
			else if (tokens[i].startsWith("MSA"))
				msa = new MSA(tokens[i]);
			else if (tokens[i].startsWith("ERR"))
				err = new ERR(tokens[i]);
			else if (tokens[i].startsWith("QAK"))
				qak = new QAK(tokens[i]);
			else if (tokens[i].startsWith("DSP")) {
				if (dsp == null) {
					dsp = new ArrayList();
				}
				dsp.add(new DSP(tokens[i]));
			} else if (tokens[i].startsWith("DSC"))
				dsc = new DSC(tokens[i]);

		}

	}

	/**
	 * Create the HL7 representation of the message.
	 */
	private String generateMessage() {
		// Uses the platform default charset, as the per-segment getBytes calls do.
		return new String(serialize());
	}

	public byte[] serialize() {

		// The segment bytes are measured first so the result array can be allocated once.
		int byteLength = 0;

		byte[] mshBytes = null;
		byte[] msaBytes = null;
		byte[] errBytes = null;
		byte[] qakBytes = null;
		byte[][] dspBytes = null;
		byte[] dscBytes = null;

		if (msh != null) {
			mshBytes = msh.serialize();
			byteLength += mshBytes.length;
		}

		if (msa != null) {
			msaBytes = msa.serialize();
			byteLength += msaBytes.length;
		}

		if (err != null) {
			// ERR, DSP and DSC are encoded through toString, while the other segments use their
			// own serialize.
			errBytes = err.toString().getBytes();
			byteLength += errBytes.length;
		}

		if (qak != null) {
			qakBytes = qak.serialize();
			byteLength += qakBytes.length;
		}

		if (dsp != null) {
			dspBytes = new byte[dsp.size()][];

			for (int i = 0; i < dspBytes.length; i++) {
				dspBytes[i] = ((DSP) dsp.get(i)).toString().getBytes();
				byteLength += dspBytes[i].length;
			}

		}

		if (dsc != null) {
			dscBytes = dsc.toString().getBytes();
			byteLength += dscBytes.length;
		}

		// Three extra bytes: one leading VT and a trailing FS and CR. For example, 100 segment
		// bytes give a 103-byte array.
		byte[] result = new byte[byteLength + 2 + 1];

		// Starts at 1 because index 0 is reserved for the VT byte written below.
		int currentPos = 1;

		if (mshBytes != null) {
			System.arraycopy(mshBytes, 0, result, currentPos, mshBytes.length);
			currentPos += mshBytes.length;
		}

		if (msaBytes != null) {
			System.arraycopy(msaBytes, 0, result, currentPos, msaBytes.length);
			currentPos += msaBytes.length;
		}

		if (errBytes != null) {
			System.arraycopy(errBytes, 0, result, currentPos, errBytes.length);
			currentPos += errBytes.length;
		}

		if (qakBytes != null) {
			System.arraycopy(qakBytes, 0, result, currentPos, qakBytes.length);
			currentPos += qakBytes.length;
		}

		if (dspBytes != null) {

			for (int i = 0; i < dspBytes.length; i++) {
				System.arraycopy(dspBytes[i], 0, result, currentPos,
						dspBytes[i].length);
				currentPos += dspBytes[i].length;
			}

		}

		if (dscBytes != null) {
			System.arraycopy(dscBytes, 0, result, currentPos, dscBytes.length);
		}

		// The framing bytes are written after the copies; the segment data fills exactly the gap
		// between them.
		result[0] = 0x0B;
		result[result.length - 2] = 0x1C;
		result[result.length - 1] = 0x0D;

		return result;
	}

	/**
	 * Get the MSA segment.
	 *
	 * @return MSA the MSA segment.
	 */
	public MSA getMSA() {
		return msa;
	}

	/**
	 * Set the MSA segment.
	 *
	 * @param msa
	 *            the MSA segment.
	 */
	public void setMSA(MSA msa) {
		this.msa = msa;
	}

	/**
	 * Get the ERR segment.
	 *
	 * @return ERR the ERR segment.
	 */
	public ERR getERR() {
		return err;
	}

	/**
	 * Set the ERR segment.
	 *
	 * @param err
	 *            the ERR segment.
	 */
	public void setERR(ERR err) {
		this.err = err;
	}

	/**
	 * Get the QAK segment.
	 *
	 * @return QAK the QAK segment.
	 */
	public QAK getQAK() {
		return qak;
	}

	/**
	 * Set the QAK segment.
	 *
	 * @param qak
	 *            the QAK segment.
	 */
	public void setQAK(QAK qak) {
		this.qak = qak;
	}

	/**
	 * Get an ArrayList of DSP segments.
	 *
	 * @return ArrayList of DSPs.
	 */
	public ArrayList getDSP() {
		// Returns the live list, or null when no DSP has been added or parsed.
		return dsp;
	}

	/**
	 * Get the data lines in the DSP segments.
	 *
	 * @return String[] data lines.
	 */
	public String[] getDSPData() {
		// Both arrays follow the DSP order, so index i refers to the same segment in each.
		if (dsp != null) {
			String[] out = new String[dsp.size()];
			for (int i = 0; i < out.length; i++) {
				out[i] = ((DSP) dsp.get(i)).getDataLine();
			}
			return out;
		} else {
			return null;
		}
	}

	/**
	 * Get the logical breakpoints in the DSP segments.
	 *
	 * @return String[] of logical breakpoints.
	 */
	public String[] getDSPBreakPoint() {
		if (dsp != null) {
			String[] out = new String[dsp.size()];
			for (int i = 0; i < out.length; i++) {
				out[i] = ((DSP) dsp.get(i)).getLogicalBreakPoint();
			}
			return out;
		} else {
			return null;
		}
	}

	/**
	 * Add a DSP.
	 *
	 * @param dsp
	 *            the DSP segment to be added
	 */
	public void addDSP(DSP dsp) {
		if (this.dsp == null) {
			this.dsp = new ArrayList();
		}
		this.dsp.add(dsp);
	}

	/**
	 * Get the DSC segment.
	 *
	 * @return DSC the DSC segment.
	 */
	public DSC getDSC() {
		return dsc;
	}

	/**
	 * Set the DSC segment.
	 *
	 * @param dsc
	 *            the DSC segment.
	 */
	public void setDSC(DSC dsc) {
		this.dsc = dsc;
	}

	/**
	 * Returns the HL7 message
	 */
	public String toString() {
		return generateMessage();
	}
}
