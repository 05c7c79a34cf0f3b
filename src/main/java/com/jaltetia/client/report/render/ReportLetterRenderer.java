/*
 * Lays out a one-page examination request letter from a DICOM structured report as a raster image.
 * The page can then be printed or turned into new report data sets. printPages draws the page once
 * and caches it in pages, and both print(Graphics,...) and getDataSet build it on first use.
 * Drawing happens at PRINT_MULTIPLIER times page-point resolution, and the image is scaled down
 * when printed. The block methods run in a fixed order: each takes a Point marking where its block
 * starts and returns where the next may start, and the referrer and patient blocks also pass
 * translation state through a shared Graphics.
 */
package com.jaltetia.client.report.render;

import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Point;
import java.util.Iterator;

/**
 * Implements Printable so a PrinterJob can ask for the cached page images one index at a time.
 */
public class ReportLetterRenderer implements java.awt.print.Printable,ReportRendererConstants {

    /**
     * Scale from page points to image pixels: a 596 by 842 point page becomes a 2384 by 3368 pixel
     * image, and font sizes and margins are multiplied to match.
     */
    private static final int PRINT_MULTIPLIER = 4;

    private StructuredReport sr;
    /**
     * Finished page images in order; it stays null until printPages runs, and that null is the
     * signal used to build the pages on first use.
     */
    private java.util.Vector pages;
    /**
     * Page currently being drawn; getNewImage moves it into pages and replaces it with a fresh
     * one.
     */
    private java.awt.image.BufferedImage currentImage ;

    public ReportLetterRenderer(StructuredReport sr) {
        this.sr = sr;
    }

    /**
     * Wraps every page image in its own StructuredReport, built from the image and the source
     * report, with colours preserved and copy called with the source, giving one data set per
     * page.
     */
    public java.util.Vector getDataSet() {
        if(null==pages)this.printPages();
        java.util.Vector ret = new java.util.Vector();
        Iterator iterator = pages.iterator();
        while(iterator.hasNext()) {
            java.awt.image.BufferedImage bufferedImage =
                    (java.awt.image.BufferedImage)iterator.next();
            StructuredReport imgDs =
                    new StructuredReport(bufferedImage,sr);
            imgDs.setPreserveColors(true);
            imgDs.copy(sr);
            ret.add(imgDs);
        }
        return ret;
    }

    /**
     * Order matters because each step continues from the Point the previous one returned: heading,
     * referrer column on the left, patient column on the right, then report text and signer below.
     */
    private void printPages() {
        pages = new java.util.Vector();
        Point point = this.getNewImage();
        java.awt.Graphics pageGraphics = currentImage.getGraphics();
        // the patient details column starts level with the referrer details
        Point patientPoint = new java.awt.Point(point.x,point.y);
        // addReferrerDetails leaves pageGraphics translated to the top of its block plus one line
        // offset, because it undoes only the moves counted in ddy; addPatientDetails draws its
        // first line there after moving x to the right column, so both captions start level.
        this.addReferrerDetails(pageGraphics,point);
        patientPoint = this.addPatientDetails(pageGraphics,patientPoint);
        // The report text starts below whichever of the patient and referrer blocks ends lower.
        patientPoint.y = Math.max(patientPoint.y,point.y);
        // The report text and signer blocks take fresh Graphics from currentImage, so any
        // translation left on pageGraphics does not affect them.
        patientPoint = this.addReportTextBlock(patientPoint);
        patientPoint = this.addReportedByBlock(patientPoint);
        pageGraphics.setColor(java.awt.Color.black);
        // stores the finished page in pages
        this.getNewImage();
    }

    /**
     * Shows an image in a bordered label inside a packed window that disposes itself when closed;
     * the frame is returned so the caller can manage it.
     */
    public javax.swing.JFrame display(java.awt.Image image) {
        final javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        javax.swing.ImageIcon imageIcon =
                new javax.swing.ImageIcon(image);
        javax.swing.JLabel label =
                new javax.swing.JLabel(imageIcon);
        label.setBorder(new javax.swing.border.LineBorder(java.awt.Color.black));
        frame.getContentPane().add(label);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    /**
     * Pages are built on the first call. A pageIndex past the end makes Vector.get throw, and the
     * catch turns that into NO_SUCH_PAGE, which ends the job.
     */
    public int print(java.awt.Graphics graphics, java.awt.print.PageFormat format, int pageIndex) throws java.awt.print.PrinterException {
        if(null==pages)this.printPages();
        try {
            java.awt.image.BufferedImage image =
                    (java.awt.image.BufferedImage)pages.get(pageIndex);
            if(null==image)return java.awt.print.Printable.NO_SUCH_PAGE;
            // Drawing the 2384 by 3368 image into a 596 by 842 box scales it down by
            // PRINT_MULTIPLIER, so the printed page gets four image pixels per point in each
            // direction.
            graphics.drawImage(image, 0, 0,
                    596, 842, null);
        }
        catch(Exception e) {
            return java.awt.print.Printable.NO_SUCH_PAGE;
        }
        return java.awt.print.Printable.PAGE_EXISTS;
    }

    /**
     * Stores any page in progress, starts a blank page and draws the heading on it, then returns
     * the heading's end point for the next block.
     */
    private Point getNewImage() {
        if(null != currentImage) {
            pages.add(currentImage);
        }
        currentImage =
                new java.awt.image.BufferedImage(
                        596*PRINT_MULTIPLIER,842*PRINT_MULTIPLIER,
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics =
                currentImage.getGraphics();
        // TYPE_INT_RGB has no alpha, so the page is filled white before anything is drawn on it.
        graphics.setColor(java.awt.Color.white);
        graphics.fillRect(0,0,currentImage.getWidth(),currentImage.getHeight());
        return this.addHeading(currentImage);
    }

    /**
     * Draws the title and institution lines from a top-left margin of 72 points (288 pixels) and
     * returns the point below them, plus a gap of five line offsets.
     */
    private Point addHeading(java.awt.image.BufferedImage im) {
        java.awt.Graphics graphics = im.getGraphics();
        java.awt.Font font = new java.awt.Font("Arial",java.awt.Font.BOLD,PRINT_MULTIPLIER*12);
        java.awt.Point point = new java.awt.Point();
        point.x = 72*PRINT_MULTIPLIER;
        point.y = 72*PRINT_MULTIPLIER;
        // im.getGraphics gives a new Graphics, so this translation affects only the heading. Each
        // label paints at the graphics origin, so the translate calls move the text while point
        // tracks the same offset for the caller.
        graphics.translate(point.x,point.y);
        javax.swing.JLabel label = new javax.swing.JLabel();
        label.setFont(font);
        java.awt.FontMetrics fm = label.getFontMetrics(label.getFont());
        // Spacing added below each line is the font descent plus twice the leading; every block
        // uses the same formula with its own font.
        int loff = fm.getDescent()+2*fm.getLeading();

        // Institution name and address fall back to local values when the tags are missing, and
        // commas in the address become line breaks so each part prints on its own line.
        java.lang.String text =
                ncase.util.NCaseUI.getTranslation("Diagnostic Imaging Service Examination Request")
                + "\n" +
                sr.getString("[0x0008][0x0080]",ncase.util.NCaseUI.getLocalInstitutionName()) + "\n" +
                sr.getString("[0x0008][0x0081]",ncase.util.NCaseUI.getLocalInstitutionAddress()).replace(',','\n');
        // StringTokenizer skips empty tokens, so an empty name or address, or two adjacent commas,
        // produces no blank line.
        java.util.StringTokenizer sTok =
            new java.util.StringTokenizer(text,"\n");
        String dataLine = null;
        while(sTok.hasMoreTokens()) {
            dataLine = sTok.nextToken();
            label = new javax.swing.JLabel(dataLine);
            label.setFont(font);
            label.setSize(label.getPreferredSize());
            label.setLocation(point.x,point.y);
            label.paint(graphics);
            int dy = label.getPreferredSize().height+loff;
            point.y += label.getPreferredSize().height;
            point.y += loff;
            graphics.translate(0,dy);
        }

        int dy = 5*(loff);
        point.y += dy;
        graphics.translate(0,dy);
        return point;
    }

    /**
     * Draws the referrer caption, then the name with ^ separators shown as spaces, then each
     * comma- or newline-separated address part, advancing point.y by every line's height plus
     * spacing.
     */
    private Point addReferrerDetails(java.awt.Graphics graphics,Point point) {
        graphics.translate(point.x,point.y);

        int ddy = 0;
        java.awt.Font font = new java.awt.Font("Arial",java.awt.Font.BOLD,PRINT_MULTIPLIER*11);
        javax.swing.JLabel label = new javax.swing.JLabel();
        label.setFont(font);
        java.awt.FontMetrics fm = label.getFontMetrics(label.getFont());
        int loff = fm.getDescent()+2*fm.getLeading();
        // This first one-line offset is not added to ddy, so it stays on graphics after the final
        // reset.
        int dy = loff;
        point.y += loff;
        graphics.translate(0,dy);
        label.setText(
            ncase.util.NCaseUI.getTranslation("Referrer Details")+":");
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        dy = label.getPreferredSize().height+loff;
        point.y += label.getPreferredSize().height;
        point.y += loff;
        ddy += dy;
        graphics.translate(0,dy);
        // The referrer name uses 16 point bold, larger than the 11 point captions.
        font = new java.awt.Font("Arial",java.awt.Font.BOLD,PRINT_MULTIPLIER*16);
        label.setText(sr.getString("[0x0008][0x0090]","").replace('^',' '));
        label.setFont(font);
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        dy = label.getPreferredSize().height+loff;
        point.y += label.getPreferredSize().height;
        point.y += loff;
        ddy += dy;
        graphics.translate(0,dy);
        java.util.StringTokenizer sTok =
            new java.util.StringTokenizer(sr.getString("[0x0008][0x0092]",""),",\n");
        // Address lines use plain 11 point with their own spacing, loff2.
        font = new java.awt.Font("Arial",java.awt.Font.PLAIN,PRINT_MULTIPLIER*11);
        label.setFont(font);
        java.awt.FontMetrics fm2 = label.getFontMetrics(label.getFont());
        int loff2 = fm2.getDescent()+2*fm2.getLeading();
        String dataLine = null;
        while(sTok.hasMoreTokens()) {
            dataLine = sTok.nextToken();
            label.setText(dataLine);
            label.setSize(label.getPreferredSize());
            label.setLocation(point.x,point.y);
            label.paint(graphics);
            dy = label.getPreferredSize().height+loff2;
            point.y += label.getPreferredSize().height;
            point.y += loff2;
            ddy += dy;
            graphics.translate(0,dy);
        }
        dy = 5*(loff2);
        point.y += dy;
        ddy += dy;
        graphics.translate(0,dy);
        // Undoes the downward moves counted in ddy so the patient column can start from the top of
        // the referrer block.
        graphics.translate(0,-ddy);
        return point;
    }

    /**
     * Moves the shared graphics to the right-hand column at 346 points (1384 pixels) and draws the
     * patient name, DOB, IDs and exam lines downward, returning the column's lower end.
     */
    private Point addPatientDetails(java.awt.Graphics graphics, Point point) {
        int n = 346;
        // Removes the left margin applied by addReferrerDetails before moving to the right column.
        graphics.translate(-point.x,0);
        point.x = n*PRINT_MULTIPLIER;
        graphics.translate(point.x,0);
        int ddy = 0;
        java.awt.Font font = new java.awt.Font("Arial",java.awt.Font.BOLD,PRINT_MULTIPLIER*11);
        javax.swing.JLabel label = new javax.swing.JLabel();
        label.setFont(font);
        java.awt.FontMetrics fm = label.getFontMetrics(label.getFont());
        int loff = fm.getDescent()+2*fm.getLeading();
        label.setText(ncase.util.NCaseUI.getTranslation("Patient Name")+":\t ");
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        int dy = label.getPreferredSize().height+loff;
        point.y += label.getPreferredSize().height;
        point.y += loff;
        ddy += dy;
        graphics.translate(0,dy);
        font = new java.awt.Font("Arial",java.awt.Font.BOLD,PRINT_MULTIPLIER*16);
        label.setText(sr.getString("[0x0010][0x0010]","").replace('^',' '));
        label.setFont(font);
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        dy = label.getPreferredSize().height+loff;
        point.y += label.getPreferredSize().height;
        point.y += loff;
        ddy += dy;
        graphics.translate(0,dy);
        font = new java.awt.Font("Arial",java.awt.Font.PLAIN,PRINT_MULTIPLIER*11);
        label.setText(ncase.util.NCaseUI.getTranslation("DOB")+":\t "+
            ncase.util.NCaseUI.getFormattedDate(sr.getString("[0x0010][0x0030]",""),null));
        label.setFont(font);
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        java.awt.FontMetrics fm2 = label.getFontMetrics(label.getFont());
        int loff2 = fm2.getDescent()+2*fm2.getLeading();
        dy = label.getPreferredSize().height+loff2;
        point.y += label.getPreferredSize().height;
        point.y += loff2;
        ddy += dy;
        graphics.translate(0,dy);
        font = new java.awt.Font("Arial",java.awt.Font.PLAIN,PRINT_MULTIPLIER*11);
        label.setText(ncase.util.NCaseUI.getTranslation("Patient ID")+":\t "+
            sr.getString("[0x0010][0x0020]",""));
        label.setFont(font);
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        dy = label.getPreferredSize().height+loff2;
        point.y += label.getPreferredSize().height;
        point.y += loff2;
        ddy += dy;
        graphics.translate(0,dy);

        // The other-ID row appears when the report has a value, or when the configured label
        // starts with NHS even if the value is empty; a null or empty label falls back to a
        // default label.
        String otherId = ncase.util.NCaseUI.getPrincipleOtherIDName();
        if(otherId == null || otherId.length() < 1) otherId = "Other Patient ID";
        String oid = sr.getString("[0x0010][0x1000]","");
        if((oid.length() > 0)||(otherId.startsWith("NHS"))) {
            font = new java.awt.Font("Arial",java.awt.Font.PLAIN,PRINT_MULTIPLIER*11);
            label.setText(ncase.util.NCaseUI.getTranslation(otherId)+":\t "+oid);
            label.setFont(font);
            label.setSize(label.getPreferredSize());
            label.paint(graphics);
            dy = label.getPreferredSize().height+loff2;
            point.y += label.getPreferredSize().height;
            point.y += loff2;
            ddy += dy;
            graphics.translate(0,dy);
        }

        font = new java.awt.Font("Arial",java.awt.Font.PLAIN,PRINT_MULTIPLIER*11);
        label.setText(ncase.util.NCaseUI.getTranslation("Exam ID")+":\t "+
            sr.getProcedureDescription());
        label.setFont(font);
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        dy = label.getPreferredSize().height+loff2;
        point.y += label.getPreferredSize().height;
        point.y += loff2;
        ddy += dy;
        graphics.translate(0,dy);
        font = new java.awt.Font("Arial",java.awt.Font.PLAIN,PRINT_MULTIPLIER*11);
        label.setText(ncase.util.NCaseUI.getTranslation("Exam Date")+":\t "+
            ncase.util.NCaseUI.getFormattedDate(sr.getString("[0x0008][0x0020]",""),null));
        label.setFont(font);
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        dy = label.getPreferredSize().height+loff2;
        point.y += label.getPreferredSize().height;
        point.y += loff2;
        ddy += dy;
        graphics.translate(0,dy);
        dy = 5*(loff2);
        point.y += dy;
        ddy += dy;
        graphics.translate(0,dy);
        graphics.translate(-point.x,0);
        graphics.translate(72,0);
        return point;
    }

    /**
     * Draws the requested exam, a bold line from the series description tag and two wrapped text
     * blocks, each followed by a gap of five line offsets, starting below the lower of the two
     * columns.
     */
    private Point addReportTextBlock(Point point) {
        java.awt.Graphics graphics = this.currentImage.getGraphics();
        // point.x is reset because addPatientDetails left it at the right column.
        point.x = 72*PRINT_MULTIPLIER;
        graphics.translate(point.x,point.y);
        int ddy = 0;
        java.awt.Font font = new java.awt.Font("Arial",java.awt.Font.BOLD,PRINT_MULTIPLIER*11);
        javax.swing.JLabel label = new javax.swing.JLabel();
        label.setFont(font);
        java.awt.FontMetrics fm = label.getFontMetrics(label.getFont());
        int loff = fm.getDescent()+2*fm.getLeading();
        int dy = loff;
        point.y += loff;
        graphics.translate(0,dy);
        label.setText(
            ncase.util.NCaseUI.getTranslation("Examination Requested")+":\t "+
            sr.getProcedureDescription());
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        dy = label.getPreferredSize().height+5*loff;
        point.y += label.getPreferredSize().height;
        point.y += 5*loff;
        ddy += dy;
        graphics.translate(0,dy);
        font = new java.awt.Font("Arial",java.awt.Font.BOLD,PRINT_MULTIPLIER*11);
        label.setText(sr.getString("[0x0008][0x103e]",""));
        label.setFont(font);
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        dy = label.getPreferredSize().height+5*loff;
        point.y += label.getPreferredSize().height;
        point.y += 5*loff;
        ddy += dy;
        graphics.translate(0,dy);
        font = new java.awt.Font("Arial",java.awt.Font.PLAIN,PRINT_MULTIPLIER*12);
        javax.swing.JTextArea textArea = new javax.swing.JTextArea();
        textArea.setFont(font);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setText(sr.getString("[0x0020][0x4000]",""));
        // Setting the width first, with a small placeholder height, lets the wrapping text area
        // compute its preferred height for 404 points (1616 pixels); the second setSize then uses
        // that height so every wrapped line is painted.
        textArea.setSize(
            404*PRINT_MULTIPLIER,50);
        textArea.setSize(
            404*PRINT_MULTIPLIER,
            textArea.getPreferredSize().height);
        textArea.paint(graphics);
        dy = textArea.getPreferredSize().height+5*loff;
        point.y += textArea.getPreferredSize().height;
        point.y += 5*loff;
        ddy += dy;
        graphics.translate(0,dy);
        // The second wrapped block is laid out the same way, with a new text area so no size
        // carries over from the first.
        textArea = new javax.swing.JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        font = new java.awt.Font("Arial",java.awt.Font.PLAIN,PRINT_MULTIPLIER*12);
        textArea.setFont(font);
        textArea.setText(sr.getString("[0x4008][0x0115]",""));
        textArea.setSize(
            404*PRINT_MULTIPLIER,50);
        textArea.setSize(
            404*PRINT_MULTIPLIER,
            textArea.getPreferredSize().height);
        textArea.paint(graphics);
        dy = textArea.getPreferredSize().height+5*loff;
        point.y += textArea.getPreferredSize().height;
        point.y += 5*loff;
        ddy += dy;
        graphics.translate(0,dy);
        return point;
    }

    /**
     * Draws the reader's name and the report date from point, which addReportTextBlock left at the
     * left margin, and returns the point below them.
     */
    private Point addReportedByBlock(Point point) {
        java.awt.Graphics graphics = this.currentImage.getGraphics();
        graphics.translate(point.x,point.y);
        int ddy = 0;
        java.awt.Font font = new java.awt.Font("Arial",java.awt.Font.PLAIN,PRINT_MULTIPLIER*11);
        javax.swing.JLabel label = new javax.swing.JLabel();
        label.setFont(font);
        java.awt.FontMetrics fm = label.getFontMetrics(label.getFont());
        int loff = fm.getDescent()+2*fm.getLeading();
        int dy = loff;
        point.y += loff;
        graphics.translate(0,dy);
        label.setText(
            ncase.util.NCaseUI.getTranslation("Reported By")+": "+
            sr.getString("[0x0008][0x1060]","").replace('^',' '));
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        dy = label.getPreferredSize().height+loff;
        point.y += label.getPreferredSize().height;
        point.y += loff;
        ddy += dy;
        graphics.translate(0,dy);
        label.setText(
            ncase.util.NCaseUI.getTranslation("Reported On")+": "+
            ncase.util.NCaseUI.getFormattedDate(sr.getString("[0x0008][0x0021]",""),null));
        label.setSize(label.getPreferredSize());
        label.paint(graphics);
        dy = label.getPreferredSize().height+loff;
        point.y += label.getPreferredSize().height;
        point.y += loff;
        ddy += dy;
        graphics.translate(0,dy);
        return point;
    }

    /**
     * Appends this renderer to a Book as a single page, so the job asks only for page index 0.
     * Printing runs only if the user confirms the dialog, and a print failure is only logged.
     */
    public void print() {
        java.awt.print.PrinterJob pj = java.awt.print.PrinterJob.getPrinterJob();
        java.awt.print.Book book = new java.awt.print.Book();
        book.append(this,pj.defaultPage());
        pj.setPageable(book);
        if(pj.printDialog()) {
            try {
                pj.print();
            }
            catch(java.awt.print.PrinterException e) {
                e.printStackTrace();
            }
        }
    }

}
