/*
 * Shows a red "Empty" text field, optionally preceded by a small panel that draws a 3-pixel
 * horizontal bar, using absolute positioning in doLayout. The font, the thumbnail flag and the
 * icon sizes come from NCaseUI settings when the renderer is built. The preferred width is the
 * larger of the text width and the attached model's total field width, plus the icon width when
 * icons are enabled.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ncase.util.ListFields;
import ncase.util.NCaseUI;

/**
 * Renders an "Empty" entry, optionally preceded by an icon.
 *
 * IMAGES:
 * The "EmptyIcon" class creates the image by drawing a 3 pixel
 * high horizontal line, inset by the thumbnail gap on each side.
 */
public class EmptyRenderer extends JPanel {

  private JTextField empty;
  private boolean iconsEnabled;
  private int iconWidth = 0;
  private int iconHeight = 0;
  private int unitWidth = 12;
  
  private EmptyIcon icon;
  
  private QueryListModel model = null;
  
  public EmptyRenderer() {
    empty = new JTextField();
    empty.setForeground(Color.red);
    empty.setFont(
      NCaseUI.getFont("PatientTree.font",
        Font.decode("ariel-plain-12"))
    );
    setText(NCaseUI.getTranslation("Empty"));
    iconsEnabled = 
      NCaseUI.getBoolean("PatientTree.showThumbnails",true);
    iconWidth = 
      NCaseUI.getInteger("PatientTree.thumbnailWidth");
    // A missing or non-positive setting falls back to 26 pixels; the same applies to the height
    // below.
    if (iconWidth <= 0) iconWidth = 26;
    iconHeight = 
      NCaseUI.getInteger("PatientTree.thumbnailHeight");
    if (iconHeight <= 0) iconHeight = 26;

    setLayout(null);
    setOpaque(false);

    if (iconsEnabled) {
      // The icon exists only when thumbnails are enabled, so doLayout's null check and
      // getPreferredSize's flag check pick the same case.
      icon = new EmptyIcon(this,empty,iconWidth);
      icon.setOpaque(false);
      icon.setForeground(getForeground());
      add(icon);
    }
        
    add(empty);
  }
  
  public void doLayout() {
    Dimension size = getSize();
    int indent = 0;
    Dimension d;
    if (icon != null) {
      d = icon.getPreferredSize();	  
      // Both children are centred vertically: with a panel height of 30 and a preferred height of
      // 20, y is (30-20)/2 = 5.
      icon.setBounds(0,(size.height - d.height) / 2,
        d.width,d.height);
      indent = d.width;
    }
    d = empty.getPreferredSize();
    // The text field takes all the width to the right of the icon.
    empty.setBounds(indent,(size.height - d.height) / 2,
      size.width - indent,d.height);
  }
  
  public Dimension getPreferredSize() {
    Dimension d = empty.getPreferredSize();
    ListFields fields;
    int width;
    if (model != null) {
      fields = model.getFields();
      if (fields != null) {
        // The width depends on the model given to setEmptyModel and the unit given to
        // setUnitWidth.
        width = fields.getPreferredTotalWidth(unitWidth,0);
        if (width > d.width) d.width = width;
      }
    }
    
    if (iconsEnabled) {
      d.width += iconWidth;
    }
    // Add padding.
    d.height += 12;
    return d;
  }

  public void setText(String s) {
    // The setters guard against a null field because they can run before the constructor has
    // created it.
    if (empty == null) return;
    if (s == null) s = "";
    Font f = empty.getFont();
    // A result of -1 means the current font shows every character, so the font is replaced only
    // when some character can't be drawn.
    int index = f.canDisplayUpTo(s);
    if (index >= 0) {
      f = NCaseUI.getCapableFont(
        "PatientTree.font",s,f);
      empty.setFont(f);
    }
    empty.setText(s);
  }

  public void setEmptyModel(QueryListModel emptyModel) {
    this.model = emptyModel;
  }
  
  public void setUnitWidth(int unitWidth) {
    this.unitWidth = unitWidth;
  }
  
  public void setFont(Font font) {
    if (empty != null) {
      empty.setFont(font);
    }
  }
  
  private static class EmptyIcon extends JPanel {
    private JComponent iconBeforeThis;
    private int width;
    private int gap;
    private final EmptyRenderer renderer;
    
    /**
     * Constructor
     * @param renderer The renderer that owns this icon.
     * @param iconBeforeThis The component whose preferred height
     * the icon's preferred height follows.
     * @param width The icon width
     */
    public EmptyIcon(EmptyRenderer renderer, JComponent iconBeforeThis,
      int width) {

      this.renderer = renderer;
      this.iconBeforeThis = iconBeforeThis;
      this.width = width;
      gap = NCaseUI.getInteger("PatientTree.thumbnailHGap");
    }
    
    public Dimension getPreferredSize() {
      Dimension d = new Dimension(width,width);
      if (iconBeforeThis != null) {
        d.height = iconBeforeThis.getPreferredSize().height;
      }
      return d;
    }
    
    public void paint(Graphics g) {
      Dimension d = getSize();
      g.setColor(getForeground());
      // The bar spans from gap to width minus gap: a 26-pixel width with a 3-pixel gap gives x
      // from 3 to 23.
      g.fillRect(gap,d.height / 2 - 1,
        d.width - gap * 2,3);
    }
  }
}
