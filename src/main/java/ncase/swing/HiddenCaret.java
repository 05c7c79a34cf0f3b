/*
 * DefaultCaret subclass whose repaintNewCaret only prints a notice, with a cloning helper and a
 * tagged toString.
 */
package ncase.swing;

import javax.swing.text.DefaultCaret;

public class HiddenCaret extends DefaultCaret {
	void repaintNewCaret() {
		System.out.println("HiddenCaret repaint is ignored");
	}

	public HiddenCaret makeClone() {
		return new HiddenCaret();
	}

	public String toString() {
		return "HiddenCaret[" + super.toString() + "]";
	}
}
