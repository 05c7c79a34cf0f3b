/*
 * Turns mouse drags over image windows into changes of each window's colour bar window. initEvent
 * records the press point and activates the clients when the container's current bar is 0.
 * deltaEvent converts each move into level/width or base/top changes for every distinct colour bar
 * among the clients. updateEvent deactivates the clients and notifies the container's bar. atx and
 * aty carry the anchor point between these calls.
 */
package ncase.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.util.NCaseUI;

//=============================================================================
//<P>TvLut - Specialization of TvCursor for LUT adjustment</P>
//
//   @see         TvCursor
//
//=============================================================================
public class TvLut extends TvCursor
{
   //-------------------------------------------------------------------------
   /** drag speed/constant */
   public static final double DRAGSPEED = 0.0125;

   /** current colorbar container */
   private ColorBarContainer cbc                = null;

   /** x original */
   private int               atx;

   /** y original */
   private int               aty;

   //-------------------------------------------------------------------------
   public TvLut(JComponent[] popads, int orient, int type, 
                ColorBarContainer cbc, int obj, String id)
   {
      super(popads, orient, type, "C/W", obj, id);
      this.cbc      = cbc;
   }

   //-------------------------------------------------------------------------
   public void  initEvent(JComponent jc, MouseEvent me)
   {
      // The press point is the anchor that deltaEvent measures motion from.
      atx = me.getX();
      aty = me.getY();

      // LUT is active - notify all
      if(cbc != null && cbc.getCurrentBar() == 0) activateClients(true);
   }

   //-------------------------------------------------------------------------
   public void deltaEvent(JComponent jc, MouseEvent me)
   {
      Point p = new Point(me.getX(),me.getY());
      int   e = p.x - atx;
      int   b = p.y - aty;

      if(e == 0 && b == 0) return;

      // Only the dominant axis counts: a move of (5,-2) keeps e=5 and sets b to 0, so one step
      // never changes both quantities at once.
      if( Math.abs(e) > Math.abs(b) )
      {
        b = 0; 
      }
      else
      {
        e = 0; 
      }

      NCaseUI.setThrottle(500);

      int count = 0;

      try 
      {
        // loop ends when getClient runs out of clients
        Vector v = new Vector();
        for(;;)
        {
          // get each TvWindow object
          TvWindow tvw = (TvWindow)getClient(count++);

          // get each colour bar
          ColorBar cbar = tvw.getColorBar().getBar();

          // Windows sharing one colour bar would otherwise each apply the same step to it.
          if(v.contains(cbar)) continue;
          v.addElement(cbar);

          // set scaling according to number bits of resolution
          double drawWidth = cbar.getAbsMax()-cbar.getAbsMin();
          if(drawWidth == 0) drawWidth = 1;

          double drawBase     = cbar.getAbsBackground();
          double drawTop      = cbar.getAbsSaturation();
          double drawHeight   = drawTop-drawBase;

          // One pixel of drag moves about 1/512 of the full span, never below one unit; e.g. a
          // span of 4096 gives 8 units per pixel, and with a 400-wide display window the vertical
          // step is 8*400/4096, about 0.78, raised to 1.
          double targetWidth  = drawWidth/512.0;

          double targetHeight = drawWidth/512.0;
          targetHeight *= (drawHeight/drawWidth);

          if(targetWidth  < 1) targetWidth  = 1;
          if(targetHeight < 1) targetHeight = 1;

          // limit movement
          double range = cbar.getAbsMax();
          if(cbar.isRange200()) range *= 2;

          // check that modality of tvLut is right for LW

          String modality = ((AccessibleData)parent).getModality();

          // test current modality
          try 
          {
            // The window's own modality overrides the parent's when it can be read.
            modality = tvw.getModality();
          }
          catch(Exception me0)
          {
          }

          boolean lwf       = false;
          // These modalities are driven as level/width; all others move base and top directly.
          if(  modality.equals("CT")  || modality.equals("MR")  || 
               modality.equals("CR")  || modality.equals("DX")  || 
               modality.equals("XA")  || modality.equals("MA")  || 
               modality.equals("MG")  || modality.equals("IO")  || 
               modality.equals("PX")  || modality.startsWith("RT")
            )
          {
             lwf = true;
          }  

          double  bot, top;
          double  level, width;

          // standard 16 bit
          if(lwf)
          {
            // Horizontal drag widens or narrows the window, clamped to 0..drawWidth. Vertical drag
            // moves its centre, and dragging down lowers it because b is subtracted.
            width = drawHeight+targetWidth*e;
            double centre = drawBase+drawHeight/2-targetHeight*b;

            if(width < 0) 
                   width = 0;
            else 
            if(width > drawWidth) 
                   width = drawWidth;

            bot = centre-width/2;
            top = bot+width;

            // These clamps keep at least 10% of the window above the bar's minimum and below
            // range; level is then taken from the clamped bot.
            if(bot < cbar.getAbsMin()-width*90/100) 
               bot = cbar.getAbsMin()-width*90/100; 
            else
            if(bot > range-width*10/100) 
                   bot = range-width*10/100;

            level = bot+width/2;
          }

          // 24 bit 
          else
          {
            // Vertical drag moves the top and horizontal drag moves the base.
            top = drawTop + targetHeight*b;
            bot = drawBase+ targetHeight*e;

            //matrix - grid limits
            if(bot < cbar.getAbsMin())  bot = cbar.getAbsMin(); 
            if(top > range)             top = range;
            // After clamping, a crossed pair collapses to zero width at whichever end can still
            // move.
            if(top < bot)
            {
              // move top with base
              if(bot >= range) 
                 bot = top;
              // move base with top
              else
                 top = bot;
            }

            width = top-bot;

            // move top with base
            if(b != 0 ) 
               level = bot+width/2;
            // move base with top
            else
               level = top-width/2;
          }
   
          // show level and width for current LUT controller
          if(this.parent == tvw)
          {
            // Only the window that owns this cursor shows the readout, as L/W or S/B to match the
            // mode.
            if(lwf)
            {
              label.setText("L="+((int)level)+" W="+((int)width));
            }
            else
            {
              label.setText("S="+((int)top)+" B="+((int)bot));
            }
          }

          // change the cbar range
          try 
          {
           cbar.setAbsWindow(level,width);
          }
          catch(Exception lw_e)
          {
             lw_e.printStackTrace();
          }
        }
      }
      catch(Exception e0)
      {
        // Leaving the loop through an exception is the normal exit, so the anchor moves here and
        // the next event's e and b are steps since this one.
        atx = p.x;
        aty = p.y;
      }
   }

   //-------------------------------------------------------------------------
   public void updateEvent(JComponent jc, MouseEvent me)
   {
      NCaseUI.trace("TvLut","updateEvent",4);
      activateClients(false);

      // Fires a colour-bar change on the container's bar once the drag is over.
      if(cbc != null) cbc.getBar().colorBarChange(new ColorBarEvent(this, 3, true));
   }

   //-------------------------------------------------------------------------
   public boolean hasDragFocus()
   {
      return true;
   }

   //-------------------------------------------------------------------------

}
