/*
 * Callback that supplies a title used for template lookup and receives the chosen template's text.
 */
package reporting.swing.pregenerated;

public interface PregeneratedDataListener
{
  public void setText(String text);
  public String getPregenTitle();
}
