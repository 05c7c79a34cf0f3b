/*
 * A white panel that stacks labelled text-entry fields for email dispatch; it currently holds one
 * field, the email address. The fields are kept in a Vector, which the constructor, enabling and
 * layout all walk in order. Layout gives each field the panel width less 10 and a height of 50,
 * with 5-pixel gaps.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JPanel;

import ncase.util.LocaleListener;

public class EmailFieldsPanel extends JPanel implements LocaleListener {
	/**
	 * Holds every field added to this panel, in top-to-bottom order.
	 */
	protected Vector vctEmailFields;
	protected LetterCreationField lcdEmailAddress;
	
	public EmailFieldsPanel() {
		this.setLayout(null);
		this.setBackground(Color.white);
		
		lcdEmailAddress = new LetterCreationField();
		lcdEmailAddress.setLabelText("Email Address");
		lcdEmailAddress.setIcon(null);
		
		vctEmailFields = new Vector();
		vctEmailFields.addElement(lcdEmailAddress);

		for(int intI=0;intI<vctEmailFields.size();intI++) {
			this.add((LetterCreationField)vctEmailFields.elementAt(intI));
		}
	}

	public void updateUILocale() {
		lcdEmailAddress.updateUILocale();
	}

	/**
	 * Only each field's text entry is switched, and its label is left as it is.
	 */
	protected void setAllEnabled(boolean blnStatus) {
		for(int intI=0;intI<vctEmailFields.size();intI++) {
			((LetterCreationField)vctEmailFields.elementAt(intI)).txfEntryField.setEnabled(blnStatus);
		}
	}

	public Dimension getPreferredSize() {
		// 55 pixels per child (a 50-pixel field plus a 5-pixel gap) plus a 5-pixel top margin.
		// This matches doLayout because each Vector entry is also a child.
		return new Dimension(100,5+(this.getComponentCount()*55));
	}

	public void doLayout() {
		LetterCreationField lcdTemp;
		for(int intI=0;intI<vctEmailFields.size();intI++) {
			lcdTemp = (LetterCreationField)vctEmailFields.elementAt(intI);
			lcdTemp.setSize(this.getSize().width - 10,50);
			// Field i goes at y = 55i + 5, so 5, 60, 115 and so on. Centring a field 10 narrower
			// than the panel places it at x = 5.
			lcdTemp.setLocation((this.getSize().width - lcdTemp.getSize().width)/2, (intI * lcdTemp.getSize().height) + (5 * intI) + 5);
		}
	}
}
