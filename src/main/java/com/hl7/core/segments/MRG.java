package com.hl7.core.segments;

import com.hl7.core.datatypes.codevalues.CX;
import com.hl7.core.datatypes.demographics.XPN;

import java.util.ArrayList;

/**
 * Merge patient information segment.
 * Contains the prior identifiers needed to merge records: patient ID,
 * alternate patient ID, patient account number, visit number, alternate
 * visit number and patient names.
 */
public class MRG extends Segment {


    // Constant field values
    private static final String HEADER = "MRG";


    // Fields
    private CX patientID = null;
    private CX patientAltID = null;
    private CX patientAccountNum = null;
    private CX visitNum = null;
    private CX altVisitNum = null;
    private ArrayList patientNameList = null;
    private String segment = null;


    /**
     * Generates the segment String using all the parameters
     */
    private void generateSegment() {

        segment = HEADER;

        // Each prior ID is written as an empty field when unset, keeping the name list in field 6.
        segment += (fieldSeparator + ((patientID != null) ? patientID.getHL7String(componentSeparator, subComponentSeparator) : ""));

        segment += (fieldSeparator + ((patientAltID != null) ? patientAltID.getHL7String(componentSeparator, subComponentSeparator) : ""));

        segment += (fieldSeparator + ((patientAccountNum != null) ?
        patientAccountNum.getHL7String(componentSeparator, subComponentSeparator) : ""));

        segment += (fieldSeparator + ((visitNum != null) ? visitNum.getHL7String(componentSeparator, subComponentSeparator) : ""));

        segment += (fieldSeparator + ((altVisitNum != null) ? altVisitNum.getHL7String(componentSeparator, subComponentSeparator) : ""));

        segment += fieldSeparator;

        // Names are joined with the repetition separator, e.g. two names give "name1~name2".
        if (patientNameList != null) {
            // add the first object
            segment += ((XPN)patientNameList.get(0)).getHL7String(componentSeparator, subComponentSeparator) ;
            int size = patientNameList.size();
            if (size > 1){ // if there are more than one XPN objects
                for (int i = 1; i < size; i++) { // repetition repeat
                    segment += (repetitionSeparator + ((XPN)patientNameList.get(i)).getHL7String( componentSeparator,
                    subComponentSeparator));
                }
            }
        }
        segment += segmentTerminator;
    }


    /**
     * Prior Patient Identifier
     * For assigning authority "NHSN" the authority is written as "NHS" and, for a
     * 10 character id, the last character is set as check digit.
     *
     * Note: If id is null, no CX object will be created.
     */
    public void setPatientID(
    String id,
    String checkDigit,
    String assigningAuthority) {

        if (id != null) {
            patientID = CX.newInstance(id, checkDigit, null, assigningAuthority, null);
            // Example: id "1234567890" with "NHSN" gives authority "NHS" and check digit "0";
            // other lengths keep the given checkDigit.
            if ("NHSN".equals(assigningAuthority)) {
                patientID.setAssigningAuthority("NHS");
                if (id.length() == 10) {
                    // last digit
                    patientID.setCheckDigitValue(id.substring(id.length() - 1));
                }
            }
        }
    }


    /**
     * Prior Patient Name
     * Add a patient name to the array. This method can be called repeatedly for several name elements
     */
    public void addPatientNameToList( String[] nameParts, String subComponentSeparator ) {
        // Adds a name if either argument is non-null, so a null nameParts with a separator still
        // adds an entry.
        if (nameParts != null || subComponentSeparator != null) {
            if (patientNameList == null) {
                patientNameList = new ArrayList();
            }
            patientNameList.add(XPN.newInstance(nameParts, subComponentSeparator, null));
        }
    }


    /**
     * Prior Patient Name
     * Add a patient name to the array. This method can be called repeatedly for several name elements
     */
    public void addPatientNameToList(String name) {
        if (name != null) {
            if (patientNameList == null) {
                patientNameList = new ArrayList();
            }
            // Uses this segment's separators, so call setters for encoding characters before
            // adding names this way.
            patientNameList.add(XPN.newInstance(name, componentSeparator, subComponentSeparator));
        }
    }


    /**
     * Prior Patient Name
     * Add a patient name to the array. This method can be called repeatedly for several name elements
     */
    public void addPatientNameToList(XPN xpn) {
        if (xpn != null) {
            if (patientNameList == null) {
                patientNameList = new ArrayList();
            }
            patientNameList.add(xpn);
        }
    }


    /**
     * Prior Patient Account Number
     */
    public void setPatientAccountNumber(
    String id,
    String checkDigit,
    String assigningAuthority) {

        if (id != null) {
            patientAccountNum = CX.newInstance(id, checkDigit, null, assigningAuthority, null);
        }
    }


    /**
     * Prior Patient Alternate ID
     */
    public void setAltPatID(
    String id,
    String checkDigit,
    String assigningAuthority) {

        if (id != null) {
            patientAltID = CX.newInstance(id, checkDigit, null, assigningAuthority, null);
        }
    }


    /**
     * Prior Visit Number
     */
    public void setVisitNum(
    String id,
    String checkDigit,
    String assigningAuthority) {

        if (id != null) {
            visitNum = CX.newInstance(id, checkDigit, null, assigningAuthority, null);
        }
    }


    /**
     * Prior Alternate Visit Number
     */
    public void setAltVisitNum(
    String id,
    String checkDigit,
    String assigningAuthority) {

        if (id != null) {
            altVisitNum = CX.newInstance(id, checkDigit, null, assigningAuthority, null);
        }
    }


    /**
     * Returns the HL7 String of the segment
     * @return String
     */
    public String toString() {

        generateSegment();
        return segment;
    }

}
