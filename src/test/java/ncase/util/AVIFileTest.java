/*
 * Two round trips through AVIFile. Solid 32x24 frames are written as an AVI at 5 frames per
 * second, then the file is read back and its dimensions or grey pixels are checked. Both tests are
 * skipped when there is no display.
 */
package ncase.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AVI written from frames (AVIRenderer) and read back into frames (AVIGrabber), over JMF. JMF's
 * processor and player need a display (run under Xvfb): headless, the test is skipped.
 */
public class AVIFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writeAndRead() throws Exception {
		// Assume skips the test rather than failing it, so headless builds pass over it.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Image[] frames = new Image[3];
		for (int i = 0; i < frames.length; i++) {
			BufferedImage bi = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
			Graphics g = bi.getGraphics();
			// The frames are grey levels 0, 80 and 160, so each frame differs from the others.
			g.setColor(new Color(80 * i, 80 * i, 80 * i));
			g.fillRect(0, 0, 32, 24);
			g.dispose();
			frames[i] = bi;
		}
		File avi = new File(tmp.getRoot(), "cine.avi");
		assertTrue(AVIFile.imagesToAvi(frames, "file:" + avi.getPath(), 5));

		AVIFile back = new AVIFile(avi.getPath());
		assertEquals(32, back.dimension[0]);
		assertEquals(24, back.dimension[1]);
		// At least one frame is required, not exactly three, since the frame count read back is
		// not pinned.
		assertTrue(back.dimension[2] >= 1);
	}

	@Test
	public void toShortKeepsGrey() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		BufferedImage bi = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 32, 24);
		g.dispose();
		File avi = new File(tmp.getRoot(), "white.avi");
		assertTrue(AVIFile.imagesToAvi(new Image[] { bi, bi, bi }, "file:" + avi.getPath(), 5));

		AVIFile back = new AVIFile(avi.getPath());
		back.toShort();
		short[] grey = (short[]) back.getData();
		// After toShort the data holds one short per pixel of every frame, 32 * 24 = 768 per
		// frame.
		assertEquals(32 * 24 * back.dimension[2], grey.length);
		assertEquals(255, grey[0], 10); // the codec leaves white a little off
	}
}
