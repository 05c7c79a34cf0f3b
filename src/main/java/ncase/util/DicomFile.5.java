package ncase.util;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One stop shopping for DICOM files through the MessageItem class.
 * The DICOM IOD can be accessed or updated with the IOD object and
 * gets refreshed when updateIOD is called.
 */

public class DicomFile extends ImageFile implements DataFileListener {
    
    protected boolean keepIOD;
    protected transient MessageItem IOD;

    private Vector curves = new Vector();
    private RoiFile rfl;

    
    private void getCurveDataSpec() {
        dimension = new int[3];

        // This SOP class is read as standalone curves instead of as waveform sequences.
        if ("1.2.840.10008.5.1.4.1.1.9".equals(IOD.getUID("[0x0008][0x0016]"))) {
            getStandaloneCurveSpec(true);
            return;
        }
        
        // Each waveform sequence item becomes one CurveFile per channel, with filenum set to the
        // item's index.
        int cwf = IOD.countSequenceItems("[0x5400][0x0100]");
        if (cwf>0) subtype = 7;
        for (int i=0; i<cwf; i++) {
            String par = "[0x5400][0x0100]["+i+"].";
            byte[] buf = IOD.getValue(par+"[0x5400][0x1010]");
            if (buf!=null) {
                short[] data = doShortBytesToShort(buf);
                int cch = IOD.countSequenceItems(par+"[0x003a][0x0200]");
                int np = IOD.getInt (par+"[0x003a][0x0010]");
                for (int c=0; c<cch; c++) {
                    CurveFile cv = new CurveFile();
                    cv.subtype = 7;
                    cv.filenum = i;
                    cv.put("name",IOD.getString("[0x0010][0x0010]","NO NAME"));
                    cv.put("label",IOD.getString(par+"[0x003a][0x0020]","WAVEFORM"));
                    String freq = IOD.getString(par+"[0x003a][0x001a]");
                    if (freq!=null) {
                        try  {
                            // The sampling frequency is turned into a sample interval (1/freq). A
                            // value that does not parse is skipped and no duration is stored.
                            double d = 1/new Double(freq).doubleValue();
                            freq = d+"";
                            cv.put("duration",freq);
                        } catch (Exception e) {}
                    }
                    String cpar = par+"[0x003a][0x0200]"+"["+c+"].";
                    cv.put("process",IOD.getString(cpar+"[0x003a][0x0203]","WF"+c)
                    +"   [CHAN="+IOD.getString(cpar+"[0x003a][0x0202]","?")
                    +", Status="+IOD.getString(cpar+"[0x003a][0x0205]","?")
                    +", Filter="+IOD.getString(cpar+"[0x003a][0x0220]","?")
                    +"->"+IOD.getString(cpar+"[0x003a][0x0221]","?")
                    +", Notch="+IOD.getString(cpar+"[0x003a][0x0222]","?")
                    +"]");
                    cv.put("curve units",IOD.getString(cpar+"[0x003a][0x0211][0]."+"[0x0008][0x0104]","Y"));

                    cv.createCurves(np, 1);
                    float[] cfloat = (float[]) cv.getData();
                    for (int n = 0; n < np; n++) {
                        // Waveform samples are interleaved by channel: sample n of channel c is at
                        // n*cch+c.
                        cfloat[n] = data[(n*cch)+c];
                    }
                    curves.addElement(cv);
                }
            }
        }
    }

    
    private void getStandaloneCurveSpec(boolean checkvr) {
        // The file subtype is set only on the standalone-curve path, not when called for overlays
        // inside another object.
        if (checkvr) subtype = 0;
        
        // Walk the curve groups 0x5000, 0x5002, ... until one has no data
        for (int g=0; ; g++) {
            // Builds the group tag from 2*g as two hex digits: g=0 gives [0x5000], g=1 gives
            // [0x5002], g=5 gives [0x500a].
            String gs = "00"+Integer.toString(g*2,16);
            gs = "[0x50"+gs.substring(gs.length()-2)+"]";
            // The loop ends at the first group with no curve data, so a missing group in the
            // middle hides every group after it.
            byte[] buf = IOD.getValue(gs+"[0x3000]");
            if (buf==null) break;
            String name = IOD.getString(gs+"[0x0020]","").trim();
            if (!("ROI".equals(name) ||
                  "POLY".equals(name) ||
                  "ANGLE".equals(name) ||
                  "ARROW".equals(name) ||
                  "LINE".equals(name))) {
                
                CurveFile cv = new CurveFile();
                cv.subtype = 0;
                cv.filenum = g+1;
                if ("ECG".equals(name)) cv.subtype = 8;
                cv.put("name",IOD.getString("[0x0010][0x0010]","NO NAME"));
                cv.put("label",IOD.getString(gs+"[0x2500]",name+" CURVE"));
                cv.put("process",IOD.getString(gs+"[0x0022]","Acquired"));
                
                // A group with no dimensions is still added, so curve group indexes keep their
                // place.
                int dm = IOD.getShort(gs+"[0x0005]");
                if (dm<=0) {
                    NCaseUI.trace("DicomFile","getStandaloneCurveSpec  Empty Curve Group",
                    3);
                    curves.addElement(cv);
                    continue;
                }
                int vr = IOD.getShort(gs+"[0x0103]");
                int np = IOD.getShort(gs+"[0x0010]");

                short[] xscale = IOD.getShortArray(gs+"[0x0110]");
                if (xscale!=null) {
                    String units = IOD.getString(gs+"[0x0030]","").trim();
                    StringTokenizer st = new StringTokenizer(units,"\\");

                    for (int s=0; s < xscale.length; s++) {
                        String unit = null;
                        // Missing unit tokens are tolerated; the unit just stays null for this
                        // axis.
                        try {unit = st.nextToken();} catch (Exception e){}
                        // A zero in the scale entry marks an axis column rather than a data
                        // column, so it is taken out of the channel count, unless that would leave
                        // no data channels while points exist.
                        if (xscale[s]==0) {

                            if (dm<2 && np>0) {
                                String msg = "Curve spec indicates no real data "+dm+"/"+np;
                                NCaseUI.trace("DicomFile",msg,3);
                            } else {
                                dm--;
                            }
                            if (unit!=null) cv.put("x axis label",unit);
                        } else {
                            if (unit!=null) {
                                cv.put("curve units",unit);
                                cv.put("y axis label",unit);
                            }
                        }
                    }
                }

                // When the byte count disagrees with dm*np*width, np is recomputed from the actual
                // buffer so the loops below stay inside it. Example: 24 bytes of shorts with dm=3
                // gives np=4. A dm that was decremented above must still match the stored
                // interleave for this to line up.
                if (vr<2 && buf.length != dm*np*2) {
                    String msg = "Curve data length error "+(buf.length/2)+
                                 " Shorts Found but "+dm+"x"+np+"="+(dm*np)+
                                 " is Required";
                    NCaseUI.trace("DicomFile",msg,2);
                    np = buf.length/(2*dm);
                } else
                if (vr==2 && buf.length != dm*np*4) {
                    String msg = "Curve data length error "+(buf.length/4)+
                                 " Floats Found but "+dm+"x"+np+"="+(dm*np)+
                                 " is Required";
                    NCaseUI.trace("DicomFile",msg,2);
                    np = buf.length/(4*dm);
                } else
                if (vr>2 && buf.length != dm*np*8) {
                    String msg = "Curve data length error "+(buf.length/8)+
                                 " Doubles/Longs Found but "+dm+"x"+np+"="+(dm*np)+
                                 " is Required";
                    NCaseUI.trace("DicomFile",msg,2);
                    np = buf.length/(8*dm);
                }

                float[] cfloat;
                int offset = 0;
                // A TAC curve carries the frame times in its first column
                if (dm>1) {
                    // A TAC curve gets one fewer output channel, and copying starts at column 1 so
                    // column 0 is not taken as data.
                    if ("TAC".equals(name)) {
                        offset = 1;
                        cv.createCurves(np, dm-1);
                    } else cv.createCurves(np, dm);
                } else cv.createCurves(np, dm);
                
                // Any failure while decoding, such as a short buffer, is logged and the group is
                // kept with whatever data was filled in.
                try {
                    cfloat = (float[]) cv.getData();
                    switch (vr) {
                        case 0:
                        {
                            short[] cshort = doShortBytesToShort(buf);
                            // Samples are interleaved point by point, so channel c of point n is
                            // at n*dm+c; the output is stored channel by channel. With dm=3, np=4,
                            // offset=0: point 2 of channel 1 comes from index 7 and goes to
                            // 1*4+2=6.
                            for (int c = offset; c < dm; c++) {
                                for (int n = 0; n < np; n++) {
                                    // Encoding 0 reads each 16-bit sample as unsigned (0 to 65535)
                                    // by masking off the sign; encoding 1 below keeps it signed.
                                    cfloat[((c-offset) * np) + n] = cshort[(n * dm) + c] & 0xffff;
                                }
                            }
                            break;
                        }
                        case 1:
                        {
                            short[] cshort = doShortBytesToShort(buf);
                            for (int c = offset; c < dm; c++) {
                                for (int n = 0; n < np; n++) {
                                    cfloat[((c-offset) * np) + n] = cshort[(n * dm) + c];
                                }
                            }
                            break;
                        }
                        case 2:
                        {
                            float[] cdat = doBytesToFloats(buf,0,buf.length,false);
                            for (int c = offset; c < dm; c++) {
                                for (int n = 0; n < np; n++) {
                                    cfloat[((c-offset) * np) + n] = cdat[(n * dm) + c];
                                }
                            }
                            break;
                        }
                        case 3:
                        {
                            double[] ddat = doBytesToDoubles(buf,0,buf.length,false);
                            // Frame times are cumulative end times. Each frame starts where the
                            // previous one ended, and the first starts at 0. Times 2, 5, 9 give
                            // starts 0, 2, 5 and durations 2, 3, 4.
                            if (offset>0) {
                                float t0 = 0;
                                for (int n = 0; n < np; n++) {
                                    float t = (float) ddat[(n * dm)];
                                    cv.putFloat("start time", t0, n);
                                    cv.putFloat("duration", t-t0, n);
                                    t0 = t;
                                }
                            }
                            for (int c = offset; c < dm; c++) {
                                for (int n = 0; n < np; n++) {
                                    cfloat[((c-offset) * np) + n] = (float) ddat[(n * dm) + c];
                                }
                            }
                            break;
                        }
                        default:
                            NCaseUI.trace("DicomFile",
                               "getStandaloneCurveSpec Unsupported curve encoding = "+vr,
                               3);
                    }
                } catch (Exception e) {
                    String msg = "getStandaloneCurveSpec Curve Encoding Exception:"+e;
                    NCaseUI.trace("DicomFile",msg,2);
                }
                // The continue skips the ROI handling below, which applies only to the named
                // overlay types.
                curves.addElement(cv);
                continue;
            } else {
                if (rfl==null) {
                    rfl = new RoiFile();
                }
                if (checkvr) { 
                    type = 2;
                    rfl.subtype = 0;
                }
            }
            // From here on the group is one of ROI, POLY, ANGLE, ARROW or LINE. Only 2-D point
            // lists are handled, and dm is read again because the curve branch's copy is out of
            // scope.
            int dm = IOD.getShort(gs+"[0x0005]");
            if (dm!=2) {
                NCaseUI.trace("DicomFile",
                  "getStandaloneCurveSpec  Unsupported Roi Dimensions="+dm,
                  3);
                continue;
            }
            int vr = IOD.getShort(gs+"[0x0103]");
            int np = IOD.getShort(gs+"[0x0010]");
            switch (vr) {
                case 0:
                {
                    short[] cshort = doShortBytesToShort(buf);
                    // The last argument is true only for ROI, the one name treated differently by
                    // PolyRoi.
                    rfl.addRoi(new PolyRoi(cshort,2,"ROI".equals(name)));
                    break;
                }
                case 1:
                {
                    short[] cshort = doShortBytesToShort(buf);
                    rfl.addRoi(new PolyRoi(cshort,2,"ROI".equals(name)));
                    break;
                }
                case 2:
                {
                    float[] cdat = doBytesToFloats(buf,0,buf.length,false);
                    double[] cd = new double[cdat.length];
                    int xs = IOD.getShort("[0x0028][0x0011]");
                    int ys = IOD.getShort("[0x0028][0x0010]");
                    // When both image sizes are known, float and double coordinates are divided by
                    // columns (x) and rows (y), giving fractions of the image. Short encodings are
                    // passed through unscaled.
                    boolean toarea = (xs>0 && ys>0);
                    for (int n=0; n<np; n++) {
                        cd[2*n] = cdat[2*n];
                        cd[2*n+1] = cdat[2*n+1];
                        if (toarea) {
                            cd[2*n] = cd[2*n]/xs;
                            cd[2*n+1] = cd[2*n+1]/ys;
                        }
                    }
                    rfl.addRoi(new PolyRoi(cd,2,"ROI".equals(name)));
                    break;
                }
                case 3:
                {
                    double[] cd = doBytesToDoubles(buf,0,buf.length,false);
                    int xs = IOD.getShort("[0x0028][0x0011]");
                    int ys = IOD.getShort("[0x0028][0x0010]");
                    boolean toarea = (xs>0 && ys>0);
                    for (int n=0; n<np; n++) {
                        if (toarea) {
                            cd[2*n] = cd[2*n]/xs;
                            cd[2*n+1] = cd[2*n+1]/ys;
                        }
                    }
                    rfl.addRoi(new PolyRoi(cd,2,"ROI".equals(name)));
                    break;
                }
                default:
                    NCaseUI.trace("DicomFile",
                      "getStandaloneCurveSpec Unsupported "+name+" encoding = "+vr,
                      3);
            }
        }
    }


    /**
     * Get the number of ROIs in the file.
     */

    public int getNumRois() {
        if (rfl==null) return 0;
        return rfl.size();
    }


    /**
     * Get the array of ROIs in the file.
     */

    public Object[] getRois() {
        // Returns null, not an empty array, when no ROI groups were found.
        if (rfl!=null) return rfl.getRoiArray();
        else return null; 
    }


    /**
     * Get the number Curve groups in the file.
     */

    public int getNumCurveGroups() {
        return curves.size();
    }


    /**
     * Get the number of curves in this group.
     * 
     * @param group The number of the Curve Group.
     */

    public int getNumCurves(int group) {
        try {
            // An out-of-range group yields 0 instead of an exception; the getters below return
            // null in the same case.
            return ((CurveFile)curves.elementAt(group)).dimension[1];
        } catch (Exception e) {return 0;}
    }


    /**
     * Get the specified group as a DataFile.
     * 
     * @param group The number of the Curve Group.
     */

    public DataFile getCurveGroup(int group) {
        try {
            return (DataFile)curves.elementAt(group);
        } catch (Exception e) {return null;}
    }


    /**
     * Extract Curve data.
     * 
     * @param group The number of the Curve Group.
     * @param channel The channel number.
     * @param point The point number.
     */

    public float[] getCurve(int group, int channel, int point) {
        try {
            return ((CurveFile) curves.elementAt(group)).getCurve(channel,point);
        } catch (Exception e) {return null;}
    }


     /**
      * Return the current DICOM metadata associated with this image.
      */

    public MessageItem toDicomMessage() {
        // The metadata is rebuilt when it is missing or when pending changes are not being kept in
        // the existing IOD. A failed rebuild is only printed, and the previous IOD, possibly null,
        // is returned.
        if ((!keepIOD && needsFlushing) || IOD==null) {
            // Make sure we are up to date!
            try { updateIOD(null);} catch (Exception e) {e.printStackTrace();}
        }
        return IOD;
    }


    /**
     * For debugging and readability.
     */

    public String toString() {
        return "DicomFile[Class="+getString("[0x0008][0x0016]","Unknown")+
               ",UID="+getString("[0x0008][0x0018]","NONE")+"]="+super.toString();
    }
    
}
