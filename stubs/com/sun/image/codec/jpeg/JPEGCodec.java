// Stand-in for the JDK's removed com.sun.image.codec.jpeg codec: it hands on to ImageIO's JPEG
// reader and writer.
package com.sun.image.codec.jpeg;

import java.io.InputStream;
import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}

	public static JPEGImageDecoder createJPEGDecoder(InputStream in) {
		return new JPEGImageDecoder(in);
	}
}
