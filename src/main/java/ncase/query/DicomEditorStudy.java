package ncase.query;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.swing.EditorField;
import ncase.swing.LabelledPanel;
import ncase.util.DicomName;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Patient and study level panel of the DicomEditor. fieldValue holds the tags edited; DicomEditor
 * replaces them in place by the original values, and cleanPanel restores the tags.
 */
public class DicomEditorStudy extends JPanel
{
	private static final int PATIENT_LEVEL = 1;
	/** patient name, ID, birth date, sex (0-3), then the study: description, accession number, referrer, date, ID (4-8) */
	private static final String[] tags = {"[0x0010][0x0010]","[0x0010][0x0020]","[0x0010][0x0030]","[0x0010][0x0040]",
		"[0x0008][0x1030]","[0x0008][0x0050]","[0x0008][0x0090]","[0x0008][0x0020]","[0x0020][0x0010]"};
	private static final String[] sexes = {"Female","Male","Other"};

	public String fieldValue[] = tags.clone();
	private boolean[] fieldEdited = new boolean[tags.length];
	public PatientPanel patientPanel = new PatientPanel();
	private LabelledPanel studyPanel = new LabelledPanel(NCaseUI.getTranslation("Study"));
	private EditorField[] studyFields = new EditorField[5];
	private JCheckBox applyToAll = new JCheckBox(NCaseUI.getTranslation("Apply patient changes to all of the patient's studies"));
	private Vector listeners = null;
	/** the dates as given and as shown (birth, study): a date left as shown keeps its value */
	private String[] dates = new String[4];

	public DicomEditorStudy()
	{
		// With no layout manager, every child is placed by setBounds, and the preferred size set
		// at the end is what containers see.
		setLayout(null);
		String[] names = {"Study Description","Accession Number","Referring Physician","Study Date","Study ID"};
		for (int i=0;i<studyFields.length;i++)
			studyFields[i] = row(studyPanel,names[i],i);
		studyPanel.setPreferredSize(new Dimension(410,35+30*studyFields.length));
		add(patientPanel);
		add(applyToAll);
		add(studyPanel);
		Dimension p = patientPanel.getPreferredSize(), s = studyPanel.getPreferredSize();
		patientPanel.setBounds(0,0,p.width,p.height);
		applyToAll.setBounds(5,p.height+2,p.width-10,22);
		studyPanel.setBounds(0,p.height+26,s.width,s.height);
		setPreferredSize(new Dimension(410,p.height+26+s.height));
	}

	private static EditorField row(LabelledPanel panel, String name, int i)
	{
		JLabel l = new JLabel(NCaseUI.getTranslation(name));
		l.setBounds(5,30+30*i,130,25);
		l.setFont(InfoPanel.getFontFor(l.getText()));
		panel.add(l);
		EditorField f = new EditorField();
		f.setSize(270,25);
		f.setLocation(135,30+30*i);
		f.setFont(InfoPanel.defaultFt);
		f.setSelectionColor(InfoPanel.defTitleLineCr);
		panel.add(f);
		return f;
	}

	/** The patient's fields, which DicomEditor sets itself when the PACS knows the patient ID differently. */
	public static class PatientPanel extends LabelledPanel
	{
		public EditorField patSurField, patForField, patMidField, patTitField, patIdField, patDobField;
		public JComboBox patSexComboBox = new JComboBox(sexes);

		public PatientPanel()
		{
			super(NCaseUI.getTranslation("Patient"));
			patSurField = row(this,"Surname",0);
			patForField = row(this,"First Name",1);
			patMidField = row(this,"Middle Name",2);
			patTitField = row(this,"Title",3);
			patIdField = row(this,"Patient ID",4);
			patDobField = row(this,"Date of Birth",5);
			JLabel l = new JLabel(NCaseUI.getTranslation("Sex"));
			l.setBounds(5,210,130,25);
			add(l);
			patSexComboBox.setBounds(135,210,270,25);
			add(patSexComboBox);
			setPreferredSize(new Dimension(410,245));
		}
	}

	private static String text(String s)
	{
		return s == null ? "" : s.trim();
	}

	private static String sexCode(Object sex)
	{
		// Any selection other than Female or Male maps to "O".
		return "Female".equals(sex) ? "F" : "Male".equals(sex) ? "M" : "O";
	}

	private static String dicomName(String sur, String first, String middle, String title)
	{
		// Empty trailing parts are cut and inner ones kept. "Smith","John","","" gives
		// "Smith^John", and "Smith","","","Dr" gives "Smith^^^Dr".
		String n = text(sur)+"^"+text(first)+"^"+text(middle)+"^"+text(title);
		while (n.endsWith("^"))
			n = n.substring(0,n.length()-1);
		return n;
	}

	/** The value of each field in the form, as it goes into the header. */
	private String[] getPanelValues()
	{
		PatientPanel p = patientPanel;
		String dob = date(p.patDobField,0);
		return new String[] {
			dicomName(p.patSurField.getText(),p.patForField.getText(),p.patMidField.getText(),p.patTitField.getText()),
			text(p.patIdField.getText()), dob, sexCode(p.patSexComboBox.getSelectedItem()),
			text(studyFields[0].getText()), text(studyFields[1].getText()), text(studyFields[2].getText()),
			date(studyFields[3],2), text(studyFields[4].getText())};
	}

	private String date(EditorField f, int i)
	{
		String shown = text(f.getText());
		// A date left as shown returns the value as read, so a stored date is not rewritten by
		// normalizing its display form. dates[i] is the raw value and dates[i+1] the shown one; i
		// is 0 for birth and 2 for study.
		if (shown.equals(dates[i+1]))
			return dates[i];
		return shown.length() == 0 ? "" : text(NCaseUI.getNormalizedDate(shown,null));
	}

	public void setPanelValues(String[] values)
	{
		PatientPanel p = patientPanel;
		DicomName dn = new DicomName(values[0]);
		p.patSurField.setText(dn.getSurname());
		p.patForField.setText(dn.getFirstName());
		p.patMidField.setText(dn.getMiddleName());
		p.patTitField.setText(dn.getTitle());
		p.patIdField.setText(text(values[1]));
		dates[0] = text(values[2]);
		dates[1] = dates[0].length() == 0 ? "" : NCaseUI.getFormattedDate(dates[0],null);
		p.patDobField.setText(dates[1]);
		p.patSexComboBox.setSelectedItem("F".equals(text(values[3])) ? "Female" : "M".equals(text(values[3])) ? "Male" : "Other");
		for (int i=0;i<studyFields.length;i++)
			studyFields[i].setText(text(values[4+i]));
		dates[2] = text(values[7]);
		dates[3] = dates[2].length() == 0 ? "" : NCaseUI.getFormattedDate(dates[2],null);
		studyFields[3].setText(dates[3]);
	}

	/**
	 * "PAS" when a field of the level differs from its original (at the study level the patient's
	 * fields count too), "NOC" when none does, else what is missing.
	 */
	public String isValidated(int level)
	{
		String[] now = getPanelValues();
		// At patient level only the four patient fields count; otherwise all nine do.
		int last = level == PATIENT_LEVEL ? 4 : tags.length;
		boolean edited = false;
		for (int i=0;i<last;i++) {
			String was = text(fieldValue[i]);
			// The stored name is rebuilt the way the form builds it, so a name differing only in
			// trailing carets or spaces around parts does not count as edited.
			if (i == 0)
				was = dicomName(new DicomName(was).getSurname(),new DicomName(was).getFirstName(),
					new DicomName(was).getMiddleName(),new DicomName(was).getTitle());
			else if (i == 3 && was.length() == 0)
				was = "O";
			// fieldEdited is filled here and read by setHeaderValue, so isValidated must run
			// first, at the same level.
			fieldEdited[i] = !now[i].equals(was);
			edited |= fieldEdited[i];
		}
		if (!edited)
			return "NOC";
		if (now[0].length() == 0)
			return "Please enter the patient name";
		if (now[1].length() == 0)
			return "Please enter the patient ID";
		return "PAS";
	}

	/** Put the fields edited (as found by isValidated) into h. */
	public void setHeaderValue(int level, Hdr h)
	{
		// Only fields marked by the last isValidated are written; the others stay as they are in
		// h.
		String[] now = getPanelValues();
		int last = level == PATIENT_LEVEL ? 4 : tags.length;
		for (int i=0;i<last;i++)
			if (fieldEdited[i])
				h.put(tags[i],now[i]);
	}

	public void cleanPanel()
	{
		// An array of nulls empties every field, since text() turns null into "".
		setPanelValues(new String[tags.length]);
		fieldValue = tags.clone();
		fieldEdited = new boolean[tags.length];
	}

	public void setEnableStudyPanel(boolean enable)
	{
		for (int i=0;i<studyFields.length;i++)
			studyFields[i].setEnabled(enable);
		studyPanel.setEnabled(enable);
	}

	/** Editing the patient: the changes go to all of the patient's studies. */
	public void setEditPatientLevel()
	{
		applyToAll.setSelected(true);
		applyToAll.setEnabled(false);
	}

	public boolean getApplyToAllStudies()
	{
		return applyToAll.isSelected();
	}

	public boolean addEditorListener(EditorListener el)
	{
		if (listeners == null)
			listeners = new Vector();
		return listeners.add(el);
	}

	public void disposeComponent()
	{
		listeners = null;
		removeAll();
	}
}
