package ncase.query;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import ncase.dicom.DicomCacheService;
import ncase.hl7.Hl7Exception;
import ncase.tree.RisListModel;
import ncase.util.DicomDict;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.SiteInfo;
import ncase.util.letterManager.LetterCreator;

public class PJRisClient extends SQLListModel implements RisListModel, EventRecorder {
    protected static boolean madeLetterBefore = false;

    private void sendAppointmentLetters(String accNum, String installationPatID,
                                        String tokens, String outFolder, String siteCode, String callerAET,
                                        String callingAET) throws SQLException {

        java.sql.Connection con = openConnection();
        if (con == null) throw new SQLException("sendAppointmentLetters:No SQL Connection");

        java.sql.Statement st = con.createStatement();
        StringBuffer cmd = new StringBuffer(
                "SELECT OrderTable.StuDat,OrderTable.StuTim,OrderTable.AccNum,PatientLevel.PatNam,PatientLevel.PatAddr,PatientLevel.PatSex,PatientLevel.PatBirDat,OrderTable.ProcCode,OrderTable.SiteCode,OrderTable.StuInsUID,OrderTable.Modalities FROM PatientLevel,OrderTable " +
                        " WHERE PatientLevel.PatID='"
        );
        cmd.append(siteCode);
        cmd.append("' AND OrderTable.PatParent=PatientLevel.PatID ");
        cmd.append(" AND StuID='");
        cmd.append(accNum);
        cmd.append("' AND StuDat=");
        cmd.append(callerAET);
        cmd.append(" AND Status LIKE 'SC%'");
        ncase.util.Hdr h;
        java.util.Vector lstHdr = new java.util.Vector();
        try {
            java.sql.ResultSet rs;
            st.execute(cmd.toString());
            rs = st.getResultSet();
            while (rs.next()) {
                h = new Hdr();
                h.put("[0x0010][0x0020]", siteCode);
                h.put("[0x0020][0x0010]", accNum);
                h.put("[0x0008][0x0020]", rs.getString(1));
                h.put("[0x0008][0x0030]", rs.getString(2));
                h.put("[0x0008][0x0050]", rs.getString(3));
                h.put("[0x0010][0x0010]", rs.getString(4));
                h.put("[0x0010][0x1040]", rs.getString(5));
                h.put("[0x0010][0x0040]", rs.getString(6));
                h.put("[0x0010][0x0030]", rs.getString(7));
                h.put("[0x0032][0x1060]", getNameOfProcedure(rs.getString(8)));
                SiteInfo siteInf = getSiteInfo(rs.getString(9));
                if (siteInf != null) {
                    h.put("[0x0008][0x0080]", siteInf.name);
                } else {
                    h.put("[0x0008][0x0080]", NCaseUI.getLocalInstitutionName());
                }
                h.put("[0x0020][0x000d]", rs.getString(10));
                h.put("[0x0008][0x0060]", rs.getString(11));
                lstHdr.addElement(h);
            }
            rs.close();
            st.close();
        } catch (java.sql.SQLException ex) {
            try {
                st.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
            throw ex;
        }

        try {
            con.close();
        } catch (Exception e) {
        }
        if (lstHdr.size() < 1) {
            return;
        }

        try {
            for (int x = 0; x < lstHdr.size(); x++) {
                h = (ncase.util.Hdr) lstHdr.elementAt(x);
                LetterCreator lc = new LetterCreator(h);
                lc.setContext("Appointment Letter");
                lc.setRefNumber(h.getString("[0x0008][0x0050]", ""));
                lc.setLetterID(h.getString("[0x0020][0x0010]", DicomDict.uniqueAccessionNumber()));
                if (madeLetterBefore) {
                    BackgroundLetterCreator bgLetter = new BackgroundLetterCreator(this, lc, outFolder, tokens, true);
                    bgLetter.start();
                } else {
                    try {
                        BackgroundLetterCreator bgLetter = new BackgroundLetterCreator(this, lc, outFolder, tokens, false);
                        bgLetter.start();
                        // ==== Wait for init to complete
                        while (bgLetter.isPrinting()) {
                            try {
                                Thread.sleep(250);
                            } catch (Exception ex) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    madeLetterBefore = true;
                    BackgroundLetterCreator bgLetter = new BackgroundLetterCreator(this, lc, outFolder, tokens, true);
                    bgLetter.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reschedules all orders of a study group.
     */
    private void rescheduleOrderGroup(String siteCode, String accNum, String patID, String callingAET,
                                      String installationPatID, String sFrom, String sTo, String moveAET,
                                      String callerAET, String calledAET)
            throws ncase.hl7.Hl7Exception, java.sql.SQLException {
        java.sql.Connection con = openConnection();
        if (con == null) {
            throw new SQLException("rescheduleOrderGroup:No SQL Connection");
        }

        StringBuffer cmd;
        java.sql.Statement st;

        // Check for GENERIC scheduled by IGNORING update.
        st = con.createStatement();
        cmd = new StringBuffer("UPDATE OrderTable SET StuDat=");
        cmd.append(sFrom);
        cmd.append(",StuTim=");
        cmd.append(sTo);
        cmd.append(",SiteCode='");
        cmd.append(callerAET);
        cmd.append("',ExtRefNum='");
        cmd.append(calledAET);
        cmd.append("' WHERE AccNum='");
        cmd.append(accNum);
        cmd.append("' AND StuID='");
        cmd.append(siteCode);
        cmd.append("' AND PatParent='");
        cmd.append(installationPatID);
        cmd.append("' AND (Status='WAITING' OR Status='CONFIRMED')");
        int nIgnored = st.executeUpdate(cmd.toString());
        if (nIgnored != 1) {
            try {
                st.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
            throw new Hl7Exception("rescheduleOrderGroup[" + siteCode + "/" + accNum + "]: " + "No valid generic ( Check not Cancelled! )");
        }
        try {
            st.close();
        } catch (Exception ex) {
        }

        // Check orders for update
        Vector vOrders = new Vector();
        java.sql.Statement stFind = con.createStatement();
        cmd = new StringBuffer("SELECT StuDat,StuTim,AccNum,Status FROM OrderTable WHERE StuID='");
        cmd.append(siteCode);
        cmd.append("' AND PatParent='");
        cmd.append(installationPatID);
        cmd.append("'");
        if (stFind.execute(cmd.toString())) {
            java.sql.ResultSet rs = stFind.getResultSet();
            rs.getMetaData();
            while (rs.next()) {
                if (accNum.equals(rs.getString(3))) {
                    continue;
                }
                String sOrder[] = new String[4];
                sOrder[0] = rs.getString(1);
                sOrder[1] = rs.getString(2);
                sOrder[2] = rs.getString(3);
                sOrder[3] = rs.getString(4);
                vOrders.addElement(sOrder);
            }
            try {
                rs.close();
            } catch (Exception ex) {
            }
        }

        // Cleanup ALL OBJECTS
        try {
            stFind.close();
        } catch (Exception ex) {
        }
        if (vOrders.size() < 1) {
            try {
                con.close();
            } catch (Exception ex) {
            }
            return;
        }

        // === Determine status of all orders
        int nSched = 0;
        int nPend = 0;
        int nArr = 0;
        long earliestScheduled = 0;
        for (int x = 0; x < vOrders.size(); x++) {
            String sOrder[] = (String[]) vOrders.elementAt(x);
            String sStat = sOrder[3];
            if ("SCHEDULED&STARTED".equals(sStat)) {
                try {
                    con.close();
                } catch (Exception ex) {
                }
                throw new Hl7Exception("rescheduleOrderGroup[" + siteCode + "/" + accNum + "]: " + "Order already started");
            }
            if ("SCHEDULED&ARRIVED".equals(sStat)) {
                if (!ncase.util.DateUtil.today().equals(sFrom)) {
                    try {
                        con.close();
                    } catch (Exception ex) {
                    }
                    throw new Hl7Exception("rescheduleOrderGroup[" + siteCode + "/" + accNum + "]: " + "Patient has Arrived & its NOT Today!");
                }
                // Determine earliest scheduled time
                long l = ncase.util.DateUtil.convertDicomDateToSystemTime(sOrder[0], sOrder[1]);
                if (l > 0) {
                    if (earliestScheduled == 0 || l < earliestScheduled) {
                        earliestScheduled = l;
                    }
                }
                nArr++;
            } else {
                if ("UNCONFIRMED".equals(sStat)) {
                    nArr++; // Treated like arrived
                } else {
                    if ("FINISHED".equals(sStat) || "COMPLETED".equals(sStat) || "CM".equals(sStat)) {
                        try {
                            con.close();
                        } catch (Exception ex) {
                        }
                        throw new Hl7Exception("rescheduleOrderGroup[" + siteCode + "/" + accNum + "]: " + "Order already completed");
                    } else {
                        if (sStat.startsWith("SC")) {
                            // Determine earliest scheduled time
                            long l = ncase.util.DateUtil.convertDicomDateToSystemTime(sOrder[0], sOrder[1]);
                            if (l > 0) {
                                if (earliestScheduled == 0 || l < earliestScheduled) {
                                    earliestScheduled = l;
                                }
                            }
                            nSched++;
                        } else {
                            nPend++;
                        }
                    }
                }
            }
        }

        // ==== Simple logic: if more than one other order is scheduled, shift each by its offset from the earliest one.
        if (nSched > 1 && earliestScheduled > 0) {
            long lNewDate = ncase.util.DateUtil.convertDicomDateToSystemTime(sFrom, sTo);
            for (int x = 0; x < vOrders.size(); x++) {
                String sOrder[] = (String[]) vOrders.elementAt(x);
                String sStat = sOrder[3];
                if (sStat.startsWith("SC")) {

                    String sDate = sFrom;
                    String sTime = sTo;
                    if (earliestScheduled > 0) {
                        try {
                            if (Integer.parseInt(sOrder[0]) > 0) {
                                long lOrderDate = ncase.util.DateUtil.convertDicomDateToSystemTime(sOrder[0], sOrder[1]);
                                if (lOrderDate > earliestScheduled) {
                                    lOrderDate -= earliestScheduled;
                                    if (lOrderDate > 0) {
                                        // Calculate offset
                                        // Earliest scheduled is the reference time compared to reference time received
                                        Date d = new Date(lNewDate + lOrderDate);
                                        sDate = NCaseUI.getNormalizedDate(d);
                                        sTime = NCaseUI.getNormalizedTime(d);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            NCaseUI.trace("PJRisClient", "rescheduleOrderGroup:found bad scheduled date=" + sOrder[0] + " for Acc=" + sOrder[2], 3);
                        }
                    }

                    cmd = new StringBuffer("UPDATE OrderTable SET StuDat=");
                    cmd.append(sDate);
                    cmd.append(",StuTim=");
                    cmd.append(sTime);
                    cmd.append(",SiteCode='");
                    cmd.append(callerAET);
                    cmd.append("'");
                    cmd.append(",ExtRefNum='");
                    cmd.append(calledAET);
                    cmd.append("'");
                } else {
                    if ("PENDING".equals(sStat)) {
                        cmd = new StringBuffer("UPDATE OrderTable SET StuDat=");
                        cmd.append(sFrom);
                        cmd.append(",StuTim=");
                        cmd.append(sTo);
                        cmd.append(",Status='SCHEDULED',SiteCode='");
                        cmd.append(callerAET);
                        cmd.append("'");
                        cmd.append(",ExtRefNum='");
                        cmd.append(calledAET);
                        cmd.append("'");
                    } else {
                        // UN-Confirmed
                        cmd = new StringBuffer("UPDATE OrderTable SET StuDat=");
                        cmd.append(sFrom);
                        cmd.append(",StuTim=");
                        cmd.append(sTo);
                        cmd.append(",SiteCode='");
                        cmd.append(callerAET);
                        cmd.append("'");
                        cmd.append(",ExtRefNum='");
                        cmd.append(calledAET);
                        cmd.append("'");
                    }
                }
                cmd.append(" WHERE StuID='");
                cmd.append(siteCode);
                cmd.append("' AND AccNum='");
                cmd.append(sOrder[2]);
                cmd.append("' AND PatParent='");
                cmd.append(installationPatID);
                cmd.append("'");

                Statement stUpdate = con.createStatement();
                stUpdate.executeUpdate(cmd.toString());
                try {
                    stUpdate.close();
                } catch (Exception ex) {
                }
            }
            // ==== END SIMPLE LOGIC
        } else {

            // Logic: Update ALL and all scheduled to explicit period.
            cmd = new StringBuffer("UPDATE OrderTable SET StuDat=");
            cmd.append(sFrom);
            cmd.append(",StuTim=");
            cmd.append(sTo);
            cmd.append(",SiteCode='");
            cmd.append(callerAET);
            cmd.append("',ExtRefNum='");
            cmd.append(calledAET);
            cmd.append("' WHERE StuID='");
            cmd.append(siteCode);
            cmd.append("' AND PatParent='");
            cmd.append(installationPatID);
            cmd.append("'");

            // begin update items
            Statement stUpdate = con.createStatement();
            stUpdate.executeUpdate(cmd.toString());
            try {
                stUpdate.close();
            } catch (Exception ex) {
            }

            // Pending orders become scheduled
            if (nPend > 0) {
                cmd = new StringBuffer("UPDATE OrderTable SET Status='SCHEDULED',SiteCode='");
                cmd.append(callerAET);
                cmd.append("',ExtRefNum='");
                cmd.append(calledAET);
                cmd.append("' WHERE StuID='");
                cmd.append(siteCode);
                cmd.append("' AND PatParent='");
                cmd.append(installationPatID);
                cmd.append("'");
                cmd.append(" AND Status='PENDING'");
                Statement stUpdate2 = con.createStatement();
                stUpdate2.executeUpdate(cmd.toString());
                try {
                    stUpdate2.close();
                } catch (Exception ex) {
                }
            }
        }

        // Also update StudyLevel, if any
        if (NCaseUI.getBoolean("ris.ordersupdatestudies", true)) {
            java.sql.Statement stFindUp = con.createStatement();
            System.out.println("PJRisClient rescheduleOrderGroup update studies " + installationPatID + "," + siteCode);
            int nStudyUp = 0;
            cmd = new StringBuffer("SELECT StuDat,StuTim,AccNum,Status FROM OrderTable WHERE StuID='");
            cmd.append(siteCode);
            cmd.append("' AND PatParent='");
            cmd.append(installationPatID);
            cmd.append("'");
            if (stFindUp.execute(cmd.toString())) {
                java.sql.ResultSet rsUp = stFindUp.getResultSet();
                while (rsUp.next()) {
                    String sOrderStat = rsUp.getString(4);
                    if ("WAITING".equals(sOrderStat) || "CONFIRMED".equals(sOrderStat)) {
                        System.out.println("PJRisClient rescheduleOrderGroup skip generic");
                        continue;
                    }

                    Statement stT = con.createStatement();
                    cmd = new StringBuffer("UPDATE Studylevel SET StuDat=");
                    cmd.append(rsUp.getString(1));
                    cmd.append(",");
                    cmd.append("StuTim=");
                    cmd.append(rsUp.getString(2));
                    cmd.append(" WHERE PatParent='");
                    cmd.append(installationPatID);
                    cmd.append("'");
                    cmd.append(" AND AccNum='");
                    cmd.append(rsUp.getString(3));
                    cmd.append("' AND StuID='");
                    cmd.append(siteCode);
                    cmd.append("'");
                    nStudyUp += stT.executeUpdate(cmd.toString());
                    try {
                        stT.close();
                    } catch (Exception ex) {
                    }
                }

                try {
                    rsUp.close();
                } catch (Exception ex) {
                }
            }
            System.out.println("PJRisClient rescheduleOrderGroup changed " + nStudyUp + " study level instances");
            try {
                stFindUp.close();
            } catch (Exception ex) {
            }

            //  ** update dicom files
            if (nStudyUp > 0 && NCaseUI.getBoolean("ris.ordersupdatestudydata", true)) {
                try {
                    DicomCacheService dcs = new DicomCacheService();
                    int nUpdated = dcs.updateStudiesForPlacer(installationPatID, siteCode);
                    System.out.println("PJRisClient rescheduleOrderGroup changed " + nUpdated + " DICOM Objects");
                    dcs.dispose();
                } catch (Exception ex) {
                    NCaseUI.trace("PJRisClient", "rescheduleOrderGroup: Files not updated:" + ex, 2);
                }
            }
        }

        try {
            con.close();
        } catch (Exception e) {
        }
    }

    /**
     * Method MAY throw errors
     */
    private void cancelOrderGroup(String siteCode, String callerAET, String calledAET, String callingAET,
                                  String PatID, String StudyDate, String StudyTime, String AccNum)
            throws ncase.hl7.Hl7Exception, java.sql.SQLException {
        java.sql.Connection con = openConnection();
        if (con == null) {
            throw new SQLException("CancelOrderGroup:No SQL Connection");
        }

        StringBuffer cmd;
        java.sql.Statement st;

        st = con.createStatement();
        cmd = new StringBuffer("UPDATE OrderTable SET Status='CANCELLED' WHERE StuID='");
        cmd.append(siteCode);
        cmd.append("' AND PatParent='");
        cmd.append(PatID);
        cmd.append("'");

        st.executeUpdate(cmd.toString());
        try {
            st.close();
        } catch (Exception ex) {
        }
        try {
            con.close();
        } catch (Exception e2) {
        }
    }

    /**
     * Cancel order
     */
    public void cancelOrderGroup(String patID, String accessionNumber, Hdr d, String holdReason) throws Exception {
        cancelOrderGroup(accessionNumber, "", "", "", patID, "", "", "");
    }

}
