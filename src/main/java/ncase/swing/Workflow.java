/*
 * Shows numbered workflow steps stacked vertically in a scroll pane that never scrolls sideways.
 * Each addStep call builds a Workstep from a bold title, a bubble of helper text lines and an
 * optional editor, and puts it both in the steps vector and in the panel inside the viewport. The
 * panel, each step and each bubble use null layouts and place their children by hand in doLayout,
 * while their getPreferredSize methods add up the same pieces. Steps hidden through setRelevant
 * take no space, and nextStep enables the first steps and disables the rest.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A class for displaying workflow steps.
 */
public class Workflow extends JScrollPane {

	// Collection of all the steps
	private Vector steps = new Vector();

	private Font titleFont = new Font("ariel", Font.BOLD, 14);
	private Font textFont = new Font("ariel", Font.PLAIN, 10);

	/** Creates a workflow */
	public Workflow() {

		super();
		// The container keeps a link back to this workflow so its layout can read the steps
		// vector; getWorkflow casts this view back to WorkflowContainer.
		setViewportView(new WorkflowContainer(this));
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	}

	/** Adds a workflow step */
	public void addStep(String step) {

		addStep(step, null, null);

	}

	/** Adds a step with helper text */
	public void addStep(String step, String[] helper) {

		addStep(step, helper, null);

	}

	/** Adds a step with helper text and an optional editor */
	public void addStep(String step, String[] helper, JComponent subpane) {

		// Steps are numbered from one in the order they are added, and the same object goes into
		// the vector and the panel, so layout and enabling see one list.
		Workstep s = new Workstep(this, steps.size() + 1, step, helper, subpane);
		steps.addElement(s);
		getWorkflow().add(s);

	}

	/** Enable steps up to index */
	public void nextStep(int index) {

		// An index past the end is clamped to the last step, so with five steps nextStep(9)
		// enables all five; with no steps it becomes -1 and both loops do nothing.
		if(index >= steps.size()) {
			index = steps.size() - 1;
		}
		int i;
		for(i = 0; i <= index; i++) {
			((Workstep)steps.elementAt(i)).setEnabled(true);
		}
		// Math.max keeps a negative index from starting below zero, so nextStep(-1) disables every
		// step; with five steps, nextStep(2) enables steps 0 to 2 and disables 3 and 4.
		for(i = Math.max(index + 1, 0); i < steps.size(); i++) {
			((Workstep)steps.elementAt(i)).setEnabled(false);
		}

	}

	/** Gets the prefered size */
	public Dimension getPreferredSize() {

		// The scroll pane asks for exactly the size of its content, so a parent layout sizes it to
		// fit every visible step.
		return getWorkflow().getPreferredSize();

	}

	/** Sets the steps' relevance */
	public void setRelevant(int index, boolean relevant) {

		((Workstep)steps.elementAt(index)).setVisible(relevant);
	
	}

	/** @return The workflow */
	private WorkflowContainer getWorkflow() {

		return (WorkflowContainer)getViewport().getView();

	}

	// Workflow container - a container for the workflow steps
	private static class WorkflowContainer extends JPanel {

		private final Workflow workflow;

		public WorkflowContainer(Workflow workflow) {

			super();
			this.workflow = workflow;
			setLayout(null);
			setBackground(Color.white);

		}

		/** Sets the layout */
		public void doLayout() {

			Dimension size = getSize();
			int wrapWidth = 10;
			int y = 5;
			for(int i = 0; i < workflow.steps.size(); i++) {
				Workstep step = (Workstep)workflow.steps.elementAt(i);
				if (step.isVisible()) {
					Dimension d = step.getPreferredSize();
					int height = d.height;
					// Visible steps are stacked with no gap, 5 pixels from the top and 10 from the
					// left, and each takes the rest of the width; hidden steps take no space.
					step.setBounds(wrapWidth, y, size.width - wrapWidth, height);
					y += height;
				}
			}

		}

		public Dimension getPreferredSize() {

			// Height starts at a 10-pixel margin and width is the widest visible step plus 5;
			// steps of 200x60 and 180x40 give 205x110.
			Dimension d = new Dimension(0, 10);
			for(int i = 0; i < workflow.steps.size(); i++) {
				Workstep step = (Workstep)workflow.steps.elementAt(i);
				if (step.isVisible()) {
					Dimension size = step.getPreferredSize();
					size.width += 5;
					if (size.width > d.width) d.width = size.width;
					d.height += size.height;
				}
			}
			return d;

		}

	}

	// -----------------------------------

	/** A step in a workflow */
	private static class Workstep extends JComponent {

		private JLabel title;
		private JComponent editor;
		private WorkstepBubble bubble;
		private final Workflow workflow;

		public Workstep(Workflow workflow, int idx, String text,
		                String[] helperText, JComponent subpane) {

			super();
			this.workflow = workflow;
			setLayout(null);
			title = new JLabel(text);
			title.setFont(workflow.titleFont);
			add(title);
			bubble = new WorkstepBubble(workflow, helperText);
			add(bubble);
			editor = subpane;
			if (editor != null) {
				add(editor);
			}

		}

		/** Perform the layout */
		public void doLayout() {

			Dimension size = getSize();
			int y = 0;

			// ----- Title
			Dimension d = title.getPreferredSize();
			title.setBounds(0, y, size.width, d.height);
			// Gaps of 8 pixels follow the title and the bubble, and the bubble and editor are
			// inset 16 pixels on each side.
			y += d.height + 8;

			// ----- Bubble
			d = bubble.getPreferredSize();
			bubble.setBounds(16, y, size.width - 32, d.height);
			y += d.height + 8;

			// ----- Editor
			if (editor != null) {
				d = editor.getPreferredSize();
				editor.setBounds(16, y, size.width - 32, d.height);
			}

		}

		/** Gets the preferred size */
		public Dimension getPreferredSize() {

			// Width is the largest of the title, the bubble plus 32 and the editor plus 32; height
			// adds title, bubble and 16 for two gaps, plus the editor and 8 more when present, so
			// 17, 40 and 25 give 106.
			Dimension d = title.getPreferredSize();
			Dimension size = bubble.getPreferredSize();
			size.width += 32;
			if (size.width > d.width) d.width = size.width;

			if (editor != null) {
				size = editor.getPreferredSize();
				size.width += 32;
				d.height += size.height + 8;
				if (size.width > d.width) d.width = size.width;
			}

			size = bubble.getPreferredSize();
			d.height += size.height + 16;

			return d;
		
		}
		
		/** Enables or disables the step */
		public void setEnabled(boolean enable) {

			title.setEnabled(enable);
			bubble.setEnabled(enable);
			if (editor != null) editor.setEnabled(enable);

		}

	}

	// -----------------------------------

	// The bubble for the work step
	private static class WorkstepBubble extends JComponent {

		private final Workflow workflow;

		public WorkstepBubble(Workflow workflow, String[] text) {

			super();
			this.workflow = workflow;
			setLayout(null);
			// With null helper text the bubble has no labels and its preferred size is 8x8.
			if (text == null) return;
			for(int i = 0; i < text.length; i++) {
				JLabel txt = new JLabel(text[i]);
				txt.setFont(workflow.textFont);
				add(txt);
			}

		}

		/** Sets the layout */
		public void doLayout() {

			int count = getComponentCount();
			Dimension size = getSize();
			int height = 4;
			for(int i = 0; i < count; i++) {
				JLabel label = (JLabel)getComponent(i);
				Dimension d = label.getPreferredSize();
				label.setBounds(4, height, size.width - 4, d.height);
				height += d.height;
			}

		}

		/** Sets the enable status */
		public void setEnabled(boolean enable) {

			int count = getComponentCount();
			for(int i = 0; i < count; i++) {
				((JLabel)getComponent(i)).setEnabled(enable);
			}

		}

		/** Gets the preferred size */
		public Dimension getPreferredSize() {

			int count = getComponentCount();
			Dimension d = new Dimension(0, 0);
			for(int i = 0; i < count; i++) {
				Dimension s = ((JLabel)getComponent(i)).getPreferredSize();
				if (s.width > d.width) {
					d.width = s.width;
				}
				d.height += s.height;
			}
			// Adds 4 pixels on each side, matching the 4-pixel inset used in doLayout.
			d.width += 8;
			d.height += 8;
			return d;

		}

	}

}
