package com.lt.gui;

import java.awt.Component;

/**
 * Interface for active components placed in a document.
 * 
 * 
 */
public interface ActiveComponent {

	  /**
	   * Get the current position in the document
	   * 
	   */
	public int getPosition();

	public void setSelected(boolean selected);

	public Component getActiveClone();

}
