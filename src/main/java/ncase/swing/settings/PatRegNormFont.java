/*
 * Font setting for the patient registration form's main text, kept in the PatRegForm.font
 * property. The constructor shows the stored font, or Arial plain 18 when unset, and each
 * selection writes the chosen font back as name-style-size.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/** The <code>PatRegNormFont</code> class allows the user to select
 * a font for use with the Patient Registation form.
 */

public class PatRegNormFont extends FontSettings {
	
	private static final long serialVersionUID = 1L;
	private Font saveFont;
	
	public PatRegNormFont(Dimension size) {
		super(size);
		setTitle("Patient Registration - Main Font");
		setExampleTextFont
				(NCaseUI.getFont("PatRegForm.font", 
				new Font("Arial", Font.PLAIN, 18)));
	}
	
	public void itemStateChanged(ItemEvent e) {
		
		super.itemStateChanged(e);
		
		// An ArrayIndexOutOfBoundsException raised while handling the event is printed here and
		// not passed on to the caller.
		try {
			
			if (e.getStateChange() == ItemEvent.SELECTED) { // store the value in properties
				
				saveFont = getSaveFont();
				if (saveFont != null) {
					String name = saveFont.getName();
					
					String fontStyle = null;
					int fSt = saveFont.getStyle();
					// Only plain, bold and italic are mapped; any other style value, such as bold
					// plus italic, leaves fontStyle null.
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
					
					// Example: Arial, plain, size 18 is stored as Arial-plain-18.
					NCaseUI.addProperty("PatRegForm.font", name+"-"+fontStyle+"-"+fSize);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException exception) { exception.printStackTrace(); }
	}
}
