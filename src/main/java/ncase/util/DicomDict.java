package ncase.util;
import java.util.Hashtable;

/**
 * Holds DICOM attribute tags as fixed strings of the form "[0xGGGG][0xEEEE]", with the group first
 * and then the element, each as four hex digits. Tag groups are also given as plain ints. Callers
 * that look tags up by string compare the whole text. Because of that, padding and letter case
 * must match exactly. A tag built as "[0x0008][0x002A]" is not equal to ACQUISITION_DATETIME,
 * which is spelled "[0x0008][0x002a]". The static final String and int constants with literal
 * values are compile-time constants. Java copies them into calling classes, so changing one here
 * means recompiling every user.
 */
public final class DicomDict {

  /**
   * This is public, static and not final, so any class can reassign it at runtime. Reading it goes
   * through this class and triggers class initialization, unlike the inlined constants.
   */
  public static String COMPANY = "1.2.826.0.1.3680043.2.526";

  /**
   * This starts at 1 and is shared by every user of the class. Nothing in this class reads or
   * changes it, so any counting is up to the callers.
   */
  public static long nextInstance = 1;

  /** Default character set, taken from NCaseUI.getDefaultCharset(). */
  private static String defaultCharset = NCaseUI.getDefaultCharset();

  /**
   * This starts empty. Hashtable synchronizes each single call. A check followed by a put is still
   * two separate calls, though, and another thread can act in between. The raw type means keys and
   * values come back as Object and need casts.
   */
  private static Hashtable dictionary = new Hashtable();

  /**
   * These group numbers match the first half of the tag strings below. For example, PATIENT_GROUP
   * is 0x0010, which is 16 decimal, and it matches the "[0x0010]" prefix of PATIENT_NAME.
   * Comparing one against the other requires formatting the int as four hex digits.
   */
  public static final int COMMAND_GROUP = 0x0000;
  /**
   * In DICOM, group 0x0002 is the file meta information. The standard always encodes it as
   * explicit VR little endian, whatever transfer syntax the rest of the data set uses.
   */
  public static final int METAFILE_GROUP = 0x0002;
  public static final int DIRECTORY_GROUP = 0x0004;
  public static final int QUERY_GROUP = 0x0008;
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
  public static final int PRINT_GROUP = 0x2000;
  /**
   * Unlike the groups above, the RT groups and INTERPRETATION_GROUP are not final. Code can
   * reassign them, and each read fetches the current value instead of an inlined copy. The first
   * read also initializes this class, which runs NCaseUI.getDefaultCharset().
   */
  public static int RT_GROUP = 0x3002;
  public static int RT_DOSE_GROUP = 0x3004;
  public static int RT_ROI_GROUP = 0x3006;
  public static int RT_MEASURED_DOSE_GROUP = 0x3008;
  public static int RT_PLAN_GROUP = 0x300A;
  public static int RT_REFERENCE_GROUP = 0x300C;
  public static int RT_REVIEW_GROUP = 0x300E;
  public static int INTERPRETATION_GROUP = 0x4008;

  /**
   * Command group tags. In DICOM, element 0x0000 of a group holds that group's length in bytes.
   * The same pattern applies to GROUP2_SIZE, GROUP4_SIZE, GROUP7_SIZE and the other *_SIZE tags
   * below.
   */
  public static final String COMMAND_SIZE                   = "[0x0000][0x0000]";
  public static final String COMMAND_FUNCTION               = "[0x0000][0x0002]";
  public static final String COMMAND_REQ_CLASS_UID          = "[0x0000][0x0003]";
  public static final String COMMAND_TYPE                   = "[0x0000][0x0100]";
  public static final String COMMAND_ID                     = "[0x0000][0x0110]";
  public static final String COMMAND_SOURCE_ID              = "[0x0000][0x0120]";
  public static final String COMMAND_DEST_AE                = "[0x0000][0x0600]";
  public static final String COMMAND_PRIORITY               = "[0x0000][0x0700]";
  public static final String COMMAND_DATA_ATTACHED          = "[0x0000][0x0800]";
  public static final String COMMAND_STATUS                 = "[0x0000][0x0900]";
  public static final String COMMAND_ERROR_COMMENT          = "[0x0000][0x0902]";
  public static final String COMMAND_SOP_UID                = "[0x0000][0x1000]";
  public static final String COMMAND_SOP_INSTANCE_UID       = "[0x0000][0x1001]";
  public static final String COMMAND_EVENT_TYPE_ID          = "[0x0000][0x1002]";
  public static final String COMMAND_ATTRIBUTES             = "[0x0000][0x1005]";
  public static final String COMMAND_ACTION_TYPE_ID         = "[0x0000][0x1008]";
  public static final String COMMAND_REMAINING_OPS          = "[0x0000][0x1020]";
  public static final String COMMAND_COMPLETED_OPS          = "[0x0000][0x1021]";
  public static final String COMMAND_FAILED_OPS             = "[0x0000][0x1022]";
  public static final String COMMAND_WARNING_OPS            = "[0x0000][0x1023]";
  public static final String COMMAND_ORIGINATOR_AE          = "[0x0000][0x1030]";
  public static final String COMMAND_ORIGINATOR_ID          = "[0x0000][0x1031]";

  /**
   * File meta tags, all in group 0x0002, which is METAFILE_GROUP. META_TRANSFER_SYNTAX states how
   * the data set after this group is encoded.
   */
  public static final String GROUP2_SIZE                    = "[0x0002][0x0000]";
  public static final String META_VERSION                   = "[0x0002][0x0001]";
  public static final String META_SOP_CLASS_UID             = "[0x0002][0x0002]";
  public static final String META_SOP_INSTANCE_UID          = "[0x0002][0x0003]";
  public static final String META_TRANSFER_SYNTAX           = "[0x0002][0x0010]";
  public static final String META_IMPLEMENTATION_UID        = "[0x0002][0x0012]";
  public static final String META_IMPLEMENTATION_NAME       = "[0x0002][0x0013]";
  public static final String META_SRC_AE                    = "[0x0002][0x0016]";
  public static final String META_PRIVATE_INFO_UID          = "[0x0002][0x0100]";
  public static final String META_PRIVATE_INFO              = "[0x0002][0x0102]";

  /**
   * Directory tags in group 0x0004, which is DIRECTORY_GROUP. The record tags from 0x1400 onward
   * describe single directory records, not the file set as a whole.
   */
  public static final String GROUP4_SIZE                    = "[0x0004][0x0000]";
  public static final String FILE_SET_ID                    = "[0x0004][0x1130]";
  public static final String FILE_SET_DESCRIPTOR_FILE_ID    = "[0x0004][0x1141]";
  public static final String CHAR_SET_OF_DESCRIPTOR_FILE    = "[0x0004][0x1142]";
  public static final String ROOT_DIR_FIRST_RECORD          = "[0x0004][0x1200]";
  public static final String ROOT_DIR_LAST_RECORD           = "[0x0004][0x1202]";
  public static final String FILE_SET_FLAG                  = "[0x0004][0x1212]";
  public static final String DIRECTORY_RECORDS              = "[0x0004][0x1220]";
  public static final String NEXT_DIRECTORY_RECORD          = "[0x0004][0x1400]";
  public static final String RECORD_IN_USE_FLAG             = "[0x0004][0x1410]";
  public static final String SUB_DIRECTORY_RECORD           = "[0x0004][0x1420]";
  public static final String RECORD_TYPE                    = "[0x0004][0x1430]";
  public static final String REF_FILE_ID                    = "[0x0004][0x1500]";
  public static final String REF_FILE_SOP_CLASS             = "[0x0004][0x1510]";
  public static final String REF_FILE_SOP_INSTANCE          = "[0x0004][0x1511]";
  public static final String REF_FILE_TRANSFER_SYNTAX       = "[0x0004][0x1512]";

  /**
   * 0x0007 is an odd group number, which DICOM reserves for private tags. No group int above names
   * it, so code that walks only the named groups will not reach these tags.
   */
  public static final String GROUP7_SIZE                    = "[0x0007][0x0000]";
  public static final String PJ_ENCRYPTED_IOD               = "[0x0007][0x0005]";
  public static final String PJ_EDITED_DICOM_DATA           = "[0x0007][0x0013]";

  // Per-file and per-image metadata
  public static final String GROUP8_SIZE                    = "[0x0008][0x0000]";
  /**
   * This sits at element 0x0001, next to GROUP8_SIZE at 0x0000. It is a separate key and does not
   * share GROUP8_SIZE's string.
   */
  public static final String GROUP8_LENGTH                  = "[0x0008][0x0001]";
  public static final String SPECIFIC_CHARACTER_SET         = "[0x0008][0x0005]";
  public static final String IMAGE_TYPE                     = "[0x0008][0x0008]";
  public static final String RECOGNITION_CODE               = "[0x0008][0x0010]";
  public static final String INSTANCE_CREATION_DATE         = "[0x0008][0x0012]";
  public static final String INSTANCE_CREATION_TIME         = "[0x0008][0x0013]";
  public static final String INSTANCE_CREATOR_UID           = "[0x0008][0x0014]";
  public static final String SOP_CLASS                      = "[0x0008][0x0016]";
  public static final String SOP_INSTANCE_ID                = "[0x0008][0x0018]";
  public static final String STUDY_DATE                     = "[0x0008][0x0020]";
  public static final String SERIES_DATE                    = "[0x0008][0x0021]";
  public static final String ACQUISITION_DATE               = "[0x0008][0x0022]";
  public static final String IMAGE_DATE                     = "[0x0008][0x0023]";
  public static final String CURVE_DATE                     = "[0x0008][0x0025]";
  /**
   * Hex letters in element numbers are lowercase here and in CONTEXT_IDENTIFIER,
   * SERIES_DESCRIPTION, NUMBER_OF_VIEWS_IN_STAGE and the 0x21a0 to 0x21d0 patient tags. A key
   * built with uppercase letters will not match them.
   */
  public static final String ACQUISITION_DATETIME           = "[0x0008][0x002a]";
  public static final String STUDY_TIME                     = "[0x0008][0x0030]";
  public static final String SERIES_TIME                    = "[0x0008][0x0031]";
  public static final String ACQUISITION_TIME               = "[0x0008][0x0032]";
  public static final String IMAGE_TIME                     = "[0x0008][0x0033]";
  public static final String CURVE_TIME                     = "[0x0008][0x0035]";
  public static final String DATA_TYPE_RET                  = "[0x0008][0x0040]";
  public static final String DATA_SUB_TYPE                  = "[0x0008][0x0041]";
  public static final String ACCESSION_NUMBER               = "[0x0008][0x0050]";
  public static final String QUERY_LEVEL                    = "[0x0008][0x0052]";
  public static final String RETRIEVE_AE                    = "[0x0008][0x0054]";
  public static final String INSTANCE_AVAILABILITY          = "[0x0008][0x0056]";
  public static final String FAILED_INSTANCE_LIST           = "[0x0008][0x0058]";
  public static final String MODALITY                       = "[0x0008][0x0060]";
  public static final String MODALITIES_IN_STUDY            = "[0x0008][0x0061]";
  public static final String CONVERSION_TYPE                = "[0x0008][0x0064]";
  public static final String PRESENTATION_INTENT_TYPE       = "[0x0008][0x0068]";
  public static final String MANUFACTURER                   = "[0x0008][0x0070]";
  public static final String INSTITUTION_NAME               = "[0x0008][0x0080]";
  public static final String INSTITUTION_ADDRESS            = "[0x0008][0x0081]";
  public static final String INSTITUTION_CODE_SEQUENCE      = "[0x0008][0x0082]";
  public static final String REFERRING_PHYSICIAN            = "[0x0008][0x0090]";
  public static final String REFERRING_PHYSICIAN_ADDRESS    = "[0x0008][0x0092]";
  public static final String REFERRING_PHYSICIAN_TEL        = "[0x0008][0x0094]";
  public static final String REFERRING_PHYSICIAN_ID_SEQUENCE = "[0x0008][0x0096]";
  /**
   * The code sequence items CODE_VALUE, CODING_SCHEME and CODE_MEANING share group 0x0008. They
   * are usually nested inside the *_SEQUENCE tags, not set at top level.
   */
  public static final String CODE_VALUE                     = "[0x0008][0x0100]";
  public static final String CODING_SCHEME                  = "[0x0008][0x0102]";
  public static final String CODING_VERSION                 = "[0x0008][0x0103]";
  public static final String CODE_MEANING                   = "[0x0008][0x0104]";
  public static final String MAPPING_RESOURCE               = "[0x0008][0x0105]";
  public static final String CONTEXT_GRP_VERSION            = "[0x0008][0x0106]";
  public static final String CONTEXT_IDENTIFIER             = "[0x0008][0x010f]";
  public static final String TIMEZONE_OFFSET                = "[0x0008][0x0201]";
  public static final String STATION_NAME                   = "[0x0008][0x1010]";
  public static final String STUDY_DESCRIPTION              = "[0x0008][0x1030]";
  public static final String PROCEDURE_CODE_SEQUENCE        = "[0x0008][0x1032]";
  public static final String SERIES_DESCRIPTION             = "[0x0008][0x103e]";
  public static final String DEPARTMENT_NAME                = "[0x0008][0x1040]";
  public static final String PHYSICIANS_OF_RECORD           = "[0x0008][0x1048]";
  public static final String PERFORMING_PHYSICIAN           = "[0x0008][0x1050]";
  public static final String READING_PHYSICIAN              = "[0x0008][0x1060]";
  public static final String OPERATORS_NAME                 = "[0x0008][0x1070]";
  public static final String ADMITTING_DIAGNOSIS            = "[0x0008][0x1080]";
  public static final String MANUFACTURERS_MODEL            = "[0x0008][0x1090]";
  public static final String REFERENCED_STUDY_SEQUENCE      = "[0x0008][0x1110]";
  public static final String REFERENCED_STUDY_COMPONENT_SEQUENCE = "[0x0008][0x1111]";
  public static final String REFERENCED_SERIES_SEQUENCE     = "[0x0008][0x1115]";
  public static final String REFERENCED_PATIENT_SEQUENCE    = "[0x0008][0x1120]";
  /**
   * REFERENCED_OVERLAY_SEQUENCE and FILE_SET_ID both have element 0x1130 but sit in different
   * groups. Only the full string tells them apart.
   */
  public static final String REFERENCED_OVERLAY_SEQUENCE    = "[0x0008][0x1130]";
  public static final String REFERENCED_IMAGE_SEQUENCE      = "[0x0008][0x1140]";
  public static final String REFERENCED_CURVE_SEQUENCE      = "[0x0008][0x1145]";
  public static final String REFERENCED_SOP_CLASS_UID       = "[0x0008][0x1150]";
  public static final String REFERENCED_SOP_INSTANCE_UID    = "[0x0008][0x1155]";
  public static final String REFERENCED_FRAME_NUMBER        = "[0x0008][0x1160]";
  public static final String TRANSACTION_UID                = "[0x0008][0x1195]";
  public static final String FAILURE_REASON                 = "[0x0008][0x1197]";
  public static final String FAILED_SOP_SEQUENCE            = "[0x0008][0x1198]";
  public static final String REFERENCED_SOP_SEQUENCE        = "[0x0008][0x1199]";
  public static final String RELATED_SERIES_SEQUENCE        = "[0x0008][0x1250]";
  public static final String DERIVATION                     = "[0x0008][0x2111]";
  public static final String SOURCE_IMAGE_SEQUENCE          = "[0x0008][0x2112]";
  public static final String STAGE_NAME                     = "[0x0008][0x2120]";
  public static final String STAGE_NUMBER                   = "[0x0008][0x2122]";
  public static final String NUMBER_OF_STAGES               = "[0x0008][0x2124]";
  public static final String VIEW_NAME                      = "[0x0008][0x2127]";
  public static final String VIEW_NUMBER                    = "[0x0008][0x2128]";
  public static final String NUMBER_OF_EVENT_TIMERS         = "[0x0008][0x2129]";
  public static final String NUMBER_OF_VIEWS_IN_STAGE       = "[0x0008][0x212a]";
  public static final String EVENT_ELAPSED_TIMES            = "[0x0008][0x2130]";
  public static final String EVENT_TIMER_NAMES              = "[0x0008][0x2132]";
  public static final String START_TRIM                     = "[0x0008][0x2142]";
  public static final String STOP_TRIM                      = "[0x0008][0x2143]";
  public static final String RECOMMENDED_FRAME_RATE         = "[0x0008][0x2144]";
  public static final String ANATOMIC_REGION_SEQUENCE       = "[0x0008][0x2218]";
  public static final String PRIMARY_ANATOMIC_STRUCT_SEQ    = "[0x0008][0x2228]";
  public static final String FRAME_TYPE                     = "[0x0008][0x9007]";
  public static final String REF_IMAGE_EVIDENCE_SEQ         = "[0x0008][0x9092]";
  public static final String CREATOR_VERSION_UID            = "[0x0008][0x9123]";
  public static final String PIXEL_PRESENTATION             = "[0x0008][0x9205]";
  public static final String VOLUMETRIC_PROPERTIES          = "[0x0008][0x9206]";
  public static final String VOLUME_BASED_CALC_TECH         = "[0x0008][0x9207]";
  public static final String COMPLEX_IMAGE_COMPONENT        = "[0x0008][0x9208]";
  public static final String ACQUISITION_CONTRAST           = "[0x0008][0x9209]";

  /**
   * 0x0009 is an odd, private group. All the PJ_ tags below live in it, and no group int above
   * names it.
   */
  public static final String GROUP9_SIZE                    = "[0x0009][0x0000]";
  /**
   * In DICOM, element 0x0010 of a private group is the private creator. It holds the identifying
   * string that owns the private elements after it.
   */
  public static final String GROUP9_OWNER                   = "[0x0009][0x0010]";

  // Service elements.
  public static final String PJ_SERVICE_CONFIG              = "[0x0009][0x1000]";    // service configuration parameters
  /**
   * PJ_SERVICE_STATUS and PJ_SERVICE_RIGHTS follow PJ_SERVICE_CONFIG at consecutive elements.
   * Inserting a new tag between them would need an unused element number.
   */
  public static final String PJ_SERVICE_STATUS              = "[0x0009][0x1001]";
  public static final String PJ_SERVICE_RIGHTS              = "[0x0009][0x1002]";
  public static final String PJ_USER_CONFIG                 = "[0x0009][0x1003]";    // user configuration parameters

  // Match Criteria.
  public static final String PJ_MATCH_CRITERIA              = "[0x0009][0x1200]";    // search criteria for match query
  /**
   * This carries the fingerprints the match query is compared against. The criteria themselves sit
   * in PJ_MATCH_CRITERIA at 0x1200.
   */
  public static final String PJ_MATCH_FINGERPRINTS          = "[0x0009][0x1201]";    // fingerprints to match query with

  public static final String PJ_CLINICAL_DETAILS            = "[0x0009][0x2000]";

  // Thumbnail.
  public static final String PJ_THUMBNAIL                   = "[0x0009][0x3000]";
  public static final String PJ_THUMBNAIL_BACKGROUND        = "[0x0009][0x3001]";

  // Compression statistics:
  public static final String PJ_COMPRESSION_SCALE           = "[0x0009][0x3100]";
  public static final String PJ_COMPRESSION_CODEC           = "[0x0009][0x3101]";
  public static final String PJ_COMPRESSION_RATIO           = "[0x0009][0x3102]";    // ratio achieved by compressing this image

  /**
   * The PJ_ tags from 0x4000 to 0x4021 sit in one range of group 0x0009. The change date and time
   * are at 0x4020 and 0x4021, separate from the reason and author at 0x4001 and 0x4002.
   */
  public static final String PJ_IMPORT_FILE_ID              = "[0x0009][0x4000]";

  public static final String PJ_NAME_CHANGE_REASON          = "[0x0009][0x4001]";

  public static final String PJ_NAME_CHANGED_BY             = "[0x0009][0x4002]";
  public static final String PJ_NAME_CHANGED_DATE           = "[0x0009][0x4020]";
  public static final String PJ_NAME_CHANGED_TIME           = "[0x0009][0x4021]";

  /**
   * The report text parts run 0x5050 to 0x5053, and the delivery tags continue in the same range
   * up to 0x5060. Element numbers here are hex, so 0x5059 is followed by 0x505a, not by 0x5060.
   */
  public static final String PJ_REPORT_TEXT                 = "[0x0009][0x5050]";
  public static final String PJ_REPORT_TEXT_HEADLINE        = "[0x0009][0x5051]";
  public static final String PJ_REPORT_TEXT_BASETEXT        = "[0x0009][0x5052]";
  public static final String PJ_REPORT_TEXT_FREETEXT        = "[0x0009][0x5053]";

  // E-mail text.
  public static final String PJ_EMAIL_TEXT_SUBJECT          = "[0x0009][0x5054]";    // subject of the email
  public static final String PJ_EMAIL_TEXT_BODY             = "[0x0009][0x5055]";    // body text of the email

  public static final String PJ_EMAIL_ADDRESS               = "[0x0009][0x5056]";    // address to email this study to
  public static final String PJ_FAX_NUMBER                  = "[0x0009][0x5057]";    // number to fax this study to
  public static final String PJ_SMS_NUMBER                  = "[0x0009][0x5058]";    // number to sms this study text to
  public static final String PJ_SMS_TEXT                    = "[0x0009][0x5059]";    // sms text
  public static final String PJ_POST_ADDRESS                = "[0x0009][0x5060]";    // postal address

  /**
   * This is a private counterpart to the standard SOP tags. It is a separate key and does not
   * share a value with SOP_INSTANCE_ID, which is "[0x0008][0x0018]".
   */
  public static final String PJ_SOP_UID                     = "[0x0009][0x6001]";

  // Per-patient metadata
  public static final String GROUP10_SIZE                   = "[0x0010][0x0000]";
  public static final String PATIENT_NAME                   = "[0x0010][0x0010]";
  public static final String PATIENT_ID                     = "[0x0010][0x0020]";
  public static final String PATIENT_ID_ISSUER              = "[0x0010][0x0021]";
  /**
   * PATIENT_DOB and PATIENT_TOB are separate tags. A full birth moment needs both.
   */
  public static final String PATIENT_DOB                    = "[0x0010][0x0030]";
  public static final String PATIENT_TOB                    = "[0x0010][0x0032]";
  public static final String PATIENT_SEX                    = "[0x0010][0x0040]";
  public static final String OTHER_PATIENT_ID               = "[0x0010][0x1000]";
  public static final String OTHER_PATIENT_NAMES            = "[0x0010][0x1001]";
  public static final String OTHER_PATIENT_IDS_SEQ          = "[0x0010][0x1002]";
  public static final String PATIENT_AGE                    = "[0x0010][0x1010]";
  public static final String PATIENT_SIZE                   = "[0x0010][0x1020]";
  public static final String PATIENT_WEIGHT                 = "[0x0010][0x1030]";
  public static final String PATIENT_ADDRESS                = "[0x0010][0x1040]";
  public static final String INSURANCE_PLAN_ID              = "[0x0010][0x1050]";
  public static final String MILITARY_RANK                  = "[0x0010][0x1080]";
  public static final String MEDICAL_RECORD_LOCATOR         = "[0x0010][0x1090]";
  public static final String MEDICAL_ALERTS                 = "[0x0010][0x2000]";
  public static final String CONTRAST_ALLERGIES             = "[0x0010][0x2110]";
  public static final String PATIENT_PHONE_NUMBERS          = "[0x0010][0x2154]";
  public static final String ETHNIC_GROUP                   = "[0x0010][0x2160]";
  public static final String PATIENT_OCCUPATION             = "[0x0010][0x2180]";
  /**
   * This uses a lowercase element number, "0x21a0". Build lookup keys for it with lowercase hex.
   */
  public static final String SMOKING_STATUS                 = "[0x0010][0x21a0]";
  public static final String ADDITIONAL_PATIENT_HISTORY     = "[0x0010][0x21b0]";
  public static final String PREGNANCY_STATUS               = "[0x0010][0x21c0]";
  public static final String LAST_MENSTRUAL_DATE            = "[0x0010][0x21d0]";
  public static final String PATIENT_SPECIES_DESCRIPTION    = "[0x0010][0x2201]";
  public static final String PATIENT_SPECIES_CODE_SEQ       = "[0x0010][0x2202]";
  public static final String PATIENT_SEX_NEUTERED           = "[0x0010][0x2203]";
  public static final String PATIENT_BREED_DESCRIPTION      = "[0x0010][0x2292]";
  public static final String PATIENT_BREED_CODE_SEQ         = "[0x0010][0x2293]";
  public static final String BREED_REGISTRATION_SEQ         = "[0x0010][0x2294]";
  public static final String BREED_REGISTRATION_NUM         = "[0x0010][0x2295]";
  public static final String BREED_REGISTRY_CODE_SEQ        = "[0x0010][0x2296]";
  public static final String RESPONSIBLE_PERSON             = "[0x0010][0x2297]";
  public static final String RESPONSIBLE_PERSON_ROLE        = "[0x0010][0x2298]";
  public static final String RESPONSIBLE_ORGANIZATION       = "[0x0010][0x2299]";
  public static final String PATIENT_COMMENTS               = "[0x0010][0x4000]";

  // Acquisition Parameters
  public static final String GROUP18_SIZE                   = "[0x0018][0x0000]";
  /**
   * Acquisition tags, all in group 0x0018, which is ACQUISITION_GROUP.
   */
  public static final String CONTRAST_BOLUS_AGENT           = "[0x0018][0x0010]";
  public static final String CONTRAST_BOLUS_AGENT_SEQUENCE  = "[0x0018][0x0012]";
  public static final String CONTRAST_BOLUS_ROUTE_SEQUENCE  = "[0x0018][0x0014]";
  public static final String BODY_PART_EXAMINED             = "[0x0018][0x0015]";
  public static final String SCANNING_SEQUENCE              = "[0x0018][0x0020]";
  public static final String SEQUENCE_VARIANT               = "[0x0018][0x0021]";
  public static final String SCAN_OPTIONS                   = "[0x0018][0x0022]";
  public static final String MR_ACQ_TYPE                    = "[0x0018][0x0023]";
  public static final String SEQUENCE_NAME                  = "[0x0018][0x0024]";
  public static final String ANGIO_FLAG                     = "[0x0018][0x0025]";
  public static final String INTERVENTION_DRUG_SEQUENCE     = "[0x0018][0x0026]";
  public static final String INTERVENTION_DRUG_DOSE         = "[0x0018][0x0028]";
  public static final String ADDITIONAL_DRUG_SEQUENCE       = "[0x0018][0x002a]";
  public static final String RADIONUCLIDE                   = "[0x0018][0x0030]";
  public static final String RADIOPHARMACEUTICAL            = "[0x0018][0x0031]";
  public static final String INTERVENTION_DRUG              = "[0x0018][0x0034]";
  public static final String INTERVENTION_DRUG_START        = "[0x0018][0x0035]";
  public static final String CINE_RATE                      = "[0x0018][0x0040]";
  public static final String SLICE_THICKNESS                = "[0x0018][0x0050]";
  /**
   * KVP is kept as the tag's own short name and is not spelled out.
   */
  public static final String KVP                            = "[0x0018][0x0060]";
  public static final String TOTAL_COUNTS                   = "[0x0018][0x0070]";
  public static final String ACQ_TERMINATION                = "[0x0018][0x0071]";
  public static final String EFFECTIVE_SERIES_DURATION      = "[0x0018][0x0072]";
  public static final String ACQ_START_CONDITION            = "[0x0018][0x0073]";
}
