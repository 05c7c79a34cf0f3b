/*
 * Wraps a picture as a Swing Icon with optional overlay text, and keeps descriptive metadata about
 * it. The picture comes from a wrapped Icon, an AWT Image, short pixels mapped onto a 32-step
 * color scale, or byte pixels with an index color model. paintIcon draws the wrapped icon whenever
 * it has a positive size and otherwise falls back to the image field; preferredSize, monochrome
 * and disabled switch it to an off-screen buffer that can be recolored and scaled. getImage,
 * makeTransparent and createICO turn the picture into other forms. setDate, setTime and
 * setLastModified keep the date and time strings and modTime in step.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import ncase.swing.colour.ColorScale;
import ncase.swing.colour.ColorScaleFactory;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class Thumbnail implements Icon
{

    /**
     * Bitmap drawn when icon is absent or has no area; getImage and makeTransparent also store
     * their rendered results here.
     */
    private Image image;
    /**
     * Created on the first setPixels call from colorScaleNum, then reused, so setColorScale has no
     * effect once it is set, until dispose clears it.
     */
    private ColorScale cs;
    private boolean transparentBackground = false;
    /**
     * Used for the empty pixels of monochrome or disabled painting, as the fill in getImage when
     * opaque, and as a tag in getDicomImage.
     */
    private Color backgroundColor = null;
    /**
     * Only the constructor that takes text also sets overlayFont, so the two are set together.
     */
    private String overlayedText = null;
    private Font overlayFont;
    /**
     * The shadow is drawn one pixel right of and one pixel above the main text, giving an offset
     * outline.
     */
    private Color overlayColor = new Color (0x6030c0),
            overlayShadow = new Color (0x805cff);
    /**
     * Only getImage reads this, and only together with a non-null backgroundColor.
     */
    private boolean opaque = false;
    /**
     * Passed to ColorScaleFactory only at the moment setPixels creates cs.
     */
    private int colorScaleNum = 1;
    private JPopupMenu menu = null;
    /**
     * Protected so FixedSizeThumbnail can set it directly. When non-null, it overrides the
     * reported width and height and makes paintIcon scale.
     */
    protected Dimension preferredSize;

    /**
     * Preferred source for painting and sizing; makeTransparent sets it to null once it has
     * rasterized it into image.
     */
    private Icon icon;

    private Hdr rules;
    private Hdr fingerPrints;

    /**
     * When true, getDefaultAction may fall back to searching the popup menu.
     */
    private boolean autorun;
    /**
     * date and time hold normalized strings produced by NCaseUI; calcModTime parses them with the
     * patterns yyyyMMdd and HHmmss.S.
     */
    private String title, description, author, autoRunAction, date, time;

    public Thumbnail()
    {
        addCreationDetails();
    }

    public Thumbnail( short[] pixels, int width )
    {
        setPixels( pixels, width );
        addCreationDetails();
    }

    public Thumbnail( Icon icon )
    {
        this.icon = icon;
        addCreationDetails();
    }

    public Thumbnail( Icon icon, String text )
    {
        this( icon, text, 1.0 );
    }

    /**
     * The font size is truncated from 24 times scale, so a scale of 0.5 gives 12 point and 0.04
     * gives 0.
     */
    public Thumbnail( Icon icon, String text, double scale )
    {
        this.icon = icon;
        overlayedText = text;
        overlayFont = new Font( "SansSerif",
                Font.BOLD,
                (int)( 24.0 * scale ) );
        addCreationDetails();
    }

    public Thumbnail( Icon icon, int width, int height )
    {
        this.icon = icon;
        addCreationDetails();
        // Fixes the reported size to width by height, and paintIcon then scales the icon to fit
        // it.
        setPreferredSize( new Dimension( width, height ) );
    }

    public Thumbnail( Image image )
    {
        this.image = image;
        addCreationDetails();
    }

    public Thumbnail( byte[] pixels, int width, IndexColorModel cm )
    {
        MemoryImageSource mis;
        // The row count is the integer quotient pixels.length / width, so trailing bytes that do
        // not fill a row are dropped: 1000 bytes at width 30 give 33 rows. A width of 0 throws
        // ArithmeticException.
        mis = new MemoryImageSource( width,
                pixels.length / width,
                cm,
                pixels,
                0,
                width );
        this.image = Toolkit.getDefaultToolkit().createImage( mis );
        addCreationDetails();
    }

    /**
     * Stamps date, time and modTime from a single Calendar reading so that they agree, and takes
     * the author from NCaseUI.getUser.
     */
    private void addCreationDetails()
    {
        Calendar cal = Calendar.getInstance();
        date = NCaseUI.getNormalizedDate
                ( cal.getTime() );
        time = NCaseUI.getNormalizedTime
                ( cal.getTime() );
        modTime = cal.getTimeInMillis();

        this.description = null;
        this.author = NCaseUI.getUser();
    }

    /**
     * Works in two passes, finding the maximum and then rescaling every value into 0..31 to index
     * the 32-entry color scale. Both loops are unrolled by four, and an out-of-range index ends
     * them at any length.
     */
    public void setPixels( short[] pixels, int width )
    {
        // max starts at 0, so negative samples never raise it. If no sample is positive, pixels2
        // stays all zeros and the whole image takes the first scale color.
        short max = 0;

        // the loops end when the array index runs out of bounds
        try
        {
            int i = 0;
            while ( true )
            {
                if ( pixels[ i ] > max ) max =
                        pixels[ i ];
                i++;
                if ( pixels[ i ] > max ) max =
                        pixels[ i ];
                i++;
                if ( pixels[ i ] > max ) max =
                        pixels[ i ];
                i++;
                if ( pixels[ i ] > max ) max =
                        pixels[ i ];
                i++;
            }
        } catch ( Exception e )
        {
        }
        byte[] pixels2 = new byte[ pixels.length ];
        if ( max > 0 )
        {
            double scaleMax = ( double ) max / 31.0;
            try
            {
                int i = 0;
                while ( true )
                {
                    // The value is divided so that max lands on 31, and 0.999 is added so that any
                    // positive value rounds up. With max 1000, scaleMax is about 32.26: 1000 gives
                    // 31, 1 gives 1, and 0 gives 0.
                    pixels2[ i ] = ( byte )( pixels[ i ] / scaleMax + 0.999 );
                    i++;
                    pixels2[ i ] = ( byte )( pixels[ i ] / scaleMax + 0.999 );
                    i++;
                    pixels2[ i ] = ( byte )( pixels[ i ] / scaleMax + 0.999 );
                    i++;
                    pixels2[ i ] = ( byte )( pixels[ i ] / scaleMax + 0.999 );
                    i++;
                }
            } catch ( Exception e )
            {
            }
        }

        if ( cs == null )
            cs = ColorScaleFactory.getScale( colorScaleNum, 32, null, 0 );
        MemoryImageSource mis = new MemoryImageSource( width,
                pixels.length / width,
                cs.getColorModel(),
                pixels2,
                0,
                width );
        image = Toolkit.getDefaultToolkit().createImage( mis );
    }

    public void paintIcon( Component c, Graphics g, int x, int y )
    {
        // The wrapped icon is used only when it has a positive size; otherwise image is drawn,
        // stretched to preferredSize without keeping its aspect ratio.
        if ( icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0 )
        {
            if ( image != null )
            {
                if ( preferredSize != null )
                    g.drawImage( image, x, y, preferredSize.width, preferredSize.height, null );
                else
                    g.drawImage( image, x, y, null );
            }
            if ( overlayedText != null )
            {
                Font f = g.getFont();
                g.setColor( overlayShadow );
                g.setFont( overlayFont );
                g.drawString( overlayedText,
                        x + 1,
                        y + overlayFont.getSize() + 1 );
                g.setColor( overlayColor );
                g.drawString( overlayedText,
                        x,
                        y + overlayFont.getSize() + 2 );
                g.setFont( f );
            }
        }
        else
        {

            // Paints directly only when no scaling or recoloring is needed; every other case goes
            // through an ARGB buffer at the icon's natural size.
            if ( preferredSize == null && !monochrome && !disabled )
                icon.paintIcon( c, g, x, y );
            else
            {
                Image image = new BufferedImage( icon.getIconWidth(),
                        icon.getIconHeight(),
                        BufferedImage.TYPE_INT_ARGB );
                Graphics g2 = image.getGraphics();
                icon.paintIcon( c, g2, 0, 0 );
                if ( monochrome || disabled )
                {
                    // Pixels that are exactly 0 (transparent black) become backColor, which is
                    // transparent when no background is set and otherwise forced opaque. All other
                    // pixels become gray, and their alpha is replaced with full for monochrome or
                    // 0x88 for disabled.
                    DataBuffer db = ( ( BufferedImage ) image ).getRaster().getDataBuffer();
                    int foregroundColor = 0xff000000;
                    if ( disabled ) foregroundColor = 0x88000000;
                    int backColor = 0;
                    if ( backgroundColor != null )
                        backColor = 0xff000000 | 0x00ffffff & backgroundColor.getRGB();

                    if ( db instanceof DataBufferInt )
                    {
                        int[] pixels = ( ( DataBufferInt ) db ).getData();
                        for ( int i = 0; i < pixels.length; i++ )
                            if ( pixels[ i ] == 0 ) pixels[ i ] = backColor;
                            else
                            {
                                // For example, 0xff306090 averages (48+96+144)/3 = 96, which gives
                                // 0xff606060 when monochrome and 0x88606060 when disabled.
                                int avg = ( ( ( pixels[ i ] >> 16 ) & 0xff ) + ( ( pixels[ i ] >> 8 ) & 0xff ) + ( pixels[ i ] & 0xff ) ) / 3;
                                // & binds tighter than |, so each term is masked before the terms
                                // are combined.
                                pixels[ i ] = foregroundColor & ( ~0xffffff ) |
                                        ( avg << 16 ) & 0x00ff0000 |
                                        ( avg << 8 ) & 0x0000ff00 |
                                        avg & 0x000000ff;
                            }
                    }
                }
                if ( preferredSize != null )
                {
                    // Fits the longer side to preferredSize and keeps the aspect ratio. A 64x32
                    // icon in 40x40 is drawn at 40x20, and a 32x64 icon at 20x40. Square icons
                    // take the height branch.
                    if ( icon.getIconWidth() > icon.getIconHeight() )
                        g.drawImage( image,
                                x,
                                y,
                                preferredSize.width,
                                ( int )( ( double ) preferredSize.width / icon.getIconWidth() * icon.getIconHeight() ),
                                null );
                    else
                        g.drawImage( image, x, y,
                                ( int )( ( double ) preferredSize.height / icon.getIconHeight() * icon.getIconWidth() ),
                                preferredSize.height,
                                null );
                }
                else
                    g.drawImage( image,
                            x,
                            y,
                            icon.getIconWidth(),
                            icon.getIconHeight(),
                            null );
            }
            if ( overlayedText != null )
            {
                Font f = g.getFont();
                g.setColor( overlayShadow );
                g.setFont( overlayFont );
                g.drawString( overlayedText,
                        x + 1,
                        y + overlayFont.getSize() + 1 );
                g.setColor( overlayColor );
                g.drawString( overlayedText,
                        x,
                        y + overlayFont.getSize() + 2 );
                g.setFont( f );
            }
        }
    }

    /**
     * Renders through paintIcon into a buffer of the reported size, so preferredSize scaling and
     * any recoloring appear in the result. The JPanel serves only as a sized component for icons
     * that need one.
     */
    public ImageIcon getImageIcon()
    {
        Dimension d = new Dimension( getIconWidth(), getIconHeight() );
        // a missing picture gives an empty icon
        if ( d.width <= 0 || d.height <= 0 ) return new ImageIcon();
        JPanel c = new JPanel();
        c.setSize( d );
        BufferedImage icon = new BufferedImage( d.width, d.height,
                BufferedImage.TYPE_INT_ARGB );
        Graphics g2 = icon.getGraphics();
        paintIcon( c, g2, 0, 0 );
        if ( overlayedText != null )
        {
            g2.setColor( overlayShadow );
            g2.setFont( overlayFont );
            g2.drawString( overlayedText,
                    1,
                    overlayFont.getSize() + 1 );
            g2.setColor( overlayColor );
            g2.drawString( overlayedText,
                    0,
                    overlayFont.getSize() + 2 );
        }
        g2.dispose();
        return new ImageIcon( icon );
    }

    /**
     * Checks preferredSize first, then icon, then image. Image.getWidth(null) returns -1 while a
     * toolkit image is still loading.
     */
    public int getIconWidth()
    {
        if ( preferredSize != null ) return preferredSize.width;
        if ( icon != null )
            return icon.getIconWidth();
        else if ( image != null )
            return image.getWidth( null );
        return 0;
    }

    public int getIconHeight()
    {
        if ( preferredSize != null ) return preferredSize.height;
        if ( icon != null )
            return icon.getIconHeight();
        else if ( image != null )
            return image.getHeight( null );
        return 0;
    }

    public void setPreferredSize( Dimension d )
    {
        this.preferredSize = d;
    }

    public void setMonochrome( boolean b )
    {
        this.monochrome = b;
    }
    private boolean monochrome = false;

    public void setEnabled( boolean b )
    {
        disabled = !b;
    }
    private boolean disabled = false;

    public void setMenu( JPopupMenu mnu )
    {
        this.menu = mnu;
    }

    public JPopupMenu getMenu()
    {
        return this.menu;
    }

    public void setAutoRunAction( String code )
    {
        this.autoRunAction = code;
    }

    /**
     * An explicit autoRunAction wins. Otherwise, when autorun is on, returns the first direct
     * JMenuItem of the menu whose command starts with "load " or "vload ". Returns null when
     * nothing matches.
     */
    public String getDefaultAction()
    {
        if ( autoRunAction != null )
            return autoRunAction;

        if ( getAutoRun() && menu != null )
        {
            for ( int i = 0, len = menu.getComponentCount(); i < len; i++ )
            {
                Component c = menu.getComponent( i );
                if ( !( c instanceof JMenuItem ) ) continue;
                JMenuItem mnu = ( JMenuItem ) c;
                String code = mnu.getActionCommand();
                if ( code == null ) continue;
                if ( code.startsWith( "load " ) || code.startsWith( "vload " ) )
                {
                    return code;
                }
            }
        }
        return null;
    }

    public void setTransparentBackground( boolean b )
    {
        this.transparentBackground = b;
    }

    /**
     * Applies only to a color scale created later by setPixels.
     */
    public void setColorScale( int num )
    {
        colorScaleNum = num;
    }

    public void setBackground( Color c )
    {
        this.backgroundColor = c;
    }

    public void setOpaque( boolean b )
    {
        this.opaque = b;
    }

    /**
     * Rasterizes the icon once and caches the result in image, so later changes to the icon,
     * overlay or background are not reflected. preferredSize, monochrome and disabled are ignored
     * here. The 24x24 blank fallback is created anew on each call and is not cached.
     */
    public Image getImage()
    {
        if ( image == null && icon != null )
        {
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            if ( w >= 0 && h >= 0 )
            {
                BufferedImage bi = new BufferedImage( w, h,
                        BufferedImage.TYPE_INT_ARGB );
                JPanel c = new JPanel();
                c.setSize( w, h );
                Graphics g2 = bi.getGraphics();
                // Filling first gives the icon's transparent areas the background color in the
                // cached image.
                if ( opaque && backgroundColor != null )
                {
                    g2.setColor( backgroundColor );
                    g2.fillRect( 0, 0, w, h );
                }
                icon.paintIcon( c, g2, 0, 0 );
                if ( overlayedText != null )
                {
                    g2.setColor( overlayShadow );
                    g2.setFont( overlayFont );
                    g2.drawString( overlayedText,
                            1,
                            overlayFont.getSize() + 1 );
                    g2.setColor( overlayColor );
                    g2.drawString( overlayedText,
                            0,
                            overlayFont.getSize() + 2 );
                }
                image = bi;
            }
        }
        if ( image == null )
        {
            return new BufferedImage( 24, 24, BufferedImage.TYPE_INT_ARGB );
        }
        return image;
    }

    /**
     * Wraps getImage in a fresh header. The background is stored as its ARGB hex string including
     * alpha, so white becomes "0xffffffff".
     */
    public DicomFile getDicomImage()
    {
        Hdr hdr = new Hdr();
        DicomFile df = new DicomFile( getImage(), hdr );
        if ( this.backgroundColor != null )
        {
            df.put( "[0x0009][0x3001]",
                    "0x" + Integer.toHexString( backgroundColor.getRGB() ) );
        }
        return df;
    }

    public void addMatchingRules( Hdr rules )
    {
        this.rules = rules;
    }

    public Hdr getMatchingRules()
    {
        return rules;
    }

    public void addFingerPrints( Hdr fingerPrints )
    {
        this.fingerPrints = fingerPrints;
    }

    public Hdr getFingerPrints()
    {
        return fingerPrints;
    }

    /**
     * Returns a wrapper whose size is fixed to d and which delegates painting to this thumbnail.
     */
    public Thumbnail getFixedSizeInstance( Dimension d )
    {
        return new FixedSizeThumbnail( this, this, d );
    }

    /**
     * Only painting is forwarded to the parent. getImage, the metadata and the overlay all use the
     * wrapper's own fields, which start empty apart from the creation details.
     */
    private static class FixedSizeThumbnail extends Thumbnail
    {

        /**
         * The implicit super() call runs addCreationDetails; copyFrom is not read.
         */
        public FixedSizeThumbnail( Thumbnail copyFrom, Thumbnail copyTo, Dimension d )
        {
            this.parent = copyTo;
            this.preferredSize = d;
        }

        // disallow changes to the preferred size
        public void setPreferredSize( Dimension d ) { }

        /**
         * Pushes this wrapper's size into the parent before each paint, so the parent keeps that
         * preferredSize afterwards and reports it from getIconWidth and getIconHeight.
         */
        public void paintIcon( Component c, Graphics g, int x, int y )
        {
            parent.setPreferredSize( preferredSize );
            parent.paintIcon( c, g, x, y );
        }

        private Thumbnail parent;
    }

    public void setAutoRun( boolean b )
    {
        this.autorun = b;
    }

    public boolean getAutoRun()
    {
        return autorun;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setAuthor( String author )
    {
        this.author = author;
    }

    public String getAuthor()
    {
        return author;
    }

    /**
     * Recomputes modTime from the new date and the current time string, so calling setDate and
     * setTime in either order ends consistent.
     */
    public void setDate( String date )
    {
        this.date = NCaseUI.getNormalizedDate( date, null );
        calcModTime();
    }

    /**
     * modTime is the parsed date plus the time-of-day offset. Either part is skipped when it fails
     * to parse, leaving 0 if both fail. The date is parsed in the default time zone and the time
     * of day in UTC.
     */
    private void calcModTime()
    {
        modTime = 0;
        try
        {
            // Parsed in the default time zone, so this part is local midnight in milliseconds. A
            // null or unparsable date throws and is skipped.
            DateFormat df = new SimpleDateFormat( "yyyyMMdd" );
            Date date = df.parse( this.date );
            modTime += date.getTime();
        } catch ( Exception e )
        {
        }
        try
        {
            // In UTC this yields milliseconds since midnight: "143000.0" gives 52,200,000. Digits
            // after the dot are read as a millisecond count, so ".5" adds 5 ms.
            DateFormat df = new SimpleDateFormat( "HHmmss.S" );
            df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
            Date date = df.parse( this.time );
            modTime += date.getTime();
        } catch ( Exception e )
        {
        }
    }

    public String getDate()
    {
        return date;
    }

    public void setTime( String time )
    {
        this.time = NCaseUI.getNormalizedTime( time );
        calcModTime();
    }

    public String getTime()
    {
        return time;
    }
    private long modTime;

    public Date lastModified()
    {
        return new Date( modTime );
    }

    /**
     * Sets modTime exactly and regenerates the date and time strings from it without calling
     * calcModTime, so the stored milliseconds are not rounded through the strings.
     */
    public void setLastModified( long modTime )
    {
        this.modTime = modTime;
        Calendar cal = Calendar.getInstance();
        cal.setTime( new Date( modTime ) );
        this.date = NCaseUI.getNormalizedDate( new Date( modTime ) );
        this.time = NCaseUI.getNormalizedTime( cal.getTime() );
    }

    /**
     * Rasterizes the icon, turns pixels whose RGB matches backgroundColor fully transparent, and
     * optionally grays the rest at full alpha. It then draws the overlay and drops the icon, so
     * image becomes the source for painting and getImage. It does nothing if the icon is missing
     * or has no area.
     */
    public void makeTransparent( Color backgroundColor, boolean grayOutOthers )
    {
        if ( icon == null ) return;
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        if ( w <= 0 || h <= 0 ) return;
        image = new BufferedImage( w, h,
                BufferedImage.TYPE_INT_ARGB );
        Graphics g2 = image.getGraphics();
        icon.paintIcon( null, g2, 0, 0 );
        DataBuffer db = ( ( BufferedImage ) image ).getRaster().getDataBuffer();
        // The parameter shadows the field, which stays unchanged; a null argument throws
        // NullPointerException. With white, backColor is 0x00ffffff, and a pixel 0xffffffff
        // becomes 0x00ffffff.
        int backColor = backgroundColor.getRGB() & 0x00ffffff;

        if ( db instanceof DataBufferInt )
        {
            int[] pixels = ( ( DataBufferInt ) db ).getData();
            for ( int i = 0; i < pixels.length; i++ )
                if ( ( pixels[ i ] & 0x00ffffff ) == backColor ) pixels[ i ] = backColor;
                else if ( grayOutOthers )
                {
                    int avg = ( ( ( pixels[ i ] >> 16 ) & 0xff ) + ( ( pixels[ i ] >> 8 ) & 0xff ) + ( pixels[ i ] & 0xff ) ) / 3;
                    pixels[ i ] = 0xff000000 |
                            ( ( avg << 16 ) & 0x00ff0000 ) |
                            ( ( avg << 8 ) & 0x0000ff00 ) |
                            avg & 0x000000ff;
                }
        }

        if ( overlayedText != null )
        {
            g2.setColor( overlayShadow );
            g2.setFont( overlayFont );
            g2.drawString( overlayedText,
                    1,
                    overlayFont.getSize() + 1 );
            g2.setColor( overlayColor );
            g2.drawString( overlayedText,
                    0,
                    overlayFont.getSize() + 2 );
        }

        g2.dispose();
        icon = null;
    }

    public void setOverlayColor( Color c )
    {
        this.overlayColor = c;
    }

    /**
     * Renders through paintIcon at the reported size, so scaling and recoloring are kept, and
     * returns null when that size has no area.
     */
    public byte[] createICO()
    {
        int w = getIconWidth();
        int h = getIconHeight();
        if ( w <= 0 || h <= 0 ) return null;
        BufferedImage image = new BufferedImage( w, h,
                BufferedImage.TYPE_INT_ARGB );
        Graphics g2 = image.getGraphics();
        paintIcon( null, g2, 0, 0 );
        g2.dispose();
        return createICO( image );
    }

    /**
     * Stretches any input to 32x32 without keeping its aspect ratio, then writes a 6-byte header,
     * a 16-byte directory entry, a 40-byte bitmap header and 4096 bytes of 32-bit pixels, for 4158
     * bytes in all.
     */
    public static byte[] createICO( BufferedImage image )
    {
        int w, h;
        w = image.getWidth();
        h = image.getHeight();

        BufferedImage scaledImage = new BufferedImage( 32, 32,
                BufferedImage.TYPE_INT_ARGB );
        Graphics g = scaledImage.getGraphics();
        g.drawImage( image, 0, 0, 32, 32, null );
        g.dispose();

        // From here on the layout uses 32 regardless of the input size.
        w = h = 32;

        DataBuffer db = scaledImage.getRaster().getDataBuffer();
        if ( !( db instanceof DataBufferInt ) )
        {
            return null;
        }

        int pixels[] = ( ( DataBufferInt ) db ).getData();

        int dataSize = 40 + w * h * 4;
        byte[] ico = new byte[ 6 + 16 + dataSize ];
        // HEADER
        ico[ 2 ] = 1; // always 1
        ico[ 4 ] = 1; // number of images = 1

        // IMAGE HEADER
        ico[ 6 ] = ( byte )( w ); // width
        ico[ 7 ] = ( byte )( h ); // height
        ico[ 6 + 4 ] = 1; // colors = 1 plane
        ico[ 6 + 6 ] = 32; // bits per pixel
        // Multi-byte fields are little-endian: 4136 is 0x1028, which is stored as 28 10 00 00.
        ico[ 6 + 8 ] = ( byte )( dataSize % 0x100 ); // size of maskData + size of bitmapData
        ico[ 6 + 9 ] = ( byte )(( dataSize / 0x100 ) % 0x100 );
        ico[ 6 + 10 ] = ( byte )(( dataSize / 0x10000 ) % 0x100 );
        ico[ 6 + 11 ] = ( byte )( dataSize / 0x1000000 );
        ico[ 6 + 12 ] = 6 + 16; // size of ( header + imageheader ) in bytes

        // BITMAP HEADER
        ico[ 6 + 16 + 0 ] = 40; // size of this header in bytes
        ico[ 6 + 16 + 4 ] = ( byte ) w; // width
        // The bitmap header of an ICO entry counts the height twice, so 64 is stored.
        ico[ 6 + 16 + 8 ] = ( byte )( 2 * h ); // height
        ico[ 6 + 16 + 12 ] = 1; // colors = 1 plane
        ico[ 6 + 16 + 14 ] = 32; // number of bits per pixel

        int i = 0;

        // Rows are written bottom-up, as the bitmap layout stores the last row first. Each pixel
        // is written in B, G, R, A order, so 0x80ff0000 becomes 00 00 ff 80.
        for ( int py = h - 1; py >= 0; py-- )
        {
            final int yPos = py * w;

            for ( int px = 0; px < w; px++ )
            {
                int color = pixels[ yPos + px ];
                ico[ 6 + 16 + 40 + i * 4 + 2 ] = ( byte )(( color >> 16 ) & 0xff );
                ico[ 6 + 16 + 40 + i * 4 + 1 ] = ( byte )(( color >> 8 ) & 0xff );
                ico[ 6 + 16 + 40 + i * 4 ] = ( byte )( color & 0xff );
                ico[ 6 + 16 + 40 + i * 4 + 3 ] = ( byte )(( color >> 24 ) & 0xff );
                i++;
            }
        }
        return ico;
    }

    /**
     * Clears references only. monochrome, disabled, modTime and the flags keep their values, and a
     * later setPixels creates a new color scale.
     */
    public void dispose()
    {
        image = null;
        cs = null;
        backgroundColor = null;
        overlayedText = null;
        overlayFont = null;
        overlayColor = null;
        overlayShadow = null;
        menu = null;
        preferredSize = null;
        icon = null;
        rules = null;
        fingerPrints = null;
        title = null;
        description = null;
        author = null;
        autoRunAction = null;
        date = null;
        time = null;
    }
}
