/*
 * Serves as a static DICOM data dictionary with helpers built on top of it. It holds tag constants
 * in the 16-character "[0xgggg][0xeeee]" form, the IODS table of VR, multiplicity and name per
 * tag, two alias tables and the MODULES attribute lists. getInfo copies IODS into a shared
 * Hashtable on first use, and getDicomType, getDescription, toString and valueString all read
 * through it, so a tag string must match a table key character for character. Free text and short
 * forms such as "8,18" are turned into tag strings by getAllAliases, shortFormToLong and
 * getDicomName, and the is* predicates call these first. valueString and toString render raw
 * element bytes as display text chosen by VR, and the unique* methods build identifiers from
 * identity hash codes, the clock and the shared nextInstance counter.
 */
package ncase.util;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.net.InetAddress;

/**
 * Every member is static, so the class acts as a namespace. The mutable statics COMPANY,
 * nextInstance, the reassignable RT group fields and the lazily filled dictionary are shared by
 * every caller in the JVM.
 */
public final class DicomDict {

  /**
   * uniqueInstanceID reads this through getCompanyUID and puts it, followed by a dot, in front of
   * every UID it builds. setCompanyUID replaces it at run time, so UIDs made before and after a
   * change carry different roots. Its length also decides how many generated characters fit within
   * the 64-character cut.
   */
  public static String COMPANY = "1.2.826.0.1.3680043.2.526";

  /**
   * Counter read by uniqueInstanceID and uniquePatientID, the latter also used by both
   * uniqueAccessionNumber overloads. Each of those calls appends the current value and then adds
   * one, so two IDs built in the same millisecond from objects with the same identity hash still
   * end differently.
   */
  public static long nextInstance = 1;

  /** Default character set, taken from NCaseUI.getDefaultCharset(). */
  private static String defaultCharset = NCaseUI.getDefaultCharset();

  /**
   * Maps each IODS key, such as "[0x0008][0x0060]", to a three-element array {VR, VM, name}. It
   * starts empty, and getInfo fills it once, while holding this object's lock, on the first lookup
   * from any method.
   */
  private static Hashtable dictionary = new Hashtable();

  /**
   * Group numbers as plain ints for code that works with parsed tags. The string constants below
   * spell the same groups as four lowercase hex digits, so QUERY_GROUP 0x0008 appears as
   * "[0x0008]".
   */
  public static final int COMMAND_GROUP = 0x0000;
  /**
   * Group 2 holds the file meta elements listed under GROUP2_SIZE below, for example
   * META_TRANSFER_SYNTAX.
   */
  public static final int METAFILE_GROUP = 0x0002;
  public static final int DIRECTORY_GROUP = 0x0004;
  public static final int QUERY_GROUP = 0x0008;
  /**
   * Matches the "[0x0010]" prefix of the patient tags, such as PATIENT_NAME and PATIENT_DOB, that
   * CONFIDENTIAL and isAddress check.
   */
  public static final int PATIENT_GROUP = 0x0010;
  public static final int ACQUISITION_GROUP = 0x0018;
  public static final int STUDY_GROUP = 0x0020;
  public static final int IMAGE_GROUP = 0x0028;
  public static final int STUDY_RELATED_INFO_GROUP = 0x0032;
  public static final int PATIENT_RELATED_INFO_GROUP = 0x0038;
  public static final int WAVE_FORM_GROUP = 0x003A;
  public static final int PROCEDURE_GROUP = 0x0040;
  public static final int DEVICE_GROUP = 0x0050;
  public static final int NM_GROUP = 0x0054;
  public static final int HISTOGRAM_GROUP = 0x0060;
  public static final int ANNOTATION_GROUP = 0x0070;
  public static final int STORAGE_GROUP = 0x0088;
  public static final int AUTHORIZATION_GROUP = 0x0100;
  public static final int SIGNATURE_GROUP = 0x0400;
  /**
   * 0x2000 is 8192 in decimal. IODS only has rows for the group length and Number of Copies in
   * this group.
   */
  public static final int PRINT_GROUP = 0x2000;
  /**
   * Unlike the final group constants above, RT_GROUP through INTERPRETATION_GROUP are plain static
   * fields, so any code can reassign them at run time.
   */
  public static int RT_GROUP = 0x3002;
  public static int RT_DOSE_GROUP = 0x3004;
  public static int RT_ROI_GROUP = 0x3006;
  public static int RT_MEASURED_DOSE_GROUP = 0x3008;
  public static int RT_PLAN_GROUP = 0x300A;
  public static int RT_REFERENCE_GROUP = 0x300C;
  public static int RT_REVIEW_GROUP = 0x300E;
  /**
   * 0x4008 is the group of the interpretation rows in IODS that TEMPLATE_ALIASES labels as report
   * fields, such as "[0x4008][0x0300]".
   */
  public static int INTERPRETATION_GROUP = 0x4008;

  /**
   * Each key is "[0x", four hex digits of group, "][0x", four of element, then "]". That is 16
   * characters, the shape isDicomTag accepts. getInfo finds this one as UL with the name "Group 0
   * length", so valueString shows its first four bytes as a hex number.
   */
  public static final String COMMAND_SIZE                   = "[0x0000][0x0000]";
  /**
   * IODS gives VR UI for this key, so valueString decodes it with NCaseUI.getSystemCharset() and
   * trims it. getDescription returns "SOP Class UID".
   */
  public static final String COMMAND_FUNCTION               = "[0x0000][0x0002]";
  /**
   * UI in IODS, with the row name "Requested Class UID".
   */
  public static final String COMMAND_REQ_CLASS_UID          = "[0x0000][0x0003]";
  /**
   * VR US: valueString prints every 16-bit value, low byte first, separated by commas. For
   * example, bytes 0x20,0x00 give "32".
   */
  public static final String COMMAND_TYPE                   = "[0x0000][0x0100]";
  /**
   * US in IODS, so two bytes 0x05,0x00 show as "5", and a four-byte value shows as two numbers,
   * e.g. "5,0".
   */
  public static final String COMMAND_ID                     = "[0x0000][0x0110]";
  public static final String COMMAND_SOURCE_ID              = "[0x0000][0x0120]";
  /**
   * AE in IODS, decoded in the system charset and trimmed like the other fixed-charset VRs.
   */
  public static final String COMMAND_DEST_AE                = "[0x0000][0x0600]";
  /**
   * US in IODS.
   */
  public static final String COMMAND_PRIORITY               = "[0x0000][0x0700]";
  /**
   * US in IODS.
   */
  public static final String COMMAND_DATA_ATTACHED          = "[0x0000][0x0800]";
  /**
   * US in IODS: bytes 0x00,0x00 print "0". The values are read unsigned, so 0xff,0xff print
   * "65535".
   */
  public static final String COMMAND_STATUS                 = "[0x0000][0x0900]";
  /**
   * LO in IODS, so valueString decodes it with the primary charset of the charset spec rather than
   * the system charset.
   */
  public static final String COMMAND_ERROR_COMMENT          = "[0x0000][0x0902]";
  /**
   * VR UI. getDescription returns the IODS name "Affected SOP Instance UID" for this key.
   */
  public static final String COMMAND_SOP_UID                = "[0x0000][0x1000]";
  /**
   * VR UI. getDescription returns the IODS name "Service SOP Instance UID".
   */
  public static final String COMMAND_SOP_INSTANCE_UID       = "[0x0000][0x1001]";
  public static final String COMMAND_EVENT_TYPE_ID          = "[0x0000][0x1002]";
  /**
   * VR AT: valueString prints up to four tags from the value. Bytes 08 00 16 00 give "[0x8][0x16]"
   * because that branch does not zero-pad its hex.
   */
  public static final String COMMAND_ATTRIBUTES             = "[0x0000][0x1005]";
  public static final String COMMAND_ACTION_TYPE_ID         = "[0x0000][0x1008]";
  /**
   * US in IODS. COMPLETED_OPS, FAILED_OPS and WARNING_OPS follow at elements 0x1021 to 0x1023 with
   * the same VR.
   */
  public static final String COMMAND_REMAINING_OPS          = "[0x0000][0x1020]";
  public static final String COMMAND_COMPLETED_OPS          = "[0x0000][0x1021]";
  public static final String COMMAND_FAILED_OPS             = "[0x0000][0x1022]";
  public static final String COMMAND_WARNING_OPS            = "[0x0000][0x1023]";
  /**
   * AE in IODS.
   */
  public static final String COMMAND_ORIGINATOR_AE          = "[0x0000][0x1030]";
  public static final String COMMAND_ORIGINATOR_ID          = "[0x0000][0x1031]";

  /**
   * getInfo finds a UL row for this key. getDicomType also returns "UL" for any key ending in
   * "[0x0000]" that has no row, e.g. "[0x0003][0x0000]".
   */
  public static final String GROUP2_SIZE                    = "[0x0002][0x0000]";
  /**
   * OB in IODS. valueString prints OB values as text when isStringValue passes, and otherwise as a
   * byte dump. Bytes 0x00,0x01 fail the text test because of the leading NUL and print "OB[2]=?
   * <B=0x0,0x1 S=0x1>".
   */
  public static final String META_VERSION                   = "[0x0002][0x0001]";
  /**
   * UI in IODS, the same VR as SOP_CLASS in group 8.
   */
  public static final String META_SOP_CLASS_UID             = "[0x0002][0x0002]";
  /**
   * UI in IODS.
   */
  public static final String META_SOP_INSTANCE_UID          = "[0x0002][0x0003]";
  /**
   * UI in IODS, so its text is decoded in the system charset and trailing padding is removed by
   * trim().
   */
  public static final String META_TRANSFER_SYNTAX           = "[0x0002][0x0010]";
  /**
   * UI in IODS.
   */
  public static final String META_IMPLEMENTATION_UID        = "[0x0002][0x0012]";
  /**
   * SH in IODS, so it is decoded with the charset spec's primary charset.
   */
  public static final String META_IMPLEMENTATION_NAME       = "[0x0002][0x0013]";
  /**
   * AE in IODS.
   */
  public static final String META_SRC_AE                    = "[0x0002][0x0016]";
  /**
   * UI in IODS.
   */
  public static final String META_PRIVATE_INFO_UID          = "[0x0002][0x0100]";
  /**
   * OB in IODS, shown as text or as a byte dump depending on isStringValue.
   */
  public static final String META_PRIVATE_INFO              = "[0x0002][0x0102]";

  /**
   * UL row in IODS, named "Group 4 length".
   */
  public static final String GROUP4_SIZE                    = "[0x0004][0x0000]";
  /**
   * CS in IODS. Note that the same element number 0x1130 in group 8 is
   * REFERENCED_OVERLAY_SEQUENCE, so these keys must keep their groups.
   */
  public static final String FILE_SET_ID                    = "[0x0004][0x1130]";
  /**
   * IODS gives multiplicity "1-n", so toString prints " VM=1-n" when no VR is passed in.
   */
  public static final String FILE_SET_DESCRIPTOR_FILE_ID    = "[0x0004][0x1141]";
  /**
   * CS in IODS.
   */
  public static final String CHAR_SET_OF_DESCRIPTOR_FILE    = "[0x0004][0x1142]";
  /**
   * UL in IODS: valueString shows only the first four bytes, low byte first, as unpadded hex. For
   * example, 0x10,0x00,0x00,0x00 gives "0x10".
   */
  public static final String ROOT_DIR_FIRST_RECORD          = "[0x0004][0x1200]";
  /**
   * UL in IODS, rendered like ROOT_DIR_FIRST_RECORD.
   */
  public static final String ROOT_DIR_LAST_RECORD           = "[0x0004][0x1202]";
  /**
   * US in IODS.
   */
  public static final String FILE_SET_FLAG                  = "[0x0004][0x1212]";
  /**
   * SQ in IODS: valueString reads the first tag inside the value. Bytes fe ff 00 e0 form
   * "[0xfffe][0xe000]" and print "SEQUENCE ITEM...".
   */
  public static final String DIRECTORY_RECORDS              = "[0x0004][0x1220]";
  /**
   * UL in IODS.
   */
  public static final String NEXT_DIRECTORY_RECORD          = "[0x0004][0x1400]";
  /**
   * US in IODS.
   */
  public static final String RECORD_IN_USE_FLAG             = "[0x0004][0x1410]";
  /**
   * UL in IODS.
   */
  public static final String SUB_DIRECTORY_RECORD           = "[0x0004][0x1420]";
  /**
   * CS in IODS.
   */
  public static final String RECORD_TYPE                    = "[0x0004][0x1430]";
  /**
   * CS in IODS with multiplicity "1", so toString prints " VM=1  ".
   */
  public static final String REF_FILE_ID                    = "[0x0004][0x1500]";
  /**
   * UI in IODS.
   */
  public static final String REF_FILE_SOP_CLASS             = "[0x0004][0x1510]";
  /**
   * UI in IODS.
   */
  public static final String REF_FILE_SOP_INSTANCE          = "[0x0004][0x1511]";
  /**
   * UI in IODS.
   */
  public static final String REF_FILE_TRANSFER_SYNTAX       = "[0x0004][0x1512]";

  /**
   * Group 7 is odd, so isPrivateTag returns true for these three keys. Each still has an IODS row,
   * so getDicomType and toString use that row instead of the private-tag fallbacks.
   */
  public static final String GROUP7_SIZE                    = "[0x0007][0x0000]";
  /**
   * valueString compares the tag against this same literal and prints "Encrypted Value" for it.
   * That check comes after the text test, so bytes that pass isStringValue still print as text.
   */
  public static final String PJ_ENCRYPTED_IOD               = "[0x0007][0x0005]";
  /**
   * LO in IODS, so it is decoded with the charset spec's primary charset.
   */
  public static final String PJ_EDITED_DICOM_DATA           = "[0x0007][0x0013]";

  // Per-file and per-image metadata
  public static final String GROUP8_SIZE                    = "[0x0008][0x0000]";
  /**
   * UL row in IODS, so getDescription returns "Group 8 length to end (Retired)".
   */
  public static final String GROUP8_LENGTH                  = "[0x0008][0x0001]";
  /**
   * CS with multiplicity "1-n". As a CS value it is decoded with NCaseUI.getSystemCharset(), not
   * with the charset spec it describes.
   */
  public static final String SPECIFIC_CHARACTER_SET         = "[0x0008][0x0005]";
  /**
   * CS, "1-n". ALIASES also maps "image type", "type" and "sub-type" to this key.
   */
  public static final String IMAGE_TYPE                     = "[0x0008][0x0008]";
  /**
   * SH in IODS.
   */
  public static final String RECOGNITION_CODE               = "[0x0008][0x0010]";
  /**
   * DA, so isDate returns true for it. ALIASES gives it the alias "insert date".
   */
  public static final String INSTANCE_CREATION_DATE         = "[0x0008][0x0012]";
  /**
   * TM, so isTime returns true. ALIASES gives it the alias "insert time".
   */
  public static final String INSTANCE_CREATION_TIME         = "[0x0008][0x0013]";
  /**
   * UI in IODS.
   */
  public static final String INSTANCE_CREATOR_UID           = "[0x0008][0x0014]";
  /**
   * UI. getDescription returns "Service Class ID" from its IODS row. ALIASES accepts "sop class"
   * and "sop class uid".
   */
  public static final String SOP_CLASS                      = "[0x0008][0x0016]";
  /**
   * UI. getDescription returns "Service Instance ID". ALIASES maps several names to it, including
   * "image uid" and "image".
   */
  public static final String SOP_INSTANCE_ID                = "[0x0008][0x0018]";
  /**
   * DA. In ALIASES this row comes first among those listing "date", so getAllAliases("date")
   * resolves here.
   */
  public static final String STUDY_DATE                     = "[0x0008][0x0020]";
  /**
   * DA, aliases "series date" and "serdat".
   */
  public static final String SERIES_DATE                    = "[0x0008][0x0021]";
  /**
   * DA. "date" is also listed in its alias row, but the study date row earlier in ALIASES wins.
   */
  public static final String ACQUISITION_DATE               = "[0x0008][0x0022]";
  /**
   * DA, named "Content Date" in IODS. Its alias row also lists "date", which likewise resolves to
   * study date.
   */
  public static final String IMAGE_DATE                     = "[0x0008][0x0023]";
  /**
   * DA in IODS.
   */
  public static final String CURVE_DATE                     = "[0x0008][0x0025]";
  /**
   * The key uses lowercase "002a", as IODS does. getInfo compares exactly, so "[0x0008][0x002A]"
   * returns null. The VR DT is not in any of valueString's decoded lists, so this value goes
   * through the isStringValue path with the platform default charset.
   */
  public static final String ACQUISITION_DATETIME           = "[0x0008][0x002a]";
  /**
   * TM. As the first ALIASES row listing "time", it is what getAllAliases("time") returns.
   */
  public static final String STUDY_TIME                     = "[0x0008][0x0030]";
  /**
   * TM, aliases "series time" and "sertim".
   */
  public static final String SERIES_TIME                    = "[0x0008][0x0031]";
  /**
   * TM. Its alias row also lists "time", which resolves to study time instead.
   */
  public static final String ACQUISITION_TIME               = "[0x0008][0x0032]";
  /**
   * TM, named "Content Time" in IODS.
   */
  public static final String IMAGE_TIME                     = "[0x0008][0x0033]";
  /**
   * TM in IODS.
   */
  public static final String CURVE_TIME                     = "[0x0008][0x0035]";
  /**
   * SH in IODS, named "Data Set Type (Retired)".
   */
  public static final String DATA_TYPE_RET                  = "[0x0008][0x0040]";
  /**
   * SH in IODS.
   */
  public static final String DATA_SUB_TYPE                  = "[0x0008][0x0041]";
  /**
   * SH. ALIASES maps "accession number" and "accession" here. TEMPLATE_ALIASES labels it "Our
   * Reference".
   */
  public static final String ACCESSION_NUMBER               = "[0x0008][0x0050]";
  /**
   * SH in IODS.
   */
  public static final String QUERY_LEVEL                    = "[0x0008][0x0052]";
  /**
   * AE in IODS, named "Remote AE".
   */
  public static final String RETRIEVE_AE                    = "[0x0008][0x0054]";
  /**
   * CS in IODS.
   */
  public static final String INSTANCE_AVAILABILITY          = "[0x0008][0x0056]";
  /**
   * AE with multiplicity "1-n" in IODS.
   */
  public static final String FAILED_INSTANCE_LIST           = "[0x0008][0x0058]";
  /**
   * CS. MODULES uses this key in conditions such as "if [0x0008][0x0060]=MR,CT". The codes in the
   * module header rows, such as "CT", are what getModules compares its type argument with.
   */
  public static final String MODALITY                       = "[0x0008][0x0060]";
  /**
   * CS, "1-n". countValues counts its backslash-separated entries, e.g. "CT\MR" gives 2.
   */
  public static final String MODALITIES_IN_STUDY            = "[0x0008][0x0061]";
  /**
   * CS. It is required, with type "1", in "SC Equipment Module".
   */
  public static final String CONVERSION_TYPE                = "[0x0008][0x0064]";
  /**
   * CS in IODS.
   */
  public static final String PRESENTATION_INTENT_TYPE       = "[0x0008][0x0068]";
  /**
   * LO. Aliases include "manufacturer", "scanner type" and "scanner".
   */
  public static final String MANUFACTURER                   = "[0x0008][0x0070]";
  /**
   * LO. It has the longest alias list in ALIASES, including "institution", "site" and "source".
   */
  public static final String INSTITUTION_NAME               = "[0x0008][0x0080]";
  /**
   * ST, decoded with the charset spec's primary charset.
   */
  public static final String INSTITUTION_ADDRESS            = "[0x0008][0x0081]";
  /**
   * SQ with multiplicity "-1", so toString prints " VM=-1 ".
   */
  public static final String INSTITUTION_CODE_SEQUENCE      = "[0x0008][0x0082]";
  /**
   * PN, so isName returns true and valueString hands the bytes to DicomName. Aliases include
   * "referrer" and "sender". TEMPLATE_ALIASES splits it into components ",0" and ",1".
   */
  public static final String REFERRING_PHYSICIAN            = "[0x0008][0x0090]";
  /**
   * ST. isAddress returns true for this key.
   */
  public static final String REFERRING_PHYSICIAN_ADDRESS    = "[0x0008][0x0092]";
  /**
   * SH, "1-n".
   */
  public static final String REFERRING_PHYSICIAN_TEL        = "[0x0008][0x0094]";
  /**
   * SQ. TEMPLATE_ALIASES addresses a code value inside it as "[0x0008][0x0096].[0x0008][0x0100]".
   */
  public static final String REFERRING_PHYSICIAN_ID_SEQUENCE = "[0x0008][0x0096]";
  /**
   * SH. getInfo reduces the dotted path above to this key by keeping the part after the last '.'.
   */
  public static final String CODE_VALUE                     = "[0x0008][0x0100]";
  /**
   * SH in IODS.
   */
  public static final String CODING_SCHEME                  = "[0x0008][0x0102]";
  /**
   * SH in IODS.
   */
  public static final String CODING_VERSION                 = "[0x0008][0x0103]";
  /**
   * LO in IODS.
   */
  public static final String CODE_MEANING                   = "[0x0008][0x0104]";
  /**
   * CS in IODS.
   */
  public static final String MAPPING_RESOURCE               = "[0x0008][0x0105]";
  /**
   * DT in IODS, rendered through the isStringValue path like other DT values.
   */
  public static final String CONTEXT_GRP_VERSION            = "[0x0008][0x0106]";
  /**
   * CS, key written with lowercase "010f".
   */
  public static final String CONTEXT_IDENTIFIER             = "[0x0008][0x010f]";
  /**
   * SH in IODS.
   */
  public static final String TIMEZONE_OFFSET                = "[0x0008][0x0201]";
  /**
   * SH. The alias "station" and related names map here.
   */
  public static final String STATION_NAME                   = "[0x0008][0x1010]";
  /**
   * LO. Aliases include "description", "protocol" and "details".
   */
  public static final String STUDY_DESCRIPTION              = "[0x0008][0x1030]";
  /**
   * SQ with multiplicity "-1".
   */
  public static final String PROCEDURE_CODE_SEQUENCE        = "[0x0008][0x1032]";
  /**
   * LO, key written with lowercase "103e".
   */
  public static final String SERIES_DESCRIPTION             = "[0x0008][0x103e]";
  /**
   * LO, aliases "department" and "dept".
   */
  public static final String DEPARTMENT_NAME                = "[0x0008][0x1040]";
  /**
   * PN, "1-n". ALIASES maps "confirmed by" here.
   */
  public static final String PHYSICIANS_OF_RECORD           = "[0x0008][0x1048]";
  /**
   * PN, "1-n". The alias "radiologist" maps here.
   */
  public static final String PERFORMING_PHYSICIAN           = "[0x0008][0x1050]";
  /**
   * PN, "1-n". The alias "to" maps here, and TEMPLATE_ALIASES labels it "Reporters Name".
   */
  public static final String READING_PHYSICIAN              = "[0x0008][0x1060]";
  /**
   * PN, "1-n". The aliases "operator" and "radiographer" map here.
   */
  public static final String OPERATORS_NAME                 = "[0x0008][0x1070]";
  /**
   * LO. It is listed in "Patient Study Module".
   */
  public static final String ADMITTING_DIAGNOSIS            = "[0x0008][0x1080]";
  /**
   * LO in IODS.
   */
  public static final String MANUFACTURERS_MODEL            = "[0x0008][0x1090]";
  /**
   * SQ. In "General Study Module" its presence makes 1150 and 1155 type "1C".
   */
  public static final String REFERENCED_STUDY_SEQUENCE      = "[0x0008][0x1110]";
  /**
   * SQ in IODS.
   */
  public static final String REFERENCED_STUDY_COMPONENT_SEQUENCE = "[0x0008][0x1111]";
  /**
   * SQ in IODS.
   */
  public static final String REFERENCED_SERIES_SEQUENCE     = "[0x0008][0x1115]";
  /**
   * SQ. "Patient" module makes 1150 and 1155 conditional on it.
   */
  public static final String REFERENCED_PATIENT_SEQUENCE    = "[0x0008][0x1120]";
  /**
   * SQ, same element number as FILE_SET_ID but in group 8.
   */
  public static final String REFERENCED_OVERLAY_SEQUENCE    = "[0x0008][0x1130]";
  /**
   * SQ. "General Image Module" ties 1150 and 1155 to its presence.
   */
  public static final String REFERENCED_IMAGE_SEQUENCE      = "[0x0008][0x1140]";
  /**
   * SQ in IODS.
   */
  public static final String REFERENCED_CURVE_SEQUENCE      = "[0x0008][0x1145]";
  /**
   * UI. It appears as "1C" in several modules, so getParentModules can return more than one module
   * for it.
   */
  public static final String REFERENCED_SOP_CLASS_UID       = "[0x0008][0x1150]";
  /**
   * UI, also "1C" in several modules.
   */
  public static final String REFERENCED_SOP_INSTANCE_UID    = "[0x0008][0x1155]";
  /**
   * IS in IODS.
   */
  public static final String REFERENCED_FRAME_NUMBER        = "[0x0008][0x1160]";
  /**
   * UI in IODS.
   */
  public static final String TRANSACTION_UID                = "[0x0008][0x1195]";
  /**
   * US in IODS.
   */
  public static final String FAILURE_REASON                 = "[0x0008][0x1197]";
  /**
   * SQ in IODS.
   */
  public static final String FAILED_SOP_SEQUENCE            = "[0x0008][0x1198]";
  /**
   * SQ in IODS.
   */
  public static final String REFERENCED_SOP_SEQUENCE        = "[0x0008][0x1199]";
  /**
   * SQ in IODS.
   */
  public static final String RELATED_SERIES_SEQUENCE        = "[0x0008][0x1250]";
  /**
   * ST in IODS.
   */
  public static final String DERIVATION                     = "[0x0008][0x2111]";
  /**
   * SQ in IODS.
   */
  public static final String SOURCE_IMAGE_SEQUENCE          = "[0x0008][0x2112]";
  /**
   * SH in IODS.
   */
  public static final String STAGE_NAME                     = "[0x0008][0x2120]";
  /**
   * IS, which isNumericalType counts as numerical.
   */
  public static final String STAGE_NUMBER                   = "[0x0008][0x2122]";
  /**
   * IS in IODS.
   */
  public static final String NUMBER_OF_STAGES               = "[0x0008][0x2124]";
  /**
   * SH in IODS.
   */
  public static final String VIEW_NAME                      = "[0x0008][0x2127]";
  /**
   * IS in IODS.
   */
  public static final String VIEW_NUMBER                    = "[0x0008][0x2128]";
  /**
   * IS in IODS.
   */
  public static final String NUMBER_OF_EVENT_TIMERS         = "[0x0008][0x2129]";
  /**
   * IS, key written with lowercase "212a".
   */
  public static final String NUMBER_OF_VIEWS_IN_STAGE       = "[0x0008][0x212a]";
  /**
   * DS, "1-n".
   */
  public static final String EVENT_ELAPSED_TIMES            = "[0x0008][0x2130]";
  /**
   * LO, "1-n".
   */
  public static final String EVENT_TIMER_NAMES              = "[0x0008][0x2132]";
  /**
   * IS. It is listed in "Cine Module".
   */
  public static final String START_TRIM                     = "[0x0008][0x2142]";
  /**
   * IS in IODS.
   */
  public static final String STOP_TRIM                      = "[0x0008][0x2143]";
  /**
   * IS in IODS.
   */
  public static final String RECOMMENDED_FRAME_RATE         = "[0x0008][0x2144]";
  /**
   * SQ in IODS.
   */
  public static final String ANATOMIC_REGION_SEQUENCE       = "[0x0008][0x2218]";
  /**
   * SQ in IODS.
   */
  public static final String PRIMARY_ANATOMIC_STRUCT_SEQ    = "[0x0008][0x2228]";
  /**
   * CS with multiplicity "4", so toString prints " VM=4  ".
   */
  public static final String FRAME_TYPE                     = "[0x0008][0x9007]";
  /**
   * SQ in IODS.
   */
  public static final String REF_IMAGE_EVIDENCE_SEQ         = "[0x0008][0x9092]";
  /**
   * UI in IODS.
   */
  public static final String CREATOR_VERSION_UID            = "[0x0008][0x9123]";
  /**
   * CS in IODS.
   */
  public static final String PIXEL_PRESENTATION             = "[0x0008][0x9205]";
  /**
   * CS in IODS.
   */
  public static final String VOLUMETRIC_PROPERTIES          = "[0x0008][0x9206]";
  /**
   * CS in IODS.
   */
  public static final String VOLUME_BASED_CALC_TECH         = "[0x0008][0x9207]";
  /**
   * CS in IODS.
   */
  public static final String COMPLEX_IMAGE_COMPONENT        = "[0x0008][0x9208]";
  /**
   * CS in IODS.
   */
  public static final String ACQUISITION_CONTRAST           = "[0x0008][0x9209]";

  /**
   * Group 9 is odd, so every key from here to PJ_SOP_UID is private for isPrivateTag. This one has
   * a UL row in IODS.
   */
  public static final String GROUP9_SIZE                    = "[0x0009][0x0000]";
  /**
   * Has an LO row in IODS. getDicomType's odd-group fallback would also give LO here, because
   * element 0x0010 is in the 0x10 to 0xFF range.
   */
  public static final String GROUP9_OWNER                   = "[0x0009][0x0010]";

  // Service elements.
  public static final String PJ_SERVICE_CONFIG              = "[0x0009][0x1000]";    // service configuration parameters
  /**
   * No IODS row. getDicomType falls back to "UN" because the group is odd and element 0x1001 is
   * above 0xFF. toString prints VR=UN, VM=1-n and "PRIVATE TAG".
   */
  public static final String PJ_SERVICE_STATUS              = "[0x0009][0x1001]";
  /**
   * No IODS row, so it has the same "UN" and "PRIVATE TAG" handling as PJ_SERVICE_STATUS.
   */
  public static final String PJ_SERVICE_RIGHTS              = "[0x0009][0x1002]";
  public static final String PJ_USER_CONFIG                 = "[0x0009][0x1003]";    // user configuration parameters

  // Match Criteria.
  public static final String PJ_MATCH_CRITERIA              = "[0x0009][0x1200]";    // search criteria for match query
  /**
   * No IODS row: getDicomType gives "UN".
   */
  public static final String PJ_MATCH_FINGERPRINTS          = "[0x0009][0x1201]";    // fingerprints to match query with

  /**
   * No IODS row: getDicomType gives "UN", so isCharSetDependent returns false for it.
   */
  public static final String PJ_CLINICAL_DETAILS            = "[0x0009][0x2000]";

  // Thumbnail.
  public static final String PJ_THUMBNAIL                   = "[0x0009][0x3000]";
  /**
   * No IODS row.
   */
  public static final String PJ_THUMBNAIL_BACKGROUND        = "[0x0009][0x3001]";

  // Compression statistics:
  public static final String PJ_COMPRESSION_SCALE           = "[0x0009][0x3100]";
  /**
   * LO row in IODS, decoded with the charset spec's primary charset.
   */
  public static final String PJ_COMPRESSION_CODEC           = "[0x0009][0x3101]";
  /**
   * DS row in IODS, which isNumericalType counts as numerical.
   */
  public static final String PJ_COMPRESSION_RATIO           = "[0x0009][0x3102]";    // ratio achieved by compressing this image

  /**
   * No IODS row, so getDicomType gives "UN".
   */
  public static final String PJ_IMPORT_FILE_ID              = "[0x0009][0x4000]";

  /**
   * LT row in IODS.
   */
  public static final String PJ_NAME_CHANGE_REASON          = "[0x0009][0x4001]";

  /**
   * LO row in IODS.
   */
  public static final String PJ_NAME_CHANGED_BY             = "[0x0009][0x4002]";
  /**
   * DA row in IODS, so isDate returns true.
   */
  public static final String PJ_NAME_CHANGED_DATE           = "[0x0009][0x4020]";
  /**
   * TM row in IODS, so isTime returns true.
   */
  public static final String PJ_NAME_CHANGED_TIME           = "[0x0009][0x4021]";

  /**
   * LT row in IODS, so isCharSetDependent returns true.
   */
  public static final String PJ_REPORT_TEXT                 = "[0x0009][0x5050]";
  /**
   * No IODS row, unlike PJ_REPORT_TEXT, so getDicomType gives "UN" and isCharSetDependent false
   * for this and the next two keys.
   */
  public static final String PJ_REPORT_TEXT_HEADLINE        = "[0x0009][0x5051]";
  /**
   * No IODS row.
   */
  public static final String PJ_REPORT_TEXT_BASETEXT        = "[0x0009][0x5052]";
  /**
   * No IODS row.
   */
  public static final String PJ_REPORT_TEXT_FREETEXT        = "[0x0009][0x5053]";

  // E-mail text.
  public static final String PJ_EMAIL_TEXT_SUBJECT          = "[0x0009][0x5054]";    // subject of the email
  /**
   * LT row in IODS.
   */
  public static final String PJ_EMAIL_TEXT_BODY             = "[0x0009][0x5055]";    // body text of the email

  /**
   * LO row in IODS.
   */
  public static final String PJ_EMAIL_ADDRESS               = "[0x0009][0x5056]";    // address to email this study to
  /**
   * LT row in IODS.
   */
  public static final String PJ_FAX_NUMBER                  = "[0x0009][0x5057]";    // number to fax this study to
  /**
   * LT row in IODS.
   */
  public static final String PJ_SMS_NUMBER                  = "[0x0009][0x5058]";    // number to sms this study text to
  /**
   * LT row in IODS.
   */
  public static final String PJ_SMS_TEXT                    = "[0x0009][0x5059]";    // sms text
  /**
   * LT row in IODS.
   */
  public static final String PJ_POST_ADDRESS                = "[0x0009][0x5060]";    // postal address

  /**
   * No IODS row, so getDicomType gives "UN".
   */
  public static final String PJ_SOP_UID                     = "[0x0009][0x6001]";

  // Per-patient metadata
  public static final String GROUP10_SIZE                   = "[0x0010][0x0000]";
  /**
   * PN and listed in CONFIDENTIAL, so isConfidential returns true for it and for aliases such as
   * "patient name" or "pname". TEMPLATE_ALIASES splits it into components ",0" to ",3".
   */
  public static final String PATIENT_NAME                   = "[0x0010][0x0010]";
  /**
   * LO. It has short aliases such as "pid" and "id".
   */
  public static final String PATIENT_ID                     = "[0x0010][0x0020]";
  /**
   * LO in IODS.
   */
  public static final String PATIENT_ID_ISSUER              = "[0x0010][0x0021]";
  /**
   * DA and listed in CONFIDENTIAL; "dob" resolves here.
   */
  public static final String PATIENT_DOB                    = "[0x0010][0x0030]";
  /**
   * TM in IODS.
   */
  public static final String PATIENT_TOB                    = "[0x0010][0x0032]";
  /**
   * CS in IODS.
   */
  public static final String PATIENT_SEX                    = "[0x0010][0x0040]";
  /**
   * LO, "1-n". ALIASES maps "nhs number" and "opid" here.
   */
  public static final String OTHER_PATIENT_ID               = "[0x0010][0x1000]";
  /**
   * PN, "1-n".
   */
  public static final String OTHER_PATIENT_NAMES            = "[0x0010][0x1001]";
  /**
   * SQ in IODS.
   */
  public static final String OTHER_PATIENT_IDS_SEQ          = "[0x0010][0x1002]";
  /**
   * AS, decoded with the system charset.
   */
  public static final String PATIENT_AGE                    = "[0x0010][0x1010]";
  /**
   * DS, which isNumericalType counts as numerical.
   */
  public static final String PATIENT_SIZE                   = "[0x0010][0x1020]";
  /**
   * DS in IODS.
   */
  public static final String PATIENT_WEIGHT                 = "[0x0010][0x1030]";
  /**
   * LO. isAddress returns true for it, and TEMPLATE_ALIASES splits it into components ",0" to
   * ",6".
   */
  public static final String PATIENT_ADDRESS                = "[0x0010][0x1040]";
  /**
   * SH in IODS. ALIASES maps "request type" and "booking mode" here.
   */
  public static final String INSURANCE_PLAN_ID              = "[0x0010][0x1050]";
  /**
   * LO in IODS.
   */
  public static final String MILITARY_RANK                  = "[0x0010][0x1080]";
  /**
   * LO in IODS.
   */
  public static final String MEDICAL_RECORD_LOCATOR         = "[0x0010][0x1090]";
  /**
   * LO, "1-n".
   */
  public static final String MEDICAL_ALERTS                 = "[0x0010][0x2000]";
  /**
   * LO, "1-n".
   */
  public static final String CONTRAST_ALLERGIES             = "[0x0010][0x2110]";
  /**
   * SH, "1-n". splitMultiValue separates its numbers at backslashes.
   */
  public static final String PATIENT_PHONE_NUMBERS          = "[0x0010][0x2154]";
  /**
   * SH in IODS.
   */
  public static final String ETHNIC_GROUP                   = "[0x0010][0x2160]";
  /**
   * SH in IODS.
   */
  public static final String PATIENT_OCCUPATION             = "[0x0010][0x2180]";
  /**
   * CS in IODS.
   */
  public static final String SMOKING_STATUS                 = "[0x0010][0x21a0]";
  /**
   * LT in IODS.
   */
  public static final String ADDITIONAL_PATIENT_HISTORY     = "[0x0010][0x21b0]";
  /**
   * US, so it is printed as an unsigned 16-bit number.
   */
  public static final String PREGNANCY_STATUS               = "[0x0010][0x21c0]";
  /**
   * DA. Aliases include "lmp".
   */
  public static final String LAST_MENSTRUAL_DATE            = "[0x0010][0x21d0]";
  /**
   * LO in IODS.
   */
  public static final String PATIENT_SPECIES_DESCRIPTION    = "[0x0010][0x2201]";
  /**
   * SQ in IODS.
   */
  public static final String PATIENT_SPECIES_CODE_SEQ       = "[0x0010][0x2202]";
  /**
   * CS in IODS.
   */
  public static final String PATIENT_SEX_NEUTERED           = "[0x0010][0x2203]";
  /**
   * LO in IODS.
   */
  public static final String PATIENT_BREED_DESCRIPTION      = "[0x0010][0x2292]";
  /**
   * SQ in IODS.
   */
  public static final String PATIENT_BREED_CODE_SEQ         = "[0x0010][0x2293]";
  /**
   * SQ in IODS.
   */
  public static final String BREED_REGISTRATION_SEQ         = "[0x0010][0x2294]";
  /**
   * LO in IODS.
   */
  public static final String BREED_REGISTRATION_NUM         = "[0x0010][0x2295]";
  /**
   * SQ in IODS.
   */
  public static final String BREED_REGISTRY_CODE_SEQ        = "[0x0010][0x2296]";
  /**
   * PN in IODS.
   */
  public static final String RESPONSIBLE_PERSON             = "[0x0010][0x2297]";
  /**
   * CS in IODS.
   */
  public static final String RESPONSIBLE_PERSON_ROLE        = "[0x0010][0x2298]";
  /**
   * LO in IODS. TEMPLATE_ALIASES labels it "GP Practice Code".
   */
  public static final String RESPONSIBLE_ORGANIZATION       = "[0x0010][0x2299]";
  /**
   * LT in IODS.
   */
  public static final String PATIENT_COMMENTS               = "[0x0010][0x4000]";

  // Acquisition Parameters
  public static final String GROUP18_SIZE                   = "[0x0018][0x0000]";
  /**
   * LO in IODS.
   */
  public static final String CONTRAST_BOLUS_AGENT           = "[0x0018][0x0010]";
  /**
   * SQ with multiplicity "-1".
   */
  public static final String CONTRAST_BOLUS_AGENT_SEQUENCE  = "[0x0018][0x0012]";
  /**
   * SQ with multiplicity "-1".
   */
  public static final String CONTRAST_BOLUS_ROUTE_SEQUENCE  = "[0x0018][0x0014]";
  /**
   * CS. Aliases include "bodyp" and "body part".
   */
  public static final String BODY_PART_EXAMINED             = "[0x0018][0x0015]";
  /**
   * CS, "1-n".
   */
  public static final String SCANNING_SEQUENCE              = "[0x0018][0x0020]";
  /**
   * CS, "1-n".
   */
  public static final String SEQUENCE_VARIANT               = "[0x0018][0x0021]";
  /**
   * CS, "1-n".
   */
  public static final String SCAN_OPTIONS                   = "[0x0018][0x0022]";
  /**
   * CS in IODS.
   */
  public static final String MR_ACQ_TYPE                    = "[0x0018][0x0023]";
  /**
   * SH in IODS.
   */
  public static final String SEQUENCE_NAME                  = "[0x0018][0x0024]";
  /**
   * CS in IODS.
   */
  public static final String ANGIO_FLAG                     = "[0x0018][0x0025]";
  /**
   * SQ in IODS.
   */
  public static final String INTERVENTION_DRUG_SEQUENCE     = "[0x0018][0x0026]";
  /**
   * DS in IODS.
   */
  public static final String INTERVENTION_DRUG_DOSE         = "[0x0018][0x0028]";
  /**
   * SQ, key written with lowercase "002a".
   */
  public static final String ADDITIONAL_DRUG_SEQUENCE       = "[0x0018][0x002a]";
  /**
   * LO, "1-n".
   */
  public static final String RADIONUCLIDE                   = "[0x0018][0x0030]";
  /**
   * LO in IODS.
   */
  public static final String RADIOPHARMACEUTICAL            = "[0x0018][0x0031]";
  /**
   * LO in IODS.
   */
  public static final String INTERVENTION_DRUG              = "[0x0018][0x0034]";
  /**
   * TM in IODS.
   */
  public static final String INTERVENTION_DRUG_START        = "[0x0018][0x0035]";
  /**
   * IS in IODS.
   */
  public static final String CINE_RATE                      = "[0x0018][0x0040]";
  /**
   * DS. Aliases include "thickness" and "slicethick".
   */
  public static final String SLICE_THICKNESS                = "[0x0018][0x0050]";
  /**
   * DS in IODS.
   */
  public static final String KVP                            = "[0x0018][0x0060]";
  /**
   * IS in IODS, named "Accumulated Counts".
   */
  public static final String TOTAL_COUNTS                   = "[0x0018][0x0070]";
  /**
   * CS in IODS.
   */
  public static final String ACQ_TERMINATION                = "[0x0018][0x0071]";
  /**
   * DS in IODS.
   */
  public static final String EFFECTIVE_SERIES_DURATION      = "[0x0018][0x0072]";
  /**
   * CS in IODS.
   */
  public static final String ACQ_START_CONDITION            = "[0x0018][0x0073]";

// Static table of DICOM data element rows, each giving a tag, a value
// representation, a multiplicity and a name.
	public static final String IODS[][] = {
	    {"[0x0000][0x0000]", "UL", "1", "Group 0 length"},
	    {"[0x0000][0x0002]", "UI", "1", "SOP Class UID"},
	    {"[0x0000][0x0003]", "UI", "1", "Requested Class UID"},
	    {"[0x0000][0x0100]", "US", "1", "DIMSE-C Operation"},
	    {"[0x0000][0x0110]", "US", "1", "Message ID"},
	    {"[0x0000][0x0120]", "US", "1", "Original Message ID"},
	    {"[0x0000][0x0600]", "AE", "1", "Destination AE"},
	    {"[0x0000][0x0700]", "US", "1", "Command Priority"},
	    {"[0x0000][0x0800]", "US", "1", "Data Attached"},
	    {"[0x0000][0x0900]", "US", "1", "Command Status"},
	    {"[0x0000][0x0902]", "LO", "1", "Command Error"},
	    {"[0x0000][0x1000]", "UI", "1", "Affected SOP Instance UID"},
	    {"[0x0000][0x1001]", "UI", "1", "Service SOP Instance UID"},
	    {"[0x0000][0x1002]", "US", "1", "Event Type ID"},
	    {"[0x0000][0x1005]", "AT", "1", "Attribute Identifier List"},
	    {"[0x0000][0x1008]", "US", "1", "Action Type ID"},
	    {"[0x0000][0x1020]", "US", "1", "Remaining Ops"},
	    {"[0x0000][0x1021]", "US", "1", "Completed Ops"},
	    {"[0x0000][0x1022]", "US", "1", "Failed Ops"},
	    {"[0x0000][0x1023]", "US", "1", "Warning Ops"},
	    {"[0x0000][0x1030]", "AE", "1", "Originator AE"},
	    {"[0x0000][0x1031]", "US", "1", "Originator Message ID"},
	    {"[0x0002][0x0000]", "UL", "1", "Group 2 length"},
	    {"[0x0002][0x0001]", "OB", "1", "File Meta Information Version"},
	    {"[0x0002][0x0002]", "UI", "1", "Media Storage SOP Class UID"},
	    {"[0x0002][0x0003]", "UI", "1", "Media Storage SOP Instance UID"},
	    {"[0x0002][0x0010]", "UI", "1", "Transfer Syntax UID"},
	    {"[0x0002][0x0012]", "UI", "1", "Implementation Class UID"},
	    {"[0x0002][0x0013]", "SH", "1", "Implementation Version Name"},
	    {"[0x0002][0x0016]", "AE", "1", "Source Application Entity Title"},
	    {"[0x0002][0x0100]", "UI", "1", "Private Information Creator UID"},
	    {"[0x0002][0x0102]", "OB", "1", "Private Information"},
	    {"[0x0004][0x0000]", "UL", "1", "Group 4 length"},
	    {"[0x0004][0x1130]", "CS", "1", "File-set ID"},
	    {"[0x0004][0x1141]", "CS", "1-n", "File-set Descriptor File ID"},
	    {"[0x0004][0x1142]", "CS", "1", "Specific Character Set of File-set Descriptor File"},
	    {"[0x0004][0x1200]", "UL", "1", "Offset of First Root Directory Entity"},
	    {"[0x0004][0x1202]", "UL", "1", "Offset of Last Root Directory Entity"},
	    {"[0x0004][0x1212]", "US", "1", "File-set Consistency Flag"},
	    {"[0x0004][0x1220]", "SQ", "1", "Directory Record Sequence"},
	    {"[0x0004][0x1400]", "UL", "1", "Offset Of Next Entity"},
	    {"[0x0004][0x1410]", "US", "1", "Record In-use Flag"},
	    {"[0x0004][0x1420]", "UL", "1", "Offset to Sub-directory Entity"},
	    {"[0x0004][0x1430]", "CS", "1", "Directory Record Type"},
	    {"[0x0004][0x1500]", "CS", "1", "Referenced File ID"},
	    {"[0x0004][0x1510]", "UI", "1", "Referenced File SOP Class UID"},
	    {"[0x0004][0x1511]", "UI", "1", "Referenced File Instance UID"},
	    {"[0x0004][0x1512]", "UI", "1", "Referenced File Transfer Syntax"},
	    {"[0x0007][0x0000]", "UL", "1", "Group 7 length"},
	    {"[0x0007][0x0005]", "OB", "1", "IOD"},
	    {"[0x0007][0x0013]", "LO", "1", "Edited Tags"},
	    {"[0x0008][0x0000]", "UL", "1", "Group 8 length"},
	    {"[0x0008][0x0001]", "UL", "1", "Group 8 length to end (Retired)"},
	    {"[0x0008][0x0005]", "CS", "1-n", "Char set"},
	    {"[0x0008][0x0008]", "CS", "1-n", "Image type"},
	    {"[0x0008][0x0010]", "SH", "1", "Recognition Code (Retired)"},
	    {"[0x0008][0x0012]", "DA", "1", "Instance Creation Date"},
	    {"[0x0008][0x0013]", "TM", "1", "Instance Creation Time"},
	    {"[0x0008][0x0014]", "UI", "1", "Instance Creator ID"},
	    {"[0x0008][0x0016]", "UI", "1", "Service Class ID"},
	    {"[0x0008][0x0018]", "UI", "1", "Service Instance ID"},
	    {"[0x0008][0x0020]", "DA", "1", "Study Date"},
	    {"[0x0008][0x0021]", "DA", "1", "Series Date"},
	    {"[0x0008][0x0022]", "DA", "1", "Acquisition Date"},
	    {"[0x0008][0x0023]", "DA", "1", "Content Date"},
	    {"[0x0008][0x0025]", "DA", "1", "Curve Date"},
	    {"[0x0008][0x002a]", "DT", "1", "Acquition Date & Time"},
	    {"[0x0008][0x0030]", "TM", "1", "Study Time"},
	    {"[0x0008][0x0031]", "TM", "1", "Series Time"},
	    {"[0x0008][0x0032]", "TM", "1", "Acquisition Time"},
	    {"[0x0008][0x0033]", "TM", "1", "Content Time"},
	    {"[0x0008][0x0035]", "TM", "1", "Curve Time"},
	    {"[0x0008][0x0040]", "SH", "1", "Data Set Type (Retired)"},
	    {"[0x0008][0x0041]", "SH", "1", "Data Set SubType (Retired)"},
	    {"[0x0008][0x0050]", "SH", "1", "Accession Number"},
	    {"[0x0008][0x0052]", "SH", "1", "Query Level"},
	    {"[0x0008][0x0054]", "AE", "1", "Remote AE"},
	    {"[0x0008][0x0056]", "CS", "1", "Instance Availability"},
	    {"[0x0008][0x0058]", "AE", "1-n", "Failed SOP Instance UID List"},
	    {"[0x0008][0x0060]", "CS", "1", "Modality"},
	    {"[0x0008][0x0061]", "CS", "1-n", "Modalities in Study"},
	    {"[0x0008][0x0064]", "CS", "1", "Conversion Type"},
	    {"[0x0008][0x0068]", "CS", "1", "Presentation Intent Type"},
	    {"[0x0008][0x0070]", "LO", "1", "Manufacturer"},
	    {"[0x0008][0x0080]", "LO", "1", "Institution Name"},
	    {"[0x0008][0x0081]", "ST", "1", "Institution Address"},
	    {"[0x0008][0x0082]", "SQ", "-1", "Institution Code Sequence"},
	    {"[0x0008][0x0090]", "PN", "1", "Referring Physicians Name"},
	    {"[0x0008][0x0092]", "ST", "1", "Referring Physicians Address"},
	    {"[0x0008][0x0094]", "SH", "1-n", "Referring Physicians Telephone Numbers"},
	    {"[0x0008][0x0096]", "SQ", "1", "Referring Physician Identification Sequence"},
	    {"[0x0008][0x0100]", "SH", "1", "Code Value"},
	    {"[0x0008][0x0102]", "SH", "1", "Coding Scheme Designator"},
	    {"[0x0008][0x0103]", "SH", "1", "Coding Scheme Version"},
	    {"[0x0008][0x0104]", "LO", "1", "Code Meaning"},
	    {"[0x0008][0x0105]", "CS", "1", "Mapping Resource"},
	    {"[0x0008][0x0106]", "DT", "1", "Context Group Version"},
	    {"[0x0008][0x010f]", "CS", "1", "Context Identifier"},
	    {"[0x0008][0x0201]", "SH", "1", "Time Zone Offset"},
	    {"[0x0008][0x1010]", "SH", "1", "Station Name"},
	    {"[0x0008][0x1030]", "LO", "1", "Study Description"},
	    {"[0x0008][0x1032]", "SQ", "-1", "Procedure Code Sequence"},
	    {"[0x0008][0x103e]", "LO", "1", "Series Description"},
	    {"[0x0008][0x1040]", "LO", "1", "Institutional Department Name"},
	    {"[0x0008][0x1048]", "PN", "1-n", "Physician(s) of Record"},
	    {"[0x0008][0x1050]", "PN", "1-n", "Performing Physicians Name"},
	    {"[0x0008][0x1060]", "PN", "1-n", "Reading Physicians"},
	    {"[0x0008][0x1070]", "PN", "1-n", "Operators Name"},
	    {"[0x0008][0x1080]", "LO", "1", "Admitting Diagnosis"},
	    {"[0x0008][0x1090]", "LO", "1", "Manufacturers Model"},
	    {"[0x0008][0x1110]", "SQ", "1", "Referenced Study Sequence"},
	    {"[0x0008][0x1111]", "SQ", "1", "Referenced Study Component Sequence"},
	    {"[0x0008][0x1115]", "SQ", "1", "Referenced Series Sequence"},
	    {"[0x0008][0x1120]", "SQ", "1", "Referenced Patient Sequence"},
	    {"[0x0008][0x1130]", "SQ", "1", "Referenced Overlay Sequence"},
	    {"[0x0008][0x1140]", "SQ", "1", "Referenced Image Sequence"},
	    {"[0x0008][0x1145]", "SQ", "1", "Referenced Curve Sequence"},
	    {"[0x0008][0x1150]", "UI", "1", "Referenced SOP Class UID"},
	    {"[0x0008][0x1160]", "IS", "1", "Referenced Frame Number"},
	    {"[0x0008][0x1155]", "UI", "1", "Referenced SOP Instance UID"},
	    {"[0x0008][0x1195]", "UI", "1", "Storage Committment Transaction UID"},
	    {"[0x0008][0x1197]", "US", "1", "Failure Reason"},
	    {"[0x0008][0x1198]", "SQ", "1", "Failed SOP Sequence"},
	    {"[0x0008][0x1199]", "SQ", "1", "Referenced SOP Sequence"},
	    {"[0x0008][0x1250]", "SQ", "1", "Related Series Sequence"},
	    {"[0x0008][0x2111]", "ST", "1", "Derivation Description"},
	    {"[0x0008][0x2112]", "SQ", "1", "Source Image Sequence"},
	    {"[0x0008][0x2120]", "SH", "1", "Stage Name"},
	    {"[0x0008][0x2122]", "IS", "1", "Stage Number"},
	    {"[0x0008][0x2124]", "IS", "1", "Number of Stages"},
	    {"[0x0008][0x2127]", "SH", "1", "View Name"},
	    {"[0x0008][0x2128]", "IS", "1", "View Number"},
	    {"[0x0008][0x2129]", "IS", "1", "Number of Event Timers"},
	    {"[0x0008][0x212a]", "IS", "1", "Number of Views in Stage"},
	    {"[0x0008][0x2130]", "DS", "1-n", "Event Elapsed Time(s)"},
	    {"[0x0008][0x2132]", "LO", "1-n", "Event Timer Name(s)"},
	    {"[0x0008][0x2142]", "IS", "1", "Start Trim"},
	    {"[0x0008][0x2143]", "IS", "1", "Stop Trim"},
	    {"[0x0008][0x2144]", "IS", "1", "Recommended Display Frame rate"},
	    {"[0x0008][0x2218]", "SQ", "1", "Anatomic Region Sequence"},
	    {"[0x0008][0x2228]", "SQ", "1", "Primary Anatomic Structure Sequence"},
	    {"[0x0008][0x9007]", "CS", "4", "Frame Type"},
	    {"[0x0008][0x9092]", "SQ", "1", "Referenced Image Evidence Sequence"},
	    {"[0x0008][0x9123]", "UI", "1", "Creator-Version UID"},
	    {"[0x0008][0x9205]", "CS", "1", "Pixel Presentation"},
	    {"[0x0008][0x9206]", "CS", "1", "Volumetric Properties"},
	    {"[0x0008][0x9207]", "CS", "1", "Volume Based Calculation Technique"},
	    {"[0x0008][0x9208]", "CS", "1", "Complex Image Component"},
	    {"[0x0008][0x9209]", "CS", "1", "Acquisition Contrast"},
	    {"[0x0009][0x0000]", "UL", "1", "Group 9 length"},
	    {"[0x0009][0x0010]", "LO", "1", "Group 9 Owner"},
	    {"[0x0009][0x3100]", "DS", "1", "PJ Compression Scale"},
	    {"[0x0009][0x3101]", "LO", "1", "PJ Compression CODEC"},
	    {"[0x0009][0x3102]", "DS", "1", "PJ Compression Ratio"},
	    {"[0x0009][0x4001]", "LT", "1", "Demographics Change Reason"},
	    {"[0x0009][0x4002]", "LO", "1", "User Who Edited Demographics"},
	    {"[0x0009][0x4020]", "DA", "1", "Date Demographics Changed"},
	    {"[0x0009][0x4021]", "TM", "1", "Time Demographics Changed"},
	    {"[0x0009][0x5050]", "LT", "1", "Full Report Text"},
	    {"[0x0009][0x5054]", "LT", "1", "E-mail Subject Text"},
	    {"[0x0009][0x5055]", "LT", "1", "E-mail Body Text"},
	    {"[0x0009][0x5056]", "LO", "1", "E-mail Address Text"},
	    {"[0x0009][0x5057]", "LT", "1", "Fax Number"},
	    {"[0x0009][0x5058]", "LT", "1", "SMS Number"},
	    {"[0x0009][0x5059]", "LT", "1", "SMS Text"},
	    {"[0x0009][0x5060]", "LT", "1", "Postal Address"},
	    {"[0x0010][0x0000]", "UL", "1", "Group 0x10 length"},
	    {"[0x0010][0x0010]", "PN", "1", "Patient Name"},
	    {"[0x0010][0x0020]", "LO", "1", "Patient ID"},
	    {"[0x0010][0x0021]", "LO", "1", "Issuer of Patient ID"},
	    {"[0x0010][0x0030]", "DA", "1", "Patient DOB"},
	    {"[0x0010][0x0032]", "TM", "1", "Patient Time of Birth"},
	    {"[0x0010][0x0040]", "CS", "1", "Patient Sex"},
	    {"[0x0010][0x1000]", "LO", "1-n", "Other Patient IDs"},
	    {"[0x0010][0x1001]", "PN", "1-n", "Other Patient Names"},
	    {"[0x0010][0x1002]", "SQ", "1", "Other Patient IDs Sequence"},
	    {"[0x0010][0x1010]", "AS", "1", "Patient Age"},
	    {"[0x0010][0x1020]", "DS", "1", "Patient Size (height or length) in Metres"},
	    {"[0x0010][0x1030]", "DS", "1", "Patients Weight in Kg"},
	    {"[0x0010][0x1040]", "LO", "1", "Patients Address"},
	    {"[0x0010][0x1050]", "SH", "1", "Insurance Plan Identification (Retired)"},
	    {"[0x0010][0x1080]", "LO", "1", "Military Rank"},
	    {"[0x0010][0x1090]", "LO", "1", "Medical Record Locator"},
	    {"[0x0010][0x2000]", "LO", "1-n", "Medical Alerts"},
	    {"[0x0010][0x2110]", "LO", "1-n", "Contrast Allergies"},
	    {"[0x0010][0x2154]", "SH", "1-n", "Patients Telephone Numbers"},
	    {"[0x0010][0x2160]", "SH", "1", "Ethnic Group"},
	    {"[0x0010][0x2180]", "SH", "1", "Occupation"},
	    {"[0x0010][0x21a0]", "CS", "1", "Smoking Status"},
	    {"[0x0010][0x21b0]", "LT", "1", "Additional Patient History"},
	    {"[0x0010][0x21c0]", "US", "1", "Pregancy Status"},
	    {"[0x0010][0x21d0]", "DA", "1", "Last Menstrual date"},
	    {"[0x0010][0x2201]", "LO", "1", "Patient Species Description"},
	    {"[0x0010][0x2202]", "SQ", "1", "Patient Species Code Sequence"},
	    {"[0x0010][0x2203]", "CS", "1", "Patient's Sex Neutered"},
	    {"[0x0010][0x2292]", "LO", "1", "Patient Breed Description"},
	    {"[0x0010][0x2293]", "SQ", "1", "Patient Breed Code Sequence"},
	    {"[0x0010][0x2294]", "SQ", "1", "Breed Registration Sequence"},
	    {"[0x0010][0x2295]", "LO", "1", "Breed Registration Number"},
	    {"[0x0010][0x2296]", "SQ", "1", "Breed Registry Code Sequence"},
	    {"[0x0010][0x2297]", "PN", "1", "Responsible Person"},
	    {"[0x0010][0x2298]", "CS", "1", "Responsible Person Role"},
	    {"[0x0010][0x2299]", "LO", "1", "Responsible Person Organization"},
	    {"[0x0010][0x4000]", "LT", "1", "Patient Comments"},
	    {"[0x0018][0x0000]", "UL", "1", "Group 0x18 length"},
	    {"[0x0018][0x0010]", "LO", "1", "Contrast/Bolus Agent"},
	    {"[0x0018][0x0012]", "SQ", "-1", "Contrast/Bolus Agent Sequence"},
	    {"[0x0018][0x0014]", "SQ", "-1", "Contrast/Bolus Administration Route Sequence"},
	    {"[0x0018][0x0070]", "IS", "1", "Accumulated Counts"},
	    {"[0x0018][0x0071]", "CS", "1", "Acquisition Termination Condition"},
	    {"[0x0018][0x0015]", "CS", "1", "Body Part Examined"},
	    {"[0x0018][0x0020]", "CS", "1-n", "Scanning Sequence"},
	    {"[0x0018][0x0021]", "CS", "1-n", "Sequence Variant"},
	    {"[0x0018][0x0022]", "CS", "1-n", "Scan Options"},
	    {"[0x0018][0x0023]", "CS", "1", "MR Acquisiton Type"},
	    {"[0x0018][0x0024]", "SH", "1", "Sequence Name"},
	    {"[0x0018][0x0025]", "CS", "1", "Angio Flag"},
	    {"[0x0018][0x0026]", "SQ", "1", "Intervention Drug Information Sequence"},
	    {"[0x0018][0x0028]", "DS", "1", "Intervention Drug Dose"},
	    {"[0x0018][0x002a]", "SQ", "1", "Additional Drug Sequence"},
	    {"[0x0018][0x0030]", "LO", "1-n", "Radionuclide (Retired)"},
	    {"[0x0018][0x0031]", "LO", "1", "Radiopharmaceutical"},
	    {"[0x0018][0x0034]", "LO", "1", "Intervention Drug Name"},
	    {"[0x0018][0x0035]", "TM", "1", "Intervention Drug Start Time"},
	    {"[0x0018][0x0040]", "IS", "1", "Cine Rate"},
	    {"[0x0018][0x0050]", "DS", "1", "Slice Thickness"},
	    {"[0x0018][0x0060]", "DS", "1", "KVP"},
	    {"[0x0018][0x0080]", "DS", "1", "Repetition Time"},
	    {"[0x0018][0x0081]", "DS", "1", "Echo Time"},
	    {"[0x0018][0x0082]", "DS", "1", "Inversion Time"},
	    {"[0x0018][0x0083]", "DS", "1", "Number of Averages"},
	    {"[0x0018][0x0084]", "DS", "1", "Imaging Frequency"},
	    {"[0x0018][0x0085]", "SH", "1", "Imaged Nucleus"},
	    {"[0x0018][0x0086]", "IS", "1-n", "Echo Number(s)"},
	    {"[0x0018][0x0087]", "DS", "1", "Magnetic Field Strength"},
	    {"[0x0018][0x0088]", "DS", "1", "Space Between Slices"},
	    {"[0x0018][0x0089]", "IS", "1", "Number of Phase Encoding Steps"},
	    {"[0x0018][0x0090]", "DS", "1", "Data Collection Diameter"},
	    {"[0x0018][0x0091]", "IS", "1", "Echo Train Length"},
	    {"[0x0018][0x0093]", "DS", "1", "Percent Sampling"},
	    {"[0x0018][0x0094]", "DS", "1", "Percent Phase Field of View"},
	    {"[0x0018][0x0095]", "DS", "1", "Pixel Bandwidth"},
	    {"[0x0018][0x1000]", "LO", "1", "Device Serial Number"},
	    {"[0x0018][0x1004]", "LO", "1", "Plate ID"},
	    {"[0x0018][0x1008]", "LO", "1", "Gantry ID"},
	    {"[0x0018][0x1010]", "LO", "1", "Secondary Capture Device ID"},
	    {"[0x0018][0x1012]", "DA", "1", "Date of Secondary Capture"},
	    {"[0x0018][0x1014]", "TM", "1", "Time of Secondary Capture"},
	    {"[0x0018][0x1016]", "LO", "1", "Secondary Capture Device Manufacturer"},
	    {"[0x0018][0x1018]", "LO", "1", "Secondary Capture Device Model Name"},
	    {"[0x0018][0x1019]", "LO", "1", "Secondary Capture Device Software Version(s)"},
	    {"[0x0018][0x1020]", "LO", "1-n", "Software Version(s)"},
	    {"[0x0018][0x1022]", "SH", "1", "Video Image Format Acquired"},
	    {"[0x0018][0x1023]", "LO", "1", "Digital Image Format Acquired"},
	    {"[0x0018][0x1030]", "LO", "1", "Protocol Name"},
	    {"[0x0018][0x1040]", "LO", "1", "Contrast/Bolus Route"},
	    {"[0x0018][0x1041]", "DS", "1", "Contrast/Bolus Volume"},
	    {"[0x0018][0x1042]", "TM", "1", "Contrast/Bolus Start Time"},
	    {"[0x0018][0x1043]", "TM", "1", "Contrast/Bolus Stop Time"},
	    {"[0x0018][0x1044]", "DS", "1", "Contrast/Bolus Total Dose"},
	    {"[0x0018][0x1046]", "DS", "1-n", "Contrast Flow Rate(s)"},
	    {"[0x0018][0x1047]", "DS", "1-n", "Contrast/Bolus Flow Duration(s)"},
	    {"[0x0018][0x1048]", "CS", "1", "Contrast/Bolus Ingredient"},
	    {"[0x0018][0x1049]", "DS", "1", "Contrast/Bolus Ingredient Concentration"},
	    {"[0x0018][0x1050]", "DS", "1", "Spatial Resolution"},
	    {"[0x0018][0x1060]", "DS", "1", "Trigger Time"},
	    {"[0x0018][0x1061]", "LO", "1", "Trigger Source or Type"},
	    {"[0x0018][0x1062]", "IS", "1", "Nominal Interval"},
	    {"[0x0018][0x1063]", "LO", "1", "Frame Time"},
	    {"[0x0018][0x1064]", "LO", "1", "Framing Type"},
	    {"[0x0018][0x1065]", "DS", "1-n", "Frame Time Vector"},
	    {"[0x0018][0x1066]", "DS", "1", "Frame Delay"},
	    {"[0x0018][0x1067]", "DS", "1", "Image Trigger Delay"},
	    {"[0x0018][0x106a]", "CS", "1", "Synchronization Trigger"},
	    {"[0x0018][0x1070]", "LO", "1", "Radiopharmaceutical Route"},
	    {"[0x0018][0x1071]", "DS", "1", "Radiopharmaceutical Volume"},
	    {"[0x0018][0x1072]", "TM", "1", "Radiopharmaceutical Start Time"},
	    {"[0x0018][0x1073]", "TM", "1", "Radiopharmaceutical Start Time"},
	    {"[0x0018][0x1074]", "DS", "1", "Radionuclide Total Dose"},
	    {"[0x0018][0x1075]", "DS", "1", "Radionuclide Half Life"},
	    {"[0x0018][0x1076]", "DS", "1", "Radionuclide Positron Fraction"},
	    {"[0x0018][0x0072]", "DS", "1", "Effective Series Duration"},
	    {"[0x0018][0x0073]", "CS", "1", "Acquisition Start Condition"},
	    {"[0x0018][0x0074]", "IS", "1", "Acquisition Start Condition Data"},
	    {"[0x0018][0x0075]", "IS", "1", "Acquisition Termination Condition Data"},
	    {"[0x0018][0x1080]", "CS", "1", "Beat Rejection Flag"},
	    {"[0x0018][0x1081]", "IS", "1", "Low R-R Value"},
	    {"[0x0018][0x1082]", "IS", "1", "High R-R Value"},
	    {"[0x0018][0x1083]", "IS", "1", "Accepted Beats"},
	    {"[0x0018][0x1084]", "IS", "1", "Rejected Beats"},
	    {"[0x0018][0x1085]", "LO", "1", "PVC Rejection"},
	    {"[0x0018][0x1086]", "IS", "1", "Skip Beats"},
	    {"[0x0018][0x1088]", "IS", "1", "Heart Rate"},
	    {"[0x0018][0x1090]", "IS", "1", "cardiac Number of Images"},
	    {"[0x0018][0x1094]", "IS", "1", "Trigger Window"},
	    {"[0x0018][0x1100]", "DS", "1", "Reconstruction Diameter"},
	    {"[0x0018][0x1110]", "DS", "1", "Distance in mm from Source to Detector Centre"},
	    {"[0x0018][0x1111]", "DS", "1", "Distance in mm from Source to isocenter"},
	    {"[0x0018][0x1114]", "DS", "1", "Estimated Radiographic Magnification Factor"},
	    {"[0x0018][0x1120]", "DS", "1", "Gantry/Detector Tilt"},
	    {"[0x0018][0x1130]", "DS", "1", "Table Height"},
	    {"[0x0018][0x1131]", "DS", "1", "Table Traverse"},
	    {"[0x0018][0x1140]", "CS", "1", "Rotation Direction"},
	    {"[0x0018][0x1141]", "DS", "1", "Angular Position"},
	    {"[0x0018][0x1142]", "DS", "1-n", "Radial Position"},
	    {"[0x0018][0x1143]", "DS", "1", "Scan Arc"},
	    {"[0x0018][0x1144]", "DS", "1", "Angular Step"},
	    {"[0x0018][0x1145]", "DS", "1", "Center of Rotation Offset (mm)"},
	    {"[0x0018][0x1147]", "CS", "1", "Field of View Shape"},
	    {"[0x0018][0x1149]", "IS", "2", "Field of View Dimensions (mm)"},
	    {"[0x0018][0x1150]", "IS", "1", "Time of XRay Exposure in msec"},
	    {"[0x0018][0x1151]", "IS", "1", "XRay Tube Current in mA"},
	    {"[0x0018][0x1152]", "IS", "1", "Exposure Expressed in mAs"},
	    {"[0x0018][0x1153]", "IS", "1", "Exposure Expressed in micro Amps"},
	    {"[0x0018][0x1154]", "DS", "1", "Average Pulse Width"},
	    {"[0x0018][0x1155]", "CS", "1", "Radiation Setting"},
	    {"[0x0018][0x115a]", "CS", "1", "Radiation Mode"},
	    {"[0x0018][0x115e]", "DS", "1", "Image Area Dose Product"},
	    {"[0x0018][0x1160]", "SH", "1", "Filter Type"},
	    {"[0x0018][0x1161]", "LO", "1-n", "Types of Filter"},
	    {"[0x0018][0x1162]", "DS", "1", "Intensifier Size"},
	    {"[0x0018][0x1164]", "DS", "2", "Image Pixel Spacing"},
	    {"[0x0018][0x1166]", "CS", "1", "Grid"},
	    {"[0x0018][0x1170]", "IS", "1", "Power in Kw to the X-Ray Generator"},
	    {"[0x0018][0x1180]", "SH", "1", "Collimator/grid Name"},
	    {"[0x0018][0x1181]", "CS", "1", "Collimator Type"},
	    {"[0x0018][0x1182]", "IS", "1-n", "Focal Distance 1-2"},
	    {"[0x0018][0x1183]", "DS", "1-n", "X Focus Center"},
	    {"[0x0018][0x1184]", "DS", "1-n", "Y Focus Center"},
	    {"[0x0018][0x1190]", "DS", "1-n", "Focal Spot(s)"},
	    {"[0x0018][0x11a0]", "DS", "1", "Body Part Thickness"},
	    {"[0x0018][0x11a2]", "DS", "1", "Compression Force"},
	    {"[0x0018][0x1200]", "DA", "1-n", "Date of Last Calibration"},
	    {"[0x0018][0x1201]", "TM", "1-n", "Time of Last Calibration"},
	    {"[0x0018][0x1210]", "SH", "1-n", "Convolution Kernel"},
	    {"[0x0018][0x1242]", "IS", "1", "Actual Frame Duration"},
	    {"[0x0018][0x1243]", "IS", "1", "Count Rate"},
	    {"[0x0018][0x1244]", "US", "1", "Preferred Playback Sequencing"},
	    {"[0x0018][0x1250]", "SH", "1", "Receiving Coil"},
	    {"[0x0018][0x1251]", "SH", "1", "Transmitting Coil"},
	    {"[0x0018][0x1260]", "LO", "1", "Plate Type"},
	    {"[0x0018][0x1261]", "LO", "1", "Phosphor Type"},
	    {"[0x0018][0x1300]", "DS", "1", "Scan Velocity"},
	    {"[0x0018][0x1301]", "CS", "1-n", "Whole Body Technique"},
	    {"[0x0018][0x1302]", "IS", "1", "Scan Length"},
	    {"[0x0018][0x1310]", "US", "4", "Acquisition Matrix"},
	    {"[0x0018][0x1312]", "CS", "1", "Phase Encoding Direction"},
	    {"[0x0018][0x1314]", "DS", "1", "Flip Angle"},
	    {"[0x0018][0x1315]", "CS", "1", "Variable Flip Angle Flag"},
	    {"[0x0018][0x1316]", "DS", "1", "SAR"},
	    {"[0x0018][0x1318]", "DS", "1", "dB/dt"},
	    {"[0x0018][0x1400]", "LO", "1", "Acquisition Processing Description"},
	    {"[0x0018][0x1401]", "LO", "1", "Acquisition Processing Code"},
	    {"[0x0018][0x1402]", "CS", "1", "Cassette Orientation"},
	    {"[0x0018][0x1403]", "CS", "1", "Cassette Size"},
	    {"[0x0018][0x1404]", "US", "1", "Exposures on Plate"},
	    {"[0x0018][0x1405]", "IS", "1", "Relative XRay Exposure"},
	    {"[0x0018][0x1500]", "CS", "1", "Positioner Motion"},
	    {"[0x0018][0x1508]", "CS", "1", "Positioner Type"},
	    {"[0x0018][0x1510]", "DS", "1", "Positioner Primary Angle"},
	    {"[0x0018][0x1511]", "DS", "1", "Positioner Secondary Angle"},
	    {"[0x0018][0x1520]", "DS", "1-n", "Positioner Secondary Angle Increment"},
	    {"[0x0018][0x1521]", "DS", "1-n", "Positioner Secondary Angle Increment"},
	    {"[0x0018][0x1530]", "DS", "1", "Detector Secondary Angle"},
	    {"[0x0018][0x1531]", "DS", "1", "Detector Secondary Angle"},
	    {"[0x0018][0x1600]", "CS", "1-n", "Shutter Shape"},
	    {"[0x0018][0x1602]", "IS", "1", "Shutter Left Vertical Edge"},
	    {"[0x0018][0x1604]", "IS", "1", "Shutter Right Vertical Edge"},
	    {"[0x0018][0x1606]", "IS", "1", "Shutter Upper Horizontal Edge"},
	    {"[0x0018][0x1608]", "IS", "1", "Shutter Lower Horizontal Edge"},
	    {"[0x0018][0x1610]", "IS", "2", "Center of Circular Shutter"},
	    {"[0x0018][0x1612]", "IS", "1", "Radius of Circular Shutter"},
	    {"[0x0018][0x1622]", "US", "1", "Shutter Presentation value"},
	    {"[0x0018][0x1700]", "CS", "1-n", "Collimator Shape"},
	    {"[0x0018][0x1702]", "IS", "1", "Collimator Left Vertical Edge"},
	    {"[0x0018][0x1704]", "IS", "1", "Collimator Right Vertical Edge"},
	    {"[0x0018][0x1706]", "IS", "1", "Collimator Upper Horizontal Edge"},
	    {"[0x0018][0x1708]", "IS", "1", "Collimator Lower Horizontal Edge"},
	    {"[0x0018][0x1720]", "IS", "1-n", "Vertices of the Polygonal Collimator"},
	    {"[0x0018][0x1800]", "CS", "1", "Acquisition Time Synchronized"},
	    {"[0x0018][0x2001]", "IS", "1-n", "Page Number Vector"},
	    {"[0x0018][0x4000]", "LO", "1", "Comments (Retired)"},
	    {"[0x0018][0x5010]", "LO", "3", "Transducer Data"},
	    {"[0x0018][0x5012]", "DS", "1", "Focus Depth"},
	    {"[0x0018][0x5020]", "LO", "1", "Processing Function"},
	    {"[0x0018][0x5022]", "DS", "1", "Mechanical Index"},
	    {"[0x0018][0x5024]", "DS", "1", "Thermal Index"},
	    {"[0x0018][0x5026]", "DS", "1", "Cranial Thermal Index"},
	    {"[0x0018][0x5027]", "DS", "1", "Soft Tissue Thermal Index"},
	    {"[0x0018][0x5028]", "DS", "1", "Soft Tissue-focus Thermal Index"},
	    {"[0x0018][0x5029]", "DS", "1", "Soft Tissue-surface Thermal Index"},
	    {"[0x0018][0x5050]", "IS", "1", "Depth of Scan Field"},
	    {"[0x0018][0x5100]", "CS", "1", "Patient Position"},
	    {"[0x0018][0x5101]", "CS", "1", "View Position"},
	    {"[0x0018][0x5210]", "DS", "6", "Image Transformation Matrix"},
	    {"[0x0018][0x5212]", "DS", "3", "Image Translation Vector"},
	    {"[0x0018][0x6000]", "DS", "1", "Sensitivity"},
	    {"[0x0018][0x6011]", "SQ", "1", "Sequence of Ultrasound Regions"},
	    {"[0x0018][0x6012]", "US", "1", "Region Spatial Format"},
	    {"[0x0018][0x6014]", "US", "1", "Region Data Type"},
	    {"[0x0018][0x6016]", "UL", "1", "Region Flags"},
	    {"[0x0018][0x6018]", "UL", "1", "Region Location Min X0"},
	    {"[0x0018][0x601a]", "UL", "1", "Region Location Min Y0"},
	    {"[0x0018][0x601c]", "UL", "1", "Region Location Max X1"},
	    {"[0x0018][0x601e]", "UL", "1", "Region Location Max Y1"},
	    {"[0x0018][0x6020]", "SL", "1", "Reference Pixel X0"},
	    {"[0x0018][0x6022]", "SL", "1", "Reference Pixel Y0"},
	    {"[0x0018][0x6024]", "US", "1", "Physical Units X Direction"},
	    {"[0x0018][0x6026]", "US", "1", "Physical Units Y Direction"},
	    {"[0x0018][0x6028]", "FD", "1", "Reference Pixel Physical Value X"},
	    {"[0x0018][0x602a]", "FD", "1", "Reference Pixel Physical Value X"},
	    {"[0x0018][0x602c]", "FD", "1", "Physical Delta X"},
	    {"[0x0018][0x602e]", "FD", "1", "Physical Delta Y"},
	    {"[0x0018][0x6030]", "UL", "1", "Transducer Frequency"},
	    {"[0x0018][0x6031]", "CS", "1", "Transducer Type"},
	    {"[0x0018][0x6032]", "UL", "1", "Pulse Repetition Frequency"},
	    {"[0x0018][0x6034]", "FD", "1", "Doppler Correction Angle"},
	    {"[0x0018][0x6036]", "FD", "1", "Steering Angle"},
	    {"[0x0018][0x7001]", "DS", "1", "Detector Temperature"},
	    {"[0x0018][0x7004]", "CS", "1", "Detector Type"},
	    {"[0x0018][0x7005]", "CS", "1", "Detector Configuration"},
	    {"[0x0018][0x7006]", "LT", "1", "Detector Description"},
	    {"[0x0018][0x700a]", "SH", "1", "Detector ID"},
	    {"[0x0018][0x700c]", "DA", "1", "Date of Last Detector Calibration"},
	    {"[0x0018][0x700e]", "TM", "1", "Time of Last Detector Calibration"},
	    {"[0x0018][0x701a]", "DS", "2", "Detector Binning"},
	    {"[0x0018][0x7020]", "DS", "2", "Detector Element Physical Size"},
	    {"[0x0018][0x7022]", "DS", "2", "Detector Element Spacing"},
	    {"[0x0018][0x7024]", "CS", "1", "Detector Active Shape"},
	    {"[0x0018][0x7026]", "DS", "1-n", "Detector Active Dimension(s)"},
	    {"[0x0018][0x7030]", "DS", "1", "Field of View Origin"},
	    {"[0x0018][0x7032]", "DS", "1", "Field of View Rotation"},
	    {"[0x0018][0x7034]", "CS", "1", "Field of View Horizontal Flip"},
	    {"[0x0018][0x7048]", "DS", "1", "Grid Period"},
	    {"[0x0018][0x7050]", "CS", "1-n", "Filter Material"},
	    {"[0x0018][0x7052]", "DS", "1-n", "Filter Thickness Minimum"},
	    {"[0x0018][0x7054]", "DS", "1-n", "Filter Thickness Maximum"},
	    {"[0x0018][0x7060]", "CS", "1", "Exposure Control Mode"},
	    {"[0x0018][0x7062]", "LT", "1", "Exposure Control Mode Description"},
	    {"[0x0018][0x8150]", "DS", "1", "Exposure Time in uSecs"},
	    {"[0x0018][0x8151]", "DS", "1", "X-Ray Tube Current in uA"},
	    {"[0x0018][0x9004]", "CS", "1", "Content Qualification"},
	    {"[0x0018][0x9005]", "SH", "1", "Pulse Sequence Name"},
	    {"[0x0018][0x9006]", "SQ", "1", "MR Imaging Modifier Sequence"},
	    {"[0x0018][0x9008]", "CS", "1", "Echo Pulse Sequence"},
	    {"[0x0018][0x9009]", "CS", "1", "Inversion Recovery"},
	    {"[0x0018][0x9010]", "CS", "1", "Flow Compensation"},
	    {"[0x0018][0x9011]", "CS", "1", "Multiple Spin Echo"},
	    {"[0x0018][0x9012]", "CS", "1", "Multi-planar Excitation"},
	    {"[0x0018][0x9014]", "CS", "1", "Phase Contrast"},
	    {"[0x0018][0x9015]", "CS", "1", "Time of Flight Contrast"},
	    {"[0x0018][0x9016]", "CS", "1", "Spoiling"},
	    {"[0x0018][0x9017]", "CS", "1", "Steady State Pulse Sequence"},
	    {"[0x0018][0x9018]", "CS", "1", "Echo Planar Pulse Sequence"},
	    {"[0x0018][0x9020]", "CS", "1", "Magnetization Transfer"},
	    {"[0x0018][0x9021]", "CS", "1", "T2 Preperation"},
	    {"[0x0018][0x9022]", "CS", "1", "Blood Signal Nulling"},
	    {"[0x0018][0x9024]", "CS", "1", "Saturation Recovery"},
	    {"[0x0018][0x9025]", "CS", "1", "Spectrally Selected Suppression"},
	    {"[0x0018][0x9026]", "CS", "1", "Spectrally Selected Excitation"},
	    {"[0x0018][0x9027]", "CS", "1", "Spatial Pre-saturation"},
	    {"[0x0018][0x9028]", "CS", "1", "Tagging"},
	    {"[0x0018][0x9029]", "CS", "1", "Oversampling Phase"},
	    {"[0x0018][0x9032]", "CS", "1", "Geometry k-Space Traversal"},
	    {"[0x0018][0x9033]", "CS", "1", "Segmented k-Space Traversal"},
	    {"[0x0018][0x9034]", "CS", "1", "Rectilinear Phase Encode Reordering"},
	    {"[0x0018][0x9035]", "FD", "1", "Tag Thickness"},
	    {"[0x0018][0x9036]", "CS", "1", "Partial Fourier Direction"},
	    {"[0x0018][0x9037]", "CS", "1", "Cardiac Synchronization Technique"},
	    {"[0x0018][0x9041]", "LO", "1", "Receive Coil Manufacturer Name"},
	    {"[0x0018][0x9042]", "SQ", "1", "MR Receive Coil Sequence"},
	    {"[0x0018][0x9043]", "CS", "1", "Receive Coil Type"},
	    {"[0x0018][0x9044]", "CS", "1", "Quadrature Receive Coil"},
	    {"[0x0018][0x9049]", "SQ", "1", "MR Transmit Coil Sequence"},
	    {"[0x0018][0x9050]", "LO", "1", "Transmit Coil Manufacturer Name"},
	    {"[0x0018][0x9051]", "CS", "1", "Transmit Coil Type"},
	    {"[0x0018][0x9053]", "FD", "1-2", "Chemical Shift Reference"},
	    {"[0x0018][0x9058]", "US", "1", "MR Acquisition Frequency Encoding Steps"},
	    {"[0x0018][0x9059]", "CS", "1", "De-coupling"},
	    {"[0x0018][0x9064]", "CS", "1", "k-Space Filtering"},
	    {"[0x0018][0x9069]", "FD", "1", "Parallel Reduction Factor In-plane"},
	    {"[0x0018][0x9073]", "FD", "1", "Acquisition Duration"},
	    {"[0x0018][0x9074]", "DT", "1", "Frame Acquisition Datetime"},
	    {"[0x0018][0x9077]", "CS", "1", "Parallel Acquisition"},
	    {"[0x0018][0x9080]", "ST", "1", "Metabolite Map Description"},
	    {"[0x0018][0x9081]", "CS", "1", "Partial Fourier"},
	    {"[0x0018][0x9082]", "FD", "1", "Effective Echo Time"},
	    {"[0x0018][0x9090]", "FD", "1", "Velocity Encoding Direction"},
	    {"[0x0018][0x9091]", "FD", "1", "Velocity Encoding Minimum Value"},
	    {"[0x0018][0x9093]", "US", "1", "Number of k-Space Trajectories"},
	    {"[0x0018][0x9098]", "FD", "1-2", "Transmitter Frequency"},
	    {"[0x0018][0x9100]", "CS", "1", "Resonant Nucleus"},
	    {"[0x0018][0x9101]", "CS", "1", "Frequency Correction"},
	    {"[0x0018][0x9112]", "SQ", "1", "MR Timing and Related Parameters Sequence"},
	    {"[0x0018][0x9114]", "SQ", "1", "MR Echo Sequence"},
	    {"[0x0018][0x9115]", "SQ", "1", "MR Modifier Sequence"},
	    {"[0x0018][0x9118]", "SQ", "1", "Cardiac Trigger Sequence"},
	    {"[0x0018][0x9119]", "SQ", "1", "MR Averages Sequence"},
	    {"[0x0018][0x9125]", "SQ", "1", "MR FOV/Geometry Sequence"},
	    {"[0x0018][0x9147]", "CS", "1", "Diffusion Anisotropy Type"},
	    {"[0x0018][0x9151]", "DT", "1", "Frame Reference Datetime"},
	    {"[0x0018][0x9152]", "SQ", "1", "MR Metabolite Map Sequence"},
	    {"[0x0018][0x9155]", "FD", "1", "Parallel Reduction Factor out-of-plane"},
	    {"[0x0018][0x9168]", "FD", "1", "Parallel Reduction Factor Second In-plane"},
	    {"[0x0018][0x9170]", "CS", "1", "Respiratory Motion Compensation Technique"},
	    {"[0x0018][0x9171]", "CS", "1", "Respiratory Signal Source"},
	    {"[0x0018][0x9172]", "CS", "1", "Bulk Motion Compensation Technique"},
	    {"[0x0018][0x9174]", "CS", "1", "Applicable Safety Standard Agency"},
	    {"[0x0018][0x9176]", "SQ", "1", "Operating Mode Sequence"},
	    {"[0x0018][0x9177]", "CS", "1", "Operating Mode Type"},
	    {"[0x0018][0x9178]", "CS", "1", "Operating Mode"},
	    {"[0x0018][0x9179]", "CS", "1", "Specific Absorption Rate Definition"},
	    {"[0x0018][0x9180]", "CS", "1", "Gradient Output Type"},
	    {"[0x0018][0x9181]", "FD", "1", "Specific Absorption Rate Value"},
	    {"[0x0018][0x9182]", "FD", "1", "Gradient Output"},
	    {"[0x0018][0x9199]", "CS", "1", "Water Referenced Phase Correction"},
	    {"[0x0018][0x9200]", "CS", "1", "MR Spectroscopy Acquisition Type"},
	    {"[0x0018][0x9220]", "FD", "1", "Frame Acquisition Duration"},
	    {"[0x0018][0x9226]", "SQ", "1", "MR Image Frame Type Sequence"},
	    {"[0x0018][0x9231]", "US", "1", "MR Acquisition Phase Encoding Steps in-plane"},
	    {"[0x0018][0x9232]", "US", "1", "MR Acquisition Phase Encoding Steps out-of-plane"},
	    {"[0x0018][0x9239]", "SQ", "1", "Specific Absorption Rate Sequence"},
	    {"[0x0018][0x9240]", "US", "1", "RF Echo Train Length"},
	    {"[0x0018][0x9241]", "US", "1", "Gradient Echo Train Length"},
	    {"[0x0018][0x9301]", "SQ", "1", "CT Acquisition Type Sequence"},
	    {"[0x0018][0x9302]", "CS", "1", "Acquisition Type"},
	    {"[0x0018][0x9303]", "FD", "1", "Tube Angle"},
	    {"[0x0018][0x9304]", "SQ", "1", "CT Acquisition Details Sequence"},
	    {"[0x0018][0x9305]", "FD", "1", "Revolution Time"},
	    {"[0x0018][0x9306]", "FD", "1", "Single Collimation Width"},
	    {"[0x0018][0x9307]", "FD", "1", "Total Collimation Width"},
	    {"[0x0018][0x9308]", "SQ", "1", "CT Table Dynamics Sequence"},
	    {"[0x0018][0x9309]", "FD", "1", "Table Speed"},
	    {"[0x0018][0x9310]", "FD", "1", "Table Feed per Rotation"},
	    {"[0x0018][0x9311]", "FD", "1", "Spiral Pitch factor"},
	    {"[0x0018][0x9312]", "SQ", "1", "CT Geometry Sequence"},
	    {"[0x0018][0x9313]", "FD", "3", "Data Collection Center (Patient)"},
	    {"[0x0018][0x9314]", "SQ", "1", "CT Reconstruction Sequence"},
	    {"[0x0018][0x9315]", "CS", "1", "Reconstruction Algorithm"},
	    {"[0x0018][0x9316]", "CS", "1", "Convolution Kernel Group"},
	    {"[0x0018][0x9317]", "FD", "2", "Reconstruction Field of View"},
	    {"[0x0018][0x9318]", "FD", "3", "Reconstruction Target Center (Patient)"},
	    {"[0x0018][0x9319]", "FD", "1", "Reconstruction Angle"},
	    {"[0x0018][0x9320]", "SH", "1", "CT"},
	    {"[0x0018][0x9321]", "SQ", "1", "CT Exposure Sequence"},
	    {"[0x0018][0x9322]", "FD", "2", "Reconstruction Pixel Spacing"},
	    {"[0x0018][0x9323]", "CS", "1", "Exposure Modulation type"},
	    {"[0x0018][0x9324]", "FD", "1", "Estimated Dose Saving"},
	    {"[0x0018][0x9325]", "SQ", "1", "CT X-Ray Details Sequence"},
	    {"[0x0018][0x9326]", "SQ", "1", "CT Position Sequence"},
	    {"[0x0018][0x9327]", "FD", "1", "Table Position"},
	    {"[0x0018][0x9328]", "FD", "1", "Exposure Time in ms"},
	    {"[0x0018][0x9329]", "SQ", "1", "CT Image Frame Type Sequence"},
	    {"[0x0018][0x9330]", "FD", "1", "X-Ray Tube Current in mA"},
	    {"[0x0018][0x9332]", "FD", "1", "Exposure in mAs"},
	    {"[0x0018][0x9345]", "FD", "1", "CTDIvol"},
	    {"[0x0020][0x0000]", "UL", "1", "Group 0x20 length"},
	    {"[0x0020][0x000d]", "UI", "1", "Study UID"},
	    {"[0x0020][0x000e]", "UI", "1", "Series UID"},
	    {"[0x0020][0x0010]", "SH", "1", "Study ID"},
	    {"[0x0020][0x0011]", "IS", "1", "Series Number"},
	    {"[0x0020][0x0012]", "IS", "1", "Acquisition Number"},
	    {"[0x0020][0x0013]", "IS", "1", "Image Number"},
	    {"[0x0020][0x0020]", "CS", "2", "Patient Orientation"},
	    {"[0x0020][0x0024]", "IS", "1", "Curve Number"},
	    {"[0x0020][0x0030]", "DS", "1-n", "Image Position (Retired)"},
	    {"[0x0020][0x0032]", "DS", "3", "Image Position (Patient)"},
	    {"[0x0020][0x0035]", "DS", "1-n", "Image Orientation (Retired)"},
	    {"[0x0020][0x0037]", "DS", "6", "Image Orientation (Patient)"},
	    {"[0x0020][0x0050]", "DS", "1-n", "Location (Retired)"},
	    {"[0x0020][0x0052]", "UI", "1", "Frame of Reference UID"},
	    {"[0x0020][0x0060]", "CS", "1", "Laterality"},
	    {"[0x0020][0x0062]", "CS", "1", "Image Laterality"},
	    {"[0x0020][0x0070]", "CS", "1", "Image Geometry (Retired)"},
	    {"[0x0020][0x0080]", "IS", "1", "Masking Image (Retired)"},
	    {"[0x0020][0x0100]", "IS", "1", "Temporal Position Identifier"},
	    {"[0x0020][0x0105]", "IS", "1", "Number of Temporal Positions"},
	    {"[0x0020][0x0110]", "DS", "1", "Temporal Resolution"},
	    {"[0x0020][0x0200]", "UI", "1", "Synchronization Frame of Reference UID"},
	    {"[0x0020][0x1001]", "IS", "1", "Acquisitions in Series (Retired)"},
	    {"[0x0020][0x1002]", "IS", "1", "Images in Acquisition"},
	    {"[0x0020][0x1020]", "LO", "1", "Reference (Retired)"},
	    {"[0x0020][0x1040]", "LO", "1", "Position Reference Indicator"},
	    {"[0x0020][0x1041]", "DS", "1", "Slice Location"},
	    {"[0x0020][0x1070]", "IS", "1-n", "Other Study Numbers"},
	    {"[0x0020][0x1200]", "IS", "1", "Number of Patient Related Studies"},
	    {"[0x0020][0x1202]", "IS", "1", "Number of Patient Related Series"},
	    {"[0x0020][0x1204]", "IS", "1", "Number of Patient Related Instances"},
	    {"[0x0020][0x1206]", "IS", "1", "Number of Study Related Series"},
	    {"[0x0020][0x1208]", "IS", "1", "Number of Study Related Instances"},
	    {"[0x0020][0x1209]", "IS", "1", "Number of Series Related Instances"},
	    {"[0x0020][0x3100]", "SH", "1", "Source Image IDs (Retired)"},
	    {"[0x0020][0x3401]", "SH", "1", "Modifying Device ID (Retired)"},
	    {"[0x0020][0x3402]", "CS", "1", "Modified Image ID (Retired)"},
	    {"[0x0020][0x3403]", "DA", "1", "Modified Image Date (Retired)"},
	    {"[0x0020][0x3404]", "SH", "1", "Modifying Device Manufacturer (Retired)"},
	    {"[0x0020][0x3405]", "TM", "1", "Modified Image Time (Retired)"},
	    {"[0x0020][0x3406]", "LO", "1", "Modified Image Description (Retired)"},
	    {"[0x0020][0x4000]", "LT", "1", "Image Comments"},
	    {"[0x0020][0x5000]", "LT", "1", "Original Image ID (Retired)"},
	    {"[0x0020][0x5002]", "LT", "1", "Original Image ID Nomenclature (Retired)"},
	    {"[0x0020][0x9056]", "SH", "1", "Stack ID"},
	    {"[0x0020][0x9057]", "UL", "1", "In-Stack Position Number"},
	    {"[0x0020][0x9071]", "SQ", "1", "Frame Anatomy Sequence"},
	    {"[0x0020][0x9072]", "CS", "1", "Frame Laterality"},
	    {"[0x0020][0x9111]", "SQ", "1", "Frame Content Sequence"},
	    {"[0x0020][0x9113]", "SQ", "1", "Plane Position Sequence"},
	    {"[0x0020][0x9116]", "SQ", "1", "Plane Orientation Sequence"},
	    {"[0x0020][0x9128]", "UL", "1", "Temporal Position Index"},
	    {"[0x0020][0x9153]", "FD", "1", "Cardiac Trigger Delay Time"},
	    {"[0x0020][0x9157]", "UL", "1-n", "Dimension Index Values"},
	    {"[0x0020][0x9164]", "UI", "1", "Dimension Organization UID"},
	    {"[0x0020][0x9165]", "AT", "1", "Dimension Index Pointer"},
	    {"[0x0020][0x9167]", "AT", "1", "Functional Group Pointer"},
	    {"[0x0020][0x9213]", "LO", "1", "Dimension Index Private Creator"},
	    {"[0x0020][0x9221]", "SQ", "1", "Dimension Organization Sequence"},
	    {"[0x0020][0x9222]", "SQ", "1", "Dimension Index Sequence"},
	    {"[0x0020][0x9238]", "LO", "1", "Functional Group Private Creator"},
	    {"[0x0021][0x0000]", "UL", "1", "Group 0x21 length"},
	    {"[0x0021][0x3151]", "OB", "1", "GZipped IOD"},
	    {"[0x0028][0x0000]", "UL", "1", "Group 0x28 length"},
	    {"[0x0028][0x0002]", "US", "1", "Samples Per Pixel"},
	    {"[0x0028][0x0004]", "CS", "1", "Photometric Interpretation"},
	    {"[0x0028][0x0005]", "IS", "1", "Image Dimensions (Retired)"},
	    {"[0x0028][0x0008]", "IS", "1", "Number Of Frames"},
	    {"[0x0028][0x0006]", "US", "1", "Planar Configuration"},
	    {"[0x0028][0x0009]", "AT", "1-n", "Frame Increment Pointer"},
	    {"[0x0028][0x0010]", "US", "1", "Rows"},
	    {"[0x0028][0x0011]", "US", "1", "Columns"},
	    {"[0x0028][0x0012]", "US", "1", "Planes"},
	    {"[0x0028][0x0014]", "US", "1", "Ultrasound Color Data Present"},
	    {"[0x0028][0x0030]", "DS", "2", "Pixel Spacing"},
	    {"[0x0028][0x0031]", "DS", "2", "Zoom Factor"},
	    {"[0x0028][0x0032]", "DS", "2", "Zoom Center"},
	    {"[0x0028][0x0034]", "IS", "2", "Pixel Aspect Ratio"},
	    {"[0x0028][0x0040]", "SH", "1", "Image Format (Retired)"},
	    {"[0x0028][0x0050]", "CS", "1", "Manipulated Image (Retired)"},
	    {"[0x0028][0x0051]", "CS", "1", "Corrected Image"},
	    {"[0x0028][0x0060]", "CS", "1", "Compression Code (Retired)"},
	    {"[0x0028][0x0100]", "US", "1", "Bits Allocated"},
	    {"[0x0028][0x0101]", "US", "1", "Bits Stored"},
	    {"[0x0028][0x0102]", "US", "1", "Highest Bit"},
	    {"[0x0028][0x0103]", "US", "1", "Pixel Representation"},
	    {"[0x0028][0x0106]", "US", "1", "Smallest Pixel Value"},
	    {"[0x0028][0x0107]", "US", "1", "Largest Pixel Value"},
	    {"[0x0028][0x0108]", "US", "1", "Smallest Pixel Value in Series"},
	    {"[0x0028][0x0109]", "US", "1", "Largest Pixel Value in Series"},
	    {"[0x0028][0x0120]", "US", "1", "Pixel Padding Value"},
	    {"[0x0028][0x0200]", "US", "1", "Image Location (Retired)"},
	    {"[0x0028][0x0300]", "CS", "1", "Quality Control Image"},
	    {"[0x0028][0x0301]", "CS", "1", "Burned In Annotation"},
	    {"[0x0028][0x1040]", "CS", "1", "Pixel Intensity Relationship"},
	    {"[0x0028][0x1041]", "SS", "1", "Pixel Intensity Relationship Sign"},
	    {"[0x0028][0x1050]", "DS", "1-n", "Window Center"},
	    {"[0x0028][0x1051]", "DS", "1-n", "Window Width"},
	    {"[0x0028][0x1052]", "DS", "1", "Rescale Intercept"},
	    {"[0x0028][0x1053]", "DS", "1", "Rescale Slope"},
	    {"[0x0028][0x1054]", "LO", "1", "Rescale Type"},
	    {"[0x0028][0x1055]", "LO", "1-n", "Window Center & Width Explanation"},
	    {"[0x0028][0x1090]", "CS", "1", "Recommended Viewing Mode"},
	    {"[0x0028][0x1199]", "UI", "1", "Palette Color Lookup Table UID"},
	    {"[0x0028][0x1101]", "US", "3", "Red Palette Lookup table Descriptor"},
	    {"[0x0028][0x1102]", "US", "3", "Green Palette Lookup table Descriptor"},
	    {"[0x0028][0x1103]", "US", "3", "Blue Palette Lookup table Descriptor"},
	    {"[0x0028][0x1201]", "US", "1-n", "Red Palette Lookup table Data"},
	    {"[0x0028][0x1202]", "US", "1-n", "Green Palette Lookup table Data"},
	    {"[0x0028][0x1203]", "US", "1-n", "Blue Palette Lookup table Data"},
	    {"[0x0028][0x2110]", "CS", "1", "Lossy Image Compression"},
	    {"[0x0028][0x2112]", "SH", "1", "Lossy Image Compression Ratio"},
	    {"[0x0028][0x3000]", "SQ", "1", "Modality LUT Sequence"},
	    {"[0x0028][0x3002]", "US", "6", "LUT Descriptor"},
	    {"[0x0028][0x3003]", "LO", "1", "LUT Explanation"},
	    {"[0x0028][0x3004]", "LO", "1", "Modality LUT Type"},
	    {"[0x0028][0x3006]", "US", "1-n", "LUT Data"},
	    {"[0x0028][0x3010]", "SQ", "1", "VOI LUT Sequence"},
	    {"[0x0028][0x3110]", "SQ", "1", "Softcopy VOI LUT Sequence"},
	    {"[0x0028][0x6010]", "US", "1", "Representative Frame Number"},
	    {"[0x0028][0x6020]", "US", "1-n", "Frame Numbers of Interest (FOI)"},
	    {"[0x0028][0x6022]", "LO", "1-n", "Frame(s) of Interest Description"},
	    {"[0x0028][0x9001]", "UL", "1", "Data Point Rows"},
	    {"[0x0028][0x9002]", "UL", "1", "Data Point Columns"},
	    {"[0x0028][0x9110]", "SQ", "1", "Pixel Measures Sequence"},
	    {"[0x0028][0x9132]", "SQ", "1", "Frame VOI LUT Sequence"},
	    {"[0x0028][0x9145]", "SQ", "1", "Pixel Value Transformation Sequence"},
	    {"[0x0032][0x0000]", "UL", "1", "Group 0x32 length"},
	    {"[0x0032][0x000a]", "CS", "1", "Study Status Id"},
	    {"[0x0032][0x000c]", "CS", "1", "Study Priority Id"},
	    {"[0x0032][0x0032]", "DA", "1", "Study Verified Date"},
	    {"[0x0032][0x0034]", "DA", "1", "Study Read Date"},
	    {"[0x0032][0x0035]", "TM", "1", "Study Read Time"},
	    {"[0x0032][0x1000]", "DA", "1", "Scheduled Study Start Date"},
	    {"[0x0032][0x1001]", "TM", "1", "Scheduled Study Start Time"},
	    {"[0x0032][0x1020]", "LO", "1", "Scheduled Study Location"},
	    {"[0x0032][0x1021]", "AE", "1-n", "Scheduled Study Location AE Title(s)"},
	    {"[0x0032][0x1030]", "LO", "1", "Reason for Study"},
	    {"[0x0032][0x1032]", "PN", "1", "Requesting Physician"},
	    {"[0x0032][0x1033]", "LO", "1", "Requesting Service"},
	    {"[0x0032][0x1050]", "DA", "1", "Study Completion Date"},
	    {"[0x0032][0x1051]", "TM", "1", "Study Completion Time"},
	    {"[0x0032][0x1060]", "LO", "1", "Requested Procedure Description"},
	    {"[0x0032][0x1064]", "SQ", "1", "Requested Procedure Code Sequence"},
	    {"[0x0032][0x1070]", "LO", "1", "Requested Contrast Agent"},
	    {"[0x0032][0x4000]", "LT", "1", "Study Comments"},
	    {"[0x0038][0x0000]", "UL", "1", "Group 0x38 length"},
	    {"[0x0038][0x0008]", "CS", "1", "Visit Status ID"},
	    {"[0x0038][0x0010]", "LO", "1", "Admission ID"},
	    {"[0x0038][0x0011]", "LO", "1", "Issuer of Admission ID"},
	    {"[0x0038][0x0016]", "LO", "1", "Route of Admissions"},
	    {"[0x0038][0x0020]", "DA", "1", "Admitting Date"},
	    {"[0x0038][0x0021]", "TM", "1", "Admitting Time"},
	    {"[0x0038][0x0050]", "LO", "1", "Special Needs"},
	    {"[0x0038][0x0300]", "LO", "1", "Current Patient Location"},
	    {"[0x0038][0x0500]", "LO", "1", "Patient State"},
	    {"[0x003a][0x0000]", "UL", "1", "Group 0x3a length"},
	    {"[0x003a][0x0004]", "CS", "1", "Waveform Originality"},
	    {"[0x003a][0x0005]", "US", "1", "Number of Waveform Channels"},
	    {"[0x003a][0x0010]", "UL", "1", "Number of Waveform Samples"},
	    {"[0x003a][0x001a]", "DS", "1", "Sampling Frequency"},
	    {"[0x003a][0x0020]", "SH", "1", "Multiplex Group Label"},
	    {"[0x003a][0x0200]", "SQ", "1", "Channel Definition Sequence"},
	    {"[0x003a][0x0202]", "IS", "1", "Waveform Channel Number"},
	    {"[0x003a][0x0203]", "SH", "1", "Channel Label"},
	    {"[0x003a][0x0205]", "CS", "1-n", "Channel Status"},
	    {"[0x003a][0x0208]", "SQ", "1", "Channel Source Sequence"},
	    {"[0x003a][0x0209]", "SQ", "1", "Channel Source Modifiers Sequence"},
	    {"[0x003a][0x020a]", "SQ", "1", "Source Waveform Sequence"},
	    {"[0x003a][0x020c]", "LO", "1", "Channel Derivation Description"},
	    {"[0x003a][0x0210]", "DS", "1", "Channel Sensitivity"},
	    {"[0x003a][0x0211]", "SQ", "1", "Channel Sensitivity Units Sequence"},
	    {"[0x003a][0x0212]", "DS", "1", "Channel Sensitivity Correction Factor"},
	    {"[0x003a][0x0213]", "DS", "1", "Channel Baseline"},
	    {"[0x003a][0x0214]", "DS", "1", "Channel Time Skew "},
	    {"[0x003a][0x0215]", "DS", "1", "Channel Sample Skew "},
	    {"[0x003a][0x0218]", "DS", "1", "Channel Offset"},
	    {"[0x003a][0x021a]", "US", "1", "Waveform Bits Stored"},
	    {"[0x003a][0x0220]", "DS", "1", "Filter Low Frequency"},
	    {"[0x003a][0x0221]", "DS", "1", "Filter High Frequency"},
	    {"[0x003a][0x0222]", "DS", "1", "Notch Filter Frequency"},
	    {"[0x003a][0x0223]", "DS", "1", "Notch Filter Bandwidth"},
	    {"[0x0040][0x0000]", "UL", "1", "Group 0x40 length"},
	    {"[0x0040][0x0001]", "AE", "1", "Scheduled Station AE Title"},
	    {"[0x0040][0x0002]", "DA", "1", "Scheduled Procedure Step Start Date"},
	    {"[0x0040][0x0003]", "TM", "1", "Scheduled Procedure Step Start Time"},
	    {"[0x0040][0x0004]", "DA", "1", "Scheduled Step End Date"},
	    {"[0x0040][0x0005]", "TM", "1", "Scheduled Step End Time"},
	    {"[0x0040][0x0006]", "PN", "1", "Scheduled Performing Physician's name"},
	    {"[0x0040][0x0007]", "LO", "1", "Scheduled Procedure Step Description"},
	    {"[0x0040][0x0008]", "SQ", "1", "Scheduled Action Item Sequence"},
	    {"[0x0040][0x0009]", "SH", "1", "Scheduled Procedure Step ID"},
	    {"[0x0040][0x0010]", "SH", "1", "Scheduled Station Name"},
	    {"[0x0040][0x0011]", "SH", "1", "Scheduled Procedure Step Location"},
	    {"[0x0040][0x0012]", "LO", "1", "Pre-Medication"},
	    {"[0x0040][0x0020]", "CS", "1", "Scheduled Procedure Step Status"},
	    {"[0x0040][0x0100]", "SQ", "1", "Scheduled Procedure Step Sequence"},
	    {"[0x0040][0x0400]", "LT", "1", "Comments on the Scheduled Procedure Step"},
	    {"[0x0040][0x0241]", "AE", "1", "Performed AE Title"},
	    {"[0x0040][0x0242]", "SH", "1", "Performed Station Name"},
	    {"[0x0040][0x0243]", "SH", "1", "Performed Location"},
	    {"[0x0040][0x0244]", "DA", "1", "Performed Procedure Step Start Date"},
	    {"[0x0040][0x0245]", "TM", "1", "Performed Procedure Step Start Time"},
	    {"[0x0040][0x0250]", "DA", "1", "Performed Step End Date"},
	    {"[0x0040][0x0251]", "TM", "1", "Performed Step End Time"},
	    {"[0x0040][0x0252]", "CS", "1", "Performed Step Status"},
	    {"[0x0040][0x0253]", "SH", "1", "Performed Procedure Step ID"},
	    {"[0x0040][0x0254]", "LO", "1", "Performed Procedure Step Description"},
	    {"[0x0040][0x0255]", "LO", "1", "Performed Procedure Type Description"},
	    {"[0x0040][0x0260]", "SQ", "1", "Performed Action Item Sequence"},
	    {"[0x0040][0x0275]", "SQ", "1", "Requested Attributes Sequence"},
	    {"[0x0040][0x0294]", "DS", "1", "Quantity"},
	    {"[0x0040][0x0280]", "ST", "1", "Comments on the Performed Procedure Step"},
	    {"[0x0040][0x0301]", "US", "1", "Total Number of Exposures"},
	    {"[0x0040][0x0302]", "US", "1", "Entrance Dose"},
	    {"[0x0040][0x0303]", "US", "1-n", "Exposed Area"},
	    {"[0x0040][0x030e]", "SQ", "1", "Exposure Dose Sequence"},
	    {"[0x0040][0x0310]", "ST", "1", "Comments On Radiation Dose"},
	    {"[0x0040][0x0318]", "CS", "1", "Organ Exposed"},
	    {"[0x0040][0x0321]", "SQ", "1", "Film Consumption Sequence"},
	    {"[0x0040][0x050a]", "LO", "1", "Specimen Accession Number"},
	    {"[0x0040][0x0550]", "SQ", "1", "Specimen Sequence"},
	    {"[0x0040][0x0551]", "LO", "1", "Specimen Identifier"},
	    {"[0x0040][0x0555]", "SQ", "1", "Acquisition Context Sequence"},
	    {"[0x0040][0x0556]", "ST", "1", "Acquisition Context Description"},
	    {"[0x0040][0x08ea]", "SQ", "1", "Measurement Units Code Sequence"},
	    {"[0x0040][0x1001]", "SH", "1", "Requested Procedure ID"},
	    {"[0x0040][0x1002]", "LO", "1", "Reason for the Requested Procedure"},
	    {"[0x0040][0x1003]", "SH", "1", "Requested Procedure Priority"},
	    {"[0x0040][0x1004]", "LO", "1", "Patient Transport Arrangements"},
	    {"[0x0040][0x1005]", "LO", "1", "Requested Procedure Location"},
	    {"[0x0040][0x1008]", "LO", "1", "Confidentiality Code"},
	    {"[0x0040][0x1009]", "SH", "1", "Reporting Priority"},
	    {"[0x0040][0x1010]", "PN", "1-n", "Names of Intended Recipients of Results"},
	    {"[0x0040][0x1101]", "SQ", "1", "Person Identification Code Sequence"},
	    {"[0x0040][0x1400]", "LT", "1", "Requested Procedure Comments"},
	    {"[0x0040][0x2001]", "LO", "1", "Reason for the Imaging Service request"},
	    {"[0x0040][0x2004]", "DA", "1", "Issue Date of Imaging Service Request"},
	    {"[0x0040][0x2005]", "TM", "1", "Issue Time of Imaging Service Request"},
	    {"[0x0040][0x2008]", "PN", "1", "Order Entered By"},
	    {"[0x0040][0x2009]", "SH", "1", "Order Enterer's Location"},
	    {"[0x0040][0x2010]", "SH", "1", "Order Callback Phone Number"},
	    {"[0x0040][0x2016]", "LO", "1", "Placer Order Number / Imaging Service Request"},
	    {"[0x0040][0x2017]", "LO", "1", "Filler Order Number / Imaging Service Request"},
	    {"[0x0040][0x2400]", "LT", "1", "Imaging Service Request Comments"},
	    {"[0x0040][0x3001]", "LO", "1", "Confidentiality Constraint on Patient Data Description"},
	    {"[0x0040][0x8302]", "DS", "1", "Entrance Dose in mGy"},
	    {"[0x0040][0x9210]", "SH", "1", "LUT Label"},
	    {"[0x0040][0xa010]", "CS", "1", "Relationship Type"},
	    {"[0x0040][0xa027]", "LO", "1", "Verifying Organization"},
	    {"[0x0040][0xa030]", "DT", "1", "Verification Date Time"},
	    {"[0x0040][0xa032]", "DT", "1", "Observation DateTime"},
	    {"[0x0040][0xa040]", "CS", "1", "Value Type"},
	    {"[0x0040][0xa043]", "SQ", "1", "Concept Name Code Sequence"},
	    {"[0x0040][0xa050]", "CS", "1", "Continuity Of Content"},
	    {"[0x0040][0xa073]", "SQ", "1", "Verifying Observer Sequence"},
	    {"[0x0040][0xa075]", "PN", "1", "Verifying Observer Name"},
	    {"[0x0040][0xa078]", "SQ", "1", "Author Observer Sequence"},
	    {"[0x0040][0xa084]", "CS", "1", "Observer Type"},
	    {"[0x0040][0xa088]", "SQ", "1", "Verifying Observer Identification Code Sequence"},
	    {"[0x0040][0xa123]", "PN", "1", "Person Name"},
	    {"[0x0040][0xa160]", "UT", "1", "Text Value"},
	    {"[0x0040][0xa168]", "SQ", "1", "Concept Code Sequence"},
	    {"[0x0040][0xa170]", "SQ", "1", "Purpose of Reference Code Sequence"},
	    {"[0x0040][0xa300]", "SQ", "1", "Measured Value Sequence"},
	    {"[0x0040][0xa30a]", "DS", "1-n", "Numeric Value"},
	    {"[0x0040][0xa372]", "SQ", "1", "Performed Procedure Code Sequence"},
	    {"[0x0040][0xa491]", "CS", "1", "Completion Flag"},
	    {"[0x0040][0xa493]", "CS", "1", "Verification Flag"},
	    {"[0x0040][0xa504]", "SQ", "1", "Content Template Sequence"},
	    {"[0x0040][0xa730]", "SQ", "1", "Content Sequence"},
	    {"[0x0040][0xdb00]", "CS", "1", "Template Identifier"},
	    {"[0x0050][0x0000]", "UL", "1", "Group 0x50 length"},
	    {"[0x0050][0x0004]", "CS", "1", "Calibration Image"},
	    {"[0x0054][0x0000]", "UL", "1", "Group 0x54 length"},
	    {"[0x0054][0x0010]", "US", "1-n", "Energy Window Vector"},
	    {"[0x0054][0x0011]", "US", "1", "Number Of Energy Windows"},
	    {"[0x0054][0x0012]", "SQ", "1", "Energy Window Sequence"},
	    {"[0x0054][0x0013]", "SQ", "1", "Energy Window Range Sequence"},
	    {"[0x0054][0x0014]", "DS", "1", "Energy Window Lower Limit"},
	    {"[0x0054][0x0015]", "DS", "1", "Energy Window Upper Limit"},
	    {"[0x0054][0x0016]", "SQ", "1", "Radiopharmaceutical Information Sequence"},
	    {"[0x0054][0x0018]", "SH", "1", "Energy Window Name"},
	    {"[0x0054][0x0020]", "US", "1-n", "Detector Vector"},
	    {"[0x0054][0x0021]", "US", "1", "Number of Detectors"},
	    {"[0x0054][0x0022]", "SQ", "1", "Detector Sequence"},
	    {"[0x0054][0x0030]", "US", "1-n", "Phase Vector"},
	    {"[0x0054][0x0031]", "US", "1", "Number of Phases"},
	    {"[0x0054][0x0032]", "SQ", "1", "Phase Information Sequence"},
	    {"[0x0054][0x0033]", "US", "1", "Number of Frames in Phase"},
	    {"[0x0054][0x0036]", "IS", "1", "Phase Delay"},
	    {"[0x0054][0x0038]", "IS", "1", "Pause Between Frames"},
	    {"[0x0054][0x0050]", "US", "1-n", "Rotation Vector"},
	    {"[0x0054][0x0051]", "US", "1", "Number Of Rotations"},
	    {"[0x0054][0x0052]", "SQ", "1", "Rotation Information Sequence"},
	    {"[0x0054][0x0053]", "US", "1", "Number of Frames in Rotation"},
	    {"[0x0054][0x0060]", "US", "1-n", "R-R Interval Vector"},
	    {"[0x0054][0x0061]", "US", "1", "Number Of R-R Intervals"},
	    {"[0x0054][0x0062]", "SQ", "1", "Gated Information Sequence"},
	    {"[0x0054][0x0063]", "SQ", "1", "Data Information Sequence"},
	    {"[0x0054][0x0070]", "US", "1-n", "Time Slot Vector"},
	    {"[0x0054][0x0071]", "US", "1", "Number of Time Slots"},
	    {"[0x0054][0x0072]", "SQ", "1", "Time Slot Information Sequence"},
	    {"[0x0054][0x0073]", "DS", "1", "Time Slot Time"},
	    {"[0x0054][0x0080]", "US", "1-n", "Slice Vector"},
	    {"[0x0054][0x0081]", "US", "1", "Number of Slices"},
	    {"[0x0054][0x0090]", "US", "1-n", "Angular View Vector"},
	    {"[0x0054][0x0100]", "US", "1-n", "Time Slice Vector"},
	    {"[0x0054][0x0101]", "US", "1", "Number of Time Slices"},
	    {"[0x0054][0x0200]", "DS", "1", "Start Angle"},
	    {"[0x0054][0x0202]", "CS", "1", "Type of Detector Motion"},
	    {"[0x0054][0x0210]", "IS", "1-n", "Trigger Vector"},
	    {"[0x0054][0x0211]", "US", "1", "Number Of Triggers in Phase"},
	    {"[0x0054][0x0220]", "SQ", "1", "View Code Sequence"},
	    {"[0x0054][0x0222]", "SQ", "1", "View Angulation Modifier Code Sequence"},
	    {"[0x0054][0x0300]", "SQ", "1", "Radionuclide Code Sequence"},
	    {"[0x0054][0x0302]", "SQ", "1", "Administration Route Code Sequence"},
	    {"[0x0054][0x0304]", "SQ", "1", "Radiopharmaceutical Code Sequence"},
	    {"[0x0054][0x0306]", "SQ", "1", "Calibration Data Sequence"},
	    {"[0x0054][0x0308]", "US", "1", "Energy Window Number"},
	    {"[0x0054][0x0400]", "SH", "1", "Image ID"},
	    {"[0x0054][0x0410]", "SQ", "1", "Patient Orientation Code Sequence"},
	    {"[0x0054][0x0412]", "SQ", "1", "Patient Orientation Modifier Code Sequence"},
	    {"[0x0054][0x0414]", "SQ", "1", "Patient Gantry Relationship Code Sequence"},
	    {"[0x0054][0x1000]", "CS", "1", "Series Type"},
	    {"[0x0054][0x1001]", "CS", "1", "Units"},
	    {"[0x0054][0x1002]", "CS", "1", "Counts Source"},
	    {"[0x0054][0x1004]", "CS", "1", "Reprojection Method"},
	    {"[0x0054][0x1100]", "CS", "1", "Randoms Correction Method"},
	    {"[0x0054][0x1101]", "LO", "1", "Attenuation Correction Method"},
	    {"[0x0054][0x1102]", "CS", "1", "Decay Correction"},
	    {"[0x0054][0x1103]", "LO", "1", "Reconstruction Method"},
	    {"[0x0054][0x1105]", "LO", "1", "Scatter Correction Method"},
	    {"[0x0054][0x1200]", "DS", "1", "Axial Acceptance"},
	    {"[0x0054][0x1201]", "IS", "2", "Axial Mash"},
	    {"[0x0054][0x1202]", "IS", "1", "Transverse Mash"},
	    {"[0x0054][0x1210]", "DS", "1", "Coincidence Window Width"},
	    {"[0x0054][0x1300]", "DS", "1", "Frame Reference Time"},
	    {"[0x0054][0x1311]", "IS", "1-n", "Secondary Counts Accumulated"},
	    {"[0x0054][0x1320]", "DS", "1", "Slice Sensitivity Factor"},
	    {"[0x0054][0x1321]", "DS", "1", "Decay Factor"},
	    {"[0x0054][0x1322]", "DS", "1", "Dose Calibration Factor"},
	    {"[0x0054][0x1323]", "DS", "1", "Scatter Fraction Factor"},
	    {"[0x0054][0x1324]", "DS", "1", "Dead Time Factor"},
	    {"[0x0054][0x1330]", "US", "1", "Image Index"},
	    {"[0x0070][0x0000]", "UL", "1", "Group 0x0077 length"},
	    {"[0x0070][0x0001]", "SQ", "1", "Graphic Annotation Sequence"},
	    {"[0x0070][0x0002]", "CS", "1", "Graphic Layer"},
	    {"[0x0070][0x0003]", "CS", "1", "Bounding Box Annotation Units"},
	    {"[0x0070][0x0004]", "CS", "1", "Anchor Point Annotation Units"},
	    {"[0x0070][0x0005]", "CS", "1", "Bounding"},
	    {"[0x0070][0x0006]", "ST", "1", "Unformatted Text Value"},
	    {"[0x0070][0x0008]", "SQ", "1", "Text Object Sequence"},
	    {"[0x0070][0x0009]", "SQ", "1", "Graphic Object Sequence"},
	    {"[0x0070][0x0010]", "FL", "2", "Bounding Box Top Left Corner"},
	    {"[0x0070][0x0011]", "FL", "2", "Bounding Box Bottom Right Corner"},
	    {"[0x0070][0x0012]", "CS", "1", "Bounding Box Text Horizontal Justification"},
	    {"[0x0070][0x0014]", "FL", "2", "Anchor Point"},
	    {"[0x0070][0x0015]", "CS", "1", "Anchor Point Visibility"},
	    {"[0x0070][0x0020]", "US", "1", "Graphic Dimensions"},
	    {"[0x0070][0x0021]", "US", "1", "Number of Graphic Points"},
	    {"[0x0070][0x0022]", "FL", "2-n", "Graphic Data"},
	    {"[0x0070][0x0023]", "CS", "1", "Graphic Type"},
	    {"[0x0070][0x0024]", "CS", "1", "Graphic Filled"},
	    {"[0x0070][0x0041]", "CS", "1", "Image Horizontal Flip"},
	    {"[0x0070][0x0042]", "US", "1", "Image Rotation"},
	    {"[0x0070][0x0052]", "SL", "2", "Displayed Area Top Left Hand Corner"},
	    {"[0x0070][0x0053]", "SL", "2", "Displayed Area Bottom Right Hand Corner"},
	    {"[0x0070][0x005a]", "SQ", "1", "Displayed Area Selection Sequence"},
	    {"[0x0070][0x0080]", "CS", "1", "Presentation Label"},
	    {"[0x0070][0x0081]", "LO", "1", "Presentation Description"},
	    {"[0x0070][0x0082]", "DA", "1", "Presentation Creation Date"},
	    {"[0x0070][0x0083]", "TM", "1", "Presentation Creation Time"},
	    {"[0x0070][0x0084]", "PN", "1", "Presentation Creators Name"},
	    {"[0x0070][0x0100]", "CS", "1", "Presentation Size Mode"},
	    {"[0x0070][0x0101]", "DS", "2", "Presentation Pixel Spacing"},
	    {"[0x0070][0x0102]", "IS", "2", "Presentation Pixel Aspect Ratio"},
	    {"[0x0070][0x0103]", "FL", "1", "Presentation Pixel Magnification Ratio"},
	    {"[0x0088][0x0000]", "UL", "1", "Group 0x0088 length"},
	    {"[0x0088][0x0130]", "SH", "1", "Storage Media File-set ID"},
	    {"[0x0088][0x0140]", "UI", "1", "Storage Media File-set UID"},
	    {"[0x0088][0x0200]", "SQ", "1", "Icon Image Sequence"},
	    {"[0x0089][0x0130]", "LO", "1", "Storage Path"},
	    {"[0x0100][0x0000]", "UL", "1", "Group 0x0100 length"},
	    {"[0x0100][0x0410]", "CS", "1", "SOP Instance Status"},
	    {"[0x0100][0x0420]", "DT", "1", "SOP Authorization Date and Time"},
	    {"[0x0100][0x0424]", "LT", "1", "SOP Authorization Comment"},
	    {"[0x0100][0x0426]", "LO", "1", "Authorization Equipment Certification Number"},
	    {"[0x0400][0x0000]", "UL", "1", "Group 0x0400 length"},
	    {"[0x0400][0x0015]", "CS", "1", "MAC Algorithm"},
	    {"[0x0400][0x0120]", "OB", "1", "Signature"},
	    {"[0x0400][0x0404]", "OB", "1", "MAC"},
	    {"[0x0400][0x0520]", "OB", "1", "Encrypted Content"},
	    {"[0x2000][0x0000]", "UL", "1", "Group 0x2000 length"},
	    {"[0x2000][0x0010]", "IS", "1", "Number of Copies"},
	    {"[0x2010][0x0000]", "UL", "1", "Group 0x2010 length"},
	    {"[0x2010][0x0010]", "ST", "1", "Image Display Format"},
	    {"[0x2010][0x0030]", "CS", "1", "Annotation Display Format ID"},
	    {"[0x2010][0x0040]", "CS", "1", "Film Orientation"},
	    {"[0x2010][0x0052]", "CS", "1", "Printer Resolution ID"},
	    {"[0x2010][0x0100]", "CS", "1", "Border Density"},
	    {"[0x2010][0x0140]", "CS", "1", "Trim"},
	    {"[0x2020][0x0000]", "UL", "1", "Group 0x2020 length"},
	    {"[0x2020][0x0010]", "US", "1", "Image Position"},
	    {"[0x2020][0x0020]", "CS", "1", "Polarity"},
	    {"[0x2030][0x0000]", "UL", "1", "Group 0x2030 length"},
	    {"[0x2030][0x0010]", "US", "1", "Annotation Position"},
	    {"[0x2030][0x0020]", "LO", "1", "Text String"},
	    {"[0x2040][0x0000]", "UL", "1", "Group 0x2040 length"},
	    {"[0x2040][0x0090]", "CS", "1", "Overlay Mode (Retired)"},
	    {"[0x2050][0x0000]", "UL", "1", "Group 0x2050 length"},
	    {"[0x2050][0x0010]", "SQ", "1", "Presentation LUT Sequence"},
	    {"[0x2050][0x0020]", "CS", "1", "Presentation LUT Shape"},
	    {"[0x2050][0x0500]", "SQ", "1", "Referenced Presentation LUT Sequence"},
	    {"[0x2110][0x0000]", "UL", "1", "Group 0x2110 length"},
	    {"[0x2110][0x0010]", "CS", "1", "Printer Status"},
	    {"[0x2110][0x0020]", "CS", "1", "Printer Status Info"},
	    {"[0x2110][0x0030]", "LO", "1", "Printer Name"},
	    {"[0x3002][0x0000]", "UL", "1", "Group 0x3002 length"},
	    {"[0x3002][0x0002]", "SH", "1", "RT Image Label"},
	    {"[0x3002][0x0003]", "LO", "1", "RT Image Name"},
	    {"[0x3002][0x0004]", "ST", "1", "RT Image Description"},
	    {"[0x3002][0x000a]", "CS", "1", "Reported Values Origin"},
	    {"[0x3002][0x000c]", "CS", "1", "RT Image Plane"},
	    {"[0x3002][0x000d]", "DS", "3", "X-Ray Image Receptor Translation"},
	    {"[0x3002][0x000e]", "DS", "1", "X-Ray Image Receptor Angle"},
	    {"[0x3002][0x0010]", "DS", "6", "RT Image Orientation"},
	    {"[0x3002][0x0011]", "DS", "2", "Image Plane Pixel Spacing"},
	    {"[0x3002][0x0012]", "DS", "2", "RT Image Position"},
	    {"[0x3002][0x0020]", "SH", "1", "Radiation Machine Name"},
	    {"[0x3002][0x0022]", "DS", "1", "Radiation Machine SAD"},
	    {"[0x3002][0x0024]", "DS", "1", "Radiation Machine SSD"},
	    {"[0x3002][0x0026]", "DS", "1", "RT Image SID"},
	    {"[0x3002][0x0028]", "DS", "1", "Source to Reference Object Distance"},
	    {"[0x3002][0x0029]", "IS", "1", "Fraction Number"},
	    {"[0x3002][0x0030]", "SQ", "1", "Exposure Sequence"},
	    {"[0x3002][0x0032]", "DS", "1", "Meterset Exposure"},
	    {"[0x3002][0x0034]", "DS", "4", "Diaphragm Position"},
	    {"[0x3004][0x0000]", "UL", "1", "Group 0x3004 length"},
	    {"[0x3004][0x0001]", "CS", "1", "DVH Type"},
	    {"[0x3004][0x0002]", "CS", "1", "Dose Units"},
	    {"[0x3004][0x0004]", "CS", "1", "Dose Type"},
	    {"[0x3004][0x0006]", "LO", "1", "Dose Comment"},
	    {"[0x3004][0x0008]", "DS", "3", "Normalization Point"},
	    {"[0x3004][0x000a]", "CS", "1", "Dose Summation Type"},
	    {"[0x3004][0x000e]", "DS", "1", "Dose Grid Scaling"},
	    {"[0x3004][0x0010]", "SQ", "1", "RT Dose ROI Sequence"},
	    {"[0x3006][0x0000]", "UL", "1", "Group 0x3006 length"},
	    {"[0x3006][0x0002]", "SH", "1", "Structure Set Label"},
	    {"[0x3006][0x0004]", "LO", "1", "Structure Set Name"},
	    {"[0x3006][0x0006]", "ST", "1", "Structure Set Description"},
	    {"[0x3006][0x0008]", "DA", "1", "Structure Set Date"},
	    {"[0x3006][0x0009]", "TM", "1", "Structure Set Time"},
	    {"[0x3006][0x0010]", "SQ", "1", "Referenced Frame of reference Sequence"},
	    {"[0x3006][0x0012]", "SQ", "1", "RT Referenced Study Sequence"},
	    {"[0x3006][0x0014]", "SQ", "1", "RT Referenced Series Sequence"},
	    {"[0x3006][0x0016]", "SQ", "1", "Contour Image Sequence"},
	    {"[0x3006][0x0020]", "SQ", "1", "Structure Set ROI Sequence"},
	    {"[0x3006][0x0022]", "IS", "1", "ROI Number"},
	    {"[0x3006][0x0024]", "UI", "1", "Referenced frame of Reference UID"},
	    {"[0x3006][0x0026]", "LO", "1", "ROI Name"},
	    {"[0x3006][0x0028]", "ST", "1", "ROI Description"},
	    {"[0x3006][0x002a]", "IS", "3", "ROI Display Color"},
	    {"[0x3006][0x002c]", "DS", "1", "ROI Volume"},
	    {"[0x3006][0x0030]", "SQ", "1", "RT Related ROI Sequence"},
	    {"[0x3006][0x0033]", "CS", "1", "RT ROI Relationship"},
	    {"[0x3006][0x0036]", "CS", "1", "ROI Generation Algorithm"},
	    {"[0x3006][0x0038]", "LO", "1", "ROI Generation Description"},
	    {"[0x3006][0x0039]", "SQ", "1", "ROI Contour Sequence"},
	    {"[0x3006][0x0040]", "SQ", "1", "Contour Sequence"},
	    {"[0x3006][0x0042]", "CS", "1", "Contour Geometric Type"},
	    {"[0x3006][0x0044]", "DS", "1", "Contour Slab Thickness"},
	    {"[0x3006][0x0045]", "DS", "3", "Contour Offset Vector"},
	    {"[0x3006][0x0046]", "IS", "1", "Number of Contour Points"},
	    {"[0x3006][0x0048]", "IS", "1", "Contour Number"},
	    {"[0x3006][0x0049]", "IS", "1-n", "Attached Contours"},
	    {"[0x3006][0x0050]", "DS", "1-n", "Contour Data"},
	    {"[0x3006][0x0080]", "SQ", "1", "RT ROI Observations Sequence"},
	    {"[0x3006][0x0082]", "IS", "1", "Observation Number"},
	    {"[0x3006][0x0084]", "IS", "1", "Referenced ROI Number"},
	    {"[0x3006][0x0085]", "SH", "1", "ROI Observation Label"},
	    {"[0x3006][0x0086]", "SQ", "1", "RT ROI Identification Code Sequence"},
	    {"[0x3006][0x0088]", "ST", "1", "ROI Observation Description"},
	    {"[0x3006][0x00a0]", "SQ", "1", "Related RT ROI Observations Sequence"},
	    {"[0x3006][0x00a4]", "CS", "1", "RT ROI Interpreted Type"},
	    {"[0x3006][0x00a6]", "PN", "1", "ROI Interpreter"},
	    {"[0x3006][0x00b0]", "SQ", "1", "ROI Physical Properties Sequence"},
	    {"[0x3006][0x00b2]", "CS", "1", "ROI Physical Property"},
	    {"[0x3006][0x00b4]", "DS", "1", "ROI Physical Property Value"},
	    {"[0x3006][0x00c0]", "SQ", "1", "Frame of Reference Relationship Sequence"},
	    {"[0x3006][0x00c2]", "UI", "1", "Related Frame of Reference UID"},
	    {"[0x3006][0x00c4]", "CS", "1", "Frame of Reference Transformation Type"},
	    {"[0x3006][0x00c6]", "DS", "16", "Frame of Reference Transformation Matrix"},
	    {"[0x3006][0x00c8]", "LO", "1", "Frame of Reference Transformation Comment"},
	    {"[0x300a][0x0000]", "UL", "1", "Group 0x300A length"},
	    {"[0x300a][0x0002]", "SH", "1", "RT Plan Label"},
	    {"[0x300a][0x0003]", "LO", "1", "RT Plan Name"},
	    {"[0x300a][0x0004]", "ST", "1", "RT Plan Description"},
	    {"[0x300a][0x0006]", "DA", "1", "RT Plan Date"},
	    {"[0x300a][0x0007]", "TM", "1", "RT Plan Time"},
	    {"[0x300a][0x0009]", "LO", "1-n", "Treatment Protocols"},
	    {"[0x300a][0x000a]", "CS", "1", "Treatment Intent"},
	    {"[0x300a][0x000b]", "LO", "1-n", "Treatment Sites"},
	    {"[0x300a][0x000c]", "CS", "1", "RT Plan Geometry"},
	    {"[0x300a][0x000e]", "ST", "1", "Prescription Description"},
	    {"[0x300a][0x0010]", "SQ", "1", "Dose Reference Sequence"},
	    {"[0x300a][0x0012]", "IS", "1", "Dose Reference Number"},
	    {"[0x300a][0x0014]", "CS", "1", "Dose Reference Structure Type"},
	    {"[0x300a][0x0015]", "CS", "1", "Nominal Beam Energy Unit"},
	    {"[0x300a][0x0016]", "LO", "1", "Dose Reference Description"},
	    {"[0x300a][0x0018]", "DS", "3", "Dose Reference Point Coordinates"},
	    {"[0x300a][0x001a]", "DS", "1", "Nominal Prior Dose"},
	    {"[0x300a][0x0020]", "CS", "1", "Dose Reference Type"},
	    {"[0x300a][0x0021]", "DS", "1", "Constraint Weight"},
	    {"[0x300a][0x0022]", "DS", "1", "Delivery Warning Dose"},
	    {"[0x300a][0x0023]", "DS", "1", "Delivery Maximum Dose"},
	    {"[0x300a][0x0025]", "DS", "1", "Target Minimum Dose"},
	    {"[0x300a][0x0026]", "DS", "1", "Target Presciption Dose"},
	    {"[0x300a][0x0027]", "DS", "1", "Target Maximum Dose"},
	    {"[0x300a][0x0028]", "DS", "1", "Target Underdose Volume Fraction"},
	    {"[0x300a][0x002a]", "DS", "1", "Organ at Risk Full-volume Dose"},
	    {"[0x300a][0x002b]", "DS", "1", "Organ at Risk Limit Dose"},
	    {"[0x300a][0x0070]", "SQ", "1", "Fraction Group Sequence"},
	    {"[0x300a][0x0071]", "IS", "1", "Fraction Group Number"},
	    {"[0x300a][0x0078]", "IS", "1", "Number of Fractions Planned"},
	    {"[0x300a][0x0080]", "IS", "1", "Number of Beams"},
	    {"[0x300a][0x0082]", "DS", "3", "Beam Dose Specification Point"},
	    {"[0x300a][0x0084]", "DS", "1", "Beam Dose"},
	    {"[0x300a][0x0086]", "DS", "1", "Beam Meterset"},
	    {"[0x300a][0x00a0]", "IS", "1", "Number of Brachy Application Setups"},
	    {"[0x300a][0x00b0]", "SQ", "1", "Beam Sequence"},
	    {"[0x300a][0x00b2]", "SH", "1", "Treatment Machine Name"},
	    {"[0x300a][0x00b3]", "CS", "1", "Primary Dosimeter Unit"},
	    {"[0x300a][0x00b4]", "DS", "1", "Source-Axis Distance"},
	    {"[0x300a][0x00b6]", "SQ", "1", "Beam Limiting Device Sequence"},
	    {"[0x300a][0x00ba]", "DS", "1", "Source to Beam Limiting Device Distance"},
	    {"[0x300a][0x00be]", "DS", "1-n", "Leaf Position Boundaries"},
	    {"[0x300a][0x00bc]", "IS", "1", "Number of Leaf/Jaw Pairs"},
	    {"[0x300a][0x00b8]", "CS", "1", "RT Beam Limiting Device Type"},
	    {"[0x300a][0x00c0]", "IS", "1", "Beam Number"},
	    {"[0x300a][0x00c2]", "LO", "1", "Beam Name"},
	    {"[0x300a][0x00c3]", "ST", "1", "Beam Description"},
	    {"[0x300a][0x00c4]", "CS", "1", "Beam Type"},
	    {"[0x300a][0x00c6]", "CS", "1", "Radiation Type"},
	    {"[0x300a][0x00ce]", "CS", "1", "Treatment Delivery Type"},
	    {"[0x300a][0x00d0]", "IS", "1", "Number of Wedges"},
	    {"[0x300a][0x00d1]", "SQ", "1", "Wedge Sequence"},
	    {"[0x300a][0x00d2]", "IS", "1", "Wedge Number"},
	    {"[0x300a][0x00d3]", "CS", "1", "Wedge Type"},
	    {"[0x300a][0x00d4]", "SH", "1", "Wedge ID"},
	    {"[0x300a][0x00d5]", "IS", "1", "Wedge Angle"},
	    {"[0x300a][0x00d6]", "DS", "1", "Wedge factor"},
	    {"[0x300a][0x00d8]", "DS", "1", "Wedge Orientation"},
	    {"[0x300a][0x00da]", "DS", "1", "Source to Wedge Tray Distance"},
	    {"[0x300a][0x00e0]", "IS", "1", "Number of Compensators"},
	    {"[0x300a][0x00e1]", "SH", "1", "Material ID"},
	    {"[0x300a][0x00ed]", "IS", "1", "Number of Boli"},
	    {"[0x300a][0x00f0]", "IS", "1", "Number of Blocks"},
	    {"[0x300a][0x00f2]", "DS", "1", "Total Block Tray Factor"},
	    {"[0x300a][0x00f4]", "SQ", "1", "Block Sequence"},
	    {"[0x300a][0x00f6]", "DS", "1", "Source to Block Tray Distance"},
	    {"[0x300a][0x00f8]", "CS", "1", "Block Type"},
	    {"[0x300a][0x00fa]", "CS", "1", "Block Divergence"},
	    {"[0x300a][0x00fc]", "IS", "1", "Block Number"},
	    {"[0x300a][0x0100]", "DS", "1", "Block Thickness"},
	    {"[0x300a][0x0104]", "IS", "1", "Block Number of Points"},
	    {"[0x300a][0x0106]", "DS", "1-n", "Block Data"},
	    {"[0x300a][0x010e]", "DS", "1", "Final Cumulative Meterset Weight"},
	    {"[0x300a][0x0110]", "IS", "1", "Number of Control Points"},
	    {"[0x300a][0x0111]", "SQ", "1", "Control Point Sequence"},
	    {"[0x300a][0x0112]", "IS", "1", "Control Point Index"},
	    {"[0x300a][0x0114]", "DS", "1", "Nominal Beam Energy"},
	    {"[0x300a][0x0116]", "SQ", "1", "Wedge Position Sequence"},
	    {"[0x300a][0x0118]", "CS", "1", "Wedge Position"},
	    {"[0x300a][0x011a]", "SQ", "1", "Beam Limiting Device Position Sequence"},
	    {"[0x300a][0x011c]", "DS", "1-n", "Leaf/Jaw Positions"},
	    {"[0x300a][0x011e]", "DS", "1", "Gantry Angle"},
	    {"[0x300a][0x011f]", "CS", "1", "Gantry Rotation Direction"},
	    {"[0x300a][0x0120]", "DS", "1", "Beam Limiting Device Angle"},
	    {"[0x300a][0x0121]", "DS", "1", "Beam Limiting Device Rotation Direction"},
	    {"[0x300a][0x0122]", "DS", "1", "Patient Support Angle"},
	    {"[0x300a][0x0123]", "CS", "1", "Patient Support Rotation Direction"},
	    {"[0x300a][0x0124]", "DS", "1", "Table Top Eccentric Axis Distance"},
	    {"[0x300a][0x0125]", "DS", "1", "Table Top Eccentric Angle"},
	    {"[0x300a][0x0126]", "CS", "1", "Table Top Eccentric Rotation Direction"},
	    {"[0x300a][0x0128]", "DS", "1", "Table Top Vertical Position"},
	    {"[0x300a][0x0129]", "DS", "1", "Table Top Longitudinal Position"},
	    {"[0x300a][0x012a]", "DS", "1", "Table Top Lateral Position"},
	    {"[0x300a][0x012c]", "DS", "3", "Isocenter Position"},
	    {"[0x300a][0x012e]", "DS", "3", "Surface Entry Point"},
	    {"[0x300a][0x0130]", "DS", "1", "Source to Surface Distance"},
	    {"[0x300a][0x0134]", "DS", "1", "Cumulative Meterset Weight"},
	    {"[0x300a][0x0180]", "SQ", "1", "Patient Setup Sequence"},
	    {"[0x300a][0x0182]", "IS", "1", "Patient Setup Number"},
	    {"[0x300a][0x0212]", "IS", "1", "Source Number"},
	    {"[0x300a][0x0214]", "CS", "1", "Source Type"},
	    {"[0x300c][0x0000]", "UL", "1", "Group 0x300c length"},
	    {"[0x300c][0x0002]", "SQ", "1", "Referenced RT Plan Sequence"},
	    {"[0x300c][0x0004]", "SQ", "1", "Referenced Beam Sequence"},
	    {"[0x300c][0x0006]", "IS", "1", "Referenced Beam Number"},
	    {"[0x300c][0x0008]", "DS", "1", "Start Cumulative Meterset Weight"},
	    {"[0x300c][0x0009]", "DS", "1", "End Cumulative Meterset Weight"},
	    {"[0x300c][0x0020]", "SQ", "1", "Referenced Fraction Group Sequence"},
	    {"[0x300c][0x0022]", "IS", "1", "Referenced Fraction Group Number"},
	    {"[0x300c][0x0060]", "SQ", "1", "Referenced Structure Set Sequence"},
	    {"[0x300c][0x006a]", "IS", "1", "Referenced Patient Setup Number"},
	    {"[0x300c][0x00b0]", "SQ", "1", "Referenced Bolus Sequence"},
	    {"[0x300c][0x00c0]", "IS", "1", "Referenced Wedge Number"},
	    {"[0x300e][0x0000]", "UL", "1", "Group 0x300e length"},
	    {"[0x300e][0x0002]", "CS", "1", "Approval Status"},
	    {"[0x300e][0x0004]", "DA", "1", "Review Date"},
	    {"[0x300e][0x0005]", "TM", "1", "Review Time"},
	    {"[0x300e][0x0008]", "PN", "1", "Reviewer"},
	    {"[0x4000][0x0000]", "UL", "1", "Group 0x4000 length"},
	    {"[0x4000][0x0010]", "LT", "1", "Arbitrary (Retired)"},
	    {"[0x4000][0x4000]", "LT", "1", "Text Comments (Retired)"},
	    {"[0x4008][0x0000]", "UL", "1", "Group 0x4008 length"},
	    {"[0x4008][0x010a]", "PN", "1", "Interpretation Transcriber"},
	    {"[0x4008][0x0115]", "LT", "1", "Interpretation Diagnosis Description"},
	    {"[0x4008][0x0212]", "CS", "1", "Interpretation Status ID"},
	    {"[0x4008][0x0300]", "ST", "1", "Impressions"},
	    {"[0x4008][0x4000]", "ST", "1", "Results Comments"},
	    {"[0x5000][0x0000]", "UL", "1", "Curve Group Size"},
	    {"[0x5000][0x0005]", "US", "1", "Curve Dimensions"},
	    {"[0x5000][0x0010]", "US", "1", "Number Of Points"},
	    {"[0x5000][0x0020]", "CS", "1", "Type of Data"},
	    {"[0x5000][0x0022]", "LO", "1", "Curve Description"},
	    {"[0x5000][0x0030]", "SH", "1-n", "Axis Units"},
	    {"[0x5000][0x0040]", "SH", "1-n", "Axis Labels"},
	    {"[0x5000][0x0103]", "US", "1", "Data Value Representation"},
	    {"[0x5000][0x0104]", "US", "1-n", "Minimum Coordinate Value"},
	    {"[0x5000][0x0105]", "US", "1-n", "Maximum Coordinate Value"},
	    {"[0x5000][0x0106]", "SH", "1-n", "Curve Range"},
	    {"[0x5000][0x0110]", "US", "1-n", "Curve Data Descriptor"},
	    {"[0x5000][0x0112]", "US", "1", "Coordinate Start Value"},
	    {"[0x5000][0x0114]", "US", "1", "Coordinate Step Value"},
	    {"[0x5000][0x2500]", "LO", "1", "Curve Label"},
	    {"[0x5000][0x3000]", "VA", "1-n", "Curve Data ...."},
	    {"[0x5200][0x0000]", "UL", "1", "Group 0x5200 length"},
	    {"[0x5200][0x9229]", "SQ", "1", "Shared Funtional Groups Sequence"},
	    {"[0x5200][0x9230]", "SQ", "1", "Per-frame Funtional Groups Sequence"},
	    {"[0x5400][0x0000]", "UL", "1", "Group 0x5400 length"},
	    {"[0x5400][0x0100]", "SQ", "1", "Waveform Sequence"},
	    {"[0x5400][0x0110]", "VA", "1", "Channel Minimum Value"},
	    {"[0x5400][0x0112]", "VA", "1", "Channel Maximum Value"},
	    {"[0x5400][0x1004]", "US", "1", "Waveform Bits Allocated"},
	    {"[0x5400][0x1006]", "CS", "1", "Waveform Sample Interpretation"},
	    {"[0x5400][0x100a]", "VA", "1", "Waveform Padding Value"},
	    {"[0x5400][0x1010]", "VA", "1", "Waveform Data"},
	    {"[0x6000][0x0000]", "UL", "1", "Overlay Group Size"},
	    {"[0x6000][0x0010]", "US", "1", "Overlay Rows"},
	    {"[0x6000][0x0011]", "US", "1", "Overlay Columns"},
	    {"[0x6000][0x0015]", "IS", "1", "Number of Frames in Overlay"},
	    {"[0x6000][0x0022]", "LO", "1", "Overlay Description"},
	    {"[0x6000][0x0040]", "CS", "1", "Overlay Type"},
	    {"[0x6000][0x0045]", "LO", "1", "Overlay Subtype"},
	    {"[0x6000][0x0050]", "SS", "2", "Overlay Origin"},
	    {"[0x6000][0x0051]", "US", "1", "Image Frame Origin"},
	    {"[0x6000][0x0060]", "CS", "1", "Overlay Compression Code (Retired)"},
	    {"[0x6000][0x0100]", "US", "1", "Overlay Bits Allocated"},
	    {"[0x6000][0x0102]", "US", "1", "Overlay Bit Position"},
	    {"[0x6000][0x0110]", "CS", "1", "Overlay Format (Retired)"},
	    {"[0x6000][0x0200]", "US", "1", "Overlay Location (Retired)"},
	    {"[0x6000][0x1301]", "IS", "1", "ROI Area"},
	    {"[0x6000][0x1302]", "DS", "1", "ROI Mean"},
	    {"[0x6000][0x1303]", "DS", "1", "ROI Standard Deviation"},
	    {"[0x6000][0x1500]", "LO", "1", "Overlay Label"},
	    {"[0x6000][0x3000]", "VA", "1", "Overlay Data"},
	    {"[0xfffe][0xe000]", "**", "1", "Item"},
	    {"[0xfffe][0xe00d]", "**", "1", "Item Delimitation Item"},
	    {"[0xfffe][0xe0dd]", "**", "1", "Sequence Delimitation Item"},
	    {"[0x7fe0][0x0000]", "UL", "1", "Group 0x7fe0 length"},
	    {"[0x7fe0][0x0010]", "VA", "1", "Image Data ...."},
	};


	/**
	 * Each row is {tag key, alias, ...}. getAllAliases scans the rows in order and returns the
	 * first row holding a match, so an alias listed in several rows resolves to the earliest:
	 * "date" goes to study date, not acquisition or image date, and "time" to study time. Input is
	 * lowercased before comparing, so aliases must be written in lowercase. A key may head two
	 * rows, as "[0x0018][0x5101]" does; looking up that key returns only the first row, while
	 * "view" still finds the second.
	 */
	public static final String[][] ALIASES = new String[][] {
		// first is the tag key, the rest are accepted aliases
		{"[0x0008][0x0012]", "insert date"},
		{"[0x0008][0x0013]", "insert time"},
		{"[0x0008][0x0016]", "sop class", "sop class uid"},
		{"[0x0008][0x0018]", "sop instance id", "sop instance uid", "image uid", "imageuid", "dicom[0008][0018]", "image id", "image"},
		{"[0x0008][0x0020]", "study date", "studydate", "date",    "dicom[0008][0020].study date"},
		{"[0x0008][0x0021]", "series date", "seriesdate", "serdat", "dicom[0008][0021].series date"},
		{"[0x0008][0x0030]", "study time", "studytime", "time", "dicom[0008][0030].study time"},
		{"[0x0008][0x0031]", "series time", "seriestime", "sertim", "dicom[0008][0031].series time"},
		{"[0x0008][0x0022]", "acquisition date", "acqd", "acquisitiondate", "dicom[0008][0022].acquisition date", "date", "event date"},
		{"[0x0008][0x0032]", "acquisition time", "dicom[0008][0032].acquisition time", "time", "event time"},
		{"[0x0008][0x0050]", "accession number", "accession", "dicom[0008][0050]"},
		{"[0x0040][0x2016]", "ubrn", "external ref"},
		{"[0x0008][0x0060]", "modality", "dicom[0008][0060].modality", "imaging modality"},
		{"[0x0008][0x0061]", "modalities", "modalities in study"},
		{"[0x0008][0x0070]", "manufacturer", "scanner type", "scanner"},
		{"[0x0008][0x0080]", "localname", "institution", "instid", "inst", "institution name", "site", "pct", "source", "dicom[0008][0080].institution id"},
		{"[0x0008][0x1040]", "department", "dept"},
		{"[0x0008][0x1010]", "station", "station name", "camera", "dicom[0008][1090].manufacturer model"},
		{"[0x0008][0x1030]", "study description", "description", "protocol", "process", "details", "dicom[0008][1030].study description"},
		{"[0x0008][0x103e]", "series description", "dicom[0008][103e].series description"},
		{"[0x0010][0x0010]", "patient name", "patientname", "name", "pname", "dicom[0010][0010].patient name", "patient-name", "patients name"},
		{"[0x0010][0x0020]", "patient id", "patientid", "patient-id", "patid", "dicom[0010][0020].patient id", "pid", "id"},
		{"[0x0010][0x0030]", "patient dob", "patientdob", "dob", "dicom[0010][0030].patient dob"},
		{"[0x0010][0x0040]", "patient sex", "patientsex", "sex", "dicom[0010][0040].patient sex"},
		{"[0x0010][0x1000]", "other patient id", "other patient ids", "nhs number", "opid"},
		{"[0x0010][0x1001]", "other patient names", "alias"},
		{"[0x0010][0x1010]", "patient age", "patientage", "age", "dicom[0010][1010].patient age"},
		{"[0x0010][0x1040]", "address", "patient address"},
		{"[0x0010][0x2154]", "phones", "phone", "phone numbers"},
		{"[0x0010][0x1050]", "request type", "patient type", "booking mode", "booking type"},
		{"[0x0010][0x21d0]", "last menstrual date", "last menstrual period", "lmp"},
		{"[0x0008][0x0090]", "sender", "referrer", "referrers", "referrer name", "referring physician"},
		{"[0x0008][0x0092]", "referrer address", "referrers address"},
		{"[0x0008][0x1050]", "radiologist"},
		{"[0x0008][0x1060]", "to"},
		{"[0x0008][0x1070]", "operator", "radiographer"},
		{"[0x0018][0x0015]", "bodyp", "body part examined", "body part", "dicom[0018][0015].body part examined", "dicom[0018][0015]"},
		{"[0x0018][0x5101]", "series view"},
		{"[0x0018][0x0050]", "slice thickness", "thickness", "slicethick", "dicom[0018][0050]", "dicom[0018][0050].slice thickness"},
		{"[0x0054][0x0053]", "gated angles", "gatedangles", "dicom[0054][0053].number of frames in rotation", "dicom[0019][1016].number of views", "[0x0019][0x1016]"},
		{"[0x0018][0x1061]", "gated used", "gateused", "dicom[0018][1061]"},
		{"[0x0018][0x1062]", "gated average beat", "gatedavbeat", "dicom[0018][1062].nominal interval"},
		{"[0x0018][0x1064]", "gated frame mode", "gatemode", "dicom[0018][1064]"},
		{"[0x0018][0x1081]", "gated window lower limit", "dicom[0018][1081].low r-r value"},
		{"[0x0018][0x1082]", "gated window upper limit", "dicom[0018][1082].high r-r value"},
		{"[0x0018][0x1090]", "gated frames per angle", "dicom[0018][1090].cardiac number of images", "[0x0054][0x0071]"},
		{"[0x0018][0x1083]", "gated beats accepted", "beatsaccepted", "dicom[0018][1083].intervals acquired"},
		{"[0x0018][0x1084]", "gated beats rejected", "beatsrejected", "dicom[0018][1084].intervals rejected"},
		{"[0x0018][0x1260]", "plate", "plate type", "dicom[0018][1260].plate type"},
		{"[0x0018][0x1261]", "phosph", "phosphor type", "dicom[0018][1261].phosphor type"},
		{"[0x0018][0x1402]", "dicom[0018][1402].cassette orientation"},
		{"[0x0018][0x1403]", "dicom[0018][1403].cassette size"},
		{"[0x0018][0x5101]", "dicom[0018][5101].view position", "view"},	// same key as "series view"
		{"[0x0088][0x0130]", "disc", "filestore", "path", "filename", "filenames", "archive"},
		{"[0x0018][0x6000]", "sensitivity", "sens", "dicom[0018][6000].sensitivity", "dicom[0018][6000]"},
		{"[0x0020][0x0010]", "study id", "studyid", "study", "studyname", "dicom[0020][0010].study id"},
		{"[0x0020][0x000d]", "study uid", "studyuid", "uid", "dicom[0020][000d].study uid"},
		{"[0x0020][0x000e]", "series id", "seriesid", "series uid", "seriesuid", "dicom[0020][000e]", "series", "tag"},
		{"[0x0020][0x0013]", "image number", "filenum", "n", "dicom[0020][0013]"},
		{"[0x0020][0x0032]", "image position", "dicom[0x0020][0x0032]", "image position (patient)"},
		{"[0x0020][0x1041]", "slice location", "slice", "sliceloc", "dicom[0020][1041]", "dicom[0020][1041].slice location"},
		{"[0x0020][0x1206]", "total series"},
		{"[0x0020][0x1208]", "total images"},
		{"[0x0020][0x1209]", "images in series"},
		{"[0x0020][0x4000]", "image comments", "comments", "dicom[0020][4000].relationship information comments"},
		{"[0x0054][0x0400]", "label", "dicom[0009][1080].sgi acquisition view", "[0x0009][0x1080]", "dicom[0018][0020].scanning sequence", "[0x0018][0x0020]", "dicom[0018][4000].comments", "[0x0018][0x4000]", "[0x0020][0x4000]"},
		{"[0x0008][0x0023]", "image date", "imagedate", "date", "dicom[0008][0023]"},
		{"[0x0028][0x0008]", "image frames", "dimension[2]", "frames", "dicom[0028][0008].number of frames"},
		{"[0x0028][0x0030]", "pixel size", "pixelsize", "pixel spacing", "dicom[0028][0030].pixel size"},
		{"[0x0008][0x0008]", "image type", "type", "sub-type", "dicom[0008][0008].image type"},
		{"[0x0028][0x0011]", "dimension[0]", "image xdim", "xdim", "x", "width", "image width", "dicom[0028][0011].columns", "columns"},
		{"[0x0028][0x0010]", "dimension[1]", "image ydim", "ydim", "y", "image height", "height", "dicom[0028][0011].rows", "rows"},
		{"[0x0028][0x1050]", "window center", "dicom[0028][1050].window centre"},
		{"[0x0028][0x1051]", "window width", "dicom[0028][1051].window width"},
		{"[0x0028][0x1052]", "dicom[0028][1052].rescale intercept"},
		{"[0x0028][0x1053]", "dicom[0028][1053].rescale slope"},
		{"[0x0032][0x000a]", "study status id", "study status", "status"},
		{"[0x0040][0x0020]", "order status"},
		{"[0x0032][0x1033]", "referral source"},
		{"[0x0032][0x4000]", "study comments"},
		{"[0x0038][0x0008]", "attended"},
		{"[0x0032][0x1060]", "procedure"},
		{"[0x0040][0x1001]", "procedure code"},
		{"[0x0040][0x2004]", "request date", "date booked", "date requested", "requested date", "order received", "order booked"},
		{"[0x0032][0x0032]", "booked date"},
		{"[0x0040][0x2008]", "booked by", "order entered by", "actioned by"},
		{"[0x0008][0x1048]", "confirmed by", "order checked by"},
		{"[0x0032][0x1000]", "date on worklist"},
		{"[0x0032][0x1001]", "booked time", "requested time"},
		{"[0x0040][0x0245]", "start time", "arrival time"},
		{"[0x0040][0x0244]", "start date", "arrival date"},
		{"[0x0040][0x0251]", "end time"},
		{"[0x0040][0x0254]", "procedure duration"},
		{"[0x0040][0x0003]", "scheduled time"},
		{"[0x0040][0x0002]", "scheduled date"},
		{"[0x0040][0x0001]", "station ae"},
		{"[0x0032][0x1021]", "aes"},
		{"[0x0032][0x1020]", "scheduled location", "location"},
		{"[0x0040][0x0294]", "attendance num"},
		{"[0x0100][0x0410]", "series status"},
		{"[0x300e][0x0002]", "attributes", "attr", "report status"},
		{"[0x7fe0][0x0000]", "size", "filesize"}
	};

	/**
	 * Keys come in several forms. A plain tag. A tag plus ",n" for one component, such as the PN
	 * parts 0 to 3, or ",from-to" for a range, as in ",0-2". Two tags joined by "." for an element
	 * inside a sequence. Or tags run together, like the 64-character "The Report Text" key that
	 * splitDicomTagList would cut into four 16-character tags. Only the plain form passes
	 * isDicomTag.
	 */
	public static final String[][] TEMPLATE_ALIASES = new String[][] {
		// first is the tag key (optionally with a component index), second the display label
		{"[0x0010][0x0010],0", "Surname"},
		{"[0x0010][0x0010],1", "Forname"},
		{"[0x0010][0x0010],2", "Middle Name(s)"},
		{"[0x0010][0x0010],3", "Title"},
		{"[0x0010][0x0020]", "Patient ID"},
		{"[0x0010][0x1000]", "Other Patient ID"},
		{"[0x0010][0x0030]", "Date of Birth"},
		{"[0x0010][0x21d0]", "LMP Date"},
		{"[0x0010][0x1040],0", "House Name or Number"},
		{"[0x0010][0x1040],1", "Address Line 1"},
		{"[0x0010][0x1040],2", "Address Line 2"},
		{"[0x0010][0x1040],3", "Postal Town"},
		{"[0x0010][0x1040],4", "County"},
		{"[0x0010][0x1040],5", "Country"},
		{"[0x0010][0x1040],6", "Postcode"},
		{"[0x0010][0x1040],0-2", "Address (1st line)"},
		{"[0x0010][0x2154],0", "Patient Contact Number"},
		{"[0x0010][0x2154],1", "Patient Contact Number 2"},
		{"[0x0008][0x0090],1", "Referrer first name"},
		{"[0x0008][0x0090],0", "Referrer last name"},
		{"[0x0008][0x0094],0", "Referrer contact no"},
		{"[0x0008][0x0096].[0x0008][0x0100]", "Referrer code"},
		{"[0x0008][0x0080]", "Scheduled Location"},
		{"[0x0032][0x1060]", "Exam Type"},
		{"[0x0008][0x0012]", "Todays Date"},
		{"[0x0008][0x0050]", "Our Reference"},
		{"[0x0040][0x2016]", "UBRN"},
		{"[0x0010][0x2299]", "GP Practice Code"},
		{"[0x0040][0x2004]", "Referral Date"},
		{"[0x300e][0x0002]", "Report Status"},
		{"[0x0008][0x1060]", "Reporters Name"},
		{"[0x4008][0x010a]", "Transcriber"},
		{"[0x4008][0x0115]", "Report Recommendations"},
		{"[0x4008][0x0300]", "Report Impressions"},
		{"[0x4008][0x4000]", "Report Observations"},
		{"[0x0040][0x1002]", "Clinical History"},
		{"[0x0040][0x1002][0x4008][0x4000][0x4008][0x0300][0x4000][0x4000]", "The Report Text"},
		{"[0x4000][0x4000]", "Addendum"},
		{"[0x0008][0x0030]", "Appointment Time"},
		{"[0x0008][0x0020]", "Appointment Date"}
	};


	/**
	 * used to indicate classes (i.e. modules, etc)
	 */
	public static final int MODULE_NAME = 0;
	/**
	 * used to tag fields as Mandatory Fields
	 */
	public static final int MANDATORY = 1;
	/**
	 * used to tag fields as Conditional Fields
	 */
	public static final int CONDITIONAL = 2;
	/**
	 * used to tag fields as User Option Fields
	 */
	public static final int USER_OPTION = 3;


    /**
     * Returns the row {VR, VM, name} for a tag string, or null when there is none. The match is
     * exact, so case, zero padding and the "[0x....][0x....]" shape must agree with IODS.
     */
    public static String[] getInfo(String s) {
        // The lock only covers the first fill. A thread waiting here sees size() > 0 once the
        // first caller finishes, and skips the copy. Later reads rely on Hashtable's own
        // synchronized get.
        synchronized (dictionary) {
            if (dictionary.size() == 0) {
                // fill the dictionary from IODS on the first call; the loop ends when the index runs past the table
                try {
                    // The loop has no bound: IODS[i] past the last row throws
                    // ArrayIndexOutOfBoundsException, which the empty catch treats as the end. A
                    // row whose key repeats an earlier one replaces it, because put overwrites.
                    for (int i=0; ; i++) {
                        String key = IODS[i][0];
                        // Dropping column 0 leaves value[0] as the VR, value[1] as the VM and
                        // value[2] as the name. These are the indices toString, getDescription and
                        // getDicomType read.
                        String[] value = new String[IODS[i].length-1];
                        System.arraycopy(IODS[i], 1, value, 0, value.length);
                        dictionary.put(key, value);
                    }
                }
                catch (Exception e) { } // end of table reached
            }
        }
        // For example, "[0x0008][0x0096].[0x0008][0x0100]" becomes "[0x0008][0x0100]" below, so a
        // nested path finds its innermost element's row.
        String u = s;
        // keep only the part after the last '.'
		int idx = u.lastIndexOf("."); if (idx >= 0) u = u.substring(idx+1);

        // for even groups 0x50xx and 0x60xx, look up the shared repeating-group entry
        try {
            // Characters 3 to 6 hold the group in hex. Free text such as "patient name" fails to
            // parse, and the catch leaves u unchanged, so the lookup just misses.
            int grp = Integer.parseInt(u.substring(3, 7), 16);
            // Only even groups are folded. "[0x5002][0x0010]" keeps u.substring(11), which is
            // "0010]", behind the new prefix and becomes "[0x5000][0x0010]". "[0x5400]…" starts
            // with "[0x54", so waveform keys are untouched, and odd groups such as 0x6001 are
            // looked up as given.
            if ((grp & 1) != 1) {
                if (u.indexOf("[0x50") == 0) u = "[0x5000][0x"+u.substring(11);
                else if (u.indexOf("[0x60") == 0) u = "[0x6000][0x"+u.substring(11);
            }
        } catch (Exception e) { }

        // Returns the stored array itself, not a copy, so a caller that writes into it changes
        // what every later lookup sees.
        return (String[])dictionary.get(u);
    }

    /**
     * Accepts any two uppercase ASCII letters, so "XX" passes here even though isValidVR rejects
     * it. null, "ob" and "OBX" return false.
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
     * Passes no VR and offset 0, so the VR comes from the dictionary.
     */
    public static String toString(String tag, byte[] src) { return toString(tag, null, src, 0); }
    /**
     * Starts at offset 0 with the given VR and the class default charset.
     */
    public static String toString(String tag, String vr, byte[] src) { return toString(tag, vr, src, 0, defaultCharset); }
    /**
     * The int named cs is passed on as the byte offset, not as a charset. With cs=2, toString
     * skips the first two bytes and SZ shows the length minus 2.
     */
    public static String toString(String tag, byte[] src, int cs) { return toString(tag, null, src, cs, defaultCharset); }
    /**
     * Here too cs becomes the offset, and defaultCharset is the charset.
     */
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
     * Positions in MODULES, counted from 0: "SOP Common" is 0, "Frame of Reference Module" 6,
     * "Modality LUT Module" 24. Modules without a constant, such as index 5 "NM/PET Patient
     * Orientation Module", are still reachable by name. Inserting a module into MODULES shifts
     * every later index, and these values must be updated to match.
     */
    public final static int COMMON_SOP_MODULE = 0;
    public final static int PATIENT_MODULE = 1;
    public final static int GENERAL_STUDY_MODULE = 2;
    public final static int PATIENT_STUDY_MODULE = 3;
    public final static int GENERAL_SERIES_MODULE = 4;
    /**
     * Index 5 is skipped because it belongs to "NM/PET Patient Orientation Module".
     */
    public final static int FRAME_OF_REFERENCE_MODULE = 6;
    public final static int GENERAL_EQUIPMENT_MODULE = 7;
    public final static int GENERAL_IMAGE_MODULE = 8;
    public final static int IMAGE_PLANE_MODULE = 9;
    /**
     * Index 11, "NM Image Pixel Module", lies between this constant and the next and has no
     * constant of its own.
     */
    public final static int IMAGE_PIXEL_MODULE = 10;
    public final static int CONTRAST_BOLUS_MODULE = 12;
    public final static int CINE_MODULE = 13;
    public final static int MULTIFRAME_MODULE = 14;
    /**
     * Indices 15 and 16, the SC modules, have no constants.
     */
    public final static int CR_SERIES_MODULE = 17;
    public final static int CR_IMAGE_MODULE = 18;
    public final static int CT_IMAGE_MODULE = 19;
    /**
     * Indices 20 to 23 (MR and NM image modules) and 25 ("VOI LUT Module") have no constants.
     */
    public final static int MODALITY_LUT_MODULE = 24;

    /**
     * Tag strings that isConfidential compares, after the input has been resolved by getDicomName.
     */
    private static String[] CONFIDENTIAL = {
        "[0x0010][0x0010]",    // Patient Name
        "[0x0010][0x0030]"     // Patient Birth Date
    };


	/**
	 * Builds one fixed-width line of tag, size, VR, VM, a 32-character description and the value
	 * text. For example, tag "[0x0028][0x0010]" with bytes 0x00,0x02 and no VR gives the tag, "
	 * SZ=2" padded to 12, " VR=US VM=1  ", "Rows" padded to 32, then " \512".
	 */
	public static String toString(
		String dicomTag,
		String dicomType,
		byte[] bytes,
		int offset,
		String charset) {
			
			// Every part below is appended to this string, so the column order is fixed by the
			// order of the steps.
			String out = dicomTag;
		
			// 0. Get DICOM defition information
			String[] dicomInfo = getInfo(dicomTag);
		
			// 1. Insert the bytes's size
			int size = 0;
			// Null bytes keep size 0 and still reach the "\null" suffix. An offset past the end
			// gives a negative size.
			if (bytes != null) {
				size = bytes.length - offset;
			}
			
			String spacer = "          ";
			// Adds the ten-space spacer and cuts to 12 characters: size 4 becomes " SZ=4" plus
			// seven spaces. A size with more than eight digits would be cut short.
			out += (" SZ=" + size + spacer).substring(0, 12);
			
			// 2. Indicate the DICOM type
			if (dicomType != null) {
				// A VR given by the caller takes priority over the dictionary's VR, even when they
				// differ.
				out += (" VR=" + dicomType);
	
			} else if (dicomInfo != null) {
				// The dictionary VR is used only when the caller gave none.
				out += (" VR=" + dicomInfo[0]);
				
			} else {
				// Without a caller VR or a dictionary row, the VR column reads "UN".
				out += (" VR=UN");
			}
			
			// 3. Insert the value multiplicity
			if (dicomType != null) {
				// With a caller-given VR, the multiplicity printed is fixed at "1", whatever the
				// dictionary says.
				out += (" VM=1  ");
				
			} else if (dicomInfo != null) {
				// Pads with two spaces and cuts to seven characters: "1" gives " VM=1  ", "1-n"
				// gives " VM=1-n", "16" gives " VM=16 ".
				String temp = " VM=" + dicomInfo[1] + "  ";
				out += (temp.substring(0, 7));
				
			} else {
				// Unknown tags are printed with multiplicity " VM=1-n".
				out += (" VM=1-n");
			}
			
			// 4. Provide detailed information about the DICOM tag
			String description = "unknown tag";
			// A dictionary name wins, so a private tag that has a row, such as "[0x0009][0x0010]",
			// shows its name rather than "PRIVATE TAG".
			if (dicomInfo != null) {
				description = dicomInfo[2];
				
			} else if ((Integer.parseInt(dicomTag.substring(3, 7), 16) & 1) == 1) {
				// Reached only without a row, after parsing the group from characters 3 to 6 of
				// dicomTag. A key not in tag form, such as "patient name", throws
				// NumberFormatException there. An even group keeps "unknown tag".
				description = "PRIVATE TAG";
			}
			
			// Longer names become 29 characters plus "...", which is 32. Shorter ones are padded
			// to 32, so the value column lines up.
			if (description.length() > 32) {
				out += (" " + description.substring(0, 29) + "...");
			} else {
				out += (" " + (description + "                               ").substring(0, 32));
			}
			
			// 5. If there is a value, stick it on the end
			if (bytes == null) {
				// Printed instead of calling valueString, whose own null result is "MISSING
				// VALUE".
				out += (" \\null");
			} else {
				// Passes the same VR, possibly null, so valueString repeats the dictionary lookup
				// for itself.
				out += (" \\" + valueString(dicomTag, dicomType, bytes, offset, charset));
			}
			
			// Nothing is trimmed from the end, so the value text can make the line any length.
			return out;
	}
	
	/* Get the String representation of the DICOM entity */
	public static String valueString(
		String dicomTag,
		byte[] bytes,
		int offset) {
			// Calls the main overload with no VR and the class default charset, so the dictionary
			// decides the rendering.
			return valueString(dicomTag, null, bytes, offset, defaultCharset);
	}

	/* Get the String representation of the DICOM entity */
	public static String valueString(
		String dicomTag,
		String dicomType,
		byte[] bytes) {
			// Starts at offset 0 with the class default charset.
			return valueString(dicomTag, dicomType, bytes, 0, defaultCharset);
	}

	/* Get the String representation of the DICOM entity */
	public static String valueString(
		String dicomTag,
		String dicomType,
		byte[] bytes,
		int offset) {
			// Uses the class default charset.
			return valueString(dicomTag, dicomType, bytes, offset, defaultCharset);
	}

	/* Get the String representation of the DICOM entity */
	public static String valueString(
		String dicomTag,
		String dicomType,
		byte[] bytes,
		int offset,
		String charsetSpecString) {
			// No bytes?
			if (bytes == null) {
				// A null array gives this fixed text, whatever the tag or VR.
				return "MISSING VALUE";
			}
			
			// Translate the bytes to a String.
			String name = "?";
			
			// Built on every call, even when the chosen VR never uses it; only the LT, LO, SH and
			// ST branch reads it.
			DicomCharsets charsetSpec = new DicomCharsets(charsetSpecString);
		
			// Some bytes found...check Dictionary...
			if (dicomType == null) {
				// The dictionary VR fills in only when the caller gave none. A key without a row
				// leaves dicomType null and goes to the size-based branch.
				String[] dicomInfo = getInfo(dicomTag);
				if (dicomInfo != null) {
					// value[0] of a getInfo row is the VR.
					dicomType = dicomInfo[0];
				}
			}
			
			// Is the DICOM tag unknown to the dictionary?
			// Process bytes by type...
			if ((bytes.length - offset) <= 0) {
				// An offset at or past the end gives an empty string, before any VR check.
				name = "";
				
			} else if (dicomType == null) {
				
				// The bytes are a short, do the conversion.
				if ((bytes.length - offset) == 2) {
					// Without a VR, two bytes are shown as a little-endian unsigned short in
					// unpadded hex: 0x34,0x12 gives "0x1234", and 0x05,0x00 gives "0x5".
					name = "0x"+Integer.toHexString((((bytes[offset+1]&255)<<8) | (bytes[offset]&255)));
				
				// The bytes are an int, do the conversion.
				} else if ((bytes.length - offset) == 4) {
					// Four bytes without a VR are shown as a little-endian int:
					// 0x78,0x56,0x34,0x12 gives "0x12345678". A top byte of 0x80 or more still
					// prints eight hex digits, since toHexString reads the int as unsigned.
					name = "0x"+Integer.toHexString((( (bytes[offset+3]&255)<<24) | ( (bytes[offset+2]&255)<<16) | ((bytes[offset+1]&255)<<8) | (bytes[offset]&255)));
				
				// This value (if String) must be usable as-is.
				} else {
					// Any other length is read as text with the platform default charset.
					try {
						// The String constructor without a charset uses the platform default, not
						// charsetSpecString.
						name = (new String(bytes, offset, bytes.length - offset)).trim();
					} catch (Exception e) {
						name = "?";
					}
					
					// Prune to common display size :)
					if (name.length() > 32) {
						// Texts longer than 32 characters become 29 characters plus "...".
						name = name.substring(0, 29) + "...";
					}
				}
			
			// Divide by DICOM-type.
			} else {
				// The VR comparisons are case-sensitive, so a VR such as "pn" falls through to the
				// text or byte-dump branches at the end.
				if (dicomType.equals("PN")) {
					// The charset spec string passed in reaches DicomName unchanged, and the
					// displayed text is whatever getName returns.
					DicomName dicomName = new DicomName(bytes, 0, bytes.length, charsetSpecString);
					name = dicomName.getName();
	
				} else if (dicomType.equals("AS")
					|| dicomType.equals("AE")
					|| dicomType.equals("CS")
					|| dicomType.equals("DA")
					|| dicomType.equals("DS")
					|| dicomType.equals("IS")
					|| dicomType.equals("TM")
					|| dicomType.equals("UI")) {
						// DICOM strings can only have the system default character set
						name = getDecodedString(bytes, NCaseUI.getSystemCharset()).trim();
					
				} else if (dicomType.equals("LT")
					|| dicomType.equals("LO")
					|| dicomType.equals("SH")
					|| dicomType.equals("ST")) {
						// Text values use the primary character set of the specification
						name = getDecodedString(bytes, charsetSpec.getPrimary()).trim();

				} else if (dicomType.equals("US")
					|| dicomType.equals("SS")) {
						
						// The initial capacity allows about three characters per byte, enough for
						// short lists before the buffer has to grow.
						StringBuffer buf = new StringBuffer(3 * bytes.length);
						
						// Reads shorts until running past the end of the array
						int i = offset;
						// The first value is appended before the loop. The loop has no end test
						// and stops only when bytes[i+1] runs past the array. 0x01,0x00,0x02,0x00
						// gives "1,2". An odd trailing byte is dropped, so 0x01,0x00,0x02 gives
						// "1", and a single byte gives "". Values are built from masked bytes, so
						// SS bytes 0xff,0xff print "65535".
						try {
							buf.append((((bytes[i+1]&255)<<8) | (bytes[i]&255)));
							while (true) {
								i += 2;
								buf.append("," + (((bytes[i+1]&255)<<8) | (bytes[i]&255)));
							}
						} catch (Exception ne) {}
						
						// Whatever was appended before the exception is the result.
						name = new String(buf);
						
				} else if (dicomType.equals("UL")) {
						// An array too short for four bytes from offset throws inside this try.
						try {
							// Reads only four bytes from offset, low byte first. Any further
							// values in the array are not shown.
							int bVal = ( ((bytes[offset+3]&255)<<24) | ((bytes[offset+2]&255)<<16) | ((bytes[offset+1]&255)<<8) | (bytes[offset]&255));
							name = "0x"+Integer.toHexString(bVal);
						} catch (Exception e) {
							if (bytes.length > 0) {
								// Fewer than four bytes land here. The message ends with the
								// array's default toString, not its contents.
								name = "Exception: " + dicomTag + ":Unsigned long[" + bytes.length + "] = " + bytes;
							}
						}

				} else if (dicomType.equals("SL")) {
						try {
							// The top byte is not masked, but shifting it by 24 pushes its sign
							// bits out, so the result matches the masked form. A negative value
							// prints as two's-complement hex: -1 gives "0xffffffff".
							int bVal = ( (bytes[offset+3]<<24) | ((bytes[offset+2]&255)<<16) | ((bytes[offset+1]&255)<<8) | (bytes[offset]&255));
							name = "0x"+Integer.toHexString(bVal);
						} catch (Exception e) {
							if (bytes.length > 0) {
								// Same fallback text as UL, labelled "Signed long".
								name = "Exception: " + dicomTag + ":Signed long[" + bytes.length + "] = " + bytes;
							}
						}

				} else if (dicomType.equals("FL")) {
						try {
							// Collects the raw IEEE-754 bits low byte first.
							int bVal = ( ((bytes[offset+3]&255)<<24) | ((bytes[offset+2]&255)<<16) | ((bytes[offset+1]&255)<<8) | (bytes[offset]&255));
							// Bytes 0x00,0x00,0x80,0x3f form bits 0x3f800000 and print "1.0". Only
							// the first float is shown.
							name = "" + Float.intBitsToFloat(bVal);
						} catch (Exception e) {
							if (bytes.length > 0) {
								name = "Exception: " + dicomTag + ":Float[" + bytes.length + "] = " + bytes;
							}
						}
					
				} else if (dicomType.equals("FD")) {
						try {
							// Masking with 255L keeps each byte from sign-extending into the
							// higher bits before the shift. Bytes 0x00 ×6, 0xf0, 0x3f form
							// 0x3ff0000000000000.
							long bVal = ((bytes[offset+7]&255L)<<56)
									| ((bytes[offset+6]&255L)<<48)
									| ((bytes[offset+5]&255L)<<40)
									| ((bytes[offset+4]&255L)<<32)
									| ((bytes[offset+3]&255L)<<24)
									| ((bytes[offset+2]&255L)<<16)
									| ((bytes[offset+1]&255L)<<8)
									| (bytes[offset]&255L);
									
							// The bits 0x3ff0000000000000 print "1.0". Only the first double is
							// shown.
							name = "" + Double.longBitsToDouble(bVal);
						} catch (Exception e) {
							if (bytes.length > 0) {
								name = "Exception: " + dicomTag + ":Double[" + bytes.length + "] = " + bytes;
							}
						}
					
				} else if (dicomType.equals("AT")) {
						try {
							// Cleared before the loop so that the tags below are appended to an
							// empty string.
							name = "";
							String tag;
							// Reads at most four tags of four bytes each, 16 bytes in total.
							for (int t = offset; t < offset + 16; t += 4) {
								// Group and element are read low byte first and printed in
								// unpadded hex. Bytes 08 00 16 00 give "[0x8][0x16]", a form that
								// does not match the dictionary keys.
								tag = "[0x"+Integer.toHexString( ( ((bytes[t+1]&255)<<8) | (bytes[t]&255) ))+"]" +
									  "[0x"+Integer.toHexString( ( ((bytes[t+3]&255)<<8) | (bytes[t+2]&255) ))+"]";
								// Every tag after the first is preceded by ", ".
								if (t > offset) {
									name += ", " + tag;
								} else {
									name += tag;
								}
							}
							
							// " ..." is added only when more than 16 bytes exist and all four tags
							// were read. Shorter values end the loop by exception and keep the
							// complete tags already added; eight bytes give two tags.
							if (bytes.length > offset + 16) {
								name += " ...";
							}
							
						} catch (Exception e) {}
												
				} else if (dicomType.equals("SQ")) {
						// If the value is too short to hold a tag, the exception leaves name at
						// its initial "?".
						try {
							// Read the first tag inside the sequence value
							String sliceStart = "000" + Integer.toHexString( ( ((bytes[offset+1]&255)<<8) | (bytes[offset]&255) ) );
							sliceStart = "[0x" + sliceStart.substring(sliceStart.length() - 4) + "]";
							
						    // The element is read from bytes 2 and 3, low byte first, and padded
						    // the same way as the group.
						    String tagIdentity = "000" + Integer.toHexString( ( ((bytes[offset+3]&255)<<8) | (bytes[offset+2]&255) ) );
						    tagIdentity = "[0x" + tagIdentity.substring(tagIdentity.length() - 4) + "]";
						    
						    // Joining the two parts gives a key such as "[0xfffe][0xe000]", in the
						    // same form as the IODS keys.
						    tagIdentity = sliceStart+tagIdentity;
						    
							// The three delimiter tags are matched by literal string; any other
							// first tag is rendered recursively.
							if ("[0xfffe][0xe000]".equals(tagIdentity)) {
								name = "SEQUENCE ITEM...";
							} else if ("[0xfffe][0xe00d]".equals(tagIdentity)) {
								name = "END SEQUENCE ITEM"; // (Nested End)
							} else if ("[0xfffe][0xe0dd]".equals(tagIdentity)) {
								name = "...END OF SEQUENCE";
							} else {
								// Nested tag: show its value after the tag and length
								name = valueString(tagIdentity, bytes, offset+8) + " ...";
							}
						} catch (Exception e) {}

				} else if (isStringValue(bytes, offset)) {
					// Reached for VRs not matched above, such as OB, OW, UN, UT and DT, when every
					// byte looks like text. Decoding uses the platform default charset.
					try {
						name = (new String(bytes, offset, bytes.length - offset)).trim();
					} catch (Exception e) {
						name = "?";
					}
					
					// Prune to common display size :)
					if (name.length() > 64) {
						// Longer texts become 61 characters plus "...", a 64-character limit, not
						// the 32 used when no VR is known.
						name = name.substring(0, 61) + "...";
					}
				
				// Hard-wired encrypted value tag
				} else if ("[0x0007][0x0005]".equals(dicomTag)) {
					// Only non-text bytes under this exact key reach this label.
					name = "Encrypted Value";
					
				// Bytes are not representation of String, interpret carefully...
				} else {
					// The prefix reads like "OB[2]=?", giving the VR and the remaining byte count.
					int size = bytes.length - offset;
					String prefix = dicomType + "[" + size + "]=?";
	
					// Structure value?
					if (size == 1) {
						// One byte is shown as hex: 0x80 gives "OB[1]=? <B=0x80>".
						name = prefix + " <B="+bytesToStringArray(bytes, offset)+">";
		
					// Structure value?
					}else if (size == 2) {
						// Two bytes show both views. The shorts are read high byte first, unlike
						// the numeric branches above: 0x01,0x02 gives "OB[2]=? <B=0x1,0x2
						// S=0x102>".
						name = prefix + " <B="+bytesToStringArray(bytes, offset)+" S="+shortsToStringArray(bytes, offset)+">";
						
					// Structure value?
					} else if (size == 4) {
						// Four bytes show all four bytes and two high-byte-first shorts.
						name = prefix + " <B="+bytesToStringArray(bytes, offset)+" S="+shortsToStringArray(bytes, offset)+">";
		
					// Structure definition?
					} else if (size == 8) {
						// Eight bytes show all eight bytes and four shorts.
						name = prefix + " <B="+bytesToStringArray(bytes, offset)+" S="+shortsToStringArray(bytes, offset)+">";
						
					// Short array value?
					} else if (size <= 64) {
						// Sizes 3, 5 to 7 and 9 to 64 get only this label, with no dump.
						name = prefix + " < Sequence, UID or Array>";
						
					// Moderate-sized array value?
					} else if (size < 4096) {
						// Sizes 65 to 4095 get only this label.
						name = prefix + " < Structure/Sequence, Icon or Array>";
						
					// This is probably an image of some kind...
					} else {
						// Sizes of 4096 bytes or more get this label.
						name = prefix + " < Image ?>";
					}
				}
			}
			
			// Return the String representation.
			return name;
	}
	
	/**
	 * Prints each byte from offset to the end in unpadded lowercase hex: 0x0a,0xff gives
	 * "0xa,0xff". The 255 mask keeps bytes above 0x7f from printing as negative-sign-extended hex.
	 * An offset at or past the end gives "".
	 */
	private static String bytesToStringArray(byte[] bytes, int offset) {
		String result = "";
		for (int b = offset; b < bytes.length; b++) {
			String hex = Integer.toHexString(bytes[b]&255);
			
			result += ("0x" + hex);
			
			// A comma goes after every byte except the last.
			if (b + 1 < bytes.length) {
				result += (",");
			}
		}
		return result;
	}
	
	/**
	 * Pairs bytes high byte first: 0x01,0x02,0x03,0x04 gives "0x102,0x304". An odd trailing byte
	 * is ignored.
	 */
	private static String shortsToStringArray(byte[] bytes, int offset) {
		String result = "";
		String hex;
		int int2;
		
		// The bound length - 1 makes sure b+1 exists for every pair read.
		for (int b = offset; b < bytes.length - 1; b+=2) {
			int2 = ((bytes[b]&255)<<8) | (bytes[b+1]&255);
			hex = Integer.toHexString(int2);
			
			result += ("0x" + hex);
			
			// A comma is added only when another complete pair follows. With four bytes, b=0 adds
			// one (2 < 3) and b=2 does not (4 < 3 is false).
			if (b + 2 < bytes.length - 1) {
				result += (",");
			}
		}
		return result;
	}
	
	/* Checks if this DICOM entity can be represented as a String */
	public static boolean isStringValue(
		byte[] bytes, 
		int offset) {
			// An empty range, with offset at or past the end, returns true.
			for (int i = offset; i < bytes.length; i++) {
				// A byte is rejected if it is a control character other than tab, LF or CR, or if
				// it is above 0x7f. Bytes above 0x7f are negative as signed bytes, so they also
				// fail the first test.
				if ((bytes[i] < 32 || (bytes[i] & 255) > 127) && bytes[i] != 9 && bytes[i] != 10 && bytes[i] != 13) {
	 
					// Trailing NUL padding is allowed: "AB\0\0" passes, "A\0B" fails because a
					// non-zero byte follows, and "\0A" fails because a NUL at offset is not
					// counted as padding.
					if (bytes[i] == 0 && i > offset) {
						for (int o = i + 1; o < bytes.length; o++) {
							if (bytes[o] != 0) {
								return false;
							}
						}
						return true;
					}
					// Any other rejected byte ends the scan with false.
					return false;
				}
			}
			return true;
	}
	
	public static String[] splitMultiValue(String multiValue) {
		// Empty fields are skipped by StringTokenizer. The text A, two backslashes, B yields
		// {"A","B"}; leading or trailing backslashes add no empty entries; "" yields an empty
		// array.
		StringTokenizer tok = new StringTokenizer(multiValue, "\\");
		
		String[] result = new String[tok.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = tok.nextToken();
		}
		return result;
	}

	public static int countValues(String multiValue) {
		// null or whitespace-only input counts as 0 values.
		if (multiValue == null || multiValue.trim().length() < 1) {
			return 0;
		}
		
		// Counts backslash-separated tokens without trimming: "A\B" gives 2, and a lone "\" gives
		// 0. Empty fields are not counted, matching splitMultiValue.
		return new StringTokenizer(multiValue, "\\").countTokens();
	}

	public static String getDescription(String dicomTag) {
		try {
			// A key without a row makes getInfo return null, and the resulting
			// NullPointerException is caught below.
			return getInfo(dicomTag)[2];
			
		} catch (Exception e) {
			// The input comes back unchanged, so "[0x0009][0x1000]" describes itself.
			return dicomTag;
		}
	}
	
	/**
	 * Strips leading zeros from both halves: "[0x0008][0x0018]" gives "8,18". An all-zero half
	 * becomes empty, so "[0x0000][0x0010]" gives ",10". Input shorter than 15 characters throws
	 * and is returned as it was.
	 */
	public static String getShortForm(String dicomTag) {
		String element = null;
		try {
			element = dicomTag.substring(3, 7);
			
			// The loop stops at the first non-zero digit or when the string is empty.
			while (element.startsWith("0")) {
				element = element.substring(1);
			}
			
			String member = dicomTag.substring(11, 15);
			while (member.startsWith("0")) {
				member = member.substring(1);
			}
			
			element = element + "," + member;
		} catch (Exception e) {
			element = dicomTag;
		}
		
		return element;
	}

	/**
	 * Reverses getShortForm: each part is left-padded with zeros and the last four characters are
	 * kept. "8,18" gives "[0x0008][0x0018]" and "12345,1" gives "[0x2345][0x0001]". Letters are
	 * copied as given, so "7FE0,10" yields uppercase hex that getInfo will not match.
	 */
	public static String shortFormToLong(String shortForm) {
		String element = "0000";
		String member = "0000";
		
		try {
			StringTokenizer tok = new StringTokenizer(shortForm, ",");
			// element is already updated here, so if the second token is missing, the first part
			// survives: "8" gives "[0x0008][0x0000]", after the stack trace is printed.
			element += tok.nextToken();
			element = element.substring(element.length() - 4);
			
			member += tok.nextToken();
			member = member.substring(member.length() - 4);
		} catch (Exception e) {
			// Failures are only printed. The padded defaults still produce a tag string.
			e.printStackTrace();
		}
		
		return "[0x" + element + "][0x" + member + "]";
	}
	
	/**
	 * Returns the dictionary VR, or a fallback when there is no row. The input is not resolved
	 * through aliases first, so "patient name" misses the row and ends up as "UN". isDate and its
	 * siblings call getDicomName first for this reason.
	 */
	public static String getDicomType(String dicomTag) {
		String result = null;
		try {
			result = getInfo(dicomTag)[0];
			
		} catch (Exception e) {
			// Applies to any unknown key ending in "[0x0000]", in an even or odd group:
			// "[0x0003][0x0000]" gives "UL".
			if (dicomTag.endsWith("[0x0000]")) {
				result = "UL";
			} else if ((getDicomGroup(dicomTag) & 1) != 0) {
				try {
					// Characters 11 to 14 hold the element in hex.
					int member = Integer.parseInt(dicomTag.substring(11, 15), 16);
					// Elements 0x10 to 0xFF of an odd group are the range the DICOM standard
					// reserves for private creator names, typed LO. "[0x0011][0x0010]" gives "LO",
					// and "[0x0011][0x1000]" gives "UN".
					if (member >= 16 && member <= 255) {
						result = "LO";
					} else {
						result = "UN";
					}
				} catch (Exception ne) {
					result = "UN";
				}
			} else {
				result = "UN";
			}
		}
		
		return result;
	}

	public static boolean isDicomTag(String dicomTag) {
		// Anything other than exactly 16 characters fails at once, including dotted paths and
		// TEMPLATE_ALIASES keys with a component index.
		if (dicomTag == null || dicomTag.length() != 16) {
			return false;
		}
		
		int beg = 0;
		int end = 0;
		// Checks the two 8-character halves, "[0xgggg]" then "[0xeeee]", with the same rules.
		for (int i = 0; i < 2; i++) {
			end = beg + 8;
			String temp = dicomTag.substring(beg, end);
			beg = end;
			
			if (!temp.startsWith("[0x")) {
				return false;
			}
			if (!temp.endsWith("]")) {
				return false;
			}
			
			try {
				// Only checks that the four characters parse as hex. Upper and lower case both
				// pass, so "[0x0008][0x002A]" is accepted here though getInfo misses it.
				Integer.parseInt(temp.substring(3, 7), 16);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	public static boolean isPrivateTag(String dicomTag) {
		if (!isDicomTag(dicomTag)) {
			return false;
		}
		// An odd group means private: "[0x0009][0x1000]" gives true and "[0x0010][0x0010]" false.
		// Strings that are not tags return false without throwing.
		return (Integer.parseInt(dicomTag.substring(3, 7), 16) & 1) == 1;
	}

	public static boolean isShortFormTag(String dicomTag) {
		try {
			StringTokenizer tok = new StringTokenizer(dicomTag, ",");
			// "8,18" and "7fe0,10" have two tokens. "8" and "8,18,1" fail here, as does a
			// long-form tag, which has no comma.
			if (tok.countTokens() != 2) {
				return false;
			}
			// Each token must parse as hex, so "x,1" and "8, 18" (with a space) return false.
			Integer.parseInt(tok.nextToken(), 16);
			Integer.parseInt(tok.nextToken(), 16);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isInteger(String dicomTag) {
		// True for DS, IS, US, SS and UL. The tag is not resolved through aliases first, so
		// "patient age" gives false.
		return isNumericalType(getDicomType(dicomTag));
	}

	public static boolean isString(String dicomTag) {
		// True for the text VRs listed in isStringType, read from the dictionary or the
		// getDicomType fallbacks.
		return isStringType(getDicomType(dicomTag));
	}

	public static boolean isUniqueID(String dicomTag) {
		// True only when the VR is exactly "UI".
		return "UI".equals(getDicomType(dicomTag));
	}

	public static int getDicomGroup(String dicomTag) {
		try {
			// Resolves through getAllAliases, so "patient name" gives 0x10 and "[0x0009][0x1000]"
			// gives 9.
			return Integer.parseInt(getAllAliases(dicomTag)[0].substring(3, 7), 16);
		} catch (Exception e) {
			// Unknown free text also gives 0, the same value as the command group, so an
			// even-group path follows for it.
			return 0;
		}
	}

	/**
	 * col selects the header column: 1 supported, 2 forbidden, 3 conditional. Names are returned
	 * in MODULES order.
	 */
	public static String[] getModules(String type, int col) {
		Vector collector = new Vector<Object>();
		
		for (int m = 0; m < MODULES.length; m++) {
			String modType = MODULES[m][0][col];
			String modName = MODULES[m][0][0];
			// A "!" list names the types to exclude. "General Equipment Module" has "!SC", so "CT"
			// collects it and "SC" does not. A "*" after the "!" excludes every type.
			if (modType.startsWith("!")) {
				String plain = modType.substring(1);
				// This branch checks only plain codes; the "*"-suffixed forms are not recognised
				// inside a "!" list.
				if (!plain.equals(type) &&
					!plain.equals("*") &&
					!plain.startsWith(type + ",") &&
					!plain.endsWith("," + type) &&
					plain.indexOf("," + type + ",") <= 0) {
						
						collector.addElement(modName);
				}
				
			} else if (modType.equals(type) ||
				modType.equals("*") ||
				modType.equals(type + "*") ||
				modType.startsWith(type + ",") || 
				modType.startsWith(type + "*,") || 
				modType.endsWith("," + type) ||
				modType.endsWith("," + type + "*") ||
				modType.indexOf("," + type + ",") > 0 ||
				modType.indexOf("," + type + "*,") > 0) {
					
					// Matches exact codes, "*", and codes with a trailing "*", whether first, last
					// or inside a comma list. "US" matches ",US*," in the Contrast/Bolus forbidden
					// list. "U" matches nothing there, because the commas bound each code.
					collector.addElement(modName);
			}
		}
		
		// Flatten
		String[] result = new String[collector.size()];
		// Copies the collected names into a String array in collection order.
		for (int i = 0; i < result.length; i++) {
			result[i] = (String)collector.elementAt(i);
		}
		
		return result;
	}

	/**
	 * Returns every module, supported, forbidden or conditional for type, that lists tag. For "CT"
	 * and "[0x0028][0x0030]" that is {"Image Plane Module"}.
	 */
	public static String[] getParentModules(String type, String tag) {
		Vector collector = new Vector<Object>();

		// Columns 1 to 3 are visited in that order, so supported modules come first in the result.
		for (int col = 0; col < 3; col++) {
			String[] typeModules = getModules(type, col+1);
			for (int m = 0; m < typeModules.length; m++) {
				// No duplicates, please !
				if (collector.contains(typeModules[m])) {
					continue;
				}
				
				// Must match tag !
				String[] modTags = getModuleTags(typeModules[m]);
				for (int t = 0; t < modTags.length; t++) {
					// Tags are compared as exact strings, so the case and padding must match
					// MODULES.
					if (modTags[t].equals(tag)) {
						collector.addElement(typeModules[m]);
						break;
					}
				}
			}
		}
		
		// Flatten
		String[] result = new String[collector.size()];
		// Copies the collected module names into a String array in order.
		for (int i = 0; i < result.length; i++) {
			result[i] = (String)collector.elementAt(i);
		}
		
		return result;
	}

	/**
	 * Looks the module up by exact name; an unknown name gives an empty array.
	 */
	public static String[] getModuleTags(String module) {
		for (int m = 0; m < MODULES.length; m++) {
			if (MODULES[m][0][0].equals(module)) {
				
				// Row 0 is the header, so the tags are rows 1 onwards, kept in table order.
				String[] result = new String[MODULES[m].length - 1];
				for (int i = 1; i < MODULES[m].length; i++) {
					result[i-1] = MODULES[m][i][0];
				}
				return result;
			}
		}
		
		return new String[0];
	}

	/**
	 * Returns the type column, e.g. "1", "2C" or "3". "0" means that the module or the tag was not
	 * found.
	 */
	public static String getModuleTagType(String tag, String module) {
		for (int m = 0; m < MODULES.length; m++) {
			if (MODULES[m][0][0].equals(module)) {
				for (int i = 1; i < MODULES[m].length; i++) {
					if (MODULES[m][i][0].equals(tag)) {
						return MODULES[m][i][1];
					}
				}
				// Only the first module with a matching name is searched.
				break;
			}
		}
		
		return "0";
	}

	/**
	 * Returns the condition text, such as "if [0x0008][0x1120] present", or null when the row has
	 * none or nothing matches.
	 */
	public static String getModuleTagRule(String tag, String module) {
		for (int m = 0; m < MODULES.length; m++) {
			if (MODULES[m][0][0].equals(module)) {
				for (int i = 1; i < MODULES[m].length; i++) {
					if (MODULES[m][i][0].equals(tag)) {
						// Condition text exists only on rows with a third entry.
						if (MODULES[m][i].length > 2) {
							return MODULES[m][i][2];
						}
						return null;
					}
				}
				break;
			}
		}
		
		return null;
	}

	/**
	 * Gathers tags whose type column equals rule from every module supported for type. A tag
	 * required by two modules is listed twice. For "NM" and "1", "[0x0028][0x0002]" appears twice,
	 * once from "Image Pixel Module" and once from "NM Image Pixel Module".
	 */
	public static String[] getAllTagsOfType(String type, String rule) {
		String[] none = new String[0];
		if (type == null || rule == null) {
			return none;
		}
		
		// Only column 1 (supported) is used; forbidden and conditional modules are not searched.
		String[] modules = getModules(type, 1);
		if (modules == null || modules.length == 0) {
			return none;
		}
		
		String[] tags;
		Vector collector = new Vector<Object>();
		
		for (int m = 0; m < modules.length; m++) {
			tags = getModuleTags(modules[m]);
			
			if (tags == null) {
				continue;
			}
			
			for (int i = 0; i < tags.length; i++) {
				// getModuleTagType scans the module again for each tag, and if a tag is repeated
				// within one module, its first row's type counts.
				if (rule.equals(getModuleTagType(tags[i], modules[m]))) {
					collector.addElement(tags[i]);
				}
			}
		}
		
		// Flatten
		tags = new String[collector.size()];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = (String)collector.elementAt(i);
		}
		
		return tags;
	}

	public static String[] getAllAliases(String dicomTag) {
		// Trims and lowercases with NCaseUI.getSystemLocale(), since every alias in ALIASES is
		// lowercase.
		String id = dicomTag.trim().toLowerCase(NCaseUI.getSystemLocale());
		
		for (int i = 0; i < ALIASES.length; i++) {
			for (int a = 0; a < ALIASES[i].length; a++) {
				// The first match in row order wins and the whole table row is returned, not a
				// copy.
				if (ALIASES[i][a].equals(id)) {
					return ALIASES[i];
				}
				// Input in tag form is compared only with row keys: the loop breaks after index 0,
				// so entries written in tag form further along a row are never matched here.
				if (id.startsWith("[0x")) {
					break;
				}
			}
		}
		
		// With no match, the trimmed and lowercased input comes back alone, so "Foo" gives
		// {"foo"}.
		String[] result = new String[1];
		result[0] = id;
		
		return result;
	}

	public static String getDicomName(String dicomTag) {
		// Short forms are handled before aliases, so "8,18" becomes "[0x0008][0x0018]" even though
		// it is not in ALIASES.
		if (isShortFormTag(dicomTag)) {
			return shortFormToLong(dicomTag);
		} else {
			// Element 0 is the row key for a known alias, or the lowercased input otherwise.
			return getAllAliases(dicomTag)[0];
		}
	}


	/**
	 * is the tag refer to confidential information that
	 * should not be exported insecure, or the document cannot
	 * be "anonymously exported"
	 *
	 * @param tag  the unique string identifier of the dicom node.
	 * @return true if it hold confidential information.
	 */
	public static boolean isConfidential(String tag)
	{
		// Any accepted spelling works: "dob", "10,30" and "[0x0010][0x0030]" all give true.
		String name=getDicomName(tag);
		for(int i=0; i<CONFIDENTIAL.length; i++)
		{
			// The comparison is exact against the two keys in CONFIDENTIAL.
			if(CONFIDENTIAL[i].equals(name)) return true;
		}
		return false;
	}

	/**
	 * Check if the given datum tag is a dicom date
	 *
	 * @param tag  tag string id of date node.
	 * @return true if the node is a dicom Date node.
	 */
	public static boolean isDate(String tag)
	{
		// The name is resolved first, so aliases work: "study date" maps to "[0x0008][0x0020]",
		// whose VR is "DA".
		return "DA".equals(getDicomType(getDicomName(tag)));
	}

	/**
	 * Check if the given datum tag is a dicom time
	 *
	 * @param tag  tag string id of Time node.
	 * @return true if the node is a dicom Time node.
	 */
	public static boolean isTime(String tag)
	{
		// "study time" resolves to "[0x0008][0x0030]", VR "TM", so it gives true.
		return "TM".equals(getDicomType(getDicomName(tag)));
	}

	/**
	 * Check if the given datum tag is a dicom name (string formated
	 * for firstname, middlename, last name, initial and prefix fields.
	 * @param tag  tag string id of PN node.
	 * @return true if the node is a dicom PN node.
	 */
	public static boolean isName(String tag)
	{
		// "referrer" resolves to "[0x0008][0x0090]", VR "PN", so it gives true.
		return "PN".equals(getDicomType(getDicomName(tag)));
	}

	/**
	 * Check if node is an address element
	 *
	 * @param tag  tag string id of the key-value node
	 * @return true if the subelements hold address related information.
	 */
	public static boolean isAddress(String tag)
	{
		// Resolution lets "address" and "referrers address" match as well as the raw keys.
		String name=getDicomName(tag);
		if("[0x0010][0x1040]".equals(name) /* addr */ ||
			"[0x0008][0x0092]".equals(name) /* country of res */)
			return true;
		return false;
	}

	/**
	 * Return an globally unique instance uid
	 *
	 * @param obj the object used as digest to create uniqueuid;
	 *            a hashcode of the object is used and timestamp.
	 * @return the new instance uid, at most 64 characters long.
	 */
	public static String uniqueInstanceID(Object obj)
	{
		// The identity hash and the millisecond clock are joined by a dot. A '-' from a negative
		// hash is turned into '0' further down.
		String uid=Integer.toString(System.identityHashCode(obj))+"."+
			Long.toString(System.currentTimeMillis());

		// Read before the increment at the end, so this call uses the current value.
		String nextStr=""+nextInstance;


		// COMPANY is read on every call, so setCompanyUID affects every later UID.
		String root=DicomDict.getCompanyUID()+".";
		uid=root+uid.replace('-','0');

		// Both branches make the total length even. With the default 26-character root, a 9-digit
		// hash and a 13-digit clock, uid is 49 characters. With nextStr "7" the sum is 50, so
		// "0.7" is added and the UID is 52 long. With "10" the sum is 51, so ".10" is added, again
		// 52.
		if(((uid.length()+nextStr.length()) & 1) == 1)
		{
			uid=uid+"."+nextStr;
		}
		else
		{
			uid=uid+"0."+nextStr;
		}

		// DICOM UIDs are limited to 64 characters. The company root is kept and the digits after
		// it are cut from the front, so the timestamp and counter survive and the length is 64.
		if(uid.length() > 64)
		{
			// Keeps the last 64 - root.length() characters, so the root plus the tail is exactly
			// 64. With a 41-character root and a 67-character UID, the last 23 characters are
			// kept.
			String tail=uid.substring(uid.length()-(64-root.length()));
			// A leading '.' or '0' in the tail is replaced by '1', so the digits after the root
			// never start with a dot or a zero.
			uid=root+(tail.startsWith(".") || tail.startsWith("0") ? "1"+tail.substring(1) : tail);
		}
		// Incremented after use, so the next call appends a different number.
		nextInstance++;
		return uid;
	}

	/**
	 * Return an globally unique uid, that is suitable for
	 * patient ids.
	 *
	 * @param obj the object used as digest to create uniqueuid;
	 *            a hashcode of the object is used and timestamp.
	 * @return the new patient id, prefixed with "99".
	 */
	public static String uniquePatientID(Object obj)
	{
		// Joins the identity hash, the clock and the counter with no separators, then adds one to
		// the counter.
		String patid=Integer.toString(System.identityHashCode(obj))+
			Long.toString(System.currentTimeMillis())+nextInstance;

		nextInstance++;
		// can only contain numbers...
		patid.replace('-','0');
		// Keeps the last 14 characters. With a 9-digit hash, a 13-digit clock and a one-digit
		// counter (23 characters), what remains is the clock plus the counter, and the result is
		// "99" plus 14, 16 characters in all.
		if(patid.length() > 14) patid=patid.substring(patid.length()-14);
		// The "99" prefix makes the result at most 16 characters long.
		return "99"+patid;
	}

	/**
	 * Return an globally unique uid, that is suitable for
	 * accession numbers, using the local host as digest.
	 *
	 * @return the new accession number.
	 */
	public static String uniqueAccessionNumber()
	{
		// falls back to the timestamp when the local host is not available
		Object obj=new Long(System.currentTimeMillis());
		// If the host lookup throws, the Long holding the clock value stays as obj.
		try
		{
			// Only the identity hash of this String object is used downstream, not its text.
			obj=InetAddress.getLocalHost().toString();
		}
		catch(Exception e) { }

		// The host string or the Long goes to the overload below as the hashed object.
		return uniqueAccessionNumber(obj);
	}

	/**
	 * Return an globally unique uid, that is suitable for
	 * accession number.
	 *
	 * @param obj the object used as digest to create uniqueuid;
	 *            a hashcode of the object is used and timestamp.
	 * @return the new accession number, at most 16 characters long.
	 */
	public static String uniqueAccessionNumber(Object obj)
	{
		// Draws from the same generator and counter as patient IDs, so an accession number and a
		// patient ID made in turn share the clock part but differ in the counter.
		String patid=uniquePatientID(obj);

		// Keeps the last 16 characters if the ID is longer.
		if(patid.length() > 16) patid=patid.substring(patid.length()-16);
		return patid;
	}

	/**
	 * Check if the given vr is a numerical vr.
	 *
	 * @param vr  the value representation
	 * @return yes if the vr is a numerical vr
	 */
	public static boolean isNumericalType(String vr)
	{
		// Exactly DS, IS, US, SS and UL count; null and every other VR, such as SL or FD, give
		// false.
		if(vr==null) return false;
		else if(vr.equals("DS")) return true;
		else if(vr.equals("IS")) return true;
		else if(vr.equals("US")) return true;
		else if(vr.equals("SS")) return true;
		else if(vr.equals("UL")) return true;
		return false;
	}

	/**
	 * Check if the given vr is a string vr.
	 *
	 * @param vr  the value representation
	 * @return yes if the vr is a string vr
	 */
	public static boolean isStringType(String vr)
	{
		// The 15 text VRs listed here give true. Binary VRs such as OB and US, and SQ, give false.
		if(vr==null) return false;
		else if(vr.equals("DS")) return true;
		else if(vr.equals("IS")) return true;
		else if(vr.equals("AS")) return true;
		else if(vr.equals("LO")) return true;
		else if(vr.equals("SH")) return true;
		else if(vr.equals("CS")) return true;
		else if(vr.equals("PN")) return true;
		else if(vr.equals("DA")) return true;
		else if(vr.equals("TM")) return true;
		else if(vr.equals("DT")) return true;
		else if(vr.equals("UI")) return true;
		else if(vr.equals("ST")) return true;
		else if(vr.equals("AE")) return true;
		else if(vr.equals("UT")) return true;
		else if(vr.equals("LT")) return true;

		return false;
	}

	/**
	 * Check if the given vr is a valid know dicom vr.
	 */
	public static boolean isValidVR(String vr)
	{
		// The 26 VRs listed here give true. Codes that IODS uses but that are not listed, such as
		// "VA" and "**", give false.
		if(vr==null) return false;
		else if(vr.equals("DS")) return true;
		else if(vr.equals("IS")) return true;
		else if(vr.equals("AS")) return true;
		else if(vr.equals("LO")) return true;
		else if(vr.equals("SH")) return true;
		else if(vr.equals("CS")) return true;
		else if(vr.equals("PN")) return true;
		else if(vr.equals("DA")) return true;
		else if(vr.equals("TM")) return true;
		else if(vr.equals("DT")) return true;
		else if(vr.equals("UI")) return true;
		else if(vr.equals("ST")) return true;
		else if(vr.equals("AE")) return true;
		else if(vr.equals("UT")) return true;
		else if(vr.equals("FD")) return true;
		else if(vr.equals("FL")) return true;
		else if(vr.equals("OB")) return true;
		else if(vr.equals("OW")) return true;
		else if(vr.equals("SQ")) return true;
		else if(vr.equals("UN")) return true;
		else if(vr.equals("SL")) return true;
		else if(vr.equals("UL")) return true;
		else if(vr.equals("SS")) return true;
		else if(vr.equals("US")) return true;
		else if(vr.equals("AT")) return true;
		else if(vr.equals("LT")) return true;
		return false;
	}

	/**
	 * Check if the given string is a valid UID: only digits and
	 * single dots.
	 */
	public static boolean isUID(String uid)
	{
		// A non-empty string of digits and single dots: "1.2.3" gives true, "1..2" and "1.a"
		// false. A leading or trailing dot, as in ".1", still passes, and the length is not
		// limited.
		if(uid==null || uid.length()<1) return false;
		// At lest 1 char
		if(uid.indexOf("..")>=0) return false;
		// Do not accept ".." occurences.

		for(int i=0; i<uid.length(); i++)
		{
			char c=uid.charAt(i);
			if(c=='.') continue;
			// Any character other than a digit or a dot rejects the whole string.
			if(c<'0' || c>'9') return false;
		}
		return true;
	}

	/**
	 * checks if this is a valid "Patient Orientation type" or not:
	 * three characters with a backslash in the middle.
	 */
	public static boolean isPatientOrientationCode(String orientation)
	{
		// Exactly three characters with a backslash in the middle. The other two characters are
		// not checked, so "A\P" and "1\2" both pass.
		if(orientation==null || orientation.length()!=3) return false;
		if(orientation.indexOf("\\")!=1) return false;
		return true;
	}

	/**
	 *
	 * try to decode a buffer using the given character set.
	 *
	 * @return if charset is not supported the uses default charset.
	 */
	public static String getDecodedString(byte [] buffer, String charset)
	{
		// Decodes the whole buffer; a null buffer throws at buffer.length.
		return getDecodedString(buffer, 0, buffer.length, charset);
	}
	/**
	 *
	 * try to decode a buffer using the given character set.
	 *
	 * @return if charset is not supported the uses default charset.
	 */
	public static String getDecodedString(byte [] buffer,
						  int off, int bufLen, String charset)
	{
		// A null charset skips straight to platform-default decoding.
		if(charset!=null)
		{
			try
			{
				// An unknown charset name throws UnsupportedEncodingException, which the catch
				// below handles.
				return new String(buffer, off, bufLen, charset);
			}
			catch(Exception e)
			{
				// Logs at trace level 3 with the bytes decoded in the platform default, then falls
				// through to the same default decoding.
				NCaseUI.trace("DicomDict",
					      ("getDecodedString using "+charset+
					       " Failed:"+e+
					       "<"+new String(buffer, off, bufLen)+">"),3);
			}
		}

			// Reached when charset is null or decoding with it failed.
			return new String(buffer, off, bufLen);

	}

	/**
	 * Is the given tag name to be decoded using the charset specified in the
	 * charset node.
	 */
	public static boolean isCharSetDependent(String tag)
	{
		// The VR comes from getDicomType, so an unknown odd-group tag with element 0x10 to 0xFF,
		// typed "LO", counts as charset-dependent, while a plain "UN" does not.
		String type=getDicomType(tag);
		if("PN".equals(type) ||
			"ST".equals(type) ||
			"LT".equals(type) ||
			"SH".equals(type) ||
			"UT".equals(type) ||
			"LO".equals(type)) return true;
		return false;
	}
	/**
	 * takes the type as parameter or any possible type value
	 * for that attribute.
	 */
	public static boolean hasExtendedLength(String vr)
	{
		// True only for OB, OW, SQ and UN; null and every other VR give false.
		if( "OB".equals(vr) ||
			"OW".equals(vr) ||
			"SQ".equals(vr) ||
			"UN".equals(vr))
			return true;

		return false;
	}
	/**
	 * return the company identifier used to create UID used in this vm
	 */
	public static String getCompanyUID()
	{
		// Returns the current root, as last set by setCompanyUID or the initial value.
		return COMPANY;
	}

	/**
	 * set the company identifier used to create UID used in this vm
	 */
	public static void setCompanyUID(String companyUID)
	{
		// The new root is used by every later uniqueInstanceID call in this JVM. A longer root
		// leaves fewer of the 64 characters for the generated part.
		COMPANY=companyUID;
	}

	/**
	 * This functions splits a list of attributes contained in a string
	 * onto a list of tag. The string is only split when its length is a
	 * multiple of the tag length.
	 *
	 * @param attrList  a list of attribute tags [0x0000][0x0000] concatenated
	 * @return a String array that in which the attrList has been split.
	 */
	public static String [] splitDicomTagList(String attrList)
	{
		// Cuts at fixed 16-character steps without checking each piece with isDicomTag.
		int len=attrList.length();
		// 16 is the length of one "[0xgggg][0xeeee]" tag.
		int tlen=16;
		String [] list;
		// A string of exactly 16 characters, or of any length that is not a multiple of 16, comes
		// back whole. A 48-character string is cut into three tags.
		if(len>tlen && (len%tlen)==0)
		{
			list=new String[len/tlen];
			for(int i=0; i<list.length; i++)
			{
				// Piece i covers characters 16*i up to 16*(i+1).
				list[i]=attrList.substring(i*tlen,(i+1)*tlen);
			}
		}
		else
		{
			// The single-element array holds the input unchanged.
			list=new String [] {attrList};
		}
		return list;
	}
}
