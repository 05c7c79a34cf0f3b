package com.zallalio.rc.recorder;

/**
 * XML Tags for building the XML Image Order
 *
 */
public class XMLImgOrd {

	/* image order root tag and attributes */
	public static final String IMGORD_RT = "ImageOrder";
	/**
	 * Attribute names on the ImageOrder root element; their values and defaults are declared near
	 * the end of this class.
	 */
	public static final String IMGORD_RT_ATT_OID = "OrderId";
	public static final String IMGORD_RT_ATT_CID = "ClientId";
	public static final String IMGORD_RT_ATT_ORG = "Originator";
	public static final String IMGORD_RT_ATT_PRI = "Priority";

	/* level one tags */
	public static final String IMGORD_EM_L1_TAG = "Target";
	/**
	 * Attributes of the Target element; defaults are IMGORD_EM_L1_TAG_ATT_CL_D and
	 * IMGORD_EM_L1_TAG_ATT_SR_D.
	 */
	public static final String IMGORD_EM_L1_TAG_ATT_CL = "Cluster";
	public static final String IMGORD_EM_L1_TAG_ATT_SR = "Server";

	public static final String IMGORD_EM_L1_FAT = "Format";

	/* level two format tags */
	public static final String IMGORD_EM_L2_UDF = "UDFFormat";
	/**
	 * Alternative level two children of Format, next to the UDF variant.
	 */
	public static final String IMGORD_EM_L2_PCMAC = "PCMACFormat";
	public static final String IMGORD_EM_L2_DVD = "DVDFormat";

	/**
	 * The "Apple" name is shared by the UDF and PC/Mac formats, but each has its own value list:
	 * UDF_ATT_AP_V versus PCM_ATT_AP_V.
	 */
	public static final String IMGORD_EM_L2_UDF_ATT_UD = "UDF";
	public static final String IMGORD_EM_L2_UDF_ATT_AP = "Apple";
	public static final String IMGORD_EM_L2_PCM_ATT_IS = "ISO";
	public static final String IMGORD_EM_L2_PCM_ATT_AP = "Apple";
	public static final String IMGORD_EM_L2_PCM_ATT_JT = "Joliet";
	public static final String IMGORD_EM_L2_PCM_ATT_RR = "Rockridge";

	/**
	 * Options element whose attributes follow; each attribute has a true/false value array and a
	 * default index further down.
	 */
	public static final String IMGORD_EM_L2_FATOPT = "FormatOptions";

	/* level three format-options attributes */
	public static final String IMGORD_EM_L2_FATOPT_ATT_FU = "ForceUpperCase";
	public static final String IMGORD_EM_L2_FATOPT_ATT_AF = "AllowMultipleFilePaths";
	public static final String IMGORD_EM_L2_FATOPT_ATT_FD = "ForceDot";
	public static final String IMGORD_EM_L2_FATOPT_ATT_FS = "ForceShort";
	public static final String IMGORD_EM_L2_FATOPT_ATT_VI = "Versions";
	public static final String IMGORD_EM_L2_FATOPT_ATT_IF = "IgnoreBadFiles";
	public static final String IMGORD_EM_L2_FATOPT_ATT_CS = "CaseSensitive";
	public static final String IMGORD_EM_L2_FATOPT_ATT_ZP = "Zip";
	public static final String IMGORD_EM_L2_FATOPT_ATT_AB = "AllowBootableCD";

	public static final String IMGORD_EM_L1_SRC = "Source";

	/* level two source tags */
	public static final String IMGORD_EM_L2_PAT = "ParentFolder";
	public static final String IMGORD_EM_L2_EDT = "EditList";

	/* level three source-parent-folder attributes */
	public static final String IMGORD_EM_L2_PAT_ATT_PP = "ParentFolderPath";
	public static final String IMGORD_EM_L2_PAT_ATT_DE = "Destination";
	public static final String IMGORD_EM_L2_PAT_ATT_DS = "DirTimeStamp";

	/* level three source-edit-list attributes */
	public static final String IMGORD_EM_L2_EDT_ATT_EP = "EditListPath";
	public static final String IMGORD_EM_L2_EDT_ATT_DE = "Destination";
	public static final String IMGORD_EM_L2_EDT_ATT_DS = "DirTimeStamp";

	/* level one output tags and attributes */
	public static final String IMGORD_EM_L1_OUT = "Output";
	public static final String IMGORD_EM_L1_OUT_ATT_IF = "ImageFile";
	public static final String IMGORD_EM_L1_OUT_ATT_TP = "Type";
	public static final String IMGORD_EM_L1_OUT_ATT_PS = "PowerSpan";
	public static final String IMGORD_EM_L1_OUT_ATT_CA = "CDXA";
	public static final String IMGORD_EM_L1_OUT_ATT_PG = "Postgap";
	public static final String IMGORD_EM_L1_OUT_ATT_SZ = "Size";

	/* level one rules tags and attributes */
	public static final String IMGORD_EM_L1_RUL = "Rules";
	public static final String IMGORD_EM_L1_RUL_ATT_CN = "CheckNames";
	public static final String IMGORD_EM_L1_RUL_ATT_AE = "AllowDirExt";
	public static final String IMGORD_EM_L1_RUL_ATT_CL = "CheckLevels";

	/* level one volume name*/
	public static final String IMGORD_EM_L1_VLN = "VolumeName";
	public static final String IMGORD_EM_L1_VLM_ATT_VN = "VolName";
	public static final String IMGORD_EM_L1_VLM_ATT_MN = "MacVolName";

	/* level one PVD info tags and attributes */
	public static final String IMGORD_EM_L1_PVD = "PVDInfo";
	public static final String IMGORD_EM_L1_PVD_ATT_PS = "PVDSystem";
	public static final String IMGORD_EM_L1_PVD_ATT_PV = "PVDVolumeSet";
	public static final String IMGORD_EM_L1_PVD_ATT_PC = "PVDCopyright";
	public static final String IMGORD_EM_L1_PVD_ATT_PP = "PVDPublisher";
	public static final String IMGORD_EM_L1_PVD_ATT_PR = "PVDPreparer";
	public static final String IMGORD_EM_L1_PVD_ATT_PA = "PVDApplication";
	public static final String IMGORD_EM_L1_PVD_ATT_PT = "PVDAbstract";
	public static final String IMGORD_EM_L1_PVD_ATT_PB = "PVDBibliography";
	public static final String IMGORD_EM_L1_PVD_ATT_PE = "PVDExpirationDate";
	public static final String IMGORD_EM_L1_PVD_ATT_PF = "PVDEffectiveDate";
	public static final String IMGORD_EM_L1_PVD_ATT_GO = "GMTOffset";

	/* level one controls tags and attributes */
	public static final String IMGORD_EM_L1_CTL = "Controls";
	public static final String IMGORD_EM_L1_CTL_ATT_OW = "Overwrite";
	public static final String IMGORD_EM_L1_CTL_ATT_WS = "WaitForSpace";

	/* level one customize tags and attributes */
	public static final String IMGORD_EM_L1_CUS = "Customize";
	public static final String IMGORD_EM_L1_CUS_ATT_UT = "UserType";
	public static final String IMGORD_EM_L1_CUS_ATT_UD = "UserData";

	/* image order root tag attributes default and values */
	public static final String IMGORD_RT_ATT_ORG_D = "Pukka-j";
	/**
	 * Every int constant ending in _D is an index into the _V array of the same attribute, not a
	 * value. Here 1 selects "Normal". Reordering or inserting entries in any _V array silently
	 * changes which value its default points to.
	 */
	public static final String IMGORD_RT_ATT_PRI_V[] = { "Low", "Normal", "High" };
	public static final int IMGORD_RT_ATT_PRI_D = 1; // normal

	/* image order level one element target tags and attributes and defaults */
	public static final String IMGORD_EM_L1_TAG_ATT_CL_D = "DefaultImageCluster";
	public static final String IMGORD_EM_L1_TAG_ATT_SR_D = "ANY";

	/* image order level two UDFFormat element and attributes values and defaults */
	public static final String IMGORD_EM_L2_UDF_ATT_UD_V[] = { "102ISO", "150", "150_Unicode", "200", "201", "250",
	    "260" };
	public static final String IMGORD_EM_L2_UDF_ATT_AP_V[] = { "none", "UDFExt" };
	public static final int IMGORD_EM_L2_UDF_ATT_UD_D = 0; // 102ISO
	public static final int IMGORD_EM_L2_UDF_ATT_AP_D = 0; // none

	/* image order level two PCMACFormat element and attributes values and defaults */
	public static final String IMGORD_EM_L2_PCM_ATT_IS_V[] = { "none", "1", "2" };
	public static final String IMGORD_EM_L2_PCM_ATT_AP_V[] = { "none", "HFS", "ISOExt" };
	/**
	 * Boolean value arrays list "true" first, so a default of 1 means "false" and 0 means "true".
	 */
	public static final String IMGORD_EM_L2_PCM_ATT_JT_V[] = { "true", "false" };
	public static final String IMGORD_EM_L2_PCM_ATT_RR_V[] = { "true", "false" };
	public static final int IMGORD_EM_L2_PCM_ATT_IS_D = 1; // ISO level 1
	public static final int IMGORD_EM_L2_PCM_ATT_AP_D = 0; // none
	/**
	 * Joliet and Rockridge both default to index 1, which is "false".
	 */
	public static final int IMGORD_EM_L2_PCM_ATT_JT_D = 1; // false
	public static final int IMGORD_EM_L2_PCM_ATT_RR_D = 1; // false

	/* image order level three format options element attributes values and defaults */
	public static final String IMGORD_EM_L2_FATOPT_ATT_FU_V[] = { "true", "false" };
	public static final String IMGORD_EM_L2_FATOPT_ATT_AF_V[] = { "true", "false" };
	public static final String IMGORD_EM_L2_FATOPT_ATT_FD_V[] = { "true", "false" };
	public static final String IMGORD_EM_L2_FATOPT_ATT_FS_V[] = { "true", "false" };
	public static final String IMGORD_EM_L2_FATOPT_ATT_VI_V[] = { "true", "false" };
	public static final String IMGORD_EM_L2_FATOPT_ATT_IF_V[] = { "true", "false" };
	public static final String IMGORD_EM_L2_FATOPT_ATT_CS_V[] = { "true", "false" };
	public static final String IMGORD_EM_L2_FATOPT_ATT_ZP_V[] = { "true", "false" };
	public static final String IMGORD_EM_L2_FATOPT_ATT_AB_V[] = { "true", "false" };
	/**
	 * Each index picks from its matching true/false array above: 0 gives "true" and 1 gives
	 * "false".
	 */
	public static final int IMGORD_EM_L2_FATOPT_ATT_FU_D = 1; // false
	public static final int IMGORD_EM_L2_FATOPT_ATT_AF_D = 0; // true
	public static final int IMGORD_EM_L2_FATOPT_ATT_FD_D = 0; // true
	public static final int IMGORD_EM_L2_FATOPT_ATT_FS_D = 1; // false
	public static final int IMGORD_EM_L2_FATOPT_ATT_VI_D = 0; // true
	public static final int IMGORD_EM_L2_FATOPT_ATT_IF_D = 1; // false
	public static final int IMGORD_EM_L2_FATOPT_ATT_CS_D = 1; // false
	public static final int IMGORD_EM_L2_FATOPT_ATT_ZP_D = 1; // false
	public static final int IMGORD_EM_L2_FATOPT_ATT_AB_D = 0; // true

	/* image order level three parent path attributes and defaults */
	public static final String IMGORD_EM_L2_PAT_ATT_DE_V[] = { "PC", "Mac", "both", "default" };
	public static final String IMGORD_EM_L2_EDT_ATT_DE_V[] = { "PC", "Mac", "both" };
	public static final int IMGORD_EM_L2_PAT_ATT_DE_D = 2; //both
	public static final int IMGORD_EM_L2_EDT_ATT_DE_D = 2; //both

	/* image order level two output type attributes and defaults */
	public static final String IMGORD_EM_L1_OUT_ATT_TP_V[] = { "Normal", "PowerImage", "RimageHeader" };
	public static final String IMGORD_EM_L1_OUT_ATT_PS_V[] = { "true", "false" };
	public static final String IMGORD_EM_L1_OUT_ATT_CA_V[] = { "true", "false" };
	public static final String IMGORD_EM_L1_OUT_ATT_PG_V[] = { "true", "false" };
	/**
	 * Sizes are strings mixing numbers and media names. The default index 0 yields the literal
	 * "0", not an empty or absent size.
	 */
	public static final String IMGORD_EM_L1_OUT_ATT_SZ_V[] = { "0", "63", "74", "80", "500", "1000", "DVD", "DVD-DL",
	    "HD-DVD", "HD-DVD-DL", "BD", "BD-DL" };
	/**
	 * Defaults pick "Normal" type and turn PowerSpan, CDXA and Postgap off, since index 1 is
	 * "false" in each.
	 */
	public static final int IMGORD_EM_L1_OUT_ATT_TP_D = 0; // Normal
	public static final int IMGORD_EM_L1_OUT_ATT_PS_D = 1; // false
	public static final int IMGORD_EM_L1_OUT_ATT_CA_D = 1; // false
	public static final int IMGORD_EM_L1_OUT_ATT_PG_D = 1; // false
	public static final int IMGORD_EM_L1_OUT_ATT_SZ_D = 0; // "0"

	/* image order level two rules attributes and defaults */
	public static final String IMGORD_EM_L1_RUL_ATT_CN_V[] = { "true", "false" };
	public static final String IMGORD_EM_L1_RUL_ATT_AE_V[] = { "true", "false" };
	public static final String IMGORD_EM_L1_RUL_ATT_CL_V[] = { "true", "false" };
	/**
	 * Only CheckNames is on by default (index 0 is "true"); the other two rules are off.
	 */
	public static final int IMGORD_EM_L1_RUL_ATT_CN_D = 0; // true
	public static final int IMGORD_EM_L1_RUL_ATT_AE_D = 1; // false
	public static final int IMGORD_EM_L1_RUL_ATT_CL_D = 1; // false

	/* image order level two volume name tags and defaults */
	public static final String IMGORD_EM_L1_VLM_ATT_VN_D = "No Label";
	public static final String IMGORD_EM_L1_VLM_ATT_MN_D = "";

	/* image order level two controls attributes defaults */
	public static final String IMGORD_EM_L1_CTL_ATT_OW_V[] = { "true", "false" };
	public static final int IMGORD_EM_L1_CTL_ATT_OW_D = 0; // true
	/**
	 * WaitForSpace has no value array; its default is the literal string "-1" and is not an index.
	 */
	public static final String IMGORD_EM_L1_CTL_ATT_WS_D = "-1";

}
