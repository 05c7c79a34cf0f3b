package ncase.dicom;

import ncase.util.MessageItem;

/**
 * PDV PDU.
 *
 * A PDVPDU may comprise more than 1 actual PDV's, but the
 * association/presentation context is the same.
 **/
public class DicomPdvPDU extends DicomPDU {

    /**
     * Write a Dicom PDV PDU with a MessageItem as payload.
     **/
    public DicomPdvPDU(String callingAE, String calledAE, int presentationId, MessageItem data)
	throws DicomException 
    {
	this(callingAE, calledAE, presentationId, data.size());
	try {
	    data.write(this.data,6);
	} catch (Exception e) {
	    throw new DicomException("DicomPdvPDU init: "+e);
	}
	// handle SQ records in data 0x2010pppp
	// --> we change the sequence header length to the undefined -1
	makeSequences(this.data,6);
    }

    /**
     * Write a Dicom PDV PDU with an empty payload of the given size.
     * user may already have a MessageItem to be placed into the buffer.
     **/
    public DicomPdvPDU(String callingAE, String calledAE, int presentationId, int byteCount) 
	throws DicomException 
    {
	this(callingAE, calledAE, presentationId, new byte[byteCount]);
    }

    /**
     * Write a Dicom Pdvpdu with a byte array.
     **/
    public DicomPdvPDU(String callingAE, String calledAE, int presentationId, byte[] rawData) 
	throws DicomException 
    {
	// added in 6 bytes for the pdv header (len + pcid + msgheader)
	super(4, callingAE, calledAE, rawData.length+6);
	int iLen = rawData.length + 2;
        // The PDV length is big-endian and counts the context id and control header bytes, so 100
        // payload bytes give 102.
        data[0] = (byte) ((iLen >> 24) & 0xff);
	data[1] = (byte) ((iLen >> 16) & 0xff);
	data[2] = (byte) ((iLen >> 8) & 0xff);
	data[3] = (byte) (iLen & 0xff);
	this.presentationId = presentationId & 0xff;
	data[4] = (byte) presentationId;
	// 0x03 marks this one PDV as the last command fragment, whatever the payload holds.
	data[5] = (byte) 0x03;  // single PDV - last command fragment
	try {
	    System.arraycopy(rawData,0,data,6,rawData.length);
	} catch (Exception e) {
	    throw new DicomException("DicomPdvPDU:"+e.getMessage());
	}
    }

    /**
     * Initialize a Dicom Pdatapdu with the given DicomMessage
     **/
    public DicomPdvPDU(DicomMessage message, MessageItem data) 
	throws DicomException 
    {
	this(message.getCallingAE(),
	     message.getCalledAE(),
	     message.getPresentationId(),
	     data);
    }

    /** mark [0x2010][0x0500] elements as sequences of undefined length.
     **/
    private void makeSequences(byte[] data,int ofs) {
	int length ;
	String elementid = null;
	try {
	    while (true) {
		elementid = MessageItem.tagToString(data,ofs);
		length = ((data[ofs+7]&0xff)<<24) | ((data[ofs+6]&0xff)<<16) | ((data[ofs+5]&0xff)<<8) | (data[ofs+4]&0xff); 
		
		if (elementid.equals("[0x2010][0x0500]")) {
		    // convert to undefined length
		    data[ofs+4] = -1; data[ofs+5] = -1; 
		    data[ofs+6] = -1; data[ofs+7] = -1; 
		    System.out.println("SQ from "+elementid);
		}
		
		// Each element is an 8-byte tag and length header followed by its value; reading past the
		// buffer ends the loop through the exception.
		ofs += (8+length);
	    }
	} catch (Exception ignored) { }
    }
}
