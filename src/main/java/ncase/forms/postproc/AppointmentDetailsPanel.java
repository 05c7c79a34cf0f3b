/*
 * Shows two caption-and-value rows, Accession Number and Referring Physician, on a white panel
 * with no layout manager. Every width is estimated as the average glyph width times the character
 * count. setupPanel builds and sizes the labels. The setters record the widest value text, and
 * doLayout places the rows and resizes the panel from those widths.
 */
package ncase.forms.postproc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

public class AppointmentDetailsPanel extends JPanel
{
	private Dimension dimension;
  private JLabel lblAcc;
  private JLabel lblRef;
  private JLabel lblAccField;
  private JLabel lblRefField;
  /**
   * One font shared by all instances, for both the captions and the values.
   */
  private static Font FNT_LBL = new Font("Arial", Font.BOLD | Font.ITALIC, 16);
  /**
   * Estimated width of the longest value text set so far. It only ever grows.
   */
  private int maxFieldLength = 0;
  /**
   * Width given to both caption labels, taken from the longer caption, so the value column lines
   * up.
   */
  private int maxLength;
  private int lblHeight;
  private int avWid;


  public AppointmentDetailsPanel()
  {
    // Defaults to a fixed 400x200 panel.
    this(new Dimension(400,200));
  }

  public AppointmentDetailsPanel(Dimension dimension)
  {
    this.dimension = dimension;
    // All four size hints are set to the same value so that a parent layout keeps this size. With
    // a null layout, the children are placed by doLayout.
    setSize(dimension);
    setPreferredSize(dimension);
    setMaximumSize(dimension);
    setMinimumSize(dimension);
    setLayout(null);
    setupPanel();
  }

  private void setupPanel()
  {
  	setBackground(Color.white);

   	// Create and add the labels to the panel...
   	
    avWid=getAverageFontWidthMetric(FNT_LBL);

    //lblAcc
    lblAcc = new JLabel();
    String strLblAcc = NCaseUI.getTranslation("Accession Number") + " : ";
    // Estimated width is the average width times the length. For example, with avWid 9 the
    // untranslated 19-character caption gives 171 px.
    int intLblAccLength = avWid * strLblAcc.length();
    // Row height is the font height plus 2 px of padding.
    lblHeight = getFontMetrics(FNT_LBL).getHeight() + 2;
    maxLength = intLblAccLength;
    lblAcc.setText(strLblAcc);
    lblAcc.setFont(FNT_LBL);
    lblAcc.setHorizontalAlignment(JLabel.RIGHT);
    lblAcc.setForeground(Color.darkGray);

    //lblRef
    lblRef = new JLabel();
    String strLblRef = NCaseUI.getTranslation("Referring Physician") + " : ";
    int intLblRefLength = avWid * strLblRef.length();
    if (intLblRefLength > maxLength) 
    	maxLength = intLblRefLength;
    lblRef.setText(strLblRef);
    lblRef.setFont(FNT_LBL);
    lblRef.setHorizontalAlignment(JLabel.RIGHT);
    lblRef.setForeground(Color.darkGray);
    
    // Giving both captions the same width, with right alignment, makes their colons line up.
    lblAcc.setSize(maxLength, lblHeight);
    lblRef.setSize(maxLength, lblHeight);
    
    // ADD THE FIELDS -.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-.-
    
    //lblAccField
    lblAccField = new JLabel();
    lblAccField.setFont(FNT_LBL);
    // The value labels keep a fixed 250x25 size, whatever maxFieldLength becomes.
    lblAccField.setSize(250, 25);
    lblAccField.setForeground(Color.darkGray);
    
    //lblRefField
    lblRefField = new JLabel();
    lblRefField.setFont(FNT_LBL);
    lblRefField.setSize(250, 25);
    lblRefField.setForeground(Color.darkGray);
    
    
    add(lblAcc);
    add(lblRef);
    add(lblAccField);
    add(lblRefField);

  }

  /**
   * Measures FNT_LBL whatever font is passed in. It sums the widths that getWidths reports for the
   * first 256 characters and divides by length + 1 using integer division. For example, a sum of
   * 2570 over 256 entries gives 2570 / 257 = 10.
   */
  private int getAverageFontWidthMetric(Font font)
	{
		int intResult = 0;
		
		Component comp = AppointmentDetailsPanel.this;
		int[] intertMetrics = comp.getFontMetrics(FNT_LBL).getWidths();
		
		for (int i=0; i < intertMetrics.length; i++)
			intResult += intertMetrics[i];
		
		return intResult / (intertMetrics.length + 1);
	}


  /**
   * Places the value column maxLength to the right of the captions, with the second row lblHeight
   * + 5 below the first. It then resizes the panel. The height leaves room for four rows: with
   * lblHeight 21 it is 4*26 + 15 = 119.
   */
  public void doLayout()
  {

		lblAcc.setLocation(10,10);
		lblAccField.setLocation(lblAcc.getLocation().x + maxLength , lblAcc.getLocation().y);

		lblRef.setLocation(lblAcc.getLocation().x, lblAcc.getLocation().y + lblHeight + 5);
		lblRefField.setLocation(lblRef.getLocation().x + maxLength, lblRef.getLocation().y);


    int intWidth = maxLength + maxFieldLength + 20; //20 borders
    int intHeight = 4*(lblHeight + 5) + 15;
		setSize(intWidth, intHeight);
	}

  /**
   * A null argument throws at length(). The new width affects the panel only when doLayout next
   * runs.
   */
  public void setAccNum(String strAccNum)
  {
  		int tempMaxFieldLength = avWid * strAccNum.length();
			lblAccField.setText(strAccNum);
			if (tempMaxFieldLength > maxFieldLength) 
				maxFieldLength = tempMaxFieldLength;    	
  }


 /**
  * Works like setAccNum. Both setters feed the same maxFieldLength, so the wider of the two values
  * sets the panel width.
  */
 public void setRef(String strRef)
  {
  		int tempMaxFieldLength = avWid * strRef.length();
 			lblRefField.setText(strRef);
 			if (tempMaxFieldLength > maxFieldLength)	
 				maxFieldLength = tempMaxFieldLength;
  }
}
