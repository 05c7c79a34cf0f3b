package com.hl7.core.datatypes.identifier;

import com.hl7.core.DataManager;
import com.hl7.core.datatypes.codevalues.CE;

/*
    VID - version identifier

    The VID data type is used by systems to exchange version/internationalization information. The first component
    of VID is the format version of the HL7 message specifications currently used. The 2nd component of VID
    indicates the internationalization code. The third component of VID indicates the version of the
    internationalization specification in use within the country detailed in the second component.

    VID Components:              <version ID> ^ <internationalization code (CE)> ^
                                 <internationalization version ID (CE)>
*/

public class VID {
    private boolean original=false;
    /**
     * Output stops after this component; for example, versionID with interverID only gives compNum
     * 3 and "2.5^^X".
     */
    private int compNum=0; //Position of the last populated component, 0 if none

    private String versionID=null;
    private String field=null;
    private CE interCode=null;
    private CE interverID=null;

    protected VID()
    {
    }

    public VID(String versionID)
    {
        this.versionID=versionID;
        compNum=compNum<1 && this.versionID != null ? 1 : compNum;
    }

    public VID(String allParts, String delimiter, String subDelimiter)
    {
        parseMessage(allParts, delimiter, subDelimiter);
    }

    public VID(String versionID, CE interCode, CE interverID)
    {
        this.versionID=versionID;
        compNum=compNum<1 && this.versionID != null ? 1 : compNum;
        this.interCode=interCode;
        // Unlike PL, this assigns a fixed position instead of taking the maximum; that works only
        // because the components are set in increasing order.
        compNum=this.interCode==null ? compNum : 2;
        this.interverID=interverID;
        compNum=this.interverID==null ? compNum : 3;
    }

    private void parseMessage(String field, String delimiter, String subDelimiter)
    {
        if(field==null || delimiter==null)return;

        original=true;
        this.field=field;

        // Parts are read from last to first, so compNum ends at 1 for any non-empty input. A
        // parsed instance is returned verbatim, so this value is not used for output.
        String[] strs=DataManager.split(field, delimiter);
        if(strs.length > 2)
        {
            // CE parts are split on the subcomponent delimiter because each CE fills one VID
            // component.
            interverID=CE.newInstance(strs[2], subDelimiter);
            compNum=3;
        }
        if(strs.length > 1)
        {
            interCode=CE.newInstance(strs[1], subDelimiter);
            compNum=2;
        }
        if(strs.length > 0)
        {
            versionID=strs[0];
            compNum=1;
        }

        strs=null;
    }

    public String getHL7String(String componentSeparator, String subComponentSeparator)
    {
        if(original)return field;

        // With no component set, the result is the HL7 null value "".
        if(compNum == 0) return "\"\"";

        field=versionID==null ? "" : versionID;
        if(compNum > 1)
        {
            field += componentSeparator;
            // The CE is written with the subcomponent separator, so its parts stay inside the
            // second component.
            field += interCode==null ? "" : interCode.getHL7String(subComponentSeparator, null);
            if(compNum > 2)
            {
                field += componentSeparator;
                field += interverID==null ? "" : interverID.getHL7String(subComponentSeparator, null);
            }
        }
        return field;
    }

    public static VID newInstance(String versionID)
    {
        if(versionID != null)
            return new VID(versionID);
        return null;
    }

    public static VID newInstance(String allParts, String delimiter, String subDelimiter)
    {
        if(allParts==null || delimiter==null || subDelimiter==null)return null;

        return new VID(allParts, delimiter, subDelimiter);
    }

    public static VID newInstance(String versionID, CE interCode, CE interverID)
    {
        // A null versionID returns null even when both CE values are given.
        if(versionID != null)
            return new VID(versionID, interCode, interverID);
        return null;
    }

    public static void main(String[] args)
    {
    }
}
