/*
 * Callback interface for presses on a widget button set.
 */
package ncase.swing;

public interface TvWidgetListener {
	public void widgetPressed(Object owner,int i);
}
