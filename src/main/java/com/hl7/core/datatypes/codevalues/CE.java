/*
 * Holds an HL7 coded element of up to six components: identifier, text and coding system name,
 * plus an alternate identifier, text and coding system name. Values come either from a delimited
 * string, which parseMessage splits and keeps verbatim, or from constructors and factories that
 * record in compNum the highest position given a non-null value. getHL7String returns the kept
 * text unchanged, or else joins components 1 through compNum with the given separator and writes
 * empty text for null components.
 */
package com.hl7.core.datatypes.codevalues;

import com.hl7.core.DataManager;

public class CE {
	
	/**
	 * Set only by parseMessage; when true, getHL7String returns field as received instead of
	 * rebuilding it.
	 */
	private boolean original =false;
	/**
	 * Count of components to write, 0 to 6. Builders raise it to the position of the highest
	 * non-null value, so a null identifier with text "T" gives 2 and the output "^T".
	 */
	private int  compNum = 0;
	private String identifier = null;
	private String text = null;
	private String codingSysName = null;
	
	private String alternateIdentifier = null;
	private String alternateText = null;
	private String alternateCodeSysNM = null;
	
	/**
	 * Raw input for parsed values; otherwise overwritten with the last string built by
	 * getHL7String.
	 */
	private String field = null;
	
	/**
	 * Used only by the six-argument factory, which fills the fields itself.
	 */
	private CE(){}
	
	public CE(String identifier){
		this.identifier = identifier;
		compNum = (compNum < 1 && identifier != null)? 1 : compNum;
	}
	
	/**
	 * With a null data or separator nothing is parsed, so the instance stays empty and
	 * getHL7String returns the null value.
	 */
	public CE(String data, String separator){
		parseMessage(data, separator);
	}

	public CE(String identifier, String text ,String codingSysName) {
		this.identifier = identifier;
		compNum = (compNum < 1 && identifier != null)? 1 : compNum;
		
		this.text = text;
		compNum = (compNum < 2 && text != null)? 2 : compNum;
		
		this.codingSysName = codingSysName;
		compNum = (compNum < 3 && codingSysName != null)? 3 : compNum;
	}
	private void parseMessage(String data, String separator){
		if (data == null || separator == null) return;
		original = true;
		field = data;
		String[] spiltedData = DataManager.split(data, separator);
		
		// Each present piece fills its component, pieces past the sixth are ignored, and missing
		// ones stay null. Example: "A^B" sets identifier "A" and text "B".
		if (spiltedData.length > 5){
			alternateCodeSysNM = spiltedData[5];
			compNum = 6;
		}
		
		if (spiltedData.length > 4){
			alternateText = spiltedData[4];
			compNum = 5;
		}
		
		if (spiltedData.length > 3){
			alternateIdentifier = spiltedData[3];
			compNum = 4;
		}
		
		if (spiltedData.length > 2){
			codingSysName = spiltedData[2];
			compNum = 3;
		}
		
		if (spiltedData.length > 1){
			text = spiltedData[1];
			compNum = 2;
		}
		
		if (spiltedData.length > 0){
			identifier = spiltedData[0];
			compNum = 1;
		}
		
		spiltedData = null;
	}
	public String getIdentifier(){
		return identifier;
	}
	
	public String getText(){
		return text;
	}
	
	public String getCodeSystemName(){
		return codingSysName;
	}
	public String getAlterIdentifier(){
		return alternateIdentifier;
	}
	
	public String getAlterText(){
		return alternateText;
	}
	
	public String getAlterCodeSystemName(){
		return alternateCodeSysNM;
	}
	/**
	 * Components are appended in order, with each nested test adding one separator and either the
	 * value or empty text. Example: identifier "I", text null and coding system "S" give compNum 3
	 * and "I^^S".
	 */
	public String getHL7String(String first, String second){
		if(original) return field;
		
		if(compNum == 0) return DataManager.NULL;
		
		field = (identifier != null)? identifier : "";
		if(compNum >1){
			field += first + ((text != null)? text : "");
			if(compNum >2){
				field += first + ((codingSysName != null)? codingSysName :"");
				if(compNum >3){
					field += first + ((alternateIdentifier != null)? alternateIdentifier : "");
					if(compNum >4){
						field += first + ((alternateText != null)? alternateText : "");
						if(compNum >5)
							field += first + ((alternateCodeSysNM != null)? alternateCodeSysNM : "");
					}
				}
			}
		}	
		return field;
	}
	public static CE newInstance(String identifier) {
		return new CE(identifier);
	}

	public static CE newInstance(String identifier, String text,
			String codingSysName) {
		
		return new CE(identifier,text,codingSysName);
	}
	/**
	 * Unlike the constructor, returns null for a null argument rather than an empty instance.
	 */
	public static CE newInstance(String data, String separator) {
		if ( data == null || separator == null) return null;
		return new CE(data, separator);
	}
	/**
	 * Each step raises compNum only for a non-null value at a higher position, so trailing nulls
	 * are not written. Example: with only alternateText set, compNum is 5 and the output is "^^^^"
	 * followed by that text.
	 */
	public static CE newInstance(String identifier, String text,
			String codingSysName, String alternateIdentifier,
			String alternateText, String alternateCodeSysNM) {
		CE ce  = new CE();
		
		ce.identifier = identifier;
		ce.compNum = (ce.compNum < 1 && identifier != null)? 1 : ce.compNum;

		ce.text = text;
		ce.compNum = (ce.compNum < 2 && text != null)? 2 : ce.compNum;

		ce.codingSysName = codingSysName;
		ce.compNum = (ce.compNum < 3 && codingSysName != null)? 3 : ce.compNum;
		
		ce.alternateIdentifier = alternateIdentifier;
		ce.compNum = (ce.compNum < 4 && alternateIdentifier != null)? 4 : ce.compNum;

		ce.alternateText = alternateText;
		ce.compNum = (ce.compNum < 5 && alternateText != null)? 5 : ce.compNum;

		ce.alternateCodeSysNM = alternateCodeSysNM;
		ce.compNum = (ce.compNum < 6 && alternateCodeSysNM != null)? 6 : ce.compNum;
		return ce;
	}
	/**
	 * Builds three instances but prints only the last, whose six components are joined by "^".
	 */
	public static void main(String[] args) {
		Object test=null;
		test = CE.newInstance("Identifier^Text^Coding System Name^Alternate Identifier^Alternate Text^Alternate Coding System Name", "^");
		test = CE.newInstance("Identifier", "Text", "Coding System Name");
		test = CE.newInstance("Identifier", "Text", "Coding System Name","Alternate Identifier", "Alternate Text", "Alternate Coding System Name");
		System.out.println(((CE)test).getHL7String("^", "&"));
		test = null;
	}
}
