package ncase.util;

/**
 * Static lookup tables only. Every tag key has the form "[0xGGGG][0xEEEE]", giving the DICOM group
 * and element numbers in hex.
 */
public final class DicomDict {

	/**
	 * Each row is a tag key followed by any number of lowercase aliases. An alias is not unique
	 * across rows: "date" maps to [0x0008][0x0020], [0x0008][0x0022] and [0x0008][0x0023], and
	 * "time" maps to both [0x0008][0x0030] and [0x0008][0x0032]. A first-match scan would
	 * therefore resolve these by row order, so reordering rows can change results. A key may also
	 * appear twice, as [0x0018][0x5101] does, and a tag key can appear as an alias of another key,
	 * as [0x0020][0x4000] does under [0x0054][0x0400]. Rows are grouped loosely and not sorted by
	 * tag.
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
	 * Each row is exactly a key and a display label. A key may end in ",n" to pick the n-th
	 * component of a multi-part value, or ",a-b" for a range, so ",0-2" covers house name plus the
	 * first two address lines. For person names the components follow the DICOM order of family,
	 * given, middle and prefix, which is why index 0 is "Surname" and, for the referrer, index 1
	 * is the first name even though that row is listed before index 0. A "." joins a sequence tag
	 * to an item tag inside it, as in the referrer code row. One key chains four tags into a
	 * single path with no separator, so that "The Report Text" spans clinical history,
	 * observations, impressions and addendum. The same tag may carry different labels here than in
	 * ALIASES; for example, [0x0008][0x0080] is "Scheduled Location" here but institution in
	 * ALIASES.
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

}
