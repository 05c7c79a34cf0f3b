/*
 * Callback receiving each frame as an MpegEvent.
 */
package ncase.util.mpeg;

public interface MpegListener {
	public void streamFrame(MpegEvent me);
}
