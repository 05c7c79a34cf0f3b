/*
 * Builds a Swing panel of labelled text fields that gather query values keyed by tag strings such
 * as "[0x0010][0x0010]", with a pulldown menu that resets the fields and toggles wildcard and
 * comma handling for name values. createUI rebuilds the visible list from four sources in a fixed
 * order: the user filter, copies of fields added through addQuery, numbered queryField settings,
 * and the built-in defaults. Any id already present is skipped, so the earliest source wins.
 * externalList keeps the addQuery fields so they survive each rebuild, and getParameters reads
 * both lists while letting the visible element decide shared ids.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import ncase.swing.PulldownMenuComponent;
import ncase.tree.Thumbnail;
import ncase.util.DicomDict;
import ncase.util.FieldChangeListener;
import ncase.util.Hdr;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

class FieldPanel extends JPanel
    implements javax.swing.event.ListSelectionListener, MouseMotionListener, LocaleListener
{
    /**
     * Index i pairs with defaultIDs[i]; createUI walks both arrays in parallel, so they must keep
     * the same length and order.
     */
    private final static String[] defaultParams = {
	"Patient Name", // 0
	"Patient ID", // 1 
	"DOB", // 2  Patient's Birth Date
	"Sex", // 3
	"Other Patient IDs",
	"Patient Address",  //5
	"Phone Number(s)",
	"Study ID",
	"Study Date",
	"Study Time",
	"Accession Number", //10
	"Modality",
	"Procedure",
	"Referring Physician",
	"Study Description",
	"Study Status", // 15
	"From",
	"Source AE",
	"Destination AE",
	"Study UID",
	"Insert Date" // 20
    };

    /**
     * Tag keys in "[group][element]" hex form, used to look up the user filter, the settings and
     * DicomDict, and as keys of the result table.
     */
    private final static String[] defaultIDs = {
	"[0x0010][0x0010]",
	"[0x0010][0x0020]",
	"[0x0010][0x0030]",
	"[0x0010][0x0040]",
	"[0x0010][0x1000]",
	"[0x0010][0x1040]", // 5
	"[0x0010][0x2154]",
	"[0x0020][0x0010]",
	"[0x0008][0x0020]",
	"[0x0008][0x0030]",
	"[0x0008][0x0050]", // 10
	"[0x0008][0x0060]",
	"[0x0032][0x1060]",
	"[0x0008][0x0090]",
	"[0x0008][0x1030]",
	"[0x0032][0x000a]", // 15
	"[0x0008][0x0080]", 
	"[0x0000][0x1030]",
	"[0x0000][0x0600]",
	"[0x0020][0x000d]",
	"[0x0008][0x0012]" // 20
    };

    /**
     * Null until addGoListener is called; kept so that elements created later by addQuery or
     * createUI get the same listener.
     */
    private ActionListener enterListener;

    /**
     * Each menu text names the action that flips the current state, so with wildcards on, the
     * option reads NO_WILDCARDS.
     */
    private final static String   NO_WILDCARDS = "Dont add Wildcards to Names";
    private final static String 	  WILDCARDS = "Add Wildcards to *Names*";

    private final static String NO_COMMAS = "Dont Allow Commas in Names";
    private final static String   COMMAS = "Allow Commas in Names";

    /**
     * list holds the elements shown and is replaced by every createUI; externalList is never added
     * to the panel and keeps the addQuery fields that each rebuild copies into list.
     */
    private SearchElements list;
    private SearchElements externalList;

    private PulldownMenuComponent pulldown;
    /**
     * Initial toggle states are read from settings, defaulting to true; the menu changes them for
     * this panel only.
     */
    private boolean addWildcards = NCaseUI.getBoolean("Query.addWildcards", true);
    private boolean rmCommas = NCaseUI.getBoolean("Query.removeNameCommas", true);

    /**
     * Icons shared by two menu entries and recreated by each createUI.
     */
    private Thumbnail wild,nowild;

    public FieldPanel()
    {
	super();
	myInit();
    }

    /**
     * externalList must exist before createUI, which iterates over it when copying external
     * fields.
     */
    private void myInit()
    {
	externalList = new SearchElements(this);
	setLayout(null);
	setBorder(BorderFactory.createLineBorder(Color.black));

	createUI();

	addMouseMotionListener(this);
    }

    /**
     * For an external id, both the stored original and its visible copy are updated, so a later
     * rebuild keeps the new value. An id that is only in list is updated in place. A new id
     * becomes an external element and triggers a rebuild so it appears. set leaves the value of a
     * read-only element unchanged.
     */
    public void addQuery(String description, String id, String value)
    {
	if (externalList.containsID(id))
	{
	    externalList.getElement(id).set(description, value);
	    if (list.containsID(id)) list.getElement(id).set(description, value);
	}
	else if (list.containsID(id))
	{
	    list.getElement(id).set(description, value);
	}
	else
	{
	    SearchElement se = new SearchElement(this, id, description, value);
	    se.addMouseMotionListener(this);
	    if (enterListener != null)
	    {
		se.addGoListener(enterListener);
	    }
	    externalList.add(se);
	    createUI();
	}
    }

    /**
     * Works like the three-argument form but keeps the existing label; a new field takes its label
     * from DicomDict.
     */
    public void addQuery(String id, String value)
    {
	if (externalList.containsID(id))
	{
	    SearchElement sel = externalList.getElement(id);
	    sel.set(sel.getName(), value);
	    // The visible copy keeps its label and only its value changes.
	    if (list.containsID(id)) list.getElement(id).setValue(value);
	}
	else if (list.containsID(id))
	{
	    SearchElement sel = list.getElement(id);
	    sel.set(sel.getName(), value);
	}
	else
	{
	    SearchElement se = new SearchElement(this, id, DicomDict.getDescription(id), value);
	    se.addMouseMotionListener(this);
	    if (enterListener != null)
	    {
		se.addGoListener(enterListener);
	    }
	    externalList.add(se);
	    createUI();
	}
    }


    /**
     * Every element is recreated from its source, so text typed since the last rebuild is not
     * carried over. removeAll drops the previous pulldown and scroll pane first.
     */
    public void createUI()
    {
	// Entry 2, "Add Parameter", is disabled, which matches its disabled icon and the message-only
	// branch in valueChanged.
	boolean[] enableMenus = {true,true,false,true};
	removeAll();

	String[] options = new String[4];
	Icon[] icons = new Icon[4];

	Dimension buttonSize = new Dimension(32,32);

	nowild = new Thumbnail(NCaseUI.getIcon("wildcardoff.gif"));
	nowild.setPreferredSize(buttonSize);

	wild = new Thumbnail(NCaseUI.getIcon("wildcardon.gif"));
	wild.setPreferredSize(buttonSize);

	options[0] = NCaseUI.getTranslation("Reset All Fields");

	if (addWildcards) options[1] = NCaseUI.getTranslation(NO_WILDCARDS);
	else options[1] = NCaseUI.getTranslation(WILDCARDS);

	options[2] = NCaseUI.getTranslation("Add Parameter");

	if (rmCommas) options[3] = NCaseUI.getTranslation(COMMAS);
	else          options[3] = NCaseUI.getTranslation(NO_COMMAS);

	Thumbnail t = new Thumbnail(NCaseUI.getIcon("resetfields.gif"));
	t.setPreferredSize(buttonSize);
	icons[0] = t; 

	// The wildcard entry shows the icon of the state that choosing it would produce, so it shows
	// nowild while wildcards are on.
	if (addWildcards) icons[1] = nowild;
	else icons[1] = wild;

	Thumbnail t1 = new Thumbnail(NCaseUI.getIcon("add.gif"));
	t1.setEnabled(false);
	t1.setPreferredSize(buttonSize);
	icons[2] = t1;

	// The comma entry reuses the wildcard icons: wild while commas are being removed, nowild
	// otherwise.
	if (rmCommas) icons[3] = wild;
	else icons[3] = nowild;

	pulldown = new PulldownMenuComponent(new JLabel(NCaseUI.getTranslation("Search Parameters")), 
					     options, enableMenus, icons, 0);
	pulldown.addSelectionListener(this);
	Thumbnail target = new Thumbnail(NCaseUI.getIcon("searchconfig.gif"));
	target.setPreferredSize(new Dimension(20,20));
	pulldown.setTargetBgIcon(target, 0, 10);
	add(pulldown);

	list = new SearchElements(this);

	// User-filter entries are added first, so their values claim each id before any settings or
	// defaults can.
	Hdr userFilter = NCaseUI.getUserFilter();
	if (userFilter != null && userFilter.size() > 0)
	{
	    for (int i = 0; i < defaultIDs.length; i++)
	    {
		Object result = userFilter.get(defaultIDs[i]);
		if (result != null)
		{
		    // Only Study Date stays editable. The referrers, modality and AEs fixed by the user
		    // filter therefore cannot be changed, cleared or wildcarded.
		    SearchElement se = new SearchElement(this,defaultIDs[i],defaultParams[i],(String)result,
							 ("[0x0008][0x0020]".equals(defaultIDs[i])));
		    se.addMouseMotionListener(this);
		    if (enterListener != null)
		    {
			se.addGoListener(enterListener);
		    }
		    list.add(se);
		}
	    }
	}

	// Each external field is copied rather than moved, so externalList keeps its original for the
	// next rebuild. The excluded state carries over to the copy.
	for (int i = 0; i < externalList.getComponentCount(); i++)
	{
	    SearchElement ele2 = (SearchElement)externalList.getComponent(i);
	    if (!list.containsID(ele2.getID()))
	    {
		SearchElement se = new SearchElement(this, ele2.getID(), ele2.getName(), ele2.getValue());
		se.setExcluded(ele2.isExcluded());
		se.addMouseMotionListener(this);
		if (enterListener != null)
		{
		    se.addGoListener(enterListener);
		}
		list.add(se);
	    }
	}

	// Reads queryField[0], queryField[1] and so on until an id or name is missing, so a gap ends
	// the scan. If only [0] and [2] are defined, only [0] is used. A missing default gives an
	// empty value.
	int i = 0;
	String prefix;
	String key;
	String id;
	while (true)
	{
	    prefix = "queryField["+i+"].";
	    key = prefix + "id";
	    id = NCaseUI.getString(key);
	    key = prefix + "name";
	    String description = NCaseUI.getString(key);
	    key = prefix + "default";
	    String value = NCaseUI.getString(key, "");
	    if (id == null || description == null)
	    {
		break;
	    }
	    else
	    {
		if (!list.containsID(id))
		{
		    SearchElement se = new SearchElement(this, id, description, value);
		    se.addMouseMotionListener(this);
		    if (enterListener != null)
		    {
			se.addGoListener(enterListener);
		    }
		    list.add(se);
		}
		i++;
	    }
	}

	// Each default's starting value is read from the setting keyed by tag, with the setting keyed
	// by label as the fallback.
	for (i = 0; i < defaultParams.length; i++)
	{
	    if (!list.containsID(defaultIDs[i]))
	    {
		String value = NCaseUI.getString("queryField."+defaultIDs[i],
						 NCaseUI.getString("queryField."+defaultParams[i]));
		SearchElement se = new SearchElement(this,defaultIDs[i],defaultParams[i],value);
		se.addMouseMotionListener(this);
		if (enterListener != null)
		{
		    se.addGoListener(enterListener);
		}
		list.add(se);
	    }
	}

	// The scroll pane is added after the pulldown; doLayout tells them apart by type.
	add(new JScrollPane(list));
    }

    public void mouseMoved(MouseEvent e)
    {
	// Any mouse motion over the panel, or over an element that registers this listener, sets
	// NCaseUI.notDead.
	NCaseUI.notDead = true;
    }

    public void mouseDragged(MouseEvent e)
    {
    }

    /**
     * The first index of the event is taken as the chosen entry: 0 resets, 1 toggles wildcards, 2
     * only prints, and 3 toggles comma removal.
     */
    public void valueChanged(javax.swing.event.ListSelectionEvent e)
    {
	int i = e.getFirstIndex();
	if (i == 0)
	{
	    clearAllFields();
	}
	else if (i == 1)
	{
	    setAutoWildcardNames(!addWildcards);
	}
	else if (i == 2)
	{
	    System.out.println("Query Fieldpanel Add param is not available");
	}
	else if (i == 3)
	{
	    setAutoRmCommas(!rmCommas);
	}
    }

    /**
     * Changes the flag and relabels option 1 in place without a rebuild, so typed values are kept.
     */
    public void setAutoWildcardNames(boolean yes)
    {
	addWildcards = yes;
	if (addWildcards)
	{
	    pulldown.setMenuOption(1, NCaseUI.getTranslation(NO_WILDCARDS), nowild);
	}
	else pulldown.setMenuOption(1, NCaseUI.getTranslation(WILDCARDS), wild);
    }

    public void setAutoRmCommas(boolean yes)
    {
	rmCommas = yes;
	if (rmCommas)
	{
	    pulldown.setMenuOption(3, NCaseUI.getTranslation(COMMAS), wild);
	}
	else pulldown.setMenuOption(3, NCaseUI.getTranslation(NO_COMMAS), nowild);
    }

    /**
     * setValue skips read-only elements, so fixed user-filter values remain. The external
     * originals are cleared too, so a later rebuild does not bring back their old values.
     */
    public void clearAllFields()
    {
	for (int i = 0; i < list.getComponentCount(); i++)
	{
	    ((SearchElement)list.getComponent(i)).setValue("");
	}

	for (int i = 0; i < externalList.getComponentCount(); i++)
	{
	    ((SearchElement)externalList.getComponent(i)).setValue("");
	}
    }

    /**
     * The pulldown gets a 22-pixel strip from x 8; the scroll pane fills the rest from y 24 with a
     * 2-pixel margin. For example, a 300x200 panel puts the scroll pane at (2,24) with a size of
     * 296x172.
     */
    public void doLayout()
    {
	Dimension d = getSize();

	for (int i = 0; i < getComponentCount(); i++)
	{
	    Component c = getComponent(i);

	    if (c instanceof PulldownMenuComponent)
	    {
		c.setBounds(8, 2, d.width - 8,22);
	    }
	    else
	    {
		c.setBounds(2,24,d.width-4,d.height-24-4); // width,height of components - 2*border
	    }
	    c.doLayout();
	}
    }

    /**
     * Returns each non-excluded element's trimmed value, keyed by id, and omits blank values. Only
     * values of DICOM type "PN" are rewritten.
     */
    public Hashtable getParameters()
    {
	Hashtable h = new Hashtable();

	SearchElements[] elements = new SearchElements[] {list, externalList};

	for (int i = 0; i < elements.length; i++)
	{
	    for (int j = 0; j < elements[i].getComponentCount(); j++)
	    {
		SearchElement se = (SearchElement)elements[i].getComponent(j);
		// An external element whose id is also in list is skipped, because its visible copy is
		// read instead.
		if (!se.isExcluded() && !(elements[i] == externalList && list.containsID(se.getID())))
		{
		    String id = se.getID();
		    String value = se.getValue().trim();
		    if (!value.equals(""))
		    {
			if ("PN".equals(DicomDict.getDicomType(id)))
			{
			    // Commas become single spaces and each piece is trimmed, so "Smith, John" becomes
			    // "Smith John". StringTokenizer drops empty pieces, so "Smith,,John" gives the
			    // same result.
			    if (rmCommas && value.indexOf(",") >= 0)
			    {
				String finalValue = "";
				StringTokenizer st = new StringTokenizer(value, ",");
				while (st.hasMoreTokens())
				{
				    String subValue = st.nextToken().trim();
				    if (finalValue.length() > 0)
				    {
					finalValue = finalValue + " " + subValue;
				    }
				    else
				    {
					finalValue = subValue;
				    }
				}
				value = finalValue;
			    }

			    // Non-editable fields, such as the referrers element built from the user filter,
			    // never get wildcards added.
			    if (addWildcards && se.getEditable())
			    {
				// A value that already holds '*' anywhere is kept as the user wrote it, for
				// example "Sm*th". Otherwise both ends get one, so "Smith" becomes "*Smith*".
				if (value.indexOf("*") < 0)
				{
				    if (!value.startsWith("*"))
				    {
					value = "*" + value;
				    }
				    if (!value.endsWith("*"))
				    {
					value = value + "*";
				    }
				}
			    }

			}
			// Entries from list are added first. An externalList entry whose id list already holds
			// is skipped above, so the visible element decides the value.
			h.put(id, value);
		    }
		}
	    }
	}
	return h;
    }

    /**
     * Returns null when neither list holds the id. list is searched first, so for an external
     * field the visible copy's text is returned.
     */
    public String getValue(String id)
    {
	SearchElement se = getSearchElement(id);
	if (se != null) return se.getValue().trim();
	return null;
    }

    /**
     * Hides the element that getSearchElement finds, which for an external id is the visible copy.
     */
    public void excludeFilterElement(String id, boolean exclude)
    {
	SearchElement se = getSearchElement(id);
	if (se != null)
	{
	    se.setExcluded(exclude);
	}
	// An external field's original is excluded too, so the copy createUI makes next stays excluded.
	if (externalList.containsID(id)) externalList.getElement(id).setExcluded(exclude);
    }

    /**
     * The listener goes only on the element present now; elements that a later createUI builds do
     * not get it.
     */
    public void addFieldChangeListener(String id, FieldChangeListener l)
    {
	SearchElement se = getSearchElement(id);
	if (se != null)
	{
	    se.addFieldChangeListener(l);
	}
    }

    /**
     * Searching list first makes the shown element win over its external original.
     */
    private SearchElement getSearchElement(String id)
    {
	SearchElement se = list.getElement(id);
	if (se == null)
	{
	    se = externalList.getElement(id);
	}
	return se;
    }

    /**
     * Replaces rather than adds, because each element holds a single go listener.
     */
    public void addGoListener(ActionListener enterListener)
    {
	this.enterListener = enterListener;

	SearchElements[] elements = {list, externalList};

	for (int i = 0; i < elements.length; i++)
	{
	    for (int j = 0; j < elements[i].getComponentCount(); j++)
	    {
		((SearchElement)elements[i].getComponent(j)).addGoListener(enterListener);
	    }
	}
    }

    /**
     * Only the element labels and the pulldown title are refreshed; menu option texts change only
     * on a toggle or a rebuild.
     */
    public void updateUILocale()
    {
	SearchElements[] elements = {list, externalList};

	for (int i = 0; i < elements.length; i++)
	{
	    for (int j = 0; j < elements[i].getComponentCount(); j++)
	    {
		((SearchElement)elements[i].getComponent(j)).updateUILocale();
	    }
	}
	pulldown.setText(NCaseUI.getTranslation("Search Parameters"));
    }

    // inner classes

    private static class SearchElements extends JPanel implements javax.swing.Scrollable
    {
	private final FieldPanel owner;

	public SearchElements(FieldPanel owner)
	{
	    this.owner = owner;
	    setLayout(null);
	    setBorder(BorderFactory.createLineBorder(Color.black));
	    setBackground(Color.white);
	}

	/**
	 * Stacks the visible elements from y 4, each at its preferred height; excluded elements take
	 * no space. The divider is the widest label plus 32, so all text fields line up: a widest
	 * label of 90 gives 122.
	 */
	public void doLayout()
	{
	    int top = 4;
	    Dimension d = getSize();
	    int indentation = getMaxFieldTitleWidth();
	    indentation += 32;

	    for (int i = 0; i < getComponentCount(); i++)
	    {
		SearchElement se = (SearchElement)getComponent(i);
		if (!se.isExcluded())
		{
		    se.setDivider(indentation);
		    Dimension pd = se.getPreferredSize();
		    se.setBounds(4, top, d.width - 8, pd.height);
		    se.doLayout();
		    top += pd.height;
		}
	    }
	}

	/**
	 * Linear scan by id; getElement below returns the first match, or null if there is none.
	 */
	public boolean containsID(String id)
	{
	    for (int i = 0; i < getComponentCount(); i++)
	    {
		SearchElement se = (SearchElement)getComponent(i);
		if (se.getID().equals(id))
		{
		    return true;
		}
	    }
	    return false;
	}

	public SearchElement getElement(String id)
	{
	    for (int i = 0; i < getComponentCount(); i++)
	    {
		SearchElement se = (SearchElement)getComponent(i);
		if (se.getID().equals(id))
		{
		    return se;
		}
	    }
	    return null;
	}

	public int getMaxFieldTitleWidth()
	{
	    int size = 0;

	    for (int i = 0; i < getComponentCount(); i++)
	    {
		SearchElement se = (SearchElement)getComponent(i);
		int w = se.getLabelWidth();
		if (w > size) size = w;
	    }

	    return size;
	}

	/**
	 * Height is 8 plus the height of each visible element; width is the widest element plus 8,
	 * widened to the parent's width when the parent is larger.
	 */
	public Dimension getPreferredSize()
	{
	    Dimension d = new Dimension(0, 8);

	    for (int i = 0; i < getComponentCount(); i++)
	    {
		SearchElement se = (SearchElement)getComponent(i);
		if (!se.isExcluded())
		{
		    Dimension pd = se.getPreferredSize();
		    if (pd.width > d.width) d.width = pd.width;
		    d.height += pd.height;
		}
	    }
	    d.width+=8;

	    Component c = getParent();
	    if (c != null)
	    {
		Dimension size = c.getSize();
		if (size.width > d.width) d.width = size.width;
	    }
	    return d;
	}

	public Dimension getPreferredScrollableViewportSize()
	{
	    return new Dimension(-1, -1);
	}

	/**
	 * Scrolls by half of the first element's preferred height, or 24 when the list is empty. A
	 * text field 20 high gives a preferred height of 52 and a step of 26.
	 */
	public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction)
	{
	    if (getComponentCount() > 0)
	    {
		Component comp = getComponent(0);
		return comp.getPreferredSize().height / 2;
	    }
	    return 24;
	}

	public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction)
	{
	    return getScrollableUnitIncrement(visible, orientation, direction);
	}

	/**
	 * Tracking the viewport width prevents horizontal scrolling, while the height grows with the
	 * elements and scrolls vertically.
	 */
	public boolean getScrollableTracksViewportWidth() {return true;}

	public boolean getScrollableTracksViewportHeight() {return false;}
    }

    /**
     * One labelled text field bound to a tag id, with an icon for its DICOM type drawn at the top
     * left; being excluded is stored only as being hidden.
     */
    private static class SearchElement extends JPanel implements javax.swing.event.DocumentListener, KeyListener
    {
	private Icon type;
	private JLabel label;
	private JTextField value;
	private String id, name;
	/**
	 * The x position where the text field starts, set by the containing list before layout.
	 */
	private int division;
	private boolean editable;
	private final FieldPanel owner;
	private FieldChangeListener fcl;
	private ActionListener goListener;

	public SearchElement(FieldPanel owner, String id, String name, String value)
	{
	    this(owner, id, name, value, true);
	}

	/**
	 * When editable is false, the text field is read-only, and set and setValue leave its value
	 * unchanged.
	 */
	public SearchElement(FieldPanel owner, String id, String name, String value, boolean editable)
	{
	    this.owner = owner;

	    this.id = id;
	    this.name = name;
	    this.editable = editable;

	    setLayout(null);
	    setBackground(Color.white);
	    setFont(NCaseUI.getFont("Query.font"));

 	    String labelouptut = null;
	    // "Other Patient IDs" takes its label from getPrincipleOtherIDName rather than a plain
	    // translation; updateUILocale and set follow the same rule.
	    if ("Other Patient IDs".equalsIgnoreCase(name)) {
		labelouptut = NCaseUI.getPrincipleOtherIDName(name);
	    } else {
		labelouptut = NCaseUI.getTranslation(name);
	    }
	    label = new JLabel(labelouptut);

	    add(label);

	    this.value = new JTextField(value);
	    this.value.setEditable(this.editable);
	    this.value.getDocument().addDocumentListener(this);
	    this.value.addKeyListener(this);

	    add(this.value);

	    // The icon path comes from the tag's DICOM type: type "PN" loads "dicom/PN.gif".
	    type =  NCaseUI.getIcon("dicom/"+DicomDict.getDicomType(id)+".gif");		
	}

	public void updateUILocale()
	{
 	    String labelouptut = null;
	    if ("Other Patient IDs".equalsIgnoreCase(name)) {
		labelouptut = NCaseUI.getPrincipleOtherIDName(name);
	    } else {
		labelouptut = NCaseUI.getTranslation(name);
	    }
	    label.setText(labelouptut);
	}

	/**
	 * Only the label text changes, not the stored name, so updateUILocale later relabels from the
	 * name given at construction.
	 */
	public void set(String description, String value)
	{
 	    String labelouptut = null;
	    if ("Other Patient IDs".equalsIgnoreCase(description)) {
		labelouptut = NCaseUI.getPrincipleOtherIDName(description);
	    } else {
		labelouptut = NCaseUI.getTranslation(description);
	    }
	    label.setText(labelouptut);
	    if (editable)
	    {
		this.value.setText(value);
	    }
	}

	public int getLabelWidth()
	{
	    return label.getPreferredSize().width;
	}

	public void setDivider(int division)
	{
	    this.division = division;
	}

	public String getName() {return name;}

	public String getID() {return id;}

	public String getValue() {return value.getText();}

	public boolean getEditable() {return editable;}

	public void setValue(String text)
	{
	    if (editable)
	    {
		value.setText(text);
	    }
	}

	/**
	 * If the division is unset or out of range, half the width is used. The label is right-aligned
	 * 4 pixels left of the division, and both sit at y 24 below the icon. With width 400, division
	 * 122 and a label 90 wide, the label starts at x 28 and the field at 122 with width 274.
	 */
	public void doLayout()
	{
	    Dimension size = getSize();
	    // label/text field division
	    if (division <= 0 || division >= size.width)
	    {
		division = size.width / 2;
	    }

	    Dimension ld = label.getPreferredSize();
	    label.setBounds(division - ld.width - 4, 24, ld.width, ld.height);
	    
	    Dimension d = value.getPreferredSize();

	    value.setBounds(division, 24, size.width - division - 4, d.height);
	}

	/**
	 * The field counts as at least 200 wide. The extra 32 in height covers the 24-pixel top offset
	 * plus a bottom margin.
	 */
	public Dimension getPreferredSize()
	{
	    Dimension ld = label.getPreferredSize();
	    Dimension d = value.getPreferredSize();

	    // min size
	    if (d.width < 200) d.width = 200;

	    return new Dimension(ld.width+d.width+32,
				 d.height+32);
	}

	public void setExcluded(boolean excluded)
	{
	    setVisible(!excluded);
	}

	public boolean isExcluded()
	{
	    return !isVisible();
	}

	/**
	 * A hidden element paints nothing. The border and type icon are drawn after the children, so
	 * they sit on top.
	 */
	public void paint(Graphics g)
	{
	    if (!isVisible()) return;
	    super.paint(g);
	    Dimension d = getSize();
	    g.setColor(Color.lightGray);
	    g.drawRect(0,0,d.width-1,d.height-1);
	    if (type != null && type.getIconWidth() > 0)
	    {
		type.paintIcon(this, g, 4, 4);
	    }
	}

	/**
	 * Holds one listener, so a second call replaces the first. Each document change sends the
	 * field's full current text.
	 */
	public void addFieldChangeListener(FieldChangeListener listener) {this.fcl = listener;}

	public void addGoListener(ActionListener s)
	{
	    this.goListener = s;
	}

	public void removeUpdate(javax.swing.event.DocumentEvent event)
	{
	    if (fcl != null)
	    {
		fcl.fieldChange(id, value.getText());
	    }
	}

	public void insertUpdate(javax.swing.event.DocumentEvent event)
	{
	    if (fcl != null)
	    {
		fcl.fieldChange(id, value.getText());
	    }
	}

	public void changedUpdate(javax.swing.event.DocumentEvent event)
	{
	    if (fcl != null)
	    {
		fcl.fieldChange(id, value.getText());
	    }
	}

	public void keyTyped(KeyEvent event) {}

	public void keyPressed(KeyEvent event) {}

	/**
	 * Enter fires the go listener with the command "search". Any exception from it is caught and
	 * printed so key handling continues.
	 */
	public void keyReleased(KeyEvent event)
	{
	    if (event.getKeyCode() == KeyEvent.VK_ENTER && goListener != null)
	    {
		try
		{
		    goListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "search"));
		}
		catch (Exception e)
		{
		    System.out.println("FieldPanel CR Exception:" + e);
		}
	    }
	}
    }
}
