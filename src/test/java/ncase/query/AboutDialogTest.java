/*
 * Builds the explorer's about dialog, checks that it has content and a nonzero size, and disposes
 * it; skipped on a headless JVM.
 */
package ncase.query;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

/** The explorer's "about". */
public class AboutDialogTest {

	@Test
	public void aboutOpensWithoutTheJarsOfAnInstall() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		AboutDialog about = new AboutDialog();
		assertTrue(about.getContentPane().getComponentCount() > 0);
		assertTrue(about.getWidth() > 0 && about.getHeight() > 0);
		about.dispose();
	}
}
