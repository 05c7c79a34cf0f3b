package ncase.swing.settings;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

import ncase.util.NCaseUI;

/**
 * Loads the colour chooser to display the current tooltip background colour and allow it
 * to be adjusted.
 */

public class TooltipBkgColorChooser extends TransparentColorWidgetLoader {

	public TooltipBkgColorChooser(Dimension dim) {
		super(dim);
		super.setTitle("Tooltip Background Selector");
		super.setToolLabel("Color Selection Tool : ");
		// Default keeps an alpha of 200, so an unset property yields a partly transparent pale
		// background.
		super.setCurrentColor(NCaseUI.getColorFromInts("diary.tooltip.bg", new Color(255,255,200,200)));
	}

	public void stateChanged(ChangeEvent e) {
		super.stateChanged(e);
		JSlider source = (JSlider) e.getSource();
		// Slider drags fire many change events; the property is written only once the drag ends,
		// so each release stores one final colour rather than every intermediate value.
		if(!source.getValueIsAdjusting()) {
			String name = "diary.tooltip.bg";
			NCaseUI.addProperty(name, super.getSelectedColor());
		}

	}

}
