package com.hl7.core.datatypes.demographics;

import com.hl7.core.DataManager;

/**
 * This class implements data for "Telecommunication Number"
 */
public class TN
{
	private static final String CLASSNAME = "TN";
	// variables for message has been parsed
	private boolean original = false;
	// variables 
	private String countryCode = null;
	private String areaCode = null;
	private String number = null;
	private String extension = null;
	private String beeper = null;
	private String text = null;	// free text
	// value for cached string after called getHL7String
	private String field = null;

	
	/**
	 * Default constructor
	 */
	protected TN()
	{
	}
	
	/**
	 * Constructor for parsing message
	 */
	public TN(String number)
	{
		parseMessage(number);
	}
	
	/*
	 * constructor for area code, number and text
	 */
	public TN(String areaCode, String number, String text)
	{
		this.areaCode = areaCode;
		this.number = number;
		this.text = text;
	}
	
	/*
	 * constructor for number and text
	 */
	public TN(String number, String text)
	{
		// An empty area code, not null, is left out when encoding.
		this.areaCode = "";
		this.number = number;
		this.text = text;
	}
	
	public TN(String countryCode, String areaCode, String number, String extension, String beeper, String text)
	{
		this.countryCode = countryCode;
		this.areaCode = areaCode;
		// Dashes are taken out of the number. A null number throws here.
		this.number = number.replaceAll("-","");
		this.extension = extension;
		this.beeper = beeper;
		this.text = text;
	}
	
	private void parseMessage(String number)
	{
		if (number != null)
		{
			original = true;
			field = number;
			try
			{
				int start = 0;
				// get area code & country code
				int end = -1;
				// The area code is taken only when both "(" and ")" are found. The number then
				// starts just after ")".
				if ((start = number.indexOf("(")) > -1 && (end = number.indexOf(")")) > -1)
				{
					areaCode = number.substring(start+1, end);
					if (start > 0)
					{
						// get country code
						countryCode = number.substring(0, start).replaceAll(" ", "");
					}
					start = end+1;
				}
				else
				{
					start = 0;
				}
				
				// get extension number
				int extension = number.indexOf("X",start);
				// get beeper number
				int beeper = number.indexOf("B",start);
				// get any comments
				int text = number.indexOf("C",start);
				
				if (extension > -1)
				{
					this.number = number.substring(start, extension).replaceAll("-","");
					if (beeper > -1)
					{
						this.extension = number.substring(extension+1, beeper);
						if (text > -1)
						{
							// When the markers are out of order, substring throws, and the parts
							// read up to that point are kept.
							this.beeper = number.substring(beeper+1, text);
							this.text = number.substring(text+1);
						}
						else
						{
							this.beeper = number.substring(beeper+1);
						}
					}
					else if (text > -1)
					{
						this.extension = number.substring(extension+1, text);
						this.text = number.substring(text+1);
					}
					else
					{
						this.extension = number.substring(extension+1);
					}
				}
				// no extension
				else if (beeper > -1)
				{
					this.number = number.substring(start, beeper).replaceAll("-","");
					if (text > -1)
					{
						this.beeper = number.substring(beeper+1, text);
						this.text = number.substring(text+1);
					}
					else
					{
						this.beeper = number.substring(beeper+1);
					}
				}
				// no extension	& no beeper
				else if (text > -1)
				{
					this.number = number.substring(start, text).replaceAll("-","");
					this.text = number.substring(text+1);
				}
				else
				{
					this.number = number.substring(start).replaceAll("-","");
				}
			} catch (Exception e)
			{
				DataManager.logging("EXPT", CLASSNAME, "parseMessage", "Fail to parse string to integer");
				if (DataManager.DEBUG)
				{
					DataManager.logging("EXPT", CLASSNAME, "parseMessage", "Excpetion Message Start =================");
					e.printStackTrace();
					DataManager.logging("EXPT", CLASSNAME, "parseMessage", "Excpetion Message End ===================");
				}
			}
		}
	}
	
	
	/**
	 * Encode data of this telecommunication number to HL7 message string, appropriate string building
	 * will be applied if the string is not a parsed message, or return parsed string
	 * 
	 * @param Component separator
	 * @para Sub-component separator
	 */
	public String getHL7String(String compSP, String subCompSP)
	{
		if (original)
			return field;
		
		field = "";
		if (countryCode != null && countryCode.length() > 0)
			field += countryCode+" ";
		if (areaCode != null && areaCode.length() > 0)
			field += "("+areaCode+")";
		if (number != null)
			field += number;
		if (extension != null && extension.length() > 0)
			field += "X" + extension;
		if (beeper != null && beeper.length() > 0)
			field += "B" + beeper;
		if (text != null && text.length() > 0)
			field += "C" + text;
		else
			field += "C";
		
		return field;
	}
	
	// Factory method to create instances of TN
	public static TN newInstance(String number)
	{
		if (number != null)
			return new TN(number);
		
		return null;
	}

	// Factory method to create instances of TN
	public static TN newInstance(String areaCode, String number, String text)
	{
		return new TN(areaCode, number, text);
	}
	
	// Factory method to create instances of TN
	public static TN newInstance(String countryCode, String areaCode, String number, String extension, String beeper, String text)
	{
		return new TN(countryCode, areaCode, number, extension, beeper, text);
	}
	
	/**
	 * Main methods for testing only
	 */
	public static void main(String args[])
	{
	}

}
