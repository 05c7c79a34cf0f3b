package com.melriria;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnicodeUtil {

	public UnicodeUtil() {
	}

    /**
     * Loads the lines of the language list resource, sorted.
     *
     *@param resource  the resource path, or null for the default one
     *@return   the sorted lines, or null if the resource cannot be found
     *@throws  IOException
     */
    public static Object[] loadDefaultLanguageSet(String resource) throws IOException {
    	// A null path falls back to the default; Class.getResource resolves a relative name like
    	// this one against the com/melriria package directory.
    	if (resource == null) {
    		resource = "resource/language.info";
    	}
    	// The class is looked up once and kept in the shared static cachedClass; a missing
    	// resource gives a null URL, so null is returned rather than an exception thrown.
    	URL url = (cachedClass == null?(cachedClass = classForName("com.melriria.UnicodeUtil")):cachedClass).getResource(resource);
        if (url == null) {
        	return null;
        }
        InputStream is = url.openStream();
        if (is != null) {
        	InputStreamReader ir = new InputStreamReader(is);
        	BufferedReader ib = new BufferedReader(ir);
        	ArrayList alt = new ArrayList();
        	// Lines are read only while the reader reports input ready, then sorted in natural
        	// String order, so the result does not keep the resource's line order.
        	while (ib.ready()) {
        		alt.add(ib.readLine());
        	}
        	Collections.sort(alt);
        	ib.close();
        	ir.close();
        	is.close();
        	return alt.toArray();
        }
        return null;
    }

	public static HashMap loadLocale() {
    	// Keys are locale codes from Locale.toString, e.g. en_US, and values their names in the
    	// default locale; a repeated key keeps the last value.
    	Locale[] lan = DateFormat.getAvailableLocales();
    	if(lan!=null){
    		HashMap hs = new HashMap();
    		for (int i=0;i<lan.length;i++){
    			hs.put(lan[i].toString(),lan[i].getDisplayName());
    		}
    		return hs;
    	}
    	return null;
    }    

	/**
     * Converts the Unicode string into a native encoding string.
     * @param unicodeStr Contains \\uXXXX escapes in the specified
     *    string
     *@return   A encoded string
     */
    public static String UnicodeToString(String unicodeStr) {
	if (unicodeStr != null) {
            Pattern pt = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
            Matcher mch = pt.matcher(unicodeStr);
            while (mch.find()) {
                char in = (char)Integer.parseInt(mch.group(2), 16);
                unicodeStr = doReplace(unicodeStr, mch.group(1), in + "");
            }
            return unicodeStr;
        }
	return null;
    }

    /**
     * Copies the text before each occurrence of sstr, then rstr, then goes on after the
     * occurrence; with no occurrence the source comes back unchanged, e.g. "x-y-z" with "-" and
     * "+" gives "x+y+z".
     */
    private static String doReplace(String src, String sstr, String rstr) {
    	String src_sv = src;
    	String tmpsv = "";
    	int pt = -1;
    	while ((pt = src_sv.indexOf(sstr)) >= 0) {
            if (pt > 0) {
            	tmpsv += src_sv.substring(0, pt);
            }
            tmpsv += rstr;
            src_sv = src_sv.substring(pt + sstr.length());
    	}
		if (tmpsv.length() > 0) {
			return tmpsv + src_sv;
		} else {
			return src_sv;
		}
    }

    /**
     * Converts a string of other native encoding into a string of Unicode
     * encoded sets of upper case hexadecimal digits string.
     *
     *@param strText  String in specified character set
     *@return        String in Unicode
     *@exception UnsupportedEncodingException  if conversion is failed.
     */
    public static String StringToUnicode(String strText)
        throws UnsupportedEncodingException {
	if (strText != null) {
            // The "unicode" charset encodes as UTF-16 with a two-byte byte order mark in front,
            // which the check below finds and skips.
            byte[] bu = strText.getBytes("unicode");
            if (bu != null) {
                boolean maybe = false, maybeIntel = true;
                String intel = "";
                String motorola = "";
                // FE FF (bytes -2, -1) sets maybeIntel so the high byte is written first, while FF
                // FE swaps the pair; with no mark, output starts at byte 0 in stored order.
                if (bu.length >= 2 && ((bu[0] == -2 && bu[1] == -1) || (bu[0] == -1 && bu[1] == -2))) {
                    maybe = true;
                    intel = Integer.toHexString(bu[0] & 0x000000ff).toUpperCase();
                    motorola = Integer.toHexString(bu[1] & 0x000000ff).toUpperCase();
                    if (bu[0] == -2 && bu[1] == -1) {
                        maybeIntel = true;
                    } else {
                        maybeIntel = false;
                    }
                }
                StringBuffer bufReturn = new StringBuffer("");
                int pos = 2;
                if (!maybe) {
                    pos = 0;
                }
                int H, L;
                for (int i = pos; i < bu.length; i = i + 2) {
                    bufReturn.append("\\u");
                    H = bu[i] & 0x000000ff;
                    L = bu[i + 1] & 0x000000ff;
                    intel = Integer.toHexString(H).toUpperCase();
                    motorola = Integer.toHexString(L).toUpperCase();
                    if (maybeIntel) {
                        bufReturn.append(intel.length() == 1 ? "0" + intel : intel);
                        bufReturn.append(motorola.length() == 1 ? "0" + motorola : motorola);
                    } else {
                        bufReturn.append(motorola.length() == 1 ? "0" + motorola : motorola);
                        bufReturn.append(intel.length() == 1 ? "0" + intel : intel);
                    }
                }
                return bufReturn.toString();
            }
	}
	return null;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need not
     * declare it.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static Class cachedClass;
}
