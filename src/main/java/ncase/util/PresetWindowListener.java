package ncase.util;

/**
 * 
 * Interface for NCaseUI components that want to listen for System Preset
 * changes.
 *
 * @see	PresetWindow
 */
public interface PresetWindowListener
{
	/**
	 * Takes no argument; the listener reads the changed presets itself.
	 */
	public void presetWindowUpdate();
}
