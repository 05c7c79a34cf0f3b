/*
 * Mutable holder for one letter's details, implementing Letter through plain getters and setters.
 * Patient name, IDs, date of birth and postal addresses are not kept in fields; they are read from
 * and written to the demographics header, while every other property is an ordinary field. Because
 * the header object is shared, those values show through getDemographics and to anyone else
 * holding the same Hdr.
 */
package ncase.util.letterManager;

import java.util.StringTokenizer;
import java.util.Vector;

import ncase.util.Hdr;

public class LetterCreator implements Letter{
	
	private String[] addressNames;
	private String context;
	private String[] dispatchPrefs;
	private String[] emailAddresses;
	private String emailBody;
	private String[] emailSchedule;
	private String emailSubject;
	private String[] faxNumbers;
	private String[] faxSchedule;
	private String letterID;
	private Vector letterImages;
	private String[] letterSchedule;
	private String owner;
	private String refNumber;	
	private String[] smsNumbers;
	private String[] smsSchedule;
	private String smsText;
	private String source;
	/**
	 * The second constructor replaces this with the header it is given, sharing that object rather
	 * than copying it.
	 */
	private Hdr demographics = new Hdr();
	
	// Standard constructor
	public LetterCreator(){
		demographics = new Hdr();
	}

	// Constructor using existing demographics
	public LetterCreator(Hdr demographics){
		this.demographics = demographics;
	}
	
	public String[] getAddressNames(){
		return addressNames;
	}
	
	public void setAddressNames(String[] addressNames){
		this.addressNames = addressNames;
	}
	
	public String[] getAddresses(){
		// Addresses live in the header as one string. Entries are split on backslashes, and a
		// caret inside an entry becomes a comma, e.g. "1 High St^Town\PO Box 5" gives ["1 High
		// St,Town", "PO Box 5"]. A missing value gives null; an empty one gives a zero-length
		// array.
		String addrs = demographics.getString("[0x0009][0x5060]");
		if(addrs == null)
			return null;
		StringTokenizer strTok = new StringTokenizer(addrs, "\\");
		String[] retVal = new String[strTok.countTokens()];
		for(int i = 0; i < retVal.length; i++){			
			retVal[i] = strTok.nextToken().replace('^', ',');
		}	
		return retVal;
	}
	
	public void setAddresses(String[] addresses){
		// Joins the entries with single backslashes and writes no carets, so a comma already in an
		// entry reads back unchanged, while a backslash in an entry splits it in two on read. Null
		// input stores the empty string.
		String addrs = "";
		if (addresses != null){
			for(int i = 0; i < addresses.length; i++){			
				if (i > 0) addrs += "\\";
				addrs += addresses[i];
			}
		}
		demographics.put("[0x0009][0x5060]", addrs);
	}
	
	public String getContext(){
		return context;
	}
	
	public void setContext(String context){
		this.context = context;
	}
	
	public String[] getDispatchPrefs(){
		return dispatchPrefs;
	}
	
	public void setDispatchPrefs(String[] dispatchPrefs){
		this.dispatchPrefs = dispatchPrefs;
	}
	
	public String[] getEmailAddresses(){
		return emailAddresses;
	}
	
	public void setEmailAddresses(String[] emailAddresses){
		this.emailAddresses = emailAddresses;
	}
	
	public String getEmailBody(){
		return emailBody;
	}
	
	public void setEmailBody(String emailBody){
		this.emailBody = emailBody;
	}
	
	public String[] getEmailSchedule(){
		return emailSchedule;
	}
	
	public void setEmailSchedule(String[] emailSchedule){
		this.emailSchedule = emailSchedule;
	}
	
	public String getEmailSubject(){
		return emailSubject;
	}
	
	public void setEmailSubject(String emailSubject){
		this.emailSubject = emailSubject;
	}
	
	public String[] getFaxNumbers(){
		return faxNumbers;
	}
	
	public void setFaxNumbers(String[] faxNumbers){
		this.faxNumbers = faxNumbers;
	}
	
	public String[] getFaxSchedule(){
		return faxSchedule;
	}
	
	public void setFaxSchedule(String[] faxSchedule){
		this.faxSchedule = faxSchedule;
	}
	
	public String getLetterID(){
		return letterID;
	}
	
	public void setLetterID(String letterID){
		this.letterID = letterID;
	}
	
	public Vector getLetterImages(){
		return letterImages;
	}
	
	public void setLetterImages(Vector letterImages){
		// LetterFile's Vector constructor casts each element to Image, so a vector meant for it
		// must hold only Images.
		this.letterImages = letterImages;
	}
	
	public String[] getLetterSchedule(){
		return letterSchedule;
	}
	
	public void setLetterSchedule(String[] letterSchedule){
		this.letterSchedule = letterSchedule;
	}
	
	public String getOwner(){
		return owner;
	}
	
	public void setOwner(String owner){
		this.owner = owner;
	}
	
	public String getPatientDOB(){
		// Patient values go through the shared header rather than a field, so a put here changes
		// the Hdr returned by getDemographics.
		return demographics.getString("[0x0010][0x0030]");
	}
	
	public void setPatientDOB(String patientDOB){
		demographics.put("[0x0010][0x0030]", patientDOB);
	}
	
	public String getPatientID(){
		return demographics.getString("[0x0010][0x0020]");
	}
	
	public void setPatientID(String patientID){
		demographics.put("[0x0010][0x0020]", patientID);
	}
	
	public String getPatientOtherID(){
		return demographics.getString("[0x0010][0x1000]");
	}
	
	public void setPatientOtherID(String patientOtherID){
		demographics.put("[0x0010][0x1000]", patientOtherID);
	}
	
	public String getPatientName(){
		return demographics.getString("[0x0010][0x0010]");
	}
	
	public void setPatientName(String patientName){
		demographics.put("[0x0010][0x0010]", patientName);
	}
	
	public String getRefNumber(){
		return refNumber;
	}
	
	public void setRefNumber(String refNumber){
		this.refNumber = refNumber;
	}
	
	public String[] getSMSNumbers(){
		return smsNumbers;
	}
	
	public void setSMSNumbers(String[] smsNumbers){
		this.smsNumbers = smsNumbers;
	}
	
	public String[] getSMSSchedule(){
		return smsSchedule;
	}
	
	public void setSMSSchedule(String[] smsSchedule){
		this.smsSchedule = smsSchedule;
	}
	
	public String getSMSText(){
		return smsText;
	}
	
	public void setSMSText(String smsText){
		this.smsText = smsText;
	}
	
	public String getSource(){
		return source;
	}
	
	public void setSource(String source){
		this.source = source;
	}
	
	public Hdr getDemographics(){
		// Returns the live header, not a copy.
		return demographics;
	}
}
