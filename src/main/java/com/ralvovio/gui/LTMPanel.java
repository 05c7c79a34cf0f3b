/*
 * Presents a list of letter template names with buttons to create, import, load and delete
 * templates and to cancel, and reports the outcomes to registered LTMListener objects.
 * Construction builds a fixed-position layout, fills the list from the LTM template list, then
 * calls loadServerTemplates with the panel itself as the action listener; the reply comes back as
 * the action command "LTM.templatesLoaded" and merges new names into the list model. Button clicks
 * run through actionPerformed under a wait cursor, and valueChanged decides from the current
 * selection which of load and delete are enabled.
 */
package com.ralvovio.gui;

import com.lt.gui.FileExtFilter;
import com.ralvovio.LTM;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.util.NCaseUI;

public class LTMPanel extends JPanel implements ActionListener, ListSelectionListener
{

   private static final long serialVersionUID = 20080917153101L;
   /**
    * Current panel size; setupPanel and doLayout derive the list size and the x position of the
    * button column from it, and both setSize overloads and doLayout update it.
    */
   private Dimension         dimension        = null;
   /**
    * Backing model of the list: names from the template list, names returned by imports, minus
    * rows removed after a successful delete.
    */
   private DefaultListModel  dlm              = null;
   private FileExtFilter     ltxFilter        = null;
   private JFileChooser      fileChooser      = null;
   private JList             list             = null;
   private JScrollPane       scrollPane       = null;
   private JButton           newLetter        = null;
   private JButton           impLetter        = null;
   private JButton           delTemplate      = null;
   private JButton           loadLetter       = null;
   private JButton           cancelLTM        = null;
   /**
    * Template manager from LTM.newInstance(); supplies the names and creates, loads, imports and
    * deletes templates.
    */
   private LTM               ltm              = null;
   /**
    * Registered LTMListener objects, created on the first add; until then it is null, which every
    * fire method and removeLTMListener check.
    */
   private Vector            listeners        = null;

   /**
    * Private, so panels come from newPanel; the given size becomes current, preferred and minimum
    * size, and the null layout means every child is placed by hand in setupPanel and doLayout.
    */
   private LTMPanel(final Dimension dim)
   {
      super();
      // Must be assigned before setupPanel, which reads the template list and requests the server
      // templates from it.
      ltm = LTM.newInstance();
      dimension = dim;
      this.setSize(dimension);
      this.setPreferredSize(dimension);
      this.setMinimumSize(dimension);
      this.setLayout(null);
      setupPanel();
   }

   private void setupPanel()
   {
      // The filter is only added as a choosable option, so the user can switch away from it;
      // actionPerformed therefore checks the .ltx suffix again.
      ltxFilter = new FileExtFilter("ltx");
      fileChooser = new JFileChooser();
      fileChooser.setMultiSelectionEnabled(false);
      fileChooser.addChoosableFileFilter(ltxFilter);
      fileChooser.setDialogTitle(NCaseUI.getTranslation("Import letter"));

      dlm = new DefaultListModel();
      // Seeds the model with whatever the list holds now; a null or empty array leaves the list
      // empty until the server reply adds names.
      final String locTemplates[] = ltm.getTemplateList();
      if ((null != locTemplates) && (locTemplates.length > 0))
      {
         for (int i = 0; i < locTemplates.length; i++)
         {
            dlm.addElement(locTemplates[i]);
         }
      }

      list = new JList(dlm);
      list.addListSelectionListener(this);
      // The list spans width minus 170 by height minus 20 at (10, 10), leaving 10 px above and
      // below; a 500 x 300 panel gives a 330 x 280 list ending at x 340, and 150 px buttons at x
      // 345 ending at 495.
      list.setSize(dimension.width - 170, dimension.height - 20);
      scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setSize(dimension.width - 170, dimension.height - 20);
      scrollPane.setLocation(10, 10);
      this.add(scrollPane);

      // Buttons stack every 30 px (y 10, 40, 70, 100, 130) at height 25, leaving 5 px gaps.
      newLetter = new JButton(NCaseUI.getTranslation("Create Template"));
      newLetter.setSize(150, 25);
      newLetter.setLocation(dimension.width - 155, 10);
      newLetter.addActionListener(this);
      this.add(newLetter);

      impLetter = new JButton(NCaseUI.getTranslation("Import Template"));
      impLetter.setSize(150, 25);
      impLetter.setLocation(dimension.width - 155, 40);
      impLetter.addActionListener(this);
      this.add(impLetter);

      loadLetter = new JButton(NCaseUI.getTranslation("Load Template"));
      loadLetter.setSize(150, 25);
      loadLetter.setLocation(dimension.width - 155, 70);
      loadLetter.addActionListener(this);
      // Load and delete start disabled; valueChanged enables them once a row is selected.
      loadLetter.setEnabled(false);
      this.add(loadLetter);

      delTemplate = new JButton(NCaseUI.getTranslation("Delete Template"));
      delTemplate.setSize(150, 25);
      delTemplate.setLocation(dimension.width - 155, 100);
      delTemplate.addActionListener(this);
      delTemplate.setEnabled(false);
      this.add(delTemplate);

      cancelLTM = new JButton(NCaseUI.getTranslation("Cancel"));
      cancelLTM.setSize(150, 25);
      cancelLTM.setLocation(dimension.width - 155, 130);
      cancelLTM.addActionListener(this);
      this.add(cancelLTM);

      // This wait cursor is reset to default only when actionPerformed handles the templatesLoaded
      // reply.
      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // request load of server template directory
      ltm.loadServerTemplates(this);
   }

   /**
    * createTemplate() is called inside the loop, so each listener receives its own newly created
    * LetterPanel; two listeners mean two templates are created.
    */
   private void fireNTPC()
   {
      if (null != listeners)
      {
         final int cnt = listeners.size();
         for (int i = 0; i < cnt; i++)
         {
            ((LTMListener) listeners.get(i)).templatePanelCreated(ltm.createTemplate());
         }
      }
   }

   /**
    * loadTemplate(tmp) is likewise called once per listener, each listener getting a separately
    * loaded panel for the same name.
    */
   private void fireNTPL(final String tmp)
   {
      if (null != listeners)
      {
         final int cnt = listeners.size();
         for (int i = 0; i < cnt; i++)
         {
            ((LTMListener) listeners.get(i)).templatePanelLoaded(ltm.loadTemplate(tmp));
         }
      }
   }

   /**
    * Every listener is told the manager was canceled, always with true.
    */
   private void fireTMC()
   {
      if (null != listeners)
      {
         final int cnt = listeners.size();
         for (int i = 0; i < cnt; i++)
         {
            ((LTMListener) listeners.get(i)).templateManagerCanceled(true);
         }
      }
   }

   public static LTMPanel newPanel(final Dimension dim)
   {
      return new LTMPanel(dim);
   }

   /**
    * No duplicate check: a listener added twice is notified twice; returns the result of
    * Vector.add.
    */
   public boolean addLTMListener(final LTMListener listener)
   {
      if (null == listeners)
      {
         listeners = new Vector();
      }
      return listeners.add(listener);
   }

   /**
    * Returns false when no listener was ever added, otherwise whether one occurrence was found and
    * removed.
    */
   public boolean removeLTMListener(final LTMListener listener)
   {
      if (null == listeners)
      {
         return false; // do nothing
      }
      return listeners.remove(listener);
   }

   /**
    * Re-reads the real size and applies the same offsets as setupPanel, so the list stretches and
    * the buttons stay 155 px from the right edge; button y positions and all button sizes never
    * change.
    */
   public void doLayout()
   {
      dimension = this.getSize();
      list.setSize(dimension.width - 170, dimension.height - 20);
      scrollPane.setSize(dimension.width - 170, dimension.height - 20);
      newLetter.setLocation(dimension.width - 155, 10);
      impLetter.setLocation(dimension.width - 155, 40);
      loadLetter.setLocation(dimension.width - 155, 70);
      delTemplate.setLocation(dimension.width - 155, 100);
      cancelLTM.setLocation(dimension.width - 155, 130);
   }

   /**
    * Updates the fields of the current dimension object before resizing so doLayout and setupPanel
    * offsets use the new width and height.
    */
   @Override
   public void setSize(final int width, final int height)
   {
      this.dimension.width = width;
      this.dimension.height = height;
      super.setSize(width, height);
   }

   /**
    * Replaces the stored dimension with the given object, then resizes.
    */
   @Override
   public void setSize(final Dimension dim)
   {
      this.dimension = dim;
      super.setSize(dimension);
   }

   public void actionPerformed(final ActionEvent event)
   {
      // The LTM reply is recognised by its action command rather than its source, and returns
      // early so the button handling and its wait cursor are skipped.
      if ("LTM.templatesLoaded".equals(event.getActionCommand()))
      { // response from LTM.loadServerTemplates()
         // Names already in the model, such as those seeded at setup, are skipped and traced at
         // level 3 instead of being listed twice.
         final String[] servedTmpList = this.ltm.getTemplateList();
         if (null != servedTmpList)
         {
            for (int i = 0; i < servedTmpList.length; i++)
            {
               if (!dlm.contains(servedTmpList[i]))
               {
                  dlm.addElement(servedTmpList[i]);
               }
               else
               {
                  // names collide, warning
                  NCaseUI.trace("LTMPanel", "Server template " + servedTmpList[i] + " is cached locally, ignoring served copy", 3);
               }
            }
         }
         // else nothing to be added
         this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         return;
      }

      // Wait cursor for the duration of the button action, reset at the end of the method.
      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // **** buttons activated ****
      final Object src = event.getSource();
      if (src.equals(newLetter))
      {
         fireNTPC();
      }
      else if (src.equals(impLetter))
      {
         // Clears the previous pick so each import dialog opens without a preselected file.
         fileChooser.setSelectedFile(null);
         final int result = fileChooser.showOpenDialog(this);
         if (JFileChooser.APPROVE_OPTION == result)
         {
            final File template = fileChooser.getSelectedFile();
            // Case-sensitive check; a file not ending in .ltx is ignored without a message.
            if (template.getName().endsWith(".ltx"))
            {
               try
               {
                  // The list shows the name addLocalTemplate returns; any exception is traced at
                  // level 2 and shown to the user, leaving the model unchanged.
                  String tmpName = ltm.addLocalTemplate(template);
                  dlm.addElement(tmpName);
               }
               catch (final Exception e)
               {
                  /*
                   * notify user something went wrong
                   */
                  NCaseUI.trace("LTMPanel", "Import failed:" + e, 2);
                  JOptionPane.showMessageDialog(this, NCaseUI.getTranslation("Template Import Failed") + ":\n" + e);
               }
            }
         }
      }
      else if (src.equals(delTemplate))
      {
         final Object tmpl = list.getSelectedValue();
         if (tmpl != null)
         {
            // 0 is JOptionPane.YES_OPTION; No or closing the dialog leaves the template untouched.
            if (0 == JOptionPane.showConfirmDialog(//
                  this,//
                  "Are you sure you want to delete Template\n" + tmpl,//
                  "Confirm Delete",
                  JOptionPane.YES_NO_OPTION,
                  JOptionPane.WARNING_MESSAGE))
            {
               // The row is removed only when LTM reports success, using the index of the same
               // selection whose value was deleted.
               if (!ltm.deleteLocalTemplate((String) tmpl))
               {
                  JOptionPane.showMessageDialog(this, NCaseUI.getTranslation("Delete Template Failed"));
               }
               else
               {
                  dlm.removeElementAt(list.getSelectedIndex());
               }
            }
         }
      }
      else if (src.equals(loadLetter))
      {
         // With no selection nothing happens; otherwise each listener gets a panel loaded from
         // this name.
         final Object tmpl = list.getSelectedValue();
         if (tmpl != null)
         {
            fireNTPL((String) tmpl);
         }
      }
      else if (src.equals(cancelLTM))
      {
         fireTMC();
      }

      this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }

   public void valueChanged(final ListSelectionEvent event)
   {
      // Skips intermediate events while the selection is still changing, so the buttons update
      // once per final selection.
      if (event.getValueIsAdjusting())
      {
         return;
      }
      // handle selection actions for delete and load buttons
      final Object temp = list.getSelectedValue();
      // No selection disables both buttons; a served template can be loaded but not deleted; any
      // other name enables both.
      if (temp == null)
      {
         delTemplate.setEnabled(false);
         loadLetter.setEnabled(false);
      }
      else if (ltm.isServedTemplate((String) temp))
      {// served tmp cannot be deleted, load only
         delTemplate.setEnabled(false);
         loadLetter.setEnabled(true);
      }
      else
      {
         delTemplate.setEnabled(true);
         loadLetter.setEnabled(true);
      }
   }
}
