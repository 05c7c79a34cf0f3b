package ncase.util;

import java.util.Set;
import java.util.Vector;

/**
 * Dicom object representing a series thumbnail
 * Provides enough data to identify (at least) the image header with
 * which it was associated
 */
public class ImageThumbnail
implements Dicomizable{

	/**
	 * Array of tag names (keys of exactly 16 characters)
	 * @see getDicomTags()
	 */
	private String[] tags;
	/**
	 * Array of arbitrary-type data (to be translated to dicom data)
	 * @see getDicomValues()
	 */
	private Object[] values;

	/**
	 * Creates the series (single) thumbnail image object
	 */
	public ImageThumbnail(DicomFile dicomFile){

		// Copies only keys exactly 16 characters long; other keys in the file are left out.
		Set keySet = dicomFile.keySet();

		// we'll just fill these up as we loop thru the keys
		Vector tagList = new Vector();
		Vector valueList = new Vector();
		for(Object potentialKey : keySet){
			// The two length tests together mean length equals 16.
			if( null != (String)potentialKey &&
				((String)potentialKey).length() <= 16 && ((String)potentialKey).length() >= 16){

				tagList.add((String)potentialKey);
				valueList.add(dicomFile.get((String)potentialKey));
			}
		}
		// tags[i] and values[i] come from the same key, so both arrays stay aligned and the same
		// length.
		tags = new String[tagList.size()];
		values = new Object[tagList.size()];
		tags = (String[])tagList.toArray(tags);
		values = valueList.toArray(values);
	}

	/**
	 * Implemented interface method returning the thumbnail tag names...
	 * @return tag node names (String[])
	 */
	public String[] getDicomTags(){

		// Returns the internal array, so changes by a caller alter this thumbnail.
		return tags;
	}

	/**
	 * Implemented interface method returning the thumbnail tag data...
	 * @return tag node value (Object[])
	 */
	public Object[] getDicomValues(){

		return values;
	}
}
