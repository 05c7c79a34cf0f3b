package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import ncase.tree.Thumbnail;
import ncase.util.ListFields;
import ncase.util.NCaseUI;

/**
 * SeriesChooser
 * Service: let a user pick a dynamic series
 * Note:    this class is not designed for subsequent use
 */
public class SeriesChooser extends JDialog
	implements ActionListener
{
// attributes
private String			state		= "CANCEL";
private JButton			cancel;
private JButton			ok;
private JCheckBox		dontAsk;	//This is just for the user
private SeriesList		seriesList;
// mandatory modalities
private String[]		mandatory;


/**
 * Create a modal serieslist dialog
 */
public SeriesChooser(Frame parent, String title, String prompt, Thumbnail icon, ListFields lFields, Vector data)
{
super(parent, title, true);
// The icon is scaled to the fixed 48x48 box that the layout below reserves for it at the top left.
initialize(prompt, icon.getFixedSizeInstance(new Dimension(48, 48)), lFields, data);
}


// initialize
private void initialize(String prompt, Thumbnail icon, ListFields lFields, Vector data)
{
// set up the window
setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

JPanel			panel = new JPanel();
panel.setLayout(null);

Font			font = new Font("dialog", Font.PLAIN, 11);
StringTokenizer	tokenizer;
int				yPos, xWidth;
JLabel			label, textLabel;

xWidth=420;
yPos=4;
// the icon
label=new JLabel(icon.getImageIcon());
label.setBounds(8,yPos,48,48);
panel.add(label);

// add each line of text as a label
tokenizer = new StringTokenizer(prompt, "\n");
while (tokenizer.hasMoreTokens())
	{
	textLabel = new JLabel(tokenizer.nextToken());
	textLabel.setFont(font);

	// Lines whose top lies within the 48 pixel icon height, plus the 4 pixel top margin, are
	// shifted right of the icon; later lines use the full width.
	if (yPos>(48+4))
		textLabel.setBounds(8, yPos, xWidth, 14);
	else	// same line as the icon
		textLabel.setBounds(8+50, yPos, xWidth-50, 14);

	// Each prompt line takes 17 pixels, so with a 4 pixel start the fourth line (y=55) is the
	// first to pass 52 and begin at the left edge.
	yPos+=17;
	textLabel.setForeground(Color.black);
	panel.add(textLabel);
	}

// the seriesList
yPos+=4;
// The dialog is passed in as the tick listener, so every tick change lands in actionPerformed and
// re-evaluates the OK button.
seriesList=new SeriesList(this, lFields, data, this);
JScrollPane scrollPane = new JScrollPane(seriesList);
scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
scrollPane.setBounds(8,yPos,xWidth,140);
panel.add(scrollPane);

// Skips the 140 pixel scroll pane plus an 8 pixel gap.
yPos+=8+140;

// don't ask me again
dontAsk=new JCheckBox("Dont ask this question again");
dontAsk.setBounds(8,yPos,xWidth,20);
dontAsk.setSelected(true);
panel.add(dontAsk);
yPos+=35;

// the ok button
ok=new JButton("OK");
ok.setBounds(106,yPos,85,27);
ok.addActionListener(this);
ok.setActionCommand("OK");
// OK starts disabled because nothing is ticked yet; only a tick event can enable it.
ok.setEnabled(false);
panel.add(ok);

// the cancel button
cancel=new JButton(NCaseUI.getTranslation("Cancel"));
cancel.setBounds(237,yPos,85,27);
cancel.addActionListener(this);
cancel.setActionCommand("CANCEL");
panel.add(cancel);

// 25 + 33
yPos+=58;

// set default size and position
setContentPane(panel);
Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
// The dialog is centred on the screen; the width adds 24 pixels to the 420 content width for the
// frame and margins.
setBounds(((screen.width-(xWidth+24))/2), ((screen.height-yPos)/2), xWidth+24, yPos);
setResizable(false);
}


/**
 * keep OK disabled until every mandatory modality is selected
 * @param modalities array of modalities, each may list alternatives separated by '|', e.g. "PT"
 */
public void setMandatoryModality(String[] modalities)
{
// A null array, the default, means any non-empty selection enables OK.
mandatory=modalities;
}


/**
 * optional modalities are ignored
 * @param modalities array of modalities
 */
public void setOptionalModality(String[] modalities)
{
}


// actionPerformed
public void actionPerformed(ActionEvent action)
{
// Only the row tick boxes send events of JCheckBox origin here; the dontAsk box has no listener,
// so it never triggers this branch.
if (action.getSource() instanceof JCheckBox)
	{
	Vector		selection=seriesList.getSelection();

	if (mandatory==null)
		ok.setEnabled(selection.size()>0);
	else	// disable unless all are selected
		{
		String[]		selectedModalities=seriesList.getSelectedModalities();
		boolean			enableOk=true;

		// Every mandatory entry must be matched; within one entry any single '|' alternative is
		// enough, compared without case.
		for (int i=0; i<mandatory.length; i++)
			{
			boolean			found=false;
			StringTokenizer	modalities=new StringTokenizer(mandatory[i], "|");
			while (modalities.hasMoreTokens())
				{
				String			modality=modalities.nextToken();
				for (int j=0; j<selectedModalities.length; j++)
					{
					if (selectedModalities[j].equalsIgnoreCase(modality))
						{
						found=true;
						break;
						}
					}
				}

			if (!found)
				{
				enableOk=false;
				break;
				}
			}

		ok.setEnabled(enableOk);
		}
	}
else	// confirmation
	{
	// The button's action command, "OK" or "CANCEL", becomes the state that getSelection checks;
	// closing the window keeps the initial "CANCEL".
	state=action.getActionCommand();
	setVisible(false);
	}
}


// dispose
public void dispose()
{
// Cleanup errors are ignored so that super.dispose always runs.
try{seriesList.dispose();}catch(Exception e){}
seriesList=null;
cancel=null;
ok=null;
dontAsk=null;
mandatory=null;
try{getContentPane().removeAll();}catch(Exception e){}
super.dispose();
}


/**
 * getSelection
 * @return hit vector
 */
public Vector getSelection()
{
// A cancelled or closed dialog always yields an empty vector, never null.
if (state.equals("CANCEL"))
	return new Vector();
return seriesList.getSelection();
}


/**
 * @return true if button selected
 */
public boolean getDontAskAgain()
{
// Still valid after setVisible(false), but throws once dispose has cleared the checkbox.
return dontAsk.isSelected();
}


///////////////////////////////////////////////////////// SeriesList

private static class SeriesList extends JPanel
{
// attributes
private Vector	entries;


/**
 * Create a simple list of series items
 */
public SeriesList(SeriesChooser chooser, ListFields lFields, Vector data, ActionListener box)
{
entries=data;

// construction
setLayout(null);
setBackground(Color.white);
setOpaque(true);

// Row 0 is the header, so data row i sits at component i+1; getSelection and getSelectedModalities
// rely on this offset.
add(new SelectableSeries(chooser, "Mod..", "Description", "Body Part", "Images", true, -1, null));

// components
for (int i=0; i<data.size(); i++)
	{
	String	record=(String)data.elementAt(i);
	String	modality;

	// Missing fields get placeholders so each row always shows four columns.
	modality=lFields.getFieldValue(record, "Modality");
	if (modality==null)
		modality="*";
	String	description=lFields.getFieldValue(record, "Series Description");
	if (description==null)
		description="";
	String	bodyPart=lFields.getFieldValue(record, "Body Part Examined");
	if (bodyPart==null)
		bodyPart="";
	String	images=lFields.getFieldValue(record, "Images in Series");
	if (images==null)
		images="?";
	add(new SelectableSeries(chooser, modality, description, bodyPart, images, false, i, box));
	}
}


/**
 * getPreferredSize
 * @return width of first component, height for all rows plus two
 */
public Dimension getPreferredSize()
{
int			nComponents=getComponentCount();

// default if nothing to show
if (nComponents>0)
	{
	// width is same as first, height is calculated for all
	Dimension	dim=getComponent(0).getPreferredSize();

	// Two spare row heights are added below the header and data rows.
	dim=new Dimension(dim.width, (nComponents+2)*dim.height);
	return dim;
	}

// empty
return new Dimension(256, 50);
}


/**
 * doLayout
 * put regular rows up
 */
public void doLayout()
{
int			nComponents=getComponentCount();
Dimension	dim=getSize();
int			y=0;

// components
for (int i=0; i<nComponents; i++)
	{
	Component	comp=getComponent(i);
	Dimension	cdim=comp.getPreferredSize();
	comp.setBounds(0, y, dim.width, cdim.height);
	y+=cdim.height;
	}
}


/**
 * dispose
 */
public void dispose()
{
int		nComponents=getComponentCount();
for (int i=0; i<nComponents; i++)
	((SelectableSeries)getComponent(i)).dispose();
removeAll();
entries=null;
}


/**
 * getSelection, including unticked duplicates of ticked series
 * @return selected series vector
 */
public Vector getSelection()
{
return getSelection(false);
}


/**
 * getSelection
 * @param selectOnly true to return only ticked series
 * @return selected series vector
 */
public Vector getSelection(boolean selectOnly)
{

Vector	select=new Vector();
int		nComponents=getComponentCount();
// Starts at 1 to skip the header row, which has no tick box.
for (int i=1; i<nComponents; i++)
	{
	SelectableSeries	series=(SelectableSeries)getComponent(i);
	if (series.isSelected())
		select.addElement(entries.elementAt(i-1));
	else if (!selectOnly)	// could be next to a duplicate
		{
		for (int j=1; j<nComponents; j++)
			if (j!=i)
				{
				SelectableSeries	other=(SelectableSeries)getComponent(j);
				// Comparison uses the trimmed display text, so rows differing only in body part or
				// image count still count as duplicates.
				if (other.isSelected() && series.getText().equals(other.getText()))
					{
					select.addElement(entries.elementAt(i-1));
					break;
					}
				}
		}
	}

return select;
}


/**
 * getSelectedModalities
 * @return array of selected modalities
 */
public String[] getSelectedModalities()
{
// Sized from the ticked-only selection so it has exactly one slot per ticked row.
Vector		select=getSelection(true);
String[]	modalities=new String[select.size()];
int			nComponents=getComponentCount();
int			nModality=0;
for (int i=1; i<nComponents; i++)
	{
	SelectableSeries	series=(SelectableSeries)getComponent(i);
	if (series.isSelected())
		modalities[nModality++]=series.getModality();
	}

return modalities;
}


}; // SeriesList



///////////////////////////////////////////////////////// class SelectableSeries


private static class SelectableSeries extends JPanel
{
// panels
private JCheckBox		tick=null;
private JLabel			labMod;
private JLabel			labDesc;
private JLabel			labBp;
private JLabel			labN;


/**
 * Create a row, or the header row
 * @param modality text
 * @param seriesDesc series description text
 * @param bodyPart text
 * @param counts count of images
 * @param header true for the header row (no tick box)
 * @param index row index used in the tick action command
 * @param box listener for the tick box, may be null
 */
public SelectableSeries(SeriesChooser chooser, String modality, String seriesDesc, String bodyPart, String counts, boolean header, int index, ActionListener box)
{
// construction
setLayout(null);
setOpaque(false);

// header or data?
Color			extra1=new Color(190, 190, 255);
Color			extra2=new Color(255, 255, 190);
Border			border=BorderFactory.createLineBorder(Color.black);

// The header row has no tick box, so isSelected must never be called on it.
if (!header)
	{
	tick=new JCheckBox();
	tick.setOpaque(false);
	// The index is kept in the action command, though actionPerformed reads only the source type.
	tick.setActionCommand("index="+index);
	if (box!=null)
		tick.addActionListener(box);
	add(tick);
	}

// The leading space pads the label text; getModality and getDescription trim it off.
labMod=new JLabel(" "+modality);
if (!header)
	{
	labMod.setOpaque(true);
	labMod.setBackground(extra1);
	labMod.setBorder(border);
	}
add(labMod);

labDesc=new JLabel(" "+seriesDesc);
if (!header)
	{
	labDesc.setOpaque(true);
	labDesc.setBackground(extra2);
	labDesc.setBorder(border);
	}
add(labDesc);

labBp=new JLabel(" "+bodyPart);
if (!header)
	{
	labBp.setOpaque(true);
	labBp.setBackground(extra1);
	labBp.setBorder(border);
	}
add(labBp);

labN=new JLabel(" "+counts);
if (!header)
	{
	labN.setOpaque(true);
	labN.setBackground(extra2);
	labN.setBorder(border);
	}
add(labN);
}


/**
 * doLayout
 */
public void doLayout()
{
Dimension	dim=getSize();
int			xPos, width;

// tick
if (tick!=null)
	tick.setBounds(0, 0, 20, dim.height);

// modality
labMod.setBounds(20, 0, 44, dim.height);

// series description and body part share the remainder equally
width=(dim.width-128)/2;
xPos=64;
labDesc.setBounds(xPos, 0, width, dim.height);
// body part
xPos+=width;
labBp.setBounds(xPos, 0, width, dim.height);
// count
xPos+=width;
labN.setBounds(xPos, 0, dim.width-xPos, dim.height);
}


/**
 * getPreferredSize
 * @return fixed width, height of the modality label
 */
public Dimension getPreferredSize()
{
Dimension	dim=labMod.getPreferredSize();

// The fixed width of 328 fits the 420 pixel scroll pane; the row height follows the label font.
return new Dimension(328, dim.height);
}


/**
 * isSelected
 * @return true if the tick is checked
 */
public boolean isSelected()
{
return tick.isSelected();
}


/**
 * getModality
 * @return modality string (surrounding spaces removed)
 */
public String getModality()
{
return labMod.getText().trim();
}


/**
 * getDescription
 * @return description string (surrounding spaces removed)
 */
public String getDescription()
{
return labDesc.getText().trim();
}


/**
 * getText
 * @return modality + " " + description
 */
public String getText()
{
return getModality()+" "+getDescription();
}


/**
 * dispose
 */
public void dispose()
{
tick=null;
labMod=null;
labDesc=null;
labBp=null;
labN=null;
removeAll();
}


}; // SelectableSeries


}; // SeriesChooser
