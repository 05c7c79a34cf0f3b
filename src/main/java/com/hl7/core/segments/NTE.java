package com.hl7.core.segments;

/*
Description

The NTE or notes and comments segment is used to transmit notes, comments, discussion or interpretations.

Usage

- Text data only. There's nothing special coded in the NTE.
- To create a segment just create a NTE object.  Assign attributes and then use
  toString() to get the HL7 string of the segment.
*/

public class NTE
{
    /**
     * Public separators can be changed per instance; the ones in use when toString() is called are
     * the ones written out.
     */
    public String fieldSeparator = "|";
    public String componentSeparator = "^";
    public String subComponentSeparator = "&";
    public String repetitionSeparator = "~";
    public String escapeCharacter = "\\";
    public String segmentTerminator = "\r";
    private static final String HEADER = "NTE";

    private String setID = null;
    /**
     * Defaults to "P", so the comment-source field is filled even if setCommentSource is never
     * called.
     */
    private String commentSource = "P";
    private String comment = null;
    private String segment = null;

    public NTE()
    {
    }


    /**
     * The single argument becomes the comment text (NTE.3). Set ID and source keep their defaults.
     */
    public NTE(String NTE)
    {
        comment = NTE;
    }


    /**
     * A null field is written as an empty string, so the segment always has three separators after
     * "NTE".
     */
    private void generateSegment()
    {
        segment = HEADER;
        segment += fieldSeparator + ( ( setID != null ) ?
            setID : "" );
        segment += fieldSeparator + ( ( commentSource != null ) ?
            commentSource : "" );
        segment += fieldSeparator + ( ( comment != null ) ?
            comment : "" );
        segment += segmentTerminator;
    }


    public void setSetID( String id )
    {
        setID = id;
    }


    public void setCommentSource( String source )
    {
        commentSource = source;
    }


    public void setComment( String text )
    {
        comment = text;
    }


    /**
     * Rebuilds the segment on every call, so later setter or separator changes show up in the next
     * result.
     */
    public String toString()
    {
        generateSegment();
        return( segment );
    }
}
