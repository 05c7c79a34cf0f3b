/*
 * Event passed to MailListener: an integer type from the constants below, the object that raised
 * it and an optional payload. MailContentViewer uses the addressee, transport, progress and
 * failure types and raises CONTENT_AVAILABLE itself.
 */
package ncase.query;

public class MailEvent{

    public static final int ADRESSEE_AVAILABLE      = 1;
    public static final int ADRESSEE_NOT_AVAILABLE  = 2;
    public static final int CONTENT_AVAILABLE       = 3;
    public static final int CONTENT_NOT_AVAILABLE   = 4;
    public static final int OPEN_TRANSPORT          = 5;
    public static final int START_SEND              = 6;
    public static final int SEND_PROGRESS           = 7;
    public static final int SEND_FAILED             = 8;
    public static final int START_READ              = 9;
    public static final int READ_PROGRESS           = 10;
    public static final int READ_FAILED             = 11;
    public static final int CLOSE_TRANSPORT         = 12;
    public static final int END_SEND                = 13;

    public Object eventSource;
    /**
     * Payload whose form depends on type; for SEND_PROGRESS, MailContentViewer expects a text
     * string of labels and numbers.
     */
    public Object data;
    public int type;

    public MailEvent(int type, Object eventSource, Object data) {
        this.eventSource = eventSource;
        this.data = data;
        this.type = type;
    }

    public String toString(){
        return "MailEvent["+type+","+eventSource+","+data+"]";
    }

}
