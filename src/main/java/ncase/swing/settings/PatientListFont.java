/*
 * Font setting for the patient list's main text, kept in the PatientTree.font property. The
 * constructor shows the stored font, or Arial plain 12 when unset, and each selection stores the
 * chosen font as name-style-size.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/** The <code>PatientListFont</code> class allows the user to select
 * a font for use with the Patient List panel.
 */

public class PatientListFont extends FontSettings {
	
	private static final long serialVersionUID = 1L;
	private Font saveFont;
	
	public PatientListFont(Dimension size) {
		super(size);
		setTitle("Patient List - Main Font");
		setExampleTextFont
				(NCaseUI.getFont("PatientTree.font", 
				new Font("Arial", Font.PLAIN, 12)));
	}
	
	public void itemStateChanged(ItemEvent e) {
		
		super.itemStateChanged(e);
		
		try {
			
			if (e.getStateChange() == ItemEvent.SELECTED) { // store the value in properties
				
				// A null font from getSaveFont skips the write, leaving the property unchanged.
				saveFont = getSaveFont();
				if (saveFont != null) {
					String name = saveFont.getName();
					
					String fontStyle = null;
					int fSt = saveFont.getStyle();
					// Styles other than plain, bold or italic alone, such as bold plus italic,
					// leave fontStyle null.
					if (fSt == Font.PLAIN) {
						fontStyle = "plain";
					}
					else if (fSt == Font.BOLD) {
						fontStyle = "bold";
					}
					else if (fSt == Font.ITALIC) {
						fontStyle = "italic";
					}
					
					int fSize = saveFont.getSize();
					
					// Example: Arial, plain, size 12 becomes Arial-plain-12.
					NCaseUI.addProperty("PatientTree.font", name+"-"+fontStyle+"-"+fSize);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException exception) { exception.printStackTrace(); }
	}
}
