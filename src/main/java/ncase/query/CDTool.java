/*
 * Hosts a CD browser panel: a button bar above a StudySelector that shows the results of one
 * CDQueryModel. Button and menu commands arrive in actionPerformed, which steps series or images
 * in the selector and then calls selectionUpdate to enable only the stepping buttons that can
 * still move. The query model is created on the first submitQueries call and reused on every
 * refresh.
 */
package ncase.query;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPanel;

import ncase.swing.ButtonBarContainer;
import ncase.swing.DisplayPageListener;
import ncase.swing.ImageSelectionListener;
import ncase.swing.PukkaApp;
import ncase.swing.ToolBarManager;
import ncase.swing.TvMenu;
import ncase.util.DialogGenerator;
import ncase.util.NCaseUI;

public class CDTool extends JPanel implements PukkaApp,
	ActionListener, ImageSelectionListener, ToolBarManager, 
        DialogGenerator, PropertyChangeListener, DisplayPageListener
{
  private StudySelector studies;
  private CDToolControls control;
  private ActionListener desktop;
  private ExplorerOptions options;
  private ButtonBarContainer bars;
  private CDQueryModel cdQuery;
		
  /**
   * A null layout means doLayout alone positions the two children.
   */
  public CDTool() 
  {
    super();	
    this.setLayout(null);

/* Setup a button bar container */
    bars = new ButtonBarContainer();
    // The bar container reports preferred-size changes here so the panel can lay itself out again.
    bars.addPropertyChangeListener(this);
    add(bars);

/* Add the control buttons */
    control = new CDToolControls(this);
    bars.addButtonBar(control, "CD Explorer", 0);

    studies = new StudySelector();
    studies.setActionListener(this);
    studies.setSelectionListener(this);
    add(studies);
  }
		
  /**
   * The bars take their preferred height across the full width, and the selector fills the
   * remaining height below them.
   */
  public void doLayout() {
   Dimension size = getSize();
   Dimension barsSize = bars.getPreferredSize();
   bars.setBounds(0,0,size.width,barsSize.height);
   studies.setBounds(0,barsSize.height,size.width,size.height-barsSize.height);
  }

  public void setDesktopListener(ActionListener listener) {
    desktop = listener;
    studies.setDesktopListener(listener);
  }

  public void addQueryParameter(String p, String t, String v) {
    studies.addQueryParameter(p, t, v);
  }

  /**
   * The model is built once, aimed at "D:\", and registered with the selector; later calls only
   * resubmit the existing queries.
   */
  public void submitQueries() {
    if (cdQuery == null) {
	cdQuery = new CDQueryModel("First Mounted CD", "D:\\");
        studies.addQuery(cdQuery.getDataSource(), cdQuery);
    }
    studies.submitQueries();
  }

  public String getName() {
    return "Dicom Explorer Pukka-J";
  }

  public void dispose() {
    studies.dispose();
  }

  /**
   * ImageSelectionListener method.
   */
  public void selectionChanged(Object source, Vector selection) {
  }

  /**
   * PropertyChangeListener method.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if ("PreferredSize".equals(evt.getPropertyName())) {
      // Resize the container.
      revalidate();
      repaint();
    }
  }


  /**
   * Command strings match those set by CDToolControls and by the Tools menu.
   */
  public void actionPerformed(ActionEvent e) {
    String action = e.getActionCommand();
    if (action.equals("refresh")) {
           submitQueries();
		
    } else if (action.equals("preferences")) {
      // The dialog is created on first use with this panel as its listener and reused afterwards.
      if (options == null) {
        Frame parent = NCaseUI.getParentFrame(this);
        options = new ExplorerOptions(parent, "CD Options", false);
        options.setOptionListener(this);
      }
  /* Establish a general throttle delay */
      NCaseUI.setThrottle(2000);
      options.setVisible(true);

    } else if (action.equals("selecttab")) {
        selectionUpdate();
    } else if (action.equals("selectdata")) {
        selectionUpdate();
    } else if (action.equals("back-se")) {
        studies.stepCurrentSeries(-1);
        selectionUpdate();

    } else if (action.equals("forward-se")) {
        studies.stepCurrentSeries(1);
        selectionUpdate();
        
    } else if (action.equals("back-im")) {
        studies.stepCurrentImage(-1);
        selectionUpdate();
    } else if (action.equals("forward-im")) {
        studies.stepCurrentImage(1);
        selectionUpdate();
    } else if (action.startsWith("Tools")) {
     // Removes "Tools" and the one separator character after it, leaving the menu entry name, such
     // as "Standard Buttons".
     action = action.substring(6);
     if (action.startsWith("Standard")) {
      control.setVisible(!control.isVisible());
     }
    } else if (action.equals("dataupdated")) {

    }
  }

  public void selectionUpdate() {
   studies.getTotalVisibleSeriesCount();
   studies.getSeriesCount();
   int imCountVis = studies.getCurrentImageCount();
   boolean backSe = false;
   boolean forwardSe = false;
   boolean backIm = false;
   boolean forwardIm = false;

   // A direction is enabled only when not everything fits. Example: 10 series, 4 visible, offset 6
   // gives back enabled and forward disabled, since 6 is not below 10 - 4.
   int seCount = studies.getNumVisTvs();
   int allVis  = studies.getNumTvs();
   if (seCount < allVis) {
    int oPos = studies.getTvOffset();
    if (oPos > 0) backSe = true;
    if (oPos < (allVis-seCount)) forwardSe = true;
   }
   
   int imCount = studies.getVisibleImageCount();
   if (imCount < imCountVis) {
    int oPos = studies.getCurrentImageOffset();
    if (oPos > 0) backIm = true;
    if (oPos < (imCountVis-imCount)) forwardIm = true;
   }
   control.setNavigation(backSe, forwardSe, backIm, forwardIm);
  }


  /**
   * Hide the options dialog
   */
  public void collapseDialog() {
	if (options != null && options.isVisible()) options.setVisible(false);
  }


  /**
   * Every repaint first sets a 1000 ms throttle, while opening preferences sets 2000 ms.
   */
  public void repaint() {
/* Establish a general throttle delay */
      NCaseUI.setThrottle(1000);
    super.repaint();
  }


  public void dataLoaded(Component tc) {
  }

  public void dataUpdated(Component tc) {}
  public void pageRemoved(Component tc) {}

  /**
   * ToolBarManager method.
   */
  public JMenu getToolsMenu() {
    // The on or off icon shows whether the standard buttons are visible, matching the toggle in
    // actionPerformed.
    String menuNames[] = {"Standard Buttons"};
    String states[] = new String[menuNames.length];
    if (control.isVisible()) {
       states[0] = "on.gif";
    } else {
       states[0] = "off.gif";
    }
    return new TvMenu("Tools", "tools.gif", menuNames, states, this, null, 0, 0);
  }

  }
