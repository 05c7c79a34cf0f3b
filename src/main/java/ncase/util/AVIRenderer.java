package ncase.util;

import java.awt.Image;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;
import javax.media.util.ImageToBuffer;

/*
 * Class used to render images to an AVI file.
 *
 */

public class AVIRenderer implements ControllerListener, DataSinkListener{

	Image[] images;
	String fileName;
	int frameRate, width, height;
	Processor proc;
	ImageDataSource ids;
	MediaLocator outputLocator;
	DataSink dataSink;
	boolean initialised;
	String logString;
	Object waitSync= new Object(); // for waiting for state change on Processor
	boolean stateTransitionOK;
	Object waitFileSync= new Object(); // for waiting for file write to complete
	boolean fileDone;
	boolean fileSuccess;

	public AVIRenderer(Image[] imgs, String filePath, int fps, int w, int h){

		// Starting true lets waitForState keep waiting until an event arrives or the state is
		// reached.
		stateTransitionOK= true;
		fileDone= false;
		fileSuccess= true;
		this.images=imgs;
		this.fileName= filePath.startsWith("file:") ? filePath : "file:"+filePath;
		this.frameRate= fps;
		this.width= w;
		this.height= h;
		initialised=false;

		// for logging details
		logString= "Renderer object created for file: "+filePath+"\n";
		logString+= "Images: "+imgs.length+"\nWidth: "+w+"\nHeight: "+h+"\nFPS: "+fps+"\n";

	}

	// initialise the object before processing
	public boolean init(){

		logString+= "Initialisation Log:\n";

		// create a locator to say where we want our output file written
		outputLocator = new MediaLocator(fileName);
		logString+="MediaLocator created\n";

		// create the javax.media.protocol.DataSource for the Processor from our images
		this.ids= new ImageDataSource(this);
		logString+="ImageDataSource created\n";

		// construct the processor from our DataSource
		try{
			this.proc= Manager.createProcessor(this.ids);
		}catch(Exception e){
			logString+="Could not create processor due to Exception:"+e+"\n";
			return false;
		}
		logString+="Processor created\n";
		this.proc.addControllerListener(this);

		// configure the processor & set the data format
		this.proc.configure();
		// configure() runs asynchronously; waitForState blocks until controllerUpdate reports
		// completion or failure.
		if(!waitForState(this.proc, Processor.Configured)){
			logString+="Could not configure processor\n";
			return false;
		}
		// The output container must be set after Configured and before realize, or the MSVIDEO
		// content is not applied.
		this.proc.setContentDescriptor(new ContentDescriptor(FileTypeDescriptor.MSVIDEO));
		TrackControl tracks[] = this.proc.getTrackControls();
		Format[] supportedFormats = tracks[0].getSupportedFormats();
		if(supportedFormats!=null && supportedFormats.length>0){
			// The first supported format is used for the single image track.
			tracks[0].setFormat(supportedFormats[0]);
		} else{
			logString+="No supported input formats for: "+tracks[0].getFormat()+"\n";
			return false;
		}
		logString+="Processor configured\n";

		// now realise the processor
		this.proc.realize();
		if(!waitForState(this.proc, Processor.Realized)){
			logString+="Could not realise processor\n";
			return false;
		}

		// create the DataSink that writes to the output file
		javax.media.protocol.DataSource processorDataOut= proc.getDataOutput();
		if(processorDataOut==null){
			logString+="No data output for processor\n";
			return false;
		}
		try{
			dataSink= Manager.createDataSink(processorDataOut, outputLocator);
			// The sink is opened here but started only in processImages, after the processor
			// starts.
			dataSink.open();
		} catch(Exception e){
			logString+="Could not create or open DataSink due to Exception: "+e+"\n";
			e.printStackTrace();
			return false;
		}
		dataSink.addDataSinkListener(this);
		logString+="DataSink created\n";

		// Everything went ok
		initialised=true;
		return initialised;
	}

	// Process the specified images & write them to the file. init() must be called before this.
	public boolean processImages(){

		if(!initialised){
			logString+="Attempt to process from an uninitialised AVIRenderer object\n";
			return false;
		}

		logString+="Processing images...\n";

		// start the processor - this start writing the images to the dataSink
		// and so therefore to the file
		try{
			proc.start();
			dataSink.start();
		}catch(java.io.IOException e){
			logString+="IOException during processing\n";
			return false;
		}

		// wait for EndOfStream event
		if(!waitForFileDone()){
			logString+="Error writing output file\n";
			return false;
		}

		// cleanup
		try{ // errors on close are ignored
			dataSink.close();
		}catch(Exception e){}
		logString+="Processing complete";

		return true;
	}

	// get the log data
	public String toString(){
		return logString;
	}

	// wait for the processor to reach the specified state
	// Blocks until the correct state is reached, then return true,
	// or if it fails to reach the correct state then return false.
	boolean waitForState(Processor p, int state){
		synchronized(waitSync) {
			try {
				// The loop rechecks the state on each wake-up, so a notify for a different state
				// does not end the wait early.
				while(p.getState() != state && stateTransitionOK){
					waitSync.wait();
				}
			} catch (InterruptedException e) {}
		}
		return stateTransitionOK;
	}

	// stateTransitionOK is updated in response to the processor reaching
	// the desired state or the correct state being unreachable.
	public void controllerUpdate(ControllerEvent evt){
		if((evt instanceof ConfigureCompleteEvent) || (evt instanceof RealizeCompleteEvent)
				|| (evt instanceof PrefetchCompleteEvent)) {
			synchronized(waitSync) {
				stateTransitionOK = true;
				waitSync.notifyAll();
			}
		} else if(evt instanceof ResourceUnavailableEvent) {
			logString+="ResourceUnavailableEvent occured during Processor state transition";
			synchronized(waitSync) {
				stateTransitionOK = false;
				waitSync.notifyAll();
			}
		} else if(evt instanceof EndOfMediaEvent) {
			// End of media stops and closes the processor; the sink still signals its own end of
			// stream separately.
			evt.getSourceController().stop();
			evt.getSourceController().close();
		}
	}

	// called while dataSink is still writing to take note if an error
	// occurs during this
	public void dataSinkUpdate(DataSinkEvent evt){
		if(evt instanceof EndOfStreamEvent){
			synchronized(waitFileSync){
				fileDone=true;
				// fileDone is set under the same lock waitForFileDone waits on, so the notify
				// cannot be missed.
				fileSuccess=true;
				waitFileSync.notifyAll();
			}
		}else if(evt instanceof DataSinkErrorEvent){
			synchronized(waitFileSync){
				logString+="DataSinkErrorEvent occured during file write\n";
				fileDone=true;
				fileSuccess=false;
				waitFileSync.notifyAll();
			}
		}
	}

	// wait for the processor dataSink to finish writing to the file
	boolean waitForFileDone(){
		synchronized(waitFileSync){
			while(!fileDone){
				try{
					waitFileSync.wait();
				}catch(InterruptedException e){}
			}
			return fileSuccess;
		}
	}

	// Inner classes:

	// creates buffers for processor from an array of images
	class ImageSourceStream implements PullBufferStream {

		Buffer[] buffers;
		int bufferPos=0;
		Format bufferFormat;
		boolean streamEnded;

		ImageSourceStream(){
			this.buffers= new Buffer[images.length];
			for(int i=0; i < images.length; ++i){
				// All frames are converted to buffers up front, so memory grows with frame count.
				this.buffers[i]= ImageToBuffer.createBuffer(images[i], frameRate);
			}
			if(this.buffers.length>0){
				this.bufferFormat= this.buffers[0].getFormat();
				streamEnded= false;
			} else{
				streamEnded= true;
			}
		}

		public Format getFormat(){
			return this.bufferFormat;
		}

		public boolean willReadBlock(){
			return false;
		}

		public void read(Buffer buffer) throws IOException{
			// Past the last frame an empty end-of-media buffer is returned, which ends the stream.
			if(bufferPos>=buffers.length){
				buffer.setEOM(true);
				buffer.setOffset(0);
				buffer.setLength(0);
				streamEnded= true;
				return;
			}
			// Nanosecond timestamp from integer milliseconds per frame: at 5 fps frame 3 is
			// 3*200*1000000 = 600000000. frameRate 0 throws here.
			buffer.setTimeStamp(bufferPos*((1000L/frameRate)*1000000L));
			buffer.setData(buffers[bufferPos].getData());
			buffer.setFormat(buffers[bufferPos].getFormat());
			buffer.setOffset(buffers[bufferPos].getOffset());
			buffer.setLength(buffers[bufferPos].getLength());
			// Every frame is flagged as a key frame.
			buffer.setFlags(buffer.getFlags()|buffer.FLAG_KEY_FRAME);
			bufferPos++;
		}

		public ContentDescriptor getContentDescriptor(){
			return new ContentDescriptor(ContentDescriptor.RAW);
		}

		public boolean endOfStream(){
			return streamEnded;
		}

		public long getContentLength(){
			return 0;
		}

		public Object[] getControls(){
			return null;
		}

		public Object getControl(String type){
			return null;
		}
	}

	static class ImageDataSource extends PullBufferDataSource{

		ImageSourceStream[] streams;
	private final AVIRenderer renderer;

		ImageDataSource(AVIRenderer r){
		this.renderer=r;
			streams= new ImageSourceStream[1];
			// One stream per source, holding all images as a single video track.
			streams[0]= r.new ImageSourceStream();
		}

		public PullBufferStream[] getStreams(){
			return streams;
		}

		public String getContentType(){
			return ContentDescriptor.RAW;
		}

		public void connect(){
		}

		public void disconnect(){
		}

		public void start(){
		}

		public void stop(){
		}

		public Object[] getControls(){
			return null;
		}

		public Object getControl(String type){
			return null;
		}

		public Time getDuration(){
			// Duration in seconds is frame count over rate: 10 images at 5 fps give 2.0.
			return new Time(((double) renderer.images.length)/renderer.frameRate);
		}

		public void setLocator(MediaLocator locator){
		}

		public MediaLocator getLocator(){
			return null;
		}
	}
}
