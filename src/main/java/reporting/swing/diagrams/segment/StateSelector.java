/*
 * Supplies the chosen state index and one RGB colour per state.
 */
package reporting.swing.diagrams.segment;

public interface StateSelector
{
  public int getSelectedState();

  public int [] getColourRange();
}
