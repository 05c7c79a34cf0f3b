/*
 * Checks that the study-level header editor reports whether its fields changed and were validated,
 * and writes back only the tags a user altered. A header is loaded the way the editor loads one, a
 * panel field is edited, and then the validation answers and the written Hdr are checked.
 */
package ncase.query;

import static org.junit.Assert.*;

import ncase.util.Hdr;

import org.junit.Test;

/** Edit headers (DicomEditor) at the patient and study levels. */
public class DicomEditorStudyTest {

	/** As DicomEditor.getPatientData: the tags in fieldValue become the original values. */
	private static DicomEditorStudy load(Hdr h) {
		DicomEditorStudy d = new DicomEditorStudy();
		// Each entry of fieldValue starts as a tag name and is replaced in place by that tag's
		// value from the header, so afterwards the array holds values, not tags.
		for (int i=0;i<d.fieldValue.length;i++)
			d.fieldValue[i] = h.getString(d.fieldValue[i]);
		d.setPanelValues(d.fieldValue);
		return d;
	}

	private static Hdr study() {
		Hdr h = new Hdr();
		h.put("[0x0010][0x0010]", "SMITH^JOHN");
		h.put("[0x0010][0x0020]", "P1");
		h.put("[0x0010][0x0030]", "19700102");
		h.put("[0x0010][0x0040]", "M");
		h.put("[0x0008][0x1030]", "BONE SCAN");
		h.put("[0x0008][0x0020]", "20240105");
		return h;
	}

	@Test
	public void onlyTheChangedPatientTagIsWritten() {
		DicomEditorStudy d = load(study());
		// Right after loading, with nothing edited, level 2 answers NOC.
		assertEquals("NOC", d.isValidated(2));
		d.patientPanel.patIdField.setText("P2");
		assertEquals("PAS", d.isValidated(1));
		Hdr edit = new Hdr();
		// The Hdr starts empty, so a size of 1 shows that only the changed patient ID tag was
		// written and not the unchanged name, birth date or sex.
		d.setHeaderValue(1, edit);
		assertEquals(1, edit.size());
		assertEquals("P2", edit.getString("[0x0010][0x0020]"));
	}

	@Test
	public void blankPatientIdIsRefused() {
		DicomEditorStudy d = load(study());
		d.patientPanel.patIdField.setText("");
		assertEquals("Please enter the patient ID", d.isValidated(1));
	}
}
