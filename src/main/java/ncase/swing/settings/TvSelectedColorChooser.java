/*
 * Configures the inherited widget for the TV.selectedColor property, starting from
 * NCaseUI.getColor with Color.RED passed as the default, and writes the selected color string back
 * through NCaseUI.
 */
package ncase.swing.settings;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

import ncase.util.NCaseUI;

public class TvSelectedColorChooser extends ColorWidgetLoader {
	
	private static final long serialVersionUID = 1L;

	public TvSelectedColorChooser(Dimension dim){
		super(dim);
		setTitle("TV Selected Color Selector");
		setToolLabel("Color Selection Tool : ");
		setCurrentColor(NCaseUI.getColor("TV.selectedColor",Color.RED));
	}
	
	public void stateChanged(ChangeEvent ce) {
		super.stateChanged(ce);
		// Stores only once the firing slider stops moving, so a drag writes one value.
		if(!((JSlider)ce.getSource()).getValueIsAdjusting()) NCaseUI.addProperty("TV.selectedColor",this.getSelectedColor());
	}
}
