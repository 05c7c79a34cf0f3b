/*
 * A movable overlay panel that builds its widgets from comma-separated spec strings, places each
 * at a requested position, and reports the values of keyed widgets as "key:=value" lines.
 * addWidget parses a spec, creates the widget and any label, and stores an unscaled position in a
 * "PreferredLocation" client property. The inner layout manager then scales those positions by the
 * ratio of the actual panel size to the preferred panel size. Button presses are passed to the
 * listener given to setActionListener.
 */
package ncase.maps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import ncase.swing.OverlayObject;

public class MapsPanel
extends OverlayObject
implements ActionListener
{
	private JLabel	titleBox;
	private java.awt.event.ActionListener parent;
	private int panelIndex;
	/**
	 * When set, this replaces the inherited preferred size and becomes the reference size that the
	 * layout divides by.
	 */
	private Dimension preferredSize;

	public MapsPanel() {
		super();

		setBackground(Color.lightGray);
		setForeground(Color.black);
		setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		setLayout(new PanelLayout());

		// The title has no PreferredLocation, so the layout centres it horizontally at the running
		// nextY.
		titleBox = new JLabel("Pukka-J", JLabel.CENTER);
		add(titleBox);

		isMoveable = true;
		width = height = -1.0;
	}

	 public Insets getInsets() {
		 return new Insets(3, 3, 8, 3);
	 }

	 /**
	  * Adding titleBox back after clearing keeps the title, so the panel can be refilled by new
	  * addWidget calls.
	  */
	 public void removeAll() {
		 super.removeAll();
		 add(titleBox);
		 panelIndex = 0;
	 }

	 public void setTitle(String title) {
		 titleBox.setText(title);
	 }

	 public void setPreferredSize(Dimension size) {
		 preferredSize = size;
	 }

	 public Dimension getPreferredSize() {
		 return (preferredSize == null ? super.getPreferredSize() : preferredSize);
	 }

	 public void paint(Graphics g) {
		 Dimension d = getSize();

		 g.setColor(getBackground());
		 g.fillRect(0, 0, d.width, d.height);

		 getBorder().paintBorder(this, g, 0, 0, d.width, d.height);

		 // When selected, a one-pixel rectangle is drawn 2 px inside the edge, under the children
		 // painted next.
		 if(selected) {
			 g.setColor(getForeground());
			 g.drawLine(2, 2, d.width-3, 2);
			 g.drawLine(2, d.height-3, d.width-3, d.height-3);
			 g.drawLine(2, 3, 2, d.height-3);
			 g.drawLine(d.width-3, 2, d.width-3, d.height-3);
		 }
		 paintChildren(g);
	 }

  public void setActionListener(java.awt.event.ActionListener parent) {
  	this.parent = parent;
  }

  /**
   * Only children that carry a "key" client property contribute, in child order and separated by
   * newlines. A slider keyed "speed" at 40 followed by a checked box keyed "loop" gives
   * "speed:=40\nloop:=1". Keyed components of other types give "key:=" with an empty value.
   */
  public String getKVPValues() {
  	String kvp = "";
    Object o, key;
  	try {
  		// Runs until getComponent throws past the last child.
  		for(int i=0;;)
  		if(((o = getComponent(i++)) instanceof JComponent) &&
  			 ((key = ((JComponent)o).getClientProperty("key")) != null)) {
  			if(kvp.length() > 0)
  				kvp += "\n";
  			// A key that is not a String throws here, which ends the walk at this child.
  			kvp += (String)key + ":=";
  			if((o instanceof JSlider))
  				kvp += ((JSlider)o).getValue();
  			else if((o instanceof JTextField))
  				kvp += ((JTextField)o).getText();
  			else if((o instanceof JCheckBox))
  				if(((JCheckBox)o).getModel().isSelected())
  					kvp += "1";
  				else
  					kvp += "0";
  		}
  	} catch(Exception we) {}
  	return(kvp);
  }

  /**
   * Specs take the form "type,x,y,name[,extra]". A missing type defaults to M, and a missing name
   * to empty. Types B, M, V, O and S create a button, label, text field, checkbox or slider. Any
   * other type is printed and ignored.
   */
  public void addWidget(String spec) {
  	JComponent child;
  	String name = null;
  	JLabel label;
    int xPos, yPos;
    StringTokenizer st = new StringTokenizer(spec, ",");
    String type;

  	try { type = st.nextToken(); } catch(Exception e) { type = "M"; }
  	try {
    	// If either coordinate is missing or not an integer, both fall back to 4.
    	xPos = Integer.parseInt(st.nextToken());
    	yPos = Integer.parseInt(st.nextToken());
  	} catch(Exception e) {
  		xPos = yPos = 4;
  	}
  	try { name = st.nextToken(); } catch(Exception e) { name = ""; }

  	if("B".equals(type)) {
  		child = new JButton(name);
  		((JButton)child).addActionListener(this);
  		((JButton)child).setActionCommand("Panel " + name + ":=1\n");
  	}
  	else if("M".equals(type))
  		child = new JLabel(name);
  	else if("V".equals(type)) {
  		String value;
  		try { value = st.nextToken(); } catch(Exception e) { value = ""; }
  		// Short values are padded to exactly 16 characters so the field is wider, and longer
  		// values are kept whole. For example, "abc" becomes "abc" plus 13 spaces.
  		if(value.length() < 16) {
  			value += "                ";
  			value = value.substring(0, 16);
  		}
  		child = new JTextField(value);
  		((JTextField)child).putClientProperty("key", name);
  		label = new JLabel(name);
  		label.setForeground(Color.black);
  		label.setBackground(Color.lightGray);
  		Dimension d = label.getPreferredSize();
  		// The label ends 4 px left of the field. A 40 px label with xPos 100 sits at x 56.
  		setPreferredBounds(label, xPos-d.width-4, yPos, d.width, d.height);
  		add(label);
  	}
  	else if("O".equals(type)) {
  		int i;
  		// Any nonzero integer checks the box. A missing or non-numeric token leaves it unchecked.
  		try { i = Integer.parseInt(st.nextToken()); } catch(Exception e) { i = 0; }
  		JCheckBox checkbox = new JCheckBox("");
  		if(i != 0)
  			checkbox.setSelected(true);
  		checkbox.putClientProperty("key", name);
  		child = checkbox;
  		label = new JLabel(name);
  		label.setForeground(Color.black);
  		label.setBackground(Color.lightGray);
  		Dimension d = label.getPreferredSize();
  		setPreferredBounds(label, xPos-d.width-4, yPos, d.width, d.height);
  		add(label);
  	}
  	else if("S".equals(type)) {
    	int min, max;
    	// If either bound fails to parse, both reset to 0 and 100.
    	try {
    		min = Integer.parseInt(st.nextToken());
    		max = Integer.parseInt(st.nextToken());
    	} catch(Exception e) {
    		min = 0;
    		max = 100;
    	}
    	label = new JLabel(name);
    	label.setForeground(Color.black);
    	label.setBackground(Color.lightGray);
    	Dimension d = label.getPreferredSize();
    	setPreferredBounds(label, xPos, yPos, d.width, d.height);
    	add(label);
    	// The slider starts right after its label.
    	xPos += d.width;
    	child = new JSlider();
    	((JSlider)child).setMaximum(max);
    	((JSlider)child).setMinimum(min);
    	((JSlider)child).setPreferredSize(new Dimension(128, 32));
    	((JSlider)child).putClientProperty("key", name);
  	}
  	else {
  		System.out.println("Unknown widget spec: " + spec);
  		return;
  	}

  	child.setForeground(Color.black);
  	child.setBackground(Color.lightGray);
  	// The preferred size taken now is pinned by setPreferredBounds, so the layout keeps it later.
  	Dimension d = child.getPreferredSize();
  	setPreferredBounds(child, xPos, yPos, d.width, d.height);
  	add(child);
  }

  public void actionPerformed(ActionEvent e) {
  	if(parent != null)
  		parent.actionPerformed(e);
  }

  /**
   * Sets the bounds at once and also records the unscaled position that layoutContainer scales on
   * each layout.
   */
  private void setPreferredBounds(JComponent c, int x, int y, int w, int h) {
  	c.setBounds(x, y, w, h);
  	c.setPreferredSize(new Dimension(w, h));
  	c.putClientProperty("PreferredLocation", new Point(x, y));
  }

  private class PanelLayout
  implements LayoutManager {

  public PanelLayout() {
  	super();
  }

  /**
   * Only positions are scaled; sizes stay at their preferred values. With a preferred size of
   * 200x100 and an actual size of 300x100, widthRatio is 1.5 and a child at x 40 moves to x 60. A
   * negative x centres the child, and a negative y uses nextY.
   */
  public void layoutContainer(Container parent) {
	Dimension psize = parent.getSize();
	// A zero-size panel would scale every position to zero, so layout waits for real bounds.
	if((psize.width <= 0) || (psize.height <= 0))
		return;
  	try {
  		double	widthRatio = 1.0, heightRatio = 1.0;
  		JComponent child;
  		Dimension d;
  		Point location;
  		int x, y, nextY = 4;

  		// Scale preferred locations by the ratio of actual to preferred panel size.
  		d = ((JComponent)parent).getPreferredSize();
  		if(d.width > 0)
  			widthRatio = (double)psize.width/(double)d.width;
  		if(d.height > 0)
  			heightRatio = (double)psize.height/(double)d.height;

  		for(int i=0;;) {
  			// The loop ends when the index passes the last child, or when a child is not a
  			// JComponent.
  			child = (JComponent)parent.getComponent(i++);
  			d = child.getPreferredSize();
  			try {
  				location = (Point)child.getClientProperty("PreferredLocation");
  			} catch(Exception e) {
  				location = null;
  			}
  			if(location != null) {
  				x = (location.x < 0 ? (psize.width-d.width)/2 : (int)(location.x * widthRatio));
  				y = (location.y < 0 ? nextY : (int)(location.y * heightRatio));
  			}
            else {
  				x = (psize.width-d.width)/2;
  				y = nextY;
  			}
  			// nextY starts at 4 and grows by every child's height, including children placed at an
  			// explicit position.
  			nextY += d.height;
  			child.setBounds(x, y, d.width, d.height);
  		}
  	} catch(Exception e) {
  		// Do nothing.
  	}
  }

  public Dimension preferredLayoutSize(Container parent) {
  	// Both size queries report the panel's current size, so the layout never asks for a different
  	// size.
  	return(parent.getSize());
  }

  public Dimension minimumLayoutSize(Container parent) {
  	return(parent.getSize());
  }

  /**
   * Children are tracked through their client properties, not here.
   */
  public void addLayoutComponent(String name, Component child) {
  	// Do nothing.
  }

  public void removeLayoutComponent(Component child) {
  	// Do nothing.
  }
  }
}
