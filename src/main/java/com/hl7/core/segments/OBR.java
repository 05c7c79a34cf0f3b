package com.hl7.core.segments;

import com.hl7.core.datatypes.codevalues.CE;
import com.hl7.core.datatypes.demographics.XCN;
import com.hl7.core.datatypes.identifier.EI;

import java.util.ArrayList;

/*
Description

The OBR or observation report segment is used to transmit information
specific to an order for an examination or battery of examinations.


Usage

To create a segment just create a OBR object.  Assign attributes and then use
toString() to get the HL7 string of the segment.
*/

public class OBR
{
    /**
     * Public so callers can change separators directly; setEncodingCharacters sets all of them
     * except the segment terminator.
     */
    public String fieldSeparator = "|";
    public String componentSeparator = "^";
    public String subComponentSeparator = "&";
    public String repetitionSeparator = "~";
    public String escapeCharacter = "\\";
    public String segmentTerminator = "\r";
    private static final String HEADER = "OBR";
    // Field OBR.1 -- Set ID - OBR
    private String setID = null;
    // Field OBR.2 -- Placer Order Number
    private EI placerOrderNum = null;
    // Field OBR.3 -- Filler Order Number
    private EI fillerOrderNum = null;
    // Field OBR.4 -- Universal Service ID
    private CE uSID = null;
    // Field OBR.13 -- Clinical Information
    private String clinicalInfo = null;
    // Field OBR.16 -- Ordering Provider
    private ArrayList orderProviderList = null;
    // Field OBR.24 -- Diagnostic Code
    private String diagnosticCode = null;
    // Field OBR.22 -- Results Rpt/Status Change - Date/Time
    private String statusChangeDate = null;
    // Field OBR.30 -- Transportation Mode
    private String transportationMode = null;
    // Field OBR.46 -- Comment
    private CE comment = null;
    /**
     * Cache of the last built segment, overwritten by every toString() call.
     */
    private String segment = null;


    public OBR()
    {
    }


    /**
     * Fields are placed by position, so the count of separators between set fields decides which
     * OBR field each value lands in. Unset fields stay empty but keep their separators.
     */
    private void generateSegment()
    {
        segment = HEADER;
        segment += fieldSeparator + ( ( setID != null ) ? setID : "" );
        segment += fieldSeparator + ( ( placerOrderNum != null ) ?
            placerOrderNum.getHL7String( componentSeparator, subComponentSeparator ) : "" );
        segment += fieldSeparator + ( ( fillerOrderNum != null ) ?
            fillerOrderNum.getHL7String( componentSeparator, subComponentSeparator ) : "" );
        segment += fieldSeparator + ( ( uSID != null ) ?
            uSID.getHL7String( componentSeparator, subComponentSeparator ) : "" );
        // Nine separators move from OBR.4 to OBR.13: one closes field 4, and eight more pass the
        // empty fields 5 through 12.
        segment += fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator +
            fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator + ( ( clinicalInfo != null ) ? clinicalInfo : "" );
        // Three separators move from OBR.13 to OBR.16, the ordering provider field.
        segment += fieldSeparator + fieldSeparator + fieldSeparator;
        // The list is only created by addProviderToList, which adds an entry right away, so when
        // it is non-null it has at least one element.
        if( orderProviderList != null )
        {
            segment += ( ( XCN ) orderProviderList.get( 0 ) ).getHL7String( componentSeparator, subComponentSeparator );
            int i, size = orderProviderList.size();
            if( size > 1 )
            {
                for( i = 1; i < size; i++ )
                {
                    // Extra providers are repetitions of OBR.16, joined with the repetition
                    // separator rather than the field separator.
                    segment += repetitionSeparator +( ( XCN ) orderProviderList.get( i ) ).getHL7String( componentSeparator, subComponentSeparator );
                }
            }
        }
        // Six separators reach OBR.22, which holds statusChangeDate. Two more reach OBR.24, which
        // holds diagnosticCode.
        segment += fieldSeparator + fieldSeparator + fieldSeparator +
            fieldSeparator + fieldSeparator + fieldSeparator + ( ( statusChangeDate != null ) ? statusChangeDate : "" ) + fieldSeparator + fieldSeparator + ( ( diagnosticCode != null ) ? diagnosticCode : "" );
        // Six separators move from OBR.24 to OBR.30.
        segment += fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator + ( ( transportationMode != null ) ? transportationMode : "" );
        // Sixteen separators move from OBR.30 to OBR.46, where the comment is written as a CE.
        segment += fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator +
            fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator +
            fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator +
            fieldSeparator + fieldSeparator + fieldSeparator + fieldSeparator +
            ( ( comment != null ) ? comment.getHL7String( componentSeparator, subComponentSeparator ) : "" );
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


    // Set Set ID
    public void setSetID( String value )
    {
        setID = value;
    }


    // Set Placer Order Num
    public void setPlacerOrderNum( String identifier )
    {
        placerOrderNum = EI.newInstance( identifier );
    }


    // Set Filler Order Num
    public void setFillerOrderNum( String identifier )
    {
        fillerOrderNum = EI.newInstance( identifier );
    }


    // Set Service ID Information
    public void setServiceID( String identifier, String text, String system )
    {
        uSID = CE.newInstance( identifier, text, system );
    }


    // Set Clinical Information
    public void setClinicalInfo( String value )
    {
        clinicalInfo = value;
    }


    /**
     * The provider is skipped silently if the id is null, or if both names are null.
     */
    public void addProviderToList( String id, String[] familyName, String givenName )
    {
        XCN xcn;
        if( id == null || ( familyName == null && givenName == null ) )
            return;
        xcn = XCN.newInstance();
        xcn.setID( id, null );
        xcn.setFamilyName( familyName, null );
        xcn.setGivenName( givenName, null );
        if( orderProviderList == null )
            orderProviderList = new ArrayList();
        // Providers are written to OBR.16 in the order they were added.
        orderProviderList.add( xcn );
    }


    // Set Diagnosis Code
    public void setDiagnosticCode( String value )
    {
        diagnosticCode = value;
    }


    // Set Transported By
    public void setTransportationMode( String value )
    {
        transportationMode = value;
    }


    // Set Comment
    public void setComment( String id, String text, String system )
    {
        comment = CE.newInstance( id, text, system );
    }


    // Set Status Change DateTime
    public void setResultsDateTime( String value )
    {
        statusChangeDate = value;
    }


    public String toString()
    {
        generateSegment();
        return( segment );
    }
}
