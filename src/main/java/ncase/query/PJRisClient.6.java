package ncase.query;
import java.util.Vector;
import ncase.hl7.Hl7Dict;
import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Field;
import ncase.hl7.Hl7Message;
import ncase.hl7.Hl7ServiceManager;
import ncase.tree.RisListModel;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.MessageException;
import ncase.util.NCaseUI;

/*
* PJRisClient provides an application interface to interface
* applications (or child objects) that can be used directly by a gui,
* or a Web Services or other external interface.
*/
public class PJRisClient extends SQLListModel implements RisListModel,EventRecorder {

     //==================================
    //         HL7 SUPPORT
  /**
   * Process an HL7 order message (ORM, or an SIU^S15 cancellation).<BR>
   * 1. Identify the Patient ID in the message<BR>
   * 2. Check the patient details against the stored details<BR>
   * 3. If not known: if permitted, add the patient, else report patient unknown<BR>
   * 4. If in conflict: if permitted, update the patient, else report the conflict<BR>
   * 5. For each ORC order, check the service identity and add or update it<BR>
   * 6. Add, update, hold, discontinue, replace or cancel the order according to
   * its order control, logging an event for each action.<BR>
   * @param mgr - the Hl7ServiceManager that received the message
   * @param hl7msg - the HL7 message to be processed
   * @return Hl7Message - the response (ACK) message.
   */
    public Hl7Message processOrder(Object mgr, Hl7Message hl7msg) throws Hl7Exception {
        Hl7ServiceManager mgrin = (Hl7ServiceManager)mgr;
        // The OK acknowledgement is built first. Every path that does not replace it with an error
        // response returns this one.
        Hl7Message ret = mgrin.getProcessOkResponse(hl7msg);

        // order processing can be switched off
        if (!NCaseUI.getBoolean("ris.process.orm",true)) return ret;

        String calledae = hl7msg.getCalledAE();
        String chl = hl7msg.getCallingAE();
        // MSH-7 is split into rcv, its first 8 characters, and seq, the next 6 characters at most.
        // A 14-character value gives 8 + 6. A value of 8 characters or fewer keeps seq as "0" and
        // rcv as given.
        String rcv = hl7msg.getString("MSH", 7); // message date/time
        String seq = "0";
        int x = rcv.length();
        if (x > 8) {
            seq = rcv.substring(8);
            if (seq.length() > 6) seq = seq.substring(0, 6);
            rcv = rcv.substring(0, 8);
        }
        // 1.Identify Patient ID in message
        String patientID = getPatientId(hl7msg);
        Hdr patdetails = getPatientDetails(hl7msg);
        // Only ORC repeat 0 is parsed here. It gives the accession number and event fields used
        // for the patient checks. A null result means the message is not to be processed, and it
        // is still acknowledged as OK.
        Hdr msghdr = parseOrder(hl7msg, 0);
        if (msghdr == null) {
            NCaseUI.trace("PJRisClient", "Don't Process Order", 3);
            return ret;
        }
        String accessionNo = msghdr.getString("[0x0008][0x0050]", "");

        // An order with no patient ID is always rejected. An error event is recorded first so it
        // shows in the event browser.
        if (patientID.length() == 0) {
            NCaseUI.trace("PJRisClient",
                    "process order with no Patient ID <" + hl7msg.getInstancePath() + ">", 2);
            // log error event against this order/patient
            try {
                addEvent(rcv, seq, "ERROR_PID", // etype
                        "Missing Patient ID from HL7 message", // content
                        "ERROR_PID", // evtag short summary message in event browser
                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                        patdetails.getString("[0x0010][0x0010]", ""), // Patient Name
                        patdetails.getString("[0x0010][0x0020]", ""), // Patient ID
                        patdetails.getString("[0x0010][0x0030]", "0"), // Patient Date of Birth
                        msghdr.getString("[0x0008][0x0080]", ""), // location
                        accessionNo, // Accession/order#
                        msghdr.getString("[0x0020][0x0010]", "0"), // placer number
                        "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
            } catch (MessageException ignore) {
                NCaseUI.trace("PJRisClient", "Unable to log event for HL7 Message with missing Patient ID <"
                        + hl7msg.getInstancePath() + ">", 2);
            }
            ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">No Patient ID");
            return ret;
        }
        try {
            // 2.Query details of patient
            // 3.If not known: if permitted add patient, else report patient unknown
            // 4.else detect any conflict in patient details, update if permitted
            int patstatus = checkPatientConflict(patdetails);
            // checkPatientConflict returns -1 for an unknown patient, 0 for a match, 1 for a major
            // conflict and 2 for a minor one. Any other value falls through to order processing
            // without any patient action.
            switch (patstatus) {
            case -1: { // unknown patient
                // Each permission is looked up by action name, calling facility/application,
                // called AE and message class. So the same sender can be treated differently per
                // message type.
                if (!getTakeAction("orderaddp", hl7msg.getCallingFacApp(), calledae, hl7msg.getMessageClass())) {
                    NCaseUI.trace("PJRisClient", "process order for unregistered Patient ID <"
                            + hl7msg.getInstancePath() + ">", 2);
                    try {
                        addEvent(rcv, seq, "ERROR_PAT", "Patient Not Registered", "ERROR_PAT",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""), accessionNo,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e) {
                        NCaseUI.trace("PJRisClient", "Unable to log event for HL7 Message for unregistered patient <"
                                + hl7msg.getInstancePath() + ">", 2);
                    }
                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                            + "Patient Not Registered[" + patientID + "]");
                    return ret;
                }
                // The patient is added before the event is logged. If addPatient throws, the outer
                // catch rejects the order with ERROR_NOCHK and no NEWP event is written.
                addPatient(mgr, hl7msg, true);
                addEvent(rcv, seq, "NEWP" + "," + hl7msg.getMessageClass(),
                        "Process Order (Patient Unknown) from HL7 message", "NEWP",
                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                        patdetails.getString("[0x0010][0x0010]", ""),
                        patdetails.getString("[0x0010][0x0020]", ""),
                        patdetails.getString("[0x0010][0x0030]", "0"),
                        msghdr.getString("[0x0008][0x0080]", ""), accessionNo,
                        msghdr.getString("[0x0020][0x0010]", "0"),
                        "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
            }
                break;
            case 0:
                break; // OK
            case 1: { // major conflict
                if (getTakeAction("orderchangep", hl7msg.getCallingFacApp(), calledae, hl7msg.getMessageClass())) {
                    // Major conflict but allow order to change details
                    NCaseUI.trace("PJRisClient", "Order requires change of details for Patient ID=" + patientID + " <"
                            + hl7msg.getInstancePath() + ">", 3);

                    // updatePatient runs before the CHANGEP event. If it throws, the order is
                    // rejected by the outer catch.
                    updatePatient(mgr, hl7msg);
                    addEvent(rcv, seq, "CHANGEP" + "," + hl7msg.getMessageClass(),
                            "Process Order (Patient Changes) from HL7 message",
                            "CHANGEP",
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            msghdr.getString("[0x0008][0x0080]", ""),
                            accessionNo,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } else {
                    NCaseUI.trace("PJRisClient", "process order for conflicting Patient ID=" + patientID + " <"
                            + hl7msg.getInstancePath() + ">", 2);
                    // log error event against this order/patient
                    try {
                        addEvent(rcv, seq, "ERROR_DEM",
                                "Patient Details Conflict",
                                "ERROR_DEM",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                accessionNo,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e) {
                        NCaseUI.trace("PJRisClient", "Unable to log event for HL7 Message for conflicting patient details <"
                                + hl7msg.getInstancePath() + ">", 2);
                    }
                    // Couldn't process patient details
                    if (NCaseUI.getBoolean("HL7.detailedConflictResponse[" + chl + "]", false)) {
                        String chk = getConflictDetails(patdetails);
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + " Patient Does not match our details[" + patientID + "]\n" + chk);
                        return ret;
                    } else {
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "Patient Does not match our details[" + patientID + "]");
                        return ret;
                    }
                }
            }
                break; // major conflict
            case 2: {
                if (getTakeAction("orderammendp", hl7msg.getCallingFacApp(), calledae, hl7msg.getMessageClass())) {
                    // minor conflict where order allowed to change details
                    updatePatient(mgr, hl7msg);
                    addEvent(rcv, seq, "UPDATEP" + "," + hl7msg.getMessageClass(),
                            "Process Order (Patient Update) from HL7 message",
                            "UPDATEP",
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            msghdr.getString("[0x0008][0x0080]", ""),
                            accessionNo,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } else {
                    // minor conflict - patient details not changed
                    NCaseUI.trace("PJRisClient", "process order with different details for Patient ID=" + patientID + " <"
                            + hl7msg.getInstancePath() + ">", 3);
                    // log Warning event against this order/patient
                    try {
                        // A minor conflict without update permission is only a warning. Order
                        // processing continues with the stored patient details.
                        addEvent(rcv, seq, "WARNING_DEM" + "," + hl7msg.getMessageClass(),
                                "Patient Details Conflict",
                                "WARNING_DEM",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                accessionNo,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e) {
                        NCaseUI
                                .trace(
                                        "PJRisClient",
                                        "Unable to log event for HL7 Message for minor patient details conflict <"
                                                + hl7msg.getInstancePath() + ">", 2);
                    }
                }
            }
            }

        } catch (Exception ex) {
            // Any exception from the patient checks, including from addPatient or updatePatient,
            // rejects the whole message, so no order is stored without a checked patient.
            NCaseUI.trace("PJRisClient", "process order - no check possible for Patient ID <" + hl7msg.getInstancePath()
                    + ">:" + ex, 2);
            // error condition - don't allow order through
            try {
                addEvent(rcv, seq, "ERROR_NOCHK",
                        "Unable to Check Patient Details",
                        "ERROR_NOCHK",
                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                        patdetails.getString("[0x0010][0x0010]", ""),
                        patdetails.getString("[0x0010][0x0020]", ""),
                        patdetails.getString("[0x0010][0x0030]", "0"),
                        msghdr.getString("[0x0008][0x0080]", ""),
                        accessionNo,
                        msghdr.getString("[0x0020][0x0010]", "0"),
                        "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
            } catch (MessageException e) {
                NCaseUI.trace("PJRisClient",
                        "Unable to log event when unable to check patient details for HL7 Message <"
                                + hl7msg.getInstancePath() + ">", 2);
            }
            ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                    + "Patient Identity could not be checked[" + patientID + "]:" + ex);
            return ret;
        }
        // An SIU^S15 cancels a whole order group by placer number. It is handled before the ORC
        // check because such a message is not required to carry ORC segments.
        if ("SIU^S15".equals(hl7msg.getMessageClass())) {
            String placerno = msghdr.getString("[0x0020][0x0010]", "");
            // The group cancellation needs a placer number. An empty one is rejected before
            // anything is changed.
            if (placerno.length() < 1) {
                NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">" + "SIU CancelOrderGroup Failed["
                        + patientID + "," + accessionNo + "]: Missing placer number", 2);
                ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                        + "SIU CancelOrderGroup Failed[" + patientID + "," + accessionNo + "]:" + "No Placer Number");
                return ret;
            }
            try {
                cancelOrderGroup(placerno, accessionNo, calledae, chl, patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                        msghdr.getString("[0x0008][0x0030]", "0"), msghdr.getString("[0x0040][0x2004]", "0"));
                addEvent(rcv, seq, "CA" + "," + hl7msg.getMessageClass(), "CANCEL Order Group",
                        "-",
                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                        patdetails.getString("[0x0010][0x0010]", ""),
                        patdetails.getString("[0x0010][0x0020]", ""),
                        patdetails.getString("[0x0010][0x0030]", "0"),
                        msghdr.getString("[0x0008][0x0080]", ""),
                        accessionNo,
                        placerno, "", "", "",
                        chl, calledae, "" + hl7msg.getInstancePath());
                // notification service
                checkForPlacerCancelEvent(patientID, placerno, chl, accessionNo, msghdr.getString("[0x0038][0x0008]",
                        "CAG0^Reason Not Specified"));

            } catch (Exception ex) {
                NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">" + "SIU CancelOrderGroup Failed["
                        + patientID + "," + accessionNo + "]:" + ex, 2);
                try {
                    addEvent(rcv, seq, "ERROR_CORG",
                            "Cancel SIU Order Group Failed",
                            "ERROR_CORG",
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            msghdr.getString("[0x0008][0x0080]", ""),
                            accessionNo,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } catch (MessageException e) {
                    NCaseUI
                            .trace("PJRisClient", "Unable to log error event for SIU \"Cancel Order Group\" [" + patientID
                                    + "] <" + hl7msg.getInstancePath() + ">", 2);
                }
                ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                        + "SIU CancelOrderGroup Failed[" + patientID + "," + accessionNo + "]:" + ex);
                return ret;
            }
            // An SIU^S15 never goes on to per-ORC processing.
            return ret;
        }
        // Apart from SIU^S15, a message without an ORC segment is rejected, since every action
        // below is driven by ORC-1.
        if (!hl7msg.containsSegment("ORC")) {
            NCaseUI.trace("PJRisClient", "process order with no ORC <" + hl7msg.getInstancePath() + ">", 2);
            // error condition - don't allow order through
            try {
                addEvent(rcv, seq, "ERROR_NO_ORC",
                        "No ORC Segment in Order Message",
                        "ERROR_NO_ORC",
                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                        patdetails.getString("[0x0010][0x0010]", ""),
                        patdetails.getString("[0x0010][0x0020]", ""),
                        patdetails.getString("[0x0010][0x0030]", "0"),
                        msghdr.getString("[0x0008][0x0080]", ""),
                        accessionNo,
                        msghdr.getString("[0x0020][0x0010]", "0"),
                        "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
            } catch (MessageException e) {
                NCaseUI.trace(
                        "PJRisClient",
                        "Unable to log error event for \"No ORC Segment for HL7 Message\" <" + hl7msg.getInstancePath() + ">",
                        2);
            }
            ret = mgrin.getErrorResponse(hl7msg, "Order message contains no order control (ORC)");
            return ret;
        }
        // Each ORC repeat is one order and is processed in turn. An error response part-way
        // through returns at once, so orders from earlier repeats stay stored and later repeats
        // are not processed.
        int cnt = hl7msg.getSegmentRepeatCount("ORC");
        // filler numbers already cancelled while replacing orders
        Vector fillerNumbers = new Vector();
        for (int i = 0; i < cnt; i++) {
            // msghdr is replaced by the dataset of the current repeat. Location and service ID are
            // written into it below, so it must not be shared between repeats.
            msghdr = parseOrder(hl7msg, i);
            String placer = msghdr.getString("[0x0008][0x0050]", "");
            String filler = "";
            // OBR-24 gives the default modality (component 0) and service ID (component 1). A
            // configured mapping for the service ID overrides component 1.
            String modality = hl7msg.getComponent(i, "OBR", 24, 0, 0); // OBR 24.0
            String sc = hl7msg.getComponent(i, "OBR", 24, 0, 1); // OBR 24.1
            String diag = ""; // Dx code

            // get mapping for Service ID
            Hl7Field toDcm = getHl7ToDicomMapping(hl7msg.getCallingFacApp(), "[0x0032][0x1020]", hl7msg.getMessageClass());
            // A mapping with components reads the first listed component. A mapping without
            // components reads component 0 of the mapped field.
            if (toDcm != null) {
                if (toDcm.getComponentCount() > 0) sc = hl7msg.getComponent(i, toDcm.getSeg(), toDcm.getField(), toDcm
                        .getRepeatIndex(), toDcm.getComponent(0));
                else sc = hl7msg.getComponent(i, toDcm.getSeg(), toDcm.getField(), toDcm.getRepeatIndex(), 0);
            }
            // get mapping for Location
            Hl7Field lc = getHl7ToDicomMapping(hl7msg.getCallingFacApp(), "[0x0008][0x0080]", hl7msg.getMessageClass());
            String st;
            if (lc != null) {
                if (lc.getComponentCount() > 0) st = hl7msg.getComponent(i, lc.getSeg(), lc.getField(), lc.getRepeatIndex(), lc
                        .getComponent(0));
                else st = hl7msg.getComponent(i, lc.getSeg(), lc.getField(), lc.getRepeatIndex(), 0);
            } else {
                // The location is taken from the first non-blank source in this order: OBR-24.2,
                // PV1-11, the target location for the service ID, then the order's own location
                // or, failing that, the local institution code.
                st = hl7msg.getComponent(i, "OBR", 24, 0, 2); // OBR 24.2

                if (st == null || st.trim().length() == 0) st = hl7msg.getString("PV1", 11); // use PV1 instead

                if (st == null || st.trim().length() == 0) {
                    // use targetLocation to look up and set from targets
                    st = this.getTargetLocation(sc);
                    if (st == null || st.trim().length() == 0) {
                        // if still missing use local institution
                        st = msghdr.getString("[0x0008][0x0080]", NCaseUI.getLocalInstitutionCode());
                    }
                }
            }
            // A still-blank location is replaced by the service ID. A longer one is cut to 16
            // characters, so a 20-character code keeps its first 16.
            if (st == null || st.trim().length() < 1) {
                st = sc; // substitute service id for missing location
            } else {
                if (st.length() > 16) {
                    NCaseUI.trace("PJRisClient", "location code too long:" + st, 3);
                    st = st.substring(0, 16);
                }
            }
            // The chosen location is stored back into the order dataset, so event logging and
            // updates that read [0x0008][0x0080] see it.
            msghdr.put("[0x0008][0x0080]", st); // add target location to local dataset.

            // reset SC in case mapping override was used.
            toDcm = getHl7ToDicomMapping(hl7msg.getCallingFacApp(), "[0x0032][0x1020]", hl7msg.getMessageClass());
            if (toDcm != null) {
                if (toDcm.getComponentCount() > 0) sc = hl7msg.getComponent(i, toDcm.getSeg(), toDcm.getField(), toDcm
                        .getRepeatIndex(), toDcm.getComponent(0));
                else sc = hl7msg.getComponent(i, toDcm.getSeg(), toDcm.getField(), toDcm.getRepeatIndex(), 0);
            }

            msghdr.put("[0x0032][0x1020]", sc); // add overridden service id of filler order to local dataset

            // Service modalities come from the OBR-24 modality first. If that gives an empty
            // string, the modality from the order dataset is used.
            String smd = getServiceModalities(modality);
            if ("".equals(smd)) // still not set, then use default from HL7 message
            smd = msghdr.getString("[0x0008][0x0061]", "");// modality default

            String rendPhys = msghdr.getString("[0x0040][0x2016]", "");
            int subt = 0;
            int dur = 0;
            // Duration is taken as whole seconds when it parses as an integer. Otherwise it is
            // read as minutes by getDurationMins and multiplied by 60, so 20 minutes gives 1200.
            try {
                // Duration seconds
                dur = Integer.parseInt(msghdr.getString("Duration"));
            } catch (Exception ex) {
                dur = NCaseUI.getDurationMins(msghdr.getString("Duration")) * 60;
            }

            //get mapping for Target AE
            Hl7Field toDcm1 = getHl7ToDicomMapping(hl7msg.getCallingFacApp(), "[0x0032][0x1021]", hl7msg.getMessageClass());
            String aet = "";
            // The target AE comes from a configured mapping when one exists. Otherwise it comes
            // from the target AEs for the service ID.
            if (toDcm1 != null) {
                if (toDcm1.getComponentCount() > 0) aet = hl7msg.getComponent(i, toDcm1.getSeg(), toDcm1.getField(), toDcm1
                        .getRepeatIndex(), toDcm1.getComponent(0));
                else aet = hl7msg.getComponent(i, toDcm1.getSeg(), toDcm1.getField(), toDcm1.getRepeatIndex(), 0);
            } else {
                aet = getTargetAES(sc);
            }

            int prestatus = 0;
            // A blank service ID skips the service identity check, and aet keeps the value found
            // above.
            if (sc.trim().length() > 0) {
                // check the service identity and add or update it
                prestatus = checkEntityConflict(sc, getTargetDescription(sc), st, // Loc
                        getTargetOrg(sc), // Org
                        aet, // AET
                        smd); // smd

                // checkEntityConflict returns 0 for a match, -1 for an unknown service, 1 for a
                // major change and anything else for a minor change.
                switch (prestatus) {
                case 0:
                    break;
                case -1:
                    try {
                        addEntity("HL7ServiceID", sc, getTargetDescription(sc), st, getTargetOrg(sc), aet, smd);
                        // log Info event message against this order/patient
                        addEvent(rcv, seq, "NEWS" + "," + hl7msg.getMessageClass(),
                                "Process Order (Service Unknown) in HL7 message[" + sc + "]",
                                "NEWS=" + sc + "/" + modality,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st, // location
                                placer, // Accession/order#
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        // A failure to add or change the service identity is logged but does not
                        // reject the order. Processing of this ORC continues.
                        try {
                            addEvent(rcv, seq, "ERROR_NEWS",
                                    "New Service Identity " + sc + " Modalities=" + smd + " could not be added.",
                                    "ERROR_NEWS=" + sc + "/" + modality,
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Unable to add new entity\" <" + hl7msg.getInstancePath()
                                            + ">", 2);
                        }
                        NCaseUI.trace("PJRisClient", "processOrder - new service identity " + sc + " Modalities=" + smd
                                + " Could not be added:" + e, 2);
                    }
                    break;
                case 1:
                    NCaseUI.trace("PJRisClient", "processOrder - change of service identity " + sc
                            + " with Modalities="+ smd+ " @location="+ st, 3);
                    try {
                        updateEntity("HL7ServiceID", sc, getTargetDescription(sc), st, getTargetOrg(sc), aet, smd);
                        addEvent(rcv, seq, "MODS" + "," + hl7msg.getMessageClass(),
                                "Process Order (Service Changed) in HL7 message[" + sc + "]",
                                "MODS=" + sc + "/" + modality + "/" + st,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        try {
                            addEvent(rcv, seq, "ERROR_MODS",
                                    "Service Identity " + sc + " Modalities=" + smd + " could not be changed.",
                                    "ERROR_MODS=" + sc + "/" + modality + "/" + st,
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Unable to change entity\" <" + hl7msg.getInstancePath()
                                            + ">", 2);
                        }

                        NCaseUI.trace("PJRisClient", "processOrder - Modified service identity(" + st + ") " + sc
                                + " Modalities="+ smd+ " Could not be changed:"+ e, 2);
                    }
                    break; // major change
                default: // minor change
                    NCaseUI.trace("PJRisClient", "processOrder - service identity " + sc + " with Modalities=" + smd
                            + " has modified data", 99);
                    try {
                        // The minor-change update uses getTargetAES(sc) rather than the mapped
                        // aet.
                        updateEntity("HL7ServiceID", sc, getTargetDescription(sc), st, getTargetOrg(sc), getTargetAES(sc),
                                smd);
                        addEvent(rcv, seq, "REPS" + "," + hl7msg.getMessageClass(),
                                "Process Order (Service Updated) in HL7 message[" + sc + "]",
                                "REPS=" + sc + "/" + modality + "/" + st,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        try {
                            addEvent(rcv, seq, "ERROR_REPS",
                                    "Update Service Identity " + sc + " Modalities=" + smd + " could not be changed.",
                                    "ERROR_REPS=" + sc + "/" + modality + "/" + st,
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Unable to change entity\" <" + hl7msg.getInstancePath()
                                            + ">", 2);
                        }
                        NCaseUI.trace("PJRisClient", "processOrder - Update service identity(" + st + ") " + sc
                                + " Modalities="+ smd+ " Could not be changed:"+ e, 2);
                    }
                }
                // After the service check, the target AE is replaced by the one stored for the
                // service identity, or "*" when none is stored.
                aet = getEntityDetails(sc).getString("[0x0032][0x1021]", "*");
            }

            msghdr.put("[0x0032][0x1020]", sc); // add overridden service id of filler order to local dataset
            String hl7orc = hl7msg.getString(i, "ORC", 1);

            // For a new order control, checkOrderConflict gives -1 for an unknown order, which is
            // added, and 0 for a matching order, whose status only is set. Any other value updates
            // the existing order as a replacement or repeat.
            if (Hl7Dict.ORDER_NEW.equals(hl7orc)) {
                prestatus = checkOrderConflict(msghdr);
                if (prestatus == -1) {
                    // order is new
                    try {
                        addOrder(placer, calledae, // Dflt SAE
                                chl, // src AET
                                patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"),
                                msghdr.getString("Referrer Code", ""),
                                msghdr.getString("[0x0040][0x2004]", "0"),
                                msghdr.getString("[0x0032][0x0032]", "0"),
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                msghdr.getString("[0x0040][0x1001]", ""),
                                st, // location
                                mgrin.getRemoteConnection(), // remote application
                                msghdr.getString("[0x0008][0x1048]", ""),
                                msghdr.getString("[0x0040][0x2008]", ""),
                                smd, // Modality
                                aet, sc, msghdr.getString("[0x0032][0x000a]", "PENDING"), // Order Status Code.
                                msghdr.getString("[0x0032][0x4000]", ""),
                                rendPhys
                        );

                        // log Info event message against this order/patient
                        addEvent(rcv, seq, "NEW" + "," + hl7msg.getMessageClass(),
                                "Order from HL7 message",
                                msghdr.getString("[0x0032][0x000a]", "NEW"),
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "process order - add order event failed <" + hl7msg.getInstancePath()
                                + ">:"+ e, 2);
                        try {
                            addEvent(rcv, seq, "ERROR_NEW",
                                    "Add order event failed",
                                    msghdr.getString("[0x0032][0x000a]", "ERROR_NEW"),
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log event for \"Unable to add Order\" <" + hl7msg.getInstancePath() + ">",
                                    2);
                        }
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "Add Event Failed[" + patientID + "," + placer + "]:" + e);
                        return ret;
                    }
                } else if (prestatus == 0) {
                    NCaseUI.trace("PJRisClient", "process order - add order NOT REQUIRED <" + hl7msg.getInstancePath()
                            + ">: Already added", 2);
                    // order exists and is OK
                    try {
                        // A failure to set the status of an existing matching order is only
                        // traced, and the message is still acknowledged.
                        setOrderStatus(placer, calledae, chl, msghdr.getString("[0x0032][0x000a]", "SCHEDULED"));
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "process order - add order NOT REQUIRED <" + hl7msg.getInstancePath()
                                + ">: set status:"+ e, 2);
                    }
                } else {
                    if (prestatus == 1) {
                        // major order change required
                        NCaseUI.trace("PJRisClient", "process order - add order PROCEDURE CHANGE <"
                                + hl7msg.getInstancePath() + ">: Does not match current procedure for " + "PatId=" + patientID
                                + " Order=" + placer, 3);
                    }
                    // existing conflicting order
                    try {
                        updateOrder(placer, calledae, // Dflt SAE
                                chl, // src AET
                                patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"),
                                msghdr.getString("Referrer Code", ""),
                                msghdr.getString("[0x0040][0x2004]", "0"),
                                msghdr.getString("[0x0032][0x0032]", "0"),
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                msghdr.getString("[0x0040][0x1001]", ""),
                                sc,
                                mgrin.getRemoteConnection(), // remote application
                                msghdr.getString("[0x0008][0x1048]", ""),
                                msghdr.getString("[0x0040][0x2008]", ""),
                                smd, // Modality
                                aet, sc, msghdr.getString("[0x0032][0x000a]", "PENDING"), // Order Status Code
                                msghdr.getString("[0x0032][0x4000]", ""),
                                rendPhys, dur, msghdr.getString("[0x0020][0x000d]"),
                                msghdr.getString("[0x0038][0x0008]")); // reason field

                        addEvent(rcv, seq, "NEWR" + "," + hl7msg.getMessageClass(),
                                "Replacement or Repeat Order (NW) from HL7 message",
                                msghdr.getString("[0x0032][0x000a]", "ROR"),
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "process order - update order details failed <"
                                + hl7msg.getInstancePath() + ">:" + e, 2);
                        try {
                            addEvent(rcv, seq, "ERROR_NEWR",
                                    "Update order details failed",
                                    msghdr.getString("[0x0032][0x000a]", "ERROR_NEWR"),
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI
                                    .trace(
                                            "PJRisClient",
                                            "Unable to log error event for \"Replace or Repeat Order Details\" <"
                                                    + hl7msg.getInstancePath() + ">", 2);
                        }

                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "Update Details Failed[" + patientID + "," + placer + "]:" + e);
                        return ret;
                    }
                }
                // Only an order whose dataset status is CONFIRMED triggers the placer confirmation
                // notification.
                if ("CONFIRMED".equals(msghdr.getString("[0x0032][0x000a]"))) {
                    checkForPlacerConfirmedEvent(patientID, msghdr.getString("[0x0020][0x0010]", "0"), chl, placer);
                }
            } else if (Hl7Dict.ORDER_CANCEL_RQ.equals(hl7orc) ||
                    Hl7Dict.ORDER_CANCELED.equals(hl7orc)) {
                // A placer of "*" cancels the whole order group by placer number. It returns at
                // once, so any later ORC repeats are not processed.
                if ("*".equals(placer)) {
                    // cancel all existing orders
                    String placerno = msghdr.getString("[0x0020][0x0010]");
                    try {
                        cancelOrderGroup(placerno, placer, calledae, chl, patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"), msghdr.getString("[0x0040][0x2004]", "0"));
                        addEvent(rcv, seq, "CA" + "," + hl7msg.getMessageClass(), "CANCEL Order Group",
                                "-",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                placer,
                                placerno, "", "", "",
                                chl, calledae, "" + hl7msg.getInstancePath());

                        // notification service
                        checkForPlacerCancelEvent(patientID, placerno, chl, placer, msghdr.getString("[0x0038][0x0008]",
                                "CAG0^Reason Not Specified"));

                        return ret;
                    } catch (Exception ex) {
                        NCaseUI
                                .trace("PJRisClient", "PJRisClient processOrder<" + chl + ">"
                                        + "CancelOrderGroup Failed[" + patientID + "," + placer + "]:" + ex,
                                        2);
                        try {
                            addEvent(rcv, seq, "ERROR_CORG",
                                    "Cancel Order Group Failed",
                                    "ERROR_CORG",
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    msghdr.getString("[0x0008][0x0080]", ""),
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Cancel Order Group\" [" + patientID + "] <"
                                            + hl7msg.getInstancePath() + ">", 2);
                        }
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "CancelOrderGroup Failed[" + patientID + "," + placer + "]:" + ex);
                        return ret;
                    }
                }
                // cancel one existing order
                if (checkOrderConflict(msghdr) == -1) {
                    // no such order, record it as cancelled
                    NCaseUI.trace("PJRisClient", "Cancel order - Order=" + placer + " No Such Order for PatId="
                            + patientID + " <" + hl7msg.getInstancePath() + ">", 2);
                    try {
                        addOrder(placer, calledae, // Dflt SAE
                                chl, // src AET
                                patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"),
                                msghdr.getString("Referrer Code", ""),
                                msghdr.getString("[0x0040][0x2004]", "0"),
                                msghdr.getString("[0x0032][0x0032]", "0"),
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                msghdr.getString("[0x0040][0x1001]", ""),
                                sc,
                                mgrin.getRemoteConnection(), // remote application
                                msghdr.getString("[0x0008][0x1048]", ""),
                                msghdr.getString("[0x0040][0x2008]", ""),
                                smd, // Modality
                                aet, sc, "CANCELLED", // Order Status Code.
                                msghdr.getString("[0x0032][0x4000]", ""),
                                rendPhys
                        );
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "Cancel order - Order=" + placer
                                + " Add Non-existent CANCELLED order failed for PatId=" + patientID + " <"
                                + hl7msg.getInstancePath() + ">:" + e, 2);
                    }
                    try {
                        addEvent(rcv, seq, "ERROR_MOR",
                                "Cancel order - No Such Order",
                                "ERROR_MOR",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e) {
                        NCaseUI.trace("PJRisClient", "Unable to log event for \"Missing Order \" <" + hl7msg.getInstancePath()
                                + ">", 2);
                    }
                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">" + "Cancel Order["
                            + patientID + "," + placer + "]: No such order");
                    return ret;
                }
                // The set ID prefix is stripped only when the channel is configured for it. For
                // example "2-12345" becomes "12345", and a value starting with "-" is kept whole.
                String filler2delete = placer;
                if (getPrefixAccessionWithSetID(chl)) {
                    int di = filler2delete.indexOf("-");
                    if (di > 0) filler2delete = filler2delete.substring(di + 1);
                }
                // If the filler orders cannot be cancelled, the message is rejected with NOT
                // CANCELLED.
                if (!cancelFillerOrders(filler2delete, mgrin.getRemoteConnection(), calledae, chl, patdetails, msghdr)) {
                    NCaseUI.trace("PJRisClient", "Cancel order - Order=" + placer
                            + " Order could not be cancelled <" + hl7msg.getInstancePath() + ">", 2);
                    try {
                        addEvent(rcv, seq, "NOT CANCELLED" + "," + hl7msg.getMessageClass(),
                                "FAILED Cancel Request from HL7 message",
                                "CANCEL ERROR",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "Cancel order - Order=" + placer
                                + " Cancel Failure not RECORDED <" + hl7msg.getInstancePath() + ">", 3);
                    }
                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">" + "Cancel Order["
                            + patientID + "," + placer + "]: NOT CANCELLED");
                    return ret;
                }
                // log Info event message against this order/patient
                try {
                    addEvent(rcv, seq, "CANCEL" + "," + hl7msg.getMessageClass(),
                            "Cancel Request from HL7 message",
                            "OK",
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            st,
                            placer,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } catch (Exception e) {
                    NCaseUI.trace("PJRisClient", "Cancel order - Order=" + placer
                            + " Cancel Event not RECORDED <" + hl7msg.getInstancePath() + ">", 3);
                }

                // A cancellation from the placer also cancels the rest of its order group and
                // returns, which skips any later ORC repeats.
                if (msghdr.getBoolean("from.placer")) {
                    // placer requests cancellation
                    String placerno = msghdr.getString("[0x0020][0x0010]");
                    try {
                        cancelOrderGroup(placerno, placer, calledae, chl, patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"), msghdr.getString("[0x0040][0x2004]", "0"));

                        addEvent(rcv, seq, "CA" + "," + hl7msg.getMessageClass(), "CANCEL Placer Order",
                                "-",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                placer,
                                placerno, "", "", "",
                                chl, calledae, "" + hl7msg.getInstancePath());

                        return ret;
                    } catch (Exception ex) {
                        NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">"
                                + "CancelOrderGroup Failed[" + patientID + "," + placer + "]:" + ex, 2);
                        try {
                            addEvent(rcv, seq, "ERROR_CORG",
                                    "Cancel Order Group Failed",
                                    "ERROR_CORG",
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    msghdr.getString("[0x0008][0x0080]", ""),
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Cancel Order Group\" [" + patientID + "] <"
                                            + hl7msg.getInstancePath() + ">", 2);
                        }
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "CancelOrderGroup Failed[" + patientID + "," + placer + "]:" + ex);
                        return ret;
                    }
                }
                // notification service
                String placerno = msghdr.getString("[0x0020][0x0010]");
                // The cancellation notification is sent only when a placer number is present.
                if (placerno != null && placerno.length() > 0) {
                    checkForPlacerCancelEvent(patientID, placerno, chl, filler2delete, msghdr.getString(
                            "[0x0038][0x0008]", "CAG0^Reason Not Specified"));
                }
            } else if (Hl7Dict.HOLD_ORDER.equals(hl7orc)) {
                // A hold order is stored with status WAITING.
                String oStatus = "WAITING";
                try {
                    updateOrder(placer, calledae, // Dflt SAE
                            chl, // src AET
                            patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                            msghdr.getString("[0x0008][0x0030]", "0"),
                            msghdr.getString("Referrer Code", ""),
                            msghdr.getString("[0x0040][0x2004]", "0"),
                            msghdr.getString("[0x0032][0x0032]", "0"),
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            msghdr.getString("[0x0040][0x1001]", ""),
                            st, // location
                            mgrin.getRemoteConnection(), // remote application
                            msghdr.getString("[0x0008][0x1048]", ""),
                            msghdr.getString("[0x0040][0x2008]", ""),
                            smd, // Modality
                            aet, sc, oStatus,
                            msghdr.getString("[0x0032][0x4000]", ""),
                            rendPhys,
                            null
                    );

                    addEvent(rcv, seq, "ONHOLD" + "," + hl7msg.getMessageClass(),
                            "Hold Order from HL7 message",
                            oStatus,
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            st,
                            placer,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } catch (Exception e) {
                    NCaseUI.trace("PJRisClient", "process order - set order on hold failed <"
                            + hl7msg.getInstancePath() + ">:"+ e, 2);
                    try {
                        addEvent(rcv, seq, "ERROR_ONHOLD",
                                "Process order - set order on hold failed",
                                oStatus,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e1) {
                        NCaseUI.trace("PJRisClient",
                                "Unable to log error event for \"Place Order On Hold\" <" + hl7msg.getInstancePath() + ">",
                                2);
                    }

                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                            + "On Hold Failed[" + patientID + "," + placer + "]:" + e);
                    return ret;
                }
            } else if (Hl7Dict.REPLACEMENT_ORDER.equals(hl7orc) ||
                    Hl7Dict.ORDER_STATUS_CHANGED.equals(hl7orc) ||
                    Hl7Dict.EXCHANGE_ORDER.equals(hl7orc)) {
                // A placer exchange (XO) reschedules the whole order group. It needs a placer
                // number that is not blank and not "0". Otherwise it is rejected with ERROR_RESNP.
                if (msghdr.getBoolean("from.placer") && Hl7Dict.EXCHANGE_ORDER.equals(hl7orc)) {
                    // placer order exchange, requires placer number
                    String placerno = msghdr.getString("[0x0020][0x0010]", "");
                    if (placerno.trim().length() >= 1 && !"0".equals(placerno)) {
                        try {
                            rescheduleOrderGroup(placerno, placer, calledae, chl, patientID, msghdr.getString(
                                    "[0x0008][0x0020]", "0"), msghdr.getString("[0x0008][0x0030]", "0"), msghdr.getString(
                                    "[0x0040][0x2004]", "0"), msghdr.getString("[0x0008][0x0080]", ""), // Location
                                    rendPhys);

                            addEvent(rcv, seq, "XO" + "," + hl7msg.getMessageClass(),
                                    "XO Placer Order",
                                    "-",
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    msghdr.getString("[0x0008][0x0080]", ""), // location
                                    placer,
                                    placerno, "", "", "",
                                    chl, calledae, "" + hl7msg.getInstancePath());

                            // notification service
                            String ost = msghdr.getString("[0x0032][0x000a]", "SCHEDULED");
                            // Appointment letters are sent only for a status that does not start
                            // with "CA", is not REJECTED, and has a normalized study date.
                            if (!ost.startsWith("CA") && !"REJECTED".equals(ost)
                                    && NCaseUI.isNormalizedDate(msghdr.getString("[0x0008][0x0020]"))) {

                                if (NCaseUI.jvmIsAtLeast(1.4)) {
                                    sendAppointmentLetters(placerno, placer, calledae, chl, patientID, msghdr
                                            .getString("[0x0008][0x0020]", "0"),
                                            msghdr.getString("[0x0008][0x0030]", "0")
                                    );
                                } else {
                                    NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">"
                                            + "RescheduleOrderGroup sendAppointmentLetters[" + patientID + ","
                                            + placer + "]: Requires at least java 1.5 to make a letter",
                                            3);
                                }
                            }
                            // A successful placer exchange returns at once, so later ORC repeats
                            // are not processed.
                            return ret;
                        } catch (Exception ex) {
                            NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">"
                                    + "RescheduleOrderGroup Failed[" + patientID + "," + placer + "]:" + ex,
                                    2);

                            // The exception message becomes the event content. A message longer
                            // than 128 characters is cut to its first 127.
                            String et = ex.getMessage();
                            if (et != null && et.length() > 128) et = et.substring(0, 127);

                            try {
                                addEvent(rcv, seq, "ERROR_RESCOR",
                                        et,
                                        "ERROR_RESCOR",
                                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                        patdetails.getString("[0x0010][0x0010]", ""),
                                        patdetails.getString("[0x0010][0x0020]", ""),
                                        patdetails.getString("[0x0010][0x0030]", "0"),
                                        msghdr.getString("[0x0008][0x0080]", ""),
                                        placer,
                                        msghdr.getString("[0x0020][0x0010]", "0"),
                                        "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                            } catch (MessageException e) {
                                NCaseUI
                                        .trace("PJRisClient",
                                                "Unable to log error event for \"Reschedule Order Group\" <"
                                                        + hl7msg.getInstancePath() + ">", 2);
                            }

                            ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                    + "RescheduleOrderGroup Failed[" + patientID + "," + placer + "]:" + ex);
                            return ret;

                        }
                    }
                    NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">"
                            + "RescheduleOrderGroup Failed[" + patientID + "," + placer + "]:"
                            + "Placer number required in XO", 2);
                    try {
                        addEvent(rcv, seq, "ERROR_RESNP",
                                "Reschedule Order from HL7 message - No Placer",
                                "ERROR_RESNP",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e) {
                        NCaseUI.trace("PJRisClient", "Unable to log error event for \"Reschedule Order\" <"
                                + hl7msg.getInstancePath() + ">", 2);
                    }
                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                            + "Replace Failed[" + patientID + "," + placer + "]:"
                            + "Placer number required in XO");
                    return ret;
                }

                // filler number of the order to replace: placer number without any set ID prefix
                String filler2delete = placer;
                // Unlike the cancel branch, this always strips a set ID prefix, whatever
                // getPrefixAccessionWithSetID says. For example "2-12345" becomes "12345". di > 0
                // leaves a value that starts with "-" unchanged.
                int di = filler2delete.indexOf("-");
                if (di > 0) filler2delete = filler2delete.substring(di + 1);

                // cancel the original orders only once per filler number
                if (!fillerNumbers.contains(filler2delete)) {

                    boolean cancellationOK = cancelFillerOrders(filler2delete, mgrin.getRemoteConnection(), calledae,
                            chl, patdetails, msghdr);

                    // A failed cancellation of the original order is only traced. The replacement
                    // is still added or updated.
                    if (!cancellationOK) {
                        NCaseUI.trace("PJRisClient", "Replace order - Order=" + placer
                                + " Original order could not be cancelled <" + hl7msg.getInstancePath() + ">",
                                3);
                    }
                    fillerNumbers.addElement(filler2delete);
                }

                // With the "updatehasoldexam" action enabled, the even ORC repeats (0, 2, 4, ...)
                // skip being added or updated here. Their filler orders have already been
                // cancelled above, so only the odd repeats go on to add or update an order.
                if (getTakeAction("updatehasoldexam", hl7msg.getCallingFacApp(), calledae, hl7msg.getMessageClass())
                        && (i & 1) == 0) {

                    NCaseUI.trace("PJRisClient", "Replace order - Order=" + placer
                            + " Original order not added <" + hl7msg.getInstancePath() + ">", 3);

                    continue; // for each order
                }
                // Proxy only
                if (NCaseUI.getBoolean("ris.isProxy", false)) {
                    updateProxyOrder(msghdr, patdetails);
                }

                // A replacement for an order not yet stored is added as new, with SCHEDULED as the
                // default status.
                if (checkOrderConflict(msghdr) == -1) {
                    NCaseUI.trace("PJRisClient", "Replace order - Order=" + placer + " is NEW <"
                            + hl7msg.getInstancePath() + ">", 3);
                    try {
                        addOrder(placer, calledae, // Dflt SAE
                                chl, // src AET
                                patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"),
                                msghdr.getString("Referrer Code", ""),
                                msghdr.getString("[0x0040][0x2004]", "0"),
                                msghdr.getString("[0x0032][0x0032]", "0"),
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                msghdr.getString("[0x0040][0x1001]", ""),
                                sc,
                                mgrin.getRemoteConnection(), // remote application
                                msghdr.getString("[0x0008][0x1048]", ""),
                                msghdr.getString("[0x0040][0x2008]", ""),
                                smd, // Modality
                                aet, sc, msghdr.getString("[0x0032][0x000a]", "SCHEDULED"), // Status
                                msghdr.getString("[0x0032][0x4000]", ""),
                                rendPhys
                        );
                        addEvent(rcv, seq, "NEW" + "," + hl7msg.getMessageClass(),
                                "Replacement Order (Unknown) from HL7 message",
                                msghdr.getString("[0x0032][0x000a]", "SCHEDULED"),
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "process order - replace order failed <" + hl7msg.getInstancePath()
                                + ">:" + e, 2);
                        try {
                            addEvent(rcv, seq, "ERROR_NEW_RESCOR",
                                    "Error - Replacement Order (Unknown) from HL7 message",
                                    msghdr.getString("[0x0032][0x000a]", "SCHEDULED"),
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    msghdr.getString("[0x0008][0x0080]", ""),
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Replacement Order (Unknown)\" <"
                                            + hl7msg.getInstancePath() + ">", 2);
                        }
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "Replace Failed[" + patientID + "," + placer + "]:" + e);
                        return ret;
                    }
                } else {
                    // normal case.
                    String oStatus = msghdr.getString("[0x0032][0x000a]", "SCHEDULED");
                    try {
                        updateOrder(placer, calledae, // Dflt SAE
                                chl, // src AET
                                patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"),
                                msghdr.getString("Referrer Code", ""),
                                msghdr.getString("[0x0040][0x2004]", "0"),
                                msghdr.getString("[0x0032][0x0032]", "0"),
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                msghdr.getString("[0x0040][0x1001]", ""),
                                msghdr.getString("[0x0008][0x0080]", sc), // Location
                                mgrin.getRemoteConnection(), // remote application
                                msghdr.getString("[0x0008][0x1048]", ""),
                                msghdr.getString("[0x0040][0x2008]", ""),
                                smd, // Modality
                                aet, sc, oStatus, // Status Code.
                                msghdr.getString("[0x0032][0x4000]", ""),
                                rendPhys,
                                dur, // time
                                msghdr.getString("[0x0020][0x000d]"),
                                msghdr.getString("[0x0038][0x0008]")); // reason field

                        String ae = "Replacement Order from HL7 message";
                        // A replacement with status CM is logged as a completed order.
                        if ("CM".equals(oStatus)) ae = "Order Completed (HL7 message)";
                        addEvent(rcv, seq, "REPLACE" + "," + hl7msg.getMessageClass(),
                                ae,
                                oStatus,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());

                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "process order - update order failed <" + hl7msg.getInstancePath()
                                + ">:" + e, 2);
                        try {
                            addEvent(rcv, seq, "ERROR_REPLACE",
                                    "Error - Replacement Order (Unknown) from HL7 message",
                                    oStatus,
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Replacement Order (Unknown)\" <"
                                            + hl7msg.getInstancePath() + ">", 2);
                        }

                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "Update Failed[" + patientID + "," + placer + "]:" + e);
                        return ret;
                    }

                    // notification service -on success
                    if ("CONFIRMED".equals(oStatus)) {
                        String placerno = msghdr.getString("[0x0020][0x0010]");

                        if (placerno != null && placerno.length() > 0) checkForPlacerConfirmedEvent(patientID, placerno,
                                chl, filler2delete);
                    } else if ( oStatus.startsWith("CA") ||
                            "REJECTED".equals(oStatus)) {

                        String placerno = msghdr.getString("[0x0020][0x0010]");
                        if (placerno != null && placerno.length() > 0) checkForPlacerCancelEvent(patientID, placerno, chl,
                                filler2delete, msghdr.getString("[0x0038][0x0008]", "CAG0^Reason Not Specified"));
                    }
                }
            } else if (Hl7Dict.DISCONTINUE_ORDER.equals(hl7orc)) {
                // A discontinued order is stored with status DELETED. The event content carries
                // the reason, or "Reason Unspecified" when none is given.
                String oStatus = "DELETED";
                String reason = "Discontinue Order (HL7):" + msghdr.getString("[0x0032][0x4000]", "Reason Unspecified");
                try {
                    updateOrder(placer, calledae, // Dflt SAE
                            chl, // src AET
                            patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                            msghdr.getString("[0x0008][0x0030]", "0"),
                            msghdr.getString("Referrer Code", ""),
                            msghdr.getString("[0x0040][0x2004]", "0"),
                            msghdr.getString("[0x0032][0x0032]", "0"),
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            msghdr.getString("[0x0040][0x1001]", ""),
                            st, // location
                            mgrin.getRemoteConnection(), // remote application
                            msghdr.getString("[0x0008][0x1048]", ""),
                            msghdr.getString("[0x0040][0x2008]", ""),
                            smd, // Modality
                            aet, sc, oStatus,
                            msghdr.getString("[0x0032][0x4000]", ""),
                            rendPhys,
                            null
                    );

                    addEvent(rcv, seq, "DELETE" + "," + hl7msg.getMessageClass(),
                            reason,
                            oStatus,
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            st,
                            placer,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } catch (Exception e) {
                    NCaseUI.trace("PJRisClient", "process order - discontinue order failed <"
                            + hl7msg.getInstancePath() + ">:"+ e, 2);
                    try {
                        addEvent(rcv, seq, "ERROR_DELETE",
                                reason,
                                oStatus,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e1) {
                        NCaseUI.trace("PJRisClient",
                                "Unable to log error event for " + reason + " <" + hl7msg.getInstancePath() + ">",
                                2);
                    }

                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                            + "Discontinue Order Failed[" + patientID + "," + placer + "]:" + e);
                    return ret;
                }
            } else {
                // An unknown order control rejects the message and stops at this repeat. Orders
                // from earlier repeats remain stored.
                NCaseUI.trace("PJRisClient", "processOrder: unknown order control=" + hl7orc + " in message "
                        + hl7msg.getInstancePath(), 2);
                // log error event against this order/patient
                try {
                    addEvent(rcv, seq, "ERROR_UNORCON",
                            "Error - Unknown Order Control",
                            "ERROR",
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            st,
                            placer,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } catch (MessageException e) {
                    NCaseUI.trace("PJRisClient", "Unable to log error event for \"Unknown Order Control\" <"
                            + hl7msg.getInstancePath() + ">", 2);
                }

                ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                        + "Unknown Order Control=" + hl7orc + "[" + patientID + "," + placer
                        + "]");
                return ret;

            }
        }
        // This is reached only when every ORC repeat was processed without an error response.
        return ret;
    }

}
