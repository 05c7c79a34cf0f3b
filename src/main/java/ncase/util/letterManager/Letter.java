/*
 * Read-only view of one letter to be sent: patient identity, letter ID and reference, the
 * recipients, content and schedule for each channel, and the demographics header.
 */
package ncase.util.letterManager;

import java.util.Vector;

import ncase.util.Hdr;

/**
 * Interface to be implemented by anything asking the Letter Manager to send them a letter.
 */
public interface Letter{
	
	/**
	 * Names for the four channels, post, e-mail, SMS and fax, which match the four groups of
	 * recipient getters below.
	 */
	public static final String POST = "POST";
	public static final String EMAIL = "EMAIL";
	public static final String SMS = "SMS";
	public static final String FAX = "FAX";
	
	public String getPatientName();
	public String getPatientID();
	public String getPatientOtherID();
	public String getPatientDOB();
	public String getLetterID();
	public String getRefNumber();
	public String getContext();
	public String getOwner();
	public String getSource();
	public String[] getDispatchPrefs();
	public String[] getAddressNames();
	public String[] getAddresses();
	public Vector getLetterImages();
	public String[] getLetterSchedule();
	public String[] getEmailAddresses();
	public String getEmailSubject();
	public String getEmailBody();
	public String[] getEmailSchedule();
	public String[] getSMSNumbers();
	public String getSMSText();
	public String[] getSMSSchedule();
	public String[] getFaxNumbers();
	public String[] getFaxSchedule();
	public Hdr getDemographics();
}
