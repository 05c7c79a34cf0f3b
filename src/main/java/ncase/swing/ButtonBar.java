package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * A bar of <code>BarButton</code>s, kept in named groups, for a <code>ButtonBarContainer</code>.
 * A button is found by its command: "zoom" finds the button whose command is "zoom" or starts
 * with "zoom=", and "dshow=cancel" finds only that command.
 */
public class ButtonBar
  extends JPanel
  implements ActionListener
{
  /** Icon sizes of the large (default), medium and small buttons. */
  public final static int LARGE_ICON  = 32;
  public final static int MEDIUM_ICON = 24;
  public final static int SMALL_ICON  = 16;
  
  /**
   * Room for the grip at the left end, added to the leading space only while handles are enabled.
   */
  private final static int HANDLE_WIDTH  = 8;
  /**
   * Pixels between two neighbouring buttons of different groups.
   */
  private final static int GROUP_GAP     = 8;
  /**
   * Content height while the bar is hidden; the insets are added on top.
   */
  private final static int HIDDEN_HEIGHT = 6;
  
  /** The listener given at construction; subclasses pass it on to their buttons. */
  protected ActionListener listener;
  
  /**
   * Read by every BarButton through sized and fitToBar, so a change needs fitToBar on each button.
   */
  private int iconSize = LARGE_ICON;
  private int alignment = FlowLayout.CENTER;
  private int leftMargin = 2;
  private boolean handlesEnabled = true;
  /** Names of the groups in which one button at a time is pressed. */
  private Hashtable exclusiveGroups = new Hashtable();
  
  private boolean autoHide, autoHideSlowly, hidden;
  private Timer hideTimer;
  private MouseAdapter hideWatcher;
  
  /**
   * Constructor for <code>ButtonBar</code>.
   */
  public ButtonBar()
  {
    this(null);
  }
  
  /**
   * Constructor for <code>ButtonBar</code>.
   */
  public ButtonBar(ActionListener listener)
  {
    super();
    // doLayout alone places the children, one after another with a gap between groups.
    setLayout(null);
    this.listener = listener;
    setBorder(BorderFactory.createEtchedBorder());
    
    // Added to the bar and, through addImpl, to every child, since the child under the mouse takes
    // the events the bar would get.
    hideWatcher = new MouseAdapter()
    {
      public void mouseEntered(MouseEvent event)
      {
        // hideTimer is made before any listener is added, so it is set when events arrive.
        hideTimer.stop();
        setHidden(false);
      }
      
      public void mouseExited(MouseEvent event)
      {
        if(autoHide)
        {
          // 2000 ms for a slow bar, 300 ms otherwise; restart drops a hide already pending.
          hideTimer.setInitialDelay(autoHideSlowly ? 2000 : 300);
          hideTimer.restart();
        }
      }
    };
    // Leaving the bar for one of its own children also fires mouseExited. The check at firing time
    // finds the pointer still over the bar and keeps it shown.
    hideTimer = new Timer(300, new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        // An open menu of one of the buttons keeps the bar shown.
        if(autoHide && !isPointerOver() && MenuSelectionManager.defaultManager().getSelectedPath().length == 0)
          setHidden(true);
      }
    });
    // One shot: each exit tries to hide once.
    hideTimer.setRepeats(false);
    addMouseListener(hideWatcher);
  }
  
  /**
   * Add a button to the end of the bar, in the given group.
   */
  public void addButton(BarButton button, String group)
  {
    addButton(button, group, null, -1);
  }
  
  /**
   * Add a button at the given index of the bar's components.
   */
  public void addButton(BarButton button, String group, int index)
  {
    addButton(button, group, null, index);
  }
  
  /**
   * Add a button with a pull-down menu beside it.
   */
  public void addButton(BarButton button, String group, JMenu menu)
  {
    addButton(button, group, menu, -1);
  }
  
  private void addButton(BarButton button, String group, JMenu menu, int index)
  {
    // The group is set before the button is added, so layout gaps it from its neighbours at once.
    button.group = group;
    // A button joining a group made exclusive earlier becomes exclusive too.
    if(exclusiveGroups.containsKey(group))
      button.setExclusive(true);
    add(button, index);
    if(menu != null)
      setButtonMenu(button, menu);
  }
  
  /**
   * Return the button for a command, or null.
   */
  public BarButton getButton(String command)
  {
    Component c;
    
    // The first match in component order wins; "zoom" also matches "zoom=in".
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = getComponent(i);
      if(c instanceof BarButton && ((BarButton)c).matches(command))
        return (BarButton)c;
    }
    
    return null;
  }
  
  public boolean hasButton(String command)
  {
    return getButton(command) != null;
  }
  
  /**
   * Remove a button and its pull-down.
   */
  public void removeButton(String command)
  {
    BarButton button = getButton(command);
    
    if(button == null) return;
    // The pull-down is a child of its own, so it is removed along with its button.
    if(button.pullDown != null)
      remove(button.pullDown);
    remove(button);
    revalidate();
    repaint();
  }
  
  /**
   * Return the bounds of a button within the bar, or null.
   */
  public Rectangle getButtonBounds(String command)
  {
    BarButton button = getButton(command);
    
    return button == null ? null : button.getBounds();
  }
  
  public boolean getButtonPressed(String command)
  {
    BarButton button = getButton(command);
    
    return button != null && button.isSelected();
  }
  
  public void setButtonPressed(String command, boolean pressed)
  {
    BarButton button = getButton(command);
    
    if(button != null)
      button.setPressed(pressed);
  }
  
  public void setButtonEnabled(String command, boolean enabled)
  {
    BarButton button = getButton(command);
    
    if(button != null)
      button.setEnabled(enabled);
  }
  
  public void setButtonGroupEnabled(String group, boolean enabled)
  {
    Component c;
    
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = getComponent(i);
      if(c instanceof BarButton && group.equals(((BarButton)c).group))
        c.setEnabled(enabled);
    }
  }
  
  /**
   * Enable or disable every button and its pull-down menu.
   */
  public void setButtonsEnabled(boolean enabled)
  {
    setButtonsEnabled(enabled, enabled);
  }
  
  /**
   * Enable or disable every button; the pull-down menus are enabled only when both are true.
   */
  public void setButtonsEnabled(boolean enabled, boolean menusEnabled)
  {
    Component c;
    
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = getComponent(i);
      if(c instanceof BarButton)
      {
        c.setEnabled(enabled);
        if(((BarButton)c).pullDown != null)
          ((BarButton)c).pullDown.setEnabled(enabled && menusEnabled);
      }
    }
  }
  
  /**
   * Make a group exclusive: pressing one of its buttons releases the others.
   */
  public void setExclusiveGroup(String group, String selected)
  {
    Component c;
    
    // Marked first, so buttons added to the group later become exclusive in addButton.
    exclusiveGroups.put(group, Boolean.TRUE);
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = getComponent(i);
      if(c instanceof BarButton && group.equals(((BarButton)c).group))
        ((BarButton)c).setExclusive(true);
    }
    // A null or unknown command leaves every button as it is.
    setExclusiveSelection(selected);
  }
  
  /**
   * Press the button for a command and release the others of its group.
   */
  public void setExclusiveSelection(String command)
  {
    BarButton button = getButton(command);
    
    if(button != null)
    {
      releaseGroup(button);
      button.setSelected(true);
    }
  }
  
  private void releaseGroup(BarButton pressed)
  {
    Component c;
    
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = getComponent(i);
      // A button with no group releases nothing.
      if(c instanceof BarButton && c != pressed && pressed.group != null && pressed.group.equals(((BarButton)c).group))
        ((BarButton)c).setSelected(false);
    }
  }
  
  /**
   * Change the command a button sends.
   */
  public void setButtonAction(String command, String newCommand)
  {
    BarButton button = getButton(command);
    
    if(button != null)
      button.setActionCommand(newCommand);
  }
  
  /**
   * Change the command a button sends and its rollover icon.
   */
  public void setButtonAction(String command, String newCommand, ImageIcon rollover)
  {
    BarButton button = getButton(command);
    
    if(button != null)
    {
      button.setActionCommand(newCommand);
      // The rollover icon is wrapped to the bar's current icon size.
      button.setRolloverIcon(button.sized(rollover));
    }
  }
  
  /**
   * Set the icon (a file name in the icon cache) shown while a button is pressed.
   */
  public void setPressedIcon(String command, String iconName)
  {
    BarButton button = getButton(command);
    
    if(button != null)
      button.setSelectedIcon(button.sized(NCaseUI.getIcon(iconName)));
  }
  
  /**
   * Give a button a new pull-down menu.
   */
  public void setButtonMenu(String command, JMenu menu)
  {
    BarButton button = getButton(command);
    
    if(button != null)
      setButtonMenu(button, menu);
  }
  
  /**
   * Give a button a new pull-down menu; a follower takes the command and icon of the item chosen.
   */
  public void setButtonMenu(String command, JMenu menu, boolean follower)
  {
    BarButton button = getButton(command);
    
    if(button != null)
    {
      button.setMenuFollower(follower);
      setButtonMenu(button, menu);
    }
  }
  
  private void setButtonMenu(BarButton button, JMenu menu)
  {
    if(button.pullDown == null)
    {
      // The arrow is not a BarButton, so placed right after its button it sits beside it with no
      // group gap.
      button.pullDown = new PullDownButton(button, menu);
      button.pullDown.setEnabled(button.isEnabled());
      for(int i = 0; i < getComponentCount(); i++)
        if(getComponent(i) == button)
          add(button.pullDown, i + 1);
      revalidate();
    }
    else
      button.pullDown.setMenu(menu);
    // The bar hears every item, so that the chosen one can press or change its button.
    listenToItems(menu);
  }
  
  private void listenToItems(JMenu menu)
  {
    Component c;
    
    for(int i = 0; i < menu.getMenuComponentCount(); i++)
    {
      c = menu.getMenuComponent(i);
      // Submenus are walked too, so items at any depth reach the bar.
      if(c instanceof JMenu)
        listenToItems((JMenu)c);
      else if(c instanceof JMenuItem)
        ensureItemHasListener((JMenuItem)c, this);
    }
  }
  
  /**
   * Set the listener told "makemenu" before a button's menu is shown, so it may rebuild it.
   */
  public void setButtonMenuListener(String command, ActionListener menuListener)
  {
    BarButton button = getButton(command);
    
    if(button != null && button.pullDown != null)
      button.pullDown.menuListener = menuListener;
  }
  
  /**
   * Return the pull-down whose menu holds an item, or null.
   */
  public PullDownButton getMenuOwner(JMenuItem item)
  {
    Component c;
    
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = getComponent(i);
      if(c instanceof PullDownButton && holds(((PullDownButton)c).getMenu(), item))
        return (PullDownButton)c;
    }
    
    return null;
  }
  
  private static boolean holds(JMenu menu, JMenuItem item)
  {
    Component c;
    
    for(int i = 0; i < menu.getMenuComponentCount(); i++)
    {
      c = menu.getMenuComponent(i);
      if(c == item || (c instanceof JMenu && holds((JMenu)c, item)))
        return true;
    }
    
    return false;
  }
  
  /**
   * Add a listener to a menu item unless it has it already.
   */
  public void ensureItemHasListener(JMenuItem item, ActionListener l)
  {
    ActionListener[] all = item.getActionListeners();
    
    // A null listener adds nothing. The duplicate check lets setButtonMenu run again on the same
    // items without doubling events.
    if(l == null) return;
    for(int i = 0; i < all.length; i++)
      if(all[i] == l) return;
    item.addActionListener(l);
  }
  
  // Look of the bar.
  // ----------------------------------------------------
  
  public void selectSmallButtons(boolean small)
  {
    // false returns to the large size. This and selectMediumButtons share one size, so the last
    // call wins.
    setIconSize(small ? SMALL_ICON : LARGE_ICON);
  }
  
  public void selectMediumButtons(boolean medium)
  {
    setIconSize(medium ? MEDIUM_ICON : LARGE_ICON);
  }
  
  private void setIconSize(int size)
  {
    Component c;
    
    iconSize = size;
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = getComponent(i);
      if(c instanceof BarButton)
        ((BarButton)c).fitToBar();
    }
    revalidate();
  }
  
  /**
   * Alignment of the children when the bar is wider than they need: FlowLayout.LEFT, CENTER or
   * RIGHT.
   */
  public void setButtonAlignment(int alignment)
  {
    this.alignment = alignment;
    revalidate();
  }
  
  public void setLeftMargin(int margin)
  {
    leftMargin = margin;
    revalidate();
  }
  
  /**
   * Show or hide the grip drawn at the left end of the bar.
   */
  public void setHandlesEnabled(boolean enabled)
  {
    handlesEnabled = enabled;
    revalidate();
    repaint();
  }
  
  /**
   * Translate the tool tips (and texts) of the buttons again.
   */
  public void updateUILocale()
  {
    Component c;
    
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = getComponent(i);
      // fitToBar also reads the translation of each label again.
      if(c instanceof BarButton)
        ((BarButton)c).fitToBar();
    }
    revalidate();
  }
  
  // Auto hide.
  // ----------------------------------------------------
  
  /**
   * The listener hears "PreferredSize" whenever the bar hides or shows itself.
   */
  public void addAutoHideListener(PropertyChangeListener l)
  {
    addPropertyChangeListener("PreferredSize", l);
  }
  
  /**
   * An auto-hiding bar shrinks to a strip when the mouse leaves it and opens when it comes back.
   */
  public void setAutoHide(boolean autoHide)
  {
    this.autoHide = autoHide;
    // Turning auto hide off drops a pending hide and shows the bar at once.
    if(!autoHide)
    {
      hideTimer.stop();
      setHidden(false);
    }
  }
  
  /**
   * A slow bar waits two seconds, not a third of one, before it hides.
   */
  public void setAutoHideSlowly(boolean slowly)
  {
    autoHideSlowly = slowly;
  }
  
  private void setHidden(boolean hide)
  {
    Dimension old;
    
    // No change fires no event.
    if(hidden == hide) return;
    // Taken before hidden flips, since getPreferredSize depends on it.
    old = getPreferredSize();
    hidden = hide;
    revalidate();
    repaint();
    firePropertyChange("PreferredSize", old, getPreferredSize());
  }
  
  private boolean isPointerOver()
  {
    try
    {
      Point p = MouseInfo.getPointerInfo().getLocation();
      SwingUtilities.convertPointFromScreen(p, this);
      return contains(p);
    } catch(Exception e) {}
    
    // Any failure reading the pointer counts as not over, so the bar may hide.
    return false;
  }
  
  /**
   * Stop the hide timer and drop the children.
   */
  public void dispose()
  {
    hideTimer.stop();
    removeAll();
  }
  
  // ActionListener methods.
  // ----------------------------------------------------
  
  /**
   * Presses a clicked button of an exclusive group, and the button of a chosen menu item; a
   * follower takes the item's command and icon. Items marked "non-modal" change nothing.
   */
  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    BarButton button = null;
    PullDownButton owner;
    JMenuItem item;
    
    if(source instanceof BarButton)
      button = (BarButton)source;
    else if(source instanceof JMenuItem)
    {
      item = (JMenuItem)source;
      owner = getMenuOwner(item);
      // Items of menus not on this bar, and items marked "non-modal", leave every button as it is.
      if(owner == null || Boolean.TRUE.equals(item.getClientProperty("non-modal")))
        return;
      button = owner.getParentButton();
      if(button.followsIcon())
      {
        // The button sends the item's command from now on; matches still finds it by the command
        // it was made with.
        button.setActionCommand(event.getActionCommand());
        // An icon that did not load stays out, as in the constructor.
        if(item.getIcon() != null && item.getIcon().getIconWidth() > 0)
        {
          button.setIcon(button.sized(item.getIcon()));
          button.setRolloverIcon(button.getIcon());
          button.setSelectedIcon(button.getIcon());
        }
      }
    }
    // Only a button still on this bar and in an exclusive group is pressed, looked up by its
    // current command.
    if(button != null && button.getParent() == this && button.group != null && exclusiveGroups.containsKey(button.group))
      setExclusiveSelection(button.getActionCommand());
  }
  
  // JComponent methods.
  // ----------------------------------------------------
  
  protected void addImpl(Component c, Object constraints, int index)
  {
    super.addImpl(c, constraints, index);
    // Every child hears the mouse too, so entering any child stops the hide timer.
    c.addMouseListener(hideWatcher);
  }
  
  public void remove(int index)
  {
    // Container.remove(Component) also ends here, so the watcher is dropped whichever way a child
    // leaves.
    getComponent(index).removeMouseListener(hideWatcher);
    super.remove(index);
  }
  
  private int getLeading()
  {
    // For example, a margin of 2 plus the grip's 8 gives 10 pixels before the first child.
    return leftMargin + (handlesEnabled ? HANDLE_WIDTH : 0);
  }
  
  /**
   * Width of the children with the gaps between groups, and height of the tallest.
   */
  private Dimension getContentSize()
  {
    Dimension result = new Dimension(), p;
    Component c;
    String group = null;
    
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = getComponent(i);
      // Invisible children take no room and do not end a group.
      if(!c.isVisible()) continue;
      if(c instanceof BarButton)
      {
        // Only BarButtons can start a new group. A named group followed by a null one is still
        // gapped.
        if(group != null && !group.equals(((BarButton)c).group))
          result.width += GROUP_GAP;
        group = ((BarButton)c).group;
      }
      p = c.getPreferredSize();
      // One pixel follows every child. With three children 32 wide and the third in a new group:
      // 33+33+8+33 = 107.
      result.width += p.width + 1;
      result.height = Math.max(result.height, p.height);
    }
    
    return result;
  }
  
  public Dimension getPreferredSize()
  {
    Insets in = getInsets();
    Dimension content = getContentSize();
    
    // A hidden bar keeps its full width and shrinks only in height.
    if(hidden)
      content.height = HIDDEN_HEIGHT;
    
    return new Dimension(in.left + getLeading() + content.width + in.right, in.top + content.height + in.bottom);
  }
  
  public void doLayout()
  {
    Insets in = getInsets();
    Dimension size = getSize(), content = getContentSize(), p;
    Component c;
    String group = null;
    int x, h, free;
    
    x = in.left + getLeading();
    h = size.height - in.top - in.bottom;
    // For example, width 200, insets 2 and leading 10 give x = 12. Content of 107 leaves free =
    // 200-2-12-107 = 79, and CENTER adds 39.
    free = size.width - in.right - x - content.width;
    // With no free room the children start at the left, and those past the right edge are cut off.
    if(free > 0 && alignment == FlowLayout.CENTER) x += free/2;
    else if(free > 0 && alignment == FlowLayout.RIGHT) x += free;
    
    for(int i = 0; i < getComponentCount(); i++)
    {
      c = getComponent(i);
      // A hidden bar keeps its children but gives them no room.
      if(hidden)
      {
        c.setBounds(0, 0, 0, 0);
        continue;
      }
      if(!c.isVisible()) continue;
      if(c instanceof BarButton)
      {
        if(group != null && !group.equals(((BarButton)c).group))
          x += GROUP_GAP;
        group = ((BarButton)c).group;
      }
      p = c.getPreferredSize();
      // Children are centred vertically, and their height is never more than the inner height nor
      // negative.
      c.setBounds(x, in.top + Math.max(0, (h - p.height)/2), p.width, Math.min(p.height, Math.max(h, 0)));
      // laid out again, the bar lays out its fields too (a search field that became a history list)
      c.doLayout();
      x += p.width + 1;
    }
  }
  
  protected void paintComponent(Graphics g)
  {
    Insets in = getInsets();
    int x, h;
    
    super.paintComponent(g);
    if(!handlesEnabled) return;
    // The grip: two columns of dots at the left end.
    x = in.left + leftMargin;
    h = getHeight() - in.bottom;
    // Dots every 3 pixels, from 2 below the top inset to 2 above the bottom.
    for(int y = in.top + 2; y < h - 2; y += 3)
    {
      g.setColor(Color.white);
      g.fillRect(x + 1, y, 1, 1);
      g.fillRect(x + 4, y, 1, 1);
      g.setColor(Color.gray);
      g.fillRect(x + 2, y + 1, 1, 1);
      g.fillRect(x + 5, y + 1, 1, 1);
    }
  }
  
  // Nested classes.
  // ----------------------------------------------------
  
  /**
   * A button of a <code>ButtonBar</code>: an icon from the icon cache (its name without ".gif"),
   * the label as its tool tip, or as its text when the icon is missing. It stays pressed while
   * setPressed(true) holds.
   */
  public static class BarButton
    extends JButton
  {
    private final static Border PRESSED = BorderFactory.createLoweredBevelBorder();
    private final static Border RAISED  = BorderFactory.createRaisedBevelBorder();
    
    private final ButtonBar bar;
    private final String label, command;
    private final boolean hasIcon;
    private String group;
    private boolean exclusive, follower;
    private PullDownButton pullDown;
    
    public BarButton(ButtonBar bar, String label, String icon, String command, ActionListener l, boolean enabled)
    {
      this(bar, label, icon, command, l, enabled, null);
    }
    
    /**
     * @param pressedIcon name of the icon shown while pressed; null or "" for the button's icon.
     */
    public BarButton(ButtonBar bar, String label, String icon, String command, ActionListener l, boolean enabled, String pressedIcon)
    {
      super();
      // Icon names are given without ".gif".
      ImageIcon image = NCaseUI.getIcon(icon + ".gif");
      
      this.bar = bar;
      this.label = label;
      this.command = command;
      // An icon that did not load reports no width; the button then shows its label as text.
      hasIcon = image != null && image.getIconWidth() > 0;
      if(hasIcon)
        setIcon(new Thumbnail(image));
      if(pressedIcon != null && pressedIcon.length() > 0)
        setSelectedIcon(new Thumbnail(NCaseUI.getIcon(pressedIcon + ".gif")));
      setActionCommand(command);
      setEnabled(enabled);
      setContentAreaFilled(false);
      setRolloverEnabled(true);
      setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      setVerticalTextPosition(BOTTOM);
      setHorizontalTextPosition(CENTER);
      if(l != null)
        addActionListener(l);
      // Listeners are told last added first, so the bar updates its groups before the others act.
      if(l != bar && bar != null)
        addActionListener(bar);
      fitToBar();
    }
    
    /**
     * True for the command the button was made with or sends now, or one of the form "name=...".
     */
    boolean matches(String name)
    {
      if(name == null) return false;
      // A trailing "=" is dropped, so "zoom=" matches like "zoom".
      if(name.endsWith("=")) name = name.substring(0, name.length() - 1);
      // Both commands are tried, so a follower is still found by its first command after taking an
      // item's.
      return isCommand(command, name) || isCommand(getActionCommand(), name);
    }
    
    private static boolean isCommand(String command, String name)
    {
      return command != null && (command.equals(name) || command.startsWith(name + "="));
    }
    
    Icon sized(Icon icon)
    {
      Thumbnail t = new Thumbnail(icon);
      // Without a bar the large size is used.
      int size = bar == null ? LARGE_ICON : bar.iconSize;
      
      t.setPreferredSize(new Dimension(size, size));
      return t;
    }
    
    /**
     * Fit the icons to the bar's button size and translate the label.
     */
    void fitToBar()
    {
      int size = bar == null ? LARGE_ICON : bar.iconSize;
      Icon[] icons = { getIcon(), getRolloverIcon(), getSelectedIcon(), getRolloverSelectedIcon() };
      String text = NCaseUI.getTranslation(label);
      
      for(int i = 0; i < icons.length; i++)
        if(icons[i] instanceof Thumbnail)
          ((Thumbnail)icons[i]).setPreferredSize(new Dimension(size, size));
      setToolTipText(text);
      setText(hasIcon ? null : text);
    }
    
    /**
     * Press or release the button; pressing an exclusive one releases the rest of its group.
     */
    public void setPressed(boolean pressed)
    {
      // The others are released before this one is pressed.
      if(pressed && exclusive && bar != null)
        bar.releaseGroup(this);
      setSelected(pressed);
      repaint();
    }
    
    public void setExclusive(boolean exclusive)
    {
      this.exclusive = exclusive;
    }
    
    /**
     * A menu follower takes the command and icon of the item last chosen from its menu.
     */
    public void setMenuFollower(boolean follower)
    {
      this.follower = follower;
    }
    
    public boolean followsIcon()
    {
      return follower;
    }
    
    public PullDownButton getPullDownButton()
    {
      return pullDown;
    }
    
    public void setEnabled(boolean enabled)
    {
      super.setEnabled(enabled);
      if(pullDown != null)
        pullDown.setEnabled(enabled);
    }
    
    protected void paintBorder(Graphics g)
    {
      ButtonModel m = getModel();
      
      // Lowered while selected or held down, raised on rollover when enabled, otherwise no border.
      if(isSelected() || (m.isArmed() && m.isPressed()))
        PRESSED.paintBorder(this, g, 0, 0, getWidth(), getHeight());
      else if(m.isRollover() && isEnabled())
        RAISED.paintBorder(this, g, 0, 0, getWidth(), getHeight());
    }
    
    protected void paintComponent(Graphics g)
    {
      if(isSelected())
      {
        // Falls back to the given colour when the UI sets none.
        g.setColor(NCaseUI.getColor("ButtonBar.pressed", new Color(0xd0d8e8)));
        g.fillRect(0, 0, getWidth(), getHeight());
      }
      super.paintComponent(g);
    }
  }
  
  /**
   * The arrow beside a <code>BarButton</code> that shows its menu.
   */
  public static class PullDownButton
    extends JButton
    implements ActionListener
  {
    private final BarButton parentButton;
    private JMenu menu;
    private ActionListener menuListener;
    
    public PullDownButton(BarButton parentButton, JMenu menu)
    {
      super(new PullDownMenuIcon());
      this.parentButton = parentButton;
      this.menu = menu;
      setDisabledIcon(new PullDownMenuIcon(true));
      setContentAreaFilled(false);
      setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
      addActionListener(this);
    }
    
    public BarButton getParentButton()
    {
      return parentButton;
    }
    
    public JMenu getMenu()
    {
      return menu;
    }
    
    public void setMenu(JMenu menu)
    {
      this.menu = menu;
    }
    
    /**
     * Tell the menu listener "makemenu", then show the menu below the button.
     */
    public void actionPerformed(ActionEvent event)
    {
      // The listener is told before the menu shows, so it may rebuild the items first.
      if(menuListener != null)
        menuListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "makemenu"));
      // The menu opens below the parent button at its left edge, not below the arrow.
      menu.getPopupMenu().show(parentButton, 0, parentButton.getHeight());
    }
  }
}
