package ncase.util;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

/**
 * NCASE AVIFile allows AVI image file I/O.
 *<br>
 * Data pixel conversion to greyscale consists of calculating sqrt(R^2+G^2+B^2)/sqrt(3).
 */

public class AVIFile extends ImageFile implements ImageObserver
{
	private    String           jpeg;
	private transient  DataFileListener listener;
	private    double           rescale = 1.0;

	public AVIFile ()
	{
	}

	public AVIFile (String file)
	{
		// Pixel data is kept in colour; only toShort reduces frames to a single grey channel.
		this.preserveColors = true; //always true for AVI files
		String filePath= file.startsWith("file:") ? file : "file:"+file;
		AVIGrabber avig = new AVIGrabber(filePath);
		try{
                        avig.open();
                } catch (Exception e){
                        throw new IllegalStateException("Cannot open " + filePath, e);
                }
		// If open failed, an exception naming the file is thrown; with zero usable frames,
		// images[0] throws instead.
		images = avig.getImages();
		dimension[2] = images.length;
		// Width and height come from the first frame only, so later frames are assumed to share
		// its size.
		dimension[0] = images[0].getWidth(null);
		dimension[1] = images[0].getHeight(null);
		subtype = 1;
		putInteger("image type",subtype);
		putInteger("dimension[0]",dimension[0]);
		putInteger("dimension[1]",dimension[1]);
		putInteger("dimension[2]",dimension[2]);
	}

	public AVIFile(ImageFile sourceImage) throws ImageNotCineableException{
		if(isCineable(sourceImage)){
			images = sourceImage.getAllImages();
			// The output name is built from the "study uid" string, so two sources sharing a uid
			// write the same file.
			String filePath = "file:" + sourceImage.getString("study uid")+".avi";
			imagesToAvi(images,filePath,5);
		} else {
			throw new ImageNotCineableException("Image type does not support cine");
		}
	}

	/**
	*  Tests if an ImageFile should be 'Cineable'
	*
	* @param testFile  the file to be tested 
	* 
	* @return true if the file is an image file with more than 1 image and
	*  an image type that supports cine
	*/
	public static boolean isCineable(DataFile testFile){
		// Only data type 0 with at least two frames and one of the listed image types counts as
		// cineable.
		boolean isCineable = true;
		if(testFile==null || testFile.getDataType() != 0){
			isCineable = false;
		} else if(testFile.dimension[2] <=1){
			isCineable = false;
		} else {
			//images are only cineable if they have a certain image type
			int mod = testFile.getInteger("image type");
			if(!(mod == 1 || mod == 5 || mod == 4
					|| mod == 3 || mod == 8 || mod == 9
					|| mod == 10 || mod == 15 || mod == 14
					|| mod == 13)){
				isCineable = false;
			}
		}
		return isCineable;
	}

	public static boolean imagesToAvi(Image[] images, String filePath, int frameRate){
		// An empty array returns false at once, before width and height are read from images[0].
		if(images.length<=0){
			return false;
		} else{
			int imgWidth = images[0].getWidth(null);
			int imgHeight = images[0].getHeight(null);
			AVIRenderer avir = new AVIRenderer(images, filePath, frameRate, imgWidth, imgHeight);
			// On failure the renderer's accumulated log is printed, which shows the step that
			// failed.
			if(avir.init() == false){
				System.out.println(avir.toString());
				return false;
			} else if(avir.processImages()==false){
				System.out.println(avir.toString());
				return false;
			}
		}
		return true;
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
	{	//ImageObserver callback; always asks for further updates
		return true;
	}

	protected void toShort(){
		int x = dimension[0];
		int y = dimension[1];
		// Each frame takes x*y consecutive slots, so frame i starts at i*x*y.
		short[] shortb = new short[dimension[2]*x*y];
		int[] pixels= new int [images.length*x*y];
		for (int i = 0; i < images.length;++i){
			int offset = i*x*y;
			try{
				int pixels2[] = new int[x*y];
				//grab raw pixel data
				PixelGrabber pg = new PixelGrabber(images[i], 0, 0, x, y, pixels2, 0, x);
				pg.grabPixels();
				//for every pixel take all three bytes and use distance calculation
				for (int q = 0; q<pixels2.length; ++q){
					int r = (pixels2[q]>> 16) & 255;
					int g = (pixels2[q]>> 8) & 255;
					int b = (pixels2[q] & 255);
					// Dividing by sqrt(3) maps pure white (255,255,255) to 255, keeping the result
					// within 0..255.
					double raw = (Math.sqrt((r*r) + (g*g) + (b*b))/1.732); // 1.732 approximates sqrt(3)
					shortb[offset + q] = (short)raw;
				}
			} catch (Exception e) {e.printStackTrace();}
		}
		data = shortb;
	}

	public String toString()
	{
		return "AVIFile["+super.toString()+"]";
	}
}
