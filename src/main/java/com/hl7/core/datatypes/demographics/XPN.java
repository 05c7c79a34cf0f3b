/*
 * Holds a person-name field of eight components: a two-part family name, given and middle names,
 * suffix, prefix, degree, name type code and representation code. It mirrors XCN without the id,
 * so the family name is the first component here and every compNum position is one lower. Objects
 * are built either by parsing a field or by supplying family and given names. Parsing splits on
 * the component separator, then splits the family name again on the subcomponent separator.
 * Setters encode through DataManager, getters decode, and getHL7String either echoes parsed text
 * or rebuilds the field up to compNum components.
 */
package com.hl7.core.datatypes.demographics;

import com.hl7.core.DataManager;

public class XPN {
	
	private boolean original = false;
	private int compNum = 0;	
	
	private String[] familyName = null;
	private String givenName = null;
	private String middleName = null;
	private String suffix = null;
	private String prefix = null;
	private String degree = null;
	private String nameTypeCode = null;
	private String representationCode = null;
	
	private String field = null;
	
	protected XPN() {
		
	}
	
	public XPN(String field,String segSeperator,String subSeperator) {
		parseMessage(field,segSeperator,subSeperator);
	}
	
	/**
	 * Leaves compNum at 2 when givenName is non-null, so the output holds both the family name and
	 * the given name.
	 */
	public XPN(String[] familyName,String givenName,String subSeperator) {		
		this.setFamilyName(familyName,subSeperator);
		this.setGivenName(givenName,subSeperator);
		// The raw argument replaces the encoded value that setGivenName just stored, so the given
		// name is kept exactly as passed.
		this.givenName = givenName;
	}
	
	/**
	 * Does nothing when field or segSeperator is null. Components past the eighth are ignored.
	 */
	private void parseMessage(String field, String segSeperator, String subSeperator) {
		if (field!=null&&segSeperator!=null) {
			original = true;
			this.field = field;
			String[] segs = DataManager.split(field,segSeperator);			
			if (segs.length>7) {
				this.representationCode = segs[7];
				compNum = 8;
			}
			if (segs.length>6) {
				this.nameTypeCode = segs[6];
				compNum = 7;
			}		
			if (segs.length>5) {
				this.degree = segs[5];
				compNum = 6;
			}
			if (segs.length>4) {
				this.prefix = segs[4];
				compNum = 5;
			}
			if (segs.length>3) {
				this.suffix = segs[3];
				compNum = 4;
			}
			if (segs.length>2) {
				this.middleName = segs[2];
				compNum = 3;
			}
			if (segs.length>1) {
				this.givenName = segs[1];				
				compNum = 2;
			}
			if (segs.length>0) {
				// The family name is split on the subcomponent separator, and only its first two
				// parts are kept.
				String[] fam = DataManager.split(segs[0],subSeperator);
				this.familyName = new String[2];
				if (fam.length>1) {
					this.familyName[1] = fam[1];
				}
				if (fam.length>0) {
					this.familyName[0] = fam[0];
				}
				compNum = 1;
				fam = null;
			}
			
			segs = null;
		}
	}
	
	
	/** Set methods for each component */
	public void setFamilyName(String[] str,String subSeperator) {
		// Only the first two elements of str are kept; a one-element array leaves the second slot
		// null.
		this.familyName = new String[2];	
		if (str.length>1) {
			this.familyName[1] = DataManager.encodeData(str[1],subSeperator);
		}
		if (str.length>0) {
			this.familyName[0] = DataManager.encodeData(str[0],subSeperator);
		}
		if (str!=null&&compNum<1) {
			compNum = 1;
		}
	}

	public void setGivenName(String str,String subSeperator) {
		this.givenName = DataManager.encodeData(str,subSeperator);
		// A null argument leaves compNum unchanged, so the output length never shrinks.
		if (str!=null&&compNum<2) {
			compNum = 2;
		}
	}

	public void setMiddleName(String str,String subSeperator) {
		this.middleName = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<3) {
			compNum = 3;
		}
	}
	
	public void setSuffix(String str,String subSeperator) {
		this.suffix = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<4) {
			compNum = 4;
		}
	}
	
	public void setPrefix(String str,String subSeperator) {
		this.prefix = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<5) {
			compNum = 5;
		}
	}
	
	public void setDegree(String str,String subSeperator) {
		this.degree = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<6) {
			compNum = 6;
		}
	}
	
	public void setNameTypeCode(String str,String subSeperator) {
		this.nameTypeCode = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<7) {
			compNum = 7;
		}
	}
	
	public void setRepresentationCode(String str,String subSeperator) {
		this.representationCode = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<8) {
			compNum = 8;
		}
	}
	
	/** Get methods for each component */
	public String[] getFamilyName() {
		// Returns a new two-slot array with empty strings for missing parts, or null if no family
		// name exists.
		if (this.familyName!=null) {
			String[] out = new String[2];
			out[0] = this.familyName[0]!=null?DataManager.decodeData(this.familyName[0]):new String();
			out[1] = this.familyName[1]!=null?DataManager.decodeData(this.familyName[1]):new String();
			return out;
		}
		return null;
	}

	public String getGivenName() {
		return DataManager.decodeData(this.givenName);
	}

	public String getMiddleName() {
		return DataManager.decodeData(this.middleName);
	}
	
	public String getSuffix() {
		return DataManager.decodeData(this.suffix);
	}
	
	public String getPrefix() {
		return DataManager.decodeData(this.prefix);
	}
	
	public String getDegree() {
		return DataManager.decodeData(this.degree);
	}
	
	public String getNameTypeCode() {
		return DataManager.decodeData(this.nameTypeCode);
	}

	public String getRepresentationCode() {
		return DataManager.decodeData(this.representationCode);
	}
	
	/** Output in HL7 format */
	public String getHL7String(String segSeperator, String subSeperator) {
		if (original) {
			return field;
		}
		else {
			// An object with nothing set outputs a string of two double-quote characters.
			if (compNum==0) {
				return "\"\"";
			}
			else {
				String str = "";
				if (this.familyName!=null) {					
					if (this.familyName[1]!=null) {
						str = escU(this.familyName[0]) + subSeperator + escU(this.familyName[1]);
					}
					else {
						str = escU(this.familyName[0]);
					}					
				}
				// The family name always starts the output, written as empty text when null. Later
				// components are appended after the component separator, empty where null, up to
				// compNum. Example with "^" and "&": family {"DOE","JR"}, a given name G and
				// compNum 2 give "DOE&JR^G".
				field = this.familyName!=null?str:"";
				str = null;
				if (compNum>1) {					
					field = field + segSeperator + (this.givenName!=null?escU(this.givenName):"");
					if (compNum>2) {
						field = field + segSeperator + (this.middleName!=null?escU(this.middleName):"");
						if (compNum>3) {
							field = field + segSeperator + (this.suffix!=null?escU(this.suffix):"");
							if (compNum>4) {
								field = field + segSeperator + (this.prefix!=null?escU(this.prefix):"");
								if (compNum>5) {
									field = field + segSeperator + (this.degree!=null?escU(this.degree):"");
									if (compNum>6) {
										field = field + segSeperator + (this.nameTypeCode!=null?this.nameTypeCode:"");
										if (compNum>7) {
											field = field + segSeperator + (this.representationCode!=null?this.representationCode:"");
										}
									}
								}
							}
						}
					}
				}
			}
			return field;
		}
	}
	
	/**
	 * Returns its argument unchanged, so the output text equals the stored text.
	 */
	private String escU(String str) {
		return str;
	}
	
	
	/** Static factory methods */
	public static XPN newInstance(String[] familyName,String givenName,String subSeperator) {
		// Returns null when either name is null; subSeperator may be null and is passed on to the
		// setters.
		if (familyName!=null&&givenName!=null) {
			return new XPN(familyName,givenName,subSeperator);
		}
		else {
			return null;
		}
	}
	
	public static XPN newInstance(String field,String segSeperator,String subSeperator) {		
		if (field!=null&&segSeperator!=null&&subSeperator!=null) {
			return new XPN(field,segSeperator,subSeperator);
		}
		else {
			return null;
		}
	}
	
	/** Main */
	public static void main(String[] args) {
		
	}

}
