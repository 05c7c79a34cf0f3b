/*
 * Builds a borderless, transparent button whose normal, rollover/selected and disabled images are
 * Thumbnails loaded by icon name, and resizes those images to the button on every layout.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

public class ThumbnailButton extends JButton {

	protected Thumbnail ic, ro, di;

	public ThumbnailButton(String iconName, String rolloverIconName,
			String actionCommand, String toolTip) {
		super();

		ic = new Thumbnail(NCaseUI.getIcon(iconName));
		setIcon(ic);

		ro = new Thumbnail(NCaseUI.getIcon(rolloverIconName));
		setRolloverIcon(ro);

		setContentAreaFilled(false);
		setBorder(null);
		setForeground(Color.black);
		setActionCommand(actionCommand);
		setBorderPainted(false);
		setFocusPainted(false);
		setRolloverEnabled(true);

		if (toolTip != null)
			setToolTipText(toolTip);

		setSelectedIcon(ro);
		// The disabled image is a separate Thumbnail of the normal icon, marked disabled.
		di = new Thumbnail(NCaseUI.getIcon(iconName));
		di.setEnabled(false);
		setDisabledIcon(di);

		setOpaque(false);
		setMargin(new Insets(1, 1, 1, 1));
	}

	public void doLayout() {
		// Thumbnails get the button size less 2 pixels each way, so a 34x34 button gives 32x32
		// images, before children are laid out.
		Dimension d = getSize();
		d.width -= 2;
		d.height -= 2;
		ic.setPreferredSize(d);
		ro.setPreferredSize(d);
		di.setPreferredSize(d);
		super.doLayout();
	}
}
