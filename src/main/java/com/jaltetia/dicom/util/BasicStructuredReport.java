/*
 * Builds a basic text structured report on top of StructuredReport. The constructor copies
 * patient, study and equipment attributes from a source header, and fills series, document, SOP
 * and content-root attributes from generated defaults. Text is added under named headings. Each
 * heading starts as an empty placeholder and becomes a container of text items on its first body.
 * After every addition the whole content sequence is rebuilt from the heading map, in
 * headingsOrder order, with a language item first. Setters for reporter, start time, completion
 * and verification overwrite single attributes or re-serialize their observer sequences.
 */
package com.jaltetia.dicom.util;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.Sequence;
import ncase.util.SequenceItem;

public class BasicStructuredReport extends StructuredReport
{
	/**
	 * Tags copied from the source header by the constructor; a tag with no value in the source is
	 * left unset.
	 */
	public static String PATIENT_MODULE[] =
	{
		"[0x0010][0x0010]", // patName
		"[0x0010][0x0020]", // patId
		"[0x0010][0x0030]", // patBirthDt
		"[0x0010][0x0040]", // patSex
		"[0x0010][0x0032]", // patBirthTm
		"[0x0010][0x1000]", // otherPatId
		"[0x0010][0x1001]", // otherPatName
		"[0x0010][0x4000]"  // patComments
	};
	
	public static String GENERAL_STUDY[] =
	{
		"[0x0020][0x000d]", // studyInstUid
		"[0x0008][0x0020]", // studyDt
		"[0x0008][0x0030]", // studyTm
		"[0x0008][0x0090]", // refPhysician
		"[0x0020][0x0010]", // studyId
		"[0x0008][0x0050]", // accession
		"[0x0008][0x1030]", // studyDesc
		"[0x0008][0x1048]", // physOfRec
		"[0x0008][0x1060]", // nameOfPO
		"[0x0008][0x1110]", // refStudySq
		"[0x0008][0x1032]"  // procedureCode
	};
	
	public static String PATIENT_STUDY[] =
	{
		"[0x0008][0x1080]", // admitDiagnoses
		"[0x0010][0x1010]", // patAge
		"[0x0010][0x1020]", // patSize
		"[0x0010][0x1030]", // patWeight
		"[0x0010][0x2180]", // occupation
		"[0x0010][0x21b0]", // addHist
		"[0x0038][0x0010]"  // admissionId
	};
	
	/**
	 * These tags take their values from getDefaultSrDocSeriesModule rather than the source header,
	 * so series values in the source are ignored.
	 */
	public static String SR_DOC_SERIES[] =
	{
		"[0x0008][0x0060]", // modality
		"[0x0020][0x000e]", // seriesInstUid
		"[0x0020][0x0011]"  // seriesNum
	};
	
	public static String GENERAL_EQUIP[] =
	{
		"[0x0008][0x0070]", // manufacturer
		"[0x0008][0x0080]", // divInstName
		"[0x0008][0x0081]", // divAddr
		"[0x0008][0x1010]", // stationName
		"[0x0008][0x1040]", // divId
		"[0x0008][0x1090]", // modelName
		"[0x0018][0x1000]", // devSerNum
		"[0x0018][0x1020]", // swVersion
		"[0x0018][0x1008]", // gantInSerNum
		"[0x0018][0x1050]", // spatResol
		"[0x0018][0x1200]", // dateTmLastCal
		"[0x0018][0x1201]", // dtTmLastClinical
		"[0x0028][0x0120]"  // pixPaddVal
	};
	
	/**
	 * Filled from getDefaultSrDocGeneralModule, so a new report starts COMPLETE and UNVERIFIED,
	 * stamped with the construction time, with an author entry that has a blank name and
	 * institution.
	 */
	public static String SR_DOC_GENERAL[] =
	{
		"[0x0020][0x0013]", // instanceNumber
		"[0x0040][0xa491]", // completionFlag
		"[0x0040][0xa493]", // verificationFlag
		"[0x0008][0x0023]", // contentDate
		"[0x0008][0x0033]", // contentTime
		"[0x0040][0xa078]"	// author/observer sequence
	};
	
	/**
	 * Filled from getDefaultSopCommonModule, which never sets the character-set tag, so that tag
	 * stays absent.
	 */
	public static String SOP_COMMON[] =
	{
		"[0x0008][0x0016]", // class UID
		"[0x0008][0x0018]", // instance UID
		"[0x0008][0x0005]"  // characterSet
	};
	
	/**
	 * The content sequence is not listed because buildSrContentModule regenerates it on every
	 * change.
	 */
	private static String SR_DOCUMENT_CONTENT[] =
	{
		"[0x0040][0xa040]",	// value type
		"[0x0040][0xa043]",	// concept name id sequence
		"[0x0040][0xa050]",	// continuity of content
		"[0x0040][0xa504]"	// content template sequence
	};
	
	private static String CHANGING_SR_DOCUMENT_CONTENT[] =
	{
		"[0x0040][0xa730]",	// content sequence
	};
	
	/**
	 * Maps each heading SrCode to its item; an empty item means no text yet. Keys compare by
	 * identity, which works because SrCode's static constants are its only instances.
	 */
	private Hashtable headings;
	
	/**
	 * Output order for buildSrContentModule; filled as a side effect of getDefaultHeadingsLookup.
	 */
	private Vector headingsOrder;
	
	public BasicStructuredReport()
	{
		this(new Hdr());
	}
	
	public BasicStructuredReport(Hdr copyFrom)
	{
		// The implicit StructuredReport() call has already set modality to SR; the series defaults
		// below set it again.
		copyFields(PATIENT_MODULE, copyFrom);
		copyFields(GENERAL_STUDY, copyFrom);
		copyFields(PATIENT_STUDY, copyFrom);
		copyFields(SR_DOC_SERIES, getDefaultSrDocSeriesModule());
		copyFields(GENERAL_EQUIP, copyFrom);
		copyFields(SR_DOC_GENERAL, getDefaultSrDocGeneralModule());
		copyFields(SOP_COMMON, getDefaultSopCommonModule());
		copyFields(SR_DOCUMENT_CONTENT, getDefaultSrDocumentContentModule());
		// Both headings and headingsOrder must exist before buildSrContentModule, which
		// dereferences every mapped item. That first build emits only the language item, since
		// every heading starts empty.
		headings = getDefaultHeadingsLookup();
		buildSrContentModule();
	}
	
	
	/**
	 * Registers fourteen headings, each with an empty placeholder, and records them in
	 * headingsOrder in the same sequence. A heading missing here makes addReportBody return false
	 * for it.
	 */
	private Hashtable getDefaultHeadingsLookup()
	{
		Hashtable lookup = new Hashtable();
		headingsOrder = new Vector();
		lookup.put(SrCode.HISTORY, Sequence.createItem());
		headingsOrder.add(SrCode.HISTORY);
		lookup.put(SrCode.REQUEST, Sequence.createItem());
		headingsOrder.add(SrCode.REQUEST);
		lookup.put(SrCode.CURRENT_PROCEDURE_DESCRIPTIONS, Sequence.createItem());
		headingsOrder.add(SrCode.CURRENT_PROCEDURE_DESCRIPTIONS);
		lookup.put(SrCode.PRIOR_PROCEDURE_DESCRIPTIONS, Sequence.createItem());
		headingsOrder.add(SrCode.PRIOR_PROCEDURE_DESCRIPTIONS);
		lookup.put(SrCode.PREVIOUS_FINDINGS, Sequence.createItem());
		headingsOrder.add(SrCode.PREVIOUS_FINDINGS);
		lookup.put(SrCode.FINDINGS, Sequence.createItem());
		headingsOrder.add(SrCode.FINDINGS);
		lookup.put(SrCode.IMPRESSIONS, Sequence.createItem());
		headingsOrder.add(SrCode.IMPRESSIONS);
		lookup.put(SrCode.RECOMMENDATIONS, Sequence.createItem());
		headingsOrder.add(SrCode.RECOMMENDATIONS);
		lookup.put(SrCode.CONCLUSIONS, Sequence.createItem());
		headingsOrder.add(SrCode.CONCLUSIONS);
		lookup.put(SrCode.ADDENDUM, Sequence.createItem());
		headingsOrder.add(SrCode.ADDENDUM);
		lookup.put(SrCode.INDICATIONS_FOR_PROCEDURE, Sequence.createItem());
		headingsOrder.add(SrCode.INDICATIONS_FOR_PROCEDURE);
		lookup.put(SrCode.PATIENT_PRESENTATION, Sequence.createItem());
		headingsOrder.add(SrCode.PATIENT_PRESENTATION);
		lookup.put(SrCode.COMPLICATIONS, Sequence.createItem());
		headingsOrder.add(SrCode.COMPLICATIONS);
		lookup.put(SrCode.SUMMARY, Sequence.createItem());
		headingsOrder.add(SrCode.SUMMARY);
		return lookup;
	}

	/**
	 * Resolves the heading by meaning, e.g. "Findings" gives SrCode.FINDINGS; an unknown or null
	 * heading returns false. Meanings that resolve to codes outside the map, such as "Key Images"
	 * or "Finding", fail in the private overload instead.
	 */
	public boolean addReportBody(String heading, String body)
	{
		SrCode headingAsCode = SrCode.getCodeByMeaning(heading);
		if(null == headingAsCode) return false;
		return addReportBody(headingAsCode, body);
	}
	
	private boolean addReportBody(SrCode headingAsCode, String body)
	{
		SequenceItem headingItem = (SequenceItem)headings.get(headingAsCode);
		if(null == headingItem) return false;
		// The first body for a heading swaps the empty placeholder for a CONTAINER item with an
		// empty content sequence; later calls append to that container.
		if(0 == headingItem.size())
		{
			headingItem = getDefaultContainerItem(headingAsCode);
			headings.put(headingAsCode, headingItem);
		}
		Sequence subItems = (Sequence)headingItem.get("[0x0040][0xa730]");
		// Each call adds one TEXT item, so repeated bodies under one heading become siblings in
		// call order.
		SequenceItem newBodyPart = getDefaultContentSequenceItem(headingAsCode);
		newBodyPart.put("[0x0040][0xa160]", body);
		subItems.addItem(newBodyPart);
		// Re-serializing after every addition keeps the stored bytes in step with all headings
		// filled so far.
		buildSrContentModule();
		return true;
	}
	
	/**
	 * Skips tags whose source value is null rather than storing null, and overwrites any value
	 * already held for a copied tag.
	 */
	private void copyFields(String fields[], Hashtable copyFrom)
	{
		for(int i = 0; i < fields.length; i++)
		{
			String tag = fields[i];
			Object value = copyFrom.get(tag);
			if(null != value)
			{
				put(tag, value);
			}
		}
	}
	
	private void buildSrContentModule()
	{
		remove("[0x0040][0xa730]");
		Sequence contentSequence = new Sequence("[0x0040][0xa730]");
		// The language item always comes first, ahead of any heading.
		contentSequence.addItem(getDefaultLanguageItem());
		for(Enumeration headingsToAdd = headingsOrder.elements(); headingsToAdd.hasMoreElements();)
		{
			SrCode heading = (SrCode)headingsToAdd.nextElement();
			SequenceItem headingItem = (SequenceItem)headings.get(heading);
			// Unfilled headings are skipped; filled ones appear in headingsOrder order, not in the
			// order they were filled.
			if(headingItem.size() > 0)	contentSequence.addItem(headingItem);
		}
		put("[0x0040][0xa730]", contentSequence.getBytes());
	}
	
	/**
	 * Declares English (code eng, scheme ISO639-2, no version) as a HAS CONCEPT MOD code item.
	 */
	private SequenceItem getDefaultLanguageItem()
	{
		SequenceItem languageItem = Sequence.createItem();
		languageItem.put("[0x0040][0xa010]", SRTemplatesDict.HAS_CONCEPT_MOD); // relationship type
		languageItem.put("[0x0040][0xa040]", SRTemplatesDict.CODE); // value type
		languageItem.put("[0x0040][0xa043]", SrCode.LANGUAGE_OF_CONTENT_ITEM_AND_DESCENDENTS.getSequence("[0x0040][0xa043]"));
		languageItem.put("[0x0040][0xa168]", getCodeSequence("[0x0040][0xa168]", "eng", "ISO639-2", null, "English"));
		return languageItem;
	}
	
	private Hashtable getDefaultSrDocSeriesModule()
	{
		Hashtable srSeriesModule = new Hashtable();
		srSeriesModule.put("[0x0008][0x0060]", "SR"); // modality
		srSeriesModule.put("[0x0020][0x000e]", DicomDict.uniqueInstanceID(this));
		srSeriesModule.put("[0x0020][0x0011]", "0"); // seriesNum
		return srSeriesModule;
	}
	
	/**
	 * Concept name is the heading's own code, and its empty content sequence is what addReportBody
	 * fills.
	 */
	private SequenceItem getDefaultContainerItem(SrCode heading)
	{
		SequenceItem headingItem = Sequence.createItem();
		headingItem.put("[0x0040][0xa040]", SRTemplatesDict.CONTAINER);
		headingItem.put("[0x0040][0xa043]", heading.getSequence("[0x0040][0xa043]"));
		headingItem.put("[0x0040][0xa010]", SRTemplatesDict.CONTAINS);
		headingItem.put("[0x0040][0xa050]", SRTemplatesDict.SEPARATE);
		headingItem.put("[0x0040][0xa730]", new Sequence("[0x0040][0xa730]"));
		return headingItem;
	}
	
	/**
	 * The concept name is the heading's child from SrCode.getChild, e.g. FINDINGS gives FINDING;
	 * it is omitted when there is none, as for ADDENDUM.
	 */
	private SequenceItem getDefaultContentSequenceItem(SrCode heading)
	{
		SequenceItem headingItem = Sequence.createItem();
		headingItem.put("[0x0040][0xa010]", SRTemplatesDict.CONTAINS); // relationship type
		headingItem.put("[0x0040][0xa040]", SRTemplatesDict.TEXT); // value type
		SrCode element = heading.getChild();
		if(null != element) headingItem.put("[0x0040][0xa043]", element.getSequence("[0x0040][0xa043]"));
		headingItem.put("[0x0040][0xa160]", "");
		return headingItem;
	}
	
	/**
	 * Date and time come from one Date, so both describe the same instant.
	 */
	private Hashtable getDefaultSrDocGeneralModule()
	{
		Hashtable srDocModule = new Hashtable();
		srDocModule.put("[0x0020][0x0013]", "0"); // instanceNumber
		srDocModule.put("[0x0040][0xa491]", "COMPLETE"); // completionFlag
		srDocModule.put("[0x0040][0xa493]", "UNVERIFIED"); // verificationFlag
		Date now = new Date();
		srDocModule.put("[0x0008][0x0023]", NCaseUI.getNormalizedDate(now)); // contentDate
		srDocModule.put("[0x0008][0x0033]", NCaseUI.getNormalizedTime(now)); // contentTime
		srDocModule.put("[0x0040][0xa078]", getDefaultAuthorObserverSq().getBytes()); // author/observer sequence
		return srDocModule;
	}
	
	/**
	 * Parses the stored author/observer bytes, falling back to the default one-item sequence when
	 * none is stored.
	 */
	private Sequence getAuthorObserverSq()
	{
		byte valueBytes[] = (byte[])get("[0x0040][0xa078]");
		if(null == valueBytes) valueBytes = getDefaultAuthorObserverSq().getBytes();
		return new Sequence("[0x0040][0xa078]", valueBytes);
	}
	
	private Sequence getDefaultAuthorObserverSq()
	{
		Sequence authorObserverSq = new Sequence("[0x0040][0xa078]");
		SequenceItem authorObserverItem = Sequence.createItem();
		authorObserverSq.addItem(authorObserverItem);
		authorObserverItem.put("[0x0040][0xa084]", "PSN"); // PERSON (from DICOM standard)
		authorObserverItem.put("[0x0040][0xa123]", ""); // personName
		authorObserverItem.put("[0x0008][0x0080]", ""); // divInstName
		return authorObserverSq;
	}
	
	private Hashtable getDefaultSopCommonModule()
	{
		Hashtable sopCommonModule = new Hashtable();
		sopCommonModule.put("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.88.11"); // class UID == SR
		sopCommonModule.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(this));
		return sopCommonModule;
	}
	
	/**
	 * Root CONTAINER titled Diagnostic Imaging Report with SEPARATE continuity and one template
	 * item (resource DCMR, id 2000); nested sequences are stored as bytes.
	 */
	private Hashtable getDefaultSrDocumentContentModule()
	{
		Hashtable srDocumentContentModule = new Hashtable();
		srDocumentContentModule.put("[0x0040][0xa040]", SRTemplatesDict.CONTAINER); // valueType
		srDocumentContentModule.put("[0x0040][0xa043]", SrCode.DIAGNOSTIC_IMAGING_REPORT.getSequence("[0x0040][0xa043]").getBytes());
		srDocumentContentModule.put("[0x0040][0xa050]", SRTemplatesDict.SEPARATE); // continuityOfContent
		Sequence templates = new Sequence("[0x0040][0xa504]");
		SequenceItem template = Sequence.createItem();
		templates.addItem(template);
		template.put("[0x0008][0x0105]", "DCMR"); // mappingResource
		template.put("[0x0040][0xdb00]", "2000"); // templateId
		srDocumentContentModule.put("[0x0040][0xa504]", templates.getBytes());
		return srDocumentContentModule;
	}
	
	/**
	 * Updates the first author item, or creates one if the sequence is empty, then writes the
	 * sequence back. Spaces in the name become carets, e.g. "A B C" becomes "A^B^C".
	 */
	public void setReporter(String name, String institution)
	{
		Sequence observerSq = getAuthorObserverSq();
		SequenceItem observer = (observerSq.size() > 0) ? observerSq.getItem(0) : Sequence.createItem();
		if(0 == observerSq.size()) observerSq.addItem(observer);
		observer.put("[0x0040][0xa123]", getHatEncodedName(name)); // personName
		observer.put("[0x0008][0x0080]", institution); // divInstName
		put("[0x0040][0xa078]", observerSq.getBytes());
	}
	
	public void setWhenStarted(Date when)
	{
		put("[0x0008][0x0023]", NCaseUI.getNormalizedDate(when)); // contentDate
		put("[0x0008][0x0033]", NCaseUI.getNormalizedTime(when)); // contentTime
	}
	
	public void setComplete(boolean isComplete)
	{
		if(isComplete) put("[0x0040][0xa491]", "COMPLETE"); // completionFlag
		else put("[0x0040][0xa491]", "PARTIAL"); // completionFlag
	}
	
	public void addReportBody(String reportPart) {}
	
	/**
	 * Passes null for code value, scheme and version, so no organization identifier code is
	 * written.
	 */
	public void verify(String verifyingObserver, String organization, Date verifiedDate)
	{
		verify(verifyingObserver, null, null, null, organization, verifiedDate);
	}
	
	/**
	 * Replaces any earlier verifier sequence with one new item, so a second call discards the
	 * first verifier. The identifier code is added only when value, scheme and version are all
	 * non-null.
	 */
	public void verify(String verifyingObserver,
					   String organizationCodeValue,
					   String organizationCodingSchemeDesignator,
					   String organizationCodingSchemeVersion,
					   String organization,
					   Date verifiedDate)
	{
		put("[0x0040][0xa493]", "VERIFIED"); // verificationFlag
		Sequence observerSq = new Sequence("[0x0040][0xa073]");
		SequenceItem observer = Sequence.createItem();
		observerSq.addItem(observer);
		observer.put("[0x0040][0xa075]", getHatEncodedName(verifyingObserver)); // verifyingObserverName
		if(null != organizationCodeValue && null != organizationCodingSchemeDesignator && null != organizationCodingSchemeVersion)
		{
			Sequence identifierCodeSq = new Sequence("[0x0040][0xa088]");
			SequenceItem identifierCode = Sequence.createItem();
			identifierCodeSq.addItem(identifierCode);
			identifierCode.put("[0x0008][0x0100]", organizationCodeValue);
			identifierCode.put("[0x0008][0x0102]", organizationCodingSchemeDesignator);
			identifierCode.put("[0x0008][0x0103]", organizationCodingSchemeVersion);
			observer.put("[0x0040][0xa088]", identifierCodeSq); // verifyingObserverIdentificationCodeSequence
		}
		observer.put("[0x0040][0xa027]", organization);
		// Date and time strings are concatenated into one datetime value.
		observer.put("[0x0040][0xa030]", NCaseUI.getNormalizedDate(verifiedDate)
										  + NCaseUI.getNormalizedTime(verifiedDate));
		put("[0x0040][0xa073]", observerSq.getBytes());
	}
	
	/**
	 * Every space is replaced, so "A  B" with two spaces becomes "A^^B"; null stays null.
	 */
	private String getHatEncodedName(String name)
	{
		return (null != name) ? name.replace(' ', '^') : null;
	}
	
	/**
	 * Returns null if tag, code value, scheme or meaning is null; the version tag is written only
	 * when a version is given.
	 */
	private Sequence getCodeSequence(String tag, String codeValue,
									  String codingSchemeDesignator, String codingSchemeVersion, String codeMeaning)
	{
		if(null == tag || null == codeValue || null == codingSchemeDesignator || null == codeMeaning) return null;
		Sequence codeSq = new Sequence(tag);
		SequenceItem code = Sequence.createItem();
		codeSq.addItem(code);
		code.put("[0x0008][0x0100]", codeValue); // codeValue
		code.put("[0x0008][0x0102]", codingSchemeDesignator); // codingSchemeDesignator
		if(null != codingSchemeVersion) code.put("[0x0008][0x0103]", codingSchemeVersion); // codingSchemeVersion
		code.put("[0x0008][0x0104]", codeMeaning); // codeMeaning
		return codeSq;
	}
}
