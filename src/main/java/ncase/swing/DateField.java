/*
 * A text field for dates: setText shows input through NCaseUI's display format, and getText
 * returns the normalized form. isValidValue checks the raw text according to the validation mode
 * given at construction. When that check fails, it warns the user in a dialog.
 */
package ncase.swing;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

public class DateField
extends JTextField
implements HeaderEditorComponent
{
	private String dateLabel;
	private String thisValidation;

	public DateField () {
		super();
		dateLabel = "";
	}

	public DateField(String label, String beingValidated) {
		super();
		dateLabel = new String(label + " : ");

		// "" = no validation, "DATE" = empty input is also accepted
		thisValidation = beingValidated;
	}

	public void setText(String text)
	{
		super.setText(NCaseUI.getFormattedDate(text));
	}
	public String getText()
	{
		return(NCaseUI.getNormalizedDate(super.getText(), null));
	}

	public String getDisplayedItem() {
		return getText();
	}

	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
	}

	public boolean isValidValue()
	{
		String dVal = super.getText();

		// With mode "" any text is accepted.
		if ( "".equals(thisValidation) )
			return true;

		if ( "DATE".equals(thisValidation) && ( dVal.trim().equals("") ) )
			return true;

		// The raw text is normalized as ddMMyyyy. If the result isn't a normalized date, a warning
		// is shown and false is returned.
		String normalDate = NCaseUI.getNormalizedDate(dVal,"ddMMyyyy",true);
		if ( !NCaseUI.isNormalizedDate(normalDate) ) {
			Object[] options = {"OK"};
			JOptionPane.showOptionDialog(null,dateLabel + "Invalid Date Entered. Please Enter A Valid Date (e.g. '12 09 1959')","Warning",JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,null,options,options[0]);
			return false;
		}

		return(true);
	}
}
