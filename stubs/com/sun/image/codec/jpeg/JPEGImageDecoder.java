// Stand-in for the JDK's removed com.sun.image.codec.jpeg codec: it hands on to ImageIO's JPEG
// reader and writer.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JPEGImageDecoder {

	private InputStream in;

	JPEGImageDecoder(InputStream in) {
		this.in = in;
	}

	/**
	 * Unlike the JDK codec, decoding goes through ImageIO's first JPEG reader, and any
	 * IIOException it raises becomes the unchecked ImageFormatException.
	 */
	public BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException {
		PushbackInputStream pin = new PushbackInputStream(in, 2);
		int b0 = pin.read(), b1 = pin.read();
		if (b0 != 0xff || b1 != 0xd8)
			throw new ImageFormatException(String.format("Not a JPEG file: starts with 0x%02x 0x%02x", b0 & 0xff, b1 & 0xff));
		pin.unread(new byte[] { (byte) b0, (byte) b1 });
		ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
		ImageInputStream iis = ImageIO.createImageInputStream(pin);
		try {
			reader.setInput(iis);
			return reader.read(0);
		} catch (javax.imageio.IIOException e) {
			throw new ImageFormatException(e.getMessage());
		} finally {
			reader.dispose();
			iis.close();
		}
	}
}
