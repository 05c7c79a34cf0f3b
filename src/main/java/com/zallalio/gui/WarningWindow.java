/*
 * Shows a borderless 400 x 100 message window that slides up from below the bottom-right corner of
 * the screen, offers Ok and Cancel, and confirms itself after one minute if neither is pressed.
 * warning() makes it visible, starts a Swing Timer that raises it 10 px every 40 ms, and starts an
 * AutoConfirm thread that waits on its own monitor. Ok and Cancel clear the shared confirm flag
 * and notify that thread so it skips the automatic confirm; every close hides the window, moves it
 * back to the start point and notifies the WarningListener objects.
 */
package com.zallalio.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

public class WarningWindow extends JWindow implements ActionListener
{

   private static final long serialVersionUID = 20080303094638L;

   /**
    * Shared with AutoConfirm: Ok and Cancel clear it to suppress the automatic confirm, and the
    * thread sets it back to true after waking.
    */
   private boolean           confirm          = true;
   /**
    * Thread of the current warning; also the monitor Ok and Cancel synchronize on and notify to
    * wake it early.
    */
   private AutoConfirm       autoConfirm      = null;
   private Dimension         dimension        = null;
   private Dimension         screenDim        = null;
   /**
    * Just below the visible screen, flush with the right edge for the 400 px width; the window
    * returns here after each close so the next warning slides in again.
    */
   private Point             startLocation    = null;
   private Font              font             = null;
   private JPanel            warningPanel     = null;
   private JLabel            messageLabel     = null;
   private JButton           okButton         = null;
   private JButton           cancelButton     = null;
   private Timer             timer            = null;
   private Vector            listeners        = null;

   public WarningWindow()
   {
      super();
      dimension = new Dimension(400, 100);
      font = new Font("Arial", Font.BOLD, 12);
      // 40 ms ticks drive the slide-in; the window is the timer's listener, so ticks arrive in
      // actionPerformed.
      timer = new Timer(40, this);
      screenDim = Toolkit.getDefaultToolkit().getScreenSize();
      startLocation = new Point(screenDim.width - 400, screenDim.height);

      warningPanel = new JPanel();
      warningPanel.setSize(dimension);
      warningPanel.setPreferredSize(dimension);
      warningPanel.setMaximumSize(dimension);
      warningPanel.setMinimumSize(dimension);
      warningPanel.setLayout(null);
      warningPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));

      messageLabel = new JLabel();
      messageLabel.setFont(font);
      messageLabel.setHorizontalAlignment(JLabel.CENTER);
      messageLabel.setSize(380, 25);
      messageLabel.setLocation(10, 25);
      warningPanel.add(messageLabel, 0);

      okButton = new JButton("Ok");
      okButton.setSize(80, 25);
      okButton.setLocation(100, 60);
      okButton.addActionListener(this);
      warningPanel.add(okButton, 1);

      cancelButton = new JButton("Cancel");
      cancelButton.setSize(80, 25);
      cancelButton.setLocation(220, 60);
      cancelButton.addActionListener(this);
      warningPanel.add(cancelButton, 2);

      this.setLocation(startLocation);
      this.getContentPane().add(warningPanel);
      // Sizes the window to the 400 x 100 panel.
      this.pack();
   }

   private void fireConfirmActionEvent()
   {
      if (null != listeners)
      {
         for (int i = 0; i < listeners.size(); i++)
         {
            ((WarningListener) listeners.get(i)).confirmAction();
         }
      }
   }

   private void fireCancelActionEvent()
   {
      if (null != listeners)
      {
         for (int i = 0; i < listeners.size(); i++)
         {
            ((WarningListener) listeners.get(i)).cancelAction();
         }
      }
   }

   /**
    * Called by AutoConfirm after the timeout; hides and resets the window like Ok and fires
    * confirm, leaving the flag for the thread to reset.
    */
   private void autoConfirm()
   {
      this.setVisible(false);
      this.setLocation(startLocation);
      fireConfirmActionEvent();
   }

   public void actionPerformed(final ActionEvent e)
   {
      final Object src = e.getSource();
      // Ok and Cancel differ only in which listener method they fire.
      if (src.equals(okButton))
      {
         synchronized (autoConfirm)
         {// stop the pending auto confirm
            confirm = false;
            autoConfirm.notify();
         }
         this.setVisible(false);
         this.setLocation(startLocation);
         fireConfirmActionEvent();
      }
      else if (src.equals(cancelButton))
      {
         synchronized (autoConfirm)
         {// stop the pending auto confirm
            confirm = false;
            autoConfirm.notify();
         }
         this.setVisible(false);
         this.setLocation(startLocation);
         fireCancelActionEvent();
      }
      else if (src.equals(timer))
      {
         // slide the window up until it is fully visible
         final Point newLoc = this.getLocation();
         // The target top edge is 130 px above the screen bottom; each tick moves 10 px and clamps
         // to it. On a 1080 px screen: start 1080, target 950, 13 ticks reach 950 and the 14th
         // stops the timer.
         final int ll = screenDim.height - 130;
         if (newLoc.y > ll)
         {
            newLoc.y -= 10;
            newLoc.y = (newLoc.y > ll) ? newLoc.y : ll;
            this.setLocation(newLoc);
         }
         else
         {
            timer.stop();
         }
      }

      // Repaints after every event, including each timer tick.
      this.repaint();
   }

   public void warning(final String message)
   {
      // Ignored while already visible, so a second warning neither changes the text nor starts
      // another thread.
      if ((!this.isVisible()))
      {
         this.setVisible(true);
         messageLabel.setText(message);
         timer.start();
         // start auto confirm thread
         autoConfirm = new AutoConfirm(this);
         // Each warning gets a new AutoConfirm, replacing the object Ok and Cancel synchronize on.
         autoConfirm.start();
      }
   }

   /**
    * No duplicate check: a listener added twice is notified twice.
    */
   public boolean addRDWarningListener(final WarningListener listener)
   {
      if (null == listeners)
      {
         listeners = new Vector();
      }
      return listeners.add(listener);
   }

   /**
    * Returns false when no listener was ever added, otherwise whether one occurrence was removed.
    */
   public boolean removeRDWarningListener(final WarningListener listener)
   {
      if (null == listeners)
      {
         return false;
      }
      return listeners.remove(listener);
   }

   /*
    * confirms the warning automatically after a timeout
    */
   private static class AutoConfirm extends Thread
   {
      /**
       * Window whose confirm flag is read and reset after the wait.
       */
      private final WarningWindow owner;

      private AutoConfirm(final WarningWindow warningWindow)
      {
         super();
         owner = warningWindow;
      }

      /**
       * Waits on this thread object's monitor, the one Ok and Cancel notify; returns after ms
       * milliseconds, on notify, or on interrupt, which is ignored.
       */
      private void sleeping(final long ms)
      {
         synchronized (this)
         {
            try
            {
               this.wait(ms);
            }
            catch (final InterruptedException e)
            {
               // do nothing
            }
         }
      }

      public void run()
      { // 1 min auto confirm
         // Wakes after 60000 ms or early on Ok or Cancel; confirms only if neither cleared the
         // flag, then resets it to true for the next warning.
         sleeping(60000);
         if (owner.confirm)
         {
            owner.autoConfirm();
         }
         owner.confirm = true;
      }
   }
}
