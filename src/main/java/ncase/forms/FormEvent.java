package ncase.forms;

/**
 * Carries a form's result to a FormListener. FORM_COMPLETED is a mutable static, not a constant.
 */
public class FormEvent {
    public static int FORM_COMPLETED = 0;
    private Object src;
    private int eventType;
    private Object formData;
    private String nextForm;

    /**
     * The next form is left null, meaning it is still to be determined.
     */
    public FormEvent(Object eventSource, int type, Object data) {
        src = eventSource;
        eventType = type;
        formData = data;
        nextForm = null;
    }

    /**
     * Constructor for events with a specified next form.
     *  If the next form is to be determined then use the other constructor.
     */
    public FormEvent(Object eventSource,
                     int type,
                     Object data,
                     String nextFormToShow) {
        src = eventSource;
        eventType = type;
        formData = data;
        nextForm = nextFormToShow;
    }

    public Object getFormData() {
        return formData;
    }

    public Object getSource() {
        return src;
    }

    public int getEventType() {
        return eventType;
    }

    /**
     * Get the string specifying the next form to show
     * @return The name of the next form to show, or null if it is to be determined.
     */
    public String getNextForm() {
        return nextForm;
    }
}
