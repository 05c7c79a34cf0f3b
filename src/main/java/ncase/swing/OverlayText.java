/*
 * Shows read-only, transparent, borderless text whose font follows the width of a chosen parent
 * component. setText and setFont keep theText and normalFont current, switching to a font that can
 * draw every character when needed. getPreferredSize then shrinks the drawn font when the parent
 * is narrower than scaleFontFor.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import ncase.util.NCaseUI;

/**
 * An OverlayText is an Annotation made up of static text.  
 */
public class OverlayText extends JTextArea implements MouseListener {

  private JComponent parent;

  private Font normalFont;

  private int  scaleFontFor = 512;  

  private float fontSize;

  private String theText = "";

  private boolean isHighlighted;
  
  /**
   * A constructor
   */
  public OverlayText(String s, int p) {
    super(s);
    // Field initializers run only after super returns, so the text is stored again here.
    if (s!=null)
      theText = s;
    setOpaque(false);
    setBorder(null);
    setEditable(false);
  }

  /**
   * A constructor
   */
  public OverlayText(String s) {
    this(s, 7); 
  }
                         
  /**
   * Set the text 
   * @param str   The text of the OverlayText 
   */
  public void setText(String str) {
    if (str==null)
      theText = "";
    else 
      theText = str;
    super.setText(theText);
    // Reapplies the current font so that the capable-font check in setFont runs against the new
    // text.
    setFont(getFont());
  }

  public void setFont(Font font) {
    if (font==null) return ;
    // canDisplayUpTo returns -1 when every character can be drawn, so 0 or more means another font
    // is needed. theText is null if this runs during superclass construction, before field
    // initializers.
    if (theText!=null && font.canDisplayUpTo(theText)>=0) 
      font = NCaseUI.getCapableFont("TvAnnotation.font", theText, font);
    normalFont = font;
    fontSize = font.getSize();
    super.setFont(font);
  }

  public void paint(Graphics g) {
    g.setFont(getFont());
    super.paint(g);
  }
          
  public void mouseEntered(MouseEvent event) {}
  public void mouseExited(MouseEvent event)  {}
  public void mousePressed(MouseEvent event) {}
  public void mouseReleased(MouseEvent event){}
  public void mouseClicked(MouseEvent event) {}

  public Dimension getPreferredSize() {
    if (normalFont==null || parent==null) 
      return super.getPreferredSize();
    Dimension d = parent.getSize();
    // Example: a parent 256 wide with scaleFontFor 512 gives sf 0.5, so a 14-point font becomes 7
    // and is raised to the 8-point floor.
    double sf = (d.width<=0 || d.width>=scaleFontFor) ? 1d : (double)d.width/(double)scaleFontFor;
    if (sf<1d) {
      float fs = (float)(sf * (double)normalFont.getSize());
      if (fs < 8f) 
        fs = 8f;
      if (fs!=fontSize) {
        fontSize = fs;
        super.setFont(normalFont.deriveFont(fontSize));
      }
    } else if (fontSize!=normalFont.getSize()) {
      fontSize = normalFont.getSize();
      super.setFont(normalFont);
    }
    d = super.getPreferredSize();
    d.width += 2;
    return d;
  }

  public void scaleForParent(JComponent p) {
    parent = p;
  }

  public void setScaleForParent(int w) {
    scaleFontFor = w;
    // Called for its side effect of rescaling the font against the new width.
    getPreferredSize();
  }

  public boolean getIsHighlighted() { 
    return isHighlighted; 
  }

  public void setIsHighlighted(boolean p) { 
    isHighlighted = p; 
  } 
}
