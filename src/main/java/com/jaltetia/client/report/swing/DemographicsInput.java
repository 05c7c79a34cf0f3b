package com.jaltetia.client.report.swing;

import com.jaltetia.client.report.datainput.monitoredfields.MonitoredField;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredJTextField;
import com.jaltetia.client.report.datainput.swing.ButtonGroupField;

import ncase.util.NCaseUI;

import javax.swing.JRadioButton;

/**
 * Demographics used by reporting
 */
public class DemographicsInput extends AutomaticScrollReportSection 
{
	/**
	 * Keys for field values. Each addField call also passes the same string as the component name,
	 * so the value can be read or set with it.
	 */
	public static final String PATIENT_NAME = "[0x0010][0x0010]";
	public static final String PATIENT_ID = "[0x0010][0x0020]";
	public static final String PATIENT_DOB = "[0x0010][0x0030]";
	public static final String PATIENT_SEX = "[0x0010][0x0040]";
	public static final String PATIENT_ADDRESS1 = "address 1";
	public static final String PATIENT_ADDRESS2 = "address 2";
	public static final String NHS_NUMBER = "[0x0010][0x1000]";

	/**
	 * Constructor
	 */
	public DemographicsInput ()
	{
		super ();
		
		// Add patient name
		addField (
			"Name:", 
			PATIENT_NAME, 
			(MonitoredField)new MonitoredJTextField (
				PATIENT_NAME, 
				25));
		
		// Add patient ID
		addField (
			"Patient ID:", 
			PATIENT_ID, 
			(MonitoredField)new MonitoredJTextField (
				PATIENT_ID,
				15));
		
		// Add patient NHS number
		addField (
			"NHS Number:", 
			NHS_NUMBER, 
			(MonitoredField)new MonitoredJTextField (
				NHS_NUMBER, 
				15));
		
		// Add the patient date of birth
		addField (
			"DOB:",
			PATIENT_DOB,
			(MonitoredField)new MonitoredJTextField (
				PATIENT_DOB,
				10){
					// Every value set on the DOB field, including through setValue, is reformatted
					// by NCaseUI.getFormattedDate before it is shown; its value is the DICOM date.
					public void setText (String value)
					{
						super.setText (NCaseUI.getFormattedDate (value));
					}
					public String getValue ()
					{
						return NCaseUI.getNormalizedDate (getText (), null);
					}
				});
		
		// Add the patient gender
		ButtonGroupField genderGroup = new ButtonGroupField ();
		JRadioButton button = new JRadioButton ("Male");
		// The action commands M, F and O are the values the gender group holds for each button.
		button.setActionCommand ("M");
		genderGroup.add (button);
		button = new JRadioButton ("Female");
		button.setActionCommand ("F");
		genderGroup.add (button);
		button = new JRadioButton ("Other");
		button.setActionCommand ("O");
		genderGroup.add (button);
		addField ("Gender:", PATIENT_SEX, genderGroup);
		
		// Patient address
		addField (
			"Address:", 
			PATIENT_ADDRESS1, 
			(MonitoredField)new MonitoredJTextField (
				PATIENT_ADDRESS1, 
				40));
		addField (
			"Address 2:", 
			PATIENT_ADDRESS2, 
			(MonitoredField)new MonitoredJTextField (
				PATIENT_ADDRESS2, 
				40));
	}
}
