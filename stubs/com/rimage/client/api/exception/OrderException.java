// Stand-in for the disc robot client API (not served): only the members the disc publishing system
// calls; the robot itself is OrderManager.
package com.rimage.client.api.exception;

public class OrderException extends Exception {
	public OrderException(String message) {
		super(message);
	}
}
