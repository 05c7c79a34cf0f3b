/*
 * Turns a backslash-separated DICOM specific character set value into up to three Java charset
 * names, matching most terms by the registration number they contain. The first term becomes the
 * primary charset, the second the glyph charset and the third the phonetic one; any terms after
 * the third are ignored. The All table lists the same mappings with display labels and alternative
 * terms.
 */
package ncase.util;

/**
 * Utility to map dicom charset names to java charset names
 */

public class DicomCharsets
{

	/**
	 * Each row holds the DICOM term, a display label and the Java charset name; some rows then add
	 * other DICOM terms for the same set.
	 */
	public static final String[][] All =  new String[][]
	{
	  {"ISO_IR 100","Latin 1","ISO8859_1"},
	  {"ISO_IR 101","Latin 2","ISO8859_2"},
	  {"ISO_IR 109","Latin 3","ISO8859_3"},
	  {"ISO_IR 110","Latin 4","ISO8859_4"},
	  {"ISO_IR 144","Cyrillic","ISO8859_5"},
	  {"ISO_IR 127","Arabic","ISO8859_6"},
	  {"ISO_IR 126","Greek","ISO8859_7"},
	  {"ISO_IR 138","Hebrew","ISO8859_8"},
	  {"ISO_IR 148","Latin 5","ISO8859_9"},
	  {"ISO_IR 166","Thai","TIS620"},
	  {"ISO_IR 2022KR","Korean","ISO2022KR","ISO 2022 IR 149","ISO_IR 149"},
	  {"ISO_IR 2022JP","Japanese","ISO2022JP","ISO 2022 IR 47","ISO_IR 47"},
	  {"ISO 2022JP IR 13","Japanese(Katakana)","JisAutoDetect","ISO 2022 IR 13"},
	  {"GB18030","Simplified Chinese","GB18030"},
	  {"ISO_IR 192","Unicode","UTF8"}
	};

	private String charsets;
	private String primaryCharset = null;
	private String glyphCharset = null;
	private String phoneticCharset = null;


    /**
     * Constructor.  Given a list of dicom charsets, this utility method will convert them
     * all to the appropriate java counterparts.
     */

    public DicomCharsets(String charsets1)
    {
        charsets = charsets1;
		// Null or empty input leaves all three getters returning null.
		if (charsets==null || charsets.length()<1) return;

        // parse out the backslash separated charsets
        EmptyStringTokenizer tokens = new EmptyStringTokenizer(charsets,"\\");
        String testVal;
		int counter = 0;
		
       	while (tokens.hasMoreTokens()) {
			// Each term is tested in the order below and the first matching branch wins. A term
			// that matches none keeps its own text, so an unknown name is returned unchanged.
			testVal = tokens.nextToken();
			if (testVal.indexOf("100")>=0) {
				testVal = "ISO8859_1";
			}
			else if (testVal.indexOf("101")>=0) {
				testVal = "ISO8859_2";
			}
			else if (testVal.indexOf("109")>=0) {
				testVal = "ISO8859_3";
			}
			else if (testVal.indexOf("110")>=0) {
				testVal = "ISO8859_4";
				}
			else if (testVal.indexOf("148")>=0) {
				testVal = "ISO8859_9";
			}
			else if (testVal.indexOf("144")>=0) {
				testVal = "ISO8859_5";
				}
			else if (testVal.indexOf("127")>=0) {
				testVal = "ISO8859_6";
			}
			else if (testVal.indexOf("126")>=0) {
				testVal = "ISO8859_7";
			}
			else if (testVal.indexOf("138")>=0) {
				testVal = "ISO8859_8";
			}
			else if (testVal.indexOf("166")>=0) {
				testVal = "TIS620";
			}
			// The 2022 forms come after the single-byte registration numbers, so "ISO 2022 IR 100"
			// reads as ISO8859_1, and before "149", "13" and the rest, which their names also contain.
			else if (testVal.indexOf("2022")>=0) {
				if (testVal.indexOf("KR")>=0 || testVal.indexOf("149") >=0) {
					testVal = "ISO2022KR";
				}
				else if (testVal.indexOf("13")>=0) {
					testVal = "JISAutoDetect";
				}
				// default
				else {
					testVal = "ISO2022JP";
				}
			}
			else if (testVal.indexOf("149")>=0) {
				testVal = "ISO2022KR";
			}
			else if (testVal.indexOf("192")>=0) {
				testVal = "UTF8";
			}
			else if (testVal.indexOf("18030")>=0) {
				testVal = "GB18030";
			}
			else if (testVal.indexOf("8859_1")>=0) {
				testVal = "ISO8859_1";
			}
			else if (testVal.equalsIgnoreCase("ISO_IR 6")) {
				testVal = "ISO8859_1";
			}
			else if (testVal.equalsIgnoreCase("ISO_IR 13")) {
				testVal = "JISAutoDetect";
			}
			// unspecified char set is non-conformant
			else if ("".equals(testVal)) {
				// An empty term maps to ISO8859_1 and is traced together with its position.
				testVal = "ISO8859_1";
				NCaseUI.trace("DicomCharsets","Blank charset @ " + counter + " will use " + testVal,3);
			}

		
			// For example, "ISO_IR 100\ISO 2022 IR 149" gives primary ISO8859_1 and glyph
			// ISO2022KR, and leaves phonetic null. Because of the break after the third term,
			// counter is at most 2 here, so the else branch only ever sets the phonetic charset.
			if (counter==0)
				primaryCharset = testVal;
			else if (counter==1)
				glyphCharset = testVal;
			else
				phoneticCharset = testVal;
			counter++;
			
			// limit of 3 character sets
			if (counter > 2)
				break;
     	}
    }

	public String getPrimary() {
		return primaryCharset;
	}

	public String getGlyph() {
		return glyphCharset;
	}

	public String getPhonetic() {
		return phoneticCharset;
	}
}
