/*
 * Holds a telecommunication field of nine components, the first wrapped as a TN object and the
 * rest kept as plain strings. A field string is split on one separator into these components, or
 * the object is filled through setters. Unlike XCN and XPN, there is no component count and no
 * encoding or decoding. getHL7String echoes parsed text or writes all nine positions.
 */
package com.hl7.core.datatypes.demographics;

import com.hl7.core.DataManager;

public class XTN {
	
	private boolean original = false;
	
	/**
	 * setPhoneNumber(TN) replaces this value but leaves phoneNumber unchanged.
	 */
	private TN telephone = null;
	private String useCode = null;
	private String equipmentType = null;
	private String email = null;
	private String countryCode = null;
	private String areaCode = null;
	private String phoneNumber = null;
	private String extension = null;
	private String anyText = null;
	
	private String field = null;
	
	protected XTN() {
		
	}
	
	public XTN(TN telephone) {
		this.telephone = telephone;
	}
	
	public XTN(String field,String subSep) {
		parseMessage(field,subSep);		
	}
	
	/**
	 * A null field or separator leaves the object empty. Components past the ninth are ignored.
	 */
	private void parseMessage(String field, String subSeperator) {
		if (field!=null&&subSeperator!=null) {
			original = true;
			this.field = field;
			String[] segs = DataManager.split(field,subSeperator);	
			if (segs.length>8) {
				this.anyText = segs[8];
			}
			if (segs.length>7) {
				this.extension = segs[7];
			}
			if (segs.length>6) {
				this.phoneNumber = segs[6];
			}
			if (segs.length>5) {
				this.areaCode = segs[5];
			}
			if (segs.length>4) {
				this.countryCode = segs[4];			
			}
			if (segs.length>3) {
				this.email = segs[3];
			}		
			if (segs.length>2) {
				this.equipmentType = segs[2];
			}
			if (segs.length>1) {
				this.useCode = segs[1];
			}
			if (segs.length>0) {
				this.telephone = TN.newInstance(segs[0]);
			}
			segs = null;
		}
	}
	
	public void setPhoneNumber(TN telephone) {
		this.telephone = telephone;
	}
	
	public void setUseCode(String str) {
		this.useCode = str;
	}
	
	public void setEquipmentType(String str) {
		this.equipmentType = str;
	}
	
	public void setEmail(String str) {
		this.email = str;
	}
	
	public void setCountryCode(String str) {
		this.countryCode = str;
	}
	
	public void setAreaCode(String str) {
		this.areaCode = str;
	}
	
	/**
	 * Stores the number twice: as a TN built with an empty second argument for the first
	 * component, and with hyphens removed as the seventh component, so "555-1234" becomes
	 * "5551234".
	 */
	public void setPhoneNumber(String str) {
		this.telephone = new TN(str,"");
		this.phoneNumber = str.replaceAll("-","");
	}
	
	public void setExtension(String str) {
		this.extension = str;
	}
	
	public void setAnyText(String str) {
		this.anyText = str;
	}
	
	public TN getTelephone() {
		return this.telephone;
	}
	
	public String getUseCode() {
		return this.useCode;
	}	
	
	public String getEquipmentType() {
		return this.equipmentType;
	}	
	
	public String getEmail() {
		return this.email;
	}
	
	public String getCountryCode() {
		return this.countryCode;
	}	
	
	public String getAreaCode() {
		return this.areaCode;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public String getExtension() {
		return this.extension;
	}	
	
	public String getAnyText() {
		return this.anyText;
	}
	
	/** Output in HL7 format */
	public String getHL7String(String segSeperator, String subSeperator) {
		if (original) {
			return field;
		}
		else {
			// All nine positions are always written, empty where null. Example with "^" after
			// newInstance("555-1234"): the TN output followed by "^^^^^^5551234^^".
			field = this.telephone!=null?this.telephone.getHL7String(null,null):"";
			field = field + segSeperator + (this.useCode!=null?this.useCode:"");
			field = field + segSeperator + (this.equipmentType!=null?this.equipmentType:"");
			field = field + segSeperator + (this.email!=null?this.email:"");
			field = field + segSeperator + (this.countryCode!=null?this.countryCode:"");
			field = field + segSeperator + (this.areaCode!=null?this.areaCode:"");
			field = field + segSeperator + (this.phoneNumber!=null?this.phoneNumber:"");
			field = field + segSeperator + (this.extension!=null?this.extension:"");
			field = field + segSeperator + (this.anyText!=null?this.anyText:"");			
			return field;
		}
	}
	
	/** Static factory methods */
	public static XTN newInstance(TN telephone) {
		return new XTN(telephone);
	}
	
	/**
	 * Fills both the TN component and phoneNumber through setPhoneNumber(String).
	 */
	public static XTN newInstance(String phoneNumber) {
		XTN xtn = new XTN();
		xtn.setPhoneNumber(phoneNumber);
		return xtn;
	}
	
	public static XTN newInstance(String field,String subSep) {
		// Returns null instead of an object when either argument is null.
		if (field!=null&&subSep!=null) {
			return new XTN(field,subSep);
		}
		else {
			return null;
		}
	}
	
	/** Main */
	public static void main(String[] args) {
		
	}

}
