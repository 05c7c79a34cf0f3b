package ncase.forms.order;

import java.util.Date;
import java.util.Vector;

import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.NHSNumber;
import ncase.util.ProcedureCode;
import ncase.util.ProcedureGroup;

/**
 * <p>A container for the various components of an order. No validation of
 * individual components is performed.</p>
 *
 */
public class Order {
	public Hdr header = null;

	public String patientID = null;
	public String patientName = null;
	public String patientDob = null, patientAddress = null, patientTel = null;

	public Date reqDate, rcvDate;
	public String requestType = null;

	public String bookedBy = null, authBy = null, requestAuth = null;

	public String referrerID = null, referrerName = null, referrerAddress = null, referrerTel = null, referrerPrac = null;

	public String history = null;

	public Vector exams = null;
	public DicomFile[] scannedDocs;

	public String comments = null;

	/**
	 * <p>Stores the request header and normalises its patient IDs.</p>
	 * @param demographics	the demographics request.
	 */
	public void setInputHeader(Hdr demographics) {
		header = demographics;
		String pid = demographics.getString("[0x0010][0x0020]", "");
		// Only the primary patient ID is stored on the order; both IDs are written back into the
		// header normalised.
		patientID = getNormalizedID(pid, true);
		demographics.put("[0x0010][0x0020]", patientID);
		pid = demographics.getString("[0x0010][0x1000]", "");
		demographics.put("[0x0010][0x1000]", getNormalizedID(pid, false));
	}

	public Hdr getDemographics() {
		return header;
	}

	public void setPatientInfo(String newID, String newPatientName, String dob, String address, String telno) {
		patientID = getNormalizedID(newID, true);
		patientName = newPatientName;
		patientDob = dob;
		patientAddress = address;
		patientTel = telno;
	}

	private String getNormalizedID(String patientID, boolean primary) {
		// An NHS number is normalised only in GB mode when its setting is on; an ID that fails to
		// parse is returned as given.
		if (NCaseUI.isGB() && ((primary && NCaseUI.getBoolean("ris.primaryid.usenhs")) || (!primary && NCaseUI.getBoolean("nhs.number.mandatory")))) {
			try {
				return new NHSNumber(patientID).getStandardForm();
			} catch (Exception e) {
				// Ignore
			}
		}
		// Not normalised
		return patientID;
	}

	public void setRequestInfo(Date reqDate, Date rcvDate, String requestType, String bookedBy, String authBy, String requestAuth) {
		this.reqDate = reqDate;
		this.rcvDate = rcvDate;
		this.requestType = requestType;
		this.bookedBy = bookedBy;
		this.authBy = authBy;
		this.requestAuth = requestAuth;
	}

	public void setReferrerInfo(String refID, String refName, String refAddress, String telNo, String referringClinician) {
		referrerID = refID;
		referrerName = refName;
		referrerAddress = refAddress;
		referrerTel = telNo;
		referrerPrac = referringClinician;
	}

	public void setClinicalHistory(String history) {
		this.history = history;
	}

	public void setStudyInfo(Vector requestedExams) {
		exams = requestedExams;
	}

	public void setScannedDocs(DicomFile[] images) {
		scannedDocs = images;
	}

	/**
	 * @return	the scheduled study date from the header, or <code>null</code> if there is no header.
	 */
	public String getScheduledStudyDate() {
		if (header == null) return null;
		return header.getString("[0x0008][0x0020]");
	}

	/**
	 * @return	the scheduled study time from the header, or <code>null</code> if there is no header.
	 */
	public String getScheduledStudyTime() {
		if (header == null) return null;
		return header.getString("[0x0008][0x0030]");
	}

	/**
	 * <p>Copies the given request preferences into the header.</p>
	 * @param currentPrefs	the preferences to copy
	 */
	public void setRequestPreferences(Hdr currentPrefs) {
		// Throws if no header has been set yet.
		header.copy(currentPrefs);
	}

	/**
	 * <p>Returns whether the order refers to a specific scheduled study.</p>
	 * @return	<code>true</code> if date and time of the order are defined and non-zero, <code>false</code> otherwise.
	 */
	public boolean isScheduled() {
		// Unparseable or missing values stay 0, so the order is scheduled only when both date and
		// time are present and non-zero.
		String sdate = getScheduledStudyDate();
		int test = 0;
		try {
			test = Integer.parseInt(sdate);
		} catch (Exception e) { }

		String stime = getScheduledStudyTime();
		double ttest = 0;
		try {
			ttest = (new Double(stime)).doubleValue();
		} catch (Exception e) { }

		return sdate != null && test != 0 && stime != null && ttest != 0;
	}

	public boolean containsEmptyGeneric() {
System.out.println("Order ceg? " + exams);
		if (exams == null) return false;
		for (int f = 0; f < exams.size(); f++) {
Object o = exams.elementAt(f);
System.out.println("Order ceg o? " + o);
			if (!(o instanceof ProcedureGroup)) continue;
			Vector group = ((ProcedureGroup)o).getGroup();
			int genericCount = 0;
System.out.println("Order ceg group? " + o);
			for (int g = 0; g < group.size(); g++) {
				ProcedureCode pcode = (ProcedureCode)group.elementAt(g);
System.out.println("Order ceg BPART? " + pcode);
				// A group counts as empty generic only when every code in it has the GENERIC body
				// part; an empty group does not count.
				if ("GENERIC".equalsIgnoreCase(pcode.bodypart)) genericCount++;
			}
System.out.println("Order ceg group? " + genericCount + "/" + group.size());
			if (genericCount > 0 && genericCount == group.size()) return true;
		}
		return false;
	}
}
