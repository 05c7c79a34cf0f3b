/*
 * Maps status outcomes among three forms: a dense decimal index from 0 to 10, a hex status value,
 * and a name. Each Status is a singleton that holds only its decimal index, which selects the
 * matching entry in the parallel sCODES, sHEX_CODES and sCODE_STRINGS arrays. getStatusFromDec and
 * getStatus look a status up by decimal or by hex, while getStatus() and toString convert it back.
 */
package ncase.dicom;

/**
 * Status codes with their hex and string forms
 *
 */
public final class Status {
    public static final int OK_HEX                      = 0x0000;
    public static final int SOP_CLASS_NOT_SUPPORTED_HEX = 0x0122;

    // Failure codes
    public static final int FAILED_HEX                  = 0xC000;
    public static final int FIND_FAILED_HEX             = 0xC010;
    public static final int FIND_NO_STUDY_UID_HEX       = 0xC100;
    public static final int FIND_NO_STUDY_HEX           = 0xC200;
    public static final int FIND_NO_SERIES_UID_HEX      = 0xC210;
    public static final int CONFIG_ENCODING_ERROR_HEX   = 0xC400;
    public static final int PERMISSION_DENIED_HEX       = 0xC500;
    public static final int SEND_ERROR_HEX              = 0xC600;
    public static final int UNREACHABLE_DESTINATION_HEX = 0xC601;

    /**
     * Each DEC value is the position of its status in every lookup array below. The values must
     * therefore stay contiguous from 0 and in the same order as those arrays.
     */
    public static final int OK_DEC                       = 0;
    public static final int SOP_CLASS_NOT_SUPPORTED_DEC  = 1;

    public static final int FAILED_DEC                   = 2;
    public static final int FIND_FAILED_DEC              = 3;
    public static final int FIND_NO_STUDY_UID_DEC        = 4;
    public static final int FIND_NO_STUDY_DEC            = 5;
    public static final int FIND_NO_SERIES_UID_DEC       = 6;
    public static final int CONFIG_ENCODING_ERROR_DEC    = 7;
    public static final int PERMISSION_DENIED_DEC        = 8;
    public static final int SEND_ERROR_DEC               = 9;
    public static final int UNREACHABLE_DESTINATION_DEC  = 10;

    /* For strings */
    public static final String OK_STRING                       = "OK";
    public static final String SOP_CLASS_NOT_SUPPORTED_STRING  = "SOP_CLASS_NOT_SUPPORTED";
    public static final String FAILED_STRING                   = "FAILED";
    public static final String FIND_FAILED_STRING              = "FIND_FAILED";
    public static final String FIND_NO_STUDY_UID_STRING        = "FIND_NO_STUDY_UID";
    public static final String FIND_NO_STUDY_STRING            = "FIND_NO_STUDY";
    public static final String FIND_NO_SERIES_UID_STRING       = "FIND_NO_SERIES_UID";
    public static final String CONFIG_ENCODING_ERROR_STRING    = "CONFIG_ENCODING_ERROR";
    public static final String PERMISSION_DENIED_STRING        = "PERMISSION_DENIED";
    public static final String SEND_ERROR_STRING               = "SEND_ERROR";
    public static final String UNREACHABLE_DESTINATION_STRING  = "UNREACHABLE_DESTINATION";

    /** Created constants */
    public static final Status OK                       = new Status(OK_DEC);
    public static final Status SOP_CLASS_NOT_SUPPORTED  = new Status(SOP_CLASS_NOT_SUPPORTED_DEC);
    public static final Status FAILED                   = new Status(FAILED_DEC);
    public static final Status FIND_FAILED              = new Status(FIND_FAILED_DEC);
    public static final Status FIND_NO_STUDY_UID        = new Status(FIND_NO_STUDY_UID_DEC);
    public static final Status FIND_NO_STUDY            = new Status(FIND_NO_STUDY_DEC);
    public static final Status FIND_NO_SERIES_UID       = new Status(FIND_NO_SERIES_UID_DEC);
    public static final Status CONFIG_ENCODING_ERROR    = new Status(CONFIG_ENCODING_ERROR_DEC);
    public static final Status PERMISSION_DENIED        = new Status(PERMISSION_DENIED_DEC);
    public static final Status SEND_ERROR               = new Status(SEND_ERROR_DEC);
    public static final Status DESTINATION_UNREACHABLE  = new Status(UNREACHABLE_DESTINATION_DEC);

    /**
     * Declared after the constants, so static initialisation fills it with the created instances
     * rather than nulls. Entry i must hold the Status built with decimal value i.
     */
    private static final Status[] sCODES = {
        OK,
        SOP_CLASS_NOT_SUPPORTED,
        FAILED,
        FIND_FAILED,
        FIND_NO_STUDY_UID,
        FIND_NO_STUDY,
        FIND_NO_SERIES_UID,
        CONFIG_ENCODING_ERROR,
        PERMISSION_DENIED,
        SEND_ERROR,
        DESTINATION_UNREACHABLE
    };

    /**
     * Same order as sCODES: index 5 holds FIND_NO_STUDY_HEX because FIND_NO_STUDY_DEC is 5. A new
     * status needs an entry at the same index in all three arrays.
     */
    private static final int[] sHEX_CODES = {
        OK_HEX,
        SOP_CLASS_NOT_SUPPORTED_HEX,
        FAILED_HEX,
        FIND_FAILED_HEX,
        FIND_NO_STUDY_UID_HEX,
        FIND_NO_STUDY_HEX,
        FIND_NO_SERIES_UID_HEX,
        CONFIG_ENCODING_ERROR_HEX,
        PERMISSION_DENIED_HEX,
        SEND_ERROR_HEX,
        UNREACHABLE_DESTINATION_HEX
    };

    private static final String[] sCODE_STRINGS = {
        OK_STRING,
        SOP_CLASS_NOT_SUPPORTED_STRING,
        FAILED_STRING,
        FIND_FAILED_STRING,
        FIND_NO_STUDY_UID_STRING,
        FIND_NO_STUDY_STRING,
        FIND_NO_SERIES_UID_STRING,
        CONFIG_ENCODING_ERROR_STRING,
        PERMISSION_DENIED_STRING,
        SEND_ERROR_STRING,
        UNREACHABLE_DESTINATION_STRING
    };

    /**
     * Input that is negative or above 10 gives null rather than an exception.
     */
    public static final Status getStatusFromDec(int decimalValue) {
        if( decimalValue >= 0 && decimalValue < sCODES.length ) {
            return sCODES[decimalValue];
        } else {
            return null;
        }
    }

    /**
     * Linear search over the eleven hex values. 0xC601 is found at index 10 and returns
     * DESTINATION_UNREACHABLE, while any value not in the table returns null.
     */
    public static final Status getStatus(int statusHex) {
        for( int i = 0; i < sHEX_CODES.length; i++ ) {
            if( sHEX_CODES[i] == statusHex ) {
                return sCODES[i];
            }
        }
        return null;
    }

    /**
     * Index shared by all three arrays. Only the private constructor sets it, and only with the
     * DEC constants, so it stays within 0 to 10.
     */
    private int mStatusDec;

    private Status(int decimalValue) {
        mStatusDec = decimalValue;
    }

    /**
     * Returns false for null or a foreign type; hashCode is not overridden.
     */
    public boolean equals(Object o) {
        if( !(o instanceof Status) ) {
            return false;
        }
        Status that = (Status) o;
        return mStatusDec == that.mStatusDec;
    }

    /**
     * Returns the hex form, not the decimal index: FIND_NO_STUDY holds 5 and yields sHEX_CODES[5],
     * which is 0xC200.
     */
    public int getStatus() {
        return sHEX_CODES[mStatusDec];
    }

    public String toString() {
        // Returns the name form. DESTINATION_UNREACHABLE prints as UNREACHABLE_DESTINATION, since
        // the string array uses that spelling.
        return sCODE_STRINGS[mStatusDec];
    }

}
