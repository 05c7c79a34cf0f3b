package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JComponent;

/**
 Interface for classes that want to allow windows to be dragged over it.
 It will manage the activation of the dragging interface, and the
 interpretation of drops.
*/
public interface DragAreaManager {
  /// begin dragging
  public DragArea activateArea(Dimension windowSize, Color color);

  /// end dragging
  public void deactivateArea(DragArea area);

  /// return true if we should accept drop
  public boolean acceptDrop(Object id, Object pane, Point dropPoint, JComponent comp);
}
