package ncase.query;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ncase.dicom.DicomException;
import ncase.dicom.DicomServiceManager;
import ncase.tree.QueryResultListener;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomFile;
import ncase.util.EmptyDataFile;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MessageDataFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
 * A collection of objects that represents a given 
 * dicom study for viewing and interaction.
 * 
 */
public class VirtualStudy implements Runnable, DataFileListener 
{

	/**
	 * Highest resolution images available
	 */
	public static final int HI_RES = 0;
	/**
	 * Compression ratio for highest resolution images
	 */
	public static final int HI_RATIO = 4;
	/**
	 * Medium resolution for displaying
	 */
	public static final int MEDIUM_RES = 1;
	/**
	 * Compression ratio for medium resolution images
	 */
	public static final int MEDIUM_RATIO = 20;
	/**
	 * For a thumbnail display
	 */
	public static final int LO_RES = 2;
	/**
	 * Compression ratio for low resolution images
	 */
	public static final int LO_RATIO = 50;

	/**
	 * Data for the study
	 * uids to DataFile or MessageItem obects, or a Long while a request is pending
	 */
	private Hashtable loRes = new Hashtable();

	private Hashtable mediumRes = new Hashtable();

	private Hashtable hiRes = new Hashtable();
	/**
	 * Study level information copied into the templated series
	 */
	private Hdr demographics = null;

	private DicomServiceManager sm = null;

	private String studyUID = null;

	private Thread reader = null;

	private boolean closed = false;
	/**
	 * Used to hold objects that care about new arrivals
	 */
	private Vector listeners;
	/**
	 * To tell others about new successful queries
	 */
	private QueryResultListener queryListener = null;
	/**
	 * series uids to vector of vector of Data Files or Message Items
	 * just thumbnail resolution hashtable with series uids.
	 */
	private Hashtable thumbMap = new Hashtable();
	/**
	 * series uids in the order the series query returned them
	 */
	private Vector orderedSeries = new Vector();
	/**
	 * These are templates that actually allow easy management of these studies
	 * series uid to series
	 */
	private Hashtable templates = new Hashtable();
	/**
	 * The preferred compression method used for image requests.
	 */
	private String prefMethod = "1.2.840.10008.1.2.4.91";
	/**
	 * true to order by slice location
	 */
	private boolean orderBySliceLoc = false;

	private ThumbnailReader tnr = null;

	/**
	 * Allocates a Virtual Study
	 */
	public VirtualStudy() {
		super();
		listeners = new Vector();
	}

	/**
	 * Add an <CODE>DataFileListener</CODE> to this study.
	 * No work is done if the listener is already added.
	 * @param l a <CODE>DataFileListener</CODE>
	 */
	public void addDataFileListener(DataFileListener l) {
		if (!listeners.contains(l)) {
			listeners.addElement(l);
		}
	}

	/**
	 * Sets the preferred compression method that
	 * requests will ask from the server.
	 * @param pref typically a standard ts-uid for transfer syntaxt.
	 */
	public void setPreferredCompressionMethod(String pref) {
		this.prefMethod = pref;
	}

	/**
	 * Add a query result listener. 
	 * You should be able to tell the difference
	 * between query result listeners and data listeners
	 * by the input parameters.
	 * @param l the QueryResultListener that gets event notifications.  
	 */
	public void addQueryResultListener(QueryResultListener l) {
		this.queryListener = l;
	}

	/**
	 * Fires up the new image reading
	 */
	public void run() {
		MessageItem nested;
		Vector items;
		Vector arrivals = new Vector();//batching information
		boolean bigarrival = false;
		String resString;
		while (!closed) {
			try {
				items = sm.readServiceObject(null, true, true);
				bigarrival = false;
				for (int i = 0; i < items.size(); i++) {
					nested = (MessageItem) items.elementAt(i);
					try {
						resString = nested.getString("[0x0009][0x3102]");
						// The ratio field is parsed from a string. An item that is missing it or
						// cannot be parsed leaves bigarrival unchanged. bigarrival is reset only
						// once per read, so after the first ratio of 1000 or more, every later
						// item in the same read flushes the batch.
						bigarrival |= new Double(resString.trim()).doubleValue() >= 1000.0;
					} catch (Exception e) {
					}

					// A thumbnail-ratio item flushes everything gathered so far before it is added
					// itself. Listeners then get the earlier items in a separate event.
					if (bigarrival && arrivals.size() > 0) {
						informArrival(arrivals);
						arrivals = new Vector();
					}//if
					if (addToStudy(nested)) {
						arrivals.addElement(nested);
					}

				}//for	 

				// Items added after the last flush are sent at the end of each read, so no batch
				// carries over to the next read.
				if (arrivals.size() > 0) {
					informArrival(arrivals);
					arrivals = new Vector();
				}

			} catch (Exception e) {
				// stop() interrupts the reader, so an exception after closing is expected and is
				// not printed. Any exception ends the loop either way.
				if (!closed) {
					e.printStackTrace();
				}
				break;
			}
		}

	}

	/** 
	 * Stores an arriving item in the table matching its compression ratio.
	 * @return false if the item was rejected
	 */
	protected boolean addToStudy(MessageItem nested) {
		Hashtable map = hiRes;
		String ts = nested.getString("[0x0009][0x3101]");
		Object dv;
		String uid = nested.getString("[0x0008][0x0018]");
		if (uid == null) {
			NCaseUI.trace("VirtualStudy", "addToStudy null sop uid", 2);
			return false;
		} else {
			//just in case
			uid = uid.trim();
		}
		// Ratios are read only for this one transfer syntax. Every other syntax, or a missing one,
		// keeps the default and is stored as high resolution.
		if (ts != null && "1.2.840.10008.1.2.4.91".equals(ts.trim())) {
			String ratstr = nested.getString("[0x0009][0x3102]");
			// The ratio string "1000" marks a thumbnail. It must match exactly, with no
			// surrounding spaces, or the item falls through to the numeric ratio tables.
			if ("1000".equals(ratstr)) {
				//thumbnail arrival
				addThumbItem(nested, !objectIsJoinable(nested));
				return true;
			}

			int ratio = 0;
			if (ratstr != null) {
				// A missing ratio counts as 0 and therefore as high resolution. A fraction is
				// truncated, so "4.9" becomes 4.
				ratio = (int) new Double(ratstr.trim()).doubleValue();
			}
			if (ratio <= HI_RATIO) {
				map = hiRes;
			} else if (ratio <= MEDIUM_RATIO) {
				// A medium-resolution arrival is rejected once real high-resolution data exists
				// for the uid. A Long there is only a pending request and does not block it.
				dv = hiRes.get(uid);
				if (dv != null && !(dv instanceof Long)) {
					return false;
				}
				map = mediumRes;
			} else {
				// A low-resolution arrival is rejected when real medium or high data is already
				// stored, so a worse image never replaces a better one.
				dv = mediumRes.get(uid);
				if (dv != null && !(dv instanceof Long)) {
					return false;
				}
				dv = hiRes.get(uid);
				if (dv != null && !(dv instanceof Long)) {
					return false;
				}
				map = loRes;
			}
		}
		//backup plan in case you did not detect lossy
		// you still want to put the image in		
		map.put(uid, nested);
		// An image that still has an empty thumbnail placeholder fills that slot with itself,
		// converted to a DicomFile.
		if (thumbIsEmpty(nested)) {
			addThumbItem(nested, true);
		}
		return true;
	}

	/**
	 * @return the index of the empty data file which has the specified
	 * image (sop) uid within the list, or -1 if there is none.
	 */
	private int indexOfEmptyInstance(Vector v, String imageuid) {
		Object dv;
		int kk = -1;
		for (int jj = 0; jj < v.size(); jj++) {
			dv = v.elementAt(jj);
			if (dv instanceof EmptyDataFile) {
				// The empty string default lets a placeholder with no sop uid fail the comparison
				// instead of throwing on trim.
				dv = ((EmptyDataFile) dv).getString("[0x0008][0x0018]", "");
				if (imageuid.equals(((String) dv).trim())) {
					//it has not been changed
					kk = jj;
					break;
				}
			}
		}
		return kk;
	}

	private boolean thumbIsEmpty(MessageItem nested) {
		String dv = nested.getString("[0x0020][0x000e]");
		if (dv == null) {
			return false;
		}
		String seriesuid = dv.trim();

		dv = nested.getString("[0x0008][0x0018]");
		if (dv == null) {
			return false;
		}
		String imageuid = dv.trim();

		Vector svvv = (Vector) thumbMap.get(seriesuid);// vector of vector of data files.   
		if (svvv == null) {
			return false;
		}
		Vector v0;
		Object item;
		for (int ii = 0; ii < svvv.size(); ii++) {
			v0 = (Vector) svvv.elementAt(ii);
			for (int jj = 0; jj < v0.size(); jj++) {
				item = v0.elementAt(jj);
				if (item instanceof EmptyDataFile) {

					String cuid = ((EmptyDataFile) item).getString("[0x0008][0x0018]");
					if (cuid == null) {
						continue;
					}
					if (imageuid.equals(cuid.trim())) {
						return true;
					}
				}
			}

		}
		return false;
	}

	/**
	 * Replaces the empty placeholder of the item's image uid in the thumbnail map.
	 * @param convert true to store the item as a DicomFile
	 */
	private void addThumbItem(MessageItem nested, boolean convert) {
		String seriesuid = nested.getString("[0x0020][0x000e]");
		if (seriesuid == null) {
			NCaseUI.trace("VirtualStudy", "addThumbItem null series uid", 3);
			return;
		} else {
			//just in case
			seriesuid = seriesuid.trim();
		}

		String imageuid = nested.getString("[0x0008][0x0018]");
		if (imageuid == null) {
			NCaseUI.trace("VirtualStudy", "addThumbItem null sop uid", 3);
			return;
		} else {
			//just in case
			imageuid = imageuid.trim();
		}

		Object df = nested;
		int emptyIndex = -1;

		Vector svvv = (Vector) thumbMap.get(seriesuid);// vector of vector of data files.   
		if (svvv == null) {
			return;
		}
		//first attempt simply matches
		Vector v0, v;
		for (int ii = 0; ii < svvv.size(); ii++) {
			v0 = (Vector) svvv.elementAt(ii);
			if ((emptyIndex = indexOfEmptyInstance(v0, imageuid)) >= 0) {
				if (convert) {
					try {
						df = new DicomFile(nested, nested.getContainingSyntax());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A non-joinable image inside a set of several is moved to a set of its own. The
				// cached template for the series is dropped and rebuilt so the new set appears.
				if (v0.size() > 1 && !objectIsJoinable(df)) {
					((EmptyDataFile) v0.elementAt(emptyIndex)).dispose();
					v0.removeElementAt(emptyIndex);
					//and now we're going to need to start our own series....
					v = new Vector();
					v.addElement(df);
					svvv.addElement(v);
					templates.remove(seriesuid);
					//re-build the templatedSeries
					getTemplatedSeries(seriesuid);
					// The event then reports the new one-item set, at position 1 of 1.
					v0 = v;
					emptyIndex = 0;
				} else {
					((EmptyDataFile) v0.elementAt(emptyIndex)).dispose();
					// Everywhere else the placeholder is replaced in place and the cached template
					// is patched rather than rebuilt.
					v0.setElementAt(df, emptyIndex);
					updateTemplatedSeries(seriesuid, imageuid, df);
				}
				// Positions in the event start at 1, which is why one is added to the index.
				sendDataFileEvent(new DataFileEvent(this, v0, 100, 18, emptyIndex + 1, v0.size()));
				return;
			}
		}
	}//addthumbItem

	/**
	 * @return true if the data file or message item can 
	 * been treated as part of a single Multi Data File.
	 */
	private boolean objectIsJoinable(Object df) {
		if (objectIsCineable(df)) {
			return false;
		}

		String cuid = null;
		if (df instanceof MessageDataFile) {
			MessageDataFile mdf = ((MessageDataFile) df);
			if (mdf.containsMultiFrame()) {
				return false;
			}
			// The inner lookup of the first frame is passed as the default for the top-level
			// lookup.
			cuid = mdf.getString("[0x0008][0x0016]", mdf.getString("[0x0008][0x0016]", 0));
		}//MessageDataFile
		else if (df instanceof DataFile) {
			DataFile mdf = ((DataFile) df);
			if (mdf.dimension[2] > 1) {
				return false;
			}
			cuid = mdf.getString("[0x0008][0x0016]");
		}//DataFile
		else if (df instanceof MessageItem) {
			MessageItem mdf = ((MessageItem) df);
			cuid = mdf.getString("[0x0008][0x0016]");
			try {
				if ((Integer.parseInt(mdf.getString("[0x0028][0x0008]").trim()) > 1)) {
					return false;
				}
			} catch (Exception e) {
			}

		}//MessageItem

		// Items with no sop class are treated as joinable.
		if (cuid == null) {
			//might be a thumb 

			return true;
		} else {
			cuid = cuid.trim();
		}
		// CT, enhanced CT, MR, enhanced MR and PET image storage
		return "1.2.840.10008.5.1.4.1.1.2".equals(cuid) || "1.2.840.10008.5.1.4.1.1.2.1".equals(cuid) || "1.2.840.10008.5.1.4.1.1.4".equals(cuid) || "1.2.840.10008.5.1.4.1.1.4.1".equals(cuid) || "1.2.840.10008.5.1.4.1.1.128".equals(cuid);
	}

	/**
	 * @return true if the multi frame item should be treated in cine mode.  
	 * This method can take data file objects or message items.
	 */
	private boolean objectIsCineable(Object dv) {
		boolean ismulti = false;
		String cuid;
		if (dv instanceof MessageDataFile) {
			MessageDataFile mdf = ((MessageDataFile) dv);
			for (int fr = 0; fr < mdf.dimension[2]; fr++) {
				ismulti |= mdf.prefersCine(fr);
			}
		}//MessageDataFile
		else if (dv instanceof DataFile) {
			DataFile mdf = ((DataFile) dv);
			ismulti = mdf.prefersCine() || mdf.dimension[2] > 1;
		}//DataFile
		else if (dv instanceof MessageItem) {
			MessageItem mdf = ((MessageItem) dv);
			cuid = mdf.getString("[0x0008][0x0008]");
			if (cuid == null) {
				cuid = mdf.getString("[0x0008][0x0041]");
			}
			if (cuid != null) {
				cuid = cuid.trim().toUpperCase(NCaseUI.getSystemLocale());
			}
			// The image type, or the image comments when the type is missing, is upper-cased with
			// the system locale and searched for these words. "GATED" alone already covers both
			// gated tomo spellings.
			if (cuid != null && (cuid.indexOf("DYNAMIC") >= 0 || cuid.indexOf("RECON GATED TOMO") >= 0 || cuid.indexOf("GATED RECON TOMO") >= 0 || cuid.indexOf("SINGLE PLANE") >= 0 || cuid.indexOf("GATED") >= 0)) {
				//thou shalt cine
				ismulti = true;
			}
			if (!ismulti) {
				//rule about ultrasound with a cine rate
				cuid = mdf.getString("[0x0018][0x1063]");
				String modality = mdf.getString("[0x0008][0x0060]");
				if (cuid != null && modality != null) {
					modality = modality.trim();
					if ("US".equals(modality) || "USM".equals(modality)) {
						ismulti = true;
					}
				}
			}
			//check for type
			Object odv = mdf.getValue("[0x0018][0x2001]");
			// The frame count is checked only when the field read at 466 is present. A frame count
			// that is missing or cannot be parsed leaves ismulti false.
			if (!ismulti && odv != null) {
				//we at least have to check for multiframe now
				cuid = mdf.getString("[0x0028][0x0008]");
				try {
					if ((Integer.parseInt(cuid.trim()) > 1)) {
						ismulti = true;
					}
				} catch (Exception e) {
				}

			}

		}//MessageItem
		return ismulti;
	}

	/**
	 * Sends a vector of newly arrived items to the data listeners.
	 */
	private void informArrival(Vector arrivals) {
		sendDataFileEvent(new DataFileEvent(this, arrivals, 100, 5));

	}

	/**
	 * Sends the event to every data listener.
	 */
	private void sendDataFileEvent(DataFileEvent info) {
		for (int ii = 0; ii < listeners.size(); ii++) {
			DataFileListener target = (DataFileListener) listeners.elementAt(ii);
			// A listener that throws is logged and skipped, so the rest of the listeners still get
			// the event.
			try {
				target.dataUpdate(info);
			} catch (Exception e) {
				e.printStackTrace();
				NCaseUI.trace("VirtualStudy", "informArrival client crash: " + e, 3);
			}
		}
	}

	/**
	 * Stops this reader, after the next image finishes. 
	 * This can take a while.
	 */
	public void stop() {
		closed = true;
		try {
			// Catching here covers a stop() call when no reader was started.
			reader.interrupt();
		} catch (Exception e) {

		}
		reader = null;
	}

	/**
	 * @throws a QueryException if the underlying association fails
	 */
	public void initStudy(DicomStudyRootList pacs, String stuid, Hdr demos) throws QueryException {
		studyUID = stuid;
		if (demos != null) {
			// The copy drops image- and series-level fields, so copying demographics into
			// templates cannot overwrite each image's own uids, slice location or series
			// description.
			demographics = new Hdr(demos);
			demographics.remove("[0x0008][0x0018]");//instance uid
			demographics.remove("[0x0008][0x0016]");//sop class uid
			demographics.remove("[0x0020][0x000e]");//series uid
			demographics.remove("[0x0020][0x1041]");//slice location
			demographics.remove("[0x0008][0x103e]");//series description
		}
		long start = System.currentTimeMillis();
		double elapsed;
		DicomStudyRootList sssr;
		try {
			//the thumbnail reader gets its own copy of the list
			sssr = (DicomStudyRootList) pacs.clone();
			sm = ((DicomStudyRootList) pacs.clone()).openAssociation("1.2.826.0.1.3680043.2.526.5.1.5.1", false, false);
			tnr = new ThumbnailReader(this, stuid, sssr, this, this);
			tnr.start();
			reader = new Thread(this);
			reader.start();
		} catch (Exception e) {
			try {
				// sm can still be null if the failure came before the association opened. The
				// catch absorbs that.
				sm.close();
			} catch (Exception e1) {
			}
			sm = null;
			throw new QueryException("VirtualStudy not initialized:" + e);
		}
		elapsed = 0.001 * (System.currentTimeMillis() - start);

	}

	/**
	 * @returns the number of requests that are still pending,
	 * not counting lower resolution requests for images
	 * that already have a higher resolution entry.
	 */
	public int getUnsatisfiedQLength() {
		int ct = 0;
		Enumeration en = hiRes.elements();
		while (en.hasMoreElements()) {
			if (en.nextElement() instanceof Long) {
				ct++;
			}
		}

		Object okay2;
		Enumeration e = mediumRes.keys();
		Enumeration ee = mediumRes.elements();
		String uid;
		while (ee.hasMoreElements()) {
			// The key and value enumerations of the same Hashtable are walked in step. Each branch
			// must take exactly one value per key, or the pairs fall out of step.
			uid = (String) e.nextElement();
			if (hiRes.get(uid) == null) {
				okay2 = ee.nextElement();
				if (okay2 instanceof Long) {
					ct++;
				}
			} else {
				okay2 = ee.nextElement();
			}

		}

		e = loRes.keys();
		ee = loRes.elements();
		while (ee.hasMoreElements()) {
			uid = (String) e.nextElement();
			// A pending low-resolution request is not counted when a medium or high entry exists
			// for the uid, whether pending or arrived.
			if (hiRes.get(uid) == null && mediumRes.get(uid) == null) {
				okay2 = ee.nextElement();
				if (okay2 instanceof Long) {
					ct++;
				}
			} else {
				okay2 = ee.nextElement();
			}

		}

		return ct;
	}

	/**
	 * @return the state variable indicating whether 
	 * or not any of the templates has been loaded yet
	 */
	public boolean hasStartedLoading() {
		return templates != null && templates.size() > 0;
	}

	/**
	 * @return true if a high resolution image for the uid has arrived
	 */
	public boolean hasHiRes(String uid) {
		if (uid == null) {
			return false;
		} else {
			Object oddly = hiRes.get(uid.trim());
			return oddly != null && !(oddly instanceof Long);
		}
	}

	/**
	 * @return true if a medium or high resolution image for the uid has arrived
	 */
	public boolean hasMediumOrHiRes(String uid) {
		if (uid == null) {
			return false;
		} else {
			Object oddly = hiRes.get(uid.trim());
			if (oddly != null && !(oddly instanceof Long)) {
				return true;
			}

			oddly = mediumRes.get(uid.trim());
			if (oddly != null && !(oddly instanceof Long)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requests the specified image from the server.
	 * @return true if the request was sent
	 * @param ratio the requested compression ratio.
	 */
	public boolean getImages(String seriesuid, String uid, int ratio) throws DicomException {
		if (seriesuid == null) {
			NCaseUI.trace("VirtualStudy", "getImages with null series uid", 2);
			return false;
		}

		// All three tables are claimed under the hiRes lock, so two callers cannot both send a
		// request for the same uid and ratio band.
		synchronized (hiRes) {
			if (uid != null) {
				uid = uid.trim();
				// A ratio above LO_RATIO, such as the 1000 used for thumbnails, claims no table
				// entry and always sends a request.
				if (ratio <= HI_RATIO) {
					if (hiRes.containsKey(uid)) {
						return false;
					}
					hiRes.put(uid, new Long(System.currentTimeMillis()));
				} else if (ratio <= MEDIUM_RATIO) {
					if (hiRes.containsKey(uid) || mediumRes.containsKey(uid)) {
						return false;
					}
					mediumRes.put(uid, new Long(System.currentTimeMillis()));
				} else if (ratio <= LO_RATIO) {
					if (hiRes.containsKey(uid) || mediumRes.containsKey(uid) || loRes.containsKey(uid)) {
						return false;
					}
					loRes.put(uid, new Long(System.currentTimeMillis()));
				}

			}
		}
		if (sm == null) {
			NCaseUI.trace("VirtualStudy", "getImages from null service", 2);
			return false;
		}
		// Example: with the default method and ratio 20, the request string is
		// "1.2.840.10008.1.2.4.91,*[*:20]".
		String ratio_string = prefMethod + ",*[*:" + ratio + "]";
		sm.getImage(null, studyUID, seriesuid, uid, false, ratio_string);
		return true;
	}

	/**
	 * Get the hidden images specified. Typically, the index is the item number of a thumbnail.
	 * @return true if this made sense at the time of the call and did not
	 * result in an exception 
	 */
	public boolean getImages(String seriesuid, int index, int ratio) throws DicomException {
		if (seriesuid == null) {
			return false;
		}
		Vector vvv = (Vector) thumbMap.get(seriesuid.trim());// vector of vector of data files.   
		if (vvv == null) {
			return false;
		}
		Object dv;
		Vector v;
		String uid = null;
		for (int ii = 0; ii < vvv.size(); ii++) {
			v = (Vector) vvv.elementAt(ii);
			// The index is taken from the first set of the series that is large enough to hold it.
			// A later set is tried only when that entry has no sop uid.
			if (v.size() > index) {
				dv = v.elementAt(index);
				if (dv instanceof MessageItem) {
					uid = ((MessageItem) dv).getString("[0x0008][0x0018]");
				} else if (dv instanceof DataFile) {
					uid = ((DataFile) dv).getString("[0x0008][0x0018]");
				}
				if (uid == null) {
					continue;
				}
				return getImages(seriesuid.trim(), uid.trim(), ratio);
			}
		}

		return false;
	}

	/**
	 * Requests every image of every series at thumbnail compression.
	 */
	public void requestAllThumbs() throws DicomException {
		String sons[];
		String seriesuid;
		int siz = getSeriesCount();
		for (int ii = 0; ii < siz; ii++) {
			seriesuid = getSeriesUID(ii);
			if (seriesuid == null) {
				// A null uid means the index is out of range, so the loop stops there.
				break;
			}
			sons = listImagesInSeries(seriesuid, false);
			if (sons == null) {
				continue;
			}
			for (int jj = 0; jj < sons.length; jj++) {
				// Ratio 1000 is above LO_RATIO, so these requests skip the pending-request tables.
				getImages(seriesuid.trim(), sons[jj].trim(), 1000);
			}
		}
	}

	/**
	 * Pass in a column of either dicom items or datafiles to get a vector
	 * back with the templated series.
	 */
	public Vector getSeriesContaining(Object odv) {
		if (odv instanceof Vector) {
			Vector v = (Vector) odv;
			if (v.size() > 0) {
				// A vector is resolved through its first element. An empty vector is returned as
				// it is.
				return getSeriesContaining(v.elementAt(0));
			} else {
				return v;
			}
		}

		String seriesuid = null;
		if (odv instanceof MessageItem) {
			seriesuid = ((MessageItem) odv).getString("[0x0020][0x000e]");
		} else if (odv instanceof Hdr) {
			seriesuid = ((Hdr) odv).getString("[0x0020][0x000e]");
		} else {
			NCaseUI.trace("VirtualStudy", "getSeriesContaining does not work with " + odv, 2);
			return null;
		}
		if (seriesuid == null) {
			NCaseUI.trace("VirtualStudy", "getSeriesContaining does not work without series uids from " + odv, 2);
			return null;
		}

		return getSeries(seriesuid.trim());
	}

	/**
	 * Tries to get results from the high res storage bin,
	 * but will go for lower if necessary.
	 * @return the templated series with each image replaced by the
	 * best resolution data that is present in this study.
	 */
	public Vector getSeries(String seriesuid) {
		Vector v0 = getTemplatedSeries(seriesuid);
		String sop;
		Object dv;
		for (int ii = 0; ii < v0.size(); ii++) {
			dv = v0.elementAt(ii);
			if (dv instanceof MessageDataFile) {
				MessageDataFile df = (MessageDataFile) dv;
				// A single-frame template is replaced outright in the returned vector. A
				// multi-frame template is filled frame by frame.
				if (df.dimension[2] == 1) {
					//only retrieve a single thing if it is single.
					sop = df.getString("[0x0008][0x0018]", df.getString("[0x0008][0x0018]", 0));
					if (sop != null) {
						dv = getBestResolutionData(sop.trim());
						if (dv != null) {
							if (dv instanceof MessageItem) {
								MessageItem mdf = (MessageItem) dv;
								try {
									v0.setElementAt(new DicomFile(mdf, mdf.getContainingSyntax()), ii);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								v0.setElementAt(dv, ii);
							}
						}
					}
				} else {
					boolean keepgoing = true;
					// In forward order the scan restarts from frame 0 after each frame that
					// setDataAt accepts. It ends when a full pass improves nothing.
					while (keepgoing) {
						keepgoing = false;
						if (df.isArrivingInReverse()) {
							for (int jj = 0; jj < df.dimension[2]; jj++) {
								sop = df.getString("[0x0008][0x0018]", jj);
								if (sop != null) {
									dv = getBestResolutionData(sop.trim());
									if (dv != null) {
										df.setDataAt(dv, jj);
									}
								}
							}
						} else {
							for (int jj = 0; jj < df.dimension[2]; jj++) {
								sop = df.getString("[0x0008][0x0018]", jj);

								if (sop != null) {
									dv = getBestResolutionData(sop.trim());
									if (dv != null && df.setDataAt(dv, jj)) {
										//on this cycle, you found a place to improve that
										keepgoing = true;
										break;
									}

								}

							}
						}
					}

				}

			}//is MDF.
			else if (dv instanceof DataFile) {
				DataFile df = (DataFile) dv;
				sop = df.getString("[0x0008][0x0018]", df.getString("[0x0008][0x0018]", 0));
				if (sop != null) {
					dv = getBestResolutionData(sop.trim());
					if (dv != null) {
						if (dv instanceof MessageItem) {
							MessageItem mdf = (MessageItem) dv;
							try {
								v0.setElementAt(new DicomFile(mdf, mdf.getContainingSyntax()), ii);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							v0.setElementAt(dv, ii);
						}

					}
				}
			}

		}
		return v0;
	}

	/**
	 * @return the series UID at the requested index
	 */
	public String getSeriesUID(int index) {
		try {
			return (String) orderedSeries.elementAt(index);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getIndexOf(String seriesUID) {

		// A null seriesUID throws here unless the study has been disposed.
		if (orderedSeries == null) {
			return -1;
		}
		for (int ii = 0; ii < orderedSeries.size(); ii++) {
			if (seriesUID.equals((String) orderedSeries.elementAt(ii))) {
				return ii;
			}
		}
		return -1;
	}

	/**
	 * @return the number of series.
	 */
	public int getSeriesCount() {
		return orderedSeries.size();
	}

	/**
	 * @return the sop instance uids of the images for this series
	 */
	public String[] listImagesInSeries(int index) {
		return listImagesInSeries(getSeriesUID(index), false);

	}

	/**
	 * Lists the sop instance uids of the images in a series.
	 * @param seriesuid the series whose images you want to list
	 * @param wait true to wait until the thumbnail reader has finished
	 * @return the images in the series, or null
	 */
	public String[] listImagesInSeries(String seriesuid, boolean wait) {
		if (seriesuid == null) {
			System.out.println("VirtualStudy cant list images in null series");
			return null;
		}

		// With wait set, this blocks in 250 ms steps until the thumbnail reader ends. An interrupt
		// returns null.
		if (wait && tnr != null && tnr.isAlive()) {
			// poll every 250 ms until the reader has finished
			while (tnr.isAlive()) {
				try {

					Thread.sleep(250);
				} catch (Exception e) {
					return null;
				}
			}
		}

		Vector v0 = getTemplatedSeries(seriesuid);

		if (v0 == null) {
			System.out.println("VirtualStudy getTemplatedSeries is null for " + seriesuid);
			return null;
		}

		final Vector images = new Vector();

		String sop;
		Object dv;
		for (int ii = 0; ii < v0.size(); ii++) {
			dv = v0.elementAt(ii);
			if (dv instanceof MessageDataFile) {

				MessageDataFile df = (MessageDataFile) dv;
				if (df.isArrivingInReverse()) {
					// A template that arrives in reverse is listed from the last frame to the
					// first.
					for (int jj = df.dimension[2] - 1; jj >= 0; jj--) {
						sop = df.getString("[0x0008][0x0018]", jj);
						if (sop != null) {
							images.addElement(sop);
						}
					}

				} else {
					for (int jj = 0; jj < df.dimension[2]; jj++) {
						sop = df.getString("[0x0008][0x0018]", jj);
						if (sop != null) {
							images.addElement(sop);
						}
					}
				}

			}//is MDF.
			else if (dv instanceof DataFile) {
				DataFile df = (DataFile) dv;
				sop = df.getString("[0x0008][0x0018]", df.getString("[0x0008][0x0018]", 0));
				if (sop != null) {
					images.addElement(sop);
				}//just add it 
			}

		}
		String args[] = new String[images.size()];
		for (int ii = 0; ii < args.length; ii++) {
			args[ii] = (String) images.elementAt(ii);
		}
		return args;
	}

	/**
	 * @return the total number of images in this vstudy
	 */
	public int getTotalImageCount() {
		int ccct = 0;
		Vector v1, v2;
		Enumeration e = thumbMap.elements();
		while (e.hasMoreElements()) {
			v1 = (Vector) e.nextElement();
			for (int ii = 0; ii < v1.size(); ii++) {
				v2 = (Vector) v1.elementAt(ii);
				// Counts sets from the thumbnail map, counting each multi-frame item once.
				ccct += v2.size();
			}
		}
		return ccct;
	}

	/**
	 * @return the highest resolution data that has arrived for the uid,
	 * or null if none has arrived yet
	 */
	public Object getBestResolutionData(String uid) {
		Object dv;
		dv = hiRes.get(uid);
		// Falls back from high to medium to low. A Long marks a pending request and counts as
		// absent.
		if (dv == null || (dv instanceof Long)) {
			dv = mediumRes.get(uid);
			if (dv == null || (dv instanceof Long)) {
				dv = loRes.get(uid);
				if (dv instanceof Long) {
					dv = null;
				}

			}
		}
		return dv;
	}

	public Object getThumbFor(String uid) {
		String cuid;
		Object dv;
		Vector v, vv;
		Enumeration e = thumbMap.elements();
		while (e.hasMoreElements()) {
			v = (Vector) e.nextElement();
			for (int ii = 0; ii < v.size(); ii++) {
				vv = (Vector) v.elementAt(ii);
				for (int jj = 0; jj < vv.size(); jj++) {
					dv = vv.elementAt(jj);
					cuid = null;
					if (dv instanceof EmptyDataFile) {
						continue;
					}
					if (dv instanceof DataFile) {
						DataFile df = (DataFile) dv;
						cuid = df.getString("[0x0008][0x0018]");
					} else if (dv instanceof MessageItem) {
						MessageItem mi = (MessageItem) dv;
						cuid = mi.getString("[0x0008][0x0018]");
					}
					// Only the stored uid is trimmed, so the argument must already be trimmed to
					// match.
					if (cuid != null && cuid.trim().equals(uid)) {
						return dv;
					}//good uid

				}
			}
		}
		return null;
	}

	/**
	 * Requests the next better resolution for the given image
	 */
	public void getBetterRes(Object dv) {
		String seriesUID = null;
		String opuid = null;
		String ratio = null;
		if (dv instanceof DataFile) {
			seriesUID = ((DataFile) dv).getString("[0x0020][0x000e]");
			opuid = ((DataFile) dv).getString("[0x0008][0x0018]");
			ratio = ((DataFile) dv).getString("[0x0009][0x3102]");
		} else if (dv instanceof MessageItem) {
			seriesUID = ((MessageItem) dv).getString("[0x0020][0x000e]");
			opuid = ((MessageItem) dv).getString("[0x0008][0x0018]");
			ratio = ((MessageItem) dv).getString("[0x0009][0x3102]");
		}
		getBetterRes(seriesUID, opuid, ratio);

	}//getbetterres thumbs

	/**
	 * Requests the next better resolution for the given image,
	 * starting with low resolution if nothing has been requested yet
	 */
	public void getBetterRes(String seriesUID, String opuid) {
		if (seriesUID == null || opuid == null) {
			return;
		}
		Object dv;
		dv = hiRes.get(opuid.trim());
		// Any high entry stops here, whether it has arrived or is only pending.
		if (dv != null) {
			return;
		}
		dv = mediumRes.get(opuid.trim());
		if (dv != null) {
			//a Long means the request is still pending
			if (dv instanceof Long) {
				return;
			} else {
				getBetterRes(seriesUID, opuid, "20");
			}
		} else {
			dv = loRes.get(opuid.trim());
			if (dv != null) {
				//a Long means the request is still pending
				if (dv instanceof Long) {
					return;
				} else {
					getBetterRes(seriesUID, opuid, "50");
				}
			} else {
				// The first request for an image is always at low resolution, ratio 50, and is
				// marked pending before it is sent.
				loRes.put(opuid.trim(), new Long(System.currentTimeMillis()));
				try {
					sm.getImage(null, studyUID, seriesUID.trim(), opuid.trim(), false, "1.2.840.10008.1.2.4.91,*[*:50]");
				} catch (Exception e) {
					NCaseUI.trace("VirtualStudy", "getBetterRes 1st hi ratio request failed:" + e, 2);
				}
			}

		}

	}

	/**
	 * Requests the resolution one step better than the given ratio
	 */
	public void getBetterRes(String seriesUID, String opuid, String ratio) {
		if (seriesUID == null || opuid == null) {
			NCaseUI.trace("VirtualStudy", "getBetterRes with null series or sop uid=" + seriesUID + "/" + opuid, 2);
			return;
		}
		if (ratio == null) {
			NCaseUI.trace("VirtualStudy", "getBetterRes with null ratio?", 3);
			// A missing ratio is treated as high resolution, so nothing more is requested.
			ratio = "4";

		}
		Object dv;

		String uid = opuid.trim();
		try {
			// Each band asks for the next better one: above 50 asks for 50, 21 to 50 asks for 20,
			// and 5 to 20 asks for 4. Any existing entry, pending or arrived, stops a repeat
			// request.
			double ratnunm = new Double(ratio.trim()).doubleValue();
			if (ratnunm <= HI_RATIO) {
				return;
			} else if (ratnunm <= MEDIUM_RATIO) {
				ratio = "4";
				dv = hiRes.get(uid);
				if (dv == null) {
					hiRes.put(uid, new Long(System.currentTimeMillis()));
				} else {
					return;
				}
			} else if (ratnunm <= LO_RATIO) {
				ratio = "20";
				dv = mediumRes.get(uid);
				if (dv == null) {
					mediumRes.put(uid, new Long(System.currentTimeMillis()));
				} else {
					//already requested or present
					return;
				}
			} else {
				ratio = "50";
				dv = loRes.get(uid);
				if (dv == null) {
					loRes.put(uid, new Long(System.currentTimeMillis()));
				} else {
					return;
				}
			}
			sm.getImage(null, studyUID, seriesUID.trim(), uid, false, "1.2.840.10008.1.2.4.91,*[*:" + ratio + "]");
		} catch (Exception e) {
			// A ratio that cannot be parsed also ends up here, after a pending marker may already
			// have been set.
			NCaseUI.trace("VirtualStudy", "getBetterRes request failed:" + e, 2);
		}

	}

	/**
	 * for one element looks for the uid in a templatedseries
	 * and replaces the dummy with one of these
	 */
	protected void updateTemplatedSeries(String seriesuid, String uid, Object theRealMcCoy) {
		if (seriesuid == null || uid == null) {
			return;
		}

		seriesuid = seriesuid.trim();

		Vector vvv = (Vector) templates.get(seriesuid);// vector of templated data files.   
		if (vvv == null) {
			return;
		}

		String luid;
		Object dv;
		for (int ii = 0; ii < vvv.size(); ii++) {
			dv = vvv.elementAt(ii);

			if (dv instanceof MessageDataFile) {
				MessageDataFile mdf = (MessageDataFile) dv;
				for (int ff = 0; ff < mdf.dimension[2]; ff++) {
					luid = mdf.getString("[0x0008][0x0018]", ff);
					if (luid != null && luid.trim().equals(uid)) {
						// Only an empty frame is filled. A frame that already holds data is left
						// alone.
						if (mdf.getDataAt(ff) instanceof EmptyDataFile) {
							mdf.setDataAt(theRealMcCoy, ff);
						}
						return;
					}
				}//for all frames

			}
			//now for all non multi frame
			else if (dv instanceof EmptyDataFile) {
				DataFile df = (DataFile) dv;
				luid = df.getString("[0x0008][0x0018]");
				if (luid != null && luid.trim().equals(uid)) {
					if (theRealMcCoy instanceof DataFile) {
						vvv.setElementAt(theRealMcCoy, ii);
					} else if (theRealMcCoy instanceof MessageItem) {
						MessageItem mdf = (MessageItem) theRealMcCoy;
						try {
							vvv.setElementAt(new DicomFile(mdf, mdf.getContainingSyntax()), ii);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return;
				}
			}
		}

	}//updateTemplatedSeries

	/**
	 * Builds and caches the templated series from the thumbnail map.
	 * @returns a vector of MessageDataFiles representing the series
	 */
	public Vector getTemplatedSeries(String seriesuid) {
		if (seriesuid == null) {
			return null;
		}

		seriesuid = seriesuid.trim();
		Vector vv = (Vector) templates.get(seriesuid);
		if (vv != null) {
			return vv;
		}
		vv = new Vector();

		Vector vvv = (Vector) thumbMap.get(seriesuid);// vector of vector of data files.   
		// An empty template is returned for a series with no thumbnails yet. Templates are
		// cached only once the thumbnail reader has finished.
		if (vvv == null) {
			//the empty template is stored as well once the reader is done
			if (tnr == null || !tnr.isAlive()) {
				templates.put(seriesuid, vv);
			}
			return vv;
		}

		Vector vvvv;
		Vector v0;
		Object nested;
		MessageDataFile mdf;

		for (int ii = 0; ii < vvv.size(); ii++) {
			v0 = (Vector) vvv.elementAt(ii);

			// Items that cannot be joined each get their own one-item MessageDataFile.
			if (!isJoinableSet(v0)) {
				//do not join anything
				for (int jj = 0; jj < v0.size(); jj++) {
					nested = v0.elementAt(jj);
					if (demographics != null && nested instanceof Hdr) {
						((Hdr) nested).copy(demographics);
					}

					vvvv = new Vector();
					vvvv.addElement(nested);
					mdf = new MessageDataFile(vvvv);

					if (demographics != null) {
						mdf.copy(demographics);
					}

					vv.addElement(mdf);
				}
			} else {
				//join the vector unless it has to be split apart

				vvvv = splitSeriesAsRequired(v0);

				// splitSeriesAsRequired returns the same vector when nothing needs to be split.
				if (vvvv == v0) {
					mdf = new MessageDataFile(v0);// this is the joined scanned item.
					if (demographics != null) {
						mdf.copy(demographics);
					}

					vv.addElement(mdf);
				} else {
					for (int kk = 0; kk < vvvv.size(); kk++) {
						v0 = (Vector) vvvv.elementAt(kk);
						mdf = new MessageDataFile(v0);// this is the joined scanned item.
						if (demographics != null) {
							mdf.copy(demographics);
						}

						vv.addElement(mdf);
					}
				}

			}
		}

		if (tnr == null || !tnr.isAlive()) {
			templates.put(seriesuid, vv);
		}

		return vv;
	}

	/**
	 * Separates a vector into vectors by image type and size,
	 * keeping localizers apart from the rest.
	 * @return the input set, unless it appears for some reason that
	 * this should be split up
	 */
	private Vector splitSeriesAsRequired(Vector datums) {
		if (datums == null || datums.size() < 1) {
			return datums;
		}

		Hashtable h = new Hashtable();
		Object dv;
		Vector v;
		String mod, x, y;
		for (int ii = 0; ii < datums.size(); ii++) {
			dv = datums.elementAt(ii);

			mod = null;
			y = null;
			x = null;

			if (dv instanceof DataFile) {
				DataFile df = (DataFile) dv;
				mod = df.getString("[0x0008][0x0008]", "");
				x = "" + df.dimension[0];
				y = "" + df.dimension[1];
			} else if (dv instanceof MessageItem) {
				MessageItem mi = (MessageItem) dv;
				mod = mi.getString("[0x0008][0x0008]");
				if (mod == null) {
					mod = "";
				}
				x = "" + mi.getShort("[0x0028][0x0011]");
				y = "" + mi.getShort("[0x0028][0x0010]");
			}

			// Every image type containing "LOCALIZER" shares one group key, so localizers of the
			// same size fall together, apart from the rest.
			if (mod.indexOf("LOCALIZER") >= 0) {
				mod = "LOCALIZER";
			}
			// Example: type "ORIGINAL\PRIMARY\AXIAL" at 512 by 512 gives the key
			// "ORIGINAL\PRIMARY\AXIAL,512,512".
			mod = mod + "," + x + "," + y;
			v = (Vector) h.get(mod);

			if (v == null) {
				v = new Vector();
				h.put(mod, v);
			}
			v.addElement(dv);

		}
		if (h.size() > 1) {
			Vector vv = new Vector();
			// The groups come out in Hashtable order, not in the order of the input.
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				vv.addElement((Vector) e.nextElement());
			}
			return vv;
		} else {
			return datums;
		}
	}

	/**
	 * @return true only if the items in
	 * this vector constitute a joinable set.
	 */
	public boolean isJoinableSet(Vector datums) {
		if (datums == null || datums.size() < 1) {
			return false;
		}

		Object dv = datums.elementAt(0);
		String seuid = null;
		Vector vvv;

		if (dv instanceof DataFile) {
			DataFile df = (DataFile) dv;
			seuid = df.getString("[0x0020][0x000e]");
		} else if (dv instanceof MessageItem) {
			MessageItem mi = (MessageItem) dv;
			seuid = mi.getString("[0x0020][0x000e]");
		}
		// A series that the thumbnail reader already split into several sets is never joined
		// again.
		if (seuid != null && (vvv = (Vector) thumbMap.get(seuid.trim())) != null && vvv.size() > 1) {
			//do not join if the series is already split into several sets
			return false;
		}

		for (int jj = 0; jj < datums.size(); jj++) {
			dv = datums.elementAt(jj);
			//if any item comes back false, the set is not joinable.
			if (!objectIsJoinable(dv)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Forwards the event to the data listeners of this study.
	 */
	public void dataUpdate(DataFileEvent de) {
		sendDataFileEvent(de);
	}

	/**
	 * Close all connections to the dicom study.
	 */
	public void dispose() {
		try {
			stop();
		} catch (Exception e) {
		}
		if (sm != null) {

			try {
				sm.release();
			} catch (Exception e) {
			}
			try {
				sm.close();
			} catch (Exception e) {
			}
			try {
				sm.dispose();
			} catch (Exception e) {
			}

		}
		sm = null;
		try {
			loRes.clear();
		} catch (Exception e) {
		}
		loRes = null;
		try {
			mediumRes.clear();
		} catch (Exception e) {
		}
		mediumRes = null;
		try {
			hiRes.clear();
		} catch (Exception e) {
		}
		hiRes = null;
		try {
			thumbMap.clear();
		} catch (Exception e) {
		}
		thumbMap = null;
		try {
			orderedSeries.clear();
		} catch (Exception e) {
		}
		orderedSeries = null;
		try {
			templates.clear();
		} catch (Exception e) {
		}
		templates = null;
		try {
			listeners.clear();
		} catch (Exception e) {
		}
		listeners = null;
		queryListener = null;
	}

	/**
	 * Only used for debug purposes. Prints the sizes of the resolution
	 * tables and of the thumbnails.
	 */
	public void dumpStats() {
		System.out.println("VirtualStudy dump....");
		System.out.println("Lo res[" + loRes.size() + "]=" + measureVector(loRes));
		System.out.println("Medium res[" + mediumRes.size() + "]=" + measureVector(mediumRes));
		System.out.println("Hi res[" + hiRes.size() + "]=" + measureVector(hiRes));
		Object dv;
		int thumb_count = 0, thumb_frames = 0, thumb_raw = 0;
		int thumb_size = 0, empty_thumbs = 0, mit_thumbs = 0;
		int ml_thumbs = 0, df_thumbs = 0;
		Vector v1, v2;
		Enumeration e = thumbMap.elements();
		while (e.hasMoreElements()) {
			v1 = (Vector) e.nextElement();
			for (int ii = 0; ii < v1.size(); ii++) {
				v2 = (Vector) v1.elementAt(ii);
				for (int jj = 0; jj < v2.size(); jj++) {
					thumb_count++;
					dv = v2.elementAt(jj);
					if (dv instanceof EmptyDataFile) {
						empty_thumbs++;
						DataFile df = (DataFile) dv;
						// These size figures assume two bytes per pixel, plus a fixed 256 bytes
						// per thumbnail.
						thumb_raw += df.dimension[0] * df.dimension[1] * df.dimension[2] * 2;
						thumb_size += (256 + df.dimension[0] * df.dimension[1] * df.dimension[2] * 2);
						thumb_frames += df.dimension[2];
					} else if (dv instanceof MessageDataFile) {
						ml_thumbs++;
						DataFile df = (DataFile) dv;
						thumb_raw += df.dimension[0] * df.dimension[1] * df.dimension[2] * 2;
						thumb_size += (256 + df.dimension[0] * df.dimension[1] * df.dimension[2] * 2);
						thumb_frames += df.dimension[2];
					} else if (dv instanceof DicomFile) {
						df_thumbs++;
						DicomFile df = (DicomFile) dv;
						thumb_raw += df.dimension[0] * df.dimension[1] * df.dimension[2] * 2;
						try {
							thumb_size += df.getSerializedSize();
							// Measuring a DicomFile thumbnail also drops its kept IOD, so this
							// dump changes state.
							df.dontKeepIOD();
						} //cleanup the thumb
						catch (Exception e2) {
							e2.printStackTrace();
						}
						thumb_frames += df.dimension[2];
					} else if (dv instanceof MessageItem) {
						mit_thumbs++;
						MessageItem mi = (MessageItem) dv;
						String thing = mi.getString("[0x0028][0x0008]");
						if (thing != null && thing.trim().length() > 0) {
							thumb_frames += Integer.parseInt(thing.trim());
						} else {
							thumb_frames++;
						}
						dv = mi.getValue("[0x7fe0][0x0010]");
						if (dv != null) {
							if (dv instanceof byte[]) {
								thumb_raw += ((byte[]) dv).length;
							} else if (dv instanceof short[]) {
								thumb_raw += ((short[]) dv).length * 2;
							}

						}
						thumb_size += mi.size();
					}//is MessageItem.
				}
			}
		}
		System.out.println("Thumbs[" + thumb_count + "]= {" + mit_thumbs + "," + empty_thumbs + "," + ml_thumbs + "," + df_thumbs + "} total size = " + thumb_size + "/" + thumb_raw + " Frames=" + thumb_frames);
		NCaseUI.reportMemory("VirtualStudy dump");
	}

	/**
	 * helper method that returns a debug string for the entries of a resolution table
	 */
	private String measureVector(Hashtable h) {
		Object dv;
		int ct = 0, ff = 0, mit = 0;
		int size = 0, raw = 0;
		Enumeration e = h.elements();
		while (e.hasMoreElements()) {
			dv = e.nextElement();
			if (dv instanceof DataFile) {
				ct++;
				DataFile df = (DataFile) dv;
				ff += df.dimension[2];
				raw += df.dimension[0] * df.dimension[1] * df.dimension[2] * 2;
				// A fixed 2048 bytes per DataFile is added to the pixel bytes, at two bytes per
				// pixel.
				size += (2048 + df.dimension[0] * df.dimension[1] * df.dimension[2] * 2);
			} else if (dv instanceof MessageItem) {
				mit++;
				MessageItem mi = (MessageItem) dv;
				String thing = mi.getString("[0x0028][0x0008]");
				if (thing != null && thing.trim().length() > 0) {
					ff += Integer.parseInt(thing.trim());
				} else {
					ff++;
				}
				dv = mi.getValue("[0x7fe0][0x0010]");
				if (dv != null) {
					if (dv instanceof byte[]) {
						raw += ((byte[]) dv).length;
					} else if (dv instanceof short[]) {
						raw += ((short[]) dv).length * 2;
					}
				}
				size += mi.size();
			}
		}
		return "Total frames=" + ff + ", Total Size=" + size + "/" + raw + ", dfls=" + ct + ", mits=" + mit;
	}

	/**
	 * Requests that the images of each series be ordered by slice location
	 * when the locations allow it.
	 */
	public void orderImagesBySliceLocation() {
		orderBySliceLoc = true;
	}

	/**
	 * @return the study UID
	 */
	public String getStudyUID() {
		return studyUID;
	}

	/**
	 * Thread to acquire the thumbnails for all the series
	 */
	private static class ThumbnailReader extends Thread {
		private String studyUID;
		private DicomStudyRootList pacs;
		private DataFileListener listener;
		private VirtualStudy parent;
		private final VirtualStudy study;

		public ThumbnailReader(VirtualStudy vs, String seuid, DicomStudyRootList pacy, DataFileListener ear, VirtualStudy p) {
			super("Dicom Thumbnail Reader");
			study = vs;
			studyUID = seuid;
			pacs = pacy;
			listener = ear;
			parent = p;
		}

		public void run() {
			DicomSeriesList ssrv = pacs.getSeriesExpansion(studyUID);
			ssrv.setServiceOption("Query.serdat", "true");
			ssrv.setServiceOption("Query.sertim", "true");
			Vector v;
			Vector vv;
			Vector target;
			String uid;
			String key;
			String serie_uid, image_uid, sop_class, label;
			String modality;
			EmptyDataFile edf;
			int x, y, ff;
			try {
				ssrv.doQuery();
				ListFields lf = ssrv.getFields();

				for (int ii = 0; ii < ssrv.size(); ii++) {

					serie_uid = lf.getFieldValue((String) ssrv.elementAt(ii), "Series UID");
					// Series order is recorded before any image query. getSeriesUID and
					// getSeriesCount can then answer while thumbnails are still loading.
					if (!study.orderedSeries.contains(serie_uid)) {
						study.orderedSeries.addElement(serie_uid);
					}
				}

				DicomImageList edil;
				ListFields ilf;
				for (int ii = 0; ii < ssrv.size(); ii++) {
					v = new Vector();
					uid = (String) ssrv.elementAt(ii);
					serie_uid = lf.getFieldValue(uid, "Series UID");

					modality = lf.getFieldValue(uid, "Modality");

					vv = (Vector) study.thumbMap.get(serie_uid);
					if (vv == null) {
						vv = new Vector();
						study.thumbMap.put(serie_uid, vv);
					}
					//create the list that will display results
					edil = (DicomImageList) ssrv.getExpansionInstance(uid);
					edil.setServiceOption("Query.sopclass", "true");
					edil.setServiceOption("Query.imageid", "true");
					edil.setServiceOption("Query.sliceloc", "true");
					edil.doQuery();
					ilf = edil.getFields();
					if (study.orderBySliceLoc && edil.size() > 1) {
						//order by slice location only if every location is a number
						boolean number_formatable = true;
						String sv;
						double locs[] = new double[edil.size()];
						for (int jj = 0; jj < locs.length; jj++) {
							sv = ilf.getFieldValue((String) edil.elementAt(jj), "Slice Location");
							try {
								locs[jj] = (new Double(sv)).doubleValue();
							} catch (Exception ioe) {
								number_formatable = false;
								break;
							}
						}//for	
						// Slice-location order is applied only when the first two locations
						// increase and every later location falls outside the range seen so far.
						// Example: 1.0, 2.0, 3.0, 0.5 passes, but 1.0, 3.0, 2.0 fails because 2.0
						// lies inside [1.0, 3.0].
						if (number_formatable && isMonotonicSet(locs) && locs[1] > locs[0] && isMonotonicSet(locs)) {
							edil.setOrder("Slice Location", 6);
						}

					}

					// once a non joinable image is found, every image of the series gets its own set
					boolean split = false;
					for (int jj = 0; jj < edil.size(); jj++) {
						key = (String) edil.elementAt(jj);
						image_uid = ilf.getFieldValue(key, "Image UID");
						sop_class = ilf.getFieldValue(key, "SOP Class");
						label = ilf.getFieldValue(key, "Label");
						x = 0;
						try {
							x = Integer.parseInt(ilf.getFieldValue(key, "X"));
						} catch (Exception e2) {
						}
						y = 0;
						try {
							y = Integer.parseInt(ilf.getFieldValue(key, "Y"));
						} catch (Exception e2) {
						}
						ff = 1;
						try {
							ff = Integer.parseInt(ilf.getFieldValue(key, "Frames"));
						} catch (Exception e2) {
						}
						edf = new EmptyDataFile(x, y, ff);
						edf.put("[0x0020][0x000e]", serie_uid);
						edf.put("[0x0008][0x0018]", image_uid);
						edf.put("[0x0008][0x0060]", modality);
						edf.put("[0x0008][0x0008]", label);
						if (sop_class != null) {
							edf.put("[0x0008][0x0016]", sop_class.trim());
						}
						target = v;
						// The check runs on the EmptyDataFile, so it sees only the sop class and
						// the frame count given to the constructor.
						if (split || !study.objectIsJoinable(edf)) {
							target = new Vector();
							split = true;
							if (v.size() > 0) {
								for (int kk = 0; kk < v.size(); kk++) {
									Vector single = new Vector();
									single.addElement(v.elementAt(kk));
									vv.addElement(single);
								}
								v.clear();
							}
							vv.addElement(target);
						}
						target.addElement(edf);

					}// for all items

					// The whole series forms one joined set only when no image has forced a split.
					if (v.size() > 0) {
						vv.addElement(v);
					}
					// The first series reports the series list to the query listener, and every
					// later series reports its image list.
					if (ii == 0) {
						if (study.queryListener != null) {
							study.queryListener.queryDone(ssrv, parent);
						}
					} else if (study.queryListener != null) {
						study.queryListener.queryDone(edil, parent);
					}
					try {
						edil.dispose();
					} catch (Exception e4) {
					}
					edil = null;
				}

				// Sent once, after every series has been queried. Before this the thumbnail map
				// may still be filling in.
				listener.dataUpdate(new DataFileEvent(parent, study.thumbMap, 100, 9));

			} catch (Exception e) {
				NCaseUI.trace("VirtualStudy", "run - doQuery failed:" + e, 2);
			}

			try {
				ssrv.dispose();
			} catch (Exception e) {
			}
			ssrv = null;
			try {
				pacs.dispose();
			} catch (Exception e) {
			}
			pacs = null;
			studyUID = null;
			listener = null;
			parent = null;
			NCaseUI.gc();
		}

		/**
		 * Returns true when each location from the third on is a new minimum or a new maximum of
		 * those before it. Returns false for fewer than two values, for equal first two values,
		 * and for any value that lands inside or on the current range.
		 */
		private boolean isMonotonicSet(double[] locs) {
			if (locs == null || locs.length < 2) {
				return false;
			}
			double min = locs[0];
			double max = locs[1];
			if (min == max) {
				//if equivalent get outta here
				return false;
			}

			if (min > max) {
				min = locs[1];
				max = locs[0];
			}

			for (int ii = 2; ii < locs.length; ii++) {
				if (locs[ii] < min) {
					min = locs[ii];
				} else if (locs[ii] > max) {
					max = locs[ii];
				} else {
					//you were inside
					return false;
				}
			}
			return true;

		}
	}
}
