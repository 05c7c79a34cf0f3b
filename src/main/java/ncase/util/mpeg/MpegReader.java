package ncase.util.mpeg;

import de.humatic.dsj.DSFiltergraph;
import de.humatic.dsj.DSGraph;
import de.humatic.dsj.DSJUtils;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MpegReader implements PropertyChangeListener {
	private int time = -1;
	private HiddenMovie video = null;
	private String tmpFile = null;
	private String url = null;
	private ArrayList mpegLL = null;
	private Thread projector = null;
	/**
	 * Static, so frame numbers keep rising across all readers instead of restarting per video.
	 */
	private static int frameNum = 0;
	
	public MpegReader(byte[] stream) {

		// the incoming MPEG is written to a temporary file in the user's home directory,
		//  which is then played from disk
		tmpFile = System.getProperty("user.home") + System.getProperty("file.separator")+"temp"+System.currentTimeMillis()+".mpg";
	
		// The temporary file is played from disk.
		url = tmpFile;
		FileOutputStream fos = null;

		//  write stream to HD...
		try {
			File writeFile = new File(tmpFile);
			fos = new FileOutputStream(writeFile);
			fos.write(stream);
		} catch (Exception e) {
			System.out.println("MpegReader failed to write stream:"+e);
		}
		
		// If the file could not be opened, fos is null and the close throws, which is swallowed
		// here.
		try { fos.close(); } catch (Exception e) {}
		
		video = new HiddenMovie(this, this);
	}
	
	public MpegReader(String fileURL){
		// Strips "file:" so "file:/C:/a.mpg" becomes "C:/a.mpg" and "file:/a.mpg" "/a.mpg"; a
		// missing file leaves url null and openVideo() does nothing.
		if(fileURL.startsWith("file:/")){
			fileURL = fileURL.substring(5);
			if(fileURL.length() > 2 && fileURL.charAt(2) == ':') fileURL = fileURL.substring(1);
		}
		File f = new File(fileURL);
		if(f.exists()){
			url = fileURL;
		}
		video = new HiddenMovie(this, this);
	}
	
	private void fireEvent(int seq, long time, BufferedImage img) {
		if(mpegLL!=null){
			for(int i=0; i<mpegLL.size(); i++){
				MpegListener tmp = (MpegListener)mpegLL.get(i);
				// Each listener gets its own event object carrying the same image.
				MpegEvent me = new MpegEvent(seq, time, img, this);
				tmp.streamFrame(me);
			}
		}
	}
	
	public boolean isPlaying(){
		if( (video!=null) && (video.getActive()) ) return true;
		return false;
	}
	
	public void cleanMpegReader(){
		time = -1;
		video = null;
		// When the reader was built from a path, tmpFile is null and the delete throws, which is
		// swallowed.
		try { new File(tmpFile).delete(); } catch (Exception e) {}
		tmpFile = null;
		url = null;
		if(mpegLL!=null) mpegLL.clear();
		mpegLL = null;
	}
	
	public void openVideo() {
		// Throws if called after closeVideo(), since video is then null.
		if(url!=null) video.play(url);
	}
	
	public void closeVideo() {
		if(video!=null) {
			video.stopVideo();
			video.dispose();
		}
		
		cleanMpegReader();
	}
	
	public boolean addMpegOutputListener(MpegListener ml){
		if(mpegLL==null) mpegLL = new ArrayList();
		if(!mpegLL.contains(ml)){
			// A listener already registered is not added again and false is returned.
			return mpegLL.add(ml);
		}
		return false;
	}
	
	public boolean removeMpegOutputListener(int index){
		if(mpegLL==null) return false;
		// A negative index is not checked and makes remove throw.
		if(index<mpegLL.size()){
			mpegLL.remove(index);
			return true;
		}
		return false;
	}

	
	public boolean removeMpegOutputListener(MpegListener ml){
		if(mpegLL==null) return false;
		return mpegLL.remove(ml);
	}


	public void propertyChange(PropertyChangeEvent evt) {
		final int interpret = DSJUtils.getEventType(evt);
		// Event type 10 is taken as a new frame; a listener failure closes the whole video.
		if (interpret == 10) {
			BufferedImage bi = video.getImage();
			if(bi!=null) {
				try {
					long current = System.currentTimeMillis();
					fireEvent(++frameNum, current, bi);
				} catch (Exception e) {
					closeVideo();
				}
			}
		} else if (interpret == 0 || interpret == 802 || interpret == 1 || interpret == -1 || interpret == 8 || interpret == 12 || interpret == 11 || interpret == 51 || interpret == 50) {
			// these event types are ignored
		} else if (interpret == 9) {
			// Event type 9 closes the video and releases the reader.
			closeVideo();
		}
	}
	
	/**
	 * Thread wrapping a DirectShow filter graph that plays a video without display.
	 */
	private static class HiddenMovie extends Thread {
	/** This is the filter graph that will do most of the work */
	    private DSFiltergraph dsfg;
	
	    /** This is the listener that we get all of our information from */
	    private PropertyChangeListener ears;
	
	    /** This is the display mode which we use to initialize the filter graph */
	    private int displayMode;
	
	    /** This variable holds what is perceived to be the last image that we captured */
	    private BufferedImage lastImage;
	
	    /** This is the reader for which the images are captured */
	    private final MpegReader reader;
		/**
		 * Thread for projecting movie and handling capturing of frames.
		 * 
		 * @param reader the owning reader
		 * @param listener used to capture events/commands from library
		 */
		public HiddenMovie(final MpegReader reader, final PropertyChangeListener listener) {
			super("Hidden Movie");
			
			this.reader = reader;
			// This display mode is also used when play() builds the graph.
			displayMode = 32772;
			lastImage = null;
			this.ears = listener;
			// This first graph is replaced in play() without being disposed.
			dsfg = DSGraph.createFilterGraph(displayMode, this.ears);
		}
	
		/**
		 * Calls de.humatic.dsj method to start looped playback of the given video.
		 */
		public void play(final String url) {
			// The graph is rebuilt from the url, so play() must come before start(), and a thread
			// can only be started once, so play() works once per reader.
			dsfg = DSFiltergraph.createDSFiltergraph(url, displayMode, ears);
	        
			dsfg.setRate(1.0f);
			dsfg.setLoop(true);
			dsfg.play();
			start();
		}
	
		/**
		 * Runs in the background while the video is playing and keeps the last
		 * captured image.
		 */
		public void run() {
			// Ends when the graph stops; no capture means a 12 ms sleep, and an interrupt from
			// stopVideo() ends the loop.
			while(getActive()) {
			      final BufferedImage captured = captureImage();
			      if(null != captured) {
			         lastImage = captured;
			      } else {
			         try { sleep(12); } catch (final Exception e) { break; }
			      }
			}
		}
	
		/**
		 * Method to stop the currently running movie that was launched from this class.
		 */
		public void stopVideo() {
			dsfg.setLoop(false);
			dsfg.stop();
	
			// Wakes the capture thread if sleeping so it can see the graph is inactive.
			try { interrupt(); } catch (final Exception e) {}
		}
	
		/**
		 * Is the video still playing?
		 * 
		 * @return TRUE if active, FALSE otherwise
		 */
		public boolean getActive() {
			return dsfg.getActive();
		}
	
		/**
		 * Stop and dispose the video.
		 */
		public void dispose() {
			// Each step is guarded separately so a failed stop still lets dispose run.
			try {
				dsfg.stop();
			} catch (final Exception e) {}
	
			try {
				dsfg.dispose();
			} catch (final Exception e) {}
		}
	
		/**
		 * Returns the current image of the filter graph.
		 * 
		 * @return the current frame, or null if none is available
		 */
		public BufferedImage getImage() {
			return dsfg.getImage();
		}
	
		private BufferedImage captureImage() {
			return dsfg.getImage();
		}
	}
}
