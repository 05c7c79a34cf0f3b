/*
 * Builds the cancellation menu for a diary entry: a "Cancelled" menu with an icon, holding By
 * Patient, By Dept, By Referrer and By Relative/Carer submenus plus loose reason items. The
 * order's status decides which groups appear and which reasons are hidden. Each item sends the
 * listener an action command made of a status prefix, a category tag and the untranslated reason,
 * and carries the diary object as a client property when one is given. The constructor must set
 * commandPrefix before calling the add methods, because they read it to decide whether to filter.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * The Cancel order menu.
 */
public class CancelOrderMenu
  extends JMenu
{
  /**
   * Set to "rq" for PENDING, "wt" for WAITING and empty otherwise; a non-empty prefix also turns
   * on the allowed filters.
   */
  private String commandPrefix;
  
  /**
   * Constructor for <code>CancelOrderMenu</code>.
   */
  public CancelOrderMenu(ActionListener listener, String status)
  {
    this(listener, null, status);
  }
  
  /**
   * Constructor for <code>CancelOrderMenu</code>.
   */
  public CancelOrderMenu(ActionListener listener, Object diaryObject, String status)
  {
    super();
    Thumbnail icon;
    
    commandPrefix = "";
    icon = new Thumbnail(NCaseUI.getIcon("cancel.gif"));
    icon.setPreferredSize(new Dimension(32, 32));
    init(NCaseUI.getTranslation("Cancelled"), icon);
    
    setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
    
    // A null or unknown status leaves the prefix empty and, since it is neither WAITING nor
    // ATTENDED, gets every group and every reason.
    if("PENDING".equals(status))
      commandPrefix = "rq";
    else if("WAITING".equals(status))
      commandPrefix = "wt";
    
    addByPatient(listener, diaryObject);
    addByDept(listener, diaryObject);
    // ATTENDED orders get only the patient and dept submenus; WAITING orders get all four submenus
    // but no loose items.
    if(!"ATTENDED".equals(status))
    {
      addByReferrer(listener, diaryObject);
      addByRelation(listener, diaryObject);
    }
    if(!"WAITING".equals(status) && !"ATTENDED".equals(status))
      addOther(listener, diaryObject);
  }
  
  private void addByPatient(ActionListener listener, Object diaryObject)
  {
    String text[] = {
      "Transport Problem",
      "Ill Health",
      "Pregnant",
      "Forgot Appointment",
      "Got Lost",
      "Refused",
      "Claustrophobia",
      "No Longer Required",
      "Alternative Arranged",
      "Other"
    };
    // Parallel to text by index, so the two arrays must keep the same length and order. Entries
    // marked false are hidden for PENDING and WAITING: Transport Problem, Forgot Appointment and
    // Got Lost.
    boolean allowed[] = {
      false, true, true, false, false, true, true, true, true, true
    };
    boolean restrict;
    JMenu submenu;
    JMenuItem item;
    int i;
    
    restrict = (commandPrefix.length() > 0);
    submenu = new JMenu(NCaseUI.getTranslation("By Patient"));
    submenu.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
    
    for(i = 0; i < text.length; i++)
    {
      if(restrict)
        if(!allowed[i]) continue;
      item = new JMenuItem(NCaseUI.getTranslation(text[i]));
      // The command keeps the English reason while the label is translated; for example, PENDING
      // with Ill Health gives rqcancelorder[patient]=Ill Health.
      item.setActionCommand(commandPrefix + "cancelorder[patient]=" + text[i]);
      item.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
      item.addActionListener(listener);
      // The listener can read the diary entry back from the item through the DiaryObject property.
      if(diaryObject != null)
        item.putClientProperty("DiaryObject", diaryObject);
      
      submenu.add(item);
    }
    
    add(submenu);
  }
  
  private void addByDept(ActionListener listener, Object diaryObject)
  {
    // There is no filter here: every dept reason shows for every status.
    String text[] = {
      "Equipment Unavailable",
      "Staff Unavailable",
      "Pharma Unavailable",
      "Pregnant",
      "Not Required",
      "Not Appropriate",
      "Not Possible",
      "Alternative Arranged",
      "Death",
      "Other"
    };
    JMenu submenu;
    JMenuItem item;
    int i;
    
    submenu = new JMenu(NCaseUI.getTranslation("By Dept"));
    submenu.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
    
    for(i = 0; i < text.length; i++)
    {
      item = new JMenuItem(NCaseUI.getTranslation(text[i]));
      item.setActionCommand(commandPrefix + "cancelorder[dept]=" + text[i]);
      item.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
      item.addActionListener(listener);
      if(diaryObject != null)
        item.putClientProperty("DiaryObject", diaryObject);
      
      submenu.add(item);
    }
    
    add(submenu);
  }
  
  private void addByReferrer(ActionListener listener, Object diaryObject)
  {
    String text[] = {
      "Pregnant",
      "No Longer Required",
      "Ill Health",
      "Alternative Arranged",
      "Death",
      "Other"
    };
    JMenu submenu;
    JMenuItem item;
    int i;
    
    submenu = new JMenu(NCaseUI.getTranslation("By Referrer"));
    submenu.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
    
    for(i = 0; i < text.length; i++)
    {
      item = new JMenuItem(NCaseUI.getTranslation(text[i]));
      item.setActionCommand(commandPrefix + "cancelorder[referrer]=" + text[i]);
      item.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
      item.addActionListener(listener);
      if(diaryObject != null)
        item.putClientProperty("DiaryObject", diaryObject);
      
      submenu.add(item);
    }
    
    add(submenu);
  }
  
  private void addByRelation(ActionListener listener, Object diaryObject)
  {
    String text[] = {
      "Transport Problem",
      "Ill Health",
      "Pregnant",
      "Refused",
      "No Longer Required",
      "Alternative Arranged",
      "Death",
      "Other"
    };
    // When restricted, only Transport Problem is hidden.
    boolean allowed[] = {
      false, true, true, true, true, true, true, true
    };
    boolean restrict;
    JMenu submenu;
    JMenuItem item;
    int i;
    
    restrict = (commandPrefix.length() > 0);
    submenu = new JMenu(NCaseUI.getTranslation("By Relative/Carer"));
    submenu.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
    
    for(i = 0; i < text.length; i++)
    {
      if(restrict)
        if(!allowed[i]) continue;
      item = new JMenuItem(NCaseUI.getTranslation(text[i]));
      item.setActionCommand(commandPrefix + "cancelorder[relation]=" + text[i]);
      item.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
      item.addActionListener(listener);
      if(diaryObject != null)
        item.putClientProperty("DiaryObject", diaryObject);
      
      submenu.add(item);
    }
    
    add(submenu);
  }
  
  private void addOther(ActionListener listener, Object diaryObject)
  {
    String text[] = {
      "Did Not Attend",
      "Bad Weather",
      "Act of God",
      "Other"
    };
    // With a prefix only Other survives, and since WAITING never reaches this method, that applies
    // only to PENDING.
    boolean allowed[] = {
      false, false, false, true
    };
    boolean restrict;
    JMenuItem item;
    int i;
    
    restrict = (commandPrefix.length() > 0);
    
    for(i = 0; i < text.length; i++)
    {
      if(restrict)
        if(!allowed[i]) continue;
      item = new JMenuItem(NCaseUI.getTranslation(text[i]));
      item.setActionCommand(commandPrefix + "cancelorder[other]=" + text[i]);
      item.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
      item.addActionListener(listener);
      if(diaryObject != null)
        item.putClientProperty("DiaryObject", diaryObject);
      
      // These items go straight onto this menu, after the submenus, rather than into a submenu of
      // their own.
      add(item);
    }
  }
}
