/*
 * Draws a fixed 36 by 36 marker whose tooltip holds the warning text. The constructor joins up to
 * five warnings into that tooltip. paint draws one of four sized icons when the text starts with
 * the translated "Compressed Image" label followed by a number, and falls back to the warning icon
 * otherwise. Nothing is painted when visibleParent() is false or notRelevant is set.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * OverlayWarning is an Annotation for non-fatal problems such as 
 * linked resources missing
 */
public class OverlayWarning extends OverlayObject {

  private static final byte[] warningGif = {
      71, 73, 70, 56, 57, 97, 31, 0, 32, 0, -43, 47, 0, -51, -56, 25, 51, 47,
      10, -112, -113, 23, 118, 116, 13, -1, -1, 0, -1, -1, -1, -94, -98, -96, -57, -54, -54, 25, 26, 23, 17, 17,
      43, -27, -27, 4, -6, -9, 54, -86, -91, 44, -2, -2, 25, 43, 43, 42, 16, 16, 16, 110, 92, 9, 0, 0, 0, -75,
      -78, 11, 70, 66, 8, -21, -20, -20, 25, 22, 6, 88, 90, 73, -16, -16, 1, 6, 6, 6, -12, -11, -10, -1, -1, 12,
      13, 12, 1, -7, -6, -6, -1, -1, 5, -13, -13, 11, 5, 5, 0, -8, -8, 1, -4, -4, -4, 121, 122, 45, 3, 5, 7, -59,
      -63, 5, 1, 0, 4, 8, 7, 3, -5, -5, -5, -38, -38, 38, 6, 6, 31, -7, -7, 6, 76, 57, 19, 5, 1, 5, 8, 8, 9, -32,
      -32, 22, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, -7, 4, 1, 0, 0, 47, 0, 44, 0, 0, 0, 0, 31, 0,
      32, 0, 64, 6, -1, -64, -105, 112, 72, 44, 26, -113, -56, 98, -90, 96, -110, 52, 60, 4, 82, -92, 80, 72, 30,
      11, -111, -115, -126, -64, 37, -72, 28, -88, 110, 116, -54, -79, -102, -49, -24, 33, 53, -78, 42, 24, 78,
      105, 99, -63, 17, -72, 16, 60, 14, -124, -91, -47, 17, 76, 67, 102, 107, 16, 29, 98, 92, 2, 9, 2, -123, 4,
      10, 27, 5, 7, 113, -112, -111, 84, -114, 85, -111, 70, 39, 88, 2, 11, 12, 84, -128, -106, 47, 84, 31, 10,
      30, 8, 121, 32, 82, 84, -112, 5, 35, 17, 18, 93, 2, 41, -119, 92, 12, 37, 5, -98, 86, 88, 117, -118, -124,
      -123, 0, 38, -114, 87, 88, 24, 8, 15, -59, -58, -59, 45, 24, -55, 17, 17, 24, 35, -84, -115, -113, -97, -45,
      -44, -106, 28, -74, -43, 69, 20, 88, 5, 20, -39, 66, 84, 1, 11, 21, -35, -39, 88, 21, 0, 13, 13, 19, -27,
      -45, 88, 3, 29, 3, 8, 2, 29, 16, 5, 25, -97, 5, 37, 3, 4, 23, 1, -91, 80, 2, 0, -117, 19, 2, 11, 4, 46, 26,
      44, -92, 16, -95, -95, 31, 57, 111, 104, 48, 69, -104, 0, -30, 85, 10, 6, 93, 52, -40, 59, 80, 41, -55, 26,
      126, 98, 46, 76, -80, -45, -91, 3, -69, 84, 72, 10, 32, 96, 65, 66, 17, 9, 1, 46, 20, 13, -104, 2, 71, 78,
      -117, 10, 36, 11, -127, 96, -96, 66, 17, 1, 17, 9, 52, -107, 76, 26, 74, -76, 104, 81, 3, -33, -110, 42, 93,
      -102, 52, 8, 0, 59};

  /**
   * Built directly from the embedded byte array, so this icon needs no resource lookup at run
   * time.
   */
  public static final ImageIcon warningIcon =
      new ImageIcon(warningGif, "Warning.gif");

  /**
   * Four icons in falling sizes, 32, 28, 24 and 20 pixels square, chosen by paint from the number
   * in the warning text.
   */
  public static final Thumbnail zThumbIcon =  
      new Thumbnail(NCaseUI.getIcon("zthumb.gif"), 32, 32);

  public static final Thumbnail zHiIcon =  
      new Thumbnail(NCaseUI.getIcon("zhi.gif"), 28, 28);

  public static final Thumbnail zMediumIcon =  
      new Thumbnail(NCaseUI.getIcon("zmedium.gif"), 24, 24);

  public static final Thumbnail zLoIcon =  
      new Thumbnail(NCaseUI.getIcon("zlo.gif"), 20, 20);

  private String theWarning;

  //------------------------------------------------------------------

  public OverlayWarning(JComponent parent){
    // With no warnings theWarning stays null, so no tooltip is set and paint draws the plain
    // warning icon.
    this(parent, null);
  }
         
  /**
   * A constructor
   */
  public OverlayWarning(JComponent parent, String[] warnings){
    super(parent, 0, null, -1,-1, 2);
    setIsMoveable(false);
    setEnableExit(false);
    if (warnings==null || warnings.length<=0)
      return;
    theWarning = "";
    // Joins at most five warnings, one per line. For seven warnings the tooltip shows the first
    // five followed by a line holding "...".
    for (int i=0; i<5 && i<warnings.length; i++) {
      if (i>0) 
        theWarning += "\n";
      theWarning += warnings[i];
    }
    if (warnings.length>5) 
      theWarning += "\n...";
    setToolTipText(theWarning);
  }

  /**
   * Replaces the text and tooltip as given; the five-line cap applied by the constructor does not
   * happen here.
   */
  public void setWarning(String val) {
    theWarning = val;
    this.setToolTipText(val);
  }

  public void paint(Graphics g){
    if (!visibleParent() || notRelevant) return;
    String zstring = NCaseUI.getTranslation("Compressed Image");
    //Grow the icon according to the compression ratio
    if (theWarning!=null && theWarning.startsWith(zstring+" ")) {
      // Example: "Compressed Image 35:1" leaves "35:1" and the colon is at index 2. j parses as
      // 35, which is above 20 but below 50, so the 24-pixel icon is drawn.
      String s = theWarning.substring(zstring.length()+1).trim();
      int i = s.indexOf(":");       
      // With no colon, indexOf gives -1 and substring throws; a non-numeric prefix throws while
      // parsing. Either way the catch lets control reach the warning icon.
      try{
        double j = new Double(s.substring(0,i)).doubleValue();
        if (j >= 1000d)
          zThumbIcon.paintIcon(this, g, 0, 0);
        else if (j >= 50d)
          zHiIcon.paintIcon(this, g, 0, 0);
        else if (j > 20d)
          zMediumIcon.paintIcon(this, g, 0, 0);
        else
          zLoIcon.paintIcon(this, g, 0, 0);
        // Returning here keeps the warning icon from being drawn over the chosen one.
        return;
      }catch(Exception e){
        //It will use the warning icon instead
      }
    }
    warningIcon.paintIcon(this, g, 0, 0);
  }

  /**
   * (18,18) is the centre of the 36 by 36 preferred size.
   */
  public Point getFocus(){
    return new Point(18, 18);
  }

  public Dimension getPreferredSize(){
    return new Dimension(36, 36);
  }

  public Rectangle getFocusBounds(){
    return new Rectangle(18, 18, 36, 36);
  }
}
