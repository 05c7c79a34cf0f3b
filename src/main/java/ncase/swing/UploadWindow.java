/*
 * Wizard step that runs an UploadProcess on a new thread when Next is pressed and displays its
 * progress. The window registers itself as the process's listener: message events are appended to
 * a text area, success moves to the next wizard window, failure shows the exception and re-enables
 * the buttons, and event 4 enables Cancel. Cancel asks for confirmation and sets the abort flag
 * only while the process reports "yes"; before any process exists, or once it reports "no", it
 * cancels the wizard, and during "not yet" it does nothing.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class UploadWindow extends WizardWindow implements ActionListener, ProcessListener {
   	String title = "Upload Process";
    UploadPanel uploadPanel;
    /**
     * Most recent process; null until Next is first pressed, which is how Cancel tells that
     * nothing has run yet.
     */
    UploadProcess upload;

    /**
     * Class constructor.
     */
    public UploadWindow(WizardSupervisor manager) {
        super(manager);
        setTitle(title);
        setHeader(title);
        addActionListener(this);

        // The panel shows the install directory taken from the wizard's shared parameters.
        uploadPanel = new UploadPanel(this, params.getInstallDir());

        getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        getContentPane().add(headerPanel);
        getContentPane().add(uploadPanel);
        getContentPane().add(buttonPanel);
        getContentPane().add(statusPanel);
    }

    /**
     * Refreshes the directory field from the parameters and empties both the progress area and the
     * status line.
     */
    public void update() {
       uploadPanel.update(params.getInstallDir());
       clearStatus();
    }

    public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();
        // Buttons are routed by their component name, so every source of this listener must be a
        // Component with a name set.
        String name = ((Component)object).getName();

        if (object instanceof JButton) {
            JButton button = (JButton) object;
            if (name.equals("backButton")) {
              manager.backWizardWindow(title);
              setVisible(false);
            }
    	    else if (name.equals("nextButton")) {
                clearStatus();
                uploadPanel.clearProgressArea();

                try {
                    // The constructor throws when no server is set; the catch then re-enables the
                    // buttons and shows the error without starting a thread.
                    upload = new UploadProcess(this);
                    upload.addProcessListener(this);
                    // Control buttons stay disabled until the process sends event 1 or 3.
                    enableControlButtons(false);
                    (new Thread(upload)).start();
                } catch (Exception e) {
                    enableControlButtons(true);
                    displayException(e);
                }
            }
            else if (name.equals("cancelButton")) {
               if (upload == null)
                   manager.cancelWizard(this);
               else {
                   // The empty statement deliberately ignores Cancel while the process connects
                   // and checks versions.
                   if (upload.canCancel().equals("not yet")) ;
                   else if (upload.canCancel().equals("yes")) {
                       String [] message3 = new String[] {
                            "You are interrupting a running process.",
                            "This will leave the server in an unknown state.",
                            "Do you wish to interrupt?"
                       };
                       Object[] options = {"Yes","No"};
                       int option = JOptionPane.showConfirmDialog(this,
                                                               message3,
                                                               "Select An Option",
                                                               JOptionPane.YES_NO_OPTION);
                          if (option == JOptionPane.YES_OPTION) {
                              // The abort only takes effect at the process's next checkpoint,
                              // after which it reports an error event 3.
                              upload.setAbort(true);
                              setInfo("The process is aborting... Please wait.");
                          }
                   }
                   else if (upload.canCancel().equals("no")) {
                      // "no" means the last process has finished or failed, so Cancel leaves the
                      // wizard.
                      manager.cancelWizard(this);
                   }
               }
            }
        }
    }

    public void processFeedback(ProcessEvent processEvent) {
        // Type 0 carries a progress line, 1 means success, 3 an error and 4 that cancelling is now
        // allowed; other types are ignored.
        int eventType = processEvent.getEventType();

        if (eventType == 0) {
            // Each message gets its own line because the process sends messages without a trailing
            // newline.
            uploadPanel.writeToProgressArea(processEvent.getValue()+"\n");
            uploadPanel.scrollProgressArea();
        } else if (eventType == 1) {
        	clearStatus();
            enableControlButtons(true);
            manager.nextWizardWindow(title);
            setVisible(false);
        } else if (eventType == 3) {
            enableControlButtons(true);
            displayException(processEvent);
        } else if (eventType == 4) {
            enableCancel(true);
        }
    }

    /**
     * Panel showing the installation directory and a text area
     * with the progress messages of the upload.
     */
    private static class UploadPanel extends JPanel {
        private JTextField dirText;
        private JTextArea progressArea;
        private final UploadWindow uploadWindow;

    	/**
    	 * Builds two stacked sections, a label over the read-only install directory field and a
    	 * label over a scrolling progress area, each laid out with its own GridBagLayout.
    	 */
    	public UploadPanel(UploadWindow win, InstallDir installDir) {
            uploadWindow = win;

            //section one
            JLabel installDirLabel = new JLabel("Installation Directory");
            dirText = new JTextField(35);
            dirText.setText(installDir.getDir());
            dirText.setEditable(false);

            GridBagLayout gridBag = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = new Insets(0, 0, 10, 0);
            gridBag.setConstraints(installDirLabel, gbc);
            gbc.gridy = 1;
            gbc.insets = new Insets(0, 0, 0, 0);
            gridBag.setConstraints(dirText, gbc);

            JPanel installDirPanel = new JPanel();
            installDirPanel.setLayout(gridBag);
            installDirPanel.add(installDirLabel);
            installDirPanel.add(dirText);

            //section two
            JLabel progressLabel = new JLabel("Click \"Next\" to start upload...");
            progressArea = new JTextArea(6, 45);
            progressArea.setEditable(false);
            JScrollPane scroller = new JScrollPane(progressArea);
            scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

            GridBagLayout gridBag2 = new GridBagLayout();
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.gridx = 0;
            gbc2.gridy = 0;
            gbc2.insets = new Insets(0, 0, 10, 0);
            gridBag2.setConstraints(progressLabel, gbc2);
            gbc2.gridy = 1;
            gbc2.insets = new Insets(0, 0, 0, 0);
            gridBag2.setConstraints(scroller, gbc2);

            JPanel progressPanel = new JPanel();
            progressPanel.setLayout(gridBag2);
            progressPanel.add(progressLabel);
            progressPanel.add(scroller);

            //uploadPanel
            GridBagLayout gridBag3 = new GridBagLayout();
            GridBagConstraints gbc3 = new GridBagConstraints();
            gbc3.gridx = 0;
            gbc3.gridy = 0;
            // The weights give the directory section 30 percent and the progress section 70
            // percent of spare height, with the directory section anchored to the bottom of its
            // cell.
            gbc3.weighty = 0.3;
            gbc3.anchor = GridBagConstraints.SOUTH;
            gridBag3.setConstraints(installDirPanel, gbc3);
            gbc3.gridy = 1;
            gbc3.weighty = 0.7;
            gbc3.anchor = GridBagConstraints.CENTER;
            gridBag3.setConstraints(progressPanel, gbc3);

            // Fixes the preferred and minimum size at 544 by 256 so the flow layout of the window
            // keeps the panel from shrinking.
            Dimension dimension = new Dimension(544, 256);
            this.setPreferredSize(dimension);
            this.setMinimumSize(dimension);

            this.setBorder(BorderFactory.createEtchedBorder());
            this.setLayout(gridBag3);
            this.add(installDirPanel);
            this.add(progressPanel);

    	}

        public void update(InstallDir installDir) {
            dirText.setText(installDir.getDir());
            clearProgressArea();
        }

        public void clearProgressArea() {
            progressArea.setText("");
        }

        public void writeToProgressArea(String message) {
            progressArea.append(message);
        }

        public void scrollProgressArea() {
            // Moving the caret to the end of the text makes the scroll pane follow the newest
            // line.
            progressArea.setCaretPosition(progressArea.getDocument().getLength());
        }
    }
}
