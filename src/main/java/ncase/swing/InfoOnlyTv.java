/*
 * Shows a text summary of a header in place of image data. setDetails clears the tv component and
 * adds an InfoPane sized to it, and the pane paints a white background, a red translated notice,
 * then one line per header field it finds. setDataFile shows the file at once and registers this
 * tv as its listener. updateDataFile disposes any different previous file and shows details only
 * once the new file reports 100 percent loaded. The pane, overlay and layout hooks inherited from
 * Tv do nothing here.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

import ncase.util.DataFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class InfoOnlyTv extends Tv {

	public InfoOnlyTv() {
		super(null, new TvOverlay(), false, false, null);
	}

	public void setOverlayedData(DataFile file) {
		// do nothing
	}

	public DataFile getDataFile() {
		return null;
	}

	public void setDetails(Hdr details) {
		// Clearing first makes repeated calls replace the pane rather than stack panes; a null
		// header leaves the component empty.
		getTvComponent().removeAll();
		if (details != null) {
			JComponent tvComponent = getTvComponent();
			InfoPane pane = new InfoPane(this, details);
			// The pane takes the component's current size, so a component not yet laid out gives a
			// pane of zero width and height.
			Dimension d = tvComponent.getSize();
			tvComponent.add(pane);
			pane.setBounds(0, 0, d.width, d.height);
		}
		repaint();
	}
	
	public void setDataFile(DataFile newFile) {
		this.file = newFile;
		if (newFile != null) {
			percentLoaded = newFile.getPercentLoaded();			
			newFile.addListener(this);
		} else {
			percentLoaded = 0;
		}
		// Unlike updateDataFile, this shows the file at once whatever its percentLoaded, and
		// passes the file itself as the header.
		setDetails(newFile);
	}
	
	/**
	 * Replaces the current data file, disposing of the previous one.
	 * The details are only shown once the file is fully loaded.
	 */
	public void updateDataFile(DataFile newFile) {
		// Disposal happens only when a different file replaces the current one, so passing the
		// same file again keeps it alive.
		if ((this.file != null) && (this.file != newFile)) {
			this.file.dispose();
			NCaseUI.gc();
		}
		this.file = newFile;
		if (newFile != null) {
			percentLoaded = newFile.getPercentLoaded();			
		} else {
			percentLoaded = 0;
		}
		// A partly loaded file, say at 60, leaves the previous pane on screen; a null file gives 0
		// and so does not clear it either.
		if (percentLoaded == 100) {
			setDetails(newFile);
		}
	}

	public void setPaneCount(int maxCount) {
		// do nothing
	}

	public void layoutTv() {
		// do nothing
	}

	public void addPaneOverlayObjects() {
		// do nothing
	}

	public OverlayObject[] getOverlayObjects() {
		return new OverlayObject[0];
	}

	public boolean isShowingData() {
		return true;
	}

	
	
	private static class InfoPane extends TvPane {

		private Hdr details;
		private final InfoOnlyTv owner;

		public InfoPane(InfoOnlyTv owner, Hdr details) {
			this.owner = owner;
			this.details = details;
		}

		public void paint(Graphics graphics) {
			Dimension d = getSize();
			graphics.setColor(Color.white);
			graphics.fillRect(0, 0, d.width, d.height);
			if (details == null) {
				return;
			}
			FontMetrics fm = getFontMetrics(graphics.getFont());
			int x = 4;
			// drawString takes the baseline as y, so the first line starts one font height plus 4
			// pixels below the top.
			int y = fm.getHeight() + 4;
			graphics.setColor(Color.red);
			graphics.drawString(NCaseUI.getTranslation("No Access to Patient Images"),
				x, y);
			graphics.setColor(Color.black);
			// The notice is followed by an extra 16-pixel gap before the field lines.
			y += fm.getHeight() + 16;
			
			// Each field tries the bracketed key first and then the plain-text key; when both are
			// null the line is skipped and y does not advance, so no gap is left.
			String str = details.getString("[0x0010][0x0010]");
			if (str == null) {
				str = details.getString("Patient Name");
			}
			if (str != null) {
				graphics.drawString(NCaseUI.getTranslation("Patient Name")+": "+str,
					x, y);
				y += fm.getHeight() + 4;
			}
			
			str = details.getString("[0x0010][0x0020]");
			if (str == null) {
				str = details.getString("Patient ID");
			}
			if (str != null) {
				graphics.drawString(NCaseUI.getTranslation("Patient ID")+": "+str, x, y);
				y += fm.getHeight() + 4;
			}
			
			str = details.getString("[0x0010][0x0030]");
			if (str == null) {
				str = details.getString("Patient DOB");
			}
			if (str != null) {
				graphics.drawString(NCaseUI.getTranslation("Patient DOB")+": "
					+NCaseUI.getFormattedDate(str), x, y);
				y += fm.getHeight() + 4;
			}
			
			str = details.getString("[0x0008][0x0020]");
			if (str == null) {
				str = details.getString("Study Date");
			}
			if (str != null) {
				graphics.drawString(NCaseUI.getTranslation("Study Date")+": "
					+NCaseUI.getFormattedDate(str), x, y);
				y += fm.getHeight() + 4;
			}
			
			// Four keys are tried in turn, and whichever one is found is labelled "Modalities".
			str = details.getString("[0x0008][0x0060]");
			if (str == null) {
				str = details.getString("Modality");
				if (str == null) {
					str = details.getString("[0x0008][0x0061]");
					if (str == null) {		
						str = details.getString("Modalities");
					}
				}				
			}
			if (str != null) {
				graphics.drawString(NCaseUI.getTranslation("Modalities")+": "+str, x, y);
				y += fm.getHeight() + 4;
			}			
		} 
	}//End InfoPane	
}//End InfoOnlyTv
