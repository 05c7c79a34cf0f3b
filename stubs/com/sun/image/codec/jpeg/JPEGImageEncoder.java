// Stand-in for the JDK's removed com.sun.image.codec.jpeg codec: it hands on to ImageIO's JPEG
// reader and writer.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder {

	private OutputStream out;
	private JPEGEncodeParam param = new JPEGEncodeParam();

	JPEGImageEncoder(OutputStream out) {
		this.out = out;
	}

	/**
	 * The image is ignored here: the JDK codec derived the default param's colour settings from
	 * it, while this param carries only a quality.
	 */
	public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
		return new JPEGEncodeParam();
	}

	public void setJPEGEncodeParam(JPEGEncodeParam param) {
		this.param = param;
	}

	public void encode(BufferedImage image) throws IOException, ImageFormatException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam p = writer.getDefaultWriteParam();
		p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		p.setCompressionQuality(Math.max(0f, Math.min(1f, param.quality)));
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), p);
		} catch (IllegalArgumentException e) {
			throw new ImageFormatException(e.getMessage());
		} finally {
			writer.dispose();
			ios.close();
		}
	}
}
