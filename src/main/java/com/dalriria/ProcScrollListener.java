/*
 * Callback receiving the item a ProcScrollPaneEx reports on double-click.
 */
package com.dalriria;

public interface ProcScrollListener {
	void itemSelected (Object obj);
}
