package ncase.query;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import ncase.dicom.DicomCacheService;
import ncase.tree.QueryListModel;
import ncase.util.DicomName;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * DicomEditor that containing user input field for all study, series, image levels
 */
public class DicomEditor extends JDialog implements ActionListener, EditorListener {

  private static final long serialVersionUID = 20090304163141L;

  /**
   * These values go out as editLevel to listeners and are passed into the sub-panels' isValidated
   * and setHeaderValue, so both sides must agree on them.
   */
  private static final int PATIENT_LEVEL = 1;
  private static final int STUDY_LEVEL = 2;
  private static final int SERIES_LEVEL = 3;
  private static final int IMAGE_LEVEL = 4;

  private boolean error = false;
  private int editLevel = -1;
  /**
   * Used only as a fallback to clone for the patient-ID check when QueryFactory gives no
   * connection.
   */
  private QueryListModel editSource; // the pacs the edits are from

  private DicomEditorStudy dest = null;
  private DicomEditorSeries dese = null;
  private DicomEditorImage deim = null;
  private Hdr thisData = null;
  private Hdr editData = null;

  private JButton oKBtn = null;
  private JButton cancelBtn = null;
  private JButton resetBtn = null;

  private JPanel backgroundPanel = null;
  private JPanel bottomPanel = null;

  private Vector listeners = null;

  /**
   * Public flag, reset on each OK press and set true only after a successful update has been
   * fired.
   */
  public boolean edited = false;
  
  /**
   * On null data or an unknown level, the constructor shows a message, disposes and returns early.
   * The buttons and layout are then never added, and the level panels stay null.
   */
  public DicomEditor(Frame parentFrame, Hdr dicom, int dataLevel, boolean isPatient, QueryListModel src) {
    super(parentFrame, NCaseUI.getTranslation("Dicom Editor"), true);
    
    editSource = src;

    // tell user that can't find any data to display
    if (dicom == null) {
      displayErrorMsg("Can't find input data.");
      dispose();
      return;
    } else { // has data to display
      this.thisData = dicom;
      editLevel = dataLevel;
    }

    // create three buttons for the panel at the below
    oKBtn = new JButton(NCaseUI.getTranslation("OK"));
    oKBtn.addActionListener(this);
    cancelBtn = new JButton(NCaseUI.getTranslation("Cancel"));
    cancelBtn.addActionListener(this);
    resetBtn = new JButton(NCaseUI.getTranslation("Reset"));
    resetBtn.addActionListener(this);

    // create the center background panel will be used for dicom editor panel
    backgroundPanel = new JPanel();
    if (dataLevel == PATIENT_LEVEL) { // patient level
      dest = new DicomEditorStudy();
      dest.addEditorListener(this);

      // Patient level reuses the study panel with its study part disabled, so OK and Reset go
      // through dest.
      dest.setPanelValues(getPatientData());
      dest.setEnableStudyPanel(false);

      backgroundPanel.add(dest);
      this.setTitle(NCaseUI.getTranslation("Patient Level Dicom Header Editor"));
    } else if (dataLevel == STUDY_LEVEL) { // study level
      dest = new DicomEditorStudy();
      dest.addEditorListener(this);

      dest.setPanelValues(getPatientData());

      // isPatient switches the study panel into patient editing even though editLevel stays at
      // STUDY_LEVEL.
      if(isPatient) {
        dest.setEnableStudyPanel(false);
        dest.setEditPatientLevel();
      }

      backgroundPanel.add(dest);
      this.setTitle(NCaseUI.getTranslation("Study Level Dicom Header Editor"));
    } else if (dataLevel == SERIES_LEVEL) { // series level
      dese = new DicomEditorSeries();
      dese.addEditorListener(this);

      dese.setPanelValues(getSeriesData());

      backgroundPanel.add(dese);
      this.setTitle(NCaseUI.getTranslation("Series Level Dicom Header Editor"));
    } else if (dataLevel == IMAGE_LEVEL) { // image level
      deim = new DicomEditorImage();
      deim.addEditorListener(this);

      deim.setPanelValues(getImageData());

      backgroundPanel.add(deim);
      this.setTitle(NCaseUI.getTranslation("Image Level Dicom Header Editor"));
    } else {
      this.displayErrorMsg("Can't indicate the data level.");
      this.dispose();
      return;
    }

    // error is set by displayErrorMsg, which the early returns above already use. This guard
    // therefore also skips layout if a panel setup reported an error.
    if (!error) { // means no error happened, can set whole dialog
      // create the button panel at the bottom of the dialog
      bottomPanel = new JPanel();
      bottomPanel.add(oKBtn);
      bottomPanel.add(cancelBtn);
      bottomPanel.add(resetBtn);

      // add panels to the dialog with valid values
      this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      this.setResizable(false);
      this.getContentPane().add(backgroundPanel, BorderLayout.CENTER);
      this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);

      this.pack();
    }
  }

  /**
   * Assumes dest exists, which is true only for the patient and study levels.
   */
  public void setEditPatientMode() {
    dest.setEditPatientLevel();
  }

  /**
   * get and set the patient level data to the patient panel
   */
  private String[] getPatientData() {
    // Unlike the series and image versions, this reads from the study panel, which serves both the
    // patient and study levels.
    String[] tmpField = dest.fieldValue;

    for(int i = 0; i < tmpField.length; i++) {
      tmpField[i] = thisData.getString(tmpField[i]);
    }

    return tmpField;
  }

  /**
   * get and set the series label information to the Series Level
   */
  private String[] getSeriesData() {
    String[] tmpField = dese.fieldValue;

    for(int i=0; i < tmpField.length; i++) {
      tmpField[i] = thisData.getString(tmpField[i]);
    }

    return tmpField;
  }

  /**
   * get and set the label information to the image Level panels
   */
  private String[] getImageData() {
    String[] tmpField = deim.fieldValue;

    for(int i=0; i < tmpField.length; i++) {
      tmpField[i] = thisData.getString(tmpField[i]);
    }

    return tmpField;
  }

  /**
   * display error message for user
   * @param msg
   */
  private void displayErrorMsg(String msg) {
    // Sets error before showing the message, so the constructor can skip layout after a failure.
    error = true;
    JOptionPane.showMessageDialog(this, msg);
  }

  /**
   * tell all listeners the header has been edited
   */
  private void fireDicomHeaderUpdated() {
    if (this.listeners != null) {
      // Listeners are called in the order they were added, and each one gets the same editData
      // object.
      for (int i = 0; i != this.listeners.size(); i++) {
        ((DicomEditorListener) this.listeners.get(i)).dicomHeaderUpdated(this, editLevel, editData);
      }
    }
  }

  /**
   * tell all listeners clicked cancel button
   */
  private void fireDicomHeaderCancelled() {
    if (this.listeners != null) {
      for (int i = 0; i != this.listeners.size(); i++) {
        ((DicomEditorListener) this.listeners.get(i)).dicomEditingCancelled(this, editLevel);
      }
    }
  }

  /*---------------------------Listener Functions------------------------------*/
  /**
   * adding action listener to the panel for internal using
   * @param listener
   * @return
   */
  public boolean addDicomEditorListener(DicomEditorListener listener) {
    if (this.listeners == null) {
      this.listeners = new Vector();
    }
    return this.listeners.add(listener);
  }

  /**
   * The remove listener function for internal using
   * @param listener
   * @return
   */
  public boolean removeDicomEditorListener(DicomEditorListener listener) {
    if (this.listeners == null) {
      return false;
    } else {
      return this.listeners.remove(listener);
    }
  }

  public int getEditLevel() {
    return editLevel;
  }

  public Hdr getEditResults() {
    return editData;
  }

  public void DisposeDialog() {
    dispose();
  }

  /**
   * Only the study panel has a disposeComponent hook, so the series and image panels need nothing
   * here.
   */
  public void dispose() {
    if(dest != null)
      dest.disposeComponent();

    super.dispose();
  }

  /*---------------------------ActionListener Functions------------------------------*/
  /**
   * actionPerformed function for the action listener
   * @param e
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    // OK at any level has three outcomes. "PAS" means there are changes: they are written to a new
    // Hdr and fired, and the dialog closes. "NOC" means nothing changed: the user is told and the
    // dialog closes. Any other string is a validation message, and the dialog stays open.
    if (source.equals(oKBtn)) { // edit dicom header and fire it
      // Reset on every press, so it reports only the outcome of the latest OK.
      edited = false;
      // A study edit where the patient fields are also changed and "apply to all studies" is
      // ticked is promoted to a patient-level edit. editLevel stays changed after this, so later
      // presses and the level reported to listeners use PATIENT_LEVEL.
      if(editLevel == STUDY_LEVEL && dest.isValidated(PATIENT_LEVEL).equals("PAS")
          && dest.getApplyToAllStudies()) { // are there patient field also changed
        // change editLevel Value to PATIENT_LEVEL
        editLevel = PATIENT_LEVEL;
      }
      /*-------------------patient level-----------------------*/
      if(editLevel == PATIENT_LEVEL) { // patient level
        // check whether has any modified data
        String curBack = dest.isValidated(PATIENT_LEVEL);
        if(curBack.equals("PAS")) { // means has modified data
          // fire the dicom label only has patient data
          // need to add patient in the labels tmpField with new
          editData = new Hdr();

          // put current panel values to the modified values
          dest.setHeaderValue(PATIENT_LEVEL, editData);

          // try to do cross linked edit checks.
          if (doPrechecks(editData, thisData)) {
            fireDicomHeaderUpdated();
            dest.cleanPanel();
            this.dispose();

            edited = true;
          }
        } else if(curBack.equals("NOC")) {
          displayErrorMsg("Patient information hasn't been changed");
          dest.cleanPanel();
          this.dispose();
        } else {
          displayErrorMsg(curBack);
        }
      }/*-------------------------end patient level operations-------------------------------*/

      /*-------------------------study level--------------------------------------*/
      else if (editLevel == STUDY_LEVEL) { // study level
        // check whether has any studied data modified
        String curBack = dest.isValidated(STUDY_LEVEL);
        if(curBack.equals("PAS")) { // means has modified data
          // fire the dicom label only has studies data
          // need to add patient in the labels tmpField with new
          editData = new Hdr();

          // put current panel values to the modified values
          dest.setHeaderValue(STUDY_LEVEL, editData);
          // Study-level edits fire without the patient-ID cross-check.
          fireDicomHeaderUpdated();

          dest.cleanPanel();
          this.dispose();

          edited = true;
        } else if(curBack.equals("NOC")) {
          displayErrorMsg("Study information hasn't been changed");
          dest.cleanPanel();
          this.dispose();
        } else {
          displayErrorMsg(curBack);
        }
      }/*-------------------------------study level operation-----------------------------------*/

      /*--------------------------series level--------------------------------------------------*/
      else if(editLevel == SERIES_LEVEL) { // series level
        // check whether has any modified data
        String curBack = dese.isValidated();
        if(curBack.equals("PAS")) { // has modified data
          // fire the dicom label only has patient data
          // need to add patient in the labels tmpField with new
          editData = new Hdr();

          // put current panel values to the modified values
          dese.setHeaderValue(editData);
          fireDicomHeaderUpdated();

          dese.cleanPanel();
          this.dispose();

          edited = true;
        } else if(curBack.equals("NOC")) {
          displayErrorMsg("Series information hasn't been changed");
          dese.cleanPanel();
          this.dispose();
        } else {
          displayErrorMsg(curBack);
        }
      }/*---------------------series level operation----------------------------*/

      /*-------------------image level operation-----------------------------*/
      else if(editLevel == IMAGE_LEVEL) { // image level
        // check whether has any modified data
        String curBack = deim.isValidated();
        if(curBack.equals("PAS")) {
          // fire the dicom label only has patient data
          // need to add patient in the labels tmpField with new
          editData = new Hdr();

          // put current panel values to the modified values
          deim.setHeaderValue(editData);
          fireDicomHeaderUpdated();

          deim.cleanPanel();
          this.dispose();

          edited = true;
        } else if(curBack.equals("NOC")) {
          displayErrorMsg("Image information hasn't been changed");
          deim.cleanPanel();
          this.dispose();
        } else {
          displayErrorMsg(curBack);
        }
      } /*--------------------------image level operation-------------------------------*/
    } else if (source.equals(cancelBtn)) { // close the window and fire it out
      if(editLevel == PATIENT_LEVEL) {
        dest.cleanPanel();
      } else if(editLevel == STUDY_LEVEL) {
        dest.cleanPanel();
      } else if(editLevel == SERIES_LEVEL) {
        dese.cleanPanel();
      } else if(editLevel == IMAGE_LEVEL) {
        deim.cleanPanel();
      }

      // The dialog is disposed before the cancel is fired, so listeners see it already closed.
      this.dispose();
      fireDicomHeaderCancelled();
    } else if(source.equals(resetBtn)) { // set the panel to default value
      if(editLevel == PATIENT_LEVEL) {
        dest.cleanPanel();

        // getPatientData reads the panel's current fieldValue, so this reload depends on
        // cleanPanel having restored the tag names first.
        dest.setPanelValues(getPatientData());
        dest.setEnableStudyPanel(false);
      } else if(editLevel == STUDY_LEVEL) {
        dest.cleanPanel();

        dest.setPanelValues(getPatientData());
      } else if(editLevel == SERIES_LEVEL) {
        dese.cleanPanel();

        dese.setPanelValues(getSeriesData());
      } else if(editLevel == IMAGE_LEVEL) {
        deim.cleanPanel();

        deim.setPanelValues(getImageData());
      }
    }
  }
  
  /**
   * Do some prechecks on the update before doing it.
   * For example, do we already have this PatientID
   * in the PACS with a different PatientName, DOB or SEX?
   * If so offer to change your edit to the value in the PACS
   * or ok. as we are changing the PatientID and these are all
   * correct- or cancel and fix something else.
   * @return true or false where would should continue or not
   */
  private boolean doPrechecks(Hdr newData, Hdr oldData) {

    // ok now do we have these things in pacs already?
    // first lets see if the patient id changed
    String currentPatient = newData.getString("[0x0010][0x0020]", "").trim();
    if (currentPatient.length() < 1) {
      // the user removed it, so don't mess with them
      return true;
    }
    String oldPatient = oldData.getString("[0x0010][0x0020]", "");

    if (!oldPatient.equals(currentPatient)) {
      // the user changed it, so check
      // ok we changed, so is this patient id in the database
      try {
        // first setup the full/main query model
        QueryListModel qp = null;
        // The query runs against the RIS connection if there is one, otherwise against a clone of
        // the source model, so the source's own parameters are left untouched.
        qp = QueryFactory.getRisConnection();
        if (qp == null) {
          if (editSource != null) {
            qp = (QueryListModel) editSource.clone();
          } else {
            // nothing to check against
            return true;
          }
        }
        // ok we need to query for the patientid
        qp.setParameter("[0x0010][0x0020]", currentPatient);

        // now do it
        qp.doQuery();
        if (qp.size() > 0) {
          // we have a patient with this id, is it different
          Hdr patientQuery = new Hdr(qp.getFields().getAllFieldValues((String) qp.elementAt(0), true));

          String currentName = newData.getString("[0x0010][0x0010]", "");
          String dbName = patientQuery.getString("[0x0010][0x0010]", "");
          // Names use a loose comparison, while DOB and sex below must match exactly.
          if (!DicomCacheService.couldEqual(dbName, currentName)) {
            // ok request they confirm change...
            int res = JOptionPane.showConfirmDialog(this, "This edit will fail because the Patient ID exists &\nThe Patient Name for ID " +
                currentPatient + " should be \"" + dbName.replace('^', ' ').trim() + "\" Change to this?");
            if (res == JOptionPane.YES_OPTION) {
              // ok change to dbName
              DicomName dn = new DicomName(dbName);
              dest.patientPanel.patSurField.setText(dn.getSurname());
              dest.patientPanel.patForField.setText(dn.getFirstName());
              dest.patientPanel.patMidField.setText(dn.getMiddleName());
              dest.patientPanel.patTitField.setText(dn.getTitle());
              newData.put("[0x0010][0x0010]", dbName);
            } else if(res == JOptionPane.CANCEL_OPTION) {
              return false;
            }
          }

          // now check DOB
          String currentDOB = newData.getString("[0x0010][0x0030]", "");
          String dbDob = patientQuery.getString("[0x0010][0x0030]", "");
          if (!currentDOB.equals(dbDob)) {
            // ok have a diff, so prompt for it
            int res = JOptionPane.showConfirmDialog(this, "This edit will fail because the Patient ID exists &\nThe DOB for ID " +
                currentPatient + " should be " + NCaseUI.getFormattedDate(dbDob, null) + " Change to this?");
            if (res == JOptionPane.YES_OPTION) {
              // ok change to dbDob
              dest.patientPanel.patDobField.setText(NCaseUI.getFormattedDate(dbDob, null));
              newData.put("[0x0010][0x0030]", dbDob);
            } else if(res == JOptionPane.CANCEL_OPTION) {
              return false;
            }
          }

          // now check sex
          String currentSex = newData.getString("[0x0010][0x0040]", "");
          String dbNameSex = patientQuery.getString("[0x0010][0x0040]", "");
          if (!currentSex.equals(dbNameSex)) {
            // ok we are different, so prompt to change
            int res = JOptionPane.showConfirmDialog(this, "This edit will fail because the Patient ID exists &\nThe Sex for ID " +
                currentPatient + " should be " + dbNameSex + " Change to this?");
            if (res == JOptionPane.YES_OPTION) {
              // ok change to dbNameSex
              if ("F".equals(dbNameSex)) {
                dest.patientPanel.patSexComboBox.setSelectedItem("Female");
              } else if ("M".equals(dbNameSex)) {
                dest.patientPanel.patSexComboBox.setSelectedItem("Male");
              } else {
                dest.patientPanel.patSexComboBox.setSelectedItem("Other");
              }
              newData.put("[0x0010][0x0040]", dbNameSex);
            } else if(res == JOptionPane.CANCEL_OPTION) {
              return false;
            }
          }

          // ok if we get here, we are good to go- make the edit
          return true;
        } // end have this patient already
      } catch (Exception e) {
        NCaseUI.trace("DicomEditor", "doPrechecks failed:" + e, 3);
      }
    }
    return true; // when we do not have a change in the patient
    //  or we don't have this patient id anywhere in dicom.

  }

  /**
   * Called by a sub-panel through EditorListener so the dialog can re-pack after its size changes.
   */
  public void editorSizeChange() {
    this.pack();
  }
}
