/*
 * Collects patient, study, exam, referrer, reporter and follow-up action details through setters,
 * then getSR turns them into a BasicStructuredReport keyed by DICOM-style tag strings and "SR."
 * keys. Each instance is built empty through getInstance and filled before getSR is called. getSR
 * also writes back into the object: a null accession number or reporter name becomes "" and null
 * exam slots become "", so later getters see those values. The "SR.CPD" value it writes is what
 * Reporting.reportComplete reads to choose the RTF template.
 */
package com.lib.reporting;

import com.jaltetia.dicom.util.BasicStructuredReport;
import com.jaltetia.dicom.util.SrCode;
import com.jaltetia.dicom.util.StructuredReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.NCaseUI;

/**
 * Holds one report's values until getSR is called.
 */
public class ReportingObj {

	/**
	 * When set, getSR copies four identifying values from this dataset instead of creating new
	 * ones.
	 */
	private DataFile editingSR;

	private String pID, pName, pDOB, pSex, pNHS;
	/**
	 * Each element is a String[3] of id, part and date; the list stays null until the first
	 * setExam call.
	 */
	private ArrayList exams;

	private String rName, rAds, rTel;
	private String cDate, cName, cAds, cTel, cFax;
	private String cReport;

	private boolean action1 = false;
	private boolean action2 = false;
	private boolean action3 = false;
	private boolean action4 = false;
	private boolean action5 = false;
	private String action5Content;

	private boolean cpd = false;
	private boolean closed = false;

	private String accessionNumber = "";
	private String studyUID = null, studyID = null;
	private String studyDate = "", studyTime = "";
	private String studyDes = "";

	/**
	 * Returns a new object on every call; no instance is shared.
	 */
	public static ReportingObj getInstance() {
		return new ReportingObj();
	}

	public void setPatient(String id, String name, String dob, String sex, String nhs) {
		this.pID = id;
		this.pName = name;
		this.pDOB = dob;
		this.pSex = sex;
		this.pNHS = nhs;
	}

	/**
	 * Adds an exam unless all three values are null or an equal triple is already stored. For
	 * example, calling ("1", "chest", "X") twice leaves one entry. The list is created even when
	 * the triple is then ignored.
	 */
	public void setExam(String id, String part, String date) {
		if (exams == null) {
			exams = new ArrayList();
		}
		String[] item = new String[3];
		if (id != null || part != null || date != null) {
			item[0] = id;
			item[1] = part;
			item[2] = date;
			boolean found = false;
			for (int i = 0; i < exams.size() && !found; i++) {
				// Arrays.equals compares the triples element by element, with nulls counted as
				// equal.
				found = Arrays.equals((String[]) exams.get(i), item);
			}
			if (!found) {
				exams.add(item);
			}
		}
	}

	public void setAccession(String acc) {
		this.accessionNumber = acc;
	}

	public void setStudy(String uid, String date, String time, String id, String stydes) {
		studyUID = uid;
		studyID = id;
		studyDate = date;
		studyTime = time;
		studyDes = stydes;
	}

	public void setEditing(DataFile editing) {
		this.editingSR = editing;
	}

	public void setReferrer(String name, String addr, String tel) {
		this.rName = name;
		this.rAds = addr;
		this.rTel = tel;
	}

	/**
	 * Sets cName as setReporterDetail does, so whichever of the two is called last decides the
	 * reporter name.
	 */
	public void setReport(String date, String reporter, String content) {
		this.cDate = date;
		this.cName = reporter;
		this.cReport = content;
	}

	public void setReporterDetail(String name, String ads, String tel, String fax) {
		this.cName = name;
		this.cAds = ads;
		this.cTel = tel;
		this.cFax = fax;
	}

	public void setReportContent(String content) {
		this.cReport = content;
	}

	public void setCPD(boolean cpd) {
		this.cpd = cpd;
	}

	public void setFinal(boolean closed) {
		this.closed = closed;
	}

	public void setAction(boolean a1, boolean a2, boolean a3, boolean a4, boolean a5, String a5s) {
		this.action1 = a1;
		this.action2 = a2;
		this.action3 = a3;
		this.action4 = a4;
		this.action5 = a5;
		this.action5Content = a5s;
	}

	public String getPatientID() {
		return pID;
	}

	public String getPatientName() {
		return pName;
	}

	public String getPatientDOB() {
		return pDOB;
	}

	/**
	 * Maps "M" to 0, "F" to 1 and null or anything else to 2. The match is case-sensitive, so "m"
	 * gives 2.
	 */
	public int getPatientSex() {
		if (pSex == null) {
			return 2;
		}
		if (pSex.equals("M")) {
			return 0;
		} else if (pSex.equals("F")) {
			return 1;
		} else {
			return 2;
		}
	}

	public String getPatientNHS() {
		return pNHS;
	}

	public ArrayList getExams() {
		return exams;
	}

	public String getReferrerName() {
		return rName;
	}

	public String getReferrerAddress() {
		return rAds;
	}

	public String getReferrerTel() {
		return rTel;
	}

	/**
	 * Builds one line with "N/A" standing in for missing parts. For example, a null address and
	 * tel "123" give "Address: N/A     Tel: 123".
	 */
	public String getReferrerDetail() {
		String detail = "Address: ";
		if (rAds != null) {
			detail = new StringBuffer().append(detail).append(rAds).toString();
		} else {
			detail = new StringBuffer().append(detail).append("N/A").toString();
		}

		if (rTel != null) {
			detail = new StringBuffer().append(detail).append("     ").append("Tel: ").append(rTel)
					.toString();
		} else {
			detail = new StringBuffer().append(detail).append("     ").append("Tel: N/A")
					.toString();
		}
		return detail;
	}

	/**
	 * Reorders an eight-character YYYYMMDD string into DD/MM/YYYY. The value needs at least six
	 * characters, or substring throws.
	 */
	public String getReportDate() {
		if (cDate != null) {
			return new StringBuffer().append(cDate.substring(6)).append("/").append(
					cDate.substring(4, 6)).append("/").append(cDate.substring(0, 4)).toString();
		} else {
			return null;
		}
	}

	/**
	 * Joins the reporter name, address, tel and fax with "#". A null field is appended as the text
	 * "null".
	 */
	public String getReportDetail() {
		return new StringBuffer().append(cName).append("#").append(cAds).append("#").append(cTel)
				.append("#").append(cFax).toString();
	}

	public String getReportContent() {
		return cReport;
	}

	/**
	 * Positions run from 1 to 5; any other value returns false.
	 */
	public boolean getActionAt(int pos) {
		if (pos == 1) {
			return action1;
		} else if (pos == 2) {
			return action2;
		} else if (pos == 3) {
			return action3;
		} else if (pos == 4) {
			return action4;
		} else if (pos == 5) {
			return action5;
		}
		return false;
	}

	public String getAction5Content() {
		return action5Content;
	}

	public boolean isCPD() {
		return cpd;
	}

	public StructuredReport getSR() {
		BasicStructuredReport sr = new BasicStructuredReport();
		sr.put("[0x0008][0x0070]", "Pukka-J");

		// A null accession number is replaced by "" here, and the field keeps that value
		// afterwards. A blank one is only warned about.
		if (accessionNumber == null) {
			System.out
					.println("Warning:Reporting a study with a NULL Accession Number may cause problems");
			accessionNumber = "";
		} else if (accessionNumber.trim().length() == 0) {
			System.out
					.println("Warning:Reporting a study with no Accession Number may cause problems");
		}
		sr.put("[0x0008][0x0050]", accessionNumber);

		sr.put("[0x0008][0x0020]", studyDate);
		sr.put("[0x0008][0x0030]", studyTime);
		sr.put("[0x0018][0x1020]", NCaseUI.getVersion());
		sr.put("[0x0008][0x103e]", NCaseUI.getTranslation("Structured Report"));

		// Uses the stored study UID only when DicomDict accepts it as a UID; otherwise a new
		// unique ID is generated for this object.
		if (DicomDict.isUID(studyUID)) {
			sr.put("[0x0020][0x000d]", studyUID);
		} else {
			sr.put("[0x0020][0x000d]", DicomDict.uniqueInstanceID(this));
		}

		Date now = Calendar.getInstance().getTime();
		// When editing, the four values come from the edited dataset, with "" where it has none.
		// For a new report, only the first two are set, both from the current time.
		if (editingSR != null) {
			String[] tag = new String[] { "[0x0008][0x0021]", "[0x0008][0x0031]",
					"[0x0020][0x000e]", "[0x0008][0x0018]" };
			for (int i = 0; i < tag.length; i++) {
				sr.put(tag[i], editingSR.getString(tag[i], ""));
			}
		} else {
			sr.put("[0x0008][0x0021]", NCaseUI.getNormalizedDate(now));
			sr.put("[0x0008][0x0031]", NCaseUI.getNormalizedTime(now));
		}
		// These two values are always stamped with the time getSR runs, even when editing.
		sr.put("[0x0008][0x0023]", NCaseUI.getNormalizedDate(now));
		sr.put("[0x0008][0x0033]", NCaseUI.getNormalizedTime(now));

		if (studyID != null) {
			sr.put("[0x0020][0x0010]", studyID);
		}
		if (studyDes != null) {
			sr.put("[0x0008][0x1030]", studyDes);
		}

		if (pID != null) {
			sr.put("[0x0010][0x0020]", pID);
		}
		if (pName != null) {
			sr.put("[0x0010][0x0010]", pName);
		}
		if (pDOB != null) {
			sr.put("[0x0010][0x0030]", pDOB);
		}
		if (pSex != null) {
			sr.put("[0x0010][0x0040]", pSex);
		}
		if (pNHS != null) {
			sr.put("[0x0010][0x1000]", pNHS);
		}
		// Each exam is written under three keys that share its list index as a suffix, such as
		// SR.EXAM._ID_0. Null slots in the stored arrays are overwritten with "".
		if (exams != null) {
			for (int i = 0; i < exams.size(); i++) {
				String[] str = (String[]) exams.get(i);
				if (str[0] == null) {
					str[0] = "";
				}
				sr.put(new StringBuffer().append("SR.EXAM._ID_").append(i)
						.toString(), str[0]);
				if (str[1] == null) {
					str[1] = "";
				}
				sr.put(new StringBuffer().append("SR.EXAM._PART_").append(i).toString(),
						str[1]);
				if (str[2] == null) {
					str[2] = "";
				}
				sr.put(new StringBuffer().append("SR.EXAM._DATE_").append(i)
						.toString(), str[2]);
			}
		}

		if (rName != null) {
			sr.put("[0x0008][0x0090]", rName);
		}
		if (rAds != null) {
			sr.put("SR.REF.ADDRESS", rAds);
		}
		if (rTel != null) {
			sr.put("SR.REF.TEL", rTel);
		}

		if (cDate != null) {
			sr.put("SR.REP.DATE", cDate);
		}
		String institute = NCaseUI.getLocalInstitutionName();
		sr.put("[0x0008][0x0080]", institute);
		sr.put("[0x0008][0x0081]", NCaseUI.getLocalInstitutionAddress());

		// The reporter name is always written, as "" when unset, because setReporter below also
		// uses it.
		if (cName == null) {
			cName = "";
		}
		sr.put("[0x0008][0x1060]", cName);

		sr.setReporter(cName, institute);
		if (cAds != null) {
			sr.put("SR.REP.ADDRESS", cAds);
		}
		if (cTel != null) {
			sr.put("SR.REP.TEL", cTel);
		}
		if (cFax != null) {
			sr.put("SR.REP.FAX", cFax);
		}

		// The report text goes in twice: as a plain value and as the body of an impressions item.
		if (cReport != null) {
			sr.put("[0x0020][0x4000]", cReport);
			sr.addReportBody(SrCode.IMPRESSIONS.getMeaning(), cReport);
		}

		// Each action flag is stored as the string "true" or "false".
		sr.put("SR.ACT.1", new StringBuffer().append("").append(action1).toString());
		sr.put("SR.ACT.2", new StringBuffer().append("").append(action2).toString());
		sr.put("SR.ACT.3", new StringBuffer().append("").append(action3).toString());
		sr.put("SR.ACT.4", new StringBuffer().append("").append(action4).toString());
		sr.put("SR.ACT.5", new StringBuffer().append("").append(action5).toString());
		if (action5Content != null) {
			sr.put("SR.ACT.5.MORE", action5Content);
		}

		sr.put("SR.CPD", new StringBuffer().append("").append(cpd).toString());

		// The status is "CPD" or "APPROVED", with "&FINAL" appended once the report is closed. For
		// example, cpd false and closed true give "APPROVED&FINAL".
		String compl_status;
		if (cpd) {
			compl_status = "CPD";
		} else {
			compl_status = "APPROVED";
		}
		if (closed) {
			compl_status = new StringBuffer().append(compl_status).append("&FINAL").toString();
		}
		sr.put("[0x300e][0x0002]", compl_status);

		return sr;
	}
}
