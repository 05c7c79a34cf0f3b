/*
 * Lays out a radiography exposure form: a title, a header row of column labels, and one or more
 * CRFields rows. Each row holds an editable projection combo, value text fields, add and remove
 * icons and an optional comment combo. The header labels fix the column positions, and each row's
 * doLayout copies the x and width of its owner's labels, so the panel places the labels first and
 * then lays out the rows. Clicking the icons on the last row appends a row or drops the last one.
 * useSEP and the static RECORD_* flags decide which value columns show, and checkData and
 * getParams read only the visible fields.
 */
package ncase.forms.postproc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import ncase.tree.QueryListModel;
import ncase.tree.Thumbnail;
import ncase.util.ListFields;
import ncase.util.Modality;
import ncase.util.NCaseUI;

/*
 * This class is used to display non-separated Projection 
 * CR Radiography input fields.
 */
public class NonSEPCRPanel extends JPanel implements MouseListener {

  private static Font FNT_TTL = new Font("Arial", Font.BOLD|Font.ITALIC, 14);
  private static Font FNT_LBL = new Font("Arial", Font.BOLD, 12);
  
  private JLabel lblTitle;
  private JLabel lblProj;
  private JLabel lblKVp;
  private JLabel lblMAs;
  private JLabel lblMA;
  private JLabel lblTime;
  private JLabel lblDAP;
  private JLabel lblDose;
  
  private Vector vctFields;
  
  /**
   * These flags are read once, when the class initialises, and every panel shares them. They
   * matter only while USE_SEP is false. By default kVp, mAs and DAP are shown, and mA, time and
   * dose are hidden.
   */
  private static boolean RECORD_KVP = NCaseUI.getBoolean("PostProcessing.recordKVp", true);
  private static boolean RECORD_MAS = NCaseUI.getBoolean("PostProcessing.recordMAs", true);
  private static boolean RECORD_MA = NCaseUI.getBoolean("PostProcessing.recordMA", false);
  private static boolean RECORD_TIME = NCaseUI.getBoolean("PostProcessing.recordTime", false);
  private static boolean RECORD_DOSE = NCaseUI.getBoolean("PostProcessing.recordDose", false);
  private static boolean RECORD_DAP = NCaseUI.getBoolean("PostProcessing.recordDAP", true);
  /**
   * Per instance, so calling useSEP on one panel changes the mode that addFieldSet applies to new
   * rows of that panel only.
   */
  private boolean USE_SEP = false; 
  /**
   * Controls the comment line's visibility on new rows, and whether checkData and getParams
   * include the comment.
   */
  private boolean hasComment = false;
  /**
   * Static, so setCommentTitle on any panel changes the title that every panel later gives to its
   * new rows.
   */
  private static String COM_TTL = NCaseUI.getTranslation("Comments");
  /**
   * Stays null until setProjections runs; addFieldSet then uses it to fill the projection combo of
   * each new row.
   */
  private QueryListModel series;
  
  /**
   * addFieldSet runs before the header labels are added, and useSEP(true) runs last. A new panel
   * therefore shows only the projection and icon controls until useSEP(false) is called.
   */
  public NonSEPCRPanel() {
    setLayout(null);
    setBackground(Color.white);

    Dimension dLbl = new Dimension(200, 20);
    Dimension dTxf = new Dimension(120, 20);

    lblTitle = new JLabel();
    lblTitle.setFont(FNT_TTL);
    lblTitle.setForeground(Color.darkGray);

    lblProj = new JLabel();
    String str = NCaseUI.getTranslation("Projection") + " : ";
    lblProj.setPreferredSize(dLbl);
    lblProj.setText(str);
    lblProj.setFont(FNT_LBL);
    lblProj.setForeground(Color.darkGray);

    lblKVp = new JLabel();
    lblKVp.setPreferredSize(dTxf);
    str = NCaseUI.getTranslation("kVp");
    lblKVp.setText(str);
    lblKVp.setFont(FNT_LBL);
    lblKVp.setForeground(Color.darkGray);

    lblMAs = new JLabel();
    lblMAs.setPreferredSize(dTxf);
    str = NCaseUI.getTranslation("mAs");
    lblMAs.setText(str);
    lblMAs.setFont(FNT_LBL);
    lblMAs.setForeground(Color.darkGray);

    lblMA = new JLabel();
    lblMA.setPreferredSize(dTxf);
    str = NCaseUI.getTranslation("mA");
    lblMA.setText(str);
    lblMA.setFont(FNT_LBL);
    lblMA.setForeground(Color.darkGray);

    lblTime = new JLabel();
    lblTime.setPreferredSize(dTxf);
    str = NCaseUI.getTranslation("Time (s) ");
    lblTime.setText(str);
    lblTime.setFont(FNT_LBL);
    lblTime.setForeground(Color.darkGray);

    lblDose = new JLabel();
    lblDose.setPreferredSize(dTxf);
    str = NCaseUI.getTranslation("Dose") + " (mSv) ";
    lblDose.setText(str);
    lblDose.setFont(FNT_LBL);
    lblDose.setForeground(Color.darkGray);

    lblDAP = new JLabel();
    lblDAP.setPreferredSize(dLbl);
    str = NCaseUI.getTranslation("DAP") + " (cGy.cm^2) ";
    lblDAP.setText(str);
    lblDAP.setFont(FNT_LBL);
    lblDAP.setForeground(Color.darkGray);
    
    vctFields = new Vector();
    addFieldSet();

    add(lblTitle);
    add(lblProj);
    add(lblKVp);
    add(lblMAs);
    add(lblMA);
    add(lblTime);
    add(lblDAP);
    add(lblDose);
    
    useSEP(true);
  }

  /**
   * A row's preferred height grows by its comment combo's height plus 10 while the combo is
   * visible, so the next layout gives every row room for the comment line.
   */
  public void setComment(boolean comment) {
    hasComment = comment;
    for (int i = 0; i < vctFields.size(); i++) {
      ((CRFields)vctFields.elementAt(i)).lblComment.setVisible(comment);
      ((CRFields)vctFields.elementAt(i)).cboComments.setVisible(comment);
    }
  }

  /**
   * Each row's label gets the translated text followed by " : ". addFieldSet passes the stored
   * title back through here so that new rows match.
   */
  public void setCommentTitle(String comment) {
    COM_TTL = NCaseUI.getTranslation(comment);
    for (int i = 0; i < vctFields.size(); i++) {
      ((CRFields)vctFields.elementAt(i)).lblComment.setText(COM_TTL + " : ");
    }
  }

  /**
   * Items are appended to the rows that exist at the time of the call. Rows added later with the
   * add icon do not receive them, and calling this again appends the items a second time.
   */
  public void setCommentFields(String[] sFields) {
    String[] sCFields = sFields;
    for (int i = 0; i < vctFields.size(); i++) {
      CRFields f = (CRFields)vctFields.elementAt(i);
      for (int j = 0; j < sCFields.length; j++) {
        f.cboComments.addItem(sCFields[j]);
      }
    }
  }

  /**
   * Fixes the label at 220 pixels wide and at one line of the title font plus 2 pixels tall.
   */
  public void setTitle(String s) {
    s = NCaseUI.getTranslation(s);
    int newWidth = 220;
    lblTitle.setText(s);
    lblTitle.setSize(newWidth, getFontMetrics(FNT_TTL).getHeight() + 2);
  }

  /**
   * In SEP mode (true) every value column label is hidden, leaving projection, icons and comment.
   * Otherwise each column follows its RECORD_* flag. Each row's setVis applies the same rule, so
   * the headers and inputs stay matched.
   */
  public void useSEP(boolean val) {
    USE_SEP = val;
    if (val == false) {
      lblKVp.setVisible(RECORD_KVP);
      lblMAs.setVisible(RECORD_MAS);
      lblMA.setVisible(RECORD_MA);
      lblTime.setVisible(RECORD_TIME);
      lblDose.setVisible(RECORD_DOSE);
      lblDAP.setVisible(RECORD_DAP);
    } else {
      lblKVp.setVisible(!val);
      lblMAs.setVisible(!val);
      lblMA.setVisible(!val);
      lblTime.setVisible(!val);
      lblDose.setVisible(!val);
      lblDAP.setVisible(!val);
    }
    for (int i = 0; i < vctFields.size(); i++) {
      ((CRFields)vctFields.elementAt(i)).setVis(val);
    }
  }

  /**
   * Worked example with the default flags: the title sits at (10,5), and lblProj starts at x 10
   * with width 200. kVp then goes to x 210 and mAs to x 330. The hidden mA, Time and Dose labels
   * all sit at x 450, and DAP also sits at x 450.
   */
  public void doLayout() {
    Dimension pref;
    int totalHeight = 5;
    int totalWidth = 10;

    // Layout the Title components
    pref = lblTitle.getPreferredSize();
    lblTitle.setBounds(totalWidth, totalHeight, pref.width, pref.height);
    totalHeight += pref.height + 5;

    // Layout the Projection label
    pref = lblProj.getPreferredSize();
    lblProj.setBounds(totalWidth, totalHeight, pref.width, pref.height);
    totalWidth += pref.width;
    // Prepare to layout the components
    totalHeight += pref.height;
    pref = lblKVp.getPreferredSize();
    lblKVp.setBounds(totalWidth, totalHeight - pref.height, pref.width,
            pref.height);
    // A hidden label still gets bounds at the current x but does not advance it, so the visible
    // columns pack to the left with no gaps.
    if (lblKVp.isVisible()) {
      totalWidth += pref.width;
    }
    pref = lblMAs.getPreferredSize();
    lblMAs.setBounds(totalWidth, totalHeight - pref.height, pref.width,
            pref.height);
    if (lblMAs.isVisible()) {
      totalWidth += pref.width;
    }
    pref = lblMA.getPreferredSize();
    lblMA.setBounds(totalWidth, totalHeight - pref.height, pref.width,
            pref.height);
    if (lblMA.isVisible()) {
      totalWidth += pref.width;
    }
    pref = lblTime.getPreferredSize();
    lblTime.setBounds(totalWidth, totalHeight - pref.height, pref.width,
            pref.height);
    if (lblTime.isVisible()) {
      totalWidth += pref.width;
    }
    
    pref = lblDose.getPreferredSize();
    lblDose.setBounds(totalWidth, totalHeight - pref.height, pref.width,
            pref.height);
    if (lblDose.isVisible()) {
      totalWidth += pref.width;
    }
    
    // DAP is the last column, so its width is not added. Each row works out its own right edge for
    // the icons.
    pref = lblDAP.getPreferredSize();
    lblDAP.setBounds(totalWidth, totalHeight - pref.height, pref.width, 
            pref.height);

    Dimension size = getSize();

    // Each row spans the full panel width, with a 4 pixel gap below it. cf.doLayout runs after
    // setBounds because the row reads its own size and the header positions just set above.
    for (int i = 0; i < vctFields.size(); i++) {
      CRFields cf = (CRFields)vctFields.elementAt(i);
      pref = cf.getPreferredSize();
      cf.setBounds(0, totalHeight, size.width, pref.height);
      cf.doLayout();
      totalHeight += pref.height + 4;
    }
  }

  /**
   * The width is fixed at 600. The height is 20 plus the title and projection label heights, plus
   * each row's preferred height and 4 pixels per row.
   */
  public Dimension getPreferredSize() {
    Dimension d = new Dimension(600, 20);

    d.height += lblTitle.getPreferredSize().height;
    d.height += lblProj.getPreferredSize().height;

    for (int i = 0; i < vctFields.size(); i++) {
      CRFields f = (CRFields)vctFields.elementAt(i);
      d.height += f.getPreferredSize().height + 4;
    }
    return d;
  }

  private void removeFieldSet() {
    // Always keep at least one field set
    if (vctFields.size() <= 1) {
      return;
    }
    remove((CRFields)vctFields.elementAt(vctFields.size() - 1));
    vctFields.removeElementAt(vctFields.size() - 1);
    CRFields f = (CRFields)vctFields.elementAt(vctFields.size() - 1);
    f.setAddIcon(NCaseUI.getIcon("on.gif"));
    f.lblAddIcon.addMouseListener(this);
    f.setRemIcon(NCaseUI.getIcon("off.gif"));
    f.lblRemIcon.addMouseListener(this);
        
    f.repaint();
    repaint();
  }

  /**
   * When series is set, the new row's projection combo is filled with the Series Description of
   * every series in order. It does not use the isPrimary filter or the null check that
   * setProjections applies.
   */
  private void addFieldSet() {
    CRFields f = new CRFields(this);
    f.setAddIcon(NCaseUI.getIcon("on.gif"));
    f.lblAddIcon.addMouseListener(this);
    f.setRemIcon(NCaseUI.getIcon("off.gif"));
    f.lblRemIcon.addMouseListener(this);
    
    if(series != null) {
      ListFields df = series.getFields();
      for(int i=0; i<series.size(); i++) {
        String serID = (String)series.elementAt(i);
        f.cboProj.addItem(df.getFieldValue(serID, "Series Description"));
      }
    }
    
    add(f);
    vctFields.addElement(f);

    // Earlier rows lose their icon images. Their labels stay in place, but mouseClicked only
    // compares against the last row's labels, so clicks on them do nothing.
    for (int i = 0; i < vctFields.size() - 1; i++) {
      f = (CRFields)vctFields.elementAt(i);
      f.setAddIcon(null);
      f.setRemIcon(null);
      f.removeMouseListener(this);
    }
    // These are reapplied to all rows so that the new row matches the current mode, comment title
    // and comment visibility.
    useSEP(USE_SEP);
    setCommentTitle(COM_TTL);
    setComment(hasComment);
  }

  /**
   * The event source is compared with the labels of whichever row is last when the click happens.
   * After addFieldSet, f still refers to the previous last row, so the second test cannot match
   * the add label that was clicked.
   */
  public void mouseClicked(MouseEvent e) {
    CRFields f = (CRFields)vctFields.elementAt(vctFields.size() - 1);
    if (e.getSource().equals(f.lblAddIcon)) {
      addFieldSet();
    }

    if (e.getSource().equals(f.lblRemIcon)) {
      removeFieldSet();
    }
  }

  /**
   * Shows a hand cursor only over the last row's icons; mouseExited restores the default cursor
   * for the same two labels.
   */
  public void mouseEntered(MouseEvent e) {
    CRFields f = (CRFields)vctFields.elementAt(vctFields.size() - 1);
    if (e.getSource().equals(f.lblAddIcon)
            || e.getSource().equals(f.lblRemIcon)) {
      setCursor(new Cursor(Cursor.HAND_CURSOR));
    }
  }

  public void mouseExited(MouseEvent e) {
    CRFields f = (CRFields)vctFields.elementAt(vctFields.size() - 1);
    if (e.getSource().equals(f.lblAddIcon)
            || e.getSource().equals(f.lblRemIcon)) {
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
  }

  public void mousePressed(MouseEvent e) {
    // Do nothing
  }

  public void mouseReleased(MouseEvent e) {
    // Do nothing
  }

  /**
   * Returns one entry per empty required field, numbered by row from 1, so a blank kVp in the
   * second row gives "kVp Field 2". An empty vector means every checked field is filled. The
   * projection is always checked, and the other fields only when visible.
   */
  protected Vector checkData() {
    Vector vctErrors = new Vector();
    for (int i = 0; i < vctFields.size(); i++) {
      int iFieldNum = i + 1;
      String str = "";
      CRFields field = (CRFields)vctFields.elementAt(i);
      // Reads the editor's text rather than the selected item, so typed entries that are not in
      // the list are checked too.
      str = (String)field.cboProj.getEditor().getItem();
      if (str.equals("") || str.equals(null)) {
        vctErrors.add("Projection Field " + iFieldNum);
      }
      if (field.txfKVp.isVisible()) {
        str = field.txfKVp.getText();
        if (str.equals("") || str.equals(null)) {
          vctErrors.add("kVp Field " + iFieldNum);
        }
      }
      if (field.txfMAs.isVisible()) {
        str = field.txfMAs.getText();
        if (str.equals("") || str.equals(null)) {
          vctErrors.add("mAs Field " + iFieldNum);
        }
      }
      if (field.txfMA.isVisible()) {
        str = field.txfMA.getText();
        if (str.equals("") || str.equals(null)) {
          vctErrors.add("mA Field " + iFieldNum);
        }
      }
      if (field.txfTime.isVisible()) {
        str = field.txfTime.getText();
        if (str.equals("") || str.equals(null)) {
          vctErrors.add("Time Field " + iFieldNum);
        }
      }
      if (field.txfDAP.isVisible()) {
        str = field.txfDAP.getText();
        if (str.equals("") || str.equals(null)) {
          vctErrors.add("DAP Field " + iFieldNum);
        }
      }
      if (field.txfDose.isVisible()) {
        str = field.txfDose.getText();
        if (str.equals("") || str.equals(null)) {
          vctErrors.add("Dose Field " + iFieldNum);
        }
      }
      if(hasComment) {
        str = (String)field.cboComments.getEditor().getItem();
        if (str.equals("") || str.equals(null)) {
          // The error entry is the comment label's own text, such as the translated title followed
          // by " : ", with no row number.
          vctErrors.add(field.lblComment.getText());
        }        
      }
    }
    return vctErrors;
  }

  /**
   * Each visible field becomes one string. For row 1 with the default flags this gives
   * "\nProjection 1 : PA\n", "kVP : 80\t", "mAs : 2\t" and "DAP : 1.5\t". When these are joined,
   * the projection sits on its own line and the values follow separated by tabs.
   */
  public Vector getParams() {
    Vector vctFinal = new Vector();
    CRFields field;
    String str;

    for (int i = 0; i < vctFields.size(); i++) {
      int iFieldNum = i + 1;
      field = (CRFields)vctFields.elementAt(i);
      if (field.cboProj.isVisible()) {
        str = "\nProjection " + iFieldNum + " : ";
        str += (String)field.cboProj.getEditor().getItem() + "\n";
        vctFinal.addElement(str);
      }

      if (field.txfKVp.isVisible()) {
        str = "kVP : " + field.txfKVp.getText() + "\t";
        vctFinal.addElement(str);
      }

      if (field.txfMAs.isVisible()) {
        str = "mAs : " + field.txfMAs.getText() + "\t";
        vctFinal.addElement(str);
      }

      if (field.txfMA.isVisible()) {
        str = "mA : " + field.txfMA.getText() + "\t";
        vctFinal.addElement(str);
      }
      
      if (field.txfTime.isVisible()) {
        str = "Time (s) : " + field.txfTime.getText() + "\t";
        vctFinal.addElement(str);
      }
      
      if (field.txfDAP.isVisible()) {
        str = "DAP : " + field.txfDAP.getText() + "\t";
        vctFinal.addElement(str);
      }
      
      if (field.txfDose.isVisible()) {
        str = "Dose : " + field.txfDose.getText() + "\t";
        vctFinal.addElement(str);
      }

      if(hasComment) {
        str = "\n" + field.lblComment.getText()+" "+(String)field.cboComments.getEditor().getItem() + "\n";
        vctFinal.addElement(str);
      }      
    }    
    return vctFinal;
  }

  /**
   * Only series whose Modality passes Modality.isPrimary and whose description is not null are
   * added. Items are appended to each existing row without clearing earlier entries. The stored
   * series also feeds rows added later.
   */
  public void setProjections(QueryListModel series) {
    this.series = series;
    ListFields df = series.getFields();
    for(int i=0; i<vctFields.size(); i++) {
      CRFields f = (CRFields)vctFields.elementAt(i);
      for(int j=0; j<series.size(); j++) {
        String serID = (String)series.elementAt(j);
        if(Modality.isPrimary(df.getFieldValue(serID, "Modality"))) {
          String st = df.getFieldValue(serID, "Series Description");
          if(st != null) {
            f.cboProj.addItem(st);
          }
        }
      }
    }
  }

  /**
   * One input row. Its controls have no fixed columns of their own; doLayout takes the x position
   * and width of each from the owner's header labels.
   */
  private static class CRFields extends JPanel {

    protected JTextField txfKVp;
    protected JTextField txfMAs;
    protected JTextField txfMA;
    protected JTextField txfTime;
    protected JTextField txfDAP;
    protected JTextField txfDose;
    
    protected JLabel lblAddIcon;
    protected JLabel lblRemIcon;
    protected Thumbnail thnAddIcon;
    protected Thumbnail thnRemIcon;
    
    protected JLabel lblComment;
    
    protected JComboBox cboProj;
    protected JComboBox cboComments;
    
    /**
     * Used only in doLayout, to read where the owner's header labels sit.
     */
    private final NonSEPCRPanel owner;

    private CRFields(NonSEPCRPanel owner) {
      this.owner = owner;
      setLayout(null);
      setBackground(Color.white);

      // Initialize the text fields
      txfKVp = new JTextField();
      // This size is provisional; doLayout replaces it with setBounds based on the matching header
      // label.
      txfKVp.setSize(60, 25);
      txfKVp.setFont(FNT_LBL);
      txfKVp.setForeground(Color.darkGray);
      
      txfMAs = new JTextField();
      txfMAs.setSize(60, 25);
      txfMAs.setFont(FNT_LBL);
      txfMAs.setForeground(Color.darkGray);
      
      txfMA = new JTextField();
      txfMA.setSize(60, 25);
      txfMA.setFont(FNT_LBL);
      txfMA.setForeground(Color.darkGray);
      
      txfTime = new JTextField();
      txfTime.setSize(60, 25);
      txfTime.setFont(FNT_LBL);
      txfTime.setForeground(Color.darkGray);
      
      txfDose = new JTextField();
      txfDose.setSize(60, 25);
      txfDose.setFont(FNT_LBL);
      txfDose.setForeground(Color.darkGray);
      
      txfDAP = new JTextField();
      txfDAP.setSize(60, 25);
      txfDAP.setFont(FNT_LBL);
      txfDAP.setForeground(Color.darkGray);

      // Initialize the button components
      thnAddIcon = new Thumbnail(NCaseUI.getIcon("on.gif"));
      thnAddIcon.setPreferredSize(new Dimension(20, 20));
      lblAddIcon = new JLabel(thnAddIcon);
      lblAddIcon.setSize(30, 30);

      thnRemIcon = new Thumbnail(NCaseUI.getIcon("off.gif"));
      thnRemIcon.setPreferredSize(new Dimension(20, 20));
      lblRemIcon = new JLabel(thnRemIcon);
      lblRemIcon.setSize(30, 30);

      lblComment = new JLabel();
      // This placeholder is replaced by setCommentTitle as soon as addFieldSet adds the row.
      lblComment.setText("Comment : ");
      lblComment.setFont(FNT_LBL);
      lblComment.setForeground(Color.darkGray);
      lblComment.setHorizontalAlignment(SwingConstants.RIGHT);
      
      // Initialize the Comboboxes
      cboProj = new JComboBox();
      cboProj.setSize(200, 25);
      cboProj.setFont(FNT_LBL);
      cboProj.setForeground(Color.darkGray);
      // Editable so that a projection not in the list can be typed; checkData and getParams read
      // the editor text.
      cboProj.setEditable(true);
      cboProj.getEditor().getEditorComponent().setForeground(Color.darkGray);

      cboComments = new JComboBox();
      cboComments.setFont(FNT_LBL);
      cboComments.setForeground(Color.darkGray);
      cboComments.setEditable(true);
      cboComments.getEditor().getEditorComponent().setForeground(Color.darkGray);
      
      add(cboProj);
      add(txfKVp);
      add(txfMAs);
      add(txfMA);
      add(txfTime);
      add(txfDAP);
      add(txfDose);
      add(lblAddIcon);
      add(lblRemIcon);
      add(lblComment);
      add(cboComments);
    }

    /**
     * The base size is 600 by 30. The comment line adds its combo's height plus 10 only while that
     * combo is visible.
     */
    public Dimension getPreferredSize() {
      Dimension d = new Dimension(600, 30);
      if (cboComments.isVisible()) {
        d.height += cboComments.getPreferredSize().height + 10;
      }
      return d;
    }

    /**
     * Applies the same visibility rule as useSEP, but to this row's text fields.
     */
    public void setVis(boolean val) {
      if (val == false) {
        txfKVp.setVisible(RECORD_KVP);
        txfMAs.setVisible(RECORD_MAS);
        txfMA.setVisible(RECORD_MA);
        txfTime.setVisible(RECORD_TIME);
        txfDose.setVisible(RECORD_DOSE);
        txfDAP.setVisible(RECORD_DAP);
      } else {
        txfKVp.setVisible(!val);
        txfMAs.setVisible(!val);
        txfMA.setVisible(!val);
        txfTime.setVisible(!val);
        txfDose.setVisible(!val);
        txfDAP.setVisible(!val);
      }
    }

    /**
     * A null icon clears the label but leaves it in place; any other icon is wrapped in a 20 by 20
     * Thumbnail. setRemIcon does the same for the remove icon.
     */
    public void setAddIcon(ImageIcon ii) {
      if (ii == null) {
        lblAddIcon.setIcon(ii);
      } else {
        thnAddIcon = new Thumbnail(ii);
        thnAddIcon.setPreferredSize(new Dimension(20, 20));
        lblAddIcon.setIcon(thnAddIcon);
      }
    }

    public void setRemIcon(ImageIcon ii) {
      if (ii == null) {
        lblRemIcon.setIcon(ii);
      } else {
        thnRemIcon = new Thumbnail(ii);
        thnRemIcon.setPreferredSize(new Dimension(20, 20));
        lblRemIcon.setIcon(thnRemIcon);
      }
    }

    /**
     * w tracks the right edge of the last visible column. With the default flags the combo spans
     * 10 to 210, kVp 210 to 330, mAs 330 to 450 and DAP 450 to 650, so the add icon sits at x 650
     * and the remove icon at x 680. In SEP mode w stays at 210, so the icons sit right after the
     * combo.
     */
    public void doLayout() {
      Dimension size = getSize();
      Dimension pref;
      int w, h;

      // Layout the Combobox
      h = cboProj.getPreferredSize().height;
      // The combo takes lblProj's x and width and sits 5 pixels from the row top; every text field
      // reuses its y and height h.
      cboProj.setBounds(owner.lblProj.getLocation().x, 5, 
              owner.lblProj.getSize().width, h);
      w = cboProj.getLocation().x + cboProj.getSize().width;

      // Layout the Textfields
      txfKVp.setBounds(owner.lblKVp.getLocation().x, cboProj.getLocation().y, 
              owner.lblKVp.getSize().width, h);
      if (owner.lblKVp.isVisible()) {
        w = txfKVp.getLocation().x + txfKVp.getSize().width;
      }

      txfMAs.setBounds(owner.lblMAs.getLocation().x, txfKVp.getLocation().y, 
              owner.lblMAs.getSize().width, h);
      if (owner.lblMAs.isVisible()) {
        w = txfMAs.getLocation().x + txfMAs.getSize().width;
      }
      
      txfMA.setBounds(owner.lblMA.getLocation().x, txfMAs.getLocation().y, 
              owner.lblMA.getSize().width, h);
      if (owner.lblMA.isVisible()) {
        w = txfMA.getLocation().x + txfMA.getSize().width;
      }
      
      txfTime.setBounds(owner.lblTime.getLocation().x, txfMA.getLocation().y, 
              owner.lblTime.getSize().width, h);
      if (owner.lblTime.isVisible()) {
        w = txfTime.getLocation().x + txfTime.getSize().width;
      }
      
      txfDose.setBounds(owner.lblDose.getLocation().x, txfTime.getLocation().y, 
              owner.lblDose.getSize().width, h);
      if (owner.lblDose.isVisible()) {
        w = txfDose.getLocation().x + txfDose.getSize().width;
      }
      
      txfDAP.setBounds(owner.lblDAP.getLocation().x, txfDose.getLocation().y, 
              owner.lblDAP.getSize().width, h);
      if (owner.lblDAP.isVisible()) {
        w = txfDAP.getLocation().x + txfDAP.getSize().width;
      }

      // Layout the Buttons
      lblAddIcon.setLocation(w, txfDAP.getLocation().y - 4);
      lblRemIcon.setLocation(lblAddIcon.getLocation().x + lblAddIcon.getSize().width, 
              txfDAP.getLocation().y - 4);

      // Layout the Comment
      h = 5 + cboProj.getLocation().y + cboProj.getSize().height;
      pref = lblComment.getPreferredSize();
      lblComment.setBounds(cboProj.getLocation().x, h, pref.width, pref.height);
      w = lblComment.getLocation().x + lblComment.getSize().width + 2;
      
      // The comment combo fills the rest of the row width, minus a 10 pixel right margin, and is
      // raised 2 pixels to line up with its label.
      cboComments.setBounds(w, lblComment.getLocation().y - 2, size.width 
              - (w + 10), cboComments.getPreferredSize().height);
    }
  }
}
