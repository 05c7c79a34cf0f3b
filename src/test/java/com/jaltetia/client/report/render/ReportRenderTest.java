/*
 * Builds one structured report through the ReportingObj singleton before both tests and checks
 * what is made from it. Sorting it as data files yields one letter page in its place, a new object
 * that keeps the patient ID. Its letter renderer prints a first page but no second. The PDF, RTF,
 * HTML and XML writers each put the report text into their output. Both tests share the static sr,
 * and writers() adds a tag to it.
 */
package com.jaltetia.client.report.render;

import static org.junit.Assert.*;

import com.jaltetia.dicom.util.StructuredReport;
import com.lib.reporting.ReportingObj;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import ncase.util.DataFileSorter;
import ncase.util.NCaseUI;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A structured report rendered as letter pages (in place of the report in a data set, and
 * printed), and written as PDF, RTF, HTML and XML.
 */
public class ReportRenderTest {
    static StructuredReport sr;

    /**
     * Runs once for the class; the NCaseUI instance is created before the report is built.
     */
    @BeforeClass
    public static void report() {
        new NCaseUI("none");
        ReportingObj o = ReportingObj.getInstance();
        o.setPatient("P123", "Smith^John", "19700101", "M", "9434765919");
        o.setExam("ACC1", "CHEST PA", "20240102");
        o.setReferrer("Dr^Who", "1 High St", "0123");
        o.setReport("20240103", "Dr^Ray", "Lungs clear.\nHeart normal.");
        sr = o.getSR();
        // The modality tag is put straight onto the report that getSR() returns, setting it to SR.
        sr.put("[0x0008][0x0060]", "SR");
    }

    @Test
    public void letterPagesReplaceTheReportAndPrint() throws Exception {
        Vector v = new Vector();
        v.add(sr);
        // The single report comes back as a single page that is a different object from sr but
        // carries the same patient ID.
        Vector pages = DataFileSorter.sort(v, true, true);
        assertEquals(1, pages.size());
        assertNotSame(sr, pages.get(0));
        assertEquals("P123", ((StructuredReport) pages.get(0)).getString("[0x0010][0x0020]"));

        ReportLetterRenderer r = new ReportLetterRenderer(sr);
        BufferedImage page = new BufferedImage(600, 850, BufferedImage.TYPE_INT_RGB);
        PageFormat pf = new PageFormat();
        // Printing into a 600 by 850 image with a default PageFormat, page index 0 exists and
        // index 1 does not, so the report fills exactly one page.
        assertEquals(Printable.PAGE_EXISTS, r.print(page.getGraphics(), pf, 0));
        assertEquals(Printable.NO_SUCH_PAGE, r.print(page.getGraphics(), pf, 1));
    }

    @Test
    public void writers() throws Exception {
        // the writers take the report text from the private report tags
        sr.put("[0x0009][0x5052]", "Lungs clear.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each writer takes the report, null and the stream; the PDF is loaded back with PDFBox so
        // that its extracted text can be searched for the report text and the patient ID.
        new PdfReportWriter(sr, null, out);
        PDDocument pdf = PDDocument.load(out.toByteArray());
        String text = new PDFTextStripper().getText(pdf);
        pdf.close();
        assertTrue(text, text.indexOf("Lungs clear.") >= 0);
        assertTrue(text, text.indexOf("P123") >= 0);

        out = new ByteArrayOutputStream();
        new RtfReportWriter(sr, null, out);
        // The RTF is decoded as ISO-8859-1 and must open with the "{\rtf1" header. The HTML and
        // XML outputs are decoded as UTF-8 instead, and the XML must contain an "<itext" element.
        assertTrue(out.toString("ISO-8859-1").startsWith("{\\rtf1"));
        assertTrue(out.toString("ISO-8859-1").indexOf("Lungs clear.") > 0);

        out = new ByteArrayOutputStream();
        new HtmlReportWriter(sr, null, out);
        assertTrue(out.toString("UTF-8").indexOf("<html>") >= 0);
        assertTrue(out.toString("UTF-8").indexOf("Lungs clear.") > 0);

        out = new ByteArrayOutputStream();
        new XmlReportWriter(sr, null, out);
        assertTrue(out.toString("UTF-8").indexOf("<itext") >= 0);
        assertTrue(out.toString("UTF-8").indexOf("Lungs clear.") > 0);
    }
}
