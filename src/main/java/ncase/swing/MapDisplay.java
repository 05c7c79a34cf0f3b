package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * Magic Map component and associated support structures.
 * Fetches a postcode map from Streetmap.co.uk and displays it.
 *
 */

public class MapDisplay extends JPanel implements MapListener {

  private StreetMapLoader ml = null;
  private boolean isLoading = false;

  private String site = "http://www.streetmap.co.uk/em/ACCOUNT-ID.srf?account=ACCOUNT-ID&arrow=y&dm=Y&postcode=";

  private Vector listeners;

  private Bubble bubble = null;
  private String bubbleText;


  public MapDisplay () {
    this ( null );
  }

  /**
   * Create a map display with the given postcode indicated.
   */
  public MapDisplay ( String postCode ) {

    setLayout(null);
    listeners = new Vector();

    if ( postCode != null ) {
      // The postcode goes into the query string with spaces turned into '+', so "AB1 2CD" is sent
      // as "AB1+2CD". The loader is only created here, not started; paint() starts it on the first
      // repaint.
      ml = new StreetMapLoader( this, site + postCode.replace(' ', '+'), this );
    }

  }

  public void setPostcode( String postCode, String bubbleText ) {
    // An empty or blank postcode is logged and ignored, so whatever map and bubble are already
    // showing stay put.
    if ( postCode == null || postCode.trim().length() < 1 ) {
      NCaseUI.trace ( "MapDisplay", "Cannot display null postcode", 3 );
      return;
    }

    setCursor ( Cursor.getPredefinedCursor ( Cursor.WAIT_CURSOR ) );
    removeAll();
    bubble = null;
    this.bubbleText = bubbleText;
    // isLoading is set before start() so that paint() does not try to start this same thread a
    // second time.
    isLoading = true;
    ml = new StreetMapLoader( this, site + postCode.replace(' ', '+'), this );
    ml.start();

  }

  /**
   * Let something know when the displayed location is known.
   */
  public void addMapListener ( MapListener ml ) {

    // A listener that is already registered is not added again, so it hears each location only
    // once.
    if ( ! listeners.contains ( ml ) )
      listeners.addElement ( ml );

  }

  /**
   * Called on the event thread, handed over by the current loader; it only resets the cursor and
   * asks for a repaint.
   */
  public void updateMap ( Object source ) {
    // Map loaded but no location discovered.
    setCursor ( Cursor.getPredefinedCursor ( Cursor.DEFAULT_CURSOR ) );
    repaint();

  }

  public void locationVisible ( Object source, double x, double y ) {
    // A location was discovered - time to update

    setCursor ( Cursor.getPredefinedCursor ( Cursor.DEFAULT_CURSOR ) );

    // Any earlier bubble is removed first, so only one bubble is ever a child of this panel.
    if ( bubble != null )
      remove( bubble );

    bubble = new Bubble ( this, x, y );
    if ( bubbleText != null )
      bubble.setText( bubbleText );
    add( bubble );
    // The bubble is placed from the fractional map position, so the panel must already have its
    // size for the bubble to land in the right place.
    bubble.layoutBubble(this);
    repaint();

    // Spread the news ...
    for ( int i=0; i < listeners.size(); i++ ) {
      ((MapListener)listeners.elementAt(i)).locationVisible(this,x,y);
    }

  }

  /**
   * The bubble is laid out again whenever the panel resizes, so its pointer keeps tracking the
   * same fraction of the map.
   */
  public void doLayout() {
    if ( bubble != null )
      bubble.layoutBubble(this);
  }

  public Dimension getPreferredSize() {
    return new Dimension( 640, 640 );
  }

  /**
   * Clear the display
   */
  public void clear() {
    // With ml null, paint() draws only the white background.
    ml = null;
    if ( bubble != null ) {
      remove( bubble );
      bubble = null;
    }

    repaint();
  }

  public void paint ( Graphics g ) {

    // Clear the background
    Dimension size = getSize();
    g.setColor(Color.white);
    g.fillRect(0,0,size.width,size.height);

    // Nothing is drawn until a loader exists.
    if ( ml == null ) return;

    // Start the loader thread if it hasn't been started yet
    synchronized ( ml ) {

      // This covers a loader made by the constructor: the first paint starts it and returns, and
      // the map appears on a later repaint.
      if ( !isLoading ) {
        // Set the thread running
        isLoading = true;
        if ( ml.isAlive() == false ) {
          ml.start();
          return;
        }

      }

    }

    // Display the map, if we have one.
    Image map = ml.getMap();
    // A height of zero or less means the image is not decoded yet, so nothing is drawn.
    if ( map != null && map.getHeight(null) > 0 ) {

      // The map is drawn as a square whose side is the larger of the two panel sides, e.g. 640x480
      // gives 640x640. The part that overflows is clipped, and the bubble's fractions stay in step
      // with this square.
      int ds = size.width;
      if ( size.height > ds )
        ds = size.height;
      g.drawImage( map, 0,0, ds,ds, null );

    }

    // Children are painted by hand because paint() is overridden. They go last so the bubble sits
    // on top of the map.
    paintChildren(g);

  }

/*************************************************************
 * `Magic' code - scanning for coordinates and inserting a   *
 * guidance bubble.                                          *
 *************************************************************/

  /**
   * This support class can grab, scan and spot the map location.
   */
  private static class StreetMapLoader extends Thread implements ImageObserver {

    private String url;
    private Image map;
    private MapListener display;
    private final MapDisplay outer;

    public StreetMapLoader( MapDisplay outer, String site, MapListener d ) {
      super();
      this.outer = outer;
      url = site;
      display = d;
    }

    /**
     * Loads on the calling thread, not on the loader thread.
     */
    public void setSite ( String site ) {
      map = null;
      url = site;
      makeMap();
    }

    public void run() {
      makeMap();
    }

    protected void makeMap() {
      try {
        URL u = new URL(url);
        map = Toolkit.getDefaultToolkit().createImage(u);

        // prepareImage returns true only when the image is already complete. Otherwise imageUpdate
        // reports later, when all bits have arrived.
        if ( Toolkit.getDefaultToolkit().prepareImage( map, -1, -1, this ) ) {
          // Force listeners to update
          updateListeners();
        }
      } catch ( Exception e ) { e.printStackTrace(); }
    }

    public Image getMap() {
      return map;
    }

    /**
     * Returns the pin position in image pixels, or null when there is no map, the map is under 32
     * pixels a side, no match is found, or the scan fails.
     */
    public Point getPointer() {
      // Given the current map,
      // try to find the magic pointy thing:
      // step in from the edge 1/3 and scan down for the pin pattern.

      if ( map == null ) return null;
      try {
      int x, y;
      int w = map.getWidth(null),
          h = map.getHeight(null);

      // Bail early:
      if ( w < 32 || h < 32 ) return null;

      // The image is copied into an RGB buffer so its pixels can be read as plain ints.
      BufferedImage b = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
      Graphics g = b.getGraphics();
      g.drawImage(map,0,0,null);
      g.dispose();

      // The search starts a little before one third of the way in on each axis.
      int borderL = w/3-2;
      int borderR = w/3+4;
      int borderT = h/3-2;
      int borderB = w/3+4;

      // Copy the whole image's RGB data into a single array.
      int[] data = new int[w*h];
      b.getRGB(0, 0, w, h, data, 0, w);

      int offset, l0, l1, l2, l3;
      // The scan compares a 3-wide, 4-row block of pixels. Any out-of-range index is caught below
      // and gives null.
      for ( y=borderT; y<borderT+borderB; y++ ) {
        offset = y * w;
        l0 = offset;
        l1 = offset + w;
        l2 = l1 + w;
        l3 = l2 + w;

        for ( x=borderL; x<borderL+borderR; x++ ) {
          // Match the pin's pixel pattern over four rows,
          // then check its two colours.
          if (    ( data[l0+ x  ] == data[l1+ x  ] )
               && ( data[l0+ x  ] != data[l0+ x+1] )
               && ( data[l0+ x  ] == data[l2+ x  ] )
               && ( data[l0+ x+1] == data[l1+ x+1] )
               && ( data[l0+ x  ] != data[l1+ x+1] )
               && ( data[l0+ x  ] == data[l2+ x+1] )
               && ( data[l0+ x  ] == data[l2+ x+2] )
               && ( data[l0+ x  ] == data[l3+ x  ] )
               && ( data[l0+ x  ] == data[l3+ x+1] )
               && ( data[l0+ x  ] == data[l3+ x+2] )
               && ( ( data[l0+x  ] & 0x00FFFFFF ) == 16027002 )
               && ( ( data[l0+x+1] & 0x00FFFFFF ) == 16645429 )

             ) {

            // y+3 points at the pattern's bottom row, taken as the pin's tip.
            return new Point( x,y+3 );
          }
        } // end for x

      } // end for y

      // If we're here, then no pointer was found.

      return null;


      } catch ( Exception e ) { e.printStackTrace(); }
      return null;
    }

    /**
     * Returning false stops further updates. Updates stop on an error, and also once ALLBITS
     * arrives and the listeners have been told.
     */
    public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height ) {
      // If the loader complains about an error,
      // then we should say goodbye and close up.

      if ((infoflags & ImageObserver.ERROR)!=0) return false;

      if ((infoflags & ImageObserver.ALLBITS)!=0) {
        // Force listeners to update
        updateListeners();
        return false;
      }

      return true;
    }

    /**
     * A null pointer means no location was found. Otherwise the pixel position is turned into
     * fractions, e.g. (320,160) on a 640x640 map gives (0.5, 0.25). The display is told on the
     * event thread, and only while this is still its loader, not one left by a newer postcode.
     */
    private void updateListeners() {

        if ( display == null ) return;

        final Point p = getPointer();
        SwingUtilities.invokeLater( new Runnable() {
          public void run() {
            if ( outer.ml != StreetMapLoader.this ) return;
            if ( p == null )
              display.updateMap( StreetMapLoader.this );
            else {

              int w = map.getWidth(null);
              int h = map.getHeight(null);
              display.locationVisible( StreetMapLoader.this,
                                       (double) p.x / (double) w ,
                                       (double) p.y / (double) h  );
            }
          }
        } );

    }

  }


  /**
   * A speech-bubble callout with a close icon. Its pointer tip sits on the map location.
   */
  private static class Bubble extends JComponent implements MouseListener {

    private int bubHeight, ptrHeight, trgOffset, ptrOffset;
    private double x, y;
    private String text = null;
    private Font bubbleFont = null;

    // Close button icon
    private Thumbnail close;
    private final MapDisplay outer;

    public Bubble ( MapDisplay outer, double x, double y ) {

      this.outer = outer;
      bubHeight = 80;
      ptrHeight = 30;
      trgOffset = 24;  // centre of the pointer's base in X
      ptrOffset = 48;  // X of the pointer's tip, which touches the map location
      text      = null;
      bubbleFont = null;

      setLayout( null );
      this.x = x;
      this.y = y;

      // The close icon is loaded here because its size decides the button bounds and the first
      // text baseline.
      bubbleFont = new Font("Arial", 0, 10 );
      // Create the icon in order to get the pixel geometry
      close = new Thumbnail( NCaseUI.getIcon( "exit.gif" ) );
      close.setPreferredSize(new Dimension(18,18));
      addMouseListener ( this );

    }

    public void setText( String text ) {
      this.text = text;
    }

    public void paint ( Graphics g ) {

      // Bail on crazy sizes
      Dimension pref = getSize();
      if ( pref.width < 10 || pref.height < 10 )
        return;


      // Let bH = pref.height - ptrHeight.
      // Draw rounded rectangle from (0,0) to (pref.width,bH)

      int bH = pref.height - ptrHeight, bW = pref.width;

      g.setColor(Color.white);
      // The box ends at bH, so the pointer fills the bottom ptrHeight pixels.
      g.fillRoundRect( 0, 0, bW-1, bH, 24, 24 );
      g.setColor(Color.black);
      g.drawRoundRect( 0, 0, bW-1, bH, 24, 24 );

      // Then draw a triangle that points down and intersects:

      int[] xPoints = new int[3];
      int[] yPoints = new int[3];
      int tW = 10;
      xPoints[0] = trgOffset - tW/2;
      xPoints[1] = ptrOffset;
      xPoints[2] = trgOffset + tW/2;

      yPoints[0] =    bH;
      yPoints[1] = bH + ptrHeight;
      yPoints[2] =    bH;

      // Draw a filled poly first, so that the above border line
      // gets cut off.
      g.setColor(Color.white);
      g.fillPolygon( xPoints, yPoints, 3 );
      g.setColor(Color.black);
      g.drawPolygon( xPoints, yPoints, 3 );
      g.setColor(Color.white);
      // This white line erases the box's border where the triangle joins it.
      g.drawLine( xPoints[0], bH, xPoints[2], bH );

      // Draw the close button

      Rectangle r = getButtonBounds();
      close.paintIcon( this, g, r.x, r.y );

      // If no text, we leave now.
      if ( text == null ) { return; }

      // Start writing text

      g.setColor(Color.black);
      g.setFont( bubbleFont );

      FontMetrics metrics = getFontMetrics( bubbleFont );
      int tH = metrics.getHeight();
      int mX = 10;
      int mY = close.getIconHeight() + 2 + metrics.getHeight();

      // Commas and newlines both break lines, so an address like "1 High St,Town" prints on two
      // lines.
      StringTokenizer tokens = new StringTokenizer ( text, ",\n" );
      while ( tokens.hasMoreTokens() ) {
        g.drawString ( tokens.nextToken(), mX, mY );
        mY += tH;
      }

    }

    /**
     * Remember that it's really close to the top-right corner.
     */
    private Rectangle getButtonBounds() {

      Dimension pref = getSize();
      // The close button sits 6 pixels in from the right edge and 4 pixels down from the top.
      return new Rectangle ( pref.width - (close.getIconWidth() + 6), 4,
                             close.getIconWidth(), close.getIconHeight() );

    }

    public void mouseClicked( MouseEvent e ) {
    }

    /**
     * If the user has pressed the close button, hide the bubble
     */
    public void mousePressed( MouseEvent e ) {

      Rectangle r = getButtonBounds();

      // The bubble is only hidden, not removed. A new location replaces it.
      if ( r.contains( e.getX(), e.getY() ) ) {
        setVisible(false);
      }

    }

    public void mouseReleased( MouseEvent e ) {
    }

    public void mouseEntered( MouseEvent e ) {
    }

    public void mouseExited( MouseEvent e ) {
    }

    public Dimension getPreferredSize() {

      // If there's no text, assume some:

      if ( text == null )
        return new Dimension( 124, bubHeight + ptrHeight );

      // Else:

      FontMetrics metrics = getFontMetrics( bubbleFont );

      StringTokenizer tokens = new StringTokenizer ( text, ",\n" );
      Dimension result = new Dimension(0,0);
      while ( tokens.hasMoreTokens() ) {
        result.height += metrics.getHeight();
        int w = metrics.stringWidth(tokens.nextToken());
        if ( w > result.width )
          result.width = w;
      }

      // One extra line height plus 28 leaves room for the close icon and margins. The box is at
      // least bubHeight tall and 124 wide, with the pointer height added on top.
      result.height += metrics.getHeight() + 28;
      if ( result.height < bubHeight )
        result.height = bubHeight;
      result.height += ptrHeight;

      result.width += 20;
      if ( result.width < 124 )
        result.width = 124;

      return result;

    }

    public void layoutBubble( Component container ) {

      Dimension parentSize = container.getSize();
      Dimension pref = getPreferredSize();
      // Both fractions are of the square the map is drawn in, whose side is the larger one.
      int ds = Math.max( parentSize.width, parentSize.height );
      // x is shifted by ptrOffset so that the pointer tip, not the left edge, lands on the
      // location. The bottom of the bubble sits at the location's y.
      setBounds( (int) ( ds * x ) - ptrOffset,
                 (int) ( ds * y ) - pref.height,
                 pref.width, pref.height );

    }

  }

}
