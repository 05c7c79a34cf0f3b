package ncase.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
* Cursor pans accessible client objects when moved in drag mode.
*/
public class TvPan extends TvCursor {

	/**
	* Create a cursor for paning images.
	*/
	public TvPan (JComponent[] c, int index,String image,int href,String text) {
		super(c,index,image,href,text);
	}

	
	/**
	* Create a cursor for paning images.
	*/
	public TvPan (JComponent[] c,int index,int delay,String image,int href, String text) {
		super(c,index,delay,image,href,text);
	}
		
	private int atx,aty;
	
	
	/**
	* Initialise event. Record values.
	*/
	public void initEvent (JComponent panner, MouseEvent e) {
		atx = e.getX();
		aty = e.getY();
		activateClients(true);
	}


	/**
	* Intermediate event. Record values.
	*/
	public void deltaEvent (JComponent panner, MouseEvent e) {
		AccessibleData control;
		Point pan;
		int px=e.getX();
		int py=e.getY();
		int slot=0;
		
		// Mouse movement since the last event; the pan moves the same way as the mouse.
		int dx = atx-px;
		int dy = aty-py;
		
		// Visits clients until getClient or a client call throws, so one failing client stops the
		// rest.
		while (true) try {
			control=getClient(slot++);
			pan = control.getPan();
			pan.x -= dx;
			pan.y -= dy;
			control.setPan(pan);
			// The label shows the pan only for the client that is this cursor's parent.
			if (parent==control) {
				label.setText(new StringBuffer().append("").append(pan.x).append(",").append(pan.y).toString());
				repaint();
			}
		} catch (Exception ee) {
			break;
		}
		// Stores the position so the next event adds only the new movement.
		atx=px;
		aty=py;
	}

	
	/**
	* Terminating event. Record values.
	*/
	public void updateEvent (JComponent panner, MouseEvent e) {
		activateClients(false);
	}
	
	/**
	* Does this cursor drag? We do large drags.
	*/
	public boolean hasDragFocus() {
		return true;
	}
}
