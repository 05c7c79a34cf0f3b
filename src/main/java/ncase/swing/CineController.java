/*
 * A non-modal dialog that turns button presses and a frame-rate slider into string commands for a
 * CineMaker, passing along the target and point it was given. Six toggle buttons in one
 * ButtonGroup pick the play mode, and a separate Stop button sends "Stop". The slider sends
 * "Rate=" plus its value on each change. setPaused and setCineSpeed let the playback side mirror
 * its own state in the dialog. dispose drops every reference, and isDisposed reports this by
 * checking the CineMaker field.
 */
package ncase.swing;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/** 
 * Dialog with buttons for controlling cine playback.
 */
public class CineController
  extends JDialog
  implements ActionListener, ChangeListener
{
  // fields.
  // ----------------------------------------
  
  private TvObject   target;  
  /**
   * Passed unchanged with every command; setTarget can redirect later commands to another object.
   */
  private Point      at;
  private CineMaker  cm;
  private CineButtons cb;
  private JSlider     speed;
  
  /**
   * Constructor for <code>CineController</code>.
   */
  public CineController(Frame parent, TvObject target, Point at, CineMaker cm)
  {
    super(parent, "Cine Controller", false);
    this.target = target;
    this.at = at;
    this.cm = cm;
    
    // construct interface.
    Container c = getContentPane();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    
    c.setLayout(gridbag);
    
    // Cine buttons.
    constraints.gridwidth = 1;
    // The button grid spans rows 0 and 1, so the label, slider and Stop button follow in rows 2 to
    // 4.
    constraints.gridheight = 2;
    constraints.fill = GridBagConstraints.BOTH;
    cb = new CineButtons(this, this);
    gridbag.setConstraints(cb, constraints);
    c.add(cb);
    
    // Slider.
    constraints.gridheight = 1;
    constraints.gridy = 2;
    JLabel sps = new JLabel("Frames per Second:");
    gridbag.setConstraints(sps, constraints);
    c.add(sps);
    speed = new JSlider();
    speed.setMinimum(0);
    speed.setMaximum(30);
    // Set before the listener is added, so building the dialog sends no Rate command.
    speed.setValue(25);
    speed.setMajorTickSpacing(5);
    speed.setMinorTickSpacing(1);
    speed.setPaintTicks(true);
    speed.setPaintLabels(true);
    speed.addChangeListener(this);
    constraints.gridy = 3;
    gridbag.setConstraints(speed, constraints);
    c.add(speed);
    
    // Stop button.
    JButton b;
    Thumbnail icon;
    
    b = new JButton(NCaseUI.getTranslation("Stop"));
    icon = new Thumbnail(NCaseUI.getIcon("CineStop.gif"));
    icon.setPreferredSize(new Dimension(32, 32));
    b.setIcon(icon);
    b.setHorizontalTextPosition(SwingConstants.CENTER);
    b.setVerticalTextPosition(SwingConstants.BOTTOM);
    b.setActionCommand("Stop");
    b.addActionListener(this);
    constraints.gridy = 4;
    gridbag.setConstraints(b, constraints);
    c.add(b);

    // pack.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    pack();
    // The dialog starts hidden, and the caller has to show it.
    setVisible(false);
  }
  
  // methods.
  // ----------------------------------------------
  
  public void setTarget(TvObject o)
  {
    target = o;
  }
  
  public void setCineSpeed(int n)
  {
    // n must be non-zero, since integer division by zero throws. The slider clamps to 0..30: n of
    // 40 gives 25, and n of 20 gives 50, which is stored as 30. A changed value fires
    // stateChanged, which sends a Rate command back to the CineMaker.
    speed.setValue(1000 / n);
  }
  
  public void setPaused(boolean paused, boolean forward, boolean yoyo)
  {
    // Only one mode is shown: paused wins over yoyo, yoyo over forward, and otherwise backward.
    // Selecting through the group fires no action event, so no command goes back.
    if(paused)
      cb.setPaused();
    else if(yoyo)
      cb.setYoYo();
    else if(forward)
      cb.setForward();
    else
      cb.setBackward();
  }
  
  // Action Listener interface.
  // ----------------------------------------------
  
  public void actionPerformed(ActionEvent event)
  {
    String command = event.getActionCommand();
    
    // StepBack and StepUp both start with "Step"; they select Pause so the group shows a paused
    // state after a step.
    if(command.startsWith("Step"))
      cb.setPaused();
    
    // Every command, Stop and the step commands included, reaches the CineMaker as the button's
    // action command string.
    cm.doCineOption(target, at, command);
  }
  
  public void stateChanged(ChangeEvent event)
  {
    cm.doCineOption(target, at, "Rate=" + speed.getValue());
  }
    
  public void dispose()
  {
    // Clearing cm is what makes isDisposed return true.
    target = null;
    at = null;
    cm = null;
    cb = null;
    speed = null;
    super.dispose();
  }
    
  public boolean isDisposed()
  {
    return (cm == null);
  }
  
  // inner class.
  // ----------------------------------------------
  
  private static class CineButtons
    extends JPanel
  {
    /**
     * Parallel arrays holding each button's label, command and icon by index. Their order fixes
     * the component indices used by the set methods below.
     */
    public String[] options, command, icons;
    private ButtonGroup group;
    private final CineController controller;
    
    public CineButtons(CineController controller, ActionListener listener)
    {
      super();
      this.controller = controller;
      options = new String[]{
        "Step Back",
        "Pause",
        "Step Forward",
        "Reverse",
        "See-Saw",
        "Forward"
      };
      command = new String[]{
        "StepBack",
        "Pause",
        "StepUp",
        "Reverse",
        "SeeSaw",
        "Start"
      };
      icons = new String[]{
        "CineStepBack.gif",
        "CinePause.gif",
        "CineStepUp.gif",
        "CineReverse.gif",
        "CineSeeSaw.gif",
        "CineForward.gif"
      };
      // Two rows of three: Step Back, Pause and Step Forward above, then Reverse, See-Saw and
      // Forward below.
      setLayout(new GridLayout(2, 3));
      group = new ButtonGroup();
      
      Insets margin = new Insets(4, 4, 4, 4);
      JToggleButton button;
      Thumbnail icon;
      Dimension d = new Dimension(32, 32);
      
      for(int i = 0; i < options.length; i++)
      {
        button = new JToggleButton(NCaseUI.getTranslation(options[i]));
        icon = new Thumbnail(NCaseUI.getIcon(icons[i]));
        icon.setPreferredSize(d);
        button.setIcon(icon);
        button.setActionCommand(command[i]);
        button.addActionListener(listener);
        button.setMargin(margin);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        
        add(button);
        // A single group keeps exactly one mode selected once any is chosen.
        group.add(button);
      }
    }
    
    // methods.
    // ----------------------------------------
    
    public void setPaused()
    {
      // Index 1 is Pause, and the indices 5, 4 and 3 below are Forward, See-Saw and Reverse. These
      // indices must change whenever the arrays are reordered.
      JToggleButton tb = (JToggleButton)getComponent(1);
      group.setSelected(tb.getModel(), true);
    }
    
    public void setForward()
    {
      JToggleButton tb = (JToggleButton)getComponent(5);
      group.setSelected(tb.getModel(), true);
    }
    
    public void setYoYo()
    {
      JToggleButton tb = (JToggleButton)getComponent(4);
      group.setSelected(tb.getModel(), true);
    }
    
    public void setBackward()
    {
      JToggleButton tb = (JToggleButton)getComponent(3);
      group.setSelected(tb.getModel(), true);
    }
  }
}
