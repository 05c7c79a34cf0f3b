/*
 * Keeps lists of lines and strings in a 512-by-512 maps coordinate space and draws them scaled
 * into the parent's data bounds. addLine and addText with color 0 erase a matching item and
 * repaint only its pixel area. Any other color is stored as color minus one, an index into the
 * inherited map array, and is drawn at once only on the event dispatch thread; otherwise it
 * appears on the next paint. A right press opens the client menu if one is set. Other presses
 * inside the data area are converted to maps coordinates for the cursor listener, or are passed to
 * the TvSet when no listener is set.
 */
package ncase.maps;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ncase.swing.OverlayObject;
import ncase.swing.TvObject;
import ncase.swing.TvSet;

@SuppressWarnings({"rawtypes"})
public class MapsOverlay extends OverlayObject
{
   private Vector lines;
   private Vector strings;
   private JPopupMenu menu;
   private TvSet tv;
   private MapsCursorListener cursor;

   // x and y are in the 512-unit maps scale; plane receives the flags given to addText.
   private class MapsString
   {
      public String text;
      public Font font;
      public int x, y;
      public int color;
      public int plane;

      public MapsString(String text, int x, int y, int color,
                               Font font, int plane) {
         this.text = text;
         this.x = x;
         this.y = y;
         this.font = font;
         this.color = color;
         this.plane = plane;
      }
   }


   // color is already shifted down by one and indexes map directly.
   private class MapsLine
   {
      public Point start;
      public Point end;
      public int color;


      public MapsLine(Point start, Point end, int color) {
         this.start = start;
         this.end = end;
         this.color = color;
      }

      public String toString() {
         return "MapsLine["+start.toString()+","+end.toString()+"]";
      }
   }


   public MapsOverlay() {
      super();
      lines = new Vector();
      strings = new Vector();
      isSnappable = true;
      width = -1;
      height = -1;
   }

   public void setCursorListener(MapsCursorListener cursor) {
      this.cursor = cursor;
   }

   public void setClientMenu(JPopupMenu menu) {
      this.menu = menu;
   }

   public void setParentTv(TvSet tv) {
      this.tv = tv;
   }

   public void addLine(Point start, Point end, int color) {
      // Maps the endpoints to pixels for the repaint area. With data bounds of 0,0,1024,1024,
      // start (10,20) and end (30,40) give the box 20,40,40,40, grown to 19,39,42,42. The area is
      // repainted only if a matching line was removed.
      if (color == 0) { // plot as erase
         Rectangle d = dataBounds();
         Rectangle r = new Rectangle(d.x + start.x*d.width/512,
            d.y + start.y*d.height/512, 0, 0);
         r.add(d.x + end.x*d.width/512, d.y + end.y*d.height/512);
         r.grow(1, 1);
         if (removeLine(start, end)) {
            this.paintTvArea(r);
         }
         return;
      }


         // Subtract 1 from color so 0 will be black
      color--;

      lines.addElement(new MapsLine(start, end, color));

      // The line is stored before this check, so a hidden overlay still draws it on a later paint.
      if (parent == null || (!parent.isShowing())) {
         return;
      }

         // Draw only if in the UI thread, everything else will get drawn
         // on the next paint of the overlay.
      if (SwingUtilities.isEventDispatchThread()) {
         Graphics g = getGraphics();
         if (g != null) {
            // Draws only the line just added instead of repainting everything.
            drawLines(g, lines.size()-1);
            g.dispose();
            g = null;
         }
      }
   }

   // Scans until elementAt throws past the end and then returns -1. A null text matches any text
   // at that position, and only the first match is returned, so duplicates are removed one per
   // call.
   public int findIndexOf(String text, int x, int y) {
      int index = 0;
      try {
         for (;;) {
            MapsString mapsString = (MapsString)strings.elementAt(index);
            if ((text == null || mapsString.text.equals(text)) &&
               mapsString.x == x && mapsString.y == y) {
               return index;
            }
            index++;
         }
      }
      catch (Exception e) {
         return -1;
      }
   }

   // Endpoints must match in order, so a line with start and end swapped is not found.
   public int findIndexOf(Point start, Point end) {
      int index = 0;
      try {
         for (;;) {
            MapsLine line = (MapsLine)lines.elementAt(index);
            if ( line.start.x == start.x && line.start.y == start.y &&
               line.end.x == end.x && line.end.y == end.y) {
               return index;
            }
            index++;
         }
      }
      catch (Exception e) {
         return -1;
      }
   }

   public boolean removeText(String text, int x, int y) {
      int index = findIndexOf(text, x, y);
      if (index < 0) {
         return false;
      }
      strings.removeElementAt(index);
      return true;
   }

   public boolean removeLine(Point start, Point end) {

      int index = findIndexOf(start, end);
      if (index < 0) {
         return false;
      }
      lines.removeElementAt(index);
      return true;
   }

   // Exceptions, including a missing parent, are swallowed, so nothing is repainted.
   public void paintTvArea(Rectangle r) {
      try {
         parent.repaint(r);
      }
      catch (Exception e) {}
   }

   // Gives the pixel rectangle that the 512 maps units are scaled into.
   private Rectangle dataBounds() {
      try {
         return ((TvObject)parent).getDataBounds();
      }
      catch (Exception e) {
            // Punt. If there is no parent object
            // at least a non-null rectangle is created
         Dimension d = getSize();
         return new Rectangle(0, 0, d.width, d.height);
      }
   }

   // If no string matches, the zero-size box stays in raw maps coordinates, not pixels.
   public Rectangle getBoundingBox(String text, int x, int y) {
      Rectangle r = new Rectangle(x, y, 0, 0);
      int index = findIndexOf(text, x, y);
      if (index < 0) {
         return r;
      }

      MapsString mapsString = (MapsString)strings.elementAt(index);
      FontMetrics fm = getFontMetrics(mapsString.font);

      Rectangle data = dataBounds();

      // Scales maps coordinates to pixels in the data bounds, e.g. x 256 in a 1024 wide area at x 0
      // gives 512. Strings are drawn on their baseline, so the box starts one ascent above it.
      r.x = data.x + x * data.width/512;
      r.y = data.y + y * data.height/512 - fm.getAscent();

      r.width = fm.stringWidth(text);
      r.height = fm.getHeight();

      return r;
   }

   public void removeTextAt(int x, int y) {
      int index = findIndexOf(null, x, y);
      if (index < 0) {
         return;
      }

      MapsString mapsString = (MapsString)strings.elementAt(index);

      // The box is computed before removal because getBoundingBox must still find the string.
      Rectangle r = getBoundingBox(mapsString.text, x, y);

      strings.removeElementAt(index);

      paintTvArea(r);
   }
   
   public void addText(String text, int x, int y, int color, int flags) {
      if (color == 0) { // plot as erase
         // The box is taken before removeText for the same reason.
         Rectangle r = getBoundingBox(text, x, y);
         if (removeText(text, x, y)) {
            this.paintTvArea(r);
         }
         return;
      }

         // Subtract 1 from color so 0 will be black
      color--;

      // Stores the overlay's font at the time of the call, used for bounding boxes, and keeps
      // flags as plane.
      strings.addElement(new MapsString(text, x, y, color, getFont(), flags));

      if (parent == null || (!parent.isShowing())) {
         return;
      }

         // Draw only if in the UI thread, everything else will get drawn
         // on the next paint of the overlay.
      if (SwingUtilities.isEventDispatchThread()) {
         Graphics g = getGraphics();
         if (g != null) {
            drawStrings(g, strings.size()-1);
            g.dispose();
            g = null;
         }
      }
   }

   public void clear() {
      lines.removeAllElements();
      strings.removeAllElements();
   }

   public void clear(Rectangle area) {
      // Any 512-by-512 area clears everything, whatever its x and y.
      if (area.width == 512 && area.height == 512)  {
         clear();
         return;
      }
      
      int totalLines = lines.size();
      // Walks backwards so a removal never shifts an unvisited element. The loop ends when index
      // -1 throws, and the strings are then cleared inside the catch.
      int index = totalLines-1;
      try {
         for (;;) {
            MapsLine line = (MapsLine)lines.elementAt(index);
            // Only the start point is tested. With area 0,0,256,256, a line from (100,100) to
            // (400,400) is removed, but one starting at (100,300) is kept.
            if (line.start.x >= area.x && line.start.x < (area.x + area.width) &&
               line.start.y >= area.y && line.start.y < (area.y + area.height)) {
               lines.removeElementAt(index);
            }
            index--;
         }
      }
      catch (Exception e) {
         int totalStrings = strings.size();
         index = totalStrings-1;
         try {
            for (;;) {
               MapsString string = (MapsString)strings.elementAt(index);
               if (string.x >= area.x && string.x < (area.x + area.width) &&
                  string.y >= area.y && string.y < (area.y + area.height)) {
                  strings.removeElementAt(index);
               }
               index--;
            }
         }
         catch (Exception ee) {}
      }
   }


   public void paint(Graphics g) {

      // Nothing is drawn while the parent is absent or hidden.
      if (parent == null || (!parent.isShowing())) {
         return;
      }
      drawLines(g, 0);
      drawStrings(g, 0);

   }

   public void update(Graphics g) {
      paint(g);
   }

   // Draws from startIndex to the end, stopping on the out-of-range exception. An index that map
   // cannot supply keeps the previous color, starting with the foreground.
   private void drawLines(Graphics g, int startIndex) {
      g.setColor(getForeground());
      Rectangle data = dataBounds();

      int index = startIndex;
      try {
         for (;;) {
            MapsLine line = (MapsLine)lines.elementAt(index++);
            try {
               g.setColor(map[line.color]);
            }
            catch (Exception e) {}

            g.drawLine(
               data.x + line.start.x*data.width/512,
               data.y + line.start.y*data.height/512,
               data.x + line.end.x*data.width/512,
               data.y + line.end.y*data.height/512);
         }
      }
      catch (Exception e) {}
   }

   private void drawStrings(Graphics g, int startIndex) {
      g.setColor(getForeground());
      Rectangle data = dataBounds();

      int index = startIndex;
      try {
         for (;;) {
            MapsString string = (MapsString)strings.elementAt(index++);

            try {
               g.setColor(map[string.color]);
            }
            catch (Exception e) {}

            // Strings are drawn on their baseline at the scaled point, which is why getBoundingBox
            // subtracts the ascent.
            g.drawString(string.text,
               data.x + string.x*data.width/512,
               data.y + string.y*data.height/512);
         }
      }
      catch (Exception e) {}
   }
   
   // Matches the parent's size, or 64 by 64 when the overlay has no parent.
   public Dimension getPreferredSize() {
      if (parent != null) {
         return parent.getSize();
      }
      else {
         return new Dimension(64, 64);
      }
   }

   // Events other than presses are passed straight to the TvSet when one is set.
   public void mouseReleased(MouseEvent e) {
      if (tv != null) {
         tv.mouseReleased(e);
      }
   }

   public void mouseDragged(MouseEvent e) {
      if (tv != null) {
         tv.mouseDragged(e);
      }
   }
   
   public void mouseMoved(MouseEvent e) {
      if (tv != null) {
         tv.mouseMoved(e);
      }
   }

   public void mouseClicked(MouseEvent e) {
      if (tv != null) {
         tv.mouseClicked(e);
      }
   }

   public void mouseExited(MouseEvent e) {
      if (tv != null) {
         tv.mouseExited(e);
      }
   }

   public void mouseEntered(MouseEvent e) {
      if (tv != null) {
         tv.mouseEntered(e);
      }
   }
   
   public void mousePressed(MouseEvent e) {
      int x = e.getX(),
          y = e.getY();

         // popup the client menu if the right button is pressed
      if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
         // With no menu but a cursor listener set, a right press falls through and reaches the
         // listener as button 3.
         if (menu != null) {
            menu.show(this, x, y);
            return;
         }
         else if (cursor == null && tv != null) {
            tv.mousePressed(e);
            return;
         }
      }

      if (cursor != null) {
            // get data size in case we are scaled.
         Rectangle data = dataBounds();

         // While a cursor listener is set, presses outside the data bounds are dropped rather than
         // passed to the TvSet.
         if (x >= data.x && x < (data.x + data.width) &&
            y >= data.y && y < (data.y + data.height)) {

               // convert to maps coordinates
            x -= data.x;
            y -= data.y;
            // With data bounds of 10,10,1024,768, a press at (522,394) becomes maps point
            // (256,256).
            x = (x * 512) / data.width;
            y = (y * 512) / data.height;

            int button = 1;
            int mod = e.getModifiers();
            // Right maps to 3 and middle to 2; every other button is reported as 1.
            if ((mod & InputEvent.BUTTON3_MASK) != 0) {
               button = 3;
            }
            else if (e.getButton() == MouseEvent.BUTTON2) {
               button = 2;
            }
            cursor.mouseButtonPressed(button, x, y);
         }
      }
      else if (tv != null) {
         tv.mousePressed(e);
      }
   }

}
