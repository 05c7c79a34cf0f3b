/*
 * Builds HL7 message objects (ORM, ADT, ORU, EQQ and EDR) from a Hdr record of tagged values, or
 * from plain arguments for EQQ and EDR. Short public overloads fill in default application names,
 * order control, grouping or order status, then delegate to the longest form of each builder. The
 * ORM, ADT and ORU builders share private helpers that read tags from the Hdr and build PID, PV1,
 * ORC and OBR segments, plus one that builds XCN person names. Outside the arguments, the code
 * reads only the current user and the isGB flag from NCaseUI. Every builder that takes a Hdr
 * returns null when it is null.
 */
package com.hl7.util;

import com.hl7.core.DataManager;
import com.hl7.core.datatypes.demographics.XAD;
import com.hl7.core.datatypes.demographics.XCN;
import com.hl7.core.datatypes.demographics.XPN;
import com.hl7.core.messages.ADT;
import com.hl7.core.messages.EDR;
import com.hl7.core.messages.EQQ;
import com.hl7.core.messages.ORM;
import com.hl7.core.messages.ORU;
import com.hl7.core.segments.DSP;
import com.hl7.core.segments.EQL;
import com.hl7.core.segments.ERR;
import com.hl7.core.segments.EVN;
import com.hl7.core.segments.MSA;
import com.hl7.core.segments.OBR;
import com.hl7.core.segments.ORC;
import com.hl7.core.segments.PID;
import com.hl7.core.segments.PV1;
import com.hl7.core.segments.QAK;

import java.util.ArrayList;
import java.util.Date;

import ncase.query.RisConstants;
import ncase.util.DateUtil;
import ncase.util.EmptyStringTokenizer;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.NHSNumber;

/**
 * All members are static and there are no fields, so the builders may be called in any order.
 */
public class HL7Factory
{

  public static ORM createORMMessage(Hdr hdr)
  {
    // Uses order control "NW" and the defaults of the two-argument form.
    return createORMMessage("NW",hdr);
  }

  public static ORM createORMMessage(String oc,Hdr hdr)
  {
    // Fills in the default application and facility names and no grouping. The order status is
    // read later from the Hdr.
    return createORMMessage(oc,hdr,"JALTETIA","RIS","PJ","WEBCLIENT",false);
  }

  public static ORM createORMMessage(String oc,Hdr hdr,String sa)
  {
    // The third argument lands in the os slot of the eight-argument form. It is therefore used as
    // the order status instead of the value from the Hdr, and the application names stay at their
    // defaults.
    return createORMMessage(oc,hdr,"JALTETIA","RIS","PJ","WEBCLIENT",false,sa);
  }

  public static ORM createORMMessage(String oc,Hdr hdr,boolean group)
  {
    // A true group makes the ORC carry a placer group number. It also leaves the filler order
    // number out of both ORC and OBR.
    return createORMMessage(oc,hdr,"JALTETIA","RIS","PJ","WEBCLIENT",group);
  }


  public static ORM createORMMessage(String oc,
                                     Hdr hdr,
                                     String sa,
                                     String sf,
                                     String ra,
                                     String rf)
  {
    return createORMMessage(oc,hdr,sa,sf,ra,rf,false);
  }

  public static ORM createORMMessage(String oc,
                                     Hdr hdr,
                                     String sa,
                                     String sf,
                                     String ra,
                                     String rf,
                                     boolean group)
  {
    // Returning here also skips the Hdr lookup below.
    if (hdr == null) return null;

    // The order status is trimmed and defaults to an empty string, so this path never passes a
    // null os on.
    return createORMMessage(oc,hdr,sa,sf,ra,rf,group,
                            hdr.getString("[0x0032][0x000a]","").trim());
  }

  public static ORM createORMMessage(String oc,
                                     Hdr hdr,
                                     String sa,
                                     String sf,
                                     String ra,
                                     String rf,
                                     boolean group,
                                     String os)
  {
    // os must not be null, because createORC calls startsWith on it.
    if (hdr == null) return null;

    PID pid = createPID(hdr);
    PV1 pv1 = createPV1(hdr);

    ORC orc = createORC(hdr,group,os);
    OBR obr = createOBR(hdr,group,false);

    ORM orm = new ORM(oc,pid,pv1,orc,obr);
    // setApplicationNames receives rf, ra, sf, sa, the reverse of this method's parameter order.
    orm.setApplicationNames(rf,ra,sf,sa);

    return orm;
  }

  public static ADT createADTMessage(Hdr hdr,String action)
  {
    return createADTMessage(hdr,action,"JALTETIA","RIS","PJ","WEBCLIENT",null);
  }

  public static ADT createADTMessage(Hdr hdr,String action,String sa,String sf,
                                     String ra,String rf)
  {
    return createADTMessage(hdr,action,sa,sf,ra,rf,null);
  }

  public static ADT
    createADTMessage(Hdr hdr,String action,String sa,String sf,String ra,
                     String rf,Hdr hdr2)
  {
    if (hdr == null) return null;

    PID pid = createPID(hdr);

    EVN evn = new EVN(action);
    // The EVN records the current user as operator only when a non-empty user name is available.
    String user = NCaseUI.getUser();
    if (user != null && user.length() > 0)
    {
      evn.addOperatorToList(createXCN("",user,null,null,null));
    }

    PV1 pv1 = createPV1(hdr);

    ADT adt = new ADT(action,evn,pid,pv1);
    String com = hdr.getString("[0x0010][0x4000]");
    if (com != null)
    {
      // The comment is added only when the lookup returns non-null, and it is trimmed first.
      adt.addComment(com.trim());
    }
    adt.setApplicationNames(rf,ra,sf,sa);
    if (hdr2 != null)
    {
      // The second Hdr, when given, becomes a merge segment on the ADT.
      adt.addMergeSegment(hdr2);
    }

    return adt;
  }

  public static ORU createORUMessage(Hdr hdr,String sa,String sf,String ra,
                                     String rf)
  {
    if (hdr == null) return null;

    PID pid = createPID(hdr);
    PV1 pv1 = createPV1(hdr);

    ORC orc = createORC(hdr,false,hdr.getString("[0x0032][0x000a]",""));
    // The ORC is built as for an ungrouped order, and its order control is then overwritten with
    // "RE".
    orc.setOrderControl("RE");

    // The true flag makes createOBR also fill the results date and time.
    OBR obr = createOBR(hdr,false,true);

    ORU oru = new ORU(pid,pv1,orc,obr);

    // The id falls back to a second tag when the first is missing, and the same id is passed to
    // every OBX.
    String id = hdr.getString("[0x0040][0xa078][0].[0x0040][0xa123]",
                              hdr.getString("[0x0008][0x1060]","")).trim();
    String date = hdr.getString("[0x0008][0x0050]","").trim();
    // Walks the indexed items from 0 and stops at the first one without a code. An item is skipped
    // when its nested sequence is absent or its first nested entry has no text, and a skip does
    // not end the loop. For example, with items 0 and 1 present and text only in item 1, the OBX
    // rows come only from item 1 and the loop stops at index 2.
    for (int i = 0; ; ++i)
    {
      String code =
          hdr.getString("[0x0040][0xa730][" + i + "]." +
                        "[0x0040][0xa010]");
      if (code == null) break;

      if (hdr.get("[0x0040][0xa730][" + i + "]." +
                  "[0x0040][0xa730]") == null) continue;

      String resultStr =
          hdr.getString("[0x0040][0xa730][" + i + "]." +
                        "[0x0040][0xa730]" + "[0]." +
                        "[0x0040][0xa160]");
      if (resultStr == null) continue;

      // The type comes from the first entry of a different nested sequence and defaults to empty.
      String type =
          hdr.getString("[0x0040][0xa730][" + i + "]." +
                        "[0x0040][0xa043]" + "[0]." +
                        "[0x0008][0x0104]","").trim();

      // Each newline-separated piece of the trimmed text becomes one OBX with status "F". For
      // example, "A\nB" gives two OBX rows that share the same date, type and id values.
      EmptyStringTokenizer t =
          new EmptyStringTokenizer(resultStr.trim(),"\n");
      while (t.hasMoreTokens())
      {
        oru.addOBX(t.nextToken(),date,type,"F","",id);
      }
    }
    oru.setApplicationNames(rf,ra,sf,sa);

    return oru;
  }

  public static EQQ createEQQMessage(String id,String name,String tag,
                                     String[] params)
  {
    // Default application names.
    return createEQQMessage(id,name,tag,params,"JALTETIA","RIS","PJ","WEBCLIENT");
  }

  public static EQQ createEQQMessage(String id,String name,String tag,
                                     String[] params,String sa,String sf,
                                     String ra,String rf)
  {
    EQL eql = new EQL(id,name,params);
    // EQL takes the id, name and parameters. The tag is set separately as the query tag.
    eql.setQueryTag(tag);

    EQQ eqq = new EQQ();
    eqq.setEQL(eql);
    eqq.setApplicationNames(rf,ra,sf,sa);

    return eqq;
  }

  public static EDR createEDRMessage(String type,String controlID,String sid,
                                     String pos,String errorID,String errorDesc,
                                     String msgID,ArrayList data,String format)
  {
    // These defaults fill sa, sf, ra and rf with the values the other builders use for rf, ra, sf
    // and sa, so the sending and receiving roles are the other way round.
    return createEDRMessage(type,controlID,sid,pos,errorID,errorDesc,msgID,data,
                            format,false,"PJ","WEBCLIENT","JALTETIA","RIS");
  }

  public static EDR createEDRMessage(String type,String controlID,String sid,
                                     String pos,String errorID,String errorDesc,
                                     String msgID,ArrayList data,String format,
                                     boolean nf)
  {
    // nf affects only the accepting branch, where it sets the QAK status to "NF".
    return createEDRMessage(type,controlID,sid,pos,errorID,errorDesc,msgID,data,
                            format,nf,"PJ","WEBCLIENT","JALTETIA","RIS");
  }

  public static EDR createEDRMessage(String type,String controlID,String sid,
                                     String pos,String errorID,String errorDesc,
                                     String msgID,ArrayList data,String format,
                                     boolean nf,String sa,String sf,String ra,
                                     String rf)
  {
    EDR e = new EDR();

    MSA ma = new MSA();
    // The ack code is set only for a non-null type, while the control ID is always set.
    if (type != null)
    {
      ma.setAckCode(type);
    }
    ma.setControID(controlID);
    e.setMSA(ma);

    // no error details or an accepting ack code: QAK plus the data rows,
    // otherwise an ERR segment and a QAK carrying the error status

    if (type == null || type.equals("AA") || type.equals("CA") ||
        (sid == null && pos == null && errorID == null &&
         errorDesc == null))
    {
      // A non-accepting type together with any non-null error field leads to the other branch
      // instead, where nf is ignored.
      QAK qak = new QAK();

      if (msgID != null)
      {
        qak.setQueryTag(msgID);
      }

      if (nf)
      {
        qak.setQueryResponseStatus("NF");
      }

      e.setQAK(qak);

      if (data != null)
      {
        for (int i = 0, n = data.size(); i < n; ++i)
        {
          // DSP ids number the rows from 1 after the query tag, so msgID "Q" with two rows gives
          // "Q_1" and "Q_2". Each element must be a String, or the cast throws ClassCastException.
          e.addDSP(new DSP(msgID + "_" + (i + 1),(String)data.get(i),format));
        }
      }
    }
    else
    {
      // Only the non-null error fields are set. The code id is set when either the id or the
      // description exists, with the other one passed as null.
      ERR err = new ERR();
      if (sid != null) err.setSegmentID(sid);
      if (pos != null) err.setFieldPosition(pos);
      if (errorID != null || errorDesc != null)
      {
        err.setCodeIDError(errorID,errorDesc,null);
      }
      e.setERR(err);

      // the QAK status is AR for an AR or CR ack code, AE otherwise
      QAK qak = new QAK();
      if (msgID != null)
      {
        qak.setQueryTag(msgID);
      }

      // type is non-null here, because a null type always takes the first branch.
      if (type.equals("AR") || type.equals("CR"))
      {
        qak.setQueryResponseStatus("AR");
      }
      else
      {
        qak.setQueryResponseStatus("AE");
      }
      e.setQAK(qak);
    }

    e.setApplicationNames(rf,ra,sf,sa);
    return e;
  }

  /**
   * Reads order, timing, people and reason values from the Hdr into one ORC. group chooses a
   * placer group number over the filler order number. os becomes the status flag and decides
   * whether a cancel reason is read.
   */
  private static ORC createORC(Hdr hdr,boolean group,String os)
  {
    String acc = hdr.getString("[0x0008][0x0050]","").trim();
    String id = hdr.getString("[0x0020][0x0010]","").trim();
    String time = NCaseUI.getNormalizedTime(hdr.getString("[0x0008][0x0030]",""));
    String date = hdr.getString("[0x0008][0x0020]","").trim();

    String duration = hdr.getString("duration","").trim();

    String enterer = hdr.getString("[0x0040][0x2008]","").trim();
    String entry = hdr.getString("[0x0040][0x2004]","").trim();

    String verifier = hdr.getString("[0x0008][0x1048]","").trim();
    String vDate = hdr.getString("[0x0032][0x0032]","").trim();

    String institution = hdr.getString("[0x0008][0x0080]","").trim();

    String reason = "";
    // A reason is read only for the statuses REJECTED and DELETED and for any status beginning
    // with "CA".
    if ("REJECTED".equals(os) ||
        os.startsWith("CA") ||
        "DELETED".equals(os))
    {
      reason = hdr.getString("[0x0038][0x0008]","").trim();
    }

    ORC orc = new ORC();
    orc.setPlacerOrderNum(id);
    if (group)
    {
      orc.setPlacerOrderGrp(id);
    }
    else
    {
      orc.setFillerOrderNum(acc);
    }
    if (reason.length() > 0)
    {
      // The code is looked up from the full reason, but the text keeps only what follows the first
      // "]=" when that marker is past position 0. For example, "[X]=Moved" gives the text "Moved".
      String tmp = reason;
      int p = reason.indexOf("]=");
      if (p > 0)
      {
        tmp = reason.substring(p + 2);
      }
      orc.setReason(RisConstants.getCodeForCancelReason(reason),tmp);
    }
    // Quantity timing is set only when the date has exactly eight characters. The start is the
    // date plus the time, and the end is the start shifted by the duration when both a duration
    // and a time exist.
    if (date.length() == "yyyyMMdd".length())
    {
      String ds = date;
      String ts = time;
      if (duration.length() > 0 && time.length() > 0)
      {
        try
        {
          int d;
          // A duration with a space after its first character is parsed by getDurationMins and
          // multiplied by 60. A duration starting with "00:" means no shift. Anything else must
          // parse as a plain integer, so "30" gives 30.
          if (duration.indexOf(" ") > 0)
          {
            d = NCaseUI.getDurationMins(duration) * 60;
          }
          else
          {
            if (duration.startsWith("00:"))
            {
              d = 0;
            }
            else
            {
              d = Integer.parseInt(duration);
            }
          }
          Date td = DateUtil.relativeTime(date,time,d);
          ds = NCaseUI.getNormalizedDate(td);
          ts = NCaseUI.getNormalizedTime(td);
        }
        catch (Exception ex)
        {
          // On any failure, ds and ts keep the start date and time, so the end equals the start.
          NCaseUI.trace("HL7Factory","createORC: bad duration[" + duration +
                        "]:" + ex,3);
        }
      }
      orc.setQuantityTiming(date + time,ds + ts);
    }
    orc.setStatusFlag(os);
    if (enterer != null && enterer.length() > 0)
    {
      // The caret-separated parts fill family name, given name, middle name and prefix in that
      // order, and missing parts become empty strings.
      String[] toks = DataManager.split(enterer,"^");
      orc.addEntererToList(createXCN("",(toks.length > 0 ? toks[0] : ""),
                                     (toks.length > 1 ? toks[1] : ""),
                                     (toks.length > 2 ? toks[2] : ""),
                                     (toks.length > 3 ? toks[3] : "")));
    }
    if (verifier != null && verifier.length() > 0)
    {
      String[] toks = DataManager.split(verifier,"^");
      orc.addVerifierToList(createXCN("",(toks.length > 0 ? toks[0] : ""),
                                      (toks.length > 1 ? toks[1] : ""),
                                      (toks.length > 2 ? toks[2] : ""),
                                      (toks.length > 3 ? toks[3] : "")));
    }
    if (entry != null && entry.length() > 0)
    {
      // A date-only value gains "000000.0" to form a timestamp at midnight.
      orc.setTransactionTime(entry + "000000.0");
    }
    if (vDate != null && vDate.length() > 0)
    {
      orc.setEffectiveDateTime(vDate + "000000.0");
    }
    String user = NCaseUI.getUser();
    if (user != null && user.length() > 0)
    {
      // Like the ADT operator, the current user is added only when one exists.
      orc.addActionByToList(createXCN("",user,null,null,null));
    }

    String referrer = hdr.getString("Referrer Code","");
    if (referrer != null)
    {
      String cc = hdr.getString("[0x0008][0x0090]","");
      // The provider gets the referrer code together with a trimmed value from a second tag.
      orc.addProviderToList(referrer.trim(),new String[]
                            {
                            cc.trim(),null}, null);
    }

    return orc;
  }

  /**
   * Builds the PV1 from the same order id, a referrer name, a location value and a preadmit
   * number.
   */
  private static PV1 createPV1(Hdr hdr)
  {
    PV1 pv1 = new PV1();

    String id = hdr.getString("[0x0020][0x0010]","").trim();
    String referrer = hdr.getString("[0x0008][0x0090]","").trim();
    String referring = hdr.getString("[0x0008][0x0080]","").trim();
    String preadmitNum = hdr.getString("[0x0040][0x0009]","").trim();
    // An empty first preadmit value falls back to a second tag.
    if (preadmitNum.length() < 1)
    {
      preadmitNum = hdr.getString("[0x0040][0x2016]","").trim();
    }

    // The set ID reuses the id that the ORC, and normally the OBR, use as placer order number.
    pv1.setSetID(id);
    if (referrer != null)
    {
      // The referrer splits on carets the same way as the ORC enterer and verifier.
      String[] toks = DataManager.split(referrer,"^");
      pv1.addReferrToList(createXCN("",(toks.length > 0 ? toks[0] : ""),
                                    (toks.length > 1 ? toks[1] : ""),
                                    (toks.length > 2 ? toks[2] : ""),
                                    (toks.length > 3 ? toks[3] : "")));
    }
    pv1.setTemporaryLocation(referring);
    pv1.setPreadmitNumber(preadmitNum);

    return pv1;
  }

  /**
   * Builds the single OBR, with set ID "1". group drops the filler number and oru adds the results
   * date and time.
   */
  private static OBR createOBR(Hdr hdr,boolean group,boolean oru)
  {
    OBR obr = new OBR();

    String accNumber = hdr.getString("[0x0008][0x0050]","").trim();
    // The placer number falls back to the accession value when its own tag is missing.
    String orderID = hdr.getString("[0x0020][0x0010]",accNumber).trim();
    String clinicalInfo = hdr.getString("[0x0032][0x4000]","").trim();

    String diagnosticCode = hdr.getString("[0x0008][0x0060]","").trim();
    // An empty diagnostic code falls back to a second tag.
    if (diagnosticCode.length() < 1)
    {
      diagnosticCode = hdr.getString("[0x0008][0x0061]","").trim();
    }

    String serviceID = hdr.getString("[0x0040][0x1001]","").trim();
    String serviceName =
        hdr.getString("[0x0032][0x1060]",
                      hdr.getString("[0x0008][0x1030]","")).trim();

    String diagnosticCodeSuffix = hdr.getString("[0x0040][0x0001]","").trim();
    // A suffix of "*" is blanked, so code "X" with suffix "*" is sent as "X^".
    if ("*".equals(diagnosticCodeSuffix))
    {
      diagnosticCodeSuffix = "";
    }

    obr.setSetID("1");
    obr.setPlacerOrderNum(orderID);
    String resultsDateTime = "";
    if (oru)
    {
      resultsDateTime = hdr.getString("[0x0008][0x0023]","").trim();
      // The normalized time is appended only when a results date exists. Otherwise the field is
      // set to an empty string.
      if (resultsDateTime.length() > 0)
      {
        resultsDateTime += NCaseUI.getNormalizedTime(hdr.getString("[0x0008][0x0033]","").trim());
      }
      obr.setResultsDateTime(resultsDateTime);
    }
    if (!group)
    {
      obr.setFillerOrderNum(accNumber);
    }
    obr.setServiceID(serviceID,serviceName,null);
    obr.setClinicalInfo(clinicalInfo);
    obr.setDiagnosticCode(diagnosticCode + "^" + diagnosticCodeSuffix);

    return obr;
  }

  /**
   * Builds the PID from identifiers, name, birth date, sex, address and contact details. The
   * choice of primary identifier depends on NCaseUI.isGB.
   */
  private static PID createPID(Hdr hdr)
  {
    String mpi = hdr.getString("[0x0010][0x0020]","").trim();
    String nhsn = hdr.getString("[0x0010][0x1000]","").trim();
    String name = hdr.getString("[0x0010][0x0010]","").trim();
    String dob = hdr.getString("[0x0010][0x0030]","").trim();
    String sex = hdr.getString("[0x0010][0x0040]","").trim();
    String address = hdr.getString("[0x0010][0x1040]","").trim();
    String contact = hdr.getString("[0x0010][0x2154]","").trim();

    PID pid = new PID();
    // With isGB, each identifier is normalized as an NHS number and tagged "M11"/"NHSN". When
    // normalization throws, the raw value is used, tagged ""/"PID".
    if (NCaseUI.isGB())
    {
      if (nhsn.length() > 0)
      {
        try
        {
          nhsn = (new NHSNumber(nhsn)).getNormalizedForm();
          pid.setPatientID(nhsn,"M11","NHSN");
        }
        catch (Exception ex)
        {
          // nhsn still holds the raw value here, because the normalized assignment did not
          // complete.
          pid.setPatientID(nhsn,"","PID");
        }

        try
        {
          mpi = (new NHSNumber(mpi)).getNormalizedForm();
          pid.addPatientIDToList(mpi,"M11","NHSN");
        }
        catch (Exception ex)
        {
          pid.addPatientIDToList(mpi,"","PID");
        }
      }
      else
      {
        try
        {
          // Without an NHS number, the MPI fills both the primary ID and the identifier list.
          mpi = (new NHSNumber(mpi)).getNormalizedForm();
          pid.setPatientID(mpi,"M11","NHSN");
          pid.addPatientIDToList(mpi,"M11","NHSN");
        }
        catch (Exception ex)
        {
          pid.setPatientID(mpi,"","PID");
          pid.addPatientIDToList(mpi,"","PID");
        }
      }
    }
    else
    {
      // Without isGB, the NHS number is preferred as primary ID, and the MPI is always added to
      // the list.
      if (nhsn.length() > 0)
      {
        pid.setPatientID(nhsn,"","PID");
      }
      else
      {
        pid.setPatientID(mpi,"","PID");
      }
      pid.addPatientIDToList(mpi,"","PID");
    }

    // set the name
    if (name != null)
    {
      // Caret-separated parts give family name, given name, middle name and prefix, and missing
      // parts become empty strings.
      String[] toks = DataManager.split(name,"^");
      String fn = (toks.length > 0 ? toks[0] : "");
      String gn = (toks.length > 1 ? toks[1] : "");
      String mn = (toks.length > 2 ? toks[2] : "");
      String pf = (toks.length > 3 ? toks[3] : "");
      XPN x = XPN.newInstance(new String[]
                              {
                              fn,null},gn,null);
      x.setMiddleName(mn,null);
      x.setPrefix(pf,null);
      pid.addPatientNameToList(x);
    }

    pid.setPatientDOB(dob);
    pid.setPatientSex(sex);

    if (address != null)
    {
      // The comma-separated parts map in order: for example, "a,b,c,d,e,f,g" gives street "a,b,c",
      // city "d", province "e", country "f" and postcode "g". Parts past the seventh are dropped.
      String[] toks = DataManager.split(address,",");
      String s1 = (toks.length > 0 ? toks[0] : "");
      String s2 = (toks.length > 1 ? toks[1] : "");
      String s3 = (toks.length > 2 ? toks[2] : "");
      String ct = (toks.length > 3 ? toks[3] : "");
      String pr = (toks.length > 4 ? toks[4] : "");
      String co = (toks.length > 5 ? toks[5] : "");
      String pc = (toks.length > 6 ? toks[6] : "");
      XAD x = XAD.newInstance();
      x.setAddress(s1 + "," + s2 + "," + s3,null);
      x.setCity(ct,null);
      x.setProvince(pr,null);
      x.setCountry(co,null);
      x.setPostCode(pc,null);
      pid.addPatientAddressToList(x);
    }

    if (contact != null)
    {
      String sep = ",";
      // A backslash anywhere in the value makes it the separator instead of a comma.
      if (contact.indexOf("\\") >= 0)
      {
        sep = "\\";
      }

      // fewer than three tokens may throw; the contact details are then
      // left unset
      EmptyStringTokenizer t = new EmptyStringTokenizer(contact,sep);
      try
      {
        String s1 = t.nextToken();
        String s2 = t.nextToken();
        String s3 = t.nextToken();
        // The second and third tokens are joined with a comma into the second argument, so "x,y,z"
        // gives ("x", "y,z"). When the second token is null, the third is passed with a leading
        // comma.
        if (s2 == null)
        {
          if (s3 == null) pid.setContactDetails(s1,null,null);
          else pid.setContactDetails(s1,"," + s3,null);
        }
        else
        {
          if (s3 == null) pid.setContactDetails(s1,s2,null);
          else pid.setContactDetails(s1,s2 + "," + s3,null);
        }
      }
      catch (Exception ex)
      {
      }
    }
    return pid;
  }

  /**
   * The family name is always set. The id, given name, middle name and prefix are set only when
   * non-null, so callers pass null to leave a part out and "" to set it empty.
   */
  private static XCN createXCN(String id,String fn,String gn,String mn,
                               String pf)
  {
    XCN x = XCN.newInstance();
    x.setFamilyName(new String[]
                    {
                    fn,null},null);
    if (gn != null) x.setGivenName(gn,null);
    if (id != null) x.setID(id,null);
    if (mn != null) x.setMiddleName(mn,null);
    if (pf != null) x.setPrefix(pf,null);
    return x;
  }

}
