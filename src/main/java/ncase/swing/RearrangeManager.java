package ncase.swing;

import java.awt.Point;

/**
 * Decides whether moving an object to a new position should rearrange its children.
 */
public interface RearrangeManager {
    /** Checks whether the new position is worth remapping the position of the children.
    * @param comp original Object whose elements (children) are rearranged
    * @param p new position of the rearranged Object
    * @return true=valid new position for rearranged objects of group
    */
    public abstract boolean rearrange (Object comp, Point p);
}
