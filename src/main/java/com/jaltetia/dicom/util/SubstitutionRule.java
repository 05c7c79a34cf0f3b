package com.jaltetia.dicom.util;

/**
 * Represents a mapping between incoming AE titles and a 
 * substitution tag for values within DICOM datasets.
 *
 */
public class SubstitutionRule {

	/**
	 * Both fields are private and have no accessors.
	 */
	private String tag;
	private String ae;
}
