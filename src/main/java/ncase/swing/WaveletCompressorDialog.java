/*
 * Shows a full-screen dialog that compresses a loaded image series frame by frame with JPEG 2000,
 * decodes each frame back, and shows the original and decoded series side by side with size,
 * ratio, timing and correlation figures. The caller hands in data through setInputData, which
 * stores it in the dialog's inputFile field and displays it in the source view. Pressing the go
 * button starts a background thread that reads the lossless flag and bits-per-pixel rate from the
 * parameter panels, fills outputFile with decoded frames, and posts results to the analysis panel
 * after each frame. A single GZip pass over the whole serialized DICOM object supplies a baseline
 * ratio for comparison. The nested panels reach the shared input and output through the dialog
 * reference they hold, and each nested panel places its children by hand in doLayout.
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
import java.awt.image.DataBuffer;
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

/**
 * A dialog window to show a wavelet compressor ui.  This shows:
 * <PRE>
 * [ {tv} =->=] [{tv}]
 * [ {params} ] [{results}]
 * </PRE>
 *
 */
public class WaveletCompressorDialog
  extends JDialog
  implements ActionListener {
    /**
     * Shared background colour for the body, analysis and parameter panels; Quality and
     * EncodingRate are transparent instead, so this colour shows through them.
     */
    private static Color CREAM = new Color(0xff, 0xf8, 0xe8);

    //the body panel, does all the work...
    private Compressor compressor;
    /**
     * Set by Compressor.setData and read by the worker thread; doWavelet casts it to ImageFile, so
     * it must be one for a run to start.
     */
    private DataFile inputFile;
    /**
     * Replaced by a new DicomFile on each run of either supported path and then loaded into the
     * result view.
     */
    private DataFile outputFile;


    /**
     * Create a non-modal compressor dialog.
     */
    public WaveletCompressorDialog(Frame frame, String title) {
        // Passing false makes this form non-modal, so the owning frame stays usable while it is
        // open.
        super(frame, title, false);
        initDialog();
    }
    public WaveletCompressorDialog(Dialog dialog,String title) {
        // This form passes true, so it is modal and blocks the owning dialog until disposed.
        super(dialog, title, true);
        initDialog();
    }
    protected void initDialog() {
        // Disposing on close releases the window and its panels rather than only hiding it.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        compressor = new Compressor(this);
        setContentPane(compressor);
        // Covers the whole screen; Compressor.doLayout then splits that area into two equal
        // columns.
        setSize(Toolkit.getDefaultToolkit().getScreenSize());
    }

    /**
     * Set the dataset to compress within this dialog.
     */
    public void setInputData(DataFile dataFile) {
        compressor.setData(dataFile);
    }

    public void actionPerformed(ActionEvent evt) {
        String name = evt.getActionCommand();
    }

    /**
     * The body panel holding the source and result views and the controls.
     */
    private static class Compressor
      extends JPanel
      implements ActionListener, Runnable {
        //private tvcontainer
        private TvContainer src;
        /**
         * Each view sits inside a LabelledComponent, and doLayout positions the wrapper rather
         * than the view itself.
         */
        private LabelledComponent lsrc;

        private TvContainer dest;
        private LabelledComponent ldest;

        private JButton goBut;

        private Params params;
        private LabelledComponent lparams;

        private Analysis analysis;
        private LabelledComponent lanalysis;

        /**
         * Gives this static nested panel access to the dialog's inputFile and outputFile fields.
         */
        private final WaveletCompressorDialog dialog;

        /****************************************************************/

        public Compressor(WaveletCompressorDialog dialog) {
            this.dialog = dialog;
            //init stuff...
            setBackground(CREAM);
            // With a null layout nothing is sized automatically, so any child added here also
            // needs bounds set in doLayout.
            setLayout(null);
            {
                src = new TvContainer();
                lsrc = new LabelledComponent("Source", src);
                // Listening to the source view lets actionPerformed keep both views scrolled to
                // the same frame.
                src.addActionListener(this);
                add(lsrc);
            }

            {
                Thumbnail thMain = new Thumbnail(NCaseUI.getIcon("go.gif"));
                thMain.setPreferredSize(new Dimension(48,48));
                goBut = new JButton(thMain);
                Thumbnail thRollOver = new Thumbnail(NCaseUI.getIcon("goro.gif"));
                thRollOver.setPreferredSize(new Dimension(48,48));
                goBut.setRolloverIcon(thRollOver);
                goBut.setRolloverEnabled(true);
                // actionPerformed matches on this command string to start a run.
                goBut.setActionCommand("go");
                goBut.addActionListener(this);
                add(goBut);
            }

            {
                dest = new TvContainer();
                dest.setBackground(Color.black);
                ldest = new LabelledComponent("Result", dest);
                dest.addActionListener(this);
                add(ldest);
            }

            {
                analysis = new Analysis(dialog);
                lanalysis = new LabelledComponent("Analysis", analysis);
                add(lanalysis);
            }

            {
                params = new Params(dialog);
                // The parameter panel is scrollable because its preferred height, the sum of its
                // children, can exceed the space doLayout leaves below the views.
                JScrollPane scroller = new JScrollPane(params);
                lparams = new LabelledComponent("Encoding Parameters", scroller);
                add(lparams);
            }

        }

        /**
         * Set the data to be compressed and pre-display it..
         */
        public void setData(DataFile dataFile) {
            dialog.inputFile = dataFile;//store it for the compression run.
            // The source view takes a Vector of datasets, here holding just this one.
            Vector v = new Vector();
            v.addElement(dataFile);
            src.setDataSet(v, true, null);
        }

        public void doLayout() {
            Dimension dim = getSize();
            //we need to layout the following:
            //the source tv
            // a 'go' button over there.
            //the destination tv
            // a parameters panel
            // and an analysis panel
            int imgW = 48;
            // Two equal squares share the width left after the go button and margins; e.g. a width
            // of 1024 gives (1024 - 64) / 2 = 480, the go button then sits at x 488 and y 4 + (480
            // - 48) / 2 = 220, and the result view starts at x 540.
            int smallImgW = (dim.width - (16 + imgW)) / 2;
            lsrc.setBounds(4, 4, smallImgW, smallImgW);
            goBut.setBounds(8 + smallImgW, 4 + (smallImgW - imgW) / 2, imgW, imgW);


            ldest.setBounds(dim.width - (4 + smallImgW), 4, smallImgW, smallImgW);
            int bot = 8 + smallImgW;
            Dimension prefAnalysis = lanalysis.getPreferredSize();
            // Analysis and parameters fill the space below the squares down to a 4-pixel bottom
            // margin, each in the column of the view above it.
            lanalysis.setBounds(dim.width - (4 + smallImgW), bot, smallImgW, dim.height - (bot + 4));
            lparams.setBounds(4, bot, smallImgW, dim.height - (bot + 4));
        }

        /**
         * handle the 'go' button, and any other below.
         */
        public void actionPerformed(ActionEvent e) {
            String name = e.getActionCommand();
            if ("go".equals(name)) {
                // The work moves off the event thread so the window keeps repainting during
                // encoding; run restores the cursor and button when it ends.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                goBut.setEnabled(false);
                new Thread(this).start();
            } else if ("selectdata".equals(name)) {
                TvContainer tvc = (TvContainer) e.getSource();
                //turn off the scrollbar.
                Tv tv = tvc.getTv(0);
                // A container that has no Tv yet is ignored.
                if (tv == null) return;
                tv.setFixedMatrix(1);
                if (e.getSource() == dest) {
                    //scroll it to the same position as the src image.
                    int idx = src.getTv(0).getScrollableIndex();
                    if (idx != 0)
                        tv.setScrollableIndex(idx);
                }
            } else if ("scrolled".equals(name)) {
                // scrolled keeps the two views in step in both directions, and each set is skipped
                // when the other side already sits at that index.
                TvContainer tvc = (TvContainer) e.getSource();
                int idx = tvc.getTv(0).getScrollableIndex();
                if (tvc == dest) {
                    if (src.getTv(0).getScrollableIndex() != idx) {
                        src.getTv(0).setScrollableIndex(idx);
                    }
                } else {
                    //the source!
                    Tv tv = dest.getTv(0);
                    if (tv == null) return;
                    // The index is passed on only when it is below the result's frame count, so a
                    // result with fewer frames is never asked for one it lacks.
                    if (idx < tv.getScrollableCount() && tv.getScrollableIndex() != idx)
                        tv.setScrollableIndex(idx);
                }
            }
        }

        //do this on a thread...
        public void run() {
            // Order matters: frames are encoded and decoded first, the GZip baseline is made only
            // while none is stored, and the result view is loaded last so it shows the finished
            // outputFile.
            try {
            doWavelet();
            //the analysis knows if it's got comparison stuff or not (from last time)
            if (!analysis.hasGZipValues()) {
                doGZipComparison();
            }
            Vector v = new Vector();
            v.addElement(dialog.outputFile);
            dest.setDataSet(v, true, null);
            } finally {
            // Runs once the pass ends, even when it fails, so the button stays disabled while a
            // run is going and two runs cannot overlap.
            goBut.setEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }


        ///////////////////////////////////////////////////////
        ///// DO GZIP Comparison
        ///////////////////////////////////////////////////////

        private void doGZipComparison() {
            DicomFile dicomFile;
            // Non-DICOM input is wrapped in a new DicomFile so the baseline always measures a
            // serialized DICOM object.
            if (dialog.inputFile instanceof DicomFile)
                dicomFile = (DicomFile) dialog.inputFile;
            else
                dicomFile = new DicomFile(dialog.inputFile);

            try {
                byte[] DicomPayload = dicomFile.serializeIOD();
                MemoryOutputStream mos = new MemoryOutputStream();
                OutputStream gos = new GZIPOutputStream(mos);
                gos.write(DicomPayload);
                gos.flush();
                // Closing finishes the GZip stream, writing the remaining deflated data and the
                // trailer; the buffer is read only afterwards, since flush alone does not complete
                // the format.
                gos.close();
                byte[] gzippedPayload = mos.getOutput();
                // Ratio of raw to gzipped size; e.g. 4,000,000 serialized bytes gzipped to
                // 1,600,000 gives 2.5.
                double stdWinRatio = DicomPayload.length / (double) gzippedPayload.length;
                analysis.setGZipCompare(gzippedPayload.length, stdWinRatio);
                DicomPayload = null;
                gzippedPayload = null;
            } catch (Exception e) {
                // A failure is only printed and no baseline is stored, so zipSize stays 0 and the
                // next run tries again.
                e.printStackTrace();
            }
        }

        ///////////////////////////////////////////////////////
        ///// DO USE JPEG2000 for RGB images
        ///////////////////////////////////////////////////////

        private void doWavelet() {
            // Colour-preserving input takes the RGB path; otherwise only short[] sample data is
            // handled, and any other type just logs a trace, leaving outputFile and the analysis
            // as they were.
            if (((ImageFile) dialog.inputFile).getPreserveColors()) {
                doRGBWavelet();
            } else {
                if (dialog.inputFile.getData() instanceof short[]) {
                    doShortMonoWavelet();
                } else {
                    NCaseUI.trace("WaveletCompressorDialog", "doWavelet not supported for " + dialog.inputFile, 3);
                }
            }
        }

        private void doRGBWavelet() {
            Image[] inImages = ((ImageFile) dialog.inputFile).getAllImages();
            // With no images nothing is compressed and no result is posted.
            if (inImages == null || inImages.length < 1) return;
            //create the image source.
            long startTime = System.currentTimeMillis();
            String error = null;
            // Pixels per frame; the ratios below count two bytes per pixel as the uncompressed
            // size.
            int pixelWidth = dialog.inputFile.dimension[0] * dialog.inputFile.dimension[1];

            BufferedImage[] outImages = new BufferedImage[dialog.inputFile.dimension[2]];
            for (int i = 0; i < inImages.length; i++) {
                outImages[i] = (BufferedImage) inImages[i];
            }

            // One slot per frame; slots for frames after a failure stay at zero.
            double[] compTimes = new double[dialog.inputFile.dimension[2]];
            double[] decompTimes = new double[dialog.inputFile.dimension[2]];
            double[] ratio = new double[dialog.inputFile.dimension[2]];

            long totalEncodedSize = 0;
            //the output shares the image array, decoded frames replace the originals
            dialog.outputFile = new DicomFile(dialog.inputFile.dimension[0], dialog.inputFile.dimension[1], outImages, dialog.inputFile);
            for (int eachImageInSeries = 0; eachImageInSeries < dialog.inputFile.dimension[2]; eachImageInSeries++) {
                long thisImageTime = System.currentTimeMillis();

                try {
                    byte[] compressedImage = JPegDataFile.createJPeg2000((BufferedImage) inImages[eachImageInSeries], params.getLossless(), params.getEncodingRate());
                    long compressedImageTime = System.currentTimeMillis();
                    totalEncodedSize += compressedImage.length;
                    compTimes[eachImageInSeries] = (compressedImageTime - thisImageTime) / 1000.0;
                    // e.g. a 512x512 frame is 262144 pixels, 524288 bytes; a 65536-byte code
                    // stream gives a ratio of 8.0.
                    ratio[eachImageInSeries] = (pixelWidth * 2.0) / compressedImage.length;

                    //now do the deCompression!
                    outImages[eachImageInSeries] = (BufferedImage) JPegDataFile.decodeJpeg(compressedImage);
                    long decompressedImageTime = System.currentTimeMillis();
                    decompTimes[eachImageInSeries] = (decompressedImageTime - compressedImageTime) / 1000.0;

                    double totalTimes = ((System.currentTimeMillis() - startTime) / 1000.0);
                    // Posting after each frame shows progress, and the last argument, frames done
                    // so far, limits which frames setResult correlates; the long cast keeps frame
                    // bytes times frame count from overflowing int on long series.
                    analysis.setResult(dialog.inputFile, dialog.outputFile, ratio, compTimes, decompTimes, totalTimes, ((long) pixelWidth * 2 * dialog.inputFile.dimension[2]), totalEncodedSize, eachImageInSeries + 1);
                } catch (Exception e) {
                    error = "doRGBWavelet failed:" + e;
                    NCaseUI.trace("WaveletCompressorDialog", error, 2);
                    // The run stops at the first failing frame; results already posted for earlier
                    // frames stay shown alongside the error.
                    break;
                }
            }
            // A run with no failure posts once more with the full frame count and the time
            // measured after the loop.
            if (error == null) {
                double totalTimes = ((System.currentTimeMillis() - startTime) / 1000.0);
                analysis.setResult(dialog.inputFile, dialog.outputFile, ratio, compTimes, decompTimes, totalTimes, ((long) pixelWidth * 2 * dialog.inputFile.dimension[2]), totalEncodedSize, dialog.inputFile.dimension[2]);
            } else {
                analysis.setError(error);
            }
        }

        private void doShortMonoWavelet() {
            // The output gets the input's width, height and frame count; decoded frames are later
            // written slice by slice into the array that outputFile.getData() returns.
            dialog.outputFile = new DicomFile(dialog.inputFile.dimension[0], dialog.inputFile.dimension[1], dialog.inputFile.dimension[2]);
            dialog.outputFile.copy(dialog.inputFile);

            short[] dataIn = (short[]) dialog.inputFile.getData();
            short[] dataOut = (short[]) dialog.outputFile.getData();
            int pixelWidth = dialog.inputFile.dimension[0] * dialog.inputFile.dimension[1];

            BufferedImage bi = new BufferedImage(dialog.inputFile.dimension[0], dialog.inputFile.dimension[1], BufferedImage.TYPE_USHORT_GRAY);
            DataBufferUShort dbus = new DataBufferUShort(pixelWidth);
            short[] pixelsInImage = dbus.getData();
            // One reusable frame buffer: the raster wraps dbus, so writing into pixelsInImage
            // changes the raster, and bi.setData copies it into the image on each frame.
            WritableRaster raster = Raster.createPackedRaster(dbus, dialog.inputFile.dimension[0], dialog.inputFile.dimension[1], 16, null);

            long startTime = System.currentTimeMillis();

            double[] compTimes = new double[dialog.inputFile.dimension[2]];
            double[] decompTimes = new double[dialog.inputFile.dimension[2]];
            double[] ratio = new double[dialog.inputFile.dimension[2]];
            long totalEncodedSize = 0;
            String error = null;

            for (int eachImageInSeries = 0; eachImageInSeries < dialog.inputFile.dimension[2]; eachImageInSeries++) {
                long thisImageTime = System.currentTimeMillis();
                //extract this image into the buffer...

                System.arraycopy(dataIn, (eachImageInSeries * pixelWidth), pixelsInImage, 0, pixelWidth);
                bi.setData(raster);

                try {
                    byte[] compressedImage = JPegDataFile.createJPeg2000(bi, params.getLossless(), params.getEncodingRate());
                    long compressedImageTime = System.currentTimeMillis();
                    totalEncodedSize += compressedImage.length;
                    compTimes[eachImageInSeries] = (compressedImageTime - thisImageTime) / 1000.0;
                    ratio[eachImageInSeries] = (pixelWidth * 2.0) / compressedImage.length;

                    //now do the deCompression!
                    BufferedImage outImage = (BufferedImage) JPegDataFile.decodeJpeg(compressedImage);
                    // getData on a BufferedImage returns a copy of its raster; only a 16-bit
                    // unsigned buffer can go into the short output, so any other type ends the run
                    // with an error.
                    DataBuffer db = outImage.getData().getDataBuffer();
                    if (db instanceof DataBufferUShort) {
                        System.arraycopy(((DataBufferUShort) db).getData(), 0, dataOut, (eachImageInSeries * pixelWidth), pixelWidth);
                    } else {
                        error = "Decode got unexpected result, should be ushort, got " + db;
                        NCaseUI.trace("WaveletCompressorDialog", error, 2);
                        break;
                    }
                    long decompressedImageTime = System.currentTimeMillis();
                    decompTimes[eachImageInSeries] = (decompressedImageTime - compressedImageTime) / 1000.0;

                    double totalTimes = ((System.currentTimeMillis() - startTime) / 1000.0);
                    analysis.setResult(dialog.inputFile, dialog.outputFile, ratio, compTimes, decompTimes, totalTimes, ((long) pixelWidth * 2 * dialog.inputFile.dimension[2]), totalEncodedSize, eachImageInSeries + 1);
                } catch (Exception e) {
                    error = "Encode/Decode failed:" + e;
                    NCaseUI.trace("WaveletCompressorDialog", error, 2);
                    break;
                }
            }
            if (error == null) {
                double totalTimes = ((System.currentTimeMillis() - startTime) / 1000.0);
                analysis.setResult(dialog.inputFile, dialog.outputFile, ratio, compTimes, decompTimes, totalTimes, ((long) pixelWidth * 2 * dialog.inputFile.dimension[2]), totalEncodedSize, dialog.inputFile.dimension[2]);
            } else {
                analysis.setError(error);
            }

        }
    }

    /**
     * This class displays the results in some parameters and the data compression ratios.
     */
    private static class Analysis
      extends JPanel {
        private JLabel error;
        private JLabel sizes;
        private JLabel compression;
        private JLabel times;
        private JLabel xref;
        private JLabel progress;
        private JLabel gzc;
        /**
         * GZip baseline size in bytes; 0 means no baseline yet, which is what hasGZipValues tests.
         */
        private int zipSize;
        private final WaveletCompressorDialog dialog;

        public Analysis(WaveletCompressorDialog dialog) {
            this.dialog = dialog;
            zipSize = 0;
            setBackground(CREAM);
            // Labels are placed by hand in doLayout, one per row.
            setLayout(null);
            //allocation is:
            // error
            // sizes
            // compression
            // times
            // cross-correlation
            // gzip comparison
            {
                // Hidden until setError, and hidden again by clearError at the start of each
                // posted result.
                error = new JLabel("Error");
                error.setVisible(false);
                add(error);
            }
            {
                sizes = new JLabel();
                add(sizes);
            }
            {
                compression = new JLabel();
                add(compression);
            }
            {
                times = new JLabel();
                add(times);
            }
            {
                xref = new JLabel();
                add(xref);
            }
            {
                gzc = new JLabel();
                add(gzc);
            }
        }

        public Dimension getPreferredSize() {
            return new Dimension(256, 128);
        }

        /**
         * okay, now the layout of innate things.
         * The error label shares its row with the sizes label.
         */
        public void doLayout() {
            Dimension size = getSize();
            int x = 2;
            int y = 2;

            Dimension pref = error.getPreferredSize();
            error.setBounds(x, y, size.width - 4, pref.height);

            pref = sizes.getPreferredSize();
            sizes.setBounds(x, y, size.width - 4, pref.height);
            y += pref.height;

            pref = compression.getPreferredSize();
            compression.setBounds(x, y, size.width - 4, pref.height);
            y += pref.height;

            pref = times.getPreferredSize();
            times.setBounds(x, y, size.width - 4, pref.height);
            y += pref.height;

            pref = xref.getPreferredSize();
            xref.setBounds(x, y, size.width - 4, pref.height);
            y += pref.height;

            pref = gzc.getPreferredSize();
            gzc.setBounds(x, y, size.width - 4, pref.height);
            y += pref.height;
        }

        /**
         * Set the baseline GZip compression values.
         */
        public void setGZipCompare(int size, double ratio) {
            // Storing a positive size marks the baseline as done, so later runs skip the GZip
            // pass.
            zipSize = size;
            gzc.setText(NCaseUI.getTranslation("Baseline GZip Comparison")+": " +
                        NCaseUI.getTranslation("Total Output Size")+": " + size + ", " +
                        NCaseUI.getTranslation("Compression") + ": " + ratio + ":1");
        }

        public boolean hasGZipValues() {
            return zipSize > 0;
        }

        /**
         * Set the results here.
         * @param frames the number of frames processed.
         */
        public void setResult(DataFile in, DataFile out, double[] ratio, double[] compTimes, double[] decompTimes, double totalSeconds, long totalBytesIn, long totalBytesOut, int frames) {
            // Clearing first hides an error from an earlier failed run once a frame succeeds.
            clearError();
            // Sizes are kept in hundredths and divided by 100 when printed, giving two decimals;
            // e.g. 5,242,880 input bytes gives 500, printed as 5.0MB.
            double totalInMegs = ((int) ((double) totalBytesIn * 100 / 1048576));
            double totalOutMegs = ((int) ((double) totalBytesOut * 100 / 1048576));//two decimals
            String units = "MB";
            // Units step down when the output is small: 30,000 bytes is 2 hundredths of a MB, at
            // most 50, so it becomes 2929 hundredths of a KB, printed 29.29KB; 3,000 bytes gives
            // 292 in KB, under 500, so it is printed as 3000.0Bytes.
            if (totalOutMegs <= 50) {
                totalOutMegs = ((int) ((double) totalBytesOut * 100 / 1024));//two decimals
                units = "KB";
                if (totalOutMegs < 500) {
                    totalOutMegs = totalBytesOut * 100;
                    units = "Bytes";
                }
            }
            String sz = NCaseUI.getTranslation("Total Input Size") + ": " + (totalInMegs / 100) + "MB, " + NCaseUI.getTranslation("Total Output Size") + ": " + (totalOutMegs / 100) + units;
            sizes.setText(sz);
            // One decimal, truncated; e.g. 1,000,000 bytes in and 300,000 out gives int(33.33) =
            // 33, printed 3.3:1.
            String comp = NCaseUI.getTranslation("Total Compression is") + " " + ((int) ((double) totalBytesIn * 10 / totalBytesOut)) / 10.0 + ":1";
            String totTime = NCaseUI.getTranslation("Total Time") + ": " + totalSeconds + NCaseUI.getTranslation("Secs");

            // Correlation runs only for short[] data and only over the frames processed so far;
            // any other data hides the line.
            if (in.getData() instanceof short[]) {
                //do the cross-correlation
                double[] xcorrel = xCorrelate(in.dimension[0], in.dimension[1], in.dimension[2], (short[]) in.getData(), (short[]) out.getData(), frames);
                // Index 3 holds the number of cells counted, 0 the mean, 1 the highest and 2 the
                // lowest correlation.
                xref.setText("Correlation[" + ((int) xcorrel[3]) + " cells] average " + xcorrel[0] + " best=" + xcorrel[1] + ", worst=" + xcorrel[2]);
                xref.setVisible(true);
            } else {
                xref.setVisible(false);
            }


            if (in.dimension[2] == 1) {
            }
            times.setText(totTime);
            compression.setText(comp);

        }

        /**
         * CrossCorrelate all 2d cells within the matrix, return stats on it.
         * 0= average, 1=best, 2=worst, 3=number of cells used
         */
        private double[] xCorrelate(int w, int h, int frames, short[] in1, short[] in2, int length) {
            double[] ret = new double[4];
            int offSet = w * h;
            int cellW = 64;
            int cellH = 64;
            int cellSize = cellW * cellH;
            //acquire 64x64 matrixes.
            double avg = 0;
            int count = 0;
            // Each processed frame is cut into 64x64 cells in row-major order, and each source
            // cell is compared with the cell at the same place in the decoded data.
            for (int eachFrame = 0; eachFrame < length; eachFrame++) {
                int startFrame = eachFrame * offSet;
                int cellIdx = 0;
                short[] cell1 = null;
                while ((cell1 = getCell(in1, startFrame, w, h, cellIdx, cellW, cellH)) != null) {
                    short[] cell2 = getCell(in2,startFrame, w, h, cellIdx, cellW, cellH);
                    double x = 0, x2 = 0;
                    double y = 0, y2 = 0;
                    double xy = 0;
                    for (int each = 0; each < cell1.length; each++) {
                        // Masking reads each short as an unsigned value from 0 to 65535.
                        int tx = cell1[each] & 0xffff;
                        int ty = cell2[each] & 0xffff;
                        x += tx;
                        x2 += (double) tx * tx;
                        y += ty;
                        y2 += (double) ty * ty;
                        xy += (double) tx * ty;
                    }
                    //y*y = n*sum2 - (sum)^
                    double ydev = (y2 * cellSize) - (y * y);
                    //x*x
                    double xdev = (x2 * cellSize) - (x * x);
                    if ((ydev > 0) && (xdev > 0)) { //no dif then no correlation.
                        // Pearson correlation from sums, taken as an absolute value; n is the full
                        // cell size 4096 even for edge cells, so their zero padding counts as
                        // samples on both sides.
                        double corr = Math.abs(((cellSize * xy) - (x * y)) / (Math.sqrt(xdev) * Math.sqrt(ydev)));
                        avg += corr;
                        count++;
                        // The first counted cell seeds both the best and the worst value.
                        if (count == 1) {
                            ret[1] = corr;
                            ret[2] = corr;
                        } else {
                            if (corr>ret[1]) ret[1] = corr;
                            if (corr<ret[2]) ret[2] = corr;
                        }
                    }
                    cellIdx++;
                }
            }
            // If no cell had spread on both sides, count is 0 and the mean becomes 0.0 / 0, which
            // is NaN.
            ret[0] = (avg / count);
            ret[3] = count;
            return ret;
        }

        private short[] getCell(short[] data, int frameOffSet, int w, int h, int cellIdx, int cellW, int cellH) {
            // Cells per row and column, rounded up; e.g. a 300x200 frame gives 5 by 4 cells, so
            // index 20 and above return null and end the caller's loop.
            int wBlocks = w / cellW;
            if (w % cellW != 0) wBlocks++;
            int hBlocks = h / cellH;
            if (h % cellH != 0) hBlocks++;
            if (cellIdx >= wBlocks * hBlocks) return null;
            // e.g. with 5 cells per row, index 7 is column 2, row 1, starting at frameOffSet + 64
            // * 300 + 128 in a 300-wide frame.
            int wcell = cellIdx % wBlocks;//which cell in my w position am I?
            int hcell = cellIdx / wBlocks;
            short[] cell = new short[cellW * cellH]; //cells past the right/bottom edge stay zero
            int cellWhere = frameOffSet + ((hcell * cellH * w) + (wcell * cellW));
            int index = 0;
            //line by line.
            for (int y = 0; y < cellH; y++) {
                // Rows below the frame's bottom edge are left as zeros.
                if ((hcell * cellH + y) >= h) break;
                int linePlace = cellWhere + (y * w);
                for (int x = 0; x < cellW; x++) {
                    // Columns past the right edge keep their slot in the cell, so the next row
                    // still starts at a multiple of cellW; in a 300-wide frame the last column of
                    // cells copies 44 samples per row and skips 20.
                    if ((wcell * cellW + x) >= w) {
                        index++;
                        continue;
                    }
                    cell[index++] = data[linePlace + x];
                }
            }
            return cell;
        }

        public void setError(String txt) {
            // The error shares its row with the sizes label, so the two texts are drawn over each
            // other.
            error.setText(txt);
            error.setVisible(true);
        }

        public void clearError() {
            error.setVisible(false);
            error.setText("");
        }
    }

    /**
     * This class asks for the parameters from the user.
     */
    private static class Params
      extends JPanel {
        private EncodingRate bpp;
        private Quality quality;

        private final WaveletCompressorDialog dialog;

        public Params(WaveletCompressorDialog dialog) {
            this.dialog = dialog;
            setBackground(CREAM);
            setLayout(null);

            quality = new Quality(dialog);
            add(quality);

            bpp = new EncodingRate(dialog);
            add(bpp);
        }

        public Dimension getPreferredSize() {
            Dimension size = new Dimension(0, 0);
            int children = getComponentCount();

            // Children stack vertically, so heights add up while the width is the widest child;
            // the extra 8 is a 4-pixel margin on each side.
            for (int i = 0; i < children; i++) {
                Component c = getComponent(i);
                Dimension pref = c.getPreferredSize();
                size.height += pref.height;
                if (pref.width > size.width)
                    size.width = pref.width;
            }
            size.width += 8;
            size.height += 8;
            return size;
        }

        public void doLayout() {
            Dimension size = getSize();
            int x = 4;
            int y = 4;
            for (int i = 0; i < getComponentCount(); i++) {
                Component cp = getComponent(i);
                Dimension pref = cp.getPreferredSize();
                // Each child gets its preferred height and the full width less the margins.
                cp.setBounds(x, y, size.width - 8, pref.height);
                y += pref.height;
            }
        }

        /**
         * Bits per pixel from the slider; e.g. a slider at 250 gives 2.5.
         */
        public double getEncodingRate() {
            return bpp.getRate();
        }

        public boolean getLossless() {
            // True when the checkbox is ticked; the rate is still passed to the encoder alongside
            // it.
            return quality.getLossless();
        }
    }

    /**
     * This class is used to switch back and forth between
     * lossless and lossy images/series/movies.
     */
    private static class Quality
      extends JPanel
      implements ActionListener {
        private JCheckBox lossless;

        private final WaveletCompressorDialog dialog;

        public Quality(WaveletCompressorDialog dialog) {
            this.dialog = dialog;
            setOpaque(false);
            setLayout(null);
            lossless = new JCheckBox(NCaseUI.getTranslation("Lossless"));
            lossless.addActionListener(this);
            lossless.setOpaque(false);
            add(lossless);
        }

        public Dimension getPreferredSize() {
            Dimension dim = lossless.getPreferredSize();
            // Adds 4 pixels on each side, matching the inset used in doLayout.
            dim.width += 8;
            dim.height += 8;
            return dim;
        }

        public boolean getLossless() {
            return lossless.isSelected();
        }

        public void actionPerformed(ActionEvent evt) {
        }

        public void doLayout() {
            Dimension dim = getSize();
            lossless.setBounds(4, 4, dim.width - 8, dim.height - 8);

        }
    }

    /**
     * This class allows the user to select which encoding rate to use.
     */
    private static class EncodingRate
      extends JPanel
      implements ChangeListener {
        private JSlider slider;
        private JLabel bpp;
        private String info;

        private final WaveletCompressorDialog dialog;

        public EncodingRate(WaveletCompressorDialog dialog) {
            this.dialog = dialog;
            info = NCaseUI.getTranslation("Encoding Rate (bpp)");
            setOpaque(false);
            setLayout(null);

            // The label starts at 1.0 to match the slider's starting value of 100.
            bpp = new JLabel(info + "=1.0");
            add(bpp);

            //up to 8 bits per pixel, in hundredths.
            slider = new JSlider(JSlider.HORIZONTAL, 1, 8 * 100, 1 * 100);
            slider.setOpaque(false);
            slider.addChangeListener(this);
            add(slider);
        }

        public double getRate() {
            // The slider counts hundredths of a bit per pixel, so its range 1 to 800 maps to 0.01
            // to 8.0.
            return slider.getValue() / 100.0;
        }

        public Dimension getPreferredSize() {
            Dimension a = bpp.getPreferredSize();
            Dimension b = slider.getPreferredSize();
            b.width += 8;
            // Height is 4 top, the label, a 2-pixel gap, the slider and 4 bottom, which matches
            // doLayout's label at y 4 and slider at 6 plus the label height.
            b.height += (a.height + 10);
            return b;
        }

        public void stateChanged(ChangeEvent e) {
            // Keeps the label text in step with the slider each time it moves.
            bpp.setText(info + "=" + getRate());
        }

        public void doLayout() {
            Dimension dim = getSize();
            Dimension labelPref;
            Dimension sliderPref;

            labelPref = bpp.getPreferredSize();
            bpp.setBounds(4, 4, labelPref.width, labelPref.height);

            sliderPref = slider.getPreferredSize();
            slider.setBounds(4, 6 + labelPref.height, dim.width - 8, sliderPref.height);
        }

    }
}
