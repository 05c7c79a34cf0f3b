/*
 * Font setting for the patient list's title, kept in the PatientTreeTitle.font property. The
 * constructor shows the stored font, or Arial plain 12 when unset, and each selected font is
 * written back as name-style-size.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/** The <code>PatientListTitleFont</code> class allows the user
 * to select a font for use with the Patient List panel, as 
 * the title.
 */

public class PatientListTitleFont extends FontSettings {
	
	private static final long serialVersionUID = 1L;
	private Font saveFont;
	
	public PatientListTitleFont(Dimension size) {
		super(size);
		setTitle("Patient List - Title Font");
		setExampleTextFont
				(NCaseUI.getFont("PatientTreeTitle.font", 
				new Font("Arial", Font.PLAIN, 12)));
	}
	
	public void itemStateChanged(ItemEvent e) {
		
		super.itemStateChanged(e);
		
		// An ArrayIndexOutOfBoundsException raised while handling the event is printed and not
		// passed on to the caller.
		try {
			
			if (e.getStateChange() == ItemEvent.SELECTED) { // store the value in properties
				
				saveFont = getSaveFont();
				if (saveFont != null) {
					String name = saveFont.getName();
					
					String fontStyle = null;
					int fSt = saveFont.getStyle();
					// Only the three single styles are mapped; a combined value such as bold plus
					// italic leaves fontStyle null.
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
					
					// Example: Arial, plain, size 12 is stored as Arial-plain-12.
					NCaseUI.addProperty("PatientTreeTitle.font", name+"-"+fontStyle+"-"+fSize);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException exception) { exception.printStackTrace(); }
	}
}
