package ncase.forms.order;

import com.dalriria.GroupBlock;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ncase.forms.exam.ExamListener;
import ncase.forms.exam.ExamPanel;
import ncase.query.QueryFactory;
import ncase.swing.ButtonBar;
import ncase.swing.ButtonBarContainer;
import ncase.swing.LabelledPanel;
import ncase.swing.SearchBar;
import ncase.tree.Thumbnail;
import ncase.util.Hdr;
import ncase.util.LocaleListener;
import ncase.util.Modality;
import ncase.util.NCaseUI;
import ncase.util.ProcedureCode;
import ncase.util.ProcedureGroup;

/**
 * Form panel which displays a tree with all possible examinations available for ordering, together
 * with a list showing those currently selected.  The procedures are presented in a hierarchical tree
 * format with the root of the tree being the name of the task (usually "Select an exam"), with
 * the first layer of branches consisting of Modalities, each of which branches to the body parts
 * for that modality.  Each of these branches terminates in the exams available for the respective
 * body part and modality.  Exams can be selected either by double-clicking on the leaf, which adds
 * it to the selection list, or by selecting the exam and clicking the tree "add" button.  Exams can
 * also be grouped into Procedure Groups.  Grouped procedures can also be added to the
 * selection list as groups, which will then get added as a single request with multiple studies.
 */
public class StudyPanel extends LabelledPanel implements ActionListener, ExamListener,
   MouseListener, ListSelectionListener, TreeSelectionListener, LocaleListener, Runnable
{
   /** Font for all forms of AddRequestPage. */
   private Font NORMAL_FONT = NCaseUI.getFont("AddRequest.Font", new Font("Arial", Font.BOLD, 14));
   /** Font for the title of all panels. */
   private Font TITLE_FONT = NCaseUI.getFont("AddRequestTitle.Font", new Font("Arial", Font.BOLD, 14));
   /** Path of the exam cache file. */
   private String cacheDir = null;
   /** Model containing previously selected exams.**/
   private DefaultListModel listModel = null;
   /** The root node of the procedure tree, which contains all the details.*/
   private DefaultMutableTreeNode root = null;
   /** The actual data model of the procedure tree root.*/
   private DefaultTreeModel treeModel = null;
   /** Component which displays the list of selected exams. */
   private JList studyList = null;
   /** ScrollPane containing the tree that displays bodypart modality and exams. */
   private JScrollPane studyPane = null;
   /** ScrollPane that contains the list of ordered exams.*/
   private JScrollPane studyListPane = null;
   /** Component containing the tree that displays bodypart modality and exams. */
   private JTree studyTree = null;
   /** Panel for editing exam details in an exam library DB. */
   private ExamPanel examPanel;
   /** Dialog that hosts the edit panel, if we are editing rules. */
   private JDialog examDialog;
   /** Listener for changes in the selected list. */
   private ExamSelectionListener examListener;

   // GUI Components.
   private JSplitPane splitter;
   private ButtonBarContainer toolbar;
   protected ExamSearchBar esbar;
   private boolean splitInitialized;
   private ExamCellRenderer ecr;
   private ExamTreeCellRenderer etcr;
   private JTree currentTree;

   /** Whether the panel has been edited. */
   private boolean edited = false;

   /** Maximum number of entries in the exam list.  (< 1 indicates no limit) */
   private int maxExamsInGroup = -1;

   //=========================================================================
   // Constructor.
   //=========================================================================

   /**
    * Construct a new StudyPanel containing a tree representation of exams.
    * @param title The title of the panel used by all LabelledPanels.
    * @param titleColor The background color of the title bar of the panel.
    */
   public StudyPanel(String title, Color titleColor)
   {
      super(title);

      // Initialize GUI colors and fonts.
      setBgColor(titleColor);
      setFont(TITLE_FONT);

      // Configure the default location of our cache dir (data file.)
      cacheDir = (NCaseUI.getUserRoot() + "orderStudy.cache");

      root = new TitleNode(this,NCaseUI.getTranslation("Select an Exam"));
      treeModel = new DefaultTreeModel(root);

      // Initialize the tree.
      studyTree = new JTree(treeModel);
      studyTree.setFont(NORMAL_FONT);
      etcr = new ExamTreeCellRenderer();
      studyTree.setCellRenderer(etcr);
      // A row height of 0 lets each row take the height of its renderer, which can differ between
      // exam leaves and title nodes.
      studyTree.setRowHeight(0);
      studyTree.setForeground(OrderPanelDataBag.CR_CON_TEXT);
      studyTree.addMouseListener(this);
      studyTree.addTreeSelectionListener(this);
      currentTree = studyTree;

      // Initialize scroll pane which contains tree.
      studyPane =  new JScrollPane(studyTree,
         JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // A right-to-left orientation puts the vertical scrollbar on the left of the tree pane.
      studyPane.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
      studyPane.setBorder(BorderFactory.createLineBorder(OrderPanelDataBag.CR_BORDER));

      // Initialize the list of exams we actually select for this order.
      listModel = new DefaultListModel();
      studyList = new JList(listModel);
      ecr = new ExamCellRenderer();
      studyList.setCellRenderer(ecr);
      studyList.setFont(NORMAL_FONT);
      studyList.setForeground(OrderPanelDataBag.CR_CON_TEXT);
      // Initialize "defaulted" empty background to yellow.
      studyList.setBackground(Color.yellow);
      studyList.addListSelectionListener(this);

      // Initialize scroll pane which contains selected exams.
      studyListPane =  new JScrollPane(studyList,
         JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      studyListPane.setBorder(BorderFactory.createLineBorder(OrderPanelDataBag.CR_BORDER));

      // Arrange the list and tree to sit side-by-side.
      splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, studyPane, studyListPane);
      add(splitter);

      // Initialize the top toolbar contents (now containing the add/remove buttons.)
      toolbar = new ButtonBarContainer();
      esbar = new ExamSearchBar(this, this);
      esbar.addNewSearchListener(this);
      toolbar.addButtonBar(esbar, "Search", 0);
      add(toolbar);
   }

   //=========================================================================
   // Layout management.
   //=========================================================================

   /**
    * Lay out the components within the form - the toolbar at the top, then the splitter below it.
    */
   public void doLayout()
   {
      Dimension dp = getSize();
      Insets insets = getInsets();
      int splitterTop = insets.top + 4;
      int indent = insets.left + 10;
      int splitterWidth = dp.width - (2 * indent);
      int splitterHeight;
      int left = indent;
      int top = insets.top + 2;
      int width = dp.width - (2 * indent);
      int height = toolbar.getPreferredSize().height;

      toolbar.setBounds(left, top, width, height);

      splitterTop += height;
      // The splitter fills the height below the toolbar. The top offset is 4 pixels plus the
      // toolbar height, and 2 pixels are left at the bottom.
      splitterHeight = dp.height - (splitterTop + insets.bottom + 2);

      splitter.setBounds(left,splitterTop,splitterWidth,splitterHeight);

      // The divider is set only once, on the first layout with a real width. After that the user's
      // divider position is kept.
      if(splitInitialized == false && dp.width > 0)
      {
         // The toolbar and search bar are laid out first so that the button bounds are valid
         // before they are read.
         toolbar.doLayout();
         esbar.doLayout();
          Rectangle bounds = esbar.getButtonBounds("add");
         // The divider lines up with the "add" button when that button lies in the left two thirds
         // of the search bar; otherwise the split is at the middle. For example, an add button at
         // x=300 in a 600-pixel bar with a 5-pixel divider puts the divider at 294.
         if(bounds != null && bounds.x < (int)(0.66*esbar.getSize().width))
         {
            splitter.setDividerLocation(bounds.x - (splitter.getDividerSize() + 1));
         }
         else
         {
            splitter.setDividerLocation(splitter.getSize().width/2);
         }
         splitInitialized = true;
      }
   }

   //=========================================================================
   // Help.
   //=========================================================================

   /**
    * Also set the preferred size.
    * @return The prefered width and prefered height that this
    * component should be given if possible.
    */
   public Dimension getPreferredSize()
   {
      return (new Dimension(640,480));
   }

   /**
    * Propagate the form font down to the tree and list.
    */
   public void setFormFont(Font font)
   {
      studyTree.setFont(font);
      studyList.setFont(font);
   }

   //=========================================================================

      /**
    * Make the dialog for editing exam request information only if we need it, because it can be quite expensive.
    */
   private void makeExamDialog()
   {
      // A new dialog is created, but the exam panel is reused when it already exists, so its
      // listener is only registered once.
      examDialog = new JDialog(NCaseUI.getParentFrame(this),NCaseUI.getTranslation("Exam Search & Edit"), true);

      // Instantiate a single global version of this panel.
      if(examPanel == null)
      {
         examPanel = new ExamPanel();
         examPanel.addExamListener(this);
      }

      examDialog.setContentPane(examPanel);
      examDialog.pack();
      examDialog.setResizable(true);

      // Center the exam dialog.
      Dimension ds=Toolkit.getDefaultToolkit().getScreenSize();
      Dimension wd = examDialog.getSize();
      examDialog.setBounds((ds.width-wd.width)/2,(ds.height-wd.height)/2,wd.width,wd.height);
   }

    /**
    * Intialize the display of known modalities and bodyparts and exams in the tree.
    */
   public void initExamTree()
   {
      // Create the examPanel but dont show it.
      examPanel = new ExamPanel();
      examPanel.addExamListener(this);

      // Load initial values of all (allowed?) exams into the tree.
      loadTree(false, "");
      studyTree.expandRow(0);
   }

   /**
    * Create the tree starting with the root node, then the configured procedure groups,
    * then the modalities, then the body parts, then the individual procedures (from the exams list.)
    * @param editRules Whether or not we are in editing mode, and display all known rules.
    * @param filter Default for the "ris.order.filter" setting.
    */
   protected void loadTree(boolean editRules, String filter)
   {
      // Clean out old data.
      root.removeAllChildren();
      treeModel.reload();

      // Get a list of known procedures.
      String[][] known;
      try
      {
         known = QueryFactory.getRisConnection().listKnownProcedures(editRules);
      }
      catch(Exception quiet)
      {
         NCaseUI.trace("StudyPanel","loadTree failed:" + quiet, 2);
         return;
      }

      // First, we add GroupedProcedures so we can have them at the top level.
      DefaultMutableTreeNode parentNode = null;
      // Groups are read from groupedproc[0], groupedproc[1] and so on, stopping at the first index
      // that has no code. A group with empty procs is skipped but does not end the scan.
      for(int q=0; ; q++)
      {
         String prefix = ("groupedproc[" + q + "].");
         String code = NCaseUI.getString(prefix + "code");

         // Break out here - there are no more groups to manage.
         if(code == null)
         {
            break;
         }

         // Skip empty groups.
         String procs = NCaseUI.getString(prefix + "procs","");
         if(procs.trim().length() < 1)
         {
            continue;
         }

         String name = NCaseUI.getString(prefix + "name","");
         String desc = NCaseUI.getString(prefix + "description","");
         // Groups with the same type share one top-level node. That node is found by matching its
         // label, so groups appear above the modality branches.
         String groupHome = NCaseUI.getString(prefix + "type",NCaseUI.getTranslation("Procedure Groups"));
         String groupIcon = NCaseUI.getString(prefix + "icon","mixlayers");
         parentNode = null;

         // Look for the root node of the group, maybe we already created/loaded it.
         int count = root.getChildCount();
         for(int i=0; i<count; i++)
         {
            DefaultMutableTreeNode testnode = (DefaultMutableTreeNode)root.getChildAt(i);
            if(!testnode.toString().equals(groupHome))
            {
               continue;
            }

            parentNode = testnode;
            break;
         }

         // Add the home location for the group if it doesn't exist.
         if(parentNode == null)
         {
            parentNode = new GroupTitleNode(this,groupHome);
            root.add(parentNode);
         }

         GroupBlock block = new GroupBlock(code, name, groupHome, desc, groupIcon, procs);

         // Pair up the codes and names with the known procedures from the RIS.
         Vector actual = new Vector();
         for(int i=0; i<block.procedures.size(); i++)
         {
            String[] exam = (String[])block.procedures.elementAt(i);
            // Members with fewer than 9 fields are dropped from the group.
            if(exam.length < 9)
            {
               continue;
            }

            // Search for name and code in the procedure list.
            boolean found = false;
            for(int j=0; j<known.length; j++)
            {
               String[] known2 = known[j];
               // A member takes the full known-procedure row when its code matches, ignoring case.
               // Otherwise a 4-field row is built from the member's own fields, in code, field 2,
               // field 1, field 3 order.
               if(known2[0].equalsIgnoreCase(exam[0]))
               {
                  actual.addElement(known[j]);
                  found = true;
                  break;
               }
            }

            // Worst case basis:, if we didn't find it, create a simple block.
            if(found == false)
            {
               String[] newExam = new String[4];
               newExam[0] = exam[0];
               newExam[1] = exam[2];
               newExam[2] = exam[1];
               newExam[3] = exam[3];
               actual.addElement(newExam);
            }
         }

         String[][] block2 = new String[actual.size()][];
         for(int i=0; i<actual.size(); i++)
         {
            block2[i] = (String[])actual.elementAt(i);
         }

         GroupedProcedures gprs = new GroupedProcedures(code,block2,groupHome,desc,groupIcon);
         parentNode.add(new GroupNode(this,(code + " " + desc),gprs));
      }

      // Now get the known procedures.
      String filterText = NCaseUI.getString("ris.order.filter", filter);
      for(int i=0; i<known.length; i++)
      {
         String[] exam = known[i];
         String code = exam[0];
         String name = exam[1];
         String modality = exam[2];
         String bodypart = exam[3];

         // The "ris.order.filter" setting can keep only GENERIC body parts ("bodypart=generic") or
         // drop them ("bodypart=!generic"). Any other value keeps every exam.
         if(filterText.equalsIgnoreCase("bodypart=generic"))
         {
            // Skip non-generic exams.
            if(!"GENERIC".equalsIgnoreCase(bodypart))
            {
               continue;
            }
         }
         else if(filterText.equalsIgnoreCase("bodypart=!generic"))
         {
            // Skip generic exams.
            if("GENERIC".equalsIgnoreCase(bodypart))
            {
               continue;
            }
         }

         String[] path = new String[3];
         path[0] = modality;
         path[1] = bodypart;
         // Leaf labels are stored as "code: name". The add, search and render paths all split them
         // at the first colon.
         path[2] = code + ": " + name;
         addNode(root, path,0);
      }

      // If this was a generic filter, expand all.
      if(filterText.equalsIgnoreCase("bodypart=generic"))
      {
         expandAll(studyTree, true);
      }
   }

   //=========================================================================

   /**
    * Adds a modality / body part / exam path below the supplied node, reusing existing
    * nodes where they match, using recursion.
    */
   private void addNode(DefaultMutableTreeNode root, String[] path, int modDex)
   {
      DefaultMutableTreeNode parent;
      DefaultMutableTreeNode testnode;

      int model;

      // If any node in the path already exists, branch there.

      // First, count the available child nodes in the supplied parent.
      model = root.getChildCount();

      // Index of the matching child, or -1 if there is none.
      int match = -1;

      // Find a list of possible matches one deep.
      for(int i = 0; i < model; i++)
      {
         testnode = (DefaultMutableTreeNode)root.getChildAt(i);
         // Must take the last matching node, in case the tree was saved with duplacates.
         if(testnode.toString().equals(path[modDex]))
         {
            match = i;
         }
      }

      // Each level of the three-part path is created if it is missing and reused if it exists. The
      // recursion stops after index 2, the exam leaf.
      if(match == -1 && modDex < 3)
      {
         if(modDex == 2)
         {
            // This is the exam leaf node.
            parent = new ExamNode(this,path[modDex]);
         }
         else if(modDex == 1)
         {
            // This is the leaf for body parts
            parent = new BodyPartNode(this,path[modDex]);
         }
         else if(modDex == 0)
         {
            // This is the leaf for modalities
            parent = new ModalityNode(this,path[modDex]);
         }
         else
         {
            // Unknown condition, default to normal node.
            parent = new TitleNode(this,path[modDex]);
         }
         root.add(parent);
         modDex++;
         addNode(parent,path,modDex);
      }
      else if(match != -1 && modDex < 3)
      {
         DefaultMutableTreeNode child = (DefaultMutableTreeNode)root.getChildAt(match);
         modDex++;
         addNode(child,path,modDex);
      }
   }

   //=========================================================================

   private boolean isGenericMatch(GenericOrder candidate, ProcedureCode ge)
   {
      String exCode = ge.modality;

      // See if we need to check our tree for the modality only.
      if("*".equals(candidate.getModality()))
      {
         for(int i=0; ; i++)
         {
            String procs = NCaseUI.getString("GroupedProc[" + i + "].procs");
            if(procs == null)
            {
               break;
            }

            // Convert the examcodes to tokens.
            StringTokenizer st = new StringTokenizer(procs,",");
            while(st.hasMoreTokens())
            {
               // Exam codes must be passed filter restrictions.
               String token = st.nextToken();
               if(token.equals(ge.code))
               {
                  return true;
               }
            }
         }
         return false;
      }

      // If mods don't match, we say there is no match
      if(!candidate.getModality().equals(exCode))
      {
         return false;
      }

      // Must have matching mods, so see what kind of procedure code they used.
      String code = candidate.getProcedureCode();

      // Modal match, so check for modality only case first.
      if(Modality.isPrimary(code))
      {
         return true;
      }

      // Must not be primary modality only, so must have a secondary modality.
      try
      {
         // When there is no ".", indexOf returns -1, so the substring starts at 0 and the whole
         // code is used. For example, "CT.HEAD*" gives "HEAD*".
         String minorCode = code.substring(code.indexOf(".") + 1);

         // If we don't find any generic characters, match the whole code.
         if(minorCode.indexOf("*") < 0)
         {
            if(minorCode.equalsIgnoreCase(ge.code))
            {
               return true;
            }
            return false;
         }

         // This logic assumes that wildcards can only be at the start or the end of the string.
         if(minorCode.startsWith("*") && minorCode.endsWith("*"))
         {
            // A minorCode of just "*" gives an empty substring here, and ge.code contains an empty
            // string, so "*" matches every code of the modality.
            String substr = minorCode.substring(1, minorCode.length() - 1);
            if(ge.code.indexOf(substr) >= 0)
            {
               return true;
            }
            return false;
         }

         // Must be wild card on left, so compare end of string, skipping leading asterisk.
         if(minorCode.startsWith("*"))
         {
            if(ge.code.endsWith(minorCode.substring(1)))
            {
               return true;
            }
            return false;
         }

         // Must be wild card on right, so compare start of string, skipping trailing asterisk.
         if(minorCode.endsWith("*"))
         {
            if(ge.code.startsWith(minorCode.substring(0, minorCode.length() - 1)))
            {
               return true;
            }
            return false;
         }
         NCaseUI.trace("Order.StudyPanel","isGenericMatch: Bad generic code=" + code, 3);
         return false;
      }
      catch(Exception oops)
      {
       oops.printStackTrace();
      }

      return false;
   }

   //=========================================================================

   private GenericOrder getGenericInList(DefaultListModel listModel, ProcedureCode p)
   {
      for(int i=0; i<listModel.size(); i++)
      {
         Object obj = listModel.elementAt(i);
         if(!(obj instanceof GenericOrder))
         {
            continue;
         }

         GenericOrder go = (GenericOrder)obj;
         if(!isGenericMatch(go,p))
         {
            continue;
         }
         return go;
      }

      return null;
   }

   private boolean containsGeneric(DefaultListModel model)
   {
      for(int i=0; i<model.size(); i++)
      {
         if(model.elementAt(i) instanceof GenericOrder)
         {
            return true;
         }
      }
      return false;
   }

   private boolean containsEmptyGeneric(DefaultListModel model)
   {
      for(int i=0; i<model.size(); i++)
      {
         Object obj = model.elementAt(i);

         // Handle logic for the orders including ProcedureGroup instances because this includes generics.
         if(obj instanceof ProcedureGroup)
         {
            ProcedureGroup pg = (ProcedureGroup)obj;
            if(!pg.hasRealExam())
            {
               return true;
            }
         }

         // Handle logic for the known procedure list.  Generic procedures can still show up here.
         else if(obj instanceof ProcedureCode)
         {
             ProcedureCode ge = (ProcedureCode)obj;
               if("GENERIC".equalsIgnoreCase(ge.bodypart))
               {
                  return true;
               }
         }
      }

      return false;
   }

   /**
    * Query to determine if the exam list contains incomplete requests (generic orders that need to be modified)
    * @return True if the generic order is present in the view, false otherwise.
    */
   public boolean containsEmptyGeneric()
   {
      if(listModel == null)
      {
         return false;
      }

      return containsEmptyGeneric(listModel);
   }

   // Searches the list for the requested object.  A GenericOrder in the list matches another
   // GenericOrder of the same modality, or a generic ProcedureCode of the same modality.
   // Any other entry must be equal to the object.
   // In any case, if the object is found, returns the index of the object, else -1.
   private int getIndexInModel(DefaultListModel model, Object o)
   {
      for(int i=0; i<model.size(); i++)
      {
         Object t = model.elementAt(i);
         // GenericOrder entries are compared by modality, not by equals, so only one generic per
         // modality can be found through this method.
         if(t instanceof GenericOrder)
         {
            if(o instanceof GenericOrder)
            {
               if(((GenericOrder)t).getModality().equals(((GenericOrder)o).getModality()))
               {
                  return i;
               }
            }
            else if(o instanceof ProcedureCode)
            {
               ProcedureCode test = (ProcedureCode)o;
               // A plain code matches a generic entry only if it is itself GENERIC and has the
               // same modality. This is what makes a second GENERIC exam of a modality select the
               // existing generic instead of adding another one.
               if("GENERIC".equalsIgnoreCase(test.bodypart) && ((GenericOrder)t).getModality().equals(test.modality))
               {
                  return i;
               }
            }
         }
         else
         {
            if(o.equals(t))
            {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Used to interpret add and delete events from the toolbar.
    * @param ae The add or delete action event.
    */
   public void actionPerformed(ActionEvent ae)
   {
      String command = ae.getActionCommand();

      edited = true;

      // Handle a deletion from the selected list.
      if("del".equals(command))
      {
         esbar.setButtonEnabled("del",false);
         Object[] objs = studyList.getSelectedValues();
         for(int i=0; i<objs.length; i++)
         {
            listModel.removeElement(objs[i]);
         }

         // See if we need to set background color to indicate an empty list.
         if(listModel.getSize() < 1)
         {
            studyList.setBackground(Color.yellow);
         }

         // Notify subscribers.
         fireExamChangeEvent();
      }

      else if("add".equals(command))
      {
         TreePath[] paths = currentTree.getSelectionPaths();
         if(paths == null)
         {
            return;
         }

         // Loop through the selected nodes and add to selected list list model.
         for(int i=0; i<paths.length; i++)
         {
            TreePath selectedPath = paths[i];

            // Process only exams, which manifest at leaf nodes of the tree.
            int pathLength = selectedPath.getPathCount();
            // Only depth-4 paths are exams: root, modality, body part, then a leaf holding "code:
            // name". Group nodes sit at depth 3 and are ignored by the add button.
            if(pathLength == 4)
            {
               // Must have leaf as child - child must be in format: "procedure code: procedure name".
               String procedureData = ((DefaultMutableTreeNode)selectedPath.getPathComponent(3)).toString();
               int colon = procedureData.indexOf(": ");
               // Requiring colon > 0 skips leaves that have no ": " separator, as well as leaves
               // whose code would be empty.
               if(colon > 0)
               {
                  String bodypart = ((DefaultMutableTreeNode)selectedPath.getPathComponent(2)).toString();
                  Object obj = new ProcedureCode(
                     procedureData.substring(0, colon),
                     procedureData.substring(colon + 2),
                     ((DefaultMutableTreeNode)selectedPath.getPathComponent(1)).toString(),
                     bodypart);

                  if("GENERIC".equalsIgnoreCase(bodypart))
                  {
                     obj = new GenericOrder((ProcedureCode)obj);
                  }

                  int index = getIndexInModel(listModel,obj);

                  // If the object is not already in the list, then add it.
                  if(index < 0)
                  {
                     edited = true;

                     // If we are adding a simple exam (non-generic), put it into a group if it is allowed to be generic.
                     if(obj instanceof ProcedureCode)
                     {
                        // A plain exam that fits a generic already in the list is folded into that
                        // generic rather than listed separately.
                        GenericOrder go = getGenericInList(listModel, (ProcedureCode)obj);

                        // If there was no generic, add the simple exam to the list.
                        if(go == null)
                        {
                           // If we already have a specific max size list, see if we are over size.  If so, replace the last element.
                           if(maxExamsInGroup > 0 && listModel.size() >= maxExamsInGroup)
                           {
                              listModel.setElementAt(obj, listModel.size() - 1);
                           }

                           // Otherwise, just add the new entry to the list.
                           else
                           {
                              listModel.addElement(obj);
                           }
                        }

                        // If we already have a generic for the supplied type of object, then set the element in the list.
                        else
                        {
                           go.addProcedure((ProcedureCode)obj);
                           // After addProcedure the generic's slot is looked up again and set.
                           // This fires a change so the list re-renders the larger group.
                           index = getIndexInModel(listModel, go);
                           listModel.set(index, go);
                        }

                        // Since a simple exam is always added here, set BG color to default.
                        studyList.setBackground(Color.white);
                     }

                     // We must be adding a ProcedureGroup, so just shove it into us now.
                     else
                     {
                        // If we already have a specific max size list, see if we are over size.  If so, replace the last element.
                        if(maxExamsInGroup > 0 && listModel.size() >= maxExamsInGroup)
                        {
                           listModel.setElementAt(obj, listModel.size() - 1);
                        }

                        // Otherwise, just add the new entry to the list.
                        else
                        {
                           listModel.addElement(obj);
                        }
                     }
                  }

                  // If the object is already in the list, then select the exam (generic exam) in the list.
                  else
                  {
                     studyList.setSelectedIndex(index);
                     esbar.setButtonEnabled("del",true);
                  }
               }
            }
         }

         // Notify subscribers.
         fireExamChangeEvent();
      }

      // Handle a grouping request
      else if("group".equals(command))
      {
         Object[] all = studyList.getSelectedValues();
         if(all == null || all.length < 2)
         {
            return;
         }

         Vector generics = new Vector();

         // Add all the GenericOrders to the vector first
         for(int i=0; i<all.length; i++)
         {
            if(all[i] instanceof GenericOrder)
            {
               generics.addElement(all[i]);
            }
         }

         // If there was at least one generic, see if we can add individually selected exams to the group.
         if(generics.size() > 0)
         {
            // Selected plain exams are moved into every selected generic that has the same
            // modality. Plain exams with no matching generic stay selected and are left in the
            // list.
            for(int i=0; i<all.length; i++)
            {
               // If we didn't have a generic or it wasn't a procedure, then skip it.
               if(all[i] instanceof GenericOrder || !(all[i] instanceof ProcedureCode))
               {
                  continue;
               }

               // Add the object to the group if it belongs to one of the selected GenericOrders.
               for(int j=0; j<generics.size(); j++)
               {
                  GenericOrder go = (GenericOrder)generics.elementAt(j);

                  if(go.getModality().equals(((ProcedureCode)all[i]).modality))
                  {
                     go.addProcedure((ProcedureCode)all[i]);
                     listModel.removeElement(all[i]);
                  }
               }
            }
         }

         // If there were no generics, see if we can add other types of exams to a new group.
         else
         {
            // Remove all the objects as individuals first, then build the group.
            for(int i=0; i<all.length; i++)
            {
               listModel.removeElement(all[i]);
            }

            // Create a new group but don't display it here - it will be displayed when added.
            ProcedureGroup pg = new ProcedureGroup(all);
            listModel.addElement(pg);
         }

         esbar.setButtonEnabled("del",false);
         esbar.setButtonEnabled("group",false);
         esbar.setButtonEnabled("ungroup",false);

         // Notify subscribers.
         fireExamChangeEvent();
      }

      // Handle request to ungroup a set of orders.
      else if("ungroup".equals(command))
      {
         Object[] all = studyList.getSelectedValues();
         // Ungrouping needs exactly one selected ProcedureGroup. GenericOrder is a ProcedureGroup
         // too, so a generic can also be ungrouped here.
         if(all == null || all.length != 1 || !(all[0] instanceof ProcedureGroup))
         {
            return;
         }

         ProcedureGroup pg = (ProcedureGroup)all[0];
         listModel.removeElement(pg);
         esbar.setButtonEnabled("del",false);
         esbar.setButtonEnabled("group",false);
         esbar.setButtonEnabled("ungroup",false);
         Vector group = pg.getGroup();

         // Add each remaining element of the group to the list.
         for(int i=0; i<group.size(); i++)
         {
            // Clear any order and study references here.
            ProcedureCode p = (ProcedureCode)group.elementAt(i);
            // The order and study references are cleared on the members, so exams split out of a
            // group no longer point at the group's order or study.
            p.setOrderReference(null);
            p.setStudyReference(null);

            // Generic members become generic orders again, the rest are added as simple codes.
            if("GENERIC".equalsIgnoreCase(p.bodypart))
            {
               listModel.addElement(new GenericOrder(p));
            }
            else
            {
               listModel.addElement(group.elementAt(i));
            }
         }

         // Notify subscribers.
         fireExamChangeEvent();
      }

      // Handle request to filter list of exams, by forcing a new tree.
      else if("search".equals(command))
      {
         // Get the fully formed filter, data object from user.
         Hashtable filters = esbar.getQuery();
         Hdr filter = new Hdr(filters);

         makeFilteredTree(filter);
      }

      else if(command.startsWith("newsrch"))
      {
         Hdr filter = new Hdr();
         makeFilteredTree(filter);
      }

      // Edit button clicked.
      else if("domain=Exams".equals(command))
      {
         // Only instantiate our exam search for editing if we have never asked for it before.
         if(examDialog == null)
         {
            makeExamDialog();
         }

         examDialog.setVisible(true);
      }
   }

   //=========================================================================

   // Handle scanning the full list of exams searching for the filter provided.

   protected void makeFilteredTree(Hdr filter)
   {
      // Get each of the fields we want to search for.
      String procCode = filter.getString("[0x0040][0x0009]","");
      String procName = filter.getString("[0x0040][0x0007]","");
      String modality = filter.getString("[0x0008][0x0060]","");

      // Handle the trivial case and just display the full tree for the user.
      if(procCode.length() == 0 && procName.length() == 0 && modality.length() == 0)
      {
         studyPane.setViewportView(studyTree);
         currentTree = studyTree;

         // Need to adjust size so horizontal scroll bar works.
         Dimension ds = studyTree.getPreferredSize();
         studyTree.setBounds(0, 0, ds.width, ds.height);
         return;
      }

      // Make a new tree ROOT Node called "Select an Exam".
      TitleNode root = new TitleNode(this,NCaseUI.getTranslation("Select an Exam"));

      // Make a new treemodel and the new tree.
      DefaultTreeModel model = new DefaultTreeModel(root);
      JTree tree = new JTree(model);
      tree.setFont(studyTree.getFont());
      tree.setCellRenderer(new ExamTreeCellRenderer());
      tree.setRowHeight(0);
      tree.setForeground(OrderPanelDataBag.CR_CON_TEXT);
      tree.addMouseListener(this);
      tree.addTreeSelectionListener(this);

      // Create a tree leaf enumerator and pull off each leaf path one by one.

      DefaultMutableTreeNode[] path;

      // The filtered tree is built from the leaves of the full studyTree, not from currentTree, so
      // each search starts from the complete list.
      TreeLeafEnumerator tle = new TreeLeafEnumerator(studyTree);
      while(tle.hasMorePaths())
      {
         path = tle.nextLeafPath();
         if(path == null || path.length < 1)
         {
            break;
         }

         // Only process the last item in the path.
         DefaultMutableTreeNode node = path[path.length-1];
         if(!(node instanceof ExamNode))
         {
            continue;
         }

         // This is a procedure, so we can make a ProcedureCode for it.

         ExamNode exam = (ExamNode)node;
         String eString = exam.toString();

         // Here the code is split at ":" and the name is trimmed. This gives the same code and
         // name as the ": " split used by the add paths.
         int colon = eString.indexOf(":");
         if(colon < 0)
         {
            continue;
         }

         // Make a code and see if it passes the filter.
         ProcedureCode code = new ProcedureCode(
            eString.substring(0, colon),
            eString.substring(colon + 1).trim(),
            ((DefaultMutableTreeNode)exam.getParent()).getParent().toString(),
            ((DefaultMutableTreeNode)exam.getParent()).toString());

         // If it doesn't pass the filter, continue now.
         boolean isOk = true;

         // Every test is a case-insensitive substring match. The checks are chained with else-if,
         // so after one failure the rest are skipped. Together they require all non-empty fields
         // to match.
         if(procName.length() > 0 && (code.name.toUpperCase().indexOf(procName.toUpperCase()) < 0))
         {
            isOk = false;
         }

         else if(procCode.length() > 0 && (code.code.toUpperCase().indexOf(procCode.toUpperCase()) < 0))
         {
            isOk = false;
         }

         else if(modality.length() > 0 && "*".equals(modality) == false)
         {
            if(code.modality.toUpperCase().indexOf(modality.toUpperCase()) < 0)
            {
               isOk = false;
            }
         }

         if(isOk == false)
         {
            continue;
         }

         // Must be a winner, so add it to the new tree.
         addPath(root, path, 0);
      }

      // Now reset the scroller to hold the new tree.
      currentTree = tree;

      // Expand all the tree nodes.
      expandAll(tree, true);
      studyPane.setViewportView(tree);

      // Must set bounds because of horizontal scroll bar of viewport.
      Dimension ds = tree.getPreferredSize();
      tree.setBounds(0, 0, ds.width, ds.height);
   }

   private void addPath(DefaultMutableTreeNode root, DefaultMutableTreeNode[] path, int index)
   {

      // If the name of the node differs, then return.
      if(!path[index].toString().equals(root.toString()))
      {
         return;
      }

      // We matched so now check to see if we are at simple Leaf node.
      if(index == (path.length - 1))
      {
         // The whole path is present, nothing more to add.
         return;
      }

      // Should find a child which matches the next node and if we find one, recurse.

      int nkids = root.getChildCount();
      for(int q=0; q<nkids; q++)
      {
         DefaultMutableTreeNode child = (DefaultMutableTreeNode)root.getChildAt(q);
         // An existing child with the same label is reused, so leaves that share a modality and
         // body part end up under one branch of the filtered tree.
         if(child.toString().equals(path[index + 1].toString()))
         {
            addPath(child, path, index + 1);
            return;
         }
      }

      // Must add the next node in the path to the root, then recurse.
      DefaultMutableTreeNode surrogate;
      // The copied node keeps its original node type so that the renderer and the path-length
      // checks treat it the same as in the full tree.
      if(path[index + 1] instanceof ExamNode)
      {
         surrogate = new ExamNode(this,path[index + 1].toString());
      }
      else if(path[index + 1] instanceof ModalityNode)
      {
         surrogate = new ModalityNode(this,path[index + 1].toString());
      }
      else if(path[index + 1] instanceof BodyPartNode)
      {
         surrogate = new BodyPartNode(this,path[index + 1].toString());
      }
      else if(path[index + 1] instanceof GroupTitleNode)
      {
         surrogate = new GroupTitleNode(this,path[index + 1].toString());
      }
      else
      {
         surrogate = new TitleNode(this,path[index + 1].toString());
      }
      root.add(surrogate);
      addPath(surrogate, path, index + 1);
   }

   //=========================================================================
   //MouseListener
   //=========================================================================

   /**
    * Handle click events fired by the mouse being double-clicked on the tree.
    * @param e The mouse event fired.
    */
   public void mouseClicked(MouseEvent e)
   {
      // We are only interested in double-click events on the current tree.
      if(!e.getSource().equals(currentTree))
      {
         return;
      }
      if(e.getClickCount() != 2)
      {
         return;
      }

      TreePath selectedPath = currentTree.getSelectionPath();
      if(selectedPath == null)
      {
         return;
      }

      // Double-clicks on the root or on first-level nodes are ignored. Group nodes are at depth 3,
      // and exams are at depth 4.
      if(selectedPath.getPathCount() < 3)
      {
         return;
      }

      // The node that was double clicked.
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectedPath.getPathComponent(selectedPath.getPathCount() - 1);

      // Handle case when we select a Group or a new exam.
      if(node instanceof GroupNode)
      {
         GroupedProcedures gprs = ((GroupNode)node).getGroup();

         // Make a generic order for the group.
         ProcedureCode code = gprs.getGroupCode();
         // A configured group is added as a GenericOrder whose first member is the group code with
         // modality "*". Because of this, isGenericMatch uses the configured procs lists for it.
         GenericOrder go = new GenericOrder(code);
         go.setGroupID(gprs.getGroupID());

         ProcedureCode[] group = gprs.getGroup();

         if(group != null)
         {
            for(int i=0; i<group.length; i++)
            {
               go.addProcedure(group[i]);
            }
         }

         // Add the group.
         listModel.addElement(go);
         fireExamChangeEvent();
      }

      // Handle the case when we're going to add an exam to the list.
      else if(selectedPath.getPathCount() == 4)
      {
         // Must have leaf as child - child must be in format: "procedure code: procedure name".
         String procedureData = node.toString();
         int colon = procedureData.indexOf(": ");
         if(colon > 0)
         {
            String bodypart = ((DefaultMutableTreeNode)selectedPath.getPathComponent(2)).toString();
            Object obj = new ProcedureCode(
               procedureData.substring(0, colon),
               procedureData.substring(colon + 2),
               ((DefaultMutableTreeNode)selectedPath.getPathComponent(1)).toString(),
                             bodypart);

            if("GENERIC".equalsIgnoreCase(bodypart))
            {
               obj = new GenericOrder((ProcedureCode)obj);
            }

            // Unlike the add button, a double-click always fires a change event, even when it only
            // selects an existing entry.
            int pos = getIndexInModel(listModel,obj);

            // If the object is not already in the list, then add it.
            if(pos < 0)
            {
               // Signal to the outside world we have just changed.
               edited = true;

               if(obj instanceof ProcedureCode)
               {
                  GenericOrder go = getGenericInList(listModel, (ProcedureCode)obj);

                  // If there was no generic, add the simple exam to the list.
                  if(go == null)
                  {
                     // If we already have a specific max size list, see if we are over size.  If so, replace the last element.
                     if(maxExamsInGroup > 0 && listModel.size() >= maxExamsInGroup)
                     {
                        listModel.setElementAt(obj, listModel.size() - 1);
                     }

                     // Otherwise, just add the new entry to the list.
                     else
                     {
                        listModel.addElement(obj);
                     }
                  }

                  // If we already have a generic for the supplied type of object, then set the element in the list.
                  else
                  {
                     go.addProcedure((ProcedureCode)obj);
                     pos = getIndexInModel(listModel, go);
                     // Replace the group's entry with the updated group.
                     listModel.set(pos, go);
                  }

                  // Since a simple exam is always added here, set BG color to default.
                  studyList.setBackground(Color.white);
               }

               // We must be adding a ProcedureGroup, so just shove it into us now.
               else
               {
                  // If we already have a specific max size list, see if we are over size.  If so, replace the last element.
                  if(maxExamsInGroup > 0 && listModel.size() >= maxExamsInGroup)
                  {
                     listModel.setElementAt(obj, listModel.size() - 1);
                  }

                  // Otherwise, just add the new entry to the list.
                  else
                  {
                     listModel.addElement(obj);
                  }
               }
            }
            else
            {
               studyList.setSelectedIndex(pos);
               esbar.setButtonEnabled("del",true);
            }

            // Signal the outside world we have changed.
            fireExamChangeEvent();
         }
      }
   }

   /**
    * Handle mouse entered events fired by being inside the tree.
    * @param e The mouse event fired.
    */
   public void mouseEntered(MouseEvent e){}

   /**
    * Handle mouse exited events fired.
    * @param e The mouse event fired.
    */
   public void mouseExited(MouseEvent e){}

   /**
    * Handle mouse pressed events fired.
    * @param e The mouse event fired.
    */
   public void mousePressed(MouseEvent e){}

   /**
    * Handle mouse released events fired.
    * @param e The mouse event fired.
    */
   public void mouseReleased(MouseEvent e){}

   //=========================================================================
   // ExamListener
   //=========================================================================

   /**
    * Add the supplied exams to the selection list, or select them if they are already listed.
    */
   public void selectExamRows(String[] codes, String[] names, String[] bodyparts, String[] modalities)
   {
      for(int i=0; i<codes.length; i++)
      {
         ProcedureCode p = new ProcedureCode(codes[i], names[i], modalities[i], bodyparts[i]);
         // contains relies on ProcedureCode.equals, so entries that are equal to the new code are
         // only selected, not duplicated.
         if(!listModel.contains(p))
         {
            listModel.addElement(p);
            edited = true;
            studyList.setBackground(Color.white);
         }
         else
         {
            studyList.setSelectedValue(p, true);
         }
      }

      // Hide the edit dialog, then rebuild the tree and expand its root node.
      if(examDialog != null)
      {
         examDialog.setVisible(false);
      }

      // The tree is rebuilt with editRules false here, while the delete, update and insert
      // callbacks rebuild it with true.
      loadTree(false,"");
      studyTree.expandRow(0);
      fireExamChangeEvent();
   }

   /**
    * Remove any exams from our tree and listmodel that match the supplied procedure code.
    */
   public void deleteExamRow(String proc, String name, String bodypart, String modality)
   {
      // Clean the exam out of our listModel first.
      for(int i=0; i<listModel.size(); i++)
      {
         Object obj = listModel.get(i);
         if(!(obj instanceof ProcedureCode))
         {
            continue;
         }

         ProcedureCode p = (ProcedureCode)obj;
         // Only the first plain ProcedureCode with this code is removed. Codes inside groups are
         // not searched.
         if(proc.equals(p.code))
         {
            listModel.remove(i);
            break;
         }
      }

      // Now rebuild the tree.
      loadTree(true,"");
      studyTree.expandRow(0);
   }

   /**
    * Adjust the supplied exam data in our list model and tree to the supplied data.
    */
   public void updateExamRow(String proc, String name, String bodypart, String modality)
   {
      // Update the matching exam in our listModel first.
      for(int i=0; i<listModel.size(); i++)
      {
         Object object = listModel.get(i);

         if(!(object instanceof ProcedureCode))
         {
            continue;
         }

         ProcedureCode code = (ProcedureCode)object;
         // The first plain list entry with this code is edited in place. The list is not told
         // about the change, so the display updates on the next repaint.
         if(proc.equals(code.code))
         {
            code.name = name;
            code.bodypart = bodypart;
            code.modality = modality;
            break;
         }
      }

      // Now rebuild the tree.
      loadTree(true,"");
      studyTree.expandRow(0);
   }

   /**
    * Rebuild the exam tree after an exam was inserted.
    */
   public void insertExamRow()
   {
      loadTree(true,"");
      studyTree.expandRow(0);
   }

   /**
    * Rebuild the exam tree and reload the exam editing table.
    */
   public void updateExamTable()
   {
      loadTree(true,"");
      studyTree.expandRow(0);

      // Tell the editing JTable that the underlying structure has been changed.
      examPanel.reloadExamTable();
   }

   //=========================================================================
   // Access stuff.
   //=========================================================================

   /**
    * Get the list model of the studies we've selected.
    */
   public DefaultListModel getExamListModel()
   {
      return listModel;
   }

   //=========================================================================
   // Helpers
   //=========================================================================

    /**
    * Test whether or not the underlying data can support scheduling an exam.
    */
   public boolean isSchedulingAllowed()
   {
      // If the list is null or < 1 entry, the user can't schedule anything.
      if(listModel == null || listModel.size() < 1)
      {
         return false;
      }

      // Scheduling isn't allowed if the list contains any non-grouped generic orders.
      return !containsEmptyGeneric();
   }

   /**
    * Wipe out any procedures selected.
    */
   public void clearExamSelection()
   {
      listModel.removeAllElements();
      studyList.setBackground(Color.yellow);
      edited = false;
   }

   /**
    * Add the grouped procedure to our viewport.
    * @param clear If true, the contents of the viewport will be removed first.
    * @param procs A vector of Hdr objects representing the exams to be fed into the list.
    */
   public void addProcedureGroup(Vector procs, boolean clear)
   {
      // Remove everything from the list before adding the new set of procedures.
      if(clear)
      {
         clearExamSelection();
      }

      // Handle the simple case or a null vector.
      if(procs == null || procs.size() < 1)
      {
         return;
      }

      // Take each of the groups and look up the matching node in our tree structure and add it.
      // As we add each procedure, we check it to see if it was in a generic range of procedures.
      // If the procedure is supposed to be generic, then we add it to the first generic we find
      // if it is a match.  If we don't find a match, then we form a new generic node and add
      // the first generic we found to the group.  If we never find a generic for the procedure
      // then we add the procedure as a non-generic and continue until there are no more in the
      // list of procedures.

      Vector simples = new Vector();

      // Handle follow-on simple procedures.
      for(int i=0; i<procs.size(); i++)
      {
         Hdr hdr = (Hdr)procs.elementAt(i);

         // The ordered code is looked up among the tree's exam leaves to recover its name,
         // modality and body part.
         ProcedureCode p = searchTree(hdr.getString("[0x0040][0x1001]"));
         if(p == null)
         {
            // This is a problem, but we don't want to prevent the user from scheduling the exam.
            System.out.println("Warning: Ordered procedure not found:" + hdr.getString("[0x0040][0x1001]"));
            // An unknown code still becomes an exam, using the name and modality taken from the
            // header, with an empty body part. That means it is never treated as generic.
            p = new ProcedureCode(
               hdr.getString("[0x0040][0x1001]",""),
               hdr.getString("[0x0032][0x1060]",""),
               hdr.getString("[0x0008][0x0061]",""),
               "");
         }

         // Assign out any orders and studies to the proc codes in this group.
         p.setOrderReference(hdr.getString("[0x0008][0x0050]", ""));
         p.setStudyReference(hdr.getString("[0x0020][0x000d]", ""));
         p.setGroupReference(hdr.getString("[0x0020][0x0010]", ""));
         simples.addElement(p);
      }

      // Pull out all the generics from the simples and assign them into groups.
      int dex;
      // Each pass removes exactly one generic entry from simples (at dex), so the loop ends once
      // no entry with a GENERIC body part is left; entries absorbed into a generic are removed as
      // well.
      while((dex = getGenericIndex(simples)) >= 0)
      {
         ProcedureCode pc = (ProcedureCode)simples.elementAt(dex);
         // A GENERIC procedure joins an existing generic of the list when one matches. Otherwise
         // it becomes the first member of a new GenericOrder.
         GenericOrder go = getGenericInList(listModel, pc);

         // If there was nobody in our list, then make a new generic.
         boolean newone = (go == null);

         // Nobody in our generic list yet, so make a new one.
         if(go == null)
         {
            // Take the generic we found and search the list for each simple procedure which
            // falls in the range of this generic, removing them along the way.

            go = new GenericOrder(pc);

            // Carry over the order, group, and study information for the new order.
            go.setOrderReference(pc.getOrderReference());
            go.setGroupReference(pc.getGroupReference());
            go.setStudyReference(pc.getStudyReference());

            // Look for other simples we can use in our new generic order.
            for(int i=listModel.size()-1; i>=0; i--)
            {
               Object che = listModel.elementAt(i);
               if(che instanceof ProcedureCode)
               {
                  ProcedureCode che2 = (ProcedureCode)che;
                  if(isGenericMatch(go, che2))
                  {
                     go.addProcedure(che2);
                     listModel.removeElementAt(i);
                  }
               }
            }
         }

         // Remove this generic in any case.
         simples.removeElementAt(dex);

         // Now search for simples for our new generic GenericOrder.
         for(int i=(simples.size()-1); i>=0; i--)
         {
            ProcedureCode element = (ProcedureCode)simples.elementAt(i);
            if(isGenericMatch(go,element))
            {
               go.addProcedure(element);
               simples.removeElementAt(i);
            }
         }

         // Put the generic order in its place in the list - add if new, replace if old.
         if(newone)
         {
            listModel.addElement(go);
         }
         else
         {
            // The generic was already in the list, so its own slot is overwritten in place; its
            // position in the list does not change.
            listModel.setElementAt(go,listModel.indexOf(go));
         }
      }

      // Now we check the remaining simples to see if they fall in someone's generic list.
      // If not, we add just them to the list.
      for(int i=0; i<simples.size(); i++)
      {
         ProcedureCode p = (ProcedureCode)simples.elementAt(i);
         GenericOrder go = getGenericInList(listModel, p);

         // No generic found.  Just add the simple procedure and search for others which fit in it.
         if(go == null)
         {
            ProcedureGroup pg = new ProcedureGroup(p);

            // Now add all same type afterwards and remove to make the new procedure group.
            for(int j=simples.size()-1; j>i; j--)
            {
               ProcedureCode s = (ProcedureCode)simples.elementAt(j);

               // A later simple joins this new group only when no generic in the list claims it;
               // claimed simples stay in simples and are handled on their own turn.
               GenericOrder gen = getGenericInList(listModel, s);
               if(gen == null)
               {
                  pg.addProcedure(s);
                  simples.removeElementAt(j);
               }
            }
            listModel.addElement(pg);
         }

         // There was a generic waiting, so replace with this one.
         else
         {
            go.addProcedure(p);
            listModel.setElementAt(go,listModel.indexOf(go));
         }
      }

      // If we added all our items and not all of them were resolved for generics, then set background of list to yellow.
      if(containsEmptyGeneric())
      {
         studyList.setBackground(Color.yellow);
      }
      else
      {
         studyList.setBackground(Color.white);
      }

      fireExamChangeEvent();

      // When called from another thread, the list refresh is queued onto the event dispatch thread
      // through run().
      if(SwingUtilities.isEventDispatchThread() == false)
      {
         SwingUtilities.invokeLater(this);
      }
   }

   /**
    * Runnable run method; re-sets the first list entry so the list repaints.
    */
   public void run()
   {
      if(listModel != null && listModel.size() > 0)
      {
         // Writing the first element back onto itself makes the model fire a contents-changed
         // event, which repaints the list without changing its data.
         listModel.setElementAt(listModel.elementAt(0),0);
      }
   }

   /**
    * Get a handle to the first generic index in the list or -1 if there was no generic index.
    */
   protected int getGenericIndex(Vector simples)
   {
      if(simples == null)
      {
         return -1;
      }

      for(int i=0; i<simples.size(); i++)
      {
         ProcedureCode p = (ProcedureCode)simples.elementAt(i);
         if("GENERIC".equalsIgnoreCase(p.bodypart))
         {
            return i;
         }
      }

      return -1;
   }

   /**
    * Search the tree for a fully qualified procedure code with the supplied code.
    * This call starts the search with the root.
    */
   protected ProcedureCode searchTree(String code)
   {
      if(root == null)
      {
         return null;
      }

      return searchTree(root, code);
   }

   /**
    * Search the tree for a fully qualified procedure code with the supplied code.
    * @param startAt TreeNode to search at to find the code.
    * @param code Code of procedure to look for (should be unique.)
    */
   private ProcedureCode searchTree(DefaultMutableTreeNode startAt, String code)
   {
      // Handle the trivial case when the node is an exam node.
      if(startAt instanceof ExamNode)
      {
         String exam = startAt.toString();
         int colon = exam.indexOf(":");
         if(colon > 0)
         {
            String mycode = exam.substring(0, colon);
            if(mycode.equals(code))
            {
               return new ProcedureCode(
               code,
               exam.substring(colon + 1).trim(),
               ((DefaultMutableTreeNode)startAt.getParent()).getParent().toString(),
               ((DefaultMutableTreeNode)startAt.getParent()).toString());
            }
         }
         return null;
      }

      // Search the children.
      int children = startAt.getChildCount();
      for(int i=0; i<children; i++)
      {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)startAt.getChildAt(i);
         ProcedureCode p = searchTree(node, code);
         if(p != null)
         {
            return p;
         }
      }

      return null;
   }

    //=========================================================================
   // Listener
   //=========================================================================

   /**
    * Add a listener for events associated with the order panel.
    * @param l The listener for events which this form panel will fire.
    */
   public void addExamSelectionListener(ExamSelectionListener l)
   {
      examListener = l;
   }

   /**
    * Fire a state change event to any subscribers.
    */
   protected void fireExamChangeEvent()
   {
      // Nothing to do without a listener.
      if(examListener == null)
      {
         return;
      }

      examListener.examSelectionChanged(this);
   }

   //=========================================================================
   // Events from tree of procedures.
   //=========================================================================

   /**
    * Handles events associated with list, which are selections and changes in selections.
    * Wake up the remove toolbar button for the currently selected group.
    */
   public void valueChanged(ListSelectionEvent event)
   {
      // If the selection was adjusted, return - we only want the result if it isn't currently changing.
      if(event.getValueIsAdjusting())
      {
         return;
      }

      // Let's see what is selected in the list of exams and enable the delete button.
      Object[] selections = studyList.getSelectedValues();
      // Delete needs at least one selected entry. Group needs two or more. Ungroup needs exactly
      // one selected ProcedureGroup.
      esbar.setButtonEnabled("del", (selections != null && selections.length > 0));
      esbar.setButtonEnabled("group", (selections != null && selections.length > 1));
      esbar.setButtonEnabled("ungroup", (selections != null && selections.length == 1 && (selections[0] instanceof ProcedureGroup)));
   }

   /**
    * Handle a change of the selection in the tree.
    */
   public void valueChanged(TreeSelectionEvent tse)
   {
      TreePath selectedPath = currentTree.getSelectionPath();
      if(selectedPath == null)
      {
         esbar.setButtonEnabled("add", false);
         return;
      }

      // Add is enabled only for a depth-4 selection, which is an exam leaf.
      esbar.setButtonEnabled("add", (selectedPath.getPathCount() == 4));
   }

   /**
    * If expand is true, expands all nodes in the tree.
    * Otherwise, collapses all nodes in the tree.
    */
   public void expandAll(JTree tree, boolean expand)
   {
      TreeNode root = (TreeNode)tree.getModel().getRoot();
      expandAll(tree, new TreePath(root), expand);
   }

   private void expandAll(JTree tree, TreePath parent, boolean expand)
   {
      // Avoid infinite recursion by bailing if we are already in the correct state.
      if (tree.isExpanded(parent) == expand)
      {
         return;
      }

      TreeNode node = (TreeNode)parent.getLastPathComponent();
      if(node.getChildCount() >= 0)
      {
         for(Enumeration e=node.children(); e.hasMoreElements();)
         {
            TreeNode n = (TreeNode)e.nextElement();
            TreePath path = parent.pathByAddingChild(n);
            expandAll(tree, path, expand);
         }
      }

      // Expansion or collapse must be done bottom-up.
      if(expand)
      {
         tree.expandPath(parent);
      }
      else
      {
         tree.collapsePath(parent);
      }
   }

   //=========================================================================
   // Support for saving the order if the operator tries to skip out.
   //=========================================================================

   /**
    * Get the edited flag - if true then we've changed the panel.
    */
   public boolean getEdited()
   {
      return edited;
   }

   /**
    * Get a count of the exams in the exam panel.
    */
   public int getExamCount()
   {
       return (listModel == null) ? 0 : listModel.size();
   }

   /**
    * Get the procedure name from the exam list.
    */
   public String getProcDescription(int i)
   {
      try
      {
         // A non-ProcedureCode entry or an index out of range gives an empty string instead of an
         // exception. The same applies to the two getters below.
         ProcedureCode pc = (ProcedureCode)listModel.elementAt(i);
         return pc.name;
      }
      catch(Exception oops)
      {
          return "";
      }
   }

   /**
    * Get the procedure code.
    */
   public String getProcCode(int i)
   {
      try
      {
         ProcedureCode pc = (ProcedureCode)listModel.elementAt(i);
         return pc.code;
      }
      catch(Exception oops)
      {
          return "";
      }
   }

   /**
    * Get the modality.
    */
   public String getModality(int i)
   {
      try
      {
         ProcedureCode pc = (ProcedureCode)listModel.elementAt(i);
         return pc.modality;
      }
      catch(Exception oops)
      {
          return "";
      }
   }

   /**
    * Get the exam duration in seconds.
    */
   public int getProcDuration(int i)
   {
      try
      {
         ProcedureCode pc = (ProcedureCode)listModel.elementAt(i);
         if(pc.duration > 0)
         {
            return pc.duration;
         }
      }
      catch(Exception oops){}

      // If no resolution, fall back to global default - 20 minutes unless configured.
      return NCaseUI.getInteger("Exam.defaultDuration", 20*60);
   }

   /**
    * Set the maximum number of entries in the exam list.  When the limit is reached, a newly
    * added exam replaces the last entry.
    * @param maxExamsInGroup Maximum number of entries.  (Values less than 1 mean no limit.)
    */
   public void setMaxExamsInGroup(int maxExamsInGroup)
   {
      this.maxExamsInGroup = maxExamsInGroup;
   }

   //=========================================================================
   // Disposal.
   //=========================================================================

   /** Remove all references and elements before killing self. */
   public void dispose()
   {
      try
      {
         listModel.removeAllElements();
      }
      catch(Exception oops){}

      listModel = null;
      cacheDir = null;
      root = null;
      treeModel = null;
      studyList = null;
      studyPane = null;
      studyListPane = null;
      studyTree = null;

      try
      {
         examPanel.dispose();
      }
      catch(Exception oops){}
      examPanel = null;
      examDialog = null;
      examListener = null;

      // Throw out all GUI components.
      splitter = null;
      toolbar = null;
      esbar = null;
      currentTree = null;

      removeAll();
   }

   /**
    * Update the displayed texts for a new locale.
    */
   public void updateUILocale()
   {
      if(root != null)
      {
         root.setUserObject(NCaseUI.getTranslation("Select an Exam"));
      }

      if(esbar != null)
      {
         esbar.updateUILocale();
      }

      if(ecr != null)
      {
         ecr.updateUILocale();
      }
   }

   //-------------------------------------------------------------------------------------------------------

   /**
    * Walks the leaves of a tree in order, returning the path from the root to each leaf.
    */
   private class TreeLeafEnumerator
   {
      DefaultMutableTreeNode[] nextLeaf;

      public TreeLeafEnumerator(JTree tree)
      {
         nextLeaf = findLeafFrom((DefaultMutableTreeNode)tree.getModel().getRoot());
      }

      /**
       * This finds the next leaf in depth-first order after the given node. Empty inner nodes are
       * skipped because only childless children are returned as leaves.
       */
      private DefaultMutableTreeNode[] findLeafFrom(DefaultMutableTreeNode node)
      {
         // Descend into the first child if there is one.
         if(node.getChildCount() > 0)
         {
            int i = 0;
            if(i < node.getChildCount())
            {
               TreeNode childAt = node.getChildAt(i);
               if(childAt.getChildCount() > 0)
               {
                  return findLeafFrom((DefaultMutableTreeNode)childAt);
               }
               return makePath((DefaultMutableTreeNode)childAt);
            }
         }

         // Otherwise move on to the next sibling, climbing up as needed.
         TreeNode parent = node.getParent();
         // Climb until some ancestor has a next sibling. Reaching the root without one means the
         // walk is finished, and null is returned.
         while(parent != null)
         {
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)parent;
            int index = parentNode.getIndex(node);
            index++;
            if(index < parentNode.getChildCount())
            {
               DefaultMutableTreeNode childAt = (DefaultMutableTreeNode)parentNode.getChildAt(index);
               if(childAt.getChildCount() > 0)
               {
                  return findLeafFrom(childAt);
               }
               return makePath(childAt);
            }
            parent = parentNode.getParent();
            node = parentNode;
         }
         return null;
      }

      public DefaultMutableTreeNode[] nextLeafPath()
      {
         if(this.nextLeaf == null)
         {
            return null;
         }
         DefaultMutableTreeNode[] nextLeaf = this.nextLeaf;
         // The following leaf is computed ahead of time, so hasMorePaths only has to check whether
         // it is null.
         this.nextLeaf = findLeafFrom(nextLeaf[nextLeaf.length - 1]);
         return nextLeaf;
      }

      public boolean hasMorePaths()
      {
         return nextLeaf != null;
      }

      private DefaultMutableTreeNode[] makePath(DefaultMutableTreeNode node)
      {
         Vector vector = new Vector();
         vector.addElement(node);
         TreeNode parent;
         for(; (parent = node.getParent()) != null; node = (DefaultMutableTreeNode)parent)
         {
            vector.insertElementAt(parent, 0);
         }
         DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[vector.size()];
         for(int i=0; i<nodes.length; i++)
         {
            nodes[i] = (DefaultMutableTreeNode)vector.elementAt(i);
         }
         return nodes;
      }
   }

   //-------------------------------------------------------------------------------------------------------

    /**
    * Subclass of the study panel for study search and selection.  Provides Procedure,
    * modality, body part choice.
    */
   public static class ExamSearchBar extends SearchBar
   {
      /** The data root for search bar properties. */
      protected static final String EXAM_SEARCH_GROUP = "ExamSearch";

      /** Owning panel. */
      private final StudyPanel studyPanel;

      public ExamSearchBar(StudyPanel studyPanel, ActionListener listener)
      {
         super("Exams", listener);

         this.studyPanel = studyPanel;

         ButtonBar.BarButton button;

         button = new ButtonBar.BarButton(this, "Select Exam", "addselection", "add", listener, true);
         button.setEnabled(false);
         addButton(button, "Edit");

         button = new ButtonBar.BarButton(this, "Unselect Exam", "trash", "del", listener, true);
         button.setEnabled(false);
         addButton(button, "Edit");

         button = new ButtonBar.BarButton(this, "Group Exams", "examgroup", "group", listener, true);
         button.setEnabled(false);
         addButton(button, "Edit");

         button = new ButtonBar.BarButton(this, "Ungroup Exams", "examungroup", "ungroup", listener, true);
         button.setEnabled(false);
         addButton(button, "Edit");

         // Select all the buttons appropriately in case we need them and in what form.
         selectSmallButtons(true);
      }

      /**
       * Change the layout to reflect only giving restricted access to the modalities allowed.
       */
      public void setRestrictedModalityMode()
      {
         removeButton("group");
         removeButton("ungroup");

         String[][] keys =
         {
            {"Name", "[0x0040][0x0007]"},
            {"Code", "[0x0040][0x0009]"}
         };
         firstSearchField.setKeys(keys);
      }

      /**
       * Returns the search fields for this class.
       * This is here to allows subclasses to override it specifically.
       * @return Search fields for this object.
       */
      protected String[][] getSearchFields()
      {
         return new String[][]
         {
            {"Name", "[0x0040][0x0007]"},
            {"Code", "[0x0040][0x0009]"},
            {"Modality", "[0x0008][0x0060]"}
         };
      }

      /**
       * Override of parent - get the base for the search field properties.
       */
      protected String getPropertyRoot()
      {
         return EXAM_SEARCH_GROUP;
      }
   }

   //-------------------------------------------------------------------------------------------------------

   /**
    * Cell renderer for exam tree nodes.
    */
   private class ExamTreeCellRenderer implements TreeCellRenderer
   {
      private SimpleProcRenderer pr;
      private JLabel title;
      private Thumbnail folder;
      private Thumbnail scanner;
      private Thumbnail contents;
      private Thumbnail generic;
      private Thumbnail group;

      public ExamTreeCellRenderer()
      {
         pr = new SimpleProcRenderer(StudyPanel.this);

         title = new JLabel();
         final Dimension bs = new Dimension(18,18);

         folder = new Thumbnail(NCaseUI.getIcon("filestore.gif"));
         folder.setPreferredSize(bs);

         scanner = new Thumbnail(NCaseUI.getIcon("triangulatero.gif"));
         scanner.setPreferredSize(bs);

         contents = new Thumbnail(NCaseUI.getIcon("file.gif"));
         contents.setPreferredSize(bs);

         generic = new Thumbnail(NCaseUI.getIcon("retired.gif"));
         generic.setPreferredSize(bs);

         group = new Thumbnail(NCaseUI.getIcon("diary/39.png"));
         group.setPreferredSize(bs);
      }

      public Component getTreeCellRendererComponent(
         JTree tree,
         Object value,
         boolean selected,
         boolean expanded,
         boolean leaf,
         int row,
         boolean hasFocus)
      {
         if(value instanceof ExamNode)
         {
            String triplet = value.toString();
            int colon = triplet.indexOf(":");
            if(colon > 0)
            {
               ProcedureCode code = new ProcedureCode(
                  triplet.substring(0, colon),
                  triplet.substring(colon + 1).trim(),
                  ((DefaultMutableTreeNode)value).getParent().toString(),
                  ((DefaultMutableTreeNode)value).getParent().getParent().toString());

               // Install the code and the selection state.
               pr.setExam(code);
               pr.setSelected(selected);
               return pr;
            }
         }

         if(value instanceof ModalityNode)
         {
            title.setText(NCaseUI.getTranslation(Modality.getCommonName(value.toString())));
            title.setIcon(scanner);
         }
         else if(value instanceof BodyPartNode)
         {
            if("GENERIC".equalsIgnoreCase(value.toString()))
            {
               title.setText(NCaseUI.getTranslation(NCaseUI.getString("ris.genericrequest.name","C&B General request")));
               title.setIcon(generic);
            }
            else
            {
               title.setText(NCaseUI.getTranslation(value.toString()));
               title.setIcon(contents);
            }
         }
         else if(value instanceof GroupTitleNode)
         {
            title.setText(NCaseUI.getTranslation(value.toString()));
            title.setIcon(group);
         }
         else if(value instanceof GroupNode)
         {
            title.setText(NCaseUI.getTranslation(value.toString()));
            title.setIcon(((GroupNode)value).getGroup().getIcon(group));
         }
         else
         {
            title.setText(NCaseUI.getTranslation(value.toString()));
            title.setIcon(folder);
         }

         // Ensure a font is installed that can display the text.
         Font f = tree.getFont();
         // canDisplayUpTo returns -1 when the font can show the whole text. Any other value means
         // a substitute font is requested for the text.
         if(f.canDisplayUpTo(title.getText()) >= 0)
         {
            f = NCaseUI.getCapableFont("order.tree.font", title.getText(), f);
         }
         title.setFont(f);

         return title;
      }

   }

   //=========================================================================
   // A class for displaying a basic procedure in a tree.
   //=========================================================================

   /** Tool for rendering a simple procedure (Code and Name.) */
   private static class SimpleProcRenderer extends JPanel
   {
      private JLabel code;
      private JLabel name;

      /** Owning panel. */
      private final StudyPanel studyPanel;

      public SimpleProcRenderer(StudyPanel studyPanel)
      {
         this.studyPanel = studyPanel;

         setLayout(null);
         setOpaque(false);
         setBackground(OrderPanelDataBag.CR_CON_OTBG);

         code = new JLabel();
         code.setOpaque(false);
         Font codeFont = new Font("Arial", Font.BOLD, 14);
         code.setFont(codeFont);
         add(code);

         Font otherFont = new Font("Arial", Font.PLAIN, 12);
         name = new JLabel();
         name.setOpaque(false);
         name.setFont(otherFont);
         add(name);
      }

      public void setExam(ProcedureCode pc)
      {
         this.code.setText(pc.code);
         name.setText(pc.name);
      }

      public void doLayout()
      {
         Dimension ds = getSize();
         Dimension cd = code.getPreferredSize();
         Dimension nd = name.getPreferredSize();

         // Code
         code.setBounds(0, 0, cd.width, ds.height);

         // Name
         name.setBounds(cd.width + 4, 0, ds.width - (cd.width + 4), ds.height);
      }

      public void setSelected(boolean selected)
      {
         setOpaque(selected);
      }

      public Dimension getPreferredSize()
      {
         Dimension cd = code.getPreferredSize();
         Dimension nd = name.getPreferredSize();
         return new Dimension(nd.width + cd.width + 8,cd.height + 4);
      }
   }

   //=========================================================================
   // A distinct node type for "exam" leaf nodes, so that they can be told
   // apart by the renderer and when searching the tree.
   //=========================================================================

   private static class ExamNode extends DefaultMutableTreeNode
   {
      /** Owning panel. */
      private final StudyPanel studyPanel;

      public ExamNode(StudyPanel studyPanel, String exam)
      {
         super(exam);
         this.studyPanel = studyPanel;
      }
   }

   //=========================================================================

   private static class BodyPartNode extends DefaultMutableTreeNode
   {
      /** Owning panel. */
      private final StudyPanel studyPanel;

      public BodyPartNode(StudyPanel studyPanel,String bodypart)
      {
         super(bodypart);
         this.studyPanel = studyPanel;
      }
   }

   //=========================================================================
   // A distinct node type for "modality" nodes, so that they can be told
   // apart by the renderer.
   //=========================================================================

   private static class ModalityNode extends DefaultMutableTreeNode
   {
      /** Owning panel. */
      private final StudyPanel studyPanel;

      public ModalityNode(StudyPanel studyPanel, String exam)
      {
         super(exam);
         this.studyPanel = studyPanel;
      }
   }

   //=========================================================================
   // A class for a leaf node in the tree which represents a grouped set of
   // exams.
   //=========================================================================

   /**
    * Class used to represent a node in the tree structure which contains a
    * configured "procedure group."  Double-clicking it adds the whole group
    * to the selection list as a single GenericOrder.
    */
   private static class GroupNode extends DefaultMutableTreeNode
   {
      /** List of all members of the group, plus a label for the group itself. */
      GroupedProcedures gprs;

      /** Owning panel. */
      private final StudyPanel studyPanel;

      /**
       * Create a new GroupNode with a pointer to the supplied set of grouped procedures.
       * @param studyPanel The owning panel.
       * @param name The name to use in the display for this node.
       * @param gprs The set of procedures associated with this group.
       */
      public GroupNode(StudyPanel studyPanel, String name, GroupedProcedures gprs)
      {
         super(name);
         this.studyPanel = studyPanel;
         this.gprs = gprs;
      }

      /**
       * Get the group which this object hosts in the tree.
       */
      public GroupedProcedures getGroup()
      {
         return gprs;
      }
   }

   //=========================================================================
   // Same as above, but used to group the nodes in the group into a single
   // category (does not represent a set of studies.)
   //=========================================================================

   /**
    * Class used to represent the top level node in the tree structure under
    * which the group nodes of one group type are collected.
    */
   private static class GroupTitleNode extends DefaultMutableTreeNode
   {
      /** Owning panel. */
      private final StudyPanel studyPanel;

      /**
       * Create a new GroupTitleNode.
       * @param studyPanel The owning panel.
       * @param name The name to use in the display for this node.
       */
      public GroupTitleNode(StudyPanel studyPanel, String name)
      {
         super(name);
         this.studyPanel = studyPanel;
      }
   }

   //=========================================================================
   // A class for a node in the tree which is not an exam.
   //=========================================================================

   private static class TitleNode extends DefaultMutableTreeNode
   {
      /** Owning panel. */
      private final StudyPanel studyPanel;

      /**
       * Create a new TitleNode.
       * @param studyPanel The owning panel.
       * @param name The label (user object) for this node.
       */
      public TitleNode(StudyPanel studyPanel, String name)
      {
         super(name);
         this.studyPanel = studyPanel;
      }
   }

   //-------------------------------------------------------------------------------------------------------

   /** A configured group of procedures shown as a node in the tree. */
   private class GroupedProcedures
   {
      private String code;
      private String type;
      private String desc;
      private String icon;
      private String[][] procs;
      private Icon gif = null;

      public GroupedProcedures(String group, String[][] procs, String type, String desc, String icon)
      {
         this.code = group;
         this.procs = procs;
         this.type = type;
         this.desc = desc;
         this.icon = icon;
      }

      /**
       * Generate a procedure code suitable for use with a GenericOrder.
       * @return A GenericOrder member.
       */
      public ProcedureCode getGroupCode()
      {
         // The group code is given modality "*" and body part GENERIC, which is the form
         // isGenericMatch treats as a configured group.
         return new ProcedureCode(code, desc, "*", "GENERIC", 0);
      }

      /**
       * Get the groupID (not the same as the groupCode.)
       */
      public String getGroupID()
      {
         return code;
      }

      /**
       * Generate a set of procedure codes suitable for use in our ProcedureGroup objects.
       * @return Array of ProcudureCode objects.
       */
      public ProcedureCode[] getGroup()
      {
         if(procs == null)
         {
            return null;
         }

         ProcedureCode[] pc = new ProcedureCode[procs.length];
         for(int i=0; i<pc.length; i++)
         {
            pc[i] = new ProcedureCode(procs[i][0], procs[i][1], procs[i][2], procs[i][3], 0);
         }
         return pc;
      }

      /**
       * Get the icon for this group.  This implementation expects a tree leaf icon as input and will attempt to load
       * the icon from the image directory if one is available.
       * @param defIcon Default otherwise.
       * @return Icon to show for this group (converted and scaled to tree icon.)
       */
      public Icon getIcon(Icon defIcon)
      {
         // If we loaded the icon once before, reuse it.
         if(gif != null)
         {
            return gif;
         }

         if(icon == null)
         {
            return defIcon;
         }

         // Names without a suffix get ".gif" appended.
         String gifName = icon;
         // An icon name without a dot after its first character gets ".gif" appended. The result
         // is cached in gif after the first load.
         if(icon.indexOf(".") < 1)
         {
            gifName += ".gif";
         }

         Thumbnail g = new Thumbnail(NCaseUI.getIcon(gifName));
         g.setPreferredSize(new Dimension(18,18));
         gif = g;
         return gif;
      }
   }

   //-------------------------------------------------------------------------------------------------------

   /**
    * Cell renderer for exam list entries.  Uses one shared renderer each for
    * simple exams, procedure groups and generic orders.
    */
   private class ExamCellRenderer implements ListCellRenderer, LocaleListener
   {
      private ProcedureGroupRenderer pgr;
      private ProcedureRenderer pr;
      private GenericOrderRenderer gor;

      public ExamCellRenderer()
      {
         pr = new ProcedureRenderer(StudyPanel.this);
         pgr = new ProcedureGroupRenderer(StudyPanel.this);
         gor = new GenericOrderRenderer(StudyPanel.this);
      }

      public void updateUILocale()
      {
         gor.updateUILocale();
      }

      public Component getListCellRendererComponent(
         JList list,
         Object value,
         int index,
         boolean selected,
         boolean hasFocus)
      {
         // Get the max length of a code field and use this to set the column split.

         FontMetrics fm = StudyPanel.this.getFontMetrics(pr.getCodeFont());

         ListModel lm = list.getModel();
         int len = 0;
         // The code column width is the widest code in the whole list plus 32 pixels, so that
         // codes line up across every entry. For example, a 60-pixel code gives a split of 92.
         for(int i=0; i<lm.getSize(); i++)
         {
            Object obj = lm.getElementAt(i);

            if(obj instanceof ProcedureGroup)
            {
               // Scan the group for the longest code string.
               Vector pc = ((ProcedureGroup)obj).getGroup();
               for(int j=0; j<pc.size(); j++)
               {
                  int newlen = (fm.stringWidth(((ProcedureCode)pc.elementAt(j)).code) + 32);
                  if(newlen > len)
                  {
                     len = newlen;
                  }
               }
            }

            else
            {
               // Entries that are not groups are cast straight to ProcedureCode.
               int newlen = (fm.stringWidth(((ProcedureCode)obj).code) + 32);
               if(newlen > len)
               {
                  len = newlen;
               }
            }
         }

         // Install the new split layout (in pixels) on all the known renderers.
         pr.setSplitAt(len);
         pgr.setSplitAt(len);
         gor.setSplitAt(len);

         // If we are a generic order, highlight that.
         if(value instanceof GenericOrder)
         {
            gor.setOrder((GenericOrder)value);
            gor.setSelected(selected);
            return gor;
         }

         // Must be a proc group selection
         if(value instanceof ProcedureGroup)
         {
            pgr.setGroup((ProcedureGroup)value);
            pgr.setSelected(selected);
            return pgr;
         }

         // Must be simple exam
         pr.setExam((ProcedureCode)value);
         pr.setSelected(selected);
         return pr;
      }
   }

   //-------------------------------------------------------------------------------------------------------

   /**
    * Exam renderer for procedure codes.
    */
   private static class ProcedureRenderer extends JPanel
   {
      private JLabel code;
      private JLabel modality;
      private JLabel name;
      private int splitAt;
      private Font codeFont;

      /** Owning panel. */
      private final StudyPanel studyPanel;

      public ProcedureRenderer(StudyPanel studyPanel)
      {
         this.studyPanel = studyPanel;

         splitAt = -1;

         Border b = BorderFactory.createLineBorder(Color.gray);

         setLayout(null);

         code = new JLabel();
         code.setOpaque(false);
         codeFont = new Font("Arial", Font.BOLD, 16);
         code.setFont(codeFont);
         code.setBorder(b);
         add(code);

         Font otherFont = new Font("Arial", Font.PLAIN, 12);
         name = new JLabel();
         name.setOpaque(false);
         name.setFont(otherFont);
         name.setBorder(b);
         add(name);

         modality = new JLabel();
         modality.setOpaque(false);
         modality.setFont(otherFont);
         modality.setBorder(b);
         add(modality);
      }

      /** For access to calculation of max size of the code field. */
      public Font getCodeFont()
      {
         return codeFont;
      }

      /** Used to force the split axis to a given width in pixels. */
      public void setSplitAt(int pixels)
      {
         if(pixels < 0)
         {
            return;
         }
         splitAt = pixels;
      }

      /** For rendering selected and unselected exam names.
       */
      public void setSelected(boolean selected)
      {
         if(selected)
         {
            setBackground(OrderPanelDataBag.CR_CON_OTBG);
         }
         else
         {
            setBackground(Color.white);
         }
      }

      /**
       * Exam data for rendering.
       */
      public void setExam(ProcedureCode pc)
      {
         this.code.setText(" " + pc.code);
         name.setText(pc.name);
         modality.setText(pc.modality + " (" + pc.bodypart + ")");
      }

      public void doLayout()
      {
         Dimension ds = getSize();
         Dimension cd = code.getPreferredSize();

         // If we don't have a split, make our own based on the code field's width.
         if(splitAt < 0)
         {
            // Without a split given from outside, the code column is its preferred width plus 16
            // pixels.
            splitAt = cd.width + 2 * 8;
         }

         // Code
         code.setBounds(0, 0, splitAt, ds.height);

         // Modality
         Dimension md = modality.getPreferredSize();
         modality.setBounds(splitAt, 0, ds.width - splitAt, ds.height/2);

         // Name
         Dimension nd = name.getPreferredSize();
         name.setBounds(splitAt, ds.height/2, ds.width - splitAt, ds.height/2);
      }

      public Dimension getPreferredSize()
      {
         Dimension cd = code.getPreferredSize();
         Dimension md = modality.getPreferredSize();

         // Find the name-card's preferred width.
         Dimension nd = name.getPreferredSize();
         int nameWidth = nd.width;
         if(md.width > nameWidth)
         {
            nameWidth = md.width;
         }

         // Form a width based on either the split point, or
         // make our own based on the code field's width..
         if(splitAt > 0)
         {
            cd.width = splitAt + nameWidth;
         }
         else
         {
            cd.width += nameWidth;
         }

         // Leave room for any border.
         cd.width += 8 + 12;
         // The height holds the modality line and the name line stacked on top of each other, plus
         // 12 pixels.
         cd.height = nd.height + md.height + 12;
         return cd;
      }
   }

   //=========================================================================

   /**
    * A renderer for GenericOrders.  This class reuses functionality provided by ProcedureRenderer.
    * A GenericOrder is a grouping of one (initially) or more ProcedureCodes by modality.
    */
   private static class GenericOrderRenderer extends LabelledPanel implements LocaleListener
   {
      private GenericOrder order;
      private JLabel emptyOrder;
      private Font selectedFont;
      private Font notSelectedFont;
      private int splitAt;

      /** Owning panel. */
      private final StudyPanel studyPanel;

      public GenericOrderRenderer(StudyPanel studyPanel)
      {
         super("Generic Order");

         this.studyPanel = studyPanel;

         order = null;
         splitAt = -1;
         setLayout(null);
         emptyOrder = new JLabel(NCaseUI.getTranslation("To be confirmed"));
         selectedFont = new Font("Arial", Font.BOLD, 24);
         notSelectedFont = new Font("Arial", Font.PLAIN, 24);
         checkEmptyFontOk(false);
         add(emptyOrder);
      }

      /** Handle announcements of new locales so we can respond. */
      public void updateUILocale()
      {
         emptyOrder.setText(NCaseUI.getTranslation("To be confirmed"));
         checkEmptyFontOk(false);
      }

      private void checkEmptyFontOk(boolean isSelected)
      {
         Font f = (isSelected) ? selectedFont : notSelectedFont;
         if(f.canDisplayUpTo(emptyOrder.getText()) >= 0)
         {
            f = NCaseUI.getCapableFont("order.list.font", emptyOrder.getText(), f);
         }

         emptyOrder.setFont(f);
      }

      public void setSelected(boolean selected)
      {
         checkEmptyFontOk(selected);

         // If we have no order then set BG color to yellow.
         if(order == null)
         {
            setBgColor(Color.yellow);
            return;
         }

         Vector elements = order.getGroup();

         if(elements == null || elements.size() < 1)
         {
            setBgColor(Color.yellow);
            return;
         }

         Color argh;

         // Pick the background for the selection state.
         if(selected)
         {
            argh = OrderPanelDataBag.CR_CON_OTBG;
         }
         else
         {
            argh = Color.white;
         }

         // If there is only a generic with no group members, then paint the background the "in question" color.
         if(elements.size() < 2)
         {
            if(selected)
            {
               argh = Color.orange;
            }
            else
            {
               argh = Color.yellow;
            }
         }

         // Set the color on the group container first, then propagate to renderers.
         setBgColor(argh);
         // Component 0 is the "To be confirmed" label, so only the member renderers after it are
         // recoloured.
         for(int i=1; i<getComponentCount(); i++)
         {
            getComponent(i).setBackground(argh);
         }
      }

      /**
       * Force the renderer to align the elements to the indicated number of pixels from the
       * left border (after indent.)
       * @param dex Number of pixels of indent to force, taking indent into account.
       */
      public void setSplitAt(int dex)
      {
         Insets insets = getInsets();
         splitAt = dex;

         // We have to set the split on all members of the group.
         for(int i=0; i<getComponentCount(); i++)
         {
            Component c = getComponent(i);
            if(c instanceof ProcedureRenderer)
            {
               // Subtract 16 pixels to allow space for the splitter in the ProcedureRenderer.
               ((ProcedureRenderer)c).setSplitAt(dex - (16 + insets.left));
            }
         }
      }

      /**
       * Put this generic in an empty status.
       */
      public void setEmpty(boolean yesNo)
      {
         emptyOrder.setVisible(yesNo);
         for(int i=0; i<getComponentCount(); i++)
         {
            Component c = getComponent(i);
            if(c instanceof ProcedureRenderer)
            {
               c.setVisible(!yesNo);
            }
         }
      }

      public void setOrder(GenericOrder go)
      {
         order = go;

         // Set the background color, so we don't need to patch in other color paths.
         // Other color paths will just handle selection changes at this point.
         setBgColor(Color.yellow);

         // Handle having to support nulls, which show up in the structure during
         // selection changes in the list.
         if(go == null)
         {
            setEmpty(true);
            return;
         }

         // We are looking to build a copy of the generic order, with one major exception,
         // the name of the order will be the first exam, where all the rest of the group
         // will follow.
         Vector elements = go.getGroup();
         if(elements == null || elements.size() < 1)
         {
            setEmpty(true);
            return;
         }

         // Title the order with the name of its first exam.
         setTitle(((ProcedureCode)elements.elementAt(0)).name);

         // If the generic order contains only the generic, signal we are an empty group.
         if(elements.size() < 2)
         {
            setEmpty(true);
            return;
         }

         setEmpty(false);
         Dimension ds = getSize();
         Insets insets = getInsets();
         int width = ds.width - (insets.left + insets.right);

         // Add ProcedureRenderers for the rest of the elements of the group.
         ProcedureRenderer pr;
         // Element 0 is the generic itself and appears as the title. Only elements 1 and up get
         // renderers, which line up with component indices 1 and up.
         for(int i=1; i<elements.size(); i++)
         {
            // See if we need to make a new ProcedureRenderer.
            if(i >= getComponentCount())
            {
                pr = new ProcedureRenderer(studyPanel);
                pr.setSplitAt(splitAt);
                add(pr);
            }
            else
            {
               pr = (ProcedureRenderer)getComponent(i);
               pr.setVisible(true);
            }
            pr.setExam((ProcedureCode)elements.elementAt(i));
         }

         // Hide the rest of the procedure renderers.
         for(int i=elements.size(); i<getComponentCount(); i++)
         {
            getComponent(i).setVisible(false);
         }

         // Finally, set the background color.
         setBgColor(Color.white);
      }

      public void doLayout()
      {
         Dimension ds = getSize();
         Insets insets = getInsets();

         int yank = insets.top;
         int useWidth = ds.width - (insets.left + insets.right);

         // Line up the renderers one at a time.
         int left = insets.left;
         for(int i=0; i<getComponentCount(); i++)
         {
            Component c = getComponent(i);
            if(!c.isVisible())
            {
               continue;
            }
            Dimension cd = c.getPreferredSize();
            c.setBounds(left, yank, useWidth, cd.height);
            yank += cd.height;
         }
      }

      public Dimension getPreferredSize()
      {
         // This width is the width of the longest member, the height is the total height.
         int height = 0;
         int width = 0;

         // Only visible components count.
         for(int i=0; i<getComponentCount(); i++)
         {
            Component c = getComponent(i);
            if(!c.isVisible())
            {
               continue;
            }
            Dimension cd = c.getPreferredSize();
            if(cd.width > width)
            {
               width = cd.width;
            }
            height += cd.height;
         }

         Insets insets = getInsets();
         return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
      }
   }

   //=========================================================================

   /**
    * An array of procedure renderers joined together with a set of linking lines and a simple group indicator.
    */
   private static class ProcedureGroupRenderer extends JPanel
   {
      private Thumbnail grouping;

      /** Owning panel. */
      private final StudyPanel studyPanel;

      public ProcedureGroupRenderer(StudyPanel studyPanel)
      {
         this.studyPanel = studyPanel;

         setBorder(BorderFactory.createLineBorder(Color.black, 2));
         setLayout(null);
         grouping = new Thumbnail(NCaseUI.getIcon("dicom/TM.gif"));
         grouping.setPreferredSize(new Dimension(18,18));
      }

      public void setGroup(ProcedureGroup pg)
      {
         // Reuse the existing renderers where possible.
         Vector v = pg.getGroup();
         ProcedureRenderer pr;
         for(int i=0; i<v.size(); i++)
         {
            // Just add a new renderer if we don't have an existing one.
            if(i < getComponentCount())
            {
               pr = ((ProcedureRenderer)getComponent(i));
               pr.setExam((ProcedureCode)v.elementAt(i));
               pr.setVisible(true);
               continue;
            }
            else
            {
                pr = new ProcedureRenderer(studyPanel);
                pr.setExam((ProcedureCode)v.elementAt(i));
                add(pr);
            }
         }

         // Hide the rest of them.
         for(int i=v.size(); i<getComponentCount(); i++)
         {
            getComponent(i).setVisible(false);
         }
      }

      /** Paint the linking lines and the group indicator over the members. */
      public void paint(Graphics g)
      {
         super.paint(g);
         Dimension d = getSize();

         // White background here.
         g.setColor(Color.white);
         // The left 16-pixel strip holds the linking lines, which join each visible member at its
         // vertical centre.
         g.fillRect(2, 2, 14, d.height - 4);

         // Paint the line here.
         int px = 9;
         int py = 4;
         g.setColor(Color.black);

         for(int i=0; i<getComponentCount(); i++)
         {
            Component c = getComponent(i);
            if(!c.isVisible())
            {
               continue;
            }
            Rectangle bounds = c.getBounds();
            int cy = bounds.y + (bounds.height / 2);

            // Handle vertical line.
            g.drawLine(px, py, px, cy);

            // Handle protrusion.
            g.drawLine(px, cy, bounds.x, cy);

            py = cy;
         }

         // Finally, draw the grouping indicator - must be last so it is drawn on top.
         grouping.paintIcon(this, g, 0, 0);
      }

      /** Change the split point to the given number of pixels inset. */
      public void setSplitAt(int px)
      {
         for(int i=0; i<getComponentCount(); i++)
         {
            if(!(getComponent(i) instanceof ProcedureRenderer))
            {
                continue;
            }

            // Subtract 16 pixels to allow space for the splitter in the ProcedureRenderer.
            ((ProcedureRenderer)getComponent(i)).setSplitAt(px - 16);
         }
      }

      /**
       * Handle selection state for the panel and pass it on to the member renderers.
       * @param selected True if the item is selected.
       */
      public void setSelected(boolean selected)
      {
         if(selected)
         {
            setBackground(OrderPanelDataBag.CR_CON_OTBG);
         }
         else
         {
            setBackground(Color.white);
         }

         // Pass the selection state on to the member renderers.
         for(int i=0; i<getComponentCount(); i++)
         {
            Component c = getComponent(i);
            if(c instanceof ProcedureRenderer)
            {
               ((ProcedureRenderer)c).setSelected(selected);
            }
         }
      }

      public void doLayout()
      {
         int left = 16;
         int top = 2;
         Dimension ds = getSize();
         for(int i=0; i<getComponentCount(); i++)
         {
            Component c = getComponent(i);
            if(!c.isVisible())
            {
               continue;
            }
            Dimension id = c.getPreferredSize();
            // Members are indented by 16 pixels to leave room for the lines, and stacked with no
            // gap.
            c.setBounds(left, top, ds.width - (left + 2), id.height);
            top += id.height;
         }
      }

      public Dimension getPreferredSize()
      {
         // This width is the width of the longest member, the height is the total height.
         Dimension d = new Dimension(0, 0);
         for(int i=0; i<getComponentCount(); i++)
         {
            // Skip anyone we're not showing.
            if(!getComponent(i).isVisible())
            {
               continue;
            }

            Dimension id = getComponent(i).getPreferredSize();
            if(id.width > d.width)
            {
               d.width = id.width;
            }
            d.height += id.height;
         }

         // Leave room for the linking lines and the border.
         d.width += 20;
         d.height += 4;
         return d;
      }
   }

   //=========================================================================

   /**
    * A ProcedureGroup that is in a generic state.  This is mainly a wrapper so we
    * can determine what type of object it is when using instanceof in the code.
    */
   private class GenericOrder extends ProcedureGroup
   {
      public GenericOrder(ProcedureCode pc)
      {
         super(pc);
      }

      /**
       * Get the modality common to the members of the group.
       */
      public String getModality()
      {
         try
         {
            return ((ProcedureCode)getGroup().elementAt(0)).modality;
         }
         catch(Exception oops)
         {
             return "";
         }
      }

      /**
       * Get the first item's code for the procedure.
       */
      public String getProcedureCode()
      {
         try
         {
            return ((ProcedureCode)getGroup().elementAt(0)).code;
         }
         catch(Exception oops)
         {
             return "";
         }
      }

      /**
       * Whether the order contains a real exam.
       * @return The result of the parent implementation.
       */
      public boolean hasRealExam()
      {
         return super.hasRealExam();
      }
   }
}
