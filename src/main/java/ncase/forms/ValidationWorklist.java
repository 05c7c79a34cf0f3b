/*
 * Shows reports awaiting verification in a results tree and opens the selected one in a
 * transcription form. A side-bar panel of three filter switches turns the ticked ones into a
 * status pattern. getSearchParams adds that pattern to the inherited search parameters. Each
 * switch is a checkbox plus an icon button, and toggling one sends an action event back to this
 * worklist, which passes it to the inherited action handler. A single renderer draws every tree
 * row as a status icon and title above two lines of patient and study details. Selecting one row
 * stores its identifiers in inherited fields and overlays a ReportTranscriptionForm that reports
 * completion back to this worklist.
 */
package ncase.forms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import ncase.query.QueryFactory;
import ncase.swing.TvContainer;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.Thumbnail;
import ncase.util.DicomDict;
import ncase.util.DicomName;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/**
*  ValidationWorklist
*  - a context for transcribe and verify
**/
public class ValidationWorklist extends ReportWorklist
{
   /**
    * Side-bar switches; null until the constructor body assigns it, so methods called during
    * superclass construction must check it.
    */
   private SideBarStatusFilter filter;

   public ValidationWorklist ()
   {
      super ("Unverified Reports");
      // One renderer instance draws every row of the results tree, and the results tree's menus
      // are switched off.
      ppwl.setTreeCellRenderer (new VWCellRenderer (this));
      ppwl.setMenusEnabled (false);

      // This worklist is both the owner and the listener, so every switch toggle arrives in
      // actionPerformed with a FilterSwitch as its source.
      filter = new SideBarStatusFilter (this, this);
      addSideBarApplication ("Status Filter", filter, false, 0);
   }

   public void updateUILocale()
   {
      super.updateUILocale();
      if (filter != null) filter.updateUILocale();
   }

   public void actionPerformed (ActionEvent e)
   {
      // Events whose source is a TvContainer are dropped here and never reach the inherited
      // handler; all others, including filter switch toggles, are passed on.
      if (e.getSource() instanceof TvContainer) return;
      super.actionPerformed (e);
   }

   public QueryListModel makeQuery ()
   {
      QueryListModel q = null;
      try
      {
         // Uses the RIS connection's report query instead of a worklist query; on any exception
         // the trace is printed and null is returned.
         q = QueryFactory.getRisConnection().getReportQuery();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return q;
   }

   protected Hashtable getSearchParams()
   {
      Hashtable ht = super.getSearchParams();
      String status = "";
      // filter is still null if this runs during superclass construction, so the status then falls
      // back to the default below.
      if (filter != null) status = filter.getFilter();
      // No switch ticked, or no filter yet, gives the fixed pattern "!*v*"; with Interim and
      // Training ticked the value is "*p*|*T*".
      if (status.length() < 1) status = "!*v*";
      // The status pattern goes under the same tag that displaySelection reads into stuStatus.
      ht.put ("[0x0032][0x000a]", status);
      return ht;
   }

   public void displaySelection()
   {
      Vector v = ppwl.getSelectedDetails();
      // Acts only when exactly one row is selected; none or several do nothing.
      if (v == null || v.size() != 1) return;
      Hdr hdr = (Hdr) v.elementAt (0);

      String studyUID = hdr.getString ("[0x0020][0x000d]");
      // A selection without a valid study UID is traced and ignored, leaving the previous form and
      // stored fields in place.
      if (!DicomDict.isUID (studyUID))
      {
         NCaseUI.trace ("ValidationWorklist", "No Study UID in selection", 3);
         return;
      }
      stuStatus = hdr.getString ("[0x0032][0x000a]", "");
      // Dashes become spaces and the ends are trimmed, so "-p-" is stored as "p" and "p-a" as "p
      // a".
      stuStatus = stuStatus.replace ('-', ' ').trim();
      seriesUID = hdr.getString ("[0x0020][0x000e]");
      seriesDate = hdr.getString ("[0x0008][0x0021]");
      seriesTime = hdr.getString ("[0x0008][0x0031]");
      reportUID = hdr.getString ("[0x0008][0x0018]");

      // A new form is built for each selection from its header, and this worklist listens for that
      // form reporting completion.
      rtf = new ReportTranscriptionForm (hdr);
      rtf.addReportDoneListener (this);
      setApplicationOverlay (rtf);
   }

   /**
    * Vertical stack of three FilterSwitch rows whose ticked codes form the status pattern.
    */
   private static class SideBarStatusFilter extends JPanel implements LocaleListener
   {
    private final ValidationWorklist owner;
      public SideBarStatusFilter (ValidationWorklist owner, ActionListener l)
      {
        this.owner = owner;
         setOpaque (false);
         // No layout manager: doLayout positions the rows itself.
         setLayout (null);

         // Each switch carries its display text, icon base name and status code; the code is what
         // getFilter puts into the pattern.
         add (new FilterSwitch (owner, "Interim", "reportinterim", "p", l));
         add (new FilterSwitch (owner, "Approved", "reportapproved", "a", l));
         add (new FilterSwitch (owner, "Training", "reportcpd", "T", l));
      }

      public void updateUILocale()
      {
         // Passes the locale change to every child that listens for it, so each button relabels
         // itself.
         for (int i = 0; i < getComponentCount(); i++)
         {
            Component c = getComponent (i);
            if (c instanceof LocaleListener)
               ((LocaleListener) c).updateUILocale();
         }
      }

      /**
       * 34 pixels per row, so three switches ask for 64 by 102.
       */
      public Dimension getPreferredSize() { return new Dimension (64, 34*getComponentCount()); }
      public Dimension getMaximumSize() { return getPreferredSize(); }
      public Dimension getMinimumSize() { return getPreferredSize(); }

      public void doLayout()
      {
         int n = getComponentCount();
         if (n < 1) return;
         Dimension d = getSize();
         // Rows share the height equally with a 2-pixel gap below each; a height of 102 gives rows
         // at 0, 34 and 68, each 32 tall, and any remainder of the division stays empty at the
         // bottom.
         int h = d.height / n;
         for (int i = 0; i < n; i++)
         {
            getComponent (i).setBounds (0, i*h, d.width, h-2);
         }
      }

      public String getFilter()
      {
         String filter = "";
         // Every child is cast to FilterSwitch, so only switches may be added to this panel.
         for (int i = 0; i < getComponentCount(); i++)
         {
            FilterSwitch fs = (FilterSwitch) getComponent (i);
            if (!fs.isSelected()) continue;
            if (filter.length() > 0) filter += '|';
            // Each ticked code is wrapped in asterisks and joined with '|' in component order;
            // Interim and Approved give "*p*|*a*", and nothing ticked gives an empty string.
            filter += '*' + fs.getFilter() + '*';
         }
         return filter;
      }
   }

   /**
    * One filter row: a checkbox on the left and an icon button with translated text that also
    * toggles it.
    */
   private static class FilterSwitch extends JPanel
         implements ActionListener, LocaleListener
   {
      private JCheckBox jcb;
      private JButton jb;
      /**
       * Receives a relabelled event for every toggle made through either control.
       */
      private ActionListener theListener;
      /**
       * Untranslated text, kept so updateUILocale can translate it again.
       */
      private String label;
      private final ValidationWorklist owner;
      public FilterSwitch (ValidationWorklist owner, String text,
            String image, String filter, ActionListener l)
      {
         this.owner = owner;
         theListener = l;
         label = text;
         setLayout (null);

         jcb = new JCheckBox ();
         jcb.setOpaque (false);
         jcb.addActionListener (this);
         add (jcb);

         Dimension d = new Dimension (24, 24);
         // Normal and rollover icons are loaded from the image base name with ".gif" and "ro.gif"
         // appended, both sized 24 by 24.
         Thumbnail ty = new Thumbnail (NCaseUI.getIcon (image+".gif"));
         ty.setPreferredSize (d);
         jb = new JButton (NCaseUI.getTranslation (text), ty);
         jb.setHorizontalAlignment (JButton.LEFT);
         jb.setOpaque (false);
         jb.setFocusPainted (false);
         // The button's action command holds the status code; getFilter and the forwarded event
         // both read it from here.
         jb.setActionCommand (filter);
         jb.addActionListener (this);
         Thumbnail tro = new Thumbnail (NCaseUI.getIcon (image+"ro.gif"));
         tro.setPreferredSize (d);
         jb.setRolloverIcon (tro);
         jb.setRolloverEnabled (true);
         add (jb);
      }

      public void updateUILocale()
      {
         jb.setText (NCaseUI.getTranslation (label));
      }

      public void actionPerformed (ActionEvent e)
      {
         // A click on the button flips the checkbox here; a click on the checkbox was already
         // flipped by Swing, so both paths end in the same state.
         if (e.getSource() instanceof JButton)
            jcb.setSelected (!jcb.isSelected());
         // Forwards a new event with this switch as source and command "Filter=" plus the code,
         // e.g. "Filter=p", whichever control was clicked.
         theListener.actionPerformed (new ActionEvent (this,
                  ActionEvent.ACTION_PERFORMED,
                  "Filter="+jb.getActionCommand()));
      }

      public boolean isSelected()
      {
         return jcb.isSelected();
      }

      public String getFilter()
      {
         return jb.getActionCommand();
      }

      public Dimension getPreferredSize()
      {
         // Width is checkbox plus button side by side; height follows the button alone.
         Dimension dd = jb.getPreferredSize();
         Dimension dc = jcb.getPreferredSize();
         return new Dimension (dd.width+dc.width, dd.height);
      }

      public void doLayout()
      {
         Dimension d = getSize();
         Dimension dc = jcb.getPreferredSize();
         // The checkbox keeps its preferred width at full height; the button fills the remaining
         // width.
         jcb.setBounds (0, 0, dc.width, d.height);
         jb.setBounds (dc.width, 0, d.width-dc.width, d.height);
      }
   }

   /**
    * Single component reused for every tree row: getTreeCellRendererComponent copies one row's
    * fields into this instance and paint then draws them.
    */
   private static class VWCellRenderer extends JComponent
         implements TreeCellRenderer
   {
      private Thumbnail prelIm;
      private Thumbnail teachIm;
      private Thumbnail unverIm;
      private Thumbnail statusIcon;

      private String statusName;
      private String patNam;
      private String patDob;
      private String patID;
      private String stuDes;
      private String stuDate;
      private String accNum;

      private Font boldFont;
      private Font detFont;

    private final ValidationWorklist owner;
      public VWCellRenderer (ValidationWorklist owner)
      {
        this.owner = owner;
         prelIm = new Thumbnail (NCaseUI.getIcon ("pending.gif"));
         teachIm = new Thumbnail (NCaseUI.getIcon ("reportcpd.gif"));
         unverIm = new Thumbnail (NCaseUI.getIcon ("unverified.gif"));
         setLayout (null);
         setOpaque (false);
         // Lavender fill, shown only while the component is opaque, which happens for the selected
         // row.
         setBackground (new Color (212, 180, 254));
         boldFont = new Font ("Arial", Font.BOLD, 14);
         detFont = new Font ("Arial", Font.PLAIN, 12);
      }

      public void paint (Graphics g)
      {
         Dimension d = getSize();
         if (isOpaque())
         {
            g.setColor (getBackground());
            g.fillRect (0, 0, d.width, d.height);
         }
         // statusIcon is set by getTreeCellRendererComponent, so paint relies on that call having
         // run first.
         statusIcon.paintIcon (this, g, 0, 2);

         int x = 52;
         int y = 14;
         String text = NCaseUI.getTranslation (statusName);
         Font f = boldFont;
         // canDisplayUpTo returns -1 when the bold font can show the whole text; any other value
         // means a character is missing, so a font able to show the text is looked up instead.
         if (f.canDisplayUpTo (text) >= 0)
               f = NCaseUI.getCapableFont ("validationworklist.titlefont", text, f);
         g.setColor (Color.black);
         g.setFont (f);
         g.drawString (text, x, y);

         y += 16;
         // Rows lacking a patient name or study date show only the status title.
         if (patNam == null || stuDate == null) return;
         String date = NCaseUI.getFormattedDate (stuDate);
         String dob = NCaseUI.getFormattedDate (patDob);
         text = DicomName.getFormattedName (patNam);
         // This joined string is used only to check that the detail font can show every character
         // of both lines; it is never drawn.
         String line = text +", "+dob +patID +stuDes +date +accNum;
         f = detFont;
         if (f.canDisplayUpTo (line) >= 0)
               f = NCaseUI.getCapableFont ("validationworklist.font", line, f);
         g.setFont (f);
         FontMetrics fm = g.getFontMetrics();

         // First detail line at baseline 30 holds name, date of birth and patient ID, each piece
         // placed after the measured width of the one before.
         g.drawString (text, x, y);
         x += fm.stringWidth (text);
         g.drawString (", "+dob, x, y);
         x += fm.stringWidth (", "+dob);
         g.drawString (", "+patID, x, y);
         // Second line restarts at x 52, baseline 46, with description, study date and accession
         // number; a null description is drawn as empty.
         x = 52;
         y += 16;
         g.drawString (stuDes == null ? "" : stuDes, x, y);
         x += fm.stringWidth (stuDes == null ? "" : stuDes);
         g.drawString (", "+date, x, y);
         x += fm.stringWidth (", "+date);
         g.drawString (", "+accNum, x, y);
      }

      public Dimension getPreferredSize()
      {
         return new Dimension (400, 56);
      }

      public Component getTreeCellRendererComponent (JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
      {
         // Opaque only for selected rows, so paint fills the background just for the selection.
         setOpaque (selected);
         PatientTreeNode ptn = (PatientTreeNode) value;
         QueryListModel qm = ptn.getListModel();
         // If the model or its fields are gone, the row is traced and returned without updating,
         // so it paints with the values the last rendered row left.
         if (qm == null)
         {
            NCaseUI.trace ("ValidationWorklist", "getTreeCellRendererComponent: query model has been disposed",
                  2);
            return this;
         }
         ListFields fields = qm.getFields();
         if (fields == null)
         {
            NCaseUI.trace ("ValidationWorklist", "getTreeCellRendererComponent: model has been disposed",
                  2);
            return this;
         }
         String item = ptn.toString();
         String status = fields.getFieldValue (item, "Study Status");
         if (status == null)
         {
            NCaseUI.trace ("ValidationWorklist", "getTreeCellRendererComponent: status has been disposed",
                  2);
            // A missing status is treated as empty and so renders as unverified.
            status = "";
         }
         // Checks are case-sensitive and ordered: a status containing both "p" and "T" shows as
         // preliminary, and one with neither, such as "a", falls through to unverified.
         if (status.indexOf ("p") >= 0)
         {
            statusIcon = prelIm;
            statusName = "PRELIMINARY REPORT";
         }
         else if (status.indexOf ("T") >= 0)
         {
            statusIcon = teachIm;
            statusName = "Teaching (CPD) Report";
         }
         else
         {
            statusIcon = unverIm;
            statusName = "UNVERIFIED REPORT";
         }
         patNam = fields.getFieldValue (item, "Patient Name");
         patDob = fields.getFieldValue (item, "DOB");
         patID = fields.getFieldValue (item, "Patient ID");
         stuDes = fields.getFieldValue (item, "Study Description");
         stuDate = fields.getFieldValue (item, "Study Date");
         accNum = fields.getFieldValue (item, "Accession Number");

         // Sizes the component to its fixed preferred 400 by 56 before returning it.
         setSize (getPreferredSize());
         return this;
      }
   }
}
