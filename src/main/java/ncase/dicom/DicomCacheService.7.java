package ncase.dicom;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import ncase.query.DefaultListModel;
import ncase.util.DataFileListener;
import ncase.util.DicomCharsets;
import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.Sequence;

public class DicomCacheService extends DicomService implements FilenameFilter,
	DataFileListener {
	
    /**
     * Return the DIMSE reply PDU for a list request.
     * @return the reply PDU
     * @param message the request
     * @param ok false to reply without a data set
     * @param status status passed to the DIMSE reply; 0 also adds a command status
     */

    protected DicomPDU makeListResponsePDU(DicomMessage message,
					 boolean ok,
					 int status) throws DicomException {
    	
	MessageItem message2=makeDIMSEReply(0x8020,message.getServiceMessage().getShort("[0x0000][0x0110]"),
			status,null);

	message2.putValue("[0x0000][0x0002]",message.getServiceMessage().getValue("[0x0000][0x0002]"));
	// If bad status requested return just a DIMSE reply
	if (!ok) message2.addShort("[0x0000][0x0800]",0x102);
	if (status==0) {
		// Success when ok, otherwise pending
		if (ok) message2.addShort("[0x0000][0x0900]",0);
		else message2.addShort("[0x0000][0x0900]",0xFF00);
    	}
	DicomPDU pdu=new DicomPdvPDU(message,message2);
	// Byte 5 of the PDU is set to 0x03 here, while C-FIND object replies use 2.
	pdu.data[5]=0x03;
	return pdu;
    }

    /**
    * Return the DIMSE reply PDU for a delete request.
    * @param message the request
    * @param ok false to reply without a data set
    * @param status status passed to the DIMSE reply; 0 also adds a command status
    */
    protected DicomPDU makeDelResponsePDU(DicomMessage message,
					 boolean ok,
					 int status) throws DicomException {
			    	
	MessageItem message2=makeDIMSEReply(0x8150,message.getServiceMessage().getShort("[0x0000][0x0110]"),
				status,null);

	message2.putValue("[0x0000][0x0002]",message.getServiceMessage().getValue("[0x0000][0x0002]"));

		
	// If bad status requested return just a DIMSE reply
	if (!ok) message2.addShort("[0x0000][0x0800]",0x102);
	if (status==0) {
		// Success when ok, otherwise pending
		if (ok) message2.addShort("[0x0000][0x0900]",0);
		else  message2.addShort("[0x0000][0x0900]",0xFF00);
    	}
	DicomPDU pdu=new DicomPdvPDU(message,message2);
	pdu.data[5]=0x03;
	return pdu;
	
    }
 
    /**
    * Return the DIMSE reply PDU for an EDIT request.
    * @param message the request
    * @param ok false to reply without a data set
    * @param status value of (0000,1020)
    * @param lastId value of (0000,1021)
    */
    protected DicomPDU  makeEditResponsePDU(DicomMessage message,
					 boolean ok,
					 int status,
					 int lastId) throws DicomException {
    	
	MessageItem message2=makeDIMSEReply(0x8120,message.getServiceMessage().getShort("[0x0000][0x0110]"),
			0x0000,!ok,message);
	// Status and last ID are sent as (0000,1020) and (0000,1021); the reply status passed to
	// makeDIMSEReply is always 0.
	message2.addShort("[0x0000][0x1020]", status);
    	message2.addShort("[0x0000][0x1021]", lastId);
		
	DicomPDU pdu=new DicomPdvPDU(message,message2);
	return pdu;	
    }

    /**
     * Send the EDIT response PDU.
    */
    protected void  sendEditResponsePDU(DicomMessage message,
					 boolean ok,
					 int status,
					 int lastId) throws DicomException {
    	
	DicomPDU pdu=makeEditResponsePDU(message,ok,status,lastId);
      	pdu.writePDU(stream);    	
    	if (getDebug()==true) System.out.println("DicomService Sent EDIT response");
    }

    /**
    * Build a single C-FIND response holding the given UID at the query level
    * of the request.
    * @param uid series UID on the SERIES level, otherwise used as study ID and study UID
    */
     protected DicomPDU makeListObjectPDU(DicomMessage message,String uid) throws DicomException {
	     MessageItem message2=makeFindMessageReply(message.getObjectMessage());
	     String level=message.getObjectMessage().getString("[0x0008][0x0052]").trim();
	     message2.addString("[0x0008][0x0052]",level);
	     // Anything other than SERIES is answered with the same value as both study ID and study
	     // UID.
	     if (level.equals("SERIES")) {
		 // Series UID
		 message2.addString("[0x0020][0x000e]",uid);
	     } else {
		 // Study ID
		 message2.addString("[0x0020][0x0010]",uid);
		 // Study UID
		 message2.addString("[0x0020][0x000d]",uid);
	     }

	     if (getDebug()==true) System.out.println("FIND-RSP["+level+"]=\n"+message2.toString());
	     DicomPDU pdu=new DicomPdvPDU(message,message2);
	     pdu.data[5]=2;
	     return pdu;
     }
    
    /**
    * Build the C-FIND response for entry n of the list. Each requested key
    * is filled from a fixed response, from the list entry or from the request;
    * on SERIES and IMAGE level an icon image sequence is returned if asked for.
    */
    protected DicomPDU makeListObjectPDU(DicomMessage message,DefaultListModel list, int n) throws DicomException  {
	    String uid=null;
	    
    	try {
    		// Any failure, such as n out of range or an element that isn't a String, is reported
    		// as a missing element.
    		uid=(String)list.getElementAt(n);
    	} catch (Exception ex) {
    		throw new DicomException("makeListObjectPDU: No such element");
    	}
	    MessageItem request=message.getObjectMessage();
    	MessageItem message2=makeFindMessageReply(request);
    	int charSetFixed=0;

    	// The charset set for the calling AE wins over the global dicomservice.charset.
    	String charSet=NCaseUI.getString("dicomservice.charsets["+message.getCallingAE()+"]",
		NCaseUI.getString("dicomservice.charset"));
		// "*" or no setting at all leaves the charset open, so the name check below may still
		// switch to UTF-8.
		if (charSet!=null&&!"*".equals(charSet)) {
			message2.addString("[0x0008][0x0005]",charSet);
			message2.setCharSet(new DicomCharsets(charSet).getPrimary());
			charSetFixed=1;
		}

    	String level=request.getString("[0x0008][0x0052]").trim();
    	message2.addString("[0x0008][0x0052]",level);
    	
    	try {
    	int idx=0;
    	// Runs until getKeyAt goes past the last key
    	while (true) {
    		String keyName=request.getKeyAt(idx);
    		// Keys in element 0x0000 or 0x0001 are skipped and not copied to the reply.
    		if (keyName.endsWith("[0x0000]")) idx++;
    		else if (keyName.endsWith("[0x0001]")) idx++;
    		else {
    			if (keyName.equals("[0x0008][0x0052]")) {
    				// Level has been filled in already
    				idx++;
    				continue;
    			}
    			if (("SERIES".equals(level)||"IMAGE".equals(level))&&
    					"[0x0088][0x0200]".equals(keyName)) {
    				// Reply with image icon if possible
    				idx++;

    				String imageUID=null;
    				String seriesUID=null;
    				String studyUID=null;

    				// Returned on all query types
    				studyUID=request.getString("[0x0020][0x000d]");
    				if ("SERIES".equals(level)) {
    					seriesUID=list.getFieldValue(uid,"Series UID");
    				}else {
    					// Assume image
    					seriesUID=request.getString("[0x0020][0x000e]");
    					imageUID=list.getFieldValue(uid,"Image UID");
    				}

    				// Generate sequence from existing file
    				if ("1.2.826.0.1.3680043.2.526".equals(message.getImplementation())) {
    					Sequence seq=getImageIconSequence(studyUID,seriesUID,imageUID,128,true);
    					if (seq!=null) {
    						message2.putValue(keyName,seq.getBytes());
    					} else {
    						message2.putValue(keyName,new byte[0]);
    					}
    				} else {
    					Sequence seq=getImageIconSequence(studyUID,seriesUID,imageUID,64,false);
    					if (seq!=null) message2.putValue(keyName,seq.getBytes());
    					else message2.putValue(keyName,new byte[0]);    					
    				}
    				continue;
    			}
    			// Map the key through the lookup table, then check for a fixed response
 				String keyName2=
 					NCaseUI.getString("DicomService.FindLut."+keyName,keyName);
 				if (getDebug()&&!keyName2.equals(keyName)) {
 					System.out.println("DicomCacheService C-FIND lookup for "+keyName+" is "+keyName2);
 				}
 				// A configured fixed value wins over any value from the list entry.
 				String value=NCaseUI.getString("DicomService.find."+keyName2);
 				if (value!=null) {
 					if (getDebug()) System.out.println("DicomCacheService found fixed C-FIND reponse for "
 							+keyName+"("+keyName2+")="+value);
 				} else {
 					// Take the value from the list entry
 					if (!("[0x0008][0x0061]".equals(keyName2)||
 							("[0x0008][0x0060]".equals(keyName2)&&"STUDY".equals(level)))) {
 						if ("[0x0008][0x0054]".equals(keyName2)) {
 							// Part of the AEs field before the '/'
 							value=list.getFieldValue(uid,"AEs");
 							if (value!=null) {
 								// pos>0 leaves a value without a '/', or starting with one,
 								// unchanged, so the whole AEs field is returned.
 								int pos=value.indexOf("/");
 								if (pos>0) value=value.substring(0,pos);
 							}
 						} else if ("[0x0040][0x0241]".equals(keyName2)) {
 							// Part of the AEs field after the '/'
 							value=list.getFieldValue(uid,"AEs");
 							if (value!=null) {
 								int pos=value.indexOf("/");
 								if (pos>0) value=value.substring(pos+1);
 							}
 						} else {
 							// Default get mapped field
 							value=list.getFieldValue(uid,keyName2);
 						}
 					} else {
						// Modalities are stored comma separated
						value=list.getFieldValue(uid,"[0x0008][0x0061]");
						if (value!=null) value=value.replace(',','\\');
					}
    			}
				byte[] reqField=request.getValueAt(idx);
				if (reqField!=null&&reqField.length>0&&getDebug()) {
					System.out.println("Find match @"+keyName+"("+keyName2+")="+new String(reqField)+"/"+value);
				}
 				if (value!=null) {
 					// Reformat in case it differs from the stored format
					if (DicomDict.isDate(keyName2)) {
						value=NCaseUI.getNormalizedDate(value,null);
					} else if (DicomDict.isTime(keyName2)) {
						value=NCaseUI.getNormalizedTime(value);
					} else if (DicomDict.isName(keyName2)&&charSetFixed==0&&NCaseUI.getBoolean("dicomservice.useutf[" +
							message.getCallingAE()+"]",NCaseUI.getBoolean("dicomservice.useutf",true))) {
						// Switch to UTF-8 if the name holds any non-ASCII character
						for (int i=0; i<value.length();i++) {
							int c=value.charAt(i);
							// Control characters below 0x20 count as well as anything above 0x7F;
							// one such character is enough to set the reply charset for the whole
							// response.
							if ((c<0x20||(c)>0x7F)) {
								message2.addString("[0x0008][0x0005]","ISO_IR 192");
								message2.setCharSet("utf-8");
								break;
							}
						}
					}
					// US keys are sent as binary shorts; text that won't parse as an int gives a
					// zero-length value instead of failing the response.
					if ("US".equals(DicomDict.getDicomType(keyName2))) {
						try {
							message2.addShort(keyName,Integer.parseInt(value));
						} catch (Exception ex) {
							// Insert a 0 length match if can't parse
							message2.putValue(keyName,new byte[0]);
						}
					} else {
						message2.addString(keyName,value);
					}
				} else {
 					// Private tags requested in the reponse
 					if ((DicomDict.getDicomGroup(keyName)&1)!=0) {
 						if (NCaseUI.getBoolean("DicomService.stripPrivatesInCFind",true)) {
 							if (getDebug()) NCaseUI.trace("DicomCacheService","strip private tag "+keyName+" from C-FIND response",99);
 							message2.deleteValue(keyName);
 						} else if (NCaseUI.getBoolean("DicomService.preservePrivatesInCFind",true)) {
 							byte[] ref=request.getValue(keyName);
 							if (ref==null) ref=new byte[0];
 							if (getDebug()) NCaseUI.trace("DicomCacheService","preserve private tag "+keyName+" in C-FIND response",99);
 							message2.putValue(keyName,ref);
 						} else {
 							// Tag degrades to just return match of zero length
 							if (getDebug()) NCaseUI.trace("DicomCacheService","send empty reponse to private tag "+keyName+" in C-FIND response",99);
 							message2.putValue(keyName,new byte[0]);
 						}
 					} else {
 						// For a non-private tag where no value was fixed or looked up
 						// reply with the requested value or a zero-length value
 						byte[] ref=request.getValue(keyName);
 						if (ref!=null&&ref.length>0) message2.putValue(keyName,ref);
 						else message2.putValue(keyName,new byte[0]);
 					}
 				}
 				idx++;
	       	}
    	}
    	} catch (ArrayIndexOutOfBoundsException ex) {
    		// End of the requested keys
    	} catch (Exception ex) {
    		// Other failures end the key loop early; the keys filled in so far are still sent.
    		System.out.println("DicomCacheService unexpected end of list="+ex);
    		ex.printStackTrace();
    	}

    	// Group lengths are removed when the request came without them, so the reply matches the
    	// request's form.
    	if (!request.hasGroupLengths()) {
    		if (getDebug()) NCaseUI.trace("DicomCacheService","C-FIND response remove group lengths",99);
    		message2.removeGroupLengths();
    	}

    	if (getDebug()==true) System.out.println("FIND-RSP["+level+"]=\n"+message2.toString());    	
    	DicomPDU pdu=new DicomPdvPDU(message,message2);
    	pdu.data[5]=2;
    	return pdu;
    }


    protected String readStdout(InputStream io) {
	// Bytes are gathered in 4096-byte blocks and decoded with the platform charset; a read
	// exception is treated as end of stream.
	String str="";
	byte[] data=new byte[4096];
	int cnt=0,len=data.length;
	int value=0;
	while (true) {
	    try {
		value=io.read();
	    }   catch (Exception ex) {
		value=-1;
	    }
	    if (value==-1) break;
	    data[cnt++]=(byte)value;
	    if (cnt==len) {
		// Each block is decoded on its own, so a multi-byte character split across a block
		// boundary is decoded in two pieces.
		str=str+(new String(data,0,cnt));
		cnt=0;
            }
	}
	str+=new String(data,0,cnt);
	return str;
   }

	protected boolean doStore(String callingAE,String key,String name) throws DicomException {
          DicomStoreListener lis = getStoreListener();
          // Without a store listener no store can be performed, so the request fails.
          if (lis==null) throw new DicomException("DicomCacheService: MOVE not valid");
          return lis.doStoreRequest(callingAE,key,name);
        }


	/**
	 * Adds an image file to the image, series and study indexes of its
	 * image, series and study folders.
	 * @param absolutePath path of the image file
	 * @param header header of the image
	 */
	protected void addImageIndex(String absolutePath, MessageItem header) throws IOException {
		
		if (getDebug()) NCaseUI.trace("DicomCacheService","addImageIndex...",99);
		
		// All three index files are updated under the same source lock, so concurrent stores can't
		// interleave their updates to the same index.
		synchronized (NCaseUI.getSourceLock("localhost")) {
			
			if (getDebug()) NCaseUI.trace("DicomCacheService","addImageIndex has lock",99);
			
			File f=(new File(absolutePath)).getParentFile();
			// The image folder is created if missing; a failed mkdirs is only traced, and the
			// later table writes may then fail.
			if (!f.exists()||!f.isDirectory()) {
				NCaseUI.trace("DicomCacheService","localDBUpdate before file written @ "+f,3);
				try {
					f.mkdirs();
				} catch (Exception ex) {
					NCaseUI.trace("DicomCacheService","localDBUpdate create folder error:"+ex+" @"+f,3);
				}
			}
			Hdr imageTable=getTable(f.getPath()+NCaseUI.getFileSeparator()+"imagedb.hd");
			String imageHeader=makeImageDBEntry(header);
			String key=header.getUID("[0x0008][0x0018]");
			if (key==null) {
				key=(new File(absolutePath)).getName();
				// Without a SOP Instance UID the file name is the key, cut before the first
				// ".dcm"; "abc.dcm" gives "abc".
				int pos=key.indexOf(".dcm");
				if (pos>0) key=key.substring(0,pos);
			}
			imageTable.put(key,imageHeader);
			imageTable.flush();
			
			// Series folder
			f=f.getParentFile();
			Hdr seriesTable=getTable(f.getPath()+NCaseUI.getFileSeparator()+"seriesdb.hd");
			String seriesHeader=makeSeriesDBEntry(header);
			key=header.getUID("[0x0020][0x000e]");
			// Without a Series UID the image folder name is the series key.
			if (key==null) key=(new File(absolutePath)).getParentFile().getName();
			seriesTable.put(key,seriesHeader);
			seriesTable.flush();
			
			// Study folder
			f=f.getParentFile();
			Hdr studyTable=getTable(f.getPath()+NCaseUI.getFileSeparator()+"studydb.hd");
			String studyHeader=null;
			key=header.getUID("[0x0020][0x000d]");
			// The existing study row is passed in so makeStudyDBEntry can merge with it; with no
			// Study UID there is nothing to look up, and the study folder name becomes the key.
			if (key!=null) studyHeader=(String)studyTable.get(key);
			// The study path is the name of the study folder's parent and the study folder's own
			// name, joined by '/'.
			studyHeader=makeStudyDBEntry(header,f.getParentFile().getName()+"/"+f.getName(),studyHeader);
			if (key==null) key=(new File(absolutePath)).getParentFile().getParentFile().getName();
			studyTable.put(key,studyHeader);
			studyTable.flush();
		}
	}
	
	protected Hdr getTable(String table) throws IOException {
		Hdr existingTable=null;
		// A missing index file gives an empty table that keeps its path, so flush can write it at
		// that path.
		if ((new File(table)).exists()) existingTable=new Hdr(table);
		else {
			existingTable=new Hdr();
			existingTable.path=table;
		}
		return existingTable;
	}
	
	/**
	 * Builds a row of the image folder's index:<br>
	 *<ul>
	 *	<li>Instance Number
	 *	<li>Cols
	 *	<li>Rows
	 *	<li>#Frames
	 *	<li>SOP Instance UID
	 *	<li>Image ID
	 *</ul>
	 */
	protected String makeImageDBEntry(MessageItem messageItem) {
		// Unobfuscate the data if already there
		String x;
		String x0;
		// When a (0007,0005) value is present, the row is built from the item parsed out of it; if
		// parsing fails, the outer header is used.
		byte[] obfus=messageItem.getValue("[0x0007][0x0005]");
		if (obfus!=null) {
			try {
				messageItem=new MessageItem(obfus,0,true,false,false,false);
			} catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","makeImageDBEntry.unobfuscate failed:"+ex,3);
			}
		}
		x0=messageItem.getString("[0x0020][0x0013]");
		// Instance Number and Number of Frames default to "1" when missing; a getString that
		// returns the text "null" is treated as missing.
		if (x0==null||"null".equals(x0)) x0="1";
		// Each field is padded to a fixed width, 5+5+5+5+80+32 = 132 characters, so fields are
		// found by position.
		x=ListFields.padField(x0.trim(),5);
		x+=ListFields.padField(""+messageItem.getShort("[0x0028][0x0011]"),5);
		x+=ListFields.padField(""+messageItem.getShort("[0x0028][0x0010]"),5);
		x0=messageItem.getString("[0x0028][0x0008]");
		if (x0==null||"null".equals(x0)) x0="1";
		x+=ListFields.padField(x0.trim(),5);
		x+=ListFields.padField(messageItem.getUID("[0x0008][0x0018]"),80);
		x0=messageItem.getString("[0x0054][0x0400]");
		if (x0==null||"null".equals(x0)) x0="";
		x+=ListFields.padField(x0.trim(),32);
		return x;
	}
	
	/**
	 * Builds a row of the series folder's index:<br>
	 *<ul>
	 *	<li>Description
	 *	<li>Modality
	 *	<li>Series UID
	 *	<li>(empty)
	 *	<li>Requested procedure description
	 *	<li>Body part
	 *	<li>Date
	 *	<li>Time
	 *</ul>
	 * @param messageItem the image header
	 */
	protected String makeSeriesDBEntry(MessageItem messageItem) {
		// Unobfuscate the data if already there
		String x;
		String x0;
		byte[] obfus=messageItem.getValue("[0x0007][0x0005]");
		if (obfus!=null) {
			try {
				messageItem=new MessageItem(obfus,0,true,false,false,false);
			} catch (Exception ex) {
				NCaseUI.trace("DicomCacheService","makeSeriesDBEntry.unobfuscate failed:"+ex,3);
			}
		}
		x=messageItem.getString("[0x0008][0x103e]");
		if (x==null||"null".equals(x)) x="";
		x=ListFields.padField(x.trim(),30);
		x0=messageItem.getString("[0x0008][0x0060]");
		// Modality defaults to "OT" when missing.
		if (x0==null||"null".equals(x0)) x0="OT";
		x+=ListFields.padField(x0.trim(),10);
		// Widths are 30, 10, 100, 200 (empty), 20, 20, 10, 10, 400 characters in all.
		x+=ListFields.padField(messageItem.getUID("[0x0020][0x000e]"),100);
		x+=ListFields.padField(null,200);
		x0=messageItem.getString("[0x0032][0x1060]");
		if (x0==null||"null".equals(x0)) x0="";
		x+=ListFields.padField(x0.trim(),20);
		x0=messageItem.getString("[0x0018][0x0015]");
		if (x0==null||"null".equals(x0)) x0="";
		x+=ListFields.padField(x0.trim(),20);
		x0=messageItem.getString("[0x0008][0x0021]");
		if (x0==null||"null".equals(x0)) x0="";
		x+=ListFields.padField(x0.trim(),10);
		x0=messageItem.getString("[0x0008][0x0031]");
		if (x0==null||"null".equals(x0)) x0="";
		x+=ListFields.padField(x0.trim(),10);
		return x;
	}
	
	/**
	 * Builds a row of the study folder's index without a previous entry.
	 */
	protected String makeStudyDBEntry(MessageItem messageItem,String path) {
		return makeStudyDBEntry(messageItem,path,null);
	}
	
}
