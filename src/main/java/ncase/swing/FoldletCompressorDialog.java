/*
 * Provides a Swing dialog that reorders the pixels of a loaded image by folds, spirals and cell
 * tilings and measures how well each ordering compresses. Pressing Go in the nested Compressor
 * panel starts a worker thread that takes an RGB or 16-bit mono path, encodes frame by frame, and
 * reports sizes, times and tile correlations to the Analysis panel, plus a one-off GZip baseline.
 * The search helpers share one scheme: a table or walk lists pixel positions of a block of cells
 * around a centre, and coordinates wrap once at the edges. Each candidate is scored as raw bytes,
 * two per pixel, over encoded bytes.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ncase.tree.Thumbnail;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.ImageFile;
import ncase.util.JPegDataFile;
import ncase.util.MemoryOutputStream;
import ncase.util.NCaseUI;

public class FoldletCompressorDialog extends JDialog implements ActionListener
{
	/**
	 * Cell width and height, in pixels, of the spiral walks scored by getBestFoldlet and of the
	 * final spiral built by createSpiralFoldlet.
	 */
	private int CELLW = 7;
	private int CELLH = 15;
	/**
	 * Starting-direction codes for the spiral walks; a walk skips its leading legs until it
	 * reaches the leg whose code matches cdir, and from then on runs every leg in turn because ix
	 * is no longer zero.
	 */
	private static int EAST = 0;
	private static int SOUTH = 1;
	private static int WEST = 2;
	private static int NORTH = 3;

	/**
	 * Background shared by the Compressor, Analysis and Params panels.
	 */
	private static Color CREAM = new Color(0xff, 0xf8, 0xe8);

	/**
	 * Set by Compressor.setData and read on the worker thread; doFoldlet casts it to ImageFile, so
	 * it must be one.
	 */
	private DataFile inputFile;
	/**
	 * Replaced on each run by a new DicomFile sized like the input, and shown in the result viewer
	 * when the run ends.
	 */
	private DataFile outputFile;

	/**
	 * Source and result viewers; both are assigned inside the Compressor constructor, so they stay
	 * null until initDialog has run.
	 */
	private TvContainer  dest, src;
	private Compressor compressor;

	/**
	 * Non-modal when owned by a frame.
	 */
	public FoldletCompressorDialog(Frame frame, String title)
	{
		super(frame, title, false);
		initDialog();
	}

	/**
	 * Modal when owned by another dialog, so showing it blocks the caller until it closes.
	 */
	public FoldletCompressorDialog(Dialog dialog, String title)
	{
		super(dialog, title, true);
		initDialog();
	}

	/**
	 * Builds the single Compressor content pane, which also creates the src and dest viewers, and
	 * sizes the dialog to the whole screen.
	 */
	protected void initDialog()
	{
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		compressor = new Compressor(this);
		setContentPane(compressor);
		setSize(Toolkit.getDefaultToolkit().getScreenSize());
	}

	/**
	 * Forwards to the Compressor, which records the file as the input and shows it in the source
	 * viewer; call it before Go is pressed.
	 */
	public void setInputData(DataFile data)
	{
		compressor.setData(data);
	}

	public void actionPerformed(ActionEvent ae)
	{
		String command = ae.getActionCommand();
	}

	protected byte[] createBimFoldlet(BufferedImage bim)
	{
		System.out.println("Create Bim Foldlet...");
		return new byte[bim.getWidth() * bim.getHeight()];
	}

	/**
	 * Runs entropyMap over eight parameter sets: block sizes of 16 then 8 cells, cell sizes 4 down
	 * to 1, and padding 4. Each set's ratio map and direction map fill two consecutive slots of
	 * sarx. Both maps and the unchanged input are written as DICOM files named after the block,
	 * cell and padding sizes, so the first ratio map is imax-16-4-4.dcm. The result viewer
	 * refreshes after each set, and the first ratio map is returned.
	 */
	protected short[] createShortFoldlet(short[] sar, int width, int height)
	{
		// Sized for 24 maps, but the loops fill two slots per set, sixteen in all; every slot is
		// wrapped and shown in the source viewer at the end.
		short[][] sarx = new short[24][];
		int ix = 0;
		String path = "/data1/entropy/";
		Vector xxxxx = new Vector();

		// The j loop runs only for j = 3, so padding is always 4, and 8 << y gives block sizes of
		// 16 then 8 cells.
		for (int y = 1; y >= 0; y--)
			for (int i = 3; i >= 0; i--)
				for (int j = 3; j < 4; j++)
				{
					// foo[0] is the normalised best-ratio map and foo[1] the map of winning
					// ordering codes.
					short[][] foo = entropyMap(sar, width, height, 8 << y, 8 << y, i+1, i+1, j+1);
					sarx[ix] = foo[0];
					DicomFile sa = new DicomFile(width, height);
					sa.setData(sarx[ix]);
					sa.path = path+"imax-"+(8 << y)+"-"+(i+1)+"-"+(j+1)+".dcm";
					try
					{
						// A failed write is only logged; the map is still added to the displayed
						// set.
						sa.flush();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					xxxxx.addElement(sa);

					sarx[ix+1] = foo[1];
					sa = new DicomFile(width, height);
					sa.setData(sarx[ix+1]);
					sa.path = path+"idirn-"+(8 << y)+"-"+(i+1)+"-"+(j+1)+".dcm";
					try
					{
						sa.flush();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					xxxxx.addElement(sa);

					sa = new DicomFile(width, height);
					sa.setData(sar);
					sa.path = path+"iact-"+(8 << y)+"-"+(i+1)+"-"+(j+1)+".dcm";
					try
					{
						sa.flush();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					xxxxx.addElement(sa);

					ix+=2;
					dest.setDataSet(xxxxx, true, null);
				}

		Vector yyyyy = new Vector();
		for (int i = 0; i < sarx.length; i++)
		{
			DicomFile sa = new DicomFile(width, height);
			sa.setData(sarx[i]);
			yyyyy.addElement(sa);
		}
		src.setDataSet(yyyyy, true, null);
		return sarx[0];
	}

	/**
	 * Greedy search for a chain of folds. Each pass tries every horizontal and vertical fold
	 * offset with slopes -1, 0 and 1, encodes each candidate as JPEG 2000, and keeps the one with
	 * the highest ratio of raw bytes to encoded bytes. If any candidate beats the best ratio so
	 * far, that fold is applied to sar and shown in the result viewer, and the next pass searches
	 * folds of the folded data. The loop ends after a pass with no improvement, and the last
	 * folded array is returned.
	 */
	protected short[] createFoldlet(short[] sar, int width, int height)
	{
		System.out.println("create foldlet for "+width+","+height);

		boolean improvement = true;
		int bhx = 0;
		int bhs = 0;
		int bvx = 0;
		int bvs = 0;
		double best = 0;
		boolean doHz = true;
		int foldCount = 0;

		// bim holds a 16-bit grey raster whose backing array is iar, so copying a candidate into
		// iar and calling setData loads it into the image without per-pixel calls.
		BufferedImage bim = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		DataBufferUShort db = new DataBufferUShort(width * height);
		short[] iar = db.getData();
		WritableRaster wr = Raster.createPackedRaster(db, width, height, 16, null);

		while (improvement)
		{
			// best is not reset between passes, so a new fold must beat the ratio of the fold
			// already applied.
			improvement = false;

			System.out.println("Trying Hz...");

			// Horizontal candidates take fold offsets 0 to width/2 inclusive, each with slopes -1,
			// 0 and 1.
			for (int y = 0; y < width/2 + 1; y++)
			{
				for (int x = -1; x < 2; x++)
				{
					// An offset or slope that pushes an index past a single wrap throws; the
					// candidate is logged as a crash and skipped.
					try
					{
						System.arraycopy(doHzFold(sar, width, height, y, x), 0, iar, 0, width*height);
						bim.setData(wr);
						// Ratio example: a 512 by 512 frame is 524288 raw bytes, so an encoding of
						// 131072 bytes scores 4.0.
						double cr = (double)(width*height*2)/JPegDataFile.createJPeg2000(bim, true, 16.0).length;
						if (cr > best)
						{
							improvement = true;
							best = cr;
							bhx = y;
							bhs = x;
							doHz = true;
							System.out.println("Better Hz Fold @ "+bhx+","+bhs+"="+best);
						}
					}
					catch (Exception e)
					{
						System.out.println("Crash HZ @ "+y+","+x);
					}
				}
			}

			System.out.println("Trying Vt...");

			// Vertical candidates take offsets 0 to height/2 inclusive and the same three slopes.
			for (int x = 0; x < height/2 + 1; x++)
			{
				for (int y = -1; y < 2; y++)
				{
					try
					{
						System.arraycopy(doVtFold(sar, width, height, x, y), 0, iar, 0, width*height);
						bim.setData(wr);
						double cr = (double)(width*height*2)/JPegDataFile.createJPeg2000(bim, true, 16.0).length;

						if (cr > best)
						{
							improvement = true;
							best = cr;
							bvx = x;
							bvs = y;
							doHz = false;
							System.out.println("Better Vt Fold @ "+bvx+","+bvs+"="+best);
						}
					}
					catch (Exception e)
					{
						System.out.println("Crash VT @ "+x+","+y);
					}
				}
			}

			// doHz records which loop produced the last improvement. Both loops compare against
			// the same best, so that direction holds the overall winner.
			if (improvement)
			{
				foldCount++;
				if (doHz)
				{
					System.out.println("Best Fold["+foldCount+"] is Hz @ "+bhx+","+bhs+"="+best);
					// Folds accumulate: the next pass starts from this result rather than from the
					// input.
					sar = doHzFold(sar, width, height, bhx, bhs);
				}
				else
				{
					System.out.println("Best Fold["+foldCount+"] is Vt @ "+bvx+","+bvs+"="+best);
					sar = doVtFold(sar, width, height, bvx, bvs);
				}

				DicomFile sa = new DicomFile(width, height);
				sa.setData(sar);
				Vector xxxxx = new Vector();
				xxxxx.addElement(sa);
				dest.setDataSet(xxxxx, true, null);
			}
		}

		System.out.println("All done at "+best);

		return sar;
	}

	/**
	 * Rebuilds each row from column pairs that mirror around column ioff + width/2. For step x the
	 * host column lies x + 1 left of the fold line and the pair column x right of it, and the two
	 * are written side by side. The host is read from row y + slope*x and the pair from row y -
	 * slope*x, so a non-zero slope folds along a slanted line. Example with width 8, ioff 0 and
	 * slope 0: row 1 2 3 4 5 6 7 8 becomes 4 5 3 6 2 7 1 8.
	 */
	protected short[] doHzFold(short[] sarx, int width, int height, int ioff, int slope)
	{
		// Horizontal Fold [1234][5678] -> [host][pair]
		int ix = 0;
		// Each row writes 2*(width/2) entries, so for an odd width the last height entries of sar
		// keep their default of zero.
		short[] sar = new short[width*height];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width/2; x++)
			{
				int hostx = ioff + (width/2 - (x+1));
				// Each wrap adds or subtracts one width, which keeps the index in range only while
				// the overshoot is less than one image width.
				if (hostx < 0)
					hostx += width;
				else if (hostx >= width)
					hostx -= width;

				int pairx = ioff + (width/2 + x);
				if (pairx < 0)
					pairx += width;
				else if (pairx >= width)
					pairx -= width;

				int py = y + slope*x;
				if (py < 0)
					py += height;
				else if (py >= height)
					py -= height;

				sar[ix++] = sarx[py*width + hostx];

				py = y - slope*x;
				if (py < 0)
					py += height;
				else if (py >= height)
					py -= height;

				sar[ix++] = sarx[py*width + pairx];
			}
		}
		return sar;
	}

	/**
	 * Column counterpart of doHzFold. For each column, the rows mirrored around row ioff +
	 * height/2 are written host then pair, with the host read from column x + slope*y and the pair
	 * from column x - slope*y. The output runs column after column, so a column a b c d with ioff
	 * 0 and slope 0 yields b c a d as four consecutive entries.
	 */
	protected short[] doVtFold(short[] sarx, int width, int height, int ioff, int slope)
	{
		// Vertical Fold [12][34][56][78] -> [host][pair]
		int ix = 0;
		short[] sar = new short[width*height];
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height/2; y++)
			{
				int hosty = ioff + (height/2 - (y+1));
				if (hosty < 0)
					hosty += height;
				else if (hosty >= height)
					hosty -= height;

				int pairy = ioff + (height/2 + y);
				if (pairy < 0)
					pairy += height;
				else if (pairy >= height)
					pairy -= height;

				int px = x + slope*y;
				if (px < 0)
					px += width;
				else if (px >= width)
					px -= width;

				sar[ix++] = sarx[hosty*width + px];

				px = x - slope*y;
				if (px < 0)
					px += width;
				else if (px >= width)
					px -= width;

				sar[ix++] = sarx[pairy*width + px];
			}
		}
		return sar;
	}

	/**
	 * Scores eight pixel orderings of the neighbourhood around every pixel. The inner block is
	 * dimx by dimy cells of cellw by cellh pixels, and the padded block adds pad cells to each
	 * dimension. Map [0] ends up holding the best ratio rescaled to 0..16384 across the image. Map
	 * [1] holds (winning code + 1) * 2048, so codes 0 to 7 show as 2048 to 16384.
	 */
	protected short[][] entropyMap(short[] sarx, int width, int height, int dimx, int dimy, int cellw, int cellh, int pad)
	{
		// For each pixel, picks the tessalation that run-length encodes best and records its ratio and index
		short[][] sar = new short[2][width*height];
		// Wraps the two output maps so the source viewer shows them filling in row by row.
		Vector xxxxx = new Vector();
		for (int i = 0; i < sar.length; i++)
		{
			DicomFile sa = new DicomFile(width, height);
			sa.setData(sar[i]);
			xxxxx.addElement(sa);
		}

		// Padded block size in cells; e.g. dimx 16 and pad 4 with 4-pixel cells give an
		// 80-pixel-wide padded block around a 64-pixel inner block.
		int padw = (dimx + pad);
		int padh = (dimy + pad);
		// Code 4 selects raster row order, so the padded block is read cell row by cell row.
		int[] padLut = makeTessalationLut(4, cellw*padw, cellh*padh, cellw, cellh, padw, padh);
		int[][] tlut = new int[8][];
		// Each of the eight tables should list every index of its block exactly once; any
		// out-of-range entry, or any index counted other than once, is printed as a diagnostic.
		for (int tx = 0; tx < tlut.length; tx++)
		{
			tlut[tx] = makeTessalationLut(tx, cellw*dimx, cellw*dimy, cellw, cellh, dimx, dimy);
			int[] counts = new int[tlut[tx].length];
			for (int i = 0; i < counts.length; i++)
				if (tlut[tx][i] >= 0 && tlut[tx][i] < counts.length)
					counts[tlut[tx][i]]++;
				else
					System.out.println("Aaaah Range["+tx+"]["+i+"]="+tlut[tx][i]);
			for (int i = 0; i < counts.length; i++)
				if (counts[i] != 1)
					System.out.println("Aaaah Count["+tx+"]["+i+"]="+counts[i]);
		}

		double[] ratio = new double[width*height];
		// Working copy that doTessalation writes the winning orderings into; the input array
		// itself is left unchanged.
		short[] tessx = sarx.clone();
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int bt = 0;
				double br = 0;
				short[] bar = null;
				// Reads the padded neighbourhood centred on (x, y), wrapping at the edges. Its
				// margin keeps this order while the inner region is overwritten for each
				// candidate.
				short[] foo = tessalation(padLut, sarx, width, height, x, y, cellw*padw, cellh*padh);
				for (int t = 0; t < tlut.length; t++)
				{
					short[] sbar = tessalation(tlut[t], sarx, width, height, x, y, cellw*dimx, cellh*dimy);

					// Copies each row of the reordered inner block into foo, pad rows down and pad
					// pixels in, using the padded block width as the row stride.
					for (int py = 0; py < dimy*cellh; py++)
						System.arraycopy(sbar, py*dimx*cellw, foo, (pad+py)*padw*cellw + pad, dimx*cellw);

					try
					{
						byte[] rar = doRLE(foo);
						// Ratio is raw bytes, two per sample, over RLE bytes; only the length of
						// doRLE's result is used.
						double rr = (foo.length*2)/(double)rar.length;
						if (rr > br)
						{
							br = rr;
							bt = t;
							bar = sbar;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// An encoding failure abandons the scan and returns the maps as filled so
						// far.
						return sar;
					}
					doTessalation(bar, tessx, width, height, x, y, cellw*dimx, cellh*dimy);
					ratio[y*width + x] = br;
					// Provisional ratio scaled by 1024; the loop after the scan overwrites map [0]
					// with the normalised value.
					sar[0][y*width + x] = (short)(br*1024);
					sar[1][y*width + x] = (short)((bt+1)*2048);
				}
			}
			src.setDataSet(xxxxx, true, null);
		}

		// Rescales to 0..16384: with min 2.0 and max 6.0, a ratio of 4.0 becomes 8192. If every
		// ratio is equal, the division is 0/0, the NaN casts to 0 and the whole map is zero.
		double min = ratio[0], max = ratio[0];
		for (int i = 1; i < ratio.length; i++) {
			if (ratio[i] < min)
				min = ratio[i];
			else if (ratio[i] > max)
				max = ratio[i];
		}
		for (int i = 0; i < ratio.length; i++)
			sar[0][i] = (short)(((ratio[i]-min)*16384.0)/(max-min));
		src.setDataSet(xxxxx, true, null);
		return sar;
	}

	/**
	 * Builds 16 spirals of single-pixel cells, one starting at each point of a 4 by 4 grid whose
	 * top-left corner is one pixel up and left of the image centre, and shows them all in the
	 * source viewer. Returns the spiral started at (width/2 + 2, height/2 + 2), the last one
	 * built.
	 */
	protected short[] bestChiralSpiral(short[] sarx, int width, int height)
	{
		Vector xxxxx = new Vector();
		short[] sar = null;
		int cy = height/2 - 1;
		int cx = width/2 - 1;
		for (int py = 0; py < 4; py++)
			for (int px = 0; px < 4; px++)
			{
				sar = spiral(sarx, width, height, cx + px, cy + py, 1, 1);
				DicomFile df = new DicomFile(width, height);
				df.setData(sar);
				xxxxx.addElement(df);
			}
		src.setDataSet(xxxxx, true, null);
		return sar;
	}

	/**
	 * Coarse-to-fine search for the spiral centre that gzips best. The window starts as the whole
	 * image, and its 4 by 4 candidate centres sit at 1/8, 3/8, 5/8 and 7/8 of its width and
	 * height. The best candidate becomes the centre and the window halves around it. The loop
	 * stops once either side falls below min. Example: a 512 by 512 image is searched with windows
	 * of 512, 256, 128, 64, 32 and 16, six rounds of 16 candidates.
	 */
	protected short[] createSpiralFoldlet(short[] sarx, int width, int height)
	{
		int sw = width;
		int sh = height;
		int sx = 0;
		int sy = 0;
		int min = 16;
		int cx = width/2, cy = height/2;
		while (sw >= min && sh >= min)
		{
			int[] afx = new int[4];
			// For a 512-pixel window at sx 0 the candidate columns are 64, 192, 320 and 448.
			afx[0] = sx + sw/8;
			afx[1] = afx[0] + sw/4;
			afx[2] = afx[1] + sw/4;
			afx[3] = afx[2] + sw/4;
			int[] afy = new int[4];
			afy[0] = sy + sh/8;
			afy[1] = afy[0] + sh/4;
			afy[2] = afy[1] + sh/4;
			afy[3] = afy[2] + sh/4;

			int bi = getBestFoldlet(sarx, width, height, afx, afy);
			// getBestFoldlet numbers candidates row by row, so index 6 means column 2 of row 1.
			int px = bi % afx.length;
			int py = bi / afx.length;

			cx = afx[px];
			cy = afy[py];

			sw /= 2;
			sh /= 2;
			// The new window origin keeps the chosen centre in its middle; it may go negative, and
			// the spiral walk wraps such coordinates.
			sx = cx - sw/2;
			sy = cy - sh/2;
		}
		System.out.println("Best Fold @ "+cx+","+cy);
		// cx, cy hold the last chosen centre, or the image centre if the image was smaller than
		// min and no round ran.
		return spiral(sarx, width, height, cx, cy, CELLW, CELLH);
	}

	/**
	 * Scores every pairing of afx and afy as a spiral centre by gzip ratio, two bytes per pixel
	 * over compressed length, and returns the winner's row-major index. The threshold starts at 1,
	 * so only candidates that actually shrink the data can win, and -1 is returned if none does. A
	 * compression error is printed and its candidate skipped.
	 */
	protected int getBestFoldlet(short[] sarx, int width, int height, int[] afx, int[] afy)
	{
		int ns = 0;
		int bs = -1;
		double ratio = 1;
		for (int py = 0; py < afy.length; py++)
			for (int px = 0; px < afx.length; px++)
			{
				short[] sar = spiral(sarx, width, height, afx[px], afy[py], CELLW, CELLH);
				try
				{
					MemoryOutputStream mos = new MemoryOutputStream();
					OutputStream os = new GZIPOutputStream(mos);
					os.write(ImageFile.doShortsToBytes(sar));
					os.flush();
					os.close();
					// Example: a 256 by 256 spiral is 131072 raw bytes, so a gzip output of 65536
					// bytes scores 2.0.
					double cr = (double)(width*height*2)/mos.getOutput().length;
					if (cr > ratio)
					{
						ratio = cr;
						bs = ns;
						System.out.println("Fold["+px+","+py+"]="+ratio);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				ns++;
			}
		return bs;
	}

	/**
	 * Full-image walk: count is every pixel, the first leg heads east, and legs turn in strict
	 * order.
	 */
	private short[] spiral(short[] bigArray, int width, int height, int px, int py, int cx, int cy)
	{
		return spiral(bigArray, width, height, px, py, cx, cy, width*height, EAST, true);
	}

	/**
	 * Index-table form of the spiral walk over px by py cells of sx by sy pixels, with row stride
	 * width and no wrapping. It starts at the middle cell ((px-1)/2, (py-1)/2). Each leg runs
	 * until it passes its bound, then pushes that bound out by one cell. Strict mode turns east,
	 * south, west, north, otherwise west, south, east, north. East and west legs list a cell
	 * column by column, north and south legs row by row, and output stops at px*py*sx*sy entries.
	 */
	protected static int[] spiralLut(int width, int height, int sx, int sy, int px, int py, int cdir, boolean doStrict)
	{
		int x = (px-1)/2*sx;
		int y = (py-1)/2*sy;
		int ix = 0;
		int xmin = x - sx;
		int xmax = x + sx;
		int ymin = y - sy;
		int ymax = y + sy;

		int[] lut = new int[px*py*sx*sy];
		while (ix < lut.length)
		{
			// doStrict picks the turn order; a leg ends at its bound check rather than after a
			// fixed length.
			if (doStrict)
			{
				/***** EAST *****/
				if (ix > 0 || cdir == EAST)
				{
					while (x <= xmax && ix < lut.length)
					{
						for (int dx = 0; dx < sx; dx++)
						{
							int px2 = x + dx;
							for (int dy = 0; dy < sy; dy++)
							{
								int py2 = y + dy;
								if (ix < lut.length)
									lut[ix++] = py2*width + px2;
							}
						}
						x += sx;
					}
					// Pushes the east bound out one cell, steps back onto the last cell listed,
					// and moves down one cell to begin the south leg.
					xmax += sx;
					x -= sx;
					y += sy;
				}

				/***** SOUTH *****/
				if (ix > 0 || cdir == SOUTH)
				{
					while (y <= ymax && ix < lut.length)
					{
						for (int dy = 0; dy < sy; dy++)
						{
							int py2 = y + dy;
							for (int dx = 0; dx < sx; dx++)
							{
								int px2 = x + dx;
								if (ix < lut.length)
									lut[ix++] = py2*width + px2;
							}
						}
						y += sy;
					}
					// After the south leg, steps left one cell and back up onto the last row
					// listed, ready for the west leg.
					ymax += sy;
					x -= sx;
					y -= sy;
				}

				/***** WEST *****/
				if (ix > 0 || cdir == WEST)
				{
					while (x >= xmin && ix < lut.length)
					{
						for (int dx = 0; dx < sx; dx++)
						{
							int px2 = x + dx;
							for (int dy = 0; dy < sy; dy++)
							{
								int py2 = y + dy;
								if (ix < lut.length)
									lut[ix++] = py2*width + px2;
							}
						}
						x -= sx;
					}
					// Steps back right onto the last cell listed and up one row to begin the north
					// leg.
					xmin -= sx;
					x += sx;
					y -= sy;
				}

				/***** NORTH *****/
				if (ix > 0 || cdir == NORTH)
				{
					while (y >= ymin && ix < lut.length)
					{
						for (int dy = 0; dy < sy; dy++)
						{
							int py2 = y + dy;
							for (int dx = 0; dx < sx; dx++)
							{
								int px2 = x + dx;
								if (ix < lut.length)
									lut[ix++] = py2*width + px2;
							}
						}
						y -= sy;
					}
					// Steps right one cell and back down onto the last row listed, ready for the
					// next east leg.
					ymin -= sy;
					x += sx;
					y += sy;
				}
			}
			else
			{
				/***** WEST *****/
				if (ix > 0 || cdir == WEST)
				{
					// Non-strict order turns the other way: with rows growing downward, strict
					// turns clockwise and this turns counter-clockwise.
					while (x >= xmin && ix < lut.length)
					{
						for (int dx = 0; dx < sx; dx++)
						{
							int px2 = x + dx;
							for (int dy = 0; dy < sy; dy++)
							{
								int py2 = y + dy;
								if (ix < lut.length)
									lut[ix++] = py2*width + px2;
							}
						}
						x -= sx;
					}
					xmin -= sx;
					x += sx;
					y += sy;
				}

				/***** SOUTH *****/
				if (ix > 0 || cdir == SOUTH)
				{
					while (y <= ymax && ix < lut.length)
					{
						for (int dy = 0; dy < sy; dy++)
						{
							int py2 = y + dy;
							for (int dx = 0; dx < sx; dx++)
							{
								int px2 = x + dx;
								if (ix < lut.length)
									lut[ix++] = py2*width + px2;
							}
						}
						y += sy;
					}
					ymax += sy;
					x += sx;
					y -= sy;
				}

				/***** EAST *****/
				if (ix > 0 || cdir == EAST)
				{
					while (x <= xmax && ix < lut.length)
					{
						for (int dx = 0; dx < sx; dx++)
						{
							int px2 = x + dx;
							for (int dy = 0; dy < sy; dy++)
							{
								int py2 = y + dy;
								if (ix < lut.length)
									lut[ix++] = py2*width + px2;
							}
						}
						x += sx;
					}
					xmax += sx;
					x -= sx;
					y -= sy;
				}

				/***** NORTH *****/
				if (ix > 0 || cdir == NORTH)
				{
					while (y >= ymin && ix < lut.length)
					{
						for (int dy = 0; dy < sy; dy++)
						{
							int py2 = y + dy;
							for (int dx = 0; dx < sx; dx++)
							{
								int px2 = x + dx;
								if (ix < lut.length)
									lut[ix++] = py2*width + px2;
							}
						}
						y -= sy;
					}
					ymin -= sy;
					x -= sx;
					y += sy;
				}
			}
		}
		return lut;
	}

	/**
	 * Reads count pixels in spiral order from (px, py) with cx by cy cells, wrapping coordinates
	 * once at the edges. A worked walk with 1 by 1 cells from the origin in strict order visits
	 * (0,0), (1,0), (1,1), (0,1), (-1,1), (-1,0), (-1,-1), (0,-1) and (1,-1), so the first nine
	 * reads cover the 3 by 3 square. West and north legs read a cell's columns or rows in reverse.
	 * Every loop stops once ix reaches count, so count may be smaller than the image.
	 */
	private short[] spiral(short[] bigArray, int width, int height, int px, int py, int cx, int cy, int count, int cdir, boolean doStrict)
	{
		int ix = 0;
		int x = px, y = py;
		int xmin = x - cx;
		int xmax = x + cx;
		int ymin = y - cy;
		int ymax = y + cy;

		short[] sar = new short[count];
		while (ix < sar.length)
		{
			if (doStrict)
			{
				/***** EAST *****/
				if (ix > 0 || cdir == EAST)
				{
					while (x <= xmax && ix < sar.length)
					{
						for (int dx = 0; dx < cx; dx++)
						{
							int px2 = x + dx;
							// A single wrap keeps indices valid only while the walk stays within
							// one image width or height beyond an edge.
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix < sar.length)
								{
									sar[ix++] = bigArray[py2*width + px2];
								}
							}
						}
						x += cx;
					}
					xmax += cx;
					x -= cx;
					y += cy;
				}

				/***** SOUTH *****/
				if (ix > 0 || cdir == SOUTH)
				{
					while (y <= ymax && ix < sar.length)
					{
						for (int dy = 0; dy < cy; dy++)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix < sar.length)
									sar[ix++] = bigArray[py2*width + px2];
							}
						}
						y += cy;
					}
					ymax += cy;
					x -= cx;
					y -= cy;
				}

				/***** WEST *****/
				if (ix > 0 || cdir == WEST)
				{
					while (x >= xmin && ix < sar.length)
					{
						for (int dx = cx - 1; dx >= 0; dx--)
						{
							int px2 = x + dx;
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix < sar.length)
									sar[ix++] = bigArray[py2*width + px2];
							}
						}
						x -= cx;
					}
					xmin -= cx;
					x += cx;
					y -= cy;
				}

				/***** NORTH *****/
				if (ix > 0 || cdir == NORTH)
				{
					while (y >= ymin && ix < sar.length)
					{
						for (int dy = cy - 1; dy >= 0; dy--)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix < sar.length)
									sar[ix++] = bigArray[py2*width + px2];
							}
						}
						y -= cy;
					}
					ymin -= cy;
					x += cx;
					y += cy;
				}
			}
			else
			{
				/***** WEST *****/
				if (ix > 0 || cdir == WEST)
				{
					while (x >= xmin && ix < sar.length)
					{
						for (int dx = cx - 1; dx >= 0; dx--)
						{
							int px2 = x + dx;
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix < sar.length)
									sar[ix++] = bigArray[py2*width + px2];
							}
						}
						x -= cx;
					}
					xmin -= cx;
					x += cx;
					y -= cy;
				}

				/***** SOUTH *****/
				if (ix > 0 || cdir == SOUTH)
				{
					while (y <= ymax && ix < sar.length)
					{
						for (int dy = 0; dy < cy; dy++)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix < sar.length)
									sar[ix++] = bigArray[py2*width + px2];
							}
						}
						y += cy;
					}
					ymax += cy;
					x += cx;
					y -= cy;
				}

				/***** EAST *****/
				if (ix > 0 || cdir == EAST)
				{
					while (x <= xmax && ix < sar.length)
					{
						for (int dx = 0; dx < cx; dx++)
						{
							int px2 = x + dx;
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix < sar.length)
									sar[ix++] = bigArray[py2*width + px2];
							}
						}
						x += cx;
					}
					xmax += cx;
					x -= cx;
					y += cy;
				}

				/***** NORTH *****/
				if (ix > 0 || cdir == NORTH)
				{
					while (y >= ymin && ix < sar.length)
					{
						for (int dy = cy - 1; dy >= 0; dy--)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix < sar.length)
									sar[ix++] = bigArray[py2*width + px2];
							}
						}
						y -= cy;
					}
					ymin -= cy;
					x -= cx;
					y += cy;
				}
			}
		}
		return sar;
	}

	/**
	 * Follows the same walk and wrapping as spiral, but only counts how many of the first count
	 * pixels visited hold zero; sar is allocated only to bound the walk. ix is bumped inside the
	 * test, so once it passes count, every remaining loop condition fails and the walk ends.
	 */
	private int getUnmappedSpiralArea(short[] bigArray, int width, int height, int px, int py, int cx, int cy, int count, int cdir, boolean doStrict)
	{
		int ix = 0;
		int x = px, y = py;
		int xmin = x - cx;
		int xmax = x + cx;
		int ymin = y - cy;
		int ymax = y + cy;

		int unmapped = 0;
		short[] sar = new short[count];
		while (ix < sar.length)
		{
			if (doStrict)
			{
				/***** EAST *****/
				if (ix > 0 || cdir == EAST)
				{
					while (x <= xmax && ix < sar.length)
					{
						for (int dx = 0; dx < cx; dx++)
						{
							int px2 = x + dx;
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix++ < sar.length)
									if (bigArray[py2*width + px2] == 0)
										unmapped++;
							}
						}
						x += cx;
					}
					xmax += cx;
					x -= cx;
					y += cy;
				}

				/***** SOUTH *****/
				if (ix > 0 || cdir == SOUTH)
				{
					while (y <= ymax && ix < sar.length)
					{
						for (int dy = 0; dy < cy; dy++)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix++ < sar.length)
									if (bigArray[py2*width + px2] == 0)
										unmapped++;
							}
						}
						y += cy;
					}
					ymax += cy;
					x -= cx;
					y -= cy;
				}

				/***** WEST *****/
				if (ix > 0 || cdir == WEST)
				{
					while (x >= xmin && ix < sar.length)
					{
						for (int dx = cx - 1; dx >= 0; dx--)
						{
							int px2 = x + dx;
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix++ < sar.length)
									if (bigArray[py2*width + px2] == 0)
										unmapped++;
							}
						}
						x -= cx;
					}
					xmin -= cx;
					x += cx;
					y -= cy;
				}

				/***** NORTH *****/
				if (ix > 0 || cdir == NORTH)
				{
					while (y >= ymin && ix < sar.length)
					{
						for (int dy = cy - 1; dy >= 0; dy--)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix++ < sar.length)
									if (bigArray[py2*width + px2] == 0)
										unmapped++;
							}
						}
						y -= cy;
					}
					ymin -= cy;
					x += cx;
					y += cy;
				}
			}
			else
			{
				/***** WEST *****/
				if (ix > 0 || cdir == WEST)
				{
					while (x >= xmin && ix < sar.length)
					{
						for (int dx = cx - 1; dx >= 0; dx--)
						{
							int px2 = x + dx;
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix++ < sar.length)
									if (bigArray[py2*width + px2] == 0)
										unmapped++;
							}
						}
						x -= cx;
					}
					xmin -= cx;
					x += cx;
					y += cy;
				}

				/***** SOUTH *****/
				if (ix > 0 || cdir == SOUTH)
				{
					while (y <= ymax && ix < sar.length)
					{
						for (int dy = 0; dy < cy; dy++)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix++ < sar.length)
									if (bigArray[py2*width + px2] == 0)
										unmapped++;
							}
						}
						y += cy;
					}
					ymax += cy;
					x += cx;
					y -= cy;
				}

				/***** EAST *****/
				if (ix > 0 || cdir == EAST)
				{
					while (x <= xmax && ix < sar.length)
					{
						for (int dx = 0; dx < cx; dx++)
						{
							int px2 = x + dx;
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix++ < sar.length)
									if (bigArray[py2*width + px2] == 0)
										unmapped++;
							}
						}
						x += cx;
					}
					xmax += cx;
					x -= cx;
					y -= cy;
				}

				/***** NORTH *****/
				if (ix > 0 || cdir == NORTH)
				{
					while (y >= ymin && ix < sar.length)
					{
						for (int dy = cy - 1; dy >= 0; dy--)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix++ < sar.length)
									if (bigArray[py2*width + px2] == 0)
										unmapped++;
							}
						}
						y -= cy;
					}
					ymin -= cy;
					x -= cx;
					y += cy;
				}
			}
		}
		return unmapped;
	}

	/**
	 * Adds inc to every pixel the spiral walk visits, in the same order and with the same wrapping
	 * as spiral, stopping after count visits. Sums wrap as short arithmetic, and a pixel visited
	 * twice gets 2*inc.
	 */
	private void incSpiralMap(short[] bigArray, int width, int height, int px, int py, int cx, int cy, int count, int cdir, boolean doStrict, int inc)
	{
		int ix = 0;
		int x = px, y = py;
		int xmin = x - cx;
		int xmax = x + cx;
		int ymin = y - cy;
		int ymax = y + cy;

		while (ix < count)
		{
			if (doStrict)
			{
				/***** EAST *****/
				if (ix > 0 || cdir == EAST)
				{
					while (x <= xmax && ix < count)
					{
						for (int dx = 0; dx < cx; dx++)
						{
							int px2 = x + dx;
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix++ < count)
									bigArray[py2*width + px2] += inc;
							}
						}
						x += cx;
					}
					xmax += cx;
					x -= cx;
					y += cy;
				}

				/***** SOUTH *****/
				if (ix > 0 || cdir == SOUTH)
				{
					while (y <= ymax && ix < count)
					{
						for (int dy = 0; dy < cy; dy++)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix++ < count)
									bigArray[py2*width + px2] += inc;
							}
						}
						y += cy;
					}
					ymax += cy;
					x -= cx;
					y -= cy;
				}

				/***** WEST *****/
				if (ix > 0 || cdir == WEST)
				{
					while (x >= xmin && ix < count)
					{
						for (int dx = cx - 1; dx >= 0; dx--)
						{
							int px2 = x + dx;
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix++ < count)
									bigArray[py2*width + px2] += inc;
							}
						}
						x -= cx;
					}
					xmin -= cx;
					x += cx;
					y -= cy;
				}

				/***** NORTH *****/
				if (ix > 0 || cdir == NORTH)
				{
					while (y >= ymin && ix < count)
					{
						for (int dy = cy - 1; dy >= 0; dy--)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix++ < count)
									bigArray[py2*width + px2] += inc;
							}
						}
						y -= cy;
					}
					ymin -= cy;
					x += cx;
					y += cy;
				}
			}
			else
			{
				/***** WEST *****/
				if (ix > 0 || cdir == WEST)
				{
					while (x >= xmin && ix < count)
					{
						for (int dx = cx - 1; dx >= 0; dx--)
						{
							int px2 = x + dx;
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix++ < count)
									bigArray[py2*width + px2] += inc;
							}
						}
						x -= cx;
					}
					xmin -= cx;
					x += cx;
					y += cy;
				}

				/***** SOUTH *****/
				if (ix > 0 || cdir == SOUTH)
				{
					while (y <= ymax && ix < count)
					{
						for (int dy = 0; dy < cy; dy++)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix++ < count)
									bigArray[py2*width + px2] += inc;
							}
						}
						y += cy;
					}
					ymax += cy;
					x += cx;
					y -= cy;
				}

				/***** EAST *****/
				if (ix > 0 || cdir == EAST)
				{
					while (x <= xmax && ix < count)
					{
						for (int dx = 0; dx < cx; dx++)
						{
							int px2 = x + dx;
							if (px2 < 0)
								px2 += width;
							else if (px2 >= width)
								px2 -= width;
							for (int dy = 0; dy < cy; dy++)
							{
								int py2 = y + dy;
								if (py2 < 0)
									py2 += height;
								else if (py2 >= height)
									py2 -= height;
								if (ix++ < count)
									bigArray[py2*width + px2] += inc;
							}
						}
						x += cx;
					}
					xmax += cx;
					x -= cx;
					y -= cy;
				}

				/***** NORTH *****/
				if (ix > 0 || cdir == NORTH)
				{
					while (y >= ymin && ix < count)
					{
						for (int dy = cy - 1; dy >= 0; dy--)
						{
							int py2 = y + dy;
							if (py2 < 0)
								py2 += height;
							else if (py2 >= height)
								py2 -= height;
							for (int dx = 0; dx < cx; dx++)
							{
								int px2 = x + dx;
								if (px2 < 0)
									px2 += width;
								else if (px2 >= width)
									px2 -= width;
								if (ix++ < count)
									bigArray[py2*width + px2] += inc;
							}
						}
						y -= cy;
					}
					ymin -= cy;
					x -= cx;
					y += cy;
				}
			}
		}
	}

	/**
	 * Encodes the high bytes (shift 8) and the low bytes (shift 0) as two separate planes and
	 * returns an array whose length is their combined size; entropyMap reads only that length.
	 */
	protected byte[] doRLE(short[] sar)
	{
		byte[] bar = doRLE(sar, 8);
		byte[] sab = doRLE(sar, 0);
		return new byte[bar.length + sab.length];
	}

	/**
	 * Measures a PackBits-style encoding of one byte plane. A literal packet is a count byte
	 * followed by the bytes, and a run packet is a negated count followed by the repeated byte. A
	 * pending segment is flushed once it reaches 128 samples. Packets are gathered in a vector,
	 * and their total length plus two sizes the returned array.
	 */
	protected byte[] doRLE(short[] sar, int shift)
	{
		int ix = 0;
		int cx = 0;
		int dupe = 0;
		short prev = 0;

		Vector xxxxx = new Vector();
		while (ix + cx < sar.length)
		{
			// Reduces the sample at ix + cx to the selected byte; ix marks the first unflushed
			// sample and cx counts the samples read since then.
			short val = (short)((sar[ix + cx++] >> shift) & 0xff);
			if (cx == 1)
			{
				prev = val;
				continue;
			}
			if (val == prev)
			{
				if (dupe > 0 || cx == 1)
				{
					dupe++;
					continue;
				}
				// dump pure local
				byte[] bar = new byte[cx];
				bar[0] = (byte)(cx - 1);
				int bx = 1;
				for (int i = ix; i < ix + (cx-1); i++)
					bar[bx++] = (byte)((sar[i] >> shift) & 0xff);
				xxxxx.addElement(bar);
				ix += cx-1;
				dupe = 1;
				cx = 2;
			}
			else if (dupe > 0)
			{
				// dump run
				byte[] bar = new byte[2];
				bar[0] = (byte)(-dupe & 0xff);
				bar[1] = (byte)(prev);
				xxxxx.addElement(bar);
				ix += cx-1;
				dupe = 0;
				cx = 1;
			}
			// Segment limit: flush whatever is pending, then restart with an empty segment just
			// past it.
			if (cx == 128)
			{
				if (dupe > 0)
				{
					// dump run
					byte[] bar = new byte[2];
					bar[0] = (byte)(-127 & 0xff);
					bar[1] = (byte)(prev);
					xxxxx.addElement(bar);
				}
				else
				{
					// dump pure local
					byte[] bar = new byte[129];
					bar[0] = 0;
					for (int i = 0; i < 128; i++)
						bar[i+1] = (byte)((sar[i + ix] >> shift) & 0xff);
					xxxxx.addElement(bar);
				}
				ix = ix + cx;
				cx = 0;
				dupe = 0;
				continue;
			}
			prev = val;
		}
		// Flushes the last segment, as a run if one was open and otherwise as literals.
		if (cx > 0)
		{
			if (dupe > 0)
			{
				// dump run
				byte[] bar = new byte[2];
				bar[0] = (byte)(-dupe & 0xff);
				bar[1] = (byte)(prev);
				xxxxx.addElement(bar);
			}
			else
			{
				// dump pure local
				byte[] bar = new byte[cx];
				bar[0] = (byte)(cx - 1);
				int bx = 1;
				for (int i = ix; i < ix + (cx - 1); i++)
					bar[bx++] = (byte)((sar[i] >> shift) & 0xff);
				xxxxx.addElement(bar);
			}
		}
		int i = 0;
		for (int ix2 = 0; ix2 < xxxxx.size(); ix2++)
		{
			i += ((byte[])xxxxx.elementAt(ix2)).length;
		}

		return new byte[i+2];
	}

	/**
	 * Writes inlay back into dest row by row as a block cx pixels wide centred on (px, py),
	 * wrapping once at the edges. Example: cx 4 at px 0 starts at x = -2, which wraps to width -
	 * 2.
	 */
	protected void doTessalation(short[] inlay, short[] dest, int width, int height, int px, int py, int cx, int cy)
	{
		int stx = px - cx/2;
		int sty = py - cy/2;
		for (int i = 0; i < inlay.length; i++)
		{
			int x = stx + i % cx;
			if (x < 0)
				x += width;
			else if (x >= width)
				x -= width;
			int y = sty + i / cx;
			if (y < 0)
				y += height;
			else if (y >= height)
				y -= height;
			dest[y*width + x] = inlay[i];
		}
	}

	/**
	 * Gathers pixels in table order. Each entry is decoded as column entry % cx and row entry / cx
	 * of a cx by cy block centred on (px, py), then wrapped once. Example: with cx and cy 8, entry
	 * 9 reads pixel (px - 3, py - 3).
	 */
	protected short[] tessalation(int[] lut, short[] bigArray, int width, int height, int px, int py, int cx, int cy)
	{
		short[] dm = new short[lut.length];

		for (int i = 0; i < lut.length; i++)
		{
			int x = px + lut[i] % cx - cx/2 ;
			if (x < 0)
				x += width;
			else if (x >= width)
				x -= width;
			int y = py + lut[i]/cx - cy/2;
			if (y < 0)
				y += height;
			else if (y >= height)
				y -= height;

			dm[i] = bigArray[y*width + x];
		}

		return dm;
	}

	/**
	 * Same gather as above, but anchored at (px, py) rather than centred. Each sample is offset by
	 * mod[i] / (mod.length / 5) - 2.5, truncated toward zero. With 100 entries in mod, a value of
	 * 0 adds -2, 50 adds 0 and 99 adds 2. Samples are read as unsigned before the add and cast
	 * back to short.
	 */
	protected short[] tessalation(int[] lut, int[] mod, short[] bigArray, int width, int height, int px, int py, int cx, int cy)
	{
		short[] dm = new short[lut.length];
		double qty = 5;
		double qt = mod.length/qty;

		for (int i = 0; i < lut.length; i++)
		{
			int x = px + lut[i] % cx;
			if (x < 0)
				x += width;
			else if (x >= width)
				x -= width;
			int y = py + lut[i]/cx;
			if (y < 0)
				y += height;
			else if (y >= height)
				y -= height;

			dm[i] = (short)((bigArray[y*width + x]&0xffff) + (int)((mod[i]&0xffff)/qt - qty/2));
		}

		return dm;
	}

	/**
	 * Codes 0 and 1 are strict spirals starting east or south and reading sx*sy pixels; higher
	 * codes are raster orders with mode cdir - 2.
	 */
	protected short[] tessalation(int cdir, short[] bigArray, int width, int height, int px, int py, int cx, int cy, int sx, int sy)
	{
		if (cdir < 2)
			return spiral(bigArray, width, height, px, py, cx, cy, sx*sy, cdir, true);
		else
			return raster(bigArray, width, height, px, py, cx, cy, cdir-2, sx, sy);
	}

	/**
	 * Codes 0 to 3 are spirals starting in that direction over sx*sy*cx*cy pixels, and 4 and up
	 * are raster mode cdir - 4; here code 2 is still a spiral, unlike in tessalation.
	 */
	protected void incTessalation(int cdir, short[] bigArray, int width, int height, int px, int py, int cx, int cy, int sx, int sy, int inc)
	{
		if (cdir < 4)
			incSpiralMap(bigArray, width, height, px, py, cx, cy, sx*sy*cx*cy, cdir, true, inc);
		else
			incRaster(bigArray, width, height, px, py, cx, cy, cdir-4, sx, sy, inc);
	}

	/**
	 * Adds inc to every pixel of an sx by sy grid of cx by cy cells, visited in the same four
	 * orders as raster, wrapping once at the edges. In modes 0 and 2 the grid starts sx/2 cells
	 * left of and sy/2 cells above (px, py). Example: sx 4 and cx 8 cover columns px - 16 to px +
	 * 15.
	 */
	protected void incRaster(short[] bigArray, int width, int height, int px, int py, int cx, int cy, int mode, int sx, int sy, int inc)
	{
		if (mode == 0)
		{
			// cells row by row
			int x = px - (sx/2)*cx;
			int y = py - (sy/2)*cy;
			for (int dy = 0; dy < sy; dy++)
			{
				int xx = x;
				for (int dx = 0; dx < sx; dx++)
				{
					for (int i = 0; i < cy; i++)
					{
						int y2 = y + i;
						if (y2 < 0)
							y2 += height;
						else if (y2 >= height)
							y2 -= height;
						for (int j = 0; j < cx; j++)
						{
							int x2 = xx + j;
							if (x2 < 0)
								x2 += width;
							else if (x2 >= width)
								x2 -= width;
							bigArray[y2*width + x2] += inc;
						}
					}
					xx += cx;
				}
				y += cy;
			}
		}
		else if (mode == 1)
		{
			// cells along diagonals, starting at the east edge
			int xe = px + (sx/2)*cx;
			// Starting from the east-most cell column xe, diagonals step back one cell per outer
			// pass as far as xmin, so the last ones still reach into the grid.
			int xw = xe - (sx-1)*cx;
			int xmin =  xw - sx*cx;
			int yn = py - (sy/2)*cy;
			int ys = yn + (sy-1)*cy;
			for (int x = xe; x >= xmin; x -= cx)
			{
				int yy = yn;
				for (int xx = x; xx <= xe; xx += cx)
				{
					// Cells left of the grid or below its last row are skipped, trimming each
					// diagonal to the grid.
					if (xx >= xw && yy <= ys)
						for (int i = 0; i < cy; i++)
						{
							int y2 = yy + i;
							if (y2 < 0)
								y2 += height;
							else if (y2 >= height)
								y2 -= height;
							for (int j = 0; j < cx; j++)
							{
								int x2 = xx + j;
								if (x2 < 0)
									x2 += width;
								else if (x2 >= width)
									x2 -= width;
								bigArray[y2*width + x2] += inc;
							}
						}
					yy += cy;
				}
			}
		}
		else if (mode == 2)
		{
			// cells column by column
			int x = px - (sx/2)*cx;
			int y = py - (sy/2)*cy;
			for (int dx = 0; dx < sx; dx++)
			{
				int yy = y;
				for (int dy = 0; dy < sy; dy++)
				{
					for (int i = 0; i < cy; i++)
					{
						int y2 = yy + i;
						if (y2 < 0)
							y2 += height;
						else if (y2 >= height)
							y2 -= height;
						for (int j = 0; j < cx; j++)
						{
							int x2 = x + j;
							if (x2 < 0)
								x2 += width;
							else if (x2 >= width)
								x2 -= width;
							bigArray[y2*width + x2] += inc;
						}
					}
					yy += cy;
				}
				x += cx;
			}
		}
		else // mode == 3
		{
			// cells along diagonals, starting at the west edge
			int x0 = px - (sx/2)*cx;
			// x1 is the last cell column, and x2 lies sx cells beyond it, so diagonals starting
			// off the grid sweep back into its lower rows.
			int x1 = x0 + (sx-1)*cx;
			int x2 = x1 + (sx)*cx;
			int y0 = py - (sy/2)*cy;
			int y1 = y0 + (sy-1)*cy;
			for (int x = x0; x <= x2; x += cx)
			{
				int y = y0;
				for (int xx = x; xx >= x0; xx -= cx)
				{
					if (xx <= x1 && y <= y1)
						for (int i = 0; i < cy; i++)
						{
							int y2 = y + i;
							if (y2 < 0)
								y2 += height;
							else if (y2 >= height)
								y2 -= height;
							for (int j = 0; j < cx; j++)
							{
								int x3 = xx + j;
								if (x3 < 0)
									x3 += width;
								else if (x3 >= width)
									x3 -= width;
								bigArray[y2*width + x3] += inc;
							}
						}
					y += cy;
				}
			}
		}
	}

	/**
	 * Index-table form of the raster orders for px by py cells of sx by sy pixels, anchored at (0,
	 * 0) with row stride width and no wrapping; here sx, sy are cell sizes and px, py cell counts.
	 * Example, mode 0, width 4, 2 by 2 cells of 2 by 2 pixels: 0 1 4 5, 2 3 6 7, 8 9 12 13, 10 11
	 * 14 15.
	 */
	protected static int[] rasterLut(int width, int height, int sx, int sy, int mode, int px, int py)
	{
		int[] lut = new int[px*py*sx*sy];
		int ix = 0;

		if (mode == 0)
		{
			// cells row by row
			int y = 0;
			for (int dy = 0; dy < py; dy++)
			{
				int x = 0;
				for (int dx = 0; dx < px; dx++)
				{
					for (int i = 0; i < sy; i++)
					{
						int y2 = y + i;
						for (int j = 0; j < sx; j++)
						{
							int x2 = x + j;
							lut[ix++] = y2*width + x2;
						}
					}
					x += sx;
				}
				y += sy;
			}
		}
		else if (mode == 1)
		{
			// cells along diagonals, starting at the east edge
			int xe = (px-1)*sx;
			// Each diagonal starts on the top row and runs down-right, and each new one starts one
			// cell further left; with 2 by 2 single-pixel cells and width 2 the order is 1, 0, 3,
			// 2.
			int xw = 0;
			int xmin =  xw - (px-1)*sx;
			int yn = 0;
			int ys = yn + (py-1)*sy;
			for (int x = xe; x >= xmin; x -= sx)
			{
				int yy = yn;
				for (int xx = x; xx <= xe; xx += sx)
				{
					if (xx >= xw && yy <= ys)
						for (int i = 0; i < sy; i++)
						{
							int y2 = yy + i;
							for (int j = 0; j < sx; j++)
							{
								int x2 = xx + j;
								lut[ix++] = y2*width + x2;
							}
						}
					yy += sy;
				}
			}
		}
		else if (mode == 2)
		{
			// cells column by column
			int x = 0;
			for (int dx = 0; dx < px; dx++)
			{
				int yy = 0;
				for (int dy = 0; dy < py; dy++)
				{
					for (int i = 0; i < sy; i++)
					{
						int y2 = yy + i;
						for (int j = 0; j < sx; j++)
						{
							int x2 = x + j;
							lut[ix++] = y2*width + x2;
						}
					}
					yy += sy;
				}
				x += sx;
			}
		}
		else // mode == 3
		{
			// cells along diagonals, starting at the west edge
			int x0 = 0;
			// Each diagonal starts on the top row and runs down-left, and each new one starts one
			// cell further right; with the same 2 by 2 example the order is 0, 1, 2, 3.
			int x1 = x0 + (px-1)*sx;
			int x2 = x1 + (px)*sx;
			int y0 = 0;
			int y1 = y0 + (py-1)*sy;
			for (int x = x0; x <= x2; x += sx)
			{
				int y = y0;
				for (int xx = x; xx >= x0; xx -= sx)
				{
					if (xx <= x1 && y <= y1)
						for (int i = 0; i < sy; i++)
						{
							int y2 = y + i;
							for (int j = 0; j < sx; j++)
							{
								int x3 = xx + j;
								lut[ix++] = y2*width + x3;
							}
						}
					y += sy;
				}
			}
		}

		return lut;
	}

	/**
	 * Gathers an sx by sy grid of cx by cy cells around (px, py) into sx*sy*cx*cy samples. It uses
	 * the same four orders as rasterLut, but wraps coordinates once at the edges and reads each
	 * cell row by row.
	 */
	protected short[] raster(short[] bigArray, int width, int height, int px, int py, int cx, int cy, int mode, int sx, int sy)
	{
		short[] foo = new short[sx*sy*cx*cy];
		int ix = 0;

		if (mode == 0)
		{
			// cells row by row
			int x = px - (sx/2)*cx;
			// Mode 0 starts sx/2 cells left of and sy/2 cells above the centre.
			int y = py - (sy/2)*cy;
			for (int dy = 0; dy < sy; dy++)
			{
				int xx = x;
				for (int dx = 0; dx < sx; dx++)
				{
					for (int i = 0; i < cy; i++)
					{
						int y2 = y + i;
						if (y2 < 0)
							y2 += height;
						else if (y2 >= height)
							y2 -= height;
						for (int j = 0; j < cx; j++)
						{
							int x2 = xx + j;
							if (x2 < 0)
								x2 += width;
							else if (x2 >= width)
								x2 -= width;
							foo[ix++] = bigArray[y2*width + x2];
						}
					}
					xx += cx;
				}
				y += cy;
			}
		}
		else if (mode == 1)
		{
			// cells along diagonals, starting at the east edge
			int xe = px + (sx/2)*cx;
			int xw = xe - (sx-1)*cx;
			int xmin =  xw - sx*cx;
			int yn = py - (sy/2)*cy;
			int ys = yn + (sy-1)*cy;
			for (int x = xe; x >= xmin; x -= cx)
			{
				int yy = yn;
				for (int xx = x; xx <= xe; xx += cx)
				{
					if (xx >= xw && yy <= ys)
						for (int i = 0; i < cy; i++)
						{
							int y2 = yy + i;
							if (y2 < 0)
								y2 += height;
							else if (y2 >= height)
								y2 -= height;
							for (int j = 0; j < cx; j++)
							{
								int x2 = xx + j;
								if (x2 < 0)
									x2 += width;
								else if (x2 >= width)
									x2 -= width;
								foo[ix++] = bigArray[y2*width + x2];
							}
						}
					yy += cy;
				}
			}
		}
		else if (mode == 2)
		{
			// cells column by column
			int x = px - (sx/2)*cx;
			int y = py - (sy/2)*cy;
			for (int dx = 0; dx < sx; dx++)
			{
				int yy = y;
				for (int dy = 0; dy < sy; dy++)
				{
					for (int i = 0; i < cy; i++)
					{
						int y2 = yy + i;
						if (y2 < 0)
							y2 += height;
						else if (y2 >= height)
							y2 -= height;
						for (int j = 0; j < cx; j++)
						{
							int x2 = x + j;
							if (x2 < 0)
								x2 += width;
							else if (x2 >= width)
								x2 -= width;
							foo[ix++] = bigArray[y2*width + x2];
						}
					}
					yy += cy;
				}
				x += cx;
			}
		}
		else // mode == 3
		{
			// cells along diagonals, starting at the west edge
			int x0 = px - (sx/2)*cx;
			int x1 = x0 + (sx-1)*cx;
			int x2 = x1 + (sx)*cx;
			int y0 = py - (sy/2)*cy;
			int y1 = y0 + (sy-1)*cy;
			for (int x = x0; x <= x2; x += cx)
			{
				int y = y0;
				for (int xx = x; xx >= x0; xx -= cx)
				{
					if (xx <= x1 && y <= y1)
						for (int i = 0; i < cy; i++)
						{
							int y2 = y + i;
							if (y2 < 0)
								y2 += height;
							else if (y2 >= height)
								y2 -= height;
							for (int j = 0; j < cx; j++)
							{
								int x3 = xx + j;
								if (x3 < 0)
									x3 += width;
								else if (x3 >= width)
									x3 -= width;
								foo[ix++] = bigArray[y2*width + x3];
							}
						}
					y += cy;
				}
			}
		}

		return foo;
	}

	protected BufferedImage decodeFoldlet(byte[] bar)
	{
		return null;
	}

	/**
	 * Maps an ordering code to its table: 0 is a strict spiral from the east, 1 a non-strict
	 * spiral from the south, 2 and 3 the folded row and column orders, and 4 to 7 raster modes 0
	 * to 3. entropyMap builds codes 0 to 7.
	 */
	protected static int[] makeTessalationLut(int cdir, int width, int height, int sx, int sy, int px, int py)
	{
		if (cdir < 2)
			return spiralLut(width, height, sx, sy, px, py, cdir, cdir==0);
		else if (cdir < 4)
			return foldedLut(width, height, sx, sy, cdir-2, px, py);
		else
			return rasterLut(width, height, sx, sy, cdir-4, px, py);
	}

	/**
	 * Visits the cells of each cell row (mode 0) or cell column (otherwise) alternately from the
	 * two ends inward, so four cells give 0, 3, 1, 2 and five give 0, 4, 1, 3, 2. Each cell's
	 * pixels are listed row by row.
	 */
	private static int[] foldedLut(int width, int height, int sx, int sy, int mode, int px, int py)
	{
		int ix = 0;
		int[] lut = new int[px*py*sx*sy];
		if (mode == 0)
		{
			// rows folded: alternate cells from the left and right ends
			for (int y = 0; y < py*sy; y += sy)
			{
				int hx = 0, hx2 = (px-1)*sx;
				while (hx2 >= hx)
				{
					for (int sy2 = 0; sy2 < sy; sy2++)
					{
						int sy3 = y + sy2;
						for (int sx2 = 0; sx2 < sx; sx2++)
							lut[ix++] = sy3*width + hx + sx2;
					}
					hx += sx;
					if (hx2 >= hx)
					{
						for (int sy2 = 0; sy2 < sy; sy2++)
						{
							int sy3 = y + sy2;
							for (int sx2 = 0; sx2 < sx; sx2++)
								lut[ix++] = sy3*width + hx2 + sx2;
						}
					}
					hx2 -= sx;
				}
			}
		}
		else
		{
			// columns folded: alternate cells from the top and bottom ends
			for (int x = 0; x < px*sx; x += sx)
			{
				int hy = 0, hy2 = (py-1)*sy;
				while (hy2 >= hy)
				{
					for (int sy2 = 0; sy2 < sy; sy2++)
					{
						int sy3 = hy + sy2;
						for (int sx2 = 0; sx2 < sx; sx2++)
							lut[ix++] = sy3*width + x + sx2;
					}
					hy += sy;
					if (hy2 >= hy)
					{
						for (int sy2 = 0; sy2 < sy; sy2++)
						{
							int sy3 = hy2 + sy2;
							for (int sx2 = 0; sx2 < sx; sx2++)
								lut[ix++] = sy3*width + x + sx2;
						}
					}
					hy2 -= sy;
				}
			}
		}
		return lut;
	}

	/**
	 * Main panel. It lays out the source and result viewers, the Go button, and the analysis and
	 * parameter panels; keeps the two viewers on the same item; and runs the encode on a
	 * background thread. Its constructor stores the viewers in the owner's src and dest fields,
	 * which the owner's encoding methods then fill with progress.
	 */
	private static class Compressor extends JPanel implements ActionListener, Runnable
	{
		private LabelledComponent
		  lsrc, ldest;
		private JButton
		  goBut;
		private Params params;
		private LabelledComponent lparams;
		private Analysis analysis;
		private LabelledComponent lanalysis;
		private final FoldletCompressorDialog owner;

		public Compressor(FoldletCompressorDialog owner)
		{
			this.owner = owner;

			setBackground(CREAM);
			setLayout(null);
			// Creating the viewers here means the owner's src and dest exist only once this
			// constructor has run.
			owner.src = new TvContainer();
			lsrc = new LabelledComponent("Source", owner.src);
			owner.src.addActionListener(this);
			add(lsrc);
			Thumbnail thumbnail;
			thumbnail = new Thumbnail(NCaseUI.getIcon("go.gif"));
			thumbnail.setPreferredSize(new Dimension(48, 48));
			goBut = new JButton(thumbnail);
			thumbnail = new Thumbnail(NCaseUI.getIcon("goro.gif"));
			thumbnail.setPreferredSize(new Dimension(48, 48));
			goBut.setRolloverIcon(thumbnail);
			goBut.setRolloverEnabled(true);
			goBut.setActionCommand("go");
			goBut.addActionListener(this);
			add(goBut);
			owner.dest = new TvContainer();
			owner.dest.setBackground(Color.black);
			ldest = new LabelledComponent("Result", owner.dest);
			owner.dest.addActionListener(this);
			add(ldest);
			analysis = new Analysis(owner);
			lanalysis = new LabelledComponent("Analysis", analysis);
			add(lanalysis);
			params = new Params(owner);
			JScrollPane scroller = new JScrollPane(params);
			lparams = new LabelledComponent("Encoding Parameters", scroller);
			add(lparams);
		}

		/**
		 * Records the input on the owner and shows it as a one-element set in the source viewer.
		 */
		public void setData(DataFile input)
		{
			owner.inputFile = input;
			Vector xxxxx = new Vector();
			xxxxx.addElement(input);
			owner.src.setDataSet(xxxxx, true, null);
		}

		/**
		 * Places two equal squares side by side with the Go button centred vertically between
		 * them; the leftover width is the 48-pixel button plus 16 pixels of margin. Example: a
		 * 1064-pixel-wide panel gives squares of 500. Below them, parameters go under the source
		 * and analysis under the result, filling the remaining height.
		 */
		public void doLayout()
		{
			Dimension size = getSize();
			int dim = 48;
			int side = (size.width - (dim+16))/2;
			lsrc.setBounds(4, 4, side, side);
			goBut.setBounds(4+(4+side), 4+(side-dim)/2, dim, dim);
			ldest.setBounds(size.width - (4+side), 4, side, side);
			int y = 4 + (4+side);
			Dimension ldim = lanalysis.getPreferredSize();
			lanalysis.setBounds(size.width - (4+side), y, side, size.height - (y+4));
			lparams.setBounds(4, y, side, size.height - (y+4));
		}

		public void actionPerformed(ActionEvent ae)
		{
			String command = ae.getActionCommand();
			if ("go".equals(command))
			{
				// The wait cursor and the disabled button mark a run in progress; run() restores
				// both when it finishes.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				goBut.setEnabled(false);
				// Starts the worker; the button stays disabled until run() ends, so this button
				// cannot start a second run on top of the first.
				new Thread(this).start();
			}
			else if ("selectdata".equals(command))
			{
				// When a viewer is selected, its first Tv gets a fixed matrix of 1; a Tv chosen in
				// the result viewer also jumps to the source's scroll index when that index is
				// non-zero.
				Tv procTv = ((TvContainer)ae.getSource()).getTv(0);
				if (procTv == null)
					return;
				procTv.setFixedMatrix(1);
				if (ae.getSource() == owner.dest)
				{
					int scrollableIndex = owner.src.getTv(0).getScrollableIndex();
					if (scrollableIndex != 0)
						procTv.setScrollableIndex(scrollableIndex);
				}
			}
			else if ("scrolled".equals(command))
			{
				// Keeps both viewers on the same index. Scrolling the result drives the source,
				// while scrolling the source moves the result only if it holds that many items.
				TvContainer container = (TvContainer)ae.getSource();
				int scrollableIndex = container.getTv(0).getScrollableIndex();
				if (container == owner.dest)
				{
					if (owner.src.getTv(0).getScrollableIndex() != scrollableIndex)
						owner.src.getTv(0).setScrollableIndex(scrollableIndex);
				}
				else
				{
					Tv procTv = owner.dest.getTv(0);
					if (procTv == null)
						return;
					if (scrollableIndex < procTv.getScrollableCount() && procTv.getScrollableIndex() != scrollableIndex)
						procTv.setScrollableIndex(scrollableIndex);
				}
			}
		}

		/**
		 * Worker-thread body: encode, add the GZip baseline if none has been recorded, show the
		 * output file, then re-enable Go.
		 */
		public void run()
		{
			doFoldlet();
			// hasGZipValues turns true only after a successful comparison, so later runs skip it
			// unless it failed.
			if (!analysis.hasGZipValues())
				doGZipComparison();
			Vector xxxxx = new Vector();
			xxxxx.addElement(owner.outputFile);
			owner.dest.setDataSet(xxxxx, true, null);
			goBut.setEnabled(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		/**
		 * The input is cast to ImageFile before the test; files that keep colour take the RGB
		 * path, short[] data the mono path, and anything else is only traced.
		 */
		private void doFoldlet()
		{
			if (((ImageFile)owner.inputFile).getPreserveColors())
				doRGBFoldlet();
			else if (owner.inputFile.getData() instanceof short[])
				doShortMonoFoldlet();
			else
				NCaseUI.trace("FoldletCompressorDialog", "doFoldlet not supported for "+owner.inputFile, 3);
		}

		/**
		 * Serialises the input as a DICOM object, converting it first if needed, and gzips it in
		 * memory as a baseline. Example: a 1048576-byte object zipped to 262144 bytes reports
		 * 4.0:1. Errors are printed and leave the baseline unset.
		 */
		private void doGZipComparison()
		{
			DicomFile dcm;
			if (owner.inputFile instanceof DicomFile)
				dcm = (DicomFile)owner.inputFile;
			else
				dcm = new DicomFile(owner.inputFile);
			try
			{
				byte[] iod = dcm.serializeIOD();
				MemoryOutputStream mos = new MemoryOutputStream();
				OutputStream os = new GZIPOutputStream(mos);
				os.write(iod);
				os.flush();
				os.close();

				byte[] zipped = mos.getOutput();
				double ratio = (double)iod.length/zipped.length;
				analysis.setGZipCompare(zipped.length, ratio);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Encodes each frame image with createBimFoldlet, timing it, and reports size and ratio
		 * after every frame so Analysis shows progress. The ratio counts two bytes per raw pixel.
		 * The first exception stops the loop and is shown as an error in place of the final
		 * result.
		 */
		private void doRGBFoldlet()
		{
			Image[] iar = ((ImageFile)owner.inputFile).getAllImages();
			if (iar == null || iar.length < 1)
				return;
			long start = System.currentTimeMillis();
			String fail = null;
			// Pixels per frame; dimension holds width, height and frame count, in that order.
			int uncompressed = owner.inputFile.dimension[0] * owner.inputFile.dimension[1];
			BufferedImage[] bim = new BufferedImage[owner.inputFile.dimension[2]];
			for (int i = 0; i < iar.length; i++)
				bim[i] = (BufferedImage)iar[i];
			double[] encodeSecs = new double[owner.inputFile.dimension[2]];
			double[] decodeSecs = new double[owner.inputFile.dimension[2]];
			double[] prize = new double[owner.inputFile.dimension[2]];
			long size = 0;
			// The output DicomFile is built from the bim array filled above.
			owner.outputFile = new DicomFile(owner.inputFile.dimension[0], owner.inputFile.dimension[1], bim, owner.inputFile);

			for (int i = 0; i < owner.inputFile.dimension[2]; i++)
			{
				long start2 = System.currentTimeMillis();
				try
				{
					BufferedImage bi = (BufferedImage)iar[i];
					byte[] bar = owner.createBimFoldlet(bi);
					long end = System.currentTimeMillis();
					size += bar.length;
					encodeSecs[i] = (end-start2)/1000.0;
					prize[i] = uncompressed*2.0/bar.length;
					bim[i] = bi;
					long end2 = System.currentTimeMillis();
					decodeSecs[i] = (end2 - end)/1000.0;
					// Interim report with i + 1 frames done; the time counts from the start of the
					// whole run.
					analysis.setResult(owner.inputFile, owner.outputFile, prize, encodeSecs, decodeSecs, (end2 - start)/1000.0, (long)uncompressed*2*owner.inputFile.dimension[2], size, i+1);
				}
				catch (Exception e)
				{
					fail = "doRGBFoldlet failed:"+e;
					NCaseUI.trace("FoldletCompressorDialog", fail, 2);
					break;
				}
			}

			if (fail == null)
			{
				analysis.setResult(owner.inputFile, owner.outputFile, prize, encodeSecs, decodeSecs, (System.currentTimeMillis() - start)/1000.0, (long)uncompressed*2*owner.inputFile.dimension[2], size, owner.inputFile.dimension[2]);
			}
			else
				analysis.setError(fail);
		}

		/**
		 * Mono path: copies each frame from the input's contiguous short data into a reused
		 * buffer, runs createShortFoldlet on it, and copies the result into the same frame of a
		 * new output file with equal dimensions. Progress and failure handling match doRGBFoldlet,
		 * and the output's short data later feeds the tile correlation in Analysis.
		 */
		private void doShortMonoFoldlet()
		{
			owner.outputFile = new DicomFile(owner.inputFile.dimension[0], owner.inputFile.dimension[1], owner.inputFile.dimension[2]);

			short[] sar0 = (short[])owner.inputFile.getData();
			short[] sar1 = (short[])owner.outputFile.getData();
			int uncompressed = owner.inputFile.dimension[0] * owner.inputFile.dimension[1];
			short[] foo = new short[uncompressed];
			long start = System.currentTimeMillis();
			String fail = null;
			double[] encodeSecs = new double[owner.inputFile.dimension[2]];
			double[] decodeSecs = new double[owner.inputFile.dimension[2]];
			double[] prize = new double[owner.inputFile.dimension[2]];
			long size = 0;

			for (int i = 0; i < owner.inputFile.dimension[2]; i++)
			{
				long start2 = System.currentTimeMillis();
				// Frame i starts at i * width * height in the flat array.
				System.arraycopy(sar0, i*uncompressed, foo, 0, uncompressed);
				try
				{
					short[] bar = owner.createShortFoldlet(foo, owner.inputFile.dimension[0], owner.inputFile.dimension[1]);
					long end = System.currentTimeMillis();
					size += bar.length;
					encodeSecs[i] = (end-start2)/1000.0;
					prize[i] = uncompressed/bar.length;
					System.arraycopy(bar, 0, sar1, i*uncompressed, uncompressed);
					long end2 = System.currentTimeMillis();
					decodeSecs[i] = (end2 - end)/1000.0;
					analysis.setResult(owner.inputFile, owner.outputFile, prize, encodeSecs, decodeSecs, (end2 - start)/1000.0, (long)uncompressed*2*owner.inputFile.dimension[2], size, i+1);
				}
				catch (Exception e)
				{
					fail = "Encode/Decode failed:"+e;
					NCaseUI.trace("FoldletCompressorDialog", fail, 2);
					break;
				}
			}

			if (fail == null)
			{
				analysis.setResult(owner.inputFile, owner.outputFile, prize, encodeSecs, decodeSecs, (System.currentTimeMillis() - start)/1000.0, (long)uncompressed*2*owner.inputFile.dimension[2], size, owner.inputFile.dimension[2]);
			}
			else
				analysis.setError(fail);
		}
	}

	/**
	 * Text panel of results: sizes, overall ratio, time, tile correlation between input and
	 * output, and the GZip baseline, plus an error line that is shown only after a failure.
	 */
	private static class Analysis extends JPanel
	{
		private JLabel error, sizes, compression, times, xref, progress, gzc;
		/**
		 * Size of the GZip baseline; zero means none has been recorded yet.
		 */
		private int zipSize;
		private final FoldletCompressorDialog owner;

		public Analysis(FoldletCompressorDialog owner)
		{
			this.owner = owner;

			zipSize = 0;
			setBackground(CREAM);
			setLayout(null);
			error = new JLabel("Error");
			error.setVisible(false);
			add(error);
			sizes = new JLabel();
			add(sizes);
			compression = new JLabel();
			add(compression);
			times = new JLabel();
			add(times);
			xref = new JLabel();
			add(xref);
			gzc = new JLabel();
			add(gzc);
		}

		public Dimension getPreferredSize()
		{
			return new Dimension(256, 128);
		}

		/**
		 * Stacks the labels top down at their preferred heights; the error label shares the first
		 * row with sizes, and y advances only after sizes.
		 */
		public void doLayout()
		{
			Dimension size = getSize();
			Dimension dim = error.getPreferredSize();
			int y = 2;
			error.setBounds(2, y, size.width-4, dim.height);
			dim = sizes.getPreferredSize();
			sizes.setBounds(2, y, size.width-4, dim.height);
			y += dim.height;
			dim = compression.getPreferredSize();
			compression.setBounds(2, y, size.width-4, dim.height);
			y += dim.height;
			dim = times.getPreferredSize();
			times.setBounds(2, y, size.width-4, dim.height);
			y += dim.height;
			dim = xref.getPreferredSize();
			xref.setBounds(2, y, size.width-4, dim.height);
			y += dim.height;
			dim = gzc.getPreferredSize();
			gzc.setBounds(2, y, size.width-4, dim.height);
			y += dim.height;
		}

		/**
		 * Stores the baseline size, which hasGZipValues checks, and shows the size and ratio.
		 */
		public void setGZipCompare(int gzipSize, double ratio)
		{
			zipSize = gzipSize;
			gzc.setText(NCaseUI.getTranslation("Baseline GZip Comparison")+": "+NCaseUI.getTranslation("Total Output Size")+": "+gzipSize+", "+NCaseUI.getTranslation("Compression")+": "+ratio+":1");
		}

		public boolean hasGZipValues()
		{
			return zipSize > 0;
		}

		/**
		 * Both counts are bytes. Sizes are scaled by 100 and truncated so they print with two
		 * decimals. Output switches to KB when the MB figure is 0.50 or less, and to bytes when
		 * the KB figure is under 5.00. Example: 300000 bytes is 0.28MB, so it shows 292.96KB; 4000
		 * bytes shows 4000.0Bytes.
		 */
		public void setResult(DataFile inputFile, DataFile outputFile, double[] prize, double[] encodeSecs, double[] decodeSecs, double seconds, long uncompressed, long compressed, int frameCount)
		{
			clearError();
			int uc = (int)(uncompressed*100.0/(1024*1024));
			int c = (int)(compressed*100.0/(1024*1024));
			String units = "MB";
			if (c <= 50)
			{
				c = (int)((compressed*100.0/1024));
				units = "KB";
				if (c < 500)
				{
					c = (int)(compressed * 100);
					units = "Bytes";
				}
			}
			String total = NCaseUI.getTranslation("Total Input Size")+": "+uc/100.0+"MB, "+NCaseUI.getTranslation("Total Output Size")+": "+c/100.0+units;
			sizes.setText(total);
			// Ratio truncated to one decimal: 1000000 over 300000 shows 3.3:1.
			String compr = NCaseUI.getTranslation("Total Compression is")+" "+((int)(uncompressed*10.0/compressed))/10.0+":1";
			String time = NCaseUI.getTranslation("Total Time")+": "+seconds+NCaseUI.getTranslation("Secs");
			// Correlation needs short data on both sides, since the output is cast too; frameCount
			// limits it to the frames encoded so far.
			if (inputFile.getData() instanceof short[])
			{
				double[] stats = xCorrelate(inputFile.dimension[0], inputFile.dimension[1], inputFile.dimension[2], (short[])inputFile.getData(), (short[])outputFile.getData(), frameCount);
				xref.setText("Correlation["+(int)stats[3]+" cells] average "+stats[0]+" best="+stats[1]+", worst="+stats[2]);
				xref.setVisible(true);
			}
			else
				xref.setVisible(false);
			if (inputFile.dimension[2] == 1)
			{
			}
			times.setText(time);
			compression.setText(compr);
		}

		/**
		 * Splits each of the first frameCount frames into 64 by 64 tiles and computes the absolute
		 * Pearson correlation of each input tile with the matching output tile from running sums,
		 * with samples read as unsigned. Tiles with no variation on either side are skipped.
		 * Returns average, best, worst and tile count; with no usable tile the average is 0/0,
		 * which is NaN.
		 */
		private double[] xCorrelate(int width, int height, int depth, short[] sar1, short[] sar2, int frameCount)
		{
			double[] stats = new double[4];
			int volSize = width*height;
			int tileWidth = 64;
			int tileHeight = 64;
			int tileSize = tileWidth*tileHeight;
			double avgCorrelation = 0;
			int cellCount = 0;

			for (int frame = 0; frame < frameCount; frame++)
			{
				int toffset = frame * volSize;
				short[] t1, t2;
				int tileIndex = 0;
				while ((t1 = getCell(sar1, toffset, width, height, tileIndex, tileWidth, tileHeight)) != null)
				{
					t2 = getCell(sar2, toffset, width, height, tileIndex++, tileWidth, tileHeight);

					double t1Sum = 0, t1SumSq = 0;
					double t2Sum = 0, t2SumSq = 0;
					double t12Sum = 0;

					for (int i = 0; i < t1.length; i++)
					{
						int v1 = t1[i]&0xffff;
						int v2 = t2[i]&0xffff;
						t1Sum += v1;
						t1SumSq += (double)v1*v1;
						t2Sum += v2;
						t2SumSq += (double)v2*v2;
						t12Sum += (double)v1*v2;
					}

					// n is always the full tile size. getCell pads edge tiles with zeros, and
					// those zeros take part in the sums.
					double t1n = tileSize*t1SumSq - t1Sum*t1Sum;
					double t2n = tileSize*t2SumSq - t2Sum*t2Sum;
					if (t1n <= 0 || t2n <= 0)
						continue;
					double r = Math.abs((tileSize*t12Sum - t1Sum*t2Sum)/
										(Math.sqrt(t1n)*Math.sqrt(t2n)));
					avgCorrelation += r;
					cellCount++;
					// The first usable tile seeds both best and worst.
					if (cellCount == 1)
					{
						stats[1] = r;
						stats[2] = r;
						continue;
					}
					if (r > stats[1])
						stats[1] = r;
					if (r < stats[2])
						stats[2] = r;
				}
			}

			stats[0] = avgCorrelation / cellCount;
			stats[3] = cellCount;
			return stats;
		}

		/**
		 * Copies tile cellNum, numbered row by row over a grid rounded up to whole tiles, from the
		 * frame starting at toffset. It returns null once cellNum passes the last tile, which ends
		 * xCorrelate's loop. Example: width 100 with 64-pixel tiles gives two tile columns; tile 1
		 * holds 36 real columns per row and the rest stay zero. Rows below the image stay zero
		 * too.
		 */
		private short[] getCell(short[] sar, int toffset, int width, int height, int cellNum, int tileWidth, int tileHeight)
		{
			int rasterCols = width / tileWidth;
			if ((width % tileWidth) != 0)
				rasterCols++;
			int rasterRows = height / tileHeight;
			if ((height % tileHeight) != 0)
				rasterRows++;
			if (cellNum >= rasterCols * rasterRows)
				return null;

			int cellcol = cellNum % rasterCols;
			int cellrow = cellNum / rasterCols;

			short[] foo = new short[tileWidth * tileHeight];
			int of = toffset + (cellrow * tileHeight * width) + (cellcol * tileWidth);
			int ff = 0;
			for (int row = 0; row < tileHeight; row++)
			{
				if (cellrow*tileHeight + row >= height)
					break;
				int rowOffset = of + row * width;
				for (int col = 0; col < tileWidth; col++)
				{
					if (cellcol*tileWidth + col >= width)
						ff++;
					else
						foo[ff++] = sar[rowOffset+col];
				}
			}
			return foo;
		}

		public void setError(String message)
		{
			error.setText(message);
			error.setVisible(true);
		}

		public void clearError()
		{
			error.setVisible(false);
			error.setText("");
		}
	}

	/**
	 * Stacks its children vertically at their preferred heights inside a 4-pixel margin and
	 * exposes their settings.
	 */
	private static class Params extends JPanel
	{
		private EncodingRate bpp;
		private Quality q;
		private final FoldletCompressorDialog owner;

		public Params(FoldletCompressorDialog owner)
		{
			this.owner = owner;

			setBackground(CREAM);
			setLayout(null);

			q = new Quality(owner);
			add(q);
			bpp = new EncodingRate(owner);
			add(bpp);
		}

		/**
		 * Preferred size is the widest child by the summed child heights, plus 8 in each
		 * direction.
		 */
		public Dimension getPreferredSize()
		{
			Dimension dim = new Dimension(0, 0);

			for (int i = 0; i < getComponentCount(); i++)
			{
				Component c = getComponent(i);
				Dimension d = c.getPreferredSize();
				dim.height += d.height;
				if (d.width > dim.width)
					dim.width = d.width;
			}

			dim.width += 8;
			dim.height += 8;
			return dim;
		}

		/**
		 * Each child spans the panel width less the margins and takes its preferred height,
		 * stacked from y = 4.
		 */
		public void doLayout()
		{
			Dimension dim = getSize();
			int y = 4;

			for (int i = 0; i < getComponentCount(); i++)
			{
				Component c = getComponent(i);
				Dimension d = c.getPreferredSize();
				c.setBounds(4, y, dim.width-8, d.height);
				y += d.height;
			}
		}

		public double getEncodingRate()
		{
			return bpp.getRate();
		}

		public boolean getLossless()
		{
			return q.getLossless();
		}
	}

	/**
	 * Holds the lossless checkbox, whose state is read on demand through getLossless.
	 */
	private static class Quality extends JPanel implements ActionListener
	{
		private JCheckBox
		  lossless;
		private final FoldletCompressorDialog owner;

		public Quality(FoldletCompressorDialog owner)
		{
			this.owner = owner;

			setOpaque(false);
			setLayout(null);
			lossless = new JCheckBox(NCaseUI.getTranslation("Lossless"));
			lossless.addActionListener(this);
			lossless.setOpaque(false);
			add(lossless);

		}

		/**
		 * Checkbox size plus a 4-pixel margin on every side.
		 */
		public Dimension getPreferredSize()
		{
			Dimension dim = lossless.getPreferredSize();
			dim.width += 8;
			dim.height += 8;
			return dim;
		}

		public boolean getLossless()
		{
			return lossless.isSelected();
		}

		public void actionPerformed(ActionEvent ae)
		{
		}

		public void doLayout()
		{
			Dimension dim = getSize();
			lossless.setBounds(4, 4, dim.width-8, dim.height-8);
		}
	}

	/**
	 * Slider in hundredths: values 1 to 800 give rates of 0.01 to 8.00 bits per pixel, starting at
	 * 1.0, and the label follows each change.
	 */
	private static class EncodingRate extends JPanel implements ChangeListener
	{
		private JSlider slider;
		private JLabel
		  bpp;
		private String info;
		private final FoldletCompressorDialog owner;

		public EncodingRate(FoldletCompressorDialog owner)
		{
			this.owner = owner;

			info = NCaseUI.getTranslation("Encoding Rate (bpp)");
			setOpaque(false);
			setLayout(null);
			bpp = new JLabel(info+"=1.0");
			add(bpp);
			slider = new JSlider(JSlider.HORIZONTAL, 1, 8*100, 1*100);
			slider.setOpaque(false);
			slider.addChangeListener(this);
			add(slider);
		}

		/**
		 * Example: slider value 250 returns 2.5.
		 */
		public double getRate()
		{
			return slider.getValue()/100.0;
		}

		/**
		 * The slider's preferred size, widened by 8 and made taller by the label height plus 10
		 * pixels of spacing.
		 */
		public Dimension getPreferredSize()
		{
			Dimension dim1 = bpp.getPreferredSize();
			Dimension dim2 = slider.getPreferredSize();

			dim2.width += 8;
			dim2.height += dim1.height + 10;
			return dim2;
		}

		public void stateChanged(ChangeEvent ce)
		{
			bpp.setText(info+"="+getRate());
		}

		/**
		 * The label sits at its preferred size, with the slider 2 pixels below it across the full
		 * width less the margins.
		 */
		public void doLayout()
		{
			Dimension dim = getSize();
			Dimension dim1 = bpp.getPreferredSize();
			bpp.setBounds(4, 4, dim1.width, dim1.height);
			Dimension dim2 = slider.getPreferredSize();
			slider.setBounds(4, 4+2+dim1.height, dim.width-8, dim2.height);
		}
	}
}
