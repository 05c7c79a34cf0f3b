// Stand-in for the Acrobat Viewer bean (com.adobe.acrobat, no longer to be had): a PDF document
// whose pages are drawn by PDFBox.
package com.adobe.acrobat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.adobe.acrobat.sidecar.AffineTransform;

public class PDFDocument {

	private final File file;
	private final int pages;

	public PDFDocument(File file) throws IOException {
		this.file = file;
		PDDocument doc = PDDocument.load(file);
		try {
			pages = doc.getNumberOfPages();
		} finally {
			doc.close();
		}
	}

	public int getNumPages() {
		return pages;
	}

	/**
	 * Draw a page (from 0) into the image, its points (1/72 inch) mapped by the transform.
	 */
	public void drawPage(int page, Image image, AffineTransform transform, Object clip,
			Component observer) throws IOException {
		PDDocument doc = PDDocument.load(file);
		Graphics2D g = (Graphics2D) image.getGraphics();
		try {
			g.transform(transform);
			// the renderer clears the page area with the background colour first
			g.setBackground(Color.white);
			new PDFRenderer(doc).renderPageToGraphics(page, g);
		} finally {
			g.dispose();
			doc.close();
		}
	}
}
