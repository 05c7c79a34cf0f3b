/*
 * Exports a cine Tv to an AVI file through JMF, acting as its own pull data source. init builds a
 * Processor over this object, waits for it to configure and realize, picks a 24-bit RGB output
 * track and creates a DataSink for the file. processImages starts both and blocks until
 * dataSinkUpdate reports an end or an error, or WAIT passes. Meanwhile JMF calls read, which
 * renders frame next of the Tv, with the overlay on top, into an int array. The listener callbacks
 * set status and wake the waiting thread.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;

import javax.media.Buffer;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.ResourceUnavailableEvent;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

import javax.swing.SwingUtilities;

/**
* Writes the frames of a cine Tv, with the overlay's annotations, to an AVI
* file: the frames are rendered one by one as JMF pulls them, and JMF writes
* them as uncompressed RGB video at the given frame rate.
*/
public class TvAviRenderer extends PullBufferDataSource implements PullBufferStream, ControllerListener, DataSinkListener {

	/**
	 * Limit in milliseconds, two minutes, on each wait for a processor state and on the whole
	 * write.
	 */
	private static final long WAIT = 120000;

	private Tv tv;
	private TvOverlay overlay;
	private String name;
	private float fps;
	private int frames, next, startFrame;
	private Dimension size;
	private RGBFormat format;
	private Processor processor;
	private DataSink sink;
	private boolean done;
	private String status = "new";

	/**
	* @param tv the Tv whose frames are written
	* @param overlay the overlay holding its annotations
	* @param name the file written
	* @param fps frames a second
	*/
	public TvAviRenderer(Tv tv, TvOverlay overlay, String name, int fps) {
		this.tv = tv;
		this.overlay = overlay;
		this.name = name;
		this.fps = fps;
	}

	/**
	* Sets up the writing; false if it can't be done.
	*/
	public boolean init() {
		try {
			size = tv.getSize();
			// Clearing the two low bits rounds down to a multiple of four, so a width of 643
			// becomes 640.
			size.width &= ~3; // AVI rows of whole 4-byte words, as JMF writes them unpadded
			frames = tv.getNumPanes();
			if (size.width <= 0 || size.height <= 0 || frames < 1)
				throw new Exception("nothing to render");
			// One int a pixel, with red, green and blue in the masked bytes, so a frame holds
			// width * height ints, the length read gives each buffer.
			format = new RGBFormat(size, size.width * size.height, Format.intArray, fps, 32, 0xff0000, 0xff00, 0xff);
			processor = Manager.createProcessor(this);
			processor.addControllerListener(this);
			processor.configure();
			waitFor(Processor.Configured);
			processor.setContentDescriptor(new ContentDescriptor(FileTypeDescriptor.MSVIDEO));
			TrackControl track = processor.getTrackControls()[0];
			Format[] supported = track.getSupportedFormats();
			Format out = null;
			for (int i = 0; i < supported.length && out == null; i++)
				if (supported[i] instanceof RGBFormat && ((RGBFormat) supported[i]).getBitsPerPixel() == 24)
					out = supported[i];
			if (out == null)
				throw new Exception("no RGB track");
			// Narrows the chosen 24-bit format to the frame rate by intersecting it with a video
			// format that sets only fps.
			track.setFormat(out.intersects(new VideoFormat(null, null, Format.NOT_SPECIFIED, null, fps)));
			processor.realize();
			waitFor(Processor.Realized);
			sink = Manager.createDataSink(processor.getDataOutput(), new MediaLocator(new File(name).toURI().toURL()));
			sink.addDataSinkListener(this);
			status = "ready";
			return true;
		} catch (Exception e) {
			status = "init failed: " + e;
			return false;
		}
	}

	/**
	* Renders and writes the frames; false if the writing failed.
	*/
	public boolean processImages() {
		// Only a successful init sets sink, so without one nothing is written.
		if (sink == null)
			return false;
		startFrame = tv.getCineFrame();
		next = 0;
		try {
			sink.open();
			processor.start();
			sink.start();
			// Waits in one-second steps on the monitor dataSinkUpdate notifies, so done is seen
			// soon after it is set.
			synchronized (this) {
				long end = System.currentTimeMillis() + WAIT;
				while (!done && System.currentTimeMillis() < end)
					wait(1000);
			}
			if (!done)
				status = "timed out";
			sink.close();
		} catch (Exception e) {
			status = "failed: " + e;
		} finally {
			// Runs after success, error or timeout, putting the Tv back on the frame it showed
			// before render moved it.
			processor.close();
			tv.setCineFrame(startFrame);
		}
		// Only an EndOfStreamEvent sets this status, so a timeout or any error returns false.
		return "written".equals(status);
	}

	private synchronized void waitFor(int state) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		// Processor states are ordered ints, so this waits until the state is reached; a
		// ResourceUnavailableEvent or the time limit ends the wait with status as the message.
		while (processor.getState() < state) {
			if (status.startsWith("unavailable") || System.currentTimeMillis() > end)
				throw new Exception(status);
			wait(1000);
		}
	}

	public void controllerUpdate(ControllerEvent e) {
		if (e instanceof EndOfMediaEvent) {
			processor.stop();
			processor.close();
		} else if (e instanceof ResourceUnavailableEvent)
			status = "unavailable: " + e;
		// Every controller event wakes waitFor so it checks the state again.
		synchronized (this) {
			notifyAll();
		}
	}

	public synchronized void dataSinkUpdate(DataSinkEvent e) {
		// Sink events other than end of stream or an error leave done unset.
		if (e instanceof EndOfStreamEvent)
			status = "written";
		else if (e instanceof DataSinkErrorEvent)
			status = "write failed: " + e;
		else
			return;
		done = true;
		notifyAll();
	}

	/** Renders the Tv at its frame, with the annotations over it. */
	private int[] render(int frame) {
		tv.setCineFrame(frame);
		BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		tv.paintScaled(g, false, 0, 0, size.width, size.height);
		if (overlay != null) {
			// The overlay is shifted by the Tv's offset inside it so the annotations land on the
			// image.
			Point p = SwingUtilities.convertPoint(tv, 0, 0, overlay);
			overlay.paintScaled(g, true, -p.x, -p.y, overlay.getWidth(), overlay.getHeight());
		}
		g.dispose();
		// The raster's backing ints are handed over as the frame data.
		return ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
	}

	// ---------------------------------------------------------------- PullBufferStream

	public void read(Buffer buffer) {
		// Past the last frame an empty buffer marked end of media ends the stream.
		if (next >= frames) {
			buffer.setEOM(true);
			buffer.setOffset(0);
			buffer.setLength(0);
			return;
		}
		int[] data = render(next);
		buffer.setData(data);
		buffer.setOffset(0);
		buffer.setLength(data.length);
		buffer.setFormat(format);
		// Times are nanoseconds: at 25 fps frame 3 is stamped 3 * 1e9 / 25 = 120000000, with a
		// duration of 40000000.
		buffer.setTimeStamp((long) (next * 1e9 / fps));
		buffer.setDuration((long) (1e9 / fps));
		buffer.setSequenceNumber(next);
		buffer.setFlags(buffer.getFlags() | Buffer.FLAG_KEY_FRAME);
		next++;
	}

	public boolean willReadBlock() {
		return false;
	}

	public Format getFormat() {
		return format;
	}

	public ContentDescriptor getContentDescriptor() {
		return new ContentDescriptor(ContentDescriptor.RAW);
	}

	public long getContentLength() {
		return LENGTH_UNKNOWN;
	}

	public boolean endOfStream() {
		return next >= frames;
	}

	// ---------------------------------------------------------------- PullBufferDataSource

	public PullBufferStream[] getStreams() {
		return new PullBufferStream[] { this };
	}

	public String getContentType() {
		return ContentDescriptor.RAW;
	}

	public void connect() {
	}

	public void disconnect() {
	}

	public void start() {
	}

	public void stop() {
	}

	public Time getDuration() {
		return DURATION_UNKNOWN;
	}

	public Object[] getControls() {
		return new Object[0];
	}

	public Object getControl(String type) {
		return null;
	}

	public String toString() {
		return "TvAviRenderer[" + name + "," + frames + " frames," + status + "]";
	}
}
