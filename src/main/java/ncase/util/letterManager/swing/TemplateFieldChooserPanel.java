/*
 * An empty white panel with manual layout.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;

import javax.swing.JPanel;

public class TemplateFieldChooserPanel 
extends JPanel
{
	public TemplateFieldChooserPanel() 
	{
		setLayout(null);
		setBackground(Color.white);
	}
	
}
