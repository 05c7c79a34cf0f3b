/*
 * Holds a DICOM person name as both decoded text and raw bytes, built either from a byte range
 * with a charset string or from a plain string. Byte input goes through decodeBytes, which splits
 * the value on '=' into groups and decodes each group with its own charset from DicomCharsets. The
 * getters split the decoded text into surname, first, middle, title and suffix. The static
 * getFormattedName methods reorder those parts for display according to the default locale.
 */
package ncase.util;

import java.util.Locale;

public class DicomName {

// Variables ...

    public final static String[] ukTitles = { "", "Mr", "Mrs", "Ms", "Miss", "Rev", "Right Reverend", "Dr", "Prof.", "Sir", "Lady" };
    public final static String[] zhoTitles = { "", "\u5148\u751f", "\u5973\u58eb", "\u5c0f\u59d0", "\u535a\u58eb" };
    public final static String[] otherTitles = { "", "Mr", "Mrs", "Ms", "Miss" };

    /**
     * Decoded name; it is empty rather than null when the input is empty or null.
     */
    private String val = "";
    private byte[] raw = null;
    private String charsets = null;

// Init Routines ...

    public DicomName(byte [] data_, int offset_, int length_, String charsets_) {
		// Copies length_ bytes starting at offset_, so the object keeps its own encoding separate
		// from the caller's buffer; a zero or negative length gives an empty array and an empty
		// name.
		charsets= charsets_;
		if (length_ > 0) {
			raw = new byte[length_];
			System.arraycopy(data_, offset_, raw, 0, length_);
			val = decodeBytes(raw, charsets_);
		}
		else {
			raw = new byte[0];
                        val = "";
		}
    }

    public DicomName(String name_) {
		// Strings are tagged ISO_IR 100, but raw holds the trimmed text encoded with the platform
		// default charset, not with that tag.
		charsets= "ISO_IR 100";
		if (name_ == null) {
			val = "";
			raw = new byte[0];
		}
		else {
			val = name_.trim();
			raw = (val.getBytes());
		}
    }

// Info Routines ...

    public String getCharsets() {
		return charsets;
    }
    public String getSurname() {
        return getComponent(0);
    }
    public String getFirstName() {
        return getComponent(1);
    }
    public String getMiddleName() {
        return getComponent(2);
    }
    public String getTitle() {
        return getComponent(3);
    }
    public String getSuffix() {
        return getComponent(4);
    }

    public String getName() {
		return val;
    }

    public byte[] getEncoding() {
		return raw;
    }


    /**
     * <code>decodeBytes</code> converts bytes in DICOM specific character sets to a unicode string.
     * Component groups are separated by '='; the first is decoded with the primary charset,
     * the second with the glyph charset and the third with the phonetic charset.
     */
    private String decodeBytes(byte [] data_, String charsets_) {
		if (data_ == null)
			return "";

		DicomCharsets dcs = new DicomCharsets(charsets_);
		String cu1 = dcs.getPrimary();

		// Without a primary charset, the bytes fall back to the platform default decoding.
		if (cu1 == null) {
			return (new String(data_, 0, data_.length));  // can't handle it..
		}

		String cu2 = dcs.getGlyph();
		// With only one charset, the whole value is decoded in one pass; an unsupported charset
		// name is traced and falls back to the default decoding.
		if (cu2 == null) {
			try {
				return (new String(data_, 0, data_.length, cu1));
			}
			catch (Exception e) {
				NCaseUI.trace("DicomName", "decode unsupported charset " + cu1, 3);
				return (new String(data_, 0, data_.length));  // can't handle it..
			}
		}

		String cu3 = dcs.getPhonetic();
		if (cu3 == null) {
			if (cu2 == null || cu2.trim().length() < 1)
				cu3 = cu1;
			else
				cu3 = cu2;
		}

		int offset = 0;
		String buffer = "";
		int chcu = 0;

		for (int j = 0; j < data_.length; j++) {
			// Each group runs up to and including its '=' byte, or up to the final byte, so the
			// separators stay in the decoded text. For example, A=B=C gives the groups 'A=', 'B='
			// and 'C', decoded with cu1, cu2 and cu3; any fourth group goes back to cu1.
			if ((data_[j] & 0x000000ff) == 0x3d || j == data_.length - 1) { // = or last
				byte[] trans = new byte[j - offset + 1];
				System.arraycopy(data_, offset, trans, 0, trans.length);
				String token;
				String cu_n = null;
				if (chcu == 0)
					cu_n = cu1;
				else if (chcu == 1)
					cu_n = cu2;
				else if (chcu == 2)
					cu_n = cu3;
				else
					cu_n = cu1;

				try {
					token = new String(trans, 0, trans.length, cu_n);
				}
				catch (Exception e) {
					// A failure is traced only when nothing has been decoded yet, so failures in
					// later groups fall back silently.
					if (buffer.length()  < 1)
						NCaseUI.trace("DicomName", "decode unsupported charset " + cu_n, 3);
					token = new String(trans, 0, trans.length);  // can't handle it..
				}
				buffer += token;

				offset = j + 1;
				chcu++;
			}
		}
		
		return (buffer);
    }

	/**
	 * Skips the first iComponentToGet_ tokens and returns the next one. Doe^Jane at index 1 gives
	 * Jane. A value with no caret, such as Jane Doe, is split on spaces, so its surname (index 0)
	 * is Jane. A missing component or any exception from the tokenizer gives an empty string.
	 */
	private String getComponent(int iComponentToGet_){

		String Name = val;
		String delimiter = " ";
		String strComponent = "";

		try{

			if(Name.indexOf("^") >= 0)
				delimiter = "^";

			EmptyStringTokenizer tok = new EmptyStringTokenizer(val,delimiter);

			for(int i = 0;i < iComponentToGet_;i++){
				strComponent = tok.nextToken();
			}

			strComponent = tok.nextToken();

			if(strComponent == null)
				strComponent = "";
		}
		catch(Exception ex){
			strComponent = "";
		}

		return strComponent;
    }

    public String toString() {
		return getName();
    }

// Standard Formatting Routines ...

    public String getFormattedName(boolean bTitle_){

		return getFormattedName(val,bTitle_);
    }
    public static String getFormattedName(String strName_){

		return getFormattedName(strName_,true, false);
    }

    public static String getFormattedName(String strName_,boolean bTitle_){

		return getFormattedName(strName_,bTitle_, false);
    }
    /**
     * A name with fewer than two caret parts is returned whole. Two or three parts use only
     * surname and first name; four or more add middle name and title, and any fifth part is
     * ignored.
     */
    public static String getFormattedName(String strName_,boolean bTitle_, boolean includeMiddleName){

		if(strName_ == null){
			return "";
		}

		EmptyStringTokenizer tok = new EmptyStringTokenizer(strName_,"^");
		String display = "";

		String surname = "";
		String first = "";
		String middle = "";
		String title = "";

		int cntTokens = tok.countTokens();

		Locale locale = Locale.getDefault();

		if(cntTokens < 2)
			display = NCaseUI.fromUnicode(strName_);
		else{
			if(cntTokens >= 4){
				surname = NCaseUI.fromUnicode(tok.nextToken());	
				first = NCaseUI.fromUnicode(tok.nextToken());	
				middle = NCaseUI.fromUnicode(tok.nextToken());
				title = NCaseUI.fromUnicode(tok.nextToken());	
	
				// Only a default locale exactly equal to one of the three Chinese constants gets
				// surname-first order with a mapped title and no spaces.
				if(Locale.CHINESE.equals(locale) || Locale.SIMPLIFIED_CHINESE.equals(locale) || Locale.TRADITIONAL_CHINESE.equals(locale)){
	//               LAST + FIRST + TITLE			
					display = surname + first + getChineseTitle(title);
				}
				else{
	            	// Smith^John^A^Dr gives title, first, middle, surname (Dr John A Smith) when
	            	// includeMiddleName is set, and Dr John Smith otherwise; an empty title leaves
	            	// a leading space.
	            	if(includeMiddleName && middle.length() > 0) {
	            		display = title + " " + first + " " + middle + " " + surname;	
	            	} else {
	            		display = title + " " + first + " " + surname;	
	            	}
				}
			}
			else{
				surname = NCaseUI.fromUnicode(tok.nextToken());
				first = NCaseUI.fromUnicode(tok.nextToken());
	
				if(Locale.CHINESE.equals(locale) || Locale.SIMPLIFIED_CHINESE.equals(locale) || Locale.TRADITIONAL_CHINESE.equals(locale)){
	//               LAST FIRST			
					display = surname + " " + first;
				}
				else{
	//               FIRST LAST			
					display = first + " " + surname;
				}
			}
		}

		// bTitle_ upper-cases the result; it does not add a title.
		if(bTitle_)
			return display.toUpperCase();
		else
			return display;
    }

    /**
     * Maps Mr, Mrs, Ms, Miss and Dr, ignoring case, to entries of zhoTitles, with Mrs and Ms
     * sharing one entry; any other title, including null, is returned unchanged.
     */
    public static String getChineseTitle(String strParam_){

		if("Mr".equalsIgnoreCase(strParam_))
			return DicomName.zhoTitles[1];
		else if("Mrs".equalsIgnoreCase(strParam_) || "Ms".equalsIgnoreCase(strParam_))
			return DicomName.zhoTitles[2];
		else if("Miss".equalsIgnoreCase(strParam_))
			return DicomName.zhoTitles[3];
		else if("Dr".equalsIgnoreCase(strParam_))
			return DicomName.zhoTitles[4];
		else
			return strParam_;
   }
}
