// Stand-in for the disc robot client API (not served): only the members the disc publishing system
// calls; the robot itself is OrderManager.
package com.rimage.client.api.exception;

public class OrderValidationException extends Exception {
	public OrderValidationException(String message) {
		super(message);
	}
}
