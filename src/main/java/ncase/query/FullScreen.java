/*
 * Shows a chosen image display component at full size on one monitor, inside a non-modal dialog.
 * The constructor builds a private TvContainer, wraps it with mode buttons in a ControllableTv
 * panel inside a scroll pane, and layers a next/previous button strip over it. When shown,
 * addClient copies the client's data file and colour bar into that private container; the client
 * itself is never added to the dialog. Next/previous buttons, the mouse wheel and forwarded
 * commands all lead to stepFrame, which either steps the copy's cine frame or picks a sibling
 * component as the new client and reloads it. The clientAdded flag ties show, hide, setClient and
 * stepFrame together: clearing it makes the next addClient rebuild the copy's data set.
 */
package ncase.query;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import ncase.swing.Monitor;
import ncase.swing.NextPrevious;
import ncase.swing.RearrangeManager;
import ncase.swing.ScreenFormatIcon;
import ncase.swing.ScrollWheelListener;
import ncase.swing.Tv;
import ncase.swing.TvContainer;
import ncase.swing.TvObject;
import ncase.swing.TvPane;
import ncase.swing.TvSet;
import ncase.swing.colour.ColorBarContainer;
import ncase.util.DataFile;
import ncase.util.ImageFile;
import ncase.util.NCaseUI;
import ncase.util.RasterDimension;
import ncase.util.TextFile;
import ncase.util.WindowPreset;

/**
 * Registers itself as the window listener, as the action and wheel listener of its own copy, and
 * as the target of the next/previous buttons.
 */
public class FullScreen
   extends JDialog
   implements WindowListener, ActionListener, ScrollWheelListener {
    
   /**
    * The component whose content is mirrored. It is only read for its data file, colour bar,
    * parent and siblings. hide and dispose set it to null, after which addClient and stepFrame do
    * nothing until setClient supplies another.
    */
   private JComponent client;
   private JLayeredPane layers;
   /**
    * Next/previous strip, made visible only for a 2D pane client that has siblings to step to.
    */
   private NextPrevious buttons;

   /**
    * Scroll pane whose viewport view is the ControllableTv wrapper. Several methods reach that
    * wrapper through getViewport().getView() and a cast, catching any failure.
    */
   private JScrollPane blank;
   /**
    * True once addClient has loaded the current client into the copy. show skips addClient while
    * it is set.
    */
   private boolean clientAdded;
   private Dimension fs;      // set in constructor
   private int screen;
   private RearrangeManager reram = null; // used only for own copy
   /**
    * The dialog's own display that actually shows the data; its colour bar and drag mode are set
    * up in the constructor.
    */
   private TvContainer copy;
   /**
    * The client colour bar most recently copied into the copy's bar. It is compared by identity,
    * so the same bar is not copied twice.
    */
   private ColorBarContainer clonedBar;

   
   //*********************************************************************
   // static shortcuts
   //*********************************************************************

   static Class tvSetClass;
   /**
    * These caches, together with tvSetClass above, are filled lazily by loadClass the first time
    * each class is looked up, through the (x == null ? (x = loadClass(...)) : x) idiom.
    */
   static Class tvContainerClass;
   static Class tvClass;

   
   //*********************************************************************
   // setup
   //*********************************************************************

   /** fullscreen display of screen zero */
   public FullScreen(String title, JComponent client) {
      // Uses screen 0 and that screen's graphics configuration.
      this(title, client, 0);
   }
   
   /** fullscreen display of specified screen */
   public FullScreen(String title, JComponent client, int screen) {
      // The configuration for the screen index is looked up so that the dialog is created on that
      // device.
      this(title, client, screen,
           Monitor.getConfig(screen));
   }
   
   /** fullscreen display of specified screen, with owner */
   public FullScreen(Frame owner, String title, JComponent client, int screen) {
      this(owner, title, client, screen,
           Monitor.getConfig(screen));
   }
   
   /** fullscreen display of specified screen */
   public FullScreen(String title, JComponent client, int screen,
                     GraphicsConfiguration gc) {
      // A null owner gives an unowned dialog.
      this(null, title, client, screen, gc);
   }
   
   /** fullscreen display of specified screen, with owner */
   public FullScreen(Frame owner, String title, JComponent client, int screen,
                     GraphicsConfiguration gc) {
      // create dialog
      super(owner, title, false, gc); // non-modal

      // A pane currently showing a temporary image is swapped for the pane of its temporary frame,
      // so the real frame is what gets mirrored.
      this.client = translateTempImage(client);      
      this.screen = screen;

      // listen for window events
      addWindowListener(this);

      // re-display the tv
      copy = new TvContainer(true);
      copy.setColorBarOrientation(3);
      copy.setDragMode(1,null);
      // The copy reports back to this dialog, so commands such as FSnext, selectdata and dragmode=
      // arrive at actionPerformed.
      copy.addActionListener(this);
      // The scroll pane's view is this wrapper rather than the copy, which is what the
      // ControllableTv casts elsewhere rely on.
      ControllableTv conTv = new ControllableTv(this,copy);
      blank = new JScrollPane(conTv);
      blank.setPreferredSize(fs);

      // size to fill screen
      Rectangle b = Monitor.getScreenBounds(screen);
      // Full monitor size. For example, a 1920x1080 monitor placed at (1920,0) gives fs 1920x1080,
      // and the dialog bounds are set to exactly that rectangle at the end of the constructor.
      fs = new Dimension(b.width, b.height);

      // next/previous buttons
      buttons = new NextPrevious(this);
      FSButtonContainer bc = new FSButtonContainer(this,buttons);
      // The margin clears the mode-control strip plus 8 pixels. For example, a control height of
      // 32 puts the next/previous strip at y=40.
      bc.setTopMargin(conTv.getControlHeight()+8);
      
      // layering buttons on top of the blank pane
      FSLayeredContainer split = new FSLayeredContainer(this);
      split.add(blank);
      // Index 0 is painted last in Swing, so the transparent button layer lies over the scroll
      // pane rather than under it.
      split.add(bc,0);

      // connect the buttons in a layered container to fill the screen
      split.setBounds(0,0,fs.width,fs.height);
      split.setPreferredSize(fs);
      this.setContentPane(split);

      // position dialog on specified monitor
      this.setBounds(b.x, b.y, b.width, b.height);
   }
   
   /** update the control buttons of the displayed tv */
   private void updateButtons() {
      try {
         // Any exception, such as a view that is not a ControllableTv, is printed and otherwise
         // ignored.
         ControllableTv tv = (ControllableTv)blank.getViewport().getView();
         tv.updateButtons();
      }
      catch (Exception nope) {
         System.out.println("FullScreen no update!");
      }
   }

   /** show the first image when the window becomes visible */
   public void setVisible(boolean visible) {
      // In AWT, Component.setVisible(true) goes through show(), so the overridden show has already
      // loaded the client by the time the first image is shown below.
      super.setVisible(visible);
      if (visible) {
         ControllableTv tv = (ControllableTv)blank.getViewport().getView();
         // Shows the first image of the copy's first Tv once the window is visible.
         tv.showFirstImage();
      }
   }

   /** set drag mode */
   public void setDragMode(int newmode) {
      try {
         ControllableTv tv = (ControllableTv)blank.getViewport().getView();
         // Only the mode buttons of the controls are updated; the copy's own drag mode is not
         // changed here.
         tv.setDragMode(newmode);
      }
      catch (Exception nope) {
         System.out.println("FullScreen no update!");
      }
   }
   
   /** change the client without changing the monitor */
   public void setClient(String title, JComponent newclient) {
      // The new client is not loaded here. Clearing clientAdded makes the next show load it.
      client = translateTempImage(newclient);
      clientAdded = false;
      // Clearing clonedBar forces the colour bar to be copied again, even if the new client
      // returns the same bar object.
      clonedBar = null; // new client requires new colorbars
      if (client != null) {
         this.setTitle(title);
      }
   }
   
   /** inform fullscreen of new data files */
   public void addDataFile(DataFile df) {
      try {
         ControllableTv tv = (ControllableTv)blank.getViewport().getView();
         // Forwards the file to the copy through the wrapper; any failure is printed.
         tv.addDataFile(df);
      }
      catch (Exception nope) {
         System.out.println("FullScreen addDataFile failed:"+nope);
      }
   }

   /** check whether a data file is displayed */
   public boolean hasDataFile(DataFile df) {
      try {
         ControllableTv tv = (ControllableTv)blank.getViewport().getView();
         // Membership is by identity against the copy's data set. Any failure, including a missing
         // data set, gives false.
         return tv.hasDataFile(df);
      }
      catch (Exception nope) {
         return false;
      }
   }


   /** adjust caller's component to handle temporary images */
   protected JComponent translateTempImage(JComponent c) {
       
       // if this is a tv pane, and it was temporarily switched to
       // a different image, try to find that image 
       if (c instanceof TvPane) {
           // Only TvPane clients are adjusted. Any other component, including null, is returned
           // unchanged.
           TvPane tvpane = (TvPane)c;
           if (tvpane.getTempImage() != null) {
               
               int tempframe = tvpane.getTempFrame();
               // Looks for the Tv that encloses the pane. If there is none, the original pane is
               // kept.
               Tv tv = (Tv)SwingUtilities.getAncestorOfClass(
                   (tvClass == null ? 
                   (tvClass = loadClass("ncase.swing.Tv")) : tvClass), 
                   c);
               if (tv != null) {
                   // The pane at the temporary frame index replaces the caller's pane.
                   c = tv.getPane(tempframe);
               }
               
           }
       }        

       return c;
   }

   
   //*********************************************************************
   // client substitutions
   //*********************************************************************

   /** override base to grab client */
   public void show() {
      // Loads the current client, if any, before the dialog appears.
      if (!clientAdded) {
         addClient();
      }
      super.show();
   }
   
   
   /** add client to our copy*/
   private void addClient() {
      // A missing client, or one already loaded, leaves the copy as it is.
      if ((client == null) ||  clientAdded) {
         return;
      }

      // The flag is set before any work, so a repeated show cannot load the same client twice.
      clientAdded = true;
      DataFile df = null;
      ColorBarContainer cbc = null;
      
      // data set to display
      Vector v = new Vector();

      // look for multiple 3D Tv displays, or many 2D images
      boolean multiple = false;
      if (client != null) {
         Container pane = client.getParent();
         if (pane != null) {
            // More than one sibling in the client's parent counts as multiple.
            multiple = (pane.getComponentCount() > 1);
            if (!multiple && (client instanceof TvPane)) {              
               // A single pane may still belong to one of several Tvs. For example, a one-pane Tv
               // whose parent holds three Tvs makes multiple true, so the buttons are shown.
               Tv tv = (Tv)SwingUtilities.getAncestorOfClass((tvClass == null ? 
                       (tvClass = loadClass("ncase.swing.Tv")) : tvClass), 
                       client);
               if ((tv != null) && (tv.getParent() != null)) {
                  multiple = (tv.getParent().getComponentCount() > 1);
               }               
            }
         }
      }
      
      // set up client's actions
      if (client instanceof TvPane) {
         
         TvPane client2d = ((TvPane)client);
         // Next/previous buttons appear only for 2D panes with somewhere to step to.
         buttons.setVisible(multiple);

         // get descriptive widgets: data, color bar
         DataFile source = client2d.getDataFile();

         if (source != null) {
            df = source;
            // try to get 2d data as index within 3D data
            if ((source.getDataType() == 0) &&
                (source.dimension[2] > 1)) {
               df = new ImageFile(source,client2d.getIndex(),1);
               df.setMinMax(source.getMinimum(),source.getMaximum());
            }
         }
         // The client's colour bar, copied into the copy's bar further down.
         cbc = client2d.getColorBar();
                 
         // step through images with the mouse wheel
         this.copy.addWheelListener(this);
      }
      else if (client instanceof Tv) {
         
         buttons.setVisible(false);
         copy.removeWheelListener(this);

         Tv client3d = ((Tv)client);
         df = client3d.getDataFile();
         // Writes the client's zoom, pan and colour-bar state into its data file before the copy
         // loads that file.
         recordDisplaySettings(df, client3d);
         cbc = client3d.getColorBar();
      }
      else {
         // Other client kinds are traced and leave df null, so the copy receives an empty data
         // set.
         NCaseUI.trace("ExplorerTool.Fullscreen",
                       "Unexpected client:"+client,
                       2);
      }

      if (df != null) {
         v.addElement(df);
      }

      // build our own view only when needed
      if (copy == null) {
         copy = new TvContainer(true);
         copy.setDragMode(1,null);
         copy.addActionListener(this);
         if (reram != null) {
            copy.setRearrangeManager(reram);
         }
         blank.setViewportView(copy);
      }
      
      // add our version of the color-bar
      if (clonedBar != cbc) {
         ColorBarContainer ourBar = copy.getColorBar();
         if (ourBar == null) {
            copy.showColorBar(true);
            ourBar = copy.getColorBar();
         }
         if (ourBar != null) {
            ourBar.setDefaultWindowInstalled(true);
            ourBar.copy(cbc);
         }
         clonedBar = cbc;
      }

      // v holds the single data file, or nothing if the client gave none.
      copy.setDataSet(v,true,null,false);
      // The controls are refreshed after the data set changes, so their enabled state matches the
      // new content.
      updateButtons();

      // match the matrix and frame of a 3D client
      if (client instanceof Tv) {
         Tv client2 = (Tv)client;
         // For a 3D client, the copy's first Tv takes the client's visible pane matrix and cine
         // frame, then is stepped by zero so that frame is applied.
         this.copy.getTv(0).setMatrix(client2.getVisiblePanes());
         this.copy.getTv(0).setCineFrame(client2.getCineFrame());
         this.copy.getTv(0).stepCineFrame(0);
      }
      this.repaint();
      return;
   }
 
   /** detach client when hidden */
   public void hide() {
      // Clearing both the flag and the client means a later show displays nothing new until
      // setClient is called.
      clientAdded = false;

      super.hide();
   
      client = null;
   }

   /** buttons transmit their command to the displayed TV */
   public void actionPerformed(ActionEvent evt) {
      // Routes commands from the buttons and from the copy. Unknown commands are printed.
      String cmd = evt.getActionCommand();
      
      if ("FSnext".equals(cmd)) {
         stepFrame(true);
      }
      else if ("FSprevious".equals(cmd)) {
         stepFrame(false);
      }
      else if ("selectdata".equals(cmd)) {
         updateButtons();
      }
      else if ("scrolled".equals(cmd)) {
         // ignored
      }
      else if (cmd.startsWith("dragmode=")) {
         // The prefix "dragmode=" is 9 characters, so "dragmode=3" yields 3. A non-numeric suffix
         // throws NumberFormatException from here.
         int newmode = Integer.parseInt(cmd.substring(9));
         setDragMode(newmode);
      }
      else {
         System.out.println("Fullscreen is ignoring "+cmd);
      }
   }
   
   /** step the clients slice */
   protected void stepFrame(boolean forward) {
      // fullscreen of series and tv is attached directly
      if (client == null) {
         // Nothing to step without a client.
         return;
      }
      // A 3D client steps the copy's cine frame and never changes the client.
      if ((copy != null) && (client instanceof Tv)) {
         Tv copyTv = copy.getTv(0);
         if ((copyTv != null) && (copyTv.getNumPanes() > 1)) {
            if (forward) {
               // Steps forward only while a full window of panes still fits. With 10 panes and 4
               // visible, frame 5 advances (5+4<10) but frame 6 does not (6+4=10).
               if (copyTv.getCineFrame() + copyTv.getVisiblePanes()
                     < copyTv.getPaneCount()) {
                  copyTv.showNextCineFrame();
               }
            }
            else {
               // Stepping back stops at frame 0.
               if (copyTv.getCineFrame() > 0) {
                  copyTv.showPreviousCineFrame();
               }
            }
         }
         return;
      }

      // other displays have a parent to step through
      Container pc = client.getParent();
      if (pc == null) {
         return;
      }

      // how many clients do we have?
      int count = 0;
      // Only TvObject children are counted as steppable entries.
      int size = pc.getComponentCount();
      for (int i = 0; i < size; i++) {
         if (pc.getComponent(i) instanceof TvObject) {
            count++;
         }
      }
      // With fewer than two entries there is nothing to switch to.
      if (count < 2) {
         return; // not enough data to switch
      }

      // find where we are in the sequence
      int where;
      // The search assumes the TvObject children take the first count indices. If the client is
      // not found, where ends equal to count.
      for (where = 0; where < count; where++) {
         if (pc.getComponent(where) == client) {
            break;
         }
      }
      
      // assume simple loop through series
      if (forward) {
         // Going forward from the last pane of a series moves on to the next Tv in the enclosing
         // container.
         if (client instanceof TvPane && where + 1 == count) {
            Tv client3d = (Tv)SwingUtilities.getAncestorOfClass((tvClass == null ? (tvClass = loadClass("ncase.swing.Tv")) : tvClass), client);
            if ((client3d != null) && (client3d.getParent() != null)) {
               pc = client3d.getParent();
               int count2d = pc.getComponentCount();
               if (count2d == 1 && count == 1) {
                  return; // no clients to switch to
               }
               for (where = 0; where < count2d; where++) {
                  if (pc.getComponent(where) == client3d) {
                     // Wraps around with modulo. For example, with three Tvs and the current one
                     // at index 2, (2+1)%3 = 0 selects the first Tv, whose pane 0 becomes the
                     // client.
                     Tv client3d2 = ((Tv)pc.getComponent((where+1) % count2d));
                     client = client3d2.getPane(0);
                     // Clearing the flag before addClient forces the new client to be loaded.
                     clientAdded = false;
                     addClient();
                     return;
                  }
               }
            }
         }

         // Otherwise this takes the next sibling with wraparound. For example, with count 5 and
         // where 4, the index is (4+1)%5 = 0.
         client = (JComponent)pc.getComponent((where + 1) % count);
      }
      else {
         // Going back from the first pane moves to the previous Tv.
         if (client instanceof TvPane && where == 0) {
            Tv client3d = (Tv)SwingUtilities.getAncestorOfClass((tvClass == null ? (tvClass = loadClass("ncase.swing.Tv")) : tvClass), client);
            if ((client3d != null) && (client3d.getParent() != null)) {
               pc = client3d.getParent();
               int count2d = pc.getComponentCount();
               if (count2d == 1 && count == 1) {
                  return; // no clients to switch to
               }
               for (where = 0; where < count2d; where++) {
                  if (pc.getComponent(where) == client3d) {
                     // Adding count2d-1 before the modulo keeps the index non-negative. For
                     // example, where 0 of 3 gives (0+2)%3 = 2, and the last pane of that Tv
                     // becomes the client.
                     Tv client3d2 = ((Tv)pc.getComponent((where+(count2d - 1)) % count2d));
                     client = client3d2.getPane(client3d2.getNumPanes() - 1);
                     clientAdded = false;
                     addClient();
                     return;
                  }
               }
            }
         }

         // Adding count before subtracting keeps the index non-negative. For example, where 0 and
         // count 5 give (5+0-1)%5 = 4.
         client = (JComponent)pc.getComponent((count + where - 1) % count);
      }
      
      // Reloads the copy with the newly chosen client.
      clientAdded = false;
      addClient();
   }

   
   //*********************************************************************
   // window listeners
   //*********************************************************************
   
   // listen to minimization events and originating window events
   public void windowActivated(WindowEvent event) {
   }      
   
   /**
    * Window events are received but none of them is acted on.
    */
   public void windowDeactivated(WindowEvent event) {
   }   
   
   public void windowClosed(WindowEvent event) {
   }
   public void windowOpened(WindowEvent event) {}
   public void windowClosing(WindowEvent event) {}
   public void windowDeiconified(WindowEvent event) {}
   public void windowIconified(WindowEvent event) {}
   
   /** step through the frames with the mouse wheel */
   public void mouseWheelMoved(MouseWheelEvent wheel) {
      // A positive rotation steps forward; zero and negative rotations step back.
      if (wheel.getWheelRotation() > 0) {
         stepFrame(true);
      }
      else {
         stepFrame(false);
      }
   }

   //*********************************************************************
   // clean up
   //*********************************************************************
   
   public void dispose() {
      // Each disposal below is wrapped in a try block, so one failure does not stop the rest of
      // the teardown.
      layers = null;
      reram = null;
      
      try {         
         // Disposes the wrapper, which disposes its container, then detaches it from the viewport.
         ControllableTv tv = (ControllableTv)blank.getViewport().getView();
         tv.dispose();
         blank.setViewportView(null);
      }
      catch (Exception nope) {}
      blank = null;

      buttons = null;
      client = null;
      fs = null;

      try {
         // The copy is also disposed directly, and any failure is ignored.
         copy.dispose();
      }
      catch (Exception nope) {}
      copy = null;

      // clonedBar is the client's own colour bar, only copied into ours, so it stays in use.
      clonedBar = null;

      this.removeAll();
      super.dispose();
   }
   
   //********************************************************************
   // rearrange
   //********************************************************************

   /** set the rearrange manager used by our copy */
   public void setRearrangeManager(RearrangeManager ram) {
      // The manager is also kept in reram, so a copy built later in addClient receives it too.
      this.reram = ram;
      if (copy != null) {
         copy.setRearrangeManager(ram);
      }
   }

   //********************************************************************
   // info export
   //********************************************************************
   
   /** record currently selected image settings on this client data file */
   private void recordDisplaySettings(DataFile df, Tv t) {
      // Values are stored as strings. For example, zoom 2.0 becomes "2.0", and a pan of (12,-5)
      // becomes panx "12" and pany "-5".
      df.put("Runtime.display.set","true");
      df.put("Runtime.display.zoom",""+t.getZoom());
      // The cb flag records "true" only when the Tv has a local colour bar, and "false" otherwise.
      if (t.getLocalColorBar() != null) {
         df.put("Runtime.display.cb","true");
      }
      else {
         df.put("Runtime.display.cb","false");
      }
      Point p = t.getPan();
      df.put("Runtime.display.panx",""+p.x);
      df.put("Runtime.display.pany",""+p.y);
   }   

   /** class that buttons will shepherd to the desired location */
   private static class FSButtonContainer extends JComponent {
      private final FullScreen owner;
      private int topMargin;
      
      /**
       * Uses a null layout so doLayout places the single button strip by hand.
       */
      public FSButtonContainer(FullScreen owner, JComponent client) {
         this.owner = owner;
         this.topMargin = 8;
         setLayout(null);
         setOpaque(false);
         add(client);
      }
      
      public void doLayout() {
         // The strip is right-aligned, 96 pixels in from the right edge, at the top margin. For
         // example, a width of 1920 and a strip width of 120 give x = 1920-216 = 1704.
         JComponent buttons = (JComponent)getComponent(0);
         Dimension sz = getSize();
         Dimension bsz = buttons.getPreferredSize();
         buttons.setBounds(sz.width - (bsz.width+96), topMargin, 
                           bsz.width, bsz.height);
      }
      
      /**
       * Takes effect at the next layout pass.
       */
      public void setTopMargin(int margin) {
         this.topMargin = margin;
      }
   }
   
   /** class that will map a full-size front and back into the display */
   private static class FSLayeredContainer extends JComponent {
      private final FullScreen owner;
      
      /**
       * A transparent container with a null layout, so the children below it show through.
       */
      public FSLayeredContainer(FullScreen owner) {
         this.owner = owner;
         setLayout(null);
         setOpaque(false);
      }
      
      public void doLayout() {
         Dimension fullSize = getSize();
         // Every child is stretched over the whole area, so the pane at the back and the button
         // overlay at the front both cover the dialog.
         for (int i = getComponentCount()-1; i >= 0; i--) {
            ((JComponent)getComponent(i)).setBounds(0,0,fullSize.width,fullSize.height);
         }
      }
   }

   /** class that adds the appropriate button controller above container */
   private static class ControllableTv extends JPanel implements ActionListener {
      private TvModeControls ctrl;
      private TvContainer tvc;
      private final FullScreen owner;

      /**
       * Puts the mode controls and the container in one panel with a null layout; doLayout splits
       * the height between them.
       */
      public ControllableTv(FullScreen owner, TvContainer tvc) {
         this.owner = owner;
         setLayout(null);
         this.tvc = tvc;
         this.ctrl = new TvModeControls(this);

         // optionally use small buttons on fullscreen
         if (NCaseUI.getBoolean("Fullscreen.smallButtons")) {
            ctrl.selectSmallButtons(true);
         }
         add(ctrl);
         add(tvc);
      }
      
      public void doLayout() {
         Dimension sz = this.getSize();
         Dimension bsz = ctrl.getPreferredSize();
         
         // buttons on top (default) or buttons on bottom
         if ("TOP".equalsIgnoreCase(NCaseUI.getString("Fullscreen.align","TOP"))) { // Align top
            ctrl.setBounds(0,0,sz.width,bsz.height);
            tvc.setBounds(0,bsz.height,sz.width,sz.height-bsz.height);
         }
         else { // align bottom
            tvc.setBounds(0,0,sz.width,sz.height-bsz.height);
            ctrl.setBounds(0,sz.height-bsz.height,sz.width,bsz.height);
         }
      }
      public void setXrefVisible(boolean visible, TvContainer master) {
         // Forwards straight to the wrapped container.
         tvc.setXrefVisible(visible,master);
      }
      public void addDataFile(DataFile df) {
         tvc.addDataFile(df);
      }

      public boolean hasDataFile(DataFile df) {
         // Compares by identity, so an equal but distinct data file is not found.
         Vector v = tvc.getDataSet();
         if (v == null) {
             return false;
         }
         for (int i = 0; i<v.size(); i++) {
            if (df == v.elementAt(i)) {
                return true;
            }
         }
         
         return false;
      }

      /**
       * Used by the dialog to place the next/previous strip below the controls.
       */
      public int getControlHeight() {
         Dimension bsz = ctrl.getPreferredSize();
         return bsz.height;
      }
      
      public void actionPerformed(ActionEvent evt) {
         // The numeric drag modes are passed through unchanged. For "overlay" and "measure" (7
         // characters), substring(8) also skips one separator, so "overlay=abc" passes "abc".
         String cmd = evt.getActionCommand();
         if (cmd.equals("window")) {
            tvc.setDragMode(1);
         }
         else if (cmd.equals("zoom")) {
            tvc.setDragMode(2);
         }
         else if (cmd.startsWith("overlay")) {
            tvc.setDragMode(5,cmd.substring(8));
            ctrl.setDragMode(5);
         }
         else if (cmd.equals("slice")) {
            tvc.setDragMode(8);
         }
         else if (cmd.startsWith("measure")) {
            tvc.setDragMode(7, cmd.substring(8));
            ctrl.setDragMode(7);
         }
         else if (cmd.startsWith("zoom=X ")) {
            // "zoom=X " is 7 characters, so "zoom=X 2.5" zooms by 2.5. The exact "zoom" test above
            // does not match it.
            double zoom = Double.valueOf(cmd.substring(7)).doubleValue();
            tvc.doZoom(zoom);
         }
         else if (cmd.equals("rotate")) {
            tvc.doRotate(90);
         }
         else if (cmd.startsWith("rotate=")) {
            // "rotate=45" rotates by 45 degrees, while plain "rotate" turns by 90.
            double angle = Double.valueOf(cmd.substring(7)).doubleValue();
            tvc.doRotate(angle);
         }
         else if (cmd.equals("mirrorx")) {
            tvc.doMirror(SwingConstants.HORIZONTAL);
         }
         else if (cmd.equals("mirrory")) {
            tvc.doMirror(SwingConstants.VERTICAL);
         }
         else if (cmd.equals("pan")) {
            tvc.setDragMode(3);
         }
         else if (cmd.equals("rearrange")) {
            tvc.setDragMode(4);
         }
         else if (cmd.startsWith("select=")) {
            tvc.setDragMode(6,cmd.substring(7));
            ctrl.setDragMode(6);
         }
         else if (cmd.startsWith("dragmode=")) {
            int newmode = Integer.parseInt(cmd.substring(9));
            ctrl.setDragMode(newmode);
            tvc.setDragMode(newmode,null);
         }
         else if (cmd.startsWith("Preset=")) {
            WindowPreset preset = new WindowPreset(cmd.substring(7));
            tvc.setWindowPreset(preset);
         }
         else if (cmd.startsWith("setmatrix")) {
            // The default matrix is "2*1". After "setmatrix=" (10 characters) the text up to the
            // first semicolon is used, so "setmatrix=3*2;x" gives "3*2". A semicolon at position 0
            // is kept, because sc must be greater than 0.
            String format = "2*1";
            if (cmd.startsWith("setmatrix=")) {
               format = cmd.substring(10);
               int sc = format.indexOf(";");
               if (sc > 0) {
                  format = format.substring(0, sc);
               }
            }           
            
            // apply the change to selected objects; the loop ends when
            // the selection is exhausted
            TvObject s[] = tvc.getSelection();
            if (s == null) {
               return;
            }
            try {
               for (int i = 0; ; i++) {
                  Tv three = (Tv)s[i];
                  
                  // Tvs with no panes are skipped.
                  if (three.getPaneCount() < 1) {
                     continue;
                  }
                  
                  // pause cine, reset count, reformat, restart cine
                  TvSet tvSet = (TvSet)SwingUtilities.getAncestorOfClass((tvSetClass == null ? (tvSetClass = loadClass("ncase.swing.TvSet")) : tvSetClass), three);
                  // The enclosing set's cine timer is paused around the reset and reformat, and
                  // restarted only if it was running before.
                  boolean wasRunning = tvSet.cineTimerActive();
                  if (wasRunning) {
                     tvSet.stopCineTimer();
                  }
                  three.resetCineFrames();
                  three.setMatrix(format);
                  tvSet.repaint();
                  if (wasRunning) {
                     tvSet.startCineTimer();
                  }
               }
            }
            catch (Exception nope) {
            }
         }
         else if (cmd.startsWith("screenformat")) {
            if (cmd.startsWith("screenformat=")) {
               tvc.screenFormat(cmd.substring(13));
            }
            else {
               tvc.screenFormat("2*1");
            }
         }
         else if (cmd.startsWith("xref")) {

            // Looks up the container that holds the original client, so cross-references can point
            // at it as well as at the copy itself.
            TvContainer outer = (TvContainer)SwingUtilities.getAncestorOfClass((tvContainerClass == null ? (tvContainerClass = loadClass("ncase.swing.TvContainer")) : tvContainerClass), owner.client);
            if (cmd.startsWith("xref=")) {
               if (outer != null) {
                  tvc.setXrefVisible(true,cmd.substring(5),outer);
               }
               tvc.setXrefVisible(true,cmd.substring(5),tvc);
            }
            else {
               // Plain "xref" toggles cross-referencing, while "xref=" always turns it on with the
               // given argument.
               if (tvc.isXrefed()) {
                  tvc.setXrefVisible(false,tvc);
               }
               else {
                  if (outer != null) {
                     tvc.setXrefVisible(true,outer);
                  }
                  tvc.setXrefVisible(true,tvc);
               }
            }
         }
         else {
            System.out.println("Fullscreen skip tv action: "+cmd);
         }

         // The controls are refreshed after every command, including unrecognised ones.
         updateButtons();
      }
      public void showFirstImage() {
         tvc.getTv(0).stepCineFrame(0);
      }
      
      /**
       * Enables each control group from the copy's current series and selection.
       */
      public void updateButtons() {
         // screen-format button displays the current layout.
         boolean reformattable = currentIsReformatable();
         boolean triangulatable = currentIsTriangulatable();
         boolean couldXref = couldBeXRefed();
         
         // at the very least, we need an Tv selected 
         int scount = tvc.getNumVisibleSeries();
         int scount2 = tvc.getNumSeries();
         ctrl.setButtonsEnabled(scount > 0);
         ctrl.setArrangeEnabled(scount > 1);
         ctrl.setFormatEnabled((!triangulationSelected()) && (scount2 > 1));
         ctrl.setMatrixEnabled(reformattable);
         ctrl.setImageOpsEnabled((scount > 0) && 
                                 (currentIsImage()) && 
                                 (!triangulationSelected()));
         ctrl.setTriangulationEnabled(triangulatable);
         ctrl.setTriangulated(triangulationSelected());
         ctrl.setXrefEnabled(couldXref);
         ctrl.setXrefOn(tvc.isXrefed());
         // The default series layout is "2x1". Exactly two visible series give "1x1", and a single
         // visible series gives a raster sized from the total series count.
         String layout = "2x1";

         if (scount == 2) {
            layout = "1x1";
         }
         else if (scount == 1){
            RasterDimension format = new RasterDimension(scount2);
            layout = ""+format.width+"x"+format.height;
         }
         ctrl.setDefaultSeriesLayout(layout,new ScreenFormatIcon(layout));

         // the image layout is updated only when images can be reformatted
         if (reformattable) {
            // The same layout rule is applied to the images of the single selected Tv, using its
            // visible and total pane counts.
            scount = tvc.getVisibleImageCount();
            scount2 = getCurrentImageCount();
            
            layout = "2x1";
            if (scount == 2) {
               layout = "1x1";
            }
            else if (scount == 1) {
               RasterDimension format = new RasterDimension(scount2);
               layout = ""+format.width+"x"+format.height;
            }
            ctrl.setDefaultImageLayout(layout,new ScreenFormatIcon(layout));
         }
      }
      public void setDragMode(int newmode) {
         ctrl.setDragMode(newmode);
      }
      
      private int numSeriesReferences() {
         try {
            TvContainer outer = (TvContainer)SwingUtilities.getAncestorOfClass((tvContainerClass == null ? (tvContainerClass = loadClass("ncase.swing.TvContainer")) : tvContainerClass), owner.client);
            // One less than the number of scrollables around the original client, meaning the
            // other series available to reference. For example, 3 gives 2. Any failure, including
            // no enclosing container, gives 0.
            return outer.getScrollableCount() - 1;
         }
         catch (Exception nope) {
            return 0;
         }
      }
      
      /** ask the owner if it has others to reference. */
      private boolean couldBeXRefed() {
         return (numSeriesReferences() > 0);
      }

      /** ask the display if ready for xrefs */
      public boolean isXrefed() {
         return tvc.isXrefed();
      }
      
      /** ask the display if it can change formats */
      private boolean currentIsReformatable() {
         TvObject s[] = tvc.getSelection();
         // Requires exactly one selected object.
         if ((s == null) || (s.length != 1)) {
            return false;
         }

         // stop if anything isn't reformattable
         for (int i = 0; i < s.length; i++) {
            // A selected Tv needs an enclosing set that allows it to be reformatted. A selected
            // non-Tv object passes.
            if (s[i] instanceof Tv) {
               TvSet outer = tvc.getTvSet();
               if (outer != null) {
                  if (outer.getReformatAllowed(s[i]) == false) {
                     return false;
                  }
               }
               else {
                  return false;
               }
            }
         }

         return true;
      }

      /** ask the display if the items are images */
      private boolean currentIsImage() {
         TvObject s[] = tvc.getSelection();
         // Exactly one selection is needed. Only a Tv backed by a TextFile is rejected.
         if ((s == null) || (s.length != 1)) {
            return false;
         }

         // stop if anything is a text file
         for (int i = 0; i < s.length; i++) {
            if (s[i] instanceof Tv) {
               DataFile df = ((Tv)s[i]).getDataFile();
               if ((df != null) && (df instanceof TextFile)) {
                  return false;
               }
            }
         }

         return true;
      }

      /** find the number of images in the current image */
      private int getCurrentImageCount() {
         TvObject s[] = tvc.getSelection();
         // Returns the pane count of the single selected Tv, and 0 in every other case.
         if ((s == null) || (s.length != 1)) {
            return 0;
         }

         if (s[0] instanceof Tv) {
            return ((Tv)s[0]).getPaneCount();
         }
         return 0;
      }

      /** triangulation is not supported */
      private boolean currentIsTriangulatable() {
         // A constant false keeps the triangulation control disabled.
         return false;
      }
      
      /** triangulation is never selected */
      private boolean triangulationSelected() {
         // A constant false means the format and image-operation checks are never blocked by
         // triangulation.
         return false;
      }

      private void dispose() {
         // A failure while disposing the container is ignored, so the fields are still cleared.
         try {
            tvc.dispose();
         }
         catch (Exception nope) {}
         tvc = null;
         ctrl = null;
         this.removeAll();
      }
   }

   //*********************************************************************
   // class utilities
   //*********************************************************************
   
   /** find a class for string */
   static Class loadClass(String name) {
       Class c = null;
       try {
           // A missing class becomes NoClassDefFoundError, which is an Error, so the catch
           // (Exception) blocks around the callers do not swallow it.
           c = Class.forName(name); 
       }
       catch(ClassNotFoundException cnfe) {
           throw new NoClassDefFoundError(cnfe.getMessage());
       }
       
       return c;
   }  

}
