/*
 * Stores C-STORE objects under the user's "study" area in one directory per study, named from the
 * AE titles and the study UID, and keeps one in-memory Study open across consecutive images that
 * map to the same directory. When a store names a different directory, flushCache writes the open
 * study and hands its current data file to the parent's store as a rebuilt DICOM message. C-FIND
 * queries the same directory layout through MapsStudyList, or MapsFileList at series level, and
 * streams a response PDU and a data PDU for each result. C-MOVE opens an association to the
 * destination AE and sends image1.hd, image2.hd and so on from the study directory until a header
 * cannot be read. Before use, leavesBase checks paths built from peer-supplied AE titles and UIDs
 * for ".." segments.
 */
package ncase.dicom;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import ncase.query.DefaultMapsList;
import ncase.query.MapsFileList;
import ncase.query.MapsStudyList;
import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;
import ncase.util.Study;

/**
* <b>Internal use only: </b> DICOM MAPS Study service class<br>
* TODO assoc access for MOVE?
*/
public class DicomMapsService extends DicomCacheService {

  /**
   * cache current study, for multiple images
  */
  private Study currentStudy;

  /**
   * instantiate dicom cache
  */
  public DicomMapsService(DicomStream s) { super(s); }

  /**
   * override to do maps checking
  */
  protected int checkAssociation(DicomPDU dicomPDU) {
    if(getDebug())
      System.out.println("DicomMapsService check association");
    // Only adds a debug trace; acceptance is decided entirely by the parent.
    return super.checkAssociation(dicomPDU);
  }

  /**
   * C-STORE message structured in memory is written to disk caches
  */
  public int dicomStore(DicomMessage dicomMessage) {
    // Treated as outbound with no subdirectory, so the directory becomes study/<called
    // AE>/<calling AE>/<uid>.
    return dicomStore(dicomMessage, null, false);
  }

  /**
   * Internal use only: C-STORE and store in inbound/outbound cache
  */
  public int dicomStore(DicomMessage dicomMessage, boolean inbound) {
    return dicomStore(dicomMessage, null, inbound);
  }

  /**
   * Internal use only: C-STORE and store in inbound/outbound cache for inbound subdir
  */
  public int dicomStore(
                 DicomMessage dicomMessage, String subdir, boolean inbound) {
    try {
      if(getDebug())
        System.out.println("MAPS STORE>>\n"+printEnv(dicomMessage,subdir));

      MessageItem objectMessage = dicomMessage.getObjectMessage();
      //
      // make dir
      //
      String instanceUid = objectMessage.getString("[0x0020][0x000d]", null);
      // The study instance UID (0020,000D) is preferred, and the study ID (0020,0010) is used only
      // when it is absent.
      if(instanceUid == null) // fall back to the study id
        instanceUid = objectMessage.getString("[0x0020][0x0010]");

      String studyUid = instanceUid.trim();

      // Put inbound data in a subdirectory under "study area"
      String sep = NCaseUI.getFileSeparator();
      String study = NCaseUI.getUserHome()+"study"+sep;
      String path;
      // Inbound paths start with the calling AE, followed by the subdirectory or else the called
      // AE; outbound paths start with the called AE, then the calling AE. For example, an inbound
      // store from "CT1" to "ME" with UID "1.2.3" gives study/CT1/ME/1.2.3.
      if(inbound) {
        if(subdir != null) {
          path = study
               + dicomMessage.getCallingAE() + "/"
               + subdir + "/" + studyUid;
        } else {
          path =  study + dicomMessage.getCallingAE()
                 + "/" + dicomMessage.getCalledAE()
                 + "/" + studyUid;
        }
      } else {
        path = study + dicomMessage.getCalledAE()
                     + "/" + dicomMessage.getCallingAE()
                     + "/" + studyUid;
      }

      // Only the part after the study root is checked, because that is the part taken from the
      // message; a ".." segment there rejects the store with 49408, the code every failure path in
      // this method returns.
      if(leavesBase(path.substring(study.length()))) {
        if(getDebug())
          System.out.println("DicomMapsService: invalid study path: "+path);
        return 49408;
      }
      // Only the parent directories are created here, not the study directory itself.
      new File(path).getParentFile().mkdirs();

      if(getDebug())
        NCaseUI.trace("DicomMapsService",
                      "dicomStore ["+inbound+"] at "+path, 99);

      /*
       * instantiate a DicomFile
      */
      Hdr targetParams = new Hdr();
      // These details are used only when a new Study is made; absent tags fall back to "anon" for
      // the name and "00000000" for the date.
      targetParams.put("name",
                       objectMessage.getString("[0x0010][0x0010]", "anon"));
      String patId = objectMessage.getString("[0x0010][0x0020]");
      if(patId != null)
        targetParams.put("patient id", patId);
      targetParams.put("date",
                       objectMessage.getString("[0x0008][0x0020]", "00000000"));
      // repeat study uid for C-STORE tag
      if(instanceUid != null)
        targetParams.put("study uid", instanceUid);

      /*
       * instantiate in memory study
      */
      if(currentStudy != null && path.equals(currentStudy.getPath())) {
        // Consecutive images whose path equals the open study's path reuse it without
        // reinitialising.
        if(getDebug())
          System.out.println("DicomMapsService: study cache hit");
      } else {
        // The previous study is flushed before it is replaced; a DicomException from the flush
        // lands in the catch below and yields 49408.
        if(currentStudy != null)
          flushCache(inbound);
        currentStudy = makeStudy(path, targetParams);
      }

      // makeStudy returns null when construction or initialisation throws.
      if(currentStudy == null) {
        if(getDebug())
          System.out.println("Failed to Create study: "+instanceUid);
        return 49408;
      }

      // The first image of a new study fills in its patient details from this message.
      if(currentStudy.isEmpty()) {
        if(getDebug())
          System.out.println(
            "DicomMapsService: new study details = "+targetParams);
        updateStudy(currentStudy, dicomMessage);
      }

      // The DICOM object is converted into a DataFile of the same type with header, dimension and
      // data copied; it is only added to the study here and written out when the study is flushed.
      DicomFile dicomFile = new DicomFile(dicomMessage.getObjectMessage());
      // the study keeps MAPS files (header and data), not DICOM ones
      DataFile mapsFile = new DataFile(dicomFile.type);
      mapsFile.copy(dicomFile);
      mapsFile.dimension = dicomFile.dimension;
      mapsFile.setData(dicomFile.getData());
      currentStudy.addDataFile(mapsFile);

    } catch(Exception e) {
      System.out.println(e.toString());
      return 49408;
    }
    return 0x0000;
  }

  /**
   * Writes the open study to disk, then, if it has a current data file, wraps that file in a DICOM
   * message and passes it to the parent's store with the same inbound flag. Does nothing when no
   * study is open; an IOException from the write clears the study and is rethrown as a
   * DicomException.
   */
  public void flushCache(boolean inbound) throws DicomException {
    if(currentStudy == null) return;
    try {
      currentStudy.flush();
    } catch(IOException e) {
      currentStudy = null;
      throw new DicomException("DicomMapsService: flushCache=>"+e.toString());
    }

    if(getDebug()) 
      System.out.println("DicomMapsService: flush cache = "+currentStudy);

    DataFile df = currentStudy.getCurrentDataFile();
    if(df != null) {
      DicomFile dicomImageFile = new DicomFile(df);

      // create DICOM dataset from imageFile and send
      DicomPDU pdu;
      try {
        // The PDU carrying the rebuilt message takes the study's disc() and filestore() values as
        // its two AE arguments.
        pdu = new DicomPDU(1,
                             currentStudy.disc(), currentStudy.filestore());
      } catch(Exception e) {
        throw new DicomException("DicomMapsService: flushCache: "+e.toString());
      }
        
      DicomMessage dicomMessage =
                         new DicomMessage(pdu, null,
                                          dicomImageFile.toDicomMessage());
      if(getDebug())
        NCaseUI.reportMemory("DicomMapsService: flush images in series "
                            +">>\n"+dicomMessage.toString());
      super.dicomStore(dicomMessage, null, inbound);
    }

    // Clearing the field makes the next dicomStore create a fresh Study, even for the same path.
    currentStudy = null;
  }

  /**
   * true if a path below the study area steps out of it via ".."
  */
  private static boolean leavesBase(String relative) {
    // Segments are split on both '/' and '\' and trimmed, so "ME/ ../x" returns true, while a
    // segment such as "a..b" does not count.
    for(String part : relative.split("[/\\\\]")) {
      if(part.trim().equals(".."))
        return true;
    }
    return false;
  }

  /**
   * Returns null instead of throwing, which dicomStore treats as a failed store.
   */
  private Study makeStudy(String path, Hdr details) {
    Study s = null;
    try {
      s = new Study(path);
      s.initStudy(details);
    } catch(Exception ee) {
      System.out.println("DicomMapsService init study exception: "+details
                         +"\n\t for path = "+path);
      ee.printStackTrace();
      s = null;
    }
    return s;
  }

  /**
   * Copies name, patient id, date, sex, dob, study uid and study (the study ID tag) into the
   * study's patient details, trimmed; a missing tag leaves the existing entry untouched, and a
   * failed flush is only logged.
   */
  private void updateStudy(Study s, DicomMessage dicomMessage) {
    Hdr studyDetails = s.getPatientDetails();
    MessageItem oi = dicomMessage.getObjectMessage();
    String tmp = oi.getString("[0x0010][0x0010]");
    if(tmp != null)
      studyDetails.put("name", tmp.trim());
    tmp = oi.getString("[0x0010][0x0020]");
    if(tmp != null)
      studyDetails.put("patient id", tmp.trim());
    tmp = oi.getString("[0x0008][0x0020]");
    if(tmp != null)
      studyDetails.put("date", tmp.trim());
    tmp = oi.getString("[0x0010][0x0040]");
    if(tmp != null)
      studyDetails.put("sex", tmp.trim());
    tmp = oi.getString("[0x0010][0x0030]");
    if(tmp != null)
      studyDetails.put("dob", tmp.trim());
    tmp = oi.getString("[0x0020][0x000d]");
    if(tmp != null)
      studyDetails.put("study uid", tmp.trim());
    tmp = oi.getString("[0x0020][0x0010]");
    if(tmp != null)
      studyDetails.put("study", tmp.trim());
    try {
      studyDetails.flush();
    } catch(Exception e) {
      System.out.println("DicomMapsService pd flush: "+e.toString());
    }
  }

  /**
   * execute C-FIND command
  */
  protected boolean dicomFind(DicomMessage dicomMessage) {
    String xmlQuerySubType = "";

    if(getDebug())
      System.out.println("MAPS FIND >>\n"+printEnv(dicomMessage));

    // The search root follows dicomStore's outbound layout, study/<called AE>/<calling AE>.
    String root = NCaseUI.getUserHome()+"study/"
               + dicomMessage.getCalledAE() + "/"
               + dicomMessage.getCallingAE();

    if(leavesBase(dicomMessage.getCalledAE() + "/"
                  + dicomMessage.getCallingAE())) {
      NCaseUI.trace("DicomMapsService", "FIND invalid path:"+root, 2);
      return false;
    }

    MapsStudyList mapsQuery;
    // A root without ':' is treated as a plain path and given a "file:" prefix; a root that
    // already contains ':' is passed unchanged.
    if(root.indexOf(":") < 0) // no protocol specified
      mapsQuery = new MapsStudyList("file:"+root);
    else
      mapsQuery = new MapsStudyList(root);
    // The config file is the server prefix plus DataSource.configFile, falling back to
    // DataSource[0].configFile and then to "/config/nm_fm.hd".
    mapsQuery.setConfigFile(NCaseUI.getServer()
           +NCaseUI.getString("DataSource.configFile",
              NCaseUI.getString("DataSource[0].configFile","/config/nm_fm.hd")));
    mapsQuery.setParameters(makeQuery(dicomMessage));
    try {
      mapsQuery.doQuery();
    } catch(Exception e) {
      NCaseUI.trace("DicomMapsService", "FIND Exception:"+e, 2);
      return false;
    }
    // if series level exists, append query path
    MessageItem oi = dicomMessage.getObjectMessage();
    DefaultMapsList searchResults = mapsQuery;
    String queryLevel = oi.getString("[0x0008][0x0052]");
    // At series level, the (0020,000D) value is appended as a subdirectory of the last study
    // query, and the file list found there replaces the study results; a failed file query is only
    // logged.
    if(queryLevel != null && queryLevel.startsWith("SERIES")) {
      String seriesUid = oi.getString("[0x0020][0x000d]").trim();
      if(leavesBase(seriesUid)) {
        NCaseUI.trace("DicomMapsService", "FIND invalid uid:"+seriesUid, 2);
        return false;
      }
      String suid = mapsQuery.getLastQuery()+"/"
                    + seriesUid;
      MapsFileList fileQuery = new MapsFileList(suid);
      searchResults = fileQuery;
      try {
        fileQuery.doQuery();
      } catch(Exception e) {
        if(getDebug())
          System.out.println("FIND Exception:"+e.toString());
      }
    }
    if(getDebug()) {
      System.out.println("FIND RESULTS>>");
      System.out.println("==============\n"
                         +searchResults);
      System.out.println("==============");
    }

    /*
     * send DICOM results
    */

    int count = 0;
    try {
      // The loop has no exit test: it runs until a call inside throws, and the outer catch takes
      // that as the end of the results. count is incremented before the null check, so a skipped
      // result still advances to the next index.
      for(;;) { // for each result
        DicomPDU searchResultDataPDU;
        searchResultDataPDU = makeListObjectPDU(dicomMessage, searchResults,
                                                count++);
        // if select 1 result, some are null, filtered, ...
        if(searchResultDataPDU == null) continue;

        DicomPDU dicomFindResponsePDU =
                  makeListResponsePDU(dicomMessage, false, 0x0000);
        try { 
          dicomFindResponsePDU.writePDU(stream);
        } catch(Exception e) {
          if(getDebug())
            System.out.println(e.toString());
          return false;
        }

        if(getDebug())
          System.out.println("OUT >>"+searchResultDataPDU.toString());
        // send datums
        try { 
          searchResultDataPDU.writePDU(stream);
        } catch(Exception e) {
          if(getDebug())
            System.out.println(e.toString());
          return false;
        }

        if(getDebug())
          System.out.println("OUT >>"+searchResultDataPDU.toString());
      }
    } catch(Exception e) {
      // end of search
      closeFind(dicomMessage, 0);
      return true;
    }
  }

  /**
   * execute the C-GET command
  */
  protected boolean dicomGet(DicomMessage dicomMessage) throws DicomException {
    return super.dicomGet(dicomMessage);
  }

  /**
   * execute the C-MOVE command
  */
  protected boolean dicomMove(DicomMessage dicomMessage) throws DicomException {
    if(getDebug()) 
      System.out.println("MAPS MOVE >>\n"+printEnv(dicomMessage));
    // The move destination AE title from (0000,0600) is used to look up the target host and port.
    String dest =
           dicomMessage.getServiceMessage().getString("[0x0000][0x0600]").
                        trim();
    if(dest == null) {
      if(getDebug())
        System.out.println("MAPS MOVE: null destination");
      return false;
    }
    // Client Socket
    String hostname = NCaseUI.getDicomHost(dest);
    int    port     = NCaseUI.getDicomPort(dest);

    MessageItem objectMessage = dicomMessage.getObjectMessage();
    // Defaults to an empty string, which, like "*", lets every image through the filter below.
    String imgName = objectMessage.getString("[0x0020][0x000e]", "").trim();
    int pcid = 1;

    /*
     * open socket
    */
    Socket s;
    try {
      s = new Socket(hostname, port);
    } catch(Exception e) {
      throw new DicomException("DicomMapsService: C-STORE no socket: "
                               +e.getMessage()+"@"+hostname+":"+port);
    }
    try {
      // Reads on the outgoing socket time out after 10 seconds; a failure to set the timeout is
      // ignored.
      s.setSoTimeout(10000);
    } catch(Exception timeout) { ; }
    DicomStream inStream = new DicomStream(s);
    DicomCacheService socketService =
                    new DicomCacheService(inStream);
    socketService.setDebug(getDebug());
  
    /*
     * allocate association for (series level)
    */
    DicomPDU associationPDU = new DicomPDU(1,
                                             dicomMessage.getCalledAE(), dest);
    // Registered before associating and removed again on the exits below.
    PJRuntime.addOutConnection(hostname+":"+port);
    associationPDU.setAbstractSyntax("1.2.840.10008.5.1.4.1.1.20");
    socketService.setContext(pcid, associationPDU);
    // A true result from associate is handled as a failed association.
    if(socketService.associate(associationPDU)) {
      // fail fast
      socketService.close();
      PJRuntime.removeOutConnection(hostname+":"+port);
      throw new DicomException("MAPS MOVE: association failed");
    }
    //
    // send all the files in the $user/study/Me/Me/$studyUid dir
    //
    DicomFile transferDF      = new DicomFile();
    DataFile dataDF = new DataFile();
    // Unlike dicomStore, the study ID (0020,0010) is preferred here and the UID is the fallback.
    String study = objectMessage.getString("[0x0020][0x0010]", null);
    if(study == null)
      study = objectMessage.getString("[0x0020][0x000d]");
    if(getDebug())
      System.out.println("MAPS MOVE "+study);
    // Images are read from the outbound layout study/<called AE>/<calling AE>/<study>.
    String path = NCaseUI.getUserHome()+"study/"
               + dicomMessage.getCalledAE() + "/"
               + dicomMessage.getCallingAE()
               + "/" + study.trim();
    if(leavesBase(dicomMessage.getCalledAE() + "/"
                  + dicomMessage.getCallingAE() + "/" + study.trim())) {
      socketService.close();
      PJRuntime.removeOutConnection(hostname+":"+port);
      throw new DicomException("DicomMapsService: C-STORE no cache: "+path);
    }
    Study outbound = new Study(path);
    try {
      outbound.initStudy();
    } catch(Exception e) {
      socketService.close();
      throw new DicomException("DicomMapsService: C-STORE no cache: "
                               +path+"=>"+e.getMessage());
    }
    Hdr detail = outbound.getPatientDetails();

    String imgFile;
    boolean sent = false;
    int moved = 0;
    // Images are numbered from 1 and the loop ends at the first header that cannot be read. With
    // image1 to image3 present, reading image4.hd fails and the loop stops. If nothing was sent by
    // then, including the case where the filter skipped every image, the move fails with "Not
    // Cached".
    for(int count = 1; ; count++) {
      // A new SOP instance UID is generated on every pass, including passes the filter skips.
      String sopInstance = DicomDict.uniqueInstanceID(this);
      imgFile = "file:"+path+"/"+"image"+count+".hd";
      if(getDebug())
        System.out.println("MAPS MOVE: "+imgFile);
      Hdr generic = null;
      try {
        dataDF.setImageNumber(count);
        dataDF.readHdr(imgFile);
      } catch(Exception e) {
        if(getDebug()) 
          System.out.println("Store Termination: "+e.toString());
	if(!sent) { // actual error, no images sent
          socketService.close();
          PJRuntime.removeOutConnection(hostname+":"+port);
          throw new DicomException("Not Cached");
	}
	break;
      }

       // check image number
      if(imgName != null && !imgName.equals("*") && imgName.length() >= 1
         && !imgName.equals("image"+count)
         && !imgName.equals(dataDF.getString("[0x0020][0x000e]"))) {
        if(getDebug())
          System.out.println("MAPS STORE skip "+count
                             +" != "+imgName
                             +" = "+transferDF.getString("[0x0020][0x000e]"));
        continue;
      }

      if(getDebug())
        System.out.println("MAPS STORE: "+imgFile);
      // A fresh DicomFile per image keeps fields from earlier images from carrying over.
      transferDF = new DicomFile(); // a data set of its own for each image
      transferDF.setImageNumber(count);
      String sopClassUid = "1.2.840.10008.5.1.4.1.1.20";
      try {
        // The header is read together with the study's patient details, and its SOP instance UID
        // (0008,0018) is then overwritten with the one generated above.
        transferDF.readHdr(imgFile, detail);
        transferDF.put("[0x0008][0x0018]", sopInstance); // the UID the request names
      } catch(Exception e) {
        // A read or serialise failure stops the loop, but the release and the move response below
        // still go out.
        System.out.println("DicomMapsService: Unexpected exception = "+e);
        break;
      }
      byte [] dataset;
      try {
        dataset = transferDF.serializeIOD();
      } catch(Exception e) {
        System.out.println("DicomMapsService: Serialize exception = "+e);
        break;
      }

      // Each store request is followed by reading one service object from the peer before the next
      // image is sent.
      socketService.sendStoreRequest(pcid, dataset, sopClassUid, sopInstance);
      sent = true;
      moved++;
      socketService.readServiceObject(associationPDU, false);
      if(getDebug()) 
        System.out.println("MAPS STORED....\n"+transferDF.toString());
    }

    try {
      detail.flush();
    } catch(Exception e) {
      if(getDebug())
        System.out.println("DicomMapsService: failed to flush pd cache:"
                           +path+"=>"+e.getMessage());
    }

    // release when done
    socketService.sendReleaseRequest(pcid);
    socketService.close();
    PJRuntime.removeOutConnection(hostname+":"+port);
    // The move response reports the number of images actually sent.
    sendMoveResponse(dicomMessage, true, 0, moved, 0);
    return false;
  }


  /**
   * run the n-get commands and create a MessageItem
   * containing the result values for transmission
   * For now we insert a mirror object to simulate
   * a generic print printer - TODO
  */
  protected MessageItem getAttributeValues(
                          MessageItem nActionMessage,
                          String requestedClassUid,
                          String requestedObjectInstance) throws DicomException {
    // The parent builds the report, and this loop then adds fixed values for a small set of
    // requested keys. "NORMAL" goes to (2110,0010) and (2110,0020), "lp" to (2110,0030), and
    // "GENERIC" to (0008,0070) and (0008,1090); other keys are skipped. The loop ends when
    // getKeyAt throws past the last key.
    MessageItem n_event_report = super.getAttributeValues(nActionMessage,
                                     requestedClassUid, requestedObjectInstance, "");

    // return faked status values
    if(getDebug()) System.out.println("MAPS N-GET service..");
    try { // ends when no more keys
      for(int i=0;;i++) { // for each requested element
        String key = nActionMessage.getKeyAt(i);
        if(getDebug()) System.out.println("MAPS >> N-GET "+key);

        if( key.equals("[0x2110][0x0010]")
         || key.equals("[0x2110][0x0020]"))
          n_event_report.addString(key, "NORMAL");
        else if( key.equals("[0x2110][0x0030]"))
          n_event_report.addString(key, "lp");
        else if( key.equals("[0x0008][0x0070]")
              || key.equals("[0x0008][0x1090]"))
          n_event_report.addString(key, "GENERIC");
        else continue; // skip
      }
    } catch(Exception e) { ; }

    return n_event_report;
  }

}
