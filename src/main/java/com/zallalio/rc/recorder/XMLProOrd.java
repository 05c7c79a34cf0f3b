/*
 * Defines a fixed set of string constants, beginning with "ProductionOrder", that name elements,
 * the attributes under each element, and for many attributes the allowed values. Each _V array is
 * paired with a _D int that gives a position in that array, so a caller reads the text as
 * X_V[X_D]. For example, PROORD_RT_ATT_PRI_V[PROORD_RT_ATT_PRI_D] yields "Normal". A few _D
 * constants are strings rather than indexes, and attributes with no _V array have no fixed list.
 * The class has no methods and every field is static final, so there is no call order to follow;
 * the one rule is that each int index must stay within the length of its array.
 */
package com.zallalio.rc.recorder;

/**
 * Holds only public static final fields and no methods, so values are read through the class name
 * and an instance carries nothing useful.
 */
public class XMLProOrd {

    /**
     * Constants sharing the PROORD_RT stem form one group: the element string here, then its
     * attribute names, each optionally followed by a value array and a paired selector.
     */
    public static final String PROORD_RT = "ProductionOrder" ;
    public static final String PROORD_RT_ATT_OID = "OrderId" ;
    public static final String PROORD_RT_ATT_CID = "ClientId" ;
    public static final String PROORD_RT_ATT_IMH = "ImagerHost" ;
    public static final String PROORD_RT_ATT_EXI = "ExternalImage" ;

    /**
     * Every true/false array in this class puts "true" at index 0 and "false" at index 1. The
     * selector of 1 on the next line therefore picks "false".
     */
    public static final String[] PROORD_RT_ATT_EXI_V = { "true", "false" } ;
    public static final int PROORD_RT_ATT_EXI_D = 1 ;

    public static final String PROORD_RT_ATT_LID = "LogonId" ;
    public static final String PROORD_RT_ATT_ORG = "Originator" ;

    /**
     * Unlike the int selectors, this _D holds the attribute text itself, "Pukka-j", so it is used
     * directly rather than as an array position.
     */
    public static final String PROORD_RT_ATT_ORG_D = "Pukka-j" ;

    public static final String PROORD_RT_ATT_PRI = "Priority" ;

    /**
     * The selector of 1 picks "Normal", the middle entry. Reordering this array would silently
     * change which text the unchanged index 1 selects.
     */
    public static final String[] PROORD_RT_ATT_PRI_V = { "Low", "Normal", "High" } ;
    public static final int PROORD_RT_ATT_PRI_D = 1 ;

    public static final String PROORD_RT_ATT_CPY = "Copies" ;

    /**
     * The value is the string "1", not an int, so a caller needing a count must parse it.
     */
    public static final String PROORD_RT_ATT_CPY_D = "1" ;

    public static final String PROORD_RT_ATT_EAD = "EmailAddress" ;
    public static final String PROORD_RT_ATT_SIR = "SimulateRecording" ;

    public static final String[] PROORD_RT_ATT_SIR_V = { "true", "false" } ;
    public static final int PROORD_RT_ATT_SIR_D = 1 ;

    public static final String PROORD_RT_ATT_SIP = "SimulatePrinting" ;

    public static final String[] PROORD_RT_ATT_SIP_V = { "true", "false" } ;
    public static final int PROORD_RT_ATT_SIP_D = 1 ;
    /**
     * This attribute has no paired value array, so its content is unconstrained by this class. The
     * same holds for every other attribute name that lacks a _V constant.
     */
    public static final String PROORD_RT_ATT_CTF = "CD_Text_Filename" ;

    public static final String PROORD_RT_ATT_REF = "ReferencedSet" ;

    /**
     * The PROORD_EM_L1 group starts here. Each element string is followed by its own attribute
     * constants.
     */
    public static final String PROORD_EM_L1_MED = "Media" ;
    public static final String PROORD_EM_L1_MED_ATT_TYP = "Type" ;

    /**
     * Ten media type strings follow. The selector 0 on the next lines picks "CDR", the first
     * entry.
     */
    public static final String[] PROORD_EM_L1_MED_ATT_TYP_V = { "CDR", "DVDR", "DVDR-DL", "SOQ_CDR", "SOQ_DVDR",
            "SOQ_DVDR-DL", "DVDR-HD", "DVDR-BD", "DVDR-HD-DL", "DVDR-BD-DL" } ;
    public static final int PROORD_EM_L1_MED_ATT_TYP_D = 0 ;
    public static final String PROORD_EM_L1_MED_ATT_SIZ = "Size" ;

    /**
     * Six size strings; the selector 0 picks "120mm".
     */
    public static final String[] PROORD_EM_L1_MED_ATT_SIZ_V = { "120mm", "80mm", "63mm", "61mm", "58mm", "59x85mm" } ;
    public static final int PROORD_EM_L1_MED_ATT_SIZ_D = 0 ;

    public static final String PROORD_EM_L1_TAG = "Target" ;
    public static final String PROORD_EM_L1_TAG_ATT_CLS = "Cluster" ;

    /**
     * The Cluster and Server selectors are plain strings ("DefaultProductionCluster" and "ANY")
     * rather than indexes into a list.
     */
    public static final String PROORD_EM_L1_TAG_ATT_CLS_D = "DefaultProductionCluster" ;

    public static final String PROORD_EM_L1_TAG_ATT_SER = "Server" ;

    public static final String PROORD_EM_L1_TAG_ATT_SER_D = "ANY" ;

    public static final String PROORD_EM_L1_TAG_ATT_LIN = "Line" ;

    /**
     * "ANY" sits at index 0 and "1" through "4" at indexes 1 to 4, so index n selects the text of
     * n for n from 1 to 4 (index 3 gives "3"). The selector 0 gives "ANY".
     */
    public static final String[] PROORD_EM_L1_TAG_ATT_LIN_V = { "ANY", "1", "2", "3", "4" } ;
    public static final int PROORD_EM_L1_TAG_ATT_LIN_D = 0 ;
    public static final String PROORD_EM_L1_IOT = "InOut" ;
    public static final String PROORD_EM_L1_IOT_ATT_INB = "InputBin" ;

    /**
     * The same layout as the Line list, held in a separate array. Editing one list does not affect
     * the other.
     */
    public static final String[] PROORD_EM_L1_IOT_ATT_INB_V = { "ANY", "1", "2", "3", "4" } ;
    public static final int PROORD_EM_L1_IOT_ATT_INB_D = 0 ;

    public static final String PROORD_EM_L1_IOT_ATT_OMS = "OutputMailslot" ;
    public static final String PROORD_EM_L1_CUS = "Customize" ;
    public static final String PROORD_EM_L1_CUS_ATT_UST = "UserType" ;
    public static final String PROORD_EM_L1_CUS_ATT_USD = "UserData" ;
    public static final String PROORD_EM_L1_ACT = "Action" ;
    /**
     * The PROORD_EM_L2 group starts here.
     */
    public static final String PROORD_EM_L2_REC = "Record" ;
    public static final String PROORD_EM_L2_RED = "Read" ;
    public static final String PROORD_EM_L2_RED_ATT_RSP = "ReadSpeed" ;

    /**
     * Six entries; the selector 0 picks "Unspecified". This list contains "3" and differs from the
     * other ReadSpeed list further down.
     */
    public static final String[] PROORD_EM_L2_RED_ATT_RSP_V = { "Unspecified", "1", "3", "4", "8", "Maximum" } ;
    public static final int PROORD_EM_L2_RED_ATT_RSP_D = 0 ;
    public static final String PROORD_EM_L2_LAB = "Label" ;
    public static final String PROORD_EM_L2_LAB_ATT_FNA = "Filename" ;
    /**
     * PerfectPrintAngle has no value list.
     */
    public static final String PROORD_EM_L2_LAB_ATT_PPA = "PerfectPrintAngle" ;

    /**
     * The array and its selector are declared before the DeleteOnCompletion name constant they go
     * with. All three are compile-time constants, so declaration order has no effect. The selector
     * 1 gives "false".
     */
    public static final String[] PROORD_EM_L2_LAB_ATT_DOC_V = { "true", "false" } ;
    public static final int PROORD_EM_L2_LAB_ATT_DOC_D = 1 ;
    public static final String PROORD_EM_L2_LAB_ATT_DOC = "DeleteOnCompletion" ;
    public static final String PROORD_EM_L2_COL = "Collate" ;
    public static final String PROORD_EM_L2_CPY = "Copy" ;
    public static final String PROORD_EM_L2_CPY_ATT_DIS = "DisplayMap" ;

    public static final String[] PROORD_EM_L2_CPY_ATT_DIS_V = { "true", "false" } ;
    public static final int PROORD_EM_L2_CPY_ATT_DIS_D = 1 ;
    public static final String PROORD_EM_L2_CPY_ATT_DAO = "ForceDAO" ;

    public static final String[] PROORD_EM_L2_CPY_ATT_DAO_V = { "true", "false" } ;
    public static final int PROORD_EM_L2_CPY_ATT_DAO_D = 1 ;
    public static final String PROORD_EM_L2_CPY_ATT_RAW = "RawMode" ;

    public static final String[] PROORD_EM_L2_CPY_ATT_RAW_V = { "true", "false" } ;
    public static final int PROORD_EM_L2_CPY_ATT_RAW_D = 1 ;
    public static final String PROORD_EM_L2_CPY_ATT_CDG = "CD-G" ;

    public static final String[] PROORD_EM_L2_CPY_ATT_CDG_V = { "true", "false" } ;
    public static final int PROORD_EM_L2_CPY_ATT_CDG_D = 1 ;
    public static final String PROORD_EM_L2_CPY_ATT_VCS = "VerifyChecksum" ;
    /**
     * This constant has the same text, "ReadSpeed", as PROORD_EM_L2_RED_ATT_RSP but its own list.
     * Its selector 4 picks "Maximum", the last of five entries, while the Read list's selector 0
     * picks "Unspecified". The attribute text alone does not tell which list applies.
     */
    public static final String PROORD_EM_L2_CPY_ATT_RES = "ReadSpeed" ;

    public static final String[] PROORD_EM_L2_CPY_ATT_RES_V = { "1", "2", "4", "8", "Maximum" } ;
    public static final int PROORD_EM_L2_CPY_ATT_RES_D = 4 ;
    /**
     * Equal in text to PROORD_EM_L3_DES, so comparing a name string against either constant gives
     * the same result.
     */
    public static final String PROORD_EM_L2_DES = "Destroy" ;
    /**
     * The text "VolumeId" is also the value of the element constant PROORD_EM_L5_VLI, so this
     * attribute name and that element name are the same string.
     */
    public static final String PROORD_EM_L2_DES_ATT_VID = "VolumeId" ;
    /**
     * The PROORD_EM_L3 group starts here. Several elements in it reuse the attribute text
     * "Filename" under separate constants.
     */
    public static final String PROORD_EM_L3_WRT = "WriteTrack" ;
    public static final String PROORD_EM_L3_WRT_ATT_FNA = "Filename" ;
    public static final String PROORD_EM_L3_WRT_ATT_RTN = "ReservedTrackNumber" ;
    public static final String PROORD_EM_L3_WRT_ATT_DAR = "DeleteAfterRecording" ;

    public static final String[] PROORD_EM_L3_WRT_ATT_DAR_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_WRT_ATT_DAR_D = 1 ;
    public static final String PROORD_EM_L3_WRD = "WriteDDP" ;
    public static final String PROORD_EM_L3_WRD_ATT_DIN = "DirectoryName" ;
    public static final String PROORD_EM_L3_WRD_ATT_APP = "Appendable" ;

    public static final String[] PROORD_EM_L3_WRD_ATT_APP_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_WRD_ATT_APP_D = 1 ;
    public static final String PROORD_EM_L3_FIX = "Fixate" ;
    public static final String PROORD_EM_L3_FIX_ATT_TYP = "Type" ;

    /**
     * Six fixation type strings; the selector 0 picks "TAO".
     */
    public static final String[] PROORD_EM_L3_FIX_ATT_TYP_V = { "TAO", "SAO", "SAO_Segmented", "TAO_Segmented", "Raw",
            "Skip" } ;
    public static final int PROORD_EM_L3_FIX_ATT_TYP_D = 0 ;
    public static final String PROORD_EM_L3_FIX_ATT_FIN = "Final" ;

    public static final String[] PROORD_EM_L3_FIX_ATT_FIN_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_FIX_ATT_FIN_D = 1 ;
    public static final String PROORD_EM_L3_FIX_ATT_UPC = "UPC_EAN" ;
    public static final String PROORD_EM_L3_RET = "ReserveTrack" ;
    public static final String PROORD_EM_L3_RET_ATT_NOB = "NumberOfBlocks" ;
    public static final String PROORD_EM_L3_WRC = "WriteDisc" ;
    public static final String PROORD_EM_L3_WRC_ATT_FNA = "Filename" ;
    public static final String PROORD_EM_L3_MAP = "Map" ;
    public static final String PROORD_EM_L3_MAP_ATT_FNA = "Filename" ;
    public static final String PROORD_EM_L3_MAP_ATT_GBC = "GetBarcode" ;

    public static final String[] PROORD_EM_L3_MAP_ATT_GBC_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_MAP_ATT_GBC_D = 1 ;
    public static final String PROORD_EM_L3_MAP_ATT_FDM = "FullDiscMap" ;

    public static final String[] PROORD_EM_L3_MAP_ATT_FDM_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_MAP_ATT_FDM_D = 1 ;
    public static final String PROORD_EM_L3_MAP_ATT_QUK = "Quick" ;

    public static final String[] PROORD_EM_L3_MAP_ATT_QUK_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_MAP_ATT_QUK_D = 1 ;
    public static final String PROORD_EM_L3_RTK = "ReadTrack" ;
    public static final String PROORD_EM_L3_RTK_ATT_FNA = "Filename" ;
    public static final String PROORD_EM_L3_RTK_ATT_TRN = "TrackNumber" ;
    public static final String PROORD_EM_L3_RTK_ATT_PRH = "PrefixHeader" ;

    public static final String[] PROORD_EM_L3_RTK_ATT_PRH_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_RTK_ATT_PRH_D = 1 ;
    public static final String PROORD_EM_L3_RTK_ATT_DES = "Description" ;
    public static final String PROORD_EM_L3_RTK_ATT_RPR = "ReadPregap" ;

    public static final String[] PROORD_EM_L3_RTK_ATT_RPR_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_RTK_ATT_RPR_D = 1 ;
    public static final String PROORD_EM_L3_RTK_ATT_RNP = "ReadNextPregap" ;

    public static final String[] PROORD_EM_L3_RTK_ATT_RNP_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_RTK_ATT_RNP_D = 1 ;
    public static final String PROORD_EM_L3_RTK_ATT_BLS = "BlockSize" ;

    /**
     * "default" sits at index 0, followed by three numeric strings; the selector 0 picks
     * "default". PROORD_EM_L3_RDS_ATT_BLS_V holds the same entries as a separate array.
     */
    public static final String[] PROORD_EM_L3_RTK_ATT_BLS_V = { "default", "2352", "2368", "2448" } ;
    public static final int PROORD_EM_L3_RTK_ATT_BLS_D = 0 ;
    public static final String PROORD_EM_L3_RTK_ATT_EIF = "ExtractISOFiles" ;

    public static final String[] PROORD_EM_L3_RTK_ATT_EIF_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_RTK_ATT_EIF_D = 1 ;
    public static final String PROORD_EM_L3_PVD = "ReadPVD" ;
    public static final String PROORD_EM_L3_PVD_ATT_FNA = "Filename" ;
    public static final String PROORD_EM_L3_PVD_ATT_TNM = "TrackNumber" ;
    public static final String PROORD_EM_L3_CSE = "CloseSession" ;
    public static final String PROORD_EM_L3_CSE_ATT_APP = "Appendable" ;

    /**
     * The selector 0 picks "true". This pair and the EjectDisc pair below are the only true/false
     * pairs in the class whose selector is 0; all the others use 1.
     */
    public static final String[] PROORD_EM_L3_CSE_ATT_APP_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_CSE_ATT_APP_D = 0 ;
    public static final String PROORD_EM_L3_DES = "Destroy" ;
    public static final String PROORD_EM_L3_TER = "TerminateRead" ;
    public static final String PROORD_EM_L3_TER_ATT_EJD = "EjectDisc" ;

    /**
     * The selector 0 picks "true" for EjectDisc, while the two TerminateRead attributes that
     * follow use 1 and so pick "false".
     */
    public static final String[] PROORD_EM_L3_TER_ATT_EJD_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_TER_ATT_EJD_D = 0 ;
    public static final String PROORD_EM_L3_TER_ATT_PRL = "PrintRejectLabel" ;

    public static final String[] PROORD_EM_L3_TER_ATT_PRL_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_TER_ATT_PRL_D = 1 ;
    public static final String PROORD_EM_L3_TER_ATT_OAB = "OutputToAcceptBin" ;

    public static final String[] PROORD_EM_L3_TER_ATT_OAB_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_TER_ATT_OAB_D = 1 ;
    public static final String PROORD_EM_L3_DDP = "ReadDDP" ;
    public static final String PROORD_EM_L3_DDP_ATT_DIN = "DirectoryName" ;
    public static final String PROORD_EM_L3_DDP_ATT_MID = "MasterId" ;
    public static final String PROORD_EM_L3_DDP_ATT_TXT = "Text" ;
    public static final String PROORD_EM_L3_RDS = "ReadDisc" ;
    public static final String PROORD_EM_L3_RDS_ATT_FNA = "Filename" ;
    public static final String PROORD_EM_L3_RDS_ATT_BLS = "BlockSize" ;

    public static final String[] PROORD_EM_L3_RDS_ATT_BLS_V = { "default", "2352", "2368", "2448" } ;
    public static final int PROORD_EM_L3_RDS_ATT_BLS_D = 0 ;
    public static final String PROORD_EM_L3_CRP = "CallReadProc" ;
    public static final String PROORD_EM_L3_CRP_ATT_PRE = "PrintRejectLabelOnError" ;

    public static final String[] PROORD_EM_L3_CRP_ATT_PRE_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_CRP_ATT_PRE_D = 1 ;
    public static final String PROORD_EM_L3_PCL = "PCL" ;
    public static final String PROORD_EM_L3_BMP = "BMP" ;
    public static final String PROORD_EM_L3_BTW = "BTW" ;
    public static final String PROORD_EM_L3_BTW_ATT_MFN = "Merge_Filename" ;
    public static final String PROORD_EM_L3_BTW_ATT_SAR = "SaveAfterRendering" ;

    /**
     * This is the only true/false list with a third entry, "default", at index 2. The selector 1
     * picks "false".
     */
    public static final String[] PROORD_EM_L3_BTW_ATT_SAR_V = { "true", "false", "default" } ;
    public static final int PROORD_EM_L3_BTW_ATT_SAR_D = 1 ;
    public static final String PROORD_EM_L3_BTW_ATT_DMF = "DeleteMergeFileOnCompletion" ;

    public static final String[] PROORD_EM_L3_BTW_ATT_DMF_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_BTW_ATT_DMF_D = 1 ;
    public static final String PROORD_EM_L3_BTW_ATT_RLC = "RenderLocalCopy" ;

    public static final String[] PROORD_EM_L3_BTW_ATT_RLC_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_BTW_ATT_RLC_D = 1 ;
    public static final String PROORD_EM_L3_BTW_ATT_MFF = "MergeFileHasFieldNames" ;

    public static final String[] PROORD_EM_L3_BTW_ATT_MFF_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_BTW_ATT_MFF_D = 1 ;
    /**
     * The BTW_ODBC element repeats the RenderLocalCopy attribute text used under BTW, with its own
     * array and selector. The selector 1 gives "false", as it does under BTW.
     */
    public static final String PROORD_EM_L3_ODB = "BTW_ODBC" ;
    public static final String PROORD_EM_L3_ODB_ATT_ODB = "ODBC_Connect" ;
    public static final String PROORD_EM_L3_ODB_ATT_SQL = "SQLSelect" ;
    public static final String PROORD_EM_L3_ODB_ATT_RLC = "RenderLocalCopy" ;

    public static final String[] PROORD_EM_L3_ODB_ATT_RLC_V = { "true", "false" } ;
    public static final int PROORD_EM_L3_ODB_ATT_RLC_D = 1 ;
    public static final String PROORD_EM_L3_PDF = "PDF" ;
    /**
     * The PROORD_EM_L4 group starts here.
     */
    public static final String PROORD_EM_L4_AUD = "Audio" ;
    public static final String PROORD_EM_L4_AUD_ATT_ISR = "ISRC" ;
    public static final String PROORD_EM_L4_AUD_ATT_APB = "AddPregapBlocks" ;
    public static final String PROORD_EM_L4_AUD_ATT_EPB = "EmbeddedPregapBlocks" ;
    public static final String PROORD_EM_L4_DAT = "Data" ;
    public static final String PROORD_EM_L4_DAT_ATT_TYP = "Type" ;

    /**
     * Five data type strings; the selector 0 picks "Mode1".
     */
    public static final String[] PROORD_EM_L4_DAT_ATT_TYP_V = { "Mode1", "Mode2", "XA_Form1", "XA_Mixed", "CD_I" } ;
    public static final int PROORD_EM_L4_DAT_ATT_TYP_D = 0 ;
    public static final String PROORD_EM_L4_DAT_ATT_MES = "MergeSessions" ;

    public static final String[] PROORD_EM_L4_DAT_ATT_MES_V = { "true", "false" } ;
    public static final int PROORD_EM_L4_DAT_ATT_MES_D = 1 ;
    public static final String PROORD_EM_L4_DAT_ATT_DEF = "DisableExtentFixups" ;

    public static final String[] PROORD_EM_L4_DAT_ATT_DEF_V = { "true", "false" } ;
    public static final int PROORD_EM_L4_DAT_ATT_DEF_D = 1 ;
    /**
     * The text "VerifyChecksum" equals PROORD_EM_L2_CPY_ATT_VCS. Neither constant has a value
     * list.
     */
    public static final String PROORD_EM_L4_DAT_ATT_VEC = "VerifyChecksum" ;
    public static final String PROORD_EM_L4_EFI = "ExtractionFilter" ;
    public static final String PROORD_EM_L4_EFI_ATT_NME = "Name" ;
    public static final String PROORD_EM_L4_EFI_ATT_CSE = "CaseSensitive" ;

    public static final String[] PROORD_EM_L4_EFI_ATT_CSE_V = { "true", "false" } ;
    public static final int PROORD_EM_L4_EFI_ATT_CSE_D = 1 ;
    /**
     * The PROORD_EM_L5 group starts here.
     */
    public static final String PROORD_EM_L5_SUI = "SubIndex" ;
    public static final String PROORD_EM_L5_SUI_ATT_BLN = "BlockNumber" ;
    public static final String PROORD_EM_L5_AUC = "AudioControl" ;
    public static final String PROORD_EM_L5_AUC_ATT_ALC = "AllowCopy" ;

    public static final String[] PROORD_EM_L5_AUC_ATT_ALC_V = { "true", "false" } ;
    public static final int PROORD_EM_L5_AUC_ATT_ALC_D = 1 ;
    public static final String PROORD_EM_L5_AUC_ATT_PEM = "PreEmphasis" ;

    public static final String[] PROORD_EM_L5_AUC_ATT_PEM_V = { "true", "false" } ;
    public static final int PROORD_EM_L5_AUC_ATT_PEM_D = 1 ;
    public static final String PROORD_EM_L5_AUC_ATT_FCH = "FourChannel" ;

    public static final String[] PROORD_EM_L5_AUC_ATT_FCH_V = { "true", "false" } ;
    public static final int PROORD_EM_L5_AUC_ATT_FCH_D = 1 ;
    public static final String PROORD_EM_L5_VLI = "VolumeId" ;
    /**
     * This value differs from the element string "VolumeId" on the line above in both case and
     * underscore, and String.equals treats the two as distinct.
     */
    public static final String PROORD_EM_L5_VLI_ATT_VOL = "volume_id" ;
    public static final String PROORD_EM_L5_VLI_ATT_USG = "Usage" ;

    /**
     * Four usage strings; the selector 0 picks "MustExistOnDisc".
     */
    public static final String[] PROORD_EM_L5_VLI_ATT_USG_V = { "MustExistOnDisc", "MustNotExistOnDisc", "ChangeTo",
            "ReadPVDFromFile" } ;
    public static final int PROORD_EM_L5_VLI_ATT_USG_D = 0 ;
    public static final String PROORD_EM_L5_VLI_ATT_PFN = "PvdFilename" ;
    public static final String PROORD_EM_L5_DCN = "DataControl" ;
    public static final String PROORD_EM_L5_DCN_ATT_BI1 = "Bit1" ;

    public static final String[] PROORD_EM_L5_DCN_ATT_BI1_V = { "true", "false" } ;
    public static final int PROORD_EM_L5_DCN_ATT_BI1_D = 1 ;
    public static final String PROORD_EM_L5_DCN_ATT_ALC = "AllowCopy" ;

    public static final String[] PROORD_EM_L5_DCN_ATT_ALC_V = { "true", "false" } ;
    public static final int PROORD_EM_L5_DCN_ATT_ALC_D = 1 ;
    public static final String PROORD_EM_L5_DCN_ATT_BI4 = "Bit4" ;

    public static final String[] PROORD_EM_L5_DCN_ATT_BI4_V = { "true", "false" } ;
    public static final int PROORD_EM_L5_DCN_ATT_BI4_D = 1 ;
    public static final String PROORD_EM_L5_DCN_ATT_BI8 = "Bit8" ;

    public static final String[] PROORD_EM_L5_DCN_ATT_BI8_V = { "true", "false" } ;
    public static final int PROORD_EM_L5_DCN_ATT_BI8_D = 1 ;
    public static final String PROORD_EM_L5_DFL = "DvdFlags" ;
    public static final String PROORD_EM_L5_DFL_ATT_ADP = "ADP_TV" ;

    /**
     * The entries are "0" and "1" rather than true/false. With the selector 0, the picked text is
     * "0", so here the index and the text coincide.
     */
    public static final String[] PROORD_EM_L5_DFL_ATT_ADP_V = { "0", "1" } ;
    public static final int PROORD_EM_L5_DFL_ATT_ADP_D = 0 ;
    /**
     * BlocksInFirstLayer has no value list.
     */
    public static final String PROORD_EM_L5_DFL_ATT_BFL = "BlocksInFirstLayer" ;
    public static final String PROORD_EM_L5_DFL_ATT_DVD = "DVD-Protect" ;

    public static final String[] PROORD_EM_L5_DFL_ATT_DVD_V = { "true", "false" } ;
    public static final int PROORD_EM_L5_DFL_ATT_DVD_D = 1 ;
    /**
     * ProtectedImageFilename has no value list, so no selector is paired with it.
     */
    public static final String PROORD_EM_L5_DFL_ATT_PIF = "ProtectedImageFilename" ;

}
