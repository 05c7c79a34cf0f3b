package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
* Overlays on a Container control the display and position of OverlayObjects owned by the container (or the container's children). 
* @see ncase.swing.OverlayObject, ncase.swing.OverlayObjectGenerator
*/

public class TvOverlay extends JComponent implements OverlayObjectListener,Runnable {

	/**
	 * Margins keep snapped objects off the parent's edges; only the snap positions in
	 * overlayObjectSetBounds use them.
	 */
	private static final int RIGHT_MARGIN = 8;	//pixel value for offset on right
	private static final int LEFT_MARGIN = 2;
	private static final int TOP_MARGIN = 4;
	private static final int BOTTOM_MARGIN = 4;
	
	/**
	 * Fallback color map, used when an added object has no map of its own.
	 */
	private Color [] map;

	/**
	* Create an overlay that trys to emulate TV.
	*/
	public TvOverlay () {
		// Non-opaque with a null layout, so the parent shows through and children are placed only
		// by overlayObjectSetBounds.
		super();
		setOpaque(false);
		setLayout(null);
	}
	
	/**
	* Given some object, figure out the OverlayObject's. Add all objects.
	*/
	public void addObjectGenerator (OverlayObjectGenerator generator) {
		OverlayObject[] objects;
		
		// Registered before the current objects are read, so the generator can report later
		// changes here.
		generator.addOverlayObjectListener(this);
		objects = generator.getOverlayObjects();
		if (objects == null)
			return;
		for (int i=0,j=objects.length;i<j;i++)
			addOverlayObject(objects[i]);
	}
	
	/**
	* Allow any old relay for OverlayObject's parent events.
	*/
	public void addParentListener (JComponent child) {
		if (child instanceof MouseListener)
			this.addMouseListener((MouseListener)child);
		if (child instanceof MouseMotionListener)
			this.addMouseMotionListener((MouseMotionListener)child);
	}
	
	
	/**
	* Add an overlay object, position it and listen to its events. (Not Synchronized)
	*/
	public void addOverlayObject (JComponent cursorObject) {
		OverlayObject object = (OverlayObject)cursorObject;
		
		overlayObjectSetBounds(object);
		// An object that is already a descendant is not registered again; if it is a direct child
		// it is only moved to index 0, the top of the z-order.
		if (isAncestorOf((Component)object)) {
			if (object.getParent()==this)
				add((Component)object,0);
		} else {// add if not there
			// The object's own map wins over the overlay map; colorIndex must be a valid index
			// into whichever map is used.
			if (object.map!=null)
				object.setForeground(object.map[object.colorIndex]);
			else if (map!=null)
				object.setForeground(map[object.colorIndex]);
			object.addObjectListener(this);
			add((Component)object);
		}
	}

	/**
	* Render keepers to graphics (Not Synchronized)
	* @param g graphics in component space
	* @param sensitive paint sensitive items?
	* @param px x offset to draw on graphics
	* @param py y offset to draw on graphics
	* @param sw the source width
	* @param sh the source height
	*/
	public void paintScaled (Graphics g,boolean sensitive,int px,int py,int sw,int sh) {
		paintScaled(g,true,sensitive,px,py,sw,sh);
	}
	
	
	/**
	* Render keepers to graphics (Not Synchronized)
	* @param g graphics in component space
	* @param all paint all?
	* @param sensitive paint sensitive items?
	* @param px x offset to draw on graphics
	* @param py y offset to draw on graphics
	* @param sw the source width
	* @param sh the source height
	*/
	public void paintScaled (Graphics g,boolean all,boolean sensitive,int px,int py,int sw,int sh) {
		Component component;
		int c,x,w,dh;
		double sx,sy,y,fy;
		Dimension dim;
		Rectangle r;
		OverlayObject object;
		
		c=getComponentCount();
		dim=getSize();
		// Ratio of overlay size to source size; a zero sw or sh gives an infinite or NaN scale.
		sx = (double)dim.width/(double)sw;
		sy = (double)dim.height/(double)sh;
	
		for (int i=0;i<c;i++) {
			component = getComponent(i);
			if (component.isVisible()==false)									//visible=false marks component to be removed
				continue;
			if (component instanceof OverlayObject==false)						//item not a overlayobject?
				continue;
			r= component.getBounds();
			object = (OverlayObject)component;
			if (object.visibleParent()==false)
				continue;
			if ((all==true)||(object instanceof OverlayContainer)) {			//paint only focus or all designer objects
				if ((object.isSensitive()==false)||(sensitive==true)) {				//only paint non-sensitive objects or sensitive objects when asked
					// Bounds are divided by the scale to map component space into source space,
					// e.g. with sx 2.0, x 100 becomes 50.
					x = (int)(r.x/sx);
					w = (int)(r.width/sx);
					if (object.getAnchor()==8)				//anchor 8 scales vertically by the parent's width
						fy = object.getFontScalingTo((int)(object.getParent().getSize().width/sx));
					else
						fy = sy;
					// Vertical scale comes from the object's font scaling for anchor 8, and from
					// sy otherwise.
					y= r.y/fy;
					dh = (int)(r.height/fy);
					object.paintDirect(g,px+x,py+(int)y,w,dh);
				}		
			}
		}
	}


	/**
	* When parent has paint repainted, repaint it ourselves
	*/
	public void parentRepainted (Rectangle r) {
		if (isShowing()==false)
			return;
		if (SwingUtilities.isEventDispatchThread()) {
			repaint();
		} else try {
			// Off the event thread, run() is executed on it and this call blocks until repaint has
			// been issued; failures are ignored.
			SwingUtilities.invokeAndWait(this);
		} catch (Exception re) {
		}
	}
	
	
	/**
	* Just do what the parent says
	*/
	public void parentChangedShape (JComponent [] o) {
		OverlayObject[] keepers;
		
		try {
			// The cast fails unless the array was created as OverlayObject[], in which case
			// nothing is updated.
			keepers=(OverlayObject[]) o;
		} catch (ClassCastException ce) {
			return;
		}
		int i=0;
		// Loops until the end of the array or any other exception; a single failing object also
		// stops the remaining ones.
		while (true) try {
			overlayObjectSetBounds(keepers[i++]);
		} catch (Exception ie) {
			break;
		}
	}
	
	
	/**
	* Respond to object events by telling parent
	*/
	public void objectEvent (JComponent object,boolean remove) {
		double dx, dy;
		OverlayObject overlayObject;
		TvObject parent;
		Container ancestor, container;
		Rectangle dataBounds;
		Point pos,focus,ppos;
		Dimension pd;
		
		// Removal goes through the overlay parent, which must be a TvObject; any failure is
		// ignored.
		if (remove==true) try {
			overlayObject=(OverlayObject)object;
			((TvObject)overlayObject.getOverlayParent()).removeOverlayObject(overlayObject);
			if (isShowing()==false)
				return;
			if (SwingUtilities.isEventDispatchThread())
				repaint();
			return;
		} catch (Exception re) {
			return;
		}
		
		try {
			overlayObject=(OverlayObject)object;
			parent=(TvObject) overlayObject.getOverlayParent();
			pos=overlayObject.getLocation();
			ancestor = getParent();
			container = parent;
			// Subtracts each container's location up to this overlay's parent, giving a position
			// relative to that parent.
			while (container!=null&&ancestor!=container) {	//translate to tiled image coordinates
				ppos=container.getLocation();
				pos.x-=ppos.x;
				pos.y-=ppos.y;
				container = container.getParent();
			}
			dataBounds = parent.getDataBounds();
			if (overlayObject.getRelativeToParent()==true) {
				pd=parent.getSize();
				dataBounds=new Rectangle(0,0,pd.width,pd.height);	//object is at x=0
			}
			focus=overlayObject.getFocus();
			// Position becomes a fraction of the data bounds at the object's focus point, e.g.
			// pos.x 150, data x 50, width 200 gives 0.5; a zero width or height gives infinity or
			// NaN.
			pos.x-=dataBounds.x;
			pos.x+=focus.x;
			pos.y-=dataBounds.y;
			pos.y+=focus.y;
			dx = pos.x;
			dx /= (double)dataBounds.width;
			dy = pos.y;
			dy /= (double)dataBounds.height;
			overlayObject.setLocation(dx,dy);
		} catch (Exception e) {
			return;
		}
	}
	
	
	/**
	* Thread a single call to repaint
	*/
	public void run () {
		repaint();
	}


	/**
	* Set the color map and the foreground of the overlay objects whose
	* parent is the given component or lies below it (all objects when null).
	*/
	public void setOverlayColors (JComponent checkAnc, Color[] colorMap) {
		OverlayObject o;
		JComponent parent;
		int i=0;
		
		// The map is stored even when no object matches, so objects added later use it.
		map=colorMap;
		// Iterates until getComponent throws past the last child; an object with a bad colorIndex
		// also ends the loop.
		while (true) try {
			Component c=getComponent(i++);
			if (c instanceof OverlayObject==false)
				continue;
			o=(OverlayObject)c;
			parent=o.getOverlayParent();
			if (checkAnc!=null)
				if (checkAnc!=parent)
					if (checkAnc.isAncestorOf(parent)==false)
						continue;	// not our color so don't change
			o.setColorMap(colorMap);
			o.setForeground(colorMap[o.colorIndex]);
		} catch (Exception e) {
			break;
		}
	}

	
	/**
	* Set the color map and the foreground of all overlay objects.
	*/
	public void setOverlayColors (Color[] colorMap) {
		setOverlayColors(null,colorMap);
	}
	

	/**
	* Set the bounds of all objects. (not sync)
	*/
	public void doLayout () {
		Component component;
		LayoutManager m;
		int i =0;
		
		while (true) try {
			component = getComponent(i++);
			if (component instanceof OverlayObject) {
				overlayObjectSetBounds((OverlayObject)component);
				// Each object is positioned first, then its own layout, if any, places its
				// children.
				m = ((Container)component).getLayout();
				if (m!=null)
					m.layoutContainer((Container)component);
			}
		} catch (Exception e) {
			break;
		}		
	}
	
	
	public void reParent (JComponent newParent, OverlayObject[] objects) {
		int i=0;
		
		while (true) try {
			// Cursors keep their current parent; every other object is moved to newParent and
			// repositioned.
			if (objects[i] instanceof TvCursor) {		//keep cursors with overay
				i++;
				continue;
			}
			objects[i].setOverlayParent(newParent);
			overlayObjectSetBounds(newParent,objects[i++]);
		} catch (Exception ie) {
			return;
		}
	}
	
	
	private void overlayObjectSetBounds (OverlayObject o) {
		overlayObjectSetBounds(o.getOverlayParent(),o);
	}

	
	// the overall bounds
	// the scan region ... where to place or relative to
	// the relative region ... what object is relative to
	private void overlayObjectSetBounds (Container parent,OverlayObject o) {
		Rectangle r,scanRegion;
		Dimension smalldim,wdim,hdim;
		Container p,ancestor;
		int y,x,w,h;
		double zfactor=1.0;
		Point anchorPoint,focus,temp;
		
		// Objects with no parent, or a hidden parent, are marked not relevant and left where they
		// are.
		if ((parent==null)||(o.visibleParent()==false)) {				
			o.setRelevant(false);
			return;
		}
		
		getSize();
		smalldim = parent.getSize();							//data parent
		// A zero-sized parent leaves the object unchanged, including its relevant flag.
		if ((smalldim.width<=0)||(smalldim.height<=0))				//problem ... parent is zero size
			return;

		wdim = o.getMinimumParentSize();
		if (wdim!=null)
			if ((smalldim.width<wdim.width)||(smalldim.height<wdim.height)) {
				o.setRelevant(false);
				return;
			}
			
		// For a TvObject parent, size and position follow its data bounds and image area rather
		// than its component size.
		if ((parent instanceof TvObject)&&(o.getRelativeToParent()==false)) {			//if parent is a tv object ... not an image ... scale according to data bounds
			r = ((TvObject)parent).getDataBounds();
			zfactor=((TvObject)parent).getZoom();
			((TvObject)parent).getRotation();
			smalldim = new Dimension(r.width,r.height);
			scanRegion = ((TvObject)parent).getImageArea();		
		} else {
			if (parent instanceof AccessibleData)
				((AccessibleData)parent).getRotation();
			scanRegion = new Rectangle(0,0,smalldim.width,smalldim.height);
			r = scanRegion;
		}
		
		o.setZoom(zfactor);
		hdim = o.getPreferredSize();
		// A negative width or height means the preferred size; otherwise it is a fraction of the
		// region, e.g. 0.25 of 400 gives 100.
		if (o.width<0)
			w=hdim.width;
		else
			w = (int)((o.width)*r.width);

		// anchors: 0 center, 1 north, 2 north-east, 3 east, 4 south-east, 5 south, 6 south-west, 7 west
		if ((o.getIsSnappable()==true)||((o.x<0)&&(o.getIsMoveable()==false)))
			switch (o.anchor) {
				case 0:
				case 1:
				case 5: x = scanRegion.x+(scanRegion.width-w)/2; break;
				case 2:
				case 3:
				// East-side anchors sit RIGHT_MARGIN pixels in from the right edge.
				case 4: x = scanRegion.x+scanRegion.width-w-RIGHT_MARGIN; break;
				default:x=scanRegion.x+LEFT_MARGIN;
		} else
			x = (int)(o.x*r.width);
		
		if (o.height<0)
			h = hdim.height;
		else
			h = (int)((o.height)*smalldim.height);
					
		if ((o.getIsSnappable()==true)||((o.y<0)&&(o.getIsMoveable()==false)))
			switch (o.anchor) {
				case 0:
				case 3:
				case 7: y = scanRegion.y+(scanRegion.height-h)/2; break;
				case 4:
				case 5:
				case 6: y = scanRegion.y+scanRegion.height-h-BOTTOM_MARGIN; break;
				default:y=scanRegion.y+TOP_MARGIN;		
		} else		
 			y = (int)(o.y*r.height);
 		
 		// A nonzero offset moves the object up for south anchors and down for all others.
 		if (o.getNewY()!=0) {
			switch (o.anchor) {
				case 4:
				case 5:
				case 6:
					y-=o.getNewY();
					break;
				default:y+=o.getNewY();
			}
 		}
 		
 		// Objects with no width or height keep their old bounds and relevant flag.
 		if ((w>0)&&(h>0)) {
 			anchorPoint = new Point(0,0);
			p = getParent();
			ancestor = parent;
			// The offset is only added when the data parent lies inside this overlay's parent.
			if ((p!=null)&&(p.isAncestorOf(parent)==true)) {
				//offset of the data parent within our parent
				while (ancestor!=null) {
					if (p==ancestor)
						break;
					else {
						temp = ancestor.getLocation();
						anchorPoint.x+=temp.x;
						anchorPoint.y+=temp.y;
					}
					ancestor = ancestor.getParent();
				}
			}
			x+=anchorPoint.x;
 			y+=anchorPoint.y;
 			
 			// Moveable objects are placed so that their focus point, not their corner, lands on
 			// the position.
 			if (o.getIsMoveable()==true) {
 				if ((parent instanceof TvObject)&&(o.getRelativeToParent()==false)) {
 		 			r = ((TvObject)parent).getDataBounds();
 		 			x+=r.x;
 		 			y+=r.y;
 		 		}
 				focus = o.getFocus();
 				x-=focus.x;
 				y-=focus.y;
 			}
 			
 			// Clamps the object inside the parent's bounds; if it is larger than the parent, it is
 			// aligned to the right and bottom edges.
 			if (o.getRelativeToParent()==true) {	//don't move past my parent
 				r = parent.getBounds();
 				if (x+w>anchorPoint.x+r.width)
 					x=anchorPoint.x+r.width-w;
 				else if (x<anchorPoint.x)
 					x=anchorPoint.x;
 				if (y+h>anchorPoint.y+r.height)
 					y=anchorPoint.y+r.height-h;
 				else if (y<anchorPoint.y)
 					y=anchorPoint.y;
 					
 				
 			}
					
			r = o.getBounds();
			if ((r.x!=x)||(r.y!=y)||(r.width!=w)||(r.height!=h)) {
				// Only the location changes when the size is unchanged, which avoids a relayout.
				if (r.height==h && r.width==w)
					o.setLocation(new Point(x,y));
				else {
					o.setBounds(x,y, w, h);
					o.doLayout();
				}
			}
			o.setRelevant(true);
			// Objects flagged hidden are never made visible here.
			if ((o.isVisible()!=true)&&(o.getHidden()!=true)) 
				o.setVisible(true);
			return;
		}
 			
		return;
	}
	
	
	/**
	* Clear all keepers onto this overlay and make us synchronous
	*/
	public void clearOverlay () {
		int c= getComponentCount();
		Component sc;
		
		for (int i=0;i<c;i++) {
			sc = getComponent(i);
			if (sc instanceof OverlayObject) 
				((OverlayObject)sc).dispose();
		}
		// Objects are disposed before all children are removed.
		removeAll();
	}


	/**
	* Clear it all out. All TvOverlay's will be unsynchronized.
	*/
	public void dispose () {
		clearOverlay();
		map=null;
	}
	
	public String toString() {
		return new StringBuffer("TvOverlay[").append(getComponentCount()).append(",").append(isVisible()).append(",").append(getBounds()).append("]").toString();
	}
}
