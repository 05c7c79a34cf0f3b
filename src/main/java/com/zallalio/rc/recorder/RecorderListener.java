package com.zallalio.rc.recorder;

/**
 * Recorder Events Listener.
 *
 */
public interface RecorderListener {
	/**
	 * Called with no arguments, so implementers cannot tell which recorder's hopper emptied.
	 */
	public void hopperEmpty();
}
