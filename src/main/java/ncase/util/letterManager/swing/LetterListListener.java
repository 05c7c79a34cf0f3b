package ncase.util.letterManager.swing;

/** This listener is called whenever a menu is selected in a letter list.
*/

public interface LetterListListener {
  /** Called whenever a menu-item has been selected in the
    letter list.
    @param holder Object selected by user interaction.
    @param objIndex Index for the specific object currently selected,
      if there are many objects displayed.
    @param infoIndex Index for the specific information type
      related to the selected menu item.
  */
  public void letterMenuSelected(Object holder, int objIndex, int infoIndex);
}//end LetterListListener
