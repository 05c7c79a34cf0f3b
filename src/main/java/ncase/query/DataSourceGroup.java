/*
 * A bordered panel that stacks a toolbar above a list of DataSourceView rows and tracks whether
 * all, none or some of the rows are selected. The group listens for item events on each row; each
 * change recomputes the state and pushes it to the toolbar's "Search All" checkbox. Ticking that
 * checkbox selects or clears every row through setAllSelected. The toolbar also flips the group's
 * collapsed flag, which doLayout uses to move the rows out of sight, and re-sorts the rows by
 * name. The toolbar stays component 0, and the rows follow in the order of sources.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class DataSourceGroup extends JPanel implements ItemListener, LocaleListener
{
/**
 * Rows in display order; the contains check in addDataSource keeps a view from being added twice.
 */
private Vector sources;
private GroupToolBar toolBar;
/**
 * Read and toggled directly by GroupToolBar.
 */
private boolean collapsed;
/**
 * False only while setAllSelected runs, so per-row events don't recompute the state in the middle
 * of the loop.
 */
private boolean primedForChange;
public static final int ALL_SELECTED = 1;
public static final int NONE_SELECTED = 2;
public static final int SOME_SELECTED = 3;
/**
 * Always one of the three constants above, mirrored on the toolbar checkbox.
 */
private int state;
public DataSourceGroup()
	{
	this("");
	}
public DataSourceGroup(String title)
	{
	super();
	collapsed = false;
	primedForChange = true;
	sources = new Vector();
	setLayout(null);
	setBorder(BorderFactory.createLineBorder(Color.black));
	toolBar = new GroupToolBar(this, title);
	add(toolBar);
	state = NONE_SELECTED;
	toolBar.setState(state);
	}
/**
 * An empty group reports itself invisible even after setVisible(true), so getPreferredSize returns
 * 0x0 for it.
 */
public boolean isVisible() { return super.isVisible() && !sources.isEmpty(); }
public void doLayout()
	{
	int x = 4;
	int y = 4;
	Dimension size = getSize();
	JComponent element;
	Dimension preferred;
	// When collapsed, every child is first placed one full panel width to the right, outside the
	// visible area. The block below then brings the toolbar back to x=4 at the top.
	if (collapsed)
		x+= size.width;
	for (int i = 0; i < getComponentCount(); i++)
		{
		element = (JComponent)getComponent(i);
		preferred = element.getPreferredSize();
		element.setBounds(x, y, size.width - 8, preferred.height);
		y+= preferred.height;
		}
	if (collapsed)
		{
		x-= size.width;
		y = 4;
		preferred = toolBar.getPreferredSize();
		toolBar.setBounds(x, y, size.width - 8, preferred.height);
		y+= preferred.height;
		}
	}
public Dimension getPreferredSize()
	{
	// Starts with a 4-pixel margin on each side. For a 200x30 toolbar and one 180x20 row, the
	// result is width 200+8=208 and height 8+30+20=58.
	Dimension preferred = new Dimension(8, 8);
	if (isVisible())
		{
		if (collapsed)
			{
			Dimension dimension = toolBar.getPreferredSize();
			if (dimension.width > preferred.width)
				preferred.width = dimension.width;
			preferred.height+= dimension.height;
			}
		else
			{
			JComponent element;
			Dimension dimension;
			for (int i = 0; i < getComponentCount(); i++)
				{
				element = (JComponent)getComponent(i);
				dimension = element.getPreferredSize();
				if (dimension.width > preferred.width)
					preferred.width = dimension.width;
				preferred.height+= dimension.height;
				}
			}
		preferred.width+= 8;
		}
	else
		preferred = new Dimension(0, 0);
	return preferred;
	}
public void addDataSource(DataSourceView view)
	{
	if (! sources.contains(view))
		{
		sources.add(view);
		add(view);
		view.addItemListener(this);
		invalidate();
		// The first view sets the state directly; later views can only move a uniform state to
		// SOME_SELECTED.
		boolean selected = view.isSelected();
		// The first view sets the state from its own selection; a later view only moves the state
		// to SOME_SELECTED when it disagrees with a uniform state.
		if (sources.size() == 1)
			{
			state = selected ? ALL_SELECTED : NONE_SELECTED;
			toolBar.setState(state);
			}
		else if ((selected && state == NONE_SELECTED) || (! selected && state == ALL_SELECTED))
			{
			state = SOME_SELECTED;
			toolBar.setState(state);
			}
		}
	}
public void removeDataSource(DataSourceView view)
	{
	if (sources.contains(view))
		{
		view.removeItemListener(this);
		sources.remove(view);
		remove(view);
		invalidate();
		}
	}
/**
 * Detaches each row's listener before clearing the list, so the removed rows no longer notify this
 * group.
 */
public void removeAllDataSources()
	{
	DataSourceView view = null;
	for (int i = 0; i < sources.size(); i++)
		{
		view = (DataSourceView)sources.get(i);
		view.removeItemListener(this);
		remove(view);
		}
	sources.clear();
	invalidate();
	}
public void setAllSelected(boolean set)
	{
	// Any item events the rows raise while this loop runs are ignored by selectionChanged; the
	// state is then recomputed once at the end.
	primedForChange = false;
	DataSourceView view = null;
	for (int i = 0; i < sources.size(); i++)
		{
		view = (DataSourceView)sources.get(i);
		if (view.isSelected() != set)
			view.setSelected(set);
		}
	primedForChange = true;
	state = getGroupSelectedState();
	toolBar.setState(state);
	}
/**
 * An empty group returns NONE_SELECTED. With three rows of which two are selected, both flags
 * become true and the result is SOME_SELECTED.
 */
public int getGroupSelectedState()
	{
	boolean thereAreUnselected = false;
	boolean thereAreSelected = false;
	DataSourceView view = null;
	for (int i = 0; i < sources.size(); i++)
		{
		view = (DataSourceView)sources.get(i);
		if (view.isSelected())
			thereAreSelected = true;
		else
			thereAreUnselected = true;
		}
	if (thereAreSelected && thereAreUnselected)
		return SOME_SELECTED;
	if (thereAreSelected)
		return ALL_SELECTED;
	return NONE_SELECTED;
	}
public void selectionChanged(DataSourceView view)
	{
	// Events from rows that are not members of this group are ignored.
	if (primedForChange)
		if (sources.contains(view))
			{
			state = getGroupSelectedState();
			toolBar.setState(state);
			}
	}
//入力された比較用オブジェクトに従って、コンポーネントを並べ替えます
public void sortSourcesByName(Comparator c)
{
	// Re-adding the toolbar first keeps it component 0, which doLayout and the collapsed handling
	// depend on.
	this.removeAll();
	this.add(toolBar);
	Collections.sort(sources, c);
	for ( int i=0; i<sources.size(); i++ )
	{
		this.add((Component)sources.get(i));
	}
	this.revalidate();	
}
/**
 * Expects the event's item to be the DataSourceView whose selection changed.
 */
public void itemStateChanged(ItemEvent event) { selectionChanged((DataSourceView)event.getItem()); }
public void updateUILocale() { if (toolBar != null) toolBar.updateUILocale(); }

private static class GroupToolBar extends JPanel implements ActionListener, MouseListener, LocaleListener
	{
	private JLabel label;
	private String title;
	private JCheckBox groupSwitch;
	private JLabel azOrderButton;
	private boolean orderReverse;
	private Icon ascendingIcon;
	private Icon descendingIcon;
	private final DataSourceGroup owner;
	public GroupToolBar(DataSourceGroup _parent) { this(_parent, ""); }
	/**
	 * The owner and its collapsed flag must already be set, because chooseLabelIcon reads them
	 * here. The group constructor sets collapsed before it creates the toolbar.
	 */
	public GroupToolBar(DataSourceGroup _parent, String _title)
		{
		super();
		owner = _parent;
		orderReverse = false;
		title = _title;
		setLayout(null);
		setFont(NCaseUI.getFont("Query.font", new Font("ariel", Font.PLAIN, 12)));
		label = new JLabel(NCaseUI.getIcon("open.gif"), SwingConstants.LEADING);
		label.setText(NCaseUI.getTranslation(title));
		chooseLabelIcon();
		label.addMouseListener(this);
		add(label);
		azOrderButton = new JLabel(NCaseUI.getIcon("sort.gif"), SwingConstants.TRAILING);
		ascendingIcon = NCaseUI.getIcon("Alphabetical.gif");
		descendingIcon = NCaseUI.getIcon("ReverseAlphabetical.gif");
		azOrderButton.addMouseListener(this);
		add(azOrderButton);
		groupSwitch = new JCheckBox(NCaseUI.getTranslation("Search All"));
		groupSwitch.setToolTipText(NCaseUI.getTranslation("Search whole group"));
		groupSwitch.addActionListener(this);
		groupSwitch.setBackground(getBackground());
		groupSwitch.setHorizontalAlignment(SwingConstants.TRAILING);
		add(groupSwitch);
		}
	public void doLayout()
		{
		int x = 4;
		int y = 0;
		Dimension size = getSize();
		Dimension dimension = label.getPreferredSize();
		Dimension azOrderDim = azOrderButton.getPreferredSize();
		Dimension groupSwitchDim = groupSwitch.getPreferredSize();
		// Width left for the checkbox between the label and the sort icon. For a width of 300, a
		// label of 80 and an icon of 20, this gives 300-100-24=176.
		int allowedGroupSwitchWidth = size.width - (azOrderDim.width + dimension.width) - 24;
		y = (size.height - dimension.height) / 2;
		label.setBounds(x, y, dimension.width, dimension.height);
		x+= dimension.width + 4;
		groupSwitch.setBounds(x, y, allowedGroupSwitchWidth, groupSwitchDim.height);
		// The sort icon is vertically centred on its own height and placed 4 pixels in from the
		// right edge.
		y = (size.height - azOrderDim.height) / 2;
		x = size.width;
		x-= azOrderDim.width + 4;
		azOrderButton.setBounds(x, y, azOrderDim.width, azOrderDim.height);
		x-= 8;
		}
	public Dimension getPreferredSize()
		{
		// Sums the three children's widths plus 16, and takes the tallest child's height plus 8.
		Dimension preferred = new Dimension();
		Dimension dimension = label.getPreferredSize();
		preferred.width+= dimension.width;
		if (dimension.height > preferred.height)
			preferred.height = dimension.height;
		dimension = azOrderButton.getPreferredSize();
		preferred.width+= dimension.width;
		if (dimension.height > preferred.height)
			preferred.height = dimension.height;
		dimension = groupSwitch.getPreferredSize();
		preferred.width+= dimension.width;
		if (dimension.height > preferred.height)
			preferred.height = dimension.height;
		preferred.width+= 16;
		preferred.height+= 8;
		return preferred;
		}
	/**
	 * In Swing, setSelected does not fire ActionEvents. So only a user click reaches this method,
	 * and setState updates don't loop back into setAllSelected.
	 */
	public void actionPerformed(ActionEvent src)
		{
		if (src.getSource() == groupSwitch)
			owner.setAllSelected(groupSwitch.isSelected());
		}
	public void updateUILocale()
		{
		groupSwitch.setText(NCaseUI.getTranslation("Search All"));
		groupSwitch.setToolTipText(NCaseUI.getTranslation("Search whole group"));
		label.setText(NCaseUI.getTranslation(title));
		}

	private void chooseLabelIcon()
		{	
		// Called after each collapse toggle so the icon matches the flag; revalidate schedules the
		// new layout.
		if (owner.collapsed)
			label.setIcon(NCaseUI.getIcon("closed.gif"));
		else
			label.setIcon(NCaseUI.getIcon("open.gif"));
		revalidate();
		}

	private void setState(int selectedState)
		{
		// Any state but ALL_SELECTED leaves the checkbox unticked, so a partly selected group
		// shows as unticked.
		switch(selectedState)
			{
			case ALL_SELECTED:
                groupSwitch.setSelected(true);
                break;
			default:
				groupSwitch.setSelected(false);
				break;
			}
		}
	public void mouseClicked(MouseEvent switchStates)
		{
		if (switchStates.getSource() == label)
			{
			// Only flips the flag and the icon; doLayout applies the change when the layout is
			// next validated.
			owner.collapsed = ! owner.collapsed;
			chooseLabelIcon();
			}
		else if (switchStates.getSource() == azOrderButton)
			{
			// orderReverse starts false, so the first click sorts descending and later clicks
			// alternate. The icon changes from sort.gif to the matching order icon.
			orderReverse = ! orderReverse;
			owner.sortSourcesByName(new DataSourceNameAlpheticalOrder(orderReverse));
			if(orderReverse) azOrderButton.setIcon(descendingIcon);
			else             azOrderButton.setIcon(ascendingIcon);
			}
		}
	public void mousePressed(MouseEvent switchStates) { }
	public void mouseReleased(MouseEvent switchStates) { }
	public void mouseEntered(MouseEvent switchStates) { }
	public void mouseExited(MouseEvent switchStates) { }
	}
}
