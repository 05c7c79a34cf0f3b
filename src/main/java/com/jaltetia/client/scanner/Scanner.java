package com.jaltetia.client.scanner;

import java.awt.Image;

import ncase.query.ScannerListener;
import ncase.util.DicomFile;
import ncase.util.Hdr;

/**
 * This interface defines a general scanner device. 
 * 
 * The defined methods require a Listener to report status
 * 
 * @see ncase.query.ScannerListener
 */
public interface Scanner {
  /* Possible states. There could be many SCAN_IN_PROGRESS states
   * in between start and film complete
   */
  public static final int SCAN_STARTED      = 0;
  /**
   * Codes are reported through ScannerListener.filmUpdate. Any number of SCAN_IN_PROGRESS updates
   * may arrive between SCAN_STARTED and the film-done state.
   */
  public static final int SCAN_IN_PROGRESS  = 1;
  public static final int SCAN_FILM_DONE    = 2;
  public static final int SCAN_ALL_DONE     = 3;
  public static final int SCAN_CANCELLED    = 4;
  public static final int SCAN_ERROR        = 5;
  public static final int SCAN_END          = 6;

  public void doScan(ScannerListener listener); 
  /**
   * Stores the destination and demographics, then starts a scan exactly as the one-argument form
   * does.
   */
  public void doScan(String destination, Hdr demographics, ScannerListener listener);
  public int getStatus();
  public String getDestinationUrl();
  public DicomFile getScannedImageAsDicom();
  public Image getScannedImage();
}
