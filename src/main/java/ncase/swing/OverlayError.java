package ncase.swing;

import java.awt.Color;

import javax.swing.JComponent;

/**
* An error shown in red over the middle of its parent.
*/
public class OverlayError extends OverlayObject {

	public OverlayError(JComponent parent, String message) {
		// x and y are -1 for no position; anchor 0 is the centre.
		super(parent, 0, message, -1, -1, 0);
		// The largest of the offered fonts.
		fontIndex = fonts.length - 1;
		setFont(fonts[fontIndex]);
		// An error cannot be closed by the user.
		setEnableExit(false);
	}

	public Color getForeground() {
		return Color.red;
	}
}
