package ncase.query;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Date;
import ncase.dicom.DicomFileEditor;
import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Message;
import ncase.hl7.Hl7ServiceManager;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.MessageException;
import ncase.util.NCaseUI;
import ncase.util.NHSNumber;

//
// RisClient implementation for the PJ RIS
//
public class PJRisClient extends SQLListModel
implements RisListModel, EventRecorder {

    public Hl7Message addPatient(Object service, Hl7Message message, boolean checked) throws Hl7Exception {
        //
        // Register a patient from an HL7 message
        //
        String aet = message.getCallingAE();
        String calledAet = message.getCalledAE();
        //
        // Get the full details so that we can check if we have already done
        // the patient or if we need to create a full patient record
        //
        Hdr details = (Hdr)getPatientDetails(message);
        details.put("[0x0010][0x4000]", getAllNotes(message)); 
        
        // Get the patients new ID or one to use for our RIS
        String id = getPatientId(message);
        // With no ID in the message a new one is generated, and the conflict check is skipped
        // because there is nothing to compare.
        if (id.length() == 0) {
            // We must generate an ID
            id = getNextPatId();
        } else if(!checked){
            //
            // An ID in the message, check for Patient conflicts to detect twin issues
            //
            try {
                // The result drives the flow: -1 means unknown and the patient is registered; 0
                // means already present and nothing is done; 1 means a conflict, which updates
                // only if "updateexisting" is allowed and otherwise rejects; 2 means the patient
                // is known and is updated. Any other value falls through to registration.
                int exists = checkPatientConflict(details);
                switch (exists) {
                    case -1: {
                        // Unknown
                        break;
                    }
                    case 0: {
                        //
                        // We already have patient details, carry on regardless
                        //
                        NCaseUI.trace("PJRisClient", "addPatient already added "+
                                       id+" <"+message.getInstancePath()+">", 3);
                        return ((Hl7ServiceManager)service).getProcessOkResponse(message);
                    }
                    case 1: {
                        // Cannot live with it, action depends on use
                        NCaseUI.trace("PJRisClient", "register Patient with conflicting ID <"+
                                       message.getInstancePath()+">", 2);
                        //
                        // We cannot register this ID, try to update the existing details if that is allowed
                        //
                        if(getTakeAction("updateexisting", message.getCallingFacApp(), calledAet, message.getMessageClass())) {
                            // Passing checked=true stops updatePatient from running the conflict
                            // check again, which could otherwise route it back into addPatient.
                            updatePatient(service, message, true);
                            return ((Hl7ServiceManager)service).getProcessOkResponse(message);
                        } 
                        return ((Hl7ServiceManager)service).getErrorResponse(message,
                                "PJRisClient addPatient<"+aet+
                                ">Patient Does not match our details["+id+"]");
                    }
                    case 2: {
                        // Update
                        NCaseUI.trace("PJRisClient", "addPatient already added (updating) "+
                                       id+" <"+message.getInstancePath()+">", 3);
                        updatePatient(service, message, true);
                        return ((Hl7ServiceManager)service).getProcessOkResponse(message);
                    }
                }
            } catch (Exception e) {
                NCaseUI.trace("PJRisClient", "addPatient - no check possible for Patient ID <"+
                               message.getInstancePath()+">:"+e, 2);
                return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient addPatient<"+aet+
                        ">Patient Identity could not be checked["+id+"]:"+e);
            }
        }
        // The chosen ID, whether from the message or generated, is written into the details before
        // registering.
        details.put("[0x0010][0x0020]", id);
        //
        // We are ready to add the patient
        //
        String newID;
        String timeOfEvent;
        //
        // Need to catch errors and pass correct error response back
        //
        try {
            newID = registerPatient(calledAet, aet, id, 
                details.getString("[0x0010][0x1000]",""), 
                details.getString("[0x0010][0x0010]",""), 
                details.getString("[0x0010][0x0030]",""), 
                details.getString("[0x0010][0x0040]",""), 
                details.getString("POSTCODE",""), 
                details.getString("[0x0010][0x2154]",""), 
                details.getString("[0x0010][0x1040]",""), 
                details.getString("[0x0010][0x1001]",""),
                details.getString("[0x0010][0x4000]",""));
            timeOfEvent = message.getString("MSH", 7);
            // MSH-7 holds the message date/time as digits; the first 8 are the date and up to 6
            // more the time. For example "20240315143022.5" gives date "20240315" and hours
            // "143022"; a date-only value leaves hours as "0".
            String hours="0"; // Zero
            if (timeOfEvent.length() > 8) {
                hours = timeOfEvent.substring(8);
                if (hours.length() > 6) hours = hours.substring(0, 6);
                timeOfEvent = timeOfEvent.substring(0, 8);
            }
            // Failures in event recording share the registration catch, so an error response can
            // be sent even though the patient was already registered.
            addEvent(timeOfEvent, hours, "REGP,"+message.getMessageClass(),
                 "Register Patient from HL7 message", "REGP",
                 details.getString("[0x0008][0x1070]", "BROKER"),
                 ((Hl7ServiceManager)service).getRemoteConnection(),
                 details.getString("[0x0010][0x0010]",""),
                 newID, 
                 details.getString("[0x0010][0x0030]",""), 
                 details.getString("[0x0008][0x0080]",""),
                 "", "", "", "", "",
                 aet, calledAet, message.getInstancePath()+"");
        } catch (Exception e) {
             NCaseUI.trace("PJRisClient", "registerPatient Exception:"+e, 2);
             return ((Hl7ServiceManager)service).getErrorResponse(message,
                    "PJRisClient register patient Exception:"+e);
        }
        return ((Hl7ServiceManager)service).getProcessOkResponse(message);
    }

    //
    // Update with checking for conflicts
    //
    public Hl7Message updatePatient(Object service, Hl7Message message) throws Hl7Exception {
        return updatePatient(service, message, false);
    }

    public Hl7Message updatePatient(Object service, Hl7Message message, boolean checked) throws Hl7Exception {

        String aet = message.getCallingAE();
        String calledAet = message.getCalledAE();
        String eventType = message.getEventType();
        Hdr details = (Hdr)getPatientDetails(message);
        details.put("[0x0010][0x4000]", getAllNotes(message)); 
        
        String id = getPatientId(message);
        if (id.length() == 0) {
            NCaseUI.trace("PJRisClient", "updatePatient with no ID! <"+
                           message.getInstancePath()+">", 2);
            return ((Hl7ServiceManager)service).getErrorResponse(message,
                    "PJRisClient update patient with no id");
        }
        // Callers coming from addPatient pass checked=true because the conflict check has already
        // been run there.
        if (!checked) {
            //
            // An ID check for Patient conflicts to detect twin issues
            //
            try {
                int exists = checkPatientConflict(details);
                switch (exists) {
                    case -1: {
                        // Unknown, we have not seen this one
                        NCaseUI.trace("PJRisClient", "updatePatient unknown patient "+
                                       id+" <"+message.getInstancePath()+">", 3);
                        //
                        // If we are permissive then add the patient
                        // and continue with the update
                        //
                        if(getTakeAction("updateaddp", message.getCallingFacApp(), calledAet, message.getMessageClass())) {
                            // Passing checked=true skips the conflict check in addPatient, because
                            // that check would find the same unknown patient and could loop
                            // between the two methods.
                            addPatient(service, message, true);
                            // For an A10 arrival the patient is also attended so their workitems
                            // move to the worklist, just as for a known patient.
                            if ("A10".equals(eventType)) {
                                NCaseUI.trace("PJRisClient", "updatePatient unknown patient has arrived "+
                                               id+" <"+message.getInstancePath()+">", 3);
                                attendPatient(service, id, details, message);
                            }
                            return ((Hl7ServiceManager)service).getProcessOkResponse(message);
                        }
                        //
                        // Otherwise reject the message
                        // 
                        return ((Hl7ServiceManager)service).getErrorResponse(message,
                                "PJRisClient updatePatient<"+aet+
                                ">Patient does not exist["+id+"]");
                    }
                    // A known patient on a non-A10 event breaks out and falls through to the
                    // update below; only A10 returns early after attending.
                    case 0: {
                        //
                        // We already have patient details, pass an arrival on to the worklist
                        //
                        if ("A10".equals(eventType)) {
                            //
                            // Must attend the patient to move workitems to worklist
                            //
                            try {
                                attendPatient(service, id, details, message);
                            } catch (Exception e) {
                                return ((Hl7ServiceManager)service).getErrorResponse(message,
                                        "PJRisClient attend Patient<"+aet+
                                        "> ID["+id+"] failed:"+e);
                            } 
                            return ((Hl7ServiceManager)service).getProcessOkResponse(message);
                        } else {
                            //
                            // Carry on with the update
                            //
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                NCaseUI.trace("PJRisClient", "updatePatient - no check possible for Patient ID <"+
                            message.getInstancePath()+">:"+e, 2);
                return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient updatePatient<"+aet+
                        ">Patient Identity could not be checked["+id+"]:"+e);
            }
        } // end of checked
         
        //
        // We know the patient
        //
        if ("A10".equals(eventType)) {
            // Something has ARRIVED
            try {
            updatePatient(calledAet, aet, id, 
                details.getString("[0x0010][0x1000]",""), 
                details.getString("[0x0010][0x0010]",""), 
                details.getString("[0x0010][0x0030]",""), 
                details.getString("[0x0010][0x0040]",""), 
                details.getString("POSTCODE",""), 
                details.getString("[0x0010][0x2154]",""), 
                details.getString("[0x0010][0x1040]",""), 
                details.getString("[0x0010][0x1001]",""),
                details.getString("[0x0010][0x4000]",""));
            } catch (Exception e) {
                 NCaseUI.trace("PJRisClient", "updatePatient Exception:"+e, 2);
                 return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient update patient Exception:"+e);
            }
            try {
                attendPatient(service, id, details, message);
            } catch (Exception e) {
                return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient attend Patient<"+aet+
                        "> ID["+id+"] failed:"+e);
            }
        } else if ("A08".equals(eventType)) {
            //
            Hdr oldDetails = null;
            try {
                oldDetails = getPatientDetails(id); 
            } catch (Exception e) {
                    NCaseUI.trace("PJRisClient", "updatePatient no Old Values:"+e, 2);
                    return ((Hl7ServiceManager)service).getErrorResponse(message,
                            "PJRisClient update Patient<"+aet+
                            "> ID["+id+"] failed to get old details:"+e);
            }
            // With no old details there is nothing to match in the files, so the edit is refused
            // rather than run blind.
            if ((oldDetails == null) || (oldDetails.size() <= 0)) {
                return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient update Patient<"+aet+
                        "> ID["+id+"] failed to get old details");
            }
            // Make sure that id was put back into the old details
            oldDetails.put("[0x0010][0x0020]", id);
            // Private group 0009 tags record who changed the files, how and when.
            details.put("[0x0009][0x0010]", "Pukka-J RIS");
            details.put("[0x0009][0x4001]", "HL7 update");
            details.put("[0x0009][0x4002]", details.getString("[0x0008][0x1070]", ""));
            details.put("[0x0009][0x4020]", DateUtil.today());
            details.put("[0x0009][0x4021]", DateUtil.currentTime());
            DicomFileEditor editor = new DicomFileEditor(details, oldDetails);
            editor.start();
            // The editor runs on its own thread but this method waits for it, so the reply is sent
            // only after editing ends; an interrupt stops the wait early and the method goes on
            // while the editor is still running.
            while (editor.isAlive()) {
                try {
                    Thread.sleep(1000); //loop until editor has finished
                } catch (Exception err) {
                    break;
                }
            }
            try {
                String timeOfEvent = message.getString("MSH", 7);
                // Same split of MSH-7 as in addPatient: the first 8 characters are the date, the
                // next up to 6 the time, and "0" when there is no time part.
                String hours="0"; // Zero
                if (timeOfEvent.length() > 8) {
                    hours = timeOfEvent.substring(8);
                    if (hours.length() > 6) hours = hours.substring(0, 6);
                    timeOfEvent = timeOfEvent.substring(0, 8);
                }
                addEvent(timeOfEvent, hours, "UPDATEP,"+message.getMessageClass(),
                     "Update "+id, "UPDATEP",
                     details.getString("[0x0008][0x1070]", "BROKER"),
                     ((Hl7ServiceManager)service).getRemoteConnection(),
                     details.getString("[0x0010][0x0010]",""),
                     id, "", "", "", "", "", "", "",
                     aet, calledAet, message.getInstancePath()+"");
            } catch (Exception e) {
                 // A failure to record the event is only traced; the update still returns an OK
                 // response.
                 NCaseUI.trace("PJRisClient", "updatePatient - ["+id+"] event not recorded:"+e, 2);
            }
        } else {
            // Any other event, a plain update of the patient details
            try {
            updatePatient(calledAet, aet, id, 
                details.getString("[0x0010][0x1000]",""), 
                details.getString("[0x0010][0x0010]",""), 
                details.getString("[0x0010][0x0030]",""), 
                details.getString("[0x0010][0x0040]",""), 
                details.getString("POSTCODE",""), 
                details.getString("[0x0010][0x2154]",""), 
                details.getString("[0x0010][0x1040]",""), 
                details.getString("[0x0010][0x1001]",""),
                details.getString("[0x0010][0x4000]",""));
            } catch (Exception e) {
                NCaseUI.trace("PJRisClient", "updatePatient Exception["+eventType+"]:"+e, 2);
                return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient update patient Exception["+eventType+"]:"+e);
            }
        }
        return ((Hl7ServiceManager)service).getProcessOkResponse(message);
    }
 
    public void updatePatient(Hdr details) throws MessageException {
        // Only a missing ID is rejected; an empty string passes on to the update.
        String id = details.getString("[0x0010][0x0020]");
        if (id == null) {
            throw new MessageException("PJRisClient: updatePatient with no ID");
        }
        //
        // In the UK put the NHS number into its standard form
        //
        if(NCaseUI.isGB()) {      
            String nhsnum = details.getString("[0x0010][0x1000]");
            try {
                details.put("[0x0010][0x1000]", (new NHSNumber(nhsnum)).getStandardForm());
            } catch (Exception err3) {
                // Can't reformat for some reason
            }
        }
        try {
        updatePatient("RIS", "CLIENT", id, 
            details.getString("[0x0010][0x1000]",""), 
            details.getString("[0x0010][0x0010]",""), 
            details.getString("[0x0010][0x0030]",""), 
            details.getString("[0x0010][0x0040]",""), 
            details.getString("POSTCODE",""), 
            details.getString("[0x0010][0x2154]",""), 
            details.getString("[0x0010][0x1040]",""), 
            details.getString("[0x0010][0x1001]",""),
            details.getString("[0x0010][0x4000]",""));
        } catch (Exception e) {
            throw new MessageException("PJRisClient.updatePatient(Hdr) Exception:"+e);
        }
    } 

    //
    // This takes the details in previous items of the interface and calls the full add method.
    // The accession number used is generated by this DB
    //
    public String addOrder(String station, String userid, String patient,
        String startdate, String starttime, String requester,
        String scheduled, String code, String reference, String desc,
        String body, String admitting, String symbol, String department, String priority, String physician,
        String consultant, String referrer, String notes, String messageType) throws MessageException {
        // Each call takes a fresh accession number from the database, so retrying the call creates
        // a second order rather than repeating the first.
        String accession = getNextAccession();
        return addOrder(accession, station, userid, patient, startdate, starttime, requester, scheduled,
                        code, reference, desc, body, admitting, symbol, department, priority, physician,
                        consultant, referrer, notes, messageType, getDurationOfProcedure(desc));
    }

    //
    // This takes the details in previous items of the interface and calls the full add method.
    // The accession number used is generated by this DB
    // It also allows a duration of the exam to be passed in
    //
    public String addOrder(String station, String userid, String patient,
        String startdate, String starttime, String requester,
        String scheduled, String code, String reference, String desc,
        String body, String admitting, String symbol, String department, String priority, String physician,
        String consultant, String referrer, String notes, String messageType, int durn_minutes) throws MessageException {
        String accession = getNextAccession();
        return addOrder(accession, station, userid, patient, startdate, starttime, requester, scheduled,
                        code, reference, desc, body, admitting, symbol, department, priority, physician,
                        consultant, referrer, notes, messageType, durn_minutes);
    }

    //
    // This takes the details in previous items of the interface and calls the full add method.
    // It does NOT guarantee that the accession number used is generated by this DB
    //
    public String addOrder(String accession,
        String station, String userid, String patient,
        String startdate, String starttime, String requester,
        String scheduled, String code, String reference, String desc,
        String body, String admitting, String symbol, String department, String priority, String physician,
        String consultant, String referrer, String notes, String messageType) throws MessageException {
        return addOrder(accession, station, userid, patient, startdate, starttime, requester, scheduled,
                        code, reference, desc, body, admitting, symbol, department, priority, physician,
                        consultant, referrer, notes, messageType, getDurationOfProcedure(desc));
    }

    //
    // This takes the details in previous items of the interface and calls the full add method.
    // It does not guarantee that the accession number used is generated by this DB
    // It also allows a duration of the exam to be passed in
    //
    public String addOrder(String accession,
        String station, String userid, String patient,
        String startdate, String starttime, String requester,
        String scheduled, String code, String reference, String desc,
        String body, String orderType, String urgency, String department, String priority, String physician,
        String consultant, String referrer, String notes, String messageType, int durn_minutes) throws MessageException {
        return addOrder(accession, station, userid, patient, startdate, starttime, requester, scheduled,
                        code, reference, desc, body, orderType, urgency, department, priority, physician,
                        consultant, referrer, notes, messageType, durn_minutes, null);
    }

    //
    // Adds the order to the OrderTable, truncating values that are too long
    //
    public String addOrder(String accession,
        String station, String userid, String patient,
        String startdate, String starttime, String requester,
        String scheduled, String code, String reference, String desc,
        String body, String orderType, String urgency, String department, String priority, String physician,
        String consultant, String referrer, String notes, String messageType, int durn_minutes, String uid) throws MessageException {
        Connection db = null;
        // A missing or malformed UID is replaced by one derived from patient and accession, so the
        // same patient and accession always yield the same instance UID.
        if (!DicomDict.isUID(uid)) {
            uid = DicomDict.uniqueInstanceID(patient+"+"+accession);
        }
        //
        // Do last ditch checks for lengths
        //
        if (station.length() > 16) {
            NCaseUI.trace("PJRisClient", "addOrder for "+station+
                          " (Group) will be truncated", 3);
            station = station.substring(0, 16);
        }
        if (userid.length() > 16) {
            NCaseUI.trace("PJRisClient", "addOrder for "+userid+
                          " (Owner) will be truncated", 3);
            userid = userid.substring(0, 16);
        }
        //
        // Ensure referral date is a number, otherwise 0
        //
         if((scheduled == null)||(scheduled.trim().length() < 1)) scheduled="0";
        else if (scheduled.length() > 8) scheduled = scheduled.substring(0, 8);
        try {
            Integer.parseInt(scheduled);
        } catch (Exception err3) {
            NCaseUI.trace("PJRisClient", "addOrder< accession="+accession+" > Bad referral Date="+scheduled,3);
            scheduled = "0";
        }
        //
        // Ensure scheduled date is a number, otherwise 0
        //
        if((startdate == null)||(startdate.trim().length() < 1)) startdate="0";
        else if (startdate.length() > 8) startdate = startdate.substring(0, 8);
        try {
            Integer.parseInt(startdate);
        } catch (Exception err4) {
            NCaseUI.trace("PJRisClient", "addOrder< accession="+accession+" > Bad study Date="+startdate, 3);
            startdate = "0";
        }
        //
        // Ensure scheduled time is a number, though it may be big
        //
        if((starttime == null)||(starttime.trim().length() < 1)) starttime="0";
        try {
            new Double(starttime);
        } catch (Exception err4) {
            NCaseUI.trace("PJRisClient", "addOrder< accession="+accession+" > Bad study Time="+starttime, 3);
            starttime = "0";
        }
        //
        // Ensure target name is not wayyy too long
        //
        if (consultant.length() > 24) {
            String truncedName = consultant.substring(0, 24);
            NCaseUI.trace("PJRisClient", "addOrder:Target Name truncated["+consultant+"] to "+truncedName, 3);
            consultant = truncedName;
        }
        //
        // Truncate the comments to 128 characters
        //
        String realNotes = (notes == null) ? "" : notes;
        if (realNotes.length() > 128) {
            NCaseUI.trace("PJRisClient", "addOrder:Comments truncated "+realNotes, 3);
            realNotes = realNotes.substring(0, 128);
        }

        try{
                db = openConnection();
                // A null connection returns null instead of the accession, so callers must treat
                // null as "not added" rather than expecting an exception.
                if (db == null) return null;
                Date arrivedDate=new Date(System.currentTimeMillis());
                String addedDate = NCaseUI.getNormalizedDate(arrivedDate);
                String addedTime = NCaseUI.getNormalizedTime(arrivedDate);
// Parameters are bound by position, so the order of the setString calls below must match the
// OrderTable column order exactly; adding or moving a column means changing both the placeholder
// count and the binding sequence.
String sqls = "INSERT into OrderTable Values("+                  
                "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
        // The exam duration column is optional: when usesExamDuration() is false the statement has
        // one fewer placeholder and the duration is never bound, so this test and the one at the
        // binding step must stay in step.
        if (usesExamDuration()) sqls +=
                ",?";
        sqls +=
                ",?"+
                ")";
PreparedStatement ss = db.prepareStatement(sqls);
try {
                   int p = 1;
                   ss.setString(p++, startdate);
                   ss.setString(p++, starttime);
                   ss.setString(p++, accession);
                   ss.setString(p++, reference);
                   ss.setString(p++, uid);
                   ss.setString(p++, requester);
                   ss.setString(p++, scheduled);
                   ss.setString(p++, department);
                   ss.setString(p++, urgency);
                   ss.setString(p++, code);
                   ss.setString(p++, addedDate);
                   ss.setString(p++, addedTime);
                   ss.setString(p++, userid);
                   ss.setString(p++, station);
                   ss.setString(p++, referrer);
                   ss.setString(p++, patient);
                   ss.setString(p++, priority);
                   ss.setString(p++, orderType);
                   ss.setString(p++, physician);
                   ss.setString(p++, consultant);
                   ss.setString(p++, desc);
                   ss.setString(p++, body);
                   ss.setString(p++, realNotes);
                   // Same test as when building the SQL; binding the duration without its
                   // placeholder, or skipping it with the placeholder present, shifts messageType
                   // and the insert fails.
                   if (usesExamDuration()) ss.setInt(p++, durn_minutes);
                   ss.setString(p++, messageType);
                   ss.executeUpdate();
        } catch (Exception ee) {
                NCaseUI.trace("PJRisClient", "addOrder:"+ee+
                              " ["+sqls+"]", 2);
            // The exception is rethrown so the outer handler closes the connection and wraps it in
            // a MessageException; the statement is not closed on this path.
            throw ee;
        }
                try {ss.close();} catch (Exception e) {}
        } catch (Exception e) { try{db.close();} catch(Exception e2) {} 
                throw new MessageException("PJRisClient addOrder:"+e);}
        try{db.close();} catch(Exception e) {}
        return accession;
    }
}
