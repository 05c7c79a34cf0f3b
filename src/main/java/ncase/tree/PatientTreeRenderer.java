/*
 * Draws and edits the rows of a patient JTree, choosing a component by node type: entry nodes,
 * empty-list placeholders and per-query title headers. One shared entry component is reconfigured
 * for each painted row, and a second one is used for editing. Title renderers are cached per query
 * text in three parallel vectors, so each query's header stays consistent between paints, and only
 * a title already in that cache can be edited. Column width and order changes from the title
 * editor are written back into the query's field list, and registered QueryModelListeners are then
 * told. The tree style (classic, query or table) decides borders, icons and row colours.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ncase.util.NCaseUI;
import ncase.util.QueryModelListener;

/** Renders and edits the nodes of the patient tree */

public class PatientTreeRenderer implements	TreeCellRenderer,
																						TreeCellEditor,
																						ColumnChangeListener {

	/**
	 * Style codes for treeStyle; classic and table styles both give titles border style 1, and the
	 * query style gives border style 0.
	 */
	public static final int CLASSIC_TREE = 0;
	public static final int QUERY_TREE = 1;
	public static final int TABLE_TREE = 2;

	protected int treeStyle = CLASSIC_TREE;
	
	/**
	 * Shared painting component; every entry row reuses it, so each state it shows must be set
	 * again on each call.
	 */
	private transient PatientListEntryRenderer		entry;
	/**
	 * Parallel to processes and models: at any index, the title renderer, the query text it was
	 * cached under and the model it was first created for.
	 */
	private Vector									titles;
	private Vector									processes;
	private Vector									models;

	private transient PatientTitleRenderer			titleEditor;
	private transient PatientListEntryRenderer entryEditor;
	private transient EmptyRenderer					empty;

	/**
	 * Component returned by the last getTreeCellEditorComponent call; getCellEditorValue reads it.
	 */
	private transient Component						editor;
	
	private Vector									editListeners;
	private Vector									queryListeners;
	/**
	 * Background per list level in classic style, taken modulo the array length; altTableShades
	 * holds the darker partner used for odd rows when row alternation is on.
	 */
	private Color []								tableShades;
	private Color                   selectedColor;
  private Color                   treeBgColor;
  private Color                   entryColor;
	private Color                   titleColor;
	private boolean									alternateRowColour = false;
	private Color []								altTableShades;


	private boolean					iconsEnabled;
	/**
	 * Extra height given to root rows that have a parent and a child model; a value above zero
	 * also makes any expanded entry count as the last visible one.
	 */
	private int						extraHeight = 0;
	private Font							treeFont;
	private Font							treeTitleFont;
	private Color							newTextColor = Color.red;

	/**
	 * When set, it paints every non-root entry node in place of the built-in entry renderer.
	 */
	private TreeCellRenderer		externalRenderer = null;
	private TreeCellRenderer		externalEmptyRenderer = null;

	public PatientTreeRenderer() {

                  // Colours and fonts come from UI settings, with the given value as fallback when
                  // a key is not configured.
                  selectedColor = NCaseUI.getColor("PatientTree.selectedColor",  new Color(0xb7b7ff));
                  titleColor=NCaseUI.getColor("PatientTree.titleColor",Color.black);
                  entryColor=NCaseUI.getColor("PatientTree.foregroundColor",Color.black);
                  treeBgColor=NCaseUI.getColor("PatientTree.backgroundColor",new Color(0xe8e8e8));

                treeFont = NCaseUI.getFont("PatientTree.font",new java.awt.Font ("Arial",Font.PLAIN,12)); 
                treeTitleFont = NCaseUI.getFont("PatientTreeTitle.font",new java.awt.Font ("Arial",Font.PLAIN,12) );
                iconsEnabled= NCaseUI.getBoolean("PatientTree.showThumbnails",true); 
                 entry = new PatientListEntryRenderer();

            entry.setForeground(entryColor);
            entry.setNewTextColor(newTextColor);
            entry.setIconsEnabled(iconsEnabled);
            // A second entry component serves editing, so the component being edited is not
            // reconfigured while other rows paint.
            entryEditor = new PatientListEntryRenderer();
            entryEditor.setNewTextColor(newTextColor);
            entryEditor.setForeground(entryColor);
            entryEditor.setIconsEnabled(iconsEnabled);
            titles = new Vector();
            processes = new Vector();
            models = new Vector();
		titleEditor = new PatientTitleRenderer(	);
		titleEditor.setForeground(titleColor);
		// Column resizes and swaps made on the title editor come back through this class's
		// ColumnChangeListener methods.
		titleEditor.addColumnChangeListener(this);
		empty = new EmptyRenderer();
		editListeners = new Vector();
		queryListeners = new Vector();
                // If "PatientTree.backgroundColor" is configured as a list, one shade per entry is
                // read, and each alternate shade falls back to a 15% darker copy; otherwise seven
                // built-in shades are used, levels 2 to 6 being white.
                int d =NCaseUI.getVectorSize("PatientTree.backgroundColor"); 
                if (d>0) {
                    tableShades = new Color[d];
                    altTableShades = new Color[d];
                    for (int i=0; i<d;i++) {
                        tableShades[i]=NCaseUI.getColor("PatientTree.backgroundColor["+i+"]");
                        altTableShades[i] =
                        NCaseUI.getColor("PatientTree.altBackgroundColor["+i+"]",getLowerIntensity(tableShades[i]));
                    }
                } else {
                      tableShades = new Color[7];
                      altTableShades = new Color[tableShades.length];
                      tableShades[0] = new Color(0x8DA2F5);
                      altTableShades[0] = getLowerIntensity(tableShades[0]);
                      tableShades[1] = new Color(0xe8e8e8);
                      altTableShades[1] = getLowerIntensity(tableShades[1]);

                      tableShades[2] = Color.white;
                      altTableShades[2] = getLowerIntensity(tableShades[2]);
                      tableShades[3] = Color.white;
                      altTableShades[3] = getLowerIntensity(tableShades[3]);
                      tableShades[4] = Color.white;
                      altTableShades[4] = getLowerIntensity(tableShades[4]);
                      tableShades[5] = Color.white;
                      altTableShades[5] = getLowerIntensity(tableShades[5]);
                      tableShades[6] = Color.white;
                      altTableShades[6] = getLowerIntensity(tableShades[6]);
                }
		
	}


	
    /**
     * Replaces the level shades and rebuilds every alternate shade as a 15% darker copy, dropping
     * any configured alternates; ts must contain no null entries.
     */
    public void setTableShades(Color [] ts) {
		tableShades = ts;
		altTableShades = new Color[tableShades.length];
		for(int i=0;i<tableShades.length;i++)
			altTableShades[i] = getLowerIntensity(tableShades[i]);
	}

	public void setTreeCellRenderer(TreeCellRenderer r) { externalRenderer = r; }
	public void setEmptyCellRenderer(TreeCellRenderer r) { externalEmptyRenderer = r; }

	//---
    // TreeCellRenderer interface
    // Render one component that can then be used to
	// render the appropriate record

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
						boolean expanded, boolean leaf, int row, boolean hasFocus) {

		if(value instanceof PatientTreeNode) {

			// Non-root entries are drawn by the external renderer when one is set

			if(!(value instanceof PatientRootNode)) {
				// Root nodes never go to the external renderer, so root rows keep the progress,
				// count and duration display.
				if(externalRenderer != null)
					return externalRenderer.getTreeCellRendererComponent(tree,value,sel,expanded,
										leaf,row,hasFocus);
			}

			PatientTreeNode node = (PatientTreeNode)value;
			configureEntryForNode(tree,entry,node,sel);
			return entry;
		} else
		if(value instanceof EmptyListNode) {
			if(externalEmptyRenderer != null)
				return externalEmptyRenderer.getTreeCellRendererComponent(tree,value,sel,expanded,
									leaf,row,hasFocus);
			
			EmptyListNode node = (EmptyListNode)value;
			configureEmptyRenderer(empty,node);
			return empty;
		} else
		if(value instanceof PatientListTitleNode) {

			// Reuse the title renderer cached for this query, creating one if needed

			QueryListModel model = ((PatientListTitleNode)value).getListModel();
			PatientTitleRenderer title;
			if((title = getTitleForModel(model)) == null) {
				title = new PatientTitleRenderer();
				putTitleForModel(model,title);
			}
			// The cached title is reconfigured on each paint, so font, style and icon changes
			// reach it on its next draw.
			title.setFont(treeTitleFont);
			title.setUnitWidth(entry.getUnitWidth());
			title.setTypeIconsVisible(treeStyle == TABLE_TREE);
			title.setTitleModel(model);

			title.setForeground(this.titleColor);
			title.setSize(title.getPreferredSize());
			// Title thumbnails are shown only in classic style, or for titles at tree depth 0 or
			// 1.
			title.setIconsEnabled(iconsEnabled &&
											(treeStyle == CLASSIC_TREE ||
											((PatientListTitleNode)value).getLevel() < 2));

			if(treeStyle == CLASSIC_TREE)
				title.setBorderStyle(1);
			else
				if(treeStyle == TABLE_TREE)
					title.setBorderStyle(1);
				else
					title.setBorderStyle(0);

			return title;
		}

		// Any other node type yields no component.
		return null;
	}

	/**
	 * Only the title editor's border is changed here; cached title renderers pick up the new
	 * border the next time they are painted.
	 */
	public void setStyle(int style) {
		treeStyle = style;

		if(treeStyle == CLASSIC_TREE)
			titleEditor.setBorderStyle(1);
		else
			if(treeStyle == TABLE_TREE)
				titleEditor.setBorderStyle(1);
			else
				titleEditor.setBorderStyle(0);
	}


	public void setIconsEnabled(boolean en) {
		iconsEnabled = en;
		entry.setIconsEnabled(iconsEnabled);
		entryEditor.setIconsEnabled(iconsEnabled);
	}

	public int getStyle() { return treeStyle; }

	public void setAlternateRowColour(boolean enabled) { alternateRowColour = enabled; }
	/**
	 * Affects root rows and unselected rows in query style; table and classic rows use their own
	 * colours.
	 */
	public void setBackground(Color treeBackgroundColor) { 
		this.treeBgColor=treeBackgroundColor;

                }	

	/**
	 * The replacement gets no set-up here, but configureEntryForNode resets its font, foreground
	 * and icons on every row.
	 */
	public void setListItemRenderer(PatientListEntryRenderer entry) {
		this.entry = entry;
	}
	
	public void setListItemEditor(PatientListEntryRenderer entryEditor) {
		this.entryEditor = entryEditor;
	}

	public void setExtraHeight(int h) { extraHeight = h; }
	
	//---------------------
	// Maintain a vector of title renderers so we can return them as things
	// are being drawn in order to keep them consistent

	public QueryListModel findEquivalentQueryModel(QueryListModel listModel) {
		// Returns the first cached model whose query text equals listModel's, which may be a
		// different object from listModel itself.
		int len = processes.size();
		String queryText = listModel.toText();
		for(int i=0;i<len;++i) {
			if(((String)processes.elementAt(i)).equals(queryText)) {
				return (QueryListModel)models.elementAt(i);
			}
		}

		return null;
	}

	// Title renderers are looked up by the query text of their model rather
	// than by the model itself

	public PatientTitleRenderer getTitleForModel(QueryListModel model) {
		int idx = processes.indexOf(model.toText());
		if(idx < 0) return null;
		return (PatientTitleRenderer)titles.elementAt(idx);
	}

	private void putTitleForModel(QueryListModel model, PatientTitleRenderer title) {
		String queryText = model.toText();
		// A second model with the same query text is not cached, so the first model and renderer
		// stay tied to that text.
		if(processes.indexOf(queryText) >=0) return;

		processes.addElement(queryText);
		titles.addElement(title);
		models.addElement(model);
	}

	//------------------
	// ColumnChangeListener interface

    public void columnOrdered(Object source, Object tableModel, int found) {
		// Walks queryListeners by index until elementAt throws past the end; the catch also ends
		// the loop silently if a listener throws.
		try {
			int i=0;
			while(true) {
				((QueryModelListener)queryListeners.elementAt(i++)).queryOrderChanged(tableModel);
			}
		} catch (Exception ex) { }
    }


    public void columnWidthChanged(Object source, Object tableModel, int colToChange) {
		if(!(tableModel instanceof QueryListModel)) return;
		if(!(source instanceof TableColumn)) return;
		// Ignores events that do not come from a TableColumn or whose query model has no field
		// list.
		if(((QueryListModel)tableModel).getFields() == null) return;

		// If the user has modified the width of a column in the tree we record the new width
		// in the field list for later use and ensure that the header re-paints consistently
		// with the tree.

		// WARNING - this next method has to accept the column model index, not the view index,
		// for this to work properly!

		int modelIndex = ((TableColumn)source).getModelIndex();
		((QueryListModel)tableModel).getFields().setPreferredVisibleFieldWidth(modelIndex,colToChange);
		// The title editor rebuilds its column model from the updated field widths.
		titleEditor.updateColumnModel(false);

		// If the width of the title renderer has changed then resize it

		Dimension d = titleEditor.getPreferredSize();
		// Only the width is changed to the new preferred width; position and height stay as they
		// were.
		Rectangle r = titleEditor.getBounds();
		if(r.width != d.width) {
			titleEditor.setBounds(r.x,r.y,d.width,r.height);
  		}

		PatientTitleRenderer title;
		// The cached title for the same query text is updated too, so the painted header matches
		// the editor.
		if((title=getTitleForModel((QueryListModel)tableModel)) != null)
			title.updateColumnModel(false);

		try {
			int i=0;
			while(true) {
				((QueryModelListener)queryListeners.elementAt(i++)).queryModelChanged(tableModel);
			}
		} catch (Exception ex) { }

		// Expects the title editor to sit inside a container, as it does while a title is being
		// edited.
		titleEditor.getParent().validate();
    }


    public void columnSwapped(Object columnModel, Object tableModel, int first, int second) {
		// Resets the two moved columns' model indexes to their new positions; after swapping
		// columns 1 and 2, the column now at 1 reports model index 1, keeping the index used by
		// columnWidthChanged equal to the field list order.
		if (columnModel instanceof DefaultTableColumnModel) {
		 DefaultTableColumnModel dtcm = (DefaultTableColumnModel)columnModel;
		 dtcm.getColumn(first).setModelIndex(first);
		 dtcm.getColumn(second).setModelIndex(second);
		}

		if(!(tableModel instanceof QueryListModel)) return;

		// If the user has re-ordered the columns in the tree then reflect that change in
		// the tree's field array for later use

		((QueryListModel)tableModel).getFields().swapColumns(first,second);

		// Same index-until-exception walk over queryListeners as in columnOrdered.
		try {
			int i=0;
			while(true) {
				((QueryModelListener)queryListeners.elementAt(i++)).queryModelChanged(tableModel);
			}
		} catch (Exception ex) { }
	}
	
	//----------------------
	// TreeCellEditor interface
	
	public Component getTreeCellEditorComponent(JTree tree,Object value,boolean sel,
						boolean expanded, boolean leaf, int row) {

		editor = null;
		if(value instanceof PatientListTitleNode) {
			QueryListModel model = ((PatientListTitleNode)value).getListModel();
			PatientTitleRenderer title = getTitleForModel(model);
			if(title != null) {
				// If the cache holds a different model object with the same query text, the editor
				// edits that cached model, so edits land on the model the painted title uses.
				QueryListModel tm = title.getTitleModel();
				if(tm != model) model = tm;
			}
			titleEditor.setUnitWidth(entry.getUnitWidth());
			titleEditor.setTypeIconsVisible(treeStyle == TABLE_TREE);
			titleEditor.setTitleModel(model);

			titleEditor.setForeground(this.titleColor);
			titleEditor.setIconsEnabled(iconsEnabled &&
											(treeStyle == CLASSIC_TREE ||
											((PatientListTitleNode)value).getLevel() < 2));
			if(treeStyle == CLASSIC_TREE)
				titleEditor.setBorderStyle(1);
			else
				if(treeStyle == TABLE_TREE)
					titleEditor.setBorderStyle(1);
				else
					titleEditor.setBorderStyle(0);

			editor = titleEditor;
		} else
		if(value instanceof PatientTreeNode) {
			PatientTreeNode node = (PatientTreeNode)value;
			configureEntryForNode(tree,entryEditor,node,sel);
			editor = entryEditor;
		}
		// The editor is sized to its preferred size before JTree places it.
		editor.setSize(editor.getPreferredSize());
		return editor;
	}

    public void addCellEditorListener(CellEditorListener l) {
		// Duplicate registrations are ignored, so each listener gets one event per notification.
		if(!editListeners.contains(l))
			editListeners.addElement(l);
	}

    public void removeCellEditorListener(CellEditorListener l) {
        editListeners.removeElement(l);
	}

	public void addQueryModelListener(QueryModelListener l) {
		if(!queryListeners.contains(l))
			queryListeners.addElement(l);
	}

	public void removeQueryModelListener(QueryModelListener l) {
		queryListeners.removeElement(l);
	}
	public void clearCache(){
		processes.removeAllElements();
		titles.removeAllElements();
		models.removeAllElements();
		entry.clearCache();
		entryEditor.clearCache();
	}


	
	//------------------
	// TreeCellEditor interface
	
    public boolean isCellEditable(EventObject event) {
		return getEditableFromEvent(event);
	}

    public boolean shouldSelectCell(EventObject event) {
		return true;
	}

    /**
     * Fires editingStopped to each editor listener with a fresh ChangeEvent, and always accepts
     * the stop by returning true.
     */
    public boolean stopCellEditing() {
		try {
			int i=0;
			while(true) {
				((CellEditorListener)editListeners.elementAt(i++)).editingStopped(new ChangeEvent(this));
			}
		} catch (Exception ex) { }
		return true;
	}

    /**
     * Same listener walk as stopCellEditing, firing editingCanceled instead.
     */
    public void cancelCellEditing() {
		try {
			int i=0;
			while(true) {
				((CellEditorListener)editListeners.elementAt(i++)).editingCanceled(new ChangeEvent(this));
			}
		} catch (Exception ex) { }
	}
	
    public Object getCellEditorValue() {
		if(editor != null) {
			// The edited value is the editor component's string form.
			return editor.toString();
		}

		return null;
	}

	private JTree getTreeFromEvent(EventObject event) {
		Object src = event.getSource();
		if(src instanceof JTree)
			return (JTree)src;
		return null;
	}

	// Editing can only be initiated from a JTree; for other sources no
	// path is returned

	private TreePath getPathFromEvent(EventObject event) {
		JTree tree;

		if((tree=getTreeFromEvent(event)) == null)
			return null;

		// A mouse event edits the row nearest the pointer, so a click below the last row maps to
		// the last row; any other event edits the current selection.
		if(event instanceof MouseEvent)
			return tree.getClosestPathForLocation(
									((MouseEvent)event).getX(),
									((MouseEvent)event).getY());

		return tree.getSelectionPath();
	}

	private boolean getEditableFromEvent(EventObject event) {
		TreePath path;
		if((path=getPathFromEvent(event)) == null) return false;

		Object node = path.getLastPathComponent();
		// Entry nodes are never editable.
		if(node instanceof PatientTreeNode)
			return false;

		if(node instanceof PatientListTitleNode) {
			QueryListModel model = ((PatientListTitleNode)node).getListModel();
			// Only titles already in the cache can be edited, so a title becomes editable only
			// after it has been painted once, and again after clearCache once it is repainted.
			if(getTitleForModel(model) != null) return true;
		}

		return false;
	}

	//------------------
	// Helper functions
	
	private void configureEmptyRenderer(EmptyRenderer er, EmptyListNode node) {

			QueryListModel listModel = node.getListModel();

			er.setEmptyModel(listModel);
			er.setFont(treeFont);
			er.setUnitWidth(entry.getUnitWidth());

			// A last query starting with "pop3:" shows the translated "Empty"; any other query, or
			// none, shows "No matches found".
			String uri = listModel.getLastQuery();
			if(uri != null && uri.startsWith("pop3:"))
				er.setText(NCaseUI.getTranslation("Empty"));
			else
				er.setText(NCaseUI.getTranslation("No matches found"));

			er.setSize(er.getPreferredSize());

	}
	
	protected void configureEntryForNode(	JTree tree,
											PatientListEntryRenderer plr,
											PatientTreeNode node,
											boolean selected) {

		// Works out the row's position among its siblings, then sets up the shared component for
		// the current style and colours it.
		QueryListModel listModel = node.getListModel();

		boolean firstVisibleEntry = false;
		boolean lastVisibleEntry = false;
		int visIdx = 0;
		try {
			TreeNode parent = node.getParent();
			// If the node has no parent, the call fails inside the try, leaving visIdx at 0 and
			// both edge flags false.
			visIdx = parent.getIndex(node);

			if(tree.isExpanded(new TreePath(node.getPath()))) {
				if(extraHeight > 0)
					lastVisibleEntry = true;
			} else {
				// An unexpanded last child draws as the last entry.
				if(visIdx == parent.getChildCount() - 1 &&
					!tree.isExpanded(new TreePath(node.getPath()))) {
					lastVisibleEntry = true;
				}
			}

			// Throws for the first child, leaving visIdx at 0
			DefaultMutableTreeNode sibling =
					(DefaultMutableTreeNode)parent.getChildAt(visIdx-1);
			// If the previous sibling is expanded, its children sit directly above, so this row
			// starts a new visible run; otherwise visIdx is reduced by the earlier siblings that
			// are not PatientTreeNodes, so with one such sibling before it, child 2 gets visIdx 1.
			if(!tree.isExpanded(new TreePath(sibling.getPath()))) {
				// Count only the entry nodes that come before this one
				int numKids = visIdx;
				for(int i=0;i<numKids;++i) {
					if(!(parent.getChildAt(i) instanceof PatientTreeNode))
						visIdx--;
				}
			} else
				firstVisibleEntry = true;

		} catch (Exception ex) {}

		int level = node.getLevel();
		boolean firstLevelGroup = level <= 2;
		
		//---
		// set up the correct state according to which style of tree renderer
		// we're being asked to render.

		plr.setFont(treeFont);
		plr.setParentSize(tree.getSize());

		plr.setIsMultiLine(treeStyle == QUERY_TREE && firstLevelGroup);
		plr.setShowBorder(	(treeStyle == QUERY_TREE && !firstLevelGroup) ||
											treeStyle == TABLE_TREE);

		// Index 0 after adjustment, or following an expanded sibling, marks the row as the first
		// entry.
		plr.setIsFirstEntry(visIdx == 0 || firstVisibleEntry);
		plr.setIsLastEntry(lastVisibleEntry);

		plr.setModel(listModel);
		plr.setText(node.toString());
		boolean unread = false;
		if(listModel != null) unread = listModel.isUnRead(node.toString());
		plr.setIsUnRead(unread);
		// The new-entry flag is set only for read entries; unread ones show only their unread
		// state.
		if (!unread){
		      plr.setIsNewEntry(node.getNewEntry());
		}

		plr.setForeground(entryColor);
		plr.setIconsEnabled(iconsEnabled &&
										((treeStyle == CLASSIC_TREE && !node.isRootNode()) ||
										 (treeStyle == QUERY_TREE && firstLevelGroup)));

		//---
		// All this applies to the root node of a branch

		plr.showProgress(false,0);
		// The shared component keeps state between rows, so progress, extra height and duration
		// are cleared before the root-only block sets them again.
		plr.setExtraHeight(0);
		plr.setQueryDuration(0.0);

		if(node instanceof PatientRootNode) {
			listModel = ((PatientRootNode)node).getChildModel();
			if(listModel != null) {
				plr.setQueryDuration(listModel.getLastQueryDuration());
				if(listModel.getUpdating())
					plr.showProgress(true,listModel.getPercentThru());
			} else {
				// A root without a child model shows progress with -1.
				plr.showProgress(true,-1);
			}

			// A parentless root shows a count of zero and no extra height.
			if(node.getParent() == null)
				plr.setNumEntries(0);
			else
				if(listModel != null) {
					plr.setNumEntries(listModel.getSize());
					plr.setExtraHeight(extraHeight);
				}
		}

		//---
		// Highlight the selected node and tweak the
		// various colours as per the chosen style.

		if(node instanceof PatientRootNode)
			plr.setBackground(treeBgColor);
		else
			if(selected) {
				plr.setBackground(selectedColor);
			} else {
				if(treeStyle == QUERY_TREE)
					plr.setBackground(treeBgColor);
				else
					if(treeStyle == TABLE_TREE) {
						// Table style ignores the level shades and alternates two fixed blues on
						// the parity of visIdx.
						if(alternateRowColour && (visIdx & 0x1) != 0)
							plr.setBackground(new Color(0xddddff));
						else
							plr.setBackground(new Color(0xeeeeff));
					} else {
						int listLevel = -1;
						if(listModel != null)
							listLevel = listModel.getLevel();

						// Classic shading uses the model's level, or the node's tree depth when
						// there is no model or its level is negative; with seven shades, level 8
						// picks index 8 % 7 = 1.
						if(listLevel < 0) listLevel = level;
						if(alternateRowColour && (visIdx & 0x1) != 0)
							plr.setBackground(altTableShades[listLevel%altTableShades.length]);
						else
							plr.setBackground(tableShades[listLevel%tableShades.length]);
					}
			}
	}

	/**
	 * Darkens each channel by 15% with integer rounding down and returns an opaque colour; white
	 * gives 255 - 3825/100 = 217 per channel, and 0xe8e8e8 gives 198 per channel.
	 */
	public Color getLowerIntensity(Color in) {
		int imp = 15;
		int rgb = in.getRGB();
		int r = (rgb >> 16) & 0xff;
		r = r-(r*imp)/100;
		if(r<0) r=0;
		int g = (rgb >> 8) & 0xff;
		g = g-(g*imp)/100;
		if(g<0) g=0;
		int b = (rgb) & 0xff;
		b = b-(b*imp)/100;
		if(b<0) b=0;
		return new Color((r<<16)|(g<<8)|(b));
	}

	//--------

	public void setFont(Font font) {
		// The stored font is also applied to entry rows on every configureEntryForNode call, so
		// the direct setFont calls only matter until then.
		treeFont = font;
		if (entryEditor!=null) entryEditor.setFont(font);
		if (empty!=null) empty.setFont(font);
		if (entry!=null) entry.setFont(font);
	}
	public void setTitleFont(Font font) { 
		treeTitleFont = font;
		if (titleEditor!=null) titleEditor.setFont(font);
                // Every cached title gets the new font at once, as well as through the per-paint
                // setFont.
                if(titles !=null){
                    for (int i=0;i<titles.size();i++){
                        PatientTitleRenderer pre=(PatientTitleRenderer)titles.elementAt(i);
                        pre.setFont(font);
                   }
		}
	}

	public void setNewTextColor(Color newColor) {
		// The editor and painter get the colour here; configureEntryForNode never sets it, so this
		// is the only route for a change.
		newTextColor = newColor;
		if (entry!=null)entry.setNewTextColor(newColor);
		if (entryEditor!=null)entryEditor.setNewTextColor(newColor);
	}
}
