package ncase.util;

/** Operations for menus */
public interface MenuGenerator {

	/** Collapse the menu, effectively cancelling it */
	public void collapseMenu();
}
