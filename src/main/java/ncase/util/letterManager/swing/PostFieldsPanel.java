/*
 * Shows seven labelled entry fields for a postal address, stacked top to bottom in a white panel
 * with no layout manager. The constructor stores the fields in vctAddFields in display order and
 * adds them as children in that same order. doLayout and setAllEnabled walk the vector, while
 * updateUILocale and getPreferredSize walk the child list, so the two must stay in step.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JPanel;

import ncase.util.LocaleListener;

public class PostFieldsPanel extends JPanel implements LocaleListener
{
	/**
	 * Holds the address fields in display order; a field's index sets the row doLayout places it
	 * in.
	 */
	protected Vector vctAddFields;
	protected LetterCreationField lcdAddNum, lcdAddLine1, lcdAddLine2, lcdPostTown,
	                              lcdCounty, lcdCountry, lcdPostCode;

	public PostFieldsPanel()
	{
		setLayout(null);
		setBackground(Color.white);

		lcdAddNum = new LetterCreationField();
		lcdAddNum.setLabelText("House Name or Number");
		lcdAddNum.setIcon(null);
		lcdAddLine1 = new LetterCreationField();
		lcdAddLine1.setLabelText("Address Line 1");
		lcdAddLine1.setIcon(null);
		lcdAddLine2 = new LetterCreationField();
		lcdAddLine2.setLabelText("Address Line 2");
		lcdAddLine2.setIcon(null);
		lcdPostTown = new LetterCreationField();
		lcdPostTown.setLabelText("Postal Town");
		lcdPostTown.setIcon(null);
		lcdCounty = new LetterCreationField();
		lcdCounty.setLabelText("County");
		lcdCounty.setIcon(null);
		lcdCountry = new LetterCreationField();
		lcdCountry.setLabelText("Country");
		lcdCountry.setIcon(null);
		lcdPostCode = new LetterCreationField();
		lcdPostCode.setLabelText("Postcode");
		lcdPostCode.setIcon(null);
		vctAddFields = new Vector();
		vctAddFields.addElement(lcdAddNum);
		vctAddFields.addElement(lcdAddLine1);
		vctAddFields.addElement(lcdAddLine2);
		vctAddFields.addElement(lcdPostTown);
		vctAddFields.addElement(lcdCounty);
		vctAddFields.addElement(lcdCountry);
		vctAddFields.addElement(lcdPostCode);
		for (int i = 0; i < vctAddFields.size(); i++)
		{
			add(((LetterCreationField)vctAddFields.elementAt(i)));
		}
	}

	public void updateUILocale()
	{
		// Passes the locale change only to children that implement LocaleListener; other children
		// are skipped.
		for (int i = 0; i < getComponentCount(); i++)
		{
			Component comp = getComponent(i);
			if (comp instanceof LocaleListener)
			{
				((LocaleListener)comp).updateUILocale();
			}
		}
	}

	protected void setAllEnabled(boolean enable)
	{
		for (int i = 0; i < vctAddFields.size(); i++)
		{
			((LetterCreationField)vctAddFields.elementAt(i)).txfEntryField.setEnabled(enable);
		}
	}

	public Dimension getPreferredSize()
	{
		// Each row takes 50 pixels plus a 5 pixel gap, with 5 more at the top, so seven fields
		// give 5 + 7 * 55 = 390.
		return new Dimension(80, 5 + getComponentCount() * 55);
	}

	public void doLayout()
	{
		for (int i = 0; i < vctAddFields.size(); i++)
		{
			LetterCreationField fld = (LetterCreationField)vctAddFields.elementAt(i);
			fld.setSize(getSize().width - 10, 50);
			// Centres each field horizontally and stacks rows 55 pixels apart from y = 5; in a 200
			// wide panel the third field (i = 2) is 190 wide at x = 5, y = 115.
			fld.setLocation((getSize().width - fld.getSize().width) / 2,
			                (fld.getSize().height * i) + (i * 5) + 5);
		}
	}
}
