package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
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
 *  The Panel that displays the Date Name. This a headerTitle component for Diary.
 */
 
public class DayTitle extends JPanel  implements LocaleListener {  

  private boolean over = false;  
  private boolean isToday = false;
  private JLabel titleLabel;
  private int leftMargin = 0;
  private String dateFormat = "EEEEE dd MMMMM yyyy"; //  Day of week then date
  private boolean rollOverEnabled = true;
  private Font normalFont, highlightFont;
  private Calendar date;
  private String nativeTxt = "";
  
  private boolean 
    rple= false,	// Right page left edge - a gray line
    lpre= false;	// Left page right edge - a shadow line
	
	private int preferredHeight = 20;
  /** 
  * Constructor with labels enabled.	
  */
  public DayTitle() {
    this (true);
  } // Default constructor
  
  /** 
  * Constructor to switch on and off labels.
  */
  public DayTitle(boolean labelsOn) {
    super();
    
    if (labelsOn)
      this.setBorder(BorderFactory.createLineBorder(Color.gray));
	
    titleLabel = new JLabel();
		titleLabel.setHorizontalAlignment(JLabel.CENTER);
    this.setOpaque(false);

    reloadFont();
    
    add(titleLabel);
	}	
  
public void setRollOverEnabled(boolean on) {
  rollOverEnabled = on;
}
  
public void setLeftPageRightEdge(boolean on) {
  lpre = on;
}

public void setRightPageLeftEdge(boolean on) {
  rple = on;
}

public void paint (Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    Dimension d = getSize();  
    Color col = Color.white;
    g.setColor(col); 
    g.fillRect(0,0,d.width,d.height); 
    if (lpre || rple) { // Page edge shading
        int edge = 15;
        double mult = 0.65;
        // Shade is 65% of white with alpha 92, e.g. 255*0.65 = 165 per channel, so the page
        // underneath shows through.
        Color shade = new Color((int)(col.getRed()*mult), (int)(col.getGreen()*mult), (int)(col.getBlue()*mult), 92);
        Color shade2 = new Color(col.getRed(), col.getGreen(), col.getBlue(), 0);// Transparent
        if (lpre) {
					// The gradient runs from transparent at width-15 to the shade at the last
					// column, so the right edge darkens toward the spine.
					g2.setPaint(new GradientPaint(d.width-edge, 0, shade2, d.width-1, 0, shade, false));
					g.fillRect(d.width-edge, 0, edge, d.height);
				}
          
        if (rple) {
					g.setColor(Color.lightGray);
          g.drawLine(0, 0, 0, d.height-1);
					g2.setPaint(new GradientPaint(0, 0, shade, edge-1, 0, shade2,false));
					g.fillRect(0, 0, edge, d.height);
				}
    }
    
   // The background is painted by hand here, so children must be painted explicitly or the title
   // label would not appear.
   paintChildren(g);
 }  
  
public void doLayout() {
    Dimension d = getSize();
		titleLabel.setBounds(leftMargin, 0, d.width-leftMargin, d.height);
}

public void setLeftMargin(int  mar) {
	leftMargin = mar ;
}

public void setLeftJustified() {
			titleLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
}  
public void setRightJustified() {
			titleLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			titleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
}  

public void setLabelTitle(String txt) {
  this.nativeTxt = txt;
      titleLabel.setText(NCaseUI.getTranslation(this.nativeTxt));
			titleLabel.setFont(getTitleFont(titleLabel.getText(), false));
}

/** Get the untranslated title text. */
public String getLabelTitle() {
  return nativeTxt;
}

/**
* Set the date in the Title.
*/
public void setDate(Calendar cal) {
  date = cal;
  SimpleDateFormat fmt = new SimpleDateFormat(dateFormat);
  // isToday is updated before the font is chosen, so today's date gets the highlight font.
  isToday = DateUtil.isToday(cal.getTime());
  // The formatted date is stored untranslated, so a locale change can reformat it from the saved
  // Calendar.
  nativeTxt = fmt.format(cal.getTime());
  titleLabel.setFont(getTitleFont(nativeTxt,isToday));
  titleLabel.setText(nativeTxt);
}

/** Part of LocaleListener. */
public void updateUILocale() {
  // A stored date takes priority, so a title set by date is rebuilt from the Calendar instead of
  // being passed through translation.
  if (date != null) {
    setDate(date);
  } else {
    if (nativeTxt != null) {
			titleLabel.setText(NCaseUI.getTranslation(nativeTxt));
			titleLabel.setFont(getTitleFont(titleLabel.getText(), false));
		}
  }
}

/** Load the fonts  from the Properties. Called at Constructor time. 
*/
public void reloadFont() {
      this.normalFont = NCaseUI.getFont("Diary.dateFont", new Font("Arial", Font.PLAIN, 12));      
      this.highlightFont = NCaseUI.getFont("Diary.todayFont", new Font("Arial", Font.BOLD, 12));  
			Font font = normalFont;
			// The constructor calls this before the label exists, so the label font is only
			// refreshed on later calls.
			if (titleLabel != null) {   
				font = getTitleFont(titleLabel.getText(), isToday);  
				titleLabel.setFont(font);    
			}
			FontMetrics fontMetrics = this.getFontMetrics(font);
			preferredHeight = fontMetrics.getHeight();
			// The height never drops below 20 pixels, even when the font is smaller.
			if (preferredHeight < 20) 
				preferredHeight = 20;
}

/** 
 * Greater Asian Char support. We need to test to see if we can actually 
 *  display the date. If not we go to a font that can.
*/	
private Font getTitleFont(String txt, boolean isToday) {
	Font tmpFont = null;
	String propName;
	if (isToday) {
	 tmpFont = highlightFont;
	 propName = "Diary.todayFont";
 	} else {
	 tmpFont = normalFont;	
	 propName = "Diary.dateFont";
	}
	// Falls back to plain 12 point Arial when the fonts are not loaded yet, since the constructor
	// calls this before both are set.
	if (tmpFont == null)
	 tmpFont = new Font("Arial", Font.PLAIN, 12);
    if (txt != null && txt.trim().length() >=1) {
     // canDisplayUpTo returns -1 when every character can be drawn, so a capable font is only
     // looked up when some character cannot be shown.
     if (tmpFont.canDisplayUpTo(txt) >=0) {	 
	 	tmpFont = NCaseUI.getCapableFont(propName, txt, tmpFont);}
	}
 return tmpFont;	
}

public int getPreferredHeight() {
	return preferredHeight;
} 

/**
* Pick a format for the Date for the Heading. See SimpleDateFormat.
* @ parm String f
*/
public void setDateFormat(String f) {
  dateFormat = f;
}

public void setOver(boolean f) {
  this.over = f;
  if (rollOverEnabled)
    this.repaint();
}  
}
