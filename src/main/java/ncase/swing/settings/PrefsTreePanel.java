/*
 * Extends the tabbed settings panel so a tree, wrapped in a scroll pane, fills the left side of
 * the inherited split pane, and lets callers replace the text of the inherited editor pane.
 * displayAbstractDoc caches that pane's document, then initDocument clears it and writes the given
 * lines, styling the first as a title with attribute sets from initAttributes.
 */
package ncase.swing.settings;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Similiar to the PrefsTabPanel except the left side of the SplitPane
 * has a tree on it used to control the panels on the right.
 *
 */
public class PrefsTreePanel extends PrefsTabPanel{
    private static final long serialVersionUID = 1L;
    private JScrollPane treeView;

	/**
	 * Lower bound on the tree view's size, which the split pane respects when its divider moves.
	 */
	private Dimension minimumSize = new Dimension(90, 50);
    private AbstractDocument doc;
	private String newline = "\n";

	 public void addTree(JTree tree) {
		treeView = new JScrollPane(tree);
		treeView.setMinimumSize(minimumSize);
		getTreeSplitPane().setLeftComponent(treeView);
	 }


/*
 * initialization of EdPane for the tabbed panes
 */
   public void displayAbstractDoc(String[] text){
	  StyledDocument sdoc = super.getEdPane().getStyledDocument();
	  if (sdoc instanceof AbstractDocument) {
		  doc = (AbstractDocument)sdoc;
		  // Removing any filter lets the inserts in initDocument go through without being altered
		  // or blocked.
		  doc.setDocumentFilter(null);
	  } else {
		  System.err.println("Text pane's document isn't an AbstractDocument!");
	  }
	  initDocument(text);
	  // The caret is moved to the start so the pane shows the title line instead of the end of the
	  // inserted text.
	  super.getEdPane().setCaretPosition(0);
  }

  protected void initDocument(String[] text) {
	  String[] initString = text;
	  SimpleAttributeSet[] attrs = initAttributes();

	  //add the strings
	  try {
		  // Everything is removed first, so each call replaces earlier text; an empty array leaves
		  // the document empty.
		  doc.remove(0, doc.getLength());
		  // text[0] is the title
		  for (int i = 0 ; i < initString.length; i ++ ){
			  if (i == 0)
					doc.insertString(doc.getLength(), initString[i] +
							newline, attrs[1]);
			  else
				  doc.insertString(doc.getLength(), initString[i] +
						  newline, attrs[0]);
		  }
	  } catch (BadLocationException ble) {
		  System.err.println("Couldn't insert initial text.");
	  }
  }

  protected SimpleAttributeSet[] initAttributes() {
	  // Create and initialize text attributes.
	  SimpleAttributeSet[] attrs = new SimpleAttributeSet[3];

	  attrs[0] = new SimpleAttributeSet();
	  StyleConstants.setFontFamily(attrs[0], "Arial");
	  StyleConstants.setFontSize(attrs[0], 13);

	  attrs[1] = new SimpleAttributeSet(attrs[0]);
	  StyleConstants.setFontSize(attrs[1], 14);
	  StyleConstants.setBold(attrs[1], true);

	  attrs[2] = new SimpleAttributeSet(attrs[0]);
	  StyleConstants.setFontSize(attrs[2], 13);
	  StyleConstants.setBold(attrs[2], true);

	  return attrs;
   }
}
