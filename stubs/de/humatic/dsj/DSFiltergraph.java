// Stand-in for dsj (de.humatic.dsj), the Java bridge to Windows DirectShow, which can't be had
// here: a filter graph that plays nothing and delivers no frames.
package de.humatic.dsj;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;

public class DSFiltergraph {

	protected DSFiltergraph() {
	}

	public static DSFiltergraph createDSFiltergraph(String url, int flags, PropertyChangeListener listener) {
		return new DSFiltergraph();
	}

	public void setRate(float rate) {
	}

	public void setLoop(boolean loop) {
	}

	public void play() {
	}

	public void stop() {
	}

	public void dispose() {
	}

	public boolean getActive() {
		return false;
	}

	public BufferedImage getImage() {
		return null;
	}
}
