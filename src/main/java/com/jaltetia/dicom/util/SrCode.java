/*
 * Coded concepts for the report, each holding a coding scheme, a code value and a meaning. The
 * constructor is private, so the static constants are the only instances, and identity-keyed maps
 * of them work. The lookup groups feed getCodeByMeaning and getCodeByCode, which scan titles, then
 * headings, then elements and return the first match. PARENTAGE maps a heading to the concept used
 * for text items beneath it, and getSequence turns a code into a one-item code sequence.
 */
package com.jaltetia.dicom.util;

import ncase.util.Sequence;
import ncase.util.SequenceItem;

public class SrCode
{
	// Content Identification
	public static final SrCode LANGUAGE_OF_CONTENT_ITEM_AND_DESCENDENTS =
						   new SrCode("DCM", "121049", "Language of Content Item and Descendents");
	public static final SrCode DIAGNOSTIC_IMAGING_REPORT =
						   new SrCode("LN", "18748-4", "Diagnostic Imaging Report");
	
	// Section Headings (and sections)
	public static final SrCode HISTORY =							new SrCode("DCM", "121060", "History");
	public static final SrCode REQUEST =							new SrCode("DCM", "121062", "Request");
	public static final SrCode CURRENT_PROCEDURE_DESCRIPTIONS =		new SrCode("DCM", "121064", "Current Procedure Descriptions");
	public static final SrCode PRIOR_PROCEDURE_DESCRIPTIONS =		new SrCode("DCM", "121066", "Prior Procedure Descriptions");
	public static final SrCode PREVIOUS_FINDINGS =					new SrCode("DCM", "121068", "Previous Findings");
	public static final SrCode FINDINGS =							new SrCode("DCM", "121070", "Findings");
	public static final SrCode IMPRESSIONS =						new SrCode("DCM", "121072", "Impressions");
	public static final SrCode RECOMMENDATIONS =					new SrCode("DCM", "121074", "Recommendations");
	public static final SrCode CONCLUSIONS =						new SrCode("DCM", "121076", "Conclusions");
	public static final SrCode ADDENDUM =							new SrCode("DCM", "121078", "Addendum");
	public static final SrCode INDICATIONS_FOR_PROCEDURE =			new SrCode("DCM", "121109", "Indications for Procedure");
	public static final SrCode PATIENT_PRESENTATION =				new SrCode("DCM", "121110", "Patient Presentation");
	public static final SrCode COMPLICATIONS =						new SrCode("DCM", "121113", "Complications");
	public static final SrCode SUMMARY =							new SrCode("DCM", "121111", "Summary");
	
	// Also containing text elements
	public static final SrCode KEY_IMAGES =							new SrCode("DCM", "121180", "Key Images");
	
	// Generic Text Elements
	public static final SrCode PROCEDURE_DESCRIPTION =				new SrCode("DCM", "121065", "Procedure Description");
	public static final SrCode PREVIOUS_FINDING =					new SrCode("DCM", "121069", "Previous Finding");
	public static final SrCode FINDING =							new SrCode("DCM", "121071", "Finding");
	public static final SrCode IMPRESSION =							new SrCode("DCM", "121073", "Impression");
	public static final SrCode RECOMMENDATION =						new SrCode("DCM", "121075", "Recommendation");
	public static final SrCode CONCLUSION =							new SrCode("DCM", "121077", "Conclusion");
	
	// Modality-specific Text Elements
	public static final SrCode COMPLICATION_OF_PROCEDURE =			new SrCode("SRT", "DD-60002", "Complication of Procedure");
	
	// Lookup groups
	public static final SrCode DIAGNOSTIC_IMAGING_REPORT_TITLES[] =
								{
									DIAGNOSTIC_IMAGING_REPORT
								};
	
	/**
	 * KEY_IMAGES is listed as a heading but has no PARENTAGE entry, so getChild gives null for it.
	 */
	public static final SrCode DIAGNOSTIC_IMAGING_REPORT_HEADINGS[] =
								{
									HISTORY,
									REQUEST,
									CURRENT_PROCEDURE_DESCRIPTIONS,
									PRIOR_PROCEDURE_DESCRIPTIONS,
									PREVIOUS_FINDINGS,
									FINDINGS,
									IMPRESSIONS,
									RECOMMENDATIONS,
									CONCLUSIONS,
									ADDENDUM,
									INDICATIONS_FOR_PROCEDURE,
									PATIENT_PRESENTATION,
									COMPLICATIONS,
									SUMMARY,
									KEY_IMAGES
								};
	
	/**
	 * HISTORY, REQUEST, PATIENT_PRESENTATION and SUMMARY also appear among the headings; lookups
	 * reach the heading-group entry first, which is the same object.
	 */
	public static final SrCode DIAGNOSTIC_IMAGING_REPORT_ELEMENTS[] =
								{
									HISTORY,
									REQUEST,
									PROCEDURE_DESCRIPTION,
									PREVIOUS_FINDING,
									FINDING,
									IMPRESSION,
									RECOMMENDATION,
									CONCLUSION,
									COMPLICATION_OF_PROCEDURE,
									PATIENT_PRESENTATION,
									SUMMARY
								};
	
	/**
	 * Search order for both lookup methods: titles, then headings, then elements.
	 */
	private static final SrCode ALL_CODES[][] = { DIAGNOSTIC_IMAGING_REPORT_TITLES,
												  DIAGNOSTIC_IMAGING_REPORT_HEADINGS,
												  DIAGNOSTIC_IMAGING_REPORT_ELEMENTS };
	
	// Heading to default top content link for heading
	private static final SrCode PARENTAGE[][] =
		{
			{ HISTORY, HISTORY },
			{ REQUEST, REQUEST },
			{ CURRENT_PROCEDURE_DESCRIPTIONS, PROCEDURE_DESCRIPTION },
			{ PRIOR_PROCEDURE_DESCRIPTIONS, PROCEDURE_DESCRIPTION },
			{ PREVIOUS_FINDINGS, PREVIOUS_FINDING },
			{ FINDINGS, FINDING },
			{ IMPRESSIONS, IMPRESSION },
			{ RECOMMENDATIONS, RECOMMENDATION },
			{ CONCLUSIONS, CONCLUSION },
			{ PATIENT_PRESENTATION, PATIENT_PRESENTATION },
			{ COMPLICATIONS, COMPLICATION_OF_PROCEDURE },
			{ SUMMARY, SUMMARY }
		};
	
	private String scheme;
	private String code;
	private String meaning;
	
	private SrCode(String scheme, String code, String meaning)
	{
		this.scheme = scheme;
		this.code = code;
		this.meaning = meaning;
	}
	
	/**
	 * Matches on the code value alone and returns the second entry of the first matching pair.
	 * Codes without a pair, such as ADDENDUM, INDICATIONS_FOR_PROCEDURE or FINDING, give null.
	 */
	public SrCode getChild()
	{
		for(int i = 0; i < PARENTAGE.length; i++)
		{
			SrCode parent[] = PARENTAGE[i];
			if(parent[0].code.equals(code)) return parent[1];
		}
		return null;
	}
	
	/**
	 * Case-sensitive exact match. A null or unlisted meaning returns null, because equals(null) is
	 * false for every entry.
	 */
	public static SrCode getCodeByMeaning(String meaning)
	{
		for(int i = 0; i < ALL_CODES.length; i++)
		{
			SrCode codes[] = ALL_CODES[i];
			for(int j = 0; j < codes.length; j++)
			{
				SrCode currentCode = codes[j];
				if(currentCode.meaning.equals(meaning)) return currentCode;
			}
		}
		return null;
	}
	
	/**
	 * Same scan keyed on the code value, e.g. "121070" gives FINDINGS.
	 */
	public static SrCode getCodeByCode(String code)
	{
		for(int i = 0; i < ALL_CODES.length; i++)
		{
			SrCode codes[] = ALL_CODES[i];
			for(int j = 0; j < codes.length; j++)
			{
				SrCode currentCode = codes[j];
				if(currentCode.code.equals(code)) return currentCode;
			}
		}
		return null;
	}
	
	/**
	 * A null or blank tag returns null. Otherwise it builds one item with scheme, code value and
	 * meaning, and no scheme version.
	 */
	public Sequence getSequence(String tag)
	{
		if(null == tag || "".equals(tag.trim())) return null;
		Sequence codeSq = new Sequence(tag);
		SequenceItem code = Sequence.createItem();
		codeSq.addItem(code);
		code.put("[0x0008][0x0102]", scheme);
		code.put("[0x0008][0x0100]", this.code);
		code.put("[0x0008][0x0104]", meaning);
		return codeSq;
	}
	
	public String getCode()
	{
		return code;
	}
	
	public String getMeaning()
	{
		return meaning;
	}
	
	public String getScheme()
	{
		return scheme;
	}
}
