package com.jaltetia.client.report.render;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.rtf.RtfWriter;
import com.jaltetia.dicom.util.StructuredReport;

import java.io.IOException;
import java.io.OutputStream;

import ncase.util.DataFileException;
import ncase.util.DicomFile;

/**
 * Renders structured report to RTF
 *
 */

public class RtfReportWriter extends ReportRenderer {

	
	/**
	 * The constructor does all the work. Margins are 28 points on the left, right and bottom and
	 * 56 points at the top.
	 */
	public RtfReportWriter(StructuredReport structuredReport, DicomFile dataFile, OutputStream outputStream) throws DocumentException, IOException, DataFileException {
		// step 1:  creation of a document-object 
		Document iTextDocument = new Document(PageSize.A4, UNIT * LEFT_MARGIN, UNIT * RIGHT_MARGIN, UNIT * TOP_MARGIN, UNIT * BOTTOM_MARGIN);


		// step 2:  creation of an RTF writer 
		RtfWriter.getInstance(iTextDocument, outputStream);


		// Now add it
		addElementsToDocument(structuredReport, iTextDocument);

		
		// The document is already closed here, so the instance holds nothing further to write.
		return;

	}

	
}



/*** end of file ***/
