package com.hl7.core.segments;

import com.hl7.core.datatypes.codevalues.CX;
import com.hl7.core.datatypes.datetime.TS;
import com.hl7.core.datatypes.demographics.XAD;
import com.hl7.core.datatypes.demographics.XPN;
import com.hl7.core.datatypes.demographics.XTN;

import java.util.ArrayList;

/**
 * Builds an HL7 PID segment from the fields set so far. Encoding characters come from Segment, and
 * the text is rebuilt from scratch on every toString call.
 */
public class PID extends Segment {
  private final static String HEADER = "PID";

  private String setID = null;
  private CX patientID = null;
  private ArrayList patientIDList = null;
  private ArrayList patientNameList = null;
  private TS dob = null;
  private String sex = null;
  private ArrayList patientAddress = null;
  private XTN homePhone = null;
  private XTN businessPhone = null;
  private CX patientAccountNum = null;

  private String segment = null;


  /**
   * Constructor.
   */
  public PID() {}


  // ----------------------------------------------------------- Private Methods ---

  /**
   * Generate the PID segment as a String.
   */
  private void generateSegment() {
    segment = PID.HEADER;

    // Each field is written with the separator in front of it. A null field therefore leaves an
    // empty slot and keeps every later field in its position.
    segment += fieldSeparator + (setID != null ? setID : "");

    segment += fieldSeparator + (patientID != null ? patientID.getHL7String(componentSeparator, subComponentSeparator) : "");

    // PID.3
    segment += fieldSeparator;
    if( patientIDList != null ){
      // The list is only ever created when an element is added, so a non-null list always holds at
      // least one entry and get(0) cannot fail. Entries after the first are joined with the
      // repetition separator, so two IDs give "A~B".
      segment += ((CX)patientIDList.get(0)).getHL7String(componentSeparator, subComponentSeparator);

      int patientIDListSize = patientIDList.size();
      if( patientIDListSize > 1 ){
        for( int i = 1; i < patientIDListSize; i++ ){
          segment += repetitionSeparator + ((CX)patientIDList.get(i)).getHL7String(componentSeparator, subComponentSeparator);
        }
      }
    }

    // PID.4 is empty
    segment += fieldSeparator + fieldSeparator;

    // PID.5
    if(patientNameList != null) {
      // The list holds XPN objects from all three addPatientNameToList overloads, so the cast
      // matches whichever overload was used.
      segment += ((XPN)patientNameList.get(0)).getHL7String(componentSeparator, subComponentSeparator);

      // Handle PN repetitions
      int patientNameListSize = patientNameList.size();
      if( patientNameListSize > 1 ) {
        for( int i = 1; i < patientNameListSize; i++ ){
          segment += repetitionSeparator + ((XPN)patientNameList.get(i)).getHL7String(componentSeparator, subComponentSeparator);
        }
      }
    }

    // PID.6 is empty
    segment += fieldSeparator + fieldSeparator;

    // PID.7
    segment += (dob != null ? dob.getHL7String(componentSeparator, subComponentSeparator) : "");

    // PID.8
    segment += fieldSeparator + (sex != null ? sex : "");

    // PID.9 and 10 are empty
    segment += fieldSeparator + fieldSeparator + fieldSeparator;

    // PID.11
    if(patientAddress != null) {
      segment += ((XAD)patientAddress.get(0)).getHL7String(componentSeparator, subComponentSeparator);

      // Handle XAD repetitions
      int addressSize = patientAddress.size();
      if( addressSize > 1 ) {
        for( int i = 1; i < addressSize; i++ ){
          segment += repetitionSeparator + ((XAD)patientAddress.get(i)).getHL7String(componentSeparator, subComponentSeparator);
        }
      }
    }

    // PID.12 is empty
    segment += fieldSeparator + fieldSeparator;

    // PID.13
    segment += (homePhone != null ? homePhone.getHL7String(componentSeparator, subComponentSeparator) : "");

    // PID.14
    segment += fieldSeparator + (businessPhone != null ? businessPhone.getHL7String(componentSeparator, subComponentSeparator) : "");

    // PID.15 to 17 are empty
    segment += fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator;

    // PID.18
    segment += (patientAccountNum != null ? patientAccountNum.getHL7String(componentSeparator, subComponentSeparator) : "");

    // Nothing is written past PID.18. Any trailing fields are left off rather than sent as empty
    // slots.
    segment += segmentTerminator;
  }


  // ----------------------------------------------------------- Public Methods ---

  /**
   * Set the SetID.
   *
   * @param setID The sequence number to set the segment ID to.
   */
  public void setSetID(String setID) {
    this.setID = setID;
  }


  /**
   * PID.2. Set the patient ID and its components.
   *
   * @param idNumber           Identifier number; ie the actual ID.
   * @param identifierCheckDig Check digit if required when auto-assigned.
   * @param assAuthority       Assigning authority; ie. the authority which issued the ID.
   */
  public void setPatientID(String idNumber, String identifierCheckDig, String assAuthority) {
    // A null idNumber is ignored, and any ID set earlier is kept.
    if(idNumber != null) {
      patientID = CX.newInstance(idNumber, identifierCheckDig, null, assAuthority, null);
      // For the "NHSN" authority the CX is written with authority "NHS". A 10-character ID also
      // has its last character copied into the check digit, which overrides any identifierCheckDig
      // passed in. For example, "1234567890" gets check digit "0".
      if( "NHSN".equals(assAuthority) ){
        patientID.setAssigningAuthority("NHS");
        if( idNumber.length() == 10 ){
          patientID.setCheckDigitValue(idNumber.substring(idNumber.length()-1));
        }
      }
    }
  }


  /**
   * PID.3. Add a patient ID and its components to the patient ID list.
   *
   * @param idNumber           Identifier number; ie the actual ID.
   * @param identifierCheckDig Check digit if required when auto-assigned.
   * @param assAuthority       Assigning authority; ie. the authority which issued the ID.
   */
  public void addPatientIDToList(String idNumber, String identifierCheckDig, String assAuthority) {
    if(idNumber != null) {
      if( patientIDList == null )
        patientIDList = new ArrayList();

      CX cx = CX.newInstance(idNumber, identifierCheckDig, null, assAuthority, null);
      // This applies the same "NHSN" rewrite as setPatientID, so PID.2 and PID.3 encode such IDs
      // the same way.
      if( "NHSN".equals(assAuthority) ){
        cx.setAssigningAuthority("NHS");
        if( idNumber.length() == 10 ){
          cx.setCheckDigitValue(idNumber.substring(idNumber.length()-1));
        }
      }
      patientIDList.add(cx);
    }
  }


  /**
   * PID.5 Set the patient name. These are the components for XPN.
   * This method is less 'smart' than other methods, unfortunately.
   * This is because it does not 'know' how many components or subcomponents there
   * are for the XPN data type. It is therefor NOT recommended. Better to use
   * addPatientNameToList(XPN xpn) or addPatientNameToList(String completeName).
   * @param patientName Patient name as array; ie. elements of the array correspond
   * to the components of PID.5.
   * @param nameType    Name type code.
   */
  public void addPatientNameToList(String[] patientName, String nameType) {
    // An entry is added when either argument is non-null, so a name type with a null name array
    // still creates a repetition.
    if (patientName != null || nameType != null) {
      if (patientNameList == null) {
        patientNameList = new ArrayList();
      }

      XPN pn = XPN.newInstance(patientName, nameType, null);
      patientNameList.add(pn);
    }
  }


  /**
   * PID.5. Add a patient name given as a complete HL7 string.
   *
   * @param patientName The complete patient name string.
   */
  public void addPatientNameToList(String patientName) {
    if (patientName != null) {
      if (patientNameList == null) {
        patientNameList = new ArrayList();
      }
      // The string is split with this segment's current separators. Any separator change made
      // later does not re-parse names already added.
      patientNameList.add( XPN.newInstance(patientName, componentSeparator, subComponentSeparator) );
    }
  }


  /**
   * PID.5. Add a patient name with an XPN object.
   *
   * @param patientName XPN object
   */
  public void addPatientNameToList(XPN patientName) {
    if( patientName != null ) {
      if (patientNameList == null) {
        patientNameList = new ArrayList();
      }

      patientNameList.add(patientName);
    }
  }


  /**
   * PID.7. Set the patient DOB as just a timestamp.
   *
   * @param onsetOfIllness The time stamp string.
   */
  public void setPatientDOB(String onsetOfIllness) {
    if(onsetOfIllness != null) {
      // The timestamp string is parsed with the separators in force at call time. A null string
      // leaves any earlier DOB in place.
      dob = TS.newInstance(onsetOfIllness, componentSeparator, subComponentSeparator);
    }
  }


  /**
   * PID.7. Set the patient DOB from its parts.
   *
   * @param year        the year.
   * @param month       the month.
   * @param day         the day.
   * @param hour        the hour.
   * @param minute      the minute.
   * @param second      the second.
   * @param millisecond the millisecond.
   * @param gmtOffset   GMT Offset.
   * @param precision   degree of precision.
   */
  public void setPatientDOB(int year, int month, int day, int hour,
                              int minute,
                              int second,
                              int millisecond,
                              String gmtOffset, String precision) {

    dob = TS.newInstance(year, month, day, hour, minute, second, millisecond, gmtOffset, precision);
  }


  /**
   * PID.8. Set the patient sex.
   *
   * @param sex patient sex.
   */
  public void setPatientSex(String sex) {
    this.sex = sex;
  }


  /**
   * PID.13 and 14. Set the patient contact details.
   *
   * @param homePhone     Home phone number.
   * @param businessPhone Business phone number.
   * @param email         E-mail address, stored with the home phone.
   */
  public void setContactDetails(String homePhone, String businessPhone, String email) {
    // A blank or whitespace-only home number is ignored and does not clear an existing one.
    if(homePhone != null && homePhone.trim().length() > 0)
      this.homePhone = XTN.newInstance(homePhone);

    if(email != null) {
      // An e-mail with no home number creates an empty XTN to hold it, so PID.13 can carry an
      // e-mail alone.
      if( this.homePhone == null )
        this.homePhone = XTN.newInstance("");

      this.homePhone.setEmail(email);
    }

    if(businessPhone != null && businessPhone.trim().length() > 0)
      this.businessPhone = XTN.newInstance(businessPhone);
  }


  /**
   * PID.11. Add a patient address.
   *
   * @param street
   * @param otherDesignation
   * @param city
   * @param province
   * @param postCode
   * @param country
   */
  public void addPatientAddressToList(String street, String otherDesignation, String city, String province, String postCode, String country) {
    // An address is added only when street is non-null, even if the other parts are given.
    if(street != null) {
      XAD xad = XAD.newInstance();
      xad.setAddress(street, null);
      xad.setOtherDesignation(otherDesignation, null);
      xad.setCity(city, null);
      xad.setProvince(province, null);
      xad.setPostCode(postCode, null);
      xad.setCountry(country, null);

      if(patientAddress == null) {
        patientAddress = new ArrayList();
      }

      patientAddress.add(xad);
    }
  }


  /**
   * PID.11. Add a patient address with an XAD object.
   *
   * @param xad Address XAD object.
   */
  public void addPatientAddressToList(XAD xad) {
    if(xad != null) {
      if(patientAddress == null) {
        patientAddress = new ArrayList();
      }

      patientAddress.add(xad);
    }
  }


  /**
   * PID.18. Set the patient account allocated by the facility.
   *
   * @param patientAccountNumber Account number string.
   */
  public void setPatientAccountNumber(String patientAccountNumber, String checkDigit, String assignAuth) {
    if(patientAccountNumber != null) {
      patientAccountNum = CX.newInstance(patientAccountNumber, checkDigit, null, assignAuth, null);
    }
  }


  // -------------------------------------------------------------- Overrides ---

  /**
   * Returns the PID segment as a string representation.
   *
   * @return The PID segment as a string representation.
   */
  public String toString() {
    generateSegment();
    return segment;
  }

}
