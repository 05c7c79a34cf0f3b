/*
 * Builds a Swing data-entry form for a patient's details, address, phone numbers and free-text
 * notes, using the GenericForm area and field helpers. Every field and the notes area report edits
 * to the one DocumentListener passed to the constructor. putFormValues and getFormValues move data
 * between the form and a Hdr; the superclass handles the regular fields, and this class adds the
 * notes and the patient id. A national id field is added only for GB or Holland, and setPatId
 * changes the title of the patient area.
 */
package ncase.forms;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.event.DocumentListener;

import ncase.swing.SpeechButton;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * PatientRegistrationForm is GenericForm that shows a patient form field.
 *
 */

public class PatientRegistrationForm extends GenericForm
{
    /*
     * Text Localisation keys for Field area and name.
     */ 
    public static final String PatInfo = "Patient Information";
    public static final String AddressInfo = "Address Information";
    public static final String PhoneInfo = "Phone Numbers";
    public static final String Comments = "Notes";
    
    // Sex options
    private static final String[] sexChoice = { "Male", "Female", "Other" };

    /**
     * Stays null until setPatId gives an id; while it is null the patient area shows its plain
     * translated name.
     */
    private String patientId = null;

    // Free text patient notes.
    private JTextArea patNotes;
  
    /*
     * Create the patient registration form.
     */
    public PatientRegistrationForm(DocumentListener documentListener)
    {
        super();
        setFormLayout(FORM2x2C);
        setBackground(new Color(202, 202, 254));

        /* Patient Info Area */
        addFormArea(PatInfo, new Color(231, 255, 179));
        addValueAlignedChoice(PatInfo,"Title",
                NCaseUI.getTitlesForLocale(),
                documentListener, false, true);
        addValueAlignedField(PatInfo, "Surname", 24, documentListener, true);
        addValueAlignedField(PatInfo, "First Name", 24, documentListener, true);
        addValueAlignedField(PatInfo, "Middle Name(s)", 24, documentListener);
        addValueAlignedField(PatInfo, "Date of Birth", 
                15, documentListener, true, 2);
        addValueAlignedChoice(PatInfo,"Sex", sexChoice,
                documentListener, true);
        // At most one national id field is added: NHS Number for GB, BSN Number for Holland, and
        // none for other locales. The two config lookups are ORed, so either key being true sets
        // the flag; both NHS keys default to true, so the flag is off only when both are
        // configured false.
        if(NCaseUI.isGB())
        {
            addValueAlignedField(PatInfo, "NHS Number", 15, documentListener,
                NCaseUI.getBoolean("nhs.number.mandatory", true)
				|| NCaseUI.getBoolean("ris.primaryid.usenhs", true), 3);               
        }
        else if(NCaseUI.isHolland())
        {
                
            // Unlike the NHS case, both keys default to false here, so the flag is on only when
            // one of them is configured true.
            addValueAlignedField(PatInfo, "BSN Number", 15, documentListener,
                NCaseUI.getBoolean("bsn.number.mandatory", false)
				|| NCaseUI.getBoolean("ris.primaryid.usebsn", false));
        }

        /* Notes */
        addFormArea(new SpeechButton(), Comments, new Color(255, 255, 255), true);        
        // The notes area is a plain JTextArea rather than a value-aligned field, so it is wired to
        // the listener here and read and written directly by putFormValues and getFormValues.
        patNotes = new JTextArea();
        // A null listener is allowed; the notes area is then simply not observed.
        if(documentListener != null)
            patNotes.getDocument().addDocumentListener(documentListener);
        addComponent(Comments, patNotes);

        /* Address */
        addFormArea(AddressInfo, new Color(232, 233, 254));
        addValueAlignedField(AddressInfo, "House Name or Number",
            18, documentListener);
        addValueAlignedField(AddressInfo, "Address 1",22, documentListener);
        addValueAlignedField(AddressInfo, "Address 2",22, documentListener);
        addValueAlignedField(AddressInfo, "Postal Town",22, documentListener);
        addValueAlignedField(AddressInfo, "County/State",22,documentListener);
        addValueAlignedField(AddressInfo, "Country",18, documentListener);
        addValueAlignedField(AddressInfo, "Post Code",10, documentListener);

        /* Phone */
        addFormArea(PhoneInfo, new Color(232, 233, 254));
        addValueAlignedField(PhoneInfo,"Home",16, documentListener);
        addValueAlignedField(PhoneInfo, "Work", 16, documentListener);
        addValueAlignedField(PhoneInfo,"Mobile",16, documentListener);
        
        // The fonts come from UI settings, with Arial 14 plain for the form and Arial 18 bold for
        // titles as fallbacks.
        setFormFont(NCaseUI.getFont("PatRegForm.Font", 
                                new Font("Arial", Font.PLAIN, 14)));
        setFormTitleFont(NCaseUI.getFont("PatRegFormTitle.Font", 
                                new Font("Arial", Font.BOLD, 18)));
    }

    /**
     * setMandatory addresses a field by its area and label joined with a dot, giving "Patient
     * Information.NHS Number". Outside GB the flag is forced to false.
     */
    public void updateUILocale()
    {
        // This resets the flag with the same rule as the constructor, so after a locale update
        // both nhs.number.mandatory and ris.primaryid.usenhs still count.
        setMandatory(PatInfo+"."+"NHS Number",
            NCaseUI.isGB()&&(NCaseUI.getBoolean("nhs.number.mandatory", true)
				|| NCaseUI.getBoolean("ris.primaryid.usenhs", true)));
        
        super.updateUILocale();
    }

    /**
     * With an id, the area title becomes the translated "Patient ID" followed by a space and the
     * id, e.g. "Patient ID 12345". A null id restores the translated area name.
     */
    public void setPatId(String patId)
    {
        patientId = patId;
        if(patientId == null)
            setAreaTitle(PatInfo, NCaseUI.getTranslation(PatInfo));
        else
            setAreaTitle(PatInfo, NCaseUI.getTranslation("Patient ID")+" "+patId);
    }

    public String getPatId()
    {
        return patientId;
    }

    public void putFormValues(Hdr pat) 
    {
        super.putFormValues(pat);
        setPatId(pat.getString("[0x0010][0x0020]"));
        // The notes default to an empty string, so a header without notes clears any text left in
        // the area from an earlier patient.
        String notes = pat.getString("[0x0010][0x4000]", "");

        
        patNotes.setText(notes);
    }

    public Hdr getFormValues()
    {
       Hdr pat = super.getFormValues();
       // The notes are stored under the same key that putFormValues reads, so they survive a round
       // trip through a Hdr.
       pat.put("[0x0010][0x4000]", patNotes.getText());
      
       return pat;
    }

    /**
     * This method is empty, so calls to enable or disable editing leave the form unchanged.
     */
    public void setEditEnabled(boolean enabled) { }

}
