/*
 * Receives FormEvent notifications through its single formUpdate callback.
 */
package ncase.forms;

public interface FormListener {
    public void formUpdate(FormEvent evt);
}
