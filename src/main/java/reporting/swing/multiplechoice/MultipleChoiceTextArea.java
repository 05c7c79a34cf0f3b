/*
 * Shows a line of text with MultipleChoiceOption slots spliced in at positions of the raw text.
 * Each slot is rendered as its current choice wrapped in quotes and underlined in red. update
 * rebuilds the shown content through getDisplayText. Each paint recomputes every slot's rectangle
 * from document offsets and draws the underlines. A click inside a rectangle opens that slot's
 * popup, and choosing from it calls update again.
 */
package reporting.swing.multiplechoice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class MultipleChoiceTextArea extends JTextArea implements MouseListener
{
  /**
   * Slots in splice order; getDisplayText and calculateRectangles both rely on their positions not
   * decreasing along the list.
   */
  private Vector options;
  /**
   * Raw text without any choices; slot positions index into this text, not into the displayed
   * content.
   */
  private String text;

 /**
 * Creates a non-editable text area which can display multiple choice portions.
 * The options are set later through addOption(s); the text can be replaced through setText.
 */
  public MultipleChoiceTextArea(String text)
  {
    // The text argument is stored here; content only appears once the display is updated.
    super(1,1);
    this.text = text;
    setEditable(false);
    addMouseListener(this);
    options = new Vector();
  }

  public void addOption(MultipleChoiceOption mco)
  {
    options.add(mco);
    update();
  }
  
  public void addOptions(Collection options)
  {
    this.options.addAll(options);
    update();
  }
  
  public Dimension getMinimumSize()
  {
    return modifyDimensionForUnderline(super.getMinimumSize());
  }
  
  public Dimension getPreferredSize()
  {
    return modifyDimensionForUnderline(super.getPreferredSize());
  }
  
  private Dimension modifyDimensionForUnderline(Dimension dim)
  {
    // The two extra pixels fit the double underline that paintComponent draws just below each
    // rectangle.
    dim.height += 2;
    return dim;
  }
  
  private void calculateRectangles()
  {
    int fontHeight = getFontMetrics(getFont()).getHeight();
    if ((null != getSize()) && isVisible())
    {
      int j = 0;
      for (int i = 0; i < options.size(); i++)
      {
        try {
          MultipleChoiceOption mco = (MultipleChoiceOption)options.get(i);
          int pos = mco.getPosition();
          // j counts the characters that earlier slots have inserted, so raw position plus j gives
          // the display offset. For example, slots at raw positions 2 and 4 with nothing chosen
          // each add 5 characters (three spaces plus two quotes), giving display offsets 2 and 9.
          int displayPos = j + pos;
          // the displayed selection is wrapped in two quote characters
          int length = mco.getSelectionLength() + 2;
          j += length;
          Rectangle r1 = modelToView(displayPos);
          Rectangle r2 = modelToView(displayPos + length);
          // The width spans the quoted choice, and the height is always one font line.
          mco.setRectangle(new Rectangle(r1.x, r1.y, r2.x - r1.x, fontHeight));
        } catch (javax.swing.text.BadLocationException ble) 
        {
          // An offset the view cannot map ends the pass, so this slot and all later slots keep
          // their previous rectangles.
          break;
        } catch (java.lang.NullPointerException npe)
        {
          break;
        }
      }
    }
  }
  
  public void clearOptions()
  {
    this.options.clear();
  }
  
  public String getDisplayText()
  {
    StringBuffer sb = new StringBuffer();
    int j = 0;
    for (int i = 0; i < options.size(); i++)
    {
      MultipleChoiceOption mco = (MultipleChoiceOption)options.get(i);
      int pos = mco.getPosition();
      // A position past the text length, or smaller than the one before it, makes substring throw
      // StringIndexOutOfBoundsException.
      sb.append(text.substring(j, pos));
      sb.append("'" + mco.getSelected() + "'");
      j = pos;
    }
    sb.append(text.substring(j));
    
    return new String(sb);
  }
  
  /**
   * Returns the raw text with unquoted choices, so its offsets differ from the displayed content
   * by two characters for each earlier slot.
   */
  public String getText()
  {
    StringBuffer sb = new StringBuffer();
    int j = 0;
    for (int i = 0; i < options.size(); i++)
    {
      MultipleChoiceOption mco = (MultipleChoiceOption)options.get(i);
      int pos = mco.getPosition();
      sb.append(text.substring(j, pos));
      sb.append(mco.getSelected());
      j = pos;
    }
    sb.append(text.substring(j));
    
    return new String(sb);
  }
  
  public String getText(int offSet, int length) throws BadLocationException
  {
    try {
      String text = getText();
      return text.substring(offSet, offSet + length);
    } catch (StringIndexOutOfBoundsException siobe)
    {
      // Reports the end offset as the bad location.
      throw new BadLocationException(siobe.getMessage(), offSet + length);
    }
  }
  
  public void mouseClicked(MouseEvent me)
  {
    if ((null != getSize()) && isVisible())
    {
      for (int i = 0; i < options.size(); i++)
      {
        MultipleChoiceOption mco = (MultipleChoiceOption)options.get(i);
        Rectangle r = mco.getRectangle();
        if (r.contains(me.getX(), me.getY()))
        {
          mco.getPopupMenu().show(this, r.x, r.y + 13);
        }
      }
    }
  }

  public void mouseEntered(MouseEvent me) {}
  public void mouseExited(MouseEvent me) {}
  public void mousePressed(MouseEvent me) {}
  public void mouseReleased(MouseEvent me) {}

  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    calculateRectangles();
    
    Graphics2D g2 = (Graphics2D)g;
    for (int i = 0; i < options.size(); i++)
    {
      MultipleChoiceOption mco = (MultipleChoiceOption)options.get(i);
      Rectangle r = mco.getRectangle();
      // A slot whose rectangle was never computed gets no underline.
      if (null != r)
      {
        g2.setColor(Color.red);
        g2.drawLine(r.x, r.y + r.height, r.x + r.width, r.y + r.height);
        g2.drawLine(r.x, r.y + r.height + 1, r.x + r.width, r.y + r.height + 1);
      }
    }
  }
  
  public void setText(String text)
  {
    this.text = text;
    update();
  }
  
  public void setTextAndOptions(String text, MultipleChoiceOption[] options)
  {
    // Clearing comes first, so setText's update renders plain text before addOptions adds the new
    // slots and renders again.
    clearOptions();
    setText(text);
    addOptions(Arrays.asList(options));
  }
  
  public void update()
  {
    // Calls JTextArea's own setText, because this class's setText only replaces the raw text.
    super.setText(getDisplayText());
  }

}
