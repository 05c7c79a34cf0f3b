package com.hl7.core.datatypes.identifier;

import com.hl7.core.DataManager;

/*
    PL - person location

    "The person location (PL) data type describes important attributes of a patient’s location in a healthcare
    provider facility. The first six components pertain to sites where patients receive care (e.g., nursing unit).
    The first three components are mandatory when reporting a patient care location, although they may contain
    empty strings provided one of the higher number components, such as point of care, is populated. The fourth
    component, HD, may be populated even when the point of care code is not, if the Facility is different from the
    sending facility. The point of care (nursing unit) should be specified with the room and bed so that the
    relationship (if any) between beds, rooms, and nursing units can be communicated. It will be necessary to
    match this code with an appropriate beds database in order to determine the relationships, if any, between the
    beds, rooms, and nursing units. Facility identifies the healthcare facility that operates the service delivery
    location. When using this data type outside of a patient care location context, the Facility component is used
    to specify the healthcare facility that contains the other component data.
    Components seven, eight, and nine describe locations other than patient care locations, with the exception of
    person location type. The location type common in a medical records context (e.g., “Med Rec Rm”,
    “outpatient”) should be reported where necessary in the seventh component, building. Otherwise, the building is an
    arena, classroom, or other site off the patient care site having significance to the sending or receiving
    healthcare entity."

    PL Components:               <point of care (IS)> ^ <room (IS)> ^ <bed (IS)> ^ <facility (HD)> ^
                                 <location status (IS)> ^ <person location type (IS)> ^ <building (IS)> ^
                                 <floor (IS)> ^ <location description (ST)>
*/

public class PL {
    private boolean original=false;
    /**
     * Output stops after this component, so trailing empty components are never written; for
     * example, room alone gives compNum 2 and "^Room".
     */
    private int compNum=0; //Position of the last populated component, 0 if none

    private String pointOfCare=null; //1
    private String room=null; //2
    private String bed=null; //3
    private HD facility=null; //4
    private String location=null; //5
    private String personLocation=null; //6
    private String building=null; //7
    private String floor=null; //8
    private String description=null; //9
    private String field=null;

    protected PL()
    {
    }

    public PL(String pointOfCare) //1
    {
        this.pointOfCare=pointOfCare;
        // compNum starts at 0 here, so this sets it to 1 only when pointOfCare is non-null.
        compNum=compNum<1 && this.pointOfCare != null ? 1 : compNum;
    }

    public PL(String allPts, String Delimiter, String subDelimiter)
    {
        parseMessage(allPts, Delimiter, subDelimiter);
    }

    public PL(String pointOfCare,
            String room,
            String bed,
            HD facility,
            String location,
            String personLocation,
            String building,
            String floor,
            String description)
    {
        this.pointOfCare=pointOfCare;
        // Each step can only raise compNum, so it ends at the highest non-null position; nulls
        // before that position render as empty components.
        compNum=compNum<1 && this.pointOfCare != null ? 1 : compNum;
        this.room=room;
        compNum=compNum<2 && this.room != null ? 2 : compNum;
        this.bed=bed;
        compNum=compNum<3 && this.bed != null ? 3 : compNum;
        this.facility=facility;
        compNum=compNum<4 && this.facility != null ? 4 : compNum;
        this.location=location;
        compNum=compNum<5 && this.location != null ? 5 : compNum;
        this.personLocation=personLocation;
        compNum=compNum<6 && this.personLocation != null ? 6 : compNum;
        this.building=building;
        compNum=compNum<7 && this.building != null ? 7 : compNum;
        this.floor=floor;
        compNum=compNum<8 && this.floor != null ? 8 : compNum;
        this.description=description;
        compNum=compNum<9 && this.description != null ? 9 : compNum;
    }

    private void parseMessage(String field, String delimiter, String subDelimiter)
    {
        if(field==null || delimiter==null)return;

        original=true;
        this.field=field;

        // Parts are read from last to first, so the final compNum is 1 whenever the input gives
        // any parts, not the last populated position. It is not used for a parsed instance,
        // because getHL7String returns the original text.
        String[] strs=DataManager.split(field, delimiter);
        if(strs.length > 8)
        {
            description=strs[8];
            compNum=9;
        }
        if(strs.length > 7)
        {
            floor=strs[7];
            compNum=8;
        }
        if(strs.length > 6)
        {
            building=strs[6];
            compNum=7;
        }
        if(strs.length > 5)
        {
            personLocation=strs[5];
            compNum=6;
        }
        if(strs.length > 4)
        {
            location=strs[4];
            compNum=5;
        }
        if(strs.length > 3)
        {
            // The facility is split on the subcomponent delimiter; a null subDelimiter makes HD
            // keep the text unparsed, with no fields set.
            facility=HD.newInstance(strs[3], subDelimiter);
            compNum=4;
        }
        if(strs.length > 2)
        {
            bed=strs[2];
            compNum=3;
        }
        if(strs.length > 1)
        {
            room=strs[1];
            compNum=2;
        }
        if(strs.length > 0)
        {
            pointOfCare=strs[0];
            compNum=1;
        }

        strs=null;
    }

    public String getPointOfCare()
    {
        return pointOfCare;
    }

    public String getRoom()
    {
        return room;
    }

    public String getBed()
    {
        return bed;
    }

    public HD getFacility()
    {
        return facility;
    }

    public String getLocation()
    {
        return location;
    }

    public String getPersonLocation()
    {
        return personLocation;
    }

    public String getBuilding()
    {
        return building;
    }

    public String getFloor()
    {
        return floor;
    }

    public String getDescription()
    {
        return description;
    }

    public String getHL7String(String componentSeparator, String subComponentSeparator)
    {
        // A parsed instance returns its input exactly, so nine-plus components or unusual spacing
        // round-trip unchanged.
        if(original)return field;

        // With no component set, the result is the HL7 null value "".
        if(compNum == 0) return "\"\"";

        field=pointOfCare==null ? "" : pointOfCare;
        // Each deeper level is written only while compNum is high enough, keeping separators up to
        // the last populated component; for example, compNum 4 with only facility set gives
        // "^^^NS&UID&Type".
        if(compNum > 1)
        {
            field += componentSeparator;
            field += room==null ? "" : room;
            if(compNum > 2)
            {
                field += componentSeparator;
                field += bed==null ? "" : bed;
                if(compNum > 3)
                {
                    field += componentSeparator;
                    // The HD parts are joined with the subcomponent separator, because the
                    // facility sits inside a single PL component.
                    field += facility==null ? "" : facility.getHL7String(subComponentSeparator, null);
                    if(compNum > 4)
                    {
                        field += componentSeparator;
                        field += location==null ? "" : location;
                        if(compNum > 5)
                        {
                            field += componentSeparator;
                            field += personLocation==null ? "" : personLocation;
                            if(compNum > 6)
                            {
                                field += componentSeparator;
                                field += building==null ? "" : building;
                                if(compNum > 7)
                                {
                                    field += componentSeparator;
                                    field += floor==null ? "" : floor;
                                    if(compNum > 8)
                                    {
                                        field += componentSeparator;
                                        field += description==null ? "" : description;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return field;
    }

    public static PL newInstance(String pointOfCare)
    {
        if(pointOfCare != null)
            return new PL(pointOfCare);
        // A null point of care returns null rather than an empty PL.
        return null;
    }

    public static PL newInstance(String allParts, String delimiter, String subDelimiter)
    {
        // A null subDelimiter is rejected here, although the constructor would accept it.
        if(allParts==null || delimiter==null || subDelimiter==null)return null;

        return new PL(allParts, delimiter, subDelimiter);
    }

    public static PL newInstance(String pointOfCare,
                            String room,
                            String bed,
                            HD facility,
                            String location,
                            String personLocation,
                            String building,
                            String floor,
                            String description)
    {
        return new PL(pointOfCare, room, bed, facility, location, personLocation,
                        building, floor, description);
    }

    public static void main(String[] args)
    {
    }
}
