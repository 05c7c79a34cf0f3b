package ncase.swing.diary.childrenGUI;

import java.awt.Image;
import java.awt.Rectangle;

import ncase.swing.MouseHandler;

/**
 * The generic interface class for item renderers of all kinds.
 * Uses Strings for names and values.
 *
 */
public interface DiaryItemRenderer {

  void setBounds(Rectangle bounds);
  Rectangle getBounds();
  
  /**
   * Lay out the child-components for this renderer.
   */
  void doLayout();
  
  /**
   * If you do not want this renderer to be painted -- then
   * set this false. ie this is the visibilty attribute for renderers
   */
  void setPaintable(boolean paintable);
  /**
   * When false, the renderer is not painted.
   */
  boolean isPaintable();
  
  /**
   * Whether the user may interactively change this item.
   */
  void setChangable(boolean changable);
  boolean isChangable();
  
  /**
   * Set the set of attributes and values for this diary item.
   * These may be interpreted by each renderer.
   */
  void setValues(String[] keys, String[] values, int numAttributes, int numValues, int valueLen);
  
  /**
   * Specify the fields to display in each renderer item.
   */
  void setDisplayFields(int[] fieldNamePtrs);
  
  /**
   * Set the field holding the icon.
   */
  void setIconField(String s);
  
  /**
   * Set icon. But better to set icon field instead.
   */
  void setIcon(Image i);
  
  void setMouseHandler(MouseHandler handler);
  MouseHandler getMouseHandler();
  
}
