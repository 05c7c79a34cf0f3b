package ncase.util;

import java.io.File;
import java.io.FileInputStream;

import ncase.util.mpeg.MpegEvent;
import ncase.util.mpeg.MpegListener;
import ncase.util.mpeg.MpegReader;

/**
 * In-memory representation of a MPEG file.
 */
public class MPegDataFile extends DataFile implements MpegListener {
    /** The mpeg reader */
    private MpegReader mpr = null;

    /** The MPEG stream bytes */
    private byte[] raw;

    public MPegDataFile() {
    }

    /**
     * Constructor
     * 
     * @param s
     *            The stream which is just an Elementary
     *            MPEG stream
     */
    public MPegDataFile(byte[] s) {
        raw = s;
        if (raw != null) {
            decodeElementaryVideoHeader(raw, raw.length);
        }
    }

    /**
     * Constructor
     */
    public MPegDataFile(String name) {
        path = name;
        // Only the first 16 bytes are read here; the full file length is passed separately so the
        // frame estimate covers the whole file.
        decodeElementaryVideoHeader(readVideoStream(16), getStreamLength()); // 16 bytes only     
    }

    /**
     * Get the stream
     */
    public byte[] getStream() {
        // The full stream is read lazily on first request and kept in raw, so later calls return
        // the same array.
        if (raw == null && path != null) {
            raw = readVideoStream(-1);
        }
        return raw;
    }

    /** CHeck the length of the file */
    private long getStreamLength() {
        try {
            String filename = path;
            // The "file:" scheme is stripped so that a URL-style path can be opened as a plain file
            // path.
            if (filename.startsWith("file:/")) {
                filename = filename.substring("file:".length()); 
                if (filename.length() > 2 && filename.charAt(2) == ':') filename = filename.substring(1);
            }
            File file = new File(filename);
            return file.length();
        } catch(Exception e) {
        }
        // A zero length is returned when the length cannot be read, which makes the frame estimate
        // zero.
        return 0;
    }

    /** Read from a file */
    private byte[] readVideoStream(int maxSize) {
        byte[] byteArray = null;
        String filename = path;

        if (filename.startsWith("file:/")) {
            filename = filename.substring("file:".length()); 
            if (filename.length() > 2 && filename.charAt(2) == ':') filename = filename.substring(1);
        }
        File file = new File(filename);

        if (file.exists()) {
            if (maxSize < 0) { // Read the whole stream
                // Files above the configured "MaxMovieFileSize" limit, 200 MB by default, are
                // refused and null is returned.
                if (file.length() > NCaseUI.getInteger("MaxMovieFileSize",200*1024*1024)) {
                    NCaseUI.trace("MPegdataFile", "Movie too big to read as a stream [" + file.length() + "]=" + filename, 3);
                    return null;
                }
                maxSize = (int)file.length();
            }
            // With a positive maxSize the array is this size even if the file is shorter; a single
            // read call fills at most that many bytes.
            byteArray = new byte[maxSize];

            FileInputStream ins = null;
            try {
                ins = new FileInputStream(file);
                ins.read(byteArray);
                ins.close();
            } catch (Exception e2){
                try {ins.close(); } catch(Exception ex) {}
                NCaseUI.trace("MPegdataFile", "Failed to read as a stream [" + file.length() + "]:"+ e2, 2);
                return null;
            }
        }
        // Null is returned when the file does not exist.
        return byteArray;
    }

    /** 
     * Open a url, ready to deliver the frames.
     */
    public void openURL(String url) {
        mpr = new MpegReader(url);
        mpr.addMpegOutputListener(this);
        mpr.openVideo();
    }

    /**
     * Play the movie
     */
    public void play() {
        // Without bytes in memory the movie is played from the path through a URL reader instead.
        if (raw == null) {
            if (path!=null) openURL(path);
            return;
        }

        mpr = new MpegReader(raw);
        mpr.addMpegOutputListener(this);
        mpr.openVideo();
    }

    public boolean isMovie() {
        return true;
    }

  /** 
   * Open a raw MPeg stream which must be an elementary video stream
   */
  public void openURL(byte[] stream) {
    mpr = new MpegReader(stream);
    mpr.addMpegOutputListener(this);
    mpr.openVideo();
  }

  /** Set the output size */
  public void setOutputSize(int w, int h) {
  }


	public void streamFrame(MpegEvent ev) {
        // Each decoded frame is forwarded to every registered DataFileListener.
        DataFileEvent dfe = new DataFileEvent(this, ev.getFrame(), 100, 16);
		for (int j=0; j<listeners.size(); ++j) {
			((DataFileListener) listeners.elementAt(j)).dataUpdate(dfe); 
		}
    }

    public void dispose() {
        if (mpr!=null) {
            mpr.closeVideo();
            mpr = null;
        }
        // The reader is closed before the bytes are dropped and the parent is disposed.
        raw = null;
        super.dispose();
    }

    public boolean isPlaying() {
        return (mpr!=null) && mpr.isPlaying();
    }
    
    /** Decode the header elements */
    private void decodeElementaryVideoHeader(byte[] s, long streamLength) {
        // The header fields read below need at least 12 bytes.
        if (s==null || s.length < 12) {
            return;
        }
        // Read 4 byte start code
        int startCode = (s[0]&0x00ff) << 24 
                      | (s[1]&0x00ff) << 16 
                      | (s[2]&0x00ff) << 8 
                      | (s[3]&0x00ff);
        // Check the start code
        if (startCode==0x1b3) {
            // Read the sequence header fields
            int horizontal = ((s[4]&0x00ff) <<4) | ((s[5]&0x00ff) >>4 &0xf);
            // Width is the 12 bits after the start code and height the next 12 bits; bytes 0x16
            // 0x80 0xF0 give 360 by 240.
            int vertical = ((s[5]&0x000f) <<8) | (s[6]&0x00ff);
            int aspectRatio = ((s[7]&0x00ff) >>4 &0xf);
            int rate = (s[7]&0x000f);
            int bit_rate = ((s[8]&0x00ff) << 10) | ((s[9]&0x00ff) << 2)| ((s[10]&0x00ff) >>6 &0x3);

            dimension[0] = horizontal;
            put("[0x0028][0x0011]", "" + horizontal);
            dimension[1] = vertical;
            put("[0x0028][0x0010]", "" + vertical);
            // Estimate the number of frames from the stream length
            dimension[2] = (int)((streamLength*60L)/(horizontal*vertical));
            put("[0x0028][0x0008]", "" + dimension[2]);

            double av = dimension[2]/25.0;
        } else if(startCode==0x1ba) {
            // For this start code no size is read from the stream and 720 by 480 is assumed.
            int horizontal = 720;
            int vertical= 480;
            dimension[0] = horizontal;
            put("[0x0028][0x0011]", "" + horizontal);
            dimension[1] = vertical;
            put("[0x0028][0x0010]", "" + vertical);
            // This branch uses a factor of 65 instead of 60; 3,456,000 bytes at 720 by 480 gives
            // 650 frames.
            dimension[2] = (int)((streamLength*65L)/(horizontal*vertical));
            put("[0x0028][0x0008]", "" + dimension[2]);
        } else {
            NCaseUI.trace("MPegDataFile", "decodeElementaryVideoHeader got unexpected start code =0x"+Integer.toHexString(startCode), 3);;
        }
    }
}
