package ncase.query;

import com.hl7.core.datatypes.demographics.XAD;
import com.hl7.core.datatypes.demographics.XCN;
import com.hl7.core.datatypes.demographics.XPN;
import com.hl7.core.messages.ORM;
import com.hl7.core.segments.OBR;
import com.hl7.core.segments.ORC;
import com.hl7.core.segments.PID;
import com.hl7.core.segments.PV1;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import ncase.hl7.Hl7Message;
import ncase.hl7.Hl7ServiceManager;
import ncase.tree.RisListModel;
import ncase.util.Address;
import ncase.util.DateUtil;
import ncase.util.DicomName;
import ncase.util.EventRecorder;
import ncase.util.GPInfo;
import ncase.util.Hdr;
import ncase.util.MessageException;
import ncase.util.NCaseUI;
import ncase.util.NHSNumber;

public class PJRisClient extends SQLListModel implements RisListModel, EventRecorder {

  /**
   * Rewrites the order row for accNum, and its StudyLevel rows, from the given fields. When the
   * "hl7" service option is on and status starts with "CA" or is "REJECTED", an HL7 ORM cancel is
   * tried first; if it is sent the method returns without touching the database.
   */
  public void updateOrder(String accNum,  String StuVerPhyNam,  String ActFlg,   
          String patPar, String StuDat,   String StuTim, 
          String referrer, String refDate,
          String chkDate, String StuID, String proCod,
          String sitCod, String source,  
          String checker,  
          String booker, String modalities,
          String targetAE, String targetName, String status,
          String comments, String extRefNum, int slotDuration,
          String StuInsUID,
          String cancelReason
                          ) throws MessageException {

    // Date fields are spliced into SQL unquoted, so anything that does not parse as an int becomes
    // "0". Null or blank also becomes "0".
    if (refDate != null && refDate.trim().length() >= 1) {
        // Only the first 8 characters are kept, so "20240115103000" is checked and stored as
        // "20240115".
        if(refDate.length()>8) {
            refDate = refDate.substring(0,8);
        }
        try {
            Integer.parseInt(refDate);
        } catch (Exception e) {
            NCaseUI.trace("PJRisClient","updateOrder< accession=" + accNum +
                    " > Bad referral Date="+refDate,3);
            refDate = "0";
        }            
    } else {refDate = "0";}
    if (StuDat != null && StuDat.trim().length() >= 1) {
        if(StuDat.length()>8) {
            StuDat = StuDat.substring(0,8);
        }
        try {
            Integer.parseInt(StuDat);
        } catch (Exception e) {
            NCaseUI.trace("PJRisClient","updateOrder< accession=" + accNum +
                    " > Bad study Date="+StuDat,3);
            StuDat = "0";
        }            
    } else {StuDat = "0";}
    // Unlike the referral and study dates, the checked date is not cut to 8 characters, so a
    // longer value fails the int parse and becomes "0".
    if (chkDate != null && chkDate.trim().length() >= 1) {
        try {
            Integer.parseInt(chkDate);
        } catch (Exception e) {
            NCaseUI.trace("PJRisClient","updateOrder< accession=" + accNum +
                    " > Bad checked Date="+chkDate,3);
            chkDate = "0";
        }            
    } else {chkDate = "0";}
    
    // targetName must not be null here. Values over 24 characters are cut, e.g. 30 characters
    // become the first 24.
    if(targetName.length()>24) {
        String truncated = targetName.substring(0,24);
        NCaseUI.trace("PJRisClient","updateOrder:Target Name truncated[" + targetName +"] to "+truncated,
            3);
        targetName = truncated;
    }
    // The cut to 128 characters is applied after escaping, so the stored text is at most 128
    // characters, though the cut can split an escape sequence.
    String escComments =  getEscString(comments);
    if(escComments.length() > 128) {
        NCaseUI.trace("PJRisClient","updateOrder:Comments truncated "+escComments,
            3);
        escComments = escComments.substring(0,128);
    }
    // Study time is checked as a Double rather than an int, so fractional times such as "103000.5"
    // pass. Null, blank or bad values become "0".
    if (StuTim != null && StuTim.trim().length() >= 1) {
        try {
            new Double(StuTim);
        } catch (Exception e) {
            NCaseUI.trace("PJRisClient","updateOrder< accession=" + accNum +
                    " > Bad study Time="+StuTim,3);
            StuTim = "0";
        }            
    } else {StuTim = "0";}
    
    DicomStudyRootList accessTable = QueryFactory.getPacsConnection();
    // status must not be null here, or startsWith throws.
    if (accessTable != null && accessTable.getServiceOptionBoolean(
                                                "hl7",false)
                            && (status.startsWith("CA")
                                || "REJECTED".equals(status))) {
        // cancel or reject triggers need to send HL7
        Hl7ServiceManager manager = makeHl7Connection(accessTable);
        // If no HL7 connection is made, the method falls through to the database update.
        if (manager != null) {
            try {
                /* need patient details */
                Hdr patient = getPatientDetails(patPar);
                PID patientid = new PID();
                String externalID = patient.getString("[0x0010][0x1000]");
                String extType = "";
                String extAssign = "";
                // With no external patient ID in the header, patPar is used for both IDs.
                if (externalID == null || externalID.trim().length() < 1) {
                    externalID = patPar;
                }
                String primaryPersonIdType = "";
                String primaryPersonIdAssign = "";
                String primPat = patPar;
                // Coding an ID as an NHS number (type M11, assigner NHSN) is tried only in GB or
                // when NHS numbers are mandatory. If the number does not parse, the ID is sent
                // uncoded.
                if ((NCaseUI.isGB() || NCaseUI.getBoolean("nhs.number.mandatory"))) {
                    if (NCaseUI.getBoolean("ris.primaryid.usenhs")) {
                        try {
                            NHSNumber nhsn = new NHSNumber(patPar);
                            primPat = nhsn.getNormalizedForm();
                            primaryPersonIdType = "M11";
                            primaryPersonIdAssign = "NHSN";
                        } catch (Exception ex) {
                            NCaseUI.trace("PJRisClient","construct HL7 coded primary id:"+ex,3);
                        }
                    }
                    try {
                        NHSNumber nhsn = new NHSNumber(externalID);
                        externalID = nhsn.getNormalizedForm();
                        extType = "M11";
                        extAssign = "NHSN";
                    } catch (Exception ex) {
                        
                    }
                }
                patientid.setPatientID(primPat,primaryPersonIdType,
                                        primaryPersonIdAssign);
                patientid.addPatientIDToList(externalID, extType, extAssign);
                DicomName pname = new DicomName(
                                        patient.getString("[0x0010][0x0010]",""));
                // This one array is reused for the patient, referrer, booker and checker names.
                // Each XPN or XCN is filled before the next overwrite, and element 1 is always
                // null.
                String [] surnames = new String [2];
                surnames[0] = pname.getSurname();
                surnames[1] = null;
                XPN patName = XPN.newInstance(surnames,
                                                pname.getFirstName(),null);
                patName.setMiddleName(pname.getMiddleName(),null);
                patName.setPrefix(pname.getTitle(),null);
                patientid.addPatientNameToList(patName);
                patientid.setPatientDOB(
                                patient.getString("[0x0010][0x0030]",""));
                patientid.setPatientSex(
                                patient.getString("[0x0010][0x0040]",""));
                Address pAddress = new Address(
                                patient.getString("[0x0010][0x1040]",""));
                XAD patAdd = XAD.newInstance();
                // Address components 0 and 1 are joined with a comma into the street part.
                // Components 2 to 6 map to other designation, city, province, country and
                // postcode.
                patAdd.setAddress(pAddress.getAddressComponent(0) 
                                    + "," + pAddress.getAddressComponent(1),
                                        null);
                patAdd.setOtherDesignation(
                                pAddress.getAddressComponent(2),null);
                patAdd.setCity(
                                pAddress.getAddressComponent(3),null);
                patAdd.setProvince(
                                pAddress.getAddressComponent(4),null);
                patAdd.setCountry(
                                pAddress.getAddressComponent(5),null);
                patAdd.setPostCode(
                                pAddress.getAddressComponent(6),null);
                patientid.addPatientAddressToList(patAdd);
                
                PV1 patVisit = new PV1();
                patVisit.setSetID(StuID);
                GPInfo refDetails = getReferrerDetails(referrer);
                DicomName refname = new DicomName(refDetails.name);
                surnames[0] = refname.getSurname();
                surnames[1] = null;
                XCN refPer = XCN.newInstance();
                refPer.setFamilyName(surnames,null);
                refPer.setGivenName(refname.getFirstName(),null);
                refPer.setID(referrer,null);
                refPer.setMiddleName(refname.getMiddleName(),null);
                refPer.setPrefix(refname.getTitle(),null);
                patVisit.addReferrToList(refPer);
                ORC orc = new ORC();
                orc.setPlacerOrderNum(StuID);
                orc.setFillerOrderNum(accNum);
                orc.setOrderControl("CA");
                orc.setStatusFlag("CA");
                // The slot end is the study time in seconds plus slotDuration, times 1000 for
                // milliseconds. For example, 10:30:00 with a 900 s slot gives 10:45:00.
                Date schDate = DateUtil.getTimeOfDay(StuDat,
                            (long)((NCaseUI.todToSecondsSinceMidnight(StuTim)
                            +slotDuration)*1000.0));
                String sDate = NCaseUI.getNormalizedDate(schDate);
                String sTime = NCaseUI.getNormalizedTime(schDate);
                // The quantity/timing field holds start (StuDat+StuTim) and end (sDate+sTime).
                orc.setQuantityTiming(StuDat + StuTim,sDate+sTime);
                if(booker != null) {
                    // Leading "^" characters are dropped so an empty first component does not
                    // shift the name parts.
                    while(booker.startsWith("^")) {
                        booker = booker.substring(1);
                    }
                }
                DicomName bookerName = new DicomName(booker);
                surnames[0] = bookerName.getSurname();
                surnames[1] = null;
                XCN enterer = XCN.newInstance();
                enterer.setFamilyName(surnames,null);
                enterer.setGivenName(bookerName.getFirstName(),null);
                enterer.setID("",null);
                enterer.setMiddleName(bookerName.getMiddleName(),null);
                enterer.setPrefix(bookerName.getTitle(),null);
                orc.addEntererToList(enterer);
                DicomName cName = new DicomName(checker);
                surnames[0] = cName.getSurname();
                surnames[1] = null;
                XCN verifier = XCN.newInstance();
                verifier.setFamilyName(surnames,null);
                verifier.setGivenName(cName.getFirstName(),null);
                verifier.setID("",null);
                verifier.setMiddleName(cName.getMiddleName(),null);
                verifier.setPrefix(cName.getTitle(),null);
                orc.addVerifierToList(verifier);
                orc.addProviderToList(refPer);
                if(cancelReason != null && cancelReason.trim().length() > 0) {
                    orc.setReason(RisConstants.getCodeForCancelReason(cancelReason),
                        cancelReason);
                }
                OBR obr = new OBR();
                obr.setSetID("1");
                obr.setPlacerOrderNum(StuID);
                obr.setFillerOrderNum(accNum);
                
                obr.setServiceID(proCod,getNameOfProcedure(proCod),null);
                obr.setClinicalInfo(comments);
                // A target AE of "*" means no specific AE, so only the modalities go into the
                // diagnostic code. Otherwise the AE is appended after "^".
                if ("*".equals(targetAE)) {
                    obr.setDiagnosticCode(modalities);
                } else {
                    obr.setDiagnosticCode(modalities + "^" + targetAE);
                }
                ORM clientOrder = new ORM(patientid,patVisit,orc,obr);
                String app =  NCaseUI.getString("Desktop.sessionID");
                // The session ID is cut to 8 characters. "NOID" is used when it is absent or
                // blank.
                if (app != null && app.trim().length() > 0) {
                    if (app.length() > 8) {
                        app =app.substring(0,8);
                    }
                } else {
                  app = "NOID";  
                }
                clientOrder.setApplicationNames("PJSCU",app,
                        "PJIIS",NCaseUI.getVersionId());
                Hl7Message answer = manager.sendMessage(clientOrder.toString());
                // A reply that is not an ACK is only printed. The method still returns without
                // updating the database.
                if (!"ACK".equals(answer.getMessageType())) {
                    System.out.println("PJRisClient send orm failed:" + answer);
                }

                manager.dispose();
                return;
            } catch (Exception e) {
                try {
                    manager.dispose();
                } catch (Exception e1) {

                }
                NCaseUI.trace("PJRisClient","updateOrder using HL7 failed:" + e,2);
            }

        }
    }
    Connection con = null;
    try {
      con = openConnection();
      // With no database connection the update is silently skipped.
      if (con == null) {
        return;
      }
      Date now = new Date(System.currentTimeMillis());
      // These results are not used.
      NCaseUI.getNormalizedDate(now);
      NCaseUI.getNormalizedTime(now);
      String sql = null;
      Statement st = con.createStatement();
      sql = "UPDATE OrderTable SET StuDat=" + StuDat + "," + 
              "StuTim=" + StuTim + ",StuID='"+getEscString(StuID)+"',Referrer='"+
              getEscString(referrer) + "',RefDat=" + refDate + ",Booker='"+
              getEscString(booker)+"',Checker='" +getEscString(checker)+
              "',ChkDat="+ chkDate + ",Status='"+getEscString(status) +
              "',PatParent='" + getEscString(patPar)+
              "',Modalities='" + getEscString(modalities)+
        "',Source='" + getEscString(source) + "',TargetAE='" + getEscString(targetAE) +
        "',TargetName='" + getEscString(targetName)+"',ProcCode='" + getEscString(proCod) +
        "',SiteCode='" + getEscString(sitCod) +
        "',Comments='" + escComments + "'";
      if(usesExamDuration()) {
        sql += ",bookedDuration="+slotDuration;
      }
      sql += ",ExtRefNum='"+getEscString(extRefNum)+"'";
      sql +=   " WHERE AccNum='" + getEscString(accNum) +"'";
      // A null StuInsUID matches every row with this accession. A non-null value narrows the match
      // to that instance UID.
      if (StuInsUID != null) {
          sql += " AND StuInsUID='" + getEscString(StuInsUID) + "'";
      }
      // Failure of either main update is logged, rethrown, and reported as a MessageException
      // after the connection is closed.
      try {
      st.executeUpdate(sql);
      } catch(Exception e) {
          NCaseUI.trace("PJRisClient","updateOrder:"+e,2);
        throw e;
      }
      sql = "UPDATE StudyLevel SET StuDat=" + StuDat + "," + 
              "StuTim=" + StuTim + ",StuID='"+getEscString(StuID) + "',StuDes='" +
              getEscString(getNameOfProcedure(proCod)) + "',RefPhyNam='" +
              getEscString(getReferrersName(referrer)) + "'" ;
      sql +=   " WHERE AccNum='" + getEscString(accNum) +"'";
      try {
      st.executeUpdate(sql);
      } catch(Exception sle) {
          NCaseUI.trace("PJRisClient","updateOrder(StudyLevel):"+sle,2);
        throw sle;
      }
      // Setting WAITING also moves sibling orders of the same study and patient from PENDING,
      // CONFIRMED or SC* to WAITING. A failure here is only logged.
      if ("WAITING".equals(status)) {
          sql = "UPDATE OrderTable SET Status='WAITING' WHERE StuID='"
                  +getEscString(StuID) + "' AND "+
                  "PatParent='" + getEscString(patPar) + "' AND " +
                  "(Status='PENDING' OR Status='CONFIRMED' OR Status LIKE 'SC%')";
          try {
              st.executeUpdate(sql);
          } catch (Exception e) {
              NCaseUI.trace("PJRisClient","updateOrder(UNCONFIRM):"+e,2);
          }
      } else if(status.startsWith("SC")) {
          sql = "UPDATE OrderTable SET StuDat="+StuDat +"," 
                  + "StuTim="+StuTim+" WHERE "+
                  "StuID='" + getEscString(StuID)+"' AND " +
                  "Modalities='" + getEscString(modalities) +
                  "' AND (Status='CONFIRMED' OR Status='WAITING') AND "+
                  "PatParent='" + getEscString(patPar) + "'";
          try {
              st.executeUpdate(sql);
          } catch (Exception e) {
              NCaseUI.trace("PJRisClient","updateOrder(Parent.Generic):"+e,2);
          }
      }
    } catch (Exception ex) {
        try {
            // con is non-null here, because a null connection returned before the try body ran.
            con.close();
        } catch (Exception e) {}
        throw new MessageException("PJRisClient updateOrder:"+ex);
    }
    try {
      con.close();
    } catch (Exception e) {}
  }

  /**create a new order from a client message
   * @param client request for a new order
   * @return accession number of the new order, or null if adding it failed
   */
  public String processOrder(Hdr client) throws MessageException {
    // A missing or blank accession number is replaced by getNextAccession().
    String accessionNum = client.getString("[0x0008][0x0050]");
    if (accessionNum == null || accessionNum.trim().length() < 1) {
      accessionNum = getNextAccession();
    }
    String targetName;
    String targetAE;
    // Orders created this way are always stored with the fixed target AE "RIS" and name
    // "RISCLIENT".
    targetAE = "RIS";
    targetName = "RISCLIENT";
    String referrer = client.getString("Referrer Code","");
    String source = client.getString("[0x0032][0x1033]");
    if (source == null || source.trim().length() < 1) {
      // With no source in the header, the source comes from the referrer's GP type, or from local
      // details when there is no referrer code.
      if (referrer.length() > 0) {
         source = getGPInfo(referrer).type;
      } else {
        source = this.getLocalSourceDetails();
      }
    }
    String procCode = client.getString("[0x0040][0x1001]","");
    String extRefNum = client.getString("[0x0040][0x2016]","");
    int duration = 0;
    int slotDur;
    // "Duration" is read as whole seconds first. If that fails it is read as minutes, e.g. a value
    // of 15 minutes gives 900 s. A zero result falls back to the procedure's default duration.
    try {
        slotDur = Integer.parseInt(client.getString("Duration"));
    } catch (Exception e) {
        duration = NCaseUI.getDurationMins(client.getString("Duration"));
        slotDur = duration * 60; 
    }
    if (slotDur == 0) {
        slotDur = getDurationOfProcedure(procCode);
    }
    try {
      addOrder(accessionNum,targetAE,targetName,
                client.getString("[0x0010][0x0020]","NOPATID"),            // patientid
                client.getString("[0x0008][0x0020]","0"),   // study date
                client.getString("[0x0008][0x0030]","0"),            // study time
                referrer,                                      // referrer code
                client.getString("[0x0040][0x2004]","0"),   // ref date
                client.getString("[0x0032][0x0032]","0"),     // checked date
                client.getString("[0x0020][0x0010]","0"),               //  studyID
                procCode,            // procedure code
                client.getString("[0x0008][0x0080]",""),     // site code
                source,
                client.getString("[0x0008][0x1048]",""),     // physician who checked           
                client.getString("[0x0040][0x2008]",""),     // order entered by
                client.getString("[0x0008][0x0060]","OT"), // modalities 
                client.getString("[0x0032][0x1021]","*"), // AE
                client.getString("[0x0032][0x1020]",""),      // target name             
                client.getString("[0x0032][0x000a]","PENDING"),           // status             
                client.getString("[0x0032][0x4000]",""),
                extRefNum,slotDur,client.getString("[0x0020][0x000d]"));
                Date now = new Date(System.currentTimeMillis());
                String sDate =     NCaseUI.getNormalizedDate(now);
                String sTime =     NCaseUI.getNormalizedTime(now);
                // The event is recorded only after addOrder succeeds. A failure in either is
                // logged and the method returns null.
                addEvent(sDate,sTime,"NEW,ORDER","Order from Client",
                    client.getString("[0x0032][0x000a]","NEW"),
                    client.getString("[0x0008][0x1070]",NCaseUI.getUser()),
                    getLocalSourceDetails(),
                    client.getString("[0x0010][0x0010]",""),
                    client.getString("[0x0010][0x0020]",""),
                    client.getString("[0x0010][0x0030]","0"),
                    client.getString("[0x0008][0x0080]",""),
                    accessionNum,client.getString("[0x0020][0x0010]","0"),
                    "","","",
                    targetName,targetAE,"");
      return accessionNum;
    } catch (Exception e) {
        NCaseUI.trace("PJRisClient","process order - add order failed:"+e,2);
    }
    return null;
  }

  
}
