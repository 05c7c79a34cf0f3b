package reporting.swing.diagrams.segment;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;

import ncase.util.NCaseUI;

import reporting.util.JarResources;

/**
* Actually deals with the image drawing part of the SegmentImageInput Component
*/
public class SegmentModel 
{

    // colour "IDs" for the segment colours: the decimal R, G and B values written one after another
    public static final int OUTLINE_COLOR = 0;
    /**
     * Keys are built as in handleSinglePixel: the decimal R, G and B values placed side by side
     * and read as one number.
     */
    public static final int COLOR1 = 15310251;
    public static final int COLOR2 = 204204204;
    public static final int COLOR3 = 204255;
    public static final int COLOR4 = 153255;
    public static final int COLOR5 = 1020204;
    public static final int COLOR6 = 255;
    public static final int COLOR7 = 15315351;
    public static final int COLOR8 = 5151;
    public static final int COLOR9 = 255153;

    /**
     * The width and height of the image.
     */
    private int mWidth;
    private int mHeight;

    /**
     * This array contains segment info for each pixel in the image. 0 = outside a segment, 1-9 : inside Segment 1-9
     */
    private byte [] mSegments;

    /**
     * This array contains a boolean true for each pixel that is on an outline.
     */
    private boolean [] mOutline;

    /**
     * The colours to use for the segment states.
     */
    private int [] mColours;

    /**
     * This array has one flag for each segment 0-9. This flag is set if this particular segment is represented in the image.
     */
    private boolean [] mSegmentsUsed = new boolean[10];

    /**
     * The current state of each segment. This is an index into the colours array.
     */
    private int [] mSegmentStates = new int[10];

    /**
     * Construct a new SegmentModel with the given image pathname.
     * @param imgPath
     * @param colours
     */
    public SegmentModel(String imgPath, int [] colours)
    {
        mColours = colours;
        Image image = loadImageFile(imgPath);

        processImage(image);     
    }
    /**
     * Construct a new SegmentModel with the given image.
     * @param img
     * @param colours
     */
    public SegmentModel(Image img, int [] colours)
    {
        mColours = colours;
        processImage(img);
    }
    
    /**
     * Extract the segment and outline data into internal arrays for a fast lookup
     * when clicking in the image. Called from the constructor.
     * @param img
     */
    private void processImage(Image img)
    {
        // A null image leaves the arrays null, which makes getImage and determineSegment throw
        // later.
        if (null == img) return;
        
        int [] rgb = getImagePixels(img);

        // Must be allocated after getImagePixels, which sets the width and height.
        mSegments = new byte [mWidth*mHeight];
        for ( int index = 0; index < rgb.length; index++ )
        {
            handleSinglePixel(index, rgb[index]);
        }
        mOutline = drawOutline(rgb);
    }

    /**
     * @return The real size of the image in pixels.
     */
    public Dimension getOriginalSize()
    {
        return new Dimension(mWidth,mHeight);
    }

    /**
     * Called when the image needs to be repainted. This method fills the segment area 
     * in the current colour based on each pixel's segment number. An outline will be
     * drawn if the boolean array in mOutline has an entry of true for that pixel.
     */
    public Image getImage()
    {
        BufferedImage drawImage = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_ARGB);
        
        for ( int index = 0; index < mOutline.length; index++ )
        {
            if (0 < mSegments[index])
            {
                // Segment number to state to colour. The state array is indexed directly by
                // segment number.
                drawImage.setRGB( index%mWidth, index/mWidth, mColours[mSegmentStates[mSegments[index]]]); 
            }
            // Outline pixels are drawn over the fill. Pixels outside every segment stay
            // transparent.
            if (mOutline[index])
            {
                drawImage.setRGB( index%mWidth, index/mWidth, Color.black.getRGB()); 
            }
        }
        return drawImage;
    }

    /**
     * Used from the containing component to determine which segment was clicked on.
     * @param x
     * @param y
     * @return segmentId (ranges from 1 - 9 ) (0 if outside)
     */
    public int determineSegment(int x, int y)
    {
        int i = x + y*mWidth;
        // The column is checked as well as the flat index, so an x past the right edge does not
        // read a pixel from the next row.
        if ( x >= 0 && x < mWidth && i >= 0 && i < mSegments.length ) return mSegments[i];
        return 0;
    }

    /**
     * Get the colour number of the colour that's related to the given segment. Returns 0 if not present.
     * @param segment
     * @return Color number, 0 for no color.
     */
    public int getSegmentState(int segment)
    {
        // Reads the entry at the segment number, like setSegmentState and getSegmentData,
        // which index directly.
        if (segment<mSegmentStates.length && segment>=0) {
            return mSegmentStates[segment];
        } else {
            return 0; // colour 00 means no color - considered OK.
        }
    }
    /**
     * Set the colour number of the colour that's related to the given segment.
     * @param segment
     * @param state
     */
    public void setSegmentState(int segment, int state)
    {
     // States outside the colour range are ignored, so the colour lookup in getImage stays in
     // bounds.
     if (segment<mSegmentStates.length && segment>=0
         && state<mColours.length && state>=0
     ) {
            mSegmentStates[segment] = state;
        }
    }
    /**
     * Returns a String representation of the data contained in this Segment.
     * If the Section is not used in this Mode, null is returned.
     * @param segment
     * @return String data of this Segment or null if not used.
     */
    public String getSegmentData(int segment)
    {
        // Segment 0 is never reported.
        if (mSegmentStates.length > segment && 0 < segment && mSegmentsUsed[segment])
        {
            return new StringBuffer().append("Segment: ").append(segment).append(" Segment State: ").append(mSegmentStates[segment]).toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the data contained in all used Segments of this Mode.
     * Can be called to store data in an Element or a Report.
     * @return String data of all used Segments.
     */
    public String getSegmentsData()
    {
        StringBuffer sb = new StringBuffer();

        for (int index = 0; index < mSegmentsUsed.length; index++)
        {
            String data = getSegmentData(index);
            if (null != data ) {
                sb.append("[");
                sb.append(data);
                sb.append("]");
            }
        }
    
        return sb.toString();
    }
    
    /**
     * Returns the number of states
     * @return number of states
     */
    public int getStateCount()
    {
        return mColours.length;
    }

    /**
     * Loads the image from the file system or, if the file doesn't exist there,
     * from the jar containing this class.
     * @param fName
     * @return Image in the file of this name.
     */
    private Image loadImageFile(String fName)
    {
        File imageFile = new File(fName);
        JarResources jr = null;
        
        Image img = null;
        String iniloc;
        try
        {
            if ( !imageFile.exists() ) {
                // Resolves the parent directory as a class resource; its path is expected to
                // contain a '!' jar separator.
                iniloc = getClass().getResource(imageFile.getParent()).getPath();
                String jarFileName = iniloc.substring(0, iniloc.lastIndexOf('!'));
                jr = new JarResources(jarFileName);
                img = Toolkit.getDefaultToolkit().createImage(jr.getResource(iniloc + "/" + imageFile.getName()));
            }
            else {
                img = Toolkit.getDefaultToolkit().getImage(fName);
            }
        }
        catch(Exception e)
        {   
            // Any failure, including a null resource or no '!', ends up here and is thrown, as a
            // failed pixel grab is.
            NCaseUI.trace(getClass().getName(), "Could not load image file " + fName, 3);
            throw new IllegalArgumentException("Could not load image file " + fName);
        }
        return img;
    }

    /**
     * Retrieve the pixels from the given image. As a side effect, the image's width and height are stored in the corresponding attributes mWidth and mHeight.
     * @param image
     * @return Array of pixels.
     */
    private int [] getImagePixels(Image image)
    {
        // take a grab of the file in the default color model
        PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
        try 
        {
            if (!pg.grabPixels()) {
                throw new IllegalArgumentException("Invalid image; pixel grab failed.");
            }
        } 
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        mWidth = pg.getWidth();
        mHeight = pg.getHeight();
        // After an interruption the width may still be -1.
        return (int[])pg.getPixels();
    }

    /** 
     * Handle ONE SINGLE pixel. Store the segment number of the segment to which it belongs in mSegments.
     */
    private void handleSinglePixel(int index, int rgb)
    {
        // Alpha is ignored. White becomes "255"+"255"+"255", which is too large to parse as an int
        // and throws.
        int colorId = Integer.parseInt("" + 
                ((rgb>>16)&0xFF) +
                ((rgb>>8 )&0xFF) +
                ((rgb>>0)&0xFF));  

        // starting at SEG 1 - don't use ZERO!
        int segmentNumber = 0;
        switch (colorId)
        {
            case COLOR1 : segmentNumber = 1; break;
            case COLOR2 : segmentNumber = 2; break;
            case COLOR3 : segmentNumber = 3; break;
            case COLOR4 : segmentNumber = 4; break;
            case COLOR5 : segmentNumber = 5; break;
            case COLOR6 : segmentNumber = 6; break;
            case COLOR7 : segmentNumber = 7; break;
            case COLOR8 : segmentNumber = 8; break;
            case COLOR9 : segmentNumber = 9; break;
        }

        if ( 0 < segmentNumber ) 
        {
            mSegmentsUsed[segmentNumber] = true;
        }

        // The pixel array should match the segment array; this check only guards a shorter segment
        // array.
        if (index < mSegments.length)
        {
            mSegments[index] = (byte)segmentNumber;
        }
    }


    /**
     * Determine the outline pixels of the segments: first where the neighbourhood
     * changes between inside and outside of a segment, then where two different
     * segments meet.
     */
    private boolean [] drawOutline(int [] rgb) 
    {
        // First pass: a 0/1 inside-or-outside map, so edges between different segments are not
        // found here.
        byte [] forOutline = new byte[mSegments.length];
        boolean [] outline = new boolean[forOutline.length];
        
        byte segChar;
        for (int index=0; index<mSegments.length; index++)
        {
            segChar = mSegments[index];
            if (segChar > 0) segChar = 1;
            forOutline[index] = segChar;
        }
        
        // iterate thru each pixel of forOutline
        int topLeft = 1;
        int topMiddle = 2;
        int middleLeft = mWidth + 1;
        int center = mWidth + 2;
        int middleRight = mWidth + 3;
        int bottomLeft = mWidth * 2 + 1;
        int bottomMiddle = mWidth * 2 + 2;
        int bottomRight = mWidth * 2 + 3;

        for (int index = 0; index < forOutline.length; index++)
        {
            byte c0 = forOutline[index];
            byte c1 = forOutline[topLeft];
            byte c2 = forOutline[topMiddle];
            byte c3 = forOutline[middleLeft];
            byte c4 = forOutline[center];
            byte c5 = forOutline[middleRight]; 
            byte c6 = forOutline[bottomLeft];
            byte c7 = forOutline[bottomMiddle];
            
            // prevent coming over the edge at the bottom.
            if (bottomRight == forOutline.length) break;
            byte c8 = forOutline[bottomRight];

            // A pixel is marked if any cell of the window differs from the window centre.
            if (c0!=c4 || c1!=c4 || c2!=c4 || c3!=c4 || c5!=c4 || c6!=c4 || c7!=c4 || c8!=c4)
            {
                outline[index]=true;
            }
            
            if (bottomRight != forOutline.length) {
                topLeft++;
                topMiddle++;
                middleLeft++; 
                center++;
                middleRight++;
                bottomLeft++;
                bottomMiddle++;
                bottomRight++;
            }
        }
        
        
        // now mark the pixels where two different segments meet
        
        // iterate thru each pixel of forOutline
        topLeft = 1;
        topMiddle = 2;
        middleLeft = mWidth + 1;
        center = mWidth + 2;
        middleRight = mWidth + 3;

        for (int index = 0; index < forOutline.length; index++)
        {
            // Second pass: compares pixel index with index+width+1 using real segment numbers and
            // marks it where two different non-zero segments meet.
            byte c0 = mSegments[index];
            byte c1 = mSegments[topLeft];
            byte c2 = mSegments[topMiddle];
            byte c3 = mSegments[middleLeft];
            byte c4 = mSegments[center];
            
            if (middleRight == mSegments.length) break;
            // This variable is never used in the test.
            byte c5 = forOutline[middleRight];

            if (!(c0==0 || c3==0) && c0 != c3)
            {
                outline[index]=true;
            }
            
            if (middleRight != forOutline.length) {
                topLeft++;
                topMiddle++;
                middleLeft++; 
                center++;
                middleRight++;
            }
        }
        
        return outline;
    }
}
