package ncase.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import ncase.util.RasterDimension;

/**
* Layout Components in a Raster Format.
* <b>Dimensions</b>The number of columns and rows are expressed as a Dimension.<br>
* <b>Modification</b>The layout may be changed while the Container is being displayed unlike other AWT layouts.<br>
* <b>Portrait</b>The layout can choose between portrait and landscape presentations.<br>
* <b>Auto-Size</b>The smart <i>doLayout</i> method assumes that the Container will be resized each time. Very fast.
*/

public class TvRasterLayout implements LayoutManager,TvLayout {
	
	private boolean portrait;
	private Dimension format;
	private boolean maximized=false;	//that everything is on formats
	private Point offset;
	private Dimension subformat;
	private int startIndex = 0;
	
	/**
	* Create a Default Layout. The format is one item 1x1 centered both horizontal and vertical.
	*/
	public TvRasterLayout () {
		format = new Dimension(1,1);
	}
	
	
	/**
	* Lay out components in a Container
	* @see java.awt.LayoutManager
	* @param parent The Container whose children will be layed out.
	*/
	public void layoutContainer (Container parent) {
		Dimension dim=parent.getSize();
		Insets i = parent.getInsets();
		dim.width-=(i.left+i.right);
		dim.height-=(i.top+i.bottom);
		
		// In maximized mode only the subformat window at offset is given cells; all other
		// components are moved out of view.
		Dimension df = format;
		int skipy=0;
		int skipx=0;
		if (maximized) {
			df = subformat;
			skipx = offset.x;
			skipy = offset.y;
		}
				
		Rectangle ret;
		int rx=0;		//current row and column
		int ry=0;
		int left=i.left;
		int top=i.top;
		// Cell size in pixels uses integer division, so leftover pixels stay empty on the right
		// and bottom.
		int ww = dim.width/df.width;
		int hh = dim.height/df.height;
		int gridCount=0;
		boolean outOfGrid=false;
		
		
		Component comp;
		int components = parent.getComponentCount();
		int vacantGrids = (format.width*format.height)-components;
		int cit=0;
		// Layout starts at startIndex and wraps to 0, so the slots rotate like a cine.
		if (startIndex!=0)										//allow for movable start slot
			cit=startIndex;
		do try {
			comp=parent.getComponent(cit);
			if (comp==null)
				return;
			// Grid position comes from the visit count, not the component index, so the first
			// visited component takes the top-left slot.
			int x = gridCount%format.width;		//wrap if just missed
			int y = gridCount/format.width;
			gridCount++;
			// Wraps to index 0 only while fewer grid slots than components have been used.
			if (++cit==components) {
				if (gridCount<components)
					cit=0;
			}
			if ((outOfGrid==false)&&(y>=skipy&&y<skipy+df.height)&&(x>=skipx&&x<skipx+df.width)) {
				ret = comp.getBounds();
				int sw = ww;
				int sh = hh;
				if (ret.x!=left||ret.y!=top||ret.width!=sw||ret.height!=sh) {
					comp.setBounds(left,top,sw,sh);
					if (comp.isVisible()==true)
						comp.doLayout();
				}
				rx++;
				left+=ww;
				if (rx>=df.width) {
					ry++;
					top+=hh;
					if (ry>=df.height) {
						outOfGrid=true;
						ry=0;
						top=i.top;
					}
					rx=0;
					left=i.left;
				}
			} else {
				Dimension dim2=comp.getSize();
				// Components outside the window are moved far off-screen instead of hidden; they
				// are left alone if they already fill the whole area.
				if ((dim2.width!=dim.width)||(dim2.height!=dim.height)) {
					comp.setBounds(99999,99999,ww,hh);	//move components outside the grid out of view
				}
			}
		} catch (Exception e) {
			return;
		} while (cit!=startIndex);
	}
	
	
	/**
	* Preferred size is the parent size.
	* @return The parent component size.
	* @param parent The Container whose size is wanted.
	*/
	public Dimension preferredLayoutSize(Container parent) {
		return parent.getSize();
	}
	
	
	/**
	* Minimum size is the parent size.
	* @return Minimum size.
	* @param parent The Container.
	*/
	public Dimension minimumLayoutSize(Container parent) {
		return parent.getSize();
	}
	
	
	/***
	* Null method.
	* @see java.awt.LayoutManager
	* @param the name of the component being added.
	* @param new Component to be added.
	*/
	public void addLayoutComponent(String name, Component comp) {;}
	
	
	/***
	* Null method.
	* @see java.awt.LayoutManager
	* @param comp Component to be removed.
	*/
	public void removeLayoutComponent(Component comp) {;}
	
	
	/**
	* Sets up portraiture for the layout. If light but not critical this affects the next use of setFormat(int).
	* @param p A flag whether Portrait is to be used.
	* @see #setFormat(int)
	*/
	public void setPortrait(boolean p) {
		portrait=p;
	}
	
	
	/**
	* Resize the format of this layout. Non-destructive. Useful when formerly cached data needs to be displayed quickly.
	* @param y The number rows.
	* @param x The number of columns.
	*/
	public void setFormat (int y,int x) {
		// Values below 1 are raised to 1, so the format is never zero and the divisions in
		// layoutContainer stay valid.
		if (x<1)x=1;
		if (y<1)y=1;
		format = new Dimension(x,y);
	}
	
	
	/**
	* Resize the format of this layout by an integer. Non-destructive. Useful when formerly cached data needs to be displayed quickly.
	* <p>Special Case : format == 0 is changed to 1x1 not zero
	* @param i The number cells
	*/
	public void setFormat (int i) {
		RasterDimension d = new RasterDimension(i,portrait);
		setFormat(d.height,d.width);
	}
	
	
	/**
	* Resize the format of this layout by a string. Non-destructive. Useful when formerly cached data needs to be displayed quickly.
	* <p>The format of the string is 3x4 or 3*4 for 3 columns and 4 rows.
	* <p>Special Case : format == 0 is changed to 1x1 not zero
	* @param format The format string
	*/
	public void setFormat (String format) {
		Dimension d = toFormat(format);
		setFormat(d.height,d.width);
	}
	
	
	/**
	* Translate a string to a Dimension for use as a raster layout
	* <p>Special Case : format == 0 is changed to 1x1 not zero
	* @param format A format such as "5x3"
	* @return A translate Dimension
	*/
	public Dimension toFormat (String format) {
		int x=1,y=1;
		try {
			StringTokenizer t = new StringTokenizer(format,"x*");
			x = Integer.parseInt(t.nextToken());
			y = Integer.parseInt(t.nextToken());
		} catch (Exception e) {
			// A bad or one-number string falls back to RasterDimension with the count parsed so
			// far, default 1.
			return new RasterDimension(x,portrait);
		}
		return new Dimension(x,y);
	}
	
	public int getCellCount (String format) {
		Dimension dim = toFormat(format);
		return dim.width*dim.height;
	}
	


	
	/**
	* Returns the current format.
	* @return The format.
	*/
	public Dimension getFormat () {
		return format;
	}
	
	
	/**
	* Returns the number of cells in layout.
	* @return The format.
	*/
	public int getCells() {
		return format.width*format.height;
	}
	
	
	/**
	* Switches to maximized mode. Useful when can cause maximize or restore in only slightly delayed mode.
	* <p>The maximized setting is true when the differ to the real format. The real format maybe a 4x3 image and the maximized setting is to 1x1 of slot 10.
	* @param dim The sub-format to show, or null to unmaximize
	* @param x The x slot to maximize in.
	* @param y The y slot to maximize in.
	*/
	public void setMaximized(Dimension dim, int x, int y) {
		if (dim==null) {
			maximized=false;
			return;
		}
		maximized=true;
		subformat=dim;
		offset = new Point(x,y);
	}
	
	public String toString() {
		return new StringBuffer("TvRasterLayout[").append(format.width).append(",").append(format.height).append("]").toString();
	}
	
	public void setMaximized(Dimension dim,int slot) {
		// Converts a slot number to a column and row, e.g. slot 7 in a 4-wide format is column 3,
		// row 1.
		setMaximized(dim,slot%format.width,slot/format.width);
	}
	
	
	/**
	* Gets the sub-format when maximizes.
	*/
	public Dimension getSubFormat() {
		if (subformat!=null)
			return subformat;
		return format;
	}


	/**
	* Is image maximized?
	*/
	public boolean getMaximized() {
		return maximized;
	}


	/**
	* Rotates the layout around a corner in a tv fashion. For cines.
	*/
	public void setStartIndex(int i) {
		startIndex = i;
	}


	/**
	* Returns the rotate offset.
	*/
	public int getStartIndex() {
		return startIndex;
	}
}
