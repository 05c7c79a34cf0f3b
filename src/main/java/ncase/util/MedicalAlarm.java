/*
 * Records one alarm's patient id, code, severity and two text values in public, mutable fields,
 * and formats them all into one line for display.
 */
package ncase.util;

import java.util.Date;

/**
 * Represents an alarm 
 *
 */
public class MedicalAlarm {
    
    /** All over criticality */
    public double severity;
    
    /** The alarm code */
    public String code;
    
    /** The creation time */
    public long createdAt;
    
    /** Some text */
    public String text1;
    public String text2;
    
    public String patid;
    
    public MedicalAlarm(String pid, String code, double severity, String t1, String t2) {
        this.patid = pid;
        this.code = code;
        this.severity = severity;
        text1 = t1;
        text2 = t2;
        // Epoch milliseconds taken at construction; toString renders them through Date in the
        // local time zone.
        createdAt = System.currentTimeMillis();
    }
    
    public String toString() {
        return "Alarm for Patient "+ this.patid+"<"+code+"/"+severity+" "+text1+","+text2+" @"+new Date(createdAt).toString()+">"; 
    }
}
