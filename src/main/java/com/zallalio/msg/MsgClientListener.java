/*
 * Declares the callbacks a message client notifies, one method per event kind, each taking one or
 * two strings as its payload; an implementer must define every method, since none has a default
 * body.
 */
package com.zallalio.msg;

public interface MsgClientListener {
 
  public void rcMessage(String rcid);
  
  public void rdMessage(String rdid);
  
  /**
   * Connection callbacks are keyed by an rcid string, and connecting also passes an info string.
   */
  public void serverConnected(String rcid, String info);
  public void serverDisconnected(String rcid);
  
  /**
   * Scanner events are a start carrying two strings, one callback for each entry category, and a
   * sleep notice carrying a mode.
   */
  public void scanStartedRC(String md, String ver);
  public void scannedNewEntryRC(String entry);
  public void scannedVerEntryRC(String entry);
  public void scannedPenEntryRC(String entry);
  public void scannedMulEntryRC(String entry);
  public void scannedCpyEntryRC(String entry);
  public void scannedCpdEntryRC(String entry);
  public void scannedDelEntryRC(String entry);
  public void scannerSleepedRC(String mode);
 
  /**
   * Recorder order events come as image and pro sets of order, percent, complete and delete, plus
   * a shared cancel and a bin warning with a detail string.
   */
  public void recorderImgOrder(String rcid);
  public void recorderImgOrderPercent(String rcid);
  public void recorderImgOrderComplete(String rcid);
  public void recorderImgOrderDelete(String rcid);
  public void recorderProOrder(String rcid);
  public void recorderProOrderPercent(String rcid);
  public void recorderProOrderComplete(String rcid);
  public void recorderProOrderDelete(String rcid);
  public void recorderOrderCancel(String rcid);
  public void recorderBinWarning(String detail);
 
  public void configUpdated(String mode, String mail);
  public void reload(String cid);

  /**
   * Order lifecycle callbacks, each keyed by an oid string.
   */
  public void mapOrder(String oid);
  public void readOrder(String oid);
  public void orderError(String oid);
  public void orderProgress(String oid);
  public void orderDone(String oid);
  public void orderCancelled(String oid);
  
  public void dataImport(String oid);
  public void dataDrop(String liof);
  public void dataPass(String oid);
  public void importDone(String oid);
  
  /**
   * Info and error callbacks receive the raw string payload unchanged.
   */
  public void downloadServerInfo(String tf);
  public void diskReadingEro503(String s);
  public void diskReadingEro508(String s);
  public void errorDisplay(String s);
}
