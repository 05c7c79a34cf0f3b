package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorScale;
import ncase.util.NCaseUI;

/**
 *ImageData2D.
 *<P>
 *Full 2D image data.
 */
public class ImageData2D extends ImageData{

  private Rectangle preclip;		// display rectangle of the cached scaledImage
  private ColorScale cs;
  
  /**
   *Empty.
   */
  public ImageData2D(){
  }


  /**
   *Create <I>ImageData</I> from data.
   *@param x width
   *@param idata image data in <I>shorts</I> form
   *@param soff index to data in <I>idata</I>
   *@param imax range for <I>idata</I>, used by <I>setWindow()</I>
   *@param skip if width is reported, skip to next line
   *@param intercept DICOM's <I>intercept</I> aka <I>Rescale Offset</I> 
   *in image = idata*slope + intercept
   */
  public ImageData2D(int x, short[] idata, int soff, int imax, int skip, double intercept){
    super(x,idata,soff,imax,skip,intercept);
  }


  /**
   *Create <I>ImageData</I> from data.
   *@param x width
   *@param idata image data in <I>bytes</I> format
   *@param soff index to data in <I>idata</I>
   *@param imax max idata
   *@param skip if width is reported, skip to next line
   */
  public ImageData2D(int x, byte[] idata, int soff, int imax, int skip){
    super(x,idata,soff,imax,skip);
  }



  public void setColorModel(IndexColorModel ncm, double min, double max){
    if(debug) NCaseUI.trace("ImageData2D","setColorModel(cm,bg,sat) = "+min+"/"+max+" max="+imagem, 99);
    cs=null;
    super.setColorModel(ncm,min,max);
    scaledImage=null;				// invalidate previous
    if(image==null){frameUpdate();return;
    }
    if(imageType==1) return;									// RGB or other.
    if(!(image instanceof BufferedImage)) return;				// RGB or other.
    if(!(((BufferedImage)image).getColorModel() instanceof IndexColorModel)) return;	// RGB
    short[] nidata=null;
    int noff=0;
    int soff=0;
    WritableRaster raster=((BufferedImage)image).getRaster();
    // Converts a window given as a percentage of the real range into raw stored values: with
    // imagem=1000, intercept=-1000, slope=1 and min=10, r_min=(int)(10*2000/100)=200.
    int r_min=(int)(min*(imagem-intercept)/100.0/slope);	// from % to raw index
    int r_max=(int)(max*(imagem-intercept)/100.0/slope);
    if(image instanceof WindowedImage){
      WindowedImage nimg=(WindowedImage)image;
      // With the same colour model only the window moves, so the existing pixel data and masks
      // stay in place.
      if(nimg.getColorModel()==ncm){
        nimg.setWindow(r_min,r_max);
        updateDependentMasks(r_min,r_max);
        return;
      }
      // Rebuilding the image would otherwise drop the source data and offset held by the old
      // WindowedImage.
      nidata=nimg.data;				// preserve data!
      noff=nimg.offset;
      soff=nimg.sourceoffset;
    }
    // The new image reuses the old raster, so the pixels are kept while the colour model changes.
    image=new WindowedImage(imagex,imagey,soff,ncm,raster);
    ((WindowedImage)image).data=nidata;
    ((WindowedImage)image).offset=noff;
    ((WindowedImage)image).setTransparent(transparent);
    ((WindowedImage)image).setZMask(zmask);
    ((WindowedImage)image).setMasks(masks);
    ((WindowedImage)image).setWindow(r_min,r_max);
    updateDependentMasks(r_min,r_max);
  }



  /**
   *New Color Bar was selected. The ColorBar holds the curret 
   *ColorModel, but the data windowing is currently stored with 
   *the 'min'/'max' variables and 'cm'.
   *<P>
   *This method is side effect heavy - quite awkward and really 
   *needs tightening.
   */
  public void setColorModel(ColorBar colourBar){setColorModel(colourBar,false);}
  public void setColorModel(ColorBar colourBar,boolean internal){
    if(colourBar==null){ NCaseUI.trace("ImageData2D","setColorModel>> null ColorBar!",3); return; }
    // A colour bar with index above zero goes to the overlaid image, unless the call is already
    // internal, which stops the two images passing it back and forth.
    if(!internal && colourBar.getIndex()>0 && overlayedImage!=null){
      // Hmm, must be dual thing being set (& colorbar changed!)
      if(debug) NCaseUI.trace("ImageData2D","setColorModel(bar) overlay = "+colourBar+"=>"+this,99);
      scaledImage=null;				// invalidate previous
      ((ImageData2D)overlayedImage).setColorModel(colourBar,true);
      return;
    }
    cm=colourBar.getScale(transparent);
    ocm=colourBar.getOverlayScale();
    // The overlay pixels depend on ocm, so they are rebuilt after it changes.
    if(overlay!=null) setOverlayPixels(overlay);	// recalc our overlay too!
    scaledImage=null;				// invalidate previous
    double winmin,winmax;
    // Absolute bars give real values; series-max bars give percentages of the real range, e.g. 50%
    // with imagem=1000 and intercept=-1000 gives 0.
    if(!colourBar.isSeriesMax()){
      winmin=colourBar.getAbsBackground();
      winmax=colourBar.getAbsSaturation();
    }else{
      winmin=colourBar.getWindowBackground()*(imagem-intercept)/100.0+intercept;
      winmax=colourBar.getWindowSaturation()*(imagem-intercept)/100.0+intercept;
    }
    // winMin and winMax are percentages of imagem with no intercept, unlike winmin and winmax
    // above.
    winMin=colourBar.getWindowBackground()*imagem/100.0;
    winMax=colourBar.getWindowSaturation()*imagem/100.0;
    if(debug) NCaseUI.trace("ImageData2D","setColorModel(bar) = "+winmin+"/"+winmax+" max="+imagem+" C="+intercept+"("+colourBar.isSeriesMax()+","+colourBar.isAbsolute()+")=>"+this,99);
    if(image == null){
      frameUpdate();
      return;
    }
    if(imageType==1) return;									// RGB or other.
    if(!(image instanceof BufferedImage)) return;				// RGB or other.
    if(!(((BufferedImage)image).getColorModel() instanceof IndexColorModel)) return;	// RGB
    short[] nidata=null;
    int noff=0;
    int soff=0;
    WritableRaster raster=((BufferedImage)image).getRaster();
    // Real value to raw index: (real-intercept)/slope, truncated toward zero.
    int intwinmin=(int)((winmin-intercept)/slope);	// translate to index
    int intwinmax=(int)((winmax-intercept)/slope);
    cs=colourBar.getColorScale();
    int l=cs.getVOILutLength();
    if(image instanceof WindowedImage){
      WindowedImage nimg=(WindowedImage)image;
      if(nimg.getColorModel() == cm){
        if(debug) NCaseUI.trace("ImageData2D","setColorModel(bar) cm unchanged "+this,99);
        // A VOI LUT is applied only when the scale has a non-empty one.
        if(l>0) nimg.setLut(cs.getVOIData(),cs.getVOIFirstValue(),l);
        nimg.setWindow(intwinmin,intwinmax);
        updateDependentMasks(intwinmin,intwinmax);
        return;
      }else{
        if(debug) NCaseUI.trace("ImageData2D","setColorModel(bar) cm Changed "+this,99);
      }
      nidata=nimg.data;				// preserve data!
      noff=nimg.offset;
      soff=nimg.sourceoffset;
    }else{
      if(debug) NCaseUI.trace("ImageData2D","setColorModel(bar) not WindowedImage "+image,99);
    }
    image=new WindowedImage(imagex,imagey,soff,cm,raster);
    ((WindowedImage)image).data=nidata;
    ((WindowedImage)image).offset=noff;
    ((WindowedImage)image).setZMask(zmask);
    ((WindowedImage)image).setMasks(masks);
    ((WindowedImage)image).setTransparent(transparent);
    if(l>0)	((WindowedImage)image).setLut(cs.getVOIData(),cs.getVOIFirstValue(),l);
    ((WindowedImage)image).setWindow(intwinmin,intwinmax);
    updateDependentMasks(intwinmin,intwinmax);
  }
  

  /**
   *New size for window.
   *@param min Background minimum as % of full range
   *@param max Saturation maximum as % of full range
   */
  public void setColorModel(double min, double max){
    if(debug) NCaseUI.trace("ImageData2D","setColorModel(double bg, double sat) = "+min+"/"+max,99);
    scaledImage=null;				// invalidate previous
    if(image instanceof WindowedImage){
      WindowedImage cur=(WindowedImage)image;
      // Same percentage to raw mapping as the other setColorModel: the intercept changes only the
      // range, not the base.
      int r_min=(int)(min*(imagem-intercept)/100.0/slope);	// from real to Index
      int r_max=(int)(max*(imagem-intercept)/100.0/slope);
      cur.setWindow(r_min,r_max);
      updateDependentMasks(r_min,r_max);
    }
  }



  /**
   *New Windowing values.
   *@param min Absolute background value (in Real space)
   *@param max Absolute saturation value (in Real space)
   */
  public void setAbsColorModel(double min, double max){
    if(debug) NCaseUI.trace("ImageData2D","setColorModel(int absBg, int absSat)="+min+"/"+max+" max="+imagem+" C="+intercept,99);
    if(image instanceof WindowedImage){
      scaledImage=null;				// invalidate previous
      WindowedImage cur=(WindowedImage)image;
      // Real value to raw index, e.g. min=0 with intercept=-1024 and slope=1 gives 1024.
      int r_min=(int)((min-intercept)/slope);	// from real to Index
      int r_max=(int)((max-intercept)/slope);
      cur.setWindow(r_min,r_max);
      updateDependentMasks(r_min,r_max);
    }
  }


  /**
   *New pixels to show. Recreates whole image, with new size &amp; 
   *pixel-ptr to hold the combined data.
   */
  public void frameUpdate(){
    // No image can be built before a colour model is set.
    if(cm==null) return;
    if(debug) System.out.println("ImageData2D.frameUpdate()=>"+this);
    scaledImage=null;				// invalidate previous
    if(imagedata == null) return;
    if(imagex==0) return;
    if(autocrop)	autoCrop(true);
    // The image height follows from the data length
    int x2=imagedata.length/imagex;
    if(x2<=0) return;
    double winmin=0.0;
    double winmax=imagem;
    // The current window carries over into the rebuilt image; with none, it covers 0 to imagem.
    if(image!=null && image instanceof WindowedImage){
      WindowedImage cur=(WindowedImage)image;
      winmin=cur.getWinMin();
      winmax=cur.getWinMax();
    }
    image=new WindowedImage(imagex,x2,sourceoffset,sourcewidth,sourceheight,cm);
    if(cs!=null){
      int l2=cs.getVOILutLength();
      if(l2>0)	((WindowedImage)image).setLut(cs.getVOIData(),cs.getVOIFirstValue(),l2);
    }
    ((WindowedImage)image).setWindow(winmin,winmax);
    ((WindowedImage)image).setTransparent(transparent);
    ((WindowedImage)image).setZMask(zmask);
    ((WindowedImage)image).setMasks(masks);
    ((WindowedImage)image).setData(imagedata,offset);

    // The window is truncated to whole raw values for the mask check.
    updateDependentMasks((int)winmin,(int)winmax);
  }


  /**
   *Scale image to given size.
   *<P>
   *Where rendering is faulty (RGB images, or old JVMs on a Mac) the image 
   *is simply scaled; otherwise the visible part is drawn, together with 
   *the overlays, into a new image of the target size.
   *
   *@param targetSize Size of area to fit image into.
   *@param origin position of the image in the target area
   *@param allowPrescale flag to cache the result
   */
  public Image getImage(Dimension targetSize, Point origin,
              boolean allowPrescale){
    if(debug) System.out.println("ImageData2D.getImage() = "+allowPrescale+" =>"+this);
    // dispSize is the fitted size times zoom; needRect is the part of it that falls inside the
    // target area.
    Dimension adjSize=getBestFit(image,targetSize);
    // Full-res... wanted draw-size... scaled visible & needed rect.
    Dimension dispSize=new Dimension(
      (int)(zoom*adjSize.width),
      (int)(zoom*adjSize.height)
    );
    Rectangle wantRect=new Rectangle(0,0,targetSize.width,targetSize.height);
    Rectangle haveRect=new Rectangle(origin.x,origin.y,dispSize.width,dispSize.height);
    Rectangle needRect=wantRect.intersection(haveRect);
    // A clipped cache holds only when its target size and display rectangle both match; an
    // unclipped one needs only the display size to match.
    if(scaledImage!=null){
      if(prescaleIsClipped){
        if(scaledImage.getWidth(null)==targetSize.width &&
           scaledImage.getHeight(null)==targetSize.height &&
           preclip!=null && haveRect.equals(preclip)){
           return scaledImage;
        }
      }else{
        if(scaledImage.getWidth(null)==dispSize.width &&
           scaledImage.getHeight(null)==dispSize.height){
          // If the drawsize matches cached then...
          return scaledImage;
        }
      }
    }
    if(debug) System.out.println("ImageData2D.getImage() Calculate "+this);
    if(!doPrescaling) return image;
    preclip=null;
    if(image==null || cm==null ||
      image.getWidth(null)<1 || image.getHeight(null)<1){
      if(debug) System.out.println("ImageData2D.getImage=unscaleable/"+allowPrescale+","+doPrescaling+","+image+","+cm);
      return image;
    }
    // These cases are scaled with getScaledInstance and not drawn with clipping.
    boolean faultyRender=(
      imageType==1 ||
        (!NCaseUI.jvmIsAtLeast(1.5)&&
         NCaseUI.isAppleMac())
       );
    if(faultyRender){
      Image lscaledImage=image.getScaledInstance(dispSize.width,dispSize.height,Image.SCALE_FAST);
      prescaleIsClipped=false;
      if(allowPrescale) scaledImage=lscaledImage;
      else scaledImage=null;
      return lscaledImage;
    }
    if(directColorModel()){
      // Nothing to change by window
      return image;
    }else{
      if(debug) System.out.println("ImageData2D.getImage() Use cm="+cm);
      Image bufferedImage=null;
      Graphics2D       graphics=null;
      // With no overlays the result keeps the indexed colour model; overlays need ARGB so their
      // colours can be drawn in.
      if(overlayImage1==null && overlayImage2==null){
        bufferedImage=new WindowedImage(targetSize.width,targetSize.height,cm);
      }else{
        bufferedImage=new BufferedImage(targetSize.width,targetSize.height,BufferedImage.TYPE_INT_ARGB);
      }
      graphics=((BufferedImage)bufferedImage).createGraphics();
      conditionRendering(graphics,false,interpolate);
      // drawImage maps corners inclusively: the visible part of the
      // destination is drawn from the matching part of the source.
      double zx=(double)dispSize.width/(double)image.getWidth(null);
      Rectangle srcRin=new Rectangle(
        (int)((needRect.x-origin.x)/zx),
        (int)((needRect.y-origin.y)/zx),
        (int)(needRect.width/zx),
        (int)(needRect.height/zx)
         );
      graphics.drawImage(image,
        needRect.x,needRect.y,
        needRect.x+needRect.width-1,needRect.y+needRect.height-1,
          srcRin.x,           srcRin.y,
          srcRin.x+srcRin.width-1,srcRin.y+srcRin.height-1,
          null);
      if(overlayImage1!=null){
        conditionRendering(graphics,true,interpOverlay);
        graphics.drawImage(overlayImage1,
          needRect.x,needRect.y,
          needRect.x+needRect.width-1,needRect.y+needRect.height-1,
          srcRin.x,           srcRin.y,
          srcRin.x+srcRin.width-1,srcRin.y+srcRin.height-1,
          null);
      }
      if(overlayedImage!=null){
        Image ovImage=overlayedImage.getImage(targetSize,origin,allowPrescale);
        if(ovImage!=null){
          // Mode 1 keeps the brighter pixel, mode 2 skips the overlaid image, and every other mode
          // mixes.
          if(overlayDrawMode==1){
            bufferedImage=mergeColours(bufferedImage,ovImage);
          }else if(overlayDrawMode!=2){
            bufferedImage=mixColours(bufferedImage,ovImage);
          }
        }
      }
      // mergeColours or mixColours may have replaced bufferedImage, so a fresh Graphics is needed
      // to draw on the current one.
      if(overlayImage2!=null){
        graphics.dispose();
        graphics=((BufferedImage)bufferedImage).createGraphics();
        conditionRendering(graphics,true,interpOverlay);
        graphics.drawImage(overlayImage2,
          needRect.x,needRect.y,
          needRect.x+needRect.width-1,needRect.y+needRect.height-1,
          srcRin.x,           srcRin.y,
          srcRin.x+srcRin.width-1,srcRin.y+srcRin.height-1,
          null);
      }
      graphics.dispose();
      // Only a clipped result is cached, and it stays valid for this display rectangle alone.
      if(allowPrescale){
        prescaleIsClipped=true;
        scaledImage=bufferedImage;
        preclip=haveRect;
      }
      return bufferedImage;
    }
  }



  /**
   *Sets the rendering hints, for speed or quality and with or 
   *without bilinear interpolation.
   */
  protected void conditionRendering(Graphics g,boolean faster,boolean bilinear){
    RenderingHints rh;
    // Overlays are drawn with speed hints, the base image with quality hints.
    if(faster){
      rh=new RenderingHints(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
      rh.put(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_SPEED);
    }else{
      rh=new RenderingHints(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
      rh.put(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    }
    if(bilinear) rh.put(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    else rh.put(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    rh.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
    rh.put(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_DISABLE);
    ((Graphics2D)g).setRenderingHints(rh);
  }


  /**
   *Determine whether the image is drawn directly, i.e. is not 
   *windowed through an indexed colour model.
   */ 
  private boolean directColorModel(){
    if(image==null) return false;
    if(imageType==1) return true;	// RGB or other.
    if(!(image instanceof BufferedImage)) return false;
    if(((BufferedImage)image).getColorModel() instanceof IndexColorModel) return false;
    return true;
  }



  /**
   *Use the strongest mask
   *<P>
   */
  private void updateDependentMasks(int min,int max){
    // Only a change of background triggers work; dependentBg records it even when nothing else is
    // done.
    if(min==dependentBg) return;
    dependentBg=min;
    if(!(image instanceof WindowedImage)) return;
    if(dependentImage==null || dependentMask==null) return;
    // No background, so the dependent mask is used in full.
    if(min==0){
      dependentImage.setZMask(dependentMask); return;
    }
    // Keep the dependent mask only where the current output is non-zero.
    byte[] nZmask=new byte[dependentMask.length];
    byte[] cOut=((WindowedImage)image).getOutput();
    // The loop ends when an index runs past either array, caught by the empty handler; the mask
    // stays zero past that point.
    try{
      int i=0;
      while(true){
        if(cOut[i] != 0){
          nZmask[i]=dependentMask[i];
        }
        i++;
      }
    }catch(Exception oobe){
    }
    dependentImage.setZMask(nZmask);
  }




  /**
   *Colour channels of both images are added, weighted by the 
   *fusion mix level, and clamped to 255.
   */
  private Image mixColours(Image image1,Image image2){
    if(!((image1 instanceof BufferedImage)&&(image2 instanceof BufferedImage))){
      System.out.println("ImageData2D cannot mix non BufferedImages");
      return image1;
    }
    BufferedImage inBuf1=(BufferedImage)image1;
    BufferedImage inBuf2=(BufferedImage)image2;
    int w=inBuf1.getWidth();
    int h=inBuf1.getHeight();
    BufferedImage outBuf=
      new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
    // The second image always has weight fusionMixLevel; in mode 4 the first stays 100 up to 50
    // and then drops to 0 at 100; in mode 8 the weights add up to 100.
    int wt1=100,wt2=fusionMixLevel;
    if(overlayDrawMode==4){
      if(fusionMixLevel<=50) wt1=100;
      else wt1=100-((fusionMixLevel-50)*2);
    }else if(overlayDrawMode==8){
      wt1=100-fusionMixLevel;
    }
    // Clamping table for channel sums
    int[] mini=new int[512];
    for(int i=0;i<256;i++) mini[i]=i;
    for(int i=256;i<mini.length;i++) mini[i]=255;
    for(int x=0;x<w;x++){
      for(int y=0;y<h;y++){
        int rgb1=inBuf1.getRGB(x,y);
        int rgb2=inBuf2.getRGB(x,y);
        // Pixels where both inputs are 0 stay transparent black in the output.
        if(rgb1!=0||rgb2!=0){
          int r1=(rgb1 >> 16) & 0xFF;		// DeInterleaf
          int g1=(rgb1 >> 8) & 0xFF;		// DeInterleaf
          int b1=(rgb1) & 0xFF;
          int r2=(rgb2 >> 16) & 0xFF;
          int g2=(rgb2 >> 8) & 0xFF;
          int b2=(rgb2) & 0xFF;
          int o1=0xFF0000 &					// ReInterleave
            (mini[(r1*wt1/100)+(r2*wt2/100)]<<16);
          o1|=0xFF00 &
            (mini[(g1*wt1/100)+(g2*wt2/100)]<<8);
          o1|=0xFF &
            (mini[(b1*wt1/100)+(b2*wt2/100)]);
          // Output pixels are always opaque, whatever the input alpha.
          o1|=(0xFF000000);
          outBuf.setRGB(x,y,o1);
        }
      }
    }
    return outBuf;
  }

  /**
   *Takes, per pixel, the brighter of the two images.
   */
  private Image mergeColours(Image image1,Image image2){
    if(!((image1 instanceof BufferedImage)&&(image2 instanceof BufferedImage))){
      System.out.println("ImageData2D cannot merge non BufferedImages");
      return image1;
    }
    BufferedImage inBuf1=(BufferedImage)image1;
    BufferedImage inBuf2=(BufferedImage)image2;
    int w=inBuf1.getWidth();
    int h=inBuf1.getHeight();
    BufferedImage outBuf=
      new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
    for(int x=0;x<w;x++){
      for(int y=0;y<h;y++){
        int rgb1=inBuf1.getRGB(x,y);
        int rgb2=inBuf2.getRGB(x,y);
        // Brightness is the sum of R, G and B; ties keep the first image.
        if(((rgb2>>16)&0xFF)+((rgb2>>8)&0xFF)+(rgb2&0xFF)>
           ((rgb1>>16)&0xFF)+((rgb1>>8)&0xFF)+(rgb1&0xFF)){
          outBuf.setRGB(x,y,rgb2);
        }else{
          outBuf.setRGB(x,y,rgb1);
        }
      }
    }
    return outBuf;
  }

}
