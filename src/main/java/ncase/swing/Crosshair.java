/*
 * Draws a horizontal line, a vertical line or both over a parent component, at positions stored as
 * fractions (0 to 1) of the parent's data bounds. Each line can have an optional offset second
 * line, and can be labelled with 1-based pixel ranges, a size in mm and text lines from a value
 * provider. A mouse press near a line starts a drag that moves the line or its offset. Presses
 * that are not taken are re-created in the parent's coordinates and handed to the listener set by
 * addParentListener. On release, or on every drag step in continuous mode, the position and size
 * go to each registered CrosshairListener as one shared CrosshairEvent.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ncase.util.NCaseUI;

/**
 * Crosshairs for a <code>JComponent</code>.
 *
 **/

public class Crosshair extends TvCursor {

  /**
   * Some nice constants, including horizontal, vertical, or both
   * (HORIZONTAL | VERTICAL)
   **/

  public static final int HORIZONTAL = 1;
  /**
   * Types are bit flags, so code tests them with hairType & HORIZONTAL or & VERTICAL.
   */
  public static final int VERTICAL = 2;
  /**
   * Equals 3, so both lines are shown; the dot, the circle and the value text require hairType to
   * equal exactly this.
   */
  public static final int BOTH = HORIZONTAL | VERTICAL;



  /**
   * Which type of crosshair(s) this is.
   **/

  private int hairType;

  /**
   * The type of line
   **/
  public static final int FULL = 0;
  /**
   * CLIPPED draws only 10-pixel stubs at each edge of the parent, plus a small cross where the
   * lines meet when both are shown; FULL draws across the whole parent and is the only style that
   * draws labels.
   */
  public static final int CLIPPED = 1;

  private int hairStyle = FULL;

  /**
   * Margin of event detection
   **/

  private static final int EVENT_MARGIN = 20;

  /**
   * Location
   **/
  private int plane;
  /**
   * Fractions of the data bounds width and height; mouse drags and stepX/stepY clamp them to 0..1,
   * but the setters do not.
   */
  private double hairX, hairY;

  /**
   * Size
   **/
  private double hairWidth, hairHeight;

  /**
   * Colors from colormap
   **/
  private int hairColor1, hairColor2;

  /**
   * Display labels
   **/

  private String verticalLabel, horizontalLabel;

  /**
   * Size of a pixel in physical units (mm)
   **/

  private int targetWidth, targetHeight;
  /**
   * Any non-null value suppresses the pixel-range label text; the mm text is still drawn.
   */
  private String targetUnits = null;
  /**
   * Multiplied by the number of pixel indexes spanned to give the mm text, so each acts as the
   * size of one pixel; the mm text is drawn only when it is above zero.
   */
  private double pixelWidth, pixelHeight;
  /**
   * When set, a fraction of 0 maps to the last pixel index instead of the first.
   */
  private boolean invertX, invertY;

  /**
   * Link to the original listener (for mouse event passing)
   **/

  private JComponent parentListener;

  /**
   * Just updating the cursor (not the view it's on) returned by the last
   * mousePressed.
   **/

  private boolean updating;

  /**
   * Adjusting the size instead of location
   **/

  private boolean adjustSize;

  /**
   * The type of drag (up/down/left/right/diagonal)
   **/

  private int dragType;

  /**
   * Begin drag location
   **/

  private double dragX, dragY;

  /**
   * Point-based (one click updates location)
   **/

  private boolean pointMode;

  /**
   * Listening Accessibles (non-AWT)
   **/

  private Vector xlisteners;
 /**
   * Send updates as sent, not on mouse-up
   **/

  private boolean continuousEvents=false;


  /**
   * Text lines from the provider are cached here and refreshed whenever the position changes; they
   * are null while no provider is set.
   */
  private CrosshairValueProvider cvp = null;
  private String[] displayValues = null;
  /**
   * When true, each value line is drawn over a box in the overlay parent's background colour.
   */
  private boolean blanking = false;

  /**
   * The colour arguments are indexes into the inherited colour map, taken modulo its length; x, y,
   * w and h are fractions as described on the fields.
   */
  public Crosshair(JComponent parent,
                   int type,
                   int color1, int color2,
                   double x, double y,
                   double w, double h) {
    super(parent);
    setRelativeToParent(true);
    width = -1;
    height = -1;
    this.hairType = type;
    this.hairX = x;
    this.hairY = y;
    this.hairWidth = w;
    this.hairHeight = h;
    this.hairColor1 = color1;
    this.hairColor2 = color2;
    xlisteners = new Vector();
    setFontScaleFor(256);
  }

  public void initEvent(JComponent pane, MouseEvent e) {
    System.out.println("Crosshair init event....");
  }

  /**
   * Duplicates, judged by equals, are ignored, so a listener is notified once per update.
   */
  public void addCrosshairListener(CrosshairListener l) {
    if (!xlisteners.contains(l)) {
      xlisteners.addElement(l);
    }
  }

  public void addParentListener(JComponent l) {
    parentListener = l;
  }

  /**
   * This refreshes the provider text but, unlike setX and setY, asks for no repaint, so the caller
   * must trigger one.
   */
  public void setXY(double x, double y) {
    hairX = x;
    hairY = y;
    if(cvp!=null)
      displayValues = cvp.getValuesFor(this, hairX, hairY);
    else
      displayValues = null;
  }

  public void setX(double x) {
    hairX = x;
    if(cvp!=null)
      displayValues = cvp.getValuesFor(this, hairX, hairY);
    else
      displayValues = null;
    // A repaint is requested only while the cursor is not hidden and is on screen.
    if(!getHidden() && isShowing())
      repaint();
  }

  public void setY(double y) {
    hairY = y;
    if(cvp!=null)
      displayValues = cvp.getValuesFor(this, hairX, hairY);
    else
      displayValues = null;
    if(!getHidden() && isShowing())
      repaint();
  }

  public void setType(int type) {
    hairType = type;
  }

  public void setStyle(int style) {
    hairStyle = style;
  }

  public void setPlane(int plane) {
    this.plane = plane;
  }

  public int getPlane() {
    return plane;
  }

  public void setPointMode(boolean point) {
    pointMode = point;
  }

  public void setXScaleInverted(boolean invert) {
    invertX = invert;
  }

  public void setYScaleInverted(boolean invert) {
    invertY = invert;
  }

  /**
   * The first pair sets the image size in pixels, used for the index labels and for stepX/stepY.
   * The second pair sets the per-pixel size used in the mm text.
   */
  public void setScale(int currentWidth, int currentHeight,
                       double widthTotal, double heightTotal) {
    targetWidth = currentWidth;
    targetHeight = currentHeight;
    pixelWidth = widthTotal;
    pixelHeight = heightTotal;
  }

  public void setWidth(double w) {
    hairWidth = w;
  }

  public void setHeight(double h) {
    hairHeight = h;
  }

  /**
   * This centres both lines and removes the offset, without notifying listeners and without
   * repainting.
   */
  public void reset() {
    hairWidth = 0;
    hairHeight = 0;
    hairX = .5;
    hairY = .5;
  }

  public double getHairWidth() {
    return hairWidth;
  }

  public double getHairHeight() {
    return hairHeight;
  }

  public void setLabels(String v_s, String h_s) {
    verticalLabel = v_s;
    horizontalLabel = h_s;
  }

  /**
   * Draws the enabled lines, offset dashes, labels, the centre mark and the provider text, in that
   * order; the state is only read here.
   */
  public void paintOO(Graphics g) {
    // be careful if not attached
    if (!isVisible() || getHidden() ||
        parent == null || (parent.getParent() == null | !parent.isVisible())) {
      return;
    }
    super.paintOO(g);

    // Line lengths come from this size, preferring the first child of a Tv's component; any
    // exception there leaves the parent's size in use.
    Dimension d = parent.getSize();

    try {
      // if we are a Tv, then get the underlying component to avoid crud
      d = ((Tv)parent).getTvComponent().getComponent(0).getSize();
    }
    catch (Exception e) {
    }

    // Line positions come from the data rectangle, while line lengths come from d, so lines can
    // extend past the data area.
    Rectangle r = getDataBounds();

    g.setFont(getFont());

    FontMetrics fm = g.getFontMetrics(getFont());

    int hairX_ = 0;
    int hairY_ = 0;

    // Falls back to pink without a colour map; this colour is also used for the centre cross and
    // for the value text.
    Color hairColor = Color.pink;
    if(map!=null)
      hairColor = map[hairColor1 % map.length];

    if ((hairType & HORIZONTAL) != 0) {
      g.setColor(hairColor);
      // For example, r.y=10, r.height=200 and hairY=0.25 give hairY_=60.
      hairY_ = r.y + (int) (r.height*hairY);

      // paint the line itself
      if (hairStyle == FULL) {
        g.drawLine(0, hairY_, d.width, hairY_);
      }
      else {
        g.drawLine(0, hairY_, 10, hairY_);
        g.drawLine(d.width-10, hairY_, d.width, hairY_);
      }

      // draw as ticks if width is set
      if (hairHeight != 0) {

        // Draws 8-pixel dashes every 16 pixels. A width of 100 gives 6 dashes covering up to 96,
        // then a solid piece from 96 to 100 for the remainder.
        int ticks = d.width/16;
        int hairY2 = hairY_+ (int) (r.height*hairHeight);
        for (int i = 0; i < ticks; i++) {
          g.drawLine(i*16, hairY2, i*16+8, hairY2);
        }
        if (d.width%16 != 0) {
          g.drawLine(ticks*16, hairY2,
                     d.width, hairY2);
        }
      }

      // be careful about NPoint/ImageJ interface
      String text_s = "";
      if (horizontalLabel != null) {
        text_s = horizontalLabel + " ";
      }

      int pix1, pix2;
      if (invertY) {
        // With targetHeight=256 and hairY=0.5, this gives (int)(255*0.5)+1=128. Inverting gives
        // the same 128, because 0.5 mirrors onto itself.
        pix1 = (int) ((1.0 - hairY) * (targetHeight-1));
      }
      else {
        pix1 = (int) ((targetHeight-1) * hairY);
      }
      pix1++; // ImageJ is 1-based, we're 0-based


      if (invertY) {
        pix2 = (int) ((1.0 - (hairY+hairHeight)) * (targetHeight-1));
      }
      else {
        // With hairHeight=0.25 this gives (int)(255*0.75)+1=192, so the label reads 128:192.
        pix2 = (int) ((targetHeight-1) * (hairY+hairHeight));
      }
      pix2++; // ImageJ is 1-based, we're 0-based

      // Without a target size no index is added; otherwise the smaller index comes first, and a
      // single index is shown when both are equal.
      if (targetHeight > 0) {
        if (pix1 < pix2) {
          text_s += pix1 + ":" + pix2;
        }
        else if (pix2 < pix1) {
          text_s += pix2 + ":" + pix1;
        }
        else {
          text_s += pix1;
        }
      }


      // draw the text
      if(hairStyle == FULL && targetUnits == null)
	g.drawString(text_s, 2, hairY_-2);

      // With height, use second loc for text instead of center
      if(hairStyle == FULL && pixelHeight > 0) {
	int textY2 = hairY_;
	if(hairHeight > 0)
	  textY2 = r.y+ (int) (r.height*(hairY+hairHeight));
	// For pixelHeight=0.5 and indexes 128 and 192, size is 0.5*65=32.5, drawn as 32.5mm. The
	// decimal is truncated, not rounded, and sizes below 1 draw nothing.
	double size = pixelHeight * (1+Math.abs(pix1-pix2));
	int dec = (int)size;
	if(dec > 0) {
	  text_s = "" + dec + "." + (int)((size-dec) * 10.0) + "mm";
	  g.drawString(text_s, 2, textY2 + fm.getHeight());
	}
      }
    }

    if ((hairType & VERTICAL) != 0) {
      if(map != null)
        g.setColor(map[hairColor2%map.length]);
      else
        g.setColor(Color.red);

      // Mirrors the horizontal case: the line sits at a fraction of the data width.
      hairX_ = r.x + (int) (r.width*hairX);

      // paint the line itself
      if (hairStyle == FULL) {
        g.drawLine(hairX_, 0, hairX_, d.height);
      }
      else {
        g.drawLine(hairX_, 0, hairX_, 10);
        g.drawLine(hairX_, d.height-10, hairX_, d.height);
      }

      // draw as ticks if width is set
      if (hairWidth != 0) {
        int ticks = d.height/16;
        int hairX2 = hairX_+ (int) (r.width*hairWidth);
        for (int i = 0; i < ticks; i++) {
          g.drawLine(hairX2, i*16, hairX2, i*16+8);
        }
        if (d.height%16 != 0) {
          g.drawLine(hairX2, ticks*16, hairX2, d.height);
        }
      }

      // The vertical label sits near the top, one font height down, to the right of the line.
      int text2Y = fm.getHeight();

      // be careful about NPoint/ImageJ interface
      String text_s = "";
      if (verticalLabel != null) {
        text_s = verticalLabel + " ";
      }

      int pix1,pix2;
      if (invertX) {
        pix1 = (int) ((1.0 - hairX) * (targetWidth-1));
      }
      else {
        pix1 = (int) ((targetWidth-1) * hairX);
      }
      pix1++; // ImageJ is 1-based, we're 0-based

      if (invertX) {
        pix2 = (int) ((1.0 - (hairX+hairWidth)) * (targetWidth-1));
      }
      else {
        pix2 = (int) ((targetWidth-1) * (hairX+hairWidth));
      }
      pix2++; // ImageJ is 1-based, we're 0-based

      if (targetWidth > 0) {
        if (pix1 < pix2) {
          text_s += pix1 + ":" + pix2;
        }
        else if (pix2 < pix1) {
          text_s += pix2 + ":" + pix1;
        }
        else {
          text_s += pix1;
        }
      }

      // draw the text
      if(hairStyle == FULL && targetUnits == null)
          g.drawString(text_s, hairX_+2, text2Y+2);
      // The mm text is drawn at the offset line when there is a width.
      if(hairStyle == FULL && pixelWidth > 0) {
	double size = pixelWidth * (1+Math.abs(pix1-pix2));
	// Drop to next line if longer than specified width
	if(hairWidth > 0)
	  hairX_ = r.x+ (int) (r.width*(hairX+hairWidth));
	// If the offset span in pixels is no wider than the label text, the mm text drops one line to
	// avoid overlapping it; with zero width this always happens.
	if((int) (hairWidth * r.width) <= fm.stringWidth(" "+text_s)) {
	  text2Y += fm.getHeight();
	}
	int dec = (int)size;
	if(dec > 0) {
	  text_s = "" + dec + "." + (int)((size-dec) * 10.0) + "mm";
	  g.drawString(text_s, hairX_+2, text2Y+2);
	}
      }
    }

    // The background is used to erase under the centre cross and behind blanked value text.
    Color BG = getOverlayParent().getBackground();

    // draw dot
    if ((hairType == BOTH) && (hairStyle == CLIPPED)) {
      // Clears a 9x3 and a 3x9 area centred on the crossing, then draws an 11-pixel cross over it.
      g.setColor(BG);
      g.fillRect(hairX_-4, hairY_-1, 9, 3);
      g.fillRect(hairX_-1, hairY_-4, 3, 9);
      g.setColor(hairColor);
      g.drawLine(hairX_-5, hairY_, hairX_+5, hairY_);
      g.drawLine(hairX_, hairY_-5, hairX_, hairY_+5);
    }

    if ((hairType == BOTH) && continuousEvents) {
      // A 16-pixel circle round the crossing marks continuous mode; setContinuous repaints so it
      // appears or disappears at once.
      g.drawOval(hairX_ - 8, hairY_ - 8, 16, 16);
    }

    // draw the text of the generic value provider...

    if(displayValues!=null && hairType == BOTH) {
      // Placement keeps the text block on screen: it goes above right by default and flips sides
      // near the edges.
      int step = fm.getHeight();
      Dimension OP = getOverlayParent().getSize();

     // Away from the edges, the last line ends 24 pixels above the crossing. With 3 lines, step=15
     // and hairY_=200, the baselines are 146, 161 and 176.
     if(!((hairX_ > OP.width-84) || (hairY_ < 64))) { // Away from the edges: above right
	hairX_ = hairX_ + 24;
	hairY_ = hairY_ - (step * (displayValues.length-1)) - 24;
      }
      else {
	if (hairX_ > (OP.width/2)) { // On the right half
	  int maxwidth = 0;
	  for(int i = 0; i < displayValues.length; i++) {
	    int sw = fm.stringWidth(displayValues[i]);
	    if(sw > maxwidth) {
	      maxwidth = sw;
	    }
	  }
	  // On the right half, the block shifts left by its widest line plus 24, so its right edge
	  // stays 24 pixels left of the vertical line.
	  hairX_ = hairX_ - (24 + maxwidth);
	}
	else {
	  hairX_ = hairX_ + 24;
	}

	if (hairY_ < (OP.height/2)) { // On the top half
	  // In the top half, the block starts below the crossing.
	  hairY_ = hairY_ + step + 24;
	}
	else
	  hairY_ = hairY_ - (step * (displayValues.length-1)) - 24;
      }

      for(int i = 0; i < displayValues.length; i++) {
	if(blanking) {
	  g.setColor(BG);
	  // The box runs from the baseline minus one line height plus the descent, so it covers the
	  // whole line including descenders.
	  g.fillRect(hairX_-1, hairY_-step+fm.getDescent(), fm.stringWidth(displayValues[i])+2, step);
	  g.setColor(hairColor);
	}
	g.drawString(displayValues[i], hairX_, hairY_);
	hairY_ = hairY_ + step;
      }
    }
  }

  public void setTargetUnits(String name) {
    targetUnits = name;
  }

  public Dimension getPreferredSize() {
    try {
    if (parent instanceof Tv) {
      Tv tv = (Tv) parent;
      return tv.getTvComponent().getComponent(0).getSize();
    }
    else {
      return parent.getSize();
    }
    }
    catch (Exception e) {
      return new Dimension(64,64);
    }
  }

  public void mouseClicked(MouseEvent evt) {
  }

  /**
   * Decides whether this press starts a drag of the lines; the parent gets the press either way.
   */
  public void mousePressed(MouseEvent e) {
    if (parentListener == null) {
      return;
    }

    // The drag state is cleared on each press; double clicks never start a drag.
    dragType = 0;
    Rectangle r = getDataBounds();

    adjustSize = false;
    updating = false;
    // steal the event if close to the hairs
    if (e.getClickCount() < 2) {
      // Press position as fractions of the data bounds; this becomes the reference point that
      // mouseDragged subtracts from.
      dragY = (double) (e.getY()-r.y) / r.height;
      dragX = (double) (e.getX()-r.x) / r.width;

      // In point mode a left press moves both lines to the pointer at once.
      if (pointMode && SwingUtilities.isLeftMouseButton(e)) {
        hairX = dragX;
        hairY = dragY;
      }

      // A right press on a clipped cursor never starts a drag. The check is repeated for the
      // vertical pair so it also overrides a capture made just above.
      if (SwingUtilities.isRightMouseButton(e) && (hairStyle == CLIPPED)) {
        updating = false;
      }
      else if (startDragHorizontal(e)) {
        updating = true;
        dragType = HORIZONTAL;
      }
      else if (startDragHeight(e)) {
        updating = true;
        dragType = HORIZONTAL;
        adjustSize = true;
      }

      if (SwingUtilities.isRightMouseButton(e) && (hairStyle == CLIPPED)) {
        updating = false;
      }
      else if (startDragVertical(e)) {
        updating = true;
        dragType |= VERTICAL;
      }
      else if ((!updating | (updating & adjustSize)) && startDragWidth(e)) {
        updating = true;
        dragType |= VERTICAL;
        adjustSize = true;
      }
    }

    // The event is rebuilt in the parent's coordinates by adding this cursor's location. It is
    // consumed when a drag was captured, so the parent can tell it was taken.
    Point loc = getLocation();
    MouseEvent newEvent = new MouseEvent(parentListener,
                                         e.getID(),
                                         e.getWhen(),
                                         e.getModifiers(),
                                         e.getX()+loc.x, e.getY()+loc.y,
                                         e.getClickCount(),
                                         e.isPopupTrigger());
    if (updating) {

      newEvent.consume();
    }
    ((MouseListener) parentListener).mousePressed(newEvent);
  }

  /**
   * Ending a drag refreshes the provider text and notifies the listeners, and the parent does not
   * see the release; otherwise the release is passed on.
   */
  public void mouseReleased(MouseEvent e) {
    if (parentListener == null) {
      return;
    }

    if (updating) {
      updating = false;
      if(cvp!=null)
	displayValues = cvp.getValuesFor(this, hairX, hairY);
      updateListeners();
    }
    else {
      Point loc = getLocation();
      ((MouseListener) parentListener).mouseReleased(new MouseEvent(parentListener,
                                                                    e.getID(),
                                                                    e.getWhen(),
                                                                    e.getModifiers(),
                                                                    e.getX()+loc.x, e.getY()+loc.y,
                                                                    e.getClickCount(),
                                                                    e.isPopupTrigger()));
    }
  }

  public void mouseDragged(MouseEvent e) {
    NCaseUI.notDead = true;
    if (parentListener == null) {
       return;
     }

    // if not positive that we are updating...
    Point loc = null;

    if (updating) {
      Rectangle r = getDataBounds();

      // Moves by the difference from the last pointer fraction, not to the absolute position. If
      // dragY=0.5 and the pointer is now at 0.55, diffY=-0.05, so hairY grows by 0.05.
      double y = (double) (e.getY()-r.y) / r.height;
      double diffY = dragY - y;

      // Both axes follow the pointer whatever dragType holds; dragType only decides which axis
      // changes its offset instead of its position.
      if (adjustSize && ((dragType & HORIZONTAL) != 0)) {
        hairHeight = hairHeight - diffY;
      }
      else {
        hairY = hairY - diffY;
      }
      // The position is clamped first, then the offset, so the second line stays inside 0..1. For
      // example, hairY=0.9 with hairHeight=0.2 becomes hairHeight=0.1.
      if (hairY < 0) {
        hairY = 0;
      }
      else if (hairY > 1) {
        hairY = 1;
      }
      if ((hairY + hairHeight) < 0) {
        hairHeight = 0 - hairY;
      }
      else if ((hairY + hairHeight) > 1) {
        hairHeight = 1 - hairY;
      }
      // The reference is updated on each event so later differences do not add up twice.
      dragY = y;

      double x = (double) (e.getX()-r.x) / r.width;
      double diffX = dragX - x;

      if (adjustSize && ((dragType & VERTICAL) != 0)) {
        hairWidth = hairWidth - diffX;
      }
      else {
        hairX = hairX - diffX;
      }
      if (hairX < 0) {
        hairX = 0;
      }
      else if (hairX > 1) {
        hairX = 1;
      }
      if ((hairX + hairWidth) < 0) {
        hairWidth = 0 - hairX;
      }
      else if ((hairX + hairWidth) > 1) {
        hairWidth = 1 - hairX;
      }
      dragX = x;


      if(cvp!=null)
	displayValues = cvp.getValuesFor(this, hairX, hairY);

      // Listeners hear every drag step only in continuous mode; otherwise they are notified once,
      // on release.
      if(continuousEvents)
	updateListeners();

      repaint();
    }
    else {
      // A drag that was not captured is passed on to the parent in its coordinates.
      loc = getLocation();
      ((MouseMotionListener) parentListener).mouseDragged(new MouseEvent(parentListener,
                                                                         e.getID(),
                                                                         e.getWhen(),
                                                                         e.getModifiers(),
                                                                         e.getX()+loc.x, e.getY()+loc.y,
                                                                         e.getClickCount(),
                                                                         e.isPopupTrigger()));
    }
  }

  /**
   * Asks the parent, or a Tv's first child, for its data bounds; any failure, such as a class cast
   * or a missing child, falls back to this cursor's own bounds.
   */
  private Rectangle getDataBounds() {
    Rectangle r = null;
    try {
      // if we are a Tv, then get the underlying component to avoid crud
      if (parent instanceof Tv) {
        r = ((AccessibleData) ((Tv)parent).getTvComponent().getComponent(0)).getDataBounds();
      }
      else
        r = ((AccessibleData) parent).getDataBounds();
    }
    catch (Exception e) {
      r = getBounds();
    }
    return r;
  }

  /**
   * Has a side effect: when it returns true it has already moved hairY to the pointer, which is
   * why a grabbed line jumps to the mouse.
   */
  private boolean startDragHorizontal(MouseEvent e) {
    if (!isVisible() || getHidden() || SwingUtilities.isRightMouseButton(e)) {
      return false;
    }

    if ((hairType & HORIZONTAL) == 0) {
      return false;
    }

    Rectangle r = getDataBounds();

    if (pointMode) {
      // In point mode any left press captures, as long as the data area has a height.
      if (r.height > 0) {
        hairY = (double) (e.getY()-r.y) / r.height;
        return true;
      }
    }
    else {
      int hairY_ = r.y + (int) (hairY*r.height);

      // EVENT_MARGIN gives a 20-pixel band on each side of the line.
      if (Math.abs(e.getY()-hairY_) <= EVENT_MARGIN) {
        if (r.height > 0) {
          hairY = (double) (e.getY()-r.y) / r.height;
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Unlike startDragHorizontal, this moves nothing and also accepts the right button. With
   * hairHeight at 0 it tests the main line's own position, which the caller has already checked
   * first.
   */
  private boolean startDragHeight(MouseEvent e) {
    if (!isVisible() || getHidden()) {
      return false;
    }

    if ((hairType & HORIZONTAL) == 0) {
      return false;
    }

    Rectangle r = getDataBounds();
    int hairY_ = r.y + (int) ((hairY+hairHeight)*r.height);

    if (Math.abs(e.getY()-hairY_) <= EVENT_MARGIN) {
      return true;
    }

    return false;
  }

  private boolean startDragVertical(MouseEvent e) {
    if (!isVisible() || getHidden() || SwingUtilities.isRightMouseButton(e)) {
      return false;
    }

    if ((hairType & VERTICAL) == 0) {
      return false;
    }

    Rectangle r = getDataBounds();

    if (pointMode) {
      if (r.width > 0) {
        hairX = (double) (e.getX()-r.x) / r.width;
        return true;
      }
    }
    else {
      int hairX_ = r.x + (int) (hairX*r.width);

      if (Math.abs(e.getX()-hairX_) <= EVENT_MARGIN) {
        if (r.width > 0) {
          hairX = (double) (e.getX()-r.x) / r.width;
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Mirrors startDragHeight for the vertical offset edge.
   */
  private boolean startDragWidth(MouseEvent e) {
    if (!isVisible() || getHidden()) {
      return false;
    }

    if ((hairType & VERTICAL) == 0) {
      return false;
    }

    Rectangle r = getDataBounds();
    int hairX_ = r.x + (int) ((hairX+hairWidth)*r.width);

    if (Math.abs(e.getX()-hairX_) <= EVENT_MARGIN) {
      return true;
    }

    return false;
  }

  /**
   * One event object is shared by all listeners. An exception from one listener is printed and the
   * rest are still called. Listeners added during the loop wait for the next update.
   */
  private void updateListeners() {
    CrosshairEvent e = new CrosshairEvent(this, plane, hairX, hairY, hairWidth, hairHeight);
    int size = xlisteners.size();

    for (int i = 0; i < size; i++) {
      CrosshairListener l = (CrosshairListener) xlisteners.elementAt(i);
      try {
        l.crosshairUpdate(e);
      }
      catch (Exception ignore) {
        System.out.println("Crosshair listener crashed:" + ignore);
      }
    }
  }

  /**
   * Moves by a whole number of pixels as a fraction; with targetHeight=256 and slice=1 that is
   * 1/256. It does nothing until setScale gives a size, and it repaints nothing.
   */
  public void stepY(int slice) {
    if (targetHeight <= 0) {
      return;
    }

    double slices = (double) slice / targetHeight;

    hairY += slices;
    if (hairY < 0) {
      hairY = 0;
    }
    else if (hairY > 1) {
      hairY = 1;
    }

    updateListeners();
  }

  public void stepX(int slice) {
    if (targetWidth <= 0) {
      return;
    }

    double slices = (double) slice / targetWidth;

    hairX += slices;
    if (hairX < 0) {
      hairX = 0;
    }
    else if (hairX > 1) {
      hairX = 1;
    }

    updateListeners();
  }

  /**
   * Drops the parent listener, the provider, the cached text and the listeners before the
   * inherited cleanup.
   */
  public void dispose() {
    parentListener = null;
    cvp = null;
    displayValues = null;
    xlisteners.clear();
    super.dispose();
  }

  public String toString() {
    return "Crosshair[" + isVisible() + "," + getHidden() + "," + getBounds() + "," + getParent() + "," + parent + "]";
  }

  /**
   * Copies all four values without notifying listeners or repainting.
   */
  public void takeEventValues(CrosshairEvent event) {
    hairX = event.getX();
    hairY = event.getY();
    hairWidth = event.getWidth();
    hairHeight = event.getHeight();
  }

  /**
   * Routes an event by label. A source equal to the vertical label gives its x and width to this
   * cursor's x. A mode equal to it gives its y and height, and since that check runs second it
   * wins when both match; the horizontal label works the same way for y.
   */
  public void takeEventValues(CrosshairEvent event,
                              String source, String mode) {
    if (verticalLabel != null) {
      if (verticalLabel.equals(source)) {
        hairX = event.getX();
        hairWidth = event.getWidth();
      }
      if (verticalLabel.equals(mode)) {
        hairX = event.getY();
        hairWidth = event.getHeight();
      }
    }
    if (horizontalLabel != null) {
      if (horizontalLabel.equals(source)) {
        hairY = event.getX();
        hairHeight = event.getWidth();
      }
      if (horizontalLabel.equals(mode)) {
        hairY = event.getY();
        hairHeight = event.getHeight();
      }
    }
  }

  /**
   * Replaces any earlier provider; its text is first fetched on the next position change or
   * dataHasChanged call.
   */
  public void addValueProvider(CrosshairValueProvider cvpx) {
    cvp = cvpx;
  }

  /**
   * Refreshes the cached text only; the caller must repaint.
   */
  public void dataHasChanged() {
    if(cvp!=null)
      displayValues = cvp.getValuesFor(this,hairX,hairY);
  }

  public void setBlanking(boolean blank) {
    blanking = blank;
  }

 /**
   * Turns on continuous event triggering
   * @param continuous - boolean, default false
   */

  public void setContinuous(boolean continuous)
    {
      continuousEvents = continuous;
      repaint();
    }

 /**
   * Returns the continuous event triggering value
   * @return continuous - boolean, default false
   */

  public boolean getContinuous()
    {return continuousEvents;}


}
