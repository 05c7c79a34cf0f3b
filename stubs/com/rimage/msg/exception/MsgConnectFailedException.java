// Stand-in for the disc robot client API (not served): only the members the disc publishing system
// calls; the robot itself is OrderManager.
package com.rimage.msg.exception;

public class MsgConnectFailedException extends Exception {
	public MsgConnectFailedException(String message) {
		super(message);
	}
}
