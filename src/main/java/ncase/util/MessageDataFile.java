/*
 * Gathers a series of per-slice DICOM message items or decoded data files into one multi-frame
 * DicomFile, keeping one slot per frame in mits and one ImageAttributes entry per frame in
 * attributes. When an item is added, it is decoded once so that the first frame's header keys and
 * size can be copied, per-frame keys indexed, overlays stored by SOP instance UID, and per-frame
 * max, min, window and rescale recorded. Pixels are decoded only when getDisplayData asks for
 * them, and then shifted to the first non-identity rescale intercept found. setDataAt replaces
 * slots as slices arrive and records each change for getChanges; after the second distinct slot it
 * compares slice positions and may reverse the frame order. group, calcCoronal and calcSagittal
 * first call unpackToShorts to concatenate all frames into data, and a non-null data then
 * short-circuits getDisplayData for every frame.
 */
package ncase.util;

import java.awt.Image;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
*	This class looks like a DataFile, containing all MessageItems.
*	Also, can be fed DataFiles (decoded downstream)
*/
public class MessageDataFile extends DicomFile
{
	/**
	 * Index equals frame number: each entry is either a still-encoded MessageItem or a DataFile,
	 * and dimension[2] is kept equal to its size by add and the constructors.
	 */
	private Vector mits = new Vector(); //MessageItem or DataFile
	/**
	 * Keyed by trimmed SOP instance UID, falling back to the referenced UID, so getOverlayData
	 * finds an overlay through the frame's UID rather than its index; reordering frames therefore
	 * needs no change here.
	 */
	private Hashtable overlays = new Hashtable();

	/**
	 * Kept in step with mits by index; reverseFrames reverses both lists together.
	 */
	private Vector attributes = new Vector(); //ImageAttributes per slice
	//MetaChanges: note used slots
	private Vector changes = new Vector();
	/**
	 * Becomes true on the first setDataAt with a DataFile or MessageItem, so shared header keys
	 * are copied from that data set only.
	 */
	private boolean goodDemographics = false;
	/**
	 * Frame indices passed to setDataAt, in the order first set; only its first two entries are
	 * read, by analyzeSliceOrder.
	 */
	private Vector setVec = new Vector();
	/**
	 * Set only by analyzeSliceOrder and never cleared; setDataAt returns it to the caller.
	 */
	private boolean arrivingInReverse = false;

	//Rescale consensus, held at the first non-default slope/intercept found.
	private boolean scaleIsValid = false;
	/**
	 * While every frame seen has identity rescale, these stay 1.0 and 0.0 and scaleIsValid stays
	 * false, so getDisplayData does no normalization.
	 */
	private double scaleGradient = 1.0;
	private double scaleIntercept = 0.0;

	/**
	*	Constructor.
	*	@param item the first item to use
	*/
	public MessageDataFile(MessageItem item)
	{
		// The item is decoded here for its header and attributes; pixels are decoded later on
		// demand, which is why the file can report itself fully loaded straight away.
		add(item);
		super.dataComplete = true;
		super.percentLoaded = 100;
	}

	/**
	*	Constructor.
	*	@param vector An alternative way to construct
	*/
	public MessageDataFile(Vector vector)
	{
		// Each accepted element is included at position i; elements that are neither MessageItem
		// nor DataFile are skipped and get no slot.
		for(int i=0; i<vector.size(); i++)
		{
			Object object = vector.elementAt(i);
			if(object instanceof MessageItem)
			{
				includeMessage((MessageItem)object,i);
			}
			else
			if(object instanceof DataFile)
			{
				includeMessage((DataFile)object,i);
			}
			else
			{ //reject
				continue;
			}
			// Appended only after includeMessage has taken its header keys and attributes.
			mits.addElement(object);
		}
		// Width and height were already set from the first element by includeMessage; only the
		// frame count is set here.
		super.dimension[2] = mits.size();
		super.dataComplete = true;
		super.percentLoaded = 100;
	}

	/**
	*	Asks if any contained items contain more than one frame
	*/
	public boolean containsMultiFrame()
	{
		for(int i=0; i<mits.size(); i++)
		{
			Object object = mits.elementAt(i);
			if(object instanceof DataFile)
			{
				DataFile di = (DataFile)object;
				if(di.dimension[2] > 1)
				{
					return true;
				}
			}
			else
			if(object instanceof MessageItem)
			{
				MessageItem mi = (MessageItem)object;
				// (0028,0008) is Number of Frames; a blank or non-numeric value is caught below
				// and the item counts as single-frame.
				String str_frames = mi.getString("[0x0028][0x0008]");
				if(str_frames != null)
				{
					try
					{
						int nframes = Integer.parseInt(str_frames.trim());
						if(nframes > 1)
						{
							return true;
						}
					}
					catch(Exception my_e1)
					{
					}
				}
			}
		}
		return false;
	} //containsMultiFrame

	/**
	*	Applications with native display outputs for true colour imaging.
	*/
	public boolean getPrefersTrueColor()
	{
		// attributes is null only after dispose.
		if(attributes == null)
		{
			return false;
		}
		// Decided from the first frame alone: if it carries colour images, the whole series is
		// treated as true colour.
		if(attributes.size() > 0
		&& ((ImageAttributes)attributes.elementAt(0)).colorImages != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	} //getPrefersTrueColor

	/**
	*	Same as getPrefersTrueColor.
	*/
	public boolean getPreserveColors()
	{
		return getPrefersTrueColor();
	} //getPreserveColors

	/**
	*	Applications with native display outputs for true colour imaging.
	*/
	public Image getImage(int nullSafeCurrentFrame)
	{
		if(attributes == null)
		{
			System.out.println("MessageDataFile no attributes[" + super.dimension[2]
				+ "] getImage[" + nullSafeCurrentFrame + "]");
			return null;
		}
		else
		if(attributes.size() > nullSafeCurrentFrame)
		{
			// Only the first colour image of the frame is returned; frames past the end of
			// attributes, or without colour images, give null.
			ImageAttributes ia = (ImageAttributes)attributes.elementAt(nullSafeCurrentFrame);
			if(ia.colorImages != null)
			{
				return ia.colorImages[0];
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	} //getImage

	/*
	* 	Find a set of images, or null
	*/
	public Image[] getAllImages()
	{
		// Returns null unless the first frame has colour images; otherwise the array has one entry
		// per attributes slot, and that entry is null for any frame without colour.
		if(getPrefersTrueColor() == false)
		{
			return null;
		}
		Image im[] = new Image[attributes.size()];
		for(int i=0; i<im.length; i++)
		{
			im[i] = getImage(i);
		}
		return im;
	} //getAllImages

	private void add(MessageItem item)
	{
		// Passing the current size as the index makes the new item take the next slot, and its
		// attributes are added before the item is appended.
		includeMessage(item,mits.size());
		mits.addElement(item);
		super.dimension[2] = mits.size();
	} //add

	/**
	*	Convenience for includeMessage(DataFile,int), decoding the MessageItem first
	*/
	private void includeMessage(MessageItem item, int indexInMIT)
	{
		// Dropping data discards any cached or unpacked volume, so the next getDisplayData
		// rebuilds it from the frames.
		data = null;

		DicomFile di = null;
		try
		{
			// A temporary DicomFile decodes the item and is disposed once header values and
			// attributes have been taken; if decoding throws, the stack trace is printed and no
			// attributes entry is added for this item.
			di = new DicomFile(item,item.getContainingSyntax(),true);
			includeMessage(di,indexInMIT);
			di.dispose();
			di = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	} //includeMessage

	/**
	*	Downstream device, shared between includeMessage(MessageItem,int) and add(MessageItem)
	*/
	private void includeMessage(DataFile di, int indexInMIT)
	{
		data = null;
		Object sopUID = null;
		// (0008,0018) is the SOP Instance UID; when it is absent, the referenced UID (0008,1155)
		// is written under the instance key, so later lookups by (0008,0018) succeed.
		if((sopUID = di.getString("[0x0008][0x0018]")) == null)
		{
			sopUID = di.getString("[0x0008][0x1155]");
			if(sopUID != null)
			{ //also allow referenced UID
				di.put("[0x0008][0x0018]",((String)sopUID).trim());
			}
		}

		if(sopUID != null)
		{
			// The overlay is keyed by the trimmed UID; a frame with neither UID keeps no overlay.
			Object overlay = di.getOverlayData();
			if(overlay != null)
			{
				overlays.put( ((String)sopUID).trim(), overlay);
			}
		}

		if(indexInMIT == 0)
		{
			// The first frame supplies every header key plus width and height; the frame count in
			// dimension[2] is left to the callers.
			super.copy(di);

			for(int i=0; i<2; i++)
			{ //slice e.g 256x192x1
				super.dimension[i] = di.dimension[i];
			}
		}
		else if(indexInMIT == 1)
		{
			// indexKeys runs exactly once, when the second frame arrives, and before that frame's
			// own indexable keys are inserted.
			indexKeys();
		}

		insertIndexableKeys(di,indexInMIT);
		updateMaxAndMin(di,indexInMIT);
	} //includeMessage

	/**
	*	Downstream device, containing code shared between includeMessage(DataFile,int) and setDataAt(Object,int)
	*/
	private void updateMaxAndMin(DataFile di, int indexInMIT)
	{
		// The conversion happens before any value is read, so max, min and the isSigned flag below
		// are taken after it.
		if(di.isSignedData())
		{
			di.makeUnsigned();
		}

		// Empty data files never set the consensus, and once it is valid it never changes. For
		// example, with frame intercepts 0, 0 and -1024 at slope 1, the first two leave it at
		// identity and the third fixes it at -1024.
		if(scaleIsValid == false && di instanceof EmptyDataFile == false)
		{ //consensus reached by the first non-empty DataFile
			scaleIntercept = di.getIntercept();
			scaleGradient = di.getSlope();
			if(scaleGradient != 1.0
			|| scaleIntercept != 0.0)
			{
				scaleIsValid = true; //genuine initial values found
			}
		}

		ImageAttributes ia;
		// Only ImageFile frames contribute colour images; all other frames store null, which
		// getPrefersTrueColor reads as no colour.
		if(di instanceof ImageFile)
		{
			ia = new ImageAttributes(
				di.getMaximum(),di.getMinimum(),
				di.getWindowCentre(),di.getWindowWidth(),
				di.getSlope(),di.getIntercept(),di.isSignedData(),
				di.prefersCine(),
				((ImageFile)di).getAllImages());
		}
		else
		{
			ia = new ImageAttributes(
				di.getMaximum(),di.getMinimum(),
				di.getWindowCentre(),di.getWindowWidth(),
				di.getSlope(),di.getIntercept(),di.isSignedData(),
				di.prefersCine(),null);

		}
		// An index at or past the end appends, so the entry goes to the next free position; a
		// smaller index replaces the existing entry.
		if(indexInMIT >= attributes.size())
		{
			attributes.addElement(ia);
		}
		else
		{
			attributes.setElementAt(ia,indexInMIT);
		}

		// Clearing both flags makes the next getMaximum or getMinimum rescan every frame.
		maximumIsValid = false;
		minimumIsValid = false;
	} //updateMaxAndMin

	public boolean isSignedData()
	{
		// Always false because updateMaxAndMin and getDisplayData convert every frame to unsigned.
		return false;
	}

	/**
	*	Fetch data out of MITs, allowing nulls seen during surface animation
	*/
	public short[] readShortData(String filename, int width, Object syntaxToCredit)
		throws IOException
	{
		// The filename, width and syntax arguments are not used: the result is the cached volume
		// or frame 0, but only when it is a short array.
		Object o = getDisplayData();
		if(o instanceof short[])
		{
			return (short[])o;
		}
		else
		{
			return null;
		}
	} //readShortData

	/**
	*	The [n][?] app for data
	* 	@return the Object
	*/
	public Object getData()
	{
		// Returns frame 0, or the whole cached array once data is set.
		return getDisplayData();
	}

	/**
	*	Fetch data out of MITs, allowing nulls seen during surface animation
	*	@return the Object, shorts
	*/
	public Object getDisplayData()
	{
		return getDisplayData(0);
	}

	public int getDataOffset(int frame)
	{
		// Each frame is fetched as an array of its own, so every frame starts at offset 0.
		return 0;
	}
	/**
	*	Redirect to [0028,0010], else use our local value
	*	@see ncase.util.DataFile
	*/
	public int getYDimension(int zeroBasedFrame)
	{
		// (0028,0010) is Rows and is read from the frame's own item, so frames of differing size
		// report their own height; an index past the end falls back to the first frame's height.
		if(mits != null && zeroBasedFrame < mits.size())
		{
			return getShort(zeroBasedFrame,"[0x0028][0x0010]");
		}
		else
		{
			return dimension[1];
		}
	}
	/**
	*	Redirect to [0028,0011], else use our local value
	*/
	public int getXDimension(int zeroBasedFrame)
	{
		if(mits != null && zeroBasedFrame < mits.size())
		{
			// (0028,0011) is Columns, handled the same way as the rows in getYDimension.
			return getShort(zeroBasedFrame,"[0x0028][0x0011]");
		}
		else
		{
			return dimension[0];
		}
	} //getXDimension

	public int getShort(int zeroBasedFrame, String compound)
	{
		try
		{
			// A MessageItem is read with getShort and a DataFile with getInteger. Any failure,
			// including an index out of range, prints a trace and gives 0, and so does an entry of
			// any other type.
			Object o = mits.elementAt(zeroBasedFrame);
			if (o instanceof MessageItem)
				return ((MessageItem)o).getShort(compound);
			else if (o instanceof DataFile)
				return ((DataFile)o).getInteger(compound);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	public boolean validAttributes(int frame)
	{
		try
		{
			// Both a missing entry and an entry marked invalid report false, which makes
			// getDisplayData recompute that frame's attributes.
			ImageAttributes ia = (ImageAttributes)attributes.elementAt(frame);
			return ia.invalid == false;
		}
		catch(Exception e)
		{
			return false;
		}
	} //validAttributes

	//Output methods

	/**
	*	Obtain the biggest value found, implemented by traversing attributes
	*/
	public int getMaximum()
	{
		// The result is cached until updateMaxAndMin or setDataAt clear the flag, while an empty
		// list returns 0 without caching. For example, frame maxima of 900, 1200 and 1100 give
		// 1200.
		if(maximumIsValid)
		{
			return maximum;
		}
		else
		{
			if(attributes == null || attributes.size() < 1)
			{
				return 0;
			}
			maximum = ((ImageAttributes)attributes.elementAt(0)).max;
			for(int i=1; i<attributes.size(); i++)
			{
				ImageAttributes ia = (ImageAttributes)attributes.elementAt(i);
				if(ia.max > maximum)
				{
					maximum = ia.max;
				}
			}
			maximumIsValid = true;
			return maximum;
		}
	}

	/**
	*	Obtain the smallest value found, implemented by traversing attributes
	*/
	public int getMinimum()
	{
		// Works like getMaximum but keeps the lowest value, e.g. frame minima of 0, -20 and 5 give
		// -20.
		if(minimumIsValid)
		{
			return minimum;
		}
		else
		{
			if(attributes == null || attributes.size() < 1)
			{
				return 0;
			}
			minimum = ((ImageAttributes)attributes.elementAt(0)).min;
			for(int i=1; i<attributes.size(); i++)
			{
				ImageAttributes ia = (ImageAttributes)attributes.elementAt(i);
				if(ia.min < minimum)
				{
					minimum = ia.min;
				}
			}
			minimumIsValid = true;
			return minimum;
		}
	}

	public double getWindowCentre()
	{
		// Window, slope and intercept all come from the first frame. Before any frame is added,
		// the window falls back to the superclass value and the rescale to identity (1 and 0).
		if(attributes.size() < 1)
		{
			return super.getWindowCentre();
		}
		else
		{
			return ((ImageAttributes)attributes.elementAt(0)).windowCentre;
		}
	}

	public double getWindowWidth()
	{
		if(attributes.size() < 1)
		{
			return super.getWindowWidth();
		}
		else
		{
			return ((ImageAttributes)attributes.elementAt(0)).windowWidth;
		}
	}

	public double getSlope()
	{
		if(attributes.size() < 1)
		{
			return 1.0;
		}
		else
		{
			return ((ImageAttributes)attributes.elementAt(0)).slope;
		}
	}

	public double getIntercept()
	{
		if(attributes.size() < 1)
		{
			return 0.0;
		}
		else
		{
			return ((ImageAttributes)attributes.elementAt(0)).intercept;
		}
	}

	public boolean prefersCine()
	{
		// With no frames this returns false; otherwise the answer is the first frame's cine flag.
		if(super.dimension[2] >= 1)
		{
			return prefersCine(0);
		}
		else
		{
			return false;
		}
	}
	/**
	*	default being non-cine.
	*/
	public boolean prefersCine(int zeroBasedFrame)
	{
		if(attributes.size() < 1)
		{
			return false;
		}
		else
		{
			return ((ImageAttributes)attributes.elementAt(zeroBasedFrame)).prefersCine;
		}
	}
	/**
	*	Overlay stored for the frame's instance UID, or null
	*/
	public Object getOverlayData(int zeroBasedFrame)
	{
		try
		{
			// The UID is read again from the stored item, with the same referenced-UID fallback as
			// includeMessage, and trimmed so it matches the overlay key; any error, such as a bad
			// index, gives null.
			Object o = mits.elementAt(zeroBasedFrame);
			if(o instanceof MessageItem)
			{
				MessageItem mi = (MessageItem)o;
				Object sopUID = null;
				if((sopUID = mi.getString("[0x0008][0x0018]")) == null)
				{
					sopUID = mi.getString("[0x0008][0x1155]");
				}
				if(sopUID != null)
				{
					return overlays.get( ((String)sopUID).trim() );
				}
				else
				{
					return null;
				}
			}
			else if (o instanceof DataFile)
			{
				DataFile di = (DataFile)o;
				Object sopUID = null;
				if((sopUID = di.getString("[0x0008][0x0018]")) == null)
				{
					sopUID = di.getString("[0x0008][0x1155]");
				}
				if(sopUID == null)
				{
					return null;
				}
				else
				{
					return overlays.get( ((String)sopUID).trim() );
				}
			}
		}
		catch(Exception e)
		{
		}
		return null;
	} //getOverlayData

	/**
	*	For 3D use, native pixels. Take precedence over getMaximum() etc.
	*/
	public Object getDisplayData(int zeroBasedFrame)
	{
		// Once data is set, either by unpackToShorts or by the single-frame cine case, it is
		// returned whatever frame index is asked for.
		if(this.data != null)
		{
			return this.data;
		}
		else
		if(mits != null)
		{
			if(mits.size() >= 1)
			{
				try
				{
					Object o = mits.elementAt(zeroBasedFrame);
					if(o instanceof MessageItem)
					{
						MessageItem item = (MessageItem)o;

						// The MessageItem is decoded afresh on every call; nothing is kept except
						// in the single-frame cine case below.
						DicomFile di = new DicomFile(item,item.getContainingSyntax(),true);
						// Missing or invalidated attributes are recomputed, which also makes the
						// pixels unsigned; otherwise the conversion is done directly, so every
						// frame is returned unsigned.
						if(validAttributes(zeroBasedFrame) == false)
						{
							updateMaxAndMin(di,zeroBasedFrame);
						}
						else
						if(di.isSignedData())
						{
							di.makeUnsigned();
						}
						Object slice = di.getData();
						// Pixels are shifted only when a consensus exists and they are shorts. A
						// frame whose slope differs is only traced and is returned unchanged.
						if(slice instanceof short[] && scaleIsValid)
						{ //normalize to the first intercept
							double intercept = di.getIntercept();
							double gradient = di.getSlope();
							if(intercept != scaleIntercept
							|| gradient != scaleGradient)
							{
								if(gradient != scaleGradient)
								{
									NCaseUI.trace("MessageDataFile"
										,"no support for variable slope",2);
								}
								else
								{
									// The intercept difference over the slope is truncated to an int. With a
									// consensus of -1024 and a frame intercept of -1000, every
									// unsigned pixel gains 24 and wraps at 16 bits.
									int delta = (int)((intercept - scaleIntercept) / gradient);
									if(delta != 0)
									{
										short data[] = (short[])slice;
										for(int i=0; i<data.length; i++)
										{
											// Masking with 0xFFFF reads the short as unsigned
											// before the shift is added, and the cast back keeps
											// only the low 16 bits.
											int tmp = (0xFFFF & data[i]) + delta;
											data[i] = (short)tmp;
										}
									}
								}
							}
						}

						di.dispose();
						// A single-frame series that prefers cine keeps its decoded slice as data,
						// so later calls return it without decoding again.
						if(dimension[2] == 1
						&& di.prefersCine())
						{
							this.data = slice;
						}
						return slice; //shorts
					}
					else if(o instanceof EmptyDataFile)
					{
						// Empty placeholder frames have no pixels to return.
						return null;
					}
					else if(o instanceof DataFile)
					{
						DataFile di = (DataFile)o;
						// DataFile frames get their attributes refreshed in the same way but are
						// never shifted; a rescale mismatch is only printed.
						if(validAttributes(zeroBasedFrame) == false)
						{
							updateMaxAndMin(di,zeroBasedFrame);
						}
						Object data = di.getDisplayData();

						if(scaleIsValid
						&& (data instanceof short[]))
						{ //report scale mismatches only
							double intergish=di.getIntercept();
							double gradient= di.getSlope();
							if(intergish != scaleIntercept || gradient != scaleGradient)
							{
							System.out.println("MessageDataFile normalize DFL frame "
							+zeroBasedFrame+" C "+scaleIntercept+"=>"+intergish+" M "+scaleGradient+"=>"+gradient);
							}
						}

						if(super.dimension[2] == 1
						&& di.prefersCine())
						{
							this.data = data;
						}
						return data;
					}
					else
					{
						System.out.println("MessageDataFile getDisplayData bad type:"+o);
					}
				}
				catch(Exception e)
				{
					System.out.println("MessageDataFile getDisplayData failed:"+e);
				}
			}
		}
		return null;
	} //getDisplayData

	/**
	*	The [?][m] retrieval method
	*/
	public Object getDataAt(int zeroBasedFrame)
	{
		if(mits == null)
		{
			return null;
		}
		else
		{
			if(zeroBasedFrame >= 0 && zeroBasedFrame < mits.size())
			{
				return mits.elementAt(zeroBasedFrame);
			}
			else
			{
				return null;
			}
		}
	} //getDataAt

	/**
	*	Replaces the data set at a frame.
	*	@return whether slices are arriving in reverse order
	*/
	public boolean setDataAt(Object dataSet, int zeroBasedFrame)
	{
		// An index out of range changes nothing and only reports the current order flag.
		if(zeroBasedFrame >= 0 && zeroBasedFrame < mits.size())
		{
			// If the same object is already in the slot, nothing is updated and no change is
			// recorded.
			if(mits.elementAt(zeroBasedFrame) == dataSet)
			{
				return arrivingInReverse; //already done
			}

			if(dataSet instanceof DataFile)
			{
				DataFile di = (DataFile)dataSet;
				// For a DataFile, the attributes are recomputed straight away from its already
				// decoded values.
				updateMaxAndMin(di,zeroBasedFrame);
				Object imgType = di.getString("[0x0008][0x0008]");
				if(imgType == null)
				{
					imgType = di.getString("[0x0008][0x0041]");
				}

				// Only the first data set to arrive copies the shared, non-indexable keys, and for
				// a DataFile also its subtype.
				if(goodDemographics == false)
				{ //once-only
					subtype = di.subtype;
					copyNonIndexableKeys(di);
					goodDemographics = true;
				}

				// Per-frame indexable keys are written at this frame's index.
				updateIndexableKeys(di,zeroBasedFrame);

				Object overlay = di.getOverlayData();
				if(overlay != null)
				{
					Object sopUID = null;
					if((sopUID = di.getString("[0x0008][0x0018]")) == null)
					{
						sopUID = di.getString("[0x0008][0x1155]");
					}
					if(sopUID != null)
					{
						overlays.put(((String)sopUID).trim(),overlay);
					}
				}
			}
			else
			if(dataSet instanceof MessageItem)
			{
				MessageItem mi = (MessageItem)dataSet;
				if(goodDemographics == false)
				{ //once-only
					copyNonIndexableKeys(mi);
					goodDemographics = true;
				}

				updateIndexableKeys(mi,zeroBasedFrame);

				Object v;
				// An overlay is built from the raw item only when (6000,3000) is present, sized by
				// this volume's width and height, and stored under the trimmed UID.
				if(mi.getValue("[0x6000][0x3000]") != null)
				{
					byte data[] = DicomFile.makeOverlayData(mi,dimension[0],dimension[1]);
					if(data != null)
					{
						Object sopUID = null;
						if((sopUID = mi.getString("[0x0008][0x0018]")) == null)
						{
							sopUID = mi.getString("[0x0008][0x1155]");
						}
						if(sopUID != null)
						{
							overlays.put(((String)sopUID).trim(),data);
						}
					}
				} //overlay data present

				try
				{
					// The cine flag can only be raised here, never cleared. Three tests are tried
					// in turn: the image type text, an ultrasound modality with a frame time, and
					// (0018,2001) being present with a frame count above 1.
					ImageAttributes ia = (ImageAttributes)attributes.elementAt(zeroBasedFrame);
					if(ia.prefersCine == false)
					{
						Object imgType = mi.getString("[0x0008][0x0008]");
						if(imgType == null)
						{
							imgType = mi.getString("[0x0008][0x0041]");
						}
						if(imgType != null)
						{
							String st = ((String)imgType).trim().toUpperCase(NCaseUI.getSystemLocale());
							// Matching looks for uppercase substrings, so an image type such as
							// "ORIGINAL\PRIMARY\GATED" sets cine through "GATED".
							if(st.indexOf("DYNAMIC") >= 0
							|| st.indexOf("RECON GATED TOMO") >= 0
							|| st.indexOf("GATED RECON TOMO") >= 0
							|| st.indexOf("SINGLE PLANE") >= 0
							|| st.indexOf("GATED") >= 0)
							{
								ia.prefersCine = true;
							}
						}
						if(ia.prefersCine == false)
						{
							//frame time with an ultrasound modality
							Object frameTime = mi.getString("[0x0018][0x1063]");
							Object majorModality = mi.getString("[0x0008][0x0060]");
							if(frameTime != null
							&& majorModality != null)
							{
								String st = ((String)majorModality).trim();
								if("US".equals(st) || "USM".equals(st) )
								{ //ultrasound
									ia.prefersCine = true;
								}
							}
						}

						if(ia.prefersCine == false)
						{
							v = mi.getValue("[0x0018][0x2001]");
							if(v != null)
							{
								String str_frames = mi.getString("[0x0028][0x0008]");
								try
								{
									int nframes = Integer.parseInt(str_frames.trim());
									if(nframes > 1)
									{
										ia.prefersCine = true;
									}
								}
								catch(Exception my_e1)
								{
								}
							}
						}
					}
					// Marking the entry invalid makes the next getDisplayData for this frame
					// recompute its attributes from the decoded pixels.
					ia.invalid = true;
				}
				catch(Exception e99)
				{
					//attributes may be shorter than the frame count (ignorable)
				}
				maximumIsValid = false;
				minimumIsValid = false;
			}
			mits.setElementAt(dataSet,zeroBasedFrame);

			// Indices are boxed so that contains compares them by value.
			Integer iq = new Integer(zeroBasedFrame);
			if(setVec.contains(iq) == false)
			{
				setVec.addElement(iq);
				// Slice order is checked once, when the second distinct frame arrives; frames set
				// later never trigger it again.
				if(setVec.size() == 2)
				{
					analyzeSliceOrder();
				}
			}
			// Each data set is recorded once, however often it is set, until getChanges takes the
			// list.
			if(changes.contains(dataSet) == false)
			{
				changes.addElement(dataSet);
			}
		}
		return arrivingInReverse;
	} //setDataAt

	//Compares the positions of the first two slices set, reversing frames if needed
	private void analyzeSliceOrder()
	{
		// These are the first two frames set, in the order they were set, not their index order.
		int oldier = ((Integer)setVec.elementAt(0)).intValue();
		int newer =  ((Integer)setVec.elementAt(1)).intValue();

		// (0020,0032) is Image Position (Patient); only the last component, after the final
		// backslash, is compared, so the format example below yields 28.234375.
		String slice1 = getString("[0x0020][0x0032]",oldier);
		String slice2 = getString("[0x0020][0x0032]",newer);
		if(slice1 == null || slice2 == null)
		{
			return;
		}
		try
		{
			int end1 = slice1.lastIndexOf("\\");
			String s1 = slice1.substring(end1+1);
			//format "-45.34375\-100\28.234375"

			int end2 = slice2.lastIndexOf("\\");
			String s2 = slice2.substring(end2+1);

			double d1 = new Double(s1).doubleValue();
			double d2 = new Double(s2).doubleValue();

			// Frames are reversed only when the frame set first has the lower index and the
			// smaller last coordinate. For example, frames 0 and 1 set in that order with values
			// 10.0 and 12.5 cause a reversal. Missing or unparsable positions leave the order
			// unchanged.
			if(d1 < d2)
			{
				if(oldier < newer)
				{
					arrivingInReverse = true;
					reverseFrames();
				}
			}
		}
		catch(Exception e)
		{
		}
	} //analyzeSliceOrder

	/**
	*	Act on knowledge retrieved at analyzeSliceOrder
	*/
	public boolean isArrivingInReverse()
	{
		return arrivingInReverse;
	}

	/**
	*	Act on knowledge retrieved at analyzeSliceOrder
	*	@see ncase.util.MessageDataFile#analyzeSliceOrder
	*/
	public void reverseFrames()
	{
		// A cached short volume is reversed by the superclass first; a failure there is printed
		// and the frame lists are still reversed.
		if(this.data != null && data instanceof short[])
		{
			try
			{
				super.reverseFrames();
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
		}

		Vector reversed = new Vector();
		Hdr temp = new Hdr(); //indexable keys at their new positions

		// Walking from the last slot down, the new index v is the current size of reversed, so
		// with 3 frames old slot 2 becomes 0, 1 stays 1 and 0 becomes 2. Each indexable value is
		// read at old index i and written under index v.
		for(int i=mits.size()-1; i>=0; i--)
		{
			Object object = mits.elementAt(i);

			int v = reversed.size();
			reversed.addElement(object);

			for(int j=0; j<indexableKeys.length; j++)
			{
				Object key = indexableKeys[j] + "[" + v + "]";
				Object value = getString(indexableKeys[j],i);
				if(value != null)
				{
					temp.put( key.toString(), value.toString() );
				}
			}
		}
		// Overlays are keyed by UID, so they need no reordering.
		mits = reversed;
		Collections.reverse(attributes); //per-frame attributes follow their frames
		copy(temp); //reversed indexable values override the old ones
	} //reverseFrames

	//MetaChanges: note used slots
	public Vector getChanges()
	{
		// The list is handed over and replaced, so each change is reported only once.
		Vector oldVec = changes;
		changes = new Vector();
		return oldVec;
	} //getChanges

	public boolean isLoaded()
	{
		// Always true, because pixels are decoded per frame on demand rather than loaded in
		// advance.
		return true;
	}

	public ImageFile group(int w, int h, int d) throws DataFileException
	{
		// Grouping needs one contiguous volume, so the frames are unpacked first.
		if(this.data == null)
			unpackToShorts();
		return super.group(w,h,d);
	}

	/**
	*	Unpacks the frames, then uses the DicomFile::calcCoronal impl
	*/
	protected void calcCoronal(boolean relGeom) throws DataFileException
	{
		// Unpacks the frames first for the same reason as group.
		if(this.data == null)
			unpackToShorts();
		super.calcCoronal(relGeom);
	}

	/**
	*	Unpacks the frames, then uses the DicomFile::calcSagittal impl
	*/
	protected void calcSagittal(boolean relGeom) throws DataFileException
	{
		// Unpacks the frames first for the same reason as group.
		if(this.data == null)
			unpackToShorts();
		super.calcSagittal(relGeom);
	}

	/**
	*	Gathers all frames into one short[] held as data
	*/
	public void unpackToShorts() throws DataFileException
	{
		if(data != null)
		{
			return;
		}
		// Every frame is copied using the first frame's width times height, at offset i times that
		// size. For example, 256x192 with 40 frames gives 49152 shorts per frame and 1966080 in
		// all. A frame that is not a short array throws and leaves data null.
		int pixelsQuartet = dimension[0]*dimension[1]; //pixels per frame
		short data[] = new short[pixelsQuartet*dimension[2]];
		for(int i=0; i<dimension[2]; i++)
		{
			Object o = getDisplayData(i);
			if (o instanceof short[])
				System.arraycopy( ((short[])o), 0, data, i*pixelsQuartet, pixelsQuartet);
			else
				throw new DataFileException("unpackToShorts requires short[]");
		}
		this.data = data;
	} //unpackToShorts

	/**
	*	Dig into toString
	*/
	public String toString()
	{
		return "MessageDataFile[" + super.toString() + "]";
	}

	public void dispose()
	{
		try
		{
			// Each collection is cleared and then nulled inside its own try, so a second call,
			// with the fields already null, still reaches super.dispose.
			changes.clear();
		}
		catch(Exception dontCare)
		{
		}
		changes = null;

		try
		{
			setVec.clear();
		}
		catch(Exception dontCare)
		{
		}
		setVec = null;

		try
		{
			mits.clear();
		}
		catch(Exception dontCare)
		{
		}
		mits = null;

		try
		{
			attributes.clear();
		}
		catch(Exception dontCare)
		{
		}
		attributes = null;

		try
		{
			overlays.clear();
		}
		catch(Exception dontCare)
		{
		}
		overlays = null;

		super.dispose();
	} //dispose

	/**
	*	Per-slice attributes
	*/
	private class ImageAttributes
	{
		/**
		 * Hold the frame's range as read after conversion to unsigned.
		 */
		public int max,min;
		public double windowCentre,windowWidth;
		public double slope,intercept;
		public boolean isSigned, prefersCine ;
		/**
		 * Set by setDataAt to force the next getDisplayData to recompute this frame's attributes.
		 */
		public boolean invalid = false;
		/**
		 * Colour images from an ImageFile frame; null for every other frame.
		 */
		public Image colorImages[];

		public ImageAttributes(int max, int min, double windowCentre,double windowWidth,
			double slope, double intercept, boolean isSigned, boolean prefersCine,
			Image colorImages[])
		{
			this.max = max;
			this.min = min;
			this.windowCentre = windowCentre;
			this.windowWidth = windowWidth;
			this.slope = slope;
			this.intercept = intercept;
			this.isSigned = isSigned;
			this.prefersCine = prefersCine;
			this.colorImages = colorImages;
		}
	} //ImageAttributes
}
