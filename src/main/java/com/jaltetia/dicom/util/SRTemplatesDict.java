/*
 * String values for SR value types, relationship types and continuity of content, which
 * BasicStructuredReport writes into content items as they stand.
 */
package com.jaltetia.dicom.util;

public class SRTemplatesDict
{
	// Value types
	public static String TEXT = "TEXT";
	public static String NUM = "NUM";
	public static String CODE = "CODE";
	public static String DATETIME = "DATETIME";
	public static String DATE = "DATE";
	public static String TIME = "TIME";
	public static String UIDREF = "UIDREF";
	public static String PNAME = "PNAME";
	public static String COMPOSITE = "COMPOSITE";
	public static String IMAGE = "IMAGE";
	public static String WAVEFORM = "WAVEFORM";
	public static String SCOORD = "SCOORD";
	public static String TCOORD = "TCOORD";
	public static String CONTAINER = "CONTAINER";
	
	// Relationship types
	public static String CONTAINS = "CONTAINS";
	/**
	 * Relationship values keep spaces where the constant names use underscores; the spaced form is
	 * what gets written.
	 */
	public static String HAS_PROPERTIES = "HAS PROPERTIES";
	public static String HAS_OBS_CONTEXT = "HAS OBS CONTEXT";
	public static String HAS_ACQ_CONTEXT = "HAS ACQ CONTEXT";
	public static String INFERRED_FROM = "INFERRED FROM";
	public static String SELECTED_FROM = "SELECTED FROM";
	public static String HAS_CONCEPT_MOD = "HAS CONCEPT MOD";
	
	// Continuity of content
	public static String SEPARATE = "SEPARATE";
	public static String CONTINUOUS = "CONTINUOUS";
}
