/*
 * Shows a fixed 200x200 loading notice: a label with a translated title and an icon, drawn over a
 * film strip that can scroll while loading. The outer component builds a layered panel that owns
 * the label and a 40 ms repaint timer. setText turns the animation on for non-blank text and off
 * for blank text. setError swaps the label's text and icon and restores the default cursor,
 * leaving the animation as it is.
 */
package ncase.swing;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.Timer;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

public class SideBarLoadingNotice extends LabelledComponent
{
  private LoadingPanel lp;

  /** Creates the loading notice with the default "Loading Study" title,
   * with cine turned off.
   */
  public SideBarLoadingNotice() {
    this(false);
  }
  public SideBarLoadingNotice(boolean cine) {
    this("Loading Study", cine);
  } 

  /** Standard constructor with a title that is translated before display.
   * Turns on cine if boolean is set.
   */
  public SideBarLoadingNotice(String title, boolean cine) {
    super("Loading", null);

    Thumbnail icon = new Thumbnail(NCaseUI.getIcon("sidebarro.gif"));
    // The title is translated first and "..." is then appended, so the dots are never part of the
    // translation key.
    lp = new LoadingPanel(this, NCaseUI.getTranslation(title) + "...", icon.getImageIcon());

    add(lp);
    // The wait cursor is set on the label, which layout stretches over the whole panel.
    lp.getTopComp().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    lp.doCine(cine);
  }

  /** Changes the network status to the given error.
   */
  public void setError(String errorText, String detailedError) {
    Thumbnail icon = new Thumbnail(NCaseUI.getIcon("NetworkError.gif"));
    lp.setText(errorText);
    lp.setIcon(icon.getImageIcon());
    lp.getTopComp().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  public void setText(String s) {
    lp.setText(s);
    // Trimming makes whitespace-only text count as blank, which stops the strip.
    if (s.trim().length() > 0) {
      lp.doCine(true);
    }
    else {
      lp.doCine(false);
    }
  }

  /** Fixed at 200x200
   */
  public Dimension getPreferredSize() {
    // The minimum and maximum sizes return this too, so layouts cannot resize the notice.
    return new Dimension(200,200);
  }
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }

  private static class LoadingPanel extends JLayeredPane implements ActionListener {
      private JLabel jl;
      private Timer timer;
      private Thumbnail film;
      private int frameNum;
  
      private final SideBarLoadingNotice notice;

      public LoadingPanel(SideBarLoadingNotice notice, String s, ImageIcon ii) {
          this.notice = notice;
          timer = null;
          frameNum = 0;

          setLayout(null);
          setOpaque(false);
          jl = new JLabel(s, ii, JLabel.LEFT);

          jl.setFont(new Font("Arial", Font.BOLD, 14));
          // The label is painted by paintChildren after the strip, so it appears on top.
          putLayer(jl,10);
          add(jl);
          film = new Thumbnail(NCaseUI.getIcon("Cine.gif"));
          film.setPreferredSize(new Dimension(48,48));
       }

       public void doLayout() {
           Dimension d = getSize();

           jl.setBounds(0,0,d.width,d.height);
       }


       public void paint(Graphics g) {
           if (timer != null && timer.isRunning()) {
               Dimension d = getSize();
               if (d.height > 0) {
                   // Every paint, not just every timer tick, moves the strip up 8 px, wrapping at
                   // the height. For a height of 200 the offsets run 8, 16, ..., 192, 0. Tiles are
                   // drawn every 44 px from -frameNum down.
                   frameNum = (frameNum + 8)%(d.height);
                   int h = 0;
                   for (h = 0 - frameNum; h < d.height; h+= 44) {
                       film.paintIcon(this, g, 2, h);
                   }
               }
           }
           paintChildren(g);
       }

       public void setText(String s) {
           jl.setText(s);
       }

       public void setIcon(ImageIcon ii) {
           jl.setIcon(ii);
       }

       public JComponent getTopComp() {
           return jl;
       }

       public void doCine(boolean b) {
           if (b) {
               // The timer is created once and later restarted, which resets its delay instead of
               // adding a second timer.
               if (timer == null) {
                   timer = new Timer(40, this);
                   timer.setRepeats(true);
                   timer.start();
               }
               else {
                   timer.restart();
               }
           }
           else {
               if (timer != null) {
                   timer.stop();
               }
           }
       }

       public void actionPerformed(ActionEvent ae) {
           // The timer keeps firing while the panel is hidden; only the repaint is skipped.
           if (isVisible()) {
               repaint();
           }
       }
    }
}
