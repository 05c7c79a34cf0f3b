/*
 * Callback that receives a RefreshEvent with page images and replacement maps.
 */
package ncase.util.letterManager.swing;

public interface RefreshListener
   {
   public void refreshImage(RefreshEvent event);
   }
