package ncase.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
* A zoom operator that changes the zoom factor of its clients according to the vertical movement of a drag operation
*/
public class TvZoom extends TvCursor { 
  // STATIC VARIABLES
  /**
  * Minimum zooming factor limit of the controller
  */
  public static final double MINZOOM=1;
  /**
  * Maximum zooming factor limit of the controller
  */
  public static final double MAXZOOM=3;
  /**
  * A factor for the controller movement to zoom speed transformation
  */
  public static final double ZOOMSPEED=0.0125;
  // STATE VARIABLES
  private int aty; // current y position of the cursor
  // METHODS
  /**
  * Constructor for a TvZoom
  * @param clients JComponent object set to operate on
  * @param commandTool int value, static one of the constants for Cursor startup
  * @param commandToolText String text label name for the style in question
  * @param additionalTool int value, another static Cursor index to go to when drag and released performed
  * @param additionalToolText String name for the style in question
  */
  public TvZoom(JComponent[] clients, int commandTool, String commandToolText, int additionalTool, String additionalToolText) {
    super(clients, commandTool, commandToolText, additionalTool, additionalToolText);
  } // constructor(JComponent[], int, String, int, String)
  /**
  * Constructor for a TvZoom
  * @param clients JComponent object set to operate on
  * @param commandTool int value, static one of the constants for Cursor startup
  * @param additionalTool int value, another static Cursor index
  * @param commandToolText String text label name for the style in question
  * @param iconID int value for the icon
  * @param additionalToolText String name for the style in question
  */
  public TvZoom(JComponent[] clients, int commandTool, int additionalTool, String commandToolText, int iconID, String additionalToolText) {
    super(clients, commandTool, additionalTool, commandToolText, iconID, additionalToolText);
  } // constructor(JComponent[], int, int, String, int, String)
  /**
  * Monitoring method that receives the initial coordinates of a drag operation in progress
  * @param source JComponent source of the event
  * @param e Event object that holds the coordinates and information about the invocation
  */
  public void initEvent(JComponent source, MouseEvent e) {
    aty=e.getY();
    activateClients(true);
  } // initEvent(JComponent, MouseEvent)
  /**
  * Monitoring method that receives the current coordinates of a drag operation in progress
  * @param source JComponent source of the event
  * @param e Event object that holds the coordinates and information about the invocation
  */
  public void deltaEvent(JComponent source, MouseEvent e) {
    Point p = new Point(e.getX(), e.getY());
    // Dragging upward (smaller y) gives a positive difference and zooms in.
    int exy = aty - p.y;
    if (exy == 0) return;
    try {
      // 0.0125 per pixel, so 80 pixels of drag change the zoom by 1.
      double off=ZOOMSPEED*(double)exy;
      int i=0;
      // walk the clients until getClient runs out
      do {
        AccessibleData acced=getClient(i++);
        double z = acced.getZoom();
        // Truncates to two decimals, then clamps to 1..3; e.g. 1.0 plus 10 pixels gives 1.12.
        z = (int)(100*(z+off))/100.0;
        if (z < MINZOOM) z=MINZOOM;
        if (z > MAXZOOM) z=MAXZOOM;
        // Clients already at the new value, such as at a limit, are not reset.
        if (acced.getZoom() != z) {
          acced.setZoom(z, p);
          if (parent == acced) {
            label.setText("X "+z);
            repaint();
          } // if
        } // if
      } while (true);
    } // try
    catch (Exception exception) {
    } // catch
    // Moves the reference point so each event applies only the movement since the last one.
    aty = p.y;
  } // deltaEvent(JComponent, MouseEvent)
  /**
  * Monitoring method that receives the event that terminates a drag operation in progress
  * @param source JComponent source of the event
  * @param e Event object that holds the coordinates and information about the invocation
  */
  public void updateEvent(JComponent source, MouseEvent e) {
    activateClients(false);
  } // updateEvent(JComponent, MouseEvent)
  /**
  * Override of the Cursor method to query the drag focus of the operator
  * @return boolean value of true to indicate a focus-oriented drag operator
  */
  public boolean hasDragFocus() {return true;}
} // TvZoom
