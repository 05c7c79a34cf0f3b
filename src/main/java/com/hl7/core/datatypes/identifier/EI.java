package com.hl7.core.datatypes.identifier;

import com.hl7.core.DataManager;

/*
    EI - entity identifier

    The entity identifier data type is used to identify a particular portion of a patient’s medical record as
    specified by its creator. The first component is a simple identifier (ST). The second component of the data
    type is the hierarchic designator, HD.

    EI Components:               <entity identifier (ST)> ^ <namespace ID (IS)> ^ <universal ID (ST)> ^
                                 <universal ID type (ID)>
*/

public class EI {
    /**
     * When true, getHL7String returns the parsed input unchanged, so later setter calls are never
     * reflected in the output.
     */
    private boolean original=false;
    private String entityIdentifier=null;
    private String field=null;

    private HD rest=null;

    protected EI()
    {
    }

    public EI(String entityIdentifier)
    {
        this.entityIdentifier=entityIdentifier;
    }

    public EI(String entity, String delimiter)
    {
        parseMessage(entity, delimiter);
    }

    private void parseMessage(String field, String delimiter)
    {
        if(field==null || delimiter==null)return;

        original=true;
        this.field=field;

        // Components after the entity identifier are passed to HD as separate strings, so the HD
        // is not marked original and rebuilds its own text.
        String[] strs=DataManager.split(field, delimiter);
        // A fifth or later component is dropped; two components give an HD holding only the
        // namespace ID.
        if(strs.length > 3)
            rest=HD.newInstance(strs[1], strs[2], strs[3]);
        else if(strs.length > 2)
            rest=HD.newInstance(strs[1], strs[2], null);
        else if(strs.length > 1)
            rest=HD.newInstance(strs[1]);
        if(strs.length > 0)
            entityIdentifier=strs[0];

        strs=null;
    }

    public void setEntityIdentifier(String in_entityIdentifier)
    {
        entityIdentifier=in_entityIdentifier;
    }

    public void setHDValue(HD in_hd)
    {
        rest=in_hd;
    }

    public String getEntityIdentifier()
    {
        return entityIdentifier;
    }

    public HD getHDValue()
    {
        return rest;
    }

    public String getHL7String(String componentSeparator, String subComponentSeparator)
    {
        // Output for a parsed instance is the exact input text, including any components the parse
        // ignored.
        if (original) return field;

        if(entityIdentifier != null)
            field = entityIdentifier;
        else
            return "\"\"";

        if (rest != null)
        {
            // The HD is written with the same component separator, so its parts follow the entity
            // identifier as components 2 to 4.
            field += componentSeparator + rest.getHL7String(componentSeparator, subComponentSeparator);
        }
        return field;
    }

    public static EI newInstance(String entityIdentifier)
    {
        return new EI(entityIdentifier);
    }

    public static EI newInstance(String allParts, String delimiter)
    {
        return new EI(allParts, delimiter);
    }

    /**
     * A null namespace ID still creates an HD, but with no entity identifier the whole value
     * renders as "".
     */
    public static EI newInstance(String entityIdentifier, String namespaceID, String universalID,
                                 String universalIDType)
    {
        EI rep = new EI(entityIdentifier);
        HD nrep = HD.newInstance(namespaceID, universalID, universalIDType);
        rep.setHDValue(nrep);
        return rep;
    }

    public static void main(String[] args)
    {
    }
}
