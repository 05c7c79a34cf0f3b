/*
 * Lays out a container's children in the cells of a grid described by a text spec such as "2x2",
 * "3*1" or "2<0.3,0.7>x1". In the spec, fractions in angle brackets weight columns or rows, and a
 * "(a/b)" part gives each cell its own sub-grid spec. The inner Grid parses the spec once when it
 * is built and then maps a running cell index to a rectangle. layoutContainer gives child k,
 * counted from startIndex, to cell k and hides any child that gets no cell. A maximized index
 * overrides the grid, and each setFormat variant replaces the Grid outright.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import ncase.util.RasterDimension;

//=============================================================================
//<P>Alternative layout manager for the general display case 
// where grids of displays are required</P>
//
//=============================================================================
public class TvGridLayout extends TvRasterLayout
{
   /** special key for auto-layout */
   public static String AUTO = "AutoF";

   /** layout spec item in form or XxY including nested layouts */
   private Grid        grid; // combined spec

   /** maximisation */
   private int         maximizedIndex = -1;

   /** allow autolayout */
   private boolean     allowAuto      = true;

   /**
    * Index of the child placed in cell 0; layoutContainer walks on from here through the children,
    * wrapping modulo the child count.
    */
   private int         startIndex     = 0;

   /**
    * Count last passed to setFormat(int) while auto mode was on; setFormat(String) falls back to
    * it for "AutoF" when no numeric suffix is given.
    */
   private int         required_num   = 0;
   
   //--------------------------------------------------------------------
   public TvGridLayout(String format)
   {
      this.grid = new Grid(format);
   }

   //--------------------------------------------------------------------
   public void setFormat(String format)
   {
      // allow for "AUTO;num" notation
      int i = format.lastIndexOf(";");
      // Starting from the stored count means a missing or unparsable suffix reuses the last auto
      // count; e.g. "AutoF;6" gives format "AutoF" and num 6, while "2x2;9" builds a 2x2 grid and
      // the 9 is not used.
      int num = required_num;
      // Drops an "AUTO;num" suffix. For AUTO the number after ';' is read as the count. Only a
      // ';' after the first character counts.
      if(i > 0)
      {
         String suffix = format.substring(i+1).trim();
         format = format.substring(0, i);
         try
         {
            num = Integer.parseInt(suffix);
         }
         catch(NumberFormatException e)
         {
         }
      }
      
      // adjust requested format when AUTO mode has been specified
      if(format.equals(AUTO) && num != 0)
      {
         // AUTO is resolved from the suffix count, or else from a count stored by an earlier
         // setFormat(int). Otherwise the "AutoF" text fails to parse as a number and the grid
         // stays 1x1.
         setFormat(num);
         return;
      }
      this.grid = new Grid(format);
   }

   //--------------------------------------------------------------------
   public void setFormat(int nx, int ny)
   {
      // '*' is one of the separators Grid accepts, so (3,2) builds the spec "3*2": three columns
      // and two rows.
      this.grid = new TvGridLayout.Grid(nx+"*"+ny);
   }

   //--------------------------------------------------------------------
   public void setFormat(int requiredNum)
   {
      // With auto mode off the call is ignored, leaving both the grid and the stored count
      // unchanged.
      if(allowAuto)
      {
         required_num = requiredNum;
         RasterDimension rd = new RasterDimension(required_num, false);
         setFormat(rd.width, rd.height);
      }
   }

   //--------------------------------------------------------------------
   public void setAutoMode(boolean auto)
   {
     allowAuto = auto;
   }

   //--------------------------------------------------------------------
   public boolean getAutoMode()
   {
     return allowAuto;
   }

   //--------------------------------------------------------------------
   public String toString()
   {
      return grid.toString();
   }

   //--------------------------------------------------------------------
   public void setStartComponent(int i)
   {
     startIndex = i;
   }

   //--------------------------------------------------------------------
   public int getStartComponent()
   {
     return startIndex;
   }

   //--------------------------------------------------------------------
   public void layoutContainer(Container mom)
   {
      Dimension d   = mom.getSize();
      Insets    in  = mom.getInsets();
      boolean   nbg = true;

      int       n = mom.getComponentCount();
      try 
      {
         // maximized: loop ends when getComponent runs past the last child
         if(maximizedIndex >= 0)
         {
            // While a child is maximized, the exception that ends this loop is caught below, so
            // the grid placement after it is not reached; every other child is hidden.
            for(int i = 0; ; i++ )
            {
               Component c = mom.getComponent(i);
               if(c == null) return;
               if(i==maximizedIndex)
               {
                   c.setVisible(true);
				   c.setBounds(in.left, 
                               in.top, 
                               d.width - (in.left + in.right),
                               d.height- (in.top + in.bottom) 
							  );
				   c.doLayout();
               }
               else
               {
                 c.setVisible(false);
               }
            }
         }

         // postion all the child components (i) with respect to sequential range
         for(int is=0,i = 0; is < n;is++)
         {
			Component c = mom.getComponent((is+startIndex)%n);
            if(c == null) return;
            // The container takes the background of the first child it places.
            if(nbg)
            {
              mom.setBackground(c.getBackground());
              nbg = false;
            }

            // A null rectangle means the spec has fewer cells than there are children, so surplus
            // children are hidden rather than stacked.
            Rectangle r = grid.getBounds(i++, d, in);
            if(r != null)
            {
              c.setBounds(r);
              c.doLayout();
              c.setVisible(true);
            }
            else
            {
              c.setVisible(false);
            }
         }
      }
      catch(Exception excp)
      {

      }
   }

  //--------------------------------------------------------------------
   public int getCellCount()
   {
     return grid.getCellCount();
   }

   //--------------------------------------------------------------------
   public void setMaximized(Dimension d, int i)
   {
      // Only whether d is null matters: null clears maximization, anything else maximizes child i.
      if(d == null) 
         maximizedIndex = -1;
      else 
         maximizedIndex = i;

   }

   //=====================================================================
   private class Grid
   {
     /**
      * Spec text kept for toString; width and height are the column and row counts, and stay 1
      * when parsing fails.
      */
     private String      specification;
     private int         width          = 1;
     private int         height         = 1;
     /**
      * Optional column and row weights as fractions of the inner size; a column or row past the
      * end of its array uses the even share.
      */
     private double[]    wWidth         = null;
     private double[]    wHeight        = null;

     /**
      * One nested grid per cell in row-major order, or null; a null entry is a plain single cell.
      */
     Grid[]              cells          = null;

     //------------------------------------------------------------------
     public Grid(String spec)
     {
       this.specification = spec;
       try 
       {
         parseSpec(spec);
       }
       catch(Exception e)
       {
       }
     }

     //------------------------------------------------------------------
     public String toString()
     {
       return specification;
     }

     //------------------------------------------------------------------
     public int  getCellCount()
     {
       // Counts leaf cells: a nested grid adds its own total and a plain cell adds one. When cells
       // is null each access throws and the catch counts that cell as one, so "2x3" gives 6 and
       // "2x1(1x2/1x1)" gives 3.
       int n0 = width*height;
       int n  = 0;
       for(int i=0;i<n0;i++)
       {
          try 
          {
            if(cells[i] != null) n+=cells[i].getCellCount();
            else
            {
              n++;
            }
          }
          catch(Exception be)
          {
            n++;
          }
       }

       return n;
     }

     //------------------------------------------------------------------
     public Rectangle getBounds(int ix, Dimension d, Insets in)
     {
       int       nc     = 0;
       Dimension subd   = new Dimension(d.width-(in.left+in.right), 
                                        d.height-(in.top+in.bottom));
       // Even share per column and row, rounded down; e.g. 401 pixels over 2 columns gives 200.
       int       xc     = subd.width/width;
       int       yc     = subd.height/height;
       Rectangle r;      
       Rectangle rr;

       int       xt;
       int       yt = in.top;

       for(int y = 0; y < height; y++)
       {
          int _yc = yc;

          // weighted layout
          if(wHeight != null)
          {
            if(y < wHeight.length)
            {
              _yc = (int)(subd.height*wHeight[y]);
            }
          }

          // The last row takes whatever height is left, so rounding or weights leave no gap at the
          // bottom.
          if(y == height-1)
          {
            _yc = in.top+subd.height-yt;
          }

          xt = in.left;
          for(int x = 0; x < width; x++)
          {
             int _xc = xc;

             // weighted layout
             if(wWidth != null)
             {
               if(x < wWidth.length)
               {
                 // e.g. weights 0.3,0.7 on 400 pixels make the first column 120; the last column
                 // is then sized by the remainder rule below as 280, so the last weight has no
                 // effect.
                 _xc =  (int)(subd.width*wWidth[x]);
               }
             }

             // Same remainder rule for the last column: 401 pixels over 2 columns gives 200 then
             // 201.
             if(x == width-1)
             {
               _xc = in.left+subd.width-xt;
             }


             int ii = y*width+x;

             if(cells != null && cells[ii] != null)
             {
               // Cell indices run depth-first in row-major order; nc counts the cells already
               // passed, so a nested grid receives ix-nc as its own local index and this cell's
               // size with zero insets.
               int cellCount = cells[ii].getCellCount();
               if(ix < nc+cellCount)
               {
                 r  = cells[ii].getBounds(ix-nc, 
                                          new Dimension(_xc,_yc), 
                                          new Insets(0,0,0,0)
                                         );

                 // The nested rectangle is relative to the cell's corner, so it is shifted by
                 // xt,yt into container coordinates.
                 rr = new Rectangle(xt+r.x, yt+r.y, r.width, r.height);
                 return rr;
               }

               nc += cellCount;
             }
             else
             {
               if(ix == nc) return new Rectangle(xt,yt,_xc,_yc);
               nc++;
             }
             xt += _xc;
           }
           yt += _yc;
       }
       // Reached only when ix is at or past getCellCount().
       return null;
     }

     //------------------------------------------------------------------
     private void parseSpec(String spec)
     {
       this.parseFormat(spec);

       // e.g. for "2x1(1x2/1x1)", parseFormat sets 2 columns and 1 row, because '(' ends the row
       // token. The text between the first '(' and the last ')' is then split on '/' into cells
       // "1x2" and "1x1".
       int i = spec.indexOf("(");
       if(i >= 0)
       {
         int n  = width*height;

         cells = new Grid[n];

         int ie = spec.lastIndexOf(")");
         if(ie < 0) ie = spec.length();

         String s = spec.substring(i+1, ie);

         try 
         {
           StringTokenizer st = new StringTokenizer(s, "/");
           // The loop ends by exception when the tokens run out or the array is full; surplus
           // tokens are dropped and missing ones leave null plain cells.
           for(int ii=0;;ii++)
           {
             cells[ii] = new Grid(st.nextToken());
           }
         }
         catch(Exception e)
         {
         }
       }
     }

     //------------------------------------------------------------------
     private void parseFormat(String spec)
     {
        try 
        {
           // 'x', '*' and '(' all separate the counts, and '(' stops the row token before any
           // nested part.
           StringTokenizer st = new StringTokenizer(spec, "x*(");

           int    ii,i;
           String s = st.nextToken();

           // Weights follow a '<' placed after the count and run to the token's last character,
           // which is skipped as the closing bracket.
           if( (i = s.indexOf("<")) > 0)
           {
             String wws = s.substring(i+1, s.length()-1);
             try 
             {
               StringTokenizer sst = new StringTokenizer(wws, ",");
               wWidth = new double[sst.countTokens()];
               for(ii = 0; ii < wWidth.length; ii++)
               {
                wWidth[ii] = new Double(sst.nextToken()).doubleValue();
               }
             }
             catch(Exception e)
             {
               System.out.println("TvGridlayout - found bad weighted split="+wws+":"+e);
             }
             s = s.substring(0,i);
           }
           // A parse failure here is swallowed by the outer catch, leaving this and any later
           // count at 1.
           width = Integer.parseInt(s);

           s = st.nextToken();

           if( (i = s.indexOf("<")) > 0)
           {
             String whs = s.substring(i+1, s.length()-1);
             try 
             {
               StringTokenizer sst = new StringTokenizer(whs, ",");
               wHeight = new double[sst.countTokens()];
               for(ii = 0; ii < wHeight.length; ii++)
               {
                wHeight[ii] = new Double(sst.nextToken()).doubleValue();
               }
             }
             catch(Exception e)
             {
               System.out.println("TvGridlayout - found bad weighted split="+whs+":"+e);
             }
             s = s.substring(0,i);
           }
           height = Integer.parseInt(s);
        }
        catch(Exception e)
        {
        }
     }
   }

}
