package ncase.query;

import java.util.Hashtable;

import ncase.util.DicomDict;
import ncase.util.ListFields;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.Sequence;
import ncase.util.SequenceItem;

/**
  * Does a DICOM 'Modality Worklist' query to a DICOM server and puts the
  * returned entries in this list model.
  */

public class DicomModalityWorklistModel extends DicomListModel {

  public static final String SCHEDULED_STATION_AE_TITLE = "Station AE";
  public static final String SCHEDULED_PROCEDURE_STEP_START_DATE    = "Scheduled Date";	
 public static final String SCHEDULED_PROCEDURE_STEP_START_TIME = "Scheduled Time";		
 public static final String SCHEDULED_PROCEDURE_STEP_LOCATION = "Scheduled Location";			
 public static final String MODALITY = "Modality";							
 public static final String SCHEDULED_PERFORMING_PHYSICIANS_NAME = "Performing Physician's Name";		
 public static final String SCHEDULED_PROCEDURE_STEP_ID = "Procedure Code";				
 public static final String SCHEDULED_PROTOCOL_CODE_VALUE	= "Scheduled Protocol Code Value";	 
 public static final String SCHEDULED_PROTOCOL_CODING_SCHEME_VERSION = "Scheduled Protocol Coding Scheme Version";	
 public static final String SCHEDULED_PROTOCOL_CODING_SCHEME_DESIGNATOR = "Scheduled Protocol Coding Scheme Designator";	
 public static final String SCHEDULED_PROTOCOL_CODE_MEANING = "Scheduled Protocol Code Meaning";		
 public static final String SCHEDULED_PROCEDURE_STEP_DESCRIPTION = "Scheduled Procedure Step Description";	
 public static final String REFERENCED_STUDY_SOP_CLASS_UID = "Referenced Study SOP Class UID";			
 public static final String REFERENCED_STUDY_SOP_INSTANCE_UID = "Referenced Study SOP Instance UID";		
 public static final String REQUESTED_PROCEDURE_COMMENTS = "Requested Procedure Comments";			
 public static final String REQUESTED_PROCEDURE_DESCRIPTION = "Requested Procedure Description";		
 public static final String REQUESTED_PROCEDURE_CODE_VALUE = "Requested Procedure Code Value";			
 public static final String REQUESTED_PROCEDURE_CODING_SCHEME_VERSION = "Requested Procedure Coding Scheme Version";	
 public static final String REQUESTED_PROCEDURE_CODING_SCHEME_DESIGNATOR = "Requested Procedure Coding Scheme Designator"; 
 public static final String REQUESTED_PROCEDURE_CODE_MEANING = "Requested Procedure Code Meaning"; 			
 public static final String REQUESTED_PROCEDURE_ID	= "Requested Procedure ID";				
 public static final String NAMES_OF_INTENDED_RECIPIENTS_OF_RESULTS = "Names of Intended recipients of results";	
 public static final String STUDY_INSTANCE_UID = "Study UID";				
 public static final String STUDY_DESCRIPTION = "Study Description";				
 public static final String STUDY_ID = "Study ID";						
 public static final String IMAGING_SERVICE_REQUEST_COMMENTS = "Imaging Service Request Comments";		
 public static final String ACCESSION_NUMBER = "Accession Number";					
 public static final String REQUESTING_PHYSICIAN = "Requesting Physician";				
 public static final String REQUESTING_SERVICE = "Requesting Service";				
 public static final String REFERRING_PHYSICIANS_NAME = "Referrer";
 public static final String ADMISSION_ID	= "Admission ID";						
 public static final String CURRENT_PATIENT_LOCATION = "Patient Location";					
 public static final String PATIENTS_NAME = "Patient Name";				      
 public static final String PATIENT_ID = "Patient ID";
 public static final String PATIENT_ADDRESS = "Address";					
 public static final String OTHER_PATIENT_IDS 	= "Other Patient IDs";					    
 public static final String PATIENTS_BIRTH_DATE = "DOB";  				      
 public static final String PATIENTS_SEX = "Sex";						        
 public static final String CONFIDENTIALITY_CONSTRAINT_ON_PATIENT_DATA = "Confidentiality constraint on patient data";		
 public static final String ETHNIC_GROUP   = "Ethnic Group";					  
 public static final String PATIENT_COMMENT = "Patient Comment";					  
 public static final String PATIENT_STATE	= "Patient State";						  
 public static final String PREGNANCY_STATUS = "Pregnancy Status";						
 public static final String MEDICAL_ALERTS = "Medical Alerts";					  
 public static final String ADDITIONAL_PATIENT_HISTORY = "Additional Patient History";			
 public static final String CONTRAST_ALLERGIES	= "Contrast Allergies";					
 public static final String PATIENT_WEIGHT = "Patient Weight";					  
 public static final String SPECIAL_NEEDS	= "Special Needs";						

  /* names to show for each default field in our list. */

  private static String[] defaultFieldNames = {
      PATIENTS_NAME, PATIENT_ID, OTHER_PATIENT_IDS, PATIENTS_BIRTH_DATE, PATIENTS_SEX, 
      SCHEDULED_STATION_AE_TITLE,
      SCHEDULED_PROCEDURE_STEP_START_DATE, 
      SCHEDULED_PROCEDURE_STEP_START_TIME,
      STUDY_ID,
      SCHEDULED_PROCEDURE_STEP_LOCATION,	
      MODALITY,
      SCHEDULED_PROCEDURE_STEP_ID,
      ACCESSION_NUMBER,
      REFERRING_PHYSICIANS_NAME,
      STUDY_DESCRIPTION,
      PATIENT_ADDRESS,
      STUDY_INSTANCE_UID,	
  };
  
  /** this is the width in chars of the fields of the list panels. */
    
  private static int[] fieldSizes = {
      48, 16, 32, 12, 8,
      16, 
      12,
      12,
      24,	
      24,
      16,
      16,
      16,
      24,
      64,
      128,
      64,
  };
  
  static {
      // getFieldLimits indexes fieldSizes by the name count, so unequal lengths would misalign
      // every range or overflow the array.
      if (defaultFieldNames.length != fieldSizes.length) throw new RuntimeException("Field arrays have unequals lengths.");
  }
  
  /** converts the field sizes into contiguous character ranges for the panel. */
  
  private static String[] getFieldLimits() {
    int count = 0;
    String[] s = new String[DicomModalityWorklistModel.defaultFieldNames.length];
    for (int i=0; i<s.length; i++) {
      // Each range is inclusive and starts where the previous one ended. For sizes 48, 16, 32 this
      // gives "0,47", "48,63", "64,95".
      s[i] = "" + count + "," + (count + DicomModalityWorklistModel.fieldSizes[i] - 1);
      count += DicomModalityWorklistModel.fieldSizes[i];
    }
    return s;
  }

  /** used by the panel to fill in some fields when starting a different view. */
  
  public void initFields() {
    initFields(DicomModalityWorklistModel.defaultFields, DicomModalityWorklistModel.defaultFieldNames);
  }

  /** character ranges ("start,end") of the default fields on the text lines in the panels. */
    
  public static String[] defaultFields = getFieldLimits();

  /**
    * Creates a Modality Worklist object of the hiearchy root level.
    * @param server String the particular Modality Worklist DICOM service to use
    */

  public DicomModalityWorklistModel(String server) {
    this(server, null);
  }

  /**
    * Creates a Modality Worklist object of the hiearchy root level.
    * @param server String the particular Modality Worklist DICOM service to use
    * @param options Hashtable any particular configuration parameters for the list itself
    */

  public DicomModalityWorklistModel(String server, Hashtable options) {
    super(server, options);
    setCanDeleteInstances(false);
  }

  /**
    * Returns the name of the query process.
    * @return String
    */

  public String getQueryProcess() { return "dicom_modality_worklist"; }

  /**
    * Returns the hierarchy level of this list.
    * @return int
    */

  public int getLevel() { return 2; }

  /**
    * Returns true, as the worklist entries are studies.
    * @return boolean
    */

  public boolean isStudyList() { return true; }

  /**
    * Returns false, as the lowest level of this hierarchy is 'study'.
    * @return boolean
    */

  public boolean isDataList() { return false; }

  /** worklist entries cannot be expanded. */

  public boolean isExpandable(String key) {
    return false;
  }

  /** worklist entries are not displayed as images. */

  public boolean isDisplayable(String key) {
    return false;
  }

  /** execute the query and put the results in this list model. */

  public void doQuery(String q) throws QueryException {
    long start = System.currentTimeMillis();
    setQuery(q);
    percentThru = 0;
    setUpdating(true);
    removeAllElements();
    Hashtable others = new Hashtable();

    // the query is either a date, partial inclusive range, or all

    String startDate = getParameter("[0x0040][0x0002]");
    // The scheduled start date takes precedence. The study date is the fallback, and "", "null" or
    // a lone "-" both mean no date filter.
    if (startDate == null || startDate.equals("null") || startDate.trim().length()==0 || startDate.trim().equals("-")) {
      startDate = getParameter("[0x0008][0x0020]");
      if (startDate == null || startDate.equals("null") || startDate.trim().length()==0 || startDate.trim().equals("-")) {
        startDate = "";
      }
    }
    if (startDate.indexOf("-")>0) {
      int i = startDate.indexOf("-");
      String s = startDate.substring(0,i);
      // A trailing dash ("20240101-") or differing halves form a range and are sent unchanged.
      // Equal halves ("20240101-20240101") collapse to the single date. A leading dash gives index
      // 0, which is not > 0, so "-20240101" is also sent unchanged.
      if (startDate.length()==i+1 || !s.equals(startDate.substring(i+1))) ; // is a range
      else { startDate = s; }  // is a date
    }

    // the modality, falling back to the other modality tag

    String modality = null;
    // With "Query.modality" true (the default), the single modality tag is preferred over the
    // modalities-in-study tag. With both options false, modality stays null and is put into the
    // sequence item as null.
    if (getServiceOptionBoolean("Query.modality",true)) {
      modality = getParameter("[0x0008][0x0060]");
      if (modality == null || modality.equals("null") || modality.trim().length()==0) {
        modality = getParameter("[0x0008][0x0061]");
        if (modality == null || modality.equals("null") || modality.trim().length()==0) {
          modality = ""; // any
        }
      }
    }
    else if (getServiceOptionBoolean("Query.modalities",true)) {
      modality = getParameter("[0x0008][0x0061]");
      if (modality == null || modality.equals("null") || modality.trim().length()==0) {
        modality = getParameter("[0x0008][0x0060]");
        if (modality == null || modality.equals("null") || modality.trim().length()==0) {
          modality = ""; // any
        }
      }
    }

    // [0x0040][0x0100] Scheduled Procedure Step Sequence with a single item

    Sequence seq = new Sequence("[0x0040][0x0100]");
    SequenceItem sItem = Sequence.createItem();
    seq.addItem(sItem);

    sItem.put("[0x0008][0x0060]", modality); // Modality

    // Empty values ask the server to return these attributes without filtering on them. Only
    // modality and start date constrain the match.
    sItem.put("[0x0032][0x1020]", new byte[0]);  // [0x0040][0x0100][0].[0x0032][0x1020] Scheduled Location
    sItem.put("[0x0040][0x0001]", new byte[0]);  // [0x0040][0x0100][0].[0x0040][0x0001] Scheduled Station AE Title
    sItem.put("[0x0040][0x0002]", startDate);    // [0x0040][0x0100][0].[0x0040][0x0002] Scheduled Procedure Step Start Date

    sItem.put("[0x0040][0x0003]", new byte[0]);  // [0x0040][0x0100][0].[0x0040][0x0003] Scheduled Procedure Step Start Time

    sItem.put("[0x0040][0x0011]", new byte[0]);  // [0x0040][0x0100][0].[0x0040][0x0011] Scheduled Procedure Step Location
    sItem.put("[0x0040][0x0006]", new byte[0]);  // [0x0040][0x0100][0].[0x0040][0x0006] Performing Physician Name
    sItem.put("[0x0040][0x0009]", new byte[0]);  // [0x0040][0x0100][0].[0x0040][0x0009] Scheduled Procedure Step Id
    sItem.put("[0x0040][0x0008]", new byte[0]);  // [0x0040][0x0100][0].[0x0040][0x0008] Scheduled Protocol Code Sequence
    sItem.put("[0x0040][0x0007]", new byte[0]);  // [0x0040][0x0100][0].[0x0040][0x0007] Scheduled Procedure Step Description

    // The sequence is encoded after all its items have been put, so later puts into sItem would
    // not reach the query.
    others.put("[0x0040][0x0100]", seq.getBytes());

    others.put("[0x0040][0x1400]", new byte[0]); // Requested Procedure Comments
    others.put("[0x0032][0x1060]", new byte[0]); // Requested Procedure Description
    others.put("[0x0032][0x1064]", new byte[0]); // Requested Procedure Code Sequence
    others.put("[0x0040][0x1001]", new byte[0]); // Requested Procedure ID
    others.put("[0x0040][0x1010]", new byte[0]); // Names of Intended recipients of results

    String studyUid = getParameter("[0x0020][0x000d]");
    if (studyUid == null || studyUid.equals("null") || studyUid.trim().length()==0) {
      studyUid = "";
    }
    // An empty string here is a universal match, not a filter on an empty UID.
    others.put("[0x0020][0x000d]", studyUid); // Study Instance UID

    others.put("[0x0008][0x1110]", new byte[0]); // Referenced Study Sequence

    others.put("[0x0040][0x2400]", new byte[0]); // Imaging Service Request Comments

    String accessionNumber = getParameter("[0x0008][0x0050]");
    if (accessionNumber == null || accessionNumber.equals("null") || accessionNumber.trim().length()==0) {
      accessionNumber = "";
    }                    
    others.put("[0x0008][0x0050]", accessionNumber); // Accession Number

    others.put("[0x0032][0x1032]", new byte[0]); // Requesting Physician
    others.put("[0x0032][0x1033]", new byte[0]); // Requesting Service
    others.put("[0x0008][0x0090]", new byte[0]); // Referring Physicians Name
    others.put("[0x0008][0x1030]", new byte[0]); // Study Description
    others.put("[0x0020][0x0010]", new byte[0]); // Study ID
    others.put("[0x0038][0x0010]", new byte[0]); // Admission ID
    others.put("[0x0038][0x0300]", new byte[0]); // Current Patient Location
    others.put("[0x0008][0x1120]", new byte[0]); // Referenced Patient Sequence

    String patientName = getParameter("[0x0010][0x0010]");
    if (patientName == null || patientName.equals("null") || patientName.trim().length()==0) {
      patientName = "";
    }
    others.put("[0x0010][0x0010]", patientName); // Patient Name
    String patientId = getParameter("[0x0010][0x0020]");
    if (patientId == null || patientId.equals("null") || patientId.trim().length()==0) {
      patientId = "";
    }
    others.put("[0x0010][0x0020]", patientId); // Patient ID

    others.put("[0x0010][0x1000]", new byte[0]); // Other patient IDs
    others.put("[0x0010][0x0030]", new byte[0]); // Patients birth date
    others.put("[0x0010][0x0040]", new byte[0]); // Patients sex
    others.put("[0x0040][0x3001]", new byte[0]); // Confidentiality constraint on patient data
    others.put("[0x0010][0x2160]", new byte[0]); // Ethnic Group
    others.put("[0x0010][0x4000]", new byte[0]); // Patient Comment
    others.put("[0x0010][0x1040]", new byte[0]); // Patient Address
    others.put("[0x0038][0x0500]", new byte[0]); // Patient State
    others.put("[0x0010][0x21c0]", new byte[0]); // Pregnancy Status
    others.put("[0x0010][0x2000]", new byte[0]); // Medical Alerts
    others.put("[0x0010][0x21b0]", new byte[0]); // Additional Patient History
    others.put("[0x0010][0x2110]", new byte[0]); // Contrast Allergies
    others.put("[0x0010][0x1030]", new byte[0]); // Patient Weight
    others.put("[0x0038][0x0050]", new byte[0]); // Special Needs

    try {
      percentThru = 1;
      openAssociation("1.2.840.10008.5.1.4.31", false); // Modality Worklist Information Model - FIND
      percentThru = 2;
      try {
        // Patient ID, patient name, date and study UID are also given as arguments, and the same
        // values are in others, so the two must be kept consistent.
        myService.find(
          patientId, patientName, startDate, 
          "",
          studyUid, // study instance uid
          null,
          1,
          false,
          others 
        );
        percentThru = 80;
        readQueryResults(myService); // appends results to listing
      }
      catch (Exception e) { 
        // Both failure paths reset progress, end updating and close the association before
        // throwing, so the panel never stays in the updating state.
        percentThru = 100;
        setUpdating(false);
        closeAssociation();
        lastQueryTook = ( System.currentTimeMillis() - start ) / 1000.0;
        throw new QueryException("DICOM modality worklist root query", e);
      }
    }
    catch (Exception e) {
       percentThru = 100;
       setUpdating(false);
       closeAssociation();
       lastQueryTook = ( System.currentTimeMillis() - start ) / 1000.0;
       throw new QueryException("DICOM Association failed", e);
    }

    // closeAssociation is reached only on success, because both catch blocks rethrow.
    closeAssociation();
    // The missing read right is recorded once by disabling deletion, and then the flag is reset
    // for the next query.
    if (!hasReadRights) { // without read rights, deleting is not allowed
      canDeleteInstances = false;
      hasReadRights = true;
    }
    percentThru = 100;
    setUpdating(false);
    lastQueryTook = ( System.currentTimeMillis() - start ) / 1000.0;
  }

  /** 
    put a modality worklist message item onto this list, built from the configured fields.
    if print, will also send to std.out for debugging purposes. */

  protected void addMessageItem(MessageItem msg, boolean print) {
    
    String item = "";

    ListFields fieldDefs = this.getFields(); // got from the panel configured parameters
    if (fieldDefs == null || fieldDefs.getNumberOfFields() < 1) {
      String s = msg.toLine();
      if (print) {System.out.println(s);}
      // With no configured fields, the raw message line is listed, and duplicates are dropped as
      // well.
      if (!this.contains(s)) { this.addElement(s); }
      return;
    }

    boolean found = false;
    for (int i=0; i<fieldDefs.getNumberOfFields(); i++) {
      String name = fieldDefs.getFieldNameAt(i); // got from the panel configured parameters
      int w = fieldDefs.getFieldWidthAt(i); // got from the panel configured parameters
      String tag = DicomDict.getDicomName(name);
      String s = null;
      String type = DicomDict.getDicomType(tag);
      try {
        // These display names map to attributes inside the first scheduled procedure step item,
        // not to top-level tags, so they are checked before the generic dictionary lookup.
        if ("scheduled date".equalsIgnoreCase(name)) {
          s = msg.getString("[0x0040][0x0100][0].[0x0040][0x0002]");
        }
        else if ("scheduled time".equalsIgnoreCase(name)) {
          s = msg.getString("[0x0040][0x0100][0].[0x0040][0x0003]");
          if (s != null) {
            // a time shorter than hhmmss is ambiguous
            if (s.length() < 6) {
              NCaseUI.trace("DicomModalityWorklistModel","doQuery found ambiguous start time="+s, 3);
            }
            s = NCaseUI.getNormalizedTime(s);
          }
        }
        else if ("station ae".equalsIgnoreCase(name)) {
          s = msg.getString("[0x0040][0x0100][0].[0x0040][0x0001]");
        }
        else if ("scheduled location".equalsIgnoreCase(name)) {
          s = msg.getString("[0x0040][0x0100][0].[0x0032][0x1020]");
        }
        else if ("modality".equalsIgnoreCase(name)) {
          s = msg.getString("[0x0040][0x0100][0].[0x0008][0x0060]");
        }
        else if ("procedure code".equalsIgnoreCase(name)) {
          s = msg.getString("[0x0040][0x0100][0].[0x0040][0x0009]");
        }
        else if (DicomDict.isStringType(type)) {
          s = msg.getString(tag);
          // If modalities-in-study is absent, the single modality tag is shown in its place.
          if ((s == null || "null".equals(s)) && "[0x0008][0x0061]".equals(tag)) {
            s = msg.getString("[0x0008][0x0060]");  // failover modality
          }
        }
        else if ("US".equals(type)) {
          s = ""+msg.getShort(tag);
        }
      }
      catch (Exception e) {
        // A field that fails to convert is logged and shown blank, so the rest of the line is
        // still built.
        NCaseUI.trace("DicomModalityWorkListModel","readQueryResults - item conversion failed "+type+" tag = "+tag+":"+e,2);
      }

      // A blank or absent value still takes its full padded width, so later columns stay aligned.
      if (s == null || "null".equals(s)) {
        s = "";
      }                    
      else { 
        found = true;
      }
      s = s.trim();

      item += ListFields.padField(s,w);
    }

    // If every configured field came back empty, the raw message line is used so the entry is not
    // shown as blank.
    if (!found) {
      item = msg.toLine();
    }
    if (print) {System.out.println(item);}
    // Identical lines are added only once, so exact duplicate results are collapsed.
    if (!this.contains(item)) { this.addElement(item); }
  }
}
