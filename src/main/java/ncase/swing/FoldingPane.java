package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * A column of named folds: each fold is a title bar above its component, and a click on the title
 * closes or opens the fold. The listener hears "CloseFold" or "OpenFold" after each click.
 */
public class FoldingPane
  extends JPanel
  implements ActionListener
{
  /** Told "OpenFold" or "CloseFold" when the user folds. */
  protected ActionListener listener;
  
  /**
   * The three vectors run in parallel: index n of names, folds and titles belongs to one fold, and
   * addFold appends to all three together.
   */
  private Vector names = new Vector();
  private Vector folds = new Vector();
  private Vector titles = new Vector();
  
  /**
   * Constructor for <code>FoldingPane</code>.
   */
  public FoldingPane()
  {
    super();
    // doLayout alone stacks the titles and the open folds.
    setLayout(null);
  }
  
  /**
   * Add a fold below the others.
   *
   * @param name title of the fold, also its name for getFold
   * @param c the fold's content
   * @param folded true to start with the fold closed
   */
  public void addFold(String name, Component c, boolean folded)
  {
    JButton title = new JButton(NCaseUI.getTranslation(name), new PullDownMenuIcon());
    
    title.setHorizontalAlignment(JButton.LEFT);
    title.setFocusable(false);
    title.setBackground(NCaseUI.getColor("FoldingPane.title", new Color(0xe0e0f0)));
    title.addActionListener(this);
    names.addElement(name);
    folds.addElement(c);
    titles.addElement(title);
    add(title);
    add(c);
    // A fold's folded state is simply its visibility; isFolded reads it back and no separate flag
    // is kept.
    c.setVisible(!folded);
    revalidate();
  }
  
  public int getFoldCount()
  {
    return folds.size();
  }
  
  public Component getFold(int n)
  {
    return (Component)folds.elementAt(n);
  }
  
  public String getFoldName(int n)
  {
    return (String)names.elementAt(n);
  }
  
  /**
   * Return the fold of a name, or null.
   */
  public Component getFold(String name)
  {
    // indexOf compares with equals, so when two folds share a name the first one added is
    // returned.
    int n = names.indexOf(name);
    
    return n < 0 ? null : getFold(n);
  }
  
  public boolean isFolded(int n)
  {
    return !getFold(n).isVisible();
  }
  
  public void setFolded(int n, boolean folded)
  {
    getFold(n).setVisible(!folded);
    revalidate();
    repaint();
  }
  
  /**
   * A click on a title closes or opens its fold.
   */
  public void actionPerformed(ActionEvent event)
  {
    // Clicks from any button that is not one of the titles are ignored.
    int n = titles.indexOf(event.getSource());
    
    if(n < 0) return;
    // The fold is toggled first, so isFolded(n) below already gives the new state: closing a fold
    // reports "CloseFold".
    setFolded(n, !isFolded(n));
    if(listener != null)
      listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, isFolded(n) ? "CloseFold" : "OpenFold"));
  }
  
  // JComponent methods.
  // ----------------------------------------------------
  
  /**
   * The widest title or open fold, and the heights of all of them.
   */
  public Dimension getPreferredSize()
  {
    Dimension result = new Dimension(), p;
    Insets in = getInsets();
    
    for(int i = 0; i < folds.size(); i++)
    {
      p = ((Component)titles.elementAt(i)).getPreferredSize();
      result.width = Math.max(result.width, p.width);
      // Heights add up because titles and open folds stack; the width is the widest of them.
      result.height += p.height;
      if(!isFolded(i))
      {
        p = getFold(i).getPreferredSize();
        result.width = Math.max(result.width, p.width);
        result.height += p.height;
      }
    }
    result.width += in.left + in.right;
    result.height += in.top + in.bottom;
    
    return result;
  }
  
  public void doLayout()
  {
    Insets in = getInsets();
    // Every title and open fold gets the full inner width and its preferred height; nothing
    // shrinks them to fit the pane.
    int y = in.top, w = getWidth() - in.left - in.right, h;
    Component c;
    
    for(int i = 0; i < folds.size(); i++)
    {
      c = (Component)titles.elementAt(i);
      h = c.getPreferredSize().height;
      c.setBounds(in.left, y, w, h);
      y += h;
      if(!isFolded(i))
      {
        c = getFold(i);
        h = c.getPreferredSize().height;
        c.setBounds(in.left, y, w, h);
        y += h;
      }
    }
  }
}
