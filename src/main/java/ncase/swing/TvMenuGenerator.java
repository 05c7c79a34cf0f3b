package ncase.swing;

import javax.swing.JPopupMenu;

import ncase.util.MenuGenerator;

//=============================================================================
//<P>TvMenuGenerator interface for popup window.</P>
//
//=============================================================================
public interface TvMenuGenerator extends MenuGenerator
{
   /** get popup menu */
   public JPopupMenu makeMenu(TvObject tvw, int x, int y);


} // end of interface TvMenuGenerator
