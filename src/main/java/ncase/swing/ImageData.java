package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

import javax.swing.JComponent;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorScaleFactory;
import ncase.util.NCaseUI;

/**
 A class for rendering image data.
 
 This class maintains a base image and an overlay image. A base image is
 essentially an Image constructed from the base pixel data passed in to the
 ImageData constructor, and the overlay image is essentially an Image
 constructed from the optional overlay pixel data. The overlay image itself
 may be an ImageData object.
 
 The base image and the overlay image may be drawn in multiple sizes; the
 'best' size depends on the size of the area into which the Images are drawn.
 */
public class ImageData {
    public static final int RASTER          = 0;
    public static final int RGB             = 1;

    public static final int MERGE_IMAGES  = 1;
    public static final int XOR_COLORS    = 2;
    public static final int MIX_WEIGHTED_COLORS = 4;
    public static final int MIX_EQUAL_COLORS    = 8;
    public static final int MIX_OVERLAY_COLORS  = 16;
    protected int overlayDrawMode  = MIX_WEIGHTED_COLORS;
    // use this as default fusion level (percent)
    protected int fusionMixLevel = 50;

    public static final int DEFAULT_CROP_THRESHOLD = 10;
    
    protected boolean autocrop;
    protected boolean cropped;
    protected int threshold;
    protected boolean interpolate;
    protected int sourcewidth;
    protected int sourceheight;
    protected int sourceoffset;

    protected short[] imagedata;
    protected byte[] byteimage;
    protected byte[] overlay; // overlay pixels
    
    protected int imagex; // image width
    protected int imagey; // image height
    protected int offset;
    protected int imaget;
    protected double imagem; // data maximum
    
    protected double imagemin; // data min
    protected double winMin; // window minimum
    protected double winMax; // window maximum
    
    protected int intercept = 0;
    protected double slope = 1.0;
    
    protected transient Image image;
    protected transient Image overlayImage1; // image overlay
    protected transient Image overlayImage2; // image overlay

    protected boolean interpOverlay = false;
    
    // distinguish between RGB and RASTER types after conversion 
    // to Image, which can no longer do this 
    protected int imageType = RASTER;
    
    protected transient Image scaledImage;
    
    protected boolean doPrescaling;
    protected boolean prescaleIsClipped; // should 1st pass only draw to a component rectangle
    protected boolean prefersPrescaling;
    
    // pan offset used together with zoom
    protected Point pan;
    protected double zoom; // scale factor
    protected double rotation;
    
    protected transient IndexColorModel cm;
    protected transient IndexColorModel ocm; // overlay color model
    protected transient ImageData overlayedImage; // overlayed image
    protected boolean transparent;
    
    protected Hashtable masks;
    protected byte[] zmask;
    protected byte[] dependentMask;
    protected ImageData dependentImage;
    protected int dependentBg;
    
    protected JComponent owner;
    protected boolean debug;
    
    protected static int nextid=0;
    private int id;
    
    public ImageData() {
        id = ++nextid;
    }
    
    public ImageData(int imaget, short[] imagedata, int offset, int imagex, int imagey,
    double imagem) {
        this.imagedata = imagedata;
        initImage(imaget, offset, imagex, imagey, imagem);
    }
    
    public ImageData(int imaget, byte[] byteimage, int offset, int imagex, int imagey) {
        this.id = ++nextid;
        this.byteimage = byteimage;
        initImage(imaget, offset, imagex, imagey, 255.0);
    }
    
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    /**
     * Initializes the image geometry, type and rendering defaults.
     */
    public void initImage (int imaget, int offset, int imagex, int imagey, double imagem) {
        interpolate = false;
        cropped=false;
        
        this.offset = offset;
        this.imaget = imaget;
        this.imagex = imagex;
        this.sourcewidth = imagex;
        this.imagey = imagey;
        this.sourceheight = imagey;
        this.imagem = imagem; //normalizing factor
        this.imagemin = 0;
        this.pan = new Point(0, 0);
        this.zoom = 1.0;
        this.rotation = 0;
        this.threshold = DEFAULT_CROP_THRESHOLD;
        int t = NCaseUI.getInteger("TvImage.cropThreshold");
        if (t > 0 ) {
            this.threshold = t;
        }
        
        prescaleIsClipped = false;
        setPrescaling(NCaseUI.getBoolean("TvImage.interpolate",true));
    }
    
    public void setParent(JComponent c) {
        owner = c;
    }
    
    public JComponent getParent() {
        return (owner);
    }
    
    /**
     * Sets whether images are scaled to the target size before drawing.
     */
    public void setPrescaling(boolean prefersPrescaling) {
        this.prefersPrescaling = prefersPrescaling;
        this.doPrescaling = prefersPrescaling;
    }
    
    /**
     * true if the most recent prescaled image was SIZE prescaled
     */
    public boolean getPrescaledIsClipped() {
        return (prescaleIsClipped);
    }
    
    /**
     * Sets the masks, also on the overlayed image, and re-renders.
     */
    public void setMasks(Hashtable masks) {
        // Setting no masks when there are none skips a needless re-render.
        if (this.masks==null && masks==null) return;
        
        this.masks=masks;
        this.byteimage=null;
        if (overlayedImage!=null)
            overlayedImage.setMasks(masks);
        frameUpdate();
    }
    
    public void setZMask(byte [] zmask) {
        this.zmask=zmask;
        this.byteimage=null;
        this.frameUpdate();
    }
    
    /**
     *   flush the pipeline (when/if the source gives new data)
     */
    public void flushPipeline () {
        scaledImage = null;
        if (imagedata != null) {
            byteimage = null;
            image = null;
        } else if (byteimage != null) {
            image = null;
        }
    }
    
    public void setColorModel(double background, double saturation) {
        // Window levels are percent of the data maximum, e.g. 10 and 90 with max 4000 give
        // 400..3600.
        winMin = background * imagem/100.0;
        winMax = saturation * imagem/100.0;
        this.byteimage=null;
        frameUpdate();
    }
    
    public void setAbsColorModel(double ab, double as) {
        // Absolute levels are turned back into raw data units by undoing value = raw * slope +
        // intercept.
        winMin = (ab - intercept)/slope;
        winMax = (as - intercept)/slope;
        this.byteimage=null;
        frameUpdate();
    }
    
    public void setColorModel(IndexColorModel cm, double background, double saturation) {
        this.cm = cm;
        setColorModel(background, saturation);
    }
    
    public void setColorModel(ColorBar cs) {
        if (cs==null) return;
        cm = cs.getScale(transparent);
        ocm = cs.getOverlayScale();
        if (this.overlay!=null)
            setOverlayPixels(overlay);
        if (cs.isSeriesMax()) {
            setColorModel(cs.getWindowBackground(), cs.getWindowSaturation());
        } else
            setAbsColorModel(cs.getAbsBackground(), cs.getAbsSaturation());
    }
    
    /**
     * clean up to promote Gc
     */
    public void dispose() {
        // Either linked image may be null; the resulting exception is ignored so disposal
        // continues.
        try {overlayedImage.dispose();} catch(Exception e) {};
        try {dependentImage.dispose();} catch(Exception e) {};
        
        imagedata = null;
        byteimage= null;
        image = null;
        overlay = null;
        scaledImage = null;
        overlayImage1 = null;
        overlayImage2 = null;
        dependentImage = null;
        overlayedImage = null;
        dependentMask = null;
        cm = null;
        ocm = null;
        pan = null;
        masks = null;
        zmask = null;
        owner = null;
    }
    
    /**
     * Turns auto cropping on or off; the full image is shown when off.
     * @param b
     */
    public void setAutoCrop(boolean b) {
        int im = imaget;
        
        this.autocrop=b;
        // Only type 11 and RASTER images are cropped; turning the crop on for other types clears
        // any existing crop.
        if (this.autocrop && (im == 11 || im == RASTER)) {
            if(autoCrop(true))
                frameUpdate();
        } else {
            if (autoCrop(false))
                frameUpdate();
        }
    }
    
    /**
     * @return true for image types 11 and RASTER
     */

    public boolean getCroppable() {
        if (imaget == 11 || imaget == RASTER)
            return (true);
        return(false);
    }
    
    /**
     * @return true while the image is auto cropped
     */
    public boolean getCropped() {
        return(cropped);
    }
    
    /**
     * When auto-crop is true, the size is useful for painting an overlay
     * to the right place.
     * @return
     */
    public Dimension getCroppedImageSize() {
        return (new Dimension(sourcewidth, sourceheight));
    }
    
    // When auto-crop is true, the origin is useful for painting
    public Point getCroppedImageOrigin() {
        if (imagex <= 0) {
            return (new Point (0, 0));
        }
        int x = sourceoffset % imagex;
        int y = sourceoffset / imagex;
        return (new Point(x,y));
    }
    
    public int getSourceOffset() {
        return (sourceoffset);
    }
    
    /**
     * Mirror the arrays horizontally, including the overlay and crop region.
     */
    synchronized public void mirrorX() {
        if (this.overlayedImage!=null)
            this.overlayedImage.mirrorX();
        
        // The crop origin is read before the swap because sourceoffset is rewritten afterwards.
        int x = sourceoffset % imagex;
        int y = sourceoffset / imagex;
        
        // swap left and right.
        int row = 0, leftx, right;
        short buffer;
        byte overlaybuffer;
        
        // swap right and left side and mirror the overlays too.
        try {
            if (this.overlay != null) {
                // Each row is reversed in place by swapping from both ends toward the middle; an
                // odd middle pixel stays where it is.
                while (row++ < this.imagey) {
                    leftx = this.offset + (row-1)*this.imagex;
                    right = leftx + this.imagex -1;
                    while (right > leftx) {
                        buffer = this.imagedata[right];
                        overlaybuffer = this.overlay[right];
                        this.imagedata[right] = this.imagedata[leftx];
                        this.overlay[right--] = this.overlay[leftx];
                        this.imagedata[leftx] = buffer;
                        this.overlay[leftx++] = overlaybuffer;
                    }
                }
            } else
                while (row++ < this.imagey) {
                    leftx = this.offset + (row-1)*this.imagex;
                    right = leftx + this.imagex -1;
                    while (right > leftx) {
                        buffer = this.imagedata[right];
                        this.imagedata[right--] = this.imagedata[leftx];
                        this.imagedata[leftx++] = buffer;
                    }
                }
        } catch(Exception e) {}; // allow case where overlay not right size
        
        // reset the cropRect.
        this.sourceoffset = y*this.imagex + (this.imagex-(x+this.sourcewidth));
        
        // force reprocessing of the imagedata.
        this.scaledImage = null;
        this.byteimage=null;
        this.frameUpdate();
        
        if (this.overlay!=null)
            setOverlayPixels(this.overlay);
    }
    
    /**
     * Mirror the arrays vertically, including the overlay and crop region.
     */
    synchronized public void mirrorY() {
        if (this.overlayedImage!=null)
            this.overlayedImage.mirrorY();
        
        int x = sourceoffset % imagex;
        int y = sourceoffset / imagex;
        
        // swap top and bottom.
        int col = 0, topy, bottom;
        short buffer;
        byte overlaybuffer;
        
        // swap top and bottom sides.
        try {
            if (this.overlay != null) {
                while (col++ < this.imagex) {
                    topy = this.offset + (col-1);
                    // Each column is reversed by stepping a whole row at a time from both the top
                    // and the bottom.
                    bottom = topy + this.imagex*(this.imagey-1);
                    while (bottom > topy) {
                        buffer = this.imagedata[bottom];
                        overlaybuffer = this.overlay[bottom];
                        this.imagedata[bottom] = this.imagedata[topy];
                        this.overlay[bottom] = this.overlay[topy];
                        this.imagedata[topy] = buffer;
                        this.overlay[topy] = overlaybuffer;
                        bottom -= this.imagex;
                        topy += this.imagex;
                    }
                }
            }else
                while (col++ < this.imagex) {
                    topy = this.offset + (col-1);
                    bottom = topy + this.imagex*(this.imagey-1);
                    while (bottom > topy) {
                        buffer = this.imagedata[bottom];
                        this.imagedata[bottom] = this.imagedata[topy];
                        this.imagedata[topy] = buffer;
                        bottom -= this.imagex;
                        topy += this.imagex;
                    }
                }
        } catch(Exception e){};
        
        // reset the cropRect.
        this.sourceoffset = (this.imagey-(y+this.sourceheight))
            *this.imagex + x;
        
        // force reprocessing of the imagedata.
        this.scaledImage = null;
        this.byteimage=null;
        this.frameUpdate();
        
        if (this.overlay!=null)
            setOverlayPixels(this.overlay);
    }
    
    public double getRotation() {
        return(rotation);
    }
    
    /**
     * Rotates the image, the overlay and the crop region by 90, 180 or 270 degrees.
     * The overlayed image is rotated as well.
     */
    synchronized public void setRotation(double theta) {
        if (this.overlayedImage!=null)
            overlayedImage.setRotation(theta);
        
        // The overlay is rotated first, while imagex, imagey and sourceoffset still hold the
        // pre-rotation geometry it relies on.
        rotateOverlay(theta);
        
	// for efficiency -- check if using image
	if (imagedata == null && image != null) {
	  rotateAWTImage (image, theta);
	  return;
	}
        
        short [] y = new short[imagex * imagey];
        
        int rimagex = imagex;
        int rimagey = imagey;
        int roffset = offset;
        int rsourceoffset = sourceoffset;
        int rsourcewidth = sourcewidth;
        int rsourceheight = sourceheight;
        
        // in case the rotation is outside of the cropped area.
        int xfix = rsourceoffset % rimagex;
        int yfix = rsourceoffset / rimagex;
        
        // do the rotation; the loops end when an index runs out of range.
        int k;
        // The rotation loops are unbounded on purpose; the index error that ends them is what runs
        // the crop reset in the catch block, so the catch must stay.
        try {
            if (theta == 90 ) {
                
                // The 90 degree turn writes source row r into column (rimagey-1-r) of the target,
                // which is rimagey wide; each source pixel steps k down one target row.
                k = rimagey-1;
                while (true) {
                    int p=0;
                    while (p++ < rimagex) {
                        y[k] = imagedata[roffset++];
                        k+= rimagey;
                    }
                    // After a row, k has moved rimagex rows down; this goes back to the top and
                    // one column left.
                    k -= rimagex * rimagey + 1;
                }
                
            } else if (theta == 180) {
                
                k = rimagex * rimagey -1;
                while (true) {
                    y[k--] = imagedata[roffset++];
                }
                
            } else if (theta == 270) {
                
                k = (rimagex-1) * rimagey;
                while (true) {
                    int p=0;
                    while (p++ < rimagex) {
                        y[k] = imagedata[roffset++];
                        k-= rimagey;
                    }
                    k += rimagey * rimagex + 1;
                }
            }
        } catch (Exception e) {
            // reset the crop parms
            if (theta == 90) {
                // Width and height swap for quarter turns, and the crop box swaps with them.
                this.imagex = rimagey;
                this.imagey = rimagex;
                this.sourcewidth = rsourceheight;
                this.sourceheight = rsourcewidth;
                // For 90 degrees the old crop column becomes the new row and the old bottom edge
                // becomes the new left edge, e.g. a 100x50 image with crop (10,5) and height 20:
                // new offset 10*50 + (50-25) = 525.
                this.sourceoffset = xfix*this.imagex +
                    (rimagey - (rsourceheight + yfix));
                
            } else if (theta == 270) {
                this.imagex = rimagey;
                this.imagey = rimagex;
                this.sourcewidth = rsourceheight;
                this.sourceheight = rsourcewidth;
                // For 270 degrees the old right edge becomes the new top edge and the old crop row
                // becomes the new column.
                this.sourceoffset = (rimagex - (rsourcewidth + xfix))*this.imagex + yfix;
                
            } else if (theta == 180) {
                // A half turn keeps the size and moves the crop origin to the opposite corner of
                // the crop box.
                this.sourceoffset = (rimagey - (rsourceheight + yfix)) *
                    this.imagex + (rimagex - (rsourcewidth + xfix));
            }
        }
        
        // put the rotated copy in the tidiest place.
        if (imagedata != null && (theta == 90 || theta == 180 || theta == 270)) {
	  try {
            // The rotated copy goes back into the shared array at its offset; if it does not fit
            // there, the class takes the new array with offset 0 instead.
            System.arraycopy (y, 0, imagedata, offset, this.imagex * this.imagey);
	  } catch (Exception ex) {
	    NCaseUI.trace ("ImageData", "rotate - arraycopy Exception = " + ex, 2);
	    imagedata = y;
	    offset = 0;
	  }
      	}

        
        // reset the TvImage parms
        scaledImage = null;
        byteimage=null;
        rotation += theta;
        // rotation stays in 0..359; only 90, 180 and 270 move any pixels, while other angles still
        // change the stored rotation.
        rotation%=360;
        
        frameUpdate();
        
        if (this.overlay!=null)
            setOverlayPixels(overlay);
    }

  /**
    rotate RGB image using image as source of data 
    */   
    private void rotateAWTImage (Image im, double theta) {
      // Only BufferedImage pixels can be read back, so other image kinds are left unrotated.
      if (!(im instanceof BufferedImage)) return;
      
      BufferedImage bim = (BufferedImage) im;
      
      int [] pix = new int [bim.getWidth() * bim.getHeight()];
      
      bim.getRGB(0, 0, bim.getWidth(), bim.getHeight(), pix, 0, bim.getWidth());

      int [] y = new int[pix.length];
      
     int rimagex = imagex;
      int rimagey = imagey;
      int roffset = offset;
      int rsourceoffset = sourceoffset;
      int rsourcewidth = sourcewidth;
      int rsourceheight = sourceheight;
        
      // in case the rotation is outside of the cropped area.
      int xfix = rsourceoffset % rimagex;
      int yfix = rsourceoffset / rimagex;
        
        // do the rotation; the loops end when an index runs out of range.
        int k;
        try {
            if (theta == 90 ) {
                
                k = rimagey-1;
                while (true) {
                    int p=0;
                    while (p++ < rimagex) {
                        y[k] = pix[roffset++];
                        k+= rimagey;
                    }
                    k -= rimagex * rimagey + 1;
                }
                
            } else if (theta == 180) {
                
                k = rimagex * rimagey -1;
                while (true) {
                    y[k--] = pix[roffset++];
                }
                
            } else if (theta == 270) {
                
                k = (rimagex-1) * rimagey;
                while (true) {
                    int p=0;
                    while (p++ < rimagex) {
                        y[k] = pix[roffset++];
                        k-= rimagey;
                    }
                    k += rimagey * rimagex + 1;
                }
            }
        } catch (Exception e) {
            // reset the crop parms
            if (theta == 90) {
                this.imagex = rimagey;
                this.imagey = rimagex;
                this.sourcewidth = rsourceheight;
                this.sourceheight = rsourcewidth;
                this.sourceoffset = xfix*this.imagex +
                    (rimagey - (rsourceheight + yfix));
                
            } else if (theta == 270) {
                this.imagex = rimagey;
                this.imagey = rimagex;
                this.sourcewidth = rsourceheight;
                this.sourceheight = rsourcewidth;
                this.sourceoffset = (rimagex - (rsourcewidth + xfix))*this.imagex + yfix;
                
            } else if (theta == 180) {
                this.sourceoffset = (rimagey - (rsourceheight + yfix)) *
                    this.imagex + (rimagex - (rsourcewidth + xfix));
            }

        }
        
        // put the rotated copy in the tidiest place.
	bim = new BufferedImage(imagex, imagey, bim.getType()); 
	// The new image is built with the swapped width and height set in the catch block above.
	bim.setRGB (0, 0, imagex, imagey, y, 0, imagex);
	image = bim;
	       
        // reset the TvImage parms
        scaledImage = null;
        byteimage=null;
        rotation += theta;
        rotation%=360;
        frameUpdate();
   
        if (this.overlay!=null)
            setOverlayPixels(overlay);
    }
	
	
    
    private void rotateOverlay(double theta) {
        if (this.overlay==null) return;
        
        byte [] y = new byte[imagex * imagey];
        
        int rimagex = imagex;
        int rimagey = imagey;
        int roffset = offset;
        int rsourceoffset = sourceoffset;
        int rsourcewidth = sourcewidth;
        int rsourceheight = sourceheight;
        
        // in case the rotation is outside of the cropped area.
        int xfix = rsourceoffset % rimagex;
        int yfix = rsourceoffset / rimagex;
        
        // do the rotation; the loops end when an index runs out of range.
        int k;
        try {
            if (theta == 90 ) {
                
                k = rimagey-1;
                while (true) {
                    int p=0;
                    while (p++ < rimagex) {
                        y[k] = overlay[roffset++];
                        k+= rimagey;
                    }
                    k -= rimagex * rimagey + 1;
                }
                
            } else if (theta == 180) {
                
                k = rimagex * rimagey -1;
                while (true) {
                    y[k--] = overlay[roffset++];
                }
                
            } else if (theta == 270) {
                
                k = (rimagex-1) * rimagey;
                while (true) {
                    int p=0;
                    while (p++ < rimagex) {
                        y[k] = overlay[roffset++];
                        k-= rimagey;
                    }
                    k += rimagey * rimagex + 1;
                }
            }
        } catch (Exception e) {
        }
        
        // put the rotated copy in the tidiest place.
        try {
            // Failures here are only traced; the overlay then keeps its old orientation.
            System.arraycopy (y, 0, overlay, offset, imagex*imagey);
        } catch (Exception e) {
	    NCaseUI.trace ("ImageData", "rotate - arraycopy Exception = " + e, 2);
        }
    }
    
    /**
     * Sets the zoom factor, also on the overlayed image.
     * @return false if the zoom factor did not change
     */
    public boolean setZoom(double zf) {
	     if (zoom == zf) return(false);
        zoom = zf;
        scaledImage = null;
		
        if (overlayedImage!=null)
            overlayedImage.setZoom(zoom);
	  return(true);
    }
    
    public double getZoom() {
        return(zoom);
    }
    
    public void setPan(Point p) {
        pan = p;
        scaledImage = null;
        
        if (overlayedImage!=null)
            this.overlayedImage.setPan(pan);
    }
	
	public Point getPan() {
		return (pan);
	}
    
    public short [] getImageData() {
        return (imagedata);
    }
    
    public int getImageWidth() {
        return (imagex);
    }
    
    public int getImageHeight() {
        return (imagey);
    }
    
    public double getMaximum() {
        return(imagem);
    }
    
    /**
     * Stores the image data, releases the old rendered images and
     * sets the min,max values.
     * 
     * @param imagedata 16 bit pixels
     * @param imin minimum value
     * @param imagem maximum value
     */
    public void setPixels (short [] imagedata, double imin, double imagem) {
        this.imagedata = imagedata;
        this.image = null;
        this.scaledImage = null;
        this.byteimage=null;
        winMax = imagem;
        this.imagem = imagem;
        winMin = imin;
        this.imagemin = imin;
        frameUpdate();
    }
    
    /**
     * Stores the pixels, using their minimum and maximum as window levels.
     */
    public void setPixels(short[] data) {
        short min=0, max=0;
        try {
            min = data[0];
            // The scan stops on the first index error; max starts at 0, so all-negative data
            // reports a maximum of 0, and an empty array leaves both limits at 0.
            for (int i=0; ; i++) {
                if (data[i]>max) {
                    max = data[i];
                } else if (data[i]<min)
                    min=data[i];
            }
            
        } catch (Exception e) {
        }
        setPixels(data,min,max);
    }
    
    /**
     * Sets the overlay pixels and builds the overlay image from them.
     * @param overlayBytes overlay pixel values
     */
    public void setOverlayPixels(byte[] overlayBytes) {
        this.overlay=overlayBytes;
        MemoryImageSource m =
        new MemoryImageSource(sourcewidth, sourceheight,
        getDefaultOverlayColourMap(),overlay, offset+sourceoffset, imagex);
        overlayImage1 = Toolkit.getDefaultToolkit().createImage(m);
    }
    
    private IndexColorModel getDefaultOverlayColourMap() {
        if (ocm==null) {
            ocm = ColorScaleFactory.getScale(0).getOverlayColorModel();
        }
        return (ocm);
    }
    
    public Image getOverlayImage() {
        return (overlayImage1);
    }
    
    public ImageData getOverlayedImage() {
        return (overlayedImage);
    }
    
    public void setOverlayImage(Image ioImage) {
        setOverlayImage(ioImage,true,false);
    }
    
    public void setOverlayImage(Image overlayImage, boolean doInterpolated, boolean isSecond) {
        if (isSecond) {
            this.overlayImage2=overlayImage;
        } else
            this.overlayImage1=overlayImage;
        
        interpOverlay = doInterpolated;
        scaledImage = null;
    }
    
    /**
     * Sets the min/max values of the data and of the window.
     * @param imin minimum value
     * @param imagemax maximum value
     */
    public void setTrueValues(double imin, double imagemax) {
        this.imagem = imagemax;
        winMax = imagemax;
        this.imagemin = imin;
        winMin = imin;
    }
    
    /**
     * Sets the slope and intercept used by setAbsColorModel.
     * @param intercept
     * @param slope
     */
    public void setSlope(int intercept, double slope) {
        this.intercept = intercept;
        // A zero slope would divide by zero in setAbsColorModel, so 1.0 is used instead.
        if (slope == 0) {
	  NCaseUI.trace ("ImageData", "setSlope=0.0 would be infinite scale", 3);
	  slope = 1.0;
	}
        this.slope = slope;
    }
    
    public void setPixels(byte[] bi) {
        this.byteimage = bi;
        
        if (bi!=null) {
            short [] si = new short[bi.length];
            
            try {
                for (int i=0; ; i++) {
                    // Bytes are read as unsigned, 0..255, before widening to short.
                    si[i] = (short) (((int) bi[i]) & 0xFF);
                    
                }
            } catch (Exception e) {
            }
            
            setPixels(si);
        }
    }
    
    public byte[] getPixels() {
        return byteimage;
    }
    
    public void clearPixels() {
        byteimage = null;
        imagedata = null;
        frameUpdate();
    }
    
    /**
     * Will return the pixel value at the given image coordinates. No bounds checking is
     * done.
     * @param x column coordinates.
     * @param y row coordinates.
     * @return the pixel value.
     */
    public int getPixelValue(int x, int y) {
        int val = 0;
        // Falls back to the byte image when there is no short data or the index is out of range;
        // signed bytes come back negative above 127, and 0 is returned when neither array holds
        // the pixel.
        try { val = imagedata[y*imagex + x]; } catch(Exception empty) {
            try { val = byteimage[y*imagex + x]; } catch(Exception empty2) {}
        }
        return val;
    }
    
    /**
     * Converts the short [] image data into byte [] for use
     * in subsequent phases of the image pipeline.
     */
    protected byte[] makeByteImage() {
        // The cached byte image is reused until a setter clears it, so any change to the window,
        // masks or pixels must null byteimage before calling frameUpdate.
        if (byteimage!=null) return (byteimage);
        if (cm==null) return (null);
        this.cropped = false;
        byteimage = new byte[imagex * imagey];
        
        // With a zero or negative maximum the byte image stays all zero.
        if (imagem > 0.0) {
            cm.getMapSize();
            // One byte level spans (winMax - winMin + 1) / 256 data units, so a window of 0..1023
            // gives step 4.0 and a value of 1000 maps to level 250; values above winMax map to -1,
            // which is byte 255.
            double step = ((winMax-winMin) + 1.0)/256.0;
            try {
                // The loop has no bound; it ends on the first index error, either past the end of
                // byteimage or past the end of imagedata, and the exception is swallowed.
                for (int i=0, j=offset; ; i++, j++) {
                    if (imagedata[j] < winMin) {
                        byteimage[i] = 0;
                    } else if (imagedata[j] <= winMax) {
                        byteimage[i] = (byte) ((int) ((imagedata[j] - winMin) / step));
                    } else {
                        byteimage[i] = -1;
                    }
                }
            } catch (Exception e) {
            }
        }
        return byteimage;
    }
    
    
    public void frameUpdate() {
        if (cm==null) return;
        
        if (imagedata!=null || byteimage!=null) {
            byte[] pixels=makeByteImage();
            
            if (pixels==null) return;
            
            if (autocrop) {
                autoCrop(true);
            }
            
            this.scaledImage = null;
            
            MemoryImageSource m =
            new MemoryImageSource(sourcewidth, sourceheight,
            cm, pixels, sourceoffset, imagex);
            
            image = Toolkit.getDefaultToolkit().createImage(m);
        }
    }
    
    /**
     * While updating, prescaling of the image is turned off.
     *
     * @param isUpdating
     */
    public void setUpdating(boolean isUpdating) {
        // Prescaling is off while updating and goes back to the preferred setting afterwards.
        if (isUpdating)
            this.doPrescaling = false;
        else
            this.doPrescaling = this.prefersPrescaling;
    }
    
    public boolean getUpdating() {
        return (!doPrescaling && prefersPrescaling);
    }
    
    public void setInterpolation(boolean interpolate) {
        this.interpolate=interpolate;
        if (overlayedImage!=null)
            overlayedImage.setInterpolation(interpolate);
    }
    
    /**
     * Returns the bounding box of all pixels at or above the crop threshold.
     */
    public Rectangle getCropRect() {
        int minx = imagex, maxx = 0, miny = imagey, maxy = 0;
        boolean stop = false;
        for (int y = 0; y < imagey && !stop; y++) {
            for (int x =0; x < imagex; x++) {
                int val=0;
                // Masking with 0xFFFF reads the shorts as unsigned, so values above 32767 count as
                // bright.
                try { val = imagedata[y*imagex + x]&0xFFFF; } catch(Exception empty) {
                    try { val = byteimage[y*imagex + x]&0xFFFF; } catch(Exception empty2) {
                        // A missing array ends the scan, leaving the box as found so far.
                        stop=true; break;
                    }
                }
                if (val>= threshold) {
                    if (x < minx) minx = x;
                    if (x > maxx) maxx = x;
                    if (y < miny) miny = y;
                    if (y > maxy) maxy = y;
                }
            }
        }
        // The box always has at least one pixel on each axis; when no pixel reaches the threshold,
        // minx > maxx and the width and height come out zero or negative (e.g. 64x64 image: width
        // 0 - 64 + 1 = -63).
        return( new Rectangle( minx, miny, maxx - minx + 1, maxy - miny + 1));
    }
    
    protected boolean autoCrop(boolean setCrop) {
        // Only short pixel data can be cropped; a byte-only image keeps its full size.
        if (imagedata==null) return (false);
        
        // Only a change of crop state does work; a repeated call returns false so callers skip the
        // redraw.
        if (this.cropped == setCrop) return (false);
        this.cropped = setCrop;
        
        if (this.cropped) {
            Rectangle cropRect=getCropRect();// reset the crop parms
            // The crop origin is kept as a single row-major index into a row of imagex pixels,
            // e.g. x=5, y=3 on a 100-wide image gives 305.
            this.sourceoffset = cropRect.y * imagex + cropRect.x;
            this.sourcewidth = cropRect.width;
            this.sourceheight = cropRect.height;
        } else {
            this.sourceoffset = 0;
            this.sourcewidth = imagex;
            this.sourceheight = imagey;
        }
        
        // The overlayed image is cropped with the same flag so both layers keep the same region,
        // though each computes its own crop box.
        if (overlayedImage!=null)
            overlayedImage.autoCrop(setCrop);
        return(true);
    }
    
    public void drawImage(Graphics g, Dimension d, Point loc, ImageObserver observer) {
        // call with 0,0 for offset
        this.drawImage(g,d,loc,observer,0,0);
    }
    
    public void drawImage(Graphics g, Dimension d, Point loc, ImageObserver observer,
    int xoffset, int yoffset) {
        if (g!=null && d!=null && loc!=null) {
            Image img = getImage(d,loc);
            Image ov = null;
            
            // The XOR mode and the weighted, equal and overlay mix modes fetch the overlayed image.
            if ((overlayDrawMode == XOR_COLORS || overlayDrawMode >= MIX_WEIGHTED_COLORS)
                && overlayedImage!=null)
                ov = overlayedImage.getImage(d,loc);
            
            // When the base image is empty, the overlay is drawn as the main image instead.
            if (img!= null && img.getWidth(null)>0) {
                
            } else if (ov!=null && ov.getWidth(null)>0 ) {
                img = ov;
                ov = null;
            } else
                return;
            
            if (img==null) return;
            
            // allow subclasses to do something
            conditionRendering(g,false,false);
            
            Dimension i = null;
            if(image != null)
                i = getBestFit(image, d);
            else
                i = getBestFit(img, d);
            Dimension is = new Dimension((int) (zoom*i.width), (int) (zoom*i.height));
            Rectangle sub = (new Rectangle(0,0,d.width,d.height)).intersection
                             (new Rectangle(loc.x, loc.y, is.width,is.height));
            
            // Areas under 2 pixels are skipped because the clip below is one pixel smaller than
            // the area.
            if (sub.width<2 || sub.height<2) return;
            
            Rectangle save = g.getClipBounds();
            
            g.clipRect(xoffset + sub.x, yoffset + sub.y, sub.width - 1, sub.height - 1);
            
            if (img == scaledImage) {
                if (prescaleIsClipped) {
                    g.drawImage(img, xoffset, yoffset, observer);
                    if (ov!=null && overlayDrawMode == XOR_COLORS) {
                        g.setXORMode(Color.black);
                        g.drawImage(ov, xoffset, yoffset, observer);
                    }
                } else {
                    g.drawImage(img, xoffset + loc.x, yoffset + loc.y, observer);
                    if (ov!=null && overlayDrawMode == XOR_COLORS) {
                        g.setXORMode(Color.black);
                        g.drawImage(ov, xoffset + loc.x, yoffset + loc.y, observer);
                    }
                }
            } else {
                // z is screen pixels per image pixel; the visible screen area is turned back into
                // the matching source rectangle.
                double z = is.width/( (double) (img.getWidth(null)));
                Rectangle src = new Rectangle((int) ((sub.x-loc.x)/z),
                                (int) ((sub.y-loc.y)/z),
                                (int) (sub.width/z), (int) (sub.height/z));
                g.drawImage(img, xoffset + sub.x, yoffset + sub.y,
                xoffset + sub.x + sub.width - 1, yoffset + sub.y + sub.height -1,
                src.x,src.y,src.x+src.width-1,src.y+src.height-1,observer);
                
                if (ov!=null && overlayDrawMode == XOR_COLORS) {
                    g.setXORMode(Color.black);
                    g.drawImage(ov, xoffset + sub.x, yoffset + sub.y,
                    xoffset + sub.x + sub.width - 1, yoffset + sub.y + sub.height -1,
                    src.x,src.y,src.x+src.width-1,src.y+src.height-1,observer);
                }
            }
            
            g.setClip(save);
       } else {
            System.out.println("ImageData.drawImage:Unexpected conditions "+d+","+loc+","+g);
        }
    }
    
    public void setOverlayMixMode(int m) {
        overlayDrawMode = m;
        scaledImage = null;
    }
    
    /**
     * Hook for subclasses, called by drawImage before the image is drawn.
     */
    protected void conditionRendering(Graphics g, boolean subtract, boolean blank) {
    }
    
    public Dimension getImageSize(Dimension c) {
        Dimension im = getBestFit(image, c);
        im.width *= zoom;
        im.height *= zoom;
        return(im);
    }
    
    public Dimension getSize() {
        return(new Dimension(sourcewidth, sourceheight));
    }
    
    public Image getImage() {
        return( image );
    }
    
    public Image getImage(Dimension c) {
        return( getImage(c, new Point(0,0)) );
    }
    
    public void setImage(Image img) {
        image = img;
        scaledImage = null;
    }
    
    public void setImageType(int type) {
        imageType = type;
    }
    
    public int getImageType() {
        return imageType;
    }
    
    public Image getImage(Dimension c, Point loc) {
        return getImage(c,loc,true);
    }
        
    public Image getImage(Dimension c, Point loc, boolean allowScaledImage) {
        return getImage(c,loc,allowScaledImage,false);
    }
    
    /**
     * The image can be null (when no color assignment yet).
     * If the c dimension matches the scaledImage's, then the scaledImage is
     * immediately returned.
     *<p>
     * loc is not used.
     */
    public Image getImage(Dimension c, Point loc, boolean allowScaledImage,
    boolean ignorePrescaling) {
        
        if (image == null) return( null );
        
        // A prescaled image is reused only when its size equals the container exactly.
        if (scaledImage!=null) {
            if (scaledImage.getWidth(null) == c.width &&
                scaledImage.getHeight(null) == c.height )
                return(scaledImage);
        }
        
        Image rendered;
        
        if (ignorePrescaling || doPrescaling) {
            // scaled render to c size
            Dimension i = getBestFit(image, c);
            Dimension is = new Dimension((int) (zoom*i.width), (int) (zoom*i.height));
            if (interpolate)
                rendered = image.getScaledInstance(is.width, is.height, Image.SCALE_SMOOTH);
            else
                rendered = image.getScaledInstance(is.width, is.height, Image.SCALE_FAST);
            if (allowScaledImage) scaledImage = rendered;
        } else {
            rendered=image;
        }
        
        return(rendered);
    }
    
    // falls back to the image dimensions when im is null
    protected Dimension getBestFit(Image im, Dimension container) {
        int x = imagex;
        int y = imagey;
        
        if (im!=null) {
            x = im.getWidth(null);
            y = im.getHeight(null);
        }
        
        // A zero size, which includes a width not yet known (-1 times -1 is not zero, though),
        // gives the container itself.
        if (x * y == 0) return container;
        
        return getBestFit(new Dimension(x, y), container);
    }
    
    public static Dimension getBestFit(Dimension size, Dimension container) {
        int x = container.width;
        // Keeps the aspect ratio: fill the width first, and if that is too tall, fill the height;
        // e.g. 200x100 into 300x300 gives 300x150.
        int y = size.height * x / size.width;
        
        if (y > container.height) {
            y = container.height;
            x = size.width * y / size.height;
        }
        
        return new Dimension(x, y);
    }
    
    public void setOverlayImage(ImageData id) {
        this.overlayedImage = id;
        if (overlayedImage!=null) {
            if (overlayedImage.getZoom() != zoom)
                overlayedImage.setZoom(zoom);
            // pan must not be null here, which holds until dispose is called.
            if (!pan.equals(overlayedImage.getPan()))
                overlayedImage.setPan(pan); 
        }
    }
    
    public void addDependentZMask(byte[] dependentMask, ImageData dependentImage) {
        this.dependentImage = dependentImage;
        this.dependentMask = dependentMask;
        dependentBg = 0;
    }
    
    public void setTransparent(boolean isTransparent) {
        transparent = isTransparent;
    }
    
    public String toString() {
        return("ImageData["+imagex+","+imagey+","+offset+","+
               imaget+","+imagem+","+imagemin+","+winMin+","+winMax+"]");
    }

  /**
  set level for fusion op (as percent)
  */
  public void setFusionMixLevel (int level) {
    fusionMixLevel = level;
    scaledImage = null; // need to rerender
  }

}
