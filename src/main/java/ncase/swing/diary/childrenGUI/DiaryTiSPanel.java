/*
 * Shows a strip of NEW, REMOVE and SETTING buttons whose arrangement depends on the diary view
 * mode, and passes their clicks to one ActionHandler. In the DAY view all three are shown; in the
 * other views only SETTING stays, moved to the left.
 */
package ncase.swing.diary.childrenGUI;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

public class DiaryTiSPanel extends JPanel {

	private static final long serialVersionUID = 20070424102659L;

	private Dimension bgSize;

	public DiaryButton newBut;
	public DiaryButton removeBut;
	public DiaryButton settingBut;

	public DiaryTiSPanel(Dimension size) {
		initializePanel(size);
		setupPanel();
	}

	// ********************************************************************
	// * PRIVATE MEHTODS
	// ********************************************************************

	/**
	 * Initializes this panel.
	 * 
	 * @param size
	 *            the size of given panel.
	 */
	private void initializePanel(Dimension size) {

		this.bgSize = size;
		this.setPreferredSize(this.bgSize);
		this.setMinimumSize(this.bgSize);
		// A null layout means each button's size and location must be set explicitly.
		this.setLayout(null);
	}

	private void setupPanel() {

		// new children GUIs
		this.newBut = new DiaryButton("NEW");
		this.removeBut = new DiaryButton("REMOVE");
		this.settingBut = new DiaryButton("SETTING");

		// set sizes
		this.newBut.setButSize(80, 25);
		this.removeBut.setButSize(80, 25);
		this.settingBut.setButSize(80, 25);

		// setLocation
		this.newBut.setLocation(10, 3);
		this.removeBut.setLocation(95, 3);
		this.settingBut.setLocation(180, 3);

		// add to this panel.
		this.add(this.newBut, 0);
		this.add(this.removeBut, 1);
		this.add(this.settingBut, 2);
	}

	/**
	 * Paints no background; child buttons are still drawn because Swing paints children
	 * separately.
	 */
	public void paintComponent(Graphics graphics) {
	}

	public void setPanelSize(Dimension size) {

		// Copies the width and height, so later changes to the caller's Dimension do not alter
		// this panel.
		this.bgSize = new Dimension(size.width, size.height);
		this.setSize(this.bgSize);
		this.setMaximumSize(this.bgSize);
	}

	/**
	 * WEEK, MONTH and SEARCH hide NEW and REMOVE and move SETTING to x 10 to fill the gap; any
	 * other string leaves the buttons as they were.
	 */
	public void setButtonSet(String viewMode) {

		if (viewMode.equals("DAY")) {
			this.settingBut.setLocation(180, 3);
			this.newBut.setVisible(true);
			this.removeBut.setVisible(true);

		} else if (viewMode.equals("WEEK")) {
			this.settingBut.setLocation(10, 3);
			this.newBut.setVisible(false);
			this.removeBut.setVisible(false);

		} else if (viewMode.equals("MONTH")) {
			this.settingBut.setLocation(10, 3);
			this.newBut.setVisible(false);
			this.removeBut.setVisible(false);
		} else if (viewMode.equals("SEARCH")) {
			this.settingBut.setLocation(10, 3);
			this.newBut.setVisible(false);
			this.removeBut.setVisible(false);
		}
	}

	/**
	 * Adds the given ActionHandler to the buttons of this panel.
	 * 
	 * @param handler
	 *            instance of ActionHandler.
	 */
	public void addHandler(ActionHandler handler) {

		this.newBut.addActionListener(handler);
		this.removeBut.addActionListener(handler);
		this.settingBut.addActionListener(handler);
	}

}// DiaryTiSPanel
