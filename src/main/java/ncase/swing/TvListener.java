package ncase.swing;

//=============================================================================
//<P>Interace to be implemented by TabVision panels that need to take some 
// action when TabPane's are opened/closed.</P>
//
// @see        TvLayout
//    
//=============================================================================
public interface TvListener
{
   /** reaction to open/close of connected TvWindow */
   public void tvActionPerformed(TvEvent ae);
   
} // end of interface TvListener
