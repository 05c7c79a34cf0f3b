package ncase.swing;

import javax.swing.JComponent;

/*
 * Allows relocation of a drop target away from the 
 * display assigned the target so intermediate feedback
 * can occur elsewhere.
 */

public interface Target {
	
	/**
	 * Can change the drop target during a drag and drop
	 * operation from one object (which must implement the
	 * Target interface itself) to another JComponent.
	 */
	 public JComponent getComponent(JComponent current);
}
