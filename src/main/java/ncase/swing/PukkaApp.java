/*
 * Contract for an app: take a desktop listener, report a name, dispose.
 */
package ncase.swing;

import java.awt.event.ActionListener;

public interface PukkaApp {
    public abstract void setDesktopListener(ActionListener ad);
    public abstract String getName();
    public abstract void dispose();
}
