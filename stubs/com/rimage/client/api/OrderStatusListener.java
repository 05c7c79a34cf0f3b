// Stand-in for the disc robot client API (not served): only the members the disc publishing system
// calls; the robot itself is OrderManager.
package com.rimage.client.api;

public interface OrderStatusListener {
	/** An order status, as XML. */
	void onStatus(String xml);
}
