/*
 * Callback that implementers provide to receive each ListUpdateEvent they are handed.
 */
package ncase.util;

public interface ListUpdateListener {

    void listUpdatePerformed(ListUpdateEvent event);

}
