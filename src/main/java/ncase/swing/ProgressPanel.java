/*
 * Draws a red bar whose length is a percentage of the panel's inner width, on a white, bevelled
 * background.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * ProgressPanel
 *
 */
public class ProgressPanel extends JPanel {

	private double percent;        

	/**
	 * Constructor
	 */
	public ProgressPanel(double percent) {
		setBorder(BorderFactory.createLoweredBevelBorder() );
		setBackground(Color.white);
		this.percent = percent;
	}

	/**
	 * Set the percent complete
	 */
	public void setPercent(double percent) {
		this.percent = percent;
		repaint();
	}
	 
	/**
	 * Paint the JPanel
	 */	
    	public void paint(Graphics g) {
		super.paint(g);
		Dimension size = this.getSize(); //get the width of the panel
		g.setColor(Color.red);

		// Panels taller than 16 pixels get a 4-pixel margin, others 1 pixel. For example, width
		// 208, height 20 and 50 percent give a bar 100 wide and 12 high at (4,4).
		if (size.height > 16)
			g.fillRect(4, 4, (int) (((double) (size.width - 8)) * percent / 100.0), size.height - 8); 
		else
			g.fillRect(1, 1, (int) (((double) (size.width - 2)) * percent / 100.0), size.height - 2); 
	}
}
