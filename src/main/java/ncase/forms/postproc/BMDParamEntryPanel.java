/*
 * Collects dose details for a study: whether standard exposure parameters were used, the Dose Area
 * Product, and free-text comments. Unticking the standard-parameters box shows the comments area,
 * through actionPerformed. doLayout then grows or shrinks the panel height to match. The panel has
 * no layout manager, and widths are estimated from the average glyph width. checkData lists
 * missing input, and getBMDParams turns the current state into report lines.
 */
package ncase.forms.postproc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import ncase.util.NCaseUI;

public class BMDParamEntryPanel extends JPanel implements ActionListener
{
	private Dimension dimension;
	private static Font FNT_LBL = new Font("Arial", Font.BOLD, 12);
	private int avWid;
	private int intLblHeight;
	private JLabel lblStdExpParams;
	private JLabel lblDAP;
	private JLabel lblDAPUnits;
	private JTextField txfDAP;
	private JTextArea txaComments;
	private JCheckBox chkStdExpParams;
	
  public BMDParamEntryPanel()
  {
    // Defaults to a fixed 900x200 panel.
    this(new Dimension(900,200));
  }

  public BMDParamEntryPanel(Dimension dimension)
  {
    this.dimension = dimension;
    // Fixed size hints and a null layout. Children are positioned only in doLayout.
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

    // Common row height, the font height plus 2 px. It also sizes the checkbox.
    intLblHeight = getFontMetrics(FNT_LBL).getHeight() + 2;
    
    //lblStdExpParams
    lblStdExpParams = new JLabel();
    String strLblStdExpParams = NCaseUI.getTranslation("Standard Exposure Parameters") + " : ";
    // Caption width is estimated as the average glyph width times the character count, so it is
    // approximate for any translation.
    int intLblStdExpParamsLength = avWid * strLblStdExpParams.length();
    lblStdExpParams.setText(strLblStdExpParams);
    lblStdExpParams.setSize(intLblStdExpParamsLength, intLblHeight);
    lblStdExpParams.setFont(FNT_LBL);
    lblStdExpParams.setHorizontalAlignment(JLabel.RIGHT);
    lblStdExpParams.setForeground(Color.darkGray);

    //lblDAP
    lblDAP= new JLabel();
    String strLblDAP = NCaseUI.getTranslation("Dose Area Product") + " : ";
    int intLblDAPLength = avWid * strLblDAP.length();
    lblDAP.setText(strLblDAP);
    lblDAP.setSize(intLblDAPLength, intLblHeight);
    lblDAP.setFont(FNT_LBL);
    lblDAP.setHorizontalAlignment(JLabel.RIGHT);
    lblDAP.setForeground(Color.darkGray);

    //lblDAPUnits
    lblDAPUnits = new JLabel();
    // The units text goes through translation too, and its trailing space counts towards the
    // estimated width.
    String strLblDAPUnits = NCaseUI.getTranslation("cGy.cm^2 ");
    int intLblDAPUnitsLength = avWid * strLblDAPUnits.length();
    lblDAPUnits.setText(strLblDAPUnits);
    lblDAPUnits.setSize(intLblDAPUnitsLength, intLblHeight);
    lblDAPUnits.setFont(FNT_LBL);
    lblDAPUnits.setHorizontalAlignment(JLabel.LEFT);
    lblDAPUnits.setForeground(Color.darkGray);

    chkStdExpParams = new JCheckBox();
    chkStdExpParams.setSize(intLblHeight, intLblHeight);
    chkStdExpParams.setBackground(Color.white);
    // Starts ticked, which matches the comments area starting hidden.
    chkStdExpParams.setSelected(true);
    chkStdExpParams.setFocusable(false);
    // The panel itself handles the box's events.
    chkStdExpParams.addActionListener(this);

    txfDAP = new JTextField();
    // The field is 4 px taller than a row, and doLayout shifts it up 2 px so that it centres on
    // the caption.
    txfDAP.setSize(50, intLblHeight + 4);
    txfDAP.setFont(FNT_LBL);
    txfDAP.setForeground(Color.darkGray);
    
    txaComments = new JTextArea();
    txaComments.setSize(600,100);
    txaComments.setFont(FNT_LBL);
    txaComments.setForeground(Color.darkGray);
    txaComments.setVisible(false);    
    txaComments.setBorder(new LineBorder(Color.lightGray, 2));
    
    add(lblStdExpParams);
    add(chkStdExpParams);
    add(lblDAP);
    add(txfDAP);
    add(lblDAPUnits);
    add(txaComments);

  }

  
	/**
	 * Each component is placed relative to the one before. The DAP row starts at the checkbox's
	 * right edge, one row plus 5 px down. For example, with intLblHeight 17 the DAP row is at y
	 * 32, the comments area is at y 59, and the panel height is 169 when the comments are shown or
	 * 59 when they are hidden. The width is left unchanged.
	 */
	public void doLayout()
	{
  	lblStdExpParams.setLocation(10, 10);
  	chkStdExpParams.setLocation(lblStdExpParams.getLocation().x + lblStdExpParams.getSize().width, lblStdExpParams.getLocation().y);
  	lblDAP.setLocation(chkStdExpParams.getLocation().x + chkStdExpParams.getSize().width, lblStdExpParams.getLocation().y + lblStdExpParams.getSize().height + 5);
  	txfDAP.setLocation(lblDAP.getLocation().x + lblDAP.getSize().width, lblDAP.getLocation().y - 2);
  	lblDAPUnits.setLocation(txfDAP.getLocation().x + txfDAP.getSize().width + 5, txfDAP.getLocation().y + 2);
  	txaComments.setLocation(30, lblDAPUnits.getLocation().y + lblDAPUnits.getSize().height + 10);
  	int intHeight;
  	if (txaComments.isVisible()) {intHeight = txaComments.getLocation().y + txaComments.getSize().height + 10;} 
  	else {intHeight = lblDAPUnits.getLocation().y + lblDAPUnits.getSize().height + 10;}

  	setSize(getSize().width, intHeight);
	}

	
	/**
	 * Averages the widths that getWidths returns for the first 256 characters, dividing by length
	 * + 1 with integer division.
	 */
	private int getAverageFontWidthMetric(Font font)
	{
		int intResult = 0;
		
		Component comp = BMDParamEntryPanel.this;
		int[] intertMetrics = comp.getFontMetrics(font).getWidths();
		
		for (int i=0; i < intertMetrics.length; i++)
			intResult += intertMetrics[i];
		
		return intResult / (intertMetrics.length + 1);
	}


	/**
	 * Returns the names of the fields that still need input. An empty Vector means nothing is
	 * missing. Only the DAP field is checked, and whitespace counts as entered.
	 */
	protected Vector checkData()
	{
		//checks the information entered
		Vector vecResult = new Vector();
		String strCheck = txfDAP.getText();
		if (strCheck.equals("") || strCheck.equals(null)) vecResult.add("DAP Field");
		return vecResult;
	}
	
  /**
   * Builds the report lines, each ending in a newline. The DAP text is inserted as typed. For
   * example, with the box ticked and "12.5" entered the result is "Standard Exposure Parameters
   * were used. \n" followed by "Dose Area Product = 12.5 cGy.cm^2. \n". With the box cleared, a
   * comments heading and the comment text are added as well.
   */
  public Vector getBMDParams()
	{
  	//get the input information
  	Vector vecRes = new Vector();
  	String strRes = "";  	
  	
  	//standard exposure params
  	if (chkStdExpParams.isSelected())
  	{
  		vecRes.addElement("Standard Exposure Parameters were used. \n");
  		strRes = "Dose Area Product = " + txfDAP.getText() + " cGy.cm^2. \n";
  		vecRes.addElement(strRes);
  	}
  	else
  	{
  		//non-standard exposure params
  		vecRes.addElement("Non Standard Exposure Parameters were used. \n");
  		strRes = "Dose Area Product = " + txfDAP.getText() + " cGy.cm^2. \n";
  		vecRes.addElement(strRes);
  		vecRes.addElement("\nRADIOGRAPHIC COMMENTS. \n");
  		strRes = txaComments.getText();
  		vecRes.addElement(strRes + "\n");
  	}
  	
    return vecRes;
	}

	
	public void actionPerformed(ActionEvent e)
	{
		// Keeps the comments area visible exactly when the box is cleared. The panel height
		// changes only on the next doLayout.
		if (e.getSource().equals(chkStdExpParams))
		{
			if (chkStdExpParams.isSelected()) 
				txaComments.setVisible(false); 
			else 
				txaComments.setVisible(true);
		}
	}
}
