/*
 * Draws one tree cell as a plain label over a rounded vertical gradient whose colours show either
 * a highlight or the node's depth. setValue picks a font that can display the text, sets the text,
 * picks the colour pair, and then sizes and lays out the component itself. There are seven
 * top/bottom pairs: the seventh is used when highlighted, and the first six cycle with the level.
 */
package com.hl7.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;

import ncase.util.NCaseUI;

public class HL7CellLabel extends JComponent
{
  // --- members
  private Color crTop01 = new Color(255, 64, 64);
  private Color crTop02 = new Color(255, 154, 64);
  private Color crTop03 = new Color(255, 217, 64);
  private Color crTop04 = new Color(112, 237, 59);
  private Color crTop05 = new Color(54, 187, 206);
  private Color crTop06 = new Color(68, 123, 212);
  private Color crTop07 = new Color(169, 60, 212);

  private Color crBot01 = new Color(255, 115, 115);
  private Color crBot02 = new Color(255, 181, 115);
  private Color crBot03 = new Color(255, 227, 115);
  private Color crBot04 = new Color(146, 237, 107);
  private Color crBot05 = new Color(95, 192, 206);
  private Color crBot06 = new Color(106, 147, 212);
  private Color crBot07 = new Color(181, 100, 212);

  private Color       top = crTop01;
  private Color       bot = crBot01;
  private JLabel    title;

  public HL7CellLabel()
  {
    this.setLayout(null);

    Font font = new Font("Arial", 0, 13);
    title = new JLabel();      title.setHorizontalAlignment(JLabel.LEFT); title.setVerticalAlignment(JLabel.CENTER); title.setFont(font); this.add(title);
  }
  public void setValue(String text, boolean highlight, boolean focus, boolean leaf, int level)
  {
    Font font = title.getFont();
    // A substitute font is looked up only when some character of the text cannot be shown in the
    // current font.
    if (font.canDisplayUpTo(text) >= 0)
    {
      Font xfont = NCaseUI.getCapableFont("hl7editor.font", text, font);
      if (xfont != font)
        title.setFont(xfont);
    }

    title.setText(text);

    if (highlight ==  true)
    {
      top = crTop07;
      bot = crBot07;
      title.setForeground(Color.white);
    }
    else
    {
      // For example, level 8 gives 8 % 6 = 2 and so the third pair; a negative level gives a
      // negative remainder and falls to the default first pair.
      switch (level % 6)
      {
        case 0: top = crTop01; bot = crBot01; break;
        case 1: top = crTop02; bot = crBot02; break;
        case 2: top = crTop03; bot = crBot03; break;
        case 3: top = crTop04; bot = crBot04; break;
        case 4: top = crTop05; bot = crBot05; break;
        case 5: top = crTop06; bot = crBot06; break;
        default: top = crTop01; bot = crBot01; break;
      }
      title.setForeground(Color.darkGray);
    }

    // Sizes itself to the title plus 8 px margins and positions the title at once, since the null
    // layout places nothing on its own.
    this.setSize(this.getPreferredSize());
    this.doLayout();
  }

  // overidden methods
  public Dimension getPreferredSize()
  {
    Dimension size = title.getPreferredSize();

    size.height += 8;
    size.width  += 8;
    return size;
  }
  public void doLayout()
  {
    Dimension size    = this.getSize();
    Dimension tsize   = title.getPreferredSize();

    // Centres the title vertically with 4 px side margins, so a height of 28 and a title height of
    // 20 give y=4.
    title.setBounds(4, (size.height - tsize.height)/2, size.width - 8,tsize.height);
  }

  // --- paint methods
  protected void paintComponent(Graphics g)
  {
    Dimension size = this.getSize();

    Graphics2D g2 = (Graphics2D)g;
    g2.setPaint(new GradientPaint(0.0f, 2.0f, top, 0.0f, size.height - 5, bot, true));
    // The fill starts at y=2 and is size.height-4 tall.
    g2.fillRoundRect(0, 2, size.width - 1, size.height - 4, 10, 10);
    g2.setColor(Color.lightGray);
    g2.drawRoundRect(0, 2, size.width - 1, size.height - 4, 10, 10);
  }
}
