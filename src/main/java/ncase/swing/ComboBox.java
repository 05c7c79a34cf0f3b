package ncase.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
Custom JComboBox
*/

public class ComboBox extends JComboBox implements HeaderEditorComponent, ActionListener {
	//validation of the combobox, e.g. to be not empty
	private String thisValidation;
	private String thisFieldLabel;
	private boolean selectionMade = false;
	
	private String initialText = "";
	private boolean isEditable;
	
	private ComboDocument cbd;
	private int maxCharLength;
	
	
	/**
	 * The tooltip advertises the length limit, and the editor is given a ComboDocument that
	 * enforces it and autocompletes from the model.
	 */
	public ComboBox (String[] myArrayList, String myHeaderAttributeValidation, boolean myEditable, String myLabel, int mymaxCharLength)
	{
		super( myArrayList);
		super.setEditable(myEditable);
		
		super.setToolTipText("Maximum Length " + mymaxCharLength);
		thisValidation = myHeaderAttributeValidation;
		thisFieldLabel = myLabel;
		isEditable = myEditable;
		
		maxCharLength = mymaxCharLength;
		
		JTextComponent editorComponent = (JTextComponent)(getEditor().getEditorComponent());
   
		cbd = new ComboDocument(this, getModel());
		setMaxChars(maxCharLength);
            	
		editorComponent.setDocument(cbd);

	}

	public void setText(String txt)
	{
		ComboBoxEditor cbe = getEditor();
		setSelectedItem(txt);
		// The trimmed text becomes the baseline that getText compares against to tell whether the
		// user has changed the value.
		initialText = txt.trim();
		cbe.setItem(txt.trim());
		selectionMade = false;
		
	}
	
	
	public String getDisplayedItem()
	{
		if (!selectionMade)
		{
			return (String)getModel().getSelectedItem();
		}
		else
		{
			return getText();
		}
	}

	public void setMaxChars(int limit)
	{
		cbd.maxCh = limit;
	}
	
	/**
	 * Side effect: once the edited text differs from the initial text, selectionMade stays true
	 * until setText is called again.
	 */
	public String getText()
	{
		ComboBoxEditor cbe = getEditor(); 
		String result = initialText;
		
		
		if (isEditable)
		{
			result = ((String)getEditor().getItem()).trim();
		}
		
		if (!initialText.equals(result))
		{
			//the text differs from the initial value
			selectionMade = true;
			return result;
		}
		else if (selectionMade)
		{
			return (String)getModel().getSelectedItem();
		}
		else
		{

			return result;
		}
		
	}
	
	public void setBounds(int x,int y,int finalWidth ,int finalHeight)
	{
		super.setBounds(x,y,finalWidth,finalHeight);
		
	}

	
	/**
	@return true if there is a valid value in the field or nothing in the field when the field is not compulsary
	*/
	public boolean isValidValue()
	{
				if ("".equals(thisValidation)) return true;
				// The only rule checked is "Not Empty"; an empty value shows a modal warning and
				// returns false.
				if (("Not Empty".equals(thisValidation )) && (getText() != null)) {
					int length = getText().length();
					if (length == 0) {
						Object[] options = {"OK"};
						JOptionPane.showOptionDialog(null, thisFieldLabel+" Can Not Be Empty", "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,  options, options[0]);
						return false;
					}
				}				
				return true;
						
	}

	/**
	 * Document that limits the editor length and replaces typed text with the first model item
	 * that begins with it.
	 */
	static public class ComboDocument extends PlainDocument {
		   int maxCh;
		   ComboBoxModel thisModel;
		   private final ComboBox owner;
	   
	        private ComboDocument(ComboBox owner, ComboBoxModel bmodel) {
	        	this.owner = owner;
	        	thisModel = bmodel;
	        }
	/**
	         * Inserts the String argument, if it is non null and the result
	         * stays within the maximum length, into this document.
	         * 
	        <p>
	         * If the resulting text is the start of an item in the model,
	         * the old String is removed and that item is inserted instead.
	         */
	        public void insertString(int insertHere, String s,
	                                 AttributeSet a) throws BadLocationException {
	 
	            if (s == null) {
	                return;
	            }
	            
	            

	            // The end position lies one past the last character, so this text includes the
	            // implicit trailing newline; the check below allows maxCh + 1 to account for it.
	            String originalStringPlus = getText(0, getEndPosition().getOffset());
	            
	            if (originalStringPlus.length() + s.length() > maxCh + 1) return;
	            
	            String oldString = getText(0, getLength());
	 
	            //this is the new String that we want to match
	            String newString = oldString + s;
	            Object item = lookupItem(newString);
	 
	            if (item == null) {
	                super.insertString(insertHere,s, a);
	 
	            } else {
	                // When an item matches, the whole editor text is replaced with that item, so
	                // the completion wins over the raw typed text.
	                remove(0, getLength());
	                super.insertString(0, item.toString(), a);
	            }
	        }
	 
	        private Object lookupItem(String item) {
	            ComboBoxModel model = thisModel;
	            int size = model.getSize();
	            for (int i = 0; i < size; i++) {
	                Object currentItem = model.getElementAt(i);
	                if (currentItem.toString().startsWith(item)) {
	                    return currentItem;
	                }
	            }
	            return null;
	        }
	    }

	/**
	 * Any action on the combo counts as a selection, so getDisplayedItem reads from getText from
	 * then on.
	 */
	public void actionPerformed(ActionEvent evt) {
	
		selectionMade = true;
		
		
	}
}
