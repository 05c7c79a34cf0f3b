/*
 * Builds a DICOM search bar with a domain label showing the current filter name, a "New Search"
 * button with a filter menu, a chain of key/value panels, and a "Start Search" button. Each
 * KvpPanel picks one tag from its key list and holds a value editor. Adding a panel gives the new
 * panel every key except the one just chosen, and places it right after its predecessor in this
 * container, linked through nextKvp. getQuery turns the panels into a tag-to-value table and
 * records each value in a per-tag history shared by all instances. It then saves the chosen tags
 * and their histories under the "Search" property root, which initSearch reads back when the bar
 * is built. actionPerformed handles the "makemenu", "filters=" and "newsrch" commands, changing
 * the domain label and filter selection and resetting the fields.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import ncase.tree.Thumbnail;
import ncase.util.DicomDict;
import ncase.util.FilterGenerator;
import ncase.util.FilterSpec;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/**
 * Search bar with a domain label, a chain of key/value search fields
 * and the search buttons.
 */
public class SearchBar extends ButtonBar implements ActionListener,MouseListener
{
    /**
     * Holds the untranslated name of the active filter; actionPerformed changes it for "filters="
     * and named "newsrch=" commands, and addFilterGenerator sets it from the generator.
     */
    private DomainLabel domain;
    /**
     * Stays null until addFilterGenerator is called; while null, menu rebuilding, custom queries
     * and filter selection are all skipped.
     */
    private FilterGenerator fg=null;

    /**
     * Minimum editor width in characters; getEditor multiplies it by the pixel width of "Z", so at
     * 7 pixels per "Z" an editor is at least 154 pixels wide.
     */
    public static final int MINFIELDWIDTH=22;
    /**
     * Holds a single listener that each call to addNewSearchListener replaces; it is told after a
     * "newsrch" command has reset the fields.
     */
    private ActionListener newSrchListener=null;
    /**
     * KvpPanel.actionPerformed reads this flag, so that filling fields through setFilter does not
     * start a search for each changed value.
     */
    private boolean eventsDisabled=false;
    /**
     * Static, so every SearchBar in the JVM reads and writes the same per-tag value history.
     */
    private static final TagHistory History=new TagHistory();

    /**
     * the group for the run button */
    protected static final String SEARCH_GROUP="Search";

    /**
     * Each row is {display name, DICOM tag}; the row order sets the order of the key combo, and
     * the first row's tag is the one the first editor is built for.
     */
    private static final String[][] searchFields = new String[][] {
	{"Patient Name","[0x0010][0x0010]"},
	{"Patient ID","[0x0010][0x0020]"},
	{ NCaseUI.getPrincipleOtherIDName("Other Patient ID") , "[0x0010][0x1000]" },
	{"DOB","[0x0010][0x0030]"},
	{"Modality","[0x0008][0x0060]"},
	{"Accession Number","[0x0008][0x0050]"},
	{"Study ID","[0x0020][0x0010]"},
	{"Study Date","[0x0008][0x0020]"}};

    /**
     * Head of the panel chain; later panels are reached through nextKvp.
     */
    protected KvpPanel firstSearchField;

    public SearchBar(ActionListener al)
	{
	this("My Worklist",al);
	}

    /**
     * The order matters: firstSearchField must already be in this container before initSearch
     * runs, because addKvp returns null for a panel with no parent. clearSearch then blanks the
     * values initSearch restored, so only the chosen tags and their histories persist.
     */
    public SearchBar(String initialdomain,ActionListener al)
	{
	super(al);
	setButtonAlignment(0);
	domain=new DomainLabel(this, initialdomain,al);
	add(domain);

	// The New Search button reports to this bar, so its "newsrch" commands reach actionPerformed
	// below.
	BarButton bb=new BarButton(this, "New Search","newsrch","newsrch",this,true);
	bb.setEnabled(true);
	addButton(bb,SEARCH_GROUP);

	firstSearchField=new KvpPanel(this, getSearchFields(), al);
	add(firstSearchField);

	bb=new BarButton(this, "Start Search","go","search",al,true);
	bb.setEnabled(true);
	addButton(bb,SEARCH_GROUP);

	initSearch();
	clearSearch();
	addMouseListener(this);
	}


    /**
     * convenience method to ensure all descendents get new locale */
    public void updateUILocale()
	{
	super.updateUILocale();
	}

    public ActionListener getActionListener()
	{
	return this;
	}

    public Dimension getPreferredSize()
	{
	return super.getPreferredSize();
	}

    /**
     * read client state */
    protected void initSearch()
	{
	// The "<root>.fields" property lists the saved tags in chain order, separated by commas; one
	// token restores one panel.
	String last25=NCaseUI.getString(getPropertyRoot()+".fields");
	if(last25==null)
	    return;
	StringTokenizer st=new StringTokenizer(last25,",");
	KvpPanel field=firstSearchField;
	KvpPanel prev=firstSearchField;
	while(st.hasMoreTokens())
	    {
	    String tag=st.nextToken();
	    // When the chain is shorter than the saved list, it grows by one panel after the last one
	    // handled.
	    if(field==null)
		{
		prev.addKvp();
		field=prev.nextKvp();
		}
	    // Selects the tag only if it is still among this panel's keys, then rebuilds the editor
	    // for it.
	    field.setEditor(tag);
    	    int ndx=0;
	    boolean resetNow=false;
	    String firstVal="";
	    String history=null;
	    // Reads "<root>Field.<tag>[0]", "[1]" and so on until a key is missing; index 0 is the
	    // value saveSearchPreferences stored first, which was the one selected.
	    while( (history=NCaseUI.getString(getPropertyRoot()+"Field."+tag+"["+ndx+"]"))!=null)
		{
		if(ndx==0)
		    firstVal=history;
		// Appends with no index, so the saved order is kept; resetNow becomes true once any value
		// is new to the shared history.
		if(History.addHistory(tag,history))
		    resetNow=true;
		ndx++;
		}
	    if(resetNow)
		{
		// Rebuilds the editor so that a history combo now lists the loaded values.
		field.refreshHistory();
		field.setText(firstVal);
		}
	    prev=field;
	    field=field.nextKvp();
	    }
	}

    public Hashtable getQuery()
	{
	// Starts with every known tag mapped to "", so callers always see all keys; with the default
	// eight fields and only a Patient ID entered, the table has eight entries and seven of them
	// are empty.
	Hashtable ht=new Hashtable();
	String[][] sf=getSearchFields();
	for(String[] sf1:sf)
	    ht.put(sf1[1],"");

	int n=getComponentCount();
	for(int i=0; i<n; i++)
	    {
	    Component c=getComponent(i);
	    // Walks this container's children rather than the nextKvp links; these are the same
	    // panels, because addKvp inserts each new panel into this container.
	    if(c instanceof KvpPanel)
		{
		String tag=((KvpPanel)c).getDicomKey();
		String value=((KvpPanel)c).getValue();
		// Skips blank values and any value that still holds the translated "Value Here"
		// placeholder.
		if(value.trim().length()>0 && value.indexOf(NCaseUI.getTranslation("Value Here"))<0)
		    {
		    ht.put(tag,value);
		    // Index 0 moves the value to the top of the tag's history; the editor is rebuilt only
		    // when the value was new.
		    if(History.addHistory(tag,value,0))
			((KvpPanel)c).refreshHistory();
		    }
		}
	    }
	// Saving is on unless the "Desktop.saveProfile" property is false.
	if(NCaseUI.getBoolean("Desktop.saveProfile",true) )
	    saveSearchPreferences();

	return ht;
	}

    /**
     * update user prefs */
    protected void saveSearchPreferences()
	{
	String tags="";
	KvpPanel field=firstSearchField;
	// The count defaults to 10; a value of 1 or less makes getHistory return null, so no values
	// are saved for any tag.
	int nhistory=NCaseUI.getInteger(getPropertyRoot()+".MaxHistory",10);
	while(field!=null)
	    {
	    String tag=field.getDicomKey();
	    if(tags.length()>0)
		tags+=",";
	    tags+=tag;
	    // For a history combo the selected value comes first, which is why initSearch treats index
	    // 0 as the value to show.
	    String[] hist=field.getHistory(nhistory);
	    if(hist!=null)
		{
		for(int i=0; i<hist.length; i++)
		    NCaseUI.addProperty(getPropertyRoot()+"Field."+tag+"["+i+"]",hist[i]);
		}
	    field=field.nextKvp();
	    }
	if(tags.length()>0)
	    {
	    NCaseUI.addProperty(getPropertyRoot()+".fields",tags);
	    // Errors from writing local properties are caught and dropped, so the search goes on even
	    // when the save fails.
	    try
		{
		NCaseUI.saveLocalProps();
		}
	    catch(Exception e)
		{
		}
	    }
	}

    /**
     * ActionListener implementation. */
    public void actionPerformed(ActionEvent e)
	{
	String actionCommand=e.getActionCommand();
	// "makemenu" rebuilds the filter menu from the generator so that it shows its current filters;
	// it returns before the superclass sees the event.
	if(actionCommand!=null && actionCommand.equals("makemenu"))
	    {
	    if(fg!=null)
		setButtonMenu("newsrch",new FilterMenu(this,"",null,fg,this),true);
	    return;
	    }
	// custom filter chosen from the menu: update the button icons and the domain
	else if(actionCommand!=null && actionCommand.startsWith("filters="))
	    {
	    Object obj=e.getSource();
	    if(obj instanceof JMenuItem)
		{
		// The chosen item's pull-down owner swaps its button icons for the filestore icon, using a
		// grey copy when the button follows its icon.
		PullDownButton pdb=getMenuOwner((JMenuItem)obj);
		if(pdb!=null)
		    {
		    Thumbnail t=new Thumbnail(NCaseUI.getIcon("filestore.gif"));
		    BarButton b=pdb.getParentButton();
		    b.setRolloverIcon(t);
		    b.setSelectedIcon(t);
		    if(b.followsIcon())
			{
			Thumbnail gray=new Thumbnail(t);
			gray.setMonochrome(true);
			b.setIcon(gray);
			}
		    }
		}
	    String dom=actionCommand.substring(8);
	    domain.setText(dom);
	    // The label width changes with the text, so the layout is redone right away; on the event
	    // thread the bar is painted at once, and from other threads a repaint is queued.
	    invalidate();
	    doLayout();
	    if(javax.swing.SwingUtilities.isEventDispatchThread())
		paintImmediately(0, 0, getWidth(), getHeight());
	    else
		repaint();
	    if(fg!=null)
		fg.setSelectedFilter(dom);
	    return;
	    }
	super.actionPerformed(e);
	if(actionCommand==null)
	    return;

	// This test must come before the plain "newsrch" prefix test, which would also match; custom
	// queries go to the generator and do not reset the fields.
	if(actionCommand.startsWith("newsrch=Custom"))
	    {
	    if(fg!=null)
		fg.getUserQuery(this);
	    return;
	    }
	else if(actionCommand.startsWith("newsrch"))
	    {
	    // Any other "newsrch" command clears every value in the chain. A "newsrch=" with an empty
	    // name stops after this reset and does not notify newSrchListener.
	    firstSearchField.reset();
	    if(actionCommand.startsWith("newsrch="))
		{
		String dom=actionCommand.substring(8);
		if(dom.length()<1)
		    return;
		domain.setText(dom);
		invalidate();
		doLayout();
		if(javax.swing.SwingUtilities.isEventDispatchThread())
		    paintImmediately(0, 0, getWidth(), getHeight());
		else
		    repaint();
		if(fg!=null)
		    fg.setSelectedFilter(dom);
		}
	    if(newSrchListener!=null)
		newSrchListener.actionPerformed(e);
	    }
	}

    /**
     * cache filterset */
    public void addFilterGenerator(FilterGenerator fg)
	{
	// fg is dereferenced here, so it must not be null.
	this.fg=fg;
	domain.setText(fg.getCurrentFilterName());
	setButtonMenu("newsrch",new FilterMenu(this,"",null,fg,this),true);
	setButtonMenuListener("newsrch",this);
	}

    public void setDomainEnabled(boolean state)
	{
	domain.setVisible(state);
	}

    public void setFilter(Hashtable ht)
	{
	setFilter(ht,false);
	}

    public void setFilter(Hashtable ht,boolean extendChain)
	{
	// The flag is cleared only after the whole chain has been filled, so panels set during the
	// call do not start a search.
	eventsDisabled=true;	// avoid repeated actionPerformed
	firstSearchField.setFilter(ht,extendChain);
	eventsDisabled=false;
	}

    public void mouseReleased(MouseEvent e){}
    public void mouseClicked(MouseEvent e){}

    /**
     * A press on the bar's own background hides any open date editor in the panels.
     */
    public void mousePressed(MouseEvent e)
	{
	collapseMenusAndWidgets();
	}

    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}

    private void collapseMenusAndWidgets()
	{
	int n=getComponentCount();
	for(int i=0; i<n; i++)
	    {
	    Component c=getComponent(i);
	    if(c instanceof KvpPanel)
		((KvpPanel)c).hideEditorWidgits();
	    }

	}

    /**
     * Override point for the list of fields; both the constructor and getQuery read it.
     */
    protected String[][] getSearchFields()
	{
	return searchFields;
	}

    /**
     * Prefix of every saved key, for example "Search.fields" and
     * "SearchField.[0x0010][0x0010][0]"; there is no dot between the root and "Field".
     */
    protected String getPropertyRoot()
	{
	return SEARCH_GROUP;
	}

    public void clearSearch()
	{
	if(firstSearchField != null)
	    firstSearchField.reset();
	}
 
    /**
     * True while any panel in the bar has the given tag selected.
     */
    public boolean getSearchTermVisible(String dicomtag)
	{
	int n=getComponentCount();
	for(int i=0; i<n; i++)
	    {
	    Component c=getComponent(i);
	    if(c instanceof KvpPanel && dicomtag.equals(((KvpPanel)c).getDicomKey()))
		    return true;
	    }
	return false;
	}

    public void addNewSearchListener(ActionListener newSrchListener)
	{
	this.newSrchListener=newSrchListener;
	}

////////////////// static inner classes below

    /**
     * used by SearchBar */
    private static class FilterMenu extends TvMenu
	{
	private final SearchBar searchBar;

	/**
	 * Entries in the "CUSTOM" group are taken out of the normal list. Every other filter becomes
	 * an item with the command "newsrch=<name>". The custom entries are placed between separators
	 * just before the first item whose name starts with "Custom", each with the command
	 * "filters=<name>".
	 */
	public FilterMenu(SearchBar sb,String title,String toolTip,FilterGenerator fg,ActionListener al)
	    {
	    super(title,toolTip,null,null,al,null,-1,-1);
	    searchBar=sb;

	    Color tvMenuBg=NCaseUI.getColor("TvMenu.colour",Color.white);
	    JMenuItem jmi;

	    FilterSpec[] fsall=fg.getFilters();
	    FilterSpec[] fs=fsall;
	    String[] customv=null;
	    String[] customicons=null;
	    int updatecount=0;
	    // The first pass counts the custom entries so that both arrays can be sized exactly.
	    for(int i=0; i<fsall.length; i++)
		if("CUSTOM".equals(fsall[i].group))
		    updatecount++;
	    if(updatecount>0)
		{
		fs=new FilterSpec[fsall.length-updatecount];
		customv=new String[updatecount];
		customicons=new String[updatecount];
		int a=0;
		int b=0;
		// Keeps the relative order of entries inside each of the two groups.
		for(int i=0; i<fsall.length; i++)
		    {
		    if("CUSTOM".equals(fsall[i].group))
			{
			customv[b]=fsall[i].name;
			customicons[b++]=fsall[i].icon;
			}
		    else
			fs[a++]=fsall[i];
		    }
		}
	    FilterSpec fs1[]=fs;
	    Dimension iconSize=new Dimension(20,20);

	    Thumbnail t;
	    for(int i=0; i<fs1.length; i++)
		{
		t=new Thumbnail(NCaseUI.getIcon(fs1[i].icon));
		t.setPreferredSize(iconSize);
		jmi=new JMenuItem(fs1[i].name,t);
		jmi.setHorizontalAlignment(jmi.LEFT);
		jmi.setHorizontalTextPosition(jmi.TRAILING);
		jmi.setActionCommand("newsrch="+fs1[i].name);

		// group custom filter items into view...
		if(fs1[i].name.startsWith("Custom"))
		    {
		    if(customv!=null)
			{
			addSeparator();
			for(int j=0; j<customv.length; j++)
			    {
			    // The icon is the first letter plus "!" drawn in the domain font, so a custom
			    // filter "Mine" gets an "M!" icon; the name must not be empty.
			    t=searchBar.domain.getSearchDomainIcon( customv[j].substring(0,1)+"!");
			    JMenuItem customItem=new JMenuItem(customv[j],t);
			    customItem.setActionCommand("filters="+customv[j]);
			    customItem.setHorizontalAlignment(customItem.LEFT);
			    customItem.setHorizontalTextPosition(customItem.TRAILING);
			    customItem.addActionListener(al);
			    customItem.setBackground(tvMenuBg);
			    add(customItem);
			    }
			addSeparator();
			}
		    // Items whose names start with "Custom" go to the SearchBar itself, so that
		    // "newsrch=Custom..." reaches fg.getUserQuery.
		    jmi.putClientProperty("non-modal",new Boolean(true));
		    // this is a default requirement that the actionlistener
		    // is a SearchBar
		    searchBar.ensureItemHasListener(jmi,searchBar.getActionListener());
		    }
		else
		    {
		    // Both calls that build this menu pass the SearchBar as al, so these items also reach
		    // actionPerformed above.
		    searchBar.ensureItemHasListener(jmi,al);
		    }
		jmi.setBackground(tvMenuBg);
		add(jmi);
		}
	    }

	public String getTitleLeading()
	    {
	    return "";
	    }
	}

    /**
     * used by SearchBar. Key/Value pair where the value represents
     * the DICOM tag as the panel's "key". */
    public static class KvpPanel extends JPanel implements ActionListener,ItemListener
	{
	private String START_VALUE;

	/**
	 * The keys this panel offers; each panel added after it offers one key fewer.
	 */
	private String[][] keys;
	private JComboBox keyType;
	private PlusMinusButton plus;
	/**
	 * Next panel in the chain, which also sits right after this one in the same parent.
	 */
	private KvpPanel nextKvp;
	private SearchValue value;

	/**
	 * Replaces the key combo once a next panel exists, so the tag chosen here stays fixed while
	 * later panels depend on it.
	 */
	private JLabel keySelected;
	private ActionListener goListener;

	private final SearchBar searchBar;

	/**
	 * key value pairs used by SearchBar
	 */
	public KvpPanel(SearchBar sb, String[][] keys, ActionListener goListener)
	    {
	    searchBar=sb;
	    START_VALUE=" "+NCaseUI.getTranslation("Value Here")+"...  ";

	    this.goListener=goListener;
	    this.keys=keys;
	    // Null layout; doLayout below places the children in a row.
	    setLayout(null);
	    setOpaque(false);
	    // setKeys puts the combo at index 0, so the children run combo or label, "=", value
	    // editor, plus button.
	    setKeys(keys);
	    add(new JLabel("="));

    	    keySelected=new JLabel("");	  // selected
	    // The first editor is built for keys[0][1], which matches the combo's default first
	    // selection.
	    value=new SearchValue(sb, NCaseUI.getTranslation(START_VALUE),true,MINFIELDWIDTH, keys[0][1], this);
	    add(value);
	    plus=new PlusMinusButton(sb,true);
	    plus.addActionListener(this);
	    plus.setPreferredSize(new Dimension(13,13));
	    add(plus);
	    }

	public void setKeys(String[][] keys)
	    {
	    setKeys(keys,true);
	    }

	/**
	 * rebuild the key selector, keeping the previously selected index */
	public void setKeys(String[][] keys,boolean repaintkeycombo)
	    {
	    // The previous selection is kept when its index is still in range for the new key list.
	    int prevword=-1;
	    if(keyType!=null)
		prevword=keyType.getSelectedIndex();
	    if(repaintkeycombo && keyType!=null)
		{
		remove(keyType);
		}
	    String[] selectors=new String[keys.length];

	    for(int i=0; i<keys.length; i++)
		selectors[i]=NCaseUI.getTranslation(keys[i][0]);
	    keyType=new JComboBox(selectors);
	    if(prevword>=0 && prevword<keys.length)
		keyType.setSelectedIndex(prevword);
	    keyType.addItemListener(this);
	    // With repaintkeycombo false the new combo is built but not added; updateUILocale uses
	    // this while keySelected is showing.
	    if(repaintkeycombo)
		add(keyType,0);
	    }

	public String getDicomKey()
	    {
	    // Reads the combo even while it is hidden behind keySelected, so the tag stays correct
	    // after addKvp.
	    int ndx=keyType.getSelectedIndex();
	    return keys[ndx][1];
	    }

	public void setDicomKey(String dicomkey)
	    {
	    // A tag that is not among the keys leaves the selection unchanged.
	    for(int i=0; i<keys.length; i++)
		{
		if(keys[i][1].equals(dicomkey))
		    {
		    keyType.setSelectedIndex(i);
		    break;
		    }
		}
	    }

	public String getValue()
	    {
	    return value.getText();
	    }

	public void reset()
	    {
	    // Clears this panel's value and every later value in the chain.
	    value.setText("");
	    if(nextKvp!=null)
		nextKvp.reset();
	    }

	/**
	 * convenience method: set all strings as appropriate for current locale */
	public void updateUILocale()
	    {
	    // Rebuilds the editor so that translated date choices and placeholders are refreshed.
	    value.setText("");
	    value.setEditor(value.getDicomTag());
	    // While the label is showing, its text is translated again and a combo is rebuilt without
	    // being added; otherwise a showing combo is rebuilt in place.
	    if(keySelected!=null && keySelected.getParent()!=null)
		{
		keySelected.setText(NCaseUI.getTranslation(DicomDict.getDescription(value.getDicomTag())));
		if(keyType!=null)
		    setKeys(keys,false);
		}
	    else if(keyType!=null && keyType.getParent()!=null)
		setKeys(keys);

	    if(plus!=null)
		plus.updateUILocale();

	    if(nextKvp!=null)
		nextKvp.updateUILocale();
	    }

	public Dimension getPreferredSize()
	    {
	    // Adds up the children's widths with 2 pixels of gap each, plus 4; children of widths 100,
	    // 10, 154 and 13 give 277 + 8 + 4 = 289.
	    Dimension d=new Dimension();
	    int n=getComponentCount();
	    for(int i=0; i<n; i++)
		{
		Dimension id=getComponent(i).getPreferredSize();
		if(id.height>d.height)
		    d.height=id.height;
		d.width+=id.width+2;
		}
	    d.width+=4;
	    d.height+=4;
	    return d;
	    }


	public void doLayout()
	    {
	    int n;
	    Dimension d=getSize();

	    int x=2;
	    n=getComponentCount();
	    for(int i=0; i<n; i++)
		{
		Component c=getComponent(i);
		Dimension id=c.getPreferredSize();
		// Each child gets its preferred size, starting 2 pixels in and centred vertically.
		c.setBounds(x, (d.height-id.height)/2, id.width, id.height);
		c.doLayout();
		x+=id.width+2;
		}
	    }

	public void actionPerformed(ActionEvent e)
	    {
	    Container parent=getParent();
	    if(parent==null)
		return;

	    // A SearchValue event (Enter or a combo choice) becomes a "search" action for the go
	    // listener, unless setFilter is filling the fields.
	    if(e.getSource() instanceof SearchValue)
		{
		if(!searchBar.eventsDisabled && goListener!=null)
		    goListener.actionPerformed(new ActionEvent(this,
			ActionEvent.ACTION_PERFORMED,"search"));
		return;
		}

	    // gotta have more than one selection available before
	    // +/- make sense
	    if(keys.length<=1)
		return;

	    // Plus adds the next panel and fixes this one's tag. Minus removes every later panel,
	    // brings the combo back and turns the button back into plus.
	    if(plus.getPlus())	// then add next and make minus
		{
		nextKvp=addKvp();
		}
	    else
		{
		collapseChain();
		remove(keySelected);
		add(keyType,0);
		plus.setPlus(true);
		}
	    parent.doLayout();
	    parent.repaint();
	    }

	public void itemStateChanged(ItemEvent e)
	    {
	    // Deselect events are ignored; only the newly selected tag rebuilds the editor.
	    if(e.getStateChange()!=e.SELECTED)
		    return;
	    value.setEditor(getDicomKey());
	    }

	public void refreshHistory()
	    {
	    value.setEditor(getDicomKey());
	    }

	/**
	 * convenience method, calls setDicomKey() and
	 * value.setEditor() */
	public void setEditor(String dicomkey)
	    {
	    setDicomKey(dicomkey);
	    value.setEditor(dicomkey);
	    }

	public void setText(String s)
	    {
	    value.setText(s);
	    }

	public String[] getHistory(int maxval)
	    {
	    return value.getHistory(maxval);
	    }

	/**
	 * Collapses from the end first, so each later panel removes its own successors before it is
	 * removed.
	 */
	public void collapseChain()
	    {
	    Container parent=getParent();
	    if(parent==null)
		{
		// A panel with no parent only drops its link.
		nextKvp=null;
		return;
		}
	    if(nextKvp!=null)
		{
		// first, remove the chain
		nextKvp.collapseChain();
		parent.remove(nextKvp);
		parent.doLayout();
		parent.repaint();
		nextKvp=null;
		}
	    }

	/**
	 * show this panel's value from the filter and pass the remaining
	 * non-empty entries down the chain */
	public void setFilter(Hashtable ht,boolean extendChain)
	    {
	    // Clears this panel and all later values before any are filled.
	    reset();
	    boolean foundit=false;
	    String val=(String)ht.get(getDicomKey());
	    if(val!=null)
		{
		foundit=true;
		boolean resetNow=false;
		// Date values are reformatted for display: "-" alone means empty, "A-B" becomes formatted
		// A, "-", formatted B, and an empty side is left out, so "A-" stays open-ended.
		if(DicomDict.isDate(getDicomKey()))
		    {
		    int ndx;
		    if("-".equals(val))
			value.setText("");
		    else if((ndx=val.indexOf("-"))>=0)
			{
			String tt="";
			String t1=val.substring(0, ndx);
			if(t1.length()>0)
			    tt+=NCaseUI.getFormattedDate(t1);
			tt+="-";
			t1=val.substring(ndx+1);
			if(t1.length()>0)
			    tt+=NCaseUI.getFormattedDate(t1);
			value.setText(tt);
			}
		    else
			value.setText(NCaseUI.getFormattedDate(val));
		    }
		else
		    value.setText(val);
		}
	    if(foundit)
		{
		// If this panel's tag was the only entry, nothing is left to pass on.
		if(ht.size()<2)
		    return;
		// Works on a copy, so the caller's table is not changed.
		ht=(Hashtable)ht.clone();
		ht.remove(getDicomKey());
		}
	    // Walks the keys and the values together to rebuild the remaining pairs.
	    Enumeration en=ht.keys();
	    Enumeration ve=ht.elements();

	    Hashtable ht2=new Hashtable();
	    String firstnode=null;
	    while(ve.hasMoreElements())
		{
		String tag=(String)en.nextElement();
		val=(String)ve.nextElement();
		val=val.trim();
		// Blank values and a bare "-" are dropped; for example {Patient Name: "SMITH", Modality:
		// "CT", Study ID: ""} shown by a Patient Name panel passes on only {Modality: "CT"}.
		if(val.length()<=0 || val.equals("-"))
		    continue;
		ht2.put(tag,val);
		if(firstnode==null)
		    firstnode=tag;
		}
	    if(ht2.size()<1)
		return;

	    // An existing next panel gets the rest whatever its tag. Only with extendChain is a new
	    // panel added, set to the first remaining tag.
	    if(nextKvp!=null)
		nextKvp.setFilter(ht2,extendChain);
	    else if(extendChain)
		{
		// setFilter has determined that an add is required...
		nextKvp=addKvp();
		plus.setPlus(false);
		nextKvp.setDicomKey(firstnode);
		nextKvp.setFilter(ht2,extendChain);
		Container parent=getParent();
		if(parent!=null)
		    {
		    parent.doLayout();
		    parent.repaint();
		    }
		}
	    }

	public KvpPanel nextKvp()
	    {
	    return nextKvp;
	    }

	public void hideEditorWidgits()
	    {
	    value.hideWidgits();
	    }

	/**
	 * insert a new panel after this one, offering all keys but the selected one */
	public KvpPanel addKvp()
	    {
	    if(nextKvp!=null)
		System.out.println("SearchBar should be a chain");
	    // Returns null when this panel has no parent or the combo has no selection.
	    Container parent=getParent();
	    if(parent==null)
		return null;

	    int n=parent.getComponentCount();
	    int ndx=keyType.getSelectedIndex();
	    if(ndx<0)
		return null;

	    KvpPanel kvp=null;
	    for(int i=0; i<n; i++)
		{
		if(parent.getComponent(i)==this)
		    {
		    String[][] newkeys=new String[keys.length-1][];
		    int i2=0;
		    for(int j=0; j<keys.length; j++)
			{
			if(j!=ndx)
			    newkeys[i2++]=keys[j];
			}
		    kvp=new KvpPanel(searchBar, newkeys, goListener);
		    // Swaps the combo for a label with the selected text, then inserts the new panel right
		    // after this one.
		    remove(keyType);
		    keySelected.setText((String)keyType.getSelectedItem());
		    add(keySelected,0);
		    parent.add(kvp,i+1);
		    break;
		    }
		}
	    nextKvp=kvp;
	    plus.setPlus(false);
	    return kvp;
	    }
	}


    protected static class SearchValue extends JPanel implements FocusListener,MouseListener,ItemListener,ActionListener
	{
	private String clearableValue=null;
	private String dicomTag;
	/**
	 * Date popup, created on the first press in a date text field and reused after that.
	 */
	private DateEditor ed;
	/**
	 * Date-choice combo, built only once and returned by later getEditor calls; getText compares
	 * against it to know that entries map to DatePanel.dateChoices.
	 */
	private JComboBox jcb;
	/**
	 * Told about Enter and combo choices; KvpPanel passes itself here.
	 */
	private ActionListener crListener=null;

	private final SearchBar searchBar;

	public SearchValue(SearchBar sb, String startValue, boolean clearOnFirstClick, int minchars, String dicomTag, ActionListener crListener)
	    {
	    super();
	    searchBar=sb;
	    this.crListener=crListener;
	    setLayout(null);
	    setOpaque(false);
	    this.dicomTag=dicomTag;

	    JComponent ed=getEditor(dicomTag,startValue,minchars);
	    // The focus listener is added only when the placeholder can be cleared and the editor is a
	    // plain text field.
	    if(clearOnFirstClick && ed instanceof JTextField)
		{
		clearableValue=startValue;
		ed.addFocusListener(this);
		}
	    add(ed);
	    }

	public String getDicomTag()
	    {
	    return dicomTag;
	    }

	public void setEditor(String dicomTag)
	    {
	    // The panel always holds exactly one child, the editor, which the other methods read as
	    // component 0.
	    removeAll();
	    this.dicomTag=dicomTag;
	    add(getEditor(dicomTag,"",MINFIELDWIDTH));
	    // Layout is redone from the enclosing SearchBar, because a new editor can change the width
	    // of the whole row.
	    Component tmp=javax.swing.SwingUtilities.getAncestorOfClass(SearchBar.class,this);
	    if(tmp!=null)
		{
		tmp.doLayout();
		tmp.repaint();
		}
	    }

	/**
	 * modality and dates get combo boxes, tags with history an editable
	 * combo of past values, everything else a text field */
	public JComponent getEditor(String dicomtag,String startVal,int minchars)
	    {
	    // Hides and disposes any open date popup before building a new editor.
	    if(ed!=null)
		{
		ed.setVisible(false);
		ed.dispose();
		ed=null;
		}
	    // Editors are chosen in this order: the fixed modality list, the date-choice combo (on
	    // unless "search.date.usecombo" is false), a history combo, then a plain text field.
	    if("[0x0008][0x0060]".equals(dicomtag)) // "modality"
		{
		String[] modcomboed={"*", "CR", "CT", "DX", "MG", "MR", "NM", "OT", "PT", "US", "XA"};
		JComboBox jcb=new JComboBox(modcomboed);
		jcb.setEditable(true);
		jcb.addActionListener(this);
		return jcb;
		}
	    if(DicomDict.isDate(dicomtag) && NCaseUI.getBoolean("search.date.usecombo",true) )
		{
		String[] dates=DatePanel.dateChoices;
		String[] translatecomboed=new String[dates.length];
		for(int i=0; i<dates.length; i++)
		    translatecomboed[i]=NCaseUI.getTranslation(dates[i]);

		// The translated choices are built on every call but used only the first time, when the
		// combo is created.
		if(jcb==null)
		    {
		    jcb=new JComboBox(translatecomboed);
		    jcb.setEditable(true);
		    // The prototype value sets the width to fit a full date range.
		    jcb.setPrototypeDisplayValue("25 Dec 2009-25 Dec 2009");
		    if(startVal!=null)
			jcb.setSelectedItem(startVal);
		    jcb.setActionCommand("ChangeDate");
		    jcb.addActionListener(this);
		    }
		return jcb;
		}

	    // Takes up to 10 past values for this tag from the shared history.
	    String[] val=History.lastValues(dicomtag,10);
	    JComponent jc;
	    FontMetrics fm;
	    if(val!=null)
		{
		JComboBox jcb=new JComboBox(val);
		jcb.setEditable(true);
		jcb.addActionListener(this);
		fm=jcb.getFontMetrics(jcb.getFont());
		// Starts the editable combo blank rather than on the newest value.
		jcb.setSelectedItem("");
		if(DicomDict.isDate(dicomtag) )
		    {
		    // For dates the listeners go on the combo's child components, so that presses on them
		    // can open or close the date popup.
		    Component[] jc1=jcb.getComponents();
		    for(int i=0; i<jc1.length; i++)
			{
			if(jc1[i] instanceof JTextField)
			    {
			    jc1[i].addFocusListener(this);
			    jc1[i].addMouseListener(this);
			    }
			else
			    jc1[i].addMouseListener(this);
			}
		    }
		jc=jcb;
		}
	    else
		{
		JTextField jc1=new JTextField(startVal);
		jc1.addActionListener(this);
		if(DicomDict.isDate(dicomtag) )
		    {
		    jc1.addFocusListener(this);
		    jc1.addMouseListener(this);
		    }
		fm=jc1.getFontMetrics(jc1.getFont());
		jc=jc1;
		}
	    if(minchars>0)
		{
		Dimension d=jc.getPreferredSize();
		// Widens the editor only; with "Z" 7 pixels wide and minchars 22, any preferred width
		// under 154 is raised to 154.
		int w=fm.stringWidth("Z")*minchars;
		if(w>d.width)
		    {
		    d.width=w;
		    jc.setPreferredSize(d);
		    }
		}
	    return jc;
	    }

	public String getText()
	    {
	    Component c=getComponent(0);
	    String tmp=null;
	    if(c instanceof JTextField)
		tmp=((JTextField)c).getText();
	    else
		{
		// For the date-choice combo a picked list entry is mapped back to its untranslated DatePanel choice by
		// index. This relies on the combo holding the same items in the same order as dateChoices.
		// Typed text has index -1 and falls through to the edited item.
		if(DicomDict.isDate(dicomTag) && c==jcb)
		    {
		    int ndx=((JComboBox)c).getSelectedIndex();
		    if(ndx>=0)
			tmp=DatePanel.dateChoices[ndx];
		    }
		if(tmp==null)
		    tmp=(String)(((JComboBox)c).getSelectedItem());
		}
	    // A date with a "-" after its first character is split there and both sides are
	    // normalized; a leading "-" is treated as a single date.
	    if(DicomDict.isDate(dicomTag) )
		{
		int ndx=tmp.indexOf("-");
		if(ndx>0)
		    {
		    tmp=NCaseUI.getNormalizedDate(tmp.substring(0, ndx).trim(),null)+"-"+
			    NCaseUI.getNormalizedDate(tmp.substring(ndx+1).trim(),null);
		    }
		else
		    tmp=NCaseUI.getNormalizedDate(tmp.trim(),null);
		}
	    return tmp;
	    }

	public String[] getHistory(int maxval)
	    {
	    // Values of 1 or less give null, so no history is returned.
	    if(maxval<=1)
		return null;
	    Component c=getComponent(0);
	    if(c instanceof JTextField)
		{
		String tmp=((JTextField)c).getText();
		if(tmp.trim().length()<1)
		    return null;
		return new String[]{tmp};
		}
	    JComboBox jcb=(JComboBox)c;
	    String selected=(String)jcb.getSelectedItem();
	    if(selected==null)
		selected="";
	    int n=jcb.getItemCount();
	    Vector v=new Vector();
	    // The selected value comes first, then other non-blank items in order without repeats;
	    // selected "X" with items "", "Y", "X", "Z" and maxval 3 gives ["X", "Y", "Z"].
	    if(selected.trim().length()>0)
		v.addElement(selected);
	    for(int i=0; i<n && v.size()<maxval; i++)
		{
		String tmp=(String)jcb.getItemAt(i);
		if(tmp.trim().length()>0 && !v.contains(tmp))
		    v.addElement(tmp);
		}
	    if(v.size()<1)
		return null;
	    String[] rv=new String[v.size()];
	    for(int i=0; i<rv.length; i++)
		rv[i]=(String)v.elementAt(i);
	    return rv;
	    }

	public void setText(String s)
	    {
	    Component c=getComponent(0);
	    if(c instanceof JTextField)
		{
		((JTextField)c).setText(s);
		}
	    else
		((JComboBox)c).setSelectedItem(s);
	    // Keeps an existing date popup in step with the new text.
	    if(ed!=null && DicomDict.isDate(dicomTag) )
		ed.setDate(s);
	    }

	public Dimension getPreferredSize()
	    {
	    return getComponent(0).getPreferredSize();
	    }

	public void doLayout()
	    {
	    Dimension d=getSize();
	    getComponent(0).setBounds(0, 0, d.width, d.height);
	    getComponent(0).doLayout();
	    }

	public void focusLost(FocusEvent fe)
	    {
	    // Temporary focus losses, such as to the popup window, leave the date editor open.
	    if(fe.isTemporary())	// cheap hack for eg, calendar
		return;
	    if(!fe.isTemporary() )
		hideWidgits();
	    }

	public void hideWidgits()
	    {
	    if(ed!=null)
		ed.setVisible(false);
	    }

	public void focusGained(FocusEvent fe)
	    {
	    }

	public void changedUpdate(DocumentEvent e)
	    {
	    }
	public void insertUpdate(DocumentEvent e) {}
	public void removeUpdate(DocumentEvent e) {}

	public void itemStateChanged(ItemEvent e)
	    {
	    System.out.println("SearchBar item event="+e);
	    }


	public void actionPerformed(ActionEvent e)
	    {
	    int ndx;
	    String actionCmd=e.getActionCommand();
	    if(e.getSource() instanceof JComboBox)
		{
		// An edit in a combo falls through to notify crListener with no other change.
		if("comboBoxEdited".equalsIgnoreCase(actionCmd))
		    ;
		else if("ChangeDate".equalsIgnoreCase(actionCmd) )
		    {
		    // "ChangeDate" is the command the date-choice combo was given; a selected index below
		    // zero means typed text, which is left as it is.
		    JComboBox box=(JComboBox)e.getSource();
		    if((ndx=box.getSelectedIndex() )<0)
			return;
		    // The index maps back to the untranslated choice because the combo was built from
		    // dateChoices in the same order.
		    String s=DatePanel.dateChoices[ndx];
		    if("".equals(s))
			return;
		    String[] tmp2=DatePanel.getActionRange(s);
		    // A range with an empty end, or whose ends are equal, is written as a single date;
		    // otherwise it is written as "from-to".
		    if(tmp2[1].length()<1 || tmp2[0].equals(tmp2[1]) )
			box.setSelectedItem(tmp2[0]);
		    else
			box.setSelectedItem(tmp2[0]+"-"+tmp2[1]);
		    }
		else
		    return;
		}
	    else if(!(e.getSource() instanceof JTextField))
		return;
	    if(crListener!=null)
		crListener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"searchValueSelected"));
	    }

	public void mouseReleased(MouseEvent me){}
	public void mouseClicked(MouseEvent me){}

	/**
	 * toggle the date editor popup for date fields */
	public void mousePressed(MouseEvent me)
	    {
	    // Once a popup exists, a press in the text field loads the current text and shows or hides
	    // it; a press anywhere else hides it.
	    if(ed!=null)
		{
		if(me.getSource() instanceof JTextField)
		    {
		    ed.setDate(getText());
		    ed.setVisible(!ed.isVisible());
		    }
		else
		    ed.setVisible(false);
		return;
		}
	    if(DicomDict.isDate(dicomTag) && me.getSource() instanceof JTextField)
		{
		// The first press in a date text field creates the popup, owned by the enclosing Dialog
		// when there is one.
		Dialog dlg=(Dialog)javax.swing.SwingUtilities.getAncestorOfClass(Dialog.class,this);
		if(dlg!=null)
		    ed=new DateEditor(dlg,getComponent(0));
		else
		    ed=new DateEditor(getComponent(0));
		ed.show();
		}
	    }

	public void mouseEntered(MouseEvent me){}
	public void mouseExited(MouseEvent me){}
	}

    protected static class PlusMinusButton extends JButton
	{
	/**
	 * True means the button adds a panel; false means it removes the panels after its own.
	 */
	boolean plus;

	private final SearchBar searchBar;

	public PlusMinusButton(SearchBar sb,boolean addButton)
	    {
	    searchBar=sb;
	    setPlus(addButton);
	    }

	public void paint(Graphics g)
	    {
	    super.paint(g);
	    Dimension d=getSize();
	    g.setColor(Color.black);
	    // Draws a 5-pixel bar through the centre, and a vertical bar as well when in plus mode; on
	    // a 13x13 button the bar runs from x=4 to x=8 at y=6.
	    g.drawLine(d.width/2-2,d.height/2,d.width/2+2, d.height/2);
	    if(plus)
		g.drawLine(d.width/2,d.height/2-2,d.width/2,d.height/2+2);
	    }

	public boolean getPlus()
	    {
	    return plus;
	    }

	public void setPlus(boolean p)
	    {
	    // The tooltip follows the mode, so it is updated with every change.
	    plus=p;
	    updateUILocale();
	    repaint();
	    }

	public void updateUILocale()
	    {
	    if(plus)
		setToolTipText(ncase.util.NCaseUI.getTranslation("Add a new Search Parameter"));
	    else
		setToolTipText(ncase.util.NCaseUI.getTranslation("Remove Search Parameter(s)"));
	    }
	}

    /**
     * shows the current search domain, painted with a drop shadow */
    private static class DomainLabel extends JButton implements MouseListener,LocaleListener
	{
	/**
	 * A label that is never added to any container; it sets this button's size and paint draws it.
	 */
	private JLabel hiddenRenderer;
	private Color shadowCol;
	private Color hiCol;
	private Color normalCol;

	private String untranslated;

	private Font preferredFont;

	private final SearchBar searchBar;

	public DomainLabel(SearchBar sb,String domain,ActionListener al)
	    {
	    super("");
	    searchBar=sb;
	    addActionListener(al);
	    // Clicks reach the given listener as "domain=<untranslated name>".
	    setActionCommand("domain="+domain);
	    preferredFont=NCaseUI.getFont("searchbar.domain.font",
		new Font("Kristen ITC",Font.BOLD,16));
	    setOpaque(false);

	    shadowCol=new Color(80,80,80);
	    normalCol=new Color(125,125,125);
	    hiCol=new Color(210,0,0);
	    setForeground(normalCol);
	    addMouseListener(this);

	    setToolTipText(NCaseUI.getTranslation("Search"));
	    hiddenRenderer=new JLabel();
	    setText(domain);
	    }

	public Dimension getPreferredSize()
	    {
	    return hiddenRenderer.getPreferredSize();
	    }

	public void setText(String untranslatedDomain)
	    {
	    // Keeps the untranslated name so that later locale changes can translate it again.
	    untranslated=untranslatedDomain;
	    setActionCommand("domain="+untranslatedDomain);
	    setToolTipText(NCaseUI.getTranslation("Search")+" "+NCaseUI.getTranslation(untranslatedDomain));
	    // called by the JButton constructor before the renderer exists
	    if(hiddenRenderer==null)
		return;

	    // An empty domain shows the translated "Worklist!"; any other domain shows its translation
	    // followed by "!".
	    if("".equals(untranslatedDomain))
		hiddenRenderer.setText(NCaseUI.getTranslation("Worklist!"));
	    else
		hiddenRenderer.setText(NCaseUI.getTranslation(untranslatedDomain)+"!");

	    Font f=preferredFont;
	    if(f==null)
		f=hiddenRenderer.getFont();
	    String text=hiddenRenderer.getText();
	    // A non-negative result means some character cannot be shown in this font, so NCaseUI is
	    // asked for a font that can show the text.
	    if(f.canDisplayUpTo(text) >= 0)
		f=NCaseUI.getCapableFont("searchbar.domain.font",text,f);

	    hiddenRenderer.setFont(f);
	    }

	public void updateUILocale()
	    {
	    setText(untranslated);
	    // Sets the tooltip back to plain "Search", replacing the "Search <domain>" text that
	    // setText set.
	    setToolTipText(NCaseUI.getTranslation("Search"));
	    if(searchBar.firstSearchField!=null)
		searchBar.firstSearchField.updateUILocale();
	    }

	public String getText()
	    {
	    return untranslated;
	    }

	public void paint(Graphics g)
	    {
	    // Draws the text once, 1 pixel to the right, in the shadow colour, then again on top in
	    // the current foreground, which changes on hover.
	    hiddenRenderer.setBounds(getBounds());
	    g.translate( 1, 0);
	    hiddenRenderer.setForeground( shadowCol);
	    hiddenRenderer.paint(g);

	    g.translate(-1, 0);
	    hiddenRenderer.setForeground( getForeground());
	    hiddenRenderer.paint(g);
	    }

	public Thumbnail getSearchDomainIcon(String s)
	    {
	    Font f=hiddenRenderer.getFont();
	    FontMetrics fm=getFontMetrics(f);
	    // The image is 2 pixels larger than the text each way; with the baseline at h-(descent+1),
	    // text 20 wide and 18 high gives a 22x20 image.
	    int w=fm.stringWidth(s)+2;
	    int h=fm.getHeight()+2;
	    BufferedImage bi=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
	    Graphics g=bi.getGraphics();
	    g.setFont(f);
	    g.translate( 1, 0);
	    g.setColor( shadowCol);
	    g.drawString(s, 1, h-(fm.getDescent()+1));
	    g.translate( -1,0);
	    g.setColor(hiCol);
	    g.drawString(s, 1, h-(fm.getDescent()+1));
	    g.dispose();
	    return new Thumbnail(bi);
	    }

	public void mouseEntered(MouseEvent me)
	    {
	    // Hovering turns the label red, and leaving it turns the label back to grey.
	    setForeground(hiCol);
	    repaint();
	    }
	public void mouseExited(MouseEvent me)
	    {
	    setForeground(normalCol);
	    repaint();
	    }
	public void mousePressed(MouseEvent me){}
	public void mouseReleased(MouseEvent me){}
	public void mouseClicked(MouseEvent me){}
	}

    // used by SearchBar
    protected static class TagHistory
	{
	/**
	 * Each tag keeps at most this many values.
	 */
	private int maxHistory=15;
	private Hashtable h;
	public TagHistory(){h=new Hashtable();}
	public String[] lastValues(String dicomtag,int n)
	    {
	    Object o=h.get(dicomtag);
	    if(o==null)
		return null;
	    Vector v=(Vector)o;
	    int n2=n;
	    // Returns at most n values; a missing tag or an empty list gives null.
	    if(n2>v.size())
		n2=v.size();
	    if(n2==0)
		return null;
	    String[] rv=new String[n2];
	    for(int i=0; i<n2; i++)
		{
		rv[i]=(String)v.elementAt(i);
		// Stored dates are formatted for display, with a range split at its first "-".
		if(DicomDict.isDate(dicomtag) )
		    {
		    int ndx=rv[i].indexOf("-");
		    if(ndx>=0)
			rv[i]=NCaseUI.getFormattedDate(rv[i].substring(0, ndx))+"-"+
				NCaseUI.getFormattedDate(rv[i].substring(ndx+1));
		    else
			rv[i]=NCaseUI.getFormattedDate(rv[i]);
		    }
		}
	    return rv;
	    }

	public boolean addHistory(String dicomtag,String value)
	    {
	    return addHistory(dicomtag,value,-1);
	    }

	// index 0=top; returns true if the value was not already present
	public boolean addHistory(String dicomtag,String value,int maxindex)
	    {
	    Object o=h.get(dicomtag);
	    Vector v=null;
	    if(o!=null)
		v=(Vector)o;
	    else
		{
		v=new Vector();
		h.put(dicomtag,v);
		}
	    boolean preexisting=true;
	    // A value already present is removed first and added again, so it moves instead of
	    // appearing twice.
	    if(v.contains(value))
		{
		preexisting=false;
		v.removeElement(value);
		}
	    // Index 0 puts the value at the top; any other index appends it at the end.
	    if(maxindex==0)
		v.insertElementAt(value,0);
	    else
		v.addElement(value);

	    // Trims from the end, so once 15 values are held, values appended at the end are the first
	    // to be dropped.
	    while(v.size() > maxHistory)
		v.removeElementAt(v.size()-1);
	    return preexisting;
	    }
	}
    }
