package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

//=============================================================================
/**
 * <P>Class covers incomplete set of objects,
 * allows overides of the key methods.
 * </P>
 *
 */
//=============================================================================
public class TvMenu extends JMenu
{
	/** prefix spaces for menu */
	public static final String MENU_LEADING = "      ";

	/** prefix spaces for menu */
	private String prefix = MENU_LEADING;

	//-------------------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------------------

	/**
	 * Create a TvMenu.
	 *
	 * @param key optional key of translation table to be used.
	 * @param icon default icon.
	 * @param ls listener object which is monitoring MenuItem selection.
	 */
	public TvMenu(String key, String  icon, ActionListener ls,TvObject obj,int x, int y)
	{
		// With no command list the menu carries only its title and icon.
		this(key,icon, null,null,null,ls,obj,x,y);
	}

	/**
	 * Create a TvMenu.
	 * @param key optional key of translation table to be used.
	 * @param icon default icon.
	 * @param cmds list of user options/actions.
	 * @param ils temp icon list.
	 * @param ls listener object which is monitoring MenuItem selection.
	 */
	public TvMenu(String key, String icon, String[] cmds,String [] ils, ActionListener ls,TvObject obj,int x,int y) 
	{
		this(key, icon,cmds,null,ils,ls,obj,x,y);
	}

	/**
	 * 
	 * @param key optional key of translation table to be used.
	 * @param icon default icon.
	 * @param cmds list of user options/actions.
	 * @param ils temp icon list.
	 * @param ls listener object which is monitoring MenuItem selection.
	 */
	public TvMenu(String key, String icon, String[] cmds, boolean[] enabled, String [] ils, ActionListener ls,TvObject obj,int x,int y) 
	{
		// The icon name is resolved through NCaseUI, then wrapped as a Thumbnail.
		this(key, new Thumbnail(NCaseUI.getIcon(icon)),cmds,enabled,ils,ls,obj,x,y);
	}

   /**
    * 
    * @param key optional key of translation table to be used.
    * @param icon default icon.
    * @param cmds list of user options/actions.
    * @param ils temp icon list.
    * @param ls listener object which is monitoring MenuItem selection.
    */
   public TvMenu(String key, Icon icon, String[] cmds, boolean[] en, String [] ils, ActionListener ls,TvObject obj,int x,int y) 
   {
      JMenuItem item;
      
		//wrap with a thumbnail if the icon isn't a thumbnail
		if (!(icon instanceof Thumbnail))
		{ 
			// Wrapped so the preferred size can be set on every icon.
			icon = new Thumbnail(icon); 
		}
		((Thumbnail)icon).setPreferredSize(getPreferredIconSize());

      init(getTitleLeading()+NCaseUI.getTranslation(key),icon);
      setBackground(NCaseUI.getColor("TvMenu.colour",Color.white));
	   Point point = new Point(x,y); 

      // loop ends when the command list runs out
      try
      {
         // This loop has no bound. It ends when cmds runs out or is null. Each item takes its own
         // icon from ils, or the menu icon when ils is shorter or null.
         for(int i=0; ;i++)
         {
            try
            {
               item = makeItem(ls,point,obj,cmds[i], cmds[i], key, ils[i]);
            }
            catch(Exception re)
            {
               item = makeItem(ls,point,obj,cmds[i], cmds[i], key, icon);
            }

            item.setActionCommand(key.toLowerCase(NCaseUI.getSystemLocale())+"="+cmds[i]);
            
			try 
			{
				// When en is null or short, the item keeps its default enabled state.
				item.setEnabled(en[i]);
			}
			catch(Exception ge)
			{
			}

            add(item);
         }
      }
      catch(Exception e)
      {
      }
   }

	/**
	 * Return the prefix to be prepended to all menu labels..
	 * @return String the prefix to be prepended to all menu labels.
	 */
	protected String getTitleLeading()
	{
		return prefix;
	}

	/**
	 * Set the prefix to be prepended to all menu labels..
	 */
	protected void setTitleLeading(String prefix)
	{
		this.prefix = prefix;
	}

    /**
     * utility method for popup menu generation
     * 
     * @param ls ActionListener to be informed of menu item select 
     * @param obj TvObject
     * @param s the text for the command
     * @return JMenuItem configured menuItem.
     */
    public JMenuItem makeItem(ActionListener ls, Point point, TvObject obj, String s)
    {
		return makeItem(ls,point,obj,s,s,s);
    }

    /**
     * utility method for popup menu generation
     * 
     * @param ls ActionListener to be informed of menu item select 
     * @param obj TvObject
     * @param s the text for the command
	 * @param cmd the actual command
	 * @return JMenuItem configured menuItem.
     */
    public JMenuItem makeItem(ActionListener ls, Point point, TvObject obj, String s, String cmd)
    {
		return makeItem(ls,point,obj,s,cmd,s);
    }


    /**
     * utility method for popup menu generation
     * 
     * @param ls ActionListener to be informed of menu item select 
     * @param obj TvObject
     * @param s the text for the command
	 * @param cmd the actual command
     * @param key optional key of translation table to be used
	 * @return JMenuItem configured menuItem.
     */
    public JMenuItem makeItem(ActionListener ls, Point point, TvObject obj, String s, String cmd, String key)
    {
		// The default icon file is key + text + ".gif".
		return makeItem(ls,point,obj,s,cmd,key, key+s+".gif");
    }

    /**
     * utility method for popup menu generation
     * 
     * @param ls ActionListener to be informed of menu item select 
     * @param obj TvObject
     * @param s the text for the command
     * @param key optional key of translation table to be used
     * @param gif fully qualified name of gif file to be used
	 * @return JMenuItem configured menuItem.
     */
    public JMenuItem makeItem(ActionListener ls, Point point, TvObject obj, String s, String cmd, String key, String gif)
    {
		return makeItem(ls,point,obj,s,cmd,key,NCaseUI.getIcon(gif));
    }

    /**
     * utility method for popup menu generation.
     * 
     * @param ls ActionListener to be informed of menu item select 
     * @param obj TvObject
     * @param cmd the text for the command
     * @param key optional key of translation table to be used
     * @param icon default icon to be used
	 * @return JMenuItem configured menuItem.
     */
    public JMenuItem makeItem(ActionListener ls, Point point,  TvObject obj, String s, String cmd, String key, Icon icon)
    {
		//wrap with a thumbnail if the icon isn't a thumbnail
		if (!(icon instanceof Thumbnail)){ icon = new Thumbnail(icon); }
		((Thumbnail)icon).setPreferredSize(getPreferredIconSize());

		// The label is the translated cmd. The action command keeps the untranslated s, prefixed
		// by the lower-cased key and '='.
		JMenuItem item = new JMenuItem(getTitleLeading()+NCaseUI.getTranslation(cmd),icon);
		item.addActionListener(ls);
		item.setActionCommand(key.toLowerCase(NCaseUI.getSystemLocale()) + "=" + s);
		if (obj != null)
		{
			// Client properties let the listener recover the target object and click point from
			// the item.
			item.putClientProperty("TvObject", obj);
		}
		if (point != null)
		{ 
			item.putClientProperty("Point", point); 
		}
		item.setBackground(NCaseUI.getColor("TvMenu.colour",Color.white));
		return item;
    }

    /**
     * utility method for icon sizing.
     * @return square icon size from the "TvMenu.IconSize" setting
     */
    public static Dimension getPreferredIconSize()
    {
		// Square icons, with a side of 32 unless "TvMenu.IconSize" sets another.
		int n = NCaseUI.getInteger("TvMenu.IconSize", 32);
		return new Dimension(n,n);
    }
}
