/*
 * A Swing editor for a tree cell that splits the cell's string at its first space into a bold
 * title label and an editable text field, both drawn over a rounded purple gradient. It also keeps
 * an HL7CellLabel as the view shown when not editing, which the five-argument setValue fills. The
 * three-argument setValue records the tree path and text, switches to a font that can show the
 * text, and fills the title and field. Pressing Enter in the field rejoins title and field text;
 * if the result differs from the stored cell, each registered listener gets editingStopped, and
 * stopCellEditing then stores the rejoined text.
 */
package com.hl7.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.CellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreePath;

import ncase.util.NCaseUI;

public class HL7CellEditor extends JComponent
    implements CellEditor, KeyListener
{
  // --- members
  private TreePath path      = null;
  private String   cell      = null;

  private HL7CellLabel normalLabel;
  private JLabel         title;
  private JTextField     value;
  private Vector         listeners = new Vector();

  public HL7CellEditor()
  {
    normalLabel = new HL7CellLabel();

    // With a null layout, the children are placed only by doLayout.
    this.setLayout(null);

    Font  font = new Font("Arial", Font.BOLD, 13);
    title = new JLabel();      title.setHorizontalAlignment(JLabel.CENTER); title.setFont(font); title.setForeground(Color.white); this.add(title);
    value = new JTextField();  
                               value.setOpaque(false);
                               value.setFont(font);
                               value.setForeground(Color.white);
                               value.setBorder(null);
                               value.addKeyListener(this); 
                               this.add(value);
  }
  public Component getNonEditView() { return normalLabel;    }
  public TreePath  getTreePath()    { return path;           }

  // overidden methods
  public void doLayout()
  {
    Dimension size = this.getSize();

    // The title takes a fixed 100 px from x=2, and the field fills the rest with 2 px margins, so
    // a width of 300 gives the field x=102 and width 196.
    title.setBounds(2, 4, 100, size.height - 8);
    value.setBounds(102, 4, size.width - 104, size.height - 8);
  }
  public Dimension getPreferredSize()
  {
    // The field counts as at least 150 px wide, and 104 px are added for the title and margins, so
    // a field preferring 80x20 yields 254x28.
    Dimension size = value.getPreferredSize();
    if (size.width < 150)
      size.width = 150;
    size.width += 100 + 4;
    size.height += 8;

    return size;
  }
  /**
   * When v is null, this returns false and leaves the label untouched; of the flags, only the
   * first and the level change how the label is drawn.
   */
  public boolean setValue(String v, boolean top, boolean lab, boolean err, int level)
  {
    cell = v;
    if (cell != null)
    {
      normalLabel.setValue(cell, top, lab, err, level);
      return true;
    }
    return false;
  }
  public boolean setValue(TreePath p, String v, boolean enabled)
  {
    path = p;
    cell = v;

    Font font = value.getFont();
    // canDisplayUpTo returns -1 when every character can be shown, so a substitute font is only
    // looked up when some character cannot.
    if (font.canDisplayUpTo(v) >= 0)
    {
      Font xfont = NCaseUI.getCapableFont("hl7editor.font", v, font);
      if (xfont != font)
        value.setFont(xfont);
    }

    value.setText(getValueText());
    title.setText(getTitleText());
    value.setEnabled(enabled);

    return true;
  }
  /**
   * Returns the trimmed text after the first space, for example "MSH.3 LAB" gives "LAB"; with no
   * space, or a space at index 0, it returns "".
   */
  private String getValueText()
  {
    if (cell == null)
      return null;

    int index = cell.indexOf(" ");
    if (index > 0)
      return cell.substring(index + 1).trim();

    return "";
  }
  /**
   * Returns the text before the first space, or the whole cell when there is no space or the
   * string starts with one.
   */
  private String getTitleText()
  {
    if (cell == null)
      return null;

    int index = cell.indexOf(" ");
    if (index > 0)
      return cell.substring(0, index);

    return cell;
  }
  private void fireEditingStopEvent()
  {
    // Each listener gets its own ChangeEvent whose source is this editor.
    for (int ctr = 0; ctr < listeners.size(); ctr++)
      ((CellEditorListener)listeners.get(ctr)).editingStopped(new ChangeEvent(this));
  }

  // --- paint methods
  protected void paintComponent(Graphics g)
  {
    Color top = new Color(169, 60, 212);
    Color bot = new Color(181, 100, 212);

    Dimension size = this.getSize();

    Graphics2D g2 = (Graphics2D)g;
    // The gradient cycles between the two purples from y=2 down to height-5.
    g2.setPaint(new GradientPaint(0.0f, 2.0f, top, 0.0f, size.height - 5, bot, true));
    g2.fillRoundRect(0, 2, size.width - 1, size.height - 5, 10, 10);
    g2.setColor(Color.lightGray);
    g2.drawRoundRect(0, 2, size.width - 1, size.height - 5, 10, 10);
  }

  // CellEditor interface
  public void addCellEditorListener(CellEditorListener cel)    { listeners.add(cel);    }
  public void removeCellEditorListener(CellEditorListener cel) { listeners.remove(cel); }
  /**
   * Only Enter is handled; the cell must already be set, or the equals call has no target.
   */
  public void keyTyped(KeyEvent e) 
  {
    if (e.getKeyChar() == '\n')
    {
      String text = title.getText() + "  " + value.getText();
      if (cell.equals(text) == false)
        fireEditingStopEvent();
    }
  }
  public void keyPressed(KeyEvent e)  { }
  public void keyReleased(KeyEvent e) { }
  public void    cancelCellEditing() {  }
  /**
   * Returns true and stores the rejoined text only when it differs from the current cell;
   * otherwise it returns false.
   */
  public boolean stopCellEditing() 
  { 
    String text = title.getText() + "  " + value.getText();
    if (cell.equals(text) == false) 
    {
      cell = text;
      return true;
    }
    return false; 
  }
  /**
   * Events never start editing or select the cell; editing is driven through setValue and the key
   * listener.
   */
  public boolean isCellEditable(EventObject ev) { return false; }
  public boolean shouldSelectCell(EventObject ev) { return false; }
  public Object  getCellEditorValue() 
  { 
    // Title and field are joined with two spaces, the same form that keyTyped and stopCellEditing
    // compare against.
    return title.getText() + "  " + value.getText();
  }
}
