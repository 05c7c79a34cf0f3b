package ncase.swing.settings;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

import ncase.util.NCaseUI;

/**
 * Wrapper to invoke the colour chooser to allow the user to select a colour for the
 * tooltip foreground.
 * The value is stored in the property diary.tooltip.fg
 *
 */

public class TooltipFgColorChooser extends ColorWidgetLoader {

	/**
	 * @param dim Dimension passed to the colour widget loader
	 */
	public TooltipFgColorChooser(Dimension dim) {
		super(dim);
		super.setTitle("Tooltip Foreground Selector");
		super.setToolLabel("Color Selection Tool : ");
		// Black is used when diary.tooltip.fg has not been set.
		super.setCurrentColor(NCaseUI.getColor("diary.tooltip.fg", Color.black));
	}
	
	public void stateChanged(ChangeEvent e) {
		// Superclass handling runs first so getSelectedColor reflects this event before it is
		// stored.
		super.stateChanged(e);
		JSlider source = (JSlider) e.getSource();
		// Only the settled value is stored; events during a drag are ignored, so the property
		// changes once per adjustment.
		if(!source.getValueIsAdjusting()) {
			String name = "diary.tooltip.fg";
			NCaseUI.addProperty(name, super.getSelectedColor());
		}

	}
	
	
}
