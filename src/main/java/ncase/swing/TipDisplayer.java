package ncase.swing;

import java.awt.Container;

import javax.swing.JComponent;

/*
 * Displays a 'tool-tip' popup on an overlay component.
 */
public interface TipDisplayer {
	
	/**
	 * Display a temporary overlay tool tip.
	 */
	public void showTip(JComponent c, Container overlay, int x, int y);
	
	/**
	 * Release the tooltip overlay.
	 */
	public void hideTip();

}
