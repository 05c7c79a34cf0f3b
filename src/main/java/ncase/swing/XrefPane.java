/*
 * Draws outlines of other images' planes over a displayed image. setData reads the image's
 * position and direction cosines and works out the patient coordinates of its four corners. Each
 * addSourceLocation call projects a source image's four corners into this image's pixel grid and
 * appends the result to five parallel lists, one entry per source. The private OverLabel child
 * paints those lists, scaled to its own size, and picks out the selected entry. Selection comes
 * from setCurrentData or showIDLine, which match a three-part id against the stored ids and
 * trigger a repaint or a direct redraw.
 */
package ncase.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import ncase.util.CurrentData;
import ncase.util.CurrentDataListener;
import ncase.util.DataFile;

public class XrefPane extends JComponent implements CurrentDataListener {

    private final static float DASH_OFFSET = 0f;
    /**
     * Dash of 5 units drawn, then a gap of 5 units; used for lines that are not selected.
     */
    private final static float DASH_PATTERN[] = new float[]{5.0f,5.0f};
    private static final Stroke DashedLine = new BasicStroke(1.0f,
                                    BasicStroke.CAP_BUTT,
                                    BasicStroke.JOIN_BEVEL,
                                    1f,
                                    DASH_PATTERN,
                                    DASH_OFFSET);
    /**
     * Two pixels wide and solid; used for the selected line at every level except 4.
     */
    private static final Stroke BoldLine   = new BasicStroke(2.0f,
                                    BasicStroke.CAP_BUTT,
                                    BasicStroke.JOIN_BEVEL,
                                    1f,
                                    null,
                                    DASH_OFFSET);
    /**
     * Solid one-pixel stroke for the selected line at level 4, where only that line is drawn.
     */
    private static final Stroke NormalLine   = new BasicStroke(1.0f,
                                    BasicStroke.CAP_BUTT,
                                    BasicStroke.JOIN_BEVEL,
                                    1f,
                                    null,
                                    DASH_OFFSET);

    /**
     * Pixel columns and rows of the current image; they stay 0 until setDicomFile gets past its
     * null checks.
     */
    private int width;
    private int height;
    /**
     * Index into the parallel localizer lists of the highlighted source, or -1 when none matches.
     */
    private int selectedSource = -1;

    /**
     * Row and column direction cosines, each three values, read from the image orientation string.
     */
    private double dirRow[];
    private double dirCol[];
    private double dirNom[];
    private double pixelSpace[];
    /**
     * Patient coordinates of the top-left, top-right, bottom-left and bottom-right corners; tlhc
     * is null until geometry is first read.
     */
    private double tlhc[];
    private double trhc[];
    private double blhc[];
    private double brhc[];

    /**
     * Parallel lists that share one index per source: the id, the projected corners in mm, the
     * rounded pixel corners, and the extreme corners along x and along y.
     */
    private ArrayList localizerLineID    = new ArrayList();
    private ArrayList localizerLine      = new ArrayList();
    private ArrayList localizerPixelValue     = new ArrayList();
    private ArrayList localizerLineValueX = new ArrayList();
    private ArrayList localizerLineValueY = new ArrayList();

    /**
     * The child that does the painting; it is null after dispose, which layoutLines and
     * getLineBounds check for.
     */
    private OverLabel overLabel;
    /**
     * Series part (element 1) of the selected id; paintComponent sets it to the first entry's
     * series when it is null.
     */
    private String selectedSeries;

    public XrefPane() {
        super();
        // With no layout manager, the overlay is placed only by layoutLines; index 0 puts it on
        // top of any other child.
        setLayout(null);
        overLabel = new OverLabel(this);
        add(overLabel, 0);
    }

    public void doLayout() {
        layoutLines();
    }

/**
 * Adjust the line overlay when the component is moved or resized.
 */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        layoutLines();
    }

/**
 * Fit the line overlay to the data bounds of the parent, or to this
 * component if the parent provides none.
 */
    private void layoutLines() {
        // Guards calls that come before the constructor has created the overlay, or after dispose.
        if (overLabel == null) return;

        Rectangle dataBounds = null;
        try {
            // A parent that is null or is not AccessibleData throws here, and the catch falls back
            // to this component's full size.
            AccessibleData parent = (AccessibleData) getParent();
            dataBounds = parent.getDataBounds();
        }
        catch (Exception x) {
            Dimension dim = getSize();
            dataBounds = new Rectangle(0, 0, dim.width, dim.height);
        }
        overLabel.setBounds(dataBounds);
    }

    /**
     * Zoom and pan arguments are ignored; the overlay is just fitted again to the parent's data
     * bounds.
     */
    public void setZoom(double zoom, Point zoomCenter) {
        layoutLines();
    }

    public void setPan(Point origin) {
        layoutLines();
    }

/**
 * Read the image position and orientation of the given frame and compute the
 * direction cosines, pixel spacing and the patient coordinates of the four
 * image corners.  Returns false if the geometry is not available.
 */
    private boolean setDicomFile(DataFile dicom, int depth) {
        layoutLines();

        // A null file also drops every stored source line and unregisters the listener.
        if (dicom == null) {
            removeAllSources();
            return false;
        }

        // Tags 0020,0032 and 0020,0037 hold image position and orientation; they are first read
        // for the given frame depth.
        String decimalImagePosition = dicom.getString("[0x0020][0x0032]", depth);
        if (decimalImagePosition == null) {
            // The tag read without a frame is used only as a fallback for frame 0 of a
            // single-slice file.
            if (depth == 0 && dicom.dimension[2]==1)
                decimalImagePosition = dicom.getString("[0x0020][0x0032]");
        }
        String decimalCosines = dicom.getString("[0x0020][0x0037]", depth);
        if (decimalCosines == null) {
            if (depth == 0 && dicom.dimension[2]==1)
                decimalCosines = dicom.getString("[0x0020][0x0037]");
        }
        // When either value is missing, the old geometry fields stay as they were.
        if ((decimalImagePosition == null)||(decimalCosines == null)) return false;

        try {
            width   = dicom.dimension[0];
            height  = dicom.dimension[1];

            // The regex matches one backslash, the separator between values in these strings.
            String dicomPosition[] = decimalImagePosition.split("\\\\");
            String[] d = decimalCosines.split("\\\\");

            // Sized by how many position values there are; fewer than three makes the corner
            // arithmetic below throw, and the catch returns false.
            tlhc = new double[dicomPosition.length];
            trhc = new double[dicomPosition.length];
            blhc = new double[dicomPosition.length];
            brhc = new double[dicomPosition.length];

            for (int a=0; a<dicomPosition.length; a++)
                tlhc[a] = Double.parseDouble(dicomPosition[a]);

            dirRow = new double[3];
            dirCol = new double[3];
            // first three values are the row cosines, the rest the column cosines
            for (int a=0; a<d.length; a++) {
                if (a<3)
                    dirRow[a%3] = Double.parseDouble(d[a]);
                else
                    dirCol[a%3] = Double.parseDouble(d[a]);
            }
            dirNom = new double[3];
            dirNom[0] = dirRow[1]*dirCol[2] + dirRow[2]*dirCol[1];
            dirNom[1] = dirRow[2]*dirCol[0] + dirRow[0]*dirCol[2];
            dirNom[2] = dirRow[0]*dirCol[1] + dirRow[1]*dirCol[0];

            // Index 0 is the spacing along a row (x) and index 1 along a column (y), in the file's
            // units.
            pixelSpace = new double[2];
            pixelSpace[0] = dicom.pixelWidth();
            pixelSpace[1] = dicom.pixelHeight();

            // Each corner moves along a direction by spacing times pixel count; e.g. tlhc
            // (-128,-128,0), dirRow (1,0,0), 0.5 spacing and width 512 give trhc (128,-128,0).
            trhc[0] = tlhc[0] + dirRow[0]*(pixelSpace[0]*width);
            trhc[1] = tlhc[1] + dirRow[1]*(pixelSpace[0]*width);
            trhc[2] = tlhc[2] + dirRow[2]*(pixelSpace[0]*width);

            blhc[0] = tlhc[0] + dirCol[0]*(pixelSpace[1]*height);
            blhc[1] = tlhc[1] + dirCol[1]*(pixelSpace[1]*height);
            blhc[2] = tlhc[2] + dirCol[2]*(pixelSpace[1]*height);

            // The bottom-right corner is the bottom-left corner moved one full row length.
            brhc[0] = blhc[0] + dirRow[0]*(pixelSpace[0]*width);
            brhc[1] = blhc[1] + dirRow[1]*(pixelSpace[0]*width);
            brhc[2] = blhc[2] + dirRow[2]*(pixelSpace[0]*width);
            return true;
        }
        catch (Exception exc) { return false; }
    }

/**
 * Project the four corner points of a source image into the pixel space of
 * this image and store them, together with the extreme points, under the
 * given id.
 */
    private void setLocalizerLine(String[] id, double[][] lineLocator) {
        // Nothing is stored until setDicomFile has set the geometry; lineLocator must hold at
        // least four points of three coordinates each.
        if ((id == null)||(lineLocator==null)) return;
        if ((tlhc==null)||(dirRow==null)||(dirCol==null)||(dirNom==null)) return;
        // Registration happens on each stored line; removeAllSources and dispose undo it.
        CurrentData.addListener(this);

        double[][] currentLine = new double[4][3];
        double[] normalized = new double[3];
        int[][] currentLineValue = new int[4][2];
        int[][] minMaxLineValueX = new int[2][2];
        int[][] minMaxLineValueY = new int[2][2];

        //convert each locator end point to pixel number for comparison with source locator pixel number
        for (int a=0; a<4; a++) {
            // Each point is shifted so tlhc becomes the origin and then projected onto the axes;
            // e.g. point (0,0,0) with tlhc (-128,-128,0), dirRow (1,0,0) and dirCol (0,1,0) gives
            // 128 mm and 128 mm, which is pixel (256,256) at 0.5 spacing.
            normalized[0] = lineLocator[a][0] - tlhc[0];
            normalized[1] = lineLocator[a][1] - tlhc[1];
            normalized[2] = lineLocator[a][2] - tlhc[2];
            currentLine[a][0]  = dirRow[0]*normalized[0]+dirRow[1]*normalized[1]+dirRow[2]*normalized[2];
            currentLine[a][1]  = dirCol[0]*normalized[0]+dirCol[1]*normalized[1]+dirCol[2]*normalized[2];
            currentLine[a][2]  = dirNom[0]*normalized[0]+dirNom[1]*normalized[1]+dirNom[2]*normalized[2];
            // The cast truncates toward zero, and 1 is added when the remainder is at least 0.5,
            // so 12.6 becomes 13; a negative value such as -2.7 stays at -2.
            currentLineValue[a][0] = (int) (currentLine[a][0]/pixelSpace[0]);
            currentLineValue[a][0] += ((currentLine[a][0]/pixelSpace[0] - currentLineValue[a][0] >= 0.5) ? 1 : 0);
            currentLineValue[a][1] = (int) ((currentLine[a][1]/pixelSpace[1]));
            currentLineValue[a][1] += ((currentLine[a][1]/pixelSpace[1] - currentLineValue[a][1] >= 0.5) ? 1 : 0);

            // keep track of min and max locator values for x and y
            if (a==0) {
                // The first corner seeds the minimum and maximum along both axes, so the
                // comparisons for corners 1 to 3 always have a value to beat.
                minMaxLineValueX[0][0] = currentLineValue[a][0]; minMaxLineValueX[0][1] = currentLineValue[a][1];
                minMaxLineValueX[1][0] = currentLineValue[a][0]; minMaxLineValueX[1][1] = currentLineValue[a][1];
                minMaxLineValueY[0][0] = currentLineValue[a][0]; minMaxLineValueY[0][1] = currentLineValue[a][1];
                minMaxLineValueY[1][0] = currentLineValue[a][0]; minMaxLineValueY[1][1] = currentLineValue[a][1];
            }
            else {
                // The x tests track the extreme corners along x and the y tests those along y.
                if (currentLineValue[a][0] < minMaxLineValueX[0][0]) {
                    minMaxLineValueX[0][0] = currentLineValue[a][0]; minMaxLineValueX[0][1] = currentLineValue[a][1]; }
                if (currentLineValue[a][0] > minMaxLineValueX[1][0]) {
                    minMaxLineValueX[1][0] = currentLineValue[a][0]; minMaxLineValueX[1][1] = currentLineValue[a][1]; }
                if (currentLineValue[a][1] < minMaxLineValueY[0][1]) {
                    minMaxLineValueY[0][0] = currentLineValue[a][0]; minMaxLineValueY[0][1] = currentLineValue[a][1]; }
                if (currentLineValue[a][1] > minMaxLineValueY[1][1]) {
                    minMaxLineValueY[1][0] = currentLineValue[a][0]; minMaxLineValueY[1][1] = currentLineValue[a][1]; }
            }
        }

        // index for adding a line to a series label
        localizerLineID.add(id);
        // Each of the five lists gets exactly one entry per call, so any index refers to the same
        // source in all of them.
        localizerLine.add(currentLine);
        localizerPixelValue.add(currentLineValue);
        localizerLineValueX.add(minMaxLineValueX);
        localizerLineValueY.add(minMaxLineValueY);
    }

/**
 * Add the corner coordinates of a source image, identified by id.
 */
    public void addSourceLocation(String[] id, double[][] lineLocation) {
        setLocalizerLine(id, lineLocation);
    }

/**
 * Remove all the lines associated with each source of a scout image.
 */
    public void removeAllSources() {
        // All five lists are cleared together so they keep the same length.
        localizerLineID.clear();
        localizerLine.clear();
        localizerPixelValue.clear();
        localizerLineValueX.clear();
        localizerLineValueY.clear();
        CurrentData.removeListener(this);
    }

/**
 * Get the number of lines to be displayed.
 */
    public int getNumLines() {
        // The lists are null after dispose, so the count is 0 then.
        if (localizerLineID == null) return 0;
        else return localizerLineID.size();
    }

/**
 * The exposed interface
 */
    public boolean setData(DataFile dicom, int depth) {
        // Returns false when the file is null, a tag is missing or a value will not parse.
        return setDicomFile(dicom, depth);
    }

/**
 * The corner coordinates of the current image in the order top left, top
 * right, bottom right, bottom left; all zero if no geometry is set.
 */
    public double[][] getEdgeValues() {
        // A fresh array is returned each time; with no geometry it stays all zero.
        double edgePixels[][] = new double[4][3];
        if (tlhc != null) {
            for (int a=0; a<3; a++) {
                edgePixels[0][a] = tlhc[a];
                edgePixels[1][a] = trhc[a];
                edgePixels[2][a] = brhc[a];
                edgePixels[3][a] = blhc[a];
            }
        }
        return edgePixels;
    }

/**
 * Controls display of vertical and horizontal lines as well as the X.
 */
    public void engageLineView(boolean lineView) {
        // When true, each source is drawn as one line between two extreme corners instead of its
        // outline.
        overLabel.isLine = lineView;
    }

    /**
     * Picks the extreme corners along x when true and along y when false; it takes effect only in
     * line view.
     */
    public void engageLineX(boolean isX) {
        overLabel.isX = isX;
    }

/**
 * Mark the location on the image when the location or session id is changed.
 */
    public void showIDLine(String[] id) {
        // An id with an empty or null series clears any current selection and repaints; id needs
        // at least three elements.
        if (((id[1] == null) || (id[1].length() < 1)) && ((selectedSource>=0)||(selectedSeries!=null && selectedSeries.length()>0))) {
            selectedSource = -1;
            // The empty string is not null, so paintComponent will not choose a series by itself
            // again until a match sets one.
            selectedSeries = "";
            scheduleRepaint();
            return;
        }
        // The selection resets before the search, so an id with no match leaves nothing
        // highlighted.
        selectedSource = -1;
        for (int a = 0; a < localizerLineID.size(); a++) {
            String[] s = (String[]) localizerLineID.get(a);
            try {
                // An entry whose parts are null or too short throws here and is skipped by the
                // catch.
                if (s[0].equals(id[0]) && s[1].equals(id[1]) && s[2].equals(id[2])) {
                    selectedSource = a;
                    if (!s[1].equals(selectedSeries)) {
                        selectedSeries = s[1];
                        scheduleRepaint();
                    }
                    else {
                        // For the same series, only the highlight changes: on the event thread the
                        // overlay redraws itself at once, and on other threads a repaint is queued
                        // instead.
                        if (SwingUtilities.isEventDispatchThread()) overLabel.updateLines(overLabel.getGraphics());
                        else scheduleRepaint();
                    }
                    return;
                }
            }
            catch (Exception exc) { continue; }
        }
    }

/**
 * Clean up all dynamic objects, components, and variables
 */
    public void dispose() {
        // The lists become null, which makes paintComponent return at once and getNumLines return
        // 0.
        CurrentData.removeListener(this);
        localizerLineID = null;
        localizerLine = null;
        localizerPixelValue = null;
        localizerLineValueX = null;
        localizerLineValueY = null;
        // Exceptions from the overlay's dispose are ignored, so the rest of the cleanup still
        // runs.
        try { overLabel.dispose(); } catch (Exception x) { }
        overLabel = null;
        removeAll();
    }

/**
 * Draw the lines held by another pane instead of this pane's own.
 */
    public void useLinesFrom(XrefPane xref) {
        // Painting reads the other pane's lists but still uses this pane's selection, level and
        // image width for scaling.
        overLabel.useLinesFrom(xref);
    }

    /**
     * These getters hand out the live lists, not copies, so callers see later additions and
     * clears.
     */
    public ArrayList getLocalizerLineID() {
        return localizerLineID;
    }

    public ArrayList getLocalizerPixelValue() {
        return localizerPixelValue;
    }

    public ArrayList getLocalizerLineValueX() {
        return localizerLineValueX;
    }

    public ArrayList getLocalizerLineValueY() {
        return localizerLineValueY;
    }

/**
 * Called when the current data id changes; highlights the matching line.
 */
    public void setCurrentData(String[] id) {
        showIDLine(id);
    }

    public void scheduleRepaint() {
        try {
            // Walks up the parents to the first Repaintable and asks it to repaint this pane; with
            // no such ancestor, nothing happens.
            Container scanner = this;
            while ((scanner = scanner.getParent()) != null) {
                if (scanner instanceof Repaintable) {
                    ((Repaintable) scanner).repaint(this);
                    break;
                }
            }
        }
        catch (Exception exc) { }
    }

    public Rectangle getLineBounds() {
        // Rectangle of the overlay in this pane's coordinates, or an empty rectangle after
        // dispose.
        if (overLabel == null) return new Rectangle(0, 0, 0, 0);
        else return overLabel.getBounds();
    }

    public void setReferenceLevel(String s) {
        // Study maps to level 2 (all lines), image to level 4 (only the selected line), and any
        // other value to level 3 (lines of the selected series).
        if ("study".equalsIgnoreCase(s)) overLabel.setLevel(2);
        else if ("image".equalsIgnoreCase(s)) overLabel.setLevel(4);
        else overLabel.setLevel(3);
        scheduleRepaint();
    }

    static Class repaintableClass;
    /**
     * Turns a missing class into an unchecked error; repaintableClass caches the result for
     * updateLines.
     */
    static Class loadClass(String str) {
        try { return Class.forName(str); }
        catch (ClassNotFoundException exc) { throw new NoClassDefFoundError(exc.getMessage()); }
    }

/**
 * Produce the lines to define the locations of the source series on the scout
 * view.
 */
    private static class OverLabel extends JComponent {
        /**
         * isLine and isX are set through XrefPane; source, when set, supplies the lists to draw.
         */
        private boolean isLine;
        private boolean isX;
        private XrefPane source;
        /**
         * Enclosing rectangle of the last selected line drawn, kept so updateLines can mark its
         * old area dirty.
         */
        private Rectangle lastHighlight;
        /**
         * Starts at 3, filtering by series; setReferenceLevel changes it.
         */
        private int level;
        private final XrefPane owner;

        private OverLabel(XrefPane owner) {
            this.owner = owner;
            isLine = false;
            isX = false;
            lastHighlight = null;
            level = 3;
        }

        protected void paintComponent(Graphics g) {
            // Only the owner's list is checked for null here; when source is set, its lists are
            // checked just below.
            if (owner.localizerPixelValue==null) return;
            Dimension dim = getSize();
            if (dim.width <= 0 || dim.height <= 0) return;

            ArrayList lines    = null;
            ArrayList indexX   = null;
            ArrayList indexY   = null;
            ArrayList symbol   = null;
            if (source != null) {
                lines  = source.getLocalizerPixelValue();
                indexX = source.getLocalizerLineValueX();
                indexY = source.getLocalizerLineValueY();
                symbol = source.getLocalizerLineID();
            }
            else {
                lines  = owner.localizerPixelValue;
                indexX = owner.localizerLineValueX;
                indexY = owner.localizerLineValueY;
                symbol = owner.localizerLineID;
            }
            if (lines==null) return;

            // The count comes from the lists being drawn. The checks against indexX and symbol
            // below bound the loop.
            int max = lines.size();
            // Cleared before drawing, so it holds a value only if the selected line was drawn
            // during this pass.
            lastHighlight = null;
            if (max == 0) return; // no lines

            int[] xTrips = new int[5];
            int[] yTrips = new int[5];
            // Pixel coordinates were rounded against the owner's image width, so a 256-pixel-wide
            // overlay on a 512-pixel image gives a scale of 0.5 and maps pixel 256 to 128.
            double globalScale = (double) dim.width / owner.width;

            Graphics2D gGraphics = (Graphics2D) g;

            for (int num = 0; num < max; num++) {
                // Stops at the shorter list, so mismatched lengths cannot index past the end of
                // indexX.
                if (num >= indexX.size()) break; //locator lines
                // From level 3 up, only lines whose id has the selected series are drawn.
                if (level > 2) {
                    if (num >= symbol.size()) return;
                    if (owner.selectedSeries!=null) {
                        if (!owner.selectedSeries.equals(((String[]) symbol.get(num))[1])) continue;
                    } else {
                        // A null selection takes the series of the first entry reached, and this
                        // choice lasts for later paints.
                        owner.selectedSeries = ((String[]) symbol.get(num))[1];
                    }
                }
                boolean isLineLocator = false;
                int[][] locator = ((int[][]) lines.get(num));
                // When corner 0 equals corner 1 or corner 3, the outline has collapsed to a
                // segment, which is drawn as one line.
                if (((locator[0][0] == locator[1][0])&&(locator[0][1] == locator[1][1]))||
                    ((locator[0][0] == locator[3][0])&&(locator[0][1] == locator[3][1])))
                    isLineLocator = true; // two point line, limiting case
                boolean selected = false;

                // At level 4, any line other than the selected one is skipped.
                if (num == owner.selectedSource) {
                    if (level != 4) gGraphics.setStroke(BoldLine); else gGraphics.setStroke(NormalLine);
                    gGraphics.setColor(Color.white);
                    selected = true;
                }
                else if (level != 4) {
                    gGraphics.setStroke(DashedLine);
                    gGraphics.setColor(Color.lightGray);
                }
                else continue;

                // single line between the extreme points instead of the outline
                if (isLine) {
                    // scale pixel number for source locator to pixel number in current image
                    // Height and width of current images must be equal or will have problem (not be centered). To fix could have multiple scales.
                    int[][] tripCoords;
                    // Each entry holds two points: the corner with the smallest value on the
                    // chosen axis and the one with the largest.
                    if (isX) tripCoords = (int[][]) indexX.get(num); else tripCoords = (int[][]) indexY.get(num);
                    for (int a = 0; a < 2; a++) {
                        xTrips[a] = (int) (tripCoords[a][0] * globalScale);
                        yTrips[a] = (int) (tripCoords[a][1] * globalScale);
                    }
                    gGraphics.drawLine(xTrips[0], yTrips[0], xTrips[1], yTrips[1]);
                    // The enclosure is saved so that the next updateLines can clear this
                    // highlight.
                    if (selected) lastHighlight = getEnclosure(xTrips, yTrips, 2);
                }
                else {
                    // scale pixel number for source locator to pixel number in current image
                    if (isLineLocator) {
                        // Corner 0 equals corner 1, so the segment runs from corner 0 to corner 2;
                        // otherwise it runs from corner 0 to corner 1.
                        if (((locator[0][0] == locator[1][0])&&(locator[0][1] == locator[1][1]))) {
                            int dum = 0;
                            for (int a=0; a<4; a+=2) {
                                xTrips[dum  ] = (int) (locator[a][0] * globalScale);
                                yTrips[dum++] = (int) (locator[a][1] * globalScale);
                            }
                        }
                        else {
                            for (int a=0; a<2; a++) {
                                xTrips[a] = (int) (locator[a][0] * globalScale);
                                yTrips[a] = (int) (locator[a][1] * globalScale);
                            }
                        }
                        gGraphics.drawLine(xTrips[0], yTrips[0], xTrips[1], yTrips[1]);
                        if (selected) lastHighlight = getEnclosure(xTrips, yTrips, 2);
                    }
                    else {
                        for (int a=0; a<4; a++) {
                            xTrips[a] = (int) (locator[a][0] * globalScale);
                            yTrips[a] = (int) (locator[a][1] * globalScale);
                        }
                        // The first corner is repeated as a fifth point so the polyline closes the
                        // outline.
                        xTrips[4] = (int) (locator[0][0] * globalScale);
                        yTrips[4] = (int) (locator[0][1] * globalScale);
                        gGraphics.drawPolyline(xTrips, yTrips, 5);
                        if (selected) lastHighlight = getEnclosure(xTrips, yTrips, 4);
                    }
                }
            }
        }

        public void useLinesFrom(XrefPane source) {
            this.source = source;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public void dispose() {
            source = null;
        }

        /**
         * The bounding box of the first n points, with a 1-pixel margin on each side; e.g. (10,20)
         * and (30,5) give Rectangle(9,4,22,17).
         */
        private Rectangle getEnclosure(int[] xpoints, int[] ypoints, int n) {
            int minX = xpoints[0];
            int maxX = minX;
            int minY = ypoints[0];
            int maxY = minY;
            for (int a=1; a<n; a++) {
                if      (xpoints[a] < minX) { minX = xpoints[a]; }
                else if (xpoints[a] > maxX) { maxX = xpoints[a]; }
                if      (ypoints[a] < minY) { minY = ypoints[a]; }
                else if (ypoints[a] > maxY) { maxY = ypoints[a]; }
            }
            return new Rectangle(minX-1, minY-1, 2+(maxX-minX), 2+(maxY-minY));
        }

        /**
         * Mark the last highlighted region dirty on the Repaintable ancestor
         * and paint the lines into the given graphics.
         */
        public void updateLines(Graphics g) {
            // Returns early when the overlay is not shown, since the Graphics passed in from
            // getGraphics can be null then.
            if (!isShowing()) return;
            if (lastHighlight != null) {
                try {
                    // The old highlight area is marked dirty on the nearest Repaintable ancestor
                    // so it is repainted without the highlight; lookup or conversion errors are
                    // ignored.
                    Container ancestor = SwingUtilities.getAncestorOfClass(
                                         (repaintableClass == null) ?
                                         (repaintableClass = loadClass("ncase.swing.Repaintable")) :
                                                  repaintableClass, this);
                    Rectangle rect = SwingUtilities.convertRectangle(this, lastHighlight, ancestor);
                    RepaintManager.currentManager(ancestor).addDirtyRegion(
                                     (JComponent) ancestor,
                                     rect.x,
                                     rect.y,
                                     rect.width,
                                     rect.height);
                }
                catch (Exception exc) {}
            }
            // Must follow the dirty-region step, because paintComponent resets lastHighlight.
            paintComponent(g);
        }
    }
}
