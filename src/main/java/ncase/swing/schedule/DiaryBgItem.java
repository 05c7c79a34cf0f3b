/*
 * Draws a translucent background block for a diary time span, given as a start and a duration in
 * minutes. The block is filled with the background colour and can also be tiled with an icon, a
 * cross-hatch and a repeated translated label. Two Extender strips along the top and bottom edges
 * act as drag handles, and listeners registered through addDragBoundsListener get events from both
 * strips and from the panel itself. The strips are hidden while the item blocks the diary.
 * setProps loads the label, hatch and colour from a Hdr, and the pixels-per-minute scale sets the
 * label row spacing.
 */
package ncase.swing.schedule;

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

public class DiaryBgItem extends JPanel implements  MouseListener,LocaleListener{
	private ActionListener actionListener = null;
	private String label;
	/**
	 * Minutes of the span; paint does not use them, and only the getters and setters read them.
	 */
	private int start,duration;
	/**
	 * Scale used only for the watermark row spacing; default 4 pixels per minute.
	 */
	double pixelsPerMinute = 4;
	private Font watermarkFont = NCaseUI.getFont("Diary.bg.font",new Font("Kristen ITC",Font.BOLD,16));
	private boolean showLabel,doHatch;
	private Thumbnail image;
	private Extender startExtender,endExtender;
	private String uid,type,startDate,endDate;
	private boolean blocksDiary;
	
	public DiaryBgItem(String label,int start,int duration,ActionListener actionListener){
 	   this(false,label,start,duration,actionListener);
	}

	public DiaryBgItem(boolean blocks,String label,int start,int duration,ActionListener actionListener){
		this.actionListener = actionListener;
		this.label = label;
		this.blocksDiary = blocks;
		this.start = start;
		this.duration = duration;
		addMouseListener(this);
		setLayout(null);
		setOpaque(false);
		setBorder(null);
		showLabel = true;
		doHatch = false;
		startExtender = new Extender();
		// Drag handles always exist but are visible only on items that do not block the diary.
		startExtender.setVisible(!blocksDiary);
		add(startExtender);
		endExtender = new Extender(2);
		endExtender.setVisible(!blocksDiary);
		add(endExtender);
		// Initial identifier, generated from this instance; setUID may replace it.
		uid = DicomDict.uniqueInstanceID(this);
		// Defaults that stay until the setters change them.
		type = "TIME";
		startDate = "0";
		endDate = "0";
	}
	
	
	
	public String getLabel(){
		return label;
	}
	
	public void setLabel(String label){
		this.label = label;
	}
	
	public void setUID(String val){
		uid = val;
	}
	public String getUID(){
		return uid;
	}
	
	public void setType(String val){
		type = val;
	}
	
	public String getType(){
		return type;
	}
	
	
	public void setEndDate(String val){
		endDate = val;
	}

	public String getEndDate(){
		return endDate;
	}

	public void setStartDate(String val){
		startDate = val;
	}

	public String getStartDate(){
		return startDate;
	}
	
	
	public int getDurationMins(){
		return duration;
	}
	
	public void setDurationMins(int dur){
		duration = dur;
	}
	
	public int getStartMins(){
		return start;
	}
	
	public void setStartMins(int start){
		this.start = start;
	}
	
	public void setProps(Hdr props){
		this.label = props.getString("Event Comments","");
	    String style = props.getString("Event Style","");
	    // Format read: an integer between position 6 and the first comma, where 1 means
	    // cross-hatch, then a hex RGB colour starting nine characters after that comma. doHatch is
	    // set before the colour is parsed, so a bad colour still changes the hatch flag; a missing
	    // comma or a bad number is caught and logged.
	    if(style.startsWith("Style=")){
	    	try{
	    		int in = style.indexOf(",");
	    		doHatch = Integer.parseInt(style.substring(6,in)) == 1;
	    		Color col = new Color(Integer.parseInt(style.substring(in+9),16));
	    		setBackground(col);
	    	}catch(Exception ex){
	    		System.out.println("DiaryBgItem bad style="+style+" Exception:"+ex);
	    	}
	    }                             
		repaint();
	}

	
	public  void showLabel(boolean showLabel){
	    this.showLabel = showLabel;
	    repaint();
	}
	
	public void showCrossHatch(boolean doHatch){
	    this.doHatch = doHatch;
	    repaint();
	}
	
	/**
	 * Handles are shown only while the item does not block the diary.
	 */
	public void setBlocksDiary(boolean blocks){
		this.blocksDiary = blocks;
		startExtender.setVisible(!blocksDiary);
		endExtender.setVisible(!blocksDiary);
	}
	
	public boolean getBlocksDiary(){
		return blocksDiary;
	}
	
	
	public void setImage(Icon icon){
		this.image = new Thumbnail(icon);
		image.setOpaque(false);
		image.setEnabled(false);
	}
	
	/**
	 * 0 = Block Watermark
	 * 1 = Cross Hatch
	 * 2 = Image
	 * @return int
	 */
	public int getStyle(){
		// An image wins over the hatch; otherwise the plain watermark is used.
		if(image != null) return 2;
		if(doHatch) return 1;
		return 0;
	}
	
	
	public double getPixelsPerMinute(){
		return pixelsPerMinute;
	}
	
	public void setPixelsPerMinute(double ppm){
		pixelsPerMinute = ppm;
	}
	
	/**
	 * One handler gets press and motion events from both handles and the body, so it sees drags
	 * that start on any of them.
	 */
	public void addDragBoundsListener(MouseHandler action){
		startExtender.addMouseListener(action);
		startExtender.addMouseMotionListener(action);
		endExtender.addMouseListener(action);
		endExtender.addMouseMotionListener(action);
		addMouseListener(action);
		addMouseMotionListener(action);
	}
	
	public void addDragBoundsListener(MouseListener action,MouseMotionListener motion){
		startExtender.addMouseListener(action);
		startExtender.addMouseMotionListener(motion);
		endExtender.addMouseListener(action);
		endExtender.addMouseMotionListener(motion);
		addMouseListener(action);
		addMouseMotionListener(motion);
	}
	

	public void doLayout(){
		Dimension d = getSize();
		// Handles are 5-pixel strips, one at the top and one a pixel above the bottom edge.
		startExtender.setBounds(0,0,d.width,5);
		endExtender.setBounds(0,d.height - 6,d.width,5);
	}
	
	public void paint(Graphics g){
		Rectangle b = getBounds();
		int trans = 128;
		Color w = getBackground(); 
		// Half-transparent fill; the label colour is the same hue at 80% per channel, e.g. 200
		// becomes 160.
		Color bc = new Color(w.getRed(),w.getGreen(),w.getBlue(),trans);
		Color wt = new Color((w.getRed() * 80)/100,(w.getGreen() * 80)/100,(w.getBlue() * 80)/100,trans);
		g.setColor(bc);
		g.fillRect(0,0,b.width,b.height);
		if(image != null){
			// Icons are tiled every 48 pixels across and down, with tiling running 32 pixels past
			// the right edge.
			image.setPreferredSize(new Dimension(32,32));
			int y=0;
			while(y < b.height){
				int xs = -16;
				if((y & 2)==0) xs = 0;
				int x=xs;
				while(x < b.width + 32){
					image.paintIcon(this,g,x,y);
					x += 48;			
				}
				y += 48;			
			}
		}
		if(doHatch){
			doCrosshatch(g,10,160);
		}
		if(showLabel && (label != null)){
			String str = NCaseUI.getTranslation(label);
			Font f = watermarkFont;
			// canDisplayUpTo returns -1 when every glyph exists, so a fallback font is fetched
			// only when some character is missing.
			if(watermarkFont.canDisplayUpTo(str) >= 0){
				f = NCaseUI.getCapableFont("Diary.bg.font",str,watermarkFont);
			}
	  
			g.setFont(f);
			FontMetrics fm = g.getFontMetrics();
			int th = fm.getHeight();
			g.setColor(wt);
			int strWidth = fm.stringWidth(str);
			// Columns are one and a half label widths apart; rows start half a text height down.
			int tw = Math.max(1,(3 * strWidth) / 2);
			int step = Math.max(1,(int)(5 * getPixelsPerMinute()));
			int ph = step;
			int xs=0,y=fm.getHeight()/2;    
			// Row spacing is a multiple of 5 minutes that fits the text height
			while(ph < th){
				ph += step;
			}
			// One extra row past the bottom, so partly visible text is still drawn.
			while(y < b.height + th){
				int x = xs;
				while(x < b.width ){
					g.drawString(str,x,y);
					x += tw;
				}
				y += ph;
				// Each row shifts 10 pixels left; after -20 it wraps to 20, giving offsets 0, -10,
				// -20, 20, 10, 0.
				xs -= 10;
				if(xs < -20) xs = 20;
			}                             
		}
	}
	
	
	/**
		This is a crude cross hatch without clipping to areas that overhang.
	*/
	private void doCrosshatch(Graphics g,int width,int skew){
		Dimension dim =  getSize();                          
		g.setColor(Color.gray);                             
		int x = 0;
		// Lines slope left by skew, so start points run skew pixels past the right edge to cover
		// the lower right corner.
		while(x < dim.width + skew){
			g.drawLine(x,0,x - skew,dim.height);                             
			x += width;
		}
	}
	
	
	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}
	
    public void mouseClicked(MouseEvent e) {    }
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    public void updateUILocale(){
    	// Repainting fetches the label translation and its font again.
    	repaint();
    }
}
