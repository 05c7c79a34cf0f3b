/*
 * Provides a fixed-size, white form for entering exposure and rejection details and a radiographic
 * comment, and turns those entries into validation messages or report lines. The standard-exposure
 * checkbox switches between the DAP and image-count fields and a NonSEPCRPanel for accepted
 * images. The no-rejects checkbox hides or shows a second NonSEPCRPanel, and choosing the
 * abnormality radio button shows a comment area. Because the layout is null, setupPanel sizes each
 * component once from font metrics, and doLayout chains positions off earlier components, reading
 * current visibility to pick the vertical flow and finally the panel's own height. checkData and
 * getCRParams read the same widgets, so the checkbox and radio states decide which fields are
 * validated and which text is reported.
 */
package ncase.forms.postproc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import ncase.tree.QueryListModel;
import ncase.util.NCaseUI;

public class CRParamEntryPanel extends JPanel implements ActionListener, ItemListener
{
    /**
     * Applied as current, preferred, minimum and maximum size, so a layout manager that honours
     * these hints keeps the panel at this size.
     */
    private Dimension dimension;
    /**
     * Shared by every instance and used both to draw labels and to measure them, so changing it
     * changes label widths too.
     */
    private static Font FNT_LBL = new Font("Arial",Font.BOLD,12);
    
    /**
     * Average character width in pixels; label widths are estimated as this times the character
     * count rather than measured from the actual string.
     */
    private int avWid;
    /**
     * Font line height plus 2 px; serves as the height of labels and radio buttons and as the side
     * of the square checkboxes.
     */
    private int intLblHeight;
    
    private JLabel lblStdExpParams;
    private JLabel lblDAP, lblDAPUnits;
    private JLabel lblImgsRec;
    private JLabel lblImgsRej;
    private JLabel lblRadNotes;
    
    private JCheckBox chkStdExpParams;
    private JCheckBox chkNoRej;
    
    private JTextField txfDAP;
    private JTextField txfNumIm;
    
    private JRadioButton rdoNoCom;
    private JRadioButton rdoNoAbnSus;
    private JRadioButton rdoAbnSus;
    private ButtonGroup btnGroupCom;
    
    private JTextArea txaComments;
    
    /**
     * The accepted-images panel is shown only when standard exposure is unchecked; the
     * rejected-images panel is shown only when no-rejects is unchecked.
     */
    private NonSEPCRPanel nonSepCRImages;
    private NonSEPCRPanel nonSepCRRejects;
    
    /**
     * Handed to the rejected-images panel as its rejection-reason choices; the first entry is an
     * empty string.
     */
    private String[] strRejReasons = 
        {"",
         "Positioning Error",
         "Exposure",
         "Patient Movement",
         "Artefact",
         "Technical Fault"};
        
    public CRParamEntryPanel()
    {
        this(new Dimension(900, 200));
    }
    
    public CRParamEntryPanel(Dimension dim)
    {
        super();
        
        this.dimension = dim;
        
        setSize(this.dimension);
        setPreferredSize(this.dimension);
		setMaximumSize(this.dimension);
		setMinimumSize(this.dimension);
        
		// With a null layout nothing is positioned automatically; doLayout below is the only place
		// component locations are set.
		setLayout(null);
        
        setupPanel();
    }
    
    /* Create and add the components */
    private void setupPanel()
    {
        setBackground(Color.white);
        
        // Must be computed before any label is sized, because every label width below is derived
        // from it.
        avWid = getAverageFontWidthMetric(FNT_LBL);
        intLblHeight = getFontMetrics(FNT_LBL).getHeight() + 2;
        
        lblStdExpParams = new JLabel();
		String strStdExpParams = new StringBuffer()
        .append(NCaseUI.getTranslation("Standard Exposure Parameters")).append(" : ").toString();
        int intStdExpParamsLen = avWid*strStdExpParams.length();
		lblStdExpParams.setText(strStdExpParams);
        lblStdExpParams.setSize(intStdExpParamsLen, intLblHeight);
        lblStdExpParams.setFont(FNT_LBL);
        // Right alignment lets doLayout place a label so that its right edge meets the control
        // column, keeping the text flush against the control.
        lblStdExpParams.setHorizontalAlignment(SwingConstants.RIGHT);
        lblStdExpParams.setForeground(Color.darkGray);
        
        lblDAP = new JLabel();
		String strDAP = new StringBuffer()
        .append(NCaseUI.getTranslation("Dose Area Product")).append(" : ").toString();
        // Width follows the translated text's length, e.g. "Dose Area Product : " has 20
        // characters, so with avWid 7 the label is 140 px wide.
        int intDAPLen = avWid*strDAP.length();
		lblDAP.setText(strDAP);
        lblDAP.setSize(intDAPLen, intLblHeight);
        lblDAP.setFont(FNT_LBL);
        lblDAP.setHorizontalAlignment(SwingConstants.RIGHT);
        lblDAP.setForeground(Color.darkGray);
        
        lblDAPUnits = new JLabel();
		String strDAPUnits = NCaseUI.getTranslation("cGy.cm^2 ");
        int intDAPUnitsLen = avWid*strDAPUnits.length();
		lblDAPUnits.setText(strDAPUnits);
        lblDAPUnits.setSize(intDAPUnitsLen, intLblHeight);
        lblDAPUnits.setFont(FNT_LBL);
        lblDAPUnits.setHorizontalAlignment(SwingConstants.LEFT);
        lblDAPUnits.setForeground(Color.darkGray);
        
        lblImgsRec = new JLabel();
		String strImgsRec = new StringBuffer()
        .append(NCaseUI.getTranslation("Number of images sent for reporting")).append(" : ").toString();
        int intImgsRecLen = avWid*strImgsRec.length();
		lblImgsRec.setText(strImgsRec);
        lblImgsRec.setSize(intImgsRecLen, intLblHeight);
        lblImgsRec.setFont(FNT_LBL);
        lblImgsRec.setHorizontalAlignment(SwingConstants.RIGHT);
        lblImgsRec.setForeground(Color.darkGray);
        
        lblImgsRej = new JLabel();
		String strImgsRej = new StringBuffer()
        .append(NCaseUI.getTranslation("No images were rejected")).append(" : ").toString();
        int intImgsRejLen = avWid*strImgsRej.length();
		lblImgsRej.setText(strImgsRej);
        lblImgsRej.setSize(intImgsRejLen, intLblHeight);
        lblImgsRej.setFont(FNT_LBL);
        lblImgsRej.setHorizontalAlignment(SwingConstants.RIGHT);
        lblImgsRej.setForeground(Color.darkGray);
        
        lblRadNotes = new JLabel();
		String strRadNotes = new StringBuffer()
        .append(NCaseUI.getTranslation("Radiographic Notes (Red Dot)")).append(" : ").toString();
        int intRadNotesLen = avWid*strRadNotes.length();
		lblRadNotes.setText(strRadNotes);
        lblRadNotes.setSize(intRadNotesLen, intLblHeight);
        lblRadNotes.setFont(FNT_LBL);
        lblRadNotes.setHorizontalAlignment(SwingConstants.RIGHT);
        lblRadNotes.setForeground(Color.darkGray);
        
        chkStdExpParams = new JCheckBox();
        chkStdExpParams.setSize(intLblHeight,intLblHeight);
        chkStdExpParams.setBackground (Color.white);
        // Starts selected, so the form opens in standard-exposure mode with the accepted-images
        // panel hidden.
        chkStdExpParams.setSelected(true);
        chkStdExpParams.setFocusable(false);
        chkStdExpParams.addActionListener(this);
        
        chkNoRej = new JCheckBox();
        chkNoRej.setSize(intLblHeight,intLblHeight);
        chkNoRej.setBackground (Color.white);
        // Starts selected, so the rejected-images panel begins hidden and the report says no
        // images were rejected.
        chkNoRej.setSelected(true);
        chkNoRej.setFocusable(false);
        chkNoRej.addActionListener(this);
        
        txfDAP = new JTextField();
        // Text fields are 4 px taller than labels; doLayout raises each field 2 px so it sits
        // centred on its label's row.
        txfDAP.setSize(50,intLblHeight+4);
        txfDAP.setFont(FNT_LBL);
        txfDAP.setForeground(Color.darkGray);
        
        txfNumIm = new JTextField();
        txfNumIm.setSize(50,intLblHeight+4);
        txfNumIm.setFont(FNT_LBL);
        txfNumIm.setForeground(Color.darkGray);
        
        /* Accepted images params component */
        nonSepCRImages = new NonSEPCRPanel();
        // Hidden to match the initial checked state of chkStdExpParams; actionPerformed keeps
        // these two in step afterwards.
        nonSepCRImages.setVisible(false);
        nonSepCRImages.setTitle("Accepted Images");
        nonSepCRImages.setComment(false);

        /* Rejected Images params component */
        nonSepCRRejects = new NonSEPCRPanel();
        nonSepCRRejects.setVisible(false);
        nonSepCRRejects.setTitle("Rejected Images");
        nonSepCRRejects.useSEP(chkStdExpParams.isSelected());
        // Only the rejected panel gets a comment field with reason choices; the accepted panel has
        // setComment(false).
        nonSepCRRejects.setComment(true);
        nonSepCRRejects.setCommentTitle("Rejection Reason");
        nonSepCRRejects.setCommentFields(strRejReasons);
        
        rdoNoCom = new JRadioButton();
        String strNoCom = NCaseUI.getTranslation("No Comment");
        int intNoComLen = avWid*strNoCom.length();
        rdoNoCom.setText(strNoCom);
        // The extra 30 px leaves room for the radio indicator drawn beside the text.
        rdoNoCom.setSize(intNoComLen+30,intLblHeight);
        rdoNoCom.setFont(FNT_LBL);
        rdoNoCom.setHorizontalTextPosition(JRadioButton.RIGHT);
        rdoNoCom.setHorizontalAlignment(JRadioButton.LEFT);
        rdoNoCom.setBackground(Color.white);
        rdoNoCom.setForeground(Color.darkGray);
        // Starting with this button selected means the group begins with exactly one choice made.
        rdoNoCom.setSelected(true);
        rdoNoCom.setFocusable(false);
        
        rdoNoAbnSus = new JRadioButton();
        String strNoAbnSus = NCaseUI.getTranslation("No Abnormality Suspected");
        int intNoAbnSusLen = avWid*strNoAbnSus.length();
        rdoNoAbnSus.setText(strNoAbnSus);
        rdoNoAbnSus.setSize(intNoAbnSusLen+30,intLblHeight);
        rdoNoAbnSus.setFont(FNT_LBL);
        rdoNoAbnSus.setHorizontalTextPosition(JRadioButton.RIGHT);
        rdoNoAbnSus.setHorizontalAlignment(JRadioButton.LEFT);
        rdoNoAbnSus.setBackground(Color.white);
        rdoNoAbnSus.setForeground(Color.darkGray);
        rdoNoAbnSus.setFocusable(false);
        
        rdoAbnSus = new JRadioButton();
        String strAbnSus = NCaseUI.getTranslation("Abnormality Suspected");
        int intAbnSusLen = avWid*strAbnSus.length();
        rdoAbnSus.setText(strAbnSus);
        rdoAbnSus.setSize(intAbnSusLen+30,intLblHeight);
        rdoAbnSus.setFont(FNT_LBL);
        rdoAbnSus.setHorizontalTextPosition(JRadioButton.RIGHT);
        rdoAbnSus.setHorizontalAlignment(JRadioButton.LEFT);
        rdoAbnSus.setBackground(Color.white);
        rdoAbnSus.setForeground(Color.darkGray);
        // Only this button needs a listener: choosing either other button deselects it and fires a
        // DESELECTED event here, which hides the comment area.
        rdoAbnSus.addItemListener(this);
        rdoAbnSus.setFocusable(false);
        
        btnGroupCom = new ButtonGroup();
        btnGroupCom.add(rdoNoCom);
        btnGroupCom.add(rdoNoAbnSus);
        // The group makes the three comment choices mutually exclusive, which getCRParams relies
        // on to emit a single comment line.
        btnGroupCom.add(rdoAbnSus);
        
        txaComments = new JTextArea();
        txaComments.setSize(600,100);
        txaComments.setFont(FNT_LBL);
        txaComments.setForeground(Color.darkGray);
        // Hidden until rdoAbnSus is selected; see itemStateChanged.
        txaComments.setVisible(false);
        txaComments.setBorder (new LineBorder (Color.lightGray, 2));
        
        add(lblStdExpParams);
        add(chkStdExpParams);
        
        add(lblDAP);
        add(txfDAP);
        add(lblDAPUnits);
        
        add(lblImgsRec);
        add(txfNumIm);
        
        add(lblImgsRej);
        add(chkNoRej);
        
        add(lblRadNotes);
        add(rdoNoCom);
        add(rdoNoAbnSus);
        add(rdoAbnSus);
        add(txaComments);
        
        add(nonSepCRImages);
        add(nonSepCRRejects);
    }
    
    /**
     * Positions cascade off the first row: the checkbox's x (first label's right edge) acts as a
     * shared column where later labels end and controls start. E.g. label at x=10 with width 280
     * puts the checkbox at x=290. Visibility toggles made by the listeners change positions only
     * when this method next runs.
     */
    public void doLayout()
    {
        Dimension dim = getSize();
        
        lblStdExpParams.setLocation (10, 10);
        chkStdExpParams.setLocation (lblStdExpParams.getLocation().x +
                                     lblStdExpParams.getSize().width,
                                     lblStdExpParams.getLocation().y);
        
        // The DAP label starts just right of the checkbox rather than ending at the column, so the
        // DAP row is indented under it.
        lblDAP.setLocation (chkStdExpParams.getLocation().x + 
                            chkStdExpParams.getSize().width,
                            lblStdExpParams.getLocation().y + 
                            lblStdExpParams.getSize().height + 5);
        txfDAP.setLocation (lblDAP.getLocation().x + lblDAP.getSize().width,
                            lblDAP.getLocation().y - 2);
        lblDAPUnits.setLocation (txfDAP.getLocation().x + txfDAP.getSize().width + 5,
                                 txfDAP.getLocation().y + 2);
        
        // Aligns this label's right edge with txfDAP's left edge so txfNumIm sits directly under
        // txfDAP.
        lblImgsRec.setLocation (txfDAP.getLocation().x - lblImgsRec.getSize().width,
                                txfDAP.getLocation().y + txfDAP.getSize().height + 5);
        txfNumIm.setLocation (lblImgsRec.getLocation().x + lblImgsRec.getSize().width,
                              lblImgsRec.getLocation().y - 2);
        
        /* Image details if not using standard exposure */
        nonSepCRImages.setBounds (10, 
                                  lblStdExpParams.getLocation().y + 
                                  lblStdExpParams.getSize().height + 5,
                                  dim.width - 20,
                                  nonSepCRImages.getPreferredSize().height);
        // Called directly so the sub-panel arranges its children for the new bounds in this same
        // pass.
        nonSepCRImages.doLayout();
        
        // In standard mode the no-rejects row follows the image-count row; otherwise it follows
        // the accepted-images panel.
        if (chkStdExpParams.isSelected())
        lblImgsRej.setLocation (chkStdExpParams.getLocation().x-lblImgsRej.getSize().width,
                                lblImgsRec.getLocation().y + lblImgsRec.getSize().height + 5);
        else
        lblImgsRej.setLocation (chkStdExpParams.getLocation().x-lblImgsRej.getSize().width,
                                nonSepCRImages.getLocation().y + nonSepCRImages.getSize().height + 5);
        chkNoRej.setLocation (lblImgsRej.getLocation().x + lblImgsRej.getSize().width,
                              lblImgsRej.getLocation().y);
        
        nonSepCRRejects.setBounds (10, 
                                   lblImgsRej.getLocation().y + lblImgsRej.getSize().height + 5,
                                   dim.width - 20,
                                   nonSepCRRejects.getPreferredSize().height);
        nonSepCRRejects.doLayout();
        
        // A visible rejected panel pushes the notes row below it with a 10 px gap; otherwise the
        // notes row follows the no-rejects row by 5 px.
        if (nonSepCRRejects.isVisible())
        lblRadNotes.setLocation (chkStdExpParams.getLocation().x - lblRadNotes.getSize().width,
                                 nonSepCRRejects.getLocation().y + nonSepCRRejects.getSize().height + 10);
        else
        lblRadNotes.setLocation (chkStdExpParams.getLocation().x - lblRadNotes.getSize().width,
                                 lblImgsRej.getLocation().y + lblImgsRej.getSize().height + 5);
        
        // The three radio buttons stack in the control column, starting level with the notes
        // label, 2 px apart.
        rdoNoCom.setLocation (chkStdExpParams.getLocation().x, lblRadNotes.getLocation().y);
        rdoNoAbnSus.setLocation(chkStdExpParams.getLocation().x,
                                rdoNoCom.getLocation().y + rdoNoCom.getSize().height + 2);
        rdoAbnSus.setLocation (chkStdExpParams.getLocation().x,
                               rdoNoAbnSus.getLocation().y +rdoNoAbnSus.getSize().height + 2);
        txaComments.setLocation (30, rdoAbnSus.getLocation().y + rdoAbnSus.getSize().height + 10);
        
        // Height covers the comment area only when it is visible, so the panel shrinks when the
        // area is hidden.
        int height;
        if (txaComments.isVisible()) 
        height = txaComments.getLocation().y + txaComments.getSize().height + 10;
        else
        height = rdoAbnSus.getLocation().y + rdoAbnSus.getSize().height + 10;
        
        // Only the height changes; the width and the preferred size set in the constructor stay as
        // they were.
        setSize (getSize().width, height);
    }
    
    public void setProjections (QueryListModel qlm)
    {
       // The same model goes to both sub-panels.
       nonSepCRImages.setProjections (qlm); 
       nonSepCRRejects.setProjections (qlm);
    }
    
    /* Check the validity of data */
    protected Vector checkData()
    {
        Vector v = new Vector();
        
        // The DAP and image-count fields are checked only in standard mode, when they are the
        // visible inputs.
        if (chkStdExpParams.isSelected())
        {
            String strDAP = txfDAP.getText();
            if (strDAP.equals("") || strDAP.equals(null))
            v.add("DAP Field");
            
            String strNumIm = txfNumIm.getText();
            if (strNumIm.equals("") || strNumIm.equals(null))
            v.add("Number of images for reporting");
        }
        else
        {
            Vector v1 = nonSepCRImages.checkData();
            if (v1.size()>0)
            {
             v.add(" ");
             v.add("ACCEPTED IMAGES");
            }
            for (int i=0; i<v1.size();i++)
            v.add(v1.elementAt(i));
        }
        
        if (!chkNoRej.isSelected())
        {
            Vector v2 = nonSepCRRejects.checkData();
            if (v2.size()>0)
            {
               v.add(" ");
               v.add("REJECTED IMAGES");
            }
            for (int i=0; i<v2.size();i++)
            v.add(v2.elementAt(i));
        }
        
        // A comment is required only when an abnormality is suspected; the other two choices need
        // no text.
        if (rdoAbnSus.isSelected())
        {
            String strRadCom = txaComments.getText();
            if (strRadCom.equals("") || strRadCom.equals(null))
            {
                v.add(" ");
                v.add("COMMENTS");
                v.add("Radiographic Comment");
            }
        }
        
        return v;
    }
    
    /* Get the CR params strings to add to the report */
    public Vector getCRParams()
    {
        Vector vCR = new Vector();
        
        vCR.addElement ("\nACCEPTED IMAGES. \n");
        
        if (chkStdExpParams.isSelected())
        {
            vCR.addElement ("Standard Exposure Parameters were used. \n");
            vCR.addElement ("Dose Area Product = "+txfDAP.getText()+" cGy.cm^2. \n");
            vCR.addElement (txfNumIm.getText()+" Images were sent for reporting. \n");
        }
        else
        {
            vCR.addElement ("Non Standard Exposure Parameters were used. \n");
            Vector vI = nonSepCRImages.getParams();
            for (int i=0; i<vI.size();i++)
            vCR.addElement (vI.elementAt(i));
        }
        
        vCR.addElement ("\n\nREJECTED IMAGES. \n");
        if (chkNoRej.isSelected())
        vCR.addElement ("No images were rejected. \n");
        else
        {
            Vector vII = nonSepCRRejects.getParams();
            for (int i=0; i<vII.size();i++)
            vCR.addElement (vII.elementAt(i));
        }
        
        vCR.addElement ("\nRADIOGRAPHIC COMMENTS. \n");
        // The button group lets at most one of these three checks add a line.
        if (rdoNoCom.isSelected())
        vCR.addElement ("No comment. \n");
        if (rdoNoAbnSus.isSelected())
        vCR.addElement ("No abnormality is suspected. \n");
        if (rdoAbnSus.isSelected())
        vCR.addElement (txaComments.getText()+"\n");
        
        return vCR;
    }
    
    
    /* Get the average font width, used to size the labels since they are
    positioned manually */
    private int getAverageFontWidthMetric (Font f)
    {
        int avg = 0;
        FontMetrics fm = getFontMetrics (f);
        int[] intWidths = fm.getWidths();
        for (int i = 0; i < intWidths.length; i ++)
        avg += intWidths[i];
        return (avg/(intWidths.length + 1));
    }
    
    /* Listen to the events of all check boxes */
    public void actionPerformed (ActionEvent ae)
    {
        Object src = ae.getSource();
        
        if (src.equals(chkStdExpParams))
        {
            nonSepCRImages.setVisible (!chkStdExpParams.isSelected());
            nonSepCRImages.useSEP (chkStdExpParams.isSelected());
            nonSepCRRejects.useSEP (chkStdExpParams.isSelected());
            lblDAP.setVisible(chkStdExpParams.isSelected());
            txfDAP.setVisible(chkStdExpParams.isSelected());
            lblDAPUnits.setVisible(chkStdExpParams.isSelected());
            lblImgsRec.setVisible(chkStdExpParams.isSelected());
            txfNumIm.setVisible(chkStdExpParams.isSelected());
        }
        else if (src.equals(chkNoRej))
        {
            nonSepCRRejects.setVisible (!chkNoRej.isSelected());
        }
    }
    
    /* If radio button state changed */
    public void itemStateChanged (ItemEvent ie)
    {
        if (ie.getSource().equals (rdoAbnSus))
        {
            if (ie.getStateChange() == ItemEvent.SELECTED)
            txaComments.setVisible (true);
            else
            txaComments.setVisible (false);
        }
    }
        
}
