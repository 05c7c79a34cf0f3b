package com.hl7.core.datatypes.demographics;

import com.hl7.core.DataManager;
import com.hl7.core.datatypes.datetime.DT;

/**
 * This class implements data for "Driver's License Number"
 */
public class DLN
{ 
	// variables for message has been parsed
	private boolean original = false;
	// variables 
	private int	compNum = 0;
	private String licenseNumber = null;
	private String issuingLocation = null;
	private DT expiredDate = null;
	// value for cached string after called getHL7String
	private String field = null;

	
	/*
	 * constructor for single component
	 */
	public DLN(String licenseNumber)
	{
		this.licenseNumber = licenseNumber;
		if (licenseNumber != null)
			compNum = 1;
	}

	/**
	 * Constructor for parsing message
	 */
	public DLN(String message, String compSP)
	{
		parseMessage(message, compSP);
	}
	
	private DLN(){}
	
	/**
	 * The components are read from last to first, so compNum ends at 1 whenever there is any
	 * component.
	 */
	private void parseMessage(String message, String compSP)
	{
		if (message != null && compSP != null)
		{
			original = true;
			field = message;
			String[] result = DataManager.split(message, compSP);
			if (result.length > 2)
			{
				expiredDate = DT.newInstance(result[2]);
				compNum = 3;
			}
			if (result.length > 1)
			{
				issuingLocation  = result[1];
				compNum = 2;
			}
			if (result.length > 0)
			{
				licenseNumber = result[0];
				compNum = 1;
			}
			result = null;
		}
	}
	
	
	public String getLicenseNumber()
	{
		return licenseNumber;
	}
	
	public String getIssuingLocation()
	{
		return issuingLocation;
	}
	
	public DT getExpiredDate()
	{
		return expiredDate;
	}
	
	/**
	 * Encode data of this license to HL7 message string, appropriate string building
	 * will be applied if the string is not a parsed message, or return parsed string
	 * 
	 * @param Component separator
	 * @para Sub-component separator
	 */
	public String getHL7String(String compSP, String subCompSP)
	{
		if (original)
			return field;
		
		if (compNum == 0)
			return "\"\"";
		
		// Each component is added only when the one before it is set, so an expiry date with no
		// issuing location is dropped.
		field = licenseNumber;
		if (issuingLocation != null)
		{
			field += compSP + issuingLocation;
			if (expiredDate != null)
				field += compSP + expiredDate.getHL7String(subCompSP, null);
		}
		
		return  field;
	}
	
	// Factory method to create instances of DLN
	public static DLN newInstance(String licenseNumber)
	{
		return new DLN(licenseNumber);
	}
	
	// Factory method to create instances of DLN
	public static DLN newInstance(String message, String compSP)
	{
		if (message != null && compSP != null)
			return new DLN(message, compSP);
		
		return null;
	}
	
	// Factory method to create instances of DLN
	public static DLN newInstance(String licenseNumber, String issuingLocation, DT expiredDate)
	{
		DLN tn = new DLN();
		tn.licenseNumber = licenseNumber;
		tn.issuingLocation = issuingLocation;
		tn.expiredDate = expiredDate;
		// compNum depends only on the license number, so a null number encodes as "" even when
		// other parts are set.
		if (licenseNumber != null)
			tn.compNum = 1;
		return tn;
	}
	
	/**
	 * Main methods for testing only
	 */
	public static void main(String args[])
	{
	}

}
