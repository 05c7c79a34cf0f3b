package ncase.swing.settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;

import ncase.util.NCaseUI;

/** The <code>PrefsTabPanel</code> class allows the user to set 
 * preferences in Dicom Explorer.  This is a parent class for 
 * the panels displayed within the tab pane.
 */

public class PrefsTabPanel extends JPanel {
	
	
  private static boolean DEBUG = false; // true if printing of debug info is desired
  
  private JSplitPane splitPane;
  private JSplitPane sndSplitPane;
  private JScrollPane optionsView;
  private JScrollPane htmlView;
  private JTextPane textPane;
  private JPanel optionsPane;
  private JButton restore;
  private JLabel lblSettingsTitle;
  private Color LINE_LT_GRAY;
  private Color LINE_DK_GRAY;
  private Dimension sz;
  private Dimension minimumSize;
  
  public PrefsTabPanel() {
  	
  	LINE_LT_GRAY = new Color(245, 245, 245);
  	LINE_DK_GRAY = new Color(50, 50, 50);
  	minimumSize = new Dimension(150, 150);
  	
  	initialisePanel();
  	setFurniture();
  	addFurniture();
  }
  
  /** Method to initialise panel objects. */
  private void initialisePanel() {
  	
  	// With a null layout nothing is placed automatically, so every child must be sized and placed
  	// in doLayout.
  	setLayout(null);
  	splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
  	sndSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
  	lblSettingsTitle = new JLabel(NCaseUI.getTranslation("Settings"));
  	restore = new JButton();
  	optionsPane = new JPanel();
  	optionsView = new JScrollPane(optionsPane);
    textPane = new JTextPane();
    htmlView = new JScrollPane(textPane);
    textPane.setEditable(false);
    textPane.setCaretPosition(0);
    textPane.setMargin(new Insets(5,5,5,5));
  }
  
  /** Method to set objects furniture. */
  private void setFurniture() {
  	
  	optionsPane.setBackground(Color.WHITE);
  	optionsView.setMinimumSize(minimumSize);
  	splitPane.setRightComponent(optionsView);
  	splitPane.setDividerLocation(175);
    sndSplitPane.setTopComponent(splitPane);
    sndSplitPane.setBottomComponent(htmlView);
    // The horizontal split (tree and options) sits above the help pane; both divider positions are
    // pixel values from the left and top.
    sndSplitPane.setDividerLocation(275);
    restore.setText(NCaseUI.getTranslation("Restore Defaults"));
  }
  
  /** Method to add objects to panel. */
  private void addFurniture() {
  	
  	add(lblSettingsTitle);
  	add(sndSplitPane);
  	add(restore);
  }
  
  public void doLayout() {
  	
  	sz = this.getSize();
    // The split panes fill the width less 5 px per side and start at y 30 below the title; the 70
    // px height cut leaves room for the Restore button.
    sndSplitPane.setSize(sz.width - 10, sz.height - 70);
    sndSplitPane.setLocation(5, 30);
  	lblSettingsTitle.setSize(40, 15);
  	lblSettingsTitle.setLocation(15, 10);
  	restore.setSize(125, 25);
  	// The button is anchored 150 px from the right and 30 px from the bottom, so it follows
  	// resizes.
  	restore.setLocation(sz.width - 150, sz.height - 30);
  }
  
  public void paint (Graphics g) {
  	
  	super.paint(g);
  	// Two adjacent 1 px lines, dark above light, draw an engraved rule beside the title at y 17 to
  	// 18.
  	g.setColor(LINE_LT_GRAY);
  	g.drawLine(60, 18, 430, 18);
  	g.setColor(LINE_DK_GRAY);
  	g.drawLine(60, 17, 430, 17);
  }
  
  /** A method to return the panel of options. */
  protected JPanel getOptionsPane() {
  	
  	return this.optionsPane;
  }
  
  /** A method to set the panel of options. */
  protected void setOptionsPane(JPanel p, int dividerLocation) {
  	
  	// A new scroll pane is built around the new panel, so earlier references to the old options
  	// pane or view no longer refer to what is shown.
  	this.optionsPane = p;
  	optionsView = new JScrollPane(optionsPane);
  	optionsView.setMinimumSize(minimumSize);
  	this.splitPane.setRightComponent(optionsView);
  	// Replacing the right component can move the divider, so the caller passes the location to
  	// restore.
  	this.splitPane.setDividerLocation(dividerLocation);
  }
  
  /** A method to return the panel of html documentation */
  protected JTextPane getEdPane() {
  	
  	return this.textPane;
  }
  
  /** Method to return the Split Pane of this document. */
  protected JSplitPane getTreeSplitPane() {
  	
  	return this.splitPane;
  }
  
  public boolean getDebugStatus() {
    
    return DEBUG;
  }
}
