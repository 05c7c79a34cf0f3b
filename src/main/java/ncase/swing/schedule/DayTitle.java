package ncase.swing.schedule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ncase.util.DateUtil;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/**
 * This JPanel contains a date title.
 * The title can be centered, right or left justified.
 */
public class DayTitle extends JPanel implements LocaleListener{
	private boolean over = false;
	private boolean isToday = false;
	private JLabel titleLabel;
	private int leftMargin = 0;
	private String dateFormat = "EEEEE dd MMMMM yyyy";
	private boolean rollOverEnabled = true;
	private Font normalFont,highlightFont;
	private Calendar date;
	private String nativeTxt = "";
	private boolean rple = false;// Right Page Left Edge
	private boolean lpre = false;// Left Page Right Edge
	private int preferredHeight = 20;

	public DayTitle(){
		this(true);
	}
	
	public DayTitle(boolean border){
		super();                         
		if(border){
			setBorder(BorderFactory.createLineBorder(Color.gray));
		}
		titleLabel = new JLabel();
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		setOpaque(false);
		reloadFont();
		add(titleLabel);
	}
	
	public void setRollOverEnabled(boolean set){   rollOverEnabled = set;  }
	
	/** 
	 * For 2D Look, draw only one edge of the shadow. 
	 * @param set True to draw just one edge of the shadow.
	 */
	public void setLeftPageRightEdge(boolean set){	lpre = set;	}

	/** 
	 * For 2D Look, draw only one edge of the shadow. 
	 * @param set True to draw just one edge of the shadow.
	 */
	public void setRightPageLeftEdge(boolean set){	rple = set;	}

	/** Paint the Date*/
	public void paint(Graphics g){
		Graphics2D g2 = (Graphics2D)g;                         
		Dimension dim = getSize();
		Color wc = Color.white;
		g.setColor(wc);                             
		g.fillRect(0,0,dim.width,dim.height);
		if((lpre) || (rple)){
			int size = 15;
			double fade = 0.65;
			// Shadow colour is white faded to 65 percent at alpha 92; wtc is the same white fully
			// transparent, so the gradient fades out.
			Color wdc = new Color((int)(wc.getRed() * fade),(int)(wc.getGreen() * fade),(int)(wc.getBlue() * fade),92);                             
			Color wtc = new Color(wc.getRed(),wc.getGreen(),wc.getBlue(),0);                             
			if(lpre){
				// Left page: shadow grows toward the right edge over the last 15 pixels.
				g2.setPaint(new GradientPaint(dim.width-size,0,wtc,dim.width-1,0,wdc,false));
				g.fillRect(dim.width-size,0,size,dim.height);
			}
			if(rple){
				g.setColor(Color.lightGray);
				// Right page: a gray rule on the left edge, then the shadow fades rightward over
				// 15 pixels.
				g.drawLine(0,0,0,dim.height-1);                             
				g2.setPaint(new GradientPaint(0,0,wdc,size-1,0,wtc,false));
				g.fillRect(0,0,size,dim.height);
			}
		}
		// paintChildren is called directly because paint is overridden, so the label is drawn over
		// the background.
		paintChildren(g);
	}
	
	/** LayoutManager callback to layout components.
	 */
	public void doLayout(){
		Dimension dim = getSize();
		// The label fills the panel to the right of leftMargin; changing the margin takes effect
		// on the next layout.
		titleLabel.setBounds(leftMargin,0,dim.width-leftMargin,dim.height);
	}
	
	public void setLeftMargin(int margin){
		this.leftMargin = margin;
	}
	
	public void setLeftJustified(){
		titleLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
	}
	
	public void setRightJustified(){
		titleLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		titleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	}
	
	/** overide default date format and set text string. */
	public void setLabelTitle(String str){
		nativeTxt = str;
		// Only the displayed text is translated; nativeTxt keeps the untranslated string for later
		// locale changes.
		titleLabel.setText(NCaseUI.getTranslation(nativeTxt));
		// The font is chosen after the text is set, so it is checked against the translated text.
		titleLabel.setFont(getTitleFont(titleLabel.getText(),false));
	}
	
	/** Return the current label title. */
	public String getLabelTitle(){
		return nativeTxt;
	}
	
	/** Enable this panel. */
	public void setEnabled(boolean set){
		super.setEnabled(set);
		titleLabel.setEnabled(set);
	}
	
	
	/** Set the title based on the given date. */
	public void setDate(Calendar cal){
		date = cal;
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		// Today's date gets the highlight font.
		isToday = DateUtil.isToday(date.getTime());
	
		// nativeTxt holds the formatted date, so getLabelTitle returns it after setDate.
		nativeTxt = df.format(date.getTime());
		titleLabel.setFont(getTitleFont(nativeTxt,isToday));
		titleLabel.setText(nativeTxt);
	}

	/**
	 * Independently load the correct localized title for this date
	 * if it has been set before.
	 */
	public void updateUILocale(){
		// A set date is reformatted, which rebuilds the text with the current format and locale;
		// otherwise a plain title is retranslated.
		if(date != null){
			setDate(date);
		}else if(nativeTxt != null){
			titleLabel.setText(NCaseUI.getTranslation(nativeTxt));
			titleLabel.setFont(getTitleFont(titleLabel.getText(),false));
		}
	}


	/** Reload the font from a change in the
	 * NCaseUI properties object. */
	public void reloadFont(){                   
		normalFont = NCaseUI.getFont("Diary.dateFont",new Font("Arial",Font.PLAIN,12));
		highlightFont = NCaseUI.getFont("Diary.todayFont",new Font("Arial",Font.BOLD,12));
		Font f = normalFont;
		// reloadFont runs from the constructor before titleLabel exists, so then only normalFont
		// sizes the height.
		if(titleLabel != null){
			f = getTitleFont(titleLabel.getText(),isToday);
			titleLabel.setFont(f);
		}
		preferredHeight = getFontMetrics(f).getHeight();
		// Height is never below 20 pixels.
		if(preferredHeight < 20){
			preferredHeight = 20;
		}
	}

	/** Yield the appropriate localized and capable font. */
	private Font getTitleFont(String str,boolean isToday){
		Font f = isToday ? highlightFont : normalFont;
		String key = isToday ? "Diary.todayFont" : "Diary.dateFont";
		// Falls back to plain Arial 12 when the fonts are not loaded yet.
		if((f == null) ){
			f = new Font("Arial",Font.PLAIN,12);
		}
		// Null or blank text needs no glyph check.
		if((str == null) || (str.trim().length() < 1)){
			return  f;
		}
		// canDisplayUpTo returns -1 when every character is displayable; any other index means a
		// substitute font is needed.
		if(f.canDisplayUpTo(str) >= 0){
			f = NCaseUI.getCapableFont(key,str,f);
		}
		return f;
	}
	
	/** Return the preferred title height. */
	public int getPreferredHeight(){
		return  preferredHeight;
	}

	/** Set the SimpleDateFormat format.
		Default format is "EEEEE dd MMMMM yyyy" 
	*/
	public void setDateFormat(String format){
		dateFormat  = format;
	}
	

	/** Set the hi light mode. 
	 * @param set True to Hi-Light the text. 
	 * */
	public void setOver(boolean set){
		over = set;
		// The flag is always stored, but a repaint happens only when rollover is enabled and the
		// panel is enabled.
		if((rollOverEnabled) && (isEnabled())){
			repaint();
		}
	}
	
}
