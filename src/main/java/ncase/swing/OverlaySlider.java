package ncase.swing;

import java.awt.AWTEventMulticaster;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ncase.util.NCaseUI;

/**
* A slider for a level in percent (an opacity, a mix) over a Tv. Its action
* listeners get "slider.&lt;map&gt;.%=&lt;level&gt;" as the level is set, and
* "slider.&lt;map&gt;.exit" when it is closed.
*/
public class OverlaySlider extends TvCursor implements ChangeListener {

	private JSlider slider;
	private String name;
	private ActionListener listener;

	/**
	* @param clients the Tvs
	* @param index the Tv it shows on
	* @param level the level, 0 to 100
	* @param map the name of what the level is for
	*/
	public OverlaySlider(JComponent[] clients, int index, int level, String map) {
		// The title is the translated map name, while the action commands use the untranslated
		// name.
		super(clients, index, 0, level + "%", 5, NCaseUI.getTranslation(map));
		name = map;
		slider = new JSlider(0, 100, level);
		slider.setOpaque(false);
		slider.addChangeListener(this);
		add(slider);
	}

	public void addActionListener(ActionListener l) {
		listener = AWTEventMulticaster.add(listener, l);
	}

	public void stateChanged(ChangeEvent e) {
		label.setText(slider.getValue() + "%");
		// The label follows the knob while it is dragged, but listeners hear only the settled
		// value. Setting the value from code also fires.
		if (!slider.getValueIsAdjusting())
			fire("slider." + name + ".%=" + slider.getValue());
	}

	private void fire(String command) {
		if (listener != null)
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
	}

	protected void doExit() {
		fire("slider." + name + ".exit");
		super.doExit();
	}

	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		Dimension s = slider.getPreferredSize();
		return new Dimension(Math.max(d.width, s.width), d.height + s.height);
	}

	public void doLayout() {
		super.doLayout();
		Dimension s = slider.getPreferredSize();
		// super.doLayout runs first because it places the label; the slider goes just above it, at
		// the full inner width.
		slider.setBounds(TEXT_MARGIN, label.getY() - s.height, getWidth() - 2 * TEXT_MARGIN, s.height);
	}
}
