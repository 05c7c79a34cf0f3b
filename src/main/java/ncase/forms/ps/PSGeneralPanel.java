/*
 * Base JPanel with absolute positioning whose size is pinned to a Dimension set at construction.
 * Subclasses lay out their children from that dimension and resize through setPanelSize.
 */
package ncase.forms.ps;

import java.awt.Dimension;

import javax.swing.JPanel;

public class PSGeneralPanel extends JPanel {

	//constant variables----------------------------------
	private static final long serialVersionUID = 20080611120920L;
	
	protected Dimension dimension = null;

	
	protected PSGeneralPanel() {
		super();
	}
	
	
	protected PSGeneralPanel(int w, int h) {
		this.initialPanel(w, h);
	}

	
	private void initialPanel(int w, int h) {
		this.dimension = new Dimension(w, h);
		this.setSize(this.dimension);
		this.setPreferredSize(this.dimension);
		this.setMaximumSize(this.dimension);
		this.setMinimumSize(this.dimension);
		this.setLayout(null);
	}
	
	
	/**
	 * Changes the shared Dimension in place and resizes. Requires the (w,h) constructor, since the
	 * no-argument one leaves dimension null.
	 */
	protected void setPanelSize(int w, int h) {
		this.dimension.width = w;
		this.dimension.height = h;
		this.setSize(this.dimension);
	}


}
