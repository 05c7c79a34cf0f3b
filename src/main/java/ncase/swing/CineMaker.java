package ncase.swing;

import java.awt.Point;

/**
 * Receives cine options chosen in a CineController.
 */
public interface CineMaker
{
   /**
    * option is a button command such as "Start", "Stop" or "Pause", or "Rate=" followed by frames
    * per second.
    */
   public void doCineOption(Object target, Point at, String option);
}
