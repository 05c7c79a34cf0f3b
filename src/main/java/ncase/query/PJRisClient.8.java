package ncase.query;
import com.jaltetia.dicom.util.BasicStructuredReport;
import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Message;
import ncase.hl7.Hl7ServiceManager;
import ncase.tree.RisListModel;
import ncase.util.DicomDict;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.NHSNumber;

public class PJRisClient extends SQLListModel implements RisListModel, EventRecorder {

    //process an HL7 report message: check patient, service and order details,
    //then save the observations of each order as a structured report
    public Hl7Message addReport(Object oParent, Hl7Message oHl7) throws Hl7Exception {
        // The caller must be an Hl7ServiceManager, since its responses and remote connection are
        // used throughout.
        Hl7ServiceManager oMan = (Hl7ServiceManager) oParent;
        // The OK reply is prepared up front and returned only when every order has gone through
        // without an error return.
        Hl7Message oResp = oMan.getProcessOkResponse(oHl7);
        boolean bTakeAction = NCaseUI.getBoolean("ris.process.oru",true);

        String callingAE = oHl7.getCallingAE();
        String facApp = "RIS.REPORTS";

        //date
        String strDate = oHl7.getString("MSH", 7);
        String strTime = "0";
        // MSH-7 is split after its first 8 characters. The date keeps those 8, and the time takes
        // the rest, so a 14-character stamp gives a 6-character time. A value of 8 characters or
        // fewer leaves the time as "0".
        if (strDate.length() > 8) {
            strTime = strDate.substring(8);
            strDate = strDate.substring(0, 8);
        }

        String patientId = getPatientId(oHl7);

        if (patientId.length() == 0) {
            NCaseUI.trace("PJRisClient", "add report with no Patient ID <"+oHl7.getInstancePath()+">", 2);
            return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">No Patient ID");
        }

        //add patient if necessary
        Hdr oPatDets = getPatientDetails(oHl7);

        try {
            // Patient states are -1 unknown, 0 identical, 1 conflicting (rejected) and 2 different
            // but amendable. Any other value passes through without action.
            int nPatState = checkPatientConflict(oPatDets);

            // If adding is permitted but ris.process.oru is false, the patient is not added, and
            // processing continues so the message can still be validated.
            if (nPatState == -1) {
                //add patient if permitted to.
                if (getTakeAction("reportaddp", oHl7.getCallingFacApp(), facApp, oHl7.getMessageClass())) {
                    //add a report can still be parsed if patient is undefined
                    if (bTakeAction) {
                        addPatient(oMan, oHl7, true);

                        //now record an event
                        addEvent(strDate, strTime, "NEWP,"+oHl7.getMessageClass(),
                                "Add Report (Patient Unknown) from HL7 message", "NEWP",
                                oPatDets.getString("[0x0008][0x1070]","BROKER") ,
                                oMan.getRemoteConnection(), //hl7 connection
                                oPatDets.getString("[0x0010][0x0010]", ""), //patient name as recorded in HL7
                                oPatDets.getString("[0x0010][0x0020]", ""), //patient id as recorded in HL7
                                oPatDets.getString("[0x0010][0x0030]", "0"), //patient dob as recorded in HL7
                                "", "", "", "", "", "",
                                callingAE, facApp, oHl7.getInstancePath() + "");
                    }
                } else {
                    //log
                    NCaseUI.trace("PJRisClient", "add report for unregistered Patient ID <"+oHl7.getInstancePath()+">", 2);
                    return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Patient Not Registered[" + patientId + "]");
                }
            } else if (nPatState == 0) {
                //OK patient matches existing details
            } else if (nPatState == 1) {
                //conflict in patient details
                NCaseUI.trace("PJRisClient", "addReport for conflicting Patient ID <"+oHl7.getInstancePath()+">", 2);

                //give more details in response message if allowed
                if (NCaseUI.getBoolean("HL7.detailedConflictResponse[" + callingAE + "]", false)) {
                    String details = getConflictDetails(oPatDets);
                    return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">" + " Patient Does not match our details[" + patientId + "]\n" + details);
                } else {
                    // Conflict details are only echoed back to callers enabled per calling AE,
                    // since the detailed reply exposes our stored details.
                    return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Patient Does not match our details[" + patientId + "]");
                }
            } else if (nPatState == 2) {
                //allow patient to be modified if configured to do so
                if (getTakeAction("reportammendp", oHl7.getCallingFacApp(), facApp, oHl7.getMessageClass())) {
                    if (bTakeAction) {
                        updatePatient(oMan, oHl7);
                    }
                } else {
                    //no change permitted !!!
                    System.out.println("PJRisClient (report) patient " + patientId + " has different details");
                }
            }
        } catch (Exception oError) {
            //log a warning and reject the message
            NCaseUI.trace("PJRisClient", "add report - no check possible for Patient ID[" + patientId + "] <"+oHl7.getInstancePath()+">:" + oError, 2);
            return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Patient Identity could not be checked[" + patientId + "]:" + oError);
        }

        //maybe enforce site code
        if (NCaseUI.getBoolean("RIS.RejectIfMissingSiteCode", false)) {
            String strCode = oHl7.getString("PV1", 3);
            // An empty or absent PV1-3 rejects the message, but only when
            // RIS.RejectIfMissingSiteCode is set.
            if ("".equals(strCode) || strCode == null) {
                //log
                NCaseUI.trace("PJRisClient", "add report with no Site Code <"+oHl7.getInstancePath()+">", 2);
                return oMan.getErrorResponse(oHl7, "Report message contains no site code (PV1-3)");
            }
        }

        //check vital components exist
        if (!oHl7.containsSegment("OBR")) {
            //log
            NCaseUI.trace("PJRisClient", "add report with no OBR <"+oHl7.getInstancePath()+">", 2);
            return oMan.getErrorResponse(oHl7, "Report message contains no exam details (OBR)");
        }
        if (!oHl7.containsSegment("OBX")) {
            //log
            NCaseUI.trace("PJRisClient", "add report with no OBX <"+oHl7.getInstancePath()+">", 2);
            return oMan.getErrorResponse(oHl7, "Report message contains no observation (OBX)");
        }


        int nOrdCount = oHl7.getSegmentRepeatCount("OBR");
        //batch of exam details ?
        int nBaseObsNum = 0;
        // Batches are only traced when they will actually be processed.
        if (nOrdCount > 1 && bTakeAction) {
            NCaseUI.trace("PJRisClient", "processReport - found Batch of " + nOrdCount + " in + "+oHl7.getInstancePath(), 99);
        }

        // When ris.process.oru is false, the message is still fully validated (patient, site code,
        // OBR and OBX) and acknowledged as OK, but no order, service or report is written. Patient
        // handling above also skips its writes in this mode.
        if (!bTakeAction) {
            return oResp;
        }

        // Each OBR is handled as its own order. An error return partway through a batch leaves the
        // orders already processed in place, because earlier iterations have already saved.
        for (int nOrdNum = 0; nOrdNum < nOrdCount; nOrdNum++) {

            String notes = "";
            // The order number passed to addOrder and updateOrder is always empty here.
            String strOrdNum = "";

            //identify Service applicable to all Observation in this Order
            String strService = oHl7.getComponent(nOrdNum, "OBR", 24, 0, 0);
            String strEntityId = oHl7.getComponent(nOrdNum, "OBR", 24, 0, 1);
            String modality = getServiceModalities(strService);

            // The service check runs only when OBR-24 carries an entity id. Otherwise notes stays
            // empty and strEntityId is passed on blank.
            if (strEntityId.trim().length() > 0) {
                int nServState = checkEntityConflict(strEntityId, getTargetDescription(strEntityId), getTargetLocation(strEntityId), getTargetOrg(strEntityId),
                    getTargetAES(strEntityId), modality);

                // Failing to register a new service is only logged, so the report is still stored
                // against the order.
                if (nServState == -1) {
                    try {
                        addEntity("HL7ServiceID", strEntityId, getTargetDescription(strEntityId), getTargetOrg(strEntityId), "", getTargetAES(strEntityId),
                            modality);

                        //write to application log
                        addEvent(strDate, strTime, "NEWS,"+oHl7.getMessageClass(),
                                "Add Report (Service Unknown) in HL7 message[" + strEntityId + "]",
                                "NEWS=" + strEntityId + "/" + strService,
                                oPatDets.getString("[0x0008][0x1070]","BROKER") ,
                                oMan.getRemoteConnection(), //hl7 connection
                                oPatDets.getString("[0x0010][0x0010]", ""), //patient name as recorded in HL7
                                oPatDets.getString("[0x0010][0x0020]", ""), //patient id as recorded in HL7
                                oPatDets.getString("[0x0010][0x0030]", "0"), //patient dob as recorded in HL7
                                "", "", "", "", "", "",
                                callingAE, facApp, oHl7.getInstancePath() + "");
                    } catch (Exception oError) {
                        //log warning message
                        NCaseUI.trace("PJRisClient", "addReport - new service identity " + strEntityId + " Modalities=" + modality + " Could not be added:" + oError, 2);
                    }
                } else if (nServState == 0) {
                    //OK service matches existing details
                } else if (nServState == 1) {
                    //conflict in service details - just log it
                    NCaseUI.trace("PJRisClient", "addReport - change of service identity " + strEntityId + " with Modalities=" + modality, 3);

                } else {
                    NCaseUI.trace("PJRisClient", "addReport - service identity " + strEntityId + " with Modalities=" + modality + " now has associated data", 99);
                }

                //requesting service of the entity
                Hdr oEntDets = getEntityDetails(strEntityId);
                notes = oEntDets.getString("[0x0032][0x1021]", "");
            }

            Hdr oObrDets = null;
            //process the OBR to pick up key info
            try {
                // A parse failure of this OBR aborts the rest of the batch with an error reply.
                oObrDets = parseObservationRequest(nOrdNum, oHl7, "");
            } catch (Exception oError) {
                //log warning message
                NCaseUI.trace("PJRisClient", "add report Failed: " + oError + " <"+oHl7.getInstancePath()+">", 2);
                return oMan.getErrorResponse(oHl7, "Report message parse Error=" + oError);
            }

            String accessionNum = oObrDets.getString("[0x0008][0x0050]", "");

            // Order states mirror the patient ones: -1 unknown (added as REPORTED), 0 identical, 1
            // conflicting, and anything else differing. The last two are updated only when
            // reportammendo is permitted.
            int nState = checkOrderConflict(oObrDets);

            //process the order information for issues
            if (nState == -1) {
                //unknown order - add it
                NCaseUI.trace("PJRisClient", "Add Report - Order=" + accessionNum + " is Unknown <"+oHl7.getInstancePath()+">", 3);
                try {

                    addOrder(accessionNum, facApp, callingAE, patientId,
                            oObrDets.getString("[0x0008][0x0020]", "0"),
                            oObrDets.getString("[0x0008][0x0030]", "0"),
                            oObrDets.getString("Referrer Code", ""),
                            oObrDets.getString("[0x0040][0x2004]", "0"),
                            oObrDets.getString("[0x0032][0x0032]", "0"),
                            oObrDets.getString("[0x0020][0x0010]", "0"),
                            oObrDets.getString("[0x0040][0x1001]", ""),
                            oObrDets.getString("[0x0008][0x0080]", ""),
                            oMan.getRemoteConnection(),
                            oObrDets.getString("[0x0008][0x1048]", ""),
                            oObrDets.getString("[0x0040][0x2008]", ""),
                            modality,
                            notes,
                            strEntityId,
                            "REPORTED",
                            oObrDets.getString("[0x0032][0x4000]", ""),
                            strOrdNum);

                    //write to application log
                    addEvent(strDate, strTime, "RR,"+oHl7.getMessageClass(),
                            "Referenced Order from HL7 report message",
                            oObrDets.getString("[0x0032][0x000a]", "REPORTED"),
                            oObrDets.getString("[0x0008][0x1070]", "BROKER"),
                            oMan.getRemoteConnection(), //connection
                            oPatDets.getString("[0x0010][0x0010]", ""), //patient name as recorded in HL7
                            oPatDets.getString("[0x0010][0x0020]", ""), //patient id as recorded in HL7
                            oPatDets.getString("[0x0010][0x0030]", "0"), //patient dob as recorded in HL7
                            oObrDets.getString("[0x0008][0x0080]", ""),
                            accessionNum,
                            oObrDets.getString("[0x0020][0x0010]", "0"),
                            "", "", "",
                            callingAE, facApp, oHl7.getInstancePath() + "");

                } catch (Exception oError) {
                    //log
                    NCaseUI.trace("PJRisClient", "add report - add order failed <"+oHl7.getInstancePath()+">:" + oError, 2);
                    return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">add order[" + patientId + "," + accessionNum + "]:" + oError);
                }
            } else if (nState == 0) {
                //OK order has identical details
            } else {
                //record exists but needs changing ?
                if (nState == 1) {
                    NCaseUI.trace("PJRisClient", "add report - Conflicting order details <"+oHl7.getInstancePath()+">", 2);

                    //allow exam to be modified ?
                    if (getTakeAction("reportammendo", oHl7.getCallingFacApp(), facApp, oHl7.getMessageClass())) {
                        try {
                            updateOrder(accessionNum, facApp, callingAE,
                                    patientId,
                                    oObrDets.getString("[0x0008][0x0020]", "0"),
                                    oObrDets.getString("[0x0008][0x0030]", "0"),
                                    oObrDets.getString("Referrer Code", ""),
                                    oObrDets.getString("[0x0040][0x2004]", "0"),
                                    oObrDets.getString("[0x0032][0x0032]", "0"),
                                    oObrDets.getString("[0x0020][0x0010]", "0"),
                                    oObrDets.getString("[0x0040][0x1001]", ""),
                                    oObrDets.getString("[0x0008][0x0080]", ""),
                                    oMan.getRemoteConnection(),
                                    oObrDets.getString("[0x0008][0x1048]", ""),
                                    oObrDets.getString("[0x0040][0x2008]", ""),
                                    modality,
                                    notes,
                                    strEntityId,
                                    "REPORTED",
                                    oObrDets.getString("[0x0032][0x4000]", ""),
                                    strOrdNum, null);

                            addEvent(strDate, strTime, "XO,"+oHl7.getMessageClass(),
                                    "Replace Referenced Order in HL7 report message",
                                    oObrDets.getString("[0x0032][0x000a]", "REPORTED"),
                                    oObrDets.getString("[0x0008][0x1070]", "BROKER"),
                                    oMan.getRemoteConnection(), //connection
                                    oPatDets.getString("[0x0010][0x0010]", ""), //patient name as recorded in HL7
                                    oPatDets.getString("[0x0010][0x0020]", ""), //patient id as recorded in HL7
                                    oPatDets.getString("[0x0010][0x0030]", "0"), //patient dob as recorded in HL7
                                    oObrDets.getString("[0x0008][0x0080]", ""),
                                    accessionNum,
                                    oObrDets.getString("[0x0020][0x0010]", "0"),
                                    "", "", "",
                                    callingAE, facApp, oHl7.getInstancePath() + "");
                        } catch (Exception oError) {
                            //log
                            NCaseUI.trace("PJRisClient", "add report - Replace order details failed:" + oError + " <"+oHl7.getInstancePath()+">", 2);
                            return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Replace exam details[" + patientId + "," + accessionNum + "] Failed:" + oError);
                        }
                    } else {
                        // When amendment is not permitted, only the status is moved to REPORTED. A
                        // failure here is logged and the report is still saved.
                        try {
                            //at least change the status to "REPORTED" so as to make a start on this thing
                            setOrderStatus(accessionNum, facApp, callingAE,
                                    "REPORTED");
                        } catch (Exception oError) {
                            //log
                            NCaseUI.trace("PJRisClient", "add report - Update order status failed:" + oError + " <"+oHl7.getInstancePath()+">", 2);

                        }
                    }
                } else {
                    //just allow to be modified if permitted
                    if (getTakeAction("reportammendo", oHl7.getCallingFacApp(), facApp, oHl7.getMessageClass())) {
                        try {
                            updateOrder(accessionNum, facApp, callingAE,
                                    patientId,
                                    oObrDets.getString("[0x0008][0x0020]", "0"),
                                    oObrDets.getString("[0x0008][0x0030]", "0"),
                                    oObrDets.getString("Referrer Code", ""),
                                    oObrDets.getString("[0x0040][0x2004]", "0"),
                                    oObrDets.getString("[0x0032][0x0032]", "0"),
                                    oObrDets.getString("[0x0020][0x0010]", "0"),
                                    oObrDets.getString("[0x0040][0x1001]", ""),
                                    oObrDets.getString("[0x0008][0x0080]", ""),
                                    oMan.getRemoteConnection(),
                                    oObrDets.getString("[0x0008][0x1048]", ""),
                                    oObrDets.getString("[0x0040][0x2008]", ""),
                                    modality,
                                    notes,
                                    strEntityId,
                                    "REPORTED",
                                    oObrDets.getString("[0x0032][0x4000]", ""),
                                    strOrdNum, null);

                            addEvent(strDate, strTime, "RO,"+oHl7.getMessageClass(),
                                    "Change Referenced Order in HL7 report message",
                                    oObrDets.getString("[0x0032][0x000a]", "REPORTED"),
                                    oObrDets.getString("[0x0008][0x1070]", "BROKER"),
                                    oMan.getRemoteConnection(), //connection
                                    oPatDets.getString("[0x0010][0x0010]", ""), //patient name as recorded in HL7
                                    oPatDets.getString("[0x0010][0x0020]", ""), //patient id as recorded in HL7
                                    oPatDets.getString("[0x0010][0x0030]", "0"), //patient dob as recorded in HL7
                                    oObrDets.getString("[0x0008][0x0080]", ""),
                                    accessionNum,
                                    oObrDets.getString("[0x0020][0x0010]", "0"),
                                    "", "", "",
                                    callingAE, facApp, oHl7.getInstancePath() + "");
                        } catch (Exception oError) {
                            //log
                            NCaseUI.trace("PJRisClient", "add report - Change order details failed:" + oError + " <"+oHl7.getInstancePath()+">", 2);
                            return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Change exam details[" + patientId + "," + accessionNum + "] Failed:" + oError);
                        }
                    } else {
                        try {
                            //at least change the status to "REPORTED" so as to make a start on this thing
                            setOrderStatus(accessionNum, facApp, callingAE,
                                    "REPORTED");

                        } catch (Exception oError) {
                            //log
                            NCaseUI.trace("PJRisClient", "add report - Update order status failed:" + oError + " <"+oHl7.getInstancePath()+">", 2);
                        }
                    }
                }
            }

            //find the studies for this accession number
            String studyUids[] = listStudiesWithAccessionNum(patientId, accessionNum);
            // Studies are looked up in order: images with this accession, then orders with it,
            // then a generated UID built from patient id and accession. That way a report always
            // has a study to attach to.
            if (studyUids == null || studyUids.length < 1) {
                NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - No Images for <"+oHl7.getInstancePath()+"> Acc=" + accessionNum, 3);
                //fall back to orders with this accession number
                studyUids = listOrdersWithAccessionNum(patientId, accessionNum);
                if (studyUids == null || studyUids.length < 1) {
                    NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - No study for <"+oHl7.getInstancePath()+"> Acc=" + accessionNum, 3);
                    //create a report - but pick a uid for it
                    studyUids = new String[1];
                    studyUids[0] = DicomDict.uniqueInstanceID(patientId + "+" + accessionNum);
                }
            } else if (studyUids.length > 5) {
                NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - Too Many studies for <"+oHl7.getInstancePath()+"> Acc=" + accessionNum + " study count=" + studyUids.length, 3);
                //create a report - but pick a uid for it
                studyUids = new String[1];
                studyUids[0] = DicomDict.uniqueInstanceID(patientId + "+" + accessionNum);
            }

            int nReportCount = oHl7.getObservationSegmentCount(nOrdNum, "OBX");

            //copy useful info from order
            oPatDets.copy(oObrDets);
            BasicStructuredReport oReport = new BasicStructuredReport(oPatDets);
            oReport.put("[0x0008][0x0070]", "Pukka-J");
            oReport.put("[0x0018][0x1020]", NCaseUI.getVersion());
            String strDescription = NCaseUI.getTranslation("Structured Report");

            // With exactly one observation, its OBX-3 text becomes the series description. Several
            // observations keep the translated generic title.
            if (nReportCount == 1) { //use the observation name as description if only one report
                String strCode = oHl7.getComponent(0, "OBX", 3, 0, 1);
                if (strCode.trim().length() > 0) {
                    strDescription = strCode;
                }
            }
            oReport.put("[0x0008][0x103e]", strDescription);

            String strBodyPart = "";

            // A body part is only looked up when there is a single observation. An unmapped
            // procedure leaves it empty and is traced.
            if (nReportCount == 1) {
                String sProc = oHl7.getComponent(0, "OBX", 3, 0, 0);
                if (sProc.trim().length() > 0) {
                    strBodyPart = getBodyPartForProcedure(sProc);
                    if (strBodyPart == null || strBodyPart.trim().length() < 1) {
                        strBodyPart = "";
                        NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - No bodypart for " + sProc + " <"+oHl7.getInstancePath()+"> Acc=" + accessionNum, 3);
                    }
                }
            }
            oReport.put("[0x0018][0x0015]", strBodyPart);

            //Institution Name lookup
            String sLocation = oObrDets.getString("[0x0032][0x1020]");
            if (sLocation.length() > 0) {
                NCaseUI.trace("PJRisClient", "addReport no institution lookup for <" + sLocation + "> in "+oHl7.getInstancePath(), 3);
            }

            // The institution name and address always come from local settings. The order's
            // location is only traced, not looked up.
            String sInstName = NCaseUI.getLocalInstitutionName(); //local default
            oReport.put("[0x0008][0x0080]", sInstName);
            oReport.put("[0x0008][0x0081]", NCaseUI.getLocalInstitutionAddress());
            oReport.setReporter(oObrDets.getString("[0x0008][0x1060]"),
                    sInstName);
            oReport.put("[0x4008][0x010a]", oObrDets.getString("[0x4008][0x010a]", ""));

            // If no value was supplied, the patient id is stored as the NHS number, but only if it
            // passes NHSNumber validation. This applies in GB or when nhs.number.mandatory is set.
            if (oPatDets.getString("[0x0010][0x1000]", "").trim().length() < 1)  {
                if (NCaseUI.isGB() || NCaseUI.getBoolean("nhs.number.mandatory")) {
                    //use the patient id as NHS number if it validates as one
                    String strNHS = oPatDets.getString("[0x0010][0x0020]", "");
                    try {
                        new NHSNumber(strNHS);
                        oReport.put("[0x0010][0x1000]", strNHS);
                    } catch (Exception oError) {
                        //not an NHS number - do not store it
                    }
                }
            }

            NCaseUI.trace("PJRisClient", "addReport no Referrer lookup for <" + accessionNum + "> in "+oHl7.getInstancePath(), 3);

            oReport.put("[0x300e][0x0002]", oObrDets.getString("[0x0038][0x0008]"));
            oReport.put("[0x0008][0x0021]", oObrDets.getString("[0x0032][0x0034]"));
            oReport.put("[0x0008][0x0031]", oObrDets.getString("[0x0032][0x0035]"));

            //date and time regardless of report transaction/format
            oReport.put("[0x0008][0x0023]",oHl7.getMessageDate());
            oReport.put("[0x0008][0x0033]",oHl7.getMessageTime());

            //major HL7 specific processing for Report
            String sBody = "";
            boolean gotBody = false;
            for (int nRep = 0; nRep < nReportCount; nRep++) {
                Hdr oBodyDets = parseReport(nBaseObsNum + nRep, oHl7);
                String conc = getSRConceptFromOBXHeading(oBodyDets.getString("[0x0009][0x5051]"));
                //notes/contents
                String notes2 = oBodyDets.getString("[0x0009][0x5052]");
                // An empty observation adds only a newline to the plain text. It adds no report
                // body item and does not count as content.
                if (notes2 == null || notes2.trim().length() < 1) {
                    sBody += "\n";
                } else {
                    sBody += "\n" + notes2;
                    oReport.addReportBody(conc, notes2);
                    gotBody = true;
                }
            }
            //have processed all OBX segments in this order

            //only save a report if some observation had content
            if (gotBody) {
                //also place text of reports in this datatype for conversion etc
                oReport.put("[0x0020][0x4000]", sBody);

                // A save failure returns an error for the whole message. Reports saved for earlier
                // orders in the batch remain.
                try {
                    //save the report
                    saveStructuredReport(oReport, callingAE, facApp, studyUids);
                } catch (Exception oError) {
                    NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - " + oError + " <"+oHl7.getInstancePath()+"> Acc=" + accessionNum, 2);
                    return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Failed to save report[" + patientId + "," + accessionNum + "] " + oError);
                }
            } else {
                NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - No Report content in <"+oHl7.getInstancePath()+"> Acc=" + accessionNum, 3);
            }

            // The OBX index runs across the whole message, so each order's observations start
            // after those of the earlier orders. For example, with 3 OBX in the first OBR and 2 in
            // the second, the second order reads OBX 3 and 4.
            nBaseObsNum += nReportCount;
        }

        return oResp;
    }

}
