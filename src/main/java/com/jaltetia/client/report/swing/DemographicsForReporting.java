/*
 * Extends the patient demographics input with three reporting fields: a persistent drop-down for
 * who reported, a monitored text field for the referring physician and a bordered four-row text
 * area for that physician's address. Each field is registered under a name constant, so its value
 * can be read or set by that name.
 */
package com.jaltetia.client.report.swing;

import com.jaltetia.client.report.datainput.monitoredfields.MonitoredField;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredJTextField;

import java.awt.Color;

import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

import reporting.swing.PersistentDropDown;

/**
 * Demographics input with additional reporting fields
 */
public class DemographicsForReporting extends DemographicsInput
{
	/**
	 * These strings are the field names passed to addField, so callers use them as the keys for
	 * getValue and setValue.
	 */
	public static final String INSTITUTION_NAME = "[0x0008][0x0080]";
	public static final String REPORTED_BY = "[0x0008][0x1048]";
	public static final String REFERRING_PHYSICIAN = "[0x0008][0x0090]";
	public static final String REFERRING_PHYSICIAN_ADDRESS = "[0x0008][0x0092]";

	/**
	 * Constructor
	 */
	public DemographicsForReporting ()
	{
		super();
		
		// Configure "Reported By"
		PersistentDropDown persistentBox = new PersistentDropDown ("reported", 1);
		persistentBox.setColumns (25);
		addField (
			"Reported By:",
			REPORTED_BY, 
			persistentBox);
		
		// Add referring physician
		addField (
			"Referring Physician",
			REFERRING_PHYSICIAN,
			(MonitoredField)new MonitoredJTextField (
				REFERRING_PHYSICIAN,
				20));
		
		// Add referring physician address
		JTextArea tempArea = new JTextArea (4, 25);
		// The line border gives the multi-line area a visible outline.
		tempArea.setBorder (new LineBorder (Color.black));
		addField (
			"Referring Physician Address",
			REFERRING_PHYSICIAN_ADDRESS,
			tempArea);
	}
}
