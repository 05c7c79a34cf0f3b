/*
 * Holds DICOM UID string constants and lookup tables, and answers questions about a SOP class UID
 * by scanning those tables. getClassType does a linear exact-match search of allClasses and
 * returns that row's short service code, and isRetrieveClass, isQueryClass, isStorageClass and
 * isGetClass all work from that code. getStorageClasses filters allClasses by code, and its AE
 * overloads also remove the UIDs that NCaseUI.listExcludedSopClasses returns for that AE. isCurve,
 * isReport and isText test the UID text directly, while getSOPClassForModality and
 * getClassCommonName search two private tables, one keyed by modality code and one by UID. All
 * state is static and filled when the class loads, and the arrays are public or handed out by
 * reference, so callers can change their entries.
 */
package ncase.util;

import java.util.Vector;

/**
 * Purpose: This data defines all known DICOM UIDs
 *
 */
public class DicomUID {
    /**
     * Not listed in allClasses, so getClassType returns "UNKNOWN" for it.
     */
    public static final String DICOM = "1.2.840.10008.3.1.1.1";

    /**
     * Root prefix that the PJ_ constants extend; for example PJ_QUERY_CONFIG becomes
     * "1.2.826.0.1.3680043.2.526.5.1.4.1" by appending ".5.1.4.1".
     */
    public static final String JALTETIA = "1.2.826.0.1.3680043.2.526";

    // Transfer syntaxes
    public static final String IMP_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";

    /**
     * Transfer syntax UIDs share the text "1.2.840.10008.1.2" and differ only in the trailing
     * components; none of them has an allClasses row, so getClassType reports them as "UNKNOWN".
     */
    public static final String EXP_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";

    public static final String EXP_VR_BIG_ENDIAN = "1.2.840.10008.1.2.2";

    /**
     * Ends with a dot so that each JPEG constant below only appends its last component;
     * JPEG_BASELINE, for example, becomes "1.2.840.10008.1.2.4.50".
     */
    public static final String JPEG_FAMILY = "1.2.840.10008.1.2.4.";
    public static final String JPEG_BASELINE = JPEG_FAMILY + "50"; // JPEG
    
    public static final String JPEG_EXTENDED = JPEG_FAMILY + "51";
    public static final String JPEG_NON_HIERARCHICAL = JPEG_FAMILY + "57";
    public static final String JPEG_DEFAULT_LOSSLESS = JPEG_FAMILY + "70";

    public static final String JPEG_2000 = JPEG_FAMILY + "90";
    public static final String JPEG_2000_LOSSY = JPEG_FAMILY + "91";

    /**
     * Written out in full but has the same prefix as JPEG_FAMILY, with the suffix "100"; in
     * AllSyntaxes it has the same flag pattern as the JPEG rows.
     */
    public static final String MPEG2 = "1.2.840.10008.1.2.4.100";
    public static final String RUN_LENGTH_ENCODED = "1.2.840.10008.1.2.5";
    
    /**
     * Each row holds a transfer syntax UID, a display name and four flags stored as the strings
     * "true" or "false", so a reader must parse them rather than use them as booleans. The first
     * row is the only one whose four flags are all "true", and the run-length row is the only one
     * whose second flag is "false".
     */
    public static String[][] AllSyntaxes = {
        // {UID, "Name", followed by four boolean flags}
        {IMP_VR_LITTLE_ENDIAN, "Implicit VR Little Endian (Default Syntax)", "true", "true", "true", "true"},
        {JPEG_2000, "JPEG 2000, Wavelet, lossless", "true", "true", "false", "false"},
        {JPEG_2000_LOSSY, "JPEG 2000, Wavelet, lossy", "true", "true", "false", "false"},
        {EXP_VR_LITTLE_ENDIAN, "Explicit VR Little Endian", "true", "true", "false", "false"},
        {EXP_VR_BIG_ENDIAN, "Explicit VR Big Endian", "true", "true", "false", "false"},
        {RUN_LENGTH_ENCODED, "Run Length Encoded", "true", "false", "false", "false"},
        {JPEG_BASELINE, "JPEG BaseLine lossy, process=1", "true", "true", "false", "false"},
        {JPEG_EXTENDED, "JPEG Extended, process=2(8-bit), process=4(12-bit)", "true", "true", "false", "false"},
        {JPEG_NON_HIERARCHICAL, "JPEG Non-Hierarchical, lossless, process=14", "true", "true", "false", "false"},
        {JPEG_DEFAULT_LOSSLESS, "JPEG Lossless, Non-Hierachical, First Order Prediction, process=14 (selection=1)", "true", "true", "false", "false"},
        {MPEG2, "MPEG 2 Video Standard", "true", "true", "false", "false"}
    };

    // Print SOP Classes
    public static final String BASIC_GRAYSCALE_PRINT = "1.2.840.10008.5.1.1.9";

    /**
     * Mapped to PRINT in allClasses, together with the grayscale and color print classes.
     */
    public static final String BASIC_ANNOTATION_BOX = "1.2.840.10008.5.1.1.15";
    /**
     * Neither this constant nor WELL_KNOWN_PRINTER_SOP has an allClasses row, so getClassType
     * returns "UNKNOWN" for both.
     */
    public static final String PRINTER_SOP_CLASS = "1.2.840.10008.5.1.1.16";
    public static final String WELL_KNOWN_PRINTER_SOP = "1.2.840.10008.5.1.1.17";
    public static final String BASIC_COLOR_PRINT = "1.2.840.10008.5.1.1.18";

    /**
     * Mapped to ECHO in allClasses, the only UID with that code.
     */
    public static final String PING = "1.2.840.10008.1.1"; // Echo

    /**
     * Has no allClasses row, so none of the type predicates below accepts it.
     */
    public static final String DICOMDIR = "1.2.840.10008.1.3.10"; // Media Storage
                                                                  // Directory
    public static final String MODALITY_WORKLIST_FIND = "1.2.840.10008.5.1.4.31"; // Worklist
                                                                                  // Find

    public static final String MODALITY_PERFORMED_PROCEDURE_STEP = "1.2.840.10008.3.1.2.3.3";

    // Query / Retrieve
    
    // LEVELS : PATIENT , STUDY , + SERIES , + IMAGE
    public static final String ROOT_FIND = "1.2.840.10008.5.1.4.1.2.1.1";
    /**
     * Query/retrieve UIDs form two trees: the ROOT_ ones have "1" and the STUDY_ ones "2" as the
     * second-to-last component, and a last component of 1, 2 or 3 maps to QUERY, MOVE or GET in
     * allClasses.
     */
    public static final String STUDY_FIND = "1.2.840.10008.5.1.4.1.2.2.1";
    public static final String ROOT_MOVE = "1.2.840.10008.5.1.4.1.2.1.2";   
    public static final String STUDY_MOVE = "1.2.840.10008.5.1.4.1.2.2.2";
    public static final String ROOT_GET = "1.2.840.10008.5.1.4.1.2.1.3";
    public static final String STUDY_GET = "1.2.840.10008.5.1.4.1.2.2.3";
    /**
     * Mapped to STORE rather than to a code of its own, so isStorageClass is true for it and
     * getStorageClasses includes it.
     */
    public static final String STORAGE_COMMITTMENT_PUSH = "1.2.840.10008.1.20.1";

    // Storage SOP Classes    
    public static final String CR_STORE = "1.2.840.10008.5.1.4.1.1.1";
    /**
     * The DX, mammography and intra-oral UIDs all begin with CR_STORE's text; getClassType
     * compares whole strings, so these shared prefixes never cause a wrong match there.
     */
    public static final String DX_PRES_STORE = "1.2.840.10008.5.1.4.1.1.1.1";
    public static final String DX_PROC_STORE = "1.2.840.10008.5.1.4.1.1.1.1.1";
    public static final String DX_ORAL_PRES = "1.2.840.10008.5.1.4.1.1.1.3";
    public static final String DX_ORAL_PROC = "1.2.840.10008.5.1.4.1.1.1.3.1";
    public static final String MG_PRES_STORE = "1.2.840.10008.5.1.4.1.1.1.2";
    public static final String MG_PROC_STORE = "1.2.840.10008.5.1.4.1.1.1.2.1";

    public static final String CT_STORE = "1.2.840.10008.5.1.4.1.1.2";
    public static final String CT_STORE_ENHANCED = "1.2.840.10008.5.1.4.1.1.2.1";
    public static final String MR_STORE = "1.2.840.10008.5.1.4.1.1.4";
    public static final String MR_STORE_ENHANCED = "1.2.840.10008.5.1.4.1.1.4.1";
    public static final String MR_SPECTROSCOPY_STORE = "1.2.840.10008.5.1.4.1.1.4.2";
    public static final String NM_STORE = "1.2.840.10008.5.1.4.1.1.20";
    /**
     * Marked RETIRED_STORE in allClasses: isStorageClass accepts it, but getStorageClasses leaves
     * it out.
     */
    public static final String RET_NM_STORE = "1.2.840.10008.5.1.4.1.1.5";
    public static final String RAW_STORE = "1.2.840.10008.5.1.4.1.1.66";    
    public static final String SPATIAL_REGISTRATION_STORE = "1.2.840.10008.5.1.4.1.1.66.1";
    public static final String SPATIAL_FIDUCIALS_STORE = "1.2.840.10008.5.1.4.1.1.66.2";
    public static final String DEFORMABLE_SPATIAL_REG_STORE = "1.2.840.10008.5.1.4.1.1.66.3";
    public static final String SEGMENTATION_STORE = "1.2.840.10008.5.1.4.1.1.66.4";
    public static final String REAL_WORLD_MAPPING = "1.2.840.10008.5.1.4.1.1.67";    
    /**
     * VL_RET_1 and VL_RET_2 are RETIRED_STORE entries; the other VL_ constants are plain STORE.
     */
    public static final String VL_RET_1 = "1.2.840.10008.5.1.4.1.1.77.1";
    public static final String VL_RET_2 = "1.2.840.10008.5.1.4.1.1.77.2";    
    public static final String VL_ENDO = "1.2.840.10008.5.1.4.1.1.77.1.1";
    public static final String VL_ENDO_VIDEO = "1.2.840.10008.5.1.4.1.1.77.1.1.1";
    public static final String VL_MICRO = "1.2.840.10008.5.1.4.1.1.77.1.2";
    public static final String VL_MICRO_VIDEO = "1.2.840.10008.5.1.4.1.1.77.1.2.1";
    public static final String VL_SLIDE_COORD = "1.2.840.10008.5.1.4.1.1.77.1.3";
    public static final String VL_PHOTO = "1.2.840.10008.5.1.4.1.1.77.1.4";
    public static final String VL_VIDEO = "1.2.840.10008.5.1.4.1.1.77.1.4.1";
    public static final String OPTHALMIC_PHOTO_8BIT = "1.2.840.10008.5.1.4.1.1.77.1.5.1";
    public static final String OPTHALMIC_PHOTO_16BIT = "1.2.840.10008.5.1.4.1.1.77.1.5.2";
    public static final String STEREOMETRIC_RELATIONSHIP = "1.2.840.10008.5.1.4.1.1.77.1.5.3";    
    public static final String PET_STORE = "1.2.840.10008.5.1.4.1.1.128";
    /**
     * The RT constants share the ".481." branch and are numbered 1 to 9 by their last component
     * rather than in declaration order; all map to STORE, and RT_SET_STORE is also the only UID
     * isText accepts.
     */
    public static final String RT_DOSE_STORE = "1.2.840.10008.5.1.4.1.1.481.2";
    
    public static final String RT_IMAGE_STORE = "1.2.840.10008.5.1.4.1.1.481.1";
    public static final String RT_PLAN_STORE = "1.2.840.10008.5.1.4.1.1.481.5"; 
    public static final String RT_SET_STORE = "1.2.840.10008.5.1.4.1.1.481.3"; 
    public static final String RT_BEAMS_TREATMENT_RECORD = "1.2.840.10008.5.1.4.1.1.481.4";
    public static final String RT_BRACHY_TREATMENT_RECORD = "1.2.840.10008.5.1.4.1.1.481.6";
    public static final String RT_TREATMENT_SUMMARY_RECORD = "1.2.840.10008.5.1.4.1.1.481.7";
    public static final String RT_ION_PLAN_STORE = "1.2.840.10008.5.1.4.1.1.481.8";
    public static final String RT_ION_BEAM_TREATMENT_RECORD = "1.2.840.10008.5.1.4.1.1.481.9";
    public static final String SECONDARY_STORE = "1.2.840.10008.5.1.4.1.1.7"; 
    public static final String MULTI_FRAME_SB_SECONDARY_STORE = "1.2.840.10008.5.1.4.1.1.7.1";
    public static final String MULTI_FRAME_GB_SECONDARY_STORE = "1.2.840.10008.5.1.4.1.1.7.2";
    public static final String MULTI_FRAME_GW_SECONDARY_STORE = "1.2.840.10008.5.1.4.1.1.7.3";
    public static final String MULTI_FRAME_COLOR_SECONDARY_STORE = "1.2.840.10008.5.1.4.1.1.7.4";    
    /**
     * Mapped to STORE, so getStorageClasses offers it; isCurve tests this UID's text as a prefix,
     * so it also matches every waveform UID below that begins with it.
     */
    public static final String CURVE_STORE = "1.2.840.10008.5.1.4.1.1.9";
    /**
     * MODAL_LUT_STORE, OVERLAY_STORE and VOI_STORE are RETIRED_STORE entries, while the softcopy
     * presentation state UIDs that extend VOI_STORE's text are STORE.
     */
    public static final String MODAL_LUT_STORE = "1.2.840.10008.5.1.4.1.1.10";
    public static final String OVERLAY_STORE = "1.2.840.10008.5.1.4.1.1.8";
    public static final String VOI_STORE = "1.2.840.10008.5.1.4.1.1.11";
    public static final String GRAYSCALE_SOFTCOPY_STORE = "1.2.840.10008.5.1.4.1.1.11.1";
    public static final String COLOR_SOFTCOPY_STORE = "1.2.840.10008.5.1.4.1.1.11.2";
    public static final String PSEUDOCOLOR_SOFTCOPY_STORE = "1.2.840.10008.5.1.4.1.1.11.3";
    public static final String BLENDING_SOFTCOPY_STORE = "1.2.840.10008.5.1.4.1.1.11.4";
    public static final String PET_CURVE_STORE = "1.2.840.10008.5.1.4.1.1.129";    
    /**
     * These three print-store UIDs are listed as RETIRED_STORE, not PRINT, so isStorageClass
     * accepts them but getStorageClasses skips them.
     */
    public static final String PRINT_STORE = "1.2.840.10008.5.1.1.27";
    public static final String HC_GRAY_STORE = "1.2.840.10008.5.1.1.29";
    public static final String HC_COLOR_STORE = "1.2.840.10008.5.1.1.30";
    /**
     * The current ultrasound classes are STORE, while RET_ULTRA_STORE and RET_CINE_STORE, whose
     * text they extend, are RETIRED_STORE.
     */
    public static final String ULTRASOUND_STORE = "1.2.840.10008.5.1.4.1.1.6.1";
    public static final String RET_ULTRA_STORE = "1.2.840.10008.5.1.4.1.1.6";
    public static final String CINE_ULTRA_STORE = "1.2.840.10008.5.1.4.1.1.3.1";
    public static final String RET_CINE_STORE = "1.2.840.10008.5.1.4.1.1.3";
    public static final String XRAY_ANGIO_STORE = "1.2.840.10008.5.1.4.1.1.12.1";
    public static final String ENHANCED_XA_STORE = "1.2.840.10008.5.1.4.1.1.12.1.1";
    public static final String RET_XRAY_BI_STORE = "1.2.840.10008.5.1.4.1.1.12.3";
    public static final String XRAY_FLUORO_STORE = "1.2.840.10008.5.1.4.1.1.12.2";
    public static final String ENHANCED_XRF_STORE = "1.2.840.10008.5.1.4.1.1.12.2.1";

    /**
     * Every waveform UID begins with CURVE_STORE's text, so isCurve returns true for each of them.
     */
    public static final String WF_12LEAD_ECG_STORE = "1.2.840.10008.5.1.4.1.1.9.1.1";
    public static final String WF_GENERAL_ECG_STORE = "1.2.840.10008.5.1.4.1.1.9.1.2";
    public static final String WF_AMBULATORY_ECG_STORE = "1.2.840.10008.5.1.4.1.1.9.1.3";    
    public static final String WF_HEMODYNAMIC_STORE = "1.2.840.10008.5.1.4.1.1.9.2.1";    
    public static final String WF_EPS_STORE = "1.2.840.10008.5.1.4.1.1.9.3.1";    
    public static final String WF_BASIC_VOICE_STORE = "1.2.840.10008.5.1.4.1.1.9.4.1";   
    
    /**
     * SR_STORE itself has no allClasses row and yields "UNKNOWN", yet isReport accepts it because
     * it equals that method's prefix.
     */
    public static final String SR_STORE = "1.2.840.10008.5.1.4.1.1.88";
    public static final String BASIC_TEXT_SR = "1.2.840.10008.5.1.4.1.1.88.11";
    public static final String ENHANCED_SR = "1.2.840.10008.5.1.4.1.1.88.22";
    public static final String COMPREHENSIVE_SR = "1.2.840.10008.5.1.4.1.1.88.33";
    public static final String PROCEDURE_LOG = "1.2.840.10008.5.1.4.1.1.88.40";
    public static final String MAMMOGRAPHY_CAD_SR = "1.2.840.10008.5.1.4.1.1.88.50";
    public static final String KEY_OBJECT_SELECTION_DOC = "1.2.840.10008.5.1.4.1.1.88.59";
    public static final String CHEST_CAD_SR = "1.2.840.10008.5.1.4.1.1.88.65";
    public static final String XRAY_DOSE_SR = "1.2.840.10008.5.1.4.1.1.88.67";
    
    // Encapsulated SOP Classes
    public static final String ENCAPSULATED_PDF = "1.2.840.10008.5.1.4.1.1.104.1";

    // JalteTia private SOP Classes    
    public static final String PJ_QUERY_CONFIG = JALTETIA + ".5.1.4.1";
    /**
     * Private classes are the JALTETIA root plus a suffix; all of them except PJ_LETTER_STORE map
     * to PRIVATE, which none of the predicates below treats as storage, query or retrieve.
     */
    public static final String PJ_QUERY_STATUS = JALTETIA + ".5.1.4.2";
    public static final String PJ_QUERY_RIGHTS = JALTETIA + ".5.1.4.3";
    public static final String PJ_DELETE = JALTETIA + ".5.1.4.4";
    public static final String PJ_WAIT_SERVICE = JALTETIA + ".5.1.4.5";
    public static final String PJ_EDIT = JALTETIA + ".5.1.4.6";
    public static final String PJ_NSET = JALTETIA + ".5.1.4.7";    
    public static final String PJ_NGET = JALTETIA + ".5.1.4.8";    
    public static final String PJ_ZSTREAM = JALTETIA + ".5.1.5.1";
    public static final String PJ_SAVE_USER_PROFILE = JALTETIA + ".5.1.6.1";    
    /**
     * The only PRIVATE_STORE entry: isStorageClass accepts it, and getStorageClasses returns it
     * only when showPrivate is true.
     */
    public static final String PJ_LETTER_STORE = JALTETIA + ".0.1.1.1";    
    /**
     * The JALTETIA root is joined with the full default-syntax UID, giving the root followed by
     * ".1.2.840.10008.1.2".
     */
    public static final String PJ_ENCRYPTED_TRANSFER_SYNTAX = JALTETIA + "." + IMP_VR_LITTLE_ENDIAN;

    /**
     * Short service codes stored as the second column of allClasses and returned by getClassType;
     * "UNKNOWN" differs from all of them.
     */
    public static final String GET = "GT";
    public static final String MOVE = "MV";
    public static final String STORE = "SV";
    public static final String RETIRED_STORE = "RET";
    public static final String QUERY = "QY";
    public static final String PRIVATE = "PJ";
    public static final String PRIVATE_STORE = "PJS";
    public static final String PRINT = "PR";
    public static final String ECHO = "EC";
    public static final String STEP = "ST";    

    /**
     * Each row pairs a SOP class UID with one service code. getClassType scans from the top and
     * stops at the first exact match, and getStorageClasses keeps this row order in its result, so
     * moving rows changes the order callers see.
     */
    public static final String[][] allClasses = {
        // Storage
        {CR_STORE, STORE},
        {DX_PRES_STORE, STORE},
        {DX_PROC_STORE, STORE},
        {MG_PRES_STORE, STORE},
        {MG_PROC_STORE, STORE},
        {DX_ORAL_PRES, STORE},
        {DX_ORAL_PROC, STORE},
        {CT_STORE, STORE},
        {CT_STORE_ENHANCED, STORE},
        {RET_CINE_STORE, RETIRED_STORE},
        {CINE_ULTRA_STORE, STORE},
        {MR_STORE, STORE},
        {MR_STORE_ENHANCED, STORE},
        {MR_SPECTROSCOPY_STORE, STORE},
        {RET_NM_STORE, RETIRED_STORE},
        {RET_ULTRA_STORE, RETIRED_STORE},
        {ULTRASOUND_STORE, STORE},
        {SECONDARY_STORE, STORE},
        {MULTI_FRAME_SB_SECONDARY_STORE, STORE},
        {MULTI_FRAME_GB_SECONDARY_STORE, STORE},
        {MULTI_FRAME_GW_SECONDARY_STORE, STORE},
        {MULTI_FRAME_COLOR_SECONDARY_STORE, STORE},
        {OVERLAY_STORE, RETIRED_STORE},
        {CURVE_STORE, STORE},
        {MODAL_LUT_STORE, RETIRED_STORE},
        {VOI_STORE, RETIRED_STORE},
        {GRAYSCALE_SOFTCOPY_STORE, STORE},
        {COLOR_SOFTCOPY_STORE, STORE},
        {PSEUDOCOLOR_SOFTCOPY_STORE, STORE},
        {BLENDING_SOFTCOPY_STORE, STORE},
        {XRAY_ANGIO_STORE, STORE},
        {ENHANCED_XA_STORE, STORE},
        {XRAY_FLUORO_STORE, STORE},
        {ENHANCED_XRF_STORE, STORE},
        {RET_XRAY_BI_STORE, RETIRED_STORE},
        {NM_STORE, STORE},
        {RAW_STORE, STORE},
        {SPATIAL_REGISTRATION_STORE, STORE},
        {SPATIAL_FIDUCIALS_STORE, STORE},
        {DEFORMABLE_SPATIAL_REG_STORE, STORE},
        {SEGMENTATION_STORE, STORE},
        {REAL_WORLD_MAPPING, STORE},
        {VL_RET_1, RETIRED_STORE},
        {VL_RET_2, RETIRED_STORE},
        {VL_ENDO, STORE},
        {VL_ENDO_VIDEO, STORE},
        {VL_MICRO, STORE},
        {VL_MICRO_VIDEO, STORE},
        {VL_SLIDE_COORD, STORE},
        {VL_PHOTO, STORE},
        {VL_VIDEO, STORE},
        {OPTHALMIC_PHOTO_8BIT, STORE},
        {OPTHALMIC_PHOTO_16BIT, STORE},
        {STEREOMETRIC_RELATIONSHIP, STORE},
        
        {BASIC_TEXT_SR, STORE},
        {ENHANCED_SR, STORE},
        {COMPREHENSIVE_SR, STORE},
        {PROCEDURE_LOG, STORE},
        {MAMMOGRAPHY_CAD_SR, STORE},
        {KEY_OBJECT_SELECTION_DOC, STORE},
        {CHEST_CAD_SR, STORE},
        {XRAY_DOSE_SR,STORE},      
        {ENCAPSULATED_PDF, STORE},
        {PET_STORE, STORE},
        {PET_CURVE_STORE, STORE},        
        {RT_IMAGE_STORE, STORE},
        {RT_DOSE_STORE, STORE},
        {RT_SET_STORE, STORE},        
        {RT_BEAMS_TREATMENT_RECORD, STORE},
        {RT_PLAN_STORE, STORE},        
        {RT_BRACHY_TREATMENT_RECORD, STORE},
        {RT_TREATMENT_SUMMARY_RECORD, STORE}, 
        {RT_ION_PLAN_STORE, STORE},
        {RT_ION_BEAM_TREATMENT_RECORD, STORE},
        
        {WF_12LEAD_ECG_STORE, STORE},
        {WF_GENERAL_ECG_STORE, STORE},
        {WF_AMBULATORY_ECG_STORE, STORE},
        {WF_HEMODYNAMIC_STORE, STORE},
        {WF_EPS_STORE, STORE},
        {WF_BASIC_VOICE_STORE, STORE},
      
        {PRINT_STORE, RETIRED_STORE},
        {HC_GRAY_STORE, RETIRED_STORE},
        {HC_COLOR_STORE, RETIRED_STORE},
        
        // Print
        {BASIC_GRAYSCALE_PRINT, PRINT},
        {BASIC_ANNOTATION_BOX, PRINT},
        {BASIC_COLOR_PRINT, PRINT},

        {ROOT_FIND, QUERY}, // C-FIND
        {ROOT_MOVE, MOVE}, // C-MOVE
        {ROOT_GET, GET}, // C-GET
        {STUDY_FIND, QUERY},
        {STUDY_MOVE, MOVE},
        {STUDY_GET, GET},

        {MODALITY_WORKLIST_FIND, QUERY},
        {MODALITY_PERFORMED_PROCEDURE_STEP, STEP},
        {PING, ECHO}, // C-ECHO
        {STORAGE_COMMITTMENT_PUSH, STORE},

        // Private, non DICOM
        {PJ_LETTER_STORE, PRIVATE_STORE}, {PJ_QUERY_CONFIG, PRIVATE},
        {PJ_QUERY_STATUS, PRIVATE}, {PJ_QUERY_RIGHTS, PRIVATE},
        {PJ_DELETE, PRIVATE},
        {PJ_EDIT, PRIVATE},
        {PJ_NSET, PRIVATE},
        {PJ_NGET, PRIVATE},
        {PJ_ZSTREAM, PRIVATE},
        {PJ_SAVE_USER_PROFILE, PRIVATE},
        {PJ_WAIT_SERVICE, PRIVATE},
        
    };
 
    // Known private classes from other devices
    public static final String[][] KNOWN_PRIVATE_SOPS = {
        {"1.3.12.2.1107.5.9.1", "Siemens PET/CT Sinogram"},
    };
 
    /**
     * Get dicom service class for a sop class UID
     * 
     * @param uid
     * @return one of GET, MOVE, STORE, RETIRED_STORE, QUERY, PRIVATE_STORE,
     *         PRIVATE, PRINT, ECHO, STEP, or "UNKNOWN"
     */
    public static String getClassType(String uid) {
        // Linear scan with exact, case-sensitive string equality; a null uid never equals an
        // entry, so it falls through to "UNKNOWN". Example: ROOT_MOVE matches its row and returns
        // "MV".
        for (int i = 0; i < allClasses.length; i++) {
            if (allClasses[i][0].equals(uid))
                return allClasses[i][1];
        }
        // Returned for any UID without a row, such as DICOMDIR or a transfer syntax, so the result
        // is never null.
        return "UNKNOWN";
    }

    /**
     * Check if the specified sop class can be retrieved
     * 
     * @param sopClassUID
     * @return true if retrieve (get or move) is a supported class
     */
    public static boolean isRetrieveClass(String sopClassUID) {
        // The constants sit on the left of equals and getClassType never returns null, so an
        // unknown UID simply gives false.
        String type = DicomUID.getClassType(sopClassUID);
        return (GET.equals(type) || MOVE.equals(type));
    }
    
    /**
     * Check if the specified sop class is a query class
     * 
     * @param sopClassUID
     * @return true for query class
     */
    public static boolean isQueryClass(String sopClassUID) {
        // True only for ROOT_FIND, STUDY_FIND and MODALITY_WORKLIST_FIND, the three QUERY rows.
        String type = DicomUID.getClassType(sopClassUID);
        return QUERY.equals(type);
    }    

    /**
     * Accepts STORE, PRIVATE_STORE and RETIRED_STORE, a wider set than getStorageClasses returns,
     * since that method never includes RETIRED_STORE rows.
     */
    public static boolean isStorageClass(String sopClassUID) {
        String type = DicomUID.getClassType(sopClassUID);
        return (STORE.equals(type) || PRIVATE_STORE.equals(type) || RETIRED_STORE.equals(type));
    }

    /**
     * True only for ROOT_GET and STUDY_GET, the two GET rows; isRetrieveClass accepts MOVE rows as
     * well.
     */
    public static boolean isGetClass(String sopClassUID) {
        String type = DicomUID.getClassType(sopClassUID);
        return (GET.equals(type));
    }    
    
    /**
     * Public storage list with private classes left out.
     */
    public static String[] getStorageClasses() {
        return getStorageClasses(false);
    }

    /**
     * Collects UIDs in allClasses order: STORE rows always, PRIVATE_STORE rows only when
     * showPrivate is true, and RETIRED_STORE rows never. With showPrivate true the result gains
     * PJ_LETTER_STORE at the end, because its row comes after every STORE row.
     */
    public static String[] getStorageClasses(boolean showPrivate) {
        Vector<String> v = new Vector<String>();
        for (int i = 0; i < allClasses.length; i++) {
            if (STORE.equals(allClasses[i][1]) || (showPrivate && PRIVATE_STORE.equals(allClasses[i][1])))
                v.addElement(allClasses[i][0]);
        }
        // Copies the Vector into an array of exactly its size, so no matches give a zero-length
        // array, not null.
        String[] a = new String[v.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = v.elementAt(i);
        return a;
    }

    public static String[] getStorageClasses(String ae) {
        return getStorageClasses(ae, false);
    }

    public static String[] getStorageClasses(String ae, boolean showPrivate) {
        // Starts from the same list as getStorageClasses(showPrivate), so exclusions can only
        // remove entries, never add them.
        String[] classes = getStorageClasses(showPrivate);

        // Check for exceptions for this ae
        Vector b = NCaseUI.listExcludedSopClasses(ae);
        // A null result from NCaseUI is taken to mean no exclusions, and the unfiltered array is
        // returned as is.
        if (b == null)
            return classes;

        Vector<String> v = new Vector<String>();
        for (int i = 0; i < classes.length; i++) {
            // Vector.contains uses equals, so an exclusion removes a class only when it matches
            // the UID string exactly.
            if (!b.contains(classes[i])) // Not excluded
                v.addElement(classes[i]);
        }
        String[] a = new String[v.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = v.elementAt(i);
        return a;
    }

    /**
     * Check whether the sop class is a curve
     * 
     * @param sopUID
     *            the sop uid
     * @return true if curve
     */
    public static boolean isCurve(String sopUID) {
        // Starts true and is cleared when the prefix test fails; a null sopUID throws inside the
        // try and is caught, giving false. Because this is a prefix test,
        // "1.2.840.10008.5.1.4.1.1.9.1.1" (12-lead ECG) also returns true.
        boolean curve = true;
        try {
            if (!sopUID.startsWith("1.2.840.10008.5.1.4.1.1.9"))
                curve = false;
        } catch (Exception e) {
            curve = false;
        }
        return curve;
    }

    /**
     * Check whether the sop class is a SR
     * 
     * @param sopUID
     *            the sop uid
     * @return true if SR
     */
    public static boolean isReport(String sopUID) {
        // Same pattern as isCurve with the SR prefix: SR_STORE and every UID that extends it, such
        // as BASIC_TEXT_SR, return true, and null returns false through the catch.
        boolean report = true;
        try {
            if (!sopUID.startsWith("1.2.840.10008.5.1.4.1.1.88"))
                report = false;
        } catch (Exception e) {
            report = false;
        }
        return report;
    }
    
    /**
     * Check whether the sop class is structured text
     * 
     * @param sopUID
     *            the sop uid
     * @return true if Text
     */
    public static boolean isText(String sopUID) {
        boolean text = true;
        try {
            // An exact equality test, not a prefix test; the literal equals RT_SET_STORE, so only
            // that UID returns true, and a null argument returns false through the catch.
            if (!sopUID.equals("1.2.840.10008.5.1.4.1.1.481.3"))
                text = false;
        } catch (Exception e) {
            text = false;
        }
        return text;
    }    
    
    // Code for picking a modality specific default sop class below

    private static final String[][] defaultSOP = {
        {"BMD", "1.2.840.10008.5.1.4.1.1.1.1.1"},
        {"NM", "1.2.840.10008.5.1.4.1.1.20"},
        {"MR", "1.2.840.10008.5.1.4.1.1.4"},
        {"CT", "1.2.840.10008.5.1.4.1.1.2"},
        {"CR", "1.2.840.10008.5.1.4.1.1.1"}, // Computed Radiography
        {"PT", "1.2.840.10008.5.1.4.1.1.128"},
        {"XA", "1.2.840.10008.5.1.4.1.1.12.1"},
        {"DX", "1.2.840.10008.5.1.4.1.1.1.1"},
        {"MG", "1.2.840.10008.5.1.4.1.1.1.2"},
        {"US", "1.2.840.10008.5.1.4.1.1.6.1"},
        {"RTIMAGE","1.2.840.10008.5.1.4.1.1.481.1"},
        {"RTPLAN","1.2.840.10008.5.1.4.1.1.481.5"},
        {"RTDOSE","1.2.840.10008.5.1.4.1.1.481.2"},
        {"RTSTRUCT","1.2.840.10008.5.1.4.1.1.481.3"},

        {"VL", "1.2.840.10008.5.1.4.1.1.77.1.4"},
        {"EPS", "1.2.840.10008.5.1.4.1.1.9.3.1"},
        {"SR", "1.2.840.10008.5.1.4.1.1.88.11"},
        {"PR", "1.2.840.10008.5.1.4.1.1.11.1"},
        {"OT", "1.2.840.10008.5.1.4.1.1.7"},        
        {"SC", "1.2.840.10008.5.1.4.1.1.7"}        
    };

    /**
     * Get default sop class for modality
     * 
     * @param modalityName
     * @return null if not known
     */
    public static String getSOPClassForModality(String modalityName) {
        // Null, empty and one-character names (after trimming) return null before the scan. The
        // scan then compares the untrimmed name case-sensitively, so "CT" gives CT_STORE's value
        // but " CT" or "ct" gives null.
        if (modalityName == null || modalityName.trim().length()<2)
            return null;

        for (int i = 0; i < defaultSOP.length; i++) {
            // First match wins; OT and SC are separate keys that both map to the secondary capture
            // UID.
            if (defaultSOP[i][0].equals(modalityName))
                return defaultSOP[i][1];
        }
        return null;
    }
    
    // Array content pairs {"General Modality", "SOP 1", "Common Name 1", "SOP 2", "Common Name 2" ... }
    private static String[][] supportedStorageSOPS = {
        {"CR","1.2.840.10008.5.1.4.1.1.1","Computed Radiography XRay Image" },
        {"CT","1.2.840.10008.5.1.4.1.1.2","CT","1.2.840.10008.5.1.4.1.1.2.1","Enhanced CT"},
        {"DX", "1.2.840.10008.5.1.4.1.1.1.1", "Digital XRay for Presentation", "1.2.840.10008.5.1.4.1.1.1.1.1","Digital XRay for Processing","1.2.840.10008.5.1.4.1.1.1.3","Intra-oral XRay for Presentation","1.2.840.10008.5.1.4.1.1.1.3.1","Intra-oral XRay for Processing" },
        {"ECG","1.2.840.10008.5.1.4.1.1.9.1.1","12 Lead ECG","1.2.840.10008.5.1.4.1.1.9.1.2","General ECG","1.2.840.10008.5.1.4.1.1.9.1.3","Ambulatory ECG"},
        {"EPS", "1.2.840.10008.5.1.4.1.1.9.3.1", "Cardiac Electrophysiology Waveform"},
        {"MG", "1.2.840.10008.5.1.4.1.1.1.2", "Digital Mammography for Presentation", "1.2.840.10008.5.1.4.1.1.1.2.1","Digital Mammography for Processing"},
        {"MR","1.2.840.10008.5.1.4.1.1.4","MR","1.2.840.10008.5.1.4.1.1.4.1","Enhanced MR","1.2.840.10008.5.1.4.1.1.4.2","MR Spectroscopy"},        
        {"NM","1.2.840.10008.5.1.4.1.1.20","Nuclear Medicine","1.2.840.10008.5.1.4.1.1.5","Nuclear Medicine (Retired)","1.2.840.10008.5.1.4.1.1.9","Standalone Curve (Retired)"},
        {"OT","1.2.840.10008.5.1.4.1.1.7", "Secondary Capture" },
        {"PR","1.2.840.10008.5.1.4.1.1.11.1","Grayscale Softcopy Presentation State","1.2.840.10008.5.1.4.1.1.11.2","Color Softcopy Presentation State","1.2.840.10008.5.1.4.1.1.11.3","Pseudo-Color Softcopy Presentation State","1.2.840.10008.5.1.4.1.1.11.4","Blending Softcopy Presentation State"},
        {"PT", "1.2.840.10008.5.1.4.1.1.128", "Positron Emission Tomography","1.2.840.10008.5.1.4.1.1.129", "Standalone PET Curve (Retired)" },
        {"RT*", "1.2.840.10008.5.1.4.1.1.481.1","RT Image", "1.2.840.10008.5.1.4.1.1.481.2","RT Dose", "1.2.840.10008.5.1.4.1.1.481.3","RT Structure Set","1.2.840.10008.5.1.4.1.1.481.4","RT Beams Treatment Record","1.2.840.10008.5.1.4.1.1.481.5","RT Plan","1.2.840.10008.5.1.4.1.1.481.6","RT Brachy Treatment Record","1.2.840.10008.5.1.4.1.1.481.7","RT Treatment Summary Record","1.2.840.10008.5.1.4.1.1.481.8","RT Ion Plan","1.2.840.10008.5.1.4.1.1.481.9","RT Ion Beams Treatment Record"},
        {"SC","1.2.840.10008.5.1.4.1.1.7","Secondary Capture Image","1.2.840.10008.5.1.4.1.1.7.1","Multi-frame Single Bit Secondary Capture","1.2.840.10008.5.1.4.1.1.7.2","Multi-frame Grayscale Byte Secondary Capture","1.2.840.10008.5.1.4.1.1.7.3","Multi-frame Grayscale Word Secondary Capture","1.2.840.10008.5.1.4.1.1.7.4","Multi-frame True Color Secondary Capture"},
        {"SR","1.2.840.10008.5.1.4.1.1.88.11","Basic Text SR","1.2.840.10008.5.1.4.1.1.88.22","Enhanced SR","1.2.840.10008.5.1.4.1.1.88.33","Comprehensive SR", "1.2.840.10008.5.1.4.1.1.88.40", "Procedure Log Storage", "1.2.840.10008.5.1.4.1.1.88.50", "Mammography CAD SR", "1.2.840.10008.5.1.4.1.1.88.59","Key Object Selection Document","1.2.840.10008.5.1.4.1.1.88.65","Chest CAD SR", "1.2.840.10008.5.1.4.1.1.88.67", "XRay Radiation Dose SR" },
        {"US", "1.2.840.10008.5.1.4.1.1.6.1", "Ultrasound", "1.2.840.10008.5.1.4.1.1.3.1", "Multi-frame Ultrasound", "1.2.840.10008.5.1.4.1.1.6","Ultrasound (Retired)","1.2.840.10008.5.1.4.1.1.3", "Multi-frame Ultrasound (Retired)"},
        {"VL", "1.2.840.10008.5.1.4.1.1.77.1.1", "Visible Light Endoscopic Image","1.2.840.10008.5.1.4.1.1.77.1.1.1","Video Endoscopic Image","1.2.840.10008.5.1.4.1.1.77.1.2","Visible Light Microscopic Image","1.2.840.10008.5.1.4.1.1.77.1.2.1","Video Microscopic Image","1.2.840.10008.5.1.4.1.1.77.1.3","VL Slide Coordinates Microscopic Image","1.2.840.10008.5.1.4.1.1.77.1.4","VL Photographic Image","1.2.840.10008.5.1.4.1.1.77.1.4.1","Video Photographic Image","1.2.840.10008.5.1.4.1.1.77.1.5.1","Ophthalmic Photography 8 Bit Image","1.2.840.10008.5.1.4.1.1.77.1.5.2","Ophthalmic Photography 16 Bit Image","1.2.840.10008.5.1.4.1.1.77.1.5.3","Stereometric Relationship", "1.2.840.10008.5.1.4.1.1.77.1","Visible Light (Retired)","1.2.840.10008.5.1.4.1.1.77.2","Multi-frame Visible Light (Retired)" },
        {"XA", "1.2.840.10008.5.1.4.1.1.12.1", "XRay Angiography","1.2.840.10008.5.1.4.1.1.12.1.1","Enhanced XA Image","1.2.840.10008.5.1.4.1.1.12.3","Angio Bi-Plane (Retired)"},
        {"XF", "1.2.840.10008.5.1.4.1.1.12.2", "XRay Radiofluoroscopic Image","1.2.840.10008.5.1.4.1.1.12.2.1","Enhanced XRF Image"},
        {"*","1.2.840.10008.5.1.4.1.1.66","Raw Data","1.2.840.10008.5.1.4.1.1.104.1","Encapsulated PDF","1.2.840.10008.5.1.1.27","Stored Print (Retired)","1.2.840.10008.5.1.1.29","Hardcopy Grayscale Image Storage (Retired)","1.2.840.10008.5.1.1.30","Hardcopy Color Image Storage (Retired)","1.2.840.10008.5.1.4.1.1.8","Standalone Overlay Storage (Retired)","1.2.840.10008.5.1.4.1.1.10","Standalone Modality LUT Storage (Retired)","1.2.840.10008.5.1.4.1.1.11","Standalone VOI LUT Storage (Retired)","1.2.840.10008.5.1.4.1.1.66.1","Spatial Registration Storage","1.2.840.10008.5.1.4.1.1.66.2","Spatial Fiducials Storage","1.2.840.10008.5.1.4.1.1.66.3","Deformable Spatial Registration Storage","1.2.840.10008.5.1.4.1.1.66.4","Segmentation Storage","1.2.840.10008.5.1.4.1.1.67","Real World Value Mapping Storage","1.2.840.10008.5.1.4.1.1.9.2.1","Hemodynamic Waveform","1.2.840.10008.5.1.4.1.1.9.4.1","Basic Voice Audio Waveform"}
    };
    
    /**
     * Returns the internal array itself, not a copy, so any change the caller makes alters what
     * getClassCommonName later searches. Each row holds one group label followed by UID and name
     * pairs, so every row has an odd length.
     */
    public static String[][] getSupportedSOPClasses() {
        return supportedStorageSOPS;
    }

    public static String getClassCommonName(String sopUID) {
        // Scans rows in table order and returns the first name found; "1.2.840.10008.5.1.4.1.1.7"
        // is in both the OT and SC rows, and OT comes first, so the result is "Secondary Capture".
        for (int i=0; i < supportedStorageSOPS.length; i++) {
            String[] s = supportedStorageSOPS[i];
            // Starts at index 1 to skip the group label and steps by two over the UIDs; the bound
            // j < length-1 keeps j+1 in range. For the CT row of length 5, j takes 1 and 3,
            // matching "CT" and "Enhanced CT".
            for (int j=1; j < s.length-1; j+=2) {
                if (s[j].equals(sopUID)) return s[j+1];
            }
        }
        // Null for an unlisted UID or a null argument, since equals(null) is false; transfer
        // syntaxes and query classes have no entry in this table.
        return null;
    }
    
}
