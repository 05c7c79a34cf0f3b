// Stand-in for the disc robot client API (not served): only the members the disc publishing system
// calls; the robot itself is OrderManager.
package com.rimage.client.api;

/** A submitted order, and the listener its status goes to until it is stopped. */
public class OrderDescription {
	final String orderId;
	volatile OrderStatusListener listener;

	OrderDescription(String orderId, OrderStatusListener listener) {
		this.orderId = orderId;
		this.listener = listener;
	}
}
