/*
 * Shows a single labelled entry field for an SMS number, laid out like the postal address panel.
 * The fields are kept in vctSMSFields in display order, each in a 50 pixel row with 5 pixel gaps.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JPanel;

import ncase.util.LocaleListener;

public class SMSFieldsPanel extends JPanel implements LocaleListener
{
	protected Vector vctSMSFields;
	protected LetterCreationField lcdSMSNumber;

	public SMSFieldsPanel()
	{
		setLayout(null);
		setBackground(Color.white);

		lcdSMSNumber = new LetterCreationField();
		lcdSMSNumber.setLabelText("SMS Number");
		lcdSMSNumber.setIcon(null);
		vctSMSFields = new Vector();
		vctSMSFields.addElement(lcdSMSNumber);
		for (int i = 0; i < vctSMSFields.size(); i++)
		{
			add(((LetterCreationField)vctSMSFields.elementAt(i)));
		}
	}

	public void updateUILocale()
	{

		// Forwards the locale change straight to the one field instead of scanning the children.
		lcdSMSNumber.updateUILocale();
	}

	protected void setAllEnabled(boolean enable)
	{
		for (int i = 0; i < vctSMSFields.size(); i++)
		{
			((LetterCreationField)vctSMSFields.elementAt(i)).txfEntryField.setEnabled(enable);
		}
	}

	public Dimension getPreferredSize()
	{
		// One field gives a height of 5 + 1 * 55 = 60 pixels; the width is fixed at 100.
		return new Dimension(100, 5 + getComponentCount() * 55);
	}

	public void doLayout()
	{
		for (int i = 0; i < vctSMSFields.size(); i++)
		{
			LetterCreationField fld = (LetterCreationField)vctSMSFields.elementAt(i);
			fld.setSize(getSize().width - 10, 50);
			fld.setLocation((getSize().width - fld.getSize().width) / 2,
			                (fld.getSize().height * i) + (i * 5) + 5);
		}
	}
}
