package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import ncase.swing.EditorField;
import ncase.swing.LabelledPanel;
import ncase.swing.SopClassEditorEx;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

// label elements for image record class
// 1. [0x0054][0x0400] -- image id
// 2. [0x0008][0x0016] -- sop class
public class DicomEditorImage extends LabelledPanel {
  /**
   * Before setPanelValues this holds the tag names. DicomEditor then overwrites it in place with
   * the original values, and those values are what the verification below compares against.
   * cleanPanel restores the tags.
   */
  public String[] fieldValue = {"[0x0054][0x0400]", "[0x0008][0x0016]"};

  /**
   * Records which fields changed so that only those tags are written into the Hdr.
   */
  private boolean[] filedEdited = new boolean[2];

  private EditorField imgIDField = null;
  private JLabel imgIDLabel = null;
  private JLabel imgSOPLabel = null;

  private SopClassEditorEx imgSOPField = null;

  private Vector listeners = null;

  /**
   * The Constructor of the class, builds the labels and editable fields.
   */
  public DicomEditorImage() {
    super("Dicom Image Level Header Field Editor");

    // set size of the panel
    this.setPreferredSize(new Dimension(410, 100));

    // set up the constant label
    imgIDLabel = new JLabel(NCaseUI.getTranslation("Image ID")); imgIDLabel.setSize(130, 25);
    imgIDLabel.setLocation(5, 30);
    imgIDLabel.setFont(InfoPanel.getFontFor(imgIDLabel.getText()));
    this.add(imgIDLabel, 0);

    imgSOPLabel = new JLabel(NCaseUI.getTranslation("SOP Class UID")); imgSOPLabel.setSize(130, 25);
    imgSOPLabel.setLocation(5, 60);
    imgSOPLabel.setFont(InfoPanel.getFontFor(imgSOPLabel.getText()));
    this.add(imgSOPLabel, 1);

    // set up the shown editable field
    // image id
    imgIDField = new EditorField();
    imgIDField.setSize(270, 25);
    imgIDField.setLocation(135, 30);
    imgIDField.setFont(InfoPanel.defaultFt);
    imgIDField.setSelectionColor( InfoPanel.defTitleLineCr);
    this.add(imgIDField, 2);

    // image sop class
    imgSOPField = new SopClassEditorEx();
    imgSOPField.setSize(270, 25);
    imgSOPField.setLocation(135, 60);
    imgSOPField.setFont(InfoPanel.defaultFt);
    imgSOPField.setSelectionColor(InfoPanel.defTitleLineCr);
    this.add(imgSOPField, 3);
  }

  /**
   * Returns "PAS" when at least one field changed and "NOC" when none did. Otherwise it returns a
   * prompt message after putting focus on the field concerned.
   */
  private String verifyImageDetail() {
    String retStr = "PAS";
    boolean edited = false;

    // deal with image id
    String curStr = imgIDField.getText();
    // When the original value is empty, any non-empty input counts as an edit, and blank input
    // counts as none.
    if(fieldValue[0] == null || fieldValue[0].length() == 0) { // can't find original field data
      if(!(curStr == null || curStr.equals("") )) { // have some legal input
        filedEdited[0] = true;
        edited = true;
      } else
        filedEdited[0] = false;
    } else {
      // Re-entering the original value leaves filedEdited as it was, so a true flag from an
      // earlier OK press is not cleared.
      if(!(curStr == null || curStr.equals("") ) ) { // has data input
        if(!curStr.equals(fieldValue[0])) { // has changed the data
          filedEdited[0] = true;
          edited = true;
        }
      } else {
        // Clearing a field that had a value needs confirmation. Result 0 is YES_OPTION, and
        // anything else keeps the dialog open.
        if(JOptionPane.showConfirmDialog(this, "Would you like to change the series description to blank?") == 0) {
          filedEdited[0] = true;
          edited = true;
        } else {
          imgIDField.requestFocusInWindow();
          return "Please enter series description";
        }
      }
    }

    // deal with sop class
    curStr = imgSOPField.getText();
    if(fieldValue[1] == null || fieldValue[1].length() == 0) { // can't find original field data
      if(!(curStr == null || curStr.equals("") )) { // have some legal input
        filedEdited[1] = true;
        edited = true;
      } else
        filedEdited[1] = false;
    } else {
      if(!(curStr == null || curStr.equals("") ) ) { // has data input
        if(!curStr.equals(fieldValue[1])) { // has changed the data
          filedEdited[1] = true;
          edited = true;
        }
      } else {
        if(JOptionPane.showConfirmDialog(this, "Would you like to change the SOP class to blank?") == 0) {
          filedEdited[1] = true;
          edited = true;
        } else {
          imgSOPField.requestFocusInWindow();
          return "Please select or enter SOP class ID";
        }
      }
    }

    // send back string for application to deal with
    curStr = null;
    if(edited)
      retStr = "PAS";
    else
      retStr = "NOC";

    return retStr;
  }

  /**
   * Writes only the flagged fields. Tags that were not edited stay absent from the Hdr.
   */
  private void getImageDetail(Hdr tempHdr) {
    if(filedEdited[0])
      tempHdr.put("[0x0054][0x0400]", imgIDField.getText());
    if(filedEdited[1])
      tempHdr.put("[0x0008][0x0016]", imgSOPField.getText());
  }

  /**
   * The array must have at least two entries. A null entry leaves that field unchanged.
   */
  public void setPanelValues(String[] data) {
    if(data[0] != null)
      imgIDField.setText(data[0]);
    if(data[1] != null)
      imgSOPField.setText(data[1]);
  }

  /**
   * EditorListener listener function
   * @param listener
   * @return
   */
  public boolean addEditorListener(EditorListener listener) {
    if (this.listeners == null){
      this.listeners = new Vector();
    }
    return this.listeners.add(listener);
  }

  /**
   * EditorListener listener function
   * @param listener
   * @return
   */
  public boolean removeEditorListener(EditorListener listener) {
    if(this.listeners == null) {
      return false;
    } else {
      return this.listeners.remove(listener);
    }
  }

  /**
   * Restoring the tag names here is what lets a later getImageData read the header again.
   */
  public void cleanPanel() {
    imgIDField.setText(null);
    imgSOPField.setText(null);

    fieldValue = new String[]{"[0x0054][0x0400]", "[0x0008][0x0016]"};
  }

  public String isValidated() {
    return verifyImageDetail();
  }

  public void setHeaderValue(Hdr tempHdr) {
    getImageDetail(tempHdr);
  }

  public void paint(Graphics g) {
    super.paint(g);
  }

  public void setBgColor(Color bgColor) {
    super.setBgColor(bgColor);
  }
}
