/*
 * A white panel with a lowered bevel border that collects CSV export options. It shows a bold
 * title, a rule under it, and an Include Headings checkbox whose state getAddHeadings reports.
 * Layout is manual, and the preferred size is fixed at 180 by 450.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** <p>CSV properties to be specified</p>
  */
public class CSVFileAttributes extends JPanel {
   private JLabel title;
   private JCheckBox addHeadings;

  public CSVFileAttributes() {
    super();
    this.setBackground(Color.white);
    this.setBorder(BorderFactory.createLoweredBevelBorder());
    this.setLayout(null);
    title = new JLabel("CSV properties");
    title.setFont(new Font("ariel", Font.BOLD, 12));
    this.add(title);
    addHeadings = new JCheckBox("Include Headings");
    addHeadings.setBackground(Color.white);
    this.add(addHeadings);
  }
  public boolean getAddHeadings() {
    return addHeadings.isSelected();
  }

  /**
   * The rule is drawn after super.paint so it lies over the children. It sits 4 pixels below the
   * title's preferred height, with 4-pixel insets at each side.
   */
  public void paint(Graphics g) {
    super.paint(g);
    Dimension d = this.getSize();
    Dimension r;
    r = title.getPreferredSize();
    g.setColor(Color.black);
    g.drawLine(4, r.height + 4, d.width - 4, r.height + 4);
  }
  public Dimension getPreferredSize() {
    return new Dimension(180, 450);
  }
  /**
   * With a title height of 16, the title spans y=4 to 20, the rule falls at y=20, and the checkbox
   * starts 6 pixels lower at y=26.
   */
  public void doLayout() {
    int margin = 4;
    int mx = margin;
    int my = margin;
    Dimension d = this.getSize();
    Dimension r = title.getPreferredSize();
    title.setBounds(mx, my, d.width-mx*2, r.height);
    my += r.height + 6;
    r = addHeadings.getPreferredSize();
    addHeadings.setBounds(mx, my, r.width, r.height);
  }
}
