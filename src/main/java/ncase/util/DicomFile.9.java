package ncase.util;
import java.util.Vector;

public class DicomFile extends ImageFile implements DataFileListener {
protected transient MessageItem IOD;

    /** Returns an array of bytes representing the sequence items in the given objects.
        If store is true, subelements are also put into this message.
    */
    protected byte[] makeSequence(String key, Vector items, boolean store) {
        setUnlimitedSequences(true);
        int len = 0;
        byte[] ret;

        // First, tot up how big the encoding will be.
        for (int i=0; i<items.size(); i++) {
            String[] tags;
            Object[] vals;
            Dicomizable di = (Dicomizable)items.elementAt(i);
            tags = di.getDicomTags();
            vals = di.getDicomValues();

            // Add up all the elements in this item.
            for (int j=0; j<tags.length; j++) {
                int eLen = 0;
                if (vals[j] instanceof String) {
                    // Values are padded to an even length
                    eLen = ((String)vals[j]).length();
                    if ((eLen&0x1) == 1) {
                        eLen += 1;
                    }
                }
                else if (vals[j] instanceof byte[]) {
                    eLen = ((byte[])vals[j]).length;
                }
                else {
                    System.out.println("DicomFile:" +
                            "addSequence not designed for this attribute "
                            + vals[j]);
                }
                len += 8 + eLen;
            }

            // Allow for start/end tags
            len += 16;
        }

        // Add size of sequence delim
        len += 8;

        ret = new byte[len];

        int idx=0;
        for (int i=0; i<items.size(); i++) {
            String[] tags;
            Object[] vals;
            Dicomizable di = (Dicomizable)items.elementAt(i);

            // write start tag
            String tag = "[0xfffe][0xe000]";
            int group = MessageItem.getGroup(tag);
            ret[idx++] = (byte)(group&0x0ff);
            ret[idx++] = (byte)((group>>8)&0x0ff);
            int subElement = MessageItem.getTag(tag);
            ret[idx++] = (byte)(subElement&0x0ff);
            ret[idx++] = (byte)(subElement>>8&0x0ff);
            // write invalid length
            ret[idx++] = (byte)0xff;
            ret[idx++] = (byte)0xff;
            ret[idx++] = (byte)0xff;
            ret[idx++] = (byte)0xff;

            tags = di.getDicomTags();
            vals = di.getDicomValues();

            for (int j=0; j<tags.length; j++) {
                tag = tags[j];

                // Tag
                group = MessageItem.getGroup(tag);
                ret[idx++] = (byte)(group&0x0ff);
                ret[idx++] = (byte)((group>>8)&0x0ff);
                subElement = MessageItem.getTag(tag);
                ret[idx++] = (byte)(subElement&0x0ff);
                ret[idx++] = (byte)(subElement>>8&0x0ff);

                // get length and value
                byte[] bb;
                int eLen = 0;
                if (vals[j] instanceof String) {
                    eLen = ((String)vals[j]).length();
                    if ((eLen&0x1) == 1) {
                        eLen += 1;
                        if (DicomDict.isUniqueID(tag)) {
                            // UIDs are NUL-padded
                            bb = (((String)vals[j])+"\u0000").getBytes();
                        }
                        else {
                            bb = (((String)vals[j]) + " ").getBytes();
                        }
                    }
                    else {
                        bb = ((String)vals[j]).getBytes();
                    }
                }
                else if (vals[j] instanceof byte[]) {
                    bb = (byte[])vals[j];
                    eLen = bb.length;
                }
                else {
                    eLen = 0;
                    bb = new byte[0];
                }

                // write length
                ret[idx++] = (byte)(eLen&0x0ff);
                ret[idx++] = (byte)(eLen>>8&0x0ff);
                ret[idx++] = (byte)(eLen>>16&0x0ff);
                ret[idx++] = (byte)(eLen>>24&0x0ff);

                // write value
                System.arraycopy(bb, 0, ret, idx, bb.length);
                idx += eLen;

                if (store) {
                    // Put item inside this message
                    String itemKey = key+"["+i+"].";
                    put(itemKey+tag, vals[j]);
                }
            }

            // Write stop tag (for row item)
            tag = "[0xfffe][0xe00d]";
            group = MessageItem.getGroup(tag);
            ret[idx++] = (byte)(group&0x0ff);
            ret[idx++] = (byte)((group>>8)&0x0ff);
            subElement = MessageItem.getTag(tag);
            ret[idx++] = (byte)(subElement&0x0ff);
            ret[idx++] = (byte)(subElement>>8&0x0ff);
            // Stop tags have no valid length
            ret[idx++] = (byte)0x00;
            ret[idx++] = (byte)0x00;
            ret[idx++] = (byte)0x00;
            ret[idx++] = (byte)0x00;
        }

        // Write stop tag (for rows sequence)
        String tag = "[0xfffe][0xe0dd]";
        int group = MessageItem.getGroup(tag);
        ret[idx++] = (byte)(group&0x0ff);
        ret[idx++] = (byte)((group>>8)&0x0ff);
        int subElement = MessageItem.getTag(tag);
        ret[idx++] = (byte)(subElement&0x0ff);
        ret[idx++] = (byte)(subElement>>8&0x0ff);
        // Stop tags have no valid length
        ret[idx++] = (byte)0x00;
        ret[idx++] = (byte)0x00;
        ret[idx++] = (byte)0x00;
        ret[idx++] = (byte)0x00;

        if (store) {
            // Put item inside this message
            put(key, ret);
        }

        return ret;
    }

    /** Get the SOP Class UID of this object.
        This method gets from the underlying IOD, if possible,
        and falls back to this object's own keys.
    */
    protected String getSopClass() {
        String ret = "1.2.840.10008.5.1.4.1.1.20";

        try {
            ret = IOD.getString("[0x0008][0x0016]", ret).trim();
        }
        catch (Exception e) {
            ret = getString("[0x0008][0x0016]", ret);
        }

        return ret;
    }

    /** Gets hidden data out of an obfuscated dicom file.
        @return true if we managed to extract hidden data, false otherwise.
    */
    protected boolean unobfuscate(MessageItem dest){
        Object obj = get("[0x0007][0x0005]");
        if (obj!=null) {
            try {
                byte[] privateGroups = (byte[])obj;
                MessageItem msgItem = new MessageItem(privateGroups, 0, true, false, false, false);
                msgItem.writeKVPs(dest);
                return true;
            }
            catch (Exception ex) {
                NCaseUI.trace("DicomFile", "unobfuscate failed:"+ex, 3);
                return false;
            }
        }
        return false;
    }

    /** Determines whether this object's SOP class carries image data. */
    protected boolean getImageDataIncluded() {
        String sop = getString("[0x0008][0x0016]", "");
        if (!sopIncludesImage(sop)) {
            return false;
        }

        return true;
    }

    protected boolean sopIncludesImage(String sop) {
        if (sop == null) {
            return true;
        }
        if (!("1.2.840.10008.5.1.4.1.1.9".equals(sop) ||
              "1.2.840.10008.5.1.4.1.1.481.5".equals(sop) ||
              "1.2.840.10008.5.1.4.1.1.481.3".equals(sop) ||
			  sop.startsWith("1.2.840.10008.5.1.4.1.1.88"))) // structured reports
        {
            return true;
        }
        return false;
    }

    /** Non-image objects cannot be resized. */
    public void setPreferredWidth(int pixelsAcross) throws DataFileException {
        if (!getImageDataIncluded()) {
            throw new DataFileException("DicomFile cannot resize non-image");
        }
        super.setPreferredWidth(pixelsAcross);
    }


    /** Tests to see whether the dsj bridge is available (that is to say, that MPEG
        can be read and played).
    */
    public static boolean readsMpeg() {
        try {
            Class.forName("de.humatic.dsj.DSFiltergraph");
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public void dataUpdate(DataFileEvent evt) {
        for (int i=0; i<listeners.size(); i++) {
            DataFileListener dfl = (DataFileListener)listeners.elementAt(i);
            dfl.dataUpdate(evt);
        }
    }

    /** Converts YBR_FULL_422 pixel data into int[] RGB format. */
    private int[] doYBRFull422ToRGB(byte[] bytes) {
        int len = bytes.length/2;
        int[] ret = new int[len];

        int idx = 0;
        for (int i=0; i<len; i += 2) {
            double Y0 = (double)(bytes[idx++]&0x0ff);
            double Y1 = (double)(bytes[idx++]&0x0ff);
            double Cr = (double)(bytes[idx++]&0x0ff);
            double Cb = (double)(bytes[idx++]&0x0ff);

            int r, g, b;

            r = (int)((256.0 * Y0 + 358.912 * (Cb - 128.0))/256.0);
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            g = (int)((256.0 * Y0 - 88.064 * (Cr - 128.0)
                       - 182.784 * (Cb - 128.0))/256.0);
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            b = (int)((256.0 * Y0 + 453.632 * (Cr - 128.0))/256.0);
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            ret[i] = ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff));

             // Can do something smarter here,
             // reusing the computation performed above.
             // Unsmart for now.

            r = (int)((256.0 * Y1 + 358.912 * (Cb - 128.0))/256.0);
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            g = (int)((256.0*Y1 - 88.064*(Cr - 128.0) - 182.784*(Cb - 128))/256);
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            b = (int)((256.0*Y1 + 453.632*(Cr - 128.0))/256.0);
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            ret[i+1] = ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff));
        }

        return ret;
    }

    /** Converts YBR_PARTIAL_422 pixel data into int[] RGB format. */
    private int[] doYBRPartial422ToRGB(byte[] bytes) {
        int len = bytes.length/2;
        int[] ret = new int[len];

        int idx = 0;
        for (int i=0; i<len; i+=2) {
            double Y0 = (double)(bytes[idx++]&0x0ff);
            double Y1 = (double)(bytes[idx++]&0x0ff);
            double Cr = (double)(bytes[idx++]&0x0ff);
            double Cb = (double)(bytes[idx++]&0x0ff);

            int r, g, b;

            r = (int)((298.082*(Y0 - 16.0) + 408.583*(Cb - 128.0))/256.0);
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            g = (int)((298.082*(Y0 - 16.0) - 100.291*(Cr - 128.0) -
                       208.120*(Cb - 128.0))/256.0);
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            b = (int)((298.082*(Y0 - 16.0) + 516.411*(Cr - 128.0))/256.0);
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            ret[i] = ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff));

             // Can do something smarter here,
             // reusing the computation performed above.
             // Unsmart for now.

            r = (int)((298.082*(Y1-16.0)+408.583*(Cb-128.0))/256.0);
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            g = (int)((298.082*(Y1-16.0)-100.291*(Cr-128.0) -
                       208.120*(Cb-128.0))/256.0);
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            b = (int)((298.082*(Y1-16.0)+516.411*(Cr-128.0))/256.0);
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            ret[i+1] = ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff));
        }

        return ret;
    }

    /** Converts YBR_FULL pixel data into int[] RGB format. */
    private int[] doYBRFullToRGB(byte[] bytes) {
        int len = bytes.length/3;
        int[] ret = new int[len];

        int idx = 0;
        for (int i=0; i<len; i++) {
            double Y = (double)(bytes[idx++]&0x0ff);
            double Cb = (double)(bytes[idx++]&0x0ff);
            double Cr = (double)(bytes[idx++]&0x0ff);

            int r, g, b;

            r = (int)((256.0 * Y + 358.912 * (Cr - 128.0))/256.0);
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            g = (int)((256.0 * Y - 88.064 * (Cb - 128.0) -
                       182.784 * (Cr - 128.0))/256.0);
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            b = (int)((256.0 * Y + 453.632 * (Cb - 128.0))/256.0);
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            ret[i] = ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff));
        }

        return ret;
    }

    protected byte[] makeEmptySequence(String key) {
        if ("[0x0054][0x0410]".equals(key)) {
            return emptySequence();
        }

        if ("[0x0054][0x0414]".equals(key)) {
            return emptySequence();
        }

        if ("[0x0054][0x0016]".equals(key)) {
            // Radiopharmaceutical Info Sequence
            Sequence dest = new Sequence("[0x0054][0x0016]");

            SequenceItem item = Sequence.createItem();
            dest.addItem(item);
            item.put("[0x0018][0x1071]", "0".getBytes());
            item.put("[0x0018][0x1074]", "0.0000".getBytes());

            Sequence sq = new Sequence("[0x0054][0x0300]");
            SequenceItem codeItem = Sequence.createItem();
            codeItem.put("[0x0008][0x0100]", new byte[0]);
            codeItem.put("[0x0008][0x0102]", "SNM3".getBytes());
            codeItem.put("[0x0008][0x0104]", new byte[0]);
            sq.addItem(codeItem);

            item.put("[0x0054][0x0300]", sq.getBytes());
            return dest.getBytes();
        }

        return null;
    }

    protected byte[] emptySequence() {
        byte[] ret = new byte[8];

        int group = MessageItem.getGroup("[0xfffe][0xe0dd]");
        ret[0] = (byte)(group&0x0ff);
        ret[1] = (byte)((group>>8)&0x0ff);
        int eid = MessageItem.getTag("[0xfffe][0xe0dd]");
        ret[2] = (byte)(eid&0x0ff);
        ret[3] = (byte)((eid>>8)&0x0ff);

        return ret;
    }

    protected byte[] makeEmptyDetectorSequence(int count) {
        // one placeholder item per detector
        Sequence seq = new Sequence("[0x0054][0x0022]");
        for (int i=0; i<count; i++) {
            SequenceItem item = Sequence.createItem();
            item.put("[0x0018][0x1120]", "0".getBytes());
            item.put("[0x0018][0x1142]", "0.0000".getBytes());
            item.put("[0x0018][0x1145]", "0".getBytes());
            item.put("[0x0018][0x1147]", new byte[0]);
            item.put("[0x0018][0x1149]", "0\\0".getBytes());
            item.put("[0x0018][0x1180]", new byte[0]);
            item.put("[0x0018][0x1181]", new byte[0]);
            item.put("[0x0018][0x1182]", "0".getBytes());
            item.put("[0x0018][0x1183]", "0".getBytes());
            item.put("[0x0018][0x1184]", "0".getBytes());
            item.put("[0x0020][0x0032]", "0.0\\0.0\\0.0".getBytes());
            item.put("[0x0020][0x0037]", new byte[0]);
            item.put("[0x0028][0x0031]", "1.0000\\1.0000".getBytes());
            item.put("[0x0028][0x0032]", "0.0000\\0.0000".getBytes());
            item.put("[0x0054][0x0200]", "360.0".getBytes());
            seq.addItem(item);
        }

        return seq.getBytes();
    }

    protected byte[] makeEmptyEnergyWindowSequence(int count) {
        // one item holding count empty energy window ranges
        Sequence seq = new Sequence("[0x0054][0x0012]");
        SequenceItem item = Sequence.createItem();
        seq.addItem(item);

        Sequence iseq = new Sequence("[0x0054][0x0013]");
        for (int i = 0; i < count; i++) {
            SequenceItem iitem = Sequence.createItem();
            iitem.put("[0x0054][0x0014]", new byte[0]);
            iitem.put("[0x0054][0x0015]", new byte[0]);
            iseq.addItem(iitem);
        }
        item.put("[0x0054][0x0013]", iseq.getBytes());

        return seq.getBytes();
    }

    /** Generates a UID under the company root from the directory or study id
        and segments made from the study, patient id, date of birth and name.
    */
    public String generateUIDForLegacyData(Hdr hdr) {
        String root = DicomDict.COMPANY;

        String dirID = null;

        if (hdr != null) {
            dirID = hdr.getDir();
        }

        if (dirID == null) {
            dirID = getStudy();
        }

        String companyCode = null;
        if (dirID==null || dirID.trim().length() < 1) {
            // No directory id: use 9.
            companyCode = "9";
        }
        else {
            dirID = stringToIntString(dirID, 6);
            companyCode = dirID;
        }

        String uid = root+"."+companyCode;

        int availSize = 64-uid.length(); // UID has a 64-char max length.

        // Share the remaining space between the segments, minus the concatenating dots.
        int fillSize = (availSize/4) - 1;
        if (fillSize < 5) {
            fillSize = 5;
        }

        uid += "."+makeUIDSegment(hdr, "[0x0020][0x0010]", "study", fillSize);
        uid += "."+makeUIDSegment(hdr, "[0x0010][0x0020]", "patient id", fillSize);
        uid += "."+makeUIDSegment(hdr, "[0x0010][0x0030]", "dob", fillSize);

        // And, the final space for the name
        availSize = 64-uid.length();
        if (availSize < 5) {
            availSize=5;
        }
        uid += "."+makeUIDSegment(hdr, "[0x0010][0x0010]", "name", availSize);

        if (uid.endsWith(".0.0.0.0")) {
            // Just to ensure uniqueness.
            uid += "."+(System.currentTimeMillis());
        }

        // Cap the UID at its 64-char max length.
        if (uid.length() > 64) {
            uid = uid.substring(0, 64);
        }
        return uid;
    }


}
