package ncase.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PDF pages as images (PDFFile). PDFFile draws through an off-screen frame, so it needs a
 * display (run under Xvfb): headless, the test is skipped.
 */
public class PDFFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pagesAsImages() throws Exception {
		// Skipped rather than failed when there is no display.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File pdf = tmp.newFile("report.pdf");
		PDDocument doc = new PDDocument();
		for (int i = 0; i < 2; i++) {
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			PDPageContentStream cs = new PDPageContentStream(doc, page);
			cs.setNonStrokingColor(Color.red);
			// the top left quarter inch of the page, in PDF points from the bottom left
			cs.addRect(0, PDRectangle.A4.getHeight() - 72, 72, 72);
			cs.fill();
			cs.close();
		}
		doc.save(pdf);
		doc.close();

		PDFFile f = new PDFFile(pdf.getPath());
		// dimension[2] is the page count.
		assertEquals(2, f.dimension[2]);
		BufferedImage page = (BufferedImage) f.getImage(1);
		// scaled by 1.5: the square covers 108 pixels from the top left
		assertEquals(Color.red.getRGB(), page.getRGB(50, 50));
		// 300, 300 lies outside the 108 pixel square.
		assertEquals(Color.white.getRGB(), page.getRGB(300, 300));
		// With no patient name in a PDF, the file name is given instead.
		assertEquals("report.pdf", f.getString("[0x0010][0x0010]"));
	}

	@Test
	public void fileUrlAsTheFolderListGivesIt() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File pdf = tmp.newFile("listed.pdf");
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage(PDRectangle.A4));
		doc.save(pdf);
		doc.close();

		// The file: URL form, as for JPEG files.
		PDFFile f = new PDFFile("file:" + pdf.getPath());
		assertEquals(1, f.dimension[2]);
		assertEquals("listed.pdf", f.getString("[0x0010][0x0010]"));
	}
}
