/*
 * Receives mouse presses that MapsOverlay has already converted into 512-unit maps coordinates.
 */
package ncase.maps;

public interface MapsCursorListener
{
   public void mouseButtonPressed(int button, int x, int y);
}
