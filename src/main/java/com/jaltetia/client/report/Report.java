package com.jaltetia.client.report;

import com.jaltetia.client.report.datainput.DataInput;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import ncase.swing.SplashPage;

/**
 * <p>Title: jaltetia</p>
 * <p>Description: The interface which defines a report object.  In general a report object is a
 *  JComponent which is also printable.</p>
 *
 */

public interface Report extends Printable, DataInput {

    /**
     * Method to supply the report with the data in which to populate its data fields.  Note that this data set
     * is in standard jaltetia field-value format, not in menu node form (like the data given to DICOM report components).
     * The keys for the corresponding values are specified at initialisation time (the assumption being that once
     * a report component is allocated to display certain data, this generally cannot be changed).
     * @param vData The data in standard jaltetia field-value format to be used to populate the data fields.
     */
    public void setDataSet(Vector vData);


    /**
     * Method to print a report component in image format
     * @param oGraphics the target to which to send the image data
     * @param oPageFormat the size and orientation of the destination media
     * @param iPageIndex the zero based index of the page to be printed
     * @return the result of the operation (PAGE_EXISTS if successfull, e.g.)
     * @throws PrinterException
     */
    public int print(Graphics oGraphics, PageFormat oPageFormat, int iPageIndex) throws PrinterException;


    /**
     * Method to set the report completed listener.  If the report component has some method to finalise
     * the report, this will cause the listener's reportCompleted method to be called after this finalisation
     * has taken place.
     * @param oListener
     */
    public void setCompleteListener(ReportCompleteListener oListener);


    /**
     * Method to add a state change listener - the report will call the property change listener when the state
     * of its validity changes (e.g. as the user inputs valid information into the correct fields).
     * @param oListener the listener to add
     */
    public void addValidReportListener(PropertyChangeListener oListener);


    /**
     * Method to determine whether or not the report is valid
     * @return the state of validity
     */
    public boolean isValidReport();


    /**
     * Method to set the target where the report should be sent once the user is happy witg their work
     * and has finished with it.
     * @param strTargetUrl the target destination URL
     */
    public void setDestinationUrl(String strTargetUrl);


    /**
     * Method to get a swing component to display when the report is busy in the background.  May also
     * need to take input from the user.
     * @return the swing component which acts as the splash page for the report
     */
    public SplashPage getReportSplash();
}
