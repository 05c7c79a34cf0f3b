package ncase.util;

/**
 * Interface implemented by classes that can be dicomized en masse.
 */

public interface Dicomizable {

	/**
	 * Return the DICOM tags relevant to the generating of a header.
	 *
	 * @return	The DICOM tags relevant to generating a header.
	 */

	public String[] getDicomTags();

	/**
	 * Return the values of the DICOM tags required to generate a header.
	 *
	 * @return	The values of the DICOM tags.
	 */

	public Object[] getDicomValues();
}
