package com.hl7.core.segments;

import com.hl7.core.datatypes.codevalues.CE;
import com.hl7.core.datatypes.demographics.XCN;

import ncase.util.DicomName;

/*
Description

The OBX or observation segment is used to transmit a single observation, or observation
fragment, in each OBX segment.

Usage

To create a segment just create a OBX object.  Assign attributes and then use
toString() to get the HL7 string of the segment.
*/

public class OBX
{
    /**
     * Public so callers can change separators directly. The segment terminator is not covered by
     * setEncodingCharacters.
     */
    public String fieldSeparator = "|";
    public String componentSeparator = "^";
    public String subComponentSeparator = "&";
    public String repetitionSeparator = "~";
    public String escapeCharacter = "\\";
    public String segmentTerminator = "\r";

    private static final String HEADER = "OBX";
    // Field OBX.1 -- Set ID - OBX
    private String setID = "1";
    // Field OBX.2 -- Value Type
    private String valueType = null;
    // Field OBX.3 -- Observation Identifier
    private CE obsID = null;
    // Field OBX.4 -- Observation Sub-ID
    private String subID = null;
    // Field OBX.5 -- Observation Value
    private String value = null;
    // Field OBX.11 -- Observation Result Status
    private String status = null;
    // Field OBX.16 -- Reporter
    private XCN reporter = null;


    private String segment = null;


    public OBX()
    {
        // With no arguments, the value type is "FT", the observation id is "1" and the status is
        // "F". Content and reporter are empty strings.
        this( "FT", "", "1", "", "F", "", "" );
    }


    public OBX( String content, String prefCode )
    {
        this( "FT", content, prefCode, "", "F", "", "" );
    }


    public OBX( String valueType, String content, String prefCode )
    {
        this( valueType, content, prefCode, "", "F", "", "" );
    }


    /**
     * The reporter is always built, even from an empty name, so OBX.16 is always produced by the
     * reporter's own getHL7String.
     */
    public OBX( String valueType, String content, String prefCode,
        String subIDStr, String status, String reporterID, String reporterName )
    {
        DicomName drName;
        // Family name is passed as an array: slot 0 holds the surname and slot 1 is left null.
        String drLastName[] = { "", null };
        // Set the reference vars
        this.valueType = valueType;
        this.value = content;
        this.subID = subIDStr;
        this.status = status;

        reporter = XCN.newInstance();
        // reporterName is split into surname, first name, middle name and title by DicomName. Each
        // part goes into the matching XCN component.
        drName = new DicomName( reporterName );
        drLastName[ 0 ] = drName.getSurname();
        reporter.setFamilyName( drLastName, null );
        reporter.setID( reporterID, null );
        reporter.setGivenName( drName.getFirstName(), null );
        reporter.setMiddleName( drName.getMiddleName(), null );
        reporter.setPrefix( drName.getTitle(), null );
        // Set the Obs ID
        obsID = new CE( prefCode, "", "" );
    }


    // This will generate the OBX Segment of an outbound HL7 Message
    private void generateSegment()
    {
        segment = HEADER;
        // Set ID
        segment += fieldSeparator + ( ( setID != null ) ? setID : "1" );
        // Value Type
        segment += fieldSeparator + ( ( valueType != null ) ? valueType : "" );
        // Observation Identifier
        segment += fieldSeparator + ( ( obsID != null ) ? obsID.getHL7String( componentSeparator, subComponentSeparator ) : "" );
        // Observation Sub-ID
        segment += fieldSeparator + ( ( subID != null ) ? subID : "" );
        // Observation Value
        segment += fieldSeparator + ( ( value != null ) ? value : "" );
        // Units
        // References Range
        // Abnormal Flags
        // Probability
        // Nature of Abnormal Test
        segment += fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator;
        // Observation Result Status
        segment += fieldSeparator + ( ( status != null ) ? status : "" );
        // Date Last Observation Normal Values
        // User Defined Access Checks
        // Date/Time of the Observation
        // Producer's ID
        segment += fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator;
        // Responsible Observer
        segment += fieldSeparator + ( ( reporter != null ) ? reporter.getHL7String( componentSeparator, subComponentSeparator ) : "" );
        segment += segmentTerminator;
    }


    // Set HL7 Encoding Characters
    public void setEncodingCharacters( String fieldSeparator, String componentSeparator, String subComponentSeparator,
        String repetitionSeparator, String escapeCharacter )
    {
        this.fieldSeparator = fieldSeparator;
        this.componentSeparator = componentSeparator;
        this.subComponentSeparator = subComponentSeparator;
        this.repetitionSeparator = repetitionSeparator;
        this.escapeCharacter = escapeCharacter;
    }


    /* -------------------------------------------------------------------------
    *
    *      METHODS BELOW ARE USED TO SET THE VARIABLES FOR THIS SEGMENT
    *
    ------------------------------------------------------------------------- */
    // Set Value Type
    public void setValueType( String value )
    {
        valueType = value;
    }


    // Set Observation ID
    public void setObsID( String id )
    {
        // Replaces the whole observation identifier. Any text or coding system on it is reset to
        // empty.
        obsID = new CE( id, "", "" );
    }


    // Set Observation Sub-ID
    public void setSubID( String value )
    {
        subID = value;
    }


    // Set Observation Value
    public void setValue( String value )
    {
        this.value = value;
    }


    public String toString()
    {
        generateSegment();
        return( segment );
    }
}
