/*
 * Builds a Swing menu bar in which every menu and item is created and later found through a string
 * key: top-level menus get "M0", "M1", … and all items and sub menus share a second sequence "I0",
 * "I1", …. Callers add a menu first, then pass its returned key as the parent ID to addMenuItem or
 * addMenuSeparator; a sub menu's key can itself be used as a parent. Each created component keeps
 * its untranslated name in the "english" client property, so updateUILocale can relabel everything
 * through NCaseUI after a locale change. Action events from text and radio items and item events
 * from check items are mapped back to their key by getMenuItemID and forwarded to every registered
 * TheMenuBarListener.
 */
package ncase.query;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class TheMenuBar extends JMenuBar implements ActionListener, ItemListener, LocaleListener
{
	/**
	 * Item kinds accepted by addMenuItem's _menuType; any other value makes it return "N/A"
	 * without creating anything.
	 */
	public static final int TXT_MENU = 0;
	public static final int RADIO_MENU = 1;
	public static final int CHECK_MENU = 2;
	/**
	 * SUB_MENU creates a nested JMenu whose returned "I" key can itself be passed as a parent ID
	 * to addMenuItem and addMenuSeparator.
	 */
	public static final int SUB_MENU = 3;

	/**
	 * Next free numeric suffixes for "M" and "I" keys; they advance only when a component is
	 * actually added and nothing is ever removed, so each count equals its map's size, which
	 * getMenuItemID relies on.
	 */
	private int menuCount = 0;
	private int itemCount = 0;

	// menuList < K: string, V: JMenu>
	private HashMap menuList = null;
	/**
	 * itemList < K: "I"+n, V: JMenuItem, JRadioButtonMenuItem, JCheckBoxMenuItem or nested JMenu
	 * >; all four kinds share one counter.
	 */
	private HashMap itemList = null;

	// listeners
	private Vector listeners = null;

	/**
	 * The listener Vector is not created here; it stays null until the first addMenuBarListener
	 * call, and fireMenuSelectedEvent checks for that.
	 */
	public TheMenuBar()
	{
		menuList = new HashMap();
		itemList = new HashMap();
	}

	/** gets the key value of given menu bar item */
	private String getMenuItemID(Object _item)
	{
		String key = null;

		// getting menu M0...Mn
		int size = this.menuList.size();
		// Probes keys M0 to M(size-1) in turn, so top-level menus are searched before items.
		for (int index = 0; index < size; index++)
		{
			key = "M" + index;
			Object menu = this.menuList.get(key);

			if (menu != null && menu.equals(_item))
				return key;
		}

		// getting item I0...In
		size = this.itemList.size();
		// Same scan over I0 upward; for example the third item added anywhere in the bar is found
		// as "I2".
		for (int index = 0; index < size; index++)
		{
			key = "I" + index;
			Object item = this.itemList.get(key);

			if (item != null && item.equals(_item))
				return key;
		}

		// A null result tells actionPerformed and itemStateChanged to drop the event.
		return null;
	}

	private void fireMenuSelectedEvent(String _key, String _menuText,
			String _menuType, Object _source, String _command)
	{
		// Without any registered listener the event is dropped.
		if (listeners != null)
		{
			int size = listeners.size();
			// Listeners are called synchronously in the order they were added; one added twice is
			// called twice.
			for (int i = 0; i < size; i++)
			{
				TheMenuBarListener tmbl = (TheMenuBarListener) listeners.get(i);
				tmbl.menuSelected(_key, // id 
						_menuText, // text
						_menuType, // type
						_source, // source
						_command); // command
			}
		}
	}

	/**
	 * Adds a menu (type: JMenu) with specified name and returns the string for locating the menu.
	 * @return Returns the identity of given menu. Returns N/A if the name of menu is empty string or null.
	 */
	public String addMenu(String _name, boolean _enabled)
	{
		// -1 lies outside VK_0..VK_Z, so no mnemonic is set.
		return this.addMenu(_name, -1, _enabled);
	}

	/**
	 * Adds a menu (type: JMenu) with specified name and mnemonic, and returns the string for locating the menu.
	 * @param _mnemonic only KeyEvent.VK_0 to KeyEvent.VK_Z is applied.
	 * @return Returns the identity of given menu. Returns N/A if the name of menu is empty string or null.
	 */
	public String addMenu(String _name, int _mnemonic, boolean _enabled)
	{
		// A null or empty name returns "N/A" and consumes no key.
		if (_name != null && _name.length() > 0)
		{
			JMenu menu = new JMenu(getTranslation(_name));

			// A mnemonic is applied only for key codes from VK_0 to VK_Z; KeyEvent.VK_F sets one,
			// -1 leaves none.
			if (_mnemonic >= KeyEvent.VK_0 && _mnemonic <= KeyEvent.VK_Z)
				menu.setMnemonic(_mnemonic);
			menu.setEnabled(_enabled);

			// The first successful call returns "M0", the next "M1"; this key is the parent ID
			// later given to addMenuItem.
			String key = "M" + menuCount;
			menuList.put(key, menu);
			add(menu);
			menuCount++;
			// The untranslated name is kept on the component so updateUILocale can translate it
			// again after a locale change.
			menu.putClientProperty("english", _name);
			return key;
		}

		return "N/A";
	}

	/**
	 * Adds a menu item (type: JMenuItem) to existing JMenu.
	 */
	public String addMenuItem(String _name, boolean _enabled, String _menuID)
	{
		// -1 for mnemonic and accelerator means neither is set.
		return this.addMenuItem(TXT_MENU, _name, -1, -1, null, _enabled, false, _menuID);
	}

	/**
	 * Adds a menu item (type: JMenuItem) to existing JMenu.
	 */
	public String addMenuItem(String _name, int _mnemonic, int _accelerator,
			ImageIcon _icon, boolean _enabled, String _menuID)
	{
		return this.addMenuItem(TXT_MENU, _name, _mnemonic, _accelerator, _icon, _enabled, false, _menuID);
	}

	public String addMenuItem(int _menuType, String _name, int _mnemonic,
			int _accelerator, boolean _enabled, boolean _selected,
			String _menuID)
	{
		return this.addMenuItem(_menuType, _name, _mnemonic, _accelerator,
				null, _enabled, _selected, _menuID);
	}

	public String addMenuItem(int _menuType, String _name, ImageIcon _icon,
			boolean _enabled, boolean _selected, String _menuID)
	{
		return this.addMenuItem(_menuType, _name, -1, -1, _icon, _enabled,
				_selected, _menuID);
	}

	/** Uses "menuID=name" (or the name alone) as the action command. */
	public String addMenuItem(int _menuType, String _name, int _mnemonic,
			int _accelerator, ImageIcon _icon, boolean _enabled,
			boolean _selected, String _menuID)
	{
		// A name "Open..." under menu "M0" gets the command "M0=Open...". With a null menu ID the
		// nine-argument overload finds no parent and returns "N/A" anyway.
		if (_menuID != null)
			return this.addMenuItem(_menuType, _name, _mnemonic, _accelerator,
					_icon, _enabled, _selected, _menuID, _menuID + "=" + _name);
		return this.addMenuItem(_menuType, _name, _mnemonic, _accelerator,
				_icon, _enabled, _selected, _menuID, _name);
	}

	/**
	 * Text ending in "..." is translated without the dots, which are then re-appended, so "Save
	 * As..." is looked up as "Save As". _text must be non-null, since endsWith is called on it
	 * directly.
	 */
	private String getTranslation(String _text)
	{
		if (_text.endsWith("..."))
			return NCaseUI.getTranslation(_text.substring(0, _text.length() - 3)) + "...";
		return NCaseUI.getTranslation(_text);
	}

	/** Adds an item to a top-level menu or to a sub menu; returns N/A if neither is found. */
	public String addMenuItem(int _menuType, String _name, int _mnemonic,
			int _accelerator, ImageIcon _icon, boolean _enabled,
			boolean _selected, String _menuID, String _command)
	{
		String key = null;
		Object item = null;

		// Parent lookup checks top-level menus first, then sub menus in itemList; the key of a
		// plain item or an unknown key falls through to "N/A" with no counter change.
		if (menuList.containsKey(_menuID) == true)
		{
			if (_menuType == TXT_MENU)
			{

				// JMenuItem's (String, int) constructor sets the mnemonic at creation; outside
				// VK_0..VK_Z the plain constructor is used.
				if (_mnemonic >= KeyEvent.VK_0 && _mnemonic <= KeyEvent.VK_Z)
					item = new JMenuItem(getTranslation(_name), _mnemonic);
				else
					item = new JMenuItem(getTranslation(_name));

				// The accelerator is always Ctrl plus the key, so VK_S gives Ctrl+S; only
				// VK_0..VK_Z values are accepted.
				if (_accelerator >= KeyEvent.VK_0 && _accelerator <= KeyEvent.VK_Z)
					((JMenuItem) item).setAccelerator(KeyStroke.getKeyStroke(_accelerator, ActionEvent.CTRL_MASK));

				((JMenuItem) item).setEnabled(_enabled);

				if (_icon != null)
					((JMenuItem) item).setIcon(_icon);

				// Only text items receive _command; the radio and check branches below ignore it.
				if (_command != null)
					((JMenuItem) item).setActionCommand(_command);

				((JMenuItem) item).addActionListener(this);
				// The key is stored before the item is attached to its parent, and itemCount then
				// advances so the next item gets the next suffix.
				key = "I" + itemCount;
				itemList.put(key, item);
				((JMenuItem) item).putClientProperty("english", _name);
				((JMenu) menuList.get(_menuID)).add((JMenuItem) item);
				itemCount++;
				return key;
			} else if (_menuType == RADIO_MENU)
			{
				// This class puts radio items in no ButtonGroup, so selecting one leaves the
				// others' state as it was.
				item = new JRadioButtonMenuItem(getTranslation(_name));

				if (_mnemonic >= KeyEvent.VK_0 && _mnemonic <= KeyEvent.VK_Z)
					((JRadioButtonMenuItem) item).setMnemonic(_mnemonic);

				if (_accelerator >= KeyEvent.VK_0 && _accelerator <= KeyEvent.VK_Z)
					((JRadioButtonMenuItem) item).setAccelerator(KeyStroke.getKeyStroke(_accelerator, ActionEvent.CTRL_MASK));

				((JRadioButtonMenuItem) item).setEnabled(_enabled);
				((JRadioButtonMenuItem) item).setSelected(_selected);

				if (_icon != null)
					((JRadioButtonMenuItem) item).setIcon(_icon);

				((JRadioButtonMenuItem) item).addActionListener(this);
				key = "I" + itemCount;
				itemList.put(key, item);
				((JRadioButtonMenuItem) item).putClientProperty("english", _name);
				((JMenu) menuList.get(_menuID)).add((JRadioButtonMenuItem) item);
				itemCount++;
				return key;
			} else if (_menuType == CHECK_MENU)
			{
				// Check items report through the ItemListener rather than the ActionListener, so
				// toggling one reaches itemStateChanged.
				item = new JCheckBoxMenuItem(getTranslation(_name));

				if (_mnemonic >= KeyEvent.VK_0 && _mnemonic <= KeyEvent.VK_Z)
					((JCheckBoxMenuItem) item).setMnemonic(_mnemonic);

				if (_accelerator >= KeyEvent.VK_0 && _accelerator <= KeyEvent.VK_Z)
					((JCheckBoxMenuItem) item).setAccelerator(KeyStroke.getKeyStroke(_accelerator, ActionEvent.CTRL_MASK));

				((JCheckBoxMenuItem) item).setEnabled(_enabled);
				((JCheckBoxMenuItem) item).setSelected(_selected);

				if (_icon != null)
					((JCheckBoxMenuItem) item).setIcon(_icon);

				((JCheckBoxMenuItem) item).addItemListener(this);
				key = "I" + itemCount;
				itemList.put(key, item);
				((JCheckBoxMenuItem) item).putClientProperty("english", _name);
				((JMenu) menuList.get(_menuID)).add((JCheckBoxMenuItem) item);
				itemCount++;
				return key;
			} else if (_menuType == SUB_MENU)
			{
				// Sub menus get no listener here; only their children report selections.
				item = new JMenu(getTranslation(_name));

				if (_mnemonic >= KeyEvent.VK_0 && _mnemonic <= KeyEvent.VK_Z)
					((JMenu) item).setMnemonic(_mnemonic);

				((JMenu) item).setEnabled(_enabled);

				if (_icon != null)
					((JMenu) item).setIcon(_icon);

				key = "I" + itemCount;
				itemList.put(key, item);
				((JMenu) item).putClientProperty("english", _name);
				((JMenu) menuList.get(_menuID)).add((JMenu) item);
				itemCount++;
				return key;
			} else
			{
				return "N/A";
			}
		} else if (itemList.containsKey(_menuID) == true
				&& itemList.get(_menuID) instanceof JMenu)
		{
			// The same four cases as above, but the parent is a sub menu taken from itemList; keep
			// both blocks in step when changing either.
			if (_menuType == TXT_MENU)
			{

				if (_mnemonic >= KeyEvent.VK_0 && _mnemonic <= KeyEvent.VK_Z)
					item = new JMenuItem(getTranslation(_name), _mnemonic);
				else
					item = new JMenuItem(getTranslation(_name));

				if (_accelerator >= KeyEvent.VK_0 && _accelerator <= KeyEvent.VK_Z)
					((JMenuItem) item).setAccelerator(KeyStroke.getKeyStroke(_accelerator, ActionEvent.CTRL_MASK));

				((JMenuItem) item).setEnabled(_enabled);

				if (_icon != null)
					((JMenuItem) item).setIcon(_icon);

				if (_command != null)
					((JMenuItem) item).setActionCommand(_command);

				((JMenuItem) item).addActionListener(this);
				key = "I" + itemCount;
				itemList.put(key, item);
				((JMenuItem) item).putClientProperty("english", _name);
				((JMenu) itemList.get(_menuID)).add((JMenuItem) item);
				itemCount++;
				return key;
			} else if (_menuType == RADIO_MENU)
			{
				item = new JRadioButtonMenuItem(getTranslation(_name));

				if (_mnemonic >= KeyEvent.VK_0 && _mnemonic <= KeyEvent.VK_Z)
					((JRadioButtonMenuItem) item).setMnemonic(_mnemonic);

				if (_accelerator >= KeyEvent.VK_0 && _accelerator <= KeyEvent.VK_Z)
					((JRadioButtonMenuItem) item).setAccelerator(KeyStroke.getKeyStroke(_accelerator, ActionEvent.CTRL_MASK));

				((JRadioButtonMenuItem) item).setEnabled(_enabled);
				((JRadioButtonMenuItem) item).setSelected(_selected);

				if (_icon != null)
					((JRadioButtonMenuItem) item).setIcon(_icon);

				((JRadioButtonMenuItem) item).addActionListener(this);
				key = "I" + itemCount;
				itemList.put(key, item);
				((JRadioButtonMenuItem) item).putClientProperty("english", _name);
				((JMenu) itemList.get(_menuID)).add((JRadioButtonMenuItem) item);
				itemCount++;
				return key;
			} else if (_menuType == CHECK_MENU)
			{
				item = new JCheckBoxMenuItem(getTranslation(_name));

				if (_mnemonic >= KeyEvent.VK_0 && _mnemonic <= KeyEvent.VK_Z)
					((JCheckBoxMenuItem) item).setMnemonic(_mnemonic);

				if (_accelerator >= KeyEvent.VK_0 && _accelerator <= KeyEvent.VK_Z)
					((JCheckBoxMenuItem) item).setAccelerator(KeyStroke.getKeyStroke(_accelerator, ActionEvent.CTRL_MASK));

				((JCheckBoxMenuItem) item).setEnabled(_enabled);
				((JCheckBoxMenuItem) item).setSelected(_selected);

				if (_icon != null)
					((JCheckBoxMenuItem) item).setIcon(_icon);

				((JCheckBoxMenuItem) item).addItemListener(this);
				key = "I" + itemCount;
				itemList.put(key, item);
				((JCheckBoxMenuItem) item).putClientProperty("english", _name);
				((JMenu) itemList.get(_menuID)).add((JCheckBoxMenuItem) item);
				itemCount++;
				return key;
			} else if (_menuType == SUB_MENU)
			{
				item = new JMenu(getTranslation(_name));

				if (_mnemonic >= KeyEvent.VK_0 && _mnemonic <= KeyEvent.VK_Z)
					((JMenu) item).setMnemonic(_mnemonic);

				((JMenu) item).setEnabled(_enabled);

				if (_icon != null)
					((JMenu) item).setIcon(_icon);

				key = "I" + itemCount;
				itemList.put(key, item);
				((JMenu) item).putClientProperty("english", _name);
				((JMenu) itemList.get(_menuID)).add((JMenu) item);
				itemCount++;
				return key;
			} else
			{
				return "N/A";
			}
		}

		return "N/A";
	}

	/**
	 * Unknown IDs and IDs of non-menu items are ignored silently.
	 */
	public void addMenuSeparator(String _menuID)
	{
		if (menuList.containsKey(_menuID) == true)
		{
			((JMenu) menuList.get(_menuID)).addSeparator();
		} else if (itemList.containsKey(_menuID) == true
				&& itemList.get(_menuID) instanceof JMenu)
		{
			((JMenu) itemList.get(_menuID)).addSeparator();
		}
	}

	public void enableMenuItem(String _menuID, boolean _enabled)
	{
		// Accepts both menu and item keys; an unknown ID is ignored.
		if (menuList.containsKey(_menuID) == true)
		{
			((JMenu) menuList.get(_menuID)).setEnabled(_enabled);
		} else if (itemList.containsKey(_menuID) == true)
		{
			// JMenu is tested before JMenuItem because JMenu is a JMenuItem subclass; radio and
			// check items also match the JMenuItem branch.
			if (itemList.get(_menuID) instanceof JMenu)
				((JMenu) itemList.get(_menuID)).setEnabled(_enabled);
			else if (itemList.get(_menuID) instanceof JMenuItem)
				((JMenuItem) itemList.get(_menuID)).setEnabled(_enabled);

			if (itemList.get(_menuID) instanceof JRadioButtonMenuItem)
				((JRadioButtonMenuItem) itemList.get(_menuID)).setEnabled(_enabled);

			if (itemList.get(_menuID) instanceof JCheckBoxMenuItem)
				((JCheckBoxMenuItem) itemList.get(_menuID)).setEnabled(_enabled);
		}
	}

	/**
	 * Returns the current, translated label rather than the stored english name, or null for an
	 * unknown ID.
	 */
	public String getMenuTitle(String _menuID)
	{
		if (menuList.containsKey(_menuID) == true)
		{
			return ((JMenu) menuList.get(_menuID)).getText();
		} else if (itemList.containsKey(_menuID) == true)
		{
			if (itemList.get(_menuID) instanceof JMenu)
				return ((JMenu) itemList.get(_menuID)).getText();
			else if (itemList.get(_menuID) instanceof JMenuItem)
				return ((JMenuItem) itemList.get(_menuID)).getText();
			else if (itemList.get(_menuID) instanceof JRadioButtonMenuItem)
				return ((JRadioButtonMenuItem) itemList.get(_menuID)).getText();
			else if (itemList.get(_menuID) instanceof JCheckBoxMenuItem)
				return ((JCheckBoxMenuItem) itemList.get(_menuID)).getText();
		}

		return null;
	}

	public void actionPerformed(ActionEvent _event)
	{
		Object source = _event.getSource();
		Object target = null;
		String key;

		// Events from components found in neither map are ignored.
		if ((key = getMenuItemID(source)) != null)
		{
			// JMenu is tested first since it extends JMenuItem. Radio items also extend JMenuItem,
			// so they are reported with type "JMenuItem" and their action command, which Swing
			// takes from the label because none was set.
			if (source instanceof JMenu)
				this.fireMenuSelectedEvent(key, ((JMenu) source).getText(), "JMenu", source, null);
			else if (source instanceof JMenuItem)
				this.fireMenuSelectedEvent(key, ((JMenuItem) source).getText(),
						"JMenuItem", source,
						((JMenuItem) source).getActionCommand());
			else if (source instanceof JRadioButtonMenuItem)
				this.fireMenuSelectedEvent(key, ((JRadioButtonMenuItem) source).getText(), "JRadioButtonMenuItem", source, null);
		}
	}

	public void itemStateChanged(ItemEvent _event)
	{
		Object source = _event.getSource();
		Object target = null;
		String key;

		// Only check items register this ItemListener, so the source is cast to JCheckBoxMenuItem;
		// the event arrives on both selection and deselection with a null command, so listeners
		// read the state from the source.
		if ((key = getMenuItemID(source)) != null)
		{
			this.fireMenuSelectedEvent(key, ((JCheckBoxMenuItem) source).getText(), "JCheckBoxMenuItem", source, null);
		}
	}

	/**
	 * Vector accepts duplicates, so the same listener can be registered more than once; the result
	 * is Vector.add's.
	 */
	public boolean addMenuBarListener(TheMenuBarListener _listener)
	{
		if (listeners == null)
			listeners = new Vector();
		return listeners.add(_listener);
	}

	/**
	 * Returns false when no listener was ever added; otherwise removes the first matching entry.
	 */
	public boolean removeMenuBarListener(TheMenuBarListener _listener)
	{
		if (listeners == null)
			return false;
		else
			return listeners.remove(_listener);
	}

	public void updateUILocale()
	{
		// Items and sub menus are relabelled first, then top-level menus; HashMap values give no
		// fixed order within each pass.
		Iterator iterator = this.itemList.values().iterator();
		while (iterator.hasNext())
		{
			Object obj = iterator.next();
			if (obj instanceof JComponent)
			{
				String englishName = (String) ((JComponent) obj).getClientProperty("english");
				if (englishName != null)
				{
					// Every branch sets the same text; the JMenuItem test also matches radio,
					// check and sub menu items.
					if (obj instanceof JMenuItem)
						((JMenuItem) obj).setText(getTranslation(englishName));
					else if (obj instanceof JRadioButtonMenuItem)
						((JRadioButtonMenuItem) obj).setText(getTranslation(englishName));
					else if (obj instanceof JCheckBoxMenuItem)
						((JCheckBoxMenuItem) obj).setText(getTranslation(englishName));
					else if (obj instanceof JMenu)
						((JMenu) obj).setText(getTranslation(englishName));
				}
			}
		}

		iterator = this.menuList.values().iterator();
		while (iterator.hasNext())
		{
			Object obj = iterator.next();
			if (obj instanceof JComponent)
			{
				String englishName = (String) ((JComponent) obj).getClientProperty("english");
				if (englishName != null)
				{
					if (obj instanceof JMenu)
						((JMenu) obj).setText(getTranslation(englishName));
				}
			}
		}
	}
}
