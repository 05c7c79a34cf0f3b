/*
 * Holds an HL7 extended address as eleven string components, filled either by splitting a received
 * field on the component separator or through setters. A parsed instance keeps the received text
 * in field and marks itself original, so getHL7String hands that text back unchanged. Built
 * instances track in compNum how many leading components to write: each setter given a non-null
 * value raises it to at least its own position and never lowers it. Setters store values through
 * DataManager.encodeData, and the getters return them through DataManager.decodeData.
 */
package com.hl7.core.datatypes.demographics;

import com.hl7.core.DataManager;

/**
 * This class implements data for "Extended Address"
 */

public class XAD
{
	// variables for message has been parsed
	private boolean original = false;
	// variables 
	private int	compNum =0;
	private String address = null;
	private String otherDesignation = null;
	private String city = null;
	private String province = null;
	private String postCode = null;
	private String country = null;
	private String addressType = null;
	private String geogDesignation = null;
	private String countyCode = null;
	private String censusTract = null;
	private String addressCode = null;
	// value for cached string after called getHL7String
	private String field = null;

	/**
	 * Default constructor
	 */
	protected XAD()
	{
	}
	
	/**
	 * Constructor for parsing message
	 */
	public XAD(String message, String compSP)
	{
		parseMessage(message, compSP);
	}
	
	private void parseMessage(String message, String compSP)
	{
		if (message != null && compSP != null)
		{
			// With original set, getHL7String returns this stored text as is, so later changes
			// through setters never show up in the output of a parsed address.
			original = true;
			field = message;
			// Components map by position: index 0 is the address, 1 other designation, 2 city, up
			// to 10 the address code; any component past the end of the array stays null.
			String[] result = DataManager.split(message, compSP);
			if (result.length > 10)
			{
				addressCode = result[10];
				compNum = 11;
			}
			if (result.length > 9)
			{
				censusTract = result[9];
				compNum = 10;
			}
			if (result.length > 8)
			{
				countyCode = result[8];
				compNum = 9;
			}
			if (result.length > 7)
			{
				geogDesignation = result[7];
				compNum = 8;
			}
			if (result.length > 6)
			{
				addressType = result[6];
				compNum = 7;
			}
			if (result.length > 5)
			{
				country = result[5];
				compNum = 6;
			}
			if (result.length > 4)
			{
				postCode = result[4];
				compNum = 5;
			}
			if (result.length > 3)
			{
				province = result[3];
				compNum = 4;
			}
			if (result.length > 2)
			{
				city = result[2];
				compNum = 3;
			}
			if (result.length > 1)
			{
				otherDesignation = result[1];
				compNum = 2;
			}
			if (result.length > 0)
			{
				address = result[0];
				compNum = 1;
			}
			result = null;
		}
	}
	
	/**
	 * Setting null stores whatever encodeData returns but leaves compNum as it was, so an earlier
	 * higher position still makes getHL7String write this slot, as empty text if the stored value
	 * is null.
	 */
	public void setAddress(String streetName, String compSP)
	{
		this.address = DataManager.encodeData(streetName, compSP);
		if (streetName != null)
		{
			if (compNum < 1)
				compNum = 1;
		}
	}

	public void setOtherDesignation(String other, String compSP)
	{
		this.otherDesignation = DataManager.encodeData(other, compSP);
		if (other != null)
		{
			if (compNum < 2)
				compNum = 2;
		}
	}
	
	public void setCity(String city, String compSP)
	{
		this.city = DataManager.encodeData(city, compSP);
		if (city != null)
		{
			if (compNum < 3)
				compNum = 3;
		}
	}
	
	public void setProvince(String province, String compSP)
	{
		this.province = DataManager.encodeData(province, compSP);
		if (province != null)
		{
			if (compNum < 4)
				compNum = 4;
		}
	}
	
	public void setPostCode(String postCode, String compSP)
	{
		this.postCode = DataManager.encodeData(postCode, compSP);
		if (postCode != null)
		{
			if (compNum < 5)
				compNum = 5;
		}
	}
	
	public void setCountry(String country, String compSP)
	{
		this.country = DataManager.encodeData(country, compSP);
		if (country != null)
		{
			if (compNum < 6)
				compNum = 6;
		}
	}
	
	public void setAddressType(String type, String compSP)
	{
		this.addressType = DataManager.encodeData(type, compSP) ;
		if (type != null)
		{
			if (compNum < 7)
				compNum = 7;
		}
	}
	
	public void setGeogDesignation(String geogDesignation, String compSP)
	{
		this.geogDesignation= DataManager.encodeData(geogDesignation, compSP);
		if (geogDesignation != null)
		{
			if (compNum < 8)
				compNum = 8;
		}
	}
	
	/**
	 * The value goes into countyCode, which getCountyCode returns and getHL7String writes as the
	 * ninth component.
	 */
	public void setCountryCode(String countryCode, String compSP)
	{
		this.countyCode = DataManager.encodeData(countryCode, compSP);
		if (countryCode != null)
		{
			if (compNum < 9)
				compNum = 9;
		}
	}
	
	public void setCensusTract(String censusTract, String compSP)
	{
		this.censusTract = DataManager.encodeData(censusTract, compSP);
		if (censusTract != null)
		{
			if (compNum < 10)
				compNum = 10;
		}
	}
	
	public void setAddressCode(String addressCode, String compSP)
	{
		this.addressCode = DataManager.encodeData(addressCode, compSP);
		if (addressCode != null)
		{
			if (compNum < 11)
				compNum = 11;
		}
	}

	/**
	 * Getters decode every stored value, including values taken straight from a parsed message.
	 */
	public String getAddress()
	{
		return DataManager.decodeData(address);
	}
	
	public String getOtherDesignation()
	{
		return DataManager.decodeData(otherDesignation);
	}
	
	public String getCity()
	{
		return DataManager.decodeData(city);
	}
	
	public String getProvince()
	{
		return DataManager.decodeData(province);
	}
	
	public String getPostCode()
	{
		return DataManager.decodeData(postCode);
	}
	
	public String getCountry()
	{
		return DataManager.decodeData(country);
	}
	
	public String getAddressType()
	{
		return DataManager.decodeData(addressType);
	}
	
	public String getGeogDesignation()
	{
		return DataManager.decodeData(geogDesignation);
	}
	
	public String getCountyCode()
	{
		return DataManager.decodeData(countyCode);
	}
	
	public String getCensusTract()
	{
		return DataManager.decodeData(censusTract);
	}
	
	public String getAddressCode()
	{
		return DataManager.decodeData(addressCode);
	}
	
	/**
	 * Encode data of this address to HL7 message string, appropriate string building
	 * will be applied if the string is not a parsed message, or return parsed string
	 * 
	 * @param Component separator
	 * @para Sub-component separator
	 */
	public String getHL7String(String compSP, String subCompSP)
	{
		if (original)
			return field;
		
		// A built instance with no component ever set to a non-null value yields a pair of
		// double-quote characters instead of an empty string.
		if (compNum == 0)
			return "\"\"";
		
		// field is rebuilt from scratch on each call, so repeated calls after further setters
		// reflect the latest values.
		field = (address != null ? escU(address) : "");
		// Each nesting level writes one more component, so output stops after position compNum
		// with no trailing separators. Example with compSP "^": setAddress("1 Main") and
		// setCity("Town") leave compNum at 3, giving "1 Main" then "^" plus an empty other
		// designation, then "^Town", that is "1 Main^^Town".
		if (compNum > 1)
		{
			field += compSP + (otherDesignation != null ? escU(otherDesignation) : "");
			if (compNum > 2)
			{
				field += compSP + (city != null ? escU(city) : "");
				if (compNum > 3)
				{
					field += compSP + (province != null ? escU(province) : "");
					if (compNum > 4)
					{
						field += compSP + (postCode != null ? escU(postCode) : "");
						if (compNum > 5)
						{
							field += compSP + (country != null ? escU(country) : "");
							if (compNum > 6)
							{
								field += compSP + (addressType != null ? escU(addressType) : "");
								if (compNum > 7)
								{
									field += compSP + (geogDesignation != null ? escU(geogDesignation) : "");
									if (compNum > 8)
									{
										field += compSP + (countyCode != null ? escU(countyCode) : "");
										if (compNum > 9)
										{
											field += compSP + (censusTract != null ? escU(censusTract) : "");
											if (compNum > 10)
												field += compSP + (addressCode != null ? escU(addressCode) : "");
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return  field;
	}
	
	/**
	 * Returns its argument unchanged, so components reach the output exactly as the setters stored
	 * them.
	 */
	private String escU(String str)
	{
		return str;
	}
	
	// Factory method to create instances of XAD
	public static XAD newInstance()
	{
		return new XAD();
	}
	
	// Factory method to create instances of XAD
	public static XAD newInstance(String message, String compSP)
	{
		// Null input gives null rather than an empty address; newInstance() is the way to get an
		// empty one to fill with setters.
		if (message != null && compSP != null)
			return new XAD(message, compSP);
		
		return null;
	}
	
	/**
	 * Main methods for testing only
	 */
	public static void main(String args[])
	{
	}

}
