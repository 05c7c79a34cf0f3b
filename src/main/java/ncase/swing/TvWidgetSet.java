/*
 * Draws a bordered panel holding a row of small yellow buttons (maximize, maximize with MIP,
 * minimize, hide) and reports left-button presses to registered TvWidgetListeners, passing the
 * pressed button's type. setTypes rebuilds the buttons, and doLayout places them from right to
 * left as equal squares. The panel registers itself as the mouse listener of both itself and each
 * button, so presses arrive through one mousePressed handler.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ncase.util.NCaseUI;

public class TvWidgetSet extends JPanel implements MouseListener {
	public static final int FULLSCREEN = 0;
	public static final int HALFSCREEN = 1;
	public static final int NORMSCREEN = 2;
	public static final int HIDESCREEN = 3;
		
	private Vector listeners = new Vector();
	
	private static class TvWidget extends JPanel {
		int type;
		private final TvWidgetSet owner;
		
		public TvWidget(TvWidgetSet owner,int type) {
			this.owner=owner;
			this.type=type;
			setBackground(new Color(234,234,0));
			setOpaque(true);
			switch (type) {
				case FULLSCREEN: setToolTipText(NCaseUI.getTranslation("Maximize")); break;
				case NORMSCREEN: setToolTipText(NCaseUI.getTranslation("Minimize")); break;
				case HALFSCREEN: setToolTipText(NCaseUI.getTranslation("Maximize with MIP"));break;
				case HIDESCREEN: setToolTipText(NCaseUI.getTranslation("Hide"));
			}
		}
		
		public int getType() {
			return type;
		}
		
		/**
		 * Draws an icon for each type: a top bar for FULLSCREEN, a top bar plus a centre line for
		 * HALFSCREEN, and a bottom strip for NORMSCREEN. HIDESCREEN and any unknown type get an X.
		 */
		public void paint(Graphics g) {
			Dimension dim=getSize(); 
			if (isOpaque()==true){
				g.setColor(getBackground());
				g.fillRect(0,0,dim.width,dim.height);			//fill background
			}
			g.setColor(Color.black);
			g.drawRect(1,1,dim.width-2,dim.height-2);
			switch(type) {
				case FULLSCREEN:
					g.drawLine(2,2,dim.width-2,2);
					break;
				case HALFSCREEN: 
					g.drawLine(2,2,dim.width-2,2);
					g.drawLine((dim.width+1)/2,2,(dim.width+1)/2,dim.height-2);
					break;
				case NORMSCREEN:
					g.fillRect(2,dim.height-3,dim.width-2,2);
					break;
				default:
					g.drawLine(1,1,dim.width-2,dim.height-2);
					g.drawLine(dim.width-2,2,2,dim.height-2);
			}
		}
	}


	
	
	public TvWidgetSet(){
		setBackground(new Color(98,198,196));
		setOpaque(true);
		setLayout(null);
		addMouseListener(this);
	}
	
	public void addWidget(int i) {
		TvWidget w = new TvWidget(this,i);
		w.addMouseListener(this);
		add(w);
	}
	
	public void addListener(TvWidgetListener tw) {
		// A listener that is already registered is not added a second time.
		if (listeners.contains(tw)==false)
			listeners.addElement(tw);
	}
	
	public void removeListener(TvWidgetListener tw) {
		listeners.removeElement(tw);
	}
	
	public void removeAllListeners() {
		listeners.clear();
	}
	
	
	/**
	* On each item, run inform listerners
	*/
	protected void informListeners(int i) {
		// Listeners are told in the order they registered, and each receives this panel as the
		// owner.
		for (int j=0;j<listeners.size();j++)
			((TvWidgetListener)listeners.elementAt(j)).widgetPressed(this,i);
	}
	
	
	/**
	* Set all the types and make visible
	*/
	public void setTypes(int[] ar) {
		// Buttons are cleared before the null check, so passing null leaves the panel empty.
		removeAll();
		if (ar==null)
			return;
		for (int i=0;i<ar.length;i++)
			addWidget(ar[i]);
	}

	public Dimension getPreferredSize() {
		return new Dimension(30,15);
	}
	
	public void paint(Graphics g) {
		Dimension dim=getSize(); 
		if (isOpaque()==true){
			g.setColor(getBackground());
			g.fillRect(0,0,dim.width,dim.height);			//fill background
		}
		g.setColor(Color.black);
		g.drawRect(1,1,dim.width-3,dim.height-3); 			//bounds
		paintChildren(g);
	}
	
	public void doLayout(){
		int count = getComponentCount();
		
		Dimension d;
		// With no children the method returns here, which also avoids a division by zero in the
		// width computation below.
		if (count <1)
			return;
				
		d = getSize();
		
		int h = d.height-6;
		// Example: with size 100x20 and two buttons, h=14 and w=(100-7)/2=46, which is capped to
		// 14. The first button goes at x=83 and the second at x=67, leaving 2 pixels between them.
		int w = (d.width-(5+count))/count;
		if (w>h)
			w=h;
		int left = d.width-(w+3);
				
		for (int i=0;i<count;i++) {
			getComponent(i).setBounds(left,3,w,h);
			left-=(w+2);
		}
	}
	
	
	public void mousePressed(MouseEvent e) {
		// A press on a button reports that button's type. A press on the panel itself only acts
		// when there is exactly one button, and then reports that button's type.
		if (SwingUtilities.isLeftMouseButton(e)==true)
			if (e.getSource() instanceof TvWidget)
				informListeners(((TvWidget)e.getSource()).getType());		//act on widget press
			else if (getComponentCount()==1)
				informListeners(((TvWidget)getComponent(0)).getType());										//act on panel press	
	}
			
	
	public void mouseReleased(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
}
