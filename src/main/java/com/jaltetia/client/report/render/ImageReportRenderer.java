/*
 * Renders a structured report onto one white, A4-sized raster page and later wraps that page as
 * DICOM secondary capture objects. The constructor lays out the page at once: printPages draws a
 * heading, the referrer details, a patient column to their right, the report text and a reporting
 * block, in that order. Every block paints Swing components at the origin of one shared Graphics2D
 * and then translates that origin downward. That running translation carries the layout position
 * from block to block, so the call order fixes the page layout. getDataSet converts the stored
 * pages afterwards.
 */
package com.jaltetia.client.report.render;

import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

import ncase.util.SecondaryCaptureFile;

/**
 * Lays out its page with Swing components painted onto a BufferedImage instead of calling
 * addElementsToDocument as the document-based writers do.
 */
public class ImageReportRenderer extends ReportRenderer
{

    /**
     * Rendered page images in order; only printPages adds to it, and the constructor calls
     * printPages once, so it holds a single BufferedImage.
     */
    private Vector pages;

    /**
     * Kept for getDataSet, which hands it to every secondary capture file; the block methods also
     * read their field values from this field rather than from a parameter.
     */
    private StructuredReport sr;

    // A4 size:
    private final int width = 588;

    /**
     * Page height in pixels; with the width of 588 it gives every image from getNewImage its fixed
     * size.
     */
    private final int height = 840;

    /**
     * Left edge of the content; addHeading moves the origin here, and addPatientDetails moves it
     * back here after drawing its right-hand column.
     */
    private final int leftMargin = 28;

    /**
     * The text area width of 504 in addReportTextBlock equals this value minus leftMargin (532 −
     * 28).
     */
    private final int rightMargin = 532;

    /**
     * Vertical start of the heading; addHeading translates the origin down by this amount before
     * drawing its first line.
     */
    private final int topMargin = 56;

    private final int bottomMargin = 756;

    /**
     * Create an object that will layout pages.  Call {@link #getDataSet()}
     * to retrieve the resulting Images as DICOM files.
     */
    public ImageReportRenderer(StructuredReport sr)
    {
        pages = new Vector();
        this.sr = sr;
        // Layout runs before the constructor returns, so getDataSet can be called right after
        // construction; sr is assigned first because the block methods read the field.
        printPages(sr);
    }

    /**
     * Returns the rendered pages as DICOM secondary capture files.
     */
    public Vector getDataSet()
    {
        // A new vector is built on each call, while the page images in pages are reused, so
        // repeated calls wrap the same images again.
        Vector oSArray = new Vector();
        Iterator it = pages.iterator();
        while (it.hasNext())
        {
            BufferedImage page = (BufferedImage) it.next();
            SecondaryCaptureFile df = new SecondaryCaptureFile(page, sr);
            df.setPreserveColors(true);
            df.copy(sr);
            oSArray.add(df);
        }

        return oSArray;

    }// end getDataSet

    private BufferedImage getNewImage()
    {

        // TYPE_INT_RGB has no alpha channel and starts with black pixels, which is why the whole
        // image is filled white next.
        BufferedImage ret = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // fill with white
        Graphics g = ret.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        return ret;

    }// end getNewImage

    private void printPages(StructuredReport sr)
    {
        BufferedImage currentPage = getNewImage();

        // This single Graphics2D is the running cursor for the whole page; each block starts at
        // its current origin and leaves it moved, so the block calls must stay in this order.
        Graphics2D g = (Graphics2D) currentPage.getGraphics();
        Point loc;
        Point dim;

        // ---------------------------------------------------------------
        // Add Heading:
        dim = addHeading(g);
        // A separate Point for the heading's end, because addPatientDetails advances the Point it
        // receives in place, while addReferrerDetails works on its own copy.
        loc = new Point(dim.x, dim.y);

        // ---------------------------------------------------------------
        // Add Referrer Details:
        addReferrerDetails(g, dim);

        // ---------------------------------------------------------------
        // Add Patient Details:
        dim = addPatientDetails(g, loc);
        int offset = Math.abs(dim.y - loc.y);
        g.translate(0, offset);

        // ---------------------------------------------------------------
        // Add Report Text Block:
        dim = addReportTextBlock(g, dim);

        // ---------------------------------------------------------------
        // Add "Reported By" block:
        dim = addReportedByBlock(g, dim);

        // Draws a 5 by 5 outline at the current origin, which by now sits at the left margin below
        // the reporting block.
        g.drawRect(0, 0, 5, 5);

        // --------------------------------------------
        pages.add(currentPage);

    }// end printPages

    //-------------------------------------------------------------
    private Point addReportedByBlock(Graphics2D g, Point dim)
    {

        // ret follows the caller's y downward by each gap and label height, and the graphics
        // origin moves by the same amounts, so the two stay in step.
        Point ret = new Point(dim.x, dim.y);
        int lineLoc = 0;
        Font font = new Font("Arial", Font.PLAIN, 11);

        JLabel label = new JLabel();
        label.setFont(font);
        // --------------------------------------------------
        FontMetrics fm = label.getFontMetrics(label.getFont());
        // Vertical gap between rows is the font descent plus twice its leading; for example, a
        // descent of 3 and a leading of 1 give a gap of 5 pixels.
        int topMarginSize = fm.getDescent() + (2 * fm.getLeading());

        lineLoc += topMarginSize;
        ret.y += topMarginSize;
        g.translate(0, topMarginSize);
        // --------------------------------------------------
        label.setText("Reported By:\t " + sr.getString("[0x0008][0x1048]", ""));

        // Row step is the label height plus the gap; the origin moves by exactly this after
        // painting, so the next label is drawn directly under this one.
        int h1 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        ret.y += label.getPreferredSize().height;
        ret.y += topMarginSize;
        // The label sits in no container, so it needs an explicit size before paint; its preferred
        // size fits the text in the current font.
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h1);
        lineLoc += h1;

        // --------------------------------------------------
        label.setText("Reported On:\t " + sr.getString("[0x0008][0x0012]", ""));

        int h2 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        ret.y += label.getPreferredSize().height;
        ret.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h2);
        lineLoc += h2;
        // --------------------------------------------------

        return ret;

    }// end addReportedByBlock

    //-------------------------------------------------------------
    private Point addReportTextBlock(Graphics2D g, Point dim)
    {

        Point ret = new Point(dim.x, dim.y);
        int lineLoc = 0;
        Font font = new Font("Arial", Font.BOLD, 11);

        JLabel label = new JLabel();
        label.setFont(font);
        // --------------------------------------------------
        FontMetrics fm = label.getFontMetrics(label.getFont());
        int topMarginSize = fm.getDescent() + (2 * fm.getLeading());

        lineLoc += topMarginSize;
        ret.y += topMarginSize;
        g.translate(0, topMarginSize);
        // --------------------------------------------------
        label.setText("Examination Requested:\t " + sr.getString("[0x0040][0x1001]", ""));

        int h1 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        ret.y += label.getPreferredSize().height;
        ret.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h1);
        lineLoc += h1;

        // --------------------------------------------------
        Font font2 = new Font("Arial", Font.BOLD, 11);
        // The same label is reused; text and font are both set before its preferred height is
        // read, so the row step matches this row's content.
        label.setText(sr.getString("[0x0008][0x103e]", "") /* Series Description */);
        label.setFont(font2);

        int h2 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        ret.y += label.getPreferredSize().height;
        ret.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h2);
        lineLoc += h2;

        // --------------------------------------------------
        Font font3 = new Font("Arial", Font.PLAIN, 12);
        label.setText(sr.getString("[0x0020][0x4000]", "") /* Image Comments */);
        // The font changes to plain 12 point before the height is measured at the next step, so
        // this row's spacing follows the larger font.
        label.setFont(font3);

        int h3 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        ret.y += label.getPreferredSize().height;
        ret.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h3);
        lineLoc += h3;

        // --------------------------------------------------
        JTextArea text = new JTextArea();
        // Word wrapping lets long report text grow downward within the fixed width instead of
        // running past the right edge.
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setBorder(new LineBorder(Color.black));
        Font font4 = new Font("Arial", Font.PLAIN, 12);
        text.setFont(font4);

        text.setText(sr.getString("[0x4008][0x0115]", ""));

        // give the area its width before asking for the wrapped height
        text.setSize(504, 50);

        // The area keeps its width of 504 and takes the height it reports for that width, so every
        // wrapped line is painted.
        text.setSize(504, text.getPreferredSize().height);
        text.paint(g);
        // The origin moves past the whole text area, however many wrapped lines it took, so the
        // reporting block lands underneath it.
        int h4 = text.getPreferredSize().height + topMarginSize;
        lineLoc += text.getPreferredSize().height;
        ret.y += text.getPreferredSize().height;
        ret.y += topMarginSize;
        g.translate(0, h4);
        lineLoc += h4;

        return ret;

    }

    //-------------------------------------------------------------
    private Point addHeading(Graphics2D g)
    {

        // Bold 12 point serves both the heading lines and, through its metrics, the gap between
        // them.
        Font font = new Font("Arial", Font.BOLD, 12);
        Point loc = new Point();
        loc.x = leftMargin;
        loc.y = topMargin;
        // First translation on the page: from here the origin is at (28, 56), and loc holds that
        // same point in page coordinates.
        g.translate(loc.x, loc.y);

        JLabel label = new JLabel();
        label.setFont(font);
        FontMetrics fm = label.getFontMetrics(label.getFont());
        int topMarginSize = fm.getDescent() + (2 * fm.getLeading());

        // StringTokenizer skips empty tokens, so the trailing newline adds no blank row and
        // exactly three lines are drawn.
        StringTokenizer st = new StringTokenizer("Diagnostic Imaging Service Examination Request\n" + "Example Community Health Centre\n"
                + "1 Sample Road Exampletown EX1 1AA\n", "\n");
        while (st.hasMoreTokens())
        {
            String line = st.nextToken();
            JLabel infoLabel = new JLabel(line);
            int heightDiff = 0;
            infoLabel.setFont(font);
            infoLabel.setSize(infoLabel.getPreferredSize());
            infoLabel.setLocation(loc.x, loc.y);
            infoLabel.paint(g);
            // loc.y and the origin advance by the same step of label height plus gap, so the
            // returned loc is the point just under the last heading line.
            heightDiff = infoLabel.getPreferredSize().height + topMarginSize;
            loc.y += infoLabel.getPreferredSize().height;
            loc.y += topMarginSize;
            g.translate(0, heightDiff);
        }
        return loc;
    }

    //-------------------------------------------------------------
    private Point addReferrerDetails(Graphics g, Point dim)
    {

        // Copy of the caller's point, so the heading end point held in printPages is left
        // unchanged.
        Point loc = new Point(dim.x, dim.y);
        // Sums the row steps taken after the opening gap; the origin is moved back up by this
        // total at the end.
        int lineLoc = 0;
        Font font = new Font("Arial", Font.BOLD, 11);

        JLabel label = new JLabel();
        label.setFont(font);
        // --------------------------------------------------
        FontMetrics fm = label.getFontMetrics(label.getFont());
        int topMarginSize = fm.getDescent() + (2 * fm.getLeading());

        loc.y += topMarginSize;
        // This opening gap moves the origin but is not added to lineLoc, so it remains after the
        // final move back up.
        g.translate(0, topMarginSize);
        // --------------------------------------------------
        label.setText("Referrer Details:");

        int h1 = label.getPreferredSize().height + topMarginSize;
        loc.y += label.getPreferredSize().height;
        loc.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h1);
        lineLoc += h1;

        // --------------------------------------------------
        Font font2 = new Font("Arial", Font.BOLD, 16);
        label.setText(sr.getString("[0x0008][0x0090]", "") /* Referring Physician */);
        label.setFont(font2);

        int h2 = label.getPreferredSize().height + topMarginSize;
        loc.y += label.getPreferredSize().height;
        loc.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h2);
        lineLoc += h2;

        // --------------------------------------------------
        StringTokenizer tk = new StringTokenizer(sr.getString("[0x0008][0x0092]", ""), "\n");
        font2 = new Font("Arial", Font.PLAIN, 11);
        label.setFont(font2);

        // The gap is recomputed for the plain 11 point font, so the address rows are spaced by
        // that font's metrics rather than the bold caption's.
        fm = label.getFontMetrics(label.getFont());
        topMarginSize = fm.getDescent() + (2 * fm.getLeading());

        while (tk.hasMoreTokens())
        {
            String text = tk.nextToken();

            label.setText(text);

            label.setSize(label.getPreferredSize());
            label.setLocation(loc.x, loc.y);
            label.paint(g);
            int h3 = label.getPreferredSize().height + topMarginSize;
            loc.y += label.getPreferredSize().height;
            loc.y += topMarginSize;
            g.translate(0, h3);
            lineLoc += h3;

        }// end while tokens

        // Moves the origin back up by the summed row steps, leaving it only the opening gap below
        // the heading, so addPatientDetails draws its column beside the referrer rows rather than
        // under them; printPages ignores the returned loc.
        g.translate(0, -(lineLoc));
        return loc;

    }// end addReferrerDetails

    //-------------------------------------------------------------
    private Point addPatientDetails(Graphics2D g, Point dim)
    {

        // figure patient details location:
        int xOffset = 280;
        // Replaces the horizontal offset of the origin, which is the caller's x (28 from the
        // heading), with 280, so this column is drawn 280 pixels from the page's left edge.
        g.translate(-dim.x, 0);
        dim.x = xOffset;
        g.translate(dim.x, 0);

        // the caller's point is advanced in place
        Point loc = dim;
        int lineLoc = 0;
        Font font = new Font("Arial", Font.BOLD, 11);

        JLabel label = new JLabel();
        label.setFont(font);
        // --------------------------------------------------
        FontMetrics fm = label.getFontMetrics(label.getFont());
        // Gap from the bold 11 point metrics, used for the caption and name rows; it is recomputed
        // once the plain font takes over.
        int topMarginSize = fm.getDescent() + (2 * fm.getLeading());

        label.setText("Patient Name:");

        int h1 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        loc.y += label.getPreferredSize().height;
        loc.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h1);
        lineLoc += h1;

        // --------------------------------------------------
        Font font2 = new Font("Arial", Font.BOLD, 16);
        // The name is drawn in bold 16 point; its height is read after the font change, so the row
        // step fits the larger text.
        label.setText(sr.getString("[0x0010][0x0010]", "") /* Patient Name */);
        label.setFont(font2);

        int h2 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        loc.y += label.getPreferredSize().height;
        loc.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h2);
        lineLoc += h2;

        // --------------------------------------------------
        font2 = new Font("Arial", Font.PLAIN, 11);
        label.setText("DOB:\t " + sr.getString("[0x0010][0x0030]", "") /* Patient DOB */);
        label.setFont(font2);

        // From the date of birth row to the end of the column, rows use the plain 11 point gap.
        fm = label.getFontMetrics(label.getFont());
        topMarginSize = fm.getDescent() + (2 * fm.getLeading());

        int h3 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        loc.y += label.getPreferredSize().height;
        loc.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h3);
        lineLoc += h3;

        // --------------------------------------------------
        font2 = new Font("Arial", Font.PLAIN, 11);
        label.setText("Patient ID:\t " + sr.getString("[0x0010][0x0020]", "") /* Patient ID */);
        label.setFont(font2);

        int h4 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        loc.y += label.getPreferredSize().height;
        loc.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h4);
        lineLoc += h4;

        // --------------------------------------------------
        font2 = new Font("Arial", Font.PLAIN, 11);
        label.setText("NHS Number:\t " + sr.getString("[0x0010][0x1000]", "") /* Patient NHS# */);
        label.setFont(font2);

        int h5 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        loc.y += label.getPreferredSize().height;
        loc.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h5);
        lineLoc += h5;

        // --------------------------------------------------
        font2 = new Font("Arial", Font.PLAIN, 11);
        label.setText("Exam ID:\t " + sr.getString("[0x0040][0x0253]", "") /*Exam's ID (Exam ID)
                                                                            */);
        label.setFont(font2);

        int h6 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        loc.y += label.getPreferredSize().height;
        loc.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h6);
        lineLoc += h6;

        // --------------------------------------------------
        font2 = new Font("Arial", Font.PLAIN, 11);
        label.setText("Exam Date:\t " + sr.getString("[0x0008][0x0020]", "") /* Study Date
                                                                                */);
        label.setFont(font2);

        int h7 = label.getPreferredSize().height + topMarginSize;
        lineLoc += label.getPreferredSize().height;
        loc.y += label.getPreferredSize().height;
        loc.y += topMarginSize;
        label.setSize(label.getPreferredSize());
        label.paint(g);
        g.translate(0, h7);
        lineLoc += h7;

        // Moves the origin's x from 280 back to leftMargin so later blocks line up with the
        // heading; vertically it stays below the last patient row.
        g.translate(-dim.x, 0);
        g.translate(leftMargin, 0);
        // Returns the very Point object the caller passed in, with x now 280 and y advanced past
        // the Exam Date row.
        return loc;

    }// end addPatientDetails

    //-------------------------------------------------------------
    /**
     * Helper method for debugging.
     */
    public JFrame display(Image image)
    {
        // Opens a window showing the given image at its natural size with a black border; the
        // frame stays open until it is closed or the caller disposes of the returned frame.
        JFrame frame = new JFrame();
        ImageIcon icon = new ImageIcon(image);
        JLabel label = new JLabel(icon);
        label.setBorder(new LineBorder(Color.black));
        frame.getContentPane().add(label);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }// end display

}// end class ImageReportRenderer
