package ncase.swing;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
* A cursor is an OverlayObject that works on its client objects while the
* user drags over them (zoom, pan, window...). It shows its title and its value
* by the client it belongs to (clients[index], its overlay parent), and the
* TvSet hands it the drag events: initEvent, deltaEvent and updateEvent.
*/
public class TvCursor extends OverlayObject {

	/** The value shown, e.g. "X 1.0". */
	protected JLabel label;

	private JComponent[] clients;

	/**
	* A cursor with no clients, drawn over its parent.
	*/
	public TvCursor(JComponent parent) {
		// This cursor has no label, so setValue, its size and its exit button fall back to
		// OverlayObject.
		super(parent, 0, null, -1, -1, 0);
	}

	public TvCursor(JComponent[] clients, int index, String value, int anchor, String text) {
		this(clients, index, 0, value, anchor, text);
	}

	/**
	* @param clients the objects worked on
	* @param index the client the cursor is shown by
	* @param colorIndex index of the cursor's colour in the colour map
	* @param value the value shown
	* @param anchor where the cursor sits on its client
	* @param text the title
	*/
	public TvCursor(JComponent[] clients, int index, int colorIndex, String value, int anchor, String text) {
		// The parent is clients[index], so index must lie within clients.
		super(clients[index], colorIndex, text, -1, -1, anchor);
		this.clients = clients;
		label = new JLabel(value);
		add(label);
	}

	/**
	* The client at index i; throws past the last one.
	*/
	public AccessibleData getClient(int i) {
		return (AccessibleData) clients[i];
	}

	/**
	* Puts the clients in (or out of) their fast, updating state.
	*/
	public void activateClients(boolean active) {
		// A cursor without clients has nothing to switch; clients that are not AccessibleData are
		// skipped.
		if (clients == null)
			return;
		for (int i = 0; i < clients.length; i++)
			if (clients[i] instanceof AccessibleData)
				((AccessibleData) clients[i]).setUpdating(active);
	}

	public void setValue(String value) {
		// Without a label (no clients, or after dispose), the value is kept by OverlayObject.
		if (label == null) {
			super.setValue(value);
			return;
		}
		label.setText(value);
		doReshape();
	}

	/** A drag starts. */
	public void initEvent(JComponent source, MouseEvent e) {
	}

	/** The drag goes on. */
	public void deltaEvent(JComponent source, MouseEvent e) {
	}

	/** The drag ends. */
	public void updateEvent(JComponent source, MouseEvent e) {
	}

	/** Whether the cursor takes whole drags for itself. */
	public boolean hasDragFocus() {
		return false;
	}

	/** A cursor with a value can be closed. */
	protected boolean showExit() {
		return label != null;
	}

	public Dimension getPreferredSize() {
		if (label == null)
			return super.getPreferredSize();
		Dimension d = super.getPreferredSize();
		// The font is set before measuring, so the label's size follows the scale.
		label.setFont(getScaledFont());
		Dimension l = label.getPreferredSize();
		// At least 96 wide, plus room for the exit button: a title and value 40 wide give 96 +
		// EXIT_SIZE.
		return new Dimension(Math.max(Math.max(d.width, l.width) + 2 * TEXT_MARGIN, 96) + EXIT_SIZE,
			d.height + l.height + TEXT_MARGIN);
	}

	public void doLayout() {
		super.doLayout();
		if (label != null) {
			label.setForeground(getForeground());
			Dimension l = label.getPreferredSize();
			// The value fills the bottom of the cursor, with the title above it.
			label.setBounds(TEXT_MARGIN, getHeight() - l.height - TEXT_MARGIN, getWidth() - 2 * TEXT_MARGIN, l.height);
		}
	}

	public void dispose() {
		// After this, showExit is false and setValue goes to OverlayObject.
		clients = null;
		label = null;
		super.dispose();
	}
}
