/*
 * Hosts a grid of image panes, one per slice of a DataFile, and drives paging, cine, subsets,
 * annotation and layout persistence for them. Panes (TvPane) are children of a single TvObject
 * tile returned by getTvComponent; setDataFile rebuilds the ProtocolUI, empties the panes and
 * calls layoutTv, which picks the matrix, sizes the pane count through setPaneCount and hands each
 * pane its slice. updateDataFile then pushes newer data into those panes, and stepCineFrame lets
 * each pane borrow the image and overlays of another frame. Most setters store a value and relay
 * it to every pane, ending their loop when Container.getComponent throws past the last child.
 * Shared state includes file, tvUI, the per-frame subset flags, cineFrame and noPages.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.EmptyDataFile;
import ncase.util.MessageDataFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;
import ncase.util.RasterDimension;
import ncase.util.TextFile;
import ncase.util.WarningListener;

/**
 * Tv.java:
 * The Tv component is a main container for images.  Each Tv may contain
 * multiple images.  They may be tiled, stacked, or flipped through.
 */
public class Tv extends TvWindow implements DataFileListener,
                                            WarningListener,
                                            Runnable,
                                            Scrollable {
	/**
	 * Shared overlay layer: every pane built in setPaneCount registers it as an overlay object
	 * listener, panes with data are added to it as object generators, and it is nulled in dispose.
	 */
	protected TvOverlay tvo;
	/**
	 * Zoom last applied to all panes; starts at 1, is set by setZoom and can be replaced by the
	 * first pane's zoom in setAutoCrop.
	 */
	protected double zoom;
	/**
	 * Created lazily; getPan fills it from the protocol's "pan" value (default "0,0") and hands
	 * out copies, while setPan passes this same instance to every pane.
	 */
	protected Point pan;
	protected boolean showStudyDetails;

	/**
	 * Protocol settings for the current file; rebuilt by setDataFile and updateAnnotation and
	 * given to every pane so they format annotation the same way.
	 */
	private transient ProtocolUI tvUI = null;
	/**
	 * Kept equal to the scroll position by setScrollableIndex; layoutTv passes it to the layout as
	 * the start index when it is nonzero.
	 */
	protected int startFrame = 0;
	/**
	 * Number of scroll positions when panes outnumber cells, for example 10 panes in a 3x3 matrix
	 * give 10 - 9 + 1 = 2; -1 means the panes all fit and paging is off.
	 */
	protected int noPages = -1;

	/**
	 * Load progress from 0 to 100; any value below 100 keeps the progress meter on screen, and 100
	 * removes it.
	 */
	protected int percentLoaded;
	private transient OverlayProgressMeter progressMeter;
	/**
	 * True while a queued run() is pending, so a burst of load events from other threads queues
	 * only one showProgress on the event thread.
	 */
	private boolean qdProgressEvent = false;

	// when set, layoutTv skips the protocol's auto maximize and auto cine
	protected boolean disableTvAutoOptions = false;

	// fixed matrix that overrides the protocol layout
	protected Dimension fixedMatrix = null;

	/**
	 * Indexed by frame and reallocated by setPaneCount and clearSubset; stepCineFrame reads it for
	 * every pane, so its length has to match the pane count.
	 */
	protected boolean[] subset; // per-frame subset flags

	private ActionListener dragSliceListener;

	private int dragSliceMax;

	/**
	 * Applied to panes created later by setPaneCount, and only when positive.
	 */
	private int preferredGraphHeight; // info passed to panes

	/**
	 * True while the tile owns the study annotation; false while per-pane copies stand in for it,
	 * with the originals kept in tvDemographics until the subset is cleared.
	 */
	protected boolean tvHasDemographics = true;
	protected OverlayObject[] tvDemographics = null;

	/**
	 * Zoom and pan changes are broadcast to tvListeners only while this is set.
	 */
	protected boolean isLinked = false; // shared with tvListeners
	protected boolean autoscrollOnUpdate = true;
	/**
	 * Index of the last frame autoscrolled to during incremental updates, -1 before any; forward
	 * arrival only scrolls past it, reversed arrival only below it.
	 */
	protected int autoscrollZ = -1;
	protected boolean autoscrollReverse = false;

	/**
	 * At most one instance: addKillerB returns early when it exists, and it is removed and
	 * disposed by removeKillerB, dispose, and setDataFile with a null file.
	 */
	protected KillerB killerb = null;

	/**
	 * Creates a Tv container with a TvOverlay (plus optional DataFile)
	 *
	 * @arg showStudyDetails if true, annotates study demographics
	 * @arg autoAnnotate if true, annotations are generated for the data
	 */
	public Tv(DataFile file,
	          TvOverlay tvo,
	          boolean autoAnnotate,
	          boolean showStudyDetails,
	          ProtocolUI tvUI) {
		// Limits on the colour bar are shown by default for every constructor, since all of them
		// chain here.
		showColorBarLimits = true;
		this.autoAnnotate = autoAnnotate;
		this.tvo = tvo;
		this.showStudyDetails = showStudyDetails;
		zoom = 1.;

		// Without a ProtocolUI one is built from the file, which may be null in the constructors
		// that pass no file.
		if (tvUI == null)
			this.tvUI = new ProtocolUI(file);
		else
			this.tvUI = tvUI;

		// The protocol name is taken from whichever ProtocolUI was chosen, so it reflects a
		// supplied one over a file-built one.
		setProtocolName(this.tvUI.getProtocolName());

		// The tile holds all panes; it starts empty and setPaneCount adds panes to it later, with
		// tvo already listening to its overlay objects.
		TvObject tvObject = new TvObject();
		tvObject.addOverlayObjectListener(tvo);

		// Tile container - everything gets added to this
		addTvComponent(tvObject);
	}

	public Tv(DataFile file,
	          TvOverlay tvo,
	          boolean autoAnnotate,
	          boolean showStudyDetails) {
		this(file, tvo, autoAnnotate, showStudyDetails, null);
	}

	public Tv(TvOverlay tvo,
	          boolean autoAnnotate,
	          boolean showStudyDetails,
	          ProtocolUI tvUI) {
		this(null, tvo, autoAnnotate, showStudyDetails, tvUI);
	}

	public Tv(TvOverlay tvo, boolean autoAnnotate, boolean showStudyDetails) {
		this(null, tvo, autoAnnotate, showStudyDetails, null);
	}

	public Tv() {
		// The no-argument form builds its own TvOverlay, so tvo is non-null here, unlike
		// constructors given a null overlay.
		this(null, new TvOverlay(), false, false, null);
	}

	public Tv(TvOverlay tvo) {
		this(null, tvo, false, false, null);
	}

	public void setAutoAnnotate(boolean autoAnnotate, boolean showStudyDetails) {
		this.autoAnnotate = autoAnnotate;
		this.showStudyDetails = showStudyDetails;
	}

	public void setBorderColor(Color color) {
		borderColor = color;
	}

	public void setPrefersAutoscroll(boolean prefersAuto)
	{
		// Resetting the autoscroll position and direction lets the next update scroll again from
		// any frame, even one behind the last autoscroll.
		autoscrollOnUpdate = prefersAuto;
		// ensure that it can autoscroll...
		autoscrollZ = -1;
		autoscrollReverse = false;
	}

	/**
	 * Must run on the event thread; dataUpdate calls it directly there or queues run(). The meter
	 * is created centred in the tile on the first value below 100, updated after that, and at 100
	 * removed, disposed and detached.
	 */
	private void showProgress() {
		if (percentLoaded < 100) {
			if (progressMeter == null) {
				progressMeter = new OverlayProgressMeter(this, 0, percentLoaded);
				progressMeter.setLocation(0.5, 0.5);
				progressMeter.setIsMoveable(true);
				progressMeter.setRelativeToParent(true);
				addOverlayObject(progressMeter, true);
			} else
				progressMeter.setValue(percentLoaded);
		} else if (progressMeter != null) {
			removeOverlayObject(progressMeter);
			progressMeter.dispose();
			// The meter may already have no parent, in which case getParent() gives null and the
			// exception is swallowed so cleanup still finishes.
			try {
				progressMeter.getParent().remove(progressMeter);
			} catch (Exception f) {
			}
			progressMeter = null;
			repaint();
		}
	}

	/**
	 * Panes added later pick up getFont() in setPaneCount; this only reaches the tile, which is
	 * present from construction.
	 */
	public void setFont(Font font) {
		super.setFont(font);
		Component c = getTvComponent();

		if (c != null)
			c.setFont(font);
	}

	public void setIsLinked(boolean linked) {
		this.isLinked = linked;
	}

	public boolean getIsLinked() {
		return (isLinked);
	}

	/**
	 * Allows or suppresses the protocol's automatic options
	 * (maximize and cine) when the data is laid out.
	 */
	public void setAllowAutoOptions(boolean auto) {
		disableTvAutoOptions = !(auto);
	}

	// sets the matrix
	public void setMatrix(int format) {
		// The layout turns the cell count into a matrix, then setVisibleCellCount enables paging
		// if the panes outnumber the cells.
		TvRasterLayout layout = getLayoutManager();

		layout.setFormat(format);
		getTvComponent().doLayout();
		setVisibleCellCount(format);
	}

	// sets the matrix
	public void setMatrix(int rows, int columns) {
		TvRasterLayout layout = getLayoutManager();

		layout.setFormat(rows, columns);
		getTvComponent().doLayout();
		setVisibleCellCount(rows * columns);
	}

	// sets the matrix
	public void setMatrix(String format) {
		TvRasterLayout layout = getLayoutManager();

		layout.setFormat(format);

		// The cell count is read back from the layout's parsed format as width times height, so it
		// matches whatever the string was parsed into.
		Dimension size = layout.getFormat();

		getTvComponent().doLayout();
		setVisibleCellCount(size.width * size.height);
	}

	public void setOverlayedData(DataFile data) {
		super.setOverlayedData(data);

		JComponent c = getTvComponent();

		// lower members might exist and might not
		try {
			// Runs until getComponent throws past the last child, or a child is not a TvPane;
			// either ends the relay silently.
			for (int i = 0; ; i++)
				((TvPane) c.getComponent(i)).setOverlayedData(data);
		} catch (Exception e) {
		}
		;
	}

	// relays one overlay image to each pane
	public void setOverlayImageLayer(BufferedImage[] img,
	                                 boolean visible,
	                                 boolean update) {
		// Images map to panes by index; null clears every pane's layer, and a length mismatch only
		// logs a trace and leaves every pane unchanged.
		int nPanes = getNumPanes();

		if (img == null) {
			for (int i = 0; i < nPanes; i++)
				getPane(i).setOverlayImageLayer(null, false, update);
		} else if ((nPanes != img.length)) {
			NCaseUI.trace("Tv",
			              "setOverlayImageLayer - image/pane mismatch " +
			              img.length + " != " + nPanes,
			              3);
		} else
			for (int i = 0; i < nPanes; i++)
				getPane(i).setOverlayImageLayer(img[i], visible, update);
	}

	public void setFusionMode(boolean fusionMode) {
		super.setFusionMode(fusionMode);

		JComponent c = getTvComponent();

		// lower members might exist and might not...
		try {
			for (int i = 0; ; i++)
				((TvPane) c.getComponent(i)).setFusionMode(fusionMode);
		} catch (Exception e) {
		}
		;
	}

	public void setFusionMixLevel(int mix) {
		// Stored directly rather than through the superclass, then relayed to each pane.
		this.fusionMixLevel = mix;

		JComponent c = getTvComponent();

		// lower members might exist and might not...
		try {
			for (int i = 0; ; i++)
				((TvPane) c.getComponent(i)).setFusionMixLevel(mix);
		} catch (Exception e) {
		}
		;
	}

	public void setIgnored(boolean ignored) {
		super.setIgnored(ignored);

		JComponent c = getTvComponent();

		// lower members might exist and might not...
		try {
			for (int i = 0; ; i++)
				((TvPane) c.getComponent(i)).setIgnored(ignored);
		} catch (Exception e) {
		}

		;

		// Repaints after the relay so the tile and all panes show the ignored state together.
		repaint(); // visual exclamations
	}

	/**
	 * Builds a bracketed token from the file's tags, or null when not ignored, there is no file or
	 * the first tag is blank; for example a study value "ABC" and instance value "7" give
	 * "[i=7][s=ABC]", while joined-up files or a blank second tag give just "[s=ABC]".
	 */
	public String listIgnoredData() {
		if (getIgnored() && file != null) {
			String studyID = file.getString("[0x0008][0x103e]", "");

			if (studyID.trim().length() < 1)
				return (null);

			if (file.getJoinedUp()) // a virtual series
				return ("[s=" + studyID + "]");

			String serID = file.getString("[0x0054][0x0400]");

			if (serID == null || serID.trim().length() < 1)
				return ("[s=" + studyID + "]");

			return ("[i=" + serID + "][s=" + studyID + "]");
		} else
			return (null);
	}

	/**
	 * Sets how many panes are visible at once; when there are
	 * more panes than that, the scrollbar pages through them.
	 *
	 * @param visible is the number of tv panes to use
	 */
	public void setVisibleCellCount(int visible) {
		// Compares the pane count with the cells shown; for 12 panes and 9 visible, noPages
		// becomes 12 - 9 + 1 = 4 and the scrollbar gets value cineFrame, extent 1, range 0 to 4.
		int curVisible = getPaneCount();

		if (curVisible > visible) // overflow
		{
			if (getScrollbarEnabled() == false)
				setScrollbarEnabled(true);

			noPages = curVisible - visible + 1;

			getScrollBar().setValues(cineFrame, 1, 0, noPages);
			// Re-applies the current frame so every pane is reassigned under the new paging.
			stepCineFrame(0);

			// A running cine keeps the scrollbar disabled even when paging is needed.
			if (getCineActive())
				setScrollbarEnabled(false);
		} else {
			setScrollbarEnabled(false);
			noPages = -1;
		}
	}

	public boolean getAutoOptionsAllowed() {
		return !(disableTvAutoOptions);
	}

	public void setDataFile(DataFile file) {
		setDataFile(file, true);
	}

	/**
	 * Cine is stopped, the file unwrapped and attached, overlays and panes reset against a new
	 * ProtocolUI, layoutTv run, and only then is the listener added and cine restarted, so
	 * dataUpdate works on the panes layoutTv built.
	 */
	public void setDataFile(DataFile file, boolean applyLayout) {
		autoscrollZ = -1; // reset our window sequence
		autoscrollReverse = false;

		// Stopping cine first lets resetCineFrames put every pane back on its own frame before the
		// data is swapped.
		boolean cinePrefs = getCineActive(); // save the live cineing options

		if (cinePrefs == true) {
			setCineActive(false);
			resetCineFrames();
		}

		// A message file holding a multiframe item is replaced by that item's data; when the third
		// dimension is not 1 the call returns at once and leaves the old file and panes in place.
		if (file instanceof MessageDataFile &&
		    ((MessageDataFile) file).containsMultiFrame()) {
			if (file.dimension[2] != 1) {
				NCaseUI.trace("Tv",
				              "setDataFile does not support multiframe exotic data",
				              2);

				return;
			}

			// unwrap the single multiframe item
			Object obj = ((MessageDataFile) file).getDataAt(0);

			if (obj instanceof MessageItem) {
				try {
					MessageItem item = (MessageItem) obj;

					// On failure the stack trace is printed and the wrapping message file itself
					// is used from here on.
					file = new DicomFile(item, item.getContainingSyntax());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (!(obj instanceof EmptyDataFile))
				file = (DataFile) obj;
		}

		this.file = file;

		if (file != null)
			file.addWarningListener(this);

		setCineSpeed(getPreferredCineSpeed());

		// Fused overlay data and the start frame belong to the previous file, so both are reset.
		overlayedData = null;
		startFrame = 0;

		removeAllOverlayObjects();
		((TvObject) getTvComponent()).removeAllOverlayObjects();

		// Each existing pane is emptied and given the new ProtocolUI before layoutTv resizes the
		// pane count.
		tvUI = new ProtocolUI(file);

		int nPanes = getNumPanes();

		for (int i = 0; i < nPanes; i++) {
			TvPane pane = getPane(i);
			pane.setData(null, i);
			pane.setUI(tvUI);
		}

		if (file != null) {
			percentLoaded = file.getPercentLoaded();

			setModality();
			layoutTv(applyLayout);
			file.addListener(this);
		} else {
			// With no file the killer button is removed and disposed, the colour bar hidden and
			// paging switched off; layoutTv then yields one empty pane because file.isMovie throws
			// and nSlices stays 1.
			if (killerb != null) {
				if (tvo != null)
					tvo.remove(killerb);

				killerb.disposeB();
				killerb = null;
			}

			showColorBar(false);
			setScrollbarEnabled(false);
			percentLoaded = 0;
			layoutTv();
		}

		// The tile is registered as a generator of overlay objects whether or not a file is
		// present.
		if (tvo != null) // determine which OOs to use
				tvo.addObjectGenerator(this);

		setUpdateTime();

		// Cine is only resumed when it was running before and a new file exists.
		if (cinePrefs == true && file != null)
		{
			setScrollbarEnabled(false);
			setCineActive(true);
		}
	}

	public void updateDataFile(final DataFile file) {
		updateDataFile(file, null);
	}

	/**
	 * Refreshes the existing panes with newer data of the same file instead of rebuilding them;
	 * refList, when given, limits the refresh to frames whose SOP instance UID it contains.
	 */
	public void updateDataFile(final DataFile file, Vector refList) {
		this.file = file;

		// Non-message files refresh their warning signs; a message file holding a multiframe item
		// needs the unwrapping in setDataFile, so it takes that path and returns.
		if ((file instanceof MessageDataFile) == false)
			updateWarnings();
		else if (((MessageDataFile) file).containsMultiFrame()) {
			setDataFile(file);
			return;
		}

		if (colorBarIsVisible())
			setModality();

		boolean anyChanged = false;

		TvObject tvc = (TvObject) getTvComponent();
		int nFrames = 0;

		if (tvc != null)
			nFrames = tvc.getComponentCount();

		ColorBarContainer cb = getColorBar();

		if (file != null) {
			// Set the Scales, if any reside in the incoming file
			int scale = installFileScale(file);

			if (cb != null) {
				// busy work for colorbar - set actual global min & max
				ColorBar bar = cb.getBar();
				double max = file.getTrueMax();
				double min = file.getTrueMin();

				// When the file's true range differs from the bar's absolute limits, the limits
				// are reset and the default window reinstalled, and anyChanged later re-windows
				// panes this update skips.
				if (max != bar.getAbsMax() || min != bar.getAbsMin()) {
					anyChanged = true;
					cb.getBar().setAbsMinMax(min, max);
					cb.setDefaultWindowInstalled(false);
					cb.setMinMax(this, min, max);
					installDefaultWindow(tvUI, false);
				}

				if (scale >= 0)
					cb.setScale(scale);
			}

			try {
				for (int i = 0; i < nFrames; i++) {
					// slices may arrive in reverse order
					int ii = i;

					// Reversed arrival maps pane i to nFrames - (i + 1); with 5 frames, i = 0
					// updates pane 4.
					if (file instanceof MessageDataFile &&
					    ((MessageDataFile) file).isArrivingInReverse())
						ii = nFrames - (i + 1);

					TvPane pane = (TvPane) tvc.getComponent(ii);

					// Frames whose SOP instance UID is not in refList are skipped and keep their
					// current data.
					if (refList != null && setIncludes(refList, file, ii) == false)
						;// ensure you ignore irrelevant image slice
					else {
						pane.setData(file, ii, true);
						pane.updateAnnotation(tvo);

						// Forward arrival scrolls only to frames beyond autoscrollZ, so the view
						// follows the highest new slice; reversed arrival scrolls on its first
						// update and then only to lower frames, so frames 4 then 3 both scroll.
						if (autoscrollOnUpdate == true) {
							if (file instanceof MessageDataFile) {
								if (((MessageDataFile) file).isArrivingInReverse()) {
									if (autoscrollReverse == false || autoscrollZ < 0 ||
									    ii < autoscrollZ) {
										setCineFrame(ii);
										autoscrollZ = ii;
									}

									autoscrollReverse = true;
								} else if (ii > autoscrollZ) // only of forwards...
								{
									setCineFrame(ii);
									autoscrollZ = ii;
								}
							} else if (ii > autoscrollZ) // only of forwards...
							{
								setCineFrame(ii);
								autoscrollZ = ii;
							}
						}
					}
				} // for all frames

				// Re-applies the current frame so panes borrowing other frames pick up the new
				// data.
				stepCineFrame(0); // resets our cineFrame, etc,
			} catch (Exception e) {
				e.printStackTrace();

				// Any failure returns here, skipping the re-windowing step.
				return;
			}

			if (anyChanged == true) {
				// re-window the panes this update left untouched
				try {
					// Visits only panes skipped above that still show data; they are re-windowed
					// to the new range, or have their window dropped when out of view.
					for (int i = 0; i < nFrames; i++) {
						TvPane pane = (TvPane) tvc.getComponent(i);

						if (refList != null && setIncludes(refList, file, i) == false
						    && pane.isShowingData()) {
							// Finds the pane currently showing frame i, which differs from pane i
							// while cine shifts frames across panes.
							TvPane opane = getPaneForFrame(i); // search i frame

							if (opane == null)
								pane.trashWindow();
							else if (opane == pane) {
								if (i < getVisiblePanes())
									pane.initWindow();
								else
									pane.trashWindow();
							} else {
								// Another pane shows this frame: pane i is re-windowed and its
								// image passed to that pane as a temporary image, provided the
								// other pane has an index within the visible cells.
								int ii = opane.getIndex();

								if (ii >= 0) // ensure it is available!
								{
									if (ii < getVisiblePanes()) {
										pane.initWindow();
										opane.setTemporaryImage(pane.getTvImage(), i);
									} else
										pane.trashWindow();
								}
							} // moved pane
						} // was showing data
					} // all frames for opane
				} // try
				catch (Exception e) {
					e.printStackTrace();
				}
			} // anyChanged
		} // file not null
		else {
			// A null file clears every pane's data.
			for (int i = 0; i < nFrames; i++) {
				TvPane pane = (TvPane) tvc.getComponent(i);

				pane.clearData();
			}
		}
	}

	/**
	 * Old warning signs owned by the tile are removed, then one new sign lists all of the file's
	 * warnings, placed at the same Integer location as the other warning signs.
	 */
	private void updateWarnings() {
		// remove old DataFile warnings ...
		OverlayObject[] oo = getOwnedOverlayObjects();

		if (oo != null)
			for (int i = oo.length - 1; i >= 0; i--) {
				if (oo[i] instanceof OverlayWarning)
					removeOverlayObject(oo[i]);
			}

		if (file == null)
			return;

		int warnings;

		if ((warnings = file.getNumWarnings()) > 0) {
			TvObject tvo = (TvObject) getTvComponent();
			String[] warning = new String[warnings];

			for (int i = 0; i < warnings; i++)
				warning[i] = file.getWarning(i);

			OverlayWarning ow = new OverlayWarning(tvo, warning);

			setOverlayObjectLocation(ow, new Integer(2));
			tvo.addOverlayObject(ow, true);
		}
	}

	/**
	 * Tests whether the SOP instance UID of frame i appears in refList
	 */
	private boolean setIncludes(Vector refList, DataFile file, int i) {
		if (refList == null)
			return (false);

		String sopRef;

		if (file.dimension[2] > 1) {
			sopRef = file.getString("[0x0008][0x0018]", i);

			if (sopRef == null)
				sopRef = file.getString("[0x0008][0x0018]");
		} else // reference for single image should be only one (self)
			sopRef = file.getString("[0x0008][0x0018]");

		if (sopRef == null)
			return (false);

		sopRef = sopRef.trim();

		for (int ii = 0; ii < refList.size(); ii++) {
			Object iref = refList.elementAt(ii);

			if (iref instanceof MessageItem) // refers to a single sop
			{
				String mUID = ((MessageItem) iref).getString(
						"[0x0008][0x0018]"
				);

				if (mUID == null)
					;
				else if (sopRef.equals(mUID.trim())) {
					return (true);
				}
			} else if (iref instanceof DataFile) // may be single or series
			{
				DataFile idata = (DataFile) iref; // [2]=1 for single
				String iID = idata.getString("[0x0008][0x0018]");

				if (iID != null && sopRef.equals(iID.trim())) {
					return (true);
				}

				if (idata.dimension[2] > 1) // joinedUps
				{
					for (int j = 0; j < idata.dimension[2]; j++) {
						iID = idata.getString("[0x0008][0x0018]", j);

						if (iID == null)
							break;

						if (sopRef.equals(iID.trim())) {
							return (true); // yup, it's in there
						}
					}
				}
			}
		} // process all refs items

		return (false);
	}

	/**
	 * With no previous file this is a full setDataFile; otherwise the old file is disposed and df
	 * fed into the existing panes.
	 */
	public void updateDataFileFrame(DataFile df) {
		if (file == null) {
			setDataFile(df);

			return;
		}

		file.dispose(); // disconnect from the old file
		file = df; // attach to new file

		try {
			TvObject tvc = (TvObject) getTvComponent();

			// The loop is bounded by df's frame count; if df has more frames than panes,
			// getComponent throws and the remaining frames are skipped silently.
			for (int i = 0; i < df.dimension[2]; i++) {
				TvPane pane = (TvPane) tvc.getComponent(i);

				if (df != null) {
					pane.setData(df, i, true);

					if (tvo != null)
						tvo.addObjectGenerator(pane);

					pane.scheduleRepaint();
				} else
					pane.clearData();
			}
		} catch (Exception e) {
		} // lower members may not be present
	}

	/**
	 * Returns the contained DataFile; if the first pane is rotated,
	 * its dimensions are updated and the overlay data tags removed.
	 */
	public DataFile getDataFile() {
		try {
			TvPane pane = getPane(0);

			if (pane.getRotation() != 0) {
				Dimension size = pane.getDataSize();

				file.dimension[0] = size.width;
				file.dimension[1] = size.height;
				file.putInteger("[0x0028][0x0011]", size.width);
				file.putInteger("dimension[0]", size.width);
				file.putInteger("[0x0028][0x0010]", size.height);
				file.putInteger("dimension[1]", size.height);

				// remove the [0x600X][0x3000] overlay data tags
				for (int i = 0; i < 9; i++) {
					String overlayTag = "[0x600" + i + "][0x3000]";

					if (file.containsKey(overlayTag) == false)
						break;

					file.remove(overlayTag);
				}
			}
		} catch (Exception e) {
		}

		return (file);
	}

	public void dataUpdate(final DataFileEvent e) {
		// Event 16 goes to the panes that are showing; all events from 5 upward end here, so only
		// ids 0 to 4 affect progress.
		if (e.eventId == 16)
			for (int i = 0; i < getNumPanes(); i++) {
				TvPane pane = getPane(i);

				if (pane.isShowing())
					pane.dataUpdate(e);
			}

		if (e.eventId >= 5)
			return; // not a loading event

		// Nonzero ids below 5 force the progress to 100, which removes the meter, and add an error
		// overlay; id 0 carries the load percentage.
		if (e.eventId != 0) // a network error has occurred
		{
			percentLoaded = 100;
			addOverlayObject(new OverlayError(this, "Network Error !"));
		} else
			percentLoaded = e.percentThru;

		try {
			// Swing state is only touched on the event thread; from other threads one run() is
			// queued until it executes and clears the flag.
			if (SwingUtilities.isEventDispatchThread())
				showProgress();
			else if (qdProgressEvent == false) {
				qdProgressEvent = true;
				SwingUtilities.invokeLater(this);
			}
		} catch (Exception f) {
			f.printStackTrace();
		}
	}

	public void run() {
		qdProgressEvent = false;
		showProgress();
	}

	/**
	 * When the colour bar's current bar is 1 the modality comes from the fused overlay data; a
	 * null overlay file throws and falls through to the superclass.
	 */
	public String getModality() {
		ColorBarContainer cb = getColorBar();

		if (cb != null && cb.getCurrentBar() == 1) // fusion/coloured status
		{
			try {
				return (overlayedData.getModalityName());
			} catch (Exception e) {
			}
			;
		}

		return (super.getModality());
	}

	public void setUpdating(boolean updating) {
		super.setUpdating(updating);

		JComponent c = getTvComponent();

		// lower members might exist and might not...
		try {
			for (int i = 0; ; i++)
				((TvPane) c.getComponent(i)).setUpdating(updating);
		} catch (Exception e) {
		}

		;
	}

	public void setWindowSelection(boolean selected) {
		super.setWindowSelection(selected);

		JComponent c = getTvComponent();

		try {
			for (int i = 0; ; i++)
				((TvObject) c.getComponent(i)).setWindowSelection(selected);
		} catch (Exception e) {
		}

		;
	}

	/**
	 * Paints the visible panes, and optionally the colour bar,
	 * scaled into the given rectangle.
	 */
	public void paintScaled(Graphics g, boolean showCB, int x, int y, int w, int h) {
		if (!isVisible())
			return;

		JComponent tvc = getTvComponent();
		ColorBarContainer colorBar = getColorBar();

		g.setColor(getBackground());
		g.fillRect(x, y, w, h);

		Dimension d = getSize();
		double xf = d.width / (double) w;
		double yf = d.height / (double) h;

		try {
			// This loop only ends by exception, so the colour bar drawn in the handler is painted
			// after every pane.
			for (int i = 0; ; i++) {
				TvPane pane = (TvPane) tvc.getComponent(i);

				if (pane.isVisible() == false)
					continue;

				Rectangle r = pane.getBounds();

				pane.paintScaled(
						g,
						showCB,
						x + (int) (r.x / xf),
						y + (int) (r.y / yf),
						(int) (r.width / xf),
						(int) (r.height / yf)
				);
			}
		} catch (Exception e) {
			// The parent's shared colour bar is not drawn here, only this Tv's own.
			if (showCB && colorBar != null && colorBar != parentBar) {
				Rectangle r = colorBar.getBounds();

				colorBar.paintScaled(
						g,
						x + (int) (r.x / xf),
						y + (int) (r.y / yf),
						(int) (r.width / xf),
						(int) (r.height / yf)
				);
			}
		}
	}

	/**
	 * Paints the panes and the selection border
	 */
	public void paint(Graphics g) {
		// Children are painted first so the border of width 2 lies on top of them.
		paintChildren(g);

		if (isSelected()) paintBorder(g, 2);
		else clearBorder(g, 2);
	}

	/**
	 * True if this Tv or any of its panes is selectable
	 */
	public boolean selectable() {
		// Otherwise scans panes until one is selectable; running past the last pane throws and
		// means none is.
		if (super.selectable())
				return (true);

		try {
			JComponent c = getTvComponent();
			int n = 0;

			while (((TvObject)c.getComponent(n++)).selectable() == false)
				;
		} catch (Exception e) {
			return (false); // no selectable pane found
		}

		;

		return (true);
	}

	public boolean includedInSubset() {
		return (includedInSubset(this));
	}

	/**
	 * Recurses through nested components and is true only if every TvPane below jc is included; an
	 * empty jc is true and any exception is false.
	 */
	public boolean includedInSubset(JComponent jc) {
		try {
			int n = jc.getComponentCount();

			for (int i = 0; i < n; i++) {
				Component c = jc.getComponent(i);

				if (c instanceof TvPane) {
					if (((TvPane) c).includedInSubset() == false)
						return (false);
				} else if (c instanceof JComponent) {
					if (includedInSubset((JComponent) c) == false)
						return (false);
				}
			}
		} catch (Exception e) {
			System.out.println("Tv includedInSubset failed: " + e);

			return (false);
		}

		;

		return (true);
	}

	public boolean hasSubset() {
		if (subset == null)
			return (false);

		for (int i = 0; i < subset.length; i++) {
			if (subset[i]) return (true);
		}

		return (false);
	}

	public void clearSubset() {
		clearSubset(this);
	}

	/**
	 * Removes every pane below jc from the subset
	 */
	public void clearSubset(JComponent jc) {
		// always a new start
		subset = new boolean[getNumPanes()];

		try {
			int n = jc.getComponentCount();

			for (int i = 0; i < n; i++) {
				Component c = jc.getComponent(i);

				if (c instanceof TvPane)
					((TvPane) c).setIncludedInSubset(false);
				else if (c instanceof JComponent)
					clearSubset((JComponent) c);
			}
		} catch (Exception e) {
			System.out.println("Tv clearSubset failed: " + e);
		}

		;

		checkOwnerOfStudyDemographics();
	}

	/**
	 * Includes all frames in, or excludes them from, the subset
	 */
	public void setIncludedInSubset(boolean included) {
		int n = getNumPanes();

		for (int i = 0; i < n; i++)
			setIncludedInSubset(i, included);

		checkOwnerOfStudyDemographics();
	}

	public void setIncludedInSubset(int i, boolean included) {
		try {
			// The flag is written before the pane lookup, so when no pane shows frame i the flag
			// stays changed but no pane is; a null subset or an index out of range returns
			// silently.
			subset[i] = included;
			getPaneForFrame(i).setIncludedInSubset(included);

			checkOwnerOfStudyDemographics();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * When a subset exists, the tile's demographics are copied onto
	 * each pane and removed from the tile; when the subset is cleared
	 * they are restored to the tile.
	 */
	private void checkOwnerOfStudyDemographics() {
		if (subset == null || subset.length < 2)
			return;

		if (hasSubset() && tvHasDemographics == true)
		{
			TvObject tvc = (TvObject) getTvComponent();

			tvDemographics = tvc.getOwnedOverlayObjects();

			if (tvDemographics != null) {
				for (int i = 0; i < getNumPanes(); i++) {
					int y1 = 0;    // stacking offset
					TvPane pane = getPane(i);

					for (int ii = 0; ii < tvDemographics.length; ii++) {
						OverlayObject oo = tvDemographics[ii].copy(pane);
						oo.setFontScaleFor(pane.getSize().width);

						// Objects with anchor 8 are stacked downward by their preferred heights;
						// two of height 14 land at y 0 and 14.
						if (oo.getAnchor() == 8) {
							oo.setNewY(y1);
							y1 += oo.getPreferredSize().height;
						}

						pane.addOverlayObject(oo);
					}
				}

				for (int i = 0; i < tvDemographics.length; i++)
					tvc.removeOverlayObject(tvDemographics[i]);
			}

			tvHasDemographics = false;
		} else if (hasSubset() == false && tvHasDemographics == false) // back to tile demographics
		{
			tvHasDemographics = true;

			for (int i = 0; i < getNumPanes(); i++)
				getPane(i).removeAllOverlayObjects();

			TvObject tvc = (TvObject) getTvComponent();

			if (tvDemographics != null) {
				for (int i = 0; i < tvDemographics.length; i++)
					tvc.addOverlayObject(tvDemographics[i]);
			}

			// Pane overlays were all removed above, so panes are registered as object generators
			// again to rebuild their own objects.
			addPaneOverlayObjects();
		}
	}

	public boolean getIncludedInSubset(int i) {
		// Throws if subset is null or i is outside the frame count.
		return (subset[i]);
	}

	/**
	 * Returns the pane currently showing frame i, or null
	 */
	public TvPane getPaneForFrame(int i) {
		try {
			JComponent c = getTvComponent();
			int j = 0;

			while (true) {
				TvPane pane = (TvPane) c.getComponent(j++);

				if (pane.getTempFrame() == i)
					return (pane);
			}
		} catch (Exception e) {
			return (null); // exhausted components: 'not found'
		}
	}

	/**
	 * Returns the i-th pane, or null if there is none
	 */
	public TvPane getPane(int i) {
		try {
			return ((TvPane) getTvComponent().getComponent(i));
		} catch (Exception e) {
			return (null);
		}
	}

	public void setSelected(boolean selected) {
		// Panes are deselected first so selection ends on at most the pane chosen afterwards.
		deselectAllPanes();
		super.setSelected(selected);
	}

	/**
	 * Selects this Tv and the pane under the mouse, or the first pane
	 */
	public void setSelected(boolean selected, MouseEvent e) {
		deselectAllPanes();
		super.setSelected(selected, e);

		if (selected == false)
			return;

		try {
			JComponent c = getTvComponent();
			TvObject pane;

			if (e != null) {
				// The mouse point is moved into the tile's coordinates by subtracting its
				// location; a point that hits no pane makes the cast or call fail and no pane is
				// selected.
				Point loc = c.getLocation();

				pane = (TvObject)
						c.getComponentAt(e.getX() - loc.x, e.getY() - loc.y);
			} else
				pane = (TvObject) c.getComponent(0);

			pane.setSelected(true);
		} catch (Exception f) {
		}

		;
	}

	private void deselectAllPanes() {
		try {
			JComponent c = getTvComponent();
			int i = 0;

			while (true) {
				((TvObject)c.getComponent(i++)).setSelected(false);
			}
		} catch (Exception e) {
		}

		;
	}

	public int getNumPanes() {
		JComponent tvc = getTvComponent();

		if (tvc != null)
			return (tvc.getComponentCount());
		else
			return (0);
	}

	/**
	 * Replaces all panes with noPanes new ones
	 */
	public void setPaneCount(int noPanes) {
		setPaneCount(noPanes, true);
	}

	public void setPaneCount(int noPanes, boolean dispose) {
		// Flags are resized here because this is where the pane count changes.
		subset = new boolean[noPanes]; // doesn't get recreated otherwise

		TvObject tvc = (TvObject) getTvComponent();
		int nPanes = tvc.getComponentCount();

		// With dispose, every existing pane is disposed and removed and noPanes new ones built;
		// without it, existing panes are kept and only the shortfall appended, and extras are
		// never removed.
		if (dispose) {
			dispose(tvc);
			nPanes = 0;
		}

		// Defaults of centre anchoring and right colour bar alignment apply when the settings are
		// absent.
		int anchor = NCaseUI.getAnchor("Tv.imageAnchor", "CENTER");
		int alignment = NCaseUI.getAlignment("Tv.colorBarAlignment[1]", "RIGHT");
		Font font = getFont();
		ColorBarContainer cb = getColorBar();
		boolean fusionMode = getFusionMode();

		// Each new pane copies the Tv's current fusion, overlay data, colour bar, font, anchor,
		// background, orientation, listener and graph height, so it matches panes configured
		// earlier by the relays.
		for (int i = nPanes; i < noPanes; i++) {
			TvPane pane = new TvPane(tvUI);

			pane.setFusionMode(fusionMode);
			pane.setFusionMixLevel(fusionMixLevel);
			pane.setOverlayMixMode(overlayDrawMode);
			pane.setOverlayedData(overlayedData);

			if (cb != null) {
				pane.setParentColorBar(cb);
				cb.addColorBarListener(pane);
			}

			pane.setFont(font);
			pane.setImageAnchor(anchor);
			pane.setBackground(getBackground());
			pane.setColorBarOrientation(alignment);
			pane.addOverlayObjectListener(tvo);

			if (preferredGraphHeight > 0)
				pane.setGraphPreferences(preferredGraphHeight);

			tvc.add(pane);
		} // for all new panes
	}

	/**
	 * Lays out one pane per slice of the current file, choosing
	 * the matrix from the fixed matrix, the protocol or the slice count.
	 */
	public void layoutTv() {
		layoutTv(true);
	}

	/**
	 * Slices come from the file's third dimension, at least 1, while movies and a null file use
	 * one pane; the null case works because file.isMovie throws and the exception is swallowed.
	 */
	public void layoutTv(boolean applyLayout) {
		int nSlices = 1;

		try // movies use a single pane
		{
			if (file.isMovie() == false) {
				nSlices = file.dimension[2];

				if (nSlices < 1)
					nSlices = 1;
			}
		} catch (Exception e) {
		}

		TvObject tvo = (TvObject) getTvComponent();
		TvRasterLayout layoutManager = (TvRasterLayout) tvo.getLayout();
		Dimension format = layoutManager.getFormat();

		// Matrix precedence is the fixed matrix, then the protocol "layout" if its cell count does
		// not exceed the slice count, then 3 columns by 2 rows above 25 slices, else the best
		// matrix; format holds columns as width and rows as height.
		if (applyLayout == true) {
			if (fixedMatrix != null)
			{
				format = fixedMatrix;

				layoutManager.setFormat(format.height, format.width);
			} else {
				String use = tvUI.getValue("layout");

				if (use == null || layoutManager.getCellCount(use) > nSlices) {
					// use default
					if (nSlices > 25) // some enlargement needed
					{
						format = new Dimension(3, 2); // 3 cols, 2 rows

						layoutManager.setFormat(format.height, format.width);
					} else {
						// determine the matrix dimensions
						format = getBestMatrix(nSlices);
						layoutManager.setFormat(format.height, format.width);
					}
				} else {
					// protocol preference overrules the best matrix
					layoutManager.setFormat(use);
					format = layoutManager.getFormat();
				}
			} // !fixedMatrix

		} // applyLayout == true

		// Panes are rebuilt only when the count differs, so a same-sized reload keeps the existing
		// pane objects.
		if (nSlices != tvo.getComponentCount())
			setPaneCount(nSlices);

		tvo.doLayout();

		if (startFrame != 0)
			layoutManager.setStartIndex(startFrame);

		// With 30 slices in a 3x2 matrix this gives 30 - 6 + 1 = 25 pages; 6 slices or fewer give
		// at most 1, which becomes -1 and leaves paging off.
		noPages = nSlices - format.width * format.height + 1;

		if (noPages > 1) {
			setScrollbarEnabled(true);
			getScrollBar().setValues(0, 1, 0, noPages);
		} else
			noPages = -1;

		int anchor = NCaseUI.getAnchor("Tv.imageAnchor");
		int orientation = NCaseUI.getAlignment("Tv.colorBarAlignment[1]");
		Font font = getFont();
		ColorBarContainer cb = getColorBar();

		if (cb != null && file != null) {
		}

		// ROIs stored in the file are handed to every pane
		Object[] roiSet = null;

		// ROIs stored in an image file (type 0) are handed to every pane before its data is set.
		if (file != null && file.type == 0 && file.getNumRois() > 0)
			roiSet = file.getRois();

		for (int i = 0; i < nSlices; i++) {
			TvPane pane;

			try {
				pane = (TvPane) tvo.getComponent(i);
			} catch (Exception e) {
				NCaseUI.trace("Tv", "missing Pane", 2);
				break;
			}

			if (roiSet != null)
			{
				pane.addRois(roiSet, false);
			}

			if (file != null)
				pane.setData(file, i, false, false);
			else
				pane.clearData();

			// In yoyo mode the last pane starts decrementing so the cine runs back from the end.
			if (i + 1 == nSlices && getCineYoYo())
				pane.setDecrement(true);
		}

		// Re-applies the current zoom and pan so panes just created match the Tv.
		setZoom(getZoom(), getPan());

		// Cineable files that prefer cine maximize pane 0 and start cine when the protocol or
		// global defaults allow, both true by default; with auto options disabled the cine is only
		// paused.
		if (file != null && getCineable() && file.prefersCine()) {
			if (disableTvAutoOptions == false) {
				if (tvUI.getBooleanValue(
						"autoMaximizeCine",
						NCaseUI.getBoolean("Tv.autoMaximizeCine", true)
				) == true)
					maximizePane(0);

				if (tvUI.getBooleanValue(
						"cine",
						NCaseUI.getBoolean("Tv.autoCine", true)
				) == true) {
					setScrollbarEnabled(false);
					setCineActive(true);
				}
			} else // we don't bother with maximizePane, only pausing the cine
				setCinePaused(true);
		}
	}

	/**
	 * Zero or less removes the fixed matrix; otherwise the best matrix for that cell count is
	 * fixed and applied at once.
	 */
	public void setFixedMatrix(int format) {
		if (format <= 0)
			fixedMatrix = null;
		else {
			// determine the matrix dimensions
			fixedMatrix = getBestMatrix(format);
			setMatrix(fixedMatrix.height, fixedMatrix.width);
		}
	}

	public void setFixedMatrix(int rows, int columns) {
		// Dimension takes width then height, so columns are stored as width and rows as height.
		fixedMatrix = new Dimension(columns, rows);
		setMatrix(fixedMatrix.height, fixedMatrix.width);
	}

	/**
	 * Likely 3x2 or some other format string incoming
	 */
	public void setFixedMatrix(String s) {
		if (s == null) {
			fixedMatrix = null;

			return;
		}

		int j;

		try {
			StringTokenizer t = new StringTokenizer(s, "*xX");

			j = Integer.parseInt(t.nextToken());
			fixedMatrix = new Dimension(j, Integer.parseInt(t.nextToken()));

			setMatrix(fixedMatrix.height, fixedMatrix.width);
		} catch (Exception e) {
			System.out.println("Tv.setFixedMatrix bad spec=" + s);
		}
	}

	public void setStartFrame(int startFrame) {
		this.startFrame = startFrame;
		// Re-applies frames so the new start takes effect at once.
		stepCineFrame(0);
	}

	public int getStartFrame() {
		return (startFrame);
	}

	/**
	 * The shape comes from RasterDimension, then each side is clamped between 1 and the
	 * tv.maxMatrix setting, 6x6 by default.
	 */
	private Dimension getBestMatrix(int nSlices) {
		Dimension max = NCaseUI.getDimension("tv.maxMatrix", "6x6");
		Dimension use = new RasterDimension(nSlices);

		if (use.width > max.width)
			use.width = max.width;

		if (use.width < 1)
			use.width = 1;

		if (use.height > max.height)
			use.height = max.height;

		if (use.height < 1)
			use.height = 1;

		return (use);
	}

	public TvRasterLayout getLayoutManager() {
		TvObject tvo = (TvObject) getTvComponent();

		return ((TvRasterLayout) tvo.getLayout());
	}

	public int getPaneCount() {
		TvObject tvo = (TvObject) getTvComponent();

		if (tvo == null)
			return (0);

		return (tvo.getComponentCount());
	}

	/**
	 * Number of cells in the layout of the containing TvObject
	 */
	public int getVisiblePanes() {
		TvObject tvo = (TvObject) getTvComponent();

		if (tvo == null)
			return (0);

		return (((TvRasterLayout)tvo.getLayout()).getCells());
	}

	public int getScrollableCount() {
		TvObject tvo = (TvObject) getTvComponent();

		return (tvo.getComponentCount());
	}

	/**
	 * The index is converted to a column and row of the current format, so index 7 in a 3-wide
	 * matrix is column 1, row 2, where the layout maximizes a 1x1 cell.
	 */
	public void maximizePane(int index) {
		TvObject c = (TvObject) getTvComponent();
		TvRasterLayout l = (TvRasterLayout) c.getLayout();
		Dimension dim = l.getFormat();

		l.setMaximized(
				new Dimension(1, 1),
				index % dim.width,
				index / dim.width
		);

		((TvPane) c.getComponent(index)).setMaximized(true);
		notifyShapeChange();
	}

	public void unmaximizePane(int index) {
		TvObject c = (TvObject) getTvComponent();

		((TvRasterLayout) c.getLayout()).setMaximized(null, 0, 0);
		((TvPane) c.getComponent(index)).setMaximized(false);
		notifyShapeChange();
	}

	public void setParentColorBar(ColorBarContainer cb) {
		super.setParentColorBar(cb);

		JComponent c = getTvComponent();

		// lower members might exist and might not...
		try {
			// Every pane gets the bar and, when it is non-null, is registered as its listener so
			// window changes reach it.
			for (int i = 0; ; i++) {
				TvPane pane = (TvPane) c.getComponent(i);

				pane.setParentColorBar(cb);

				if (cb != null)
					cb.addColorBarListener(pane);
			}
		} catch (Exception e) {
		}

		;
	}

	public void showColorBar(boolean visible) {
		super.showColorBar(visible);

		JComponent c = getTvComponent();
		ColorBarContainer cb = getColorBar();

		// lower members might exist and might not...
		try {
			for (int i = 0; ; i++) {
				TvPane pane = (TvPane) c.getComponent(i);

				pane.setParentColorBar(cb);

				// Panes showing their own bar are left alone; the rest, when shown, have the bar's
				// range set to their masked limits, with a second bar for fusion panes whose
				// overlay data exists.
				if (pane.colorBarIsVisible() == false) {
					if (visible) // show the pane's cb
					{
						cb.addColorBarListener(pane);
						cb.setMinMax(
								pane,
								pane.getMaskedTrueMin(),
								pane.getMaskedTrueMax()
						);

						if (pane.getFusionMode() && cb.getNumBars() > 1) {
							DataFile df = pane.getOverlayedData();

							if (df != null) {
								cb.setMinMax(
										pane,
										pane.getMaskedTrueMin(df),
										pane.getMaskedTrueMax(df), 1
								);
							}
						}
					}

					// Visible panes get a type 2 event per bar so they redraw with the bar's
					// current values.
					if (pane.isVisible()) {
						pane.colorBarChange(
								new ColorBarEvent(cb.getBar(0), 2)
						);

						if (pane.getFusionMode() && cb.getNumBars() > 1) {
							pane.colorBarChange(
									new ColorBarEvent(cb.getBar(1), 2)
							);
						}
					}
				}
			}
		} catch (Exception e) {
		}

		;
	}

	/**
	 * Disposes the overlays, colour bars and TvObjects below jc,
	 * then removes all of its children.
	 */
	private void dispose(JComponent jc) {
		try
		{
			int n = jc.getComponentCount();

			for (int i = 0; i < n; i++) {
				Component c = jc.getComponent(i);

				if (c instanceof TvOverlay)
					((TvOverlay) c).dispose();
				else if (c instanceof ColorBarContainer)
					((ColorBarContainer) c).dispose();
				else if (c instanceof TvObject)
					((TvObject) c).dispose();
				else if (c instanceof JComponent)
					dispose((JComponent) c);
			}
		} catch (Exception e) {
		} // search for leaves

		if (jc != null)
			jc.removeAll();
	}

	/**
	 * Children are disposed while tvo is still set, then the killer button, references, progress
	 * meter and mouse listeners are dropped before the superclass cleans up.
	 */
	public void dispose() {
		if (file != null && file.isMovie())
			file.disposeMovie();

		subset = null;
		dispose(this);

		if (killerb != null) {
			if (tvo != null)
				tvo.remove(killerb);

			killerb.disposeB();
			killerb = null;
		}

		tvo = null;
		pan = null;
		tvListeners = null;
		overlayedData = null;
		dragSliceListener = null;
		tvUI = null;

		if (progressMeter != null) {
			progressMeter.dispose();
			progressMeter = null;
		}

		try {
			MouseListener[] oo = getListeners(MouseListener.class);

			for (int i = 0; i < oo.length; i++)
				removeMouseListener(oo[i]);
		} catch (Exception e) {
		}

		;

		try {
			MouseMotionListener[] oo = 
					getListeners(MouseMotionListener.class);

			for (int i = 0; i < oo.length; i++)
				removeMouseMotionListener(oo[i]);
		} catch (Exception e) {
		}

		;

		super.dispose();
	}

	/**
	 * Registers every pane as an object generator of the overlay
	 */
	public void addPaneOverlayObjects() {
		JComponent c = getTvComponent();

		try {
			for (int i = 0; true; i++)
				tvo.addObjectGenerator((TvPane) c.getComponent(i));
		} catch (Exception e) {
			return;
		}
	}

	public TvOverlay getOverlay() {
		return (tvo);
	}

	/**
	 * Returns the tile's existing objects if any is not a warning; otherwise, with none or only
	 * warnings, the annotation is built on the tile, which returns null when auto annotation is
	 * off or there is no file.
	 */
	public OverlayObject[] getOverlayObjects() {
		DataFile file = this.file; // local copy of the file handle
		TvObject tvc = (TvObject) getTvComponent();

		if (tvc != null)
			overlayObjects = tvc.getOverlayObjects();

		if (overlayObjects != null) {
			for (int i = 0; i < overlayObjects.length; i++) {
				if (overlayObjects[i] instanceof OverlayWarning == false)
					return (overlayObjects);
			}
		}

		// The killer button is re-parented to the tile when it already has a parent, and added
		// otherwise.
		if (killerb != null) {
			if (killerb.getParent() != null)
				killerb.setOverlayParent(tvc);
			else
				tvc.addOverlayObject(killerb, true);
		}

		if (autoAnnotate == true && file != null) {
			String s = "";
			Color[] colorMap = null;

			ColorBarContainer cb = getColorBar();

			if (cb != null)
				colorMap = cb.getOverlayColors(0);

			if (file.type == 0)
			{
				// The patient id is added only when the file has no "TextArea" value, and any
				// trailing newline is trimmed.
				String patientID = file.getString("PID");

				if (patientID != null && file.getString("TextArea") == null)
					s += patientID;

				if (s.endsWith("\n"))
					s = s.substring(0, s.length() - 1);

				OverlayObject pidoo = new OverlayObject(tvc, 0, s, -1, -1, 2);
				setOverlayObjectLocation(pidoo, new Integer(8));

				pidoo.setIsSnappable(true);

				if (colorMap != null)
					pidoo.setColorMap(colorMap);

				tvc.addOverlayObject(pidoo, false);
				addSeriesOverlayObjects(tvc, file);

				int warnings;

				if ((warnings = file.getNumWarnings()) > 0) {
					String[] warning = new String[warnings];

					for (int i = 0; i < warnings; i++)
						warning[i] = file.getWarning(i);

					addWarningSign(tvc, warning);
				}
			}

			// Curve popups are sized from the Tv: a width of 900 gives x = (4 + 150) / 900, about
			// 0.17, and width 300; a height of 600 gives y = 1 - 128/600, about 0.79, and height
			// 256; above 1024, y is 0.875 and the height a quarter.
			if (file.type == 0 &&
			    file.getNumCurveGroups() > 0)
			{
				int noGraphs = file.getNumCurveGroups();
				PopupTv popuptv;
				Dimension size = getSize();
				// placing side-to-side
				double x = 0.25;
				double y = 0.25;
				if (size.width > 0) {
					x = 4. + size.width / 6.;
					x /= (double) size.width;
					size.width /= 3.;
				} else
					size.width = 400;
				if (size.height > 1024) {
					y = 1. - .125;
					size.height /= 4.;
				} else if (size.height > 256) {
					y = 1. - 128. / (double) size.height;
					size.height = 256;
				} else
					size.height = 256;

				// Every popup receives the same relative location and a graph height 20 less than
				// its own.
				for (int i = 0; i < noGraphs; i++) {
					DataFile dfile = file.getCurveGroup(i);
					popuptv = new PopupTv(
							dfile.getString("label", "Associated Curve(s)"), tvc, size.width, size.height
					);
					popuptv.setGraphPreferences(size.height - 20);
					popuptv.setDataFile(dfile);
					tvc.addOverlayObject(popuptv, false);
					popuptv.setLocation(x, y);
				}
			}

			return (tvc.getOverlayObjects());
		} else
			return (null);
	}

	public void setGraphPreferences(int rawPanelHeight) {
		JComponent c = getTvComponent();

		// Stored so panes created later by setPaneCount get the same height.
		this.preferredGraphHeight = rawPanelHeight;

		// lower members might exist and might not...
		try {
			for (int i = 0; ; i++)
				((TvPane) c.getComponent(i)).setGraphPreferences(rawPanelHeight);
		} catch (Exception e) {
		}

		;
	}

	/**
	 * Text files get no labels; each protocol label is keyed by the text before '=', indexable
	 * keys and hidden tags are skipped, and the rest become snappable overlays placed by a Point
	 * or an Integer anchor.
	 */
	private void addSeriesOverlayObjects(TvObject c, DataFile file) {
		if (file instanceof TextFile) // text files get no series labels
				return;

		Vector labelVect = tvUI.getSeriesLabelSet(file);
		Color[] colors = null;
		ColorBarContainer cb = getColorBar();

		if (cb != null)
			colors = cb.getOverlayColors(0);

		for (int i = 0; i < labelVect.size(); i++) {
			String l = (String) labelVect.elementAt(i);
			String tag = l;

			if (l.indexOf("=") > 0)
				tag = l.substring(0, l.indexOf("="));

			if (DataFile.isIndexableKey(tag) == true)
				continue;

			if (tvUI.getVisible(tag))    // only if the look is configured
			{
				String seriesRep = null;
				int advX = -1;
				int advY = -1;
				Object advCoords;
				int advAnchor = -1;

				// "localname" shows the global LocalName string; any other label, or a missing
				// one, is formatted from the file.
				if (l.equalsIgnoreCase("localname"))
						seriesRep = NCaseUI.getString("LocalName");

				if (seriesRep == null)
						seriesRep = tvUI.getFormattedValue(file, l);

				advCoords = tvUI.getLocation(tag);

				if (advCoords instanceof Point) {
					advX = ((Point) advCoords).x;
					advY = ((Point) advCoords).y;
				} else if (advCoords instanceof Integer) {
					advAnchor = (Integer) advCoords;
				}

				OverlayObject seriesOO = new OverlayObject(c, tvUI.getLabelColour(tag), seriesRep, advX, advY, advAnchor);

				// Tags the dictionary marks as confidential are flagged for encryption.
				seriesOO.mustEncrypt(DicomDict.isConfidential(tag));
				seriesOO.setDicomAssociation(tag);

				if (colors != null)
					seriesOO.setColorMap(colors);

				setOverlayObjectLocation(seriesOO, advCoords);
				seriesOO.setIsSnappable(true);
				seriesOO.setMinimumParentSize(48, 48);

				c.addOverlayObject(seriesOO, false);
			}
		}

		setImageNumberProps();

		// Patient details are hidden after the labels exist when the Splash.hidePatientDetails
		// setting is on.
		if (NCaseUI.getBoolean("Splash.hidePatientDetails")) {
			setPatientDetailsVisible(false);
		}
	}

	/**
	 * Shows s in the tile's warning sign, creating the sign if needed;
	 * a null s hides an existing sign.
	 */

	public void setWarning(String s) {
		// reuse an existing warning sign ...
		OverlayObject[] oo = getOwnedOverlayObjects();

		if (oo != null)
			for (int i = oo.length - 1; i >= 0; i--) {
				if (oo[i] instanceof OverlayWarning) {
					if (s != null) {
						((OverlayWarning)oo[i]).setWarning(s);

						if (oo[i].getHidden()) // kill the hide
								oo[i].setHidden(false);

						oo[i].repaint();
					} else if (oo[i].getHidden() == false)
							oo[i].setHidden(true);

					return;
				}
			}

		if (s == null)
			return;

		String[] warning = new String[1];

		warning[0] = s;

		TvObject tvo = (TvObject) getTvComponent();
		OverlayWarning ow = new OverlayWarning(tvo, warning);

		setOverlayObjectLocation(ow, new Integer(2));
		tvo.addOverlayObject(ow, true);
	}

	private void addWarningSign(TvObject tvc) {
		addWarningSign(tvc, null);
	}

	private void addWarningSign(TvObject tvc, String[] why) {
		OverlayWarning warning = new OverlayWarning(tvc, why);

		setOverlayObjectLocation(warning, new Integer(2));
		tvc.addOverlayObject(warning, false);
	}

	/**
	 * The text is not used; each call adds a new sign with no message at the warning location.
	 */
	public void warningAdded(Object src, String s) {
		OverlayWarning warning = new OverlayWarning(getTvComponent());

		setOverlayObjectLocation(warning, new Integer(2));
		addOverlayObject(warning, true);
	}

	/**
	 * Panes with data are registered as object generators; a missing pane logs a trace and stops
	 * the loop.
	 */
	public void setImageNumberProps() {
		int nPanes = getNumPanes();

		for (int i = 0; i < nPanes; i++) {
			TvPane pane = getPane(i);

			if (pane == null) {
				NCaseUI.trace(
						"Tv",
						"null pane at " + i + " but expected " + nPanes,
						2
				);

				return;
			}

			if (pane.getDataFile() != null)
					tvo.addObjectGenerator(pane);
		} // for i<nPanes
	}

	/**
	 * Applies the protocol's "zoom" value; the default of -1 and any negative value leave the zoom
	 * unchanged.
	 */
	public void setZoom() {
		if (tvUI == null)
			return;

		double zoom = tvUI.getDoubleValue("zoom", -1.0);

		if (zoom < 0)
			return;

		setZoom(zoom, null);
	}

	public boolean setZoom(double zoom, Point loc) {
		return (setZoom(zoom, loc, true));
	}

	/**
	 * Reports a change if the Tv's own zoom differs or any pane reports one; TvEvent 5 reaches
	 * linked listeners only when now is true and something changed.
	 */
	public boolean setZoom(double zoom, Point loc, boolean now) {
		boolean wasChanged;

		wasChanged = (this.zoom != zoom);
		this.zoom = zoom;

		for (int i = 0; i < getNumPanes(); i++)
			wasChanged |= getPane(i).setZoom(zoom, loc);

		if (now == true && wasChanged == true && getIsLinked()) {
			informTvListeners(new TvEvent(5, this, new Double(zoom)));
		}

		return (wasChanged);
	}

	public void setOverlayMixMode(int mixMode) {
		super.setOverlayMixMode(mixMode);

		JComponent c = getTvComponent();

		// lower members might exist and might not...
		try {
			for (int i = 0; ; i++)
				((TvPane) c.getComponent(i)).setOverlayMixMode(mixMode);
		} catch (Exception e) {
		}

		;
	}

	/**
	 * Passes the detail visibility settings to the tile and its panes
	 */
	public void updateOverlaySelection() {
		super.updateOverlaySelection();

		TvObject c = (TvObject) getTvComponent();

		c.setImageDetailsVisible(imageDetailsVisible());
		c.setStudyDetailsVisible(studyDetailsVisible());
		c.setPatientDetailsVisible(patientDetailsVisible());
		c.setAssociatedDataVisible(viewAssociatedData);

		// runs until the panes are exhausted
		try {
			for (int i = 0; ; i++) {
				TvPane pane = (TvPane) c.getComponent(i);

				pane.setImageDetailsVisible(imageDetailsVisible());
				pane.setStudyDetailsVisible(studyDetailsVisible());
				pane.setPatientDetailsVisible(patientDetailsVisible());
				pane.setAssociatedDataVisible(viewAssociatedData);
			}
		} catch (Exception e) {
		}
	}

	public void mirrorX() {
		JComponent c = getTvComponent();

		// lower members might exist and might not...
		try {
			for (int i = 0; ; i++)
				((TvPane) c.getComponent(i)).mirrorX();
		} catch (Exception e) {
		}

		;
	}

	public void mirrorY() {
		JComponent c = getTvComponent();

		// lower members might exist and might not...
		try {
			for (int i = 0; ; i++)
				((TvPane) c.getComponent(i)).mirrorY();
		} catch (Exception e) {
		}

		;
	}

	public void setAutoCrop(boolean autoCrop) {
		setAutoCrop(autoCrop, false);
	}

	/**
	 * Applies auto-crop to all panes; when forceScrolling is true
	 * the zoom and pan of the first pane are adopted by this Tv.
	 */
	public void setAutoCrop(boolean autoCrop, boolean forceScrolling) {
		JComponent c = getTvComponent();

		// lower members might exist
		try {
			for (int i = 0; ; ) {
				TvPane pane = ((TvPane) c.getComponent(i++));

				pane.setAutoCrop(autoCrop, forceScrolling);

				if (forceScrolling == true && i == 1) // first pane
				{
					zoom = pane.getZoom();
					pan = pane.getPan();
				}
			}
		} catch (Exception e) {
		}

		;
	}

	public double getZoom() {
		return (zoom);
	}

	public boolean setPan(Point loc) {
		return (setPan(loc, true));
	}

	/**
	 * A null loc resets the pan to the origin; every pane gets the same Point, and linked
	 * listeners receive TvEvent 6 with the original loc, which may be null.
	 */
	public boolean setPan(Point loc, boolean now) {
		boolean wasChanged = false;

		if (pan == null)
			pan = new Point();

		if (loc != null) {
			pan.x = loc.x;
			pan.y = loc.y;
		} else {
			pan.x = 0;
			pan.y = 0;
		}

		for (int i = 0; i < getNumPanes(); i++)
			wasChanged |= getPane(i).setPan(pan);

		if (now == true && wasChanged == true && getIsLinked()) {
			informTvListeners(new TvEvent(6, this, loc));
		}

		return (wasChanged);
	}

	public Point getPan() {
		if (pan == null) {
			if (tvUI != null)
				pan = tvUI.getPointValue("pan", "0,0");
			else
				pan = new Point(0, 0);
		}

		return (new Point(pan));
	}

	/**
	 * The relay ends by exception, after which a 90 or 270 rotation swaps the file's first two
	 * dimensions and their tags; the swap happens on every such call.
	 */
	public void setRotation(double degrees) {
		JComponent c = getTvComponent();

		// lower members might exist and might not...
		try {
			for (int i = 0; ; i++)
				((TvPane) c.getComponent(i)).setRotation(degrees);
		} catch (Exception e) {
			// ensure we now return True Dimensions for the Data
			if (file != null && (degrees == 270 || degrees == 90)) {
				int temp = file.dimension[0];

				file.dimension[0] = file.dimension[1];
				file.dimension[1] = temp;
				file.put("[0x0028][0x0011]", file.dimension[0] + "");
				file.put("[0x0028][0x0010]", file.dimension[1] + "");
			}
		}

		;
	}

	/**
	 * Needs image data (type 0), more than one slice and one of the listed subtypes.
	 */
	public boolean getStackable() {
		if (file == null || file.getDataType() != 0) // images only
		{
			return (false);
		} else if (file.dimension[2] <= 1)
			return (false);
		else {
			int subtype = file.subtype;

			switch (subtype) {
				case 4:
				case 5:
				case 6:
				case 9:
				case 10:
				case 14:
				case 15:
					return (true);
				default:
					return (false);
			}
		}
	}

	/**
	 * Image data qualifies when it is a message file or has several slices, and then only for the
	 * two listed modality values, the listed class UID or one of the listed subtypes.
	 */
	public boolean getCineable() {
		if (file == null || file.getDataType() != 0) // images only
		{
			return (false);
		} else if (file instanceof MessageDataFile || file.dimension[2] > 1) {
			String format = file.getString("[0x0008][0x0060]", "");

			if (new String("US").equals(format))
				return (true);

			if (new String("XA").equals(format))
				return (true);

			if (new String("1.2.840.10008.5.1.4.1.1.7").equals(file.getString("[0x0008][0x0016]", "").trim()))
				return (true);

			int subtype = file.subtype;

			switch (subtype) {
				case 1:
				case 3:
				case 4:
				case 5:
				case 8:
				case 9:
				case 10:
				case 13:
				case 14:
				case 15:
					return (true);
				default:
					return (false);
			}
		} else
			return (false);
	}

	/**
	 * @param i is the window component number to reset
	 */
	public void resetFrame(int i) {
		JComponent c = getTvComponent();

		try {
			((TvPane) c.getComponent(i)).clearPane();
		} catch (Exception f) {
		}

		;
	}

	/**
	 * True as soon as any pane shows data; running past the last pane throws and means none does.
	 */
	public boolean isShowingData() {
		JComponent c = getTvComponent();

		try {
			int i = 0;

			while (((TvPane) c.getComponent(i++)).isShowingData() == false)
				;
		} catch (Exception e) {
			return (false);
		}

		;

		return (true);
	}

	/**
	 * Each pane drops its borrowed image, overlay and decrement and takes back its own overlays;
	 * the loop always ends by exception, and the handler then resets cineFrame to 0 and repaints.
	 */
	public void resetCineFrames() {
		JComponent c = getTvComponent();
		int i;

		try {
			i = 0;

			int n = c.getComponentCount();

			while (true) {
				TvPane pane = (TvPane) c.getComponent(i++);

				pane.setTemporaryImage(null);
				pane.setTemporaryOverlay(null);
				pane.setDecrement(false);
				tvo.reParent(pane, pane.getOwnedOverlayObjects());
			}
		} catch (Exception e) {
			cineFrame = 0;
			scheduleRepaint();
			setUpdateTime();
		}
	}

	public void setCineFrame(int frame) {
		cineFrame = frame;
		// Stepping by zero re-runs the frame assignment for the new frame.
		stepCineFrame(0); // ensures roi display strategy re-run
	}

	/**
	 * Moves the cine by delta frames; each pane shows the image and
	 * overlays of the frame shifted onto it.
	 */
	public void stepCineFrame(int delta) {
		boolean yoyo = getCineYoYo();
		JComponent c = getTvComponent();
		int n;

		try {
			n = c.getComponentCount();
			// Wraps in both directions: n = 5, frame 0 and delta -1 give -1 % 5 = -1, corrected to
			// 4; no panes makes the remainder throw, which is swallowed.
			cineFrame = (cineFrame + delta) % n;

			if (cineFrame < 0) cineFrame += n;

			setScrollableIndex(cineFrame, false);
			setAssociatedCurvePoint(cineFrame, n);

			int j = 0;
			TvPane frame;
			Component oframe;
			OverlayObject[] oo;

			for (int i = 0; i < n; i++) {
				frame = (TvPane) c.getComponent(i);

				j = (i + cineFrame) % n;

				if (frame.getDecrement()) {
					j = n - 1 - j;
				}

				// In yoyo mode a pane reaching the last frame starts decrementing and one reaching
				// frame 0 stops.
				if (j + 1 == n && yoyo)
					frame.setDecrement(true);

				if (j == 0 && yoyo)
					frame.setDecrement(false);

				frame.setIncludedInSubset(subset[j]);

				oframe = c.getComponent(j);

				TvPane opane = ((TvPane) oframe);

				oo = opane.getOwnedOverlayObjects();

				// A pane on its own frame clears every borrowed item; otherwise a partly visible
				// pane borrows frame j's image, cross-reference lines and overlays, and overlays
				// are re-parented either way.
				if (frame == oframe) {
					frame.setTemporaryImage(null);
					frame.setTemporaryOverlay(null);
					frame.setTemporaryLines(null);
					tvo.reParent(frame, frame.getOwnedOverlayObjects());
				} else {
					if (frame.isPartlyVisible()) {
						frame.setTemporaryImage(opane.getTvImage(true), j);
						frame.setTemporaryLines(opane.getXReference());
						frame.setTemporaryOverlay(oo);
					}

					tvo.reParent(frame, oo);
				}

				if (frame.isPartlyVisible()) {
					opane.alignAnchoredOOs();
					frame.scheduleRepaint();
				}
			}
		} catch (Exception e) {
		}

		setUpdateTime();
	}

	public void setCineActive(boolean active) {
		// Stopping the cine returns every pane to its own frame; the scrollbar is disabled in both
		// cases.
		super.setCineActive(active);

		if (active == false)
			resetCineFrames();

		setScrollbarEnabled(false);
	}

	public void stepCineFrame() {
		if (getCineDirection() == CINE_FORWARD)
			stepCineFrame(1);
		else
			stepCineFrame(-1);
	}

	public void showNextCineFrame() {
		stepCineFrame(+1);
	}

	public void showPreviousCineFrame() {
		stepCineFrame(-1);
	}

	public void setScrollableIndex(int index, boolean now) {
		// The superclass is never told to notify, so listeners get TvEvent 1 only from this method
		// when now is true.
		super.setScrollableIndex(index, false);

		startFrame = index;

		if (cineFrame != index) {
			cineFrame = index;

			// Frames are re-assigned here only while cine is off or paused.
			if (cineActive == false || cinePaused)
				stepCineFrame(0);
		}

		if (now == true) {
			informTvListeners(new TvEvent(1, this, new Integer(index)));

			if (cineActive == false || cinePaused)
				scheduleRepaint();
		}
	}

	public boolean getCinePaused() {
		return (cinePaused);
	}

	/**
	 * Get the cine direction for this item, setting it if needed.
	 *
	 * @return the set direction, otherwise CINE_FORWARD
	 */
	public int getCineDirection() {
		// On first use the direction becomes forward and a protocol "cine_mode" of yoyo turns on
		// yoyo mode; the result is stored so later calls skip this.
		int direction = super.getCineDirection();

		if (direction != CINE_UNDEFINED)
			return (direction);

		direction = CINE_FORWARD;
		String cue = tvUI.getValue("cine_mode");

		if (cue != null && cue.equalsIgnoreCase("yoyo"))
			setCineYoYo(true);

		setCineDirection(direction); // sets down for future use

		return (direction);
	}

	public void colorBarChange(ColorBarEvent e) {
		// Events not from a ColorBar only trigger validation, and only for type 9.
		if (e.eventSource instanceof ColorBar == false) {
			if (e.eventType == 9)
				validate();

			return;
		}

		// passed down to the containing tv from a
		// colorBar panel movement
		if (e.eventType == 5
				&& getLocalColorBar() == ((ColorBar) e.eventSource).getParent()) {
			informTvListeners(new TvEvent(4, this, e));
		} else if (e.eventType == 2) {
			ColorBar cb = (ColorBar) e.eventSource;

			if (cb.getIndex() == 0) // base layer
			{
				Color[] colors = cb.getOverlayColors();

				if (tvo != null)
					tvo.setOverlayColors(this, colors);

				setBackground(cb.getBackgroundColor());

				JComponent jc = getTvComponent();

				if (jc != null)
					jc.setBackground(cb.getBackgroundColor());
			}
		} else if (e.eventType == 9) {
			validate();
		} else if (e.eventType == 3) {
			ColorBarContainer cb = getColorBar();

			if (cb == null)
				return;

			if (e.eventSource != cb.getBar())
				return;

			if (cb.getDefaultWindowInstalled() == false)
				return;
		}
	}

	public void setPages(int noPages) {
		this.noPages = noPages;
	}

	public int getPages() {
		return (noPages);
	}

	public String getProtocol() {
		return (tvUI.getProtocolName());
	}

	public void setDragSliceListener(ActionListener l, int max) {
		dragSliceListener = l;
		dragSliceMax = max;
	}

	public int getDragSliceMax() {
		return (dragSliceMax);
	}

	public ActionListener getDragSliceListener() {
		return (dragSliceListener);
	}

	public String toString() {
		return ("Tv[" + getID() + "," + getBounds() + "]");
	}

	public void setAssociatedCurvePoint(int cineFrame, int noFrames) {
		JComponent c = getTvComponent();

		// After all panes, curve popups on the tile get the same point; getOverlayObjects may
		// build the annotation first when the tile has none.
		try
		{
			for (int i = 0; ; i++)
				((TvPane) c.getComponent(i)).setAssociatedCurvePoint(cineFrame, noFrames);
		} catch (Exception e) {
			OverlayObject[] objs = getOverlayObjects();

			if (objs == null)
				return;

			for (int i = 0; i < objs.length; i++) {
				if (objs[i] instanceof PopupTv)
					((PopupTv) objs[i]).setAssociatedCurvePoint(cineFrame, noFrames);
			}
		}
	}

	// Scrollable interface

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	/**
	 * One pane width per step in either direction and orientation, or 64 with no panes.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		TvPane p = getPane(0);

		if (p != null)
			return p.getSize().width;
		else
			return 64;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		TvPane p = getPane(0);

		if (p != null)
			return p.getSize().width;
		else
			return 64;
	}

	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	/**
	 * Adds cross-reference data from the panes of another Tv
	 * at the "series" level.
	 */
	public void addXReferenceData(Tv tv) {
		addXReferenceData(tv, "series");
	}

	/**
	 * Adds cross-reference data from the panes of another Tv
	 * at the given reference level.
	 */
	public void addXReferenceData(Tv tv, String vLog) {
		// A null Tv or one without data keeps existing references.
		if (tv == null) return; // in this case, do nothing... to retain refs

		DataFile cdata = tv.getDataFile();    // check this for references

		if (cdata == null) return; // in this case, do nothing...

		int nPanes = getNumPanes();

		// Every pane with a cross reference gets the level and, for each pane of tv whose cross
		// reference has edge values, a source of study UID, series UID and SOP UID; a missing SOP
		// is replaced by a generated string made unique by j and i.
		for (int j = 0; j < nPanes; j++) {
			TvPane pane = getPane(j);
			XrefPane xref = pane.getXReference();

			if (xref != null) {
				xref.setReferenceLevel(vLog);

				int nCPanes = tv.getNumPanes();

				for (int i = 0; i < nCPanes; i++) {
					TvPane cpane = tv.getPane(i);
					XrefPane cxref = cpane.getXReference();

					if (cxref != null && cxref.getEdgeValues() != null) {
						String sopRef = cdata.getString(
								"[0x0008][0x0018]",
								cpane.getIndex()
						);

						if (sopRef == null) // spin a sop for local reference
								sopRef = "1.2.826.0.1.3680043.2.526." + j + "." + i;

						String[] xdscam = new String[3];

						xdscam[0] = cdata.getString("[0x0020][0x000d]", ""); // Study UID
						xdscam[1] = cdata.getString("[0x0020][0x000e]", ""); // Series UID
						xdscam[2] = sopRef;

						xref.addSourceLocation(xdscam, cxref.getEdgeValues());
					}
				}

				pane.scheduleRepaint();
			}
		}
	}

	public void clearXReferenceData() {
		for (int i = 0, n = getNumPanes(); i < n; i++) {
			TvPane pane = getPane(i);

			XrefPane xref = pane.getXReference();

			if (xref == null)
				continue;

			xref.removeAllSources();
			pane.scheduleRepaint();
		}
	}

	/**
	 * Returns the layout of this Tv as a comma separated spec:
	 * colour bar visibility, matrix and start index, id,
	 * the colour bar spec when visible, and one spec per pane.
	 */
	public String getLayoutSpec() {
		JComponent component;
		ColorBarContainer cb;
		boolean cbVisible = false;

		component = getTvComponent();
		cb = getLocalColorBar();

		if (cb != null)
			cbVisible = cb.isVisible();

		String spec = "";
		String plop = getID();

		if (plop == null)
			plop = "none";

		String cbSpec = null;

		if (cbVisible) {
			spec += "true,";
			cbSpec = cb.getLayoutSpec();
		} else
			spec += "false,";

		if (component instanceof TvObject) {
			LayoutManager l = component.getLayout();

			if (l instanceof TvGridLayout)
			{
				TvGridLayout gl = (TvGridLayout) l;

				spec += gl.toString();
				spec += "@" + gl.getStartComponent();
			} else if (l instanceof TvRasterLayout) {
				TvRasterLayout rl = (TvRasterLayout) l;
				Dimension size = rl.getFormat();

				spec += size.width + "*" + size.height;
				spec += "@" + rl.getStartIndex();
			} else
			{
				spec += component.getComponentCount();
				spec += "@0";
			}
		} else {
			spec += component.getComponentCount();
		}

		spec += "," + plop;

		if (cbSpec != null)
			spec += "," + cbSpec;

		// each pane appends its own spec
		for (int i = 0, n = component.getComponentCount(); i < n; i++) {
			Component c = component.getComponent(i);

			if (c instanceof TvPane)
				spec += ("," + ((TvPane) c).getLayoutSpec());
			else
				spec += ",";
		}

		return (spec);
	}

	/**
	 * Restores a layout produced by getLayoutSpec()
	 */
	public void setLayoutSpec(String spec) {
		JComponent component = getTvComponent();

		try {
			StringTokenizer t = new StringTokenizer(spec, ",");

			Boolean b = new Boolean(t.nextToken());

			ColorBarContainer cb = getLocalColorBar();
			boolean cbVisible = false;

			if (cb != null)
				cbVisible = cb.isVisible();

			if (b != cbVisible)
				showColorBar(b);

			LayoutManager l = component.getLayout();
			String format = t.nextToken();
			int at = 0;
			int pos = format.indexOf("@");

			// A format such as "3*2@4" gives start index 4 and format "3*2"; without '@' the start
			// is 0.
			if (pos > 0) {
				at = Integer.parseInt(format.substring(pos + 1));
				format = format.substring(0, pos);
			}

			if (l instanceof TvGridLayout) {
				TvGridLayout gl = (TvGridLayout) l;

				gl.setFormat(format);

				if (gl.getCellCount() < component.getComponentCount() && getCineActive() == false)
					setScrollbarEnabled(true);

				setScrollableIndex(at, true);
			} else if (l instanceof TvRasterLayout) {
				TvRasterLayout raster = (TvRasterLayout) l;

				raster.setFormat(format);

				if (raster.getCells() < component.getComponentCount() && getCineActive() == false)
					setScrollbarEnabled(true);

				setScrollableIndex(at, true);
			}

			t.nextToken(); // skips the id

			if (b) {
				cb = getLocalColorBar();

				if (cb != null && cb.isVisible()) {
					cb.setLayoutSpec(t.nextToken());
				}
			}

			int nPanes = component.getComponentCount();
			double zoom = getZoom();

			for (int i = 0; i < nPanes; i++) {
				if (t.hasMoreTokens() == false)
					break;

				String plop = t.nextToken();

				Component c = component.getComponent(i);

				// Pane tokens of one character or less are skipped; "abc-2.5" gives pane spec
				// "abc" and zoom 2.5, and the largest zoom found is applied to the whole Tv at the
				// end.
				if (plop.trim().length() > 1) {
					int zPos = plop.indexOf("-");

					if (zPos > 0) {
						try {
							double d = new Double(plop.substring(zPos + 1));

							if (d > zoom)
								zoom = d;

							plop = plop.substring(0, zPos);
						} catch (Exception f) {
						}
					}

					try {
						((TvPane) c).setLayoutSpec(plop);
					} catch (Exception e) {
						System.out.println("Tv setLayoutSpec failed with (" + plop + ") on " + c);
					}
				}
			}

			// apply the largest pane zoom
			if (zoom != getZoom())
				setZoom(zoom, getPan());
		} catch (Exception e) {
			System.out.println("Tv could not setLayoutSpec:" + e);
		}

		;
	}

	/**
	 * Rebuilds the tile annotation from a fresh protocol
	 */
	public void updateAnnotation() {
		OverlayObject[] objs;

		removeAllOverlayObjects();
		objs = null;

		TvObject c = (TvObject) getTvComponent();

		c.removeAllOverlayObjects();
		tvUI = new ProtocolUI(file);

		setProtocolName(tvUI.getProtocolName());

		objs = getOverlayObjects();

		if (objs != null) {
			for (int i = 0; i < objs.length; i++) {
				c.addOverlayObject(objs[i], true);
			}
		}
	}

	/**
	 * Returns the first crosshair found among the panes' overlays, in pane order, or null.
	 */
	public Crosshair getCrosshair() {
		for (int i = 0, n = getNumPanes(); i < n; i++) {
			TvPane pane = getPane(i);
			OverlayObject[] oo = pane.getOwnedOverlayObjects();

			if (oo != null) {
				for (int j = 0; j < oo.length; j++) {
					if (oo[j] instanceof Crosshair)
						return ((Crosshair) oo[j]);
				}
			}
		}

		return (null);
	}

	public void addKillerB(ActionListener listener) {
		if (killerb != null)
			return;

		TvObject tvc = (TvObject) getTvComponent();

		killerb = new KillerB(tvc, listener);
		// Placed at the same Integer location as the warning signs.
		setOverlayObjectLocation(killerb, new Integer(2));
		tvc.addOverlayObject(killerb, true);
	}

	public void removeKillerB() {
		if (killerb == null)
			return;

		((TvObject) getTvComponent()).removeOverlayObject(killerb);

		if (tvo != null)
			tvo.remove(killerb);

		killerb.disposeB();
		killerb = null;
	}

	/**
	 * The index is capped at the last stored window; a width wider than the masked range is cut to
	 * it and the centre recomputed, so a range of 0 to 1000 with width 4000 gives width 1000,
	 * centre 500.
	 */
	public void setDefaultWindowIndex(int index) {
		super.setDefaultWindowIndex(index);

		for (int i = 0; i < getNumPanes(); i++) {
			TvPane pane = getPane(i);
			pane.setDefaultWindowIndex(index);
		}

		determineFileWindows();

		ColorBarContainer cb = getColorBar();

		if (cb != null && winWidths != null && winCentres != null) {
			int ix = defaultWindowIndex;

			if (ix >= winWidths.length)
				ix = winWidths.length - 1;

			if (ix >= 0 && ix < winWidths.length && ix < winCentres.length) {
				int centre = winCentres[ix];
				int width = winWidths[ix];

				int maxWidth = (int) (getMaskedTrueMax() - getMaskedTrueMin());

				if (width > maxWidth) {
					width = maxWidth;
					centre = (int) (getMaskedTrueMin() + (width / 2));
				}

				cb.setAbsWindow(centre, width, false);
			}
		}
	}
}
