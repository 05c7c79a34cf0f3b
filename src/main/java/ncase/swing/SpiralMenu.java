/*
 * Draws a radial menu. Each added item becomes a round translucent button, kept in a tree keyed by
 * its command text. A button's distance from a fixed origin grows with its level, and its angle
 * steps with its index among all buttons of the same depth. The first item is the root and the
 * only one not hidden at first; later items attach under the item whose command equals their
 * entry. Hovering a visible button selects the path to it, hides buttons off that path and reveals
 * its children, and leaving clears the selection.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;

import ncase.tree.Thumbnail;

/**
 * A Swing component that lays out menu items as round buttons
 * placed around their parent item, level by level.
 *
 */
public class SpiralMenu extends JComponent {

	private MenuTree tree;
	private SelectionManager selection;

	/**
	 * Seven colors with alpha 128, handed to buttons in turn.
	 */
	private static final Color[] palette = {
		new Color(41,80,87,128),
		new Color(137,167,201,128),
		new Color(235,188,12,128),
		new Color(146,177,120,128),
		new Color(213,79,68,128),
		new Color(218,225,201,128),
		new Color(223,151,136,128)
	};

	/**
	 * Counts added items; taken modulo the palette size it picks each color, so the eighth item
	 * reuses the first.
	 */
	private int nextColorIndex;

	/**
	 * Callback a RoundButton uses to report the start and end of a hover.
	 */
	private static interface RoundButtonListener {
		public void setActive(Object button, boolean isActive);
	}

	public SpiralMenu() {
		
		setLayout(null);

		// The manager has no tree until the first item is added.
		selection = new SelectionManager(this); 
	}

	
	/**
	 * Same as the overload below, without a rollover icon.
	 */
	public void addMenuItem(int level, String label, String command, Icon icon, int type, String entry) {
		addMenuItem(level, label, command, icon, type, entry, null);
	  }


	  public void addMenuItem(int level, String label, String command, Icon icon, int type, 
	  						  String entry, Icon rollovericon) {
		// The command becomes the button's text, which the tree uses as its lookup key.
		RoundButton rb = new RoundButton(this, level, command,icon);
		rb.setBackground(palette[(nextColorIndex++)%palette.length]);
		rb.setRolloverIcon(rollovericon);
		rb.setRoundButtonListener(selection);
		add(rb);

		// The first item becomes the root whatever its level. A later item whose entry matches no
		// node's text is still added as a component but stays out of the tree.
		if(tree == null) {
			tree = new MenuTree(rb);
			selection.setTreeModel(tree);
			rb.setHidden(false);
		} else {
			rb.setHidden(true);
			tree.addNode(entry,rb);
		}
	  }  
	 
	  /**
	   * Does nothing.
	   */
	  public void addActionListener(ActionListener l) {
	  }
	  
	  /**
	   * Vertical white-to-beige gradient, with the buttons painted over it.
	   */
	  public void paint(Graphics g) {
		Dimension size = getSize();
		
		Graphics2D g2 = (Graphics2D) g;
		Color topColor = new Color(255,255,255,255);
		Color bottomColor = new Color(240,233,217,255);
		g2.setPaint(new GradientPaint(0,0,topColor, 0, size.height, 
			bottomColor));		
		g2.fillRect(0,0,size.width,size.height);
		
		super.paintChildren(g);
	  }

	  /**
	   * Height divided by 800, clamped to 0.4..1: a 600 px tall menu gives 0.75, a 200 px one
	   * gives 0.4.
	   */
	  protected double getScale() {
		double scale = (double)getSize().height/800d;
		if(scale > 1) {
			scale = 1;
		} else if(scale < 0.4) {
			scale = 0.4;
		}

		return scale;
	  }

	  /**
	   * Gives each RoundButton its scaled preferred size at its computed point; other components
	   * are left alone.
	   */
	  public void doLayout() {
	    double scale = getScale();
	    int count = getComponentCount();
	    for(int a=0; a < count; a++) {
	      Component c = getComponent(a);
	      
	      if(c instanceof RoundButton) {
	        RoundButton rb = (RoundButton) c;
	        
	        rb.setScale(scale);
	        Dimension pref = rb.getPreferredSize();
	        Point p = getButtonLocation(rb);
	        rb.setBounds(p.x, p.y, pref.width, pref.height);
	      }
	    } 
	  }
	  
	  /**
	   * The origin (100,200) and the step radius 192 are both scaled. The angle in degrees is
	   * angles[level] + angleVariance[level]*index, with 0° pointing straight down since sin gives
	   * x and cos gives y; the tables cover levels 0 to 4. At scale 1, level 1, index 2:
	   * 110-70=40°, so x≈100+123=223 and y≈200+147=347.
	   */
	  private Point getButtonLocation(RoundButton b) {
	  	getSize();
	  	double scale = getScale();
	  	int radius = (int) (192d*scale);
	  	int level = b.getLevel(); 
	  	Point p = new Point( (int) (100d*scale), (int) (200d*scale) );
	  	
	  	double[] angles = {0.0, 110.0, 110.0, 110.0, 110.0};
	  	double[] angleVariance = {0.0, -35.0, -15.0, -10.0, -5.0};
	  	int[] increments = {1, 4, 8, 16, 32};
	  	
	  	int index = tree.getIndexAtLevel(b);
		  	
	  	double angle = angles[level] + angleVariance[level] * index;
	  	angle = angle / 180d * Math.PI;
	  	
	  	double calc = 1;
		
		p.x += (int) (Math.sin(angle) * ((double)level * (double)radius * calc));
	  	p.y += (int) (Math.cos(angle) * ((double)level * (double)radius * calc));	
	  	
	  	return p;
	  }
	  
	  /**
	   * First component at level 0, or null if there is none.
	   */
	  protected RoundButton getRootButton() {

	  	for(int a=0; a < getComponentCount(); a++) {
	  		Component c = getComponent(a);
	  		if(c instanceof RoundButton) {
	  			RoundButton rb = (RoundButton)c;
	  			if(rb.getLevel() == 0) {
	  				return rb;
	  			}
	  		}
	  	}

	  	return null;
	  }

	
	/**
	 * Turns hover events into selection and visibility changes in the tree; until setTreeModel is
	 * called it only repaints.
	 */
	private class SelectionManager implements RoundButtonListener  {

		private JComponent canvas;
		private MenuTree tree;
		
		public SelectionManager(JComponent canvas) {
			this.canvas = canvas;
		}

		public void setTreeModel(MenuTree tree) {
			this.tree = tree;
		}


		/**
		 * Leaving a button clears only the selection; hidden flags stay as the last hover left
		 * them. The whole canvas repaints because many buttons can change at once.
		 */
		public void setActive(Object o, boolean active) {
			RoundButton rb = (RoundButton) o;
			if(tree != null) {
				if(active) {
					tree.highlightPath(rb);
					tree.showRelativesOf(rb);

				} else {
					tree.deselectAll();
				}
			}
			canvas.repaint();
		}

	}

	/**
	 * Each node is an Object[3]: [0] the RoundButton, [1] a Vector of child nodes, [2] the parent
	 * node, or null for the root.
	 */
	protected class MenuTree {

		private Object[] treeRoot;

		public MenuTree(RoundButton root) {
			treeRoot = new Object[3];
			
			treeRoot[0] = root;
			treeRoot[1] = new Vector();
			treeRoot[2] = null;
		}

		/**
		 * Nothing is added when no node's text equals label.
		 */
		public void addNode(String label, RoundButton rb) {
			Object[] root = findNode(treeRoot, label);

			if(root != null) {
				Vector v = (Vector) root[1];
				Object[] leaf = new Object[3];
				leaf[0] = rb;
				leaf[1] = new Vector();
				leaf[2] = root;
				v.addElement(leaf);

			}
		}

		/**
		  * Recursively searches using label as key.
		  */
		private Object[] findNode(Object[] root, String label) {

			// Preorder search, so with duplicate texts the first match wins.
			if(label.equals(((RoundButton) root[0]).getText())) {
				return root;	
			} else {
				Vector v = (Vector) root[1];
				for(int a=0;a < v.size(); a++) {
					Object[] node;
					if( (node = findNode((Object[]) v.elementAt(a), label)) != null) {
						return node;
					}
				}
			}

			return null;
		}

		/**
		 * Walks the parent links upward, filling the array from the end; the array length comes
		 * from getLevel, so the button's level must equal its depth in the tree.
		 */
		public RoundButton[] getPath(RoundButton rb) {
			Object[] node = findNode(treeRoot, rb.getText());

			RoundButton[] path = new RoundButton[rb.getLevel()+1];
			for(int a=path.length-1; a >= 0; a--) {
				path[a] = (RoundButton) node[0];
				node = (Object[]) node[2];
			}

			return path;

		}

		private void deselect(Object[] node) {
			((RoundButton) node[0]).setSelected(false);

			Vector v = ((Vector) node[1]);
			for(int a=0; a < v.size(); a++) {
				deselect((Object[]) v.elementAt(a));
			}
		}

		public void deselectAll() {
			deselect(treeRoot);	
		}

		/**
		 * Clears every selection, then selects each button from the root to rb.
		 */
		public void highlightPath(RoundButton rb) {
			deselectAll();

			RoundButton[] path = getPath(rb);
			for(int a=0; a < path.length; a++) {
				path[a].setSelected(true);
			}
		}


		/**
		  * Checks whether path contains rb.
		  */
		private boolean inPath(RoundButton rb, Object[] path) {
			for(int a=0; a < path.length; a++) {
				if(path[a] == rb) {
					return true;
				}	
			}

			return false;
		}

		
		/**
		 * Hides every node off the path and unhides the children of the path's last node. Each
		 * child is unhidden after the recursive call, because that call hides it when it is off
		 * the path.
		 */
		private void showRelativesOf(Object[] node, RoundButton[] path) {

			RoundButton rb = (RoundButton) node[0];

			rb.setHidden(!inPath(rb, path));
			
			Vector v = (Vector) node[1];
			boolean isInPath = (rb == path[path.length-1]);

			for(int a=0; a < v.size(); a++) {
				Object[] child = (Object[]) v.elementAt(a);
				showRelativesOf(child, path);
				if(isInPath) {
					((RoundButton) child[0]).setHidden(false);
				}
			}
		}

		public void showRelativesOf(RoundButton rb) {

				RoundButton[] path = getPath(rb);

				Object[] node = treeRoot;
				showRelativesOf(treeRoot, path);
		}

		/**
		 * Position of rb among its parent's children: 0 for the root, -1 when not found.
		 */
		public int getIndexOfChild(RoundButton rb) {
			Object[] node = findNode(treeRoot, rb.getText());

			if(node == null) {
				return -1;
			}

			Object[] parent = (Object[]) node[2];
			if(parent == null) { //root node
				return 0;
			}

			Vector v = (Vector)parent[1];
			for(int a=0; a < v.size(); a++) {
				if( ((Object[])v.elementAt(a))[0] == rb) {
					return a;
				}
			}


			return -1;
		}
		
		/**
		  * Gets the relative position of node based on level
		  */
		public int getIndexAtLevel(RoundButton rb) {
			// Index of rb among all nodes at its depth, in preorder. It adds rb's sibling index,
			// the child counts of the parent's earlier siblings, and the nodes at that depth that
			// countBefore finds before the grandparent. With root R, children A (A1, A2) and B
			// (B1), B1 gets 0 + 2 + 0 = 2.
			Object[] node = findNode(treeRoot, rb.getText());

			if(node == null) {
				return -1;
			}

			Object[] parent = (Object[]) node[2];
			if(parent == null) { //root node
				return 0;
			}

			Vector v = (Vector)parent[1];

			int a;
			int posInLevel = 0;
			for(a=0; a < v.size(); a++) {
				if( ((Object[])v.elementAt(a))[0] == rb) {
					posInLevel = a;
					break;
				}
			}
			

			Object[] grandParent = (Object[])parent[2];
			if(grandParent == null) {
				return posInLevel;
			}

			v = (Vector)grandParent[1];

			for(int b=0; b < v.size(); b++) {
				Object[] sibling = (Object[]) v.elementAt(b);

				if(sibling == parent) {
					break;
				} else {
					posInLevel += ((Vector)sibling[1]).size();	
				}
			}

			// Depth counts the parent links up to the root.
			int depth = 0;
			for(Object[] n = node; n[2] != null; n = (Object[]) n[2]) {
				depth++;
			}
			int[] count = new int[1];
			countBefore(treeRoot, grandParent, depth, count);
			posInLevel += count[0];

			return posInLevel;
		}

		/**
		  * Counts nodes depth levels below node that come before stop in depth-first order.
		  */
		private boolean countBefore(Object[] node, Object[] stop, int depth, int[] count) {
			// Stops once stop is reached, so nodes inside stop's own subtree are not counted;
			// count is an array so the recursive calls can add to one total.
			if(node == stop) {
				return true;
			}
			if(depth == 0) {
				count[0]++;
				return false;
			}
			Vector v = (Vector) node[1];
			for(int a=0; a < v.size(); a++) {
				if(countBefore((Object[]) v.elementAt(a), stop, depth-1, count)) {
					return true;
				}
			}
			return false;
		}
	}

/**
  * A round button is a Swing JComponent that draws an icon
  * in a transparent circle that fades in intensity using different
  * opacity levels. 
  *
  */
  private static class RoundButton extends JComponent implements MouseListener {

    private int level;
    private String text;
    private Thumbnail thumbnail;
    private Thumbnail rolloverThumbnail;
    private double scale;
    /**
     * True while the mouse is over the button; isSelected is set separately by the tree's path
     * highlight.
     */
    private boolean activated;
    private boolean isSelected;
    private boolean isHidden;
    private RoundButtonListener listener;
    private final SpiralMenu menu;
    
    public RoundButton(SpiralMenu menu, int level, String text, Icon icon) {
      this.menu = menu;
      scale = 1;
      this.level = level;
      this.text = text;
      if(icon != null) {
      	thumbnail = new Thumbnail(icon); 
      } 
      
      addMouseListener(this);
    }

    public void setRoundButtonListener(RoundButtonListener listener) {
    	this.listener = listener;
    }

    public void setSelected(boolean isSelected) {
    	this.isSelected = isSelected;
    }

    public void setHidden(boolean isHidden) {
    	this.isHidden = isHidden;
    }

    public void setRolloverIcon(Icon icon) {
    	if(icon != null) {
    		rolloverThumbnail = new Thumbnail(icon);
    	} else {
    		rolloverThumbnail = null;
    	}
    }

    public void setScale(double scale) {
    	this.scale = scale;
    }
    
    public int getLevel() { return this.level; }
    public String getText() { return text; }
    
    /**
      * Paints the button as fading concentric circles with its icon on top.
      */
    public void paint(Graphics g) {
      // Opacity is 0.1 when hidden, 1.0 when hovered or selected, and 0.5 otherwise. Four ovals,
      // each inset 1 px further, scale alpha by 0.25, 0.5, 0.75 and 1.0, so the center stacks
      // densest. A color with alpha 128 at opacity 0.5 gives ring alphas 16, 32, 48 and 64.
      Dimension size = getSize();
      Color bgcolor = getBackground();
      
      double opacity = 0.5;
      if(isHidden) {
      	opacity = 0.1;
      } else if(activated || isSelected) {
      	opacity = 1.0;
      }

      int centerdiam = (int) (64d * scale); 

      for(int a=0; a < 4; a++) {
        double opfactor = 1d - (double)(3-a) * 0.25d;
        
        Color bg = new Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), 
          				    (int) (opacity * bgcolor.getAlpha() * opfactor)); 

        g.setColor(bg);
        g.fillOval(a, a, centerdiam - 2*a, centerdiam - 2*a);
      }
      
      // A visible hovered button also gets a white rounded box running from the circle's center to
      // its bottom-right corner.
      if(!isHidden && activated) {
      	g.setColor(Color.white);
      	int x = centerdiam / 2;
      	g.fillRoundRect(x, x,size.width - x,size.height - x,10,10);
      }
      
      Thumbnail th = this.thumbnail;
      if(activated && rolloverThumbnail != null) {
      	th = rolloverThumbnail;
      } 
      
      //draw icons.
      if(!isHidden && th != null) {
        // The icon is 80% of the circle and centered: at scale 1 it is 51 px with a 6 px offset.
        int iconsize = centerdiam * 80 / 100;
        th.setPreferredSize(new Dimension(iconsize, iconsize));
        int offset = (centerdiam - iconsize) / 2;
        th.paintIcon(this, g, offset, offset);
      }
    }

    
    /**
     * Hidden buttons ignore hover, so only revealed buttons drive the menu.
     */
    public void mouseEntered( MouseEvent me ) {
    	if(isHidden) {
    		return;
    	}
      	activated = true;
      	
      	if(listener != null) {
      		listener.setActive(this, true);
      	} else {
      		repaint();
      	}
    	
    }
  
    public void mouseExited(MouseEvent me) {
    	if(isHidden) {
    		return;
    	}
    	activated = false;
    	
    	if(listener != null) {
      		listener.setActive(this, false);
      	} else {
      		repaint();
      	}
    }

    public void mouseReleased(MouseEvent me) {
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mousePressed(MouseEvent me) {
    }
        
    /**
     * 200x80 at scale 1, leaving room beside the 64 px circle for the white box.
     */
    public Dimension getPreferredSize() {
      return new Dimension((int)(200d*scale), (int)(80d*scale));	
    }
    
 }


 
  
}
