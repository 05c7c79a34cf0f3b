/*
 * Static helpers for a letter-editing Swing program: preparing a working directory, styling text
 * in a JEditorPane, scaling images and converting between bytes and hex text. initialLetterParser
 * creates the directory DIR, copies the bundled DTD resource into it when absent, and loads the
 * pipe-separated tag file into the shared REP_TAG map. REP_TAG stays null until a tag file has
 * been read. Every file path is built as DIR + SEP + name, with both values read from NCaseUI
 * once, when the class loads. The style helpers apply one attribute set both to the current
 * selection and to the pane's input attributes.
 */
package com.lt;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import ncase.util.NCaseUI;

public class DataBag {
    /**
     * Indexed by a 4-bit nibble (0 to 15) to give its uppercase hex digit; used by
     * translateBytes(byte[]).
     */
    private static final char[] HexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    public static final int HEAD = 0;
    public static final int BODY = 1;
    public static final int FOOT = 2;
    public static final int AREA = 3;
    public static final Cursor DEFAULT = new Cursor(Cursor.DEFAULT_CURSOR);
    public static final Cursor HAND = new Cursor(Cursor.HAND_CURSOR);
    public static final Cursor NRC = new Cursor(Cursor.N_RESIZE_CURSOR);
    public static final Cursor SRC = new Cursor(Cursor.S_RESIZE_CURSOR);
    public static final Cursor WRC = new Cursor(Cursor.W_RESIZE_CURSOR);
    public static final Cursor ERC = new Cursor(Cursor.E_RESIZE_CURSOR);
    public static final Cursor NWRC = new Cursor(Cursor.NW_RESIZE_CURSOR);
    public static final Cursor NERC = new Cursor(Cursor.NE_RESIZE_CURSOR);
    public static final Cursor SWRC = new Cursor(Cursor.SW_RESIZE_CURSOR);
    public static final Cursor SERC = new Cursor(Cursor.SE_RESIZE_CURSOR);
    public static final String PAGE_HEADER = "Header";
    public static final String PAGE_BODY = "Body";
    public static final String PAGE_FOOTER = "Footer";
    public static final String SERVER = "server";
    public static final String FILE = "file";
    public static final String TEXT = "text";
    public static final String IMAGE = "image";
    public static String SEP = NCaseUI.getFileSeparator();
    public static String DIR = NCaseUI.getUserRoot();
    public static String DTD = "Letter_1.1.dtd";
    public static String REP = "replace.tag";
    public static int F_DEF_SIZE = 20;
    public static String F_DEF_FAMILY = "Times New Roman";
    public static Color F_DEF_COLOR = Color.BLACK;
    /**
     * Filled by loadLetterTag with the first field of each tag-file line as key and the second as
     * value; a later call builds a new map in place of the old one.
     */
    public static HashMap REP_TAG = null;
    /**
     * Lazily filled in createLetterDTD so the class lookup by name runs only once.
     */
    static Class dataBagClass;

    /**
     * Copies the classpath resource /com/lt/xml/ plus DTD to DIR + SEP + DTD, and reports any
     * exception as false.
     */
    private static boolean createLetterDTD() {
        boolean RET_VAL = true;
        try {
            InputStream IS = ((dataBagClass == null) ?
                    (dataBagClass = classForName("com.lt.DataBag")) : dataBagClass).
                    getResourceAsStream("/com/lt/xml/" + DTD);
            // available() suggests the buffer size and reads repeat until the end of the stream, so
            // the copied file holds the whole resource. A missing resource leaves IS null, and the
            // NullPointerException lands in the generic catch, which returns false.
            byte[] DTD_INFO = new byte[ Math.max( IS.available(), 1 ) ];
            FileOutputStream FOS = new FileOutputStream( DIR + SEP + DTD );
            int READ_LEN;
            while ( (READ_LEN = IS.read( DTD_INFO )) != -1 )
                FOS.write( DTD_INFO, 0, READ_LEN );
            FOS.close();
            IS.close();
            FOS = null;
            IS = null;
            DTD_INFO = null;
        } catch (IOException e) {
            RET_VAL = false;
            e.printStackTrace();
        } catch (Exception e) {
            RET_VAL = false;
            e.printStackTrace();
        }
        return RET_VAL;
    }

    /**
     * Reads lines such as "TITLE|Report" into REP_TAG as "TITLE" mapped to "Report". The bar is
     * escaped because split takes a regex, where an unescaped bar means alternation. Fields after
     * the second are ignored, and a duplicate key keeps the value from its later line. A line with
     * no bar gives a one-element array, so TAG[1] throws, and the generic catch returns false with
     * REP_TAG only partly filled.
     */
    private static boolean loadLetterTag() {
        try {
            BufferedReader BR = new BufferedReader(
                                    new FileReader( DIR + SEP + REP ) );
            REP_TAG = new HashMap();
            String[] TAG = null;
            while( BR.ready() ) {
                TAG = BR.readLine().split("\\|");
                REP_TAG.put( TAG[ 0 ], TAG[ 1 ] );
                TAG = null;
            }
            BR = null;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Rejects panes whose document has no styled character runs, so callers can rely on
     * setCharacterAttributes being available.
     */
    private static final StyledDocument getStyledDocument(JEditorPane oPane) {
        Document DOC = oPane.getDocument();
        if (DOC instanceof StyledDocument)
            return (StyledDocument)DOC ;
        else
            throw new IllegalArgumentException("Given document must be StyledDocument");
    }
    
    private static final StyledEditorKit getStyledEditorKit(JEditorPane oPane) {
        EditorKit EK = oPane.getEditorKit();
        if (EK instanceof StyledEditorKit)
            return (StyledEditorKit)EK;
        else
            throw new IllegalArgumentException("Given edit kit must be StyledEditorKit");
    }

    /**
     * A null pane or attribute set makes this a no-op. With bReplace false the new attributes
     * merge with the existing ones instead of replacing them.
     */
    private static final void setCharacterAttributes (JEditorPane oPane, AttributeSet oAttrs, boolean bReplace) {
        if ((oPane != null) && (oAttrs != null)) {
            int selectionStart = oPane.getSelectionStart();
            int selectionEnd = oPane.getSelectionEnd();

            // Apply to the selected text, if any
            if (selectionStart != selectionEnd)
                getStyledDocument(oPane).setCharacterAttributes(selectionStart,
                        selectionEnd - selectionStart, oAttrs, bReplace);

            // Input attributes control text typed after this call. In the replace case the set is
            // cleared first, and the new attributes are then added to it.
            MutableAttributeSet oInputAttr = getStyledEditorKit(oPane).getInputAttributes();
            if (bReplace) 
                oInputAttr.removeAttributes(oInputAttr);
            oInputAttr.addAttributes(oAttrs);        // Add attributes to mutabeAttr set
        }
    }

    /**
     * Every call sets all six properties together, so a caller changing only boldness must still
     * pass the current family, size, colour, italic and underline values.
     */
    public static void setDocumentStyle( JEditorPane oPane, boolean bReplace, String fontFamily, int fontSize, Color fontColor, boolean bBold, boolean bItalic, boolean bUnderLine ) {
        SimpleAttributeSet oAttrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(oAttrs, fontFamily);
        StyleConstants.setForeground(oAttrs, fontColor);
        StyleConstants.setBold(oAttrs, bBold);
        StyleConstants.setItalic(oAttrs, bItalic);
        StyleConstants.setUnderline(oAttrs, bUnderLine);
        StyleConstants.setFontSize(oAttrs, fontSize);
        setCharacterAttributes(oPane, oAttrs, bReplace);
        oAttrs = null;
    }
    
    /**
     * Each step that runs overwrites RET_VAL, so the result is that of the last step executed. A
     * missing tag file is not an error: that step is skipped and REP_TAG keeps its previous value.
     */
    public static boolean initialLetterParser() {
        boolean RET_VAL = true;
        File PARSER_LOC = new File( DIR );
        if ( !PARSER_LOC.exists() ) RET_VAL = PARSER_LOC.mkdirs();
        File PARSER = new File( DIR + SEP + DTD );
        // The DTD is copied only when the file does not exist, so an existing copy in DIR is never
        // overwritten from the resource.
        if( !PARSER.exists() ) RET_VAL = createLetterDTD();
        File REP_DTD = new File ( DIR + SEP + REP );
        if ( REP_DTD.exists() ) RET_VAL = loadLetterTag();
        REP_DTD = null;
        PARSER = null;
        PARSER_LOC = null;
        return RET_VAL;
    }

    /**
     * Sizes the buffer from available() and fills it with one read; a null path or an I/O error
     * returns null instead of throwing.
     */
    public static byte[] getFileBytes(String src) {
        if (src != null) {
            try {
                FileInputStream FIS = new FileInputStream(src);
                byte[] BUFFER = new byte[FIS.available()];
                FIS.read(BUFFER);
                return BUFFER;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }   
    
    /**
     * The target size is truncated toward zero, so 333 px at 0.5 gives 166 and an 800x600 image at
     * 0.5 and 0.25 gives 400x150. If either side truncates to 0, the BufferedImage constructor
     * throws IllegalArgumentException.
     */
    public static BufferedImage reduceImage(BufferedImage sourceImage, double widthPercent, double heightPercent) {
        int DEFAULT_SCALED_TYPE = Image.SCALE_AREA_AVERAGING;
        int DEFAULT_IMAGE_TYPE = BufferedImage.TYPE_INT_RGB;
        //--  Section: ReduceImage  [Image]  -----------------------------------------------------------------
        int newWidth = new Double( sourceImage.getWidth() * widthPercent ).intValue();
        int newHeight = new Double( sourceImage.getHeight() * heightPercent ).intValue();        
        // Area averaging computes each target pixel from the source pixels it covers, which suits
        // shrinking.
        Image SCALED_INSTANCE = sourceImage.getScaledInstance( newWidth, newHeight, DEFAULT_SCALED_TYPE );
        // TYPE_INT_RGB has no alpha channel, so transparent source areas are drawn without
        // transparency.
        BufferedImage REDUCED_INSTANCE = new BufferedImage( newWidth, newHeight, DEFAULT_IMAGE_TYPE );
        Graphics2D GR = REDUCED_INSTANCE.createGraphics();
        GR.drawImage( SCALED_INSTANCE, 0, 0, null );
        GR.dispose();
        GR = null;
        SCALED_INSTANCE = null;
        return REDUCED_INSTANCE;
    }

    /**
     * Scales with a bilinear affine transform rather than area averaging. The destination is sized
     * with the same truncated arithmetic as reduceImage, so the transformed image fills it to
     * within a fractional pixel.
     */
    public static BufferedImage resizeImage(BufferedImage sourceImage, double widthPercent, double heightPercent) {
        int DEFAULT_IMAGE_TYPE = BufferedImage.TYPE_INT_RGB;
        //-- Section: ResizeImage  [transfer orig image]  ---------------------------------------------------
        AffineTransform SCALE_ATTRIBUTE = new AffineTransform(); // A calculator for scaling calculation
        SCALE_ATTRIBUTE.scale( widthPercent, heightPercent );
        RenderingHints RENDERER = new RenderingHints( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        AffineTransformOp SCALED_INSTANCE = new AffineTransformOp( SCALE_ATTRIBUTE, RENDERER );
        int newWidth = new Double( sourceImage.getWidth() * widthPercent ).intValue();
        int newHeight = new Double( sourceImage.getHeight() * heightPercent ).intValue();        
        BufferedImage REDUCED_INSTANCE = new BufferedImage( newWidth, newHeight, DEFAULT_IMAGE_TYPE );
        // filter draws into the supplied destination, and the same TYPE_INT_RGB image object is
        // returned here.
        SCALED_INSTANCE.filter( sourceImage, REDUCED_INSTANCE );  // will be returned as dest
        SCALE_ATTRIBUTE = null;
        SCALED_INSTANCE = null;
        RENDERER = null;
        return REDUCED_INSTANCE;
    }
    
    /**
     * Only digits and uppercase A to F are recognised; lowercase letters and any other character
     * return -1.
     */
    public static int charToInt( char hex ) {
        switch ( hex ) {
            case '0':
                return 0x00;
            case '1':
                return 0x01;
            case '2':
                return 0x02;
            case '3':
                return 0x03;
            case '4':
                return 0x04;
            case '5':
                return 0x05;
            case '6':
                return 0x06;
            case '7':
                return 0x07;
            case '8':
                return 0x08;
            case '9':
                return 0x09;
            case 'A':
                return 0x0A;
            case 'B':
                return 0x0B;
            case 'C':
                return 0x0C;
            case 'D':
                return 0x0D;
            case 'E':
                return 0x0E;
            case 'F':
                return 0x0F;
            default:
                return -1;
        }
    }

    /**
     * The byte is widened to int with sign extension before the shift, so the 0x0F mask is what
     * keeps only the high nibble. For example, byte -1 (0xFF) gives "FF" and 0x3C gives "3C". The
     * output is always twice as long as the input.
     */
    public static String translateBytes(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for ( int i=0; i<bytes.length; i++ ) {
            sb.append( HexArray[ (bytes[i] >>> 4) & 0x0F ] );
            sb.append( HexArray[ bytes[i] & 0x0F ] );
        }
        return sb.toString();
    }
    
    /**
     * Expects an even-length string of uppercase hex digits; with an odd length, charAt(i+1)
     * throws StringIndexOutOfBoundsException on the last pair. "3C" becomes (3 << 4) | 12 = 0x3C.
     */
    public static byte[] translateBytes(String bytes) {
        int length = bytes.length();
        byte[] ret = new byte[ length / 2 ];
        int index = 0;
        for ( int i=0; i<length; i+=2 ) {
            ret[ index++ ] = (byte)((charToInt( bytes.charAt( i ) ) << 4) & 0xF0 | 
                    charToInt( bytes.charAt( i+1 ) ));
        }
        return ret;
    }
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, which is an Error, so
     * the catch (Exception) blocks in createLetterDTD do not catch it.
     */
    static Class classForName(String name) {
        Class CL = null;
        try {
            CL = Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
        return CL;
    }
    
}
