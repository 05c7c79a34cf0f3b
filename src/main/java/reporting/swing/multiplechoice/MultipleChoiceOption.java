/*
 * Holds one multiple-choice slot for a MultipleChoiceTextArea: the list of choices, the character
 * position in the area's raw text where the slot is spliced in, the chosen index, and the screen
 * rectangle that the area computes for the slot. A popup menu lists the choices. Picking an item
 * sets the chosen index by matching the item's action command, then asks the invoking text area to
 * redraw. With nothing chosen, the slot shows three spaces, and getSelectionLength reports that
 * width so the area can lay out the rectangle.
 */
package reporting.swing.multiplechoice;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class MultipleChoiceOption implements ActionListener
{
  private String[] options;
  private JPopupMenu popup;
  private int pos;
  /**
   * Index into options, or -1 while nothing is chosen.
   */
  private int selected;
  private Rectangle rect;
  
  public MultipleChoiceOption(String[] options, int pos)
  {
    this.pos = 0;
    rect = null;
    selected = -1;
    setOptions(options);
    setPosition(pos);
  }

  public void actionPerformed(ActionEvent ae)
  {
    for (int i = 0; i < options.length; i++)
    {
      // The menu item's action command is the same String instance as the option.
      if (ae.getActionCommand() == options[i])
      {
        selected = i;
      }
    } 
    ((MultipleChoiceTextArea)popup.getInvoker()).update();
  }

  public String[] getOptions() { return options; }

  public JPopupMenu getPopupMenu()
  {
    // The menu is built on the first call only, so a later setOptions does not change an existing
    // menu.
    if (null != popup) 
    {
      return popup;
    }
    popup = new JPopupMenu();
    for (int i = 0; i < options.length; i++)
    {
      JMenuItem jmi = new JMenuItem(options[i]);
      jmi.addActionListener(this);
      popup.add(jmi);
    }
    return popup;
  }

  public int getPosition() { return pos; }

  public Rectangle getRectangle() { return rect; }

  public String getSelected()
  {
    if (selected >= 0) 
    {
      return options[selected];
    }
    // The three-space blank keeps an unchosen slot visible, and getSelectionLength returns 3 to
    // match it.
    return "   ";
  }

  public int getSelectedIndex() { return selected; }
  
  public int getSelectionLength()
  {
    if (selected >= 0) 
    {
      return getSelected().length();
    }
    return 3;
  }

  public void setOptions(String[] options) { this.options = options; }

  public void setPosition(int pos) { this.pos = pos; }

  public void setRectangle(Rectangle rect)
  {
    this.rect = rect;
  }

  public void setSelected(String option)
  {
    // An option not found in the list leaves the current choice unchanged.
    for (int i = 0; i < options.length; i++)
    {
      if (option.equals(options[i]))
      {
        selected = i;
        return;
      }
    }
  }

  public void setSelectedIndex(int index) throws ArrayIndexOutOfBoundsException
  {
    if (index < options.length)
    {
      selected = index;
    }
    else
    {
      throw(new ArrayIndexOutOfBoundsException(index));
    }
  }
  
  public int getOptionCount() { return options.length; }

}
