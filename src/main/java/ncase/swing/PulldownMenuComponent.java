package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.util.MenuGenerator;
import ncase.util.NCaseUI;

/**
 * A menu for controlling input from the mouse. an example:<br>
 *
 * PulldownMenuComponent pmc = new PulldownMenuComponent(new JTextField(), menu, enabled, menuIcons, 3);
 */
public class PulldownMenuComponent extends JComponent implements MouseListener, ActionListener,
    MenuGenerator{

    protected JComponent field;// The user entries
    protected transient JPopupMenu popupmenu;// The popup menu currently shown.
    protected MenuLauncher launcher;// The menu's pull down lanch button.
    protected String menu[];
    protected boolean enabled[];
    protected javax.swing.Icon icons[];
    protected int selection;
    protected Vector listeners;

/**
 * Creates the menu component.
 *
 * @param field The component showing the selection.
 * @param menu The menu entries.
 * @param sel The index of the initially selected entry.
 */
    public PulldownMenuComponent(JComponent field, String menu[], int sel) {
        this(field, menu, null, null, sel);
    }

/**
 * Creates the menu component.
 *
 * @param field The component showing the selection.
 * @param menu The menu entries.
 * @param enabled The enabled state of each entry.
 * @param sel The index of the initially selected entry.
 */
    public PulldownMenuComponent(JComponent field, String menu[], boolean enabled[], int sel) {
        this(field, menu, enabled, null, sel);
    }

    public PulldownMenuComponent(JComponent field, String menu[], boolean enabled[], javax.swing.Icon ico[], int sel) {
        this.menu = menu;
        this.field = field;
        this.enabled = enabled;
        this.icons = ico;
        setLayout(null);
        // menu[sel] must exist, and the text field is read-only so the value can only be changed
        // from the menu.
        if (field instanceof JTextField) {
            ((JTextField)field).setText(menu[sel]);
            ((JTextField)field).setEditable(false);
        }
        field.addMouseListener(this);
        add(field);
        selection = sel;

        if (field instanceof JTextField) {
            launcher = new MenuLauncher();
        } else {
            launcher = new MenuLauncher(false);
        }

        launcher.addMouseListener(this);
        // The launcher is added at index 0 so that it is drawn above the field it overlaps.
        add(launcher, 0);
        listeners = new Vector();
    }

/**
 * Sets the background icon of the launcher button.
 */
    public void setTargetBgIcon(javax.swing.Icon backgroundIcon, int xoffset, int yoffset) {
        launcher.setTargetBgIcon(backgroundIcon, xoffset, yoffset);
    }

/**
 * Hides the popup menu.
 */
    public void collapseMenu() {
        if (popupmenu != null) {
            popupmenu.setVisible(false);
            popupmenu = null;
        }
    }

/**
 * Allows for listening specific action on pressing the pulldown menu.
 */
    public void addSelectionListener(ListSelectionListener li) {
        if (listeners.contains(li) == false) {
            listeners.addElement(li);
        }
    }

    public void setSelectedIndex(int ind) {
        if (field instanceof JTextField) {
            ((JTextField)field).setText(menu[ind]);
        }
        selection = ind; 
    }

    public void setText(String s) {
        if (field instanceof JTextField) {
            ((JTextField)field).setText(s);
        }
        else if (field instanceof JLabel) {
            ((JLabel)field).setText(s);
        }
    }

/**
 * Returns the current selection.
 */
    public int getSelection() {
        return selection;
    }

    public void setEnabled(boolean b) {
        field.setEnabled(b);
    }

    public void setEditable(boolean b) {
        // Hiding the launcher also stops mousePressed from opening the menu.
        launcher.setVisible(b);
    }

/**
 * Sets a menu entry with a given index with a name and icon.
 */
    public void setMenuOption(int ind, String menuEntry, javax.swing.Icon ico) {
        menu[ind] = menuEntry;
        // An icon array is created when the component was created without one.
        if (icons == null) {
            icons = new javax.swing.Icon[menu.length];
        }
        icons[ind] = ico;
    }

/**
 * Called whenever the cell component has been sized.
 */
    public void doLayout() {
        Dimension sz = getSize();
        Insets insets = field.getInsets();
        int h = sz.height-(insets.top+insets.bottom);
        if (field instanceof JTextField) {
            field.setBounds(0,0,sz.width,sz.height);
            // The launcher is a square as high as the field's inner height, placed inside the
            // right inset of a text field; other fields are shifted right to make room for it on
            // the left.
            launcher.setBounds(sz.width-h-insets.right, insets.top, h,h);
        } else {
            field.setBounds(h,0,sz.width-h,sz.height);
            launcher.setBounds(0, insets.top, h,h);
        }
    }

    public void mousePressed(java.awt.event.MouseEvent me) {
        if (launcher.isVisible() == false) {
            return;
        }
        Insets insets = field.getInsets();
        // A new menu is built on every press, so changes to entries, icons or enabled flags appear
        // the next time it opens.
        popupmenu = makeMenu();
        popupmenu.show(field, insets.left, insets.top);
    }

    public void mouseClicked(java.awt.event.MouseEvent me) {}

    public void mouseReleased(java.awt.event.MouseEvent me) {}

    public void mouseEntered(java.awt.event.MouseEvent me) {}

    public void mouseExited(java.awt.event.MouseEvent me) {}

/**
 * Builds the popup menu from the menu entries.
 */
    private JPopupMenu makeMenu() {
        Color bgColor = field.getBackground();
        Color fgColor = field.getForeground();
        JPopupMenu menuFactory = new JPopupMenu();
        menuFactory.setBackground(bgColor);
        JMenuItem mi;
        for (int i=0;i<menu.length;i++) {
            if (icons != null) {
                mi = new JMenuItem(NCaseUI.getTranslation(menu[i]), icons[i]);
            } else {
                mi = new JMenuItem(NCaseUI.getTranslation(menu[i]));
            }
            // The action command keeps the untranslated entry so actionPerformed can match it
            // against menu.
            mi.setActionCommand(menu[i]);
            mi.addActionListener(this);
            mi.setBackground(bgColor);
            mi.setForeground(fgColor);
            if (enabled != null) {
                mi.setEnabled(enabled[i]);
                if (icons != null) {
                    // The enabled icon is also used as the disabled icon, so disabled entries keep
                    // their icon.
                    mi.setDisabledIcon(icons[i]);
                }
            }
            menuFactory.add(mi);
        }
        return menuFactory;
    }

/**
 * Called when the user presses down on a menu option. Shows the chosen entry, updates the
 * selection and notifies the selection listeners.
 */
    public void actionPerformed(ActionEvent ae) {
        String action = ae.getActionCommand();
        if (field instanceof JTextField) {
            ((JTextField)field).setText(action);
        }
        // With duplicate entries the first match is selected; when nothing matches, the previous
        // selection stays.
        for (int i=0;i<menu.length;i++) {
            if (action.equals(menu[i])) {
                selection = i;
                break;
            }
        }
        try {
            // Listener exceptions are also swallowed and stop the remaining listeners from being
            // notified.
            ListSelectionEvent lse = new ListSelectionEvent(this, selection, selection, false);
            // Notifies listeners until running past the end of the list ends the loop.
            for (int i=0;;i++) {
                ((ListSelectionListener)listeners.elementAt(i)).valueChanged(lse);
            }
        } catch (Exception e) { }
    }
}
