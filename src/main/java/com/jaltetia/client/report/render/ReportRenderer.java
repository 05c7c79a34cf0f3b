package com.jaltetia.client.report.render;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.MultiColumnText;
import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.Properties;

import ncase.util.NCaseUI;

/**
 * Renders the structured report using iText
 *
 */

public class ReportRenderer {


    public static final int UNIT = 28;


    public static final int UNIT_WIDTH = 21;


    public static final int UNIT_HEIGHT = 30;


    public static final int LEFT_MARGIN = 1;
    public static final int RIGHT_MARGIN = 1;
    public static final int TOP_MARGIN = 2;

    public static final int BOTTOM_MARGIN = 1;


    public static final String BREAK = "\r\n";


    public static final int HEADING_TEXT_LEFT_INSET = 2;
    public static final int HEADING_TEXT_RIGHT_INSET = 7;


    public static final int BANNER_LEFT_INSET = 15;
    public static final int BANNER_RIGHT_INSET = 2;


    public static final int REFERRER_LEFT_INSET = 2;
    public static final int REFERRER_RIGHT_INSET = 12;


    public static final int DEMOGRAPHICS_LEFT_INSET = 10;
    public static final int DEMOGRAPHICS_RIGHT_INSET = 2;


    public static final int THUMBNAILS_LEFT_INSET = 2;
    public static final int THUMBNAILS_RIGHT_INSET = 18;


    public static final int EXAMINATION_REQUEST_LEFT_INSET = 4;
    public static final int EXAMINATION_REQUEST_RIGHT_INSET = 2;


    public static final int REPORTED_BY_LEFT_INSET = 2;
    public static final int REPORTED_BY_RIGHT_INSET = 2;


    /**
     * The Heading we  apply to the report
     */
    public static final String HEADING = "Diagnostic Imaging Service Examination Request\n" +
            "Sample Medical Practice\n" +
            "Example Street Sampletown Countyshire AB1 2CD\n";

    /**
     * The Referrer Heading we  apply to the report
     */
    public static final String REFERRER_HEADING = "Referrer Details:";


    /**
     * The Demographics Heading we  apply to the report
     */
    public static final String DEMOGRAPHICS_HEADING = "Patient Name:";


    /**
     * The DOB Heading we  apply to the report
     */
    public static final String DOB_HEADING = "DOB:\t";


    /**
     * The Hospital ID Heading we  apply to the report
     */
    public static final String PATIENT_ID_HEADING = "Patient ID:\t";


    /**
     * The NHS Number Heading we  apply to the report
     */
    public static final String NHS_NUMBER_HEADING = "NHS Number:\t";


    /**
     * The Exam ID Heading we  apply to the report
     */
    public static final String EXAM_ID_HEADING = "Exam ID:\t";



    /**
     * The Exam Date Heading we  apply to the report
     */
    public static final String EXAM_DATE_HEADING = "Exam Date:\t";


    /**
     * The Examination Request Heading we  apply to the report
     */
    public static final String EXAMINATION_REQUEST_HEADING = "Examination Requested:\t";


    /**
     * The Clinical Evaluation Heading we  apply to the report
     */
    public static final String REPORT_HEADING = "Report of Clinical Evaluation of Images:";


    /**
     * The Reported By Heading we  apply to the report
     */
    public static final String REPORTED_BY_HEADING = "Reported By:\t";

    /**
     * The Reported On Heading we  apply to the report
     */
    public static final String REPORTED_ON_HEADING = "Reported On:\t";




    /**
     * Fills and finishes the given document in one pass: metadata, header block, referrer and
     * patient block, report text, then "Reported By" and "Reported On". A writer must already be
     * attached, because this method opens the document and closes it before returning. The
     * returned document is closed and cannot take further elements.
     */
    public Document addElementsToDocument(StructuredReport structuredReport, Document iTextDocument) throws DocumentException, IOException {


        // step 3.1: add meta data Author/Title
        iTextDocument.addAuthor(structuredReport.getString("[0x0008][0x1048]", ""));
        // step 3.2: add meta data Subject
        iTextDocument.addSubject("Diagnostic Report");
        // step 3.3: add meta data Creator
        iTextDocument.addCreator("Pukka-J Dicom Explorer Version 5.0 (DEX50)");
        // step 3.4: add meta data Creation Date
        iTextDocument.addCreationDate();
        // Author, subject, creator and creation date are set before open(), because iText writes
        // metadata when the document is opened.
        iTextDocument.open();


        MultiColumnText multiColumnText;
        // One Properties object is reused for every element and never cleared. A key set for an
        // earlier element, such as "fontstyle" = "bold", still applies to every later element
        // unless it is set again.
        Properties properties = new Properties();
        Paragraph paragraph = null;


        // Create a 2 column block for the heading and the banner
        multiColumnText = new MultiColumnText(UNIT * 2);
        // The heading column runs from 56 to 392 points (UNIT 28 × 2 and × 14). The banner column
        // runs from 420 to 532 points.
        multiColumnText.addSimpleColumn((float) (UNIT * 2), (float) (UNIT * 14));
        multiColumnText.addSimpleColumn((float) (UNIT * 15), (float) (UNIT * 19));

        properties.setProperty("itext", HEADING);
        properties.setProperty("font", "Arial");
        properties.setProperty("fontstyle", "bold");
        properties.setProperty("size", "12");
        multiColumnText.addElement(new Paragraph(properties));


        // Banner image, from the working folder; the report goes without it when it is missing
        try {
            multiColumnText.addElement(Image.getInstance(Toolkit.getDefaultToolkit().createImage("NHS_Norfolk.GIF"), null));
        } catch (IOException e) {
        }




        // Write block to document
        iTextDocument.add(multiColumnText);


        // Create a 2 column block for the referrer and the demographics
        multiColumnText = new MultiColumnText(UNIT * 4);
        // The referrer column runs from 56 to 252 points and the demographics column from 280 to
        // 532 points. The 28-point gap keeps the two blocks apart.
        multiColumnText.addSimpleColumn((float) (UNIT * 2), (float) (UNIT * 9));
        multiColumnText.addSimpleColumn((float) (UNIT * 10), (float) (UNIT * 19));


        // Referrer
        multiColumnText.addElement(getReferrerBlock(structuredReport));

        // Patient Details (Demogs)
        multiColumnText.addElement(getDemographicsBlock(structuredReport));


        // The two MultiColumnText blocks are separate document elements, so the referrer and
        // demographics block always starts below the heading and banner block.
        iTextDocument.add(multiColumnText);



        // BREAK is "\r\n", so each break paragraph adds one empty line between sections.
        iTextDocument.add(new Paragraph(BREAK));


        iTextDocument.add(getReportTextBlock(structuredReport));

        iTextDocument.add(new Paragraph(BREAK));



        // Add Reported By
        properties.setProperty("indentationleft", getPropertyString(1));
        // getPropertyString(1) gives "28" and REPORTED_BY_RIGHT_INSET (2) gives "56". These
        // indentation keys stay set, so "Reported On" and its value inherit them as well.
        properties.setProperty("indentationright", getPropertyString(REPORTED_BY_RIGHT_INSET));

        // Begin block
        paragraph = new Paragraph(properties);

        // "fontstyle" is not reset here, so this heading keeps the bold style set earlier in this
        // method.
        properties.setProperty("itext", REPORTED_BY_HEADING);
        properties.setProperty("font", "Arial");
        properties.setProperty("size", "11");
        paragraph.add(new Phrase(properties));

        // Value
        properties.setProperty("itext", structuredReport.getString("[0x0008][0x1048]", ""));
        properties.setProperty("font", "Arial");
        properties.setProperty("fontstyle", "bold");
        properties.setProperty("size", "12");
        paragraph.add(new Phrase(properties));

        //Block term
        iTextDocument.add(paragraph);

        iTextDocument.add(new Paragraph(BREAK));



        // Add Reported On
        properties.setProperty("indentationleft", getPropertyString(1));
        // The "Reported On" block reuses the "Reported By" right inset, so both blocks line up.
        properties.setProperty("indentationright", getPropertyString(REPORTED_BY_RIGHT_INSET));

        // Begin block
        paragraph = new Paragraph(properties);

        properties.setProperty("itext", REPORTED_ON_HEADING);
        properties.setProperty("font", "Arial");
        properties.setProperty("size", "11");
        paragraph.add(new Phrase(properties));

        // Value
        properties.setProperty("itext", NCaseUI.getFormattedDate(structuredReport.getString("[0x0008][0x0012]", "")));
        properties.setProperty("font", "Arial");
        properties.setProperty("fontstyle", "bold");
        properties.setProperty("size", "12");
        paragraph.add(new Phrase(properties));

        //Block term
        iTextDocument.add(paragraph);







        // step 7: we close the document
        iTextDocument.close();


        return (iTextDocument);
    }


    /**
     * gets a property string ready to pass it to a paragraph
     * @param value number of units
     * @return the size in points as a string
     */
    private String getPropertyString(int value) {
        // Converts grid units to a point count as text for Properties-based iText constructors.
        // For example, 3 gives "84".
        return (new StringBuffer().append("").append(UNIT * value).toString());
    }


    /**
     * Builds the referrer details block
     */
    private Paragraph getReferrerBlock(StructuredReport structuredReport) {

        // Each element sits in its own try block with an empty catch. If one element fails, it is
        // left out and the rest of the block is still built.
        Properties properties = new Properties();
        Paragraph referrerBlock = new Paragraph();



        // Referrer Details Header
        try {
        // A failure here only drops the heading. The referrer name and the following value are
        // still tried.
        properties.setProperty("itext", REFERRER_HEADING);
        properties.setProperty("font", "Arial");
        properties.setProperty("fontstyle", "bold");
        properties.setProperty("size", "11");
        referrerBlock.add(new Paragraph(properties));
        } catch (Exception ex) {
        }







        // Referrer Name


        try {
        // GetValue
        properties.setProperty("itext", structuredReport.getString("[0x0008][0x0090]"));
        // Set properties
        properties.setProperty("font", "Arial");
        properties.setProperty("fontstyle", "bold");
        properties.setProperty("size", "16");
        // Add element to paragraph
        referrerBlock.add(new Paragraph(properties));
        } catch (Exception ex) {
        }




        // Added as a Phrase rather than a Paragraph, so this value runs on from the previous
        // element instead of starting a new paragraph.
        try {
        // GetValue
        properties.setProperty("itext", structuredReport.getString("[0x0008][0x0092]", ""));
        // Set properties
        properties.setProperty("font", "Arial");
        properties.setProperty("size", "11");
        // Add element to paragraph
        referrerBlock.add(new Phrase(properties));
        } catch (Exception ex) {
        }





        return (referrerBlock);
    }


    /**
     * Builds the patient demographics block
     */
    private Paragraph getDemographicsBlock(StructuredReport structuredReport) {

        // This block has no try blocks, so any exception thrown here propagates out of
        // addElementsToDocument.
        Properties properties = new Properties();
        Paragraph demographicsBlock = new Paragraph();



        // Demographics Details Header
        properties.setProperty("itext", DEMOGRAPHICS_HEADING);
        properties.setProperty("font", "Arial");
        properties.setProperty("fontstyle", "bold");
        properties.setProperty("size", "11");
        demographicsBlock.add(new Paragraph(properties));




        // Demographics Name
        // GetValue
        properties.setProperty("itext", structuredReport.getString("[0x0010][0x0010]", ""));
        // Set properties
        properties.setProperty("font", "Arial");
        properties.setProperty("fontstyle", "bold");
        properties.setProperty("size", "16");
        // Add element to paragraph
        demographicsBlock.add(new Paragraph(properties));


        // dob
        Paragraph dobValue = new Paragraph(properties);

            // Heading
            properties.setProperty("itext", DOB_HEADING);
            // Set properties
            properties.setProperty("font", "Arial");
            // "fontstyle" is not reset, so each heading in this block stays bold after the name
            // line.
            properties.setProperty("size", "11");
            // Add element to paragraph
            dobValue.add(new Phrase(properties));

            // GetValue
            properties.setProperty("itext", structuredReport.getString("[0x0010][0x0030]", ""));
            // Set properties
            properties.setProperty("font", "Arial");
            properties.setProperty("fontstyle", "bold");
            properties.setProperty("size", "11");
            // Add element to paragraph
            dobValue.add(new Phrase(properties));

            // Add paragraph to block
            demographicsBlock.add(dobValue);


        // Patient ID
        Paragraph patientIdValue = new Paragraph(properties);

            // Heading
            properties.setProperty("itext", PATIENT_ID_HEADING);
            // Set properties
            properties.setProperty("font", "Arial");
            properties.setProperty("size", "11");
            // Add element to paragraph
            patientIdValue.add(new Phrase(properties));


            // GetValue
            properties.setProperty("itext", structuredReport.getString("[0x0010][0x0020]", ""));
            // Set properties
            properties.setProperty("font", "Arial");
            properties.setProperty("fontstyle", "bold");
            properties.setProperty("size", "11");
            // Add element to paragraph
            patientIdValue.add(new Phrase(properties));

            // Add paragraph to block
            demographicsBlock.add(patientIdValue);


        // NHS Number
        Paragraph nhnNumberValue = new Paragraph(properties);

            // Heading
            properties.setProperty("itext", NHS_NUMBER_HEADING);
            // Set properties
            properties.setProperty("font", "Arial");
            properties.setProperty("size", "11");
            // Add element to paragraph
            nhnNumberValue.add(new Phrase(properties));

            // GetValue
            properties.setProperty("itext", structuredReport.getString("[0x0010][0x1000]", ""));
            // Set properties
            properties.setProperty("font", "Arial");
            properties.setProperty("fontstyle", "bold");
            properties.setProperty("size", "11");
            // Add element to paragraph
            nhnNumberValue.add(new Phrase(properties));

            // Add paragraph to block
            demographicsBlock.add(nhnNumberValue);


        // Exam ID
        Paragraph examIdValue = new Paragraph(properties);

            // Heading
            properties.setProperty("itext", EXAM_ID_HEADING);
            // Set properties
            properties.setProperty("font", "Arial");
            properties.setProperty("size", "11");
            // Add element to paragraph
            examIdValue.add(new Phrase(properties));

            // GetValue
            properties.setProperty("itext", structuredReport.getString("[0x0040][0x0253]", ""));
            // Set properties
            properties.setProperty("font", "Arial");
            properties.setProperty("fontstyle", "bold");
            properties.setProperty("size", "11");
            // Add element to paragraph
            examIdValue.add(new Phrase(properties));

            // Add paragraph to block
            demographicsBlock.add(examIdValue);


        // Exam Date
        Paragraph examDateValue = new Paragraph(properties);

            // Heading
            properties.setProperty("itext", EXAM_DATE_HEADING);
            // Set properties
            properties.setProperty("font", "Arial");
            properties.setProperty("size", "11");
            // Add element to paragraph
            examDateValue.add(new Phrase(properties));

            // GetValue
            properties.setProperty("itext", structuredReport.getString("[0x0008][0x0020]", ""));
            // Set properties
            properties.setProperty("font", "Arial");
            properties.setProperty("fontstyle", "bold");
            properties.setProperty("size", "11");
            // Add element to paragraph
            examDateValue.add(new Phrase(properties));

            // Add paragraph to block
            demographicsBlock.add(examDateValue);




        return (demographicsBlock);
    }




    /**
     * Builds the examination request and report text block
     */
    private Paragraph getReportTextBlock(StructuredReport structuredReport) {


        // reportBlock is built from an empty Properties object, so it starts with no settings. Its
        // margins are set explicitly at the end.
        Properties properties = new Properties();
        Paragraph reportBlock = new Paragraph(properties);


        // Exam Requested
        properties.setProperty("itext", EXAMINATION_REQUEST_HEADING);
        properties.setProperty("font", "Arial");
        properties.setProperty("fontstyle", "bold");
        properties.setProperty("size", "11");
        reportBlock.add(new Phrase(properties));

        // Exam Requested Value
        // Set properties
        properties.setProperty("itext", structuredReport.getString("[0x0040][0x1001]", ""));
        properties.setProperty("font", "Arial");
        properties.setProperty("size", "12");
        // Add element to paragraph
        reportBlock.add(new Phrase(properties));

        // Make a line break
        reportBlock.add(new Paragraph(BREAK));


        // Report fields
        properties.setProperty("itext", structuredReport.getString("[0x0009][0x5051]", ""));
        properties.setProperty("font", "Arial");
        properties.setProperty("fontstyle", "bold");
        properties.setProperty("size", "11");
        reportBlock.add(new Paragraph(properties));

        // Make a line break
        reportBlock.add(new Paragraph(BREAK));


        properties.setProperty("itext", structuredReport.getString("[0x0009][0x5052]", ""));
        properties.setProperty("font", "Arial");
        properties.setProperty("size", "12");
        reportBlock.add(new Paragraph(properties));

        // Make a line break
        reportBlock.add(new Paragraph(BREAK));


        properties.setProperty("itext", structuredReport.getString("[0x0009][0x5053]", ""));
        properties.setProperty("font", "Arial");
        properties.setProperty("size", "12");
        reportBlock.add(new Paragraph(properties));



        // Set block margins
        reportBlock.setIndentationLeft(UNIT * LEFT_MARGIN);
        reportBlock.setIndentationRight(UNIT * RIGHT_MARGIN * 2);




        return (reportBlock);
    }



    /**
     * Dummy constructor
     */
    public ReportRenderer() {


        // The instance has no state. Subclasses do all their work in their own constructors.
        return;
    }


}



/*** end of file ***/
