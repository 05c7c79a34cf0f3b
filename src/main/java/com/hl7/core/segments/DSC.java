package com.hl7.core.segments;

/**
 * Segment with no fields: serializes to the header followed by the segment terminator only.
 */
public class DSC extends Segment {


    // Constants
    public static final String HEADER = "DSC";


    /**
     * Empty constructor
     */
    public DSC() {

    }


    /**
     * Constructor for a received segment; the content is not read
     * @param segment
     */
    public DSC(String segment) {

    }


    /**
     * Uses the platform default charset for the bytes.
     */
    public byte[] serialize() {
        return generateSegment().getBytes();
    }


    private String generateSegment() {

        StringBuffer sb = new StringBuffer();
        sb.append(HEADER);
        sb.append(segmentTerminator);

        return sb.toString();
    }


    /**
     * To debug a DSC segment
     */
    public String toString() {
        return generateSegment();
    }

}
