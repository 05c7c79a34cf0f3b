package ncase.forms;

import static org.junit.Assert.*;

import java.util.Locale;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.junit.Test;

import ncase.util.Hdr;

/**
 * The form builder's rules, on the patient registration form as the registration screen nests it:
 * values come and go keyed "area.label", only filled fields count, and a form is complete when its
 * mandatory fields are filled and its dates and NHS numbers read as such.
 */
public class GenericFormTest {

	/**
	 * These four fields alone make the registration form complete.
	 */
	private static void fill(GenericForm f) {
		f.setFormValue("Patient Information.Surname", "Smith");
		f.setFormValue("Patient Information.First Name", "Ann");
		f.setFormValue("Patient Information.Date of Birth", "12 Mar 1970");
		f.setFormValue("Patient Information.Sex", "Female");
	}

	@Test
	public void valuesOfTheNestedFormComeAndGoByAreaAndLabel() {
		AddPatientToDBForm form = new AddPatientToDBForm();
		fill(form);
		form.setFormValue("Address Information.Post Code", "AB1 2CD");
		Hdr v = form.getFormValues();
		assertEquals("Smith", v.getString("Patient Information.Surname"));
		assertEquals("Female", v.getString("Patient Information.Sex"));
		assertEquals("AB1 2CD", v.getString("Address Information.Post Code"));
		// empty fields and an unchosen title are left out; the notes are always given
		assertNull(v.getString("Patient Information.Middle Name(s)"));
		assertNull(v.getString("Patient Information.Title"));
		assertEquals("", v.getString("[0x0010][0x4000]"));

		// a patient put on the form replaces all: what it lacks is emptied, an unknown sex unchosen
		Hdr other = new Hdr();
		other.put("Patient Information.Surname", "Jones");
		// "Select" stands for an unchosen choice and is given back as no value.
		other.put("Patient Information.Sex", "Select");
		other.put("[0x0010][0x4000]", "allergic");
		// The patient ID (0010,0020) is what getPatId returns.
		other.put("[0x0010][0x0020]", "P1");
		PatientRegistrationForm reg = new PatientRegistrationForm(null);
		fill(reg);
		reg.putFormValues(other);
		v = reg.getFormValues();
		assertEquals("Jones", v.getString("Patient Information.Surname"));
		assertNull(v.getString("Patient Information.First Name"));
		assertNull(v.getString("Patient Information.Sex"));
		assertEquals("allergic", v.getString("[0x0010][0x4000]"));
		assertEquals("P1", reg.getPatId());

		form.clearForm();
		assertEquals(1, form.getFormValues().size()); // the (empty) notes only
	}

	@Test
	public void completeWhenMandatoryFilledAndDatesRead() {
		PatientRegistrationForm reg = new PatientRegistrationForm(null);
		// A fresh form lacks its mandatory fields.
		assertFalse(reg.isCompletedOK());
		fill(reg);
		assertTrue(reg.isCompletedOK());
		reg.setFormValue("Patient Information.Sex", "Select");
		assertFalse("a choice left at Select is not filled", reg.isCompletedOK());
		reg.setFormValue("Patient Information.Sex", "Other");
		reg.setFormValue("Patient Information.Date of Birth", "yesterday");
		assertFalse("a date of birth that is no date", reg.isCompletedOK());
		reg.setFormValue("Patient Information.Date of Birth", "");
		assertFalse(reg.isCompletedOK());
		// An empty date is refused only while mandatory. A non-date is refused either way.
		reg.setMandatory("Patient Information.Date of Birth", false);
		assertTrue(reg.isCompletedOK());
		// the nesting form is complete only when the form in its area is
		AddPatientToDBForm form = new AddPatientToDBForm();
		assertFalse(form.isCompletedOK());
		fill(form);
		assertTrue(form.isCompletedOK());
	}

	@Test
	public void anNhsNumberMustCheck() {
		Locale was = Locale.getDefault();
		// The form is built under the UK default locale here. The old default is restored so later
		// tests run under the one they started with.
		Locale.setDefault(Locale.UK);
		try {
			PatientRegistrationForm reg = new PatientRegistrationForm(null);
			fill(reg);
			// Weights 10 down to 2 on 943476591 sum to 299. 299 mod 11 = 2, and 11 − 2 = 9, so the
			// check digit must be 9.
			reg.setFormValue("Patient Information.NHS Number", "943 476 5918");
			assertFalse("a wrong check digit", reg.isCompletedOK());
			reg.setFormValue("Patient Information.NHS Number", "943 476 5919");
			assertTrue(reg.isCompletedOK());
		} finally {
			Locale.setDefault(was);
		}
	}

	@Test
	public void aChangeIsReportedWithItsFieldsLabel() {
		final String[] who = new String[1];
		final GenericForm[] form = new GenericForm[1];
		DocumentListener l = new DocumentListener() {
			// form[0] is set after construction, so the owner is looked up through it.
			void seen(DocumentEvent e) { who[0] = form[0].getFormDocumentOwner(e.getDocument()); }
			public void insertUpdate(DocumentEvent e) { seen(e); }
			public void removeUpdate(DocumentEvent e) { seen(e); }
			public void changedUpdate(DocumentEvent e) { seen(e); }
		};
		form[0] = new PatientRegistrationForm(l);
		form[0].setFormValue("Address Information.Post Code", "AB1");
		// The owner is the bare label, without its area.
		assertEquals("Post Code", who[0]);
		form[0].setFormValue("Patient Information.Sex", "Male");
		assertEquals("a choice reports its changes too", "Sex", who[0]);
		assertNull(form[0].getFormDocumentOwner((Document) null));
	}
}
