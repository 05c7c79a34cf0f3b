/*
 * Second step of a setup wizard: it collects a server address, username and password, and when the
 * wizard's action is "upgrade" it runs an InstallDir job against an FTPServer before moving on.
 * The nested ServerPanel keeps the three values current through document listeners, and
 * actionPerformed reads them into a ConnectDef when Next is pressed. upgradeTask shows the modal
 * ProgressDialog while a worker thread runs. The worker reports through processFeedback, which
 * updates the dialog and then either advances the wizard on completion or shows the error on
 * failure. The installDir field is shared by upgradeTask, the dialog's Cancel listener and the
 * wizard parameters.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import ncase.ftp.ConnectDef;
import ncase.ftp.FTPServer;

public class ServerWindow extends WizardWindow 
  implements ActionListener, ProcessListener {

  /**
   * Used as the window title, as the header text and as the key this window passes to the manager
   * when moving back or forward.
   */
  String title = "Server Connection";
  ServerPanel serverPanel;
  /**
   * Replaced on every upgrade run, so Cancel always aborts the most recent run.
   */
  InstallDir installDir;
  /**
   * Created on the first upgrade and reused by later runs in the same window.
   */
  ProgressDialog dialog;

  public ServerWindow(WizardSupervisor manager) {
    super(manager);

    setTitle(title);
    setHeader(title);
    addActionListener(this);

    // Add panel to window
    serverPanel = new ServerPanel(this);
    // A centered FlowLayout with no gaps stacks the four inherited and local panels in the order
    // they are added.
    getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    getContentPane().add(headerPanel);
    getContentPane().add(serverPanel);
    getContentPane().add(buttonPanel);
    getContentPane().add(statusPanel);
  }

  /**
   * Buttons are told apart by their component name, not by reference; sources that are not
   * JButtons fall through and do nothing.
   */
  public void actionPerformed(ActionEvent evt) { 
    Object obj = evt.getSource();
    String name = ((Component)obj).getName();
    if (obj instanceof JButton) {
      JButton button = (JButton)obj;
      // The manager is told to go back before this window is hidden.
      if (name.equals("backButton")) {
        manager.backWizardWindow(title);	
        setVisible(false);
      } else if (name.equals("nextButton")) {
        clearStatus();
        // Uses the values ServerPanel last recorded from its document listeners, not a fresh read
        // of the text fields.
        ConnectDef connect = new ConnectDef(
          serverPanel.getIp(),serverPanel.getUser(),serverPanel.getPwd());
        // Only the "upgrade" action contacts the server; any other action advances at once and the
        // ConnectDef goes unused.
        if (manager.getAction().equals("upgrade")) upgradeTask(connect);
        else {
          manager.nextWizardWindow(title);	
          setVisible(false);
        }
      } else if (name.equals("cancelButton")) {
        manager.cancelWizard(this);
      }
    }
  }

  public void update() {
    // Only the status line is cleared, so the values typed earlier stay in the fields.
    clearStatus();
  }

  public void processFeedback(ProcessEvent event) {
    // The worker's events are handed to the event thread, which owns the dialog and the wizard.
    if (! SwingUtilities.isEventDispatchThread()) {
      final ProcessEvent ev = event;
      SwingUtilities.invokeLater(new Runnable() { public void run() { processFeedback(ev); } });
      return;
    }
    // Any type code other than 0, 1 and 3 is ignored.
    switch(event.getEventType()) {
      case 0 : // progress feedback
        dialog.setText(event.getValue());
        dialog.setDetail(event.getDetail());
        break;
      case 1 : // process completed
        // Hiding the modal dialog lets the blocked setVisible(true) in upgradeTask return before
        // the wizard moves to the next window.
        dialog.setVisible(false);
        enableControlButtons(true);
        clearStatus();
        manager.nextWizardWindow(title);	
        setVisible(false);
        break;
      case 3 : // process failed
        // On failure this window stays visible with its buttons enabled, so the user can change
        // the connection and press Next again.
        dialog.setVisible(false);
        enableControlButtons(true);
        displayException(event);
        break;
    }
  }

  /**
   * Do the upgrade task.
   */

  public void upgradeTask(ConnectDef connect) {
    // Builds the dialog once, creates a fresh FTPServer and InstallDir for each call, and then
    // blocks in the modal dialog until processFeedback hides it.
    try {

      // Build dialog
      if (dialog==null) {
        Frame frame = JOptionPane.getFrameForComponent(this);
        // The dialog is modal, so setVisible(true) at the end of upgradeTask blocks this call
        // until a completed or failed event hides it; the worker thread must therefore not wait
        // for this call, yet report only once the dialog shows, or nothing would ever close it.
        dialog = new ProgressDialog(this, frame, "Server Connection progress...", true);
        dialog.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Cancel only raises the abort flag. The dialog stays up until the worker reports
            // completion or failure, because nothing else hides it.
            installDir.setAbort(true);
            ServerWindow.super.setInfo("The process is aborting... Please wait.");
          }
        });
      }

      // Extract the servers from definition
      System.out.println("FTP server : " + connect);

      final FTPServer server = new FTPServer(connect);
      // The search path comes from the shared wizard parameters that WizardWindow holds.
      installDir = new InstallDir(server, params.getSearchPath());
      installDir.addProcessListener(this);

      // Set install dir to parameteres.
      params.setInstallDir(installDir);      

      // Start thread and show dialog
      enableControlButtons(false);
      // InstallDir runs on its own thread and reports back through processFeedback, which hands
      // each callback to the event queue. The thread is started from that queue, which the modal
      // dialog below runs once it shows, so even a run that fails at once reports after the
      // dialog is up.
      final Thread worker = new Thread(installDir);
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          worker.start();
        }
      });

      // Set dialog location and show
      Point parentLocation = this.getLocationOnScreen();
      // Centers the dialog over this window; for example, a window at x=100 with width 600 and a
      // dialog of width 300 gives x = 100 + (600-300)/2 = 250.
      int x = parentLocation.x + (getWidth()-dialog.getWidth())/2;
      int y = parentLocation.y + (getHeight()-dialog.getHeight())/2;
      dialog.setLocation(x,y);
      // Blocks here, because the dialog is modal, until a completed or failed event hides it.
      dialog.setVisible(true);

    } catch (Exception exception) {
      // getLocationOnScreen throws if this window is not showing, and that case also lands here.
      exception.printStackTrace();
      dialog.setVisible(false);
      displayException(exception);
      enableControlButtons(true);
    }
  }

  /**
   * Keeps the latest text of each field in plain strings, so the getters return what was last
   * typed.
   */
  private static class ServerPanel extends JPanel implements DocumentListener {

    private JTextField ipText, userText;
    private JPasswordField pwdText;
    private String ip, user, pwd;
    private final ServerWindow serverWindow;

    public ServerPanel(ServerWindow serverWindow) {

      this.serverWindow = serverWindow;
      // The fields are filled with these defaults before their listeners are added, so the initial
      // values never pass through handleDocumentEvent.
      ip = "203.0.113.1";
      user = "admin";
      pwd = "";

      JLabel infoLabel = new JLabel("Connect to the server...");
      JLabel ipLabel = new JLabel("Server IP");
      JLabel userLabel = new JLabel("Username");
      JLabel pwdLabel = new JLabel("Password");

      ipText = new JTextField(15);
      ipText.setText(ip);
      // The "name" property tags each document, so the one shared listener can tell which field
      // changed.
      ipText.getDocument().putProperty("name","ipText");
      ipText.getDocument().addDocumentListener(this);
      userText = new JTextField(15);
      userText.setText(user);
      userText.getDocument().putProperty("name","userText");
      userText.getDocument().addDocumentListener(this);
      pwdText = new JPasswordField(15);
      pwdText.setText(pwd);
      pwdText.getDocument().putProperty("name","pwdText");
      pwdText.getDocument().addDocumentListener(this);

      GridBagLayout subGridBag = new GridBagLayout();
      GridBagConstraints subGridBagConstraints = new GridBagConstraints();
      // Labels sit in column 0 aligned right and fields sit in column 1 aligned left, one row per
      // value.
      subGridBagConstraints.gridx = 0;
      subGridBagConstraints.gridy = 0;
      // Both columns keep weightx 0.5, so extra width is split evenly between them, and each row
      // gets a third of extra height.
      subGridBagConstraints.weightx = 0.5;
      subGridBagConstraints.weighty = 0.33;
      // The label insets add a 10-pixel gap to the right of each label; the field insets at 220
      // leave that gap out.
      subGridBagConstraints.insets = new Insets(5,0,5,10);
      subGridBagConstraints.anchor = GridBagConstraints.EAST;
      subGridBag.setConstraints(ipLabel, subGridBagConstraints);
      subGridBagConstraints.gridy = 1;
      subGridBagConstraints.anchor = GridBagConstraints.EAST;
      subGridBag.setConstraints(userLabel, subGridBagConstraints);
      subGridBagConstraints.gridy = 2;
      subGridBagConstraints.anchor = GridBagConstraints.EAST;
      subGridBag.setConstraints(pwdLabel, subGridBagConstraints);

      subGridBagConstraints.gridx = 1;
      subGridBagConstraints.gridy = 0;
      subGridBagConstraints.insets = new Insets(5,0,5,0);
      subGridBagConstraints.anchor = GridBagConstraints.WEST;
      subGridBag.setConstraints(ipText, subGridBagConstraints);
      subGridBagConstraints.gridy = 1;
      subGridBagConstraints.anchor = GridBagConstraints.WEST;
      subGridBag.setConstraints(userText, subGridBagConstraints);
      subGridBagConstraints.gridy = 2;
      subGridBagConstraints.anchor = GridBagConstraints.WEST;
      subGridBag.setConstraints(pwdText, subGridBagConstraints);

      JPanel subPanel = new JPanel();
      subPanel.setLayout(subGridBag);
      subPanel.add(ipLabel);
      subPanel.add(userLabel);
      subPanel.add(pwdLabel);
      subPanel.add(ipText);
      subPanel.add(userText);
      subPanel.add(pwdText);

      GridBagLayout gridBag = new GridBagLayout();
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      // A 20-pixel bottom inset separates the info line from the field grid.
      gridBagConstraints.insets = new Insets(0,0,20,0);
      gridBag.setConstraints(infoLabel, gridBagConstraints);
      gridBagConstraints.gridy = 1;
      gridBagConstraints.insets = new Insets(0,0,0,0);
      gridBag.setConstraints(subPanel, gridBagConstraints);

      // A fixed preferred and minimum size makes the window's FlowLayout give this panel exactly
      // 544 by 256.
      Dimension size = new Dimension(544, 256);
      setPreferredSize(size);
      setMinimumSize(size);
      setBorder(BorderFactory.createEtchedBorder());
      setLayout(gridBag);
      add(infoLabel);
      add(subPanel);
    }

    public void insertUpdate (DocumentEvent e) {
      handleDocumentEvent(e);
    }

    public void removeUpdate (DocumentEvent e) {
      handleDocumentEvent(e);
    }

    /**
     * Only attribute changes arrive here, not text edits, so there is nothing to read.
     */
    public void changedUpdate (DocumentEvent e) {
    }

    /**
     * Reads the whole field text on every insert or removal rather than applying the change in the
     * event, and the password's char array is copied into a String.
     */
    public void handleDocumentEvent(DocumentEvent e) {
      Document document = e.getDocument();
      if (document.getProperty("name")=="ipText") 
        ip = ipText.getText();
      else if (document.getProperty("name")=="userText") 
        user = userText.getText();
      else if (document.getProperty("name")=="pwdText") 
        pwd = new String(pwdText.getPassword());
    }

    public String getIp() { return ip; }

    public String getUser() { return user; }

    public String getPwd() { return pwd; }
  }

  /**
   * A modal box with a status line, a smaller detail line and a Cancel button. The window's close
   * box is disabled, so it closes only when processFeedback hides it.
   */
  private static class ProgressDialog extends JDialog {

    private WizardWindow window;
    private JLabel progressText, progressDetail;
    private JButton cancelButton;
    private final ServerWindow serverWindow;

    public ProgressDialog(ServerWindow serverWindow, Frame frame, 
      String title, boolean modal) {
      super(frame, title, modal);

      this.serverWindow = serverWindow;

      progressText = new JLabel("Uploading to server...");
      JPanel textPanel = new JPanel();
      Dimension textSize = new Dimension(300,40);
      textPanel.setPreferredSize(textSize);
      textPanel.setMinimumSize(textSize);
      textPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 15));
      textPanel.add(progressText);

      progressDetail = new JLabel("Uploading to server...");
      Font labelFont = progressDetail.getFont();
      // The detail line uses the same font family, one point smaller and plain.
      progressDetail.setFont(new Font(labelFont.getName(),
        Font.PLAIN, labelFont.getSize()-1));
      JPanel detailPanel = new JPanel();
      Dimension detailSize = new Dimension(300,30);
      detailPanel.setPreferredSize(detailSize);
      detailPanel.setMinimumSize(detailSize);
      detailPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
      detailPanel.add(progressDetail);

      cancelButton = new JButton("Cancel");
      Dimension buttonSize = new Dimension(73,27);
      cancelButton.setPreferredSize(buttonSize);
      cancelButton.setMinimumSize(buttonSize);
      JPanel buttonPanel = new JPanel();
      Dimension buttonPanelSize = new Dimension(300,40);
      buttonPanel.setPreferredSize(buttonPanelSize);
      buttonPanel.setMinimumSize(buttonPanelSize);
      buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
      buttonPanel.add(cancelButton);

      JPanel mainPanel = new JPanel();
      Dimension mainSize = new Dimension(300,110);
      mainPanel.setPreferredSize(mainSize);
      mainPanel.setMinimumSize(mainSize);
      mainPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
      mainPanel.add(textPanel);
      mainPanel.add(detailPanel);
      mainPanel.add(buttonPanel);

      setContentPane(mainPanel);
      setResizable(false);
      // pack sizes the dialog from the 300 by 110 main panel, and it stays hidden until
      // upgradeTask positions and shows it.
      pack();
      setVisible(false);
      // The window's close box does nothing, so only the Cancel path can lead to the dialog
      // closing.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }

    public void addActionListener(ActionListener listener) {
      // The listener is forwarded to the Cancel button, which ServerWindow uses to request an
      // abort.
      cancelButton.addActionListener(listener);
    }

    public void setText(String text) {
      progressText.setText(text);
    }

    public void setDetail(String text) {
      progressDetail.setText(text);
    }
  }
}
