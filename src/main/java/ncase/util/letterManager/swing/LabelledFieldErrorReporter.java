/*
 * A titled panel of fixed size around a FieldErrorReporter, which it keeps sized to the area
 * inside its insets. Both the construction and each layout pass work out that inner area from the
 * current size and insets.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import ncase.swing.LabelledPanel;

public class LabelledFieldErrorReporter extends LabelledPanel {
	
	private Dimension dimension;
	private Dimension usableDimensions;

	protected FieldErrorReporter reporter;

	public LabelledFieldErrorReporter() {
		// The default is 400 by 500, which is wider than the reporter's own default.
		this(new Dimension(400,500));
	}

	public LabelledFieldErrorReporter(Dimension dimSize) {
		this.dimension = dimSize;
		
		this.setSize(dimension);
		this.setPreferredSize(dimension);
		this.setMaximumSize(dimension);
		this.setMinimumSize(dimension);
		
		this.setLayout(null);
		this.setupPanel();
	}

	private void setupPanel() {
		this.setTitle("Errors");
		this.setTitleFont(new Font("Arial", Font.BOLD, 12));
		this.setBgColor(new Color(202,202,254));
		
		// The inner size is the outer size less the left, right, top and bottom insets. The
		// reporter is created at this size because its constructor sets its size limits to match.
		usableDimensions = new Dimension(this.getSize().width-this.getInsets().right-this.getInsets().left, this.getSize().height-this.getInsets().bottom-this.getInsets().top);
		
		reporter = new FieldErrorReporter(usableDimensions);
		reporter.setBorder(null);
		this.add(reporter);
	}
	
	public void doLayout() {
		// This is worked out again on each layout so the reporter follows resizes and inset
		// changes. At 400 × 500 with insets of 20 top and 5 elsewhere, the reporter becomes 390 ×
		// 475 at (5, 20).
		usableDimensions = new Dimension(this.getSize().width-this.getInsets().right-this.getInsets().left, this.getSize().height-this.getInsets().bottom-this.getInsets().top);
		reporter.setSize(usableDimensions);
		reporter.setLocation(this.getInsets().left,this.getInsets().top);
	}
}
