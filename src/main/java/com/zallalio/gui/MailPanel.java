/*
 * Collects mail settings (server, sender, recipient and optional SMTP login) in a fixed 300 x 210
 * form and hands them to registered MailListener objects. Callers can prefill fields through the
 * setters; ticking the authentication box enables the login and password fields, and unticking
 * clears and disables them. Pressing the setup button validates the input in actionPerformed and,
 * if it passes, calls postMail on each listener, with the authentication flag passed as the string
 * "true" or "false".
 */
package com.zallalio.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class MailPanel extends JPanel implements ActionListener
{

   private static final long serialVersionUID = 20080526232817L;

   /**
    * Shared by all instances for the labels and the check box.
    */
   private static Font       DEF_FNT          = new Font("Arial", Font.BOLD, 12);

   /**
    * Fixed form size; the field widths are derived from its width.
    */
   private Dimension         dimension        = null;
   private JButton           setButton        = null;
   private JCheckBox         authBox          = null;
   private JLabel            serverLabel      = null;
   private JLabel            fromLabel        = null;
   private JLabel            toLabel          = null;
   private JLabel            userLabel        = null;
   private JLabel            pwdLabel         = null;
   private JTextField        serverField      = null;
   private JTextField        fromField        = null;
   private JTextField        toField          = null;
   private JTextField        userField        = null;
   private JPasswordField    pwdField         = null;
   /**
    * Registered MailListener objects, created on the first add and null until then.
    */
   private Vector            listeners        = null;

   /**
    * Preferred, minimum and maximum size are all 300 x 210 and the layout is null, so setPanel
    * positions every component.
    */
   public MailPanel()
   {
      super();
      dimension = new Dimension(300, 210);
      this.setSize(dimension);
      this.setPreferredSize(dimension);
      this.setMaximumSize(dimension);
      this.setMinimumSize(dimension);
      this.setLayout(null);

      setPanel();
   }

   private void setPanel()
   {
      // Rows sit 25 px apart from y 10 (10, 35, 60, 85, 110, 135) with 20 px tall components;
      // labels are 100 px wide at x 10.
      serverLabel = new JLabel("Mail Server:");
      serverLabel.setOpaque(true);
      serverLabel.setBackground(Color.DARK_GRAY);
      serverLabel.setForeground(Color.WHITE);
      serverLabel.setFont(DEF_FNT);
      serverLabel.setHorizontalAlignment(JLabel.CENTER);
      serverLabel.setSize(100, 20);
      serverLabel.setLocation(10, 10);
      // Components are inserted at explicit indices 0 to 11 in creation order; an index may not
      // exceed the current component count, so moving a block requires renumbering the indices.
      this.add(serverLabel, 0);

      serverField = new JTextField();
      // Fields run width minus 122 from x 112: for 300 that is 178 px, leaving a 2 px gap after
      // the label and ending at x 290 with a 10 px right margin.
      serverField.setSize(dimension.width - 122, 20);
      serverField.setLocation(112, 10);
      serverField.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
      this.add(serverField, 1);

      fromLabel = new JLabel("From:");
      fromLabel.setOpaque(true);
      fromLabel.setBackground(Color.DARK_GRAY);
      fromLabel.setForeground(Color.WHITE);
      fromLabel.setFont(DEF_FNT);
      fromLabel.setHorizontalAlignment(JLabel.CENTER);
      fromLabel.setSize(100, 20);
      fromLabel.setLocation(10, 35);
      this.add(fromLabel, 2);

      fromField = new JTextField();
      fromField.setSize(dimension.width - 122, 20);
      fromField.setLocation(112, 35);
      fromField.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
      this.add(fromField, 3);

      toLabel = new JLabel("To:");
      toLabel.setOpaque(true);
      toLabel.setBackground(Color.DARK_GRAY);
      toLabel.setForeground(Color.WHITE);
      toLabel.setFont(DEF_FNT);
      toLabel.setHorizontalAlignment(JLabel.CENTER);
      toLabel.setSize(100, 20);
      toLabel.setLocation(10, 60);
      this.add(toLabel, 4);

      toField = new JTextField();
      toField.setSize(dimension.width - 122, 20);
      toField.setLocation(112, 60);
      toField.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
      this.add(toField, 5);

      authBox = new JCheckBox("SMTP Authentication");
      authBox.setOpaque(true);
      authBox.setBackground(Color.DARK_GRAY);
      authBox.setForeground(Color.WHITE);
      authBox.setFont(DEF_FNT);
      authBox.setSize(200, 20);
      authBox.setLocation(10, 85);
      authBox.addActionListener(this);
      this.add(authBox, 6);

      userLabel = new JLabel("Login");
      userLabel.setOpaque(true);
      userLabel.setBackground(Color.DARK_GRAY);
      userLabel.setForeground(Color.WHITE);
      userLabel.setFont(DEF_FNT);
      userLabel.setHorizontalAlignment(JLabel.CENTER);
      userLabel.setSize(100, 20);
      userLabel.setLocation(10, 110);
      this.add(userLabel, 7);

      userField = new JTextField();
      userField.setSize(dimension.width - 122, 20);
      userField.setLocation(112, 110);
      userField.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
      // Login and password start disabled and are enabled only while the authentication box is
      // ticked.
      userField.setEnabled(false);
      this.add(userField, 8);

      pwdLabel = new JLabel("Password");
      pwdLabel.setOpaque(true);
      pwdLabel.setBackground(Color.DARK_GRAY);
      pwdLabel.setForeground(Color.WHITE);
      pwdLabel.setFont(DEF_FNT);
      pwdLabel.setHorizontalAlignment(JLabel.CENTER);
      pwdLabel.setSize(100, 20);
      pwdLabel.setLocation(10, 135);
      this.add(pwdLabel, 9);

      pwdField = new JPasswordField();
      pwdField.setSize(dimension.width - 122, 20);
      pwdField.setLocation(112, 135);
      pwdField.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
      pwdField.setEnabled(false);
      this.add(pwdField, 10);

      // Placed at y 170, below the last row, which ends at 155.
      setButton = new JButton("Setup Mail Service");
      setButton.setSize(150, 25);
      setButton.setLocation(10, 170);
      setButton.addActionListener(this);
      this.add(setButton, 11);
   }

   /**
    * Forwards the six values unchanged, in postMail's order, to each listener in registration
    * order.
    */
   private void firePostMailEvent(String sa, String ms, String mf, String mt, String u, String p)
   {
      if (null != listeners)
      {
         for (int i = 0; i < listeners.size(); i++)
         {
            ((MailListener) listeners.get(i)).postMail(sa, ms, mf, mt, u, p);
         }
      }
   }

   /**
    * No duplicate check: a listener added twice receives each post twice.
    */
   public boolean addMailListener(final MailListener listener)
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
   public boolean removeMailListener(final MailListener listener)
   {
      if (null == listeners)
      {
         return false;
      }
      return listeners.remove(listener);
   }

   /**
    * setSelected only changes the check mark; enabling or clearing the login fields happens in
    * actionPerformed, which this call does not trigger.
    */
   public void setAuthBox(final boolean val)
   {
      authBox.setSelected(val);
   }

   public boolean getAuthBox()
   {
      return authBox.isSelected();
   }

   public void setServerField(final String val)
   {
      serverField.setText(val);
   }

   public void setFromField(final String val)
   {
      fromField.setText(val);
   }

   public void setToField(final String val)
   {
      toField.setText(val);
   }

   public void setUserField(final String val)
   {
      userField.setText(val);
   }

   public void setPwdField(final String val)
   {
      pwdField.setText(val);
   }

   public void actionPerformed(final ActionEvent event)
   {
      final Object src = event.getSource();

      // Check box clicks toggle the login fields; the setup button reads and validates the whole
      // form.
      if (src.equals(authBox))
      {
         if (authBox.isSelected())
         {
            userField.setEnabled(true);
            pwdField.setEnabled(true);
         }
         else
         {
            userField.setEnabled(false);
            pwdField.setEnabled(false);
            // Clearing both fields means ticking the box again starts from empty credentials.
            userField.setText(null);
            pwdField.setText(null);
         }
      }
      else if (src.equals(setButton))
      {
         final String ms = serverField.getText();
         final String mf = fromField.getText();
         final String mt = toField.getText();
         final boolean au = authBox.isSelected();
         final String u = userField.getText();
         // The password comes from the field as a char array and is copied into a String for the
         // listener call.
         final String p = new String(pwdField.getPassword());

         // lets check whether we have all the required parts
         if ((ms.length() > 0) && (mf.length() > 0) && (mt.length() > 0) && (mf.indexOf("@") > 0)
               && (mt.indexOf("@") > 0))
         {
            // Reached only when server, from and to are non-empty and both addresses contain "@"
            // after the first character: "a@b" has indexOf 1 and passes, "@b" has 0 and fails;
            // failing input fires nothing and shows no message.
            if (au)// use smtp authentication
            {
               firePostMailEvent("true", ms, mf, mt, u, p);
            }
            else
            {
               // Without authentication, login and password are sent as the four-letter string
               // "null", not as null references.
               firePostMailEvent("false", ms, mf, mt, "null", "null");
            }
         }
      }
   }

}
