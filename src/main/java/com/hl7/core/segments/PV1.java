package com.hl7.core.segments;

import com.hl7.core.datatypes.codevalues.CX;
import com.hl7.core.datatypes.demographics.XCN;
import com.hl7.core.datatypes.identifier.PL;

import java.util.ArrayList;

import ncase.util.NCaseUI;

/**
 * Builds an HL7 PV1 segment. This class does not extend Segment, so it keeps its own public
 * encoding characters with the defaults shown.
 */
public class PV1 {
  // Encoding characters.
  public String fieldSeparator = "|";
  public String componentSeparator = "^";
  public String subComponentSeparator = "&";
  public String repetitionSeparator = "~";
  public String escapeCharacter = "\\";
  public String segmentTerminator = "\r";

  private static final String HEADER = "PV1";

  private String setID = null;
  /**
   * The patient class is written as "U" unless a caller sets another value. Setting it to null
   * leaves PV1.2 empty.
   */
  private String patientClass = "U";
  private CX preadmitNumber = null;
  private String preadmitNumberStr = null;
  private ArrayList referringDoctorList = null;
  private ArrayList consultingDoctorList = null;
  private PL temporaryLocation = null;

  private String segment = null;


  /**
   * Constructor.
   */
  public PV1() {}


  // ----------------------------------------------------------- Private Methods ---

  /**
   * Generate the PV1 segment as a String.
   */
  private void generateSegment() {
    segment = PV1.HEADER;

    segment += fieldSeparator + (setID != null ? setID : "");

    segment += fieldSeparator + (patientClass != null ? patientClass : "");

    // The three separators close PV1.2 and leave PV1.3 and PV1.4 empty, so PV1.5 follows with no
    // separator of its own.
    segment += fieldSeparator + fieldSeparator + fieldSeparator;  // PV1.3 and 4 are empty

    // PV1.5
    if( NCaseUI.getBoolean("pv1.usePreAdmitString", true) ){
      segment += (preadmitNumberStr != null ? preadmitNumberStr : "");
    } else{
      segment += (preadmitNumber != null ? preadmitNumber.getHL7String(componentSeparator, subComponentSeparator) : "");
    }

    // PV1.6 and 7 are empty
    segment += fieldSeparator + fieldSeparator + fieldSeparator;

    // PV1.8
    if(referringDoctorList != null) {
      // The list is only created when an entry is added, so get(0) always finds one.
      segment += ((XCN)referringDoctorList.get(0)).getHL7String(componentSeparator, subComponentSeparator);

      // Handle XCN repetitions
      int referringDoctorListSize = referringDoctorList.size();
      if( referringDoctorListSize > 1 ) {
        for( int i = 1; i < referringDoctorListSize; i++ ){
          segment += repetitionSeparator + ((XCN)referringDoctorList.get(i)).getHL7String(componentSeparator, subComponentSeparator);
        }
      }
    }

    segment += fieldSeparator; // end of PV1.8

    // PV1.9
    if( consultingDoctorList != null ){
      segment += ((XCN)consultingDoctorList.get(0)).getHL7String(componentSeparator, subComponentSeparator);

      int consultingDoctorListSize = consultingDoctorList.size();
      if( consultingDoctorListSize > 1 ) {
        for( int i = 1; i < consultingDoctorListSize; i++ ){
          segment += repetitionSeparator + ((XCN)consultingDoctorList.get(i)).getHL7String(componentSeparator, subComponentSeparator);
        }
      }
    }

    // PV1.10 is empty
    segment += fieldSeparator + fieldSeparator;

    // PV1.11
    segment += (temporaryLocation != null ? temporaryLocation.getHL7String(componentSeparator, subComponentSeparator) : "");

    segment += segmentTerminator;
  }


  // ----------------------------------------------------------- Public Methods ---

  /**
   * Set HL7 encoding characters, except the segment terminator character.
   *
   * @param fieldSeparator        Field separator.
   * @param componentSeparator    Component separator.
   * @param subComponentSeparator Sub-component separator.
   * @param repetitionSeparator   Repetition separator.
   * @param escapeCharacter       Escape character.
   */
  public void setEncodingCharacters(String fieldSeparator,
                                     String componentSeparator, String subComponentSeparator,
                                     String repetitionSeparator, String escapeCharacter) {
    // The segment terminator is not changed here and stays "\r".
    this.fieldSeparator = fieldSeparator;
    this.componentSeparator = componentSeparator;
    this.subComponentSeparator = subComponentSeparator;
    this.repetitionSeparator = repetitionSeparator;
    this.escapeCharacter = escapeCharacter;
  }


  /**
   * Set the SetID.
   *
   * @param setID The sequence number to set the segment ID to.
   */
  public void setSetID(String setID) {
    this.setID = setID;
  }


  /**
   * PV1.2. Set the patient class.
   *
   * @param patientClass
   */
  public void setPatientClass(String patientClass) {
    this.patientClass = patientClass;
  }


  /**
   * PV1.5. Set the patient pre-admit number.
   *
   * @param id
   * @param identifierCheckDigit
   * @param assigningAuth
   */
  public void setPreadmitNumber(String id, String identifierCheckDigit, String assigningAuth) {
    if(id != null) {
      preadmitNumber = CX.newInstance(id, identifierCheckDigit, null, assigningAuth, null);
    }
  }


  /**
   * PV1.5. Set the patient pre-admit number.
   *
   * @param preadmitNumStr The full pre-admit string.
   */
  public void setPreadmitNumber(String preadmitNumStr) {
    if(preadmitNumStr != null) {
      preadmitNumberStr = preadmitNumStr;
    }
  }


  /**
   * PV1.8. Add a referring doctor.
   *
   * @param doctorID  doctor identifier
   * @param fullName  the full name for doctor.
   * @param initials  the doctor's initials.
   */
  public void addReferrToList(String doctorID, String[] fullName, String initials) {
    // A null ID becomes "" here, so a referrer is kept whenever a name or initials are given.
    // addConsulterToList has no such step and drops entries that have a null ID.
    if (doctorID == null) {
      doctorID = "";
    }

    if (doctorID != null && (fullName != null || initials != null)) {
      XCN xcn = XCN.newInstance();
      xcn.setID(doctorID, null);
      xcn.setFamilyName(fullName, null);
      xcn.setGivenName(initials, null);

      if (referringDoctorList == null) {
        referringDoctorList = new ArrayList();
      }

      referringDoctorList.add(xcn);
    }
  }


  /**
   * PV1.8. Add a referring doctor.
   *
   * @param doctorXCN XCN object doc ref'd
   */
  public void addReferrToList(XCN doctorXCN) {
    if(doctorXCN != null) {
      if(referringDoctorList == null) {
        referringDoctorList = new ArrayList();
      }

      referringDoctorList.add(doctorXCN);
    }
  }


  /**
   * PV1.9. Add a consulting doctor.
   *
   * @param doctorID  doctor identifier
   * @param fullName  the full name for doctor.
   * @param initials  the doctor's initial.
   */
  public void addConsulterToList(String doctorID, String[] fullName, String initials) {
    if (doctorID != null && (fullName != null || initials != null)) {
      XCN xcn = XCN.newInstance();
      xcn.setID(doctorID, null);
      xcn.setFamilyName(fullName, null);
      xcn.setGivenName(initials, null);

      if (consultingDoctorList == null) {
        consultingDoctorList = new ArrayList();
      }

      consultingDoctorList.add(xcn);
    }
  }


  /**
   * PV1.11. Set the temporary location.
   *
   * @param locationString String representation of location
   */
  public void setTemporaryLocation(String locationString) {
    if(locationString != null) {
      temporaryLocation = PL.newInstance(locationString);
    }
  }


  // ----------------------------------------------------------- Overrides ---

  /**
   * Returns the PV1 segment as a string representation.
   *
   * @return The PV1 segment as a string representation.
   */
  public String toString() {
    generateSegment();
    return segment;
  }

}
