/*
 * A two-line entry row: a translated label above a text field, with two optional icons on the
 * right. Clicking the second icon opens a file chooser limited to jpg, bmp and png and writes the
 * chosen absolute path into the text field. The parent panel reads txfEntryField and lblFieldName
 * directly, so that text is the row's output.
 */
package ncase.util.letterManager.swing;

import com.lt.gui.FileExtFilter;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class TemplateReplacementField 
extends JPanel
implements MouseListener, LocaleListener
{

	
	protected JLabel lblFieldIcon1;
	protected JLabel lblFieldIcon2;
	protected JLabel lblFieldName;
	protected JTextField txfEntryField;
	
	private JFileChooser fileChooser = null;
	private FileExtFilter fileFilter = null;
	private String[] exts = {"jpg", "bmp", "png"};
	
	private String id;
	/**
	 * Untranslated label key. It is kept so updateUILocale can translate it again when the locale
	 * changes.
	 */
	private String label;
	
	private Font preferredFont;
	
	public TemplateReplacementField(String id) 
	{

		this.id = id;
		label = "";
		preferredFont = new Font("Arial", Font.BOLD, 12);
		
		setLayout(null);
		setBackground(Color.white);
		
		lblFieldIcon1 = new JLabel(NCaseUI.getIcon("off.gif"));
		lblFieldIcon1.addMouseListener(this);
		lblFieldIcon2 = new JLabel(NCaseUI.getIcon("off.gif"));
		lblFieldIcon2.addMouseListener(this);
		lblFieldName = new JLabel(label);
		txfEntryField = new JTextField();
		txfEntryField.setBorder(new CompoundBorder(
				new LineBorder(Color.lightGray,1),
				new EmptyBorder(0,5,0,0)));
		add(lblFieldIcon2);
		add(lblFieldIcon1);
		add(lblFieldName);
		add(txfEntryField);
	}
	
	/**
	 * One font is chosen for the label and field text together. If Arial bold cannot draw some
	 * character, NCaseUI supplies a font under the "letter.template.font" key.
	 */
	public void checkFont()
	{
		Font f;
		f = preferredFont;
		String text = lblFieldName.getText() + txfEntryField.getText();
		
		if (f.canDisplayUpTo(text) >= 0)
		{
			f = NCaseUI.getCapableFont("letter.template.font", text, f);
		}
		
		lblFieldName.setFont(f);
		txfEntryField.setFont(f);
	}
	
	public void updateUILocale()
	{
		lblFieldName.setText(NCaseUI.getTranslation(label));
		checkFont();
	}
	
	public String getFieldID()
	{
		return id;
	}
	
	/**
	 * Both icons are squares of height minus 4, right-aligned with icon 2 outermost. The label and
	 * field share the remaining width and split the height. At 300×50, icon 2 sits at x=252 and
	 * icon 1 at x=204. The label is 199 wide and 22 high at y=2, and the field starts at y=25.
	 */
	public void doLayout()
	{
		if (lblFieldIcon2.getIcon() != null)
		{
			lblFieldIcon2.setSize(getSize().height - 4,
								  getSize().height - 4);
		}
		else
		{
			// A null icon gets zero size, so the icon to its left moves out to the edge and the
			// text widens.
			lblFieldIcon2.setSize(0,0);
		}
		
		lblFieldIcon2.setLocation(getSize().width - lblFieldIcon2.getSize().width - 2,
								  2);
		
		if (lblFieldIcon1.getIcon() != null)
		{
			lblFieldIcon1.setSize(getSize().height - 4,
								  getSize().height - 4);
		}
		else
		{
			lblFieldIcon1.setSize(0,0);
		}
		
		lblFieldIcon1.setLocation(lblFieldIcon2.getLocation().x - lblFieldIcon1.getSize().width - 2,
								  2);
		
		lblFieldName.setSize(lblFieldIcon1.getLocation().x - 5,
							 getSize().height/2 - 3);
		lblFieldName.setLocation(2,
								 2);
		
		txfEntryField.setSize(lblFieldIcon1.getLocation().x - 5,
							  getSize().height/2 - 3);
		txfEntryField.setLocation(2,
								  lblFieldName.getLocation().y + lblFieldName.getSize().height + 1);
	}
	
	
	protected void setTextFont(Font font)
	{
		preferredFont = font;
		checkFont();
	}
	
	/**
	 * Stores the key, shows its translation and re-checks the font for the new text.
	 */
	protected void setLabelText(String labelText)
	{
		label = labelText;
		lblFieldName.setText(NCaseUI.getTranslation(label));	
		checkFont();
	}
	
	protected void setTextFieldEntry(String entryText)
	{
		txfEntryField.setText(entryText);	
		checkFont();
	}
	
	protected void setIcon1(ImageIcon icon)
	{
		lblFieldIcon1.setIcon(icon);
	}
	
	protected void setIcon2(ImageIcon icon)
	{
		lblFieldIcon2.setIcon(icon);
	}

	public void mouseClicked(MouseEvent me) 
	{
		
		Object source = me.getSource();
		
		if (source.equals(lblFieldIcon1)) 
		{

		}
		
		if (source.equals(lblFieldIcon2)) 
		{
			// The chooser and filter are created on first use and then reused, so later dialogs
			// open in the last folder used.
			if(fileChooser == null)
			{
				// create filter
				fileFilter = new FileExtFilter(exts, "Image Files");

				// create filechooser				
				fileChooser = new JFileChooser();
				fileChooser.setMultiSelectionEnabled(false);
				fileChooser.addChoosableFileFilter(fileFilter);
				// set title of window
				fileChooser.setDialogTitle("Import letter");
				// reset filename
				fileChooser.setSelectedFile(null);
			}
			
			int returnValue = fileChooser.showOpenDialog(this);
			
			// Cancelling or closing the dialog leaves the existing text unchanged.
			if(returnValue == JFileChooser.APPROVE_OPTION)
			{
				File artFile = fileChooser.getSelectedFile();
				txfEntryField.setText(artFile.getAbsolutePath());
			}
			
		}
	}

	public void mouseEntered(MouseEvent me) 
	{
	}

	public void mouseExited(MouseEvent me) 
	{
	}

	public void mousePressed(MouseEvent me) 
	{
	}

	public void mouseReleased(MouseEvent me) 
	{
	}

}
