/*
 * Builds one ORC common-order segment as delimited text. Setters and add-methods fill private
 * fields, and toString calls generateSegment to rebuild the string from them on every call, so
 * later changes always show up. Timestamp and quantity/timing values take the component separators
 * in force when they are set, while every other field reads them during generation. So
 * setEncodingCharacters should run before setQuantityTiming, setTransactionTime or
 * setEffectiveDateTime. The four person lists are created on their first add and hold XCN objects,
 * written as repetitions of one field.
 */
package com.hl7.core.segments;

import com.hl7.core.datatypes.codevalues.CE;
import com.hl7.core.datatypes.datetime.TS;
import com.hl7.core.datatypes.demographics.XCN;
import com.hl7.core.datatypes.identifier.EI;
import com.hl7.core.datatypes.timeseries.TQ;

import java.util.ArrayList;

/*
Description

The ORC or common order segment is used to transmit fields that are
common to all orders.

Usage

To create a segment just create a ORC object.  Assign attributes and then use
toString() to get the HL7 string of the segment.
*/

public class ORC
{
    /**
     * Public and read during generation, so changing them directly after setting values still
     * changes the output. setEncodingCharacters leaves segmentTerminator alone.
     */
    public String fieldSeparator = "|";
    public String componentSeparator = "^";
    public String subComponentSeparator = "&";
    public String repetitionSeparator = "~";
    public String escapeCharacter = "\\";
    public String segmentTerminator = "\r";
    private static final String HEADER = "ORC";

    /**
     * Defaults written as fields 1, 5 and 6 unless a setter replaces them; setting one to null
     * leaves its field empty.
     */
    private String orderControl = "NW";
    private String statusFlag = "SC";
    private EI placerOrderNum = null;
    private EI fillerOrderNum = null;
    private EI placerOrderGrp = null;
    private String responseFlag = "D";
    private TQ quantityTiming = null;
    private TS transactionTime = null;
    /**
     * Lazily created by the add methods, which add an element right after creating a list. So a
     * non-null list is never empty, and generateSegment's get(0) relies on that.
     */
    private ArrayList enteredBy = null;
    private ArrayList verifiedBy = null;
    private ArrayList orderProvider = null;
    private ArrayList actionBy = null;
    private TS effectiveTime = null;
    private CE reason = null;

    /**
     * Cache overwritten by each generateSegment call; toString returns it.
     */
    private String segment = null;


    public ORC()
    {
        // Field 9 is filled by default; only setTransactionTime replaces it.
        this.transactionTime = TS.newInstance();
    }


    /**
     * Each separator opens the next field, so blank fields are written as bare separators. With no
     * setters called, the output is ORC|NW||||SC|D||| followed by the default timestamp text, then
     * eight field separators and the terminator.
     */
    private void generateSegment()
    {
        segment = HEADER;
        segment += fieldSeparator + ( ( orderControl != null ) ?
            orderControl : "" );
        segment += fieldSeparator + ( ( placerOrderNum != null ) ?
            placerOrderNum.getHL7String( componentSeparator, subComponentSeparator ) : "" );
        segment += fieldSeparator + ( ( fillerOrderNum != null ) ?
            fillerOrderNum.getHL7String( componentSeparator, subComponentSeparator ) : "" );
        segment += fieldSeparator + ( ( placerOrderGrp != null ) ?
            placerOrderGrp.getHL7String( componentSeparator, subComponentSeparator ) : "" );
        segment += fieldSeparator + ( ( statusFlag != null ) ?
            statusFlag : "" );
        segment += fieldSeparator + ( ( responseFlag != null ) ?
            responseFlag : "" );
        segment += fieldSeparator + ( ( quantityTiming != null ) ?
            quantityTiming.getHL7String( componentSeparator, subComponentSeparator ) : "" );
        // The first separator leaves field 8 empty; transactionTime fills field 9.
        segment += fieldSeparator + fieldSeparator + ( ( transactionTime != null ) ?
            transactionTime.getHL7String( componentSeparator, subComponentSeparator ) : "" );
        // Opens field 10. Each list below is written as its first entry, then the repetition
        // separator before every later entry.
        segment += fieldSeparator;

        // ORC 10 - Entered By
        if( enteredBy != null )
        {
            segment += ( ( XCN ) enteredBy.get( 0 ) ).getHL7String( componentSeparator, subComponentSeparator );
            int i, size = enteredBy.size();
            if( size > 1 )
            {
                for( i = 1; i < size; i++ )
                {
                    segment += repetitionSeparator +( ( XCN ) enteredBy.get( i ) ).getHL7String( componentSeparator, subComponentSeparator );
                }
            }
        }

        segment += fieldSeparator;

        // ORC 11 - Verified By
        if( verifiedBy != null )
        {
            segment += ( ( XCN ) verifiedBy.get( 0 ) ).getHL7String( componentSeparator, subComponentSeparator );
            int i, size = verifiedBy.size();
            if( size > 1 )
            {
                for( i = 1; i < size; i++ )
                {
                    segment += repetitionSeparator +( ( XCN ) verifiedBy.get( i ) ).getHL7String( componentSeparator, subComponentSeparator );
                }
            }
        }

        segment += fieldSeparator;

        // ORC 12 - Order Provider
        if( orderProvider != null )
        {
            segment += ( ( XCN ) orderProvider.get( 0 ) ).getHL7String( componentSeparator, subComponentSeparator );
            int i, size = orderProvider.size();
            if( size > 1 )
            {
                for( i = 1; i < size; i++ )
                {
                    segment += repetitionSeparator +( ( XCN ) orderProvider.get( i ) ).getHL7String( componentSeparator, subComponentSeparator );
                }
            }
        }

        // Fields 13 and 14 stay empty; the third separator opens field 15.
        segment += fieldSeparator + fieldSeparator +
             fieldSeparator;

        // ORC 15 - Effective Date
        if( effectiveTime != null )
        {
            segment += effectiveTime.getHL7String( componentSeparator, subComponentSeparator );
        }

        segment += fieldSeparator;

        // ORC 16 - Reason
        if( reason != null )
        {
            segment += reason.getHL7String( componentSeparator, subComponentSeparator );
        }

        // Opens field 17, which is always written even if actionBy is null.
        segment += fieldSeparator;

        // ORC 19 - Action By
        if( actionBy != null )
        {

            // The two separators for fields 18 and 19 are written only when actionBy is set, so
            // without it the segment ends at field 17.
            segment += fieldSeparator;
            segment += fieldSeparator;
            segment += ( ( XCN ) actionBy.get( 0 ) ).getHL7String( componentSeparator, subComponentSeparator );
            int i, size = actionBy.size();
            if( size > 1 )
            {
                for( i = 1; i < size; i++ )
                {
                    segment += repetitionSeparator +( ( XCN ) actionBy.get( i ) ).getHL7String( componentSeparator, subComponentSeparator );
                }
            }
        }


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


// Set Order Control
    public void setOrderControl( String value )
    {
        orderControl = value;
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


// Set Placer Order Group
    public void setPlacerOrderGrp( String identifier )
    {
        placerOrderGrp = EI.newInstance( identifier );
    }


// Set Status Flag
    public void setStatusFlag( String value )
    {
        statusFlag = value;
    }


// Set Response Flag
    public void setResponseFlag( String value )
    {
        responseFlag = value;
    }


// Set Quantity/Timing
    public void setQuantityTiming( String value, String schedule )
    {
        // The current separators are captured now; a later setEncodingCharacters call does not
        // change how this value was built.
        quantityTiming = TQ.newInstance( value, schedule, componentSeparator, subComponentSeparator );
    }


// Set Transaction Time
    public void setTransactionTime( String value )
    {
        // Same timing as setQuantityTiming: the separators in force at this call are the ones
        // used.
        transactionTime = TS.newInstance( value, componentSeparator, subComponentSeparator );
    }


    // Set DateTime
    public void setEffectiveDateTime( String value )
    {
        effectiveTime = TS.newInstance( value, componentSeparator, subComponentSeparator );
    }


// Set Entered By

    /** add a new Entered By provider to the Enterer List
     * @param id - id value
     * @param familyName - family name
     * @param givenName - given name
     */
    public void addEntererToList( String id, String[] familyName, String givenName )
    {
        XCN xcn;
        // Skips the add when there is no id, or when both name parts are missing; one name is
        // enough.
        if( id == null || ( familyName == null && givenName == null ) )
            return;
        xcn = XCN.newInstance();
        xcn.setID( id, null );
        xcn.setFamilyName( familyName, null );
        xcn.setGivenName( givenName, null );
        if( enteredBy == null )
            enteredBy = new ArrayList();
        enteredBy.add( xcn );
    }


    /** add a new Entered By provider to the Enterer List
     * @param xcn
     */
    public void addEntererToList( XCN xcn )
    {
        // Null is ignored, so no list is created just for it.
        if( xcn != null )
        {
            if( enteredBy == null )
                enteredBy = new ArrayList();
            enteredBy.add( xcn );
        }
    }


// Set Verified By
    public void addVerifierToList( XCN xcn )
    {
        if( xcn != null )
        {
            if( verifiedBy == null )
                verifiedBy = new ArrayList();
            verifiedBy.add( xcn );
        }
    }


// Set Provider
    public void addProviderToList( XCN xcn )
    {
        // Unlike addEntererToList and addVerifierToList, this adds whatever it is given without a
        // null check.
        if( orderProvider == null )
            orderProvider = new ArrayList();
        orderProvider.add( xcn );
    }


// Set Action By
    public void addActionByToList( XCN xcn )
    {
        if( actionBy == null )
            actionBy = new ArrayList();
        actionBy.add( xcn );
    }


    /** add a new provider to the Order Provider List
     * @param id - id value
     * @param familyName - family name
     * @param givenName - given name
     */
    public void addProviderToList( String id, String[] familyName, String givenName )
    {
        XCN xcn;
        // A null id becomes an empty string, so the null test just below never fires. Only a call
        // with both names null is skipped here.
        if( id == null )
            id = "";
        if( id == null || ( familyName == null && givenName == null ) )
            return;
        xcn = XCN.newInstance();
        xcn.setID( id, null );
        xcn.setFamilyName( familyName, null );
        xcn.setGivenName( givenName, null );
        // Uses the XCN overload, so it shares the same lazy list creation.
        addProviderToList( xcn );
    }


// Set Reason
    public void setReason( String code, String name )
    {
        // The third CE component is passed as null.
        reason = new CE( code, name, null );
    }


    public String toString()
    {
        // Regenerates on each call, so the result matches the fields as they are now.
        generateSegment();
        return( segment );
    }
}
