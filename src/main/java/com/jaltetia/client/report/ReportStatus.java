/*
 * Defines three fixed report status values, each holding an int code from 0 to 2. The code is used
 * as an index into parallel arrays, so position 0 is always reported, 1 referred and 2 CPD
 * referred, giving both a menu label and a status string. Instances come only from the constants
 * or from the static lookup by code.
 */
package com.jaltetia.client.report;

/**
 * <p>Title: jaltetia</p>
 * <p>Description: The possible status values for a report on a report-component - i.e. the values
 * "reported" (the report is complete), "referred" and "CPD referred".</p>
 *
 */

public class ReportStatus {

    public static final int REPORTED_CODE = 0;
    public static final int REFERRED_CODE = 1;
    public static final int CPD_REFERRED_CODE = 2;
    public static final String REPORTED_STRING = "REPORTED";
    public static final String REFERRED_STRING = "REFERRED";
    public static final String CPD_REFERRED_STRING = "CPD_REFERRED";
    public static final String REPORT_MENU_STRING = "Report";
    public static final String REFER_MENU_STRING = "Refer";
    public static final String CPD_REFER_MENU_STRING = "CPD Report";
    public static final ReportStatus REPORTED = new ReportStatus(0);
    public static final ReportStatus REFERRED = new ReportStatus(1);
    public static final ReportStatus CPD_REFERRED = new ReportStatus(2);
    /**
     * These three constants must be declared above this array, because static fields initialise in
     * order and later ones would still be null here.
     */
    private static final ReportStatus[] sCODES=new ReportStatus[]{REPORTED,REFERRED,CPD_REFERRED};
    public static final String[] sMENU_STRINGS = new String[]{REPORT_MENU_STRING,REFER_MENU_STRING,CPD_REFER_MENU_STRING};
    private static final String[] sCODE_STRINGS = new String[]{REPORTED_STRING,REFERRED_STRING,CPD_REFERRED_STRING};
    private int mStatus;

    public static final ReportStatus getStatus(int iStatus){
        // Codes outside 0 to 2, such as -1 or 3, return null rather than throwing.
        if (iStatus>=0 && iStatus<sCODES.length) return sCODES[iStatus];
        return null;
    }

    private ReportStatus(int iStatus){
        mStatus=iStatus;
    }

    public boolean equals(Object obj){
        return obj instanceof ReportStatus && mStatus==((ReportStatus)obj).mStatus;
    }

    public int getStatus(){
        return mStatus;
    }

    public String getMenuString(){
        // For example, REFERRED has code 1, so this returns "Refer", while toString returns
        // "REFERRED".
        return sMENU_STRINGS[mStatus];
    }

    public String toString(){
        return sCODE_STRINGS[mStatus];
    }
}
