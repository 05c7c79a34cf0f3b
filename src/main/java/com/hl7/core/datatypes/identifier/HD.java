package com.hl7.core.datatypes.identifier;

import com.hl7.core.DataManager;

/*
    HD - hierarchic designator

    Some identifiers included in HL7 messages represent entities that have been assigned by two or more assigning
    authorities, hospitals being the most common example. The hierarchic designator data type is used to uniquely
    identify these important assigning entities. This data type can uniquely identifiers for both HL7 and nonHL7
    entities. The first component of the HD data type is a text string uniquely identifying the particular system
    entity. The second component is an identifier of the system entity, and the third component identifiers the
    scheme used to identify the entity.

    HD Components:               <namespace ID (IS)> ^ <universal ID (ST)> ^ <universal ID type (ID)>
*/

public class HD {
    /**
     * When true, getHL7String returns the parsed input unchanged and setters do not change the
     * output.
     */
    private boolean original=false;

    private String namespaceID=null;
    private String universalID=null;
    private String universalIDType=null;
    private String field=null;

    private HD()
    {
    }

    public HD(String namespaceID)
    {
        this.namespaceID=namespaceID;
    }

    public HD(String field, String delimiter)
    {
        parseMessage(field, delimiter);
    }

    private void parseMessage(String field, String delimiter)
    {
        if(field==null || delimiter==null)return;

        original=true;
        this.field=field;

        // Parsing keeps the first three parts; any later parts are ignored but stay in the
        // returned field text.
        String[] strs=DataManager.split(field, delimiter);
        if(strs.length > 2)
            universalIDType=strs[2];
        if(strs.length > 1)
            universalID=strs[1];
        if(strs.length > 0)
            namespaceID=strs[0];

        strs=null;
    }

    public void setNamespaceID(String in_nameID)
    {
        namespaceID=in_nameID;
    }

    /**
     * Both parts are set together because getHL7String writes them only as a pair.
     */
    public void setUniversalID(String in_UnivID, String in_UnIdType)
    {
        universalID=in_UnivID;
        universalIDType=in_UnIdType;
    }

    public String getNamespaceID()
    {
        return namespaceID;
    }

    /**
     * The array holds the universal ID at index 0 and its type at index 1; either may be null.
     */
    public String[] getUniversalID()
    {
        return new String[]{universalID, universalIDType};
    }

    public String getHL7String(String componentSeparator, String subComponentSeparator)
    {
        // A parsed instance is always returned verbatim, even if it was built from fewer than
        // three parts.
        if(original)return field;

        if(namespaceID != null)
            field=namespaceID;
        else
            return "\"\"";

        // If only one of the universal ID and its type is set, neither is written, so "NS^UID"
        // with a null type renders as "NS".
        if(universalID != null && universalIDType != null)
        {
            field += componentSeparator + universalID +
                        componentSeparator + universalIDType;
        }

        return field;
    }

    public static HD newInstance(String namespaceID)
    {
        return new HD(namespaceID);
    }

    public static HD newInstance(String allParts, String delimiter)
    {
        return new HD(allParts, delimiter);
    }

    public static HD newInstance(String namespaceID, String universalID, String universalIDType)
    {
        HD rep = new HD();
        rep.setNamespaceID(namespaceID);
        rep.setUniversalID(universalID, universalIDType);
        return rep;
    }

    public static void main(String[] args)
    {
        HD hd=null;
        // Each assignment replaces the previous instance, so only the three-argument form is
        // printed: "Identifier^Universal ID^Universal ID Type".
        hd=HD.newInstance("Name Space ID^Universal ID^Universal ID Type", "^");
        hd=HD.newInstance("Name Space ID");
        hd=HD.newInstance("Identifier", "Universal ID", "Universal ID Type");
        System.out.println(hd.getHL7String("^", "&"));
        hd=null;
    }
}
