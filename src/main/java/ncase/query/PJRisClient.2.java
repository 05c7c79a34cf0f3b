package ncase.query;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import ncase.dicom.DicomCacheService;
import ncase.dicom.DicomFileEditor;
import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Message;
import ncase.hl7.Hl7ServiceManager;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.MessageException;
import ncase.util.NCaseUI;
import ncase.util.NHSNumber;

public class PJRisClient extends SQLListModel 
implements RisListModel,EventRecorder
{

  /**
   * Registers a new patient from the given details
   * @param  hdr  the details of the patient to be registered
   * @returns  the patient ID used for the registration
   */
  public String registerPatient(Hdr hdr) throws MessageException
  {
    String patID = null;
    String patName = hdr.getString("[0x0010][0x0010]"); // DICOM Name
    if(patName == null)
    { patName = hdr.getString("Patient Information.Surname","")+
                "^"+hdr.getString("Patient Information.First Name","")+
                "^"+hdr.getString("Patient Information.Middle Name(s)","")+
                "^"+hdr.getString("Patient Information.Surname.title","");
    }
    // The default "0" is used when no date of birth is given.
    String patDoB = NCaseUI.getNormalizedDate(hdr.getString("Patient Information.Date of Birth","0"),
                                              null);
    // An unusable date normalises to blank. It is replaced with "0" because the birth date is
    // written as a bare numeric literal, and a blank would leave no value in the SQL.
    if(patDoB.trim().length()<1) patDoB = "0";
    String patSex = hdr.getString("Patient Information.Sex","").toUpperCase().trim();
    // Sex is reduced to its first letter. Anything else that is not blank becomes "O", and blank
    // stays blank.
    if(patSex.startsWith("M")) patSex = "M";
    else if(patSex.startsWith("F")) patSex = "F";
    else if(patSex.length()>0) patSex = "O";
    String otherIDs = hdr.getString("Patient Information.NHS Number","");
    String address = hdr.getString("Address Information.House Name or Number","")+","+
                     hdr.getString("Address Information.Address 1","")+","+
                     hdr.getString("Address Information.Address 2","")+","+
                     hdr.getString("Address Information.Postal Town","")+","+
                     hdr.getString("Address Information.County/State","")+","+
                     hdr.getString("Address Information.Country","")+","+
                     hdr.getString("Address Information.Post Code","");
    String postcode = hdr.getString("Address Information.Post Code","");
    String phones = hdr.getString("Phone Numbers.Home","")+","+
                    hdr.getString("Phone Numbers.Work","")+","+
                    hdr.getString("Phone Numbers.Mobile","");                   
    // The NHS number becomes the patient id only for GB sites with the option set, and only if it
    // parses. On failure the number is left as given and a generated id is used instead.
    if(NCaseUI.isGB() && NCaseUI.getBoolean("ris.primaryid.usenhs"))
    { try
      { NHSNumber nhsn = new NHSNumber(otherIDs);
        patID = nhsn.getStandardForm();
        // The other-ids field gets the same standard form as the id, so both columns hold one
        // spelling of the number.
        otherIDs = patID;
      }
      catch(Exception xx)
      { NCaseUI.trace("PJRisClient",
                      "registerPatient cannot use nhs number="+otherIDs,3);
      }
    }
    if(patID == null)
    { patID = getNextPatId();
    }
    String hostname = getLoginName();
    int hnLen = hostname.length();
    // The login is cut to 16 characters, the same limit the register call applies to its owner
    // field.
    if(hnLen > 16)
    { hostname = hostname.substring(0,16);
    }
    else if(hnLen < 1)
    { hostname = "anon@127.0.0.1";
    }
    // This value is passed as the realm, which the register call stores as the group.
    String lineOrCourt = "RIS";
    String comments = hdr.getString("[0x0010][0x4000]");
    if(comments == null) comments = "";
    // Notes over 128 characters are only traced here. The register call cuts them to 128.
    if(comments.length()>128)
    { NCaseUI.trace("PJRisClient",
                    "registerPatient Patient Notes too long(truncated):"+patID,
                    3);
    }                    
    return registerPatient(lineOrCourt, hostname, 
                           patID, otherIDs, patName, 
                           patDoB, patSex, postcode,
                           phones, address, 
                           "", comments);
  }
  
  /**
   * Merge two patient records, thus redirecting all patient RIS details
   * AND PACS data plus patient level annotation.
   * @param  serviceManager  the Hl7ServiceManager that builds the responses
   * @param  hl7Msg  the HL7 message embodying the merge request
   * @returns  an HL7 response (an error response if the merge could not be done)
   */
  public Hl7Message mergePatient(Object serviceManager, Hl7Message hl7Msg) 
  throws Hl7Exception
  {
    String aet = hl7Msg.getCallingAE();
    // The called AE is kept for the unknown-merge and update-merge action checks and for the event
    // record.
    String cet = hl7Msg.getCalledAE(); // save in case of unknownmerge

    Hdr patDa = getPatientDetails(hl7Msg);
    patDa.put("[0x0010][0x4000]", // Reset to make sure we got all the notes
              getAllNotes(hl7Msg));
    String patID = getPatientId(hl7Msg);
    // An empty id is not rejected here. The conflict check decides what happens to it.
    if(patID.length() == 0) { }
    patDa.put("[0x0010][0x0020]",patID);
    // Check that patID is in our database
    try{ 
      // The switch relies on the check returning -1 for an unknown id, 0 for a match, 1 for
      // conflicting details and 2 for an id that needs updating. Any other value falls through to
      // the merge with no action.
      int pci = checkPatientConflict(patDa);
      switch(pci)
      {
        case -1:
          NCaseUI.trace("PJRisClient",
                        "Merge Patient with unknown ID <"+hl7Msg.getInstancePath()+">",
                        2);
          if(getTakeAction("unknownmerge",
                           hl7Msg.getCallingFacApp(),
                           cet,
                           hl7Msg.getMessageClass()))
          { // Add it then
            // When the action is allowed, an unknown surviving patient is added first so the merge
            // has a target record. The response from that add is not used.
            addPatient(serviceManager, hl7Msg, true);
          }
          else return ((Hl7ServiceManager)serviceManager).getErrorResponse(hl7Msg,
                          "PJRisClient mergePatient<"+aet+
                          ">Patient is not in the db["+patID+"]");
        break;
        case 0:
          // we are fine - do nothing and drop through
        break;
        case 1:
          NCaseUI.trace("PJRisClient",
                        "Merge Patient with conflicting ID <"+hl7Msg.getInstancePath()+">",
                        2);
          // We just need to overwrite the details
          if(getTakeAction("updatemerge", 
                           hl7Msg.getCallingFacApp(),
                           cet,
                           hl7Msg.getMessageClass()))
          { // overwrite with these details
            updatePatient(serviceManager, hl7Msg, true);
          }
          else return ((Hl7ServiceManager)serviceManager).getErrorResponse(hl7Msg, 
                           "PJRisClient mergePatient<"+aet+
                           ">Patient Does not match our details["+patID+"]");
        break;
        case 2:
          // The ID details have to be updated
          NCaseUI.trace("PJRisClient",
                        "mergePatient ID needs updating "+patID+
                        " <"+hl7Msg.getInstancePath()+">",
                        3);
          // This case updates without asking for permission, unlike the conflicting-details case.
          updatePatient(serviceManager, hl7Msg, true);
        break;
      } // End of switch      
    } // end of try
    catch(Exception xx)
    { NCaseUI.trace("PJRisClient",
                    "mergePatient - no check possible for Patient ID <"+
                    hl7Msg.getInstancePath()+">:"+xx,
                    2);
      return ((Hl7ServiceManager)serviceManager).getErrorResponse(hl7Msg, 
               "PJRisClient mergePatient<"+aet+">Patient Identity could not be checked["+patID+"]:"+xx);
    }
    // Now get the old patient details
    String foldID = "";
    // An A24 link message carries the second id in the second PID segment. Other merge events
    // carry it in MRG. In both cases only the first repetition is used.
    if("A24".equals(hl7Msg.getEventType()))
    { foldID = hl7Msg.getComponent(1,"PID",3,0,0); // The 1st element on this repeating field
    }
    else foldID = hl7Msg.getComponent("MRG",1,0,0); // only 1st folds       
    // A missing or self-referencing second id is acknowledged as processed, not rejected, so the
    // sender does not retry a message that has nothing to do.
    if(foldID.length()<1)
    { // No usable id
      NCaseUI.trace("PJRisClient",
                    "mergePatient - no Primary MRG Patient ID <"+
                    hl7Msg.getInstancePath()+">",
                    3);
      return ((Hl7ServiceManager)serviceManager).getProcessOkResponse(hl7Msg);   
    }
    if(foldID.equals(patID))
    { NCaseUI.trace("PJRisClient",
                    "mergePatient - Primary MRG Patient ID is the Current ID! <"+
                    hl7Msg.getInstancePath()+">",
                    3);
      return ((Hl7ServiceManager)serviceManager).getProcessOkResponse(hl7Msg);
    }             
    Hdr seconDa = null;
    try{ 
      // if its an NHS Number tidy it up
      String idType = "";
      String civsID = ""; // system that allocated the id
      if("A24".equals(hl7Msg.getEventType()))
      { idType = hl7Msg.getComponent(1,"PID",3,0,3); 
        civsID = hl7Msg.getComponent(1,"PID",3,0,4); 
      }
      else
      {  idType = hl7Msg.getComponent("MRG",1,0,3);
         civsID = hl7Msg.getComponent("MRG",1,0,4);
      }
      // The id is reformatted to the standard NHS form only when the id type or the assigning
      // system says NHS. If parsing fails, the raw id is kept and the lookup proceeds with it.
      if(idType.startsWith("NHS")
      || civsID.startsWith("NHS"))
      { try{ 
          NHSNumber nhsn = new NHSNumber(foldID);
          foldID = nhsn.getStandardForm();
        }
        catch(Exception xx)
        { NCaseUI.trace("PJRisClient",
                        "mergePatient - Bad Id Claims its an NHS Number:"+foldID+
                        " but fails:"+xx+" @"+
                        hl7Msg.getInstancePath(),
                        2);
        }    
      }                    
      seconDa = getPatientDetails(foldID);
      // The second record is tagged with its own id so that the editor can match the records to
      // rewrite.
      seconDa.put("[0x0010][0x0020]",foldID);
      // Check that foldID is in our database
      if(seconDa == null || seconDa.size() < 1)
      {
        NCaseUI.trace("PJRisClient",
                      "mergePatient["+hl7Msg.getEventType()+"] - 2ND ID ["+
                      foldID+"] <"+
                      hl7Msg.getInstancePath()+
                      ">:Does not exist",
                      3);
        // An unknown second id is also acknowledged as processed, because there is nothing to fold
        // into the surviving patient.
        return ((Hl7ServiceManager)serviceManager).getProcessOkResponse(hl7Msg);
      }                  
    } // end of try
    catch(Exception xx)
    { NCaseUI.trace("PJRisClient",
                    "mergePatient - no check possible for 2ND ID <"+
                    hl7Msg.getInstancePath()+">:"+xx,
                    2);
      return ((Hl7ServiceManager)serviceManager).getErrorResponse(hl7Msg, 
               "PJRisClient mergePatient<"+aet+">2ND Patient Identity could not be checked["+foldID+"]:"+xx);
    }
    String mrgName = "";
    if("A24".equals(hl7Msg.getEventType()))
    { // This may be left empty
      mrgName = hl7Msg.getString(1,"PID",5,0); 
    }
    else mrgName = hl7Msg.getString("MRG",6);
    // A name made only of HL7 component separators counts as empty. A name mismatch is traced but
    // does not stop the merge.
    if(mrgName.replace('^',' ').trim().length()>0)
    { mrgName = convertHL7NameToDicom(mrgName, hl7Msg.getVersion());
      if(!DicomCacheService.couldEqual(mrgName, seconDa.getString("[0x0010][0x0010]",""))) 
      { NCaseUI.trace("PJRisClient",
                      "mergePatient - MRG ID ["+foldID+"] has different name["+
                      mrgName+"!="+
                      seconDa.getString("[0x0010][0x0010]","")+
                      "] <"+
                      hl7Msg.getInstancePath()+">",
                      3);
      }               
    }
    // Now all the checks should be passed and all that is
    // needed is to change the patient ID in the records
    // that refer to the 2ND id.
    patDa.put("[0x0009][0x0010]","Pukka-J RIS");
    // These private tags record the operator, date and time of the merge on the surviving
    // patient's data.
    patDa.put("[0x0009][0x4001]","HL7 merge");
    patDa.put("[0x0009][0x4002]",patDa.getString("[0x0008][0x1070]",""));
    patDa.put("[0x0009][0x4020]",DateUtil.today());
    patDa.put("[0x0009][0x4021]",DateUtil.currentTime());
    
    // Wait for the editor to finish its work
    DicomFileEditor dfer = new DicomFileEditor(patDa,seconDa);
    dfer.start();
    while(dfer.isAlive())
    { try{ Thread.sleep(1000);}catch(Exception xx){break;}
    }
    // Make an event record fold2->fold1
    try{
      String when = hl7Msg.getString("MSH",7);
      String spare = "0";
      // The message time in MSH-7 is split into an 8-character date and up to 6 characters of
      // time. For example, "20240131093015.123" gives the date "20240131" and the time "093015". A
      // date-only stamp keeps the time "0".
      if(when.length() > 8)
      { spare = when.substring(8);
        if(spare.length() > 6) spare = spare.substring(0,6);
        when = when.substring(0,8);
      }
      addEvent(when,spare,
               "MERGEP,"+hl7Msg.getMessageClass(),
               "Merge "+foldID+"=>"+patID,
               "MERGEP",
               patDa.getString("[0x0008][0x1070]","BROKER"),
               ((Hl7ServiceManager)serviceManager).getRemoteConnection(),
               mrgName, foldID,
               "", "", "", "", "", "", "", aet,cet,
               ""+hl7Msg.getInstancePath());
    }
    catch(Exception xx)
    { NCaseUI.trace("PJRisClient",
                    "mergePatient - MRG ID ["+foldID+
                    "] event not recorded:"+xx,
                    2);
    }
    return ((Hl7ServiceManager)serviceManager).getProcessOkResponse(hl7Msg);
  }

  /**
   * Will update a patient's details without changing the notes
   */
  public void updatePatient(String realm,
                            String login,
                            String patientId, 
                            String otherIds, 
                            String patientName, 
                            String birthDate, 
                            String sex,
                            String postcode, 
                            String phones,
                            String address,
                            String otherNames)
  throws MessageException
  { // Call another
    updatePatient(realm,login,patientId,otherIds,patientName,birthDate,sex,
                  postcode, phones, address, otherNames, null);  
  }
  
  /**
   * Will update a patient's details
   * For notes on fields see registerPatient comment
   * @param  phones  a calculated field composed from the sub list
   * @param  address  a calculated field from the discreet fields
   * @param  login  the hostname of the user agent 
   * @param  patientNotes A new value for the current notes
   */
  public void updatePatient(String realm,
                            String login,
                            String patientId, 
                            String otherIds, 
                            String patientName, 
                            String birthDate, 
                            String sex,
                            String postcode, 
                            String phones,
                            String address,
                            String otherNames,
                            String patientNotes)
  throws MessageException
  {
    Connection pjrcon = null;
    // Postcodes longer than 16 characters are cut to fit, with a trace.
    if(postcode != null && postcode.length()>16)
    { NCaseUI.trace("PJRisClient","updatePatient: Unlikely postcode value="+postcode+
                                  " Must be truncated",
                    3);
      postcode = postcode.substring(0,16);
    }
    try{ pjrcon = openConnection();
         // No connection means the update is silently skipped. No exception is raised.
         if(pjrcon == null) return;
         Statement ust = pjrcon.createStatement(); 
         String updat1 =  "UPDATE PatientLevel SET "+
                          "PatNam='"+
                          getEscString(patientName)+"',"+
                          "PatBirDat="+getNumericLiteral(birthDate)+","+
                          "PatSex='"+getEscString(sex)+"',"+
                          "Priv='U',"+
                          "OtherIDs='"+
                          getEscString(otherIds)+"',"+
                          "Postcode='"+ 
                          getEscString(postcode)+"',"+
                          "Phones='"+getEscString(phones.replace('\\',','))+"',"+
                          "PatAddr='"+getEscString(address)+"',"+
                          "OtherNames='"+
                          getEscString(otherNames)+"'";
         // Notes are changed only when new text is given. Null or empty keeps the stored notes,
         // which is how the shorter overload leaves them untouched.
         if(patientNotes != null && patientNotes.length()>0)
         { updat1 = updat1+
                    ",Comments='"+getEscString(patientNotes)+"'";
         }
         updat1 = updat1+
                  " WHERE PatID='"+getEscString(patientId)+"'"; 
         try{ ust.executeUpdate(updat1); }
         catch(Exception parse)
         { NCaseUI.trace("PJRisClient","updatePatient:"+parse, 2); 
           // The statement text is traced before rethrowing. The outer catch then wraps the error
           // in a MessageException after closing the connection.
           throw parse;
         }
         ust.close();       
       }
    catch(Exception xx)
    { try{ pjrcon.close(); }catch(Exception y){}
      throw new MessageException("PJRisClient updatePatient:"+xx);
    }
    try{ pjrcon.close(); 
       }
    catch(Exception nn){}             
  }
  
  /**
   * Registers a new patient with empty notes
   * @param  requestedId  the patient Id to register
   * @returns  the requested patient Id or null
   */
  public String registerPatient(String realm,
                                String login,
                                String requestedId, 
                                String otherIds, 
                                String patientName, 
                                String birthDate, 
                                String sex,
                                String postcode, 
                                String phones,
                                String address,
                                String otherNames)
  throws MessageException
  { // Call another
    return registerPatient(realm,login,requestedId,otherIds,patientName,birthDate,sex,
                           postcode, phones, address, otherNames, "");  
  }
  

  /**
   * Registers a new patient; a numeric suffix is added to the id
   * while the insert reports a duplicate entry
   * @param  requestedId  the patient Id to register
   * @returns  the requested patient Id or null if no connection
   */
  public String registerPatient(String realm,
                                String login,
                                String requestedId, 
                                String otherIds, 
                                String patientName, 
                                String birthDate, 
                                String sex,
                                String postcode, 
                                String phones,
                                String address,
                                String otherNames,
                                String patientNotes)
  throws MessageException
  {
    Connection pjrcon = null;
    String prevSite = "";
    double easting = 0.0;
    double northing = 0.0;
    String currentImageId = "";
    // The group and owner are cut to 16 characters, and the notes to 128, before the insert.
    if(realm.length()>16)
    { NCaseUI.trace("PJRisClient","registerPatient for "+realm+" (Group) will be truncated",
                    3);
      realm = realm.substring(0,16);
    }
    if(login.length()>16)
    { NCaseUI.trace("PJRisClient","registerPatient for "+login+" (Owner) will be truncated",
                    3);
      login = login.substring(0,16);
    } 
    // A null notes value would throw here. Both register paths pass non-null text.
    if(patientNotes.length()>128)
    { NCaseUI.trace("PJRisClient","registerPatient for "+login+" (Patient Comments) will be truncated",
                    3);
      patientNotes = patientNotes.substring(0,128);
    }                              
    try{ pjrcon = openConnection();
         // No connection returns null, and no insert is attempted.
         if(pjrcon == null) return null;
         Date rightNow = new Date(System.currentTimeMillis());
         String dateCreated = NCaseUI.getNormalizedDate(rightNow);
         String timeCreated = NCaseUI.getNormalizedTime(rightNow);
         int dupses = 0;
         String nextpid = requestedId;
         boolean inserted = false;
         // The loop runs until one insert succeeds. Each clash adds one more attempt with a new
         // suffix, so the number of tries grows with the number of existing ids sharing the
         // prefix.
         while(!inserted)
         { Statement ust = pjrcon.createStatement();
           // The values are given by position with no column list, so their order and count must
           // match the column order of PatientLevel exactly. Adding or moving a column there means
           // changing this list too.
           String insert =  "INSERT into PatientLevel Values('"+
                            getEscString(patientName)+"',"+
                            "'"+getEscString(nextpid)+"',"+
                            getNumericLiteral(birthDate)+","+
                            "0,'"+
                            getEscString(sex)+"',"+
                            "0,0,0,"+
                            dateCreated+","+timeCreated+",'"+
                            getEscString(login)+"','"+
                            getEscString(realm)+"','C','"+
                            getEscString(otherIds)+"','"+
                            getEscString(postcode)+"','"+
                            getEscString(phones)+"','"+
                            getEscString(address)+"','"+
                            getEscString(otherNames)+"','"+
                            getEscString(prevSite)+"',"+
                            easting+","+northing+",'"+
                            getEscString(currentImageId)+"','','','','"+
                            getEscString(patientNotes)+"')";
           try{ ust.executeUpdate(insert);
                inserted = true;
              }
           catch(Exception parse)
           { if(parse.toString().indexOf("Duplicate entry") < 0) 
             { NCaseUI.trace("PJRisClient","registerPatient("+insert+"):"+parse, 2); 
               throw parse;
             }
             dupses++;
             // The retry id is the requested id with the count appended, so "ABC" is tried as
             // "ABC1", then "ABC2", and so on. It is never built from the previous retry, which
             // would give "ABC12".
             nextpid = requestedId+dupses; // Try again
           }
           ust.close();
         } // while loop      
       }
    catch(Exception xx)
    { try{ pjrcon.close(); }catch(Exception y){}
      throw new MessageException("PJRisClient registerPatient:"+xx);
    }
    try{ pjrcon.close(); 
       }
    catch(Exception nn){}             
    // The returned value is the id as requested, without any suffix added by the retry loop.
    return requestedId;
  }
  
  /**
   * Adds the patient described in the HL7 message
   * @param  serviceManager  the Hl7ServiceManager that builds the responses
   * @param  hl7Msg  the HL7 message holding the patient details
   * @returns  an HL7 response
   */
  public Hl7Message addPatient(Object serviceManager, Hl7Message hl7Msg)
  throws Hl7Exception
  {
    return addPatient(serviceManager, hl7Msg, false);
  }

  /**
   * Renders a numeric column value as an SQL number literal
   * @param  value  the numeric text (null gives NULL)
   * @returns  the literal text
   */
  private static String getNumericLiteral(String value)
  {
    if(value == null) return "NULL";
    // BigDecimal rejects text that is not a number by throwing NumberFormatException. That happens
    // before any statement runs, so the caller's catch turns it into a MessageException.
    // Plain-string form keeps a value such as "1E+3" from reaching the SQL in exponent form; it is
    // written as "1000".
    return new BigDecimal(value.trim()).toPlainString();
  }

}
