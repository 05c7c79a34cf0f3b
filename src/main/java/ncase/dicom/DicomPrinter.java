package ncase.dicom;

import DicomObjects.DicomImage;
import DicomObjects.DicomImages;
import DicomObjects.DicomLabel;
import DicomObjects.DicomPrint;

import java.util.Vector;

import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.ImageFile;
import ncase.util.NCaseUI;

/**
 * class to print a dicom file to a dicom print node, or print a
 * job from a list of images or dicom files
 * 
 */


public class DicomPrinter implements Runnable {
    
    private DicomURL printer;    
    private DicomPrint dp=null;
    private boolean aborted;
    private Vector q;    
    
    /**
     * trivial constructor
     */
    public DicomPrinter(String printerURL) {
        printer=new DicomURL(printerURL);
    }    
    
    /**
     * open a printing association / connection
     */
    public void open() throws DicomException {       
        // Only one association per instance; open must not be called again until close has cleared
        // dp.
        if (dp != null) {
            throw new DicomException("DicomPrinter already open");
        }
        try {
            dp = new DicomPrint();
            dp.setNode(printer.getServer());
            dp.setPort(printer.getPort());
            dp.setCallingAE(printer.getCallingAE());
            dp.setCalledAE(printer.getCalledAE());
            dp.open();
            // Default layout is STANDARD\2,3, set right after the association opens; setFormat can
            // replace it later.
            dp.setFormat("STANDARD\\2,3");
        }
        catch (Exception e) {
            if (dp != null) {
                try {
                    dp.close();
                }
                catch (Exception e2) { }
                try {
                    dp.release();
                }
                catch (Exception e2) { }
                dp = null;
            }
            throw new DicomException("DicomPrinter open: " +e);
        }
    }
            
    /**
     * close a printing association / connection
     */
    public void close() throws DicomException {
        try {
            // The association is closed and released in that order, and dp is reset to null even
            // when either call fails, so open can be called again afterwards.
            dp.close();
            dp.release();
            dp = null;
        } catch (Exception e) {
            dp=null;
            throw new DicomException("DicomPrinter close: " +e);
        }
    }
    
        
    /**
     * print this file as a dicom image
     * @param file
     */    
    public void print(DicomFile file) throws DicomException {
        try {
        DicomImages di = new DicomImages();
  	    // The file is serialized and re-read so the print library gets its own image object; only
  	    // the first item is printed.
  	    di.readArray(file.serializeIOD(true));
	    DicomImage image1 = di.get_Item(new Integer(1));
	    DicomLabel label = image1.getLabels().addNew();
	    // Label text is patient name with '^' turned to spaces, birth date, patient ID on a second
	    // line and study date on a third; missing tags give empty strings.
	    String labelText = (file.getString("[0x0010][0x0010]", "").replace('^',' ') + " DOB: " + 
                    NCaseUI.getFormattedDate(file.getString("[0x0010][0x0030]", "")) + "\n" +
	                file.getString("[0x0010][0x0020]", "") + "\n" + 
			        NCaseUI.getFormattedDate(file.getString("[0x0008][0x0020]", "")));
	     label.setText(labelText);
	     label.setAutoSize(true);
	     label.setTop((short)10);
	     label.setLeft((short)10);
            // Each call sends one image to the open session; nothing reaches film until printFilm
            // runs in printQueue.
            dp.printImage(image1, false, true);
         }
         catch (Exception e) {
                throw new DicomException("DicomPrinter print: " +e);
         }
    }   
    
        
    /**
    * thread run - dont call directly
    */
    public void run() {
                try {
                    // Runs on the thread started by printJobAndClose; failures are only logged
                    // here because run cannot throw.
                    printQueue();
                    System.out.println("DicomPrinter job done");
                }
                catch (Exception e) {
                    System.out.println("DicomPrinter run printQueue:" + e);
                }
    }
            
     /**
     * resultset has image files, print them out in a separate thread
     * fires a thread
     * @param q
     */    
    public void printJobAndClose(Vector q) throws DicomException {
        // The queue is held in a field so run can reach it; q must not be replaced while a job is
        // running.
        this.q = q;
	new Thread(this,"Dicom Print Queue").start();
    }
    
    
    /**
     * print this queued elements on q, or close and throw an exception
     * @throws DicomException
     */
    public void printQueue() throws DicomException {
        DicomFile file=null;
        int i;
        for (i=0; i < q.size(); ++i) {            
            try {
              DataFile df = (DataFile)q.elementAt(i);
              if (df instanceof DicomFile) {
                  file = (DicomFile)df;
              }
              else {
                  file = new DicomFile(df);
              }
              // dimension[2] is the frame count; a file with more than one frame is split into
              // single-frame files.
              if (file.dimension[2] > 1) {
                  // multi-frame file: print each frame separately
                  String sop = file.getString("[0x0008][0x0018]", "");
                  int j;
                  for (j=0; j< file.dimension[2]; ++j) {
                      ImageFile imf = new ImageFile(file, j,1);
                      DicomFile imageDicomFile = new DicomFile(imf);
                      // Splitting can leave later frames with the original SOP instance UID, which
                      // would make them duplicate instances; frame 0 keeps the original.
                      if ((j > 0) && (sop.equals(imageDicomFile.getString("[0x0008][0x0018]", "")))) {
                          // later frames get their own SOP instance UID
                          String suid = DicomDict.uniqueInstanceID(imageDicomFile);
                          System.out.println("DicomPrinter new sop is " + suid);
                          imageDicomFile.put("[0x0008][0x0018]", suid);
                      }
                      System.out.println("DicomPrinter window is " + imageDicomFile.getString("[0x0028][0x1050]") + "," + imageDicomFile.getString("[0x0028][0x1051]"));
                      System.out.println("DicomPrinter is printing " + imageDicomFile.getString("[0x0008][0x0018]") + " = " + imageDicomFile);
                      print(imageDicomFile);
                  }
              }
              else {
                  print(file);
              }
              // Reset after a successful print so the error message below names only the file that
              // failed.
              file = null;
            }
            catch (Exception e) {
                // Any failure closes the association and stops the whole queue; frames and files
                // already sent are not printed as film.
                try {
                close();
                }
                catch (Exception e2) { }
                throw new DicomException("DicomPrinter print:" + file + ":" + e);
            }
        }
        
        //  all files have been sent to printer, finish the job...
        System.out.println("Printing now....");
        try {
            // Film is printed once after the whole queue, so all images share one film job;
            // failures here and in close are only traced so q is still cleared.
            dp.printFilm();
        }
        catch (Exception e) {
            NCaseUI.trace("StudySelector", "dicomPrint printFilm:" + e, 2);
        }
        
        try {
            close();
        }
        catch (Exception e) {
            NCaseUI.trace("StudySelector", "dicomPrint close:" + e, 2);
        }
        q = null;
    } 
    
        
    /**
     * set a printer attribute (session attribute 0x2000,0x0030)
     * @param type
     * @throws DicomException
     */
    public void setFilmType(String type) throws DicomException {
        System.out.println("DicomPrinter setFilmType = " + type);
        try {
            // 8192 and 48 are group 0x2000 and element 0x0030 written in decimal.
            dp.getSession().getAttributes().add(8192, 48, type);
        }
        catch (Exception e) {
            try {
            close();
            }
            catch (Exception e2) {}
            throw new DicomException("DicomPrinter setFilmSize:" + type + ":" + e);
        }
    }
    
        
    /**
     * set a printer attribute
     * @param size
     * @throws DicomException
     */
    public void setFilmSize(String size) throws DicomException {
        System.out.println("DicomPrinter setFilmSize = " + size);
        try {
            dp.setFilmSize(size);
        }
        catch (Exception e) {
            // Like every setter here, a failure closes the association, so the caller must open
            // again before printing.
            try {
            close();
            }
            catch (Exception e2) {}
            throw new DicomException("DicomPrinter setFilmSize:" + size + ":" + e);
        }
    }
    
    /**
     * set a printer attribute----The three values of this attribute are
defined as follows:
STANDARD  standard page layout with one (1) large image centered on
the film.
ROW  a row of equal size images horizontally across the film. This
format may be applied to 1 to 5 images.
COL  stand of equal size images vertical down the film. This format
may be applied to 1 to 5 images.
FreeFormat = follows a string of  free format parameters in the form
NxM, ... where N and M are integers indicating the number
of columns and rows per page respectively. Additional
formats can be combined with commas.
     * @param f
     * @throws DicomException
     */
    public void setFormat(String f) throws DicomException {
        System.out.println("DicomPrinter setFormat = " + f);
        try {
            dp.setFormat(f);
        }
        catch (Exception e) {
            try {
            close();
            }
            catch (Exception e2) {}
            throw new DicomException("DicomPrinter setFormat:" + f + ":" + e);
        }
    }
    
     /**
     * set a printer attribute---
PORTRAIT - The image(s) on each page of film is to be printed in
portrait mode 
LANDSCAPE   - The image(s) on each page of film is to be printed in
landscape mode. 
     * @param type
     * @throws DicomException
     */
    public void setOrientation(String type) throws DicomException {
        System.out.println("DicomPrinter setOrientation = " + type);
        try {
            dp.setOrientation(type);
        }
        catch (Exception e) {
            try {
            close();
            }
            catch (Exception e2) {}
            throw new DicomException("DicomPrinter setOrientation:" + type + ":" + e);
        }
    }

}
