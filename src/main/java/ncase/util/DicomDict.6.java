package ncase.util;

import java.net.InetAddress;

public final class DicomDict
{
	public static String COMPANY="1.2.826.0.1.3680043.2.526";

	/**
	 * One counter is shared by instance, patient and accession ids, and each call advances it
	 * once, so two ids made in the same millisecond still differ.
	 */
	public static long nextInstance=1;

	private static String [] CONFIDENTIAL=
	{
		"[0x0010][0x0010]",	/* PatientName */
		"[0x0010][0x0030]",	/* PatientBirthDate */
	};

	/**
	 * is the tag refer to confidential information that
	 * should not be exported insecure, or the document cannot
	 * be "anonymously exported"
	 *
	 * @param tag  the unique string identifier of the dicom node.
	 * @return true if it hold confidential information.
	 */
	public static boolean isConfidential(String tag)
	{
		// Matching is done on the dicom name, so the tag must resolve to one of the two listed
		// names.
		String name=getDicomName(tag);
		for(int i=0; i<CONFIDENTIAL.length; i++)
		{
			if(CONFIDENTIAL[i].equals(name)) return true;
		}
		return false;
	}

	/**
	 * Check if the given datum tag is a dicom date
	 *
	 * @param tag  tag string id of date node.
	 * @return true if the node is a dicom Date node.
	 */
	public static boolean isDate(String tag)
	{
		return "DA".equals(getDicomType(getDicomName(tag)));
	}

	/**
	 * Check if the given datum tag is a dicom time
	 *
	 * @param tag  tag string id of Time node.
	 * @return true if the node is a dicom Time node.
	 */
	public static boolean isTime(String tag)
	{
		return "TM".equals(getDicomType(getDicomName(tag)));
	}

	/**
	 * Check if the given datum tag is a dicom name (string formated
	 * for firstname, middlename, last name, initial and prefix fields.
	 * @param tag  tag string id of PN node.
	 * @return true if the node is a dicom PN node.
	 */
	public static boolean isName(String tag)
	{
		return "PN".equals(getDicomType(getDicomName(tag)));
	}

	/**
	 * Check if node is an address element
	 *
	 * @param tag  tag string id of the key-value node
	 * @return true if the subelements hold address related information.
	 */
	public static boolean isAddress(String tag)
	{
		String name=getDicomName(tag);
		if("[0x0010][0x1040]".equals(name) /* addr */ ||
			"[0x0008][0x0092]".equals(name) /* country of res */)
			return true;
		return false;
	}

	/**
	 * Return an globally unique instance uid
	 *
	 * @param obj the object used as digest to create uniqueuid;
	 *            a hashcode of the object is used and timestamp.
	 * @return the new instance uid, at most 64 characters long.
	 */
	public static String uniqueInstanceID(Object obj)
	{
		String uid=Integer.toString(System.identityHashCode(obj))+"."+
			Long.toString(System.currentTimeMillis());

		String nextStr=""+nextInstance;


		// A negative identity hash would bring a minus sign; turning it into a digit leaves only
		// digits and dots.
		uid=DicomDict.getCompanyUID()+"."+uid.replace('-','0');

		// Appending "." or "0." chosen by parity always leaves an even length, e.g. a 41-char uid
		// and counter "7" sum to 42 (even), so "0.7" is added and the result is 44 characters
		// long.
		if(((uid.length()+nextStr.length()) & 1) == 1)
		{
			uid=uid+"."+nextStr;
		}
		else
		{
			uid=uid+"0."+nextStr;
		}

		// DICOM UIDs are limited to 64 characters. The tail is kept so the timestamp and counter
		// survive, and cutting 64 from an even length stays even.
		if(uid.length() > 64) uid=uid.substring(uid.length()-64);
		nextInstance++;
		return uid;
	}

	/**
	 * Return an globally unique uid, that is suitable for
	 * patient ids.
	 *
	 * @param obj the object used as digest to create uniqueuid;
	 *            a hashcode of the object is used and timestamp.
	 * @return the new patient id, prefixed with "99".
	 */
	public static String uniquePatientID(Object obj)
	{
		String patid=Integer.toString(System.identityHashCode(obj))+
			Long.toString(System.currentTimeMillis())+nextInstance;

		nextInstance++;
		// can only contain numbers...
		patid.replace('-','0');
		// Only the last 14 characters are kept, the end with the counter, so with the "99" prefix
		// the id is at most 16 characters.
		if(patid.length() > 14) patid=patid.substring(patid.length()-14);
		return "99"+patid;
	}

	/**
	 * Return an globally unique uid, that is suitable for
	 * accession numbers, using the local host as digest.
	 *
	 * @return the new accession number.
	 */
	public static String uniqueAccessionNumber()
	{
		// falls back to the timestamp when the local host is not available
		Object obj=new Long(System.currentTimeMillis());
		try
		{
			// Only the identity hash of this freshly built string is used, not its content, so the
			// host name changes the id no more than any other object would.
			obj=InetAddress.getLocalHost().toString();
		}
		catch(Exception e) { }

		return uniqueAccessionNumber(obj);
	}

	/**
	 * Return an globally unique uid, that is suitable for
	 * accession number.
	 *
	 * @param obj the object used as digest to create uniqueuid;
	 *            a hashcode of the object is used and timestamp.
	 * @return the new accession number, at most 16 characters long.
	 */
	public static String uniqueAccessionNumber(Object obj)
	{
		String patid=uniquePatientID(obj);

		if(patid.length() > 16) patid=patid.substring(patid.length()-16);
		return patid;
	}

	/**
	 * Check if the given vr is a numerical vr.
	 *
	 * @param vr  the value representation
	 * @return yes if the vr is a numerical vr
	 */
	public static boolean isNumericalType(String vr)
	{
		// DS and IS also count as string types in isStringType.
		if(vr==null) return false;
		else if(vr.equals("DS")) return true;
		else if(vr.equals("IS")) return true;
		else if(vr.equals("US")) return true;
		else if(vr.equals("SS")) return true;
		else if(vr.equals("UL")) return true;
		return false;
	}

	/**
	 * Check if the given vr is a string vr.
	 *
	 * @param vr  the value representation
	 * @return yes if the vr is a string vr
	 */
	public static boolean isStringType(String vr)
	{
		if(vr==null) return false;
		else if(vr.equals("DS")) return true;
		else if(vr.equals("IS")) return true;
		else if(vr.equals("AS")) return true;
		else if(vr.equals("LO")) return true;
		else if(vr.equals("SH")) return true;
		else if(vr.equals("CS")) return true;
		else if(vr.equals("PN")) return true;
		else if(vr.equals("DA")) return true;
		else if(vr.equals("TM")) return true;
		else if(vr.equals("DT")) return true;
		else if(vr.equals("UI")) return true;
		else if(vr.equals("ST")) return true;
		else if(vr.equals("AE")) return true;
		else if(vr.equals("UT")) return true;
		else if(vr.equals("LT")) return true;

		return false;
	}

	/**
	 * Check if the given vr is a valid know dicom vr.
	 */
	public static boolean isValidVR(String vr)
	{
		if(vr==null) return false;
		else if(vr.equals("DS")) return true;
		else if(vr.equals("IS")) return true;
		else if(vr.equals("AS")) return true;
		else if(vr.equals("LO")) return true;
		else if(vr.equals("SH")) return true;
		else if(vr.equals("CS")) return true;
		else if(vr.equals("PN")) return true;
		else if(vr.equals("DA")) return true;
		else if(vr.equals("TM")) return true;
		else if(vr.equals("DT")) return true;
		else if(vr.equals("UI")) return true;
		else if(vr.equals("ST")) return true;
		else if(vr.equals("AE")) return true;
		else if(vr.equals("UT")) return true;
		else if(vr.equals("FD")) return true;
		else if(vr.equals("FL")) return true;
		else if(vr.equals("OB")) return true;
		else if(vr.equals("OW")) return true;
		else if(vr.equals("SQ")) return true;
		else if(vr.equals("UN")) return true;
		else if(vr.equals("SL")) return true;
		else if(vr.equals("UL")) return true;
		else if(vr.equals("SS")) return true;
		else if(vr.equals("US")) return true;
		else if(vr.equals("AT")) return true;
		else if(vr.equals("LT")) return true;
		return false;
	}

	/**
	 * Check if the given string is a valid UID: only digits and
	 * single dots.
	 */
	public static boolean isUID(String uid)
	{
		if(uid==null || uid.length()<1) return false;
		// At lest 1 char
		if(uid.indexOf("..")>=0) return false;
		// Do not accept ".." occurences.

		for(int i=0; i<uid.length(); i++)
		{
			char c=uid.charAt(i);
			if(c=='.') continue;
			if(c<'0' || c>'9') return false;
		}
		return true;
	}

	/**
	 * checks if this is a valid "Patient Orientation type" or not:
	 * three characters with a backslash in the middle.
	 */
	public static boolean isPatientOrientationCode(String orientation)
	{
		if(orientation==null || orientation.length()!=3) return false;
		// Only the length and the backslash position are checked, not the letters around it.
		if(orientation.indexOf("\\")!=1) return false;
		return true;
	}

	/**
	 *
	 * try to decode a buffer using the given character set.
	 *
	 * @return if charset is not supported the uses default charset.
	 */
	public static String getDecodedString(byte [] buffer, String charset)
	{
		// Decodes the whole buffer; a null buffer throws here.
		return getDecodedString(buffer, 0, buffer.length, charset);
	}
	/**
	 *
	 * try to decode a buffer using the given character set.
	 *
	 * @return if charset is not supported the uses default charset.
	 */
	public static String getDecodedString(byte [] buffer,
						  int off, int bufLen, String charset)
	{
		// A null charset skips straight to the platform default decoding.
		if(charset!=null)
		{
			try
			{
				return new String(buffer, off, bufLen, charset);
			}
			catch(Exception e)
			{
				// The failure is traced at level 3 together with the text decoded the default way,
				// and decoding then falls through to that default.
				NCaseUI.trace("DicomDict",
					      ("getDecodedString using "+charset+
					       " Failed:"+e+
					       "<"+new String(buffer, off, bufLen)+">"),3);
			}
		}

			return new String(buffer, off, bufLen);

	}

	/**
	 * Is the given tag name to be decoded using the charset specified in the
	 * charset node.
	 */
	public static boolean isCharSetDependent(String tag)
	{
		String type=getDicomType(tag);
		if("PN".equals(type) ||
			"ST".equals(type) ||
			"LT".equals(type) ||
			"SH".equals(type) ||
			"UT".equals(type) ||
			"LO".equals(type)) return true;
		return false;
	}
	/**
	 * takes the type as parameter or any possible type value
	 * for that attribute.
	 */
	public static boolean hasExtendedLength(String vr)
	{
		if( "OB".equals(vr) ||
			"OW".equals(vr) ||
			"SQ".equals(vr) ||
			"UN".equals(vr))
			return true;

		return false;
	}
	/**
	 * return the company identifier used to create UID used in this vm
	 */
	public static String getCompanyUID()
	{
		return COMPANY;
	}

	/**
	 * set the company identifier used to create UID used in this vm
	 */
	public static void setCompanyUID(String companyUID)
	{
		// Takes effect for every later uniqueInstanceID call in this VM and is not checked with
		// isUID.
		COMPANY=companyUID;
	}

	/**
	 * This functions splits a list of attributes contained in a string
	 * onto a list of tag. The string is only split when its length is a
	 * multiple of the tag length.
	 *
	 * @param attrList  a list of attribute tags [0x0000][0x0000] concatenated
	 * @return a String array that in which the attrList has been split.
	 */
	public static String [] splitDicomTagList(String attrList)
	{
		int len=attrList.length();
		// Sixteen is the length of one "[0x0000][0x0000]" tag, e.g. a 48-char list splits into
		// three tags.
		int tlen=16;
		String [] list;
		if(len>tlen && (len%tlen)==0)
		{
			list=new String[len/tlen];
			for(int i=0; i<list.length; i++)
			{
				list[i]=attrList.substring(i*tlen,(i+1)*tlen);
			}
		}
		else
		{
			// A single tag, an empty string, or a length that is not a multiple of 16 comes back
			// unsplit as a one-element array. A null list throws before this point.
			list=new String [] {attrList};
		}
		return list;
	}
}
