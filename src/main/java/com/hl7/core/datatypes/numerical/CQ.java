/*
 * Holds a quantity with optional units, built either from values or by parsing delimited text.
 * Parsing stores the input text and sets the original flag, so getHL7String returns that text
 * unchanged; otherwise it rebuilds the field from quantity and units, and returns a quoted empty
 * pair when quantity is null. The factory methods return null instead of building when the
 * quantity, the text or the delimiter is null.
 */
package com.hl7.core.datatypes.numerical;

import com.hl7.core.DataManager;
import com.hl7.core.datatypes.codevalues.CE;

/*
    CQ - composite quantity with units

    A quantity together with the units it is expressed in.

    CQ Components:               <quantity> ^ <units (CE)>
*/

public class CQ {
    /**
     * Set only by parsing; once it is true, getHL7String ignores the separators passed to it.
     */
    private boolean original=false;
    private String quantity=null;
    private String field=null;
    private CE units=null;

    protected CQ()
    {
    }

    public CQ(String quantity)
    {
        this.quantity=quantity;
    }

    public CQ(String quantity, CE units)
    {
        this.quantity=quantity;
        this.units=units;
    }

    public CQ(String allPts, String Delimiter)
    {
        parseMessage(allPts, Delimiter);
    }

    private void parseMessage(String field, String delimiter)
    {
        if(field==null || delimiter==null)return;

        original=true;
        this.field=field;

        String[] strs=DataManager.split(field, delimiter);
        // Units take everything after the first delimiter, not just the second part, so for
        // "5^mg^units" with "^" the CE is parsed from "mg^units" and quantity is "5".
        if(strs.length > 1)
            units=CE.newInstance(field.substring(field.indexOf(delimiter) + delimiter.length()), delimiter);
        if(strs.length > 0)
            quantity=strs[0];

        strs=null;
    }

    public String getQuantity()
    {
        return quantity;
    }

    public CE getUnits()
    {
        return units;
    }

    public String getHL7String(String componentSeparator, String subComponentSeparator)
    {
        if(original)return field;

        if(quantity == null) return "\"\"";

        field=quantity;
        if(units != null)
        {
            // The units are written with the subcomponent separator, so their parts follow the
            // quantity as subcomponents of a single component.
            field += componentSeparator + units.getHL7String(subComponentSeparator, subComponentSeparator);
        }
        return field;
    }

    public static CQ newInstance(String quantity)
    {
        if(quantity != null)
            return new CQ(quantity);
        return null;
    }

    public static CQ newInstance(String quantity, CE units)
    {
        if(quantity != null)
            return new CQ(quantity, units);
        return null;
    }

    public static CQ newInstance(String allParts, String delimiter)
    {
        if(allParts==null || delimiter==null)return null;

        return new CQ(allParts, delimiter);
    }
}
