/*
 * Runs a non-modal dialog that takes a TriangulationTv, picks one MIP frame at a chosen angle and
 * uses its brightest pixel to choose a band of axial slices. It then processes the summed slices
 * to find two regions and fits an Ellipse to each. runPipeline runs on a background thread started
 * from setInput or dataUpdate, and runs again on the event thread when the angle slider or the
 * slice crosshair changes. Each stage appends an image or curve to datData, which a TvContainer
 * shows one stage per row, and later steps read some stages back by index. calcEllipses holds the
 * image chain: scale, enlarge, smooth, Otsu threshold, morphology, profile peaks, border-driven
 * thresholds, blob growth and ellipse fitting. Callers read results through the getters after a
 * "roisready" action reaches resultListener; dispose sets a flag that the pipeline polls between
 * steps.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ncase.swing.Crosshair;
import ncase.swing.CrosshairEvent;
import ncase.swing.CrosshairListener;
import ncase.swing.TriangulationTv;
import ncase.swing.TvContainer;
import ncase.swing.TvOverlay;
import ncase.swing.TvPane;
import ncase.util.CurveFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.Ellipse;
import ncase.util.Gaussian;
import ncase.util.ImageFile;
import ncase.util.JPegDataFile;
import ncase.util.Mip;
import ncase.util.NCaseUI;

public class DatRoiCalculator extends JDialog implements ActionListener, DataFileListener, CrosshairListener
														, Runnable {
	/**
	 * Index of each side within an ellipse pair; in the ellipses field, pass s uses slots 2s+LEFT
	 * and 2s+RIGHT.
	 */
	private final static int LEFT = 0;
	private final static int RIGHT = 1;
	/**
	 * Fixed dialog size in pixels; initialize centres a window of this size on the screen.
	 */
	private static int WIDTH = 548;
	private static int HEIGHT = 604;
	private Frame parentFrame;
	/**
	 * Index passed to getTvDataFile to fetch the axial ImageFile from the input.
	 */
	private final static int SLICE = 0;
	/**
	 * Each TvStack row is FULL_WIDTH pixels tall, and the tool column starts just right of a
	 * FULL_WIDTH-wide container.
	 */
	private final static int FULL_WIDTH = 256;
	/**
	 * Key under which the rectangle overload of maskImage stores the threshold it stopped at;
	 * calcEllipses reads it back with getInteger.
	 */
	private String MIN_THRESH = "MinThreshUsed";
	private TriangulationTv ttv;
	private Ellipse ellipses[];
	private Ellipse[] referenceEllipses;
	private boolean use3D = false;
	/**
	 * MIP frame index taken from the slider value divided by 10, so the slider's 0..350 range
	 * gives 0..35.
	 */
	private int mipAngle = 0;
	private ImageFile mipFrame;
	/**
	 * firstSlice and numToSum describe the band of slices that is summed; they come from the MIP
	 * maximum or from the crosshair.
	 */
	private int numToSum = 3;
	private int firstSlice = 0;
	/**
	 * Lower start for the per-rectangle threshold search; only preview passes set it, and later
	 * non-preview passes reuse it.
	 */
	private int caudateThreshold;
	/**
	 * The head and caudate counts below are set only in preview passes and feed the normalized
	 * getters.
	 */
	private int headPixelCount;
	private int leftCaudatePixelCount;
	private int rightCaudatePixelCount;
	private double headPixelCounts;
	private double leftCaudateCounts;
	private double rightCaudateCounts;
	/**
	 * Otsu result plus the histogram offset; a preview pass computes it and later passes of the
	 * same run reuse it.
	 */
	private int thresh;
	/**
	 * False makes runPipeline recompute maxAt and the slice band; annotateTvs sets it once the
	 * maximum is marked.
	 */
	private boolean maxPointValid;
	private Point maxAt;

	private ActionListener resultListener;
	private boolean disposed;
	private Thread calculator;
	private ContentPane content;
	private SliceChooser sliceChooser;
	private Crosshair totalizer;
	/**
	 * Stages shown in the TvContainer. After a 2D preview, indices are 0 MIP frame, 1 scaled, 2
	 * smoothed, 3 histogram, 4 head mask, 5 masked head, 6 profiles; annotateTvs and calcEllipses
	 * rely on this order.
	 */
	private Vector datData;

	/**
	 * resultListener may be null; runPipeline checks it before sending "roisready".
	 */
	public DatRoiCalculator(Frame parentFrame, String title, ActionListener resultListener) {
		super(parentFrame, title, false); // not modal
		this.parentFrame = parentFrame;
		this.resultListener = resultListener;
		initialize();
	}
	private void initialize() {
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		content = new ContentPane(this, this);
		setContentPane(content);

		// Only the top offset is clamped at 0, so on a screen shorter than HEIGHT the dialog
		// starts at the top edge.
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		int top = (size.height - HEIGHT) / 2;
		if (top<0) top = 0;

		setBounds((size.width - WIDTH)/2, top, WIDTH, HEIGHT);
		setResizable(false);
	}
	public ImageFile getAxials() {
		return (ImageFile)(ttv.getTvDataFile(SLICE));
	}
	/**
	 * "angle=N" comes from SliceChooser. It clears maxPointValid so the band is rederived, then
	 * reruns the pipeline on the calling thread and reuses the current container. "selectdata"
	 * comes from the TvContainer and triggers annotateTvs.
	 */
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if (action.startsWith("angle=")) {
			mipAngle = Integer.parseInt(action.substring(6));
			maxPointValid = false;
			runPipeline(0, false);
		} else if ("selectdata".equals(action)) {
			annotateTvs();
		} else if ("OK".equals(action)) {
			setVisible(false);
		}
	}
	/**
	 * The crosshair reports its top and height as fractions of the MIP height. For example, with
	 * 128 rows, y 0.25 and height 0.05 give firstSlice 32 and numToSum 6, since 6.4 is truncated.
	 * maxPointValid is left as it is, so runPipeline keeps these values.
	 */
	public void crosshairUpdate(CrosshairEvent e) {
		int y = ttv.getMip().dimension[1];
		firstSlice = (int)(e.getY() * y);
		numToSum = (int)(e.getHeight() * y);
		runPipeline(0, false);
	}
	public void dataUpdate(DataFileEvent e) {
		Mip mip = ttv.getMip();
		// Events from any Mip other than the input, such as the summed Mip that runPipeline
		// calculates with this listener, redraw the first TV at the newest calculated angle;
		// failures there are ignored.
		if (e.eventSource != mip) {
			try {
				int i = ((Mip)(e.eventSource)).getAnglesCalculated() - 1;
				getTv(false).getTv(0).resetFrame(i);
			} catch (Exception ex) {}
			return;
		}
		// Event id 0 at 100% means the input MIP is complete; the pipeline starts on a new thread
		// unless one is still running.
		if (e.eventId == 0 &&
			e.percentThru == 100) {
			// Removing the listener means a later completion event from the same MIP does not
			// start another run.
			mip.removeMipListener(this);
			// A run still in progress is not doubled; the new input is picked up only by a later
			// run.
			if (calculator == null || !calculator.isAlive()) {
				calculator = new Thread(this, "Dat Roi Calculator");
				calculator.start();
			}
		}
	}
	public TriangulationTv getInput() {
		return ttv;
	}
	/**
	 * Passing the current input does nothing. Otherwise datData and the max point are reset, and
	 * the thread starts now if the MIP has any angles; if not, it starts from dataUpdate when the
	 * MIP completes.
	 */
	public void setInput(TriangulationTv ttv) {
		if (this.ttv == ttv) return;

		this.ttv = ttv;
		maxPointValid = false;
		datData = new Vector();
		Mip mip = ttv.getMip();
		if (mip.getAnglesCalculated() > 0) {
			if (calculator == null || !calculator.isAlive()) {
				calculator = new Thread(this, "Dat Roi Calculator");
				calculator.start();
			}
		}
		else {
			mip.addMipListener(this);
		}
	}
    /**
     * Thread entry: a full run from step 0 into a freshly created TvContainer.
     */
    public void run() {
		runPipeline(0);
    }
	private void runPipeline(int firstStep) {
		runPipeline(firstStep, true);
	}
	/**
	 * firstStep is the first datData index to discard; every caller passes 0, so the list is
	 * emptied. newTv replaces the visible TvContainer before the run. The disposed checks between
	 * steps let dispose stop the thread at the next check.
	 */
	private void runPipeline(int firstStep, boolean newTv) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (disposed) return;
		String[] labels = { "Find the maximum pixel at the Selected MIP angle",
					"Sum the slices containing the Maximum +/- N slices"};
		TvContainer tvContainer = getTv(newTv);
		tvContainer.addActionListener(this);
		for (int i=datData.size()-1; i >= firstStep; i--)
            datData.removeElementAt(i);

		if (disposed) return;
		Mip mip = ttv.getMip();
		ImageFile axials = (ImageFile)(ttv.getTvDataFile(SLICE));
		mipFrame = new ImageFile(mip, mipAngle, 1);
		// MIP rows are used as axial slice indices. In 2D mode the band is the three slices
		// centred on the maximum, so maxAt.y 40 gives slices 39..41. In 3D mode the band is nine
		// slices starting three above the maximum, clipped at 0 and at the MIP height; for
		// example, maxAt.y 2 gives first slice 0 and nine slices.
		if (!maxPointValid) {
			maxAt = getMaxLocation(mipFrame);
			if (use3D) {
				firstSlice = maxAt.y - 3;
				if (firstSlice < 0) firstSlice = 0;
				numToSum = 9;
				if (firstSlice + numToSum > mipFrame.dimension[1]) {
					numToSum = mipFrame.dimension[1] - firstSlice;
				}
			}
			else {
				firstSlice = maxAt.y - 1;
				if (firstSlice < 0) firstSlice = 0;
				numToSum = 3;
			}
		}

		if (disposed) return;
		datData.addElement(mipFrame);
		// The SliceChooser and its label row are built once, at tool row 0, and are kept across
		// later runs.
		if (sliceChooser == null) {
			sliceChooser = new SliceChooser(this, this, mipAngle, firstSlice, numToSum,
										ttv.getStackHeight());
			content.getStack().setCalculator(0, labels, sliceChooser);
		}
		if (disposed) return;
		// In 2D mode one pass sums numToSum slices from firstSlice. In 3D mode there is one pass
		// per band slice, each summing three slices from one below, so pass s covers fslice+s to
		// fslice+s+2. A reference pair from the three slices around the maximum is computed first
		// as the preview pass.
		int slicesToRun = 1;
		int slicesInEntry = numToSum;
		int fslice = firstSlice;
		ImageFile threeD = null;
		short[] threeDData = null;
		referenceEllipses = null;
		if (use3D) {
			slicesToRun = numToSum;
			slicesInEntry = 3;
			fslice = firstSlice - 1;
			if (fslice < 0) fslice = 0;
			threeD = new ImageFile();
			threeD.subtype = 5;
			threeDData = threeD.createData(
				axials.dimension[0], axials.dimension[1], axials.dimension[2]);
			referenceEllipses = calcEllipses(axials, maxAt.y - 1, 3, true);
		}

		if (disposed) return;
		// Two slots per pass, indexed as described at LEFT and RIGHT.
		ellipses = new Ellipse[slicesToRun << 1];
		try {
			for (int slice=0; slice < slicesToRun; slice++) {
				if (disposed) return;
				// Only the first pass of a 2D run is a preview; in 3D mode the reference call
				// above was the preview.
				Ellipse[] sellipses = calcEllipses(axials, slice + fslice, slicesInEntry,
											(slice == 0 && referenceEllipses == null));
				// In 3D mode a slice's ellipse is kept only if its centre falls inside the
				// reference ellipse's box, as overlapping tests; otherwise the slot stays null. A
				// null return from calcEllipses makes the indexing throw, and the catch turns that
				// into a traced abort.
				if (referenceEllipses != null) {
					if (overlapping(referenceEllipses[LEFT], sellipses[LEFT]))
						ellipses[(slice << 1) + LEFT] = sellipses[LEFT];
					if (overlapping(referenceEllipses[RIGHT], sellipses[RIGHT]))
						ellipses[(slice << 1) + RIGHT] = sellipses[RIGHT];
				}
				else {
					ellipses[(slice << 1) + LEFT] = sellipses[LEFT];
					ellipses[(slice << 1) + RIGHT] = sellipses[RIGHT];
				}
				if (threeDData != null) {
					// Kept ellipses are painted into plane slice + firstSlice of the volume.
					addAxialRois(threeDData, threeD.dimension[0], threeD.dimension[1], slice + firstSlice,
						ellipses[((slice << 1) + LEFT)], ellipses[((slice << 1) + RIGHT)]);
				}
			}
		} catch (Exception ex) {
			NCaseUI.trace("DatRoiCalculator", "pipeline crashed in ellipses " + ex, 2);
			return;
		}
		if (disposed) return;
		// In 3D mode a Mip of the painted volume replaces entry 0. Because it is calculated with
		// this as listener, its progress events go to the non-input branch of dataUpdate.
		if (threeD != null) {
			Mip sumMips;
			try {
				sumMips = new Mip(threeD, 0.0, 10.0, 18, false);
				sumMips.setSurfaceColour(axials);
				datData.setElementAt(sumMips, 0);
				sumMips.calculate(this);
			} catch (Exception ex) {
				NCaseUI.trace("DatRoiCalculator", "pipeline crashed in mip " + ex, 2);
				return;
			}
		}

		if (disposed) return;
		// The new dataset has no crosshair, so it is dropped here and annotateTvs rebuilds it.
		totalizer = null;
		tvContainer.setDataSet(datData, true);
		if (disposed) return;
		// One column with one row per stage.
		tvContainer.screenFormat("1x" + datData.size());
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if (!disposed && resultListener != null)
			resultListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "roisready"));
	}
	/**
	 * Tests only whether e2's centre lies strictly inside e1's box, with half-width minor/2 in x
	 * and half-height major/2 in y. For example, if e1 has centre (50,60), minor 10 and major 20,
	 * a centre of (54,69) passes and (55,60) fails because the test is strict.
	 */
	private boolean overlapping(Ellipse e1, Ellipse e2) {
		if (e2.xCenter >= e1.xCenter + e1.minor / 2.0 ||
			e2.xCenter <= e1.xCenter - e1.minor / 2.0 ||
			e2.yCenter >= e1.yCenter + e1.major / 2.0 ||
			e2.yCenter <= e1.yCenter - e1.major / 2.0)
				return false;
		else return true;
	}

	/**
	 * Builds two ellipses from the grouped image of `slices` axial slices starting at fslice. A
	 * preview pass appends its intermediates to datData and sets thresh, the head statistics and
	 * caudateThreshold. A non-preview pass reuses those values and draws on the preview's masked
	 * head at index 5, so a preview must run first. Returns null if grouping or the first Gaussian
	 * fails; other exceptions reach runPipeline.
	 */
	private Ellipse[] calcEllipses(ImageFile axials, int fslice, int slices, boolean preview) {
		Ellipse[] ellipses = new Ellipse[2];
		ImageFile totals = null;
		try {
			totals = axials.group(fslice, 1, slices);//**hardcoded nz 1
		} catch (Exception ex) {
			NCaseUI.trace("DatRoiCalculator", "calcEllipses.Totalize:" + ex, 2);
			return null;
		}
		// The summed image is scaled so its maximum is 255, enlarged four times in each direction
		// and smoothed twice.
		ImageFile scaled0 = scaleImage(totals, 255); //**hardcoded
		if (preview) datData.addElement(scaled0);
		ImageFile scaled = resizeImage(scaled0, 4);//**hardcoded nsamples
		ImageFile smoothed = smoothImage(scaled, 2);//**hardcoded nsamples
		if (preview) datData.addElement(smoothed);
		// The histogram is built from the unsmoothed enlarged image and skips values below 5. The
		// Otsu result is a bin count, so adding min turns it back into a pixel value; for example,
		// bin count 40 gives thresh 45.
		if (preview) {
			int min = 5;
			CurveFile histogram = createHistogram(scaled, min);
			thresh = otsuThresh(histogram);
			thresh += min;//**hardcoded - see createHist
			datData.addElement(histogram);
		}
		ImageFile threshed = threshImage(smoothed, thresh);
		// A closing (dilate 2, erode 2) fills small gaps, then an opening (erode 4, dilate 4)
		// removes thin parts. The result is a 0/255 head mask.
		ImageFile dp = dilateImage(threshed, 2);
		ImageFile sp = erodeImage(dp, 2);
		ImageFile se = erodeImage(sp, 4);
		ImageFile ae = dilateImage(se, 4);
		ImageFile headMask = ae;
		if (preview) {
			datData.addElement(headMask);
			headPixelCount = countPixels(headMask);
			headPixelCounts = totalCounts(smoothed, headMask);
		}

		ImageFile maskedHead = maskImage(smoothed, headMask);
		ImageFile roiImage = null;
		if (preview) {
			datData.addElement(maskedHead);
			roiImage = maskedHead;
		}
		else {
			// Relies on index 5 holding the preview pass's masked head, as listed at datData.
			roiImage = (ImageFile)(datData.elementAt(5));
		}
		// The x profile sums each column and the y profile sums each row of the masked head.
		CurveFile xProfile = makeXProfile(maskedHead);
		CurveFile yProfile = makeYProfile(maskedHead);
		int max = xProfile.getMaxLocation(0);
		// The window is 10 samples per 128 of profile length, so 512 columns give 40. Its start is
		// clamped to [0, length - window]; for example, a peak at 5 gives -15, which is clamped to
		// 0.
		int windowSize = 10 * xProfile.dimension[0] / 128;//**hardcoded window size
		int windowStart = max - windowSize / 2;
		if (windowStart < 0) windowStart = 0;
		else if (windowStart > xProfile.dimension[0] - windowSize) windowStart = xProfile.dimension[0] - windowSize;
		CurveFile windowCurve = windowPeak(xProfile, windowStart, windowSize);
		Gaussian gCurve1;
		try {
			// A Gaussian is built from the profile windowed around its peak.
			gCurve1 = new Gaussian(windowCurve, windowStart, windowSize);
		} catch (Exception ex) {
			NCaseUI.trace("DatRoiCalculator", "Gaussian : " + ex, 2);
			return null;
		}

		// The same window is mirrored on the reversed profile. With length 512, start 100 and size
		// 40 the mirrored start is 372, covering reversed samples 372..411, which are original
		// samples 139..100. Taking the pointwise maximum with the reversed second Gaussian
		// combines both fits.
		CurveFile sb12 = reverseCurve(xProfile);
		CurveFile sb1 = windowPeak(sb12, sb12.dimension[0] - windowStart - windowSize, windowSize);
		Gaussian gCurve2 = new Gaussian(sb1, sb1.dimension[0] - windowStart - windowSize, windowSize);
		CurveFile gCurve2Reversed = reverseCurve(gCurve2);

		CurveFile gCurve = maxOfTwoCurves(gCurve1, gCurve2Reversed);

		// A narrower window of 8 samples per 128 is cut around the combined peak and subtracted
		// from the profile, with negatives clamped to 0. The highest remaining sample is taken as
		// the second peak, max2.
		max = gCurve.getMaxLocation(0);
		int windowSize2 = 8 * xProfile.dimension[0] / 128;//**hardcoded window size
		int windowStart2 = max - windowSize2 / 2;
		if (windowStart2 < 0) windowStart2 = 0;
		else if (windowStart2 > xProfile.dimension[0] - windowSize2) windowStart2 = xProfile.dimension[0] - windowSize2;
		CurveFile windowCurve2 = windowPeak(gCurve, windowStart2, windowSize2);

		CurveFile sb2 = subCurves(xProfile, windowCurve2);
		int max2 = sb2.getMaxLocation(0);

		System.out.println("Twin Peaks at " + max + "," + max2);

		int vMax = yProfile.getMaxLocation(0);
		System.out.println("AP Peak at " + vMax);

		// The window and the residual are appended as extra curves so the profile row displays all
		// three.
		xProfile.appendCurves(windowCurve2);
		xProfile.appendCurves(sb2);
		if (preview) datData.addElement(xProfile);
		int lp, hp;
		// Orders the two peaks left to right as lp and hp.
		if (max > max2) {
			lp = max2;
			hp = max;
		}
		else {
			lp = max;
			hp = max2;
		}

		// Each rectangle is centred on a peak, 40% of the head width wide and 30% of the head
		// height tall, with its top at vMax minus 15% of the head width. For example, width 200,
		// height 240, lp 150 and vMax 180 give x 110, y 150, width 80 and height 72.
		Rectangle size = getImageBounds(headMask);
		System.out.println("Head size =" + size.width + "," + size.height);
		Rectangle r1 = new Rectangle(lp - 20 * size.width / 100,
									vMax - 15 * size.width / 100,
									40 * size.width / 100,
									30 * size.height / 100);
		Rectangle r2 = new Rectangle(hp - 20 * size.width / 100,
									vMax - 15 * size.width / 100,
									40 * size.width / 100,
									30 * size.height / 100);
		if (preview) {
			addRoi(smoothed, r1, (byte)1);
			addRoi(smoothed, r2, (byte)2);
		}
		int minCaudate = 5;
		int gap;
		// separate the two rectangles until they no longer overlap
		while((gap = r2.x - (r1.x + r1.width - 1)) < 1) {
			int diff = r1.x + r1.width - r2.x;
			double min;
			if (diff >= r1.width / 2) {
				r2.x++;
				if (r2.width > minCaudate) r2.width--;
				if (r1.width > minCaudate) r1.width--;
				else r1.x--;
				continue;
			}
			min = Double.MAX_VALUE;
			int minx = -1;
			for (int x = r2.x; x < r2.x + diff; x++) {
				double v = countYProfile(maskedHead, x, r2.y, r2.y + r2.height - 1);
				if (x == r2.x) {
					min = v;
					minx = x;
				}
				else if (v < min) {
					min = v;
					minx = x;
				}
			}
			if (minx >= r2.x + diff / 2) {
				r2.x++;
				if (r2.width > minCaudate) {
					r2.width--;
					r1.width--;
					r1.x++;
				}
			}
			else {
				if (r1.width > minCaudate) {
					r1.width--;
					r2.width--;
				}
				else
					r1.x--;
			}
		}

		// The final rectangles are drawn on the masked head's overlay; the colour is fslice*2+1 or
		// +2, cast to a byte.
		if (preview) {
			addRoi(roiImage, r1, (byte)(fslice * 2 + 1));//**hardcoded
			addRoi(roiImage, r2, (byte)(fslice * 2 + 2));//**hardcoded
		}
		System.out.println("Roi rects at " + r1 + " and " + r2);
		if (preview) {
			// The lowest smoothed value inside either rectangle becomes the starting point of the
			// threshold search.
			caudateThreshold = minInRoi(smoothed, r1);
			int moreThresh = minInRoi(smoothed, r2);
			if (moreThresh < caudateThreshold) caudateThreshold = moreThresh;
		}
		int maxThreshold = smoothed.getMaximum();

		// The right search starts where the left one stopped. In a preview, if the right stopped
		// higher, the left is redone from that level and caudateThreshold takes it; for example,
		// left stops at 120 and right at 135, so the left is redone from 135.
		ImageFile threshImage1 = maskImage(smoothed, r1, caudateThreshold, maxThreshold);
		int min1 = threshImage1.getInteger(MIN_THRESH);
		ImageFile threshImage2 = maskImage(smoothed, r2, min1, maxThreshold);
		int min2 = threshImage2.getInteger(MIN_THRESH);
		if (preview) {
			if (min2 > min1) {
				threshImage1 = maskImage(smoothed, r1, min2, maxThreshold);
				caudateThreshold = min2;
			}
		}
		ImageFile leftCaudate = findBiggestBlob(threshImage1);
		ImageFile rightCaudate = findBiggestBlob(threshImage2);
		if (preview) {
			leftCaudatePixelCount = countPixels(leftCaudate);
			leftCaudateCounts = totalCounts(smoothed, leftCaudate);
			rightCaudatePixelCount = countPixels(rightCaudate);
			rightCaudateCounts = totalCounts(smoothed, rightCaudate);
		}
		// Blob pixels are painted on the ROI overlay, and each Ellipse is built from its blob's
		// data and size.
		addRoi(roiImage, leftCaudate, (byte)(fslice * 2 + 1));
		addRoi(roiImage, rightCaudate, (byte)(fslice * 2 + 2));
		ellipses[LEFT] = new Ellipse((short[])(leftCaudate.getData()),
						leftCaudate.dimension[0], leftCaudate.dimension[1]);
		System.out.println("LeftCaud Ellipse = " + ellipses[LEFT]);
		ellipses[RIGHT] = new Ellipse((short[])(rightCaudate.getData()),
						rightCaudate.dimension[0], rightCaudate.dimension[1]);
		System.out.println("RightCaud Ellipse = " + ellipses[RIGHT]);

		if (preview) {
			addRoi(scaled0, ellipses[LEFT], (byte)(fslice * 2 + 1));
			addRoi(scaled0, ellipses[RIGHT], (byte)(fslice * 2 + 2));
		}
		return ellipses;
	}
	/**
	 * Rasterises the ellipses in white on a plane-sized grey image and sets 255 in plane `plane`
	 * of output wherever that image is nonzero. Output must hold at least (plane+1)*width*height
	 * values.
	 */
	private void addAxialRois(short[] output, int width, int height, int plane, Ellipse ellipseL, Ellipse ellipseR) {
		if (ellipseL == null && ellipseR == null) return;

		BufferedImage im3 = new BufferedImage(width, height,
			BufferedImage.TYPE_BYTE_GRAY);
		Graphics g3 = im3.getGraphics();
		g3.setColor(Color.white);
		if (ellipseL != null) ellipseL.drawEllipse(g3, 0, 0, width, height);
		if (ellipseR != null) ellipseR.drawEllipse(g3, 0, 0, width, height);

		short[] data = output;
		int op = plane * width * height;
		Raster r = im3.getData();
		DataBuffer db  = r.getDataBuffer();
		if (db instanceof DataBufferByte) {
			byte[] ib3 = ((DataBufferByte)db).getData();
			for (int i=0; i<ib3.length; i++) {
				if (ib3[i] != 0) data[op + i] = 255;//**hardcoded
			}
		}
	}
	/**
	 * Needs at least six TVs and a computed maximum. The crosshair is built once per container on
	 * TV 0; its top and height are firstSlice and numToSum as fractions of the MIP height, which
	 * crosshairUpdate turns back into slices. The rest runs only until the maximum has been
	 * marked.
	 */
	private void annotateTvs() {
		TvContainer content = getTv(false);
		if (content.getScrollableCount() < 6) return; // these are index-based for now

		if (maxAt == null) return; // pipeline not started ?

		TvPane pane = content.getTv(0).getPane(0);
		if (totalizer == null) {
			totalizer = new Crosshair(pane, 1, 0, 0, 0.5,
										(double)firstSlice / mipFrame.dimension[1],
										0.0, (double)numToSum / mipFrame.dimension[1]);
			totalizer.setPlane(0);
			totalizer.setScale(mipFrame.dimension[0], mipFrame.dimension[1], 1.0, numToSum);
			totalizer.addParentListener(content.getTvSet());
			totalizer.setLabels((String)null, "Slice");
			totalizer.setPointMode(false);
			totalizer.addCrosshairListener(this);
			pane.addOverlayObject(totalizer);
			((TvOverlay)(content.getTvSet().getTvLayer(1))).add(totalizer);
		}
		// After the first full annotation, later "selectdata" events only make sure the crosshair
		// exists.
		if (maxPointValid) return; // return after totalizer created above

		try {
			TvPane tvSummary = content.getTv(3).getPane(0);
			if (!(tvSummary.getDataFile() instanceof CurveFile)) {
				return; // wrong data here
			}
			// TV 3 is the histogram row; the Otsu threshold is marked on it.
			tvSummary.setAssociatedCurvePoint(thresh, 1);
		} catch (Exception e) {
			return;
		}

		try {
			content.getTv(5).getPane(0).setZoom(2.0, new Point(0, 0));
		} catch (Exception e) {
			return;
		}
		mipFrame = (ImageFile)(datData.elementAt(0));

		// The marker sits at the pixel centre in normalised coordinates; for example, (63,40) on a
		// 128x128 frame gives about (0.496, 0.316).
		content.getTv(0).getPane(0).addMarker("Max", ((double)maxAt.x + 0.5) / mipFrame.dimension[0],
										((double)maxAt.y + 0.5) / mipFrame.dimension[1]);// first mip frame
		maxPointValid = true;
	}
	/**
	 * Returns the internal array: two slots per pass, and in 3D mode slots can be null.
	 */
	public Object[] getRois() {
		return ellipses;
	}
	private TvContainer getTv(boolean newTv) {
		return content.getTv(newTv);
	}
	/**
	 * Scans row-major and treats values as unsigned. Strict > keeps the first maximum found, and
	 * an all-zero image returns the centre, e.g. (2,2) for 4x4. On an exception the point found so
	 * far is returned.
	 */
	private Point getMaxLocation(ImageFile data) {
		Point p = new Point();
		try {
			p.x = data.dimension[0] / 2;
			p.y = data.dimension[1] / 2;
			short[] rdata = (short[])(data.getData());
			int i = 0;
			int max=0;
			for (int y=0; y < data.dimension[1]; y++) {
				for (int x=0; x < data.dimension[0]; x++) {
					if ((rdata[i] & 0xFFFF) > max) {
						max = rdata[i] & 0xFFFF;
						p.x = x;
						p.y = y;
					}
					i++;
				}
			}
		} catch (Exception ex) {
			NCaseUI.trace("DatRoiCalculator", "getMaxLocation:" + ex, 2);
		}
		return p;
	}
	/**
	 * Bin k counts value min+k, from min up to the image maximum, and values below min are
	 * dropped. With min 5 and max 255 there are 251 bins.
	 */
	private CurveFile createHistogram(ImageFile dataFile, int min) {
		int max = dataFile.getMaximum();
		CurveFile response = new CurveFile();
		response.subtype = 2;
		response.createCurves(max - min + 1, 1);// 1 curve
		float[] hist = (float[])(response.getData());
		try {
			short[] data = (short[])(dataFile.getData());
			for (int i=0; i<data.length; i++) {
				int d = data[i] & 0xFFFF;
					if (d >= min) {
						hist[d - min]++;
					}
			}

		} catch (Exception ex) {
			NCaseUI.trace("DatRoiCalculator", "createHistogram:" + ex, 2);
		}
		return response;
	}
	/**
	 * Divides each unsigned value by max/target so the image maximum maps to `max`; for example,
	 * maximum 1000 and target 255 map 500 to 127.
	 */
	private ImageFile scaleImage(ImageFile orig, int max) {
		double dmax = orig.getMaximum();
		double dmax1 = dmax / max;
		ImageFile target = new ImageFile();
		short[] ddata = (short[])(orig.getData());
		short[] data = target.createData(orig.dimension[0], orig.dimension[1], orig.dimension[2]);
		for (int i=0; i<data.length; i++) {
			data[i] = (short)((ddata[i] & 0xFFFF) / dmax1);
		}
		return target;
	}
	/**
	 * Normalises the histogram to probabilities, then tries each split k. Class a holds bins below
	 * k and class b the bins above. It keeps the k with the largest between-class variance
	 * ωa(μa-μ)²+ωb(μb-μ)². An empty histogram returns 0, and on an exception the best k so far is
	 * returned.
	 */
	private int otsuThresh(CurveFile histogram) {
		float[] hist;
		double maxSigb = 0;
		int i = -1;
		int maxV = 0;
		try {
			hist = (float[])(histogram.getData());
			double dhist[] = null;
			int total = 0;
			for (i=0; i<hist.length; i++) {
				total += (int)(hist[i]);
			}
			if (total == 0) return 0;
			dhist = new double[hist.length];
			for (i=0; i<dhist.length; i++) {
				dhist[i] = (double)hist[i] / total;
			}

			VarianceClass a = new VarianceClass(dhist, true);
			VarianceClass b = new VarianceClass(dhist, false);

			//
			// Compute Otsu's criterion; what we are trying to maximize
			//
			double muBoth = (a.mu * a.omega) + (b.mu * b.omega);
			double sigb = 0;
			for (i=0; i < dhist.length - 1; i++) {
				sigb = (a.omega * (Math.pow((a.mu - muBoth), 2))) +
						(b.omega * (Math.pow((b.mu - muBoth), 2)));
				if (sigb > maxSigb) {
					maxSigb = sigb;
					maxV = a.index;
				}

				a.next();
				b.next();
			}
		}
		catch (Exception e) {
			System.out.println("datRoiCalculator[" + i + "]: " + e);
		}

		return maxV;
	}
	/**
	 * Produces a 0/255 image; 255 wherever the unsigned value is at least threshold.
	 */
	private ImageFile threshImage(ImageFile dataFile, int threshold) {
		ImageFile ndata = new ImageFile();
		short[] orig = (short[])(dataFile.getData());
		short[] replica = ndata.createData(
			dataFile.dimension[0], dataFile.dimension[1], dataFile.dimension[2]);
		for (int i=0; i<replica.length; i++) {
			if ((orig[i] & 0xFFFF) >= threshold)
				replica[i] = 255;
		}
		return ndata;
	}
	/**
	 * Copies values where the mask is nonzero and leaves 0 elsewhere; both arrays must be at least
	 * as long as the output.
	 */
	private ImageFile maskImage(ImageFile dataFile, ImageFile roiFile) {
		ImageFile ndata = new ImageFile();
		short[] orig = (short[])(dataFile.getData());
		short[] roi = (short[])(roiFile.getData());
		short[] replica = ndata.createData(
			dataFile.dimension[0], dataFile.dimension[1], dataFile.dimension[2]);
		for (int i=0; i<replica.length; i++) {
			if (roi[i] != 0)
				replica[i] = orig[i];
		}
		return ndata;
	}
	private double totalCounts(ImageFile dataFile, ImageFile roiFile) {
		short[] orig = (short[])(dataFile.getData());
		short[] roi = (short[])(roiFile.getData());
		double total = 0;
		for (int i=0; i<orig.length; i++) {
			if (roi[i] != 0)
				total += orig[i] & 0xFFFF;
		}
		return total;
	}
	/**
	 * Each pass applies a 3x3 1-2-1 kernel with weights summing to 16, and leaves the outer
	 * one-pixel frame at 0. A lone 16 surrounded by zeros becomes 4.
	 */
	private ImageFile smoothImage(ImageFile dataFile, int loops) {
		int width = dataFile.dimension[0];
		int height = dataFile.dimension[1];
		ImageFile ndata = dataFile;
		for (int loop = 0; loop < loops; loop++) {
			ndata = new ImageFile();
			short[] orig = (short[])(dataFile.getData());
			short[] replica = ndata.createData(width, height, 1);
			for (int y=1; y < height - 1; y++) {
				int i = y * width + 1;
				for (int x=1; x < width - 1; x++) {
					replica[i] = (short)((orig[i] * 4 +
									orig[i - width] * 2 +
									orig[i + width] * 2 +
									orig[i - 1] * 2 +
									orig[i + 1] * 2 +
									orig[i + width + 1] +
									orig[i + width - 1] +
									orig[i - width + 1] +
									orig[i - width - 1]) / 16);
					i++;
				}
			}
			dataFile = ndata;
		}
		return ndata;
	}
	/**
	 * A pixel becomes 255 if the signed sum of its 3x3 neighbourhood is positive; this assumes
	 * values are not negative. Border pixels stay 0.
	 */
	private ImageFile dilateImage(ImageFile dataFile, int loops) {
		int width = dataFile.dimension[0];
		int height = dataFile.dimension[1];
		ImageFile ndata = dataFile;
		for (int loop = 0; loop < loops; loop++) {
			ndata = new ImageFile();
			short[] orig = (short[])(dataFile.getData());
			short[] replica = ndata.createData(width, height, 1);
			for (int y=1; y < height - 1; y++) {
				int i = y * width + 1;
				for (int x=1; x < width - 1; x++) {
					if (orig[i] +
							orig[i - width] +
							orig[i + width] +
							orig[i - 1] +
							orig[i + 1] +
							orig[i + width + 1] +
							orig[i + width - 1] +
							orig[i - width + 1] +
							orig[i - width - 1] > 0)
							replica[i] = 255;
					i++;
				}
			}
			dataFile = ndata;
		}
		return ndata;
	}
	/**
	 * In a 0/255 image the sum equals 2295 only when all nine neighbours are 255, so one stray 0
	 * clears the centre.
	 */
	private ImageFile erodeImage(ImageFile dataFile, int loops) {
		int width = dataFile.dimension[0];
		int height = dataFile.dimension[1];
		ImageFile ndata = dataFile;
		int magic = 2295;// 9 neighbours all at 255
		for (int loop = 0; loop < loops; loop++) {
			ndata = new ImageFile();
			short[] orig = (short[])(dataFile.getData());
			short[] replica = ndata.createData(width, height, 1);
			for (int y=1; y < height - 1; y++) {
				int i = y * width + 1;
				for (int x=1; x < width - 1; x++) {
					if (orig[i] +
							orig[i - width] +
							orig[i + width] +
							orig[i - 1] +
							orig[i + 1] +
							orig[i + width + 1] +
							orig[i + width - 1] +
							orig[i - width + 1] +
							orig[i - width - 1] == magic)
							replica[i] = 255;
					i++;
				}
			}
			dataFile = ndata;
		}
		return ndata;
	}
	private CurveFile makeXProfile(ImageFile maskedHead) {
		int width = maskedHead.dimension[0];
		int height = maskedHead.dimension[1];
		CurveFile response = new CurveFile();
		response.subtype = 1;
		response.createCurves(width, 1);// 1 curve
		float[] xprofile = (float[])(response.getData());
		short[] data = (short[])(maskedHead.getData());
		for (int y=0; y < height; y++) {
			for (int x=0; x < width; x++) {
				xprofile[x] += data[(y * width) + x];
			}
		}
		return response;
	}
	private CurveFile makeYProfile(ImageFile maskedHead) {
		int width = maskedHead.dimension[0];
		int height = maskedHead.dimension[1];
		CurveFile response = new CurveFile();
		response.subtype = 1;
		response.createCurves(height, 1);// 1 curve
		float[] yprofile = (float[])(response.getData());
		short[] data = (short[])(maskedHead.getData());
		for (int y=0; y < height; y++) {
			for (int x=0; x < width; x++) {
				yprofile[y] += data[(y * width) + x];
			}
		}
		return response;
	}
	/**
	 * Returns a same-length curve that is zero outside [windowStart, windowStart+windowSize); the
	 * window must lie inside the curve.
	 */
	private CurveFile windowPeak(CurveFile orig, int windowStart, int windowSize) {
		int max = orig.dimension[0];
		CurveFile replica = new CurveFile();
		replica.subtype = 1;
		replica.createCurves(max, 1);// 1 curve
		float[] rep = (float[])(replica.getData());
		float[] or = (float[])(orig.getData());
		for (int x=windowStart; x<windowStart + windowSize; x++) {
			rep[x] = or[x];
		}

		return replica;
	}
	private CurveFile reverseCurve(CurveFile orig) {
		CurveFile replica = new CurveFile();
		replica.createCurves(orig.dimension[0], 1);// 1 curve
		float[] or = (float[])(orig.getData());
		float[] rep = (float[])(replica.getData());
		int c = or.length - 1;
		for (int x=0; x<or.length; x++) {
			rep[x] = or[c - x];
		}

		return replica;
	}
	/**
	 * Pointwise difference, clamped at 0; subCurve must be at least as long as orig.
	 */
	private CurveFile subCurves(CurveFile orig, CurveFile subCurve) {
		CurveFile replica = new CurveFile();
		int max = orig.dimension[0];
		replica.subtype = 1;
		replica.createCurves(max, 1);// 1 curve

		float[] or = (float[])(orig.getData());
		float[] subc = (float[])(subCurve.getData());
		float[] rep = (float[])(replica.getData());
		for (int x=0; x<max; x++) {
			rep[x] = or[x] - subc[x];
			if (rep[x] < 0) rep[x] = 0;
		}

		return replica;
	}
	private CurveFile maxOfTwoCurves(CurveFile curve1, CurveFile curve2) {
		CurveFile replica = new CurveFile();
		replica.createCurves(curve1.dimension[0], 1);// 1 curve
		float[] c1 = (float[])(curve1.getData());
		float[] c2 = (float[])(curve2.getData());
		float[] rep = (float[])(replica.getData());
		for (int x=0; x<rep.length; x++) {
			if (c1[x] > c2[x])
				rep[x] = c1[x];
			else
				rep[x] = c2[x];
		}

		return replica;
	}
	private int countPixels(ImageFile image) {
		short[] rdata = (short[])(image.getData());
		int nsquares = 0;
		for (int i=0; i<rdata.length; i++) {
			if (rdata[i] != 0) {
				nsquares++;
			}
		}
		return nsquares;
	}
	/**
	 * Bounding box of the nonzero pixels. An all-zero image gives x = width, y = height and width
	 * 1 - width.
	 */
	private Rectangle getImageBounds(ImageFile image) {
		Rectangle thisSize = new Rectangle();
		int width = image.dimension[0];
		int height = image.dimension[1];
		short[] rdata = (short[])(image.getData());
		int x = width, y = height, x2 = 0, y2 = 0;
		int i = 0;
			for (int yloop=0; yloop < height; yloop++) {
				for (int xloop=0; xloop < width; xloop++) {
					if (rdata[i++] != 0) {
						if (xloop < x) x = xloop;
						if (xloop > x2) x2 = xloop;
						if (yloop < y) y = yloop;
						if (yloop > y2) y2 = yloop;
					}
				}
			}
		thisSize.x = x;
		thisSize.y = y;
		thisSize.width = x2 - x + 1;
		thisSize.height = y2 - y + 1;
		return thisSize;
	}
	/**
	 * Holds the weight omega and the mean mu of one side of an Otsu split, with each probs[i-1]
	 * weighted by its 1-based position i. a starts with index 1 and b with index 2, and both step
	 * together.
	 */
	private class VarianceClass {
		private boolean isBelow;
		private double[] probs;
		public double mu;
		public double omega;
		public int index;

		public VarianceClass(double[] probs, boolean isBelow) {
			this.isBelow = isBelow;
			this.probs = probs;
			if (this.isBelow) {
				this.index = 1;
				this.omega = this.probs[0];  // == (a, 1, k)
				if (this.omega == 0) {
					this.mu = 0;
				}
				else {
					this.mu = 1;
				}
			}
			else {
				index = 2;
				mu = omega = 0;
				for (int i=2; i < this.probs.length; i++) {
					omega += this.probs[i - 1];
					mu += i * this.probs[i - 1];
				}
				if (omega == 0) {
					mu = 0;
				}
				else {
					mu = mu / omega;  // == b = (k +1, n)
				}
			}
		}
		/**
		 * After the step, the lower class sums probs[0..index-1]. The upper class sums
		 * probs[index-1] through probs[length-2] using its own index, which is one higher than the
		 * lower class's.
		 */
		private void next() {
			index++;
			this.mu = 0;
			this.omega = 0;
			int start;
			int end;
			if (this.isBelow) {
				start = 1;
				end = this.index + 1;
			}
			else {
				start = this.index;
				end = this.probs.length;
			}
			for (int i=start; i < end; i++) {
				mu += i * this.probs[i - 1];
				omega += this.probs[i - 1];
			}
			if (this.omega == 0) {
				mu = 0;
			}
			else {
				mu = mu / this.omega;
			}
		}
	}
	/**
	 * Draws the rectangle outline into the byte overlay, creating the overlay if it is missing;
	 * the rectangle must lie inside the image.
	 */
	private void addRoi(ImageFile maskedHead, Rectangle size, byte color) {
		byte[] overlay = null;
		int width = maskedHead.dimension[0];
		int height = maskedHead.dimension[1];

		Object data = maskedHead.getOverlayData();
		if (data == null) {
			data = new byte[width * height];
			maskedHead.setOverlayData(data);
		}
		else if (!(data instanceof byte[]))
			// cannot handle anything but byte arrays !!!
			return;
		// now process
		overlay = (byte[])data;
		for (int i=size.x; i<size.x + size.width - 1; i++) {
			overlay[i + width * size.y] = color;
		}
		for (int i=size.x; i<size.x + size.width - 1; i++) {
			overlay[i + width * ((size.y + size.height - 1))] = color;
		}

		for (int i=size.y; i<size.y + size.height - 1; i++) {
			overlay[size.x + (width * i)] = color;
		}

		for (int i=size.y; i<size.y + size.height - 1; i++) {
			overlay[(size.x + size.width - 1) + (width * i)] = color;
		}
	}
	/**
	 * Rasterises the ellipse on a grey image of the same size and copies its nonzero pixels into
	 * the overlay.
	 */
	private void addRoi(ImageFile maskedHead, Ellipse ellipse, byte color) {
		byte[] overlay = null;
		int width = maskedHead.dimension[0];
		int height = maskedHead.dimension[1];

		Object data = maskedHead.getOverlayData();
		if (data == null) {
			data = new byte[width * height];
			maskedHead.setOverlayData(data);
		}
		else if (!(data instanceof byte[]))
			// cannot handle anything but byte arrays !!!
			return;
		// now process
		overlay = (byte[])data;

		BufferedImage im3 = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics g3 = im3.getGraphics();
		g3.setColor(Color.white);
		ellipse.drawEllipse(g3, 0, 0, width, height);

		Raster r = im3.getData();
		DataBuffer db  = r.getDataBuffer();
		if (db instanceof DataBufferByte) {
			byte[] ib3 = ((DataBufferByte)db).getData();
			for (int i=0; i<ib3.length; i++) {
				if (ib3[i] != 0) overlay[i] = color;
			}
		}
	}
	/**
	 * roiMap must have at least as many pixels as maskedHead's overlay.
	 */
	private void addRoi(ImageFile maskedHead, ImageFile roiMap, byte color) {
		byte[] overlay = null;
		int width = maskedHead.dimension[0];
		int height = maskedHead.dimension[1];

		Object data = maskedHead.getOverlayData();
		short[] rdata = (short[])(roiMap.getData());
		if (data == null) {
			data = new byte[width * height];
			maskedHead.setOverlayData(data);
		}
		else if (!(data instanceof byte[]))
			// cannot handle anything but byte arrays !!!
			return;
		// now process
		overlay = (byte[])data;
		for (int i=0; i<overlay.length; i++) {//**hardcoded dangerous
			if (rdata[i] != 0) {
				overlay[i] = (color);
			}
		}
	}
	// raises the threshold until the thresholded region no longer touches the roi border
	private ImageFile maskImage(ImageFile dataFile, Rectangle roi, int lowThresh, int highThresh) {
		ImageFile ndata = new ImageFile();
		int width = dataFile.dimension[0];
		int height = dataFile.dimension[1];

		short[] orig = (short[])(dataFile.getData());
		short[] replica = null;
		int left = roi.x;
		int right = roi.x + roi.width - 1;
		int top = roi.y;
		int bottom = roi.y + roi.height - 1;
		boolean outOfBounds;
		int i = lowThresh;
		for (; i<highThresh; i++) {
			replica = ndata.createData(width, height, 1);
			outOfBounds = false;
			for (int y=top; y<=bottom; y++) {
				for (int x=left; x<=right; x++) {
					if ((orig[(y * width) + x] & 0xFFFF) >= i) {
						if (x == left || x == right || y == top || y == bottom) {
							outOfBounds = true;
							break;
						}
						replica[(y * width) + x] = 255;//**hardcoded
					}
				}
				if (outOfBounds) break;
			}
			if (!outOfBounds) break;
		}
		ndata.put(MIN_THRESH, i + "");
		return ndata;
	}
	/**
	 * Replicates each pixel into an nsamples x nsamples block. Each output row is built
	 * horizontally, then copied nsamples-1 times below; 2x1 with nsamples 2 gives 4x2.
	 */
	private ImageFile resizeImage(ImageFile orig, int nsamples) {
		ImageFile replica = new ImageFile();
		int width = orig.dimension[0];
		int height = orig.dimension[1];
		short[] origData = (short[])(orig.getData());
		short[] replicaData = replica.createData(width * nsamples, height * nsamples, 1);

		int o = 0;
		int t = 0;
		for (int y = 0; y < height; y++) {
			int l = t;
			int i = 0;
			for (int x = 0; x < width; x++) {
				short origPoint = origData[o++];
				for (i=0; i < nsamples; i++) {// enlarge horizontally
					replicaData[t++] = origPoint;
				}
			}

			for (i=1; i < nsamples; i++) {// enlarge vertically
				System.arraycopy(replicaData, l, replicaData, t, width * nsamples);
				t += width * nsamples;
			}
		}
		return replica;
	}
	/**
	 * Unsigned minimum over the rectangle, which must lie inside the image.
	 */
	private int minInRoi(ImageFile data, Rectangle size) {
		int width = data.dimension[0];
		int height = data.dimension[1];
		short[] rdata = (short[])(data.getData());
		int left = size.x;
		int right = size.x + size.width - 1;
		int top = size.y;
		int bottom = size.y + size.height - 1;
		int min = rdata[(top * width) + left] & 0xFFFF;
		int current = min;
		for (int y=top; y<=bottom; y++) {
			for (int x=left; x<=right; x++) {
				current = rdata[(y * width) + x] & 0xFFFF;
				if (current < min) {
					min = current;
				}
			}
		}

		return min;
	}
	/**
	 * The sizes and counts are fractions of the preview pass's head values and are 0 when the head
	 * is empty.
	 */
	public double getLeftNormalizedSize() {
		if (headPixelCount == 0) return 0;
		return (double)leftCaudatePixelCount / (double)headPixelCount;
	}
	public double getRightNormalizedSize() {
		if (headPixelCount == 0) return 0;
		return (double)rightCaudatePixelCount / (double)headPixelCount;
	}
	public double getLeftNormalizedCounts() {
		if (headPixelCounts == 0) return 0;
		return leftCaudateCounts / headPixelCounts;
	}
	public double getRightNormalizedCounts() {
		if (headPixelCounts == 0) return 0;
		return rightCaudateCounts / headPixelCounts;
	}

	/**
	 * In 3D mode the reference pair is returned instead of the per-slice array.
	 */
	public Ellipse getLeftEllipse() {
		if (referenceEllipses != null) return referenceEllipses[LEFT];
		return ellipses[LEFT];
	}
	public Ellipse getRightEllipse() {
		if (referenceEllipses != null) return referenceEllipses[RIGHT];
		return ellipses[RIGHT];
	}

	public void disposeRois() {
		parentFrame = null;
	}
	/**
	 * Sets the flag the pipeline polls, then waits up to 25 x 200 ms for the thread before
	 * disposing the window.
	 */
	public void dispose() {
		disposed = true;
		try {
			if (ttv != null)
				ttv.getMip().removeMipListener(this);
		} catch (Exception e) {}
		if (calculator != null) {
			if (calculator.isAlive()) {
				int trys = 0;
				while (trys < 25 && calculator.isAlive()) {
					try {
						Thread.sleep(200);
						trys++;
					} catch (Exception x) {break;}
				}
				if (calculator.isAlive()) // panic!
					System.out.println("DatRoiCalc NOT killed");
			}
			calculator = null;
		}
		disposeRois();
		super.dispose();
	}
	/**
	 * TV 1 holds the scaled summed image from the preview pass.
	 */
	public byte[] getJpegThumbnail() {
		try {
			return JPegDataFile.createJPeg(getTv(false).getTv(1).getPane(0), 1.0);
		} catch (Exception e) {
			NCaseUI.trace("DatRoiCalculator", "getJpegThumbnail: " + e, 2);
			return null;
		}
	}
	public Image getThumbnail() {
		try {
			return JPegDataFile.decodeJpeg(getJpegThumbnail());
		} catch (Exception e) {
			NCaseUI.trace("DatRoiCalculator", "getThumbnail: " + e, 2);
			return null;
		}
	}
	//x is offset
	private double countYProfile(ImageFile maskedHead, int x, int y1, int y2) {
		double total = 0;
		int width = maskedHead.dimension[0];
		short[] rdata = (short[])(maskedHead.getData());
		for (int y = y1; y<=y2; y++) {
			total += (rdata[(y * width) + x] & 0xFFFF);
		}
		return total;
	}
	/**
	 * Erodes repeatedly, two steps at a time and up to width/2 rounds, stopping before the image
	 * would vanish. The brightest surviving pixel is the seed. The seed is then grown 8-connected
	 * over the input's nonzero pixels with full scans until the count stops rising. An empty input
	 * leaves a zero seed, so the first scan counts 0 and returns an empty image.
	 */
	private ImageFile findBiggestBlob(ImageFile roiImage) {
		int squareEdge = 2;
		ImageFile dataIn = roiImage;
		int width = dataIn.dimension[0];
		int height = dataIn.dimension[1];
		int repeat = width / 2;
		for (int i=0; i<repeat; i++) {
			ImageFile eroded = erodeImage(dataIn, squareEdge);
			int max = eroded.getMaximum();
			if (max == 0) {
				break;
			}
			dataIn = eroded;
		}
		Point p = getMaxLocation(dataIn);
		ImageFile replica = new ImageFile();
		short[] rep = replica.createData(width, height, 1);
		short[] rdata = (short[])(roiImage.getData());
		rep[(p.y * width) + p.x] = rdata[(p.y * width) + p.x];

		// grow from the seed until the blob stops growing
		int size;
		int prevSize = 1;
		while (true) {
			for (int y=1; y<height - 1; y++) {
				for (int x=1; x<width - 1; x++) {
					int searchSpot = (y * width) + x;
					if (rep[searchSpot] == 0 &&
						rdata[searchSpot] != 0) {
						if (rep[((y - 1) * width) + x - 1] != 0 ||
							rep[((y - 1) * width) + x] != 0 ||
							rep[((y - 1) * width) + x + 1] != 0 ||
							rep[((y) * width) + x - 1] != 0 ||
							rep[((y) * width) + x] != 0 ||
							rep[((y) * width) + x + 1] != 0 ||
							rep[((y + 1) * width) + x - 1] != 0 ||
							rep[((y + 1) * width) + x] != 0 ||
							rep[((y + 1) * width) + x + 1] != 0) {
							rep[searchSpot] = rdata[searchSpot];
						}
					}
				}
			}
			if ((size = countPixels(replica)) > prevSize) {
				prevSize = size;
			}
			else break;
		}
		return replica;
	}
	public int getFirstSlice() {
		return firstSlice;
	}
	public int getNumSlices() {
		return numToSum;
	}
	/**
	 * Only indices 2 and 3 are filled. For each side, the path length runs through the successive
	 * non-null centres, and the value is 1 minus the start-to-end distance over that length.
	 * Centres (0,0), (3,4) and (6,0) give length 10, chord 6 and 0.4.
	 */
	public double[] get3DStats() {
		// 2=left curvature, 3=right curvature
		double[] stats = new double[6];
		if (ellipses == null) return stats;
		double xStart = -1;
		double yStart = -1;
		double lastXC = 0;
		double lastYC = 0;
		double xStartR = -1;
		double yStartR = -1;
		double lastXCR = 0;
		double lastYCR = 0;
		double commaLength = 0;
		double length = 0;
		double commaLengthR = 0;
		double lengthR = 0;
		for (int i=0; i<ellipses.length; i++) {
			if (ellipses[i] != null) {
				if ((i & 1) == 0) {
					if (xStart == -1) {
						xStart = ellipses[i].xCenter;
						yStart = ellipses[i].yCenter;
					}
					else {
						double dx = ellipses[i].xCenter - lastXC;
						double dy = ellipses[i].yCenter - lastYC;
						length += Math.sqrt(dx * dx + dy * dy);
					}

					lastXC = ellipses[i].xCenter;
					lastYC = ellipses[i].yCenter;
				}
				else {
					if (xStartR == -1) {
						xStartR = ellipses[i].xCenter;
						yStartR = ellipses[i].yCenter;
					}
					else {
						double dx = ellipses[i].xCenter - lastXCR;
						double dy = ellipses[i].yCenter - lastYCR;
						lengthR += Math.sqrt(dx * dx + dy * dy);
					}

					lastXCR = ellipses[i].xCenter;
					lastYCR = ellipses[i].yCenter;
				}
			}
		}
		if (length > 0) {
			double dx = lastXC - xStart;
			double dy = lastYC - yStart;
			commaLength =  Math.sqrt(dx * dx + dy * dy);
			stats[2] = 1 - commaLength / length;
		}
		if (lengthR > 0) {
			double dx = lastXCR - xStartR;
			double dy = lastYCR - yStartR;
			commaLengthR =  Math.sqrt(dx * dx + dy * dy);
			stats[3] = 1 - commaLengthR / lengthR;
		}
		System.out.println("dataRoi left comma = " + length + ", Curvature = " + stats[2]);
		System.out.println("dataRoi right comma = " + lengthR + ", Curvature = " + stats[3]);
		return stats;
	}
	/**
	 * Null layout: the scrolling TvStack fills the area above a centred OK button whose command
	 * goes to the dialog.
	 */
	private static class ContentPane extends JPanel {
		private JButton button;
		private TvStack stack;
		private JScrollPane jsp;
		private ActionListener listener;
		private final DatRoiCalculator owner;

		public ContentPane(DatRoiCalculator owner, ActionListener listener) {
			this.owner = owner;
			setLayout(null);
			this.listener = listener;
			stack = new TvStack(owner, listener);
			jsp = new JScrollPane(stack);
			jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			add(jsp);

			button = new JButton("OK");
			button.addActionListener(listener);
			button.setActionCommand("OK");
			add(button);
		}
		public void doLayout() {
			Dimension size = getSize();
			if (size.width <= 0 || size.height <= 0) return;

			jsp.setBounds(4, 4, size.width - 8, size.height - 64);
			button.setBounds((size.width / 2) - 64, size.height - 32, 128, 27);
		}
		public TvContainer getTv(boolean newTv) {
			if (newTv) stack.newTv();
			return stack.getTv();
		}
		public TvStack getStack() {
			return stack;
		}
		public Dimension getPreferredSize() {
			return new Dimension(1, 2);
		}
	}
	/**
	 * Holds the TvContainer on the left, with tool rows to its right aligned to FULL_WIDTH-tall
	 * bands.
	 */
	private static class TvStack extends JPanel {
		private TvContainer tv;
		private ActionListener listener;
		private Vector tools;
		private Font bigFont;
		private final DatRoiCalculator owner;

		public TvStack(DatRoiCalculator owner, ActionListener listener) {
			this.owner = owner;
			tools = new Vector();
			setBackground(Color.white);

			this.listener = listener;
			tv = new TvContainer(false);
			tv.setAutoAnnotate(false);
			tv.addActionListener(listener);
			add(tv);
			bigFont = new Font("ariel", Font.BOLD, 18);
		}
		/**
		 * The container is FULL_WIDTH tall per scrollable TV. Tool row r starts at y =
		 * r*FULL_WIDTH + 8, and its tools are stacked with 4-pixel gaps.
		 */
		public void doLayout() {
			Dimension size = getSize();
			int width = FULL_WIDTH;
			int hd = FULL_WIDTH;
			int height = hd * tv.getScrollableCount();
			tv.setBounds(0, 0, width, height);
			Object[] row;
			width += 4;
			int y = 8;
			JComponent thisTool;
			Dimension thisSize;
			for (int row1=0; row1 < tools.size(); row1++) {
				row = (Object[])(tools.elementAt(row1));
				y = (row1) * (hd) + 8;
				for (int col=0; col < row.length; col++) {
					thisTool = (JComponent)(row[col]);
					thisSize = thisTool.getPreferredSize();

					thisTool.setBounds(width, y, thisSize.width, thisSize.height);
					y += thisSize.height + 4;
				}
			}
		}
		/**
		 * Width is the widest tool, at least FULL_WIDTH, plus FULL_WIDTH + 8 for the container.
		 */
		public Dimension getPreferredSize() {
			int midW = FULL_WIDTH;
			Object[] row;
			int width;
			for (int row1=0; row1 < tools.size(); row1++) {
				row= (Object[])(tools.elementAt(row1));
				for (int col=0; col<row.length; col++) {
					width = ((JComponent)(row[col])).getPreferredSize().width;
					if (width > midW) midW = width;
				}
			}
			midW += FULL_WIDTH + 8;

			int h = FULL_WIDTH * tv.getScrollableCount();
			return new Dimension(midW, h);
		}
		/**
		 * Until setCalculator adds more children, only the container is present, so a waiting
		 * message is drawn.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			if (getComponentCount() < 2) {
				g.setFont(bigFont);
				g.setColor(Color.black);
				g.drawString("Calculating Rois...", 24, 260);
			}
		}
		/**
		 * Swaps in a new container at the old bounds and registers the listener again.
		 */
		public void newTv() {
			Rectangle r = tv.getBounds();
			remove(tv);
			tv = new TvContainer(true);
			tv.setAutoAnnotate(false);
			tv.setBounds(r);
			add(tv);
			tv.addActionListener(listener);
		}
		public TvContainer getTv() {
			return tv;
		}
		/**
		 * Adds the labels followed by the calculator as tool row y, replacing that row if it
		 * already exists.
		 */
		public void setCalculator(int y, String[] labels, JComponent calculator) {
			Object row[] = new Object[labels.length + 1];// labels followed by the calculator
			for (int i=0; i<labels.length; i++) {
				row[i] = new JLabel(labels[i]);
				add((JLabel)(row[i]));
			}

			row[labels.length] = calculator;
			add(calculator);
			if (tools.size() <= y) {
				tools.addElement(row);
			}
			else  {
				tools.setElementAt(row, y);
			}
		}
	}
	private static class SliceChooser extends JComponent
            implements ChangeListener {
		private JSlider angle;
		private JLabel angleLabel;
		private ActionListener listener;
		private final DatRoiCalculator owner;

		public SliceChooser(DatRoiCalculator owner, ActionListener listener, int mipAngle, int firstSlice, int slicesToSum,
							int maxSlices) {
			this.owner = owner;
			this.listener = listener;
			setLayout(null);
			angleLabel = new JLabel("Angle");
			add(angleLabel);
			// The slider holds ten times the frame index, 0..350, with ticks every 90.
			angle = new JSlider(JSlider.HORIZONTAL, 0, 350, mipAngle * 10);
			angle.addChangeListener(this);
			angle.setMajorTickSpacing(90);
			angle.setPaintTrack(true);
			angle.setPaintLabels(true);
			angle.setPaintTicks(true);
			angle.setOpaque(false);
			add(angle);
		}
		/**
		 * Fires only once dragging ends. Integer division drops the last digit, so 125 sends
		 * "angle=12".
		 */
		public void stateChanged(ChangeEvent e) {
			if (e.getSource() == angle) {
				if (!angle.getValueIsAdjusting())
					listener.actionPerformed(new
                       ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                       "angle=" + angle.getValue() / 10));
            }
        }
		public void doLayout() {
			int x = 4;
			int y = 4;
			Dimension size = angleLabel.getPreferredSize();
			angleLabel.setBounds(x, y, size.width, size.height);
			y += (4 + size.height);
			size = angle.getPreferredSize();
			angle.setBounds(x, y, size.width, size.height);
			y += (size.height + 4);
		}
		public Dimension getPreferredSize() {
			Dimension size = angle.getPreferredSize();
			Dimension label = angleLabel.getPreferredSize();
			return new Dimension(size.width + 4 + 4, size.height + label.height + 4 + 4 + 4 + 4);
		}
	}
}
