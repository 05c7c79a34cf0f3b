package ncase.util;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Builds a DICOM IOD from this file's fields, falling back to a study-level Hdr and then to fixed
 * defaults.
 */
public class DicomFile extends ImageFile implements	 DataFileListener
{       
    /**
     * Information Object Definition
     */
    protected transient MessageItem IOD;
    /** force unlimited lengths on sequences.
     */
    protected boolean forceUnlimitedSequences;
    protected boolean dontWriteEmptySequences =
            NCaseUI.getBoolean("Dicom.skipEmptySequences");
    /**
     *fill in fields of Dicom object
     *get the data from existing fields and from passed hdr
     *(which should only contain general information about the study).
     * and image data in data field
     */
    public void fixIOD(Hdr hdr)throws IOException
    {
        boolean fix = false;
        if(isAcrNema())
        {
            
        }
        String modality = getString("[0x0008][0x0060]");
        if(modality == null) {
            if(hdr != null)
                modality = hdr.getString("[0x0008][0x0060]", hdr.getString("modality", "NM"));
            if(modality == null) 
                modality = "NM";
        }
        IOD.addString("[0x0008][0x0060]", modality);
        IOD.setDontWriteEmptySequences(dontWriteEmptySequences);
        // Sequence lengths are written as unlimited for NM and PT, or when forceUnlimitedSequences
        // is set. This must be set before any sequence is put into IOD.
        IOD.setUnlimitedSQLengths("NM".equals(modality) ||
            "PT".equals(modality) ||
            forceUnlimitedSequences);
        // The SOP class falls back to the one mapped from the modality, so modality has to be
        // settled first. If no class is found, the element is skipped and sopUid stays null.
        String sopUid = getString("[0x0008][0x0016]");
        if(sopUid == null)
        {
            if(hdr != null) {
                sopUid = hdr.getString("[0x0008][0x0016]");
            }
            if(sopUid == null)
                sopUid = DicomUID.getSOPClassForModality(modality);
        }
        if(sopUid != null)
            IOD.addIdentifier("[0x0008][0x0016]", sopUid);
        // An instance UID is generated only when the field is absent, so the value stays stable
        // across calls once it has been stored.
        String instUid = getString("[0x0008][0x0018]",
            DicomDict.uniqueInstanceID(this));
        IOD.addIdentifier("[0x0008][0x0018]", instUid);

        if(sopIncludesImage(sopUid))
        {
            String sopImgType = getString("[0x0008][0x0008]");
            if(sopImgType != null) {
                // A '/' separator is turned into the backslash that splits multi-valued strings.
                // For example, "ORIGINAL/PRIMARY" becomes "ORIGINAL\PRIMARY". A '/' in position 0
                // is left alone.
                if(sopImgType.indexOf("/") > 0)
                    sopImgType = sopImgType.replace('/', '\\');
                IOD.addString("[0x0008][0x0008]", sopImgType);
            } else {

                 sopImgType = "ORIGINAL\\PRIMARY";
                 String slicedef = null;
                 // A frame-increment tag list is only built for these two SOP classes. For other
                 // classes, slicedef stays null and only the image type gets its suffix.
                 if("1.2.840.10008.5.1.4.1.1.20".equals(sopUid) ||
                    "1.2.840.10008.5.1.4.1.1.128".equals(sopUid))
                 {
                     slicedef = "[0x54][0x10],[0x54][0x20]";
                 }
                 // The subtype picks the image type suffix and which per-frame index vectors
                 // describe the frames. For example, subtype 3 gives "ORIGINAL\PRIMARY\GATED" plus
                 // the energy, detector, R-R and time slot tags.
                 switch(subtype)
                 {
                 case 1:
                     sopImgType += "\\DYNAMIC";
                     if(slicedef != null)
                         slicedef = "[0x54][0x10],[0x54][0x20],[0x54][0x30],[0x54][0x100]";
                     break;
                 case 3:
                     sopImgType += "\\GATED";
                     if(slicedef != null)
                         slicedef = "[0x54][0x10],[0x54][0x20],[0x54][0x60],[0x54][0x70]";
                     break;
                 case 4:
                     sopImgType += "\\TOMO";
                    if(slicedef != null)
                        slicedef = "[0x54][0x10],[0x54][0x20],[0x54][0x50],[0x54][0x90]";
                     break;
                 case 5:
                     sopImgType += "\\RECON TOMO";
                    if(slicedef != null)
                        slicedef = "[0x54][0x80]";
                     break;
                 case 8:
                     sopImgType += "\\GATED TOMO";
                     if(slicedef != null)
                         slicedef = "[0x54][0x10],[0x54][0x20],[0x54][0x50]," +
                                    "[0x54][0x60],[0x54][0x70],[0x54][0x90]";
                     break;
                 case 9:
                     sopImgType += "\\RECON GATED TOMO";
                     if(slicedef != null)
                         slicedef = "[0x54][0x60],[0x54][0x80],[0x54][0x70]";
                     break;
                 case 11:
                     sopImgType += "\\WHOLE BODY";
                     break;
                  default :
                     sopImgType += "\\STATIC";
                     break;
                 }
                 if("1.2.840.10008.5.1.4.1.1.20".equals(sopUid))
                     sopImgType += "\\EMISSION";
                 IOD.addString("[0x0008][0x0008]", sopImgType);
                 // The frame increment pointer and its vectors are only written for multi-frame
                 // data (dimension[2] > 1). Each tag in slicedef needs its matching vector and
                 // count written here. A tag with no branch below gets no vector.
                 if(slicedef != null &&  dimension[2] > 1) {
                     IOD.addAttributeTags("[0x0028][0x0009]", slicedef);
                     // Tokens are compared after trim, in the short "[0x54][..]" form used in
                     // slicedef, not the four-digit form used by IOD keys.
                     StringTokenizer stok = new StringTokenizer(slicedef, ",");
                     int ntok = stok.countTokens();
                     for(int ii=0; ii<ntok; ii++)
                     {
                         String tag = stok.nextToken().trim();
                         if("[0x54][0x20]".equals(tag)) {
                            byte[] detectorVector = getDetectorVector();
                            IOD.putValue("[0x0054][0x0020]", detectorVector);
                            IOD.addShort("[0x0054][0x0021]", getNumDetectors());
                         } else if("[0x54][0x10]".equals(tag)){
                             byte[] energyVector = getEnergyVector();
                             IOD.putValue("[0x0054][0x0010]", energyVector);
                             IOD.addShort("[0x0054][0x0011]", getNumEnergyWindows());
                          } else if("[0x54][0x70]".equals(tag)){
                             byte[] timeSlotVector = getTimeSlotVector();
                             IOD.putValue("[0x0054][0x0070]", timeSlotVector);
                             IOD.addShort("[0x0054][0x0071]", getNumPhases());
                          } else if("[0x54][0x100]".equals(tag)) {
                             byte[] timeSliceVector = getTimeSliceVector();
                             IOD.putValue("[0x0054][0x0100]", timeSliceVector);
                             // The number of time slices is the frame count itself, not a separate
                             // getter.
                             IOD.addShort("[0x0054][0x0101]", dimension[2]);
                          } else if("[0x54][0x60]".equals(tag)) {
                            byte[] rrVector = getRRVector();
                            IOD.putValue("[0x0054][0x0060]", rrVector);
                            IOD.addShort("[0x0054][0x0061]", getNumRRs());
                        } else if("[0x54][0x80]".equals(tag)) {
                            byte[] sliceVector = getSliceVector();
                            IOD.putValue("[0x0054][0x0080]", sliceVector);
                            IOD.addShort("[0x0054][0x0081]", getNumSlices());
                        }
                    }

                 } //if(slicedef != null
            }
        }

        // When the manufacturer comes from hdr, it is added to IOD here. A value from this file's
        // own fields is not re-added.
        String manufac = getString("[0x0008][0x0070]", getString("camera id"));
        if(manufac == null && hdr != null) {
            manufac = hdr.getString("[0x0008][0x0070]");
            if(manufac != null)
                IOD.addString("[0x0008][0x0070]", manufac);
        }
        if(manufac != null 
            && "1.2.840.10008.5.1.4.1.1.9".equals(sopUid)
            && "NM".equals(modality) && manufac.startsWith("GE"))
        { //remove character set element for GE
            NCaseUI.trace("DicomFile", "updateIOD remove char set for " +
                manufac + " NM curves", 3);
            // For GE NM curve objects, the specific character set element is dropped.
            IOD.deleteValue("[0x0008][0x0005]");

        }
        String station = getString("[0x0008][0x1010]");
        if(station == null && hdr != null) {
            station = hdr.getString("[0x0008][0x1010]", getString("camera id"));
        }
        if(station != null)
            IOD.addString("[0x0008][0x1010]", station);
        String inst = getString("[0x0008][0x0080]");
        if(inst == null && hdr != null) {
            inst = hdr.getString("[0x0008][0x0080]");
         }
        if(inst != null)
            IOD.addString("[0x0008][0x0080]", inst);

        String desc = getString("[0x0008][0x1030]",
            getString("study type", getString("description")));
        if(desc == null) {
            if(hdr != null)
                desc = hdr.getString("[0x0008][0x1030]");
            if(desc == null) {
                desc = getString("Exam", getString("Exam Type"));
            }
        }
        if(desc != null)
            IOD.addString("[0x0008][0x1030]", desc);
        String physician = getString("[0x0008][0x0090]", getString("physician name"));
        if(physician == null && hdr != null) {
            physician = hdr.getString("[0x0008][0x0090]");
            if(physician != null)
                IOD.addString("[0x0008][0x0090]", physician);
        }
        if(sopIncludesImage(sopUid))
        {
            String image_interpretation = getString("[0x0028][0x0004]",
                getString("element interpretation"));
            if(image_interpretation == null)
                image_interpretation = "MONOCHROME2";
            IOD.addString("[0x0028][0x0004]", image_interpretation);
            
            int iphv = 1;
            String xx = getString("[0x0028][0x0002]", getString("elements per pixel"));
            // Unparsable or missing values keep the default just above, so the header always gets
            // a number.
            try {  iphv = intValueOf(xx); } catch(Exception ex) {}
            IOD.addShort("[0x0028][0x0002]", iphv);
            if(!image_interpretation.startsWith("MONOCHROME")) 
            {
                // Planar configuration is only written for colour data. MONOCHROME1 and
                // MONOCHROME2 omit it.
                int planar_config = 0;  //0=r1,g1,b1,r2,,g2,b2 1= r1,r2,r3..g1,g2..b1,b2
                xx = getString("[0x0028][0x0006]", getString("planar configuration"));
                try {  planar_config = intValueOf(xx); } catch(Exception ex) {}
                IOD.addShort("[0x0028][0x0006]", planar_config);
            }
            int pxls = 16;
            xx = getString("[0x0028][0x0100]", getString("element bits"));
            try {  pxls = intValueOf(xx); } catch(Exception ex) {}
            IOD.addShort("[0x0028][0x0100]", pxls);

            int pxltouse =16;
            xx = getString("[0x0028][0x0101]", getString("element bits used"));
            try {  pxltouse = intValueOf(xx); } catch(Exception ex) {}
            IOD.addShort("[0x0028][0x0101]", pxltouse);
            // The high bit is derived as bits stored minus 1. For example, 12 bits used gives a
            // high bit of 11.
            IOD.addShort("[0x0028][0x0102]", pxltouse - 1);

            xx = getString("[0x0028][0x0103]", getString("element signed"));
            int sgn = 0;
            try {  sgn = intValueOf(xx); } catch(Exception ex) {}
            IOD.addShort("[0x0028][0x0103]", sgn);
            // Rescale Type defaults to "US" only when a rescale slope exists and no type is
            // present.
            if((IOD.getString("[0x0028][0x1052]") != null) &&
                (IOD.getString("[0x0028][0x1054]") == null))
                IOD.addString("[0x0028][0x1054]", "US");
            xx = getString("[0x0028][0x0030]");
            if(xx == null) {
                NumberFormat nf = NumberFormat.getNumberInstance(NCaseUI.getSystemLocale());
                nf.setMaximumFractionDigits(4);
                // Pixel spacing is formatted with at most 4 fraction digits, using the system
                // locale. For example, 3.3 and 3.3 give "3.3\3.3".
                xx = "" + nf.format(pixelWidth()) + "\\" + nf.format(pixelHeight());
            }
            IOD.addString("[0x0028][0x0030]", xx); 
            // Spacing between slices is only written for joined subtype-5 data.
            if(wasJoined && subtype == 5)
            {  
                double sep = sliceSeparation();
                NumberFormat nf = NumberFormat.getNumberInstance(NCaseUI.getSystemLocale());
                nf.setMaximumFractionDigits(4);
                xx = nf.format(sep);
                IOD.addString("[0x0018][0x0088]", xx);
            }
        }
        String siuid = getString("[0x0020][0x000e]");
        if(siuid == null) {
            if(hdr != null)
                siuid = hdr.getString("[0x0020][0x000e]");
            if(siuid == null) {
                // A newly generated series UID is also stored back into this file, so later files
                // and calls reuse it. fix records that this happened.
                siuid = DicomDict.uniqueInstanceID(this);
                this.put("[0x0020][0x000e]", siuid);
                fix = true;
            }
        }
        // siuid is never null at this point, because the block above fills it.
        IOD.addIdentifier("[0x0020][0x000e]", siuid.trim());
        
        String slabel = getString("[0x0008][0x103e]",
            getString("label"));
        if(slabel != null)
            IOD.addString("[0x0008][0x103e]", slabel);
        if(sopIncludesImage(sopUid))
        {
            // Series and instance numbers fall back to the image number and filenum.
            String someval = getString("[0x0020][0x0011]", "" + getImageNumber());
            IOD.addString("[0x0020][0x0011]", someval);
            someval = getString("[0x0020][0x0013]", "" + filenum);
            IOD.addString("[0x0020][0x0013]", someval);
        }

        String pid = getString("[0x0010][0x0020]");
        if(pid == null) {
            pid = getString(DicomDict.getAllAliases("[0x0010][0x0020]"));
            if(pid == null && hdr != null)
                pid = hdr.getString("patient id", hdr.getString("[0x0010][0x0020]"));
        }
        // The literal text "null" is treated as no patient ID.
        if(pid != null && !pid.equalsIgnoreCase("null"))
            IOD.addString("[0x0010][0x0020]", pid);
        pid = getString("[0x0008][0x0050]");
        // A blank accession number is treated as missing. If nothing is found, it is written as an
        // empty string. That empty value is also stored in hdr, so the other files of the study
        // agree.
        if(pid == null || pid.trim().length() == 0) {
            pid = getString(DicomDict.getAllAliases("[0x0008][0x0050]"));
            if(pid == null && hdr != null)
                pid = hdr.getString("accession number", hdr.getString("[0x0008][0x0050]"));
            if(pid == null) {
                pid = "";
                if(hdr != null) {
                    hdr.put("accession number", pid);
                    fix = true;
                }
            }
        }
        IOD.addString("[0x0008][0x0050]", pid);
        String adate = getString("[0x0008][0x0020]");
        if(adate == null) {
            adate = getString("date");
            if(adate == null && hdr != null)
                adate = hdr.getString("date");
            // A missing date becomes "00000000" and a missing time becomes "0000". Any other value
            // is normalized, whatever its source.
            if(adate == null)
                adate = "00000000";
            else
                adate = NCaseUI.getNormalizedDate(adate, null);
        } else {
            adate = NCaseUI.getNormalizedDate(adate, null);
        }
        IOD.addString("[0x0008][0x0020]", adate);
        adate = getString("[0x0008][0x0030]");
        if(adate == null) {
            adate = getString("time");
            if(adate == null && hdr != null)
                adate = hdr.getString("time");
            if(adate == null)
                adate = "0000";
            else
                adate = NCaseUI.getNormalizedTime(adate);
        } else {
            adate = NCaseUI.getNormalizedTime(adate);
        }
        IOD.addString("[0x0008][0x0030]", adate);
        Object aval = IOD.getValue("[0x0010][0x0010]");
        // The patient name is only filled when IOD does not have one yet. Spaces are replaced by
        // '^' only for names taken from aliases or hdr, not for values from the field itself.
        if(aval == null) {
            adate = getString("[0x0010][0x0010]");
            if(adate == null) {
                adate = getString(
                    DicomDict.getAllAliases("[0x0010][0x0010]"));
                if(adate == null && hdr != null)
                    adate = hdr.getString("name");
                if(adate == null)
                    adate = "";
                adate = adate.replace(' ', '^');  // spaces are bad
            }
            IOD.addString("[0x0010][0x0010]", adate);
        }
        adate = getString("[0x0010][0x0030]");
        if(adate == null) {
            adate = getString("dob");
            if(adate == null && hdr != null)
                adate = hdr.getString("[0x0010][0x0030]", hdr.getString("dob"));
            // An empty birth date is treated like a missing one.
            if(adate == null || adate.length() < 1)
                adate = "00000000";
            else
                adate = NCaseUI.getNormalizedDate(adate, null);
        }
        IOD.addString("[0x0010][0x0030]", adate);

        adate = getString("[0x0010][0x0040]");
        if(adate == null) {
            if(hdr != null)
                adate = hdr.getString("[0x0010][0x0040]", hdr.getString("sex"));
            // A missing sex defaults to "O".
            if(adate == null)
                adate = "O";   //other
        }
        IOD.addString("[0x0010][0x0040]", adate);
        
        // The study UID is read from IOD itself, not from this file's fields. A value that is not
        // a valid UID is replaced by one generated for legacy data.
        String studyUid = IOD.getUID("[0x0020][0x000d]");
        if(studyUid == null && hdr != null) {
            studyUid = hdr.getString("[0x0020][0x000d]");
        }
        if(studyUid == null || !DicomDict.isUID(studyUid)) {
            studyUid = generateUIDForLegacyData(hdr);
        } 

        IOD.addString("[0x0020][0x000d]", studyUid);
        
        studyUid = getString(DicomDict.getAllAliases("[0x0020][0x0010]"));
        if(studyUid == null && hdr != null) {
            studyUid = hdr.getString("[0x0020][0x0010]");
            // The study ID falls back to hdr's directory name, and then to an empty string.
            if(studyUid == null)  //fall back to the dir name as study id
               studyUid = hdr.getDir();
        }
        if(studyUid == null || studyUid.length() < 1)
            studyUid = "";
        IOD.addString("[0x0020][0x0010]", studyUid);
        if(sopIncludesImage(sopUid))
        {
            // Columns come from dimension[0] and rows from dimension[1].
            IOD.addShort("[0x0028][0x0011]", dimension[0]);
            IOD.addShort("[0x0028][0x0010]", dimension[1]);
            if(dimension[2] > 1)
            {
                IOD.addString("[0x0028][0x0008]", "" + dimension[2]);
                Object oobj = IOD.getValue("[0x0028][0x0009]");
                if(oobj == null)
                {
                    // This only runs when no frame increment pointer was set above. Dynamic data
                    // (subtype 1) points at the time slice vector. Other subtypes only log a
                    // trace.
                    switch(subtype)
                    {
                    case 1:
                        IOD.addAttributeTags("[0x0028][0x0009]", "[0x54][0x100]");
                        byte[] timeSliceVector = getTimeSliceVector();
                        IOD.putValue("[0x0054][0x0100]", timeSliceVector);
                        IOD.addShort("[0x0054][0x0101]", dimension[2]);
                        break;
                    default:
                        if(!isMovie() &&
                            ("NM".equals(modality) || "PT".equals(modality)))
                        {
                            NCaseUI.trace("DicomFile", "add multiframe definition, no frame inc ptr", 3);
                        }
                    }
                }
            }
        }
       
        String image_process_info = getString("[0x0032][0x1060]", getString("process"));
        if(image_process_info != null)
            IOD.addString("[0x0032][0x1060]", image_process_info);
 
        // Actual frame duration is only filled for single-frame static or whole-body NM images of
        // SOP class ...1.1.20.
        if("1.2.840.10008.5.1.4.1.1.20".equals(sopUid) &&
            (subtype == 0 || subtype == 11) &&
                dimension[2] == 1)
        {
            String dur = getString("[0x0018][0x1242]");
            if(dur == null) {
                dur = getString("duration[0][0]");  //if stored elsewhere
                if(dur == null) {
                    dur = "0";
                } else {
                    try
                    {
                        Double dlbl = new Double(dur);
                        // "duration" is read as seconds and stored as whole milliseconds. For
                        // example, "1.5" becomes "1500". A value that cannot be parsed becomes
                        // "0".
                        int idur = (int)(dlbl.doubleValue()*1000.);
                        dur = "" + idur;
                   } 
                   catch(Exception ex)
                   {
                       NCaseUI.trace("DicomFile", "updateIOD bad value for [0x0018][0x1242]=" + dur, 3);
                       dur = "0";
                   }
                }
            }
            IOD.addString("[0x0018][0x1242]", dur);
        }
        if("1.2.840.10008.5.1.4.1.1.20".equals(sopUid))
        {
            // Every type 2 tag of this modality that is still absent is written empty. Sequences
            // get placeholder items instead. Tags that already have a value are skipped.
            String []optlist = DicomDict.getAllTagsOfType(modality, "2");
            for(int ii=0; ii<optlist.length; ii++)
            {
                if(IOD.getValue(optlist[ii]) != null)
                    continue;
                if("SQ".equals(DicomDict.getDicomType(optlist[ii])))
                {
                    if("[0x0054][0x0022]".equals(optlist[ii])) {
                        int ndetvalue = getInteger("[0x0054][0x0021]");
                        // The detector and energy window sequences get at least one item. The
                        // matching count element is rewritten to match the number of items.
                        if(ndetvalue < 1)
                            ndetvalue = 1;
                        IOD.addShort("[0x0054][0x0021]", ndetvalue);
                        byte[] detseq = makeEmptyDetectorSequence(ndetvalue);
                        IOD.putValue(optlist[ii], detseq);
                    } else if("[0x0054][0x0012]".equals(optlist[ii])){
                        int nwndowvalue = getInteger("[0x0054][0x0011]");
                        if(nwndowvalue < 1)
                           nwndowvalue = 1;
                        IOD.addShort("[0x0054][0x0011]", nwndowvalue);
                        byte[] enegyseq = makeEmptyEnergyWindowSequence(nwndowvalue);
                        IOD.putValue(optlist[ii], enegyseq);
                    } else {
                        byte[] valu = makeEmptySequence(optlist[ii]);
                        if(valu != null)
                        {
                            IOD.putValue(optlist[ii], valu);
                        }
                    }
                }  else {
                    IOD.putValue(optlist[ii], new byte[0]);
                }
            }
        }
        //sanitize the values of some strings
        String [] shortTxtVR = {"AE", "SH", "CS", "DS", "TM"};
        
        Vector keys = IOD.getAllKeys();
        Vector vrs = IOD.getAllVRs();
        Vector values = IOD.getAllValues();
        // SH values longer than 16 characters are truncated per component. Values of 16 bytes or
        // fewer are skipped without decoding. IOD is only rewritten when something was cut.
        for(int ii=0; ii<keys.size(); ii++)
        {
            String vr = (String)vrs.elementAt(ii);
            boolean checkit = false;
            for(int iz=0; iz<shortTxtVR.length; iz++)
            {
                if(shortTxtVR[iz].equals(vr))
                {
                    checkit = true;
                    break;
                }
            }
            if(!checkit)
                continue;
            String key = (String)keys.elementAt(ii);
            Object val = values.elementAt(ii);
            if(val instanceof byte[])
            {
                byte []bbb = (byte[])val;
                if(bbb.length <= 16)
                    continue;
                // This tag is excluded from truncation.
                if("[0x0088][0x0130]".equals(key))
                    continue;
                //AE, SH, CS, DS, TM
                String valstr = null;
                // Decoding uses the file's character set only for tags that depend on the
                // character set.
                if(DicomDict.isCharSetDependent(key))
                    valstr = DicomDict.getDecodedString(bbb, getDefaultCharset());
                else
                    valstr = DicomDict.getDecodedString(bbb, null); 
                String newstr = "";
                StringTokenizer stok = new StringTokenizer(valstr, "\\");
                int ntok = stok.countTokens();
                boolean madechange = false;
                for(int iz = 0; iz<ntok; iz++)
                {
                    String aa = stok.nextToken();
                    if(aa.length() > 16 && "SH".equals(vr))
                    {
                       String nuaa = aa.substring(0, 16);
                       NCaseUI.trace("DicomFile", "updateIOD Short String (SH) length=" + aa.length() +
                          " for tag " + key + " truncated to " +  nuaa, 2);
                       aa = nuaa;
                       madechange = true;
                    }
                    if(iz > 0)
                        newstr += "\\";
                    newstr += aa;

                }
                if(madechange)
                    IOD.addString(key, newstr);
            } //if(val instanceof byte[])

        }
        
        //setting key fields complete
        //IOD contains all the content of fields
        //now update the image field...
        if(!getImageDataIncluded())  //only want header
                return;
        Object obuf = this.data;
        Object pixelSrc = null;
        // The pixel encoding follows the transfer syntax. A null syntax is handled as
        // uncompressed. Syntaxes that are not recognised throw before pixel data is touched.
        if(transferSyntax == null ||
            "1.2.840.10008.1.2".equals(transferSyntax) ||
            "1.2.840.10008.1.2.1".equals(transferSyntax) ||
            "1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2".equals(transferSyntax) ||
            "1.2.840.10008.1.2.2".equals(transferSyntax))
        {
            pixelSrc = getEncodedImages(obuf);
        } else if(transferSyntax.equals("1.2.840.10008.1.2.4.100")) {  //MPEG
            pixelSrc = getMpegEncodedImages(obuf);
       } else if(transferSyntax.startsWith("1.2.840.10008.1.2.4.")) {  //JPEG
            pixelSrc = getJpegEncodedImages(obuf);
        } else  {  
            throw new IOException("DicomFile.updateIOD: unsupported syntax " + transferSyntax);
        }
       
        // If no pixel source is produced, the pixel data element is left out.
        if(pixelSrc == null)
          return;
        
        byte[]destImages = null;
        String dicomVR = "OB";
        // Short pixels are written little-endian with VR OW. Byte data keeps OB.
        if(pixelSrc instanceof short[]) {
            destImages = doShortsToLittleEndianBytes((short[])pixelSrc);
            dicomVR = "OW";
        } else {
            destImages = (byte[])pixelSrc;
        }
        // DICOM values must have an even length, so an odd byte count gets one zero byte of
        // padding. For example, 101 bytes becomes 102.
        if((destImages.length & 0x1) == 0x1)
        { //odd count must expand
            byte[]nudest = new byte[destImages.length+1];
            System.arraycopy(destImages, 0, nudest, 0, destImages.length);
            destImages = nudest;
        }
        
        // For this SOP class the pixel bytes are gzip-compressed. If compression fails, a trace is
        // logged and the uncompressed bytes are written instead.
        if("1.2.826.0.1.3680043.2.526.0.1.1.1".equals(getString("[0x0008][0x0016]")))
        {
            try {
                MemoryOutputStream mout = new MemoryOutputStream();
                GZIPOutputStream gzs = new GZIPOutputStream(mout);
                //now dump content to zip stream
                gzs.write(destImages);
                gzs.flush();
                gzs.close();
                destImages = mout.getOutput();
            } catch (Exception ex) {
                NCaseUI.trace("DicomFile", "failed to gzip letter data:" + ex, 2);
            }
        }
        IOD.putValue("[0x7fe0][0x0010]", destImages, dicomVR);
    }
    

}
