/*
 * Joins both mouse listener interfaces in one abstract type and implements none of their methods.
 */
package ncase.swing;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public abstract class MouseHandler
	implements MouseListener, MouseMotionListener
{
}
