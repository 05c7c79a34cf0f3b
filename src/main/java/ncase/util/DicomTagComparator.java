/*
 * Orders DICOM tag strings by group number and then by element number, returning only -1, 0 or 1.
 */
package ncase.util;

import java.util.Comparator;

/**
 * Dicom Tag Sorter.
 */
public class DicomTagComparator implements Comparator {
	
    /**
     * Arguments that are not Strings fail the cast.
     */
    public int compare(Object o1_, Object o2_) {
        String v1 = (String)o1_;
        String v2 = (String)o2_;

        return (compare(v1,v2));
    }	

    public int compare(String v1_, String v2_) {
        int grp1 = DicomDict.getDicomGroup(v1_);
        int grp2 = DicomDict.getDicomGroup(v2_);

        int ele1 = getTagElement(v1_);
        int ele2 = getTagElement(v2_);

        int res1 = grp1 - grp2;
        int res2 = ele1 - ele2;

        if (res1 < 0)
			return -1;
        if (res1 > 0)
			return 1;

        if (res2 < 0)
			return -1;
        if (res2 > 0)
			return 1;
		
        return 0;
    }	
	
    /**
     * Reads the element from the four hex characters at positions 11 to 14; a string that is too
     * short or not hex counts as element 0.
     */
    private int getTagElement(String tag_) {
        try {
                String tagele = tag_.substring(11, 15);
                return (Integer.parseInt(tagele, 16));
        }
        catch (Exception ex) { }

        return 0;
    }
}
