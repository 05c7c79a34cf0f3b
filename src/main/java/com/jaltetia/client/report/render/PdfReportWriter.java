package com.jaltetia.client.report.render;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.jaltetia.dicom.util.StructuredReport;

import java.io.IOException;
import java.io.OutputStream;

import ncase.util.DataFileException;
import ncase.util.DicomFile;

/**
 * Layout engine for PDF output of a DICOM Structured Report.
 */
public class PdfReportWriter extends ReportRenderer
{
    /**
     * The writer is registered before any elements are added, so it receives everything
     * addElementsToDocument puts into the document; the margins are left 28, right 28, top 56 and
     * bottom 28 points on A4.
     */
    public PdfReportWriter(StructuredReport sr, DicomFile refimg, OutputStream out) throws DocumentException,
            IOException, DataFileException
    {
        // step 1: creation of a document-object
        Document document = new Document(PageSize.A4, 28, 28, 56, 28);

        // step 2:
        // we create a writer that listens to the document
        // and directs PDF to the given output stream
        PdfWriter.getInstance(document, out);

        // step 3: we add the elements of the report to the document
        addElementsToDocument(sr, document);

    }// end Constructor
}// end class PdfReportWriter
