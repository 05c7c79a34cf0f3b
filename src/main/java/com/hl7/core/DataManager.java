/*
 * Static helpers shared by the HL7 datatype classes. They convert text to and from a charset named
 * in a table of escape-sequence/charset pairs, split a delimited field into pieces, join pieces
 * back with a separator, and write log lines. encodeData prefixes the escape found for a charset
 * name, and decodeData finds the escape, maps it back to its charset and rereads the text after
 * it. The public static DEBUG and LOG_DIR fields are shared state read on each call: DEBUG adds
 * stack traces to charset failures, and LOG_DIR chooses console or file output for logging.
 */
package com.hl7.core;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

public class DataManager {

	/**
	 * When true, encodeData and decodeData also print the stack trace of a charset failure between
	 * two marker log lines.
	 */
	public static boolean  DEBUG =false;
	/**
	 * Path of a file that logging appends to; null sends log lines to standard output instead.
	 */
	public static String LOG_DIR =null;
	
	/**
	 * The HL7 explicit-null value, two double quotes, which CE.getHL7String returns when no
	 * component is set.
	 */
	public static final String  NULL="\"\"";
	/**
	 * Each CODE_ array pairs an escape sequence (index 0) with a Java charset name (index 1);
	 * verifyCode and getCode search these pairs in opposite directions.
	 */
	public static final String CODE_ANSII[] ={"\\C2842\\"		,"US-ASCII"};
	public static final String CODE_LATP1[] ={"\\C2D41\\"		,"ISO-8859-1"};
	public static final String CODE_LATP2[] ={"\\C2D42\\"		,"ISO-8859-2"};
	public static final String CODE_LATP3[] ={"\\C2D43\\"		,"ISO-8859-3"};
	public static final String CODE_LATP4[] ={"\\C2D44\\"		,"ISO-8859-4"};
	public static final String CODE_CYRIL[] ={"\\C2D4C\\"		,"ISO-8859-5"};
	public static final String CODE_ARABC[] ={"\\C2D47\\"		,"ISO-8859-6"};
	public static final String CODE_GREEK[] ={"\\C2D46\\"		,"ISO-8859-7"};
	public static final String CODE_HEBRE[] ={"\\C2D48\\"		,"ISO-8859-8"};
	public static final String CODE_LATP5[] ={"\\C2D4D\\"		,"ISO-8859-9"};
	public static final String CODE_JIS14[] ={"\\C284A\\"		,"JIS0201"};
	/**
	 * Shares its charset name with CODE_JIS14, so encoding to "JIS0201" always yields the
	 * CODE_JIS14 escape, while decoding accepts either escape.
	 */
	public static final String CODE_JIS13[] ={"\\C2949\\"		,"JIS0201"};
	public static final String CODE_JIS87[] ={"\\M2442\\"		,"JIS0208"};
	public static final String CODE_JIS159[]={"\\M242844\\"	,"JIS0212"};
	
	public static final String TITLE_C ="\\C";
	public static final String TITLE_M ="\\M";
	public static final String ENDING  ="\\";
	
	public static final String LOG_CODE_INFO = "INFO";
	public static final String LOG_CODE_ERRO = "ERRO";
	public static final String LOG_CODE_EXPT = "EXPT";
	
	private static final String CLASSNAME = "DataManager";
	
	
	/*******************************
	 * Methods related with codes 
	 * 
	 ******************************/
	
	private static String verifyCode(String codeNM){
		// Maps a charset name to its escape sequence by exact, case-sensitive match; an unknown
		// name gives null, which encodeData treats as no encoding.
		if (codeNM.equals(CODE_ANSII[1])) return CODE_ANSII[0];
		else if (codeNM.equals(CODE_LATP1[1])) return CODE_LATP1[0];
		else if (codeNM.equals(CODE_LATP2[1])) return CODE_LATP2[0];
		else if (codeNM.equals(CODE_LATP3[1])) return CODE_LATP3[0];
		else if (codeNM.equals(CODE_LATP4[1])) return CODE_LATP4[0];
		else if (codeNM.equals(CODE_CYRIL[1])) return CODE_CYRIL[0];
		else if (codeNM.equals(CODE_ARABC[1])) return CODE_ARABC[0];
		else if (codeNM.equals(CODE_GREEK[1])) return CODE_GREEK[0];
		else if (codeNM.equals(CODE_HEBRE[1])) return CODE_HEBRE[0];
		else if (codeNM.equals(CODE_LATP5[1])) return CODE_LATP5[0];
		else if (codeNM.equals(CODE_JIS14[1])) return CODE_JIS14[0];
		else if (codeNM.equals(CODE_JIS13[1])) return CODE_JIS13[0];
		else if (codeNM.equals(CODE_JIS87[1])) return CODE_JIS87[0];
		else if (codeNM.equals(CODE_JIS159[1]))return CODE_JIS159[0];
		else return null;
	}
	
	private static String getCode(String message){
		// The escape, including both backslashes, must match exactly, so decodeData passes the
		// substring from the opening backslash through the closing one; anything else gives null.
		if(message.equals(CODE_ANSII[0]))  	return CODE_ANSII[1];
		else if(message.equals(CODE_LATP1[0])) 	return CODE_LATP1[1];
		else if(message.equals(CODE_LATP2[0]))	return CODE_LATP2[1];
		else if(message.equals(CODE_LATP3[0])) 	return CODE_LATP3[1];
		else if(message.equals(CODE_LATP4[0])) 	return CODE_LATP4[1];
		else if(message.equals(CODE_CYRIL[0])) 	return CODE_CYRIL[1];
		else if(message.equals(CODE_ARABC[0])) 	return CODE_ARABC[1];
		else if(message.equals(CODE_GREEK[0])) 	return CODE_GREEK[1];
		else if(message.equals(CODE_HEBRE[0]))	return CODE_HEBRE[1];
		else if(message.equals(CODE_LATP5[0]))	return CODE_LATP5[1];
		else if(message.equals(CODE_JIS14[0]))	return CODE_JIS14[1];
		else if(message.equals(CODE_JIS13[0]))	return CODE_JIS13[1];
		else if(message.equals(CODE_JIS87[0]))	return CODE_JIS87[1];
		else if(message.equals(CODE_JIS159[0]))return CODE_JIS159[1];
		else return null;
	}
	
	/**
	 * A null or unknown charset name returns data unchanged. Otherwise the escape is prepended,
	 * and the text is converted to bytes in that charset and then turned back into a String with
	 * the platform default charset. A charset the JVM lacks is logged, and data is returned
	 * unchanged.
	 */
	public static String encodeData(String data, String codeNM){
		if(codeNM == null) return data;
		String result = null;
		String code = verifyCode(codeNM);
		if(code != null){
			try {
				result = code + new String(data.getBytes(codeNM));
			}catch (UnsupportedEncodingException e) {
				logging(LOG_CODE_EXPT,CLASSNAME,"encodeData","Fail to get bytes value from the given string");
				if(DEBUG){
					logging(LOG_CODE_EXPT,CLASSNAME,"encodeData","Exception Message Start =================");
					e.printStackTrace();
					logging(LOG_CODE_EXPT,CLASSNAME,"encodeData","Exception Message End ===================");
				}
				return data;
			} 
		}else return data;
		return result;
	}
	
	/**
	 * Only the first escape found is handled, and \C is searched before \M, so a string holding a
	 * \C sequence never reaches the \M branch even when that \C escape is unknown. Example: for
	 * "ab" + CODE_LATP1[0] + "xyz", index is 2, the prefix "ab" is kept, and "xyz" is reread from
	 * its default-charset bytes as ISO-8859-1.
	 */
	public static String decodeData(String data){
		if (data == null) return null;
		int index = -1;
		if((index = data.indexOf("\\C")) > -1){
			
			// indexOf returns -1 when no backslash follows the opening one, which makes endIndex 0
			// and fails the test below.
			int endIndex = data.indexOf("\\",index+1) + 1;
			// Without a closing backslash, or for an escape not in the table, there is no charset
			// and the input is returned unchanged below.
			String code = (endIndex > 0) ? getCode(data.substring(index, endIndex)) : null;
			
			try {
				 // Text before the escape is kept as it is.
				 if (code != null) return data.substring(0, index) + new String(data.substring(endIndex).getBytes(), code);
			} catch (UnsupportedEncodingException e) {
				logging(LOG_CODE_EXPT,CLASSNAME,"decodeData","Fail to get bytes value from the given string");
				if(DEBUG){
					logging(LOG_CODE_EXPT,CLASSNAME,"decodeData","Excpetion Message Start =================");
					e.printStackTrace();
					logging(LOG_CODE_EXPT,CLASSNAME,"decodeData","Excpetion Message End ===================");
				}
			}
		}else if((index = data.indexOf("\\M")) > -1){
			
			// Same steps as the \C branch: the next backslash bounds the escape, and an unknown
			// escape leaves data unchanged.
			int endIndex = data.indexOf("\\",index+1) + 1;
			String code = (endIndex > 0) ? getCode(data.substring(index, endIndex)) : null;
			
			try {
				 if (code != null) return data.substring(0, index) + new String(data.substring(endIndex).getBytes(), code);
			} catch (UnsupportedEncodingException e) {
				logging(LOG_CODE_EXPT,CLASSNAME,"decodeData","Fail to get bytes value from the given string");
				if(DEBUG){
					logging(LOG_CODE_EXPT,CLASSNAME,"decodeData","Excpetion Message Start =================");
					e.printStackTrace();
					logging(LOG_CODE_EXPT,CLASSNAME,"decodeData","Excpetion Message End ===================");
				}
			}
		}else return data;
		// Reached when the escape is unknown or unterminated, or its charset is unsupported.
		return data;
	}
	
	/**
	 * Copies as many leading elements as the shorter array holds and leaves the rest of dest
	 * untouched; returns false only when either array is null. Example: a src of 5 into a dest of
	 * 3 copies indices 0 to 2.
	 */
	public static boolean setStrArrayValue(String[] src, String[] dest){
		if (src == null || dest == null) return false;
		
		if (src.length > dest.length){
			for(int i=0;i<dest.length;i++){
				dest[i] = src[i];
			}
		}else{
			for(int i=0;i<src.length;i++){
				dest[i] = src[i];
			}
		}
		return true;
	}
	
	/******************
	 * String Methods
	 ******************/
	/**
	 * This method converts String array to string for the corresponding HL7 datatype.
	 * @param message string array
	 * @param separator Every HL7 data type has the corresponding separator
	 * @return String value for the HL7 datatype
	 */
	public static String getFieldString(String[] message, String separator){
		// A null array or separator gives an empty string.
		if(message == null || separator == null) return "";
		String result = "";
		int length = message.length;
		// Trailing nulls are dropped so no separators are written for them, while nulls inside the
		// range become empty slots. Example: {"a", null, "b", null} with "^" trims to length 3 and
		// yields "a^^b"; an array of only nulls yields "".
		while(length != 0){
			if(message[length-1] == null)length--;
			else break;
		}
		
		if(length != 0){
			result = (message[0] == null)? "": message[0];
			for(int i=1;i<length;i++){
				result += (message[i] == null)? separator:(separator + message[i]);
			}
		}else result = "";
		
		return result;
	}
	/**
	 * This method separates given string to string array based on the separator
	 * @param data string that will be divided 
	 * @param separator 
	 * @return message string array of message
	 */
	public static String[] split(String data, String separator){
		// The separator is matched as literal text, not as a regular expression, and empty pieces
		// are kept, including leading and trailing ones. Example: "a^^b^" with "^" gives {"a", "",
		// "b", ""}.
		if (data == null || separator == null) return null;
		int startId = 0;
		int endId = data.indexOf(separator);
		// With no separator present, the whole string is the single piece, so a non-null result
		// always has at least one element.
		if (endId == -1) return new String[] {data};
		
		ArrayList alist = new ArrayList();
		do {
			alist.add(data.substring(startId,endId));
			startId = endId + separator.length();
		} while ((endId = data.indexOf(separator,startId)) != -1);
		
		// The text after the last separator is always added, which is why a trailing separator
		// produces a final empty piece.
		alist.add(data.substring(startId));
		
		String[] result = new String[alist.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) alist.get(i);
		}
		alist = null;
		return result;
	}
	
	/***************************
	 * Log generating functions
	 ***************************/
	
	public static void logging(String logCode,String className, String methodName, String memo){
		// Each line has the form date|code|Class.method()|memo. In file mode the file is opened
		// for append and closed on every call, so lines from separate calls accumulate; an
		// IOException is swallowed and the message is lost.
		try{
			if(LOG_DIR == null) System.out.println((new Date(System.currentTimeMillis())) + "|" + logCode + "|" + className + "." + methodName +"()|" + memo);
			else{
				FileWriter fstream = new FileWriter(LOG_DIR, true);
				BufferedWriter out = new BufferedWriter(fstream);
				out.write((new Date(System.currentTimeMillis())) + "|" + logCode + "|" + className + "." + methodName +"()|"+ memo);
				out.newLine();
				out.close();
				fstream.close();
				out = null;
				fstream = null;
			}
		}catch(IOException ex){
		}
	}
}
