/*
 * A modal dialog that adds a room or modality entity to an organization, or updates one, starting
 * from an EntityInfo. The panel fills its text fields from that entity and listens to each field's
 * document. It enables the Add/Update button only while ID, AET and Modality are all non-blank.
 * Either button hides and disposes the dialog, and only the "add" command marks it as not
 * cancelled. The caller then reads getCancelled and getInfo, which builds a new EntityInfo from
 * the field text plus the original type, location and organization.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ncase.tree.Thumbnail;
import ncase.util.EntityInfo;
import ncase.util.NCaseUI;

public class AddModalityOrRoomDialog extends JDialog 
                                    implements ActionListener
{
  /**
   * Starts false, so closing the window with its close box also counts as cancelled.
   */
  private boolean notCancelled = false;
  
  public AddModalityOrRoomDialog(Frame owner, boolean update, String org,
                                 EntityInfo ent)
  {
    super(owner,org,true);
    initDialog(update,ent);
  }
  
  protected void initDialog(boolean update, EntityInfo ent)
  {
    setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
    setContentPane(new AddModalityOrRoomPanel(this,update,ent,this));
  }
  
  /** Listener for the Add and Cancel buttons */
  public void actionPerformed(java.awt.event.ActionEvent evt)
  {
    String command = evt.getActionCommand();
    // Only the Add/Update button sends a command other than "cancel".
    if (!"cancel".equals(command))
      notCancelled = true;
      
    setVisible(false);
    dispose();
  }
  
  /** The final EntityInfo that the user entered */
  public EntityInfo getInfo()
  {
    return ((AddModalityOrRoomPanel)getContentPane()).getInfo();
  }
  
  public boolean getCancelled()
  {
    return !notCancelled;
  }
  
  private static class AddModalityOrRoomPanel extends JPanel
      implements DocumentListener
  {
    private JLabel instLabel;
    private JLabel idLabel, aetLabel, descripLabel, modalityLabel;
    private JTextField id, aet, descrip, modality;
    private JButton addb, cancelb;
    
    private EntityInfo og;
    private JLabel org;
    
    private final AddModalityOrRoomDialog dialog;
    
    public AddModalityOrRoomPanel(AddModalityOrRoomDialog dialog, boolean update,
        EntityInfo ent, ActionListener aL)
    {
      this.dialog = dialog;
      og = ent;
      setLayout(null);
      setBackground(Color.white);
      
      // Type 1 gets the room icon, and every other type gets the modality icon.
      if (ent.type == 1)
      {
        instLabel = new JLabel(NCaseUI.getIcon("room.gif"));
      }
      else
      {
        instLabel = new JLabel(NCaseUI.getIcon("modality.gif"));
      }
      add(instLabel);
      
      // Update mode labels the organization "In:", while add mode labels it "To:".
      if (update)
        org = new JLabel(NCaseUI.getTranslation("In")+":"+ent.organization);
      else
        org = new JLabel(NCaseUI.getTranslation("To")+":"+ent.organization);
      add(org);
      
      idLabel = new JLabel(NCaseUI.getTranslation("ID"));
      add(idLabel);
      
      id = new JTextField(ent.id);
      id.getDocument().addDocumentListener(this);
      // Yellow marks the required fields; ID is highlighted and editable only when adding, while
      // AET and Modality are always highlighted.
      if (!update)
        id.setBackground(Color.yellow);
      id.setEditable(!update);
      add(id);
      
      aetLabel = new JLabel(NCaseUI.getTranslation("AET"));
      add(aetLabel);
      aet = new JTextField(ent.aets);
      aet.getDocument().addDocumentListener(this);
      aet.setBackground(Color.yellow);
      add(aet);
      
      descripLabel = new JLabel(NCaseUI.getTranslation("Description"));
      add(descripLabel);
      descrip = new JTextField(ent.description);
      descrip.getDocument().addDocumentListener(this);
      add(descrip);
      
      modalityLabel = new JLabel(NCaseUI.getTranslation("Modality"));
      add(modalityLabel);
      modality = new JTextField(ent.modalities);
      modality.getDocument().addDocumentListener(this);
      modality.setBackground(Color.yellow);
      add(modality);
      
      Dimension pref = new Dimension(32,32);
      Thumbnail tn = new Thumbnail(NCaseUI.getIcon("roomro.gif"));
      tn.setPreferredSize(pref);
      if (update)
        addb = new JButton("Update",tn);
      else
        addb = new JButton("Add",tn);
      addb.setActionCommand("add");
      addb.setHorizontalTextPosition(JButton.CENTER);
      addb.setVerticalTextPosition(JButton.BOTTOM);
      addb.addActionListener(aL);
      tn = new Thumbnail(NCaseUI.getIcon("roomro.gif"));
      tn.setPreferredSize(pref);
      tn.setEnabled(false);
      addb.setDisabledIcon(tn);
      // Starts disabled even when the entity is already valid, because the fields' initial text is
      // set before the listeners exist; it is first re-checked on the next edit.
      addb.setEnabled(false);
      add(addb);
      tn = new Thumbnail(NCaseUI.getIcon("cancelroom.gif"));
      tn.setPreferredSize(pref);
      cancelb = new JButton("Cancel",tn);
      cancelb.setActionCommand("cancel");
      cancelb.setHorizontalTextPosition(JButton.CENTER);
      cancelb.setVerticalTextPosition(JButton.BOTTOM);
      cancelb.addActionListener(aL);
      add(cancelb);
    }
    
    public EntityInfo getInfo()
    {
      // Type, location and organization come from the original entity, and ID, description, AET
      // and modality come from the fields.
      return new EntityInfo(og.type,id.getText(),descrip.getText(),
                             og.location, og.organization,
                             aet.getText(), modality.getText());
    }
    
    protected boolean isValidEntity()
    {
      // The trim makes whitespace-only text count as empty, and the description is optional.
      return (modality.getText().trim().length()>0) &&
                  (id.getText().trim().length() > 0) &&
                  (aet.getText().trim().length() > 0);
    }
    
    // Listener for the text fields
    public void removeUpdate(DocumentEvent evt)
    {
      // Guards against document events arriving before addb exists, since the listeners are
      // registered earlier in the constructor.
      if (addb == null)
        return;
        
      addb.setEnabled(isValidEntity());
    }
    
    public void insertUpdate(DocumentEvent evt)
    {
      if (addb == null)
        return;
      addb.setEnabled(isValidEntity());
    }
    
    public void changedUpdate(DocumentEvent evt)
    {
      if (addb == null)
        return;
      addb.setEnabled(isValidEntity());
    }
    
    public void doLayout()
    {
      int x,y,h;
      Dimension size = getSize();
      x = 2;
      y = 4;
      Dimension pref = instLabel.getPreferredSize();
      instLabel.setBounds(x,y,pref.width,pref.height);
      h = pref.height;
      
      pref = org.getPreferredSize();
      x += instLabel.getPreferredSize().width+2;
      org.setBounds(x,y,pref.width,pref.height);
      
      // The form starts below the icon row: its height plus 12 px.
      y += h+6+6;
      
      x = 0;
      Dimension idpref = id.getPreferredSize();
      Dimension idlpref = idLabel.getPreferredSize();
      Dimension mpref = modalityLabel.getPreferredSize();
      Dimension djpref = descripLabel.getPreferredSize();
      Dimension ajpref = aetLabel.getPreferredSize();
      
      int w = 0;
      // The label column is as wide as the widest JLabel other than org; instLabel is a JLabel
      // too, so its icon width also counts.
      for (int i=0; i<getComponentCount(); i++)
      {
        Component c = getComponent(i);
        if ((c != org) && (c instanceof JLabel))
        {
          pref = c.getPreferredSize();
          if (pref.width > w)
            w = pref.width;
        }
      }
      
      // x is the right edge of the label column, where labels end and fields start 2 px later. For
      // example, with a widest label of 60 px, x is 76, and at the preferred width each field
      // starts at 78 and is 244 wide.
      x +=  w+8+8;
      
      // Every row uses the ID field's preferred height, and rows are 2 px apart.
      idLabel.setBounds(x-idlpref.width,y,idlpref.width,idpref.height);
      id.setBounds(x+2,y,size.width-(x+4),idpref.height);
      
      y += idpref.height+2;
      modalityLabel.setBounds(x-mpref.width,y,mpref.width,idpref.height);
      modality.setBounds(x+2,y,size.width-(x+4),idpref.height);
      
      y += idpref.height+2;
      aetLabel.setBounds(x-ajpref.width,y,ajpref.width,idpref.height);
      aet.setBounds(x+2,y,size.width-(x+4),idpref.height);
      
      y += idpref.height+2;
      descripLabel.setBounds(x-djpref.width,y,djpref.width,idpref.height);
      descrip.setBounds(x+2,y,size.width-(x+4),idpref.height);
      
      y += idpref.height+2;
      
      Dimension jpref = addb.getPreferredSize();
      addb.setBounds(size.width-(jpref.width+2),size.height-(jpref.height+2),
                      jpref.width,jpref.height);
      // Cancel reuses Add's preferred size and sits 4 px to its left, so the two buttons form a
      // bottom-right pair.
      cancelb.setBounds(size.width-(2*jpref.width+2+4),
                        size.height-(jpref.height+2),
                        jpref.width,jpref.height);
    }
    
    public Dimension getPreferredSize()
    {
      return new Dimension(324,250);
    }
  }
}
