/*
 * Collects the string keys under which header entries are stored and looked up, as public static
 * final constants in a class with no methods. Each is a compile-time constant String, so the
 * compiler copies its text into every class that reads it, and changing a value means rebuilding
 * those classes too. Some names share one text: PATIENT_NAME and MATCH are both "name", STUDY_DATE
 * and IMAGE_DATE are both "date", and LABEL and IMAGE_LABEL are both "label". A map keyed by these
 * strings therefore holds one entry for each such pair.
 */
package ncase.util;

/**
 * Holds only static constants and no instance state, so there is nothing to gain from creating an
 * instance.
 */
public final class HdrKeys{

	/**
	 * Six study-identifying keys whose texts equal PATIENT_NAME, PATIENT_ID, PATIENT_SEX,
	 * PATIENT_DOB, STUDY_DATE and STUDY_TIME, in that order; the array repeats the literals
	 * instead of naming those constants, so changing one of them leaves this array unchanged
	 * unless it is edited as well.
	 */
	public static final String STUDY_KEYS[] =
		{ "name", "patient id", "sex", "dob", "date", "time" };

	/**
	 * The CURRENT_ texts are "current " followed by an item kind; five of the kinds (image, curve,
	 * roi, text, list) match the NUM_ counts below, and filetype is the sixth.
	 */
	public static final String CURRENT_CURVE				= "current curve";
	public static final String CURRENT_FILETYPE				= "current filetype";
	public static final String CURRENT_IMAGE				= "current image";
	public static final String CURRENT_LIST					= "current list";
	public static final String CURRENT_ROI					= "current roi";
	public static final String CURRENT_TEXT					= "current text";
	// These parameters define the basic study params...
	public static final String NUM_IMAGES					= "number of images";
	public static final String NUM_CURVES					= "number of curves";
	public static final String NUM_ROIS						= "number of rois";
	public static final String NUM_TEXTS					= "number of texts";
	public static final String NUM_LISTS					= "number of lists";
	/**
	 * STUDY_NAME holds "study" while STUDY holds "study uid", so the constant names and their
	 * texts do not line up; go by the text when matching keys in stored headers.
	 */
	public static final String STUDY_NAME					= "study";
	public static final String STUDY						= "study uid";
	public static final String ACCESSION					= "accession number";
	public static final String PATIENT_NAME					= "name";
	/**
	 * FULL_PATIENT_NAME ("patient name") is a separate key from PATIENT_NAME ("name"), so a header
	 * can carry both with different values.
	 */
	public static final String FULL_PATIENT_NAME			= "patient name";
	public static final String PATIENT_ID					= "patient id";
	public static final String PATIENT_SEX					= "sex";
	public static final String PATIENT_AGE					= "age";
	public static final String PATIENT_DOB					= "dob";
	public static final String PATIENT_NATIONALITY			= "nationality";
	public static final String PATIENT_LMP					= "last menstrual period";
	public static final String CHILD_BEARING_AGE			= "child bearing age";
	public static final String PATIENT_ADDRESS1				= "address 1";
	public static final String PATIENT_ADDRESS2				= "address 2";
	public static final String PATIENT_TYPE					= "patient type";
	public static final String PATIENT_WORK_ID				= "patient work id";
	public static final String PATIENT_WORK_TITLE			= "patient work title";
	public static final String PATIENT_WORK_AGENCY			= "patient work agency";
	public static final String PATIENT_WORK_COUNTRY			= "patient work country";

	public static final String STUDY_DATE					= "date";
	public static final String STUDY_TIME					= "time";
	public static final String STUDY_ID						= "study id";
	public static final String PHYSICIANS_NAME				= "physician name";
	public static final String PHYSICIANS_INITIALS			= "physician initials";
	public static final String REFERRING_PHYSICIAN			= "referring physician";
	/**
	 * PROCEDURE is stored under "study type", not under a text that echoes its constant name.
	 */
	public static final String PROCEDURE					= "study type";
	public static final String CAMERA_ID					= "camera id";
	public static final String DESCRIPTION					= "description";
	public static final String PROTOCOL_NAME				= "protocol name";
	public static final String VOYAGE_ID					= "voyage id";
	public static final String WAIVE_PREGNANCY_RULE			= "waive pregnancy rule";

	public static final String MATCH						= "name";
	public static final String LIST_PROCESS					= "fm list";

	public static final String COLORSCALE					= "color scale";
	public static final String TRANSPARENT					= "transparent";
	public static final String BKGCOLOR						= "background color";

	public static final String NUM_DIMENSIONS				= "number of dimensions";
	/**
	 * The IMAGE_XDIM, IMAGE_YDIM and IMAGE_FRAMES texts below are this text followed by [0], [1]
	 * and [2].
	 */
	public static final String DIMENSION					= "dimension";

	public static final String VERSION						= "file version";
	/**
	 * BITS_PER_PIXEL ("element bits"), BITS_USED ("element bits used") and BYTES_PER_PIXEL further
	 * down are three distinct keys, so one does not stand in for another in a lookup.
	 */
	public static final String BITS_PER_PIXEL				= "element bits";
	public static final String SAMPLES_PER_PIXEL			= "elements per pixel";
	public static final String INTERPRETATION				= "element interpretation";
	public static final String PLANAR_CONFIGURATION			= "planar configuration";
	public static final String BITS_USED					= "element bits used";
	public static final String PIXEL_TYPE					= "element type";
	public static final String SIGNED						= "element signed";
	public static final String LABEL						= "label";

	public static final String MODALITY						= "modality";		// this is the modality of the study...
	public static final String PROCESS						= "process";
	public static final String MARKER_X						= "marker x-coord";
	public static final String MARKER_Y						= "marker y-coord";
	/**
	 * INSTANCE is the bare "uid", which is a different key from STUDY's "study uid".
	 */
	public static final String INSTANCE						= "uid";
	public static final String START_TIME					= "start time";
	public static final String DURATION						= "duration";
	public static final String AXIAL_START					= "axial start";
	public static final String AXIAL_STEP					= "axial step";
	public static final String AXIAL_FRAME					= "axial frame";

	public static final String KEY_FEET_IN					= "feet in";
	public static final String KEY_PRONE					= "prone";

	public static final String KEY_GATED_GATE_USED			= "gate used";
	public static final String KEY_GATED_WINDOW_LOWER		= "gated window lower limit";
	public static final String KEY_GATED_WINDOW_UPPER		= "gated window upper limit";
	/**
	 * LIMIT_1 and LIMIT_2 reuse the lower and upper window texts, so either pair of names reads
	 * and writes the same two entries.
	 */
	public static final String KEY_GATED_WINDOW_LIMIT_1		= KEY_GATED_WINDOW_LOWER;
	public static final String KEY_GATED_WINDOW_LIMIT_2		= KEY_GATED_WINDOW_UPPER;
	public static final String KEY_GATED_SHORTEST_BEAT		= "gated shortest beat";
	public static final String KEY_GATED_LONGEST_BEAT		= "gated longest beat";
	public static final String KEY_GATED_AVERAGE_BEAT		= "gated average beat";
	public static final String KEY_GATED_FRAME_MODE			= "gated frame mode";
	public static final String KEY_GATED_BEATS_ACCEPTED		= "gated beats accepted";
	public static final String KEY_GATED_BEATS_REJECTED		= "gated beats rejected";
	public static final String KEY_GATED_VIEWS				= "gated angles";
	public static final String KEY_GATED_FRAMES_PER_ANGLE	= "gated frames per angle";
	public static final String KEY_GATED_TIME_INTEGRAL		= "gated time integral";
	public static final String KEY_GATED_REVERSE_FRAMING	= "gated reverse framing";

	public static final String KEY_NUM_ISOTOPES				= "number of isotopes";

	public static final String KEY_NUM_SEGMENTS				= "number of segments";
	public static final String KEY_SEGMENT_LENGTH			= "segment length";
	public static final String KEY_SEGMENT_ID				= "segment id";

	public static final String IMAGE_TYPE					= "image type";
	public static final String IMAGE_XDIM					= "dimension[0]";
	public static final String IMAGE_YDIM					= "dimension[1]";
	public static final String IMAGE_FRAMES					= "dimension[2]";
	public static final String IMAGE_DATE					= "date";

    // the following are for SPECT or PET data...
    public static final String KEY_TOMO_MOTION_TYPE = "tomo type of motion";
		public static final String KEY_TOMO_ORBIT_TYPE = "tomo orbit type";
    public static final String KEY_TOMO_FILTER_PARAMS  = "filter parameters";
    public static final String KEY_TOMO_NUM_HEADS = "tomo number of heads";
	public static final String KEY_ATTENUATION_COEFF = "attenuation coefficient";
    public static final String KEY_SCATTER_CORRECT = "scatter corrected";
    public static final String KEY_SCATTER_METHOD = "scatter method";
    public static final String KEY_RECONSTRUCTION_METHOD = "reconstruction method";

	/** Pixel dimensions */
	public static final String PIXEL_SIZE					= "pixel size";
	/** Pixel dimensions in the X-direction */
	public static final String PIXEL_WIDTH					= "pixel width";
	/** Pixel dimensions in the Y-direction */
	public static final String PIXEL_HEIGHT					= "pixel height";

	/** Arbitrary data type */
	public static final String TYPE_OF_DATA					= "type of data";
	/** duration for whole study */
	public static final String STUDY_DURATION				= "study duration";

	public static final String NUMBER_FORMAT				= "number format";
	/**
	 * DATA_OFFSET and DATA_START_BLOCK are separate keys, one giving a position in bytes and the
	 * other a starting block, as their texts say.
	 */
	public static final String DATA_OFFSET					= "data offset in bytes";
	public static final String DATA_START_BLOCK				= "data starting block";
	public static final String BYTES_PER_PIXEL				= "number of bytes per pixel";

	public static final String BYTE_ORDER					= "imagedata byte order";

	/**
	 * The centre-of-rotation keys use underscores instead of the spaces used everywhere else, so a
	 * lookup written with spaces would not find them; COR_RADIUS is just "radius".
	 */
	public static final String CENTRE_OF_ROTATION			= "centre_of_rotation";
	public static final String COR_X_OFFSET					= "x_offset";
	public static final String COR_Y_OFFSET					= "y_offset";
	public static final String COR_RADIUS					= "radius";

	public static final String HISTOGRAM_CREATED			= "r-r histogram";
	public static final String OBLIQUE_RECON				= "oblique reconstruction";
	public static final String OBLIQUE_ORIENTATION			= "oblique orientation";
	public static final String NUMBER_OF_IMAGES_IN_ENERGY_WINDOW = "number of images/energy window";

	public static final String FIRST_PROJECTION_ANGLE		= "first projection angle in data set";

	public static final String IMAGE_LABEL					= "label";

	public static final String REPORT_LUTS = "tv luts used";

	public static final String CURVE_TYPE    = "curve type";
	public static final String CURVE_UNITS   = "curve units";
	public static final String CURVE_X_LABEL = "x axis label";
	public static final String CURVE_Y_LABEL = "y axis label";

	public static final String ROI_TYPE      = "roi type";

	// Following keys are used for diary events
	public static final String DIARY_EVENT_UID		= "Event UID";
	/**
	 * Unlike the lowercase keys above, each diary key is capitalised and starts with "Event ", so
	 * a lookup written in lowercase would not match them; DIARY_EVENT_SET's text is "Event Order
	 * ID".
	 */
	public static final String DIARY_EVENT_SET		= "Event Order ID";
	public static final String DIARY_EVENT_TYPE		= "Event Type";
	public static final String DIARY_EVENT_STYLE	= "Event Style";
	public static final String DIARY_EVENT_AUTHOR	= "Event Author";
	public static final String DIARY_EVENT_START_DATE	= "Event Start Date";
	public static final String DIARY_EVENT_START_TIME	= "Event Start Time";
	public static final String DIARY_EVENT_END_DATE	= "Event End Date";
	public static final String DIARY_EVENT_DURATION	= "Event Duration";
	public static final String DIARY_EVENT_COMMENTS	= "Event Comments";
	public static final String DIARY_EVENT_RULES	= "Event Repeat Rules";
	public static final String DIARY_EVENT_AET		= "Event AET";

}
