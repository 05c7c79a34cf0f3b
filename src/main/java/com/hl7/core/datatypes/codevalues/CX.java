package com.hl7.core.datatypes.codevalues;

import com.hl7.core.DataManager;
import com.hl7.core.datatypes.identifier.HD;

/**
 * compNum follows the same rules as in CE. Components 4 and 6 are nested HD values, emitted with
 * the second separator.
 */
public class CX {
	public static final String MOD10_ALG ="M10";
	public static final String MOD11_ALG ="M11";
	public static final String ISO_ALG ="ISO";
	public static final String NPI_ALG ="NPI";
		
	private boolean original =false;
	private int compNum = 0;
	private String id = null;
	private String checkDigit = null;
	private String checkDigitCode = null;
	
	
	private String idTypeCode = null;
	
	private String field = null;
	
	private HD assigningAuthority = null;
	private HD assigningFacility = null;
		
	private CX(){}
	
	public CX(String id){
		this.id = id;
		compNum = (id != null)? 1 : compNum;
		// The default M10 check digit is computed, but compNum stays at 1. As a result,
		// getHL7String outputs only the id and never the computed digit.
		setCheckDigit(MOD10_ALG);
	}
	
	public CX(String data, String separator, String subSeparator){
		parseMessage(data, separator, subSeparator);
	}
	
	private void parseMessage(String data, String separator, String subSeparator){
		if(data == null || separator == null) return;
		original = true;
		field = data;
		String[] spiltedData = DataManager.split(data, separator);
		
		if(spiltedData.length > 5){
			assigningFacility = HD.newInstance(spiltedData[5], subSeparator);
			compNum = 6;
		}	
		if(spiltedData.length > 4){
		idTypeCode = spiltedData[4];
			compNum = 5;
		}	
		if(spiltedData.length > 3){
			assigningAuthority = HD.newInstance(spiltedData[3], subSeparator);
			compNum = 4;
		}
		if(spiltedData.length > 2){
			checkDigitCode = spiltedData[2];
			compNum = 3;
		}
		
		if(spiltedData.length > 1){
			checkDigit = spiltedData[1];
			compNum = 2;
		}
		
		if(spiltedData.length > 0){
			id = spiltedData[0];
			compNum = 1;
		}
		
		spiltedData = null;
	}
	 /**
	  * Calculates check digit using M10 algorithm
	  * @param algorithm
	  */
	private void calculateM10(String algorithm){
		  checkDigitCode = algorithm ;
		  
//		  it is necessary all parts are not null
		  int multiplier = 1;
		  int oddSum = 0;
		  int evenSum = 0;
		  int multiplying =0;
		  
		  // Digits at odd positions, counted from the right, are read as a number in reverse
		  // order. For example, id "1234" uses digits 2 and 4, so oddSum is 2 + 4*10 = 42.
		  for(int i=(id.length() + 1) % 2, l = id.length(); i<l;i+=2){
			  oddSum += Integer.parseInt("" + id.charAt(i)) * multiplier;
			  multiplier *= 10;
		  }
		  
		  multiplying = oddSum * 2;
		  for(int i = id.length() % 2, l = id.length(); i < l; i+=2){
			  evenSum += Integer.parseInt("" + id.charAt(i));
		  }
		  String plusing = "" + multiplying;
		  for(int i=0,l = plusing.length(); i< l; i++){
			  evenSum += Integer.parseInt("" + plusing.charAt(i));
		  }

		 multiplier = 10;
		 
		 // Continuing the example, multiplying is 84, and evenSum is 1 + 3 + 8 + 4 = 16. multiplier
		 // rises by 10 from 10 to 20, so the check digit is 4. An exact multiple of 10 gives 0,
		 // because the loop uses strict ">".
		 while(evenSum > multiplier){
			 multiplier += 10;
		 }
		 checkDigit = "" + (multiplier - evenSum);
	  }
	  
	  /**
	   * Calculates check digit using M11 algorithm
	   * @param algorithm
	   */
	  private void calculateM11(String algorithm){
		  checkDigitCode = algorithm;
		  
//		  it is necessary all parts are not null
		  
		  int multiplying =0;
		  int multiplier = 2;
		  int sum = 0;
		  
		  // Weights run from the rightmost digit as 2 to 7 and then repeat. For id "12", sum is
		  // 2*2 + 1*3 = 7, 11-7=4, so the check digit is 4. A remainder of 0 is changed to 1,
		  // which yields 0.
		  for(int i= id.length() -1; i>-1;i--){
			  sum += Integer.parseInt("" + id.charAt(i)) * multiplier++;
			  multiplier = (multiplier > 7)? 2 : multiplier;
		  }
		  multiplying = sum % 11;
		  multiplying = (multiplying == 0)? 1 : multiplying;
		  
		  checkDigit = ""+((11 - multiplying) % 10);
	  }
	  
	  /**
	   * Calculates check digit using ISO algorithm
	   * @param algorithm
	   */
	  private void calculateISO(String algorithm){
		  checkDigitCode = algorithm;
//		  it is necessary all parts are not null
		  
		  int  checkdigit =0;
		  int sum = 0;
		  for(int i=0, length = id.length(); i < length; i++){
			  // The weight is 2^(length-i) mod 11. For id "12", sum is 4*1 + 2*2 = 8, and
			  // (12-8)%11 = 4. A result of 10 becomes "X".
			  sum += (Math.pow(2, (length - i))%11) * Integer.parseInt("" + id.charAt(i)) ;
		  }
		  checkdigit = (12 - sum % 11) % 11;
		  checkDigit = (checkdigit == 10)? "X" : ""+checkdigit;  
	  }
	  
	  /**
	   * NPI check digits are not calculated.
	   * @param algorithm
	   */
	  private void calculateNPI(String algorithm){
	  }
	
	  public void setCheckDigitValue(String result){
		  checkDigit = result;
	  }
	/**
	 * Calculates check digit with the given algorithm ID
	 * @param algorithm
	 * @return false if calculating check digit with the algorithm ID is fail
	 */
	public boolean setCheckDigit(String algorithm){
		  // The calculators assume an all-digit id. Long.parseLong rejects other input, and the
		  // exception returns false. A null algorithm also ends up here as false.
		  if (id == null) return false;
		  try{
			  Long.parseLong(id);
			  if(algorithm.equals(MOD10_ALG))   		{calculateM10(algorithm); return true;}
			  else if(algorithm.equals(MOD11_ALG))		{calculateM11(algorithm); return true;}
			  else if(algorithm.equals(ISO_ALG))		{calculateISO(algorithm); return true;}
			  else if(algorithm.equals(NPI_ALG))		{calculateNPI(algorithm); return false;}
			  else 										return false;
			  
		  } catch(Exception noNumberID){return false;}
		  
	  }
	/**
	 * @return Identification String value
	 */
	public String getID(){
		return id;
	}
	/**
	 * @return Checkdigit String value
	 */
	public String getCheckDigit(){
		return checkDigit;
	 }
	 /**
	  * @return Checkdigit scheme code String value
	  */
	 public String getCheckDigitCode(){
			return checkDigitCode;
	 }
	 /**
	  * @return ID Type Code String value
	  */
	 public String getIDTypeCode(){
		return idTypeCode;
	 }
	 /**
	  * @return Assigning Authority HD Object
	  */
	 public HD getAssigningAuthority(){
		return assigningAuthority;
	 }
	 
	 public void setAssigningAuthority(String authority){
		 assigningAuthority = new HD(authority);
		 compNum = (compNum < 4)? 4 : compNum;
	 }
	 /**
	  * @return Assigning Facility HD Object
	  */
	 public HD getAssigningFacility(){
		return assigningFacility;
	 }
	 
	public String getHL7String(String first, String second){
		if(original) return field;
		
		if(compNum == 0) return DataManager.NULL;
		
		field = (id != null)? id : "";
		
		if(compNum >1){
			field += first + ((checkDigit != null)? checkDigit : "");
			if(compNum >2){
				field += first + ((checkDigitCode != null)? checkDigitCode : "");
				if(compNum >3){
					field += first + ((assigningAuthority != null)? assigningAuthority.getHL7String(second, null) : "");
					if(compNum >4){
						field += first + ((idTypeCode != null)? idTypeCode : "");
						if(compNum >5)
							field += first + ((assigningFacility != null)? assigningFacility.getHL7String(second, null) : "");
					}
				}
			}
		}	
		return field;
	}
	  
	public static CX newInstance(String id) {
		return new CX(id);
	}

	public static CX newInstance(String id, String checkDigit) {
		CX cx = new CX();
		
		cx.id = id;
		cx.compNum = (id != null)? 1 : cx.compNum;
		
		cx.setCheckDigit(checkDigit);
		// checkDigit here is an algorithm code, such as "M11", and not a digit value. compNum is
		// set to 3 even when the calculation fails, in which case components 2 and 3 stay null and
		// are emitted empty.
		cx.compNum = (checkDigit != null)? 3 : cx.compNum;
		return cx;
	}
	public static CX newInstance(String data, String separator,
			String subSeperator) {
		// Unlike CE, a null subSeperator also returns null.
		if ( data == null || separator == null || subSeperator == null) return null;
		return new CX(data, separator, subSeperator);
	}
	public static CX newInstance(String id, String checkDigit,
			HD assigningAuthority, String idTypeCode, HD assigningFacility) {
		CX cx = new CX();
		
		cx.id = id;
		cx.compNum = (cx.compNum < 1 && id != null)? 1 : cx.compNum;
		
		cx.setCheckDigit(checkDigit);
		cx.compNum = (cx.compNum < 3 && checkDigit != null)? 3 : cx.compNum;
		
		cx.assigningAuthority = assigningAuthority;
		cx.compNum = (cx.compNum < 4 && assigningAuthority != null)? 4 : cx.compNum;
		
		cx.idTypeCode =idTypeCode;
		cx.compNum = (cx.compNum < 5 && idTypeCode != null)? 5 : cx.compNum;
		
		cx.assigningFacility = assigningFacility;
		cx.compNum= (cx.compNum < 6 && assigningFacility != null)? 6 : cx.compNum;
		
		return cx;
	}
	
	public static void main(String[] args) {
	}
}
