package ncase.util;

/**
 * Generator of dialogs that can be asked to collapse
 */

public interface DialogGenerator
{
	/**
	 * Ask everyone whose expanded to collapse.
	 */
	public void collapseDialog();
}
