package ncase.swing;

import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * Layout managers whose single child can be maximized to fill the container, and queried for that
 * state.
 */
public interface TvLayout extends LayoutManager
{
   /** maximisation option */
   public void setMaximized(Dimension d, int c, int e);

   /** maximisation option */
   public void setMaximized(Dimension d, int i);

   /** check state */
   public boolean getMaximized();

} // end of interface TvLayout
