/*
 * Builds a Swing menu of the window presets for one group, ordered by name, followed by a
 * "Define..." entry. Each preset becomes an item whose label shows its name and min->max range
 * with units, and whose icon carries its modality. Its action command packs the preset's fields
 * for the shared ActionListener, which also receives the "EditPresets" command from the last item.
 * Building the menu writes each preset's scalenum as a side effect.
 */
package ncase.swing.colour;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

public class PresetWindowMenu extends JMenu {

	public PresetWindowMenu(ActionListener al, String group) {
		Dimension dim = new Dimension(24,24);
		
		Thumbnail thumb = new Thumbnail(NCaseUI.getIcon("presets.gif"));
		thumb.setPreferredSize(dim);
		init(NCaseUI.getTranslation("Presets"), thumb);
		this.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));

		JMenuItem item;				
		// Items follow name order, not the order in which the group lookup returns them.
		WindowPreset[] wp = orderAlphabetically(NCaseUI.getAllPresetWindows(group));
		for(int i=0;i < wp.length;i++) {
			WindowPreset preset = wp[i];
			try {
				// scalename may hold a number or a scale name; either way the resolved number is
				// written onto the preset object itself and later into the action command.
				preset.scalenum = Integer.parseInt(preset.scalename);
			} catch(Exception ex2) {
				// not a number: look the scale up by its name
				preset.scalenum = ColorScaleFactory.getNumber(preset.scalename);
			}
			String label = new String(preset.name + " [" + preset.min + "->" + preset.max + preset.units + "]");
			if("*".equals(preset.modality)) {
				Thumbnail thumb2 = new Thumbnail(NCaseUI.getIcon("preset.gif"),"*",0.5);
				thumb2.setPreferredSize(dim);
				item = new JMenuItem(label,thumb2);
			} else {
				Thumbnail thumb2 = new Thumbnail(NCaseUI.getIcon("preset.gif"),preset.modality,0.5);
				thumb2.setPreferredSize(dim);
				item = new JMenuItem(label,thumb2);
			}
			item.addActionListener(al);
			// Example: name Bone, modality CT, min 0, max 1000, empty units and scalenum 2 give
			// "Preset=Bone,CT,0,1000,,2"; the listener sees only this string.
			item.setActionCommand(new String("Preset=" + preset.name + "," + preset.modality + "," + preset.min + "," + preset.max + "," + preset.units + "," + preset.scalenum));
			item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
			// A hotKey of "F3" gives VK_F1+2, which is VK_F3; text that fails to parse, such as
			// "X", leaves the item without an accelerator.
			if(preset.hotKey != null) {
				try {
					// hot keys are given as "F<n>"
					item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1+(Integer.parseInt(preset.hotKey.substring(1))-1), 0));
				} catch(Exception ex) {}
			}
			add(item);
		}
		
		// Added after every preset, so it always sits at the bottom of the menu.
		Thumbnail thumb2 = new Thumbnail(NCaseUI.getIcon("presets.gif"));
		thumb2.setPreferredSize(dim);
		item = new JMenuItem(NCaseUI.getTranslation("Define")+"...",thumb2);
		item.addActionListener(al);
		item.setActionCommand("EditPresets");
		item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
		add(item);
	}
	
	// insertion sort by preset name
	private WindowPreset[] orderAlphabetically(WindowPreset[] presets) {
		// Null or single-element input is returned as it is, without copying.
		if(presets == null || presets.length < 2) return presets;
		
		Vector v = new Vector();
		v.addElement(presets[0]);
		for(int i=1;i < presets.length;i++) {
			int step = -1;
			// Finds the first already placed preset whose name sorts after this one; the strict <
			// keeps presets with equal names in input order.
			for(int j=0;j < v.size();j++) {
				WindowPreset testPreset = (WindowPreset)v.elementAt(j);
				if(presets[i].name.compareTo(testPreset.name) < 0) {
					step = j;
					break;
				}
			}
			
			// step stays -1 when no placed name is larger, so the preset goes to the end; for
			// example, inserting B into [A, C] gives step 1 and [A, B, C].
			if(step >= 0) v.insertElementAt(presets[i],step);
			else v.addElement(presets[i]);
		}
		
		// The sorted presets go into a new array, so the order of the input array is left
		// unchanged.
		WindowPreset[] ret = new WindowPreset[v.size()];
		for(int i=0;i < ret.length;i++) {
			ret[i] = (WindowPreset)v.elementAt(i);
		}
		
		return ret;
	}	

}
