/*
 * Rebuilds a column of image-path entry fields whenever a RefreshEvent names the image
 * placeholders to fill. Each entry is a TemplateReplacementField with a file-picker icon.
 * getUpdatedFields later loads every chosen file with ImageIO and keys the image by the field's
 * label text.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

public class TemplateImageFieldChooserPanel 
extends JPanel implements RefreshListener
{
	protected HashMap hsmImages;
	
	protected TemplateReplacementField[] trFields = null;
	
	public TemplateImageFieldChooserPanel() 
	{
		setLayout(null);
		setBackground(Color.white);
	}

	public void doLayout()
	{
		if (trFields != null)
		{
			for (int i = 0; i < trFields.length; i++)
			{
				// Each field is 50 high and 10 narrower than the panel, and is centred. Row i
				// starts at 55 × i + 5, so the third row (i = 2) starts at 115.
				trFields[i].setSize(getSize().width - 10,50);
				trFields[i].setLocation((getSize().width - trFields[i].getSize().width)/2,
						   trFields[i].getSize().height*i + 5*i + 5);
			}

		}
	}
	
	public Dimension getPreferredSize()
	{
		Dimension panelSize = new Dimension(0,0);
		
		// The preferred size of the number of elements.
		if (trFields != null)
		{
			// Width is the widest field plus 10. Height is 55 per field plus 5, so three fields
			// need 170. With no fields the size is 10 by 5.
			for (int i = 0; i < trFields.length; i++)
			{
				Dimension d = trFields[i].getPreferredSize();
				if (d.width > panelSize.width)
				{
					panelSize.width = d.width;
				}
								
				panelSize.height += 50 + 5;
			}
		}
		panelSize.width += 10;
		panelSize.height += 5;
		
		return panelSize;
	}
	
	public void refreshImage(RefreshEvent e)
	{
		if (trFields != null)
		{
			for (int i = 0; i < trFields.length; i++)
			{
				// Old fields are removed before the map is read, so a refresh without images
				// leaves the panel without fields.
				remove(trFields[i]);
			}
		}
		
		hsmImages = e.getImagesToreplace();
		
		if (hsmImages != null)
		{
			Object[] images = hsmImages.keySet().toArray();
			trFields = new TemplateReplacementField[images.length];
			
			for (int i = 0; i < images.length; i++)
			{
				// One field per map key, in the key set's iteration order. The key serves as id
				// and as the label, which setLabelText then translates.
				trFields[i] = new TemplateReplacementField(images[i].toString());
				trFields[i].setLabelText(images[i].toString());
				trFields[i].setIcon2(NCaseUI.getIcon("filestore.gif"));
				// With no first icon, that label shrinks to zero size in the field's doLayout, so
				// the text area widens.
				trFields[i].setIcon1(null);
				add(trFields[i]);
			}
			
			// Only the key names are kept. The map passed in is emptied after the fields are
			// built.
			hsmImages.clear();
		}
	}
	
	
	/** This method retrieves any values entered into the 
	 * fields as Image. The fieldname is used as the 
	 * key to the hashmap. */
	protected HashMap getUpdatedFields()
	{
		HashMap templateAddInfo = new HashMap();
		if (trFields != null)
		{
			for (int i = 0; i < trFields.length; i++)
			{
				// Kept outside the try so the trace message can name the file that failed.
				File iconFile = null;
				
				try
				{
					iconFile = new File(trFields[i].txfEntryField.getText());
					templateAddInfo.put(trFields[i].lblFieldName.getText(), ImageIO.read(iconFile));
				} catch (IOException e)
				{
					// A file that cannot be read is traced and left out of the result, so the map
					// can have fewer entries than there are fields.
					NCaseUI.trace("TemplateImageFieldChooserPanle","read Image failed for " + iconFile + ":" + e, 3);
				}
				
			}
		}
		
		return templateAddInfo;

	}
	
}
