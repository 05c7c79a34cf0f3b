/*
 * Font setting for the patient registration form's title, kept in the PatRegFormTitle.font
 * property. The constructor shows the stored font, or Arial bold 24 when unset, and each selection
 * stores the chosen font as name-style-size.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/** The <code>PatRegTitleFont</code> class allows the user to select
 * a font for use with the Patient Registation form, as the title.
 */

public class PatRegTitleFont extends FontSettings {
	
	private static final long serialVersionUID = 1L;
	private Font saveFont;
	
	public PatRegTitleFont(Dimension size) {
		super(size);
		setTitle("Patient Registration - Title Font");
		setExampleTextFont
				(NCaseUI.getFont("PatRegFormTitle.font", 
				new Font("Arial", Font.BOLD, 24)));
	}
	
	public void itemStateChanged(ItemEvent e) {
		
		super.itemStateChanged(e);
		
		try {
			
			// Only the SELECTED event writes, so one change leads to one property write.
			if (e.getStateChange() == ItemEvent.SELECTED) { // store the value in properties
				
				saveFont = getSaveFont();
				if (saveFont != null) {
					String name = saveFont.getName();
					
					String fontStyle = null;
					int fSt = saveFont.getStyle();
					// A combined style such as bold plus italic matches none of these branches and
					// leaves fontStyle null.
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
					
					// Example: Arial, bold, size 24 is stored as Arial-bold-24.
					NCaseUI.addProperty("PatRegFormTitle.font", name+"-"+fontStyle+"-"+fSize);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException exception) { exception.printStackTrace(); }
	}
}
