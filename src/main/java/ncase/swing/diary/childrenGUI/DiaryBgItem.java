/*
 * Paints a translucent block of diary time, given by a start and a length in minutes, and carries
 * the date, type and UID strings of that entry. paint fills the panel with its background colour
 * at half alpha, then may tile an icon, draw diagonal hatch lines and repeat the translated label
 * as a watermark. Two Extender strips at the top and bottom edges are the drag handles; doLayout
 * positions them, and addDragBoundsListener hooks outside mouse listeners to them and to the
 * panel. The strips are hidden whenever the item blocks the diary. setProps fills in the label
 * and, from a legacy style string, the hatching and colour.
 */
package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Icon;
import javax.swing.JPanel;

import ncase.swing.Extender;
import ncase.swing.MouseHandler;
import ncase.tree.Thumbnail;
import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class DiaryBgItem extends JPanel implements MouseListener, LocaleListener {

	private ActionListener ml = null;

	private String label;

	private int start;

	private int duration;

	/**
	 * Used by paint only, to space the watermark rows at 5 minutes' worth of pixels: at the
	 * default 4.0, one row unit is 20 pixels.
	 */
	double pixelsPerMinute = 4.0;

	private Font watermarkFont = NCaseUI.getFont("Diary.bg.font", new Font(
			"Kristen ITC", Font.BOLD, 16));

	private boolean showLabel;

	private boolean doHatch;

	private Thumbnail image;

	private Extender startRaiser, endRaiser;

	private String uid;
	
	private String type ;
	
	private String startDate, endDate;

	private boolean blocksDiary;

/**
* Constructor for a non-blocking entry.
*/	
	public DiaryBgItem(String name, int startMins, int durationMins,
			ActionListener c) {

		this(false, name, startMins, durationMins, c);
	}
// Delegated constructor for background rows.
	public DiaryBgItem(boolean doBlock, String label, int startMins,
			int durationMins, ActionListener c) {
		this.ml = c;
		this.label = label;
		this.blocksDiary = doBlock;
		start = startMins;
		duration = durationMins;
		addMouseListener(this);
		setLayout(null);
		setOpaque(false);
		setBorder(null);
		showLabel = true;
		doHatch = false;
		// Editing ability .

		startRaiser = new Extender();
		// The drag handles only show for non-blocking items; setBlocksDiary keeps both strips in
		// step with the flag.
		startRaiser.setVisible(!blocksDiary);
		add(startRaiser);

		endRaiser = new Extender(2);
		endRaiser.setVisible(!blocksDiary);
		add(endRaiser);
		
		// Defaults until the setters run: a generated unique id, type "TIME", and "0" for both
		// dates.
		this.uid = DicomDict.uniqueInstanceID(this)	;	
		this.type = "TIME";
		this.startDate = "0";
		this.endDate = "0"; 
	}

	public String getLabel(){
		return this.label;
	}
	
	/** Set the UID of this item. */
 	public void setUID(String uid) {
 	 this.uid = uid;
 	}	
 	/** get the UID of this item. */
 	public String getUID() {
 	 	return this.uid;
 	}
	 
	 public void setType(String type) {
 	 this.type = type;
 	}	
 	/** get the type of this item. */
 	public String getType() {
 	 	return this.type;
 	}	  
 	
 	/** Set the end date */
 	public void setEndDate(String endDate) {
 	 this.endDate = endDate;
 	}	  
 	/** get the end date */
 	public String getEndDate() {
 	 	return this.endDate;
 	}
  
  /** Set the start date */
 	public void setStartDate(String startDate) {
 	 this.startDate = startDate;
 	}	 
 	/** get the start date */
 	public String getStartDate() {
 	 	return this.startDate;
 	}
 	public int getDurationMins() {
 		return duration;
 	}

 	public void setDurationMins(int mins) {
 		duration = mins;
 	}

 	public int getStartMins() {
 		return start;
 	}

 	public void setStartMins(int mins) {
 		start = mins;
 	}

	public void setProps(Hdr hdr) {
		label = hdr.getString("Event Comments", "");
		String style = hdr.getString("Event Style", "");
		// Only styles starting with "Style=" change hatching or colour; any other style leaves
		// them as they are, though the label is still replaced.
		boolean legacyMode = style.startsWith("Style=");

		if (legacyMode) {
			try {
				int comma1 = style.indexOf(",");
				// The text between "Style=" and the first comma must parse as an int, and only the
				// value 1 turns hatching on. The text from nine characters past that comma is read
				// as a hex RGB background. A parse or index failure is printed; if only the colour
				// part fails, the hatch setting is already applied.
				String styl1 = style.substring(6, comma1);
				doHatch = Integer.parseInt(styl1) == 1;
				String styl3 = style.substring(comma1 + 9);
				setBackground(new Color(Integer.parseInt(styl3, 16)));
			} catch (Exception e) {
				System.out.println("DiaryBgItem bad style=" + style
						+ " Exception:" + e);
			}
		}

		repaint();

	}

	public void showLabel(boolean yn) {
		showLabel = yn;
		repaint();

	}

	public void showCrossHatch(boolean yn) {
		doHatch = yn;
		repaint();
	}

	public void setBlocksDiary(boolean yn) {
		blocksDiary = yn;
		startRaiser.setVisible(!blocksDiary);
		endRaiser.setVisible(!blocksDiary);
	}

	public boolean getBlocksDiary() {
		return blocksDiary;
	}

	public void setImage(Icon icon) {
		image = new Thumbnail(icon);
		image.setOpaque(false);
		image.setEnabled(false);
	}

	/**
	 * Tells us if one of the inbult styles (constants) is used.
	 */
	public int getStyle() {
		// An image takes precedence over hatching: 2 with an image, else 1 when hatched, else 0.
		return (image != null ? 2 : (doHatch) ? 1 : 0);
	}

	public double getPixelsPerMinute() {
		return pixelsPerMinute;
	}

	public void setPixelsPerMinute(double p2min) {
		pixelsPerMinute = p2min;
	}

	/**
	 * Both strips and the panel itself get the same handler, so a drag can start from either edge
	 * or from the body.
	 */
	public void addDragBoundsListener(MouseHandler h) {
		startRaiser.addMouseListener(h);
		startRaiser.addMouseMotionListener(h);
		endRaiser.addMouseListener(h);
		endRaiser.addMouseMotionListener(h);
		addMouseListener(h);
		addMouseMotionListener(h);
	}

	public void addDragBoundsListener(MouseListener m, MouseMotionListener mm) {
		startRaiser.addMouseListener(m);
		startRaiser.addMouseMotionListener(mm);
		endRaiser.addMouseListener(m);
		endRaiser.addMouseMotionListener(mm);
		addMouseListener(m);
		addMouseMotionListener(mm);
	}

	public void doLayout() {
		Dimension d = getSize();

		startRaiser.setBounds(0, 0, d.width, 5);
		// The end strip is 5 pixels tall, starting 6 pixels above the bottom, which leaves a
		// 1-pixel gap under it.
		endRaiser.setBounds(0, d.height - 6, d.width, 5);
	}

	/**
	 * The surface Paint stuff. This is a sub-panel.
	 */
	public void paint(Graphics g) {
		Rectangle bounds = getBounds();
		int alpha = 128;

		Color ipk = getBackground();
		Color c = new Color(ipk.getRed(), ipk.getGreen(), ipk.getBlue(),
				alpha);
		// Each channel is scaled to 80% with integer division; for example, red 200 becomes 160.
		Color c1 = new Color(ipk.getRed() * 80 / 100, ipk.getGreen() * 80
				/ 100, ipk.getBlue() * 80 / 100, alpha); // Darker shade for the watermark text
		g.setColor(c);
		g.fillRect(0, 0, bounds.width, bounds.height);

		// Do image first so the other effects are on top.
		if (image != null) {
			image.setPreferredSize(new Dimension(32, 32));
			int w = 48;
			int h = 48;

			for (int y1 = 0; y1 < bounds.height; y1 += h) {
				int x1 = -16;

				if ((y1 & 2) == 0) {
					x1 = 0;
				}
				// Tiles step 48 pixels across and down and run one tile past the right edge so the
				// last column is filled.
				for (int x = x1; x < bounds.width + w; x += w) {
					image.paintIcon(this, g, x, y1);
				}
			}
		}

		if (doHatch) {
			doCrosshatch(g, 10, 160);
		}
		if (showLabel && label != null) {
			String txtTrans = NCaseUI.getTranslation(label) ;
			Font txtFont = watermarkFont;
			// canDisplayUpTo returns -1 when every character can be shown; any other index means a
			// font able to render the translation has to be requested.
			if (txtFont.canDisplayUpTo(txtTrans) >=0) {
	 		txtFont = NCaseUI.getCapableFont("Diary.bg.font", txtTrans, txtFont);
		}	
			g.setFont(txtFont);
			FontMetrics f = g.getFontMetrics();
			int h = f.getHeight();

			g.setColor(c1);
			// Both steps are kept at least 1 so the drawing loops always advance.
			int hStep = Math.max(1, f.stringWidth(txtTrans) * 3 / 2);
			// With 4.0 pixels per minute the unit is 20; text 25 pixels high grows the step to 40.
			int vUnit = Math.max(1, (int) (5 * getPixelsPerMinute()));
			int vStep = vUnit;

			// Grow the row step in whole units until it clears the text height.
			while (vStep < h)
				vStep += vUnit;

			int y0 = f.getHeight() / 2;
			int xx0 = 0;
			// Rows continue until the bottom edge plus one text height, so a partly visible last
			// row is still drawn.
			for (int y1 = y0; y1 < bounds.height + h; y1 += vStep) {
				for (int x1 = xx0; x1 < bounds.width; x1 += hStep) {
					g.drawString(txtTrans, x1, y1);
				}
				// The row start cycles 0, -10, -20, 20, 10, 0 and so on, staggering successive
				// rows.
				xx0 -= 10;
				if (xx0 < -20)
					xx0 = 20;
			}

		}
	}

	private void doCrosshatch(Graphics g, int w, int slope) {
		Dimension d = getSize();
		g.setColor(Color.gray);

		// Each line falls 160 pixels to the left over the full height; x runs past the width by
		// the slope so the lower-right corner is covered too.
		for (int x = 0; x < d.width + slope; x += w) {
			g.drawLine(x, 0, x - slope, d.height);
		}
	}

	public void mousePressed(MouseEvent me) {

	}

	public void mouseReleased(MouseEvent me) {

	}

	public void mouseClicked(MouseEvent me) {

	}

	public void mouseEntered(MouseEvent me) {

	}

	public void mouseExited(MouseEvent me) {

	}

	/**
	 * paint translates the label on every call, so a repaint is enough to show the new language.
	 */
	public void updateUILocale() {
		repaint();
	}

}
