/*
 * Lays out ButtonBar components in horizontal rows without a layout manager. Each bar keeps its
 * row number, and optionally a name, as client properties on the bar itself. doLayout and
 * getPreferredSize both get row widths and heights from the visible bars through getRowDimensions,
 * and they walk the rows in ascending order, so unused row numbers leave no gap. The container
 * listens to the mouse on every bar it adds: a press remembers the bar, a drag sets a flag, and
 * the release moves the bar into another row, into a new row between two rows, or to the top or
 * bottom. After a release it fires a "PreferredSize" property change so that an owner can resize
 * it.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A container for <code>ButtonBar</code>s.
 */
public class ButtonBarContainer 
  extends JPanel
  implements MouseListener, MouseMotionListener
{
  /**
   * Client property keys stored on each bar; a bar with no row property counts as row 0.
   */
  private final static String BAR_ID  = "BarName";
  private final static String BAR_ROW = "BarRow";
  
  /**
   * Set by mousePressed and read by mouseReleased. The drag flag is cleared on each handled
   * release, so a plain click never moves a bar.
   */
  private ButtonBar currentBar;
  private boolean   barIsDragging;
  
  /**
   * Constructor for <code>ButtonBarContainer</code>.
   */
  public ButtonBarContainer()
  {
    super();
    // With no layout manager, doLayout sets the bounds of every bar itself.
    setLayout(null);
  }
  
  /**
   * Add a ButtonBar.
   */
  public void addButtonBar(ButtonBar bar, String name)
  {
    addButtonBar(bar, name, 0);
  }
  
  /**
   * Add a ButtonBar.
   */
  public void addButtonBar(ButtonBar bar, int row)
  {
    addButtonBar(bar, null, row);
  }
  
  /**
   * Add a ButtonBar.
   */
  public void addButtonBar(ButtonBar bar, String name, int row)
  {
    // A null name leaves the bar unnamed, so hasBar and removeBar can never find it.
    if(name != null)
      bar.putClientProperty(BAR_ID, name);
    bar.putClientProperty(BAR_ROW, new Integer(row));
    // The container then receives press, drag and release events from this bar, which drive the
    // moves in mouseReleased.
    bar.addMouseListener(this);
    bar.addMouseMotionListener(this);
    add(bar);
  }
  
  /**
   * Check if a ButtonBar exists.
   */
  public boolean hasBar(String name)
  {
    Object id;
    JComponent c;
    
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = (JComponent)getComponent(i);
      id = c.getClientProperty(BAR_ID);
      if(id != null && name.equals((String)id))
        return true;
    }
    
    return false;
  }
  
  /**
   * Remove a ButtonBar.
   */
  public void removeBar(String name)
  {
    Object id;
    JComponent c;
    
    // Only the first bar with a matching name is removed; any later bar with the same name stays.
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = (JComponent)getComponent(i);
      id = c.getClientProperty(BAR_ID);
      if(id != null && name.equals((String)id))
      {
        remove(c);
        return;
      }
    }
  }
  
  // JComponent methods.
  // ----------------------------------------------------
  
  /**
   * Return the preferred dimensions for this container.
   */
  public Dimension getPreferredSize()
  {
    Dimension result, value;
    Hashtable rows;
    Enumeration elements;
    
    rows = getRowDimensions();
    result = new Dimension();
    // Height is the sum of the row heights and width is the widest row; for example, rows of
    // 300x24 and 180x30 give 300x54.
    elements = rows.elements();
    while(elements.hasMoreElements())
    {
      value = (Dimension)elements.nextElement();
      result.height += value.height;
      if(value.width > result.width)
        result.width = value.width;
    }
    
    return result;
  }
  
  /**
   * Layout the ButtonBars.
   */
  public void doLayout()
  {
    int x, y, row, count, bars, barRow;
    Hashtable rows;
    Dimension size, p, c;
    JComponent component;
    
    x = row = y = 0;
    rows = getRowDimensions();
    size = getSize();
    // getNextRow returns the given row if it exists, otherwise the next larger one, and -1 past
    // the end. With rows {0, 2, 5} the loop visits 0, 2 and 5 and stacks them with no gap.
    while((row = getNextRow(rows, row)) >= 0)
    {
      bars = getNumBarsInRow(row);
      c = (Dimension)rows.get(new Integer(row));
      x = count = 0;
      for(int i = 0; i < getComponentCount(); i++)
      {
        component = (JComponent)getComponent(i);
        if(component.isVisible())
        {
          barRow = 0;
          try { barRow = ((Integer)(component.getClientProperty(BAR_ROW))).intValue(); }
          catch(Exception e) {}
          if(barRow == row)
          {
            count++;
            p = component.getPreferredSize();
            // The last visible bar of a row is stretched to the container's right edge, while the
            // others keep their preferred width. Bars are placed in component order, so a bar
            // added later sits further right.
            if(count == bars)
              component.setBounds(x, y, size.width - x, c.height);
            else
              component.setBounds(x, y, p.width, c.height);
            x += p.width;
          }
        }
      }
      
      // Searching from the next number keeps the same row from being returned again.
      row++;
      y += c.height;
    }
  }
  
  // MouseListener methods.
  // ----------------------------------------------------
  
  public void mouseEntered(MouseEvent event)
  {
  }
  
  public void mouseExited(MouseEvent event)
  {
  }
  
  public void mouseMoved(MouseEvent event)
  {
  }
  
  public void mouseClicked(MouseEvent event)
  {
  }
  
  public void mousePressed(MouseEvent event)
  {
    // Only bars added through addButtonBar register this listener, which is why the source is cast
    // to ButtonBar.
    currentBar = (ButtonBar)event.getSource();
  }
  
  public void mouseReleased(MouseEvent event)
  {
    int x, y, myRow, gap, breakPct;
    Dimension size;
    Rectangle r;
    ButtonBar bar, above;
    
    // A release without a preceding drag does nothing.
    if(!barIsDragging || currentBar == null) return;
    barIsDragging = false;
    myRow = getRow(currentBar);
    size = getSize();
    r = currentBar.getBounds();
    // Event coordinates are relative to the dragged bar, so adding its origin gives container
    // coordinates.
    x = event.getX() + r.x;
    y = event.getY() + r.y;
    bar = null;
    
    breakPct = 10;
    
    // Over empty space getComponentAt returns the container itself, so the cast fails and bar
    // stays null.
    try { bar = (ButtonBar)getComponentAt(x, y); }
    catch(Exception e) {}
    if(bar != null && getRow(bar) != myRow)
    {
      r = bar.getBounds();
      // gap is 10 percent of the target bar's height, for example 3 pixels for a 30-pixel bar. A
      // drop within 3 pixels of its top or bottom edge opens a new row instead of joining that
      // row.
      gap = (r.height*breakPct)/100;
      if(y > r.y - gap && y < r.y + gap)
      {
        bar = null;
        // Probing just above the top edge finds the bar in the row above, and the dragged bar then
        // goes into a new row after that row, between the two. If no bar is found there, nothing
        // moves.
        try { bar = (ButtonBar)getComponentAt(x, y-gap); }
        catch(Exception e) {}
        if(bar != null)
          if(getRow(bar) != myRow || getNumBarsInRow(myRow) > 1)
          {
            // Removing the bar first keeps insertBar from shifting the dragged bar's own row
            // number.
            remove(currentBar);
            insertBar(currentBar, getRow(bar));
          }
      }
      else if(y > r.y + r.height - gap && y < r.y + r.height + gap)
      {
        above = null;
        try { above = (ButtonBar)getComponentAt(x, y-gap); }
        catch(Exception e) {}
        if(above != null)
          if(getRow(above) != myRow || getNumBarsInRow(myRow) > 1)
          {
            remove(currentBar);
            // Near the bottom edge, the new row goes right after the target bar's row.
            insertBar(currentBar, getRow(bar));
          }
      }
      else
      {
        // Otherwise the bar joins the target's row; because it is appended last, it is laid out
        // rightmost there.
        remove(currentBar);
        addButtonBar(currentBar, getRow(bar));
      }
    }
    else if(y < 10 && (getNextRow(0) != myRow || getNumBarsInRow(myRow) > 1))
    {
      remove(currentBar);
      insertBar(currentBar, -1);
    }
    else if(y > size.height - 10 && (getMaxRow() != getRow(currentBar) || getNumBarsInRow(myRow) > 1))
    {
      remove(currentBar);
      addButtonBar(currentBar, getMaxRow() + 1);
    }
    // This fires on every handled release, whether or not a bar moved; Component skips the event
    // when the old and new values are equal.
    firePropertyChange("PreferredSize", getSize(), getPreferredSize());
  }
  
  // MouseMotionListener methods.
  // ----------------------------------------------------
  
  public void mouseDragged(MouseEvent event)
  {
    // Any motion with a button held marks the pressed bar as dragged.
    barIsDragging = true;
  }
  
  // utility methods.
  // ----------------------------------------------------
  
  private Hashtable getRowDimensions()
  {	
    // Maps each row number to the summed preferred width and the tallest preferred height of its
    // visible bars; for example, bars of 100x24 and 80x30 in row 1 give 180x30. The loop has no
    // end test: getComponent throws past the last index, and the catch returns what has been
    // built.
    Hashtable result;
    Integer iRow;
    Dimension newSize, currentSize;
    JComponent component;
    int i;
    
    result = new Hashtable();
    try
    {
      i = 0;
      while(true)
      {
        do
        {
          component = (JComponent)getComponent(i++);
        } while(!component.isVisible());
        
        iRow = (Integer)(component.getClientProperty(BAR_ROW));
        if(iRow == null) iRow = new Integer(0);
        newSize = component.getPreferredSize();
        currentSize = (Dimension)result.get(iRow);
        // The first bar's preferred size becomes the row entry, and later bars in the same row are
        // added into it.
        if(currentSize == null)
          result.put(iRow, newSize);
        else
        {
          currentSize.width += newSize.width;
          if(newSize.height > currentSize.height)
            currentSize.height = newSize.height;
        }
      }
    } catch(Exception e) {}
    
    return result;
  }
  
  private int getRow(JComponent component)
  {
    Integer iRow;
    
    iRow = (Integer)(component.getClientProperty(BAR_ROW));
    if(iRow == null) iRow = new Integer(0);
    return iRow.intValue();
  }
  
  /**
   * Returns -1 when no bar is visible, so getMaxRow() + 1 then gives row 0.
   */
  private int getMaxRow()
  {
    int i, result, row;
    JComponent component;
    
    result = -1;
    i = 0;

    try
    {
      while(true)
      {
        do
        {
          component = (JComponent)getComponent(i++);
        } while(!component.isVisible());

        row = getRow(component);
        if(row > result)
          result = row;
      }
    } catch(Exception e) {}
    
    return result;
  }
  
  /**
   * Returns the smallest row key at or above current, or -1 if there is none; an exact match
   * returns at once. With keys {1, 4, 7} and current 2, the result is 4.
   */
  private int getNextRow(Hashtable rows, int current)
  {
    int result;
    Enumeration keys;
    int itemRow;
    
    result = -1;
    keys = rows.keys();
    while(keys.hasMoreElements())
    {
      itemRow = ((Integer)(keys.nextElement())).intValue();
      if(itemRow < current)
        continue;
      else if(itemRow == current)
        return itemRow;
      else if(result < 0)
        result = itemRow;
      else if(itemRow < result)
        result = itemRow;
    }
    
    return result;
  }
  
  private int getNextRow(int current)
  {
    return getNextRow(getRowDimensions(), current);
  }
  
  /**
   * Invisible bars are not counted, which keeps doLayout's last-bar stretch correct.
   */
  private int getNumBarsInRow(int row)
  {
    int result;
    int i;
    JComponent component;
    
    result = 0;
    i = 0;
    try
    {
      while(true)
      {
        do
        {
          component = (JComponent)getComponent(i++);
        } while(!component.isVisible());

        if(getRow(component) == row)
          result++;
      }
    } catch(Exception e) {}
    
    return result;
  }
  
  /**
   * For example, with bars in rows 0, 1 and 2 and afterRow 0, rows 1 and 2 become 2 and 3, and the
   * new bar takes row 1 alone. Only visible bars are renumbered.
   */
  private void insertBar(ButtonBar bar, int afterRow)
  {
    int i, row;
    JComponent component;
    
    i = 0;
    try
    {
      while(true)
      {
        do
        {
          component = (JComponent)getComponent(i++);
        } while(!component.isVisible());

        // shift the rows below the insertion point down by one
        row = getRow(component);
        if(row > afterRow)
          component.putClientProperty(BAR_ROW, new Integer(row + 1));
      }
    } catch(Exception e) {}

    addButtonBar(bar, afterRow+1);
  }
}
