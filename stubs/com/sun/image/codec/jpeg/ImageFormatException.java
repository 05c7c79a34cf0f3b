// Stand-in for the JDK's removed com.sun.image.codec.jpeg codec: it hands on to ImageIO's JPEG
// reader and writer.
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {

	public ImageFormatException(String message) {
		super(message);
	}
}
