package ncase.util;
import java.util.Hashtable;

/**
 * Static lookups keyed by tag strings of the form "[0xGGGG][0xEEEE]". Besides the lookup, it holds
 * a VR check, toString overloads and the table of modules with the attribute types each module
 * lists.
 */
public final class DicomDict {
    /**
     * Read once when the class initialises. The field is never reassigned here, so every toString
     * overload that fills in a charset uses this one value.
     */
    private static String defaultCharset = NCaseUI.getDefaultCharset();

    /**
     * Maps a tag string to the rest of its IODS row. It stays empty until the first getInfo call,
     * and that emptiness is what triggers the fill.
     */
    private static Hashtable dictionary = new Hashtable();

    public static String[] getInfo(String s) {
        synchronized (dictionary) {
            // The emptiness check sits inside the lock. Only the first caller fills the table, and
            // any other caller waits and then finds it filled.
            if (dictionary.size() == 0) {
                // fill the dictionary from IODS on the first call; the loop ends when the index runs past the table
                try {
                    // There is no bound on this loop. It stops at the first exception, which is
                    // normally the index running past IODS. A row that throws earlier, such as an
                    // empty row, also ends the fill there. The table is then no longer empty, so
                    // it is never filled again.
                    for (int i=0; ; i++) {
                        String key = IODS[i][0];
                        // The value is the row without its key column. A row that holds only a key
                        // gives an empty array, not null.
                        String[] value = new String[IODS[i].length-1];
                        System.arraycopy(IODS[i], 1, value, 0, value.length);
                        // If IODS repeats a key, the later row replaces the earlier one.
                        dictionary.put(key, value);
                    }
                }
                catch (Exception e) { } // end of table reached
            }
        }
        // s must not be null, because the lastIndexOf call that follows sits outside any catch.
        // Everything up to the last '.' is dropped. Example: "a.b.[0x0010][0x0010]" becomes
        // "[0x0010][0x0010]".
        String u = s;
        // keep only the part after the last '.'
		int idx = u.lastIndexOf("."); if (idx >= 0) u = u.substring(idx+1);

        // for even groups 0x50xx and 0x60xx, look up the shared repeating-group entry
        try {
            // Groups the lookup by its four hex digits after "[0x". Example: "[0x5002][0x3000]"
            // gives 0x5002. A short or non-hex string throws, the catch swallows it, and u is
            // looked up unchanged.
            int grp = Integer.parseInt(u.substring(3, 7), 16);
            // Only even groups are folded. An odd group such as 0x5001 keeps its own key.
            if ((grp & 1) != 1) {
                // indexOf(...) == 0 means "starts with". substring(11) keeps the element digits
                // and the closing bracket, so "[0x5002][0x3000]" becomes "[0x5000][0x3000]". Any
                // even group from 0x5000 to 0x50FF, or from 0x6000 to 0x60FF, maps to the
                // group-0x5000 or group-0x6000 entry.
                if (u.indexOf("[0x50") == 0) u = "[0x5000][0x"+u.substring(11);
                else if (u.indexOf("[0x60") == 0) u = "[0x6000][0x"+u.substring(11);
            }
        } catch (Exception e) { }

        // Returns null when no entry matches. The lock is not held here, and the lookup relies on
        // Hashtable's own synchronized get.
        return (String[])dictionary.get(u);
    }

    /**
     * A legal VR is exactly two characters, each an uppercase ASCII letter. "OB" passes. "ob",
     * "O1", "OBX" and null all return false.
     */
    public static boolean isLegalVR(String vr) {
        if ((vr == null) || (vr.length() != 2)) return false;
        for (int i=0; i<2; i++) {
            char c = vr.charAt(i);
            if (c < 'A' || c > 'Z') return false;
        }
        return true;
    }

    /**
     * This goes through the four-argument overload, which adds defaultCharset. Overall the
     * defaults are vr = null, cs = 0 and charset = defaultCharset.
     */
    public static String toString(String tag, byte[] src) { return toString(tag, null, src, 0); }
    /**
     * Same as the four-argument form with cs = 0.
     */
    public static String toString(String tag, String vr, byte[] src) { return toString(tag, vr, src, 0, defaultCharset); }
    /**
     * Same as the four-argument form with vr = null.
     */
    public static String toString(String tag, byte[] src, int cs) { return toString(tag, null, src, cs, defaultCharset); }
    public static String toString(String tag, String vr, byte[] src, int cs) { return toString(tag, vr, src, cs, defaultCharset); }

    // first row of each module: MODULE NAME, SUPPORTED (!means not supported), FORBIDDEN, CONDITIONAL;
    // following rows: tag, type, optional condition
    public final static String[][][] MODULES = {
        {{"SOP Common", "*", "", ""},
            {"[0x0008][0x0016]", "1C"},
            {"[0x0008][0x0018]", "1C"},
            {"[0x0008][0x0005]", "1C", "if String values are unicode strings"},
            {"[0x0008][0x0012]", "3"},
            {"[0x0008][0x0013]", "3"},
            {"[0x0008][0x0014]", "3"},
            {"[0x0008][0x0201]", "3"},
            {"[0x0020][0x0013]", "3"},
            {"[0x0100][0x0410]", "3"},
            {"[0x0100][0x0420]", "3"},
            {"[0x0100][0x0424]", "3"},
            {"[0x0100][0x0426]", "3"}},
        {{"Patient", "*", "", ""},
            {"[0x0010][0x0010]", "2"},
            {"[0x0010][0x0020]", "2"},
            {"[0x0010][0x0030]", "2"},
            {"[0x0010][0x0040]", "2"},
            {"[0x0008][0x1120]", "3"},
            {"[0x0008][0x1150]", "1C", "if [0x0008][0x1120] present"},
            {"[0x0008][0x1155]", "1C", "if [0x0008][0x1120] present"},
            {"[0x0010][0x0032]", "3"},
            {"[0x0010][0x1000]", "3"},
            {"[0x0010][0x1001]", "3"},
            {"[0x0010][0x2160]", "3"},
            {"[0x0010][0x4000]", "3"}},
        {{"General Study", "*", "", ""},
            {"[0x0020][0x000d]", "1"},
            {"[0x0008][0x0020]", "2"},
            {"[0x0008][0x0030]", "2"},
            {"[0x0008][0x0090]", "2"},
            {"[0x0020][0x0010]", "2"},
            {"[0x0008][0x0050]", "2"},
            {"[0x0008][0x1030]", "3"},
            {"[0x0008][0x1048]", "3"},
            {"[0x0008][0x1060]", "3"},
            {"[0x0008][0x1110]", "3"},
            {"[0x0008][0x1150]", "1C", "if [0x0008][0x1110] present"},
            {"[0x0008][0x1155]", "1C", "if [0x0008][0x1110] present"},
            {"[0x0008][0x1032]", "3"}},
        {{"Patient Study Module", "", "", "*"},
            {"[0x0008][0x1080]", "3"},
            {"[0x0010][0x1010]", "3"},
            {"[0x0010][0x1020]", "3"},
            {"[0x0010][0x1030]", "3"},
            {"[0x0010][0x2180]", "3"},
            {"[0x0010][0x21b0]", "3"}},
        {{"General Series Module", "*", "", ""},
            {"[0x0008][0x0060]", "1"},
            {"[0x0020][0x000e]", "1"},
            {"[0x0020][0x0011]", "2"},
            {"[0x0020][0x0060]", "2C", "possibly if [0x0020][0x0062] not present"},
            {"[0x0008][0x0021]", "3"},
            {"[0x0008][0x0031]", "3"},
            {"[0x0008][0x1050]", "3"},
            {"[0x0018][0x1030]", "3"},
            {"[0x0008][0x103e]", "3"},
            {"[0x0008][0x1070]", "3"},
            {"[0x0008][0x1111]", "3"},
            {"[0x0008][0x1150]", "1C", "if [0x0008][0x1111] present"},
            {"[0x0008][0x1155]", "1C", "if [0x0008][0x1111] present"},
            {"[0x0018][0x0015]", "3"},
            {"[0x0018][0x5100]", "2C", "if [0x0008][0x0060]=MR,CT"},
            {"[0x0028][0x0108]", "3"},
            {"[0x0028][0x0109]", "3"},
            {"[0x0040][0x0275]", "3"},
            {"[0x0040][0x1001]", "1C", "if [0x0040][0x0275] present"},
            {"[0x0040][0x0009]", "1C", "if [0x0040][0x0275] present"},
            {"[0x0040][0x0007]", "3"},
            {"[0x0040][0x0008]", "3"},
            {"[0x0040][0x0253]", "3"},
            {"[0x0040][0x0244]", "3"},
            {"[0x0040][0x0245]", "3"},
            {"[0x0040][0x0254]", "3"},
            {"[0x0040][0x0260]", "3"}},
        {{"NM/PET Patient Orientation Module", "NM,PT", "", ""},
            {"[0x0054][0x0410]", "2"},
            {"[0x0054][0x0414]", "2"}},
        {{"Frame of Reference Module", "CT,MR,PT,VLSL", "MG", "NM,US,USMF,RTIMAGE,DX,IO"},
            {"[0x0020][0x0052]", "1"},
            {"[0x0020][0x1040]", "2"}},
        {{"General Equipment Module", "!SC", "", ""},
            {"[0x0008][0x0070]", "2"},
            {"[0x0008][0x0080]", "3"},
            {"[0x0008][0x0081]", "3"},
            {"[0x0008][0x1010]", "3"},
            {"[0x0008][0x1040]", "3"},
            {"[0x0008][0x1090]", "3"},
            {"[0x0018][0x1000]", "3"},
            {"[0x0018][0x1020]", "3"},
            {"[0x0018][0x1050]", "3"},
            {"[0x0018][0x1200]", "3"},
            {"[0x0018][0x1201]", "3"},
            {"[0x0028][0x0120]", "3"}},
        {{"General Image Module", "*", "", ""},
            {"[0x0020][0x0013]", "2"},
            {"[0x0020][0x0020]", "2C", "if [0x0008][0x0060]=NM,CR,DX,MG"},
            {"[0x0008][0x0023]", "2C", "if Temporal Series"},
            {"[0x0008][0x0033]", "2C", "if Temporal Series"},
            {"[0x0008][0x0008]", "3", "See Part 3 C.7.6.1.1.2"},
            {"[0x0020][0x0012]", "3"},
            {"[0x0008][0x0022]", "3"},
            {"[0x0008][0x0032]", "3"},
            {"[0x0008][0x002a]", "3"},
            {"[0x0008][0x1140]", "3"},
            {"[0x0008][0x1150]", "1C", "if [0x0008][0x1140] present"},
            {"[0x0008][0x1155]", "1C", "if [0x0008][0x1140] present"},
            {"[0x0008][0x1160]", "3"},
            {"[0x0008][0x2111]", "3", "See Part 3 C.7.6.1.1.4"},
            {"[0x0008][0x2112]", "3"},
            {"[0x0020][0x1002]", "3"},
            {"[0x0020][0x4000]", "3"},
            {"[0x0028][0x0300]", "3"},
            {"[0x0028][0x0301]", "3"},
            {"[0x0028][0x2110]", "3", "See Part 3 C.7.6.1.1.5"},
            {"[0x0028][0x2112]", "3", "See Part 3 C.7.6.1.1.5"}},
        {{"Image Plane Module", "CT,MR,RTIMAGE", "", ""},
            {"[0x0028][0x0030]", "1"},
            {"[0x0020][0x0037]", "1"},
            {"[0x0020][0x0032]", "1"},
            {"[0x0018][0x0050]", "2"},
            {"[0x0020][0x1041]", "3"}},
        {{"Image Pixel Module", "*", "", ""},
            {"[0x0028][0x0002]", "1"},
            {"[0x0028][0x0004]", "1"},
            {"[0x0028][0x0010]", "1"},
            {"[0x0028][0x0011]", "1"},
            {"[0x0028][0x0100]", "1"},
            {"[0x0028][0x0101]", "1"},
            {"[0x0028][0x0102]", "1"},
            {"[0x0028][0x0103]", "1"},
            {"[0x7fe0][0x0010]", "1"},
            {"[0x0028][0x0006]", "1C", "if [0x0028][0x0002]>1"},
            {"[0x0028][0x0034]", "1C", "if aspect ratio not 1:1"},
            {"[0x0028][0x0106]", "3"},
            {"[0x0028][0x0107]", "3"},
            {"[0x0028][0x1101]", "1C", "if [0x0028][0x0004]=PALETTE COLOR,ARGB"},
            {"[0x0028][0x1102]", "1C", "if [0x0028][0x0004]=PALETTE COLOR,ARGB"},
            {"[0x0028][0x1103]", "1C", "if [0x0028][0x0004]=PALETTE COLOR,ARGB"},
            {"[0x0028][0x1201]", "1C", "if [0x0028][0x0004]=PALETTE COLOR,ARGB"},
            {"[0x0028][0x1202]", "1C", "if [0x0028][0x0004]=PALETTE COLOR,ARGB"},
            {"[0x0028][0x1203]", "1C", "if [0x0028][0x0004]=PALETTE COLOR,ARGB"}},
        {{"NM Image Pixel Module", "NM", "", ""},
            {"[0x0028][0x0002]", "1"},
            {"[0x0028][0x0004]", "1"},
            {"[0x0028][0x0030]", "2"},
            {"[0x0028][0x0100]", "1"},
            {"[0x0028][0x0101]", "1"},
            {"[0x0028][0x0102]", "1"}},
        {{"Contrast/Bolus Module", "", "CR,CT,MR,NM*,US*,USMF,XA,RF,RTIMAGE", "DX,MG,IO"},
            {"[0x0018][0x0010]", "2", "if contrast agent used"},
            {"[0x0018][0x0012]", "3"},
            {"[0x0018][0x1040]", "3"},
            {"[0x0018][0x0014]", "3"},
            {"[0x0018][0x002a]", "3"},
            {"[0x0018][0x1041]", "3"},
            {"[0x0018][0x1042]", "3"},
            {"[0x0018][0x1043]", "3"},
            {"[0x0018][0x1044]", "3"},
            {"[0x0018][0x1046]", "3"},
            {"[0x0018][0x1047]", "3"},
            {"[0x0018][0x1048]", "3"},
            {"[0x0018][0x1049]", "3"}},
        {{"Cine Module", "USMF", "XA,RF,RTIMAGE", ""},
            {"[0x0018][0x1244]", "3"},
            {"[0x0018][0x1063]", "1C", "if [0x0028][0x0009] type=TM"},
            {"[0x0018][0x1065]", "1C", "if [0x0028][0x0009] type=[TM"},
            {"[0x0008][0x2142]", "3"},
            {"[0x0008][0x2143]", "3"},
            {"[0x0008][0x2144]", "3"},
            {"[0x0018][0x0040]", "3"},
            {"[0x0018][0x1066]", "3"},
            {"[0x0018][0x1067]", "3"},
            {"[0x0018][0x0072]", "3"},
            {"[0x0018][0x1242]", "3"}},
        {{"Multi-Frame Module", "NM,USMF", "XA,RF,RTIMAGE", ""},
            {"[0x0028][0x0008]", "1"},
            {"[0x0028][0x0009]", "1"}},
        {{"SC Equipment Module", "SC", "", ""},
            {"[0x0008][0x0064]", "1"},
            {"[0x0008][0x0060]", "3"},
            {"[0x0018][0x1010]", "3"},
            {"[0x0018][0x1016]", "3"},
            {"[0x0018][0x1018]", "3"},
            {"[0x0018][0x1019]", "3"},
            {"[0x0018][0x1022]", "3"},
            {"[0x0018][0x1023]", "3"}},
        {{"SC Image Module", "", "SC", ""},
            {"[0x0018][0x1012]", "3"},
            {"[0x0018][0x1014]", "3"}},
        {{"CR Series Module", "CR", "", ""},
            {"[0x0018][0x0015]", "2"},
            {"[0x0018][0x5101]", "2"},
            {"[0x0018][0x1160]", "3"},
            {"[0x0018][0x1180]", "3"},
            {"[0x0018][0x1190]", "3"},
            {"[0x0018][0x1260]", "3"},
            {"[0x0018][0x1261]", "3"}},
        {{"CR Image Module", "CR", "", ""},
            {"[0x0028][0x0004]", "1"},
            {"[0x0018][0x0060]", "3"},
            {"[0x0018][0x1004]", "3"},
            {"[0x0018][0x1110]", "3"},
            {"[0x0018][0x1111]", "3"},
            {"[0x0018][0x1150]", "3"},
            {"[0x0018][0x1151]", "3"},
            {"[0x0018][0x1152]", "3"},
            {"[0x0018][0x1153]", "3"},
            {"[0x0018][0x1164]", "3"},
            {"[0x0018][0x1170]", "3"},
            {"[0x0018][0x1400]", "3"},
            {"[0x0018][0x1401]", "3"},
            {"[0x0018][0x1402]", "3"},
            {"[0x0018][0x1403]", "3"},
            {"[0x0018][0x1404]", "3"},
            {"[0x0018][0x1405]", "3"},
            {"[0x0018][0x6000]", "3"}},
        {{"CT Image Module", "CT", "", ""},
            {"[0x0008][0x0008]", "1"},
            {"[0x0028][0x0002]", "1"},
            {"[0x0028][0x0004]", "1"},
            {"[0x0028][0x0100]", "1"},
            {"[0x0028][0x0101]", "1"},
            {"[0x0028][0x0102]", "1"},
            {"[0x0028][0x1052]", "1"},
            {"[0x0028][0x1053]", "1"},
            {"[0x0018][0x0060]", "2"},
            {"[0x0020][0x0012]", "2"},
            {"[0x0018][0x0022]", "3"},
            {"[0x0018][0x0090]", "3"},
            {"[0x0018][0x1100]", "3"},
            {"[0x0018][0x1110]", "3"},
            {"[0x0018][0x1111]", "3"},
            {"[0x0018][0x1120]", "3"},
            {"[0x0018][0x1130]", "3"},
            {"[0x0018][0x1140]", "3"},
            {"[0x0018][0x1150]", "3"},
            {"[0x0018][0x1151]", "3"},
            {"[0x0018][0x1152]", "3"},
            {"[0x0018][0x1153]", "3"},
            {"[0x0018][0x1160]", "3"},
            {"[0x0018][0x1170]", "3"},
            {"[0x0018][0x1190]", "3"},
            {"[0x0018][0x1210]", "3"}},
        {{"MR Image Module", "MR", "", ""},
            {"[0x0008][0x0008]", "1"},
            {"[0x0028][0x0002]", "1"},
            {"[0x0028][0x0004]", "1"},
            {"[0x0028][0x0100]", "1"},
            {"[0x0018][0x0020]", "1"},
            {"[0x0018][0x0021]", "1"},
            {"[0x0018][0x0022]", "2"},
            {"[0x0018][0x0023]", "2"},
            {"[0x0018][0x0080]", "2C", "if [0x0018][0x0020]!=EP && if [0x0018][0x0021]!=SK"},
            {"[0x0018][0x0081]", "2"},
            {"[0x0018][0x0091]", "2"},
            {"[0x0018][0x0082]", "2C", "if [0x0018][0x0020]=IR"},
            {"[0x0018][0x1060]", "2C", "if [0x0018][0x0022]=CG,PPG,GATED"},
            {"[0x0018][0x0024]", "3"},
            {"[0x0018][0x0025]", "3"},
            {"[0x0018][0x0083]", "3"},
            {"[0x0018][0x0084]", "3"},
            {"[0x0018][0x0085]", "3"},
            {"[0x0018][0x0086]", "3"},
            {"[0x0018][0x0087]", "3"},
            {"[0x0018][0x0088]", "3"},
            {"[0x0018][0x0089]", "3"},
            {"[0x0018][0x0093]", "3"},
            {"[0x0018][0x0094]", "3"},
            {"[0x0018][0x0095]", "3"},
            {"[0x0018][0x1062]", "3"},
            {"[0x0018][0x1080]", "3"},
            {"[0x0018][0x1081]", "3"},
            {"[0x0018][0x1082]", "3"},
            {"[0x0018][0x1083]", "3"},
            {"[0x0018][0x1084]", "3"},
            {"[0x0018][0x1085]", "3"},
            {"[0x0018][0x1086]", "3"},
            {"[0x0018][0x1088]", "3"},
            {"[0x0018][0x1090]", "3"},
            {"[0x0018][0x1094]", "3"},
            {"[0x0018][0x1100]", "3"},
            {"[0x0018][0x1250]", "3"},
            {"[0x0018][0x1251]", "3"},
            {"[0x0018][0x1310]", "3"},
            {"[0x0018][0x1312]", "3"},
            {"[0x0018][0x1314]", "3"},
            {"[0x0018][0x1316]", "3"},
            {"[0x0018][0x1315]", "3"},
            {"[0x0018][0x1318]", "3"},
            {"[0x0020][0x0100]", "3"},
            {"[0x0020][0x0105]", "3"},
            {"[0x0020][0x0110]", "3"}},
        {{"NM Image Module", "NM", "", ""},
            {"[0x0008][0x0008]", "1"},
            {"[0x0008][0x1130]", "3"},
            {"[0x0008][0x1145]", "3"},
            {"[0x0008][0x2218]", "3"},
            {"[0x0008][0x2228]", "3"},
            {"[0x0018][0x0070]", "2"},
            {"[0x0018][0x0071]", "3"},
            {"[0x0018][0x1061]", "3"},
            {"[0x0018][0x1130]", "3"},
            {"[0x0018][0x1131]", "3"},
            {"[0x0018][0x1242]", "1C"},
            {"[0x0018][0x1243]", "3"},
            {"[0x0018][0x1300]", "2C"},
            {"[0x0018][0x1301]", "3"},
            {"[0x0018][0x1302]", "2C"},
            {"[0x0018][0x5020]", "3"},
            {"[0x0028][0x0051]", "3"},
            {"[0x0028][0x2110]", "1C"},
            {"[0x0054][0x0400]", "3"}},
        {{"NM Isotope Module", "NM", "", ""},
            {"[0x0054][0x0012]", "2"},
            {"[0x0054][0x0016]", "2"},
            {"[0x0018][0x0026]", "3"}},
        {{"NM Detector Module", "NM", "", ""},
            {"[0x0054][0x0022]", "2"}},
        {{"Modality LUT Module", "", "XA,RF", "CR,SC,RTIMAGE"},
            {"[0x0028][0x3000]", "1C", "if [0x0028][0x1052] not present"},
            {"[0x0028][0x3002]", "1C", "if [0x0028][0x3000] present"},
            {"[0x0028][0x3003]", "3"},
            {"[0x0028][0x3004]", "1C", "if [0x0028][0x3000] present"},
            {"[0x0028][0x3006]", "1C", "if [0x0028][0x3000] present"},
            {"[0x0028][0x1052]", "1C", "if [0x0028][0x3000] not present"},
            {"[0x0028][0x1053]", "1C", "if [0x0028][0x1052] present"},
            {"[0x0028][0x1054]", "1C", "if [0x0028][0x1052] present"}},
        {{"VOI LUT Module", "", "DX,MG,IO", "CR,CT,MR,NM,US,USMF,SC,XA,RF,RTIMAGE,PT"},
            {"[0x0028][0x3010]", "3"},
            {"[0x0028][0x3002]", "1C", "if [0x0028][0x3010] present"},
            {"[0x0028][0x3003]", "3"},
            {"[0x0028][0x3006]", "1C", "if [0x0028][0x3010] present"},
            {"[0x0028][0x1050]", "3"},
            {"[0x0028][0x1051]", "1C", "if [0x0028][0x1050] present"},
            {"[0x0028][0x1055]", "3"}}
    };

    /**
     * These are plain position numbers. Inserting or removing a row in MODULES changes which
     * module each later position holds, and these constants do not move with it.
     */
    public final static int COMMON_SOP_MODULE = 0;
    public final static int PATIENT_MODULE = 1;
    public final static int GENERAL_STUDY_MODULE = 2;
    public final static int PATIENT_STUDY_MODULE = 3;
    public final static int GENERAL_SERIES_MODULE = 4;
    public final static int FRAME_OF_REFERENCE_MODULE = 5;
    public final static int GENERAL_EQUIPMENT_MODULE = 6;
    public final static int GENERAL_IMAGE_MODULE = 7;
    public final static int IMAGE_PLANE_MODULE = 8;
    public final static int IMAGE_PIXEL_MODULE = 9;
    public final static int CONTRAST_BOLUS_MODULE = 10;
    public final static int CINE_MODULE = 11;
    public final static int MULTIFRAME_MODULE = 12;
    public final static int CR_SERIES_MODULE = 13;
    public final static int CR_IMAGE_MODULE = 14;
    public final static int CT_IMAGE_MODULE = 15;
    public final static int MODALITY_LUT_MODULE = 16;

    private static String[] CONFIDENTIAL = {
        "[0x0010][0x0010]",    // Patient Name
        "[0x0010][0x0030]"     // Patient Birth Date
    };

}
