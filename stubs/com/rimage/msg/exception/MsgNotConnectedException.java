// Stand-in for the disc robot client API (not served): only the members the disc publishing system
// calls; the robot itself is OrderManager.
package com.rimage.msg.exception;

public class MsgNotConnectedException extends Exception {
	public MsgNotConnectedException(String message) {
		super(message);
	}
}
