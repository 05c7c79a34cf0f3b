/*
 * Modal "Properties" dialog for editing a diary day's comment text in four single-line fields. The
 * dialog owns an Options panel as its content pane and is also the listener for the panel's two
 * buttons. Apply clears the cancelled flag and disposes the dialog, while Cancel or closing the
 * window leaves isCancelled true. getProps and setProps exchange the joined comment lines through
 * a Hdr under "Event Comments".
 */
package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class DiaryDayProperties extends JDialog implements ActionListener
{
  /**
   * Choices for the "Type of Day" combo box.
   */
  private static String[] types =
    new String[]{"Service Day","Holiday","Reserved","Other"};
  private boolean isCancelled=true;
  /**
   * Packs to the panel's preferred size, then centres the dialog on the screen. For a 1920×1080
   * screen and a 300×200 dialog, it is placed at (810, 440).
   */
  public DiaryDayProperties(Frame owner)
  {

    super(owner,"Properties",true /* modal */);

    setContentPane(new Options(this,this));

    pack();
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    Dimension d  = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension me = getSize();
    int left   = (d.width - me.width)/2;
    int top    = (d.height -me.height)/2;

    setBounds(left, top, me.width, me.height);
  }

  public void actionPerformed(ActionEvent e)
  {
    String command     = e.getActionCommand();
    getOptions();

    if("apply".equals(command))
    {
      isCancelled=false;
      setVisible(false);
      dispose();
    }
    else if("cancel".equals(command))
    {
      setVisible(false);
      dispose();
    }
  }
  private Options getOptions()
  {
    return (Options)getContentPane();
  }

  public boolean isCancelled(){return isCancelled;}

  public String getComment()
  {
    return ((Options)getContentPane()).getComments();
  }
  public void setComment(String comment)
  {
    ((Options)getContentPane()).setComments(comment);
  }
  /**
   * Returns the joined comment lines, and "Event Type" is always the constant "TODAY".
   */
  public Hdr getProps()
  {
    Hdr h = new Hdr();
    h.put("Event Comments", getComment());
    h.put("Event Type",     "TODAY"     );
    return h;
  }
  /**
   * A missing "Event Comments" entry clears all four fields.
   */
  public void setProps(Hdr h)
  {
    setComment(h.getString("Event Comments",""));
    repaint();
  }
  public void dispose()
  {
    super.dispose();
  }


//========================================================================
//options panel
//========================================================================
  private static class Options extends JPanel
  {
    private JLabel     typeLabel      ;
    private JLabel     commentLabel   ;
    private JComboBox  typeValue      ;
    private JTextField comment1       ;
    private JTextField comment2       ;
    private JTextField comment3       ;
    private JTextField comment4       ;
    private JButton    cancel         ;
    private JButton    apply          ;
    ActionListener                theListener;
    private final DiaryDayProperties owner;

    public Options(DiaryDayProperties owner, ActionListener listener)
    {
      this.owner    = owner;
      theListener   = listener;

      setOpaque(true);
      Color BLUE = new Color(190,198,255);
      setBackground(BLUE);
      setLayout(null);

      typeLabel = new JLabel(NCaseUI.getTranslation("Type of Day"));
      add(typeLabel);

      typeValue = new JComboBox(types);
      add(typeValue);

      commentLabel = new JLabel(NCaseUI.getTranslation("Comments"));
      add(commentLabel);

      comment1 = new JTextField(NCaseUI.getTranslation("Today is.."));
      add(comment1);

      comment2 = new JTextField();
      add(comment2);

      comment3 = new JTextField();
      add(comment3);

      comment4 = new JTextField();
      add(comment4);

      //-----control buttons-------------------
      cancel   = new JButton(NCaseUI.getTranslation("Cancel"));
      cancel.setActionCommand("cancel");
      cancel.addActionListener(theListener);
      add(cancel);

      apply    = new JButton(NCaseUI.getTranslation("Apply"));
      apply.setActionCommand("apply");
      apply.addActionListener(theListener);
      add(apply);
    }
    /**
     * Replaces all four fields with s in the first field.
     */
    public void setComment(String s)
    {
      clearComments();
      comment1.setText(s);
    }
    /**
     * Builds the comment from top to bottom: the first field is always included, even when blank,
     * and each non-blank later field follows after a newline. Fields "Today is..", "", "Bring
     * notes" and "" give "Today is..\nBring notes".
     */
    public String getComments()
    {
      String s1 = comment1.getText();
      String s2=null;
      String tmp;
      tmp=comment4.getText();
      if(tmp.trim().length()>0)s2=tmp;
      tmp=comment3.getText();
      if(tmp.trim().length()>0)
      {
        if(s2!=null )
        {
           s2=tmp+"\n"+s2;
        }
        else
        {
          s2=tmp;
        }
      }
      tmp=comment2.getText();
      if(tmp.trim().length()>0)
      {
        if(s2!=null )
        {
           s2=tmp+"\n"+s2;
        }
        else
        {
          s2=tmp;
        }
      }
      if(s2!=null)
        s1 = s1+"\n" + s2;
      return s1;
    }
    /**
     * Splits on newlines into at most four fields. StringTokenizer skips empty lines, and when
     * tokens run out, the exception leaves the remaining fields blank. Lines beyond the fourth are
     * dropped.
     */
    public void setComments(String comments)
    {
      clearComments();
      StringTokenizer st = new StringTokenizer(comments,"\n");
      try
      {
        comment1.setText(st.nextToken());
        comment2.setText(st.nextToken());
        comment3.setText(st.nextToken());
        comment4.setText(st.nextToken());
      }
      catch(Exception e)
      {
      }
    }
    public void clearComments()
    {
      comment1.setText("");
      comment2.setText("");
      comment3.setText("");
      comment4.setText("");
    }

    /**
     * Fixed 300-pixel width. The height allows six text-field heights plus 32, then one button
     * height plus 8.
     */
    public Dimension getPreferredSize()
    {
      Dimension  h = comment1.getPreferredSize();
      Dimension  d = new Dimension(300,h.height*6+32);
      h         = cancel.getPreferredSize();
      d.height += h.height+8;
      return d;
    }

    /**
     * The label column is right-aligned at c, eight pixels beyond the wider label. The combo and
     * fields start four pixels after c, and the fields stretch to eight pixels from the right
     * edge. Each row advances by its height plus 4.
     */
    public void doLayout()
    {
      Dimension size = getSize();

      Dimension lable0 = typeLabel.getPreferredSize();
      Dimension lable1 = commentLabel.getPreferredSize();
      int c=8+lable1.width;
      if(lable0.width>lable1.width)
        c=8+lable0.width;

      int r=4 ;
      typeLabel.setBounds(c-lable0.width, r+2, lable0.width, lable0.height);

      lable0 = typeValue.getPreferredSize();
      typeValue.setBounds(c+4, r, lable0.width, lable0.height);
      r+=4+lable0.height;

      commentLabel.setBounds(c-lable1.width, r+2, lable1.width, lable1.height);
      lable0 = comment1.getPreferredSize();
      comment1.setBounds(c+4, r, size.width-(c+8), lable0.height);
      r+=4+lable0.height;

       comment2.setBounds(c+4, r, size.width-(c+8), lable0.height);
       r+=4+lable0.height;
       comment3.setBounds(c+4, r, size.width-(c+8), lable0.height);
       r+=4+lable0.height;
       comment4.setBounds(c+4, r, size.width-(c+8), lable0.height);
       r+=4+lable0.height;
       r+=4;
      //------buttons----------------------------------------
      Dimension d0 = cancel.getPreferredSize();
      Dimension d1 = apply.getPreferredSize();
      // Splits the leftover width into three equal gaps around the two buttons. Width 300 with
      // buttons 80 and 70 gives c = 50, placing Cancel at 50 and Apply at 180.
      c          = (size.width - (d0.width+d1.width))/3;

      cancel.setBounds(c, r, d0.width,  d0.height);
      apply.setBounds( c*2+d0.width, r, d1.width, d1.height);
    }

  }
}
