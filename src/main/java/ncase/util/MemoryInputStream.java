package ncase.util;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Allows the use of a memoryfile as a stream
 * This will only do read
*/
public class MemoryInputStream extends FilterInputStream {

    /** A pointer into the current location of the stream */
    private int fileptr = 0, markptr = 0;

    /** here is our virtual stream */
    private byte[] in;

    /**
     * Constructor
     */
    public MemoryInputStream(byte[] s) {
        // There is no wrapped stream; every read is served from the in-memory array.
        super(null);
        in = s;
    }

    synchronized public int read() throws IOException {
        if (fileptr >= in.length) {
            return -1;
        }
        return ((int)in[fileptr++])&0xFF;
    }

    public synchronized int read(byte[] buff) throws IOException {
        return read(buff, 0, buff.length);
    }

    public synchronized int read(byte[] buff, int off, int len) throws IOException {
        int maxReadLen = available();

        // At the end of data the pointer is still moved forward, so available() can become
        // negative, and later reads return -1 through the check below.
        if(maxReadLen == 0 ) {
            fileptr ++;
            return -1;
        }

        if(maxReadLen < 0) {
            return -1;
        }
        int sz;
        // The copy length is limited to the bytes left, so a short count is returned before -1.
        if(len > maxReadLen) {
            sz = maxReadLen;
        } else {
            sz = len;
        }

        System.arraycopy(in, fileptr, buff, off, sz);
        fileptr += sz;

        return sz;
    }


    public int available() throws IOException {
        return in.length - fileptr;
    }

    public void close() throws IOException {
        // Closing rewinds to the start, so the same data can be read again.
        fileptr = 0; // reset and be like the start of the stream.
    }

    public void reset() throws IOException {
        // markptr starts at 0, so reset without a mark returns to the start.
        if (markptr>=0) {
            fileptr = markptr;   // return to marked point
        } else {
            fileptr = 0;         // never mnarked reset to start
        }
    }

    public boolean markSupported() {
        return true;
    }

    /**
     * The read limit is ignored because the whole array stays in memory.
     */
    public void mark(int max) {
        markptr = fileptr;
    }
}
