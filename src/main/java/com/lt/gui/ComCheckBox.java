/*
 * Shows a checkbox inside a hand-cursor JLabel that can sit at a Position in a Swing text
 * document, and keeps its font, color and size settings for later reads. setStyle builds the font
 * and resizes the label from getPreferredSize, which uses the checkbox's natural size unless a
 * positive width or height was given. doLayout then stretches the inner checkbox over the whole
 * label. getActiveClone makes a separate JCheckBox whose clicks are copied back to the inner
 * checkbox through actionPerformed; the mouse handlers do nothing.
 */
package com.lt.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.text.Position;

/**
 * An active component representing a checkbox.
 *
 */
public class ComCheckBox extends JLabel
  implements MouseListener, MouseMotionListener, ActiveComponent, ActionListener {

	private static final long serialVersionUID = 20080901111423L;
	private boolean             aLeft     = false;
	 // Cursor for mouse.
	 private Cursor              cursor    = new Cursor(Cursor.HAND_CURSOR);
	 
	 
	 // Dimension of entire panel
	 private Dimension           dimension = null;
	 private JCheckBox checkBox  = null;
	 private Position  position  = null;
	 private String    font      = null;
	 private Color     color     = null;
	 private int       fSize     = -1;
	 private boolean   bold      = false;
	 private boolean   italic    = false;
	 
	
	/**
	 * Create a checkbox without specifying a position
	 * 
	 */
	public ComCheckBox(String label, boolean selected, String font, Color color, int fSize, boolean bold, boolean italic, int width, int height ){
		// Passes a null position, so getPosition returns -1 until setPosition is called; the
		// arguments are reordered for the other constructor.
		this(label, font, color, fSize, bold,italic,selected,null, width,height);
	}
	
	
	/**
	 * Create a checkbox at a position in a document
	 * 
	 */
	public ComCheckBox( String label, String font, Color color, int fSize, boolean bold, boolean italic, boolean selected, Position position,  int width, int height ){
		
		super();
	    // A width or height of zero or less, such as -1, means the checkbox's own preferred size
	    // is used in that direction.
	    dimension = new Dimension(width,height);
	    this.position = position;
	    // With no layout manager, only doLayout places the inner checkbox.
	    setLayout( null );
	    addMouseListener(this);
	    addMouseMotionListener(this);
	
	    setCursor(cursor);
	    
	    checkBox = new JCheckBox( label );
	    checkBox.setOpaque(false);
	    checkBox.setSelected(selected);
	    add(checkBox);
	    
	    // Runs after the checkbox exists because it sets that checkbox's font and resizes this
	    // label.
	    setStyle(font, color, fSize, bold, italic);
	}
	
	
	public void setSelected(boolean selected){
		checkBox.setSelected(selected);
	}
	
	
	 public Component getActiveClone(){

	    // The clone copies the text, font, color, state and current bounds but is a distinct
	    // component. Registering this as its listener keeps the inner checkbox in step when the
	    // clone is toggled, and the CloneOf property leads back to this object.
	    JCheckBox t_checkBox = new JCheckBox(checkBox.getText());
	    t_checkBox.setBounds(getBounds());
	    t_checkBox.setOpaque(false);
	    t_checkBox.setForeground( checkBox.getForeground() );
	    t_checkBox.setFont(checkBox.getFont());
	    t_checkBox.setSelected(checkBox.isSelected());
	    // The clone does not paint a focus indicator.
	    t_checkBox.setFocusPainted(false); 
	    t_checkBox.addActionListener(this);
	    t_checkBox.putClientProperty("CloneOf", this);
	    return t_checkBox;
	  }
	
	  /**
	   * A Swing Position's offset shifts as text is inserted or removed before it, so the value
	   * follows document edits.
	   */
	  public int getPosition() {
	    if (position == null)
	      return -1;
	    return position.getOffset();
	  }
	  
	  public void actionPerformed(ActionEvent e) {
		  Object o = e.getSource();
		  // Only JCheckBox sources are handled, such as clones from getActiveClone.
		  if (o instanceof JCheckBox) {
			  checkBox.setSelected(((JCheckBox) o).isSelected());
		  }
	  }
	  
	    
	  /**
	   * Listeners are attached to the inner checkbox, so they receive that checkbox's focus events
	   * rather than the label's.
	   */
	  public void addFocusListener(FocusListener l){
		  checkBox.addFocusListener(l);
	  }
	  

	  public void setStyle(String font, Color color, int fSize, boolean bold, boolean italic){
		  
		int style = Font.PLAIN;
		
		this.font   = font;
		this.fSize  = fSize;
		this.bold   = bold;
		this.italic = italic;
		this.color = color;
		
		// Maps the flags to an AWT style, e.g. bold plus italic gives BOLD | ITALIC, otherwise a
		// single flag or PLAIN.
		if(bold && italic){
			style = Font.BOLD | Font.ITALIC;
		}else if(bold){
			style = Font.BOLD;
		}else if(italic){
			style = Font.ITALIC;
		} 
		
		checkBox.setFont(new Font( font, style, fSize ));
		checkBox.setForeground(color);
		// Resizing after the font change lets an auto-sized checkbox fit the new text metrics.
		setSize(getPreferredSize());
	  }
	  

	  /**
	   * get the preferred size of the panel
	   * 
	   */
	  public Dimension getPreferredSize(){

		  // Each positive dimension overrides independently, e.g. width 300 with height -1 gives
		  // 300 wide by the font-derived height.
		  Dimension size = checkBox.getPreferredSize();
		  
		  if(dimension.width > 0){
			  size.width = dimension.width;
		  }
		  
		  if(dimension.height > 0){
			  size.height = dimension.height;
		  }
		  
		  return size;
	  }
	  
	  
	  /**
	   * Get the minimum size of the panel
	   * 
	   */
	  public Dimension getMinimumSize(){
	    // Minimum and maximum both equal the preferred size so containers keep the component at
	    // that size.
	    return getPreferredSize();
	  }
	  
	  
	  /**
	   * Get the maximum size of the panel
	   * 
	   */
	  public Dimension getMaximumSize(){
	    return getPreferredSize();
	  }
	  
	  
	  /**
	   * Do the layout of the panel
	   * 
	   */
	  public void doLayout(){
		  
		  Dimension size = getSize();
		  checkBox.setBounds(0,0,size.width,size.height);
	  } 
	  
	  
	  /**
	   * Set the current position of the panel
	   * 
	   */
	  public void setPosition(Position newPosition) {
	    position = newPosition;
	  }
	  
	  
	  /**
	   * Get the current position of the panel as a string
	   * 
	   */
	  public String getPositionStr(){
	    // Formats the document offset as decimal text; it needs a non-null position.
	    return (new StringBuffer()).append("").append(position.getOffset()).toString();
	  }
	  
	  
	  // Mouse listener interface. Does nothing.
	  public void mouseClicked(MouseEvent e){
	  }
	  
	  
	  public void mouseEntered(MouseEvent e){    
	
	  }
	  
	  
	  public void mouseExited(MouseEvent e){
	    
	  }
	  
	  
	  public void mousePressed(MouseEvent e){
	  }
	  
	  
	  public void mouseReleased(MouseEvent e){
	    
	  }
	  
	  
	  // MouseMotionListener interface.
	  public void mouseMoved(MouseEvent e){
	    
	  }
	  
	  
	  public void mouseDragged(MouseEvent e){
	    
	  }
	  
	
	  public int getCcbWidth(){
		  // Reports the current actual size, which setStyle last set from getPreferredSize.
		  return getSize().width;
	  }
	  
	
	  public int getCcbHeight(){
		  return getSize().height;
	  }


	public Color getCcbColor() {
		return color;
	}
	
	
	public String getCcbText() {
		return checkBox.getText();
	}
	
	
	public String getCcbFont() {
		return font;
	}
	
	
	public int getCcbSize() {
		return fSize;
	}
	
	
	public boolean getCcbBold() {
		return bold;
	}
	
	
	public boolean getCcbItalic() {
		return italic;
	}
	
	
	public boolean isSelected(){
		return checkBox.isSelected();
	}

	
	public String getCcbWidthStr(){
		  return (new StringBuffer()).append("").append(getSize().width).toString();
	  }
	
	
	public String getCcbHeightStr(){
		  return (new StringBuffer()).append("").append(getSize().height).toString();
	}


}
