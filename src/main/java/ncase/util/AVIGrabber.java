/*
 * Pulls the frames out of a video file through the Java Media Framework. open() must run first: it
 * builds a realized Player, takes its frame-grabbing and frame-positioning controls, and converts
 * the media duration into a frame count. getFrameAt and getImages then seek to a frame index, grab
 * that frame's buffer and convert it to an AWT Image.
 */
package ncase.util;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.media.Buffer;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.Time;
import javax.media.control.FrameGrabbingControl;
import javax.media.control.FramePositioningControl;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;

//perhaps this class should be merged with AVIFile?

public class AVIGrabber {

	MediaLocator mediaLocator;
	Player player;
	FrameGrabbingControl fgControl;
	FramePositioningControl fpControl;
	int totalFrames;
	Image[] images;
	
	public AVIGrabber(String mediaFile){
		if(mediaFile!=null){
			this.mediaLocator = new MediaLocator(mediaFile);
		}
	}

	public void open() throws Exception{
		this.player = Manager.createRealizedPlayer(mediaLocator);
		this.fgControl = (FrameGrabbingControl) player.getControl("javax.media.control.FrameGrabbingControl");
		this.fpControl = (FramePositioningControl) player.getControl("javax.media.control.FramePositioningControl");
		Time duration = player.getDuration();
		// Until open() succeeds, fpControl is null and totalFrames is 0, so getFrameAt and
		// getImages both return null.
		totalFrames = fpControl.mapTimeToFrame(duration);
	}
	
	public int getTotalFrames(){
		return this.totalFrames;
	}
		
	public Image getFrameAt(int framePos){ // retrieves a single frame; getImages() fetches all frames at once
		if(framePos<totalFrames && fpControl != null){
			this.fpControl.seek(framePos);
			Buffer buffer = fgControl.grabFrame();
			BufferToImage buffer2Image = new BufferToImage((VideoFormat) buffer.getFormat());
			return buffer2Image.createImage(buffer);
		}
		return null;
	}
	
	public Image[] getImages(){
		//iterates through frames and returns the non-empty ones as an image array
		if(fpControl == null){
			return null;
		}
		Graphics g=null;
		this.images = new Image[this.totalFrames];
		BufferToImage buffer2Image=null;
		// This local shadows the field and counts only frames whose buffers are non-empty, so it
		// is also the next write index into images.
		int totalFrames=0;
		Image im;
		BufferedImage bim;
		for (int i=0; i< this.totalFrames; i++){
			int progress=100*i/this.totalFrames;
			this.fpControl.seek(i);
			Buffer buffer = fgControl.grabFrame();
			if(buffer.getLength() !=0){
				// The converter is built from the first non-empty buffer's format and reused for
				// all later frames.
				if(buffer2Image==null) 
					buffer2Image = new BufferToImage((VideoFormat) buffer.getFormat());
				im = buffer2Image.createImage(buffer);
				// Redrawing into a TYPE_INT_RGB BufferedImage gives every kept frame the same
				// pixel layout, whatever kind of image the converter returned.
				bim=new BufferedImage(im.getWidth(null),im.getHeight(null), BufferedImage.TYPE_INT_RGB);
				g = bim.getGraphics();
				g.drawImage(im, 0,0,null);
				images[totalFrames] = bim;
				totalFrames++;
			}
		}
		
		// Trims the array to the kept frames; e.g. 10 frames with 2 empty buffers yield 8 images.
		Image[] viewable = new Image[totalFrames];
		System.arraycopy(images, 0, viewable, 0, totalFrames);
		return viewable;
	}
}
