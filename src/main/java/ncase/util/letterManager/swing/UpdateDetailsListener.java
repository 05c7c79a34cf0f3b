package ncase.util.letterManager.swing;

/**
 * the listener interface for accepting the changes made in the TemplateTextFieldChooser window.
 */
public interface UpdateDetailsListener {
    /**
     * Update the details.
     */
    public void updateDetails(final UpdateDetailsEvent lte);
}
