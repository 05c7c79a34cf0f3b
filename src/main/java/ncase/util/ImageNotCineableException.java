package ncase.util;

/**
 * Thrown when a frame set cannot be shown as a cine
 */
public class ImageNotCineableException extends Exception{
	/**
	 * The message explains why the frames cannot be played.
	 */
	public ImageNotCineableException(String s){
		super(s);
	}
}
