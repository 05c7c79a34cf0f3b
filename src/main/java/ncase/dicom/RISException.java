package ncase.dicom;

public class RISException extends Exception {
    
    /** Creates a new instance of RISException */
    public RISException(String msg) {
        super(msg);
    }

    /**
     * Prefixes the message with the class name instead of the default fully qualified form.
     */
    public String toString() {
        return "RISException:"+getMessage();
    }
    
}
