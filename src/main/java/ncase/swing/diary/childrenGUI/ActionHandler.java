package ncase.swing.diary.childrenGUI;

import java.awt.event.ActionListener;

/**
 * Empty class for Action Handlers. Override any method you need.
 */
public abstract class ActionHandler implements ActionListener {
}
