/*
 * A modal dialog shows a progress panel and, on its own thread, deletes an organization node and
 * its children through the tree and then closes itself. The thread waits three seconds first;
 * during that time the panel's abort action sets aborted and interrupts the wait, so no deletion
 * is done. The dialog is the panel's ActionListener, and the panel is passed to the tree so the
 * deletion can report to it.
 */
package ncase.swing;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

import ncase.util.NCaseUI;

public class DelOrgDialog extends JDialog implements
                                         Runnable,
                                         ActionListener {
  private OrganizationTree tree;
  private String orgCode;
  private Thread delThread;
  /**
   * Checked only once, after the wait; abort is disabled before the deletion starts.
   */
  private boolean aborted;
  
  public DelOrgDialog(Dialog dia, String title, 
                      OrganizationTree tree,
                      String orgCode) {
    super(dia, title, true);
    initDialog(tree, orgCode);
  }

  public DelOrgDialog(Frame dia, String title, 
                      OrganizationTree tree,
                      String orgCode) {
    super(dia, title, true);
    initDialog(tree, orgCode);
  }

  protected void initDialog(OrganizationTree ot, String oc) {
    tree = ot;
    orgCode = oc;
    aborted = false;
    
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    
    TreeActionProgressPanel tapp = 
                     new TreeActionProgressPanel(NCaseUI.getTranslation("Deleted"),
                                                     this);
    setContentPane(tapp);

    // Started in the constructor, so the three-second countdown begins before the caller shows the
    // modal dialog.
    delThread = new Thread(this);
    delThread.start();
  }
  
  /**
   * The interrupt cuts the sleep short; run then sees aborted and skips the deletion.
   */
  public void abortDel() {
    aborted = true;
    delThread.interrupt();
    delThread = null;
  }

  public void dispose() {
    super.dispose();
    tree = null;
    orgCode = null;
    delThread = null;
  }
  
  public void run() {
    // need to wait, so the progress can be initialized...
    try {
      // An interrupt lands in the catch and moves straight on to the aborted check.
      Thread.sleep(3000);
    }
    catch (Exception ignored) {}

    if (!aborted) {
      TreeActionProgressPanel tapp
        = (TreeActionProgressPanel) getContentPane();
      tapp.setAbortEnabled(false);
      
      try {
        tree.deleteNodeAndChildren(orgCode, tapp);
      }
      catch (Exception e) {
        // A failure is only traced, and the dialog still closes.
        NCaseUI.trace("DelOrgDialog", "delete failed:"+e, 2);
      }
    }
    
    tree = null;
    orgCode = null;
    
    dispose();
    setVisible(false);
    delThread = null;
  }

  /**
   * Any action from the progress panel counts as an abort.
   */
  public void actionPerformed(ActionEvent eve) {
    TreeActionProgressPanel tapp
      = (TreeActionProgressPanel) getContentPane();
    tapp.setAbortEnabled(false);
    abortDel();
  }
}
