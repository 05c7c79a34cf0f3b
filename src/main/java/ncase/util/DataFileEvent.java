package ncase.util;

/** <code>DataFileEvent</code> contains useful data for
 *  reporting to <code>DataFileListener</code>s.
 *
*/

public class DataFileEvent {

	/** Returned even though something happened. */ public static final int NO_ERROR			= 0;
	/** Fatal error - out of memory. */ public static final int OUT_OF_MEMORY		= 1;
	/** Fatal error - network failure. */ public static final int NET_FAILURE		= 2;
	/** User stopped loading. */ public static final int ABORT			= 3;
	/** The reading was not successful. */ public static final int READ_FAILURE	= 4;
	/** The <code>DataFile</code> is partially data ready. */ public static final int SUBSET_READY	= 5;
	
		/** DICOM - subClasses. */
	/** Report current activity. */ public static final int SENDERS_DETAILS	= 6;
	/** Report connection details. */ public static final int CONNECTING		= 7;
	/** Report current DICOMhdr being read. */ public static final int READING_HDR	= 8;
	/** Complete <code>DataFile</code> retrieved from remote storage. */ public static final int LOADED		= 9;
	/** Client is about to store this <code>DataFile</code> in another place. */ public static final int PREPARING_TO_COPY		= 10;
	/** This <code>DataFile</code> is stored at a the remote place. */ public static final int STORED		= 11;
	
		/** Edit events - subClasses. */
	/** Starting an edit. */
	public static final int START_EDIT			= 12;
	/** Edit is in progress. */
	public static final int EDIT_PROGRESS		= 13;
	/** Edit is about to end. */
	public static final int END_EDIT				= 14;
	/** Edit has finished. */
	public static final int EDIT_FINISHED		= 15;

		/** Progressive Animation events - subClasses. */
	/** A new movie frame is ready - image available. */ public static final int MOVIE_FRAME_READY	= 16;

		/** Thumbnail strategy events - subClasses. */
	/** ThumbNail available. */ public static final int THUMBNAIL_READY	= 17;
	/** ThumbNail improved. */ public static final int THUMBNAIL_IMPROVED	= 18;

		/** describes the reason for the event.
		 */
	public int eventId	= NO_ERROR;
		/** with this <code>DataFile</code>. */
	public Object data;
		/** if it's a different event source. */
	public Object eventSource;
	/** 0..100 (00..99 and 100 % when finished) */ 
	public int percentThru;
		/** a loading <code>DataFile</code> could provide this
		 *  info on the edge of thumbnails. */
	public int imagen, totalImages;
		/** an ObjectFile could provide this
		 */
	public String studyid, seriesid, imageid, fromAE, toAE;
		/** for things reported only after we've finished. */
	public String path;
		/** has it been used? */
	public boolean used;

		/** General Constructor - event from one <code>DataFile</code>.
		 *
		 * @param eventSource	the object that makes the event
		 * @param data				<code>DataFile</code> to go with event
		 * @param percentThru		percentage towards task completion
		 * @param event				the actual event
		 */
	public DataFileEvent(Object eventSource, Object data, int percentThru, int event) {
		// eventId is only assigned when passed; other constructors leave it NO_ERROR.
		this.eventSource = eventSource;
		this.data			= data;
		this.percentThru	= percentThru;
		this.eventId			= event;
	}

		/** General Constructor - event from one item within one <code>DataFile</code>.
		 *
		 * @param eventSource	the object that makes the event
		 * @param data				<code>DataFile</code> to go with event
		 * @param percentThru		percentage towards task completion
		 * @param event				the actual event
		 * @param image				current image
		 * @param images			total number of images
		 */
	public DataFileEvent(Object eventSource, Object data, int percentThru, int event, int image, int images) {
		this.eventSource	= eventSource;
		this.data			= data;
		this.percentThru	= percentThru;
		this.eventId			= event;
		this.imagen			= image;
		this.totalImages	= images;
	}

		/** General Constructor new style - names
		 * @param stUID
		 * @param serUID
		 * @param objUID
		 */
	public DataFileEvent(String stUID, String serUID, String objUID, int pMade) {
		// The identifier constructors report a single item, so imagen and totalImages are both 1.
		this.studyid	= stUID;
		this.seriesid	= serUID;
		this.imageid	= objUID;
		percentThru	= pMade;
		imagen			= 1;
		totalImages	= 1;
	}

		/** General Constructor new style - names and a <code>DataFile</code>
		 * @param stUID
		 * @param serUID
		 * @param objUID
		 * @param dfile
		 */
	public DataFileEvent(String stUID, String serUID, String objUID, int pMade, Object dfile) {
		studyid		= stUID;
		seriesid		= serUID;
		imageid		= objUID;
		percentThru	= pMade;
		imagen			= 1;
		totalImages	= 1;
		data			= dfile;
	}

		/** General Constructor new style - names and a <code>DataFile</code>
		 * @param stUID
		 * @param serUID
		 * @param objUID
		 * @param dfile
		 * @param from
		 * @param to
		 */
	public DataFileEvent(String stUID, String serUID, String objUID, int pMade, Object dfile,
								String from, String to) {
		// Delegates with no event source.
		this(stUID, serUID, objUID, pMade, dfile, from, to, null);
	}

		/** General Constructor new style - names and a <code>DataFile</code>
		 * @param stUID
		 * @param serUID
		 * @param objUID
		 * @param dfile
		 * @param from
		 * @param to
		 * @param src
		 */
	public DataFileEvent(String stUID, String serUID, String objUID, int pMade, Object dfile,
								String from, String to, Object src) {
		studyid		= stUID;
		seriesid		= serUID;
		imageid		= objUID;
		percentThru	= pMade;
		imagen			= 1;
		totalImages	= 1;
		data			= dfile;
		fromAE		= from;
		toAE			= to;
		eventSource	= src;
	}

		/** General Constructor with both old and new styles on one constructor.
		 *
		 * @param which		the reason for the error
		 * @param stUID
		 * @param serUID
		 * @param objUID
		 * @param pMade
		 */
	public DataFileEvent(int which, String stUID, String serUID, String objUID, int pMade) {
		// This constructor leaves eventSource and data null.
		eventId		= which;
		studyid		= stUID;
		seriesid		= serUID;
		imageid		= objUID;
		percentThru	= pMade;
		imagen			= 1;
		totalImages	= 1;
	}

		/** General Constructor without an event id.
		 *
		 * @param eventSource	the object that makes the event
		 * @param data				<code>DataFile</code> to go with event
		 * @param percentThru		percentage towards task completion
		 */

	public DataFileEvent(Object eventSource, Object data, int percentThru) {
		// The event id stays at its default NO_ERROR.
		this.eventSource	= eventSource;
		this.data			= data;
		this.percentThru	= percentThru;
	}

	
		/** Constructor for a finished event between two AEs.
		 *
		 * @param from		the object that makes the event
		 * @param data
		 * @param reason	the actual event
		 * @param fromAE
		 * @param toAE
		 * @param path		local name
		 */
	public DataFileEvent(Object from, Object data, int reason, String fromAE, String toAE, String path) {
		this.eventSource	= from;
		this.data			= data;
		this.eventId			= reason;
		this.fromAE			= fromAE;
		this.toAE			= toAE;
		this.path			= path;
		// A finished event always reports 100 percent.
		this.percentThru	= 100;
	}

		/** Constructor for case where we only confirm an event.
		 * @param eventSource	the object that makes the event
		 * @param event				the actual event
		 */
	public DataFileEvent(Object eventSource, int event) {
		// Only source and event id are set; data is null and percentThru is 0.
		this.eventSource	= eventSource;
		this.eventId			= event;
	}

		/** User-friendly string.
		 */
	public String toString() {
		return "DataFileEvent<"
			+ eventId + "[" + fromAE + "=>" + toAE + "]"
			+ ", " + percentThru + "%, " + imagen + " of " + totalImages
			+ ", " + data
			+ ", " + path
			+ ">";
	}

}
