package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ncase.util.NCaseUI;

/**
 * A multi-line report viewer.
 */
public class ReportArea
extends JScrollPane {

  private JTextArea text;
  private int minlines;

  /**
   * Construct a report area with no default text.
   */
  public ReportArea(){
    this( null );
  }

  /**
   * Construct a report area with the specified default text.
   */
  public ReportArea( String defaultText ){
    // Five lines is the default minimum height.
    this( defaultText, 5 );
  }

  /**
   * Construct a report area with the specified minimum number of lines
   * displayed.
   */
  public ReportArea( int minlines ){
    this( null, minlines );
  }

  //  our constructor if we need to explicitly define the minimum number of lines
  //  displayed
  public ReportArea( String defaultText, int minlines ){
    super();

    text = new JTextArea( defaultText );
    text.setOpaque( true );
    text.setBackground( NCaseUI.getColor( "Report.backgroundColor", Color.white ));
    text.setForeground( NCaseUI.getColor( "Report.textColor", Color.black ));
    text.setFont( NCaseUI.getFont( "Report.font" ));

    this.minlines = minlines;

    setViewportView( text );
  }

  /**
   * The minimum is the preferred size, so the area never shrinks below its minimum line count.
   */
  public Dimension getMinimumSize(){
    return getPreferredSize();
  }

  public Dimension getPreferredSize(){
    FontMetrics fm= text.getFontMetrics( text.getFont());

    //  display up to at least so-many lines of text
    int height = minlines * fm.getHeight();
    
    // A width of -1 leaves the width to the layout; only the height is fixed.
    int width = -1;

    return new Dimension( width, height );
  }

  public void setEditable( boolean editable ){
    text.setEditable( editable );
  }

  public void setText( String text ){
    this.text.setText( text );
  }

  public String getText(){
    return text.getText();
  }

}
