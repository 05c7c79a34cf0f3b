package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

import ncase.util.EmptyStringTokenizer;
import ncase.util.NCaseUI;

/**
 A separate tooltip component. This class does not employ <tt>Window</tt>s, and hence
 will only show up inside the container it has been added to.
*/
public class DiaryToolTip extends JComponent implements ActionListener {
  /**
   * The alpha of 200 makes the default background slightly see-through over whatever the container
   * paints beneath.
   */
  private Color bg = NCaseUI.getColorFromInts("Diary.Tooltip.bg", new Color(255, 255, 200, 200));
  private Color fg = NCaseUI.getColor("Diary.Tooltip.fg", Color.black);
  private Font font = NCaseUI.getFont("Diary.Tooltip.font", new Font("Arial", Font.BOLD, 14));
  /**
   * Milliseconds before the tip hides itself; zero or a negative value keeps it up until the next
   * showTip call.
   */
  private int delay = NCaseUI.getInteger("Diary.Tooltip.delay", 5000);

  private Timer timer = null;
  private String text = null;

  /// shows the tool tip. Hides it if text is null.
  public void showTip(int x, int y, String text) {
    // turn off hide timer
    if (timer != null) {
      // A new tip restarts the countdown, so a stale timer from an earlier tip must not hide this
      // one early.
      timer.stop();
      timer = null;
    }

    // set our text
    this.text = text;

    // if we're getting no text, then hide us and go away
    if (text == null) {
      setVisible(false);
      return;
    }

    // set our size
    Dimension size = getPreferredSize();
    // Bounds are taken from the new text, so the tip grows or shrinks with each call; x and y are
    // in the parent's coordinates.
    setBounds(x, y, size.width, size.height);

    // show us
    if (!isVisible()) setVisible(true);
    else repaint(); // we are already visible -- force a repaint

    // setup hide timer
    if (delay > 0) {
      timer = new Timer(delay, this);
      timer.setRepeats(false);
      timer.start();
    }
  }

  // hide timer
  public void actionPerformed(ActionEvent ev) {
    if (timer != null) {
      timer.stop();
      timer = null;
    }

    // hide us
    setVisible(false);
  }

  // draw us if on
  public void paint(Graphics gr) {
    // A hidden tip paints nothing, not even its rounded background.
    if (!isVisible()) return;
    Dimension size = getSize();

    // draw background
    gr.setColor(bg);
    gr.fillRoundRect(0, 0, size.width, size.height, 20, 20);

    // draw border
    gr.setColor(Color.black);
    gr.drawRoundRect(0, 0, size.width - 1, size.height - 1, 20, 20);

    // no more if no text
    if (text == null) return;

    // line by line painting
    gr.setFont(font);
    gr.setColor(fg);
    FontMetrics fm = getFontMetrics(font);
    int ch = fm.getHeight();
    // drawString places text by baseline, so starting one full line height down keeps the first
    // line inside the box.
    int y = ch; // drop by one line height first
    int x = 4; // move over 4 pixels
    EmptyStringTokenizer st = new EmptyStringTokenizer(text, "\n");
    while (st.hasMoreTokens()) {
      String line = st.nextToken();
      gr.drawString(line, x, y);
      y += fm.getHeight();
    }
  }

  // calculate size
  public Dimension getPreferredSize() {
    if (text == null) return new Dimension(0, 0);

    int w = 20, h = 0; // min width 20
    FontMetrics fm = getFontMetrics(font);
    EmptyStringTokenizer st = new EmptyStringTokenizer(text, "\n");
    while (st.hasMoreTokens()) {
      String line = st.nextToken();
      int sw = fm.stringWidth(line);
      if (sw > w) w = sw;
      h += fm.getHeight();
    }

    // A tip with one empty line still gets a 20-pixel-high box.
    if (h < 20) h = 20; // min height 20
    // Twenty extra pixels of width pad the text; with the 4-pixel left offset, a 100-pixel line
    // gets a 120-pixel box.
    return new Dimension(w + 20, h);
  }
}
