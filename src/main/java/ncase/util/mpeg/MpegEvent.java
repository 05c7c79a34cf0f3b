/*
 * Carries one frame to MpegListener: its sequence number, timestamp, image and producing object,
 * all fixed at construction.
 */
package ncase.util.mpeg;

import java.awt.image.BufferedImage;

public class MpegEvent {
	private int sequenceID = -1;
	private long time = -1;
	private BufferedImage image = null;
	private Object obj = null;
	
	public MpegEvent(int frameID, long time, BufferedImage image, Object source){
		// The frameID argument becomes the sequence ID.
		this.sequenceID = frameID;
		this.time = time;
		this.image = image;
		this.obj = source;
	}
	
	public int getSequenceID(){
		return sequenceID;
	}
	
	public long getFrameTime(){
		return time;
	}
	
	public BufferedImage getFrame(){
		return image;
	}
	
	public Object getSource(){
		return obj;
	}
}
