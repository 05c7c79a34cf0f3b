// Stand-in for the JDK's removed com.sun.image.codec.jpeg codec: it hands on to ImageIO's JPEG
// reader and writer.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	float quality = 0.75f;

	/** Quality 0 to 1; the quantization tables follow from it. */
	public void setQuality(float quality, boolean forceBaseline) {
		// Ignores forceBaseline, which the JDK codec honoured for baseline quantization tables.
		this.quality = quality;
	}
}
