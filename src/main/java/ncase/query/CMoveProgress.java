/*
 * Runs a DICOM C-Move of a patient, study, series or instance to a destination AE on a background
 * thread, and shows its progress in a small fixed-size dialog. The constructor stores the request
 * and installs a TransferPanel as the content pane. startMove then launches run, which opens a
 * Patient Root or Study Root association through the DicomListModel, sends the move and reads the
 * responses with this dialog as the DicomListener. moveResult turns the reported counts into the
 * meter percentage and status text. When run ends, normally or by exception, it closes the
 * association, clears the model's retrieving flag, and hides and disposes the dialog; the Abort
 * button also disposes it, which closes the association.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.dicom.DicomListener;
import ncase.dicom.DicomServiceManager;
import ncase.swing.ProgressPanel;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/** <p>A Progress Bar that appears while a C-Move operation is in progress. It also manages the C-Move logic.</p>
  * @see ncase.dicom.DicomServiceManager
  */
public class CMoveProgress extends JDialog implements ActionListener, Runnable, DicomListener {
  /**
   * Content pane of the dialog, laid out by hand: source, study and series labels at the top, the
   * meter across the middle, the outgoing action and patient labels below it, and the connection
   * label and Abort button along the bottom edge.
   */
  protected static class TransferPanel extends JPanel {
    private ProgressPanel meter;
    private JButton abort;
    private JLabel inaction;
    private JLabel outaction;
    private JLabel seriesD;
    private JLabel studyD;
    private JLabel srcId;
    private JLabel patient;
    private JLabel connections;
    private Font bold;
    private final CMoveProgress owner;
    /** <p>Constructs a c-move panel. The parent is the owner c-move-progress dialog. The listener receives the ABORT action of the abort button.</p>
      */
    public TransferPanel(CMoveProgress parent, ActionListener al) {
      super();
      owner = parent;
      // A null layout means doLayout alone places every child, so a new component needs its own
      // setBounds there.
      setLayout(null);
      setBackground(Color.white);
      bold = new Font("ariel", Font.BOLD, 12);
      meter = new ProgressPanel(0.0);
      this.add(meter);
      inaction = new JLabel(NCaseUI.getTranslation("Start copy") + "...");
      inaction.setFont(bold);
      this.add(inaction);
      srcId = new JLabel();
      this.add(srcId);
      seriesD = new JLabel();
      this.add(seriesD);
      studyD = new JLabel();
      this.add(studyD);
      outaction = new JLabel(NCaseUI.getTranslation("Waiting") + "...");
      outaction.setFont(bold);
      this.add(outaction);
      patient = new JLabel();
      this.add(patient);
      // The label stays red after setConnectionsUsed replaces its text, because only the text
      // changes.
      connections = new JLabel(NCaseUI.getTranslation("Not Connected"));
      connections.setForeground(Color.red);
      this.add(connections);
      abort = new JButton(NCaseUI.getTranslation("Abort"));
      // This command string must match the check in CMoveProgress.actionPerformed, or the button
      // only hides the dialog.
      abort.setActionCommand("ABORT");
      abort.addActionListener(al);
      this.add(abort);
    }
    public void doLayout() {
      Dimension r = getSize();
      Dimension d;
      // Top labels start at x=8 and are given width-8, and each one sits 4 pixels below the one
      // above it.
      int lx = r.width-8;
      d = inaction.getPreferredSize();
      inaction.setBounds(8, 4, lx, d.height);
      int ly = 4 + d.height + 4;
      d = studyD.getPreferredSize();
      studyD.setBounds(8, ly, lx, d.height);
      ly += d.height + 4;
      d = seriesD.getPreferredSize();
      seriesD.setBounds(8, ly, lx, d.height);
      ly += d.height + 4;
      d = srcId.getPreferredSize();
      srcId.setBounds(8, ly, lx, d.height);
      // The meter is pinned to the vertical midpoint: with the 200-pixel dialog height it spans
      // y=100 to 124, and the outgoing action label starts at 100+28=128, just under it.
      meter.setBounds(8, r.height/2, r.width-16, 24);
      d = abort.getPreferredSize();
      abort.setBounds(r.width-(d.width+8), r.height-(d.height+8), d.width, d.height);
      d = connections.getPreferredSize();
      connections.setBounds(8, r.height-(d.height+8), r.width/2, d.height);
      ly = r.height/2 + 28;
      d = outaction.getPreferredSize();
      outaction.setBounds(8, ly, d.width, d.height);
      ly += d.height;
      d = patient.getPreferredSize();
      patient.setBounds(8, ly, d.width, d.height);
    }
    public void percentThru(double p) {
      meter.setPercent(p);
    }
    /**
     * Converts a count into a percentage in floating point, so 3 of 12 gives 25.0; a zero total
     * yields NaN or Infinity rather than an exception.
     */
    public void transferredFiles(int transferredFiles, int totalFiles) {
      percentThru(transferredFiles*100./totalFiles);
    }
    public void failedFiles(int failedFiles) {
      System.out.println("Total errors = " + failedFiles);
    }

    public void setPatient(String patId) {
      this.patient.setText(patId);
    }
    public void setSrcId(String src) {
      this.srcId.setText(src);
    }
    public void setStudyDescription(String desc) {
      this.studyD.setText(desc);
    }
    public void setSeriesDescription(String desc) {
      this.seriesD.setText(desc);
    }
    /**
     * The text passed in is used as a translation key, so a caller's literal is localised here.
     */
    public void setInAction(String act) {
      this.inaction.setText(NCaseUI.getTranslation(act));
    }
    public void setOutAction(String act) {
      this.outaction.setText(NCaseUI.getTranslation(act));
    }
    public void setConnectionsUsed(int in, int out) {
      connections.setText(NCaseUI.getTranslation("Connections (in/out)") + ": " + in + "/" + out);
    }
    /**
     * Blanks every label, including the connection label, and returns the meter to zero.
     */
    public void reset() {
      srcId.setText("");
      studyD.setText("");
      seriesD.setText("");
      inaction.setText("");
      outaction.setText("");
      meter.setPercent(0.0);
      patient.setText("");
      connections.setText("");
    }
    public void dispose() {
    }
  }

  /**
   * Value reported by getStatus; it starts as CANCEL.
   */
  private String state = "CANCEL";
  private boolean disposed;

  private DicomListModel dlm;
  private String studyUID, seriesUID, imageUID;
  private String pid;
  private String destAE;
  /**
   * Fixed dialog size, used both for the panel's preferred size and for centring the dialog on the
   * screen.
   */
  private static int EWIDTH = 512, EHEIGHT = 200;

  /** <p>Constructs a non-modal progress dialog with an abort button and the given parent
    * and title, for moving the given study, series or instance to the destination AE.</p>
    */
  public CMoveProgress(Frame parent, String title, DicomListModel md,
		       String pid, String study, String series, String instance, String dest) {
    super(parent, title, false);
    dlm = md;
    this.pid = pid;
    studyUID = study;
    seriesUID = series;
    imageUID = instance;
    destAE = dest;
    initialize();
  }
  private void initialize() {
    // Closing the window only hides it; disposal comes from run's end or from Abort.
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    // The dialog serves both as the panel's owner and as the listener for the Abort button.
    TransferPanel trpn = new TransferPanel(this, (ActionListener)this);
    trpn.setSrcId(dlm.getName());
    trpn.setStudyDescription(this.studyUID);
    // A study-level move passes no series UID, so the series label stays empty.
    if (this.seriesUID != null) trpn.setSeriesDescription(this.seriesUID);
    trpn.setPreferredSize(new Dimension(EWIDTH, EHEIGHT));
    setContentPane(trpn);
    Dimension r = new Dimension(1024, 768);
    try {
      // If the screen size can't be read, the 1024x768 default is kept. On a 1920x1080 screen the
      // dialog lands at x=(1920-512)/2=704, y=(1080-200)/2=440.
      r = Toolkit.getDefaultToolkit().getScreenSize();
    } catch (Exception ex) { }
    setBounds((r.width-EWIDTH)/2, (r.height-EHEIGHT)/2, EWIDTH, EHEIGHT);
    setResizable(false);
  }

  /**
   * Runs the whole move on a new thread named C-Move, so the caller returns at once.
   */
  public void startMove() {
    (new Thread(this, "C-Move")).start();
  }

  public void run() {
    try {
      DicomServiceManager dsm;
      if (dlm.getPatientRootQuery()) {
	// Patient Root Query/Retrieve - MOVE
	dsm = dlm.openAssociation("1.2.840.10008.5.1.4.1.2.1.2");
      } else {
	// Study Root Query/Retrieve - MOVE
	dsm = dlm.openAssociation("1.2.840.10008.5.1.4.1.2.2.2", false);
      }
      // The model is marked as retrieving only after the association opens, and the flag is
      // cleared after the move whatever the outcome.
      dlm.setRetrieving(true);
      ((TransferPanel) getContentPane()).setConnectionsUsed(1,0);
      dsm.move(pid, studyUID, seriesUID, imageUID,
	       destAE, dlm.getPatientRootQuery(), -1, null);
      // Hands this dialog to readServiceObject as its DicomListener, so moveResult calls update
      // the panel while responses are read.
      dsm.readServiceObject((DicomListener) this);
    } catch (Exception ex) {
      // Any failure, from opening the association to reading responses, is only traced at level 2;
      // cleanup below still runs.
      NCaseUI.trace("CMoveProgress", "Move failed:" + ex, 2);
    }
    // The association is closed again even if Abort already closed it through dispose, and errors
    // from that second close are ignored.
    try {
      dlm.closeAssociation();
    } catch (Exception ex) {
    }
    dlm.setRetrieving(false);
    setVisible(false);
    dispose();
  }

  /**
   * Abort disposes first, closing the association, then hides; any other action only hides the
   * dialog.
   */
  public void actionPerformed(ActionEvent e) {
    if ("ABORT".equals(e.getActionCommand())) {
      dispose();
    }
    setVisible(false);
  }

  /** <p>Returns the transfer state.</p>
    */
  public String getStatus() {
    return state;
  }
  /**
   * The association close can run here and again at the end of run, so both calls ignore
   * exceptions.
   */
  public void dispose() {
    disposed = true;
    try {
      dlm.closeAssociation();
    } catch (Exception ex) {
    }
    ((TransferPanel) getContentPane()).dispose();
  }


  /**
   * numRemaining arrives as remaining plus completed, so the total adds the warning and failed
   * counts, and the meter shows the completed, warned and failed share: 7 (4 remaining, 3
   * completed) with 2 failed is a total of 9, 5 of them done, about 56 percent.
   */
  public void moveResult(int numRemaining, int numCompleted, int numWarnings, int numFailures) {
    TransferPanel trpn = ((TransferPanel) getContentPane());
    int numTotal = numRemaining + numWarnings + numFailures;
    trpn.transferredFiles(numCompleted + numWarnings + numFailures, numTotal);
    // Both status lines go through translation, and the outgoing one is translated as the whole
    // composed string with its counts.
    trpn.setInAction("Moving...");
    trpn.setOutAction
      ("Moved " + numCompleted + " of " + numTotal +
       " (Warnings=" + numWarnings + ", Errors=" + numFailures + ")");
  }

  public void findResult(Object queryResponse, MessageItem queryRequest) {
  }

  public void editResult(int remainingFiles, int elapsedTime) {
  }
}
