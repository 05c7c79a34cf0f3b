package ncase.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import ncase.util.NCaseUI;

/** A text entry field that can be used by organization tree editors.
 * It restricts the number of characters entered through a
 * RestrictedLengthDocument. */
public class TextEditorField extends JTextField
	implements HeaderEditorComponent
{
	/** Maximum number of characters, 128 by default
	 */
	protected int maxCharLength = 128;

	/** Creates a text field with a restricted # characters */
	public TextEditorField(int columns, int maxChars) {
		super(columns);
		setToolTipText(NCaseUI.getTranslation("Maximum Length") + " " + maxChars);
		setMaxChars(maxChars);
	}

	/**
	 * Also updates the document limit once the document exists. createDefaultModel runs inside the
	 * JTextField constructor, before this method is called.
	 */
	public void setMaxChars(int length) {
		maxCharLength = length;
		if (rld != null)
			rld.maxCh = length;
	}

	/** By default returns true. */
	public boolean isValidValue()
	{
		return true;
	}
	

	/** Returns text displayed on screen.
	 */
	public String getDisplayedItem()
	{
		return getText();
	}

	private RestrictedLengthDocument rld;
	protected Document createDefaultModel() {
		rld = new RestrictedLengthDocument(this, maxCharLength);
		return rld;
	}
	
	private static class RestrictedLengthDocument extends PlainDocument {
		int maxCh;
		private final TextEditorField field;
		private RestrictedLengthDocument(TextEditorField field, int length) {
			this.field = field;
			maxCh = length;
		}
		// Here we only check constraints for maxlength.
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (str == null) return;
			// Rejects the whole insert, instead of truncating it, when the end position offset
			// plus one plus the inserted length exceeds maxCh.
			if (getEndPosition().getOffset()+1+str.length()>maxCh) return;
			super.insertString(offs, str, a);
		}
	}
}
