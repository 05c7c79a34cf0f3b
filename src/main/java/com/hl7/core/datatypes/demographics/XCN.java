/*
 * Holds one composite person-identifier field as fifteen components: an id, a two-part family
 * name, given and middle names, suffix, prefix, degree, source table, two HD sub-composites and
 * several codes. A field is either parsed from a string or built from an empty object through
 * setters. Parsing splits on the component separator, then splits the family name and HD parts on
 * the subcomponent separator. Setters pass text through DataManager.encodeData and getters through
 * decodeData, while compNum records how many leading positions getHL7String must write.
 */
package com.hl7.core.datatypes.demographics;

import com.hl7.core.DataManager;
import com.hl7.core.datatypes.identifier.HD;

public class XCN {
	
	/**
	 * Set once parseMessage accepts a field; from then on getHL7String returns the stored input
	 * text and ignores any later setter changes.
	 */
	private boolean original = false;
	/**
	 * Count of leading components to write on output; setters only ever raise it to their own
	 * position, so clearing a component with null never shrinks the output.
	 */
	private int compNum = 0;	
	
	private String id = null;
	/**
	 * Two slots: index 0 holds the text before the first subcomponent separator and index 1 the
	 * text after it.
	 */
	private String[] familyName = null;
	private String givenName = null;
	private String middleName = null;
	private String suffix = null;
	private String prefix = null;
	private String degree = null;
	private String sourceTable = null;
	private HD assAuthor = null;
	private String nameTypeCode = null;
	private String idCheckDigit = null;
	private String codeScheme = null;
	private String idTypeCode = null;
	private HD assFacility = null;
	private String nameCode = null;
	
	/**
	 * Parsed input text, and also where getHL7String leaves the string it builds.
	 */
	private String field = null;
	
	protected XCN() {
		
	}
	
	public XCN(String field,String segSeperator,String subSeperator) {
		parseMessage(field,segSeperator,subSeperator);
	}
	
	/**
	 * Does nothing when field or segSeperator is null, leaving the object empty. Components past
	 * the fifteenth are ignored, and a shorter input leaves the later fields null.
	 */
	private void parseMessage(String field, String segSeperator, String subSeperator) {
		if (field!=null&&segSeperator!=null) {
			original = true;
			this.field = field;
			String[] segs = DataManager.split(field,segSeperator);
			if (segs.length>14) {
				this.nameCode = segs[14];
				compNum = 15;
			}
			if (segs.length>13) {
				// HD components become their own objects, parsed with the subcomponent separator.
				this.assFacility = HD.newInstance(segs[13],subSeperator);
				compNum = 14;
			}
			if (segs.length>12) {
				this.idTypeCode = segs[12];
				compNum = 13;
			}
			if (segs.length>11) {
				this.codeScheme = segs[11];
				compNum = 12;
			}	
			if (segs.length>10) {
				this.idCheckDigit = segs[10];
				compNum = 11;
			}
			if (segs.length>9) {
				this.nameTypeCode = segs[9];
				compNum = 10;
			}	
			if (segs.length>8) {
				this.assAuthor = HD.newInstance(segs[8],subSeperator);
				compNum = 9;
			}
			if (segs.length>7) {
				this.sourceTable = segs[7];
				compNum = 8;
			}
			if (segs.length>6) {
				this.degree = segs[6];
				compNum = 7;
			}		
			if (segs.length>5) {
				this.prefix = segs[5];
				compNum = 6;
			}
			if (segs.length>4) {
				this.suffix = segs[4];
				compNum = 5;
			}
			if (segs.length>3) {
				this.middleName = segs[3];
				compNum = 4;
			}
			if (segs.length>2) {
				this.givenName = segs[2];
				compNum = 3;
			}
			if (segs.length>1) {
				// Example with "&": "SMITH&JR" gives {"SMITH","JR"}, "SMITH" gives {"SMITH",
				// null}, and any third part is dropped.
				String[] fam = DataManager.split(segs[1],subSeperator);
				this.familyName = new String[2];
				if (fam.length>1) {
					this.familyName[1] = fam[1];
				}
				if (fam.length>0) {
					this.familyName[0] = fam[0];
				}
				compNum = 2;
				fam = null;
			}
			if (segs.length>0) {
				this.id = segs[0];
				compNum = 1;
			}
			segs = null;
		}
	}
	
	/** Set methods for each component */
	public void setID(String str,String subSeperator) {
		// The compNum check looks at the argument, not the encoded result, so a null argument
		// leaves the count as it was.
		this.id = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<1) {
			compNum = 1;
		}
	}
	
	/**
	 * Only the first two elements of str are kept; a one-element array leaves the second slot
	 * null.
	 */
	public void setFamilyName(String[] str,String subSeperator) {
		this.familyName = new String[2];
		if (str.length>1) {
			this.familyName[1] = DataManager.encodeData(str[1],subSeperator);
		}
		if (str.length>0) {
			this.familyName[0] = DataManager.encodeData(str[0],subSeperator);
		}
		if (str!=null&&compNum<2) {
			compNum = 2;
		}
	}

	public void setGivenName(String str,String subSeperator) {
		this.givenName = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<3) {
			compNum = 3;
		}
	}

	public void setMiddleName(String str,String subSeperator) {
		this.middleName = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<4) {
			compNum = 4;
		}
	}
	
	public void setSuffix(String str,String subSeperator) {
		this.suffix = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<5) {
			compNum = 5;
		}
	}
	
	public void setPrefix(String str,String subSeperator) {
		this.prefix = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<6) {
			compNum = 6;
		}
	}
	
	public void setDegree(String str,String subSeperator) {
		this.degree = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<7) {
			compNum = 7;
		}
	}
	public void setSourceTable(String str,String subSeperator) {
		this.sourceTable = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<8) {
			compNum = 8;
		}
	}
	
	/**
	 * HD values are stored as given, without encoding.
	 */
	public void setAssAuthor(HD hd) {
		this.assAuthor = hd;
		if (hd!=null&&compNum<9) {
			compNum = 9;
		}
	}
	
	public void setNameTypeCode(String str,String subSeperator) {
		this.nameTypeCode = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<10) {
			compNum = 10;
		}
	}
	
	public void setIDCheckDigit(String str,String subSeperator) {
		this.idCheckDigit = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<11) {
			compNum = 11;
		}
	}
	
	public void setCodeScheme(String str,String subSeperator) {
		this.codeScheme = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<12) {
			compNum = 12;
		}
	}
	
	public void setIDTypeCode(String str,String subSeperator) {
		this.idTypeCode = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<13) {
			compNum = 13;
		}
	}
		
	public void setAssFacility(HD hd) {
		this.assFacility = hd;
		if (hd!=null&&compNum<14) {
			compNum = 14;
		}
	}
	
	public void setNameCode(String str,String subSeperator) {
		this.nameCode = DataManager.encodeData(str,subSeperator);
		if (str!=null&&compNum<15) {
			compNum = 15;
		}
	}	
	
	/** Get methods for each component */
	public String getID() {
		return DataManager.decodeData(this.id);
	}
	
	/**
	 * Returns a new array, so changing it does not change this object; a missing part comes back
	 * as an empty string rather than null. Returns null when no family name was parsed or set.
	 */
	public String[] getFamilyName() {
		if (this.familyName!=null) {
			String[] out = new String[2];
			out[0] = this.familyName[0]!=null?DataManager.decodeData(this.familyName[0]):new String();
			out[1] = this.familyName[1]!=null?DataManager.decodeData(this.familyName[1]):new String();
			return out;
		}
		else {
			return null;
		}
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
	public String getSourceTable() {
		return DataManager.decodeData(this.sourceTable);
	}
	
	public HD getAssAuthor() {
		return this.assAuthor;
	}
	
	public String getNameTypeCode() {
		return DataManager.decodeData(this.nameTypeCode);
	}

	public String getIDCheckDigit() {
		return DataManager.decodeData(this.idCheckDigit);
	}
	
	public String getCodeScheme() {
		return DataManager.decodeData(this.codeScheme);
	}
	
	public String getIDTypeCode() {
		return DataManager.decodeData(this.idTypeCode);
	}
	
	public HD getAssFacility() {
		return this.assFacility;
	}
	
	public String getNameCode() {
		return DataManager.decodeData(this.nameCode);
	}
	
	/** Output in HL7 format */
	public String getHL7String(String segSeperator, String subSeperator) {
		// Parsed objects echo their input even if setters ran afterwards.
		if (original) {
			return field;
		}
		else {
			// An object with no component ever set outputs a string of two double-quote
			// characters.
			if (compNum==0) {
				return "\"\"";
			}
			else {
				// Each nested step appends a separator and then a component, writing null
				// components as empty text so that later components keep their positions. Example
				// with "^": id "123" plus a given name G, with nothing else set, gives compNum 3
				// and the output "123^^G".
				field = this.id!=null?this.id:"";
				if (compNum>1) {
					String str = "";
					if (this.familyName!=null) {					
						if (this.familyName[1]!=null) {
							// The two family-name parts are joined with the subcomponent
							// separator, mirroring how parseMessage split them.
							str = this.familyName[0] + subSeperator + this.familyName[1];
						}
						else {
							str = this.familyName[0];
						}				
					}					
					field = field + segSeperator + (this.familyName!=null?str:"");
					str = null;
					if (compNum>2) {
						field = field + segSeperator + (this.givenName!=null?this.givenName:"");
						if (compNum>3) {
							field = field + segSeperator + (this.middleName!=null?this.middleName:"");
							if (compNum>4) {
								field = field + segSeperator + (this.suffix!=null?this.suffix:"");
								if (compNum>5) {
									field = field + segSeperator + (this.prefix!=null?this.prefix:"");
									if (compNum>6) {
										field = field + segSeperator + (this.degree!=null?this.degree:"");
										if (compNum>7) {
											field = field + segSeperator + (this.sourceTable!=null?this.sourceTable:"");
											if (compNum>8) {
												// HD parts are rendered with the subcomponent
												// separator serving as their own component
												// separator.
												field = field + segSeperator + (this.assAuthor!=null?this.assAuthor.getHL7String(subSeperator, null):"");
												if (compNum>9) {
													field = field + segSeperator + (this.nameTypeCode!=null?this.nameTypeCode:"");
													if (compNum>10) {
														field = field + segSeperator + (this.idCheckDigit!=null?this.idCheckDigit:"");
														if (compNum>11) {
															field = field + segSeperator + (this.codeScheme!=null?this.codeScheme:"");
															if (compNum>12) {
																field = field + segSeperator + (this.idTypeCode!=null?this.idTypeCode:"");
																if (compNum>13) {
																	field = field + segSeperator + (this.assFacility!=null?this.assFacility.getHL7String(subSeperator, null):"");
																	if (compNum>14) {
																		field = field + segSeperator + (this.nameCode!=null?this.nameCode:"");
																	}
																}
															}
														}
													}
												}
											}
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
	
	/** Static factory methods */
	public static XCN newInstance() {
		// The empty object outputs the double-quote pair until a setter raises compNum.
		return new XCN();
	}
	
	
	public static XCN newInstance(String field,String segSeperator,String subSeperator) {		
		// Stricter than the constructor: a null subSeperator also yields null instead of an
		// object.
		if (field!=null&&segSeperator!=null&&subSeperator!=null) {
			return new XCN(field,segSeperator,subSeperator);
		}
		else {
			return null;
		}
	}
	
	/** Main */
	public static void main(String[] args) {
		
	}

}
