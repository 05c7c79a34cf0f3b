package ncase.tree;

/**
 * A tree leaf shown as a check box: its label and whether it is ticked.
 */
public class CheckBoxNode {

	private String text;
	/**
	 * Both fields are fixed at construction; there are no setters.
	 */
	private boolean selected;

	public CheckBoxNode(String text, boolean selected) {
		this.text = text;
		this.selected = selected;
	}

	public String getText() {
		return text;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Returns the label, so a plain tree renderer shows the node by its text.
	 */
	public String toString() {
		return text;
	}
}
