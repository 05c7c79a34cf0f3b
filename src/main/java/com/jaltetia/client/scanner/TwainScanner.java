/*
 * Scanner that acquires one image from the first TWAIN source on a background thread and reports
 * progress to a ScannerListener. getInstance returns one shared instance, and its constructor
 * initialises JTwain. doScan stores the listener and starts a TwainThread unless one is still
 * running. The thread fills image and reports each state through setStatus, which forwards it to
 * the listener. Afterwards the image is read through getScannedImage, or wrapped as DICOM with the
 * demographics passed to the three-argument doScan.
 */
package com.jaltetia.client.scanner;

import java.awt.Image;

import ncase.query.ScannerListener;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.SecondaryCaptureFile;

import net.norlario.jtwain.JTwain;
import net.norlario.jtwain.JTwainException;
import net.norlario.jtwain.UnsupportedCapabilityException;

/**
 * This concrete Scanner class acquires an image from the Twain-compatible
 * scanner attached to the user's computer.
 */
public class TwainScanner implements Scanner {
  /**
   * Created lazily by the first call to getInstance.
   */
  private static TwainScanner singleton         = null;

  private Thread              runner;
  private Image               image;
  private int                 status;
  private ScannerListener     listener;
  private Hdr                 demographics;
  private String              destination;

  public static TwainScanner getInstance() {
    if (null == singleton) {
      singleton = new TwainScanner();
    }

    return singleton;
  }

  private TwainScanner() {
    JTwain.init();
  }

  public void doScan(ScannerListener listener) {
    // runner is non-null while a scan runs and is cleared by the thread at its end. A call during
    // a scan therefore only prints a message.
    if (null == runner) {
      this.listener = listener;

      runner = new Thread(new TwainThread());
      runner.start();

      setStatus(SCAN_STARTED);
    }
    else {
      System.out.println("Image already being acquired.");
    }
  }

  public void doScan(String destination, Hdr demographics, ScannerListener listener) {
    // These are stored before the scan starts so that getScannedImageAsDicom and getDestinationUrl
    // can use them afterwards.
    this.destination = destination;
    this.demographics = demographics;
    doScan(listener);
  }

  public int getStatus() {
    return status;
  }

  public String getDestinationUrl() {
    return destination;
  }

  /**
   * Returns the scanned image in the form of a
   * ncase.util.SecondaryCaptureFile, with the demographics copied in and the
   * resolution, scanner name and operator name tags set.
   */
  public DicomFile getScannedImageAsDicom() {
    SecondaryCaptureFile out = new SecondaryCaptureFile(getScannedImage(), demographics);
    out.setPreserveColors(true);
    out.copy(demographics);
    out.put("[0x2010][0x0052]", "HIGH");
    out.put("[0x0008][0x0070]", getDefaultScannerName());
    out.put("[0x0008][0x1070]", NCaseUI.getOperatorsName());
    return out;
  }

  public Image getScannedImage() {
    return image;
  }

  public void setStatus(int status) {
    this.status = status;
    // Each status change goes to the listener stored by the most recent doScan.
    listener.filmUpdate(this, this.status);
  }

  public String getDefaultScannerName() {
    String s = "unknown";
    try {
      JTwain.openDSM();
      s = JTwain.getDefaultDS();
    }catch(Exception ex) { }
    try {
      JTwain.closeDSM();
    }catch(Exception ex) { }
    return s;
  }

  private class TwainThread implements Runnable {
    public void run() {
      image = null;
      Image[] img = null;
      try {
        JTwain.openDSM();
        JTwain.openDS(JTwain.getFirstDS());
        setStatus(SCAN_IN_PROGRESS);
        // RGB pixel type
        JTwain.setPixelType(2);
        // Only the first image of the returned array is kept, as set in the finally block below.
        img = JTwain.acquire();
      }catch(JTwainException e) {
        e.printStackTrace();
        return;
      }catch (UnsupportedCapabilityException e2) {
        e2.printStackTrace();
        return;
      }finally {
        try {
          JTwain.closeDS();
        }catch(Exception e) {
          e.printStackTrace();
        }
        try {
          JTwain.closeDSM();
        }catch(Exception e) {
          e.printStackTrace();
        }
        if(null != img && img.length > 0)
          image = img[0];
        if (null == image)
          setStatus(SCAN_ERROR);
        else {
          // On success the listener receives SCAN_END and then SCAN_FILM_DONE, in that order.
          setStatus(SCAN_END);
          setStatus(SCAN_FILM_DONE);
        }
        // runner is cleared last so that a new doScan can start.
        runner = null;
      }
    }
  }
}
