/*
 * Base window for worklist searches. Side-bar date and modality filters and a search bar feed one
 * parameter table into a QueryListModel whose results appear in a tree. The constructor builds the
 * filters and results panel first because setQuery calls getSearchParams, which reads all three,
 * and it then starts a background thread that schedules the first query. After that, any action
 * from the filters or search bar rebuilds the parameters and reschedules the query. Subclasses
 * override makeQuery, getSearchParams, getDefaultDateFilter, getDateTypeTag and displaySelection,
 * and those overrides run during this constructor, before the subclass's own fields are set.
 */
package ncase.forms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.tree.TreePath;

import ncase.dicom.DicomException;
import ncase.protocol.Protocol;
import ncase.query.DicomStudyRootList;
import ncase.query.ImageServerFactory;
import ncase.query.QueryFactory;
import ncase.query.QueryResultsStep;
import ncase.swing.BasicListModel;
import ncase.swing.ButtonBar;
import ncase.swing.DatePanel;
import ncase.swing.DiaryChangeListener;
import ncase.swing.ImageSelectionListener;
import ncase.swing.LabelledComponent;
import ncase.swing.ModalitySelector;
import ncase.swing.PostProcessingSearchBar;
import ncase.swing.SideBarWindow;
import ncase.tree.PatientRootNode;
import ncase.tree.PatientTreeListener;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataSource;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
*  WorklistForm
*  - a context able to query a worklist
**/
public class WorklistForm extends SideBarWindow
      implements ActionListener, Runnable, ImageSelectionListener,
         PatientTreeListener, LocaleListener
{
   /**
    * Status of the study last opened, left null here and assigned by subclasses such as
    * ValidationWorklist when a row is opened.
    */
   protected String stuStatus = null;
   protected DiaryChangeListener diaryViewListener;

   protected DatePanel datFilter;
   protected ModalitySelector modFilter;

   protected QueryListModel query;
   /**
    * Results tree; it receives query results and reports selections back through the listener
    * methods below.
    */
   protected QueryResultsStep ppwl;

   protected LabelledComponent datContainer;
   protected ResultsPanel results;

   public WorklistForm (String context)
   {
      datFilter = new DatePanel (true);
      datFilter.setParameter (getDefaultDateFilter());
      // Date, modality and search bar changes all land in actionPerformed.
      datFilter.AddAcListeners (this);
      datContainer = new LabelledComponent ("Study Date", datFilter);
      addSideBarApplication ("Date", datContainer);
      modFilter = new ModalitySelector ();
      modFilter.addActionListener (this);
      addSideBarApplication ("Modality", new LabelledComponent ("Modality", modFilter));

      ppwl = new QueryResultsStep ();
      ppwl.setResultsStyle (1);
      ppwl.setBackground (Color.white);
      ppwl.setNewTextColor (Color.black);
      ppwl.addImageSelectionListener (this);
      ppwl.addPatientTreeListener (this);

      // The search bar inside this panel also reports to this window, and getSearchParams reads
      // and writes its filter.
      results = new ResultsPanel (this, context, ppwl, this);
      setApplication (results);

      // set up the query and run it in the background
      QueryListModel q = makeQuery ();
      setQuery (q);
      // The first query runs off the event thread and only when a model was made; with no model
      // the tree keeps just an empty root.
      if (q != null) new Thread (this).start();
   }

   // override this to feed a different default date range to the calendar
   protected String getDefaultDateFilter ()
   {
      return "TODAY";
   }

   // override this to feed more specialised arguments to the search bar
   protected Hashtable getSearchParams()
   {
      Hashtable ht = ((ResultsPanel) getApplication()).getQueryProps();
      // Builds on the search bar's table, adding the date under the tag from getDateTypeTag and
      // the modality selection.
      ht.put (getDateTypeTag(), datFilter.getParameter());
      ht.put ("[0x0008][0x0060]", modFilter.getSelection());
      // override patient name to force wildcards
      if (NCaseUI.getBoolean ("Query.addWildcards", true))
      {
         String pn = (String) ht.get ("[0x0010][0x0010]");
         // With Query.addWildcards on, which is the default, a patient name lacking any '*' is
         // wrapped, so "smith" becomes "*smith*"; blank names and names already holding '*' are
         // left as typed.
         if (pn != null && pn.trim().length () > 0 && pn.indexOf ("*") < 0)
            ht.put ("[0x0010][0x0010]", "*"+pn+"*");
      }
      ht = DataSource.customizeNameWildcards (ht, 0);
      ((ResultsPanel) getApplication()).setQueryProps (ht);
      return ht;
   }

   // override this to change the date search type
   protected String getDateTypeTag()
   {
      return "[0x0008][0x0020]";
   }

   public void actionPerformed (ActionEvent ae)
   {
      // Every filter or search bar action rebuilds the whole parameter table and schedules a new
      // query; failures are only printed.
      Hashtable ht = getSearchParams();
      try
      {
         query.setParameters (ht);
         query.scheduleQuery ();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   // override this to change the default query type
   protected QueryListModel makeQuery ()
   {
      QueryListModel q = null;
      try
      {
         // On any exception the trace is printed and null is returned, which the constructor
         // treats as no query.
         q = QueryFactory.getRisConnection().getWorklistQuery();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return q;
   }

   protected void setQuery (QueryListModel q)
   {
      query = q;
      /*
       * Build the tree nodes here, so the caller doesn't have to:
       *     PRN
       *       |
       *      Q/src str
      */
      PatientTreeNode n = new PatientRootNode ("Q", null, 0);
      if (query != null)
      {
         // Only a non-null model gets a thumbnail server, a root node, initial parameters and the
         // results tree as listener; it must also be a BasicListModel for the cast below.
         query.setThumbnailServer (ImageServerFactory.getDefaultThumbnailServer());

         ((BasicListModel) query).setServiceOption ("Query.maxLevel", "2");

         // The node bound to the model hangs under the fixed "Q" root, and the model is told its
         // node.
         PatientRootNode prn = new PatientRootNode ("", query, 0);
         prn.setAllowsChildren (true);
         query.setNode (prn);
         n.add (prn);

         // Initial parameters come from the same getSearchParams used on every later action.
         Hashtable ht = getSearchParams();
         query.setParameters (ht);

         // link query to results panel
         query.addQueryResultListener (ppwl);
      }
      // The tree root is replaced even when the model is null.
      ppwl.setRoot (n, false, false, true);
   }

   public void run ()
   {
      try
      {
         // Runs on the thread started by the constructor; any exception is printed, not thrown.
         query.scheduleQuery (0, 60, 300);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   // PatientTreeListener interface
   public void selectionChanged (Object source, Vector selection)
   {
   }
   public void loadProtocol (Protocol prot)
   {
   }
   public void openSelection ()
   {
   }
   public void followLink (TreePath tp, int index)
   {
   }
   public void treeHasChanged ()
   {
   }
   public void treeUpdate ()
   {
   }
   public boolean copySelection (TreePath[] tp, Object o)
   {
      return false;
   }
   public boolean moveSelection (TreePath[] tp, Object o)
   {
      return false;
   }
   /**
    * Message and flag are ignored; subclasses override the no-argument form to open the selection.
    */
   public void displaySelection (String msg, boolean coerce)
   {
      displaySelection();
   }
   public void displaySelection ()
   {
   }

   /**
    * Opens a PACS connection per call, changes the study's status and disposes the connection; no
    * connection means nothing happens, and query or DICOM errors go to the caller.
    */
   protected void updateStatus (String suid, String status)
         throws QueryException, DicomException
   {
      DicomStudyRootList srl;
      srl = QueryFactory.getPacsConnection();
      if (srl == null) return;
      srl.changeStudyUIDStatus (suid, status);
      srl.dispose();
   }

   /**
    * Same as the study form but changes one series' status within the study.
    */
   protected void updateStatus (String suid, String ruid, String status)
         throws QueryException, DicomException
   {
      DicomStudyRootList srl;
      srl = QueryFactory.getPacsConnection();
      if (srl == null) return;
      srl.changeSeriesUIDStatus (suid, ruid, status);
      srl.dispose();
   }

   protected void removeStudyFromQuery (String suid)
   {
      // The model must also be a Vector for removal; each removal steps i back so the element
      // shifted into the freed slot is checked, and matches at 2 and 3 are both removed.
      ListFields lf = query.getFields();
      for (int i = 0; i < query.size(); i++)
      {
         String item = (String) query.elementAt (i);
         if (suid.equals (lf.getFieldValue (item, "Study UID")))
         {
               ((Vector) query).removeElementAt (i);
               i--;
         }
      }
   }

   protected void setFieldSpecs (QueryListModel qm)
   {
      String s;
      // Looks up a preference named from the model's name and level, e.g. name "X" at level 1
      // gives "Fields[X][1]", and applies it only when set.
      if ((s = NCaseUI.getString ("Fields["+qm.getName()+"]["+qm.getLevel()+"]")) != null)
            qm.setFieldPreferences (s);
   }

   protected void copyPatientAndStudy (Hdr h0, Hdr h)
   {
      String[] keyTags = { "[0x0010][0x0010]", "[0x0010][0x0030]", "[0x0010][0x0040]",
            "[0x0010][0x0020]", "[0x0010][0x1000]", "[0x0010][0x1040]", "[0x0010][0x2154]",
            "[0x0008][0x0090]", "[0x0008][0x0092]", "[0x0020][0x000d]", "[0x0020][0x0010]",
            "[0x0008][0x1030]", "[0x0008][0x0020]", "[0x0008][0x0030]", "[0x0008][0x0050]" };
      // Copies each of the fifteen fixed tags that h0 holds; a tag missing from h0 leaves h's
      // value untouched.
      for (int i = 0; i < keyTags.length; i++)
      {
         String s = h0.getString (keyTags[i]);
         if (s != null) h.put (keyTags[i], s);
      }
   }

   public void setDiaryViewListener (DiaryChangeListener l)
   {
      diaryViewListener = l;
   }

   public void dispose ()
   {
      diaryViewListener = null;
      datFilter = null;
      datContainer = null;
      results = null;
      modFilter = null;

      // Failures while disposing the model or results tree are swallowed so the rest of dispose
      // and super.dispose still run.
      try
      {
         query.dispose();
      }
      catch (Exception e)
      {
      }
      query = null;
      try
      {
         ppwl.dispose();
      }
      catch (Exception e)
      {
      }
      ppwl = null;
      super.dispose();
   }

   public void updateUILocale()
   {
      // Null checks cover calls made after dispose has cleared these fields.
      if (datFilter != null) datFilter.updateUILocale();
      if (modFilter != null) modFilter.updateUILocale();
      Component c = getApplication();
      if (c instanceof LocaleListener) ((LocaleListener) c).updateUILocale();
      // The results tree is only repainted, so its renderer draws with the translated text.
      if (ppwl != null) ppwl.repaint();
   }

   /**
    * Results area: search bar along the top, optional extra toolbar to its left, and the labelled
    * results component filling the rest.
    */
   protected static class ResultsPanel extends JPanel implements LocaleListener
   {
      private PostProcessingSearchBar sb;
      private LabelledComponent list;
      private ButtonBar etb;
    private final WorklistForm owner;
      public ResultsPanel (WorklistForm owner, String ctx, Component c,
            ActionListener theGlobe)
      {
         this.owner = owner;
         setLayout (null);
         setBackground (new Color (137, 167, 201));
         sb = new PostProcessingSearchBar (theGlobe);
         sb.setHandlesEnabled (false);
         sb.setBorder (null);
         sb.setOpaque (false);
         add (sb);
         list = new LabelledComponent (ctx, c);
         add (list);
      }

      public void updateUILocale()
      {
         if (sb != null) sb.updateUILocale();
         if (list != null) list.repaint();
      }

      public Hashtable getQueryProps()
      {
         // Returns the search bar's current query table, which getSearchParams extends.
         return sb.getQuery();
      }

      public void setQueryProps (Hashtable ht)
      {
         sb.setFilter (ht);
      }

      public void doLayout()
      {
         Dimension d = getSize();
         Dimension ds = sb.getPreferredSize();
         int x = 0;
         if (etb != null)
         {
            Dimension db = etb.getPreferredSize();
            // The toolbar takes its preferred width and the search bar's height, shifting the
            // search bar right by that width.
            etb.setBounds (0, 0, db.width, ds.height);
            x = db.width;
         }
         sb.setBounds (x, 0, d.width, ds.height);
         // The results list fills everything below the search bar's preferred height.
         list.setBounds (0, ds.height, d.width, d.height-ds.height);
      }

      public void addExtraToolbar (ButtonBar b)
      {
         // Adding the toolbar only stores it; doLayout sets its position.
         etb = b;
         add (etb);
      }

      public void setDomainEnabled (boolean status)
      {
         sb.setDomainEnabled (status);
      }
   }
}
