/*
 * Non-instantiable helper whose make asks the given component for a volatile image of the
 * requested size.
 */
package ncase.swing;

import java.awt.Image;

import javax.swing.JComponent;

public class HiddenVolatileImage {

	private HiddenVolatileImage() {
	}

	public static Image make(JComponent component, int width, int height) {
		return component.createVolatileImage(width, height);
	}
}
